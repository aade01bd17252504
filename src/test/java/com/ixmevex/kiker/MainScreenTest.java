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
    public void explore2() {
        UserInfo dan = user("Dan", 1);
        UserInfo bob = user("Bob", 1);
        UserInfo ann = user("Ann", 2);
        com.ixmevex.kiker.utils.SPUtil.saveToken(bob.accessToken);
        Backend.call(l -> ApiManager.getInstance().likeSomeOne(App.getInstance(), ann.getId(), l));
        Backend.signIn(ann);
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        com.ixmevex.kiker.baseui.widget.cardstackview.CardStackView stack = main.findViewById(R.id.card_stack_view);
        Backend.await(() -> stack.getAdapter().getItemCount() > 0 && stack.getChildCount() > 0);
        System.out.println("STACK " + stack.getAdapter().getItemCount() + " " + stack.getWidth() + "x" + stack.getHeight()+" children "+stack.getChildCount());
        for (int i = 0; i < stack.getChildCount(); i++) System.out.println(((android.widget.TextView) stack.getChildAt(i).findViewById(R.id.item_name)).getText());
        swipe(stack, 1);
        System.out.println("NEXT " + Shadows.shadowOf(main).getNextStartedActivity());
    }

    private void swipe(android.view.View v, int dir) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
        for (int i = 1; i <= 5; i++) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, 2, x + dir * i * v.getWidth() / 10f, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, 1, x + dir * v.getWidth() / 2f, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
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
        androidx.recyclerview.widget.RecyclerView grid = d.findViewById(R.id.recently_random);
        System.out.println("DIALOG " + d.isShowing() + " " + grid.getChildCount()+" "+grid.getAdapter().getItemCount());
        android.view.View item = grid.getChildAt(0);
        String name = ((android.widget.TextView) item.findViewById(R.id.random_tv_username)).getText().toString();
        item.findViewById(R.id.random_iv_photo).performClick();
        d.findViewById(R.id.btRequest).performClick();
        Backend.await(() -> !d.isShowing());
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()+" "+name);
        java.util.List<?> liked = (java.util.List<?>) null;
        System.out.println(Backend.call(l -> ApiManager.getInstance().getILikeCardsList(App.getInstance(), "1", "20", l)).data);
    }
}
