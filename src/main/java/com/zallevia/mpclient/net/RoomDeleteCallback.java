package com.zallevia.mpclient.net;

/**
 * The callback for spectating a game.
 */
public interface RoomDeleteCallback {

    /**
     * Signals that the server could not let the player spectate.
     */
    void onSpectateFailed();

    void onSpectateRequested(long gameId);
}
