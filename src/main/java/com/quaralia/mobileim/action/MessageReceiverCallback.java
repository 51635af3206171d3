package com.quaralia.mobileim.action;

/**
 * 主界面接收IM广播
 */
public interface MessageReceiverCallback extends ReceiveMessageListener {
}
