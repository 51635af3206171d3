package com.quaralia.mobileoa.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.action.UserLoginAction;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.utils.MOABaseInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

/** The office tasks against the stand-in server: login, reply codes, mail boxes, paging, contact sync. */
@RunWith(RobolectricTestRunner.class)
public class OaCoreTasksTest {
    private static StandInServer server;
    private final List<Object> replies = new ArrayList<Object>();
    private final MessageDispatcher.MessageListener listener = new MessageDispatcher.MessageListener() {
        @Override
        public void refresh(int taskId, Object result) {
            replies.add(taskId);
            replies.add(result);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        ConfigManager.setConfigValue("MOA_PLATFORM_ADDRESS", server.getPlatformUrl());
    }

    private void signIn() {
        ConfigManager.setConfigValue("MOA_Interface_Address", server.getOfficeUrl());
        ConfigManager.setConfigValue("MOA_KEY_UserGuid", "u-zhangsan");
    }

    /** Starts the task and runs the main looper until its result is delivered. */
    private Object run(BaseTask task) throws InterruptedException {
        final Object[] box = new Object[] { this };
        if (task instanceof MessageDispatcher) {
            replies.clear();
        } else {
            task.callback = new BaseTask.RequestCallback() {
                @Override
                public void refresh(Object result) {
                    box[0] = result;
                }
            };
        }
        task.start();
        for (int i = 0; i < 500 && box[0] == this && replies.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task instanceof MessageDispatcher ? replies.get(1) : box[0];
    }

    private static String code(Object reply) {
        return ((JsonObject) reply).getAsJsonObject("BusinessInfo").get("Code").getAsString();
    }

    private static String description(Object reply) {
        return ((JsonObject) reply).getAsJsonObject("BusinessInfo").get("Description").getAsString();
    }

    private static List<String> column(Object reply, String list, String item, String key) {
        List<String> values = new ArrayList<String>();
        for (JsonElement e : ((JsonObject) reply).getAsJsonObject("UserArea").getAsJsonArray(list)) {
            values.add(e.getAsJsonObject().getAsJsonObject(item).get(key).getAsString());
        }
        return values;
    }

    @Test
    public void loginGoesThroughThePlatformThenLogsInDirectlyAndAgainWithTheSavedAccount() throws Exception {
        LoginTask task = new LoginTask();
        task.loginId = "zhangsan";
        task.password = "111111";
        Object reply = run(task);
        assertEquals(server.getOfficeUrl(), ConfigManager.getConfigValue("MOA_Interface_Address"));
        assertEquals(server.getMqttUrl(), ConfigManager.getConfigValue("MOA_MQTT_URI"));
        assertEquals("1", code(reply));

        UserLoginAction.login(reply, "zhangsan", "111111");
        assertEquals("u-zhangsan", MOABaseInfo.getUserGuid());
        assertEquals("张三", MOABaseInfo.getUserDisplayName());
        // MOAMainActivity re-logs in with a bare LoginTask
        assertTrue(AvatarUrlBuilder.checkResult(run(new LoginTask()), false, null));
    }

    @Test
    public void refusedLoginsReachTheCallerAsBusinessRefusals() throws Exception {
        LoginTask unknown = new LoginTask();
        unknown.loginId = "nobody";
        unknown.password = "1";
        Object reply = run(unknown);
        assertEquals("0", code(reply));
        assertTrue(description(reply).contains("未在平台注册"));

        LoginTask wrongPassword = new LoginTask();
        wrongPassword.loginId = "zhangsan";
        wrongPassword.password = "bad";
        reply = run(wrongPassword);
        assertEquals("0", code(reply));
        assertEquals("用户名或密码错误", description(reply));
        assertFalse(AvatarUrlBuilder.isSpecifiedUserLogin());
    }

    @Test
    public void replyCodesReachTheListenerWithTheTaskId() throws Exception {
        signIn();
        run(new FolderListTask(1, listener));
        assertEquals(1, replies.get(0));
        assertEquals("1", code(replies.get(1)));

        ConfigManager.setConfigValue("MOA_KEY_UserGuid", "nobody");
        Object refused = run(new FolderListTask(1, listener));
        assertFalse(AvatarUrlBuilder.checkResult(refused, false, null));
        assertEquals("用户不存在，请重新登录", description(refused));

        ConfigManager.setConfigValue("MOA_Interface_Address", server.getBaseUrl() + "/closed");
        assertNull(run(new FolderListTask(1, listener)));
    }

    @Test
    public void mailListSwitchesToTheUnreadAndTaskServices() throws Exception {
        signIn();
        String[][] boxes = { { "100000", "[m-3, m-1]" }, { "Mail_GetUnreadList_V6", "[m-1]" }, { "1", "[m-2]" } };
        for (String[] box : boxes) {
            MailListRequest request = new MailListRequest(7, listener);
            request.boxType = box[0];
            request.keyWord = "";
            assertEquals(box[1], column(run(request), "MailList", "MailInfo", "MAILGUID").toString());
        }
    }

    @Test
    public void todoListsArePagedByIndexAndSize() throws Exception {
        signIn();
        List<String> seen = new ArrayList<String>();
        for (int page = 1; page <= 3; page++) {
            TodoSignTask task = new TodoSignTask(1, listener);
            task.operationCode = String.valueOf(page);
            task.sendType = "1";
            task.instanceGuid = "";
            task.opinion = "";
            seen.addAll(column(run(task), "HandleList", "Handle", "MessageItemGuid"));
        }
        assertEquals(2, seen.size());
        assertTrue(seen.contains("mi-1") && seen.contains("mi-2"));
    }

    @Test
    public void contactSyncFillsTheTablesAndReportsProgress() throws Exception {
        signIn();
        final List<Float> percents = new ArrayList<Float>();
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                percents.add(intent.getFloatExtra("Percent", 0));
            }
        }, new IntentFilter("BroadCast_SynPercent_Action"));
        ContactAction action = new ContactAction(Robolectric.buildActivity(MOABaseActivity.class).create().get());
        assertFalse(action.isSynced());
        action.startSync();
        for (int i = 0; i < 500 && percents.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[1.0]", percents.toString());
        assertTrue(action.isSynced());

        ArrayList<HashMap<String, Object>> top = action.getOuChildren("");
        assertEquals("ou", top.get(0).get("type"));
        assertEquals("[办公室, 技术部]", "[" + top.get(0).get("OUName") + ", " + top.get(1).get("OUName") + "]");
        ArrayList<HashMap<String, Object>> office = action.getOuChildren("ou-office");
        assertEquals(2, office.size());
        assertEquals("张三", office.get(0).get("DisplayName"));
        assertEquals("办公室", office.get(0).get("OUName"));
        assertEquals("李四", action.search("LS").get(0).get("DisplayName"));
        assertTrue(action.getUserInfo("nobody").isEmpty());
    }
}
