/*
 * Contacts tab showing server statistics above a contact list. onCreate fetches the game
 * connection and its profile service; onCreateView registers with the connection as fragment and
 * server listener and builds the list, and onDestroyView undoes both and releases the adapter.
 * Server statistics arrive through onServerStats and are applied by a ContactStatsTask posted to
 * the handler; the other server callbacks are ignored.
 */
package com.zallevia.pool.multiplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.connection.GameConnection;
import com.zallevia.connection.ServerListener;
import com.zallevia.lib.RoomListPkg;
import com.zallevia.lib.ServerStatsPkg;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.mpclient.profile.PlayerStatusSource;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

public class ContactFragment extends Fragment implements ServerListener {

	private PoolContext poolContext;
	private GameConnection serverConnection;
	/** profile service of the connected server. */
	private PlayerStatusSource profileService;
	/** handler, for modifying the ui. */
	private Handler handler;
	Activity activity;

	private ListView listView;
	PlayerListAdapter listAdapter;
	TextView onlineCountView;
	TextView playingCountView;
	TextView chattingCountView;
	TextView gamesPlayedView;
	TextView gamesRunningView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		// The application object is cast to PoolContext to reach the game connection.
		poolContext = (PoolContext) getActivity().getApplicationContext();
		serverConnection = poolContext.getGameConnection();
		// A Handler created without a Looper is bound to the thread running onCreate, and posted
		// tasks run there.
		handler = new Handler();

		// Without a connection the tab stays empty; onCreateView and onDestroyView check for it.
		if (serverConnection != null)
			profileService = serverConnection.getProfileService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Returning null leaves the fragment without a view; listAdapter then stays null, which
		// onDestroyView checks.
		if (serverConnection == null)
			return null;

		// This is the same layout InfoFragment inflates, so the statistics views share its ids.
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

		// Registration happens before the adapter is built. onDestroyView removes the server
		// listener, unregisters the fragment and releases the adapter.
		serverConnection.registerFragment(this);
		serverConnection.addServerListener(this);

		listView = (ListView) layout.findViewById(R.id.list);
		listAdapter = new ContactListAdapter(this,
				serverConnection, handler);
		listView.setAdapter(listAdapter);
		// Clicks on contacts are handled by a ContactClickListener that receives this fragment.
		listView.setOnItemClickListener(new ContactClickListener(this));

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (serverConnection != null) {
			serverConnection.removeServerListener(this);
			serverConnection.unregisterFragment(this);
		}
		if (listAdapter != null)
			listAdapter.release();
	}

	@Override
	public final void onServerStats(ServerStatsPkg pkg) {
		// The package is handed to a task posted to the handler, so the statistics views are
		// updated on the handler's thread.
		handler.post(new ContactStatsTask(this, pkg));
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

}
