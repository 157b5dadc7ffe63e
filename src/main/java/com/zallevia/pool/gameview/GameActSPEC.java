/*
 * Shows a game to a spectator. The client sends aims, turn changes and table statuses, and the
 * view follows them, with shooting and turn buttons disabled from the start. onCreate records the
 * status the game started in. onGameReady joins the game chat, sends the ready command, switches
 * the player status to SPECTATING and restarts the simulation if a shot was in motion. Pressing
 * back restores the status held before spectating and leaves the game.
 */
package com.zallevia.pool.gameview;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zallevia.game.Game;
import com.zallevia.game.Player;
import com.zallevia.game.Table;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.AuthRespPkg;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.chat.ChatListener;
import com.zallevia.mpclient.chat.ChatMessage;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.mpclient.net.AuthCallback;
import com.zallevia.net.GameClient;
import com.zallevia.net.GameListener;
import com.zallevia.pool.R;

public class GameActSPEC extends GameAct implements GameListener, ChatListener,
        AuthCallback {

    /**
     * onCreate uses it without a null check, so it must already be set by needsInitialRefresh when
     * listeners are registered there.
     */
    private GameClient server;
    private Table.TableStatus savedStatus;

    private AlertDialog dialog = null;

    /**
     * The player status from before spectating, saved in onGameReady and restored on back.
     */
    private Enums.PlayerStatus playerStatus;

    @Override
    public void onRefresh() {
    }

    @Override
    public void onAim(float x, float y) {
        gameView.setAim(new Vect(x, y));
        // Unlike the match view, the switch to AIM happens directly, from any status other than
        // AIM.
        if (game.getTable().status != Table.TableStatus.AIM)
            game.getTable().setStatus(Table.TableStatus.AIM);
    }

    @Override
    public void onChannelLeft(long channelId) {
    }

    @Override
    public void onTeamChanged(long playerId, Game.Team team) {
    }

    @Override
    public void onPlayerTurn(com.zallevia.game.Player plCurr) {
        // Every turn is shown as another player's turn, with that player's name.
        showTopMessage(plCurr.mName + getResources().getString(R.string.game_turn_opponent));
    }

    /**
     * Does nothing, so the call in onGameReady leaves the controls as onCreate set them.
     */
    public void applyTableStatus(Table.TableStatus tableStatus) {

    }

    @Override
    public void onStatusChanged(Table.TableStatus newStatus, Table.TableStatus oldStatus) {
        super.onStatusChanged(newStatus, oldStatus);
        if (newStatus == Table.TableStatus.ENDED) {
            showTopMessage("Game over.");
        }
        // The first non-MOTION status that arrives while the balls-moving flag is clear sends the
        // command and sets the flag; while the flag stays set, later statuses send nothing.
        if (newStatus != Table.TableStatus.MOTION && !game.isBallsMoving()) {
            server.send("g:ry");
            game.setBallsMoving(true);
        }
    }

    @Override
    public void onTableStatus(TableStatusPkg pkg) {
    }

    @Override
    public void onWhitePos(Vect v) {
    }

    @Override
    public void onMove(Vect where, float angle, Vect spin) {
    }

    @Override
    public void onAuthResponse(AuthRespPkg pkg) {
    }

    @Override
    public void onChannelJoined(ChanJoinPkg channelPkg) {
    }

    @Override
    public void onChannelUpdated(ChanUpdatePkg pkg) {
    }

    @Override
    public void onMessage(final ChatMessage msg) {
        // The spectated game's chat channel is keyed by the chat channel id, as in GameActMP.
        if (msg.chanId == game.getChatChannelId()
                && game.getPlayer1().mPlayerId != msg.senderId) {
            handler.post(new Runnable() {
                public void run() {
                    // Unlike the match view, texts are shown in full.
                    showChatMessage(msg.sender + ": " + msg.text);
                }
            });
        }
    }

    @Override
    public void onMinVersion(int errorCode) {
    }

    @Override
    public void onTurnChanged(long playerId) {
        // The turn is set from the server's player id.
        game.setCurrTurnPlayerById(playerId);
    }

    @Override
    public void onConnectionLost(long playerId) {
    }

    @Override
    public void onCurrentChannelChanged(long chanId) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
        // Any disconnect shows a dialog whose return button leaves the game; no reconnect is
        // attempted here.
        handler.post(new Runnable() {
            public void run() {
                BaseDialog dialog = new BaseDialog(activity, getResources().getString(R.string.diag_network_lost_title),
                        getResources().getString(R.string.diag_network_lost)) {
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
    public boolean needsInitialRefresh() {
        server = (GameClient) poolContext.getServer();
        if (server == null) {
            PoolLog.logError("GameActSPEC: started without server, finish");
            leaveGame();
            return false;
        }
        return true;
    }

    @Override
    public void onGameReady() {
        // Listening starts before the channel is joined, and the current player status is saved
        // before it is replaced with SPECTATING.
        server.getChatManager().addListener(this);
        server.getChatManager().joinChannel(server, new ChanJoinPkg(game.getChatChannelId(), 0, "Game", false));
        server.send("g:lf");
        playerStatus = poolContext.getPlayerStatus();
        server.setStatus(Enums.PlayerStatus.SPECTATING);
        hideTopMessage();
        // A game opened mid-shot restarts the simulation from its loaded state.
        if (savedStatus == Table.TableStatus.MOTION)
            game.getTable().startSimulation();
        applyTableStatus(game.getTable().status);
    }

    @Override
    public void onKicked() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status the start carries, MOTION when a shot is under way.
        savedStatus = game.getTable().status;
        // Shooting and turn buttons are disabled for the whole session, since applyTableStatus
        // here never enables them.
        updateShootButton(false, Table.TableStatus.AIM);
        setTurnButtons(false);
        server.addGameListener(this);
        server.addConnectionListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.server != null) {
            this.server.removeConnectionListener(this);
            this.server.removeGameListener(this);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the leave command and restores the saved status; every key, back or not, is
        // reported as handled by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            server.send("g:leave");
            server.setStatus(playerStatus);
            this.leaveGame();
        }
        return true;
    }

    @Override
    public void onAborted() {
        // An abort only changes the top message; the spectator stays until leaving.
        showTopMessage("Game aborted.");
    }

    @Override
    public void detachGameView() {
        // Stops chat listening and leaves the channel joined in onGameReady.
        if (server != null) {
            server.getChatManager().removeListener(this);
            server.getChatManager().leaveChannel(server, game.getChatChannelId());
        }
    }
}
