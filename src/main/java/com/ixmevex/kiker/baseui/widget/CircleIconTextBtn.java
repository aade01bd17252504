/*
 * Builds a compound control by inflating circle_icon_btn into this LinearLayout, giving a CardView
 * background, an ImageView icon and a TextView title. The three-argument constructor copies icon,
 * title, text size and colours from attributes into fields, and initView applies them once after
 * inflating. The public setters then update one field and its matching child view directly,
 * looking children up by id.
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

public class CircleIconTextBtn extends LinearLayout {


    private int resId;
    private String title;
    private Integer textColor;
    private Integer mBgColor;
    private int textSize;


    /**
     * No attributes are read here, so the fields stay 0 instead of the -1 sentinels, and the
     * colours null, as unset. initView then applies text size 0 and image resource 0.
     */
    public CircleIconTextBtn(Context context) {
        super(context);
        initView(context);
    }

    public CircleIconTextBtn(Context context, AttributeSet attrs) {

        this(context,attrs,0);

    }

    public CircleIconTextBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The text size is read in pixels.
        TypedArray tp = context.obtainStyledAttributes(attrs, R.styleable.CircleIconTextBtn,defStyleAttr,0);

        // -1 when the attribute is absent; initView passes whatever value this holds straight to
        // setImageResource.
        resId= tp.getResourceId(R.styleable.CircleIconTextBtn_citIcon, -1);

        title= tp.getString(R.styleable.CircleIconTextBtn_citTitle);

        // -1 means unset and keeps the layout's own text size; initView checks for exactly this
        // value before applying a pixel size.
        textSize = tp.getDimensionPixelSize(R.styleable.CircleIconTextBtn_citTextSize,-1);

        // null marks an unset colour; -1 can't, as it equals opaque white (0xFFFFFFFF).
        mBgColor = tp.hasValue(R.styleable.CircleIconTextBtn_citBgColor) ? tp.getColor(R.styleable.CircleIconTextBtn_citBgColor,-1) : null;

        textColor = tp.hasValue(R.styleable.CircleIconTextBtn_citTextColor) ? tp.getColor(R.styleable.CircleIconTextBtn_citTextColor,-1) : null;

        tp.recycle();

        initView(context);

    }

    public void setBgColor(int bgColor){
        this.mBgColor = bgColor;
        ((CardView)findViewById(R.id.icon_bg)).setCardBackgroundColor(mBgColor);
    }

    /**
     * null both clears the text and hides the label; any other value makes it visible again,
     * following the same rule as initView.
     */
    public void setTitle(String title){
        this.title = title;
        ((TextView)findViewById(R.id.circle_title_tv)).setText(title);
        findViewById(R.id.circle_title_tv).setVisibility(title != null ? VISIBLE : GONE);
    }

    public void setTextColor(int textColor){
        this.textColor = textColor;
        ((TextView)findViewById(R.id.circle_title_tv)).setTextColor(textColor);
    }

    private void initView(Context context){

        // Inflated without attaching so the child can be added with explicit WRAP_CONTENT params,
        // which replace those from the layout's root.
        View view = LayoutInflater.from(context).inflate(R.layout.circle_icon_btn,this,false);

        this.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // An unset colour leaves the CardView with the background defined in the layout.
        if (mBgColor != null){
            ((CardView)findViewById(R.id.icon_bg)).setCardBackgroundColor(mBgColor);
        }

        ImageView imageView = findViewById(R.id.circle_img);
        TextView textView = findViewById(R.id.circle_title_tv);
        // Without a title the label is GONE, so the control takes up only the icon's space.
        if (title != null){
            textView.setText(title);
        }else {
            textView.setVisibility(GONE);
        }
        if (textColor != null){
            textView.setTextColor(textColor);
        }
        if (textSize != -1){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        }
        imageView.setImageResource(resId);
    }
}
