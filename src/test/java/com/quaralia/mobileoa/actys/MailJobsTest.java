/*
 * Runs the mail screens under Robolectric against a StandInServer that is started and logged into
 * as zhangsan before each test and stopped after it. Each test builds activities, clicks through
 * their views, uses Session.waitFor to wait for the server's asynchronous replies, and then checks
 * both the screen and the server's Store. openList and openDetail build a screen and wait for its
 * first data. next follows the intent a screen has just started. choose drives the person chooser.
 * mail seeds the Store under the same lock that tests hold to keep the server from answering.
 */
package com.quaralia.mobileoa.actys;

import static standin.Session.click;
import static standin.Session.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.AppInitializer;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.ContactAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Session;
import standin.StandInServer;
import standin.Store;

/** Mail jobs from the screens against the stand-in: boxes, sign, read, feedback, collect, attachments, compose. */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
    /**
     * Server for the current test only, since setUp starts a new one for every test.
     */
    private StandInServer server;
    /**
     * The server's data, which tests seed before they open screens and read back to check what a
     * screen sent.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        // The server must be running before Session.login, which is given the server it logs into.
        server = Session.start();
        store = server.getStore();
        // Screens below run as zhangsan, so seeded mails address him as u-zhangsan to appear in
        // his inbox.
        Session.login(server, "zhangsan", "111111");
        AppInitializer.init();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Latest popup window the application showed; nav-bar menus open one, and click then picks an
     * entry by its text.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Decor view of the latest dialog, so click can find a menu entry by text anywhere in the
     * dialog.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Robolectric does not lay out a ListView by itself, so it is measured and laid out here at
     * 480 by 20000 pixels exactly, which is tall enough that every loaded row gets a child view
     * (23 rows in the paging test).
     */
    private static List<String> shown(ListView lv) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 20000);
        List<String> subjects = new ArrayList<String>();
        // Only child views exist after layout, so a list taller than 20000 pixels would be
        // reported short.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView title = (TextView) lv.getChildAt(i).findViewById(R.id.tvTitle);
            // Rows without a tvTitle, such as the load-more footer, are skipped, so the result
            // holds only mail subjects.
            if (title != null) {
                subjects.add(title.getText().toString());
            }
        }
        return subjects;
    }

    /**
     * Returns once the top row shows first, so the caller knows the list's data has loaded and has
     * the expected newest mail at the top.
     */
    private static MOAMailListActivity openList(String first) throws Exception {
        final MOAMailListActivity list = Robolectric.buildActivity(MOAMailListActivity.class).setup().get();
        // Each call to shown lays the list out again, so the check always reads the current
        // adapter contents.
        Session.waitFor(() -> shown(list.listView).size() > 0 && shown(list.listView).get(0).equals(first));
        return list;
    }

    /**
     * getNextStartedActivity consumes the intent, so a second call sees the next launch. Building
     * from that intent hands the new screen the same extras it would get in the app.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * boxType tells the detail screen which box the mail came from: 100000 for inbox mail (m-1)
     * and 100001 for outbox mail (m-2) in these tests. The wait ends when the web view has been
     * given the mail body.
     */
    private static MOAMailDetailActivity openDetail(String mailGuid, String boxType) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MOAMailDetailActivity.class)
                .putExtra("MAILGUID", mailGuid).putExtra("boxType", boxType);
        final MOAMailDetailActivity detail = Robolectric.buildActivity(MOAMailDetailActivity.class, intent).setup().get();
        Session.waitFor(() -> shadowOf(detail.wvDetail).getLastLoadDataWithBaseURL() != null);
        return detail;
    }

    /**
     * The ivRight button opens a dialog menu, and item is the text of the entry to click.
     */
    private static void more(MOAMailDetailActivity detail, String item) {
        detail.findViewById(R.id.ivRight).performClick();
        click(dialog(), item);
    }

    /**
     * ContactAction needs an activity, so a bare MOABaseActivity is created for it. Waiting until
     * isSynced means the chooser has organisation units and people to list.
     */
    private static void syncContacts() throws Exception {
        final ContactAction sync = new ContactAction(Robolectric.buildActivity(MOABaseActivity.class).create().get());
        sync.startSync();
        Session.waitFor(() -> sync.isSynced());
    }

    /** Picks people in the chooser the screen just opened: an OU name drills in, "<" goes back up. */
    @SuppressWarnings("unchecked")
    private static void choose(Activity from, String... rows) {
        // next asserts that the chooser is the screen just started before it is driven.
        MOAChoosePersonActivity chooser = next(from, MOAChoosePersonActivity.class);
        for (String row : rows) {
            if ("<".equals(row)) {
                chooser.getNbBar().nbBack.performClick();
                continue;
            }
            // Only the first matching row is clicked because of the break.
            for (int i = 0; i < chooser.lv.getAdapter().getCount(); i++) {
                Map<String, Object> m = (Map<String, Object>) chooser.lv.getAdapter().getItem(i);
                // && binds tighter than ||, so a row matches either as an OU row of that name or
                // as a person with that DisplayName. For example, "办公室" drills into the unit and
                // "王五" checks the person.
                if (row.equals(m.get("OUName")) && "ou".equals(m.get("type")) || row.equals(m.get("DisplayName"))) {
                    shadowOf(chooser.lv).performItemClick(i);
                    break;
                }
            }
        }
        // The confirm button returns the checked people. Called with no rows, choose just confirms
        // whatever the chooser opened with already checked.
        chooser.getNbBar().nbRightText.performClick();
        assertTrue(chooser.isFinishing());
    }

    /**
     * Recipients are added in the order given, so recipients.get(0) is the first guid in to.
     */
    private Store.Mail mail(String guid, String subject, String time, String from, String... to) {
        Store.Mail m = new Store.Mail();
        m.MailGuid = guid;
        m.Subject = subject;
        m.FromUserGuid = from;
        m.SendTime = time;
        for (String g : to) {
            Store.Recipient r = new Store.Recipient();
            r.UserGuid = g;
            m.recipients.add(r);
        }
        // The store lock keeps server threads from reading the list while it changes.
        synchronized (store) {
            store.mails.add(m);
        }
        return m;
    }

    /**
     * Returns the first mail with this subject, or null if there is none. Tests use it to find a
     * mail that a screen sent.
     */
    private Store.Mail stored(String subject) {
        for (Store.Mail m : store.mails) {
            if (m.Subject.equals(subject)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Writes UTF-8 text under the app storage path in a test folder, creating the folder if it is
     * missing, and returns the file so that its path can be passed to a screen.
     */
    private static File write(String name, String text) throws Exception {
        File file = new File(AppUtil.getStoragePath() + "/test/" + name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** Waits until the screen opens the downloaded file and returns its text. */
    private static String opened(final Activity screen) throws Exception {
        // One-slot array, because a lambda can only capture effectively final locals but needs to
        // keep the intent it found.
        final Intent[] view = new Intent[1];
        // The assignment inside the condition keeps the started intent once it appears.
        Session.waitFor(() -> (view[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The ACTION_VIEW intent points at the downloaded local file, which is read back and
        // decoded as UTF-8.
        return new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void boxesAndSearch() throws Exception {
        // The seeded inbox holds two mails, newest first.
        final MOAMailListActivity list = openList("技术部周报");
        assertEquals(Arrays.asList("技术部周报", "关于召开季度工作会议的通知"), shown(list.listView));
        ((TextView) list.findViewById(R.id.frame_search_edit)).setText(" 周报 ");
        list.findViewById(R.id.frame_search_btn).performClick();
        Session.waitFor(() -> shown(list.listView).equals(Arrays.asList("技术部周报")));

        // Switching boxes is done from the nav-bar title.
        click(list.getNbBar().root, "发件箱");
        Session.waitFor(() -> shown(list.listView).equals(Arrays.asList("项目进度汇报")));
        list.getNbBar().nbRight.performClick();
        click(popup(), "未读邮件");
        Session.waitFor(() -> shown(list.listView).equals(Arrays.asList("关于召开季度工作会议的通知")));
        // An ended task mail (NeedTaskMonitor "2") is added after the list has loaded. The task
        // filter must still show only the running task mail, so ended tasks are left out.
        mail("t-1", "已结束的任务", "2024-06-01 08:00:00", "u-zhangsan", "u-lisi").NeedTaskMonitor = "2";
        list.getNbBar().nbRight.performClick();
        click(popup(), "任务邮件");
        Session.waitFor(() -> shown(list.listView).equals(Arrays.asList("项目进度汇报")));
    }

    @Test
    public void pagingAndPullToRefresh() throws Exception {
        // Seeds 21 mails, p-10 to p-30. Two-digit minutes keep the time strings in sending order,
        // so 日报30 is the newest.
        for (int i = 10; i < 31; i++) {
            mail("p-" + i, "日报" + i, "2024-06-01 10:" + i + ":00", "u-lisi", "u-zhangsan");
        }
        final MOAMailListActivity list = openList("日报30");
        // The first page holds 20 rows.
        assertEquals(20, shown(list.listView).size());
        // Reaching idle after a scroll loads the next page: 21 seeded plus 2 inbox mails make 23
        // rows in total.
        list.onScrollStateChanged(list.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Session.waitFor(() -> shown(list.listView).size() == 23);
        list.onActivityResult(1, Activity.RESULT_OK, null); // back from a sent mail: the list reloads from page 1
        // A reload returns to one page of 20 rows, and the load-more footer is still attached.
        Session.waitFor(() -> shown(list.listView).size() == 20 && list.listView.getFooterViewsCount() == 1);

        mail("p-new", "新邮件", "2024-06-02 08:00:00", "u-lisi", "u-zhangsan");
        long t = SystemClock.uptimeMillis();
        // A touch goes down at y 10 and is dragged to y 300 before release, a pull long enough to
        // make the swipe layout refresh.
        int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
                { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } };
        for (int[] move : moves) {
            // MotionEvent.obtain takes the down time, event time, action, x 100, the y of the step
            // and meta state 0.
            list.mSwipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
        Session.waitFor(() -> shown(list.listView).get(0).equals("新邮件"));
        // The refresh reloads page 1 only, so the count returns to 20 with the new mail on top.
        assertEquals(20, shown(list.listView).size());
    }

    @Test
    public void swipeSignsAndDeletesInboxMailsAndOpensTheOutboxSignList() throws Exception {
        // The older send time puts 值班通知 third in the inbox, after m-3 and m-1.
        mail("m-9", "值班通知", "2024-05-01 08:00:00", "u-wangwu", "u-zhangsan");
        final MOAMailListActivity list = openList("技术部周报");
        // Row 1 is m-1, so its first recipient, zhangsan, gets a SignDate.
        click(list.listView.getChildAt(1), "签收");
        Session.waitFor(() -> "签收成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.mail("m-1").recipients.get(0).SignDate.length() > 0);
        // a mail once opened is read and signed: its swipe then only tells so
        shadowOf(list.listView).performItemClick(2);
        final MOAMailDetailActivity detail = next(list, MOAMailDetailActivity.class);
        Session.waitFor(() -> shadowOf(detail.wvDetail).getLastLoadDataWithBaseURL() != null);
        ShadowToast.reset();
        click(list.listView.getChildAt(2), "签收");
        // No wait is needed here, because the toast comes at once without a server call.
        assertEquals("签收成功", ShadowToast.getTextOfLatestToast());
        assertTrue(store.mail("m-9").recipients.get(0).SignDate.length() > 0);
        // Row 0 is m-3, which is marked deleted for its recipient and drops off the list.
        click(list.listView.getChildAt(0), "删除");
        Session.waitFor(() -> shown(list.listView).equals(Arrays.asList("关于召开季度工作会议的通知", "值班通知")));
        assertEquals("deleted", store.mail("m-3").recipients.get(0).state);

        click(list.getNbBar().root, "发件箱");
        Session.waitFor(() -> shown(list.listView).equals(Arrays.asList("项目进度汇报")));
        // In the outbox the sign action does not sign. It opens the sign list for m-2 instead.
        click(list.listView.getChildAt(0), "签收");
        assertEquals("m-2", shadowOf(list).getNextStartedActivity().getStringExtra("MailGuid"));
    }

    @Test
    public void signListRecallsTheUnsignedReceivers() throws Exception {
        // wangwu has signed and lisi has not, and both rows must be listed.
        Store.Mail m = mail("s-1", "通知", "2024-06-01 09:00:00", "u-zhangsan", "u-wangwu", "u-lisi");
        m.recipients.get(0).SignDate = "2024-06-01 09:30:00";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MOAMailSignActivity.class).putExtra("MailGuid", "s-1");
        final MOAMailSignActivity sign = Robolectric.buildActivity(MOAMailSignActivity.class, intent).setup().get();
        Session.waitFor(() -> sign.lv.getAdapter() != null && sign.lv.getAdapter().getCount() == 2);
        sign.getNbBar().nbRight.performClick();
        // Selects every receiver before the recall.
        click(popup(), "全选");
        sign.getNbBar().nbRight.performClick();
        click(popup(), "收回");
        Session.waitFor(() -> sign.isFinishing());
        // Only the signed receiver is left after the recall, so only unsigned receivers are
        // recalled.
        assertEquals(1, m.recipients.size());
        assertEquals("u-wangwu", m.recipients.get(0).UserGuid);
    }

    @Test
    public void theSignMenuDoesNothingBeforeTheSignListArrives() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MOAMailSignActivity.class).putExtra("MailGuid", "m-2");
        final MOAMailSignActivity sign;
        synchronized (store) { // the sign list is not answered yet
            sign = Robolectric.buildActivity(MOAMailSignActivity.class, intent).setup().get();
            sign.getNbBar().nbRight.performClick();
            click(popup(), "全选");
        }
        // Leaving the synchronized block lets the reply through. The screen staying open shows
        // that the earlier click did nothing.
        Session.waitFor(() -> sign.lv.getAdapter() != null);
        assertFalse(sign.isFinishing());
    }

    @Test
    public void readAMailWithItsFeedbackAndFeedBack() throws Exception {
        final MOAMailDetailActivity detail = openDetail("m-2", "100001");
        assertEquals("项目进度汇报", detail.tvTitle.getText().toString());
        // The body of m-2 is loaded into the web view as data with a base URL.
        assertTrue(shadowOf(detail.wvDetail).getLastLoadDataWithBaseURL().data.contains("已完成需求分析，正在开发。"));

        more(detail, "反馈");
        Intent intent = shadowOf(detail).getNextStartedActivity();
        final MOAFeedBackActivity feedback = Robolectric.buildActivity(MOAFeedBackActivity.class, intent).setup().get();
        feedback.etFeedBack.setText("请本周五前提交。");
        // Toggling tbNotice makes the server add an alert for the receiver, lisi.
        feedback.tbNotice.performClick();
        feedback.getNbBar().nbRightText.performClick();
        Session.waitFor(() -> feedback.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        // Index 1 because m-2 already holds one feedback entry. The new entry is added after it.
        assertEquals("请本周五前提交。", store.mail("m-2").feedback.get(1).Content);
        assertEquals("u-lisi", store.alerts.get(store.alerts.size() - 1).UserGuid);

        // A RESULT_OK from the feedback screen makes the detail screen reload and show the new
        // feedback.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
        Session.waitFor(() -> shadowOf(detail.wvDetail).getLastLoadDataWithBaseURL().data.contains("请本周五前提交。"));
    }

    @Test
    public void bodyAndFeedbackShowTheirTextAsWritten() throws Exception {
        Store.Mail m = mail("h-1", "格式", "2024-06-01 08:00:00", "u-lisi", "u-zhangsan");
        // Markup in the body must be shown as text, with the newline turned into a line break.
        m.Content = "用<b>粗体</b>写\n第二行";
        Store.MailFeedback f = new Store.MailFeedback();
        f.DISPNAME = "李四";
        f.Content = "<p>收到 <i>a</i></p>";
        m.feedback.add(f);
        String page = shadowOf(openDetail("h-1", "100000").wvDetail).getLastLoadDataWithBaseURL().data;
        // Tags are escaped, and \n becomes <br>.
        assertTrue(page.contains("用&lt;b&gt;粗体&lt;/b&gt;写<br>第二行"));
        // Feedback markup is escaped too, and the result sits inside the reply-con paragraph.
        assertTrue(page.contains("<p class=\"reply-con\">收到 &lt;i&gt;a&lt;/i&gt;</p>"));
    }

    @Test
    public void collectInAFavouritesFolderAndUncollect() throws Exception {
        final MOAMailDetailActivity detail = openDetail("m-1", "100000");
        // The icon's drawable id is kept in the view tag, so the test reads the collect state from
        // the tag.
        assertEquals(R.drawable.moa_email_collect_btn, detail.ivCollect.getTag());
        detail.ivCollect.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        final MOACollectionActivity folders = Robolectric.buildActivity(MOACollectionActivity.class, intent).setup().get();
        Session.waitFor(() -> folders.categoryNames.contains("学习资料"));
        shadowOf(folders.lv).performItemClick(folders.categoryNames.indexOf("学习资料"));
        Session.waitFor(() -> folders.isFinishing());
        // favs already holds one entry, so the new link from folder fc-2 to m-1 sits at index 1.
        assertEquals("fc-2 m-1", store.favs.get(1).CategoryGuid + " " + store.favs.get(1).RelationGuid);

        // The folder screen's RESULT_OK switches the icon to collected. A second click asks for
        // confirmation and then removes the link.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(R.drawable.moa_email_collected_btn, detail.ivCollect.getTag());
        detail.ivCollect.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.waitFor(() -> detail.ivCollect.getTag().equals(R.drawable.moa_email_collect_btn));
        assertEquals(1, store.favs.size());
    }

    @Test
    public void addAReceiverThenEndAndConvertTheTaskMail() throws Exception {
        syncContacts();
        final MOAMailDetailActivity detail = openDetail("m-2", "100001");
        more(detail, "添加收件人");
        // The chooser drills into 办公室 and checks 王五. The server adds him after lisi, and the
        // receiver line becomes 李四;王五.
        choose(detail, "办公室", "王五");
        Session.waitFor(() -> detail.tvReveiverName.getText().toString().equals("李四;王五"));
        assertEquals("u-wangwu", store.mail("m-2").recipients.get(1).UserGuid);

        more(detail, "结束任务邮件");
        Session.waitFor(() -> "已结束任务邮件！".equals(ShadowToast.getTextOfLatestToast()));
        // Ending the task sets NeedTaskMonitor to "2", and converting it sets "1" again.
        assertEquals("2", store.mail("m-2").NeedTaskMonitor);
        more(detail, "转任务邮件");
        Session.waitFor(() -> "1".equals(store.mail("m-2").NeedTaskMonitor));
    }

    @Test
    public void mailAttachmentIsListedDownloadedAndOpened() throws Exception {
        MOAMailDetailActivity detail = openDetail("m-1", "100000");
        // The badge shows the single attachment of m-1.
        assertEquals("1", detail.tvAttachTips.getText().toString());
        detail.ivAttach.performClick();
        MOAAttachListActivity attachs = next(detail, MOAAttachListActivity.class);
        assertEquals(1, attachs.lv.getAdapter().getCount());
        // Tapping the row downloads the file and opens it.
        shadowOf(attachs.lv).performItemClick(0);
        assertEquals("一、上季度工作总结\n二、下季度工作安排\n", opened(attachs));
    }

    @Test
    public void todoMaterialOpensFromItsRelativeUrlAndIsDeletedWithAttachRights() throws Exception {
        HashMap<String, Object> material = new HashMap<String, Object>();
        material.put("AttachFileName", "采购清单.txt");
        // The download URL is relative, and opening it still has to reach the server's file
        // f-list1.
        material.put("AttachDownLoadUrl", "files/f-list1");
        material.put("attachguid", "f-list1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MOAAttachListActivity.class)
                .putExtra("attachList", new ArrayList<>(Arrays.asList(material))).putExtra("type", "待办").putExtra("attachtype", "1")
                .putExtra("messageitemguid", "mi-1");
        final MOAAttachListActivity attachs = Robolectric.buildActivity(MOAAttachListActivity.class, intent).setup().get();
        shadowOf(attachs.lv).performItemClick(0);
        assertEquals("打印纸 20箱\n墨盒 10个\n", opened(attachs));

        // The listener is called directly with a null view, and the confirmation dialog is
        // accepted.
        attachs.lv.getOnItemLongClickListener().onItemLongClick(attachs.lv, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.waitFor(() -> attachs.lv.getAdapter().getCount() == 0);
        // One material of the first instance is left in the store after the deletion.
        assertEquals(1, store.instances.get(0).materials.size());

        // putExtra replaces attachtype, so the same intent is reused read-only, and no long-click
        // listener is set then.
        intent.putExtra("attachtype", "0");
        MOAAttachListActivity readOnly = Robolectric.buildActivity(MOAAttachListActivity.class, intent).setup().get();
        assertNull(readOnly.lv.getOnItemLongClickListener());
    }

    @Test
    public void composeWithChosenPeopleAndAnAttachmentThenTheReceiverSeesIt() throws Exception {
        syncContacts();
        final MOAMailListActivity list = openList("技术部周报");
        click(list.getNbBar().root, "发件箱");
        Session.waitFor(() -> shown(list.listView).equals(Arrays.asList("项目进度汇报")));
        list.getNbBar().nbRight.performClick();
        click(popup(), "写邮件");
        Intent compose = shadowOf(list).getNextStartedActivity();
        final MOAMailEditActivity edit = Robolectric.buildActivity(MOAMailEditActivity.class, compose).setup().get();

        edit.findViewById(R.id.rlReceiver).performClick();
        // "<" goes back up from 技术部 after 李四 is checked. Guids follow the order of picking.
        choose(edit, "技术部", "李四", "<", "办公室", "王五");
        assertEquals(Arrays.asList("u-lisi", "u-wangwu"), edit.etReceiver.getGuidList());
        // removing one receiver keeps the other checked when the chooser opens again
        Spanned text = (Spanned) edit.etReceiver.getText();
        // Each receiver is a ClickableSpan in the field, and clicking the second one removes
        // u-wangwu.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(edit.etReceiver);
        edit.findViewById(R.id.rlReceiver).performClick();
        choose(edit);
        assertEquals(Arrays.asList("u-lisi"), edit.etReceiver.getGuidList());
        edit.findViewById(R.id.rlCC).performClick();
        choose(edit, "办公室", "王五");

        edit.etSubject.setText("季度总结材料");
        edit.etContent.setText("请查收附件。");
        edit.findViewById(R.id.llAddAttach).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // The upload screen takes a file from the result of the local-file picker, given as a path
        // extra.
        MOAAttachUploadActivity upload = Robolectric.buildActivity(MOAAttachUploadActivity.class, pick).setup().get();
        upload.findViewById(R.id.btnAddAttach).performClick();
        click(dialog(), "本地文件");
        Intent file = shadowOf(upload).getNextStartedActivity();
        shadowOf(upload).receiveResult(file, Activity.RESULT_OK,
                new Intent().putExtra("path", write("总结.txt", "第二季度总结").getPath()));
        upload.getNbBar().nbRightText.performClick();
        // The upload screen's result is handed back to the compose screen, as the app would do
        // when it finishes.
        shadowOf(edit).receiveResult(pick, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        assertEquals("1", edit.tvAddAttachTips.getText().toString());

        edit.getNbBar().nbRightText.performClick();
        Session.waitFor(() -> edit.isFinishing());
        Store.Mail sent = stored("季度总结材料");
        // Receivers chosen for the to field and for cc are stored with different kinds.
        assertEquals("u-lisi to u-wangwu cc", sent.recipients.get(0).UserGuid + " " + sent.recipients.get(0).kind + " "
                + sent.recipients.get(1).UserGuid + " " + sent.recipients.get(1).kind);
        // The attachment went up with the mail, and its bytes can be read back from the store.
        assertEquals("第二季度总结", new String(store.file(sent.attachGuids.get(0)).data, StandardCharsets.UTF_8));
        shadowOf(list).receiveResult(compose, shadowOf(edit).getResultCode(), null);
        Session.waitFor(() -> shown(list.listView).get(0).equals("季度总结材料"));

        // Logging out and back in as lisi checks that the receiver's inbox shows the new mail on
        // top.
        AvatarUrlBuilder.logout(list);
        Session.login(server, "lisi", "222222");
        openList("季度总结材料");
    }

    @Test
    public void anAttachmentThatCannotGoUpIsReportedAndNotSent() throws Exception {
        MOAMailEditActivity edit = Robolectric.buildActivity(MOAMailEditActivity.class).setup().get();
        // Receivers are set directly, without the chooser, as display names, guids and OU guids.
        edit.etReceiver.setUsers(Arrays.asList("李四"), Arrays.asList("u-lisi"), Arrays.asList("ou-tech"));
        edit.etSubject.setText("附件未能上传");
        edit.findViewById(R.id.llAddAttach).performClick();
        HashMap<String, Object> attach = new HashMap<String, Object>();
        attach.put("name", "总结.txt");
        attach.put("path", write("总结.txt", "第二季度总结").getPath());
        // The attachment comes in the selectedAttach result extra, the same way the upload screen
        // returns it.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("selectedAttach", new ArrayList<HashMap<String, Object>>(Arrays.asList(attach))));
        // With the server down, the upload fails before the mail is sent, and the screen reports
        // it with a toast.
        server.stop(); // the network is gone
        edit.getNbBar().nbRightText.performClick();
        Session.waitFor(() -> "附件上传失败!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void replyGoesToTheSenderAndForwardKeepsTheAttachment() throws Exception {
        syncContacts();
        MOAMailDetailActivity detail = openDetail("m-1", "100000");
        more(detail, "回复");
        final MOAMailEditActivity reply = next(detail, MOAMailEditActivity.class);
        // A reply is addressed to the sender of m-1.
        assertEquals(Arrays.asList("u-wangwu"), reply.etReceiver.getGuidList());
        reply.etContent.setText("准时参加。");
        reply.getNbBar().nbRightText.performClick();
        Session.waitFor(() -> reply.isFinishing());
        Store.Mail replied = stored("回复:关于召开季度工作会议的通知");
        assertEquals("u-wangwu", replied.recipients.get(0).UserGuid);
        // The typed text comes first, and the original mail is quoted after an 原始邮件 marker.
        assertTrue(replied.Content.startsWith("准时参加。") && replied.Content.contains("\n原始邮件:\n"));

        more(detail, "转发");
        final MOAMailEditActivity forward = next(detail, MOAMailEditActivity.class);
        forward.findViewById(R.id.rlReceiver).performClick();
        choose(forward, "技术部", "李四");
        forward.getNbBar().nbRightText.performClick();
        Session.waitFor(() -> forward.isFinishing());
        // The forwarded mail carries the attachment guid of m-1 without a new upload.
        assertEquals(Arrays.asList("f-agenda"), stored("转发:关于召开季度工作会议的通知").attachGuids);
    }

    @Test
    public void sendingNeedsAReceiverAndASubject() throws Exception {
        MOAMailEditActivity edit = Robolectric.buildActivity(MOAMailEditActivity.class).setup().get();
        edit.etSubject.setText("无收件人");
        edit.getNbBar().nbRightText.performClick();
        // With no receiver, sending stops at once with a toast.
        assertEquals("请选择收件人!", ShadowToast.getTextOfLatestToast());
        edit.etReceiver.setUsers(Arrays.asList("李四"), Arrays.asList("u-lisi"), Arrays.asList("ou-tech"));
        // A subject of only spaces counts as empty.
        edit.etSubject.setText("  ");
        edit.getNbBar().nbRightText.performClick();
        assertEquals("主题不能为空!", ShadowToast.getTextOfLatestToast());
        // The store still holds only the three seeded mails, so neither attempt sent anything.
        assertEquals(3, store.mails.size());
    }
}
