/*
 * Fragment base that runs subclass hooks only when a server existed at attach time. Because the
 * lifecycle runs onAttach, then onCreateView, then onActivityCreated, the server field is set
 * before the view is inflated, and initViews and initServerData follow once the views exist.
 */
package com.zallevia.mpclient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;

public abstract class ServerFragment extends Fragment {
	
	// server dance
	public FragmentActivity serverActivity;
	public ClientApplication clientApp;
	public Handler handler;
	public MPServer server;

	protected ServerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		serverActivity = getActivity();
		View v = inflater.inflate(getLayoutId(), container, false);
		// The layout is inflated and returned even without a server, but then the handler stays
		// null and initViews is skipped.
		if (server!=null) {
			handler = new Handler();
			initViews(v);
		} else {
			Logger.error("ServerFragment: server is null");
		}
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		clientApp = (ClientApplication)activity.getApplicationContext();
		// This is captured once; a later reconnect in ClientApplication does not update this
		// field.
		server = clientApp.getServer();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (server!=null)
			initServerData();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onServerDestroyView runs only when a server was found on attach.
		if (server!=null)
			onServerDestroyView();
	}
	
	protected abstract int getLayoutId();
	protected abstract void initViews(View root);
	protected abstract void onServerDestroyView();
	protected abstract void initServerData();
}
