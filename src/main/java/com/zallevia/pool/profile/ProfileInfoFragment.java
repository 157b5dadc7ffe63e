/*
 * Shows one player's profile by first filling status, avatar and name from the connection's player
 * status source and then asking the server for the full profile, whose fields arrive later through
 * listener callbacks. Each callback only posts a small update runnable to a Handler created in
 * onCreateView, so view changes run on the thread that created the views. onCreateView registers
 * the fragment with the connection and the status source, and onDestroyView removes those
 * registrations. loadPlayer needs the views and profileProvider that onCreateView sets. An edited
 * description comes back through onActivityResult and is sent to the server.
 */
package com.zallevia.pool.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.net.ConnectionListener;
import com.zallevia.net.GameConnection;
import com.zallevia.util.AppLogger;
import com.zallevia.util.Avatars;
import com.zallevia.util.Crypto;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.ProfilePkg;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.api.PlayerListener;
import com.zallevia.mpclient.api.PlayerStatusSource;
import com.zallevia.mpclient.api.ServerCallbackListener;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

public class ProfileInfoFragment extends Fragment implements ConnectionListener, ServerCallbackListener, PlayerListener {
	GameConnection server;
	TextView descrView;
	TextView statusView;
	TextView playedView;
	TextView ratingView;
	TextView rankView;
	TextView winView;
	TextView joinedView;
	TextView lastSeenView;
	ImageView avatarView;
	/**
	 * Set by loadPlayer; the rating, status and profile callbacks post updates only when their
	 * player id equals this value.
	 */
	long playerId = -1;
	private int avatarId = 0;
	Profile profile;
	private Activity activity;
	private PoolContext poolContext;
	private Handler handler;

	private PlayerStatusSource profileProvider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
		activity = getActivity();
		poolContext = (PoolContext) activity.getApplicationContext();
		handler = new Handler();

		server = poolContext.getServer();
		// The hosting activity must be a Profile, because the header text is set through it; any
		// other host makes this cast throw ClassCastException.
		profile = (Profile) getActivity();

		if (server == null) {
			AppLogger.log("ProfileInfo: server null");
			// With no server the fragment gets no view and registers no listeners; onDestroyView
			// checks the same condition before unregistering.
			return null;
		}

		profileProvider = server.getPlayerStatusSource();
		server.addProfileListener(this);
		server.addListener(this);
		profileProvider.addListener(this);

		View v = inflater.inflate(R.layout.frag_profile_info, container, false);

		descrView = (TextView) v.findViewById(R.id.txt_profile_descr);

		statusView = (TextView) v.findViewById(R.id.txt_profile_status);
		playedView = (TextView) v.findViewById(R.id.txt_profile_played);
		ratingView = (TextView) v.findViewById(R.id.txt_profile_rating);
		rankView = (TextView) v.findViewById(R.id.txt_profile_rank);
		winView = (TextView) v.findViewById(R.id.txt_profile_win);
		joinedView = (TextView) v.findViewById(R.id.txt_profile_joined);
		lastSeenView = (TextView) v.findViewById(R.id.txt_profile_lastseen);
		avatarView = (ImageView) v.findViewById(R.id.img_profile_avatar);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (server == null) return;
		server.removeProfileListener(this);
		server.removeListener(this);
		profileProvider.removeListener(this);
	}

	public final void loadPlayer(long idPlayer) {
		playerId = idPlayer;
		// A null status, for example one not yet known, leaves the status text unchanged.
		Enums.PlayerStatus status = profileProvider.getStatus(idPlayer);
		if (status != null) statusView.setText(status.toString());

		avatarId = profileProvider.getAvatarId(idPlayer);
		Bitmap bmAvatar = profileProvider.getAvatar(idPlayer);
		// A cached bitmap wins; otherwise the built-in image resource for avatarId is shown.
		if (bmAvatar != null) avatarView.setImageBitmap(bmAvatar);
		else avatarView.setImageResource(Avatars.getResId(avatarId));

		String name = profileProvider.getName(idPlayer);
		if (name != null) profile.setHeaderText(name);

		// The full profile is not returned here; it arrives later through onProfileReceived.
		server.requestProfile(idPlayer);
	}

	public final String getDescr() {
		return descrView.getText().toString();
	}

	@Override
	public final void onAvatarReceived(long idPlayer, Bitmap bm) {
		// Unlike the rating and status callbacks there is no player id check here; the id is
		// passed on to the posted update instead.
		handler.post(new AvatarUpdate(this, idPlayer, bm));
	}

	@Override
	public final void onRatingChanged(long idPlayer, int rating) {
		if (idPlayer == playerId) handler.post(new RatingUpdate(this, rating));
	}

	@Override
	public final void onDescrReceived(long idPlayer, String sDescr) {
		handler.post(new DescrUpdate(this, idPlayer, sDescr));
	}

	@Override
	public final void onStatusChanged(long idPlayer, Enums.PlayerStatus status) {
		if (playerId == idPlayer) handler.post(new StatusUpdate(this, status));
	}

	@Override
	public final void onProfileReceived(ProfilePkg pkg) {
		if (pkg.mIdPlayer == playerId) handler.post(new PkgUpdate(this, pkg));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) return;
		// request 1: edited profile description
		if (requestCode == 1) {
			String descr = data.getStringExtra("text");
			if (descr != null) {
				// The text is normalized and escaped once, so the server gets the escaped form
				// while the view shows it unescaped again.
				descr = Crypto.escape(Crypto.normalize(descr));
				descrView.setText(Crypto.unescape(descr));
				// The description goes out as a plain string command with the prefix "p:descr:".
				server.send((Object) ("p:descr:" + descr));
			}
		}
	}

	public final void setDescr(String descrUtf8Enc) {
		// The text is shown as given, with none of the unescaping done in onActivityResult.
		descrView.setText(descrUtf8Enc);
	}

	/**
	 * These callbacks are required by the listener interfaces and do nothing here.
	 */
	@Override
	public final void onConnected() {
	}

	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onReconnected() {
	}

	@Override
	public final void onScoreChanged(long idPlayer, long score) {
	}

	@Override
	public final void onSetNameResult(SetNameResult rsp) {
	}
}
