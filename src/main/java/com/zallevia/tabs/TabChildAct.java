/*
 * Reads its tab position from the "tab_index" intent extra, which is -1 when the extra is absent.
 * From onCreate to onDestroy it receives the TAB_FRONT broadcast through a TabFrontReceiver.
 */
package com.zallevia.tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Activity hosted inside a tab; listens for the tab-to-front broadcast.
 */
public class TabChildAct extends Activity {
	private Context context;
	private BroadcastReceiver tabReceiver;
	private int tabIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		tabIndex = getIntent().getIntExtra("tab_index", -1);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.zallevia.tabs.TAB_FRONT");
		tabReceiver = new TabFrontReceiver(this);
		// Registered on the application context, so onDestroy must unregister it through that same
		// stored context.
		context.registerReceiver(tabReceiver, iFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(tabReceiver);
	}
}
