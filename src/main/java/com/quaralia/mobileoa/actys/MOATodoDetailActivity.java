package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.InjectView;
import butterknife.OnClick;

import com.dianju.showpdf.DJContentView;
import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.controls.IMSideMenu;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.controls.IconClickListener;
import com.quaralia.frame.core.utils.AlertUtil;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.log.LogUtil;
import com.quaralia.frame.core.download.DownloadListener;
import com.quaralia.frame.core.download.DownloadManager;
import com.quaralia.mobileoa.action.DianjuSealView;
import com.quaralia.mobileoa.action.FileDownloadAction;
import com.quaralia.mobileoa.action.TodoAction;
import com.quaralia.mobileoa.action.ZwbjAction;
import com.quaralia.mobileoa.mail.UploadAttachTask;
import com.quaralia.mobileoa.frgs.MOATodoOperateMenu;
import com.quaralia.mobileoa.model.MOAMaterialInfoModel;
import com.quaralia.mobileoa.model.MOAOperationModel;
import com.quaralia.mobileoa.model.MOATargetActivityInfoModel;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

// 一.打开待办流程的逻辑，先根据传过来的真文件访问路径判断是否是pdf流程，是的话打开pdfview读取文件，否则打开webview读取文件。
//二，请求流程信息，根据公共信息和操作类型获得流程信息，跳转页面。

public class MOATodoDetailActivity extends MOABaseActivity implements ActionSheet.OnItemClickListener, DownloadListener, MessageDispatcher.MessageListener, DianjuSealView.DJOperateListener {

	Handler mhandler;
	@InjectView(R.id.webForm)
	WebView webViewForm;
	@InjectView(R.id.pdfForm)
	LinearLayout pdfForm;

	@InjectView(R.id.linShouxie)
	LinearLayout linShouxie;

	@InjectView(R.id.btnOperate)
	ImageButton btnOperate;

	@InjectView(R.id.btnZwbj)
	ImageButton btnZWBJ;

	/**
	 * Handwriting/seal panel bound to djContentView; created only at the end of InitDJView, so it
	 * stays null until a PDF opens successfully.
	 */
	DianjuSealView dianjuAction;
	/**
	 * Created only by SetDetailView when canEditZw is "1"; handler code 2 relies on it.
	 */
	ZwbjAction zwbjAction;
	public String MessageItemGuid = "";
	/**
	 * Menu labels whose indexes are the actionTag values in showOpeartePop: 0 is steps, and 1 is
	 * attachments, present only when materials exist.
	 */
	private String[] operateTitles = null;
	/**
	 * "pdf" for sign-write type 0, "nodes" otherwise, and left empty when PDF signing is not
	 * allowed; passed on to the next-step screen.
	 */
	private String PdfOrNodes = "";

	/**
	 * Null until InitDJView runs, and reset to null by both back paths after saving, which is why
	 * callers test it for null.
	 */
	private DJContentView djContentView;

	TodoAction moaTodoAction;
	MOATodoOperateMenu moaTodoOperateMenu;

	IMSideMenu moaTodoNextMenu;

	/**
	 * Set by onItemClick and read later by chooesTargetDialog and its dialog listeners.
	 */
	MOAOperationModel currentOpeartion;
	private final int ChoosetTargetRequestCode = 1;

	/**
	 * Semicolon-terminated activity guids built by chooesTargetDialog and sent as
	 * "choosetargetguids".
	 */
	String chooseActivityGuids = "";

	/**
	 * "1" means a pending item; any other value from the intent means a completed one. Defaults to
	 * "1" when the extra is absent.
	 */
	String istodo = "1";
	/**
	 * Holds the id returned by the body-document download in ZwbjOnclick.
	 */
	long zwbjdownloadid = 0;
	/**
	 * Only "1" from the intent allows the "下一步" button to appear.
	 */
	private String CanHanle = "";

	/**
	 * Runs only when the activity allows PDF signing and the user needs a handwritten signature.
	 * If online licensing throws, an alert is shown but control still falls through to login,
	 * because the catches do not return.
	 */
	private void DJgetLicOnline() {
		String djLicCheckReturn = "";
		if (moaTodoAction.activityInfo.CanPDFSign.equals("1")
				&& MOABaseInfo.isUserNeedWriteSign()) {
			try {
				djLicCheckReturn = djContentView.getLicOnline(
						"http://www.dianju.cn:9239", MOABaseInfo.getDJUserId());
				Log.i("robin", "djContentView liccheck=" + djLicCheckReturn);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				AlertUtil.showAlert(getActivity(), "点聚授权失败!");
			} catch (IOException e) {
				e.printStackTrace();
				AlertUtil.showAlert(getActivity(), "点聚授权失败!");
			} finally {
				// djLicCheckReturn starts as "", so after an exception nothing is logged here;
				// success is logged only for a case-insensitive "ok".
				if (djLicCheckReturn.equalsIgnoreCase("ok")) {
					LogUtil.log("在线注册成功!");
				}
			}

			// Login is attempted whatever the license step returned.
			int ret = djContentView.login(ConfigManager
					.getConfigValue("MOA_KEY_LoginId"), 2, "");
			Log.i("robin", "djContentView login=" + ret);
			LogUtil.log("点聚登陆" + ret);
		}

	}

	/**
	 * Builds the PDF view, points it at the fonts under the storage path's dj/fonts/ folder, and
	 * opens the file. An "aip" name goes through openTempFile; any other name goes through
	 * openFile.
	 */
	private void InitDJView(String djFileName) {

		djContentView = new DJContentView(getActivity());
		int ret = djContentView.setValue("SET_FONTFILES_PATH", AppUtil
				.getStoragePath()
				+ File.separator + "dj/fonts/");// 加载局部字体
		Log.d("robin", AppUtil.getStoragePath() + File.separator + "dj/fonts/");
		Log.d("robin", "ret=" + ret);

		if (djFileName.endsWith("aip"))
			djContentView.openTempFile(djFileName);
		else
			djContentView.openFile(djFileName);
		djContentView.setValue("DEL_FORCETYPE_VALUE", "8192");
		// 在线签章
		try {
			// Online licensing is skipped entirely when no user id is configured.
			if (!MOABaseInfo.getDJUserId().equals("")) {
				DJgetLicOnline();
			}

			pdfForm.addView(djContentView);
		} catch (Exception e) {
			// Returning here skips creating dianjuAction, so the handwriting panel is never added
			// for a broken file.
			ToastUtils.show(getActivity(), "PDF文件错误");
			return;
		}

		dianjuAction = new DianjuSealView(getActivity(), djContentView);
		String pen_width = ConfigManager.getConfigValue("DJ_Write_Width");
		String pen_color = ConfigManager.getConfigValue("DJ_Write_Color");
		// Missing or empty config falls back to width 2 and opaque black. Color.rgb(0,0,0) is
		// -16777216, stored as its decimal string so the same parseInt path handles both cases. A
		// non-numeric config value makes parseInt throw.
		if (pen_width == null || "".equals(pen_width))
			pen_width = "2";
		if (pen_color == null || "".equals(pen_color))
			pen_color = String.valueOf(Color.rgb(0, 0, 0));
		dianjuAction.setPen(Integer.parseInt(pen_width), Integer
				.parseInt(pen_color));
		linShouxie.addView(dianjuAction.getView());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme is applied before the layout is set.
		getActivity().setTheme(R.style.ActionSheetStyleIOS7);

		moaTodoAction = new TodoAction(this);
		// Registers this activity for DownloadManager callbacks so onFinish fires; onDestroy
		// unregisters it.
		DownloadManager.getInstance(this).register(this);

		if (getIntent().hasExtra("istodo")) {
			istodo = getIntent().getStringExtra("istodo");
			if (istodo.equals("1")) {
				getNbBar().setNBTitle("待办详情");
			} else {
				getNbBar().setNBTitle("已办详情");
			}
		} else {
			getNbBar().setNBTitle("待办详情");
		}

		if (getIntent().hasExtra("CanHanle")) {
			CanHanle = getIntent().getStringExtra("CanHanle");
		}

		setLayout(R.layout.moa_tododetaillayout);
		// Hidden until SetDetailView finds at least one operation and CanHanle is "1".
		getNbBar().nbRightText.setText("下一步");
		getNbBar().nbRightText.setVisibility(View.GONE);

		// setWebViewSetting uses webViewForm, so it runs after setLayout.
		setWebViewSetting();

		MessageItemGuid = getIntent().getStringExtra("messageitemguid");
		showProgress();
		// The reply comes back through refresh() with task id 2. The handler below is only created
		// after this call, so handler messages depend on that reply coming back asynchronously,
		// after onCreate returns.
		moaTodoAction.requestTodoDetail(MessageItemGuid, istodo);

		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 1) {
					String djFileName = msg.getData().getString("filepath");
					InitDJView(djFileName);
				} else if (msg.what == 2) {
					try {
						Intent intent = zwbjAction.getEditIntent(TodoAction.docPath);
						startActivity(intent);
					} catch (Exception e) {
						ToastUtils.show(getActivity(), "请安装WPS");
					}
				} else if (msg.what == -1) {
					ToastUtils.show(getActivity(), "文件下载失败");
				}
			}
		};

		// Listens for the editor's after-save broadcast; the receiver is unregistered in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter(
				"cn.wps.moffice.broadcast.AfterSaved");
		registerReceiver(mSaveReceiver, intentFilter);

	}

	private BroadcastReceiver mSaveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String thirdPartyPackage = intent.getExtras().getString("ThirdPartyPackage");
			if (getPackageName().equals(thirdPartyPackage)) {
				ToastUtils.showLong(MOATodoDetailActivity.this, "保存...");

				List<HashMap<String, Object>> attachList = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> paramItem = new HashMap<String, Object>();
				paramItem.put("attachGuid", "");
				paramItem.put("path", TodoAction.docPath);
				paramItem.put("name", new File(TodoAction.docPath).getName());
				attachList.add(paramItem);
				UploadAttachTask uploadTask = new UploadAttachTask(
						5, MOATodoDetailActivity.this);
				uploadTask.attachList = attachList;
				uploadTask.messageItemGuid = MessageItemGuid;
				uploadTask.clientGuid = moaTodoAction.processVersionInstanceGuid;
				uploadTask.attachType = "ZWWord";
				uploadTask.start();// 保存附件
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate.
		super.onDestroy();
		unregisterReceiver(mSaveReceiver);
		DownloadManager.getInstance(this).unregister(this);
	}

	public void doAfterDownloaded(String djFileName) {

		if (!djFileName.equals("")) {
			Message msg = new Message();
			if (djFileName.endsWith("doc"))
				msg.what = 2;
			else if (djFileName.endsWith("aip"))
				msg.what = 1;
			else if (djFileName.endsWith("pdf"))
				msg.what = 1;
			Bundle extras = new Bundle();
			extras.putString("filepath", djFileName);
			msg.setData(extras);
			mhandler.sendMessage(msg);
		} else {
			mhandler.sendEmptyMessage(-1);
		}
	}

	@Override
	public void onFinish(long id, String path) {
		Message msg = new Message();
		if (path.endsWith("doc")) {
			TodoAction.docPath = path;
			msg.what = 2;
		} else if (path.endsWith("aip"))
			msg.what = 1;
		else if (path.endsWith("pdf"))
			msg.what = 1;
		Bundle extras = new Bundle();
		extras.putString("filepath", path);
		msg.setData(extras);
		mhandler.sendMessage(msg);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 21 is the pen-settings screen, returning width (default 3) and color (default
		// transparent). 22 is the next-step screen, whose success is passed back to this screen's
		// caller before closing.
		if (requestCode == 21) {
			if (resultCode == Activity.RESULT_OK) {
				int pen_width = data.getIntExtra("width", 3);
				int pen_color = data.getIntExtra("color",
						android.graphics.Color.TRANSPARENT);
				dianjuAction.setPen(pen_width, pen_color);
			}
		} else if (requestCode == 22) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (djContentView != null) {
			// Only a PDF view that already exists is told about the change.
			djContentView.setScreeanChange(true);
		}
	}

	@Override
	public void onStart(long id, int fileSize) {
	}

	@Override
	public void onPercent(long id, int percent, int rate) {
	}

	@Override
	public void onPause(long id) {
	}

	/**
	 * Download errors are not reported from this callback; only doAfterDownloaded sends the -1
	 * failure message.
	 */
	@Override
	public void onError(long id, String cause) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The PDF view is disposed and saved before the reference is dropped, then the screen
		// closes as cancelled; the key event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (djContentView != null) {
				djContentView.disposeResource();
				djContentView.saveFile("");
				djContentView = null;
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
		}// end if keyCode
		return super.onKeyDown(keyCode, event);
	}// end method

	@SuppressWarnings("deprecation")
	@Override
	public void onNBBack() {
		super.onNBBack();
		// Same cleanup as the back key, for the nav-bar back button.
		if (djContentView != null) {
			djContentView.disposeResource();
			djContentView.saveFile("");
			djContentView = null;
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onNBRight() {
		super.onNBRight();

		// Titles follow operationList order, so the position given to onItemClick indexes the same
		// list.
		String[] AlertDialogTitles = new String[moaTodoAction.operationList
				.size()];
		for (int i = 0; i < moaTodoAction.operationList.size(); i++) {
			AlertDialogTitles[i] = moaTodoAction.operationList.get(i).OperationName;
		}

		ActionSheet actionSheet = new ActionSheet(this.getActivity());
		actionSheet.setCancelButtonTitle("取消");
		actionSheet.addItems(AlertDialogTitles);
		actionSheet.setItemClickListener(this);
		actionSheet.setCancelable(true);
		actionSheet.show();
	}

	@Override
	public void onItemClick(int position) {
		// SplitType "20" sends the user through a multi-target choice dialog first; any other
		// value goes straight to the next-step screen with request code 22.
		String splitType = moaTodoAction.activityInfo.SplitType;
		currentOpeartion = moaTodoAction.operationList.get(position);
		if (splitType.equals("20")) {
			chooesTargetDialog();
		} else {
			Intent intent = new Intent(getActivity(),
					MOATodoNextStepActivity.class);
			intent.putExtra("operationmodel", currentOpeartion);
			intent.putExtra("messageitemguid", MessageItemGuid);
			intent.putExtra("pdfornodes", PdfOrNodes);
			// In sign-write mode 0 getNodes saves the signed file first and passes no node
			// content: mode 0 means the signed file itself is the result.
			intent.putExtra("pdfcontent", getNodes());
			intent.putExtra("viewtitle", "事项处理");

			startActivityForResult(intent, 22);
		}

	}

	/**
	 * Returns "" when no PDF view is open. Otherwise a node string is returned, and any value
	 * starting with "error" is turned into "".
	 */
	private String getNodes() {
		String djNodes = "";
		if (djContentView != null) {
			if (MOABaseInfo.getSignWriteType() == 0) {
				djContentView.saveFile(TodoAction.getTodoPdfPath());
			} else {
				djNodes = djContentView.getNodes();
				if (djNodes.startsWith("error"))
					djNodes = "";
			}
		}
		return djNodes;
	}

	@Override
	public void refresh(int taskId, Object result) {
		// Progress is hidden for every task id. Task 2 is the full detail and shows the operate
		// button; task 5 is the upload result as a Boolean; task 6 is a summary and hides the
		// operate button.
		hideProgress();
		if (taskId == 2) {
			new JsonResultHandler(this, (JsonObject) result,
					new JsonResultHandler.DealCallback() {
						@Override
						public void deal() {
							btnOperate.setVisibility(View.VISIBLE);
							moaTodoAction.parseTodoDetail((JsonObject) result);
							SetDetailView();
						}
					}, null, null, null).handle();
		} else if (taskId == 5) {
			if ((Boolean) result) {
				ToastUtils.show(getActivity(), "正文编辑修改完成");
			} else {
				ToastUtils.show(getActivity(), "发文原稿上传失败");
			}
		} else if (taskId == 6) {
			new JsonResultHandler(this, (JsonObject) result,
					new JsonResultHandler.DealCallback() {
						@Override
						public void deal() {
							btnOperate.setVisibility(View.GONE);
							moaTodoAction
									.parseTodoSummary((JsonObject) result);
							SetDetailView();
						}
					}, null, null, null).handle();

		}
	}

	@OnClick(R.id.btnZwbj)
	public void ZwbjOnclick() {
		String url = moaTodoAction.attachUrl;
		FileDownloadAction action = new FileDownloadAction(getActivity());
		// Saved as "<MessageItemGuid>.doc", so onFinish sees a ".doc" path and posts code 2, which
		// opens the editor.
		zwbjdownloadid = action
				.download(url, MessageItemGuid + ".doc", "待办", true);
	}

	@OnClick(R.id.btnOperate)
	public void OperateOnclick() {

		showOpeartePop();
	}

	public void SetDetailView() {
		// When isFirst is "1" nothing is shown or enabled here.
		if (!moaTodoAction.isFirst.equals("1")) {

			// A non-empty pdfDownloadUrl selects PDF mode: the form WebView is hidden and the
			// handwriting strip is shown.
			if (!moaTodoAction.pdfDownloadUrl.equals("")) {
				pdfForm.setVisibility(View.VISIBLE);
				webViewForm.setVisibility(View.GONE);
				linShouxie.setVisibility(View.VISIBLE);

				// File.separator is "/" on Android, so the URL is the interface base,
				// "/OAWebService/", then the relative download path.
				String fullPdfUrl = MOABaseInfo.getOAInterfaceURL()
						+ File.separator + "OAWebService/"
						+ moaTodoAction.pdfDownloadUrl;
				Log.i("alex", fullPdfUrl);
				FileDownloadAction djAction = new FileDownloadAction(this);

				// Sign-write type 1 downloads as GW.aip, and InitDJView opens it with
				// openTempFile; any other type downloads GW.pdf.
				if (MOABaseInfo.getSignWriteType() == 1) {
					djAction.download(fullPdfUrl, "GW.aip", "待办", true);
				} else {
					djAction.download(fullPdfUrl, "GW.pdf", "待办", true);
				}

				if (moaTodoAction.activityInfo.CanPDFSign.equals("1")
						&& MOABaseInfo.isUserNeedWriteSign()) {
					if (MOABaseInfo.getSignWriteType() == 0) {
						PdfOrNodes = "pdf";
					} else {
						PdfOrNodes = "nodes";
					}
					// The static writeMode is set here for the signing panel, and cleared to ""
					// when signing is not allowed.
					DianjuSealView.writeMode = MOABaseInfo.getWriteType();
				} else {
					DianjuSealView.writeMode = "";
				}

			} else {
				webViewForm.loadUrl(moaTodoAction.formShowUrl);
				pdfForm.setVisibility(View.GONE);
				webViewForm.setVisibility(View.VISIBLE);
			}

			// 设置按钮模式和事项步骤配置
			if (moaTodoAction.materialList.size() > 0) {
				operateTitles = new String[] { "步骤", "附件" };
			} else
				operateTitles = new String[] { "步骤" };
			btnOperate.setVisibility(View.VISIBLE);

			if (moaTodoAction.canEditZw.equals("1")) {
				btnZWBJ.setVisibility(View.VISIBLE);
				zwbjAction = new ZwbjAction(this);
			} else {
				btnZWBJ.setVisibility(View.GONE);
			}

			// The next-step button needs both at least one operation and CanHanle "1".
			if (moaTodoAction.operationList.size() > 0
					&& CanHanle.equals("1"))
				getNbBar().nbRightText.setVisibility(View.VISIBLE);
			else
				getNbBar().nbRightText.setVisibility(View.GONE);
		}
	}

	/**
	 * All targets start checked, so chooseActivityGuids starts anew with every guid, each followed
	 * by ";". Unchecking removes the "guid;" and checking again appends it.
	 */
	public void chooesTargetDialog() {
		List<MOATargetActivityInfoModel> activityList = currentOpeartion.TargetActivityList;
		String[] names = new String[activityList.size()];
		boolean[] isSelected = new boolean[activityList.size()];
		chooseActivityGuids = "";
		for (int i = 0; i < activityList.size(); i++) {
			names[i] = activityList.get(i).ActivityName;
			isSelected[i] = true;
			chooseActivityGuids += currentOpeartion.TargetActivityList.get(i).ActivityGuid
					+ ";";
		}

		// Edits chooseActivityGuids as boxes toggle, so its order follows the clicks. Example:
		// starting from "A;B;", unchecking A and checking it again gives "B;A;".
		DialogInterface.OnMultiChoiceClickListener mutiListener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				if (isChecked) {
					chooseActivityGuids += currentOpeartion.TargetActivityList
							.get(which).ActivityGuid
							+ ";";
				} else {
					chooseActivityGuids = chooseActivityGuids
							.replace(
									currentOpeartion.TargetActivityList
											.get(which).ActivityGuid + ";", "");
				}
			}

		};

		// Not cancelable, so only the buttons close it. "取消" keeps whatever selection string was
		// built.
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("多路选择")
				.setMultiChoiceItems(names, isSelected, mutiListener)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// with no step chosen the next step has no target to submit to
								if (chooseActivityGuids.equals("")) {
									ToastUtils.show(getActivity(), "请选择下一步活动");
									return;
								}
								Intent intent = new Intent(getActivity(),
										MOATodoNextStepActivity.class);
								intent.putExtra("operationmodel",
										currentOpeartion);
								intent.putExtra("choosetargetguids",
										chooseActivityGuids);
								intent.putExtra("messageitemguid",
										MessageItemGuid);
								intent.putExtra("pdfornodes", PdfOrNodes);
								intent.putExtra("pdfcontent", getNodes());
								startActivityForResult(intent, 22);

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}

	private void showOpeartePop() {
		// The menu is built once with the operateTitles current at that moment; later
		// SetDetailView calls do not change its items.
		if (moaTodoOperateMenu == null)
			moaTodoOperateMenu = new MOATodoOperateMenu(this, btnOperate,
					operateTitles, new IconClickListener() {
						@Override
						public void iconClick(int actionTag) {

							if (actionTag == 0) {
								Intent intent = new Intent(getActivity(),
										MOATodoStepActivity.class);
								startActivity(intent);
							} else if (actionTag == 1) {
								// Copies each material into the map keys the attachment list
								// screen reads; the list is passed as a Serializable ArrayList.
								List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
								for (MOAMaterialInfoModel materialInfo : moaTodoAction.materialList) {
									HashMap<String, Object> item = new HashMap<String, Object>();
									item
											.put("AttachFileName",
													materialInfo.MaterialInstanceName);
									item.put("AttachDownLoadUrl",
											materialInfo.DownLoadUrl);
									item.put("IsBigFile",
											materialInfo.isBigFile);
									item.put("AttachFileSize",
											materialInfo.AttachLength);
									item.put("attachguid",
											materialInfo.MaterialInstanceGuid);
									dataList.add(item);
								}
								Intent intent = new Intent(getActivity(),
										MOAAttachListActivity.class);
								intent.putExtra("attachList",
										(java.io.Serializable) dataList);
								intent.putExtra("type", "待办");
								intent.putExtra("attachtype",
										moaTodoAction.attachCompetence);
								intent.putExtra("messageitemguid",
										MessageItemGuid);
								startActivity(intent);
							}
						}
					});

		moaTodoOperateMenu.showOrDismiss();
	}

	@Override
	public void OperatedjContentView(int type, HashMap<String, Object> map) {
		// Dispatches type codes from the signing panel to the PDF view. Most branches act on
		// currNodeName and call freshPDF so the change appears on screen.
		if (type == 2) {
			djContentView
					.insertNote(djContentView.currNodeName, 7, 0,
							0, 0, 0, 0);
			djContentView.freshPDF();
		} else if (type == 3) {
			djContentView
					.insertNote(djContentView.currNodeName, 8, 0, 0,
							0, 0, 0);
			djContentView.freshPDF();
		} else if (type == 5) {
			// 删除指定节点内容
			djContentView.delNodeText(djContentView.currNodeName);
		} else if (type == 9) {
			djContentView.setValue(djContentView.currNodeName, "");
			djContentView.freshPDF();
		} else if (type == 4) {
			// 获取正规字体路线,激活当前路线
			String nodeName = map.get("write_nodename").toString();

			djContentView.activeNode(nodeName);
			djContentView.setCurrAction(11);
			// 优化字体
			djContentView.setValue(nodeName,
					":PROP:HWCHARFORMAT:2000,600,600");
		} else if (type == 7) {

			// The chosen pen comes back through onActivityResult with request code 21.
			Intent intent = new Intent(getActivity(), MOADJSettingActivity.class);
			startActivityForResult(intent, 21);
		} else if (type == 6) {
			djContentView.setCurrAction(0);
		} else if (type == 1) {
            //粘帖到区域
			String pasteLocName = map.get("node").toString();
			// 粘帖勾选内容
			djContentView.pasteNodesToArea(
					djContentView.currNodeName, pasteLocName);
			// 更新PDF文件
			djContentView.freshPDF();
		} else if (type == 11) {
            //弹出输入框输入文字
			// 获取正规字体路线,激活当前路线
			if (map.containsKey("write_nodename")) {
				String nodeName = map.get("write_nodename").toString();

				// Example: text rect page points (100,200) to (300,260) give a note at (2100,2200)
				// with width 10200 and height 5060.
				int textHeadLeft = 2000;
				int textHeadTop = 2000;
				// 获取现在的坐标点
				int[] xy = djContentView.getPageXY(djContentView
						.getLuruText().left, djContentView.getLuruText().top);
				int[] xy2 = djContentView.getPageXY(djContentView
						.getLuruText().right, djContentView.getLuruText().bottom);
				int textWidth = xy2[0] - xy[0];
				int textHeight = xy2[1] - xy[1];
				// 在PDF底层生成一个可编辑文本域
				djContentView.insertNote(nodeName,
						14,
						djContentView.getCurrPage(), xy[0] + textHeadLeft,
						xy[1] + textHeadTop, textWidth + 10000, textHeight + 5000);
				// 设置文本域字体
				djContentView.setValue(nodeName, ":PROP:FACENAME:宋体");
				djContentView.setValue(nodeName, ":PROP:FONTSIZE:14");
				// 设置该节点可编辑
				List<String> editValues = new ArrayList<String>();
				editValues.add(nodeName);
				djContentView.setEditNodes(editValues);
				// 设置可编辑文本域内容
				djContentView.setEditTextNote(dianjuAction.editTextNote);
				// 激活文本域, 否则无法重复输入
				djContentView.setCurrAction(11);
				djContentView.activeTextNode(nodeName);
			}
			// 弹出键盘
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
			// 更新PDF文件
			djContentView.freshPDF();
		} else if (type == 10) {
            //保存文字
			if (map == null)
				return;
			String value = map.get("write_nodevalue").toString();
			// 设置该可编辑文本域立即显示录入内容
			djContentView.setValue(djContentView.currNodeName,
					value);
			// 更新PDF文件
			djContentView.freshPDF();
		} else if (type == 13) {
			AlertUtil.showAlert(getActivity(), "请点击表单中的具体位置来放置签章"); // 设置录入文字位置
		} else if (type == 14) {
			// Pages are zero-based: with 3 pages, page 2 is the last, so moving forward is refused
			// there, and moving back is refused at page 0.
			if (djContentView.getCurrPage() == (djContentView.getPageCount() - 1)) {
				AlertUtil.showAlert(this, "已是最后一页");
				return;
			}
			djContentView.changePage(1);
		} else if (type == 15) {
			if (djContentView.getCurrPage() == 0) {
				AlertUtil.showAlert(this, "已是第一页");
				return;
			}
			djContentView.changePage(-1);
		}
	}

	public void setWebViewSetting() {
		WebSettings webSettings = webViewForm.getSettings();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;// dpi值
		// Density picks the default zoom; densities other than low, medium and high keep the
		// WebView's default.
		if (density == DisplayMetrics.DENSITY_LOW) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (density == DisplayMetrics.DENSITY_MEDIUM) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (density == DisplayMetrics.DENSITY_HIGH) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}

		// Wide viewport with overview mode makes the page fit the screen width on first load.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// 设置webView支持缩放
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// Setting a client makes links open inside this WebView; both overrides only delegate to
		// super.
		webViewForm.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}

}
