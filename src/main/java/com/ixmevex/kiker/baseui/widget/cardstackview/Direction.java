package com.ixmevex.kiker.baseui.widget.cardstackview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Direction a card is dragged or swiped to; HORIZONTAL is the allowed-direction set Left and Right.
 */
public enum Direction {
    Left, Right, Top, Bottom;

    public static final List<Direction> HORIZONTAL = Collections.unmodifiableList(Arrays.asList(Left, Right));
}
