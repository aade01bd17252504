/*
 * Binds popular members into rows that show a name and a rounded avatar; tapping the avatar opens
 * that member's detail screen.
 */
package com.ixmevex.kiker.page.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.ScreenUtils;

import java.util.List;

public class PopularMemberAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {


    public PopularMemberAdapter(Context context, List<CardEntity> data) {
        super(context, data);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_recently_member;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity item) {
        holder.getTextView(R.id.recently_tv_username).setText(item.name);
        ImageView imageView = holder.getImageView(R.id.recently_iv_photo);
        // The click handler reads the member from the view tag, so a recycled row opens the member
        // it is bound to now.
        imageView.setTag(item);
        imageView.setOnClickListener(view -> {
            CardEntity tag = (CardEntity) view.getTag();
            DetailPersonActivity.gotoDetailPersonActivity(mContext,tag);
        });
        // The corner radius is 4dp converted to pixels for this screen.
        ImageUtils.loadRoundImage(mContext, imageView, ScreenUtils.dp2px(mContext, 4), item.avatar);
    }
}
