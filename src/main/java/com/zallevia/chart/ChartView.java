/*
 * Custom view that owns one ChartRenderer and one DataSet and, on every draw pass, hands the
 * renderer the canvas, that data and the view's current size in pixels. Callers reach both objects
 * through the getters, and the renderer draws whatever the DataSet holds when onDraw runs.
 */
package com.zallevia.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ChartView extends View {
    private final ChartRenderer chartRenderer;
    private final DataSet dataSet = new DataSet();

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chartRenderer = new ChartRenderer(context);
    }

    public ChartRenderer getChartRenderer() {
        return chartRenderer;
    }

    public DataSet getChartValueHolder() {
        return dataSet;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chartRenderer.render(canvas, dataSet, getWidth(), getHeight());
    }
}
