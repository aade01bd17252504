/*
 * Binds members into a grid where each row shows a name and a rounded avatar, and tapping the
 * avatar toggles a check mark. The selection is kept in each CardEntity's isChecked flag, not in
 * the views, so it survives row recycling, and getCheckedDatas reads it back from the adapter's
 * data list.
 */
package com.ixmevex.kiker.page.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.SexAgeLabel;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class RandomMemberAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {


    public RandomMemberAdapter(Context context, List<CardEntity> data) {
        super(context, data);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        return new RecyclerViewHolder(context, itemView);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_random_member;
    }

    /**
     * Returns a new list of the checked entries in adapter order; it is empty when none are
     * checked.
     */
    public List<CardEntity> getCheckedDatas(){
        List<CardEntity> result = new ArrayList<>();
        List<CardEntity> datas = getDatas();
        for(int i=0;i<datas.size();++i){
            if(datas.get(i).isChecked){
                result.add(datas.get(i));
            }
        }
        return result;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity item) {
        holder.getTextView(R.id.random_tv_username).setText(item.name);
        ImageView imageView = holder.getImageView(R.id.random_iv_photo);
        ImageView ivChecked = holder.getImageView(R.id.random_checked);
        ivChecked.setTag(item);
        // A recycled row shows this entry's state, not the one it was bound to before.
        ivChecked.setSelected(item.isChecked);
        if (item.isChecked) {
            ivChecked.setImageResource(R.mipmap.checked);
        } else {
            ivChecked.setImageDrawable(null);
        }
        // The avatar's tag is the check view, and the check view's tag is the item, so the click
        // handler reaches both through tags.
        imageView.setTag(ivChecked);
        imageView.setOnClickListener(view -> {
            ImageView v = (ImageView) view.getTag();
            CardEntity tag = (CardEntity) v.getTag();
            // The new state is the inverse of the item's flag, not of the view's, and it is
            // written back to the item.
            v.setSelected(!tag.isChecked);
            if(v.isSelected()){
                v.setImageResource(R.mipmap.checked);
            }else{
                v.setImageDrawable(null);
            }
            tag.isChecked = v.isSelected();
        });
        SexAgeLabel textView = holder.getView(R.id.random_sexage);
        textView.setSexFlag(item.gender);
        textView.setAge(item.age);
        // Sex and age are set on the label, but the label stays hidden.
        textView.setVisibility(View.GONE);
        ImageUtils.loadRoundImage(mContext, imageView, ScreenUtils.dp2px(mContext, 4), item.avatar);
    }
}
