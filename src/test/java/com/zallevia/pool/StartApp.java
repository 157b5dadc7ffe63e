/*
 * Starts a GameServer on a free loopback port and publishes its host and port as the system
 * properties pool.server.host and pool.server.port. It then launches the app through StartTest's
 * launcher resolution and prints the visible view tree of Main, and of the first activity Main
 * queued, if any. The server is stopped whether or not the launch succeeds.
 */
package com.zallevia.pool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallevia.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in game server on a free loopback port and points the app at it, then starts the
 * app under Robolectric (its host) and prints what the screen shows. Not a test: run it with the
 * start command of the README (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(1);
        // Port 0 lets the system pick a free port; start returns the one actually bound, which is
        // what the properties publish.
        int port = server.start(0);
        // Set before launch, so anything the app reads at startup already sees them.
        System.setProperty("pool.server.host", "127.0.0.1");
        System.setProperty("pool.server.port", String.valueOf(port));
        System.out.println("Stand-in game server on 127.0.0.1:" + port);
        try {
            launchApp();
        } finally {
            server.stop();
        }
    }

    private static void launchApp() throws Exception {
        Activity main = StartTest.launch().get();
        print(main);
        // Only the first queued intent is followed, e.g. the tutorial on a first install.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            System.out.println("Main started " + next.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            print(shown);
        }
    }

    static void print(Activity act) {
        System.out.println("=== " + act.getClass().getName() + " ===");
        print(act.getWindow().getDecorView(), act, "");
    }

    private static void print(View v, Activity act, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Names only ids from the app's own resources, whose package byte is 0x7f; framework ids
        // and NO_ID are left unnamed, so no lookup is tried for them.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? act.getResources().getResourceEntryName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        // A view with neither an app id nor text is not printed, but its children still are, at
        // the same indentation.
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && !text.isEmpty() ? " \"" + (text.length() > 60 ? text.substring(0, 60) + "..." : text) + "\"" : ""));
            indent += "  ";
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), act, indent);
            }
        }
    }
}
