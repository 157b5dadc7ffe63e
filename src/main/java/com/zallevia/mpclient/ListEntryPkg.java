/*
 * Immutable serializable package that places an entry at a given index in the list identified by
 * mListId.
 */
package com.zallevia.mpclient;

import com.zallevia.mpclient.list.ListEntry;

import java.io.Serializable;

/**
 * Serializing it needs the entry's runtime class to be Serializable.
 */
public class ListEntryPkg implements Serializable {
	private static final long serialVersionUID = 2848893320397795034L;
	
	public final long mListId;
	public final ListEntry mListEntry;
	public final int mIndex;
	
	public ListEntryPkg(long listId, ListEntry entry, int index) {
		this.mListId = listId;
		this.mListEntry = entry;
		this.mIndex = index;
	}
}
