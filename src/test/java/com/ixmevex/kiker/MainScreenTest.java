/*
 * Runs MainActivity's tabs and the popular and country screens against a live Backend. Each test
 * registers users through the API, switches the saved token to act as one of them, and then opens
 * the screen under test with Robolectric. Server replies arrive asynchronously, so every check
 * that depends on a reply polls with Backend.await. setUp gives each test a fresh Backend, an
 * empty search filter and granted location permission, and tearDown undoes the filter and stops
 * the server. The helpers build users, buy VIP, synthesize swipe gestures and grant boosts by
 * writing the server's fields through reflection.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixmevex.kiker.Backend.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.SwitchView;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.common.CountryCodeChooseActivity;
import com.ixmevex.kiker.page.common.VipActivity;
import com.ixmevex.kiker.page.home.CardsStackAdapter;
import com.ixmevex.kiker.page.home.DiscoverFragment;
import com.ixmevex.kiker.page.home.HomeFragment;
import com.ixmevex.kiker.page.home.PopularViewAllActivity;
import com.ixmevex.kiker.page.home.RandomMemberAdapter;
import com.ixmevex.kiker.page.rank.RankAdapter;
import com.ixmevex.kiker.page.rank.RankFragment;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** J8-J14: MainActivity's discover, search, filter, popular, country and rank screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Created anew for each test and stopped in tearDown. The load-more test also stops it partway
     * through, so that later requests fail.
     */
    private Backend backend;
    private final ApiManager api = ApiManager.getInstance();
    private final App app = App.getInstance();
    /**
     * Filled in by main() with the shown dialog that holds R.id.recently_random. JUnit builds a
     * new instance for each test, so it starts out null every time.
     */
    private Dialog matchDialog;

    @Before
    public void setUp() {
        backend = new Backend();
        // The filter is kept statically, so a filter saved by one test would otherwise narrow the
        // grids of the next.
        SPUtil.saveSearchConditionFilter(null); // the filter lives in a static field
        // Location allowed, as the Locating tab asks: an unanswered request would be first in line for
        // the fragments' activity results and among the started activities.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        SPUtil.saveSearchConditionFilter(null); // nor leave it to later tests
        backend.stop();
    }

    /** A user with an avatar, so MainActivity does not ask for one; optionally with an address. */
    private UserInfo user(String name, int gender, String address) {
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, gender, "27");
        // Every later API call in this helper carries the saved token, so it acts as this new
        // user.
        SPUtil.saveToken(u.accessToken);
        // Uploads a photo URL built from the name. The result is not checked.
        Backend.call(l -> api.editUserMorePhotos(app, "http://127.0.0.1/file/" + name + ".png", l));
        if (address != null) {
            u.setAddress(address);
            // The address is written into the profile, and the call must succeed. The country
            // filter test depends on this.
            assertTrue(Backend.call(l -> api.editUserProfile(app, u, l)).success);
        }
        return u;
    }

    /**
     * Changes only the token used by direct API calls. Screens that are already open are not
     * touched.
     */
    private void as(UserInfo u) {
        SPUtil.saveToken(u.accessToken);
    }

    private void vip(UserInfo u) {
        as(u);
        // Without accepted receipts the purchase would be refused. The call also sends a one-month
        // membership product id.
        backend.server.acceptReceipts(true);
        assertTrue(Backend.call(l -> api.googlePlay(app, "{\"productId\":\"one_month_membership\"}", l)).success);
    }

    /** Signs in and opens the main screen; returns once the random-match dialog (matchDialog) is up. */
    private MainActivity main(UserInfo me) {
        // Signs in first, so that MainActivity starts with this session. main() then polls until
        // the random-match dialog is among the shown dialogs.
        Backend.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> {
            // Keeps the last shown dialog that contains the random grid. Other dialogs are
            // ignored.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.recently_random) != null) matchDialog = d;
            return matchDialog != null;
        });
        return main;
    }

    /**
     * Reads only the rows that are laid out as children of the list, not every adapter item. Rows
     * without a nameId view are skipped.
     */
    private static List<String> names(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(nameId);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The next screen the activity starts, waiting for it where a server reply comes first. */
    private static Intent next(Activity activity, Class<?> type) {
        // A one-element array, because a lambda cannot assign a local variable. Each poll removes
        // the intent it reads, so the wait ends at the first started activity, and that one must
        // be of the given type.
        Intent[] next = new Intent[1];
        Backend.await(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Drags across half the view's width, right (1) or left (-1), and lets the card fly out. */
    private static void swipe(View v, int dir) {
        // A horizontal drag only, with dy set to 0.
        drag(v, dir, 0);
    }

    /** Drags from the view's centre by half its size along x (dx) and y (dy), each -1, 0 or 1, and lets go. */
    private static void drag(View v, int dx, int dy) {
        // All events share the same down time. The moves are 20 ms apart and the up event comes at
        // 120 ms.
        long t = SystemClock.uptimeMillis();
        // Starts at the centre. For a 360-pixel-wide view, x begins at 180 and each of the five
        // moves adds 36 when dx is 1, ending at 360.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x + dx * i * v.getWidth() / 10f, y + dy * i * v.getHeight() / 10f, 0));
        }
        // Lets go half a width or height from the centre, which is the same point as the last
        // move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx * v.getWidth() / 2f, y + dy * v.getHeight() / 2f, 0));
        // Advances the clock by one second, so that the fling-out animation and the posted work
        // have finished before the test reads the stack.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<CardEntity> cards(Object data) {
        // data is turned back into text with toString and parsed by Gson as a JSON array of
        // CardEntity.
        return new Gson().fromJson(data.toString(), new TypeToken<List<CardEntity>>() {}.getType());
    }

    @Test
    public void randomMatchLikesOnlyTickedFaces() {
        // Two male users and a female Ann. The grid is expected to show exactly two faces.
        user("Bob", 1, null);
        user("Carl", 1, null);
        UserInfo ann = user("Ann", 2, null);
        main(ann);
        Dialog dialog = matchDialog;
        assertTrue(dialog.isShowing());
        RecyclerView grid = dialog.findViewById(R.id.recently_random);
        assertEquals(2, grid.getChildCount());
        View face = grid.getChildAt(0);
        String ticked = ((TextView) face.findViewById(R.id.random_tv_username)).getText().toString();
        // Tapping the photo ticks that face.
        face.findViewById(R.id.random_iv_photo).performClick();
        RandomMemberAdapter adapter = (RandomMemberAdapter) grid.getAdapter();
        RecyclerViewHolder row = (RecyclerViewHolder) grid.getChildViewHolder(face);
        // Binding the same holder to row 1 and then to row 0 shows that the tick belongs to the
        // position and does not stay on the recycled view.
        adapter.onBindViewHolder(row, 1);   // the ticked row recycled for the other face
        assertFalse(face.findViewById(R.id.random_checked).isSelected());
        adapter.onBindViewHolder(row, 0);
        assertTrue(face.findViewById(R.id.random_checked).isSelected());
        // The request button likes the ticked faces, and the dialog closes once the reply comes
        // in.
        dialog.findViewById(R.id.btRequest).performClick();
        Backend.await(() -> !dialog.isShowing());
        assertEquals("You liked them successfully.", ShadowToast.getTextOfLatestToast());

        // Page "1" with size "20" is asked for. Only the single ticked face has been liked.
        List<CardEntity> liked = cards(Backend.call(l -> api.getILikeCardsList(app, "1", "20", l)).data);
        assertEquals(1, liked.size());
        assertEquals(ticked, liked.get(0).name);
    }

    @Test
    public void discoverSwipesLikeDislikeAndLockAfterSecondStack() {
        user("Dan", 1, null);
        UserInfo eve = user("Eve", 2, null);
        UserInfo bob = user("Bob", 1, null);
        UserInfo ann = user("Ann", 2, null);
        as(bob);
        // Bob likes Ann first, so Ann swiping Bob to the right makes a match.
        Backend.call(l -> api.likeSomeOne(app, ann.getId(), l));
        Backend.call(l -> api.updateUserActiveTime(app, l));  // active last: on top of the stack
        MainActivity main = main(ann);
        // Closes the random-match dialog so that the swipes reach the discover stack.
        matchDialog.findViewById(R.id.cancel_btn).performClick();
        View discover = fragment(main.getSupportFragmentManager(), DiscoverFragment.class).getView();
        RecyclerView stack = discover.findViewById(R.id.card_stack_view);
        // Waits until three cards (Dan, Eve and Bob) are loaded and at least one is laid out.
        Backend.await(() -> stack.getAdapter().getItemCount() == 3 && stack.getChildCount() > 0);

        swipe(stack, 1);   // Bob liked Ann already: the match page
        Intent match = next(main, CommonActivity.class);
        // The match page is a CommonActivity opened with code 12.
        assertEquals(12, match.getIntExtra(Constants.DATA_KEY, 0));
        swipe(stack, -1);  // Eve disliked
        // Fay registers after the first stack was fetched, so only the second fetch can include
        // her.
        UserInfo fay = Backend.register("fay@mail.test", "Fay", 2, "27");
        // Records the top card's user id before the last swipe, so the like can be checked against
        // the server afterwards.
        String last = ((CardEntity) stack.findViewById(R.id.item_image).getTag()).userId;
        swipe(stack, 1);   // Dan, the last card, liked like any other: a second stack is fetched
        Backend.await(() -> stack.getAdapter().getItemCount() == 1);  // Bob and Dan liked and Eve disliked are gone
        assertEquals(fay.getId(), ((CardEntity) stack.findViewById(R.id.item_image).getTag()).userId);
        assertTrue(cards(Backend.call(l -> api.getILikeCardsList(app, "1", "20", l)).data).stream().anyMatch(c -> last.equals(c.userId)));

        swipe(stack, 1);   // the second stack runs out: a non-VIP user waits 2 hours
        // After the second stack runs out, a non-VIP user sees the upgrade panel and a timer, and
        // the upgrade button opens VipActivity.
        Backend.await(() -> discover.findViewById(R.id.upgrade_relative).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, discover.findViewById(R.id.timer).getVisibility());
        discover.findViewById(R.id.upgrade_btn).performClick();
        next(main, VipActivity.class);
    }

    @Test
    public void emptyDiscoverLeadsToTheSearchTab() {
        UserInfo bob = user("Bob", 1, null);
        UserInfo ann = user("Ann", 2, null);
        as(ann);
        // Ann dislikes the only other user in advance, so discover has no card to show.
        Backend.call(l -> api.dislikeSomeOne(app, bob.getId(), l));
        MainActivity main = main(ann);
        View discover = fragment(main.getSupportFragmentManager(), DiscoverFragment.class).getView();
        Backend.await(() -> discover.findViewById(R.id.empty_relative).getVisibility() == View.VISIBLE);
        // The empty view's modify button moves the pager to page 1.
        discover.findViewById(R.id.modify).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void searchGridPagesSwitchesColumnsAndShowsVipBanner() {
        // Creates 21 users whose genders alternate with i % 2, so 11 have gender 1 and 10 have
        // gender 2.
        for (int i = 0; i < 21; i++) user("User" + i, 1 + i % 2, null);
        UserInfo ann = user("Ann", 2, null);
        MainActivity main = main(ann);
        HomeFragment home = fragment(main.getSupportFragmentManager(), HomeFragment.class);
        RecyclerView grid = home.getView().findViewById(R.id.rcv_live);
        Backend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 21);
        // Page 1 holds 20 cards, and item 20 is an added entry with user id "-1", the VIP banner.
        assertEquals("-1", ((CardsStackAdapter) grid.getAdapter()).getDatas().get(20).userId);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        grid.scrollToPosition(20);  // the end of page 1 loads page 2
        // Reaching the end loads page 2, which holds the one remaining user: 20 cards, the banner
        // and 1 more make 22.
        Backend.await(() -> grid.getAdapter().getItemCount() == 22);

        // The switch button changes the grid from two columns to one.
        home.getView().findViewById(R.id.switch_menu).performClick();
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        grid.scrollToPosition(20);
        // Scrolls to the banner row and waits until its learn-more button is laid out.
        Backend.await(() -> grid.findViewById(R.id.learn_more) != null);
        grid.findViewById(R.id.learn_more).performClick();
        next(main, VipActivity.class);
    }

    /** A full first page and an empty second keep the grid; a failed load-more ends, and offline a failure shows the no-network view. */
    @Test
    public void searchGridKeepsItsCardsWhenLoadMoreEndsOrFails() {
        // Exactly 20 other users fill page 1, so page 2 comes back empty.
        for (int i = 0; i < 20; i++) user("User" + i, 1 + i % 2, null);
        MainActivity main = main(user("Ann", 2, null));
        View home = fragment(main.getSupportFragmentManager(), HomeFragment.class).getView();
        RecyclerView grid = home.findViewById(R.id.rcv_live);
        ViewGroup refresh = home.findViewById(R.id.refersh);
        Backend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 21);
        grid.scrollToPosition(20);   // page 2 is empty
        // PayTest.footer reads the load-more footer's text from the refresh layout.
        Backend.await(() -> "No more data".equals(PayTest.footer(refresh)));
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // An empty page adds nothing: the 20 cards and the banner remain.
        assertEquals(21, grid.getAdapter().getItemCount());

        // Reloading page 1 resets the footer, so more pages may load again.
        applyFilter(home);   // page 1 again: more may load
        Backend.await(() -> "Pull to load more".equals(PayTest.footer(refresh)));
        grid.scrollToPosition(0);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // From here every request fails.
        backend.stop();
        grid.scrollToPosition(20);   // the load-more fails, and ends
        // A failed load-more shows a network-error toast and sets the footer back to "Pull to load
        // more".
        Backend.await(() -> "Network error, please try again later.".equals(ShadowToast.getTextOfLatestToast())
                && "Pull to load more".equals(PayTest.footer(refresh)));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the next reload shows the no-network view instead of a toast, and the
        // grid keeps its cards.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        applyFilter(home);
        Backend.await(() -> home.findViewById(R.id.network_relative).getVisibility() == View.VISIBLE);
        assertEquals(21, grid.getAdapter().getItemCount());
    }

    /** Opens the filter and saves it unchanged, which reloads the grid from page 1. */
    private static void applyFilter(View home) {
        home.findViewById(R.id.filter_label).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btRequest).performClick();
    }

    @Test
    public void filterNarrowsTheGridAndGatesSortForNonVip() {
        // One male and one female user. Ann's grid holds both plus the banner, which makes 3
        // items.
        user("Bob", 1, null);
        user("Eve", 2, null);
        MainActivity main = main(user("Ann", 2, null));
        View home = fragment(main.getSupportFragmentManager(), HomeFragment.class).getView();
        RecyclerView grid = home.findViewById(R.id.rcv_live);
        Backend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);

        home.findViewById(R.id.filter_label).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        assertTrue(filter.isShowing());
        // For a non-VIP user, tapping sort or country opens VipActivity instead, and sort stays
        // unselected.
        filter.findViewById(R.id.active).performClick();   // sorting is for VIPs
        next(main, VipActivity.class);
        assertFalse(filter.findViewById(R.id.active).isSelected());
        filter.findViewById(R.id.choose_country).performClick();
        next(main, VipActivity.class);

        ((SwitchView) filter.findViewById(R.id.seek_female)).performClick();
        // Only the female switch was changed. The label reads "Female, 18~99", and the grid keeps
        // Eve and the banner.
        filter.findViewById(R.id.btRequest).performClick();
        assertFalse(filter.isShowing());
        assertEquals("Female, 18~99", ((TextView) home.findViewById(R.id.filter_label)).getText().toString());
        Backend.await(() -> grid.getAdapter().getItemCount() == 2);   // Eve and the VIP banner
        assertEquals("Eve", ((CardsStackAdapter) grid.getAdapter()).getDatas().get(0).name);
    }

    @Test
    public void vipPicksACountryAndSortThatStayChosen() {
        // Two users with different countries in their addresses, so that picking Canada leaves
        // one.
        user("Bob", 1, "Toronto, Canada");
        user("Carl", 1, "Lyon, France");
        UserInfo ann = user("Ann", 2, null);
        vip(ann);
        MainActivity main = main(ann);
        HomeFragment homeFragment = fragment(main.getSupportFragmentManager(), HomeFragment.class);
        View home = homeFragment.getView();
        RecyclerView grid = home.findViewById(R.id.rcv_live);
        // Ann is VIP, so no banner is added and only the two users are counted.
        Backend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);  // no banner for a VIP

        home.findViewById(R.id.filter_label).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.active).performClick();
        assertTrue(filter.findViewById(R.id.active).isSelected());
        filter.findViewById(R.id.choose_country).performClick();
        Intent pick = next(main, CountryCodeChooseActivity.class);

        // The chooser runs as its own activity, built from the intent that MainActivity started.
        CountryCodeChooseActivity chooser = Robolectric.buildActivity(CountryCodeChooseActivity.class, pick).setup().get();
        ListView countries = chooser.findViewById(R.id.county_code_list_view);
        int canada = -1;
        // Finds the first list position whose full name is Canada.
        for (int i = 0; i < countries.getCount() && canada < 0; i++) {
            if ("Canada".equals(((com.ixmevex.kiker.entity.CountryInfo) countries.getItemAtPosition(i)).getFullName())) canada = i;
        }
        countries.performItemClick(null, canada, canada);
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result back to MainActivity, as the system would when the chooser
        // finishes.
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Backend.await(() -> !filter.isShowing());
        Backend.await(() -> grid.getAdapter().getItemCount() == 1);
        // Only Bob's address is in Canada.
        assertEquals("Bob", ((CardsStackAdapter) grid.getAdapter()).getDatas().get(0).name);
        home.findViewById(R.id.filter_label).performClick();   // reopened, the dialog shows what was chosen
        // filter is the same dialog object, reopened, and it still shows the sort and the country
        // that were picked.
        assertTrue(filter.findViewById(R.id.active).isSelected());
        assertEquals("Canada", ((TextView) filter.findViewById(R.id.country_item_text)).getText().toString());
    }

    @Test
    public void popularStripAndViewAll() throws Exception {
        UserInfo bob = user("Bob", 1, null);
        user("Carl", 1, null);
        // Bob gets one boost and spends it, which puts him in the popular strip. Carl has no
        // boost, so he stays out.
        giveBoost(bob.getId());
        as(bob);
        assertTrue(Backend.call(l -> api.usingBoost(app, l)).success);
        MainActivity main = main(user("Ann", 2, null));
        View home = fragment(main.getSupportFragmentManager(), HomeFragment.class).getView();
        RecyclerView strip = home.findViewById(R.id.recently_members);
        Backend.await(() -> strip.getChildCount() == 1);
        assertEquals("Bob", ((TextView) strip.getChildAt(0).findViewById(R.id.recently_tv_username)).getText().toString());

        home.findViewById(R.id.view_all).performClick();
        Intent viewAll = next(main, PopularViewAllActivity.class);
        PopularViewAllActivity all = Robolectric.buildActivity(PopularViewAllActivity.class, viewAll).setup().get();
        RecyclerView list = all.findViewById(R.id.rcv_live);
        Backend.await(() -> names(list, R.id.card_name).equals(java.util.Collections.singletonList("Bob")));
        // Ann has no boost of her own, so the button opens VipActivity with GROUPKD_KEY 1.
        all.findViewById(R.id.btRequest).performClick();   // Ann has no boost: the boost shop
        assertEquals(1, next(all, VipActivity.class).getIntExtra(Constants.GROUPKD_KEY, 0));
    }

    /** View-all appends page 2 to page 1; a boost change reloads page 1, latest boost first. */
    @Test
    public void popularViewAllPagesAndReloadsOnBoost() throws Exception {
        // 21 boosted users give a full first page of 20 and one more on page 2.
        for (int i = 0; i < 21; i++) boosted(user("User" + i, 1, null));
        UserInfo ann = user("Ann", 2, null);
        Backend.signIn(ann);
        // Starts view-all with an empty list, so every card comes from the server's pages.
        Intent intent = new Intent(app, PopularViewAllActivity.class).putParcelableArrayListExtra(Constants.DATA_KEY, new ArrayList<CardEntity>());
        PopularViewAllActivity all = Robolectric.buildActivity(PopularViewAllActivity.class, intent).setup().get();
        RecyclerView list = all.findViewById(R.id.rcv_live);
        ViewGroup refresh = all.findViewById(R.id.refersh);
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        Backend.await(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);   // page 3 is empty: the list stays and no more loads
        Backend.await(() -> "No more data".equals(PayTest.footer(refresh)));
        assertEquals(21, list.getAdapter().getItemCount());

        boosted(user("Zed", 1, null));
        // boosted() left Zed's token saved, so Ann's token is restored before the reload.
        as(ann);
        // The boost-changed broadcast makes the list reload page 1, which holds 20 items with the
        // latest boost, Zed's, first.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.EVENT_BOOST_INFO_CHANGED));
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Zed", ((CardsStackAdapter) list.getAdapter()).getDatas().get(0).name);
    }

    /** The user spends a boost granted here. */
    private void boosted(UserInfo u) throws Exception {
        giveBoost(u.getId());
        as(u);
        assertTrue(Backend.call(l -> api.usingBoost(app, l)).success);
    }

    @Test
    public void rankOrdersByLikesAndLikesFromARow() {
        UserInfo bob = user("Bob", 1, null);
        UserInfo carl = user("Carl", 1, null);
        UserInfo dan = user("Dan", 1, null);
        // Carl and Bob each like Dan, and Dan likes Bob. That gives Dan 2 likes, Bob 1 and Carl
        // none, so the rank lists Dan and then Bob.
        as(carl);
        Backend.call(l -> api.likeSomeOne(app, dan.getId(), l));
        as(bob);
        Backend.call(l -> api.likeSomeOne(app, dan.getId(), l));
        as(dan);
        Backend.call(l -> api.likeSomeOne(app, bob.getId(), l));
        MainActivity main = main(user("Ann", 2, null));
        matchDialog.findViewById(R.id.cancel_btn).performClick();
        View rank = fragment(main.getSupportFragmentManager(), RankFragment.class).getView();
        RecyclerView list = rank.findViewById(R.id.rcv_live);
        Backend.await(() -> names(list, R.id.card_name).equals(java.util.Arrays.asList("Dan", "Bob")));
        // Only the first row shows the rank-top badge.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.rank_top).getVisibility());
        ViewGroup refresh = rank.findViewById(R.id.refersh);
        // Drags the refresh layout upward, dy -1, to pull for the next page.
        drag(refresh, 0, -1);   // pulled past the end: page 2 is empty, so the list stays and no more loads
        Backend.await(() -> "No more data".equals(PayTest.footer(refresh)));
        assertEquals(java.util.Arrays.asList("Dan", "Bob"), names(list, R.id.card_name));

        // Likes Bob from his row. The result shows up as a toast.
        list.getChildAt(1).findViewById(R.id.tv_like).performClick();
        Backend.await(() -> "You liked Bob successfully".equals(ShadowToast.getTextOfLatestToast()));
        rank.findViewById(R.id.tips).performClick();
        // The tips button opens CommonActivity with code 25.
        assertEquals(25, next(main, CommonActivity.class).getIntExtra(Constants.DATA_KEY, 0));
    }

    /** J14: the rank's next page goes below the first; a boost change reloads the rank from its first page. */
    @Test
    public void rankAppendsPagesAndReloadsOnABoostChange() {
        List<UserInfo> ranked = new ArrayList<>();
        for (int i = 0; i < 21; i++) ranked.add(user("User" + i, 1, null));
        UserInfo zed = user("Zed", 1, null);
        UserInfo ann = user("Ann", 2, null);
        // user("Ann") saved Ann's token last, so Ann gives each of the 21 users one like.
        for (UserInfo u : ranked) Backend.call(l -> api.likeSomeOne(app, u.getId(), l));
        MainActivity main = main(ann);
        matchDialog.findViewById(R.id.cancel_btn).performClick();
        RecyclerView list = fragment(main.getSupportFragmentManager(), RankFragment.class).getView().findViewById(R.id.rcv_live);
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);   // the end of page 1 loads page 2
        Backend.await(() -> list.getAdapter().getItemCount() == 21);

        // Still Ann's token: Ann's like plus User0's gives Zed 2 likes, more than anyone else.
        Backend.call(l -> api.likeSomeOne(app, zed.getId(), l));
        as(ranked.get(0));
        Backend.call(l -> api.likeSomeOne(app, zed.getId(), l));   // two likes: Zed tops the rank
        as(ann);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.EVENT_BOOST_INFO_CHANGED));
        // After the broadcast the rank reloads from page 1, so it holds 20 items with Zed on top.
        Backend.await(() -> "Zed".equals(((RankAdapter) list.getAdapter()).getDatas().get(0).name));
        assertEquals(20, list.getAdapter().getItemCount());
    }

    /** The stand-in sells no boosts (VipActivity's boost mode buys a subscription), so one is granted here. */
    private void giveBoost(String userId) throws Exception {
        // Reads the server's private users map by reflection, keyed by user id, and sets that
        // user's boostnum to 1. It throws if either field does not exist.
        Field users = backend.server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(backend.server)).get(userId);
        Field boosts = user.getClass().getDeclaredField("boostnum");
        boosts.setAccessible(true);
        boosts.setInt(user, 1);
    }

    /** The screens' background loads (AsyncTaskUtils) under a cancelable progress dialog: one outcome, none after a cancel. */
    @Test
    public void cancelableLoadHasOneOutcome() {
        // A bare Activity is enough to host the progress dialog.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> outcomes = new ArrayList<>();
        // outcomes::add is passed as both the result and the error callback, so the list records
        // every outcome of either kind.
        AsyncTaskUtils.doAsync(host, "Loading", "Please wait", () -> "done", outcomes::add, outcomes::add, true);
        Backend.await(() -> !outcomes.isEmpty());
        // An extra drain of the looper, so that a second callback posted later would still land
        // before the assert.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("done"), outcomes);

        outcomes.clear();
        CountDownLatch release = new CountDownLatch(1);
        AsyncTaskUtils.doAsync(host, "Loading", "Please wait", () -> {
            // Blocks the task until after the dialog has been cancelled.
            release.await();
            return "late";
        }, outcomes::add, outcomes::add, true);
        ShadowDialog.getLatestDialog().cancel();    // the user backs out while it runs
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        String[] after = new String[1];
        AsyncTaskUtils.doAsync(() -> "after", r -> after[0] = r, null);    // runs once the first task has ended
        Backend.await(() -> after[0] != null);
        assertEquals(1, outcomes.size());
        // After the cancel, the single outcome is an exception, and the late result "late" is
        // never delivered.
        assertTrue(outcomes.get(0) instanceof Exception);
    }
}
