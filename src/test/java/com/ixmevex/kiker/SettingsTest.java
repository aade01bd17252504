/*
 * Robolectric tests that drive the settings, account status, feedback, web page, image viewer,
 * network-loss and contacts-provider screens against a Backend created fresh for each test and
 * stopped after it. Most tests sign in first, which saves an account's session so that later
 * ApiManager calls act as that account. The helpers chain together: page() builds a CommonActivity
 * intent for a numbered page, open() clicks a view and polls for the activity it started, and
 * start() builds that activity from the intent's component. Static app state is shared across
 * steps and tests: the saved token, Constants.SERVER_PORT and Robolectric's latest dialog and
 * toast.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixmevex.kiker.Backend.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixmevex.kiker.baseui.baseadapter.GridImageAdapter;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.photoview.PhotoView;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.PeopleEntity;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.chat.FragmentMessage;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.common.WholeImageActivity;
import com.ixmevex.kiker.page.contacts.WhoILikedFragment;
import com.ixmevex.kiker.page.login.ChangePasswordActivity;
import com.ixmevex.kiker.page.login.SignActivity;
import com.ixmevex.kiker.page.mine.EditProfileActivity;
import com.ixmevex.kiker.page.mine.PreviewProfileFragment;
import com.ixmevex.kiker.page.setting.SettingActivity;
import com.ixmevex.kiker.store.database.PeopleEntityQuery;
import com.ixmevex.kiker.store.database.Save2MutliProvider;
import com.ixmevex.kiker.store.database.StrangerContract;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * J45-J47, J50-J54: settings, account status, contact us, web page, image viewer, network and the contacts provider
 * (J53's start-up runs in every test; its log file is what the feedback test uploads), and the parts joined to them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Replaced before every test and stopped after it; its server field is configured directly
     * (setAppVersion) and read by serverList.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Registers the account with an address made from the lowercased name ("Ann" gives the ann
     * address the email row is checked against), then makes it the saved session so screens and
     * ApiManager calls act as this user.
     */
    private static UserInfo signedIn(String name) {
        UserInfo user = Backend.register(name.toLowerCase() + "@mail.test", name, 2, "26");
        Backend.signIn(user);
        return user;
    }

    /** Clicks the view and returns the activity it started (waiting for a server reply in between). */
    private static Intent open(Activity from, int id) {
        from.findViewById(id).performClick();
        // A one-element array lets the lambda store its result, because a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the value is kept on the poll
        // that finds it; the click may wait for a server reply before anything starts, hence the
        // polling.
        Backend.await(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * CommonActivity hosts many pages, chosen by the integer under DATA_KEY; the numbers the tests
     * pass are the ones the settings rows are shown to open in settingsRowsOpenTheirPages.
     */
    private static Intent page(int id) {
        return new Intent(App.getInstance(), CommonActivity.class).putExtra(Constants.DATA_KEY, id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so T is only checked where the caller
        // assigns the result; a wrong target type fails there with a ClassCastException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static JSONObject profile(UserInfo user) {
        // Runs as whichever token is saved at the time, so callers that have been logged out must
        // save the account's token first; data is cast because the profile reply is a JSON object.
        return (JSONObject) Backend.call(l -> ApiManager.getInstance().viewUserProfile(App.getInstance(), user.getId(), l)).data;
    }

    /** What the backend stand-in has kept (it has no accessor for feedback and logs). */
    @SuppressWarnings("unchecked")
    private <T> List<T> serverList(String field) {
        try {
            // Reflection on the named private field; a wrong name ends in the AssertionError below
            // rather than a checked exception.
            Field f = BackendServer.class.getDeclaredField(field);
            f.setAccessible(true);
            // The list is copied while holding the server object's monitor, so callers get a
            // snapshot that they can poll repeatedly.
            synchronized (backend.server) {
                return new ArrayList<>((List<T>) f.get(backend.server));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** J45: each settings row opens its page; logging out asks first, then leaves for the landing screen. */
    @Test
    public void settingsRowsOpenTheirPages() {
        signedIn("Ann");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The email row shows the signed-in account's address, which is why signedIn runs before
        // the activity is built.
        assertEquals("ann@mail.test", ((SettingItemView) settings.findViewById(R.id.setting_item_email)).getContent());
        // Each open() consumes the intent it finds, so every row's check sees only its own start;
        // 13 and 4 here are the same page numbers later tests pass to page().
        assertEquals(CommonActivity.PAGE_VERIFY_SETTINGS, open(settings, R.id.setting_item_email).getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(13, open(settings, R.id.setting_item_account_status).getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(4, open(settings, R.id.setting_item_contact_us).getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(ChangePasswordActivity.class.getName(), open(settings, R.id.setting_item_forget_passwd).getComponent().getClassName());
        // The privacy row passes its address as the "website" extra instead of a page number.
        assertEquals("http://app.example/PrivacyPolicy.html", open(settings, R.id.setting_item_privacy).getStringExtra("website"));

        // Logout only shows a confirmation AlertDialog; nothing happens until its positive button
        // is pressed.
        settings.findViewById(R.id.logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(settings::isFinishing);
        // The landing screen's intent is recorded on the application's shadow, not the activity's,
        // so it is read from App.
        Intent guide = Shadows.shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The -1 default separates a missing extra from the 0 that logout passes;
        // deletedAccountCanNoLongerSignIn looks for the same 0.
        assertEquals(0, guide.getIntExtra(Constants.DATA_KEY, -1));
    }

    /** J45: a newer version on the server shows the upgrade dialog; a forced one can only go to the store. */
    @Test
    public void newerVersionShowsTheUpgradeDialog() {
        signedIn("Ann");
        // The version name and notes are the strings asserted on the dialog below; with this
        // server setting the dialog must come up non-cancelable.
        backend.server.setAppVersion(1, "2.0", "Faster chat");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_item_check_version).performClick();
        // The check asks the server, so the dialog appears only after the reply.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2.0", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Faster chat", ((TextView) dialog.findViewById(R.id.version_content)).getText().toString());
        // A non-cancelable dialog ignores back and outside taps, leaving its own buttons as the
        // only way out.
        assertFalse(Shadows.shadowOf(dialog).isCancelable());
    }

    /** J46: a paused account is hidden until it signs in again, which reactivates it on the way to MainActivity. */
    @Test
    public void pausedAccountSignsInToTheReactivationPage() throws Exception {
        UserInfo ann = signedIn("Ann");
        CommonActivity status = start(page(13));
        // The same pause_account id appears on two pages in a row: on the status page it opens the
        // confirmation page, and on that page it performs the pause and opens the paused page.
        CommonActivity pause = start(open(status, R.id.pause_account));
        CommonActivity paused = start(open(pause, R.id.pause_account));
        assertEquals("Account Paused", ((TextView) paused.findViewById(R.id.account_tips)).getText().toString());
        SPUtil.saveToken(ann.accessToken);  // the pause logged the device out: ask the server as Ann
        // hiddenstate reads 1 while paused and 0 after reactivation, as checked at the end.
        assertEquals(1, profile(ann).optInt("hiddenstate"));

        // The password is the one the other login checks in these tests use for registered
        // accounts.
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        ((EditText) sign.findViewById(R.id.sign_in_email)).setText("ann@mail.test");
        ((EditText) sign.findViewById(R.id.sign_in_password)).setText("secret1");
        Intent reactivation = open(sign, R.id.sign_in_btn);
        // Signing in to a paused account starts CommonActivity page 15 instead of MainActivity.
        assertEquals(15, reactivation.getIntExtra(Constants.DATA_KEY, 0));
        // Only the request button on page 15 clears the paused state and continues to
        // MainActivity.
        Intent main = open(start(reactivation), R.id.btRequest);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, profile(ann).optInt("hiddenstate"));
    }

    /** J46: deleting the account (after confirming) logs out, and the account can no longer sign in. */
    @Test
    public void deletedAccountCanNoLongerSignIn() throws Exception {
        signedIn("Ann");
        CommonActivity status = start(page(13));
        // Deletion is also confirmed through an AlertDialog's positive button.
        status.findViewById(R.id.delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(status::isFinishing);
        List<Integer> codes = new ArrayList<>(); // the IM stand-in may also report the revoked token (5)
        // Every intent started from the application context is drained, because more than one may
        // arrive in no fixed order; the test then only checks that the logout code 0 is among
        // them.
        for (Intent i; (i = Shadows.shadowOf(App.getInstance()).getNextStartedActivity()) != null; ) {
            codes.add(i.getIntExtra(Constants.DATA_KEY, -1));
        }
        assertTrue(codes.contains(0));
        // success false means the server refused the deleted account's former credentials.
        assertFalse(Backend.call(l -> ApiManager.getInstance().login(App.getInstance(), "ann@mail.test", "secret1", l)).success);
    }

    /** Opens the Error/Bugs form with some text and a picked image. */
    private static CommonActivity bugReport() throws Exception {
        // Page 4 (contact us), then its bugs row, leads to the Error/Bugs form.
        CommonActivity bugs = start(open(start(page(4)), R.id.bugs));
        ((EditText) bugs.findViewById(R.id.et_content)).setText("The map is empty");
        RecyclerView images = bugs.findViewById(R.id.recycler_image);
        // With no images yet, the first grid cell is the one whose click starts a picker for a
        // result.
        images.getChildAt(0).performClick();
        File png = new File(App.getInstance().getCacheDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // A real PNG is written so that the form can decode the picked file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = Shadows.shadowOf(bugs);
        // Replays the picker's answer as RESULT_OK carrying the file's uri, which the form
        // receives in its result callback.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Exactly one image after one pick shows that the adapter kept it.
        assertEquals(1, ((GridImageAdapter) images.getAdapter()).getImageDatas().size());
        return bugs;
    }

    /** J47: feedback with a picked image reaches the server, and the app log goes up beside it. */
    @Test
    public void feedbackWithAnImageReachesTheServer() throws Exception {
        signedIn("Ann");
        CommonActivity bugs = bugReport();

        bugs.findViewById(R.id.btRequest).performClick();
        Backend.await(bugs::isFinishing);
        assertEquals("feedback successfully", ShadowToast.getTextOfLatestToast());
        // Each stored feedback is a string map; "file" is present only when an image went with it,
        // which removedImageIsNotSentAgain checks the other way round.
        List<Map<String, String>> feedbacks = serverList("feedbacks");
        assertEquals("Error/Bugs", feedbacks.get(0).get("title"));
        assertTrue(feedbacks.get(0).containsKey("file"));
        // The log upload completes separately from the feedback, so its arrival on the server is
        // polled for.
        Backend.await(() -> !serverList("logs").isEmpty());
    }

    /** J47: an image removed after a failed send does not go with the next one. */
    @Test
    public void removedImageIsNotSentAgain() throws Exception {
        signedIn("Ann");
        CommonActivity bugs = bugReport();
        // SERVER_PORT is a mutable static read for each request; port 1 has nothing listening, so
        // the first send fails. The original port is restored before the second send and before
        // later tests run.
        int port = Constants.SERVER_PORT;
        Constants.SERVER_PORT = 1;   // no server there: the send fails
        bugs.findViewById(R.id.btRequest).performClick();
        Backend.await(() -> "Network error, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        Constants.SERVER_PORT = port;

        RecyclerView images = bugs.findViewById(R.id.recycler_image);
        // After the failure the list is laid out again, so the test waits until a child exists and
        // no layout is pending before reaching into it.
        Backend.await(() -> images.getChildCount() > 0 && !images.isLayoutRequested());
        // The delete button on the only image cell empties the adapter's image list.
        images.getChildAt(0).findViewById(R.id.base_grid_del).performClick();
        assertTrue(((GridImageAdapter) images.getAdapter()).getImageDatas().isEmpty());
        bugs.findViewById(R.id.btRequest).performClick();
        Backend.await(bugs::isFinishing);
        List<Map<String, String>> feedbacks = serverList("feedbacks");
        // The retry, sent after the image was removed, carries no "file" key.
        assertFalse(feedbacks.get(0).containsKey("file"));
    }

    /** J50: the terms row opens the in-app web page on its address; mail links go to a mail app. */
    @Test
    public void termsOpenInTheWebPage() throws Exception {
        signedIn("Ann");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The terms row starts H5Activity rather than a CommonActivity page.
        H5Activity h5 = start(open(settings, R.id.setting_item_terms));
        assertEquals("Terms of service", ((TextView) h5.findViewById(R.id.titleCenter)).getText().toString());
        WebView web = h5.findViewById(R.id.webView);
        // The shadow records the last URL the WebView was asked to load.
        assertEquals("http://app.example/TERMS_OF_USE.html", Shadows.shadowOf(web).getLastLoadedUrl());
        // The page's own WebViewClient is asked directly about a mail link; it answers by starting
        // an ACTION_SENDTO intent.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@app.example");
        assertEquals(Intent.ACTION_SENDTO, Shadows.shadowOf(h5).getNextStartedActivity().getAction());
    }

    /** J51: the image viewer opens on the tapped photo of the list and counts pages as they turn. */
    @Test
    public void imageViewerShowsTheTappedPhoto() throws Exception {
        ArrayList<Uri> photos = new ArrayList<>();
        // Writes three real 20x20 PNG files, p0 to p2, so the viewer has images that can be
        // decoded.
        for (int i = 0; i < 3; i++) {
            File png = new File(App.getInstance().getCacheDir(), "p" + i + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            photos.add(Uri.fromFile(png));
        }
        // DATA_KEY carries the tapped photo (index 1) and GROUPKD_KEY the whole list, from which
        // the viewer finds its starting page.
        Intent intent = new Intent(App.getInstance(), WholeImageActivity.class)
                .putExtra(Constants.DATA_KEY, photos.get(1)).putParcelableArrayListExtra(Constants.GROUPKD_KEY, photos);
        WholeImageActivity viewer = Robolectric.buildActivity(WholeImageActivity.class, intent).setup().get();
        TextView title = viewer.findViewById(R.id.titleCenter);
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The title is position plus one over the list size: index 1 of 3 gives "2/3".
        assertEquals("2/3", title.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        PhotoView photo = pager.getChildAt(1).findViewById(R.id.image_view);
        // Images load asynchronously, so the test waits until the shown photo has a drawable.
        Backend.await(() -> photo.getDrawable() != null);
        // Turning the page updates the title through the page-change handling: index 2 gives
        // "3/3".
        pager.setCurrentItem(2);
        assertEquals("3/3", title.getText().toString());
    }

    /** J52: losing the network shows the no-network view; reload fetches the list again. */
    @Test
    public void lostNetworkShowsTheNoNetworkViewAndReloadRefetches() throws Exception {
        UserInfo ann = signedIn("Ann");
        // Page 18 holds a list that starts empty for a new account, so the empty view shows first.
        CommonActivity likes = start(page(18));
        RecyclerView list = likes.findViewById(R.id.rcv_live);
        Backend.await(() -> likes.findViewById(R.id.empty_relative).isShown());

        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, each registered NetworkCallback gets onLost; a null Network is
        // passed, so the page's callback must not depend on it.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(cm).getNetworkCallbacks()) callback.onLost(null);
        Backend.await(() -> likes.findViewById(R.id.network_relative).isShown());

        // The saved token decides who acts: it is switched to Bob so that Bob likes Ann, then back
        // to Ann so that her list is fetched.
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        SPUtil.saveToken(bob.accessToken);
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(App.getInstance(), ann.getId(), l));
        SPUtil.saveToken(ann.accessToken);
        likes.findViewById(R.id.reload).performClick();
        // Reload fetches the list again, and the one like from Bob now appears.
        Backend.await(() -> list.getAdapter().getItemCount() == 1);

        // Older systems report the change through the manifest receiver instead.
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The active network is still null at this point, so the broadcast path also brings back
        // the no-network view.
        Backend.await(() -> likes.findViewById(R.id.network_relative).isShown());
    }

    /** J54: contact lists go into the provider's tables and are found again by id. */
    @Test
    public void contactsProviderKeepsPersonnelAndStrangers() throws Exception {
        signedIn("Ann");
        // The payload has the same shape as a server reply (code plus data.list); id 7 is Bob.
        Save2MutliProvider.save_Personnel_Relation("{\"code\":100000,\"data\":{\"list\":[{\"id\":\"7\",\"nickname\":\"Bob\"}]}}");
        PeopleEntityQuery query = PeopleEntityQuery.getInstance();
        // Provider writes are not visible at once, so each save is followed by polling until the
        // row can be found.
        Backend.await(() -> query.isFriend("7"));
        PeopleEntity carl = new PeopleEntity();
        carl.subuser_id = "8";
        carl.nickname = "Carl";
        Save2MutliProvider.save_Stranger(Collections.singletonList(carl));
        Backend.await(() -> query.getByID("8", "stranger") != null);
        assertEquals("Carl", PeopleEntityQuery.getDisplayName(query.getByID("8", "stranger")));
        // The single-argument getByID is given "7[2]" as it stands and finds Bob.
        assertEquals("Bob", query.getByID("7[2]").nickname);

        // A new contact list replaces the old one; strangers stay.
        Save2MutliProvider.save_Personnel_Relation("{\"code\":100000,\"data\":{\"list\":[{\"id\":\"9\"}]}}");
        // Polls for the new entry, then checks that 7 from the old list is gone.
        Backend.await(() -> query.isFriend("9"));
        assertFalse(query.isFriend("7"));
        // The stranger table still has exactly one row, Carl, after the contact list was replaced.
        try (Cursor c = App.getInstance().getContentResolver().query(StrangerContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** The chat tab holds the messages and the connections, whose "Who I Liked" page lists the liked member. */
    @Test
    public void chatTabHoldsTheConnectionLists() {
        // Bob is registered before Ann signs in, so Ann stays the session and the like below is
        // made by Ann.
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        signedIn("Ann");
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(App.getInstance(), bob.getId(), l));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setSelectedTab(FragmentMessage.class);
        // The fragment helper finds the added fragment by class; clicking connect shows the
        // connections, including WhoILikedFragment.
        fragment(main.getSupportFragmentManager(), FragmentMessage.class).getView().findViewById(R.id.connect).performClick();
        RecyclerView liked = fragment(main.getSupportFragmentManager(), WhoILikedFragment.class).getView().findViewById(R.id.rcv_view_list);
        Backend.await(() -> liked.getAdapter().getItemCount() == 1);
    }

    /** The profile editor's "Preview" tab shows the profile as others see it. */
    @Test
    public void editProfileHasAPreviewTab() {
        signedIn("Ann");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The preview fragment exists right after setup, and its name field shows the signed-in
        // account's nickname.
        PreviewProfileFragment preview = fragment(edit.getSupportFragmentManager(), PreviewProfileFragment.class);
        assertEquals("Ann", ((TextView) preview.getView().findViewById(R.id.detail_user_name)).getText().toString());
    }
}
