/*
 * Shows the profile boost page: a two-image pager with an indicator, the number of boosts left
 * from the stored user info, and a countdown when a boost was started less than 24 hours ago.
 * Using a boost asks for confirmation and then calls the server. On success it lowers the stored
 * count by one, broadcasts a boost change, stores the start time and closes the page.
 * updateBoostInfo rereads the stored count on start and whenever a profile-changed broadcast
 * arrives between registerBroadcasts and unregisterBroadcasts.
 */
package com.ixmevex.kiker.page.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.ViewPagerIndicator;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.utils.BasisTimesUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopularizeFragment extends BaseFragment {
    TopBar topBar;
    /**
     * Seconds remaining in the current boost. It is set when the page opens and lowered by one on
     * each chronometer tick.
     */
    long leftTime = 0;
    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        ViewPager pager = bind(R.id.popularize_img_pager);
        List<Integer> images = new ArrayList<>();
        getArguments().getString(Constants.GROUPKD_KEY);
        images.add(R.mipmap.discover_2);
        images.add(R.mipmap.boost_1);
        pager.setAdapter(new PopularizeImageAdapter(getContext(), images));
        updateBoostInfo();

        //判断当前是否正在boost
        String boostime = SPUtil.getBootTime();
        if( !TextUtils.isEmpty(boostime) ){
            Date boosDate = new Date(Long.parseLong(boostime));
            Date currentDate = new Date();
            long diff = currentDate.getTime() - boosDate.getTime();
            // A boost lasts 24 hours. Only a start inside that window shows the countdown and
            // hides the tips.
            if( diff < 1000*60*60*24 ){
                final Chronometer timer = (Chronometer)bind(R.id.timer);
                timer.setVisibility(View.VISIBLE);
                bind(R.id.tip_boost).setVisibility(View.VISIBLE);
                bind(R.id.tips).setVisibility(View.GONE);
                bind(R.id.tips1).setVisibility(View.GONE);
                bind(R.id.tips2).setVisibility(View.GONE);
                // Elapsed milliseconds become seconds left. A boost started one hour ago gives
                // diff 3,600,000 and leftTime 86,400 - 3,600 = 82,800.
                leftTime = 24*60*60-(diff/1000);
                timer.setBase(SystemClock.elapsedRealtime());
                // The formatted remaining time replaces the chronometer's own elapsed text, here
                // at start and again on each tick.
                timer.setText(BasisTimesUtils.getDate(leftTime));
                timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        leftTime--;
                        // When the countdown reaches zero, the timer stops and the page returns to
                        // the layout used when no boost is running.
                        if( leftTime <= 0 ){
                            timer.stop();
                            timer.setVisibility(View.GONE);
                            bind(R.id.tip_boost).setVisibility(View.GONE);
                            bind(R.id.tips).setVisibility(View.VISIBLE);
                            bind(R.id.tips1).setVisibility(View.VISIBLE);
                            bind(R.id.tips2).setVisibility(View.VISIBLE);
                        }
                        chronometer.setText(BasisTimesUtils.getDate(leftTime));
                    }
                });
                timer.start();
            }
        }
        ViewPagerIndicator pagerIndicator = bind(R.id.show_pagerTab);
        pagerIndicator.setViewPager(pager);

        bind(R.id.btRequest).setOnClickListener((View view)-> {
            // The confirmation dialog opens only when isVip(true, 1) returns true.
            boolean isValid = isVip(true,1);
            if( isValid ) {
                DialogManager.showOKCancelDialog(getActivity(), "Do you need to use one popularize now?",
                        "Be a top profile in your area for 24 hours to get more matches",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CircularProgressButton btRequest = (CircularProgressButton) view;
                                // Resetting to 0 before switching to indeterminate mode and
                                // setting 50 shows a spinning state while the request runs. 100
                                // marks success, and 0 returns the button to idle on failure.
                                btRequest.setProgress(0);
                                btRequest.setIndeterminateProgressMode(true);
                                btRequest.setProgress(50);
                                ApiManager.getInstance().usingBoost(getActivity(), (ResponseData data)-> {
                                    if (data.success) {
                                        UserInfo userInfo = SPUtil.getUserInfo();
                                        // The locally stored count is lowered here, so this page
                                        // and any listener of the boost broadcast see the new
                                        // value without another request.
                                        userInfo.boostnum -= 1;
                                        SPUtil.saveUserInfo(userInfo);
                                        btRequest.setProgress(100);
                                        Intent intent = new Intent(Constants.EVENT_BOOST_INFO_CHANGED);
                                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                                        showToast("Your profile is being popularized now.");
                                        // The countdown check above reads this saved start time
                                        // the next time the page opens.
                                        SPUtil.saveBoostTime(new Date().getTime()+"");
                                        getActivity().finish();
                                    } else {
                                        showToast(data.msg);
                                        btRequest.setProgress(0);
                                    }
                                });
                            }
                        }, null);
            }
        });
    }

    @Override
    protected void registerBroadcasts(){
        super.registerBroadcasts();
        // Registered with the local broadcast manager, so only broadcasts sent inside the app
        // refresh the count.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProfileChangedReceiver, new IntentFilter(Constants.EVENT_PROFILE_INFO_CHANGED));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProfileChangedReceiver);
    }

    private BroadcastReceiver mProfileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBoostInfo();
        }
    };

    /**
     * Reads the boost count from the stored user info, so it shows whatever was last saved there.
     * The button label changes only when isVip(false, 1) returns true.
     */
    private void updateBoostInfo(){
        TextView boostInfo = bind(R.id.boost_count);
        boostInfo.setText(SPUtil.getUserInfo().boostnum+"");
        boolean isValid = isVip(false,1);
        if( isValid ) {
            CircularProgressButton btRequest = (CircularProgressButton) bind(R.id.btRequest);
            btRequest.setText("USE POPULARIZE NOW");
            btRequest.setIdleText("USE POPULARIZE NOW");
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.popularize_your_profile;
    }

    /**
     * Pager adapter that keeps one inflated page view per image for its whole life and reuses it
     * each time the page is shown.
     */
    public class  PopularizeImageAdapter extends PagerAdapter {
        private Context context;
        private List<Integer> list;
        private List<View> viewList ;

        public PopularizeImageAdapter(Context context, List<Integer> list) {
            viewList = new ArrayList<>();
            this.context = context;
            this.list = list;
            createViews();
        }

        /**
         * Inflates one view per image up front, so getCount matches the number of images given.
         */
        private void createViews(){
            for (int i = 0; i < list.size() ; i++) {
                View v = View.inflate(context, R.layout.item_page_image, null);
                viewList.add(v);
            }
        }

        public void bindData(View view, Integer imgResId){
            ((ImageView)view.findViewById(R.id.img)).setImageResource(imgResId);
        }
        @Override
        public int getCount() {
            return viewList.size();
        }

        /**
         * Adds the prebuilt view for this position, sets its image and returns the view itself as
         * the page key, which isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            bindData(viewList.get(position),list.get(position));
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removal failures are caught and logged so the pager can keep going.
            try {
                container.removeView(viewList.get(position));
            } catch (Exception e) {
                Logger.i("ProfileImageAdapter", "current page count is less then previous count");
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
