/*
 * Fills each item_comment row from a Comment: the author name, the text, a relative time built
 * from createTime, and an avatar thumbnail. The avatar view carries its Comment as a tag, so one
 * click handler can turn it into a CardEntity and open the person detail screen.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.Comment;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.BasisTimesUtils;
import com.ixmevex.kiker.utils.ImageUtils;

import java.util.List;

public class CommentItemAdapter extends BaseRecyclerAdapter<Comment, RecyclerViewHolder> {
    public CommentItemAdapter(Context context, List<Comment> datas) {
        super(context, datas);
    }



    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, Comment item) {
        ImageView photo = holder.getImageView(R.id.comment_photo);
        // The tag is reset on every bind, so a recycled row opens the comment it now shows and not
        // the one it held before.
        photo.setTag(item);
        photo.setOnClickListener(v -> {
            Comment comment = (Comment) v.getTag();
            CardEntity entity = CardEntity.ConverCommentToCard(comment);
            DetailPersonActivity.gotoDetailPersonActivity(mContext, entity);
        });
        TextView username = holder.getTextView(R.id.comment_username);
        TextView cpntent = holder.getTextView(R.id.comment_content);
        TextView time = holder.getTextView(R.id.comment_time);
        username.setText(item.name);
        cpntent.setText(item.content);
        // createTime is joined with an empty string because the time helper takes a String.
        time.setText(BasisTimesUtils.getTimeStateNew(item.createTime + ""));
        // The -1 and the name are passed through to the thumbnail loader together with the avatar
        // URL.
        ImageUtils.loadThumbnail(mContext, photo, item.avatar, -1, item.name);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_comment;
    }
}
