package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dalromex.api.MessagingApi;
import com.google.gson.Gson;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.GiftItem;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.common.VipActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.page.mine.FragmentMine;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;


/** J35, J36, J42-J44: VIP, coins, payment history, gifts and boost against the backend and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        BillingClient.setTestPurchaser(null);
        backend.stop();
    }

    /** A user with an avatar (so the main screen does not ask for one), signed in on this device. */
    private static UserInfo signedIn(String name, int gender) {
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, gender, "27");
        SPUtil.saveToken(u.accessToken);
        Backend.call(l -> ApiManager.getInstance().editUserMorePhotos(App.getInstance(), "http://127.0.0.1/file/" + name + ".png", l));
        Backend.signIn(u);
        return u;
    }

    private static View meView(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMine) return f.getView();
        }
        throw new AssertionError("no Me tab");
    }

    /** Clicks the view and returns the app screen it starts (null for none); permission requests are skipped. */
    private static Intent clickStarts(android.app.Activity from, View view) {
        while (Shadows.shadowOf(from).getNextStartedActivity() != null) ;
        view.performClick();
        Intent next;
        while ((next = Shadows.shadowOf(from).getNextStartedActivity()) != null && next.getComponent() == null) ;
        return next;
    }

    private static VipActivity openVip(MainActivity main) {
        Intent next = clickStarts(main, meView(main).findViewById(R.id.mine_standard));
        assertEquals(VipActivity.class.getName(), next.getComponent().getClassName());
        return start(VipActivity.class, next);
    }

    /** J35: a non-VIP user's gated action opens the VIP page, and its purchase is refused while billing is unpaid. */
    @Test
    public void vipPurchaseIsRefusedWhileUnpaid() {
        signedIn("Ann", 2);
        VipActivity vip = openVip(start(MainActivity.class, null));
        vip.findViewById(R.id.btRequest).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vip.isFinishing());
        assertEquals(0, SPUtil.getUserInfo().ispay);
    }

    /** J35: a paid subscription is recorded by the backend, the profile comes back VIP and the gate opens. */
    @Test
    public void paidVipPurchaseOpensTheGate() {
        signedIn("Ann", 2);
        BillingClient.setTestPurchaser((sku, type) -> "one_month_membership".equals(sku));
        backend.server.acceptReceipts(true);
        MainActivity main = start(MainActivity.class, null);
        VipActivity vip = openVip(main);
        vip.findViewById(R.id.btRequest).performClick();
        Backend.await(() -> vip.isFinishing() && SPUtil.getUserInfo().ispay != 0);
        assertNull(clickStarts(main, meView(main).findViewById(R.id.mine_standard)));
    }


    private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int coins(UserInfo u) {
        SPUtil.saveToken(u.accessToken);
        ResponseData data = Backend.call(l -> ApiManager.getInstance().viewUserProfile(App.getInstance(), u.getId(), l));
        return new Gson().fromJson(data.data.toString(), UserInfo.class).balance;
    }

    /** J36: a paid coin pack adds its coins on the device and at the backend. */
    @Test
    public void paidTopUpAddsCoins() {
        UserInfo ann = signedIn("Ann", 2);
        BillingClient.setTestPurchaser((sku, type) -> "inapp".equals(type));
        MainActivity main = start(MainActivity.class, null);
        CommonActivity topUp = start(CommonActivity.class, clickStarts(main, meView(main).findViewById(R.id.setting_item_coins)));
        RecyclerView list = topUp.findViewById(R.id.topup_listview);
        Backend.await(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.score_item).performClick();
        TextView total = topUp.findViewById(R.id.total_coins);
        Backend.await(() -> "You have 500 coins".equals(total.getText().toString()));
        assertEquals(500, SPUtil.getUserInfo().balance);
        Backend.await(() -> coins(ann) == 500);
    }

    /** J42: the payment history lists a top-up and a gift, opened from the top-up page. */
    @Test
    public void paymentHistoryListsTopUpAndGift() {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        UserInfo ann = signedIn("Ann", 2);
        Backend.call(l -> ApiManager.getInstance().recharge(App.getInstance(), 500, l));
        GiftItem gift = new GiftItem();
        gift.id = 3;
        assertTrue(Backend.call(l -> ApiManager.getInstance().buygifts(App.getInstance(), gift, bob.getId(), l)).success);
        CommonActivity topUp = start(CommonActivity.class, new Intent(App.getInstance(), CommonActivity.class).putExtra(Constants.DATA_KEY, 21));
        CommonActivity history = start(CommonActivity.class, clickStarts(topUp, topUp.findViewById(R.id.titleRight)));
        RecyclerView list = history.findViewById(R.id.pay_record_listview);
        Backend.await(() -> list.getChildCount() == 2);
        assertEquals("Gift", ((TextView) list.getChildAt(0).findViewById(R.id.record_type)).getText().toString());
        assertEquals("-" + Constants.scores[2], ((TextView) list.getChildAt(0).findViewById(R.id.record_score)).getText().toString());
        assertEquals("Top - up", ((TextView) list.getChildAt(1).findViewById(R.id.record_type)).getText().toString());
        assertEquals("+500", ((TextView) list.getChildAt(1).findViewById(R.id.record_score)).getText().toString());
    }

    /** J42: a later history page that is refused ends loading more instead of leaving the footer loading. */
    @Test
    public void refusedHistoryPageEndsLoadingMore() {
        signedIn("Ann", 2);
        for (int i = 0; i < 20; i++) Backend.call(l -> ApiManager.getInstance().recharge(App.getInstance(), 100, l));
        CommonActivity history = start(CommonActivity.class, new Intent(App.getInstance(), CommonActivity.class)
                .putExtra(Constants.DATA_KEY, CommonActivity.PAGE_RECORD));
        RecyclerView list = history.findViewById(R.id.pay_record_listview);
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        SPUtil.saveToken("");   // signed out elsewhere: the server refuses page 2
        list.scrollToPosition(19);
        Backend.await(() -> "Please sign in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pull to load more", footer(history.findViewById(R.id.refersh)));
    }

    /** The text of a refresh layout's footer. */
    static String footer(ViewGroup refresh) {
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ClassicsFooter) return ((TextView) refresh.getChildAt(i)).getText().toString();
        }
        throw new AssertionError("no footer");
    }

    private DetailPersonActivity detail;

    /** Opens the other user's profile and the gift picker on it, with the second gift chosen. */
    private Dialog openGifts(UserInfo to) {
        Intent intent = new Intent(App.getInstance(), DetailPersonActivity.class)
                .putExtra(DetailPersonActivity.KEY_DETAIL_ENTITY, CardEntity.ConverUserInfoToCard(to));
        detail = start(DetailPersonActivity.class, intent);
        detail.findViewById(R.id.gift_btn).performClick();
        Dialog gifts = ShadowDialog.getLatestDialog();
        RecyclerView grid = gifts.findViewById(R.id.gift_listview);
        // The built-in gifts give way to the backend's list (its images are served by the backend).
        Backend.await(() -> grid.getChildCount() == 8 && ((GiftItem) grid.getChildAt(1).findViewById(R.id.gift_img).getTag())
                .image.startsWith("http://127.0.0.1:" + backend.server.getPort()));
        grid.getChildAt(1).findViewById(R.id.gift_img).performClick();
        return gifts;
    }

    /** J43: a gift takes its coins at the backend and reaches the other user through the IM relay. */
    @Test
    public void giftTakesCoinsAndReachesTheOtherUser() throws Exception {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        String bobSession = backend.relay("/im/connect", new JSONObject().put("token", bob.getToken())).getString("session");
        UserInfo ann = Backend.register("ann@mail.test", "Ann", 2, "27");
        SPUtil.saveToken(ann.accessToken);
        ann.balance = 500;
        Backend.call(l -> ApiManager.getInstance().recharge(App.getInstance(), 500, l));
        Backend.signIn(ann);
        Backend.await(MessagingApi::isLogin);
        Dialog gifts = openGifts(bob);
        gifts.findViewById(R.id.topup_btn).performClick();
        Backend.await(() -> !gifts.isShowing());
        assertEquals(500 - Constants.scores[1], SPUtil.getUserInfo().balance);
        assertEquals(500 - Constants.scores[1], coins(ann));
        JSONArray got = backend.relay("/im/poll?session=" + bobSession + "&ack=0", null).getJSONArray("messages");
        assertEquals(1, got.length());
        assertEquals("App:GiftMsg", got.getJSONObject(0).getString("objectName"));
        assertEquals("http://127.0.0.1:" + backend.server.getPort() + "/file/gift/gift2.png",
                new JSONObject(got.getJSONObject(0).getString("content")).getString("content"));
    }

    /** J43: the chosen gift tapped again is no longer chosen: the button tops up and buys nothing. */
    @Test
    public void giftTappedAgainIsDeselected() {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        UserInfo ann = Backend.register("ann@mail.test", "Ann", 2, "27");
        SPUtil.saveToken(ann.accessToken);
        ann.balance = 500;
        Backend.call(l -> ApiManager.getInstance().recharge(App.getInstance(), 500, l));
        Backend.signIn(ann);
        Dialog gifts = openGifts(bob);
        RecyclerView grid = gifts.findViewById(R.id.gift_listview);
        grid.getChildAt(1).findViewById(R.id.gift_img).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(grid.getChildAt(1).findViewById(R.id.gift_item).getBackground());
        Intent next = clickStarts(detail, gifts.findViewById(R.id.topup_btn));
        assertEquals(21, next.getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(500, coins(ann));
    }

    /** J43, G12: without coins the gift button opens the top-up page and buys nothing. */
    @Test
    public void giftWithoutCoinsOpensTopUp() {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        signedIn("Ann", 2);
        Dialog gifts = openGifts(bob);
        Intent next = clickStarts(detail, gifts.findViewById(R.id.topup_btn));
        assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(21, next.getIntExtra(Constants.DATA_KEY, 0));
        assertFalse(gifts.isShowing());
    }
    /** The countdown's "hh:mm:ss" in seconds. */
    private static int seconds(TextView view) {
        String[] t = view.getText().toString().split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    /** J44: without a boost the boost shop opens; a boost used an hour ago counts down on the boost page. */
    @Test
    public void runningBoostCountsDown() {
        signedIn("Ann", 2);
        MainActivity main = start(MainActivity.class, null);
        View popular = meView(main).findViewById(R.id.mine_popular);
        Intent shop = clickStarts(main, popular);
        assertEquals(VipActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(1, shop.getIntExtra(Constants.GROUPKD_KEY, 0));
        SPUtil.saveBoostTime(System.currentTimeMillis() - 3600 * 1000L + "");
        CommonActivity page = start(CommonActivity.class, clickStarts(main, popular));
        Chronometer timer = page.findViewById(R.id.timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Robolectric leaves the window hidden; a Chronometer ticks only in a shown window.
        page.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        int left = seconds(timer);
        assertTrue(timer.getText().toString(), left > 23 * 3600 - 10 && left < 23 * 3600);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(seconds(timer) < left);
    }
}
