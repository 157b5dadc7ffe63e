package com.zallevia.mpclient.net;

/**
 * The room callback interface.
 */
public interface RoomCallback {

    /**
     * Signals that room data changed, without details.
     */
    void onUpdate();

    /**
     * Called with the entry id and the value passed as removed.
     */
    void onEntryChanged(long entryId, long removed);
}
