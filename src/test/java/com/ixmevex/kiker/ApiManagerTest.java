/*
 * Drives ApiManager against a local backend server and checks the account round trip and the
 * server rules that the like, block and gift features rely on. Each test starts a fresh Backend,
 * which clears the stored prefs and points the app's host and port at a new server. It also
 * registers its own users. Backend.call runs one request and idles the main looper until the
 * listener fires, so every call here is synchronous. The user a request acts for is switched by
 * saving that user's access token with SPUtil.saveToken just before the calls. Responses are
 * checked on their success flag and then parsed from data with Gson.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.GiftItem;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** ApiManager against the backend stand-in: the account round trip and the server rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    /**
     * A new server per test, so users and relations never leak between tests.
     */
    private Backend backend;
    /**
     * Both are process-wide singletons; only the backend is renewed per test.
     */
    private final ApiManager api = ApiManager.getInstance();
    private final App app = App.getInstance();

    @Before
    public void setUp() {
        // The constructor clears SPUtil, so a token saved by an earlier test is gone before any
        // call here.
        backend = new Backend();
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test binds a fresh one.
        backend.stop();
    }

    /**
     * Fails the test with the server's msg when the call did not succeed, and only then parses
     * data as a JSON array of cards.
     */
    private static List<CardEntity> cards(ResponseData data) {
        assertTrue(data.msg, data.success);
        return new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {}.getType());
    }

    /**
     * Linear scan by user id; a card whose userId is null never matches, because the call is made
     * on the given id.
     */
    private static boolean contains(List<CardEntity> cards, String userId) {
        for (CardEntity card : cards) if (userId.equals(card.userId)) return true;
        return false;
    }

    @Test
    public void registerSignInAndViewProfile() {
        // Backend.register always uses the password "secret1", so "wrong" has to be refused.
        UserInfo made = Backend.register("ann@mail.test", "Ann", 2, "26");
        assertFalse(Backend.call(l -> api.login(app, "ann@mail.test", "wrong", l)).success);

        ResponseData data = Backend.call(l -> api.login(app, "ann@mail.test", "secret1", l));
        assertTrue(data.msg, data.success);
        UserInfo user = new Gson().fromJson(data.data.toString(), UserInfo.class);
        // The id returned by login must be the one issued at registration.
        assertEquals(made.getId(), user.getId());
        // The token is saved before the profile call, so that request goes out as Ann.
        SPUtil.saveToken(user.accessToken);
        data = Backend.call(l -> api.viewUserProfile(app, user.getId(), l));
        UserInfo profile = new Gson().fromJson(data.data.toString(), UserInfo.class);
        assertEquals("Ann", profile.getNickname());
        // For an email that is already registered, the check answers with data "0".
        assertEquals("0", Backend.call(l -> api.checkEmailExsit(app, "ann@mail.test", l)).data.toString());
    }

    @Test
    public void likesBothWaysMakeAMatch() {
        UserInfo ann = Backend.register("ann@mail.test", "Ann", 2, "26");
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        SPUtil.saveToken(ann.accessToken);
        // Ann's like comes first and is not yet returned, so relation is 0.
        assertEquals(0, ((JSONObject) Backend.call(l -> api.likeSomeOne(app, bob.getId(), l)).data).optInt("relation"));
        SPUtil.saveToken(bob.accessToken);
        // Bob, now the caller, finds Ann among the users who like him.
        assertTrue(contains(cards(Backend.call(l -> api.getLikeMeCardsList(app, "1", "20", l))), ann.getId()));
        // Liking back closes the pair, so relation turns 1; this is what puts each user in the
        // other's mutual list.
        assertEquals(1, ((JSONObject) Backend.call(l -> api.likeSomeOne(app, ann.getId(), l)).data).optInt("relation"));
        SPUtil.saveToken(ann.accessToken);
        // The mutual list is read as Ann, so Bob must appear there after his like.
        assertTrue(contains(cards(Backend.call(l -> api.matchLikeEachOhterMemberList(app, l))), bob.getId()));
    }

    @Test
    public void blockedUserLeavesTheListsUntilUnblocked() {
        UserInfo ann = Backend.register("ann@mail.test", "Ann", 2, "26");
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        SPUtil.saveToken(ann.accessToken);
        // An empty filter map asks for the recommendations without any condition, so Bob has to
        // show up before the block.
        HashMap<String, String> all = new HashMap<>();
        assertTrue(contains(cards(Backend.call(l -> api.recommondsCardsList(app, "1", "20", all, l))), bob.getId()));
        // The block is made with Ann's token, so Ann is the one who blocks.
        assertTrue(Backend.call(l -> api.addBlacklist(app, bob.getId(), l)).success);
        // After the block Bob must be missing from both the recommended and the discover lists.
        assertFalse(contains(cards(Backend.call(l -> api.recommondsCardsList(app, "1", "20", all, l))), bob.getId()));
        assertFalse(contains(cards(Backend.call(l -> api.getDisoverCardsList(app, l))), bob.getId()));
        SPUtil.saveToken(bob.accessToken);
        // The block works both ways: Bob, the blocked user, no longer sees Ann either.
        assertFalse(contains(cards(Backend.call(l -> api.recommondsCardsList(app, "1", "20", all, l))), ann.getId()));
        SPUtil.saveToken(ann.accessToken);
        // Unblocking, again as Ann, brings Bob back into her recommendations.
        assertTrue(Backend.call(l -> api.removeblacklist(app, bob.getId(), l)).success);
        assertTrue(contains(cards(Backend.call(l -> api.recommondsCardsList(app, "1", "20", all, l))), bob.getId()));
    }

    @Test
    public void aGiftNeedsEnoughCoins() {
        UserInfo ann = Backend.register("ann@mail.test", "Ann", 2, "26");
        UserInfo bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        SPUtil.saveToken(ann.accessToken);
        List<GiftItem> gifts = new Gson().fromJson(Backend.call(l -> api.getallgift(app, l)).data.toString(),
                new TypeToken<List<GiftItem>>() {}.getType());
        // The second gift in the server's list is used; buying it before any recharge has to fail.
        GiftItem gift = gifts.get(1);
        assertFalse(Backend.call(l -> api.buygifts(app, gift, bob.getId(), l)).success);
        // Recharging 500 coins is what lets the same purchase through.
        assertTrue(Backend.call(l -> api.recharge(app, 500, l)).success);
        ResponseData data = Backend.call(l -> api.buygifts(app, gift, bob.getId(), l));
        assertTrue(data.msg, data.success);
        // The reply carries the balance left: with a gift of score 120 it would be 500 - 120 =
        // 380.
        assertEquals(500 - gift.score, ((JSONObject) data.data).optInt("balance"));
    }
}
