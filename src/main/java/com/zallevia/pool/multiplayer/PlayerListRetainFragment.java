/*
 * Keeps the lobby PlayerList alive while the hosting view is rebuilt, because onCreate marks this
 * view-less fragment as retained. setServer must come before createPlayerList, which builds on the
 * stored server. Creating a list closes the previous one, and onDestroy closes the current one.
 */
package com.zallevia.pool.multiplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zallevia.mpclient.list.PlayerList;
import com.zallevia.server.GameConnection;

public class PlayerListRetainFragment extends Fragment {

	private GameConnection server;
	private PlayerList playerList;
	public PlayerListRetainFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	public final PlayerList createPlayerList(final long playerId) {
		if (playerList != null)
			playerList.close();
		playerList = new PlayerList(server, playerId);
		return playerList;
	}
	public final PlayerList getPlayerList() {
		return playerList;
	}
	public final void setServer(final GameConnection server) {
		this.server = server;
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		if (playerList != null)
			playerList.close();
	}
}
