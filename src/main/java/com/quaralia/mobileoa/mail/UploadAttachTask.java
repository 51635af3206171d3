/*
 * Uploads local files for one of four attachment kinds chosen by attachType and returns a Boolean
 * saying whether every file went through. Each kind builds a query-string URL on the
 * UpdateAttachFile_V6 address from AvatarUrlBuilder.getServiceUrl. It sends the files of
 * attachList in list order through HttpUtil.FileUploadWithArrayList, or through
 * AttachFileAction.requestUrl for DBMail entries that already carry an attachGuid, and parses each
 * reply as JSON. A reply succeeds only when ReturnInfo.Code and BusinessInfo.Code both read "1";
 * the first failure stops the loop, so later files are never sent. The public fields must be set
 * before execute, and any other attachType sends nothing.
 */
package com.quaralia.mobileoa.mail;

import android.text.TextUtils;

import com.quaralia.mobileoa.action.AttachFileAction;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 上传图片
 *
 */
public class UploadAttachTask extends MessageDispatcher {
    /**
     * Sent as ClientGuid by all four kinds; the PDF kind also sends it as AttachGuid.
     */
    public String clientGuid = "";// 上传图片guid
    /**
     * Only the ZWWord kind reads this, sending it as MessageItemGuid.
     */
    public String messageItemGuid = "";//上传拟文用到的
    /**
     * Each map needs "path" (the local file) and "name" (sent URL-encoded as AttachName), and
     * DBMail and NetHardDisk also read an optional "attachGuid"; values are turned into text with
     * toString. The list must be non-null for the four known kinds, while an unknown kind never
     * reads it.
     */
    public List<HashMap<String, Object>> attachList;
    /**
     * Picks the branch in execute by exact, case-sensitive match against DBMail, PDF, ZWWord or
     * NetHardDisk, and is also sent as the type parameter.
     */
    public String attachType = "";// 上传拟文用到的接口类型

    public UploadAttachTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        // Each known type starts at true, so an empty attachList counts as success; a failed
        // request or a refusal sets it back to false.
        boolean result = false;
        // Read once from config and used as userguid by DBMail, PDF and NetHardDisk; ZWWord takes
        // its user from MOABaseInfo.getUserGuid instead.
        String userGuid = ConfigManager
                .getConfigValue("MOA_KEY_UserGuid");
        String validData = AvatarUrlBuilder.getValidateData();
        if ("DBMail".equals(attachType)) {//上传代办附件
            String serviceUrl = AvatarUrlBuilder.getServiceUrl("UpdateAttachFile_V6");
            // Six %s slots are filled in order: AttachGuid, AttachName, ClientGuid, ValidateData,
            // type, userguid; PDF and NetHardDisk use this same template.
            String url = serviceUrl
                    + "?AttachGuid=%s&AttachName=%s&ClientGuid=%s&ValidateData=%s&type=%s&userguid=%s";
            result = true;
            for (HashMap<String, Object> map : attachList) {
                // A missing or null attachGuid becomes "", which also selects the file-upload call
                // at the isEmpty check below.
                String attachGuid = "";
                if (null != map.get("attachGuid")) {
                    attachGuid = map.get("attachGuid").toString();
                }
                String filePath = map.get("path").toString();
                String filename = map.get("name").toString();
                // The file name is URL-encoded, as in every branch; the validate data is read once
                // before the branch.
                String uploadUrl = String.format(url, attachGuid,
                        URLEncoder.encode(filename), clientGuid, validData,
                        attachType, userGuid);

                List<File> list = new ArrayList<File>();
                list.add(new File(filePath));
                // Stays null only when an IOException is thrown, and that case breaks out before
                // the reply is parsed.
                String responseText = null;
                try {
                    // With an attachGuid present, only the built URL is requested, and the File
                    // list prepared above is not sent.
                    if (TextUtils.isEmpty(attachGuid)) {
                        responseText = HttpUtil.FileUploadWithArrayList(uploadUrl,
                                new HashMap<String, String>(), list);
                    } else {
                        responseText = AttachFileAction
                                .requestUrl(uploadUrl);
                    }
                } catch (IOException e) {
                    // A failed request stops the loop and reports false.
                    e.printStackTrace();
                    result = false;
                    break;
                }
                JsonObject json = new JsonParser().parse(responseText)
                        .getAsJsonObject();
                // For a reply {"ReturnInfo":{"Code":"1"},"BusinessInfo":{"Code":"0"}}, returnCode
                // is true and businessCode is false, so result becomes false and the remaining
                // files are skipped.
                boolean returnCode = json.get("ReturnInfo").getAsJsonObject()
                        .get("Code").getAsString().equals("1");
                if (!returnCode) {
                    result = false;
                    break;
                } else {
                    boolean businessCode = json.getAsJsonObject("BusinessInfo")
                            .getAsJsonObject().get("Code").getAsString()
                            .equals("1");
                    if (!businessCode) {
                        result = false;
                        break;
                    }
                }

            }
        } else if ("PDF".equals(attachType)) {
            // PDF always uploads the file, and every file in the list carries the same AttachGuid,
            // so two files both send clientGuid as AttachGuid.
            String serviceUrl = AvatarUrlBuilder.getServiceUrl("UpdateAttachFile_V6");
            String url = serviceUrl
                    + "?AttachGuid=%s&AttachName=%s&ClientGuid=%s&ValidateData=%s&type=%s&userguid=%s";
            result = true;
            for (HashMap<String, Object> map : attachList) {
                String filePath = map.get("path").toString();
                String filename = map.get("name").toString();
                // In the PDF branch clientGuid fills both the AttachGuid and ClientGuid slots, and
                // validate data is fetched again for each file.
                String uploadUrl = String.format(url, clientGuid, URLEncoder.encode(filename),
                        clientGuid, AvatarUrlBuilder.getValidateData(), attachType, userGuid);

                List<File> list = new ArrayList<File>();
                list.add(new File(filePath));
                // Starts as "" here rather than null; it is either overwritten by the upload or
                // the loop breaks, so this initial value is never parsed.
                String responseText = "";
                try {
                    responseText = HttpUtil.FileUploadWithArrayList(uploadUrl,
                            new HashMap<String, String>(), list);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                    break;
                }
                JsonObject json = new JsonParser().parse(responseText)
                        .getAsJsonObject();
                boolean returnCode = json.get("ReturnInfo").getAsJsonObject()
                        .get("Code").getAsString().equals("1");
                if (!returnCode) {
                    result = false;
                    break;
                } else {
                    boolean businessCode = json.getAsJsonObject("BusinessInfo")
                            .getAsJsonObject().get("Code").getAsString()
                            .equals("1");
                    if (!businessCode) {
                        result = false;
                        break;
                    }
                }

            }
        } else if ("ZWWord".equals(attachType)) {
            String serviceUrl = AvatarUrlBuilder.getServiceUrl("UpdateAttachFile_V6");
            // ZWWord uses a different seven-slot template ordered UserGuid, AttachName, type,
            // MessageItemGuid, AttachGuid, ClientGuid, ValidateData; it always sends AttachGuid
            // empty and ignores any attachGuid in the maps.
            String url = serviceUrl
                    + "?UserGuid=%s&AttachName=%s&type=%s&MessageItemGuid=%s&AttachGuid=%s&ClientGuid=%s&ValidateData=%s";
            result = true;
            for (HashMap<String, Object> map : attachList) {
                String filePath = map.get("path").toString();
                String filename = map.get("name").toString();
                // The user GUID here comes from MOABaseInfo.getUserGuid and not from the config
                // value read into userGuid above.
                String uploadUrl = String.format(url,
                        MOABaseInfo.getUserGuid(), URLEncoder.encode(filename), attachType,
                        messageItemGuid, "", clientGuid,
                        AvatarUrlBuilder.getValidateData());

                List<File> list = new ArrayList<File>();
                list.add(new File(filePath));
                String responseText = "";
                try {
                    responseText = HttpUtil.FileUploadWithArrayList(uploadUrl,
                            new HashMap<String, String>(), list);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                    break;
                }
                JsonObject json = new JsonParser().parse(responseText)
                        .getAsJsonObject();
                boolean returnCode = json.get("ReturnInfo").getAsJsonObject()
                        .get("Code").getAsString().equals("1");
                if (!returnCode) {
                    result = false;
                    break;
                } else {
                    boolean businessCode = json.getAsJsonObject("BusinessInfo")
                            .getAsJsonObject().get("Code").getAsString()
                            .equals("1");
                    if (!businessCode) {
                        result = false;
                        break;
                    }
                }
            }
        } else if ("NetHardDisk".equals(attachType)) {
            // NetHardDisk shares DBMail's template and attachGuid handling, but it always uploads
            // the file, even when attachGuid is set.
            String serviceUrl = AvatarUrlBuilder.getServiceUrl("UpdateAttachFile_V6");
            String url = serviceUrl
                    + "?AttachGuid=%s&AttachName=%s&ClientGuid=%s&ValidateData=%s&type=%s&userguid=%s";
            result = true;
            for (HashMap<String, Object> map : attachList) {
                String attachGuid = "";
                if (null != map.get("attachGuid")) {
                    attachGuid = map.get("attachGuid").toString();
                }
                String filename = map.get("name").toString();
                String filePath = map.get("path").toString();

                String uploadUrl = String.format(url, attachGuid,
                        URLEncoder.encode(filename), clientGuid, validData,
                        attachType, userGuid);

                List<File> list = new ArrayList<File>();
                list.add(new File(filePath));
                String responseText = "";
                try {
                    responseText = HttpUtil.FileUploadWithArrayList(uploadUrl,
                            new HashMap<String, String>(), list);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                    break;
                }
                // {"ReturnInfo":{"Code":"1","Description":""},"BusinessInfo":{"Code":"1"}}
                JsonObject resultObj = new JsonParser().parse(responseText)
                        .getAsJsonObject();
                boolean returnCode = resultObj.get("ReturnInfo")
                        .getAsJsonObject().get("Code").getAsString()
                        .equals("1");
                if (!returnCode) {
                    result = false;
                    break;
                } else {
                    boolean businessCode = resultObj
                            .getAsJsonObject("BusinessInfo").getAsJsonObject()
                            .get("Code").getAsString().equals("1");
                    if (!businessCode) {
                        result = false;
                        break;
                    }
                }
            }
        } else {
            // 未知类型不上传，直接视为成功
            result = true;
        }
        // Returned as a Boolean through the Object return type, never as a service reply; the
        // other tasks in this package return callService's result instead.
        return result;
    }
}
