/*
 * Asks the server to remove one attachment from a drafted document. execute sends the config user
 * GUID, messageItemGuid and materialInstanceGuid to Workflow_DeleteAttach_V6 through
 * AvatarUrlBuilder.callService and returns that call's result unchanged.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 删除拟文附件
 *
 */
public class DeleteAttachTask extends MessageDispatcher {
    /*
		 * 获取参数模型
		 */
    public String messageItemGuid;
    /**
     * Together with messageItemGuid this picks the attachment to delete; both must be set before
     * execute, or they go out as JSON null.
     */
    public String materialInstanceGuid;

    public DeleteAttachTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("MessageItemGuid", messageItemGuid);
        object.addProperty("MaterialInstanceGuid", materialInstanceGuid);
        return AvatarUrlBuilder.callService(object, "Workflow_DeleteAttach_V6");
    }
}
