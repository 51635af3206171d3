/*
 * Copies the identity fields from a UserLogin_V6 reply into ConfigManager, under the same keys
 * AvatarUrlBuilder.logout removes.
 */
package com.quaralia.mobileoa.action;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.security.Encryptor;
import com.google.gson.JsonObject;

/**
 * 登录成功后保存登录信息
 */
public class UserLoginAction {

    /**
     * @param result   UserLogin_V6的返回结果
     * @param loginId  输入的登录名，为null时取返回结果中的登录名
     * @param password 输入的密码，为null时不修改保存的密码
     */
    public static void login(Object result, String loginId, String password) {
        // Expects UserArea to hold UserGuid, OUGuid, DisplayName, SequenceId, and LoginID when
        // loginId is null; a missing field throws partway, leaving only the keys written before it
        // saved.
        JsonObject userArea = ((JsonObject) result).getAsJsonObject("UserArea");
        ConfigManager.setConfigValue("MOA_KEY_UserGuid", userArea.get("UserGuid").getAsString());
        ConfigManager.setConfigValue("MOA_KEY_LoginId",
                loginId != null ? loginId : userArea.get("LoginID").getAsString());
        ConfigManager.setConfigValue("MOA_KEY_OUGuid", userArea.get("OUGuid").getAsString());
        ConfigManager.setConfigValue("MOA_KEY_DisplayName", userArea.get("DisplayName").getAsString());
        // IMUserHelper.getCurrentUserId reads this value back as the IM user id.
        ConfigManager.setConfigValue("MOAConfigKeys_SequenceId", userArea.get("SequenceId").getAsString());
        if (password != null) {
            // 保存加密后的密码，再次登录时直接发送
            ConfigManager.setConfigValue("MOA_KEY_Password", Encryptor.encrypt(password));
        }
    }
}
