/*
 * Items are the pictures in list order, then one add tile whose position equals list.size();
 * getItemCount leaves the tile out once selectMax is reached, so TYPE_ADD only ever marks that
 * trailing slot. Both types share one row layout and differ only in how onBindViewHolder sets it
 * up. setImageDatas and setSelectMax change state without notifying, so the caller refreshes
 * afterwards.
 */
package com.ixmevex.kiker.baseui.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.utils.ImageUtils;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of picked pictures, each with a delete button, followed by an "add" tile while fewer than
 * selectMax pictures are chosen. Tapping the add tile asks the owner to open the picker.
 */
public class GridImageAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final onAddPicClickListener mOnAddPicClickListener;
    private BaseRecyclerAdapter.OnItemDeleteListener<LocalMedia> mDeleteListener;
    private List<LocalMedia> list = new ArrayList<>();
    private int selectMax = 9;

    public GridImageAdapter(Context context, onAddPicClickListener onAddPicClickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOnAddPicClickListener = onAddPicClickListener;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setImageDatas(List<LocalMedia> list) {
        // A copy is kept, but the getters hand out this copy itself, so deletions made here show
        // in a list obtained from them.
        this.list = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<LocalMedia> getImageDatas() {
        return list;
    }

    public List<LocalMedia> getDatas() {
        return list;
    }

    /** The listener is told before the picture leaves the list, so it can still read it. */
    public void setDeletedItemListener(BaseRecyclerAdapter.OnItemDeleteListener<LocalMedia> listener) {
        mDeleteListener = listener;
    }

    @Override
    public int getItemCount() {
        // Example: 3 pictures with selectMax 9 give 4 items, the add tile at position 3; 9
        // pictures give 9 items and no tile.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is not needed here: the same layout serves both kinds of item.
        return new RecyclerViewHolder(mContext, mInflater.inflate(R.layout.base_grid_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        ImageView image = holder.getImageView(R.id.base_grid_img);
        View delete = holder.getView(R.id.base_grid_del);
        if (getItemViewType(position) == TYPE_ADD) {
            delete.setVisibility(View.GONE);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(android.R.drawable.ic_input_add);
            holder.itemView.setOnClickListener(v -> {
                if (mOnAddPicClickListener != null) {
                    mOnAddPicClickListener.onAddPicClick();
                }
            });
            return;
        }
        // Picture tiles react only to their delete button, so a click handler left from an earlier
        // bind is cleared.
        holder.itemView.setOnClickListener(null);
        delete.setVisibility(View.VISIBLE);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageUtils.loadImageWithLocalMedia(list.get(position), image);
        delete.setOnClickListener(v -> {
            // Read at click time because earlier deletions shift positions; the size check skips a
            // position that no longer holds a picture.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= list.size()) {
                return;
            }
            if (mDeleteListener != null) {
                mDeleteListener.onItemDeleted(v, pos);
            }
            list.remove(pos);
            // A full refresh rather than a single removal, so the add tile is recomputed and comes
            // back once the count drops below selectMax.
            notifyDataSetChanged();
        });
    }
}
