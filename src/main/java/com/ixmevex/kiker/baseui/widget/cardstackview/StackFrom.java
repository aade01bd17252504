package com.ixmevex.kiker.baseui.widget.cardstackview;

/**
 * Side the cards below the top card peek out from (None: they are only scaled down).
 */
public enum StackFrom {
    None, Top, Bottom
}
