/*
 * Shows the server's chat: a bar of channel tabs, a message list for the active channel and an
 * input box with a send button. Channel events from the ChatManager arrive through the
 * ChatListener callbacks and are posted to handler, and they add, rename, close or notify tabs. At
 * most three tabs sit in tabLayout and the rest go to hiddenTabs, which are reached through the
 * dropdown dialog. Activating a tab reloads its messages from the manager, and new messages for
 * the active channel are appended directly. Most tab methods are synchronized on the fragment so
 * the two tab lists and activeTab change together.
 */
package com.zallevia.mpclient.activity.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zallevia.general.ListAdapter;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.activity.lobby.PlayerItem;
import com.zallevia.mpclient.chat.ChatChannel;
import com.zallevia.mpclient.chat.ChatListener;
import com.zallevia.mpclient.chat.ChatManager;
import com.zallevia.mpclient.chat.ChatMessage;
import com.zallevia.mpclient.util.Logger;
import com.shared.utils.collections.LongMap;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChatFragment extends ServerFragment 
		implements 
				View.OnTouchListener, 
				AbsListView.OnScrollListener, 
				AdapterView.OnItemLongClickListener,
				ChatListener {

	private Button			sendButton;
	private EditText		messageInput;
	private LinearLayout	tabLayout;
	private ImageView		dropdownButton;
	private ImageView		closeTabButton;
	
	private ListView						listView;
	private ListAdapter<ChatItem>			messageAdapter;
	private ChatManager						channelManager;
	
	/**
	 * True while the list is scrolled to its last row; onScroll keeps it current, and onMessage
	 * follows new rows only while it is set.
	 */
	private boolean							autoScroll = true;
	private ChatTab							activeTab = null;
	/**
	 * Tabs shown in tabLayout, in bar order; activateTabAt indexes into this list.
	 */
	private CopyOnWriteArrayList<ChatTab>	visibleTabs = new CopyOnWriteArrayList<ChatTab>();
	/**
	 * Tabs that did not fit in the bar; showHiddenTabs lists them in this order and closeTab
	 * promotes index 0 first.
	 */
	private CopyOnWriteArrayList<ChatTab>	hiddenTabs = new CopyOnWriteArrayList<ChatTab>();
	/**
	 * Channel names by id, kept after a tab closes so a later message for that channel can reopen
	 * its tab with the right name.
	 */
	private LongMap<String>					channelNames = new LongMap<String>();
	
	

	
	
	/*
	 * Channels/tabs
	 */	
	//restore tabs from the chat manager's channel list
	private synchronized void restoreTabs(){
		ChatTab tab;
		for(ChatChannel chan : channelManager.getChannels()){
			// Every channel gets a tab, and hidden channels start in the notified state.
			tab = addTab(chan.chanId, chan.descr);
			if(chan.isHidden())	tab.notifyTab();
		}
		
		// A current channel of 0 counts as none, so the first visible tab is activated instead.
		if(channelManager.getCurrentChannel() != 0)	activateChannel(channelManager.getCurrentChannel());
		else										activateTabAt(0);
	}


	//menu with hidden tabs
	private synchronized void showHiddenTabs(){
		int size = hiddenTabs.size();
		if(size <= 0) return;
		
		CharSequence[] tabNames = new CharSequence[size];
		// Final so the dialog's click listener can map the chosen row index back to a channel id.
		final long[] chanIds = new long[size];
		ChatTab tab;
		
		//collect name and channel id for each tab in list
		for(int i = 0; i < size; i++){
			tab = hiddenTabs.get(i);
			tabNames[i] = tab.getName();
			chanIds[i] = tab.getId();
			// Marks hidden tabs that have unseen activity, for example "Trade (!)".
			if(tab.isNotified()) tabNames[i] += " (!)";
		}
		
		//create dialog with tab-names as alternatives
		AlertDialog.Builder builder = new AlertDialog.Builder(serverActivity);
		builder.setItems(tabNames, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int tabIndex) {
				// Activating a hidden tab leaves it in hiddenTabs; it only becomes the active
				// channel.
				activateChannel(chanIds[tabIndex]);
			}
		});
		
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	
	
	/*
	 * Tabs
	 */
	//creates a tab in the tab-bar for a specific channel
	private synchronized ChatTab addTab(long chanId, String channelName){
		ChatTab tab = new ChatTab(serverActivity, chanId, channelName);
		tab.getView().setOnTouchListener(this);
		

		// The bar holds three tabs, so a fourth tab goes to hiddenTabs and the dropdown icon
		// changes to signal it.
		if(tabLayout.getChildCount() < 3){
			tabLayout.addView(tab.getView());
			visibleTabs.add(tab);
		}
		else{
			hiddenTabs.add(tab);
			tab.notifyTab();
			setDropdownNotify();
		}
		
		channelNames.put(chanId, channelName);
		
		return tab;
    }
	
	
	//updates tab after channel rename
	private synchronized void updateTab(long chanIdOld, long chanIdNew, String descr){
		ChatTab tab = findTab(chanIdOld);
		if(tab != null){
			Logger.debug("ChatAct: update tab " + tab.getName() + " to: id " + tab.getId() + " " + tab.getName() );
			// The tab is looked up by the old id but keeps the new one; the channelNames entry for
			// the old id stays in place.
			tab.setId(chanIdNew);
			tab.setName(descr);
			channelNames.put(chanIdNew, descr);
		}
		else Logger.error("ChatAct: update tab id " + chanIdOld + " not found");
	}
	
	
	
	//update tab that chat is active for the channel
	private synchronized void activateTab(ChatTab tab){
		// Re-selecting the active tab would reload its messages, so it returns early.
		if(activeTab == tab) return;
		for(ChatTab t : visibleTabs) 	if(t != tab) t.unselect();
		for(ChatTab t : hiddenTabs) 	if(t != tab) t.unselect();
		loadMessages(tab.getId());
		tab.select();
		activeTab = tab;
		// The manager's current channel is updated so restoreTabs can come back to this channel
		// later.
		channelManager.setCurrentChannel(false, tab.getId());
		
		Logger.debug("ChatAct: tab " + tab.getName() + " active chan (" + tab.getId() + ")");
	}
	
	
	
	//update icon to show if hidden tabs exist
	private void updateDropdownIcon(){
		handler.post(new Runnable(){
			public void run(){
				// Shows whether any hidden tabs exist; this also replaces the notify icon set by
				// setDropdownNotify.
				if(hiddenTabs.size() > 0)
					dropdownButton.setImageResource(AppResources.Drawables.chat_dropdown_active);
				else
					dropdownButton.setImageResource(AppResources.Drawables.chat_dropdown_inactive);
			}
		});
	}
	
	
	//closes a tab for a specific channel (also leaves the channel)
	private synchronized void closeTab(ChatTab tab){
		Logger.debug("ChatAct: close tab " + tab.getId());
		
		//remove tab
		visibleTabs.remove(tab);
		hiddenTabs.remove(tab);
		tabLayout.removeView(tab.getView());
		// Besides closing the tab, this tells the manager to leave the channel.
		channelManager.leaveChannel(server, tab.getId());
		
		//add from invisible tabs if any exist
		if(visibleTabs.size() < 3 && hiddenTabs.size() > 0){
			ChatTab first = hiddenTabs.get(0);
			visibleTabs.add(first);
			hiddenTabs.remove(first);
			tabLayout.addView(first.getView());
		}
		
		updateDropdownIcon();
	}
	
	
	
	//activate the tab on the given index in all visible tabs
	private synchronized void activateTabAt(int index){
		// An empty bar (for example with no channels at restore) just logs and activates nothing.
		if(index < 0 || index >= visibleTabs.size()){
			Logger.error("ChatFrag: tried activate index out of bounds"); 
			return;
		}
		
		ChatTab tab = visibleTabs.get(index);
		if(tab != null){
			activateTab(tab);
		} else{
			Logger.error("ChatFrag: tried activate null tab");
		}
	}
	
	
	
	//activate the tab open for the given channel
	private synchronized void activateChannel(long chanId){
		for(ChatTab tab : hiddenTabs){
			if(tab.getId() == chanId){
				activateTab(tab);
				return;
			}
		}
		
		for(ChatTab tab : visibleTabs){
			if(tab.getId() == chanId){
				activateTab(tab);
				return;
			}
		}
	}
	
	
	
	//load messages from the chat manager
	private void loadMessages(final long chanId){
		new AsyncTask<Void, Void, Object>(){
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				// The list is cleared before loading, so rows from the previous channel do not mix
				// with the new ones.
				messageAdapter.clearItems();
			}
			
			protected Void loadItems(Void... params){
				CopyOnWriteArrayList<ChatMessage> messageList = channelManager.getMessages(chanId);
				ChatItem item;

				if(messageList != null){
					for(ChatMessage msg : messageList){
						// Rows are rebuilt from the manager's stored messages, so their time
						// stamps show the load time.
						item = new ChatItem(chanId, msg.senderId, msg.sender, msg.text);
						item.createView(serverActivity);
						messageAdapter.addItem(item);
					}
				}
				return null;
			}
			
			@Override
			protected Object doInBackground(Void... params){
				return loadItems(params);
			}
			
			@Override
			protected void onPostExecute(Object result){
				super.onPostExecute(result);
				messageAdapter.postRefresh();
				
				//scroll to bottom
				int count = messageAdapter.getCount();
				// Jumps to the newest row once the load is done.
				if(count > 0)	listView.setSelection(count - 1);				
			}			
		}.execute();
		
	}
	
	
	
	//in case the tab was moved to hidden tabs
	private void setDropdownNotify(){
		// Posted through handler, so the icon changes after the calling method returns.
		handler.post(new Runnable(){
			public void run(){
				dropdownButton.setImageResource(AppResources.Drawables.chat_dropdown_notify);
			}
		});
	}
	
	
	
	//finds a tab from visible or hidden tabs
	private synchronized ChatTab findTab(long chanId){
		// Visible tabs are searched first; returns null when no tab holds the id.
		for(ChatTab tab : visibleTabs)
			if(tab.getId() == chanId) return tab;
		
		for(ChatTab tab : hiddenTabs)
			if(tab.getId() == chanId) return tab;
		
		return null;
	}
	
	
	
	
	/*
	 * View functions
	 */
	@Override
	protected void initServerData(){}
	
	
	@Override
	protected int getLayoutId(){
		return AppResources.Layouts.frag_chat;
	}
	
	
	@Override
	public void onRefresh(){
		
	}
	
	
	@Override
    protected void onServerDestroyView(){
    	// Stops the manager from calling this fragment once its views are gone.
    	channelManager.removeListener(this);
    }

	
	@Override
	public synchronized void onChannelLeft(final long chanId){
		handler.post(new Runnable(){
			public void run(){
				// A close triggered by the close button reaches this point, and here the tab
				// itself is removed.
				ChatTab tab = findTab(chanId);
				
				if(tab != null){
					closeTab(tab);
				} else	Logger.error("ChatFragment: onChannelLeave(), tab " + chanId + " could not be found");				
			}
		});
	}

	
	@Override
	public void onChannelJoined(final ChanJoinPkg joinPkg){
		handler.post(new Runnable(){
			public void run(){
				// A join for a channel that already has a tab only refreshes its name, since old
				// and new id are the same.
				if(findTab(joinPkg.chanId) == null)
					 addTab(joinPkg.chanId, joinPkg.chanDescr);
				else updateTab(joinPkg.chanId, joinPkg.chanId, joinPkg.chanDescr);
			}
		});
	}
	
	
	@Override
	public synchronized void onChannelUpdated(final ChanUpdatePkg chanUpdate){
		handler.post(new Runnable(){
			public void run(){
				updateTab(chanUpdate.chanIdOld, chanUpdate.chanIdNew, chanUpdate.descr);
			}
		});
	}


	@Override
	public synchronized void onMessage(final ChatMessage message){
		handler.post(new Runnable(){
			public void run(){
				// A message for any channel other than the active one only flags its tab, adding
				// the tab first if it is missing.
				if(activeTab == null || activeTab.getId() != message.chanId){
					ChatTab msgTab = findTab(message.chanId);
					if(msgTab == null){
						String descr = channelNames.get(message.chanId);
						// With no known channel name, the sender's name labels the new tab.
						if(descr == null) descr = message.sender;
						msgTab = addTab(message.chanId, descr);
					}
						
					msgTab.notifyTab();
					// The dropdown icon flags only messages for tabs outside the bar.
					if(!visibleTabs.contains(msgTab)) setDropdownNotify();
					return;
				}
				
				ChatItem item = new ChatItem(message.chanId, message.senderId, message.sender, message.text);
				item.createView(serverActivity);
				messageAdapter.addItem(item);
				
				// The list holds at most 35 rows: adding a 36th removes row 0, leaving 35.
				if(messageAdapter.getCount() > 35)
					messageAdapter.removeItem(messageAdapter.getItemAt(0));
					
				messageAdapter.postRefresh();
				// While the user is scrolled up, new rows are added without moving the list.
				if(autoScroll)
					listView.setSelection(messageAdapter.getCount() - 1);
			}
		});
	}

	
	
	@Override
	protected void initViews(View view){
		channelManager = server.getChatManager();
		messageAdapter = new ListAdapter<ChatItem>(handler);
		
        sendButton = (Button)view.findViewById(AppResources.Ids.btn_chat_send);
        sendButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				sendMessage();
			}
		});
        messageInput = (EditText)view.findViewById(AppResources.Ids.edit_chat_msg);
        messageInput.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Returns true for every Enter event; input is cleared after the first, so a
				// following event sends nothing.
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					sendMessage();					
					return true;
				}
				return false;
			}		
		});
        
        dropdownButton = (ImageView)view.findViewById(AppResources.Ids.img_chat_dropdown);
        dropdownButton.setOnTouchListener(this);
        closeTabButton = (ImageView)view.findViewById(AppResources.Ids.img_chat_tab_close);
        closeTabButton.setOnTouchListener(this);
        
        tabLayout = (LinearLayout)view.findViewById(AppResources.Ids.lay_chat_tabs);
        
        listView = (ListView)view.findViewById(AppResources.Ids.list);
        listView.setAdapter(messageAdapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);
        
        // Holding the manager's monitor keeps joining the lobby, rebuilding tabs and registering
        // the listener together for any other code synchronized on the same manager.
        synchronized(channelManager){
        	channelManager.joinLobby(server);
        	restoreTabs();
        	channelManager.addListener(this);
        }
	}
	
	
	private void sendMessage(){
		if(server == null || activeTab == null)	return;
		
		String msg = messageInput.getText().toString();
		// Newlines are stripped, and an empty result is not sent, though the input is still
		// cleared.
		msg = msg.replaceAll("\n", "");
		if(msg.length() > 0)
			server.sendChatMessage(activeTab.getId(), msg);
		messageInput.setText("");
		
		Logger.debug("Chat: send \"" + msg + "\"");
	}
	
	
	@Override
	public void onCurrentChannelChanged(final long chanId){
		handler.post(new Runnable(){
			public void run(){
				activateChannel(chanId);
			}
		});		
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id){
		ChatItem rowItem = messageAdapter.getItemAt(position);
		// Rows that are out of range or missing give no menu.
		if(rowItem == null) return false;
		
		PlayerItem.showPlayerMenu(
				serverActivity, 
				server, 
				rowItem.sender, 
				rowItem.playerId, 
				PlayerItem.PlayerLongclickItem.itemsLobby);	
		// Returning false leaves the long click unconsumed.
		return false;		
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		// The last row is visible when first plus visible count reaches the total, for example 10
		// + 5 >= 15, which turns auto scroll on.
		if(firstVisibleItem + visibleItemCount >= totalItemCount){			
			if(!autoScroll){
				Logger.debug("ChatFragment: scrolled down");
				autoScroll = true;
			}
		} else{
			if(autoScroll){
				Logger.debug("ChatFragment: scrolled up");
				autoScroll = false;
			}
		}		
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){}
	
	
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event){
		boolean handled = false;
		// Only touch-down events act, and they are consumed for every view this listener serves.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			for(ChatTab tab : visibleTabs){
				if(v == tab.getView())
					activateTab(tab);
			}
			
			if(v == dropdownButton){
				showHiddenTabs();
				updateDropdownIcon();
			}
			
			//channel 1 cannot be closed
			if(v == closeTabButton && activeTab != null && activeTab.getId() != 1L){
				// Only asks the manager to leave; the tab is closed later in onChannelLeft.
				channelManager.leaveChannel(server, activeTab.getId());
			}
			
			handled = true;
		}
		
		return handled;
	}

}
