/*
 * Shows another user's profile from a CardEntity passed in the launching Intent. initView first
 * paints from a disk cache on a background task, then fetches the live profile. Each of these
 * paths replaces cardEntity and refreshes ProfileCommonLayout. A successful fetch also writes the
 * user back to the cache and requests up to four random similar cards. The like, dislike, chat,
 * gift, report and block actions all act on cardEntity, so they use whichever copy arrived last. A
 * launch in blocked mode hides the bottom buttons and the top-bar menu button.
 */
package com.ixmevex.kiker.page.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.ProfileCommonLayout;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.common.GiftDialogManager;
import com.ixmevex.kiker.page.rank.RankFragment;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPersonActivity extends BaseActivity {

    public static final String TAG = "DetailPerson";
    /**
     * Intent extra holding the Parcelable CardEntity. initView reads it with no null check, so
     * every launch must supply it, as the two goto methods do.
     */
    public static final String KEY_DETAIL_ENTITY = "key2getdataforshow";
    /**
     * Boolean extra. When it is absent, initView reads false and shows the normal profile with all
     * actions.
     */
    public static final String KEY_DETAIL_BLACK = "black";
    private ProfileCommonLayout profileCommonLayout;

    /**
     * Starts as the card from the Intent. It is overwritten by ConverUserInfoToCard when cached or
     * fetched data arrives.
     */
    private CardEntity cardEntity;

    /**
     * An empty or null userId only logs and skips the launch. The card itself must not be null.
     */
    public static void gotoDetailPersonActivity(Context context, CardEntity cardEntity) {
        if (TextUtils.isEmpty(cardEntity.userId)) {
            Logger.i(TAG, "user id is null");
            return;
        }
        Intent intent = new Intent(context, DetailPersonActivity.class);
        intent.putExtra(KEY_DETAIL_ENTITY, cardEntity);
        context.startActivity(intent);
    }

    /**
     * Same as the normal launch, but sets the blocked flag so initView hides the action buttons.
     */
    public static void gotoBlackDetailPersonActivity(Context context, CardEntity cardEntity) {
        if (TextUtils.isEmpty(cardEntity.userId)) {
            Logger.i(TAG, "user id is null");
            return;
        }
        Intent intent = new Intent(context, DetailPersonActivity.class);
        intent.putExtra(KEY_DETAIL_BLACK, true);
        intent.putExtra(KEY_DETAIL_ENTITY, cardEntity);
        context.startActivity(intent);
    }

    /**
     * The case numbers follow the array order: 0 is "Report" and 1 is "Block User". Reordering one
     * means reordering the other.
     */
    private void showMoreDialogOptions() {
        DialogManager.showItemsDialog(this, cardEntity.name, new String[]{"Report", "Block User"},
                profileCommonLayout, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                //report
                                DialogManager.showReportDialog(getActivity(), cardEntity.userId, (data) -> {
                                    if (data.success) {
                                        showToast("You reported this user!");
                                    }
                                });
                                break;
                            case 1:
                                blockUser(cardEntity.userId);
                                break;
                        }
                    }
                });
    }

    /**
     * The server call runs only from the confirm button; cancel has no listener. On success the
     * activity closes, so the blocked profile is not left on screen.
     */
    public void blockUser(final String userId) {

        DialogManager.showOKCancelDialog(getActivity(), "Are you sure you want to block the user? ", "After that, this user's profile will not be shown in your Search result page, and he/she can't view or message you any more", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ApiManager.getInstance().addBlacklist(getActivity(), userId, (data) -> {
                    if (data.success) {
                        showToast("You blocked " + cardEntity.name);
                        finish();
                    }
                });
            }
        }, null);

    }

    /**
     * VISIBLE fades from 0 to 1 and any other value fades from 1 to 0. setFillAfter keeps the
     * final alpha once the animation ends, but the view's visibility flag is never changed.
     */
    public void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;

    private boolean mIsTheTitleContainerVisible = true;

    private void initParallaxValues() {
    }

    private void handleAlphaOnTitle(float percentage) {
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        // This must be non-null; name, avatar and userId are read from it right away.
        cardEntity = getIntent().getParcelableExtra(KEY_DETAIL_ENTITY);
        TopBar topBar = bind(R.id.topBar);
        profileCommonLayout = bind(R.id.detail_profile_container);
        // Appending "" turns a null name into the text "null" instead of throwing.
        topBar.setTitle(cardEntity.name + "");

        String avatarPath = cardEntity.avatar;
        ImageUtils.loadThumbnail(this, topBar.getTitleIcon(View.VISIBLE), avatarPath,
                ImageUtils.getDefaultContactImageResource(cardEntity.name + ""), cardEntity.name);

        //黑名单不显示底部的按钮和操作
        boolean black = getIntent().getBooleanExtra(KEY_DETAIL_BLACK, false);
        if (black) {
            topBar.hiddenRightBtn();
            bind(R.id.detail_user_buttons).setVisibility(View.GONE);
        }
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {

            @Override
            public void onRightBtnClick(View view) {
                showMoreDialogOptions();
            }

            @Override
            public void onLeftBtnClick(View view) {
                finish();//返回键
            }
        });

        // The cache load starts first but runs in the background. The loading dialog and the
        // network fetch follow at once, and whichever result arrives updates the card and layout.
        loadCacheData(cardEntity.userId);
        showIosDialog();
        viewPeople();

        // The dislike result is ignored and the page closes at once without waiting. The
        // application context keeps the request from depending on this activity.
        bind(R.id.dislike_btn).setOnClickListener((v) -> {
            ApiManager.getInstance().dislikeSomeOne(App.getInstance(),
                    cardEntity.userId, (data) -> {
                        boolean success = data.success;
                    });
            finish();
        });

        bind(R.id.like_btn).setOnClickListener((v) -> {
            ApiManager.getInstance().likeSomeOne(DetailPersonActivity.this,
                    cardEntity.userId, (data) -> {
                        if (data.success) {
                            showToast("You liked " + cardEntity.name + " successfully");
                            // On success data.data must be a JSONObject, or this cast throws. A
                            // missing "relation" reads as 0.
                            JSONObject jsonObject = (JSONObject) data.data;
                            int relation = jsonObject.optInt("relation");
                            // Only relation 1 opens CommonActivity, with PAGE_MATCH_LIKE and
                            // this card.
                            if (1 == relation) {

                                Bundle bundle = new Bundle();
                                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_MATCH_LIKE);
                                bundle.putParcelable(Constants.GROUPKD_KEY, cardEntity);
                                lunchActivity(CommonActivity.class, bundle);
                            }
                        } else {
                            // On failure the server's message is shown as is.
                            showToast(data.msg);
                        }
                    });
        });
        bind(R.id.chat_btn).setOnClickListener((v) -> {
            SingleChatImActivity.launchToSingleChatIm(this, CardEntity.ConvertCardToConversation(cardEntity));
        });
        bind(R.id.gift_btn).setOnClickListener((v) -> {
            GiftDialogManager.showGiftDialog(DetailPersonActivity.this, cardEntity.userId,
                    (msg) -> {
                        showToast("You have successfully sent the gift");
                    });
        });

        ImageView dailyRank = bind(R.id.daily_rank);
        // The daily-rank icon shows only when this user is in RankFragment's shared static list.
        if (isCheckInDaily(cardEntity.userId)) {
            dailyRank.setVisibility(View.VISIBLE);
        } else {
            dailyRank.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan of the shared list. The list and every entry's userId must be non-null, because
     * equals is called on the entry's id.
     */
    private boolean isCheckInDaily(String userId) {
        List<CardEntity> cardEntities = RankFragment.cardEntities;
        for (int i = 0; i < cardEntities.size(); i++) {
            if (cardEntities.get(i).userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Issues three requests. Only the first one changes the screen; the results of the like and
     * look requests are read and dropped.
     */
    private void viewPeople() {

        ApiManager.getInstance().viewUserProfile(this,
                cardEntity.userId, (data) -> {
                    // The dialog closes on any response, failed or not, so a failed fetch never
                    // leaves it showing.
                    closeIosDialog();
                    if (data.success) {
                        final UserInfo user = new Gson().fromJson(data.data.toString(), UserInfo.class);
                        cardEntity = CardEntity.ConverUserInfoToCard(user);

                        profileCommonLayout.refreshUserInfo(user);

                        ACache aCache = ACache.get(getActivity());
                        Gson gson = new Gson();
                        // This key format must match the one loadCacheData reads, or cached
                        // profiles are never found.
                        aCache.put(user.getId() + "_cache_user_detail", gson.toJson(user));
                        fetchSimilarLikeData(user);
                    }
                });
        ApiManager.getInstance().viewUserLike(this, cardEntity.userId, (data) -> {
            boolean success = data.success;
        });
        ApiManager.getInstance().viewUserLook(this, cardEntity.userId, (data) -> {
            boolean success = data.success;
        });

    }

    /**
     * The background step returns null when no entry exists, and the UI step ignores null. So a
     * cache miss leaves the dialog open for viewPeople to close. Parse errors go to the error
     * callback and are only logged.
     */
    protected void loadCacheData(String userId) {
        AsyncTaskUtils.doAsync(() -> {
            ACache aCache = ACache.get(getActivity());
            String item = aCache.getAsString(userId + "_cache_user_detail");
            if (TextUtils.isEmpty(item)) return null;
            Gson gson = new Gson();
            return gson.fromJson(item, UserInfo.class);
        }, (userInfo) -> {
            if (userInfo != null) {
                closeIosDialog();
                cardEntity = CardEntity.ConverUserInfoToCard(userInfo);
                profileCommonLayout.refreshUserInfo(userInfo);
            }
        }, (e) -> {
            e.printStackTrace();
            Logger.e(TAG, "loadUserDetailCacheDataError:" + Log.getStackTraceString(e));
        });
    }

    /**
     * Builds filters from the viewed user. seeking is the gender as text, and the age range starts
     * at the user's age and ends five years later; for example, age "25" gives startage "25" and
     * endage 30.
     */
    private void fetchSimilarLikeData(UserInfo user) {

        Map<String, Object> params = new HashMap<>();
        params.put("seeking", user.getGender() + "");
        params.put("startage", user.getAge());
        String searchConfig = SPUtil.getSearchConditionFilter();
        try {
            // If the age is not an integer, parseInt throws before the province and country
            // filters are added. The request is still sent, with only seeking and startage.
            params.put("endage", Integer.parseInt(user.getAge()) + 5);
            if (!TextUtils.isEmpty(searchConfig)) {
                JSONObject jsonObject = new JSONObject(searchConfig);
                // When a key is missing, optString's null fallback stores null for that filter.
                params.put("province", jsonObject.optString("province", null));
                params.put("country", jsonObject.optString("country", null));
                params.put("type", "1");//当做筛选数据处理
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "parse search config has error:" + Log.getStackTraceString(e) + ";searchConfig=" + searchConfig);
        }

        ApiManager.getInstance().recommondsCardsList(this, "1", "10", params, (data) -> {
            if (data.success) {
                JSONArray jsonArray = (JSONArray) data.data;
                List<CardEntity> items = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // Picks up to four distinct cards at random. Each pick is removed from items, so
                // 10 results give 4 different cards, and 3 results give all 3 in random order.
                if (!items.isEmpty()) {
                    int nums = items.size();
                    if (nums > 4) nums = 4;
                    List<CardEntity> cardEntitys = new ArrayList<>();
                    for (int i = 0; i < nums; i++) {
                        CardEntity picked = items.remove(new Random().nextInt(items.size()));
                        cardEntitys.add(picked);
                    }
                    profileCommonLayout.refreshSimilars(cardEntitys);
                }
            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.detail_person;
    }
}
