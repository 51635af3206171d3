/*
 * Serializable record of one email feedback entry; four public string fields and no logic.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 邮件反馈
 */
public class MOAEmailFeedBackModel implements Serializable {
    public String UserGuid;
    public String DISPNAME;
    public String Content;
    public String BackTime;
}
