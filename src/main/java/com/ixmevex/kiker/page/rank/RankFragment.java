/*
 * Shows the ranking list as pages fetched by ApiManager.rankList, with pull-to-refresh and
 * load-more. initView binds the views and calls lazyLoad, which runs once. lazyLoad builds the
 * adapter, shows the cached static list, then requests page 1. pageNum is shared by every path.
 * Refresh and the boost-changed broadcast reset it to 1, and each successful non-empty page
 * advances it. The underlined tips link opens CommonActivity on the rank detail page.
 */
package com.ixmevex.kiker.page.rank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class RankFragment extends BaseFragment {
    /**
     * Number of the next page to request, sent to the server as a string.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    /**
     * Static, so it outlives the fragment. lazyLoad shows the last fetched first page at once,
     * before the network reply.
     */
    public static List<CardEntity> cardEntities = new ArrayList<>();
    RankAdapter cardsAdapter;
    NestedScrollView empty;

    RecyclerView rcvLive;
    SmartRefreshLayout refersh;
    View fl;
    /**
     * Set by the first full run of lazyLoad so later calls do nothing.
     */
    private boolean mHasLoadedOnce;
    /**
     * Set in initView once the views exist; lazyLoad needs them.
     */
    private boolean isPrepared;


    /**
     * Reloads the list from page 1.
     */
    private BroadcastReceiver mRankChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pageNum = 1;
            rankList();
        }
    };

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // Registered on the local broadcast manager, so only in-app EVENT_BOOST_INFO_CHANGED
        // broadcasts trigger a reload.
        IntentFilter intentFilter = new IntentFilter(Constants.EVENT_BOOST_INFO_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRankChangedReceiver, intentFilter);
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRankChangedReceiver);
    }


    public void lazyLoad() {
        if (!isPrepared || mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        empty.setVisibility(View.GONE);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcvLive.setLayoutManager(gridLayoutManager);
        cardsAdapter = new RankAdapter(getActivity(), new ArrayList<>());
        rcvLive.setAdapter(cardsAdapter);
        // The cached list from the last page-1 reply is shown at once. It stays until rankList
        // replaces it.
        cardsAdapter.setDatas(cardEntities);
        cardsAdapter.notifyDataSetChanged();
        cardsAdapter.setOnItemClickListener((view, position) -> {
            CardEntity cardEntity = cardsAdapter.getData().get(position);
        });
        refersh.setEnableRefresh(true);
        refersh.setOnRefreshListener(refreshlayout -> {
            pageNum = 1;
            rankList();
        });
        // Load-more keeps pageNum as it is, so it requests the page after the last one loaded.
        refersh.setOnLoadMoreListener(refreshLayout -> rankList());
        rankList();
    }

    private void rankList() {
        ApiManager.getInstance().rankList(getActivity(), pageNum + "", data -> {
            // Both indicators are stopped because the same callback serves refresh and load-more.
            // Load-more is left enabled unless a later page comes back empty.
            refersh.finishRefresh(true);
            refersh.finishLoadMore(true);
            refersh.setNoMoreData(false);
            if (data.success) {
                // The reply's data is turned back into a JSON string and parsed into a list of
                // CardEntity.
                List<CardEntity> cardEntities = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // An empty later page leaves the list as it is and ends loading more.
                if (cardEntities.isEmpty() && pageNum > 1) {
                    refersh.setNoMoreData(true);
                    return;
                }
                // Page 1 replaces the adapter contents and the shared static list; later pages are
                // appended to the adapter's rows.
                if (pageNum == 1) {
                    cardsAdapter.setDatas(cardEntities);
                    RankFragment.cardEntities = cardEntities;
                } else {
                    cardsAdapter.getDatas().addAll(cardEntities);
                }
                // After page 1 loads, pageNum becomes 2, so the next load-more sends "2".
                pageNum = pageNum + 1;
                cardsAdapter.notifyDataSetChanged();
            } else {
                // A failed request leaves pageNum unchanged, so the next attempt asks for the same
                // page again.
                showToast(data.msg);
            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_rank;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;
        rcvLive = bind(R.id.rcv_live);
        refersh = bind(R.id.refersh);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);
        bind(R.id.tips).setVisibility(View.VISIBLE);
        bind(R.id.tips).setOnClickListener((view) -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_RANK_DETAIL);
            lunchActivity(CommonActivity.class, bundle);
        });
        TextView tips = bind(R.id.tips);
        TextPaint tp = tips.getPaint();
        // Underlines the tips text so it reads as a link.
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Called after isPrepared is set and all views are bound, so lazyLoad gets past its guard
        // on this first call.
        lazyLoad();
    }

}
