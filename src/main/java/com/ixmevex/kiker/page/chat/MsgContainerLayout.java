/*
 * Holds one bubble's content. It sets each child's gravity to the end for the sender's bubble and
 * to the start otherwise, centred vertically in both cases. It can also turn a fixed 10 dp rounded
 * clip on or off.
 */
package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * Holds the content of one chat bubble. It keeps the content on the sender's side and can clip it
 * to rounded corners (used for pictures).
 */
public class MsgContainerLayout extends FrameLayout {
    private boolean isSender;

    public MsgContainerLayout(Context context) {
        super(context);
    }

    public MsgContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsgContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            // Only the children present at this call are updated; a child added later keeps its
            // own gravity.
            params.gravity = (isSender ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        }
        requestLayout();
    }

    public boolean isSender() {
        return isSender;
    }

    public void setClipRound(boolean clipRound) {
        if (clipRound) {
            // The radius scales with screen density, for example 10 dp at density 3.0 is 30 px.
            final float radius = 10 * getResources().getDisplayMetrics().density;
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
        } else {
            // Turning clipping off puts back the default outline, which follows the background.
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }
        setClipToOutline(clipRound);
    }
}
