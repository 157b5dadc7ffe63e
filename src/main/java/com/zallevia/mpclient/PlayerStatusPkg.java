/*
 * Immutable serializable pairing of a player id with that player's status.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public class PlayerStatusPkg implements Serializable {
	private static final long serialVersionUID = -6374922309749441554L;

	public final Enums.PlayerStatus status;
	public final long idPlayer;
	
	public PlayerStatusPkg(long idPlayer, Enums.PlayerStatus status) {
		this.idPlayer = idPlayer;
		this.status = status;
	}
	
}
