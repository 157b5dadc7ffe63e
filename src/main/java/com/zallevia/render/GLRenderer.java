/*
 * Drives a staged lifecycle on the GL thread: each frame first releases resources if an unload is
 * pending, then counts down black frames, then runs prepare once, then loads once and draws the
 * scene plus any overlay. Other threads do not call GL here; unload and requestReload queue flag
 * changes onto the GL thread through the surface, and unload then polls the loaded flag until the
 * frame loop clears it. Subclasses supply the GL setup, projection, prepare, load, draw and
 * release steps.
 */
package com.zallevia.render;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import com.common.util.thread.ThreadSleeper;
import com.zallevia.general.Logger;
import com.zallevia.opengl2d.GLScene;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * Abstract superclass for Renderer implementations. Handles reload mechanism,
 * implements required OpenGL methods.
 * 
 * 
 */
@SuppressLint("WrongCall")
public abstract class GLRenderer implements GLSurfaceView.Renderer {

	protected int viewWidth;

	protected int viewHeight;

	private long lastFrameTime = 0;

	protected boolean landscape = false;

	/**
	 * Cleared by unload and set again by requestReload. While false, only pending unloads run in
	 * onDrawFrame.
	 */
	private boolean drawRequested = true;

	/**
	 * Volatile because unload polls it on the caller's thread while onDrawFrame sets and clears it
	 * on the GL thread.
	 */
	private volatile boolean loaded = false;

	private boolean pendingPrepare = true;

	private boolean unloadRequested = false;

	/**
	 * Load resources while not displayed
	 */
	private boolean prepareOnFirstFrame = true;

	private boolean reloadOnSurfaceChange = true;

	/**
	 * Frames left to skip before prepare; a reload with reset restarts it at 5.
	 */
	private int blackFrames = 5;

	private boolean logFps = true;

	private long lastFpsTime;

	private long frameCount;

	protected GLScene overlay = null;

	protected final GameSurface glSurface;

	public GLRenderer(GameSurface gsurface) {
		glSurface = gsurface;
		if (null == glSurface)
			Logger.error("GLRenderer", "Gsurface is null!");
	}

	protected abstract void releaseResources(GL10 gl);

	/**
	 * Blocks the caller, checking every 20 ms for up to 2000 ms, until the GL thread has run the
	 * queued flags and released resources; on timeout it logs and returns with resources still
	 * loaded.
	 */
	public void unload() {
		if (loaded) {
			glSurface.queueEvent(new Runnable() {
				@Override
				public void run() {
					drawRequested = false;
					unloadRequested = true;

				}
			});
			long time = System.currentTimeMillis();
			while (loaded) {
				if (time + 2000 < System.currentTimeMillis()) {
					Logger.error("GLRenderer", "unload() failed, abort");
					return;
				}
				ThreadSleeper.sleep(20);
			}
			Logger.info("GLRenderer", "unload() return");
		} else {
			Logger.error("GLRenderer", "unload() called, but not mLoaded yet");
		}
	}

	protected abstract void prepare(GL10 gl);

	/**
	 * The flags change on the GL thread between frames: if loaded, the next frame releases
	 * resources, then prepare and load run again after any remaining black frames.
	 */
	public void requestReload(final boolean resetBlackFrames) {
		glSurface.queueEvent(new Runnable() {
			@Override
			public void run() {
				drawRequested = true;

				if( resetBlackFrames )
					blackFrames = 5;

				if (loaded) {
					unloadRequested = true;
				}

				pendingPrepare = true;
			}
		});
	}

	public boolean onKeyDownHandled(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUpHandled(int keyCode, KeyEvent event) {
		return false;
	}


	@Override
	public void onDrawFrame(GL10 gl) {

		if (unloadRequested) {
			if (loaded) {
				unloadRequested = false;
				if (overlay != null) {
					glSurface.removeTouchListener(overlay);
					overlay.release(gl);
				}
				releaseResources(gl);
				loaded = false;
				Logger.info("GLRenderer", "unloaded");
			}
		}

		if (drawRequested) {

			// skip the first frames
			if (blackFrames > 0) {
				// Starting from 5, frames one to five draw nothing, the sixth runs prepare, and
				// the seventh loads and draws.
				blackFrames--;
				Logger.info("GLRenderer", "draw black frame, remaining " + blackFrames);
			}
			else if (prepareOnFirstFrame && pendingPrepare) {
				prepare(gl);
				pendingPrepare = false;
			}
			else {
				// synchronous load should be ok now, since prepare has been handled
				if (!loaded) {

					Logger.info("GLRenderer", "load");
					load(gl);
					loaded = true;
				}
				// fps measuring
				if (logFps) {
					frameCount++;
					// Logs the mean rate every three seconds, e.g. 90 frames in 3.0 s logs 30;
					// lastFpsTime starts at 0, so the first loaded frame logs at once.
					if (lastFpsTime + 3000 < System.currentTimeMillis()) {
						Logger.info("GLRenderer", "fps " + frameCount
								/ ((System.currentTimeMillis() - lastFpsTime) / 1000f));
						frameCount = 0;
						lastFpsTime = System.currentTimeMillis();
					}

				}

				long timeSinceLastFrame = System.currentTimeMillis()
						- lastFrameTime;
				// Spaces frames at least 25 ms apart, about 40 per second: after 10 ms it sleeps
				// another 15.
				if (timeSinceLastFrame < 25) {
					ThreadSleeper.sleep(25 - timeSinceLastFrame);
				}
				lastFrameTime = System.currentTimeMillis();

				drawScene(gl);
				if (overlay != null) {
					overlay.draw(gl);
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		
		// A square view counts as portrait.
		if( viewHeight >= viewWidth ){
			landscape = false;
		}
		else{
			landscape = true;
		}

		Logger.info("GLRenderer", "surface change width " + width + " height "
				+ height + " landscape " + landscape);

		if (reloadOnSurfaceChange) {

			requestReload(false);
		}

		// Sets the current view port to the new size.
		gl.glViewport(0, 0, viewWidth, viewHeight);

		// Select the projection matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);

		// Reset the projection matrix
		gl.glLoadIdentity();

		setProjection(gl);

		gl.glMatrixMode(GL10.GL_MODELVIEW);

		gl.glLoadIdentity();

		if (overlay != null) {
			overlay.onSurfaceChanged(gl, width, height);
		}
	}

	protected abstract void load(GL10 gl);

	protected abstract void initGL(GL10 gl);

	protected abstract void setProjection(GL10 gl);

	protected abstract void drawScene(GL10 gl);

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		initGL(gl);
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public boolean isLandscape(){
		return landscape;
	}

}
