package com.quaralia.frame.core.task;

/**
 * 带任务编号的后台任务：结果在主线程中交给 listener.refresh(what, result)。
 */
public abstract class MessageDispatcher extends BaseTask {

	/**
	 * 任务结果监听，taskId 为构造时传入的编号
	 */
	public interface MessageListener {
		void refresh(int taskId, Object result);
	}

	private int what;
	private MessageListener listener;

	public MessageDispatcher(int what, MessageListener listener) {
		this.what = what;
		this.listener = listener;
	}

	@Override
	protected void onResult(Object result) {
		if (listener != null) {
			listener.refresh(what, result);
		}
	}
}
