package com.obbedor.wise.seller.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.main.newfunction.NewFunctionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录成功后的处理（账号密码登录和微信登录共用）以及登录后进入的首页。
 */
public class LoginUtil {

    /**
     * The home pages, named by class name: the login screen (imported by most screens for its
     * flags) must not depend on the home pages at compile time.
     */
    static final String HOME_ADMIN = "com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity";
    static final String HOME_OTHER = "com.obbedor.wise.seller.activity.main.CustomMainActivity";
    /** 订货版（产品类型 51）管理员的首页：销售走势和快捷菜单 */
    static final String HOME_ORDER = "com.obbedor.wise.seller.order.main.OrderMainActivity";
    /** Extra of the home intent: a user has just logged in, so the home page starts a new session. */
    public static final String EXTRA_NEW_LOGIN = "IsNewLogin";

    /**
     * Takes the server's login answer: keeps the user's login info (its Data), resets the
     * per-login flags, remembers the account (and, if the user chose so, the password digest) on
     * this device with its login info, then opens the home page and closes the screen that
     * logged in.
     *
     * @param loginAnswer the whole answer of the login action ({"IsSuccess","Message","Data"})
     * @param userName    the login name (phone number or user name)
     * @param password    the password digest that was sent
     */
    public static void executeLogin(BaseActivity act, JSONObject loginAnswer, String userName, String password)
            throws JSONException {
        executeLogin(act, loginAnswer, userName, password, false);
    }

    /**
     * As above; isFromSplash: the start screen logged in with the remembered login. When the answer
     * says the account's data is to be upgraded (UpdateState 1), the upgrade is offered first and
     * the screen stays until the user chooses.
     */
    public static void executeLogin(BaseActivity act, JSONObject loginAnswer, String userName, String password,
            boolean isFromSplash) throws JSONException {
        JSONObject data = loginAnswer.getJSONObject(BusinessData.PARAM_DATA);
        UserLoginInfo.getInstances().setLoginInfo(data);

        LoginActivity.IsCanEditData = true;
        LoginActivity.LastBalanceDate = data.optString("LastBalanceDate", "");
        LoginActivity.OnceBalanceTime = data.optString("OnceBalanceTime", "");
        LoginActivity.IsAutoProductRelate = data.optBoolean("IsAutoProductRelate", false);
        LoginActivity.isLoginSyc = false;
        BaseActivity.login_flag = false;
        BaseActivity.isLogin = true;
        LoginRegisterActivity.login_flag = false;

        SharedPreferences sp = act.getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
        boolean remember = sp.getBoolean(userName + "isRememberPhone", false);
        sp.edit().putString("Phone", userName)
                .putString(userName + "PhonePassword", remember ? password : "")
                .commit();
        // 本机登录过的账号：登录名 -> 登录信息（切换账号时列出；缴费后清除以便重新登录）
        act.getSharedPreferences(APPConstants.SP_USERLOGIN_URL, Context.MODE_PRIVATE).edit()
                .putString(userName, data.toString()).commit();
        JoyinWiseApplication.setHasLoalUserData(true);
        // 服务器刚应答了登录：可连接（联网才能用的功能据此放行）
        JoyinWiseApplication.setServer_can_connection(true);

        if (data.optInt("UpdateState") == 1) {
            NewFunctionUtil.showUpdateDialog(act, isFromSplash);
            return;
        }
        Intent home = homeIntent(act);
        home.putExtra(EXTRA_NEW_LOGIN, true);
        act.startActivity(home);
        act.finish();
    }

    /**
     * 进入首页：管理员进入带底部菜单的主界面（订货版进入订货首页），其他角色进入按权限定制的主界面。
     */
    public static void startNext() {
        BaseActivity act = BaseActivity.baseAct;
        act.startActivity(homeIntent(act));
    }

    private static Intent homeIntent(Context context) {
        return new Intent().setClassName(context, !UserLoginInfo.getInstances().getIsAdmin() ? HOME_OTHER
                : BusiUtil.getProductType() == 51 ? HOME_ORDER : HOME_ADMIN);
    }
}
