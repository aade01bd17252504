/*
 * Recycler adapter for the profile-photo grid, where each LocalMedia is one slot: position 0 is
 * the avatar and the rest are extra pictures. bindData shows or hides the avatar label, delBtn and
 * image by position and by whether the item id is -1, which marks an empty slot. It forwards taps
 * to the add-picture listener and long presses to the long-click listener.
 */
package com.ixmevex.kiker.page.mine;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.utils.ImageUtils;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

public class ProfileImageAdapter extends BaseRecyclerAdapter<LocalMedia, RecyclerViewHolder> {

    public static final String TAG = "PictureSelector";
    public static final int TYPE_PROFILE = 1;
    public static final int TYPE_MORE_PICTURE = 2;

    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private onAddPicClickListener mOnAddPicClickListener;

    /**
     * Called with the tapped slot's adapter position, for empty and filled slots alike.
     */
    public interface onAddPicClickListener {
        void onAddPicClick(int position);
    }

    /**
     * Starts with an empty list; the owner fills getDatas() and notifies the adapter.
     */
    public ProfileImageAdapter(Context context, onAddPicClickListener mOnAddPicClickListener) {
        super(context, new ArrayList<>());
        this.mOnAddPicClickListener = mOnAddPicClickListener;
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewType) {
        return new RecyclerViewHolder(context, view);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_upload_profile_image;
    }

    /**
     * Only the position matters: with six items, 0 is TYPE_PROFILE and 1 to 5 are
     * TYPE_MORE_PICTURE.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_PROFILE;
        }
        return TYPE_MORE_PICTURE;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        mItemLongClickListener = itemLongClickListener;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, LocalMedia item) {
        TextView avatarLabel = holder.getTextView(R.id.avatar_label);
        ImageView delBtn = holder.getImageView(R.id.fiv);
        ImageView imageView = holder.getImageView(R.id.avatar_img);
        // Visibility is set in two passes: the type pass below, then the id check at the end,
        // which can override delBtn. As a result the avatar slot never shows delBtn, and any other
        // slot shows it only while empty (id -1).
        int viewType = getItemViewType(position);
        if (viewType == TYPE_PROFILE) {
            delBtn.setVisibility(View.GONE);
            avatarLabel.setVisibility(View.VISIBLE);
        } else {
            delBtn.setVisibility(View.VISIBLE);
            avatarLabel.setVisibility(View.GONE);
        }

        if (mOnAddPicClickListener != null) {
            // Every slot, empty or filled, reports to the add-picture listener.
            // getAdapterPosition() can return -1 (NO_POSITION) while the layout is changing, and
            // such a tap is ignored.
            holder.itemView.setOnClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                mOnAddPicClickListener.onAddPicClick(adapterPosition);
            });
        }
        if (mItemLongClickListener != null) {
            // Even at NO_POSITION the press is reported as consumed by returning true, so no
            // regular click follows the long press.
            holder.itemView.setOnLongClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return true;
                }
                mItemLongClickListener.onItemLongClick(v, adapterPosition);
                return true;
            });
        }
        // Both branches set the image's visibility, because recycled holders keep whatever the
        // previous item left.
        if (-1L == item.getId()) {
            imageView.setVisibility(View.GONE);
        } else {
            delBtn.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            ImageUtils.loadImageWithLocalMedia(item, imageView);
        }
    }
}
