/*
 * Builds the row view for one game in a list, in one of five layouts: lobby, tournament, empty
 * tournament placeholder, highscore or profile. The constructor takes the id and extra data from
 * the game package. The caller then runs one init method, which inflates the matching layout into
 * rowView and fills in its texts. The list adapter later reads the row through getView and getId.
 * The static helpers open a dialog offering player profiles and a replay; the tournament row's
 * long click uses the two-player version.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.general.TimeFormat;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.GameExtraPkg;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.activity.ClientApplication;
import com.zallevia.mpclient.activity.profile.Profile;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;

public class GameListEntry implements ListAdapterEntry
{
	/**
	 * Null only for the placeholder entry made by the no-argument constructor; every init method
	 * except initTournamentEmptyRow reads it.
	 */
	public final GameInfoPkg gameInfo;
	public final long gameId;
	public final GameExtraPkg gameExtra;
	
	private LinearLayout rowView;
	
	private TextView nameText;
	private TextView durationText;
	private TextView descrText;
	private TextView ratingText;
	private TextView typeText;
	private TextView winText;
	
	private TextView scoreText;
	
	/**
	 * Only initHighscoreRow assigns this, so setAvatar does nothing on other row kinds.
	 */
	private ImageView avatarView = null;
	
	private ImageView unusedAvatarView = null;
	
	/**
	 * Shows a two-item dialog for a single player. The clicked index follows the order of
	 * menuItems: 0 opens the profile and 1 asks the server to spectate the game. Any other index
	 * is ignored.
	 */
	public static void showProfileOrReplayMenu(final Activity activity, final long playerId, final long gameId,
												final MPServer server)
	{
		final CharSequence[] menuItems = new CharSequence[] {"Profile", "Watch replay"};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setItems(menuItems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		        switch (item) {
                case 0:
                    Profile.start(activity, playerId);
                    break;
                case 1:
                	server.spectate(gameId);
                    break;
                default:
                    break;
		        }
		    }
		});
		
		// Generate dialog
		AlertDialog alert = builder.create();

		// Show dialog
		alert.show();
	}
	
	/**
	 * Three-item version for a game between two players: indexes 0 and 1 open each player's
	 * profile in the order the names were passed, and 2 asks the server to spectate the game.
	 */
	public static void showPlayerMenu(final Activity activity, final long playerId1, final long playerId2,
									   String playerName1, String playerName2, final long gameId,
									   final MPServer server)
	{
		final CharSequence[] menuItems = new CharSequence[] {"Profile " + playerName1, "Profile " + playerName2, "Watch replay"};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setItems(menuItems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		        switch (item) {
                case 0:
                    Profile.start(activity, playerId1);
                    break;
                case 1:
                    Profile.start(activity, playerId2);
                    break;
                case 2:
                	server.spectate(gameId);
                    break;
                default:
                    break;
		        }
		    }
		});
		
		// Generate dialog
		AlertDialog alert = builder.create();

		// Show dialog
		alert.show();
	}
	
	public GameListEntry(GameInfoPkg gameInfo)
	{
		this.gameInfo = gameInfo;
		gameId = this.gameInfo.getId();
		gameExtra = this.gameInfo.getGameExtra();
	}
	
	/**
	 * Placeholder entry with id -1 and no game data; only initTournamentEmptyRow can be used with
	 * it.
	 */
	public GameListEntry()
	{
		gameInfo = null;
		gameId = -1;
		gameExtra = null;
	}
	
	/**
	 * Shows both player names and the elapsed time as minutes:seconds.
	 */
	public void initLobbyRow(final Activity activity, final MPServer server)
	{
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = (LinearLayout)vi.inflate(AppResources.Layouts.listrow_game_lobby, null);
		
		nameText = (TextView)rowView.findViewById(AppResources.Ids.txt_name);
		nameText.setText(gameInfo.mPlayer1.mPlayerName + " - " + gameInfo.mPlayer2.mPlayerName);
		
		long ts = System.currentTimeMillis();
		long duration;
		
		// A non-positive end timestamp is treated as a game still running, so its duration is
		// measured up to the current time.
		if (gameInfo.mTsEnded <= 0) {
			duration = ts - gameInfo.mTsStart;
		}
		else {
			duration = gameInfo.mTsEnded - gameInfo.mTsStart;
		}
		
		// Splits milliseconds into whole minutes and leftover seconds: 125500 ms gives minutes 2
		// and seconds (125500 - 120000) / 1000 = 5.
		long minutes = duration / 60000;
		long seconds = (duration - 60000*minutes) / 1000;
		
		String secStr = TimeFormat.padTwoDigits((int) seconds);
		
		TextView durationLabel = (TextView)rowView.findViewById(AppResources.Ids.txt_duration);
		durationLabel.setText(minutes + ":" + secStr);
	}
	
	/**
	 * Tournament row, seen from the viewpoint of the player ownId: it shows the game extra text,
	 * whether that player won, and that player's rating change.
	 */
	public void initTournamentRow(final Activity activity, final MPServer server, final long ownId)
	{
		ClientApplication app = ((ClientApplication)activity.getApplicationContext());
		
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = (LinearLayout)vi.inflate(AppResources.Layouts.listrow_game_tournament, null);
		
		nameText = (TextView)rowView.findViewById(AppResources.Ids.txt_listrow_game_names);
		nameText.setText(gameInfo.mPlayer1.mPlayerName + " - " + gameInfo.mPlayer2.mPlayerName);
		
		// Any winner id other than ownId, including one that matches neither player, is shown as
		// "Lost".
		final boolean isWon = gameInfo.mPlayerWon == ownId;
		
		int rating;
		
		// When ownId is not player 1, player 2's rating is used, even if ownId matches neither
		// player.
		if (gameInfo.mPlayer1.mPlayerId == ownId) {
			rating = gameInfo.mRatingPlayer1;
		}
		else {
			rating = gameInfo.mRatingPlayer2;
		}		
		
		String resultString = isWon ? "Won" : "Lost";
		
		descrText = (TextView)rowView.findViewById(AppResources.Ids.txt_descr);
		descrText.setText(app.getExtraTextProvider().formatExtra(app, gameExtra) + ", " + resultString);
		ratingText = (TextView)rowView.findViewById(AppResources.Ids.txt_rating);
		// Adds a plus sign to non-negative values only, because negative numbers already carry a
		// minus: 12 shows "+12", 0 shows "+0" and -8 shows "-8".
		ratingText.setText(rating >= 0 ? "+" + rating : "" + rating);
		
		// Returning true consumes the long click after the player and replay menu opens.
		rowView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
            public boolean onLongClick(View view)
			{
				showPlayerMenu(activity, gameInfo.mPlayer1.mPlayerId, gameInfo.mPlayer2.mPlayerId,
					gameInfo.mPlayer1.mPlayerName, gameInfo.mPlayer2.mPlayerName, gameId, server);
				
				return true;
            }
		});
	}
	
	/**
	 * Inflates a layout without filling any fields; used for the data-less placeholder entry.
	 */
	public void initTournamentEmptyRow(Context context)
	{
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = (LinearLayout)vi.inflate(AppResources.Layouts.listrow_game_tournament_empty, null);
	}
	
	/**
	 * For MP games the row lists both names and drops the avatar view from the layout. For every
	 * other type it shows player 1's name, score and avatar, using the standard drawable when the
	 * registry has no bitmap for that player.
	 */
	public void initHighscoreRow(Context context, PlayerRegistry playerRegistry)
	{
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = (LinearLayout)vi.inflate(AppResources.Layouts.listrow_game_highscore, null);
		
		nameText = (TextView)rowView.findViewById(AppResources.Ids.txt_listrow_game_names);
		durationText = (TextView)rowView.findViewById(AppResources.Ids.txt_listrow_game_time);
		durationText.setText(TimeFormat.formatDuration(gameInfo.mDuration));
		
		scoreText = (TextView)rowView.findViewById(AppResources.Ids.txt_listrow_game_score);
		
		avatarView = (ImageView)rowView.findViewById(AppResources.Ids.img_listrow_game_avatar_pl1); 
		
		String nameStr = null;
		
		switch (gameInfo.mGameType) {
		case MP:
			nameStr = gameInfo.mPlayer1.mPlayerName + " - " + gameInfo.mPlayer2.mPlayerName;
			rowView.removeView(avatarView);
			break;
		default:
			scoreText.setText(context.getResources().getString(AppResources.Strings.gameitem_score)
									+ " " + gameInfo.mScorePlayer1);
			
			nameStr = gameInfo.mPlayer1.mPlayerName;
			
			Bitmap pic = playerRegistry.getAvatar(gameInfo.mPlayer1.mPlayerId);
			
	        if (pic != null) {
	        	avatarView.setImageBitmap(pic);
	        }
	        else {
	        	avatarView.setImageResource(AppResources.Drawables.avatar_std);
	        }
		}	
		
		nameText.setText(nameStr);
	}
	
	/**
	 * Replaces the avatar image of a highscore row once it is available; does nothing if
	 * initHighscoreRow has not run.
	 */
	public void setAvatar(Bitmap avatar)
	{
		if (avatarView != null) {
			avatarView.setImageBitmap(avatar);
		}
	}
	
	/**
	 * Profile row for player ownId. The duration sits on a button that starts spectating the game
	 * when pressed. Below it go the game extra text and the won or lost result with that player's
	 * rating.
	 */
	public void initProfileRow(final ClientApplication app, final Activity activity, final long ownId)
	{
		LayoutInflater vi = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = (LinearLayout)vi.inflate(AppResources.Layouts.listrow_game_profile, null);
		
		nameText = (TextView)rowView.findViewById(AppResources.Ids.txt_listrow_game_names);
		nameText.setText(gameInfo.mPlayer1.mPlayerName + " - " + gameInfo.mPlayer2.mPlayerName);
		
		final Button timeButton = (Button)rowView.findViewById(AppResources.Ids.txt_listrow_game_time);
		timeButton.setText(TimeFormat.formatDuration(gameInfo.mDuration));
		Logger.debug("GameItem: duration " + gameInfo.mDuration);
		
		timeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				MPServer server = app.getServer();
				// The server is fetched from the application at click time, and the click is
				// skipped if none is available.
				if (server != null) {
					server.spectate(gameInfo.getId());
				}
			}
		});
		
		final boolean isWon = gameInfo.mPlayerWon == ownId;
		
		int rating;
		
		if (gameInfo.mPlayer1.mPlayerId == ownId) {
			rating = gameInfo.mRatingPlayer1;
		}
		else {
			rating = gameInfo.mRatingPlayer2;
		}
		
		typeText = (TextView)rowView.findViewById(AppResources.Ids.txt_listrow_game_type);
			
		
		typeText.setText(app.getExtraTextProvider().formatExtra(app, gameExtra));
		winText = (TextView)rowView.findViewById(AppResources.Ids.txt_listrow_game_win);
		if (isWon) {
			// On a win the plus sign is always prepended to the rating; on a loss the value is
			// shown as it is.
			winText.setText("Won, +" + rating);
		}
		else {
			winText.setText("Lost, " + rating);
		}
		
	}
	
	@Override
	public long getId()
	{
		return gameId;
	}
	
	@Override
    public View getView()
	{
		return rowView;
	}
}
