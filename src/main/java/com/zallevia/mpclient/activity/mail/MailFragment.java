/*
 * Lists the mail folder with multi-select. initViews wires the buttons and obtains a list reader.
 * It wraps the reader in an adapter that turns each entry into a checkbox row, then asks the
 * server for folder 1. Rows report back through the MailListener callbacks: opening starts
 * MailActivity for the mail's thread, and selection changes update selectedMails, which drives the
 * footer's visibility and the delete and spam actions. The adapter is destroyed when the server
 * view is torn down.
 */
package com.zallevia.mpclient.activity.mail;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zallevia.mpclient.AppResources.Ids;
import com.zallevia.mpclient.AppResources.Layouts;
import com.zallevia.mpclient.AppResources.Strings;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.list.ListFragment;
import com.zallevia.mpclient.list.ListReader;
import com.zallevia.mpclient.mail.Mail;
import com.zallevia.mpclient.util.ContentFilters;
import com.zallevia.mpclient.util.Logger;

import java.util.Vector;

public class MailFragment extends ServerFragment implements View.OnClickListener, MailListener
{
	private EntryListAdapter<MailListItem> listAdapter;	
	private ListView listView;
	private LinearLayout footerLayout;
	private MailListener listener;
	
	/**
	 * Selected mails in the order they were ticked. onMailSelectionChanged keeps them free of
	 * duplicates, and each delete or spam action empties the list.
	 */
	private Vector<Mail> selectedMails = new Vector<Mail>();
	private Button deleteButton;
	private Button spamButton;
	
	@Override
	protected int getLayoutId()
	{
		return Layouts.frag_mail;
	}
	
	@Override
	protected void initServerData()
	{
	}
		
	@Override
	protected void onServerDestroyView()
	{
		if (listAdapter != null)
			listAdapter.destroy();
	}

	@Override
	public void onMailOpen(Mail mail)
	{
		MailActivity.start(serverActivity, mail.mThreadId);
	}

	@Override
	public synchronized void onMailSelectionChanged(Mail mail, boolean isSelected)
	{
		// The contains check stops a repeated select from adding the same mail twice.
		if (isSelected && !selectedMails.contains(mail))
			selectedMails.add(mail);
		
		if (!isSelected)
			selectedMails.remove(mail);
		
		listView.postInvalidate();
		updateFooterVisibility();
	}
	
	@Override
	protected void initViews(View view)
	{
		listener = this;
		
		footerLayout = (LinearLayout)view.findViewById(Ids.footer);
		listView = (ListView)view.findViewById(Ids.list);
		deleteButton = (Button)view.findViewById(Ids.btn_delete);
		spamButton = (Button)view.findViewById(Ids.btn_spam);
		
		deleteButton.setOnClickListener(this);
		spamButton.setOnClickListener(this);
				
		// The reader is kept in a retained fragment under this tag, so a recreated view can reuse
		// it instead of building a new one.
		ListFragment retainFrag = (ListFragment)this.getFragmentManager().findFragmentByTag("mail_folder_retain");		
		ListReader reader = null;
		
		if (retainFrag != null && retainFrag.getReader() != null)
		{
			reader = retainFrag.getReader();
		}
		else
		{
			if (retainFrag != null)
				Logger.error("MailFragment: retrainFrag exist, but reader null");
			reader = new ListReader(server, -12);
			
			// The new reader is stored in a fragment only when that fragment is created here; an
			// existing fragment without a reader keeps none.
			if (retainFrag == null)
			{
				retainFrag = new ListFragment();
				retainFrag.showIn(this, "mail_folder_retain");
				retainFrag.setReader(reader);
			}
		}

		listAdapter = new EntryListAdapter<MailListItem>(handler, reader) 
		{
			public MailListItem toMailItem(ListEntryPkg entryPkg)
			{
				Mail mail = (Mail) entryPkg.mListEntry;

				if (MailFragment.this.server.isChatFilter())
					mail.setMessage(com.shared.lib.util.TextFilter.censor(ContentFilters.bannedWords,mail.mMessage));

				MailListItem item = new MailListItem(MailFragment.this.clientApp, MailFragment.this.listener, mail);
				// true picks the folder layout with a checkbox and cuts long messages down to a
				// preview.
				item.inflate(true);
				return item;
			}
			
			@Override
			public ListAdapterEntry createEntry(ListEntryPkg entryPkg)
			{
				return toMailItem(entryPkg);
			}			
		};
		
		// A placeholder row, built from an empty Mail and inflated with the empty layout, is set
		// as the adapter's default entry.
		MailListItem emptyItem = new MailListItem(clientApp, listener, new Mail(0, 0, "", ""));
		emptyItem.inflateEmpty();
		listAdapter.setDefaultEntry(emptyItem);
		
		listView.setAdapter(listAdapter);
		listAdapter.scheduleRefresh();		
		server.send("mail:folder:1");
	}
	
	@Override
	public synchronized void onClick(View v)
	{
		if (v == deleteButton)
		{
			deleteSelectedThreads();
			selectedMails.clear();
			updateFooterVisibility();
		}
		
		if (v == spamButton)
		{
			// Ignore the senders, but never the own player
			for (Mail mail : selectedMails)
				if (mail.mPlayerId !=  server.getGuid()) 
					server.addIgnore(mail.mPlayerId);
			
			deleteSelectedThreads();
			selectedMails.clear();
			
			Toast toast = Toast.makeText(serverActivity, this.getResources().getString(Strings.ignore_added), Toast.LENGTH_LONG);
			toast.show();
			
			updateFooterVisibility();
		}
	}
	
	private void deleteSelectedThreads()
	{
		for (Mail mail : selectedMails)
		{
			// Sends one delete command per selected mail, so two selected mails of the same thread
			// send the same command twice.
			server.send("mail:delthread:" + mail.mThreadId);
		}
	}
	
	private void updateFooterVisibility()
	{
		if (selectedMails.size() > 0)
		{			
			footerLayout.setVisibility(View.VISIBLE);
		}
		else
		{			
			footerLayout.setVisibility(View.GONE);
		}
	}
}
