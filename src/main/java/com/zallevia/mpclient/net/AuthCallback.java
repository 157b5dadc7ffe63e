package com.zallevia.mpclient.net;

import com.zallevia.mpclient.AuthRespPkg;

/**
 * The authentification callback.
 */
public interface AuthCallback {

    /**
     * Receives the server's answer to an authentication request.
     */
    void onAuthResponse(AuthRespPkg response);

    /**
     * Receives the lowest client version code the server accepts.
     */
    void onMinVersion(int minVersion);

    void onConnected();

    void onDisconnected();
}
