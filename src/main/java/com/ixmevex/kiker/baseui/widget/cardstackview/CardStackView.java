package com.ixmevex.kiker.baseui.widget.cardstackview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.ixmevex.kiker.baseui.widget.CommonRecyclerView;

/**
 * RecyclerView host of a CardStackLayoutManager: turns finger drags on the stack into drags of the
 * top card (taps still reach the card's own buttons), resets the stack to the first card when the
 * adapter's data is replaced, and shows the empty view once no card is left.
 */
public class CardStackView extends CommonRecyclerView {
    private final int touchSlop;
    private final float flingSpeed;
    private VelocityTracker velocity;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private final AdapterDataObserver stackObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            CardStackLayoutManager m = manager();
            if (m != null) m.setTopPosition(0);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            CardStackLayoutManager m = manager();
            if (m != null && positionStart < m.getTopPosition()) {
                m.setTopPosition(m.getTopPosition() - Math.min(itemCount, m.getTopPosition() - positionStart));
            }
        }
    };

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        flingSpeed = 1000 * getResources().getDisplayMetrics().density;
    }

    private CardStackLayoutManager manager() {
        return getLayoutManager() instanceof CardStackLayoutManager ? (CardStackLayoutManager) getLayoutManager() : null;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(stackObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(stackObserver);
    }

    /** Swipes the top card away in direction, as if by hand (needs an automatic SwipeableMethod). */
    public void swipe(Direction direction) {
        if (manager() != null) manager().swipe(direction);
    }

    /** Puts the last swiped card back on top. */
    public void rewind() {
        if (manager() != null) manager().rewind();
    }

    @Override
    protected boolean isContentEmpty() {
        CardStackLayoutManager m = manager();
        return super.isContentEmpty() || (m != null && m.getTopPosition() >= getAdapter().getItemCount());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The top card may have changed (swipe, rewind, new data): update the empty view after this pass.
        post(this::updateEmptyView);
    }

    private void track(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            downX = lastX = e.getX();
            downY = lastY = e.getY();
            dragging = false;
        }
        if (velocity != null) velocity.addMovement(e);
    }

    /** Starts a drag once the finger has moved past the touch slop. */
    private boolean startDrag(MotionEvent e, CardStackLayoutManager m) {
        if (!dragging && m.canDrag() && Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) {
            dragging = true;
            lastX = e.getX();
            lastY = e.getY();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        CardStackLayoutManager m = manager();
        if (m == null) return super.onInterceptTouchEvent(e);
        track(e);
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(e, m);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        CardStackLayoutManager m = manager();
        if (m == null) return super.onTouchEvent(e);
        track(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (startDrag(e, m)) {
                    m.drag(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    boolean up = e.getActionMasked() == MotionEvent.ACTION_UP;
                    m.release(up ? velocity.getXVelocity() : 0, up ? velocity.getYVelocity() : 0, flingSpeed);
                }
                dragging = false;
                break;
        }
        return true;
    }
}
