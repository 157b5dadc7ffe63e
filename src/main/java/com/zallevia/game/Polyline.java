/*
 * Holds a closed outline as points relative to an offset, with an absolute bounding box fixed at
 * construction, and finds the point on the outline nearest to a given absolute position.
 */
package com.zallevia.game;

import com.zallevia.lib.Vect;

public class Polyline {
	public Vect offset;
	public Vect[] points;
	
	/**
	 * Bounds include the offset and are computed once; later changes to points or offset do not
	 * update them.
	 */
	final float minX, maxX, minY, maxY;
	
	public Polyline(Vect offset, Vect[] points) {
		this.offset = offset;
		this.points = points;
		
		float minX = points[0].x + offset.x;
		float maxX = points[0].x + offset.x;
		float minY = points[0].y + offset.y;
		float maxY = points[0].y + offset.y;
		
		for(Vect p : points) {
			if(p.x + offset.x < minX) 
				minX = p.x + offset.x;
			if(p.x + offset.x > maxX)
				maxX = p.x + offset.x;
			
			if(p.y + offset.y < minY)
				minY = p.y + offset.y;
			if(p.y + offset.y > maxY)
				maxY = p.y + offset.y;
		}
		
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}
	
	public NearestPoint nearestPoint(Vect point) {
		// Starting prev at the last point makes the first edge join the last point back to the
		// first, closing the loop.
		Vect prev = points[points.length - 1].clone();
		
		NearestPoint np = new NearestPoint();
		
		float nearest = 1000000f;
				
		for(int i = 0; i < points.length; i++) {
			Vect cur = points[i].clone();
			
			float dx = cur.x - prev.x;
			float dy = cur.y - prev.y;
			//need line vector
			Vect line = new Vect(dx,dy);
				
			float rx = point.x - (this.offset.x + prev.x);
			float ry = point.y - (this.offset.y + prev.y);
			Vect v = new Vect(rx,ry);
			
			Vect unit = line.clone();
			unit.normalize();
						
			//project v onto line
			float dot = Vect.dotProduct(unit, v);
						
			//if dot product larger than line length or negative, then it works out to closest end point
			if(dot > line.length() || dot < 0) {
				Vect[] possibles = new Vect[] {cur, prev};
				
				for(Vect v2 : possibles) {
					rx = (v2.x + offset.x) - point.x;
					ry = (v2.y + offset.y) - point.y;
					float distance = (float)Math.sqrt(rx*rx + ry*ry);
					
					if(distance < nearest) {
						nearest = distance;
						np.point = new Vect(v2.x + offset.x, v2.y + offset.y);
						np.kind = 1;
					}
				}
			} else {
				unit = line.clone();
				unit.normalize();
				Vect mul = unit.mul(dot);
				
				//get vector between closest point on line and point
				rx = (offset.x + prev.x + mul.x) - point.x;
				ry = (offset.y + prev.y + mul.y) - point.y;
				
				float distance = (float)Math.sqrt(rx*rx + ry*ry);
				
				if(distance < nearest) {
					nearest = distance;
					np.point = new Vect(mul.x + offset.x + prev.x, mul.y + offset.y + prev.y);
					np.kind = 2;
				}
			}

			prev = cur;
		}
		
		// Example: points (0,0),(4,0) with zero offset and query (2,1) give (2,0), distance 1,
		// kind 2. If nothing beats 1000000, point stays null.
		np.distance = nearest;
		
		return np;
	}
	
	public static class NearestPoint {
		public Vect point;
		public double distance;

		public int kind;
	}
}
