package com.quaralia.frame.core.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载：每个任务在后台线程中把 url 保存到 saveDir/fileName。
 * 任务的事件交给加入任务时 setListener 设置的监听；没有设置时交给 register 注册的监听（unregister 移除），都在主线程中调用。
 */
public class DownloadManager {
	private static DownloadManager instance;

	private DownloadListener listener;
	private List<DownloadListener> registeredListeners = new ArrayList<DownloadListener>();
	private long lastTaskId = System.currentTimeMillis();
	private Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void register(DownloadListener listener) {
		registeredListeners.add(listener);
	}

	public void unregister(DownloadListener listener) {
		registeredListeners.remove(listener);
	}

	/**
	 * 加入任务并分配 taskId；startNow 为 true 时立即开始下载
	 */
	public synchronized void addTask(final DownloadTask task, boolean startNow) {
		task.taskId = ++lastTaskId;
		final List<DownloadListener> targets = new ArrayList<DownloadListener>(registeredListeners);
		if (listener != null) {
			targets.clear();
			targets.add(listener);
		}
		if (startNow) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(task, targets);
				}
			}).start();
		}
	}

	private void download(final DownloadTask task, final List<DownloadListener> targets) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(task.url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			final int fileLength = conn.getContentLength();
			post(new Runnable() {
				@Override
				public void run() {
					for (DownloadListener l : targets) {
						l.onStart(task.taskId, fileLength);
					}
				}
			});
			new File(task.saveDir).mkdirs();
			File file = new File(task.saveDir, task.fileName);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			int completeSize = 0;
			int lastPercent = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				completeSize += len;
				if (fileLength > 0 && completeSize * 100L / fileLength > lastPercent) {
					lastPercent = (int) (completeSize * 100L / fileLength);
					final int size = completeSize;
					post(new Runnable() {
						@Override
						public void run() {
							for (DownloadListener l : targets) {
								l.onPercent(task.taskId, size, fileLength);
							}
						}
					});
				}
			}
			out.close();
			in.close();
			task.savePath = file.getPath();
			task.status = 4;
			post(new Runnable() {
				@Override
				public void run() {
					for (DownloadListener l : targets) {
						l.onFinish(task.taskId, task.savePath);
					}
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
			post(new Runnable() {
				@Override
				public void run() {
					for (DownloadListener l : targets) {
						l.onError(task.taskId, e.getMessage());
					}
				}
			});
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void post(Runnable runnable) {
		handler.post(runnable);
	}
}
