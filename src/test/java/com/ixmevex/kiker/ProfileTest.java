/*
 * Robolectric tests that drive the app's profile, contact-list, block and report, profile-editing,
 * photo and verification screens against a local Backend, checking both what the screens show and
 * what the server then returns. Each test gets a fresh Backend plus Ann and Bob, registered in
 * setUp. ApiManager requests go out under whichever token SPUtil holds, so tests switch users by
 * saving a token or calling Backend.signIn, and restore Ann's token after acting as someone else.
 * The app's started intents are drained from the application shadow by follow, which builds the
 * matching activity. The main looper is advanced by settle, and asynchronous results are waited
 * for with Backend.await.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixmevex.kiker.Backend.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.baseui.widget.CircleIconTextBtn;
import com.ixmevex.kiker.baseui.widget.CommonInput;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.ImagePhoto;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.chat.FragmentMessage;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.page.contacts.WhoILikedFragment;
import com.ixmevex.kiker.page.contacts.WhoViewedMeAdapter;
import com.ixmevex.kiker.page.contacts.WhoLikeMeFragment;
import com.ixmevex.kiker.page.contacts.WhoViewMeFragment;
import com.ixmevex.kiker.page.mine.EditPersonalityAndInterestTagsActivity;
import com.ixmevex.kiker.page.mine.EditProfileActivity;
import com.ixmevex.kiker.page.mine.FragmentMine;
import com.ixmevex.kiker.page.mine.UploadProfilePhotosActivity;
import com.ixmevex.kiker.page.setting.BlockListActivity;
import com.ixmevex.kiker.page.setting.PendingInfoFragment;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** J29–J34, J37–J41: profiles, likes and views, matches, block and report, my profile, editing, photos, verifying. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Created in setUp and stopped in tearDown; failedLoadMoreOfBlockedEnds also stops it mid-test
     * so that the next page request fails with a network error.
     */
    private Backend backend;
    /**
     * Serves as the Context for every ApiManager call and as the shadow whose started-activity
     * queue follow reads, since activities started from any screen land there.
     */
    private final App app = App.getInstance();
    /**
     * Both are registered anew before every test, so no test relies on accounts or data left by
     * another test.
     */
    private UserInfo ann, bob;

    @Before
    public void setUp() {
        backend = new Backend();
        // The age strings and numeric codes are passed through as given; fan and
        // failedLoadMoreOfBlockedEnds register more members in the same way.
        ann = Backend.register("ann@mail.test", "Ann", 2, "26");
        bob = Backend.register("bob@mail.test", "Bob", 1, "28");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // ------------------------------------------------------------------ helpers

    private static void settle() {
        // Advances the main looper by 100 ms of simulated time, so posted and briefly delayed
        // main-thread work runs; most helpers call it after each UI step before reading views.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the activity of this class the app asked for last, as the system would. */
    private <T extends Activity> T follow(Class<T> expected) {
        // Started intents are consumed one by one from the queue, so each later call sees only
        // what was started after the last one it took.
        Intent next;
        do {
            // Reaching the end of the queue without a match fails here with the expected class
            // named, rather than with a NullPointerException on the next line.
            next = Shadows.shadowOf(app).getNextStartedActivity();
            assertNotNull(expected.getSimpleName() + " not started", next);
        } while (next.getComponent() == null || !expected.getName().equals(next.getComponent().getClassName()));
        // setup runs the activity through create, start and resume with the app's own intent, so
        // its extras reach the screen exactly as the app put them.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        settle();
        return activity;
    }

    private static <T extends View> T find(Activity a, int id) {
        // The generic return lets callers assign straight to any View subtype; the cast is
        // unchecked, so a wrong type shows up as a ClassCastException at the caller's assignment.
        return a.findViewById(id);
    }

    /** Signs the user in and opens the Me tab of the main screen. */
    private FragmentMine mine(UserInfo user) {
        // Signing in before MainActivity is built makes the screen open for this user rather than
        // the one signed in earlier.
        Backend.signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the tab makes the main screen create FragmentMine, which the loop below then
        // finds among the added fragments.
        main.setSelectedTab(FragmentMine.class);
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMine) return (FragmentMine) f;
        }
        throw new AssertionError("no Me tab");
    }

    private static String row(FragmentMine mine, int id) {
        // Returns the content text of a SettingItemView row, such as the "1" count on the like row
        // or "Pending approval" on the verify row.
        return ((SettingItemView) mine.getView().findViewById(id)).getContent();
    }

    /** Opens a member's profile from a screen of the app, as the lists do. */
    private DetailPersonActivity openProfile(Activity from, UserInfo of) {
        // Goes through the same static entry the lists use, with the member turned into a
        // CardEntity, so the profile gets the same extras as it would from a list tap.
        DetailPersonActivity.gotoDetailPersonActivity(from, CardEntity.ConverUserInfoToCard(of));
        DetailPersonActivity detail = follow(DetailPersonActivity.class);
        // The name view is filled in asynchronously, so the wait for this member's nickname keeps
        // callers from reading a half-loaded profile.
        Backend.await(() -> of.getNickname().equals(((TextView) find(detail, R.id.detail_user_name)).getText().toString()));
        return detail;
    }

    private static void layout(RecyclerView list) {
        // Pending main-thread work runs first, so adapter changes are applied before the list is
        // measured.
        settle();
        // The list is measured at an exact 720 x 2000 and laid out by hand, so it creates its row
        // views and getChildAt has rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
    }

    /** Waits until a list page's rows show these names. */
    private static void awaitNames(RecyclerView list, String names) {
        // Each poll lays the list out again, because rows arrive and change asynchronously between
        // checks.
        Backend.await(() -> {
            layout(list);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Names are joined with a space after each. For rows Carl and Eve this builds
                // "Carl Eve ", which trims to "Carl Eve"; a list with no rows gives "", which
                // awaitNames(list, "") expects.
                s.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_view_name)).getText()).append(' ');
            }
            return names.equals(s.toString().trim());
        });
    }

    private static void pickItem(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's list has no known id, so it is found by searching the whole decor view
        // tree.
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared by equals on the adapter's own items, so this works only where
            // the dialog's items are the label strings themselves.
            if (text.equals(list.getItemAtPosition(i))) {
                // A null view with the position as both position and id still reaches the list's
                // item-click listener, just as a tap on that row would.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // The assertion message names the missing label, so a renamed menu entry is easy to spot.
        throw new AssertionError("no item " + text);
    }

    private static ListView findList(View v) {
        // A depth-first search that returns the first ListView it meets, or null when the tree
        // holds none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private List<CardEntity> cards(Consumer<ApiManager.RequestCallbackListenser> request) {
        // The response's data is turned back into JSON text and decoded with a TypeToken, because
        // the element type of a generic List is otherwise lost at runtime.
        return new Gson().fromJson(Backend.call(request).data.toString(), new TypeToken<List<CardEntity>>() {}.getType());
    }

    private UserInfo profileSeenBy(UserInfo viewer, UserInfo of) {
        // The viewer's token is left saved after this call, so a caller that goes on acting as Ann
        // must save her token again, as interestTagsEdited does.
        SPUtil.saveToken(viewer.accessToken);
        return new Gson().fromJson(Backend.call(l -> ApiManager.getInstance().viewUserProfile(app, of.getId(), l)).data.toString(), UserInfo.class);
    }

    /** Answers the picker the app opened with a small PNG, as the system document picker would. */
    private static void pickPhoto(Activity host) {
        // The app's own request is taken from the host's for-result queue and must be a
        // GET_CONTENT intent; if the app opened some other screen, the test fails here.
        Intent pick = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        try {
            // A real 64 x 48 RGB image, all black, is written so that code decoding the picked
            // file gets a valid PNG rather than arbitrary bytes.
            File png = File.createTempFile("pick", ".png");
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            // The result is delivered to the same intent the app started, so the app's
            // onActivityResult matches it to its request.
            Shadows.shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        } catch (IOException e) {
            // IOException is wrapped in an unchecked exception, so tests need no throws clause.
            throw new RuntimeException(e);
        }
        settle();
    }

    private static byte[] download(String url) {
        // The whole body is read through the URL stream; callers check only that its length is
        // above zero, proving the file is served.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A member who liked and viewed Ann and whom she liked back; Ann's token is the one kept. */
    private UserInfo fan(String name) {
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, 1, "28");
        // The fan's token makes the first two calls come from the fan, so Ann gains one liker and
        // one viewer.
        SPUtil.saveToken(u.accessToken);
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, ann.getId(), l));
        Backend.call(l -> ApiManager.getInstance().viewUserLook(app, ann.getId(), l));
        SPUtil.saveToken(ann.accessToken);
        // Ann likes back as well, making the like mutual, so each fan also appears in her matches
        // and her who-I-liked list. Twenty fans therefore fill a first page of twenty rows in all
        // four lists.
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, u.getId(), l));
        return u;
    }

    private CommonActivity page(int page) {
        // CommonActivity chooses its page from the int under Constants.DATA_KEY; the tests pass
        // the PAGE_ constants or the plain numbers the app itself uses.
        CommonActivity activity = Robolectric.buildActivity(CommonActivity.class,
                new Intent(app, CommonActivity.class).putExtra(Constants.DATA_KEY, page)).setup().get();
        settle();
        return activity;
    }

    /** Scrolls the list to its top and then to its last row, which loads the next page. */
    private static void toEnd(RecyclerView list) {
        // Going to row 0 first makes the jump to the last row a real scroll even when the list
        // already sits at its end, so the load-more that reaching the end starts can happen again.
        list.scrollToPosition(0);
        settle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    /** Scrolls to the end of the list while the server refuses Ann (signed out elsewhere), until the refusal is shown. */
    private void refusedPage(RecyclerView list) {
        // The count is taken before anything else happens, so the wait below needs a new toast and
        // cannot be met by an identical one shown earlier.
        int toasts = ShadowToast.shownToastCount();
        // With an empty token the server refuses the next page request, which the app reports as
        // "Please sign in again.".
        SPUtil.saveToken("");
        toEnd(list);
        Backend.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Please sign in again.", ShadowToast.getTextOfLatestToast());
        // Ann's token goes back at once, so the next load of the same page succeeds.
        SPUtil.saveToken(ann.accessToken);
    }

    /**
     * From a full first page of 20 rows: a refused page 2 ends loading more, and page 2 loaded
     * again, empty, keeps the rows without the empty view and ends loading more for good.
     */
    private void pagesOn(View page, RecyclerView list) {
        ViewGroup refresh = page.findViewById(R.id.refersh);
        // The list needs its full first page of 20 before the refused page is tried; any other
        // count means page 1 did not load as expected.
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        refusedPage(list);
        // After the refusal the footer must return to its idle text, rather than staying in a
        // loading state or claiming there is no more data.
        assertEquals("Pull to load more", PayTest.footer(refresh));
        toEnd(list);
        // With the token back, page 2 loads empty, so the footer switches to its final "No more
        // data" text.
        Backend.await(() -> "No more data".equals(PayTest.footer(refresh)));
        assertEquals(20, list.getAdapter().getItemCount());
        // The 20 earlier rows stay in the adapter, and the empty view stays hidden, even though
        // the last page brought no rows.
        assertEquals(View.GONE, page.findViewById(R.id.empty).getVisibility());
    }

    /** Pulls the view down by half its height and lets go. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts a quarter of the way down, in the middle horizontally. For a
        // 2000-pixel-high view it goes down at y 500, moves in five steps of 200 to 1500, and
        // lifts at 1500.
        float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Moves are spaced 20 ms apart so the drag has a velocity and reads as a pull, not a
            // jump.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + i * v.getHeight() / 10f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + v.getHeight() / 2f, 0));
        // One simulated second lets the release animation finish and the refresh request run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // ------------------------------------------------------------------ jobs

    /** J29 + J31: a visit is recorded, a like from each side opens the match page. */
    @Test
    public void profileVisitAndLikesFromBothSidesMakeAMatch() {
        // Ann opens Bob's profile from the Me tab's activity, and the profile load records her
        // visit for Bob.
        DetailPersonActivity detail = openProfile(mine(ann).getActivity(), bob);
        find(detail, R.id.like_btn).performClick();
        Backend.await(() -> "You liked Bob successfully".equals(ShadowToast.getTextOfLatestToast()));
        // peek does not consume the queue. A like from only one side must not start
        // CommonActivity, which is where the match page appears.
        Intent last = Shadows.shadowOf(app).peekNextStartedActivity();
        assertFalse(last != null && last.getComponent() != null && CommonActivity.class.getName().equals(last.getComponent().getClassName()));

        Backend.signIn(bob);
        // As Bob, the first card on his who-viewed-me page is Ann, which proves the visit above
        // was stored.
        assertEquals(ann.getId(), cards(l -> ApiManager.getInstance().whoViewedMe(app, "1", "20", l)).get(0).userId);
        detail = openProfile(detail, ann);
        find(detail, R.id.like_btn).performClick();
        Backend.await(() -> "You liked Ann successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Bob's like completes the mutual like, so the app now starts CommonActivity showing the
        // match text with Ann's name.
        CommonActivity match = follow(CommonActivity.class);
        assertEquals("You and Ann liked each other.", ((TextView) find(match, R.id.like_tip)).getText().toString());
        // The match page's button leads on into a one-to-one chat.
        find(match, R.id.Login_view).performClick();
        follow(SingleChatImActivity.class);
    }

    /** J30: who liked me, who viewed me and my matches, from the Me tab's counts to the rows. */
    @Test
    public void likesViewsAndMatchesListed() {
        SPUtil.saveToken(ann.accessToken);
        // Ann's view and like are sent straight to the server, so Bob's Me tab has one of each to
        // count.
        Backend.call(l -> ApiManager.getInstance().viewUserLook(app, bob.getId(), l));
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, bob.getId(), l));
        FragmentMine mine = mine(bob);
        // The counts arrive asynchronously; once the like count shows "1", the rows loaded in the
        // same pass are read at once.
        Backend.await(() -> "1".equals(row(mine, R.id.setting_item_who_like_me)));
        assertEquals("1", row(mine, R.id.setting_item_who_look_me));
        // Only Ann has liked so far, so no match exists yet.
        assertEquals("0", row(mine, R.id.setting_item_matches));

        mine.getView().findViewById(R.id.setting_item_who_like_me).performClick();
        CommonActivity likes = follow(CommonActivity.class);
        awaitNames(find(likes, R.id.rcv_live), "Ann");
        mine.getView().findViewById(R.id.setting_item_who_look_me).performClick();
        CommonActivity views = follow(CommonActivity.class);
        awaitNames(find(views, R.id.rcv_view_list), "Ann");

        // Bob likes Ann back, making the like mutual, so the matches page that opens next has her
        // row.
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, ann.getId(), l));
        mine.getView().findViewById(R.id.setting_item_matches).performClick();
        CommonActivity matches = follow(CommonActivity.class);
        RecyclerView list = find(matches, R.id.rcv_view_list);
        awaitNames(list, "Ann");
        // Match rows carry the time of the match under this prefix.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.create_time2)).getText().toString().startsWith("Matched me at "));
        list.getChildAt(0).findViewById(R.id.view_item).performClick();
        follow(DetailPersonActivity.class);
    }

    /** J30: who liked me, who viewed me and who I liked page on past a refused page to their end. */
    @Test
    public void contactListsPageOnPastARefusedPage() {
        // Twenty fans fill a first page of 20 rows on who liked Ann, who viewed her and whom she
        // liked.
        for (int i = 0; i < 20; i++) fan("Fan" + i);
        Backend.signIn(ann);
        CommonActivity likes = page(CommonActivity.PAGE_WHO_LIKE_ME);
        // The activity's content view is passed as the page root, so pagesOn finds the refresh
        // layout and the empty view inside it.
        pagesOn(find(likes, android.R.id.content), find(likes, R.id.rcv_live));
        CommonActivity views = page(CommonActivity.PAGE_WHO_LOOK_ME);
        pagesOn(find(views, android.R.id.content), find(views, R.id.rcv_view_list));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setSelectedTab(FragmentMessage.class);
        settle();
        // Who I Liked is reached from the message tab's connect button, which shows the contacts
        // pager that holds it.
        fragment(main.getSupportFragmentManager(), FragmentMessage.class).getView().findViewById(R.id.connect).performClick();
        settle();
        View liked = fragment(main.getSupportFragmentManager(), WhoILikedFragment.class).getView();
        RecyclerView likedList = liked.findViewById(R.id.rcv_view_list);
        pagesOn(liked, likedList);

        // shown again after another tab, the list starts from page 1: a member liked meanwhile is on top
        UserInfo zed = Backend.register("zed@mail.test", "Zed", 1, "28");
        // This like comes from Ann, so Zed becomes the newest entry on her who-I-liked list.
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, zed.getId(), l));
        ViewPager pager = main.findViewById(R.id.contacts_view_pager);
        for (int tab : new int[]{0, 2}) {   // away from Who I Liked if it is shown, then back
            pager.setCurrentItem(tab);
            settle();
        }
        // A reload from page 1 shows Zed first and still 20 rows: 21 members are liked, and the
        // first page holds the 20 newest.
        Backend.await(() -> likedList.getAdapter().getItemCount() == 20
                && "Zed".equals(((WhoViewedMeAdapter) likedList.getAdapter()).getDatas().get(0).name));
    }

    /** J30: matches come as one whole list: loading more shows each match once, and a refused load ends loading. */
    @Test
    public void matchesLoadMoreShowsEachMatchOnce() {
        for (int i = 0; i < 20; i++) fan("Fan" + i);
        Backend.signIn(ann);
        CommonActivity matches = page(CommonActivity.PAGE_MATCHES);
        RecyclerView list = find(matches, R.id.rcv_view_list);
        // Twenty mutual likes fill the first load of the matches page.
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        // The refusal must end loading without marking the list finished, so a later load can
        // still run.
        refusedPage(list);
        assertEquals("Pull to load more", PayTest.footer(find(matches, R.id.refersh)));
        fan("Zed");
        toEnd(list);
        // With one more match the list holds 21 rows. If the whole list were appended again on
        // load more, it would hold 41.
        Backend.await(() -> list.getAdapter().getItemCount() == 21);
    }

    /** J30: after the contacts tab reloads Who Liked Me or Who Viewed Me, the page's own pull-to-refresh still works. */
    @Test
    public void listsPullAfterTheTabReloadedThem() {
        fan("Eve");
        Backend.signIn(ann);
        CommonActivity likes = page(CommonActivity.PAGE_WHO_LIKE_ME);
        CommonActivity views = page(CommonActivity.PAGE_WHO_LOOK_ME);
        RecyclerView likeList = find(likes, R.id.rcv_live);
        RecyclerView viewList = find(views, R.id.rcv_view_list);
        // Eve alone is on both lists before the refreshes below.
        awaitNames(likeList, "Eve");
        awaitNames(viewList, "Eve");
        fan("Carl");
        ((WhoLikeMeFragment) likes.getFragment()).setRefersh();   // as the contacts tab's refresh does
        ((WhoViewMeFragment) views.getFragment()).setRefersh();
        // Newest first: Carl, who came last, heads the list.
        awaitNames(likeList, "Carl Eve");
        awaitNames(viewList, "Carl Eve");
        fan("Dan");
        // Dan is added next, so his row proves the page's own pull-to-refresh still reloads after
        // the earlier programmatic refresh.
        pull(find(likes, R.id.refersh));
        awaitNames(likeList, "Dan Carl Eve");
        pull(find(views, R.id.refersh));
        awaitNames(viewList, "Dan Carl Eve");
    }

    /** J32 + J33: report and block from a profile; the blocked user leaves the lists until unblocked. */
    @Test
    public void reportBlockAndUnblock() {
        SPUtil.saveToken(bob.accessToken);
        // Bob likes Ann, so he is on her like list, which must empty while he is blocked and
        // refill once he is unblocked.
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(app, ann.getId(), l));
        FragmentMine mine = mine(ann);
        DetailPersonActivity detail = openProfile(mine.getActivity(), bob);
        find(detail, R.id.titleRight).performClick();
        // Reporting is a two-step menu: the action first, then the reason.
        pickItem("Report");
        pickItem("Spam or scam");
        Backend.await(() -> "You reported this user!".equals(ShadowToast.getTextOfLatestToast()));

        find(detail, R.id.titleRight).performClick();
        pickItem("Block User");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Backend.await(detail::isFinishing);
        // Ann's like list no longer includes the member she blocked.
        assertTrue(cards(l -> ApiManager.getInstance().getLikeMeCardsList(app, "1", "20", l)).isEmpty());

        mine.getView().findViewById(R.id.setting_item_block).performClick();
        Activity blocks = follow(BlockListActivity.class);
        RecyclerView list = find(blocks, R.id.rcv_view_list);
        awaitNames(list, "Bob");
        list.getChildAt(0).findViewById(R.id.view_item).performClick();
        // A blocked member's profile opened from the block list hides its action buttons.
        assertEquals(View.GONE, find(follow(DetailPersonActivity.class), R.id.detail_user_buttons).getVisibility());
        // A long press on the row offers the unblock action.
        list.getChildAt(0).findViewById(R.id.view_item).performLongClick();
        pickItem("Unblock");
        Backend.await(() -> "You unblocked the user! ".equals(ShadowToast.getTextOfLatestToast()));
        // The block list becomes empty after unblocking, and Bob returns to Ann's like list.
        awaitNames(list, "");
        assertEquals(bob.getId(), cards(l -> ApiManager.getInstance().getLikeMeCardsList(app, "1", "20", l)).get(0).userId);
    }

    /** J34: the Me tab shows the account and leads on; an approved verification shows as verified. */
    @Test
    public void myProfileHub() throws Exception {
        SPUtil.saveToken(ann.accessToken);
        File photo = File.createTempFile("face", ".jpg");
        // These three bytes are not an image; the upload is needed only so the server holds a
        // certify photo for Ann.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The upload listener is wrapped so that Backend.call receives its final callback;
        // progress updates are ignored.
        assertTrue(Backend.call(l -> ApiManager.getInstance().uploadImage(app, "upload/certify", photo, null, new ApiManager.RequestUploadCallbackListenser() {
            public void callback(ResponseData data) { l.callback(data); }
            public void onProgress(String path, long total, long done, boolean finished) { }
        })).success);
        // The server's certify decision for Ann is set to approved before her Me tab loads.
        backend.server.reviewCertify(ann.getId(), true);

        FragmentMine mine = mine(ann);
        assertEquals("Ann", ((TextView) mine.getView().findViewById(R.id.mine_name)).getText().toString());
        mine.getView().findViewById(R.id.setting_item_coins).performClick();
        // The coins row opens CommonActivity with page 21, the page that PayTest opens as top-up.
        assertEquals(21, Shadows.shadowOf(app).getNextStartedActivity().getIntExtra(Constants.DATA_KEY, 0));
        // Approval reaches the device through a profile refresh; iscertify becomes 2 once it
        // arrives.
        Backend.await(() -> SPUtil.getUserInfo().iscertify == 2);
        mine.getView().findViewById(R.id.edit_btn).performClick();
        EditProfileActivity edit = follow(EditProfileActivity.class);   // its Preview tab shows the badge
        assertEquals(View.VISIBLE, find(edit, R.id.verified_img).getVisibility());
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.verify_label).getVisibility());
        // For a verified account the verify row opens a confirmation dialog instead of the
        // verification page.
        mine.getView().findViewById(R.id.verify_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Verified Success", ((TextView) dialog.findViewById(R.id.tips)).getText().toString());
    }

    /** J37: edited details are saved and are what another member then sees. */
    @Test
    public void editedProfileIsWhatOthersSee() {
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.edit_btn).performClick();
        EditProfileActivity edit = follow(EditProfileActivity.class);
        ((EditText) find(edit, R.id.aboutme)).setText("Hiking and tea");
        find(edit, R.id.setting_item_smoking).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        ((NumberPicker) ((ViewGroup) wheel.findViewById(R.id.wheel_id_picker_container)).getChildAt(0)).setValue(1);
        wheel.findViewById(R.id.wheel_id_title_bar_ok).performClick();
        assertEquals("Socially", ((SettingItemView) find(edit, R.id.setting_item_smoking)).getContent());
        // The title bar's right button saves, and the editor finishes once the server accepts.
        find(edit, R.id.titleRight).performClick();
        Backend.await(edit::isFinishing);
        // The saved introduction is also written to the locally stored user.
        assertEquals("Hiking and tea", SPUtil.getUserInfo().getIntroduce());

        Backend.signIn(bob);
        DetailPersonActivity detail = openProfile(mine.getActivity(), ann);
        assertEquals("Hiking and tea", ((TextView) find(detail, R.id.detail_about_me_txt)).getText().toString());
        // The basic-info text lists its fields as "name : value", so the saved choice is checked
        // as a substring.
        assertTrue(((TextView) find(detail, R.id.detail_basic_me_txt)).getText().toString().contains("Smoking : Socially"));
    }

    /** J38: interest tags chosen in the tag editor are saved and come back to the edit page. */
    @Test
    public void interestTagsEdited() {
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.edit_btn).performClick();
        EditProfileActivity edit = follow(EditProfileActivity.class);
        TagContainerLayout interests = find(edit, R.id.detail_interest_tags);
        interests.getTagView(interests.getChildCount() - 1).performClick();
        Intent open = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        EditPersonalityAndInterestTagsActivity tags = Robolectric.buildActivity(EditPersonalityAndInterestTagsActivity.class, open).setup().get();
        TagContainerLayout all = find(tags, R.id.edit_tags);
        // Tags are tapped by their index in the editor's list, so each tap toggles that tag.
        all.getTagView(all.getTags().indexOf("Cooking")).performClick();
        all.getTagView(all.getTags().indexOf("Games")).performClick();
        find(tags, R.id.titleRight).performClick();
        assertTrue(tags.isFinishing());
        Intent result = Shadows.shadowOf(tags).getResultIntent();
        // The editor saves to the server itself, before its result is delivered back;
        // profileSeenBy checks as Bob, which leaves Bob's token saved.
        Backend.await(() -> "Cooking,Games".equals(profileSeenBy(bob, ann).interest));
        SPUtil.saveToken(ann.accessToken);

        // The editor's result is handed to the edit page, which must show the two chosen tags
        // followed by the add tag.
        Shadows.shadowOf(edit).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(Arrays.asList("Cooking", "Games", " +  "), interests.getTags());

        interests.getTagView(interests.getChildCount() - 1).performClick();   // both taken off again
        Intent again = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        tags = Robolectric.buildActivity(EditPersonalityAndInterestTagsActivity.class, again).setup().get();
        all = find(tags, R.id.edit_tags);
        all.getTagView(all.getTags().indexOf("Cooking")).performClick();
        // Tapping the same two tags again deselects them, so the editor returns an empty choice.
        all.getTagView(all.getTags().indexOf("Games")).performClick();
        find(tags, R.id.titleRight).performClick();
        Shadows.shadowOf(edit).receiveResult(again, Activity.RESULT_OK, Shadows.shadowOf(tags).getResultIntent());
        find(edit, R.id.titleRight).performClick();   // the edit page's save says there are none
        // The empty interest string on the server proves the edit page's save sent no tags.
        Backend.await(() -> "".equals(profileSeenBy(bob, ann).interest));
    }

    /** J39: an uploaded avatar and photo are stored, served back and shown to other members. */
    @Test
    public void uploadedPhotosAreServedAndShown() {
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.mine_upload_photo).performClick();
        Activity photos = follow(UploadProfilePhotosActivity.class);
        RecyclerView grid = find(photos, R.id.recycler_image);
        layout(grid);
        // The first grid cell sets the avatar; its upload ends with an icon URL on the local
        // server, at 127.0.0.1.
        grid.getChildAt(0).performClick();
        pickPhoto(photos);
        Backend.await(() -> String.valueOf(SPUtil.getUserInfo().getIcon_url()).startsWith("http://127.0.0.1"));
        // The second cell adds a profile photo; the wait ends once the latest dialog is no longer
        // showing.
        grid.getChildAt(1).performClick();
        pickPhoto(photos);
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        String avatar = SPUtil.getUserInfo().getIcon_url();
        Backend.signIn(bob);
        UserInfo seen = profileSeenBy(bob, ann);
        // Bob gets the same avatar URL that was stored on Ann's device.
        assertEquals(avatar, seen.getIcon_url());
        assertTrue(download(seen.getIcon_url()).length > 0);
        // Both the avatar and the first photo are fetched over HTTP, proving the server serves
        // what it stored.
        assertTrue(download(seen.list.get(0).location).length > 0);
        DetailPersonActivity detail = openProfile(photos, ann);
        // After the two uploads, the profile pager that another member sees has two pages.
        assertEquals(2, ((ViewPager) find(detail, R.id.userprofile_img_pager)).getAdapter().getCount());
    }

    /** J39: a tap while the grid re-lays out is ignored; a replaced photo leaves the server. */
    @Test
    public void replacedPhotoLeavesTheServer() throws Exception {
        SPUtil.saveToken(ann.accessToken);
        File photo = File.createTempFile("old", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The existing photo's id is read from the upload reply so the replacement can be told
        // apart from it later.
        String old = ((JSONObject) Backend.call(l -> ApiManager.getInstance().uploadImage(app, "upload/aff", photo, "4", new ApiManager.RequestUploadCallbackListenser() {
            public void callback(ResponseData data) { l.callback(data); }
            public void onProgress(String path, long total, long done, boolean finished) { }
        })).data).optString("id");
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.mine_upload_photo).performClick();
        Activity photos = follow(UploadProfilePhotosActivity.class);
        RecyclerView grid = find(photos, R.id.recycler_image);
        // The grid needs the profile reply with the existing photo before its slots reflect the
        // server's list.
        Backend.await(() -> SPUtil.getUserInfo().list != null && !SPUtil.getUserInfo().list.isEmpty());
        layout(grid);
        while (Shadows.shadowOf(photos).getNextStartedActivityForResult() != null) {
            // passes over what was started before the tap
        }
        // This marks the grid's layout as pending without running it, so the tap below falls while
        // the grid re-lays out, and must start no picker.
        grid.getAdapter().notifyDataSetChanged();   // as a profile reply does
        grid.getChildAt(1).performClick();
        assertNull(Shadows.shadowOf(photos).getNextStartedActivityForResult());

        layout(grid);
        // After a fresh layout the same slot responds and opens the picker for replacing its
        // photo.
        grid.getChildAt(1).performClick();   // the slot that shows the old photo
        pickPhoto(photos);
        Backend.await(() -> {
            List<ImagePhoto> list = profileSeenBy(ann, ann).list;
            // The server keeps one photo, and its id differs from the old one, so the old photo
            // was removed rather than kept alongside the new one.
            return list.size() == 1 && !old.equals(list.get(0).id);
        });
    }

    /** J33: a failed next page of blocked members stops loading. */
    @Test
    public void failedLoadMoreOfBlockedEnds() {
        SPUtil.saveToken(ann.accessToken);
        // Twenty blocked members fill the block list's first page.
        for (int i = 1; i <= 20; i++) {   // a full first page
            UserInfo u = Backend.register("b" + i + "@mail.test", "B" + i, 1, "30");
            Backend.call(l -> ApiManager.getInstance().addBlacklist(app, u.getId(), l));
        }
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.setting_item_block).performClick();
        Activity blocks = follow(BlockListActivity.class);
        RecyclerView list = find(blocks, R.id.rcv_view_list);
        // The list must hold its 20 rows and have no layout pending, so the scroll below acts on a
        // settled list.
        Backend.await(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0 && !list.isLayoutRequested());
        // With the backend stopped, the page 2 request cannot connect, and the app reports a
        // network error.
        backend.stop();
        list.scrollToPosition(19);
        Backend.await(() -> "Network error, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The failure ends loading, returning the footer to its idle text.
        assertEquals("Pull to load more", PayTest.footer(find(blocks, R.id.refersh)));
    }

    /** J40: a verification photo is sent; the account is then pending and Me leads to the pending page. */
    @Test
    public void verifyWithPhoto() {
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.verify_item).performClick();
        CommonActivity verify = follow(CommonActivity.class);
        // With no photo chosen, the request button first opens the picker; the second press sends
        // the chosen photo.
        find(verify, R.id.btRequest).performClick();
        pickPhoto(verify);
        find(verify, R.id.btRequest).performClick();
        // Sending marks the account as pending, which is iscertify 1, both on the device and at
        // the server.
        Backend.await(() -> SPUtil.getUserInfo().iscertify == 1);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("Sent", ((TextView) sent.findViewById(R.id.tips)).getText().toString());
        assertEquals(1, profileSeenBy(ann, ann).iscertify);

        // The Me tab's verify row shows the pending state and now leads to the pending page rather
        // than to the form.
        assertEquals("Pending approval", row(mine, R.id.verify_item));
        mine.getView().findViewById(R.id.verify_item).performClick();
        CommonActivity pending = follow(CommonActivity.class);
        assertTrue(pending.getFragment() instanceof PendingInfoFragment);
    }

    /** J41: taps SEND on the shown code field and returns the code the stand-in printed for ann. */
    private String sendCode(CommonActivity verify) {
        CommonInput code = find(verify, R.id.code);
        // The code field and its send button must be visible before a code can be requested.
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals(View.VISIBLE, code.findViewById(R.id.tips_btn).getVisibility());
        code.findViewById(R.id.tips_btn).performClick();
        // The server keeps the last code emailed to each address; the wait ends once one exists
        // for Ann.
        Backend.await(() -> backend.server.lastEmailCode("ann@mail.test") != null);
        return backend.server.lastEmailCode("ann@mail.test");
    }

    /** J41: the email is verified with the code the server sent. */
    @Test
    public void verifyEmailByCode() {
        Backend.signIn(ann);
        CommonActivity settings = Robolectric.buildActivity(CommonActivity.class,
                new Intent(app, CommonActivity.class).putExtra(Constants.DATA_KEY, 2)).setup().get();
        settle();
        find(settings, R.id.verify_item_email).performClick();
        CommonActivity verify = follow(CommonActivity.class);
        ((CommonInput) find(verify, R.id.code)).setText(sendCode(verify));
        // Filling in the code enables the request button.
        assertTrue(find(verify, R.id.btRequest).isEnabled());
        find(verify, R.id.btRequest).performClick();
        Backend.await(verify::isFinishing);
        assertEquals("Verified Success", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tips)).getText().toString());
        // The verified email shows both in the locally stored user and at the server.
        assertEquals(1, SPUtil.getUserInfo().iscertifyemail);
        assertEquals(1, profileSeenBy(ann, ann).iscertifyemail);
    }

    /** J41: a wrong code leaves the email unverified and says so. */
    @Test
    public void wrongEmailCodeIsRefused() {
        Backend.signIn(ann);
        CommonActivity verify = Robolectric.buildActivity(CommonActivity.class,
                new Intent(app, CommonActivity.class).putExtra(Constants.DATA_KEY, 3)).setup().get();
        String right = sendCode(verify);
        ((CommonInput) find(verify, R.id.code)).setText((right.charAt(0) == '1' ? "2" : "1") + right.substring(1));
        find(verify, R.id.btRequest).performClick();
        Backend.await(() -> "The code is invalid, pls resend".equals(ShadowToast.getTextOfLatestToast()));
        // The page stays open, and the email stays unverified on the device.
        assertFalse(verify.isFinishing());
        assertEquals(0, SPUtil.getUserInfo().iscertifyemail);
    }

    /** J34's membership button and the screens' title bar as a layout declares them: a title set later shows; white is a colour. */
    @Test
    public void declaredWidgetsShowTitleAndWhite() {
        // The button is built from the same attributes a layout would declare: an icon and a white
        // text colour given as "#FFFFFFFF".
        CircleIconTextBtn membership = new CircleIconTextBtn(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.citIcon, "@mipmap/vip_liked").addAttribute(R.attr.citTextColor, "#FFFFFFFF").build());
        // The title is set after construction, yet its label must still become visible and keep
        // the declared colour.
        membership.setTitle("Premium Member");
        TextView label = membership.findViewById(R.id.circle_title_tv);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(Color.WHITE, label.getCurrentTextColor());

        // A declared title colour of white must be applied to the centre title.
        TopBar white = new TopBar(app, Robolectric.buildAttributeSet().addAttribute(R.attr.barTitleColor, "#FFFFFFFF").build());
        assertEquals(Color.WHITE, ((TextView) white.findViewById(R.id.titleCenter)).getCurrentTextColor());
        TopBar plain = new TopBar(app, Robolectric.buildAttributeSet().build());
        // With no colour declared, the title falls back to the app's text_main colour.
        assertEquals(app.getColor(R.color.text_main), ((TextView) plain.findViewById(R.id.titleCenter)).getCurrentTextColor());
    }
}
