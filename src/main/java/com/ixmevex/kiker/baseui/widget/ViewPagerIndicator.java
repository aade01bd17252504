/*
 * Hooks two listeners onto one pager at a time: a page selection recolours the existing dots
 * through update, and an adapter swap rebuilds the dots through rebuild, which then recolours
 * them. Switching pagers removes both listeners from the old one first. Dots are recreated only by
 * setViewPager or by an adapter replacement.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots, one per page of a ViewPager, the current page's dot highlighted. Follows page
 * changes and adapter replacements.
 */
public class ViewPagerIndicator extends LinearLayout {
    private ViewPager pager;
    /**
     * Read only inside rebuild, so a change takes effect at the next rebuild.
     */
    private boolean clickable;
    /**
     * Kept in fields so the same instances can later be removed from this pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            update();
        }
    };
    private final ViewPager.OnAdapterChangeListener adapterListener = (vp, oldAdapter, newAdapter) -> rebuild();

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        setViewPager(pager, true);
    }

    /** @param clickable whether tapping a dot moves the pager to that page */
    public void setViewPager(ViewPager pager, boolean clickable) {
        // Detaches from the previous pager so its events stop changing this row.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
            this.pager.removeOnAdapterChangeListener(adapterListener);
        }
        this.pager = pager;
        this.clickable = clickable;
        // The pager must be non-null: it is dereferenced here and again in rebuild and update.
        pager.addOnPageChangeListener(pageListener);
        pager.addOnAdapterChangeListener(adapterListener);
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        // No adapter gives zero dots and an empty row.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            // 6 dp dots with 3 dp on each side, so dot centres sit 12 dp apart; at density 2 that
            // means 12 px dots whose centres are 24 px apart.
            LayoutParams lp = new LayoutParams((int) (6 * dp), (int) (6 * dp));
            lp.setMargins((int) (3 * dp), 0, (int) (3 * dp), 0);
            // A final copy of i, because the lambda can capture only effectively final locals.
            final int page = i;
            if (clickable) dot.setOnClickListener(v -> pager.setCurrentItem(page));
            addView(dot, lp);
        }
        update();
    }

    private void update() {
        int current = pager.getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            // Each pass builds a new oval per dot; a current index outside the dot range
            // highlights none.
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == current ? Color.WHITE : Color.parseColor("#80FFFFFF"));
            getChildAt(i).setBackground(d);
        }
    }
}
