/*
 * Immutable serializable notice that a player joined a channel, with the channel description and a
 * private flag.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public class ChanJoinPkg implements Serializable {
	private static final long serialVersionUID = -5065535642332685060L;
	
	final public long chanId;
	final public long playerId;
	final public String chanDescr;
	final public boolean mPrivateChan;
	
	/**
	 * The isPrivateChan parameter is stored in mPrivateChan.
	 */
	public ChanJoinPkg(long chanId, long playerId, String chanDescr, boolean isPrivateChan) {
		this.chanId = chanId;
		this.playerId = playerId;
		this.chanDescr = chanDescr;
		this.mPrivateChan = isPrivateChan;
	}
	
}
