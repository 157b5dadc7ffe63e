/*
 * Base activity for screens that need the game connection held by PoolContext. When the connection
 * is missing it finishes without a layout and never calls initViews; otherwise it sets the
 * subclass layout, then calls initViews. releaseResources runs on destroy only under the same
 * condition.
 */
package com.zallevia.pool;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zallevia.net.GameConnection;

public abstract class ServerActivity extends FragmentActivity {

	public PoolContext poolContext;
	public GameConnection server;
	public FragmentManager fragmentManager;
	public ServerActivity self;
	
	protected abstract int getLayoutResId();
	protected abstract void initViews();
	protected abstract void releaseResources();
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		self = this;
		poolContext = (PoolContext) getApplicationContext();
		fragmentManager = getSupportFragmentManager();
		server = poolContext.getServer();
		
		if (server != null){
			setContentView(getLayoutResId());
			initViews();
		}else{
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Same guard as onCreate, so releaseResources only runs after initViews did.
		if (server != null)
			releaseResources();
	}
}
