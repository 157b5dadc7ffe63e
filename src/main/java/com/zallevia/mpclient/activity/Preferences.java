/*
 * Settings screen built in code over the prefs_mp preferences that ClientApplication reads when
 * connecting. It offers an account link carrying the auth key, toggles for sound, chat filter and
 * vibrate, and two debug connection toggles that appear only after the menu key is pressed three
 * times. A chat filter change is pushed to the live server at once, while the debug flags apply
 * only on the next connectServer.
 */
package com.zallevia.mpclient.activity;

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

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.net.MPServer;

public class Preferences extends PreferenceActivity {
	private Activity activity;
	private ClientApplication clientApp;
	CheckBoxPreference debugAddressPref;
	CheckBoxPreference debugPortPref;
	public PreferenceScreen screen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load shared prefs
		activity = this;
		clientApp = (ClientApplication)getApplicationContext();
		// This must come before the screen is created, so that every toggle's key is stored in the
		// same file that connectServer and getAuthKey use.
		getPreferenceManager().setSharedPreferencesName("prefs_mp");
		screen = this.getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		// account
		PreferenceCategory cat_acc = new PreferenceCategory(this);
		cat_acc.setTitle("Account");
		screen.addPreference(cat_acc);
		
		Preference btnSettings = new Preference(this);
		btnSettings.setTitle("Account settings");
		btnSettings.setSummary("Bind an email-address to your account or reconnect this phone to an existing profile.");
		btnSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference preference) {
	    		// The current auth key goes into the page address as the key parameter; getAuthKey
	    		// creates and stores one first if none exists.
	    		Uri uri = Uri.parse("https://accounts.example/account.php?key="+Preferences.this.clientApp.getAuthKey());
	    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		intent.putExtra("unique_data", System.currentTimeMillis());
	    		Intent chooser = Intent.createChooser(intent, "Account settings");
	            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(chooser);
	            return false;
	        }
	    });
		cat_acc.addPreference(btnSettings);
		
		// general
		PreferenceCategory cat_audio = new PreferenceCategory(this);
		cat_audio.setTitle(getResources().getString(AppResources.Strings.pref_cat_general));
		screen.addPreference(cat_audio);

		CheckBoxPreference pref_sound = new CheckBoxPreference(this);
		pref_sound.setKey("sound_enabled");
		pref_sound.setTitle("Sound");
		pref_sound.setSummary("Enable game sounds.");
		pref_sound.setDefaultValue(true);
		cat_audio.addPreference(pref_sound);

		CheckBoxPreference pref_profanity_filter = new CheckBoxPreference(this);
		pref_profanity_filter.setKey("chat_filter");
		pref_profanity_filter.setTitle("Profanity filter");
		pref_profanity_filter.setSummary("Filter inappropriate language in chat.");
		pref_profanity_filter.setDefaultValue(true);
		pref_profanity_filter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The server is null before any connection; the value is still saved because true
				// is returned, and connectServer applies it later.
				MPServer serv = clientApp.getServer();
				if (serv!=null) serv.setChatFilter((Boolean)newValue);
				return true;
			}
		});
		cat_audio.addPreference(pref_profanity_filter);

		CheckBoxPreference pref_vibrate = new CheckBoxPreference(this);
		pref_vibrate.setKey("mp_vibrate_chal");
		pref_vibrate.setTitle("Vibrate");
		pref_vibrate.setSummary("Vibrate on multiplayer challenge and game start.");
		pref_vibrate.setDefaultValue(false);
		cat_audio.addPreference(pref_vibrate);

		// hidden debug options, added after pressing menu three times
		debugAddressPref = new CheckBoxPreference(this);
		debugAddressPref.setKey("debug_adr");
		debugAddressPref.setTitle("Debug server adress");
		debugPortPref = new CheckBoxPreference(this);
		debugPortPref.setKey("debug_port");
		debugPortPref.setTitle("Debug server port");
	}

	private int menuPressCount = 0;
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			menuPressCount++;
			// Testing for equality rather than at-least adds the two toggles exactly once: the
			// third press adds them, and the fourth and later presses only raise the count.
			if (menuPressCount==3) {
				screen.addPreference(debugAddressPref);
				screen.addPreference(debugPortPref);
			}
		} 
		// Every key is passed on, so the menu key keeps its default behaviour.
		return super.onKeyDown(keyCode, event);
	}
}
