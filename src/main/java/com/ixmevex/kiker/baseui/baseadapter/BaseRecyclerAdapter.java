/*
 * Creation and binding are split with the subclasses: onCreateViewHolder inflates
 * getItemLayoutId(viewType) and hands the view to onCreateItemViewHolder, and onBindViewHolder
 * wires the optional item click before passing the item at that position to bindData. The add, set
 * and delete helpers change mData and send the matching single-item notification instead of the
 * full refresh updateData does.
 */
package com.ixmevex.kiker.baseui.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items: subclasses give the item layout, make the holder and
 * bind one item. The constructor keeps the given list itself (subclasses may fill it afterwards);
 * setDatas copies the new items into a fresh ArrayList.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View itemView, int position);
    }

    public interface OnItemDeleteListener<E> {
        void onItemDeleted(View view, int position);
    }

    protected Context mContext;
    protected List<T> mData;
    protected LayoutInflater mInflater;
    protected OnItemClickListener mClickListener;
    protected OnItemDeleteListener<T> mDeleteListener;

    public BaseRecyclerAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data == null ? new ArrayList<>() : data;
        mInflater = LayoutInflater.from(context);
    }

    public abstract int getItemLayoutId(int viewType);

    public abstract VH onCreateItemViewHolder(Context context, View itemView, int viewType);

    public abstract void bindData(VH holder, int position, T item);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while RecyclerView does the attaching itself.
        View itemView = mInflater.inflate(getItemLayoutId(viewType), parent, false);
        return onCreateItemViewHolder(mContext, itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (mClickListener != null) {
            // The listener is set on every bind, so one set after rows are bound reaches those
            // rows only when they are bound again.
            holder.itemView.setOnClickListener(v -> {
                // The position is read when the click happens, not captured at bind, so a row
                // shifted by later inserts or deletes reports where it is now; NO_POSITION means
                // the row has no current place, for example just removed.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    mClickListener.onItemClick(v, pos);
                }
            });
        }
        bindData(holder, position, mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Both getters return the live list: changing it directly needs a notify call from the caller.
     */
    public List<T> getDatas() {
        return mData;
    }

    public List<T> getData() {
        return mData;
    }

    /** Replaces the items; the caller notifies. */
    public void setDatas(List<T> data) {
        mData = data == null ? new ArrayList<>() : new ArrayList<>(data);
    }

    /** Replaces the items and refreshes the list. */
    public void updateData(List<T> data) {
        setDatas(data);
        notifyDataSetChanged();
    }

    public void add(int position, T item) {
        mData.add(position, item);
        notifyItemInserted(position);
    }

    public void set(int position, T item) {
        mData.set(position, item);
        notifyItemChanged(position);
    }

    public void delete(T item) {
        // indexOf compares with equals, so only the first equal item goes; an item not in the list
        // changes nothing.
        int position = mData.indexOf(item);
        if (position >= 0) {
            mData.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setDeletedItemListener(OnItemDeleteListener<T> listener) {
        mDeleteListener = listener;
    }
}
