/*
 * Builds a fixed 50dp title bar by inflating the title_bar layout into itself and styling its
 * children from optional attributes. The three-argument constructor copies each attribute into a
 * field, and initView then applies any field that is set, so the fields must be filled before
 * initView runs. Clicks on the back view, the right text and the right icon all go to one
 * OnTopBarClickListener, and both right views share onRightBtnClick. The right slot shows either
 * the icon or the text. Later setters change the title, hide the right controls or switch their
 * enabled state and card colour.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.utils.ScreenUtils;

public class TopBar extends LinearLayout {
    CardView rightBg;
    ImageView rightImg;
    TextView titleRight;
    ImageView titleIcon;
    /**
     * May be null. Each click handler reads this field when the click happens, so the listener can
     * be set or replaced at any time after construction, and clicks before that are dropped.
     */
    private OnTopBarClickListener onTopBarClickListener;
    private Boolean showBack;
    private String title, rightTitle;
    private Integer textColor;
    private int textSize;
    private int rightIconResId;
    private Integer mBgColor;
    private Integer rightTilteColor;
    private Integer rightTitleBgColor;
    /**
     * This is a plain int read without a hasValue check, so it holds -1 when the attribute is
     * absent; only setRightBtnEnabled(false) uses it.
     */
    private int disabledRightColor;

    /**
     * Fields keep Java defaults here (0, and null, which leaves the colours unset), not the -1
     * markers the attribute constructor uses.
     */
    public TopBar(Context context) {
        super(context);
        initView(context);
    }

    public TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // -1, or null for a colour, marks an attribute left unset.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TopBar, defStyleAttr, 0);
        rightIconResId = ta.getResourceId(R.styleable.TopBar_barRightIcon, -1);
        title = ta.getString(R.styleable.TopBar_barTitle);
        // The back button defaults to shown when the attribute is missing.
        showBack = ta.getBoolean(R.styleable.TopBar_barShowBack, true);
        rightTitle = ta.getString(R.styleable.TopBar_barRightTitle);
        // This is already converted to pixels, which is why initView applies it with
        // COMPLEX_UNIT_PX.
        textSize = ta.getDimensionPixelSize(R.styleable.TopBar_barTitleSize, -1);
        textColor = ta.hasValue(R.styleable.TopBar_barTitleColor) ? ta.getColor(R.styleable.TopBar_barTitleColor, -1) : null;
        rightTilteColor = ta.hasValue(R.styleable.TopBar_barRightTitleColor) ? ta.getColor(R.styleable.TopBar_barRightTitleColor, -1) : null;
        rightTitleBgColor = ta.hasValue(R.styleable.TopBar_barRightTitleBgColor) ? ta.getColor(R.styleable.TopBar_barRightTitleBgColor, -1) : null;
        disabledRightColor = ta.getColor(R.styleable.TopBar_barRightDisabledColor, -1);
        mBgColor = ta.hasValue(R.styleable.TopBar_barBgColor) ? ta.getColor(R.styleable.TopBar_barBgColor, -1) : null;
        // Every value has been copied into fields by this point, so the array can be released
        // before the views are built.
        ta.recycle();
        initView(context);
    }

    private void initView(Context context) {
        // The layout is inflated with attachToRoot false so that addView can attach it with
        // explicit params, whose height is forced to 50dp in pixels whatever the layout file says.
        View view = LayoutInflater.from(context).inflate(R.layout.title_bar, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.height = ScreenUtils.dp2px(context, 50.0F);
        addView(view, params);

        // These lookups search this view's own tree, so they only find the children after the
        // addView above.
        rightImg = findViewById(R.id.titleRightIcon);
        TextView titleCenter = findViewById(R.id.titleCenter);
        titleRight = findViewById(R.id.titleRight);
        titleIcon = findViewById(R.id.title_icon);
        rightBg = findViewById(R.id.right_title_bg);
        findViewById(R.id.left_back).setOnClickListener((v) -> {
            if (onTopBarClickListener != null) {
                onTopBarClickListener.onLeftBtnClick(v);
            }
        });
        // The right text and the right icon report through the same callback, and the listener can
        // tell them apart by the view it receives.
        titleRight.setOnClickListener((v) -> {
            if (onTopBarClickListener != null) {
                onTopBarClickListener.onRightBtnClick(v);
            }
        });
        rightImg.setOnClickListener((v) -> {
            if (onTopBarClickListener != null) {
                onTopBarClickListener.onRightBtnClick(v);
            }
        });
        if (title != null) {
            titleCenter.setText(title);
        }
        // showBack is unset when created without attributes; the back button then stays visible
        if (Boolean.FALSE.equals(showBack)) {
            findViewById(R.id.left_back).setVisibility(GONE);
        }
        if (rightTitle != null) {
            titleRight.setText(rightTitle);
        }
        // The colour is set on both the outer layout and the inflated title_bar_view, so the two
        // surfaces match.
        if (mBgColor != null) {
            setBackgroundColor(mBgColor);
            findViewById(R.id.title_bar_view).setBackgroundColor(mBgColor);
        }
        if (textColor != null) {
            titleCenter.setTextColor(textColor);
        }
        if (rightTilteColor != null) {
            titleRight.setTextColor(rightTilteColor);
        }
        if (rightTitleBgColor != null) {
            rightBg.setCardBackgroundColor(rightTitleBgColor);
        }

        if (textSize != -1) {
            // Passing the size as sp here would scale a value that getDimensionPixelSize has
            // already converted.
            titleCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // The icon and the text never show together: a given icon resource wins and hides the
        // text.
        if (rightIconResId != -1) {
            rightImg.setVisibility(VISIBLE);
            rightImg.setImageResource(rightIconResId);
            titleRight.setVisibility(GONE);
        } else {
            rightImg.setVisibility(GONE);
            titleRight.setVisibility(VISIBLE);
        }
    }

    public void setOnTopBarClickListener(OnTopBarClickListener onTopBarClickListener) {
        this.onTopBarClickListener = onTopBarClickListener;
    }

    /**
     * The visibility is applied before the icon is returned.
     */
    public ImageView getTitleIcon(int visibility) {
        titleIcon.setVisibility(visibility);
        return titleIcon;
    }

    public void setTitle(String title) {
        // A null title is still stored, but the displayed text keeps its previous value.
        this.title = title;
        if (title != null) {
            ((TextView) findViewById(R.id.titleCenter)).setText(title);
        }
    }

    /**
     * This also hides the card behind the text, which initView never hides, and showRightTitle
     * later restores only the text.
     */
    public void hiddenRightBtn() {
        rightImg.setVisibility(GONE);
        rightBg.setVisibility(GONE);
        titleRight.setVisibility(GONE);
    }

    public void showRightTitle() {
        titleRight.setVisibility(VISIBLE);
    }

    public void setRightBtnEnabled(boolean enabled) {
        if (enabled) {
            // When the right button is enabled again, it gets the configured background, or -1 if
            // none was configured.
            rightBg.setCardBackgroundColor(rightTitleBgColor != null ? rightTitleBgColor : -1);
        } else {
            rightBg.setCardBackgroundColor(disabledRightColor);
        }
        // All three right views are toggled because disabled views do not deliver taps, so
        // onRightBtnClick stops firing from either the icon or the text.
        rightImg.setEnabled(enabled);
        rightBg.setEnabled(enabled);
        titleRight.setEnabled(enabled);
    }

    public interface OnTopBarClickListener {
        void onLeftBtnClick(View leftView);
        void onRightBtnClick(View rightView);
    }
}
