/*
 * Draws an HSV color picker with a hue strip at the top, a saturation/brightness box below it and
 * a swatch of the chosen color at the bottom, and changes the color from touches. The hue,
 * saturation and brightness fields are the shared state: setCurrentColor fills them from a color
 * int, onTouchEvent changes them, onDraw paints from them and getCurrentColor turns them back into
 * a color. Sizes are fixed pixel values that initPaints shrinks to fit the display, and onMeasure
 * reports them as the view size.
 */
package com.zallevia.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ColorPickerView extends View 
{
    private Paint gradientPaint, hueIndicatorPaint, circlePaint;
    
	/**
	 * Pixel width of the strip, box and swatch; initPaints may lower it to the display width minus
	 * 10.
	 */
	private int hueWidth = 310;
	private int viewHeight = 290;
    /**
     * Taken from the initial viewHeight (290 gives 37) and kept when initPaints lowers viewHeight.
     */
    private int hueBarHeight = (int) (viewHeight * 0.13f);
    private int gap = (int) (viewHeight * 0.13f);

    final int paddingX = 5, paddingY = 5;
    /**
     * From the initial viewHeight: svTop 42, svBottom 248. svBottom follows viewHeight when
     * initPaints shrinks it.
     */
    final int svTop = hueBarHeight + paddingY;
    int svBottom = viewHeight-gap-paddingY;
    
    /**
     * The region a gesture touches first claims it, so dragging from the strip into the box leaves
     * saturation and brightness alone.
     */
    private boolean svTouched = false, hueTouched = false;
	private int pickX, pickY;
	private float hue = 0.0f, saturation = 0.0f, brightness = 0.0f;
	/**
	 * Reused for each strip column with saturation and value fixed at 1; pureHsvBuffer likewise
	 * gives the pure hue for the box gradient.
	 */
	private float[] hsvBuffer = { 0.0f, 1.0f, 1.0f };
	private float[] pureHsvBuffer = { 0.0f, 1.0f, 1.0f };
	
	private Context context;

	public ColorPickerView(Context ctx, int startingColor)
	{
	    super(ctx);
	    context = ctx;
	    setCurrentColor(startingColor);
	    initPaints();
	}

	public ColorPickerView(Context ctx, AttributeSet attr)
	{
		super(ctx, attr);
		context = ctx;
		// The fields still hold their 0 defaults here, so this branch always runs.
		if (hue == 0.0f && saturation == 0.0f && brightness == 0.0f) {
		    setCurrentColor(0xFF0000FF); // set blue starting color if none specified
		}
		initPaints();
	}
	
	private void initPaints()
	{
	    // SV Box
	    gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setTextAlign(Paint.Align.CENTER);
        gradientPaint.setTextSize(12);

        // Hue Bar
        hueIndicatorPaint = new Paint();
        hueIndicatorPaint.setColor(0xFF000000);
        hueIndicatorPaint.setStrokeWidth(3);

        circlePaint = new Paint();
        circlePaint.setColor(0xFF000000);
        circlePaint.setStrokeWidth(1);
        circlePaint.setStyle(Paint.Style.STROKE);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();
        int displayHeight = wm.getDefaultDisplay().getHeight();
        
        int maxWidth = displayWidth - 10;
        int maxHeight = displayHeight - 80;
        
        // The display-size guards keep the defaults when the display is too small to leave room,
        // so these limits never drive a size to zero or below.
        if (hueWidth > maxWidth && displayWidth > 10)  {
            hueWidth = maxWidth;
        }

        if (viewHeight > maxHeight && displayHeight > 80)  {
            viewHeight = maxHeight;
            // Only svBottom follows the new height; svTop and hueBarHeight keep values from the
            // height of 290.
            svBottom = viewHeight-gap-paddingY;
        }
	}
	
	public int getCurrentColor()
	{
		// HSVToColor without alpha yields an opaque color, so alpha given to setCurrentColor is
		// lost.
		return Color.HSVToColor(new float[] { hue, saturation, brightness });
	}

	@Override
	protected void onDraw(Canvas c)
	{
		// Draw hue bar
		boolean indicatorUsed = false;
		// One 1-pixel line per column with hue 360*i/hueWidth; with hueWidth 310, column 155 gets
		// hue 180.
		for (int i = 0; i < hueWidth; i++)
		{
		    float relX = ((float) i / hueWidth);
			hsvBuffer[0] = 360 * relX;
			gradientPaint.setStrokeWidth(1);
			gradientPaint.setColor(Color.HSVToColor(hsvBuffer));
			c.drawLine(hueWidth * relX, 0, hueWidth * relX, hueBarHeight, gradientPaint);
			
            // Draw indicator for selected hue, and check if it needs to be drawn (once)
            if (!indicatorUsed && hsvBuffer[0] >= hue)
            {
                // Marks the first column whose hue reaches the selected hue; a hue above the last
                // column's value gets no mark.
                c.drawLine(hueWidth * relX, 0, hueWidth * relX, hueBarHeight, hueIndicatorPaint);
                indicatorUsed = true;
            }
		}
		
		// Draw SV gradient box - square
		pureHsvBuffer[0] = hue;
		int pureColor = Color.HSVToColor(pureHsvBuffer);
        LinearGradient whiteToBlack = new LinearGradient(0, svTop, 0, svBottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        LinearGradient whiteToHue = new LinearGradient(0, svTop, hueWidth, svTop, 0xFFFFFFFF, pureColor, Shader.TileMode.CLAMP); 
        // Multiplying a vertical white-to-black gradient by a horizontal white-to-hue one gives
        // full brightness at the top and full saturation at the right, the same mapping
        // onTouchEvent uses.
        gradientPaint.setShader(new ComposeShader(whiteToBlack, whiteToHue, PorterDuff.Mode.MULTIPLY));
        c.drawRect(0, svTop, hueWidth, svBottom, gradientPaint);
        gradientPaint.setShader(null); // clear the gradient stuff
        // pickX and pickY stay 0 until a touch lands in the box, so no circle shows before that.
        if (pickX != 0 && pickY != 0) { // draw circle at the position where pixel color is picked from
            c.drawCircle(pickX, pickY, 10, circlePaint);
        }
		
        // Draw current color
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setColor(Color.HSVToColor(new float[] { hue, saturation, brightness }));
        // The swatch starts 5 pixels below the box and runs to viewHeight.
        c.drawRect(0, svBottom + 5, hueWidth, viewHeight, gradientPaint);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Ignores the parent's specs and always asks for the fixed size.
		setMeasuredDimension(hueWidth, viewHeight);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
	    if (event.getAction() == MotionEvent.ACTION_DOWN)
	    {
	        // Claiming ACTION_DOWN makes later move and up events arrive; a tap still applies its
	        // position through the ACTION_UP event.
	        return true;
	    }
	    else
	    {
	        float eventX = event.getX(), eventY = event.getY();
	        
            if (!svTouched && eventX > 0 && eventX < hueWidth && eventY > 0 && eventY < hueBarHeight)
            {
                hueTouched = true;
                // Example: eventX 155 with hueWidth 310 gives hue 180.
                hue = (eventX / hueWidth) * 360;
                invalidate();
            }
            
            if (!hueTouched && eventX > 0 && eventX < hueWidth && eventY > svTop && eventY < svBottom)
            {
                svTouched = true;
                pickX = (int) eventX;
                pickY = (int) eventY;
                // Example with svTop 42 and svBottom 248: pickY 145 gives 1 - 103/206 = 0.5.
                // Saturation grows left to right as pickX/hueWidth.
                brightness = 1-(((float) pickY-svTop) / (svBottom-svTop));
                saturation = ((float) pickX) / hueWidth;
                invalidate();
            }
            
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Clearing both flags lets the next gesture claim either region.
                svTouched = hueTouched = false;
            }
	    }
        return true;
    }

	public void setCurrentColor(int color)
	{
	    float[] hsv = new float[3]; // store hue, saturation and brightness for color
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		saturation = hsv[1];
		brightness = hsv[2];
		invalidate(); // tell to redraw
	}
}
