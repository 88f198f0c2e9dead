package com.obbedor.wise.seller.activity.login;

/**
 * Only the flag that the account screen reads.
 */
public class LoginRegisterActivity {

    /** 当前为演示账号登录（演示账号不能切换账号）；每次正常登录时清除。 */
    public static boolean login_flag = false;
}
