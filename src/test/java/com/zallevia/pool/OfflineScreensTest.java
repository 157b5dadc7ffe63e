/*
 * Drives Main's offline screens under Robolectric. Each test clicks a control on Main, or on a
 * screen opened from it, and takes the intent that click queued from the activity's shadow. It
 * then checks that intent's target class and builds that activity from it. Finally it inspects
 * views, dialogs, stored preferences and the intents those screens queue in turn. A change made on
 * one screen reaches another only through the shared PoolContext, its "prefs_mp" preferences and
 * the server client it hands out. That shared state is how the tests prove that what Preferences
 * writes is what GameActSP reads.
 */
package com.zallevia.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallevia.general.VersionHandler;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.menu.DropdownButton;
import com.zallevia.pool.gameview.GameActSP;
import com.zallevia.pool.gameview.TableView;
import com.zallevia.pool.tutorial.Tutorial;
import com.zallevia.tabs.TabChildAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Rules, achievements, preferences and Main's links, reached from Main; and the screens nothing routes to. */
@RunWith(RobolectricTestRunner.class)
public class OfflineScreensTest {

    /**
     * The running application as PoolContext; tests read strings, preferences, the auth key and
     * the server client from it.
     */
    private PoolContext app;
    private Main main;

    @Before
    public void openMain() {
        app = (PoolContext) RuntimeEnvironment.getApplication();
        // Runs before Main is built, because open() expects the next queued intent to be the one a
        // click asked for.
        VersionHandler.markInstalled(app);
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Clicks a Main button and starts the activity it asked for. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Pops the oldest intent the activity queued. If the click queued nothing, i is null and
        // the next line fails with a NullPointerException rather than an assertion.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Building from the queued intent hands the new activity the extras and data the click put
        // there.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static String pageText(ScrollView container) {
        // Assumes the page's single child is a TextView holding the whole rules text.
        return ((TextView) container.getChildAt(0)).getText().toString();
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, so work the app posts from clicks or
        // setup is done before the test reads its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rulesDropdownChoiceShowsThatPage() {
        main.findViewById(R.id.btn_menu_rules).performClick();
        RulesAct rules = open(main, RulesAct.class);
        ScrollView page = rules.findViewById(R.id.container);
        DropdownButton drop = rules.findViewById(R.id.dropdown_rules_gametype);
        // With no choice made, the rules screen opens on the 8 Ball page.
        assertEquals(app.getString(R.string.rules_8ball), pageText(page));
        assertEquals("8 Ball", drop.getText().toString());

        drop.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dropdown lists four game types; choosing index 2 must switch both the button's label
        // and the page text.
        assertEquals(4, dialog.getItems().length);
        dialog.clickOnItem(2);
        assertEquals("Make 15", drop.getText().toString());
        assertEquals(app.getString(R.string.rules_make15), pageText(page));
    }

    /** Rows of the achievements screen opened from Main: text and whether the done icon shows. */
    private boolean[] openAchievements(String[] texts) {
        main.findViewById(R.id.btn_menu_achiev).performClick();
        ListView list = open(main, Achievements.class).findViewById(R.id.list_achiev);
        // Lets the list's posted setup run before the adapter is read.
        idle();
        ListAdapter rows = list.getAdapter();
        // One row per Achiev constant; row i is assumed to be constant i, which the caller relies
        // on when indexing by ordinal.
        assertEquals(Achievements.Achiev.values().length, rows.getCount());
        boolean[] done = new boolean[rows.getCount()];
        for (int i = 0; i < done.length; i++) {
            // A null convertView makes the adapter inflate a fresh row each call, so no row's
            // state leaks into another.
            View row = rows.getView(i, null, list);
            texts[i] = ((TextView) row.findViewById(R.id.txt_listrow_achiev_descr)).getText().toString();
            // A row counts as done only when its done icon has a drawable; an empty ImageView
            // reads as not done. texts must hold at least one slot per row.
            done[i] = ((ImageView) row.findViewById(R.id.img_listrow_achiev_done)).getDrawable() != null;
        }
        return done;
    }

    private static Intent chooserTarget(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the real intent in EXTRA_INTENT; this returns null if that extra is
        // missing, and the callers then fail on their next call.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mainLinksStartChoosersAndTheMailUnlocksItsAchievement() {
        // The ordinal doubles as the row index of the feature-request achievement.
        int req = Achievements.Achiev.GAME_FEATURE_REQ.ordinal();
        String[] texts = new String[Achievements.Achiev.values().length];
        boolean[] done = openAchievements(texts);
        assertEquals(app.getString(R.string.achiev_feature_request), texts[req]);
        // On a fresh install no achievement is done yet.
        for (boolean d : done) assertFalse(d);

        // Every outside link goes through a chooser, so the test unwraps it before checking the
        // action and data.
        main.findViewById(R.id.img_facebook).performClick();
        Intent in = chooserTarget(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertTrue(in.getDataString().contains("facebook.com"));
        main.findViewById(R.id.img_twitter).performClick();
        assertTrue(chooserTarget(shadowOf(main).getNextStartedActivity()).getDataString().contains("twitter.com"));
        main.findViewById(R.id.txt_upgrade).performClick();
        assertEquals("market://details?id=com.zallevia.poolpro",
                chooserTarget(shadowOf(main).getNextStartedActivity()).getDataString());

        // Only the mail link is expected to unlock an achievement; the web links before it must
        // leave every row undone.
        main.findViewById(R.id.img_mail).performClick();
        in = chooserTarget(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, in.getAction());
        assertEquals("feedback@app.example", in.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Lets the unlock that the mail click posted finish before the list is read again.
        idle();
        done = openAchievements(texts);
        // Exactly one row flips. With req = 3, for example, done must read false, false, false,
        // true, then false to the end.
        for (int i = 0; i < done.length; i++) assertEquals(i == req, done[i]);
    }

    /** Opens Preferences through Main's menu. */
    private Preferences openPreferences() {
        // The shadow dispatches the menu item as if the user picked it, which queues the
        // Preferences intent.
        shadowOf(main).clickMenuItem(R.id.menu_item_main_pref);
        return open(main, Preferences.class);
    }

    /** Clicks the preference with this title (or key) in the screen's list, as a user taps its row. */
    private static void tap(PreferenceActivity act, String titleOrKey) {
        // Walks the adapter's items, so only preferences shown on this screen can be tapped.
        ListView list = act.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Matches the key first, then the title; a null title becomes the string "null" and so
            // never matches a real title. The first match wins.
            if (item instanceof Preference && (titleOrKey.equals(((Preference) item).getKey())
                    || titleOrKey.equals(String.valueOf(((Preference) item).getTitle())))) {
                // Passing a null view is enough for a PreferenceActivity list, which reacts by
                // position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing preference fails the test instead of being silently skipped.
        throw new AssertionError("no preference " + titleOrKey);
    }

    @Test
    public void settingsChangedInPreferencesAreWhatTheGameReads() {
        // The client exists before Preferences opens, and its chat filter starts on; the test
        // checks that a tap reaches this same object.
        MPServer client = app.connectServer();
        assertTrue(client.isChatFilter());
        Preferences prefs = openPreferences();
        // Each key is tapped once, and each tap flips that setting. The assertions below read the
        // flipped values, e.g. sound_enabled goes from on to off.
        for (String key : new String[]{"sound_enabled", "chat_filter", "mp_vibrate_chal", "portrait",
                "direct_aim", "graphics_advanced", "game_fullscreen"}) {
            tap(prefs, key);
        }
        assertFalse(client.isChatFilter());
        SharedPreferences stored = app.getSharedPreferences("prefs_mp", Context.MODE_PRIVATE);
        assertFalse(stored.getBoolean("sound_enabled", true));
        assertTrue(stored.getBoolean("mp_vibrate_chal", false));
        assertTrue(stored.getBoolean("portrait", false));
        assertTrue(stored.getBoolean("direct_aim", false));
        // Turning direct aim on disables the sensitivity entry.
        assertFalse(prefs.findPreference("sensitive_aim").isEnabled());

        // Opening the single-player panel first is needed before START can be clicked.
        main.findViewById(R.id.btn_menu_sp).performClick();
        main.findViewById(R.id.btn_menu_sp_start).performClick();
        GameActSP game = open(main, GameActSP.class);
        assertFalse(game.chatFilter);
        // graphics_advanced was flipped off, so the game uses the 2D TableView; game_fullscreen
        // was flipped off, so the window lacks FLAG_FULLSCREEN.
        assertTrue(game.gameView instanceof TableView);
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void preferencesOpenSensitivityHelpTutorialAccountAndDebugOptions() {
        SharedPreferences stored = app.getSharedPreferences("prefs_mp", Context.MODE_PRIVATE);
        Preferences prefs = openPreferences();

        // Sensitivity: nothing stored shows 50; cancel keeps the stored value, accept stores the bar.
        tap(prefs, "sensitive_aim");
        // Sensitivity opens from the Preferences activity, so its intent is read from prefs'
        // queue.
        Sensitivity sens = open(prefs, Sensitivity.class);
        SeekBar bar = sens.findViewById(R.id.sb_sensitivity);
        assertEquals(50, bar.getProgress());
        bar.setProgress(20);
        sens.findViewById(R.id.btn_sensitivity_cancel).performClick();
        assertTrue(sens.isFinishing());
        // Cancel must not write the key at all, not even the shown value of 50.
        assertFalse(stored.contains("sensitive_aim"));
        tap(prefs, "sensitive_aim");
        sens = open(prefs, Sensitivity.class);
        ((SeekBar) sens.findViewById(R.id.sb_sensitivity)).setProgress(80);
        sens.findViewById(R.id.btn_sensitivity_accept).performClick();
        // The default of 50 is only a fallback; accept must have written the bar's 80.
        assertEquals(80, stored.getInt("sensitive_aim", 50));

        // Help: web page, bug mail and feature mail.
        tap(prefs, app.getString(R.string.pref_main_help_title));
        Help help = open(prefs, Help.class);
        tap(help, "Website");
        assertEquals("http://www.homepage.example", shadowOf(help).getNextStartedActivity().getDataString());
        // Help starts its mail choosers through the application, so they are read from the
        // application's queue, not Help's.
        ShadowApplication appShadow = shadowOf(app);
        tap(help, "Bug report");
        Intent mail = chooserTarget(appShadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Pool Bugreport"));
        tap(help, "Feature request");
        assertTrue(chooserTarget(appShadow.getNextStartedActivity()).getStringExtra(Intent.EXTRA_SUBJECT)
                .startsWith("Pool Feature Request"));

        // The tutorial again, without the terms page; the account page carries the auth key.
        tap(prefs, app.getString(R.string.pref_main_tut_title));
        // Opening the tutorial from Preferences shows the changelog view.
        assertNotNull(open(prefs, Tutorial.class).findViewById(R.id.txt_tut_changelog));
        tap(prefs, "Account settings");
        assertTrue(chooserTarget(shadowOf(prefs).getNextStartedActivity()).getDataString()
                .endsWith("key=" + app.getAuthKey()));

        // The debug server options appear only on the third MENU press.
        for (int n = 0; n < 3; n++) {
            assertNull(prefs.findPreference("debug_adr"));
            prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        }
        assertNotNull(prefs.findPreference("debug_adr"));
        assertNotNull(prefs.findPreference("debug_port"));
        // Adding the debug entries leaves the stored debug_adr flag false.
        assertFalse(stored.getBoolean("debug_adr", false));
    }

    @Test
    public void unroutedScreensAreDeclaredAndOpen() throws Exception {
        // Activities no click leads to; each is still expected in the manifest and able to start
        // on its own.
        Class<?>[] screens = {com.zallevia.mpclient.activity.Preferences.class, ProNotification.class,
                LiteNotification.class, TabChildAct.class};
        for (Class<?> cls : screens) {
            // getActivityInfo throws NameNotFoundException for an undeclared activity, which is
            // why the test declares throws Exception.
            app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0);
            Activity act = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup().get();
            // Passing the class name as the message names the screen that finished during setup.
            assertFalse(cls.getName(), act.isFinishing());
        }
        ProNotification pro = Robolectric.buildActivity(ProNotification.class).setup().get();
        pro.findViewById(R.id.btn_wdg4x1_pronot_open).performClick();
        assertEquals("market://details?id=com.zallevia.poolpro",
                chooserTarget(shadowOf(pro).getNextStartedActivity()).getDataString());
        // Close only finishes the screen, without starting anything.
        pro.findViewById(R.id.btn_wdg4x1_pronot_close).performClick();
        assertTrue(pro.isFinishing());
    }
}
