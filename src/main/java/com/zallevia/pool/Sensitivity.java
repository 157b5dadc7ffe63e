/*
 * Screen where the user sets aiming sensitivity with a seek bar, stored in the private "prefs_mp"
 * preferences under "sensitive_aim". onCreate loads the stored value into the bar, or 50 if none
 * exists. Accept commits the bar's progress and closes the screen; cancel closes without writing.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;

import com.zallevia.log.PoolLog;

public class Sensitivity extends Activity implements OnClickListener {
	private Activity activity;
	private SeekBar seekBar;
	private Button acceptButton;
	private Button cancelButton;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	public static void start(Activity callingAct) {
		Intent i = new Intent(callingAct, Sensitivity.class);
		callingAct.startActivity(i);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_sensitivity_accept) {
			PoolLog.logDebug("Sens: seekbar " + seekBar.getProgress());
			// The value is written only on accept, so moving the bar and then cancelling leaves
			// the stored sensitivity unchanged; commit writes synchronously.
			prefsEditor.putInt("sensitive_aim", seekBar.getProgress());
			prefsEditor.commit();
			finish();
		}

		if (v.getId() == R.id.btn_sensitivity_cancel) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sensitivity);
		activity = this;

		prefs = activity.getSharedPreferences("prefs_mp",
				Context.MODE_PRIVATE);
		// The editor is created once here and reused by onClick, which relies on onCreate having
		// run first.
		prefsEditor = prefs.edit();

		seekBar = (SeekBar) findViewById(R.id.sb_sensitivity);
		seekBar.setProgress(prefs.getInt("sensitive_aim", 50));

		acceptButton = (Button) findViewById(R.id.btn_sensitivity_accept);
		acceptButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.btn_sensitivity_cancel);
		cancelButton.setOnClickListener(this);
	}
}
