/*
 * Application base that holds at most one multiplayer server at a time, plus the per-game launcher
 * and text provider. Subclasses supply the factories; onCreate builds the launcher and provider
 * once, and connectServer replaces the server using flags and a lasting auth key read from the
 * prefs_mp preferences.
 */
package com.zallevia.mpclient.activity;

import android.app.Application;
import android.content.SharedPreferences;

import com.zallevia.general.AppUtils;
import com.zallevia.mpclient.net.MPServer;

public abstract class ClientApplication extends Application {
	
	// all client needs to start or host a game
	private GameLauncher gameLauncher = null;
	private ExtraTextProvider extraTextProvider = null;
	private MPServer server = null;
	
	public synchronized MPServer getServer() {
		return server;
	}
	
	public abstract boolean isDebug();
	public abstract boolean showAds();
	public abstract MPServer createServer(String authKey,boolean debugAddress,boolean debugPort);
	
	/**
	 * Any previous server is ended before the next is created, so two never run at once; the debug
	 * flags default to false and the chat filter to true when never set.
	 */
	public synchronized MPServer connectServer() {
		if (server!=null)
			server.end();

		SharedPreferences prefs = getSharedPreferences("prefs_mp", MODE_PRIVATE);
		server = createServer(getAuthKey(),prefs.getBoolean("debug_adr", false),prefs.getBoolean("debug_port", false));
		server.setChatFilter(prefs.getBoolean("chat_filter", true));
		return server;
	}
	
	/**
	 * The key is generated on the first call and committed, so every later call, and every
	 * connection, reuses the same value.
	 */
	public String getAuthKey() {
		String authKey = null;
		SharedPreferences prefs = getSharedPreferences("prefs_mp", MODE_PRIVATE);
		if (prefs.contains("auth_key")) {
			
			// use generated key
			authKey = prefs.getString("auth_key", "ERROR");
		} else {

			// save auth key
			authKey = AppUtils.randomId(this);

			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("auth_key", authKey);
			ed.commit();
		}
		return authKey;
	}

	public abstract GameLauncher createGameLauncher();
	public GameLauncher getGameLauncher() { return gameLauncher; }

	public abstract ExtraTextProvider createExtraTextProvider();
	public ExtraTextProvider getExtraTextProvider() { return extraTextProvider; }
	
	@Override
	public void onCreate() {
		gameLauncher = createGameLauncher();
		extraTextProvider = createExtraTextProvider();
	}
}
