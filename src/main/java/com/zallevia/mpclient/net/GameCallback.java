package com.zallevia.mpclient.net;

/**
 * The interface for the server's statistics ("stats" messages).
 */
public interface GameCallback {

    /**
     * Receives the number of games played.
     */
    void onGamesPlayed(long count);

    void onGamesRunning(int count);

    void onPlayersOnline(int count);

    /**
     * Each statistics method passes only the new value.
     */
    void onPlayersPlaying(int count);

    void onPlayersChatting(int count);
}
