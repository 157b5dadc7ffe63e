/*
 * Runs a networked pool match. The GameClient delivers opponent aims, table statuses, turn
 * changes, connection events and chat, and these callbacks map them onto the GameAct view,
 * controls and dialogs. Local actions go back out through the same client as white-ball positions
 * and short command strings. Setup runs in order: needsInitialRefresh fetches the client, onCreate
 * builds the reconnect dialog and registers listeners, and onGameReady joins the game chat
 * channel, marks the player in game and applies the current table status.
 */
package com.zallevia.pool.gameview;

import android.os.Bundle;
import android.view.View;

import com.zallevia.game.Game;
import com.zallevia.game.Player;
import com.zallevia.game.Table.TableStatus;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.AuthRespPkg;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.chat.ChatListener;
import com.zallevia.mpclient.chat.ChatManager;
import com.zallevia.mpclient.chat.ChatMessage;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.mpclient.net.AuthCallback;
import com.zallevia.mpclient.net.LifecycleCallback;
import com.zallevia.net.GameClient;
import com.zallevia.net.GameListener;
import com.zallevia.pool.Achievements;
import com.zallevia.pool.R;

import java.util.Calendar;

/**
 * Listens to four kinds of events at once: game events, chat messages, the auth response that
 * starts a reconnect, and connection lifecycle changes.
 */
public class GameActMP extends GameAct implements GameListener, ChatListener, AuthCallback, LifecycleCallback {
    /**
     * Set only in needsInitialRefresh; onCreate and onDestroy add or remove listeners on it only
     * when it is not null.
     */
    private GameClient server;
    /**
     * Taken from the server in onCreate, so it stays null if the server was not yet set there;
     * detachGameView checks for that.
     */
    public ChatManager chatManager;

    /**
     * Holds the latest kick or abort dialog; each call to onKicked or onAborted replaces it.
     */
    private BaseDialog exitDialog = null;
    /**
     * Built once in onCreate and then shown or cancelled on each disconnect and reconnect, so
     * onConnected and onDisconnected need onCreate to have run first.
     */
    private BaseDialog reconnectDialog = null;

    @Override
    public void onRefresh() {
    }

    /**
     * Joins the game's chat channel and makes it the visible, current one; it is called from
     * onGameReady and again after each auth response during a reconnect.
     */
    private void joinChannel() {
        ChanJoinPkg joinPkg = new ChanJoinPkg(game.getChatChannelId(), 0, "Game", false);
        chatManager.joinChannel(server, joinPkg);
        chatManager.bringToFront(game.getChatChannelId());
        chatManager.setCurrentChannel(true, game.getChatChannelId());
    }

    /**
     * Draws an aim received from the opponent; if the table is still in BREAK placement, the
     * switch to AIM is posted through handler, so the table leaves placement once the opponent
     * aims.
     */
    @Override
    public void onAim(float x, float y) {
        gameView.setAim(new Vect(x, y));
        handler.post(new Runnable() {
            public void run() {
                if (game.getTable().status == TableStatus.BREAK)
                    game.getTable().setStatus(TableStatus.AIM);
            }
        });
    }

    @Override
    public void onChannelLeft(long channelId) {
    }

    @Override
    public void onTeamChanged(long playerId, Game.Team team) {
    }

    @Override
    public void onPlayerTurn(com.zallevia.game.Player plCurr) {
        // A lost player's id means a reconnect is pending; turn changes are dropped
        // until it goes negative again.
        if (game.getLostPlayerId() >= 0)
            PoolLog.logDebug("GameActMP: not handle onCurrPlayerChanged, waiting for reconnect");
        else {
            super.onPlayerTurn(plCurr);

            // Only the player controlled on this device sees the seconds counter; both visibility
            // changes are posted through handler.
            if (game.canControl(plCurr)) { // this is curr player
                handler.post(new Runnable() {
                    public void run() {
                        secsText.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        secsText.setVisibility(View.GONE);
                    }
                });
            }

        }
    }

    // turn time exceeded
    @Override
    public void onPlayerChange(Player oldPlayer, Player newPlayer) {
        // After a timed-out BREAK or FOUL placement, the white ball's current position is sent
        // before the turn passes.
        super.onPlayerChange(oldPlayer, newPlayer);
        if (this.game.getTable().status == TableStatus.BREAK || this.game.getTable().status == TableStatus.FOUL) {
            server.sendWhitePos(game.getTable().whiteBall.getMidPos());
            PoolLog.logDebug("GameActMP: time exceeded, but send curr white pos");
        }

        // Every turn change handled here reports the timeout to the server; if this device
        // controlled the player who ran out of time, GAME_AFK is unlocked.
        server.send("g:te");
        if (this.game.canControl(oldPlayer)) {
            Achievements.unlock(poolContext, Achievements.Achiev.GAME_AFK, handler);
        }
    }

    /**
     * Sets the top message, shoot button and turn buttons for a status; nothing happens while
     * there is no current player or the table is LOADING. When player1 is current, the countdown
     * starts, BREAK and FOUL disable shooting during white placement, and AIM enables it. FOUL and
     * AIM also refresh the pocket view through handler. For the other player only the turn message
     * changes.
     */
    public void applyTableStatus(TableStatus tableStatus) {
        Player currPlayer = game.getCurrentPlayer();
        if (currPlayer != null && tableStatus != TableStatus.LOADING) {

            if (game.getCurrentPlayer() == game.getPlayer1()) { // steuere Ball

                game.startCountdown();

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
                // With social features off, the name is replaced, so the message reads "Opponent"
                // followed by the game_turn_opponent string.
                String name = (poolContext.isSocialEnabled() ? currPlayer.mName : "Opponent");
                String s = getResources().getString(R.string.game_turn_opponent);
                showTopMessage(name + s);
            }

            if (tableStatus == TableStatus.BREAK) {
                startMillis = System.currentTimeMillis();
            }
            if (tableStatus == TableStatus.ENDED) {
                hideTopMessage();
                updateShootButton(false, tableStatus);
                setTurnButtons(false);
                // The table's player counts as the winner; if there is none, the abort dialog is
                // shown instead of a win dialog.
                Player playerWin = game.getTable().getPlayer();
                if (playerWin != null) {
                    showWinDialog(game.canControl(playerWin), false);
                } else
                    onAborted();
            }
        }
    }

    @Override
    public void onStatusChanged(TableStatus newStatus, TableStatus oldStatus) {
        // Status changes pass through the same reconnect gate as turn changes.
        if (game.getLostPlayerId() >= 0)
            PoolLog.logDebug("GameActMP: not handle tableStatus, waiting for reconnect");
        else {
            super.onStatusChanged(newStatus, oldStatus);
            // When the balls come to rest after a shot, a waiting message appears;
            // applyTableStatus replaces it when the next status is applied.
            if (newStatus != TableStatus.MOTION
                    && oldStatus == TableStatus.MOTION)
                showTopMessage(getResources().getString(R.string.game_waiting));

            // Only the local switch from BREAK or FOUL placement to AIM is applied here; every
            // other status reaches applyTableStatus through onTableStatus or onGameReady.
            if (newStatus == TableStatus.AIM
                    && (oldStatus == TableStatus.BREAK || oldStatus == TableStatus.FOUL)) {
                applyTableStatus(newStatus);
            }
        }
    }

    @Override
    public void onTableStatus(TableStatusPkg pkg) {
        PoolLog.logDebug("GA-MP: tableStatusPkg received " + pkg.mTableStatus);
        // Statuses sent by the server are applied without the reconnect gate used in
        // onStatusChanged.
        applyTableStatus(pkg.mTableStatus);
    }

    @Override
    public void onWhitePos(Vect v) {
    }

    @Override
    public void onMove(Vect where, float angle, Vect spin) {
    }

    @Override
    public void onAuthResponse(AuthRespPkg pkg) {
        // An auth response during the match is treated as a login again: the client asks to rejoin
        // the game and the chat channel is joined again.
        PoolLog.logDebug("MP: trying to reconnect to game...");
        this.server.requestReconnect();
        joinChannel();
    }

    @Override
    public void onChannelJoined(ChanJoinPkg channelPkg) {
    }

    @Override
    public void onChannelUpdated(ChanUpdatePkg pkg) {
    }

    @Override
    public void onMessage(final ChatMessage msg) {
        // The game channel is keyed by the chat channel id, as in joinChannel. Messages whose
        // senderId equals player1's id are not shown.
        if (msg.chanId == game.getChatChannelId()
                && game.getPlayer1().mPlayerId != msg.senderId) {
            handler.post(new Runnable() {
                public void run() {
                    String s = msg.text;
                    // A text longer than 15 characters is cut to its first 14 plus "...", so a
                    // 20-character text is shown as 17 characters; a 15-character text is shown
                    // whole.
                    if (s.length() > 15)
                        s = s.substring(0, 14) + "...";
                    showChatMessage(msg.sender + ": " + s);
                }
            });
        }
    }

    @Override
    public void showWinDialog(boolean isWinner, boolean offerSubmit) {
        // Achievements unlock only after the base dialog is shown. A win at 8-ball or 9-ball
        // unlocks that game's multiplayer win, and a win between 4:00 and 4:59 local time unlocks
        // GAME_TIME_4TO5.
        super.showWinDialog(isWinner, offerSubmit);
        if (isWinner) {
            switch (game.billardType) {
                case BALL8:
                    Achievements.unlock(poolContext, Achievements.Achiev.GAME_WIN_MP_8BALL, handler);
                    break;
                case BALL9:
                    Achievements.unlock(poolContext, Achievements.Achiev.GAME_WIN_MP_9BALL, handler);
                    break;
            }
            Calendar cal = Calendar.getInstance();
            if (cal.get(Calendar.HOUR_OF_DAY) == 4) {
                Achievements.unlock(poolContext, Achievements.Achiev.GAME_TIME_4TO5, handler);
            }
        }

        // Unlocked for a win or a loss alike whenever either player's id is 1.
        if (game.player2.mPlayerId == 1 || game.player1.mPlayerId == 1) {
            Achievements.unlock(poolContext, Achievements.Achiev.GAME_PLAY_CARL, handler);
        }
    }

    @Override
    public void onMinVersion(int errorCode) {
    }

    @Override
    public void onTurnChanged(long playerId) {
    }

    /**
     * The dialog's only action, the return button, leaves the game; the dialog is not shown while
     * the activity is finishing.
     */
    @Override
    public void onReconnectFailed() {
        handler.post(new Runnable() {
            public void run() {
                BaseDialog dialog = new BaseDialog(activity, getResources().getString(R.string.reconnect_fail_title),
                        getResources().getString(R.string.reconnect_fail)) {
                    public void onPositiveClick() {
                    }

                    public void onNegativeClick() {
                        this.cancel();
                        leaveGame();
                    }
                };
                dialog.setNegativeText(getResources().getString(R.string.btn_return));
                if (!activity.isFinishing())
                    dialog.show();
            }
        });
    }

    @Override
    public void onConnectionLost(long playerId) {
        // A negative id means no one is disconnected, and nothing is done.
        if (playerId >= 0) {
            handler.post(new Runnable() {
                public void run() {
                    // The player is looked up from the game's lost player id, not from the
                    // argument, which only decides whether anything runs; an unknown id only logs
                    // an error. While waiting, shooting, the turn buttons and touch input are all
                    // disabled.
                    Player playerBlamed = game.getPlayerById(game.getLostPlayerId());
                    if (playerBlamed != null) {
                        showTopMessage("Waiting for " + playerBlamed.mName + " to reconnect...");
                        updateShootButton(false, game.getTable().status);
                        setTurnButtons(false);
                        gameView.setTouchEnabled(false);
                    } else
                        PoolLog.logError("GameActMP: unknown player lost con");
                }
            });
        }
    }

    @Override
    public void onCurrentChannelChanged(long chanId) {
    }

    @Override
    public void onConnected() {
        PoolLog.logDebug("MP: con established");
        handler.post(new Runnable() {
            public void run() {
                reconnectDialog.cancel();
            }
        });
    }

    @Override
    public void onDisconnected() {
        handler.post(new Runnable() {
            public void run() {
                // Skipped while the activity is finishing, so no dialog is attached to a closing
                // window.
                if (!activity.isFinishing()) {
                    reconnectDialog.show();
                    PoolLog.logDebug("MP: con lost");
                }
            }
        });
    }

    @Override
    public void onReconnectSucceeded() {
    }

    @Override
    public boolean needsInitialRefresh() {
        // Every later use of server in this class depends on this assignment; without a client the
        // game is left at once.
        server = (GameClient) poolContext.getServer();
        if (server == null) {
            PoolLog.logError("GameActMP: server is null -> finish");
            leaveGame();
            return false;
        }
        return true;
    }

    @Override
    public void onGameReady() {
        PoolLog.logDebug("GameActMP: init finished");

        if (poolContext.isSocialEnabled())
            chatButton.setVisibility(View.VISIBLE);

        // Replays a disconnect the game already records, so a match joined while a player is away
        // starts with its controls disabled; a negative id does nothing.
        onConnectionLost(game.getLostPlayerId());

        chatManager.addListener(this);
        joinChannel();

        // Sends the command string, marks this player INGAME, then applies the table status the
        // game was loaded with.
        server.send("g:lf");
        server.setStatus(Enums.PlayerStatus.INGAME);
        applyTableStatus(game.getTable().status);
    }

    @Override
    public void beginBallPlacement() {
        super.beginBallPlacement();

        // As soon as placement begins, the white ball's current position is sent to the server;
        // the placement message is then hidden through handler.
        server.sendWhitePos(game.getTable().whiteBall.getMidPos());
        PoolLog.logDebug("GameAct: send white pos, before switch to aim shot");

        handler.post(new Runnable() {
            public void run() {
                hideTopMessage();
            }
        });
    }

    @Override
    public void onKicked() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces exitDialog with a kick notice whose return button leaves the game.
                exitDialog = new BaseDialog(activity, getResources().getString(R.string.game_kicked_title), getResources().getString(R.string.game_kicked)) {
                    @Override
                    public void onPositiveClick() {}

                    @Override
                    public void onNegativeClick() {
                        cancel();
                        leaveGame();
                    }
                };
                exitDialog.setNegativeText(getResources().getString(R.string.btn_return));
                if (!activity.isFinishing())
                    exitDialog.show();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here so onConnected and onDisconnected only have to show or cancel it; its one
        // action leaves the game.
        reconnectDialog = new BaseDialog(activity, getResources().getString(R.string.diag_con_reconnect_title)) {
            public void onPositiveClick() {
            }

            public void onNegativeClick() {
                this.cancel();
                leaveGame();
            }
        };
        reconnectDialog.setMessageText(getResources().getString(R.string.diag_con_reconnect));
        reconnectDialog.setNegativeText("Leave game");
        // Listeners are added here only when server is already set; otherwise none are added and
        // chatManager stays null.
        if (this.server != null) {
            this.server.addGameListener(this);
            this.server.addConnectionListener(this);
            this.server.addReconnectListener(this);
            chatManager = server.getChatManager();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the three listeners added in onCreate; a null server only logs an error.
        if (this.server != null) {
            this.server.removeGameListener(this);
            this.server.removeConnectionListener(this);
            this.server.removeReconnectListener(this);
        } else
            PoolLog.logError("GameActMP: destroy, but server null");

    }

    @Override
    public void onAborted() {
        handler.post(new Runnable() {
            public void run() {
                int title = R.string.diag_game_opponent_left_title;
                int msg = R.string.diag_game_opponent_left;
                // A spectated game uses the spectate end texts instead of the opponent-left ones.
                if(game.gameType == GameType.SPECTATE) {
                    title = R.string.game_spectate_game_end_title;
                    msg = R.string.game_spectate_game_end;
                }

                exitDialog = new BaseDialog(activity, getResources().getString(title), getResources().getString(msg)) {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                        cancel();
                        leaveGame();
                    }
                };
                exitDialog.setNegativeText(getResources().getString(R.string.btn_return));
                if (!activity.isFinishing()) {
                    exitDialog.show();
                }
            }
        });
    }

    @Override
    public void detachGameView() {
        // Tells the server the player is leaving, then stops chat listening and leaves the game
        // channel; each step is skipped when its object is null.
        if (server != null)
            server.send("g:leave");

        if (chatManager != null) {
            chatManager.removeListener(this);
            if (server != null) {
                chatManager.leaveChannel(server, game.getChatChannelId());
            } else
                PoolLog.logError("GameActMP: cannot leave chat channel, error");
        }
    }
}
