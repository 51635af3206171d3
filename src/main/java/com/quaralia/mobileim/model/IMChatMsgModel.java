/*
 * Plain serializable record of one message row; string fields default to "" rather than null.
 */
package com.quaralia.mobileim.model;

import java.io.Serializable;

/**
 * 聊天消息（也用作会话列表的一行：该会话的最新一条消息）
 */
public class IMChatMsgModel implements Serializable, Comparable<IMChatMsgModel> {

	private static final long serialVersionUID = 1L;

	// 本地库中的行号，-1表示尚未保存
	public int rowid = -1;
	public String msgid = "";
	public String content = "";
	// yyyy-MM-dd HH:mm:ss
	public String sendtime = "";
	public String sender_userid = "";
	// 单聊为对方（或自己）的ID，群组/讨论组为群组/讨论组ID
	public String receiver_userid = "";
	// 0：单聊；1：群组；2：讨论组
	public String chattype = "";
	// 0：文本（含图片标签）；1：文件或语音
	public String msgtype = "";
	// 0：未读；1：已读
	public String isshow = "";
	// ""：发送中；1：成功；0：发送失败；2：上传失败
	public String issend = "";
	// ""或0：等待对方上传；1：未下载；2：下载失败；3：成功；4：下载中
	public String filestate = "";
	public String filesize = "";
	public String duration = "";

	/**
	 * 新的消息排在前面
	 */
	@Override
	public int compareTo(IMChatMsgModel another) {
		// Reversed string comparison: the fixed-width yyyy-MM-dd HH:mm:ss format makes text order
		// match time order, so sorting puts the latest sendtime first.
		return another.sendtime.compareTo(sendtime);
	}
}
