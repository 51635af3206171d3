/*
 * Builds the screen for sending a workflow to-do item on to its next step, and submits that choice
 * to the server. onCreate reads the chosen operation and document details from the Intent.
 * initLayout then stacks a header, one person-picker row per target activity (chosen by the step's
 * split type) and an opinion panel into linAllView. The holders in choosePersonLst keep each row's
 * picked users in sync through the picker callback and removeUser. Submitting either uploads the
 * signed PDF first or calls Commit directly; Commit fills a DealWaitHandleTask, and refresh routes
 * the async results by task id.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.AlertUtil;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.action.TodoAction;
import com.quaralia.mobileoa.mail.UploadAttachTask;
import com.quaralia.mobileoa.mail.DealWaitHandleTask;
import com.quaralia.mobileoa.model.MOADealTargetActivityModel;
import com.quaralia.mobileoa.model.MOAOperationModel;
import com.quaralia.mobileoa.model.MOATargetActivityInfoModel;
import com.quaralia.mobileoa.model.MOATodoOpinionModel;
import com.quaralia.mobileoa.model.MOAUserModel;
import com.quaralia.mobileoa.utils.EpointEditTextView;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own click, action-sheet, task-result, person-picker and edit-view callback, so all
 * of these report back into the fields below.
 */
public class MOATodoNextStepActivity extends MOABaseActivity implements
		View.OnClickListener, ActionSheet.OnItemClickListener,
		MessageDispatcher.MessageListener,
		MOAChoosePersonActivity.CheckCallBack,
		EpointEditTextView.EpointEditTextCallBack {

	/**
	 * Created in onCreate before initLayout, which reads activityInfo.ActivityName and SplitType
	 * from it.
	 */
	TodoAction moaTodoAction;
	/**
	 * Used by each row holder to look up the user info of default transactors, so it must exist
	 * before any row is built.
	 */
	ContactAction moaContactAction;

	/**
	 * Operation passed in as the operationmodel extra; its TargetActivityList decides which rows
	 * are built, and its flags drive the checks in Commit.
	 */
	MOAOperationModel currentOperateMode;
	public String MessageItemGuid;
	public String PdfOrNodes;
	public String Nodes;
	/**
	 * Semicolon-separated target activity GUIDs, taken from the choosetargetguids extra or
	 * appended by addSpliteType10; when null or empty, Commit submits only currentTargetModel.
	 */
	String chooseTargetGuids;

	@InjectView(R.id.linAllView)
	LinearLayout linAllView;

	TextView tvCurrentStepName;
	TextView tvCurrentOperationName;
	TextView tvCurrentTargetName;
	LinearLayout linActivityInfo;
	LinearLayout linCurrentTarget;
	LinearLayout alloperateLin;

	LinearLayout linBottom;
	EditText etOpinion;
	Button btnPersonOpinion;
	Button btnCommOpinion;
	ToggleButton togSendMessage;
	LinearLayout linImportDegree;
	TextView tvImportDegree;

	MOATargetActivityInfoModel currentTargetModel;
	/**
	 * Mirrors the SMS toggle; Commit sends it as sendSms "1" or "0".
	 */
	boolean messageIssend = false;

	HashMap<String, String> activityHandlerPerson = new HashMap<>();
	/**
	 * One holder per built row, in creation order; switching targets removes the views but not the
	 * holders, so the single-target branch of Commit picks holders by ActivityGuid.
	 */
	List<ChoosePesronViewHolder> choosePersonLst = new ArrayList<ChoosePesronViewHolder>();

	/**
	 * Owns one target activity's row: its add-person button, the count label, the name edit view,
	 * and the map of picked users keyed by user GUID that Commit turns into a handler list.
	 */
	class ChoosePesronViewHolder {
		public ChoosePesronViewHolder(
				MOATargetActivityInfoModel targetModel) {
			// The constructor appends the row to alloperateLin itself, so initLayout must create
			// that container before any holder is built.
			View layout_view = LayoutInflater.from(MOATodoNextStepActivity.this)
					.inflate(R.layout.moa_todonext_operation_layout, null);
			ibadduser = (ImageButton) layout_view.findViewById(R.id.ibAddUser);
			tvChoosedPerson = (TextView) layout_view
					.findViewById(R.id.tvChoosedPerosn);
			eetv = (EpointEditTextView) layout_view
					.findViewById(R.id.eetChoosePerson);
			eetv.setVisible(false);
			// Tagging the edit view with the activity GUID lets removeUser find this holder again.
			eetv.EETTAG = targetModel.ActivityGuid;
			this.targetModel = targetModel;

			tvActivityName = (TextView) layout_view
					.findViewById(R.id.tvActvityName);
			tvActivityName.setText(targetModel.ActivityName);

			// Only "10" makes the row editable, and the add button then gets the holder as its tag
			// so AddPersonOnclick can recover it; otherwise the button and count are hidden, but
			// the row is still added.
			if (targetModel.Is_TargetTransactor_Editable.equals("10")) {
				ibadduser.setOnClickListener(new AddPersonOnclick());
				alloperateLin.addView(layout_view);
				currentChooseModle = this;
				ibadduser.setTag(currentChooseModle);
			} else {
				ibadduser.setVisibility(View.GONE);
				tvChoosedPerson.setVisibility(View.GONE);
				alloperateLin.addView(layout_view);
				currentChooseModle=this;
			}

			// Kept so Commit can refuse to submit when this row asks for a person and none is
			// picked.
			Is_ShowSelectUser = targetModel.Is_ShowSelectUser;

			// targetModel.Is_ShowSelectUser 控制是否显示选择人
			if (targetModel.Is_ShowSelectUser.equals("1")) {
				layout_view.setVisibility(View.VISIBLE);
			} else {
				// A hidden row still sits in choosePersonLst, so its default users are still
				// submitted.
				layout_view.setVisibility(View.GONE);
			}

			// With no default transactors the row stays empty and the count label is left
			// untouched.
			if (targetModel.DefaultTransactorList == null) {
				return;
			}

			if (targetModel.DefaultTransactorList.UserGuid.equals(""))
				return;

			// 初始化默认用户
			String[] defUserGuids = targetModel.DefaultTransactorList.UserGuid
					.split(";");
			String[] defUserNames = targetModel.DefaultTransactorList.UserName
					.split(";");

			ArrayList<String> guidLst = new ArrayList<>();
			ArrayList<String> namesLst = new ArrayList<>();
			ArrayList<String> OUGuids = new ArrayList<>();
			// GUIDs and names pair up by index, and blank GUIDs are skipped; for GUIDs "g1;;g2"
			// and names "a;x;b" the row shows a and b with a count of 2.
			for (int i = 0; i < defUserGuids.length; i++) {
				String guid = defUserGuids[i];
				String username = defUserNames[i].trim();
				if (guid.equals(""))
					continue;
				guidLst.add(guid);
				namesLst.add(username);
				// An empty OU GUID keeps the three lists the same length for setUsers.
				OUGuids.add("");
				// Defaults are stored exactly like picked users, so they are submitted unless
				// removed.
				choosedPerson.put(guid, moaContactAction.getUserInfo(guid));
			}
			eetv.setUsers(namesLst, guidLst, OUGuids);
			tvChoosedPerson.setText("" + guidLst.size());
		}

		HashMap<String, Object> choosedPerson = new HashMap<String, Object>();
		ImageButton ibadduser;
		TextView tvChoosedPerson;
		EpointEditTextView eetv;
		MOATargetActivityInfoModel targetModel;
		TextView tvActivityName;
		String Is_ShowSelectUser = "";
		ChoosePesronViewHolder currentChooseModle;

	}

	/**
	 * Joins the map keys with a trailing semicolon in HashMap iteration order: keys u1 and u2 give
	 * "u1;u2;" or "u2;u1;". An empty map gives "", which Commit treats as nothing picked.
	 */
	private String getChoosePersonGuids(HashMap<String, Object> choosedPerson) {
		Iterator iter = choosedPerson.entrySet().iterator();
		String returnval = "";
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			returnval = returnval + key + ";";
		}
		return returnval;

	}

	private void setCurrentTarget() {
		tvCurrentTargetName.setText(currentTargetModel.ActivityName);
	}

	/**
	 * Opens the person picker for the holder stored in the button's tag; the activity GUID travels
	 * as CheckTag and comes back as the tag in checkedCallBack, and the current picks travel as
	 * CheckObjct.
	 */
	class AddPersonOnclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ChoosePesronViewHolder holder = (ChoosePesronViewHolder) v.getTag();
			Intent int_user = new Intent(getActivity(),
					MOAChoosePersonActivity.class);
			int_user.putExtra("CheckTag", holder.targetModel.ActivityGuid);

			// The target's filter list is passed as its raw name and GUID strings.
			int_user.putExtra("TransactorFilterUserNames",
					holder.targetModel.TransactorFilterList.UserName);
			int_user.putExtra("TransactorFilterUserGuids",
					holder.targetModel.TransactorFilterList.UserGuid);

			if (holder.choosedPerson != null)
				int_user.putExtra("CheckObjct", holder.choosedPerson);
			// The picker reports back through a static field, so its result goes to whichever
			// activity set that field last.
			MOAChoosePersonActivity.checkCallBack = MOATodoNextStepActivity.this;
			startActivity(int_user);
		}
	}

	public void addOperationLayout(MOATargetActivityInfoModel targetModel) {
		ChoosePesronViewHolder holder = new ChoosePesronViewHolder(targetModel);

		choosePersonLst.add(holder);

	}

	/**
	 * Builds a row for every target and records each GUID in chooseTargetGuids, so Commit later
	 * submits one entry per row.
	 */
	public void addSpliteType10() {
		for (MOATargetActivityInfoModel t : currentOperateMode.TargetActivityList) {
			chooseTargetGuids += (t.ActivityGuid + ";");
			addOperationLayout(t);
		}
	}

	/**
	 * Keeps only targets whose GUID occurs in the incoming chooseTargetGuids text; for example
	 * "g1;g3;" builds rows for g1 and g3.
	 */
	public void addSpliteType20() {
		for (MOATargetActivityInfoModel t : currentOperateMode.TargetActivityList) {
			if (chooseTargetGuids.contains(t.ActivityGuid)) {
				addOperationLayout(t);
			}
		}
	}

	/**
	 * Builds the single row for currentTargetModel, which must be set first.
	 */
	public void addSpliteType30() {
		addOperationLayout(currentTargetModel);
	}

	public void addPYType(MOATargetActivityInfoModel t) {
		View layout_view = LayoutInflater.from(MOATodoNextStepActivity.this)
				.inflate(R.layout.moa_todonext_operation_layout, null);
		ImageButton ibaddpi = (ImageButton) layout_view
				.findViewById(R.id.ibAddUser);
		ibaddpi.setOnClickListener(new AddPersonOnclick());
		ibaddpi.setTag(t);
		layout_view.setTag(t);
		TextView tvac = (TextView) layout_view.findViewById(R.id.tvActvityName);
		tvac.setText(t.ActivityName);
	}

	/**
	 * Stacks the header, the row container and the opinion panel into linAllView in that order;
	 * the panel is built only when at least one target exists.
	 */
	public void initLayout() {
		linActivityInfo = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.moa_todonextstep_top_layout, null);
		tvCurrentStepName = (TextView) linActivityInfo
				.findViewById(R.id.moa_todonext_currentstep);
		tvCurrentOperationName = (TextView) linActivityInfo
				.findViewById(R.id.moa_todonext_currentOperate);
		tvCurrentTargetName = (TextView) linActivityInfo
				.findViewById(R.id.moa_todonext_currenttarget);
		tvCurrentStepName.setText(moaTodoAction.activityInfo.ActivityName);
		tvCurrentOperationName.setText(currentOperateMode.OperationName);
		linCurrentTarget = (LinearLayout) linActivityInfo
				.findViewById(R.id.linCurrentTarget);
		linCurrentTarget.setOnClickListener(this);
		linAllView.addView(linActivityInfo);

		// SplitType "10" builds every target and "20" builds the preselected ones. "30" builds one
		// chosen target and shows the header picker. Any other value builds no rows.
		String splitType = moaTodoAction.activityInfo.SplitType;
		alloperateLin = new LinearLayout(this);
		LinearLayout.LayoutParams layoutparm = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		alloperateLin.setLayoutParams(layoutparm);
		alloperateLin.setOrientation(LinearLayout.VERTICAL);

		linAllView.addView(alloperateLin);

		if (currentOperateMode.TargetActivityList == null
				|| currentOperateMode.TargetActivityList.size() == 0) {
			ToastUtils.showLong(this, "未配置下一步活动分支");
			// Without a target there is no opinion box to submit from, so there is no submit.
			getNbBar().nbRightText.setVisibility(View.GONE);
		} else {
			if (splitType.equals("10")) {
				linCurrentTarget.setVisibility(View.GONE);
				addSpliteType10();
			} else if (splitType.equals("20")) {
				linCurrentTarget.setVisibility(View.GONE);
				addSpliteType20();
			} else if (splitType.equals("30")) {
				linCurrentTarget.setVisibility(View.VISIBLE);
				// With split type 30 the first target is preselected until the user picks another
				// from the header.
				if (currentOperateMode.TargetActivityList.size() > 0) {
					currentTargetModel = currentOperateMode.TargetActivityList
							.get(0);
					addSpliteType30();
					setCurrentTarget();
				}
			}

			linBottom = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.moa_todo_opinion, null);
			linAllView.addView(linBottom);

			etOpinion = (EditText) linBottom.findViewById(R.id.etTodoOpinion);
			if (currentOperateMode.DefaultOpinion.equals("") == false) {
				etOpinion.setText(currentOperateMode.DefaultOpinion);
			}

			btnPersonOpinion = (Button) linBottom
					.findViewById(R.id.btnPersonOpinion);
			btnPersonOpinion.setOnClickListener(this);

			btnCommOpinion = (Button) linBottom
					.findViewById(R.id.btncommOpinion);
			btnCommOpinion.setOnClickListener(this);

			togSendMessage = (ToggleButton) linBottom
					.findViewById(R.id.tbsendMessage);
			togSendMessage
					.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
						@Override
						public void onToggle(boolean b) {
							messageIssend = b;
						}
					});

			linImportDegree = (LinearLayout) linBottom
					.findViewById(R.id.linImport);
			linImportDegree.setOnClickListener(this);
			tvImportDegree = (TextView) linBottom.findViewById(R.id.tvImport);
			// Importance starts at the first label with tag 1; choices from the sheet store tags
			// "1" to "3", and Commit sends the tag's text as sendSmsJjcd.
			tvImportDegree.setText("一般");
			tvImportDegree.setTag(1);


			//如果选择了直接办理，则直接提交，不显示办理页面
			if(currentOperateMode.Is_ShowOperationPage.equals("20"))
			{
				// Runs last so that the opinion box, toggle and importance tag it reads already
				// exist.
				Commit();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Lists target names in TargetActivityList order, so the sheet index maps straight back to
		// the model.
		if (view == linCurrentTarget) {
			// 选择下一目标步骤
			String arrays[] = new String[currentOperateMode.TargetActivityList
					.size()];
			for (int i = 0; i < currentOperateMode.TargetActivityList.size(); i++) {
				arrays[i] = currentOperateMode.TargetActivityList.get(i).ActivityName;
			}
			ActionSheet as = new ActionSheet(getActivity());
			as.setCancelButtonTitle("取消");
			as.addItems(arrays);
			as.setItemClickListener(new ActionSheet.OnItemClickListener() {
				@Override
				public void onItemClick(int index) {
					MOATargetActivityInfoModel selectModel = currentOperateMode.TargetActivityList
							.get(index);
					// Picking the current target again does nothing; otherwise the row container
					// is emptied and rebuilt for the new target, and the header label is updated.
					if (index < currentOperateMode.TargetActivityList.size()) {
						if (currentTargetModel == null) {
							currentTargetModel = selectModel;
							alloperateLin.removeAllViews();
							addSpliteType30();
						} else {
							if (currentTargetModel == selectModel)
								return;
							currentTargetModel = selectModel;
							alloperateLin.removeAllViews();
							addSpliteType30();
						}

						setCurrentTarget();
					}
				}
			});
			as.setCancelableOnTouchOutside(true);
			as.show();
		} else if (view == linImportDegree) {
			final String arrays[] = { "一般", "重要", "紧急" };
			ActionSheet as = new ActionSheet(getActivity());
			as.setCancelButtonTitle("取消");
			as.addItems(arrays);
			as.setItemClickListener(new ActionSheet.OnItemClickListener() {
				@Override
				public void onItemClick(int index) {
					String text = arrays[index];
					tvImportDegree.setText(text);
					// The tag is the one-based position: 重要 at index 1 is stored as "2".
					tvImportDegree.setTag(String.valueOf(index + 1));
				}
			});
			as.setCancelableOnTouchOutside(true);
			as.show();

		} else if (view == btnCommOpinion) {

			// A null list means the opinions were never fetched; refresh then stores and shows
			// them, and later taps reuse the cached list.
			if (commOpinionLst == null) {
				moaTodoAction.requestCommonOpinions();
			} else {
				showAlter(commOpinionLst);
			}

		} else if (view == btnPersonOpinion) {
			if (userOpinionLst == null) {
				moaTodoAction.requestPersonalOpinions();
			} else {
				showAlter(userOpinionLst);
			}
		}
	}

	/**
	 * Cached opinion templates: refresh fills the common list for task 3 and the personal list for
	 * task 4.
	 */
	List<MOATodoOpinionModel> commOpinionLst = null;
	List<MOATodoOpinionModel> userOpinionLst = null;
	/**
	 * Texts last shown in the picker; onItemClick indexes into this array.
	 */
	String opinionLst[];

	private void showAlter(final List<MOATodoOpinionModel> modlst) {

		// An empty fetched list stays cached, so each later tap shows the no-template toast
		// without fetching again.
		if (modlst.size() == 0) {
			ToastUtils.show(getActivity(), "无模板!");
			return;
		}

		opinionLst = new String[modlst.size()];
		for (int i = 0; i < modlst.size(); i++) {
			opinionLst[i] = modlst.get(i).OpinionText;
		}

		moaTodoAction.showOpinionPicker(opinionLst, etOpinion);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTheme(R.style.ActionSheetStyleIOS7);
		setLayout(R.layout.moa_todo_nextstep_layout);
		getNbBar().setNBTitle("事项处理");
		moaTodoAction = new TodoAction(this);
		moaContactAction=new ContactAction(this);

		// pdfornodes picks how the document goes: "pdf" enables the signed upload, and "nodes"
		// makes Commit send the pdfcontent extra as pdfContent.
		Intent int_operation = getIntent();
		currentOperateMode = (MOAOperationModel) int_operation
				.getSerializableExtra("operationmodel");
		MessageItemGuid = int_operation.getStringExtra("messageitemguid");
		PdfOrNodes = int_operation.getStringExtra("pdfornodes");
		Nodes = int_operation.getStringExtra("pdfcontent");
		if (int_operation.hasExtra("choosetargetguids")) {
			chooseTargetGuids = int_operation.getStringExtra("choosetargetguids");
			Log.i("choosetarget", chooseTargetGuids);
		}
		// The submit button is shown here and hidden again by initLayout when there are no
		// targets.
		getNbBar().nbRightText.setText("提交");
		getNbBar().nbRightText.setVisibility(View.VISIBLE);

		initLayout();

	}

	/**
	 * Replaces the opinion text, rather than appending to it, with the picked template plus a
	 * newline.
	 */
	@Override
	public void onItemClick(int position) {
		etOpinion.setText(opinionLst[position] + "\n");
	}

	@Override
	public void onNBRight() {
		super.onNBRight();

		// 判断是否需要签名
		if (MOABaseInfo.getSignWriteType() == 0) {
			// The signed PDF is uploaded first only when the sign mode is 0, the file at the to-do
			// PDF path exists and the document is in pdf mode; the upload's success result in
			// refresh then calls Commit.
			File currenFile = new File(TodoAction.getTodoPdfPath());
			if (currenFile.exists() && "pdf".equals(PdfOrNodes)) {// 有签名
																	// 先上传附件
				List<HashMap<String, Object>> attachlst = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> attachfile = new HashMap<String, Object>();
				// Each upload gets a fresh attachment GUID and the fixed name GW.pdf, and is filed
				// under the item's GUID.
				attachfile.put("attachGuid", UUID.randomUUID().toString());
				attachfile.put("path", TodoAction.getTodoPdfPath());
				String filename = "GW.pdf";
				attachfile.put("name", filename);
				attachlst.add(attachfile);

				UploadAttachTask uploadTask = new UploadAttachTask(
						UploadFileTaskId, this);
				uploadTask.attachList = attachlst;
				uploadTask.clientGuid = MessageItemGuid;
				uploadTask.attachType = "PDF";
				uploadTask.start();
			} else {
				Commit();
			}
		} else {
			Commit();
		}

	}

	/**
	 * Task ids let refresh tell results apart; they must differ from each other and from the
	 * opinion ids 3 and 4.
	 */
	int UploadFileTaskId = 91;

	int DealTaskId = 92;

	/**
	 * Validates the input, then fills and starts a DealWaitHandleTask; every early return hides
	 * the loading indicator shown at the start.
	 */
	public void Commit() {
		// 如果有模型的意见必填，就必须要填写意见

		showLoading();

		DealWaitHandleTask dealTask = new DealWaitHandleTask(DealTaskId, this);
		// Only "10" makes the opinion mandatory; an empty box stops before anything is sent.
		if (currentOperateMode.Is_RequireOpinion.equals("10")
				&& etOpinion.getText().toString().equals("")) {
			ToastUtils.show(getActivity(), "请填写意见");
			hideLoading();
			return;
		}
		dealTask.messageItemGuid = MessageItemGuid;
		dealTask.opinion = etOpinion.getText().toString();

		// 操作Guid

		dealTask.operationGuid = currentOperateMode.OperationGuid;

		if (messageIssend) {
			dealTask.sendSms = "1";// 发送短信
		} else {
			dealTask.sendSms = "0";// 不发送短信
		}
		// Gives "1" for the initial Integer tag, or the stored string "1" to "3".
		dealTask.sendSmsJjcd = tvImportDegree.getTag().toString();

		dealTask.pdfOrNodes = PdfOrNodes;

		// "pdf" leaves pdfContent unset, "nodes" adds the node text, and any other mode blanks
		// both fields.
		if (PdfOrNodes.equals("pdf")) {
			dealTask.pdfOrNodes = "pdf";
		} else if (PdfOrNodes.equals("nodes")) {
			dealTask.pdfOrNodes = "nodes";
			dealTask.pdfContent = Nodes;
		} else {
			dealTask.pdfOrNodes = "";
			dealTask.pdfContent = "";
		}

		// 这里是传阅去处

		List<MOADealTargetActivityModel> targetLst = new ArrayList<>();
		// In pass-around mode with users required, no target list is sent. Rows with GUID yuedu
		// fill the reading list, and every other row overwrites the approval list, so the last
		// such row wins.
		if (currentOperateMode.IsSongPY.equals("1")
				&& currentOperateMode.PYNeedUsers.equals("1")) {
			String targetGuid[] = chooseTargetGuids.split(";");
			for (ChoosePesronViewHolder holder : choosePersonLst) {
				MOADealTargetActivityModel tm = new MOADealTargetActivityModel();
				tm.ActivityGuid = holder.targetModel.ActivityGuid;
				tm.HandlePerson = getChoosePersonGuids(holder.choosedPerson);
				if (tm.ActivityGuid.equals("yuedu")) {
					dealTask.yueDuUserGuidList = tm.HandlePerson;
				} else {
					dealTask.piBanUserGuidList = tm.HandlePerson;
				}
			}
		} else {

			dealTask.piBanUserGuidList = "";
			dealTask.yueDuUserGuidList = "";

			// 这里要判断它有没有选人

			// 是否是拆分类型
			if (chooseTargetGuids == null || chooseTargetGuids.equals("")) {
				// 说明不是无条件分支，使用当前目标步骤
				String targetActivity = currentTargetModel.ActivityGuid;
				// If several holders share the current target's GUID, the last match supplies the
				// handlers.
				String handlePersonGuids = "";
				for (ChoosePesronViewHolder holder : choosePersonLst) {
					if (holder.targetModel.ActivityGuid.equals(targetActivity)) {
						handlePersonGuids = getChoosePersonGuids(holder.choosedPerson);
						//说明需要选人，但是没有选
						if(holder.Is_ShowSelectUser.equals("1")&&handlePersonGuids.equals(""))
						{
							hideLoading();
							AlertUtil.showAlert(getActivity(),"请选择处理人!");
							return;
						}

					}
				}
				MOADealTargetActivityModel tm = new MOADealTargetActivityModel();
				tm.ActivityGuid = targetActivity;
				tm.HandlePerson = handlePersonGuids;
				targetLst.add(tm);
			} else {

				// With preselected or split-10 targets every holder becomes one entry, and any
				// required row left empty cancels the whole submission.
				for (ChoosePesronViewHolder holder : choosePersonLst) {
					MOADealTargetActivityModel tm = new MOADealTargetActivityModel();
					tm.ActivityGuid = holder.targetModel.ActivityGuid;
					tm.HandlePerson = getChoosePersonGuids(holder.choosedPerson);
					//说明需要选人，但是没有选
					if(holder.Is_ShowSelectUser.equals("1")&&tm.HandlePerson.equals(""))
					{
						hideLoading();
						AlertUtil.showAlert(getActivity(),"请选择处理人!");
						return;
					}
					targetLst.add(tm);
				}
			}
		}

		dealTask.targetActivities = targetLst;
		dealTask.start();
	}

	/**
	 * Every result first hides the loading indicator and is then routed by task id; ids other than
	 * these four are ignored.
	 */
	@Override
	public void refresh(int taskId, Object obj) {
		hideLoading();

		// The step is submitted only once the signed PDF is up; a failed upload submits nothing.
		if (taskId == UploadFileTaskId) {
			// The upload task reports a Boolean; true goes straight on to Commit, which shows the
			// loading indicator again.
			boolean b = (Boolean) obj;
			if (b) {
				ToastUtils.show(getActivity(), "处理完成!");
				Commit();
			} else {
				ToastUtils.show(getActivity(), "签批文件上传失败");
			}
		} else if (taskId == DealTaskId) {
			// On a successful response the callback returns RESULT_OK to the caller and finishes
			// this screen.
			JsonResultHandler handler = new JsonResultHandler(this,
					(JsonObject) obj, new JsonResultHandler.DealCallback() {
						@Override
						public void deal() {
							ToastUtils.show(getActivity(), "处理完成!");
							setResult(RESULT_OK);
							finish();
						}
					}, null, null, null);
			handler.handle();

		} else if (taskId == 3 || taskId == 4) {
			JsonResultHandler handler = new JsonResultHandler(this,
					(JsonObject) obj, new JsonResultHandler.DealCallback() {
						@Override
						public void deal() {
							// Task 3 fills the common cache and task 4 the personal one, and each
							// is shown right away.
							if (taskId == 3) {
								commOpinionLst = moaTodoAction
										.parseOpinionList((JsonObject) obj);
								showAlter(commOpinionLst);
							} else {
								userOpinionLst = moaTodoAction
										.parseOpinionList((JsonObject) obj);
								showAlter(userOpinionLst);
							}
						}
					}, null, null, null

			);
			handler.handle();
		}
	}

	/**
	 * Called when a user is removed from a row's edit view. It finds the holder by its EETTAG,
	 * updates the count and keeps only the picked users whose GUID is still listed; for example,
	 * {A,B,C} with A and C left becomes {A,C}.
	 */
	public void removeUser(EpointEditTextView eetv) {
		for (ChoosePesronViewHolder cpvh : choosePersonLst) {

			if (cpvh.eetv.EETTAG.equals(eetv.EETTAG)) {
				cpvh.eetv = eetv;

				cpvh.tvChoosedPerson.setText(""+ eetv.getGuidList().size());

				List<String> guidlst = eetv.getGuidList();
				HashMap<String, Object> newHash = new HashMap<>();
				for (String handle : guidlst) {
					if (cpvh.choosedPerson.containsKey(handle)) {
						newHash.put(handle, cpvh.choosedPerson.get(handle));
					}
				}

				cpvh.choosedPerson.clear();
				cpvh.choosedPerson.putAll(newHash);

			}
		}

	}

	/**
	 * Receives the picker's result for the row whose ActivityGuid equals tag. The row's map is
	 * replaced by the checkedUsers object itself, and the edit view is rebuilt from the user list
	 * in its order, with the count set to that list's size.
	 */
	@Override
	public void checkedCallBack(String tag,
			ArrayList<MOAUserModel> moaUserModelArrayList,
			HashMap<String, Object> checkedUsers) {

		ArrayList<String> usernamelst = new ArrayList<String>();
		ArrayList<String> userIdlst = new ArrayList<String>();
		ArrayList<String> ouguidlst = new ArrayList<>();
		for (MOAUserModel u : moaUserModelArrayList) {
			userIdlst.add(u.UserGuid);
			usernamelst.add(u.DisplayName);
			ouguidlst.add(u.OUGuid);
		}

		for (ChoosePesronViewHolder cpvh : choosePersonLst) {
			if (cpvh.targetModel.ActivityGuid.equals(tag)) {
				cpvh.choosedPerson = checkedUsers;
				cpvh.eetv.setUsers(usernamelst,userIdlst,ouguidlst);
				cpvh.tvChoosedPerson
						.setText("" + moaUserModelArrayList.size());
			}
		}
	}
}
