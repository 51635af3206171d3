/*
 * Starts the system camera or gallery picker for attachments and fetches a URL's body. Both
 * pickers report back through the calling activity's onActivityResult, told apart by request code
 * 0 for the camera and 1 for the gallery.
 */
package com.quaralia.mobileoa.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.quaralia.frame.core.http.HttpUtil;

import java.io.File;
import java.io.IOException;

/**
 * 附件：拍照、相册选取、请求地址
 */
public class AttachFileAction {

    /**
     * 拍照，照片保存到out，返回requestCode 0
     */
    public static void takePhoto(Activity activity, File out) {
        // Creates the target folder first so the camera app has a place to write out; the mkdirs
        // result is not checked.
        out.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        activity.startActivityForResult(intent, 0);
    }

    /**
     * 从相册选取图片，返回requestCode 1
     */
    public static void pickPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * GET请求地址，返回内容
     */
    public static String requestUrl(String url) throws IOException {
        String response = HttpUtil.doGet(url);
        // A null body from HttpUtil.doGet becomes an IOException carrying the URL, so callers deal
        // with a single failure path.
        if (response == null) {
            throw new IOException("request failed: " + url);
        }
        return response;
    }
}
