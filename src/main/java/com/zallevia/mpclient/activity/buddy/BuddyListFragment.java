/*
 * Lists the player's buddies in a ListView and keeps each row's status and avatar current from
 * PlayerRegistry callbacks. initViews registers with the player registry and the chat manager,
 * builds the adapter, and attaches a long-click player menu. The adapter's createPlayerItem fills
 * each row from cached status and avatar, or asks the server when the cache has none. Callbacks
 * never touch a row directly; they post the change to handler. onServerDestroyView undoes the
 * registrations and destroys the adapter.
 */
package com.zallevia.mpclient.activity.buddy;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.activity.lobby.PlayerItem;
import com.zallevia.mpclient.chat.ChatListener;
import com.zallevia.mpclient.chat.ChatMessage;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.util.Logger;

public class BuddyListFragment extends ServerFragment implements ChatListener, PlayerListener {
	private ListView listView;
	private EntryListAdapter<PlayerItem> adapter;
	/**
	 * Set in initViews; until then it is null, which is why teardown checks it.
	 */
	private PlayerRegistry playerCache;
	
	/**
	 * No data is preloaded; all setup happens in initViews.
	 */
	@Override
	protected void initServerData() {
	}

	@Override
	protected int getLayoutId() {
		return AppResources.Layouts.frag_buddylist;
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void onRefresh() {
		// A refresh does not reload the list. It finishes the hosting activity, and the finish()
		// call is posted to handler rather than run inside onRefresh.
		handler.post(new Runnable() {

			@Override
			public void run() {
				serverActivity.finish();
			}			
		});
	}
	
	@Override
	protected void onServerDestroyView() {
		// Undoes what initViews registered. The null checks cover a view destroyed before
		// initViews assigned playerCache or adapter, but the chat listener is removed
		// unconditionally.
		server.getChatManager().removeListener(this);
		if (playerCache != null)
			playerCache.removeListener(this);
		if (adapter != null)
			adapter.destroy();
	}
	
	// --------------------------------------------------------------------------------------------
	// player registry
	@Override
	public void onChannelJoined(ChanJoinPkg pkg) {
		// ignore
	}

	/**
	 * Channel, name and score events do not affect this list, so these callbacks do nothing.
	 */
	@Override
	public void onCurrentChannelChanged(long chan) {
		// ignore
	}

	@Override
	public void onChannelLeft(long chan) {
		// ignore
	}

	@Override
	public void onChannelUpdated(ChanUpdatePkg chanUpdatePkg) {
		// ignore
	}

	@Override
	public void onNameChanged(long player, String name) {
		// ignore
	}

	@Override
	public void onScoreChanged(long player, int score) {
		// ignore
	}

	/**
	 * Finds the row by player id and sets the bitmap inside a posted Runnable. If the player is
	 * not on the list, the update is only logged. Before the adapter exists, nothing happens at
	 * all.
	 */
	@Override
	public void onAvatarChanged(long player, final Bitmap bmp) {
		if (adapter != null) {
			final PlayerItem item = adapter.findEntryById(player);
			if (item != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						item.setAvatar(bmp);
					}					
				});
			} else {
				Logger.debug("BL: bmp update, but buddy not on list");
			}
		}
	}

	/**
	 * Same lookup-and-post pattern as onAvatarChanged, applied to the row's status.
	 */
	@Override
	public void onStatusChanged(long player, final Enums.PlayerStatus stat) {
		if (adapter != null) {
			final PlayerItem item = adapter.findEntryById(player);
			if (item != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						item.setStatus(stat);
					}					
				});
			} else {
				Logger.debug("BL: status update, but buddy not on list");
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void onMessage(ChatMessage msg) {
		// ignore
	}
	// --------------------------------------------------------------------------------------------
	@Override
	protected void initViews(View container) {
		// Listeners are registered before the adapter is created. A callback arriving in that gap
		// sees adapter as null and is skipped by the null checks above.
		playerCache = server.getPlayers();
		playerCache.addListener(this);
		server.getChatManager().addListener(this);
		// Each ListEntryPkg delivered to the adapter is turned into a PlayerItem buddy row by
		// createPlayerItem.
		adapter = new EntryListAdapter<PlayerItem>(server, handler, -1L) {
			@Override
			public ListAdapterEntry createEntry(ListEntryPkg pkg) {
				return createPlayerItem(pkg);
			}
			
			public PlayerItem createPlayerItem(ListEntryPkg pkg) {
				// The entry is cast to PlayerInfo; an entry of any other type would throw
				// ClassCastException here.
				PlayerInfo plObj = (PlayerInfo) pkg.mListEntry;
				PlayerItem item = new PlayerItem(plObj);
				item.createBuddyRow(BuddyListFragment.this.serverActivity);
				
				// A cached status is applied at once. On a cache miss, requestStatus is sent and
				// the row has no status set here; onStatusChanged can set it later once the row is
				// on the list.
				Enums.PlayerStatus status = BuddyListFragment.this.playerCache.getStatus(plObj.mPlayerId);
				if (status != null) {
					item.setStatus(status);
				} else {
					BuddyListFragment.this.server.requestStatus(plObj.mPlayerId);
				}
				
				// Only players flagged with an image get an avatar. On a cache miss,
				// requestGameImage is sent, and onAvatarChanged can fill the row afterwards.
				if (plObj.mHasImg) {
					Bitmap bmp = BuddyListFragment.this.playerCache.getAvatar(plObj.mPlayerId);
					if (bmp != null) {
						item.setAvatar(bmp);
					} else {
						BuddyListFragment.this.server.requestGameImage(plObj.mPlayerId);
					}
				}
				
				return item;
			}

		};
		
		listView = (ListView) container.findViewById(AppResources.Ids.list);
		listView.setAdapter(adapter);
		// A long press opens the shared player menu with the buddy-specific item set; positions
		// with no entry do nothing.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				final PlayerItem item = adapter.getEntry(position);
				if (item != null) {
					PlayerItem.showPlayerMenu(serverActivity, server, item.playerName, item.playerId, PlayerItem.PlayerLongclickItem.itemsBuddy);
				}
				// Returning false reports the long click as not consumed, even when the menu was
				// shown.
				return false;
			}
		});
	}
}
