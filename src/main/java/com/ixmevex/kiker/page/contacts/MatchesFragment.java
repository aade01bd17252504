/*
 * Shows the user's matches with the parent fragment's views, adapter, paging fields and refresh
 * layout, adding a matches display mode, its own title and its own empty text. loadCacheData reads
 * the last saved list for the current user in the background and shows it only if the adapter is
 * still empty. fetchData asks the server for the whole list, replaces the rows and updates the
 * refresh footer. A non-empty reply is saved back under the same per-user key, so it feeds the
 * cache on the next start.
 */
package com.ixmevex.kiker.page.contacts;

import android.os.Bundle;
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

public class MatchesFragment extends WhoViewMeFragment {

    /**
     * Lets the parent set the panel visibility first, then replaces its message; the text view is
     * looked up again on every call.
     */
    @Override
    protected void showEmptyView(boolean isEmpty) {
        super.showEmptyView(isEmpty);
        TextView text = bind(R.id.empty_content);
        text.setText("You didn't like anyone Go to Discover or Search page and like someone");
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        topBar.setTitle("Matches");
        // The shared adapter renders this list in its matches mode instead of its default.
        whoViewedMeAdapter.setViewMode(WhoViewedMeAdapter.MATCHES_VIEW);
    }

    @Override
    protected void loadCacheData() {
        // The cache read and JSON parse run off the main thread; the second lambda gets the parsed
        // list when done and the third gets any failure, which is only logged so the screen keeps
        // whatever it had.
        AsyncTaskUtils.doAsync(() -> {
            // The key is the user id plus a fixed suffix, so each account reads only its own saved
            // matches.
            String results = ACache.get(getActivity()).getAsString(SPUtil.getUserID()+ "_cache_matches_list");
            List<CardEntity> list = new ArrayList<>();
            if(!TextUtils.isEmpty(results)){
                list = new Gson().fromJson(results, new TypeToken<List<CardEntity>>() {
                }.getType());
            }
            return list;
        }, cached -> {
            // An empty or missing cache, or matches the server has already sent, leave the adapter
            // untouched rather than clearing what is shown.
            if(!cached.isEmpty() && whoViewedMeAdapter.getDatas().isEmpty()){
                whoViewedMeAdapter.setDatas(cached);
                whoViewedMeAdapter.notifyDataSetChanged();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "loadMatchesCacheDataError:" + Log.getStackTraceString(throwable));
        });
    }

    @Override
    protected void fetchData() {
        showEmptyView(false);
        showNoNetworkView(false);
        // The request takes no page arguments and every reply is the whole list, so each one is
        // taken as page 1 and replaces the rows.
        pageNum = 1;
        ApiManager.getInstance().matchLikeEachOhterMemberList(getActivity(), data -> {
            // Pull-to-refresh, turned off by setRefersh, comes back once the load has answered.
            refersh.setEnableRefresh(true);
            if (data.success) {
                List<CardEntity> cardList = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                if (cardList.size() > 0) {
                    showEmptyView(false);
                } else {
                    showEmptyView(true);
                }
                // Taken before the rows change, so only a non-empty reply is saved and an empty
                // one leaves the last good cache in place.
                boolean bOverwrite = (pageNum == 1 && !cardList.isEmpty());
                if (pageNum == 1) {
                    whoViewedMeAdapter.getDatas().clear();
                }
                whoViewedMeAdapter.getDatas().addAll(cardList);
                // A reply at least a page long keeps load-more open; for example, with pageSize
                // 20, 20 matches raise pageNum to 2, while 7 close the footer with no more data.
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
                    cache.put(SPUtil.getUserID()+ "_cache_matches_list", gson.toJson(cardList));
                }
            } else {
                // A failed reply ends both the refresh and load-more spinners as failed; the
                // connectivity check then picks the offline panel when there is no network and the
                // server's message otherwise.
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                if (!NetUtil.isNetworkAvailable(getActivity())) {
                    showNoNetworkView(true);
                } else {
                    showToast(data.msg);
                }
            }
        });
    }
}
