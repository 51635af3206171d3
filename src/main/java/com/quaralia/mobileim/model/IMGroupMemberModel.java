/*
 * Member row; IMDatabase stores it with the group id and type.
 */
package com.quaralia.mobileim.model;

/**
 * 群组/讨论组成员
 */
public class IMGroupMemberModel {
	public String memberid;
	public String name;
	// 1：管理员
	public String ismanager;
}
