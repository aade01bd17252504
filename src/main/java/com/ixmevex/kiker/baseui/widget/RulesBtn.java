/*
 * An image button that opens the rules dialog when tapped. Every constructor ends in initView,
 * which adds the press effect from ImageUtils and a click listener that passes the construction
 * context to DialogManager.showRuleDialog.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.utils.ImageUtils;

public class RulesBtn extends ImageView {
    private Boolean loveMode;

    public RulesBtn(Context context) {
        super(context);
        initView(context);
    }

    public RulesBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RulesBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray t = context
                .obtainStyledAttributes(attrs, R.styleable.RulesBtn, defStyle, 0);

        // Read before the array is recycled.
        this.loveMode = t.getBoolean(R.styleable.RulesBtn_rulesLoveMode, false);
        // Only the attribute-based constructors set the rules image; the context-only constructor
        // leaves the image unset.
        setImageResource(R.mipmap.rules);

        t.recycle();
        initView(context);
    }

    /**
     * Shared by all constructors; the context captured here is the one later handed to the dialog.
     */
    private void initView(final Context context) {
        ImageUtils.buttonEffect(this);
        setOnClickListener(v -> DialogManager.showRuleDialog(context));
    }
}
