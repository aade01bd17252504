package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.VipActivity;
import com.ixmevex.kiker.page.mine.FragmentMine;
import com.ixmevex.kiker.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
        return Robolectric.buildActivity(VipActivity.class, next).setup().get();
    }

    @Test
    public void vipPurchaseIsRefusedWhileUnpaid() {
        signedIn("Ann", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> true);
        VipActivity vip = openVip(main);
        Backend.await(() -> true);
        vip.findViewById(R.id.btRequest).performClick();
        Backend.await(() -> true);
        assertFalse(vip.isFinishing());
        assertEquals(0, SPUtil.getUserInfo().ispay);
    }

    @Test
    public void paidVipPurchaseOpensTheGate() {
        signedIn("Ann", 2);
        BillingClient.setTestPurchaser((sku, type) -> true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VipActivity vip = openVip(main);
        vip.findViewById(R.id.btRequest).performClick();
        Backend.await(() -> vip.isFinishing() && SPUtil.getUserInfo().ispay != 0);
        assertNull(clickStarts(main, meView(main).findViewById(R.id.mine_standard)));
    }
}
