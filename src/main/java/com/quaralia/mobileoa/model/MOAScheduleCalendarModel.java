/*
 * Serializable calendar day cell: dayofmonth, chineseDay and four is/has flags, all kept as
 * strings.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 日程日历中的一天
 */
public class MOAScheduleCalendarModel implements Serializable {
    public String dayofmonth;
    public String chineseDay;
    public String hasSchedule;
    public String isShowMonth;
    public String isSelected;
    public String isToday;
}
