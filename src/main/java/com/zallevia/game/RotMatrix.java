/*
 * Keeps a 4x4 rotation matrix as 16 floats in row-major order, starting as identity. Each of rotX,
 * rotY and rotZ takes degrees, builds the axis matrix and multiplies it on the right of the
 * current one, so later rotations compose after earlier ones. rot() applies Y, then Z, then X.
 */
package com.zallevia.game;

import java.io.Serializable;

public class RotMatrix implements Serializable {

	private static final long serialVersionUID = 2271306231942891710L;
	private float mat[] = {
	        1.f,0.f,0.f,0.f,
	        0.f,1.f,0.f,0.f,
	        0.f,0.f,1.f,0.f,
	        0.f,0.f,0.f,1.f
	};
	/**
	 * Returns the live array, but mult() swaps in a new one, so an earlier returned array stops
	 * tracking later rotations.
	 */
	public float[] getMat() {
		return this.mat;
	}

	public void mult(float[] next) {
		float[] res = new float[16];
		// 0 1 2 3
		// 4 5 6 7
		// 8 9 10 11
		// 12 13 14 15
		// res = mat * next
	    for(short row=0;row<4;row++) {
	        for(short col=0;col<4;col++) {
	            for(int i=0;i<4;i++) {
	                // res starts at zero, so each entry becomes the dot product of a row of mat
	                // and a column of next; for example, res[1] sums mat[0..3] times next[1],
	                // next[5], next[9] and next[13].
	                res[row*4+col] += this.mat[row*4+i] * next[i*4+col];
	            }
	        }
	    }
	    this.mat = res;
	}

	public void rot(float x, float y, float z) {
	    this.rotY(y);
	    this.rotZ(z);
	    this.rotX(x);
	}
	public void rotX(float x) {
	    // 1 0 0 0
	    // 0 cos(a) sin(a) 0
	    // 0 -sin(a) cos(a) 0
	    // 0 0 0 1
	    x = (float)Math.toRadians(x);
	    float mat[] = new float[] {
	      1.f, 0.f, 0.f, 0.f,
	      0.f, (float)Math.cos(x), (float)Math.sin(x), 0.f,
	      0.f, -(float)Math.sin(x), (float)Math.cos(x), 0.f,
	      0.f, 0.f, 0.f, 1.f
	    };
	    this.mult(mat);
	}
	public void rotY(float y) {
	    // cos(b) 0 -sin(b) 0
	    // 0 1 0 0
	    // sin(b) 0 cos(b) 0
	    // 0 0 0 1
	    y = (float)Math.toRadians(y);
	    float mat[] = new float[] {
	      (float)Math.cos(y), 0.f, -(float)Math.sin(y), 0.f,
	      0.f, 1.f, 0.f, 0.f,
	      (float)Math.sin(y), 0.f, (float)Math.cos(y), 0.f,
	      0.f, 0.f, 0.f, 1.f
	    };
	    this.mult(mat);
	}

	public void rotZ(float z) {
		// cos(g) -sin(g) 0 0
		// sin(g) cos(g) 0 0
		// 0 0 1 0
		// 0 0 0 1
		z = (float)Math.toRadians(z);
	    float mat[] = new float[] {
	      (float)Math.cos(z), -(float)Math.sin(z), 0.f, 0.f,
	      (float)Math.sin(z), (float)Math.cos(z), 0.f, 0.f,
	      0.f, 0.f, 1.f, 0.f,
	      0.f, 0.f, 0.f, 1.f
	    };
	    this.mult(mat);
	}
}
