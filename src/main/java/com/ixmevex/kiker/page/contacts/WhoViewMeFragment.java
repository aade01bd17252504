/*
 * Shows a paged list of the people who viewed the current user's profile, with pull-to-refresh and
 * load-more. lazyLoad builds a fresh adapter, shows any cached copy of the first page, and
 * requests page 1 from the server. Each load goes through fetchData: page 1 replaces the adapter's
 * rows and is cached under the user ID, later pages are appended, and pageNum advances only after
 * a full page. The empty-list and no-network states share one overlay view. initView must bind the
 * views before it calls lazyLoad, because lazyLoad and fetchData use them directly.
 */
package com.ixmevex.kiker.page.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.LazyBaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.NetUtil;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class WhoViewMeFragment extends LazyBaseFragment {

    View fl;
    View empty;
    RecyclerView rcvLive;
    WhoViewedMeAdapter whoViewedMeAdapter;
    SmartRefreshLayout refersh;
    /**
     * Next page to request. It starts at 1, refresh resets it to 1, and fetchData raises it only
     * after a full page arrives.
     */
    protected int pageNum = 1;
    /**
     * Also the full-page threshold: a reply with at least this many rows means more pages may
     * follow.
     */
    protected int pageSize = 20;
    private boolean isPrepared; //页面是否初始化完毕
    private boolean mHasLoadedOnce;//页面是否加载过一次
    TopBar topBar;
    /**
     * Restarts from page 1 with pull-to-refresh turned off while this load is in flight;
     * fetchData's callback turns it back on.
     */
    public void setRefersh() {
        pageNum = 1;
        refersh.setEnableRefresh(false);//加载时禁止刷新
        fetchData();
    }

    /**
     * Handed to each new adapter in lazyLoad; the adapter calls viewed() when a row marked new is
     * opened.
     */
    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;
    public final static WhoViewMeFragment newInstance( ) {
        return new WhoViewMeFragment( );
    }
    public WhoViewMeFragment(){

    }

    /**
     * Fluent setter that must run before lazyLoad, since lazyLoad copies this field into the
     * adapter it creates; a later call does not reach an existing adapter.
     */
    public WhoViewMeFragment buildViewListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener){
        this.notifyViewNewLookListener=notifyViewNewLookListener;
        return   this ;
    }

    @Override
    public void lazyLoad() {

        mHasLoadedOnce = true;
        // Each showing builds a new adapter, so it starts again from page 1.
        pageNum = 1;
        showEmptyView(false);
        // Span count 1 gives a single-column list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcvLive.setLayoutManager(gridLayoutManager);
        whoViewedMeAdapter = new WhoViewedMeAdapter(getActivity(), new ArrayList<CardEntity>());
        rcvLive.setAdapter(whoViewedMeAdapter);
        whoViewedMeAdapter.setNotifyViewNewLookListener(notifyViewNewLookListener);//设置监听器

        whoViewedMeAdapter.setOnItemClickListener((view, position) -> {
            CardEntity cardEntity = whoViewedMeAdapter.getData().get(position);
        });

        // The cached copy gives the list something to show while the network request for page 1 is
        // pending.
        loadCacheData() ;
        fetchData();

        refersh.setEnableRefresh(true);//支持下拉刷新
        refersh.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            fetchData();
        });
        // Load-more leaves pageNum alone, so it requests the page fetchData last advanced to.
        refersh.setOnLoadMoreListener(refreshLayout -> fetchData());
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;
        rcvLive = bind(R.id.rcv_view_list);
        refersh = bind(R.id.refersh);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);
        // Reload retries the current pageNum rather than resetting to page 1.
        bind(R.id.reload).setOnClickListener(view -> fetchData());

        lazyLoad();

        // Detaches the root view from any parent it already has.
        ViewGroup parent = (ViewGroup) getRootView().getParent();
        if (parent != null) {
            parent.removeView(getRootView());
        }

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
    }

    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            // The key starts with the user ID so each account keeps its own cached list; fetchData
            // writes the same key.
            String cacheWhoViewMeList = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_who_view_me_list");
            if (TextUtils.isEmpty(cacheWhoViewMeList)) {
                return new ArrayList<CardEntity>();
            } else {
                return new Gson().fromJson(cacheWhoViewMeList, new TypeToken<List<CardEntity>>() {
                }.getType());
            }
        }, list -> {
            // An empty or missing cache, or rows the server has already sent, leave the adapter
            // untouched.
            if (!list.isEmpty() && whoViewedMeAdapter.getDatas().isEmpty()) {
                whoViewedMeAdapter.setDatas(list);
                whoViewedMeAdapter.notifyDataSetChanged();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "loadWhoViewMeCacheDataError:" + Log.getStackTraceString(throwable));
        });
    }

    /**
     * Issues one request for pageNum and pageSize, then updates the adapter, the paging state, the
     * overlays and the cache in the callback.
     */
    protected void fetchData() {
        showNoNetworkView(false);
        showEmptyView(false);

        ApiManager.getInstance().whoViewedMe(getActivity(), pageNum + "", pageSize + "", data -> {
            // Pull-to-refresh, turned off by setRefersh, comes back once the load has answered.
            refersh.setEnableRefresh(true);
            if (data.success) {
                // The reply payload is turned back into JSON text and parsed as a list of cards.
                List<CardEntity> list = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // An empty later page leaves the rows already shown, so only page 1 can be empty.
                if (list.size() > 0 || pageNum > 1) {
                    showEmptyView(false);
                } else {
                    showEmptyView(true);
                }

                // Computed before pageNum can be raised below. For example, a full first page of
                // 20 rows sets pageNum to 2 at the next step, but isSaveCache is already true.
                // Only a non-empty page 1 is cached.
                boolean isSaveCache = pageNum == 1 && !list.isEmpty();
                if (pageNum == 1) {
                    whoViewedMeAdapter.getDatas().clear();
                }
                whoViewedMeAdapter.getDatas().addAll(list);
                // With pageSize 20, a reply of 20 rows moves pageNum from 1 to 2 and keeps
                // load-more open. A reply of 7 rows leaves pageNum unchanged and marks the list as
                // having no more data.
                if (list.size() >= pageSize) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);//无更多数据
                    refersh.finishLoadMoreWithNoMoreData();
                }
                whoViewedMeAdapter.notifyDataSetChanged();
                refersh.finishRefresh();//传入false表示刷新失败
                if (isSaveCache) {
                    // Stores only this reply's rows, which is page 1, so the cache never holds
                    // appended pages.
                    ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_who_view_me_list", new Gson().toJson(list));
                }
            } else {
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                // On failure, the network check decides between the no-network overlay and the
                // server's message as a toast.
                if (!NetUtil.isNetworkAvailable(getActivity())) {
                    showNoNetworkView(true);
                } else {
                    showToast(data.msg);
                }
            }
        });
    }

    /**
     * Both overlay methods share the `empty` container and choose which child layout is visible;
     * passing false to either hides the whole container.
     */
    protected void showNoNetworkView(boolean shown) {
        if (shown) {
            bind(R.id.network_relative).setVisibility(View.VISIBLE);
            bind(R.id.empty_relative).setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    protected void showEmptyView(boolean isEmpty) {
        if (isEmpty) {
            bind(R.id.empty_title).setVisibility(View.GONE);
            bind(R.id.network_relative).setVisibility(View.GONE);
            bind(R.id.empty_relative).setVisibility(View.VISIBLE);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNetworkDisconnected() {
        showNoNetworkView(true);
    }

    @Override
    protected void onNetworkConnected() {
        // After reconnecting, the overlay is removed only if there is no adapter yet or it already
        // has rows; with an empty list it stays until the user reloads.
        if (whoViewedMeAdapter == null || !whoViewedMeAdapter.getDatas().isEmpty()) {
            showNoNetworkView(false);
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_who_view_me;
    }
}
