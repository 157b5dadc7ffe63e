/*
 * Holds one chat message row: sender, text, channel and player ids, and a time stamp taken when
 * the row is built, plus the inflated row view that the list adapter shows.
 */
package com.zallevia.mpclient.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.general.ListItem;
import com.zallevia.mpclient.AppResources;

import java.util.Calendar;

public class ChatItem implements ListItem{
	
	public final String	sender;
	public final String	time;
	public final long	channelId;
	public final long	playerId;
	/**
	 * Fixed at CHANNEL, so getId always returns the channel id.
	 */
	public final ChatType type = ChatType.CHANNEL;
	public String		text;
	
	private View		view = null;
	
	
	public enum ChatType{
		CHANNEL, PRIVATE
	}
	
	
	public ChatItem(long chanId, long pid, String sender, String text){
		channelId = chanId;
		playerId = pid;
		this.sender = sender;
		this.text = text;
		
		// The stamp is the time the row is built, not the time the message was sent.
		Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
	
		// Pads to two digits, so 9 hours and 5 minutes become "09:05".
		String strhour = hours < 10 ? "0" + hours : hours + "";
		String strmin = min < 10 ? "0" + min : min + ""; 
		time = strhour + ":" + strmin;
	}
	
	
	
	@Override
	public long getId(){
		// Channel rows are keyed by channel id and private rows by player id.
		return type == ChatType.CHANNEL ? channelId : playerId;
	}
	
	
	@Override
	public View getView(){
		// Returns null until createView has been called.
		return view;
	}
	
	
	
	public void createView(Activity activity){
		LayoutInflater infl = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated without a parent, and its texts are fixed at this point, so later
		// changes to text do not show.
		LinearLayout lay = (LinearLayout)infl.inflate(AppResources.Layouts.listrow_chat_message, null);
		
		((TextView)lay.findViewById(AppResources.Ids.txt_chatrow_list_date)).setText(time);
		((TextView)lay.findViewById(AppResources.Ids.txt_chatrow_name)).setText(sender);
		((TextView)lay.findViewById(AppResources.Ids.txt_chatrow_message)).setText(text);
		
		view = lay;
	}

}
