/*
 * Binds each CardEntity to an item_who_view_me row: name, address, avatar thumbnail, sex and age
 * label, a "new" badge and a formatted time. Tapping the row clears the card's new flag, tells the
 * listener if the card was new, opens the person's detail page and redraws the list. The chat
 * button turns the card into a conversation and opens the single-chat screen. The view mode
 * chooses which of two text views shows the time and how it is worded. Each card is stored as a
 * tag on its clickable views so that the click handlers read the card bound there.
 */
package com.ixmevex.kiker.page.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.SexAgeLabel;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.dalromex.api.Conversation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WhoViewedMeAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {
    /**
     * Row display modes; LOOK_VIEW is the default, and MATCHES_VIEW switches the time text to the
     * "Matched me at" form.
     */
    public static final int LOOK_VIEW = 0;
    public static final int MATCHES_VIEW = 1;
    private int mode = LOOK_VIEW;

    public void setViewMode(int mode) {
        this.mode = mode;
    }

    public WhoViewedMeAdapter(Context context, List<CardEntity> datas) {
        super(context, datas);
    }

    CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    public void setNotifyViewNewLookListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener = notifyViewNewLookListener;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_who_view_me;
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity cardEntity) {
        TextView nametextview = holder.getTextView(R.id.tv_view_name);
        nametextview.setText(cardEntity.name);
        TextView cityPositionTxt = holder.getTextView(R.id.city_location);
        //添加对应的点击事件

        View chatBtn = holder.getView(R.id.chat_view_btn);
        // The tag is reset on every bind, so a recycled view's click opens a chat with the card it
        // now shows.
        chatBtn.setTag(cardEntity);
        chatBtn.setOnClickListener(view -> {
            //这边执行跳转事件
            CardEntity card =  (CardEntity)view.getTag();
            Conversation conversation  =CardEntity.ConvertCardToConversation(card);
            SingleChatImActivity.launchToSingleChatIm(mContext, conversation);
        });


        if (TextUtils.isEmpty(cardEntity.address)) {
            // A missing address is replaced by an empty string on the entity itself, not just for
            // display.
            cardEntity.address = "";
        }
        cityPositionTxt.setText(cardEntity.address);

        ImageView viewPhotoImg = holder.getImageView(R.id.view_Photo);
        View viewItem = holder.getView(R.id.view_item);
        viewItem.setTag(cardEntity);
        viewItem.setOnClickListener(v -> {
            CardEntity clicked = (CardEntity) v.getTag();

            // The listener is told only when the row was still new. isnew is then set to 0, so a
            // second tap does not notify again and the badge hides after the redraw.
            if(cardEntity.isnew!=0&&notifyViewNewLookListener!=null){
                notifyViewNewLookListener.viewed();
            }
            clicked.isnew=0;
            DetailPersonActivity.gotoDetailPersonActivity(mContext, clicked);
            // Redraws every row so that this row's new_label is hidden.
            WhoViewedMeAdapter.this.notifyDataSetChanged();

        });
        ImageUtils.loadThumbnail(mContext, viewPhotoImg, cardEntity.avatar, -1, cardEntity.name);
        SexAgeLabel sexAgeLabel = holder.getView(R.id.view_sexage);
        sexAgeLabel.setSexFlag(cardEntity.gender);
        sexAgeLabel.setAge(cardEntity.age);
        if (cardEntity.isnew != 0) {
            holder.getView(R.id.new_label).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.new_label).setVisibility(View.GONE);
        }

        TextView viewCreateTime = holder.getTextView(R.id.create_time);
        TextView viewCreateTime2 = holder.getTextView(R.id.create_time2);
        // The pattern gives an abbreviated month, the day and a four-digit year, always in US
        // English.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        if (!TextUtils.isEmpty(cardEntity.createTime)) {
            Date current = new Date();
            Date target = null;
            // createTime is either epoch seconds or a date string
            try {
                // A numeric value is treated as seconds and scaled to milliseconds, so
                // "1700000000" becomes 1700000000000. Non-numeric text goes to parseDate, and text
                // it cannot parse falls back to the current time.
                target = new Date(Long.parseLong(cardEntity.createTime) * 1000);
            } catch (NumberFormatException e) {
                target = CommonUtils.parseDate(cardEntity.createTime);
                if (target == null) {
                    target = new Date();
                }
            }
            String datetimeStr = formatter.format(target);
            // The pattern hh:mm aa gives a 12-hour clock time followed by an AM/PM marker.
            String timeStamp = CommonUtils.formateDate(target, "hh:mm aa");
            boolean isMatchMode = (mode == MATCHES_VIEW);
            // Match mode puts the date and time on one line in create_time2 with a prefix.
            // Otherwise create_time shows the date and time on two lines.
            if (isMatchMode) {
                viewCreateTime2.setVisibility(View.VISIBLE);
                viewCreateTime2.setText("Matched me at " + datetimeStr + " " + timeStamp);
                viewCreateTime.setVisibility(View.GONE);
            } else {
                viewCreateTime.setVisibility(View.VISIBLE);
                viewCreateTime2.setVisibility(View.GONE);
                viewCreateTime.setText(datetimeStr + "\n" + timeStamp);//设置数据格式
            }
        } else {
            viewCreateTime2.setVisibility(View.GONE);
        }
    }
}
