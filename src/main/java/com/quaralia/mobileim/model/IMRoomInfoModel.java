/*
 * Room id and name, stored by IMDatabase.saveRooms as type 2.
 */
package com.quaralia.mobileim.model;

/**
 * 讨论组
 */
public class IMRoomInfoModel {
	public String roomid;
	public String roomname;
}
