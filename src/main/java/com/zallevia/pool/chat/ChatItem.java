/*
 * Holds one chat message with its channel, sender, text and the local time it was created, and
 * builds a list row for it on request. The timestamp is fixed in the constructor. translateText
 * rewrites the text through the filter chosen in the preferences. inflateRow copies the timestamp,
 * name and current text into the row, so filtering must happen before inflation to show. hasView
 * tells callers whether a row has been built, and getView returns null until then.
 */
package com.zallevia.pool.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.general.Identifiable;
import com.zallevia.general.TextFilter;
import com.zallevia.pool.R;
import com.zallevia.util.Prefs;

import java.util.Calendar;

/**
 * Wrapper for chat messages
 */
public final class ChatItem implements Identifiable {

	/**
	 * Types of chat
	 */
	public enum ChatType {	
		CHANNEL,
		PRIVATE,
	}

	//
	// variables
	//
	public final long channelId;
	public final long senderId;
	public final String senderName;
	/**
	 * The text is not final because translateText replaces it in place.
	 */
	public String text;
	private String timeStamp;
	private ChatType chatType = ChatType.CHANNEL;

	//
	// widgets
	//
	private View rowView = null;
	
	public ChatItem(long chanId, long sendId, String senderStr, String messageText) {
		channelId = chanId;
		senderId = sendId;
		senderName = senderStr;
		text = messageText;
		setTimeStamp();
	}
	
	public final void translateText() {
		text = TextFilter.filter(Prefs.filterMode, text);
	}

	private void setTimeStamp() {
		final Calendar calendar = Calendar.getInstance();
		// The 24-hour clock, so 1:05 PM gives "13:05".
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		// Both fields are zero-padded to two digits, so 9:05 becomes "09:05".
		final String hourStr = (hour < 10) ? ("0" + hour) : ("" + hour);
		final String minStr = (min < 10) ? ("0" + min) : ("" + min);
		timeStamp = hourStr + ":" + minStr;
	}
	
	public final boolean hasView() {
		return (rowView != null);
	}
	
	public final void inflateRow(Activity activity) {
		final LayoutInflater layoutInflater = (LayoutInflater) (activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE));
		final int layoutResource = R.layout.listrow_chat_message; 
		final LinearLayout layout = (LinearLayout) layoutInflater.inflate(layoutResource, null);
		final TextView timestampLabel = (TextView) layout.findViewById(R.id.txt_chatrow_list_date);
		timestampLabel.setText(timeStamp);
		final TextView nameLabel = (TextView) layout.findViewById(R.id.txt_chatrow_name);
		nameLabel.setText(senderName);
		final TextView chatlineLabel = (TextView) layout.findViewById(R.id.txt_chatrow_message);
		chatlineLabel.setText(text);
		rowView = layout;
	}

	@Override
	public final View getView() {
		return rowView;
	}

	@Override
	public final long getId() {
		// The id is the channel id, so every message in one channel reports the same id.
		return channelId;
	}
}
