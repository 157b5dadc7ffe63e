/*
 * Immutable serializable player profile: name, description, join and last-seen times, games won
 * and lost, and rank.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public class ProfilePkg implements Serializable {	
	private static final long serialVersionUID = 4567136663410855626L;
	
	public final long mIdPlayer;
	public final String mName;
	public final String mDescr;
	
	public final long mTsJoined;
	public final long mTsLast;
	
	public final int mGamesWon;
	public final int mGamesLost;
	public final long mRank;
	
	/**
	 * The constructor takes gamesWon before gamesLost.
	 */
	public ProfilePkg(long idPlayer, String name, String descr, long tsJoined, long tsLast, int gamesWon, int gamesLost, long rank) {
		this.mIdPlayer = idPlayer;
		this.mName = name;
		this.mDescr = descr;
		this.mTsJoined = tsJoined;
		this.mTsLast = tsLast;
		this.mGamesLost = gamesLost;
		this.mGamesWon = gamesWon;
		this.mRank = rank;
	}
}
