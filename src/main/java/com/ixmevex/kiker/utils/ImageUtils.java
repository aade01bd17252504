/*
 * Wraps Glide loads so that every loader passes its context and model through request. That method
 * skips a null context or a destroyed activity and turns an empty string model into null. Each
 * loader then adds its own transform and its placeholder, error and fallback images before calling
 * into. getMediaPathByLocalMedia picks the path from a picker LocalMedia, which
 * loadImageWithLocalMedia then loads. buttonEffect dims a view while it is pressed without
 * consuming the touch.
 */
package com.ixmevex.kiker.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixmevex.kiker.R;
import com.luck.picture.lib.entity.LocalMedia;

/**
 * Image loading through Glide (URLs, file paths, content URIs) and the press effect of image
 * buttons. A load for an activity that is already destroyed is skipped.
 */
public class ImageUtils {

    /** Dims the view while it is pressed; clicks still reach it. */
    @SuppressLint("ClickableViewAccessibility")
    public static void buttonEffect(View view) {
        if (view == null) {
            return;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling, clicks
        // included, still runs after the alpha change.
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    break;
                case MotionEvent.ACTION_UP:
                // CANCEL also restores the alpha, for example when a parent takes over the
                // gesture, so the view is not left dimmed.
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /**
     * The best local path of a picked medium: compressed copy, then cropped copy, then the copy
     * made for scoped storage, then its real path, then its path (which may be a URL or a content
     * URI).
     */
    public static String getMediaPathByLocalMedia(LocalMedia media) {
        if (media == null) {
            return null;
        }
        // Each step needs a non-empty path, plus its flag where there is one. A flagged medium
        // with an empty path falls through to the next choice.
        if (media.isCompressed() && !TextUtils.isEmpty(media.getCompressPath())) {
            return media.getCompressPath();
        }
        if (media.isCut() && !TextUtils.isEmpty(media.getCutPath())) {
            return media.getCutPath();
        }
        if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            return media.getAndroidQToPath();
        }
        if (!TextUtils.isEmpty(media.getRealPath())) {
            return media.getRealPath();
        }
        return media.getPath();
    }

    public static void loadImageWithLocalMedia(LocalMedia media, ImageView imageView) {
        // imageView must not be null because its context is read first. A null media gives a null
        // path, which reaches Glide as a null model.
        RequestBuilder<Drawable> request = request(imageView.getContext(), getMediaPathByLocalMedia(media));
        if (request != null) {
            request.centerCrop().into(imageView);
        }
    }

    public static void loadImageByString(Context context, ImageView imageView, String url) {
        RequestBuilder<Drawable> request = request(context, url);
        if (request != null) {
            request.into(imageView);
        }
    }

    public static void loadImageByString(Context context, ImageView imageView, String url, int placeholder) {
        // The one resource serves as both the placeholder and the error image.
        loadImageByString(context, imageView, url, placeholder, placeholder);
    }

    public static void loadImageByString(Context context, ImageView imageView, String url, int placeholder, int error) {
        RequestBuilder<Drawable> request = request(context, url);
        if (request != null) {
            // fallback is set along with error because request turns an empty url into null, and
            // Glide shows the fallback image for a null model.
            request.placeholder(placeholder).error(error).fallback(error).into(imageView);
        }
    }

    public static void loadCircleImage(Context context, ImageView imageView, String url, int placeholder) {
        RequestBuilder<Drawable> request = request(context, url);
        if (request != null) {
            request.apply(RequestOptions.circleCropTransform())
                    .placeholder(placeholder).error(placeholder).fallback(placeholder).into(imageView);
        }
    }

    /** Loads a circle-cropped image into a custom target (map markers draw it themselves). */
    public static void loadCircleImageTargetDrawable(Context context, Target<Drawable> target, String url, int placeholder) {
        RequestBuilder<Drawable> request = request(context, url);
        if (request != null) {
            request.apply(RequestOptions.circleCropTransform())
                    .placeholder(placeholder).error(placeholder).fallback(placeholder).into(target);
        }
    }

    /**
     * Avatar thumbnail. With placeholder -1 the default head for the name is used.
     */
    public static void loadThumbnail(Context context, ImageView imageView, Object model, int placeholder, String name) {
        // A placeholder of -1 picks the default head for the name. Any other value is used as the
        // placeholder, error and fallback resource alike.
        int defaultRes = placeholder == -1 ? getDefaultContactImageResource(name) : placeholder;
        RequestBuilder<Drawable> request = request(context, model);
        if (request != null) {
            request.centerCrop().placeholder(defaultRes).error(defaultRes).fallback(defaultRes).into(imageView);
        }
    }

    public static void loadRoundImage(Context context, ImageView imageView, int radiusPx, Object model) {
        RequestBuilder<Drawable> request = request(context, model);
        if (request != null) {
            // Math.max keeps the radius at least 1 pixel because RoundedCorners needs a positive
            // radius. CenterCrop runs first, so the corners are rounded on the cropped image.
            request.transform(new CenterCrop(), new RoundedCorners(Math.max(1, radiusPx))).into(imageView);
        }
    }

    public static void loadRoundImage(Context context, ImageView imageView, int placeholder, int radiusPx, Object model) {
        RequestBuilder<Drawable> request = request(context, model);
        if (request != null) {
            request.transform(new CenterCrop(), new RoundedCorners(Math.max(1, radiusPx)))
                    .placeholder(placeholder).error(placeholder).fallback(placeholder).into(imageView);
        }
    }

    /** The picture shown for a contact without an avatar. */
    public static int getDefaultContactImageResource(String name) {
        // Returns the same resource for every name, so a contact without an avatar shows
        // default_head.
        return R.mipmap.default_head;
    }

    private static RequestBuilder<Drawable> request(Context context, Object model) {
        // Glide refuses a destroyed activity. Returning null here makes the loader do nothing, and
        // the ImageView keeps what it already shows.
        if (context == null || (context instanceof Activity && ((Activity) context).isDestroyed())) {
            return null;
        }
        if (model instanceof String && TextUtils.isEmpty((String) model)) {
            // An empty text becomes null, so Glide treats it as a missing model and shows the
            // fallback image.
            model = null;
        }
        return Glide.with(context).load(model);
    }
}
