/*
 * Shows the popular members in one column, with pull-to-refresh, paging, and a request button that
 * opens the popularize page. initView binds the views, sets the tips from isPopularized(false),
 * and calls lazyLoad. lazyLoad builds a CardsStackAdapter in Popular mode, seeds it from the list
 * in the intent, and starts the first fetch. pageNum is shared by refresh, load-more and the boost
 * receiver, and every successful non-empty response advances it.
 */
package com.ixmevex.kiker.page.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One-column list of popular members. It starts with the list passed from home and is then
 * replaced by the server's first page; later pages are appended. It reloads on the boost-changed
 * broadcast.
 */
public class PopularViewAllActivity extends BaseActivity {
    ImageView menu;
    SmartRefreshLayout refersh;
    RecyclerView rcvLive;
    CardsStackAdapter cardsAdapter;
    View fl;
    /**
     * Set in initView; until then lazyLoad returns at once.
     */
    private boolean isPrepared;
    /**
     * Makes the body of lazyLoad run at most once.
     */
    private boolean mHasLoadedOnce;
    /**
     * Page sent with the next request; page 1 replaces the adapter contents.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    NestedScrollView empty;

    /**
     * Any broadcast on the boost-changed action reloads from the first page.
     */
    private BroadcastReceiver mBoostChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pageNum = 1;
            loadPopularMembers();
        }
    };

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBoostChangedReceiver, new IntentFilter(Constants.EVENT_BOOST_INFO_CHANGED));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        // Unregisters the same receiver instance that registerBroadcasts added.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBoostChangedReceiver);
    }


    /**
     * Unlike the home fragment, there is no visibility check; it runs once, after initView.
     */
    public void lazyLoad() {
        if (!isPrepared || mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        empty.setVisibility(View.GONE);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        rcvLive.setLayoutManager(layoutManager);
        rcvLive.setAdapter(cardsAdapter = new CardsStackAdapter(getActivity(), new ArrayList<>()));
        cardsAdapter.setItemHeightStyle(CardsStackAdapter.ViewMode.Popular);
        // The intent must carry extras; if the list key is missing, the adapter starts with an
        // empty list.
        List<CardEntity> popularCacheList = getIntent().getExtras().getParcelableArrayList(Constants.DATA_KEY);
        cardsAdapter.setDatas(popularCacheList==null? new ArrayList<>() : popularCacheList);
        cardsAdapter.notifyDataSetChanged();
        cardsAdapter.setOnItemClickListener((view, position) -> {
            CardEntity entity = cardsAdapter.getData().get(position);
        });


        refersh.setEnableRefresh(true);
        refersh.setOnRefreshListener(refreshlLayout -> {
            pageNum = 1;
            loadPopularMembers();
        });
        refersh.setOnLoadMoreListener(refreshlLayout -> {
            loadPopularMembers();
        });
        // The first server page replaces the list seeded from the intent.
        loadPopularMembers();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_all_popular;
    }

    /**
     * A successful first page replaces the adapter contents and a later one is appended; either
     * moves pageNum on by one. An empty later page leaves both and ends loading more. A failure
     * leaves both as they are and shows the server message.
     */
    private void loadPopularMembers() {
        ApiManager.getInstance().popularMemberList(getActivity(), "" + pageNum, data -> {
            // Both indicators are closed and no-more-data is cleared on every response, success or
            // failure, then set again by an empty later page.
            refersh.finishRefresh(true);
            refersh.finishLoadMore(true);
            refersh.setNoMoreData(false);

            if (data.success) {
                List<CardEntity> recommends = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // Only a later page can stop paging. For example, an empty page 3 keeps pageNum 3
                // and the list as it was. An empty first page still clears the list and moves
                // pageNum to 2.
                if (recommends.isEmpty() && pageNum > 1) {
                    refersh.setNoMoreData(true);
                    return;
                }
                if (pageNum == 1) {
                    cardsAdapter.getDatas().clear();
                }
                cardsAdapter.getDatas().addAll(recommends);
                // Advances after any non-empty page, even a short one.
                pageNum++;
                cardsAdapter.notifyDataSetChanged();
            } else {
                showToast(data.msg);
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;
        rcvLive = bind(R.id.rcv_live);
        refersh = bind(R.id.refersh);
        menu = bind(R.id.switch_menu);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);
        TopBar topBar = bind(R.id.topBar);
        bind(R.id.tips).setVisibility(View.VISIBLE);
        bind(R.id.btRequest).setVisibility(View.VISIBLE);
        // The tips are hidden once isPopularized(false) is true; the request button stays visible.
        if(isPopularized(false)){
            bind(R.id.tips).setVisibility(View.GONE);
        }
        bind(R.id.btRequest).setOnClickListener(view -> {
            // Opens CommonActivity on its popularize page only when isPopularized(true) passes.
            if(isPopularized(true)) {
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_POPULARIZE);
                lunchActivity(CommonActivity.class, bundle);
            }
        });
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                // The left top-bar button closes this screen.
                finish();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        // Called after every view field is bound, so lazyLoad passes its guard.
        lazyLoad();
    }


}
