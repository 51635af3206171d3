/*
 * Runs FrmMqttService against an embedded broker, with the IM server side played by a plain
 * MqttConnection subscribed to the server topic. Config values set the broker URI, the IM mode and
 * the user before the service starts. A receiver on UIDataReceiver.ACTION records each state
 * broadcast as its MQTTSTATE and fromSequenceId extras. The test checks the login payload the
 * service publishes and the first state, then stops the broker to check the loss broadcast and the
 * reset of IS_LOGIN_IM.
 */
package com.quaralia.frame.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileim.action.UIDataReceiver;
import com.quaralia.mqtt.EmbeddedBroker;
import com.quaralia.mqtt.MqttConnection;
import com.quaralia.mqtt.MqttConnectionTest.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The MQTT service against a real broker, the IM server played by a plain connection: it logs the
 * user in again on a new connection, and reports a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
public class FrmMqttServiceTest {

    @Test
    public void connectsLogsInAndReportsTheLoss() throws Exception {
        EmbeddedBroker broker = new EmbeddedBroker();
        Context app = RuntimeEnvironment.getApplication();
        AppUtil.setApplicationContext(app);
        ConfigManager.setConfigValue("MOA_MQTT_URI", broker.uri);
        ConfigManager.setConfigValue("MOAConfigKeys_WXX_TYPE", "1");
        ConfigManager.setConfigValue("MOAConfigKeys_SequenceId", "1");
        ConfigManager.setConfigValue("MOA_KEY_UserGuid", "u1");
        // left from an earlier session: a new connection must log in again
        ConfigManager.setConfigValue("IS_LOGIN_IM", "1");
        final List<String> states = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("MQTTSTATE") + " " + intent.getStringExtra("fromSequenceId"));
            }
        }, new IntentFilter(UIDataReceiver.ACTION));
        Recorder imServer = new Recorder();
        // Subscribed to the topic the service publishes to. The test waits for its connected event
        // before starting the service, so the login message cannot be missed.
        MqttConnection server = new MqttConnection(broker.uri, "EpointMsgServerTopic", imServer);
        server.connect();
        assertEquals("connected", imServer.next());

        ServiceController<FrmMqttService> service = Robolectric.buildService(FrmMqttService.class).create()
                .startCommand(0, 0);
        // The login carries userid 1, taken from MOAConfigKeys_SequenceId rather than the user
        // guid u1, and devicetype 2.
        assertEquals("message EpointMsgServerTopic {\"users\":{\"login\":{\"userid\":\"1\",\"devicetype\":\"2\"}}}",
                imServer.next());
        assertTrue(FrmMqttService.isConnected());

        awaitBroadcasts(states, 1);
        // The first broadcast after connecting has state 02 and no sequence id.
        assertEquals("[02 null]", states.toString());

        // Stopping the broker drops the service's connection; the next broadcast must carry state
        // 01, and IS_LOGIN_IM must be reset to empty.
        broker.stop();
        awaitBroadcasts(states, 2);
        assertEquals("01 null", states.get(1));
        assertEquals("", ConfigManager.getConfigValue("IS_LOGIN_IM"));
        service.destroy();
    }

    /**
     * Polls up to 100 times at 100 ms, idling the main looper each round so that queued broadcasts
     * reach the receiver. It returns once count states are in or the time runs out; callers assert
     * afterwards, so a timeout surfaces as a failed assertion.
     */
    private static void awaitBroadcasts(List<String> states, int count) throws InterruptedException {
        for (int i = 0; i < 100 && states.size() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
