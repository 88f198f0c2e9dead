/*
 * Logs in with an account and a password. onCreate either logs in at once with the values from
 * registration or fills in the last account. login validates the fields, picks the value to send,
 * sets the logging guard and sends a phone login. handle clears the guard, stores the remember
 * choice and then calls executeLogin or alerts. Saved values sit in one preferences file: the last
 * account under "Phone" and, for each account, keys prefixed with the account name.
 */
package com.obbedor.wise.seller.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.LoginBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面（启动界面 Splash 没有记住的登录时打开它）。账号（手机号/用户名）和密码交给服务器校验，成功后由
 * {@link LoginUtil#executeLogin} 记下登录信息并进入首页；失败时显示服务器返回的提示。
 * 从注册页过来时（isRegister）直接用注册的手机号和密码登录。
 * 这里的静态标志是登录后各界面共用的状态。
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /** 当前账套可以修改数据；查看已结存（关帐）的账套时为 false。 */
    public static boolean IsCanEditData = true;
    /** 最近一次结存日期（yyyy-MM-dd），空表示尚未结存；此日期及以前的单据不能再修改。 */
    public static String LastBalanceDate = "";
    /** 期初（开账）月份 yyyy-MM，空表示尚未结账。 */
    public static String OnceBalanceTime = "";
    /** 本次登录后首页需要做登录同步（兼容模式）；同步开始后即清除。 */
    public static boolean isLoginSyc = false;
    /** 已开启商品智能关联。 */
    public static boolean IsAutoProductRelate = false;

    /**
     * Most screens import this class for the flags above, so it names the screens it opens by
     * class name and does not depend on them at compile time.
     */
    static final String REGISTER_SCREEN = "com.obbedor.wise.seller.activity.register.RegisterActivity";

    private EditText accountEdit;
    private EditText passwordEdit;
    private CheckBox rememberBox;
    /** 正在等服务器回答时为 true，防止重复提交。 */
    private boolean logging = false;
    /**
     * Hold the account and the value actually sent, since the fields may change before the answer
     * arrives in handle.
     */
    private String loginAccount = "";
    private String loginPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the base class sees it during setup.
        mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        accountEdit = (EditText) findViewById(R.id.et_login_account);
        passwordEdit = (EditText) findViewById(R.id.et_login_password);
        rememberBox = (CheckBox) findViewById(R.id.cb_remember_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_login_register).setOnClickListener(this);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("isRegister", false)) {
            // 刚注册：用注册的手机号和密码直接登录
            accountEdit.setText(intent.getStringExtra("phoneNum"));
            passwordEdit.setText(intent.getStringExtra("password"));
            // The registration password is plain text, so login hashes it at 601 unless it happens
            // to equal that account's saved value.
            login();
        } else {
            fillLastLogin();
        }
    }

    /** 填入上次登录的账号；记住了密码时也填入密码。 */
    private void fillLastLogin() {
        // The saved password is only filled in when the account's isRememberPhone flag is true.
        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
        String phone = sp.getString("Phone", "");
        accountEdit.setText(phone);
        if (StringUtil.isStringNotEmpty(phone) && sp.getBoolean(phone + "isRememberPhone", false)) {
            rememberBox.setChecked(true);
            passwordEdit.setText(sp.getString(phone + "PhonePassword", ""));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        } else if (v.getId() == R.id.tv_login_register) {
            // The screen is named by a string. A name that matches no activity fails only at run
            // time, when startActivity throws ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, REGISTER_SCREEN));
        }
    }

    private void login() {
        String account = accountEdit.getText().toString().trim();
        // Trimmed, so leading and trailing spaces are never part of the password.
        String password = passwordEdit.getText().toString().trim();
        if (StringUtil.isStringEmpty(account)) {
            AndroidUtil.showToastMessage(this, "请输入手机号或用户名", Toast.LENGTH_LONG);
            accountEdit.requestFocus();
            return;
        }
        if (StringUtil.isStringEmpty(password)) {
            AndroidUtil.showToastMessage(this, "请输入密码", Toast.LENGTH_LONG);
            passwordEdit.requestFocus();
            return;
        }
        // Checked after the field checks, so their toasts still appear while an answer is pending.
        if (logging) {
            return;
        }
        // 记住的密码本来就是摘要，原样发送；新输入的密码先取 MD5
        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
        String saved = sp.getString(account + "PhonePassword", "");
        loginAccount = account;
        // For example, a field auto-filled with the saved digest is sent unchanged, while a typed
        // "secret" is sent as MD5("secret").
        loginPassword = StringUtil.isStringNotEmpty(saved) && saved.equals(password) ? password : MD5.md5(password);
        try {
            // Set before the request so a second tap returns at 594. It is reset here if building
            // the request throws, and otherwise in handle.
            logging = true;
            new LoginBusiness(this).phoneLogin(loginAccount, loginPassword, 0, AndroidUtil.getDeviceId(this));
        } catch (JSONException e) {
            logging = false;
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType msgType) {
        if (!(data instanceof BusinessData)) {
            super.handle(data, msgType);
            return;
        }
        BusinessData busiData = (BusinessData) data;
        if (!LoginBusiness.ACT_PhoneLogin.equals(busiData.getActionName())) {
            super.handle(data, msgType);
            return;
        }
        // Cleared on every phone-login answer, whether it succeeds or fails.
        logging = false;
        try {
            JSONObject jo = busiData.getData();
            if (jo.getBoolean(BusinessData.RP_IsSuccess)) {
                SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
                // The remember choice is stored under the account before executeLogin runs. commit
                // writes it synchronously.
                sp.edit().putBoolean(loginAccount + "isRememberPhone", rememberBox.isChecked()).commit();
                LoginUtil.executeLogin(this, jo, loginAccount, loginPassword);
            } else {
                alert(jo.getString(BusinessData.RP_Message), (d, i) -> passwordEdit.requestFocus());
            }
        } catch (JSONException e) {
            // getBoolean and getString throw when a key is missing. In that case neither branch
            // runs, but logging is already false.
            e.printStackTrace();
        }
    }
}
