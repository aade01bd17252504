/*
 * Builds canned replies without any network call: each request method fills a ResponseData with
 * success true and ApiManager.SUCCESS_CODE, attaches JSON data, and calls the listener on the
 * caller's thread before returning. The list methods build entity objects in a loop, serialize
 * each with Gson and re-parse the text into an org.json object for a JSONArray. The loop index
 * picks one of four fixed avatar and content sets, while UUIDs, timestamps, counts and tag picks
 * are random, so repeated calls differ. No state is kept between calls; getTags() feeds both the
 * tag list reply and the random moment tags.
 */
package com.ixmevex.kiker.http;

import com.google.gson.Gson;
import com.ixmevex.kiker.common.GenderType;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.Comment;
import com.ixmevex.kiker.entity.FileContent;
import com.ixmevex.kiker.entity.Moment;
import com.ixmevex.kiker.entity.UserInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MockData {
    public static boolean mock = true;

    /**
     * Replies with 11 comments, for i = 1 to 11, each given fresh random comment and user IDs and
     * the current time.
     */
    public static void queryComments(final ApiManager.RequestCallbackListenser listenser) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        JSONArray array = new JSONArray();
        for (int i = 1; i < 12; i++) {
            try {
                Comment comment = new Comment();
                comment.name = "test" + i;
                // Because x % i == 0 only when i divides x, this branch catches only i = 1, the
                // next only i = 2 (1 % 2 is 1), and the third only i = 3; every i from 4 to 11
                // falls to the last branch.
                if (1 % i == 0) {
                    comment.content = "Hi,let's talk with each other~";
                    comment.avatar = "https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=2726095485,4034636546&fm=26&gp=0.jpg";
                } else if (2 % i == 0) {
                    comment.content = "Hi,good apps for Hoo just for fun!~";
                    comment.avatar = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1594273613474&di=5cd81ff317b0ccf52d9dd20ede4e3fbb&imgtype=0&src=http%3A%2F%2Fpic.qqtn.com%2Fup%2F2018-2%2F15196912744784620.jpg";
                } else if (3 % i == 0) {
                    comment.content = "LUCKY lucky  day day up~";
                    comment.avatar = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1594273659490&di=6e70303a1c76c535791ccfe66fb835f0&imgtype=0&src=http%3A%2F%2Fimg.wxcha.com%2Ffile%2F201906%2F05%2Fee59a49fe6.jpg%3Fdown";
                } else {
                    // The last branch sets only the avatar, so these comments carry no content
                    // text.
                    comment.avatar = "https://ss0.bdstatic.com/70cFuHSh_Q1YnxGkpoWK1HF6hhy/it/u=129686551,1197919017&fm=26&gp=0.jpg";
                }
                comment.createTime = new Date().getTime();
                comment.id = UUID.randomUUID().toString();
                comment.userId = UUID.randomUUID().toString();
                // Gson writes the entity to a JSON string, and org.json parses it back so the
                // array holds JSONObject values rather than entities.
                JSONObject jsonObject = new JSONObject(new Gson().toJson(comment));
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        responseData.data = array;
        responseData.code = ApiManager.SUCCESS_CODE;
        // The callback runs synchronously, so the listener has run by the time this method
        // returns.
        listenser.callback(responseData);
    }

    /**
     * Same index scheme as queryComments, 11 moments; only i = 2 gets tags and only i = 3 is an
     * image moment.
     */
    public static void queryMoments(final ApiManager.RequestCallbackListenser listenser) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        JSONArray array = new JSONArray();
        for (int i = 1; i < 12; i++) {
            try {
                Moment moment = new Moment();
                moment.setUserName("test" + i);
                if (1 % i == 0) {
                    moment.setContent("Hi,let's talk with each other~");
                    moment.setUserAvatar("https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=2726095485,4034636546&fm=26&gp=0.jpg");
                } else if (2 % i == 0) {
                    // Takes the first n tags in order, where n = (int)(random * 10) runs 0 to 9,
                    // so the list can be empty and never holds all ten; for example random 0.35
                    // gives the first three tags.
                    moment.tags = Arrays.asList(getTags()).subList(0, (int) (Math.random() * getTags().length));
                    moment.setContent("Hi,good apps for Hoo just for fun!~");
                    moment.setUserAvatar("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1594273613474&di=5cd81ff317b0ccf52d9dd20ede4e3fbb&imgtype=0&src=http%3A%2F%2Fpic.qqtn.com%2Fup%2F2018-2%2F15196912744784620.jpg");
                } else if (3 % i == 0) {
                    moment.setContent("LUCKY lucky  day day up~");
                    moment.setUserAvatar("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1594273659490&di=6e70303a1c76c535791ccfe66fb835f0&imgtype=0&src=http%3A%2F%2Fimg.wxcha.com%2Ffile%2F201906%2F05%2Fee59a49fe6.jpg%3Fdown");
                    // Marks the i = 3 moment as an image and points its file content at an image
                    // address.
                    moment.setType("IMAGE");
                    moment.setFileContent("https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=2726095485,4034636546&fm=26&gp=0.jpg");
                } else {
                    moment.setContent("Hi, I'm lonely ,need someone share your free time~");
                    moment.setUserAvatar("https://ss0.bdstatic.com/70cFuHSh_Q1YnxGkpoWK1HF6hhy/it/u=129686551,1197919017&fm=26&gp=0.jpg");
                }

                // Like and comment counts are random whole numbers from 0 to 49, stored as
                // strings.
                moment.setLikeCount((int) (Math.random() * 50) + "");
                moment.setCommentCount((int) (Math.random() * 50) + "");
                JSONObject jsonObject = new JSONObject(new Gson().toJson(moment));
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        responseData.data = array;
        responseData.code = ApiManager.SUCCESS_CODE;
        listenser.callback(responseData);
    }

    /**
     * Passes -1 so the default card total below is used.
     */
    public static void recommondsCardsList(final ApiManager.RequestCallbackListenser listenser) {
        recommondsCardsList(listenser, -1);
    }

    public static void recommondsCardsList(final ApiManager.RequestCallbackListenser listenser, int count) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        JSONArray array = new JSONArray();
        // Any count of zero or less falls back to 12; the loop runs from 1 to total - 1, so count
        // 5 yields 4 cards, the default yields 11, and count 1 yields an empty array.
        int total = count > 0 ? count : 12;
        for (int i = 1; i < total; i++) {
            try {
                CardEntity cardEntity = new CardEntity();
                cardEntity.name = "test" + i;
                // Age cycles in tens and wraps at 100: i = 1 gives "20", i = 4 gives "50", i = 9
                // gives "0".
                cardEntity.age = "" + (i + 1) * 10 % 100;
                // Odd i gives 1 and even i gives 0, for both gender and the VIP flag.
                cardEntity.gender = i % 2;
                cardEntity.isVip = i % 2;
                cardEntity.userId = UUID.randomUUID().toString();
                if (1 % i == 0) {
                    cardEntity.avatar = "https://ss1.bdstatic.com/70cFvXSh_Q1YnxGkpoWK1HF6hhy/it/u=2726095485,4034636546&fm=26&gp=0.jpg";
                } else if (2 % i == 0) {
                    cardEntity.avatar = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1594273613474&di=5cd81ff317b0ccf52d9dd20ede4e3fbb&imgtype=0&src=http%3A%2F%2Fpic.qqtn.com%2Fup%2F2018-2%2F15196912744784620.jpg";
                } else if (3 % i == 0) {
                    cardEntity.avatar = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1594273659490&di=6e70303a1c76c535791ccfe66fb835f0&imgtype=0&src=http%3A%2F%2Fimg.wxcha.com%2Ffile%2F201906%2F05%2Fee59a49fe6.jpg%3Fdown";
                } else {
                    cardEntity.avatar = "https://ss0.bdstatic.com/70cFuHSh_Q1YnxGkpoWK1HF6hhy/it/u=129686551,1197919017&fm=26&gp=0.jpg";
                }
                // Picture count is a random 0 to 49 as a string.
                cardEntity.pics = (int) (Math.random() * 50) + "";
                JSONObject jsonObject = new JSONObject(new Gson().toJson(cardEntity));
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        responseData.data = array;
        responseData.code = ApiManager.SUCCESS_CODE;
        listenser.callback(responseData);
    }

    /**
     * Always succeeds with one fixed user whose ID is "1", whatever the caller sent.
     */
    public static void login(final ApiManager.RequestCallbackListenser listenser) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        UserInfo user = new UserInfo();
        user.setId("1");
        user.setName("sam");
        user.setAge("29");
        user.setGender(1);
        user.setEmail("sam@mail.example");
        user.setNickname("sam lee");
        user.setIcon_url("https://ss0.bdstatic.com/70cFuHSh_Q1YnxGkpoWK1HF6hhy/it/u=129686551,1197919017&fm=26&gp=0.jpg");

        // Any exception during conversion is printed and leaves data null, yet the reply still
        // reports success.
        JSONObject jsonObject = null;
        try {
            String jsonString = new Gson().toJson(user);
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        responseData.data = jsonObject;
        responseData.code = ApiManager.SUCCESS_CODE;
        listenser.callback(responseData);
    }

    /**
     * Builds a new array on each call, so a caller can change the result without touching later
     * calls.
     */
    public static String[] getTags() {
        String[] tags = {"Dating Advice", "Love Story", "Romance", "Hobby", "Casual Life", "Food", "Reading", "Travel", "Sport", "Gym"};
        return tags;
    }

    /**
     * Replies with the ten tag strings as a JSONArray, in the same order as getTags().
     */
    public static void getTags(final ApiManager.RequestCallbackListenser listenser) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        JSONArray array = new JSONArray();
        String[] tags = getTags();
        for (int i = 0; i < tags.length; i++) {
            array.put(tags[i]);
        }

        responseData.data = array;
        responseData.code = ApiManager.SUCCESS_CODE;
        listenser.callback(responseData);
    }

    /**
     * Replies with an empty JSON object and the success code.
     */
    public static void getUserVcardList(final ApiManager.RequestCallbackListenser listenser) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        JSONObject jsonObject = new JSONObject();
        responseData.data = jsonObject;
        responseData.code = ApiManager.SUCCESS_CODE;
        listenser.callback(responseData);
    }

    /**
     * None of the arguments is read; the reply is always an empty object with success.
     */
    public static void shareMoments(String tab, List<String> users, List<FileContent> images, final ApiManager.RequestCallbackListenser listenser) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        JSONObject jsonObject = new JSONObject();
        responseData.data = jsonObject;
        responseData.code = ApiManager.SUCCESS_CODE;
        listenser.callback(responseData);
    }

    /**
     * Arguments are ignored here as well; the reply is an empty object with the success code.
     */
    public static void viewMomentsFilterSetting(boolean cancel, List<String> matchIds, GenderType type, final ApiManager.RequestCallbackListenser listenser) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;

        JSONObject jsonObject = new JSONObject();
        responseData.data = jsonObject;
        responseData.code = ApiManager.SUCCESS_CODE;
        listenser.callback(responseData);
    }
}
