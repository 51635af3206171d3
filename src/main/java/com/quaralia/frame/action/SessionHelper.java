/*
 * Clears the two stored flags described below through ConfigManager, at the start of each login
 * session.
 */
package com.quaralia.frame.action;

import android.app.Activity;

import com.quaralia.frame.core.data.config.ConfigManager;

/**
 * 登录会话开始时的处理
 */
public class SessionHelper {

	/**
	 * 配置在应用重启后仍保留，上一次会话的微消息登录标记和离线消息状态会使新会话
	 * 既不登录微消息也不拉取离线消息，所以在新会话开始时清除。callback 目前没有调用方传入。
	 */
	public static void init(Activity activity, Object callback) {
		ConfigManager.removeConfigValue("IS_LOGIN_IM");
		ConfigManager.removeConfigValue("OFFMSG_STATE");
	}
}
