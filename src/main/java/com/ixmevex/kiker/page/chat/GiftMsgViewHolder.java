package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.dalromex.api.Message;

import java.util.ArrayList;

class GiftMsgViewHolder extends MsgViewHolder {
    TextView content;
    ImageView giftImg;

    public GiftMsgViewHolder(Context context, LayoutInflater mInflater, int contentLayoutId, View view, OnMessageItemClickListener onMessageItemClickListener, boolean middleItem, ArrayList<Message> messageList) {
        super(context, mInflater, contentLayoutId, view, onMessageItemClickListener, messageList);
        try {
            content = getTextView(R.id.content);
            giftImg = getImageView(R.id.gift_img);
            statusIcon.setVisibility(View.GONE);
            msgStatus.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            dateLine.setVisibility(View.GONE);
            deleteBox.setVisibility(View.GONE);
            resend.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
