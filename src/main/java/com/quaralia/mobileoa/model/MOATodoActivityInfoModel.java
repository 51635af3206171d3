package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 待办当前步骤
 */
public class MOATodoActivityInfoModel implements Serializable {
    /**
     * SplitType and CanPDFSign are text flags, not booleans.
     */
    public String ActivityDispName;
    public String ActivityGuid;
    public String ActivityName;
    public String SplitType;
    public String CanPDFSign;
}
