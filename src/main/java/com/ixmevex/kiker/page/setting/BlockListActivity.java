/*
 * Shows the user's block list as a paged, single-column list. initView finds the views, sets
 * isPrepared and calls lazyLoad, which runs at most once to set up the adapter, request the first
 * page and attach the refresh and load-more listeners. fetchData and those listeners share
 * pageNum: results for page 1 replace the adapter data and decide whether the empty view shows,
 * while later pages are appended. pageNum advances only when a full page arrives, so a short page
 * ends paging.
 */
package com.ixmevex.kiker.page.setting;

import android.os.Bundle;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.contacts.BlockListAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class BlockListActivity extends BaseActivity {

    RecyclerView recyclerView;
    SmartRefreshLayout refersh;
    BlockListAdapter blockListAdapter;
    View fl ;
    /**
     * 页码
     */
    protected int pageNum = 1;
    /**
     * 每页显示条数
     */
    protected int pageSize = 20;

    public static final BlockListActivity newInstance() {
        return new BlockListActivity();
    }

    /**
     * Guards lazyLoad: it does nothing until initView has bound the views, and nothing after its
     * first run.
     */
    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    NestedScrollView empty;

    public void lazyLoad() {
        if (!isPrepared || mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        empty.setVisibility(View.GONE);
        // A span count of 1 gives a plain vertical list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(mLayoutManager);
        blockListAdapter = new BlockListAdapter(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(blockListAdapter);
        fetchData();
        // Pull-to-refresh is turned off, so in practice only load-more calls fetchData after the
        // first page; the refresh listener would restart from page 1.
        refersh.setEnableRefresh(false);
        refersh.setOnRefreshListener(layout -> {
            pageNum = 1;
            fetchData();
        });
        refersh.setOnLoadMoreListener(layout -> fetchData());
    }

    protected void fetchData() {
        // Page number and page size are sent as strings built from the current fields.
        ApiManager.getInstance().getblacklist(getActivity(), "" + pageNum, "" + pageSize, new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(ResponseData back) {
                    if (back.success) {
                        Gson gson = new Gson();
                        // back.data is turned back into JSON text and parsed as a list of
                        // CardEntity.
                        List<CardEntity> list = gson.fromJson(back.data.toString(), new TypeToken<List<CardEntity>>() {
                        }.getType());
                        // Only the first page clears old rows and decides whether the empty view
                        // shows, so an empty later page leaves the list as it is.
                        if (pageNum == 1) {
                            if (list.size() > 0) {
                                empty.setVisibility(View.GONE);
                            } else {
                                empty.setVisibility(View.VISIBLE);
                            }
                            blockListAdapter.getDatas().clear();
                        }
                        blockListAdapter.getDatas().addAll(list);

                        // With pageSize 20, a page of 20 items moves pageNum from 1 to 2 and keeps
                        // load-more on. A page of 7 leaves pageNum unchanged and marks that no
                        // more data is available.
                        if (list.size() >= pageSize) {
                            pageNum+=1;
                            refersh.finishLoadMore(true);
                            refersh.setNoMoreData(false);
                        } else {
                            refersh.finishLoadMore(false);
                            refersh.setNoMoreData(true);
                            refersh.finishLoadMoreWithNoMoreData();
                        }

                        blockListAdapter.notifyDataSetChanged();
                        refersh.finishRefresh();
                    } else {
                        // On failure pageNum is left unchanged, so the next load-more asks for the
                        // same page again.
                        refersh.finishRefresh(false);
                        refersh.finishLoadMore(false);
                        showToast(back.msg);
                    }
            }
        });

    }


    @Override
    public void initView(Bundle savedInstanceState) {
        // Must be set before lazyLoad runs below, otherwise it returns without loading.
        isPrepared = true;
        recyclerView = bind(R.id.rcv_view_list);
        refersh = bind(R.id.refersh);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        lazyLoad();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.block_list;
    }
}
