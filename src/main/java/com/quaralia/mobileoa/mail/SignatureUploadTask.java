/*
 * Changes a user's password through User_ChangePassword_V6. Unlike the other requests here, it
 * sends no stored user guid.
 */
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
    public String loginId;
    /**
     * 新密码（已编码）
     */
    public String newPassword;
    /**
     * 旧密码（已编码）
     */
    public String oldPassword;

    public SignatureUploadTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        // The account is named only by loginId, sent as LoginID together with both password
        // fields, so all three must be set first.
        JsonObject object = new JsonObject();
        object.addProperty("LoginID", loginId);
        object.addProperty("NewPassword", newPassword);
        object.addProperty("OldPassword", oldPassword);
        return AvatarUrlBuilder.callService(object, "User_ChangePassword_V6");
    }
}
