/*
 * Lists the comments of one moment and lets the user post new ones; the moment key comes from the
 * launching intent's extras under DATA_KEY. initView binds the views and calls lazyLoad, which
 * builds the adapter once and requests page one; each load-more requests the next page. A
 * successful post puts a locally built Comment at the top and sends
 * EVENT_MOMENT_COMMENT_INFO_CHANGED with the key, so the moment feed can raise that moment's
 * comment count.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.MyEditText;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.Comment;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.dalromex.api.LoginApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CommentsListActivity extends BaseActivity {
    RecyclerView recycler;
    SmartRefreshLayout refersh;
    TopBar topBar;
    private View emtyView;
    /**
     * Next page to request; it starts at 1 and moves on only when a full page comes back.
     */
    private int pageNum = 1;
    CommentItemAdapter mAdapter;
    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Going back to page 1 makes getData clear the list before it adds the new results.
     */
    public void setRefersh() {
        pageNum = 1;
        getData(pageNum + "", Constants.PAGE_SIZE + "");
    }

    @Override
    public void onStop() {
        super.onStop();
    }





    /**
     * The page sent is read from the pageNum field, not from the pageNum argument. pageCount is
     * the page size and is parsed back to an int to decide whether more pages exist.
     */
    private void getData(String pageNum, String pageCount) {
        // The activity must be started with extras holding DATA_KEY, because getExtras() is
        // dereferenced directly.
        String dataKey = getIntent().getExtras().getString(Constants.DATA_KEY);
        ApiManager.getInstance().queryComments(getActivity(), dataKey, CommentsListActivity.this.pageNum + "", pageCount + "", data -> {
            // The loading dialog opened in lazyLoad is closed here on both the success and the
            // failure path.
            closeIosDialog();
            if (data.success) {
                List<Comment> datas = new Gson().fromJson(data.data.toString(), new TypeToken<List<Comment>>() {
                }.getType());
                // Page 1 replaces the list and later pages are appended. cacheFlag is computed
                // here but is not read afterwards.
                if (CommentsListActivity.this.pageNum == 1) {
                    int cacheFlag = datas.size();
                    mAdapter.getDatas().clear();
                }
                mAdapter.getDatas().addAll(datas);
                int pageSize = Integer.parseInt(pageCount);
                // With a page size of 20, a reply of 20 items moves pageNum to 2 and keeps
                // load-more on. A reply of 7 items marks the end, so no further load-more is
                // requested.
                if (datas.size() >= pageSize) {
                    CommentsListActivity.this.pageNum += 1;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // On failure both spinners are stopped, so the layout does not stay stuck in a
                // loading state.
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                showToast(data.msg);
            }
        });

    }

    /**
     * The guard runs the setup only once, and only after initView has set isPrepared. A second
     * call returns at once.
     */
    public void lazyLoad() {
        if (!isPrepared || mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        emtyView = getLayoutInflater().inflate(R.layout.layout_empty, (ViewGroup) recycler.getParent(), false);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new CommentItemAdapter(getActivity(), new ArrayList<>());
        recycler.setAdapter(mAdapter);
        showIosDialog();
        refersh.setEnableRefresh(true);
        // Each load-more requests the page held in pageNum, which the previous success has already
        // advanced.
        refersh.setOnLoadMoreListener(refreshLayout -> {
            getData(pageNum + "", Constants.PAGE_SIZE + "");
        });

        getData(pageNum + "", Constants.PAGE_SIZE + "");
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // This flag must be set before the lazyLoad call at the end of this method, or the guard
        // returns and nothing loads.
        isPrepared = true;
        recycler = bind(R.id.comment_recycler);
        refersh = bind(R.id.comment_refersh);
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View v) {

            }

            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }
        });
        MyEditText inputEditText = bind(R.id.input_edit_text);
        View send = bind(R.id.send);
        send.setOnClickListener(v -> {
            String content = inputEditText.getText().toString();
            // Empty input sends no request and only shows a hint.
            if (!TextUtils.isEmpty(content)) {
                Logger.i(TAG, "send text msg:" + content);
                String dataKey = getIntent().getExtras().getString(Constants.DATA_KEY);
                ApiManager.getInstance().makeComments(getActivity(), dataKey, content, data -> {
                    if (data.success) {
                        inputEditText.setText("");
                        // The new row is built on the device from the current account and the
                        // saved user info, not fetched again. Its id is a random UUID and its
                        // createTime is the current time in milliseconds.
                        Comment comment = new Comment();
                        comment.userId = LoginApi.currentAccount.getId();
                        comment.id = UUID.randomUUID().toString();
                        comment.createTime = new Date().getTime();
                        UserInfo userInfo = SPUtil.getUserInfo();
                        comment.avatar = userInfo.getIcon_url();
                        comment.name = userInfo.getNickname();
                        comment.content = content;
                        comment.publishid = dataKey;


                        // Index 0 puts the new comment at the top of the list.
                        mAdapter.add(0, comment);
                        //发送广播通知朋友圈更新
                        Intent intent = new Intent(Constants.EVENT_MOMENT_COMMENT_INFO_CHANGED);
                        Bundle bundle = new Bundle();
                        // FragmentMoment's receiver uses this key to find the moment and add one
                        // to its comment count. An empty key would make it reload the whole feed
                        // instead.
                        bundle.putString(Constants.DATA_KEY, dataKey);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                        showToast("Your comment has been posted.");
                    } else {
                        showToast(data.msg);
                    }

                });
            } else {
                showToast(getString(R.string.input_empty_msg_tips));
            }
        });
        lazyLoad();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_comments;
    }

}
