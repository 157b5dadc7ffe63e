package com.zallevia.mpclient;

public class PlayerInfoPkg {

	public final long playerId;
	public final String name;
	public final String description;
	public final long totalGames;
	public final long joinTime;
	public final int elo;
	public final int rank;
	public final long lastSeenTime;
	public final long lastRated;

	public int wins;
	public int losses;
	public int rankMax;

	public PlayerInfoPkg(long playerId, String name, String description, long totalGames, long joinTime, int elo, int rank,
			long lastSeenTime, long lastRated) {
		this.playerId = playerId;
		this.name = name;
		this.description = description;
		this.totalGames = totalGames;
		this.joinTime = joinTime;
		this.elo = elo;
		this.rank = rank;
		this.lastSeenTime = lastSeenTime;
		this.lastRated = lastRated;
	}
}
