/*
 * Fragment showing the player's tournament state: score, level and type text, a list of tournament
 * games, and buttons to join or leave and to show the rules. initViews builds the views, the won
 * dialog and the game adapter, then registers as room, tournament and game-start listener.
 * onServerDestroyView undoes those registrations. Server callbacks post their view updates through
 * handler. The joined flag and the join button label are kept in step by setWaiting.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.LabeledKey;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.GameStartCallback;
import com.zallevia.mpclient.net.PlayersCallback;
import com.zallevia.mpclient.net.TeamCallback;
import com.zallevia.mpclient.util.Logger;

public class TournamentInfoFragment extends ServerFragment implements View.OnClickListener, GameStartCallback, PlayersCallback, TeamCallback
{
	private ListView listView;
	private EntryListAdapter<GameListEntry> gameAdapter;
	private Button joinButton;
	private Button infoButton;
	private TextView scoreText;
	private TextView levelText;
	private TextView typeText;
	
	private boolean joined = false;
	
	private Lobby lobby;
	
	private AlertDialog wonDialog;
	
	/**
	 * The single place that updates joined, keeping the flag and the button label ("waiting" or
	 * "join") consistent.
	 */
	private void setWaiting(boolean waiting)
	{
		joined = waiting;

		if (joined) {
			joinButton.setText(clientApp.getResources().getString(AppResources.Strings.btn_waiting));
		}
		else {
			joinButton.setText(clientApp.getResources().getString(AppResources.Strings.btn_join));
		}
	}
	
	@Override
	protected void initServerData()
	{
		
	}
	
	@Override
	protected int getLayoutId()
	{
		return AppResources.Layouts.frag_tournament_info;
	}
	
	@Override
	public void onRefresh()
	{
		// Posted through handler because the button is a view touched from a callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setWaiting(false);
			}
		});
	}
	
	@Override
	protected void onServerDestroyView()
	{
		// Pause dispatcher listeners
		server.removeRoomListener(this);
		server.removeTournamentListener(this);
		server.removeGameStartListener(this);
		
		// Destroy adapter
		gameAdapter.destroy();
	}
	
	@Override
	public void onTournamentStats(final int score, final int level, final int minLevel, final String text)
	{
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				scoreText.setText("" + score);
				// The level is shown one higher than received: level 0 is displayed as "1".
				levelText.setText("" + (level + 1));
				typeText.setText(clientApp.getExtraTextProvider().formatText(clientApp, text));
			}
		});
	}
	
	@Override
	public void onRoomJoined(long roomId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run() {
				// Joining any room triggers a fresh stats request.
				server.requestTournamentStats();
			}
		});
	}
	
	@Override
	public void onRoomList(LabeledKey[] rooms)
	{
		
	}
	
	@Override
	public boolean onGameStart(GameStartPkg gameStartPkg)
	{
		boolean ok = false;
		Logger.debug("GameList: start pkg type " + gameStartPkg.getGameInfo().mGameType);
		// Only spectate starts are accepted here and launched with the server and package; any
		// other type returns false.
		if (gameStartPkg.getGameInfo().mGameType == GameType.SPECTATE) {
			clientApp.getGameLauncher().startGame(serverActivity, clientApp, server, gameStartPkg, 0);
			ok = true;
		}
		
		return ok;
	}
	
	@Override
	public void onCountdown(int sec)
	{
		
	}
	
	@Override
	public void onTournamentWon(int level, final int bonus)
	{
		// Stats are requested straight away, while the dialog is shown later through handler with
		// the bonus from this callback.
		server.requestTournamentStats();
		handler.post(new Runnable() {
			@Override
			public void run() {
				wonDialog.setMessage("Bonus score: " + bonus);
				wonDialog.show();
			}
		});
	}
	
	@Override
	protected void initViews(View rootView)
	{
		lobby = (Lobby)getActivity();
		
		listView = (ListView)rootView.findViewById(AppResources.Ids.list);


		scoreText = (TextView)rootView.findViewById(AppResources.Ids.txt_score);
		levelText = (TextView)rootView.findViewById(AppResources.Ids.txt_level);
		typeText = (TextView)rootView.findViewById(AppResources.Ids.txt_type);		
		joinButton = (Button)rootView.findViewById(AppResources.Ids.btn_join);
		joinButton.setOnClickListener(this);
		infoButton = (Button)rootView.findViewById(AppResources.Ids.btn_info);
		infoButton.setOnClickListener(this);
		
		// Built once here and reused by every onTournamentWon call, which only swaps its message.
		wonDialog = new AlertDialog.Builder(serverActivity)
	    	.setTitle("Tournament won")
	        .setMessage("Bonus score: ")
	        .setPositiveButton("Return", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	dialog.cancel();
	            }
	        })
	        .create();
		
		// Each received list entry becomes a tournament row drawn from the viewpoint of the player
		// whose id is server.getGuid().
		gameAdapter = new EntryListAdapter<GameListEntry>(server, handler, -10)
		{
			public GameListEntry buildGameEntry(ListEntryPkg listEntryPkg) {
				GameInfoPkg gameInfo = (GameInfoPkg)listEntryPkg.mListEntry;
				GameListEntry entry = new GameListEntry(gameInfo);
				entry.initTournamentRow(serverActivity, server, server.getGuid());
				return entry;				
			}
			
			@Override
			public ListAdapterEntry createEntry(ListEntryPkg listEntryPkg)
			{
				return buildGameEntry(listEntryPkg);				
			}
		};
		
		// A data-less placeholder row, passed to the adapter as its default entry.
		GameListEntry entry = new GameListEntry();
		entry.initTournamentEmptyRow(clientApp);
		gameAdapter.setDefaultEntry(entry);

		listView.setAdapter(gameAdapter);
		
		// Listeners are registered only after all views, the dialog and the adapter exist, so
		// callbacks never meet unset fields.
		server.addRoomListener(this);
		server.addTournamentListener(this);
		server.addGameStartListener(this);
		
		// Requests stats once at startup. The room id passed is never read by onRoomJoined.
		onRoomJoined(0);
	}
	
	public void onClick(View view) {
		// The request follows the current flag, then the flag and label are flipped at once
		// without waiting for a server reply; onRefresh later resets them to not waiting.
		if (view == joinButton) {
			if (!joined) {
				server.joinTournament();
			}
			else {
				server.leaveTournament();
			}
			
			setWaiting(!joined);
		}

		if (view == infoButton) {
			clientApp.getGameLauncher().showRules(serverActivity);
		}
	}
}
