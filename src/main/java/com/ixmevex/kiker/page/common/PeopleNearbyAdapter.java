/*
 * Binds each nearby person to a card showing name, distance and a round avatar, with a default
 * head as the image fallback. Tapping a card converts the person to a CardEntity and opens their
 * detail screen.
 */
package com.ixmevex.kiker.page.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.PeopleNearby;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.ImageUtils;

import java.util.List;

public class PeopleNearbyAdapter extends BaseRecyclerAdapter<PeopleNearby, RecyclerViewHolder> {

    private int selectedItem = -1;

    public PeopleNearbyAdapter(Context context, List<PeopleNearby> objects) {
        super(context, objects);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewType) {
        return new RecyclerViewHolder(context, view);
    }

    public int getCurrentSelectedItem() {
        return selectedItem;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, PeopleNearby item) {
        holder.getTextView(R.id.map_user_name).setText("" + item.name);
        // CommonUtils formats the distance and "KM" is appended as the unit label.
        holder.getTextView(R.id.location_label).setText(CommonUtils.parseDistance(item.distance) + "KM");
        ImageView imageView = holder.getImageView(R.id.map_user_head);
        ImageUtils.loadCircleImage(mContext, imageView, item.images, R.mipmap.default_head);
        // The row's view carries its current person, so the click handler reads whoever was bound
        // last instead of a captured item.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(v -> {
            PeopleNearby nearby = (PeopleNearby) v.getTag();
            DetailPersonActivity.gotoDetailPersonActivity(mContext, CardEntity.ConverPeopleNearByToCard(nearby));
        });
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_map_user_card;
    }


}
