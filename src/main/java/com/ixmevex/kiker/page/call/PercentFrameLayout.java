/*
 * Places every visible child inside a sub-rectangle given as percentages of this layout's size,
 * centres each child there, and can clip children to rounded corners. setPosition stores the four
 * percentages and requests a new layout. onMeasure takes the size the parent offers and measures
 * each child at most to the sub-rectangle. onLayout then centres the children within that
 * sub-rectangle. setRoundCorner converts dp to pixels and clips the children present at that
 * moment, and onViewAdded clips children added later.
 */
package com.ixmevex.kiker.page.call;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * Lays its children out in a rectangle given in percent of its own size (x, y, width, height), so
 * the same full-screen container can hold a full-screen video or a corner preview.
 */
public class PercentFrameLayout extends FrameLayout {
    /**
     * The defaults 0, 0, 100 and 100 make the sub-rectangle the whole layout until setPosition is
     * called.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;
    /**
     * Radius in pixels; zero or below means children are not clipped.
     */
    private float cornerRadius;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        requestLayout();
    }

    /**
     * Clips the children to a rectangle with corners of this radius (dp) around the percent area.
     */
    public void setRoundCorner(float radiusDp) {
        // Converts dp to pixels, for example 8 dp at density 2.0 gives a 16 px radius.
        cornerRadius = radiusDp * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            clipChild(getChildAt(i));
        }
    }

    private void clipChild(View child) {
        // A radius of zero or below only turns clipping off, and any outline provider set earlier
        // stays on the child.
        if (cornerRadius <= 0) {
            child.setClipToOutline(false);
            return;
        }
        // The provider captures this value; a later setRoundCorner call replaces the provider on
        // every current child.
        final float radius = cornerRadius;
        child.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        child.setClipToOutline(true);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // With no radius set, new children are left unclipped; a later setRoundCorner call reaches
        // them through its loop.
        if (cornerRadius > 0) {
            clipChild(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the offered size whatever the spec mode, so the layout fills the space its parent
        // gives it.
        setMeasuredDimension(width, height);
        // For example, a width of 1080 with widthPercent 30 lets each child be at most 324 px
        // wide.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Children are centred inside the percent rectangle.
        final int subWidth = width * widthPercent / 100;
        final int subHeight = height * heightPercent / 100;
        final int subLeft = width * xPercent / 100;
        final int subTop = height * yPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // For example, subLeft 700, subWidth 300 and childWidth 200 put the child's left
                // edge at 750; a child measured wider than the area gets a negative offset and
                // overflows both sides equally.
                final int childLeft = subLeft + (subWidth - childWidth) / 2;
                final int childTop = subTop + (subHeight - childHeight) / 2;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }
}
