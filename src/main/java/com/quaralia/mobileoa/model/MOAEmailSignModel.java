/*
 * Serializable record of one email sign-off; five public strings, and only isSelect has a default,
 * the string "0".
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 邮件签收信息
 */
public class MOAEmailSignModel implements Serializable {
    public String SignUserGuid;
    public String SignUserDispName;
    public String DeptName;
    public String SignDate;
    public String isSelect = "0";
}
