/*
 * Shows the end-of-game result from intent extras: the winner text, duration, player 1's score and
 * strikes. Submit disables both buttons and builds a ConnectDialog. submitReplay, reached after
 * authentication or on request code 1, posts work that shows a progress dialog and registers
 * listeners. It then sends a re:new header, each history move and re:commit. onReplaySubmitted
 * ends the session, unregisters, closes the progress dialog and finishes.
 */
package com.zallevia.pool.gameview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevia.game.Game;
import com.zallevia.game.GameMove;
import com.zallevia.log.MathUtil;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.activity.ConnectDialog;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.net.GameClient;
import com.zallevia.net.ReplayListener;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

/**
 * Result screen after a game, which can also upload the game as a replay. The PlayerListener
 * methods are empty; the listener is registered only during upload and removed afterwards, or
 * at the latest when this screen is destroyed.
 */
public class WinDialog extends Activity implements View.OnClickListener,
ReplayListener, PlayerListener {

	/**
	 * Holds this, so anonymous Runnable and ConnectDialog code can refer to the activity directly.
	 */
	private WinDialog activity;
	private PoolContext poolContext;
	private Button returnButton, submitButton;
	private TextView resultText, durationText, strikesText;
	private ConnectDialog connectDialog;
	private TextView infoText;
	/**
	 * Also this, typed as the PlayerListener that is added and removed on the player list.
	 */
	private PlayerListener callback;

	/**
	 * Stays null until submitReplay runs; onDestroy checks it before unregistering.
	 */
	private GameClient session = null;
	private Game game = null;
	private Handler handler;
	private ProgressDialog progressDialog = null;
	
	// from ReplayListener
	@Override
	public void onReplaySubmitted()
	{
		PoolLog.logDebug("WinAct: submit success");
		
		// The order is to end the session, empty its player list, then drop both listeners so no
		// further callbacks reach this screen.
		session.end();
		session.getPlayers().clear();
		session.getPlayers().removeListener(this);
				
		session.removeReplayListener(activity);
		
		// The handler was created in onCreate, so cancelling the dialog and finishing run on that
		// thread.
		handler.post(new Runnable() {
			public void run() {
				if (progressDialog != null)
					progressDialog.cancel();
				finish();
			}
		});
	}
	
	
	// from PlayerListener
	@Override
	public void onNameChanged(long playerId, String newName) {
		
	}
	@Override
	public void onAvatarChanged(long playerId, Bitmap avatar) {
		
	}
	@Override
	public void onScoreChanged(long playerId, int newScore) {
		
	}
	@Override
	public void onStatusChanged(long playerId, Enums.PlayerStatus newStatus) {
		
	}
	
	private void submitReplay() {
		handler.post(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(getResources().getString(R.string.serv_submitting));
				progressDialog.setCancelable(true);
				progressDialog.show();
		    	
	    		// The session is taken from the application's server, cast to GameClient, at the
	    		// moment of submitting.
	    		session = (GameClient)poolContext.getServer();
		    	session.addReplayListener(activity);
		    	session.getPlayers().addListener(callback);
		    	
		    	PoolLog.logDebug("WinAct: submitting...");

		    	if (game != null)
		    	{
		    		// The header has the form re:new:gameType:billardType:playerId:ballState.
		    		// Moves then follow one message each, in history order, and re:commit closes
		    		// the replay.
		    		GameType gt = game.gameType;
		    		long playerId = game.player1.mPlayerId;
		    		
		    		// Bot games send -10 as the player id instead of player 1's id.
		    		if (gt == GameType.SP_BOT)
		    			playerId = -10;
		    		    		
			    	// have to add a replay identifier commmand:
			    	session.send("re:new:" + gt.toInt() + ":" +
			    			game.billardType.toInt() + ":" +
			    			playerId + ":" + game.ballState);
			    	
			    	// send every move at a time
			    	for(GameMove m : game.history) {
			    		// Each move writes itself to the session.
			    		m.sendTo(session);
			    	}

			    	// now have to finish the replay by sending commit :
			    	session.send("re:commit");

			    	PoolLog.logDebug("WinAct: sent replay to server...");
		    	}
		    	else
		    	{
		    		PoolLog.logError("WinAct: tried submit replay, but no game");
		    	}
			}
		});
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		
	    // Request code 1 leads straight into an upload.
	    if (requestCode == 1) {
	    	PoolLog.logDebug("HCS: nameact returned");
	    
	    	// after activity, submit move
	    	submitReplay();  
	    }
	}
	
	@Override
	public void onClick(View v) {
		
		if (v == returnButton)
		{
			finish();
		}
		if (v == submitButton)
		{
			// Disabling both buttons stops a second upload or a return from starting while one is
			// pending.
			returnButton.setEnabled(false);
			submitButton.setEnabled(false);

			// The ConnectDialog is built only once. submitReplay runs from its onAuthenticated
			// callback.
			if (connectDialog == null)
			{	
				connectDialog = new ConnectDialog(activity, poolContext) {
										
					@Override
					public void onAuthenticated()
					{
						submitReplay();
					}
					
					// Dismissal does nothing here, so both buttons stay disabled.
					@Override
					public void onDismissed()
					{
						
					}
				};
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An upload that failed or was left before its answer keeps no listener on the client.
		if (session != null) {
			session.removeReplayListener(activity);
			session.getPlayers().removeListener(callback);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_win);
		
		activity = this;
		callback = this;
		handler = new Handler();
		poolContext = (PoolContext)getApplicationContext();

		game = poolContext.getGame();
		
		if (game != null)
		{
			Intent i = this.getIntent();
			
			resultText = (TextView)findViewById(R.id.txt_sp_submit_win);
			
			boolean win = i.getBooleanExtra("win", false);
			boolean offerSubmit = i.getBooleanExtra("submit", false);
			
			switch(game.gameType)
			{
				case SP_TWO_PLAYERS:
					// In two-player games the winner text depends on whose turn the table holds,
					// not on the win extra.
					if (game.getTable().getPlayer() == game.getPlayer1())
						resultText.setText("Player 1 wins!");
					else
						resultText.setText("Player 2 wins!");
					
					break;
					
				default:
					if (win)
						resultText.setText(poolContext.getResources().getString(R.string.game_win));
					else
						resultText.setText(poolContext.getResources().getString(R.string.game_lose));
			}
			
			// The duration is in milliseconds. For example, 125000 gives minutes 2, restMillis
			// 5000 and sec 5.
			long duration = i.getLongExtra("dur", 0);
			long minutes = duration / (1000 * 60);
			long restMillis = duration - minutes * (1000 * 60);
			long sec = restMillis / 1000; 
			String secPadded = MathUtil.padTwoDigits((int)sec);
			
			durationText = (TextView)findViewById(R.id.txt_windialog_duration);
			durationText.setText(	minutes + ":" + 
									secPadded
									+ " min.");
			
			TextView scoreText = (TextView)findViewById(R.id.txt_windialog_score);
			// Only player 1's score is shown.
			scoreText.setText(game.getPlayer1().mScore + "");
			
			strikesText = (TextView)findViewById(R.id.txt_windialog_strikes);
			strikesText.setText(i.getIntExtra("str", 0) + "");
			
			submitButton = (Button)findViewById(R.id.btn_submit);
			submitButton.setOnClickListener(this);

			returnButton = (Button)findViewById(R.id.btn_return);
			returnButton.setOnClickListener(this);
			
			infoText = (TextView)findViewById(R.id.txt_info);
			
			// Without a true submit extra, the submit button and its info text are removed from
			// the layout.
			if (!offerSubmit)
			{
				submitButton.setVisibility(View.GONE);
				infoText.setVisibility(View.GONE);
			}
						
			// RESULT_OK is set only when a game exists.
			setResult(RESULT_OK);
		} 
		else 
		{
			// With no game, the texts stay unset and the buttons get no click listeners.
			PoolLog.logError("WinDialog: game null");
		}
	}
}
