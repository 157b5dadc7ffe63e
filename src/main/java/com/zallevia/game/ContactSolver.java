/*
 * Closed-form contact-time solver used by the nine-ball bot's hit test.
 */
package com.zallevia.game;

import com.zallevia.lib.Vect;

public class ContactSolver {
	// solves for the times at which two moving circles are exactly distance apart
	public static double[] solveContact(Vect c1Pos, Vect aim, Vect c2Pos, Vect c2Move, double distance) {
		double x1 = c1Pos.x;
		double y1 = c1Pos.y;
		
		double x2 = c2Pos.x;
		double y2 = c2Pos.y;
		
		double a = aim.x;
		double b = aim.y;
		
		double m = c2Move.x;
		double n = c2Move.y;
		
		// d1 and d2 are the two roots t of |c1Pos + t*aim - (c2Pos + t*c2Move)| = distance; the
		// denominator is (a-m)² + (b-n)², the squared relative speed, and d1 takes the negative
		// square root. Example: c1Pos (0,0), aim (1,0), c2Pos (5,0), zero c2Move and distance 2
		// give d1 = 3, d2 = 7.
		double d1 = -(Math.sqrt((distance * distance - x2 * x2 + 2 * x1 * x2 - x1 * x1) * n * n
				+ (((2 * x2 - 2 * x1) * y2 - 2 * y1 * x2 + 2 * x1 * y1) * m
				+ (-2 * distance * distance + 2 * x2 * x2 - 4 * x1 * x2 + 2 * x1 * x1) * b
				+ ((2 * x1 - 2 * x2) * y2 + 2 * y1 * x2 - 2 * x1 * y1) * a) * n
				+ (distance * distance - y2 * y2 + 2 * y1 * y2 - y1 * y1) * m * m
				+ (((2 * x1 - 2 * x2) * y2 + 2 * y1 * x2 - 2 * x1 * y1) * b
				+ (-2 * distance * distance + 2 * y2 * y2 - 4 * y1 * y2 + 2 * y1 * y1) * a) * m
				+ (distance * distance - x2 * x2 + 2 * x1 * x2 - x1 * x1) * b * b
				+ ((2 * x2 - 2 * x1) * y2 - 2 * y1 * x2 + 2 * x1 * y1) * a * b
				+ (distance * distance - y2 * y2 + 2 * y1 * y2 - y1 * y1) * a * a)
				+ (y2 - y1) * n + (x2 - x1) * m + (y1 - y2) * b + (x1 - x2) * a)
				/ (n * n - 2 * b * n + m * m - 2 * a * m + b * b + a * a);
		double d2 = ((x2 - x1) * a + ((y2 - y1) * b + (Math.sqrt((distance * distance - x2 * x2 + 2 * x1 * x2 - x1 * x1) * n * n
				+ (((2 * x2 - 2 * x1) * y2 - 2 * y1 * x2 + 2 * x1 * y1) * m
				+ (-2 * distance * distance + 2 * x2 * x2 - 4 * x1 * x2 + 2 * x1 * x1) * b
				+ ((2 * x1 - 2 * x2) * y2 + 2 * y1 * x2 - 2 * x1 * y1) * a) * n
				+ (distance * distance - y2 * y2 + 2 * y1 * y2 - y1 * y1) * m * m
				+ (((2 * x1 - 2 * x2) * y2 + 2 * y1 * x2 - 2 * x1 * y1) * b
				+ (-2 * distance * distance + 2 * y2 * y2 - 4 * y1 * y2 + 2 * y1 * y1) * a) * m
				+ (distance * distance - x2 * x2 + 2 * x1 * x2 - x1 * x1) * b * b
				+ ((2 * x2 - 2 * x1) * y2 - 2 * y1 * x2 + 2 * x1 * y1) * a * b
				+ (distance * distance - y2 * y2 + 2 * y1 * y2 - y1 * y1) * a * a)
				+ (y1 - y2) * n + (x1 - x2) * m)))
				/ (n * n - 2 * b * n + m * m - 2 * a * m + b * b + a * a);

		// If the paths never come within distance, the square root is NaN and both entries are
		// NaN; equal velocities make the denominator zero, giving infinite or NaN values instead
		// of an exception.
		return new double[] { d1, d2 };
	}
}
