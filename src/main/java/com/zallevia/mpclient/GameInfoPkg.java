/*
 * Serializable game record listing the players, scores, ratings, winner, timestamps and game type,
 * with an optional GameExtraPkg. Every constructor chains down to the twelve-argument one, which
 * derives mDuration. The record also serves as a ListEntry keyed by the game id.
 */
package com.zallevia.mpclient;

import com.zallevia.mpclient.list.ListEntry;

import java.io.Serializable;

public class GameInfoPkg implements ListEntry, Serializable {
	private static final long serialVersionUID = -9064356079150246413L;
	
	public final long mPlayerWon;
	public final long mDuration;
	public final long mTsStart;
	public final long mTsEnded;
	private final long mGameId;
	
	public final PlayerInfo mPlayer1;
	public final PlayerInfo mPlayer2;
	
	public final int mScorePlayer1;
	public final int mScorePlayer2;
	public final int mRatingPlayer1;
	public final int mRatingPlayer2;
	
	public GameType mGameType;
	public final boolean mTournament;
	private GameExtraPkg mExtraPkg = null;
	
	public GameInfoPkg(long game_id, long tsStart, long tsEnded, PlayerInfo player1, PlayerInfo player2, 
			int score1, int score2, GameType gt, long playerWon, int rating1, int rating2) {
		
		this(game_id, tsStart, tsEnded, player1, player2, score1, score2, gt, playerWon, rating1, rating2, false);
	}
	
	public GameInfoPkg(long game_id, long tsStart, long tsEnded, PlayerInfo player1, PlayerInfo player2, int score1, int score2, 
			GameType gt, long playerWon, int rating1, int rating2, boolean tournament) {
		
		this.mGameId = game_id;
		this.mTsStart = tsStart;
		this.mTsEnded = tsEnded;
		this.mPlayerWon = playerWon;
		
		this.mPlayer1 = player1;
		this.mPlayer2 = player2;
		this.mGameType = gt;
		
		this.mScorePlayer1 = score1;
		this.mScorePlayer2 = score2;
		this.mRatingPlayer1 = rating1;
		this.mRatingPlayer2 = rating2;
		this.mTournament = tournament;
		
		// An end time of 0 or below marks a running game, so the elapsed time up to now is fixed
		// at construction; for example, a start of 1000 and an end of 4000 gives 3000.
		if(tsEnded <= 0) {
			mDuration = System.currentTimeMillis() - mTsStart;
		} else {
			mDuration = mTsEnded - mTsStart;
		}
			
	}
	
	public GameInfoPkg(long game_id, long tsStart, PlayerInfo player1, PlayerInfo player2, GameType gameType) {
		// End time and winner are both -1, so the duration is the elapsed time since tsStart.
		this(game_id, tsStart, -1, player1, player2, gameType, -1);
	}
	
	public GameInfoPkg(long game_id, long tsStart, long tsEnded, PlayerInfo player1, PlayerInfo player2, GameType gt, long playerWon) {
		// Scores and ratings go on as -1.
		this(game_id, tsStart, tsEnded, player1, player2, -1, -1, gt, playerWon, -1, -1);
	}
	
	@Override
	public GameInfoPkg clone() {
		// Rebuilding through the constructor recomputes mDuration, so cloning a running game gives
		// a fresh elapsed time.
		GameInfoPkg clone = new GameInfoPkg(mGameId, mTsStart, mTsEnded, mPlayer1, mPlayer2, 
				mScorePlayer1, mScorePlayer2, mGameType, mPlayerWon, mRatingPlayer1, mRatingPlayer2, mTournament);
		// The extra package and the PlayerInfo objects are shared with the original, not copied.
		clone.setGameExtra(mExtraPkg);
		
		return clone;
	}
	
	public GameExtraPkg getGameExtra() { return mExtraPkg; }
	public void setGameExtra(GameExtraPkg e) { mExtraPkg = e; }
	
	/**
	 * Identifies the list entry by the game id.
	 */
	@Override
	public long getId() { return mGameId; }

}
