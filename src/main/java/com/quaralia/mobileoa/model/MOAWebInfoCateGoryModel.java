/*
 * Serializable info category; ParentCategoryGuid links it to a parent category, and
 * IsTongzhiGongGao is a string flag.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 信息栏目
 */
public class MOAWebInfoCateGoryModel implements Serializable {
    public String CategoryGuid;
    public String CategoryName;
    public String ParentCategoryGuid;
    public String IsTongzhiGongGao;
}
