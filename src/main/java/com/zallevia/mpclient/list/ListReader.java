/*
 * Subscribes to one list on the server connection from construction until destroy, and keeps that
 * list's entry packages in order as the connection reports additions, removals and clears. These
 * single changes are stored without notifying anyone; listeners get the whole list only through
 * onEntriesLoaded, which load() also calls to push the current state to a newly added listener.
 */
package com.zallevia.mpclient.list;

import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the entries of one server list and passes them to its listeners.
 */
public class ListReader implements EntryListener {

    private final MPServer connection;
    private CopyOnWriteArrayList<ListRefreshListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This same list object is passed to listeners, so they also see later changes made here.
     */
    private CopyOnWriteArrayList<ListEntryPkg> entries = new CopyOnWriteArrayList<>();
    private final long listId;

    public ListReader(MPServer connection, long listId) {

        this.connection = connection;
        this.listId = listId;

        this.connection.addListListener(this);
        this.connection.subscribeList(this.listId);
    }

    /**
     * Destroy all.
     */
    public void destroy() {

        Logger.debug("ListReader: destroy for " + listId);

        connection.unsubscribeList(listId);
        connection.removeListListener(this);
    }

    @Override
    public synchronized void onEntryRemoved(long listId, long entryId) {

        for (ListEntryPkg entryPkg : entries) {

            // Removing inside the loop works because the copy-on-write list iterates a snapshot;
            // every package with that id is removed.
            if (entryPkg.mListEntry.getId() == entryId) {

                entries.remove(entryPkg);
            }
        }
    }

    /**
     * Adds a entry to list at the index given by the package.
     */
    @Override
    public synchronized void onEntryAdded(long listId, ListEntryPkg entryPkg) {

        if (entryPkg == null) {

            Logger.error("ListReader: tried add null in onEntryAdded()");
        } else {

            int index = entryPkg.mIndex;
            // An index equal to the size appends; e.g. with 3 entries an index of 7 or -1 becomes
            // 3, the end of the list.
            if (index < 0 || index > entries.size()) {

                Logger.error("ListReader: index has to be corrected from " + index + ", size " + entries.size());

                // fix bad index
                index = entries.size();

            }

            entries.add(index, entryPkg);
        }
    }

    /**
     * Add a listener.
     */
    public void addListener(ListRefreshListener listener) {

        listeners.add(listener);
    }

    @Override
    public boolean isRelevant(long listId) {

        return listId == this.listId;
    }

    /**
     * Load entries for current list.
     */
    public void load() {

        onEntriesLoaded(listId);
    }

    @Override
    public synchronized void onEntriesLoaded(long listId) {

        for (ListRefreshListener listener : listeners) {

            listener.onEntriesChanged(entries);
        }
    }

    /**
     * Remove a listener from list.
     */
    public void removeListener(ListRefreshListener listener) {

        listeners.remove(listener);
    }

    public long getListId() {

        return listId;
    }

    @Override
    public synchronized void onEntriesCleared(long listId) {

        entries.clear();
    }
}
