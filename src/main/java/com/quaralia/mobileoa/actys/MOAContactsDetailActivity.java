/*
 * Shows one person's contact card, taken from the userMap extra or, without it, loaded from the
 * local contacts by the userguid extra. An empty result shows a toast and closes before any view
 * is filled. The call and SMS buttons use the mobile number on screen and only show a toast when
 * it is empty. The chat button is hidden when the IM type is 0; otherwise it hands the intent and
 * user to IMChatUtil.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

/**
 * 联系人详情：人员信息来自userMap，或按userguid从本地通讯录(MOA_User)读取；可打电话、发短信、发消息
 */
public class MOAContactsDetailActivity extends MOABaseActivity {

	@InjectView(R.id.contactsdetail_head)
	RoundedImageView ivHead;
	@InjectView(R.id.contactsdetail_name)
	TextView tvName;
	@InjectView(R.id.contactsdetail_ou)
	TextView tvOu;
	@InjectView(R.id.contactsdetail_mobile)
	TextView tvMobile;
	@InjectView(R.id.contactsdetail_office)
	TextView tvOffice;
	@InjectView(R.id.contactsdetail_home)
	TextView tvHome;
	@InjectView(R.id.contactsdetail_email)
	TextView tvEmail;
	@InjectView(R.id.contactsdetail_chat)
	Button btnChat;

	/**
	 * Every field the screen shows is read from this map with toString, so each of those keys must
	 * be present.
	 */
	HashMap<String, Object> userMap;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_contactsdetail_layout);
		getNbBar().setNBTitle("个人信息");

		userMap = (HashMap<String, Object>) getIntent().getSerializableExtra("userMap");
		if (userMap == null) {
			userMap = new ContactAction(this).getUserInfo(getIntent().getStringExtra("userguid"));
		}
		if (userMap.isEmpty()) {
			ToastUtils.show(getContext(), "个人信息异常,请先同步数据!");
			finish();
			return;
		}

		tvName.setText(userMap.get("DisplayName").toString());
		String title = userMap.get("Title").toString();
		// With a title the line reads OUName:Title, e.g. Finance:Manager; an empty title shows the
		// department alone.
		tvOu.setText(TextUtils.isEmpty(title) ? userMap.get("OUName").toString()
				: userMap.get("OUName") + ":" + title);
		tvMobile.setText(userMap.get("Mobile").toString());
		tvOffice.setText(userMap.get("TelephoneOffice").toString());
		tvHome.setText(userMap.get("TelephoneHome").toString());
		tvEmail.setText(userMap.get("Email").toString());
		// The avatar is loaded into the round head view from a URL built from the user's UserGuid.
		ImageLoader.getInstance().displayImage(
				AvatarUrlBuilder.getAvatarUrl(userMap.get("UserGuid").toString()), ivHead,
				ImageOptionsFactory.createOptions(0, R.drawable.img_man_head_bg, true, true));

		// 没有即时通讯时不能发消息
		if (MOABaseInfo.getWxxType() == 0) {
			btnChat.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.contactsdetail_call)
	public void onClickCall() {
		if (checkMobile()) {
			// ACTION_DIAL opens the dialer with the number filled in; the user still places the
			// call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tvMobile.getText())));
		}
	}

	@OnClick(R.id.contactsdetail_sms)
	public void onClickSms() {
		if (checkMobile()) {
			// The smsto: URI opens a messaging app addressed to the mobile number.
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tvMobile.getText())));
		}
	}

	@OnClick(R.id.contactsdetail_chat)
	public void onClickChat() {
		// 从聊天页面(from)进入时，打开聊天后关闭本页
		IMChatUtil.openPrivateChat(this, getIntent(), userMap);
	}

	private boolean checkMobile() {
		// Checks the text on screen, which onCreate filled from the Mobile key.
		if (TextUtils.isEmpty(tvMobile.getText())) {
			ToastUtils.show(getContext(), "该人员没有手机号码");
			return false;
		}
		return true;
	}
}
