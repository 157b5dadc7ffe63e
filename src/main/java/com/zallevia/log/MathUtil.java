/*
 * Rounding, vector distance and two-digit padding helpers.
 */
package com.zallevia.log;

import com.zallevia.lib.Vect;

public class MathUtil {

	public static double roundTo(double x, int dec)
	{
		// roundTo(3.14159, 2) scales to 314.159, rounds to 314, then divides back to 3.14.
		return (Math.round(x * Math.pow(10d, dec)) / Math.pow(10d, dec));
	}

	public static float distance(Vect v1, Vect v2) {
		float xDelta = v2.x - v1.x;
		float yDelta = v2.y - v1.y;
		return (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);
	}

	public static String padTwoDigits(int number) {
		String s = String.valueOf(number);
		if (s.length() < 2) {
			return "0" + s;
		} else
			return s;
	}
}
