package com.zallevia.mpclient.list;

import com.zallevia.mpclient.ListEntryPkg;

/**
 * The listener interface for list reader.
 */
public interface EntryListener {

    /**
     * Entry removed.
     */
    void onEntryRemoved(long listId, long entryId);

    /**
     * Entry added.
     */
    void onEntryAdded(long listId, ListEntryPkg e);

    /**
     * Is the reader relevant?.
     */
    boolean isRelevant(long listId);

    /**
     * Entries loaded.
     */
    void onEntriesLoaded(long listId);

    /**
     * Drops every entry of the given list.
     */
    void onEntriesCleared(long listId);
}
