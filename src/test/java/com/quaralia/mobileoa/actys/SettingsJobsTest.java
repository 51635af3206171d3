/*
 * Drives MOASettingActivity and the screens it opens under Robolectric against one StandInServer
 * shared by the whole class. Because the server outlives each test, a test that changes its Store
 * must put it back, as the update check does. Before each test, setUp logs in as zhangsan and sets
 * the image loader and app up again. clickRow taps a settings row by position and returns the
 * intent it started. In these tests row 1 opens the theme screen, 2 security, 3 sync, 4 clears the
 * cache, 5 opens feedback, 6 checks for an update and 7 opens the about screen.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaralia.frame.R;
import com.quaralia.frame.action.AppInitializer;
import com.quaralia.frame.actys.FrmInputActivity;
import com.quaralia.frame.app.theme.ThemeManager;
import com.quaralia.frame.common.PatternManager;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileoa.action.NetDiskAction;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import haibison.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.Session;
import standin.StandInServer;

/** The settings jobs from MOASettingActivity and the screens it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Static, because it is started once in startServer and stopped in stopServer.
     */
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
        Session.login(server, "zhangsan", "111111");
        // as MOAMainActivity does before the settings can be opened
        if (ImageLoader.getInstance().isInited()) {
            // Destroyed first, so AppInitializer.init sets the loader up again instead of using
            // one left by an earlier test.
            ImageLoader.getInstance().destroy();
        }
        AppInitializer.init();
    }

    private MOASettingActivity settings() {
        return Robolectric.buildActivity(MOASettingActivity.class).setup().get();
    }

    /**
     * The row is clicked with a null view and id 0. The intent it started is consumed and
     * returned.
     */
    private Intent clickRow(MOASettingActivity set, int row) {
        set.setListView.performItemClick(null, row, 0);
        return shadowOf(set).getNextStartedActivity();
    }

    @Test
    public void settingsListShowsItsRowsAndOpensTheirScreens() {
        MOASettingActivity set = settings();
        assertEquals("退出当前账号(zhangsan)", set.quitButton.getText().toString());
        assertEquals(8, set.setListView.getAdapter().getCount());
        // Row 6 shows the app version, which the about screen must show too.
        assertEquals("当前版本V6.0.0", set.itemList.get(6).tips);
        Object[][] rows = { { 0, MOASettingMessagePushActivity.class }, { 1, MOAThemeSetActivity.class },
                { 2, MOASecuritySettingActivity.class }, { 5, FrmInputActivity.class }, { 7, MOAAboutActivity.class } };
        for (Object[] row : rows) {
            assertEquals(((Class<?>) row[1]).getName(), clickRow(set, (Integer) row[0]).getComponent().getClassName());
        }
        MOAAboutActivity about = Robolectric.buildActivity(MOAAboutActivity.class).setup().get();
        assertEquals("V6.0.0", about.tvVersion.getText().toString());
    }

    @Test
    public void themeChoicePersistsAndTheFrameShowsIt() {
        MOAThemeSetActivity theme = Robolectric.buildActivity(MOAThemeSetActivity.class, clickRow(settings(), 1))
                .setup().get();
        // Row 2's view is built straight from the adapter, without layout, and clicking its
        // background item selects theme "2".
        View row = theme.themeListView.getAdapter().getView(2, null, theme.themeListView);
        row.findViewById(R.id.themeBgItem).performClick();
        assertTrue(ThemeManager.isCurrentTheme("2"));
        assertEquals(R.drawable.frm_theme_bg_2, shadowOf(theme.getNbBar().root.getBackground()).getCreatedFromResId());
        MOASettingActivity again = settings();
        // A newly built settings screen shows the same background, so the choice is kept beyond
        // the screen that made it.
        assertEquals(R.drawable.frm_theme_bg_2, shadowOf(again.getNbBar().root.getBackground()).getCreatedFromResId());
    }

    /** Draws cells (1..9) on the LockPatternActivity stand-in and confirms; returns it finished. */
    private LockPatternActivity draw(Intent intent, int... cells) {
        LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
        // The first child under the content view is the grid. Its children 1 to 3 are rows of
        // cells, and row 4 holds the confirm button at index 1.
        ViewGroup grid = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        // Cell c is at row 1 + (c - 1) / 3 and column (c - 1) % 3. For example, 6 gives row 2,
        // column 2.
        for (int c : cells) {
            ((ViewGroup) grid.getChildAt(1 + (c - 1) / 3)).getChildAt((c - 1) % 3).performClick();
        }
        ((ViewGroup) grid.getChildAt(4)).getChildAt(1).performClick();
        return lock;
    }

    /**
     * Toggling the switch starts the pattern screen, and its result is passed back to the security
     * screen as onActivityResult would.
     */
    private void lockStep(MOASecuritySettingActivity sec, int... cells) {
        sec.swLockPattern.performClick();
        Intent asked = shadowOf(sec).getNextStartedActivity();
        LockPatternActivity lock = draw(asked, cells);
        shadowOf(sec).receiveResult(asked, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
    }

    @Test
    public void gestureLockTurnsOnWithANewPatternAndOffOnlyWithTheRightOne() {
        MOASecuritySettingActivity sec = Robolectric.buildActivity(MOASecuritySettingActivity.class,
                clickRow(settings(), 2)).setup().get();
        assertFalse(sec.swLockPattern.isChecked());
        // With the lock off, the drawn pattern is saved as the digits of its cells.
        lockStep(sec, 1, 2, 3, 6);
        assertEquals("1236", PatternManager.getPattern());

        // A wrong pattern leaves the lock on and the saved pattern unchanged.
        lockStep(sec, 1, 2, 3, 5);
        assertEquals("手势密码验证失败", ShadowToast.getTextOfLatestToast());
        assertTrue(sec.swLockPattern.isChecked());
        assertEquals("1236", PatternManager.getPattern());

        // The right pattern turns the lock off and clears the saved pattern.
        lockStep(sec, 1, 2, 3, 6);
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
        assertFalse(sec.swLockPattern.isChecked());
        assertFalse(PatternManager.isPatternSet());
    }

    @Test
    public void dataSyncShowsTheRingThenTheSyncTime() throws Exception {
        final MOASettingActivity set = settings();
        // Row 3 starts a data sync, and the progress ring appears at once.
        set.setListView.performItemClick(null, 3, 0);
        assertEquals(View.VISIBLE, set.circleProgressbarLayout.getVisibility());
        Session.waitFor(() -> {
            // Each poll runs 300 ms of main-looper time, so that delayed progress messages can
            // hide the ring.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return set.circleProgressbarLayout.getVisibility() == View.GONE;
        });
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        assertFalse(ConfigManager.getConfigValue("Key_Syn_Time").isEmpty());
        assertEquals(ConfigManager.getConfigValue("Key_Syn_Time"), set.itemList.get(3).tips);
        // The sync has fetched every user held by the server.
        assertEquals(server.getStore().users.size(), set.synAction.getAllUsers().size());
    }

    @Test
    public void aSecondSyncWaitsForItsOwnProgressAndStopsWithTheScreen() throws Exception {
        ActivityController<MOASettingActivity> screen = Robolectric.buildActivity(MOASettingActivity.class).setup();
        MOASettingActivity set = screen.get();
        // A progress of 1 tells the screen that an earlier sync has ended, so that sync's progress
        // is not mistaken for the new one.
        set.sendBroadcast(new Intent("BroadCast_SynPercent_Action").putExtra("Percent", 1f)); // an earlier sync ended
        ShadowLooper.idleMainLooper();
        // The sync time is cleared, so the final wait sees the time written by this sync.
        ConfigManager.setConfigValue("Key_Syn_Time", "");
        synchronized (server.getStore()) { // the new sync is not answered yet
            set.setListView.performItemClick(null, 3, 0);
            // Five seconds of looper time pass without a reply, and the ring must still be
            // showing.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, set.circleProgressbarLayout.getVisibility());
            screen.pause().stop().destroy();
            // Destroying the screen leaves no pending message 0 on its handler.
            assertFalse(set.handler.hasMessages(0));
        }
        // Once the lock is released, the sync started before still finishes and records its time.
        Session.waitFor(() -> !ConfigManager.getConfigValue("Key_Syn_Time").isEmpty());
    }

    @Test
    public void updateCheckSaysUpToDateOrOffersTheNewerVersion() throws Exception {
        MOASettingActivity set = settings();
        set.setListView.performItemClick(null, 6, 0);
        Session.waitFor(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // A server version above V6.0.0 makes the check offer a download in a dialog.
        server.getStore().appVersion.VersionName = "6.1.0";
        try {
            set.setListView.performItemClick(null, 6, 0);
            Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本V6.1.0，是否下载？", shadowOf(dialog).getMessage().toString());
        } finally {
            // Restored in finally, because later tests share this server.
            server.getStore().appVersion.VersionName = "6.0.0";
        }
    }

    @Test
    public void feedbackIsSentWithTheUserAndStored() throws Exception {
        final FrmInputActivity input = Robolectric.buildActivity(FrmInputActivity.class, clickRow(settings(), 5))
                .setup().get();
        ((EditText) input.findViewById(R.id.frame_input_text)).setText("登录太慢");
        input.findViewById(R.id.frame_input_submit).performClick();
        Session.waitFor(input::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The text is stored under the logged-in user's feedback.
        assertEquals("[登录太慢]", server.getStore().userByLogin("zhangsan").feedback.toString());
    }

    @Test
    public void imageCacheSizeIsShownAndCleared() throws Exception {
        File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
        dir.mkdirs();
        // A 4096-byte file in the disk cache folder gives row 4 a known size to show.
        FileOutputStream out = new FileOutputStream(new File(dir, "cached.jpg"));
        out.write(new byte[4096]);
        out.close();
        MOASettingActivity set = settings();
        assertEquals("清除缓存", set.itemList.get(4).title);
        assertEquals(NetDiskAction.formatFileSize(4096), set.itemList.get(4).tips);
        set.setListView.performItemClick(null, 4, 0);
        // Clicking row 4 empties the cache folder and shows a size of zero.
        assertEquals(NetDiskAction.formatFileSize(0), set.itemList.get(4).tips);
        assertFalse(new File(dir, "cached.jpg").exists());
    }

    @Test
    public void logOutClearsTheAccountAndReturnsToTheLoginScreen() {
        MOASettingActivity set = settings();
        set.quitButton.performClick();
        assertEquals("com.quaralia.mobileoa.actys.MOALoginActivity",
                shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
        // Logging out blanks the saved user guid and password as well as opening the login screen.
        assertEquals("", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        assertEquals("", ConfigManager.getConfigValue("MOA_KEY_Password"));
    }
}
