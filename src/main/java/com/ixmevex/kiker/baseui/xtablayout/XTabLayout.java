/*
 * Keeps a horizontally scrolling row of text tabs in step with a ViewPager. setupWithViewPager
 * puts two listeners on the pager. An adapter change rebuilds the tabs through populate, page
 * scrolling updates the fields that the strip's dispatchDraw reads for the line, and page
 * selection calls select to recolour the tabs and scroll the chosen one toward the centre. A tab
 * tap only calls setCurrentItem and leaves the selecting to the pager's callback. Mode and gravity
 * are applied again to every tab whenever either changes or the tabs are rebuilt.
 */
package com.ixmevex.kiker.baseui.xtablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixmevex.kiker.R;

/**
 * Tab strip bound to a ViewPager: one tab per page titled by the adapter's page title, an
 * indicator line under the selected tab that follows the pager's scrolling, and tab taps that
 * switch pages. Mode and gravity values follow the material TabLayout constants.
 */
public class XTabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0, MODE_FIXED = 1, MODE_AUTO = 2;
    public static final int GRAVITY_FILL = 0, GRAVITY_CENTER = 1;

    /**
     * The only child of this scroll view: it holds one TextView per page and draws the indicator
     * line over them.
     */
    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private int mode = MODE_FIXED, gravity = GRAVITY_FILL;
    /**
     * selected is the last position passed to select. indicator is the tab the line starts from,
     * and offset (0 to 1) is how far the line has moved toward the next tab.
     */
    private int selected = 0, indicator = 0;
    private float offset = 0;
    private ViewPager pager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The indicator slides between tab position and the next one while the pager moves.
            indicator = position;
            offset = positionOffset;
            strip.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };
    /**
     * Fires when the pager gets a new adapter and rebuilds all tabs.
     */
    private final ViewPager.OnAdapterChangeListener adapterListener = (vp, oldAdapter, newAdapter) -> populate();

    public XTabLayout(Context context) {
        this(context, null);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        indicatorPaint.setColor(getResources().getColor(R.color.color_primary));
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                View tab = getChildAt(indicator);
                // getChildAt returns null for an index out of range, so with no tabs nothing is
                // drawn.
                if (tab == null) return;
                float left = tab.getLeft(), right = tab.getRight();
                View next = getChildAt(indicator + 1);
                // Interpolates both edges: with tabs at 0..100 and 100..250 and an offset of 0.4,
                // the line spans 40..160.
                if (next != null && offset > 0) {
                    left += (next.getLeft() - left) * offset;
                    right += (next.getRight() - right) * offset;
                }
                // The line is two density-independent pixels high and sits on the strip's bottom
                // edge.
                float h = 2 * getResources().getDisplayMetrics().density;
                canvas.drawRect(left, getHeight() - h, right, getHeight(), indicatorPaint);
            }
        };
        strip.setWillNotDraw(false);
        // The strip's width wraps its tabs, so it can be wider than the view and scroll. In fixed
        // and auto modes, applyMode's fillViewport stretches it to the view's width.
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        applyMode();
    }

    public int getSelectedTabPosition() {
        return selected;
    }

    public void setTabMode(int mode) {
        this.mode = mode;
        applyMode();
    }

    public void setTabGravity(int gravity) {
        this.gravity = gravity;
        applyMode();
    }

    public void setupWithViewPager(ViewPager viewPager) {
        // Detaches from the previous pager first so its pages no longer drive this strip. A null
        // pager clears the tabs and leaves the strip unbound.
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
            pager.removeOnAdapterChangeListener(adapterListener);
        }
        pager = viewPager;
        if (pager == null) {
            strip.removeAllViews();
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        pager.addOnAdapterChangeListener(adapterListener);
        // Builds tabs for the current adapter now, because the adapter listener only reports later
        // changes.
        populate();
    }

    private void populate() {
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, 0, pad, 0);
            // Copied into a final local so that each click listener keeps its own page index.
            final int page = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            strip.addView(tab);
        }
        // New tabs need the layout params of the current mode.
        applyMode();
        // Reselects the pager's current page, which also clears any half-slid indicator.
        select(pager.getCurrentItem());
    }

    /** Fixed tabs share the width equally; auto fills the width but centres tabs with GRAVITY_CENTER. */
    private void applyMode() {
        setFillViewport(mode != MODE_SCROLLABLE);
        // MODE_AUTO with GRAVITY_CENTER gives stretch false, so the tabs wrap their text and the
        // strip centres them. MODE_AUTO with GRAVITY_FILL gives every tab weight 1 and an equal
        // share. MODE_SCROLLABLE with GRAVITY_FILL keeps the wrapped tabs at the start.
        boolean stretch = mode == MODE_FIXED || (mode == MODE_AUTO && gravity == GRAVITY_FILL);
        strip.setGravity(gravity == GRAVITY_CENTER && !stretch ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(
                    stretch ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, stretch ? 1 : 0));
        }
    }

    private void select(int position) {
        // Snaps the line onto the chosen tab and clears the slide offset.
        selected = indicator = position;
        offset = 0;
        int primary = getResources().getColor(R.color.color_primary);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setTextColor(i == position ? primary : Color.parseColor("#FF8B94A7"));
            tab.setSelected(i == position);
        }
        View tab = strip.getChildAt(position);
        // Puts the tab's centre at the view's centre: a 100-wide tab at left 300 in a 400-wide
        // view gives 300 - 150 = 150.
        if (tab != null) smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        strip.invalidate();
    }
}
