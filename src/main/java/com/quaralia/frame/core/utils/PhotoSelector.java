package com.quaralia.frame.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quaralia.frame.core.app.AppUtil;

import java.io.File;

/**
 * Gets a photo from the camera (takePhoto, then getCameraPhotoPath in onActivityResult) or from
 * the gallery (pickPhoto, then getPhotoPath with the result intent).
 */
public class PhotoSelector {

	/**
	 * Null means camera photos go to the default "photo" folder.
	 */
	private String folderPath;
	private String cameraPhotoPath;

	/**
	 * Folder for camera photos; without it they go to "photo" under the app storage.
	 */
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public void takePhoto(Activity activity, int requestCode) {
		// mkdirs is harmless when the folder already exists. Its result is not checked.
		File folder = folderPath == null ? new File(AppUtil.getStoragePath(), "photo") : new File(folderPath);
		folder.mkdirs();
		// The file is named by the current time in milliseconds, so successive captures do not
		// overwrite each other.
		File photo = new File(folder, System.currentTimeMillis() + ".jpg");
		// The camera result carries no path, so the path is kept here. A second takePhoto before
		// the result arrives replaces it.
		cameraPhotoPath = photo.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		activity.startActivityForResult(intent, requestCode);
	}

	public void pickPhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Path of the photo the last takePhoto asked the camera to write.
	 */
	public String getCameraPhotoPath() {
		return cameraPhotoPath;
	}

	/**
	 * File path of the picture chosen in the gallery; "" when it cannot be found.
	 */
	public String getPhotoPath(Activity activity, Intent data) {
		// data must be non-null and carry a URI.
		Uri uri = data.getData();
		// A file: URI already holds the path. Other URIs are looked up through the DATA column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = "";
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first row is read. path stays "" when the cursor is null or empty.
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
