package com.zallevia.mpclient.net;

/**
 * The challenge callback.
 */
public interface PlayerCallback {

    /**
     * Carries the challenging player's id together with name and info.
     */
    void onChallengeRequest(long id, String userName, String info);

    void onChallengeCancelled(long id);
}
