/*
 * Immutable serializable channel change carrying the old id, the new id and a description.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public class ChanUpdatePkg implements Serializable {
	private static final long serialVersionUID = 9069545891702091765L;
	
	public  final long chanIdOld;
	public  final long chanIdNew;
	public final String descr;
	
	/**
	 * The arguments run old id, new id, then description.
	 */
	public ChanUpdatePkg(long chanIdOld, long chanIdNew, String descr) {
		this.chanIdNew = chanIdNew;
		this.chanIdOld = chanIdOld;
		this.descr = descr;
	}
}
