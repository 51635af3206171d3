/*
 * Broadcast receiver that passes each IM broadcast to its owner when the owner implements
 * ReceiveMessageListener.
 */
package com.quaralia.mobileim.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * IM界面广播：把ChatMessageSender发出的广播交给注册它的界面
 */
public class UIDataReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.quaralia.mobileim.UI_DATA";

	// 注册它的界面（IMChatUtil.registerUIReceiver时记下，onReceive收到的context不一定是它）
	Context owner;

	public UIDataReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null owner, or one without the listener interface, silently drops the broadcast.
		if (owner instanceof ReceiveMessageListener) {
			((ReceiveMessageListener) owner).receiveMessageAction(context, intent);
		}
	}
}
