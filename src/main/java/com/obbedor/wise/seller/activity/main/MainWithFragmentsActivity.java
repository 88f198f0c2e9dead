package com.obbedor.wise.seller.activity.main;

import android.os.Bundle;

import com.obbedor.wise.seller.activity.login.LoginUtil;
import com.obbedor.wise.seller.activity.main.beta.BetaMainActivity;

/**
 * 管理员首页：底部菜单切换销售/库存/进货/资金几个 fragment 的主界面，即 {@link BetaMainActivity}。
 * Screens open the home page and test for it under this name, and keep here the home page's
 * state that outlives one screen.
 */
public class MainWithFragmentsActivity extends BetaMainActivity {

    /** 当前选中的账套名称；空表示当前账套（尚未切换）。 */
    public static String curSob = "";

    /** 新增销售等改动了资金记录后置为 true，首页下次显示时重新查询最近一笔记录。 */
    public static boolean needQueryLastMoneyRecord = true;

    /** 帮助/工单入口的红点已看过（不再显示）。 */
    public static boolean noShowRedIcon = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 刚登录：上一个登录的账套选择和查询状态不再有效
        if (getIntent().getBooleanExtra(LoginUtil.EXTRA_NEW_LOGIN, false)) {
            curSob = "";
            needQueryLastMoneyRecord = true;
            noShowRedIcon = false;
        }
        super.onCreate(savedInstanceState);
    }
}
