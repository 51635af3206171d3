package com.quaralia.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MqttConnection's error path against a real Moquette broker on a free loopback port.
 */
public class MqttConnectionTest {

    private EmbeddedBroker broker;
    private String uri;

    /** Records every callback as one line. */
    public static class Recorder implements MqttConnection.Listener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void onConnected() { events.add("connected"); }
        public void onConnectionLost(Throwable cause) { events.add("lost"); }
        public void onMessage(String topic, String payload) { events.add("message " + topic + " " + payload); }
        public void onSendResult(String topic, String payload, boolean success) {
            events.add("sent " + success + " " + payload);
        }

        public String next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startBroker() throws Exception {
        broker = new EmbeddedBroker();
        uri = broker.uri;
    }

    @After
    public void stopBroker() {
        broker.stop();
    }

    @Test
    public void publishingWithoutAConnectionReportsAFailedSend() throws Exception {
        Recorder sender = new Recorder();
        MqttConnection client = new MqttConnection(uri, "EpointMsgClientTopic", sender);
        assertFalse(client.isConnected());

        client.publish(new TopicMessage("EpointMsgServerTopic", "x"));
        assertEquals("sent false x", sender.next());
        assertTrue(sender.events.isEmpty());
    }
}
