/*
 * Models one channel tab in the chat bar, tying a channel id and name to a TextView whose
 * background shows whether it is selected, unselected or notified.
 */
package com.zallevia.mpclient.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zallevia.mpclient.AppResources;

public class ChatTab {
	
	private long 			id;
	private String			 		name;
	private TextView				view;
	private boolean					notified = false;

	
	
	public ChatTab(Activity activity, long id, String name){		
		this.id = id;
		this.name = name;
		
		view = (TextView)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(AppResources.Layouts.chat_tab, null);
		
		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 makes tabs in the same bar share its width equally.
		p.weight = 1.0f;
		view.setLayoutParams(p);
		view.setText(name);
		
		// New tabs start with the unselected background.
		unselect();
	}
	
	
	
	public String getName(){
		return name;
	}



	public void setId(long id){
		this.id = id;
	}
	
	
	
	public void setName(String name){
		this.name = name;
		// The label is updated together with the name so both stay equal.
		view.setText(name);
	}
	
	
	
	public long getId(){
		return id;
	}
	
	
	
	public void select(){
		// Selecting is the only call that clears the notified flag.
		notified = false;
		view.setBackgroundResource(AppResources.Drawables.chat_tab_selected);
	}
	
	
	
	public void unselect(){
		// Changes only the background; a notified flag set earlier stays set.
		view.setBackgroundResource(AppResources.Drawables.chat_tab_unselected);
	}
	
	
	
	public void notifyTab(){
		notified = true;
		// The flag set here is what adds the "(!)" mark in the hidden-tab dialog.
		view.setBackgroundResource(AppResources.Drawables.chat_tab_notify);
	}
	

	
	public boolean isNotified(){
		return notified;
	}


	
	public View getView(){
		return view;
	}
}
