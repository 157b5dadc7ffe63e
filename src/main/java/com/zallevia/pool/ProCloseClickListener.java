/*
 * Click handler that finishes the Activity it was built with, whichever view was clicked.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.view.View;

public class ProCloseClickListener implements View.OnClickListener {
	private final Activity activity;

	public ProCloseClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
