/*
 * Serializable mail attachment. The size and big-file flag are held as strings.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 邮件附件
 */
public class MOAEmailAttachModel implements Serializable {
    public String AttachGuid;
    public String ATTACHFILENAME;
    public String AttachLength;
    public String DownLoadUrl;
    public String isBigFile;
}
