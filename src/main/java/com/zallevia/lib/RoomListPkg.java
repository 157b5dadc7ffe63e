/*
 * Serializable list of rooms held as three parallel arrays, where index i of each array describes
 * the same room.
 */
package com.zallevia.lib;

import com.zallevia.game.Game;

import java.io.Serializable;

public class RoomListPkg implements Serializable {
	private static final long serialVersionUID = 3364585687786287929L;
	
	public final long[] roomIds;
	public final Game.BillardType[] roomBts;
	public final String[] roomNames;
	
	public RoomListPkg(long[] roomIds, Game.BillardType[] roomBts, String[] roomNames) {
		// The arrays are stored by reference and not copied, so the caller's later changes to them
		// show through.
		this.roomIds = roomIds;
		this.roomBts = roomBts;
		this.roomNames = roomNames;
	}
	
}
