package com.zallevia.pool;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/**
 * This activity shows a notification about the PRO version.
 */
public class ProNotification extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pronotification);
		
		// Set button listeners
		Button btn = (Button) findViewById(R.id.btn_wdg4x1_pronot_close);
		btn.setOnClickListener(new ProCloseClickListener(this));
		btn = (Button) findViewById(R.id.btn_wdg4x1_pronot_open);
		btn.setOnClickListener(new ProOpenClickListener(this));
	}
}
