package com.zallevia.mpclient.activity;

import android.app.Activity;

import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.net.MPServer;

/**
 * Implemented per game; ClientApplication gets its instance from createChatManager.
 */
public abstract class GameLauncher {
	
	public abstract void onCreateGame(Activity act);

	public abstract void onPauseGame(Activity act);

	public abstract void onDestroyGame(Activity act);

	public abstract void startGame(Activity act,ClientApplication clientApp,MPServer server,GameStartPkg pkg,int level);

	public abstract void resumeGame(Activity act,ClientApplication clientApp,MPServer server,GameStartPkg pkg,int level);

}
