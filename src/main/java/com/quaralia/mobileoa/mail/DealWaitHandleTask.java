/*
 * Submits a handling decision on a pending work item. execute packs the public fields, the current
 * user GUID read from config and an array built from targetActivities into one JSON object. It
 * passes that object to AvatarUrlBuilder.callService under Handle_DealWaitHandle_V6 and returns
 * that call's result unchanged. Callers fill the public fields before execute runs; Gson adds any
 * field left null as a JSON null.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.model.MOADealTargetActivityModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 提交办理请求
 * 
 */
public class DealWaitHandleTask extends MessageDispatcher {
	/*
	 * 获取参数模型
	 */
	public String messageItemGuid;
	public String opinion;
	public String operationGuid;
	public String sendSms;
	public String sendSmsJjcd;
	/**点击提交选择的节点信息：比如需要选择一个节点提交，需要传这个activityguid，没有就为空*/
	public String pdfOrNodes;
	/**
	 * Starts as an empty list; assigning null is tolerated and still yields an empty
	 * TargetActivityList in the request.
	 */
	public List<MOADealTargetActivityModel> targetActivities = new ArrayList<MOADealTargetActivityModel>();
	/**拟办人员guid*/
	public String piBanUserGuidList;
	/**阅读人员对应*/
	public String yueDuUserGuidList;
	/**
	 * The only field here with a default, so SignType is sent as "android" unless the caller
	 * changes it.
	 */
	public String signType = "android";
	public String pdfContent;

	public DealWaitHandleTask(int type, MessageListener listener) {
		super(type, listener);
	}

	/**
	 * Wraps each model in its own object under TargetActivityInfo, in list order, so two models
	 * give a two-element array; an empty or null list still yields an empty array, so the
	 * TargetActivityList key is always present.
	 */
	private JsonArray buildTargetActivityArray() {
		// TargetActivityList":[ {"TargetActivityInfo":{"ActivityGuid":"...","HandlePerson":"..."}}, ...]
		JsonArray array = new JsonArray();
		if (targetActivities != null) {
			for (MOADealTargetActivityModel m : targetActivities) {
				JsonObject object = new JsonObject();
				JsonObject activityInfo = new JsonObject();
				activityInfo.addProperty("ActivityGuid", m.ActivityGuid);
				activityInfo.addProperty("HandlePerson", m.HandlePerson);
				object.add("TargetActivityInfo", activityInfo);
				array.add(object);
			}
		}
		return array;
	}

	@Override
	public Object execute() {
		JsonObject object = new JsonObject();
		object.addProperty("UserGuid",
				ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		object.addProperty("MessageItemGuid", messageItemGuid);
		object.addProperty("Opinion", opinion);
		object.addProperty("OperationGuid", operationGuid);
		object.addProperty("SendSms", sendSms);
		object.addProperty("SendSms_JJCD", sendSmsJjcd);
		object.addProperty("PdfOrNodes", pdfOrNodes);
		JsonArray targetActivityList = buildTargetActivityArray();
		object.add("TargetActivityList", targetActivityList);

		object.addProperty("PiBanUserGuidLst", this.piBanUserGuidList);//拟办人员
		object.addProperty("YueDuUserGuidLst", this.yueDuUserGuidList);//阅读人员

		object.addProperty("SignType", this.signType);
		object.addProperty("PDFContent", this.pdfContent);

		return AvatarUrlBuilder.callService(object, "Handle_DealWaitHandle_V6");
	}
}
