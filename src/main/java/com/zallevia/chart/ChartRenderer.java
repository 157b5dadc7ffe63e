package com.zallevia.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.zallevia.general.AppUtils;
import com.zallevia.general.NumberUtils;

import java.util.Arrays;

/**
 * Draws a filled line chart of a DataSet with optional axes, Y ticks, per-point labels and a
 * total.
 */
public class ChartRenderer
{
    // Paints
    private Paint axisPaint, gridPaint, labelPaint, valuePaint, titlePaint, outlinePaint, areaPaint, backgroundPaint;
    
    // Options
    private int labelColor = Color.parseColor("#DCD0D0"),
        valueColor = Color.parseColor("#DCD0D0"), lineColor = Color.parseColor("#999093"),
        fillColor = Color.parseColor("#999093"), backgroundColor = Color.parseColor("#283f46"),
        axisColor = Color.parseColor("#DCD0D0"), gridColor = Color.TRANSPARENT;
    private int backgroundAlpha = 180; // alpha value 0 - 255 of the background

    private float labelSize = 10f, valueSize = 12f, axisWidth = 3f, outlineWidth = 3.5f;
    private boolean showTotal = true;
    private boolean showAxes = true;
    private boolean showYTicks = true;
    private boolean showBarLabels = true;
    private int tickCount = 5;
    private int maxEntries = -1;
    
    // Cache
    private DataSet dataSet = null;
    private Context context;
    private int width = 0, height = 0;
    private String unit = "", totalPrefix = "Unset";
    private float labelTextSize, valueTextSize, scale, tickLength, padding;
    
    
    public ChartRenderer(Context ctx) {
        
        context = ctx;
        initPaints();
    }
    
    /**
     * Rebuilds every Paint from the current options, so each color setter calls it again.
     */
    private void initPaints()
    {
        scale = AppUtils.getDensity(context);
        
        // Text sizes - dip depending on device dpi
        labelTextSize = labelSize * scale;
        valueTextSize = valueSize * scale;
        // Not multiplied by density, so ticks stay 6 px long on every screen.
        tickLength = axisWidth*2; // x distance of y tick markers on chart axes
        padding = 3 * scale; // padding relative to labels
        
        // Canvas background
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        // Must follow setColor, because setColor also replaces the alpha with the alpha of the
        // color.
        backgroundPaint.setAlpha(backgroundAlpha);
        
        // Line and filling
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(lineColor);
        outlinePaint.setStrokeWidth(outlineWidth);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE); // fill insides by default color
        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setColor(fillColor); // fill insides by default color
        areaPaint.setStyle(Paint.Style.FILL);
        
        // Labels
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(labelColor);
        titlePaint.setTextSize(labelTextSize);
        titlePaint.setTypeface(Typeface.DEFAULT);
        
        // Axes and ticks
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(axisColor);
        axisPaint.setStrokeWidth(axisWidth);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(1);
        
        // Value (total)
        valuePaint = new Paint();
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setColor(valueColor);
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setAntiAlias(true);
    }
    
    /**
     * Draw the chart into the stored width and height.
     * 
     * @param cnv Canvas object
     */
    private void drawChart(Canvas cnv)
    {
        if (cnv == null)
            return;
        
        DataPoint[] dataPoints = dataSet.getPointArray();
        if (maxEntries >= 0 && dataPoints.length > maxEntries)
            dataPoints = Arrays.copyOfRange(dataPoints, dataPoints.length - maxEntries, dataPoints.length);
        double max_pos = dataSet.getLastPosition();
        double max_value = dataSet.getMaxValue();
        
        // Reserves a strip below the chart for bar labels only when they are shown.
        float bottomPadding = showBarLabels ? (labelTextSize + padding) : 0;
        float diffX = 0, diffY = bottomPadding, chartX = width - diffX, chartY = height - diffY;
        
        // Canvas background
        cnv.drawRect(0, 0, chartX, chartY, backgroundPaint);
        
        // Pixel width for drawing a labeled bar column on x axis
        float barWidth = 42.3f * scale;
        
        // Draw graph area
        Path line = new Path();
        // The path starts and ends one pixel below the baseline. After clipping, the bottom edge
        // of the closed shape and its stroke fall outside the visible area.
        line.setLastPoint(0, chartY+1);
        line.lineTo(0, chartY);
        
        float bar_x;
        // Starting at -barWidth lets the first point at x >= 0 pass the spacing test.
        float previous_x = -barWidth;
        for (DataPoint pnt : dataPoints)
        {
            // Positions map linearly onto the width, with the last (largest) position at the right
            // edge. Example: chartX 400, position 5, max_pos 10 gives x 200. A zero max_pos or
            // max_value puts the point at 0.
            bar_x = (float) (chartX * (max_pos > 0 ? pnt.position / max_pos : 0));
            // Values scale so that max_value lands at 95% of the chart height, leaving headroom.
            // Example: chartY 200, value 50, max 100 gives 200 - 0.95*200*0.5 = 105.
            float point_y = chartY - (float) (0.95f * chartY * (max_value > 0 ? pnt.value /  max_value : 0));
            
            line.lineTo(bar_x, point_y);
            // Add bar if space is available
            if (previous_x + barWidth <= bar_x && bar_x + barWidth <= width) {
                cnv.drawLine(bar_x+(axisWidth/2), chartY, bar_x+(axisWidth/2), chartY+tickLength, axisPaint);
                if (showBarLabels) {
                    cnv.drawText(pnt.label, bar_x+5, chartY+padding+tickLength+labelTextSize/3, labelPaint);
                }
                previous_x = bar_x;
            }
        }
        
        line.lineTo(chartX, chartY);
        line.lineTo(chartX, chartY+1);

        // Do the croppings for drawing graph, in order to avoid covering axes
        cnv.clipRect(new RectF(0, 0, chartX, chartY));
        
        // The outline is drawn first with FILL_AND_STROKE, so its stroke extends half of
        // outlineWidth past the shape. The area fill then covers the inside, and only that rim
        // remains in lineColor.
        cnv.drawPath(line, outlinePaint);
        cnv.drawPath(line, areaPaint);

        cnv.clipRect(new Rect(0, 0, width, height));
        
        
        
        // Show total
        if (showTotal)
        {
            float valueTextPaddingX = valueTextSize / 5; // relative to text size
            float left = chartX - valueTextPaddingX;
            // Right-aligned, so the text ends valueTextSize/5 left of the chart edge. The baseline
            // at valueTextSize keeps it just inside the top. The prefix reads "Unset" until
            // setTotalPrefix is called.
            cnv.drawText(totalPrefix + Math.round(dataSet.getTotalValue()) + unit, left, valueTextSize, valuePaint);
        }
        
        // Draw axes
        if (showAxes)
        {
            // Y axis
            cnv.drawLine(axisWidth/2, 0, axisWidth/2, chartY, axisPaint);
            // X axis
            cnv.drawLine(0, chartY-(axisWidth/2), chartX, chartY-(axisWidth/2), axisPaint);
        }
        
        // Y ticks
        if (showYTicks)
        {
            for (int i = 1; i <= tickCount; i++)
            {
                // Ticks use the same 0.95 scaling as the data, so labels line up with plotted
                // values. Example: tickCount 5, max 80 gives labels 16, 32, 48, 64, 80. The loop
                // starts at 1, so there is no tick at zero.
                float x = 0, y = chartY - (0.95f * chartY * ((float) i / (float) tickCount));
                String value = NumberUtils.roundTo(((float) i / (float) tickCount) * max_value, 1) + unit;
                cnv.drawLine(x, y, chartX, y, gridPaint);
                cnv.drawLine(x, y, x+tickLength, y, axisPaint);
                // Moving the baseline down by a third of the text size roughly centres the label
                // on the tick.
                cnv.drawText(value, x+tickLength+padding, y + labelTextSize/3, labelPaint);
            }
        }
    }

    /**
     * Only the outline changes; the area keeps fillColor.
     */
    public void setLineColor(int color) {
        
        lineColor = color;
        initPaints();
    }
    
    /**
     * Render the chart.
     * 
     * @param c Canvas to render onto
     * @param dataSet Dataset to render chart from
     * @param width Width of drawing area
     * @param height Height of drawing area
     */
    public void render(Canvas c, DataSet dataSet, int width, int height)
    {
        // Store chart info
        this.width = width;
        this.height = height;
        this.dataSet = dataSet;
        
        drawChart(c);
    }
    
    public void setTotalPrefix(String totalPrefix) {
        this.totalPrefix = totalPrefix;
    }
    
    public void setShowTotal(boolean show) {
        this.showTotal = show;
    }
    
    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }
    
    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
        initPaints();
    }
    
    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        initPaints();
    }
    
    public void setShowBarLabels(boolean show) {
        this.showBarLabels = show;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
        initPaints();
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
        initPaints();
    }

    public void setBackgroundColor(int bgColor) {
        this.backgroundColor = bgColor;
        initPaints();
    }
    
    public void setBackgroundAlpha(int alpha) {
        this.backgroundAlpha = alpha;
        initPaints();
    }
}
