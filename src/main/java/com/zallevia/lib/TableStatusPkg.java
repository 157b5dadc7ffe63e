/*
 * Serializable snapshot of one game's table: the current player and team, the ball array and the
 * table status, stamped with the time it was built.
 */
package com.zallevia.lib;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Table;

import java.io.Serializable;

public class TableStatusPkg implements Serializable {
	private static final long serialVersionUID = 8665587601218494530L;
	
	public final long mIdGame;
	public final long mPlayerCurr;
	public final Ball[] mBalls;
	public final Table.TableStatus mTableStatus;
	public final long mTsCreated;
	public final Game.Team mTeamPlayerCurr;
	
	public TableStatusPkg(long idGame, long idPlayerCurr, Ball[] balls, Table.TableStatus status, Game.Team nextToHit) {
		mIdGame = idGame;
		mPlayerCurr = idPlayerCurr;
		// Stored by reference, so changes the caller makes to the array or to its balls show in
		// this package.
		mBalls = balls;
		mTableStatus = status;
		// Read from the local clock when the package is built, so it is the creator's time.
		mTsCreated = System.currentTimeMillis();
		mTeamPlayerCurr = nextToHit;
	}
	
}
