package com.quaralia.frame.core.file;

/**
 * 附件库中选中的本地文件
 */
public class AttachFileModel {
	public String filePath;
}
