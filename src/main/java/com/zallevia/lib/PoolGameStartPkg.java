/*
 * Builds the package that starts a pool game over the connection. Each static createPkg builds a
 * PoolGameInfoPkg for a game that has not ended and wraps it together with a chat channel id and
 * an optional ball layout.
 */
package com.zallevia.lib;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Table;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.PlayerInfo;

/**
 * This is the Package that starts a pool game.
 */
public class PoolGameStartPkg extends GameStartPkg {

	private static final long serialVersionUID = 2647950622270180418L;
	public final long idChatChan;
	public final Ball[] mBalls;
	/**
	 * Stays BREAK until setTableStatus is called.
	 */
	public Table.TableStatus mTableStatus = Table.TableStatus.BREAK;
		
	private PoolGameStartPkg(PoolGameInfoPkg gameInfo, long idChat, Ball[] ballConfiguration){
		super(gameInfo.getId(), gameInfo);
		idChatChan = idChat;
		// clone copies only the array, so later changes to the caller's array do not reach this
		// package, but the Ball objects are shared.
		if (ballConfiguration != null)
			mBalls = ballConfiguration.clone();
		else
			mBalls = null;
	}
	
	public void setTableStatus(Table.TableStatus ts){
		mTableStatus = ts;
	}
	
	@Override
	public PoolGameInfoPkg getGameInfo(){
		return (PoolGameInfoPkg)super.getGameInfo();
	}
	
	/**
	 * Creates a pool game start package.
	 */
	public static PoolGameStartPkg createPkg(long idGame, PlayerInfo player1,
			PlayerInfo player2, Game.GameType gt,
			Game.BillardType bt, Ball[] ballConf, long tsStart, long idChat){
		
		// This constructor fills the end timestamp, scores, winner and ratings with -1.
		PoolGameInfoPkg gameInfo = new PoolGameInfoPkg(idGame, tsStart, player1, player2, gt, bt);

		return new PoolGameStartPkg(gameInfo, idChat, ballConf);
	}
	
	/**
	 * Creates a pool game start package without ball configuration and chat channel.
	 */
	public static PoolGameStartPkg createPkg(long idGame, PlayerInfo player1,
			PlayerInfo player2, Game.GameType gt,
			Game.BillardType bt, long tsStart){
		
		// -1 stands for no chat channel and null for no ball layout.
		return createPkg(idGame, player1, player2, gt, bt, null, tsStart, -1);
	}

}
