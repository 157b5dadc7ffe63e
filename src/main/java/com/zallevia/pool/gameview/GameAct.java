/*
 * Runs the screen for one pool game: onCreate takes the current Game from the application's
 * PoolContext, reads preferences, wires the layout, sounds, banner ad and a broadcast receiver,
 * and builds the table view at once only if the subclass's needsInitialRefresh asks for it. Game
 * and table events come in through the listener callbacks, and view changes from them and from the
 * shot thread are posted through the handler made on the main thread in onCreate. A press on the
 * shoot button starts a ShotPrepareThread, which charges power while the button is held, plays a
 * short fall-off and then calls game.makeMove, also sending the move to the server in MP games.
 * onTableReady registers the listeners in a background task and then syncs the view state and
 * calls the subclass's onGameReady. leaveGame unhooks and destroys the game and finishes;
 * onDestroy releases the receiver, view and sounds.
 */
package com.zallevia.pool.gameview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Player;
import com.zallevia.game.PlayerListener;
import com.zallevia.game.Table;
import com.zallevia.game.TableListener;
import com.zallevia.lib.Vect;
import com.zallevia.log.MathUtil;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.activity.chat.ChatAct;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.net.GameClient;
import com.zallevia.pool.Achievements;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;
import com.zallevia.pool.highscore.PersonalScoreStore;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Random;

/**
 * Acts as touch listener for the chat, shoot and two turn buttons, and as listener for player,
 * table and table-ready events.
 */
public abstract class GameAct extends FragmentActivity implements View.OnTouchListener,
		PlayerListener, TableListener, TableReadyListener {

	/**
	 * Registered on the application context in onCreate for spin-set and shutdown broadcasts, and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver	shutdownReceiver;
	/**
	 * Created by onTableReady to attach the game in the background; cancelled in onDestroy if
	 * still present.
	 */
	private AsyncTask<Void, Void, Object>	attachTask;
	private SpinImageView		spinView;

	/** the all-encompassing layout **/
	private LinearLayout	allLayout, fieldLayout;

	// message bars:
	private LinearLayout	bottomMsgLayout, topMsgLayout, bottomAdLayout;
	public TextView			bottomMsgText, topMsgText, secsText;

	// advertisement:
	private AdView			adView;

	/**
	 * Application object cast from getApplicationContext; holds the current game and the server
	 * connection.
	 */
	public PoolContext		poolContext;

	/**
	 * Replaced on each rebuildGameView by either the GL or the plain TableView, depending on the
	 * graphics_advanced preference.
	 */
	public TableController	gameView;
	public PocketView		pocketView;
	public Game				game;
	/**
	 * Set from game.gameId in onCreate.
	 */
	public long				gameStartTime	= 0;
	private SharedPreferences	prefs;
	public Handler			handler;
	/**
	 * Pending delayed task that hides the chat line; kept so a newer chat message can cancel it.
	 */
	private Runnable		hideMessageTask	= null;
	public Bundle			savedState;
	/**
	 * Taken when the activity object is built; showWinDialog measures the game duration from it.
	 */
	public long				startMillis	= System.currentTimeMillis();

	private SoundPool		soundPool;
	private int				hitSoundId;
	private int				wallSoundId;
	/**
	 * Time of the last played hit sound, used by onUpdate to throttle playback.
	 */
	private long			lastClickTime	= 0;
	
	public ImageView		chatButton, shootButton, turnLeftButton, turnRightButton;

	/**
	 * shootEnabled and turnEnabled mirror the button images and make onTouch ignore presses while
	 * false; winShown stops showWinDialog from running twice.
	 */
	private boolean			shootEnabled	= false,
			turnEnabled = false,
			winShown = false;

	/**
	 * Pulse for the currently held turn button, or null when none is held.
	 */
	private PowerPulseThread	turnTask	= null;
	public Activity				activity;

	/**
	 * Read from the chat_filter preference in onCreate.
	 */
	public boolean				chatFilter	= true;
	private boolean soundEnabled;

	/**
	 * Called from onTableReady after the listeners are attached and status and turn have been
	 * replayed.
	 */
	public abstract void onGameReady();

	/**
	 * Called first by leaveGame, before the game's listeners are cleared.
	 */
	public abstract void detachGameView();

	@Override
	public void onUpdate() {
		if (soundEnabled) {
			// play the hit sound at most once every 60 ms
			long now = System.currentTimeMillis();
			// Throttle example: with calls at 0, 30 and 70 ms, the sound plays at 0, is skipped at
			// 30 because 0 is not below -30, and plays again at 70.
			if (lastClickTime < now - 60) {
				soundPool.play(hitSoundId, 1f, 1f, 0, 0, 1f);
				lastClickTime = now;
			}
		}
	}

	@Override
	public void onStatusChanged(Table.TableStatus newStatus, Table.TableStatus oldStatus) {
		// Break markings show only in BREAK, white-ball placement arrows in BREAK or FOUL, and the
		// cue only in AIM; these calls are made directly, not through the handler.
		gameView.setDrawBreak(newStatus == Table.TableStatus.BREAK);
		gameView.setDrawPlaceWhiteArrows(newStatus == Table.TableStatus.BREAK || newStatus == Table.TableStatus.FOUL);
		gameView.setDrawCue(newStatus == Table.TableStatus.AIM);
	}

	@Override
	public void onPlayerTurn(final Player player) {
		// Table touch is enabled only when this device may control the player whose turn it is.
		if (game != null && game.canControl(player)) {
			gameView.setTouchEnabled(true);
		} else {
			gameView.setTouchEnabled(false);
		}
		// In online games the banner is hidden during the local player's own turn and shown during
		// the other side's turn.
		if(poolContext.isOnline()) {
			handler.post(new Runnable() {
				public void run() {
					if (game != null && game.canControl(player)) {
						bottomAdLayout.setVisibility(View.INVISIBLE);
					} else {
						bottomAdLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	private boolean	directAim;

	@Override
	public void onPlayerChange(Player oldPlayer, Player newPlayer) {
		// timer cancels shot thread:
		if (shotThread != null)
			shotThread.cancelShot();

		// onPlayerChange is treated as the turn timer running out: the top bar shows the
		// time-exceeded text, and the shoot and turn buttons are disabled.
		handler.post(new Runnable() {
			public void run() {
				showTopMessage(poolContext.getResources().getString(R.string.game_time_exceed));
				updateShootButton(false, game.getTable().status);
				setTurnButtons(false);
			}
		});
	}

	@Override
	public void onAimChanged(boolean valid, Vect aim) {
		// Only enables the shoot button; an invalid aim leaves its current state unchanged.
		if (valid && game.canControl(game.getCurrentPlayer())) {
			updateShootButton(true, game.getTable().status);
		}
	}

	@Override
	public void onSecondsLeft(final int secs) {
		// The countdown text is updated only while the local side controls the current player.
		if (game.canControl(game.getCurrentPlayer())) {
			handler.post(new Runnable() {
				public void run() {
					secsText.setText(secs + "s");
				}
			});
		}
	}

	/**
	 * Synchronized together with winShown, so the dialog opens at most once per activity even if
	 * two threads report the end of the game.
	 */
	public synchronized void showWinDialog(final boolean win, final boolean offerSubmit) {
		if (winShown) {
			PoolLog.logError("GameAct: winAct already shown, not do again!");
			return;
		} else {
			winShown = true;
		}

		// Duration counts from activity creation, not from the first shot.
		final long time = System.currentTimeMillis() - startMillis;
		final int strikes = game.player1.mStrikes;

		Intent intent = new Intent(this.activity, WinDialog.class);
		intent.putExtra("win", win);
		intent.putExtra("submit", offerSubmit);
		intent.putExtra("str", strikes);
		intent.putExtra("dur", time);
		// Request code 1 makes onActivityResult call leaveGame when the dialog returns.
		activity.startActivityForResult(intent, 1);

		// check for achievements:
		if (win) {
			// Thresholds stack: a win after 299000 ms gives 4 whole minutes, which unlocks the 10-
			// and 5-minute achievements but not the 1-minute one.
			long mins = time / 1000 / 60;
			if (mins <= 10)
				Achievements.unlock(poolContext, Achievements.Achiev.GAME_WIN_10MIN, handler);
			if (mins <= 5)
				Achievements.unlock(poolContext, Achievements.Achiev.GAME_WIN_5MIN, handler);
			if (mins <= 1)
				Achievements.unlock(poolContext, Achievements.Achiev.GAME_WIN_1MIN, handler);

			// Strike thresholds stack the same way: a win in 15 strikes unlocks the 50 and 20
			// achievements, not 10 or 6.
			if (strikes <= 50)
				Achievements.unlock(poolContext, Achievements.Achiev.GAME_STRIKES_50, handler);
			if (strikes <= 20)
				Achievements.unlock(poolContext, Achievements.Achiev.GAME_STRIKES_20, handler);
			if (strikes <= 10)
				Achievements.unlock(poolContext, Achievements.Achiev.GAME_STRIKES_10, handler);
			if (strikes <= 6)
				Achievements.unlock(poolContext, Achievements.Achiev.GAME_STRIKES_6, handler);
		}

		// save score into personal storage:
		new PersonalScoreStore(poolContext, game.billardType)
				.saveScore(System.currentTimeMillis(), game.player1.mScore);

		// Spectated games are not added to the game count.
		switch (game.gameType) {
			case SPECTATE: break;
			default: {
				SharedPreferences prefs = poolContext.getSharedPreferences("prefs_mp", 0);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// The counter lives in the prefs_mp file; commit writes it synchronously before
				// the thresholds are checked.
				int count = prefs.getInt("count_games", 0) + 1;
				prefsEditor.putInt("count_games", count);
				prefsEditor.commit();

				// The else-if chain unlocks only the highest tier reached in this call, so a count
				// of 150 unlocks GAMES_100 alone.
				if (count >= 500)
					Achievements.unlock(poolContext, Achievements.Achiev.GAMES_500, handler);
				else if (count >= 100)
					Achievements.unlock(poolContext, Achievements.Achiev.GAMES_100, handler);
				else if (count >= 10)
					Achievements.unlock(poolContext, Achievements.Achiev.GAMES_10, handler);
			}
		}
	}

	/**
	 * The flag changes at once on the calling thread, while the image changes later on the
	 * handler; BREAK and FOUL show the place-white image, every other status the shoot image.
	 */
	public void updateShootButton(final boolean enabled, final Table.TableStatus status) {
		shootEnabled = enabled;
		handler.post(new Runnable() {
			public void run() {
				switch (status) {
					case BREAK:
					case FOUL:
						if (enabled) {
							shootButton.setImageResource(R.drawable.btn_placewhite);
						} else
							shootButton.setImageResource(R.drawable.btn_placewhite_disabled);
						break;
					default:
						if (enabled) {
							shootButton.setImageResource(R.drawable.btn_shoot);
						} else
							shootButton.setImageResource(R.drawable.btn_shoot_disabled);
						break;
				}
			}
		});
	}

	/**
	 * Sets the flag immediately and swaps both turn images on the handler thread.
	 */
	public void setTurnButtons(final boolean enabled) {
		turnEnabled = enabled;
		handler.post(new Runnable() {
			public void run() {
				if (enabled) {
					turnLeftButton.setImageResource(R.drawable.btn_turn_left);
					turnRightButton.setImageResource(R.drawable.btn_turn_right);
				} else {
					turnLeftButton.setImageResource(R.drawable.btn_turn_left_disabled);
					turnRightButton.setImageResource(R.drawable.btn_turn_right_disabled);
				}
			}
		});
	}

	public void beginBallPlacement() {
	}

	/**
	 * Shows the bar without a timeout; hiding it is left to hideBottomMessage or the chat timer.
	 */
	public void showBottomMessage(final String bottomMessage) {
		handler.post(new Runnable() {
			public void run() {
				bottomMsgText.setText(bottomMessage);
				bottomMsgLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Shows a chat line in the bottom bar for 3 s. Removing the pending hide task restarts the
	 * timer: a message at 0 s and another at 2 s keep the text visible until 5 s. Called on the
	 * handler thread, so the task is only touched there.
	 */
	protected void showChatMessage(String chatLine) {
		showBottomMessage(chatLine);
		if (hideMessageTask != null)
			handler.removeCallbacks(hideMessageTask);
		hideMessageTask = new Runnable() {
			public void run() {
				hideBottomMessage();
				// Clearing the field lets the next chat message skip removing an already finished
				// task.
				hideMessageTask = null;
			}
		};
		handler.postDelayed(hideMessageTask, 3000L);
	}

	public void showTopMessage(final String message) {
		handler.post(new Runnable() {
			public void run() {
				topMsgText.setText(message);
				topMsgLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideBottomMessage() {
		handler.post(new Runnable() {
			public void run() {
				bottomMsgLayout.setVisibility(View.GONE);
			}
		});
	}

	public void hideTopMessage() {
		handler.post(new Runnable() {
			public void run() {
				topMsgLayout.setVisibility(View.GONE);
			}
		});
	}



	/**
	 * Posted so it can be called from any thread; Leave runs leaveGame, Return only closes the
	 * dialog.
	 */
	public void confirmLeave() {
		handler.post(new Runnable() {
			public void run() {
				BaseDialog dia = new BaseDialog(activity,
					getResources().getString(R.string.diag_game_end_title),
					getResources().getString(R.string.diag_game_end)) {

					@Override
					public void onPositiveClick() {
						leaveGame();
						cancel();
					}

					@Override
					public void onNegativeClick() {
						cancel();
					}
				};
				dia.setPositiveText("Leave");
				dia.setNegativeText("Return");
				dia.show();
			}
		});
	}

	/**
	 * Called when the win dialog (request code 1) returns; leaves the game.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored.
		switch (requestCode) {
			case 1:
				leaveGame();
				break;
		}
	}

	/**
	 * The view is detached first and the game's listeners are cleared before destroy, so the dying
	 * game can no longer call back into this activity.
	 */
	public void leaveGame() {
		this.detachGameView();
		if (game != null) {
			game.setListener(null);
			game.getTable().removeListener(this);
			game.destroy();
		}
		// Clearing the game in the context means a later onCreate would find no game and finish at
		// once.
		poolContext.setGame(null);
		PoolLog.logDebug("GameAct: leaveGameAct(), finish now");
		this.finish();
	}

	@Override
	public void onBallPocketed(Ball ball) {
		// The black-ball achievement counts only when the local side controls the shooting player.
		if (game.canControl(game.getCurrentPlayer())) {
			if (ball.bt == Ball.BallType.B8) {
				Achievements.unlock(poolContext, Achievements.Achiev.BLACK_POCKET, handler);
			}
		}
	}

	/**
	 * When true, onCreate builds the table view at once and passes this activity as the
	 * table-ready listener.
	 */
	public abstract boolean needsInitialRefresh();

	/**
	 * Runs inside onTableReady's background task; after this, game and table events arrive at this
	 * activity.
	 */
	public void attachGame() {
		game.setListener(this);
		game.getTable().addListener(this);
	}

	public synchronized void rebuildGameView(boolean attach) {
		// rebuild the playing field appropriate to the screen size and landscape mode:

		// get some data:
		Resources r = this.getResources();
		// In landscape the width limit is the screen height minus 10 and the height limit a
		// fraction of the width; in portrait the roles swap.
		boolean isLandscape = r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		WindowManager windowManager = (WindowManager) poolContext.getSystemService(Context.WINDOW_SERVICE);
		float screenW = windowManager.getDefaultDisplay().getWidth();
		float screenH = windowManager.getDefaultDisplay().getHeight();
		float scalar = isLandscape ? 0.86f : 0.77f;
		float maxW = isLandscape ? screenH - 10 : screenW * scalar;
		float maxH = !isLandscape ? screenH - 10 : screenW * scalar;

		// The scale falls by 0.005 per pass until both the width and the height, 1.79 times the
		// width, fit the limits.
		float scale = 1.01f; // shrunk step by step until the field fits
		do {
			scale -= 0.005f;
			float w = screenW * scalar * scale;
			// height to width ratio of the field
			float h = 1.7900876f * w;
			// Example, portrait 720x1280: maxW is 554.4 and maxH 1270, so the width limit binds
			// near scale 1.0 and w is about 554 with h about 992. Landscape 1280x720: maxW 710 and
			// maxH 1100.8, so the height binds and the loop stops at scale 0.555, giving w about
			// 610.
			if (w > maxW || h > maxH)
				continue;
			else
				break;
		} while (true);

		// determine width of game view by measuring:
		int w;
		w = (int) (screenW * scalar * scale);

		fieldLayout = (LinearLayout) findViewById(R.id.lay_game_field);

		// The old view stops drawing, and a GL view is also paused, before it is removed from the
		// layout.
		if (gameView != null) {
			gameView.stopDrawing();
			if (gameView instanceof com.zallevia.pool.gl.TableView)
				gameView.pauseView();
		}
		fieldLayout.removeAllViews();

		// attach passes this activity as the TableReadyListener only on the first build; menu
		// refreshes pass false, so onTableReady is not triggered again.
		if (prefs.getBoolean("graphics_advanced", true)) {
			allLayout.setVisibility(LinearLayout.VISIBLE);
			gameView = new com.zallevia.pool.gl.TableView(this, (GameClient) poolContext.getServer(), attach ? this : null, w, isLandscape);
			fieldLayout.addView(((com.zallevia.pool.gl.TableView) gameView));
		} else {
			allLayout.setVisibility(LinearLayout.VISIBLE);
			gameView = new TableView(this, (GameClient) poolContext.getServer(), attach ? this : null, w, isLandscape);
			fieldLayout.addView(((TableView) gameView));
		}

		// attach game anew:
		gameView.setGame(game);

		// set current balls:
		gameView.setBalls(game.getTable().balls);
		// Balls and aim are handed to the new view so it draws the current position rather than a
		// fresh table.
		gameView.setAim(game.getDir());

		// update everything:
		Table.TableStatus status = game.getTable().status;
		// Replaying the current status and turn sets the new view's drawing flags and touch state
		// the same way the listener callbacks would.
		onStatusChanged(status, status);
		onPlayerTurn(game.getCurrentPlayer());

		// These values were read from preferences in onCreate.
		gameView.setDirectAim(directAim);
		gameView.setSensitivity(sensitivity);
	}


	private void refreshGameView(boolean attach) {
		rebuildGameView(attach);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		poolContext = (PoolContext) getApplicationContext();
		prefs = poolContext.getSharedPreferences("prefs_mp", 0);
		handler = new Handler();
		savedState = savedInstanceState;

		// The no-title feature has to be requested before setContentView below, which Android
		// requires.
		if (prefs.getBoolean("game_fullscreen", true)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Keeps the screen from sleeping during the game.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		game = poolContext.getGame();

		// Without a game in the context there is nothing to show, so the activity finishes and the
		// rest of setup is skipped.
		if (game == null) {
			PoolLog.logError("GameAct: game is null, finish");
			finish();
		} else {
			gameStartTime = game.gameId;

			// decide landscape or portrait view:
			boolean landscapeView = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Locks the current orientation while loading; onTableReady later applies the portrait
			// preference or releases the lock.
			if (landscapeView)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setContentView(R.layout.game);
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			soundEnabled = prefs.getBoolean("sound_enabled", true);
			chatFilter = prefs.getBoolean("chat_filter", true);
			// The stored 0-100 value becomes a fraction: the default 50 gives 0.5.
			sensitivity = prefs.getInt("sensitive_aim", 50) / 100f;
			directAim = prefs.getBoolean("direct_aim", false);

			// At most three sounds can play at the same time.
			soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			hitSoundId = soundPool.load(poolContext, R.raw.ball_hit_dry, 1);
			wallSoundId = soundPool.load(poolContext, R.raw.ball_wall, 1);

			allLayout = (LinearLayout) findViewById(R.id.lay_game_all);
			bottomAdLayout = (LinearLayout) findViewById(R.id.lay_game_ad_btm);
			bottomMsgLayout = (LinearLayout) findViewById(R.id.lay_game_msg_btm);
			topMsgLayout = (LinearLayout) findViewById(R.id.lay_game_msg_top);
			bottomMsgText = (TextView) findViewById(R.id.txt_game_msg_btm);
			topMsgText = (TextView) findViewById(R.id.txt_game_msg_top);
			secsText = (TextView) findViewById(R.id.txt_game_secs);

			pocketView = (PocketView) findViewById(R.id.grid_pocketview);

			chatButton = (ImageView) findViewById(R.id.img_chat);
			chatButton.setOnTouchListener(this);

			shootButton = (ImageView) findViewById(R.id.img_shoot);
			shootButton.setOnTouchListener(this);

			turnLeftButton = (ImageView) findViewById(R.id.img_turn_left);
			turnLeftButton.setOnTouchListener(this);

			turnRightButton = (ImageView) findViewById(R.id.img_turn_right);
			turnRightButton.setOnTouchListener(this);

			spinView = (SpinImageView) findViewById(R.id.img_spinview);
			spinView.setSpinTouchAction(SpinImageView.SpinTouchAction.ACTIVITY);

			// show ads ONLY in online games!
			if (poolContext.isOnline() && (game.gameType == GameType.MP || game.gameType == GameType.SP_BOT)) {

				// The banner is built only for online MP or SP_BOT games and fills the bottom ad
				// bar.
				adView = new AdView(this);

				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(getResources().getString(R.string.adUnitId));

				bottomAdLayout.addView(adView);

				// Initiate a generic request to load it with an ad
				adView.loadAd(new AdRequest.Builder().build());

			}


			// register for spin changes and shutdown:
			IntentFilter filter = new IntentFilter();
			// Both actions share one receiver, so onReceive checks the action name before acting.
			filter.addAction("com.zallevia.pool.SPIN_SET");
			filter.addAction(Intent.ACTION_SHUTDOWN);
			shutdownReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					String action = intent.getAction();
					if (action.equals("com.zallevia.pool.SPIN_SET")) {
						// Missing fx or fy extras default to 0.
						float sx = intent.getFloatExtra("fx", 0);
						float sy = intent.getFloatExtra("fy", 0);
						spinView.setSpin(sx, sy);
					}
					if (action.equals(Intent.ACTION_SHUTDOWN)) {
						PoolLog.logDebug("GameAct: low battery");
						Achievements.unlock(poolContext, Achievements.Achiev.GAME_BATTERY, handler);
					}
				}
			};
			// Registered on the application context, so onDestroy must unregister it on that same
			// context.
			poolContext.registerReceiver(shutdownReceiver, filter);

			// Loading state: the shoot button shows the disabled place-white image because BREAK
			// is passed, and both turn buttons start disabled.
			showTopMessage(this.getResources().getString(R.string.game_loading));
			hideBottomMessage();
			updateShootButton(false, Table.TableStatus.BREAK);
			setTurnButtons(false);

			if (needsInitialRefresh()) {
				refreshGameView(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_game, menu);
		// The randomize, disconnect and leave entries are taken out after inflating.
		menu.removeItem(R.id.menu_item_randomize);
		menu.removeItem(R.id.menu_item_disconnect);
		menu.removeItem(R.id.menu_item_leave);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling the attach task keeps it from touching the game after the activity is gone.
		if (attachTask != null)
			attachTask.cancel(true);

		if (shutdownReceiver != null)
			poolContext.unregisterReceiver(shutdownReceiver);

		// Listeners are removed without destroying the game; destroying it is left to leaveGame.
		if (game != null) {
			game.setListener(null);
			game.getTable().removeListener(this);
		}

		if (gameView != null)
			gameView.stopDrawing();

		if (soundPool != null)
			soundPool.release();
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		switch (key) {
			// Back never closes the screen directly; it opens the leave confirmation.
			case KeyEvent.KEYCODE_BACK: {
				confirmLeave();
				return true;
			}
			default:
				return super.onKeyDown(key, event);
		}
	}

	/**
	 * Aim sensitivity fraction from the sensitive_aim preference, passed to each rebuilt view.
	 */
	private float	sensitivity;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		SharedPreferences.Editor pEditor;
		Ball[] balls;
		Vect midPos;
		Random rand;
		boolean advanced;
		GameClient client;

		switch (item.getItemId()) {
			// Flips the graphics preference and rebuilds the view with the other renderer, keeping
			// the game attached.
			case R.id.menu_item_graphics:
				advanced = prefs.getBoolean("graphics_advanced", true);
				pEditor = prefs.edit();
				pEditor.putBoolean("graphics_advanced", !advanced);
				pEditor.commit();
				refreshGameView(false);

				break;

			case R.id.menu_item_randomize:
				rand = new Random();
				balls = game.getTable().getActiveBalls();
				for (Ball ball : balls) {
					// Each active ball moves by nextInt(10) - 5 on both axes, an offset from -5 to
					// 4.
					midPos = ball.getMidPos();
					ball.setMidPos(new Vect(midPos.x + rand.nextInt(10) - 5, midPos.y + rand.nextInt(10)
							- 5));
				}
				ret = true;
				break;

			case R.id.menu_item_disconnect:
				client = (GameClient) poolContext.getServer();
				if (client != null)
					client.disconnect();
				break;

			case R.id.menu_item_leave:
				client = (GameClient) poolContext.getServer();
				// Asks the server to end the game instead of disconnecting.
				if (client != null)
					client.send("g:leave");
				break;
		}
		// Only the randomize entry reports the item as handled.
		return ret;
	}

	@Override
	public void onPause() {
		super.onPause();
		// GL views have to be paused and resumed together with the activity.
		if (gameView != null)
			gameView.pauseView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gameView != null)
			gameView.resumeView();
	}

	/**
	 * The running shot, or null; the thread resets it itself at the end of run, so only one shot
	 * is prepared at a time.
	 */
	private ShotPrepareThread	shotThread	= null;

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Opens chat on release, not on press.
		if (view == chatButton) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				chatButton.setImageResource(R.drawable.btn_chat_small_pressed);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				chatButton.setImageResource(R.drawable.btn_chat_small);
				ChatAct.start(activity);
			}
		}

		if (view == shootButton) {
			// Presses on a disabled shoot button are consumed without effect.
			if (!shootEnabled)
				return true;

			switch (game.getTable().status) {
				case BREAK:
				case FOUL:
					// In BREAK or FOUL the button ends ball placement: pressing it switches the
					// table to AIM.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						shootButton.setImageResource(R.drawable.btn_placewhite_pressed);
						beginBallPlacement();
						game.getTable().setStatus(Table.TableStatus.AIM);
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						shootButton.setImageResource(R.drawable.btn_placewhite);
					}
					break;
				default:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// Only the first press starts a shot: it stops the countdown and disables
						// table touch so the aim is fixed during charging; further presses only
						// change the image.
						if (shotThread == null) {
							game.stopCountdown();
							gameView.setTouchEnabled(false);
							shotThread = new ShotPrepareThread();
							shotThread.start();
						}
						shootButton.setImageResource(R.drawable.btn_shoot_pressed);
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Releasing ends the charging phase, and the thread then goes on to fire.
						if (shotThread != null)
							shotThread.stopCharging();
						shootButton.setImageResource(R.drawable.btn_shoot);
					}
					break;
			}
		}

		if (view == turnRightButton) {
			if (!turnEnabled)
				return true;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A new press stops any earlier pulse first; 1 turns right and -1 turns left.
				if (turnTask != null)
					turnTask.stopPulsing();
				turnTask = new PowerPulseThread(1, gameView);
				turnRightButton.setImageResource(R.drawable.btn_turn_right_pressed);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (turnTask != null) {
					turnTask.stopPulsing();
					turnTask = null;
				}
				turnRightButton.setImageResource(R.drawable.btn_turn_right);
			}
		}

		if (view == turnLeftButton) {
			if (!turnEnabled)
				return true;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (turnTask != null)
					turnTask.stopPulsing();
				turnTask = new PowerPulseThread(-1, gameView);
				turnLeftButton.setImageResource(R.drawable.btn_turn_left_pressed);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (turnTask != null) {
					turnTask.stopPulsing();
					turnTask = null;
				}
				turnLeftButton.setImageResource(R.drawable.btn_turn_left);
			}
		}

		// Every touch on these buttons is consumed.
		return true;
	}

	/**
	 * Prepares one shot in two phases: power charges while the button is held, then the shown
	 * power falls off before the move is made unless cancelShot was called.
	 */
	class ShotPrepareThread extends Thread {

		/**
		 * Shot power from 0 to 1.
		 */
		private float	fact;

		/**
		 * Set by cancelShot; cancelled shots go through the loops but send and make no move.
		 */
		private volatile boolean	cancelled;

		private volatile boolean	charging;

		private volatile boolean	shooting;

		public ShotPrepareThread() {
			fact = 0f;
			cancelled = false;
			charging = true;
			shooting = true;
			setName("prepare-shot");
			setPriority(Thread.MAX_PRIORITY);
		}

		public void cancelShot() {
			cancelled = true;
			charging = false;
			shooting = false;
		}

		public synchronized void stopCharging() {
			charging = false;
		}

		@Override
		public void run() {
			// charge the shot while the button is held, full power after 2 seconds
			long heldMillis = 0;
			// Each 50 ms tick adds to the hold time: releasing after 1000 ms gives fact 0.5, and
			// after 2000 ms fact is capped at 1 and charging stops by itself.
			while (charging) {
				try {
					Thread.sleep(50);
					heldMillis += 50;
					fact = heldMillis / 2000f;
					if (fact >= 1f) {
						fact = 1f;
						this.stopCharging();
					} else {
						gameView.setCurrShootFact(fact);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Once charging ends, both button rows are disabled until the game enables them again.
			updateShootButton(false, game.getTable().status);
			setTurnButtons(false);

			long elapsed = 0;
			float descend = 0f;
			// descend grows as 0.003 times the elapsed time squared, so at 160 ms the shown power
			// is about 74 percent of fact, and the loop ends after 320 ms when descend reaches
			// 307.2; cancelShot ends it early.
			while (descend < 300f && shooting) {
				try {
					Thread.sleep(20);
					elapsed += 20;
					descend = 0.003f * (elapsed * elapsed);
					gameView.setCurrShootFact(fact * (1 - descend / 300f));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The power indicator is cleared whether or not the shot goes ahead.
			gameView.setCurrShootFact(0);
			if (!cancelled) {
				Vect dir = gameView.getAim();
				// Rounding to three places means the local move uses exactly the values written
				// into the network message.
				float dx = (float) MathUtil.roundTo(dir.x, 3);
				float dy = (float) MathUtil.roundTo(dir.y, 3);
				float cfact = (float) MathUtil.roundTo(fact, 3);
				float sx = (float) MathUtil.roundTo(spinView.spinX, 3);
				float sy = (float) MathUtil.roundTo(spinView.spinY, 3);
				// Only MP games send the move, as g:m:dx:dy:power:spinX:spinY.
				if (game.gameType == GameType.MP)
					((GameClient) poolContext.getServer()).send("g:m:" + dx + ":" + dy + ":"
							+ cfact + ":" + sx + ":" + sy);
				game.makeMove(new Vect(dx, dy), cfact, new Vect(sx, sy));
			}

			// Freeing the slot lets the next press on the shoot button start a new shot.
			shotThread = null;
		}
	}

	/**
	 * Posted to the handler so the AsyncTask is created on the main thread; attachGame runs in the
	 * background and onPostExecute runs on the main thread.
	 */
	@Override
	public void onTableReady() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				attachTask = new AsyncTask<Void, Void, Object>() {

					@Override
					protected Object doInBackground(Void... unused) {
						attachGame();
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						Table.TableStatus status = game.getTable().status;
						onStatusChanged(status, status);
						onPlayerTurn(game.getCurrentPlayer());
						onGameReady();

						// check orientation:
						if (prefs.getBoolean("portrait", false)) {
							GameAct.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else
							GameAct.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				};
				attachTask.execute();
			}
		});
	}
}
