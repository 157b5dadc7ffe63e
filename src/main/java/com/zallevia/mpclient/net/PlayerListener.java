/*
 * Receives each change of a player's score, avatar, status or name by player id, as called by
 * PlayerRegistry after it stores the new value.
 */
package com.zallevia.mpclient.net;

import android.graphics.Bitmap;

import com.zallevia.mpclient.Enums;

/**
 * The player listener interface.
 */
public interface PlayerListener {

    void onScoreChanged(long id, int score);

    void onAvatarChanged(long id, Bitmap avatar);

    void onStatusChanged(long id, Enums.PlayerStatus status);

    void onNameChanged(long id, String name);
}
