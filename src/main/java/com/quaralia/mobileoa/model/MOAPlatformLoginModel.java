/*
 * Serializable platform-login reply; five public strings, including the business web service
 * address and mqttServer.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 中间平台登录返回信息
 */
public class MOAPlatformLoginModel implements Serializable {
    public String Status;
    public String Description;
    public String BusinessWebServiceUrl;
    public String needHandwrite;
    public String mqttServer;
}
