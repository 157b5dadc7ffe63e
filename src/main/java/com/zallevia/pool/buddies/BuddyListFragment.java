/*
 * Shows the buddy list and keeps its rows current from player-status events. setupViews registers
 * the fragment with the server's player status source and with the chat manager, then binds a
 * buddy adapter and a long-click listener to the list. releaseViews undoes both registrations and
 * releases the adapter. Only status and avatar changes act: each looks the player up by id in the
 * adapter and, when found, posts an updater to the handler instead of touching the row directly.
 * refreshList, reached as a chat listener, also posts its work to the handler.
 */
package com.zallevia.pool.buddies;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.mpclient.player.PlayerListener;
import com.zallevia.mpclient.player.PlayerStatusSource;
import com.zallevia.pool.R;
import com.zallevia.pool.ServerFragment;
import com.zallevia.pool.chat.ChatItem;
import com.zallevia.pool.chat.ChatListener;
import com.zallevia.pool.multiplayer.PlayerItem;

public class BuddyListFragment extends ServerFragment implements PlayerListener, ChatListener {

	//
	// locals
	//
	PlayerListAdapter adapter;

	//
	// widgets
	//
	private ListView listView;
	
	PlayerStatusSource statusSource;

	@Override
	protected final int getLayoutResId() {
		return R.layout.frag_buddylist;
	}

	@Override
	protected final void setupViews(View v) {
		statusSource = server.getPlayerStatusSource();
		statusSource.addListener(this);
		poolContext.getChatManager().addListener(this);
		adapter = new BuddyListAdapter(this, server, handler);
		listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new BuddyLongClickListener(this));
	}
	
	/* (non-Javadoc)
	 * @see com.zallevia.pool.ServerFragment#loadData()
	 */
	@Override
	protected final void loadData() {
	}
	
	@Override
	protected final void releaseViews() {
		poolContext.getChatManager().removeListener(this);
		// statusSource stays null when setupViews never ran, and then the removal is skipped.
		if (statusSource != null) {
			statusSource.removeListener(this);
		}
		if (adapter != null) {
			adapter.release();		
		}
	}

	@Override
	public final void onPlayerStatusChanged(long id, Enums.PlayerStatus newStatus) {
		if (adapter != null) {
			// Events for players who are not in this list get null from the adapter and are
			// dropped.
			final PlayerItem player = (PlayerItem) adapter.getItemById(id);
			if (player != null) {
				handler.post(new BuddyStatusUpdater(this, player, newStatus));
			}
		}
	}

	@Override
	public final void onPlayerAvatarChanged(long playerId, Bitmap avatar) {
		if (adapter != null) {
			final PlayerItem player = (PlayerItem) adapter.getItemById(playerId);
			if (player != null) {
				handler.post(new BuddyAvatarUpdater(this, player, avatar));
			}
		}
	}

	@Override
	public final void onPlayerNameChanged(long id, String newName) {
	}

	@Override
	public final void onPlayerRatingChanged(long playerId, int rating) {
	}

	@Override
	public final void onChatMessage(final ChatItem newMessage) {
	}

	@Override
	public final void onChannelJoined(final ChanJoinPkg joinPkt) {
	}

	@Override
	public final void onChannelLeft(long channelId) {
	}

	@Override
	public final void onChannelUpdated(final ChanUpdatePkg updatePkt) {
	}

	@Override
	public final void onChannelActivated(long channelId) {
	}
	
	@Override
	public final void refreshList() {
		handler.post(new BuddyListRefresher(this));
	}
}
