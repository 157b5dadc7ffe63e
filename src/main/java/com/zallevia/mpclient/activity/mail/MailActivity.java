/*
 * Displays a single mail thread. start puts the thread id into the intent, and onServerReady reads
 * it back and adds a Respond item to the header. For an id of zero or more it attaches an adapter
 * and asks the server for that thread with a "mail:thread:<id>" message. Respond opens the editor
 * in reply mode for the same thread, and onServerDestroy tears the adapter down.
 */
package com.zallevia.mpclient.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.zallevia.mpclient.AppResources.Ids;
import com.zallevia.mpclient.AppResources.Layouts;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.activity.ServerActivity;
import com.zallevia.mpclient.activity.lobby.HeaderFragment;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.mail.Mail;
import com.zallevia.mpclient.util.ContentFilters;

public class MailActivity extends ServerActivity implements View.OnClickListener, MailListener
{
	public static void start(Activity parent, long threadId)
	{
		Intent intent = new Intent(parent, MailActivity.class);
		intent.putExtra("mailthreadid", threadId);
		parent.startActivity(intent);
	}
	
	private ListView listView;
	private View respondButton;
	private MailListener listener;
	private Handler handler = new Handler();
	/**
	 * Stays -1 when the intent carries no id, and any negative value skips both the adapter and
	 * the thread request.
	 */
	private long threadId  = -1;
	private EntryListAdapter<MailListItem> adapter = null;
	
	@Override
	protected int getLayoutId()
	{
		return Layouts.mail;
	}
	
	@Override
	protected void onServerReady(Bundle savedInstanceState)
	{
		listener = this;
		
		listView = (ListView)findViewById(Ids.list);
		
		//Unpack intent
		Intent intent = this.getIntent();
		threadId = intent.getLongExtra("mailthreadid", -1);

		// Setup header
		HeaderFragment headerFrag = (HeaderFragment)this.getSupportFragmentManager().findFragmentById(Ids.frag_header);		

		headerFrag.setTitle("Mail");
		respondButton = headerFrag.addTextItem("Respond", 0, this);

		if (threadId >= 0)
		{
			//Setup adapter	
			adapter = new EntryListAdapter<MailListItem>(server, handler, -13)
			{
				public MailListItem toMailItem(ListEntryPkg entryPkg)
				{
					Mail mail = (Mail)entryPkg.mListEntry;

					// Censoring rewrites the message on the Mail object itself before the row is
					// built from it.
					if (MailActivity.this.server.isChatFilter())
						mail.setMessage(com.shared.lib.util.TextFilter.censor(ContentFilters.bannedWords, mail.mMessage));

					MailListItem item = new MailListItem(MailActivity.this.clientApp, MailActivity.this.listener, mail);
					// false picks the row layout without a checkbox and leaves the message at full
					// length.
					item.inflate(false);
					return item;
				}

				@Override
				public ListAdapterEntry createEntry(ListEntryPkg entryPkg)
				{
					return toMailItem(entryPkg);
				}
			};

			listView.setAdapter(adapter);

			//Request the specified thread
			server.send("mail:thread:" + threadId);			
		}
	}
	
	@Override
	protected void onServerDestroy()
	{
		if (adapter != null)
			adapter.destroy();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == respondButton)
		{
			// Passes the current threadId, which is -1 if the intent had none; the editor's own
			// check then refuses to send.
			MailEditorActivity.startReply(this, 1, threadId);
		}
	}
	
	/**
	 * Both callbacks are empty, so a row in the thread view only shows its own highlight and read
	 * marking when touched.
	 */
	@Override
	public void onMailSelectionChanged(Mail mail, boolean isSelected){}
	@Override
	public void onMailOpen(Mail mail){}
}
