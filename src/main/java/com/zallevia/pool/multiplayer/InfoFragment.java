/*
 * Info tab with the player's own name, rating and avatar, server statistics and a list.
 * onCreateView registers with the connection as fragment and server listener and with the profile
 * service as player listener, fills name and rating from the profile service or requests the
 * profile, then builds the list; onDestroyView undoes the registrations and releases the adapter.
 * Profile, rating, avatar and avatar path callbacks are filtered to the own player id and applied
 * by tasks posted to the handler, as are server statistics.
 */
package com.zallevia.pool.multiplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.connection.GameConnection;
import com.zallevia.connection.ServerListener;
import com.zallevia.lib.RoomListPkg;
import com.zallevia.lib.ServerStatsPkg;
import com.zallevia.log.AppLogger;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.ProfilePkg;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.mpclient.profile.PlayerListener;
import com.zallevia.mpclient.profile.PlayerStatusSource;
import com.zallevia.mpclient.profile.ServerCallbackListener;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

public class InfoFragment extends Fragment implements ServerListener,
		ServerCallbackListener, PlayerListener {

	private PoolContext poolContext;
	private GameConnection serverConnection;
	/** profile service of the connected server. */
	private PlayerStatusSource profileService;

	/** handler, for modifying the ui. */
	private Handler handler;
	Activity activity;

	private ListView listView;
	PlayerListAdapter listAdapter;
	ImageView avatarView;
	TextView onlineCountView;
	TextView playingCountView;
	TextView chattingCountView;
	TextView gamesPlayedView;
	TextView gamesRunningView;
	TextView rankView;
	TextView ratingView;
	TextView nameView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Activity, context, connection and handler are set on every view creation, before the
		// null check.
		activity = getActivity();
		poolContext = (PoolContext) getActivity().getApplicationContext();
		serverConnection = poolContext.getGameConnection();
		handler = new Handler();

		// With no connection no view is built and nothing is registered; onDestroyView checks
		// serverConnection and listAdapter for this case.
		if (serverConnection == null) {
			AppLogger.log("InfoFrag: server is null");
			return null;
		}

		profileService = serverConnection.getProfileService();

		View layout = inflater.inflate(R.layout.frag_info, container, false);

		onlineCountView = (TextView) layout
				.findViewById(R.id.txt_mp_players_online);
		playingCountView = (TextView) layout
				.findViewById(R.id.txt_mp_players_playing);
		chattingCountView = (TextView) layout
				.findViewById(R.id.txt_mp_players_chatting);
		gamesPlayedView = (TextView) layout
				.findViewById(R.id.txt_mp_games_played);
		gamesRunningView = (TextView) layout
				.findViewById(R.id.txt_mp_games_running);

		rankView = (TextView) layout.findViewById(R.id.txt_rank);
		ratingView = (TextView) layout.findViewById(R.id.txt_rating);
		nameView = (TextView) layout.findViewById(R.id.txt_name);
		avatarView = (ImageView) layout.findViewById(R.id.img_avatar);

		// All three registrations are removed again in onDestroyView.
		serverConnection.registerFragment(this);
		serverConnection.addServerListener(this);
		profileService.addListener(this);

		String name = profileService.getName(serverConnection.getPlayerId());
		// A null name leaves the name view as the layout defines it.
		if (name != null) {
			nameView.setText(name);
		}

		// no known rating yet: ask the server for the own profile
		int rating = profileService.getRating(serverConnection.getPlayerId());
		// Zero or a negative value counts as no known rating; 1500, for example, is shown as the
		// text 1500. The requested profile comes back through onProfile when its player id is the
		// own one.
		if (rating > 0) {
			ratingView.setText("" + rating);
		} else {
			serverConnection.requestProfile(serverConnection.getPlayerId());
		}

		listView = (ListView) layout.findViewById(R.id.list);
		listAdapter = new InfoListAdapter(this,
				serverConnection, handler);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new InfoClickListener(this));

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// profileService is assigned whenever serverConnection passed the null check in
		// onCreateView.
		if (serverConnection != null) {
			serverConnection.removeServerListener(this);
			profileService.removeListener(this);
			serverConnection.unregisterFragment(this);
		}
		if (listAdapter != null) {
			listAdapter.release();
		}
	}

	@Override
	public final void onServerStats(ServerStatsPkg pkg) {
		// Statistics are applied by a ServerStatsTask on the handler's thread.
		handler.post(new ServerStatsTask(this, pkg));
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
	}

	@Override
	public final void onLoggedOut() {
	}

	@Override
	public final void onAvatarPath(long playerId, String smallPath) {
		// Only the own player's events are used; the id is read from the connection at callback
		// time, so events for other players are dropped.
		if (playerId == serverConnection.getPlayerId()) {
			handler.post(new AvatarPathTask(this, smallPath));
		}
	}

	@Override
	public final void onRating(long playerId, int rating) {
		if (playerId == serverConnection.getPlayerId()) {
			handler.post(new RatingTask(this, rating));
		}
	}

	@Override
	public final void onStatusChanged(long playerId, Enums.PlayerStatus status) {
	}

	@Override
	public final void onAvatar(long playerId, Bitmap avatar) {
		if (playerId == serverConnection.getPlayerId()) {
			handler.post(new AvatarTask(this, avatar));
		}
	}

	@Override
	public final void onSetNameResult(SetNameResult result) {
	}

	@Override
	public final void onProfile(ProfilePkg pkg) {
		// Only a profile whose mIdPlayer is the own id is passed to a ProfileTask on the handler.
		if (pkg.mIdPlayer == serverConnection.getPlayerId()) {
			handler.post(new ProfileTask(this, pkg));
		}
	}
}
