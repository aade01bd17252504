package com.ixmevex.kiker.baseui.widget.wheel.base;

/**
 * One row of a wheel column: the text it shows.
 */
public class WheelItem {
    private final String showText;

    public WheelItem(String showText) {
        this.showText = showText;
    }

    public String getShowText() {
        return showText;
    }

    @Override
    public String toString() {
        return showText;
    }
}
