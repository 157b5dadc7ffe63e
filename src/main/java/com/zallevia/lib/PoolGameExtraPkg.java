/*
 * Holds the pool-specific data attached to a GameInfoPkg: billiard type, ball array, table status,
 * a strike count per player and a chat channel id. createInfoPkg builds a new info record with an
 * empty extra of this kind already set.
 */
package com.zallevia.lib;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Table;
import com.zallevia.mpclient.GameExtraPkg;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.PlayerInfo;

public class PoolGameExtraPkg extends GameExtraPkg {
	private static final long serialVersionUID = -8305105317860635297L;
	
	public final long idChatChan;
	
	public int mPlayer1Strikes;
	public int mPlayer2Strikes;
	
	public Game.BillardType mBillardType;
	public final Ball[] mBalls;
	/**
	 * Starts at BREAK until setTableStatus replaces it.
	 */
	public Table.TableStatus mTableStatus = Table.TableStatus.BREAK;
	
	public PoolGameExtraPkg(Game.BillardType bt, Ball[] balls, long idChatChan) {
		this.mBillardType = bt;
		this.idChatChan = idChatChan;
		
		if(balls != null) {
			// Cloning an array is shallow, so this array is new but its Ball objects are shared
			// with the caller.
			mBalls = balls.clone();
		} else {
			mBalls = null;
		}
	}
	
	public void setTableStatus(Table.TableStatus tableStatus) {
		this.mTableStatus = tableStatus;
	}
	
	public static GameInfoPkg createInfoPkg(long game_id, long tsCreated, long player1_id, long player2_id, GameType gt, Game.BillardType bt) {
		// The names are fixed to "Player1" and "Player2". The five-argument constructor sets end
		// time and winner to -1, so the duration is measured from tsCreated up to now.
		GameInfoPkg giPkg = new GameInfoPkg(game_id, tsCreated, 
				new PlayerInfo(player1_id, "Player1"), new PlayerInfo(player2_id, "Player2"), gt);
		// The new extra starts with no balls and chat channel 0.
		giPkg.setGameExtra(new PoolGameExtraPkg(bt, null, 0));
		
		return giPkg;
	}
	
}
