/*
 * Receives the full, ordered package list of one list reader each time that reader reports its
 * entries as loaded.
 */
package com.zallevia.mpclient.list;

import com.zallevia.mpclient.ListEntryPkg;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listener for list changes.
 */
public interface ListRefreshListener {

    void onEntriesChanged(CopyOnWriteArrayList<ListEntryPkg> entries);
}
