package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Frame of one moment item; its first child is the FrameLayout that the per-type content is
 * inflated into (see MomentViewHolder).
 */
public class MomentItemCommonLayout extends LinearLayout {
    public MomentItemCommonLayout(Context context) {
        super(context);
    }

    public MomentItemCommonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
