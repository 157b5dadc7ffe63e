/*
 * Builds and handles one mail row. inflate or inflateEmpty must run before getView, since itemView
 * stays null until then. inflate fills the name, date and message from the Mail and hooks up touch
 * handling. Touches on the row mark the mail read and open it through the listener, while touches
 * on the checkbox toggle the selection and report it.
 */
package com.zallevia.mpclient.activity.mail;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zallevia.general.TimeFormat;
import com.zallevia.mpclient.AppResources.Colors;
import com.zallevia.mpclient.AppResources.Ids;
import com.zallevia.mpclient.AppResources.Layouts;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.mail.Mail;

public class MailListItem implements View.OnTouchListener, ListAdapterEntry
{
	private TextView nameView;
	private TextView dateView;	
	private TextView messageView;
	private CheckBox checkBox;
	private View itemView;
	
	private Context context;
	private final Mail mail;	
	private MailListener listener;
	
	public MailListItem(Context context, MailListener listener, Mail mail)
	{
		this.context = context;
		this.listener = listener;
		
		this.mail = mail;
	}

	public void inflateEmpty()
	{
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		itemView = vi.inflate(Layouts.listrow_mail_empty, null);		
	}
	
	public void inflate(boolean useCheckBox)
	{
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		itemView = vi.inflate(useCheckBox?Layouts.listrow_mail_folder:Layouts.listrow_mail, null);
		
		checkBox  = (CheckBox) itemView.findViewById(Ids.cb_select);
		nameView  = (TextView) itemView.findViewById(Ids.txt_name);
		dateView  = (TextView) itemView.findViewById(Ids.txt_date);
		messageView  = (TextView) itemView.findViewById(Ids.txt_message);
		
		//Set text name and state		
		nameView.setText(mail.mPlayerName);
		dateView.setText(TimeFormat.formatDateTime(mail.mTs));
				
		// Preview cut: a 120-character message becomes its first 90 characters plus "...", 93 in
		// all. The cut is written back into the Mail, so later readers of mMessage see the
		// shortened text.
		if (useCheckBox && mail.mMessage.length() > 90)
			mail.setMessage(mail.mMessage.substring(0, 90) + "...");
		
		messageView.setText(mail.mMessage);
		
		// Unread mail is shown in bold until the row is pressed.
		if (!mail.mRead)
			messageView.setTypeface(Typeface.DEFAULT_BOLD);
		
		if (checkBox != null)
			checkBox.setOnTouchListener(this);
		
		itemView.setOnTouchListener(this);
	}
	
	
	@Override
	public long getId()
	{
		return mail.mMailId;
	}
	
	@Override
	public View getView()
	{
		return itemView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{		
		if (v == itemView)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				itemView.setBackgroundColor(this.context.getResources().getColor(Colors.listrow_selected));
				if (!mail.mRead)
				{
					this.messageView.setTypeface(Typeface.DEFAULT);
					// Marks the mail read only in the local Mail object; no message goes to the
					// server here.
					mail.setRead(true);
				}					
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				itemView.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
				// Only a completed tap opens the mail; a cancelled gesture just clears the
				// highlight.
				if (event.getAction() == MotionEvent.ACTION_UP)
					this.listener.onMailOpen(this.mail);
			}				
			
			// Returning true consumes the gesture, which is needed to keep receiving the ACTION_UP
			// that follows ACTION_DOWN.
			return true;
		}
		else if (v == checkBox)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Because the touch is consumed, the checkbox does not toggle itself, so the
				// toggle is done here and the new state is passed on.
				checkBox.setChecked(!checkBox.isChecked());
				this.listener.onMailSelectionChanged(mail, checkBox.isChecked());
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}
}
