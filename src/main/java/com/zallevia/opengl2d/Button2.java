/*
 * Holds a button's position and up to three images for its normal, pressed and disabled looks. The
 * pressed and disabled getters fall back to the normal image when their own is null, and release
 * frees each image that is set.
 */
package com.zallevia.opengl2d;

import com.zallevia.general.Vect2f;

import javax.microedition.khronos.opengles.GL10;

public class Button2 {
	private Vect2f position = new Vect2f(0, 0);
	private GLImage normalImage, pressedImage;
	private GLImage disabledImage;
	private boolean clickable;

	public GLImage getNormalImage() {
		return normalImage;
	}

	public void release(GL10 gl) {
		if (normalImage != null)
			normalImage.release(gl);
		if (pressedImage != null)
			pressedImage.release(gl);
		if (disabledImage != null)
			disabledImage.release(gl);
	}

	public GLImage getPressedImage() {
		return pressedImage != null ? pressedImage : normalImage;
	}

	public GLImage getDisabledImage() {
		return disabledImage != null ? disabledImage : normalImage;
	}

	public float getX() {
		return position.getX();
	}

	public float getY() {
		return position.getY();
	}

	public Vect2f getPosition() {
		return position;
	}

	public boolean isClickable() {
		return clickable;
	}

	/**
	 * With no normal image this reports 0, so GLScene treats the button as invisible and skips it
	 * in touch handling and drawing.
	 */
	public float getAlpha() {
		return normalImage != null ? normalImage.getAlpha() : 0;
	}
}
