/*
 * Group row; IMDatabase reads and writes it in im_groups.
 */
package com.quaralia.mobileim.model;

/**
 * 群组或讨论组（讨论组时groupid为讨论组ID）
 */
public class IMGroupInfoModel {
	public String groupid;
	public String groupname;
	// 1：群组；2：讨论组
	public String type;
}
