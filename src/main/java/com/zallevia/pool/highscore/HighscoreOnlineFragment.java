/*
 * Shows online highscores in one list, switching between an overall ranking adapter and
 * per-game-type adapters chosen through two dropdowns. setupViews wires the dropdowns, registers
 * with the server and its profile service, and shows the first list; releaseViews releases the
 * adapters and undoes both registrations. Avatar and status callbacks from the profile service
 * become tasks posted to the handler, each aimed at matching items of whichever adapters currently
 * exist.
 */
package com.zallevia.pool.highscore;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.mpclient.profile.PlayerListener;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;
import com.zallevia.pool.ServerFragment;
import com.zallevia.pool.menu.DropdownButton;
import com.zallevia.pool.menu.DropdownListener;
import com.zallevia.pool.multiplayer.GameItem;
import com.zallevia.pool.multiplayer.PlayerItem;

public class HighscoreOnlineFragment extends ServerFragment implements PlayerListener, DropdownListener {

	private DropdownButton modeDropdown;
	private DropdownButton typeDropdown;
	ListView highscoreList;

	PlayerListAdapter scoreAdapter;
	PlayerListAdapter playerAdapter;

	PoolContext poolContext2;

	@Override
	protected final void setupViews(View frag) {
		// The cast requires the application object to be a PoolContext.
		poolContext2 = (PoolContext) getActivity().getApplicationContext();
		highscoreList = (ListView) frag.findViewById(R.id.list_highscore);
		highscoreList
				.setOnItemLongClickListener(new HighscoreLongClickListener(this));
		modeDropdown = (DropdownButton) frag.findViewById(R.id.drop_sp_mp);
		typeDropdown = (DropdownButton) frag.findViewById(R.id.drop_type);

		String[] spinVals = poolContext2.getResources().getStringArray(
				R.array.spin_sp_mp);

		modeDropdown.setItems(getActivity(), spinVals);
		// setItems resets the selection to 0, so the ranking mode at index 1 has to be selected
		// after it.
		modeDropdown.setSelectedIndex(1);

		spinVals = poolContext2.getResources().getStringArray(
				R.array.spin_sp_type_hc);

		typeDropdown.setItems(getActivity(), spinVals);

		modeDropdown.setListener(this);
		typeDropdown.setListener(this);

		server.registerFragment(this);
		server.getProfileService().addListener(this);

		// setSelectedIndex does not notify the listener, so the first list is loaded by calling
		// the handler directly; with index 1 this hides the type dropdown and shows the online
		// ranking.
		onItemSelected(modeDropdown, modeDropdown.getSelectedIndex());
	}

	@Override
	protected final void loadData() {
	}

	@Override
	protected final void releaseViews() {
		if (scoreAdapter != null) {
			scoreAdapter.release();
		}
		if (playerAdapter != null) {
			playerAdapter.release();
		}

		server.unregisterFragment(this);
		server.getProfileService().removeListener(this);
	}

	/** shows the highscore list of the given game type id. */
	private void loadGameType(long mode) {
		if (playerAdapter != null) {
			playerAdapter.release();
		}
		// The previous game-type adapter is released before the new one replaces it, so only one
		// of them stays alive.
		playerAdapter = new GameTypeAdapter(this,
				server,
				handler, mode);
		highscoreList.setAdapter(playerAdapter);
	}

	@Override
	public final void onItemSelected(DropdownButton item, int pos) {
		if (item == modeDropdown) {
			// Mode 0 shows the type dropdown and reloads the game type it currently selects; mode
			// 1 hides it and replaces the ranking adapter. The adapter of the other mode is kept,
			// which is why the callbacks and releaseViews check both.
			switch (pos) {
			case 0:
				typeDropdown.setVisibility(View.VISIBLE);

				this.onItemSelected(typeDropdown, typeDropdown.getSelectedIndex());

				break;

			case 1:
				typeDropdown.setVisibility(View.GONE);

				if (scoreAdapter != null) {
					scoreAdapter.release();
				}
				scoreAdapter = new OnlineRankingAdapter(
						this, server, handler);
				highscoreList.setAdapter(scoreAdapter);
				break;
			}
		}
		if (item == typeDropdown) {
			// Positions 0 to 2 map to game type ids 102 to 104; any other position leaves the list
			// unchanged.
			switch (pos) {
			case 0:
				loadGameType(102L);
				break;
			case 1:
				loadGameType(103L);
				break;
			case 2:
				loadGameType(104L);
				break;
			}
		}
	}

	@Override
	public final void onAvatarPath(long playerId, String smallPath) {
	}

	@Override
	public final void onAvatar(long playerId, Bitmap avatar) {
		if (scoreAdapter != null) {
			// getEntry returns null when the player is not in the ranking, and then nothing is
			// posted.
			PlayerItem item = (PlayerItem) scoreAdapter.getEntry(playerId);
			if (item != null) {
				handler.post(new PlayerAvatarTask(this, item, avatar));
			}
		}
		if (playerAdapter != null) {
			ListAdapterEntry[] items = playerAdapter.getEntries();
			// Every game whose first player matches gets its own task, so one avatar can update
			// several rows.
			for (ListAdapterEntry itm : items) {
				GameItem playerItem = (GameItem) itm;
				if (playerItem.gameInfo.mPlayer1.mPlayerId == playerId) {
					handler.post(new GameAvatarTask(this,
							playerItem, avatar));
				}
			}
		}
	}

	@Override
	public final void onRating(long playerId, int rating) {
	}

	@Override
	public final void onStatusChanged(long playerId, Enums.PlayerStatus status) {
		if (scoreAdapter != null) {
			handler.post(new PlayerStatusTask(this, playerId, status));
		}
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.frag_highscore_online;
	}

}
