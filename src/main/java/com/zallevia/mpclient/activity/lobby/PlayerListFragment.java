/*
 * Shows the players of the currently joined room as a list and lets the user challenge a selected
 * player or start an automatch. When the server reports a joined room, a ListReader for that room
 * is kept in a retained fragment and wrapped in an EntryListAdapter. The adapter's entries are
 * lobby-row PlayerItems filled from the PlayerRegistry cache or requested from the server. Score,
 * avatar, status and name callbacks are posted to the handler and applied to the matching row by
 * player id. initViews registers the fragment with the server and registry, and
 * onServerDestroyView removes the same listeners and closes an open challenge dialog.
 */
package com.zallevia.mpclient.activity.lobby;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.LabeledKey;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.list.ListFragment;
import com.zallevia.mpclient.list.ListReader;
import com.zallevia.mpclient.net.GameStartCallback;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.net.PlayerCallback;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.net.PlayersCallback;
import com.zallevia.mpclient.util.Logger;

public class PlayerListFragment extends ServerFragment implements View.OnClickListener, PlayerCallback, GameStartCallback, PlayerListener, PlayersCallback
{
	@Override
	protected void initServerData(){
	}
	
	@Override
	protected int getLayoutId(){
		return AppResources.Layouts.frag_playerlist;
	}
	
	/**
	 * Leaves every room on the server and empties the list; the retained reader is cleared only
	 * when an adapter existed.
	 */
	public void clearAdapter(){
		server.leaveAllRooms();
		listView.setAdapter(null);
		if(adapter != null){
			adapter.destroy();
			retainFragment.setReader(null);
		}
	}

	@Override
	protected void onServerDestroyView(){
		// Only detaches the adapter here; the reader stays in the retained fragment for initViews
		// to pick up when the view is created again.
		if(adapter != null){
			adapter.detach();
		}
		server.removeRoomListener(this);
		server.removeChallengeListener(this);
		server.removeGameStartListener(this);
		playerSource.removeListener(this);
		
		// An outgoing challenge dialog that is still showing is cancelled together with the view.
		if(challengeDialog != null && challengeDialog.isShowing()){
			challengeDialog.cancel();
		}
	}

	@Override
	public void onRoomJoined(long roomId) {
		// A retained reader for the same room is reused; one for another room is destroyed and
		// replaced, e.g. a reader for room 5 when room 7 is joined.
		ListReader reader = retainFragment.getReader();
		if(reader != null && reader.getListId() != roomId){
			reader.destroy();
			reader = null;
		}
		if(reader == null){
			reader = new ListReader(server, roomId);
		}
		retainFragment.setReader(reader);
		refreshAdapter(reader);
	}
	
	@Override
	public void onScoreChanged(final long playerId, final int score) {
		// The adapter is checked on the calling thread, while the row lookup runs later on the
		// handler, where a player no longer in the list yields null and is skipped.
		if(adapter != null){
			handler.post(new Runnable(){
				@Override public void run() {
					PlayerItem pi = adapter.findEntryById(playerId);
					if(pi != null){
						pi.setPoints(score);
						adapter.scheduleRefresh();
					}
				}});
		}
	}

	@Override
	public void onAvatarChanged(final long playerId, final Bitmap avatar) {
		if(adapter != null){
			handler.post(new Runnable(){
				@Override public void run() {
					PlayerItem pi = adapter.findEntryById(playerId);
					if(pi != null){
						// No refresh is scheduled here; the bitmap goes straight into the row's
						// ImageView.
						pi.setAvatar(avatar);
					}
				}});
		}
	}

	@Override
	public void onStatusChanged(final long playerId, final Enums.PlayerStatus status) {
		if(adapter != null){
			handler.post(new Runnable(){
				@Override public void run() {
					PlayerItem pi = adapter.findEntryById(playerId);
					if(pi != null){
						pi.setStatus(status);
						adapter.scheduleRefresh();
					}
				}});
		}
	}

	@Override
	public void onNameChanged(final long playerId, final String name) {
		if(adapter != null){
			handler.post(new Runnable(){
				@Override public void run() {
					PlayerItem pi = adapter.findEntryById(playerId);
					if(pi != null){
						pi.setName(name);
						adapter.scheduleRefresh();
					}
				}});
		}
	}

	@Override
	public void onChallengeRequest(long playerId, String name, String info) {}

	@Override
	public void onRoomList(final LabeledKey[] rooms) {
	}

	@Override
	public boolean onGameStart(GameStartPkg gameStart) {
		// Any open outgoing challenge dialog is dismissed on the handler once a game starts; the
		// method returns false in every case.
		handler.post(new Runnable(){
			@Override
			public void run() {
				if(challengeDialog != null && challengeDialog.isShowing()){
					challengeDialog.dismiss();
				}
			}});
		
		return false;
	}
	
	/**
	 * Synchronized on the fragment, so concurrent calls from a room join and from initViews
	 * replace adapter one at a time.
	 */
	private synchronized void refreshAdapter(ListReader reader){
		if(adapter != null){
			adapter.detach();
		}
		adapter = new EntryListAdapter<PlayerItem>(handler, reader){
			// Each entry gets a lobby row; a cached avatar or status from the registry is applied
			// at once, and a missing one is requested from the server instead.
			public PlayerItem buildItem(ListEntryPkg pkg)
			{
				PlayerInfo anyEntry = (PlayerInfo)pkg.mListEntry;
				PlayerItem p = new PlayerItem(anyEntry);
				p.createLobbyRow(serverActivity);
				if(p.hasAvatar){
					Bitmap bm = playerSource.getAvatar(p.playerId);
					if(bm != null){
						p.setAvatar(bm);
					} else {
						server.requestGameImage(anyEntry.mPlayerId);
					}
				}
				Enums.PlayerStatus status = playerSource.getStatus(p.playerId);
				if(status != null){
					p.setStatus(status);
				} else {
					server.requestStatus(p.playerId);
				}
				return p;
			}
			
			@Override
			public ListAdapterEntry createEntry(ListEntryPkg pkg) {
				return buildItem(pkg);
			}};
		
		// The new adapter is attached to the ListView on the handler, after which a refresh is
		// scheduled.
		handler.post(new Runnable(){
			@Override
			public void run() {
				listView.setAdapter(adapter);
				adapter.scheduleRefresh();
			}});
	}
	
	private ListFragment retainFragment;
	private PlayerRegistry playerSource;
	private ListView listView;
	private EntryListAdapter<PlayerItem> adapter;
	private Button challengeButton;
	private Button automatchButton;
	private BaseDialog challengeDialog;
	
	@Override
	protected void initViews(View rootView)
	{
		playerSource = server.getPlayers();
		
		challengeButton = (Button)rootView.findViewById(AppResources.Ids.btn_challenge);
		challengeButton.setOnClickListener(this);
		
		automatchButton = (Button)rootView.findViewById(AppResources.Ids.btn_automatch);
		automatchButton.setOnClickListener(this);
		
		listView = (ListView)rootView.findViewById(AppResources.Ids.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adv, View view, int pos, long id) {
				Logger.debug("MP: player-list click pos "+pos+" id "+id);
				// Selection is tracked by the adapter, which the challenge button later reads
				// through getSelected.
				adapter.setSelected(pos);
			}});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				PlayerItem pi = adapter.getEntry(pos);
				if(pi != null){
					PlayerItem.showPlayerMenu(serverActivity, server, pi.playerName, pi.playerId, PlayerItem.PlayerLongclickItem.itemsStd);
				}
				// Reports the long press as not consumed after the menu is shown.
				return false;
			}
		});
		
		// the reader survives configuration changes inside a retained fragment
		FragmentManager fragMan = getFragmentManager();
		retainFragment = (ListFragment)fragMan.findFragmentByTag("playerlist_retain");
		// The retained fragment is created once under "playerlist_retain". Its reader stays null
		// until onRoomJoined supplies one.
		if(retainFragment == null){
			retainFragment = new ListFragment();
			retainFragment.showIn(this, "playerlist_retain");
		} else {
			if(retainFragment.getReader() == null){
				Logger.error("PlayerListFrag: retainFrag exist, but reader is null");
			}
		}
		
		// Listeners are registered after playerSource is set, since the callbacks and
		// refreshAdapter use it.
		server.addRoomListener(this);
		server.addChallengeListener(this);
		server.addGameStartListener(this);
		playerSource.addListener(this);
		
		// With no reader yet, the list stays empty until onRoomJoined runs.
		ListReader reader = retainFragment.getReader();
		if(reader != null){
			refreshAdapter(reader);
		}
	}
	
	@Override
	public void onChallengeCancelled(long playerId) {
		handler.post(new Runnable(){
			@Override
			public void run() {
				Logger.debug("Lobby: chal out request denied");
				if(challengeDialog != null){
					challengeDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v == challengeButton){
			// Without an adapter there is no player to pick, so the click is ignored.
			if(adapter == null){
				return;
			}
			// The dialog is built once and reused; its negative button cancels both the dialog and
			// the pending challenge on the server, and its positive button does nothing.
			if(challengeDialog == null){
				challengeDialog = new BaseDialog(serverActivity, clientApp.getString(AppResources.Strings.diag_challenge_out_title), clientApp.getString(AppResources.Strings.diag_challenge_out)){
					@Override
					public void onPositiveClick(){};
					@Override
					public void onNegativeClick(){
						cancel();
						server.cancelChallenge();
					};
				};
				challengeDialog.setNegativeText(clientApp.getString(AppResources.Strings.btn_cancel));
			}
			
			PlayerItem pi = adapter.getSelected();
			// The dialog is shown before the challenge is sent; with no selection, a toast asks
			// the user to pick a player.
			if(pi != null){
				challengeDialog.show();
				server.challengeDo(pi.playerId);
			} else {
				Toast.makeText(clientApp, "Please select a player!", Toast.LENGTH_SHORT).show();
			}
		}
		if(v == automatchButton){
			server.joinAutoMatch();
		}
	}
}
