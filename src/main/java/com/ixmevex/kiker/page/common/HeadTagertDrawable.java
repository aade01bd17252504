/*
 * Glide target that holds a map marker view, a nearby person and a selected flag. When the
 * drawable is ready, it forwards all four to an abstract onResourceReady, so subclasses know which
 * marker and person the image belongs to.
 */
package com.ixmevex.kiker.page.common;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixmevex.kiker.entity.PeopleNearby;

public abstract class HeadTagertDrawable extends SimpleTarget<Drawable> {

    private CustomMapMarkerView customMapMarkerView;
    private PeopleNearby peopleNearby;
    private boolean selected;

    public HeadTagertDrawable(CustomMapMarkerView customMapMarkerView, PeopleNearby peopleNearby, boolean selected) {
        this.customMapMarkerView = customMapMarkerView;
        this.peopleNearby = peopleNearby;
        this.selected = selected;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // The transition argument is not passed on.
        onResourceReady(customMapMarkerView, peopleNearby, selected, resource);
    }

    public abstract void onResourceReady(CustomMapMarkerView customMapMarkerView, PeopleNearby peopleNearby, boolean
            selected, Drawable resource);

}
