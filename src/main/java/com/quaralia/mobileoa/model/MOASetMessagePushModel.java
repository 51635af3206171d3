/*
 * Serializable push settings: four public switches that all start enabled, each read back
 * unchanged through its own is...Enable getter.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 消息推送设置
 */
public class MOASetMessagePushModel implements Serializable {
    public boolean notify = true;
    public boolean sound = true;
    public boolean vibrate = true;
    public boolean microBack = true;

    public boolean isNotifhyEnable() {
        return notify;
    }

    public boolean isSoundEnable() {
        return sound;
    }

    public boolean isVibaEnable() {
        return vibrate;
    }

    public boolean isMicroBackEnable() {
        return microBack;
    }
}
