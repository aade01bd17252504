/*
 * Robolectric tests of the landing, email sign-up and sign-in, Facebook sign-in, password reset,
 * forced avatar upload and rules-dialog flows, each against a Backend created before the test and
 * stopped after it. The helpers build activities and idle the main looper, then poll for started
 * intents (started), tap enabled views (click), fill compound inputs (type) and answer the
 * birthday wheel and photo picker dialogs. A test typically walks one screen after another by
 * taking the intent each one starts and building the next activity from it. The saved session in
 * SPUtil is the shared state that the assertions read back.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.login.ChangePasswordActivity;
import com.ixmevex.kiker.page.login.ChangePwdGetEmailCodeFragment;
import com.ixmevex.kiker.page.login.ChangePwdResetFragment;
import com.ixmevex.kiker.page.login.FacebookLoginManager;
import com.ixmevex.kiker.page.login.LoginResult;
import com.ixmevex.kiker.page.login.SignActivity;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;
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
import java.util.concurrent.atomic.AtomicReference;

/** J2-J7: email sign-in and sign-up, Facebook sign-in, password reset, forced avatar upload, rules dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Fresh for each test; passwordResetByEmailCode reads the email code it last issued from its
     * server field.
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

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling the main looper runs work that was posted during creation, such as a redirect
        // from the launcher, before the test looks for started activities.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until an activity of the given type is started (skipping other starts) and returns its intent. */
    private static Intent started(Activity from, Class<?> type) {
        AtomicReference<Intent> found = new AtomicReference<>();
        Backend.await(() -> {
            Intent i = Shadows.shadowOf(from).getNextStartedActivity();
            // Each poll takes one intent; a start of another type, or one with no component, is
            // dropped and polling goes on until the wanted type appears.
            if (i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found.set(i);
            return found.get() != null;
        });
        return found.get();
    }

    /** A tap: does nothing on a disabled view, so the view must be enabled. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isEnabled());
        view.performClick();
        // Idles afterwards so that work posted by the click handler has run before the next step.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int inputId, String text) {
        ((EditText) activity.findViewById(inputId).findViewById(R.id.input_content)).setText(text);
    }

    /** Opens the birthday wheel of the first sign-up step, takes its preselected date and returns the month shown. */
    private static String pickBirthday(Activity sign) {
        // Clicking the birthday input opens the wheel picker dialog.
        sign.findViewById(R.id.age).findViewById(R.id.input_content).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        // The second column of the picker container is read as the month; its EditText child holds
        // the value shown, so the birthday extra "2001-12-05" yields "12".
        ViewGroup month = (ViewGroup) ((ViewGroup) wheel.findViewById(R.id.wheel_id_picker_container)).getChildAt(1);
        String shown = null;
        for (int i = 0; i < month.getChildCount(); i++) {
            if (month.getChildAt(i) instanceof EditText) shown = ((EditText) month.getChildAt(i)).getText().toString();
        }
        // OK accepts the preselected date without changing it.
        wheel.findViewById(R.id.wheel_id_title_bar_ok).performClick();
        return shown;
    }

    /** Taps the photo box and answers the picker it opened with a small picture file. */
    private static void pickPhoto(Activity activity) throws Exception {
        click(activity, R.id.upload_photo);
        File file = new File(activity.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker intent is taken and answered with RESULT_OK and the written file's uri, then
        // the looper is idled so the chosen photo is applied.
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the keypad key labelled text. */
    private static boolean clickKey(ViewGroup group, String text) {
        // Depth-first search; the first Button whose label matches returns that button's
        // performClick result, and nested groups are searched recursively, so false means no key
        // matched.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
            if (v instanceof ViewGroup && clickKey((ViewGroup) v, text)) return true;
        }
        return false;
    }

    @Test
    public void signUpByEmailLandsOnMainWithPhoto() throws Exception {
        GuideActivity guide = start(GuideActivity.class, new Intent());
        click(guide, R.id.sign_up);
        // The birthday extra is added to the captured intent before the activity is built, so the
        // wheel's preselected date is known.
        SignActivity sign = start(SignActivity.class, started(guide, SignActivity.class).putExtra("birthday", "2001-12-05"));
        type(sign, R.id.nickname, "Bea");
        assertEquals("12", pickBirthday(sign));
        click(sign, R.id.btRequest);

        type(sign, R.id.email, "bea@mail.test");
        type(sign, R.id.password, "secret1");
        click(sign, R.id.btRequest);
        // The photo step is inflated only after the server accepts the second step, hence the
        // wait.
        Backend.await(() -> sign.findViewById(R.id.upload_photo) != null);
        pickPhoto(sign);
        click(sign, R.id.btRequest);

        started(sign, MainActivity.class);
        assertEquals("Bea", SPUtil.getUserInfo().getNickname());
        assertEquals("2001-12-05", SPUtil.getUserInfo().birthday);
        // The uploaded avatar is saved as an http address rather than the local file.
        assertTrue(SPUtil.getUserInfo().getIcon_url().startsWith("http"));
    }

    /** J2: a saved session goes on from the launcher to the main screen; after a logout the landing page stays. */
    @Test
    public void savedSessionSkipsLandingUntilLogout() {
        Backend.signIn(Backend.register("hal@mail.test", "Hal", 1, "31"));
        GuideActivity guide = start(GuideActivity.class, new Intent());
        started(guide, MainActivity.class);
        // With a saved session the landing activity forwards to MainActivity and finishes itself.
        assertTrue(guide.isFinishing());

        // Logout with code 0 starts the landing page again.
        App.getInstance().logout(App.getInstance(), 0);
        started(guide, GuideActivity.class);
        GuideActivity cold = start(GuideActivity.class, new Intent());
        assertFalse(cold.isFinishing());
        // A fresh landing page without a session starts nothing and stays open.
        assertNull(Shadows.shadowOf(cold).getNextStartedActivity());
    }

    @Test
    public void signUpRefusesEmptyNicknameAndTakenEmail() {
        Backend.register("gus@mail.test", "Gus", 1, "40");
        SignActivity sign = start(SignActivity.class, new Intent().putExtra("sign_up", true));
        pickBirthday(sign);
        // The step's button stays disabled while the nickname is empty, even after a birthday is
        // picked.
        assertFalse(sign.findViewById(R.id.btRequest).isEnabled());
        type(sign, R.id.nickname, "Gil");
        click(sign, R.id.btRequest);

        type(sign, R.id.email, "gus@mail.test");
        type(sign, R.id.password, "secret1");
        click(sign, R.id.btRequest);
        TextView tips = sign.findViewById(R.id.email).findViewById(R.id.input_error_tips);
        // The taken-email error appears only after the server replies, and the step does not
        // advance, so upload_photo is never inflated.
        Backend.await(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("Email is already registered", tips.getText().toString());
        assertNull(sign.findViewById(R.id.upload_photo));
    }

    @Test
    public void signInByEmailRefusesWrongPassword() {
        Backend.register("cy@mail.test", "Cy", 1, "30");
        GuideActivity guide = start(GuideActivity.class, new Intent());
        click(guide, R.id.sign_in);
        SignActivity sign = start(SignActivity.class, started(guide, SignActivity.class));
        ((EditText) sign.findViewById(R.id.sign_in_email)).setText("cy@mail.test");
        ((EditText) sign.findViewById(R.id.sign_in_password)).setText("wrong");
        click(sign, R.id.sign_in_btn);
        TextView error = sign.findViewById(R.id.sign_in_error);
        Backend.await(() -> error.getVisibility() == View.VISIBLE);
        // After the error the same screen accepts the corrected password.
        assertEquals("Incorrect email or password.", error.getText().toString());

        ((EditText) sign.findViewById(R.id.sign_in_password)).setText("secret1");
        click(sign, R.id.sign_in_btn);
        started(sign, MainActivity.class);
        assertEquals("Cy", SPUtil.getUserInfo().getNickname());
    }

    @Test
    public void facebookSignUpThenSignIn() throws Exception {
        GuideActivity guide = start(GuideActivity.class, new Intent());
        click(guide, R.id.other_sign);
        // The other-sign dialog offers the Facebook button; a first Facebook sign-in goes on to
        // the sign-up form.
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_sign).performClick();
        SignActivity sign = start(SignActivity.class, started(guide, SignActivity.class));
        pickBirthday(sign);
        click(sign, R.id.btRequest);
        // On the Facebook path the second step hides the email input.
        assertEquals(View.GONE, sign.findViewById(R.id.email).getVisibility());
        click(sign, R.id.btRequest);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // no email to check: no loading dialog left up
        pickPhoto(sign);
        click(sign, R.id.btRequest);
        started(sign, MainActivity.class);
        // The id and nickname are captured before logout clears the session.
        UserInfoIds ids = new UserInfoIds();
        App.getInstance().logout(App.getInstance(), 0);
        started(sign, GuideActivity.class);

        GuideActivity again = start(GuideActivity.class, new Intent());
        click(again, R.id.other_sign);
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_sign).performClick();
        // The second Facebook sign-in skips sign-up and must land on the same account.
        started(again, MainActivity.class);
        assertEquals(ids.id, SPUtil.getUserInfo().getId() + "");
        assertEquals(ids.nickname, SPUtil.getUserInfo().getNickname());
    }

    /** The profile request after a Facebook sign-in fails: the listener hears of it. */
    @Test
    public void facebookProfileFailureReachesTheListener() {
        GuideActivity guide = start(GuideActivity.class, new Intent());
        AtomicReference<FacebookException> error = new AtomicReference<>();
        FacebookLoginManager.getInstance().initFaceBook(guide, new FacebookLoginManager.OnLoginSuccessListener() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                error.set(e);
            }
        });
        // With graph requests offline the profile request fails; finally switches them back on so
        // that later tests are not affected.
        GraphRequest.setOffline(true);
        try {
            click(guide, R.id.other_sign);
            ShadowDialog.getLatestDialog().findViewById(R.id.facebook_sign).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } finally {
            GraphRequest.setOffline(false);
        }
        assertNotNull(error.get());
    }

    /** The signed-in account's id and nickname at the time of construction. */
    private static class UserInfoIds {
        /**
         * Both values are read from the saved session when the object is constructed.
         */
        final String id = SPUtil.getUserInfo().getId() + "", nickname = SPUtil.getUserInfo().getNickname();
    }

    @Test
    public void passwordResetByEmailCode() {
        Backend.register("di@mail.test", "Di", 2, "28");
        SignActivity sign = start(SignActivity.class, new Intent());
        click(sign, R.id.sign_in_forgot);
        Activity change = start(ChangePasswordActivity.class, started(sign, ChangePasswordActivity.class));
        type(change, R.id.email, "di@mail.test");
        click(change, R.id.btRequest);
        // The code entry appears only after the server has sent a code to the address.
        Backend.await(() -> change.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);

        click(change, R.id.code1);
        // Tapping the first code box opens a keypad dialog whose keys are Buttons found anywhere
        // under its decor view.
        ViewGroup keypad = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Enters, digit by digit, the code the server last issued for this address.
        for (char c : backend.server.lastEmailCode("di@mail.test").toCharArray()) clickKey(keypad, String.valueOf(c));
        click(change, R.id.btRequest);
        Backend.await(() -> change.findViewById(R.id.password).getVisibility() == View.VISIBLE);
        type(change, R.id.password, "newpass2");
        click(change, R.id.btRequest);

        // A finished reset returns to the landing page with code 12.
        assertEquals(12, started(change, GuideActivity.class).getIntExtra(Constants.DATA_KEY, -1));
        // After the reset the old password is refused and the new one accepted.
        assertFalse(Backend.call(l -> ApiManager.getInstance().login(change, "di@mail.test", "secret1", l)).success);
        assertTrue(Backend.call(l -> ApiManager.getInstance().login(change, "di@mail.test", "newpass2", l)).success);
    }

    /** Keys and back reach whichever step is shown; with none (no extras) back closes the screen. */
    @Test
    public void changePasswordTakesKeysAndBackOnAnyStep() {
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1);
        ChangePasswordActivity bare = start(ChangePasswordActivity.class, new Intent());
        // With no extras there is no step; the key press must do nothing and back must close the
        // screen.
        bare.onKeyDown(KeyEvent.KEYCODE_1, key);
        bare.onBackPressed();
        assertTrue(bare.isFinishing());

        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent().putExtra(Constants.DATA_KEY, "changePassword"));
        Bundle args = new Bundle();
        args.putString("option", "changePassword");
        // Loads the reset step over the email-code step directly, with the same option the
        // activity was given.
        change.loadPasswordFragment(ChangePwdResetFragment.class, args);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        change.onKeyDown(KeyEvent.KEYCODE_1, key);
        // Back from the reset step returns to the email-code step instead of finishing the
        // activity.
        change.onBackPressed();   // back to the email-code step
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(change.signFragment instanceof ChangePwdGetEmailCodeFragment);
        assertFalse(change.isFinishing());
    }

    @Test
    public void mainAsksForMissingAvatar() throws Exception {
        Backend.signIn(Backend.register("ed@mail.test", "Ed", 1, "33"));
        // For a signed-in account without an avatar, MainActivity starts SignActivity on its
        // "uploadPhoto" step.
        MainActivity main = start(MainActivity.class, new Intent());
        Intent ask = started(main, SignActivity.class);
        assertEquals("uploadPhoto", ask.getStringExtra(Constants.DATA_KEY));
        SignActivity sign = start(SignActivity.class, ask);
        pickPhoto(sign);
        click(sign, R.id.btRequest);
        started(sign, MainActivity.class);

        String icon = SPUtil.getUserInfo().getIcon_url();
        assertTrue(icon.startsWith("http"));
        // The server's profile must hold the same icon address as the saved session.
        ResponseData profile = Backend.call(l -> ApiManager.getInstance().viewUserProfile(sign, SPUtil.getUserInfo().getId() + "", l));
        assertEquals(icon, ((JSONObject) profile.data).optString("icon_url"));
    }

    @Test
    public void rulesAgreeClosesDisagreeLogsOut() {
        Backend.signIn(Backend.register("fay@mail.test", "Fay", 2, "25"));
        MainActivity main = start(MainActivity.class, new Intent());
        click(main, R.id.rules_btn);
        Dialog rules = ShadowDialog.getLatestDialog();
        // Agreeing only dismisses the dialog; disagreeing logs out, which starts the landing page
        // with code 0.
        rules.findViewById(R.id.btRequest).performClick();
        assertFalse(rules.isShowing());

        click(main, R.id.rules_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.disagree).performClick();
        assertEquals(0, started(main, GuideActivity.class).getIntExtra(Constants.DATA_KEY, -1));
    }
}
