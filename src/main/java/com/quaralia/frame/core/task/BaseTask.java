package com.quaralia.frame.core.task;

import android.os.Handler;
import android.os.Looper;

/**
 * 后台任务：start() 在工作线程中运行 execute()，再把结果交回主线程的 callback。
 */
public abstract class BaseTask {

	/**
	 * 任务结果回调，在主线程中调用
	 */
	public interface RequestCallback {
		void refresh(Object result);
	}

	public RequestCallback callback;

	/**
	 * 启动任务
	 */
	public void start() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object result = execute();
				handler.post(new Runnable() {
					@Override
					public void run() {
						onResult(result);
					}
				});
			}
		}).start();
	}

	/**
	 * 任务的具体工作，在工作线程中运行
	 */
	public abstract Object execute();

	/**
	 * 主线程中交付结果；没有设置 callback 时结果被丢弃
	 */
	protected void onResult(Object result) {
		if (callback != null) {
			callback.refresh(result);
		}
	}
}
