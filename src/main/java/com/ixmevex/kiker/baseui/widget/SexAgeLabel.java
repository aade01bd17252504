/*
 * A small badge showing a gender icon on a matching background next to an age text. The XML
 * constructor reads both values from the CircleImageView styleable's label attributes; initView
 * then inflates the badge, keeps references to the age text and the sex container, and applies
 * both values through setAge and setSex. Gender resolves to male only for the value 1, and any
 * other value, including the -1 default, gets the female style.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.common.GenderType;
import com.ixmevex.kiker.utils.ScreenUtils;

public class SexAgeLabel extends LinearLayout {

    private Integer sex = -1;
    private String age;
    private TextView ageView;
    private View sexLabel;
    public SexAgeLabel(Context context) {
        super(context);
        initView(context);
    }

    public SexAgeLabel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SexAgeLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 获取属性数组
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CircleImageView, defStyleAttr, 0);
        // 解析获取不同的值
        sex = typedArray.getInteger(R.styleable.CircleImageView_labelSex, -1);
        age = typedArray.getString(R.styleable.CircleImageView_labelAge);
        // 回收
        typedArray.recycle();

        initView(context);

    }


    /**
     * A null age hides the whole badge with INVISIBLE, so it still takes its space in the parent;
     * any non-null age, even an empty one, shows it.
     */
    public void setAge(String age) {

        if(age != null){
            this.setVisibility(VISIBLE);
            ageView.setText(age);
        }else {
            this.setVisibility(INVISIBLE);
        }
    }

    public void setSexFlag(int sex) {

        setSex(1 == sex ? GenderType.MALE : GenderType.FEMALE);
    }

    /**
     * Anything other than FEMALE, including null, falls through to the male icon and background.
     */
    public void setSex(GenderType sex) {

        ImageView sexImg = this.sexLabel.findViewById(R.id.sexImg);

        if(GenderType.FEMALE == sex){
            sexImg.setImageResource(R.mipmap.female);
            sexLabel.setBackgroundResource(R.drawable.bg_female_label);

        }else{
            sexImg.setImageResource(R.mipmap.male);
            sexLabel.setBackgroundResource(R.drawable.bg_male_label);

        }
    }

    private void initView(Context context) {
        // With no parent given, the inflated root's own layout params are not used; the params
        // below give it wrap width and a fixed 20dp height.
        View view = LayoutInflater.from(context).inflate(R.layout.sex_age_label,  null, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = ScreenUtils.dp2px(context,20f);
        addView(view, params);
        // ageView and sexLabel have to be assigned before the calls below, which dereference them.
        ageView = findViewById(R.id.age);
        sexLabel = findViewById(R.id.sex_age_container);

        setAge(this.age);
        setSex(this.sex.intValue() == 1 ? GenderType.MALE : GenderType.FEMALE);
    }
}
