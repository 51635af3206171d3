/*
 * Serializable person record of twenty-two public strings covering ids, names, phones, address,
 * photo and ordering fields, with no logic; even OrderNumber and SequenceId are strings.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 人员
 */
public class MOAUserModel implements Serializable {
    public String UserGuid;
    public String LoginID;
    public String DisplayName;
    public String OUGuid;
    public String OrderNumber;
    public String Title;
    public String TelephoneOffice;
    public String TelephoneHome;
    public String Mobile;
    public String Email;
    public String Sex;
    public String Fax;
    public String PostalAddress;
    public String PostalCode;
    public String PhotoUrl;
    public String Description;
    public String ShortMobile;
    public String QQNumber;
    public String NTXExtNumber;
    public String NamePYShou;
    public String SequenceId;
    public String Mark;
}
