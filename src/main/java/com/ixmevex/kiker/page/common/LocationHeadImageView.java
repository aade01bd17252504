/*
 * ImageView that tells a listener each time a bitmap or drawable is set. The listener receives the
 * view's tag cast to PeopleNearby, so the caller must tag the view with the person whose image is
 * loading.
 */
package com.ixmevex.kiker.page.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmevex.kiker.entity.PeopleNearby;

public class LocationHeadImageView extends ImageView {


    public interface OnImageLoadedListener {
        void loaded(PeopleNearby peopleNearby);
    }

    public LocationHeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnImageLoadedListener onImageLoadedListener;

    public void setOnImageLoadedListener(OnImageLoadedListener imageLoadedListener) {
        this.onImageLoadedListener = imageLoadedListener;
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Posted to run after this call returns; the tag is read only when the runnable runs, and
        // it must be a PeopleNearby or null, or the cast throws.
        post(new Runnable() {
            @Override
            public void run() {

                if (onImageLoadedListener != null) {
                    onImageLoadedListener.loaded((PeopleNearby) getTag());
                }
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Same deferred notice as for bitmaps. It is also reached when ImageView sets a drawable
        // from its own setters, but nothing is reported unless a listener has been set.
        post(new Runnable() {
            @Override
            public void run() {

                if (onImageLoadedListener != null) {
                    onImageLoadedListener.loaded((PeopleNearby) getTag());
                }
            }
        });
    }


}
