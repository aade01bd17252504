/*
 * Inflates the who_like_me_btn layout and makes its upgrade view call isVip(true) on the hosting
 * activity. Only the attribute constructors inflate; the Context-only one leaves the frame empty.
 * The click handler casts the context, so the view must be created with a BaseActivity as its
 * context.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;

public class WhoLikeMeTips extends FrameLayout {
    public WhoLikeMeTips(Context context) {
        super(context);
    }

    public WhoLikeMeTips(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WhoLikeMeTips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.who_like_me_btn, this, false);
        addView(view);
        findViewById(R.id.upgrade).setOnClickListener(v -> {
            ((BaseActivity) context).isVip(true);
        });
    }
}
