package com.quaralia.mobileoa.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.log.LogUtil;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.mail.TodoApproveTask;
import com.quaralia.mobileoa.mail.TodoLoadTask;
import com.quaralia.mobileoa.mail.TodoRejectTask;
import com.quaralia.mobileoa.mail.TodoSignTask;
import com.quaralia.mobileoa.mail.TodoSubmitTask;
import com.quaralia.mobileoa.mail.TodoTraceTask;
import com.quaralia.mobileoa.mail.DeleteAttachTask;
import com.quaralia.mobileoa.model.MOAFlowInfoModel;
import com.quaralia.mobileoa.model.MOAMaterialInfoModel;
import com.quaralia.mobileoa.model.MOAOperationModel;
import com.quaralia.mobileoa.model.MOATargetActivityInfoModel;
import com.quaralia.mobileoa.model.MOATodoActivityInfoModel;
import com.quaralia.mobileoa.model.MOATodoHandleModel;
import com.quaralia.mobileoa.model.MOATodoOpinionModel;
import com.quaralia.mobileoa.model.MOATransactorModel;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TodoAction extends BaseAction {

	public TodoAction(MOABaseActivity activity) {
		super(activity);
		
		// The folder is created here so that getTodoPdfPath names a file inside a directory that
		// has already been made.
		createAttachDir();
	}

	public  List<MOATodoHandleModel> handleList = new ArrayList<MOATodoHandleModel>();

	/**
	 * Static workflow state filled by parseTodoDetail and partly reset by parseTodoSummary. It
	 * belongs to the class, not to an instance, and holds only the most recently parsed item.
	 */
	public static MOATodoActivityInfoModel activityInfo;
	public static String docPath = "";
	public static String canEditZw = "";
	public static String isFirst = "";
	public static String processGuid = "";
	public static String workItemGuid = "";
	public static String messageItemGuid = "";
	public static String processVersionInstanceGuid = "";
	public static String formShowUrl = "";
	public static String pdfDownloadUrl = "";
	public static String attachUrl = "";

	public static List<MOAMaterialInfoModel> materialList = new ArrayList<MOAMaterialInfoModel>();
	public static List<MOAOperationModel> operationList = new ArrayList<MOAOperationModel>();
	public static List<MOAFlowInfoModel> flowInfoList = new ArrayList<MOAFlowInfoModel>();
	public static String attachCompetence = "";
	/**
	 * Instance field copied into each list request. It must be set before requestTodoList, or an
	 * empty category is sent.
	 */
	public String category="";

	/**
	 * Reads UserArea.HandleList, where each entry is wrapped in a "Handle" object. If any level is
	 * missing or parsing fails, the exception is logged and the empty list created first is
	 * returned.
	 */
	public static List<MOATodoHandleModel> parseHandleList(JsonObject result) {
		List<MOATodoHandleModel> list = new ArrayList<MOATodoHandleModel>();
		try {
			list = JsonUtil.parseList(result.get("UserArea").getAsJsonObject()
					.getAsJsonArray("HandleList"), MOATodoHandleModel.class,
					"Handle");
			Log.i("bs", list.toString());
		} catch (Exception e) {
			LogUtil.log("handleList is Null");
		}

		return list;
	}

	public static String getTodoPdfPath() {
		return AppUtil.getStoragePath() + "/attach/todo/GW.pdf";
	}

	/**
	 * 保存自定义地址参数
	 */
	public static void saveCustomUrl(Activity activity) {
		String customUrl = activity.getIntent().getStringExtra("CustomURL");
		// A null or empty CustomURL extra removes the stored value, so an address saved by an
		// earlier launch is not reused.
		if (customUrl != null && customUrl.length() > 0) {
			ConfigManager.setConfigValue("TodoCustomURL", customUrl);
		} else {
			ConfigManager.removeConfigValue("TodoCustomURL");
		}
	}

	public static String getCustomUrl() {
		return ConfigManager.getConfigValue("TodoCustomURL");
	}
	
	/**
	 * 创建附件目录
	 */
	private void createAttachDir() {
		String path = AppUtil.getStoragePath() + "/attach/todo";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 分页获取待办（isTodo为true）或已办列表
	 */
	public void requestTodoList(String keyWord, boolean isTodo,
			int pageIndex, int pageSize) {
		// To-do and done lists use different task types but the same id, 1. Page index and size
		// are sent as strings, and only the to-do request sets attachPath, always to an empty
		// string.
		if (isTodo) {
			TodoSignTask task = new TodoSignTask(1, (MessageDispatcher.MessageListener) activity);
			task.currentPageIndex = String.valueOf(pageIndex);
			task.category = category;
			task.keyWord = keyWord;
			task.attachPath = "";
			task.pageSize = String.valueOf(pageSize);
			task.start();
		} else {
			TodoSubmitTask task = new TodoSubmitTask(1, (MessageDispatcher.MessageListener) activity);
			task.currentPageIndex = String.valueOf(pageIndex);
			task.category = category;
			task.keyWord = keyWord;
			task.pageSize = String.valueOf(pageSize);
			task.start();
		}
	}

	/**
	 * 弹出意见选择框
	 */
	public void showOpinionPicker(final String[] items,
			final EditText opinionEdit) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("意见选择");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Appends rather than replaces, so each pick adds to whatever text the field
				// already holds.
				opinionEdit.append(items[which]);
			}
		});
		builder.create().show();
	}

	public void requestCommonOpinions() {
		TodoLoadTask task = new TodoLoadTask(3, (MessageDispatcher.MessageListener) activity);
		task.start();
	}

	/**
	 * 解析待办详情页面
	 */
	public void parseTodoDetail(JsonObject result) {
		JsonObject userArea = result.get("UserArea").getAsJsonObject();
		JsonObject workflowObject = null;
		// The workflow block is read from Workflowinfo, or from Worklowinfo when Workflowinfo is
		// absent. One of the two keys must exist, or getAsJsonObject fails on null.
		if (userArea.get("Workflowinfo") == null) {
			workflowObject = userArea.get("Worklowinfo").getAsJsonObject();
		} else {
			workflowObject = userArea.get("Workflowinfo").getAsJsonObject();
		}
		canEditZw = workflowObject.get("CanEditZW").getAsString();
		isFirst = workflowObject.get("IsFirst").getAsString();
		processGuid = workflowObject.get("ProcessGuid").getAsString();
		formShowUrl = workflowObject.get("FormShowUrl").getAsString();
		pdfDownloadUrl = workflowObject.get("PDFDownloadUrl").getAsString();

		JsonObject handleObject = workflowObject.get("WaitHandleInfo")
				.getAsJsonObject();
		workItemGuid = handleObject.get("WorkItemGuid").getAsString();
		processVersionInstanceGuid = handleObject.get(
				"ProcessVersionInstanceGuid").getAsString();
		// MessageItemGuid is optional. Any failure reading it leaves an empty string instead of
		// aborting the parse.
		try {
			messageItemGuid = handleObject.get("MessageItemGuid").getAsString();
		} catch (Exception e) {
			messageItemGuid = "";
		}
		JsonObject activityInfoObject = workflowObject.get("ActivityInfo")
				.getAsJsonObject();
		// A new activityInfo is built before the operations loop because that loop can overwrite
		// its SplitType.
		activityInfo = new MOATodoActivityInfoModel();
		activityInfo.ActivityDispName = activityInfoObject.get(
				"ActivityDispName").getAsString();
		activityInfo.ActivityGuid = activityInfoObject.get("ActivityGuid")
				.getAsString();
		activityInfo.ActivityName = activityInfoObject.get("ActivityName")
				.getAsString();
		activityInfo.SplitType = activityInfoObject.get("SplitType")
				.getAsString();
		activityInfo.CanPDFSign = activityInfoObject.get("CanPDFSign")
				.getAsString();
		attachCompetence = activityInfoObject.get("AttachCompetence")
				.getAsString();

		// The old list object is cleared before a new list replaces it, so code still holding the
		// previous list sees it empty. If parsing throws, the cleared list stays in place.
		materialList.clear();
		try {
			materialList = JsonUtil.parseList(workflowObject.get("MaterialList")
					.getAsJsonArray(), MOAMaterialInfoModel.class,
					"MaterialInfo");

			for (MOAMaterialInfoModel model : materialList) {
				if (model.MaterialType.equals("webflowattach")) {
					// For example, a base URL B and a DownLoadUrl of "x/y" give
					// "B/OAWebService/x/y" on Android, where File.separator is "/". If several
					// materials have this type, the last one wins.
					attachUrl = MOABaseInfo.getOAInterfaceURL()+File.separator+"OAWebService/"+model.DownLoadUrl;
				}
			}
		} catch (Exception e) {
		}
		operationList.clear();
		// OperationList must be present. A value that is not an array, such as a string, skips the
		// loop and leaves operationList empty.
		if(workflowObject.get("OperationList").getClass()==JsonArray.class){
			JsonArray operationArray = workflowObject.get("OperationList")
					.getAsJsonArray();
			for (JsonElement j : operationArray) {

				MOAOperationModel operation = new MOAOperationModel();
				JsonObject operationObject = j.getAsJsonObject()
						.get("OperationInfo").getAsJsonObject();

				operation.OperationGuid = operationObject.get("OperationGuid")
						.getAsString();
				operation.OperationName = operationObject.get("OperationName")
						.getAsString();
				operation.Is_RequireOpinion = operationObject.get(
						"Is_RequireOpinion").getAsString();
				operation.Is_ShowOperationPage = operationObject.get(
						"Is_ShowOperationPage").getAsString();
				operation.DefaultOpinion = operationObject.get("DefaultOpinion")
						.getAsString();
				operation.IsSongPY = operationObject.get("IsSongPY")
						.getAsString();
				operation.PYNeedUsers = operationObject.get("PYNeedUsers")
						.getAsString();
				operation.OperationType = operationObject.get("OperationType")
						.getAsString();

				List<MOATargetActivityInfoModel> targetActivityLists = new ArrayList<MOATargetActivityInfoModel>();

				// When both flags equal "1", a synthetic reader target with guid "yuedu" is placed
				// first. It allows a user choice (Is_ShowSelectUser "1") and has empty default and
				// filter transactors.
				if (operation.IsSongPY.equals("1")
						&& operation.PYNeedUsers.equals("1")) {
					MOATargetActivityInfoModel m = new MOATargetActivityInfoModel();
					m.ActivityGuid = "yuedu";
					m.ActivityName = "阅读";
					m.Is_TargetTransactor_Editable="10";
					m.TransactorAllowMaxCount="0";
					m.Is_ShowSelectUser="1";
					m.DefaultTransactorList=new MOATransactorModel();
					m.TransactorFilterList=new MOATransactorModel();
					targetActivityLists.add(m);
					// This overrides the SplitType parsed from ActivityInfo for the whole item,
					// not only for this operation.
					activityInfo.SplitType = "10";
				}
				Class listClass = operationObject.get("TargetActivityList")
						.getClass();
				// If TargetActivityList is not an array, the operation keeps only the synthetic
				// reader target, or no targets at all.
				if (JsonArray.class == listClass) {
					JsonArray targetArray = operationObject.get(
							"TargetActivityList").getAsJsonArray();

					for (JsonElement targetHandle : targetArray) {
						JsonObject targetActivityObject = targetHandle
								.getAsJsonObject().get("TargetActivityInfo")
								.getAsJsonObject();
						MOATargetActivityInfoModel m = new MOATargetActivityInfoModel();
						m.ActivityGuid = targetActivityObject.get(
								"ActivityGuid").getAsString();
						m.ActivityName = targetActivityObject.get(
								"ActivityName").getAsString();
						m.Is_TargetTransactor_Editable = targetActivityObject
								.get("Is_TargetTransactor_Editable")
								.getAsString();
						m.TransactorAllowMaxCount = targetActivityObject.get(
								"TransactorAllowMaxCount").getAsString();
						m.Is_ShowSelectUser = targetActivityObject.get(
								"Is_ShowSelectUser").getAsString();

						MOATransactorModel defaultUser = new MOATransactorModel();
						// A default transactor that is not a JSON object, such as an empty string,
						// becomes an empty MOATransactorModel instead of null, so readers do not
						// need a null check.
						if (targetActivityObject.get("DefaultTransactorList")
								.isJsonObject()) {
							JsonObject defaultObject = targetActivityObject
									.get("DefaultTransactorList")
									.getAsJsonObject();
							defaultUser.UserGuid = defaultObject.get("UserGuid")
									.getAsString();
							defaultUser.UserName = defaultObject.get("UserName")
									.getAsString();
							m.DefaultTransactorList = defaultUser;
						} else {
							m.DefaultTransactorList = new MOATransactorModel();
						}
						MOATransactorModel filterUser = new MOATransactorModel();
						if (targetActivityObject.get("TransactorFilterList")
								.isJsonObject()) {
							JsonObject filterObject = targetActivityObject.get(
									"TransactorFilterList").getAsJsonObject();
							filterUser.UserGuid = filterObject.get("UserGuid")
									.getAsString();
							filterUser.UserName = filterObject.get("UserName")
									.getAsString();
							m.TransactorFilterList = filterUser;
						} else {
							m.TransactorFilterList = new MOATransactorModel();
						}

						targetActivityLists.add(m);
					}
				}

				operation.TargetActivityList = targetActivityLists;

				operationList.add(operation);
			}
		}
		flowInfoList.clear();
		// FlowInfoLst must be present. A non-array value leaves flowInfoList as the empty, cleared
		// list.
		Class flowInfoListClass = workflowObject.get("FlowInfoLst").getClass();
		if (JsonArray.class == flowInfoListClass) {
			flowInfoList = JsonUtil.parseList(workflowObject
					.get("FlowInfoLst").getAsJsonArray(), MOAFlowInfoModel.class,
					"FlowInfo");
		}
	}

	public void requestTodoDetail(String messageItemGuid, String isTodo) {
		// Only the exact string "1" selects the to-do request (id 2); any other value selects the
		// other task (id 6). isTodo must not be null.
		if (isTodo.equals("1")) {
			TodoApproveTask task = new TodoApproveTask(2, (MessageDispatcher.MessageListener) activity);
			task.messageItemGuid = messageItemGuid;
			task.start();
		} else {
			TodoRejectTask task = new TodoRejectTask(6, (MessageDispatcher.MessageListener) activity);
			task.messageItemGuid = messageItemGuid;
			task.start();
		}
	}

	/**
	 * 获取个人意见
	 */
	public void requestPersonalOpinions() {
		TodoTraceTask task = new TodoTraceTask(4, (MessageDispatcher.MessageListener) activity);
		task.start();
	}

	/**
	 * 待办办理详情页面
	 */
	public void parseTodoSummary(JsonObject result) {
		JsonObject userArea = result.get("UserArea").getAsJsonObject();
		JsonObject workflowObject = null;
		if (userArea.get("Workflowinfo") == null) {
			workflowObject = userArea.get("Worklowinfo").getAsJsonObject();
		} else {
			workflowObject = userArea.get("Workflowinfo").getAsJsonObject();
		}

		formShowUrl = workflowObject.get("FormShowUrl").getAsString();
		// A summary never allows text editing. It sends no operations and clears the attachment
		// and PDF addresses before reparsing them.
		canEditZw = "0";

		operationList.clear();

		materialList.clear();
		attachUrl = "";
		pdfDownloadUrl = "";
		try {
			materialList = JsonUtil.parseList(workflowObject.get("MaterialList")
					.getAsJsonArray(), MOAMaterialInfoModel.class,
					"MaterialInfo");

			for (MOAMaterialInfoModel model : materialList) {
				if (model.MaterialType.equals("webflowattach")) {
					attachUrl = MOABaseInfo.getOAInterfaceURL()+File.separator+"OAWebService/"+model.DownLoadUrl;
				}
			}
			// The PDF address is read only after the materials parse without error. Otherwise it
			// stays as the empty string set above.
			pdfDownloadUrl = workflowObject.get("PDFDownloadUrl").getAsString();
		} catch (Exception e) {
		}
		flowInfoList.clear();
		Class flowInfoListClass = workflowObject.get("FlowInfoLst").getClass();
		if (JsonArray.class == flowInfoListClass) {
			flowInfoList = JsonUtil.parseList(workflowObject
					.get("FlowInfoLst").getAsJsonArray(), MOAFlowInfoModel.class,
					"FlowInfo");
		}
	}

	public void deleteAttach(String materialGuid, String customMsgText) {
		DeleteAttachTask task = new DeleteAttachTask(7, (MessageDispatcher.MessageListener) activity);
		task.start();
	}

	public List<MOATodoOpinionModel> parseOpinionList(JsonObject result) {
		List<MOATodoOpinionModel> list = new ArrayList<MOATodoOpinionModel>();
		// UserArea is read outside the try, so a reply without it throws. A missing or non-array
		// OpinionList returns the empty list instead.
		JsonObject userArea = result.get("UserArea").getAsJsonObject();
		try {
			list = JsonUtil.parseList(userArea.get("OpinionList")
					.getAsJsonArray(), MOATodoOpinionModel.class,
					"OpinionInfo");
		} catch (Exception e) {
		}
		return list;
	}

}
