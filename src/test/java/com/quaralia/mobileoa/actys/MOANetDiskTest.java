/*
 * Drives the net disk screens under Robolectric against a local server that Session.start runs
 * once per class, logging in as zhangsan before each test, and checks both what the screens list
 * and what the server's Store holds. Helpers open a folder screen and wait for its progress frame
 * to hide, read row names from netDiskFilesLst, force a layout to reach a row's swipe buttons, and
 * walk the upload menu from the nav bar's right button through a popup to a source dialog.
 * Robolectric only records the activities a screen starts, so each test builds the next screen
 * from the recorded intent or hands a result back with receiveResult.
 */
package com.quaralia.mobileoa.actys;

import static standin.Session.click;
import static standin.Session.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.filechoose.FileChooseActivity;
import com.quaralia.frame.R;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.file.AttachFileModel;
import com.quaralia.mobileoa.mail.UploadAttachTask;
import com.quaralia.mobileoa.model.MOANetDiskFileInfoModel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.Session;
import standin.StandInServer;
import standin.Store;

/** Net disk jobs from the screens against the stand-in: roots, browse, download, share, delete, new folder, uploads. */
@RunWith(RobolectricTestRunner.class)
public class MOANetDiskTest {
	/**
	 * Shared by every test in the class; tests add and remove Store items directly to set up cases
	 * and read the Store to check what reached the server.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Session.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		Session.login(server, "zhangsan", "111111");
	}

	/**
	 * Builds the folder screen for the given folderid extra ("user", "share" or "myshare" here),
	 * runs it through setup and returns once the progress frame is GONE, which the tests take as
	 * the listing having loaded.
	 */
	private static MOANetDiskChildFilesActivity open(String folderId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MOANetDiskChildFilesActivity.class)
				.putExtra("folderid", folderId);
		MOANetDiskChildFilesActivity files = Robolectric.buildActivity(MOANetDiskChildFilesActivity.class, intent)
				.setup().get();
		final View progress = files.getRootView().findViewById(R.id.frame_progress);
		Session.waitFor(() -> progress.getVisibility() == View.GONE);
		return files;
	}

	/**
	 * Keeps the order of netDiskFilesLst, so indexOf gives the position used for item clicks and
	 * for getChildAt in swipeButton.
	 */
	private static List<String> names(MOANetDiskChildFilesActivity files) {
		List<String> names = new ArrayList<String>();
		for (MOANetDiskFileInfoModel m : files.netDiskFilesLst) {
			names.add(m.Name);
		}
		return names;
	}

	/**
	 * Decor view of the newest dialog, so Session.click can search it for an option by its text.
	 */
	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The swipe button (0 share, 1 delete) of the row showing the name. */
	private static View swipeButton(MOANetDiskChildFilesActivity files, String name, int index) {
		ListView list = files.mlistview;
		// A ListView has no row views until it is measured and laid out; this exact 480 by 1600
		// pass creates them, and with the list unscrolled the child index equals the adapter
		// position as long as the row fits in that height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		View row = list.getChildAt(names(files).indexOf(name));
		// The row's share label sits two levels below the container that holds the swipe buttons,
		// so climbing two parents from it and taking the child at index reaches share or delete.
		return ((ViewGroup) find(row, "共享").getParent().getParent()).getChildAt(index);
	}

	private static void chooseUpload(MOANetDiskChildFilesActivity files, String source) {
		// The order matters: the right button opens the popup, its upload item opens a dialog, and
		// the source label picked there ("本地文件", "拍照", "相册" or "附件库") makes the screen start that
		// source's picker.
		files.getNbBar().nbRight.performClick();
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "上传文件");
		click(dialog(), source);
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		return file;
	}

	private static Store.DiskItem stored(String name) {
		// Returns the first disk item whose Name matches, or null; the null case lets a test
		// assert that a refused upload never reached the server.
		for (Store.DiskItem d : server.getStore().disk) {
			if (d.Name.equals(name)) {
				return d;
			}
		}
		return null;
	}

	/** Taps the file and waits until the download opens it; returns the view intent. */
	private static Intent download(final MOANetDiskChildFilesActivity files, String name) throws Exception {
		// Clicks the row, then polls until the screen records a started activity.
		// getNextStartedActivity removes the intent it returns, so the lambda stores it in a
		// one-element array rather than reading it twice. An ACTION_VIEW intent means the download
		// finished and the file went to a viewer.
		shadowOf(files.mlistview).performItemClick(names(files).indexOf(name));
		final Intent[] started = new Intent[1];
		Session.waitFor(() -> (started[0] = shadowOf(files).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		return started[0];
	}

	@Test
	public void rootsOpenAFolderBrowsedInAndBack() throws Exception {
		final MOANetdiskActivity roots = Robolectric.buildActivity(MOANetdiskActivity.class).setup().get();
		// The root screen lists four folders; row 0 starts the folder screen with folderid "user",
		// and the test builds that screen from the same intent.
		Session.waitFor(() -> roots.folderLst.size() == 4);
		shadowOf(roots.listView).performItemClick(0);
		Intent next = shadowOf(roots).getNextStartedActivity();
		assertEquals("user", next.getStringExtra("folderid"));

		final MOANetDiskChildFilesActivity files = Robolectric.buildActivity(MOANetDiskChildFilesActivity.class, next)
				.setup().get();
		Session.waitFor(() -> names(files).contains("项目资料"));
		// Tapping a folder reloads this same activity with the folder's children instead of
		// starting another screen.
		shadowOf(files.mlistview).performItemClick(names(files).indexOf("项目资料"));
		Session.waitFor(() -> names(files).equals(Arrays.asList("需求说明.txt")));
		// The first back returns to the parent listing; the second, at the top, finishes the
		// screen.
		files.getNbBar().nbBack.performClick();
		Session.waitFor(() -> names(files).contains("项目资料"));
		// back makes the parent the folder where new folders and uploads go
		assertEquals("user", files.CurrentParentGuid);
		files.getNbBar().nbBack.performClick();
		assertTrue(files.isFinishing());
	}

	@Test
	public void tapOnASharedFileDownloadsAndOpensIt() throws Exception {
		Intent view = download(open("share"), "开发手册.txt");
		// The view intent's data is a file URI, so reading its path compares the downloaded bytes
		// with the server's content.
		byte[] saved = Files.readAllBytes(new File(view.getData().getPath()).toPath());
		assertEquals("开发环境搭建说明", new String(saved, StandardCharsets.UTF_8));
	}

	@Test
	public void swipeSharesToTheDepartmentAndDeletes() throws Exception {
		MOANetDiskChildFilesActivity files = open("user");
		// The folder row's share button, then the department-only option; the server then records
		// the department's scope on nd-1.
		swipeButton(files, "项目资料", 0).performClick();
		click(dialog(), "仅对本部门");
		Session.waitFor(() -> "ou-office".equals(server.getStore().diskItem("nd-1").ShareScope));

		swipeButton(files, "通讯录.txt", 1).performClick();
		// The row leaves the list at once, checked without waiting, while the server-side delete
		// is polled for afterwards.
		assertTrue(!names(files).contains("通讯录.txt"));
		Session.waitFor(() -> server.getStore().diskItem("nd-3") == null);
		// After the share above, myshare lists only that folder.
		assertEquals(Arrays.asList("项目资料"), names(open("myshare")));
	}

	@Test
	public void newFolderGoesIntoTheCurrentFolderAndAnEmptyNameIsRefused() throws Exception {
		final MOANetDiskChildFilesActivity files = open("user");
		files.getNbBar().nbRight.performClick();
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "创建文件夹");
		// The popup's create-folder item starts the create screen; the same intent is used below
		// to hand its result back.
		Intent intent = shadowOf(files).getNextStartedActivity();
		final MOANetDiskCreateFolderActivity create = Robolectric
				.buildActivity(MOANetDiskCreateFolderActivity.class, intent).setup().get();

		// A name of only spaces and a newline is refused with a toast, and the field is emptied.
		create.etFolderName.setText(" \n ");
		create.getNbBar().nbRightText.performClick();
		assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
		assertEquals("", create.etFolderName.getText().toString());

		create.etFolderName.setText("会议纪要");
		create.getNbBar().nbRightText.performClick();
		// A valid name finishes the screen with RESULT_OK, and the server holds the new folder
		// with ParentGuid "user", the folder the list screen has open.
		Session.waitFor(() -> create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertEquals("user", stored("会议纪要").ParentGuid);
		// Handing the create screen's result back makes the list reload, after which the new
		// folder appears.
		shadowOf(files).receiveResult(intent, Activity.RESULT_OK, null);
		Session.waitFor(() -> names(files).contains("会议纪要"));
	}

	/** The gallery: one picked image, its file path in the _data column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric creates the provider; query reads it at
		 * call time.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, projection, selection and order and returns one row with a single _data
		 * column holding path, so any image URI the screen resolves here maps to that file.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void uploadsFromALocalFileTheCameraAndTheGalleryButNotOverTheSizeCap() throws Exception {
		final MOANetDiskChildFilesActivity files = open("user");
		String dir = AppUtil.getStoragePath() + "/test/";

		chooseUpload(files, "本地文件");
		Intent choose = shadowOf(files).getNextStartedActivity();
		// The local-file source starts FileChooseActivity; its result is returned below as a
		// "path" extra.
		assertEquals(FileChooseActivity.class.getName(), choose.getComponent().getClassName());
		File big = new File(dir + "big.bin");
		big.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(big);
		// A file of this many zero bytes is refused with the too-large toast, and
		// stored("big.bin") staying null shows no upload was sent.
		out.write(new byte[8405001]);
		out.close();
		shadowOf(files).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("path", big.getPath()));
		assertEquals("文件过大,无法上传!", ShadowToast.getTextOfLatestToast());
		File report = write(new File(dir + "周报.txt"), "本周工作");
		// The same choose intent is reused for a small file, which is uploaded into the open
		// folder and stored with its exact text.
		shadowOf(files).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("path", report.getPath()));
		Session.waitFor(() -> names(files).contains("周报.txt"));
		assertNull(stored("big.bin"));
		assertEquals("本周工作", new String(server.getStore().file(stored("周报.txt").Guid).data, StandardCharsets.UTF_8));

		chooseUpload(files, "拍照");
		Intent camera = shadowOf(files).getNextStartedActivity();
		// The camera intent carries an output URI in EXTRA_OUTPUT; writing to its path does the
		// camera's part, and the result comes back with no data intent.
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "photo");
		shadowOf(files).receiveResult(camera, Activity.RESULT_OK, null);
		Session.waitFor(() -> names(files).contains("temp.png"));

		chooseUpload(files, "相册");
		Intent gallery = shadowOf(files).getNextStartedActivity();
		// The path is set before the provider is built, and the provider is registered under the
		// authority test.gallery so the content URI in the result resolves to it.
		Gallery.path = write(new File(dir + "照片.jpg"), "jpeg").getPath();
		Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
		shadowOf(files).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/images/1")));
		Session.waitFor(() -> names(files).contains("照片.jpg"));
		assertEquals("user", stored("照片.jpg").ParentGuid);
	}

	@Test
	public void anUploadThatCannotReachTheServerReportsFalse() throws Exception {
		// Points the interface address at port 1 on loopback, where the upload cannot connect.
		ConfigManager.setConfigValue("MOA_Interface_Address", "http://127.0.0.1:1/OAWebService");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "周报.txt");
		map.put("path", write(new File(AppUtil.getStoragePath() + "/test/周报.txt"), "本周工作").getPath());
		final Object[] result = new Object[1];
		// The callback stores whatever result the task reports; the test polls until it is set.
		UploadAttachTask task = new UploadAttachTask(8, (id, r) -> result[0] = r);
		task.attachList = new ArrayList<HashMap<String, Object>>(Arrays.asList(map));
		task.attachType = "NetHardDisk";
		task.start();
		Session.waitFor(() -> result[0] != null);
		// The failed connection comes back through the callback as Boolean.FALSE.
		assertEquals(Boolean.FALSE, result[0]);
	}

	@Test
	public void anUploadIntoAFolderDeletedMeanwhileIsReportedAsFailed() throws Exception {
		// A folder owned by zhangsan, added straight to the Store so the "user" listing shows it
		// without using the screens.
		Store.DiskItem folder = new Store.DiskItem();
		folder.Guid = "nd-tmp";
		folder.Name = "临时";
		folder.IsFolder = "1";
		folder.OwnerGuid = "u-zhangsan";
		server.getStore().disk.add(folder);
		final MOANetDiskChildFilesActivity files = open("user");
		shadowOf(files.mlistview).performItemClick(names(files).indexOf("临时"));
		Session.waitFor(() -> names(files).isEmpty());
		// The folder leaves the Store while the screen still has it open as the upload target.
		server.getStore().disk.remove(folder); // deleted from another device
		chooseUpload(files, "附件库");
		AttachFileModel file = new AttachFileModel();
		file.filePath = write(new File(AppUtil.getStoragePath() + "/test/记录.txt"), "记录").getPath();
		// Calls the attachment chooser's static callback directly with one checked file instead of
		// running the chooser, which starts the upload into the removed folder.
		MOAChooseAttachListActivity.checkFileCallBack.checkedCallBack(MOAChooseAttachListActivity.tag,
				new ArrayList<AttachFileModel>(Arrays.asList(file)), null);
		// The failure toast comes later, so it is polled for rather than read once.
		Session.waitFor(() -> "上传失败!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void attachmentLibraryUploadsTheCheckedDownloadsAndClosesBothScreens() throws Exception {
		// Downloading the shared file first gives the attachment library's net-disk category a
		// local file to offer.
		download(open("share"), "开发手册.txt");
		final MOANetDiskChildFilesActivity files = open("user");
		chooseUpload(files, "附件库");
		final MOAChooseAttachManagerActivity manager = Robolectric
				.buildActivity(MOAChooseAttachManagerActivity.class, shadowOf(files).getNextStartedActivity())
				.setup().get();
		// Clicking the 网络硬盘 category starts the list screen, built from the recorded intent.
		shadowOf(manager.listView).performItemClick(manager.categories.indexOf("网络硬盘"));
		Intent listIntent = shadowOf(manager).getNextStartedActivity();
		MOAChooseAttachListActivity list = Robolectric.buildActivity(MOAChooseAttachListActivity.class, listIntent)
				.setup().get();
		shadowOf(list.listView).performItemClick(0);
		// Checking row 0 and confirming finishes the list screen; handing its RESULT_OK back to
		// the manager finishes that screen too.
		list.getNbBar().nbRightText.performClick();
		assertTrue(list.isFinishing());
		shadowOf(manager).receiveResult(listIntent, Activity.RESULT_OK, null);
		assertTrue(manager.isFinishing());

		Session.waitFor(() -> names(files).contains("开发手册.txt"));
		Store.DiskItem up = null;
		// The name alone can also match the file in the shared folder, so the owner check picks
		// zhangsan's upload; the loop keeps the last such match.
		for (Store.DiskItem d : server.getStore().disk) {
			if (d.Name.equals("开发手册.txt") && d.OwnerGuid.equals("u-zhangsan")) {
				up = d;
			}
		}
		assertEquals("user", up.ParentGuid);
		assertEquals("开发环境搭建说明", new String(server.getStore().file(up.Guid).data, StandardCharsets.UTF_8));
	}
}
