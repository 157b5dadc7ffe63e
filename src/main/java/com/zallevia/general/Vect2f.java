/*
 * Mutable 2D float vector with public x and y. Most operations return new instances, while
 * addToThis, normalize, set, setAngle and the setters change this one. Angles come from atan2 and
 * are reported in degrees.
 */
package com.zallevia.general;

import java.io.Serializable;

public class Vect2f implements Serializable {
	
	private static final long serialVersionUID = -8930971511393592196L;
	
	/**
	 * Shared constants with public mutable fields: changing their x or y changes them for every
	 * user.
	 */
	public static final Vect2f VECT_ZERO = new Vect2f(0, 0);
	
	public static final Vect2f VECT_Y = new Vect2f(0, 1);
	public static final Vect2f VECT_X = new Vect2f(1, 0);
	
	public float x;
	public float y;
	
	public Vect2f(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	
	
	/**
	 * Difference of the two atan2 angles in radians. It is not wrapped, so it spans -2π to 2π.
	 */
	private static float angle(Vect2f start, Vect2f end) {
		return (float) (Math.atan2(end.y, end.x) - Math.atan2(start.y, start.x));
	}
	
	/**
	 * Equals the atan2 angle of v in degrees, within -180 to 180.
	 */
	public static float clockwiseAngleToHori(Vect2f v) {
		
		return (float) Math.toDegrees (angle(new Vect2f(1, 0), v));
		
	}
	
	public static Vect2f degrToVec(float degr) {
		return new Vect2f((float) Math.cos(Math.toRadians(degr)), (float) Math.sin(Math.toRadians(degr)));
	}
	
	public static float dotProduct(Vect2f a, Vect2f b) {
		return a.x * b.x + a.y * b.y;
	}
	
	public Vect2f add(Vect2f vec) {
		return new Vect2f(x + vec.x, y + vec.y);
	}
	
	public void addToThis(Vect2f vect) {
		this.x += vect.x;
		this.y += vect.y;
	}
	
	// positive sign = clockwise
	public Vect2f alterAngle (float degr) {
		float length =  length();
		
		// Rebuilds the vector at its atan2 angle plus degr, keeping its length. For example, (2,0)
		// with 90 becomes about (0,2).
		return Vect2f.degrToVec((float) Math.toDegrees(angle(new Vect2f(1, 0), this)) + degr).toLength(length);
	}
	
	@Override
	public Vect2f clone() {
		return new Vect2f(x, y);
	}
	
	public float degreeTo(Vect2f a) {
		// Unsigned angle from 0 to 180, from the acos of the normalized dot product. It is NaN if
		// either length is 0.
		return (float) Math.toDegrees(Math.acos( (dotProduct(this, a) / (this.length() * a.length())) ));
	}
	
	public float distanceTo(Vect2f vec) {
		float xp =  this.x - vec.x;
		float yp = this.y - vec.y;
		
		return (float) Math.sqrt(xp * xp + yp * yp);
	}
	
	/**
	 * Overloads Object.equals rather than overriding it, so collections and hashCode do not use
	 * it.
	 */
	public boolean equals(Vect2f vec) {
		return this.x == vec.x && this.y == vec.y;
	}
	
	public float getAngle() {
		return (float) Math.toDegrees((float) (Math.atan2(y, x) - Math.atan2(0, 1)) );
	}
	
	/**
	 * Wraps the result into -180..180. For example, this at 170 and b at -170 degrees give 340,
	 * returned as -20.
	 */
	public float getAngleTo(Vect2f b) {
		
		float angle = (float) Math.toDegrees((float) (Math.atan2(y, x) - Math.atan2(b.y, b.x)));
		
		if(angle > 180) {
			angle -= 360;
		}
		else if(angle < -180) {
			angle += 360;
		}
		
		return angle;
	}
	
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}
	
	public boolean givenMovingTowardsThis(Vect2f start, Vect2f dir) {
		
		// True when dir has a positive component towards this point from start, that is, (this -
		// start)·dir > 0.
		return (start.x - this.x) * (0 - dir.x) + (start.y - y) * (0 - dir.y) > 0;
		
	}
	
	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}
	
	public Vect2f mul(float factor) {
		float x = this.x * factor;
		float y = this.y * factor;
		
		// Both signs of zero compare equal to -0.f, so any zero result is stored as positive zero.
		return new Vect2f(x == -0.f ? 0.f : x, y == -0.f ? 0.f : y);
	}
	
	/**
	 * A zero vector becomes NaN in both parts.
	 */
	public void normalize() {
		double len = Math.sqrt(x * x + y * y);
		x /= len;
		y /= len;
	}
	
	public void set(Vect2f vec) {
		this.x = vec.x;
		this.y = vec.y;
	}
	
	public void setAngle (float angle) {
		double radians = Math.toRadians(angle);
		x = (float) Math.cos(radians);
		y = (float) Math.sin(radians);
	}
	
	public void setX(float x) {
		this.x = x;
	}
	public void setY(float y) {
		this.y = y;
	}
	
	public Vect2f sub(Vect2f vec) {
		return new Vect2f(x - vec.x, y - vec.y);
	}
	
	public Vect2f toLength(float len) {
		// A zero vector yields NaN parts, since its zero length becomes the divisor.
		float factor = len / this.length();
		
		return new Vect2f(x * factor, y * factor);
	}
	
	@Override
	public String toString() {
		return "[" + x + " " + y + "]";
	}
}
