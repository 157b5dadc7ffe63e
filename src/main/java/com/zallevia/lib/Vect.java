/*
 * Mutable 2D float vector with arithmetic and angle helpers; angles come in and go out in degrees.
 * add, sub, mul, toLength and alterAngle return new instances, while the setters, normalize,
 * setAngle and set change this one.
 */
package com.zallevia.lib;

import java.io.Serializable;

public class Vect implements Serializable{
	private static final long serialVersionUID = -8930971511393592196L;

	/**
	 * Its x and y fields are public, so a change made through this shared instance is seen by
	 * every user of it.
	 */
	public final static Vect VECT_ZERO = new Vect(0, 0);
	
	public float x;
	public float y;
	
    public float getX() {
    	return this.x;
    }

    public float getY() {
    	return this.y;
    }
	
    public void setX(float newX) {
    	this.x=newX;
    	init();
    }

    public void setY(float newY) {
    	this.y=newY;
    	init();
    }

    public static Vect degrToVec(float deg){
        return new Vect((float)Math.cos(Math.toRadians(deg)),(float)Math.sin(Math.toRadians(deg)));
    }

    public static float angle(Vect a, Vect b){
        // Returns the difference of the two atan2 directions in radians, without wrapping, so it
        // lies in (-2π, 2π); for example, (1,0) to (0,1) gives π/2.
        return (float)(Math.atan2(b.getY(), b.getX()) - Math.atan2(a.getY(), a.getX()));
    }

    public static float clockwiseAngleToHori(Vect a){
        // Since the atan2 of (1,0) is 0, this is the direction of a in degrees, in (-180, 180].
        return (float)Math.toDegrees(Vect.angle(new Vect(1,0), a));
    }

    public Vect alterAngle(float deg){
        float length=this.length();
        float curAngle=clockwiseAngleToHori(this);
        float newAngle=curAngle+deg;
        // Rotates by deg and keeps the length; a zero vector gives NaN components, because
        // toLength divides by a length of 0.
        return Vect.degrToVec(newAngle).toLength(length);
    }

    public float distanceTo(Vect v) {
    	return (float)Math.sqrt((this.x-v.x)*(this.x-v.x)+(this.y-v.y)*(this.y-v.y));
    }

    public float degreeTo(Vect b){
        // Uses the arccosine of the normalized dot product, so the result is unsigned, in [0,
        // 180]; a zero-length vector gives NaN.
        return (float)Math.toDegrees(Math.acos(Vect.dotProduct(this,b)/(this.length()*b.length())));
    }

    public void normalize(){
        double length = Math.sqrt( this.x * this.x + this.y * this.y );
        // A zero vector divides 0 by 0, which makes both components NaN.
        this.x = (float)(this.x / length);
        this.y = (float)(this.y / length);
        init();
    }

    public Vect(float _x, float _y){
        this.x=_x;
        this.y=_y;
    }

    public Vect add( Vect v ) {
        return new Vect( x + v.x, y + v.y );
    }

    public Vect sub( Vect v ) {
        return new Vect( x - v.x, y - v.y );
    }

    public static float dotProduct(Vect a, Vect b){
        return a.x*b.x+a.y*b.y;
    }

    public Vect mul( float scalar ) {
    	
    	float nx = x*scalar;
    	float ny = y*scalar;
    	// A float == comparison treats 0.0 and -0.0 as equal, so either zero is stored as 0.0f and
    	// toString never prints "-0.0".
    	if (nx == -0.0) {
    		nx = 0.0f;
    	}
    	if (ny == -0.0) {
    		ny = 0.0f;
    	}
        return new Vect( nx, ny );
    }

    public float length(){
        return (float)Math.sqrt( this.x * this.x + this.y * this.y );
    }

    public Vect toLength(float _size){
        float ratio = _size / this.length();
        // The ratio is _size divided by the current length; for example, (3,4) with _size 10 gives
        // a ratio of 2 and the result (6,8).
        return new Vect(x * ratio,  ratio * y);
    }

    @Override
    public Vect clone(){
        return new Vect(this.x, this.y);
    }

    @Override
    public String toString(){
        return "[" + this.x + " " + this.y +  "]";
    }

    public float getAngleTo(Vect b){
        float angle=(float)Math.toDegrees((float)(Math.atan2(this.getY(), this.getX())-Math.atan2(b.getY(),b.getX())));
        // Wraps the raw difference into [-180, 180]; for example, this vector at 170° and b at
        // -170° gives 340, which becomes -20.
        if(angle>180)
            angle=-(360-angle);
        else if(angle<-180)
            angle=360+angle;
        return angle;
    }

    public float getAngle(){
        // The atan2 of (0,1) is 0, so this is just this vector's direction in degrees.
        return (float)Math.toDegrees((float)(Math.atan2(this.getY(), this.getX())-Math.atan2(0,1)));
    }

    public boolean givenMovingTowardsThis(Vect src, Vect moveVec){
        float dx = (this.getX() - src.getX());
        float dy = (this.getY() - src.getY());

        float dotProd = dx * moveVec.getX() + dy * moveVec.getY();
        // True only when the move has a component toward this point; a perpendicular or zero move
        // vector gives 0 and therefore false.
        return dotProd>0;
    }

    public void setAngle(float deg){
        // Replaces the vector with a unit vector, so any earlier length is lost.
        this.x=(float) Math.cos(Math.toRadians(deg));
        this.y=(float) Math.sin(Math.toRadians(deg));
    }

    private void init(){
    }

    public void set(Vect v){
        this.x=v.x;
        this.y=v.y;
    }

    public boolean equals(Vect v){
        // Compares the float components exactly. Because it takes a Vect, it overloads rather than
        // overrides equals(Object), which is the method collections call.
        return (this.x==v.x && this.y==v.y);
    }

}
