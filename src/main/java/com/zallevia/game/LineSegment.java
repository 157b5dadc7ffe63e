/*
 * Stores a segment as start plus vector, with its unit direction, end, unit normal and implicit
 * line coefficients precomputed in the constructor for distance and intersection queries.
 */
package com.zallevia.game;

import com.zallevia.lib.Vect;

public class LineSegment {
	public final Vect start, vector;
	public final Vect unit;
	private final float length;
	public final Vect end;
	public final Vect normal;
	
	public final float lineA, lineB, lineC;
	
	public LineSegment(Vect start, Vect vector) {
		super();
		this.start = start;
		this.vector = vector;
		this.unit = vector.clone();
		this.unit.normalize();
		this.length = vector.length();
		this.end = start.add(vector);
		
		this.normal = new Vect(-vector.y, vector.x);
		this.normal.normalize();
		
		//for intersections
		lineA = (end.y - start.y);
		lineB = (start.x - end.x);
		lineC = (lineA * start.x) + (lineB * start.y);
	}

	public LineSegment(Vect start, Vect vector, Vect normal) {
		super();
		this.start = start;
		this.vector = vector;
		this.unit = vector.clone();
		this.unit.normalize();
		this.length = vector.length();
		this.end = start.add(vector);
		
		this.normal = normal;
		// The passed normal is stored without cloning, so normalize acts on the caller's object.
		this.normal.normalize();
		
		//for intersections
		lineA = (end.y - start.y);
		lineB = (start.x - end.x);
		lineC = (lineA * start.x) + (lineB * start.y);
	}
	
	public float distanceToPoint(Vect point) {
		Vect relative = point.sub(start);
		
		float dot = Vect.dotProduct(relative, unit);

		if(dot < 0 || dot > length) {
			//return minimum distance to either start or end
			float start = this.start.distanceTo(point);
			float end = this.end.distanceTo(point);
			return start <= end ? start : end;
		} else {
			// Within the segment's span the result is signed, positive on the normal's side;
			// beyond either end it is the unsigned distance to the nearer endpoint.
			return Vect.dotProduct(normal, relative);
		}
	}
	
	public Vect intersect(LineSegment ls) {
		// intersection of the two infinite lines, null if parallel
		
		float denom = (lineA * ls.lineB) - (ls.lineA * lineB);
		
		if (denom == 0) 
		    return null;
		
		float x = ((ls.lineB * lineC) - (lineB * ls.lineC)) / denom;
		float y = ((lineA * ls.lineC) - (ls.lineA * lineC)) / denom;
		
		return new Vect(x, y);
	}
}
