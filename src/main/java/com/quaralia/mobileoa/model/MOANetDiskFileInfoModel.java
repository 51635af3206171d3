/*
 * Serializable net-disk entry; IsFolder and FileLength are strings like the other four fields.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 网盘文件
 */
public class MOANetDiskFileInfoModel implements Serializable {
    public String Guid;
    public String Name;
    public String IsFolder;
    public String FileLength;
    public String UpLoadDate;
    public String DownLoadUrl;
}
