/*
 * Exercises MOALoginActivity as the entry screen against a local server shared by the class. Each
 * test first points the app at that server. typeAndLogin fills both fields, clicks the login
 * button and drains the main looper. Tests then wait for the outcome: either the screen finishing
 * with MOAMainActivity started, or a toast with nothing started. A pattern test shows that only
 * RESULT_OK from LockPatternActivity leads on. The last test follows the platform link to
 * MOASetPlatform and its connection test.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.common.PatternManager;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileoa.utils.MOABaseInfo;

import haibison.android.lockpattern.LockPatternActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Session;
import standin.StandInServer;

/** The launcher: login against the stand-in, its refusals and empty fields, and the gesture lock at start. */
@RunWith(RobolectricTestRunner.class)
public class MOALoginActivityTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Session.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Only points the app at the server. A session is opened just where a test calls
        // Session.login itself.
        Session.point(server);
    }

    private MOALoginActivity typeAndLogin(String loginId, String password) {
        // A fresh activity per call, so every attempt starts from empty fields and its own
        // started-activity queue.
        MOALoginActivity login = Robolectric.buildActivity(MOALoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.moa_login_loginid)).setText(loginId);
        ((EditText) login.findViewById(R.id.moa_login_password)).setText(password);
        login.findViewById(R.id.moa_login_btn).performClick();
        // the butterknife click listener takes the next click only after this (its "enable again" post)
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    @Test
    public void seededAccountReachesMainWithItsTabs() throws Exception {
        final MOALoginActivity login = typeAndLogin("zhangsan", "111111");
        // The login answer arrives asynchronously, so the test polls until the screen finishes.
        Session.waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MOAMainActivity.class.getName(), next.getComponent().getClassName());
        // On this server a successful login stores a user GUID of "u-" followed by the login id.
        assertEquals("u-zhangsan", MOABaseInfo.getUserGuid());

        // The main screen is built from the very intent the login screen started.
        MOAMainActivity main = Robolectric.buildActivity(MOAMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.frm_maintabbar_tabs);
        // Four tabs are built. The first and last titles fix their order.
        assertEquals(4, tabs.getChildCount());
        assertEquals("提醒", ((TextView) tabs.getChildAt(0).findViewById(R.id.frm_maintabbar_title)).getText());
        assertEquals("微消息", ((TextView) tabs.getChildAt(3).findViewById(R.id.frm_maintabbar_title)).getText());
    }

    @Test
    public void refusalsAndEmptyFieldsStay() throws Exception {
        final MOALoginActivity login = typeAndLogin("zhangsan", "wrong");
        // A wrong password leaves the screen open with only a toast, and no user GUID is stored.
        Session.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("", MOABaseInfo.getUserGuid());

        typeAndLogin("nobody", "111111");
        // An unknown login id gets its own toast, which names that id.
        Session.waitFor(() -> "用户nobody未在平台注册".equals(ShadowToast.getTextOfLatestToast()));
        // the platform answers under its own path only
        ConfigManager.setConfigValue("MOA_PLATFORM_ADDRESS", server.getBaseUrl() + "/other");
        typeAndLogin("zhangsan", "111111");
        // With the platform address off the platform path, the login ends in the timeout toast and
        // again stores no GUID.
        Session.waitFor(() -> "网络请求超时".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", MOABaseInfo.getUserGuid());

        // A login id of one space is refused like an empty one. An empty password has its own
        // toast. Neither starts another screen.
        assertEquals("请输入用户名", toastOf(typeAndLogin(" ", "111111")));
        assertEquals("请输入密码", toastOf(typeAndLogin("zhangsan", "")));
    }

    private String toastOf(Activity screen) {
        // Asserts the screen stayed open and started nothing, then returns the latest toast so
        // callers compare text only.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void setPatternIsAskedAndOnlySuccessGoesOn() throws Exception {
        Session.login(server, "zhangsan", "111111");
        // A pattern saved after a login makes the next launch ask for it before anything else.
        PatternManager.savePattern("1235".toCharArray());

        MOALoginActivity login = Robolectric.buildActivity(MOALoginActivity.class).setup().get();
        // Building the login screen at once starts LockPatternActivity, carrying the saved pattern
        // in EXTRA_PATTERN.
        Intent ask = shadowOf(login).getNextStartedActivity();
        assertEquals(LockPatternActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("1235", new String(ask.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
        // RESULT_FAILED finishes the login screen with a toast and starts nothing further.
        shadowOf(login).receiveResult(ask, LockPatternActivity.RESULT_FAILED, null);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("手势密码验证失败", ShadowToast.getTextOfLatestToast());

        login = Robolectric.buildActivity(MOALoginActivity.class).setup().get();
        ask = shadowOf(login).getNextStartedActivity();
        // Cancelling also finishes the screen without starting main.
        shadowOf(login).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        login = Robolectric.buildActivity(MOALoginActivity.class).setup().get();
        ask = shadowOf(login).getNextStartedActivity();
        // Only RESULT_OK goes on to MOAMainActivity.
        shadowOf(login).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(MOAMainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void platformLinkOpensTheSettingsWhoseTestFindsOnlyThePlatformPath() throws Exception {
        MOALoginActivity login = Robolectric.buildActivity(MOALoginActivity.class).setup().get();
        login.findViewById(R.id.moa_login_platform).performClick();
        // Drains the main looper before reading which screen the platform link started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MOASetPlatform.class.getName(), next.getComponent().getClassName());

        MOASetPlatform settings = Robolectric.buildActivity(MOASetPlatform.class, next).setup().get();
        // A URL under the server's base but off its platform path fails the connection test. The
        // server's platform URL passes, which matches the refused login above.
        settings.etPlatformUrl.setText(server.getBaseUrl() + "/other");
        settings.findViewById(R.id.btn_connecttest).performClick();
        Session.waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        settings.etPlatformUrl.setText(server.getPlatformUrl());
        settings.findViewById(R.id.btn_connecttest).performClick();
        Session.waitFor(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
