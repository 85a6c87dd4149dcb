/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, the 3.0 API), which no registry
 * this project reaches serves: only the members the app calls.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A view from a layout that the chart draws at the highlighted entry.
 */
public class MarkerView extends RelativeLayout {
    private LineChart chart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) {
        this.chart = chart;
    }


    /**
     * Called before each draw with the highlighted entry; lays the view out for its new content.
     */
    public void refreshContent(Entry e, Highlight highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Draws the marker with its bottom centre at the point, kept inside the chart.
     */
    public void draw(Canvas canvas, float posX, float posY) {
        float left = Math.max(0, Math.min(posX - getWidth() / 2f, chart == null ? posX : chart.getWidth() - getWidth()));
        float top = Math.max(0, posY - getHeight());
        int saveId = canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
