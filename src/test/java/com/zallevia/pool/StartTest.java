/*
 * Starts the app the way the home screen does, by resolving the manifest's launcher activity. It
 * then checks the first-run flow: Main queues the tutorial for a result, and that result decides
 * whether the install is marked and whether Main stays open. The version numbers kept in
 * "version_handler" preferences decide which tutorial pages are asked for. launch() is also used
 * by StartApp.
 */
package com.zallevia.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zallevia.general.VersionHandler;
import com.zallevia.pool.tutorial.Tutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Resolves the manifest's launcher activity and starts it, as the home screen would. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // setPackage limits resolution to this app's own launcher entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Makes the intent explicit, as the launcher's intent would be, before the activity is
        // built from it.
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so a tutorial request made during start-up is
        // already queued when the controller returns.
        return Robolectric.buildActivity(cls, main).setup();
    }

    @Test
    public void launcherOpensMainWithHomeButtons() throws Exception {
        Activity main = launch().get();
        assertTrue(main instanceof Main);
        assertTrue(main.getApplication() instanceof PoolContext);
        for (int id : new int[]{R.id.btn_menu_sp, R.id.btn_menu_mp, R.id.btn_menu_rules, R.id.btn_menu_achiev}) {
            Button b = main.findViewById(id);
            assertTrue(b.isShown());
            assertFalse(b.getText().toString().isEmpty());
        }
        // The single-player panel stays collapsed until its button is pressed.
        assertEquals(View.GONE, main.findViewById(R.id.lay_menu_singleplayer).getVisibility());
    }

    @Test
    public void firstInstallRunsTutorialAndAcceptingMarksInstall() throws Exception {
        ActivityController<? extends Activity> mainCtl = launch();
        Activity main = mainCtl.get();
        // Main starts the tutorial for a result; the returned intent is the one whose result is
        // fed back later.
        Intent tutIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Tutorial.class.getName(), tutIntent.getComponent().getClassName());

        Tutorial tut = Robolectric.buildActivity(Tutorial.class, tutIntent).setup().get();
        Button next = tut.findViewById(R.id.btn_tutorial_continue);
        // Continue stays disabled until the EULA box is checked.
        assertFalse(next.isEnabled());
        ((CheckBox) tut.findViewById(R.id.cb_tutorial_eula_accep)).setChecked(true);
        assertTrue(next.isEnabled());
        assertNotNull(tut.findViewById(R.id.txt_tut_eula));
        // Four clicks walk the pages; the last one finishes the tutorial with RESULT_OK.
        for (int page = 0; page < 4; page++) {
            next.performClick();
        }
        assertTrue(tut.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tut).getResultCode());

        // Only the OK result fed back to Main marks the install as done.
        shadowOf(main).receiveResult(tutIntent, Activity.RESULT_OK, null);
        assertFalse(VersionHandler.isFirstInstall(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void leavingTheTutorialClosesMain() throws Exception {
        Activity main = launch().get();
        Intent tutIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Tutorial tut = Robolectric.buildActivity(Tutorial.class, tutIntent).setup().get();
        // Finishing without setting a result leaves the shadow's default result code, which Main
        // treats as leaving: it closes and the install stays unmarked.
        tut.finish();
        shadowOf(main).receiveResult(tutIntent, shadowOf(tut).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertTrue(VersionHandler.isFirstInstall(main));
    }

    @Test
    public void afterAnUpdateTheTutorialShowsTheChangelog() throws Exception {
        // Stored version codes of 0 make the app treat this launch as an update, not a first
        // install; commit writes them before Main reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("version_handler", 0).edit()
                .putInt("vc_install", 0).putInt("vc_last", 0).commit();
        Activity main = launch().get();
        Intent tutIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The tutorial is asked for page id 1 only, so the EULA pages are not shown.
        assertArrayEquals(new int[]{1}, tutIntent.getIntArrayExtra("tutid"));
        Tutorial tut = Robolectric.buildActivity(Tutorial.class, tutIntent).setup().get();
        assertEquals(Tutorial.readChangelog(tut), ((TextView) tut.findViewById(R.id.txt_tut_changelog)).getText().toString());
        assertTrue(Tutorial.readChangelog(tut).length() > 10);
    }
}
