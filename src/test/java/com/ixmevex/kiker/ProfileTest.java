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
import com.ixmevex.kiker.page.mine.EditProfileActivity;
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

    /** Starts the activity of this class the app asked for last, as the system would. */
    private <T extends Activity> T follow(Class<T> expected) {
        Intent next;
        do {
            next = Shadows.shadowOf(app).getNextStartedActivity();
            assertNotNull(expected.getSimpleName() + " not started", next);
        } while (next.getComponent() == null || !expected.getName().equals(next.getComponent().getClassName()));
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

    /** The viewer, signed in on the main screen, opens a member's profile as the lists do. */
    private DetailPersonActivity openProfile(UserInfo viewer, UserInfo of) {
        DetailPersonActivity.gotoDetailPersonActivity(mine(viewer).getActivity(), CardEntity.ConverUserInfoToCard(of));
        DetailPersonActivity detail = follow(DetailPersonActivity.class);
        Backend.await(() -> of.getNickname().equals(((TextView) find(detail, R.id.detail_user_name)).getText().toString()));
        return detail;
    }

    private static void layout(RecyclerView list) {
        settle();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
    }

    /** Names shown in a list page's rows. */
    private static String names(RecyclerView list) {
        layout(list);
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

    /** Answers the picker the app opened with a small PNG, as the system document picker would. */
    private static void pickPhoto(Activity host, int color) {
        Intent pick = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        try {
            File png = File.createTempFile("pick", ".png");
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            image.setRGB(1, 1, color);
            javax.imageio.ImageIO.write(image, "png", png);
            Shadows.shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        settle();
    }

    private static byte[] download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------ jobs

    /** J29 + J31: a visit is recorded, a like from each side opens the match page. */
    @Test
    public void profileVisitAndLikesFromBothSidesMakeAMatch() {
        DetailPersonActivity detail = openProfile(ann, bob);
        find(detail, R.id.like_btn).performClick();
        Backend.await(() -> "You liked Bob successfully".equals(ShadowToast.getTextOfLatestToast()));
        Intent last = Shadows.shadowOf(app).peekNextStartedActivity();
        assertFalse(last != null && last.getComponent() != null && CommonActivity.class.getName().equals(last.getComponent().getClassName()));

        SPUtil.saveToken(bob.accessToken);
        assertEquals(ann.getId(), cards(l -> ApiManager.getInstance().whoViewedMe(app, "1", "20", l)).get(0).userId);
        detail = openProfile(bob, ann);
        find(detail, R.id.like_btn).performClick();
        Backend.await(() -> "You liked Ann successfully".equals(ShadowToast.getTextOfLatestToast()));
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
        DetailPersonActivity detail = openProfile(ann, bob);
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
    /** J34: the Me tab shows the account and leads on; an approved verification shows as verified. */
    @Test
    public void myProfileHub() throws Exception {
        SPUtil.saveToken(ann.accessToken);
        File photo = File.createTempFile("face", ".jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        assertTrue(Backend.call(l -> ApiManager.getInstance().uploadImage(app, "upload/certify", photo, null, new ApiManager.RequestUploadCallbackListenser() {
            public void callback(com.ixmevex.kiker.http.ResponseData data) { l.callback(data); }
            public void onProgress(String path, long total, long done, boolean finished) { }
        })).success);
        backend.server.reviewCertify(ann.getId(), true);

        FragmentMine mine = mine(ann);
        assertEquals("Ann", ((TextView) mine.getView().findViewById(R.id.mine_name)).getText().toString());
        mine.getView().findViewById(R.id.setting_item_coins).performClick();
        assertEquals(21, Shadows.shadowOf(app).getNextStartedActivity().getIntExtra(Constants.DATA_KEY, 0));
        mine.getView().findViewById(R.id.edit_btn).performClick();
        assertEquals(EditProfileActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Backend.await(() -> SPUtil.getUserInfo().iscertify == 2);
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
        ((android.widget.EditText) find(edit, R.id.aboutme)).setText("Hiking and tea");
        find(edit, R.id.setting_item_smoking).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) ((ViewGroup) wheel.findViewById(R.id.wheel_id_picker_container)).getChildAt(0)).setValue(1);
        wheel.findViewById(R.id.wheel_id_title_bar_ok).performClick();
        assertEquals("Socially", ((SettingItemView) find(edit, R.id.setting_item_smoking)).getContent());
        find(edit, R.id.titleRight).performClick();
        Backend.await(edit::isFinishing);
        assertEquals("Hiking and tea", SPUtil.getUserInfo().getIntroduce());

        DetailPersonActivity detail = openProfile(bob, ann);
        assertEquals("Hiking and tea", ((TextView) find(detail, R.id.detail_about_me_txt)).getText().toString());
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
        all.getTagView(all.getTags().indexOf("Cooking")).performClick();
        all.getTagView(all.getTags().indexOf("Games")).performClick();
        find(tags, R.id.titleRight).performClick();
        assertTrue(tags.isFinishing());
        Intent result = Shadows.shadowOf(tags).getResultIntent();
        Backend.await(() -> "Cooking,Games".equals(profileSeenBy(bob, ann).interest));

        Shadows.shadowOf(edit).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(java.util.Arrays.asList("Cooking", "Games", " +  "), interests.getTags());
    }

    /** J39: an uploaded avatar and photo are stored, served back and shown to other members. */
    @Test
    public void uploadedPhotosAreServedAndShown() {
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.mine_upload_photo).performClick();
        Activity photos = follow(com.ixmevex.kiker.page.mine.UploadProfilePhotosActivity.class);
        RecyclerView grid = find(photos, R.id.recycler_image);
        layout(grid);
        grid.getChildAt(0).performClick();
        pickPhoto(photos, 0xff0000);
        Backend.await(() -> SPUtil.getUserInfo().getIcon_url().startsWith("http://127.0.0.1"));
        grid.getChildAt(1).performClick();
        pickPhoto(photos, 0x00ff00);

        UserInfo seen = profileSeenBy(bob, ann);
        Backend.await(() -> profileSeenBy(bob, ann).list != null && !profileSeenBy(bob, ann).list.isEmpty());
        seen = profileSeenBy(bob, ann);
        assertEquals(SPUtil.getUserInfo().getIcon_url(), seen.getIcon_url());
        assertTrue(download(seen.getIcon_url()).length > 0);
        assertTrue(download(seen.list.get(0).location).length > 0);

        DetailPersonActivity detail = openProfile(bob, ann);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) find(detail, R.id.userprofile_img_pager)).getAdapter().getCount());
    }

    /** J40: a verification photo is sent; the account is then pending and Me leads to the pending page. */
    @Test
    public void verifyWithPhoto() {
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.verify_item).performClick();
        CommonActivity verify = follow(CommonActivity.class);
        find(verify, R.id.btRequest).performClick();
        pickPhoto(verify, 0x0000ff);
        find(verify, R.id.btRequest).performClick();
        Backend.await(() -> SPUtil.getUserInfo().iscertify == 1);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("Sent", ((TextView) sent.findViewById(R.id.tips)).getText().toString());
        assertEquals(1, profileSeenBy(ann, ann).iscertify);

        assertEquals("Pending approval", row(mine, R.id.verify_item));
        mine.getView().findViewById(R.id.verify_item).performClick();
        assertEquals(24, Shadows.shadowOf(app).getNextStartedActivity().getIntExtra(Constants.DATA_KEY, 0));
    }

    /** J41: the email is verified with the code the server sent. */
    @Test
    public void verifyEmailByCode() {
        Backend.signIn(ann);
        SPUtil.saveLastUserEmail("ann@mail.test");
        CommonActivity settings = Robolectric.buildActivity(CommonActivity.class,
                new Intent(app, CommonActivity.class).putExtra(Constants.DATA_KEY, 2)).setup().get();
        settle();
        find(settings, R.id.verify_item_email).performClick();
        CommonActivity verify = follow(CommonActivity.class);
        com.ixmevex.kiker.baseui.widget.CommonInput code = find(verify, R.id.password);
        code.findViewById(R.id.tips_btn).performClick();
        Backend.await(() -> backend.server.lastEmailCode("ann@mail.test") != null);
        code.setText(backend.server.lastEmailCode("ann@mail.test"));
        assertTrue(find(verify, R.id.btRequest).isEnabled());
        find(verify, R.id.btRequest).performClick();
        Backend.await(verify::isFinishing);
        assertEquals(1, SPUtil.getUserInfo().iscertifyemail);
        assertEquals(1, profileSeenBy(ann, ann).iscertifyemail);
    }
    @Test
    public void probeEditRows() {
        FragmentMine mine = mine(ann);
        mine.getView().findViewById(R.id.edit_btn).performClick();
        EditProfileActivity edit = follow(EditProfileActivity.class);
        int[] ids = {R.id.birthday, R.id.setting_item_looking_for, R.id.setting_item_height, R.id.setting_item_weight, R.id.setting_item_body_type,
            R.id.setting_item_ethnicity, R.id.setting_item_relationship, R.id.setting_item_occupation, R.id.setting_item_sexy, R.id.setting_item_drinking};
        for (int id : ids) {
            find(edit, id).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("PROBE dialog " + d.getClass().getSimpleName());
            View ok = d.findViewById(R.id.wheel_id_title_bar_ok);
            if (ok == null) { ViewGroup root = (ViewGroup) d.getWindow().getDecorView(); dump(root, "  "); }
            else ok.performClick();
            settle();
            System.out.println("PROBE row " + edit.getResources().getResourceEntryName(id) + " = " + ((SettingItemView) find(edit, id)).getContent());
        }
        find(edit, R.id.setting_item_location).performClick();
        Intent loc = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        System.out.println("PROBE loc " + loc);
        find(edit, R.id.titleRight).performClick();
        Backend.await(edit::isFinishing);
        System.out.println("PROBE saved " + new Gson().toJson(profileSeenBy(bob, ann)));

        TagContainerLayout interests;
        SPUtil.saveToken(ann.accessToken);
        mine.getView().findViewById(R.id.edit_btn).performClick();
        edit = follow(EditProfileActivity.class);
        interests = find(edit, R.id.detail_person_tags);
        interests.getTagView(interests.getChildCount() - 1).performClick();
        Intent open = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        EditPersonalityAndInterestTagsActivity tags = Robolectric.buildActivity(EditPersonalityAndInterestTagsActivity.class, open).setup().get();
        TagContainerLayout all = find(tags, R.id.edit_tags);
        all.getTagView(all.getChildCount() - 1).performClick();
        System.out.println("PROBE addview " + find(tags, R.id.add_tag_view).getVisibility());
        ((android.widget.EditText) find(tags, R.id.input_edit_text)).setText("Stoic");
        find(tags, R.id.add).performClick();
        System.out.println("PROBE tags " + all.getTags() + " sel " + all.getSelectedTagViewText());
        all.getTagView(all.getTags().indexOf("Stoic")).performClick();
        all.getTagView(all.getTags().indexOf("Calm")).performClick();
        System.out.println("PROBE sel " + all.getSelectedTagViewText());
        find(tags, R.id.titleRight).performClick();
        Shadows.shadowOf(edit).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(tags).getResultIntent());
        System.out.println("PROBE back " + interests.getTags());
        find(edit, R.id.titleRight).performClick();
        settle(); System.out.println("PROBE direct " + Backend.call(l -> ApiManager.getInstance().editUserProfile(app, SPUtil.getUserInfo(), l)).msg + " tok " + SPUtil.getToken()); System.out.println("PROBE toast " + ShadowToast.getTextOfLatestToast() + " " + ((android.widget.EditText) find(edit, R.id.nickname)).getText());
        Backend.await(edit::isFinishing);
        System.out.println("PROBE saved2 " + profileSeenBy(bob, ann).personality);
    }

    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + (v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "") + (v.getVisibility() != 0 ? " [vis" + v.getVisibility() + "]" : "");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
