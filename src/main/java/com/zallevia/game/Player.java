/*
 * Holds one participant's id, name and per-game counters. Game reads and updates the public fields
 * directly: mStrikes on each shot, mAmountTimeExceed on timeouts and mTsTurnStarted when a turn
 * begins.
 */
package com.zallevia.game;

import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.PlayerInfo;

import java.io.Serializable;

public class Player implements Serializable {
    private static final long serialVersionUID = -3005532133328096723L;

    public final long mPlayerId;
    public Game.Team mTeam = null;
    public String mName = "Unnamed";
    public int mScore = 0;
    public int mStrikes = 0;
    // Amount of turns with exceeded time in a row
    public int mAmountTimeExceed = 0;
    /**
     * Milliseconds since the epoch, set by Game.setCurrentPlayer().
     */
    public long mTsTurnStarted = 0;
    /**
     * Stays -1 until setBotStrength() is called.
     */
    public int mBotStrength = -1;
    public Player(long playerId) {
        this.mPlayerId = playerId;
        PoolLog.logDebug("Player: new, id "+playerId);
    }
    public Player(long playerId, String name) {
        this.mPlayerId = playerId;
        this.mName = name;
    }
    public Player(PlayerInfo playerInfo) {
        this.mPlayerId = playerInfo.mPlayerId;
        this.mName = playerInfo.mPlayerName;
    }

    public void addScore(int gameScore) {
        this.mScore += gameScore;
    }
    public int getScore() {
        return this.mScore;
    }
    public void setBotStrength(int botStrength) {
        this.mBotStrength = botStrength;
    }
    public void setTeam(Game.Team team) {
        this.mTeam = team;
    }
}
