package com.quaralia.mobileim.task;

import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileim.action.ChatMessageSender;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;

/**
 * 读取聊天消息数据，最新一条未显示的消息会发送回执
 */
public class ChatMessageTask extends BaseTask {

	public String otherId;
	public String chatId;
	public int pageIndex;
	public String title;
	public String filter;
	public ChatMessageSender notifier;

	@Override
	public Object execute() {
		// Receipts go out only on an unfiltered load; searches with a filter never send one, and a
		// null filter skips this too.
		if ("".equals(filter)) {
			IMChatMsgModel message = IMDatabase.getLatestMessage(chatId, otherId);
			// Only a latest message still marked unshown ("0") triggers the receipt, so reopening
			// a chat does not resend it.
			if (message != null && "0".equals(message.isshow)) {
				notifier.sendReport(otherId, message.msgid, chatId, title, "2",
						message.sendtime);
			}
		}
		return IMDatabase.loadRecentMessages(chatId, filter, pageIndex, false, otherId);
	}
}
