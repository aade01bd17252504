package com.ixmevex.kiker.baseui.widget.cardstackview;

/**
 * Position state of a card stack: topPosition is the card on top; targetPosition is where the
 * top is heading (one past a card being swiped away, equal to topPosition otherwise).
 */
public class CardStackState {
    public int topPosition;
    public int targetPosition;
}
