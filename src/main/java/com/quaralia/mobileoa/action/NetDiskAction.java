/*
 * Drives the network disk screens. It starts tasks that list folders and child files, register and
 * upload files, look up share targets, create folders, delete and cancel shares. Each task reports
 * to the owning activity, which must implement MessageListener, under a small integer code. The
 * parse methods turn the UserArea of a reply into folder or file models, and an empty list stands
 * in for an unreadable reply. Smaller helpers load file icons from assets, format sizes, convert
 * dp to pixels and give a fixed temp photo path.
 */
package com.quaralia.mobileoa.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;

import com.quaralia.frame.R;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.file.FileUtils;
import com.quaralia.frame.core.log.LogUtil;
import com.quaralia.frame.core.task.MessageDispatcher.MessageListener;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.actys.MOANetDiskCreateFolderActivity;
import com.quaralia.mobileoa.mail.ChildFilesTask;
import com.quaralia.mobileoa.mail.DeleteTask;
import com.quaralia.mobileoa.mail.FileMoveTask;
import com.quaralia.mobileoa.mail.FileUpdateTask;
import com.quaralia.mobileoa.mail.FolderListTask;
import com.quaralia.mobileoa.mail.ShareTargetsTask;
import com.quaralia.mobileoa.mail.UploadAttachTask;
import com.quaralia.mobileoa.model.MOANetDiskFileInfoModel;
import com.quaralia.mobileoa.model.MOANetDiskFolderInfoModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetDiskAction extends BaseAction {

    /**
     * The same object as the inherited activity, kept as a Context for resource and asset access.
     */
    public Context context;

    public NetDiskAction(MOABaseActivity activity) {
        super(activity);
        context = activity;
    }

    /**
     * applyDimension returns a float and the cast truncates it: 10 dp at density 1.5 gives 15, and
     * 10 dp at density 1.33 gives 13.3, which becomes 13.
     */
    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 格式化文件尺寸
     */
    public static String formatFileSize(long size) {
        return FileUtils.formatFileSize(size);
    }

    public String getTempPhotoPath() {
        // Always returns the same path under the app storage root, so each caller gets the same
        // file location.
        return AppUtil.getStoragePath() + "/upload/temp.png";
    }

    public List<MOANetDiskFolderInfoModel> parseFolders(JsonObject result) {
        List<MOANetDiskFolderInfoModel> netdiskLst = new ArrayList<MOANetDiskFolderInfoModel>();
        try {
            JsonArray netdiskArr = result.get("UserArea").getAsJsonObject().getAsJsonArray("FolderList");
            // Each array element is read through its FolderInfo member; any failure is logged and
            // yields an empty list.
            netdiskLst = JsonUtil.parseList(netdiskArr, MOANetDiskFolderInfoModel.class, "FolderInfo");
        } catch (Exception e) {
            LogUtil.log("netdiskLst is Null");
        }
        return netdiskLst;
    }

    /**
     * 请求网盘文件夹列表
     */
    public void getFolders(String folderGuid) {
        // Every request below casts the activity to MessageListener, so an activity without that
        // interface fails here with ClassCastException.
        FolderListTask task = new FolderListTask(1, (MessageListener) activity);
        task.folderGuid = folderGuid;
        task.start();
    }

    /**
     * 请求更新网盘文件
     */
    public void requestUpload(String fileName, long fileSize, String folderGuid) {
        // Code 9 is used for the upload request; the file upload itself goes through uploadFile
        // with code 8.
        FileUpdateTask task = new FileUpdateTask(9, (MessageListener) activity);
        task.folderGuid = folderGuid;
        task.fileSize = fileSize;
        task.fileName = fileName;
        task.start();
    }

    public void uploadFile(String fileGuid, HashMap<String, Object> map) {
        // The upload task takes a list of attachments, so the single map is wrapped in a
        // one-element list.
        List<HashMap<String, Object>> lst = new ArrayList<HashMap<String, Object>>();
        lst.add(map);

        UploadAttachTask task = new UploadAttachTask(8, (MessageListener) activity);
        task.attachList = lst;
        // The passed fileGuid is sent as the client guid of the attachment.
        task.clientGuid = fileGuid;
        task.attachType = "NetHardDisk";//业务类型
        task.start();
    }

    /**
     * 请求共享接收对象，isAll为false时只取本部门
     */
    public void shareFile(String guid, boolean isAll) {
        ShareTargetsTask task = new ShareTargetsTask(6, (MessageListener) activity);
        task.guid = guid;
        // Exactly one of scope and ouGuid is set: "ALL" for everyone, or the user's own department
        // guid from config.
        if (isAll) {
            task.scope = "ALL";
        } else {
            task.ouGuid = ConfigManager.getConfigValue("MOA_KEY_OUGuid");
        }
        task.start();
    }

    public List<MOANetDiskFileInfoModel> parseFiles(JsonObject result) {
        List<MOANetDiskFileInfoModel> childfilesLst = new ArrayList<MOANetDiskFileInfoModel>();
        // Read outside the try, so a reply without UserArea throws to the caller, while a missing
        // or malformed ChildFilesList silently gives an empty list.
        JsonObject userArea = result.get("UserArea").getAsJsonObject();
        try {
            JsonArray childFiles = userArea.get("ChildFilesList").getAsJsonArray();
            childfilesLst = JsonUtil.parseList(childFiles, MOANetDiskFileInfoModel.class, "ChildFilesInfo");
        } catch (Exception e) {
        }
        return childfilesLst;
    }

    public void getFiles(String folderGuid) {
        ChildFilesTask task = new ChildFilesTask(2, (MessageListener) activity);
        task.folderGuid = folderGuid;
        task.start();
    }

    public void createFolder(String parentGuid, String folderName) {
        // Folder creation is sent through FileMoveTask with code 3, with the new name and the
        // parent folder guid.
        FileMoveTask task = new FileMoveTask(3, (MessageListener) activity);
        task.folderName = folderName;
        task.parentGuid = parentGuid;
        task.start();
    }

    public Bitmap loadFileIcon(String fileName) {
        String typeName = "article";
        // The extension is whatever follows the last dot, kept in its original case:
        // "report.final.pdf" gives "pdf", and a name with no dot or an empty name keeps "article".
        if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
            typeName = fileName.substring(fileName.lastIndexOf(".") + 1);//扩展名
        }
        Bitmap fileIcon;
        try {
            // A missing asset for this extension throws IOException, which falls through to the
            // bundled drawable below.
            InputStream is = context.getResources().getAssets().open("imgRes/attachicon/ico_" + typeName + "_large@2x.png");
            fileIcon = BitmapFactory.decodeStream(is);
            is.close();
            // An asset that exists but does not decode gives null, so the generic article asset is
            // tried instead.
            if (fileIcon == null) {
                is = context.getResources().getAssets().open("imgRes/attachicon/ico_article_large@2x.png");
                fileIcon = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (IOException e) {
            fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_netdisk_article);
        }
        return fileIcon;
    }

    public void openCreateFolder(String folderguid) {
        Intent intent = new Intent(activity, MOANetDiskCreateFolderActivity.class);
        intent.putExtra("parentguid", folderguid);
        // Request code 14 is the one the activity receives in onActivityResult when the create
        // folder screen returns.
        activity.startActivityForResult(intent, 14);
    }

    public void deleteFile(String guid) {
        // Delete and cancel-share use the same task; codes 5 and 7 let the listener tell them
        // apart.
        DeleteTask task = new DeleteTask(5, (MessageListener) activity);
        task.targetGuid = guid;
        task.start();
    }

    public void cancelShare(String guid) {
        // Code 7 marks this request as a share cancel, as opposed to a delete.
        DeleteTask task = new DeleteTask(7, (MessageListener) activity);
        task.targetGuid = guid;
        task.start();
    }
}
