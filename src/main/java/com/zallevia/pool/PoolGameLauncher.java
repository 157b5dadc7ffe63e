/*
 * Builds a Game from local settings or from a received start package, stores it in the
 * application's PoolContext and then opens the matching game activity. The single-player start,
 * the multiplayer start and the spectator resume differ in game id, ball order, player order and
 * initial table status. Each path calls setGame before it starts its activity.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Intent;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Player;
import com.zallevia.game.Table;
import com.zallevia.lib.PoolGameExtraPkg;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.activity.ClientApplication;
import com.zallevia.mpclient.activity.GameLauncher;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.pool.gameview.GameActMP;
import com.zallevia.pool.gameview.GameActSP;
import com.zallevia.pool.gameview.GameActSPEC;
import com.zallevia.pool.highscore.Highscore;

public class PoolGameLauncher extends GameLauncher {
	/**
	 * An "Opponent" player with id -4 is created first and is replaced by a "Bot" with id -10 and
	 * the given strength only for SP_BOT. The local player always gets id -5 and the game gets id
	 * -1.
	 */
	public static void startSinglePlayer(Activity callingAct, GameType gameType, Game.BillardType billardType, int botStrength) {
		PoolContext ctx = (PoolContext) callingAct.getApplicationContext();

		PlayerInfo opponentInfo = new PlayerInfo(-4L, "Opponent");
		Player opponent = new Player(opponentInfo);
		if (gameType == GameType.SP_BOT) {
			opponentInfo = new PlayerInfo(-10L, "Bot");
			opponent = new Player(opponentInfo);
			opponent.setBotStrength(botStrength);
		}

		Game g = new Game(-1L, gameType, billardType, new Player(-5L, "Player 1"), opponent);

		// Single-player games skip loading and begin directly at the break.
		g.getTable().setStatus(Table.TableStatus.BREAK);
		ctx.setGame(g);
		PoolLog.logDebug("Menu: start sp game, botStrength " + botStrength);
		callingAct.startActivityForResult(new Intent(callingAct, GameActSP.class), 0);
	}

	@Override
	public void showRules(Activity callingAct) {
		RulesAct.start(callingAct, 3);
	}

	@Override
	public void startGame(Activity callingAct, ClientApplication clientCtx,
			MPServer mpServer, GameStartPkg gsp, int requestCode) {
		PoolContext ctx = (PoolContext)callingAct.getApplicationContext();

		// extract transmitted stuff from pkg
		GameInfoPkg gip = gsp.getGameInfo();
		PoolGameExtraPkg pge = (PoolGameExtraPkg)gip.getGameExtra();

		// The player whose id equals mPlayerLocal becomes p1. For example, if the local id equals
		// mPlayer2's id, p1 is built from mPlayer2 and p2 from mPlayer1. Both lines must use the
		// same test, or one player would appear twice.
		Player p1 = gsp.mPlayerLocal == gip.mPlayer1.mPlayerId ? new Player(gip.mPlayer1) : new Player(gip.mPlayer2);
		Player p2 = gsp.mPlayerLocal == gip.mPlayer1.mPlayerId ? new Player(gip.mPlayer2) : new Player(gip.mPlayer1);

		// create & setup game
		// balls order was predefined at host-side
		Game g = new Game(gip.getId(), gip.mGameType, pge.mBillardType, pge.mBalls, p1, p2);
		g.setChatChannelId(pge.idChatChan);
		// Unlike single play, a multiplayer game starts in LOADING rather than BREAK.
		g.getTable().setStatus(Table.TableStatus.LOADING);
		ctx.setGame(g);

		// fire game activity
		PoolLog.logDebug("GameActMP: start with predef ball order");
		callingAct.startActivityForResult(new Intent(callingAct, GameActMP.class), requestCode);
	}

	@Override
	public void showHighscores(Activity callingAct) {
		callingAct.startActivity(Highscore.createIntent(callingAct, true));
	}

	@Override
	public void resumeGame(Activity callingAct, ClientApplication clientCtx,
			MPServer mpServer, GameStartPkg gsp, int requestCode) {
		PoolContext ctx = (PoolContext)callingAct.getApplicationContext();

		// extract transmitted stuff from pkg
		GameInfoPkg gip = gsp.getGameInfo();
		PoolGameExtraPkg pge = (PoolGameExtraPkg)gip.getGameExtra();

		// finish pending pocket animations
		for (Ball b : pge.mBalls) {
			if (b.isPocketAnimation) {
				b.setPocketed(true);
				b.isPocketAnimation = false;
			}
		}
		// Spectator games use id -1 and SPECTATE and keep the transmitted player order. The turn
		// holder and the table status come from the packages instead of a fixed start status.
		Game g = new Game(-1L, GameType.SPECTATE, pge.mBillardType, pge.mBalls, new Player(gip.mPlayer1), new Player(gip.mPlayer2));
		g.setCurrTurnPlayerById(gsp.mPlayerFirstTurn);
		g.setChatChannelId(pge.idChatChan);
		g.getTable().setStatus(pge.mTableStatus);
		ctx.setGame(g);

		PoolLog.logDebug("Menu: start spcee game");
		callingAct.startActivityForResult(new Intent(callingAct, GameActSPEC.class), requestCode);
	}

	@Override
	public void showPreferences(Activity callingAct) {
		Preferences.start(callingAct);
	}
}
