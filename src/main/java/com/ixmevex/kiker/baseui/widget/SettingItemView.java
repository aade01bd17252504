/*
 * A settings row for Android layouts: the XML constructor reads the custom attributes into fields,
 * using -1 or null to mean not set, and initView then inflates the row layout and applies only the
 * values that were set. The one-argument constructor skips the attributes, so its row shows the
 * layout exactly as inflated. After construction, the public setters change the title, the content
 * text and color, and the enter arrow directly on the child views; they do not rerun initView.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.utils.ScreenUtils;

public class SettingItemView extends LinearLayout {

    private String title;
    private String content;
    private boolean hideEnter;
    private boolean hideIcon;
    /**
     * Resource ids, colors and pixel sizes in these fields use -1 as the unset marker, and
     * initView skips any field still holding it.
     */
    private int iconRes = -1;
    private int bgRes = -1;
    private int titleColor = -1;
    private int textColor = -1;
    private int titleSize = -1;
    private int contentSize = -1;
    private boolean contentAlignLeft;
    public SettingItemView(Context context) {
        super(context);
        initView(context);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //获取属性数组
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, defStyleAttr, 0);
        //解析获取不同的值
        title = typedArray.getString(R.styleable.SettingItemView_settingTitle);
        content = typedArray.getString(R.styleable.SettingItemView_settingContent);
        //解析bool类型的值
        hideEnter = typedArray.getBoolean(R.styleable.SettingItemView_settingHideEnter, false);
        hideIcon = typedArray.getBoolean(R.styleable.SettingItemView_settingHideIcon, false);
        contentAlignLeft = typedArray.getBoolean(R.styleable.SettingItemView_settingContentAlignLeft, false);
        // Dimension attributes come back already converted to pixels from dp or sp, so contentSize
        // and titleSize are pixel counts, not sp.
        contentSize = typedArray.getDimensionPixelSize(R.styleable.SettingItemView_settingContentSize, -1);
        titleSize = typedArray.getDimensionPixelSize(R.styleable.SettingItemView_settingTitleSize, -1);

        iconRes = typedArray.getResourceId(R.styleable.SettingItemView_settingIcon, -1);

        bgRes = typedArray.getResourceId(R.styleable.SettingItemView_settingBackground, -1);
        textColor = typedArray.getColor(R.styleable.SettingItemView_settingContentColor, -1);
        titleColor = typedArray.getColor(R.styleable.SettingItemView_settingTitleColor, -1);

        ///回收
        typedArray.recycle();

        // initView has to run after the fields are read, because it only applies what the fields
        // hold at that moment.
        initView(context);
    }

    private void initView(Context context) {
        //通过布局文件设置整个View
        View view = LayoutInflater.from(context).inflate(R.layout.item_setting, this, false);
        // The layout is inflated without attaching so it can be added with these params instead:
        // full width and a fixed 50dp height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = ScreenUtils.dp2px(context,50f);
        addView(view, params);

        TextView tv = findViewById(R.id.setting_item_text);
        TextView tvContent = findViewById(R.id.setting_item_content);

        //获取xml设置的值给视图设置
        if (title != null) {
            tv.setText(title);
        }

        // The content view is made visible here only when the attribute was given; otherwise it
        // keeps the visibility it has in the layout.
        if (content != null) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        }
        if (textColor != -1) {
            tvContent.setTextColor(textColor);
        }
        if (titleColor != -1) {
            tv.setTextColor(titleColor);
        }

        if (iconRes != -1) {
            ImageView iv = findViewById(R.id.setting_img);
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(iconRes);
        }

        if (bgRes != -1) {
            findViewById(R.id.item_settings).setBackgroundResource(bgRes);
        }

        if (contentSize != -1){
            TextView content = findViewById(R.id.setting_item_content);

            // The check compares pixels, not sp: for example 14sp at a scale of 3 is 42px, which
            // is above 15 and raises the item_settings container to 65dp.
            if(contentSize > 15){
               ViewGroup.LayoutParams params2 = findViewById(R.id.item_settings).getLayoutParams();
               params2.height = ScreenUtils.dp2px(getContext(),65);
                findViewById(R.id.item_settings).setLayoutParams(params2);
            }
            content.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
            requestLayout();

        }
        // The title follows the same rule as the content, so when both sizes are above 15px the
        // container height is simply written twice with the same 65dp.
        if (titleSize != -1){
            TextView title = findViewById(R.id.setting_item_text);
            if(titleSize > 15){
                ViewGroup.LayoutParams params2 = findViewById(R.id.item_settings).getLayoutParams();
                params2.height = ScreenUtils.dp2px(getContext(),65);
                findViewById(R.id.item_settings).setLayoutParams(params2);
            }
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            requestLayout();

        }

        if (hideEnter) {
            findViewById(R.id.right_enter).setVisibility(View.GONE);
        }
        // This runs after the icon block, so hideIcon wins over an icon resource given in the same
        // XML.
        if (hideIcon) {
            findViewById(R.id.setting_img).setVisibility(View.GONE);
        }
        if(contentAlignLeft){
            // The cast needs the content view's parent to be a LinearLayout; weight 1 gives the
            // content the row's free width, and vertical-only gravity starts its text at its left
            // edge.
            LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams)findViewById(R.id.setting_item_content).getLayoutParams();
             contentLayoutParams.gravity = Gravity.CENTER_VERTICAL;
             contentLayoutParams.weight = 1;
             TextView contentView = findViewById(R.id.setting_item_content);
             contentView.setLayoutParams(contentLayoutParams);
            contentView.setGravity(Gravity.CENTER_VERTICAL);
        }
    }


    /**
     * Unlike the XML flag, which can only hide the arrow, this also shows it again when value is
     * false.
     */
    public void setHideEnter(boolean value){
        hideEnter = value;
        if(hideEnter){
            findViewById(R.id.right_enter).setVisibility(View.GONE);
        }else {
            findViewById(R.id.right_enter).setVisibility(View.VISIBLE);

        }
    }

    public void setContentWithColor(String value, int color){

        // Null or empty text returns before anything changes, so the color is not applied either.
        if(TextUtils.isEmpty(value))
            return ;
        setContent(value);

        TextView contentView = findViewById(R.id.setting_item_content);
        contentView.setTextColor(color);
    }
    public void setTitle(String title){
        this.title = title;

        TextView tv = findViewById(R.id.setting_item_text);
        tv.setText(title);
    }
    public String getContent() {
        return content;
    }

    /**
     * The content view is always made visible, but its text is replaced only for non-empty values,
     * so passing empty or null keeps the old text on screen while the field, and so getContent,
     * holds the new value.
     */
    public void setContent(String content) {
        this.content = content;
        TextView contentView = findViewById(R.id.setting_item_content);
        contentView.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(content)){
           contentView.setText(content);
        }
    }
}
