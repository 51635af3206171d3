/*
 * Wraps a Paho MqttAsyncClient for one topic. connect blocks until the first connection. On that
 * connection and on every automatic reconnect, connectComplete subscribes again and reports
 * onConnected only after the subscription succeeds. Incoming payloads and per-message publish
 * outcomes go to the Listener, and disconnect always ends with close.
 */
package com.quaralia.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.UnsupportedEncodingException;

/**
 * MQTT连接（Eclipse Paho）：连接后订阅主题，断线自动重连；收到的消息、发送结果和连接状态交给Listener
 */
public class MqttConnection implements MqttCallbackExtended {

	public interface Listener {
		// 连接（或重连）成功并已订阅
		void onConnected();

		// 连接失败或断开
		void onConnectionLost(Throwable cause);

		void onMessage(String topic, String payload);

		void onSendResult(String topic, String payload, boolean success);
	}

	/**
	 * QoS 1 is used both to publish and to subscribe.
	 */
	private static final int QOS = 1;

	private MqttAsyncClient client;
	private String topic;
	private Listener listener;

	public MqttConnection(String serverUri, String topic, Listener listener) throws MqttException {
		// Uses a generated client id with in-memory persistence, so nothing pending survives the
		// process.
		this.client = new MqttAsyncClient(serverUri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
		this.topic = topic;
		this.listener = listener;
		// The callback is set before connect so that connectComplete also fires for the first
		// connection.
		client.setCallback(this);
	}

	/**
	 * 连接（等待连接结果），成功后在connectComplete中订阅；断开后自动重连
	 */
	public void connect() throws MqttException {
		MqttConnectOptions options = new MqttConnectOptions();
		// With a clean session the broker keeps no subscription across connections, which is why
		// connectComplete subscribes every time.
		options.setCleanSession(true);
		options.setAutomaticReconnect(true);
		// waitForCompletion blocks the caller and throws MqttException if the connection fails.
		client.connect(options).waitForCompletion();
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * 发送消息，结果通过Listener.onSendResult返回
	 */
	public void publish(TopicMessage message) {
		try {
			// The message is passed as user context so both callbacks can report its exact topic
			// and payload; retained is false.
			client.publish(message.topic, message.payload.getBytes("UTF-8"), QOS, false, message,
					new IMqttActionListener() {
						@Override
						public void onSuccess(IMqttToken token) {
							TopicMessage m = (TopicMessage) token.getUserContext();
							listener.onSendResult(m.topic, m.payload, true);
						}

						@Override
						public void onFailure(IMqttToken token, Throwable cause) {
							TopicMessage m = (TopicMessage) token.getUserContext();
							listener.onSendResult(m.topic, m.payload, false);
						}
					});
		} catch (MqttException e) {
			// Failures thrown before the send starts are reported the same way as asynchronous
			// ones.
			listener.onSendResult(message.topic, message.payload, false);
		} catch (UnsupportedEncodingException e) {
			listener.onSendResult(message.topic, message.payload, false);
		}
	}

	public void disconnect() {
		try {
			if (client.isConnected()) {
				client.disconnect().waitForCompletion();
			}
			// close runs even when already disconnected, so this client cannot be reused
			// afterwards.
			client.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		try {
			client.subscribe(topic, QOS, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					listener.onConnected();
				}

				@Override
				public void onFailure(IMqttToken token, Throwable cause) {
					listener.onConnectionLost(cause);
				}
			});
		} catch (MqttException e) {
			listener.onConnectionLost(e);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		listener.onConnectionLost(cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The payload is decoded as UTF-8, matching how publish encodes it.
		listener.onMessage(topic, new String(message.getPayload(), "UTF-8"));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// 发送结果由publish时的IMqttActionListener返回
	}
}
