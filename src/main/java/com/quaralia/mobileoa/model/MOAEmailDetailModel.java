/*
 * Serializable mail detail. Field names follow the server keys, and the recipient fields hold
 * display-name lists as single strings.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;
import java.util.List;

/**
 * 邮件详情
 */
public class MOAEmailDetailModel implements Serializable {
    public String Subject;
    public String FROMDISPNAME;
    public String FromUserGuid;
    public String ToUserDispNameList;
    public String ChaoSongUserDispNameList;
    public String SecretUserDispNameList;
    public String SENDTIME;
    public String MailContent;
    /**
     * A string flag, not a boolean.
     */
    public String NeedTaskMonitor;
    /**
     * 附件列表，没有附件时为null
     */
    public List<MOAEmailAttachModel> attachList;
}
