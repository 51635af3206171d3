package com.quaralia.frame.core.file;

import com.quaralia.frame.core.app.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 读取文本文件（UTF-8），文件不存在或读取失败时返回 null
	 */
	public static String readText(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		try {
			return readText(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读出流中的全部文本（UTF-8），读完关闭流
	 */
	public static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * 字节数格式化，如 512B、1.50KB、2.00MB
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * 文件或目录（含子目录）的大小，单位 KB
	 */
	public static long getFileSize(File file) {
		return getLength(file) / 1024;
	}

	private static long getLength(File file) {
		if (file.isDirectory()) {
			long length = 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					length += getLength(child);
				}
			}
			return length;
		}
		return file.length();
	}

	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	public static void createDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 应用存储目录下指定文件的路径
	 */
	public static String getStoragePath(String fileName) {
		return AppUtil.getStoragePath() + File.separator + fileName;
	}
}
