/*
 * Adapts a list of moments to feed rows, choosing an image holder when a moment's type is exactly
 * "IMAGE" and a text holder otherwise. Every row uses the same outer layout, into which the chosen
 * holder inflates its own content layout. bindData first fills the shared parts (author, counts,
 * avatar, tags, like icon and up to three liker avatars), then the type-specific content.
 * callFetchItem asks the server for the first three likers of a moment, stores their avatars on it
 * and refreshes the whole list.
 */
package com.ixmevex.kiker.page.moment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.entity.LikeMoment;
import com.ixmevex.kiker.entity.Moment;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class MomentItemAdapter extends BaseRecyclerAdapter<Moment, RecyclerViewHolder> {

    /**
     * Only IMAGE is compared against a moment's type, so TEXT, VIDEO and any other value are shown
     * with the text holder.
     */
    public enum MomentCategory {
        TEXT,
        IMAGE,
        VIDEO,
    }

    public static final int ITEM_MOMENT_BASE = 1;
    private static final int ITEM_TYPE_TEXT = ITEM_MOMENT_BASE;
    private static final int ITEM_TYPE_IMAGE = ITEM_MOMENT_BASE + 1;
    private MomentViewHolder.OnMomentItemClickListener onMomentItemClickListener;

    public MomentItemAdapter(Context context, List<Moment> mDatas) {
        super(context, mDatas);
    }

    public void setOnMomentItemClickListener(
            MomentViewHolder.OnMomentItemClickListener onMomentItemClickListener) {
        this.onMomentItemClickListener = onMomentItemClickListener;
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewType) {
        RecyclerViewHolder holder;
        // Any view type other than the image one, including unknown values, gets the text holder.
        switch (viewType) {
            case ITEM_TYPE_IMAGE:
                holder = new ImageMomentiewHolder(context, mInflater,
                        R.layout.moment_image_list_item, view, onMomentItemClickListener);
                break;
            case ITEM_TYPE_TEXT:
            default: {
                holder = new TextMomentViewHolder(context, mInflater,
                        R.layout.moment_text_item, view, onMomentItemClickListener);
                break;
            }
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        Moment moment = getDatas().get(position);
        // The match is case-sensitive, and a null type simply fails equals, so "image" or null
        // yields the text type.
        if (MomentCategory.IMAGE.name().equals(moment.getType())) {
            return ITEM_TYPE_IMAGE;
        } else {
            return ITEM_TYPE_TEXT;
        }
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, Moment moment) {
        MomentViewHolder momentHolder = (MomentViewHolder) holder;
        // Set before anything else so that the holder's click listeners and refreshImageViewHolder
        // see this moment.
        momentHolder.setMoment(moment);
        TagContainerLayout tagView = momentHolder.getView(R.id.tags);

        momentHolder.userName.setText(moment.getUserName());
        momentHolder.liked.setText(moment.getLikeCount());
        momentHolder.commented.setText(moment.getCommentCount());
        ImageView like = momentHolder.getImageView(R.id.img_like);
        ImageUtils.loadThumbnail(mContext, momentHolder.header, moment.getUserAvatar(), -1, moment.getUserName());

        // A null or empty tag list hides the tag view entirely.
        if (moment.tags != null && moment.tags.size() > 0) {
            tagView.setDefaultImageResId(R.mipmap.moment_flag_label_selected, R.mipmap.moment_flag_label_selected);
            tagView.setTags(moment.tags);
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }

        if (moment.isLiked > 0) {
            like.setImageResource(R.mipmap.moment_like);
        } else {
            like.setImageResource(R.mipmap.like_gray);
        }

        // All three heads are hidden first because holders are recycled. Without this, a row
        // showing two likers could keep the third head of a moment bound to it earlier.
        momentHolder.getView(R.id.head1).setVisibility(View.GONE);
        momentHolder.getView(R.id.head2).setVisibility(View.GONE);
        momentHolder.getView(R.id.head3).setVisibility(View.GONE);
        // Shows one head per liker up to three. For example, 2 likers show head1 and head2, while
        // 5 likers show only the first three avatars.
        if (moment.likeHeads != null && moment.likeHeads.size() > 0) {
            momentHolder.getView(R.id.head1).setVisibility(View.VISIBLE);
            if (moment.likeHeads.size() == 1) {
                ImageUtils.loadThumbnail(mContext, momentHolder.getView(R.id.head1), moment.likeHeads.get(0), R.mipmap.default_head, null);
            } else if (moment.likeHeads.size() == 2) {
                momentHolder.getView(R.id.head2).setVisibility(View.VISIBLE);
                ImageUtils.loadThumbnail(mContext, momentHolder.getView(R.id.head1), moment.likeHeads.get(0), R.mipmap.default_head, null);
                ImageUtils.loadThumbnail(mContext, momentHolder.getView(R.id.head2), moment.likeHeads.get(1), R.mipmap.default_head, null);
            } else {
                momentHolder.getView(R.id.head2).setVisibility(View.VISIBLE);
                momentHolder.getView(R.id.head3).setVisibility(View.VISIBLE);
                ImageUtils.loadThumbnail(mContext, momentHolder.getView(R.id.head1), moment.likeHeads.get(0), R.mipmap.default_head, null);
                ImageUtils.loadThumbnail(mContext, momentHolder.getView(R.id.head2), moment.likeHeads.get(1), R.mipmap.default_head, null);
                ImageUtils.loadThumbnail(mContext, momentHolder.getView(R.id.head3), moment.likeHeads.get(2), R.mipmap.default_head, null);
            }
        }

        // Uses the same type test as getItemViewType, so the cast matches the holder created for
        // this position.
        if (MomentCategory.IMAGE.name().equals(moment.getType())) {
            bindImageMomentViewHolder((ImageMomentiewHolder) momentHolder, position, moment);
        } else {
            bindTextMomentViewHolder((TextMomentViewHolder) momentHolder, position, moment);
        }
    }

    /**
     * Requests page "1" with size 3, so at most three likers come back. On success, a non-empty
     * result replaces likeHeads and rebinds every row, while an empty result changes nothing. On
     * failure, isFetchLikeInfo is reset to false. The context must be an Activity for the cast to
     * succeed.
     */
    private void callFetchItem(Moment item) {
        ApiManager.getInstance().queryLikesMoment((Activity) mContext,
                item.getId(),
                "1",
                "" + 3, data -> {
                    if (data.success) {
                        List<LikeMoment> likes = new Gson().fromJson(data.data.toString(),
                                new TypeToken<List<LikeMoment>>() {
                                }.getType());
                        if (!likes.isEmpty()) {
                            item.likeHeads = new ArrayList<>(likes.size());
                            for (int i = 0; i < likes.size(); i++) {
                                item.likeHeads.add(likes.get(i).avatar);
                            }
                            notifyDataSetChanged();
                        }
                    } else {
                        item.isFetchLikeInfo = false;
                    }
                }
        );
    }

    private void bindImageMomentViewHolder(final ImageMomentiewHolder holder,
                                           int position, final Moment moment) {
        holder.content.setText(moment.getContent());

        // Reads the moment set in bindData, so it must run after setMoment.
        holder.refreshImageViewHolder();
    }


    private void bindTextMomentViewHolder(TextMomentViewHolder holder, int position, Moment moment) {
        holder.content.setText(moment.getContent());
    }

    /**
     * The same outer layout is used for every position; the per-type content comes from the layout
     * each holder inflates.
     */
    @Override
    public int getItemLayoutId(int position) {
        return R.layout.moment_item_common;
    }

}
