/*
 * Tests one-to-one chat between Ann, signed in in the app, and peers who have no app and use the
 * IM relay directly. The relay helpers connect a peer by token, send a text to Ann's relay id and
 * poll a peer's waiting messages. On the app side, users are registered on a fresh server and
 * signed in on a chat store whose message and conversation tables were first emptied. Screens are
 * built from the intents the app records as started, and outcomes are checked both in the views
 * and in ChatStoreHelper. Some tests write to the store directly to check its paging, ordering and
 * resend rules without the UI. tearDown pauses, stops and destroys every screen built before
 * stopping the server.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout;

import com.dalromex.api.Conversation;
import com.dalromex.api.ImageMessage;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;
import com.dalromex.api.TextMessage;
import com.google.android.material.tabs.TabLayout;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.chat.ChatStoreHelper;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.page.common.VipActivity;
import com.ixmevex.kiker.page.common.WholeImageActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.store.database.SqliteUtils;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.RongIMClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** J15-J19: one-to-one chat between the signed-in user and a second user who talks to the IM relay directly. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Every built screen, in build order; conversationListWithUnreadBadge relies on MainActivity
     * being the first one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Renewed per test; its constructor clears SPUtil and moves the app to the new server.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        // screens left open would go on hearing the next test's broadcasts (Robolectric keeps one LocalBroadcastManager)
        for (ActivityController<?> c : opened) {
            // Screens go through pause and stop before destroy, so they leave as an app would
            // close them.
            c.pause().stop().destroy();
        }
        backend.stop();
    }

    // ---- the other user, at the relay


    private String connect(UserInfo user) throws Exception {
        // Connecting by the user's token opens a relay session separate from the app's own
        // connection.
        return backend.relay("/im/connect", new JSONObject().put("token", user.getToken())).getString("session");
    }

    /** The messages waiting for the session's user. */
    private JSONArray poll(String session) {
        // ack=0 asks from the start, so each poll returns every waiting message, also ones
        // returned before; optJSONArray gives null if the reply has no list.
        return backend.relay("/im/poll?session=" + session + "&ack=0", null).optJSONArray("messages");
    }

    private void send(String session, UserInfo to, String text) throws Exception {
        // Addressed to the recipient's id behind "JSB_AFF_" as an RC:TxtMsg whose content is JSON
        // with the text.
        backend.relay("/im/send", new JSONObject().put("session", session).put("targetId", "JSB_AFF_" + to.getId())
                .put("objectName", "RC:TxtMsg").put("content", new JSONObject().put("content", text).toString()));
    }

    // ---- the app

    private static UserInfo signedIn(String name, int gender) {
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, gender, "27");
        signIn(u);
        // The caller receives the user only once the IM login is done, so messages the test sends
        // next can reach the app.
        Backend.await(MessagingApi::isLogin);
        return u;
    }

    /** Signs the user in on a chat store emptied of what an earlier test left (the store is kept open between tests). */
    private static void signIn(UserInfo u) {
        SPUtil.saveUserInfo(u);
        // The tables are emptied before the IM sign-in, so anything delivered at sign-in, such as
        // a system message, is kept.
        SQLiteDatabase db = SqliteUtils.getInstance(App.getInstance()).getWriteDb();
        db.delete("message", null, null);
        db.delete("conversation", null, null);
        Backend.signIn(u);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Built through setup() and recorded, so tearDown can take it down.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private SingleChatImActivity openChat(UserInfo peer) {
        // The contact name is set before opening, so the chat shows the peer's nickname.
        Conversation c = MessagingApi.getConversation(peer.getId());
        c.setContactName(peer.getNickname());
        return openChat(c);
    }

    private SingleChatImActivity openChat(Conversation c) {
        SingleChatImActivity.launchToSingleChatIm(App.getInstance(), c);
        // launchToSingleChatIm starts from App, so the intent is read from App's shadow.
        Intent intent = Shadows.shadowOf(App.getInstance()).getNextStartedActivity();
        return start(SingleChatImActivity.class, intent);
    }

    /** Answers the picture picker the activity opened. */
    private static void pickPhoto(Activity a) throws Exception {
        // Writes a real 40 x 30 PNG into the cache dir so the app has a file to store and upload.
        File file = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Takes the pending picker request and answers it as a successful pick of that file.
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The result is handled through the main looper, so it is idled before the caller goes on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chat's messages as stored, oldest first. */
    private static List<Message> stored(String peerId) {
        Conversation c = ChatStoreHelper.getInstance().getConversationById(peerId);
        // A peer with no conversation yet gives an empty list instead of null.
        return c == null ? new ArrayList<>() : ChatStoreHelper.getInstance().getMessages(c.getConversationId(), -1, 50, false);
    }

    private static String field(RecyclerView list, int row, int id) {
        // row is a child position of the laid-out RecyclerView, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** J15: text, picture and gift are stored, sent (status 3) and reach the other user at the relay. */
    @Test
    public void sendTextImageAndGift() throws Exception {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        String bobSession = connect(bob);
        UserInfo ann = Backend.register("ann@mail.test", "Ann", 2, "27");
        // The recharge is made with Ann's token, and her balance comes from the reply before
        // signIn saves her profile. This way the stored profile carries the coins the gift needs.
        SPUtil.saveToken(ann.accessToken);
        ann.balance = ((JSONObject) Backend.call(l -> ApiManager.getInstance().recharge(App.getInstance(), 500, l)).data).optInt("balance");
        signIn(ann);
        Backend.await(MessagingApi::isLogin);
        // Bob has no nickname field set here beyond registration, and openChat names the chat
        // after it.
        SingleChatImActivity chat = openChat(bob);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("Hi Bob");
        // Sending a text, then a picture, then a gift is the order the relay must show them in.
        chat.findViewById(R.id.chat_send).performClick();
        chat.findViewById(R.id.chat_pick_image).performClick();
        pickPhoto(chat);
        chat.findViewById(R.id.chat_gift).performClick();
        Dialog gifts = ShadowDialog.getLatestDialog();
        RecyclerView grid = gifts.findViewById(R.id.gift_listview);
        // The gift grid fills from the server, so it is awaited before the first gift is tapped.
        Backend.await(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.gift_img).performClick();
        gifts.findViewById(R.id.topup_btn).performClick();
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        // Done once all three rows exist and every stored message has status 3, the sent state.
        Backend.await(() -> list.getChildCount() == 3 && stored(bob.getId()).stream().allMatch(m -> m.getStatus() == 3));
        // Row 0's sending indicator must be gone once its message is sent.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.msg_sending).getVisibility());
        // Bob's inbox must hold exactly the three messages in order: the text, the image and the
        // gift.
        JSONArray got = poll(bobSession);
        assertEquals(3, got.length());
        assertEquals("Hi Bob", new JSONObject(got.getJSONObject(0).getString("content")).getString("content"));
        String picture = new JSONObject(got.getJSONObject(1).getString("content")).getString("imageUri");
        // The uploaded picture is downloaded from the URL Bob got and must match the stored file
        // byte for byte.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(picture).build()).execute()) {
            File sent = new File(((ImageMessage) stored(bob.getId()).get(1)).getFilePath(App.getInstance()));
            assertArrayEquals(Files.readAllBytes(sent.toPath()), r.body().bytes());
        }
        // A gift reaches Bob as a text ending in the gift image's path on the server.
        assertTrue(new JSONObject(got.getJSONObject(2).getString("content")).getString("content").endsWith("/file/gift/gift1.png"));
    }

    /** The picture viewer saves nothing from a path that does not decode, and goes on. */
    @Test
    public void viewerSavesNothingFromAPathThatDoesNotDecode() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: no bitmap for a missing file
        // A temp dir of its own, where neither the shown file nor the one to save exists.
        File dir = Files.createTempDirectory("viewer").toFile();
        ActivityController<WholeImageActivity> viewer = Robolectric.buildActivity(WholeImageActivity.class,
                new Intent(App.getInstance(), WholeImageActivity.class).putExtra(Constants.DATA_KEY, Uri.fromFile(new File(dir, "shown.png")))).setup();
        opened.add(viewer);
        // saveImage still returns a File; it must not exist, because nothing decodable was read.
        File saved = viewer.get().saveImage(new File(dir, "missing.png").getPath(), new File(dir, "saved.jpg").getPath());
        assertFalse(saved.exists());
    }

    /** J15: a message the relay refuses (the peer blocked me) is marked failed; resending it after the unblock sends it. */
    @Test
    public void refusedMessageFailsAndResends() throws Exception {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        String bobSession = connect(bob);
        UserInfo ann = signedIn("Ann", 2);
        // Ann is already signed in, so this switches only the token that API calls use, to Bob's,
        // and Bob blocks Ann.
        SPUtil.saveToken(bob.accessToken);
        assertTrue(Backend.call(l -> ApiManager.getInstance().addBlacklist(App.getInstance(), ann.getId(), l)).success);
        SingleChatImActivity chat = openChat(bob);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("Hi Bob");
        // The relay refuses Ann's message, so the row must show its resend button and the stored
        // status must be 2.
        chat.findViewById(R.id.chat_send).performClick();
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        Backend.await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.msg_resend).isShown());
        assertEquals(2, stored(bob.getId()).get(0).getStatus());
        // Still under Bob's token, the block is lifted before the resend.
        assertTrue(Backend.call(l -> ApiManager.getInstance().removeblacklist(App.getInstance(), ann.getId(), l)).success);
        list.getChildAt(0).findViewById(R.id.msg_resend).performClick();
        // The resent message must reach status 3 and lose its resend button.
        Backend.await(() -> stored(bob.getId()).get(0).getStatus() == 3 && !list.getChildAt(0).findViewById(R.id.msg_resend).isShown());
        // Exactly one message reached Bob: the refused attempt was never delivered.
        assertEquals(1, poll(bobSession).length());
    }

    /** J15: scrolling up a chat brings each older message once, also when messages share a second. */
    @Test
    public void olderPageRepeatsNoShownMessage() {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        UserInfo ann = signedIn("Ann", 2);
        ChatStoreHelper store = ChatStoreHelper.getInstance();
        List<Integer> ids = new ArrayList<>();
        // 25 messages are written straight to the store with no UI, all within about a second, so
        // they share their time.
        for (int i = 0; i < 25; i++) {
            ids.add(store.createNewMsg(bob.getId(), ann.getId(), bob.getId(), TextMessage.getTextJson("M" + i, null), 1, null).getKeyId());
        }
        // With 25 stored and 20 shown, the chat opens on ids 5 to 24; ids.get(5) is the oldest
        // shown.
        Message first = store.getMessageByKeyId(ids.get(5));   // the oldest of the 20 the chat opens on
        List<Integer> older = new ArrayList<>();
        // Asks for up to 20 messages older than that one.
        for (Message m : MessagingApi.getFactory().getMessagesByMessageId(first.getConversationId(), first.getKeyId(), 20, true, false)) {
            older.add(m.getKeyId());
        }
        // Only ids 0 to 4 are older, so exactly those five must come back in order, with no shown
        // message repeated.
        assertEquals(ids.subList(0, 5), older);
    }

    /** J15: a message confirmed as sent after a newer one came stays behind it in the chat list. */
    @Test
    public void confirmedSendKeepsTheNewerMessageLast() {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        UserInfo ann = signedIn("Ann", 2);
        ChatStoreHelper store = ChatStoreHelper.getInstance();
        // Ann's message is created first and Bob's reply second; both are unconfirmed until a
        // global id is set.
        Message mine = store.createNewMsg(bob.getId(), ann.getId(), bob.getId(), TextMessage.getTextJson("Mine", null), 1, null);
        Message theirs = store.createNewMsg(bob.getId(), bob.getId(), ann.getId(), TextMessage.getTextJson("Theirs", null), 1, null);
        // Confirming Ann's message later must not move it past Bob's newer one.
        store.updateMsgGlobalId(mine.getKeyId(), "sent-1");
        assertEquals(theirs.getKeyId(), store.getConversationByKeyId(mine.getConversationId()).getLastMessage().getKeyId());
        // A message created after both and then confirmed does become the last one.
        Message later = store.createNewMsg(bob.getId(), ann.getId(), bob.getId(), TextMessage.getTextJson("Later", null), 1, null);
        store.updateMsgGlobalId(later.getKeyId(), "sent-2");
        assertEquals(later.getKeyId(), store.getConversationByKeyId(mine.getConversationId()).getLastMessage().getKeyId());
    }

    /** J15: resending the pending messages sends each of them once. */
    @Test
    public void resendingPendingMessagesSendsEachOnce() throws Exception {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        String bobSession = connect(bob);
        UserInfo ann = signedIn("Ann", 2);
        ChatStoreHelper store = ChatStoreHelper.getInstance();
        // A pending message that was never sent, picked up by the resend of all failed messages.
        store.createNewMsg(bob.getId(), ann.getId(), bob.getId(), TextMessage.getTextJson("Hi", null), 1, null);
        store.reSendAllFailedMsg();
        // a resend queued after them, so it reaches the relay last
        Message last = store.createNewMsg(bob.getId(), ann.getId(), bob.getId(), TextMessage.getTextJson("Last", null), 1, null);
        // This resend is queued after the bulk one, so once "Last" has arrived the "Hi" resend has
        // run as well.
        MessagingApi.reSendMsg(last.getConversationId(), last.getKeyId(), true);
        Backend.await(() -> poll(bobSession).toString().contains("Last"));
        JSONArray got = poll(bobSession);
        // Two messages in all means "Hi" was sent once, not once per resend path.
        assertEquals(2, got.length());
        assertEquals("Hi", new JSONObject(got.getJSONObject(0).getString("content")).getString("content"));
    }

    /** J17: pinned conversations list the latest pin first, also when the pins are a month apart. */
    @Test
    public void latestPinnedConversationFirst() {
        signedIn("Ann", 2);
        ChatStoreHelper store = ChatStoreHelper.getInstance();
        String[] pinned = {"2024-01-01 10:00:00", "2024-02-01 10:00:00"};
        for (int i = 0; i < pinned.length; i++) {
            // Each pinned conversation gets its pin time overwritten straight in the database, so
            // the pins are a month apart without waiting.
            store.setConversationTop(store.createConversationById("peer" + i, false), true);
            ContentValues values = new ContentValues();
            values.put("set_top_time", pinned[i]);
            SqliteUtils.getInstance(App.getInstance()).getWriteDb().update("conversation", values, "conversation_id=?", new String[]{"peer" + i});
        }
        // The later pin, peer1, must list first, which a sort that only compares day of month
        // would get wrong.
        List<Conversation> all = store.getAllConversations(true);
        assertEquals("peer1", all.get(0).getContactNumber());
        assertEquals("peer0", all.get(1).getContactNumber());
    }

    /** J16: what the other user sends through the relay shows in the open chat; the chat takes the sender's name. */
    @Test
    public void receivedMessageShowsInTheOpenChat() throws Exception {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        UserInfo ann = signedIn("Ann", 2);
        SingleChatImActivity chat = openChat(bob);
        // Bob sends from his own relay session while Ann's chat with him is open.
        send(connect(bob), ann, "Hello Ann");
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        Backend.await(() -> list.getChildCount() == 1);
        assertEquals("Hello Ann", field(list, 0, R.id.content));
        // A received message is stored as not sent by Ann.
        assertFalse(stored(bob.getId()).get(0).isSender());
        // The conversation takes Bob's name after the message arrives, which can happen later, so
        // it is awaited.
        Backend.await(() -> "Bob".equals(ChatStoreHelper.getInstance().getConversationById(bob.getId()).getContactName()));
        // The chat is open, so the message is not counted as unread.
        assertEquals(0, ChatStoreHelper.getInstance().getConversationById(bob.getId()).getUnReadMsgCount());
    }

    /** J17: the chat tab lists conversations newest first with their unread counts, and its badge shows the total. */
    @Test
    public void conversationListWithUnreadBadge() throws Exception {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        UserInfo carl = Backend.register("carl@mail.test", "Carl", 1, "30");
        UserInfo ann = signedIn("Ann", 2);
        // MainActivity takes no intent; its controller is opened.get(0), being the first screen
        // built.
        MainActivity main = start(MainActivity.class, null);
        ActivityController<?> controller = opened.get(0);
        String bobSession = connect(bob);
        send(bobSession, ann, "One");
        send(bobSession, ann, "Two");
        Backend.await(() -> stored(bob.getId()).size() == 2);
        // Carl's message must carry a later second than Bob's, so the list can put it first.
        Thread.sleep(1000); // the store keeps times to the second
        send(connect(carl), ann, "Hey");
        RecyclerView list = main.findViewById(R.id.chat_conversation_list);
        // The chat tab is tab 3 of the bottom bar, and its custom view holds the badge.
        BGABadgeRelativeLayout badge = (BGABadgeRelativeLayout) ((TabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(3).getCustomView().findViewById(R.id.tab_badge);
        // The list must show Carl's conversation, then Bob's, and the badge must show the total
        // unread count, 2 + 1 = 3.
        Backend.await(() -> list.getChildCount() == 2 && "Carl".equals(field(list, 0, R.id.conv_name))
                && "Bob".equals(field(list, 1, R.id.conv_name)) && "3".equals(badge.getBadgeViewHelper().getBadgeText()));
        assertEquals("1", field(list, 0, R.id.conv_unread));
        assertEquals("Two", field(list, 1, R.id.conv_last_msg));
        assertEquals("2", field(list, 1, R.id.conv_unread));
        // Opening Bob's conversation reads his two messages.
        list.getChildAt(1).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        SingleChatImActivity chat = start(SingleChatImActivity.class, next);
        RecyclerView rows = chat.findViewById(R.id.chat_msg_list);
        Backend.await(() -> rows.getChildCount() == 2);
        // Pausing and resuming the main screen makes it recount, and only Carl's 1 unread message
        // is left.
        controller.pause().resume();
        Backend.await(() -> "1".equals(badge.getBadgeViewHelper().getBadgeText()));
    }

    /** J18: the link in a "liked you" message opens the liker's profile for a VIP only; others get the VIP page. */
    @Test
    public void likedYouLinkOpensProfileForVip() throws Exception {
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        UserInfo ann = Backend.register("ann@mail.test", "Ann", 2, "27");
        // Bob's token makes the like come from Bob, before Ann signs in.
        SPUtil.saveToken(bob.accessToken);
        assertTrue(Backend.call(l -> ApiManager.getInstance().likeSomeOne(App.getInstance(), ann.getId(), l)).success);
        // The local signIn empties the store first, so the only conversation that can appear is
        // the system one from the like.
        signIn(ann);
        Backend.await(() -> ChatStoreHelper.getInstance().getConversationById("system") != null);
        SingleChatImActivity chat = openChat(MessagingApi.getConversation("system"));
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        Backend.await(() -> list.getChildCount() == 1);
        TextView content = list.getChildAt(0).findViewById(R.id.content);
        assertTrue(content.getText().toString().startsWith("Bob liked you"));
        // A tap runs the first ClickableSpan under the finger (LinkMovementMethod).
        int at = content.getText().toString().indexOf("View profile");
        ClickableSpan link = ((Spanned) content.getText()).getSpans(at, at, ClickableSpan.class)[0];
        link.onClick(content);
        // Ann is not a VIP, so the link must lead to the VIP page.
        assertEquals(VipActivity.class.getName(), Shadows.shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        UserInfo paid = SPUtil.getUserInfo();
        // Setting ispay in the stored profile is enough to make the same link open the profile.
        paid.ispay = 1;
        SPUtil.saveUserInfo(paid);
        link.onClick(content);
        Intent next = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(DetailPersonActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen gets a CardEntity built for the liker, with Bob's id and name.
        CardEntity liker = next.getParcelableExtra(DetailPersonActivity.KEY_DETAIL_ENTITY);
        assertEquals(bob.getId(), liker.userId);
        assertEquals("Bob", liker.name);
    }

    /** J19: sign-in connects; another sign-in of the account ends this one (code 3), and so does a ban (code 9). */
    @Test
    public void kickedOrBannedSignsOut() throws Exception {
        UserInfo ann = signedIn("Ann", 2);
        // Connecting Ann's token from the relay is a second sign-in of her account, which must
        // sign the app out with code 3.
        connect(ann);
        assertEquals(3, logoutCode());
        // The IM client is awaited until signed out before signing in again.
        Backend.await(() -> RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
        Backend.signIn(ann);
        Backend.await(MessagingApi::isLogin);
        // A ban set on the server while Ann is connected must sign her out with code 9.
        backend.server.setBanned(ann.getId(), true);
        assertEquals(9, logoutCode());
    }

    /** The logout code of the landing screen the app opens next. */
    private static int logoutCode() {
        Intent[] next = new Intent[1];
        // The app opens the landing screen from the application context, so the intent is read
        // from App's shadow.
        Backend.await(() -> (next[0] = Shadows.shadowOf(App.getInstance()).getNextStartedActivity()) != null);
        assertEquals(GuideActivity.class.getName(), next[0].getComponent().getClassName());
        // The code travels in DATA_KEY; -1 means the extra was missing.
        return next[0].getIntExtra(Constants.DATA_KEY, -1);
    }
}
