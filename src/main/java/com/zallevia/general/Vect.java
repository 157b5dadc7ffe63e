/*
 * A mutable two-dimensional float vector used for position and direction math. Most arithmetic
 * (mul, add, sub, toLength, alterAngle, clone) returns a new Vect, while set, setX, setY,
 * normalize, addToThis and setAngle change this instance in place. Angles are taken and given in
 * degrees and converted to radians only for the Math calls.
 */
package com.zallevia.general;

import java.io.Serializable;

public class Vect implements Serializable {

	private static final long serialVersionUID = -8930971511393592196L;
	public static final Vect VECT_ZERO = new Vect(0f, 0f);
	public float x;
	public float y;
	
	 public Vect(float xValue, float yValue) {
		 super();
		 
		 x = xValue;
		 y = yValue;
		 
		 init();
	 }
	 
	 private void init() {
		 
	 }
	 
	 public void set(Vect vn){
		x = vn.x;
		y = vn.y;
	 }

	 public void setX(float xNewValue) {
		x = xNewValue;
	 }

	 public float getX() {
		return x;
	 }

	 public void setY(float yNewValue) {
		y = yNewValue;
	 }

	 public float getY() {
		return y;
	 }

	 /**
	  * Divides both components by the length in place, so a zero vector ends up with NaN
	  * components.
	  */
	 public void normalize() {
		double length = Math.sqrt(x * x + y * y);
		x /= length;
		y /= length;
	 }

	 public static float dotProduct(Vect v1, Vect v2) {
		return v1.x * v2.x + v1.y * v2.y;
	 }

	 public float distanceTo(Vect other) {
		float x = this.x - other.x;
		float y = this.y - other.y;
		return (float) Math.sqrt(x * x + y * y);
	 }
	 
	 /**
	  * Returns the unsigned angle between the two vectors, 0 to 180 degrees; either vector having
	  * zero length gives NaN.
	  */
	 public float degreeTo(Vect v) {
		return (float) Math.toDegrees(Math.acos(dotProduct(this, v) / (this.length() * v.length())));
	 }

	 public float length() {
		return (float) Math.sqrt(x * x + y * y);
	 }

	 /**
	  * Scales by newLength / length(); for (3,4) and 10 the factor is 2, giving (6,8).
	  */
	 public Vect toLength(float newLength) {
		
		float tmp = newLength / length();
		return (new Vect(x * tmp, tmp * y));
	 }

	 public Vect mul(float factor) {
		
		float x = (this.x * factor);
		float y = (this.y * factor);
		
		// The int literal -0 equals 0, so this matches both 0.0f and -0.0f and stores a positive
		// zero, keeping products like 0 * -1 from printing as -0.0.
		if (x == -0) x = 0;
		if (y == -0) y = 0;
		
		return new Vect(x, y);
	 }

	 public Vect add(Vect tmp) {
		return new Vect(x + tmp.x, y + tmp.y); 
	 }
	 
	 public void addToThis(Vect tmp) {
		x += tmp.x;
		y += tmp.y;
	 }

	 public Vect sub(Vect v1) {
		return new Vect(x - v1.x, y - v1.y);
	 }
	 
	 /**
	  * Subtracting atan2(0, 1), which is 0, leaves the plain direction angle in -180 to 180
	  * degrees; (0,1) gives 90.
	  */
	 public float getAngle(){
		 return (float) Math.toDegrees((float) (Math.atan2(this.y, this.x) - Math.atan2(0, 1)));
	 }
	 
	 /**
	  * The plain difference of the two direction angles is not wrapped, so results range from -360
	  * to 360.
	  */
	 public float getAngleTo(Vect v){
		 return (float) Math.toDegrees((float) (Math.atan2(this.y, this.x) - Math.atan2(v.y, v.x)));
	 }
	 
	 /**
	  * Replaces the vector with a unit vector at the given angle, dropping the previous length.
	  */
	 public void setAngle(float angle){
		double radians = Math.toRadians(angle); 
		
		x = (float) Math.cos(radians);
		y = (float) Math.sin(radians);
	 }
	 
	 /**
	  * Rotates by angleAlter degrees and keeps the length: (2,0) altered by 90 becomes about
	  * (0,2).
	  */
	 public Vect alterAngle(float angleAlter){
		 float lenght = this.length();
		 
		 Vect direc = new Vect(1, 0);

		 float angle = (float) Math.toDegrees((float) (Math.atan2(this.y, this.x) - Math.atan2(direc.y, direc.x)));
		 
		 angle += angleAlter;
		 
		 float x = (float) Math.cos(Math.toRadians(angle));
		 float y = (float) Math.sin(Math.toRadians(angle));
		 
		 Vect ret =  new Vect(x, y);
		 
		 ret = ret.toLength(lenght);
		 
		 return ret;
	 }

	@Override
	public Vect clone() {
		return new Vect(x, y);
	}
	
	/**
	 * True when the vector from this to pocket and the negated v form an angle under 90 degrees,
	 * since their dot product is then positive.
	 */
	public boolean movingTowards(Vect pocket, Vect v){
		return (pocket.x - this.x) * (0 - v.x) + (pocket.y - this.y) * (0 - v.y) > 0;
	}

	/**
	 * Compares components exactly, with no tolerance.
	 */
	public boolean equals(Vect v){
		return (this.x == v.x && this.y == v.y);
	}
	
	@Override
	public String toString(){
		return "[" + x + " " + y + "]";
	}
}
