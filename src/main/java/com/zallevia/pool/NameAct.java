/*
 * Lets the user edit a name pre-filled from the intent's "name" extra and waits for the server's
 * answer. onCreate wires the accept and cancel buttons to listeners and registers this activity as
 * a server callback listener; onDestroy unregisters it. When onSetNameResult arrives, the progress
 * dialog is closed and the activity either finishes or hands the outcome to a runnable posted on
 * its handler.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;

import com.zallevia.net.GameConnection;
import com.zallevia.mpclient.ProfilePkg;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.listener.ServerCallbackListener;

/**
 * This activity waits for a changed user name.
 */
public class NameAct extends Activity implements ServerCallbackListener {
	
	private PoolContext poolContext;
	GameConnection server;
	private Handler handler;
	Activity activity;
	AlertDialog alertDialog = null;
	EditText nameField;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setname);
		activity = this;

		poolContext = (PoolContext) getApplicationContext();
		server = poolContext.getServer();

		// Created in onCreate, so runnables posted from server callbacks run on this activity's
		// thread.
		handler = new Handler();

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(poolContext.getResources().getString(
				R.string.serv_submitting));

		// Get current name
		String name = getIntent().getStringExtra("name");
		nameField = (EditText) findViewById(R.id.edit_name);
		nameField.setText(name);

		// Set buttons listeners
		Button btn = (Button) findViewById(R.id.btn_setname_accept);
		btn.setOnClickListener(new NameAcceptClickListener(this));
		btn = (Button) findViewById(R.id.btn_setname_cancel);
		btn.setOnClickListener(new NameCancelClickListener(this));

		// The result is OK from the start, so finishing for any reason reports OK.
		setResult(Activity.RESULT_OK);

		// Register callback
		server.addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only set when a dialog has been shown.
		if (alertDialog != null) {
			alertDialog.cancel();
		}
		
		// Pairs with addListener in onCreate so a destroyed activity gets no more callbacks.
		server.removeListener(this);
	}

	@Override
    public final void onSetNameResult(SetNameResult result) {
    	// Closed for every result, including ones the switch ignores.
    	progressDialog.cancel();
    	
    	switch(result){
	    	case SUCCESS:
	    		finish();
	    		break;
	    	case EXISITNG:
	    		// Handed to the handler rather than run in the callback.
	    		handler.post(new ExistingNameRunnable(this));
	    		break;
	    	case TOO_LONG:
	    		handler.post(new TooLongNameRunnable(this));
	    		break;
	    	// Any other result only closes the progress dialog and keeps the activity open.
	    	default:
	    		break;
    	}
    }
	
	@Override
    public final void onProfileResult(ProfilePkg profile){
    }
}
