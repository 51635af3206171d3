package com.quaralia.frame.core.download;

/**
 * 下载进度监听，在主线程中调用
 */
public interface DownloadListener {
	void onStart(long taskId, int fileLength);

	void onPercent(long taskId, int completeSize, int fileSize);

	void onPause(long taskId);

	void onFinish(long taskId, String savePath);

	void onError(long taskId, String msg);
}
