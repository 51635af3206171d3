/*
 * Runs the profile photo and account requests for the hosting activity. It opens the system crop
 * screen, turns the cropped result into a Base64 JPEG string and passes it to an upload task. It
 * also fetches the user photo, saves one info field and changes the password. Each request builds
 * a task, fills its public fields and starts it with the activity cast to
 * MessageDispatcher.MessageListener, so the activity must implement that interface or the cast
 * throws ClassCastException.
 */
package com.quaralia.mobileoa.action;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.quaralia.frame.core.codec.StringCodec;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.mail.PhotoFetchTask;
import com.quaralia.mobileoa.mail.PhotoUploadTask;
import com.quaralia.mobileoa.mail.SaveSignatureTask;
import com.quaralia.mobileoa.mail.SignatureUploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageAction extends BaseAction {

	public ImageAction(MOABaseActivity activity) {
		super(activity);
	}

	/**
	 * 获取用户头像
	 */
	public void fetchUserPhoto() {
		PhotoFetchTask task = new PhotoFetchTask(1, (MessageDispatcher.MessageListener) activity);
		task.start();
	}

	/**
	 * 处理裁剪完成的图片
	 */
	public void handleImageResult(Intent data) {
		Bitmap photo = null;
		Bundle extras = data.getExtras();
		// Extras are checked first because cropImage asks for return-data, which puts the Bitmap
		// under "data". If extras exist but lack that key, photo stays null and nothing is
		// uploaded; the Uri branch runs only when there are no extras at all.
		if (extras != null) {
			photo = extras.getParcelable("data");
		} else {
			Uri photoUri = data.getData();
			if (photoUri != null) {
				try {
					photo = MediaStore.Images.Media.getBitmap(
							activity.getContentResolver(), photoUri);
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.show(activity, "图片读取失败");
				}
			}
		}

		if (photo != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 keeps the 150x150 crop at full JPEG quality. Base64.DEFAULT adds line
			// breaks to the encoded text.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] bitmapBytes = baos.toByteArray();
			String imageData = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);

			uploadPhoto(imageData);
			// The Bitmap is recycled only after its pixels have been copied into imageData, so it
			// must not be used after this line.
			photo.recycle();
		}
	}

	/**
	 * 上传图片至服务端
	 */
	public void uploadPhoto(String imageData) {
		activity.showLoading();
		PhotoUploadTask task = new PhotoUploadTask(4, (MessageDispatcher.MessageListener) activity);
		task.extension = ".jpg";
		task.imageData = imageData;
		task.start();
	}

	/**
	 * 调用系统裁剪图片
	 */
	public void cropImage(String path) {
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		// 获得图片的uri
		Uri uri = Uri.fromFile(new File(path));
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// 裁剪框的比例1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 输出的图片的尺寸大小
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// 裁剪区域是否支持缩放
		intent.putExtra("scale", true);
		// 是否返回bitmap对象
		intent.putExtra("return-data", true);
		// 关闭人脸识别
		intent.putExtra("noFaceDetection", true);

		// The result comes back to the activity under request code 11. With return-data set, the
		// 150x150 cropped Bitmap travels in the result extras, which handleImageResult reads
		// first.
		activity.startActivityForResult(intent, 11);
	}

	/**
	 * 修改个人信息的一项
	 */
	public void updateUserInfo(String infoType, String value) {
		SaveSignatureTask task = new SaveSignatureTask(2, (MessageDispatcher.MessageListener) activity);
		task.value = value;
		task.infoType = infoType;
		task.start();
	}

	/**
	 * 修改密码
	 */
	public void changePassword(String newPassword, String oldPassword) {
		SignatureUploadTask task = new SignatureUploadTask(3, (MessageDispatcher.MessageListener) activity);
		// Only the two passwords go through StringCodec.encode; the login id is sent as stored in
		// config under MOA_KEY_LoginId.
		task.loginId = ConfigManager.getConfigValue("MOA_KEY_LoginId");
		task.newPassword = StringCodec.encode(newPassword);
		task.oldPassword = StringCodec.encode(oldPassword);
		task.start();
	}

}
