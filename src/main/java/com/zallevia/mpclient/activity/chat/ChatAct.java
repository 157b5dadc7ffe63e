/*
 * Opens the chat screen with the chat layout. Its hooks for server ready and server destroy are
 * empty, so the activity adds no behaviour of its own.
 */
package com.zallevia.mpclient.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.activity.ServerActivity;

public class ChatAct extends ServerActivity {

	/**
	 * Starts the activity with no extras, unlike Buddies.start.
	 */
	public static void start(Activity caller) {
		Intent i = new Intent(caller, ChatAct.class);
		caller.startActivity(i);
	}

	
	@Override
	protected void onServerReady(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onServerDestroy() {
		
	}

	@Override
	protected int getLayoutId() {
		return AppResources.Layouts.chat;
	}
	
	
}
