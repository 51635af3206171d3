/*
 * Logs the user in, either directly or first through a platform check, and returns the login
 * reply. execute picks the path with MOABaseInfo.needPlatform. The platform path sends device, app
 * and login details to checkLoginInfo through WebServiceCaller and reads the XML reply. On success
 * it stores the handwriting flag, the MQTT address and the business interface address through
 * ConfigManager, and only then runs the direct login. On a refusal it returns a locally built
 * error object, and it can also return null. The direct path sends login JSON to UserLogin_V6
 * through AvatarUrlBuilder.callService.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.net.WebServiceCaller;
import com.quaralia.frame.core.security.Encryptor;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.frame.core.xml.XmlUtil;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.model.MOAPlatformLoginModel;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;

/**
 * 登录请求
 *
 */
public class LoginTask extends BaseTask {
    /**
     * On the platform path loginId must be non-null unless specified-user login is on, because it
     * is trimmed there.
     */
    public String loginId; // 输入框 账号
    public String password; // 输入框 密码

    @Override
    public Object execute() {
        if (MOABaseInfo.needPlatform()) {
            return loginWithPlatform();
        } else {
            return loginDirect();
        }
    }

    private Object loginWithPlatform() {
        Object returnObject = null;
        String clientId = MOABaseInfo.getAppDeviceId();
        String type = MOABaseInfo.getUserType();
        String interfaceFlag = MOABaseInfo.getInterfaceFlag();
        String appId = MOABaseInfo.getAppGuid();
        String platformUrl = MOABaseInfo.getPlatformWebservice();
        WebServiceCaller caller = new WebServiceCaller(platformUrl,
                "checkLoginInfo", "http://server.service.axis2");
        caller.addParameter("IMEI", clientId);
        // 如果是指定用户登录版本，则使用用户登录名来登录
        String loginId = (AvatarUrlBuilder.isSpecifiedUserLogin()) ? MOABaseInfo
                .getUserLoginId() : this.loginId.trim();
        // The platform gets the trimmed typed ID, while loginDirect later sends the untrimmed
        // field, so " abc " reaches checkLoginInfo as "abc" but reaches UserLogin_V6 as " abc ".
        caller.addParameter("LoginId", loginId);
        caller.addParameter("MobileVersion", MOABaseInfo.getMobileVersion());
        caller.addParameter("InterfaceFlag", interfaceFlag);
        caller.addParameter("appguid", appId);
        caller.addParameter("userType", type);
        caller.addParameter("VersionName", MOABaseInfo.getAppVersionInfo());
        String result = caller.invoke();
        // When getNodeValue returns "" for EpointDataBody, returnObject stays null and the method
        // returns null without calling loginDirect.
        if (!XmlUtil.getNodeValue(result, "EpointDataBody").equals("")) {
            MOAPlatformLoginModel loginModel = new MOAPlatformLoginModel();
            String returnInfo = XmlUtil.getNodeContent(result, "ReturnInfo");
            loginModel.Status = XmlUtil.getNodeValue(returnInfo, "Status");
            loginModel.Description = XmlUtil.getNodeValue(returnInfo, "Description");
            // The status check ignores case, so "True" and "TRUE" both count as success.
            if (loginModel.Status.toLowerCase().equals("true")) {
                String userArea = XmlUtil
                        .getNodeValue(result,
                                "UserArea");
                loginModel.BusinessWebServiceUrl = XmlUtil
                        .getNodeValue(userArea,
                                "BusinessWebServiceUrl");
                loginModel.needHandwrite = XmlUtil.getNodeValue(userArea,
                        "needHandwrite");
                loginModel.mqttServer = XmlUtil.getNodeValue(userArea, "mqttServer");

                // Stores "1" when needHandwrite reads true in any case and "0" otherwise; all
                // three settings are written before loginDirect runs.
                ConfigManager.setConfigValue("MOA_Key_WriteSign",
                        loginModel.needHandwrite.toLowerCase().equals(
                                "true") ? "1" : "0");
                ConfigManager.setConfigValue("MOA_MQTT_URI",
                        loginModel.mqttServer);
                ConfigManager.setConfigValue("MOA_Interface_Address",
                        loginModel.BusinessWebServiceUrl);
                Object loginResult = loginDirect();
                if (null != loginResult) {
                    returnObject = loginResult;
                }
            } else {
                returnObject = buildErrorResponse(loginModel.Description);
            }
        }
        return returnObject;
    }

    private Object loginDirect() {
        JsonObject object = new JsonObject();
        // 如果是指定用户登录版本，则使用用户登录名和密码登录
        if (AvatarUrlBuilder.isSpecifiedUserLogin()) {
            object.addProperty("LoginID",
                    MOABaseInfo.getUserLoginId());
            object.addProperty("Password",
                    MOABaseInfo.getUserPassword());
        } else {
            object.addProperty("LoginID", loginId);
            // Only the typed password goes through Encryptor.encrypt; the specified-user branch
            // sends MOABaseInfo.getUserPassword as it is.
            object.addProperty("Password", Encryptor.encrypt(password));
        }
        object.addProperty("SoftVersion", "6.0.0");
        object.addProperty("DeviceNum",
                ChatNotifyHelper.getDeviceId(AppUtil.getApplicationContext()));

        return AvatarUrlBuilder.callService(object, "UserLogin_V6");
    }

    /**
     * Builds a reply shaped like a service reply. ReturnInfo.Code is "1" with an empty
     * description, and BusinessInfo.Code is "0" with the platform's message. UploadAttachTask
     * reads that same pair as request accepted but business refused.
     */
    private JsonObject buildErrorResponse(String description) {
        JsonObject returnObject = new JsonObject();
        JsonObject returnInfo = new JsonObject();
        returnInfo.addProperty("Code", "1");
        returnInfo.addProperty("Description", "");
        returnObject.add("ReturnInfo", returnInfo);

        JsonObject businessInfo = new JsonObject();
        businessInfo.addProperty("Code", "0");
        businessInfo.addProperty("Description", description);
        returnObject.add("BusinessInfo", businessInfo);
        return returnObject;
    }
}
