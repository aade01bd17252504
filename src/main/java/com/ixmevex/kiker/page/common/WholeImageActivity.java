/*
 * Full-screen image viewer that pages through a list of URIs from the launching intent and opens
 * at the URI given as the current one. initView falls back to a one-item list holding only that
 * URI when no list is supplied, builds PreviewImageAdapter, and keeps the top bar title as a
 * one-based position/total counter. The adapter inflates one PhotoView page per URI up front and
 * loads each image with Glide when its page is instantiated. saveImage separately re-encodes a
 * file as JPEG and asks the media scanner to index the result.
 */
package com.ixmevex.kiker.page.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.photoview.PhotoView;
import com.ixmevex.kiker.baseui.widget.photoview.PhotoViewAttacher;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WholeImageActivity extends BaseActivity {
    TopBar topBar;
    List<Uri> imgs = new ArrayList<>();

    @Override
    public int getRootLayoutId() {
        return R.layout.image_photo_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // DATA_KEY holds the URI to open at and GROUPKD_KEY holds the optional list; getExtras()
        // must be non-null.
        Uri current = getIntent().getExtras().getParcelable(Constants.DATA_KEY);
        imgs = getIntent().getExtras().getParcelableArrayList(Constants.GROUPKD_KEY);
        // With no list, the viewer shows only the current URI, so the title reads 1/1.
        if (imgs == null || imgs.isEmpty()) {
            imgs = new ArrayList<>();
            imgs.add(current);
        }
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        ViewPager pagerView = findViewById(R.id.pager);
        PreviewImageAdapter previewImageAdapter = new PreviewImageAdapter(this, imgs, current);
        pagerView.setAdapter(previewImageAdapter);
        // getCurrent is one-based for the title, while setCurrentItem takes a zero-based index,
        // hence the minus one. For example, if current is the third of five URIs, the title reads
        // 3/5 and the pager opens at index 2 with no animation.
        topBar.setTitle(previewImageAdapter.getCurrent() + "/" + imgs.size());
        pagerView.setCurrentItem(previewImageAdapter.getCurrent() - 1, false);
        pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected position is zero-based, so one is added for the title.
                topBar.setTitle((position + 1) + "/" + imgs.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    public class PreviewImageAdapter extends PagerAdapter {

        private List<View> viewList = new ArrayList<>();
        private Context context;
        private List<Uri> list;
        private Uri uri;

        public PreviewImageAdapter(Context context, List<Uri> list, Uri current) {
            this.context = context;
            this.list = list;
            this.uri = current;
            createViews();
        }

        /**
         * Compares the string form of each URI and returns the first match as a one-based
         * position; with no match it returns 1, the first page. uri must be non-null because
         * toString is called on it.
         */
        public int getCurrent() {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).toString().equals(uri.toString())) {
                    return i + 1;
                }
            }
            return 1;
        }

        private void createViews() {
            for (int i = 0; i < list.size(); i++) {
                View view = View.inflate(context, R.layout.item_image_photo_preview, null);
                viewList.add(view);
            }
        }

        public void setViewPager() {


        }

        /**
         * The progressbar is looked up on the activity, not on the page, so whichever page first
         * finishes loading or fails hides it. Both listener methods return false, so Glide still
         * delivers the image, or the no_pic error drawable, to the PhotoView.
         */
        public void bindData(View itemView, Uri uri, int position) {
            PhotoView photoView = itemView.findViewById(R.id.image_view);
            Glide.with(context).load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.mipmap.no_pic)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            bind(R.id.progressbar).setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            bind(R.id.progressbar).setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(photoView);
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                }

                @Override
                public void onOutsidePhotoTap() {

                }
            });
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Views are created once per URI, so a revisited page is re-added and its image is
            // loaded again into the same PhotoView.
            container.addView(viewList.get(position));
            bindData(viewList.get(position), list.get(position), position);
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // A removeView failure is caught and logged instead of being allowed to crash the
                // pager.
                container.removeView(viewList.get(position));
            } catch (Exception e) {
                Logger.i("PreviewImageAdapter", "current page count is less then previous count");
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Decodes imgPath and writes it to destPath as a JPEG at quality 100. IO errors are printed,
     * not thrown, and the File is returned in either case; a path that does not decode writes
     * nothing.
     */
    public File saveImage(String imgPath, String destPath) {
        File file = new File(destPath);
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if (bitmap == null) {
            return file;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The bitmap is recycled only after a successful write; if writing throws, this step
            // is skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri uri = Uri.fromFile(file);
        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the file at this path;
        // the broadcast is sent whether or not the write above succeeded.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return file;
    }


}
