/*
 * Broadcast receiver that brings its Activity to the front when the broadcast's tab_index matches
 * the tab_index in the Activity's own launch intent.
 */
package com.zallevia.tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TabFrontReceiver extends BroadcastReceiver {
	private final Activity activity;

	public TabFrontReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int tabIndex = intent.getIntExtra("tab_index", -1);
		// A missing extra reads as -1 and is rejected first, so two intents that both lack it
		// never count as a match.
		if (tabIndex != -1 && tabIndex == activity.getIntent().getIntExtra("tab_index", -1)) {
			Intent front = new Intent(activity, activity.getClass());
			// REORDER_TO_FRONT moves an existing instance of this Activity to the top of its task
			// instead of starting a second one.
			front.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(front);
		}
	}
}
