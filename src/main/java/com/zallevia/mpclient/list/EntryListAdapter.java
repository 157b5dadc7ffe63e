/*
 * Turns the entry packages of one server list into adapter entries with views and serves them to
 * an Android list view. The ListReader calls onEntriesChanged with its full package list; the
 * adapter reuses the entry already built for each known package, creates the rest through
 * createEntry, and keeps them in the reader's order in entries. That list reaches the view only
 * when refreshEntries runs as a task posted to the handler, copying it into visibleEntries, which
 * getCount and getView read. detach only stops updates, while destroy also ends the reader's
 * server subscription.
 */
package com.zallevia.mpclient.list;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ListAdapter implementation.
 */
public abstract class EntryListAdapter<E extends ListAdapterEntry> extends BaseAdapter implements ListRefreshListener {

    /**
     * Read by the view methods and changed only in refreshEntries on the handler, so the view sees
     * a new list together with notifyDataSetChanged.
     */
    private final CopyOnWriteArrayList<E> visibleEntries = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<E> entries = new CopyOnWriteArrayList<>();

    /**
     * Keyed by the package object, so a package that stays in the list keeps its entry and view
     * across updates.
     */
    private HashMap<ListEntryPkg, E> entryViews = new HashMap<>();
    private final Handler handler;
    private E selectedEntry;
    private E defaultEntry;
    private final ListReader reader;

    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {

            refreshEntries();
        }
    };

    /**
     * Constructor with reader.
     */
    public EntryListAdapter(Handler handler, ListReader reader) {

        this.handler = handler;
        this.reader = reader;

        // load() calls onEntriesChanged right away, so createEntry runs during this constructor,
        // before a subclass constructor body has run.
        this.reader.addListener(this);
        this.reader.load();
    }

    /**
     * Constructor with game server and list id.
     */
    public EntryListAdapter(MPServer mpSocket, Handler handler, long listId) {

        this(handler, new ListReader(mpSocket, listId));
    }

    /**
     * Build the visible list and notify the views.
     */
    private synchronized void refreshEntries() {

        // all entries are visible
        visibleEntries.clear();
        visibleEntries.addAll(entries);

        // have an empty entry?
        if (visibleEntries.size() <= 0 && defaultEntry != null) {

            visibleEntries.add(defaultEntry);
        }

        // notify
        notifyDataSetChanged();
    }

    /**
     * Get entry by index.
     */
    public synchronized E getEntry(int index) {

        return visibleEntries.get(index);
    }

    /**
     * Find entry by its id.
     */
    public synchronized E findEntryById(long id) {

        for (E entry : entries) {

            if (entry.getId() == id) {

                return entry;
            }
        }

        return null;
    }

    /**
     * Destroy all.
     */
    public synchronized void destroy() {

        Logger.debug("ListAdapter: destroy for " + reader.getListId());

        // detach reader
        reader.removeListener(this);
        reader.destroy();
    }

    public void setDefaultEntry(E defaultEntry) {

        this.defaultEntry = defaultEntry;
    }

    @Override
    public synchronized void onEntriesChanged(CopyOnWriteArrayList<ListEntryPkg> entryPkgList) {

        // change entries
        entries.clear();

        // delete non existing entries from views
        ArrayList<ListEntryPkg> copy = new ArrayList<>(entryViews.keySet());

        for (ListEntryPkg pkg : copy) {

            if (!entryPkgList.contains(pkg)) {

                // delete entry in view
                E entry = entryViews.remove(pkg);

                // error
                if (entry == null) {

                    Logger.error("ListAdapter: error deleting view for entry " + pkg.mListEntry.getId());
                }
            }
        }

        // update adapter
        for (ListEntryPkg pkg : entryPkgList) {

            // found?
            if (entryViews.containsKey(pkg)) {

                E adapterEntry = entryViews.get(pkg);
                entries.add(adapterEntry);
            } else {

                // create new view
                E entry = (E) createEntry(pkg);

                // A skipped package is not put in the map, so createEntry is tried again for it on
                // the next change.
                if (entry == null) {

                    Logger.error("ListAdapter: onLoadItem() returned null, skip it");
                    continue;
                }

                if (entry.getView() == null) {

                    Logger.error("ListAdapter: view is null for entry!");
                    continue;
                }

                // register entry
                entryViews.put(pkg, entry);

                entries.add(entry);
            }
        }

        // refresh views
        scheduleRefresh();
    }

    public abstract ListAdapterEntry createEntry(ListEntryPkg e);

    /**
     * Destroy all without destroying the views.
     */
    public synchronized void detach() {

        // Unlike destroy, the reader stays subscribed on the server, so another listener can keep
        // using it.
        Logger.debug("ListAdapter: destroyAdapter for " + reader.getListId());

        // detach reader
        reader.removeListener(this);
    }

    public void setSelected(int position) {

        if (selectedEntry != null) {

            selectedEntry.getView().setBackgroundColor(Color.TRANSPARENT);
        }

        // getEntry reads visibleEntries, so the position is a row of the shown list, including the
        // default entry.
        E entry = getEntry(position);
        if (entry != null) {

            entry.getView().setBackgroundColor(Color.parseColor("#d67330"));
        }

        selectedEntry = entry;

        scheduleRefresh();
    }

    /**
     * Posting keeps refreshEntries on the handler's thread; each post queues one more run of the
     * same task.
     */
    public synchronized void scheduleRefresh() {

        handler.post(refreshTask);
    }

    public synchronized ListAdapterEntry[] getEntries() {

        return entries.toArray(new ListAdapterEntry[entries.size()]);
    }

    public E getSelected() {

        return selectedEntry;
    }

    @Override
    public int getCount() {

        return visibleEntries.size();
    }

    @Override
    public Object getItem(int position) {

        return getEntry(position);
    }

    @Override
    public synchronized long getItemId(int position) {

        // Returns -1 for a position past the end instead of throwing.
        return visibleEntries.size() > position ? visibleEntries.get(position).getId() : -1;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {

        return visibleEntries.get(position).getView();
    }
}
