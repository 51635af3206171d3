package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileoa.action.UserLoginAction;
import com.quaralia.mobileoa.mail.LoginTask;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Test helper shared by the job tests: starts the stand-in servers on loopback, points the app's
 * settings at them and logs a user in through the app's own LoginTask and UserLoginAction, as the
 * login screen does.
 */
public final class Session {

    private Session() {
    }

    /** A fresh stand-in server (own store, own broker) on free loopback ports. */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        server.start(0);
        return server;
    }

    /** Points the settings at the server, as MOASetPlatform would. */
    public static void point(StandInServer server) {
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        ConfigManager.setConfigValue("MOA_PLATFORM_ADDRESS", server.getPlatformUrl());
    }

    /** Points the settings at the server and logs the user in. */
    public static void login(StandInServer server, String loginId, String password) {
        point(server);
        LoginTask task = new LoginTask();
        task.loginId = loginId;
        task.password = password;
        UserLoginAction.login(task.execute(), loginId, password);
    }

    /** Runs the main looper (and lets background tasks work) until the condition holds, at most 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    /** The view showing exactly this text under root, or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the clickable view holding the text (menu cell, sheet button, tab, swipe button). */
    public static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
