/*
 * Fetches an info item by the "InfoGuid" extra, then starts a second request for its comments.
 * Only after both arrive does it render them into the WebView with WebInfoHelper.buildArticleHtml
 * and the two HTML templates. Both tasks report to the same refresh, which tells them apart by
 * task ID. When the item has attachments, the right navigation text becomes an attachment button;
 * it rebuilds them under the key names MOAAttachListActivity reads and opens that list.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.WebInfoHelper;
import com.quaralia.mobileoa.mail.FeedBackViewTask;
import com.quaralia.mobileoa.mail.WebInfoDetailTask;
import com.quaralia.mobileoa.model.MOAWebInfoDetailModel;
import com.quaralia.mobileoa.model.MOAWebInfolAttachModel;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信息详情：正文和评论，取得正文后再取评论；有附件时导航栏右侧显示"附件"，打开附件列表
 */
public class MOAWebInfoDetailActivity extends MOABaseActivity implements
		MessageDispatcher.MessageListener {
	@InjectView(R.id.wvDetail)
	WebView wvDetail;

	/**
	 * Together with the next ID, this lets refresh tell the detail response from the comment
	 * response.
	 */
	private final int WebInfoDetailTask_ID = 1;
	private final int FeedBackViewTask_ID = 2;
	/**
	 * Set by the first response and read by the comment rendering and by onNBRight; the comment
	 * request starts only after it is parsed and non-null.
	 */
	private MOAWebInfoDetailModel detailInfo;

	// 依次为：样式文件、标题、发布人、发布日期、正文、评论
	private String infoHtml = "<!DOCTYPE html>"
			+ "<html lang=\"zh-CN\">"
			+ "<head>"
			+ "<meta charset=\"UTF-8\">"
			+ "<meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" name=\"viewport\" />"
			+ "<title>信息详情</title>"
			+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/common.css\">"
			+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/%s\">"
			+ "<script type=\"text/javascript\" charset=\"utf-8\">"
			+ "function nofind(){"
			+ "var img=event.srcElement;" + "img.src=\"file:///android_asset/reply-heads.jpg\";"
			+ "img.onerror=null;" + "}" + "</script>" + "</head>"
			+ "<body>" + "<div class=\"mail-detail\">"
			+ "<h3>%s</h3>" + "<p class=\"reply-dep\">%s %s</p>"
			+ "%s" + "</div>" + "<div class=\"reply\">" + "%s"
			+ "</div>" + "</body>" + "</html>";

	// 评论每项的html：头像、姓名、部门、内容、时间
	private String feedBackItemHtml = "<section class=\"reply-block\">"
			+ "<img src=\"%s\" onerror=\"nofind();\" alt=\"\" class=\"reply-heads\">"
			+ "<h5 class=\"reply-name\">%s</h5>"
			+ "<p class=\"reply-dep\">%s</p>"
			+ "<p class=\"reply-con\">%s</p>" + "<i class=\"reply-time\">"
			+ "%s" + "</i>" + "</section>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_webinfodetail_layout);
		getNbBar().setNBTitle("信息详情");
		showProgress();
		WebInfoDetailTask task = new WebInfoDetailTask(WebInfoDetailTask_ID, this);
		task.infoGuid = getIntent().getStringExtra("InfoGuid");
		task.start();
	}

	/**
	 * 大屏设备为"1"，使用字号较大的样式
	 */
	private String getMachineType() {
		// Masking keeps only the size bucket of screenLayout: LARGE and XLARGE give "1", while
		// SMALL and NORMAL give "0".
		int size = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "1" : "0";
	}

	@Override
	public void refresh(final int taskId, final Object result) {
		hideProgress();
		new JsonResultHandler(this, (JsonObject) result,
				new JsonResultHandler.DealCallback() {
					@Override
					public void deal() {
						if (taskId == WebInfoDetailTask_ID) {
							detailInfo = WebInfoHelper.parseInfoDetail(result);
							// If parsing gives null, no comment request starts and nothing is
							// rendered.
							if (detailInfo != null) {
								// The attachment button is made visible only when the list is
								// non-null and non-empty; otherwise it stays hidden.
								if (detailInfo.attachList != null && detailInfo.attachList.size() > 0) {
									getNbBar().nbRightText.setText("附件");
									getNbBar().nbRightText.setVisibility(View.VISIBLE);
								}
								// Shown again for the comment request; the next refresh call hides
								// it.
								showProgress();
								FeedBackViewTask task = new FeedBackViewTask(
										FeedBackViewTask_ID, MOAWebInfoDetailActivity.this);
								task.infoGuid = getIntent().getStringExtra("InfoGuid");
								task.start();
							}
						} else if (taskId == FeedBackViewTask_ID) {
							wvDetail.loadDataWithBaseURL(null, WebInfoHelper
									.buildArticleHtml(WebInfoHelper.parseFeedBackList(result),
											detailInfo, feedBackItemHtml, infoHtml,
											getMachineType()), "text/html", "utf-8", null);
						}
					}
				}, null, null, null).handle();
	}

	/**
	 * 点击附件：同邮件附件，在附件列表中下载并打开
	 */
	@Override
	public void onNBRight() {
		List<Map<String, Object>> attachList = new ArrayList<Map<String, Object>>();
		// Reachable only after the button was made visible, which happens only when detailInfo has
		// a non-empty attachment list.
		for (MOAWebInfolAttachModel model : detailInfo.attachList) {
			Map<String, Object> attachData = new HashMap<String, Object>();
			attachData.put("AttachFileName", model.AttachFileName);
			attachData.put("AttachDownLoadUrl", model.DownLoadUrl);
			attachData.put("AttachFileSize", model.AttachLength);
			attachList.add(attachData);
		}
		Intent it = new Intent(getActivity(), MOAAttachListActivity.class);
		// The cast picks the Serializable overload of putExtra; ArrayList and HashMap are
		// serializable, so their values must be too.
		it.putExtra("attachList", (Serializable) attachList);
		it.putExtra("type", "信息");
		startActivity(it);
	}
}
