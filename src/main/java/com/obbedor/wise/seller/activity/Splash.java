/*
 * Reads the stored phone and password from private shared preferences and, when both are present,
 * sends a phone login at once. The answer comes back through handle: a successful one goes to
 * LoginUtil.executeLogin with the same phone and password, and anything else opens the login
 * screen. Every path that does not lead to executeLogin ends in toLogin, which also finishes this
 * screen so that Back does not return to it.
 */
package com.obbedor.wise.seller.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.LoginUtil;
import com.obbedor.wise.seller.business.LoginBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动界面（程序的入口）：本机记住了登录（上次登录的账号和记住的密码摘要）时直接登录，之后与登录界面
 * 一样进入首页（账号数据需要升级时先询问升级，见 {@link LoginUtil#executeLogin}）；没有记住登录或
 * 登录未成功时打开登录界面。
 */
public class Splash extends BaseActivity {

    private String phone = "";
    private String password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mustLogin = false;
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
        phone = sp.getString("Phone", "");
        // The password key is built from the phone, so each remembered phone has its own stored
        // entry.
        password = sp.getString(phone + "PhonePassword", "");
        if (StringUtil.isStringEmpty(phone) || StringUtil.isStringEmpty(password)) {
            toLogin();
            return;
        }
        try {
            // The answer arrives later in handle; if building the request throws JSONException,
            // the login screen opens at once.
            new LoginBusiness(this).phoneLogin(phone, password, 0, AndroidUtil.getDeviceId(this));
        } catch (JSONException e) {
            toLogin();
        }
    }

    private void toLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void handle(Object data, MessageType type) {
        // Only phone-login answers are handled here; every other message goes to the base class
        // unchanged.
        if (!(data instanceof BusinessData)
                || !LoginBusiness.ACT_PhoneLogin.equals(((BusinessData) data).getActionName())) {
            super.handle(data, type);
            return;
        }
        JSONObject answer = ((BusinessData) data).getData();
        try {
            // A missing or non-boolean success flag throws JSONException, which also falls through
            // to toLogin.
            if (answer.getBoolean(BusinessData.RP_IsSuccess)) {
                LoginUtil.executeLogin(this, answer, phone, password, true);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        toLogin();
    }
}
