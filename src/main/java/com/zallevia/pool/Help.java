/*
 * Builds a help screen in code with three tappable entries. One opens a website in a browser; the
 * other two open an email chooser filled in with a support address, a subject carrying the app
 * version code and a question template. Each click handler returns false.
 */
package com.zallevia.pool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.zallevia.general.AppUtils;

public class Help extends PreferenceActivity {

	private PreferenceScreen preferenceScreen;
	private Context context;
	private Handler handler;

	/**
	 * Differs from sendFeatureRequest only in its subject and body text.
	 */
	private void sendBugReport() {
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		final String subject = "Pool Bugreport ("
				+ AppUtils.getVersionCode(context) + ")";
		final String text = "What is your device name?\n"
				+ "What exactly is not working?" + "\n\n" + "Thanks, Alex";

		emailIntent.setType("plain/text");
		emailIntent
				.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		// The chooser is started from the application context, not an activity, and Android
		// requires FLAG_ACTIVITY_NEW_TASK for that. So both intents carry the flag.
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent chooserIntent = Intent.createChooser(emailIntent, "Send mail...");
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooserIntent);
	}

	private void sendFeatureRequest() {
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		final String subject = "Pool Feature Request ("
				+ AppUtils.getVersionCode(context) + ")";
		final String text = "Which feature would you like to see added?" + "\n\n" + "Thanks, Alex";

		emailIntent.setType("plain/text");
		emailIntent
				.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent chooserIntent = Intent.createChooser(emailIntent, "Send mail...");
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooserIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This application context is what the mail methods start their chooser from, which is why
		// those intents need the new-task flag.
		context = getApplicationContext();
		handler = new Handler();
		// Entries are added in code to an empty screen, not loaded from an XML resource, and
		// appear in the order they are added.
		preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(preferenceScreen);

		Preference pref;
		pref = new Preference(this);
		pref.setTitle("Website");
		pref.setSummary("Visit my website.");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Unlike the mail entries, this one starts from the activity itself, so it needs
				// no new-task flag.
				i.setData(Uri.parse("http://www.homepage.example"));
				startActivity(i);
				return false;
			}
		});
		preferenceScreen.addPreference(pref);

		pref = new Preference(this);
		pref.setTitle("Bug report");
		pref.setSummary("Report a bug.");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				sendBugReport();
				return false;
			}
		});
		preferenceScreen.addPreference(pref);

		pref = new Preference(this);
		pref.setTitle("Feature request");
		pref.setSummary("Request a new feature.");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				sendFeatureRequest();
				return false;
			}
		});
		preferenceScreen.addPreference(pref);
	}
}
