/*
 * Shows the paged moment feed, filtered by settings read from SPUtil, with like, comment, report
 * and block actions. initView binds the views and calls lazyLoad. Once the fragment is prepared
 * and visible, lazyLoad builds the adapter, wires the refresh, load-more and item clicks, starts
 * reading the cache in the background and requests page one. getData turns the saved filter JSON
 * into query parameters, fills in each Moment's derived fields, then replaces or extends the
 * adapter list and caches page one under a per-user key. A local broadcast from the comment screen
 * either bumps one moment's comment count or reloads the feed.
 */
package com.ixmevex.kiker.page.moment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.LazyBaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.common.GenderType;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.Moment;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentMoment extends LazyBaseFragment {
    RecyclerView recycler;
    SmartRefreshLayout refersh;
    private View emtyView;
    private int pageNum = 1;
    MomentItemAdapter mAdapter;
    TopBar topBar;
    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    /**
     * A broadcast with an empty key reloads the feed from page 1. Otherwise the first moment whose
     * id matches has its string comment count raised by one, for example "4" becomes "5", and the
     * list is redrawn.
     */
    private BroadcastReceiver mMomentsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String dataKey = extras.getString(Constants.DATA_KEY);
            if (TextUtils.isEmpty(dataKey)) {
                setRefersh();
            } else {
                for (Moment datum : mAdapter.getDatas()) {
                    if (datum.getId().equals(dataKey)) {
                        datum.setCommentCount(Integer.parseInt(datum.getCommentCount()) + 1 + "");
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };


    /**
     * The name is stored under "channel_id" and the type under "type" in the fragment arguments.
     */
    public static final FragmentMoment newInstance(Type type, String name) {
        FragmentMoment fragment = new FragmentMoment();
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", name);
        bundle.putSerializable("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Resetting to page 1 makes getData clear the list and rewrite the first-page cache.
     */
    public void setRefersh() {
        pageNum = 1;
        getData(pageNum + "", Constants.PAGE_SIZE + "");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // The receiver is registered and unregistered through the base class hooks, so its
        // lifetime follows theirs.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMomentsChangedReceiver,
                new IntentFilter(Constants.EVENT_MOMENT_COMMENT_INFO_CHANGED));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMomentsChangedReceiver);
    }

    @Override
    protected void onNetworkConnected() {

    }

    @Override
    protected void onNetworkDisconnected() {

    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_moment;
    }

    /**
     * The saved filter is mapped as follows: sex "FEMALE" becomes 2, "MALE" becomes 1, and
     * anything else stays -1. photoOnly true becomes filterImg 1, otherwise -1. Non-empty tags are
     * sent as given, otherwise null.
     */
    private void getData(String pageNum, String pageCount) {
        String momentConfig = SPUtil.getMomentFilter();
        int sex = -1;
        int filterImg = -1;
        String filterTags = null;

        // With no saved filter, the request goes out with -1, -1 and null.
        if (!TextUtils.isEmpty(momentConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(momentConfig);
                String gender = jsonObject.optString("sex");
                if (GenderType.FEMALE.name().equals(gender)) {
                    sex = 2;
                } else if (GenderType.MALE.name().equals(gender)) {
                    sex = 1;
                }
                boolean photoOnly = jsonObject.optBoolean("photoOnly");
                filterImg = photoOnly ? 1 : -1;
                String tags = jsonObject.optString("tags");
                if(!TextUtils.isEmpty(tags)){
                    filterTags = tags;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "parse moment config has error:" + Log.getStackTraceString(e) + ";momentConfig=" + momentConfig);
            }
        }
        // As in the comment screen, the page sent comes from the pageNum field, not from the
        // argument.
        ApiManager.getInstance().queryMoments(getActivity(), sex, filterImg, filterTags, FragmentMoment.this.pageNum + "", pageCount + "", data -> {
            closeIosDialog();
            if (data.success) {
                List<Moment> entities = new Gson().fromJson(data.data.toString(), new TypeToken<List<Moment>>() {
                }.getType());
                // Each moment gets tags parsed from its title and images parsed from fileContent.
                // Its type is IMAGE when it has image content and TEXT otherwise, and likeHeads is
                // parsed from goodimageslist.
                for (int i = 0; i < entities.size(); i++) {
                    Moment moment = entities.get(i);
                    String title = moment.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        moment.tags = CommonUtils.parseTags(title);
                    }
                    String imgs = moment.getFileContent();
                    if (!TextUtils.isEmpty(imgs)) {
                        moment.imgs = CommonUtils.parseImgs(imgs);
                        moment.setType(MomentItemAdapter.MomentCategory.IMAGE.name());
                    } else {
                        moment.setType(MomentItemAdapter.MomentCategory.TEXT.name());
                    }

                    moment.likeHeads = CommonUtils.parseImgs(moment.goodimageslist);

                }
                // cacheFlag becomes 1 only when page 1 came back with at least one moment, so an
                // empty first page never overwrites the cache.
                int cacheFlag = 0;
                if (FragmentMoment.this.pageNum == 1) {
                    cacheFlag = entities.size() > 0 ? 1 : 0;
                    mAdapter.getDatas().clear();
                }
                mAdapter.getDatas().addAll(entities);
                int pageSize = Integer.parseInt(pageCount);
                // A full page, size >= pageSize, advances pageNum and keeps load-more on. A
                // shorter page marks the end of the feed.
                if (entities.size() >= pageSize) {
                    FragmentMoment.this.pageNum += 1;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                mAdapter.notifyDataSetChanged();
                refersh.finishRefresh(true);
                if (cacheFlag != 0) {
                    //只缓存第一页的数据
                    ACache aCache = ACache.get(getActivity());
                    Gson gson = new Gson();
                    // The key is the user ID plus "_cache_moment_list", the same key loadCacheData
                    // reads, so each user has a separate cache.
                    aCache.put(SPUtil.getUserID() + "_cache_moment_list", gson.toJson(entities));
                }

            } else {
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                showToast(data.msg);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void lazyLoad() {
        // Setup needs the views bound (isPrepared), the fragment visible, and no earlier run. Once
        // it passes, mHasLoadedOnce blocks any repeat.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        emtyView = getLayoutInflater().inflate(R.layout.layout_empty, (ViewGroup) recycler.getParent(), false);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MomentItemAdapter(getActivity(), new ArrayList<>());
        recycler.setAdapter(mAdapter);
        showIosDialog();
        refersh.setEnableRefresh(true);
        // Pull-to-refresh starts again at page 1, so getData replaces the list.
        refersh.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            getData(pageNum + "", Constants.PAGE_SIZE + "");
        });
        refersh.setOnLoadMoreListener(refreshLayout -> {
            getData(pageNum + "", Constants.PAGE_SIZE + "");
        });
        mAdapter.setOnMomentItemClickListener(new MomentViewHolder.OnMomentItemClickListener() {
            @Override
            public void onMomentLongClick(View v, Moment data) {

            }

            @Override
            public void onClickMoment(View v, Moment data) {
                // The clicked view's tag picks the action. "like" tries to like the moment.
                // "like_num" and "like_heads" open the list of users who liked it. "comment" opens
                // the comment screen for this moment's id. "more_menu" opens the report or block
                // menu.
                String tag = (String) v.getTag();
                if ("like".equals(tag)) {
                    likeMoment(data, true);
                } else if ("like_num".equals(tag)) {
                    likeMoment(data, false);
                } else if ("like_heads".equals(tag)) {
                    likeMoment(data, false);
                } else if ("comment".equals(tag)) {
                    //展示评论列表
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.DATA_KEY, data.getId());
                    lunchActivity(CommentsListActivity.class, bundle);
                } else if ("more_menu".equals(tag)) {
                    showMoreDialogOptions(v, data);
                }
            }

            @Override
            public void onClickUserHead(View v, Moment data) {
                // Tapping the author's head turns the moment into a CardEntity and opens the
                // person detail screen.
                CardEntity entity = CardEntity.ConverMomentToCard(data);
                DetailPersonActivity.gotoDetailPersonActivity(mContext, entity);
            }
        });
        // The cache is read asynchronously while the first network page is requested. It is shown
        // only if it holds moments and the network page has not come first.
        loadCacheData();
        getData(pageNum + "", Constants.PAGE_SIZE + "");

    }

    /**
     * Opens the screen of users who liked the moment, passing its id under DATA_KEY.
     */
    private void go2LikeMomentList(Moment data){
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DATA_KEY, data.getId());
        lunchActivity(MomentLikeListActivity.class, bundle);
    }

    /**
     * With like false, or when the moment is already liked, this only opens the liker list.
     * Otherwise the change is shown before the request: a count of "3" becomes "4", isLiked is set
     * to 1, and the user's own avatar is put first in likeHeads.
     */
    private void likeMoment(Moment data, boolean like) {
        if (!like) {
            //展示点赞列表
            go2LikeMomentList(data);
            return;
        }
        if (data.isLiked == 0) {
            data.setLikeCount(Integer.parseInt(data.getLikeCount()) + 1 + "");
            data.isLiked = 1;
            if(data.likeHeads!=null){
                data.likeHeads.add(0, SPUtil.getUserInfo().getIcon_url()); //模拟刷新数据，显示点赞用户的头像
            }
            mAdapter.notifyDataSetChanged();
            // On success isFetchLikeInfo is cleared and the list is redrawn. On failure the change
            // already shown stays in place.
            ApiManager.getInstance().likeMoment(getActivity(),data.getId(),responseData -> {
                if(responseData.success){
                    data.isFetchLikeInfo=false;
                    mAdapter.notifyDataSetChanged();
                }

            });

        } else {
            //展示点赞列表
            go2LikeMomentList(data);
        }
    }


    /**
     * Reads the cached first page off the main thread. A missing or empty cache yields an empty
     * list and leaves the adapter untouched. A non-empty cache fills the adapter, unless the network
     * has already filled it, and closes the loading dialog.
     */
    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            ACache aCache = ACache.get(getActivity());
            // This reads from the same per-user key that getData writes after a non-empty first
            // page.
            String json = aCache.getAsString(SPUtil.getUserID() + "_cache_moment_list");
            if (TextUtils.isEmpty(json)) {
                return new ArrayList<Moment>();
            } else {
                List<Moment> entities = new Gson().fromJson(json, new TypeToken<List<Moment>>() {
                }.getType());
                return entities;
            }
        }, result -> {
            // Checking that the adapter list is empty is what lets a network page that arrived
            // first win over the cache.
            if (!result.isEmpty() && mAdapter.getDatas().isEmpty()) {
                closeIosDialog();
                mAdapter.setDatas(result);
                mAdapter.notifyDataSetChanged();
            }
        }, e -> {
            e.printStackTrace();
            Logger.e(TAG, "loadMomentsCacheDataError:" + Log.getStackTraceString(e));
        });

    }

    /**
     * 拉黑用户
     */
    public void blockUser(Moment data) {
        // The block request is sent only when the user confirms; the cancel button has no
        // listener. A success shows a toast and leaves the feed list unchanged.
        DialogManager.showOKCancelDialog(getActivity(),
                "Are you sure you want to block the user? ",
                "After that, this user's profile will not be shown in your Search result page, and he/she can't view or message you any more",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        ApiManager.getInstance().addBlacklist(getActivity(), data.getUserId(), responseData -> {
                            if (responseData.success) {
                                showToast("You blocked " + data.getUserName());
                            }
                        });
                    }
                }, null);
    }

    /**
     * 显示举报或拉黑选醒
     */
    private void showMoreDialogOptions(View v, Moment data) {

        // The order of this array must match the switch below: position 0 is Report and position 1
        // is Block User.
        String[] REPORT_BLOCK = new String[]{"Report", "Block User"};
        DialogManager.showItemsDialog(getActivity(),
                data.getUserName(), REPORT_BLOCK, v,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        switch (position) {
                            case 0:
                                // The report dialog is given the author's user id, and a toast
                                // confirms a successful report.
                                DialogManager.showReportDialog(getActivity(), data.getUserId(),responseData->{
                                    if(responseData.success){
                                        showToast("You reported this user!");
                                    }
                                });
                                break;
                            case 1:
                                blockUser(data);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }



    @Override
    public void initView(Bundle savedInstanceState) {
        // This flag is set before the lazyLoad call at the end of this method, so the first load
        // can pass its guard.
        isPrepared = true;
        recycler = bind(R.id.moment_recycler);
        refersh = bind(R.id.moment_refersh);
        topBar = bind(R.id.topBar);
        View addIcon = bind(R.id.moment_add_icon);
        addIcon.setOnClickListener(v -> {
            lunchActivity(PostAddActivity.class);
        });
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                // The right top-bar button opens the filter settings screen.
                lunchActivity(PostFliterSettingActivity.class);
            }

            @Override
            public void onLeftBtnClick(View v) {

            }
        });
        lazyLoad();
    }

    private void deleteWall(String id,int pageNum) {
    }



    /**
     * Passed into the fragment arguments through putSerializable in newInstance.
     */
    public enum Type implements Serializable {
        WALL
    }
}
