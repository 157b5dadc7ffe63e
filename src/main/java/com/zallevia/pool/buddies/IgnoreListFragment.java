/*
 * Shows the ignore list and updates its rows from the server's player status source. setupViews
 * registers the fragment as a listener and binds an ignore adapter and a long-click listener to
 * the list. releaseViews unregisters it and releases the adapter. Name and status changes are the
 * only events it acts on: each finds the player by id in the adapter and, if the player is listed,
 * posts an updater to the handler. Avatar and rating changes are ignored.
 */
package com.zallevia.pool.buddies;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.mpclient.player.PlayerListener;
import com.zallevia.mpclient.player.PlayerStatusSource;
import com.zallevia.pool.R;
import com.zallevia.pool.ServerFragment;
import com.zallevia.pool.multiplayer.PlayerItem;

public class IgnoreListFragment extends ServerFragment implements PlayerListener {

	//
	// locals
	//
	PlayerListAdapter adapter;

	//
	// widgets
	//
	private ListView listView;
	
	private PlayerStatusSource statusSource;

	@Override
	protected final int getLayoutResId() {
		return R.layout.frag_ignorelist;
	}

	@Override
	protected final void setupViews(View v) {
		statusSource = server.getPlayerStatusSource();
		statusSource.addListener(this);
		adapter = new IgnoreListAdapter(this, server, handler);
		listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new IgnoreLongClickListener(this));
	}
	
	/* (non-Javadoc)
	 * @see com.zallevia.pool.ServerFragment#loadData()
	 */
	@Override
	protected final void loadData() {
	}

	@Override
	protected final void releaseViews() {
		if (statusSource != null) {
			statusSource.removeListener(this);
		}
		if (adapter != null) {
			adapter.release();
		}
	}

	@Override
	public final void onPlayerAvatarChanged(long playerId, Bitmap newAvatar) {
	}

	@Override
	public final void onPlayerNameChanged(long id, String newName) {
		// A null lookup means the player is not on the ignore list, so nothing is posted.
		final PlayerItem player = (PlayerItem) adapter.getItemById(id);
		if (player != null) {
			handler.post(new IgnoreNameUpdater(this, player, newName));
		}
	}

	@Override
	public final void onPlayerRatingChanged(long playerId, int rating) {
	}

	@Override
	public final void onPlayerStatusChanged(long id, Enums.PlayerStatus newStatus) {
		final PlayerItem player = (PlayerItem) adapter.getItemById(id);
		if (player != null) {
			handler.post(new IgnoreStatusUpdater(this, player, newStatus));
		}
	}
}
