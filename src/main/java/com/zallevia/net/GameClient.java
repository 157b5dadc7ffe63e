/*
 * Connects to the game server through the MPServer base, with host and port taken from system
 * properties or fixed fallbacks, and turns incoming server messages into calls on registered
 * listeners. Text commands arrive already split into tokens: "re submitted" goes to replay
 * listeners, and commands whose first token is "g" go to game listeners. TableStatusPkg objects
 * arrive through handleOther. Outgoing white-ball positions use the same "g:pw" shape that the
 * "pw" branch parses.
 */
package com.zallevia.net;

import com.zallevia.game.Game;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.net.MPServer;

import java.util.concurrent.CopyOnWriteArrayList;

public class GameClient extends MPServer {

    /**
     * Copy-on-write lists let each dispatch loop iterate over a snapshot, so a listener can add or
     * remove listeners from inside a callback without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<GameListener> listeners;
    private CopyOnWriteArrayList<ReplayListener> replayListeners;

    public GameClient(String authKey, boolean useAltHost, boolean useAltPort) {
        super(authKey, useAltHost, useAltPort);
        listeners = new CopyOnWriteArrayList<>();
        replayListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public String getHost() {
        // The system property overrides the host; the literal is used only when that property is
        // unset.
        return System.getProperty("pool.server.host", "pool-server.example");
    }

    @Override
    public int getPort() {
        // Integer.getInteger returns 5755 when the property is missing or does not parse as an
        // int.
        return Integer.getInteger("pool.server.port", 5755);
    }

    @Override
    public int getAltPort() {
        return 5765;
    }

    @Override
    public String getAltHost() {
        return "192.168.1.80";
    }

    public void addGameListener(GameListener gameListener)
    {
        // Duplicates are judged by equals, so registering the same game listener twice still gives
        // one callback per event.
        if (!listeners.contains(gameListener))
            listeners.add(gameListener);
    }

    public void addReplayListener(ReplayListener replayListener)
    {
        // No duplicate check here, so a replay listener added twice is notified twice.
        replayListeners.add(replayListener);
    }

    public void sendWhitePos(Vect vect) {
        // Produces "g:pw:<x>:<y>", the same token layout the "pw" branch below reads back at
        // indexes 2 and 3.
        send("g:pw:" + vect.x + ":" + vect.y);
    }

    @Override
    public void handleCommand(String[] tokens) {

        // Every command is expected to carry at least two tokens, because each check reads
        // tokens[1].
        if (tokens[0].equals("re") && tokens[1].equals("submitted")) {
            PoolLog.logDebug("Server: replay submitted, " + replayListeners.size() + " listeners");
            for (ReplayListener replayListener: replayListeners)
                replayListener.onReplaySubmitted();
        }

        // The checks are separate ifs, but at most one matches because each compares tokens[1]
        // with a different literal.
        if (tokens[0].equals("g")) {
            if (tokens[1].equals("abort")) {
                for (GameListener gameListener: listeners)
                    gameListener.onAborted();
            }

            if (tokens[1].equals("kick")) {
                for (GameListener gameListener: listeners)
                    gameListener.onKicked();
            }

            if (tokens[1].equals("conlost")) {
                // Long.valueOf throws NumberFormatException on a non-numeric player id, and the
                // listeners are then not called.
                long pl = Long.valueOf(tokens[2]);
                for (GameListener gameListener: listeners)
                    gameListener.onConnectionLost(pl);
            }

            if (tokens[1].equals("st")) {
                long pl = Long.valueOf(tokens[2]);
                // Enum valueOf needs the exact constant name and throws IllegalArgumentException
                // for anything else.
                Game.Team team = Game.Team.valueOf(tokens[3]);
                for (GameListener gameListener: listeners)
                    gameListener.onTeamChanged(pl, team);
            }

            if (tokens[1].equals("m")) {
                // Expected layout: g, m, ball, start x, start y, power, direction x, direction y,
                // which is eight tokens in all.
                long ball = Long.valueOf(tokens[2]);
                float posx = Float.valueOf(tokens[3]);
                float posy = Float.valueOf(tokens[4]);
                float power = Float.valueOf(tokens[5]);
                float dirx = Float.valueOf(tokens[6]);
                float diry = Float.valueOf(tokens[7]);
                for (GameListener gameListener: listeners)
                    gameListener.onMove(new Vect(posx, posy), power, new Vect(dirx, diry));
            }

            if (tokens[1].equals("pw")) {
                float x = Float.valueOf(tokens[2]);
                float y = Float.valueOf(tokens[3]);
                for (GameListener gameListener: listeners)
                    gameListener.onWhitePos(new Vect(x, y));
            }

            if (tokens[1].equals("aim")) {
                // The angle comes first and the power second, and they are passed to onAim as its
                // angle and speed arguments.
                float angle = Float.valueOf(tokens[2]);
                float power = Float.valueOf(tokens[3]);
                for (GameListener gameListener: listeners)
                    gameListener.onAim(angle, power);
            }

            if (tokens[1].equals("currturn")) {
                long player = Long.valueOf(tokens[2]);
                for (GameListener gameListener: listeners)
                    gameListener.onTurnChanged(player);
            }
        }
    }

    public void removeGameListener(GameListener listener) {
        listeners.remove(listener);
    }

    public void removeReplayListener(ReplayListener replayListener) {
        replayListeners.remove(replayListener);
    }

    @Override
    public void handleOther(Object obj) {
        // Only table status packages are handled; any other object is silently ignored.
        if (obj instanceof TableStatusPkg) {
            TableStatusPkg tableStatus = (TableStatusPkg)obj;
            for (GameListener gameListener: listeners)
                gameListener.onTableStatus(tableStatus);
        }
    }
}
