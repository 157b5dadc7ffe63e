/*
 * Helpers the UI tests share for acting on screens as a user would and for waiting on work done on
 * other threads. waitUntil is the base wait: it keeps running main-looper tasks and polling a
 * condition until a deadline. waitForStart and open build on it to catch a queued intent and start
 * its activity. The touch helpers send raw motion events, and BitmapHolder gives the 2D table view
 * a canvas to draw into without a real surface.
 */
package com.zallevia.pool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** What the tests do on the app's screens as a user would, and the waits for the app's answer. */
public final class Steps {

    /** Surface stand-in for the 2D table view: the redraw thread draws into a bitmap. */
    public static class BitmapHolder implements SurfaceHolder {
        /**
         * The same bitmap backs every canvas, so each frame draws over the last; its size matches
         * getSurfaceFrame.
         */
        final Bitmap bitmap = Bitmap.createBitmap(400, 720, Bitmap.Config.ARGB_8888);
        public void addCallback(Callback c) {}
        public void removeCallback(Callback c) {}
        public boolean isCreating() { return false; }
        public void setType(int t) {}
        public void setFixedSize(int w, int h) {}
        public void setSizeFromLayout() {}
        public void setFormat(int f) {}
        public void setKeepScreenOn(boolean b) {}
        /**
         * Each lock returns a fresh Canvas on the shared bitmap; unlockCanvasAndPost does nothing,
         * so nothing is shown.
         */
        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect r) { return new Canvas(bitmap); }
        public void unlockCanvasAndPost(Canvas c) {}
        public Rect getSurfaceFrame() { return new Rect(0, 0, 400, 720); }
        /**
         * No Surface exists here; code that asks the holder for one gets null.
         */
        public Surface getSurface() { return null; }
    }

    /** Idles the main looper until cond holds (the game, the bots and the network run on other threads). */
    public static void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
        // Gives up after 15 s and sleeps 20 ms between polls. The looper is idled before each
        // check, so main-thread work posted by other threads is done before the condition is read.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
        }
        // fail throws an AssertionError naming what was awaited.
        fail("timed out waiting for " + what);
    }

    /** The next activity started of the given class (others, such as the tutorial, are skipped). */
    public static Intent waitForStart(Activity act, Class<?> cls) throws InterruptedException {
        // A one-slot array, because the lambda can only capture effectively final locals yet must
        // hand the match back.
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " started", () -> {
            // Drains the queue up to the first match. Intents of other classes are consumed and
            // lost; those after the match stay queued.
            for (Intent i = shadowOf(act).getNextStartedActivity(); i != null && found[0] == null;
                    i = shadowOf(act).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until from has started the screen of the given class, and starts it. */
    public static <T extends Activity> T open(Activity from, Class<T> cls) throws InterruptedException {
        // Waits for the start, then builds the activity from the caught intent so it receives its
        // extras.
        return Robolectric.buildActivity(cls, waitForStart(from, cls)).setup().get();
    }

    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // A DOWN and an UP at the same point with nothing between them read as a tap.
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Holds a button down for the given time (the shot's power grows while SHOOT is held). */
    public static void hold(View v, long ms) throws InterruptedException {
        // Presses at (1, 1), inside the button, and sleeps on the test thread while the game
        // thread keeps running.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(ms);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
