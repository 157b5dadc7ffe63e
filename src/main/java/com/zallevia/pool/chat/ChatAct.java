/*
 * Activity that does nothing beyond inflating the chat layout as its content view.
 */
package com.zallevia.pool.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zallevia.pool.R;

/**
 * Separate Activity to handle chat
 */
public class ChatAct extends FragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.chat);
	}	
}
