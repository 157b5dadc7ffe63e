package com.zallevia.mpclient.mail;

/**
 * Notified when a mail was sent and when a new mail arrives. The mail is identified by its id.
 */
public interface MailListener {
	public void onMailSent(long buddyId, long mailId, int folder);

	public void onNewMail(long mailId);
}
