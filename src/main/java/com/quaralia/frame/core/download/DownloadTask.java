package com.quaralia.frame.core.download;

/**
 * 下载任务；status 0 为新建，4 为已完成
 */
public class DownloadTask {
	public long taskId;
	public String fileName;
	public String url;
	public String category;
	public int status;
	public String saveDir;
	public String savePath;
	public String fileSize;
	public String fileType;
}
