/*
 * Serializable player summary keyed by player id. The name, image flag and rating can be changed
 * after construction.
 */
package com.zallevia.mpclient;

import com.zallevia.mpclient.list.ListEntry;

import java.io.Serializable;

public class PlayerInfo implements ListEntry, Serializable {
	private static final long serialVersionUID = 6650698337955749003L;

	public String mPlayerName;
	public final long mPlayerId;
	
	public boolean mHasImg;
	public int mRating;
	
	public PlayerInfo(long id) {
		// Derives a name from the id; for example, id 42 gives "Player42".
		this(id, "Player" + id);
	}
	
	public PlayerInfo(long id, String name) {
		// Defaults to no image and a rating of -1.
		this(id, name, false, -1);
	}
	
	public PlayerInfo(long id, String name, boolean hasImg, int rating) {
		mPlayerName = name;
		mPlayerId = id;
		mHasImg = hasImg;
		mRating = rating;
	}

	@Override
	public long getId() { return mPlayerId; }
}
