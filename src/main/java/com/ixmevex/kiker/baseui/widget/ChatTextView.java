/*
 * A TextView that turns web URLs and phone numbers into tappable links and holds its text size at
 * the pixel value read when it was built.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

public class ChatTextView extends TextView {
    private Context mContext;
    private float textSize = 0;

    public ChatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        this.mContext = context;
        textSize = this.getTextSize();
        notifySizeChanged();
    }

    public void notifySizeChanged(){
        // setTextSize(float) takes sp and multiplies by scaledDensity, so dividing first restores
        // the stored pixels: 42px at density 3 becomes 14sp, then 42px again.
        this.setTextSize(textSize /mContext.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
