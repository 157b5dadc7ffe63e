/*
 * Immutable serializable message sent when a game starts: game id, chat channel, local player,
 * first player to move and the GameInfoPkg.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public final class GameStartPkg implements Serializable {
	private static final long serialVersionUID = -9064356079150246413L;
	
	public final long mGameId;
	public final long mChatChannel;
	public final long mPlayerLocal;
	public final long mPlayerFirstTurn;
	
	/**
	 * This field is private and has only a getter, so the info record cannot be replaced after
	 * construction.
	 */
	private GameInfoPkg mGameInfo;
	
	public GameStartPkg(long mGameId, long mChatChannel, long mPlayerLocal,
			long mPlayerFirstTurn, GameInfoPkg mGameInfo) {
		super();
		this.mGameId = mGameId;
		this.mChatChannel = mChatChannel;
		this.mPlayerLocal = mPlayerLocal;
		this.mPlayerFirstTurn = mPlayerFirstTurn;
		this.mGameInfo = mGameInfo;
	}
	
	public GameInfoPkg getGameInfo() {
		return mGameInfo;
	}
}
