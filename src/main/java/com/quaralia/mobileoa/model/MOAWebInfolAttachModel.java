/*
 * Serializable attachment of an info item; four public strings, its length included.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 信息附件
 */
public class MOAWebInfolAttachModel implements Serializable {
    public String AttachGuid;
    public String AttachFileName;
    public String DownLoadUrl;
    public String AttachLength;
}
