package com.quaralia.mobileoa.mail;

import static org.junit.Assert.assertNull;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** The office tasks' error path that the screens' "网络请求超时" rests on: no server, no reply. */
@RunWith(RobolectricTestRunner.class)
public class OaCoreTasksTest {

    @Test
    public void anUnreachableOfficeServiceGivesNoReply() throws Exception {
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ConfigManager.setConfigValue("MOA_Interface_Address", "http://127.0.0.1:" + closed.getLocalPort());
        assertNull(new FolderListTask(1, null).execute());
    }
}
