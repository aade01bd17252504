/*
 * Shows a home screen with a paged grid of recommended cards and a four-column strip of popular
 * members. Both lists are first filled from a per-user disk cache and then from the server.
 * initView binds the views, wires the filter, reload and layout-switch clicks, builds a
 * FilterManager whose change callback restarts from page one, and then calls lazyLoad. lazyLoad
 * creates both adapters before any cache or network load, so every later callback can rely on
 * them. pageNum is shared by pull-to-refresh, load-more, reload and filter changes: it is reset to
 * 1 to restart, and advanced only after a full page arrives.
 */
package com.ixmevex.kiker.page.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.LazyBaseFragment;
import com.ixmevex.kiker.baseui.widget.CommonRecyclerView;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.common.CountryCodeChooseActivity;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.NetUtil;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class HomeFragment extends LazyBaseFragment {
    ImageView menu;
    View filter;
    SmartRefreshLayout refersh;
    CommonRecyclerView rcvLive;
    CardsStackAdapter cardsAdapter;
    View fl;
    FilterManager filterManager;

    /**
     * Set by initView; until then lazyLoad returns at once, so the view fields it uses are bound
     * first.
     */
    private boolean isPrepared;
    /**
     * Makes the body of lazyLoad run at most once for this fragment instance.
     */
    private boolean mHasLoadedOnce;
    /**
     * Page sent with the next recommend request; page 1 replaces the list instead of appending to
     * it.
     */
    private int pageNum = 1;
    /**
     * A response with at least this many items means another page may follow.
     */
    private int pageSize = 20;
    /**
     * Either 2 (grid) or 1 (single column); switchMenuGirdLayout sets it and the span lookup reads
     * it.
     */
    private int currentSpanCount = 2;
    RecyclerView recentlyListView;
    PopularMemberAdapter popularMemberAdapter;
    /**
     * Full popular list from the last successful response, not just the four shown; it is handed
     * to the view-all screen.
     */
    private List<CardEntity> popularCacheList = new ArrayList<>();

    /**
     * Restarts the recommend list from page one, so the response clears the adapter instead of
     * appending.
     */
    public void setRefersh() {
        this.pageNum = 1;
        initRecommendData();
    }

    public static final HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Only VIP_BANNER_ITEM rows take more than one span: 2 in two-column mode, so the banner fills
     * the row, and 1 in single-column mode; every other row takes 1.
     */
    private void setSpanSizeLookup(GridLayoutManager layoutManager){
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the cardsAdapter field at lookup time, so it uses whichever adapter is
                // current.
                int type = cardsAdapter.getItemViewType(position);
                if(type==CardsStackAdapter.VIP_BANNER_ITEM){
                    if(currentSpanCount==2){
                        return 2;
                    }else  if(currentSpanCount==1){
                        return 1;
                    }else{
                        return  1;
                    }
                }else{
                    return 1;
                }
            }
        });
    }
    @Override
    public void lazyLoad() {
        // Runs only after initView has bound the views, only while visible, and only once.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }

        // Set before the work starts, so a second call made while setting up returns early.
        mHasLoadedOnce = true;

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), currentSpanCount);
        rcvLive.setLayoutManager(layoutManager);
        setSpanSizeLookup(layoutManager);
        // The adapter starts empty; the cache reader and the first network page fill it later.
        rcvLive.setAdapter(cardsAdapter = new CardsStackAdapter(getActivity(), new ArrayList<>()));
        cardsAdapter.setOnItemClickListener((view, position) -> {
            CardEntity entity = cardsAdapter.getData().get(position);
        });
        // Four columns to match the four-item cap applied in onPopularMembersLoaded.
        GridLayoutManager popularLayoutManager = new GridLayoutManager(getActivity(), 4);
        recentlyListView.setLayoutManager(popularLayoutManager);
        recentlyListView.setAdapter(popularMemberAdapter = new PopularMemberAdapter(getActivity(), new ArrayList<>()));

        // 加载缓存数据
        loadCacheData();

        // Runs alongside the cache reads; the cache callbacks only fill an adapter that is still
        // empty, so they never overwrite server data that arrived first.
        initRecommendData();

        refersh.setEnableRefresh(true);
        refersh.setOnRefreshListener(refreshlLayout -> {
            // Refresh retries the popular strip only when it is still empty, e.g. after a failed
            // first fetch with no cache.
            if (popularMemberAdapter.getDatas().isEmpty()) {
                loadPopularMembers();
            }
            pageNum = 1;
            initRecommendData();
        });
        // Load-more sends the current pageNum, which the last full page has already advanced.
        refersh.setOnLoadMoreListener(refreshlLayout -> {
            initRecommendData();
        });
        // The home strip always asks for page "1".
        loadPopularMembers();
    }

    /**
     * Reads both cached JSON lists off the main thread. Keys are the user ID plus a suffix, so
     * accounts do not share a cache. A missing or empty entry gives an empty list and leaves the
     * adapter untouched, and so does a list the server has already filled. Parse errors are only
     * logged.
     */
    private void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            String cacheRecommends = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_recommend_list");
            return TextUtils.isEmpty(cacheRecommends) ? new ArrayList<CardEntity>() : new Gson().<List<CardEntity>>fromJson(cacheRecommends, new TypeToken<List<CardEntity>>() {
            }.getType());
        }, datas -> {
            // The progress bar is hidden only when cached cards are actually shown.
            if (!datas.isEmpty() && cardsAdapter.getDatas().isEmpty()) {
                bind(R.id.progressbar).setVisibility(View.GONE);
                cardsAdapter.setDatas(datas);
                cardsAdapter.notifyDataSetChanged();
            }
        }, error -> {
            error.printStackTrace();
            Logger.e(TAG, "loadRecommendsCacheDataError:" + Log.getStackTraceString(error));
        });

        AsyncTaskUtils.doAsync(() -> {
            String cachePopular = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_popular_list");
            return TextUtils.isEmpty(cachePopular) ? new ArrayList<CardEntity>() : new Gson().<List<CardEntity>>fromJson(cachePopular, new TypeToken<List<CardEntity>>() {
            }.getType());
        }, datas -> {
            if (!datas.isEmpty() && popularMemberAdapter.getDatas().isEmpty()) {
                popularMemberAdapter.setDatas(datas);
                popularMemberAdapter.notifyDataSetChanged();
            }
        }, error -> {
            error.printStackTrace();
            Logger.e(TAG, "loadPopularCacheDataError:" + Log.getStackTraceString(error));
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_home;
    }

    /**
     * On success, parses the list, keeps all of it for view-all, and shows and caches only the
     * first four. For example, 10 members gives popularCacheList 10 entries and the strip and
     * cache 4. On failure nothing changes.
     */
    private void onPopularMembersLoaded(ResponseData data) {
        if (data.success) {
            List<CardEntity> datas = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
            }.getType());
            popularCacheList = datas;
            if (datas.size() > 4) {
                datas = datas.subList(0, 4);
            }
            popularMemberAdapter.setDatas(datas);
            popularMemberAdapter.notifyDataSetChanged();

            // The four-item sublist is copied into a plain ArrayList before it is serialized.
            ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_popular_list", new Gson().toJson(new ArrayList<>(datas)));
        }
    }

    /**
     * The menu's tag holds the current mode; a null tag counts as false, so the first tap switches
     * to single column. Each switch builds a new GridLayoutManager and attaches the span lookup
     * again.
     */
    private void switchMenuGirdLayout() {
        Boolean status = (Boolean) menu.getTag();
        if (status == null) {
            status = false;
        }
        status = !status;
        menu.setTag(status);

        GridLayoutManager gridLayoutManager = null;
        if (status) {
            cardsAdapter.setItemHeightStyle(CardsStackAdapter.ViewMode.Recommend);
            menu.setImageResource(R.mipmap.switch_menu);
            // Set before the manager is built, so the span lookup gives the banner one span in
            // single-column mode.
            currentSpanCount=1;
            gridLayoutManager  = new GridLayoutManager(getActivity(), currentSpanCount);
        }else {
            cardsAdapter.setItemHeightStyle(CardsStackAdapter.ViewMode.Normal);
            menu.setImageResource(R.mipmap.switch_menu_multi);
            currentSpanCount=2;
            gridLayoutManager  = new GridLayoutManager(getActivity(), currentSpanCount);
        }
        rcvLive.setLayoutManager(gridLayoutManager);
        setSpanSizeLookup(gridLayoutManager);
        cardsAdapter.notifyDataSetChanged();
    }

    /**
     * Labels the filter from its params: seeking "1" gives Male, "2" gives Female, anything else
     * gives both. For example, seeking "2" with ages 18 and 30 shows "Female, 18~30". Then it
     * requests the current pageNum with the same params.
     */
    private void initRecommendData() {
        bind(R.id.refersh).setVisibility(View.VISIBLE);
        Map<String, String> param = filterManager.getConditionParamData();
        TextView textView = bind(R.id.filter_label);
        String gender = param.get("seeking");
        String startage = param.get("startage");
        String endage = param.get("endage");
        if ("1".equals(gender)) {
            textView.setText("Male, " + startage + "~" + endage);
        } else if ("2".equals(gender)) {
            textView.setText("Female, " + startage + "~" + endage);
        } else {
            textView.setText("Male & Female, " + startage + "~" + endage);
        }
        ApiManager.getInstance().recommondsCardsList(getActivity(), "" + pageNum, "" + pageSize, param, data -> {
            // Any response hides the progress bar and the offline view.
            bind(R.id.progressbar).setVisibility(View.GONE);
            bind(R.id.network_relative).setVisibility(View.GONE);
            if (data.success) {
                JSONArray recommendsJson = (JSONArray) data.data;
                List<CardEntity> latestDatas = new Gson().fromJson(recommendsJson.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // An empty first page swaps in the empty view; later empty pages only end paging.
                if (pageNum == 1 && latestDatas.isEmpty()) {
                    showEmptyInfo();
                }
                // Only a non-empty first page is cached, so an empty result keeps the last good
                // cache.
                boolean shouldSaveCache = (pageNum == 1 && !latestDatas.isEmpty());
                if (pageNum == 1) {
                    cardsAdapter.getDatas().clear();
                }
                cardsAdapter.getDatas().addAll(latestDatas);
                // A non-empty first page for a non-VIP user gets an extra entry with userId "-1"
                // at its end.
                if (pageNum == 1 && !latestDatas.isEmpty() && !isVip(false)) {
                    CardEntity vipEntity = new CardEntity();
                    vipEntity.userId = "-1";
                    cardsAdapter.getDatas().add(vipEntity);
                }
                // A full page allows more: 20 of 20 moves pageNum from 1 to 2 and keeps load-more
                // open. 13 of 20 leaves pageNum unchanged and marks no more data.
                if (latestDatas.size() >= pageSize) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                refersh.finishRefresh(true);
                cardsAdapter.notifyDataSetChanged();
                if (shouldSaveCache) {
                    // Stores the raw server array, without the "-1" entry, under the same key
                    // loadCacheData reads.
                    ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_recommend_list", recommendsJson);
                }
            } else {
                // Both indicators close as failed and pageNum is unchanged, so the next attempt
                // asks for the same page.
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                // Online, the server message is shown; offline, the offline view with its reload
                // button is shown.
                if (NetUtil.isNetworkAvailable(getActivity())) {
                    showToast(data.msg);
                }else{
                    bind(R.id.network_relative).setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void loadPopularMembers() {
        ApiManager.getInstance().popularMemberList(getActivity(), "1", this::onPopularMembersLoaded);
    }

    /**
     * Hides the list and the offline view and hands the empty view to the recycler.
     */
    private void showEmptyInfo() {
        bind(R.id.refersh).setVisibility(View.GONE);
        bind(R.id.network_relative).setVisibility(View.GONE);
        rcvLive.setEmptyView(bind(R.id.empty_relative));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the country picker is forwarded, as a country name, to the
        // filter.
        if (resultCode == Activity.RESULT_OK && requestCode == CountryCodeChooseActivity.REQUEST_COUNTRY_CODE) {
            String countryName = data.getStringExtra(CountryCodeChooseActivity.COUNTRY_NAME_KEY);
            filterManager.countryChoose(countryName);
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Set first, so the lazyLoad call at the end of this method gets past its guard.
        isPrepared = true;
        rcvLive = bind(R.id.rcv_live);
        recentlyListView = bind(R.id.recently_members);
        refersh = bind(R.id.refersh);
        menu = bind(R.id.switch_menu);
        filter = bind(R.id.filter_slide);
        fl = bind(R.id.fl);

        TextView filterLabel = bind(R.id.filter_label);
        filterLabel.setOnClickListener(v -> showFilterLayout());

        View modify = bind(R.id.modify);
        modify.setOnClickListener(v -> showFilterLayout());

        bind(R.id.reload).setOnClickListener(v -> {
            bind(R.id.network_relative).setVisibility(View.GONE);
            initRecommendData();
        });

        View settingFilter = bind(R.id.setting_filter_btn);
        settingFilter.setOnClickListener(v -> showFilterLayout());
        menu.setOnClickListener(view -> switchMenuGirdLayout());

        // Must exist before lazyLoad runs, because initRecommendData reads its condition params.
        filterManager = new FilterManager(getContext());
        filterManager.setOnFilterSettingChangedLister(new FilterManager.OnFilterSettingChangedLister() {
            @Override
            public void filterChanged() {
                bind(R.id.refersh).setVisibility(View.VISIBLE);
                setRefersh();
            }

            @Override
            public boolean CheckVip() {
                return isVip(true);
            }

            @Override
            public void lunchCountrCodeUI() {
                // The country picker opens only when isVip(true) passes.
                if (!isVip(true)) {
                    return;
                }
                Intent intent = new Intent(getActivity(), CountryCodeChooseActivity.class);
                startActivityForResult(intent, CountryCodeChooseActivity.REQUEST_COUNTRY_CODE);
            }
        });
        filter.setOnClickListener(view -> showFilterLayout());

        bind(R.id.view_all).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // Passes the full popular list, not just the four shown; the cast needs it to be an
            // ArrayList.
            bundle.putParcelableArrayList(Constants.DATA_KEY, (ArrayList<? extends Parcelable>) popularCacheList);
            lunchActivity(PopularViewAllActivity.class, bundle);
        });

        // Called only after every view field and filterManager are set.
        lazyLoad();


        ViewGroup parent = (ViewGroup) getRootView().getParent();
        if (parent != null) {
            parent.removeView(getRootView());
        }
    }

    /**
     * Reloads the filter before showing it.
     */
    private void showFilterLayout() {
        filterManager.reload();
        filterManager.show();
    }

    @Override
    protected void onNetworkConnected() {

    }

    /**
     * onNetworkConnected does nothing, so the offline view stays until a reload or the next
     * response hides it.
     */
    @Override
    protected void onNetworkDisconnected() {
        bind(R.id.network_relative).setVisibility(View.VISIBLE);
    }
}
