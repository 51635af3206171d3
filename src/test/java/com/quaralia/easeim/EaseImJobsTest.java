package com.quaralia.easeim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.quaralia.frame.R;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.actys.MOAMainActivity;
import com.quaralia.mobileoa.actys.MOASetPlatform;
import com.quaralia.mobileoa.frgs.FrmMainTabbarFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.Session;
import standin.StandInServer;

/** IM mode 2 (the cloud IM SDK, played by its in-memory stand-in). */
@RunWith(RobolectricTestRunner.class)
public class EaseImJobsTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Session.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test starts as a new process would: the SDK not yet initialised (Robolectric keeps statics). */
    @Before
    public void setUp() throws Exception {
        Session.login(server, "zhangsan", "111111");
        Field inited = EaseImManager.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.set(EaseImManager.getInstance(), false);
    }

    private static Object sdkContext() throws Exception {
        Field context = EMClient.class.getDeclaredField("context");
        context.setAccessible(true);
        return context.get(EMClient.getInstance());
    }

    @Test
    public void savingModeTwoInitialisesTheSdk() throws Exception {
        MOASetPlatform settings = Robolectric.buildActivity(MOASetPlatform.class).setup().get();
        ((RadioButton) settings.findViewById(R.id.rb_hx)).setChecked(true);
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("2", ConfigManager.getConfigValue("MOAConfigKeys_WXX_TYPE"));
        assertSame(RuntimeEnvironment.getApplication(), sdkContext());
    }

    @Test
    public void mainFrameRunsTheGroupChatHelperAndTheGroupsTabOpensAGroup() throws Exception {
        ConfigManager.setConfigValue("MOAConfigKeys_WXX_TYPE", "2");
        EMClient.getInstance().groupManager().addGroup(new EMGroup("hx-1", "环信项目群"));
        ActivityController<MOAMainActivity> main = Robolectric.buildActivity(MOAMainActivity.class).setup();
        assertSame(RuntimeEnvironment.getApplication(), sdkContext());

        ((ViewGroup) main.get().findViewById(R.id.frm_maintabbar_tabs)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MOABaseFragment contacts = (MOABaseFragment) FrmMainTabbarFragment.tabModels[2].fragment;
        ((ViewGroup) contacts.getNbBar().getNBCustomView()).getChildAt(2).performClick();
        final ListView lv = (ListView) contacts.getView().findViewById(R.id.lv);
        Session.waitFor(() -> lv.getAdapter().getCount() > 0);
        int last = lv.getAdapter().getCount() - 1;
        assertEquals("环信项目群", ((TextView) lv.getAdapter().getView(last, null, lv).findViewById(R.id.tv_title))
                .getText().toString());
        lv.performItemClick(null, last, last);
        assertEquals("暂不支持打开群聊：环信项目群", ShadowToast.getTextOfLatestToast());
        main.pause().stop().destroy();
    }
}
