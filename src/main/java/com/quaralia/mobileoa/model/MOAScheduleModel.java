/*
 * Serializable schedule entry of ten public strings; only ScheduleGuid has an initializer (an
 * empty string), while the other nine start null.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 日程
 */
public class MOAScheduleModel implements Serializable {
    public String ScheduleGuid = "";
    public String Subject;
    public String Location;
    public String FromDateTime;
    public String ToDateTime;
    public String ActivityDescription;
    public String Importance;
    public String IFNotice;
    public String SendTime;
    public String TXMobile;
}
