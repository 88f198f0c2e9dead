/*
 * Hands the automatic login on to LoginUtil's home-page choice.
 */
package com.obbedor.wise.seller.activity.login;

/**
 * 启动时自动登录（不经过登录界面）这条路上的下一步。
 */
public class SplashLoginUtil {

    /** 自动登录已完成：进入与登录后相同的首页。 */
    public static void startNext() {
        LoginUtil.startNext();
    }
}
