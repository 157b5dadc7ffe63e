package com.zallevia.mpclient.net;

/**
 * The callback interface for a player's games graph.
 */
public interface RoomCallback {

    /**
     * Signals that all values of the graph were sent.
     */
    void onGraphComplete();

    /**
     * Called with the time and the value of one point.
     */
    void onGraphValue(long time, long value);
}
