/*
 * Screen for entering a buddy's name, with accept and cancel buttons whose listeners each receive
 * this activity. The result is set to RESULT_OK as soon as the views are wired, before either
 * button is pressed.
 */
package com.zallevia.pool.buddies;

import android.widget.Button;
import android.widget.EditText;

import com.zallevia.pool.R;
import com.zallevia.pool.ServerActivity;

public class BuddyAdd extends ServerActivity {

	//
	// widgets
	//
	EditText buddyNameField;
	private Button acceptButton;
	private Button cancelButton;

	@Override
	protected final int getLayoutResId() {
		return R.layout.buddies_add;
	}

	@Override
	protected final void initViews() {
		buddyNameField = (EditText) findViewById(R.id.edit_buddy_name);
		acceptButton = (Button) findViewById(R.id.btn_buddyadd_accept);
		acceptButton.setOnClickListener(new AddBuddyAcceptListener(this));
		cancelButton = (Button) findViewById(R.id.btn_buddyadd_cancel);
		cancelButton.setOnClickListener(new AddBuddyCancelListener(this));
		setResult(RESULT_OK);
	}
	
	@Override
	protected final void releaseResources() {
	}
}
