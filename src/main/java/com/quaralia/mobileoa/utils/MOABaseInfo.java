/*
 * Static accessors for login and app settings: most read ConfigManager keys, a few return fixed
 * values, and others derive strings from stored ones, such as the platform service URL and the OA
 * base address.
 */
package com.quaralia.mobileoa.utils;

import android.net.Uri;
import android.os.Build;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.utils.ChatNotifyHelper;

/**
 * 移动办公的基本设置与登录信息
 */
public class MOABaseInfo {

    /**
     * 中间平台服务路径
     */
    private static final String PLATFORM_SERVICE_PATH = "/services/MobilePlatformService";

    public static String getUserGuid() {
        return ConfigManager.getConfigValue("MOA_KEY_UserGuid");
    }

    public static String getUserLoginId() {
        return ConfigManager.getConfigValue("MOA_KEY_LoginId");
    }

    /**
     * 保存的登录密码（已加密，可直接用于登录）
     */
    public static String getUserPassword() {
        return ConfigManager.getConfigValue("MOA_KEY_Password");
    }

    public static String getUserDisplayName() {
        return ConfigManager.getConfigValue("MOA_KEY_DisplayName");
    }

    public static String getAppDeviceId() {
        return ChatNotifyHelper.getDeviceId(AppUtil.getApplicationContext());
    }

    public static String getAppGuid() {
        return AppUtil.getApplicationContext().getPackageName();
    }

    public static String getUserType() {
        return "1";
    }

    /**
     * 接口类型：0 .NET，1 JAVA
     */
    public static String getInterfaceFlag() {
        // Follows isJAVAInterface: only a stored type of exactly "1" yields "1".
        return isJAVAInterface() ? "1" : "0";
    }

    public static String getMobileVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getAppVersionInfo() {
        return ChatNotifyHelper.getVersionName(AppUtil.getApplicationContext());
    }

    /**
     * 登录时是否先经过中间平台获取业务接口地址
     */
    public static boolean needPlatform() {
        return true;
    }

    /**
     * 中间平台地址，没有内置地址，在中间平台配置页设置
     */
    public static String getPlatformURL() {
        return ConfigManager.getConfigValue("MOA_PLATFORM_ADDRESS");
    }

    public static String getPlatformWebservice() {
        // Plain concatenation of the stored platform address and the service path, with no slash
        // handling.
        return getPlatformURL() + PLATFORM_SERVICE_PATH;
    }

    /**
     * OA地址：业务接口地址中"/OAWebService"之前的部分，没有时取协议、主机和端口
     */
    public static String getOAInterfaceURL() {
        String address = ConfigManager.getConfigValue("MOA_Interface_Address");
        int index = address.indexOf("/OAWebService");
        if (index >= 0) {
            return address.substring(0, index);
        }
        // Without that marker, only the scheme and authority are kept, so any path is dropped.
        Uri uri = Uri.parse(address);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    public static boolean isJAVAInterface() {
        return "1".equals(ConfigManager.getConfigValue("MOAConfigKeys_WebService_TYPE"));
    }

    public static String getJavaFrameInterfaceURL() {
        return ConfigManager.getConfigValue("MOAConfigKeys_JAVA_Interface_Address");
    }

    /**
     * 即时通讯方式：0 无，1 微消息(WXX)，2 环信(HX)；未设置时为1
     */
    public static int getWxxType() {
        String type = ConfigManager.getConfigValue("MOAConfigKeys_WXX_TYPE");
        // Only an empty value falls back to 1; any other non-numeric text makes parseInt throw
        // NumberFormatException.
        return "".equals(type) ? 1 : Integer.parseInt(type);
    }

    /**
     * 微消息页签的位置，没有即时通讯时为-1
     */
    public static int needWXX() {
        // Types 1 and 2 both give tab position 3; only type 0 gives -1.
        return getWxxType() == 0 ? -1 : 3;
    }

    /**
     * 手写签批方式：0 PDF签批，1 aip节点签批
     */
    public static int getSignWriteType() {
        return 0;
    }

    public static boolean isUserNeedWriteSign() {
        // True only when the stored value is exactly "1".
        return "1".equals(ConfigManager.getConfigValue("MOA_Key_WriteSign"));
    }

    /**
     * 点聚签批可用的书写方式
     */
    public static String getWriteType() {
        // Four modes joined by semicolons.
        return "areawrite;fullwrite;gaizhang;keycodewrite";
    }

    /**
     * 点聚在线授权用户，为空时不做在线授权
     */
    public static String getDJUserId() {
        return "";
    }
}
