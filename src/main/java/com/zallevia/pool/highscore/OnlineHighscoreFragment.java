/*
 * Shows online highscore lists, fed by the server, in one ListView that switches between a player
 * adapter and a game adapter. The mode dropdown picks players or games. The type dropdown, visible
 * only in game mode, picks which game list to load. Each switch destroys the previous adapter of
 * that kind and builds a new EntryListAdapter bound to the server, which turns each received
 * ListEntryPkg into a row. Player avatar and status updates from the server's player list reach
 * the rows through handler posts. The player listener is added in initViews and removed in
 * onServerDestroyView.
 */
package com.zallevia.pool.highscore;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallevia.menu.DropdownButton;
import com.zallevia.menu.DropdownListener;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.activity.lobby.GameListEntry;
import com.zallevia.mpclient.activity.lobby.PlayerItem;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

public class OnlineHighscoreFragment extends ServerFragment implements
		DropdownListener, PlayerListener {

	private DropdownButton modeDropdown;
	private DropdownButton typeDropdown;
	private ListView listView;
	private EntryListAdapter<PlayerItem> playerAdapter;
	private EntryListAdapter<GameListEntry> gameAdapter;
	private PoolContext poolContext;

	@Override
	protected int getLayoutId() {
		return R.layout.frag_highscore_online;
	}

	@Override
	protected void initViews(View v) {
		this.poolContext = (PoolContext) getActivity()
				.getApplicationContext();

		listView = (ListView) v.findViewById(R.id.list_highscore);
		// Only one adapter is set on the list at a time, so the identity checks below pick the
		// branch. Returning false reports the long press as not consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (listView.getAdapter() == playerAdapter) {
					PlayerItem item = playerAdapter
							.getEntry(position);
					if (item != null) {
						PlayerItem.showPlayerMenu(
								serverActivity, server,
								item.playerId);
					}
				}

				if (listView.getAdapter() == gameAdapter) {
					GameListEntry item = gameAdapter.getEntry(position);
					if (item != null) {
						// A game row opens the menu for the game's first player and for the game
						// id.
						GameListEntry.showProfileOrReplayMenu(
								serverActivity,
								item.gameInfo.mPlayer1.mPlayerId,
								item.gameInfo.getId(), server);
					}
				}

				return false;
			}

		});

		modeDropdown = (DropdownButton) v
				.findViewById(R.id.drop_sp_mp);
		typeDropdown = (DropdownButton) v
				.findViewById(R.id.drop_type);

		String[] mode = poolContext.getResources().getStringArray(
				R.array.spin_sp_mp);
		modeDropdown.setValues(getActivity(), mode);
		// The dropdown listeners are attached only after this selection, so the explicit
		// onDropdownSelected call below is what shows the initial player list.
		modeDropdown.selectIndex(1);

		String[] type = poolContext.getResources().getStringArray(
				R.array.spin_sp_type_hc);
		typeDropdown.setValues(getActivity(), type);

		modeDropdown.setDropdownListener(this);
		typeDropdown.setDropdownListener(this);

		// Paired with removeListener in onServerDestroyView.
		server.getPlayers().addListener(this);

		onDropdownSelected(modeDropdown,
				modeDropdown.getSelectedIndex());
	}

	@Override
	protected void initServerData() {
	}

	@Override
	protected void onServerDestroyView() {
		if (playerAdapter != null) {
			playerAdapter.destroy();
		}

		if (gameAdapter != null) {
			gameAdapter.destroy();
		}
		server.getPlayers().removeListener(this);
	}

	@Override
	public void onDropdownSelected(DropdownButton dropdown, int index) {
		// Mode 0 shows the type dropdown and re-dispatches with its current index, so the game
		// list matches it. Mode 1 hides the dropdown and shows players. Any other index changes
		// nothing.
		if (dropdown == modeDropdown) {
			switch (index) {
			case 0:
				typeDropdown.setVisibility(View.VISIBLE);
				onDropdownSelected(typeDropdown,
						typeDropdown.getSelectedIndex());
				break;
			case 1:
				typeDropdown.setVisibility(View.GONE);
				showPlayers();
				break;
			}
		}

		// Type indices 0 to 2 each pass a fixed list type to showGames. Other indices leave the
		// list as it is.
		if (dropdown == typeDropdown) {
			switch (index) {
			case 0:
				showGames(102L);
				break;
			case 1:
				showGames(103L);
				break;
			case 2:
				showGames(104L);
				break;
			}
		}
	}

	@Override
	public void onAvatarChanged(final long playerId, final Bitmap avatar) {
		// Only the row with that player id is updated, and the update runs through the handler.
		if (playerAdapter != null) {
			final PlayerItem item = playerAdapter
					.findEntryById(playerId);

			if (item != null) {
				handler.post(new Runnable() {
					public void run() {
						item.setAvatar(avatar);
					}
				});
			}
		}

		if (gameAdapter != null) {
			// Every game row is scanned, because several games can have the same first player.
			// Each match gets its own posted update.
			ListAdapterEntry[] items = gameAdapter.getEntries();

			int cnt = items.length;
			for (int i = 0; i < cnt; i++) {
				final GameListEntry item = (GameListEntry) items[i];

				if (item.gameInfo.mPlayer1.mPlayerId == playerId) {
					handler.post(new Runnable() {
						public void run() {
							item.setAvatar(avatar);
						}
					});
				}
			}
		}
	}

	@Override
	public void onStatusChanged(final long playerId, final Enums.PlayerStatus status) {
		if (playerAdapter != null) {
			// The lookup runs inside the posted task, so it uses whichever player adapter is
			// current when the task runs.
			handler.post(new Runnable() {
				public void run() {
					PlayerItem item = playerAdapter
							.findEntryById(playerId);
					if (item != null) {
						item.setStatus(status);
					}
				}
			});
		}
	}

	@Override
	public void onNameChanged(long playerId, String name) {
	}

	@Override
	public void onScoreChanged(long playerId, int score) {
	}

	private void showPlayers() {
		// The old player adapter is destroyed before a new one replaces the field, so at most one
		// player adapter is kept.
		if (playerAdapter != null) {
			playerAdapter.destroy();
		}
		playerAdapter = new EntryListAdapter<PlayerItem>(
				server, handler,
				101L) {

			public PlayerItem createPlayerItem(ListEntryPkg pkg) {

				PlayerInfo player = (PlayerInfo) pkg.mListEntry;

				PlayerItem item = new PlayerItem(player);
				item.createLobbyRow(serverActivity);

				// A cached avatar is set at once. Otherwise an image request is sent and
				// onAvatarChanged fills it in later.
				if (item.hasAvatar) {
					Bitmap avatar = server.getPlayers()
							.getAvatar(item.playerId);

					if (avatar != null) {
						item.setAvatar(avatar);
					} else {
						server.requestGameImage(item.playerId);
					}
				}

				// A status is handled the same way: a cached value is used, otherwise one is
				// requested and later applied by onStatusChanged.
				Enums.PlayerStatus status = server.getPlayers()
						.getStatus(item.playerId);
				if (status != null) {
					item.setStatus(status);
				} else {
					server.requestStatus(item.playerId);
				}
				return item;
			}

			@Override
			public ListAdapterEntry createEntry(ListEntryPkg pkg) {
				return createPlayerItem(pkg);
			}
		};
		listView.setAdapter(playerAdapter);
	}

	private void showGames(long type) {
		if (gameAdapter != null) {
			gameAdapter.destroy();
		}

		gameAdapter = new EntryListAdapter<GameListEntry>(server,
				handler, type) {

			@Override
			public ListAdapterEntry createEntry(ListEntryPkg pkg) {
				return createGameListEntry(pkg);
			}

			public GameListEntry createGameListEntry(ListEntryPkg pkg) {
				GameInfoPkg gameInfo = (GameInfoPkg) pkg.mListEntry;
				GameListEntry row = new GameListEntry(gameInfo);
				row.initHighscoreRow(poolContext,
						server.getPlayers());

				// Only the first player's avatar is shown. It comes from the cache or is requested
				// for a later onAvatarChanged.
				if (gameInfo.mPlayer1.mHasImg) {
					Bitmap avatar = server.getPlayers()
							.getAvatar(gameInfo.mPlayer1.mPlayerId);

					if (avatar == null) {
						server.requestGameImage(gameInfo.mPlayer1.mPlayerId);
					} else {
						row.setAvatar(avatar);
					}
				}
				return row;
			}
		};
		listView.setAdapter(gameAdapter);
	}
}
