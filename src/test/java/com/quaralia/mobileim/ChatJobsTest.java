/*
 * Drives the IM chat screens end to end under Robolectric against a local server started once per
 * class, which serves HTTP for login, contacts, uploads and downloads and runs an MQTT broker.
 * Before each test, user 1001 logs in and contacts are synced. Two Peer clients then connect: one
 * acts as user 1002 on the client topic, the other only reads the server topic to catch receipts.
 * FrmMqttService starts last. Tests click through activities and check adapters, the IM database,
 * notifications and what the peers receive. MQTT and downloads run on other threads, so checks
 * poll with Session.waitFor and idle the main looper where UI work is posted.
 */
package com.quaralia.mobileim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.quaralia.frame.R;
import com.quaralia.frame.action.AppInitializer;
import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.service.FrmMqttService;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.actys.*;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.*;
import com.quaralia.mobileim.task.UserSyncTask;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.action.MOAPushSettingsManager;
import com.quaralia.mobileoa.actys.*;
import com.quaralia.mobileoa.frgs.FrmMainTabbarFragment;
import com.quaralia.mobileoa.utils.FrmGalleryPreviewActivity;
import com.quaralia.mqtt.MqttConnection;
import com.quaralia.mqtt.TopicMessage;
import com.selectphotos.util.PhotoSelection;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Session;
import standin.StandInServer;

/**
 * The chat jobs (IM mode 1) between 张三 (1001), whose app runs here, and 李四 (1002), played by a
 * second MQTT client on the stand-in's broker speaking the app's payload format (his uploads use
 * the app's own multipart form, what he gets is read with MessageParser); a third client watches
 * the server topic for the receipts the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Shared by every test; started in startServer and stopped in stopServer.
     */
    private static StandInServer server;
    /**
     * lisi publishes as user 1002 and reads the client topic, where the server relays chat
     * traffic; watch only reads the server topic, so the receipts the app publishes can be
     * checked.
     */
    private final Peer lisi = new Peer(), watch = new Peer();
    /**
     * Rebuilt by startMqtt; the offline tests destroy it and start it again mid-test.
     */
    private ServiceController<FrmMqttService> mqtt;
    /**
     * Set only by openChatTab, so tests that read notifications or tasks through it must open the
     * tab first.
     */
    private MOAMainActivity main;

    /** An MQTT client keeping every payload that arrives on its topic. */
    static class Peer implements MqttConnection.Listener {
        /**
         * Copy-on-write because the MQTT callback thread appends while await iterates on the test
         * thread.
         */
        final List<String> got = new CopyOnWriteArrayList<String>();
        /**
         * Volatile because onConnected runs on the client's thread while connect polls it from the
         * test thread.
         */
        volatile boolean subscribed;
        MqttConnection link;

        public void onConnected() { subscribed = true; }
        public void onConnectionLost(Throwable cause) { }
        public void onMessage(String topic, String payload) { got.add(payload); }
        public void onSendResult(String topic, String payload, boolean success) { }

        /**
         * Returns only after onConnected has fired, so a publish right after connect goes over a
         * live link.
         */
        void connect(String topic) throws Exception {
            link = new MqttConnection(server.getMqttUrl(), topic, this);
            link.connect();
            Session.waitFor(() -> subscribed);
        }

        /** Waits for a payload containing all the texts. */
        String await(final String... texts) throws Exception {
            // One-slot array so the lambda can hand its match back to the caller.
            final String[] found = new String[1];
            Session.waitFor(() -> {
                for (String p : got) {
                    boolean all = true;
                    for (String t : texts) {
                        all &= p.contains(t);
                    }
                    // Keeps the last payload containing every text. A later non-matching payload
                    // leaves an earlier match in place, and with no texts at all any payload
                    // matches.
                    found[0] = all ? p : found[0];
                }
                return found[0] != null;
            });
            return found[0];
        }

        /**
         * Wraps body as kind, then action, then body plus sendtime, and publishes to the server
         * topic. The body must be comma-separated JSON members without braces, and it is inserted
         * as is, so values must not contain quotes or backslashes.
         */
        void send(String kind, String action, String body) {
            link.publish(new TopicMessage("EpointMsgServerTopic", "{\"" + kind + "\":{\"" + action + "\":{" + body
                    + ",\"sendtime\":\"" + DateUtils.getCurrentTime() + "\"}}}"));
        }
    }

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
        // Each test starts from a fresh login; IM mode 1 selects the chat flow these tests
        // exercise.
        Session.login(server, "zhangsan", "111111");
        ConfigManager.setConfigValue("MOAConfigKeys_WXX_TYPE", "1");
        IMDatabase.clearAll(); // Robolectric keeps the database helpers (statics) of the test before
        AppInitializer.init();
        final ContactAction contacts = new ContactAction(Robolectric.buildActivity(MOABaseActivity.class).create().get());
        // The sync is awaited so contact rows exist before any screen or sender lookup needs them.
        contacts.startSync();
        Session.waitFor(() -> contacts.isSynced());
        lisi.connect("EpointMsgClientTopic");
        // Logs 1002 in to IM with the same users/login payload the service itself sends.
        lisi.link.publish(new TopicMessage("EpointMsgServerTopic",
                "{\"users\":{\"login\":{\"userid\":\"1002\",\"devicetype\":\"2\"}}}"));
        watch.connect("EpointMsgServerTopic");
        // Started after both peers are subscribed, so nothing the app publishes on connecting is
        // missed by watch.
        startMqtt();
    }

    @After
    public void tearDown() {
        mqtt.destroy();
        lisi.link.disconnect();
        watch.link.disconnect();
    }

    /** The MQTT service the app asks for, started as the system would; done once 张三 is logged in to IM. */
    private void startMqtt() throws Exception {
        // Waits for IS_LOGIN_IM to read 1, which the tests use as the sign that the IM login has
        // finished.
        mqtt = Robolectric.buildService(FrmMqttService.class).create().startCommand(0, 0);
        Session.waitFor(() -> "1".equals(ConfigManager.getConfigValue("IS_LOGIN_IM")));
    }

    /** The main frame on its 微消息 tab; gives the tab (with its badge). */
    private View openChatTab() {
        main = Robolectric.buildActivity(MOAMainActivity.class).setup().get();
        // The fourth child of the tab bar is the chat tab. Clicking it and idling the looper lets
        // the fragment attach before its list and badge are read.
        View tab = ((ViewGroup) main.findViewById(R.id.frm_maintabbar_tabs)).getChildAt(3);
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    /**
     * Private text from 1002 to 1001; the content goes into the JSON unescaped.
     */
    private void lisiSays(String id, String content) {
        lisi.send("chat", "sendmessage", "\"id\":\"" + id + "\",\"content\":\"" + content
                + "\",\"sender\":\"1002\",\"receiver\":\"1001\"");
    }

    /** 李四 uploads a file over HTTP, then sends it (a voice note's name carries "_seconds"). */
    private void lisiSendsFile(String id, String tag, File file, String sentName) throws Exception {
        // The form names the message id as sid, the uploader as uid, and an upload type, and the
        // server answers 0 on success. The sendfile message that follows wraps sentName in the tag
        // and reports the real byte length.
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("sid", id);
        form.put("uid", "1002");
        form.put("uptype", "1");
        assertEquals("0", IMChatUtil.postMultipart(IMUserHelper.getServerUrl() + "/upload/file", form, file));
        lisi.send("filetrans", "sendfile", "\"id\":\"" + id + "\",\"filename\":\"[" + tag + "]" + sentName + "[/" + tag
                + "]\",\"filesize\":\"" + file.length() + "\",\"sender\":\"1002\",\"receiver\":\"1001\"");
    }

    /**
     * Creates parent directories, writes the text as UTF-8 and returns the file so calls can be
     * nested. Later length checks rely on these byte counts.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** An intent for the screen with 李四's private chat. */
    private static Intent withLisi(Class<? extends Activity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("fromSequenceId", "1002");
        intent.putExtra("fromName", "李四");
        // Type 0 marks a private chat; the group test uses 1 for a group.
        intent.putExtra("type", "0");
        return intent;
    }

    private static IMChattingActivity openChat() {
        return Robolectric.buildActivity(IMChattingActivity.class, withLisi(IMChattingActivity.class)).setup().get();
    }

    /** An earlier talk with 李四: 第1条 to 第35条. */
    private static void saveHistory() {
        List<IMChatMsgModel> history = new ArrayList<IMChatMsgModel>();
        // Thirty-five messages from 1002 in order, so the chat opens on its latest 20 and the
        // record splits them into pages of 30 and 5.
        for (int i = 1; i <= 35; i++) {
            IMChatMsgModel m = IMChatUtil.createChatMessage("1002", "1001", "0");
            m.content = "第" + i + "条";
            m.msgtype = "0";
            history.add(m);
        }
        IMDatabase.saveMessages(history, "1001");
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the next started intent off the activity's queue, checks its target class, and
        // starts that screen with the same intent, extras included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The shown popup (index -1) or its index-th item. */
    private static View popup(int index) {
        // Reads the application's latest popup window, so callers must have opened one first.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return index < 0 ? menu : menu.getChildAt(index);
    }

    /** Picks the index-th entry of the session list's side menu; confirms its dialog if it has one. */
    private static void sideMenu(int index, boolean confirm) {
        ((MOABaseFragment) FrmMainTabbarFragment.tabModels[3].fragment).getNbBar().nbRight.performClick();
        popup(index).performClick();
        if (confirm) {
            // Button -1 is the positive button; idling runs the work the confirmation posts before
            // callers assert.
            ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading a laid-out child, so it reflects
        // current data even for rows off screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String content(ListView list, int position) {
        return ((IMChatMsgModel) list.getAdapter().getItem(position)).content;
    }

    @Test
    public void textWithEmoticonsCrossesTheBrokerBothWaysWithReceipts() throws Exception {
        final IMChattingActivity chat = openChat();
        // Waiting for the title with its presence suffix ensures the screen has received 1002's
        // login status.
        Session.waitFor(() -> "李四(手机在线)".equals(chat.getNbBar().nbTitle.getText().toString()));
        ((EditText) chat.findViewById(R.id.imet_sendmessage)).setText("\"你好\" D:\\项目");
        ((GridView) chat.findViewById(R.id.emotionbar_gv_display)).performItemClick(null, 0, 0);
        // The first emoticon cell appends [EM]1[/EM] to the typed text; quotes and a backslash
        // check that the text survives the JSON payload intact.
        chat.findViewById(R.id.btn_send).performClick();
        // Requiring sender 1001 skips 1002's own login payload and anything else on the client
        // topic.
        final IMChatMsgModel sent = MessageParser.parseChatMessage(lisi.await("sendmessage", "\"sender\":\"1001\""));
        assertEquals("\"你好\" D:\\项目[EM]1[/EM] 1002", sent.content + " " + sent.receiver_userid);
        // IsSend changes asynchronously, so it is awaited before the stored content is compared.
        Session.waitFor(() -> "1".equals(IMDatabase.getMessageInfo(sent.msgid).get("IsSend")));
        assertEquals(sent.content, IMDatabase.getMessageInfo(sent.msgid).get("Content"));

        lisiSays("m-1", "收到[EM]2[/EM]");
        final ListView list = (ListView) chat.findViewById(R.id.lv);
        // Two rows, oldest first: the sent message at 0 and the reply at 1.
        Session.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("收到[EM]2[/EM]", text(row(list, 1), R.id.tv_chatcontent));
        assertEquals(sent.content, text(row(list, 0), R.id.tv_chatcontent));
        // Both ack 1 and ack 2 for m-1 are expected. Ack 2 is also what marking a session read
        // produces, and it comes here because the chat is open.
        watch.await("reportmessage", "\"id\":\"m-1\"", "\"ack\":\"1\"");
        watch.await("reportmessage", "\"id\":\"m-1\"", "\"ack\":\"2\"");
        // Because the chat with 1002 is open, the arrival leaves nothing unread.
        assertEquals(0, IMDatabase.countUnreadForChat("1002", "0"));
    }

    @Test
    public void sessionListShowsArrivalsWithBadgeAndNotificationAndMarksReadDeletesIgnoresAndClears() throws Exception {
        final View tab = openChatTab();
        lisiSays("m-1", "在吗");
        final ListView sessions = (ListView) main.findViewById(R.id.im_lv);
        // The session row and the tab badge update asynchronously, so both are awaited together.
        Session.waitFor(() -> sessions.getAdapter().getCount() == 1 && "1".equals(text(tab, R.id.frm_maintabbar_tips)));
        assertEquals("李四 1", text(row(sessions, 0), R.id.user_name) + " " + text(row(sessions, 0), R.id.im_tvTips));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the sender's id, 1002.
        Notification n = shadowOf(nm).getNotification(1002);
        assertEquals("李四:在吗", n.extras.getString(Notification.EXTRA_TITLE) + ":" + n.extras.getString(Notification.EXTRA_TEXT));

        nm.cancelAll();
        // With the notify setting at 0, the next arrival must produce no notification.
        ConfigManager.setConfigValue(MOAPushSettingsManager.KEY_NOTIFY, "0");
        Thread.sleep(1000); // notifications are at most one a second
        // A group message in g-1 creates a second session and raises the badge to 2; the newest
        // session sorts first and shows sender:content.
        lisi.send("groupchat", "sendmessage", "\"groupid\":\"g-1\",\"id\":\"m-2\",\"content\":\"二\",\"sender\":\"1002\"");
        Session.waitFor(() -> sessions.getAdapter().getCount() == 2 && "2".equals(text(tab, R.id.frm_maintabbar_tips)));
        assertEquals("李四:二", text(row(sessions, 0), R.id.last_msg));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        ((ViewGroup) ((ViewGroup) row(sessions, 1)).getChildAt(1)).getChildAt(0).performClick(); // 标为已读
        // Marking the older private session read lowers the badge from 2 to 1 and sends ack 2 for
        // m-1.
        assertEquals("1", text(tab, R.id.frm_maintabbar_tips));
        watch.await("reportmessage", "\"id\":\"m-1\"", "\"ack\":\"2\"");
        ((ViewGroup) ((ViewGroup) row(sessions, 1)).getChildAt(1)).getChildAt(1).performClick(); // 删除
        // Deleting the session row removes it from the list but leaves its stored message, so the
        // count is still 1.
        assertEquals(1, sessions.getAdapter().getCount());
        assertEquals(1, IMDatabase.countMessages("1002", "0"));
        sideMenu(1, false); // 忽略未读
        // Ignoring unread hides the badge instead of showing 0.
        assertEquals(View.GONE, tab.findViewById(R.id.frm_maintabbar_tips).getVisibility());
        assertEquals(0, IMDatabase.countUnreadMessages());
        sideMenu(0, true); // 清空列表
        // Clearing the list removes every session but keeps g-1's message, which only clearing the
        // records removes.
        assertEquals(0, sessions.getAdapter().getCount());
        assertEquals(1, IMDatabase.countMessages("g-1", "1"));
        sideMenu(2, true); // 清空记录
        assertEquals(0, IMDatabase.countMessages("g-1", "1"));
    }

    @Test
    public void aSenderFetchedAgainKeepsOneContactRow() throws Exception {
        // Syncing a contact that is already stored must update it in place; the count query proves
        // no second row was inserted.
        assertTrue(UserSyncTask.syncUser("1002")); // as for a sender not found locally
        assertEquals(1, DatabaseUtils.longForQuery(DbHelper.getInstance().getReadableDatabase(),
                "SELECT COUNT(*) FROM MOA_User WHERE SequenceId=?", new String[] { "1002" }));
    }

    @Test
    public void aVoiceNoteAndAFileAreDownloadedByTheReceiverAndTheFileGoesBackFromTheAttachmentLibrary() throws Exception {
        IMChattingActivity chat = openChat();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lisi");
        // The voice note is stored under one name but sent with a _3 suffix. The receiver reads 3
        // as the duration and saves the file under the name without the suffix.
        lisiSendsFile("m-v", "Msg_Voice", write(new File(dir, "20240506070809.amr"), "#!AMR voice"), "20240506070809_3.amr");
        final ListView list = (ListView) chat.findViewById(R.id.lv);
        Session.waitFor(() -> list.getAdapter().getCount() == 1); // each message is handled on its own thread
        lisiSendsFile("m-f", "Msg_File", write(new File(dir, "报告.txt"), "季度报告"), "报告.txt");
        Session.waitFor(() -> list.getAdapter().getCount() == 2);
        final File voice = new File(IMChatUtil.getImStoragePath(), "20240506070809.amr");
        // The voice text is 11 ASCII bytes, so a length of 11 means the download finished; voice
        // notes are fetched without any tap.
        Session.waitFor(() -> voice.length() == 11);
        assertEquals("3", ((IMChatMsgModel) list.getAdapter().getItem(0)).duration);
        View file = row(list, 1);
        // Four characters of three UTF-8 bytes each make 12 bytes, shown as 12B.
        assertEquals("12B", text(file, R.id.tv_file_size));
        // A tap starts the file download; a length of 12 marks it complete, and a reportfile
        // receipt for m-f follows.
        file.findViewById(R.id.ll_file_container).performClick();
        final File report = new File(IMChatUtil.getImStoragePath(), "报告.txt");
        Session.waitFor(() -> report.length() == 12);
        watch.await("reportfile", "\"id\":\"m-f\"");

        chat.findViewById(R.id.btn_attach).performClick();
        // Peeked rather than taken, so next() can take the same intent and the library's result
        // can be delivered against it.
        Intent pick = shadowOf(chat).peekNextStartedActivity();
        MOADownloadAttachManagerActivity library = next(chat, MOADownloadAttachManagerActivity.class);
        ListView files = (ListView) library.findViewById(R.id.lvDownloadAttach);
        assertEquals("1 报告.txt", files.getAdapter().getCount() + " " + files.getAdapter().getItem(0));
        // Choosing the file finishes the library with a result intent, which is then fed back to
        // the chat as the pick's result.
        files.performItemClick(null, 0, 0);
        assertTrue(library.isFinishing());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        IMChatMsgModel back = MessageParser.parseChatMessage(lisi.await("filetrans", "\"sender\":\"1001\""));
        assertEquals("[Msg_File]报告.txt[/Msg_File]", back.content);
        // The file sent back is fetched from the server and must hold the original bytes.
        assertEquals("季度报告", HttpUtil.doGet(IMChatUtil.getDownloadUrl(chat, back)));
    }

    @Test
    public void twoFilesDownloadedAtOnceEachEndDownloaded() throws Exception {
        IMChattingActivity chat = openChat();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lisi");
        final ListView list = (ListView) chat.findViewById(R.id.lv);
        lisiSendsFile("m-f", "Msg_File", write(new File(dir, "报告.txt"), "季度报告"), "报告.txt");
        Session.waitFor(() -> list.getAdapter().getCount() == 1);
        lisiSendsFile("m-g", "Msg_File", write(new File(dir, "纪要.txt"), "会议纪要"), "纪要.txt");
        Session.waitFor(() -> list.getAdapter().getCount() == 2);
        // Both downloads run at the same time, and filestate must reach 3 for both messages, not
        // only for the one that finishes last.
        row(list, 0).findViewById(R.id.ll_file_container).performClick();
        row(list, 1).findViewById(R.id.ll_file_container).performClick();
        Session.waitFor(() -> "3".equals(((IMChatMsgModel) list.getAdapter().getItem(0)).filestate)
                && "3".equals(((IMChatMsgModel) list.getAdapter().getItem(1)).filestate));
    }

    @Test
    public void aChosenFileWithoutAnExtensionGoesToTheReceiver() throws Exception {
        IMChattingActivity chat = openChat();
        // A name without an extension must still travel wrapped in Msg_File tags and upload with
        // its content.
        File notes = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "说明"), "见附件");
        chat.findViewById(R.id.btn_file).performClick();
        // The file chooser's answer is simulated by a path extra on the result intent.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("path", notes.getPath()));
        IMChatMsgModel sent = MessageParser.parseChatMessage(lisi.await("filetrans", "\"sender\":\"1001\""));
        assertEquals("[Msg_File]说明[/Msg_File]", sent.content);
        assertEquals("见附件", HttpUtil.doGet(IMChatUtil.getDownloadUrl(chat, sent)));
    }

    @Test
    public void aPhotoFromTheCameraIsUploadedForTheReceiverAndPreviewedInTheGallery() throws Exception {
        IMChattingActivity chat = openChat();
        chat.findViewById(R.id.btn_takephoto).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        // The camera intent names its output file; the test writes the picture there itself before
        // returning RESULT_OK with no data.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(shot.getPath()), "JPEG picture");
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // Photos travel as an uploadsuperobject message, which has its own parser.
        IMChatMsgModel photo = MessageParser.parseUploadSuperObject(lisi.await("uploadsuperobject"));
        assertEquals("JPEG picture", HttpUtil.doGet(IMChatUtil.getDownloadUrl(chat, photo)));

        row((ListView) chat.findViewById(R.id.lv), 0).findViewById(R.id.iv_sendPicture).performClick();
        FrmGalleryPreviewActivity gallery = next(chat, FrmGalleryPreviewActivity.class);
        assertEquals("1/1", gallery.getNbBar().nbTitle.getText().toString());
        // Opening the gallery puts the photo into the static PhotoSelection list.
        assertEquals(shot.getPath(), PhotoSelection.selectedImages.get(0).imagePath);
        // Destroying a gallery screen must empty that static list, so it does not carry over into
        // later picks.
        Robolectric.buildActivity(FrmGalleryPreviewActivity.class, gallery.getIntent()).setup().destroy();
        assertTrue(PhotoSelection.selectedImages.isEmpty());
    }

    @Test
    public void aMessageIsCopiedForwardedToAChosenPersonAndDeleted() throws Exception {
        lisiSays("m-1", "会议改到三点");
        Session.waitFor(() -> IMDatabase.countMessages("1002", "0") == 1);
        IMChattingActivity chat = openChat();
        final ListView list = (ListView) chat.findViewById(R.id.lv);
        // Waits for laid-out children rather than the adapter count, because the long click needs
        // a real row view.
        Session.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.tv_chatcontent).performLongClick();
        popup(-1).findViewById(R.id.pop_copy).performClick();
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会议改到三点", clip.getPrimaryClip().getItemAt(0).getText().toString());

        list.getChildAt(0).findViewById(R.id.tv_chatcontent).performLongClick();
        popup(-1).findViewById(R.id.pop_forward).performClick();
        ListView people = (ListView) next(chat, MOAChoosePersonActivity.class).findViewById(R.id.lv);
        people.performItemClick(null, 0, 0); // 办公室
        // Position 1 picks user 1003; the forwarded copy shows up on the client topic with
        // receiver 1003 and is stored in that private chat.
        people.performItemClick(null, 1, 1); // 王五
        assertEquals("会议改到三点", MessageParser.parseChatMessage(lisi.await("\"receiver\":\"1003\"")).content);
        assertEquals(1, IMDatabase.countMessages("1003", "0"));

        list.getChildAt(0).findViewById(R.id.tv_chatcontent).performLongClick();
        // Deleting removes both the row and the stored message.
        popup(-1).findViewById(R.id.pop_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, IMDatabase.countMessages("1002", "0"));
    }

    @Test
    public void aLongPressedFileOnlyOffersTheMenuAndAPasteOfNothingKeepsTheText() throws Exception {
        IMChatMsgModel file = IMChatUtil.createChatMessage("1002", "1001", "0"); // from 李四, downloaded
        file.content = "[Msg_File]报告.txt[/Msg_File]";
        // msgtype 1 marks a file message, matching the Msg_File content.
        file.msgtype = "1";
        file.filesize = "12";
        IMDatabase.saveMessages(Arrays.asList(file), "1001");
        IMChattingActivity chat = openChat();
        final ListView list = (ListView) chat.findViewById(R.id.lv);
        Session.waitFor(() -> list.getChildCount() == 1);
        View box = list.getChildAt(0).findViewById(R.id.ll_file_container);
        // A real touch sequence is used so the long-press timeout runs: down, one second of looper
        // time, then up at the same point.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held
        box.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // The up after a long press must not also count as a click that opens the file.
        assertNull(shadowOf(chat).getNextStartedActivity()); // the file is not opened as well

        EditText input = (EditText) chat.findViewById(R.id.imet_sendmessage);
        input.setText("好的");
        // Pasting with an empty clipboard must leave the typed text unchanged.
        input.onTextContextMenuItem(android.R.id.paste); // nothing copied yet
        assertEquals("好的", input.getText().toString());
    }

    @Test
    public void olderMessagesLoadOnPullAndTheRecordPagesAndSearches() throws Exception {
        saveHistory();
        IMChattingActivity chat = openChat();
        final ListView list = (ListView) chat.findViewById(R.id.lv);
        // Only the latest 20 of the 35 messages load at first.
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View swipe = chat.findViewById(R.id.swipeRefreshLayout); // pulled down by 300 px
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // Touches at x 50 move y from 10 through 60 to 310 and then release; the y array is
            // indexed with the action.
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 50, new int[] { 10, 60, 310, 310 }[i], 0));
        }
        // The pull loads the remaining 15, so the list holds all 35, starting from the oldest.
        Session.waitFor(() -> list.getAdapter().getCount() == 35);
        assertEquals("第1条", content(list, 0));

        chat.getNbBar().nbRight.performClick();
        popup(0).performClick(); // 查看记录
        IMChatRecordActivity record = next(chat, IMChatRecordActivity.class);
        final ListView page = (ListView) record.findViewById(R.id.lv);
        // Records page by 30, so 35 messages give pages of 30 and 5; the record opens on the last
        // page, 2/2 with 5 rows.
        assertEquals("2/2 5", text(record.getRootView(), R.id.tv_pagenum) + " " + page.getAdapter().getCount());
        ((EditText) record.findViewById(R.id.et_pagenum)).setText("5");
        record.findViewById(R.id.btn_gotopage).performClick(); // beyond the last page: page and arrows stay
        record.findViewById(R.id.ib_leftArrows).performClick();
        assertEquals("1/2 30 第1条", text(record.getRootView(), R.id.tv_pagenum) + " " + page.getAdapter().getCount()
                + " " + content(page, 0));
        record.findViewById(R.id.ib_rightArrows).performClick();
        assertEquals("第31条", content(page, 0));
        // A search narrows the list to the single hit; tapping it jumps to the page that holds the
        // message, page 1 with 30 rows.
        record.search("第7条");
        Session.waitFor(() -> page.getAdapter().getCount() == 1);
        page.performItemClick(null, 0, 0);
        assertEquals("1/2 30", text(record.getRootView(), R.id.tv_pagenum) + " " + page.getAdapter().getCount());
    }

    @Test
    public void theRecordKeepsItsPageOnAnOverlongNumberAndTapsAfterASearchStayOnThePage() throws Exception {
        saveHistory();
        IMChatRecordActivity record = Robolectric.buildActivity(IMChatRecordActivity.class,
                withLisi(IMChatRecordActivity.class)).setup().get();
        final ListView page = (ListView) record.findViewById(R.id.lv);
        ((EditText) record.findViewById(R.id.et_pagenum)).setText("99999999999");
        record.findViewById(R.id.btn_gotopage).performClick();
        assertEquals("2/2 5", text(record.getRootView(), R.id.tv_pagenum) + " " + page.getAdapter().getCount());
        record.search("第7条");
        Session.waitFor(() -> page.getAdapter().getCount() == 1);
        // With the keyword cleared, the list is the normal page again, and tapping row 4 is an
        // ordinary tap that stays on 2/2.
        record.search(""); // the keyword cleared
        page.performItemClick(null, 4, 4);
        assertEquals("2/2 5", text(record.getRootView(), R.id.tv_pagenum) + " " + page.getAdapter().getCount());
        record.search("第7条");
        Session.waitFor(() -> page.getAdapter().getCount() == 1);
        page.performItemClick(null, 0, 0); // the result's page
        // After jumping to the result's page, tapping row 20 is an ordinary tap that stays on page
        // 1.
        page.performItemClick(null, 20, 20);
        assertEquals("1/2 30", text(record.getRootView(), R.id.tv_pagenum) + " " + page.getAdapter().getCount());
    }

    @Test
    public void groupAndRoomListsOpenAGroupChatWhoseMembersLeadToTheContactDetail() throws Exception {
        IMGroupsActivity groups = Robolectric.buildActivity(IMGroupsActivity.class).setup().get();
        // The right button starts a sync; the lists fill once it returns one group and one room.
        groups.getNbBar().nbRight.performClick();
        final ListView groupList = (ListView) groups.findViewById(R.id.im_group_lv);
        final ListView roomList = (ListView) groups.findViewById(R.id.im_room_lv);
        Session.waitFor(() -> groupList.getAdapter().getCount() == 1 && roomList.getAdapter().getCount() == 1);
        assertEquals("接口讨论", text(row(roomList, 0), R.id.tv_title));
        groupList.performItemClick(null, 0, 0);
        IMChattingActivity chat = next(groups, IMChattingActivity.class);
        assertEquals("项目组", chat.getNbBar().nbTitle.getText().toString());

        ((EditText) chat.findViewById(R.id.imet_sendmessage)).setText("大家好");
        chat.findViewById(R.id.btn_send).performClick();
        lisi.await("groupchat", "\"groupid\":\"g-1\"", "大家好");
        lisi.send("groupchat", "sendmessage", "\"groupid\":\"g-1\",\"id\":\"m-g\",\"content\":\"欢迎\",\"sender\":\"1002\"");
        final ListView list = (ListView) chat.findViewById(R.id.lv);
        Session.waitFor(() -> list.getAdapter().getCount() == 2);
        // Group rows show the sender's name, resolved from the synced contacts.
        assertEquals("李四", text(row(list, 1), R.id.tv_userid));
        // The group receipt for m-g carries both groupchat and reportmessage.
        watch.await("groupchat", "reportmessage", "\"id\":\"m-g\"");

        chat.getNbBar().nbRight.performClick();
        popup(0).performClick(); // 群成员
        IMGroupsMemberActivity members = next(chat, IMGroupsMemberActivity.class);
        final ListView memberList = (ListView) members.findViewById(R.id.im_lv);
        // Three members, the first being the local user marked as administrator.
        Session.waitFor(() -> memberList.getAdapter().getCount() == 3);
        assertEquals("张三(管理员)", text(row(memberList, 0), R.id.tv_title));
        memberList.performItemClick(null, 1, 1);
        MOAContactsDetailActivity detail = next(members, MOAContactsDetailActivity.class);
        assertEquals("李四", text(detail.getRootView(), R.id.contactsdetail_name));
    }

    @Test
    public void groupAndRoomListsStayWhenASyncFails() throws Exception {
        IMGroupsActivity groups = Robolectric.buildActivity(IMGroupsActivity.class).setup().get();
        groups.getNbBar().nbRight.performClick();
        // The first refresh stores one group of type 1 and one room of type 2.
        Session.waitFor(() -> IMDatabase.getGroupsByType("1").size() == 1 && IMDatabase.getGroupsByType("2").size() == 1);
        // Nothing listens on loopback port 1, so the second refresh cannot connect.
        ConfigManager.setConfigValue("MOA_PLATFORM_ADDRESS", "http://127.0.0.1:1/"); // the server out of reach
        groups.getNbBar().nbRight.performClick();
        // The failure is shown as a toast, and the groups stored by the first refresh must remain.
        Session.waitFor(() -> "即时通讯服务器异常!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("项目组 接口讨论", IMDatabase.getGroupsByType("1").get(0).groupname + " "
                + IMDatabase.getGroupsByType("2").get(0).groupname);
    }

    @Test
    public void aGroupChatScreenReusedForAPrivateChatOffersThePrivateMenu() throws Exception {
        Intent group = new Intent(RuntimeEnvironment.getApplication(), IMChattingActivity.class)
                .putExtra("fromSequenceId", "g-1").putExtra("fromName", "项目组").putExtra("type", "1");
        ActivityController<IMChattingActivity> screen = Robolectric.buildActivity(IMChattingActivity.class, group).setup();
        screen.get().getNbBar().nbRight.performClick();
        assertEquals(3, ((ViewGroup) popup(-1)).getChildCount()); // 群成员, 查看记录, 删除记录
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // newIntent reuses the same screen for the private chat with 1002; the menu must be
        // rebuilt for the new type, dropping the group-members entry.
        screen.newIntent(withLisi(IMChattingActivity.class)); // e.g. from 李四's notification
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().getNbBar().nbRight.performClick();
        assertEquals(2, ((ViewGroup) popup(-1)).getChildCount()); // 查看记录, 删除记录
    }

    @Test
    public void messagesSentWhileOfflineAreFetchedAfterTheReconnect() throws Exception {
        final View tab = openChatTab();
        // Destroying the service takes 1001 offline; the server's login status 0 confirms this
        // before 1002 sends.
        mqtt.destroy();
        Session.waitFor(() -> HttpUtil.doGet(IMUserHelper.buildUrl("getuserloginstatus", "1001")).contains("<loginstatus>0<"));
        lisiSays("m-off", "你在吗");
        // The relayed message appearing on the client topic shows the server handled it while 1001
        // was offline.
        lisi.await("m-off");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName(); // what the system reports: the app is in front
        // The faked task list makes the app appear in front, which decides how the fetched
        // messages are shown.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        startMqtt();
        // Waits for OFFMSG_STATE to read 07. The offline message then counts as one unread for
        // 1002, and the badge shows 1.
        Session.waitFor(() -> "07".equals(ConfigManager.getConfigValue("OFFMSG_STATE")));
        assertEquals(1, IMDatabase.countUnreadForChat("1002", "0"));
        assertEquals("1", text(tab, R.id.frm_maintabbar_tips));
    }

    @Test
    public void messagesFetchedWhileNoTaskOfTheAppIsInFrontAreNotified() throws Exception {
        openChatTab();
        mqtt.destroy();
        Session.waitFor(() -> HttpUtil.doGet(IMUserHelper.buildUrl("getuserloginstatus", "1001")).contains("<loginstatus>0<"));
        lisiSays("m-off", "你在吗");
        lisi.await("m-off");
        startMqtt(); // the system lists no task of the app
        Session.waitFor(() -> "07".equals(ConfigManager.getConfigValue("OFFMSG_STATE")));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no app task listed in front, the fetched messages produce a summary notification
        // under id 1 instead of one under the sender's id.
        assertEquals("您有新的未读消息", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
