/*
 * Drives the tournament screen inside a Lobby activity. It holds a player list, score, level and
 * type fields, and one button that toggles between joining and leaving the tournament. setupViews
 * registers the fragment as both tournament and lobby listener, and releaseViews removes both and
 * releases the list adapter. Server callbacks post update runnables to the handler instead of
 * touching views directly. When a match is announced, the fragment joins it at once.
 */
package com.zallevia.pool.tournament;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.game.Game;
import com.zallevia.lib.RoomListPkg;
import com.zallevia.lib.ServerStatsPkg;
import com.zallevia.mpclient.api.LobbyListener;
import com.zallevia.mpclient.list.ServerListAdapter;
import com.zallevia.net.TournamentListener;
import com.zallevia.pool.R;
import com.zallevia.pool.ServerFragment;
import com.zallevia.pool.multiplayer.Lobby;

public class TournamentInfoFragment extends ServerFragment implements View.OnClickListener, TournamentListener, LobbyListener {
	/**
	 * True from the click that sends a join request until the next click, which leaves; it tracks
	 * only the local button state.
	 */
	private boolean joining = false;

	TextView scoreView;
	TextView levelView;
	TextView typeView;

	private ListView listView;
	Lobby lobby;
	private ServerListAdapter adapter;
	private Button joinButton;
	private AlertDialog dialog;

	@Override
	protected final void setupViews(View view) {
		lobby = (Lobby) getActivity();

		listView = (ListView) view.findViewById(R.id.list);
		scoreView = (TextView) view.findViewById(R.id.txt_score);
		levelView = (TextView) view.findViewById(R.id.txt_level);
		typeView = (TextView) view.findViewById(R.id.txt_type);
		joinButton = (Button) view.findViewById(R.id.btn_join);
		joinButton.setOnClickListener(this);

		// Built once here so a later winner update can show it; the Return button is handled by
		// ReturnListener.
		dialog = new AlertDialog.Builder(activity).setTitle("Tournament won").setMessage("Bonus score: ").setPositiveButton("Return", new ReturnListener(this)).create();
		adapter = new PlayerListAdapter(this, server, handler);
		listView.setAdapter(adapter);

		server.addListener((TournamentListener) this);
		server.addListener((LobbyListener) this);

		// Posts a WinnerUpdate once during setup, with score 0, through the same path a real
		// result uses.
		onTournamentResult(0L);
	}

	@Override
	protected final void releaseViews() {
		server.removeListener((TournamentListener) this);
		server.removeListener((LobbyListener) this);
		adapter.release();
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.frag_tournament_info;
	}

	@Override
	protected final void loadData() {
	}

	@Override
	public void onClick(View v) {
		if (v == joinButton) {
			if (!joining) {
				Game.BillardType billardType = lobby.getSettings().getBillardType();
				// When the lobby settings give no billiards type, 8-ball is requested; the type's
				// integer code follows "t:joinbt:".
				if (billardType == null) server.send((Object) ("t:joinbt:" + Game.BillardType.BALL8.toInt()));
				else server.send((Object) ("t:joinbt:" + billardType.toInt()));
			} else {
				server.leaveTournament();
			}
			// Flipped right after the request is sent, whatever the server answers; the label
			// switches to the waiting text while joined.
			setJoining(!joining);
		}
	}

	private void setJoining(boolean join) {
		joining = join;
		if (joining) {
			joinButton.setText(poolContext.getResources().getString(R.string.btn_waiting));
		} else {
			joinButton.setText(poolContext.getResources().getString(R.string.btn_join));
		}
	}

	@Override
	public final void onTournamentRefresh() {
		handler.post(new RefreshUpdate(this));
	}

	@Override
	public final void onCommand(long idPlayer, String cmd) {
	}

	@Override
	public final void onTournamentScore(int scorePlayer, int scoreOpponent) {
		handler.post(new ScoreUpdate(this, scorePlayer, scoreOpponent));
	}

	@Override
	public final void onServerConnected() {
	}

	@Override
	public final void onServerStats(ServerStatsPkg pkg) {
	}

	@Override
	public final void onTournamentMatch() {
		// Joins the announced match immediately, with no confirmation from the user.
		server.joinTournamentMatch();
	}

	@Override
	public final void onTournamentResult(long score) {
		// The score argument is not passed to WinnerUpdate.
		handler.post(new WinnerUpdate(this));
	}

	@Override
	public final void onRoomList(RoomListPkg pkg) {
	}

	@Override
	public final void onServerDisconnected() {
	}

	@Override
	public final void onLobbyReady() {
	}
}
