/*
 * Serializable pair of a target step guid and its handler.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 待办处理去向步骤及处理人
 */
public class MOADealTargetActivityModel implements Serializable {
    public String ActivityGuid;
    public String HandlePerson;
}
