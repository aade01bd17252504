/*
 * Keeps one boolean, flips it on each click in performClick and redraws from it. onDraw paints a
 * pill over the padded area, in the primary colour or grey, then a white circle at the right end
 * when opened and at the left end otherwise. onMeasure asks for 50 by 30 dp unless the parent sets
 * the size.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixmevex.kiker.R;

/**
 * On/off toggle: a rounded track with a round thumb. A tap flips the state (and still reaches an
 * OnClickListener set by the caller).
 */
public class SwitchView extends View {
    private boolean opened;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so taps are accepted and reach performClick, which does the toggling.
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick runs the caller's OnClickListener, so that
        // listener reads the new state from isOpened.
        setOpened(!opened);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // resolveSize keeps the default within an AT_MOST limit and gives way to an EXACTLY size;
        // at density 2 the default is 100 by 60 px.
        setMeasuredDimension(resolveSize((int) (50 * dp), widthMeasureSpec), resolveSize((int) (30 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft(), top = getPaddingTop();
        rect.set(left, top, left + w, top + h);
        paint.setColor(opened ? getResources().getColor(R.color.color_primary) : Color.parseColor("#FFE3E3E3"));
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        // The thumb is inset by 8 percent of the track height; e.g. a 60 px track gives a 4.8 px
        // gap and a 25.2 px radius.
        float inset = h * 0.08f, radius = h / 2 - inset;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(opened ? left + w - h / 2 : left + h / 2, top + h / 2, radius, paint);
    }
}
