/*
 * Serializable attachment record of six public strings, so AttachLength and isBigFile hold text
 * rather than numbers or booleans.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 待办材料（附件）
 */
public class MOAMaterialInfoModel implements Serializable {
    public String MaterialInstanceGuid;
    public String MaterialInstanceName;
    public String MaterialType;
    public String DownLoadUrl;
    public String AttachLength;
    public String isBigFile;
}
