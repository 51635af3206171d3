/*
 * Implemented by the Context registered as a UIDataReceiver's owner.
 */
package com.quaralia.mobileim.action;

import android.content.Context;
import android.content.Intent;

/**
 * 接收UIDataReceiver转发的IM广播
 */
public interface ReceiveMessageListener {
	void receiveMessageAction(Context context, Intent intent);
}
