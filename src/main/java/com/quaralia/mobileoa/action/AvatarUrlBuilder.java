/*
 * Central entry point for the office service: it builds interface URLs from the configured
 * MOA_Interface_Address, posts JSON with a ValidateData token, and judges replies by two code
 * fields. callService returns null on any failure, and checkResult treats that null as a network
 * timeout, so the two are used as a pair. Avatar and app icon URLs are derived from the same
 * configured addresses. logout removes the same config keys UserLoginAction stores, stops the
 * message service, and hands control to the login page through redirectToLogin.
 */
package com.quaralia.mobileoa.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.security.Encryptor;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Collections;

/**
 * 移动办公服务调用入口：接口地址、调用、结果检查、头像和应用图标地址、登录状态
 */
public class AvatarUrlBuilder {

    /**
     * 登录页面
     */
    private static final String LOGIN_ACTIVITY = "com.quaralia.mobileoa.actys.MOALoginActivity";

    private static final String MQTT_SERVICE = "com.quaralia.frame.service.FrmMqttService";

    /**
     * 调用JSON接口：POST {MOA_Interface_Address}/{method}，请求体为body
     *
     * @return 服务端返回的JSON，网络或解析失败时为null
     */
    public static JsonObject callService(JsonObject body, String method) {
        try {
            // The encrypted guid goes into the query string, so it is URL-encoded as UTF-8; the
            // JSON body is sent as-is with a JSON content type.
            String reply = HttpUtil.doPost(getServiceUrl(method) + "?ValidateData="
                    + URLEncoder.encode(getValidateData(), "UTF-8"),
                    Collections.singletonMap("Content-Type", "application/json; charset=utf-8"),
                    body.toString());
            // Any exception, whether encoding, network, or a reply that is not a JSON object, ends
            // in the catch and yields null, the same as a null reply.
            return reply == null ? null : new JsonParser().parse(reply).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getServiceUrl(String method) {
        // The configured address is used as-is, so a trailing '/' in it would produce '//' before
        // method.
        return ConfigManager.getConfigValue("MOA_Interface_Address") + "/" + method;
    }

    /**
     * 接口校验数据：当前用户guid加密后的值
     */
    public static String getValidateData() {
        return Encryptor.encrypt(MOABaseInfo.getUserGuid());
    }

    /**
     * 是否以已保存的账号登录（登录成功后保存了登录名和密码，退出或重新登录时清除）
     */
    public static boolean isSpecifiedUserLogin() {
        // Both the login id and the stored password must be non-empty; redirectToLogin removes the
        // password, so this returns false afterwards.
        return !TextUtils.isEmpty(MOABaseInfo.getUserLoginId())
                && !TextUtils.isEmpty(MOABaseInfo.getUserPassword());
    }

    /**
     * 检查接口返回：ReturnInfo.Code与BusinessInfo.Code都为"1"时成功，失败时按showMsg提示原因
     */
    public static boolean checkResult(Object result, boolean showMsg, Context context) {
        String message;
        if (result == null) {
            message = "网络请求超时";
        } else {
            // A non-null result must be a JsonObject whose ReturnInfo and BusinessInfo both carry
            // Code; otherwise the cast or field access throws rather than returning false.
            JsonObject json = (JsonObject) result;
            JsonObject returnInfo = json.getAsJsonObject("ReturnInfo");
            JsonObject businessInfo = json.getAsJsonObject("BusinessInfo");
            // ReturnInfo is checked first, so when both fail only its Description is shown;
            // ReturnInfo.Code "1" with BusinessInfo.Code "0" shows BusinessInfo.Description.
            if (!"1".equals(returnInfo.get("Code").getAsString())) {
                message = returnInfo.get("Description").getAsString();
            } else if (!"1".equals(businessInfo.get("Code").getAsString())) {
                message = businessInfo.get("Description").getAsString();
            } else {
                return true;
            }
        }
        // With showMsg false the failure is silent and context goes unused; ContactAction.sync
        // calls it this way.
        if (showMsg) {
            ToastUtils.show(context, message);
        }
        return false;
    }

    /**
     * 当前用户头像地址
     */
    public static String getAvatarUrl() {
        return getAvatarUrl(MOABaseInfo.getUserGuid());
    }

    public static String getAvatarUrl(String userGuid) {
        // userGuid is appended without URL encoding.
        return getServiceUrl("GetUserPhoto_V6") + "?UserGuid=" + userGuid;
    }

    /**
     * 参数为空时返回OA接口服务地址（相对下载地址以它为前缀），否则返回该用户的头像地址
     */
    public static String buildUrl(String userGuid) {
        // A null or empty guid gives the service base, {OA address}/OAWebService; any other value
        // gives the photo URL.
        if (TextUtils.isEmpty(userGuid)) {
            return MOABaseInfo.getOAInterfaceURL() + "/OAWebService";
        }
        return getAvatarUrl(userGuid);
    }

    /**
     * 应用图标地址：完整地址直接使用，相对地址加上OA地址
     */
    public static String getAppIconUrl(String imageUrl) {
        // Null, empty and absolute http or https URLs are returned unchanged.
        if (TextUtils.isEmpty(imageUrl) || imageUrl.startsWith("http://")
                || imageUrl.startsWith("https://")) {
            return imageUrl;
        }
        // A '/' is added only when missing: "img/a.png" and "/img/a.png" both give {OA
        // address}/img/a.png.
        return MOABaseInfo.getOAInterfaceURL() + (imageUrl.startsWith("/") ? "" : "/") + imageUrl;
    }

    /**
     * 退出当前账号：清除登录信息，停止消息服务，回到登录页
     */
    public static void logout(Activity activity) {
        // Removes every identity value UserLoginAction.login stores, including SequenceId, which
        // IMUserHelper.getCurrentUserId reads as the IM user id.
        ConfigManager.removeConfigValue("MOA_KEY_UserGuid");
        ConfigManager.removeConfigValue("MOA_KEY_LoginId");
        ConfigManager.removeConfigValue("MOA_KEY_OUGuid");
        ConfigManager.removeConfigValue("MOA_KEY_DisplayName");
        ConfigManager.removeConfigValue("MOA_KEY_Password");
        ConfigManager.removeConfigValue("MOAConfigKeys_SequenceId");
        // 停止消息服务FrmMqttService（按类名，网关不依赖即时通讯模块）
        Intent service = new Intent();
        service.setClassName(activity, MQTT_SERVICE);
        activity.stopService(service);
        ChatNotifyHelper.clearAllNotifications(activity);
        redirectToLogin(activity);
    }

    /**
     * 打开登录页并关闭当前页面；保存的密码作废，登录页以输入的账号密码登录
     */
    public static void redirectToLogin(Activity activity) {
        // Removing the password first makes isSpecifiedUserLogin return false from now on.
        ConfigManager.removeConfigValue("MOA_KEY_Password");
        Intent intent = new Intent();
        intent.setClassName(activity, LOGIN_ACTIVITY);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so Back cannot return to
        // pages of the old session; finish() then ends the caller as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
