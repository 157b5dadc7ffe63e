/*
 * Mutable chat channel entry: an id and description that ChatManager rewrites when a channel
 * update renumbers it, plus a hidden flag.
 */
package com.zallevia.mpclient.chat;

public class ChatChannel {

	public ChatChannel(long chanId, String descr) {
		this.chanId = chanId;
		this.descr = descr;
	}
	
	public long chanId;
	public String descr;
	private boolean hidden = false;
	
	public void setChanId(long chanId) {
		this.chanId = chanId;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	public boolean isHidden() {
		return hidden;
	}
}
