/*
 * Serializable system message record; six public strings, holding both an info guid and a mail
 * guid, and no logic.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 系统消息提醒
 */
public class MOAMessageInfoModel implements Serializable {
    public String InfoGuid;
    public String MailGuid;
    public String Subject;
    public String Content;
    public String DisplayName;
    public String FeedBackTime;
}
