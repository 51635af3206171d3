/*
 * Holds one eagerly created instance whose synchronized init starts the chat SDK once; later
 * calls, from any thread, return at once because inited is already set.
 */
package com.quaralia.easeim;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;

/**
 * 环信即时通讯：SDK初始化（只做一次）
 */
public class EaseImManager {

	private static EaseImManager instance = new EaseImManager();

	private boolean inited;

	private EaseImManager() {
	}

	public static EaseImManager getInstance() {
		return instance;
	}

	public synchronized void init(Context context) {
		if (inited) {
			return;
		}
		EMClient.getInstance().init(context.getApplicationContext(), new EMOptions());
		inited = true;
	}
}
