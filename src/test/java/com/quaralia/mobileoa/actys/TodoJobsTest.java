/*
 * Drives the to-do screens end to end under Robolectric: the list with its tabs, search, type
 * filter and paging; the detail screen with its PDF signing panel and web form; the pen settings;
 * the flow steps; attachments; and the next-step submit and return. Each test works against a
 * fresh StandInServer whose Store it edits before opening screens and checks afterwards. Screens
 * are driven through real clicks, popup and dialog shadows, and reflection where no gesture is
 * available. Session.waitFor polls until background loads land, while idle advances the main
 * looper clock for delayed posts.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dianju.showpdf.DJContentView;
import com.quaralia.frame.R;
import com.quaralia.frame.action.AppInitializer;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.download.DownloadManager;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.TodoAction;
import com.quaralia.mobileoa.mail.UploadAttachTask;
import com.quaralia.mobileoa.model.MOATodoHandleModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.Session;
import standin.StandInServer;
import standin.Store;

/** The to-do jobs, run from the to-do screens against the stand-in server (zhangsan). */
@RunWith(RobolectricTestRunner.class)
public class TodoJobsTest {
    /**
     * Started anew in setUp and stopped in tearDown; one test also stops it midway so that uploads
     * fail.
     */
    private StandInServer server;
    /**
     * The server's in-memory data: tests change flows and to-dos here before a screen asks for
     * them, and read uploads and statuses back from it.
     */
    private Store store;
    /**
     * Controller of the detail screen last opened through open(), kept so a test can pause, stop
     * and destroy that screen.
     */
    private ActivityController<MOATodoDetailActivity> detail;

    @Before
    public void setUp() throws Exception {
        // the download manager is a process-wide singleton: drop the screens earlier tests registered
        Field f = DownloadManager.class.getDeclaredField("instance");
        // The field is private and static, so access must be opened first, and set is passed a
        // null receiver.
        f.setAccessible(true);
        f.set(null, null);
        // Order matters: the server must run before the login, and the login must come before
        // AppInitializer.init.
        server = Session.start();
        store = server.getStore();
        Session.login(server, "zhangsan", "111111");
        AppInitializer.init(); // as the main screen does after login
    }

    @After
    public void tearDown() {
        // Frees the server between tests so the next setUp starts one from the seeded data.
        server.stop();
    }

    /**
     * Depth-first search that checks a view before its children, and earlier children first. It
     * returns the first TextView whose whole text equals s, or null if there is none.
     */
    private static View text(View root, String s) {
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = text(((ViewGroup) root).getChildAt(i), s);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due in that
        // time, such as the pad's delayed paste or a dialog that is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> titles(MOATodoListActivity a) {
        // Row titles in list order, read from the screen's model list rather than from the
        // ListView.
        return rows(a, false);
    }

    private static List<String> rows(MOATodoListActivity a, boolean guids) {
        // Reads moaTodoAction.handleList, the data behind the list. With guids set it gives
        // MessageItemGuid values, used where a test tracks one item by identity.
        List<String> list = new ArrayList<String>();
        for (MOATodoHandleModel m : a.moaTodoAction.handleList) {
            list.add(guids ? m.MessageItemGuid : m.Title);
        }
        return list;
    }

    private static void tap(View v, float x, float y) {
        // Sends down at (x, y), then move and up at (x + 30, y + 30), a 30-pixel diagonal drag.
        // For example, tap(pad, 10, 10) draws the stroke recorded as "10,10 40,40", and tap(form,
        // 100, 200) places a seal at "130,230".
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 30, y + 30, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 30, y + 30, 0));
    }

    /** A button of the detail screen's operate menu; returns the screen it starts. */
    private static Intent operate(MOATodoDetailActivity a, int button) {
        // The click opens the menu as a popup window; the button is then looked up in the latest
        // popup's content.
        a.btnOperate.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button)
                .performClick();
        // Null if the button started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private MOATodoDetailActivity open(String messageItemGuid) throws Exception {
        // Builds the intent the list screen would send, as a to-do that may be handled. Each extra
        // key is spelled as the screen reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MOATodoDetailActivity.class)
                .putExtra("messageitemguid", messageItemGuid).putExtra("istodo", "1").putExtra("CanHanle", "1");
        // setup runs create, start and resume, and the controller is kept in detail.
        detail = Robolectric.buildActivity(MOATodoDetailActivity.class, intent).setup();
        final MOATodoDetailActivity a = detail.get();
        // The progress frame turning GONE marks the end of the detail load.
        Session.waitFor(() -> a.findViewById(R.id.frame_progress).getVisibility() == View.GONE);
        return a;
    }

    /** mi-2: the seeded two-page PDF form, at a step that signs on the PDF; zhangsan signs by hand. */
    private MOATodoDetailActivity openPdf() throws Exception {
        final MOATodoDetailActivity a = open("mi-2");
        // dianjuAction is set only once the PDF form is ready, so later steps can use its panel.
        Session.waitFor(() -> a.dianjuAction != null);
        idle(100); // first frame: the writing pad is made before drawing
        return a;
    }

    @Test
    public void todoAndDoneListsFilterSearchAndPaging() throws Exception {
        // Only the two seeded to-dos are pending for this user at first.
        final MOATodoListActivity a = Robolectric.buildActivity(MOATodoListActivity.class).setup().get();
        Session.waitFor(() -> titles(a).size() == 2);
        assertEquals(Arrays.asList("关于开展网络安全检查的通知", "关于2024年办公用品采购的请示"), titles(a));

        // The tab labels sit in the window, so the search starts from the nav bar's root view.
        text(a.getNbBar().nbRight.getRootView(), "已办").performClick();
        Session.waitFor(() -> titles(a).equals(Arrays.asList("关于调整值班安排的审批")));
        text(a.getRootView(), "待办").performClick();
        Session.waitFor(() -> titles(a).size() == 2);

        ((EditText) a.findViewById(R.id.frame_search_edit)).setText("采购");
        // The keyword filters the to-do tab's results.
        a.findViewById(R.id.frame_search_btn).performClick();
        Session.waitFor(() -> titles(a).equals(Arrays.asList("关于2024年办公用品采购的请示")));

        // nbRight opens the type-filter popup; each entry is clicked through the parent row of its
        // label.
        a.getNbBar().nbRight.performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) text(popup, "收文").getParent()).performClick();
        Session.waitFor(() -> titles(a).equals(Arrays.asList("关于开展网络安全检查的通知")));

        // 25 more to-dos: the first page holds 20, scrolling to the end loads the rest
        addBatch();
        ((View) text(popup, "全部").getParent()).performClick();
        // With the 25 new to-dos there are 27 pending in all, and "全部" clears the type filter, so
        // the first page shows 20 of them.
        Session.waitFor(() -> titles(a).size() == 20);
        // The footer row stays while more pages may follow.
        assertEquals(1, a.mlistview.getFooterViewsCount());
        // No real fling happens, so the last row is selected, layout is given time, and the scroll
        // listener is called by hand with IDLE, as at the end of a scroll.
        a.mlistview.setSelection(a.mlistview.getCount() - 1);
        idle(100);
        a.onScrollStateChanged(a.mlistview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 20 + 7 = 27: the second page carried the remaining 7.
        Session.waitFor(() -> titles(a).size() == 27);
        // The seeded purchase request, the oldest, sorts last at index 26.
        assertEquals("关于2024年办公用品采购的请示", titles(a).get(26));
        // Once every row is in, the footer is removed.
        assertEquals(0, a.mlistview.getFooterViewsCount());

        // a search, then a tab switch: the later pages are not filtered by the old keyword
        ((EditText) a.findViewById(R.id.frame_search_edit)).setText("采购");
        a.findViewById(R.id.frame_search_btn).performClick();
        Session.waitFor(() -> titles(a).size() == 1);
        text(a.getRootView(), "已办").performClick();
        Session.waitFor(() -> titles(a).equals(Arrays.asList("关于调整值班安排的审批")));
        text(a.getRootView(), "待办").performClick();
        // Back on the to-do tab, page 1 again holds 20 rows, not the single match of the old
        // keyword.
        Session.waitFor(() -> titles(a).size() == 20);
        a.mlistview.setSelection(a.mlistview.getCount() - 1);
        idle(100);
        a.onScrollStateChanged(a.mlistview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The next page also comes back unfiltered, bringing the total to 27.
        Session.waitFor(() -> titles(a).size() == 27);
    }

    /** Adds 25 to-dos for zhangsan and gives the newest. */
    private Store.Instance addBatch() {
        Store.Instance newest = null;
        // Each new instance has one item for the logged-in user, typed "sw" so that "全部" shows it.
        for (int i = 0; i < 25; i++) {
            newest = new Store.Instance();
            newest.Title = "批量待办" + i;
            newest.Type = "sw";
            Store.Item it = new Store.Item();
            it.MessageItemGuid = "mi-x" + i;
            it.HandlerGuid = "u-zhangsan";
            // The minutes run from 10 (i = 0) to 34 (i = 24), always two digits, so each instance
            // is newer than the one before and the last one built is the newest.
            it.GenerateDate = "2024-06-01 10:" + (10 + i) + ":00";
            newest.items.add(it);
            // Added straight to the store, so the next list request returns it.
            store.instances.add(newest);
        }
        return newest;
    }

    @Test
    public void scrollingToTheEndWhileAPullRefreshIsOnItsWayLoadsNoOtherPage() throws Exception {
        // The newest instance is the first row of page 1, which lets its title mark a reload of
        // that page.
        Store.Instance newest = addBatch();
        final MOATodoListActivity a = Robolectric.buildActivity(MOATodoListActivity.class).setup().get();
        Session.waitFor(() -> titles(a).size() == 20);
        a.mlistview.setSelection(a.mlistview.getCount() - 1);
        idle(100);
        // The title changes before the pull, so the refreshed page 1 can be told apart from the
        // first load.
        newest.Title = "批量待办（改）";
        // SwipeRefreshLayout keeps its listener in a private field; reading it lets the test fire
        // a refresh as a pull gesture would.
        Field pull = a.mSwipeLayout.getClass().getDeclaredField("listener");
        pull.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(a.mSwipeLayout)).onRefresh();
        a.onScrollStateChanged(a.mlistview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // page 1 not back yet
        Session.waitFor(() -> titles(a).contains("批量待办（改）"));
        // Gives any stray next-page request time to land. Exactly 20 rows, with the changed title
        // first, show that no second page was appended.
        idle(500);
        assertEquals(20, titles(a).size());
        assertEquals("批量待办（改）", titles(a).get(0));
        // a pull while the next page is on its way reloads page 1 once that page is in
        newest.Title = "批量待办（再改）";
        // This time the next-page load starts first, and the pull follows while that load is in
        // flight.
        a.mlistview.setSelection(a.mlistview.getCount() - 1);
        a.onScrollStateChanged(a.mlistview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(a.mSwipeLayout)).onRefresh();
        Session.waitFor(() -> titles(a).contains("批量待办（再改）"));
        idle(500);
        // Page 1 replaced the list after page 2 arrived, so the list holds only 20 rows again.
        assertEquals(20, titles(a).size());
    }

    @Test
    public void openTodoDownloadsItsFormIntoTheSealView() throws Exception {
        MOATodoDetailActivity a = openPdf();
        // The first child of pdfForm is the form view built from the downloaded file.
        DJContentView form = (DJContentView) a.pdfForm.getChildAt(0);
        assertEquals(2, form.getPageCount());
        assertTrue(Arrays.equals(store.file("f-pdf2").data, Files.readAllBytes(new File(TodoAction.getTodoPdfPath()).toPath())));
        // The hand-signing bar and the nav bar's submit text are shown for a PDF step.
        assertEquals(View.VISIBLE, a.linShouxie.getVisibility());
        assertEquals(View.VISIBLE, a.getNbBar().nbRightText.getVisibility());
        // zhangsan signs by hand (the platform's needHandwrite): the hand-writing tools show
        assertEquals(View.VISIBLE, a.dianjuAction.rootView.findViewById(R.id.linAreaWrite).getVisibility());
        // the writing pad asked for its licence (refused) and works without one
        assertEquals(1, ((ViewGroup) a.dianjuAction.rootView.findViewById(R.id.linWriteArea)).getChildCount());
    }

    @Test
    public void sealViewWorksWhenItsSealFilesCannotBeCopied() throws Exception {
        // a plain file where the seal folder goes: the copy fails
        Files.write(new File(Environment.getExternalStorageDirectory(), "dianju").toPath(), new byte[0]);
        // The form still opens with the seal folder blocked.
        MOATodoDetailActivity a = openPdf();
        // A typed note does not need the seal files, so it is still added; the note must end a
        // node line.
        a.dianjuAction.rootView.findViewById(R.id.linKeyCode).performClick();
        a.dianjuAction.keyCodeInput.setText("已阅");
        a.dianjuAction.keyCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String nodes = ((DJContentView) a.pdfForm.getChildAt(0)).getNodes();
        assertTrue(nodes, nodes.contains("=已阅\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sealViewHandwritingSealTextNoteAndPages() throws Exception {
        MOATodoDetailActivity a = openPdf();
        DJContentView form = (DJContentView) a.pdfForm.getChildAt(0);
        View panel = a.dianjuAction.rootView;

        // hand-writing on the pad, in its pen of colour 0 (drawn black), is pasted into a new node of the form
        panel.findViewById(R.id.linAreaWrite).performClick();
        // The pad is the one child of linWriteArea.
        View pad = ((ViewGroup) panel.findViewById(R.id.linWriteArea)).getChildAt(0);
        tap(pad, 10, 10);
        // Rendering the pad into a 50 by 50 bitmap: pixel (25, 25) lies on the stroke's diagonal
        // from 10,10 to 40,40.
        Bitmap ink = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(ink));
        assertEquals(Color.BLACK, ink.getPixel(25, 25));
        // Waits past the pad's delay, after which the stroke has been pasted into the form.
        idle(1100);
        // The first node line is the hand-writing with pen colour 0 and the two points of the
        // drag; (?s) lets .* cover any later lines.
        assertTrue(form.getNodes(), form.getNodes().matches("(?s)Hand\\d+=0:10,10 40,40\n.*"));

        // seal: confirm, then tap where it goes
        panel.findViewById(R.id.lingaizhang).performClick();
        // Confirms the seal prompt; the seal is then placed by the next tap on the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        tap(form, 100, 200);
        idle(10);
        // The seal's file has been copied to external storage.
        File sel = new File(Environment.getExternalStorageDirectory(), "dianju/djtest.sel");
        assertTrue(sel.isFile());
        // The node records the seal file, page 0 and the point where the drag ended: 100 + 30 and
        // 200 + 30.
        assertTrue(form.getNodes().contains("seal=" + sel.getPath() + "@0,130,230"));
        // The seal button turns into an undo button once a seal is placed.
        assertEquals("撤销", ((TextView) panel.findViewById(R.id.tvgaizhang)).getText().toString());
        // 撤销 takes back the seal, the last node added, and keeps the hand-writing
        panel.findViewById(R.id.lingaizhang).performClick();
        // Without (?s) the pattern must match the whole text, so exactly one line, the
        // hand-writing, remains.
        assertTrue(form.getNodes(), form.getNodes().matches("Hand\\d+=0:10,10 40,40\n"));

        // text note typed on the keyboard
        panel.findViewById(R.id.linKeyCode).performClick();
        a.dianjuAction.keyCodeInput.setText("已阅");
        // IME_ACTION_DONE commits the typed text as an Edit node.
        a.dianjuAction.keyCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(form.getNodes(), form.getNodes().matches("(?s).*Edit\\d+=已阅\n.*"));

        // page turn, with the check on the last page
        panel.findViewById(R.id.lin_nextPage).performClick();
        // Pages are counted from 0, so with two pages, index 1 is the last page.
        assertEquals(1, form.getCurrPage());
        panel.findViewById(R.id.lin_nextPage).performClick();
        // A second "next" stays on the last page and warns with an alert.
        assertEquals(1, form.getCurrPage());
        assertEquals("已是最后一页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        panel.findViewById(R.id.lin_propage).performClick();
        assertEquals(0, form.getCurrPage());
    }

    @Test
    public void penSettingsComeBackToTheSealView() throws Exception {
        MOATodoDetailActivity a = openPdf();
        a.dianjuAction.rootView.findViewById(R.id.linSetting).performClick();
        // The settings screen is started for a result that carries the chosen pen.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MOADJSettingActivity.class.getName(), started.getComponent().getClassName());

        MOADJSettingActivity s = Robolectric.buildActivity(MOADJSettingActivity.class, started).setup().get();
        // The bar counts from 0 while the width counts from 1, so the default width of 2 shows as
        // progress 1.
        assertEquals(2, ((SeekBar) s.findViewById(R.id.sbPenWidth)).getProgress() + 1);
        ((SeekBar) s.findViewById(R.id.sbPenWidth)).setProgress(5);
        ((RadioButton) s.findViewById(R.id.rbRed)).performClick();
        // The nav bar's right text saves the choice and finishes the screen with RESULT_OK.
        s.getNbBar().nbRightText.performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent data = shadowOf(s).getResultIntent();
        assertEquals(6, data.getIntExtra("width", 0));
        assertEquals(android.graphics.Color.RED, data.getIntExtra("color", 0));
        // Handing the result back to the detail screen stores the width under DJ_Write_Width.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        assertEquals("6", ConfigManager.getConfigValue("DJ_Write_Width"));

        // the next opening shows the stored pen
        MOADJSettingActivity again = Robolectric.buildActivity(MOADJSettingActivity.class).setup().get();
        // Built without the earlier intent, the screen reads the stored pen: width 6 shows as
        // progress 5, in red.
        assertEquals(5, ((SeekBar) again.findViewById(R.id.sbPenWidth)).getProgress());
        assertTrue(((RadioButton) again.findViewById(R.id.rbRed)).isChecked());
    }

    @Test
    public void flowStepsFromTheOperateMenu() throws Exception {
        MOATodoDetailActivity a = open("mi-1");
        // mi-1 is not a PDF step; its form loads in the web view from the office URL.
        assertEquals(server.getOfficeUrl() + "/form/mi-1", shadowOf(a.webViewForm).getLastLoadedUrl());
        // The flow-step screen is built from the intent the menu item started.
        MOATodoStepActivity steps = Robolectric.buildActivity(MOATodoStepActivity.class,
                operate(a, R.id.btn_operatemenu_step)).setup().get();
        // The step page lists the drafting step and its opinion.
        assertTrue(steps.htmlpage.contains("王五[拟稿]"));
        assertTrue(steps.htmlpage.contains("请审核。"));
    }

    @Test
    public void bodyEditGoesToTheEditorAndItsSaveIsUploaded() throws Exception {
        MOATodoDetailActivity closed = open("mi-2");
        // The first detail screen is fully destroyed before the second opens. The check at the end
        // of this block shows that the destroyed screen reacts to nothing.
        detail.pause().stop().destroy();
        final MOATodoDetailActivity a = open("mi-1");
        assertEquals(View.VISIBLE, a.btnZWBJ.getVisibility());
        a.btnZWBJ.performClick();
        // The body is downloaded before the editor is started, so the test waits for the start.
        Session.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent edit = shadowOf(a).getNextStartedActivity();
        File doc = new File(Uri.parse(edit.getDataString()).getPath());
        assertEquals(Intent.ACTION_VIEW, edit.getAction());
        // Word type, this app's package as ThirdPartyPackage, and the file named after the to-do's
        // guid.
        assertEquals("application/msword", edit.getType());
        assertEquals("mi-1.doc", doc.getName());
        assertEquals(a.getPackageName(), edit.getStringExtra("ThirdPartyPackage"));
        // The downloaded file holds the seeded body text.
        assertEquals("关于2024年办公用品采购的请示（正文）", new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
        assertNull(shadowOf(closed).getNextStartedActivity());

        // the editor saves and reports it: the body goes up as the to-do's body material
        FileOutputStream out = new FileOutputStream(doc);
        out.write("修改后的正文".getBytes("UTF-8"));
        out.close();
        // The editor's after-save broadcast, tagged with this app's package, is what makes the
        // screen upload the saved body.
        a.sendBroadcast(new Intent("cn.wps.moffice.broadcast.AfterSaved").putExtra("ThirdPartyPackage", a.getPackageName()));
        Session.waitFor(() -> "正文编辑修改完成".equals(ShadowToast.getTextOfLatestToast()));
        // The upload replaces the bytes of material f-zw1 in the store.
        assertEquals("修改后的正文", new String(store.file("f-zw1").data, "UTF-8"));
    }

    @Test
    public void formAndBodyUploadsKeepTheirNamesAndReportAFailure() throws Exception {
        // Spaces, an ampersand and non-ASCII letters must survive as the stored name of the new
        // form file.
        assertEquals(Boolean.TRUE, upload("PDF", "mi-2", "签批 意见&1.pdf"));
        assertEquals("签批 意见&1.pdf", store.file(store.instance("pi-2").pdfGuid).Name);
        assertEquals(Boolean.TRUE, upload("ZWWord", "mi-1", "正文 修改&1.doc"));
        // The body upload renames the instance's first material.
        assertEquals("正文 修改&1.doc", store.instance("pi-1").materials.get(0).MaterialInstanceName);
        // With the server stopped, both kinds of upload end with Boolean.FALSE rather than staying
        // silent.
        server.stop();
        assertEquals(Boolean.FALSE, upload("PDF", "mi-2", "GW.pdf"));
        assertEquals(Boolean.FALSE, upload("ZWWord", "mi-1", "mi-1.doc"));
    }

    /** Runs an UploadAttachTask for one to-do file, as the detail and next-step screens do; returns its result. */
    private static Object upload(String type, String messageItemGuid, String name) throws Exception {
        // The file sits in the to-do attachment folder, and its content is its own name in UTF-8.
        File file = new File(AppUtil.getStoragePath() + "/attach/todo/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("path", file.getPath());
        map.put("name", name);
        // A one-slot array lets the lambda store the result. Null means the task has not called
        // back yet.
        final Object[] result = new Object[1];
        // The callback ignores its id argument and keeps only the result.
        UploadAttachTask task = new UploadAttachTask(5, (id, r) -> result[0] = r);
        task.attachList = new ArrayList<HashMap<String, Object>>(Arrays.asList(map));
        // Both guids are the to-do's message item guid.
        task.clientGuid = messageItemGuid;
        task.messageItemGuid = messageItemGuid;
        task.attachType = type;
        task.start();
        Session.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void materialsDownloadAndDelete() throws Exception {
        MOATodoDetailActivity a = open("mi-1");
        // The attachment list is built from the intent the operate menu started.
        MOAAttachListActivity m = Robolectric.buildActivity(MOAAttachListActivity.class,
                operate(a, R.id.btn_operatemenu_attach)).setup().get();
        final ListView lv = (ListView) m.findViewById(R.id.lv);
        // Two materials are seeded for mi-1.
        assertEquals(2, lv.getCount());

        // A tap downloads the first material under the attachment folder and then opens it.
        shadowOf(lv).performItemClick(0);
        final File got = new File(AppUtil.getStoragePath() + "/attach/todo/正文.doc");
        Session.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        // The viewer is started from the file's own Uri.
        assertEquals(Uri.fromFile(got), shadowOf(m).getNextStartedActivity().getData()); // opened
        // The downloaded file's size equals that of f-zw1.
        assertEquals(store.file("f-zw1").data.length, got.length());
        assertNull(shadowOf(a).getNextStartedActivity()); // and not handed to the detail's editor too

        // A long press on the second row asks to delete it; the positive button confirms.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row goes once the delete comes back.
        Session.waitFor(() -> lv.getCount() == 1);
        // The store keeps only the body material.
        assertEquals(1, store.instance("pi-1").materials.size());
        assertEquals("f-zw1", store.instance("pi-1").materials.get(0).MaterialInstanceGuid);
    }

    @Test
    public void submitToTheNextStepMovesTheTodoToTheDoneList() throws Exception {
        // the signed PDF form of mi-2, and 同意 may go to 签发 or back to 拟稿 (split type 20)
        Store.Activity sh = store.activity(store.flow("p-gw"), "a-sh");
        // Split type 20 turns the choice of next steps into a multi-choice.
        sh.SplitType = "20";
        Store.Target back = new Store.Target();
        back.ActivityGuid = "a-ng";
        // The added branch back to a-ng asks for a handler to be picked and offers one default.
        back.Is_ShowSelectUser = "1";
        back.defaultTransactors.add("u-wangwu");
        sh.operations.get(0).targets.add(back);
        final MOATodoListActivity list = Robolectric.buildActivity(MOATodoListActivity.class).setup().get();
        Session.waitFor(() -> titles(list).size() == 2);
        // The first row is mi-2, the PDF to-do, as the later checks on mi-2 show. The detail
        // screen is started for a result.
        shadowOf(list.mlistview).performItemClick(0);
        Intent toDetail = shadowOf(list).getNextStartedActivityForResult().intent;
        final MOATodoDetailActivity a = Robolectric.buildActivity(MOATodoDetailActivity.class, toDetail).setup().get();
        Session.waitFor(() -> a.dianjuAction != null);
        idle(100);
        // zhangsan signs the form: one full-screen stroke and one seal
        DJContentView form = (DJContentView) a.pdfForm.getChildAt(0);
        // In full-screen writing the drag on the form is recorded as strokes=0:10,10 40,40.
        a.dianjuAction.rootView.findViewById(R.id.linfullscrWrite).performClick();
        tap(form, 10, 10);
        a.dianjuAction.rootView.findViewById(R.id.lingaizhang).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        tap(form, 100, 200);
        idle(10);
        // The node text is kept to rebuild the bytes that the upload should carry.
        String signing = form.getNodes();
        assertTrue(signing, signing.contains("strokes=0:10,10 40,40\n") && signing.contains("seal="));
        // The submit text offers 同意 and 退回 in a dialog.
        a.getNbBar().nbRightText.performClick();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意").performClick();
        idle(10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // not 拟稿
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The next-step screen is started for a result, which the detail screen later passes on.
        Intent toNext = shadowOf(a).getNextStartedActivityForResult().intent;
        final MOATodoNextStepActivity n = Robolectric.buildActivity(MOATodoNextStepActivity.class, toNext).setup().get();

        // handlers: the step's default is 李四; pick 张三 instead
        n.findViewById(R.id.ibAddUser).performClick();
        MOAChoosePersonActivity c = Robolectric.buildActivity(MOAChoosePersonActivity.class,
                shadowOf(n).getNextStartedActivity()).setup().get();
        ListView people = (ListView) c.findViewById(R.id.lv);
        shadowOf(people).performItemClick(0);
        shadowOf(people).performItemClick(1);
        c.getNbBar().nbRightText.performClick();

        // This toggle may bring up a dialog. Whichever alert is latest now is kept, so the wait
        // can tell when the list of common opinions appears as a new dialog.
        n.findViewById(R.id.tbsendMessage).performClick();
        final Object targets = ShadowAlertDialog.getLatestAlertDialog();
        n.findViewById(R.id.btncommOpinion).performClick();
        Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != targets);
        // Item 1 is the phrase that follows 同意 in the stored opinion, 同意已阅.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        n.getNbBar().nbRightText.performClick();
        // The screen finishes only after the submit succeeds.
        Session.waitFor(() -> n.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());

        Store.Instance inst = store.instance("pi-2");
        // mi-2 is done, and one new item at a-qf belongs to the logged-in user.
        assertEquals("done", store.item(inst, "mi-2").Status);
        assertEquals(2, inst.items.size());
        assertEquals("a-qf", inst.items.get(1).ActivityGuid);
        assertEquals("u-zhangsan", inst.items.get(1).HandlerGuid);
        assertEquals("同意已阅", inst.history.get(inst.history.size() - 1).Opinion);
        // the signed form went up first: the seeded PDF followed by the record of that signing
        byte[] seeded = store.file("f-pdf2").data;
        // Expected bytes: the seeded PDF followed by the signing's node text in UTF-8.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(seeded);
        signed.write(signing.getBytes("UTF-8"));
        assertTrue(Arrays.equals(signed.toByteArray(), store.file(inst.pdfGuid).data));
        // The signed form is stored as a new file; f-pdf2 itself is left as it was.
        assertTrue(!"f-pdf2".equals(inst.pdfGuid));

        // The next-step result finishes the detail screen, whose result code is passed on to the
        // list, which then reloads.
        shadowOf(a).receiveResult(toNext, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        shadowOf(list).receiveResult(toDetail, shadowOf(a).getResultCode(), null);
        // Two rows remain: mi-1 and the new item of the same instance, without mi-2.
        Session.waitFor(() -> rows(list, true).size() == 2 && !rows(list, true).contains("mi-2"));
        text(list.getRootView(), "已办").performClick();
        // mi-2 now shows on the done tab.
        Session.waitFor(() -> rows(list, true).contains("mi-2"));
    }

    /** 同意 on the detail screen; in its multi-choice of next steps, the given items unchecked, then a button. */
    private static void agree(MOATodoDetailActivity a, int button, int... unchecked) {
        a.getNbBar().nbRightText.performClick();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意").performClick();
        // The choice dialog is posted, so the looper must run before the dialog can be read.
        idle(10);
        for (int item : unchecked) {
            // clickOnItem toggles one item; every item starts checked.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        }
        // The positive button sends the checked steps; the negative button cancels.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(10);
    }

    @Test
    public void theNextStepsChosenAreSentOnceAndNoneChosenGoesNowhere() throws Exception {
        Store.Activity sh = store.activity(store.flow("p-gw"), "a-sh");
        sh.SplitType = "20";
        Store.Target back = new Store.Target();
        back.ActivityGuid = "a-ng";
        // This time the branch back to a-ng needs no picked handler.
        sh.operations.get(0).targets.add(back);
        MOATodoDetailActivity a = open("mi-1");
        // Cancel comes first. The intent read below belongs to the second agree only if cancel
        // started nothing.
        agree(a, DialogInterface.BUTTON_NEGATIVE);
        agree(a, DialogInterface.BUTTON_POSITIVE, 1); // not 拟稿
        // The chosen targets are sent as guids, each ended by a semicolon; here only a-qf.
        assertEquals("a-qf;", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("choosetargetguids"));
        // With both steps unchecked, no screen starts and a toast asks for a step.
        agree(a, DialogInterface.BUTTON_POSITIVE, 0, 1);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("请选择下一步活动", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSubmitWithoutANextStepNorAfterTheSignedPdfFailedToGoUp() throws Exception {
        // With no targets, the first operation has no next step to offer.
        store.activity(store.flow("p-gw"), "a-sh").operations.get(0).targets.clear();
        MOATodoDetailActivity a = open("mi-1");
        a.getNbBar().nbRightText.performClick();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意").performClick();
        MOATodoNextStepActivity n = Robolectric.buildActivity(MOATodoNextStepActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // The screen warns as it opens and hides its submit text.
        assertEquals("未配置下一步活动分支", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, n.getNbBar().nbRightText.getVisibility());

        a.getNbBar().nbRightText.performClick();
        // 退回 opens the next-step screen again, this time to return the to-do.
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退回").performClick();
        n = Robolectric.buildActivity(MOATodoNextStepActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) n.findViewById(R.id.etTodoOpinion)).setText("请补充预算");
        n.refresh(n.UploadFileTaskId, false); // the signed PDF's upload reports failure
        // The failure toast is posted, so the looper must run before it shows.
        idle(500);
        assertEquals("签批文件上传失败", ShadowToast.getTextOfLatestToast());
        // After the failed upload the item is still waiting: nothing was submitted.
        assertEquals("wait", store.item(store.instance("pi-1"), "mi-1").Status);
    }

    @Test
    public void returnNeedsAnOpinionAndTheReturnedTodoIsForThePC() throws Exception {
        MOATodoDetailActivity a = open("mi-1");
        a.getNbBar().nbRightText.performClick();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退回").performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        final MOATodoNextStepActivity n = Robolectric.buildActivity(MOATodoNextStepActivity.class, started).setup().get();
        // A return with an empty opinion is refused with a toast and changes nothing in the store.
        n.getNbBar().nbRightText.performClick();
        idle(500);
        assertEquals("请填写意见", ShadowToast.getTextOfLatestToast());
        assertEquals("wait", store.item(store.instance("pi-1"), "mi-1").Status);

        // returned to 王五 at 拟稿, the first step: his list sends him to the PC
        ((EditText) n.findViewById(R.id.etTodoOpinion)).setText("请补充预算");
        n.getNbBar().nbRightText.performClick();
        // The return went through, so the screen finishes.
        Session.waitFor(() -> n.isFinishing());
        // Logging out and in as the user the to-do was returned to.
        AvatarUrlBuilder.logout(a);
        Session.login(server, "wangwu", "333333");
        final MOATodoListActivity list = Robolectric.buildActivity(MOATodoListActivity.class).setup().get();
        // The returned to-do is that user's only item.
        Session.waitFor(() -> titles(list).size() == 1);
        shadowOf(list.mlistview).performItemClick(0);
        // A to-do at the first step opens no detail screen; a toast sends the user to the PC.
        assertEquals("该待办请在PC端处理!", ShadowToast.getTextOfLatestToast());
    }
}
