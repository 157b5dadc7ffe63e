package com.zallevia.mpclient.chat;

import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;

/**
 * Callbacks run on whatever thread calls into ChatManager. onChannelUpdated fires before the
 * manager remaps private ids and the current channel.
 */
public interface ChatListener {
	
	// current channel changed
	public void onCurrentChannelChanged(long chanId);
	
	// request a view refresh
	public void onRefresh();
	
	// broadcast on receive message
	public void onMessage(ChatMessage msg);
	
	// broadcast on joined channel
	public void onChannelJoined(ChanJoinPkg pkg);
	
	// broadcast on update channel
	public void onChannelUpdated(ChanUpdatePkg pkg);
	
	// broadcast on left channel
	public void onChannelLeft(long chanId);

}
