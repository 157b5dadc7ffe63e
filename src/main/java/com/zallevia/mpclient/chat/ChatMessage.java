package com.zallevia.mpclient.chat;

/**
 * The text can be changed; channel, id and sender are fixed at creation.
 */
public class ChatMessage {
	public final long chanId;
	public final long msgId;
	public final String sender;
	public String text;
	
	public ChatMessage(long chanId,long msgId,String sender,String text) {
		this.chanId = chanId;
		this.msgId = msgId;
		this.sender = sender;
		this.text = text;
	}

}
