package com.zallevia.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Android SurfaceView which works with a Renderer implementing GLRenderer
 */
public class GLRendererSurfaceView extends GLSurfaceView implements View.OnTouchListener{
	//allow multiple listeners
	private CopyOnWriteArrayList<TouchListener> touchListeners = new CopyOnWriteArrayList<TouchListener>();
	private GLRenderer renderer;
	
	public GLRendererSurfaceView(Context context) {
		super(context);
        
        this.context = context;
		setOnTouchListener(this);
    }

    public Context context;
	public GLRendererSurfaceView(Context context, AttributeSet attrs) {
		super(context,attrs);

        this.context = context;
		
		setOnTouchListener(this);
    }
	
	public synchronized void onPause() {
    	if(renderer != null)
    		renderer.pause();
    	super.onPause();
    	Log.i("droidlib", "SurfaceView: onPause");
    }
	
	public void onResume() {
		Log.i("droidlib", "SurfaceView: onResume");
		super.onResume();
		renderer.resume();
	}
	
	public synchronized void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		// The renderer must implement GLRenderer, or this cast throws after super.setRenderer has
		// already run.
		this.renderer = (GLRenderer)renderer;
	}
	
	/** register a listener */
	public final void addTouchListener(TouchListener listener) {
		// Duplicates are ignored, so each listener gets an event at most once.
		if (!touchListeners.contains(listener))
			touchListeners.add(listener);
	}
	
	/** unregister a listener */
	public final void removeTouchListener(TouchListener listener) {
		touchListeners.remove(listener);
	}
	
	private TouchListener lockedListener = null;
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		//first check if we've received an UP event => this is the end of every touch
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The lock is cleared before dispatch, so UP goes through the unlocked path and is
			// offered to every listener in order.
			lockedListener = null;
			Log.i("droidlib", "GLSurface: listener unlocked");
			
		}
		
		// A DOWN always starts a new gesture, so a lock left over from a missed UP is dropped.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (lockedListener != null) {
				lockedListener = null;
				Log.e("droidlib", "GLSurface: DOWN - but still locked, unlocked");
			}
		}
		
		if (lockedListener == null) {
			//anyone who wants this? The first listener accepting a DOWN event gets locked
			for (TouchListener listener : touchListeners) {
				if (listener.onTouchEvent(event)) {
					// Only an accepted DOWN locks and stops the loop; other accepted events still
					// reach later listeners.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						lockedListener = listener;
						Log.i("droidlib", "GLSurface: locked to listener");
						break;
					}
				}
			}
		} else {
			//send to the locked listener until the UP event has been received
			lockedListener.onTouchEvent(event);
		}
		
		// Always consuming keeps the rest of the gesture's events arriving here.
		return true;
	}
}
