/*
 * Serializable wrapper, so the whole list of module configs can be stored as one object.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;
import java.util.List;

/**
 * 常用应用（缓存）
 */
public class MOACommonAppModel implements Serializable {
    public List<MOAAppConfigModel> appList;
}
