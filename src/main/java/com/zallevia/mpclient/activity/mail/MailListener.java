/*
 * Row callbacks for opening a mail and changing its selection.
 */
package com.zallevia.mpclient.activity.mail;

import com.zallevia.mpclient.mail.Mail;

public interface MailListener
{
	public void onMailOpen(Mail mail);
    public void onMailSelectionChanged(Mail mail, boolean isSelected);
}
