/*
 * Single callback, fired when the server reports a submitted replay.
 */
package com.zallevia.net;

public interface ReplayListener {
    void onReplaySubmitted();
}
