/*
 * Immutable serializable news row carrying a message, a URI string and a timestamp.
 */
package com.zallevia.mpclient;

import com.zallevia.mpclient.list.ListEntry;

import java.io.Serializable;

public class NewsItem implements ListEntry, Serializable {
	private static final long serialVersionUID = -2363326532711700905L;
	
	public final long mEntry;
	public final long mTsDate;
	public final String mMessage;
	public final String mUri;
	
	public NewsItem(long entry, long tsDate, String message, String uri) {
		this.mEntry = entry;
		this.mTsDate = tsDate;
		this.mMessage = message;
		this.mUri = uri;
	}

	/**
	 * Keyed by the entry number.
	 */
	@Override
	public long getId() {
		return mEntry;
	}

}
