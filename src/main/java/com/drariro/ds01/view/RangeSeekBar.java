/*
 * Draws a horizontal track with two round thumbs that mark a low and a high value inside the
 * bounds set by setRules, each thumb labelled with its value to one decimal. toX and toValue
 * convert between values and pixel positions across the view's width minus one thumb radius at
 * each end; onDraw uses toX and onTouchEvent uses toValue. A press picks whichever thumb is
 * nearer, then moves and the release drag that thumb while keeping low at or below high, and each
 * of those steps redraws and reports the new pair to the listener.
 */
package com.drariro.ds01.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drariro.ds01.R;

/**
 * A bar with two thumbs that pick a range between the rules' minimum and maximum.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max);
    }

    /**
     * The rules bound the scale and the thumbs hold the chosen range; setRules and setValue store
     * their arguments as given.
     */
    private float ruleMin = 0, ruleMax = 100;
    private float low = 0, high = 100;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture, so a drag keeps moving the same
     * thumb even after it passes the other thumb's spot.
     */
    private boolean draggingLow;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setRules(float min, float max) {
        ruleMin = min;
        ruleMax = max;
        invalidate();
    }

    public void setValue(float low, float high) {
        this.low = low;
        this.high = high;
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The thumb radius is a quarter of the view height, and the track is inset by one radius at
     * each end so that a thumb at either bound stays inside the view.
     */
    private float radius() {
        return getHeight() / 4f;
    }

    /**
     * Linear map of a value onto the inset track; for example a height of 40 gives a radius of 10,
     * a width of 420 leaves a 400 px track starting at x 10, and with rules 0 to 100 the value 25
     * lands at 10 + 0.25 * 400 = 110.
     */
    private float toX(float value) {
        float left = radius(), width = getWidth() - 2 * radius();
        return left + (value - ruleMin) / (ruleMax - ruleMin) * width;
    }

    private float toValue(float x) {
        float left = radius(), width = getWidth() - 2 * radius();
        // Inverse of toX, so with the same sizes x = 210 gives 0 + 200 / 400 * 100 = 50.
        float value = ruleMin + (x - left) / width * (ruleMax - ruleMin);
        // Clamped to the rules, then rounded to one decimal: a computed 37.26 becomes round(372.6)
        // / 10 = 37.3, and a touch left of the track gives ruleMin.
        return Math.round(Math.max(ruleMin, Math.min(ruleMax, value)) * 10) / 10f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track sits at 70% of the height so that the value labels fit in the space above the
        // thumbs.
        float y = getHeight() * 0.7f, r = radius();
        paint.setColor(0xFFCCCCCC);
        paint.setStrokeWidth(r / 2);
        canvas.drawLine(r, y, getWidth() - r, y, paint);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        canvas.drawLine(toX(low), y, toX(high), y, paint);
        // Both thumbs are filled circles in the primary colour, and each label is centred 1.3
        // radii above its thumb's centre so that it clears the circle.
        for (float value : new float[]{low, high}) {
            canvas.drawCircle(toX(value), y, r, paint);
            canvas.drawText(String.format("%.1f", value), toX(value), y - r * 1.3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The strict comparison sends a tie, such as a press exactly between the thumbs or
                // on two thumbs at the same value, to the high thumb.
                draggingLow = Math.abs(value - low) < Math.abs(value - high);
                // Keeps a scrolling parent from taking over the gesture while a thumb is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggingLow) {
                    // The clamp against the other thumb keeps low at or below high; toValue has
                    // already bounded and rounded the value to the rules.
                    low = Math.min(value, high);
                } else {
                    high = Math.max(value, low);
                }
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(this, low, high);
                }
                return true;
        }
        // Other actions, cancel among them, fall through to View's default handling and leave both
        // thumbs where they are.
        return super.onTouchEvent(event);
    }
}
