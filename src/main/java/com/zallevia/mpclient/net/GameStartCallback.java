package com.zallevia.mpclient.net;

import com.zallevia.mpclient.GameStartPkg;

/**
 * Game start callback.
 */
public interface GameStartCallback {

    /**
     * Returns true when this listener took the start, which stops passing it to further
     * listeners.
     */
    boolean onGameStart(GameStartPkg pkg);
}
