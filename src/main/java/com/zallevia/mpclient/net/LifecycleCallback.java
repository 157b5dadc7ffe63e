package com.zallevia.mpclient.net;

/**
 * Callback for lifecycle events.
 */
public interface LifecycleCallback {

    /**
     * Paired with onReconnectStarted for reconnect events.
     */
    void onReconnectFailed();

    void onReconnectStarted();
}
