/*
 * Plain mutable record; every field is a String and starts null.
 */
package com.quaralia.mobileim.model;

/**
 * 服务器返回的离线消息
 */
public class IMOffLineMsgModel {
	public String id;
	public String content;
	public String sendtime;
	public String filesize;
	public String sender;
	public String groupid;
	public String roomid;
}
