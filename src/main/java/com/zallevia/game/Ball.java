package com.zallevia.game;

import com.zallevia.lib.Vect;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a billiard ball.
 */
public class Ball implements Serializable
{	
	private static final long serialVersionUID = 3030403261937101140L;
	
	public enum BallType implements Serializable {
		B1(1), B2(2), B3(3), B4(4), B5(5), B6(6), B7(7), B8(8),
		B9(9), B10(10), B11(11), B12(12), B13(13), B14(14), B15(15),
		WHITE(16);
		
		public final int num;
		private BallType(int num) { this.num = num; }
		
		// Lists
		public static final ArrayVector<BallType> all = new ArrayVector<BallType>(new BallType[] {B1,B2,B3,B4,B5,B6,B7,B8,B9,B10,B11,B12,B13,B14,B15,WHITE});
		public static final ArrayVector<BallType> full = new ArrayVector<BallType>(new BallType[] {B1,B2,B3,B4,B5,B6,B7});
		public static final ArrayVector<BallType> half = new ArrayVector<BallType>(new BallType[] {B9,B10,B11,B12,B13,B14,B15});
		
		public Game.Team getBallTeam() {
			
			// B8 and WHITE are in neither list, so they return null.
			if (half.contains(this))
				return Game.Team.HALF;
			else if (full.contains(this))
				return Game.Team.FULL;
			else
				return null;
		}
	}
	
	/**
	 * RADIUS must stay half of DIAMETER. CIRCUM is about 6.91.
	 */
	public static final float DIAMETER = 2.2f, RADIUS = 1.1f, CIRCUM = (float) Math.PI * DIAMETER;
	private static final float RESTITUTION = 0.92f; // elasticity
	public static final float DECELERATE = 8.9f; // constant power loss of ball
	private Vect p_mid;
	public BallType bt;
	private float mass = 1;
	
	// Velocity
	private Vect velo = new Vect(0, 0), velo_inital = new Vect(0, 0);
	
	// States
	public boolean moving = false;
	private boolean isPocketed = false;
	public boolean isPocketAnimation = false; // set when in the pocketing process (as opposed to instantly setPocketed(true))
	public float opacity = 1; // for the pocketing animation
	
	// Last collision check array
	public transient ArrayList<Ball> bCollided = new ArrayList<Ball>();
	
	// Spin on ball that affects trajectory
	private Vect spin = new Vect(0, 0);

	// Rotation vars
	public float xrot = 0, yrot = 0, xy_angle = 0;
	public float last_zrot, last_xrot, last_yrot, last_xy_angle, last_z_angle; // for undoing rotations from last move
	private RotMatrix rotmatrix = new RotMatrix();
	private Vect position;
	
	public Ball(Vect p, BallType t) {
		
		// position is the top-left corner of the bounding square, and p_mid is the centre.
		// moveBall and setMidPos(Vect) keep the two in step.
		position = p;
		bt = t;
		setMidPos();
		
		setZeroVelo();
		if (bt == BallType.WHITE)
			mass *= 1.09090909; // cue ball is heavier than the other balls
	}
	
	private void setMidPos() {
		p_mid = new Vect(position.x + RADIUS, position.y + RADIUS);
	}
	
	public void addVelo(Vect velo) {
		this.velo = this.velo.add(velo);
	}
	
	/**
	 * Calculate the vectorial collision reaction of two balls.
	 * @param b2 The other ball involved in the collision. Will also change it's speed!
	 */
	public void collideWith(Ball b2)
	{
    	// Collision surface normal vector (perpendicular to the direction of travel vector)
    	Vect n = new Vect(-(b2.getMidPos().y - getMidPos().y), b2.getMidPos().x - getMidPos().x);
    	n.normalize();
    	
    	// Let vector A and B be the normal components of respective velocity vectors (b vector can be ignored in calculations now)
    	Vect Avec = n.mul(Vect.dotProduct(getVelo(), n));
    	Vect Bvec = n.mul(Vect.dotProduct(b2.getVelo(), n));
    	
    	// Create normalized vector represting line between balls in touch
    	Vect Xvec = b2.getMidPos().sub(getMidPos());
    	Xvec.normalize();
        
        /* Scalar quantities of respective velocity vectors on the line between touching
         * balls (after projecting the velocity vectors on this line) */
    	float u1 = Vect.dotProduct(Xvec, getVelo());
    	float u2 = Vect.dotProduct(Xvec, b2.getVelo());
    	
    	// Final scalar quantity represention the collision projected onto the center/center line
    	float t1 = (mass*u1 + b2.mass*u2 - b2.mass*(u1-u2)*RESTITUTION) / (mass + b2.mass);
    	float t2 = (mass*u1 + b2.mass*u2 - (u2-u1)*mass*RESTITUTION) / (mass + b2.mass);
    	
    	// Multiply scalar by normalized line between center/center unit vector to get vector for collision
    	Vect t1vec = Xvec.mul(t1);
    	Vect t2vec = Xvec.mul(t2);
    	
    	// Add up to find final vector (in this case to add to final vector to neutralize projections on the collision line)
    	Vect referenceVecA = Avec.add(t1vec);
    	Vect referenceVecB = Bvec.add(t2vec);
    	
    	updateGLDirection(referenceVecA);
    	b2.updateGLDirection(referenceVecB);
    	setVelo(referenceVecA);
    	b2.setVelo(referenceVecB);
	}
	
	/**
	 * Calculate the vectorial collision reaction of a ball hitting a LineSegment
	 * and altering the balls's velocity.
	 * 
	 * @param ls The line segment involved in the collision
	 */
	public void collideWith(LineSegment ls)
	{
        // The velocity component along the normal is reversed, and the tangential component is
        // kept. Example: velocity (4,0) with normal (-1,0) gives (-4,0), which is damped to
        // (-3,0).
        Vect collisionVec = ls.normal.mul(Vect.dotProduct(ls.normal, getVelo())).mul(-1);
        Vect directionVec = new Vect(-collisionVec.y, collisionVec.x);
        directionVec.normalize();
        Vect referenceVec = directionVec.mul(Vect.dotProduct(directionVec, getVelo())).add(collisionVec);
        
        referenceVec = referenceVec.mul(0.75f); // instead of reverse velocity vector, sub 1/4
	    
        updateGLDirection(referenceVec);
        setVelo(referenceVec);
	}

	public void collideWith(Polyline pl, Polyline.NearestPoint lnp)
	{
        // Calculate vector perpendicular to distance-vector between ball and given polyline
	    Vect posVec = getMidPos();
	    // The normal points from the centre to the nearest polyline point. Unlike the segment
	    // case, there is no damping and no GL direction update.
	    Vect collisionVec = new Vect(lnp.point.x - posVec.x, lnp.point.y - posVec.y);
	    collisionVec.normalize();
        Vect collisionFlippedVec = collisionVec.mul(Vect.dotProduct(collisionVec, getVelo())).mul(-1);
        
        Vect directionVec = new Vect(-collisionFlippedVec.y, collisionFlippedVec.x);
        directionVec.normalize();
        Vect refVec = directionVec.mul(Vect.dotProduct(directionVec, getVelo())).add(collisionFlippedVec);
        
        setVelo(refVec);
	}
	
	/** Like collideWith(Polyline, Polyline.NearestPoint), but against a single point and damping the result. */
    public void collideWith(Vect point)
    {
        Vect posVec = getMidPos();
        Vect collisionVec = new Vect(point.x - posVec.x, point.y - posVec.y);
        collisionVec.normalize();
        Vect collisionFlippedVec = collisionVec.mul(Vect.dotProduct(collisionVec, getVelo())).mul(-1);
        
        Vect directionVec = new Vect(-collisionFlippedVec.y, collisionFlippedVec.x);
        directionVec.normalize();
        Vect refVec = directionVec.mul(Vect.dotProduct(directionVec, getVelo())).add(collisionFlippedVec);
        refVec = refVec.mul(0.75f); // instead of reverse velocity vector, sub 1/4
        
        setVelo(refVec);
    }

	// -------------------------------------------------------------------------------------------------------------------------
	// Getters & Setters for reuse
	// -------------------------------------------------------------/
	
	public void decrVelo(float diff)
	{ // decrement the current speed relative to the current normalized direction of the ball
		float speed = velo.length();
		// This branch also catches zero speed, so there is never a division by zero. Example:
		// speed 5, diff 2 scales the velocity by 0.6 and keeps its direction.
		if (speed - diff <= 0) {
			setZeroVelo();
		} else {
			setVelo(velo.mul((speed-diff)/speed));
		}
	}

	public Vect getInitalVelo() { return velo_inital; }
	public Vect getMidPos() { return p_mid; }
	public Vect getPos() { return position; }
	/**
	 * Recreates the matrix lazily when it is null.
	 */
	public float[] getRotmatrix()
	{
	    if (rotmatrix == null) {
	        rotmatrix = new RotMatrix();
	    }
	    return rotmatrix.getMat();
	}
	
    public Vect getSpin() { return spin; }
    public Vect getVelo() { return velo; }
    
    public boolean isPocketed() { return isPocketed; }
    
    public void moveBall(Vect move_vec)
    {
        position = position.add(move_vec);
        p_mid = p_mid.add(move_vec);
    
        // Update GL rotations
        updateGLRot(move_vec.length());
    }

    /** Check if ball is moving towards another ball, i.e. check if direction is less than 90 degrees. */
    public boolean movingTowards(Ball othBall)
    {
        // Check if ball is on it's way towards anything
        Vect b_mid = getMidPos();
        Vect otherBmid = othBall.getMidPos();
        Vect BvecV = getVelo();
        Vect otherBvec = othBall.getVelo();
        
        // The dot product of relative position and relative velocity is positive only while the
        // balls are closing. Zero counts as not moving towards.
        return ((otherBmid.x - b_mid.x) * (BvecV.x - otherBvec.x)) +
            ((otherBmid.y - b_mid.y) * (BvecV.y - otherBvec.y)) > 0f;
    }
    
    public boolean rectOverlaps(Ball othBall)
    {
        // Both boxes have the same size, so testing whether either edge of the other falls within
        // this box on each axis is enough.
        float thisMinX = position.x,                thisMaxX = position.x + DIAMETER;
        float thisMinY = position.y,                thisMaxY = position.y + DIAMETER;
        float otherMinX = othBall.position.x,       otherMaxX = othBall.position.x + DIAMETER;
        float otherMinY = othBall.position.y,       otherMaxY = othBall.position.y + DIAMETER;
        
        return  ((otherMinX >= thisMinX && otherMinX <= thisMaxX) || (otherMaxX >= thisMinX && otherMaxX <= thisMaxX)) &&
                ((otherMinY >= thisMinY && otherMinY <= thisMaxY) || (otherMaxY >= thisMinY && otherMaxY <= thisMaxY));
    }
    
    public void reduceSpin()
    {
        if (spin.x != 0) {
            spin.x = spin.x * 0.75f;
            // Example: spin 1.0 reaches zero after 17 calls, since 0.75^16 is still just above
            // 0.01.
            if (Math.abs(spin.x) <= 0.01f)
                spin.x = 0;
        }
        
        if (spin.y != 0) {
            spin.y = spin.y * 0.75f;
            if (Math.abs(spin.y) <= 0.01f)
                spin.y = 0;
        }
    }

	public void setInitalVelo(Vect v) {
		// Cloned, so velo and velo_inital are never the same object.
		velo_inital = v.clone();
		setVelo(v);
		updateGLDirection(v);
	}
	
	public void setMidPos(Vect new_mid)
	{
		position = new Vect(new_mid.x - RADIUS, new_mid.y - RADIUS);
		p_mid = new Vect(new_mid.x, new_mid.y);
	}
	
	public void setPocketed(boolean pocketed) {
		isPocketed = pocketed;
		// Only un-pocketing resets opacity; pocketing leaves the animation value as it is.
		if (!isPocketed) {
			opacity = 1;
		}
	}
	
	public void setSpin(Vect spin) { this.spin = spin; }
	/**
	 * Marks the ball as moving even for a zero vector.
	 */
	public void setVelo(Vect velo) { this.velo = velo; moving = true; }
	public void setYSpin(float spin) { this.spin.y = spin; }
	/**
	 * Zeroes the current vectors in place, so anyone holding the result of getVelo sees zero.
	 */
	public void setZeroVelo() {
		velo.x = velo.y = velo_inital.x = velo_inital.y = 0;
		moving = false;
	}
	public void stopXSpin() { spin.x = 0; }
	
	
	// -------------------------------------------------------------------------------------------------------------------------
	// GLStuffs
	// -------------------------------------------------------------/
	
	public void updateGLDirection(Vect velo)
	{
	    Vect veloNorm = velo.clone();
	    veloNorm.normalize();
	    xrot = veloNorm.x;
	    yrot = veloNorm.y;
	    xy_angle= 0.0f;
	}
	
	/** Update GL matrices for rotation, using specific GL methods. */
	public void updateGLRot(float steplength)
	{
		// Degrees of roll for the distance travelled. Example: step 1.0 gives 360/6.91, about 52
		// degrees.
		float rot_xy = 360*(steplength / CIRCUM);

		// The roll axis is perpendicular to the direction of travel (xrot, yrot).
		rotmatrix.rotX(-rot_xy * yrot);
		rotmatrix.rotY(rot_xy * xrot);
	}
}
