package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;

import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** J8-J14: the main screen's tabs against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private UserInfo user(String name, int gender) {
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, gender, "27");
        com.ixmevex.kiker.utils.SPUtil.saveToken(u.accessToken);
        Backend.call(l -> ApiManager.getInstance().editUserMorePhotos(App.getInstance(), "http://127.0.0.1/file/" + name + ".png", l));
        return u;
    }

    @Test
    public void explore() {
        user("Bob", 1);
        user("Carl", 1);
        UserInfo ann = user("Ann", 2);
        Backend.signIn(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d.isShowing());
    }
}
