/*
 * Robolectric tests drive the moments feed, its comments and likers lists, the new-post screen and
 * the feed filter, seeding and checking data through ApiManager calls made via a Backend created
 * for each test. Users come from user(), which makes each new user the current token holder;
 * moments are seeded with share() under that token, and the viewer is signed in last. serverFeed
 * reads the current user's feed as the server gives it, to compare against what the screens show.
 * UI helpers click and then idle the main looper; next() walks the started-activity queue to an
 * intent of the wanted class and builds that activity, while dialog, choose, find and tapTag reach
 * into dialogs and tag views. Some tests stop the backend partway so later requests fail and then
 * check toasts and footers.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.baseui.widget.OptionTitleDialog;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.ImagePhoto;
import com.ixmevex.kiker.entity.Moment;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.common.WholeImageActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.page.mine.FragmentMine;
import com.ixmevex.kiker.page.moment.CommentsListActivity;
import com.ixmevex.kiker.page.moment.MomentLikeListActivity;
import com.ixmevex.kiker.page.moment.PostAddActivity;
import com.ixmevex.kiker.page.moment.PostFliterSettingActivity;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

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
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** J23-J28: the moments feed, reached from the Me tab's "Moments" row, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MomentTest {
    /**
     * Built in setUp and stopped in tearDown; some tests stop it early to make later requests
     * fail.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = new Backend();
        // The moment filter is kept in SPUtil, so it is cleared before each test; a filter saved
        // earlier would otherwise hide rows.
        SPUtil.saveMomentFilter(null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static UserInfo user(String name, int gender) {
        // gender is 1 or 2 in these tests; filterByGenderPhotoAndTag relies on 2 being the one the
        // female filter keeps.
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, gender, "27");
        SPUtil.saveToken(u.accessToken);
        return u;
    }

    /** Posts a moment as the user whose token is current; photo is an image URL or null. */
    private static void share(String content, String photo, String... tags) {
        // Fails the test at once if the server refuses the post; each tag string is sent in the
        // tags list.
        assertTrue(Backend.call(l -> ApiManager.getInstance().shareMoments(App.getInstance(), content, null, null, photo,
                new ArrayList<>(), Arrays.asList(tags), l)).success);
    }

    /** The feed as the server gives it to the current user. */
    private static List<Moment> serverFeed() {
        // Asks for page "1" with size "15"; the other arguments are passed as they stand.
        ResponseData data = Backend.call(l -> ApiManager.getInstance().queryMoments(App.getInstance(), -1, -1, null, "1", "15", l));
        // The response data is re-serialised with toString and parsed into Moment objects through
        // a TypeToken for the generic list type.
        return new Gson().fromJson(data.data.toString(), new TypeToken<List<Moment>>() {
        }.getType());
    }

    /** The feed as the Me tab's "Moments" row opens it, once it shows the given number of moments. */
    private static RecyclerView openFeed(int rows) {
        // The PAGE_MOMENT extra under DATA_KEY makes CommonActivity show the moments page.
        Intent intent = new Intent(App.getInstance(), CommonActivity.class).putExtra(Constants.DATA_KEY, CommonActivity.PAGE_MOMENT);
        RecyclerView list = Robolectric.buildActivity(CommonActivity.class, intent).setup().get().findViewById(R.id.moment_recycler);
        awaitRows(list, rows);
        return list;
    }

    private static void awaitRows(RecyclerView list, int rows) {
        // Requires the item count, a finished layout and, for a non-empty list, at least one
        // child, so getChildAt(0) is safe afterwards; an empty list has no children to wait for.
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && !list.isLayoutRequested() && (rows == 0 || list.getChildCount() > 0));
    }

    /** The new-post screen, opened from the empty feed. */
    private static PostAddActivity openPost() {
        RecyclerView list = openFeed(0);
        // The add icon sits on the feed's own activity, reached through the list's context.
        click(((Activity) list.getContext()).findViewById(R.id.moment_add_icon));
        return next(PostAddActivity.class);
    }

    /** Starts the last activity of the given class that was asked for. */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        // Consumes started intents one by one; intents for other classes, or without a component,
        // are dropped along the way.
        do {
            intent = Shadows.shadowOf(App.getInstance()).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The last shown dialog of the given class. */
    private static <T extends Dialog> T dialog(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards; with no match the index runs to
        // -1 and get throws.
        for (int i = shown.size() - 1; ; i--) {
            if (type.isInstance(shown.get(i))) return type.cast(shown.get(i));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(View v) {
        v.performClick();
        // Idling runs work the click posted, so its effects can be checked at once.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an option of the latest OptionTitleDialog. */
    private static void choose(String option) {
        Dialog d = dialog(OptionTitleDialog.class);
        // The first ListView in a depth-first walk of the dialog's view tree.
        ListView options = find(d.getWindow().getDecorView(), ListView.class);
        int i = 0;
        while (!option.equals(options.getAdapter().getItem(i))) i++;
        options.performItemClick(null, i, i);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Pre-order depth-first search returning the first view of the type, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapTag(Activity a, String tag) {
        TagContainerLayout tags = a.findViewById(R.id.tags);
        // Tags arrive asynchronously, so their views must exist before the tag's index is looked
        // up.
        Backend.await(() -> tags.getChildCount() > 0);
        click(tags.getTagView(tags.getTags().indexOf(tag)));
    }

    @Test
    public void feedShowsOtherUsersMoments() {
        user("Bob", 1);
        // PAGE_SIZE + 1 posts fill the first page and leave one for the next.
        for (int i = 1; i <= Constants.PAGE_SIZE + 1; i++) {
            share("Hello " + i, null, "Travel");
        }
        Backend.signIn(user("Ann", 2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setSelectedTab(FragmentMine.class);
        click(main.findViewById(R.id.setting_item_moments));
        RecyclerView list = next(CommonActivity.class).findViewById(R.id.moment_recycler);
        awaitRows(list, Constants.PAGE_SIZE);
        View row = list.getChildAt(0);
        assertEquals("Bob", text(row, R.id.tv_username));
        // The newest moment, "Hello " + (PAGE_SIZE + 1), heads the list.
        assertEquals("Hello " + (Constants.PAGE_SIZE + 1), text(row, R.id.moment_content));
        // Scrolling to the last loaded row asks for page 2, which brings the single remaining
        // moment.
        list.scrollToPosition(Constants.PAGE_SIZE - 1);
        awaitRows(list, Constants.PAGE_SIZE + 1);
    }

    @Test
    public void likeThenSeeWhoLiked() {
        user("Bob", 1);
        share("Like me", null);
        Backend.signIn(user("Ann", 2));
        RecyclerView list = openFeed(1);
        click(list.getChildAt(0).findViewById(R.id.lr_liked));
        // First the row's count shows 1, then the server confirms Ann's like with isLiked 1.
        Backend.await(() -> "1".equals(text(list.getChildAt(0), R.id.tv_like)));
        Backend.await(() -> serverFeed().get(0).isLiked == 1);

        // Tapping the like count opens the list of users who liked the moment.
        click(list.getChildAt(0).findViewById(R.id.tv_like));
        RecyclerView likers = next(MomentLikeListActivity.class).findViewById(R.id.rcv_view_list);
        awaitRows(likers, 1);
        assertEquals("Ann", text(likers.getChildAt(0), R.id.tv_view_name));
    }

    @Test
    public void commentRaisesTheFeedCount() {
        user("Bob", 1);
        share("Talk to me", null);
        Backend.signIn(user("Ann", 2));
        RecyclerView list = openFeed(1);
        click(list.getChildAt(0).findViewById(R.id.rl_comment));
        Activity comments = next(CommentsListActivity.class);
        ((EditText) comments.findViewById(R.id.input_edit_text)).setText("Nice one");
        click(comments.findViewById(R.id.send));
        RecyclerView rows = comments.findViewById(R.id.comment_recycler);
        awaitRows(rows, 1);
        assertEquals("Nice one", text(rows.getChildAt(0), R.id.comment_content));
        // The server's comment count is a string, so "1" is compared as text.
        assertEquals("1", serverFeed().get(0).getCommentCount());
        // The feed row behind the comments screen updates its own comment count.
        Backend.await(() -> "1".equals(text(list.getChildAt(0), R.id.tv_comment)));
    }

    /** Answers the picker the activity opened with a small picture. */
    private static void pickPhoto(Activity a, String name) throws Exception {
        // Writes a 40x40 PNG into the cache directory; its file URI is the picker's answer.
        File file = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Consumes the picker request the previous click started, then answers it with RESULT_OK.
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void postWithTagAndPhotosReachesOthers() throws Exception {
        UserInfo bob = user("Bob", 1);
        Backend.signIn(user("Ann", 2));
        RecyclerView list = openFeed(0);
        click(((Activity) list.getContext()).findViewById(R.id.moment_add_icon));
        Activity post = next(PostAddActivity.class);
        ((EditText) post.findViewById(R.id.et_content)).setText("My day");
        tapTag(post, "Food");
        RecyclerView grid = post.findViewById(R.id.recycler_image);
        for (String name : new String[]{"a.png", "b.png"}) {
            // The grid's last child is the add cell; waiting for layout makes it present before
            // the click.
            awaitRows(grid, grid.getAdapter().getItemCount());
            click(grid.getChildAt(grid.getChildCount() - 1));
            pickPhoto(post, name);
        }
        // Reads the private uploadImages list by reflection; each entry's location is filled once
        // its upload finishes.
        Field f = PostAddActivity.class.getDeclaredField("uploadImages");
        f.setAccessible(true);
        List<ImagePhoto> uploads = (List<ImagePhoto>) f.get(post);
        Backend.await(() -> uploads.size() == 2 && uploads.get(0).location != null && uploads.get(1).location != null);
        // Keeps the first upload's URL so its removal from the server can be checked.
        String removed = uploads.get(0).location;
        awaitRows(grid, 3);
        click(grid.getChildAt(0).findViewById(R.id.base_grid_del));
        // Deleting the photo in the grid deletes its file on the server, which then answers 404.
        Backend.await(() -> status(removed) == 404);
        // Two cells remain, one photo and the add cell, so the last child is again the add cell.
        awaitRows(grid, 2);
        click(grid.getChildAt(grid.getChildCount() - 1));
        pickPhoto(post, "c.png");   // Post is tapped while this photo still uploads
        click(post.findViewById(R.id.titleRight));
        // The activity finishes once c.png's upload ends and the post is sent.
        Backend.await(post::isFinishing);
        awaitRows(list, 1);

        // Reads the feed as Bob, to show the post reached another user.
        Backend.signIn(bob);
        Moment m = serverFeed().get(0);
        assertEquals("My day", m.getContent());
        assertEquals("Food", m.getTitle());
        List<String> images = Arrays.asList(m.getFileContent().split(","));
        // Compared as sets since order is not asserted; the deleted photo's URL has been removed
        // from uploads, so these are b and c.
        assertEquals(new HashSet<>(Arrays.asList(uploads.get(0).location, uploads.get(1).location)), new HashSet<>(images));
        // The second image is still served, unlike the deleted one.
        assertEquals(200, status(images.get(1)));
    }

    @Test
    public void failedUploadEndsThePost() throws Exception {
        Backend.signIn(user("Ann", 2));
        PostAddActivity post = openPost();
        ((EditText) post.findViewById(R.id.et_content)).setText("My day");
        RecyclerView grid = post.findViewById(R.id.recycler_image);
        awaitRows(grid, 1);
        click(grid.getChildAt(0));
        backend.stop();   // the photo's upload fails, at pick time and again at Post
        pickPhoto(post, "a.png");
        click(post.findViewById(R.id.titleRight));
        // The upload error ends the post with a toast and closes the progress dialog, while the
        // screen stays open.
        Backend.await(() -> "Upload photos occurs error, Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(post.isFinishing());
    }

    /** A Post the server refuses (nothing written, no photo) is over: a photo picked next waits for the next tap. */
    @Test
    public void refusedPostWaitsForTheNextTap() throws Exception {
        Backend.signIn(user("Ann", 2));
        PostAddActivity post = openPost();
        // An empty post, with no text or photo, is refused by the server.
        click(post.findViewById(R.id.titleRight));
        Backend.await(() -> "Post moment occurs error, Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView grid = post.findViewById(R.id.recycler_image);
        awaitRows(grid, 1);
        click(grid.getChildAt(0));
        pickPhoto(post, "a.png");
        Field f = PostAddActivity.class.getDeclaredField("uploadImages");
        f.setAccessible(true);
        List<ImagePhoto> uploads = (List<ImagePhoto>) f.get(post);
        Backend.await(() -> uploads.size() == 1 && uploads.get(0).location != null);
        // Picking and uploading a photo alone posts nothing; only the second tap does.
        assertTrue(serverFeed().isEmpty());
        click(post.findViewById(R.id.titleRight));
        Backend.await(post::isFinishing);
        assertEquals(1, serverFeed().size());
    }

    /** The text of the load-more footer around the list. */
    private static String footer(View list) {
        View v = list;
        while (!(v instanceof SmartRefreshLayout)) v = (View) v.getParent();
        return PayTest.footer((ViewGroup) v);
    }

    @Test
    public void failedLoadMoreEndsLoading() {
        user("Bob", 1);
        for (int i = 1; i <= Constants.PAGE_SIZE + 1; i++) {
            share("Hello " + i, null);
        }
        // The newest moment, the one at the top of the feed, receives the likes and comments
        // below.
        String id = serverFeed().get(0).getId();
        // Each Fan becomes the current user on registration and likes the moment, filling a first
        // page of likers.
        for (int i = 1; i <= 20; i++) {   // a full first page of likers
            user("Fan" + i, 2);
            Backend.call(l -> ApiManager.getInstance().likeMoment(App.getInstance(), id, l));
        }
        // Ann signs in and posts PAGE_SIZE comments, filling the comments' first page.
        Backend.signIn(user("Ann", 2));
        for (int i = 1; i <= Constants.PAGE_SIZE; i++) {
            String text = "Comment " + i;
            Backend.call(l -> ApiManager.getInstance().makeComments(App.getInstance(), id, text, l));
        }
        RecyclerView feed = openFeed(Constants.PAGE_SIZE);
        click(feed.getChildAt(0).findViewById(R.id.rl_comment));
        RecyclerView comments = next(CommentsListActivity.class).findViewById(R.id.comment_recycler);
        awaitRows(comments, Constants.PAGE_SIZE);
        // The feed stays alive under the comments screen, so its first row opens the likers next.
        click(feed.getChildAt(0).findViewById(R.id.tv_like));
        RecyclerView likers = next(MomentLikeListActivity.class).findViewById(R.id.rcv_view_list);
        awaitRows(likers, 20);

        backend.stop();   // every next page fails
        for (RecyclerView list : new RecyclerView[]{feed, comments, likers}) {
            // The count is taken before scrolling, so only a new toast meets the await.
            int toasts = ShadowToast.shownToastCount();
            // Scrolling to the last row asks for a next page, which fails now that the backend is
            // stopped.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            Backend.await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Network error, please try again later.", ShadowToast.getTextOfLatestToast());
            // After the failure each footer returns to "Pull to load more" rather than staying in
            // the loading state.
            assertEquals("Pull to load more", footer(list));
        }
    }

    private static int status(String url) {
        try {
            // Makes a real HTTP request and returns only the status code, e.g. 404 for a deleted
            // file and 200 for a served one.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so the method can be used inside await
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void filterByGenderPhotoAndTag() {
        // The same image URL serves every post that should count as having a photo.
        String photo = "http://127.0.0.1/file/x.png";
        user("Bob", 1);
        share("male", photo, "Travel");
        user("Cat", 2);
        share("no photo", null, "Travel");
        user("Dee", 2);
        share("wanted", photo, "Travel");
        share("other tag", photo, "Food");
        Backend.signIn(user("Ann", 2));
        RecyclerView list = openFeed(4);
        Activity feed = (Activity) list.getContext();
        click(feed.findViewById(R.id.titleRight));
        Activity filter = next(PostFliterSettingActivity.class);
        // Female, photo only and the tag Travel leave only Dee's "wanted": Bob is male, Cat's post
        // has no photo, Dee's other post is tagged Food.
        click(filter.findViewById(R.id.female));
        click(filter.findViewById(R.id.photo_only_switch));
        tapTag(filter, "Travel");
        // Saving finishes the filter screen, and the feed reloads with the filter.
        click(filter.findViewById(R.id.titleRight));
        assertTrue(filter.isFinishing());
        awaitRows(list, 1);
        assertEquals("wanted", text(list.getChildAt(0), R.id.moment_content));

        click(feed.findViewById(R.id.titleRight));
        TagContainerLayout tags = next(PostFliterSettingActivity.class).findViewById(R.id.tags);
        Backend.await(() -> tags.getChildCount() > 0);
        // Reopening the filter shows the saved tag still selected.
        assertEquals(Arrays.asList("Travel"), tags.getSelectedTagViewText());
    }

    @Test
    public void moreMenuImagesAndAuthor() {
        user("Bob", 1);
        share("Look", "http://127.0.0.1/file/x.png");
        Backend.signIn(user("Ann", 2));
        RecyclerView list = openFeed(1);
        Activity feed = (Activity) list.getContext();
        View row = list.getChildAt(0);

        click(row.findViewById(R.id.moment_img));
        // Tapping the image opens the full image screen, and tapping the avatar opens the author's
        // profile.
        assertEquals(WholeImageActivity.class.getName(), Shadows.shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        click(row.findViewById(R.id.iv_photo));
        assertEquals(DetailPersonActivity.class.getName(), Shadows.shadowOf(feed).getNextStartedActivity().getComponent().getClassName());

        click(row.findViewById(R.id.moment_menu_more));
        // Report opens a second option dialog with the reasons; choose always works on the latest
        // one.
        choose("Report");
        choose("Spam or scam");
        Backend.await(() -> "You reported this user!".equals(ShadowToast.getTextOfLatestToast()));

        click(row.findViewById(R.id.moment_menu_more));
        choose("Block User");
        // Confirming the block removes Bob's only moment from Ann's feed on the server.
        click(dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE));
        Backend.await(() -> "You blocked Bob".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverFeed().isEmpty());
    }
}
