package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 待办操作的去向步骤
 */
public class MOATargetActivityInfoModel implements Serializable {
    /**
     * Both transactor fields start null, unlike the "" defaults inside MOATransactorModel.
     */
    public String ActivityGuid;
    public String ActivityName;
    public String Is_TargetTransactor_Editable;
    public String TransactorAllowMaxCount;
    public String Is_ShowSelectUser;
    public MOATransactorModel DefaultTransactorList;
    public MOATransactorModel TransactorFilterList;
}
