/*
 * Runs the beta home screen. On creation it first routes any push-notification extras to a target
 * screen. It then loads cached flags, fires a batch of background queries, builds the top bar,
 * sliding menu and bottom tab bar, and shows the startup dialogs. Bottom-bar taps swap four lazily
 * created fragments in one container by hiding the current one and adding or showing the target;
 * the product tab opens a separate activity instead. Query replies reach handle(), which
 * dispatches on the action name either to the visible fragment or to local handlers that persist
 * flags in SharedPreferences and refresh red dots and menu entries. A one-second timer refreshes
 * sync and payment-expiry status on the UI thread, and onDestroy releases it and the EventBus
 * registration.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.BackBalanceDialog;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierListActivity;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderList;
import com.obbedor.wise.seller.io.in.IOInListActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleUndersellingListActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderList;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.SelectRoleActivity;
import com.obbedor.wise.seller.activity.main.AdActivity;
import com.obbedor.wise.seller.activity.main.BetaMerchandiseListActivity;
import com.obbedor.wise.seller.activity.main.CustomMainActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.activity.main.PrecautionActivity;
import com.obbedor.wise.seller.activity.main.beta.view.BetaMainBottomBarView;
import com.obbedor.wise.seller.activity.marketing.MarketingMainActivity;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.report.busistate.BusiStatePagerReportActivity;
import com.obbedor.wise.seller.activity.report.employeesale.EmployeeSaleReportActivity;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.activity.setting.IntegralRuleActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;
import com.obbedor.wise.seller.business.CheckVersionBusiness;
import com.obbedor.wise.seller.business.IntegralBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;
import com.obbedor.wise.seller.event.SignEvent;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleListActivity;
import com.obbedor.wise.seller.views.MainTopBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beta版首页
 */
public class BetaMainActivity extends BaseActivity {

    //当前账套
    private TextView curSobText = null;
    /**
     * Counter badge in the sliding menu; initTopBar binds it and refreshOffLineCount writes its
     * text, background and visibility.
     */
    private TextView offLineCountText = null;
    /**
     * Business helpers bound to this activity. The action names of the requests they send are
     * matched in handle() to route each reply.
     */
    private SalePayBusiness salePayBusiness = new SalePayBusiness(this);
    private SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
    private Context activityContext = null;
    //同步状态定时器
    Timer statusTimer = new Timer();
    //定时任务
    TimerTask statusTask = new TimerTask() {
        // TimerTask.run executes on the Timer's own thread, so the status refresh is posted with
        // runOnUiThread because updateSyncStatus touches views. loadStartupData schedules it with
        // zero delay and a 1000 ms period, and onDestroy cancels the timer.
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first tick fires while onCreate is still running, but posting from the
                    // timer thread defers this call until onCreate returns, by which time
                    // initTopBar has set menuroot.
                    updateSyncStatus();
                }
            });

        }
    };

    private int defaultTabIndex = 3;//默认页打开
    /**
     * Assigned only in initMenuClickListener; checkIsSign and signCallBack null-check it before
     * changing its text.
     */
    public TextView btn_sign;
    private int defaultSubIndex = 1;
    /**
     * Holds "1" or "0" and is persisted per contact id by showBalanceErrorDialog; a stored "0"
     * suppresses the balance failure dialog on later launches until a non-failure state writes "1"
     * back.
     */
    private String balanceErrorFlag = "0";//初始化选中结存信息框为未选中状态
    /**
     * Recreated on every call to showBalanceErrorDialog; its button listener is attached after it
     * may already be showing.
     */
    private BackBalanceDialog balanceDialog = null;//结存信息对话框

    /**
     * Each tab fragment is built on first use by its show method and then kept, so switching tabs
     * reuses the same instance and its state.
     */
    private BetaMainSaleFragment saleFragment;
    private BetaMainStockFragment stockFragment;
    private BetaMainBuyFragment buyFragment;
    private BetaMainFundsFragment fundsFragment;
    /**
     * The fragment most recently passed to switchFragment. Many query replies in handle(),
     * setTopView and the mode-change callbacks call into it, so they reach whichever tab is
     * visible when they run, not the tab that issued the request.
     */
    private BetaMainBaseFragment currentFragment;
    private BetaMainBottomBarView bottomBarView;
    private MainTopBarView topBarView;

    View quickMenuItemView = null;

    /**
     * Receives messages from the shake sensor listener created in onCreate. A message whose what
     * is 10 opens the help page through shakeAction, unless IsOpenHelpPage is already set; any
     * other what is ignored.
     */
    private Handler shakeHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch(msg.what){
                case 10:{
                    //打开帮助页面
                    if(!IsOpenHelpPage)
                        shakeAction();

                    break;
                }

            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks the session as logged in before anything else; handleBackPress writes "false"
        // under the same key when the app is exited.
        saveContent("true", "hasLogin");
        //推送接受Intent处理
        handlePushIntent();
        mustLogin = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beta_main_activity);
        activityContext = BetaMainActivity.this;
        // The listener is given shakeHandler, so its messages are handled on the main thread by
        // handleMessage above.
        sensorEventListener = new JoyinWiseSensorEventListener(this.shakeHandler);
        // Shows the sale tab before initData sends any query, so saleFragment and currentFragment
        // are non-null by the time handle() routes replies to them.
        showSaleFragment();
        //初始化数据
        initData();
        // Runs after initData, so the values loadPreferences stored (such as payEndState) are in
        // place when the views and startup dialogs read them.
        initViews();
        initSignStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不调用super，不保存fragment状态
    }

    private void initData() {
        // loadPreferences must run before loadStartupData: the status timer started there reads
        // payEndState on its first tick.
        loadPreferences();
        loadStartupData();
        showDemoAccountTip();
        setAnalyticsUserTags();
    }

    /**
     * Tags the analytics session with five custom values: contact id and user id upper-cased, the
     * numeric product type, the pay flag and the trade id, each converted to a string.
     */
    private void setAnalyticsUserTags() {
        GrowingIO growingIO = GrowingIO.getInstance();
        growingIO.setCS1("ContactId",UserLoginInfo.getInstances().getContactId().toUpperCase());
        growingIO.setCS2("UserId",UserLoginInfo.getInstances().getUserId().toUpperCase());
        growingIO.setCS3("ProductVersion",Integer.toString(BusiUtil.getProductType()));
        growingIO.setCS4("IsPay",Boolean.toString(UserLoginInfo.getInstances().getIsPay()));
        growingIO.setCS5("TradeCode",UserLoginInfo.getInstances().getTradeId()+"");
    }

    private void showDemoAccountTip() {
        // Only when the launching intent carries Is_show=true. The first button logs out without
        // further prompt, and the second just closes the dialog and keeps the current session.
        if(getIntent().getBooleanExtra("Is_show", false)){
            confirm("您当前使用的是演示账户，如您对我们的应用感兴趣，请尽快注册账号进行试用！", "立即注册", "马上体验", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout(false);
                }

            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }

            });
        }
    }

    /***
     * 处理推送Intent
     */
    private void handlePushIntent() {
        // PushType arrives as a string extra and is parsed with Integer.parseInt, so it must hold
        // a decimal integer; a non-numeric value throws NumberFormatException, which nothing in
        // this method catches.
        if (getIntent().hasExtra("PushType")) {
            // The PushType value is copied onto the new intent. A target class is set only when
            // the permission check for that type passes, and the launch at the end depends on
            // that.
            Intent intentA = new Intent();
            intentA.putExtra("PushType", getIntent().getStringExtra("PushType"));
            switch (Integer.parseInt(getIntent().getStringExtra("PushType"))) {
                case 1:
                    if (BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, IOOutListActivity.class);
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                case 2:
                    if (BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, IOInListActivity.class);
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }

                    break;
                case 3:
                    // Which list opens depends on IsOpenIO. With 0, the sale list opens and
                    // sale-menu view permission is required; with 1, the outbound list opens and
                    // outbound-menu permission is required. Example: IsOpenIO = 1 with outbound
                    // permission skips the toast, copies StartDate and sets IOOutListActivity. Any
                    // other IsOpenIO value fails both checks and also opens the outbound list.
                    if ((IsOpenIO == 0 && !BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_VIEW)) || (IsOpenIO == 1 && !BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_VIEW))) {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    } else {
                        intentA.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
                        if (IsOpenIO == 0) {
                            intentA.setClass(baseContext, SaleListActivity.class);
                        } else {
                            intentA.setClass(baseContext, IOOutListActivity.class);
                        }
                    }
                    break;
                case 4:
                    if (BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, SaleOrderList.class);
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                case 5:
                    if (BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, PurchasedOrderList.class);
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }

                    break;
                case 6://线上订单
                    if (BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.putExtra("SaleType", 2);
                        intentA.setClass(baseContext, SaleOrderList.class);
                        // The order list still opens outside online pattern; the toast only warns
                        // that online orders are not viewable.
                        if (!BusiUtil.isOnlinePattern()) {
                            AndroidUtil.showToast("当前为兼容模式，无法查看线上订单");
                        }
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                case 9:
                    if (BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, SaleUndersellingListActivity.class);
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                // Types 12, 14 and 24 all open MyDiscount with no permission check.
                case 12:
                    intentA.setClass(baseContext, MyDiscount.class);
                    break;
                case 14:
                    intentA.setClass(baseContext, MyDiscount.class);
                    break;
                case 24:
                    intentA.setClass(baseContext, MyDiscount.class);
                    break;
                case 21:
                    intentA.setClass(baseContext, ProductPayActivity.class);
                    // Calls equals on the returned extra, so a type-21 push must carry a
                    // Productversion extra; without it this line throws NullPointerException.
                    if(getIntent().getStringExtra("Productversion").equals("3")) {
                        intentA.putExtra("IsFreeUpdate", true);
                    }
                    break;
                case 15:
                    if (BusiUtil.getPermByMenuId(busiReportMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, BusiStatePagerReportActivity.class);
                        intentA.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
                        intentA.putExtra("SOBId", UserLoginInfo.getInstances().getSobId());
                        // Users on the system branch get the report for all branches (empty
                        // BranchId with a display name), others get their own branch id and name.
                        if (UserLoginInfo.getInstances().getIsSysBranch()) {
                            intentA.putExtra("BranchName", "全部");
                            intentA.putExtra("BranchId", "");
                        } else {
                            intentA.putExtra("BranchName", UserLoginInfo.getInstances().getBranchName());
                            intentA.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
                        }
                        intentA.putExtra("EndDate", getIntent().getStringExtra("EndDate"));
                        intentA.putExtra("ReportType", 0);
                        intentA.putExtra("ContactLogo", UserLoginInfo.getInstances().getContactLogo());
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                case 18:
                    if (BusiUtil.getPermByMenuId(busiReportMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
                        intentA.setClass(baseContext, SaleReportActivity.class);//销售概况
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                case 31:
                    if (BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, SaleListActivity.class);
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                case 32:
                    if (BusiUtil.getPermByMenuId(orderSaleMunuId, BusiUtil.PERM_VIEW)) {
                        intentA.setClass(baseContext, OrderOnlineSaleListActivity.class);
                    } else {
                        AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
                    }
                    break;
                default:
                    break;
            }
            // Unknown types and denied permissions leave the component unset, so nothing is
            // started; denied cases have already shown a toast.
            if (intentA.getComponent() != null) {
                startActivity(intentA);
            }
        }
    }

    /**
     * 加载启动数据
     */
    private void loadStartupData() {
        // Each call only sends a request; the replies are matched by action name in handle(). A
        // JSONException from any call skips every later call in this block, including the timer
        // scheduling below.
        try {
            //获取移动支付到期信息
            salePayBusiness.getPayEndDate(JoyinWiseApplication.sale_pay_url);
            // 查询是否启用序列号管理
            saleAndStorageBusiness.querySnIsOpen();
            // 查询现在商品所设置的小数位数
            // 查询系统配置
            saleAndStorageBusiness.queryDecimalNum();
            // 查询是否有达到可赠送金额
            saleAndStorageBusiness.queryIsHasGift(JoyinWiseApplication.isHas_gift_url);
            // The reply returns under ACT_getSettingByUserIdAndType, whose branch in handle()
            // stores or resets the label-print settings.
            saleAndStorageBusiness.getSettingByUserIdAndType("15");
            queryIOState();
            queryReceivePayState();
            SettingBusiness settingBusiness = new SettingBusiness(this);
            CheckVersionBusiness checkVersion = new CheckVersionBusiness(this);
            String curVersion = AndroidUtil.getAppVersionName(this);
            //查询活动
            settingBusiness.getActivityListData(curVersion);
            //查询首页广告
            settingBusiness.getHomeAd(curVersion);
            settingBusiness.getRecommendAppListData(curVersion);
            //查询菜单活动
            checkVersion.GetMenuActivity(curVersion);
            // 查询首页信息
            saleAndStorageBusiness.querySaleForMain();
            // Records the first-login event once, only when the login info reports a first login.
            if(UserLoginInfo.getInstances().getIsFirstLogin()) {
                commonBusiness.saveBuriedPointRecord(1003, "", "", BusiUtil.getOperateDescByModuleId(1003));
            }

            // A TimerTask can be scheduled only once, so a second call to this method would throw
            // IllegalStateException here.
            statusTimer.schedule(statusTask, 0, 1000);
            // Seeds the employee sale report's static branch id with the logged-in user's branch.
            EmployeeSaleReportActivity.latestBranchId = UserLoginInfo.getInstances().getBranchId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);

        // Defaults to true: the flag is false only when the key exists and holds false. Example: a
        // fresh install with no key gives true.
        isJustWifi = !sharedPreferences.contains("IsJustWifiLoadPicture" + suffix)
                || sharedPreferences.getBoolean("IsJustWifiLoadPicture" + suffix, true);

        // When the key is missing, isHidePicture keeps whatever value it already had instead of
        // being reset.
        if (sharedPreferences.contains("IsHideListProductPicture" + suffix))
            isHidePicture = sharedPreferences.getBoolean("IsHideListProductPicture" + suffix, false);

        // Restores the payment-expiry state cached per sob id, defaulting to 1. This lets
        // updateSyncStatus act before the getPayEndDate reply replaces it.
        payEndState = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, UserLoginInfo.getInstances().getSobId() + "PayEndStatus", 1);
        APPConstants.isRealTimeSycData = false;//默认关闭实时同步数据
    }

    private void initViews() {
        initTopBar();
        initBottomBar();
        initStartupDialogs();
        // Registration comes last in initViews. A sticky ShowRedDotEvent is delivered straight
        // away on registering, and its handler looks up the top bar view.
        EventBus.getDefault().register(this);
    }

    private void initBottomBar() {
        // Four buttons swap fragments; the product button instead opens an activity, whose result
        // is handled in onActivityResult with request code 1.
        bottomBarView = (BetaMainBottomBarView) findViewById(R.id.bottom);

        bottomBarView.setMenuClickListener(new BetaMainBottomBarView.OnBottomButtonClickInterface() {

            @Override
            public void onSaleClick() {
                showSaleFragment();
            }

            @Override
            public void onProductClick() {
                openMerchandiseList();
            }

            @Override
            public void onBuyClick() {
                showBuyFragment();
            }

            @Override
            public void onStockClick() {
                showStockFragment();
            }

            @Override
            public void onFundsClick() {
                showFundsFragment();
            }
        });
    }

    private void initTopBar() {
        topBarView = (MainTopBarView) findViewById(R.id.top);
        topBarView.setSlideMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notice about the moved logout entry shows once per login name; the flag is
                // written only when its button is pressed, so until then every menu tap shows it
                // again.
                final SharedPreferences sp = getSharedPreferences(APPConstants.SP_USERLOGIN_URL, Context.MODE_PRIVATE);
                toggleSlidingMenu();
                if (!sp.getBoolean(UserLoginInfo.getInstances().getUserLoginName() + "IsShowAlert", false)) {
                    alert("“注销登录”搬家到【账户信息】菜单中啦，同时增加了切换账号的功能哦", "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sp.edit().putBoolean(UserLoginInfo.getInstances().getUserLoginName() + "IsShowAlert", true).apply();
                        }
                    });
                }
            }
        });
        // slidingMenu and menuroot are created here, and most other methods in this class read
        // menuroot, so this must run before them.
        slidingMenu = initMainSlidingMenu(R.layout.beta_main_sliding_menu, 0);
        menuroot = slidingMenu.getMenu();
        // This red dot is driven by the IsShowedRedDotSlideMenuSetting flag, which
        // handleActivityList sets and the setting entry's click clears.
        if (BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotSlideMenuSetting" + suffix, false)) {
            menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
        } else {
            menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
        }

        boolean isRedDotVisibility = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain" + suffix, false);
        topBarView.setRedDotVisibility(isRedDotVisibility);
        // Client pattern 1 hides the data-sync entry of the sliding menu.
        if (1 == BusiUtil.getClientPattern()) {
            menuroot.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
        }
        //侧滑菜单动态设置
        if (login_flag) {
            findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
            menuroot.findViewById(R.id.ll_change).setVisibility(View.INVISIBLE);
            menuroot.findViewById(R.id.quick_sign_btn).setVisibility(View.VISIBLE);
            menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.GONE);//隐藏广告板块
            if (BusiUtil.getProductType() == 2)
                ((ImageView) menuroot.findViewById(R.id.use_image)).setImageResource(R.drawable.begin_uses);

            findViewById(R.id.quick_sign_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout(false);
                }
            });
            if (BusiUtil.getProductType() == 2)
                ((TextView) menuroot.findViewById(R.id.tv_use)).setText("开始使用");
            if (BusiUtil.getProductType() != 2) {
                menuroot.findViewById(R.id.tv_change_role).setVisibility(View.VISIBLE);
                menuroot.findViewById(R.id.ll_update).setVisibility(View.GONE);
                menuroot.findViewById(R.id.tv_change_role).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the trade and role extras of the launching intent, each
                        // defaulting to 1 when absent.
                        SelectRoleActivity.launchActivityForChangeRole(BetaMainActivity.this,
                                getIntent().getIntExtra("SelectedTrade", 1), getIntent().getIntExtra("SelectedRole", 1), 1);
                    }
                });
            }
        }

        // Outside the real environment the home entry's label gets a test-environment suffix.
        if (!LogUtil.isReal()) {
            ((TextView)menuroot.findViewById(R.id.tv_home_txt)).setText("首页(测试环境)");
        }


        // Opening settings clears both the menu-setting and main red-dot flags, both in the views
        // and in preferences, before starting the settings action.
        menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotSlideMenuSetting" + suffix, false);
                topBarView.setRedDotVisibility(false);

                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain"+suffix, false);
                Intent intent = new Intent();
                intent.setAction(WiseActions.settingActivity_Action);
                baseContext.startActivity(intent);
            }
        });

        String displayName = UserLoginInfo.getInstances().getUserName();
        // Product type 1 shows the branch name in parentheses after the user name.
        if (1 == BusiUtil.getProductType()) {
            displayName += "(" + UserLoginInfo.getInstances().getBranchName() + ")";
        }
        ((TextView) menuroot.findViewById(R.id.sliding_username)).setText(displayName);
        //设置等级信息
        ((TextView) menuroot.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());
        ((TextView) menuroot.findViewById(R.id.tv_rank)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BetaMainActivity.this, IntegralRuleActivity.class);
                startActivity(intent);
            }
        });
        ((TextView) menuroot.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());
        offLineCountText = (TextView) menuroot.findViewById(R.id.data_num);
        TextView accountTypeText = (TextView) menuroot.findViewById(R.id.account_type);
        // Demo logins are labelled as a demo account. Paid users and product type 2 get no label;
        // every other user is labelled as a trial.
        if (UserLoginInfo.getInstances().getLoginFlag()) {
            //演示账号
            accountTypeText.setText("演示账户");
        } else {
            if (UserLoginInfo.getInstances().getIsPay() || BusiUtil.getProductType() == 2)
                accountTypeText.setVisibility(View.GONE);
            else
                accountTypeText.setText("试用");
        }

        if (!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
            findViewById(R.id.cur_sob).setVisibility(View.GONE);
            findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
        }

        // Both branches set the two sob views. After this, refreshCurSobText (via initCurSobView)
        // and the login_flag check below can still hide them again.
        if ((BusiUtil.getProductType() == 2 && LoginActivity.login_flag) || login_flag ) {
            findViewById(R.id.cur_sob).setVisibility(View.GONE);
            findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
        }
        initCurSobView();
        //如果是登录的就隐藏显示当前账套
        if (login_flag) {
            findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
            findViewById(R.id.cur_sob).setVisibility(View.GONE);
        }
        // The user header shares the base class's menuClickListener.
        menuroot.findViewById(R.id.ll_sliding_user).setOnClickListener(menuClickListener);
    }

    private void initCurSobView() {
        curSobText = (TextView) findViewById(R.id.cur_sob_value);
        refreshCurSobText();
        // Opens the sob settings with the shown text as curtimeStr, using request code 20.
        // onActivityResult applies the chosen name only when the result code is 25.
        menuroot.findViewById(R.id.cur_sob).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(WiseActions.SobSettingActivity_Action);
                intent.putExtra("curtimeStr", curSobText.getText().toString());
                startActivityForResult(intent, 20);
            }
        });
    }

    /**
     * With no curSob selected, the row is hidden unless OnceBalanceTime is set. In that case the
     * month after it is shown followed by the "so far" suffix. Example: a yyyy-MM value for
     * December is parsed, one month is added, and January of the next year is displayed. A parse
     * failure leaves the text unchanged but the views visible.
     */
    private void refreshCurSobText() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String onceBalanceStr = LoginActivity.OnceBalanceTime;
        if (StringUtil.isStringEmpty(MainWithFragmentsActivity.curSob)) {
            if (StringUtil.isStringEmpty(onceBalanceStr)) {
                findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
                findViewById(R.id.cur_sob).setVisibility(View.GONE);//账套为空则隐藏左侧菜单栏中的账套
            } else {
                findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
                findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
                try {
                    Date onceBalanceDate = sdf.parse(onceBalanceStr);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(onceBalanceDate);
                    calendar.add(Calendar.MONTH, 1);
                    String defaultCurSob = sdf.format(calendar.getTime());
                    curSobText.setText(defaultCurSob + "至今");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            curSobText.setText(MainWithFragmentsActivity.curSob);
        }
    }

    /**
     * Opening the menu clears the main red dot. It also marks the current ad as seen under the
     * userId_adId key, which the ACT_Home_Ad branch of handle() checks before raising the dot
     * again.
     */
    private void toggleSlidingMenu() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        } else {
            slidingMenu.showMenu();

            topBarView.setRedDotVisibility(false);
            BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain"+suffix, false);

            //记录广告相关状态
            if (StringUtil.isStringNotEmpty(adId)) {
                String key = UserLoginInfo.getInstances().getUserId() + "_" + adId;
                if (!BusiUtil.getSharedPreferencesValue(baseContext, key, false)) {
                    BusiUtil.setSharedPreferencesValue(baseContext, key, true);
                }
            }
        }
    }

    /**
     * 切换fragment
     */
    private void switchFragment(Fragment targetFragment){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if(currentFragment != null){
            transaction.hide(currentFragment);
        }
        if(!targetFragment.isAdded()){
            transaction.add(R.id.fragment, targetFragment);
        } else
            transaction.show(targetFragment);
        //更新当前的fragment
        currentFragment = (BetaMainBaseFragment) targetFragment;

        // commitAllowingStateLoss does not throw when the transaction is committed after the
        // activity's state was saved; fragment state is not saved here anyway, since
        // onSaveInstanceState skips super.
        transaction.commitAllowingStateLoss();
    }

    private void showSaleFragment() {
        if(saleFragment == null) saleFragment = new BetaMainSaleFragment();
        switchFragment(saleFragment);
    }

    private void showBuyFragment() {
        if(buyFragment == null) buyFragment = new BetaMainBuyFragment();
        switchFragment(buyFragment);
    }

    private void showFundsFragment() {
        if(fundsFragment == null) fundsFragment = new BetaMainFundsFragment();
        switchFragment(fundsFragment);
    }

    /**
     * Request code 1: the merchandise screen's result code is replayed as a bottom-bar button
     * click in onActivityResult, so that screen decides which tab is shown on return.
     */
    private void openMerchandiseList() {

        Intent intent = new Intent();
        intent.setClass(this, BetaMerchandiseListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 1);
    }

    private void showStockFragment() {
        if(stockFragment == null) stockFragment = new BetaMainStockFragment();
        switchFragment(stockFragment);
    }

    /**
     * Getters that let the tab fragments reach this activity's bars.
     */
    public MainTopBarView getTopBarView() {
        return topBarView;
    }

    public BetaMainBottomBarView getBottomBarView() {
        return bottomBarView;
    }

    /**
     * Only BusinessData replies whose success flag is true are handled, by matching the action
     * name. A JSONException in any branch is logged, and the rest of that branch is skipped.
     * super.handle is always called afterwards, for every object and outcome.
     */
    @Override
    public void handle(Object obj, MessageType messageType) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData busiData = (BusinessData) obj;
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    //处理积分签到
                    if (IntegralBusiness.ACT_PointCurrentMonthSignDaysList.equals(busiData.getActionName())) {
                        // Caches the month's sign-in days under CurrentMonthKey; initSignStatus
                        // then checks this cached list instead of querying again.
                        JSONObject o = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, CurrentMonthKey, o.getString("MonthSignDays"));
                        checkIsSign(o.getString("MonthSignDays"));
                    } else if (CommonBusiness.ACT_Query_IO_State.equals(busiData.getActionName())) {
                        // Routed to whichever tab is visible, so a reply that arrives after a tab
                        // switch goes to the new tab.
                        currentFragment.handleQueryIOStateOnSuccess(busiData);
                    } else if ("ACT_Config_Sn".equals(busiData.getActionName())) {
                        currentFragment.handleQuerySnOnSuccess(busiData);
                    } else if ("ACT_Main_QueryLastMoneyRecord".equals(busiData.getActionName())) {
                        currentFragment.handleQueryLastMoneyRecordOnSuccess(busiData);
                    } else if (CommonBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())) {
                        handleGetSOBStateOnSuccess(busiData);
                    } else if (SaleAndStorageBusiness.ACT_QueryIsHasGift.equals(busiData.getActionName())) {
                        // Gift replies always go to saleFragment, which onCreate creates before
                        // the gift query is sent.
                        saleFragment.handleQueryGiftOnSuccess(busiData);
                    } else if (SalePayBusiness.ACT_QueryFeedBackCount.equals(busiData.getActionName())) {
                        handleFeedBackCount(busiData);
                    } else if ("ACT_Main_QuerySaleForMain".equals(busiData.getActionName())) {
                        currentFragment.handleQuerySaleForMainOnSuccess(busiData);
                    } else if ("ACT_SysConfig_PriceDecimalDigits".equals(busiData.getActionName())) {
                        //是否启用小数点
                        handlePriceDecimalConfig(busiData);
                    } else if ("SystemConfig.GetActivityList".equals(busiData.getActionName())) {
                        handleActivityList(busiData);
                    } else if ("ACT_CheckShowOnlineOrder".equals(busiData.getActionName())){
                        handleShowOnlineOrder(busiData);
                    }
                    else if ("CheckVersionBusiness.GetMenuActivity".equals(busiData.getActionName())) {
                        // A menu activity payload is stored, and the invite entry is turned on.
                        // Its id plus suffix is compared with the stored InviteActivityId.
                        // Example: on the first reply nothing is stored, the two differ, and the
                        // invite and main red dots are switched on; a later reply with the same id
                        // leaves the dots as they are.
                        if (busiData.getData().has(BusinessData.PARAM_DATA)) {
                            JSONObject dataObj = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                            if (dataObj != null) {
                                //需要显示邀请有奖
                                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowActivitySlideMenu", true);
                                // If storing the payload fails, the invite entry is switched off
                                // but the red-dot check and menu refresh below still run.
                                boolean isSetOK = BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "ActivitySlideMenuData", dataObj.toString());
                                if (isSetOK) {
                                    String activityId = BusiUtil.getValue(dataObj, "ActivityId") + suffix;
                                    String sharedActivityId = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "InviteActivityId" + suffix);
                                    if (!activityId.equals(sharedActivityId)) {
                                        BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotSlideMenuInvite" + suffix, true);
                                        BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain"+suffix, true);
                                    }

                                    BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "InviteActivityId" + suffix, activityId);
                                } else {
                                    BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowActivitySlideMenu", false);
                                }

                                boolean isRedDotVisibility = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain" + suffix, false);
                                // This branch can only turn the main red dot on; clearing it is
                                // left to the menu and setting handlers.
                                if (isRedDotVisibility)
                                    topBarView.setRedDotVisibility(isRedDotVisibility);

                                showActivitySlideMenu();
                            } else {
                                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowActivitySlideMenu", false);
                            }

                        } else {
                            BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowActivitySlideMenu", false);
                        }
                    } else if (SalePayBusiness.ACT_GetPayEndDate.equals(busiData.getActionName())){
                        // The date and state are kept in fields for updateSyncStatus, and the
                        // state is cached per sob id for loadPreferences on the next launch.
                        if(busiData.getData().has("Data")){
                            JSONObject object = busiData.getData().getJSONObject("Data");
                            payEndDate = object.getString("PayEndDate");
                            payEndState = object.getInt("PayEndState");
                            BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, UserLoginInfo.getInstances().getSobId() + "PayEndStatus", payEndState);
                        }
                    } else if (CommonBusiness.ACT_AccountPeriod_QueryClientOverdue.equals(busiData.getActionName())) {
                        // 不做处理
                    } else if ("ACT_Home_Ad".equals(busiData.getActionName())){
                        // Stores the ad fields used by the menu. The red dot is raised unless
                        // toggleSlidingMenu has already marked this ad id as seen for the current
                        // user.
                        if (busiData.getData().has(BusinessData.PARAM_DATA)) {
                            JSONObject data = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                            if (data != null) {
                                adImageUrl = data.getString("ActivityMobileHomeImage");
                                adUrl = data.getString("ActivityMobileHomeUrl");
                                adId = data.getString("ActivityId");
                                adTitle = data.getString("ActivityTitle");
                                //最新广告标题
                                if (adTitle != null)
                                    menuroot.findViewById(R.id.tv_buy).setVisibility(View.VISIBLE);
                                ((TextView) menuroot.findViewById(R.id.tv_buy)).setText(adTitle);
                                String key = UserLoginInfo.getInstances().getUserId() + "_" + adId;
                                if (!BusiUtil.getSharedPreferencesValue(baseContext, key, false)) {
                                    topBarView.setRedDotVisibility(true);

                                }
                                showActivitySlideMenu();
                            }
                        }
                    }
                    else if (IntegralBusiness.ACT_PointSign.equals(busiData.getActionName())) {
                        // After a sign-in the button is disabled and the month list is queried
                        // again, so CurrentMonthKey is refreshed by the branch above; the raw
                        // reply is stored under SignKey.
                        JSONObject data = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        AndroidUtil.showToast("签到成功！积分+"+data.getString("LastDatePoints"));
                        btn_sign.setText("已签到");
                        btn_sign.setClickable(false);
                        integralBusiness.queryPointCurrentMonthSignDaysList();
                        BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, SignKey, data.toString());
                    }
                    else if ("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
                        LogUtil.w(TAG, "标签打印设置参数：" + busiData.getData().toString());
                        JSONObject data = busiData.getData().getJSONObject("Data");
                        String hasData = data.getString("HasData");
                        LogUtil.w(TAG, "HasData=" + hasData);
                        // HasData is compared as the string "true"; any other value, including a
                        // different case, resets the label settings to defaults.
                        if (hasData.equals("true")) {
                            //标记已存在标签设定
                            PreferenceUtils.putBoolean(suffix + "HAS_SETTING_LABEL_PRINT",true);
                            saveLabelPrintSettings(data.getJSONObject("SettingData"));
                            LogUtil.d(TAG, "saveLabelPrintSettingFromLine已执行");
                        } else {
                            PreferenceUtils.putBoolean(suffix + "HAS_SETTING_LABEL_PRINT",false);
                            resetLabelPrintSettings();
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "外层Json解析异常：" + e.toString());
        }

        super.handle(obj, messageType);
    }

    /**
     * A ShowOnlineOrder of 1 means true and any other integer means false. The login info is
     * written only when the value changes.
     */
    private void handleShowOnlineOrder(BusinessData busiData) throws JSONException {
        boolean showOnlineOrder = true;
        JSONObject data = busiData.getData().getJSONObject("Data");
        if (data.getInt("ShowOnlineOrder") == 1){
            showOnlineOrder = true;
        }else{
            showOnlineOrder = false;
        }

        if (UserLoginInfo.getInstances().getShowOnlineOrder() != showOnlineOrder)
            UserLoginInfo.getInstances().setShowOnlineOrder(showOnlineOrder);
    }

    /**
     * The reply holds a Data object wrapping a Data array, and only the first element's ActivityId
     * is compared. A new id raises the setting, main and app-recommend red dots; a repeated id
     * clears only the main dot. An empty array leaves every flag and view unchanged.
     */
    private void handleActivityList(BusinessData busiData) throws JSONException {
        JSONObject dataObj = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
        JSONArray ary = dataObj.getJSONArray("Data");
        //活动列表
        if (ary != null && ary.length() > 0) {
            String activityId = BusiUtil.getValue(ary.getJSONObject(0), "ActivityId") + suffix;
            String sharedActivityId = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "ActivityId" + suffix);
            if (!activityId.equals(sharedActivityId)) {
                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotSlideMenuSetting" + suffix, true);
                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain"+suffix, true);
                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotAppRecommend"+suffix, true);
            } else {
                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain"+suffix, false);
            }

            BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "ActivityId" + suffix, activityId);

            //判断是否显示主视图的红点提示
            boolean isRedDotVisibility = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotMain"+suffix, false);
            topBarView.setRedDotVisibility(isRedDotVisibility);
            if (BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotSlideMenuSetting" + suffix, false)) {
                menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
            } else {
                menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Money digits never go below 2. Example: a ConfigValue of 0 or 1 gives 2, and 4 gives 4.
     */
    private void handlePriceDecimalConfig(BusinessData busiData) throws JSONException {
        JSONObject object = busiData.getData().getJSONObject("Data");
        int decimalDigits = object.getInt("ConfigValue");
        if (decimalDigits >= 2) {
            MoneyDecimalDigits = decimalDigits;
        } else {
            MoneyDecimalDigits = 2;
        }
    }

    /**
     * Compares the new feedback count with the count stored under "0"+suffix. Example: stored 3
     * and reply 5 turns noShowRedIcon false (show the red icon), then 5 and the flag are written
     * back. When the stored flag key is absent and the count has not grown, the static flag keeps
     * its current value.
     */
    private void handleFeedBackCount(BusinessData busiData) throws JSONException {
        JSONObject dataObj = busiData.getData().getJSONObject("Data");
        FeedCount = StringUtil.StringToInt(dataObj.getString("Count"));
        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);

        //原来的工单数
        int oldCount = 0;
        if (sp.contains("0" + suffix))
            oldCount = sp.getInt("0" + suffix, 0);
        //是否显示红点
        if (sp.contains("IsShowedRedDotHelp" + suffix))
            MainWithFragmentsActivity.noShowRedIcon = sp.getBoolean("IsShowedRedDotHelp" + suffix, true);
        //有新的工单
        if (FeedCount > oldCount)
            MainWithFragmentsActivity.noShowRedIcon = false;
        //重新置值
        sp.edit().putInt("0" + suffix, FeedCount).apply();
        sp.edit().putBoolean("IsShowedRedDotHelp" + suffix, MainWithFragmentsActivity.noShowRedIcon).apply();
    }

    //显示邀请有奖侧滑菜单
    public void showActivitySlideMenu() {
        try {
            if (BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "IsShowActivitySlideMenu", false)) {
                menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
                String str = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "ActivitySlideMenuData");
                JSONObject data = new JSONObject(str);
                ((TextView) menuroot.findViewById(R.id.main_sliding_menu_invite_texttitle)).setText(BusiUtil.getValue(data, "ActivityTitle"));

                if (BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "IsShowedRedDotSlideMenuInvite" + suffix, false)) {
                    menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
                } else {
                    menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
                }
            } else {
                menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
            }
            // The ad area is only ever made visible here; hiding it is left to initTopBar for
            // login_flag users.
            if (StringUtil.isStringNotEmpty(adImageUrl)) {
                menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);//广告板块
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries when the static flag is set or the app is in online pattern. The flag is cleared
     * after the try, so a JSONException still clears it and the query is not retried.
     */
    public void queryLastMoneyRecord() {
        if (MainWithFragmentsActivity.needQueryLastMoneyRecord || BusiUtil.isOnlinePattern()) {
            try {
                saleAndStorageBusiness.getLastMoneyRecord("");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MainWithFragmentsActivity.needQueryLastMoneyRecord = false;
        }
    }

    /**
     * Re-sends the home summary query; the reply goes through handle() to the visible fragment.
     */
    public void querySaleForMain() {
        try {
            saleAndStorageBusiness.querySaleForMain();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 首页相关dialog
     */
    private void initStartupDialogs(){
        //判断是否是第一次进入app
        checkFirstLoginGuide();
        //弹出提示框，告诉用户本次结存的错误信息
        showBalanceErrorDialog();
        //toast提示当前处于什么模式
        showOnlineModeToast();
    }

    /**
     * 结存错误弹框
     */
    private void showBalanceErrorDialog() {
        // Skipped for login_flag users. The per-contact flag defaults to "1", so with no stored
        // value the dialog can show. Each of the three failure BalanceState values shows its own
        // message and stores "0", so it is not shown again. Any other state stores "1".
        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
        //初始化选中状态
        balanceErrorFlag = sp.getString("isShowBalanceErrorMessage"+UserLoginInfo.getInstances().getContactId(), "1");
        balanceDialog = new BackBalanceDialog(BetaMainActivity.this);

        if(!login_flag){
            if (StringUtil.isStringEmpty(balanceErrorFlag) || balanceErrorFlag.equals("1")) {
                if (UpdateDBActivity.BalanceState.equals("4")) {
                    balanceDialog.show();
                    balanceDialog.setContent("友情提示", "很抱歉，您的结存申请失败了，原因如下：\n系统发生了未知错误，您可以尝试再次结存", "2");
                    balanceErrorFlag = "0";
                } else if (UpdateDBActivity.BalanceState.equals("5")) {
                    balanceDialog.show();
                    balanceDialog.setContent("友情提示", "很抱歉，您的结存申请失败了，原因如下：\n您的账号已到期，请先续费！", "2");
                    balanceErrorFlag = "0";
                } else if (UpdateDBActivity.BalanceState.equals("6")) {
                    balanceErrorFlag = "0";
                    balanceDialog.show();
                    balanceDialog.setContent("友情提示", "很抱歉，您的结存申请失败了，原因如下：\n您所提交的结存期间存在未处理完成的 待出库单/待入库单/借出单/借入单/未支付销售单", "2");
                } else {
                    balanceErrorFlag = "1";
                    balanceDialog.dismiss();
                }
                sp.edit().putString("isShowBalanceErrorMessage" + UserLoginInfo.getInstances().getContactId(), balanceErrorFlag).apply();
                balanceDialog.setBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balanceDialog.dismiss();
                    }
                });
            }
        }

    }

    /**
     * Shows the current pattern once, only when isFirstShow is set and login_flag is not; the
     * per-user pattern key defaults to online.
     */
    private void showOnlineModeToast() {
        if(isFirstShow && !login_flag){
            if(BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true))
                AndroidUtil.showToastMessage(BetaMainActivity.this,"当前为在线模式",Toast.LENGTH_LONG);
            else
                AndroidUtil.showToastMessage(BetaMainActivity.this,"当前为兼容模式",Toast.LENGTH_LONG);
        }
    }

    /**
     * 检查是否第一次登录app
     */
    private void checkFirstLoginGuide() {
        // The stored count plus one. Example: nothing stored gives 1, and the welcome dialog
        // stores 1 once dismissed. The next launch gives 2, which shows the new-function guide and
        // stores 2. After that the value stays at 3, so only setImmersion runs. If the app closes
        // before the dialog is dismissed, the count stays 0 and the dialog returns.
        int loginCount = BusiUtil.getSharedPreferencesValue(this,UserLoginInfo.getInstances().getUserId()+"LoginTime",0) + 1;
        if(loginCount == 1){
            showNewComeDialog(loginCount);
        }else {
            setImmersion();
            if(loginCount == 2){
                showNewFunction();
                BusiUtil.setSharedPreferencesValue(this,UserLoginInfo.getInstances().getUserId()+"LoginTime",loginCount);
            }
        }
    }

    /**
     * 显示初次打开的引导页
     */
    private void showNewComeDialog(final int loginCount) {
        // The dialog cannot be cancelled by back or outside touches. Each of its three buttons
        // closes it and stores the count, and the confirm button also opens the beta help screen.
        View view = getLayoutInflater().inflate(R.layout.beta_new_come_dialog,null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this,UserLoginInfo.getInstances().getUserId()+"LoginTime", loginCount);
            }
        };

        view.findViewById(R.id.tv_no_navigation).setOnClickListener(onClickListener);

        view.findViewById(R.id.close_btn).setOnClickListener(onClickListener);

        view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(BetaMainActivity.this, BetaHelpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                BusiUtil.setSharedPreferencesValue(BetaMainActivity.this,UserLoginInfo.getInstances().getUserId()+"LoginTime", loginCount);
            }
        });
        dialog.show();
    }

    /**
     * Shakes are ignored while the sliding menu is open.
     */
    public void shakeAction(){
        if(!slidingMenu.isMenuShowing()){
            Intent intent = new Intent();
            intent.setClass(baseContext, HelpPageActivity.class);
             intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Main_HomePage);
            startActivity(intent);
        }
    }


    public void handleGetSOBStateOnSuccess(BusinessData data)
            throws JSONException {
        // A value of -1 falls back to the sob state saved in the login info. Any nonzero result
        // removes the quick menu item from quick_menu_list if one is attached, and the final value
        // is saved back.
        state = data.getData().getInt(BusinessData.PARAM_DATA);

        if (state == -1) {
            state = UserLoginInfo.getInstances().getLoginSobState();
        }
        if (state != 0) {
            if (quickMenuItemView != null)
                ((LinearLayout) findViewById(R.id.quick_menu_list)).removeView(quickMenuItemView);
        }
        UserLoginInfo.getInstances().setLoginSobState(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from the merchandise screen; its result code selects the bottom button
        // to press, and the sob text is refreshed when HasChangedSob is set.
        if (requestCode == 1) {
            bottomBarView.performClickBottomButton(resultCode);
            if (data != null && data.getBooleanExtra("HasChangedSob", false))
                refreshCurSobText();
        }
        // Result 25 for request 20 comes from the sob settings: the chosen BalName becomes the
        // shown text and the static curSob read by refreshCurSobText.
        if (resultCode == 25 && requestCode == 20) {
            curSobText.setText(data.getStringExtra("BalName"));
            MainWithFragmentsActivity.curSob = data.getStringExtra("BalName");
            AndroidUtil.showToast("已切换账套至: " + data.getStringExtra("BalName"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     *重新设置标题栏
     */
    @Override
    public void setTopView() {
        super.setTopView();
        // Lets the visible fragment redraw its own title area after the base class resets it;
        // currentFragment must already be set.
        currentFragment.initTop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;

        // Back closes an open sliding menu and consumes the key. Otherwise it goes to
        // handleBackPress and false is returned; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
                flag = true;
            }else{
                handleBackPress();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Exiting takes two presses within 2000 ms. The first press sets isExitPending, and
     * exitHandler clears it after the delay. A second press while pending marks the session logged
     * out, clears the database, moves to the home screen, finishes every activity in activityList
     * and ends the process.
     */
    private void handleBackPress() {
        if (!isExitPending) {
            isExitPending = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            isLogin = false;
            saveContent("false", "hasLogin");
            DBHelper.clearDB();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
            for(int i=0;i<activityList.size();i++){
                (activityList.get(i)).finish();
            }
            System.exit(0);
        }
    }

    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExitPending = false;
        }
    };

    /**
     * True only between the first back press and the exitHandler message 2000 ms later.
     */
    private boolean isExitPending;

    @Override
    protected  void initMenuClickListener(){

        // Every menu entry, including the sign button, shares the base class's menuClickListener.
        // btn_sign is assigned only here, so earlier code must not rely on it.
        View menuLayout = slidingMenu.getMenu();

        menuLayout.findViewById(R.id.main_sliding_menu_home).setOnClickListener(menuClickListener);//首页
        menuLayout.findViewById(R.id.main_sliding_menu_waring).setOnClickListener(menuClickListener);//温馨提示
        menuLayout.findViewById(R.id.main_sliding_menu_base_data).setOnClickListener(menuClickListener);//基础数据
        menuLayout.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(menuClickListener);//设置
        menuLayout.findViewById(R.id.main_sliding_menu_invite).setOnClickListener(menuClickListener);//邀请有奖
        menuLayout.findViewById(R.id.main_sliding_menu_sys).setOnClickListener(menuClickListener);//数据同步
        menuLayout.findViewById(R.id.main_sliding_menu_service).setOnClickListener(menuClickListener);//服务支持
        menuLayout.findViewById(R.id.main_sliding_menu_account).setOnClickListener(menuClickListener);//账户信息
        menuLayout.findViewById(R.id.ll_change_online_state).setOnClickListener(menuClickListener);//切换在线模式
        menuLayout.findViewById(R.id.iv_ad_area).setOnClickListener(menuClickListener);//首页活动广告
        menuLayout.findViewById(R.id.main_sliding_menu_pyg).setOnClickListener(menuClickListener);
        btn_sign = (TextView) menuLayout.findViewById(R.id.tv_sign);//签到按钮
        btn_sign.setOnClickListener(menuClickListener);

    }

    /**
     * 初试时查询签到状态
     */
    @Override
    public void initSignStatus() {
        // Uses the cached month list when present and otherwise queries it; the reply then reaches
        // checkIsSign through handle(). Any exception is only logged.
        try {
            if (BusiUtil.sharedPreferencesContainsKey(this,
                    CurrentMonthKey)) {

                checkIsSign(BusiUtil.
                        getSharedPreferencesValue(
                                BetaMainActivity.this,
                                CurrentMonthKey));
            } else {
                integralBusiness.queryPointCurrentMonthSignDaysList();
            }

        }catch (Exception e) {
            LogUtil.e(TAG,e.toString());
        }
    }


    /**
     * 检查是否签到
     */
    @Override
    protected boolean checkIsSign(String dateStr) {
        // dateStr is a comma list of day-of-month numbers. Example: "1,3,15" with today being day
        // 15 matches the third entry, returns true and disables the sign button. Empty entries are
        // skipped, and only the day number is compared, not the month.
        boolean hasSign = false;
        if (StringUtil.isStringNotEmpty(dateStr)) {
            String[] dates = dateStr.split(",");
            for (int i = 0; i < dates.length; i++) {
                if (StringUtil.isStringNotEmpty(dates[i])) {
                    LogUtil.w(TAG,"DateUtil.getNowDay():"+DateUtil.getNowDay()+"StringUtil.StringToInt(dates[i]):"+StringUtil.StringToInt(dates[i]));
                    if (DateUtil.getNowDay() == StringUtil.StringToInt(dates[i])) {
                        hasSign = true;
                        if (null != btn_sign){
                            btn_sign.setText("已签到");
                            btn_sign.setClickable(false);
                        }
                        break;
                    }
                }
            }

        }
        return hasSign;
    }

    /**
     * Badge bands: 0 or less hides it, 1 to 9 uses the single-digit background, 10 to 99 the wider
     * one, and 100 or more shows "99+". Example: 150 shows "99+". It also refreshes the last-sync
     * time and re-queries the sob state.
     */
    private void refreshOffLineCount() {
        int count = DBHelper.getOffLineDataCountExLogs();
        offLineCountText.setText(count+ "");
        if (count <= 0) {
            offLineCountText.setVisibility(View.GONE);
        } else if (count > 0 && count < 10) {
            offLineCountText.setVisibility(View.VISIBLE);
            offLineCountText.setBackgroundResource(R.drawable.one_num_bg);
        } else if (count >= 10 && count < 100) {
            offLineCountText.setVisibility(View.VISIBLE);
            offLineCountText.setBackgroundResource(R.drawable.more_num_bg);
        } else {
            offLineCountText.setVisibility(View.VISIBLE);
            offLineCountText.setBackgroundResource(R.drawable.more_num_bg);
            offLineCountText.setText("99+");
        }
        ((TextView)menuroot.findViewById(R.id.success_time)).setText(AndroidUtil.getUpdateDBTime());
        querySOBState();
    }

    /**
     * 更新同步状态
     */
    private void updateSyncStatus() {
        handlePatternIcon();
        // While an upload runs, the flag field is set, so the offline count is refreshed exactly
        // once, on the first tick after the upload ends.
        if(APPConstants.isUpLoadingOffLineData){ //同步未完成
            topBarView.setSysDataView(true);
            menuroot.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.VISIBLE);
            flag = true;
        }else{
            topBarView.setSysDataView(false);
            menuroot.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.GONE);
            if(flag){ //同步完成
                flag = false;
                refreshOffLineCount();
            }
            // The near-expiry alert key includes today's date, so it shows at most once per sob
            // per day. The expired alert key has no date, so it shows once per sob.
            // isShowPayEndTip further limits either alert to one per activity instance.
            if(2 == payEndState){ //移动支付即将到期提示
                if(!isShowPayEndTip){
                    boolean isShown = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "PayEndDate" + UserLoginInfo.getInstances().getSobId()+ DateUtil.format(new Date()), false);
                    if(!isShown){
                        BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "PayEndDate" + UserLoginInfo.getInstances().getSobId()+ DateUtil.format(new Date()), true);
                        isShowPayEndTip = true;
                        alert("移动支付到期时间为：" + payEndDate + " 。请在到期之前到网页端缴费，以免影响移动支付功能的使用。");
                    }
                }
            }else if(3 == payEndState){
                boolean isShown = BusiUtil.getSharedPreferencesValue(BetaMainActivity.this, "PayEndDate"+UserLoginInfo.getInstances().getSobId(), false);
                if(!isShown){
                    if(!isShowPayEndTip){
                        BusiUtil.setSharedPreferencesValue(BetaMainActivity.this, "PayEndDate"+UserLoginInfo.getInstances().getSobId(), true);
                        isShowPayEndTip = true;
                        alert("您的移动支付功能已经到期，不能继续使用。在网页端续费后才能重新使用该功能。");
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // On return to this screen, immersion mode and the sign button are re-applied; with a
        // cached month list no new query is sent.
        setImmersion();
        initSignStatus();
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        setCompareIcon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the status timer so no further ticks are posted to this destroyed activity; the
        // EventBus unregister pairs with the register in initViews.
        statusTimer.cancel();
        EventBus.getDefault().unregister(BetaMainActivity.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)// 在ui线程执行
    public void signCallBack(SignEvent signEvent) {
        // A "sign" tag re-checks the button against the event's day list. The sign_success payload
        // only changes the label and leaves the button clickable.
        if (signEvent.getTag().equals("sign")) {
            try {
                checkIsSign(signEvent.getSignData());
            }catch (Exception e) {
                LogUtil.e(TAG,e.toString());
            }
        }
        if ("sign_success".equals(signEvent.getSignData())) {
            if(null != btn_sign)
                btn_sign.setText("已签到");
        }
    }

    /**
     * Being sticky, an event posted before this activity registered is still delivered at
     * registration. Only red-dot events whose tag mentions PrecautionActivity light the right-hand
     * dot.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)// 在ui线程执行
    public void onEvent(ShowRedDotEvent event) {

        // 判断事件类型以及是否对应PrecautionActivity
        if (event.getEventType().equals(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT) && event.getEventTag().contains("PrecautionActivity")) {
            MainTopBarView MTBview = (MainTopBarView) findViewById(R.id.top);
            MTBview.setRedDotRightVisibility(true);
        }
    }

    public void checkShowOnlineOrder(){
        // A new SettingBusiness bound to this activity sends a fresh request on each call.
        SettingBusiness settingBusiness = new SettingBusiness(this);
        settingBusiness.checkShowOnlineOrder();
    }

    /**
     * 保存标签打印设置到缓存中
     */
    private void saveLabelPrintSettings(JSONObject object){

        // All seven fields are read before anything is written, so a missing field throws
        // JSONException and nothing is stored; the exception is logged.
        try {
            int widthType = object.getInt("WidthType");//缓存纸张宽度
            int printFirst = object.getInt("Field1");//优先打印的类型
            int printCounte = object.getInt("Field3");//打印份数
            int isPrintName = object.getInt("Field4");//是否打印名称
            int isPrintForm = object.getInt("Field5");//是否打印规格
            int isPrintAttr = object.getInt("Field6");//是否打印属性值
            int isPrintSalePrice = object.getInt("Field7");//是否打印零售价

            // A copy count of 0 or less keeps the previous LABEL_COUNT_SETTING, while
            // LABEL_COUNT_SETTING_TYPE is always overwritten. Example: Field3 = 0 stores type 0
            // but keeps the old count.
            if (printCounte > 0)
                PreferenceUtils.putInt(suffix + "LABEL_COUNT_SETTING", printCounte);
            PreferenceUtils.putInt(suffix + "LABEL_COUNT_SETTING_TYPE", printCounte);
            PreferenceUtils.putInt(suffix + "WidthType", widthType);
            PreferenceUtils.putInt(suffix + "LABEL_PRINT_FIRST", printFirst);
            PreferenceUtils.putInt(suffix + "isPrintName", isPrintName);
            PreferenceUtils.putInt(suffix + "isPrintForm", isPrintForm);
            PreferenceUtils.putInt(suffix + "isPrintAttr", isPrintAttr);
            PreferenceUtils.putInt(suffix + "isPrintSalePrice", isPrintSalePrice);

            LogUtil.i(TAG, "缓存的数据:printCount:--->打印份数:" + printCounte);
            LogUtil.i(TAG, "缓存的数据:widthType:--->缓存纸张宽度:" + widthType);
            LogUtil.i(TAG, "缓存的数据:printFirst:--->优先打印的类型:" + printFirst);
            LogUtil.i(TAG, "缓存的数据:isPrintName:--->是否打印名称:" + isPrintName);
            LogUtil.i(TAG, "缓存的数据:isPrintForm:--->是否打印规格：:" + isPrintForm);
            LogUtil.i(TAG, "缓存的数据:isPrintAttr:--->是否打印属性：:" + isPrintAttr);
            LogUtil.i(TAG, "缓存的数据:isPrintSalePrice:--->是否打印零售价:" + isPrintSalePrice);

        }catch (Exception e) {
            LogUtil.e(TAG, "saveLabelPrintSettingFromLine()异常：" + e.toString());
        }
    }

    private void resetLabelPrintSettings() {
        // Used when the server reports no label settings, so the stored values fall back to this
        // fixed set.
        PreferenceUtils.putInt(suffix + "LABEL_COUNT_SETTING", 0);
        PreferenceUtils.putInt(suffix + "LABEL_COUNT_SETTING_TYPE", 0);
        PreferenceUtils.putInt(suffix + "WidthType", 2);
        PreferenceUtils.putInt(suffix + "LABEL_PRINT_FIRST", 1);
        PreferenceUtils.putInt(suffix + "isPrintName", 1);
        PreferenceUtils.putInt(suffix + "isPrintForm", 1);
        PreferenceUtils.putInt(suffix + "isPrintAttr", 1);
        PreferenceUtils.putInt(suffix + "isPrintSalePrice", 1);
    }

    @Override
    protected void onChangeToOnlineMode() {
        // The visible fragment reacts to the mode change before the base class does; the offline
        // switch below follows the same order.
        currentFragment.onChangeToOnlineMode();
        super.onChangeToOnlineMode();
    }

    @Override
    protected void onChangeToOfflineMode() {
        currentFragment.onChangeToOfflineMode();
        super.onChangeToOfflineMode();
    }
}
