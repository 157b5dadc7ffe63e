package com.zallevia.lib;

import com.zallevia.game.Game;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.list.ListEntry;

/**
 * Summary of one game. Fields are final, and -1 marks values that are not known yet.
 */
public class PoolGameInfoPkg extends GameInfoPkg implements ListEntry {

	private static final long serialVersionUID = 2647950622270180418L;
	public final Game.BillardType mBillardType;
	public final Game.GameType mGameType;
	public final long mTsStart, mTsEnded, mPlayerWon;
	public final int mScorePlayer1, mScorePlayer2, mRatingPlayer1, mRatingPlayer2;
	public final PlayerInfo mPlayer1, mPlayer2;
	
	/**
	 * Constructor with all parameters.
	 * @param idGame
	 * @param startTS
	 * @param endTS
	 * @param player1
	 * @param player2
	 * @param score1
	 * @param score2
	 * @param gt
	 * @param bt
	 * @param playerWon
	 * @param rating1
	 * @param rating2
	 */
	public PoolGameInfoPkg(long idGame, long startTS, long endTS, PlayerInfo player1,
			PlayerInfo player2, int score1, int score2, Game.GameType gt,
			Game.BillardType bt, long playerWon, int rating1, int rating2){
		
		super(idGame);
		
		mTsStart = startTS;
		mTsEnded = endTS;
		mPlayerWon = playerWon;
		
		mPlayer1 = player1;
		mPlayer2 = player2;
		
		mBillardType = bt;
		mGameType = gt;
		
		mScorePlayer1 = score1;
		mScorePlayer2 = score2;		
		
		mRatingPlayer1 = rating1;
		mRatingPlayer2 = rating2;
	}
	
	/**
	 * Constructor with optional parameters dropped.
	 */
	public PoolGameInfoPkg(long idGame, long startTS, long endTS, PlayerInfo player1,
			PlayerInfo player2, Game.GameType gt,
			Game.BillardType bt, long nonUsed){
		this(idGame, startTS, endTS, player1, player2, -1, -1, gt, bt, -1, -1, -1);
	}
	
	/**
	 * This constructor builds a package for a not ended game 
	 * @param idGame
	 * @param startTS
	 * @param player1
	 * @param player2
	 * @param gt
	 * @param bt
	 */
	public PoolGameInfoPkg(long idGame, long startTS, PlayerInfo player1,
			PlayerInfo player2, Game.GameType gt,
			Game.BillardType bt){
		this(idGame, startTS, -1, player1, player2, gt, bt, -1);
	}
}
