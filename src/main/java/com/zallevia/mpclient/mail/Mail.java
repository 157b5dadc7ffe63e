/*
 * Holds one mail entry: fixed ids, timestamp, sender id and folder count, plus a sender name,
 * message text and read flag that can change later. The short constructor stamps the current time,
 * uses a folder count of 0 and a sender id of -1.
 */
package com.zallevia.mpclient.mail;

import com.zallevia.mpclient.list.ListEntry;

import java.io.Serializable;

public class Mail implements ListEntry, Serializable {

	private static final long serialVersionUID = -8226431590351360903L;

	public static final int FOLDER_INBOX = 1;
	public static final int FOLDER_OUTBOX = 2;

	public final long mMailId;
	public final long mThreadId;
	public final long mTs;
	public final long mPlayerId;
	public String mPlayerName;
	public String mMessage;
	public boolean mRead;
	public final int mFolderCount;

	public Mail(long mailId, long threadId, long ts, int folderCount, long playerId, String playerName, String message) {
		// The read flag always starts false, whichever constructor is used.
		mRead = false;
		mMailId = mailId;
		mTs = ts;
		mThreadId = threadId;
		mPlayerId = playerId;
		mPlayerName = playerName;
		mMessage = message;
		mFolderCount = folderCount;
	}

	public Mail(long mailId, long threadId, String playerName, String message) {
		this(mailId, threadId, System.currentTimeMillis(), 0, -1L, playerName, message);
	}

	@Override
	public Mail clone() {
		// The copy does not carry over mRead: it starts unread even if this mail was read, because
		// the full constructor resets the flag.
		return new Mail(mMailId, mThreadId, mTs, mFolderCount, mPlayerId, mPlayerName, mMessage);
	}

	@Override
	public long getId() {
		return mMailId;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public void setRead(boolean read) {
		mRead = read;
	}

	public void setSenderName(String playerName) {
		mPlayerName = playerName;
	}
}
