package com.quaralia.mobileoa.frgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.quaralia.frame.R;
import com.quaralia.frame.action.AppInitializer;
import com.quaralia.frame.actys.common.EpointCommonSearchActivity;
import com.quaralia.frame.core.controls.ActionBarSeg;
import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileim.actys.IMChattingActivity;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.actys.MOAContactsDetailActivity;
import com.quaralia.mobileoa.adapter.SortAdapter;
import com.quaralia.mobileoa.model.MOASortModel;
import com.quaralia.mobileoa.utils.SideBar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Session;
import standin.StandInServer;

/** Contacts jobs on the synced stand-in users: departments, pinyin list, search, person detail, chat. */
@RunWith(RobolectricTestRunner.class)
public class FrmContactsFragmentTest {

    /** The contacts tab hosted alone, as MOAMainActivity's tab bar hosts it. */
    public static class Host extends MOABaseActivity {
        final FrmContactsFragment fragment = new FrmContactsFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    private static StandInServer server;
    private Host host;
    private FrmContactsFragment fragment;
    private ListView lv;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Session.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Session.login(server, "zhangsan", "111111");
        AppInitializer.init();
        final ContactAction sync = new ContactAction(Robolectric.buildActivity(MOABaseActivity.class).create().get());
        sync.startSync();
        Session.waitFor(() -> sync.isSynced());
        host = Robolectric.buildActivity(Host.class).setup().get();
        fragment = host.fragment;
        lv = (ListView) fragment.findViewById(R.id.lv);
    }

    @SuppressWarnings("unchecked")
    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof MOASortModel) {
                names.add(((MOASortModel) item).getName());
            } else {
                HashMap<String, Object> m = (HashMap<String, Object>) item;
                names.add(String.valueOf("ou".equals(m.get("type")) ? m.get("OUName") : m.get("DisplayName")));
            }
        }
        return names;
    }

    private void click(int position) {
        lv.performItemClick(null, position, position);
    }

    @Test
    public void drillsIntoADepartmentAndBack() {
        assertEquals("[办公室, 技术部]", rows().toString());
        click(0);
        assertEquals("[张三, 王五]", rows().toString());
        assertEquals(View.VISIBLE, fragment.getNbBar().nbBack.getVisibility());
        fragment.getNbBar().nbBack.performClick();
        assertEquals("[办公室, 技术部]", rows().toString());
        assertEquals(View.GONE, fragment.getNbBar().nbBack.getVisibility());
    }

    @Test
    public void peopleTabSortsByPinyinAndTheSideBarJumpsToALetter() throws Exception {
        ((ActionBarSeg) fragment.getNbBar().getNBCustomView()).getChildAt(1).performClick();
        Session.waitFor(() -> lv.getAdapter() instanceof SortAdapter);
        assertEquals("[李四, 王五, 张三]", rows().toString());

        SideBar bar = (SideBar) fragment.findViewById(R.id.sidrbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.layout(0, 0, 30, 270); // 27 letters, 10 px each: "W" is the 23rd
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 225, 0));
        assertEquals(1, lv.getSelectedItemPosition());
        assertEquals("W", ((TextView) fragment.findViewById(R.id.dialog)).getText().toString());
    }

    @Test
    public void sideBarTouchedWhileThePeopleLoadDoesNothing() throws Exception {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        db.beginTransaction(); // the people's query waits for it
        try {
            ((ActionBarSeg) fragment.getNbBar().getNBCustomView()).getChildAt(1).performClick();
            SideBar bar = (SideBar) fragment.findViewById(R.id.sidrbar);
            bar.layout(0, 0, 30, 270);
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 225, 0));
        } finally {
            db.endTransaction();
        }
        Session.waitFor(() -> lv.getAdapter() instanceof SortAdapter);
        assertEquals("[李四, 王五, 张三]", rows().toString());
    }

    @Test
    public void groupsFetchedAfterTheScreenIsGoneShowNothing() throws Exception {
        ConfigManager.setConfigValue("MOAConfigKeys_WXX_TYPE", "2");
        ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
        FrmContactsFragment groups = screen.get().fragment;
        synchronized (EMClient.getInstance().groupManager()) { // the fetch waits until the screen is gone
            Session.click(groups.getNbBar().getNBCustomView(), "群组");
            screen.pause().stop().destroy();
        }
        for (int i = 0; i < 500 && !groups.handler.hasMessages(0) && !groups.handler.hasMessages(1); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle(); // neither a group list nor a toast for the gone screen
    }

    @Test
    public void searchByNameListsTheMatches() {
        fragment.getNbBar().nbRight.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        EpointCommonSearchActivity search = Robolectric.buildActivity(EpointCommonSearchActivity.class, started)
                .setup().get();
        ((EditText) search.findViewById(R.id.frame_common_search_edit)).setText("王");
        search.findViewById(R.id.frame_common_search_btn).performClick();
        assertEquals("[王五]", rows().toString());
        assertEquals(View.VISIBLE, fragment.getNbBar().nbBack.getVisibility());
    }

    @Test
    public void personDetailShowsTheSyncedUserAndStartsAPrivateChat() {
        click(0);
        click(1);
        Intent started = shadowOf(host).getNextStartedActivity();
        MOAContactsDetailActivity detail = Robolectric.buildActivity(MOAContactsDetailActivity.class, started)
                .setup().get();
        assertEquals("王五", text(detail, R.id.contactsdetail_name));
        assertEquals("办公室:科员", text(detail, R.id.contactsdetail_ou));
        assertEquals("0512-68000003", text(detail, R.id.contactsdetail_home));

        detail.findViewById(R.id.contactsdetail_call).performClick();
        assertEquals("tel:13800000003", shadowOf(detail).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle(); // butterknife takes one click per frame
        detail.findViewById(R.id.contactsdetail_chat).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(IMChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1003", chat.getStringExtra("fromSequenceId"));
        assertEquals("王五", chat.getStringExtra("fromName"));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void detailByUserGuidFromAChatClosesAfterOpeningTheChatAndAnUnknownGuidCloses() {
        Intent intent = new Intent(host, MOAContactsDetailActivity.class);
        intent.putExtra("userguid", "u-lisi");
        intent.putExtra("from", IMChattingActivity.class.getName());
        MOAContactsDetailActivity detail = Robolectric.buildActivity(MOAContactsDetailActivity.class, intent)
                .setup().get();
        assertEquals("技术部:工程师", text(detail, R.id.contactsdetail_ou));
        detail.findViewById(R.id.contactsdetail_chat).performClick();
        assertEquals("1002", shadowOf(detail).getNextStartedActivity().getStringExtra("fromSequenceId"));
        assertTrue(detail.isFinishing());

        intent.putExtra("userguid", "nobody");
        assertTrue(Robolectric.buildActivity(MOAContactsDetailActivity.class, intent).setup().get().isFinishing());
        assertEquals("个人信息异常,请先同步数据!", ShadowToast.getTextOfLatestToast());
    }

    private static String text(MOAContactsDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
