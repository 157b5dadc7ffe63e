/*
 * Per-game hooks the client calls into, one abstract method per action: showing rules, preferences
 * and highscores on an activity, and starting or resuming a match given the connected server, its
 * start package and a level.
 */
package com.zallevia.mpclient.activity;

import android.app.Activity;

import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.net.MPServer;

/**
 * Implemented per game; ClientApplication gets its instance from createGameLauncher.
 */
public abstract class GameLauncher {
	
	public abstract void showRules(Activity act);

	public abstract void showPreferences(Activity act);

	public abstract void showHighscores(Activity act);

	public abstract void startGame(Activity act,ClientApplication clientApp,MPServer server,GameStartPkg pkg,int level);

	public abstract void resumeGame(Activity act,ClientApplication clientApp,MPServer server,GameStartPkg pkg,int level);

}
