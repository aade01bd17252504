/*
 * Checks GuideActivity, the first screen, when it is started with a logout code in the DATA_KEY
 * extra. start() clears saved prefs, builds the activity with that code and drains the main
 * looper, and each test then asserts what appeared. A plain launch shows the sign-in and sign-up
 * buttons and no dialog, and its clicks start SignActivity or H5Activity. Code 9 shows a dialog
 * ending in the blocked-account reason. Code 12 goes straight to SignActivity.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.page.login.SignActivity;
import com.ixmevex.kiker.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** J1: the landing screen the app starts on, and the forced-logout reasons it shows. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /**
     * Shared by every test. The code is read from the DATA_KEY extra, and -1 is the plain launch.
     */
    private GuideActivity start(int logoutCode) {
        SPUtil.clear(); // no session saved by an earlier test (SPUtil keeps its prefs in static fields)
        Intent intent = new Intent().putExtra(Constants.DATA_KEY, logoutCode);
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // Runs the work posted during setup, such as showing a dialog or starting the next screen,
        // so that the asserts see its effects.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void landingOffersSignInSignUpAndTerms() {
        GuideActivity activity = start(-1);
        assertEquals("Sign in", ((TextView) activity.findViewById(R.id.sign_in)).getText().toString());
        assertEquals("Sign up", ((TextView) activity.findViewById(R.id.sign_up)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // getNextStartedActivity removes the intent it returns from the queue, so the later call
        // after the terms click sees only the H5Activity start.
        activity.findViewById(R.id.sign_up).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("sign_up", false));

        activity.findViewById(R.id.click_terms).performClick();
        next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void blockedLogoutShowsItsReason() {
        start(9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith("Because your account is blocked"));
    }

    @Test
    public void passwordChangedLogoutOpensSignIn() {
        // With code 12, SignActivity is started directly, without a dialog.
        GuideActivity activity = start(12);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
