/*
 * Stand-in for BottomBar (com.roughike.bottombar), which no registry this project reaches
 * serves: one tab, a text with a round badge that shows a count, hidden at 0.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the library's tab, a layout holding an icon, a title and a separate badge view, this
 * TextView paints its own badge circle and count in onDraw.
 */
public class BottomBarTab extends TextView {
    private int badgeCount = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.WHITE, 0xB3FFFFFF}));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getTextSize() * 0.8f);
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        invalidate();
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeCount > 0) {
            float r = paint.getTextSize() * 0.8f, x = getWidth() - 2 * r, y = 1.5f * r;
            paint.setColor(0xFFE53935);
            canvas.drawCircle(x, y, r, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(badgeCount), x, y + paint.getTextSize() / 3, paint);
        }
    }
}
