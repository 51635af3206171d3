/*
 * Stand-in for the office JSON web service the app calls as POST {MOA_Interface_Address}/{Method}
 * (runs and tests only, on loopback). Every method works on the shared in-memory Store; replies use
 * the service envelope {"ReturnInfo":{Code,Description},"BusinessInfo":{Code,Description},"UserArea":{}}.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaralia.frame.core.security.Encryptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OfficeService {

    private final Store store;
    private final String officeUrl;

    /** officeUrl: this server's office-service base, e.g. http://127.0.0.1:PORT/OAWebService */
    public OfficeService(Store store, String officeUrl) {
        this.store = store;
        this.officeUrl = officeUrl;
    }

    // ---------------------------------------------------------------- envelope helpers

    static JsonObject envelope(String returnCode, String returnDesc, String businessCode, String businessDesc,
            JsonObject userArea) {
        JsonObject o = new JsonObject();
        JsonObject ri = new JsonObject();
        ri.addProperty("Code", returnCode);
        ri.addProperty("Description", returnDesc);
        o.add("ReturnInfo", ri);
        JsonObject bi = new JsonObject();
        bi.addProperty("Code", businessCode);
        bi.addProperty("Description", businessDesc);
        o.add("BusinessInfo", bi);
        o.add("UserArea", userArea == null ? new JsonObject() : userArea);
        return o;
    }

    static JsonObject ok(JsonObject userArea) {
        return envelope("1", "", "1", "", userArea);
    }

    static JsonObject refuse(String description) {
        return envelope("1", "", "0", description, null);
    }

    static JsonObject serverError(String description) {
        return envelope("0", description, "0", "", null);
    }

    static String s(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static int num(String value, int dflt) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /** ";"-joined guids (a trailing ";" is allowed), without blanks and repeats */
    static List<String> split(String joined) {
        List<String> out = new ArrayList<String>();
        for (String p : joined.split("[;,]")) {
            if (p.trim().length() > 0 && !out.contains(p.trim())) {
                out.add(p.trim());
            }
        }
        return out;
    }

    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return o;
    }

    /** The list convention: [{itemKey:{…}}, …]; an empty list is []. */
    static JsonArray items(String itemKey, List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            JsonObject w = new JsonObject();
            w.add(itemKey, o);
            a.add(w);
        }
        return a;
    }

    static JsonObject area(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** 1-based page of a list; a page size of 0 or less gives the whole list. */
    static <T> List<T> page(List<T> all, String pageIndex, String pageSize) {
        int size = num(pageSize, 0);
        if (size <= 0) {
            return all;
        }
        int from = (Math.max(num(pageIndex, 1), 1) - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return all.subList(from, Math.min(all.size(), from + size));
    }

    String fileUrl(String guid) {
        return officeUrl + "/files/" + guid;
    }

    /** Relative form, which the app prefixes with its OA base + "/OAWebService/". */
    static String relativeFileUrl(String guid) {
        return "files/" + guid;
    }

    String photoUrl(Store.User u) {
        return u.photoGuid.length() == 0 ? "" : officeUrl + "/GetUserPhoto_V6?UserGuid=" + u.UserGuid;
    }

    // ---------------------------------------------------------------- password transforms

    /** What the app sends at login for a password: Encryptor.encrypt(password); the seed holds the plain value. */
    static String loginForm(String plain) {
        return Encryptor.encrypt(plain);
    }

    /** The app sends StringCodec.encode(password) (UTF-8 text in Base64) for a password change; this undoes it. */
    static String fromCodecForm(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- dispatch

    public JsonObject call(String method, JsonObject req) {
        synchronized (store) {
            if ("UserLogin_V6".equals(method)) {
                return login(req);
            }
            if ("User_ChangePassword_V6".equals(method)) {
                return changePassword(req);
            }
            Store.User me = store.user(s(req, "UserGuid"));
            if (me == null) {
                return refuse("用户不存在，请重新登录");
            }
            switch (method) {
            case "Address_GetAllUserList_V6": return allUsers(req);
            case "Address_GetUserDetail_V6": return userDetail(req);
            case "Mail_GetList_V6": return mailList(me, req, s(req, "boxType"));
            case "Mail_GetUnreadList_V6": return mailList(me, req, "unread");
            case "Mail_TaskGetList_V6": return mailList(me, req, "1");
            case "Mail_GetDetail_V6": return mailDetail(me, req);
            case "Mail_GetFeedBackList_V6": return mailFeedbackList(me, req);
            case "Mail_AddFeedBack_V6": return mailAddFeedback(me, req);
            case "Mail_AddReceiver_V6": return mailAddReceiver(me, req);
            case "Mail_Send_V6": return mailSend(me, req);
            case "Mail_Delete_V6": return mailDelete(me, req);
            case "Mail_SignMail_V6": return mailSign(me, req);
            case "Mail_SignLst_V6": return mailSignList(me, req);
            case "Mail_ShouHui_V6": return mailRecall(me, req);
            case "Mail_TaskEnd_V6": return mailTaskFlag(me, req, "2");
            case "Mail_ConvertTask_V6": return mailTaskFlag(me, req, "1");
            case "Favorite_Add_V6": return favAdd(me, req);
            case "Favorite_Delete_V6": return favDelete(me, req);
            case "Favorite_HasCollect_V6": return favHasCollect(me, req);
            case "Favorite_GetList_V6": return favList(me, req);
            case "Favorite_GetCategoryList_V6": return favCategoryList(me);
            case "Favorite_AddCategory_V6": return favSaveCategory(me, req, false);
            case "Favorite_EditCategory_V6": return favSaveCategory(me, req, true);
            case "Favorite_DeleteCategory_V6": return favDeleteCategory(me, req);
            case "Handle_GetWaitHandleList_V6": return handleList(me, req, "wait");
            case "Handle_GetHandledList_V6": return handleList(me, req, "done");
            case "Handle_GetWaitHandleDetail_V6": return handleDetail(me, req, true);
            case "Handle_GetHandledDetail_V6": return handleDetail(me, req, false);
            case "Handle_GetCommonOpinionList_V6": return opinions(store.commonOpinions);
            case "Handle_GetPersonalOpinionList_V6": return opinions(me.opinions);
            case "Handle_DealWaitHandle_V6": return dealWaitHandle(me, req);
            case "Workflow_DeleteAttach_V6": return deleteMaterial(me, req);
            case "WebInfo_GetCateGoryTree_V6": return newsCategories();
            case "WebInfo_GetView_V6": return newsList(me, req);
            case "WebInfo_GetDetail_V6": return newsDetail(me, req);
            case "WebInfo_GetFeedBackView_V6": return newsFeedback(req);
            case "Message_GetNewCount_V6": return newCounts(me);
            case "Message_GetSysAlertNum_V6": return alertCount(me);
            case "Message_GetSysAlertList_V6": return alertList(me, req);
            case "Message_SetNoRemind_V6": return alertsDone(me, req);
            case "NetDisk_GetFolderList_V6": return diskFolders();
            case "NetDisk_GetChildFiles_V6": return diskChildren(me, req);
            case "NetDisk_CreateFolder_V6": return diskCreateFolder(me, req);
            case "NetDisk_Delete_V6": return diskDelete(me, req);
            case "NetDisk_Share_V6": return diskShare(me, req);
            case "NetDisk_CancelShare_V6": return diskCancelShare(me, req);
            case "NetDisk_GetUploadInfo_V6": return diskUploadInfo(me, req);
            case "User_GetMyInfo_V6": return myInfo(me);
            case "User_UpdateInfo_V6": return updateInfo(me, req);
            case "User_UploadPhoto_V6": return uploadPhoto(me, req);
            case "Feedback_Add_V6": me.feedback.add(s(req, "Content")); return ok(null);
            case "Schedule_Save_V6": return scheduleSave(me, req);
            case "Schedule_GetList_V6": return scheduleList(me);
            case "App_GetVersion_V6": return appVersion();
            default: return serverError("未知的方法: " + method);
            }
        }
    }

    // ---------------------------------------------------------------- login, users

    private JsonObject login(JsonObject req) {
        Store.User u = store.userByLogin(s(req, "LoginID"));
        if (u == null || !loginForm(u.Password).equals(s(req, "Password"))) {
            return refuse("用户名或密码错误");
        }
        return ok(obj("UserGuid", u.UserGuid, "LoginID", u.LoginID, "DisplayName", u.DisplayName, "OUGuid", u.OUGuid,
                "OUName", store.ouName(u.OUGuid), "SequenceId", u.SequenceId, "Title", u.Title, "PhotoUrl", photoUrl(u)));
    }

    JsonObject userInfo(Store.User u) {
        return obj("UserGuid", u.UserGuid, "LoginID", u.LoginID, "DisplayName", u.DisplayName, "OUGuid", u.OUGuid,
                "OrderNumber", u.OrderNumber, "Title", u.Title, "TelephoneOffice", u.TelephoneOffice,
                "TelephoneHome", u.TelephoneHome, "Mobile", u.Mobile, "Email", u.Email, "Sex", u.Sex, "Fax", u.Fax,
                "PostalAddress", u.PostalAddress, "PostalCode", u.PostalCode, "PhotoUrl", photoUrl(u),
                "Description", u.Description, "ShortMobile", u.ShortMobile, "QQNumber", u.QQNumber,
                "NTXExtNumber", u.NTXExtNumber, "NamePYShou", u.NamePYShou, "SequenceId", u.SequenceId, "Mark", u.Mark);
    }

    private JsonObject allUsers(JsonObject req) {
        String ou = s(req, "ParentOUGuid");
        String kw = s(req, "KeyWord");
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User u : store.users) {
            if ((ou.length() == 0 || ou.equals(u.OUGuid)) && (kw.length() == 0 || u.DisplayName.contains(kw)
                    || u.LoginID.contains(kw) || u.NamePYShou.toLowerCase().contains(kw.toLowerCase()))) {
                found.add(u);
            }
        }
        List<JsonObject> users = new ArrayList<JsonObject>();
        for (Store.User u : page(found, s(req, "CurrentPageIndex"), s(req, "PageSize"))) {
            users.add(userInfo(u));
        }
        List<JsonObject> ous = new ArrayList<JsonObject>();
        for (Store.Ou o : store.ous) {
            ous.add(obj("OUGuid", o.OUGuid, "OUName", o.OUName, "ParentOUGuid", o.ParentOUGuid, "OrderNumber", o.OrderNumber));
        }
        JsonObject ua = obj("TotalCount", String.valueOf(found.size()));
        ua.add("UserList", items("UserInfo", users));
        ua.add("OUList", items("OUInfo", ous));
        return ok(ua);
    }

    private JsonObject userDetail(JsonObject req) {
        Store.User u = store.user(s(req, "ViewUserGuid"));
        if (u == null) {
            return refuse("人员不存在");
        }
        return ok(area("UserInfo", userInfo(u)));
    }

    private JsonObject myInfo(Store.User me) {
        return ok(obj("Mobile", me.Mobile, "Email", me.Email, "TelephoneHome", me.TelephoneHome,
                "TelephoneOffice", me.TelephoneOffice, "PhotoUrl", photoUrl(me)));
    }

    private JsonObject updateInfo(Store.User me, JsonObject req) {
        String type = s(req, "Type");
        String value = s(req, "Value");
        if ("mobile".equals(type)) {
            me.Mobile = value;
        } else if ("office".equals(type)) {
            me.TelephoneOffice = value;
        } else if ("home".equals(type)) {
            me.TelephoneHome = value;
        } else if ("email".equals(type)) {
            me.Email = value;
        } else {
            return refuse("不支持修改该信息: " + type);
        }
        return ok(null);
    }

    private JsonObject uploadPhoto(Store.User me, JsonObject req) {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(s(req, "ImageData"));
        } catch (IllegalArgumentException e) {
            data = new byte[0];
        }
        if (data.length == 0) {
            return refuse("头像数据无效");
        }
        String guid = Store.guid();
        store.putFile(guid, "photo" + s(req, "Extension"), data);
        me.photoGuid = guid;
        return ok(null);
    }

    private JsonObject changePassword(JsonObject req) {
        Store.User u = store.userByLogin(s(req, "LoginID"));
        if (u == null) {
            return refuse("用户不存在");
        }
        if (!u.Password.equals(fromCodecForm(s(req, "OldPassword")))) {
            return refuse("原密码错误");
        }
        String plain = fromCodecForm(s(req, "NewPassword"));
        if (plain.length() == 0) {
            return refuse("新密码不能为空");
        }
        u.Password = plain;
        return ok(null);
    }

    /** GetUserPhoto_V6: the stored head photo, or null when the user has none. */
    public Store.StoredFile photo(String userGuid) {
        synchronized (store) {
            Store.User u = store.user(userGuid);
            return u == null || u.photoGuid.length() == 0 ? null : store.file(u.photoGuid);
        }
    }

    /** the published app version and where to download it */
    private JsonObject appVersion() {
        Store.AppVersion v = store.appVersion;
        return ok(obj("VersionName", v.VersionName, "DownloadUrl", v.FileGuid.length() == 0 ? "" : fileUrl(v.FileGuid)));
    }

    // ---------------------------------------------------------------- mail

    private Store.Recipient recipient(Store.Mail m, String userGuid) {
        for (Store.Recipient r : m.recipients) {
            if (r.UserGuid.equals(userGuid)) {
                return r;
            }
        }
        return null;
    }

    /** The mail if the user sent or received it and has not purged it, else null. */
    private Store.Mail visibleMail(Store.User me, String mailGuid) {
        Store.Mail m = store.mail(mailGuid);
        if (m == null) {
            return null;
        }
        if (m.FromUserGuid.equals(me.UserGuid) && !"purged".equals(m.senderState)) {
            return m;
        }
        Store.Recipient r = recipient(m, me.UserGuid);
        return r != null && !"purged".equals(r.state) ? m : null;
    }

    private boolean allSigned(Store.Mail m) {
        for (Store.Recipient r : m.recipients) {
            if (r.SignDate.length() == 0) {
                return false;
            }
        }
        return true;
    }

    private JsonObject mailList(Store.User me, JsonObject req, String box) {
        String kw = s(req, "KeyWord");
        List<Store.Mail> found = new ArrayList<Store.Mail>();
        for (Store.Mail m : store.mails) {
            boolean sender = m.FromUserGuid.equals(me.UserGuid);
            Store.Recipient r = recipient(m, me.UserGuid);
            boolean inBox;
            if ("100001".equals(box)) {
                inBox = sender && m.senderState.length() == 0;
            } else if ("100002".equals(box)) {
                inBox = false; // drafts are never stored by this service
            } else if ("100003".equals(box)) {
                inBox = (sender && "deleted".equals(m.senderState)) || (r != null && "deleted".equals(r.state));
            } else if ("1".equals(box)) {
                inBox = m.NeedTaskMonitor.equals(s(req, "NeedTaskMonitor"))
                        && ((sender && m.senderState.length() == 0) || (r != null && r.state.length() == 0));
            } else if ("unread".equals(box)) {
                inBox = r != null && r.state.length() == 0 && !"1".equals(r.haveread);
            } else {
                inBox = r != null && r.state.length() == 0;
            }
            if (inBox && (kw.length() == 0 || m.Subject.contains(kw) || store.displayName(m.FromUserGuid).contains(kw))) {
                found.add(m);
            }
        }
        Collections.sort(found, new Comparator<Store.Mail>() {
            @Override
            public int compare(Store.Mail a, Store.Mail b) {
                return b.SendTime.compareTo(a.SendTime);
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Mail m : page(found, s(req, "CurrentPageIndex"), s(req, "PageSize"))) {
            Store.Recipient r = recipient(m, me.UserGuid);
            list.add(obj("MAILGUID", m.MailGuid, "Subject", m.Subject, "FROMDISPNAME", store.displayName(m.FromUserGuid),
                    "SENDTIME", m.SendTime, "HasAttach", m.attachGuids.isEmpty() ? "0" : "1",
                    "haveread", r == null ? "1" : r.haveread, "IsAllSign", allSigned(m) ? "1" : "0"));
        }
        return ok(area("MailList", items("MailInfo", list)));
    }

    private String names(Store.Mail m, String kind) {
        StringBuilder sb = new StringBuilder();
        for (Store.Recipient r : m.recipients) {
            if (r.kind.equals(kind)) {
                sb.append(sb.length() == 0 ? "" : ";").append(store.displayName(r.UserGuid));
            }
        }
        return sb.toString();
    }

    private JsonObject mailDetail(Store.User me, JsonObject req) {
        Store.Mail m = visibleMail(me, s(req, "MailGuid"));
        if (m == null) {
            return refuse("邮件不存在或已被收回");
        }
        Store.Recipient r = recipient(m, me.UserGuid);
        if (r != null) {
            // a receiver opening the mail has read and signed it; the first sign time is kept
            r.haveread = "1";
            r.SignDate = r.SignDate.length() == 0 ? Store.now() : r.SignDate;
        }
        List<JsonObject> attach = new ArrayList<JsonObject>();
        for (String g : m.attachGuids) {
            Store.StoredFile f = store.file(g);
            if (f != null) {
                attach.add(obj("AttachGuid", f.Guid, "ATTACHFILENAME", f.Name, "AttachLength", String.valueOf(f.data.length),
                        "DownLoadUrl", fileUrl(f.Guid), "isBigFile", "0"));
            }
        }
        boolean sender = m.FromUserGuid.equals(me.UserGuid);
        JsonObject d = obj("Subject", m.Subject, "FROMDISPNAME", store.displayName(m.FromUserGuid),
                "FromUserGuid", m.FromUserGuid, "ToUserDispNameList", names(m, "to"),
                "ChaoSongUserDispNameList", names(m, "cc"), "SecretUserDispNameList", sender ? names(m, "secret") : "",
                "SENDTIME", m.SendTime, "MailContent", m.Content, "NeedTaskMonitor", m.NeedTaskMonitor);
        d.add("AttachList", items("AttachInfo", attach));
        return ok(area("MailDetail", d));
    }

    private JsonObject mailFeedbackList(Store.User me, JsonObject req) {
        Store.Mail m = visibleMail(me, s(req, "MailGuid"));
        if (m == null) {
            return refuse("邮件不存在或已被收回");
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.MailFeedback f : m.feedback) {
            list.add(obj("UserGuid", f.UserGuid, "DISPNAME", f.DISPNAME, "Content", f.Content, "BackTime", f.BackTime));
        }
        return ok(area("FeedBackList", items("FeedBackInfo", list)));
    }

    private JsonObject mailAddFeedback(Store.User me, JsonObject req) {
        Store.Mail m = visibleMail(me, s(req, "MailGuid"));
        if (m == null) {
            return refuse("邮件不存在或已被收回");
        }
        String content = s(req, "FeedBackContent");
        if (content.trim().length() == 0) {
            return refuse("反馈内容不能为空");
        }
        Store.MailFeedback f = new Store.MailFeedback();
        f.UserGuid = me.UserGuid;
        f.DISPNAME = me.DisplayName;
        f.Content = content;
        f.BackTime = Store.now();
        m.feedback.add(f);
        if ("1".equals(s(req, "NotcieOtherUser"))) {
            List<String> others = new ArrayList<String>();
            others.add(m.FromUserGuid);
            for (Store.Recipient r : m.recipients) {
                others.add(r.UserGuid);
            }
            for (String g : others) {
                if (!g.equals(me.UserGuid)) {
                    Store.Alert a = new Store.Alert();
                    a.InfoGuid = Store.guid();
                    a.UserGuid = g;
                    a.MailGuid = m.MailGuid;
                    a.Subject = m.Subject;
                    a.Content = content;
                    a.DisplayName = me.DisplayName;
                    a.FeedBackTime = Store.now("yyyy/MM/dd HH:mm:ss");
                    store.alerts.add(a);
                }
            }
        }
        return ok(null);
    }

    private JsonObject mailAddReceiver(Store.User me, JsonObject req) {
        Store.Mail m = visibleMail(me, s(req, "MailGuid"));
        if (m == null) {
            return refuse("邮件不存在或已被收回");
        }
        List<String> guids = split(s(req, "userList"));
        if (guids.isEmpty()) {
            return refuse("请选择人员");
        }
        for (String g : guids) {
            if (store.user(g) == null) {
                return refuse("人员不存在: " + g);
            }
        }
        for (String g : guids) {
            if (recipient(m, g) == null) {
                Store.Recipient r = new Store.Recipient();
                r.UserGuid = g;
                m.recipients.add(r);
            }
        }
        return ok(null);
    }

    private JsonObject mailSend(Store.User me, JsonObject req) {
        List<String> to = split(s(req, "ToUserGuidList"));
        if (to.isEmpty()) {
            return refuse("请选择收件人");
        }
        Store.Mail m = new Store.Mail();
        String[][] kinds = { { "to", "ToUserGuidList" }, { "cc", "ChaoSongUserGuidList" }, { "secret", "SecretUserGuidList" } };
        for (String[] k : kinds) {
            for (String g : split(s(req, k[1]))) {
                if (store.user(g) == null) {
                    return refuse("收件人不存在: " + g);
                }
                if (recipient(m, g) == null) {
                    Store.Recipient r = new Store.Recipient();
                    r.UserGuid = g;
                    r.kind = k[0];
                    m.recipients.add(r);
                }
            }
        }
        m.MailGuid = Store.guid();
        m.Subject = s(req, "Subject");
        m.FromUserGuid = me.UserGuid;
        m.SendTime = Store.now();
        m.Content = s(req, "MailContent");
        List<String> attach = store.outbox.remove(s(req, "OutboxGuid"));
        if (attach != null) {
            m.attachGuids.addAll(attach);
        }
        store.mails.add(m);
        return ok(null);
    }

    private JsonObject mailDelete(Store.User me, JsonObject req) {
        int done = 0;
        for (String g : split(s(req, "MailGuidList"))) {
            Store.Mail m = visibleMail(me, g);
            if (m == null) {
                continue;
            }
            if (m.FromUserGuid.equals(me.UserGuid)) {
                m.senderState = m.senderState.length() == 0 ? "deleted" : "purged";
            }
            Store.Recipient r = recipient(m, me.UserGuid);
            if (r != null) {
                r.state = r.state.length() == 0 ? "deleted" : "purged";
            }
            done++;
        }
        return done == 0 ? refuse("邮件不存在") : ok(null);
    }

    private JsonObject mailSign(Store.User me, JsonObject req) {
        int done = 0;
        for (String g : split(s(req, "MailGuidList"))) {
            Store.Mail m = store.mail(g);
            Store.Recipient r = m == null ? null : recipient(m, me.UserGuid);
            if (r != null) {
                r.haveread = "1";
                if (r.SignDate.length() == 0) {
                    r.SignDate = Store.now();
                }
                done++;
            }
        }
        return done == 0 ? refuse("邮件不存在") : ok(null);
    }

    private JsonObject mailSignList(Store.User me, JsonObject req) {
        Store.Mail m = visibleMail(me, s(req, "MailGuid"));
        if (m == null) {
            return refuse("邮件不存在或已被收回");
        }
        boolean sender = m.FromUserGuid.equals(me.UserGuid);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Recipient r : m.recipients) {
            if (sender || !"secret".equals(r.kind)) {
                Store.User u = store.user(r.UserGuid);
                list.add(obj("SignUserGuid", r.UserGuid, "SignUserDispName", u == null ? "" : u.DisplayName,
                        "DeptName", u == null ? "" : store.ouName(u.OUGuid), "SignDate", r.SignDate));
            }
        }
        return ok(area("SignList", items("SignInfo", list)));
    }

    private JsonObject mailRecall(Store.User me, JsonObject req) {
        Store.Mail m = visibleMail(me, s(req, "MailGuid"));
        if (m == null) {
            return refuse("邮件不存在");
        }
        if (!m.FromUserGuid.equals(me.UserGuid)) {
            return refuse("只有发件人可以收回邮件");
        }
        int done = 0;
        for (String g : split(s(req, "ReceiveUserGuidList"))) {
            Store.Recipient r = recipient(m, g);
            if (r != null && r.SignDate.length() == 0) {
                m.recipients.remove(r);
                done++;
            }
        }
        return done == 0 ? refuse("所选人员已签收，无法收回") : ok(null);
    }

    private JsonObject mailTaskFlag(Store.User me, JsonObject req, String flag) {
        Store.Mail m = visibleMail(me, s(req, "MailGuid"));
        if (m == null) {
            return refuse("邮件不存在或已被收回");
        }
        m.NeedTaskMonitor = flag;
        return ok(null);
    }

    /** UpdateAttachFile_V6 type DBMail: the mail attachment waits under its ClientGuid until Mail_Send_V6. */
    private JsonObject uploadMailAttach(Store.User me, Map<String, String> q, String fileName, byte[] data) {
        String guid;
        if (data != null) {
            guid = Store.guid();
            store.putFile(guid, fileName, data);
        } else {
            guid = q.get("AttachGuid");
            if (guid == null || store.file(guid) == null) {
                return refuse("附件不存在");
            }
        }
        List<String> list = store.outbox.get(q.get("ClientGuid"));
        if (list == null) {
            list = new ArrayList<String>();
            store.outbox.put(q.get("ClientGuid"), list);
        }
        list.add(guid);
        return ok(null);
    }

    // ---------------------------------------------------------------- favourites

    private JsonObject favAdd(Store.User me, JsonObject req) {
        String relation = s(req, "RelationGuid");
        for (Store.Fav f : store.favs) {
            if (f.UserGuid.equals(me.UserGuid) && f.RelationGuid.equals(relation)) {
                return refuse("已收藏");
            }
        }
        String cat = s(req, "CategoryGuid");
        if (cat.length() > 0 && favCategory(me, cat) == null) {
            return refuse("收藏目录不存在");
        }
        Store.Fav f = new Store.Fav();
        f.FavGuid = Store.guid();
        f.UserGuid = me.UserGuid;
        f.CategoryGuid = cat;
        f.FavName = s(req, "FavName");
        f.FavType = s(req, "FavType");
        f.FavUrl = s(req, "FavUrl");
        f.RelationGuid = relation;
        f.CreatDate = Store.now();
        store.favs.add(f);
        return ok(null);
    }

    private JsonObject favDelete(Store.User me, JsonObject req) {
        String relation = s(req, "RelationGuid");
        boolean removed = false;
        for (Iterator<Store.Fav> it = store.favs.iterator(); it.hasNext();) {
            Store.Fav f = it.next();
            if (f.UserGuid.equals(me.UserGuid) && f.RelationGuid.equals(relation)) {
                it.remove();
                removed = true;
            }
        }
        return removed ? ok(null) : refuse("收藏不存在");
    }

    private JsonObject favHasCollect(Store.User me, JsonObject req) {
        String relation = s(req, "RelationGuid");
        for (Store.Fav f : store.favs) {
            if (f.UserGuid.equals(me.UserGuid) && f.RelationGuid.equals(relation)) {
                return ok(obj("HasCollect", "1"));
            }
        }
        return ok(obj("HasCollect", "0"));
    }

    private JsonObject favList(Store.User me, JsonObject req) {
        String cat = s(req, "CategoryGuid");
        String title = s(req, "txtTitle");
        List<Store.Fav> found = new ArrayList<Store.Fav>();
        for (Store.Fav f : store.favs) {
            if (f.UserGuid.equals(me.UserGuid) && (cat.length() == 0 || cat.equals(f.CategoryGuid))
                    && (title.length() == 0 || f.FavName.contains(title))) {
                found.add(f);
            }
        }
        Collections.sort(found, new Comparator<Store.Fav>() {
            @Override
            public int compare(Store.Fav a, Store.Fav b) {
                return b.CreatDate.compareTo(a.CreatDate);
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Fav f : page(found, s(req, "CurrentPageIndex"), s(req, "PageSize"))) {
            list.add(obj("FavName", f.FavName, "FavType", f.FavType, "RelationGuid", f.RelationGuid, "CreatDate", f.CreatDate));
        }
        return ok(area("FavList", items("FavInfo", list)));
    }

    private Store.FavCategory favCategory(Store.User me, String guid) {
        for (Store.FavCategory c : store.favCategories) {
            if (c.UserGuid.equals(me.UserGuid) && c.CategoryGuid.equals(guid)) {
                return c;
            }
        }
        return null;
    }

    private JsonObject favCategoryList(Store.User me) {
        List<Store.FavCategory> mine = new ArrayList<Store.FavCategory>();
        for (Store.FavCategory c : store.favCategories) {
            if (c.UserGuid.equals(me.UserGuid)) {
                mine.add(c);
            }
        }
        Collections.sort(mine, new Comparator<Store.FavCategory>() {
            @Override
            public int compare(Store.FavCategory a, Store.FavCategory b) {
                return num(a.OrderNumber, 0) - num(b.OrderNumber, 0);
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.FavCategory c : mine) {
            list.add(obj("CategoryGuid", c.CategoryGuid, "CategoryName", c.CategoryName,
                    "ParentCategoryGuid", c.ParentCategoryGuid, "txtCatDes", c.txtCatDes, "OrderNumber", c.OrderNumber));
        }
        return ok(area("CategoryList", items("CategoryInfo", list)));
    }

    private JsonObject favSaveCategory(Store.User me, JsonObject req, boolean edit) {
        String name = s(req, "CategoryName").trim();
        if (name.length() == 0) {
            return refuse("目录名称不能为空");
        }
        String parent = s(req, "ParentCategoryGuid");
        if (parent.length() > 0 && favCategory(me, parent) == null) {
            return refuse("上级目录不存在");
        }
        Store.FavCategory c;
        if (edit) {
            c = favCategory(me, s(req, "CategoryGuid"));
            if (c == null) {
                return refuse("收藏目录不存在");
            }
            if (parent.equals(c.CategoryGuid)) {
                return refuse("上级目录不能是自己");
            }
        } else {
            c = new Store.FavCategory();
            c.CategoryGuid = Store.guid();
            c.UserGuid = me.UserGuid;
            store.favCategories.add(c);
        }
        c.CategoryName = name;
        c.ParentCategoryGuid = parent;
        c.txtCatDes = s(req, "txtCatDes");
        c.OrderNumber = s(req, "OrderNumber");
        return ok(null);
    }

    private JsonObject favDeleteCategory(Store.User me, JsonObject req) {
        Store.FavCategory c = favCategory(me, s(req, "CategoryGuid"));
        if (c == null) {
            return refuse("收藏目录不存在");
        }
        deleteFavCategory(me, c);
        return ok(null);
    }

    /** Removes the category, its sub-categories and the favourites filed in them. */
    private void deleteFavCategory(Store.User me, Store.FavCategory c) {
        store.favCategories.remove(c);
        for (Iterator<Store.Fav> it = store.favs.iterator(); it.hasNext();) {
            Store.Fav f = it.next();
            if (f.UserGuid.equals(me.UserGuid) && f.CategoryGuid.equals(c.CategoryGuid)) {
                it.remove();
            }
        }
        for (Store.FavCategory child : new ArrayList<Store.FavCategory>(store.favCategories)) {
            if (child.UserGuid.equals(me.UserGuid) && child.ParentCategoryGuid.equals(c.CategoryGuid)) {
                deleteFavCategory(me, child);
            }
        }
    }

    // ---------------------------------------------------------------- to-do workflow

    private JsonObject handleList(Store.User me, JsonObject req, final String status) {
        String kw = s(req, "KeyWord");
        String type = s(req, "Type");
        List<Object[]> found = new ArrayList<Object[]>();
        for (Store.Instance inst : store.instances) {
            if (type.length() > 0 && !type.equals(inst.Type)) {
                continue;
            }
            if (kw.length() > 0 && !inst.Title.contains(kw)) {
                continue;
            }
            for (Store.Item it : inst.items) {
                if (it.HandlerGuid.equals(me.UserGuid) && it.Status.equals(status)) {
                    found.add(new Object[] { inst, it });
                }
            }
        }
        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                Store.Item x = (Store.Item) a[1];
                Store.Item y = (Store.Item) b[1];
                return "done".equals(status) ? y.HandleDate.compareTo(x.HandleDate) : y.GenerateDate.compareTo(x.GenerateDate);
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Object[] p : page(found, s(req, "CurrentPageIndex"), s(req, "PageSize"))) {
            Store.Instance inst = (Store.Instance) p[0];
            Store.Item it = (Store.Item) p[1];
            // an item at its flow's first (drafting) step is handled on the PC
            Store.Flow flow = store.flow(inst.ProcessGuid);
            boolean first = flow != null && flow.activities.indexOf(store.activity(flow, it.ActivityGuid)) == 0;
            list.add(obj("MessageItemGuid", it.MessageItemGuid, "Title", inst.Title,
                    "FromDispName", store.displayName(it.FromUserGuid), "GenerateDate", it.GenerateDate, "CanHanle", first ? "0" : it.CanHanle));
        }
        return ok(area("HandleList", items("Handle", list)));
    }

    private JsonArray materials(Store.Instance inst) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Material m : inst.materials) {
            Store.StoredFile f = store.file(m.MaterialInstanceGuid);
            list.add(obj("MaterialInstanceGuid", m.MaterialInstanceGuid, "MaterialInstanceName", m.MaterialInstanceName,
                    "MaterialType", m.MaterialType, "DownLoadUrl", relativeFileUrl(m.MaterialInstanceGuid),
                    "AttachLength", String.valueOf(f == null ? 0 : f.data.length), "isBigFile", "0"));
        }
        return items("MaterialInfo", list);
    }

    private JsonArray flowHistory(Store.Instance inst) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.FlowRecord r : inst.history) {
            list.add(obj("ActivityName", r.ActivityName, "HandleUserName", r.HandleUserName,
                    "HandleDateTime", r.HandleDateTime, "Opinion", r.Opinion));
        }
        return items("FlowInfo", list);
    }

    /** {UserGuid:"a;b", UserName:"A;B"}, or "" for an empty list */
    private JsonElement transactors(List<String> guids) {
        if (guids.isEmpty()) {
            return new com.google.gson.JsonPrimitive("");
        }
        StringBuilder g = new StringBuilder();
        StringBuilder n = new StringBuilder();
        for (String u : guids) {
            g.append(g.length() == 0 ? "" : ";").append(u);
            n.append(n.length() == 0 ? "" : ";").append(store.displayName(u));
        }
        return obj("UserGuid", g.toString(), "UserName", n.toString());
    }

    private String activityName(Store.Flow flow, String activityGuid) {
        if ("end".equals(activityGuid)) {
            return "结束";
        }
        Store.Activity a = store.activity(flow, activityGuid);
        return a == null ? "" : a.ActivityName;
    }

    String formShowUrl(String messageItemGuid) {
        return officeUrl + "/form/" + messageItemGuid;
    }

    private JsonObject handleDetail(Store.User me, JsonObject req, boolean waiting) {
        String guid = s(req, "MessageItemGuid");
        Store.Instance inst = store.instanceOfItem(guid);
        Store.Item it = inst == null ? null : store.item(inst, guid);
        if (it == null || !it.HandlerGuid.equals(me.UserGuid) || !it.Status.equals(waiting ? "wait" : "done")) {
            return refuse(waiting ? "该待办已处理或不存在" : "该已办不存在");
        }
        JsonObject w = obj("FormShowUrl", formShowUrl(guid),
                "PDFDownloadUrl", inst.pdfGuid.length() == 0 ? "" : relativeFileUrl(inst.pdfGuid));
        w.add("MaterialList", materials(inst));
        w.add("FlowInfoLst", flowHistory(inst));
        if (waiting) {
            Store.Flow flow = store.flow(inst.ProcessGuid);
            Store.Activity act = store.activity(flow, it.ActivityGuid);
            w.addProperty("CanEditZW", act.CanEditZW);
            w.addProperty("IsFirst", flow.activities.indexOf(act) == 0 ? "1" : "0");
            w.addProperty("ProcessGuid", inst.ProcessGuid);
            w.add("WaitHandleInfo", obj("WorkItemGuid", it.MessageItemGuid, "ProcessVersionInstanceGuid",
                    inst.InstanceGuid, "MessageItemGuid", it.MessageItemGuid));
            w.add("ActivityInfo", obj("ActivityDispName", act.ActivityDispName, "ActivityGuid", act.ActivityGuid,
                    "ActivityName", act.ActivityName, "SplitType", act.SplitType, "CanPDFSign", act.CanPDFSign,
                    "AttachCompetence", act.AttachCompetence));
            List<JsonObject> ops = new ArrayList<JsonObject>();
            for (Store.Operation op : act.operations) {
                List<JsonObject> targets = new ArrayList<JsonObject>();
                for (Store.Target t : op.targets) {
                    JsonObject to = obj("ActivityGuid", t.ActivityGuid, "ActivityName", activityName(flow, t.ActivityGuid),
                            "Is_TargetTransactor_Editable", t.Is_TargetTransactor_Editable,
                            "TransactorAllowMaxCount", t.TransactorAllowMaxCount, "Is_ShowSelectUser", t.Is_ShowSelectUser);
                    to.add("DefaultTransactorList", transactors(t.defaultTransactors));
                    to.add("TransactorFilterList", transactors(t.filterTransactors));
                    targets.add(to);
                }
                JsonObject o = obj("OperationGuid", op.OperationGuid, "OperationName", op.OperationName,
                        "Is_RequireOpinion", op.Is_RequireOpinion, "Is_ShowOperationPage", op.Is_ShowOperationPage,
                        "DefaultOpinion", op.DefaultOpinion, "IsSongPY", op.IsSongPY, "PYNeedUsers", op.PYNeedUsers,
                        "OperationType", op.OperationType);
                o.add("TargetActivityList", items("TargetActivityInfo", targets));
                ops.add(o);
            }
            w.add("OperationList", items("OperationInfo", ops));
        }
        return ok(area("Workflowinfo", w));
    }

    private JsonObject opinions(List<String> texts) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (String t : texts) {
            list.add(obj("OpinionText", t));
        }
        return ok(area("OpinionList", items("OpinionInfo", list)));
    }

    /** Handles the user's waiting item: records the opinion, moves the item to done and creates the next steps' items. */
    private JsonObject dealWaitHandle(Store.User me, JsonObject req) {
        String guid = s(req, "MessageItemGuid");
        Store.Instance inst = store.instanceOfItem(guid);
        Store.Item it = inst == null ? null : store.item(inst, guid);
        if (it == null || !it.HandlerGuid.equals(me.UserGuid) || !"wait".equals(it.Status)) {
            return refuse("该待办已处理或不存在");
        }
        Store.Flow flow = store.flow(inst.ProcessGuid);
        Store.Activity act = store.activity(flow, it.ActivityGuid);
        Store.Operation op = null;
        for (Store.Operation o : act.operations) {
            if (o.OperationGuid.equals(s(req, "OperationGuid"))) {
                op = o;
            }
        }
        if (op == null) {
            return refuse("办理操作不存在");
        }
        String opinion = s(req, "Opinion");
        if ("10".equals(op.Is_RequireOpinion) && opinion.trim().length() == 0) {
            return refuse("请填写意见");
        }
        // target step -> handlers, from the request, or the operation's defaults when it names none
        List<Object[]> next = new ArrayList<Object[]>();
        JsonElement targetList = req.get("TargetActivityList");
        if (targetList != null && targetList.isJsonArray() && targetList.getAsJsonArray().size() > 0) {
            for (JsonElement e : targetList.getAsJsonArray()) {
                JsonObject ti = e.getAsJsonObject().getAsJsonObject("TargetActivityInfo");
                Store.Target t = null;
                for (Store.Target x : op.targets) {
                    if (x.ActivityGuid.equals(s(ti, "ActivityGuid"))) {
                        t = x;
                    }
                }
                if (t == null) {
                    return refuse("目标步骤不存在: " + s(ti, "ActivityGuid"));
                }
                next.add(new Object[] { t, split(s(ti, "HandlePerson")) });
            }
        } else {
            for (Store.Target t : op.targets) {
                next.add(new Object[] { t, new ArrayList<String>() });
            }
        }
        List<Store.Item> created = new ArrayList<Store.Item>();
        for (Object[] n : next) {
            Store.Target t = (Store.Target) n[0];
            if ("end".equals(t.ActivityGuid)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<String> handlers = (List<String>) n[1];
            if (handlers.isEmpty()) {
                handlers = t.defaultTransactors;
            }
            if (handlers.isEmpty()) {
                return refuse("请选择处理人");
            }
            for (String h : handlers) {
                if (store.user(h) == null) {
                    return refuse("处理人不存在: " + h);
                }
                Store.Item ni = new Store.Item();
                ni.MessageItemGuid = Store.guid();
                ni.ActivityGuid = t.ActivityGuid;
                ni.HandlerGuid = h;
                ni.FromUserGuid = me.UserGuid;
                ni.GenerateDate = Store.now();
                created.add(ni);
            }
        }
        inst.items.addAll(created);
        it.Status = "done";
        it.HandleDate = Store.now();
        Store.FlowRecord r = new Store.FlowRecord();
        r.ActivityName = act.ActivityName;
        r.HandleUserName = me.DisplayName;
        r.HandleDateTime = it.HandleDate;
        r.Opinion = opinion;
        inst.history.add(r);
        return ok(null);
    }

    private JsonObject deleteMaterial(Store.User me, JsonObject req) {
        String guid = s(req, "MessageItemGuid");
        Store.Instance inst = store.instanceOfItem(guid);
        Store.Item it = inst == null ? null : store.item(inst, guid);
        if (it == null || !it.HandlerGuid.equals(me.UserGuid) || !"wait".equals(it.Status)) {
            return refuse("该待办已处理或不存在");
        }
        for (Iterator<Store.Material> i = inst.materials.iterator(); i.hasNext();) {
            if (i.next().MaterialInstanceGuid.equals(s(req, "MaterialInstanceGuid"))) {
                i.remove();
                return ok(null);
            }
        }
        return refuse("材料不存在");
    }

    /** The form page FormShowUrl points at: title, materials and flow history of the item's instance. */
    public String formHtml(String messageItemGuid) {
        synchronized (store) {
            Store.Instance inst = store.instanceOfItem(messageItemGuid);
            if (inst == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                    .append(html(inst.Title)).append("</h3><ul>");
            for (Store.Material m : inst.materials) {
                sb.append("<li>").append(html(m.MaterialInstanceName)).append("</li>");
            }
            sb.append("</ul><table>");
            for (Store.FlowRecord r : inst.history) {
                sb.append("<tr><td>").append(html(r.ActivityName)).append("</td><td>").append(html(r.HandleUserName))
                        .append("</td><td>").append(html(r.HandleDateTime)).append("</td><td>").append(html(r.Opinion))
                        .append("</td></tr>");
            }
            return sb.append("</table></body></html>").toString();
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- news (WebInfo)

    private JsonObject newsCategories() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.NewsCategory c : store.newsCategories) {
            list.add(obj("CategoryGuid", c.CategoryGuid, "CategoryName", c.CategoryName,
                    "ParentCategoryGuid", c.ParentCategoryGuid, "IsTongzhiGongGao", c.IsTongzhiGongGao));
        }
        return ok(area("CateGoryList", items("CateGoryInfo", list)));
    }

    /** true when the category is the wanted one or lies below it */
    private boolean inCategory(String category, String wanted) {
        for (int depth = 0; category.length() > 0 && depth < 50; depth++) {
            if (category.equals(wanted)) {
                return true;
            }
            String parent = "";
            for (Store.NewsCategory c : store.newsCategories) {
                if (c.CategoryGuid.equals(category)) {
                    parent = c.ParentCategoryGuid;
                }
            }
            category = parent;
        }
        return false;
    }

    private JsonObject newsList(Store.User me, JsonObject req) {
        String cat = s(req, "CategoryGuid");
        String kw = s(req, "KeyWord");
        List<Store.News> found = new ArrayList<Store.News>();
        for (Store.News n : store.news) {
            if ((cat.length() == 0 || inCategory(n.CategoryGuid, cat)) && (kw.length() == 0 || n.txtTitle.contains(kw))) {
                found.add(n);
            }
        }
        Collections.sort(found, new Comparator<Store.News>() {
            @Override
            public int compare(Store.News a, Store.News b) {
                return b.PostDate.compareTo(a.PostDate);
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.News n : page(found, s(req, "CurrentPageIndex"), s(req, "PageSize"))) {
            list.add(obj("InfoGuid", n.InfoGuid, "txtTitle", n.txtTitle, "PostDate", n.PostDate,
                    "PostUserName", n.PostUserName, "IsRead", n.readers.contains(me.UserGuid) ? "1" : "0",
                    "FeedBackCount", String.valueOf(n.feedback.size()), "HasAttach", n.attachGuids.isEmpty() ? "0" : "1"));
        }
        return ok(area("InfoList", items("Info", list)));
    }

    private Store.News news(String guid) {
        for (Store.News n : store.news) {
            if (n.InfoGuid.equals(guid)) {
                return n;
            }
        }
        return null;
    }

    private JsonObject newsDetail(Store.User me, JsonObject req) {
        Store.News n = news(s(req, "InfoGuid"));
        if (n == null) {
            return refuse("信息不存在");
        }
        if (!n.readers.contains(me.UserGuid)) {
            n.readers.add(me.UserGuid);
        }
        List<JsonObject> files = new ArrayList<JsonObject>();
        for (String g : n.attachGuids) {
            Store.StoredFile f = store.file(g);
            if (f != null) {
                files.add(obj("AttachGuid", f.Guid, "AttachFileName", f.Name, "DownLoadUrl", fileUrl(f.Guid),
                        "AttachLength", String.valueOf(f.data.length)));
            }
        }
        JsonObject d = obj("title", n.txtTitle, "postUserName", n.PostUserName, "infoDate", n.PostDate, "content", n.Content);
        d.add("AttachFiles", items("SingleFile", files));
        return ok(area("SigleInfoRecord", d));
    }

    private JsonObject newsFeedback(JsonObject req) {
        Store.News n = news(s(req, "InfoGuid"));
        if (n == null) {
            return refuse("信息不存在");
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.NewsFeedback f : n.feedback) {
            list.add(obj("UserGuid", f.UserGuid, "DispName", f.DispName, "FeedBackContent", f.FeedBackContent, "BackTime", f.BackTime));
        }
        return ok(area("FeedBackList", items("FeedBack", list)));
    }

    // ---------------------------------------------------------------- counts and system messages

    private JsonObject newCounts(Store.User me) {
        int todo = 0;
        for (Store.Instance inst : store.instances) {
            for (Store.Item it : inst.items) {
                if (it.HandlerGuid.equals(me.UserGuid) && "wait".equals(it.Status)) {
                    todo++;
                }
            }
        }
        int mails = 0;
        for (Store.Mail m : store.mails) {
            Store.Recipient r = recipient(m, me.UserGuid);
            if (r != null && r.state.length() == 0 && !"1".equals(r.haveread)) {
                mails++;
            }
        }
        return ok(obj("NewWaitHandleCount", String.valueOf(todo), "NewMailsCount", String.valueOf(mails)));
    }

    private List<Store.Alert> myAlerts(Store.User me) {
        List<Store.Alert> mine = new ArrayList<Store.Alert>();
        for (Store.Alert a : store.alerts) {
            if (a.UserGuid.equals(me.UserGuid)) {
                mine.add(a);
            }
        }
        Collections.sort(mine, new Comparator<Store.Alert>() {
            @Override
            public int compare(Store.Alert a, Store.Alert b) {
                return b.FeedBackTime.compareTo(a.FeedBackTime);
            }
        });
        return mine;
    }

    private JsonObject alertCount(Store.User me) {
        return ok(area("SysAlertNum", obj("SystemMessageNum", String.valueOf(myAlerts(me).size()))));
    }

    private JsonObject alertList(Store.User me, JsonObject req) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Alert a : page(myAlerts(me), s(req, "CurrentPageIndex"), s(req, "PageSize"))) {
            list.add(obj("InfoGuid", a.InfoGuid, "MailGuid", a.MailGuid, "Subject", a.Subject, "Content", a.Content,
                    "DisplayName", a.DisplayName, "FeedBackTime", a.FeedBackTime));
        }
        JsonObject sm = new JsonObject();
        sm.add("InfoList", items("Info", list));
        return ok(area("SystemMessage", sm));
    }

    private JsonObject alertsDone(Store.User me, JsonObject req) {
        List<String> guids = split(s(req, "InfoGuidList"));
        for (Iterator<Store.Alert> it = store.alerts.iterator(); it.hasNext();) {
            Store.Alert a = it.next();
            if (a.UserGuid.equals(me.UserGuid) && guids.contains(a.InfoGuid)) {
                it.remove();
            }
        }
        return ok(null);
    }

    // ---------------------------------------------------------------- net disk

    private JsonObject diskFolders() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        list.add(obj("FolderID", "user", "FolderName", "我的文件"));
        list.add(obj("FolderID", "myshare", "FolderName", "我的共享"));
        list.add(obj("FolderID", "share", "FolderName", "共享文件"));
        list.add(obj("FolderID", "ou", "FolderName", "部门文件"));
        return ok(area("FolderList", items("FolderInfo", list)));
    }

    /** The user owns the item, or it or a folder above it is shared with everyone or with the user's department. */
    private boolean canSee(Store.User me, Store.DiskItem d) {
        for (int depth = 0; d != null && depth < 50; depth++) {
            if (d.OwnerGuid.equals(me.UserGuid) || "ALL".equals(d.ShareScope)
                    || (d.ShareScope.length() > 0 && d.ShareScope.equals(me.OUGuid))) {
                return true;
            }
            d = store.diskItem(d.ParentGuid);
        }
        return false;
    }

    private Store.DiskItem ownItem(Store.User me, String guid) {
        Store.DiskItem d = store.diskItem(guid);
        return d != null && d.OwnerGuid.equals(me.UserGuid) ? d : null;
    }

    /** "user" (the user's root) or one of the user's folders */
    private boolean ownFolder(Store.User me, String guid) {
        Store.DiskItem d = ownItem(me, guid);
        return "user".equals(guid) || (d != null && "1".equals(d.IsFolder));
    }

    private JsonObject diskChildren(Store.User me, JsonObject req) {
        String folder = s(req, "FolderGuid");
        List<Store.DiskItem> found = new ArrayList<Store.DiskItem>();
        for (Store.DiskItem d : store.disk) {
            boolean mine = d.OwnerGuid.equals(me.UserGuid);
            boolean hit;
            if ("user".equals(folder)) {
                hit = mine && "user".equals(d.ParentGuid);
            } else if ("myshare".equals(folder)) {
                hit = mine && d.ShareScope.length() > 0;
            } else if ("share".equals(folder)) {
                hit = !mine && "ALL".equals(d.ShareScope);
            } else if ("ou".equals(folder)) {
                hit = !mine && d.ShareScope.length() > 0 && d.ShareScope.equals(me.OUGuid);
            } else {
                hit = d.ParentGuid.equals(folder);
            }
            if (hit) {
                found.add(d);
            }
        }
        Store.DiskItem parent = store.diskItem(folder);
        if (parent != null && !canSee(me, parent)) {
            return refuse("无权查看该文件夹");
        }
        Collections.sort(found, new Comparator<Store.DiskItem>() {
            @Override
            public int compare(Store.DiskItem a, Store.DiskItem b) {
                int c = b.IsFolder.compareTo(a.IsFolder);
                return c != 0 ? c : a.Name.compareTo(b.Name);
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.DiskItem d : found) {
            Store.StoredFile f = store.file(d.Guid);
            boolean isFolder = "1".equals(d.IsFolder);
            list.add(obj("Guid", d.Guid, "Name", d.Name, "IsFolder", d.IsFolder,
                    "FileLength", String.valueOf(isFolder || f == null ? 0 : f.data.length), "UpLoadDate", d.UpLoadDate,
                    "DownLoadUrl", isFolder ? "" : fileUrl(d.Guid)));
        }
        return ok(area("ChildFilesList", items("ChildFilesInfo", list)));
    }

    private JsonObject diskCreateFolder(Store.User me, JsonObject req) {
        String parent = s(req, "ParentGuid");
        String name = s(req, "FolderName").trim();
        if (!ownFolder(me, parent)) {
            return refuse("只能在自己的文件夹下创建文件夹");
        }
        if (name.length() == 0) {
            return refuse("请输入文件夹名称");
        }
        for (Store.DiskItem d : store.disk) {
            if (d.OwnerGuid.equals(me.UserGuid) && d.ParentGuid.equals(parent) && d.Name.equals(name)) {
                return refuse("同名文件夹已存在");
            }
        }
        Store.DiskItem d = new Store.DiskItem();
        d.Guid = Store.guid();
        d.Name = name;
        d.IsFolder = "1";
        d.ParentGuid = parent;
        d.OwnerGuid = me.UserGuid;
        d.UpLoadDate = Store.now();
        store.disk.add(d);
        return ok(null);
    }

    private JsonObject diskDelete(Store.User me, JsonObject req) {
        Store.DiskItem d = ownItem(me, s(req, "Guid"));
        if (d == null) {
            return refuse("只能删除自己的文件");
        }
        deleteDiskItem(d);
        return ok(null);
    }

    private void deleteDiskItem(Store.DiskItem d) {
        store.disk.remove(d);
        Store.StoredFile f = store.file(d.Guid);
        if (f != null) {
            store.files.remove(f);
        }
        for (Store.DiskItem child : new ArrayList<Store.DiskItem>(store.disk)) {
            if (child.ParentGuid.equals(d.Guid)) {
                deleteDiskItem(child);
            }
        }
    }

    private JsonObject diskShare(Store.User me, JsonObject req) {
        Store.DiskItem d = ownItem(me, s(req, "Guid"));
        if (d == null) {
            return refuse("只能共享自己的文件");
        }
        String ou = s(req, "OUGuid");
        d.ShareScope = "ALL".equals(s(req, "Scope")) ? "ALL" : (ou.length() > 0 ? ou : me.OUGuid);
        return ok(null);
    }

    private JsonObject diskCancelShare(Store.User me, JsonObject req) {
        Store.DiskItem d = ownItem(me, s(req, "Guid"));
        if (d == null) {
            return refuse("只能取消自己的共享");
        }
        d.ShareScope = "";
        return ok(null);
    }

    /** The upload slot: the file goes into the folder named by ClientGuid, under AttachGuid. */
    private JsonObject diskUploadInfo(Store.User me, JsonObject req) {
        String folder = s(req, "FolderGuid");
        if (!ownFolder(me, folder)) {
            return refuse("只能上传到自己的文件夹");
        }
        if (s(req, "FileName").trim().length() == 0) {
            return refuse("文件名不能为空");
        }
        return ok(obj("ClientGuid", folder, "AttachGuid", Store.guid()));
    }

    private JsonObject uploadDiskFile(Store.User me, Map<String, String> q, String fileName, byte[] data) {
        String folder = q.get("ClientGuid");
        if (!ownFolder(me, folder)) {
            return refuse("只能上传到自己的文件夹");
        }
        String guid = q.get("AttachGuid");
        if (guid == null || guid.length() == 0 || store.diskItem(guid) != null) {
            guid = Store.guid();
        }
        Store.DiskItem d = new Store.DiskItem();
        d.Guid = guid;
        d.Name = fileName;
        d.IsFolder = "0";
        d.ParentGuid = folder;
        d.OwnerGuid = me.UserGuid;
        d.UpLoadDate = Store.now();
        store.disk.add(d);
        store.putFile(guid, fileName, data);
        return ok(null);
    }

    // ---------------------------------------------------------------- uploads (UpdateAttachFile_V6)

    /**
     * UpdateAttachFile_V6: q holds the query parameters, data the uploaded file (null for the plain
     * GET that re-uses an existing attachment).
     */
    public JsonObject upload(Map<String, String> q, String fileName, byte[] data) {
        synchronized (store) {
            String userGuid = q.containsKey("userguid") ? q.get("userguid") : q.get("UserGuid");
            Store.User me = store.user(userGuid == null ? "" : userGuid);
            if (me == null) {
                return refuse("用户不存在，请重新登录");
            }
            String type = q.get("type") == null ? "" : q.get("type");
            String name = q.get("AttachName") == null || q.get("AttachName").length() == 0 ? fileName : q.get("AttachName");
            if ("DBMail".equals(type)) {
                return uploadMailAttach(me, q, name, data);
            }
            if (data == null) {
                return refuse("没有收到文件");
            }
            if ("NetHardDisk".equals(type)) {
                return uploadDiskFile(me, q, name, data);
            }
            if ("PDF".equals(type) || "ZWWord".equals(type)) {
                String itemGuid = "PDF".equals(type) ? q.get("ClientGuid") : q.get("MessageItemGuid");
                Store.Instance inst = store.instanceOfItem(itemGuid == null ? "" : itemGuid);
                Store.Item it = inst == null ? null : store.item(inst, itemGuid);
                if (it == null || !it.HandlerGuid.equals(me.UserGuid) || !"wait".equals(it.Status)) {
                    return refuse("该待办已处理或不存在");
                }
                if ("PDF".equals(type)) {
                    inst.pdfGuid = Store.guid();
                    store.putFile(inst.pdfGuid, name, data);
                    return ok(null);
                }
                for (Store.Material m : inst.materials) {
                    if ("webflowattach".equals(m.MaterialType)) {
                        m.MaterialInstanceName = name;
                        store.putFile(m.MaterialInstanceGuid, name, data);
                        return ok(null);
                    }
                }
                Store.Material m = new Store.Material();
                m.MaterialInstanceGuid = Store.guid();
                m.MaterialInstanceName = name;
                m.MaterialType = "webflowattach";
                inst.materials.add(m);
                store.putFile(m.MaterialInstanceGuid, name, data);
                return ok(null);
            }
            return refuse("未知的上传类型: " + type);
        }
    }

    /** A stored file for download, or null. */
    public Store.StoredFile file(String guid) {
        synchronized (store) {
            return store.file(guid);
        }
    }

    // ---------------------------------------------------------------- schedules

    private static JsonObject scheduleInfo(Store.Schedule s) {
        return obj("ScheduleGuid", s.ScheduleGuid, "Subject", s.Subject, "Location", s.Location,
                "FromDateTime", s.FromDateTime, "ToDateTime", s.ToDateTime, "ActivityDescription", s.ActivityDescription,
                "Importance", s.Importance, "IFNotice", s.IFNotice, "SendTime", s.SendTime, "TXMobile", s.TXMobile);
    }

    private JsonObject scheduleSave(Store.User me, JsonObject req) {
        String guid = s(req, "ScheduleGuid");
        Store.Schedule sc = null;
        if (guid.length() > 0) {
            for (Store.Schedule x : store.schedules) {
                if (x.ScheduleGuid.equals(guid) && x.UserGuid.equals(me.UserGuid)) {
                    sc = x;
                }
            }
            if (sc == null) {
                return refuse("日程不存在");
            }
        } else {
            sc = new Store.Schedule();
            sc.ScheduleGuid = Store.guid();
            sc.UserGuid = me.UserGuid;
            store.schedules.add(sc);
        }
        sc.Subject = s(req, "Subject");
        sc.Location = s(req, "Location");
        sc.FromDateTime = s(req, "FromDateTime");
        sc.ToDateTime = s(req, "ToDateTime");
        sc.ActivityDescription = s(req, "ActivityDescription");
        sc.Importance = s(req, "Importance");
        sc.IFNotice = s(req, "IFNotice");
        sc.SendTime = s(req, "SendTime");
        sc.TXMobile = s(req, "TXMobile");
        return ok(null);
    }

    /** The user's schedules, in the ScheduleList shape ScheduleUtil.parseScheduleList reads. */
    private JsonObject scheduleList(Store.User me) {
        List<Store.Schedule> mine = new ArrayList<Store.Schedule>();
        for (Store.Schedule sc : store.schedules) {
            if (sc.UserGuid.equals(me.UserGuid)) {
                mine.add(sc);
            }
        }
        Collections.sort(mine, new Comparator<Store.Schedule>() {
            @Override
            public int compare(Store.Schedule a, Store.Schedule b) {
                return a.FromDateTime.compareTo(b.FromDateTime);
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Schedule sc : mine) {
            list.add(scheduleInfo(sc));
        }
        return ok(area("ScheduleList", items("ScheduleInfo", list)));
    }
}
