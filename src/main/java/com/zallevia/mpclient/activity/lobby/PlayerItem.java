/*
 * Holds one player's id, name, rating, avatar flag and status from a PlayerInfo, and builds the
 * list row that shows them. The row uses either a lobby layout (name, points, avatar, status icon)
 * or a buddy layout (name, status text, avatar). The setters update the views of whichever row was
 * built last, so one of the create methods must run first. A static helper shows a per-player
 * action menu whose rows come from a PlayerLongclickItem array and dispatch to profile, buddy,
 * ignore or private chat calls on MPServer.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevia.general.ListItem;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.activity.profile.Profile;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.MPServer;

public class PlayerItem implements ListItem, ListAdapterEntry
{
	public final long	playerId;
	public final boolean hasAvatar;
	public final String	playerName;
	/**
	 * Actions offered in the player menu, each carrying the string resource used as its row label;
	 * the arrays are menus for different contexts, and the buddy menu offers removal instead of
	 * adding.
	 */
	public enum PlayerLongclickItem
	{
		PROFILE(AppResources.Strings.player_longcl_profile),
		BUDDY_ADD(AppResources.Strings.player_longcl_buddy_add),
		BUDDY_REMOVE(AppResources.Strings.player_longcl_buddy_remove),
		IGNORE(AppResources.Strings.player_longcl_ignore),
		CHAT_PRIVATE(AppResources.Strings.player_longcl_chat_private);
		public final int strResId;
		PlayerLongclickItem(int strResId){this.strResId = strResId;}
		public static final PlayerLongclickItem[] itemsStd = new PlayerLongclickItem[]{PROFILE, BUDDY_ADD, IGNORE, CHAT_PRIVATE};
		public static final PlayerLongclickItem[] itemsLobby = new PlayerLongclickItem[]{PROFILE, BUDDY_ADD, IGNORE, CHAT_PRIVATE};
		public static final PlayerLongclickItem[] itemsBuddy = new PlayerLongclickItem[]{PROFILE, BUDDY_REMOVE, IGNORE, CHAT_PRIVATE};
	}
	
	/**
	 * View references are filled by createLobbyRow or createBuddyRow and stay null until then;
	 * transient keeps them out of any Java serialization of the item.
	 */
	private transient View		rowView = null;
	private transient TextView	nameView;
	private transient TextView	pointsView;
	private transient ImageView	avatarView;
	private transient ImageView	statusIconView;
	private transient TextView statusView;
	
	private final int	rating;
	
	public Enums.PlayerStatus status = Enums.PlayerStatus.OFFLINE;
	
	public PlayerItem(PlayerInfo pi)
	{
		playerId = pi.mPlayerId;
		hasAvatar = pi.mHasImg;
		rating = pi.mRating;
		playerName = pi.mPlayerName;
	}

	
	public static void showPlayerMenu(Activity act, MPServer server, long playerId)
	{
		showPlayerMenu(act, server, null, playerId, PlayerLongclickItem.itemsStd);
	}
	
	public static void showPlayerMenu(final Activity act, final MPServer server, String title, final long playerId, final PlayerLongclickItem[] items)
	{
		// Row labels are resolved in the order of items, so a dialog row index maps straight back
		// to items[which].
		String[] names = new String[items.length];
		for(int i = 0; i < items.length; ++i)
			names[i] = act.getResources().getString(items[i].strResId);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setItems(names, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        PlayerLongclickItem item = items[which];
		        switch(item)
		        {
			        case PROFILE: Profile.start(act, playerId); break; 
			        case BUDDY_ADD: server.addBuddy(playerId); break;
			        case BUDDY_REMOVE: server.removeBuddy(playerId); break;
			        case IGNORE: server.addIgnore(playerId); break;
					case CHAT_PRIVATE:
						// Comparing with server.getGuid() stops the user from opening a private
						// channel to their own id and shows a toast instead.
						if(playerId != server.getGuid()){
							server.getChatManager().openPrivateChannel(server, playerId);
						} else {
							Toast.makeText(act, "You can not chat with yourself!", Toast.LENGTH_LONG).show();
						}
						break;
				}
		    }
		});
		builder.create().show();
	}

	/**
	 * Only createLobbyRow assigns pointsView, so a lobby row must be built first.
	 */
	public void setPoints(int points){
		pointsView.setText(""+points);
	}
	
	public void createLobbyRow(Activity act)
	{
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rootLayout = (LinearLayout)inflater.inflate(AppResources.Layouts.listrow_player_lobby, null);
		nameView = (TextView)rootLayout.findViewById(AppResources.Ids.txt_listrow_mp_name);
		nameView.setText(playerName);
		pointsView = (TextView)rootLayout.findViewById(AppResources.Ids.txt_listrow_mp_points);
		// The initial points text is the rating taken from PlayerInfo; setPoints later replaces
		// it.
		pointsView.setText(""+rating);
		avatarView = (ImageView)rootLayout.findViewById(AppResources.Ids.avatar);
		avatarView.setImageResource(AppResources.Drawables.avatar_std);
		statusIconView = (ImageView)rootLayout.findViewById(AppResources.Ids.img_listrow_mp_status);
		rowView = rootLayout;
	}

	/**
	 * A row must be built first, since only the two create methods assign avatarView.
	 */
	public void setAvatar(Bitmap avatar){
		avatarView.setImageBitmap(avatar);
	}
	
	public void setStatus(Enums.PlayerStatus status){
		this.status = status;
		// Each view is null-checked because a lobby row has only the icon and a buddy row only the
		// text, so an update touches whichever exists; the status field is stored even when no row
		// has been built.
		if(statusView != null){
			statusView.setText(""+status);
		}
		if(statusIconView != null){
			// Only READY, AWAY and DND have their own cases; every other status, including the
			// OFFLINE default, falls to red like DND.
			switch(status){
				case READY: statusIconView.setImageResource(AppResources.Drawables.icon_status_green); break;
				case AWAY: statusIconView.setImageResource(AppResources.Drawables.icon_status_orange); break;
				case DND: statusIconView.setImageResource(AppResources.Drawables.icon_status_red); break;
				default: statusIconView.setImageResource(AppResources.Drawables.icon_status_red); break;
			}
		}
	}
	
	public void setName(String name)
	{
		nameView.setText(name);
	}
	
	public void createBuddyRow(Activity act)
	{
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rootLayout = (LinearLayout)inflater.inflate(AppResources.Layouts.listrow_player_buddy, null);
		nameView = (TextView)rootLayout.findViewById(AppResources.Ids.txt_listrow_buddy_name);
		nameView.setText(playerName);
		statusView = (TextView)rootLayout.findViewById(AppResources.Ids.txt_listrow_buddy_status);
		statusView.setText(status.toString());
		avatarView = (ImageView)rootLayout.findViewById(AppResources.Ids.avatar);
		avatarView.setImageResource(AppResources.Drawables.avatar_std);
		rowView = rootLayout;
	}
	
	@Override public long getId(){return playerId;}

	@Override public View getView(){return rowView;}	
}
