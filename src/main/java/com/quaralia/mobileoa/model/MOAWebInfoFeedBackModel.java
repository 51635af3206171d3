/*
 * Serializable info comment: user guid, display name, content and time, all strings.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 信息评论
 */
public class MOAWebInfoFeedBackModel implements Serializable {
    public String UserGuid;
    public String DispName;
    public String FeedBackContent;
    public String BackTime;
}
