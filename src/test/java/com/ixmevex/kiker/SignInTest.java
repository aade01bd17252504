package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.app.Dialog;
import android.view.ViewGroup;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;

import com.ixmevex.kiker.page.login.SignActivity;
import com.ixmevex.kiker.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** J2-J7: sign in, sign up, Facebook sign-in, password reset, forced avatar upload, rules dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity the given one started last. */
    private static Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void type(Activity activity, int inputId, String text) {
        ((EditText) activity.findViewById(inputId).findViewById(R.id.input_content)).setText(text);
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the photo picker the activity opened with a small picture file. */
    private static void pickPhoto(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signUpByEmailLandsOnMainWithPhoto() throws Exception {
        GuideActivity guide = start(GuideActivity.class, new Intent());
        click(guide, R.id.sign_up);
        SignActivity sign = (SignActivity) next(guide);

        type(sign, R.id.nickname, "Bea");
        sign.findViewById(R.id.age).findViewById(R.id.input_content).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wheel_id_title_bar_ok).performClick();
        click(sign, R.id.btRequest);

        type(sign, R.id.email, "bea@mail.test");
        type(sign, R.id.password, "secret1");
        click(sign, R.id.btRequest);
        Backend.await(() -> sign.findViewById(R.id.upload_photo) != null);

        click(sign, R.id.upload_photo);
        pickPhoto(sign);
        click(sign, R.id.btRequest);
        Backend.await(sign::isFinishing);

        Intent main = Shadows.shadowOf(sign).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Bea", SPUtil.getUserInfo().getNickname());
        assertFalse(SPUtil.getUserInfo().getIcon_url().isEmpty());
    }

    @Test
    public void signInByEmailRefusesWrongPassword() {
        Backend.register("cy@mail.test", "Cy", 1, "30");
        GuideActivity guide = start(GuideActivity.class, new Intent());
        click(guide, R.id.sign_in);
        SignActivity sign = (SignActivity) next(guide);

        ((EditText) sign.findViewById(R.id.sign_in_email)).setText("cy@mail.test");
        ((EditText) sign.findViewById(R.id.sign_in_password)).setText("wrong");
        click(sign, R.id.sign_in_btn);
        TextView error = sign.findViewById(R.id.sign_in_error);
        Backend.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Incorrect email or password.", error.getText().toString());

        ((EditText) sign.findViewById(R.id.sign_in_password)).setText("secret1");
        click(sign, R.id.sign_in_btn);
        Backend.await(sign::isFinishing);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(sign).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cy", SPUtil.getUserInfo().getNickname());
        assertEquals("cy@mail.test", SPUtil.getsLastUserEmail());
    }

    @Test
    public void facebookSignUpThenSignIn() throws Exception {
        GuideActivity guide = start(GuideActivity.class, new Intent());
        click(guide, R.id.other_sign);
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_sign).performClick();
        Backend.await(() -> Shadows.shadowOf(guide).peekNextStartedActivity() != null);
        SignActivity sign = (SignActivity) next(guide);

        sign.findViewById(R.id.age).findViewById(R.id.input_content).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wheel_id_title_bar_ok).performClick();
        assertTrue(sign.findViewById(R.id.btRequest).isEnabled());
        click(sign, R.id.btRequest);
        assertEquals(View.GONE, sign.findViewById(R.id.email).getVisibility());
        click(sign, R.id.btRequest);
        click(sign, R.id.upload_photo);
        pickPhoto(sign);
        click(sign, R.id.btRequest);
        Backend.await(sign::isFinishing);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(sign).getNextStartedActivity().getComponent().getClassName());
        String userId = SPUtil.getUserInfo().getId() + "";

        GuideActivity again = start(GuideActivity.class, new Intent());
        click(again, R.id.other_sign);
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_sign).performClick();
        Backend.await(again::isFinishing);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(userId, SPUtil.getUserInfo().getId() + "");
    }

    @Test
    public void passwordResetByEmailCode() {
        Backend.register("di@mail.test", "Di", 2, "28");
        SignActivity sign = start(SignActivity.class, new Intent());
        click(sign, R.id.sign_in_forgot);
        Activity change = next(sign);
        type(change, R.id.email, "di@mail.test");
        click(change, R.id.btRequest);
        Backend.await(() -> change.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);

        click(change, R.id.code1);
        Dialog keypad = ShadowDialog.getLatestDialog();
        for (char c : backend.server.lastEmailCode("di@mail.test").toCharArray()) {
            clickText((ViewGroup) keypad.getWindow().getDecorView(), String.valueOf(c));
        }
        click(change, R.id.btRequest);
        Backend.await(() -> change.findViewById(R.id.password).getVisibility() == View.VISIBLE);
        type(change, R.id.password, "newpass2");
        click(change, R.id.btRequest);
        Backend.await(change::isFinishing);

        assertFalse(Backend.call(l -> ApiManager.getInstance().login(change, "di@mail.test", "secret1", l)).success);
        assertTrue(Backend.call(l -> ApiManager.getInstance().login(change, "di@mail.test", "newpass2", l)).success);
    }

    private static boolean clickText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
            if (v instanceof ViewGroup && clickText((ViewGroup) v, text)) return true;
        }
        return false;
    }

    @Test
    public void mainAsksForMissingAvatar() throws Exception {
        Backend.signIn(Backend.register("ed@mail.test", "Ed", 1, "33"));
        MainActivity main = start(MainActivity.class, new Intent());
        Backend.await(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        SignActivity sign = (SignActivity) next(main);
        click(sign, R.id.upload_photo);
        pickPhoto(sign);
        click(sign, R.id.btRequest);
        Backend.await(sign::isFinishing);
        String icon = SPUtil.getUserInfo().getIcon_url();
        ResponseData profile = Backend.call(l -> ApiManager.getInstance().viewUserProfile(sign, SPUtil.getUserInfo().getId() + "", l));
        assertTrue(icon.startsWith("http"));
        assertTrue(profile.data.toString().contains(icon));
    }
}
