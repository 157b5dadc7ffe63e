/*
 * Immutable serializable request that adds an entry to the list identified by mListId.
 */
package com.zallevia.mpclient;

import com.zallevia.mpclient.list.ListEntry;

import java.io.Serializable;

public class ListEntryAddPkg implements Serializable {
	private static final long serialVersionUID = -7491015122945038662L;

	public final long mListId;
	/**
	 * Serializing this package needs the entry's runtime class to be Serializable.
	 */
	public final ListEntry mListEntry;
	
	public ListEntryAddPkg(long listId, ListEntry entry) {
		mListId = listId;
		mListEntry = entry;
	}
	
}
