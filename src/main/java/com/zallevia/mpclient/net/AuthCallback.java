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
     * Receives a numeric error code instead of a response package.
     */
    void onAuthError(int errorCode);

    void onConnected();

    void onDisconnected();
}
