package com.zallevia.mpclient.net;

/**
 * The interface for game specific callbacks.
 */
public interface GameCallback {

    /**
     * Receives the id of the kicked player.
     */
    void onPlayerKicked(long id);

    void onStateChanged(int state);

    void onRoundChanged(int round);

    /**
     * Each game method passes only the new value.
     */
    void onTimeChanged(int time);

    void onMapChanged(int backgroundId);
}
