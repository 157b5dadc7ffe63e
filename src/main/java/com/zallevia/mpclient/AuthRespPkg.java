/*
 * Immutable serializable authentication reply: a pro flag, a banned flag and a registration
 * timestamp.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public class AuthRespPkg implements Serializable {
	private static final long serialVersionUID = 3046636791754302161L;
	
	public final boolean isPro;
	public final boolean isBanned;
	public final long tsRegistered;
	
	public AuthRespPkg(boolean isPro, boolean isBanned, long tsRegistered) {
		this.tsRegistered = tsRegistered;
		this.isPro = isPro;
		this.isBanned = isBanned;
	}
}
