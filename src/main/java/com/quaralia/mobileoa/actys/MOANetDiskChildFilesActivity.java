/*
 * Shows the files of one network-disk folder in a swipe list. Tapping an entry opens a subfolder
 * or downloads a file. Under the "user" and "myshare" roots the screen also lets the user share
 * and delete, and under "user" it adds folder creation and uploads. Every NetDiskAction request
 * answers later through refresh with a numeric code: 2 for a listing, 5 for delete, 6 for share, 7
 * for cancel share, 9 for an accepted upload request and 8 for a finished upload. The backlogic
 * list is a stack of opened folder guids that drives the back button, and CurrentParentGuid names
 * the folder that reloads, creates and uploads target. An upload from the camera, gallery or a
 * local file takes two steps: requestUpload runs after CurrentFilePath and CurrentFileName are
 * stored, and the code-9 reply reads those fields back, so they must stay unchanged between the
 * two calls.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.IconClickListener;
import com.quaralia.frame.core.controls.IconPopupWindow;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.file.AttachFileModel;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AttachFileAction;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.FileDownloadAction;
import com.quaralia.mobileoa.action.NetDiskAction;
import com.quaralia.mobileoa.adapter.NetDiskFileAdapter;
import com.quaralia.mobileoa.model.MOANetDiskFileInfoModel;
import com.filechoose.FileChooseActivity;
import com.google.gson.JsonObject;
import com.swipemenulistview.SwipeMenuItem;
import com.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 子目录的文件操作Activity
 */
public class MOANetDiskChildFilesActivity extends MOABaseActivity implements
		AdapterView.OnItemClickListener, MessageDispatcher.MessageListener,
		MOAChooseAttachListActivity.CheckFileCallBack {
	// 后退逻辑
	public List<String> backlogic = new ArrayList<String>();
	/**
	 * Backing list of the adapter built in onCreate, and the list that click and swipe positions
	 * index into; it is cleared and refilled in place rather than replaced, so the adapter keeps
	 * seeing it.
	 */
	public List<MOANetDiskFileInfoModel> netDiskFilesLst = new ArrayList<MOANetDiskFileInfoModel>();
	/**
	 * Guid of the folder currently listed; it starts as RootFolderId and changes on folder taps
	 * and back navigation.
	 */
	public String CurrentParentGuid = "";
	/**
	 * Taken from the "folderid" extra; it must not be null, because onCreate and setShare call
	 * equals on it without a check.
	 */
	public String RootFolderId = "";
	@SuppressWarnings("deprecation")
	IconPopupWindow popupWindow;

	NetDiskAction moaNetDiskAction;
	NetDiskFileAdapter madapter;
	@SuppressWarnings("rawtypes")
	SwipeMenuListView mlistview;
	/**
	 * Tag handed to the attachment chooser and compared in checkedCallBack, so only selections
	 * started from this screen are uploaded.
	 */
	private final String CHOOSE_FILE_TAG_NetDisk = "CHOOSE_FILE_TAG_NetDisk";

	/**
	 * Written just before requestUpload and read again when the code-9 reply arrives to build the
	 * upload parameters.
	 */
	public String CurrentFilePath = "";
	public String CurrentFileName = "";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().setTheme(R.style.ActionSheetStyleIOS7);

		setLayout(R.layout.moa_netdisk_layout); // 和moanetdiskfiles用同一个布局

		moaNetDiskAction = new NetDiskAction(this);

		mlistview = (SwipeMenuListView) findViewById(R.id.lvNetDisk);

		Intent intent = getIntent();
		// If the extra is missing this is null and the equals call just below throws.
		RootFolderId = intent.getStringExtra("folderid");
		CurrentParentGuid = RootFolderId;

		getNbBar().setNBTitle("网络硬盘");

		// step 1. create a MenuCreator
		if (RootFolderId.equals("user") || RootFolderId.equals("myshare")) { // 在自己的目录下可以进行这些操作

			// Menu entries are added in the order share then delete, which gives the indices 0 and
			// 1 that onMenuItemClick switches on.
			com.swipemenulistview.SwipeMenuCreator creator = new com.swipemenulistview.SwipeMenuCreator() {

				@Override
				public void create(com.swipemenulistview.SwipeMenu menu) {
					// create "share" item
					SwipeMenuItem openItem = new SwipeMenuItem(getActivity()
							.getApplicationContext());
					// set item background
					openItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
							0xC9, 0xCE)));
					// set item width
					openItem.setWidth(NetDiskAction.dpToPx(90,
							getActivity()));
					// set item title
					openItem.setTitle("共享");
					// set item title fontsize
					openItem.setTitleSize(18);
					// set item title font color
					openItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addMenuItem(openItem);

					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							getActivity().getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(
							0xF9, 0x3F, 0x25)));
					// set item width
					deleteItem.setWidth(NetDiskAction.dpToPx(90,
							getActivity()));
					// set a icon
					deleteItem.setIcon(R.drawable.ic_delete);
					// add to menu
					menu.addMenuItem(deleteItem);
				}
			};
			// set creator
			mlistview.setMenuCreator(creator);

			// step 2. listener item click event
			mlistview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

				@Override
				public void onMenuItemClick(int position,
						com.swipemenulistview.SwipeMenu menu, int index) {
					// The position counts rows of netDiskFilesLst, so the list must still match
					// what the adapter shows.
					MOANetDiskFileInfoModel fileItem = netDiskFilesLst
							.get(position);
					switch (index) {
					case 0: // 共享
						setShare(fileItem);
						break;
					case 1: // 删除。

						delete(fileItem);

						break;
					}
				}
			});

			// set SwipeListener
			mlistview.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

				@Override
				public void onSwipeStart(int position) {
					// swipe start
				}

				@Override
				public void onSwipeEnd(int position) {
					// swipe end
				}
			});

		}

		// Only the "user" root gets the create/upload button; "myshare" keeps the swipe actions
		// but cannot add files.
		if (RootFolderId.equals("user")) {
			// 具有创建文件夹和上传文件权限的菜单
			getNbBar().nbRight.setImageResource(R.drawable.frm_nav_bulb);
			getNbBar().nbRight.setVisibility(View.VISIBLE);
		}

		// The adapter shares netDiskFilesLst itself, so later clear/addAll calls only need
		// notifyDataSetChanged.
		madapter = new NetDiskFileAdapter(this.netDiskFilesLst, getActivity());

		mlistview.setAdapter(madapter);

		mlistview.setOnItemClickListener(this);

		showProgress();
		getFilesTask(CurrentParentGuid);

		// The root is the first stack entry, so a stack of size 1 means the user is at the root
		// and back closes the screen.
		backlogic.add(CurrentParentGuid);

	}

	private void getFilesTask(String ParentGuid) {
		moaNetDiskAction.getFiles(ParentGuid);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		MOANetDiskFileInfoModel currentFileInfoModel = netDiskFilesLst
				.get(position);
		// Only "1" marks a folder; any other value is treated as a file and downloaded.
		if (currentFileInfoModel.IsFolder.equals("1")) {

			// 如果是文件夹，则展开文件夹下边的文件
			CurrentParentGuid = currentFileInfoModel.Guid;

			// The guid is pushed before loading so that back can return to the folder the user
			// just left.
			backlogic.add(CurrentParentGuid);

			showLoading();

			getFilesTask(CurrentParentGuid);

		} else { // 如果是文件，则是下载。
			FileDownloadAction downloader = new FileDownloadAction(this);
			String downloadUrl = currentFileInfoModel.DownLoadUrl;
			String filename = currentFileInfoModel.Name;
			// Absolute URLs are used as they are, and any other value is taken as a path relative
			// to the server base. For example, "files/a.doc" becomes buildUrl("") + "/" +
			// "files/a.doc". A null URL downloads nothing.
			if (downloadUrl != null && (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://"))) {
				downloader.download(downloadUrl, filename, "网络硬盘", false);
			} else if (downloadUrl != null) {

				String Server = AvatarUrlBuilder.buildUrl("");

				Server = Server + File.separator + downloadUrl;
				downloader.download(Server, filename, "网络硬盘", false);
			}
		}
	}

	@Override
	public void refresh(int what, Object obj) {
		// Both indicators are hidden for every reply, including codes this method does not handle.
		hideLoading();
		hideProgress();
		if (what == 2) {

			new JsonResultHandler(this, (JsonObject) obj,
					new JsonResultHandler.DealCallback() {
						public void deal() {
							// The listing replaces the previous folder's entries completely.
							netDiskFilesLst.clear();
							netDiskFilesLst.addAll(moaNetDiskAction
									.parseFiles((JsonObject) obj));
							madapter.notifyDataSetChanged();
						}
					}, null, null, null).handle();
		} else if (what == 5) {
			// The item was already removed locally in delete(), so success only shows a toast.
			new JsonResultHandler(this, (JsonObject) obj,
					new JsonResultHandler.DealCallback() {
						public void deal() {

							ToastUtils.show(getActivity(), "删除成功!");
						}
					}, null, null, null).handle();
		} else if (what == 6) { // 共享
			new JsonResultHandler(this, (JsonObject) obj,
					new JsonResultHandler.DealCallback() {
						public void deal() {

							ToastUtils.show(getActivity(), "共享成功!");
						}
					}, null, null, null).handle();
		} else if (what == 7) { // 取消共享
			new JsonResultHandler(this, (JsonObject) obj,
					new JsonResultHandler.DealCallback() {
						public void deal() {

							ToastUtils.show(getActivity(), "取消共享成功!");
							// A cancelled share closes the screen instead of reloading the list.
							finish();
						}
					}, null, null, null).handle();
		} else if (what == 9) {
			// The server has accepted requestUpload. Its UserArea returns ClientGuid and
			// AttachGuid, which are combined with the file name and path stored before the request
			// to start the actual upload.
			new JsonResultHandler(this, (JsonObject) obj,
					new JsonResultHandler.DealCallback() {
						public void deal() {
							// 返回 clientGuid 和 attachguid
							JsonObject userArea = ((JsonObject) obj)
									.get("UserArea").getAsJsonObject();

							String clientGuid = userArea
									.get("ClientGuid").getAsString();
							String attachguid = userArea
									.get("AttachGuid").getAsString();

							HashMap<String, Object> fileParams = new HashMap<String, Object>();
							fileParams.put("name", CurrentFileName);
							fileParams.put("path", CurrentFilePath);
							fileParams.put("attachGuid", attachguid);

							showLoading();
							moaNetDiskAction.uploadFile(clientGuid, fileParams);
						}
					}, null, null, null).handle();
		} else if (what == 8) { // 上传文件：
			// Code 8 is not passed through JsonResultHandler: it carries the upload task's Boolean,
			// false when the server refused a file.
			ToastUtils.show(this.getActivity(), (Boolean) obj ? "上传成功!" : "上传失败!");
			// After an upload the current folder is reloaded so the new file appears.
			showLoading();
			getFilesTask(CurrentParentGuid);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK for request 14 reloads the current folder, without the loading indicator the
		// other reloads show.
		if (requestCode == 14) {
			if (resultCode == RESULT_OK) {
				getFilesTask(CurrentParentGuid);
			}
		} else if (requestCode == 0) { // 从系统照相中返回。
			if (resultCode == RESULT_OK) {

				// The camera wrote its photo to the same temp path that UploadFileAlter passed to
				// takePhoto, so it is read back from there.
				CurrentFilePath = moaNetDiskAction.getTempPhotoPath();
				CurrentFileName = new File(CurrentFilePath).getName();
				long filesize = new File(CurrentFilePath).length();
				moaNetDiskAction.requestUpload(CurrentFileName, filesize, CurrentParentGuid);
			}
		} else if (requestCode == 2)// 选择本地文件
		{
			if (resultCode == RESULT_OK && data != null) {
				CurrentFilePath = data.getStringExtra("path");
				CurrentFileName = new File(CurrentFilePath).getName();
				long filesize = new File(CurrentFilePath).length();
				// The size limit applies only to files picked from local storage; camera and
				// gallery uploads are not checked. For example, a 9,000,000-byte file is refused,
				// while an 8,405,000-byte file passes.
				if(filesize > 8405000){
					ToastUtils.show(this,
							"文件过大,无法上传!");
				} else{
					moaNetDiskAction.requestUpload(CurrentFileName, filesize, CurrentParentGuid);
					
				}
			}
		} else if (requestCode == 1) // 从相册中返回。
		{
			if (resultCode == RESULT_OK) {
				// The gallery returns a content URI; the DATA column query below turns it into a
				// file path.
				Uri originUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// 好像是android多媒体数据库的封装接口，具体的看Android文档
				Cursor cursor = managedQuery(originUri, proj, null, null, null);
				if (cursor != null) {
					// 按我个人理解 这个是获得用户选择的图片的索引值
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int count = cursor.getCount();
					// Only the first row is used; an empty cursor starts no upload.
					if (count > 0 && cursor.moveToFirst()) {
						CurrentFilePath = cursor.getString(column_index);
						CurrentFileName = new File(CurrentFilePath).getName();
						long filesize = new File(CurrentFilePath).length();
						moaNetDiskAction.requestUpload(CurrentFileName, filesize,
								CurrentParentGuid);
					}
				}
			}
		}
	}

	@Override
	public void onNBRight() {
		// The popup is built once and reused. Its listener reads CurrentParentGuid at click time,
		// so it follows later navigation.
		if (popupWindow == null) {
			final String[] strings = new String[] { "创建文件夹", "上传文件" };
			int[] images = new int[] { R.drawable.moa_netdisk_createfile,
					R.drawable.moa_netdisk_uploadfile };

			popupWindow = new IconPopupWindow(
					getActivity(), getNbBar().nbRight, strings, images,
					new IconClickListener() {

						@Override
						public void iconClick(int sel) {
							switch (sel) {
							case 0:
								moaNetDiskAction.openCreateFolder(CurrentParentGuid);

								break;

							case 1:
								UploadFileAlter(CurrentParentGuid);
								break;

							}
						}
					});

			popupWindow.setColumnCount(2);
		}

		popupWindow.show();
	}

	@Override
	public void onNBBack() {
		backLogic();
	}

	/**
	 * 后退逻辑
	 */
	private void backLogic() {

		// For example, with the stack [root, A, B], the else branch takes A at index size-2 as the
		// new current folder, removes B, and reloads A.
		if (backlogic.size() == 1) {
			finish();
		} else {
			// 取得父目录：
			int currentindex = backlogic.size();

			// The parent becomes the current folder, so later creates and uploads go there.
			String parentguid = CurrentParentGuid = backlogic.get(currentindex - 2);

			// 删除最后一项
			backlogic.remove(currentindex - 1);

			showLoading();
			getFilesTask(parentguid);
		}
	}

	/**
	 * Offers four sources. The camera, gallery and local-file choices end in onActivityResult (the
	 * local chooser uses request code 2, which that method checks), while the attachment library
	 * answers through checkedCallBack.
	 */
	private void UploadFileAlter(final String ParentGuid) {
		final String[] strings = new String[] { "拍照", "相册", "附件库", "本地文件" };

		ActionSheet actionSheet = new ActionSheet(
				getActivity());

		actionSheet.setCancelButtonTitle("取消");
		
		actionSheet.addItems(strings);
		actionSheet.setItemClickListener(new ActionSheet.OnItemClickListener() {

			@Override
			public void onItemClick(int itemIndex) {
				switch (itemIndex) {
				case 0:
					String tempfileloc = moaNetDiskAction.getTempPhotoPath();

					AttachFileAction.takePhoto(getActivity(), new File(
							tempfileloc));

					break;
				case 1:
					AttachFileAction.pickPhoto(getActivity());
					break;
				case 2:// 附件库
					Intent intent = new Intent(getActivity(), MOAChooseAttachManagerActivity.class);
					// These static fields must be set before the chooser starts, because it
					// reports its selection to this callback with this tag.
					MOAChooseAttachListActivity.checkFileCallBack = MOANetDiskChildFilesActivity.this;
					MOAChooseAttachListActivity.tag = CHOOSE_FILE_TAG_NetDisk;
					
					startActivity(intent);
					
					break;
				case 3:// 本地文件
					FileChooseActivity.startForResult(getActivity(), 2,
							com.quaralia.frame.action.config.FrameConfig.getInstance().rootPath,
							com.quaralia.frame.action.config.FrameConfig.getInstance().attachPath);

					break;
				}

			}
		});

		actionSheet.setCancelableOnTouchOutside(true);

		actionSheet.show();

	}
	
	@Override
	public void checkedCallBack(String tag, ArrayList<AttachFileModel> checkedFiles,
			HashMap<Integer, AttachFileModel> checkedFileIndexMap) {
		// Files from the attachment library skip requestUpload. Each one goes straight to
		// uploadFile with a fresh random attachGuid and CurrentParentGuid as the first argument.
		if (CHOOSE_FILE_TAG_NetDisk.equals(tag)) { // 附件库

			for (AttachFileModel file : checkedFiles) {
				String localPath = file.filePath;
				String attachFileName = new File(localPath).getName();
				String attachGuid = UUID.randomUUID().toString();

				HashMap<String, Object> fileParams = new HashMap<String, Object>();
				fileParams.put("name", attachFileName);
				fileParams.put("path", localPath);
				fileParams.put("attachGuid", attachGuid);
				moaNetDiskAction.uploadFile(CurrentParentGuid, fileParams);
			}
		}
	}

	/**
	 * The delete request is sent and the row is removed locally at once, without waiting for the
	 * code-5 reply.
	 */
	public void delete(MOANetDiskFileInfoModel fileItem) {
		moaNetDiskAction.deleteFile(fileItem.Guid);

		netDiskFilesLst.remove(fileItem);

		madapter.notifyDataSetChanged();
	}

	public void setShare(final MOANetDiskFileInfoModel moaNetDiskFileInfoModel) {

		String[] items = null;

		// items stays null when RootFolderId is neither "user" nor "myshare", but the swipe menu
		// exists only for those two.
		if (RootFolderId.equals("user")) {
			items = new String[] { "仅对本部门", "完全公开" };
		} else if (RootFolderId.equals("myshare")) {
			items = new String[] { "取消共享" };
		}

		ActionSheet actionSheet = new ActionSheet(
				getActivity());

		actionSheet.setCancelButtonTitle("取消");
		actionSheet.addItems(items);

		// A final copy is needed so the anonymous listener can read the array.
		final String[] items2 = items;
		actionSheet.setItemClickListener(new ActionSheet.OnItemClickListener() {

			@Override
			public void onItemClick(int itemIndex) {
				// Actions are chosen by label text, so these comparisons must match the strings
				// placed in items above.
				String itemname = items2[itemIndex];
				if (itemname.equals("仅对本部门")) {
					// 分享到本部门
					moaNetDiskAction.shareFile(moaNetDiskFileInfoModel.Guid, false);

				} else if (itemname.equals("完全公开")) { // 完全公开
					moaNetDiskAction.shareFile(moaNetDiskFileInfoModel.Guid, true);
				} else if (itemname.equals("取消共享")) { // 取消共享
					moaNetDiskAction.cancelShare(moaNetDiskFileInfoModel.Guid);
				}
			}
		});

		actionSheet.setCancelableOnTouchOutside(true);

		actionSheet.show();

	}
}
