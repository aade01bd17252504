/*
 * Restyles the group's visible RadioButtons on demand. A first pass counts them, so the second
 * pass can tell which one is first and which is last. Each button gets a new two-state background
 * and text colour list built from the primary colour. Nothing restyles automatically, while
 * RadioGroup itself still handles checking.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixmevex.kiker.R;

/**
 * RadioGroup drawn as a segmented control: the visible RadioButtons become joined segments, the
 * checked one filled with the primary colour, the others outlined.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Restyles every visible RadioButton child; call after adding, hiding or checking buttons. */
    public void updateBackground() {
        int tint = getResources().getColor(R.color.color_primary);
        // Corner radius of 5 dp in pixels, e.g. 15 px at density 3.
        float r = 5 * getResources().getDisplayMetrics().density;
        // Border width of one dp, truncated, but never below 1 px, so low densities still draw an
        // outline.
        int stroke = Math.max(1, (int) getResources().getDisplayMetrics().density);
        int count = 0, index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Counts only the children that will be styled, so "last" is judged among visible
            // RadioButtons; a trailing GONE button or a view of another type does not leave the
            // real last segment square.
            if (getChildAt(i) instanceof RadioButton && getChildAt(i).getVisibility() != View.GONE) count++;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton) || child.getVisibility() == View.GONE) continue;
            // With one visible button, index 0 is both first and last, so all four corners are
            // rounded.
            boolean first = index == 0, last = index == count - 1;
            index++;
            // Outer corners only: left corners on the first segment, right corners on the last.
            float[] radii = {first ? r : 0, first ? r : 0, last ? r : 0, last ? r : 0,
                    last ? r : 0, last ? r : 0, first ? r : 0, first ? r : 0};
            StateListDrawable bg = new StateListDrawable();
            // The order matters: StateListDrawable uses the first state set that matches, and the
            // empty set after it matches everything, so the checked entry must come first.
            bg.addState(new int[]{android.R.attr.state_checked}, segment(radii, tint, tint, stroke));
            bg.addState(new int[]{}, segment(radii, Color.WHITE, tint, stroke));
            RadioButton button = (RadioButton) child;
            // Removes the radio circle so that only the segment background shows.
            button.setButtonDrawable(null);
            button.setBackground(bg);
            // A checked segment gets white text on its filled background; the others get
            // primary-coloured text on white.
            button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{Color.WHITE, tint}));
        }
    }

    /**
     * Builds one segment shape with the given corner radii, fill and a border of stroke pixels;
     * the checked state passes the same colour for fill and border.
     */
    private static GradientDrawable segment(float[] radii, int fill, int border, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadii(radii);
        d.setColor(fill);
        d.setStroke(stroke, border);
        return d;
    }
}
