/*
 * Runs the message push settings screen and IMChatUtil's new-message notification together: all
 * three switches start on, turning sound off leaves only vibrate in the notification's defaults, a
 * rebuilt screen reads the saved state, and turning notify off keeps the notification from being
 * posted.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.mobileim.action.IMChatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push toggles from the settings list persist and change how a new chat message notifies. */
@RunWith(RobolectricTestRunner.class)
public class MOASettingMessagePushActivityTest {

    @Test
    public void pushTogglesPersistAndChangeHowANewChatMessageNotifies() {
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        MOASettingMessagePushActivity push = Robolectric.buildActivity(MOASettingMessagePushActivity.class)
                .setup().get();
        assertTrue(push.swNotify.isChecked() && push.swSound.isChecked() && push.swVibrate.isChecked());
        push.swSound.performClick();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        IMChatUtil.showNewMessageNotification();
        // Notification id 1 carries DEFAULT_VIBRATE alone, so sound is off and vibrate is still
        // on.
        assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getNotification(1).defaults);

        push = Robolectric.buildActivity(MOASettingMessagePushActivity.class).setup().get();
        assertFalse(push.swSound.isChecked());
        push.swNotify.performClick();
        // Clearing the earlier notification first means a size of 0 shows nothing new was posted.
        nm.cancelAll();
        IMChatUtil.showNewMessageNotification();
        assertEquals(0, shadowOf(nm).size());
    }
}
