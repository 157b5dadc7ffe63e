/*
 * Lists running games and lets the user spectate the selected one. onCreateView fetches the
 * connection, builds the game adapter and registers as fragment and server listener; onDestroyView
 * releases the adapter and unregisters. Login, logout and pool game start callbacks each become a
 * task posted to the handler, and the spectate button sends the selected game's id to the server.
 */
package com.zallevia.pool.multiplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zallevia.connection.GameConnection;
import com.zallevia.connection.GameStartListener;
import com.zallevia.connection.ServerListener;
import com.zallevia.lib.PoolGameStartPkg;
import com.zallevia.lib.RoomListPkg;
import com.zallevia.lib.ServerStatsPkg;
import com.zallevia.log.AppLogger;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.mpclient.profile.PlayerStatusSource;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

public class GameListFragment extends Fragment implements View.OnClickListener, GameStartListener,
		ServerListener {

	private PoolContext poolContext;
	private GameConnection serverConnection;
	/** profile service of the connected server. */
	private PlayerStatusSource profileService;
	/** handler, for modifying the ui. */
	private Handler handler;
	Activity activity;

	ProgressDialog loadingDialog;

	/** button to tell the server, that we want to spectate the selected game. */
	private Button spectateButton;
	/** list view, with the running games. */
	private ListView gameList;
	/** list adapter, with the running games. */
	PlayerListAdapter gameAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Connection, handler and context are fetched again each time the view is created.
		activity = getActivity();
		poolContext = (PoolContext) getActivity().getApplicationContext();
		serverConnection = poolContext.getGameConnection();
		handler = new Handler();

		// Without a connection no view is built and nothing is registered; the null checks in
		// onDestroyView cover this case.
		if (serverConnection == null) {
			AppLogger.log("GameList: server is null");
			return null;
		}

		profileService = serverConnection.getProfileService();

		// The dialog is only prepared with its loading message here; this class never shows it.
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(poolContext.getString(R.string.serv_loading));

		View layout = inflater.inflate(R.layout.frag_games, container, false);

		spectateButton = (Button) layout.findViewById(R.id.btn_spectate);
		spectateButton.setOnClickListener(this);

		gameList = (ListView) layout.findViewById(R.id.list);
		// Single choice mode keeps at most one row checked for the spectate button to act on.
		gameList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		gameList.setOnItemClickListener(new GameClickListener(this));
		gameAdapter = new GameListAdapter(this,
				serverConnection, handler);
		gameList.setAdapter(gameAdapter);

		serverConnection.registerFragment(this);
		serverConnection.addServerListener((ServerListener) this);

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (gameAdapter != null) {
			gameAdapter.release();
		}
		if (serverConnection != null) {
			serverConnection.unregisterFragment(this);
			serverConnection.removeServerListener((ServerListener) this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == spectateButton) {
			// With no row selected the entry is null and no request is sent.
			GameItem item = (GameItem) gameAdapter.getSelectedEntry();
			if (item != null) {
				serverConnection.spectateGame(item.getId());
			}
		}
	}

	@Override
	public final void onServerStats(ServerStatsPkg pkg) {
	}

	@Override
	public final void onRoomList(RoomListPkg pkg) {
	}

	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onGameStarted(long playerID) {
	}

	@Override
	public final void onGameOver(long playerID, String opponent) {
	}

	@Override
	public final void onLoggedIn() {
		// Login and logout are applied by tasks on the handler's thread rather than inside the
		// callback.
		handler.post(new LoggedInTask(this));
	}

	@Override
	public final void onLoggedOut() {
		handler.post(new LoggedOutTask(this));
	}

	@Override
	public final boolean onPoolGameStart(PoolGameStartPkg gameStart) {
		// The start package is passed to a GameStartedTask on the handler; the method returns
		// false in every case.
		handler.post(new GameStartedTask(this, gameStart));
		return false;
	}

}
