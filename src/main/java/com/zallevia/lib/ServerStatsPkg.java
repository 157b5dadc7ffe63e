/*
 * Serializable snapshot of server counters: games played and running, plus players online, players
 * in games and players in chat.
 */
package com.zallevia.lib;

import java.io.Serializable;

public class ServerStatsPkg implements Serializable {
	private static final long serialVersionUID = -6047121177146728188L;
	
	/**
	 * The fields are public and not final, so any holder can change them after construction.
	 */
	public long gamesPlayed;
	public long gamesRunning;
	public int playersOnline;
	public int playersPlaying;
	public int playersChat;
	
	public ServerStatsPkg(long gamesPlayed, long gamesRunning, int playersOnline, int playersPlaying, int playersChat) {
		this.gamesPlayed = gamesPlayed;
		this.gamesRunning = gamesRunning;
		this.playersOnline = playersOnline;
		this.playersPlaying = playersPlaying;
		this.playersChat = playersChat;
	}
	
}
