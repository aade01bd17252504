/*
 * Shows a paged list of the users who liked a moment. initView binds the views and calls lazyLoad,
 * which builds a one-column grid with its adapter, requests the first page and registers the
 * load-more listener. fetchData reads the moment id from the launching intent and requests page
 * pageNum of size pageSize. It replaces the list on page 1 and appends to it otherwise. pageNum
 * advances only after a full page arrives.
 */
package com.ixmevex.kiker.page.moment;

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
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.LikeMoment;
import com.ixmevex.kiker.http.ApiManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class MomentLikeListActivity extends BaseActivity {

    RecyclerView recyclerView;
    SmartRefreshLayout refersh;
    View fl;
    NestedScrollView empty;
    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    public static final MomentLikeListActivity newInstance() {
        return new MomentLikeListActivity();
    }

    public void lazyLoad() {
        // Runs its body at most once, and only after initView has set isPrepared.
        if (!isPrepared || mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        empty.setVisibility(View.GONE);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        likeListAdapter = new MomentLikeListAdapter(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(likeListAdapter);

        fetchData();

        // Pull-to-refresh is switched off, so loading is driven by load-more. The refresh listener
        // below would restart from page 1.
        refersh.setEnableRefresh(false);

        refersh.setOnRefreshListener(refreshlayout -> {
            pageNum = 1;
            fetchData();
        });
        refersh.setOnLoadMoreListener(refreshlayout -> {
            fetchData();
        });
    }

    MomentLikeListAdapter likeListAdapter;

    /**
     * Number of the next page to request, starting at 1.
     */
    protected int pageNum = 1;
    protected int pageSize = 20;

    protected void fetchData() {
       // The intent must carry extras holding the moment id under DATA_KEY. With no extras at all,
       // getExtras returns null and this line throws.
       String momentId=getIntent().getExtras().getString(Constants.DATA_KEY);
        ApiManager.getInstance().queryLikesMoment(getActivity(),
                momentId,
                "" + pageNum,
                "" + pageSize,
                data -> {
                    if (data.success) {
                        List<LikeMoment> likes = new Gson().fromJson(data.data.toString(),
                                new TypeToken<List<LikeMoment>>() {
                                }.getType());
                        // Page 1 replaces the list, and later pages append to it. An empty page 1
                        // shows the empty view.
                        if (pageNum == 1) {
                            if (likes.size() > 0) {
                                empty.setVisibility(View.GONE);
                            } else {
                                empty.setVisibility(View.VISIBLE);
                            }
                            likeListAdapter.getDatas().clear();
                        }

                        likeListAdapter.getDatas().addAll(likes);

                        // A full page means more may follow. With pageSize 20, 20 results move to
                        // page 2, while 7 results mark the end. If the total is exactly 20, the
                        // next request returns an empty page, and only then does loading end.
                        if (likes.size() >= pageSize) {
                            pageNum++;
                            refersh.finishLoadMore(true);
                            refersh.setNoMoreData(false);
                        } else {
                            refersh.finishLoadMore(false);
                            refersh.setNoMoreData(true);
                            refersh.finishLoadMoreWithNoMoreData();
                        }
                        likeListAdapter.notifyDataSetChanged();
                        refersh.finishRefresh();
                    } else {
                        refersh.finishRefresh(false);
                        refersh.finishLoadMore(false);
                        showToast(data.msg);
                    }
                }
        );
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Set before lazyLoad so that its guard lets the first load through.
        isPrepared = true;
        recyclerView = bind(R.id.rcv_view_list);
        refersh = bind(R.id.refersh);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);

        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                MomentLikeListActivity.this.finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        lazyLoad();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.moment_like_list;
    }
}
