/*
 * Shows who has signed one sent mail, given by the "MailGuid" intent extra, and lets the user
 * recall it from chosen recipients. initData loads the sign list and only then builds the adapter;
 * the nav-bar side menu toggles select-all and sends a recall for the selected recipient guids.
 * The screen closes after a successful recall or when nothing is selected.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.IMSideMenu;
import com.quaralia.frame.core.controls.IconClickListener;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileoa.action.MailActionHelper;
import com.quaralia.mobileoa.adapter.EmailSignAdapter;
import com.quaralia.mobileoa.mail.MailReceiptRequest;
import com.quaralia.mobileoa.mail.MailSignListRequest;
import com.quaralia.mobileoa.model.MOAEmailSignModel;
import com.google.gson.JsonObject;

import java.util.List;

public class MOAMailSignActivity extends MOABaseActivity {
	
	@InjectView(R.id.lv)
	ListView lv;
	private IMSideMenu popupWindow;
	/**
	 * This array is changed in place: the first label swaps between 全选 and 全不选 to show which way
	 * the next tap toggles.
	 */
	private final String[] titles = new String[] { "全选", "收回" };
	private String mailGuid;
	private List<MOAEmailSignModel> list;
	private EmailSignAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_email_sign_layout);
		initViews();
		initData();
	}

	private void initData() {
		// Set before any menu tap, since the recall request sends this same guid.
		mailGuid = getIntent().getStringExtra("MailGuid");
    	showProgress();
    	MailSignListRequest signListRequest = new MailSignListRequest();
    	signListRequest.mailGuid = mailGuid;
    	signListRequest.callback = new BaseTask.RequestCallback() {
			@Override
			public void refresh(final Object obj) {
				hideProgress();
				new JsonResultHandler(MOAMailSignActivity.this,(JsonObject) obj,
						new JsonResultHandler.DealCallback(){
					@Override
					public void deal() {
						// adapter stays null until this reply arrives; the side menu does nothing
						// until then.
						list = MailActionHelper.getMailSignList(obj);
				    	adapter = new EmailSignAdapter(getContext(), list);
				    	lv.setAdapter(adapter);
					}
				},null,null,null).handle();
			}
		};
		signListRequest.start();
	}

	private void initViews() {
		getNbBar().setNBTitle("签收信息");
		getNbBar().nbRight.setImageResource(R.drawable.frm_nav_bulb);
		getNbBar().nbRight.setVisibility(View.VISIBLE);
	}
	
    @Override
    public void onNBRight() {
        if (popupWindow == null) {
            int[] imgs = new int[] { R.drawable.moa_email_signselect, R.drawable.moa_email_signback };
            popupWindow = new IMSideMenu(getActivity(), getNbBar().nbRight,
                    titles, imgs, new IconClickListener() {
                @Override
                public void iconClick(int index) {
                	// Before the sign list arrives there is nothing to select or recall.
                	if(adapter == null){
                		return;
                	}
                	switch(index){
                		case 0:
                			// The label tells the current mode: 全选 selects all rows ("1") and
                			// relabels to 全不选; the other branch clears them ("0").
                			if("全选".equals(titles[0])){
                				titles[0]="全不选";
                				adapter.setSelectState("1");
                			}else{
                				titles[0]="全选";
                				adapter.setSelectState("0");
                			}
                	        // Dropping the menu makes the next tap rebuild it with the new label.
                	        popupWindow = null;
                			break;
                		case 1:
                			// With no selected recipients the screen closes at once, without
                			// sending a request.
                			showLoading();
                			String guids = adapter.getSelectedGuids();
                			if(guids.isEmpty()){
                				finish();
                			}else{
                				MailReceiptRequest receiptRequest = new MailReceiptRequest();
                				receiptRequest.mailGuid = mailGuid;
                				receiptRequest.receiveUserGuidList = guids;
                				receiptRequest.callback = new BaseTask.RequestCallback() {
									@Override
									public void refresh(final Object obj) {
										// Success shows a toast and closes the screen, so the list
										// is not refreshed here.
										hideLoading();
										new JsonResultHandler(MOAMailSignActivity.this,(JsonObject) obj,
												new JsonResultHandler.DealCallback(){
											@Override
											public void deal() {
												ToastUtils.show(getContext(), "收回成功!");
												finish();
											}
										},null,null,null).handle();
									}
								};
								receiptRequest.start();
                			}
                			break;
                	}
                }
            });
        }
        popupWindow.show();
    }
}
