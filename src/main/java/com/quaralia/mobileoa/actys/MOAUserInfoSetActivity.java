/*
 * Edits one contact field or the password, chosen by the "type" extra. onCreate fills and labels
 * the input for that type. The right nav button validates the input and calls ImageAction, and the
 * server reply comes back through refresh. On success the activity sets RESULT_OK and finishes,
 * which makes MOAUserInfoShowActivity fetch the profile again.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.ImageAction;
import com.google.gson.JsonObject;

/**
 * 个人设置
 */
public class MOAUserInfoSetActivity extends MOABaseActivity implements
        MessageDispatcher.MessageListener {
    @InjectView(R.id.lin_setpwd)
    LinearLayout linSetPwd;// 修改密码布局

    @InjectView(R.id.et_newpwd1)
    EditText newpwd1;// 新密码

    @InjectView(R.id.et_newpwd2)
    EditText newpwd2;// 再次输入

    @InjectView(R.id.et_oldpwd)
    EditText oldpwd;// 旧密码

    @InjectView(R.id.et_setuserinfo)
    EditText etSetValue;// 需要修改的内容

    /**
     * One of "mobile", "office", "home", "email" or "password"; for the non-password types the
     * same value is sent to updateUserInfo as the field key.
     */
    String Type = "";// 类型
    ImageAction moaUserSetAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_setuserinfo_layout);
        moaUserSetAction = new ImageAction(this);
        Type = getIntent().getStringExtra("type");
        String ValueString = "";
        if (getIntent().hasExtra("value")) {
            ValueString = getIntent().getStringExtra("value");
        }
        // Without a "value" extra the string stays "", so equals can be called and the field keeps
        // its empty text.
        if (!ValueString.equals("")) {
            etSetValue.setText(ValueString);// 设置内容
        }
        if (Type.equals("mobile")) {
            getNbBar().setNBTitle("修改手机号码");
            etSetValue.setHint("请输入手机号码");
        } else if (Type.equals("office")) {
            getNbBar().setNBTitle("办公室号码修改");
            etSetValue.setHint("请输入办公室号码");
        } else if (Type.equals("home")) {
            getNbBar().setNBTitle("家庭号码修改");
            etSetValue.setHint("请输入家庭号码");
        } else if (Type.equals("email")) {
            getNbBar().setNBTitle("邮箱修改");
            etSetValue.setHint("请输入邮箱");
            // Email switches to plain text input; the phone types keep whatever input type the
            // layout defines.
            etSetValue.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (Type.equals("password")) {
            // Password mode shows the three password fields and hides the single value field.
            linSetPwd.setVisibility(View.VISIBLE);
            etSetValue.setVisibility(View.GONE);
            getNbBar().setNBTitle("密码修改");
        }
        getNbBar().nbRightText.setText("保存");
        getNbBar().nbRightText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNBRight() {
        super.onNBRight();
        // Only mobile requires a non-empty value; office, home and email may be submitted empty,
        // which sends an empty string.
        if (Type.equals("password")) {
            CommitPassword();
        } else if (Type.equals("mobile")) {
            if (etSetValue.getText().toString().equals("")) {
                ToastUtils.show(getActivity(), "手机号码不能为空!");
            } else {
                CommitUserInfo();
            }
        } else {
            CommitUserInfo();
        }
    }

    @Override
    public void refresh(int taskId, Object obj) {
        // Task ids 2 and 3 are both handled as a finished save. The deal callback shows the toast,
        // returns RESULT_OK so the calling screen reloads, and closes this one.
        if (taskId == 2
                || taskId == 3) {
            new JsonResultHandler(this, (JsonObject) obj, new JsonResultHandler.DealCallback() {

                @Override
                public void deal() {
                    ToastUtils.show(getActivity(), "修改完成");
                    setResult(RESULT_OK, new Intent(getActivity(),
                            MOAUserInfoShowActivity.class));
                    finish();
                }
            }, null, null, null).handle();
        }
    }

    /**
     * 保存密码
     */
    public void CommitPassword() {
        // The checks run in order and stop at the first failure. For example, old "a1" with new
        // "a1" entered twice passes the empty and match checks and stops at the same-as-old
        // message.
        if (oldpwd.getText().toString().equals("")) {
            ToastUtils.show(getActivity(), "旧密码不能为空!");
        } else if (newpwd1.getText().toString().equals("")) {
            ToastUtils.show(getActivity(), "新密码不能为空!");
        } else if (newpwd2.getText().toString().equals("")) {
            ToastUtils.show(getActivity(), "确认新密码不能为空!");
        } else if (!newpwd1.getText().toString()
                .equals(newpwd2.getText().toString())) {
            ToastUtils.show(getActivity(), "两次密码不同!请重新输入!");
        } else if (newpwd1.getText().toString()
                .equals(oldpwd.getText().toString())) {
            ToastUtils.show(getActivity(), "新密码不能与旧密码相同");
        } else {
            moaUserSetAction.changePassword(newpwd1.getText().toString(),
                    oldpwd.getText().toString());
        }
    }

    /**
     * 保存其他更改
     */
    public void CommitUserInfo() {
        // Sends the field text exactly as typed, with no trimming or format check.
        moaUserSetAction.updateUserInfo(Type, etSetValue.getText().toString());
    }

}
