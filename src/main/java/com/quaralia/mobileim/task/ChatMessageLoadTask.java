/*
 * Runs a message search for one chat target as a dispatcher task. The caller sets targetId,
 * keyword and chatType before it runs, and execute returns the matching message models.
 */
package com.quaralia.mobileim.task;

import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取聊天消息数据
 */
public class ChatMessageLoadTask extends MessageDispatcher {

	public String targetId;

	public String keyword;

	public String chatType;

	public ChatMessageLoadTask(int taskId, MessageDispatcher.MessageListener listener) {
		super(taskId, listener);
	}

	@Override
	public Object execute() {

		List<IMChatMsgModel> messages = new ArrayList<IMChatMsgModel>();
		// If the search throws, the trace is printed and the empty list created above is returned,
		// so a failed search yields an empty list.
		try {
			messages = IMDatabase.searchMessages(targetId, keyword, chatType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return messages;
	}
}
