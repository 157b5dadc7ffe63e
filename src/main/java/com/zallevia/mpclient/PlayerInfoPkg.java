/*
 * Holds one player's profile values. Identity, name, description, join time, rank and last-seen
 * time are fixed at construction. The public fields wins, losses and rankMax are left at zero by
 * the constructor and can be assigned freely afterwards.
 */
package com.zallevia.mpclient;

public class PlayerInfoPkg {

	public final long playerId;
	public final String name;
	public final String description;
	public final long joinTime;
	public final int rank;
	public final long lastSeenTime;

	public int wins;
	public int losses;
	public int rankMax;

	public PlayerInfoPkg(long playerId, String name, String description, long totalGames, long joinTime, int elo, int rank,
			long lastSeenTime, long lastRated) {
		this.playerId = playerId;
		this.name = name;
		this.description = description;
		this.joinTime = joinTime;
		this.rank = rank;
		this.lastSeenTime = lastSeenTime;
	}
}
