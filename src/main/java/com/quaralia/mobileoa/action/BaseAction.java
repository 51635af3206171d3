/*
 * Abstract base for business actions that keeps the MOABaseActivity that started them in a
 * protected field for subclasses.
 */
package com.quaralia.mobileoa.action;

import com.quaralia.mobileoa.actys.MOABaseActivity;

/**
 * 业务操作基类，持有发起操作的页面
 */
public abstract class BaseAction {

    protected MOABaseActivity activity;

    public BaseAction(MOABaseActivity activity) {
        this.activity = activity;
    }
}
