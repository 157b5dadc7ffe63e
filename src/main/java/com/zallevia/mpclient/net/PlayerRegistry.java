/*
 * Stores four properties of players by id, each in its own LongMap, and tells every registered
 * PlayerListener after each set. Setters store first and then notify, so a listener reading the
 * registry in its callback sees the new value; they notify even when the value is unchanged.
 * Getters only read the maps.
 */
package com.zallevia.mpclient.net;

import android.graphics.Bitmap;

import com.zallevia.mpclient.Enums;
import com.shared.utils.collections.LongMap;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registry of players and their properties and listeners.
 */
public class PlayerRegistry {

    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback without
     * disturbing the loop in progress.
     */
    private CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    private LongMap<String> names = new LongMap<>();
    private LongMap<Integer> scores = new LongMap<>();
    private LongMap<Bitmap> avatars = new LongMap<>();
    private LongMap<Enums.PlayerStatus> statuses = new LongMap<>();

    /**
     * Get name property.
     */
    public String getName(long id) {

        return names.get(id);
    }

    /**
     * Listeners are kept and are not told of the clear.
     */
    public void clear() {

        names.clear();

        scores.clear();
        avatars.clear();
        statuses.clear();
    }

    public void setScore(long id, int score) {

        // set score
        scores.put(id, score);

        // callback listeners
        for (PlayerListener listener : listeners) {

            listener.onScoreChanged(id, score);
        }
    }

    public void setAvatar(long id, Bitmap avatar) {

        // set avatar
        avatars.put(id, avatar);

        // callback listeners
        for (PlayerListener listener : listeners) {

            listener.onAvatarChanged(id, avatar);
        }
    }

    public void setStatus(long id, Enums.PlayerStatus status) {

        // set status
        statuses.put(id, status);

        // callback listeners
        for (PlayerListener listener : listeners) {

            listener.onStatusChanged(id, status);
        }
    }

    public void setName(long id, String name) {

        // set name
        names.put(id, name);

        // callback listeners
        for (PlayerListener listener : listeners) {

            listener.onNameChanged(id, name);
        }
    }

    /**
     * Add a listener if not already in list.
     */
    public void addListener(PlayerListener listener) {

        // Adding the same listener twice keeps one copy, so it is notified once per change.
        if (!listeners.contains(listener)) {

            listeners.add(listener);
        }
    }

    /**
     * get score.
     */
    public int getScore(long id) {

        Integer result = scores.get(id);

        // The null check is needed because unboxing a missing score into int would throw.
        if (result != null) {

            return result;
        } else {

            // -1 indicates that no score is known
            return -1;
        }
    }

    /**
     * Remove listener.
     */
    public void removeListener(PlayerListener listener) {

        listeners.remove(listener);
    }

    /**
     * get avatar.
     */
    public Bitmap getAvatar(long id) {

        return avatars.get(id);
    }

    /**
     * get status.
     */
    public Enums.PlayerStatus getStatus(long id) {

        return statuses.get(id);
    }
}
