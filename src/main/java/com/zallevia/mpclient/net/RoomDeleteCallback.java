package com.zallevia.mpclient.net;

/**
 * The callback for rooms deletion.
 */
public interface RoomDeleteCallback {

    /**
     * Signals a full refresh rather than one deleted room.
     */
    void onRefresh();

    void onRoomDeleted(long entryId);
}
