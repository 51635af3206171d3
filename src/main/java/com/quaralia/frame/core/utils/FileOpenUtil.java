/*
 * Launches a view intent so another installed app opens the file, typed by its extension.
 */
package com.quaralia.frame.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 用系统中能打开该类型的应用打开文件
 */
public class FileOpenUtil {

	public static void openFile(Context context, File file) {
		String name = file.getName();
		// With no dot, index -1 plus 1 is 0, so the whole name is used; "a.PDF" yields "pdf".
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), mimeType == null ? "*/*" : mimeType);
		context.startActivity(intent);
	}
}
