/*
 * Full-screen editor for the cue ball's spin. onCreate loads the layout, puts the SpinImageView in
 * AIM mode and seeds it from the fx and fy extras, defaulting to 0. Every close through finish
 * broadcasts the current spin as a SPIN_SET intent carrying fx and fy.
 */
package com.zallevia.pool.gameview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zallevia.log.PoolLog;
import com.zallevia.pool.R;

public class SpinAct extends Activity {

	private Context context;
	private SpinImageView spinView;
	
	/**
	 * Both buttons close through here, so the broadcast always carries the view's spin at closing
	 * time.
	 */
	@Override 
	public void finish()
	{
		Intent i = new Intent("com.zallevia.pool.SPIN_SET");
		
		i.putExtra("fx", spinView.spinX);
		i.putExtra("fy", spinView.spinY);

		context.sendBroadcast(i);
		
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		PoolLog.logDebug("SpinAct: started");
		
		setContentView(R.layout.spin);
		// The application context is kept for sending the broadcast in finish.
		context = this.getApplicationContext();
		spinView = (SpinImageView)findViewById(R.id.img_spinview);
		spinView.setSpinTouchAction(SpinImageView.SpinTouchAction.AIM);

		Button resetButton = (Button)findViewById(R.id.btn_spin_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset zeroes the spin first, so the broadcast sent by finish carries 0 and 0.
				spinView.setSpin(0, 0);
				SpinAct.this.finish();
			}
		});	
				
		Button closeButton = (Button)findViewById(R.id.btn_spin_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SpinAct.this.finish();
			}
		});	
		
		Intent i = getIntent();
		spinView.setSpin(i.getFloatExtra("fx", 0),i.getFloatExtra("fy", 0));
		
		
	}
}
