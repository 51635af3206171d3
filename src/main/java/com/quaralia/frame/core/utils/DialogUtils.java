package com.quaralia.frame.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框
 */
public class DialogUtils {

	public static void showConfirmDialog(Context context, String title, String message,
			boolean cancelable, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(cancelable).setPositiveButton("确定", okListener)
				.setNegativeButton("取消", cancelListener).show();
	}
}
