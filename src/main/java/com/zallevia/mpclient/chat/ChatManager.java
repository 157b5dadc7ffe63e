/*
 * Client-side chat state: joined channels in display order, the latest messages per channel,
 * private-chat bookkeeping and the current channel, with changes broadcast to registered
 * listeners. Joining, leaving and opening a private chat also send text commands to the server
 * passed in. The lists are copy-on-write, so listeners and readers can iterate while other calls
 * change them.
 */
package com.zallevia.mpclient.chat;

import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;
import com.shared.utils.collections.LongMap;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
	
	private CopyOnWriteArrayList<ChatListener> listeners = new CopyOnWriteArrayList<ChatListener>();
	/**
	 * Keyed by channel id; each list keeps at most 35 messages.
	 */
	private LongMap<CopyOnWriteArrayList<ChatMessage>> messages = new LongMap<CopyOnWriteArrayList<ChatMessage>>();
	private CopyOnWriteArrayList<ChatChannel> channels = new CopyOnWriteArrayList<ChatChannel>();
	/**
	 * Maps a chat target's id to the channel id used for private talk with it, so reopening reuses
	 * that channel.
	 */
	private LongMap<Long> privateIds = new LongMap<Long>();
	private LongMap<Boolean> privateFlags = new LongMap<Boolean>();
	/**
	 * This counts down from 0, so private channels opened locally get ids -1, -2 and so on.
	 */
	private long nextPrivateId = 0;
	private long currentChanId = 0;
	
	public synchronized CopyOnWriteArrayList<ChatChannel> getChannels() {
		return channels;
	}
	
	/**
	 * Moves the channel to index 0 and keeps the rest in order; unknown ids are ignored.
	 */
	public void bringToFront(long chanId) {
		ChatChannel chan = findChannel(chanId);
		if (chan!=null) {
			channels.remove(chan);
			channels.add(0,chan);
		}
	}

	public synchronized void updateChannel(ChanUpdatePkg pkg) {
		ChatChannel chan = findChannel(pkg.chanIdOld);
		if (chan!=null) {
			Logger.debug("Chat: update chan id "+pkg.chanIdOld+" to "+pkg.descr+" "+pkg.chanIdNew);
			chan.setChanId(pkg.chanIdNew);
			chan.setDescr(pkg.descr);
			for (ChatListener listener : listeners) {
				listener.onChannelUpdated(pkg);
			}
		} else {
			Logger.error("Chat: update chan id "+pkg.chanIdOld+" but chan not exist");
		}
		
		// update private list
		for (long target : privateIds.keys()) {
			long id = privateIds.get(target);
			if (id==pkg.chanIdOld)
				privateIds.put(target, pkg.chanIdNew);
		}
		if (currentChanId==pkg.chanIdOld)
			currentChanId = pkg.chanIdNew;
	}

	public void addListener(ChatListener listener) {
		listeners.add(listener);
	}

	public synchronized void addMessage(ChatMessage msg) {
		CopyOnWriteArrayList<ChatMessage> lst = messages.get(msg.chanId);
		if (lst==null) {
			lst = new CopyOnWriteArrayList<ChatMessage>();
			messages.put(msg.chanId, lst);
		}
		lst.add(msg);
		// Example: adding the 36th message drops the oldest, leaving 35.
		if (lst.size()>35)
			lst.remove(0);
		for (ChatListener listener : listeners) {
			listener.onMessage(msg);
		}
	}

	public void joinLobby(MPServer server) {
		joinChannel(server, new ChanJoinPkg(1,0,"Lobby",false));
	}

	public synchronized void leaveChannel(MPServer server, long chanId) {
		ChatChannel chan = findChannel(chanId);
		if (chan!=null) {
			int oldIndex = channels.indexOf(chan);
			
			channels.remove(chan);
			messages.remove(chan.chanId);
			privateFlags.remove(chan.chanId);
			
			for (long target : privateIds.keys()) {
				if (chanId == privateIds.get(target))
					privateIds.remove(target);
			}
			
			// The channel before the removed one becomes current; removing index 0 selects the new
			// index 0, and nothing changes when no channel remains.
			if (channels.size()>0) {
				int newIndex = oldIndex-1;
				if (newIndex<0) newIndex = 0;
				setCurrentChannel(true, channels.get(newIndex).chanId);
			}
			
			// This is sent only when the channel was known locally; an unknown id does nothing.
			server.send("ch:lc:"+chanId);
			for (ChatListener listener : listeners) {
				listener.onChannelLeft(chanId);
			}
		}
	}

	public void joinChannel(MPServer server,ChanJoinPkg res) {
		
		// A duplicate join adds nothing locally but still sends the join command below.
		if (!hasChannel(res.chanId)) {
			Logger.debug("Chat: join chan "+res.chanId);
		
			ChatChannel channel = new ChatChannel(res.chanId,res.chanDescr);
			channels.add(channel);
			if (res.mPrivateChan)
				privateFlags.put(res.chanId, true);
			
			for (ChatListener listener : listeners)
				listener.onChannelJoined(res);
		}
		
		server.send("ch:jc:"+res.chanId);
	}
	
	public void setCurrentChannel(boolean fireEvent,long chanId) {
		currentChanId = chanId;
		if (fireEvent) {
			for (ChatListener listener : listeners)
				listener.onCurrentChannelChanged(chanId);
		}
	}

	public void reset() {
		channels.clear();
		privateIds.clear();
		privateFlags.clear();
		// Listeners are cleared too, so views must register again after a reset.
		listeners.clear();
		messages.clear();
		currentChanId = 0;
	}

	public void removeListener(ChatListener listener) {
		listeners.remove(listener);
	}

	// reuses the buffered channel id of a target if there is one
	public synchronized void openPrivateChannel(MPServer server,long targetId) {
		long privId = 0;
		// Example: the first private open for a target with no entry takes id -1 and records it;
		// opening it again reuses -1 without adding a second channel.
		if (!privateIds.containsKey(targetId)) { // nothing buffered, register
			nextPrivateId--;
			privId = nextPrivateId;
			ChatChannel channel = new ChatChannel(privId,"...");
			channels.add(channel);
			privateIds.put(targetId,privId);
		} else {
			privId = privateIds.get(targetId);
			Logger.debug("ChatHandler: use buffered id "+privId+" for privChannel");
		}
		
		ChanJoinPkg res = new ChanJoinPkg(privId,targetId,"...",true);
		// Listeners hear the join and a refresh even when the channel was reused.
		for (ChatListener listener : listeners)
		{
			listener.onChannelJoined(res);
			listener.onRefresh();
		}
		setCurrentChannel(true, privId);
		server.send("ch:msgn:"+targetId+":"+privId+":test");
	}

	public boolean isPrivate(long chanId) {
		// A channel with no stored flag counts as not private.
		return privateFlags.get(chanId)!=null?privateFlags.get(chanId):false;
	}
	
	public long getCurrentChannel() {
		return currentChanId;
	}

	public boolean hasChannel(long chanId) {
		for (ChatChannel channel : channels) {
			if (channel.chanId == chanId)
				return true;
		}
		return false;
	}
	
	public ChatChannel findChannel(long chanId) {
		for (ChatChannel channel : channels) {
			if (channel.chanId == chanId)
				return channel;
		}
		
		return null;
	}

	public CopyOnWriteArrayList<ChatMessage> getMessages(long chanId) {
		return messages.get(chanId);
	}
}
