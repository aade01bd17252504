/*
 * Adapter for the gift grid that tracks at most one selected gift. The constructor fills the list
 * with built-in gifts from Constants.scores and Constants.icons. updateData renumbers a
 * replacement list by position before handing it on. A tap toggles a gift's choose flag, clears
 * the previous choice, redraws the grid and reports the new selection to the click listener.
 */
package com.ixmevex.kiker.page.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.GiftItem;
import com.ixmevex.kiker.utils.ImageUtils;

import java.util.List;

public class GiftItemAdapter extends BaseRecyclerAdapter<GiftItem, RecyclerViewHolder> {

    private int selectedItem = -1;

    public GiftItemAdapter(Context context, List<GiftItem> list) {
        super(context, list);
        // Creates one gift per entry in Constants.scores, and Constants.icons is indexed by the
        // same i. Ids start at 1, and the image path is built from the id.
        for (int i = 0; i < Constants.scores.length; i++) {
            GiftItem gift = new GiftItem();
            gift.index = i;
            gift.giftImgRes = Constants.icons[i];
            gift.id = i + 1;
            gift.image="https://files.example/file/gift/gift" + gift.id + ".png";
            gift.score = Constants.scores[i];
            list.add(gift);
        }
    }

    @Override
    public void updateData(List<GiftItem> items) {
        // Sets index to the list position so that selectedItem, which stores gift.index, can index
        // getDatas. Icons are also taken by position, so items must be no longer than
        // Constants.icons.
        for (int i = 0; i < items.size(); i++) {
            GiftItem gift = items.get(i);
            gift.index = i;
            gift.giftImgRes = Constants.icons[i];
        }
        super.updateData(items);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    public int getCurrentSelectedItem() {
        return selectedItem;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, GiftItem item) {
        TextView score_text = holder.getTextView(R.id.gift_price);
        score_text.setText("" + item.score);
        ImageView giftView = holder.getImageView(R.id.gift_img);
        // The local icon is shown at once; when the item has an image path, that same icon is
        // passed twice to ImageUtils.loadImageByString.
        giftView.setImageResource(item.giftImgRes);
        if (!TextUtils.isEmpty(item.image)) {
            ImageUtils.loadImageByString(mContext, giftView, item.image, item.giftImgRes, item.giftImgRes);
        }
        // The tag carries the bound item, so the click handler acts on the gift this view
        // currently shows even after it is recycled.
        giftView.setTag(item);
        giftView.setOnClickListener(view -> {
            // Tapping the chosen gift again clears its flag and selectedItem and redraws the grid.
            GiftItem gift = (GiftItem) view.getTag();
            gift.choose = !gift.choose;
            if (gift.choose) {
                // Clears the old choice through its list position; for example, tapping index 2
                // while index 0 is chosen unflags item 0 and sets selectedItem to 2.
                if (this.selectedItem > -1) {
                    getDatas().get(this.selectedItem).choose = false;
                }
                this.selectedItem = gift.index;
                gift.choose = true;
                notifyDataSetChanged();
                // The item listener is told only about new selections, not about deselection.
                if (mClickListener != null) {
                    mClickListener.onItemClick(view, this.selectedItem);
                }
            } else {
                this.selectedItem = -1;
                notifyDataSetChanged();
            }

        });
        // Both branches are set because recycled holders keep the background from their previous
        // item.
        if (item.choose) {
            holder.getView(R.id.gift_item).setBackgroundResource(R.drawable.gift_border);
        } else {
            holder.getView(R.id.gift_item).setBackground(null);
        }
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_gift;
    }
}
