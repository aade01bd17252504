/*
 * Displays an image moment's pictures as inflated item views inside a LinearLayout, and opens a
 * full-screen viewer when one is tapped. The constructor finds the image container and content
 * text, which exist only after the base constructor has inflated this holder's layout.
 * refreshImageViewHolder rebuilds the children only when their count differs from the image count,
 * then reloads every picture. It reads the moment through getMoment, so setMoment must be called
 * first.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.Moment;
import com.ixmevex.kiker.page.common.WholeImageActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文动态
 */
class ImageMomentiewHolder extends MomentViewHolder {

    protected LinearLayout imageListView;
    protected TextView content;

    public void refreshImageViewHolder() {
        List<String> imgs = getMoment().imgs;
        int childCount = imageListView.getChildCount();
        int imageCount = imgs.size();
        // Children are reused when the counts match. For example, a recycled holder with 3 views
        // that now shows another 3-image moment skips inflation and only reloads the pictures.
        if (childCount != imageCount) {
            imageListView.removeAllViews();
            for (int i = 0; i < imgs.size(); i++) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.moment_image_item, null, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ImageView momentImageView = view.findViewById(R.id.moment_img);
                // The index is kept as a string tag and parsed back on click. The listener calls
                // getMoment at click time, so a reused view opens the moment currently bound, not
                // the one it was built for.
                momentImageView.setTag(("" + i));
                momentImageView.setOnClickListener(v -> {
                    Moment moment = getMoment();

                    Bundle bundle = new Bundle();
                    Uri uri = Uri.parse(moment.imgs.get(Integer.parseInt((String) v.getTag())));
                    bundle.putParcelable(Constants.DATA_KEY, uri);

                    // The viewer gets the tapped image's URI plus every image of the moment, in
                    // their original order.
                    ArrayList<Uri> imgList = new ArrayList<>();
                    for (int j = 0; j < moment.imgs.size(); j++) {
                        imgList.add(Uri.parse(moment.imgs.get(j)));
                    }
                    bundle.putParcelableArrayList(Constants.GROUPKD_KEY, imgList);

                    ((BaseActivity) getContext()).lunchActivity(WholeImageActivity.class, bundle);
                });
                imageListView.addView(view, layoutParams);
            }
        }
        // By now the child count equals the image count, so getChildAt(i) pairs child i with image
        // i.
        for (int i = 0; i < imgs.size(); i++) {
            View view = imageListView.getChildAt(i);
            ImageView momentImageView = getMomentImageView(view);
            if (momentImageView != null) {
                ImageUtils.loadRoundImage(getContext(), momentImageView,
                        R.mipmap.moment_img_bg, ScreenUtils.dp2px(getContext(), 10f), imgs.get(i));
            }

        }
        imageListView.requestLayout();
    }

    /**
     * Follows only the first child at each level, and returns the leaf if it is an ImageView with
     * id moment_img, otherwise null. For example, a layout whose ImageView is its second child
     * yields null, and that picture is not loaded.
     */
    private ImageView getMomentImageView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.getChildCount() > 0) {
                View childView = viewGroup.getChildAt(0);
                return getMomentImageView(childView);
            }
        } else if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;
            if (imgView.getId() == R.id.moment_img) {
                return imgView;
            }
        }
        return null;
    }

    public ImageMomentiewHolder(Context context, LayoutInflater inflater,
                                int resLayout, View itemView,
                                OnMomentItemClickListener listener) {
        super(context, inflater, resLayout, itemView, listener);
        imageListView = getView(R.id.moment_img_list);
        this.content = getTextView(R.id.moment_content);

    }

}
