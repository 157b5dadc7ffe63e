package com.zallevia.mpclient.chat;

/**
 * The text can be changed; channel, sender id and sender are fixed at creation.
 */
public class ChatMessage {
	public final long chanId;
	public final long senderId;
	public final String sender;
	public String text;
	
	public ChatMessage(long chanId,long senderId,String sender,String text) {
		this.chanId = chanId;
		this.senderId = senderId;
		this.sender = sender;
		this.text = text;
	}

}
