/*
 * Runs the multiplayer lobby screen once the server connection is ready. It builds a three-tab or
 * five-tab layout, depending on whether the chat and game list fragments are already part of the
 * layout, and joins a FragmentChooser to a ChooserView placed in the header. It registers itself
 * with the server, the player registry and the chat manager. Challenges, mail and private messages
 * arrive on those callbacks; most view and dialog work is posted to a Handler, and new mail or PMs
 * add header icons that jump to the matching tab when clicked. Listeners added in onServerReady
 * are removed in onServerDestroy, while the connection listener is added only between onResume and
 * onPause.
 */
package com.zallevia.mpclient.activity.lobby;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zallevia.general.AppUtils;
import com.zallevia.mpclient.AuthRespPkg;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.PlayerInfoPkg;
import com.zallevia.mpclient.R;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.activity.ServerActivity;
import com.zallevia.mpclient.activity.buddy.Buddies;
import com.zallevia.mpclient.activity.chat.ChatFragment;
import com.zallevia.mpclient.activity.mail.MailFragment;
import com.zallevia.mpclient.activity.profile.Profile;
import com.zallevia.mpclient.chat.ChatListener;
import com.zallevia.mpclient.chat.ChatManager;
import com.zallevia.mpclient.chat.ChatMessage;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.mpclient.mail.MailListener;
import com.zallevia.mpclient.net.AuthCallback;
import com.zallevia.mpclient.net.GameStartCallback;
import com.zallevia.mpclient.net.PlayerCallback;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.net.ProfileCallback;
import com.zallevia.mpclient.util.Logger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Lobby extends ServerActivity implements
	ChooserListener,
	PlayerCallback, AuthCallback, GameStartCallback,
	PlayerListener, ProfileCallback, MailListener, View.OnClickListener, ChatListener {

	/**
	 * Header icons for unseen mail (five-tab and three-tab layouts) and for private messages; each
	 * is null while no icon is shown, and onClick nulls it again after removing the view.
	 */
	private View mailIcon, mailIconSecondary, pmIcon;
	private AdView adView;

	private LobbyHeaderFragment headerFragment;
	private InfoFragment infoFragment;
	private PlayerListFragment playerListFragment;
	private GameListFragment gameListFragment;
	private ChatFragment chatFragment;
	private FragmentChooser fragmentChooser;
	private PlayerRegistry playerRegistry;
	private FragmentManager fragmentManager;
	/**
	 * Lets the anonymous Runnables pass the activity itself as the click listener, since `this`
	 * there is the Runnable.
	 */
	private Lobby self = this;

	private Vibrator vibrator;
	private SharedPreferences prefs;

	/**
	 * Exactly one of these is set by onServerReady, so the null checks throughout pick the layout
	 * branch.
	 */
	private ChooserView fiveTabAdapter, threeTabAdapter;

	/**
	 * Created on the first challenge and reused; only its message text changes per challenge.
	 */
	private BaseDialog challengeDialog;

	// challenges are denied automatically when this is true
	private boolean doNotDisturb = false;

	// a chat tab selection requested while paused is done on resume
	private boolean resumed = false;
	private boolean pendingChatSelect = false;

	private ChatManager chatManager;
	private Handler handler;

	@Override
	protected int getLayoutId() {
		return R.layout.lobby;
	}

	@Override
	protected void onServerReady(Bundle savedInstanceState) {
		vibrator = (Vibrator) clientApp.getSystemService(VIBRATOR_SERVICE);
		fragmentManager = getSupportFragmentManager();
		chatManager = server.getChatManager();
		// Bound to the Looper of the thread running onServerReady; posted runnables do the view
		// and dialog work for the listener callbacks.
		handler = new Handler();

		// set up ad view
		adView = (AdView) findViewById(R.id.adview);
		if (adView != null && clientApp.showAds())
			adView.loadAd(new AdRequest.Builder().build());

		// An app older than the server's minimum gets the network-lost dialog, whose only button
		// ends the session and finishes the activity; setup below still continues.
		if (AppUtils.getVersionCode(serverActivity) < server.getMinVersion()) {
			onDisconnected();
		}

		playerRegistry = server.getPlayers();

		// Same preference file that LobbyHeaderFragment reads and writes for status and last room.
		prefs = clientApp.getSharedPreferences("prefs_mp", MODE_PRIVATE);

		headerFragment = (LobbyHeaderFragment)fragmentManager.findFragmentById(R.id.frag_header);
		infoFragment = (InfoFragment)fragmentManager.findFragmentById(R.id.frag_info);
		playerListFragment = (PlayerListFragment)fragmentManager.findFragmentById(R.id.frag_players);
		gameListFragment = (GameListFragment)fragmentManager.findFragmentById(R.id.frag_games);
		chatFragment = (ChatFragment)fragmentManager.findFragmentById(R.id.frag_chat);

		// Chat and game list stay on screen as fixed fragments, so the chooser only swaps players,
		// tournaments and mail.
		if (chatFragment != null && gameListFragment != null) {
			// chat and game list are part of the layout: 3 tabs

			String[] fragTags = new String[] {
					clientApp.getResources().getString(R.string.tag_frag_playerlist),
					clientApp.getResources().getString(R.string.tag_frag_tournament),
					clientApp.getResources().getString(R.string.tag_frag_mail)
			};

			// Indices match the fragTags order; createFragment returns null for any index outside
			// 0..2.
			fragmentChooser = new FragmentChooser(this, R.id.container_frag, fragTags, "lobby_chooser") {
				@Override
				public Fragment createFragment(int i) {
					Fragment frag;
					switch(i) {
					case 0:
						frag = new PlayerListFragment();
						break;
					case 1:
						frag = new TournamentInfoFragment();
						break;
					case 2:
						frag = new MailFragment();
						break;
					default:
						frag = null;
					}
					return frag;
				}
			};

			threeTabAdapter = new ChooserView(this, this);
			threeTabAdapter.setIconItems(
					new int[] {
							R.drawable.icon_players,
							R.drawable.icon_tournament,
							R.drawable.icon_mail
					},
					new String[] {"Players", "Tournaments", "Mail"}
				);

			// frag_active is written only when the five-tab adapter exists, so in this layout
			// getInt falls back to 0, the players tab.
			if (savedInstanceState != null) {
				fragmentChooser.showFragment(savedInstanceState.getInt("frag_active"));
				onChosen(threeTabAdapter, savedInstanceState.getInt("frag_active"));
			}

			// Placed one position before the header's current last item.
			headerFragment.insertHeaderView(threeTabAdapter, headerFragment.getItemCount() - 1);
		} else {
			// otherwise: 5 tabs

			String[] fragTags = new String[] {
					clientApp.getResources().getString(R.string.tag_frag_playerlist),
					clientApp.getResources().getString(R.string.tag_frag_tournament),
					clientApp.getResources().getString(R.string.tag_frag_gamelist),
					clientApp.getResources().getString(R.string.tag_frag_chat),
					clientApp.getResources().getString(R.string.tag_frag_mail)
			};

			// Indices match the fragTags order; createFragment returns null for any index outside
			// 0..4.
			fragmentChooser = new FragmentChooser(this, R.id.container_frag, fragTags, "lobby_chooser") {
				@Override
				public Fragment createFragment(int i) {
					Fragment frag;
					switch(i) {
					case 0:
						frag = new PlayerListFragment();
						break;
					case 1:
						frag = new TournamentInfoFragment();
						break;
					case 2:
						frag = new GameListFragment();
						break;
					case 3:
						frag = new ChatFragment();
						break;
					case 4:
						frag = new MailFragment();
						break;
					default:
						frag = null;
					}
					return frag;
				}
			};

			fiveTabAdapter = new ChooserView(this, this);
			fiveTabAdapter.setIconItems(
					new int[] {
							R.drawable.icon_players,
							R.drawable.icon_tournament,
							R.drawable.icon_games,
							R.drawable.icon_chat,
							R.drawable.icon_mail
					},
					new String[] {"Players", "Tournaments", "Games", "Chat", "Mail"}
				);

			if (savedInstanceState != null) {
				fragmentChooser.showFragment(savedInstanceState.getInt("frag_active"));
				// Goes through onChosen so the info fragment is shown or hidden to match the
				// restored tab.
				onChosen(fiveTabAdapter, savedInstanceState.getInt("frag_active"));
			}

			headerFragment.insertHeaderView(fiveTabAdapter, headerFragment.getItemCount() - 1);
		}

		headerFragment.setTitle("Lobby");

		server.addGameStartListener(this);

		server.addChallengeListener(this);
		server.addMailListener(this);
		playerRegistry.addListener(this);
		chatManager.addListener(this);

		// Called after every listener is registered.
		refreshLobby();
	}

	/**
	 * Requests rank and profile for the player's own guid, server status and mail, then re-sends
	 * the current status; runs at setup and again when a launched game returns.
	 */
	private void refreshLobby() {
		server.requestRank(server.getGuid());
		server.requestProfile(server.getGuid());
		server.requestServerStatus();
		server.checkMail();
		headerFragment.restoreStatus();
	}

	@Override
	protected void onServerDestroy() {
		server.removeGameStartListener(this);
		server.removeConnectionListener(this);
		server.removeChallengeListener(this);
		server.removeMailListener(this);
		server.getPlayers().removeListener(this);
		if (chatManager != null)
			chatManager.removeListener(this);
		// Cancelling it here stops the challenge dialog from outliving the activity.
		if (challengeDialog != null && challengeDialog.isShowing())
			challengeDialog.cancel();
	}

	/**
	 * Chooser Callbacks
	 * -----------------
	 */

	@Override
	public void onChosen(ChooserView chooser, int itemIndex) {

		// Only the adapter that exists can match, and a null chooser does nothing, so the calls
		// for the other layout are ignored.
		if (chooser != null && chooser == threeTabAdapter) {
			fragmentChooser.showFragment(itemIndex);
			threeTabAdapter.select(itemIndex);
		}

		if (chooser != null && chooser == fiveTabAdapter) {

			fragmentChooser.showFragment(itemIndex);

			// init InfoFragment
			switch(itemIndex) {
			case 0:
			case 1:
				fragmentManager.beginTransaction().show(infoFragment).commit();
				break;
			default:
				fragmentManager.beginTransaction().hide(infoFragment).commit();
			}

			fiveTabAdapter.select(itemIndex);
		}
	}

	/**
	 * PlayerCallback Methods
	 * ----------------------
	 */

	@Override
	public void onCurrentChannelChanged(long room) {
	}

	@Override
	public void onChallengeRequest(final long guid, final String name, String info) {
		// Set through the status chooser in LobbyHeaderFragment; the deny goes out at once on the
		// callback thread and no dialog appears.
		if (doNotDisturb) {
			// auto-deny and return
			server.denyChallenge();
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {

				if (challengeDialog == null) {

					challengeDialog = new BaseDialog(serverActivity,
							clientApp.getString(R.string.mp_challenge_title), "Unset") {
						@Override
						public void onPositiveClick() {
							server.acceptChallenge();
							dismiss();
						}
						@Override
						public void onNegativeClick() {
							this.cancel();
							server.denyChallenge();
						}
					};
					challengeDialog.setNegativeText(clientApp.getString(R.string.btn_deny));
					challengeDialog.setPositiveText(clientApp.getString(R.string.btn_accept));
				}


				// A negative score leaves the rating out: score 1500 gives "<challenge text> P
				// (1500).", score -1 gives "<challenge text> P.".
				int score = playerRegistry.getScore(guid);
				String msg = getResources().getString(R.string.mp_challenge_text) + " "
						+ name + (score >= 0 ? " (" + score + ")" : "")
						+ ".";

				challengeDialog.setMessageText(msg);
				challengeDialog.show();

				// Vibration is off unless "mp_vibrate_chal" is set; the same preference controls
				// vibration on game start.
				if (prefs.getBoolean("mp_vibrate_chal", false))
					vibrator.vibrate(300);

				Logger.debug("Lobby: challenge by " + name + " " + guid + ", rating " + score);
			}
		});
	}

	@Override
	public void onChallengeCancelled(long guid) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug("Lobby: chal incoming canceled");
				// The dialog may never have been built if no challenge was shown, hence the null
				// check.
				if (challengeDialog != null)
					challengeDialog.dismiss();
			}
		});
	}

	@Override
	public void onStatusChanged(long guid, Enums.PlayerStatus status) {
	}

	@Override
	public void onNameChanged(long guid, String name) {
	}

	@Override
	public void onScoreChanged(long guid, int score) {
	}

	@Override
	public void onAvatarChanged(long guid, Bitmap avatar) {
	}

	@Override
	public void onConnected() {
	}

	@Override
	public boolean onGameStart(GameStartPkg pkg) {
		// Only MP games are launched here; the return value reports whether this lobby launched
		// the game.
		if (pkg.getGameInfo().mGameType == GameType.MP) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					playerListFragment.clearAdapter();
				}
			});

			if (prefs.getBoolean("mp_vibrate_chal", false))
				vibrator.vibrate(300);

			// Request code 1 is what onActivityResult waits for to refresh the lobby.
			clientApp.getGameLauncher().startGame(serverActivity, clientApp, server, pkg, 1);

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onChannelJoined(ChanJoinPkg pkg) {
	}

	@Override
	public void onChannelUpdated(ChanUpdatePkg pkg) {
	}

	@Override
	public void onChannelLeft(long room) {
	}

	@Override
	public void onDisconnected() {
		// Builds a fresh dialog on every call; the positive button does nothing, so the negative
		// "return" button is the only way out, and it ends the session.
		handler.post(new Runnable() {
			@Override
			public void run() {
				BaseDialog dialog = new BaseDialog(serverActivity, clientApp.getString(R.string.diag_network_lost_title),
						clientApp.getString(R.string.diag_network_lost)) {
					@Override
					public void onPositiveClick() {}
					@Override
					public void onNegativeClick() {
						this.cancel();
						server.end();
						finish();
					}
				};
				dialog.setNegativeText(clientApp.getString(R.string.btn_return));
				dialog.show();
			}
		});
	}

	@Override
	public void onAuthResponse(AuthRespPkg pkg) {
	}

	@Override
	public void onMinVersion(int minVersion) {
	}

	@Override
	public void onSetNameResult(SetNameResult res) {
	}

	/**
	 * ProfileCallback Methods
	 * -----------------------
	 */

	@Override
	public void onProfileLoaded(PlayerInfoPkg pkg) {
	}

	/**
	 * MailListener Methods
	 * --------------------
	 */

	@Override
	public void onNewMail(long id) {

		// Index 4 of five tabs and index 2 of three tabs are the Mail tabs. An icon is added only
		// while Mail is not showing and no icon field is set; the field itself is set inside the
		// posted runnable, which checks it again, since a second notice can arrive before it runs.
		if (fiveTabAdapter != null && fiveTabAdapter.getSelectedIndex() != 4 && mailIcon == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mailIcon == null)
						mailIcon = headerFragment.addIconItem(R.drawable.icon_mail, 0, self);
				}
			});
		}

		if (threeTabAdapter != null && threeTabAdapter.getSelectedIndex() != 2 && mailIconSecondary == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mailIconSecondary == null)
						mailIconSecondary = headerFragment.addIconItem(R.drawable.icon_mail, 0, self);
				}
			});
		}
	}

	@Override
	public void onMailSent(long buddyId, long mailId, int folder) {
	}

	/**
	 * Index 3 is chat in the five-tab layout; in the three-tab layout fiveTabAdapter is null and
	 * onChosen ignores the call.
	 */
	private void selectChatTab() {
		onChosen(fiveTabAdapter, 3);
	}

	/**
	 * Other Stuff
	 * -----------
	 */

	public void setPendingChatSelect() {
		pendingChatSelect = true;
	}

	public void setDoNotDisturb(boolean enabled) {
		doNotDisturb = enabled;
	}

	/**
	 * Chat Callbacks
	 * --------------
	 */

	@Override
	public synchronized void onMessage(ChatMessage msg) {
		// A PM icon is added only in the five-tab layout, only while the chat tab is not selected,
		// and only for private channels; the runnable checks pmIcon again because several messages
		// can arrive before it runs.
		if (fiveTabAdapter != null && fiveTabAdapter.getSelectedIndex() != 3) {
			if (chatManager.isPrivate(msg.chanId)) {
				Logger.debug("MP: chat msg " + chatManager.isPrivate(msg.chanId));
				if (pmIcon == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (pmIcon == null)
								pmIcon = headerFragment.addIconItem(R.drawable.icon_pm, 0, self);
						}
					});
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		/*
		 * Select the chat tab now, or on the next resume if paused
		 */
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reads resumed on the handler's thread; while paused the chat tab is selected
				// later in onResume.
				if (resumed)
					selectChatTab();
				else
					setPendingChatSelect();
			}
		});
	}

	/**
	 * Activity Callbacks
	 * ------------------
	 */

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Code 1 comes from the game launch in onGameStart.
		if (reqCode == 1) {

			Logger.debug("MPPlayers: gameAct returned");

			// After a game, the lobby data is reloaded and the selected room is joined again.
			refreshLobby();
			headerFragment.joinSelectedRoom();

			// notify tournament tab
			TournamentInfoFragment frag = (TournamentInfoFragment)
					fragmentManager.findFragmentByTag(clientApp.getResources().getString(R.string.tag_frag_tournament));
			// Found by tag, so it exists only if the tournaments tab was ever created by the
			// chooser.
			if (frag != null)
				frag.onRoomJoined(0L);

			// load a new ad
			if (clientApp.showAds() && adView != null) {
				adView.loadAd(new AdRequest.Builder().build());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each icon is removed and its field nulled so a later notice can add a new one; then the
		// matching tab is chosen: chat 3 or mail 4 of five tabs, or mail 2 of three tabs.
		if (v == pmIcon) {
			headerFragment.removeItemView(pmIcon);
			pmIcon = null;
			selectChatTab();
		}
		if (v == mailIcon) {
			headerFragment.removeItemView(mailIcon);
			mailIcon = null;
			onChosen(fiveTabAdapter, 4);
		}
		if (v == mailIconSecondary) {
			headerFragment.removeItemView(mailIconSecondary);
			mailIconSecondary = null;
			onChosen(threeTabAdapter, 2);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_lobby, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean processed = true;

		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Back first returns to tab 0; only from tab 0 does it unregister, reset chat, end the
			// server session and fall through to the default back handling.
			if (fiveTabAdapter != null && fiveTabAdapter.getSelectedIndex() > 0) {
				onChosen(fiveTabAdapter, 0);
			} else
			if (threeTabAdapter != null && threeTabAdapter.getSelectedIndex() > 0) {
				onChosen(threeTabAdapter, 0);
			} else {
				playerRegistry.removeListener(self);
				chatManager.reset();
				server.end();
				processed = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean processed = true;

		if (id == R.id.menu_item_mp_pref) {
			clientApp.getGameLauncher().showPreferences(serverActivity);
		} else if (id == R.id.menu_item_mp_profile) {
			Profile.start(serverActivity, server.getGuid());
		} else if (id == R.id.menu_item_mp_highscore) {
			clientApp.getGameLauncher().showHighscores(serverActivity);
		} else if (id == R.id.menu_item_mp_buddies) {
			Buddies.start(serverActivity);
		}else {
			// Unknown items are left to the caller by returning false.
			processed = false;
		}

		return processed;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared so onRefresh defers the chat tab selection until onResume.
		resumed = false;

		server.removeConnectionListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;

		// Connection callbacks are received only while resumed.
		server.addConnectionListener(this);

		// Applies a chat tab selection requested while paused, then clears the request.
		if (pendingChatSelect) {
			selectChatTab();
			pendingChatSelect = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the five-tab index is saved; the three-tab layout restores to 0.
		if (fiveTabAdapter != null)
			outState.putInt("frag_active", fiveTabAdapter.getSelectedIndex());
	}
}
