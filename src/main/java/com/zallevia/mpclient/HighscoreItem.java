/*
 * Immutable serializable high-score row: the player, score, timestamp and an entry number.
 */
package com.zallevia.mpclient;

import com.zallevia.mpclient.list.ListEntry;

import java.io.Serializable;

public class HighscoreItem implements ListEntry, Serializable {
	private static final long serialVersionUID = 3660093338433028716L;
	
	public final PlayerInfo mPlayer;
	public final long mTs;
	public final long mEntry;
	public final long mScore;
	
	public HighscoreItem(long entry, long score, long ts, PlayerInfo player) {
		this.mEntry = entry;
		this.mScore = score;
		this.mTs = ts;
		this.mPlayer = player;
	}

	/**
	 * Keyed by the entry number, not by the player id, so one player can appear in several rows.
	 */
	@Override
	public long getId() { return mEntry; }
}
