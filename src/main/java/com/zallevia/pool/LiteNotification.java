/*
 * An activity that only runs the base creation step and sets no layout.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.os.Bundle;

public class LiteNotification extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
}
