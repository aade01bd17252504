/*
 * Shows a swipeable stack of user cards that come from the server and are cached per user, and
 * sends a like or dislike for each card swiped away. initDiscoverData replaces the adapter's list
 * with each non-empty response and stores it as JSON while pageNum is 1, while loadCacheData fills
 * the stack from that cache first unless server data has already arrived. onCardDisappeared reads
 * the like flag that onCardSwiped last set from the swipe direction. When the last card leaves,
 * refreshMore starts a new round, but a non-VIP user on round 2 gets an upgrade panel with a
 * two-hour countdown instead, after which the round resets and data is fetched again.
 */
package com.ixmevex.kiker.page.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.MainActivity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.LazyBaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.cardstackview.CardStackLayoutManager;
import com.ixmevex.kiker.baseui.widget.cardstackview.CardStackListener;
import com.ixmevex.kiker.baseui.widget.cardstackview.CardStackView;
import com.ixmevex.kiker.baseui.widget.cardstackview.Direction;
import com.ixmevex.kiker.baseui.widget.cardstackview.StackFrom;
import com.ixmevex.kiker.baseui.widget.cardstackview.SwipeableMethod;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.BasisTimesUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends LazyBaseFragment {
    CardStackView cardStackView;
    DiscoverCardsAdapter cardsAdapter;
    CardStackLayoutManager manager;
    private boolean isPrepared;
    /**
     * Set once a non-empty server response arrives; after that lazyLoad returns at once and a late
     * cache read is ignored.
     */
    private boolean mHasLoadedOnce;
    private int pageNum = 1;
    private int pageSize = 20;
    private int currentSpanCount = 2;
    /**
     * Cards restored from saved state; when non-empty, lazyLoad shows them instead of fetching.
     */
    List<CardEntity> cacheData = new ArrayList<>();
    /**
     * Top card index restored with the cards; -1 means none was saved, so lazyLoad keeps the
     * default top.
     */
    private int selectPosition = -1;
    /**
     * Keeps initDiscoverData from starting a second request while one is pending; the response
     * callback clears it.
     */
    boolean fetchingData = false;
    /**
     * Written by onCardSwiped and read in onCardDisappeared to pick the like or dislike request;
     * starts as like.
     */
    boolean like = true;
    /**
     * Counts refill rounds; a non-VIP user asking for a refill on round 2 is stopped.
     */
    int round = 1;
    /**
     * Seconds left on the upgrade countdown, lowered by one on each chronometer tick.
     */
    long leftTime = 0;

    /**
     * Resets to the first page so the next response is cached again, then fetches.
     */
    public void setRefersh() {
        pageNum = 1;
        initDiscoverData();

    }

    public static final DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.discover;
    }

    @Override
    public void lazyLoad() {
        // After a successful non-empty fetch, later calls do nothing.
        if (mHasLoadedOnce) {
            return;
        }

        try {
            View view = bind(R.id.reload);
            // Returning here leaves mHasLoadedOnce false, so a later call tries again.
            if (view == null) {
                return;
            }
            view.setOnClickListener((v) -> {
                bind(R.id.network_relative).setVisibility(View.GONE);
                initDiscoverData();
            });
            showIosDialog();
            // With nothing restored, the cache read and the server fetch run at the same time; the
            // cache result is dropped if the server answered first.
            if (cacheData == null || cacheData.isEmpty()) {
                loadCacheData();
                initDiscoverData();
            } else {
                closeIosDialog();
                cardsAdapter.setDatas(cacheData);
                cardsAdapter.notifyDataSetChanged();
                if (selectPosition != -1) {
                    manager.setTopPosition(selectPosition);
                    cardStackView.setLayoutManager(manager);
                }
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onNetworkConnected() {

    }

    @Override
    protected void onRestoreState(Bundle saveState) {
        super.onRestoreState(saveState);
        // Gives null when the key is missing; lazyLoad treats null like an empty list and fetches.
        cacheData = saveState.getParcelableArrayList(Constants.GROUPKD_KEY);
        selectPosition = saveState.getInt(Constants.DATA_KEY, -1);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Saves the top card index together with the whole list, so a restore rebuilds the same
        // stack at the same card.
        selectPosition = manager.getTopPosition();
        outState.putInt(Constants.DATA_KEY, selectPosition);
        outState.putParcelableArrayList(Constants.GROUPKD_KEY, (ArrayList<CardEntity>) cardsAdapter.getDatas());
        super.onSaveState(outState);
    }

    private void updateCacheData(int topPosition) {
        // Caches only the cards from topPosition to the end, so a restart resumes at the first
        // unswiped card. They are copied here, so a fetch refilling the list can't change them
        // while they are written off the main thread.
        List<CardEntity> cards = new ArrayList<>(cardsAdapter.getDatas().subList(topPosition, cardsAdapter.getDatas().size()));
        AsyncTaskUtils.doAsync(() -> {
            // The key holds the user ID, so each account reads its own list; loadCacheData and
            // initDiscoverData use the same key. A failed write is only logged.
            ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_discover_list", new Gson().toJson(cards));
            return null;
        }, c -> {
        }, e -> {
            e.printStackTrace();
            Logger.e(TAG, "updateCacheData:" + Log.getStackTraceString(e));
        });
    }

    private void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            String cacheJson = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_discover_list");
            // A missing or empty entry gives an empty list, which the main-thread callback
            // ignores.
            if (TextUtils.isEmpty(cacheJson)) {
                return new ArrayList<CardEntity>();
            } else {
                return new Gson().fromJson(cacheJson, new TypeToken<List<CardEntity>>() {
                }.getType());
            }
        }, cards -> {
            // Cards the server has already sent are newer than the cache.
            if (!cards.isEmpty() && !mHasLoadedOnce) {
                closeIosDialog();
                cardsAdapter.setDatas(cards);
                cardsAdapter.notifyDataSetChanged();
            }
        }, e -> {
            e.printStackTrace();
            Logger.e(TAG, "loadDiscoverCacheDataError:" + Log.getStackTraceString(e));
        });
    }

    private void initDiscoverData() {
        // A call while a request is pending only closes the loading dialog; the pending response
        // will fill the stack.
        if (fetchingData) {
            closeIosDialog();
            return;
        }
        fetchingData = true;
        ApiManager.getInstance().getDisoverCardsList(getActivity(), it -> {
            fetchingData = false;
            closeIosDialog();
            if (it.success) {
                JSONArray objects = (JSONArray) it.data;
                List<CardEntity> datas = new Gson().fromJson(objects.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // An empty response shows the empty view and leaves mHasLoadedOnce and the current
                // cards as they were.
                if (datas.isEmpty()) {
                    showEmptyInfo();
                    return;
                }
                mHasLoadedOnce = true;
                boolean saveCache = pageNum == 1 && !datas.isEmpty();
                // The new cards replace the old list instead of being appended to it.
                cardsAdapter.getDatas().clear();
                cardsAdapter.getDatas().addAll(datas);
                cardsAdapter.notifyDataSetChanged();
                if (saveCache) {
                    //缓存第一页数据
                    ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_discover_list", objects);
                }
            } else {
                showToast(it.msg);
            }
        });
    }

    private void initialize() {
        manager = new CardStackLayoutManager(getActivity(), new CardStackListener() {
            @Override
            public void onCardDragging(Direction direction, float ratio) {

            }

            @Override
            public void onCardSwiped(Direction direction) {
                // Left and Top count as a dislike, Right and Bottom as a like.
                if (direction == Direction.Left || direction == Direction.Top) {
                    like = false;
                } else if (direction == Direction.Right || direction == Direction.Bottom) {
                    like = true;
                }

            }

            @Override
            public void onCardRewound() {

            }

            @Override
            public void onCardCanceled() {

            }

            @Override
            public void onCardAppeared(View view, int position) {

            }

            @Override
            public void onCardDisappeared(View view, int position) {
                // targetPosition already points past the card that left, so that card is one
                // before it: targetPosition 5 means card 4 was just swiped.
                int targetPosition = manager.getCardStackState().targetPosition;
                int currentPosition = targetPosition - 1;
                // When the last card leaves, its like or dislike below is sent as for any card, and
                // the refill waits for the answer (so it can't bring the card back) instead of the
                // cache update.
                boolean lastCard = currentPosition >= (cardsAdapter.getItemCount() - 1);
                if (!lastCard) {
                    // Only VIP users have more cards fetched before the stack runs out.
                    if (isVip(false)) {
                        checkFetchMore();
                    }
                    //更新缓存数据
                    updateCacheData(position);
                }
                //点赞接口
                if (like) {
                    // The entity is captured before the request, so the callback still has the
                    // liked card when it opens the match page.
                    CardEntity entity = cardsAdapter.getDatas().get(currentPosition);
                    ApiManager.getInstance().likeSomeOne(App.getInstance(), entity.userId, it -> {
                        if (lastCard) refreshMore();
                        if (!it.success) {
                            return;
                        }
                        // A relation of 1 opens the match page for this card; any other value,
                        // including a missing one that optInt reads as 0, does nothing.
                        int relation = ((JSONObject) (it.data)).optInt("relation");
                        if (1 == relation) {
                            //匹配成功
                            Bundle bundle = new Bundle();
                            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_MATCH_LIKE);
                            bundle.putParcelable(Constants.GROUPKD_KEY, entity);
                            lunchActivity(CommonActivity.class, bundle);
                        }
                    });
                } else {
                    CardEntity entity = cardsAdapter.getDatas().get(currentPosition);
                    ApiManager.getInstance().dislikeSomeOne(App.getInstance(), entity.userId, it -> {
                        // Only the last-card refill depends on this answer; a failed dislike is
                        // otherwise ignored.
                        if (lastCard) refreshMore();
                        if (!it.success) {
                            return;
                        }
                    });
                }

            }
        });
        manager.setStackFrom(StackFrom.None);
        // Three cards are visible, each lower one offset by 8 and scaled by 0.95; a drag past the
        // 0.3 threshold counts as a swipe, and a card tilts at most 20 degrees.
        manager.setVisibleCount(3);
        manager.setTranslationInterval(8.0f);
        manager.setScaleInterval(0.95f);
        manager.setSwipeThreshold(0.3f);
        manager.setMaxDegree(20.0f);
        manager.setDirections(Direction.HORIZONTAL);
        manager.setCanScrollHorizontal(true);
        manager.setCanScrollVertical(true);
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
        manager.setOverlayInterpolator(new LinearInterpolator());
        cardStackView.setLayoutManager(manager);
    }

    //刷新更多
    private void refreshMore() {
        // The round count and dialog change only when no request is pending; initDiscoverData is
        // called either way and returns early while one is running.
        if (!fetchingData) {
            //更新轮数
            if (round == 2 && !isVip(false)) {
                showVipInfo(true);
                return;
            }
            round++;
            showIosDialog();
        }

        initDiscoverData();
    }

    //动态更新数据
    private void checkFetchMore() {
        // Fetches once the swiped position passes half the list: with 20 cards, targetPosition 10
        // gives 20 >= 20 and returns, while 11 gives 20 < 22 and fetches.
        int targetPosition = manager.getCardStackState().targetPosition;
        int total = cardsAdapter.getItemCount();
        if (total >= 2 * targetPosition) {
            return;
        }
        initDiscoverData();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void showEmptyInfo() {
        // The network-error panel is hidden so only the empty view shows, and the stack view is
        // given it as its empty view.
        bind(R.id.network_relative).setVisibility(View.GONE);
        bind(R.id.empty_relative).setVisibility(View.VISIBLE);
        cardStackView.setEmptyView(bind(R.id.empty_relative));

    }

    private void hiddenVipInfo() {
        // Runs when the countdown ends; resetting round to 1 allows one more refill before the
        // panel comes back.
        round = 1;
        initDiscoverData();
        bind(R.id.upgrade_relative).setVisibility(View.GONE);

    }

    private void showVipInfo(boolean hasTouch) {
        if (hasTouch) {
            // A user-triggered call stores the current time; the call from initView reuses the
            // stored time, so the countdown carries on across launches.
            SPUtil.saveDiscoverTime("" + new Date().getTime());
        }
        String discoverTime = SPUtil.getDiscoverTime();
        if (!TextUtils.isEmpty(discoverTime)) {
            //数据初始化不作提示
            Date date = new Date(Long.parseLong(discoverTime));
            long timeNow = (new Date().getTime() - date.getTime());
            // Once two hours (7,200,000 ms) have passed, the panel stays hidden.
            if (timeNow >= 2 * 60 * 60 * 1000) {
                return;
            }

            bind(R.id.upgrade_relative).setVisibility(View.VISIBLE);
            bind(R.id.upgrade_btn).setOnClickListener((it) -> {
                isVip(true);
            });
            Chronometer timer = bind(R.id.timer);
            timer.setVisibility(View.VISIBLE);
            // Seconds remaining: after 30 minutes, timeNow / 1000 is 1800, giving 7200 - 1800 =
            // 5400.
            leftTime = 2 * 60 * 60 - timeNow / 1000;
            timer.setBase(SystemClock.elapsedRealtime());
            timer.setText(BasisTimesUtils.getDate(leftTime));
            // The chronometer only supplies a tick each second; its own elapsed-time text is
            // replaced on every tick by the remaining time.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    leftTime = leftTime - 1;
                    // At zero the timer stops and hides, and hiddenVipInfo resets the round and
                    // fetches again.
                    if (leftTime <= 0) {
                        timer.stop();
                        timer.setVisibility(View.GONE);
                        hiddenVipInfo();
                    }
                    chronometer.setText(BasisTimesUtils.getDate(leftTime));
                }
            });
            timer.start();


        }

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;
        cardStackView = bind(R.id.card_stack_view);
        // The adapter starts empty; its refresh listener lets a card ask for a new round through
        // refreshMore.
        cardsAdapter = new DiscoverCardsAdapter(getActivity(), new ArrayList<CardEntity>());
        cardsAdapter.setRefreshListener(() -> {
            refreshMore();
        });
        cardStackView.setAdapter(cardsAdapter);
        // initialize needs cardStackView bound first, since it installs the layout manager on it.
        initialize();
        TopBar topBar = bind(R.id.topBar);

        topBar.setVisibility(View.GONE);

        // Switches to the search tab only when the host is MainActivity.
        bind(R.id.modify).setOnClickListener(it -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSelectedTab(SearchFragment.class);
            }
        });
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        // Called here once the views are bound, so the reload button can be found and loading
        // starts.
        lazyLoad();
        // For a non-VIP user, shows any countdown that began less than two hours ago.
        if (!isVip(false)) {
            showVipInfo(false);
        }
    }

    @Override
    protected void onNetworkDisconnected() {
        // The reload button on this panel hides it and fetches again.
        bind(R.id.network_relative).setVisibility(View.VISIBLE);
    }

}
