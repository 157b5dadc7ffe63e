package com.zallevia.mpclient.net;

/**
 * Callback for lifecycle events.
 */
public interface LifecycleCallback {

    /**
     * Paired with onStop for start and stop events.
     */
    void onStart();

    void onStop();
}
