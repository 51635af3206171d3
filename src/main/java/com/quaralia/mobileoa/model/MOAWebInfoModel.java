/*
 * Serializable info list row of seven public strings, so IsRead, FeedBackCount and HasAttach hold
 * text rather than numbers or booleans.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 信息列表项
 */
public class MOAWebInfoModel implements Serializable {
    public String InfoGuid;
    public String txtTitle;
    public String PostDate;
    public String PostUserName;
    public String IsRead;
    public String FeedBackCount;
    public String HasAttach;
}
