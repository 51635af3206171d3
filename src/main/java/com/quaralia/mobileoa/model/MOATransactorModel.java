/*
 * Serializable transactor holder whose two strings start empty instead of null.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 处理人列表，多个值以";"分隔
 */
public class MOATransactorModel implements Serializable {
    public String UserGuid = "";
    public String UserName = "";
}
