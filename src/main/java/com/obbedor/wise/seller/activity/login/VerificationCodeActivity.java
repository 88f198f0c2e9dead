/*
 * Registers a shop for a phone number reached through WeChat binding. The code sent earlier may
 * arrive prefilled, and the user enters a password. The confirm button checks both fields and
 * submits the registration through RegisterBusiness. The answer arrives asynchronously in handle,
 * matched by action name. Success shows the server's message as a toast and closes the screen.
 * Failure keeps the screen open with the message in an alert, so the user can correct the input
 * and confirm again.
 */
package com.obbedor.wise.seller.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.RegisterBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat binding of a new user (WXBindAccountActivity): the phone number gets a verification code
 * (already requested); with the code and a password the shop is registered. The WeChat sign-in
 * service is not rebuilt, so the WeChat user (extras WXNickName, WXHeadImgUrl, WXUnionId) is not
 * bound on the server.
 */
public class VerificationCodeActivity extends BaseActivity {

    private String phone;
    private EditText codeEdit;
    private EditText passwordEdit;

    public static void launchActivityForBandWX(Activity from, String phone, String verifyCode, String nickName,
                                               String headImgUrl, String unionId) {
        Intent intent = new Intent(from, VerificationCodeActivity.class);
        intent.putExtra("Phone", phone);
        intent.putExtra("VerifyCode", verifyCode);
        intent.putExtra("WXNickName", nickName);
        intent.putExtra("WXHeadImgUrl", headImgUrl);
        intent.putExtra("WXUnionId", unionId);
        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so that the flag is already in place while the base
        // class's onCreate runs. The user reaching this screen has not logged in yet.
        mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_wx_bind_password);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle(getString(R.string.shell_title_wx_bind));
        phone = getIntent().getStringExtra("Phone");
        ((TextView) findViewById(R.id.shell_bind_account)).setText(phone);
        codeEdit = (EditText) findViewById(R.id.shell_bind_code);
        // The code extra may be null or empty. The user can still type the code, and register
        // checks the field, not the extra.
        codeEdit.setText(getIntent().getStringExtra("VerifyCode"));
        passwordEdit = (EditText) findViewById(R.id.shell_bind_password);
        findViewById(R.id.shell_bind_confirm).setOnClickListener(v -> register());
    }

    private void register() {
        // Only the code is trimmed. The password is taken exactly as typed, so leading or trailing
        // spaces become part of it, and a password made only of spaces passes the empty check.
        String code = codeEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (code.isEmpty()) {
            alert(getString(R.string.shell_bind_code_empty));
            return;
        }
        if (password.isEmpty()) {
            alert(getString(R.string.shell_bind_password_empty));
            return;
        }
        try {
            // The same typed password is passed twice. The phone number is passed both first and
            // again near the end, and the WeChat nickname goes along. The reply comes back through
            // handle, not as a return value.
            new RegisterBusiness(this).registerSubmitPhone(phone, "1", password, password, code,
                    getIntent().getStringExtra("WXNickName"), "", phone, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType type) {
        if (data instanceof BusinessData
                && RegisterBusiness.ACT_RegisterSubmitPhone.equals(((BusinessData) data).getActionName())) {
            JSONObject answer = ((BusinessData) data).getData();
            // A missing IsSuccess reads as false, so an answer without it is shown as a failure
            // alert.
            if (answer.optBoolean(BusinessData.RP_IsSuccess)) {
                AndroidUtil.showToast(answer.optString(BusinessData.RP_Message));
                finish();
            } else {
                alert(answer.optString(BusinessData.RP_Message));
            }
        }
        super.handle(data, type);
    }
}
