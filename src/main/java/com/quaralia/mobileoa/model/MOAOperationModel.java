package com.quaralia.mobileoa.model;

import java.io.Serializable;
import java.util.List;

/**
 * 待办操作
 */
public class MOAOperationModel implements Serializable {
    /**
     * The flag fields are Strings. TargetActivityList stays null until it is assigned.
     */
    public String OperationGuid;
    public String OperationName;
    public String Is_RequireOpinion;
    public String Is_ShowOperationPage;
    public String DefaultOpinion;
    public String IsSongPY;
    public String PYNeedUsers;
    public String OperationType;
    public List<MOATargetActivityInfoModel> TargetActivityList;
}
