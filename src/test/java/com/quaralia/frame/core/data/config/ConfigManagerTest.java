package com.quaralia.frame.core.data.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quaralia.frame.core.app.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Before
    public void setUp() {
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valueIsStoredAndMissingKeyReadsEmpty() {
        assertEquals("", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        ConfigManager.setConfigValue("MOA_KEY_UserGuid", "u-1");
        // written through to the preferences file, not only to this process
        assertEquals("u-1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("frame_config", Context.MODE_PRIVATE).getString("MOA_KEY_UserGuid", null));
        assertEquals("u-1", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        ConfigManager.removeConfigValue("MOA_KEY_UserGuid");
        assertEquals("", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
    }
}
