/*
 * Shows blocked users by reusing the parent adapter's row binding and hiding the chat button. A
 * long press offers a single "Unblock" item, which calls the server. Only when the server reports
 * success does the code also remove the user from the RongIM blacklist, delete the row and show a
 * toast. A tap opens the profile in its blocked mode. Each row stores its card as the view's tag,
 * so both listeners act on whichever card the recycled view currently shows.
 */
package com.ixmevex.kiker.page.contacts;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;

import java.util.List;

import io.rong.imlib.RongIMClient;

public class BlockListAdapter extends WhoViewedMeAdapter {

    public BlockListAdapter(Context context, List<CardEntity> datas) {
        super(context, datas);
    }

    @Override
    public void bindData(RecyclerViewHolder viewHolder, final int position, CardEntity data) {
        super.bindData(viewHolder, position, data);
        viewHolder.getView(R.id.chat_view_btn).setVisibility(View.GONE);
        final View viewItem = viewHolder.getView(R.id.view_item);
        // The listeners read the card back from the tag instead of capturing it, because a
        // recycled row view may later be rebound to another card.
        viewItem.setTag(data);
        viewItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final CardEntity tag = ((CardEntity) v.getTag());
                DialogManager.showItemsDialog(mContext, tag.name, new String[]{"Unblock"}, v, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The menu holds only "Unblock", so index 0 is the only case to handle.
                        if (position == 0) {

                            // mContext is cast to Activity here and to BaseActivity below, so this
                            // adapter must be built with an Activity that is also a BaseActivity.
                            ApiManager.getInstance().removeblacklist((Activity) mContext, tag.userId, (data) -> {
                                if (data.success) {

                                    // The IM blacklist uses the user id with a fixed prefix. Both
                                    // callbacks are empty, so the row is deleted whatever this
                                    // call returns.
                                    RongIMClient.getInstance().removeFromBlacklist("JSB_AFF_" + tag.userId, new RongIMClient.OperationCallback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {

                                        }
                                    });
                                    delete(tag);

                                    ((BaseActivity) mContext).showToast("You unblocked the user! ");
                                }
                            });
                        }
                    }
                });
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });

        viewItem.setOnClickListener((v) -> {

            CardEntity tag = ((CardEntity) viewItem.getTag());
            DetailPersonActivity.gotoBlackDetailPersonActivity(mContext, tag);
        });
    }
}
