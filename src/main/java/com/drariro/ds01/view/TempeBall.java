/*
 * Draws a temperature gauge: a ring with a gap at the bottom, a dashed inner ring, the reading
 * with a level label and unit in the middle, and two cursor bitmaps that ride to the end of the
 * filled arc. onSizeChanged works out all the geometry and then builds the paints, so drawing
 * relies on layout having run first. setRingValue turns a reading into a colour, a label and a
 * 0–100 progress, and animTo drives that setter through ObjectAnimator for a smooth sweep. Two
 * sentinel readings stand for states with no temperature: Float.MAX_VALUE shows the please-wait
 * text and Float.MIN_VALUE shows the connect-device text. Clicks are delivered only when a touch
 * ends inside a central rectangle.
 */
package com.drariro.ds01.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.drariro.ds01.R;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.TransformUtil;
import com.drariro.ds01.utils.Utils;

public class TempeBall extends View {

    /**
     * The gap at the bottom of the ring, in degrees. drawAngle is the rest of the circle, and
     * enableAngle is the coloured share of drawAngle, recomputed in every onDraw.
     */
    private double disableAngle;
    private float enableAngle;
    private float startAngle;
    private float drawAngle;

    private Paint mPaint;
    private Paint textPaint;
    private Paint desPaint;
    private Paint dotted;

    private int mColor = 0xFFC6C6C6;

    RectF ringRectf;
    RectF dottedRectf;
    RectF touchRectf;

    private int progress;

    private float ringCenterY;

    private float ringRadius;
    private float centerX;
    private float centerY;

    /**
     * Starts at the please-wait sentinel, so the first animTo jumps straight to its value, because
     * any finite reading differs from it by more than 32.
     */
    private float ringValue = Float.MAX_VALUE;

    private float mainValueSize = 150;
    private float desSize = 50;

    /**
     * Bounds used by animTo, which resets them to 32–42 or to their converted values when the
     * alarm unit is 1. Only the animation duration depends on them.
     */
    private float minValue = 32;
    private float maxValue = 42;

    private float cursorX;
    private float cursorY;

    private float valueBottom = 0;

    private long timeStamp = 0;
    private Bitmap cursorBitmap;
    private Bitmap cursorBitmap2;
    private String hUnit = "℉";
    private String cUnit = "℃";
    private AppSettings appSettings;
    private String desString = "";
    private OnClickListener onClickListener;

    public TempeBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainValueSize = dip2px(getContext(), 60);
        desSize = dip2px(getContext(), 20);
    }

    public TempeBall(Context context) {
        super(context);
        mainValueSize = dip2px(getContext(), 60);
        desSize = dip2px(getContext(), 20);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 60 dip at density 3 gives
     * 180.5, so 180.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public float getRingValue() {
        return ringValue;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always 70% of the given width, e.g. 1000 px wide gives 700 px tall. The
        // width's mode is reused for the height spec.
        int height = (int) (width * 0.70f);

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(widthMeasureSpec)));
    }

    private void prepare() {

        if (desString.isEmpty()) desString = getResources().getString(R.string.low);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Utils.Dp2Px(getContext(), 1));

        desPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        desPaint.setTextAlign(Paint.Align.CENTER);
        desPaint.setTextSize(desSize);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(mainValueSize);
        textPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "TT0132M_.TTF"));

        dotted = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotted.setStyle(Paint.Style.STROKE);
        dotted.setStrokeWidth(Utils.Dp2Px(getContext(), 1));
        PathEffect effects = new DashPathEffect(new float[]{Utils.Dp2Px(getContext(), 4), Utils.Dp2Px(getContext(), 4), Utils.Dp2Px(getContext(), 4), Utils.Dp2Px(getContext(), 4)}, 1);
        dotted.setPathEffect(effects);
        colorSetter();
    }


    /**
     * Does nothing until prepare has created the paints, so a reading set before the first layout
     * only stores mColor, and prepare applies it later. Each call decodes both cursor bitmaps
     * again and anchors the cursor near the ring's left edge, at the height of the gap's chord.
     */
    private void colorSetter() {
        if (mPaint != null) {
            dotted.setColor(mColor);
            // The SRC_ATOP filter tints whatever is drawn with mPaint to mColor, including the
            // cursor bitmaps.
            mPaint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP));
            textPaint.setColor(mColor);
            mPaint.setColor(mColor);
            desPaint.setColor(mColor);
            cursorBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
            cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_point);

            cursorX = ringRectf.left + 3;
            cursorY = ringCenterY + valueBottom - 7;
        }
    }

    public void animTo(float f, AppSettings appSettings) {
        this.appSettings = appSettings;
        minValue = this.appSettings.getAlarmUnit() == 1 ? TransformUtil.Celsius2Fahrenheit(32) : 32;
        maxValue = this.appSettings.getAlarmUnit() == 1 ? TransformUtil.Celsius2Fahrenheit(42) : 42;
        // Large jumps, such as leaving the waiting sentinel, are applied at once instead of
        // animated.
        if (Math.abs(f - ringValue) > 32) {
            this.setRingValue(f, appSettings);
        } else {
            float from = ringValue;
            if (ringValue < minValue) from = minValue;
            float to = f;
            if (f < minValue) to = minValue;
            // A full min-to-max sweep lasts 3000 ms, e.g. 36 to 37 in Celsius is 1/10 of the
            // range, so 300 ms. from and to are raised to minValue only for this duration; the
            // animator still runs from from to f.
            int delatime = (int) (Math.abs(to - from) / (maxValue - minValue) * 3000);
            ObjectAnimator animator = ObjectAnimator
                    .ofFloat(this, "ringValue", from, f)
                    .setDuration(delatime);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    }

    /**
     * The setter that animTo's ObjectAnimator drives through the property "ringValue".
     */
    public void setRingValue(float _value) {
        setRingValue(_value, appSettings);
    }

    public void setRingValue(float _value, AppSettings appSettings) {
        this.appSettings = appSettings;
        this.ringValue = _value;
        timeStamp = System.currentTimeMillis();
        // Sentinels keep the previous colour and label and get a smaller 40 dp text size.
        if (_value == Float.MIN_VALUE || _value == Float.MAX_VALUE) {
            mainValueSize = dip2px(getContext(), 40);
        } else {
            // Values above 60 go through TransformUtil.FahrenheitCelsius, so banding and progress
            // use the converted number, while ringValue keeps the value as given.
            if (_value > 60) _value = TransformUtil.FahrenheitCelsius(_value);
            // Five bands, in order: below 36, 36 up to 37.4, 37.4 up to 38, 38 up to 39, and 39 or
            // more. Each band sets a colour and a label string.
            if (_value < 36f) {
                //偏低
                mColor = 0xFFF9667E;
                desString = getResources().getString(R.string.low);
            } else if (_value >= 36f && _value < 37.4) {
                //正常
                mColor = 0xFF7DBD5D;
                desString = getResources().getString(R.string.normal);
            } else if (_value >= 37.4 && _value < 38f) {
                //偏高
                mColor = 0xFFFAC54B;
                desString = getResources().getString(R.string.low_hot);
            } else if (_value >= 38f && _value < 39f) {
                mColor = 0xFFF98070;
                desString = getResources().getString(R.string.hot);
            } else {
                //很高
                mColor = 0xFFFF5555;
                desString = getResources().getString(R.string.hot_much);
            }
            mainValueSize = dip2px(getContext(), 70);
        }
        // progress is measured on the Celsius scale from 32 to 42
        if (_value < 32) _value = 32;
        // e.g. 37 gives 5 / 10 * 100 = 50. Float.MIN_VALUE is raised to 32 and gives 0.
        // Float.MAX_VALUE overflows the float product to infinity, which casts to
        // Integer.MAX_VALUE and is clamped to 100, so the waiting state shows a full arc.
        progress = (int) (Math.abs(_value - 32) / Math.abs(42 - 32) * 100);
        progress = progress < 0 ? 0 : progress;
        progress = progress > 100 ? 100 : progress;
        colorSetter();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ringRadius = w * 0.75f / 2;
        centerX = (float) w / 2;
        centerY = (float) h / 2;

        ringCenterY = centerY + ringRadius / 3;
        valueBottom = ringRadius / 3;
        // valueBottom is a third of the radius, so the gap is 2·acos(1/3) ≈ 141.06°. startAngle is
        // then about 160.53° and drawAngle about 218.94°. The arc runs clockwise from lower left
        // over the top to lower right, and its ends lie on the chord a third of the radius below
        // the ring centre.
        disableAngle = Math.acos(valueBottom / ringRadius) / Math.PI * 180 * 2;
        ringRectf = new RectF(centerX - ringRadius, ringCenterY - ringRadius, centerX + ringRadius, ringCenterY + ringRadius);
        dottedRectf = new RectF(centerX - ringRadius + 20, ringCenterY - ringRadius + 20, centerX + ringRadius - 20, ringCenterY + ringRadius - 20);
        startAngle = (float) ((180 - disableAngle) / 2 + disableAngle);
        drawAngle = (float) (360 - disableAngle);

        // The touch target is 1.4 radii wide and runs from 0.3 radius above the ring centre to 0.2
        // radius below it, around the text.
        touchRectf = new RectF(centerX - ringRadius * 0.7f, ringCenterY - ringRadius * 0.3f, centerX + ringRadius * 0.7f, ringCenterY + ringRadius * 0.2f);
        // Must run after ringRectf exists because colorSetter reads it. onDraw depends on the
        // paints created here. It gives desString the low label only when no reading set one.
        prepare();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // e.g. progress 50 with drawAngle 218.94 gives about 109.47° of coloured arc.
        enableAngle = ((float) progress / 100 * drawAngle);
        //未到达的背景；
        mPaint.setColor(0xFFCCCCCC);
        dotted.setColor(0xFFCCCCCC);
        //背景；
        canvas.drawArc(ringRectf, startAngle + enableAngle, drawAngle - enableAngle, false, mPaint);
        canvas.drawArc(dottedRectf, startAngle, drawAngle, false, dotted);
        //实际的颜色；
        mPaint.setColor(mColor);
        dotted.setColor(mColor);
        canvas.drawArc(ringRectf, startAngle, enableAngle, false, mPaint);
        canvas.drawArc(dottedRectf, startAngle, enableAngle, false, dotted);

        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        textPaint.setTextSize(mainValueSize);
        String text;
        // Real readings get two decimals unless the alarm unit is 1, and one decimal when no
        // settings have been given.
        if (ringValue != Float.MIN_VALUE && ringValue != Float.MAX_VALUE) {
            String format = "%.1f";
            if (appSettings != null) {
                if (appSettings.getAlarmUnit() == 1) {
                    format = "%.1f";
                } else {
                    format = "%.2f";
                }
            }
            text = String.format(format, ringValue);
            float x1 = textPaint.measureText(text);
            float x3 = desPaint.measureText(desString);

            // Centres the value and label as one block on centerX, with textLeft marking the
            // value's centre. e.g. value width 200, label width 60 and centerX 500 give textLeft
            // 470: the value spans 370–570 and the label is centred at 600, spanning 570–630.
            float textLeft = centerX - (x1 + x3) / 2 + x1 / 2;
            //温度；
            canvas.drawText(text, textLeft, ringCenterY + fm.bottom, textPaint);
            //正常等级；
            desPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(desString, textLeft + (x1 + x3) / 2, ringCenterY + fm.bottom, desPaint);
            //单位；
            desPaint.setTextAlign(Paint.Align.RIGHT);
            if (appSettings != null) {
                // The unit is right-aligned at the label's centre and raised by the width of the
                // Celsius sign. Nothing is drawn here without settings.
                canvas.drawText(appSettings.getAlarmUnit() == 1 ? hUnit : cUnit, textLeft + (x1 + x3) / 2, ringCenterY + fm.bottom / 2f - desPaint.measureText(cUnit), desPaint);
            }
        } else {
            if (Float.MAX_VALUE == ringValue) {
                text = getResources().getString(R.string.please_wait);
            } else {
                text = getResources().getString(R.string.connect_device);
            }
            canvas.drawText(text, centerX, ringCenterY + fm.bottom, textPaint);
        }
        // Rotating the canvas about the ring centre by enableAngle carries the cursors from the
        // arc start to the end of the coloured arc. The bitmaps are drawn last, so nothing else is
        // rotated.
        canvas.rotate(enableAngle, centerX, ringCenterY);
        Matrix mar = new Matrix();
        mar.setTranslate(cursorX, cursorY);
        // The bitmap is tilted by startAngle - 180, about -19.5°, around the cursor anchor. The
        // second bitmap sits 50 px further right and is turned 5° more.
        mar.postRotate(startAngle - 180, cursorX, cursorY);
        canvas.drawBitmap(cursorBitmap, mar, mPaint);
        mar.setTranslate(cursorX + 50, cursorY);
        mar.postRotate(startAngle - 180 - 5, cursorX, cursorY);
        canvas.drawBitmap(cursorBitmap2, mar, mPaint);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Passing null keeps the platform from calling a listener itself. View.setOnClickListener
        // still marks the view clickable, so super.onTouchEvent takes ACTION_DOWN and the rest of
        // the gesture reaches this view.
        super.setOnClickListener(null);
        this.onClickListener = onClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean toch;
        // The stored listener fires only on ACTION_UP inside touchRectf. Every other event goes to
        // the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP && touchRectf.contains(event.getX(), event.getY()) && onClickListener != null) {
            onClickListener.onClick(this);
            toch = true;
        } else {
            toch = super.onTouchEvent(event);
        }
        return toch;
    }
}
