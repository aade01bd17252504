/*
 * Stacks up to visibleCount adapter items from state.topPosition, all at full size inside the
 * padding, and shapes them only with view transforms (translation, rotation, scale). Drags and
 * animations change only the top card's offset dx/dy and call applyTransforms, while layout is
 * requested when the top position changes. CardStackView feeds canDrag, drag and release from
 * touch events, and swipe and rewind come from code. While an animation is held in running, new
 * drags, code swipes and rewinds are refused. A finished swipe advances topPosition, clears the
 * offset and relays out, which reports onCardAppeared for the new top.
 */
package com.ixmevex.kiker.baseui.widget.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lays the adapter's items out as a stack: the top card fills the view, up to visibleCount - 1
 * cards lie under it, each one step smaller (scaleInterval) and, with StackFrom Top/Bottom, shifted
 * by translationInterval dp. The top card follows drags (tilting up to maxDegree); released past
 * swipeThreshold (a ratio: 1 = dragged by half the card) in an allowed direction, or flung that
 * way, it flies out and the next card becomes the top; otherwise it springs back.
 */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Durations in milliseconds: the fly-out after a swipe and the spring-back after a cancelled
     * drag.
     */
    private static final long SWIPE_DURATION = 200, CANCEL_DURATION = 150;

    /**
     * May be null, so every callback below is guarded.
     */
    private final CardStackListener listener;
    private final CardStackState state = new CardStackState();
    /**
     * Converts translationInterval from dp to pixels in applyTransforms.
     */
    private final float density;
    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true, canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private Interpolator overlayInterpolator = new LinearInterpolator();
    /** Offset of the top card from its place while dragged or animated. */
    private float dx, dy;
    /**
     * Non-null from animator start until onAnimationEnd, which also fires after a cancel, so a
     * cancelled animation clears it too.
     */
    private Animator running;
    /**
     * Last position reported through onCardAppeared, so relayouts with the same top card don't
     * report it again; -1 forces the next layout to report.
     */
    private int appearedPosition = -1;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public CardStackState getCardStackState() {
        return state;
    }

    public int getTopPosition() {
        return state.topPosition;
    }

    /** Puts card position on top at once (no callbacks), dropping any drag in progress. */
    public void setTopPosition(int position) {
        // Cancelling marks the animator as cancelled, so its end step is skipped and a pending
        // swipe does not advance topPosition after this reset.
        if (running != null) running.cancel();
        // Only the lower end is clamped; a position at or past the item count lays out no card and
        // makes canDrag false.
        state.topPosition = state.targetPosition = Math.max(0, position);
        dx = dy = 0;
        appearedPosition = -1;
        requestLayout();
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        // At least 1, so the top card itself is always laid out when items remain.
        this.visibleCount = Math.max(1, visibleCount);
        requestLayout();
    }

    public void setTranslationInterval(float dp) {
        this.translationInterval = dp;
        requestLayout();
    }

    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
        requestLayout();
    }

    public void setSwipeThreshold(float swipeThreshold) {
        // Read only when the finger is released, so no layout is needed.
        this.swipeThreshold = swipeThreshold;
    }

    public void setMaxDegree(float maxDegree) {
        this.maxDegree = maxDegree;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean can) {
        canScrollHorizontal = can;
    }

    public void setCanScrollVertical(boolean can) {
        canScrollVertical = can;
    }

    public void setSwipeableMethod(SwipeableMethod method) {
        swipeableMethod = method;
    }

    /** Shapes the ratio reported by onCardDragging. */
    public void setOverlayInterpolator(Interpolator interpolator) {
        overlayInterpolator = interpolator;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State rvState) {
        // Every pass removes and re-adds all cards, so the child list holds only the visible
        // stack.
        detachAndScrapAttachedViews(recycler);
        // Example: top 5, visibleCount 3, 6 items gives last = min(8, 6) = 6, so only position 5
        // is laid out.
        int top = state.topPosition, last = Math.min(top + visibleCount, getItemCount());
        // Added bottom card first, so the top card is drawn last (above the others).
        for (int i = last - 1; i >= top; i--) {
            View card = recycler.getViewForPosition(i);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            // Every card gets the same bounds; the stacked look comes entirely from
            // applyTransforms.
            layoutDecoratedWithMargins(card, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
        applyTransforms();
        View topCard = findViewByPosition(top);
        if (topCard != null && appearedPosition != top) {
            appearedPosition = top;
            if (listener != null) listener.onCardAppeared(topCard, top);
        }
    }

    private Direction dragDirection() {
        // Ties go to the horizontal axis, so a zero offset counts as Right.
        if (Math.abs(dx) >= Math.abs(dy)) return dx < 0 ? Direction.Left : Direction.Right;
        return dy < 0 ? Direction.Top : Direction.Bottom;
    }

    /** 0..1: drag distance along its main axis relative to half the card's size. */
    private float dragRatio() {
        boolean horizontal = Math.abs(dx) >= Math.abs(dy);
        int size = horizontal ? getWidth() : getHeight();
        // Example: width 1000, dx -300 gives 300 / 500 = 0.6. A zero size before the first layout
        // gives 0 instead of dividing by zero.
        return size == 0 ? 0 : Math.min(1f, Math.abs(horizontal ? dx : dy) / (size / 2f));
    }

    private void applyTransforms() {
        float ratio = dragRatio();
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            int level = getPosition(card) - state.topPosition;
            if (level == 0) {
                card.setTranslationX(dx);
                card.setTranslationY(dy);
                // Tilt grows with the horizontal offset: width 1000, dx 250, maxDegree 20 gives 5
                // degrees, capped at ±maxDegree.
                card.setRotation(getWidth() == 0 ? 0 : Math.max(-maxDegree, Math.min(maxDegree, maxDegree * dx / getWidth())));
                card.setScaleX(1f);
                card.setScaleY(1f);
            } else {
                // Cards below move one step up as the top card is dragged away.
                float step = level - ratio;
                // Example with scaleInterval 0.95: level 1 at ratio 0 is 0.95, and at ratio 1 it
                // reaches 1 (full size); level 2 at ratio 0.5 is 1 - 1.5 × 0.05 = 0.925.
                float scale = 1f - step * (1f - scaleInterval);
                // Top lifts each lower card by step × interval, Bottom lowers it; 8 dp at density
                // 2 is 16 px per step, and None gives no shift.
                float shift = stackFrom == StackFrom.Top ? -step * translationInterval * density
                        : stackFrom == StackFrom.Bottom ? step * translationInterval * density : 0;
                card.setTranslationX(0);
                card.setTranslationY(shift);
                card.setRotation(0);
                card.setScaleX(scale);
                card.setScaleY(scale);
            }
        }
    }

    boolean canDrag() {
        // Blocks manual drags during any animation and once no card is left on top.
        return running == null && swipeableMethod.canSwipeManually() && state.topPosition < getItemCount();
    }

    /** Moves the top card by a finger's movement. */
    void drag(float moveX, float moveY) {
        // A disabled axis keeps its offset component at 0, so the card moves along the other axis
        // only.
        if (canScrollHorizontal) dx += moveX;
        if (canScrollVertical) dy += moveY;
        applyTransforms();
        // No drag report while the card is back at its place.
        if (listener != null && (dx != 0 || dy != 0)) {
            listener.onCardDragging(dragDirection(), overlayInterpolator.getInterpolation(dragRatio()));
        }
    }

    /** The finger let go; velocities in px/s, flingSpeed the speed that counts as a fling. */
    void release(float velocityX, float velocityY, float flingSpeed) {
        Direction direction = dragDirection();
        // Projects the fling speed onto the drag direction, so a positive value means the finger
        // was moving away from the centre.
        float velocity = direction == Direction.Left ? -velocityX : direction == Direction.Right ? velocityX
                : direction == Direction.Top ? -velocityY : velocityY;
        // Example: ratio 0.2 under threshold 0.3 still swipes if velocity exceeds flingSpeed. A
        // direction outside directions always springs back.
        if (directions.contains(direction) && (dragRatio() >= swipeThreshold || velocity > flingSpeed)) {
            animateSwipe(direction);
        } else {
            animateTo(0, 0, CANCEL_DURATION, () -> {
                if (listener != null) listener.onCardCanceled();
            });
        }
    }

    /** Swipes the top card away by code. */
    void swipe(Direction direction) {
        // Code swipes check only the swipeable method, not the allowed directions list.
        if (running == null && swipeableMethod.canSwipeAutomatically() && state.topPosition < getItemCount()) {
            animateSwipe(direction);
        }
    }

    /** Brings the previous card back on top. */
    void rewind() {
        // Rewinding reuses setTopPosition, so the card returns without animation and onCardRewound
        // follows the layout request.
        if (running != null || state.topPosition == 0) return;
        setTopPosition(state.topPosition - 1);
        if (listener != null) listener.onCardRewound();
    }

    private void animateSwipe(Direction direction) {
        int position = state.topPosition;
        // Set before the animation so listeners see the next position while the card flies out.
        state.targetPosition = position + 1;
        // Flies 1.5 sizes off the edge along the swipe axis, keeping the current offset on the
        // other axis.
        float toX = direction == Direction.Left ? -1.5f * getWidth() : direction == Direction.Right ? 1.5f * getWidth() : dx;
        float toY = direction == Direction.Top ? -1.5f * getHeight() : direction == Direction.Bottom ? 1.5f * getHeight() : dy;
        animateTo(toX, toY, SWIPE_DURATION, () -> {
            // Looked up before requestLayout, which scraps and re-adds the views on the next pass.
            View card = findViewByPosition(position);
            if (listener != null) listener.onCardSwiped(direction);
            state.topPosition = state.targetPosition;
            dx = dy = 0;
            if (listener != null) listener.onCardDisappeared(card, position);
            requestLayout();
        });
    }

    private void animateTo(float toX, float toY, long duration, Runnable end) {
        // Starts from the current offset, so a released card moves on from where the finger left
        // it.
        float fromX = dx, fromY = dy;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            dx = fromX + (toX - fromX) * f;
            dy = fromY + (toY - fromY) * f;
            applyTransforms();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the end step, so callbacks run from it can start new drags,
                // swipes or rewinds.
                running = null;
                if (!canceled) end.run();
            }
        });
        running = animator;
        animator.start();
    }
}
