package com.quaralia.mobileim.task;

import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileim.action.ChatMessageSender;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;

/**
 * 读取聊天消息数据，最新一条未显示的消息会发送回执
 */
public class ChatMessageTask extends BaseTask {

	public String chatType;
	public String peerId;
	public int pageSize;
	public String mySequenceId;
	public String anchorRowid;
	public ChatMessageSender notifier;

	@Override
	public Object execute() {
		// Receipts go out only on the first load, without an anchor row; loading older pages never
		// sends one, and a null anchor skips this too.
		if ("".equals(anchorRowid)) {
			IMChatMsgModel message = IMDatabase.getLatestMessage(peerId, chatType);
			// Only a latest message still marked unshown ("0") triggers the receipt, so reopening
			// a chat does not resend it.
			if (message != null && "0".equals(message.isshow)) {
				notifier.sendReport(chatType, message.msgid, peerId, mySequenceId, "2",
						message.sendtime);
			}
		}
		return IMDatabase.loadRecentMessages(peerId, anchorRowid, pageSize, false, chatType);
	}
}
