/*
 * Runs a BaseTask that asks the server for the latest version, then in the task callback compares
 * it with the version name from ChatNotifyHelper. Any string mismatch, whether the server version
 * is newer or older, opens a download prompt; equality runs the caller's callback instead.
 */
package com.quaralia.frame.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;

/**
 * 软件更新检查：向服务取最新版本（App_GetVersion_V6，应答 UserArea.VersionName 与 DownloadUrl），
 * 与本机版本不同时提示下载，相同时调用 callback。
 */
public class UpdateChecker {

	public interface UpdateCallback {
		void deal();
	}

	public static void checkUpdate(final Activity activity, final UpdateCallback callback) {
		BaseTask task = new BaseTask() {
			@Override
			public Object execute() {
				JsonObject body = new JsonObject();
				body.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
				return AvatarUrlBuilder.callService(body, "App_GetVersion_V6");
			}
		};
		task.callback = new BaseTask.RequestCallback() {
			@Override
			public void refresh(Object result) {
				// A failed result is handled by checkResult and stops here; the caller's callback
				// is not run.
				if (!AvatarUrlBuilder.checkResult(result, true, activity)) {
					return;
				}
				JsonObject userArea = ((JsonObject) result).getAsJsonObject("UserArea");
				String versionName = userArea.get("VersionName").getAsString();
				final String downloadUrl = userArea.get("DownloadUrl").getAsString();
				// Exact match only: "3.1" against "3.1.0" counts as different and shows the
				// prompt.
				if (versionName.equals(ChatNotifyHelper.getVersionName(activity))) {
					callback.deal();
					return;
				}
				// When the dialog is shown, callback.deal is never called, whichever button is
				// pressed.
				new AlertDialog.Builder(activity).setTitle("软件更新")
						.setMessage("发现新版本V" + versionName + "，是否下载？")
						.setPositiveButton("下载", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Hands the download URL to any app that can view it.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
							}
						}).setNegativeButton("取消", null).show();
			}
		};
		task.start();
	}
}
