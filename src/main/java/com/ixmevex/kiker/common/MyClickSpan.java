/*
 * Abstract ClickableSpan whose subclasses supply onClick; it adds a public URLSpan field and keeps
 * the default underlying style.
 */
package com.ixmevex.kiker.common;

import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;

public abstract class MyClickSpan extends ClickableSpan {
    public URLSpan clickUrlSpan;

    public MyClickSpan() {
        super();
    }

    @Override
    public CharacterStyle getUnderlying() {
        return super.getUnderlying();
    }
}
