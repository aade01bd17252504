package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalromex.api.FileMessage;
import com.dalromex.api.Message;
import com.ixmevex.kiker.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Row of a message that carries a file (picture or video): the bubble is clipped round and shows
 * the file's picture, with the sending mark kept while the file is still being transferred.
 */
class BaseFileMsgViewHolder extends MsgViewHolder {

    public BaseFileMsgViewHolder(Context context, LayoutInflater inflater, int contentLayoutId, View view,
                                 OnMessageItemClickListener listener, ArrayList<Message> messages) {
        super(context, inflater, contentLayoutId, view, listener, messages);
        msgContainerLayout.setClipRound(true);
    }

    /** The file on this device: the sent or downloaded file when present, else the thumbnail; null if neither. */
    static String getLocalPath(Context context, FileMessage msg, String thumbPath) {
        String path = msg.getFilePath(context);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return path;
        }
        return !TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists() ? thumbPath : null;
    }

    /** Loads the file's picture into the content view. */
    void showPicture(ImageView view, String localPath) {
        if (localPath != null) {
            Glide.with(getContext()).load(new File(localPath)).placeholder(R.mipmap.no_pic).into(view);
        } else {
            view.setImageResource(R.mipmap.no_pic);
        }
    }

    @Override
    public void bind(Message msg, int position, String avatarUrl) {
        super.bind(msg, position, avatarUrl);
        // Receiving a file (download in progress) also shows the sending mark.
        if (msg.getStatus() == 15) {
            msgStatus.setVisibility(View.VISIBLE);
        }
    }
}
