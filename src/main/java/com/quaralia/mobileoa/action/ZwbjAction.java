/*
 * Builds the Intent that opens a local document for editing in WPS; it only builds it and leaves
 * starting it to the caller.
 */
package com.quaralia.mobileoa.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 正文编辑：用WPS编辑待办正文，保存后WPS发出cn.wps.moffice.broadcast.AfterSaved广播
 */
public class ZwbjAction {

    private Activity activity;

    public ZwbjAction(Activity activity) {
        this.activity = activity;
    }

    /**
     * 以编辑方式打开文档的Intent；没有安装WPS时startActivity抛出异常
     */
    public Intent getEditIntent(String docPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The fixed package makes the Intent resolve only to that WPS app, with no chooser.
        intent.setPackage("cn.wps.moffice_eng");
        intent.setDataAndType(Uri.fromFile(new File(docPath)), "application/msword");
        intent.putExtra("OpenMode", "Normal");
        // These extras ask WPS to send its save broadcast and name this app's package as the third
        // party.
        intent.putExtra("SendSaveBroad", true);
        intent.putExtra("ThirdPartyPackage", activity.getPackageName());
        return intent;
    }
}
