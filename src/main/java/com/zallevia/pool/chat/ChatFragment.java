/*
 * Runs a tabbed chat view: each open channel gets a tab, the active tab's messages fill the list,
 * and typed text is sent to the active channel. onCreateView wires the widgets, joins the default
 * Lobby channel, rebuilds the tabs from the chat manager's open channels and then registers as a
 * chat listener, all while holding the manager's monitor. Tabs live in two lists: visibleTabs
 * mirrors the tab bar, and hiddenTabs holds the overflow reached through a dialog. Opening,
 * closing and activating tabs keep those lists and the bar in step. Chat-manager callbacks never
 * touch views directly; they post runnables to the handler created in onCreateView.
 */
package com.zallevia.pool.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zallevia.general.ChatAdapter;
import com.zallevia.general.TabHistory;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.net.GameConnection;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;
import com.zallevia.pool.multiplayer.PlayerItem;
import com.zallevia.util.AppLogger;
import com.zallevia.util.TextEncoder;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat fragment showing the messages of the active channel. Up to three channel tabs are
 * shown, further tabs are kept hidden and reachable through the dropdown.
 */
public class ChatFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemLongClickListener, ChatListener {

	//
	// locals
	//
	Activity activity;
	PoolContext poolContext;
	Handler handler;
	ChatAdapter chatAdapter;
	private ChatManager chatManager;
	private int tabCount = 0;
	ChatTab activeTab = null;
	/**
	 * Copy-on-write lists let loops over the tabs run while other code adds or removes tabs,
	 * because each loop walks a snapshot.
	 */
	CopyOnWriteArrayList<ChatTab> visibleTabs = new CopyOnWriteArrayList<ChatTab>();
	CopyOnWriteArrayList<ChatTab> hiddenTabs = new CopyOnWriteArrayList<ChatTab>();
	TabHistory tabHistory = new TabHistory();
	GameConnection server;

	//
	// widgets
	//
	ListView messageList;
	EditText messageField;
	private Button sendButton;
	ImageView dropdownButton;
	private ImageView tabCloseButton;
	private LinearLayout tabLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		poolContext = (PoolContext)activity.getApplicationContext();
		handler = new Handler();
		server = poolContext.getServer();
		
		// Without a server the fragment has no view and never registers a listener. onDestroyView
		// checks the same condition before it unregisters.
		if (server == null) {
			AppLogger.log("ChatFrag: server is null");
			return null;
		}
		chatManager = poolContext.getChatManager();
		chatAdapter  = new ChatAdapter();
		View v = inflater.inflate(R.layout.frag_chat, container, false);
		sendButton = (Button) v.findViewById(R.id.btn_chat_send);
		sendButton.setOnClickListener(new SendClickListener(this));
		messageField = (EditText) v.findViewById(R.id.edit_chat_msg);
		messageField.setOnKeyListener(new MessageKeyListener(this));
		dropdownButton = (ImageView) v.findViewById(R.id.img_chat_dropdown);
		dropdownButton.setOnTouchListener(this);
		tabCloseButton = (ImageView)v.findViewById(R.id.img_chat_tab_close);
		tabCloseButton.setOnTouchListener(this);
		tabLayout = (LinearLayout) v.findViewById(R.id.lay_chat_tabs);
		messageList = (ListView) v.findViewById(R.id.list_chat);
		messageList.setAdapter(chatAdapter);
		messageList.setOnItemLongClickListener(this);
		// Holding the manager's monitor across the join, the tab rebuild and the listener
		// registration keeps any other code that synchronizes on the manager from running between
		// those steps.
		synchronized (chatManager) {
			final ChanJoinPkg defaultChanJoin = new ChanJoinPkg(1,0,"Lobby",false);
			chatManager.joinChannel(server, defaultChanJoin);
			restoreTabs();
			chatManager.addListener(this);
		}
		return v;
	}
	
    @Override 
    public void onDestroyView() {
    	super.onDestroyView();
		if (server != null) {
			chatManager.removeListener(this);
		}
    }

	/**
	 * Sends the text of the message field to the active channel and clears the field.
	 */
	void sendMessage() {
		if (server != null && activeTab != null) {
			// Newlines are stripped first. If nothing remains, no message is sent, but the field
			// is still cleared.
			String text = messageField.getText().toString().replaceAll("\n", "");
			if (text.length() > 0) {
				server.send((Object) ("ch:msg:" + activeTab.getChannelId() + ":" + TextEncoder.encode(text)));
			}
			messageField.setText("");
		}
	}
	
	@SuppressWarnings("synthetic-access")
	private synchronized void restoreTabs() {
		for (OpenChannel oldTab : chatManager.getOpenChannels()) {
			final ChatTab tab = openTab(oldTab.id, oldTab.name);
			if (oldTab.hasUnread()) {
				tab.markUnread();
			}
		}
		// An active channel id of 0 means none was recorded, so the first visible tab is activated
		// instead.
		if (chatManager.getActiveChannelId() != 0) {// restore last active tab
			activateTabById(chatManager.getActiveChannelId());
			
		} else {// open default tab
			activateFirstTab();
		}
	}
	
	@SuppressWarnings("synthetic-access")
	final synchronized ChatTab openTab(long channelId, String channelName) {
		final ChatTab tab = new ChatTab(activity, channelId, channelName);
		tab.getView().setOnTouchListener(this);
		// The bar holds at most three tabs. With three already shown, a fourth channel goes to
		// hiddenTabs, is marked unread so the dropdown flags it, and a tab refresh is posted.
		if (tabLayout.getChildCount() < 3) {
			tabLayout.addView(tab.getView());
			visibleTabs.add(tab);
		} else {// open as hidden tab
			hiddenTabs.add(tab);
			tab.markUnread();
			scheduleTabRefresh();
		}
		tabHistory.add(channelId, channelName);
		return tab;
	}
	
	private synchronized void activateFirstTab() {
		if (visibleTabs.size() > 0) {
			final ChatTab tab = visibleTabs.get(0);
			if (tab != null) {
				activateTab(tab);
				
			} else {
				AppLogger.log("ChatFrag: tried activate null tab");
			}
		} else {
			AppLogger.log("ChatFrag: tried activate index out of bounds");	
		}
	}
	
	synchronized void activateTabById(long channelId) {
		// Hidden tabs are searched before visible ones. An id that matches no tab leaves the
		// active tab unchanged.
		for (ChatTab tab : hiddenTabs) {// first look in hidden tabs
			if (tab.getChannelId() == channelId) {
				activateTab(tab);
				return;
			}
		}
		for (ChatTab tab : visibleTabs) {// then check visible tabs
			if (tab.getChannelId() == channelId) {
				activateTab(tab);
				return;
			}
		}
	}
	
	private synchronized void activateTab(final ChatTab tabToActivate) {
		// Activating the tab that is already active does nothing, so the activate task and the
		// chat manager update are not repeated.
		if (activeTab != tabToActivate) {
			for (ChatTab tab : visibleTabs) {
				if (tab != tabToActivate) {
					tab.deactivate();
				}
			}
			for (ChatTab tab : hiddenTabs) {
				if (tab != tabToActivate) {
					tab.deactivate();
				}
			}
			new TabActivateTask(this, tabToActivate).execute();	
			tabToActivate.activate();
			activeTab  = tabToActivate;
			chatManager.setActiveChannel(false, tabToActivate.getChannelId());
		}
	}

	@SuppressWarnings("synthetic-access")
	final synchronized void updateTab(long oldChannelId, long newChannelId, String newChannelName) {
		// The tab keeps its place in the bar and only takes the new id and name. The new pair is
		// also added to the tab history.
		final ChatTab tab = findTab(oldChannelId);
		if (tab != null) {
			tab.setChannelId(newChannelId);
			tab.setName(newChannelName);
			tabHistory.add(newChannelId, newChannelName);
		} else {
			AppLogger.log("ChatAct: update tab id "+oldChannelId+" not found");	
		}
	}
	
	synchronized void closeTab(ChatTab tabToClose) {
		visibleTabs.remove(tabToClose);		
		hiddenTabs.remove(tabToClose);
		tabLayout.removeView(tabToClose.getView());			
		chatManager.leaveChannel(server, tabToClose.getChannelId());
		// Closing frees a slot in the bar, and the first hidden tab fills it. With three visible
		// and two hidden tabs, closing a visible one leaves three visible and one hidden.
		if (visibleTabs.size() < 3) {
			if (hiddenTabs.size() > 0) {
				ChatTab tab = hiddenTabs.get(0);
				visibleTabs.add(tab);
				hiddenTabs.remove(tab);
				tabLayout.addView(tab.getView());
			}
		}
		scheduleTabBarUpdate();
	}
	
	private synchronized void showHiddenTabsMenu() {
		final int listSize = hiddenTabs.size();;
		if (listSize > 0) {
	    	// Titles and ids are parallel arrays, so the click listener can map a chosen row index
	    	// back to its channel id. Unread tabs get " (!)" appended to their title.
	    	CharSequence [] titles = new CharSequence[listSize];
	    	long [] ids = new long[listSize];
	    	for (int i=0;i<listSize;i++) {
	    		ChatTab tab = hiddenTabs.get(i);
	    		titles[i] = tab.getName();
	    		ids[i] = tab.getChannelId();
	    		if (tab.hasUnread()) {
	    			titles[i] += " (!)";
	    		}
	    	}
	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	builder.setItems(titles, new HiddenTabClickListener(this, ids));
	    	AlertDialog alertDialog = builder.create();
	    	alertDialog.show();
		}
	}
	
	final synchronized ChatTab findTab(long channelId) {
		// Visible tabs are searched before hidden ones. The method returns null when no tab has
		// the id.
		for (ChatTab tab : visibleTabs) {
			if (tab.getChannelId() == channelId) {
				return tab;
			}
		}
		for (ChatTab tab : hiddenTabs) {
			if (tab.getChannelId() == channelId) {
				return tab;
			}
		}
		return null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent t) {
		// Only ACTION_DOWN is handled, and it is consumed. Every other action returns false and
		// passes on.
		if (t.getAction() == MotionEvent.ACTION_DOWN) {
			for (final ChatTab tab : visibleTabs) {
				if (v==tab.getView()) {
					activateTab(tab);
				}
			}
			if (v == dropdownButton) {
				showHiddenTabsMenu();
				scheduleTabBarUpdate();
			}
			if (v == tabCloseButton) {
				if (activeTab != null) {
					// Channel 1, the id given to the default Lobby join, cannot be closed. The
					// button only asks the chat manager to leave the channel; the tab itself is
					// not removed here.
					if (activeTab.getChannelId() != 1) {
						chatManager.leaveChannel(server, activeTab.getChannelId());
					}
				}
			}
			return true;
		}
		return false;
	}
	
	final void scheduleTabRefresh() {
		handler.post(new TabRefreshRunnable(this));
	}
	
	@Override
	public final void refreshList() {
	}
	
	private void scheduleTabBarUpdate() {
		handler.post(new TabBarRunnable(this));
	}

	@Override
	public final void onChatMessage(final ChatItem msg) {
		// The message is posted so that the list and tab changes run on the thread whose looper
		// the handler was bound to in onCreateView.
		handler.post(new ChatMessageRunnable(this, msg));
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		final ChatItem msg = (ChatItem) chatAdapter.getItem(position);
		if (msg != null) {
			PlayerItem.showLongclickMenu(activity, poolContext, server, msg.senderName, 
					msg.senderId, PlayerItem.PlayerLongclickItem.itemsLobby);
		}
		// Returning false leaves the long click unconsumed after the player menu is shown.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zallevia.pool.chat.ChatListener#onChannelJoined(com.zallevia.mpclient.ChanJoinPkg)
	 */
	@Override
	public final void onChannelJoined(final ChanJoinPkg joinPkg) {
		handler.post(new ChanJoinRunnable(this, joinPkg));
	}

	/* (non-Javadoc)
	 * @see com.zallevia.pool.chat.ChatListener#onChannelUpdated(com.zallevia.mpclient.ChanUpdatePkg)
	 */
	@Override
	public final void onChannelUpdated(final ChanUpdatePkg updatePkg) {
		handler.post(new ChanUpdateRunnable(this, updatePkg));
	}

	/* (non-Javadoc)
	 * @see com.zallevia.pool.chat.ChatListener#onChannelLeft(long)
	 */
	@Override
	public final void onChannelLeft(long channelId) {
		handler.post(new ChanLeaveRunnable(this, channelId));
	}

	/* (non-Javadoc)
	 * @see com.zallevia.pool.chat.ChatListener#onChannelActivated(long)
	 */
	@Override
	public final void onChannelActivated(long channelId) {
		handler.post(new ChanActivateRunnable(this, channelId));
	}
}
