/*
 * Interprets one service reply for a BaseActivity. A null reply counts as no response; otherwise
 * ReturnInfo and BusinessInfo are checked in that order, and handle() stops at the first failure.
 * At most one callback runs or one toast appears per call.
 */
package com.quaralia.frame.action;

import com.google.gson.JsonObject;
import com.quaralia.frame.core.app.BaseActivity;
import com.quaralia.frame.core.controls.ToastUtils;

/**
 * 服务应答处理：依次检查 ReturnInfo.Code 与 BusinessInfo.Code（"1" 为成功），
 * 成功时调用 DealCallback，否则调用对应的错误回调；没有回调时以提示代替。
 * 第 5 个参数处理没有应答（网络失败），第 6 个参数处理服务器失败。
 */
public class JsonResultHandler {

	public interface DealCallback {
		void deal();
	}

	public interface ErrorCallback {
		void deal(String message);
	}

	/**
	 * Callback is the common parent of the marker interfaces below; the constructor takes plain
	 * Callback for the network and server cases, so any of them fits there.
	 */
	public interface Callback {
		void deal();
	}

	public interface NetworkErrorCallback extends Callback {
	}

	public interface ServerErrorCallback extends Callback {
	}

	public interface CancelCallback extends Callback {
	}

	public interface FinishCallback extends Callback {
	}

	public interface DismissCallback extends Callback {
	}

	private BaseActivity activity;
	private JsonObject json;
	private DealCallback dealCallback;
	private ErrorCallback errorCallback;
	private Callback networkErrorCallback;
	private Callback serverErrorCallback;

	public JsonResultHandler(BaseActivity activity, JsonObject json,
			DealCallback dealCallback, ErrorCallback errorCallback,
			Callback networkErrorCallback, Callback serverErrorCallback) {
		this.activity = activity;
		this.json = json;
		this.dealCallback = dealCallback;
		this.errorCallback = errorCallback;
		this.networkErrorCallback = networkErrorCallback;
		this.serverErrorCallback = serverErrorCallback;
	}

	public void handle() {
		if (json == null) {
			if (networkErrorCallback != null) {
				networkErrorCallback.deal();
			} else {
				ToastUtils.show(activity, "网络请求超时");
			}
			return;
		}
		JsonObject returnInfo = json.getAsJsonObject("ReturnInfo");
		// Only the exact string "1" passes; any other code, such as "0", takes the server-failure
		// branch.
		if (!"1".equals(returnInfo.get("Code").getAsString())) {
			if (serverErrorCallback != null) {
				serverErrorCallback.deal();
			} else {
				String description = getDescription(returnInfo);
				// An empty or missing Description falls back to a fixed server-failure message.
				ToastUtils.show(activity, description.length() > 0 ? description : "服务器请求失败");
			}
			return;
		}
		JsonObject businessInfo = json.getAsJsonObject("BusinessInfo");
		if (!"1".equals(businessInfo.get("Code").getAsString())) {
			// Unlike the server branch, the description is shown even when empty, and it is what
			// errorCallback receives.
			String description = getDescription(businessInfo);
			if (errorCallback != null) {
				errorCallback.deal(description);
			} else {
				ToastUtils.show(activity, description);
			}
			return;
		}
		// On success with no dealCallback nothing happens, not even a toast.
		if (dealCallback != null) {
			dealCallback.deal();
		}
	}

	/**
	 * A missing Description yields an empty string rather than null, so callers can test length()
	 * directly.
	 */
	private static String getDescription(JsonObject info) {
		return info.has("Description") ? info.get("Description").getAsString() : "";
	}
}
