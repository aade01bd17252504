/*
 * Adapter over PeopleEntity rows built on MyBaseAdapter, with a click listener interface that adds
 * item and delete callbacks on top of the friend request callbacks of RequestFriendListener.
 */
package com.ixmevex.kiker.page.contacts;

import android.content.Context;

import com.ixmevex.kiker.baseui.baseadapter.MyBaseAdapter;
import com.ixmevex.kiker.entity.PeopleEntity;

import java.util.List;

public class NewFriendAdapter extends MyBaseAdapter<PeopleEntity> {

    public interface OnFriendClickListener extends RequestFriendListener {
        void onItemClickListener(PeopleEntity peopleEntity);
        void onDeleteClickListener(PeopleEntity peopleEntity);
    }

    protected String TAG = "NewFriendAdapter";

    public NewFriendAdapter(Context context, int mLayoutId, List<PeopleEntity> mDatas) {
        super(context, mLayoutId, mDatas);

    }

    @Override
    public void setHolder(MyHolder holder, PeopleEntity peopleEntity) {


    }
}
