/*
 * Shows the cards of people the current user liked, using the parent fragment's views, adapter,
 * paging fields and refresh layout but fetching page by page. loadCacheData reads the last saved
 * first page for this user in the background and shows it only if nothing is shown yet. fetchData
 * requests pageNum and pageSize, clears the rows on page 1 and appends later pages. It advances
 * pageNum only on a full page and saves a non-empty first page back to the per-user cache key.
 */
package com.ixmevex.kiker.page.contacts;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.NetUtil;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

/*Like对应的卡片页*/
public class WhoILikedFragment extends WhoViewMeFragment {
    /**
     * Calls the parent first so its panel visibility is set, then swaps in this page's message.
     */
    @Override
    protected void showEmptyView(boolean isEmpty) {
        super.showEmptyView(isEmpty);
        TextView text = bind(R.id.empty_content);
        text.setText("You didn't like anyone Go to Discover or Search page and like someone");
    }

    @Override
    protected void loadCacheData() {
        // The read and the Gson parse run on a background task; failures are only logged, leaving
        // the list as it was.
        AsyncTaskUtils.doAsync(() -> {
            String results = ACache.get(getActivity()).getAsString(SPUtil.getUserID()+ "_cache_who_i_like_list");
            List<CardEntity> list = new ArrayList<>();
            if(!TextUtils.isEmpty(results)){
                list = new Gson().fromJson(results, new TypeToken<List<CardEntity>>() {
                }.getType());
            }
            return list;
        }, cached -> {
            // An empty or missing cache, or cards the server has already sent, keep whatever the
            // adapter already shows.
            if(!cached.isEmpty() && whoViewedMeAdapter.getDatas().isEmpty()){
                whoViewedMeAdapter.setDatas(cached);
                whoViewedMeAdapter.notifyDataSetChanged();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "loadWhoILikeCacheDataError:" + Log.getStackTraceString(throwable));
        });
    }

    @Override
    protected void fetchData() {
        showEmptyView(false);
        showNoNetworkView(false);
        // Page number and size are sent as strings; pageNum is not reset here, so the caller
        // decides whether this is a refresh or a load-more.
        ApiManager.getInstance().getILikeCardsList(getActivity(), pageNum + "", pageSize + "", data -> {
                    // Pull-to-refresh, turned off by setRefersh, comes back once the load has answered.
                    refersh.setEnableRefresh(true);
                    if (data.success) {
                        List<CardEntity> cardList = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                        }.getType());
                        // An empty later page leaves the rows already shown, so only page 1 can be empty.
                        if (cardList.size() > 0 || pageNum > 1) {
                            showEmptyView(false);
                        } else {
                            showEmptyView(true);
                        }
                        // Taken before clearing, so only a non-empty first page replaces the cache
                        // and an empty reply keeps the previous copy.
                        boolean bOverwrite = (pageNum == 1 && !cardList.isEmpty());
                        if (pageNum == 1) {
                            whoViewedMeAdapter.getDatas().clear();
                        }
                        whoViewedMeAdapter.getDatas().addAll(cardList);
                        // Example with pageSize 20: 20 cards on page 1 move pageNum to 2 and keep
                        // load-more open; 12 cards end paging and show no more data.
                        if (cardList.size() >= pageSize) {
                            pageNum++;
                            refersh.finishLoadMore(true);
                            refersh.setNoMoreData(false);
                        } else {//不足一页,显示没有更多数据
                            refersh.finishLoadMore(false);
                            refersh.setNoMoreData(true);
                            refersh.finishLoadMoreWithNoMoreData();
                        }
                        refersh.finishRefresh();
                        whoViewedMeAdapter.notifyDataSetChanged();
                        if (bOverwrite) {
                            ACache cache = ACache.get(getActivity());
                            Gson gson = new Gson();
                            cache.put(SPUtil.getUserID()+ "_cache_who_i_like_list", gson.toJson(cardList));
                        }
                    } else {
                        // A failed reply ends both spinners as failed, then shows the offline
                        // panel if there is no network, or the server message otherwise.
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
}
