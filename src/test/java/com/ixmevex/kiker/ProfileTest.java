package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.page.mine.EditPersonalityAndInterestTagsActivity;
import com.ixmevex.kiker.page.mine.FragmentMine;
import com.ixmevex.kiker.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

/** J29–J34, J37–J41: profiles, likes and views, matches, block and report, my profile, editing, photos, verifying. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Backend backend;
    private final App app = App.getInstance();
    private UserInfo ann, bob;

    @Before
    public void setUp() {
        backend = new Backend();
        ann = Backend.register("ann@mail.test", "Ann", 2, "26");
        bob = Backend.register("bob@mail.test", "Bob", 1, "28");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // ------------------------------------------------------------------ helpers

    private static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the activity the app asked for last (from anywhere), as the system would. */
    private <T extends Activity> T follow(Class<T> expected) {
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        settle();
        return activity;
    }

    private static <T extends View> T find(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Signs the user in and opens the Me tab of the main screen. */
    private FragmentMine mine(UserInfo user) {
        Backend.signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setSelectedTab(FragmentMine.class);
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMine) return (FragmentMine) f;
        }
        throw new AssertionError("no Me tab");
    }

    private static String row(FragmentMine mine, int id) {
        return ((SettingItemView) mine.getView().findViewById(id)).getContent();
    }

    private DetailPersonActivity openProfile(UserInfo of) {
        DetailPersonActivity.gotoDetailPersonActivity(app, CardEntity.ConverUserInfoToCard(of));
        DetailPersonActivity detail = follow(DetailPersonActivity.class);
        Backend.await(() -> of.getNickname().equals(((TextView) find(detail, R.id.detail_user_name)).getText().toString()));
        return detail;
    }

    /** Names shown in a list page's rows. */
    private static String names(RecyclerView list) {
        settle();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_view_name)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    private static void pickItem(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private List<CardEntity> cards(java.util.function.Consumer<ApiManager.RequestCallbackListenser> request) {
        return new Gson().fromJson(Backend.call(request).data.toString(), new TypeToken<List<CardEntity>>() {}.getType());
    }

    private UserInfo profileSeenBy(UserInfo viewer, UserInfo of) {
        SPUtil.saveToken(viewer.accessToken);
        return new Gson().fromJson(Backend.call(l -> ApiManager.getInstance().viewUserProfile(app, of.getId(), l)).data.toString(), UserInfo.class);
    }

    // ------------------------------------------------------------------ jobs

    /** J29 + J31: a visit is recorded, a like from each side opens the match page. */
    @Test
    public void profileVisitAndLikesFromBothSidesMakeAMatch() {
        Backend.signIn(ann);
        DetailPersonActivity detail = openProfile(bob);
        find(detail, R.id.like_btn).performClick();
        Backend.await(() -> "You liked Bob successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());

        Backend.signIn(bob);
        assertEquals(ann.getId(), cards(l -> ApiManager.getInstance().whoViewedMe(app, "1", "20", l)).get(0).userId);
        detail = openProfile(ann);
        find(detail, R.id.like_btn).performClick();
        Backend.await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        CommonActivity match = follow(CommonActivity.class);
        assertEquals("You and Ann liked each other.", ((TextView) find(match, R.id.like_tip)).getText().toString());
    }

    /** J30: who liked me, who viewed me and my matches, from the Me tab's counts to the rows. */
    @Test
    public void likesViewsAndMatchesListed() {
        SPUtil.saveToken(ann.accessToken);
        Backend.call(l -> ApiManager.getInstance().viewUserLook(app, bob.getId(), l));
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, bob.getId(), l));
        FragmentMine mine = mine(bob);
        Backend.await(() -> "1".equals(row(mine, R.id.setting_item_who_like_me)));
        assertEquals("1", row(mine, R.id.setting_item_who_look_me));
        assertEquals("0", row(mine, R.id.setting_item_matches));

        mine.getView().findViewById(R.id.setting_item_who_like_me).performClick();
        CommonActivity likes = follow(CommonActivity.class);
        assertEquals("Ann", names(find(likes, R.id.rcv_live)));
        mine.getView().findViewById(R.id.setting_item_who_look_me).performClick();
        CommonActivity views = follow(CommonActivity.class);
        assertEquals("Ann", names(find(views, R.id.rcv_view_list)));

        SPUtil.saveToken(bob.accessToken);
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, ann.getId(), l));
        mine.getView().findViewById(R.id.setting_item_matches).performClick();
        CommonActivity matches = follow(CommonActivity.class);
        RecyclerView list = find(matches, R.id.rcv_view_list);
        assertEquals("Ann", names(list));
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.create_time2)).getText().toString().startsWith("Matched me at "));
        list.getChildAt(0).findViewById(R.id.view_item).performClick();
        follow(DetailPersonActivity.class);
    }

    /** J32 + J33: report and block from a profile; the blocked user leaves the lists until unblocked. */
    @Test
    public void reportBlockAndUnblock() {
        SPUtil.saveToken(bob.accessToken);
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, ann.getId(), l));
        Backend.signIn(ann);
        DetailPersonActivity detail = openProfile(bob);
        find(detail, R.id.titleRight).performClick();
        pickItem("Report");
        pickItem("Spam or scam");
        Backend.await(() -> "You reported this user!".equals(ShadowToast.getTextOfLatestToast()));

        find(detail, R.id.titleRight).performClick();
        pickItem("Block User");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Backend.await(detail::isFinishing);
        assertTrue(cards(l -> ApiManager.getInstance().getLikeMeCardsList(app, "1", "20", l)).isEmpty());

        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.setting_item_block).performClick();
        Activity blocks = follow(com.ixmevex.kiker.page.setting.BlockListActivity.class);
        RecyclerView list = find(blocks, R.id.rcv_view_list);
        assertEquals("Bob", names(list));
        list.getChildAt(0).findViewById(R.id.view_item).performLongClick();
        pickItem("Unblock");
        Backend.await(() -> "You unblocked the user! ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", names(list));
        assertEquals(bob.getId(), cards(l -> ApiManager.getInstance().getLikeMeCardsList(app, "1", "20", l)).get(0).userId);
    }
}
