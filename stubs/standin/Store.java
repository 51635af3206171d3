/*
 * Stand-in for the platform, office and IM servers the app talks to (runs and tests only, on
 * loopback): the in-memory data they share, seeded from stubs/standin/seed.json.
 */
package standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    public static class Ou {
        public String OUGuid = "", OUName = "", ParentOUGuid = "", OrderNumber = "";
    }

    public static class User {
        public String UserGuid = "", LoginID = "", Password = "", DisplayName = "", OUGuid = "", OrderNumber = "",
                Title = "", TelephoneOffice = "", TelephoneHome = "", Mobile = "", Email = "", Sex = "", Fax = "",
                PostalAddress = "", PostalCode = "", Description = "", ShortMobile = "", QQNumber = "",
                NTXExtNumber = "", NamePYShou = "", SequenceId = "", Mark = "";
        /** guid of the uploaded head photo in files, "" when none */
        public String photoGuid = "";
        public List<String> opinions = new ArrayList<String>();
        /** texts sent from 意见反馈 */
        public List<String> feedback = new ArrayList<String>();
    }

    public static class StoredFile {
        /** the data: Content as text, or DataFile, a file beside the seed file */
        public String Guid = "", Name = "", Content, DataFile;
        public transient byte[] data;
    }

    public static class Recipient {
        /** kind: "to", "cc" or "secret"; state: "" in the box, "deleted" in the recycle box, "purged" gone */
        public String UserGuid = "", kind = "to", haveread = "0", SignDate = "", state = "";
    }

    public static class MailFeedback {
        public String UserGuid = "", DISPNAME = "", Content = "", BackTime = "";
    }

    public static class Mail {
        public String MailGuid = "", Subject = "", FromUserGuid = "", SendTime = "", Content = "", NeedTaskMonitor = "0";
        public String senderState = "";
        public List<String> attachGuids = new ArrayList<String>();
        public List<Recipient> recipients = new ArrayList<Recipient>();
        public List<MailFeedback> feedback = new ArrayList<MailFeedback>();
    }

    public static class Alert {
        public String InfoGuid = "", UserGuid = "", MailGuid = "", Subject = "", Content = "", DisplayName = "", FeedBackTime = "";
    }

    public static class Target {
        public String ActivityGuid = "", Is_TargetTransactor_Editable = "", TransactorAllowMaxCount = "", Is_ShowSelectUser = "";
        public List<String> defaultTransactors = new ArrayList<String>();
        public List<String> filterTransactors = new ArrayList<String>();
    }

    public static class Operation {
        public String OperationGuid = "", OperationName = "", Is_RequireOpinion = "", Is_ShowOperationPage = "",
                DefaultOpinion = "", IsSongPY = "0", PYNeedUsers = "0", OperationType = "";
        public List<Target> targets = new ArrayList<Target>();
    }

    public static class Activity {
        public String ActivityGuid = "", ActivityName = "", ActivityDispName = "", SplitType = "", CanPDFSign = "0",
                AttachCompetence = "", CanEditZW = "0";
        public List<Operation> operations = new ArrayList<Operation>();
    }

    public static class Flow {
        public String ProcessGuid = "", Name = "";
        public List<Activity> activities = new ArrayList<Activity>();
    }

    public static class Material {
        /** the guid is also the key of the file in files */
        public String MaterialInstanceGuid = "", MaterialInstanceName = "", MaterialType = "";
    }

    public static class FlowRecord {
        public String ActivityName = "", HandleUserName = "", HandleDateTime = "", Opinion = "";
    }

    public static class Item {
        /** Status: "wait" (to do) or "done" */
        public String MessageItemGuid = "", ActivityGuid = "", HandlerGuid = "", FromUserGuid = "", GenerateDate = "",
                Status = "wait", CanHanle = "1", HandleDate = "";
    }

    public static class Instance {
        public String InstanceGuid = "", ProcessGuid = "", Title = "", Type = "", CreatorGuid = "", pdfGuid = "";
        public List<Material> materials = new ArrayList<Material>();
        public List<FlowRecord> history = new ArrayList<FlowRecord>();
        public List<Item> items = new ArrayList<Item>();
    }

    public static class DiskItem {
        /** ParentGuid "user" = the owner's root; ShareScope "" (private), "ALL" or an OUGuid */
        public String Guid = "", Name = "", IsFolder = "0", ParentGuid = "user", OwnerGuid = "", UpLoadDate = "", ShareScope = "";
    }

    public static class Schedule {
        public String ScheduleGuid = "", UserGuid = "", Subject = "", Location = "", FromDateTime = "", ToDateTime = "",
                ActivityDescription = "", Importance = "0", IFNotice = "0", SendTime = "", TXMobile = "";
    }

    public static class NewsCategory {
        public String CategoryGuid = "", CategoryName = "", ParentCategoryGuid = "", IsTongzhiGongGao = "0";
    }

    public static class NewsFeedback {
        public String UserGuid = "", DispName = "", FeedBackContent = "", BackTime = "";
    }

    public static class News {
        public String InfoGuid = "", CategoryGuid = "", txtTitle = "", PostDate = "", PostUserName = "", Content = "";
        public List<String> attachGuids = new ArrayList<String>();
        public List<String> readers = new ArrayList<String>();
        public List<NewsFeedback> feedback = new ArrayList<NewsFeedback>();
    }

    public static class FavCategory {
        public String CategoryGuid = "", UserGuid = "", CategoryName = "", ParentCategoryGuid = "", txtCatDes = "", OrderNumber = "";
    }

    public static class Fav {
        public String FavGuid = "", UserGuid = "", CategoryGuid = "", FavName = "", FavType = "", FavUrl = "", RelationGuid = "", CreatDate = "";
    }

    public static class ImMember {
        public String memberid = "", ismanager = "0";
    }

    public static class ImGroup {
        /** type "1" = group, "2" = room */
        public String groupid = "", groupname = "", type = "1";
        public List<ImMember> members = new ArrayList<ImMember>();
    }

    public static class AppVersion {
        /** FileGuid: the stored installer, "" when none is published */
        public String VersionName = "", FileGuid = "";
    }

    public AppVersion appVersion = new AppVersion();
    public List<Ou> ous = new ArrayList<Ou>();
    public List<User> users = new ArrayList<User>();
    public List<StoredFile> files = new ArrayList<StoredFile>();
    public List<Mail> mails = new ArrayList<Mail>();
    public List<Alert> alerts = new ArrayList<Alert>();
    public List<String> commonOpinions = new ArrayList<String>();
    public List<Flow> flows = new ArrayList<Flow>();
    public List<Instance> instances = new ArrayList<Instance>();
    public List<DiskItem> disk = new ArrayList<DiskItem>();
    public List<Schedule> schedules = new ArrayList<Schedule>();
    public List<NewsCategory> newsCategories = new ArrayList<NewsCategory>();
    public List<News> news = new ArrayList<News>();
    public List<FavCategory> favCategories = new ArrayList<FavCategory>();
    public List<Fav> favs = new ArrayList<Fav>();
    public List<ImGroup> imGroups = new ArrayList<ImGroup>();

    /** attachments uploaded for a mail not sent yet, by the ClientGuid (= OutboxGuid) of the upload */
    public transient Map<String, List<String>> outbox = new HashMap<String, List<String>>();

    /** The seed file: the system property standin.seed, else stubs/standin/seed.json under the working directory. */
    public static Store load() throws IOException {
        File seed = new File(System.getProperty("standin.seed", "stubs/standin/seed.json")).getAbsoluteFile();
        Store s = load(new FileInputStream(seed));
        for (StoredFile f : s.files) {
            if (f.DataFile != null) {
                f.data = Files.readAllBytes(new File(seed.getParentFile(), f.DataFile).toPath());
            }
        }
        return s;
    }

    public static Store load(InputStream in) throws IOException {
        try {
            Store s = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Store.class);
            s.outbox = new HashMap<String, List<String>>();
            for (StoredFile f : s.files) {
                f.data = f.Content == null ? new byte[0] : f.Content.getBytes(StandardCharsets.UTF_8);
                f.Content = null;
            }
            return s;
        } finally {
            in.close();
        }
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    public static String now() {
        return now("yyyy-MM-dd HH:mm:ss");
    }

    public static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public User user(String userGuid) {
        for (User u : users) {
            if (u.UserGuid.equals(userGuid)) {
                return u;
            }
        }
        return null;
    }

    public User userByLogin(String loginId) {
        for (User u : users) {
            if (u.LoginID.equalsIgnoreCase(loginId == null ? "" : loginId.trim())) {
                return u;
            }
        }
        return null;
    }

    public User userBySequence(String sequenceId) {
        for (User u : users) {
            if (u.SequenceId.equals(sequenceId)) {
                return u;
            }
        }
        return null;
    }

    public String displayName(String userGuid) {
        User u = user(userGuid);
        return u == null ? "" : u.DisplayName;
    }

    public Ou ou(String ouGuid) {
        for (Ou o : ous) {
            if (o.OUGuid.equals(ouGuid)) {
                return o;
            }
        }
        return null;
    }

    public String ouName(String ouGuid) {
        Ou o = ou(ouGuid);
        return o == null ? "" : o.OUName;
    }

    public StoredFile file(String guid) {
        for (StoredFile f : files) {
            if (f.Guid.equals(guid)) {
                return f;
            }
        }
        return null;
    }

    /** Stores (or replaces) a file under the guid and returns it. */
    public StoredFile putFile(String guid, String name, byte[] data) {
        StoredFile f = file(guid);
        if (f == null) {
            f = new StoredFile();
            f.Guid = guid;
            files.add(f);
        }
        f.Name = name;
        f.data = data;
        return f;
    }

    public Mail mail(String mailGuid) {
        for (Mail m : mails) {
            if (m.MailGuid.equals(mailGuid)) {
                return m;
            }
        }
        return null;
    }

    public Flow flow(String processGuid) {
        for (Flow f : flows) {
            if (f.ProcessGuid.equals(processGuid)) {
                return f;
            }
        }
        return null;
    }

    public Activity activity(Flow flow, String activityGuid) {
        for (Activity a : flow.activities) {
            if (a.ActivityGuid.equals(activityGuid)) {
                return a;
            }
        }
        return null;
    }

    /** whether one of the user's waiting to-dos has a PDF form at a step that signs on the PDF */
    public boolean needHandwrite(String userGuid) {
        for (Instance i : instances) {
            for (Item it : i.items) {
                if (it.HandlerGuid.equals(userGuid) && "wait".equals(it.Status) && i.pdfGuid.length() > 0
                        && "1".equals(activity(flow(i.ProcessGuid), it.ActivityGuid).CanPDFSign)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Instance instance(String instanceGuid) {
        for (Instance i : instances) {
            if (i.InstanceGuid.equals(instanceGuid)) {
                return i;
            }
        }
        return null;
    }

    public Instance instanceOfItem(String messageItemGuid) {
        for (Instance i : instances) {
            for (Item it : i.items) {
                if (it.MessageItemGuid.equals(messageItemGuid)) {
                    return i;
                }
            }
        }
        return null;
    }

    public Item item(Instance inst, String messageItemGuid) {
        for (Item it : inst.items) {
            if (it.MessageItemGuid.equals(messageItemGuid)) {
                return it;
            }
        }
        return null;
    }

    public DiskItem diskItem(String guid) {
        for (DiskItem d : disk) {
            if (d.Guid.equals(guid)) {
                return d;
            }
        }
        return null;
    }

    public ImGroup imGroup(String id, String type) {
        for (ImGroup g : imGroups) {
            if (g.groupid.equals(id) && g.type.equals(type)) {
                return g;
            }
        }
        return null;
    }
}
