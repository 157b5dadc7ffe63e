package com.zallevia.mpclient.net;

/**
 * The callback for game play.
 */
public interface TeamCallback {

    void onRefresh();

    /**
     * Passes the sender, team, flags and text of one message.
     */
    void onMessage(int playerId, int teamId, int flags, String text);

    void onTeamChanged(int distance, int flags);

    void onCountdown(int playerId);
}
