package com.zallevia.mpclient.net;

/**
 * The player callback.
 */
public interface PlayerCallback {

    /**
     * Carries one player's id together with name and country.
     */
    void onPlayerInfo(long id, String userName, String country);

    void onPlayerLeft(long id);
}
