/*
 * Shows the user's profile (contact numbers, email, avatar and device id) and routes each row to
 * an editor. onCreate wires the row clicks and requests the profile. refresh fills the rows for
 * task 1 and redisplays the avatar for task 4. Contact and password rows open
 * MOAUserInfoSetActivity with request code 5, and a RESULT_OK from it triggers a fresh fetch. The
 * avatar row opens an action sheet whose choices lead, through onActivityResult request codes 0, 1
 * and 11, to cropping and then to ImageAction.handleImageResult.
 */
package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.AlertUtil;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.frame.core.utils.PhotoSelector;
import com.quaralia.mobileoa.action.AttachFileAction;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.ImageAction;
import com.google.gson.JsonObject;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 个人设置
 */
public class MOAUserInfoShowActivity extends MOABaseActivity implements
        View.OnClickListener, ActionSheet.OnItemClickListener, MessageDispatcher.MessageListener {
    ImageLoader imageLoader;
    ImageAction moaUserSetAction;
    PhotoSelector photoSelector;

    @InjectView(R.id.userset_headImageView)
    RoundedImageView headimg;
    @InjectView(R.id.lin_userset_deviceid)
    LinearLayout linDeviceId;
    @InjectView(R.id.tv_userset_deviceid)
    TextView tvDevieId;
    @InjectView(R.id.lin_userset_password)
    LinearLayout linPassword;
    @InjectView(R.id.lin_userset_email)
    LinearLayout linEmail;
    @InjectView(R.id.tv_userset_email)
    TextView tvEmail;
    @InjectView(R.id.lin_userset_headimg)
    LinearLayout linheadimg;
    @InjectView(R.id.lin_userset_home)
    LinearLayout linHome;
    @InjectView(R.id.tv_userset_home)
    TextView tvHome;
    @InjectView(R.id.lin_userset_mobile)
    LinearLayout linMobile;
    @InjectView(R.id.tv_userset_mobile)
    TextView tvMobile;
    @InjectView(R.id.lin_userset_office)
    LinearLayout linOffice;
    @InjectView(R.id.tv_userset_office)
    TextView tvOffice;

    /**
     * Used only to choose between loading the avatar and showing the default drawable; the image
     * itself is fetched from the AvatarUrlBuilder URL.
     */
    String HeadImgUrl = "";// 获取头像Url

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setLayout so the inflated views and the ActionSheet use this
        // style.
        getActivity().setTheme(R.style.ActionSheetStyleIOS7);// 设置样式
        imageLoader = ImageLoader.getInstance();
        setLayout(R.layout.moa_userset_layout);
        getNbBar().setNBTitle("个人设置");
        // 获取个人信息
        moaUserSetAction = new ImageAction(this);
        photoSelector = new PhotoSelector();

        // 监听事件
        linEmail.setOnClickListener(this);
        linheadimg.setOnClickListener(this);
        linHome.setOnClickListener(this);
        linMobile.setOnClickListener(this);
        linOffice.setOnClickListener(this);
        linPassword.setOnClickListener(this);
        linDeviceId.setOnClickListener(this);
        // This loading indicator is paired with the hideLoading call at the start of refresh.
        showLoading();
        moaUserSetAction.fetchUserPhoto();
        // The device id row shows ChatNotifyHelper's id; tapping the row copies that text (see
        // onClick).
        tvDevieId.setText(ChatNotifyHelper.getDeviceId(getApplication()));
    }

    @Override
    public void onClick(View v) {
        // 修改联系方式和密码
        if (v == linEmail) {
            startSetActivity("email", tvEmail.getText().toString());
        } else if (v == linheadimg) {
            // Item order matters: onItemClick maps index 0 to taking a photo and index 1 to
            // picking one.
            String[] items = new String[] { "拍照", "相片选取" };
            ActionSheet actionSheet = new ActionSheet(this);
            actionSheet.setCancelButtonTitle("取消");
            actionSheet.addItems(items);
            actionSheet.setItemClickListener(this);
            actionSheet.setCancelable(true);
            actionSheet.show();
        } else if (v == linHome) {
            startSetActivity("home", tvHome.getText().toString());
        } else if (v == linMobile) {
            startSetActivity("mobile", tvMobile.getText().toString());
        } else if (v == linOffice) {
            startSetActivity("office", tvOffice.getText().toString());
        } else if (v == linPassword) {
            startSetActivity("password", "");
        } else if (v == linDeviceId) {
            ClipboardManager myClipboard;
            myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the shown id as plain text under the clip label "text".
            ClipData clip = ClipData.newPlainText("text", tvDevieId.getText()
                    .toString());
            myClipboard.setPrimaryClip(clip);
            AlertUtil.showToast(this, "复制成功");
        }
    }

    // 显示头像
    public void displayPhoto() {
        // The URL comes from AvatarUrlBuilder, not from the PhotoUrl field; a null or blank URL
        // leaves the current image unchanged.
        String url = AvatarUrlBuilder.getAvatarUrl();
        if (url == null || "".equals(url.trim())) {
            return;
        }
        // The same placeholder drawable is passed for both image arguments of the display options.
        imageLoader.displayImage(url, headimg,
                ImageOptionsFactory.createOptions(R.drawable.img_man_head_bg,
                        R.drawable.img_man_head_bg, false, true));
    }

    @Override
    public void refresh(int taskId, Object obj) {
        // Runs for every task id, including ids that the callback does not handle.
        hideLoading();
        new JsonResultHandler(this, (JsonObject) obj, new JsonResultHandler.DealCallback() {

            @Override
            public void deal() {
                // The callback reads taskId and obj from the enclosing refresh call.
                if (taskId == 1) {
                    // Task 1 requires UserArea and each of Mobile, Email, TelephoneHome,
                    // TelephoneOffice and PhotoUrl to be present and non-null, since getAsString
                    // is called on each result.
                    JsonObject userArea = ((JsonObject) obj).get(
                            "UserArea").getAsJsonObject();// 获取属性
                    String mobile = userArea.get("Mobile").getAsString();
                    String email = userArea.get("Email").getAsString();
                    String telephoneHome = userArea.get("TelephoneHome")
                            .getAsString();
                    String telephoneOffice = userArea.get(
                            "TelephoneOffice").getAsString();
                    HeadImgUrl = userArea.get("PhotoUrl").getAsString();
                    tvEmail.setText(email);
                    tvHome.setText(telephoneHome);
                    tvMobile.setText(mobile);
                    tvOffice.setText(telephoneOffice);
                    // An empty PhotoUrl shows the default head drawable; otherwise the avatar is
                    // loaded from AvatarUrlBuilder's URL.
                    if (!HeadImgUrl.equals("")) {
                        displayPhoto();
                    } else {
                        headimg.setImageResource(R.drawable.img_man_head_bg);
                    }
                } else if (taskId == 4) {
                    ToastUtils.show(getActivity(), "头像修改成功!");
                    displayPhoto();
                }

            }
        }, null, null, null).handle();
    }

    // 修改MOA磁贴信息
    private void startSetActivity(String Type, String Value) {
        // onActivityResult uses request code 5 to refetch the profile after a save.
        Intent intent = new Intent(getActivity(),
                MOAUserInfoSetActivity.class);
        intent.putExtra("type", Type);
        // The password row passes "", so the editor starts with an empty field.
        intent.putExtra("value", Value);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 拍摄照片
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String path = photoSelector.getCameraPhotoPath();
                moaUserSetAction.cropImage(path);
            }
        } else if (requestCode == 1) // 选择相册照片并且裁剪照片
        {
            if (resultCode == Activity.RESULT_OK) {
                String path = null;
                // Gallery results arrive as a content URI. The MediaStore DATA column of the first
                // row gives the file path handed to cropImage. A null cursor or no rows means
                // nothing is cropped.
                Uri uri = data.getData();
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = managedQuery(uri, proj, null, null, null);
                if (cursor != null) {
                    int pathIndex = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        path = cursor.getString(pathIndex);
                        moaUserSetAction.cropImage(path);
                    }
                }
            }
        } else if (requestCode == 11) {
            // Request 11 results are passed with their Intent to ImageAction.handleImageResult,
            // and are skipped when the Intent is null.
            if (resultCode == Activity.RESULT_OK && data != null) {
                moaUserSetAction.handleImageResult(data);
            }
        } else if (requestCode == 5) {// 重新刷新
            // Only a successful save reloads; backing out of the editor leaves the shown values as
            // they are.
            if (resultCode == RESULT_OK) {
                showLoading();
                moaUserSetAction.fetchUserPhoto();
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        if (position == 0) {
            // Request code 0 here matches the camera branch of onActivityResult.
            photoSelector.takePhoto(getActivity(),
                    0);
        } else if (position == 1) {
            AttachFileAction.pickPhoto(getActivity());
        }
    }

}
