/*
 * Turns an Android bitmap into a textured quad, centred on the origin, for fixed-function drawing
 * with OpenGL ES 1.x. The public constructor works out the quad's size in GL units from a
 * BoundType and a length. The private constructors then copy the bitmap onto a canvas with
 * power-of-two sides, upload that copy as a new texture, and build the vertex, normal,
 * texture-coordinate and index buffers. After that, prepare enables the texturing and client-array
 * state, draw binds the texture and issues one indexed draw, and release deletes the texture.
 * Every GL call needs the GL context to be current on the calling thread, and draw relies on the
 * state that prepare enabled still being on.
 */
package com.zallevia.opengl2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLUtils;

import com.zallevia.render.GlBuffers;
import com.zallevia.render.TextureLoader;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GLImage {

	public static enum GLImageAlign {
		CENTER, LEFT, RIGHT;
	};

	private final ShortBuffer indexBuffer;
	/**
	 * Twelve floats: x, y and z for each of the four corners, in the order the INDICES rely on.
	 */
	private final float[] vertices;	
	/**
	 * Eight floats: an s, t pair for each corner, in the same order as the vertices.
	 */
	private final float[] texCoords;	
	private final FloatBuffer vertexBuffer;
	/**
	 * All four vertices share a normal facing +Z.
	 */
	private final static float[] NORMALS = new float[] { 0.0f, 0.0f, 1.0f,
			0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f };
	/**
	 * Built once for each instance from the shared NORMALS and handed to glNormalPointer on every
	 * draw.
	 */
	private final FloatBuffer normalBuffer = GlBuffers.toFloatBuffer(NORMALS);
	private final FloatBuffer texCoordBuffer;
	/**
	 * Two triangles, 2-1-0 and 0-3-2, cover the quad using the vertex order below.
	 */
	private final static short[] INDICES = { 2, 1, 0, 0, 3, 2 };
	/**
	 * Texture name taken from TextureLoader.genTexture. It is bound here in the constructor and
	 * again in each draw, and release deletes it.
	 */
	private final int textureId;
	/**
	 * Width and height of the quad in GL units. They also serve as the divisors when the texture
	 * coordinates are computed.
	 */
	private final float width;
	private final float height;
	/**
	 * Half-extents of the quad about the origin. For example, a width of 0.8 gives minX -0.4 and
	 * maxX 0.4.
	 */
	private final float minX;
	private final float maxX;
	private final float minY;
	private final float maxY;

	public GLImage(GL10 gl, Bitmap bitmap, BoundType propTo, float size) {	
		// Size in GL units: the bound side is size and the other follows the bitmap's aspect ratio.
		// E.g. a 200x100 bitmap bound to WIDTH gets width 0.8 and height 100/200*0.8 = 0.4.
		this(gl, bitmap, 
				propTo == BoundType.WIDTH ? size : (float)bitmap.getWidth() / bitmap.getHeight() * size, 
						propTo == BoundType.HEIGHT ? size : (float)bitmap.getHeight() / bitmap.getWidth() * size);
	}
	
	public final float getHeight() {
		return this.height;
	}

	/**
	 * Always reports full opacity; nothing in this class changes it.
	 */
	public float getAlpha() {
		return 1f;
	}

	public float getMinX() {
		return minX;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMinY() {
		return minY;
	}

	public float getMaxY() {
		return maxY;
	}

	/**
	 * Passes the size as the maximum size too, so maxWidth/width and maxHeight/height are both 1
	 * and the texture coordinates cover the whole texture.
	 */
	private GLImage(GL10 gl, Bitmap bitmap, float width, float height) {
		this(gl, bitmap, width, height, width, height);
	}

	/**
	 * The bitmap must still be usable, because it is read here, and the GL context must be current
	 * for the texture calls at the end.
	 */
	private GLImage(GL10 gl, Bitmap bitmap, float width, float height, float maxWidth, float maxHeight) {
		this.width = width;
		this.height = height;
		this.minX = -width/2;
		this.maxX = width/2;
		this.minY = -height/2;
		this.maxY = height/2;
		
		int oldTextureWidth = bitmap.getWidth();
		int oldTextureHeight = bitmap.getHeight();
		// The bitmap is stretched to power-of-two sides, as OpenGL ES 1.x textures require. E.g.
		// 100x60 becomes 128x64, scaled by 1.28 and about 1.067.
		int textureWidth = nextPowerOfTwo(oldTextureWidth);
		int textureHeight = nextPowerOfTwo(oldTextureHeight);
		
		Matrix matrix = new Matrix();
		// Scaling about the pivot (0, 0) stretches the image from its top-left corner, so it fills
		// the power-of-two bitmap exactly.
		matrix.setScale((float) textureWidth / oldTextureWidth, (float) textureHeight / oldTextureHeight, 0, 0);
		
		Paint paint = new Paint();
		
		// Bilinear filtering smooths the non-integer stretch instead of duplicating pixels.
		paint.setFilterBitmap(true);		
		
		// getConfig can return null for some bitmaps, so ARGB_4444 is used as the fallback format
		// for the copy.
		Bitmap textureBitmap = Bitmap.createBitmap(textureWidth, textureHeight, 
				bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(textureBitmap);
		canvas.drawBitmap(bitmap, matrix, paint);
		
        // Quad centred on the origin, spanning maxWidth by maxHeight.
        this.vertices = new float[] {
                -maxWidth/2, maxHeight/2, 0.0f, 	//0 TOP LEFT
                maxWidth/2, maxHeight/2, 0.0f, 		//1 TOP RIGHT
                maxWidth/2, -maxHeight/2, 0.0f, 	//2 BOT RIGHT
                -maxWidth/2, -maxHeight/2, 0.0f };	//3 BOT LEFT
        // Through the four-argument constructor max sizes equal the sizes, so coordinates run from
        // 0 to 1 over the whole stretched texture.
        this.texCoords = new float[] {
                0.0f, 0.0f, 	//TOP LEFT
                maxWidth/width, 0.0f, 	//TOP RIGHT
                maxWidth/width, maxHeight/height, 		//BOT RIGHT
                0.0f, maxHeight/height                  //BOT LEFT
        };
		// The arrays are converted into buffers once, here, and every draw reuses them.
		this.vertexBuffer = GlBuffers.toFloatBuffer(vertices);
		this.texCoordBuffer = GlBuffers.toFloatBuffer(texCoords);
		this.indexBuffer = GlBuffers.toShortBuffer(INDICES);
		
		textureId = TextureLoader.genTexture(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Only level 0 is uploaded, so a minification filter that uses mipmaps would leave the
		// texture incomplete; GL_LINEAR avoids that.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		// Clamping keeps linear filtering from blending in texels from the opposite edge.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// Build texture
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
		// The pixels are uploaded by now, so the scaled copy is recycled; the caller's bitmap is
		// left alone.
		textureBitmap.recycle();
		
	}
	
	/**
	 * Must be called before draw: draw sets pointers for exactly these three client arrays.
	 * MODULATE multiplies texels by the current colour.
	 */
	public void prepare(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	/**
	 * Needs prepare to have run first, because only the three client arrays enabled there are
	 * given pointers here.
	 */
	public final void draw(GL10 gl) {
		
		// Bind the current texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Set the vertex pointer which copy vertex data to graphics system, let OpenGL know we've got
		// an array of vertices
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// All the normals face +Z, which matters only while lighting is enabled.
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		// Defines the texture format to be used with textures
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
 
		//Draw the vertices as triangles based on the Index Buffer information
		gl.glDrawElements(GL10.GL_TRIANGLES, INDICES.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	
		
	}

	/**
	 * Frees only the GL texture; the buffers are ordinary Java objects. After this call draw would
	 * bind a deleted name.
	 */
	public void release(GL10 gl) {
		gl.glDeleteTextures(1, new int[] { textureId }, 0);
	}

	/**
	 * Smallest power of two not below x, never below 2: 1 gives 2, 100 gives 128, 128 gives 128.
	 */
	private static int nextPowerOfTwo(int x) {
		// power always equals 2 raised to k. For x = 100, the loop runs k = 2 to 7, giving 4, 8,
		// 16, 32, 64 and then 128, where it stops.
		int power = 2;
		int k = 1;
		while (power < x) {
			k++;
			power = 2 << (k - 1);
		}
		return power;
	}
}
