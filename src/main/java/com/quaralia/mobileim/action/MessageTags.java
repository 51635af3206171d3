/*
 * Holds the start and end markers that wrap embedded content inside message text; each kind uses a
 * matching pair, and the end marker adds a slash.
 */
package com.quaralia.mobileim.action;

/**
 * 消息内容中的标签
 */
public final class MessageTags {

	public static final class MessageConstants {
		// 图片（内嵌在文本消息中）
		public static final String IMAGE_START = "[FileName]";
		public static final String IMAGE_END = "[/FileName]";
		// 文件
		public static final String FILE_START = "[Msg_File]";
		public static final String FILE_END = "[/Msg_File]";
		// 语音
		public static final String VOICE_START = "[Msg_Voice]";
		public static final String VOICE_END = "[/Msg_Voice]";
		// 大附件（只识别，不发送）
		public static final String ALT_FILE_START = "[Msg_BigFile]";
		public static final String ALT_FILE_END = "[/Msg_BigFile]";
	}
}
