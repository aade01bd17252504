/*
 * Holds a video message row on top of BaseFileMsgViewHolder. It binds the content ImageView and
 * keeps a tag object that has a getter and a setter.
 */
package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.kiker.R;
import com.dalromex.api.Message;

import java.util.ArrayList;

class VideoMsgViewHolder extends BaseFileMsgViewHolder {
	protected ImageView imageView;
	protected int width;
	protected int height;
	public VideoMsgViewHolder(Context context, LayoutInflater inflater, int contentLayoutId, View view, OnMessageItemClickListener messageItemClickListener, ArrayList<Message> messages) {
		super(context, inflater, contentLayoutId, view, messageItemClickListener, messages);

		imageView = getImageView(R.id.content);

	}
	/**
	 * Can hold any object. In this class it is only stored by the setter and returned by the
	 * getter.
	 */
	protected Object preBitmapTag;

	public Object getPreBitmapTag() {
		return preBitmapTag;
	}

	public void setPreBitmapTag(Object preBitmapTag) {
		this.preBitmapTag = preBitmapTag;
	}
}
