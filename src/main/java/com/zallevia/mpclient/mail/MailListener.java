package com.zallevia.mpclient.mail;

/**
 * Notified when a mail is moved to another folder or deleted. The mail is identified by its id.
 */
public interface MailListener {
	public void onMailMoved(long mailid, long threadid, int folder);

	public void onMailDeleted(long mailid);
}
