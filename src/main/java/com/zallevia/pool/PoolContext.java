/*
 * Serves as the application object and links the multiplayer client to the current Game. It
 * creates the GameClient server, the game launcher and the text provider, and passes network
 * events such as aim, moves, white-ball placement, team changes and table snapshots into the game.
 * setGame registers this object as a listener on the table and the client, and a null argument
 * unregisters it. Table status flows the other way: when the balls stop, a ready message goes to
 * the server.
 */
package com.zallevia.pool;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Player;
import com.zallevia.game.Table;
import com.zallevia.game.TableListener;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.AuthRespPkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.activity.ClientApplication;
import com.zallevia.mpclient.activity.ExtraTextProvider;
import com.zallevia.mpclient.activity.GameLauncher;
import com.zallevia.mpclient.net.AuthCallback;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.net.GameClient;
import com.zallevia.net.GameListener;

public class PoolContext extends ClientApplication implements GameListener, TableListener, AuthCallback {
    /**
     * Shared by all callbacks and null outside a game, so most handlers check it before use.
     */
    private Game game = null;
    private int turnCount = 0;

    @Override
    public void onAborted() {
    }

    @Override
    public void onAim(float x, float y) {
        if (game != null) {
            game.setDir(new Vect(x, y));
        }
    }

    @Override
    public void onTeamChanged(long playerId, Game.Team team) {
        if (game != null) {
            Player player = game.getPlayerById(playerId);
            if (player != null) {
                player.setTeam(team);
                PoolLog.logDebug("PoolContext: MP game set team " + team + " of " + playerId);
            }
        }
    }

    @Override
    public MPServer createServer(String statusCb, boolean secure, boolean debug) {
        return new GameClient(statusCb, secure, debug);
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public boolean isDebug() {
        return true;
    }

    @Override
    public GameLauncher createGameLauncher() {
        return new PoolGameLauncher();
    }

    @Override
    public void onBallPocketed(Ball b) {
    }

    /**
     * A null argument detaches this object from the old game's table and from the client. A
     * non-null argument only adds listeners and does not detach a previous table.
     */
    public synchronized void setGame(Game g) {
        // getServer may be null when no connection exists; the cast requires the server to be the
        // GameClient made by createServer.
        GameClient mpclient = (GameClient) getServer();
        if (g == null) {
            if (game != null) {
                game.getTable().removeListener(this);
            }
            if (mpclient != null) {
                mpclient.removeGameListener(this);
            }
            game = null;
        } else {
            game = g;
            if (mpclient != null) {
                mpclient.addGameListener(this);
            }
            game.getTable().addListener(this);
        }
    }

    @Override
    public synchronized void onStatusChanged(Table.TableStatus newStatus, Table.TableStatus oldStatus) {
        // Only handle transitions out of motion: the balls have stopped
        if (newStatus != Table.TableStatus.MOTION && oldStatus == Table.TableStatus.MOTION) {
            // The isBallsMoving flag makes "g:ry" go out once per shot, even if the table leaves
            // MOTION again before the next shot clears the flag.
            if (game.isBallsMoving() == false) {
                game.setBallsMoving(true);

                MPServer mpclient = getServer();
                if (mpclient != null) {
                    mpclient.send("g:ry");
                }
            }
        }
    }

    @Override
    public void onAuthResponse(AuthRespPkg pkg) {
    }

    @Override
    public void onMinVersion(int errCode) {
    }

    /**
     * Applies a full server snapshot in order: clear the lost-player mark, restore the balls, set
     * the team if one is given, set the turn, then set the status last. Because status comes last,
     * onStatusChanged, which this object receives as a table listener, runs after the balls and
     * the turn are in place.
     */
    @Override
    public void onTableStatus(TableStatusPkg pkg) {
        if (game != null) {
            // Reset timeout
            if (game.getLostPlayerId() >= 0) {
                game.setLostPlayerId(-1);
            }

            // Restore balls
            game.getTable().restoreBalls(pkg.mBalls);

            // If a team is given, set it for the current player
            Player playerCurr = null;
            // The team is optional in the package. If the current player is unknown, only an error
            // is logged and the turn is still set.
            if (pkg.mTeamPlayerCurr != null) {
                playerCurr = game.getPlayerById(pkg.mPlayerCurr);

                if (playerCurr != null) {
                    playerCurr.setTeam(pkg.mTeamPlayerCurr);
                } else {
                    PoolLog.logError("PoolContext: onTableStatusPackage cannot set team for " + pkg.mPlayerCurr);
                }
            }
            game.setCurrTurnPlayerById(pkg.mPlayerCurr);

            game.getTable().setStatus(pkg.mTableStatus);
        }
    }

    @Override
    public void onTurnChanged(long playerId) {
        // This callback only logs an error; the turn comes from onTableStatus instead.
        PoolLog.logError("MP: curr turn move for MP game!");
    }

    @Override
    public void onKicked() {
    }

    @Override
    public void onWhitePos(Vect vect) {
        // The other side placed the white ball there
        if (game != null) {
            game.placeWhite(vect);
        }
    }

    @Override
    public void onMove(Vect angle, float power, Vect headPos) {
        // Just continue with received move
        if (game == null) {
            PoolLog.logError("PoolContext: onMakeMove, but game is null");
        } else {
            game.makeMove(angle, power, headPos);
        }
    }

    /**
     * Keeps the id of the player whose connection dropped, stops the countdown and hands the
     * turn to player2.
     */
    @Override
    public void onConnectionLost(long playerId) {
        if (game != null) {
            game.setLostPlayerId(playerId);
            game.stopCountdown();
            game.setCurrentPlayer(game.player2);
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PoolLog.logDebug("PoolContext: instance created");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        PoolLog.logDebug("PoolContext: terminate");
    }

    /** The status the client last set, kept by the server connection. */
    public Enums.PlayerStatus getPlayerStatus() {
        // There is no null check on getServer, so a server must already exist.
        return getServer().getPlayerStatus();
    }

    public Game getGame() {
        return game;
    }

    @Override
    public ExtraTextProvider createExtraTextProvider() {
        return new BillardTypeDescriber();
    }

    /**
     * Always returns true, so showAds below always returns true as well.
     */
    public boolean isOnline() {
        return true;
    }

    public boolean isSocialEnabled() {
        return true;
    }

    @Override
    public boolean showAds() {
        return isOnline();
    }
}
