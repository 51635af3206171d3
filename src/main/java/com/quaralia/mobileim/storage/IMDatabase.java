/*
 * Static data access over two databases: the per-user IM database from IMDatabaseHelper and the
 * framework database that holds MOA_User. Message queries are scoped to one conversation by
 * chatWhere and chatArgs, which always produce two leading placeholders, so callers can append
 * their own conditions and LIMIT values. Saving a message also upserts its im_sessions row, and
 * the session list is rebuilt by reading each session's latest message. Group, room and member
 * rows share one table shape and are told apart by the type column.
 */
package com.quaralia.mobileim.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.mobileim.db.IMDatabaseHelper;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.model.IMGroupInfoModel;
import com.quaralia.mobileim.model.IMGroupMemberModel;
import com.quaralia.mobileim.model.IMRoomInfoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 即时通讯本地数据：消息、会话、群组/讨论组及成员；人员信息取自框架库的MOA_User。
 * peer：单聊为对方ID，群组/讨论组为群组/讨论组ID；type：0单聊，1群组，2讨论组
 */
public class IMDatabase {

	/**
	 * Fetched on every call, so each operation follows whichever user the config currently names.
	 */
	private static SQLiteDatabase db() {
		return IMDatabaseHelper.getInstance().getWritableDatabase();
	}

	// 一个会话的全部消息
	private static String chatWhere(String type) {
		// Single chats match both directions, with peer as sender or receiver; group and room
		// chats match by type and group id. Both forms have exactly two placeholders.
		return "0".equals(type) ? "ChatType='0' AND (SenderUserId=? OR ReceiverUserId=?)"
				: "ChatType=? AND ReceiverUserId=?";
	}

	private static String[] chatArgs(String peer, String type, String... more) {
		String[] args = new String[2 + more.length];
		// Peer "u1" with type "0" gives {"u1","u1",...}; peer "g1" with type "1" gives
		// {"1","g1",...}. Extra values follow in the order their placeholders appear.
		args[0] = "0".equals(type) ? peer : type;
		args[1] = peer;
		System.arraycopy(more, 0, args, 2, more.length);
		return args;
	}

	private static List<IMChatMsgModel> queryMessages(String where, String[] args, String orderLimit) {
		List<IMChatMsgModel> list = new ArrayList<IMChatMsgModel>();
		// where and orderLimit are spliced into the SQL; args must cover the placeholders in both,
		// in order.
		Cursor c = db().rawQuery("SELECT * FROM im_messages WHERE " + where + " " + orderLimit, args);
		while (c.moveToNext()) {
			IMChatMsgModel m = new IMChatMsgModel();
			m.rowid = c.getInt(c.getColumnIndex("_id"));
			m.msgid = c.getString(c.getColumnIndex("MsgId"));
			m.content = c.getString(c.getColumnIndex("Content"));
			m.sendtime = c.getString(c.getColumnIndex("SendTime"));
			m.sender_userid = c.getString(c.getColumnIndex("SenderUserId"));
			m.receiver_userid = c.getString(c.getColumnIndex("ReceiverUserId"));
			m.chattype = c.getString(c.getColumnIndex("ChatType"));
			m.msgtype = c.getString(c.getColumnIndex("MsgType"));
			m.isshow = c.getString(c.getColumnIndex("IsShow"));
			m.issend = c.getString(c.getColumnIndex("IsSend"));
			m.filestate = c.getString(c.getColumnIndex("FileState"));
			m.filesize = c.getString(c.getColumnIndex("FileSize"));
			m.duration = c.getString(c.getColumnIndex("Duration"));
			list.add(m);
		}
		c.close();
		return list;
	}

	private static int queryInt(SQLiteDatabase database, String sql, String[] args, int def) {
		Cursor c = database.rawQuery(sql, args);
		// def applies only when no row comes back; COUNT(*) always returns one row.
		int result = c.moveToFirst() ? c.getInt(0) : def;
		c.close();
		return result;
	}

	private static String queryString(SQLiteDatabase database, String sql, String[] args) {
		Cursor c = database.rawQuery(sql, args);
		// A missing row and a NULL value both read as "".
		String result = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		c.close();
		return result;
	}

	/**
	 * 保存消息并更新会话；同一消息（MsgId和内容相同）只保存一次
	 */
	public static void saveMessage(IMChatMsgModel m, String mySequenceId) {
		// A duplicate keeps its old row id; insert returns -1 on failure, which then becomes
		// rowid.
		int id = findMessageId(m.msgid, m.content);
		if (id < 0) {
			ContentValues values = new ContentValues();
			values.put("MsgId", m.msgid);
			values.put("Content", m.content);
			values.put("SendTime", m.sendtime);
			values.put("SenderUserId", m.sender_userid);
			values.put("ReceiverUserId", m.receiver_userid);
			values.put("ChatType", m.chattype);
			values.put("MsgType", m.msgtype);
			values.put("IsShow", m.isshow);
			values.put("IsSend", m.issend);
			values.put("FileState", m.filestate);
			values.put("FileSize", m.filesize);
			values.put("Duration", m.duration);
			id = (int) db().insert("im_messages", null, values);
		}
		m.rowid = id;
		// In a single chat, a message from someone else is filed under the sender; my own
		// messages, and every group or room message, are filed under the receiver. From "u1" to me
		// gives "u1"; a group message gives the group id.
		String friendId = m.receiver_userid;
		if ("0".equals(m.chattype) && !mySequenceId.equals(m.sender_userid)) {
			friendId = m.sender_userid;
		}
		ContentValues session = new ContentValues();
		session.put("FriendId", friendId);
		session.put("ChatType", m.chattype);
		session.put("LastTime", m.sendtime);
		// Runs for duplicates too, so replace still refreshes LastTime from this message.
		db().replace("im_sessions", null, session);
	}

	public static void saveMessages(List<IMChatMsgModel> messages, String mySequenceId) {
		SQLiteDatabase database = db();
		// All saves commit together; if one throws, endTransaction without success rolls every
		// insert back.
		database.beginTransaction();
		try {
			for (IMChatMsgModel m : messages) {
				saveMessage(m, mySequenceId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * 读取最近的消息（按时间正序），读到的消息置为已读
	 *
	 * @param anchorRowid 为空时不限；newer为false取此行之前的消息，为true取此行之后的消息
	 */
	public static List<IMChatMsgModel> loadRecentMessages(String peer, String anchorRowid, int limit, boolean newer,
			String type) {
		List<IMChatMsgModel> list;
		boolean bounded = anchorRowid != null && anchorRowid.length() > 0;
		if (bounded && newer) {
			// Args line up as the two chat values, then the anchor for _id>?, then the limit.
			list = queryMessages(chatWhere(type) + " AND _id>?", chatArgs(peer, type, anchorRowid, "" + limit),
					"ORDER BY _id LIMIT ?");
		} else {
			// Older or unbounded reads take the highest ids first so that LIMIT keeps the newest
			// rows, then reverse them to ascending. With anchor 50 and limit 20, this returns the
			// 20 largest ids below 50, oldest first.
			list = queryMessages(bounded ? chatWhere(type) + " AND _id<?" : chatWhere(type),
					bounded ? chatArgs(peer, type, anchorRowid, "" + limit) : chatArgs(peer, type, "" + limit),
					"ORDER BY _id DESC LIMIT ?");
			Collections.reverse(list);
		}
		for (IMChatMsgModel m : list) {
			if ("0".equals(m.isshow)) {
				m.isshow = "1";
				// Each unread row is updated one by one and its model is changed too, so the
				// caller already sees "1".
				db().execSQL("UPDATE im_messages SET IsShow='1' WHERE _id=?", new Object[] { m.rowid });
			}
		}
		return list;
	}

	public static IMChatMsgModel getLatestMessage(String peer, String type) {
		// Highest _id in the conversation, or null when it has none.
		List<IMChatMsgModel> list = queryMessages(chatWhere(type), chatArgs(peer, type), "ORDER BY _id DESC LIMIT 1");
		return list.isEmpty() ? null : list.get(0);
	}

	public static List<IMChatMsgModel> searchMessages(String peer, String keyword, String type) {
		// The keyword is wrapped in % so it matches anywhere; any % or _ in the keyword acts as a
		// LIKE wildcard.
		return queryMessages(chatWhere(type) + " AND Content LIKE ?", chatArgs(peer, type, "%" + keyword + "%"),
				"ORDER BY _id");
	}

	public static int countMessages(String peer, String type) {
		return queryInt(db(), "SELECT COUNT(*) FROM im_messages WHERE " + chatWhere(type), chatArgs(peer, type), 0);
	}

	/**
	 * 第pageNum页（从1开始，最早的消息在第1页）
	 */
	public static List<IMChatMsgModel> getMessagesPage(String peer, int pageSize, int pageNum, String type) {
		// pageSize 20 with pageNum 3 gives OFFSET 40: the chat's 41st to 60th messages by _id.
		return queryMessages(chatWhere(type), chatArgs(peer, type, "" + pageSize, "" + (pageNum - 1) * pageSize),
				"ORDER BY _id LIMIT ? OFFSET ?");
	}

	/**
	 * 某条消息的上一页（direction为0）或下一页（为1）
	 */
	public static List<IMChatMsgModel> loadMessages(String peer, int pageSize, String msgId, int direction,
			String type) {
		// Picks the first row with that MsgId; if none exists the subquery is NULL, no _id
		// compares true, and the result is empty.
		String anchor = "(SELECT _id FROM im_messages WHERE MsgId=? LIMIT 1)";
		if (direction == 1) {
			return queryMessages(chatWhere(type) + " AND _id>" + anchor, chatArgs(peer, type, msgId, "" + pageSize),
					"ORDER BY _id LIMIT ?");
		}
		// Any direction other than 1 reads the previous page, newest first, then reverses it.
		List<IMChatMsgModel> list = queryMessages(chatWhere(type) + " AND _id<" + anchor,
				chatArgs(peer, type, msgId, "" + pageSize), "ORDER BY _id DESC LIMIT ?");
		Collections.reverse(list);
		return list;
	}

	/**
	 * 同一会话中在此消息之前的消息数
	 */
	public static int countMessagesBefore(String peer, String msgId) {
		SQLiteDatabase database = db();
		Cursor c = database.rawQuery("SELECT _id, ChatType FROM im_messages WHERE MsgId=? LIMIT 1",
				new String[] { msgId });
		int count = 0;
		// An unknown msgId skips the count and returns 0.
		if (c.moveToFirst()) {
			// The chat type comes from the anchor message itself; peer is still needed to scope
			// the count.
			String type = c.getString(1);
			count = queryInt(database, "SELECT COUNT(*) FROM im_messages WHERE " + chatWhere(type) + " AND _id<?",
					chatArgs(peer, type, c.getString(0)), 0);
		}
		c.close();
		return count;
	}

	/**
	 * Returns -1 when no row has both values.
	 */
	public static int findMessageId(String msgId, String content) {
		return queryInt(db(), "SELECT _id FROM im_messages WHERE MsgId=? AND Content=?",
				new String[] { msgId, content }, -1);
	}

	public static Map<String, Object> getMessageInfo(String msgId) {
		Map<String, Object> info = new HashMap<String, Object>();
		Cursor c = db().rawQuery("SELECT Content, IsSend, ChatType, MsgType FROM im_messages WHERE MsgId=?",
				new String[] { msgId });
		// Keys are the column names Content, IsSend, ChatType and MsgType; an unknown msgId gives
		// an empty map.
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				info.put(c.getColumnName(i), c.getString(i));
			}
		}
		c.close();
		return info;
	}

	public static String getFileState(int rowid) {
		// Returns "" when the row is missing or FileState is NULL.
		return queryString(db(), "SELECT FileState FROM im_messages WHERE _id=?", new String[] { "" + rowid });
	}

	public static void updateFileStateById(String rowid, String fileState) {
		db().execSQL("UPDATE im_messages SET FileState=? WHERE _id=?", new Object[] { fileState, rowid });
	}

	public static void updateFileState(String msgId, String fileState) {
		// Changes every row that shares the MsgId.
		db().execSQL("UPDATE im_messages SET FileState=? WHERE MsgId=?", new Object[] { fileState, msgId });
	}

	public static void updateIsSend(String isSend, String msgId) {
		db().execSQL("UPDATE im_messages SET IsSend=? WHERE MsgId=?", new Object[] { isSend, msgId });
	}

	public static int deleteMessageById(int rowid) {
		// Returns the number of rows removed, 0 or 1.
		return db().delete("im_messages", "_id=?", new String[] { "" + rowid });
	}

	public static int deleteMessagesByMsgId(String msgId) {
		return db().delete("im_messages", "MsgId=?", new String[] { msgId });
	}

	public static void deleteChatMessages(String peer, String type) {
		// Leaves the session row in place; getFriendSessions then skips it because it has no
		// latest message.
		db().delete("im_messages", chatWhere(type), chatArgs(peer, type));
	}

	/**
	 * Groups and members are kept.
	 */
	public static void clearAll() {
		db().delete("im_messages", null, null);
		db().delete("im_sessions", null, null);
	}

	/**
	 * 会话列表：每个会话的最新一条消息
	 */
	public static List<IMChatMsgModel> getFriendSessions() {
		List<IMChatMsgModel> list = new ArrayList<IMChatMsgModel>();
		// LastTime strings in the fixed format sort in time order; each session then costs one
		// query for its latest message.
		Cursor c = db().rawQuery("SELECT FriendId, ChatType FROM im_sessions ORDER BY LastTime DESC", null);
		while (c.moveToNext()) {
			IMChatMsgModel latest = getLatestMessage(c.getString(0), c.getString(1));
			// Sessions whose messages were all deleted are left out.
			if (latest != null) {
				list.add(latest);
			}
		}
		c.close();
		return list;
	}

	/**
	 * 从会话列表删除（peer和type为null时删除全部会话），消息保留并置为已读
	 */
	public static int deleteFriend(String peer, String type) {
		// With a null peer, type is ignored.
		if (peer == null) {
			markAllMessagesShown();
			return db().delete("im_sessions", null, null);
		}
		markMessagesRead(type, peer);
		// Returns how many session rows were removed; a later saveMessage for this peer adds the
		// session again.
		return db().delete("im_sessions", "FriendId=? AND ChatType=?", new String[] { peer, type });
	}

	/**
	 * Note the argument order: type comes before peer, unlike the other methods.
	 */
	public static void markMessagesRead(String type, String peer) {
		db().execSQL("UPDATE im_messages SET IsShow='1' WHERE IsShow='0' AND " + chatWhere(type), chatArgs(peer, type));
	}

	public static void markAllMessagesShown() {
		db().execSQL("UPDATE im_messages SET IsShow='1' WHERE IsShow='0'");
	}

	public static int countUnreadMessages() {
		return queryInt(db(), "SELECT COUNT(*) FROM im_messages WHERE IsShow='0'", null, 0);
	}

	public static int countUnreadForChat(String peer, String type) {
		return queryInt(db(), "SELECT COUNT(*) FROM im_messages WHERE IsShow='0' AND " + chatWhere(type),
				chatArgs(peer, type), 0);
	}

	private static void saveGroup(String groupId, String groupName, String type) {
		ContentValues values = new ContentValues();
		values.put("groupid", groupId);
		values.put("groupname", groupName);
		values.put("type", type);
		// The UNIQUE (groupid, type) constraint makes replace overwrite the name of an existing
		// group.
		db().replace("im_groups", null, values);
	}

	public static void saveGroups(List<IMGroupInfoModel> groups) {
		for (IMGroupInfoModel g : groups) {
			saveGroup(g.groupid, g.groupname, "1");
		}
	}

	public static void saveRooms(List<IMRoomInfoModel> rooms) {
		for (IMRoomInfoModel r : rooms) {
			saveGroup(r.roomid, r.roomname, "2");
		}
	}

	public static void clearGroups() {
		// Only groups are removed; rooms and all member rows stay.
		db().delete("im_groups", "type='1'", null);
	}

	public static List<IMGroupInfoModel> getGroupsByType(String type) {
		List<IMGroupInfoModel> list = new ArrayList<IMGroupInfoModel>();
		Cursor c = db().rawQuery("SELECT groupid, groupname FROM im_groups WHERE type=?", new String[] { type });
		while (c.moveToNext()) {
			IMGroupInfoModel g = new IMGroupInfoModel();
			g.groupid = c.getString(0);
			g.groupname = c.getString(1);
			g.type = type;
			list.add(g);
		}
		c.close();
		return list;
	}

	public static boolean hasGroup(String groupId, String type) {
		return queryInt(db(), "SELECT COUNT(*) FROM im_groups WHERE groupid=? AND type=?",
				new String[] { groupId, type }, 0) > 0;
	}

	public static void deleteGroup(String groupId, String type) {
		db().delete("im_groups", "groupid=? AND type=?", new String[] { groupId, type });
		// Members are removed too, so no orphan rows stay behind.
		db().delete("im_group_members", "groupid=? AND type=?", new String[] { groupId, type });
	}

	public static void saveGroupMembers(List<IMGroupMemberModel> members, String groupId, String type) {
		SQLiteDatabase database = db();
		database.beginTransaction();
		try {
			// Deleting and then inserting inside one transaction replaces the member list as a
			// whole; an empty list just clears it.
			database.delete("im_group_members", "groupid=? AND type=?", new String[] { groupId, type });
			for (IMGroupMemberModel m : members) {
				ContentValues values = new ContentValues();
				values.put("groupid", groupId);
				values.put("type", type);
				values.put("memberid", m.memberid);
				values.put("name", m.name);
				values.put("ismanager", m.ismanager);
				database.insert("im_group_members", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public static List<IMGroupMemberModel> getGroupMembers(String groupId, String type) {
		List<IMGroupMemberModel> list = new ArrayList<IMGroupMemberModel>();
		Cursor c = db().rawQuery("SELECT memberid, name, ismanager FROM im_group_members WHERE groupid=? AND type=?",
				new String[] { groupId, type });
		while (c.moveToNext()) {
			IMGroupMemberModel m = new IMGroupMemberModel();
			m.memberid = c.getString(0);
			m.name = c.getString(1);
			m.ismanager = c.getString(2);
			list.add(m);
		}
		c.close();
		return list;
	}

	public static void deleteGroupMember(String groupId, String memberId, String type) {
		db().delete("im_group_members", "groupid=? AND memberid=? AND type=?", new String[] { groupId, memberId, type });
	}

	/**
	 * 会话名称：单聊为人员姓名，群组/讨论组为其名称；未知时为""
	 */
	public static String getChatName(String id, String type) {
		if ("0".equals(type)) {
			// Single chats look up the person in the framework user table.
			return getUserDisplayName(id);
		}
		return queryString(db(), "SELECT groupname FROM im_groups WHERE groupid=? AND type=?", new String[] { id, type });
	}

	private static SQLiteDatabase userDb() {
		// This is the framework database, not the per-user IM file; MOA_User lives there.
		return DbHelper.getInstance().getWritableDatabase();
	}

	public static String getUserDisplayName(String sequenceId) {
		// Returns "" when the SequenceId is unknown.
		return queryString(userDb(), "SELECT DisplayName FROM MOA_User WHERE SequenceId=?", new String[] { sequenceId });
	}

	public static String getUserGuid(String sequenceId) {
		return queryString(userDb(), "SELECT UserGuid FROM MOA_User WHERE SequenceId=?", new String[] { sequenceId });
	}

	public static String getSequenceId(String userGuid) {
		// Reverse of getUserGuid; returns "" when no user has that UserGuid.
		return queryString(userDb(), "SELECT SequenceId FROM MOA_User WHERE UserGuid=?", new String[] { userGuid });
	}
}
