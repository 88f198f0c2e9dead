/*
 * Asks for the password of an account passed in by the launcher and logs in with it. The launcher
 * puts the account and three WeChat extras, but only Account is read here. The confirm button
 * hashes the entered password and sends a phone login. handle receives the answer: on success it
 * gives the answer, the account and the hash to LoginUtil.executeLogin, and otherwise it alerts
 * the server message.
 */
package com.obbedor.wise.seller.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.LoginBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat binding of an existing account (WXBindAccountActivity): the account's password is asked
 * and the account logs in with it. The WeChat sign-in service itself is not rebuilt, so the
 * WeChat user (extras WXNickName, WXHeadImgUrl, WXUnionId) is not bound on the server.
 */
public class InputPasswordActivity extends BaseActivity {

    /**
     * Read once from the extra and used both for display and for the login.
     */
    private String account;
    /**
     * Kept between request and answer because executeLogin needs the same hash that was sent.
     */
    private String passwordMd5;
    private EditText passwordEdit;

    public static void launchActivityForWXBind(Activity from, String account, String nickName, String headImgUrl, String unionId) {
        Intent intent = new Intent(from, InputPasswordActivity.class);
        intent.putExtra("Account", account);
        intent.putExtra("WXNickName", nickName);
        intent.putExtra("WXHeadImgUrl", headImgUrl);
        intent.putExtra("WXUnionId", unionId);
        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs, so the base class already sees false during its own
        // setup.
        mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_wx_bind_password);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle(getString(R.string.shell_title_wx_bind));
        account = getIntent().getStringExtra("Account");
        ((TextView) findViewById(R.id.shell_bind_account)).setText(account);
        // The layout's code field is not used on this screen.
        findViewById(R.id.shell_bind_code).setVisibility(View.GONE);
        passwordEdit = (EditText) findViewById(R.id.shell_bind_password);
        findViewById(R.id.shell_bind_confirm).setOnClickListener(v -> logIn());
    }

    private void logIn() {
        String password = passwordEdit.getText().toString();
        // Only an empty field is refused. The text is not trimmed, so spaces become part of the
        // hashed password.
        if (password.isEmpty()) {
            alert(getString(R.string.shell_bind_password_empty));
            return;
        }
        passwordMd5 = MD5.md5(password);
        try {
            new LoginBusiness(this).phoneLogin(account, passwordMd5, 0, AndroidUtil.getDeviceId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType type) {
        // Only the phone-login answer is acted on. Every message, including that one, still goes
        // to super.handle afterwards.
        if (data instanceof BusinessData && LoginBusiness.ACT_PhoneLogin.equals(((BusinessData) data).getActionName())) {
            JSONObject answer = ((BusinessData) data).getData();
            try {
                if (answer.optBoolean(BusinessData.RP_IsSuccess)) {
                    LoginUtil.executeLogin(this, answer, account, passwordMd5);
                } else {
                    alert(answer.optString(BusinessData.RP_Message));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.handle(data, type);
    }
}
