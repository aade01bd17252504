/*
 * Shows a list of CardEntity items as discover cards in a RecyclerView, using one layout for every
 * row. bindData wires the chat and video buttons, which turn the tagged card into a Conversation
 * and launch the chat or outgoing-call screen. The refresh button forwards to the registered
 * OnRefreshListener, and the boost button and label open the popularize page once the hosting
 * BaseActivity's isPopularized check passes. It then fills the name, location, avatar, pics text
 * and the boost, verified, sex/age and VIP labels.
 */
package com.ixmevex.kiker.page.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.SexAgeLabel;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.page.call.OutgoingCallActivity;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.ScreenUtils;
import com.dalromex.api.Conversation;

import java.util.List;

public class DiscoverCardsAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {

    /**
     * Optional: while it is null, refresh taps do nothing.
     */
    private OnRefreshListener refreshListener;

    public DiscoverCardsAdapter(Context context, List<CardEntity> list) {
        super(context, list);
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity entity) {
        View chatBtn = holder.getView(R.id.chat_btn);
        // The card is stored as a tag so the listener reads whichever card the recycled view
        // currently shows.
        chatBtn.setTag(entity);
        chatBtn.setOnClickListener((view) -> {
            CardEntity cardE = (CardEntity) view.getTag();
            Conversation conversation = CardEntity.ConvertCardToConversation(cardE);
            SingleChatImActivity.launchToSingleChatIm(mContext, conversation);
        });

        View videoBtn = holder.getView(R.id.video_btn);
        videoBtn.setTag(entity);
        videoBtn.setOnClickListener((view) -> {
            CardEntity cardE = (CardEntity) view.getTag();
            Conversation conversation = CardEntity.ConvertCardToConversation(cardE);
            // The call is started with the contact number, name and icon URL taken from the
            // converted Conversation.
            OutgoingCallActivity.lunchOutgoing(
                    mContext,
                    conversation.getContactNumber(),
                    conversation.getContactName(),
                    conversation.getIconUrl()
            );
        });

        View refreshBtn = holder.getView(R.id.refreh_btn);
        refreshBtn.setOnClickListener(view -> {
            if (refreshListener != null) {
                refreshListener.clickRefresh();
            }
        });

        View boostBtn = holder.getView(R.id.boost_btn);
        boostBtn.setOnClickListener(view -> {
            BaseActivity activity = (BaseActivity) mContext;
            // The page opens only when isPopularized(true, "discover") returns true. The Bundle
            // carries PAGE_POPULARIZE under Constants.DATA_KEY so CommonActivity knows which page
            // to show.
            if (activity.isPopularized(true, "discover")) {
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_POPULARIZE);
                activity.lunchActivity(CommonActivity.class, bundle);
            }
        });

        View boostLabel = holder.getView(R.id.boost_sale_label);
        // Tapping the sale label runs the boost button's own click handler, so both go through the
        // same isPopularized check.
        boostLabel.setOnClickListener(view -> boostBtn.performClick());

        TextView iv2 = holder.getTextView(R.id.iv2);
        TextView mName = holder.getTextView(R.id.item_name);
        TextView address = holder.getTextView(R.id.item_location);

        mName.setText(entity.name);
        ImageView imv = holder.getImageView(R.id.item_image);
        ImageView verifiedImg = holder.getImageView(R.id.verified_img);
        // Only exact values count here: isboostbuy must be 1 to show the boost marker, and
        // iscertify must be 2 to show the verified badge. Any other value hides them.
        if (entity.isboostbuy == 1) {
            holder.getView(R.id.show_booost).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.show_booost).setVisibility(View.GONE);
        }
        if (entity.iscertify == 2) {
            verifiedImg.setVisibility(View.VISIBLE);
        } else {
            verifiedImg.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty is true for null as well as "", so a card without an address hides the
        // location line.
        if (!TextUtils.isEmpty(entity.address)) {
            address.setVisibility(View.VISIBLE);
            address.setText(entity.address);
        } else {
            address.setVisibility(View.GONE);
        }

        imv.setTag(entity);
        imv.setOnClickListener(v -> {
            CardEntity cardEntity = (CardEntity) v.getTag();
            DetailPersonActivity.gotoDetailPersonActivity(mContext, cardEntity);
        });

        iv2.setText(entity.pics);
        // Unlike CardsStackAdapter, this adapter always loads the avatar, with a 4dp corner radius
        // converted to pixels.
        ImageUtils.loadRoundImage(mContext, imv, ScreenUtils.dp2px(mContext, 4.0F), entity.avatar);

        SexAgeLabel sexAgeLabel = holder.getView(R.id.card_sexage);
        sexAgeLabel.setSexFlag(entity.gender);
        sexAgeLabel.setAge(entity.age);

        ImageView vip_label = holder.getImageView(R.id.vip_label);
        // Any nonzero isVip shows the VIP badge.
        if (entity.isVip != 0) {
            vip_label.setVisibility(View.VISIBLE);
        } else {
            vip_label.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // viewType is ignored, so every row uses the same discover card layout.
        return R.layout.item_discover_card;
    }

    /**
     * Implemented by the host so that a tap on any card's refresh button lets it reload the list.
     */
    public interface OnRefreshListener {
        void clickRefresh();
    }
}
