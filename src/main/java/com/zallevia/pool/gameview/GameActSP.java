/*
 * Runs a match on one device, against a bot, a second local player, alone or in practice. Every
 * table status change goes through applyTableStatus. It enables the shoot and turn buttons only
 * when the current player can be controlled here; otherwise it shows the opponent's turn and, in
 * bot games, builds an 8-ball or 9-ball bot that reports its aim back through onAim. When the
 * table ends, the win dialog depends on the game type, and onStatusChanged unlocks achievements.
 */
package com.zallevia.pool.gameview;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.zallevia.game.Ball;
import com.zallevia.game.Bot;
import com.zallevia.game.Bot8Ball;
import com.zallevia.game.Bot9Ball;
import com.zallevia.game.AimListener;
import com.zallevia.game.Game;
import com.zallevia.game.Player;
import com.zallevia.game.Table.TableStatus;
import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.GameType;
import com.zallevia.pool.Achievements;
import com.zallevia.pool.R;

public class GameActSP extends GameAct implements AimListener {

    /**
     * The latest bot built for an opponent turn; detachGameView asks it to stop.
     */
    private Bot botPlayer;
    /**
     * Copied from player2 in onCreate and passed to each new bot.
     */
    private int botStrength;

    public void applyTableStatus(TableStatus tableStatus) {
        Player currPlayer = game.getCurrentPlayer();
        // A null current player is only logged, and the method carries on.
        if (currPlayer == null)
            PoolLog.logError("GameActSP: plCurr is null");

        if (game.canControl(currPlayer)) { // steuere Ball

            if (tableStatus == TableStatus.MOTION) {
                hideTopMessage();
                updateShootButton(false, tableStatus);
                setTurnButtons(false);
            }

            if (tableStatus == TableStatus.BREAK) {
                showTopMessage(getResources().getString(R.string.game_break_placewhite));
                updateShootButton(false, tableStatus);
                setTurnButtons(false);
            }

            if (tableStatus == TableStatus.FOUL) {
                showTopMessage(getResources().getString(R.string.game_foul_placewhite));
                updateShootButton(false, tableStatus);
                setTurnButtons(false);
                handler.post(new Runnable() {
                    public void run() {
                        pocketView.update(game.billardType, game.getTable().balls, game.getCurrentPlayer());
                    }
                });
            }
            if (tableStatus == TableStatus.AIM) {
                hideTopMessage();
                updateShootButton(true, tableStatus);
                setTurnButtons(true);
                handler.post(new Runnable() {
                    public void run() {
                        pocketView.update(game.billardType, game.getTable().balls, game.getCurrentPlayer());
                    }
                });
            }
        } else {
            String name = (poolContext.isSocialEnabled() ? game.getCurrentPlayer().mName
                    : "Opponent");
            String s = getResources().getString(R.string.game_turn_opponent);
            showTopMessage(name + s);

            updateShootButton(false, tableStatus);
            setTurnButtons(false);

            // A new bot is created for each AIM, BREAK or FOUL status on the bot's turn, playing
            // as player2 with the current active balls; MAKE15 gets no bot, so botPlayer keeps its
            // previous value.
            if (game.gameType == GameType.SP_BOT
                    && (tableStatus == TableStatus.AIM || tableStatus == TableStatus.BREAK
                    || tableStatus == TableStatus.FOUL)) { // start bot

                Ball balls[] = game.getTable().getActiveBalls();
                if (balls == null)
                    PoolLog.logError("GameActSP: ballsTable is null!");
                switch (game.billardType) {
                    case BALL8:
                        botPlayer = new Bot8Ball(game, game.player2, balls, game
                                .getTable().whiteBall, game.getTable().eightBall,
                                botStrength, this);
                        break;
                    case BALL9:
                        botPlayer = new Bot9Ball(game, game.player2, balls, game
                                .getTable().whiteBall, botStrength, this);
                        break;
                    case MAKE15:
                        break;
                }

            }
        }

        if (tableStatus == TableStatus.BREAK) {
            startMillis = System.currentTimeMillis();
        }
        if (tableStatus == TableStatus.ENDED) {
            hideTopMessage();
            updateShootButton(false, tableStatus);
            setTurnButtons(false);
            Player playerWin = game.getTable().getPlayer();
            boolean success = false;

            // SP_BOT and SP_ONE_PLAYER count a win only for player1, while SP_TWO_PLAYERS and
            // SP_PRACTICE count any winner this device controls; other types leave success false.
            // Submission is offered for bot games and for MAKE15.
            switch (game.gameType) {
                case SP_BOT:
                case SP_ONE_PLAYER:
                    success = (playerWin == game.getPlayer1());
                    break;
                case SP_TWO_PLAYERS:
                case SP_PRACTICE:
                    success = game.canControl(playerWin);
                    break;
            }
            showWinDialog(success, game.gameType == GameType.SP_BOT || game.billardType == Game.BillardType.MAKE15);
        }

    }

    @Override
    public void onStatusChanged(TableStatus newStatus, TableStatus oldStatus) {
        super.onStatusChanged(newStatus, oldStatus);
        applyTableStatus(newStatus);
        // In two-player games, once a shot's balls come to rest, the bottom line names whose turn
        // it is, "Player 1" when player1 is current; onTouch hides it again.
        if (game.gameType == GameType.SP_TWO_PLAYERS
                && newStatus != TableStatus.MOTION
                && oldStatus == TableStatus.MOTION)
            handler.post(new Runnable() {
                public void run() {
                    if (game.getCurrentPlayer() == game.getPlayer1())
                        showBottomMessage("Player 1");
                    else
                        showBottomMessage("Player 2");
                }
            });

        // These achievements need a winner controlled here; BLACK_BREAK also needs that winner's
        // mStrikes to be at most 1, for example a win with one strike.
        if (newStatus == TableStatus.ENDED && game.canControl(game.getTable().getPlayer())) {
            if (game.gameType == GameType.SP_BOT) {
                Achievements.unlock(this.poolContext, Achievements.Achiev.BOT_BEAT, handler);
            }
            if (game.getTable().getPlayer().mStrikes <= 1) {
                Achievements.unlock(poolContext, Achievements.Achiev.BLACK_BREAK, handler);
            }
        }
    }

    @Override
    public void onAim(Vect aim, float power) {
        // Draws the bot's aim vector; the power argument is not used here.
        PoolLog.logDebug("GameActSP: bot aim result");
        gameView.setAim(aim);
    }

    @Override
    public boolean needsInitialRefresh() {
        return true;
    }

    @Override
    public void onGameReady() {
        // A game with no current player starts with player1 before the first status is applied.
        if (game.getCurrentPlayer() == null)
            game.setCurrentPlayer(game.getPlayer1());

        applyTableStatus(game.getTable().status);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded because game may still be null at this point.
        if(game != null)
            botStrength = game.player2.mBotStrength;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch first clears the bottom turn message and is then handled as usual.
        super.hideBottomMessage();
        return super.onTouch(v, event);
    }

    @Override
    public void detachGameView() {
        if (botPlayer != null)
            botPlayer.requestStop();
    }
}
