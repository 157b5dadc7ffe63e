/*
 * Keeps a list of sprites, GLImage and Button2 objects, for a 2D OpenGL view, draws them in list
 * order, and turns touch events into button press and release callbacks. onSurfaceChanged must run
 * before touches or drawing, since it sets width and height, the scene's units. Touches are scaled
 * into those units with y pointing up and matched against each clickable button's normal image
 * bounds. The pressed state of each button is kept in pressedStates. Images queued in
 * imagesToRelease are freed on the GL thread at the next draw or release.
 */
package com.zallevia.opengl2d;

import android.view.MotionEvent;

import com.zallevia.render.GLRenderer;
import com.zallevia.render.TouchListener;
import com.zallevia.general.Vect2f;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLScene implements TouchListener {
	// This class holds information and logic for a 2D game view, it provides
	// touch input handling based on touchListener

	private CopyOnWriteArrayList<Object> sprites = new CopyOnWriteArrayList<Object>();
	private HashMap<Button2, Boolean> pressedStates = new HashMap<Button2, Boolean>();
	private CopyOnWriteArrayList<ButtonListener> listeners = new CopyOnWriteArrayList<ButtonListener>();
	private CopyOnWriteArrayList<GLImage> imagesToRelease = new CopyOnWriteArrayList<GLImage>();
	private HashMap<GLImage, Vect2f> imagePositions = new HashMap<GLImage, Vect2f>();
	public GLRenderer renderer;
	private float width, height;
	private boolean touching;
	private float touchX, touchY;

	private float maxWidth;

	/**
	 * Portrait fixes the height at 2 units; landscape makes the width 2. For example, 480x800 in
	 * portrait gives a 1.2 by 2 scene, and 800x480 in landscape gives 2 by 1.2.
	 */
	private void updateViewport(int w, int h) {
		// when not in landscape mode we assume the normal height as 2 else the
		// normal width is 2
		if (!renderer.isLandscape()) {
			height = 2;
			width = (float) w / h * height;
		} else {
			height = (float) h / w * 2;
			width = (float) w / h * height;
		}

		// A maxWidth above the computed width widens the scene and keeps the view's aspect ratio:
		// maxWidth 3 on 480x800 gives a height of 800/480*3 = 5.
		if (maxWidth != -1) {
			if (maxWidth > width) {
				width = maxWidth;
				height = (float) h / w * width;
			}
		}
	}

	public void drawOverlay(GL10 gl) {
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	private void drawImage(GL10 gl, GLImage img) {

		// only draw image when visible
		float alpha = img.getAlpha();
		// Fully transparent images are skipped. Partial alpha tints the color, then the color is
		// reset to opaque white so later draws are not faded.
		if (alpha > 0) {

			// set alpha only when it's not 1
			if (alpha < 1) {
				gl.glColor4f(1, 1, 1, alpha);
			}

			img.draw(gl);

			// set alpha back
			if (alpha < 1) {
				gl.glColor4f(1, 1, 1, 1);
			}

		}
	}

	/**
	 * Bounds are the normal image's min and max extents offset by the button position, inclusive
	 * on every edge. The pressed and disabled images play no part in the hit test.
	 */
	private boolean hitTest(float touchX, float touchY, Button2 btn) {
		GLImage img = btn.getNormalImage();

		if ((touchX >= btn.getX() + img.getMinX())
				&& (touchX <= (btn.getX() + img.getMaxX()))) {
			if ((touchY >= (btn.getY() + img.getMinY()))
					&& (touchY <= (btn.getY() + img.getMaxY()))) {
				return true;
			}
		}
		return false;
	}

	private void releaseImages(GL10 gl) {
		synchronized (imagesToRelease) {
			for (GLImage g : imagesToRelease) {
				g.release(gl);
			}
			imagesToRelease.clear();
		}
	}

	public void onTouchPoint(float x, float y, MotionEvent e) {
		// Overwrite me!
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		// Maps view pixels to scene units and flips y so that 0 is the bottom. On a 480x800 view
		// with a 1.2 by 2 scene, a touch at (240, 200) becomes (0.6, 1.5).
		float x = width * (event.getX() / renderer.getViewWidth());
		float y = getHeight()
				* ((renderer.getViewHeight() - event.getY()) / renderer
						.getViewHeight());

		// Subclasses see every action here before button handling, moves included.
		onTouchPoint(x, y, event);
		boolean hit = false;
		// On down, the point is stored for draw's pressed look. Each visible, clickable, not yet
		// pressed button under it is pressed, and hit reports whether any was.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
			touchX = x;
			touchY = y;
			for (Object o : sprites) {
				if (o instanceof Button2) {
					Button2 b = (Button2) o;
					if (b.isClickable()) {
						if (b.getAlpha() <= 0)
							continue;
						if (hitTest(x, y, b)) {
							if (pressedStates.get(b) == null
									|| !pressedStates.get(b).booleanValue()) {
								onButtonPressed(b);
								hit = true;
							}
						}
					}
				}
			}
		}

		// On up, each visible button marked pressed is released, even if the finger has moved off
		// it. Move events never change pressed states.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			touching = false;
			for (Object o : sprites) {
				if (o instanceof Button2) {
					Button2 b = (Button2) o;
					if (b.getAlpha() <= 0)
						continue;
					if (pressedStates.get(b) != null
							&& pressedStates.get(b).booleanValue())
						onButtonReleased(b);
				}
			}
		}
		return hit;
	}

	public void onButtonReleased(Button2 b) {
		pressedStates.put(b, false);
		for (ButtonListener l : listeners) {
			l.onButtonReleased(b);
		}
	}

	public void onButtonPressed(Button2 b) {
		pressedStates.put(b, true);
		for (ButtonListener l : listeners) {
			l.onButtonPressed(b);
		}
	}

	/**
	 * Frees the GL resources of each image and button and drops image positions, then frees any
	 * images still queued.
	 */
	public void release(GL10 gl) {
		for (Object o : sprites) {
			if (o instanceof GLImage) {
				GLImage img = (GLImage) o;
				img.release(gl);
				imagePositions.remove(img);
			}
			if (o instanceof Button2) {
				Button2 btn = (Button2) o;
				btn.release(gl);
			}
		}
		releaseImages(gl);
	}

	/**
	 * Sets an orthographic projection spanning the scene's units, then moves between sprites with
	 * relative translations rather than reloading the matrix for each one.
	 */
	public synchronized void draw(GL10 gl) {

		// set up projection matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// set orthogonal view so we can place sprites by pixel coordinates
		gl.glOrthof(0, getWidth(), 0, getHeight(), 0.1f, 1.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, -0.5f);

		// draw game scene overlay
		drawOverlay(gl);

		// Queued images are freed before drawing, on the thread that holds the GL context.
		releaseImages(gl);
		// currentPos tracks where the modelview origin sits now, so each sprite translates only by
		// its difference from the previous one.
		Vect2f currentPos = Vect2f.VECT_ZERO;
		// loop every sprite
		for (Object o : sprites) {
			Vect2f pos = currentPos;
			if (o instanceof GLImage) {

				// remove the last position with a negative translate
				GLImage img = (GLImage) o;

				pos = imagePositions.get(img);
				gl.glTranslatef(pos.getX() - currentPos.getX(), pos.getY()
						- currentPos.getY(), 0);

				drawImage(gl, img);
			}
			if (o instanceof Button2) {
				Button2 btn = (Button2) o;
				currentPos = btn.getPosition();

				gl.glTranslatef(currentPos.getX() - pos.getX(), currentPos.getY()
						- pos.getY(), 0);

				if (!btn.isClickable()) {
					drawImage(gl, btn.getDisabledImage());
				} else {
					// The pressed look comes from the stored touch-down point, not from
					// pressedStates.
					if (touching && hitTest(touchX, touchY, btn)) {
						drawImage(gl, btn.getPressedImage());
					} else {
						drawImage(gl, btn.getNormalImage());
					}
				}
			} else {
				currentPos = pos;
			}
			// we remember the absolute position outside the loop
		}
		// translate back to the origin
		gl.glTranslatef(-currentPos.getX(), -currentPos.getY(), 0);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		updateViewport(width, height);
	}
}
