/*
 * An ImageSpan for stickers: its three constructors pass a bitmap, a bitmap with vertical
 * alignment, or a drawable straight to ImageSpan and add no behaviour.
 */
package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class StickerImageSpan extends ImageSpan {
    public StickerImageSpan(Context context, Bitmap b, int verticalAlignment) {
        super(context, b, verticalAlignment);
    }

    public StickerImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public StickerImageSpan(Drawable d) {
        super(d);
    }
}
