/*
 * Runs the lobby header: one chooser picks the server room, another sets the player's status. The
 * room list and selected room id live in a LobbyFragment stored under tag "header_retain", so the
 * chooser can be refilled after the view is recreated. Room list callbacks fill the room chooser
 * and reselect the held room id. Choosing a room shows a progress dialog that the room-joined
 * callback dismisses before it saves the room in prefs and in that fragment. Choosing a status
 * sends it to the server, sets the Lobby's do-not-disturb flag and stores the index.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.LabeledKey;
import com.zallevia.mpclient.R;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.net.PlayersCallback;
import com.zallevia.mpclient.util.Logger;

public class LobbyHeaderFragment extends HeaderFragment implements
	PlayersCallback, ChooserListener {

	/**
	 * Holds the room list and selected room id across view recreation, and performs the joins.
	 */
	private LobbyFragment retainFragment;
	private MPServer server;
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	private Lobby lobby;
	private Handler handler;

	private ChooserView statusTabAdapter, serverTabAdapter;

	public void joinSelectedRoom() {
		retainFragment.joinSelectedRoom();
	}

	// re-applies the currently selected status
	public void restoreStatus() {
		// Re-sends the status at the selected index to the server; Lobby calls this from
		// refreshLobby.
		onChosen(statusTabAdapter, statusTabAdapter.getSelectedIndex());
	}

	/**
	 * True when the view is rebuilt from saved state, so re-applying DND shows no toast.
	 */
	private boolean fromSavedState = false;

	/**
	 * Fragment Callbacks
	 * ------------------
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fromSavedState = savedInstanceState != null;

		View v = super.onCreateView(inflater, container, savedInstanceState);

		server = app.getServer();
		handler = new Handler();
		// The hosting activity must be a Lobby; the status chooser calls its setDoNotDisturb.
		lobby = (Lobby) getActivity();
		prefs = lobby.getSharedPreferences("prefs_mp", 0);

		// Without a server no choosers, dialog or retained fragment are set up.
		if (server == null) {
			Logger.error("LobbyHeader: server is null");
		} else {

			progressDialog = new ProgressDialog(lobby);

			// init server selection
			serverTabAdapter = new ChooserView(lobby, this);
			addHeaderView(serverTabAdapter);

			FragmentManager fragmentManager = getFragmentManager();

			// reuse the retained fragment, if there is one
			retainFragment = (LobbyFragment) fragmentManager.findFragmentByTag("header_retain");

			server.addRoomListener(this);

			// Created only when none is found under the tag; the target fragment is this header.
			if (retainFragment == null) {
				retainFragment = new LobbyFragment();
				retainFragment.setTargetFragment(this, 0);
				fragmentManager.beginTransaction().add(retainFragment, "header_retain").commit();
			}

			retainFragment.setServer(server);

			// rooms already held by the retained fragment
			LabeledKey[] rooms = retainFragment.getRooms();
			// Rooms already held are replayed so the chooser is filled without waiting for a new
			// list.
			if (rooms != null)
				onRoomList(rooms);

			// init status selection
			statusTabAdapter = new ChooserView(lobby, this);
			statusTabAdapter.setIconItems(
					new int[] {R.drawable.icon_status_green, R.drawable.icon_status_orange, R.drawable.icon_status_red},
					app.getResources().getStringArray(R.array.spinner_status)
			);
			addHeaderView(statusTabAdapter);

			// Saved index defaults to 0 (READY); onChosen sends the status to the server and saves
			// the index again.
			int itemIndex = prefs.getInt("mp_status_dropdown", 0);
			statusTabAdapter.select(itemIndex);
			onChosen(statusTabAdapter, itemIndex);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each time the activity is created, the room held by the retained fragment is joined.
		if (server != null)
			retainFragment.joinSelectedRoom();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener was added only when server was non-null.
		if (server != null)
			server.removeRoomListener(this);
	}

	/**
	 * PlayersCallback Methods
	 * -----------------------
	 */

	@Override
	public void onRoomList(final LabeledKey[] rooms) {
		// Labels and keys keep the order of rooms, so chooser index i matches rooms[i].
		handler.post(new Runnable() {
			@Override
			public void run() {
				String[] itemLabels = new String[rooms.length];
				long[] keys = new long[rooms.length];

				for (int i = 0; i < rooms.length; i++)
					itemLabels[i] = rooms[i].getLabel();

				for (int i = 0; i < rooms.length; i++)
					keys[i] = rooms[i].key;

				retainFragment.setRooms(rooms);

				serverTabAdapter.setTextItems(itemLabels, itemLabels);

				// select server by room id
				long selectedRoom = retainFragment.getRoomId();
				// Reselects the room whose key equals the retained room id; if no key matches,
				// nothing is selected.
				for (int i = 0; i < keys.length; i++)
					if (keys[i] == selectedRoom) {
						serverTabAdapter.select(i);
						break;
					}
			}
		});
	}

	@Override
	public void onRoomJoined(final long room) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Ends the loading dialog shown in onChosen and stores the joined room as
					// "lobby_room_last".
					progressDialog.dismiss();

					prefs.edit().putLong("lobby_room_last", room).commit();

					retainFragment.setRoomId(room);
				}
			});
	}

	/**
	 * ChooserListener Methods
	 * -----------------------
	 */

	@Override
	public void onChosen(ChooserView chooser, int itemIndex) {

		if (chooser == serverTabAdapter) {

			// activate progressDialog
			progressDialog.setMessage(app.getResources().getString(R.string.serv_loading));
			progressDialog.show();

			// itemIndex indexes the retained rooms array in the same order onRoomList gave the
			// labels.
			long room = retainFragment.getRooms()[itemIndex].key; // room id
			retainFragment.joinRoom(room);
		}

		if (chooser == statusTabAdapter) {
			// status changer

			Enums.PlayerStatus status = Enums.PlayerStatus.READY;

			// 0 is READY, 1 AWAY, 2 DND; any other index keeps READY and leaves the do-not-disturb
			// flag as it was.
			switch(itemIndex) {
			case 0:
				status = Enums.PlayerStatus.READY;
				lobby.setDoNotDisturb(false);
				break;
			case 1:
				status = Enums.PlayerStatus.AWAY;
				lobby.setDoNotDisturb(false);
				break;
			case 2:
				status = Enums.PlayerStatus.DND;
				lobby.setDoNotDisturb(true);

				if (!fromSavedState)
					Toast.makeText(app, getResources().getString(R.string.mp_challenge_ignore), Toast.LENGTH_SHORT).show();

				break;
			}

			// Sent on every choice, even when the status has not changed.
			server.setStatus(status);

			// save setting
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("mp_status_dropdown", itemIndex);
			editor.commit();
		}
	}
}
