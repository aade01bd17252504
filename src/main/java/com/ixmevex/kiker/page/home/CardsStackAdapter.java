/*
 * Shows a list of CardEntity items as profile cards in a RecyclerView, with a separate banner row
 * for entries whose userId is "-1". getItemViewType picks the row kind, getItemLayoutId maps that
 * kind to a layout, and bindData fills the row. Banner rows only get a "learn more" click handler.
 * Card rows get a height chosen by viewMode, click handlers for chat, video call, like and avatar,
 * and labels for name, pics, sex/age, online, new and VIP state. Every click handler casts
 * mContext to BaseActivity or passes it on, so the adapter expects an activity context.
 */
package com.ixmevex.kiker.page.home;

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

public class CardsStackAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {

    /**
     * View type values returned by getItemViewType and matched again by bindData and
     * getItemLayoutId.
     */
    public static final int CARD_ITEM = 1;
    public static final int VIP_BANNER_ITEM = 2;


    /**
     * Chooses the card height in bindData: Recommend gives 260dp, Popular gives 300dp and hides
     * the video and ll views, and anything else, including null, gives 220dp.
     */
    public enum ViewMode {
        Recommend,
        Popular,
        Normal,
        ;

    }

    /**
     * When true, an avatar tap opens the detail page only if activity.isVip(true) returns true,
     * and it also clears the card's new flag. When false, the tap opens the detail page directly.
     */
    protected boolean checkVip;
    /**
     * When false, bindData does not call ImageUtils.loadRoundImage for the avatar.
     */
    public boolean loadImg = true;

    /**
     * Called from the avatar handler only when checkVip is on, the VIP check passes and the card's
     * isnew is nonzero.
     */
    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    public void setNotifyViewNewLookListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener = notifyViewNewLookListener;
    }


    /**
     * Read on every bind, so a change shows after the rows are bound again. Only the Popular
     * branch changes the visibility of rl_video and ll; the other modes leave them as they are.
     */
    public void setItemHeightStyle(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    ViewMode viewMode;

    public CardsStackAdapter(Context context, List<CardEntity> list) {
        super(context, list);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    @Override
    public int getItemViewType(int position) {
        CardEntity card = mData.get(position);
        // a card with user id "-1" is the VIP banner placeholder
        if ("-1".equals(card.userId)) {
            return VIP_BANNER_ITEM;
        }
        return CARD_ITEM;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity entity) {
        // The holder's type comes from getItemViewType, so banner rows return early and never
        // touch the card views, which their layout may not contain.
        if (VIP_BANNER_ITEM == holder.getItemViewType()) {
            View learnMore = holder.getView(R.id.learn_more);
            learnMore.setOnClickListener(view -> {
                // The cast throws ClassCastException on click if the adapter was built with a
                // context that is not a BaseActivity.
                BaseActivity activity = (BaseActivity) mContext;
                activity.isVip(true);
            });
            return;
        }

        View cardContainer = holder.getView(R.id.card_container);
        // Each height is given in dp and converted to pixels with ScreenUtils.dp2px before it is
        // written into the existing layout params.
        if (viewMode == ViewMode.Recommend) {
            cardContainer.getLayoutParams().height = ScreenUtils.dp2px(mContext, 260.0F);
        } else if (viewMode == ViewMode.Popular) {
            holder.getView(R.id.rl_video).setVisibility(View.INVISIBLE);
            holder.getView(R.id.ll).setVisibility(View.GONE);
            cardContainer.getLayoutParams().height = ScreenUtils.dp2px(mContext, 300.0F);
        } else {
            cardContainer.getLayoutParams().height = ScreenUtils.dp2px(mContext, 220.0F);
        }
        // Passing the params back to setLayoutParams makes the view lay itself out again with the
        // new height, because changing the field alone does not.
        if (cardContainer.getLayoutParams().height != 0) {
            cardContainer.setLayoutParams(cardContainer.getLayoutParams());
        }
        View tvLike = holder.getView(R.id.tv_like);

        View tvChat = holder.getView(R.id.tv_chat);
        // The tag is reset on every bind, so on a recycled view the listener reads the card bound
        // now and not the one bound when the view was created.
        tvChat.setTag(entity);
        tvChat.setOnClickListener((view) -> {
            CardEntity cardE = (CardEntity) view.getTag();
            Conversation conversation = CardEntity.ConvertCardToConversation(cardE);
            SingleChatImActivity.launchToSingleChatIm(mContext, conversation);
        });

        View videoCall = holder.getView(R.id.video_call);
        videoCall.setTag(entity);
        videoCall.setOnClickListener((view) -> {
            CardEntity cardE = (CardEntity) view.getTag();
            Conversation conversation = CardEntity.ConvertCardToConversation(cardE);
            OutgoingCallActivity.lunchOutgoing(
                    mContext,
                    conversation.getContactNumber(),
                    conversation.getContactName(),
                    conversation.getIconUrl()
            );
        });

        tvLike.setTag(entity);
        tvLike.setOnClickListener(view -> {
            CardEntity cardE = (CardEntity) view.getTag();
            BaseActivity activity = (BaseActivity) mContext;
            // The callback shows "You liked <name> successfully" when resp.success is true, and
            // otherwise shows the message in resp.msg.
            ApiManager.getInstance().likeSomeOne(activity, cardE.userId, resp -> {
                if (resp.success) {
                    activity.showToast(
                            "You liked " + cardE.name + " successfully"
                    );
                } else {
                    activity.showToast(resp.msg);
                }
            });
        });

        TextView iv2 = holder.getTextView(R.id.iv2);
        TextView cardName = holder.getTextView(R.id.card_name);
        cardName.setText(entity.name);
        ImageView imv = holder.getImageView(R.id.card_head);
        imv.setTag(entity);
        imv.setOnClickListener(v -> {
            if (checkVip) {
                BaseActivity activity = (BaseActivity) mContext;
                if (activity.isVip(true)) {
                    CardEntity cardEntity = (CardEntity) v.getTag();
                    // The listener fires only for a card that was still new. isnew is then set to
                    // 0, and notifyDataSetChanged rebinds the rows so new_label hides.
                    if (entity.isnew != 0) {
                        if (notifyViewNewLookListener != null) {
                            notifyViewNewLookListener.viewed();
                        }
                    }
                    cardEntity.isnew = 0;
                    DetailPersonActivity.gotoDetailPersonActivity(mContext, cardEntity);
                    notifyDataSetChanged();
                }
            } else {
                CardEntity cardEntity = (CardEntity) v.getTag();
                DetailPersonActivity.gotoDetailPersonActivity(mContext, cardEntity);
            }

        });

        iv2.setText(entity.pics);
        if (this.loadImg) {
            ImageUtils.loadRoundImage(mContext, imv, ScreenUtils.dp2px(mContext, 4.0F), entity.avatar);
        }

        SexAgeLabel sexAgeLabel = holder.getView(R.id.card_sexage);
        sexAgeLabel.setSexFlag(entity.gender);
        sexAgeLabel.setAge(entity.age);

        ImageView vip_label = holder.getImageView(R.id.vip_label);

        ImageView iv_online = holder.getImageView(R.id.iv_online);
        // The online icon shows only when activetime is non-empty and CommonUtils.getOnlineStatus
        // returns non-empty text; null or empty values hide it.
        if (!TextUtils.isEmpty(entity.activetime)) {
            String onlineStatus = CommonUtils.getOnlineStatus(entity.activetime);
            if (!TextUtils.isEmpty(onlineStatus)) {
                iv_online.setVisibility(View.VISIBLE);
            } else {
                iv_online.setVisibility(View.GONE);
            }
        } else {
            iv_online.setVisibility(View.GONE);
        }

        // isnew and isVip are used as flags, so any nonzero value shows the label and 0 hides it.
        if (entity.isnew != 0) {
            holder.getView(R.id.new_label).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.new_label).setVisibility(View.GONE);
        }

        if (entity.isVip != 0) {
            vip_label.setVisibility(View.VISIBLE);
        } else {
            vip_label.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // Any view type other than CARD_ITEM gets the banner layout.
        if (viewType == CARD_ITEM) {
            return R.layout.recommend_card_item;
        } else {
            return R.layout.recommend_vip_banner_item;
        }
    }
}
