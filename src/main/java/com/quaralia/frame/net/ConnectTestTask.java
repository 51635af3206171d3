/*
 * Checks reachability: set url before the task runs; any non-null GET result counts as success.
 */
package com.quaralia.frame.net;

import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.task.BaseTask;

/**
 * 测试平台地址能否连通：能取到 url 的应答时返回 "Success"，否则返回 "Failure"。
 */
public class ConnectTestTask extends BaseTask {
	public String url;

	@Override
	public Object execute() {
		return HttpUtil.doGet(url) != null ? "Success" : "Failure";
	}
}
