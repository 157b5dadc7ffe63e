package com.zallevia.mpclient.net;

import com.zallevia.mpclient.GameStartPkg;

/**
 * Game start callback.
 */
public interface GameStartCallback {

    /**
     * The return value tells whether the described game may start.
     */
    boolean canStartGame(GameStartPkg pkg);
}
