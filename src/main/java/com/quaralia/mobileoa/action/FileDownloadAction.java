/*
 * Queues attachment downloads with the shared DownloadManager and, for callers that do not handle
 * the result themselves, records and opens each finished file. download fills a DownloadTask with
 * URL, name, category, lowercase extension and target folder, then either installs a listener that
 * calls saveRecord and opens the file or passes a null listener. saveRecord creates
 * MOA_DownloadRecord when needed and inserts one row per call.
 */
package com.quaralia.mobileoa.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.download.DownloadListener;
import com.quaralia.frame.core.download.DownloadManager;
import com.quaralia.frame.core.download.DownloadTask;
import com.quaralia.frame.core.utils.FileOpenUtil;

import java.io.File;

/**
 * 附件下载
 */
public class FileDownloadAction {

    private Context context;

    public FileDownloadAction(Context context) {
        this.context = context;
    }

    /**
     * 下载文件到附件目录（待办附件在attach/todo下，其他在attach/分类名下）
     *
     * @param notifyCaller true时由注册到DownloadManager的调用方处理下载结果；
     *                     false时下载完成后记录并打开文件，失败时提示
     * @return 下载任务id
     */
    public long download(String url, String fileName, String category, boolean notifyCaller) {
        final DownloadTask task = new DownloadTask();
        task.url = url;
        task.fileName = fileName;
        task.category = category;
        task.fileType = getFileType(fileName);
        task.saveDir = AppUtil.getStoragePath() + "/attach/" + ("待办".equals(category) ? "todo" : category);
        DownloadManager manager = DownloadManager.getInstance(context);
        // The listener is given to the manager before addTask, so it is in place when the task
        // starts.
        manager.setListener(notifyCaller ? null : new DownloadListener() {
            @Override
            public void onStart(long taskId, int fileLength) {
            }

            @Override
            public void onPercent(long taskId, int completeSize, int fileSize) {
            }

            @Override
            public void onPause(long taskId) {
            }

            @Override
            public void onFinish(long taskId, String savePath) {
                // The listener captures the final task, so saveRecord writes whatever values that
                // object holds at finish; the file opened comes from the callback's savePath.
                saveRecord(task);
                FileOpenUtil.openFile(context, new File(savePath));
            }

            @Override
            public void onError(long taskId, String msg) {
                ToastUtils.show(context, "文件下载失败");
            }
        });
        manager.addTask(task, true);
        return task.taskId;
    }

    /**
     * 文件类型（扩展名，小写）
     */
    public String getFileType(String fileName) {
        int index = fileName.lastIndexOf('.');
        // Text after the last dot, lowercased: "Report.Final.PDF" gives "pdf" and "a.tar.gz" gives
        // "gz"; a name with no dot, or one ending in a dot, gives "".
        return index < 0 ? "" : fileName.substring(index + 1).toLowerCase();
    }

    /**
     * 保存本地下载记录
     */
    public void saveRecord(DownloadTask task) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // Created with IF NOT EXISTS on each call, so the first record needs no separate schema
        // setup; every column is TEXT, so taskId is stored as its decimal string.
        db.execSQL("CREATE TABLE IF NOT EXISTS MOA_DownloadRecord (TaskId TEXT, FileName TEXT, Url TEXT,"
                + " Category TEXT, SavePath TEXT, FileSize TEXT, FileType TEXT)");
        ContentValues values = new ContentValues();
        values.put("TaskId", String.valueOf(task.taskId));
        values.put("FileName", task.fileName);
        values.put("Url", task.url);
        values.put("Category", task.category);
        values.put("SavePath", task.savePath);
        values.put("FileSize", task.fileSize);
        values.put("FileType", task.fileType);
        db.insert("MOA_DownloadRecord", null, values);
    }
}
