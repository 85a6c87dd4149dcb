/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, the 3.0 API), which no registry
 * this project reaches serves: only the members the app calls. It draws the first data set as
 * a line scaled to the left axis' minimum and maximum, the limit lines of the enabled axes, and
 * the x labels from the x axis' formatter; a tap highlights the nearest entry and draws the
 * marker there.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private String noDataText = "No chart data available.";
    private MarkerView marker;
    private Highlight highlight;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewStartX = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public LineData getLineData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /**
     * Grid background, scaling, Y scaling and borders are ignored in this stub, unlike
     * MPAndroidChart, where these setters change drawing and pinch handling.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void notifyDataSetChanged() {
        postInvalidate();
    }

    /**
     * At most this many x units are shown at once.
     */
    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
    }

    /**
     * The shown range starts at xValue.
     */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        viewStartX = xValue;
        postInvalidate();
    }

    /**
     * The first data set's entries within the shown x range.
     */
    private List<Entry> visibleEntries() {
        // Only the first data set is drawn or tapped in this stub, whereas MPAndroidChart draws
        // every set in the data.
        List<Entry> visible = new ArrayList<>();
        if (data != null && !data.getDataSets().isEmpty()) {
            for (Entry e : data.getDataSets().get(0).getEntries()) {
                if (e.getX() >= viewStartX && e.getX() <= viewStartX + visibleXRangeMaximum) {
                    visible.add(e);
                }
            }
        }
        return visible;
    }

    private float left() {
        return 36 * density;
    }

    private float bottom() {
        return getHeight() - 20 * density;
    }

    private float toX(float x, List<Entry> visible) {
        float first = visible.get(0).getX(), last = visible.get(visible.size() - 1).getX();
        float width = getWidth() - left() - 16 * density;
        return left() + (last == first ? width / 2 : (x - first) / (last - first) * width);
    }

    private float toY(float y) {
        float min = axisLeft.getAxisMinimum(), max = axisLeft.getAxisMaximum();
        // With no axis limits set, this stub scales y over 0..100, whereas MPAndroidChart scales
        // to limits it computes from the data.
        if (Float.isNaN(min) || Float.isNaN(max) || max <= min) {
            min = 0;
            max = 100;
        }
        float top = 16 * density;
        return bottom() - (y - min) / (max - min) * (bottom() - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Entry> visible = visibleEntries();
        paint.setStyle(Paint.Style.FILL);
        if (visible.isEmpty()) {
            paint.setColor(0xFF888888);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        paint.setColor(0xFF666666);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.valueOf(axisLeft.getAxisMinimum()), left() - 4, toY(axisLeft.getAxisMinimum()), paint);
        canvas.drawText(String.valueOf(axisLeft.getAxisMaximum()), left() - 4, toY(axisLeft.getAxisMaximum()) + paint.getTextSize(), paint);
        paint.setTextAlign(Paint.Align.LEFT);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            // A disabled axis draws nothing, its limit lines included.
            if (!axis.isEnabled()) continue;
            for (LimitLine line : axis.getLimitLines()) {
                paint.setColor(line.getLineColor());
                canvas.drawLine(left(), toY(line.getLimit()), getWidth(), toY(line.getLimit()), paint);
                paint.setColor(line.getTextColor());
                canvas.drawText(line.getLabel(), left(), toY(line.getLimit()) - 2, paint);
            }
        }
        LineDataSet set = data.getDataSets().get(0);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(2 * density);
        for (int i = 0; i < visible.size(); i++) {
            Entry e = visible.get(i);
            float x = toX(e.getX(), visible), y = toY(e.getY());
            paint.setColor(set.getColor());
            if (i > 0) {
                Entry prev = visible.get(i - 1);
                canvas.drawLine(toX(prev.getX(), visible), toY(prev.getY()), x, y, paint);
            }
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, 3 * density, paint);
            if (xAxis.getValueFormatter() != null) {
                paint.setColor(0xFF666666);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX(), xAxis), x, getHeight() - 4 * density, paint);
            }
        }
        if (highlight != null && marker != null) {
            for (Entry e : visible) {
                if (e.getX() == highlight.getX()) {
                    marker.refreshContent(e, highlight);
                    marker.draw(canvas, toX(e.getX(), visible), toY(e.getY()));
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Entry> visible = visibleEntries();
        if (event.getAction() == MotionEvent.ACTION_UP && !visible.isEmpty()) {
            Entry nearest = visible.get(0);
            for (Entry e : visible) {
                if (Math.abs(toX(e.getX(), visible) - event.getX()) < Math.abs(toX(nearest.getX(), visible) - event.getX())) {
                    nearest = e;
                }
            }
            highlight = new Highlight(nearest.getX(), nearest.getY(), 0);
            invalidate();
        }
        return true;
    }
}
