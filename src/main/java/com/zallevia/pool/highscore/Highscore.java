/*
 * Shows a highscore screen with two tabs, personal and online, built in onServerReady once the
 * server connection is ready. A FragmentChooser creates the tab fragment for an index and the
 * header's ChooserView shows the matching selection. The "mp" intent extra picks which tab opens
 * first. It also decides whether onServerDestroy ends the server. The activity registers itself as
 * a game-start listener while it is alive and removes itself on destroy.
 */
package com.zallevia.pool.highscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.activity.ServerActivity;
import com.zallevia.mpclient.activity.lobby.ChooserView;
import com.zallevia.mpclient.activity.lobby.FragmentChooser;
import com.zallevia.mpclient.activity.lobby.HeaderFragment;
import com.zallevia.mpclient.net.GameStartCallback;
import com.zallevia.pool.R;

/**
 * Highscore
 */
public class Highscore extends ServerActivity implements GameStartCallback {

	private Activity activity;
	private HeaderFragment headerFragment;
	private FragmentChooser typeChooser;
	private Handler handler;
	private boolean multiplayer;

	/**
	 * The "mp" extra is read back in onServerReady. The "ud" extra holds the creation time from
	 * System.currentTimeMillis() and is not read in this class.
	 */
	public static Intent createIntent(Activity activity, boolean multiplayer) {
		Intent intent = new Intent(activity, Highscore.class);
		intent.putExtra("ud", System.currentTimeMillis());
		intent.putExtra("mp", multiplayer);
		return intent;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.highscore;
	}

	@Override
	protected void onServerReady(Bundle savedInstanceState) {
		this.activity = this;
		handler = new Handler();

		Intent intent = getIntent();
		// A missing extra counts as single-player.
		multiplayer = intent.getBooleanExtra("mp", false);

		headerFragment = (HeaderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frag_header);
		headerFragment.setTitle("Highscore");

		String[] typeTitle = new String[] { "Personal", "Online" };
		String[] typeTag = new String[] {
				getResources().getString(R.string.tag_frag_hc_personal),
				getResources().getString(R.string.tag_frag_hc_online) };

		// The title and tag arrays are index-aligned: index 0 is personal and 1 is online.
		// createFragment returns null for any other index.
		typeChooser = new FragmentChooser(this,
				R.id.container_frag, typeTag, "chooser_hc_type") {

			@Override
			public Fragment createFragment(int index) {
				Fragment fragment = null;

				switch (index) {
				case 0:
					fragment = new PersonalHighscoreFragment();
					break;
				case 1:
					fragment = new OnlineHighscoreFragment();
					break;
				}
				return fragment;
			}
		};

		ChooserView chooser = headerFragment.addItem(typeChooser, typeTitle);
		// The shown fragment and the header selection are set to the same index so the visible tab
		// and the highlighted title agree.
		if (multiplayer) {
			typeChooser.showFragment(1);
			chooser.select(1);
		} else {
			typeChooser.showFragment(0);
			chooser.select(0);
		}
		server.addGameStartListener(this);
	}

	@Override
	protected void onServerDestroy() {
		server.removeGameStartListener(this);
		// Only a single-player visit ends the server on destroy. A multiplayer one leaves it
		// running after removing the listener.
		if (!multiplayer) {
			server.end();
		}
	}

	@Override
	public boolean onGameStart(GameStartPkg gameStart) {
		return false;
	}
}
