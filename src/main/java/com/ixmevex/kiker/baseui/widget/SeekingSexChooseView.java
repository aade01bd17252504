/*
 * A row of seeking options inflated from the seeking_choose layout, where each child of
 * seeking_items is read as a TextView whose tag holds a code and whose text holds a label. Clicks
 * toggle an item's selected state and swap its border drawable; in single-choice mode a click
 * first clears every item. setCurrentSelectedSex restores a selection from a string, and the
 * getters read it back as comma-joined codes or labels.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.utils.CommonUtils;

import java.util.List;

public class SeekingSexChooseView extends LinearLayout {
    /**
     * These defaults are what the context-only constructor uses, since it runs initView without
     * reading attributes.
     */
    private boolean singleChoose = true;
    int bgColor = Color.WHITE;

    public SeekingSexChooseView(Context context) {
        super(context);
        initView(context);
    }

    public SeekingSexChooseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SeekingSexChooseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray t = context
                .obtainStyledAttributes(attrs, R.styleable.SeekingSexChooseView, defStyle, 0);


        this.singleChoose = t.getBoolean(R.styleable.SeekingSexChooseView_seekingSingleChoose, true);
        this.bgColor = t.getColor(R.styleable.SeekingSexChooseView_seekingBgColor, Color.WHITE);

        t.recycle();

        initView(context);
    }

    /**
     * Resets every item to unselected, then selects each one whose tag or text equals a parsed
     * entry, so both codes and labels are accepted. singleChoose is not applied here, so several
     * matches all stay selected. When the parsed list is non-empty every child must be a TextView
     * or the cast fails.
     */
    public void setCurrentSelectedSex(String lable) {
        List<String> selected = CommonUtils.parseTags(lable);


        ViewGroup seekingItems = findViewById(R.id.seeking_items);
        for (int i = 0; i < seekingItems.getChildCount(); i++) {
            View item = seekingItems.getChildAt(i);
            item.setSelected(false);
            item.setBackgroundResource(R.drawable.seeking_border);
            for (int j = 0; j < selected.size(); j++) {
                TextView textView = (TextView) item;
                if (selected.get(j).equals(item.getTag()) || selected.get(j).equals(textView.getText().toString())) {
                    item.setSelected(true);
                    item.setBackgroundResource(R.drawable.seeking_border_selected);
                    break;
                }
            }
        }
    }


    /**
     * In single-choice mode returns the tag of the first selected item. Otherwise it joins all
     * selected tags: items tagged 1 and 3 build ",1,3", and the leading comma is cut to give
     * "1,3". With nothing selected the result is empty.
     */
    public String getCurrentSelectedSex() {
        ViewGroup seekingItems = findViewById(R.id.seeking_items);
        String ret = "";
        for (int i = 0; i < seekingItems.getChildCount(); i++) {
            View item = seekingItems.getChildAt(i);
            if (item.isSelected()) {
                if (!singleChoose) {
                    ret += ("," + item.getTag());
                } else
                    return (String) item.getTag();
            }
        }
        return ret.length() > 0 ? ret.substring(1) : ret;
    }

    /**
     * Converts each parsed code to its label and joins them. If the parsed list is 1 and 4, the
     * result is "Male,Trans"; an empty list gives an empty string.
     */
    public static String parseSeekLable(String gen) {
        List<String> gens = CommonUtils.parseTags(gen);
        String ret = "";
        for (int i = 0; i < gens.size(); i++) {
            ret += "," + covertStr(gens.get(i));
        }
        return ret.length() > 0 ? ret.substring(1) : ret;
    }

    // Maps a seeking code to its label; unknown codes give null
    private static String covertStr(String gen) {
        if ("1".equals(gen)) {
            return "Male";
        }
        if ("2".equals(gen)) {
            return "Female";
        }
        if ("3".equals(gen)) {
            return "Couple";
        }
        if ("4".equals(gen)) {
            return "Trans";
        }
        return null;
    }

    /**
     * Same walk as getCurrentSelectedSex, but returns the display text instead of the tag.
     */
    public String getCurrentSelectedSexLabel() {
        ViewGroup seekingItems = findViewById(R.id.seeking_items);
        String ret = "";
        for (int i = 0; i < seekingItems.getChildCount(); i++) {
            View item = seekingItems.getChildAt(i);
            if (item.isSelected()) {
                if (!singleChoose) {
                    TextView textView = (TextView) item;
                    ret += ("," + textView.getText().toString());
                } else {
                    TextView textView = (TextView) item;
                    return textView.getText().toString();
                }
            }
        }
        return ret.length() > 0 ? ret.substring(1) : ret;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;

        findViewById(R.id.seeking_bg).setBackgroundColor(bgColor);
    }

    private void initView(final Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The view is inflated without a parent, so its layout parameters are given explicitly
        // when it is added.
        View view = layoutInflater.inflate(R.layout.seeking_choose, null, false);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ViewGroup seekingItems = view.findViewById(R.id.seeking_items);
        for (int i = 0; i < seekingItems.getChildCount(); i++) {
            seekingItems.getChildAt(i).setOnClickListener(v -> {
                // Single mode clears every item before the toggle. A click on the already selected
                // item therefore clears it and then toggles it back on, while in multi mode the
                // same click turns it off.
                if (singleChoose)
                    for (int j = 0; j < seekingItems.getChildCount(); j++) {
                        View child = seekingItems.getChildAt(j);
                        child.setBackgroundResource(R.drawable.seeking_border);
                        child.setSelected(false);
                    }

                v.setSelected(!v.isSelected());

                if (v.isSelected()) {
                    v.setBackgroundResource(R.drawable.seeking_border_selected);
                } else {
                    v.setBackgroundResource(R.drawable.seeking_border);
                }
            });

        }

        // item1 starts selected, so the getters return its tag or text until a click or
        // setCurrentSelectedSex changes the choice.
        seekingItems.findViewById(R.id.item1).setSelected(true);
        // White is the field default, so the background is recolored only when the attribute
        // supplied another color.
        if (bgColor != Color.WHITE)
            view.findViewById(R.id.seeking_bg).setBackgroundColor(bgColor);
    }
}
