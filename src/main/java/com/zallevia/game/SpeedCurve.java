/*
 * Speeds above 10 are capped; speed 0 gives the longest delay, 40.
 */
package com.zallevia.game;

public class SpeedCurve {
	public static int toDelay(int speed) {
		if(speed > 10) 
			speed = 10;
		
		float pf = ((float)speed/10f)*5f;
		
		return (40 - ((int)Math.pow(Math.pow(26.0, 0.2f), pf)-1));
	}
}
