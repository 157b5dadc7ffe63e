/*
 * Base fragment for screens that use the game connection held by PoolContext. onAttach fetches the
 * connection; onCreateView then builds the layout and calls setupViews, and onActivityCreated
 * calls loadData, both only when the connection exists. Without it the fragment has no view.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevia.net.GameConnection;
import com.zallevia.util.AppLogger;

public abstract class ServerFragment extends Fragment {
	protected abstract int getLayoutResId();

	protected abstract void setupViews(View v);

	protected abstract void loadData();

	protected abstract void releaseViews();

	public PoolContext poolContext;
	public GameConnection server;
	public FragmentActivity activity;

	public Handler handler;

	protected ServerFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Read on attach, so the connection is known before onCreateView runs.
		poolContext = (PoolContext) activity.getApplicationContext();
		server = poolContext.getServer();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		activity = getActivity();

		// Returns a null view and leaves handler unset; subclasses must not rely on either.
		if (server == null) {
			AppLogger.log("ServerFragment: server is null");
		} else {
			handler = new Handler();

			v = inflater.inflate(getLayoutResId(), container, false);
			
			setupViews(v);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Same guard as onCreateView, so loadData only runs after setupViews did.
		if (server != null)
			loadData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Runs whether or not setupViews ran, so implementations have to handle views that were
		// never set up.
		releaseViews();

	}
}
