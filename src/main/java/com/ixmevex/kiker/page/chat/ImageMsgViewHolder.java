package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.kiker.R;
import com.dalromex.api.Message;

import java.util.ArrayList;

class ImageMsgViewHolder extends BaseFileMsgViewHolder {
    protected ImageView imageView;
    protected int width;
    protected int height;
    protected Object preBitmapTag;

    public Object getPreBitmapTag() {
        return preBitmapTag;
    }

    public void setPreBitmapTag(Object preBitmapTag) {
        this.preBitmapTag = preBitmapTag;
    }

    public ImageMsgViewHolder(Context context, LayoutInflater mInflater, int contentLayoutId, View view, OnMessageItemClickListener onMessageItemClickListener, ArrayList<Message> messageArrayList) {
        super(context, mInflater, contentLayoutId, view, onMessageItemClickListener, messageArrayList);
        imageView = getImageView(R.id.content);
    }
}
