/*
 * Composes and sends a mail, either as a new thread to a player or as a reply to an existing
 * thread. startNew and startReply both put the target id under EXTRA_TO and differ only in
 * EXTRA_NEW, which onServerReady reads back to choose the message type. Pressing Send shows a
 * "Sending..." dialog and sends one escaped command. The editor stays open until the server's
 * mail-sent notice reaches the registered listener, which closes the dialog and finishes the
 * activity.
 */
package com.zallevia.mpclient.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.zallevia.mpclient.AppResources.Ids;
import com.zallevia.mpclient.AppResources.Layouts;
import com.zallevia.mpclient.AppResources.Strings;
import com.zallevia.mpclient.activity.ServerActivity;
import com.zallevia.mpclient.activity.lobby.HeaderFragment;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.mpclient.mail.MailListener;
import com.zallevia.mpclient.net.MessageBuilder;

public class MailEditorActivity extends ServerActivity implements View.OnClickListener, MailListener
{	
	public static String EXTRA_NEW = "mail_new";
	public static String EXTRA_TO = "mailto";
	
	public static void startNew(Activity parent, int requestCode, long playerIdTo)
	{
		Intent intent = new Intent(parent, MailEditorActivity.class);		
		intent.putExtra(EXTRA_NEW, true);
		// For a new mail this id is a player id, not a thread id, yet it is still stored in the
		// threadId field.
		intent.putExtra(EXTRA_TO, playerIdTo);		
		parent.startActivityForResult(intent, requestCode);
	}

	public static void startReply(Activity parent, int requestCode, long threadId)
	{
		Intent intent = new Intent(parent, MailEditorActivity.class);		
		intent.putExtra(EXTRA_NEW, false);
		intent.putExtra(EXTRA_TO, threadId);
		parent.startActivityForResult(intent, requestCode);
	}

	/**
	 * Any mail-sent notice is taken as confirmation that the send went through. It is posted to the
	 * handler so the dialog and finish() run on the thread that created the handler.
	 */
	@Override
	public void onMailSent(long buddyId, long mailId, int folder)
	{

		handler.post(new Runnable(){
			@Override
			public void run()
			{
				if (sendingDialog != null && sendingDialog.isShowing())
					sendingDialog.cancel();
				finish();
			}
		});
	}
	@Override
	public void onNewMail(long mailId){}

	private BaseDialog sendingDialog;
	private boolean isNewThread = true;
	/**
	 * Holds either the recipient player id or the thread id, depending on isNewThread, and
	 * defaults to 0 when the extra is absent.
	 */
	private long threadId = -1;
	private Handler handler = new Handler();

	private EditText bodyField;
	private View sendButton;

	@Override
	protected int getLayoutId()
	{
		return Layouts.mail_editor;
	}
	
	@Override
	protected void onServerReady(Bundle savedInstanceState)
	{		
		Intent intent = this.getIntent();
		isNewThread = intent.getBooleanExtra(EXTRA_NEW, true);
		threadId = intent.getLongExtra(EXTRA_TO, 0);

		// Setup header
		HeaderFragment headerFrag = (HeaderFragment)this.getSupportFragmentManager().findFragmentById(Ids.frag_header);		
		headerFrag.setTitle("Mail");
		sendButton = headerFrag.addTextItem("Send", 0, this);
		sendButton.setOnClickListener(this);
		
		bodyField = (EditText)findViewById(Ids.edit);
		
		// Registering here is what lets onMailSent close the editor after a send. onServerDestroy
		// removes the registration.
		server.addMailListener(this);
	}
	
	@Override
	protected void onServerDestroy()
	{
		server.removeMailListener(this);
	}

	@Override
	public synchronized void onClick(View v)
	{
		// Sends only for a non-negative id and a non-empty body; any other tap is ignored without
		// feedback.
		if (v == sendButton && threadId >= 0 && bodyField.getText().length() > 0)
		{
			// The dialog is built once and reused on later presses. Its Cancel only closes the
			// dialog and does not stop a message already sent.
			if (sendingDialog == null)
			{
				sendingDialog = new BaseDialog(this, "Mail", "Sending...")
				{
					@Override
					public void onPositiveClick() {}
					@Override
					public void onNegativeClick(){
						cancel();
					}
				};				
				sendingDialog.setNegativeText(this.getResources().getString(Strings.btn_cancel));
			}
			sendingDialog.show();

			// Both branches build the same five fields (mail, send, a mode token, the id and the
			// escaped body) and differ only in the "new" or "resp" token.
			String message = bodyField.getText().toString();

			if (this.isNewThread)
			{
				server.send(new MessageBuilder()
					.appendEscaped("mail")
					.appendEscaped("send")
					.appendEscaped("new")
					.append(this.threadId)
					.appendEscaped(message)
					.toString());
			}
			else
			{
				server.send(new MessageBuilder()
					.appendEscaped("mail")
					.appendEscaped("send")
					.appendEscaped("resp")
					.append(this.threadId)
					.appendEscaped(message)
					.toString());
			}

		}
	}
}
