/*
 * Serializable holder for one app module's settings; its fields are read directly.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 应用模块配置
 */
public class MOAAppConfigModel implements Serializable {
    public String moduleId;
    public String moduleName;
    public String imageUrl;
    public String className;
    /**
     * Defaults to "1" when not set.
     */
    public String configValue = "1";
    public String tips;
}
