/*
 * Binds a ranked list of user cards to a RecyclerView, choosing per entry between a VIP banner row
 * and a card row. Card rows show a rank badge, name, avatar, gender and age, and online, VIP and
 * verified labels, and wire chat, video-call, like and avatar taps. Each clickable view keeps its
 * CardEntity in its tag, and the listener reads the entry back from there. The checkVip and
 * loadImg fields and the viewed listener change how avatar taps and avatar loading behave. Several
 * handlers cast mContext to BaseActivity, so the adapter needs a BaseActivity context.
 */
package com.ixmevex.kiker.page.rank;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.SexAgeLabel;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.call.OutgoingCallActivity;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.ScreenUtils;
import com.dalromex.api.Conversation;

import java.util.List;

public class RankAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {
    /**
     * View type for a normal ranked user card; getItemLayoutId maps it to the card layout.
     */
    public static final int CARD_ITEM = 1;
    /**
     * View type for the banner entry; any type other than CARD_ITEM gets the banner layout.
     */
    public static final int VIP_BANNER_ITEM = 2;

    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;
    /**
     * When false, bindData skips loading the avatar, so the ImageView keeps whatever drawable it
     * already had.
     */
    public boolean loadImg = true;

    public void setNotifyViewNewLookListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener = notifyViewNewLookListener;
    }

    /**
     * When true, avatar taps first go through the activity's isVip(true) check and clear the
     * entry's isnew flag.
     */
    protected boolean checkVip;

    public RankAdapter(Context context, List<CardEntity> data) {
        super(context, data);
    }


    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    @Override
    public int getItemViewType(int position) {
        CardEntity cardEntity = mData.get(position);
        // A userId of "-1" marks the VIP banner placeholder entry
        if ("-1".equals(cardEntity.userId)) {
            return VIP_BANNER_ITEM;
        }
        return CARD_ITEM;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        if (viewType == CARD_ITEM) {
            return R.layout.rank_card_item;
        }
        return R.layout.recommend_vip_banner_item;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity item) {
        // Banner rows only wire the learn-more button and return early, so none of the card views
        // below are looked up for them.
        if (VIP_BANNER_ITEM == holder.getItemViewType()) {
            holder.getView(R.id.learn_more).setOnClickListener(v -> {
                ((BaseActivity) mContext).isVip(true);
            });
            return;
        }

        View cardContainer = holder.getView(R.id.card_container);

        // Positions count every row, including a banner entry. Position 0 shows rank_1, 1 shows
        // rank_2, 2 shows rank_3, and position 5 hides the medal and shows the text "6".
        if (position < 3) {
            holder.getView(R.id.rank_top).setVisibility(View.VISIBLE);
            holder.getView(R.id.rank_other).setVisibility(View.GONE);
            int res = R.mipmap.rank_1;
            if (position == 1) {
                res = R.mipmap.rank_2;
            } else if (position == 2) {
                res = R.mipmap.rank_3;
            }
            holder.getImageView(R.id.rank_top).setImageResource(res);
        } else {
            holder.getView(R.id.rank_other).setVisibility(View.VISIBLE);
            holder.getView(R.id.rank_top).setVisibility(View.GONE);
            holder.getTextView(R.id.new_label).setText((position + 1) + "");
        }

        View likeView = holder.getView(R.id.tv_like);
        View chatView = holder.getView(R.id.tv_chat);
        chatView.setTag(item);
        chatView.setOnClickListener(v -> {
            CardEntity entity = (CardEntity) v.getTag();
            // The card is converted to a Conversation so the chat screen gets the same contact
            // data the call button uses.
            Conversation conversation = CardEntity.ConvertCardToConversation(entity);
            SingleChatImActivity.launchToSingleChatIm(mContext, conversation);
        });

        View video_call = holder.getView(R.id.video_call);
        video_call.setTag(item);
        video_call.setOnClickListener(v -> {
            CardEntity entity = (CardEntity) v.getTag();
            Conversation conversation = CardEntity.ConvertCardToConversation(entity);
            // The outgoing call takes the contact number, name and icon URL from the converted
            // conversation.
            OutgoingCallActivity.lunchOutgoing(mContext, conversation.getContactNumber(), conversation.getContactName(), conversation.getIconUrl());
        });


        likeView.setTag(item);
        likeView.setOnClickListener(v -> {
            CardEntity entity = (CardEntity) v.getTag();
            BaseActivity activity = (BaseActivity) mContext;
            // On success the toast names the liked user; otherwise it shows the server's message.
            ApiManager.getInstance().likeSomeOne(activity, entity.userId, data -> {
                if (data.success) {
                    activity.showToast("You liked " + entity.name + " successfully");
                } else {
                    activity.showToast(data.msg);
                }
            });
        });

        TextView pics = holder.getTextView(R.id.iv2);
        TextView cardName = holder.getTextView(R.id.card_name);
        cardName.setText(item.name);
        ImageView cardHead = holder.getImageView(R.id.card_head);
        cardHead.setTag(item);
        cardHead.setOnClickListener(v -> {
            // With checkVip on, nothing happens unless isVip(true) returns true. The viewed
            // listener fires only if the entry was new, then isnew is cleared and every row is
            // redrawn.
            if (checkVip) {
                BaseActivity baseActivity = (BaseActivity) mContext;
                boolean isVip = baseActivity.isVip(true);
                if (isVip) {
                    CardEntity entity = (CardEntity) v.getTag();
                    if (item.isnew != 0) {
                        if (notifyViewNewLookListener != null) {
                            notifyViewNewLookListener.viewed();
                        }
                    }
                    entity.isnew = 0;
                    DetailPersonActivity.gotoDetailPersonActivity(mContext, entity);
                    notifyDataSetChanged();
                }
            } else {
                CardEntity entity = (CardEntity) v.getTag();
                DetailPersonActivity.gotoDetailPersonActivity(mContext, entity);
            }
        });
        pics.setText(item.pics);
        if (loadImg) {
            ImageUtils.loadRoundImage(mContext, cardHead, ScreenUtils.dp2px(mContext, 4), item.avatar);
        }
        SexAgeLabel sexAgeLabel = holder.getView(R.id.card_sexage);
        sexAgeLabel.setSexFlag(item.gender);
        sexAgeLabel.setAge(item.age);
        ImageView vipLabel = holder.getImageView(R.id.vip_label);
        ImageView onlineIcon = holder.getImageView(R.id.iv_online);

        // The online icon shows only when activetime is non-empty and getOnlineStatus turns it
        // into non-empty text. Otherwise it is hidden, so a recycled row never keeps an old icon.
        if (!TextUtils.isEmpty(item.activetime)) {
            String onlineDesc = CommonUtils.getOnlineStatus(item.activetime);
            if (!TextUtils.isEmpty(onlineDesc)) {
                onlineIcon.setVisibility(View.VISIBLE);
            } else {
                onlineIcon.setVisibility(View.GONE);
            }
        } else {
            onlineIcon.setVisibility(View.GONE);
        }

        // Any non-zero isVip counts as VIP.
        if (item.isVip != 0) {
            vipLabel.setVisibility(View.VISIBLE);
        } else {
            vipLabel.setVisibility(View.GONE);
        }

        // The verified badge shows only when iscertify is exactly 2; any other value hides it.
        if (2 == item.iscertify) {
            holder.getImageView(R.id.verified_label).setVisibility(View.VISIBLE);
        } else {
            holder.getImageView(R.id.verified_label).setVisibility(View.GONE);
        }
    }
}
