/*
 * Shows the lobby's player list and lets the user challenge the selected player or ask for an
 * automatch. onCreateView builds the challenge dialog, buttons and list. It registers this
 * fragment with the server as a server, player-data and lobby listener, which onDestroyView
 * undoes. It also finds or creates a retained companion fragment that keeps the PlayerList across
 * view rebuilds. Per-player updates from the server are posted as tasks on a Handler created in
 * onCreateView, and each new list from onPlayerListCreated replaces the adapter through startList.
 */
package com.zallevia.pool.multiplayer;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zallevia.game.Game;
import com.zallevia.lib.PoolGameStartPkg;
import com.zallevia.lib.RoomListPkg;
import com.zallevia.lib.ServerStatsPkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.list.PlayerList;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.mpclient.lobby.PlayerListener;
import com.zallevia.mpclient.lobby.PlayerStatusSource;
import com.zallevia.pool.Achievements;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;
import com.zallevia.server.GameConnection;
import com.zallevia.server.PlayerDataListener;
import com.zallevia.server.ServerListener;
import com.zallevia.util.AppLogger;

/**
 * Uses the {@link PlayerListAdapter}
 */
public class PlayerListFragment extends Fragment implements View.OnClickListener, ServerListener, PlayerDataListener,
		PlayerListener {
	
	PoolContext poolContext;
	/**
	 * UI
	 */
	ListView listView;
	private Button challengeButton;
	private Button automatchButton;
	/**
	 * logic
	 */
	GameConnection server;
	/**
	 * Holds the PlayerList outside this fragment, so a rebuilt view can restore the list instead
	 * of waiting for a new one.
	 */
	private PlayerListRetainFragment retainFragment;
	PlayerStatusSource lobbyClient;
	AlertDialog challengeDialog;	
	/**
	 * Created on each view creation; every task from the server callbacks below is posted here.
	 */
	private Handler handler;
	/**
	 * Null until the first list arrives, and player updates that arrive while it is null are
	 * dropped.
	 */
	PlayerListAdapter playerAdapter;
	FragmentActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		activity = getActivity();
		poolContext = (PoolContext) getActivity().getApplicationContext();
		server = poolContext.getServer();
		handler = new Handler();
		// Without a server no view is returned and nothing is registered; onDestroyView checks the
		// same field before unregistering.
		if (server == null) {
			AppLogger.log("PlayerList: server is null");
			return null;
		}
		/**
		 * lobby client init
		 */		
		lobbyClient = this.server.getPlayerStatusSource();	
		/**
		 * challenge dialog
		 */
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setMessage("Waiting for a response.")
			.setCancelable(false)
			.setTitle("Challenging...")
			.setNegativeButton("Cancel", new ChallengeCancelClickListener(this));
		// setCancelable(false) stops the back key from cancelling the dialog, so this listener
		// runs on explicit cancel() calls such as the one in onDestroyView.
		dialogBuilder.setOnCancelListener(new ChallengeDialogCancelListener(this));
		challengeDialog = dialogBuilder.create();
		/**
		 * view init
		 */
		View result = inflater.inflate(R.layout.frag_playerlist, container, false);
		challengeButton = (Button) result.findViewById(R.id.btn_challenge);
		challengeButton.setOnClickListener(this);		
		automatchButton = (Button) result.findViewById(R.id.btn_automatch);
		automatchButton.setOnClickListener(this);		
		listView = (ListView) result.findViewById(R.id.list); 
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new PlayerItemClickListener(this));
		listView.setOnItemLongClickListener(new PlayerItemLongClickListener(this));
		/**
		 * playerlist init
		 */
		FragmentManager fm = getFragmentManager();
		// The tag is looked up first so an instance kept from an earlier view is reused; the
		// lookup and the add below must use the same string.
		retainFragment = (PlayerListRetainFragment) fm.findFragmentByTag("playerlist_retain");
		if (retainFragment == null) {
			retainFragment = new PlayerListRetainFragment();
			retainFragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(retainFragment, "playerlist_retain").commit();		
		}
		// Set on every view creation, for a new or a reused instance, so createPlayerList builds
		// lists on the current connection.
		retainFragment.setServer(server);
		/**
		 * handlers
		 */
		server.register(this);
		server.addPlayerDataListener(this);
		this.lobbyClient.addListener(this);
		server.addServerListener(this);		
		/* restore players list*/
		PlayerList playerList = retainFragment.getPlayerList();
		// With no kept list, the list starts only when onPlayerListCreated delivers one.
		if (playerList != null) {
			startList(playerList);
		}
		return result; 
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (playerAdapter != null)
			playerAdapter.detach();
		// nothing was registered when the view was created without a server
		if (server == null)
			return;
		server.unregister(this);
		server.removePlayerDataListener(this);
		this.lobbyClient.removeListener(this);
		server.removeServerListener(this);
		// The dialog is only cancelled if showing, which also runs ChallengeDialogCancelListener.
		if (challengeDialog.isShowing())
			challengeDialog.cancel();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public final void clearList() {
		// Unhooks the list view first, then empties the adapter if there is one.
		listView.setAdapter(null);
		if (playerAdapter != null)
			playerAdapter.clear();
	}
	private void startList(final PlayerList pL) {
		// Any earlier adapter is detached before a new one wraps the given list.
		if (playerAdapter != null)
			playerAdapter.detach();
		
		playerAdapter = new LobbyPlayerAdapter(this, handler, pL);

		// Attaching to the list view runs as a posted task, after the current call returns.
		handler.post(new AttachAdapterTask(this));
	}
	
	@Override
	public void onClick(View v) {
		if (v == challengeButton) {
			if (playerAdapter == null) return;
			// Selection comes from the adapter, so nothing can be challenged before a list has
			// started.
			PlayerItem selItem = (PlayerItem) playerAdapter.getSelectedItem();
			if (selItem != null) {
				challengeDialog.show();		
				// The dialog stays up until Cancel or onChallengeClosed; for player 42 the message
				// is "l:ch:do:42".
				server.send("l:ch:do:" + selItem.playerId);
			}
			else 
				Toast.makeText(poolContext, "Please select a player!", Toast.LENGTH_SHORT).show();			
		}
		if (v == automatchButton) {
			// The game type comes from the header fragment; without that fragment no request is
			// sent and nothing is logged.
			LobbyHeaderFragment lb = (LobbyHeaderFragment) activity.getSupportFragmentManager()
					.findFragmentById(R.id.frag_header);
			if (lb != null) {
				Game.BillardType bt = lb.getBillardType();
				if (bt != null) {
					this.server.send("l:automatch:" + bt.toInt());
				} else {
					AppLogger.log("PlayerList: automatch bt null");
				}
			}
		}
	}
	
	@Override 
	public final boolean onGameStart(final PoolGameStartPkg startPkg) {	
		// A starting game ends any pending challenge, so the waiting dialog is closed the same way
		// as on onChallengeClosed.
		onChallengeClosed();
		return false;
	}  	
	
	@Override
	public final void onServerStats(final ServerStatsPkg pkg) {
	}
	
	@Override
	public final void onConnected() {
	}

	@Override
	public final void onPlayerStatus(long playerId, Enums.PlayerStatus status) {
		if (playerAdapter != null)
			handler.post(new PlayerStatusTask(this, playerId, status));
	}

	@Override
	public final void onPlayerImage(long playerId, Bitmap image) {
		if (playerAdapter != null)
			handler.post(new PlayerImageTask(this, playerId, image));
	}

	@Override
	public final void onPlayerRating(long playerId, int rating) {
		if (playerAdapter != null) {
			handler.post(new PlayerRatingTask(this, playerId, rating));		
			// Thresholds are checked independently and only for the own player id, so a rating of
			// 300 unlocks the 50, 150 and 300 achievements in one call.
			if (playerId == this.server.getOwnPlayerId()) {
				if (rating >= 50) 
					Achievements.unlock(activity, Achievements.Achiev.GAME_MP_RATING_50, handler);
				if (rating >= 150)
					Achievements.unlock(activity, Achievements.Achiev.GAME_MP_RATING_150, handler);
				if (rating >= 300)
					Achievements.unlock(activity, Achievements.Achiev.GAME_MP_RATING_300, handler);
				if (rating >= 555)
					Achievements.unlock(activity, Achievements.Achiev.GAME_MP_RATING_555, handler);
			}
		}
	}

	@Override
	public final void onPlayerDescription(long playerId, String description) {
		if (playerAdapter != null)
			handler.post(new PlayerDescriptionTask(this, playerId, description));
	}

	@Override
	public final void onPlayerListCreated(long playerId) {
		// The retained fragment closes its previous list and builds one for this id, which then
		// replaces the adapter.
		startList(retainFragment.createPlayerList(playerId));
	}

	@Override
	public final void onPlayerGameStatus(long playerId, String gameStatus) {
	}

	@Override
	public final void onRoomList(RoomListPkg roomListPkg) {
	}
	
	@Override
	public final void onDisconnected() {
	}
	
	@Override
	public final void onChallengeClosed() {
		handler.post(new ChallengeClosedTask(this));
	}
}
