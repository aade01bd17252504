/*
 * Turns a nearby person into a map marker bitmap by filling a CustomMapMarkerView, laying it out
 * off-screen and copying its drawing cache. createMapMarkerIcon returns a first bitmap at once and
 * also starts a circular head-image load. When that load delivers a drawable, the same view gets
 * the picture and is redrawn. The new bitmap then goes to the OnRefreshCurrentMarkerListener along
 * with the person it belongs to.
 */
package com.ixmevex.kiker.page.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.entity.PeopleNearby;
import com.ixmevex.kiker.model.map.BitmapDescriptor;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;

public class CommonMapMarkerIcon {
    public interface OnRefreshCurrentMarkerListener {
        void refresh(BitmapDescriptor mapMarkerIcon, PeopleNearby peopleNearby);
    }

    /**
     * The returned icon is drawn from the view as it stands when the load call returns. isSelected
     * and peopleNearby are captured into the target and handed back for the redraw, so both
     * bitmaps use the same person and the same look.
     */
    public static BitmapDescriptor createMapMarkerIcon(Context context,
                                                PeopleNearby peopleNearby, boolean isSelected,
                                                OnRefreshCurrentMarkerListener
                                                        refreshCurrentMarkerListener) {
        CustomMapMarkerView view = new CustomMapMarkerView(context);
        ImageUtils.loadCircleImageTargetDrawable(context,
                new HeadTagertDrawable(view, peopleNearby, isSelected) {
            @Override
            public void onResourceReady(CustomMapMarkerView
                                                resource, PeopleNearby peopleNearby,
                                        boolean isSelected,
                                        Drawable glideDrawable) {
                // With a null listener the loaded drawable is never applied, so the first bitmap
                // is the only one.
                if (refreshCurrentMarkerListener != null) {
                    resource.setImageDrawable(glideDrawable);
                    BitmapDescriptor bitmapDescriptor =
                            getBitMap(resource, peopleNearby, isSelected);
                    refreshCurrentMarkerListener.refresh(bitmapDescriptor, peopleNearby);
                }
            }
        }, peopleNearby.images, R.mipmap.default_head);
        return (getBitMap(view, peopleNearby, isSelected));
    }

    private static BitmapDescriptor getBitMap(CustomMapMarkerView view, PeopleNearby peopleNearby,
                                              boolean isSelected) {
        view.bind(peopleNearby, isSelected);
        view.setDrawingCacheEnabled(true);
        view.setTag(peopleNearby);
        return BitmapDescriptor.fromBitmap(getBitmapFromView(view));
    }

    public static Bitmap getBitmapFromView(View view) {
        try {
            banTextViewHorizontallyScrolling(view);
            // Drops any cache from an earlier pass, since the same view is drawn again in
            // onResourceReady, so the next getDrawingCache renders its current content.
            view.destroyDrawingCache();
            // UNSPECIFIED on both axes lets the view take its own wanted size, because it has no
            // parent to give one. layout then places it at 0,0 with that size.
            view.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0,
                    view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap bitmap = view.getDrawingCache();
            if (bitmap != null) {
                // Copied because the cache bitmap stays owned by the view and is discarded on the
                // next destroyDrawingCache. The copy is ARGB_8888 and immutable.
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        } catch (Throwable e) {
            // Any failure, like a null cache, yields null, so BitmapDescriptor.fromBitmap in
            // getBitMap can be given a null bitmap.
            Logger.d("MapMarker", "getBitmapFromView: ");
            return null;
        }
        return null;
    }

    /**
     * Walks the whole view tree depth-first and turns off horizontal scrolling on every TextView
     * before the measure pass above.
     */
    private static void banTextViewHorizontallyScrolling(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                banTextViewHorizontallyScrolling(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setHorizontallyScrolling(false);
        }
    }
}
