/*
 * Base holder for one moment row. Its constructor inflates the type-specific layout into the first
 * child of the common moment layout, finds the shared author and count views, and wires the click
 * and long-click listeners. Each listener reads the moment field at click time and forwards to
 * OnMomentItemClickListener only when both the moment and the listener are non-null. So clicks do
 * nothing until setMoment has been called.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.MomentItemCommonLayout;
import com.ixmevex.kiker.entity.Moment;
import com.ixmevex.kiker.utils.ImageUtils;

/**
 * 动态ViewHolder
 */
public class MomentViewHolder extends RecyclerViewHolder {

    private static final String TAG = "MomentViewHolder";
    protected ImageView header;
    protected TextView userName;
    protected TextView commented;
    protected TextView liked;
    protected OnMomentItemClickListener onMomentItemClickListener;
    protected MomentItemCommonLayout momentItemCommonLayout;
    private Moment moment;
    int position;

    public MomentViewHolder(Context context, LayoutInflater inflater, int resLayout,
                            View itemView, OnMomentItemClickListener listener) {
        super(context, itemView);

        momentItemCommonLayout = getView(R.id.moment_layout);
        // The first child of moment_layout must be a FrameLayout or the cast fails. Inflating with
        // it as root attaches the content, which subclasses then look up after this constructor
        // returns.
        inflater.inflate(resLayout, (FrameLayout) momentItemCommonLayout.getChildAt(0));
        header = getImageView(R.id.iv_photo);
        userName = getTextView(R.id.tv_username);
        commented = getTextView(R.id.tv_comment);
        liked = getTextView(R.id.tv_like);
        ImageUtils.buttonEffect(getImageView(R.id.img_comment));
        ImageUtils.buttonEffect(getImageView(R.id.img_like));
        this.onMomentItemClickListener = listener;
        // The item-level click and long click pass the whole itemView, while the control listeners
        // below pass the tapped view v, so the receiver can tell which control was hit by its id.
        momentItemCommonLayout.setOnClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onClickMoment(itemView, moment);
            }
        });
        this.getView(R.id.moment_menu_more).setOnClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onClickMoment(v, moment);
            }
        });

        this.getView(R.id.rl_comment).setOnClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onClickMoment(v, moment);
            }
        });

        this.getView(R.id.lr_liked).setOnClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onClickMoment(v, moment);
            }
        });
        this.getView(R.id.tv_like).setOnClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onClickMoment(v, moment);
            }
        });

        this.getView(R.id.like_heads).setOnClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onClickMoment(v, moment);
            }
        });
        // Always returns true, consuming the long press even when no moment or listener is set.
        momentItemCommonLayout.setOnLongClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onMomentLongClick(itemView, moment);
            }
            return true;
        });
        // The avatar gets its own callback, onClickUserHead, and passes the itemView rather than
        // the avatar view.
        header.setOnClickListener(v -> {
            Moment moment = MomentViewHolder.this.moment;
            if (null != moment && null != onMomentItemClickListener) {
                onMomentItemClickListener.onClickUserHead(itemView, moment);
            }
        });
    }

    /**
     * Called from the adapter's bind step; the listeners and the image refresh all read this
     * field.
     */
    public void setMoment(Moment moment) {
        this.moment = moment;
    }

    public Moment getMoment() {
        return moment;
    }

    protected void setPosition(int position) {
        this.position = position;
    }


    /**
     * Package-private callbacks that the listeners above invoke. onClickMoment receives different
     * views depending on which control was tapped.
     */
    interface OnMomentItemClickListener {
        /**
         * 点击动态响应方法
         *
         * @param item
         */
        void onClickMoment(View view, Moment item);

        /**
         * 长按动态响应方法
         *
         * @param item
         */
        void onMomentLongClick(View view, Moment item);

        /**
         * 点击用户头像响应方法
         *
         * @param item
         */
        void onClickUserHead(View view, Moment item);

    }
}
