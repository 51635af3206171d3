/*
 * Serializable net-disk folder: an id and a name, both public strings.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 网盘文件夹
 */
public class MOANetDiskFolderInfoModel implements Serializable {
    public String FolderID;
    public String FolderName;
}
