package com.zallevia.render;

import android.view.MotionEvent;

/**
 * Layers can implement this, to listen to touch events.
 * Use addTouchListener() to add a listener.
 */
public interface TouchListener {
	/**
	 * Returning true for ACTION_DOWN gives this listener the rest of that gesture alone.
	 */
	public boolean onTouch(MotionEvent event);
}
