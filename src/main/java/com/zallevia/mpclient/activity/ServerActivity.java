/*
 * Activity base that builds its UI only when ClientApplication already holds a server, and
 * otherwise finishes at once. The server reference is captured once in onCreate, and onServerReady
 * and onServerDestroy are paired: the destroy hook runs only when the ready hook could have run.
 */
package com.zallevia.mpclient.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;

public abstract class ServerActivity extends FragmentActivity {
	public ServerActivity serverActivity;
	
	// server dance
	public ClientApplication clientApp;
	public MPServer server;
	public FragmentManager fragmentManager;

	protected abstract int getLayoutId();
	protected abstract void onServerReady(Bundle savedInstanceState);
	protected abstract void onServerDestroy();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serverActivity = this;
		clientApp = (ClientApplication)getApplicationContext();
		fragmentManager = getSupportFragmentManager();
		server = clientApp.getServer();
		
		if (server!=null) {
			setContentView(getLayoutId());
			onServerReady(savedInstanceState);
		} else {
			Logger.error("ServerActivity: server is null, finish");
			// On this path neither the layout nor onServerReady is used.
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (server!=null)
			onServerDestroy();
	}
}
