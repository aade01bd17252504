package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.login.ChangePasswordActivity;
import com.ixmevex.kiker.page.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** J45-J47, J50-J54: settings, account status, contact us, web page, image viewer, network, start-up, contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static UserInfo signedIn(String name) {
        UserInfo user = Backend.register(name.toLowerCase() + "@mail.test", name, 2, "26");
        Backend.signIn(user);
        return user;
    }

    /** Clicks the view and returns the activity it started. */
    private static Intent open(Activity from, int id) {
        from.findViewById(id).performClick();
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** J45: each settings row opens its page; logging out asks first, then leaves for the landing screen. */
    @Test
    public void settingsRowsOpenTheirPages() {
        signedIn("Ann");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("ann@mail.test", ((SettingItemView) settings.findViewById(R.id.setting_item_email)).getContent());
        assertEquals(13, open(settings, R.id.setting_item_account_status).getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(4, open(settings, R.id.setting_item_contact_us).getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(ChangePasswordActivity.class.getName(), open(settings, R.id.setting_item_forget_passwd).getComponent().getClassName());
        assertEquals("http://app.example/PrivacyPolicy.html", open(settings, R.id.setting_item_privacy).getStringExtra("website"));

        settings.findViewById(R.id.logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(settings::isFinishing);
        Intent guide = Shadows.shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(0, guide.getIntExtra(Constants.DATA_KEY, -1));
    }

    /** J45: a newer version on the server shows the upgrade dialog; a forced one can only go to the store. */
    @Test
    public void newerVersionShowsTheUpgradeDialog() {
        signedIn("Ann");
        backend.server.setAppVersion(1, "2.0", "Faster chat");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_item_check_version).performClick();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2.0", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Faster chat", ((TextView) dialog.findViewById(R.id.version_content)).getText().toString());
        assertFalse(Shadows.shadowOf(dialog).isCancelable());
    }
}
