/*
 * Pages through a person's photos in a ViewPager. The constructor inflates one page view per photo
 * up front, and ViewPager then adds and removes those same views by position. Each time a page is
 * added, its image is loaded again and a click handler is attached. Tapping an image opens the
 * full-screen viewer with the tapped location and the locations of every photo.
 */
package com.ixmevex.kiker.page.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.ImagePhoto;
import com.ixmevex.kiker.page.common.WholeImageActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProfileImageAdapter extends PagerAdapter {
    private List<View> viewList;
    private Context context;
    private List<ImagePhoto> list;

    /**
     * The list is kept by reference and views are inflated only here, so photos added later get no
     * page and getCount stays at the size seen now.
     */
    public ProfileImageAdapter(Context context, List<ImagePhoto> list) {
        this.context = context;
        this.list = list;
        viewList = new ArrayList<>();//存放View的集合

        createViews();
    }

    private void createViews() {
        for (int i = 0; i < list.size(); i++) {
            //为每张图片生成一个页面
            View itemView = View.inflate(context, R.layout.item_profile_image, null);
            viewList.add(itemView);
        }
    }

    public void bindData(View itemView, ImagePhoto imagePhoto) {
        ImageView profile_img = itemView.findViewById(R.id.profile_img);
        profile_img.setTag(imagePhoto);
        // The tapped photo is read back from the view's tag, and all locations go along so the
        // viewer can page through every photo; the cast needs the context to be a BaseActivity.
        profile_img.setOnClickListener(v -> {
            // 跳转
            Uri imgPath = Uri.parse(((ImagePhoto) v.getTag()).location);
            Bundle bundle = new Bundle();
            bundle.putParcelable(Constants.DATA_KEY, imgPath);
            ArrayList<Uri> locations = new ArrayList<>();
            for(int i = 0 ; i < list.size(); i++){
                locations.add(Uri.parse(list.get(i).location));
            }
            bundle.putParcelableArrayList(Constants.GROUPKD_KEY, locations);

            ((BaseActivity)context).lunchActivity(WholeImageActivity.class, bundle);

        });
        ImageUtils.loadImageByString(context,  profile_img, imagePhoto.location, R.mipmap.big_default_head);
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    //判断instantiateItem(ViewGroup, int)函数所返回来的Key与一个页面视图是否是原先那个
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        //只管添加即可
        container.addView(viewList.get(position));
            bindData(viewList.get(position), list.get(position));
            return viewList.get(position);

    }

    /**
     * PagerAdapter中并没有提供删除item的方法,所以只能自己移除
     * 见ViewPager的populate()方法
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // If removing the view throws, the exception is logged and the call returns normally.
        try {
            container.removeView(viewList.get(position));
        } catch (Exception e) {
            Logger.i("ProfileImageAdapter", "current page count is less then previous count");
        }
    }

    public void setViewPager(){

    }
}
