package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.ScreenUtils;

import java.util.List;

public class MatchMemberAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {
    public MatchMemberAdapter(Context context, List<CardEntity> mDatas) {
        super(context, mDatas);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewType) {
        return new RecyclerViewHolder(context, view);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity item) {
        ImageView ivPhoto = holder.getImageView(R.id.recently_iv_photo);
        ivPhoto.setTag(item);
        ivPhoto.setOnClickListener(v -> {
            CardEntity card = (CardEntity) v.getTag();
            if (!TextUtils.isEmpty(card.userId)) {
                SingleChatImActivity.launchToSingleChatIm(mContext, CardEntity.ConvertCardToConversation(card));
            }
        });
        ImageView iv_online = holder.getImageView(R.id.iv_online);
        if (position % 2 == 1 || item.avatar == null) {
            iv_online.setVisibility(View.GONE);
        } else {
            iv_online.setVisibility(View.VISIBLE);
        }
        ImageUtils.loadRoundImage(mContext, ivPhoto, ScreenUtils.dp2px(mContext, 4), item.avatar);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_chat_match_member;
    }
}
