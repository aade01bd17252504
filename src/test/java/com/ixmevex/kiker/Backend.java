package com.ixmevex.kiker;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalromex.api.LoginApi;
import com.google.gson.Gson;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test support: the backend stand-in on this machine with the app pointed at it, ApiManager calls waited for
 * on the main looper, and users made and signed in through the app's own classes.
 */
public class Backend {
    public final BackendServer server = BackendServer.start(0);

    public Backend() {
        SPUtil.clear(); // SPUtil keeps its prefs in static fields, which outlive a test
        SPUtil.saveSearchConditionFilter(null);   // and the filters, which clear() leaves
        SPUtil.saveMomentFilter(null);
        Constants.SERVER_HOST = "127.0.0.1";
        Constants.SERVER_PORT = server.getPort();
    }

    public void stop() {
        server.stop();
    }

    /** A request to the IM relay as a second user's own client makes it (the app holds only the signed-in user). */
    public JSONObject relay(String path, JSONObject body) {
        Request.Builder req = new Request.Builder().url("http://127.0.0.1:" + server.getPort() + path);
        if (body != null) req.post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        try (Response r = new OkHttpClient().newCall(req.build()).execute()) {
            return new JSONObject(r.body().string());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until the condition holds (callbacks arrive there from OkHttp's threads). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The first fragment of the type, searched through the children of added fragments. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return (T) f;
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Runs one ApiManager call and returns what its listener got. */
    public static ResponseData call(Consumer<ApiManager.RequestCallbackListenser> request) {
        AtomicReference<ResponseData> result = new AtomicReference<>();
        request.accept(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /** Registers a user by email (no avatar), as the sign-up screen does, and returns the account. */
    public static UserInfo register(String email, String nickname, int gender, String age) {
        ResponseData data = call(l -> ApiManager.getInstance().register(App.getInstance(), email, "secret1",
                nickname, "2000-01-01", age, gender, "1,2", null, null, null, l));
        assertTrue(data.msg, data.success);
        return new Gson().fromJson(data.data.toString(), UserInfo.class);
    }

    /** Keeps the account on this device as CommonManager.login does (profile, token, IM sign-in). */
    public static void signIn(UserInfo user) {
        SPUtil.saveUserInfo(user);
        SPUtil.saveToken(user.accessToken);
        LoginApi.login(SPUtil.getAccount());
    }
}
