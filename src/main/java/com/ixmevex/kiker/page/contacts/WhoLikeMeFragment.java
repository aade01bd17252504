/*
 * Shows the cards of people who liked the current user in a one-column grid with pull-to-refresh
 * and load-more. initView binds the views and calls lazyLoad, which builds the adapter, shows any
 * cached first page and starts the first request. Each reply replaces the rows on page 1 and
 * appends them otherwise, moves pageNum on a full page and caches a non-empty first page per user.
 * The empty and no-network panels share one container, toggled by each load and by network
 * callbacks.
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

/*别人喜欢自己的卡片页*/
public class WhoLikeMeFragment extends LazyBaseFragment {
    /**
     * Bound in initView and used by lazyLoad and by every reply, so they must be set before any
     * load starts.
     */
    RecyclerView rcvLive;
    SmartRefreshLayout refersh;
    LikeCardsAdapter cardsAdapter;
    View fl;
    View empty;
    /**
     * Next page to request, where 1 means the next reply replaces the rows; pull-to-refresh,
     * setRefersh and lazyLoad reset it, and only a full page raises it.
     */
    private int pageNum = 1;
    private int pageSize = 20;

    /**
     * Restarts from page 1 and turns pull-to-refresh off until the load has answered.
     */
    public void setRefersh() {
        pageNum = 1;
        refersh.setEnableRefresh(false);
        initRecommendData();
    }

    public static final WhoLikeMeFragment newInstance() {
        return new WhoLikeMeFragment();
    }

    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    /**
     * Returns this for chaining; the listener reaches the adapter only when lazyLoad builds it, so
     * set it before the view is created.
     */
    public WhoLikeMeFragment buildViewListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener = notifyViewNewLookListener;
        return this;
    }

    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    @Override
    public void lazyLoad() {
        // Each call builds a fresh adapter over an empty list and puts it on the RecyclerView, so
        // the rows start empty until the cache or the network fills them.
        mHasLoadedOnce = true;
        pageNum = 1;
        showEmptyView(false);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        rcvLive.setLayoutManager(layoutManager);
        cardsAdapter = new LikeCardsAdapter(getActivity(), new ArrayList<>());
        rcvLive.setAdapter(cardsAdapter);
        cardsAdapter.setNotifyViewNewLookListener(notifyViewNewLookListener);
        cardsAdapter.setOnItemClickListener((view, position) -> {
            CardEntity cardEntity = cardsAdapter.getData().get(position);
        });
        // The cache read and the first request run concurrently; the cache is applied only while
        // the adapter is still empty, so a reply that arrived first is not overwritten.
        loadCacheData();
        initRecommendData();
        refersh.setEnableRefresh(true);
        // Pull-to-refresh restarts at page 1; load-more calls the same method with the current
        // pageNum, which the last full page has already advanced.
        refersh.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            initRecommendData();
        });
        refersh.setOnLoadMoreListener(refreshLayout -> initRecommendData());
    }
    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            String results = ACache.get(getActivity()).getAsString(SPUtil.getUserID()+"_cache_who_like_me_list");
            List<CardEntity> list = new ArrayList<>();
            if(!TextUtils.isEmpty(results)){
                list = new Gson().fromJson(results, new TypeToken<List<CardEntity>>() {
                }.getType());
            }
            return list;
        }, cached -> {
            // An empty or missing cache, or cards the server has already sent, keep the adapter
            // contents as they are.
            if(!cached.isEmpty() && cardsAdapter.getDatas().isEmpty()){
                cardsAdapter.setDatas(cached);
                cardsAdapter.notifyDataSetChanged();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "loadWhoLikeMeCacheDataError:" + Log.getStackTraceString(throwable));
        });
    }
    private void initRecommendData() {
        showEmptyView(false);
        // Page values are sent as strings; every reply turns pull-to-refresh back on, undoing
        // setRefersh.
        ApiManager.getInstance().getLikeMeCardsList(getActivity(), pageNum + "", pageSize + "", data -> {
                    refersh.setEnableRefresh(true);
                    if (data.success) {
                        List<CardEntity> cardList = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                        }.getType());
                        // An empty later page leaves the cards already shown, so only page 1 can be empty.
                        if (cardList.size() > 0 || pageNum > 1) {
                            showEmptyView(false);
                        } else {
                            showEmptyView(true);
                        }
                        // Example: page 1 returns 20 cards, so bOverwrite is true, the rows are
                        // replaced, pageNum becomes 2 and load-more stays open; page 2 returns 5,
                        // which are appended, and paging ends with no more data.
                        boolean bOverwrite = (pageNum == 1 && !cardList.isEmpty());
                        if (pageNum == 1) {
                            cardsAdapter.getDatas().clear();
                        }
                        cardsAdapter.getDatas().addAll(cardList);
                        if (cardList.size() >= pageSize) {
                            pageNum++;
                            refersh.finishLoadMore(true);
                            refersh.setNoMoreData(false);
                        } else {//不足一页,显示没有更多数据
                            refersh.finishLoadMore(false);
                            refersh.setNoMoreData(true);
                            refersh.finishLoadMoreWithNoMoreData();
                        }
                        cardsAdapter.notifyDataSetChanged();
                        refersh.finishRefresh();
                        if (bOverwrite) {
                            ACache cache = ACache.get(getActivity());
                            Gson gson = new Gson();
                            cache.put(SPUtil.getUserID()+"_cache_who_like_me_list", gson.toJson(cardList));
                        }
                    } else {
                        // A failure ends both spinners as failed; with no network the offline
                        // panel shows, otherwise the server message is toasted.
                        refersh.finishRefresh(false);
                        refersh.finishLoadMore(false);
                        if (!NetUtil.isNetworkAvailable(getActivity())) {
                            showNoNetworkView(true);
                        } else {
                            showToast(data.msg);
                        }
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // cardsAdapter is null until lazyLoad runs, so a resume before that skips the redraw.
        if (cardsAdapter != null) {
            cardsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;
        rcvLive = bind(R.id.rcv_live);
        refersh = bind(R.id.refersh);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);
        // The reload button requests the current pageNum without resetting it; lazyLoad runs after
        // the binds because it uses rcvLive, refersh and empty.
        bind(R.id.reload).setOnClickListener(v -> initRecommendData());
        lazyLoad();
        // 首先判断该View是否已经有父View
        if (getRootView().getParent() != null) {
            ((ViewGroup) getRootView().getParent()).removeView(getRootView());
        }

        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View view) {
            }
        });
    }

    /**
     * Both panels live inside empty: showing this one hides the empty message, and hiding it hides
     * the whole container, including an empty message.
     */
    private void showNoNetworkView(boolean shown){
        if(shown){
            (bind(R.id.network_relative)).setVisibility(View.VISIBLE);
            (bind(R.id.empty_relative)).setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }else {
            empty.setVisibility(View.GONE);
        }
    }
    /**
     * The mirror of showNoNetworkView; each load first calls it with false, which also clears any
     * offline panel.
     */
    private void showEmptyView(boolean isEmpty) {
        if (isEmpty) {
            empty.setVisibility(View.VISIBLE);
            (bind(R.id.network_relative)).setVisibility(View.GONE);
            (bind(R.id.empty_relative)).setVisibility(View.VISIBLE);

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
        // Hides the offline panel only when there is no adapter yet or rows are shown; over an
        // empty list it stays until the next load starts.
        if((null == cardsAdapter) || !cardsAdapter.getDatas().isEmpty()) {
            showNoNetworkView(false);
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_like;
    }
}
