/*
 * Backs an Android list view with a thread-safe list of items. Callers add or remove items on any
 * thread, but the rows shown change only when postRefresh runs a rebuild on the given Handler. The
 * rebuild copies all items into a visible snapshot, uses the default item when there are none, and
 * notifies the view. Every read the view makes goes to that snapshot, and most methods synchronize
 * on the adapter so that the swap and the reads do not interleave.
 */
package com.zallevia.general;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListAdapter<E extends ListItem> extends BaseAdapter {

    private E selectedItem = null;
    /**
     * Snapshot read by the view. rebuildVisible replaces it whole instead of editing it.
     */
    private ArrayList<E> visibleItems = new ArrayList<E>();
    private CopyOnWriteArrayList<E> allItems = new CopyOnWriteArrayList<E>();

    private E defaultItem = null;

    private final Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            rebuildVisible();
        }
    };

    private final Runnable clearTask = new Runnable() {

        @Override
        public void run() {
            clearAndRebuild();
        }
    };

    private Handler handler;

    public ListAdapter(Handler handler) {
        this.handler = handler;
    }

    private final synchronized void rebuildVisible() {
        visibleItems = new ArrayList<E>(allItems);

        if (visibleItems.isEmpty()) {
            if (defaultItem != null) {
                visibleItems.add(defaultItem);
            }
        }
        notifyDataSetChanged();
    }

    private final synchronized void clearAndRebuild() {
        allItems.clear();

        rebuildVisible();
    }

    /**
     * Out-of-range positions are logged and return null instead of throwing.
     */
    public synchronized E getItemAt(int position) {
        if (position < 0 || position >= visibleItems.size()) {
            Logger.error("CListAdapter", "getItem index " + position + " out of bounds");

            return null;
        }

        return visibleItems.get(position);
    }

    public void postRefresh() {
        handler.post(refreshTask);
    }

    public synchronized void addItem(E listItem) {
        allItems.add(listItem);
    }

    public synchronized void clearItems() {
        allItems.clear();
    }

    public synchronized void removeItem(E listItem) {
        // A removed item stops being the selection.
        if (selectedItem == listItem) selectedItem = null;

        allItems.remove(listItem);
    }

    public void setDefaultItem(E item) {
        this.defaultItem = item;
    }

    @Override
    public synchronized int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public synchronized long getItemId(int position) {
        E item = getItemAt(position);

        return item != null ? item.getId() : -1;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {

        E item = getItemAt(position);

        if (item != null) {
            return item.getView();
        } else if (!visibleItems.isEmpty()) {
            Logger.error("CListAdapter", "could not get view for index " + position + ", return for index 0");
            return visibleItems.get(0).getView();
        }

        return null;
    }
}
