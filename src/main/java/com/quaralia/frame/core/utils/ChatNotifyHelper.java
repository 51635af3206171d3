package com.quaralia.frame.core.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.quaralia.frame.R;

/**
 * 聊天通知栏与设备信息
 */
public class ChatNotifyHelper {
	/**
	 * 微消息状态通知的编号，与会话通知（会话类型 + 对方编号）分开
	 */
	private static final int STATE_NOTIFY_ID = Integer.MAX_VALUE;

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 更新通知栏中的微消息状态：state "1" 为在线，unreadCount 为未读条数（"0" 为无）
	 */
	public static void updateState(String state, String unreadCount, Context context) {
		String text = "1".equals(state) ? "微消息在线" : "微消息离线";
		if (!"0".equals(unreadCount)) {
			text += "，" + unreadCount + "条未读消息";
		}
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.img_icon_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text).setOngoing(true).getNotification();
		getManager(context).notify(STATE_NOTIFY_ID, notification);
	}

	/**
	 * 清除一个会话的通知，编号与发通知时一样：会话类型 + 对方编号，不是数字时为 1
	 */
	public static void clearNotification(String id, String type, Context context) {
		int notifyId = 1;
		try {
			notifyId = Integer.parseInt(id);
			notifyId = Integer.parseInt(type) + notifyId;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		getManager(context).cancel(notifyId);
	}

	public static void clearAllNotifications(Context context) {
		getManager(context).cancelAll();
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
