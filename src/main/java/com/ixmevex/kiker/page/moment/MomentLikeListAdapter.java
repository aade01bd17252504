/*
 * Binds each user who liked a moment to a reused contact-style row, hiding the parts of that
 * layout this list does not use, and opens that user's detail screen on tap.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.LikeMoment;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.ImageUtils;

import java.util.List;

public class MomentLikeListAdapter extends BaseRecyclerAdapter<LikeMoment, RecyclerViewHolder> {
    public MomentLikeListAdapter(Context context, List<LikeMoment> mDatas) {
        super(context, mDatas);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewType) {
        return new RecyclerViewHolder(context, view);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, LikeMoment item) {

        holder.getTextView(R.id.tv_view_name).setText(item.name);
        TextView textViewCityLocation = holder.getTextView(R.id.city_location);
        holder.getView(R.id.chat_view_btn).setVisibility(View.GONE);

        // Cleared on every bind, so a recycled row never shows another item's text.
        textViewCityLocation.setText("");

        final ImageView imageView = holder.getImageView(R.id.view_Photo);
        final View viewItem = holder.getView(R.id.view_item);

        // The listener reads the item from the tag at click time, so one listener serves whatever
        // item the row currently holds.
        viewItem.setTag(item);

        viewItem.setOnClickListener(v -> {
            LikeMoment card = (LikeMoment) v.getTag();

            // The liker is converted to a CardEntity, the form passed to the detail screen.
            DetailPersonActivity.gotoDetailPersonActivity(mContext, CardEntity.ConverMomentLikeToCard(card));

            notifyDataSetChanged();
        });
        ImageUtils.loadThumbnail(mContext, imageView, item.avatar, -1, item.name);
        holder.getView(R.id.view_sexage).setVisibility(View.GONE);
        holder.getView(R.id.new_label).setVisibility(View.GONE);

    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_who_view_me;
    }


}
