/*
 * Builds the settings screen in code and stores every keyed preference in the prefs_mp file, which
 * Main also uses for its launch count. The screen has Account, General and Graphics categories;
 * General also holds the help and tutorial entries, which open other activities. Two change
 * handlers act at once: the chat filter is pushed to the server, and direct aiming enables or
 * disables the aim sensitivity entry. Two debug checkboxes are created in onCreate but added to
 * the screen only by onKeyDown, on the third press of the menu key.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.zallevia.mpclient.net.MPServer;
import com.zallevia.pool.tutorial.Tutorial;

public class Preferences extends PreferenceActivity {

    /**
     * Always the same object as this; used as the Context inside the anonymous listeners.
     */
    private Activity activity;
    PreferenceScreen screen;
    /**
     * Counts menu key presses for the life of this activity instance; a new instance starts again
     * at 0.
     */
    private int keyPressCount = 0;
    private PoolContext poolContext;
    CheckBoxPreference debugAddressPref;
    CheckBoxPreference debugPortPref;

    /**
     * Starts this screen from any activity, as Main's options menu does.
     */
    public static void start(Activity act) {
        Intent i = new Intent(act, Preferences.class);
        act.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        poolContext = (PoolContext) getApplicationContext();

        // MP preferences are stored in separate file
        getPreferenceManager().setSharedPreferencesName("prefs_mp");

        screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        // --------------------------------------------------------------------------------------
        // Account properties
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle("Account");
        screen.addPreference(category);

        Preference accountPref = new Preference(this);
        accountPref.setTitle("Account settings");
        accountPref.setSummary("Bind an email-address to your account or reconnect this phone to an existing profile.");
        accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The auth key is URL-encoded so characters such as + or & cannot break the query
                // string. Returning false reports the click as not handled.
                String url = "https://accounts.example/account.php?key=" + Uri.encode(poolContext.getAuthKey());
                Uri uri = Uri.parse(url);
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                in.putExtra("unique_data", System.currentTimeMillis());
                Intent chtr = Intent.createChooser(in, "Account settings");
                chtr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chtr);

                return false;
            }
        });
        category.addPreference(accountPref);

        // --------------------------------------------------------------------------------------
        // General properties
        category = new PreferenceCategory(this);
        category.setTitle(getResources().getString(R.string.pref_cat_general));
        screen.addPreference(category);

        CheckBoxPreference cb = new CheckBoxPreference(this);
        cb.setKey("sound_enabled");
        cb.setTitle("Sound");
        cb.setSummary("Enable game sounds.");
        cb.setDefaultValue(true);
        category.addPreference(cb);

        cb = new CheckBoxPreference(this);
        cb.setKey("chat_filter");
        cb.setTitle("Profanity filter");
        cb.setSummary("Filter inappropriate language in chat.");
        cb.setDefaultValue(true);
        cb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The server is null when not connected. The stored value still changes, because
                // the handler returns true.
                MPServer mp = poolContext.getServer();
                if (mp != null) mp.setChatFilter((Boolean) newValue);

                return true;
            }
        });
        category.addPreference(cb);

        cb = new CheckBoxPreference(this);
        cb.setKey("mp_vibrate_chal");
        cb.setTitle("Vibrate");
        cb.setSummary("Vibrate on multiplayer challenge and game start.");
        cb.setDefaultValue(false);
        category.addPreference(cb);

        // Smooth aiming sensitivity
        final Preference aimPref = new Preference(this);
        aimPref.setTitle("Aim sensitivity");
        aimPref.setSummary("Smooth queue aiming sensitivity.");
        aimPref.setKey("sensitive_aim");
        aimPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Sensitivity.start(activity);
                return false;
            }
        });
        // The initial state comes from the stored direct_aim value, which defaults to false, so
        // sensitivity stays editable until direct aiming is turned on; the listener below keeps
        // the two in step after that.
        aimPref.setEnabled(!getPreferenceManager().getSharedPreferences().getBoolean(
                "direct_aim", false));

        final CheckBoxPreference directAimPref = new CheckBoxPreference(this);
        directAimPref.setKey("direct_aim");
        directAimPref.setTitle("Direct aiming");
        directAimPref.setSummary("Straight aim to touch location.");
        directAimPref.setDefaultValue(false);
        directAimPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the checkbox's new Boolean: turning direct aim on gives true and
                // disables the sensitivity entry.
                aimPref.setEnabled(!((Boolean) newValue));
                return true;
            }
        });

        final CheckBoxPreference portraitPref = new CheckBoxPreference(this);
        portraitPref.setKey("portrait");
        portraitPref.setTitle("Portrait mode");
        portraitPref.setSummary("Keep the game in portrait mode.");
        portraitPref.setDefaultValue(false);
        // Portrait is added first, then direct aim, then aim sensitivity, so the sensitivity entry
        // sits just below the option that disables it.
        category.addPreference(portraitPref);

        // Direct aim
        category.addPreference(directAimPref);

        // Aim sensitivity
        category.addPreference(aimPref);

        // --------------------------------------------------------------------------------------
        // Help
        Preference helpPref = new Preference(this);
        // Help and tutorial go into the General category, because category is not replaced until
        // the Graphics section.
        helpPref.setTitle(getResources().getString(R.string.pref_main_help_title));
        helpPref.setSummary(getResources().getString(R.string.pref_main_help_descr));
        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent in = new Intent(activity, Help.class);
                startActivity(in);
                return true;
            }

        });
        category.addPreference(helpPref);

        // --------------------------------------------------------------------------------------
        // Tutorial
        Preference tutPref = new Preference(this);
        tutPref.setTitle(getResources().getString(R.string.pref_main_tut_title));
        tutPref.setSummary(getResources().getString(R.string.pref_main_tut_descr));
        tutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Replays tutorial pages 1 to 3; page 0 is shown only by Main on a first install.
                Tutorial.startTutorial(activity, new int[]{1, 2, 3});
                return true;
            }

        });
        category.addPreference(tutPref);

        // --------------------------------------------------------------------------------------
        // Graphics
        category = new PreferenceCategory(this);
        category.setTitle(getResources().getString(R.string.pref_cat_grapics));
        screen.addPreference(category);

        cb = new CheckBoxPreference(this);
        cb.setKey("graphics_advanced");
        cb.setTitle(getResources().getString(R.string.pref_main_graphics_advanced_title));
        cb.setSummary(getResources().getString(R.string.pref_main_graphics_advanced_descr));
        cb.setDefaultValue(true);
        category.addPreference(cb);

        cb = new CheckBoxPreference(this);
        cb.setKey("game_fullscreen");
        cb.setTitle(getResources().getString(R.string.pref_game_fullscreen_title));
        cb.setSummary(getResources().getString(R.string.pref_game_fullscreen_descr));
        cb.setDefaultValue(true);
        category.addPreference(cb);

        // --------------------------------------------------------------------------------------
        // Debug, shown after pressing the menu key three times
        debugAddressPref = new CheckBoxPreference(this);
        // Keyed like the others but not added to the screen here; onKeyDown adds both.
        debugAddressPref.setKey("debug_adr");
        debugAddressPref.setTitle("Debug server adress");

        debugPortPref = new CheckBoxPreference(this);
        debugPortPref.setKey("debug_port");
        debugPortPref.setTitle("Debug server port");
    }

    /**
     * Every menu key press is counted, but the debug entries are added only when the count equals
     * 3, so later presses add nothing. The key always goes on to the superclass, because handled
     * is never set before that call.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            keyPressCount++;
            if (keyPressCount == 3) {
                screen.addPreference(debugAddressPref);
                screen.addPreference(debugPortPref);
            }
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
