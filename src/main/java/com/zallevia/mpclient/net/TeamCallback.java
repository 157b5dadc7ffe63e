package com.zallevia.mpclient.net;

/**
 * The callback for tournaments.
 */
public interface TeamCallback {

    void onRefresh();

    /**
     * Passes the score, level, the time to the next level and the info text.
     */
    void onTournamentStats(int score, int level, int nextLevelIn, String info);

    void onTournamentWon(int level, int bonus);

    void onCountdown(int seconds);
}
