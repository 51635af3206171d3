/*
 * Holds a single MQTT connection in a static field, readable through isConnected and getClient. A
 * start creates the connection only when none exists and connects it on a new thread. The service
 * is the connection's listener: it forwards connect, loss, message and send events to
 * MessageManager and broadcasts the connection state to the UI. Destroying the service disconnects
 * the connection and clears the field.
 */
package com.quaralia.frame.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileim.action.ChatMessageSender;
import com.quaralia.mobileim.action.MessageManager;
import com.quaralia.mqtt.MqttConnection;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * 微消息MQTT服务：连接登录时下发的MQTT服务器（MOA_MQTT_URI），订阅EpointMsgClientTopic；
 * 收到的消息、发送结果、错误和连接状态交给MessageManager并广播给界面
 */
public class FrmMqttService extends Service implements MqttConnection.Listener {

	private static MqttConnection client;

	public static void start(Context context) {
		context.startService(new Intent(context, FrmMqttService.class));
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, FrmMqttService.class));
	}

	public static boolean isConnected() {
		return client != null && client.isConnected();
	}

	public static MqttConnection getClient() {
		return client;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later starts while a connection exists, even one still connecting, do nothing.
		if (client == null) {
			// 新的连接需要重新登录IM
			ConfigManager.setConfigValue("IS_LOGIN_IM", "");
			try {
				final MqttConnection connection = new MqttConnection(ConfigManager.getConfigValue("MOA_MQTT_URI"),
						"EpointMsgClientTopic", this);
				// Assigned before connect so a start during connecting sees it and opens no second
				// connection.
				client = connection;
				new Thread() {
					@Override
					public void run() {
						try {
							connection.connect();
						} catch (MqttException e) {
							// 连接失败，下次start时重新连接
							client = null;
							// Runs on the worker thread, so the broadcast and error handling
							// happen off the main thread.
							onConnectionLost(e);
						}
					}
				}.start();
			} catch (Exception e) {
				// Covers failures building the connection itself, reported the same way as a
				// failed connect.
				client = null;
				onConnectionLost(e);
			}
		}
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (client != null) {
			client.disconnect();
			client = null;
		}
		ConfigManager.setConfigValue("IS_LOGIN_IM", "");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only; binding is not supported.
		return null;
	}

	@Override
	public void onConnected() {
		// 先启动IM（登录、离线消息状态置为待获取），再通知界面
		MessageManager.startIm();
		new ChatMessageSender(this).broadcastMqttState(true);
	}

	@Override
	public void onConnectionLost(Throwable cause) {
		// 重连后需要重新登录IM
		ConfigManager.setConfigValue("IS_LOGIN_IM", "");
		new ChatMessageSender(this).broadcastMqttState(false);
		MessageManager.handleError(cause);
	}

	@Override
	public void onMessage(String topic, String payload) {
		MessageManager.getInstance().onMessageReceived(topic, payload);
	}

	@Override
	public void onSendResult(String topic, String payload, boolean success) {
		if (success) {
			MessageManager.onSendSuccess(topic, payload);
		} else {
			MessageManager.onSendFailure(topic, payload);
		}
	}
}
