/*
 * Turns a raw resource or a bitmap into an OpenGL 2D texture: decode as ARGB_8888, stretch to
 * power-of-two width and height, upload with linear filtering and the chosen wrap modes, and
 * return the texture handle. loadTextureFromBitmap recycles both the bitmap it receives and its
 * scaled copy, so the caller's bitmap is unusable afterward.
 */
package com.zallevia.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLUtils;

import com.zallevia.general.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads textures from Android resources.
 * 
 */
public class TextureLoader {
	/**
	 * Smallest power of two not below val, never less than 2: 1 gives 2, 3 gives 4, 100 gives 128.
	 */
	public static int nextPowerOfTwo(int val) {
		int end = 2;
		int i = 1;
		while (end < val) {
			end = 2 << i++;
		}
		return end;
	}

	/**
	 * @return Texture handle
	 */
	public static int loadTextureFromResource(GL10 gl, Context context, int res) {
		return loadTextureFromResourceWrap(gl, context, res, true, true);
	}

	public static int loadTextureFromResourceWrap(GL10 gl, Context context,
			int res, boolean sRepeat, boolean tRepeat) {
		Bitmap bitmap = loadBitmapResource(context, res);

		return loadTextureFromBitmap(gl, bitmap, sRepeat, tRepeat);
	}

	public static int loadTextureFromBitmap(GL10 gl, Bitmap bitmap,
			boolean sRepeat, boolean tRepeat) {
		Bitmap scaled = scaleToPowerOfTwo(bitmap);
		Logger.info("TextureLoader", "TextureLoader: w " + bitmap.getWidth() + " h "
				+ bitmap.getHeight());
		int handle = genTexture(gl);

		// The new texture is left bound when the method returns.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, handle);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				sRepeat ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				tRepeat ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);

		// Uploads only level 0; the linear minification filter needs no mipmaps.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, scaled, 0);

		scaled.recycle();
		return handle;
	}

	public static int genTexture(GL10 gl) {
		int[] textureHandle = new int[1];

		gl.glGenTextures(1, textureHandle, 0);
		return textureHandle[0];
	}

	public static Bitmap loadBitmapResource(Context context, int resource) {
		InputStream is = context.getResources().openRawResource(resource);
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		try {
			bitmap = BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// BitmapFactory returns null for undecodable data; this becomes a RuntimeException naming
		// the resource id.
		if (null == bitmap) {
			throw new RuntimeException("error decoding resource to bitmap "
					+ resource);
		}
		return bitmap;
	}

	public static Bitmap scaleToPowerOfTwo(Bitmap bitmap) {
		int oldW = bitmap.getWidth();
		int oldH = bitmap.getHeight();
		int w = nextPowerOfTwo(bitmap.getWidth());
		int h = nextPowerOfTwo(bitmap.getHeight());

		Bitmap scaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Paint p = new Paint();
		p.setFilterBitmap(true);
		p.setDither(true);

		Matrix m = new Matrix();
		// Stretches rather than pads: a 100x60 image scales by 1.28 and about 1.07 to fill 128x64.
		float scaleW = (float) w / (float) oldW;
		float scaleH = (float) h / (float) oldH;
		m.setScale(scaleW, scaleH, 0, 0);

		Canvas c = new Canvas(scaled);
		c.drawBitmap(bitmap, m, p);
		bitmap.recycle();
		return scaled;
	}

}
