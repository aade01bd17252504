/*
 * Uses the view-holder pattern: a row inflated in getView gets a MyHolder stored in its tag,
 * recycled rows take theirs back from the tag, and each bind records the position before calling
 * setHolder, so a holder reports the row it is drawing now.
 */
package com.ixmevex.kiker.baseui.baseadapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter with one row layout; subclasses bind a row through setHolder.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    /** Row views cached by id, plus the row's current position. */
    public static class MyHolder {
        private final View convertView;
        private final SparseArray<View> views = new SparseArray<>();
        private int position;

        MyHolder(View convertView) {
            this.convertView = convertView;
        }

        public int getPosition() {
            return position;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int viewId) {
            // A null from findViewById is stored too, but SparseArray.get cannot tell it from a
            // miss, so an id absent from the row is looked up again on every call.
            View view = views.get(viewId);
            if (view == null) {
                view = convertView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (V) view;
        }

        /**
         * The id must name a TextView in the row; otherwise the cast or setText fails.
         */
        public void setText(int viewId, String text) {
            TextView tv = getView(viewId);
            tv.setText(text);
        }
    }

    private final Context mContext;
    private final int mLayoutId;
    private List<T> mList;

    public MyBaseAdapter(Context context, int layoutId, List<T> list) {
        mContext = context;
        mLayoutId = layoutId;
        // As in updateList, the given list itself is kept, so outside edits show after
        // notifyDataSetChanged.
        mList = list == null ? new ArrayList<>() : list;
    }

    public abstract void setHolder(MyHolder holder, T item);

    public Context getContext() {
        return mContext;
    }

    public List<T> getList() {
        return mList;
    }

    /** Shows the given list (kept by reference) from now on. */
    public void updateList(List<T> list) {
        mList = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            holder = new MyHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolder) convertView.getTag();
        }
        holder.position = position;
        setHolder(holder, getItem(position));
        return convertView;
    }
}
