/*
 * Draws a ball image with a small cross marking the spin point. spinX and spinY each lie in -1 to
 * 1 and are scaled to 86% of the half width or height. setSpinTouchAction chooses the touch
 * behaviour and image. In AIM mode the cross follows the finger, clamped to a circle. In ACTIVITY
 * mode a press opens SpinAct with the current values.
 */
package com.zallevia.pool.gameview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.pool.R;

public class SpinImageView extends ImageView {

	private final Context context;
	private final Paint paint;
	/**
	 * Fraction of the half size that a spin of 1 reaches, keeping the cross inside the drawn ball.
	 */
	private final float maxSpinRatio = 0.86f;
	/**
	 * setSpinTouchAction must run before any touch reaches onTouchEvent, because the switch there
	 * reads this field.
	 */
	private SpinTouchAction touchAction = null;
	private final float crossSize = 6;
	public float spinX, spinY;
		
	public SpinImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
		spinX = 0;
		spinY = 0;
		
		context = ctx;
		setAdjustViewBounds(true);
		setImageResource(R.drawable.btn_ball_spin);
		paint = new Paint();
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2.5f);
	}
		
	public void setSpin(float x, float y)
	{
		spinX = x;
		spinY = y;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas c)
	{
		super.onDraw(c);
		
		// fg
		float cx = getWidth()/2f + (getWidth()/2f) * maxSpinRatio * spinX;
		// For example, a width of 200 and spinX 1 give cx = 100 + 100 * 0.86 * 1 = 186; the y axis
		// works the same way with the height.
		float cy = getHeight()/2f + (getHeight()/2f) * maxSpinRatio * spinY;

		c.drawLine(cx-crossSize, cy, cx+crossSize, cy, paint);
		c.drawLine(cx, cy-crossSize, cx, cy+crossSize, paint);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(touchAction)
		{
			case AIM:
				float cx = getWidth()/2f;
				float cy = getHeight()/2f;
				// The allowed radius comes from the half width only, and spin is measured relative
				// to it.
				float maxSpin = cx * maxSpinRatio;
				
				Vect f = new Vect(event.getX()-cx, event.getY()-cy);
				// Touches outside the circle are pulled back onto it. For example, with cx 100,
				// maxSpin is 86, and a touch 150 px from the centre is scaled to length 86, giving
				// a spin vector of length 1.
				if (f.length() > maxSpin)
				{
					f.normalize();					
					f = f.mul(maxSpin);				
				}

				spinX = f.x / maxSpin;
				spinY = f.y / maxSpin;

				invalidate();
				
				PoolLog.logDebug("Spin: fact " + spinX + " " + spinY);
								
				break;
				
			case ACTIVITY:
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Intent intent = new Intent(context,SpinAct.class);
					// The context may not be an Activity, and starting an activity from such a
					// context needs the new-task flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("fx", spinX);
					intent.putExtra("fy", spinY);

					context.startActivity(intent);
				}
				break;
		}
				
		// Returning true for every event keeps the following move events coming to this view, so
		// AIM tracks a drag.
		return true;
	}
	
	public enum SpinTouchAction {
		ACTIVITY, AIM
	}
	
	/**
	 * The mode also swaps the drawable: the large ball image for AIM and the small button image
	 * for ACTIVITY.
	 */
	public void setSpinTouchAction(SpinTouchAction action)
	{
		touchAction = action;
		switch(touchAction)
		{
			case AIM:
				setImageResource(R.drawable.btn_ball_spin_large);
				break;
			case ACTIVITY:
				setImageResource(R.drawable.btn_ball_spin);
				break;
		}
	}
}
