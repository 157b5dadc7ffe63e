/*
 * Click handler that asks the platform to view an app-store details URI, through a chooser titled
 * "Ad free version", started from the Activity it holds.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class ProOpenClickListener implements View.OnClickListener {
	private final Activity activity;

	public ProOpenClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zallevia.poolpro"));
		// Wrapping the intent in a chooser makes the user pick the handling app each time, instead
		// of a default app being used.
		activity.startActivity(Intent.createChooser(in, "Ad free version"));
	}
}
