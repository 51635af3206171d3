package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 分页获取待办列表
 */
public class TodoSignTask extends MessageDispatcher {
    /**
     * 页码
     */
    public String operationCode;
    /**
     * 类别：fw、sw、sp，空为全部
     */
    public String instanceGuid;
    /**
     * 搜索关键字
     */
    public String opinion;
    public String attachPath;
    /**
     * 每页条数
     */
    public String sendType;

    public TodoSignTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("KeyWord", opinion);
        object.addProperty("Type", instanceGuid);
        object.addProperty("CurrentPageIndex", operationCode);
        object.addProperty("PageSize", sendType);
        return AvatarUrlBuilder.callService(object, "Handle_GetWaitHandleList_V6");
    }
}
