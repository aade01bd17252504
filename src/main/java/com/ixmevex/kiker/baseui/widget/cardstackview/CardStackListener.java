package com.ixmevex.kiker.baseui.widget.cardstackview;

import android.view.View;

/**
 * Card stack events. On a swipe: onCardSwiped(direction), then onCardDisappeared(card, its
 * position) (state.targetPosition is then the next card), then onCardAppeared for the new top.
 */
public interface CardStackListener {
    /** ratio: 0..1, how far the top card has been dragged towards swiping in direction. */
    void onCardDragging(Direction direction, float ratio);

    void onCardSwiped(Direction direction);

    void onCardRewound();

    void onCardCanceled();

    void onCardAppeared(View view, int position);

    void onCardDisappeared(View view, int position);
}
