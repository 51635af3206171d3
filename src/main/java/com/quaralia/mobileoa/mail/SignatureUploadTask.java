package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 修改密码
 */
public class SignatureUploadTask extends MessageDispatcher {
    /**
     * 登录名
     */
    public String userGuid;
    /**
     * 新密码（已编码）
     */
    public String signature;
    /**
     * 旧密码（已编码）
     */
    public String handSignature;

    public SignatureUploadTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("LoginID", userGuid);
        object.addProperty("NewPassword", signature);
        object.addProperty("OldPassword", handSignature);
        return AvatarUrlBuilder.callService(object, "User_ChangePassword_V6");
    }
}
