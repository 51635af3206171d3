/*
 * Shows one mail's detail screen. It reads the mail GUID and box type from the launching intent,
 * then runs a chain of network tasks whose results all come back through refresh, told apart by
 * task id. For inbox mail the favorite check runs first and its handler starts the detail request;
 * sent mail goes straight to the detail request. A loaded detail starts the feedback request, and
 * the feedback result writes the mail text and feedback items into the WebView through the two
 * HTML templates. The collect icon's tag, detailInfo and isReceiveMail are shared state that the
 * click handlers and action-sheet items read after the detail has loaded.
 */
package com.quaralia.mobileoa.actys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.DialogUtils;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.MailActionHelper;
import com.quaralia.mobileoa.action.WebInfoHelper;
import com.quaralia.mobileoa.mail.FavoriteHasCollectTask;
import com.quaralia.mobileoa.mail.FavoriteDeleteTask;
import com.quaralia.mobileoa.mail.MailAddReceiverTask;
import com.quaralia.mobileoa.mail.MailTaskEndOrConvertTask;
import com.quaralia.mobileoa.mail.MailDetailRequest;
import com.quaralia.mobileoa.mail.MailFeedbackListRequest;
import com.quaralia.mobileoa.model.MOAEmailAttachModel;
import com.quaralia.mobileoa.model.MOAEmailDetailModel;
import com.quaralia.mobileoa.model.MOAEmailFeedBackModel;
import com.quaralia.mobileoa.model.MOAFavMoedl;
import com.quaralia.mobileoa.model.MOAUserModel;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the action-sheet item listener, the task result listener (refresh) and the
 * person-picker callback, so all three paths end in this activity.
 */
public class MOAMailDetailActivity extends MOABaseActivity implements ActionSheet.OnItemClickListener,
		MessageDispatcher.MessageListener, MOAChoosePersonActivity.CheckCallBack {
	private String mailGuid; // 邮件GUID
	private MOAEmailDetailModel detailInfo;//邮件详细信息 数据模型
	private List<MOAEmailFeedBackModel> feedBackList; // 反馈列表

	/**
	 * Each started request carries one of these ids so refresh can tell results apart, so they
	 * must stay distinct from one another.
	 */
	private final int GetEmailDetailTask_ID = 1; // 请求邮件详细信息的taskid
	private final int GetEmailFeedBackTask_ID = 2; // 获取邮件反馈记录的taskid
	private final int GetHasCollectTask_ID = 3; // 是否收藏 的 taskid
	private final int DeleteCollectTask_ID = 4;// 删除收藏 的 taskid
	private final int ConvertTask_ID = 5;// 转为任务邮件 的 taskid
	private final int EndTask_ID = 6;// 结束任务邮件 的 taskid
	private final int AddReceiverTask_ID = 9;// 添加收件人 的TASK ID
	/**
	 * Request codes are matched only in onActivityResult, apart from the task ids.
	 */
	private final int AddFavRequestCode = 7; // 添加收藏 的requestCode

	private final int FeedBackRequestCode = 8; // 反馈 的requestCode
	@InjectView(R.id.mail_detail_llCC)
	LinearLayout llCC; // 邮件上部分抄送人的linearlayout
	@InjectView(R.id.mail_detaul_ll_misong)
	LinearLayout llSC; // 邮件上部分密送人的linearlayout
	@InjectView(R.id.mail_detail_top_hidden)
	LinearLayout llTopHidden; // 邮件上部分隐藏的LinearLayout
	@InjectView(R.id.mail_detail_webview)
	WebView wvDetail; // 邮件内容WebView
	@InjectView(R.id.mail_detail_chaosongPersons)
	TextView tvCcName; // 抄送人名称
	@InjectView(R.id.mail_detail_receivePersons)
	TextView tvReveiverName; // 接收人名称
	@InjectView(R.id.mail_detail_MailTitle)
	TextView tvTitle; // 邮件标题text
	@InjectView(R.id.mail_detail_sendPersons)
	TextView tvSenderName; // 邮件发送人text
	@InjectView(R.id.mail_detail_misongPersons)
	TextView tvScName; // 邮件密送人text
	@InjectView(R.id.mail_detail_mailtime)
	TextView tvTime; // 邮件时间 text
	@InjectView(R.id.mail_detail_btnHiddenInfo)
	TextView btnHiddenInfo; // 操作隐藏上半部分信息的按钮
	@InjectView(R.id.ivLeft)
	ImageView ivAttach; // 显示附件图标
	@InjectView(R.id.tvTips)
	TextView tvAttachTips; // 附件文件数量tips

	@InjectView(R.id.ivMiddle)
	ImageView ivCollect;

	/**
	 * Cleared only for sent-box mail. This drops the reply item from the action sheet and shifts
	 * the indices in onItemClick.
	 */
	private boolean isReceiveMail = true;// 是否为收件箱邮件
	private final String AddReceiverTag = "AddReceiverTag";// 添加收件人回调标示

	/**
	 * Page template with two %s slots: the escaped mail body, then the joined feedback sections.
	 * It holds no other percent signs, so String.format fills only those slots. The nofind script
	 * swaps a failed avatar for a bundled image and clears onerror, so a missing fallback cannot
	 * loop.
	 */
	private String contentHtml = "<!DOCTYPE html>"
			+ "<html lang=\"zh-CN\">"
			+ "<head>"
			+ "<meta charset=\"UTF-8\">"
			+ "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\">"
			+ "<meta name=\"renderer\" content=\"webkit\">"
			+ "<meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" name=\"viewport\" />"
			+ "<title>邮件详情</title>"
			+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/common.css\">"
			+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/mail.css\">"
			+ "<script type=\"text/javascript\" charset=\"utf-8\">"
			+ "function nofind(){"
			+ "var img=event.srcElement;" + "img.src=\"file:///android_asset/reply-heads.jpg\";"
			+ "img.onerror=null;" + "}" + "</script>" + "</head>"
			+ "<body>" + "<div class=\"mail-detail\" style=\"font-size:16px;height:auto;margin:10px;\">"
			+ "%s" + "</div>" + "<p>&nbsp</p>" + "<div class=\"reply\">" + "%s"
			+ "</div>" + "</body>" + "</html>";

	// 反馈每项的html
	private String feedBackItemHtml = "<section class=\"reply-block\">"
			+ "<img src=\"%s\" onerror=\"nofind();\" alt=\"\" class=\"reply-heads\">"
			+ "<h5 class=\"reply-name\">%s</h5>"
			+ "<p class=\"reply-dep\">%s</p>"
			+ "<p class=\"reply-con\">%s</p>" + "<i class=\"reply-time\">"
			+ "%s" + "</i>" + "</section>";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setLayout so the views inflated afterward use this theme.
		getActivity().setTheme(R.style.ActionSheetStyleIOS7);

		setLayout(R.layout.moa_emaildetail_layout);
		initView();
		// The indicator stays up until the feedback result or a delete-favorite result calls
		// hideProgress; a detail load alone does not hide it.
		showProgress();
		initData();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		getNbBar().setNBTitle("邮件详情");
		// JavaScript is needed for the template's nofind avatar fallback.
		wvDetail.getSettings().setJavaScriptEnabled(true);
		// Cached resources are used whenever present, even if stale; the network is used only on a
		// cache miss.
		wvDetail.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 缓存模式
	}

	/**
	 * 初始化邮件数据
	 */
	private void initData() {
		// 获取邮件guid
		mailGuid = getIntent().getStringExtra("MAILGUID");

		String boxType = getIntent().getStringExtra("boxType");

		// Calling equals on the constant tolerates a missing boxType extra, which takes the inbox
		// path.
		if (MOAMailListActivity.boxType_send.equals(boxType)) {
			isReceiveMail = false;
			// Sent mail cannot be favorited here. The icon keeps its space but stays hidden and
			// untagged, so taps on it do nothing.
			ivCollect.setVisibility(View.INVISIBLE);
			// 获取邮件详细信息
			getDetailData();
		} else {
			// 判断邮件是否已经被收藏
			getHasCollectData();
		}


	}

	/**
	 * 获取邮件详细信息数据
	 */
	private void getDetailData() {
		MailDetailRequest detailRequest = new MailDetailRequest(
				GetEmailDetailTask_ID, this);
		// Only the GUID is sent; the result arrives in refresh under GetEmailDetailTask_ID.
		detailRequest.mailGuid = mailGuid;
		detailRequest.start();
	}

	/**
	 * 获取邮件反馈数据
	 */
	private void getFeedBackData() {
		MailFeedbackListRequest mailFeedbackRequest = new MailFeedbackListRequest(
				GetEmailFeedBackTask_ID, this);
		mailFeedbackRequest.mailGuid = mailGuid;
		mailFeedbackRequest.start();
	}

	/**
	 * 检测邮件是否已收藏
	 */
	private void getHasCollectData() {
		FavoriteHasCollectTask favoriteHasCollectTask = new FavoriteHasCollectTask(
				GetHasCollectTask_ID, this);
		favoriteHasCollectTask.relationGuid = mailGuid;
		favoriteHasCollectTask.start();
	}



	/**
	 * 点击附件
	 */
	@OnClick(R.id.ivLeft)
	public void onClickAttachBtn() {

		// A null or empty list does nothing. Each attachment becomes a map under fixed key names,
		// and the ArrayList of HashMaps is Serializable, so it can travel in the intent. This
		// reads detailInfo, so it relies on the detail having loaded.
		if (detailInfo.attachList != null && detailInfo.attachList.size() > 0) {
			List<Map<String, Object>> attachList = new ArrayList<Map<String, Object>>();

			for (MOAEmailAttachModel model : detailInfo.attachList) {
				Map<String, Object> attachData = new HashMap<String, Object>();
				attachData.put("AttachFileName", model.ATTACHFILENAME);
				attachData.put("AttachDownLoadUrl", model.DownLoadUrl);
				attachData.put("IsBigFile", model.isBigFile);
				attachData.put("AttachFileSize", model.AttachLength);

				attachList.add(attachData);
			}

			Intent it = new Intent(getActivity(), MOAAttachListActivity.class);
			it.putExtra("attachList", (Serializable) attachList);
			it.putExtra("type", "邮件");
			startActivity(it);
		}

	}

	/**
	 * 隐藏邮件上半部分详情action
	 */
	@OnClick(R.id.mail_detail_btnHiddenInfo)
	public void onClickHiddenInfoBtn() {
		// The panel's current visibility is the only state here; the button label is kept in step
		// on every toggle.
		if (llTopHidden.getVisibility() == View.GONE) {
			llTopHidden.setVisibility(View.VISIBLE);
			btnHiddenInfo.setText("隐藏详情");
		} else {
			llTopHidden.setVisibility(View.GONE);
			btnHiddenInfo.setText("显示详情");
		}
	}

	/**
	 * 收藏或取消收藏 action
	 */
	@OnClick(R.id.ivMiddle)
	public void onClickIvCollect() {

		// 按收藏状态设置的图片id判断；状态检查返回前没有tag，点击不做处理
		if (Integer.valueOf(R.drawable.moa_email_collected_btn).equals(ivCollect.getTag())) {
			// 取消收藏
			DialogUtils.showConfirmDialog(this.getContext(), "取消收藏", "确定取消收藏?", true,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {// 确定
							// Deletion runs only after the user confirms. Its result returns as
							// DeleteCollectTask_ID, which switches the icon to not-collected.
							FavoriteDeleteTask task = new FavoriteDeleteTask(
									DeleteCollectTask_ID,
									MOAMailDetailActivity.this);
							task.relationGuid = mailGuid;
							task.start();
						}
					}, null);

		} else if (Integer.valueOf(R.drawable.moa_email_collect_btn).equals(ivCollect.getTag())) {

			// 收藏
			MOAFavMoedl favModel = new MOAFavMoedl();
			// Favoriting does not call the server here. It opens the collection screen, and only a
			// RESULT_OK from there marks the mail collected.
			favModel.FavName = detailInfo.Subject;
			favModel.FavType = "1"; // 1 为邮件
			favModel.RelationGuid = mailGuid;
			addFav(favModel);
		}
	}

	/**
	 * 添加收藏 action
	 */
	public void addFav(MOAFavMoedl model) {
		Intent intent = new Intent(MOAMailDetailActivity.this,
				MOACollectionActivity.class);
		intent.putExtra("fileinfo", model);
		intent.putExtra("flag", "2");
		// The result comes back to onActivityResult under AddFavRequestCode.
		startActivityForResult(intent, AddFavRequestCode);
	}

	/**
	 * 添加收件人回调函数
	 *
	 * @param tag
	 * @param selectedUsers
	 * @param obj
	 */
	@Override
	public void checkedCallBack(String tag, ArrayList<MOAUserModel> selectedUsers,
			HashMap<String, Object> obj) {
		// 只处理 添加收件人 的回调
		if (tag.equals(AddReceiverTag)) {
			// 添加收件人
			String userList = "";
			// Selected GUIDs are joined with a trailing semicolon: users A and B give "A;B;". An
			// empty selection leaves the string empty, so no task starts.
			for (MOAUserModel user : selectedUsers) {
				userList += user.UserGuid + ";";
			}

			if (!"".equals(userList)) {
				addReceiverTask(userList);
			}
		}
	}

	/**
	 * 增加邮件收件人
	 */
	private void addReceiverTask(String userlist) {
		MailAddReceiverTask task = new MailAddReceiverTask(AddReceiverTask_ID,
				this);
		// On success, refresh reloads the detail so the new receivers appear.
		task.mailGuid = mailGuid;
		task.userList = userlist;
		task.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results act, so a cancelled feedback or favorite screen changes nothing.
		// A new feedback reloads the feedback list, which redraws the whole WebView.
		if (requestCode == FeedBackRequestCode && resultCode == RESULT_OK) {
			// 反馈回调，刷新反馈数据
			getFeedBackData();
			ToastUtils.show(getContext(), "反馈成功！");
		} else if (requestCode == AddFavRequestCode && resultCode == RESULT_OK) {
			changeCollectState("1"); //改变页面上的收藏状态
			ToastUtils.show(getContext(), "收藏成功！");
		}

	}

	/**
	 * 更新收藏状态
	 *
	 * @param state
	 */
	private void changeCollectState(String state) {
		// The drawable id is also stored as the tag because onClickIvCollect decides by the tag.
		// Any state other than "1" or "0", including the empty string from a failed check, gives
		// the unable icon, whose tag matches neither click branch.
		if("1".equals(state)){ // 已收藏
			ivCollect.setImageResource(R.drawable.moa_email_collected_btn);
			ivCollect.setTag(R.drawable.moa_email_collected_btn);
		}else if("0".equals(state)){
			ivCollect.setImageResource(R.drawable.moa_email_collect_btn);
			ivCollect.setTag(R.drawable.moa_email_collect_btn);
		}else{
			ivCollect.setImageResource(R.drawable.moa_email_collect_btn_unable);
			ivCollect.setTag(R.drawable.moa_email_collect_btn_unable);
		}

	}

	/**
	 * 更多操作 action
	 */
	@OnClick(R.id.ivRight)
	public void onClickMoreBtn() {

		String convertText = "转任务邮件";
		// The label follows NeedTaskMonitor: "1" offers ending the task mail, and any other value,
		// null included, offers converting it.
		if ("1".equals(detailInfo.NeedTaskMonitor)) {
			convertText = "结束任务邮件";
		} else if ("2".equals(detailInfo.NeedTaskMonitor)) {
			convertText = "转任务邮件";
		}

		ActionSheet myActionSheet = new ActionSheet(getActivity());
		myActionSheet.setCancelButtonTitle("取消");

		if (isReceiveMail) {
			// Inbox mail gets five items. Sent mail leaves out reply, so each of its four items
			// sits one index lower.
			myActionSheet.addItems("回复", "转发", "反馈", "添加收件人", convertText);
		} else {
			myActionSheet.addItems("转发", "反馈", "添加收件人", convertText);
		}

		myActionSheet.setItemClickListener(this);
		myActionSheet.setCancelableOnTouchOutside(true);
		myActionSheet.show();
	}

	@Override
	public void onItemClick(int index) {

		// Shifts sent-mail indices so both lists share one switch: tapping forward at index 0
		// becomes 1.
		if (!isReceiveMail){
			index += 1;
		}

		switch (index) {
			case 0:
				// 回复
				Intent intent = new Intent(MOAMailDetailActivity.this.getContext(),MOAMailEditActivity.class);
				intent.putExtra("viewtitle", "回复");
				intent.putExtra("detailInfo", detailInfo);
				startActivity(intent);
				break;
			case 1:
				// 转发， 跳转邮件创建页面
				Intent it = new Intent(MOAMailDetailActivity.this.getContext(),
						MOAMailEditActivity.class);
				it.putExtra("viewtitle", "转发");
				it.putExtra("detailInfo", detailInfo);
				startActivity(it);
				break;

			case 2:
				// 反馈
				Intent aIntent = new Intent(MOAMailDetailActivity.this
						.getContext(), MOAFeedBackActivity.class);
				aIntent.putExtra("guid", mailGuid);
				aIntent.putExtra("showNotice", true);
				aIntent.putExtra("fromClassName", getActivity().getClass()
						.getName());
				// Started for a result so that a successful feedback refreshes the list.
				startActivityForResult(aIntent, FeedBackRequestCode);
				break;
			case 3:
				//添加收件人
				MailActionHelper.choosePerson(getActivity(),AddReceiverTag,null,this);
				break;
			case 4:
				// 转任务邮件
				int taskId = ConvertTask_ID;
				// 前端已经转为任务邮件显示「结束任务邮件」
				if ("1".equals(detailInfo.NeedTaskMonitor)) {
					taskId = EndTask_ID;
				}

				convertTask(taskId);

				break;
		}

	}

	/**
	 * 转为任务邮件或结束任务邮件处理
	 */
	private void convertTask(int taskId) {
		MailTaskEndOrConvertTask convertTask = new MailTaskEndOrConvertTask(taskId,
				this);
		convertTask.mailGuid = this.mailGuid;
		// Sends the current state, "1" when ending a task mail. The same task class serves both
		// ids, and the id picks the refresh case.
		convertTask.taskEndFlag = detailInfo.NeedTaskMonitor;
		convertTask.start();
	}

	@Override
	public void refresh(final int taskId, final Object obj) {

		// The collect check is handled on its own because every outcome (success, error, cancel or
		// finish) must still start the detail request. Outcomes other than success set the icon to
		// disabled.
		if(taskId == GetHasCollectTask_ID){ // 是否收藏处理逻辑
			new JsonResultHandler(this, (JsonObject)obj, new JsonResultHandler.DealCallback() {
				@Override
				public void deal() {
					//继续获取邮件详情
					getDetailData();
					String state = "";
					// A missing UserArea or HasCollect leaves state empty, which
					// changeCollectState shows as unable.
					try{
						JsonObject userArea = (JsonObject)((JsonObject)obj).get("UserArea");
						state = userArea.get("HasCollect").getAsString();// 是否已收藏 1:已收藏 0:未收藏
					}catch(Exception e){
						e.printStackTrace();
					}
					changeCollectState(state);
				}
			}, new JsonResultHandler.ErrorCallback() {
				@Override
				public void deal(String errorMessage) {
					getDetailData();
					changeCollectState(""); //改为禁用状态
				}
			}, new JsonResultHandler.CancelCallback() {
				@Override
				public void deal() {
					getDetailData();
					changeCollectState(""); //改为禁用状态
				}
			}, new JsonResultHandler.FinishCallback() {
				@Override
				public void deal() {
					getDetailData();
					changeCollectState(""); //改为禁用状态
				}
			}).handle();
		}else{

			// Other tasks act only on success; only the DealCallback is supplied.
			new JsonResultHandler(this, (JsonObject) obj, new JsonResultHandler.DealCallback() {
				@Override
				public void deal() {

					switch (taskId) {
						case GetEmailDetailTask_ID: // 邮件详细
							// When the parse returns null, no views are filled and no feedback
							// request follows, so the progress indicator stays shown.
							detailInfo = MailActionHelper.parseMailDetail(obj);
							if (detailInfo != null) {
								tvTitle.setText(detailInfo.Subject);
								tvSenderName.setText(detailInfo.FROMDISPNAME);
								tvReveiverName
										.setText(detailInfo.ToUserDispNameList);
								tvTime.setText(detailInfo.SENDTIME);

								if (TextUtils
										.isEmpty(detailInfo.ChaoSongUserDispNameList)) {
									llCC.setVisibility(View.GONE);
								} else {
									tvCcName.setText(detailInfo.ChaoSongUserDispNameList);
								}

								// boxType 为 100000 或没有密送人时隐藏密送栏
								if (MOAMailListActivity.boxType_receive.equals(MOAMailDetailActivity.this.getIntent().getStringExtra("boxType"))
										|| TextUtils.isEmpty(detailInfo.SecretUserDispNameList)) {
									llSC.setVisibility(View.GONE);
								} else {
									tvScName.setText(detailInfo.SecretUserDispNameList);
								}

								// A null list greys the icon and hides the count. A non-null list
								// shows its size, such as "3", or "0" when it is empty.
								if (detailInfo.attachList == null) {
									tvAttachTips.setVisibility(View.GONE);
									ivAttach.setImageResource(R.drawable.img_attach_grey);
								} else {
									tvAttachTips.setVisibility(View.VISIBLE);
									tvAttachTips.setText(detailInfo.attachList.size() + "");
								}

								// Feedback is requested only after detailInfo is set, because the
								// feedback handler reads detailInfo.MailContent to rebuild the
								// page.
								getFeedBackData(); // 邮件内容处理完成后，准备获取反馈
							}

							break;
						case GetEmailFeedBackTask_ID:// 邮件反馈记录
							// The feedback result ends the load chain, so the progress indicator
							// is hidden here.
							hideProgress();
							feedBackList = MailActionHelper.parseFeedBackList(obj);
							String coms = ""; // 反馈内容
							if (feedBackList != null) {
								// 处理 反馈记录
								for (MOAEmailFeedBackModel item : feedBackList) {
									// 反馈内容处理：文字转义后，服务端的段落<p>增加class
									item.Content = WebInfoHelper.escapeFeedback(item.Content);

									// 格式反馈内容
									coms += String.format(feedBackItemHtml,
											AvatarUrlBuilder.getAvatarUrl(item.UserGuid),
											WebInfoHelper.escapeText(item.DISPNAME), "", item.Content,
											WebInfoHelper.escapeText(item.BackTime));
								}
							}
							// Runs after escaping, so the inserted <br> tags are not themselves
							// escaped.
							coms = coms.replace("\n", "<br>");
							// 邮件内容按文字显示；detailInfo保留原文，供回复、转发引用
							String mailContent = WebInfoHelper.escapeText(detailInfo.MailContent).replace("\n", "<br>");


							// 加载详情
							wvDetail.loadDataWithBaseURL(null, String.format(
									contentHtml, mailContent,
									coms), "text/html", "utf-8",
									null);

							break;

						case DeleteCollectTask_ID:// 删除收藏
							hideProgress();
							// Back to the not-collected tag, so the next tap offers favoriting
							// again.
							changeCollectState("0");
							ToastUtils.show(MOAMailDetailActivity.this
									.getContext(), "已取消收藏！");
							break;
						case ConvertTask_ID:// 转为任务邮件
							// The local flag follows the new server state so the next menu offers
							// the opposite action; the feedback reload redraws the page.
							detailInfo.NeedTaskMonitor = "1";
							getFeedBackData();
							ToastUtils.show(MOAMailDetailActivity.this.getContext(), "已转为任务邮件！");
							break;
						case EndTask_ID:
							// "2" makes the menu offer converting again.
							detailInfo.NeedTaskMonitor = "2";
							getFeedBackData();
							ToastUtils.show(MOAMailDetailActivity.this.getContext(), "已结束任务邮件！");
							break;
						case AddReceiverTask_ID:// 添加收件人回调
							// Reloading the detail refreshes the receiver names and, through the
							// chain, the feedback and the page.
							getDetailData();
							ToastUtils.show(MOAMailDetailActivity.this.getContext(),
									"添加收件人成功！");
							break;

					}

				}
			}, null, null, null).handle();

		}

	}

}
