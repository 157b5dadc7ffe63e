package com.zallevia.mpclient.net;

import com.zallevia.mpclient.LabeledKey;

/**
 * The callback interface for player changes.
 */
public interface PlayersCallback {

    /**
     * Receives the id of the room entry that closed.
     */
    void onRoomClosed(long entryId);

    void onPlayersUpdated(LabeledKey[] playersEntry);
}
