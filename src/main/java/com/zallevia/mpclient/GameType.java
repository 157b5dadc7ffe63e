/*
 * Game modes, each with a fixed integer id used for conversion to and from int.
 */
package com.zallevia.mpclient;

public enum GameType {
	SP_PRACTICE(0), 
	SP_BOT(1), 
	SP_TWO_PLAYERS(2), 
	/**
	 * There is no id 3.
	 */
	MP(4), 
	SPECTATE(5), 
	SP_ONE_PLAYER(6);
	
	private final int id;
	private GameType(int id) { this.id = id; }
	
	public int toInt() { return id; }
	/**
	 * Only MP and SPECTATE count as online.
	 */
	public boolean isOnline() { return (this == MP || this == SPECTATE); }
	
	/**
	 * Returns null for an id that no constant has, such as 3.
	 */
	public static GameType byInt(int id) {
    	GameType _retVal = null;
        for(GameType e:GameType.values()){
            if(e.toInt()==id) {
            	_retVal = e;
            	break;
            }
        }
        
        return _retVal;
    }
}
