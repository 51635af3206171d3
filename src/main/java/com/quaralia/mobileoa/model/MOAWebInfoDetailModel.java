/*
 * Serializable info detail: four strings for the header and body, plus attachList of
 * MOAWebInfolAttachModel, which stays null until assigned.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;
import java.util.List;

/**
 * 信息详情
 */
public class MOAWebInfoDetailModel implements Serializable {
    public String title;
    public String postUserName;
    public String infoDate;
    public String content;
    public List<MOAWebInfolAttachModel> attachList;
}
