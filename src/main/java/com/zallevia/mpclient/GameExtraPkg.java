/*
 * Abstract serializable base for per-game extra data, attached to a GameInfoPkg through
 * setGameExtra.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public abstract class GameExtraPkg implements Serializable {
	private static final long serialVersionUID = 3586271724898779677L;
	
	public GameExtraPkg() {
		
	}
	
}
