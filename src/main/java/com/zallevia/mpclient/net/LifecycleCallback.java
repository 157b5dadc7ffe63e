package com.zallevia.mpclient.net;

/**
 * Callback for the results of a reconnect request.
 */
public interface LifecycleCallback {

    /**
     * Paired with onReconnectSucceeded for reconnect events.
     */
    void onReconnectFailed();

    void onReconnectSucceeded();
}
