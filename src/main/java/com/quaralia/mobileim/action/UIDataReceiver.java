package com.quaralia.mobileim.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * IM界面广播：把ChatMessageSender发出的广播交给注册它的界面
 */
public class UIDataReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.quaralia.mobileim.UI_DATA";

	public UIDataReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context instanceof ReceiveMessageListener) {
			((ReceiveMessageListener) context).receiveMessageAction(context, intent);
		}
	}
}
