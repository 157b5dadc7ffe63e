/*
 * Forwards key events to its renderer and dispatches touch events to registered listeners. When a
 * listener handles ACTION_DOWN, the rest of that gesture goes only to it until ACTION_UP or
 * ACTION_CANCEL; otherwise every listener receives the event. Pausing unloads the renderer before
 * the GL thread stops, and resuming requests a reload with fresh black frames.
 */
package com.zallevia.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zallevia.general.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

public class GameSurface extends GLSurfaceView {

	/**
	 * Iteration uses a snapshot, so the GL thread removing the overlay during unload does not
	 * disturb onTouchEvent walking the list.
	 */
	private CopyOnWriteArrayList<TouchListener> touchListeners = new CopyOnWriteArrayList<TouchListener>();

	private TouchListener lockedListener = null;

	private GLRenderer renderer;

	public Context context;

	public void addTouchListener(TouchListener listener) {
		if (!touchListeners.contains(listener))
			touchListeners.add(listener);
	}

	public void removeTouchListener(TouchListener listener) {
		touchListeners.remove(listener);
	}

	public GLRenderer getRenderer() {
		return renderer;
	}

	public GameSurface(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (renderer != null) {
			return renderer.onKeyDownHandled(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (renderer != null) {
			return renderer.onKeyUpHandled(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public void onPause() {
		// Must run before super.onPause(). unload waits for the GL thread to process the queued
		// unload, and super.onPause() stops that thread.
		touchListeners.clear();
		lockedListener = null;
		if (renderer != null) {
			renderer.unload();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		renderer.requestReload(true);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (event == null) {
			return true;
		}

		// A new down while still locked means the previous gesture never ended; the stale lock is
		// dropped so this down is offered to all listeners.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& lockedListener != null) {
			lockedListener = null;
			Logger.error("GLRenderer", "GLSurface: DOWN - but still locked, unlocked");

		}

		if (lockedListener != null) {
			lockedListener.onTouch(event);
		} else {

			for (TouchListener listener : touchListeners) {
				boolean handled = listener.onTouch(event);
				// lock action to this listener, when ACTION_DOWN was handled
				if (handled && event.getAction() == MotionEvent.ACTION_DOWN) {
					lockedListener = listener;
					Logger.info("GLRenderer", "GLSurface: locked to listener");
					break;
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			lockedListener = null;
			Logger.info("GLRenderer", "GLSurface: listener unlocked");
		}

		// The event is always consumed, handled or not.
		return true;
	}

	@Override
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		super.setRenderer(renderer);
		// Any renderer passed in must extend GLRenderer; otherwise the cast throws after the
		// superclass has already accepted it.
		this.renderer = (GLRenderer) renderer;
	}
}
