/*
 * Serializable mail list row. Field names match the server keys as spelled, and the flags are
 * strings.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 邮件列表项
 */
public class MOAEmaiListlModel implements Serializable {
    public String MAILGUID;
    public String Subject;
    public String FROMDISPNAME;
    public String SENDTIME;
    public String HasAttach;
    public String haveread;
    public String IsAllSign;
}
