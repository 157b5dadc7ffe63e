/*
 * Lists ignored players in a ListView and lets the user remove one by long-pressing its row.
 * initViews registers for PlayerRegistry callbacks and builds rows from the PlayerInfo alone,
 * without reading the cache or requesting status or avatars. Name and status changes for listed
 * players are posted to handler and applied to the row; score and avatar events are dropped.
 * onServerDestroyView unregisters the listener and destroys the adapter.
 */
package com.zallevia.mpclient.activity.buddy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.activity.lobby.PlayerItem;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.util.Logger;

public class IgnoreListFragment extends ServerFragment implements PlayerListener {
	private ListView listView;
	private EntryListAdapter<PlayerItem> adapter;
	/**
	 * Assigned in initViews; the null check in teardown covers a view destroyed before that.
	 */
	private PlayerRegistry playerCache;
	
	/**
	 * Nothing to preload; setup happens in initViews.
	 */
	@Override
	protected void initServerData() {
	}

	@Override
	protected int getLayoutId() {
		return AppResources.Layouts.frag_ignorelist;
	}

	// --------------------------------------------------------------------------------------------
	
	@Override
	protected void onServerDestroyView() {
		// Only the registry listener needs removing, since no chat listener is added in this
		// fragment.
		if (playerCache != null)
			playerCache.removeListener(this);
		if (adapter != null)
			adapter.destroy();
	}
	
	// --------------------------------------------------------------------------------------------
	// player registry
	
	@Override
	public void onNameChanged(long player, final String name) {
		// A name change for a player who is not on this list, or one that comes before the adapter
		// exists, is dropped silently.
		final PlayerItem item = adapter != null ? adapter.findEntryById(player) : null;
		// setName runs inside a Runnable posted to handler, not directly in this callback.
		if (item != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					item.setName(name);
				}		
			});
		}
	}

	/**
	 * Score and avatar changes are not applied to rows in this list.
	 */
	@Override
	public void onScoreChanged(long player, int score) {
		// ignore
	}

	@Override
	public void onAvatarChanged(long player, Bitmap bmp) {
		// ignore
	}

	/**
	 * Follows the same lookup-and-post pattern as onNameChanged, but a player not on the list is
	 * logged rather than dropped silently.
	 */
	@Override
	public void onStatusChanged(long player, final Enums.PlayerStatus stat) {
		final PlayerItem item = adapter != null ? adapter.findEntryById(player) : null;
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
	// --------------------------------------------------------------------------------------------
	@Override
	protected void initViews(View container) {
		// Registered before the adapter exists; callbacks that arrive in that gap find adapter
		// null and are skipped.
		playerCache = server.getPlayers();
		playerCache.addListener(this);
		adapter = new EntryListAdapter<PlayerItem>(server, handler, -2L) {
			@Override
			public ListAdapterEntry createEntry(ListEntryPkg pkg) {
				return createPlayerItem(pkg);
			}
			
			// Builds the row from the PlayerInfo only. Unlike the buddy list, it sends no status
			// or image request, so the status changes only through onStatusChanged.
			public PlayerItem createPlayerItem(ListEntryPkg pkg) {
				PlayerInfo plObj = (PlayerInfo) pkg.mListEntry;
				PlayerItem item = new PlayerItem(plObj);
				item.createBuddyRow(IgnoreListFragment.this.serverActivity);

				return item;
			}

		};
		
		listView = (ListView) container.findViewById(AppResources.Ids.list);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				final PlayerItem item = adapter.getEntry(position);
				if (item != null) {
					// The dialog offers a single action, so the index reported to onClick can only
					// be 0.
					final CharSequence[] items = {"Remove"};

					AlertDialog.Builder builder = new AlertDialog.Builder(serverActivity);
					builder.setTitle("Pick an action");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the index into items, so case 0 is "Remove" and asks the
							// server to drop the player from the ignore list.
							switch (which) {
							case 0:
								server.removeIgnore(item.playerId);
								break;
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}			
				// Returns false, so the long click is reported as not consumed even though the
				// dialog was shown.
				return false;
			}
		});
	}
}
