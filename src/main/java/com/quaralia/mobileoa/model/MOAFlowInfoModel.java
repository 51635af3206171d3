/*
 * Serializable record of one flow tracking step; four public strings and no logic.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 流程跟踪记录
 */
public class MOAFlowInfoModel implements Serializable {
    public String ActivityName;
    public String HandleUserName;
    public String HandleDateTime;
    public String Opinion;
}
