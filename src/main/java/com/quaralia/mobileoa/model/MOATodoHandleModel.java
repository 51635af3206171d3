package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 待办/已办列表项
 */
public class MOATodoHandleModel implements Serializable {
    /**
     * CanHanle is a text flag; it is not parsed here.
     */
    public String MessageItemGuid;
    public String Title;
    public String FromDispName;
    public String GenerateDate;
    public String CanHanle;
}
