/*
 * Holder for the PlayerStatus enum, whose constants carry explicit integer ids.
 */
package com.zallevia.mpclient;

public class Enums {
	
	public enum PlayerStatus {
		/**
		 * The ids are not contiguous: there is no 1.
		 */
		READY(0), AWAY(2), DND(3), SPECTATING(4), INGAME(5), OFFLINE(6);
		
		private int id;
		
		private PlayerStatus(int id) { this.id = id; }
		public int toInt() {return id;}
		
	    /**
	     * Searches the constants in order and returns null for an id that none of them has, such
	     * as 1.
	     */
	    public static PlayerStatus byInt(int id) {
	    	PlayerStatus _retVal = null;
	        for(PlayerStatus e:PlayerStatus.values()){
	            if(e.toInt()==id) {
	            	_retVal = e;
	            	break;
	            }
	        }
	        
	        return _retVal;
	    }
		
	}
	
}
