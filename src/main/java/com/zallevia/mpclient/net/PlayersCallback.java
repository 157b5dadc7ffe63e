package com.zallevia.mpclient.net;

import com.zallevia.mpclient.LabeledKey;

/**
 * The callback interface for the rooms.
 */
public interface PlayersCallback {

    /**
     * Receives the id of the room joined.
     */
    void onRoomJoined(long roomId);

    void onRoomList(LabeledKey[] rooms);
}
