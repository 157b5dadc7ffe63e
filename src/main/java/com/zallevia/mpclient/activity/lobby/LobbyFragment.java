/*
 * Holds lobby room state in a fragment kept across configuration changes, so the room list and the
 * selected room survive activity recreation. The owner must call setServer before joining any
 * room. joinSelectedRoom falls back to the default room while no room id has been set. Destroying
 * the fragment leaves all rooms on the server.
 */
package com.zallevia.mpclient.activity.lobby;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zallevia.mpclient.LabeledKey;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;

public class LobbyFragment extends Fragment
{
	private LabeledKey[] rooms;
	/**
	 * -1 means no room has been chosen yet; any negative value sends joinSelectedRoom to the
	 * default room.
	 */
	private long roomId = -1;
	
	private MPServer server;
	/**
	 * Cleared on the first call to joinDefaultRoom, so the default room join and room list request
	 * happen at most once per fragment instance.
	 */
	private boolean defaultRoomPending = true;
	
	public void joinSelectedRoom()
	{
		long roomId = getRoomId();
		
		if (roomId >= 0) {
			joinRoom(roomId);
		}
		else {
			joinDefaultRoom();
		}
	}
	
	public LabeledKey[] getRooms()
	{
		return rooms;
	}
	
	public long getRoomId()
	{
		return roomId;
	}
	
	public void joinDefaultRoom()
	{
		Logger.debug("LobbyHeaderRetain: get list, join default room");
		
		if (defaultRoomPending) {
			// The flag is cleared even when the server is null, so later calls will not retry.
			defaultRoomPending = false;
			
	       	if (server != null) {
	       		server.joinDefaultRoom();
        		server.requestRoomList();
        	}
	       	else {
	       		Logger.error("LobbyHeaderRetain: server is null");
	       	}
		}
	}
	
	/**
	 * Records the id before joining so getRoomId reflects the choice; the server must already be
	 * set.
	 */
	public void joinRoom(long roomId)
	{
		setRoomId(roomId);
		server.joinRoom(roomId);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }
	
	public void setServer(MPServer server)
	{
		this.server = server;
	}

	public void setRooms(LabeledKey[] rooms)
	{
		this.rooms = rooms;
	}
	
	public void setRoomId(long roomId)
	{
		this.roomId = roomId;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (server != null) {
			server.leaveAllRooms();
		}
	}
}
