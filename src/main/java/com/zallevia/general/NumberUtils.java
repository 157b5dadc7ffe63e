/*
 * Small numeric helpers for drawing a random float within a range and for rounding a double to a
 * given number of decimal places.
 */
package com.zallevia.general;

import java.util.Random;

public class NumberUtils {
	
	public static float randomFloat(float min, float max) {
		return randomFloat(new Random(), min, max);
	}
	
	public static float randomFloat(Random rnd, float min, float max) {
		// nextFloat is in [0,1), so the result lies in (min, max]; for example, min 2 and max 5
		// gives 5 minus a value in [0,3).
		return max - (rnd.nextFloat() * (max - min));
	}
	
	public static double roundTo(double value, int nDigits) {
		double dexp = Math.pow(10, nDigits);
		// Example: value 3.14159 with nDigits 2 scales to 314.159, which rounds to 314 and then
		// divides back to 3.14; a negative nDigits rounds to tens, hundreds and so on.
		long rounded = Math.round(value * dexp);
		
		return rounded / dexp;
	}
	
}
