package com.zallevia.game;

import com.zallevia.lib.Vect;

/**
 * Bots call this with their chosen aim before shooting, passing power 0.8.
 */
public interface AimListener {
	/**
	 * @param baseVector
	 *            aim relative to the white ball
	 * @param power
	 *            shot power
	 */
	public void onAim(Vect baseVector, float power);
}
