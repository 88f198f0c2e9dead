/*
 * Drives the order app's system settings screen. onCreate calls initView, which shows or hides
 * rows by admin status, product type, online mode, demo login, edit rights and print permissions,
 * wires each row's click handling, and starts business queries whose replies come back through
 * handle and on to getSOBState or actionResult. Server-side toggles send the inverse of the
 * current value and flip their icon and flag only when the reply arrives. Local toggles flip at
 * once and are saved in SharedPreferences. Clearing the cache deletes the local database files,
 * restarts syncing through UpDateDataIntentService, and polls with a Timer that posts to
 * messageHandler until syncing ends or the network is lost.
 */
package com.obbedor.wise.seller.order.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.LocalUserInfo;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.FirstNoticeActivity;
import com.obbedor.wise.seller.activity.setting.ModPasswordActivity;
import com.obbedor.wise.seller.activity.setting.ShareActivity;
import com.obbedor.wise.seller.activity.setting.UploadAllFileToOssForDebugActivity;
import com.obbedor.wise.seller.business.CheckVersionBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.setting.onlinestore.OnlineStoreSettingActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows registered with setOnClickListener(this) in initView are routed through the switch in
 * onClick. Other rows get their own anonymous listeners.
 */
public class OrderSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in initView and then used by the toggle listeners and by onRestart, so those paths
     * rely on onCreate having run first.
     */
    SettingBusiness settingBusiness = null;
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    String tag = "OrderSettingActivity";

    Button firstButton = null;
    Button secondButton = null;

    /**
     * Preference keys. The picture keys here and at PARAM_IsHideListProductPicture are stored with
     * suffix appended. PARAM_AppUpdateSet is read and written without a suffix.
     */
    public static String PARAM_IsJustWifiLoadPicture = "IsJustWifiLoadPicture";
    public static String PARAM_AppUpdateSet = "AppUpdateSet";
    public static String PARAM_IsHideListProductPicture = "IsHideListProductPicture";

    /**
     * Set from the SystemConfig.IsRoot reply in actionResult, just before querySOBState is called.
     */
    private boolean isRoot = false;
    private LinearLayout printLayout = null;
    private ImageView justWifiStateImage = null; //仅限Wifi状态图
    private LinearLayout acceptNotificationLayout = null;
    private ImageView quickPrintImage = null; //快速打印状态图
    private ImageView hideProductPictureImage = null;

    /**
     * Shared by clearCache, messageHandler, onKeyDown and cleanProgressBartimerAndTask. The timer
     * and task are nulled after cancel because a cancelled java.util.Timer or TimerTask cannot be
     * scheduled again, so clearCache has to build fresh ones.
     */
    private ProgressDialog progressDialog = null;
    private LinearLayout balanceLayout = null;
    Timer progressTimer;
    TimerTask progressTimerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up every row with
        // findViewById.
        this.setContentView(R.layout.activity_order_setting);
        setImmersion();
        activityContext = this;
        initView();
    }

    /**
     * Built with the no-argument Handler constructor while the activity is created, so it runs on
     * the main thread. This lets the background Timer thread in clearCache hand dialog and UI work
     * back to the UI safely.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The timer task posts 1 when no offline upload is running and the network is up. The
            // progress dialog is dismissed and polling stops.
            if (msg.what == 1) {
                cleanProgressBartimerAndTask();
            } else if (msg.what == 2) {
                cleanProgressBartimerAndTask();
                new CheckNetTask()
                        .execute("");
                baseAct
                        .alert("您当前处于离线状态，需要重新登录账号进行同步更新数据。",
                                "温馨提示", "重新登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        // 清除脏数据标志，数据表不清除
                                        AndroidUtil.saveOverrideDB(false);
                                        AndroidUtil.saveUpdateDBTime("");
                                        // loginNames is the comma-joined list built in clearCache,
                                        // so this dialog clears the saved login info of the users
                                        // found there.
                                        baseAct
                                                .clearLoginUsersInfo(loginNames);
                                        baseAct
                                                .clearLoginSharedPreferences_URLInfo(UserLoginInfo
                                                        .getInstances()
                                                        .getUserLoginName());
                                        baseAct.logout(true);
                                    }

                                }, true);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Visibility rules run in order, and later ones override earlier ones. Example for the balance
     * row: an admin in online mode with product type 51 is hidden at the type-51 check, and the
     * re-show condition further down is false for type 51, so the row stays hidden.
     */
    private void initView() {
        // Non-admins lose the negative-inventory row, the serial-number row, their divider lines
        // and the balance entry.
        if (!UserLoginInfo.getInstances().getIsAdmin()) {
            findViewById(R.id.llState).setVisibility(View.GONE);
            findViewById(R.id.first_lien).setVisibility(View.GONE);
            findViewById(R.id.llSn).setVisibility(View.GONE);
            findViewById(R.id.second_line).setVisibility(View.GONE);
            findViewById(R.id.balance).setVisibility(View.GONE);
        }
        if (!BusiUtil.getSharedPreferencesValue(baseContext, APPConstants.IsOnlinePatternKey, true))
            findViewById(R.id.balance).setVisibility(View.GONE);
        // login_flag is the demo-account flag: the cache, password and logout paths below refuse
        // demo accounts with that message.
        if (BusiUtil.getProductType() == 2 && LoginActivity.login_flag)
            findViewById(R.id.balance).setVisibility(View.GONE);

        if (BusiUtil.getProductType() == 51)//网店版本，暂不开放余额功能
            findViewById(R.id.balance).setVisibility(View.GONE);

        findViewById(R.id.weibo_ll).setOnClickListener(this);
        findViewById(R.id.qq_ll).setOnClickListener(this);

        // The quick-print row needs print permission on the sale menu or the sale-order menu. The
        // help tip gets its listener only when one of them is granted.
        if (!BusiUtil.getPermByMenuId(BaseActivity.saleMenuId, BusiUtil.PERM_PRINT)
                && !BusiUtil.getPermByMenuId(BaseActivity.saleOrderMenuId, BusiUtil.PERM_PRINT)) {
            findViewById(R.id.ll_quick_print).setVisibility(View.GONE);
            findViewById(R.id.ll_quick_print_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_quick_print_tip).setOnClickListener(this);
        }

        //预览版本无法编辑数据，所以隐藏打印功能，余额功能
        if (!LoginActivity.IsCanEditData) {
            findViewById(R.id.ll_quick_print).setVisibility(View.GONE);
            findViewById(R.id.ll_quick_print_line).setVisibility(View.GONE);
            findViewById(R.id.balance).setVisibility(View.GONE);
            findViewById(R.id.sob).setVisibility(View.GONE);
        } else {
            if (BusiUtil.getPermByMenuId(BaseActivity.saleMenuId, BusiUtil.PERM_PRINT)
                    || BusiUtil.getPermByMenuId(BaseActivity.saleOrderMenuId, BusiUtil.PERM_PRINT)) {
                findViewById(R.id.ll_quick_print).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_quick_print_line).setVisibility(View.VISIBLE);
            }
            // This is the negation of each hiding rule above (admin, online pattern, not type 2
            // while in demo, not type 51), so it re-shows the balance row only in cases those
            // rules would have left visible.
            if (BusiUtil.getProductType() != 51 && UserLoginInfo.getInstances().getIsAdmin()
                    && BusiUtil.getSharedPreferencesValue(baseContext, APPConstants.IsOnlinePatternKey, true)
                    && (!LoginActivity.login_flag || BusiUtil.getProductType() != 2))
                findViewById(R.id.balance).setVisibility(View.VISIBLE);

            findViewById(R.id.sob).setVisibility(View.VISIBLE);
        }

        settingBusiness = new SettingBusiness(this);
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        TitleBarView titleBarView = (TitleBarView) this.findViewById(R.id.titleBar);

        printLayout = (LinearLayout) findViewById(R.id.print);
        balanceLayout = (LinearLayout) findViewById(R.id.balance);

        // Print permission on any document menu shows the print entry: sale or sale return, buy or
        // buy return, receive or pay, or out, in or transfer.
        if (BusiUtil.getPermByMenuId(BaseActivity.saleMenuId, BusiUtil.PERM_PRINT)
                || BusiUtil.getPermByMenuId(BaseActivity.saleReturnMenuId, BusiUtil.PERM_PRINT))//销售、销售退货
            printLayout.setVisibility(View.VISIBLE);
        else if (BusiUtil.getPermByMenuId(BaseActivity.buyMenuId, BusiUtil.PERM_PRINT)
                || BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_PRINT))//采购、采购退货
            printLayout.setVisibility(View.VISIBLE);
        else if (BusiUtil.getPermByMenuId(BaseActivity.receiveMenuId, BusiUtil.PERM_PRINT)
                || BusiUtil.getPermByMenuId(BaseActivity.payMenuId, BusiUtil.PERM_PRINT))//收款、付款
            printLayout.setVisibility(View.VISIBLE);
        else if (BusiUtil.getPermByMenuId(BaseActivity.outMenuId, BusiUtil.PERM_PRINT)
                || BusiUtil.getPermByMenuId(BaseActivity.inMenuId, BusiUtil.PERM_PRINT)
                || BusiUtil.getPermByMenuId(BaseActivity.transferMenuId, BusiUtil.PERM_PRINT))
            printLayout.setVisibility(View.VISIBLE);
        else
            printLayout.setVisibility(View.GONE);
        //打印模板设置权限，如果没有添加打印的权限，则不显示打印入口
        if (!BusiUtil.getPermByMenuId(BaseActivity.PrintSetMenuId, BusiUtil.PERM_SET)) {
            // Also requires the print-template setting permission, so the entry appears only when
            // both checks pass.
            printLayout.setVisibility(View.GONE);
        }

        justWifiStateImage = (ImageView) findViewById(R.id.just_wifi_state_img);

        quickPrintImage = (ImageView) findViewById(R.id.quick_print);
        quickPrintImage.setOnClickListener(this);
        // The icon starts from the cached login flag. It changes again only through the
        // SystemConfig.SetSysConfig reply in actionResult.
        if (UserLoginInfo.getInstances().getIsOpenQuickPrint())
            quickPrintImage.setImageResource(R.drawable.able);
        else
            quickPrintImage.setImageResource(R.drawable.unable);

        acceptNotificationLayout = (LinearLayout) findViewById(R.id.accept_notification_ll);
        acceptNotificationLayout.setOnClickListener(this);

        hideProductPictureImage = (ImageView) findViewById(R.id.hide_list_product_picture);

        justWifiStateImage.setOnClickListener(this);
        hideProductPictureImage.setOnClickListener(this);

        printLayout.setOnClickListener(this);
        balanceLayout.setOnClickListener(this);
        titleBarView.setTitle("系统设置");

        titleBarView.setBtnLeftOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }

        });

        // Replies to these calls arrive through handle. The IsRoot reply chains into
        // querySOBState, and the real-time IO reply sets IsOpenIO. A JSONException from any call
        // skips the calls after it in this block.
        try {
            settingBusiness.querySysConfig(UserLoginInfo.getInstances()
                    .getContactId());//查询系统设置值
            settingBusiness.querySysConfigValue("IsAllowOfflineIO");
            settingBusiness.queryIsRoot();
            new SaleAndStorageBusiness(this)
                    .queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These icons are set only when the matching reply reaches actionResult. Until then they
        // show the layout's default image.
        stateImage = (ImageView) findViewById(R.id.State_img);
        snStateImage = (ImageView) findViewById(R.id.sn_state_img);

        stateImage.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                int value;
                // This sends the inverse of the current value. The local flag and the icon only
                // flip when the SystemConfig.SaveSysConfig reply arrives in actionResult, so a
                // failed save leaves them unchanged.
                if (1 == negativeInventoryState) {
                    value = 0;
                } else {
                    value = 1;
                }
                try {
                    settingBusiness.SaveSysConfig(UserLoginInfo.getInstances()
                            .getContactId(), value + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Works like the negative-inventory toggle. Example: with snConfigState 1 it sends "0",
        // and only the SystemConfig.SaveSysConfigSn reply switches the icon to unable and the flag
        // to 0.
        snStateImage.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                int value;
                if (1 == snConfigState) {
                    value = 0;
                } else {
                    value = 1;
                }
                try {
                    settingBusiness.SaveSysConfigSn(UserLoginInfo.getInstances()
                            .getContactId(), value + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // A separate local instance runs the serial-number query. Its reply, like the others,
        // comes back through handle.
        SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        try {
            saleAndStorageBusiness.querySnIsOpen();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout cleanCache = (LinearLayout) findViewById(R.id.clean_cache);
        cleanCache.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                // Demo accounts get a toast instead. Everyone else must confirm in the dialog
                // before clearCache runs.
                if (!LoginActivity.login_flag) {
                    alert("    当您同步数据存在问题时，可以尝试此操作。清空本地缓存会导致本地尚未上传的数据丢失，请谨慎操作。清空数据缓存后，系统会在联网状态或重新登录后自行同步更新数据。",
                            "确认清空", "确认清空", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    clearCache();
                                }
                            }, false);
                } else {
                    AndroidUtil
                            .showToastMessage(OrderSettingActivity.this, "当前为演示帐号，不能清空数据", Toast.LENGTH_LONG);
                }
            }
        });

        cleanCache.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent it = new Intent(OrderSettingActivity.this, UploadAllFileToOssForDebugActivity.class);
                startActivity(it);
                // Returning true consumes the long press, so the normal click, and with it the
                // clear-cache dialog, is not delivered when the finger lifts.
                return true;
            }
        });


        // Password change is likewise refused for the demo account.
        LinearLayout modPassword = (LinearLayout) findViewById(R.id.mod_password);
        modPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                if (!LoginActivity.login_flag) {
                    Intent intent = new Intent();
                    intent.setClass(OrderSettingActivity.this,
                            ModPasswordActivity.class);
                    startActivity(intent);
                } else {
                    AndroidUtil.showToastMessage(OrderSettingActivity.this, "当前为演示帐号，不能修改密码",
                            Toast.LENGTH_LONG);
                }
            }
        });

        LinearLayout visitour = (LinearLayout) findViewById(R.id.vistour);
        visitour.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                // Opens an external page with ACTION_VIEW. Product type 51 gets a different
                // address from all other types.
                if (BusiUtil.getProductType() == 51) {//网店版
                    visitTourUri = Uri
                            .parse("http://store-site.example");
                } else {
                    visitTourUri = Uri.parse("http://desktop-site.example");
                }
                intent.setData(visitTourUri);
                startActivity(intent);
            }
        });

        View notice = this.findViewById(R.id.notice);
        notice.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                Intent intent = new Intent();
                intent.setClass(OrderSettingActivity.this, FirstNoticeActivity.class);
                startActivity(intent);
            }

        });

        LinearLayout resetDb = (LinearLayout) findViewById(R.id.reset_db);
        resetDb.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Only the confirm button resets. The cancel listener does nothing beyond the
                // click hook, so the dialog simply closes.
                confirm("数据重置之前请先手动同步数据(避免离线数据丢失)，数据重置不会影响您在云端的数据，" +
                        "重置后需要登陆重新同步数据。确认重置数据？", "重置", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        resetDatabase();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                    }
                });
            }
        });

        // The key defaults to true, so the red dot shows until the recommend row is first tapped.
        // After that the false value is stored for this suffix.
        if (BusiUtil.getSharedPreferencesValue(this, PARAM_Is_Need_Show_Red_Dot_App_Recommend + BaseActivity.suffix, true)) {
            findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
        }
        LinearLayout recommendApp = (LinearLayout) findViewById(R.id.recommend_app);
        recommendApp.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
                BusiUtil.setSharedPreferencesValue(OrderSettingActivity.this, PARAM_Is_Need_Show_Red_Dot_App_Recommend + BaseActivity.suffix, false);
                Intent intent = new Intent();
                intent.setAction(WiseActions.RecommendApp_Action);
                startActivity(intent);
            }

        });

        LinearLayout updateVersion = (LinearLayout) findViewById(R.id.update_version);
        updateVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                CheckVersionBusiness business = new CheckVersionBusiness(OrderSettingActivity.this);
                try {
                    // Sends the app id and the installed version name. A successful reply reaches
                    // actionResult as CheckVersionBusiness.GetMobileVersion and is passed to
                    // updateAppVersion.
                    business.GetMobileVersion(BusiUtil.getAppId(), AndroidUtil.getAppVersionName(OrderSettingActivity.this), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                logout(false);
            }
        });

        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, BaseActivity.MODE_PRIVATE);
        // A missing key yields true, the same default that getBoolean would give.
        if (sp.contains(PARAM_IsJustWifiLoadPicture + BaseActivity.suffix)) {
            isJustWifi = sp.getBoolean(PARAM_IsJustWifiLoadPicture + BaseActivity.suffix, true);
        } else {
            isJustWifi = true;
        }

        // true shows automatic install of updates and false shows prompt-before-install.
        // onActivityResult rewrites the label and the value after the chooser screen returns.
        boolean appUpdateSet = BusiUtil.getSharedPreferencesValue(this, PARAM_AppUpdateSet, true);
        TextView appUpdateSetResult = (TextView) findViewById(R.id.app_update_set_result);
        if (appUpdateSet) {
            appUpdateSetResult.setText("自动安装更新");
        } else {
            appUpdateSetResult.setText("提示安装更新");
        }

        findViewById(R.id.app_update_set).setOnClickListener(this);

        suffixForPush = LocalUserInfo.getInstances().getId();
        try {
            // The push suffix is the MD5 of the local user id. If hashing throws, the raw id stays
            // as the suffix.
            suffixForPush = MD5.md5(suffixForPush);//使用id产生的MD5值作为推送后缀
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isJustWifi) {
            justWifiStateImage.setImageResource(R.drawable.able);
        } else {
            justWifiStateImage.setImageResource(R.drawable.unable);
        }

        // isHidePicture and isOpenedShakeHelp are read here as they stand on entry. This class
        // changes them only through the toggles in onClick.
        if (isHidePicture) {
            hideProductPictureImage.setImageResource(R.drawable.able);
        } else {
            hideProductPictureImage.setImageResource(R.drawable.unable);
        }

        // The same balance condition as in the edit-rights branch, written as nested checks, so
        // both places give the same visibility.
        if (UserLoginInfo.getInstances().getIsAdmin() && BusiUtil.getSharedPreferencesValue(baseContext, APPConstants.IsOnlinePatternKey, true)) {
            if (LoginActivity.IsCanEditData) {//预览版本不允许查看余额信息
                if (!LoginActivity.login_flag || BusiUtil.getProductType() != 2) {
                    if (BusiUtil.getProductType() != 51)//网店版不允许查看余额信息
                        findViewById(R.id.balance).setVisibility(View.VISIBLE);
                }
            }
        }

        ImageView iv_shark_help = (ImageView) findViewById(R.id.iv_shark_help);
        iv_shark_help.setOnClickListener(this);
        iv_shark_help.setImageResource(isOpenedShakeHelp ? R.drawable.able : R.drawable.unable);

        // Only admins of product type 51 see the online-store row. onClick also blocks it outside
        // online pattern.
        if (BusiUtil.getProductType() == 51 && UserLoginInfo.getInstances().getIsAdmin()) {
            findViewById(R.id.ll_set_online_store).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_set_online_store).setOnClickListener(this);
        }
        findViewById(R.id.ll_system_setting).setOnClickListener(this);
    }

    /**
     * Refused while an offline upload is in progress. Success requires the database file to exist
     * and be deleted. If it is absent, the failure toast shows even though clearDB has already
     * run. Unlike clearCache, the journal file is left alone here.
     */
    private void resetDatabase() {
        if (!APPConstants.isUpLoadingOffLineData) {
            DBHelper.clearDB();

            String dbFilePath = DBHelper.getDbFilePath();
            File file = new File(dbFilePath);

            boolean rtn = false;
            if (file.exists() && file.isFile()) {
                rtn = file.delete();
            }

            if (rtn) {
                alert("数据重置成功，请重新登录。", new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // 清除脏数据标志，数据表不清除
                        AndroidUtil.saveOverrideDB(false);
                        AndroidUtil.saveUpdateDBTime("");
                        logout(false);
                    }
                });
            } else {
                AndroidUtil.showToastMessage(this, "重置数据失败", Toast.LENGTH_LONG);
            }
        } else {
            AndroidUtil.showToastMessage(this, "正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
        }
    }

    static int defaultFlag = 0;

    /**
     * Can be called any number of times: each part is null-checked, and the timer and task are set
     * to null so the next clearCache builds new ones.
     */
    public void cleanProgressBartimerAndTask() {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
    }

    /**
     * Order matters. Login names are read from the still-open database before the files are
     * deleted, because the relogin path needs them. Success requires deleting both the database
     * file and its journal file. Example: if the main file is deleted but no journal file exists,
     * rtnJournal stays false and the failure toast is shown.
     */
    private void clearCache() {
        if (!APPConstants.isUpLoadingOffLineData) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Created lazily, so a cached timer or task from an earlier call is reused unless
            // cleanProgressBartimerAndTask has nulled it.
            if (progressTimer == null)
                progressTimer = new Timer();// 滚动条计时器
            if (progressTimerTask == null) {
                progressTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        if (!APPConstants.isUpLoadingOffLineData && checkNetworkState()) {
                            msg.what = 1;
                            messageHandler
                                    .sendMessage(msg);
                        } else if (!checkNetworkState() && !APPConstants.isUpLoadingOffLineData) {// 网络异常
                            msg.what = 2;
                            messageHandler
                                    .sendMessage(msg);
                        }
                    }
                };
            }
            DBHelper.clearDB();

            String dbFilePath = DBHelper.getDbFilePath();
            File file = new File(dbFilePath);

            //数据清空之前，把这个sob所有的loginName拿到
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            loginNames = "";
            // The query text is built by joining contactId and sobId directly into the string.
            String sql = "select UserLoginName from CP_Sys_User "
                    + "where ContactId = '" + contactId
                    + "' and SOBId='" + sobId + "'";
            try {
                JSONArray arr = DBHelper.queryJSONArray(sql, null);
                // Example: rows a, b and c give "a,b,c", and the last row gets no trailing comma.
                // A null or empty result leaves loginNames as "".
                if (arr != null && arr.length() > 0) {
                    int arrLen = arr.length();
                    for (int i = 0; i < arrLen; i++) {
                        JSONObject data = arr.getJSONObject(i);
                        if (i != arrLen - 1) {
                            loginNames += data.getString("UserLoginName") + ",";
                        } else {
                            loginNames += data.getString("UserLoginName");
                        }
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            markDiscountTypeSaved();

            boolean rtn = false;
            if (file.exists() && file.isFile()) {
                rtn = file.delete();
            }

            File journalFile = new File(dbFilePath + "-journal");
            boolean rtnJournal = false;
            if (journalFile.exists() && journalFile.isFile()) {
                rtnJournal = journalFile.delete();
            }

            if (rtn && rtnJournal) {
                AndroidUtil.showToastMessage(this, "数据已清空", Toast.LENGTH_LONG);
                // Online branch: the database is reinitialised, the offline flag and sync progress
                // are reset, and the sync service starts. The dialog from this four-argument
                // ProgressDialog.show is not cancelable, so only the handler, onKeyDown or
                // onDestroy closes it.
                if (true == checkNetworkState()) {
                    DBHelper.initDB();
                    progressDialog = ProgressDialog.show(this,
                            "请稍等...", "正在同步数据，请勿关闭软件...",
                            true);
                    DBHelper.hasOffLineData = true;
                    BaseActivity.synProgress = 0;
                    Intent intent = new Intent(
                            baseContext,
                            UpDateDataIntentService.class);
                    baseContext.startService(intent);// 启动同步更新数据服务
                    if (progressTimer != null)
                        progressTimer.schedule(progressTimerTask, 2000,
                                1000);
                } else {
                    // Offline branch: polling is stopped and a relogin alert is sent, carrying the
                    // collected login names.
                    cleanProgressBartimerAndTask();
                    sendMessageToActivity(loginNames,
                            MessageType.ReLoginAlert);
                }
            } else {
                // When either delete fails, the dialog and the timer are cleared, so no polling is
                // left running.
                AndroidUtil.showToastMessage(this, "清空缓存失败",
                        Toast.LENGTH_LONG);
                if (progressDialog != null)
                    progressDialog.dismiss();
                cleanProgressBartimerAndTask();
            }
        } else {
            AndroidUtil.showToastMessage(this, "正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
        }
    }

    /**
     * 清空数据缓存时，已保存的商品折扣类型标志也重新置为已保存
     */
    private void markDiscountTypeSaved() {
        // Rewrites the flag only when the key already exists, so a user who never stored it keeps
        // no entry. commit writes synchronously before the files are deleted.
        SharedPreferences config = getSharedPreferences(APPConstants.SharedPreferences_URL, BaseActivity.MODE_PRIVATE);
        if (config.contains("discounttypesavekey" + suffix)) {
            config.edit().putBoolean("discounttypesavekey" + suffix, true).commit();
        }
    }

    /**
     * Filled by clearCache and read by the relogin dialog in messageHandler.
     */
    public String loginNames = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the dialog is dismissed here. The progress timer keeps running until a message 1 or
        // 2, or onDestroy, cancels it.
        if (keyCode == KeyEvent.KEYCODE_BACK && progressDialog != null) {
            progressDialog.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    private Uri visitTourUri;
    public static final int NONE = 0;
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final int PICPASSWORDSTATE = 5;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    Context activityContext;
    /**
     * 1 means negative inventory is allowed, shown with the able icon. It is written by
     * updateNegativeInventoryState and by the SaveSysConfig reply, and read by the stateImage
     * click.
     */
    private int negativeInventoryState;
    private ImageView stateImage;

    /**
     * Same role for the serial-number setting. It is written by updateSnState and by the
     * SaveSysConfigSn reply.
     */
    private int snConfigState;
    private ImageView snStateImage;

    private Bitmap cachedBitmap = null;

    public static final String PARAM_Is_Need_Show_Red_Dot_App_Recommend = "IsShowedRedDotAppRecommend";

    /**
     * Only BusinessData is handled. A failed reply shows its RP_Message in a dialog, and a
     * JSONException, such as a missing success field, is printed and dropped.
     */
    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // The SOB state reply is routed on its own. Every other action goes to
                    // actionResult.
                    if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())) {
                        getSOBState(busiData);
                    } else {
                        actionResult(busiData);
                    }
                } else {
                    sendMessageToActivity(busiData.getData().getString(
                            BusinessData.RP_Message),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the Data integer of the SOB state reply in the inherited state field.
     */
    public void getSOBState(BusinessData data) throws JSONException {
        state = data.getData().getInt(BusinessData.PARAM_DATA);
    }

    /**
     * Dispatches on the action name string. Names that match no branch are ignored.
     */
    public void actionResult(BusinessData data) throws JSONException {
        if ("SystemConfig.SysConfig".equals(data.getActionName())) {// 查询配置值
            JSONObject config = data.getData().getJSONObject("Data");
            String configCode = config.getString("ConfigCode");
            if ("IsAllowNegativeInventory".equals(configCode)) {// 允许负库存配置值
                int value = config.getInt("ConfigValue");
                updateNegativeInventoryState(value);
            }
        } else if ("SystemConfig.SetSysConfig".equals(data.getActionName())) {// 设置配置值
            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                UserLoginInfo.getInstances().setIsOpenQuickPrint(false);
                quickPrintImage.setImageResource(R.drawable.unable);
            } else {
                UserLoginInfo.getInstances().setIsOpenQuickPrint(true);
                quickPrintImage.setImageResource(R.drawable.able);
            }
        } else if ("ACT_RealTime_IO".equals(data.getActionName())) {
            // Scans every entry. The last entry coded IsOpenIO wins, and an empty array leaves
            // IsOpenIO unchanged.
            JSONArray configs = data.getData().getJSONArray("Data");
            if (configs.length() > 0) {
                int len = configs.length();
                for (int i = 0; i < len; i++) {
                    JSONObject config = configs.getJSONObject(i);
                    if (config.getString("ConfigCode").equals("IsOpenIO")) {
                        IsOpenIO = config.getInt("ConfigValue");
                    }
                }
            }

        } else if ("CheckVersionBusiness.GetMobileVersion".equals(data
                .getActionName())) {//发现新版本
            JSONObject versionData = data.getData().getJSONObject("Data");
            baseAct.updateAppVersion(versionData, false);
        } else if ("SystemConfig.IsRoot".equals(data.getActionName())) {
            JSONObject rootData = data.getData().getJSONObject("Data");
            this.isRoot = rootData.getBoolean("IsRoot");
            querySOBState();
        } else if ("SystemConfig.updateuserPush".equals(data.getActionName())) {
            // 无需处理
        } else if ("ACT_Config_Sn".equals(data.getActionName())) {
            // Applies the server's current serial-number setting to the icon and the flag.
            JSONObject stateConfig = data.getData().getJSONObject("Data");
            updateSnState(stateConfig.getInt("ConfigValue"));
        } else if ("SystemConfig.SaveSysConfig".equals(data.getActionName())) {
            if (1 == negativeInventoryState) {
                stateImage.setImageResource(R.drawable.unable);
                negativeInventoryState = 0;
            } else {
                stateImage.setImageResource(R.drawable.able);
                negativeInventoryState = 1;
            }
        } else if ("SystemConfig.SaveSysConfigSn".equals(data.getActionName())) {
            if (1 == snConfigState) {
                snStateImage.setImageResource(R.drawable.unable);
                snConfigState = 0;
            } else {
                snStateImage.setImageResource(R.drawable.able);
                snConfigState = 1;
            }
        }
    }

    /**
     * 更新"负库存"状态
     *
     * @param state
     */
    private void updateNegativeInventoryState(int state) {
        if (1 == state) {
            stateImage.setImageResource(R.drawable.able);
        } else {
            stateImage.setImageResource(R.drawable.unable);
        }
        negativeInventoryState = state;
    }

    /**
     * Same rule for the serial-number flag: only 1 shows the able icon, and the raw value is kept.
     */
    private void updateSnState(int state) {
        if (1 == state) {
            snStateImage.setImageResource(R.drawable.able);
        } else {
            snStateImage.setImageResource(R.drawable.unable);
        }
        snConfigState = state;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //更改APP更新方式；
        if (requestCode == 30 && resultCode == 30) {
            boolean isAuto = data.getBooleanExtra("IsAuto", true);
            TextView appUpdateSetResult = (TextView) findViewById(R.id.app_update_set_result);
            if (isAuto) {
                appUpdateSetResult.setText("自动安装更新");
            } else {
                appUpdateSetResult.setText("提示安装更新");
            }
            BusiUtil.setSharedPreferencesValue(this, PARAM_AppUpdateSet, isAuto);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 返回时重新查询系统设置和序列号配置
     */
    @Override
    public void onRestart() {
        try {
            settingBusiness.querySysConfig(UserLoginInfo.getInstances()
                    .getContactId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        try {
            saleAndStorageBusiness.querySnIsOpen();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        // Stops the timer so its thread no longer posts to messageHandler once the activity is
        // gone.
        cleanProgressBartimerAndTask();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.weibo_ll:
                Intent intentWeibo = new Intent(this, ShareActivity.class);
                intentWeibo.putExtra("WEIBOTYPE", "sina");
                startActivity(intentWeibo);
                break;
            case R.id.qq_ll:
                Intent intentQQ = new Intent(OrderSettingActivity.this, ShareActivity.class);
                intentQQ.putExtra("WEIBOTYPE", "qzone");
                startActivity(intentQQ);
                break;
            // Stored under "OpenSharkHelp" plus the lower-cased user id rather than suffix, and
            // written with apply, which is asynchronous.
            case R.id.iv_shark_help:
                SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, BaseActivity.MODE_PRIVATE);
                ImageView iv_shark_help = (ImageView) findViewById(R.id.iv_shark_help);
                if (isOpenedShakeHelp) {
                    iv_shark_help.setImageResource(R.drawable.unable);
                    isOpenedShakeHelp = false;
                    sp.edit().putBoolean("OpenSharkHelp" + UserLoginInfo.getInstances().getUserId().toLowerCase(), isOpenedShakeHelp).apply();
                } else {
                    iv_shark_help.setImageResource(R.drawable.able);
                    isOpenedShakeHelp = true;
                    sp.edit().putBoolean("OpenSharkHelp" + UserLoginInfo.getInstances().getUserId().toLowerCase(), isOpenedShakeHelp).apply();
                }
                break;
            // Written with commit under the same suffixed key that initView reads.
            case R.id.just_wifi_state_img:
                SharedPreferences sp1 = getSharedPreferences(APPConstants.SharedPreferences_URL, BaseActivity.MODE_PRIVATE);
                if (isJustWifi) {
                    justWifiStateImage.setImageResource(R.drawable.unable);
                    isJustWifi = false;
                    sp1.edit().putBoolean(PARAM_IsJustWifiLoadPicture + suffix, isJustWifi).commit();
                } else {
                    justWifiStateImage.setImageResource(R.drawable.able);
                    isJustWifi = true;
                    sp1.edit().putBoolean(PARAM_IsJustWifiLoadPicture + suffix, isJustWifi).commit();
                }

                break;
            case R.id.accept_notification_ll:
                Intent intent2 = new Intent();
                intent2.setAction(WiseActions.AcceptPush_Action);
                startActivity(intent2);
                break;
            // Passes the current setting to the chooser screen. Its answer comes back in
            // onActivityResult under code 30.
            case R.id.app_update_set:
                boolean isAuto1 = BusiUtil.getSharedPreferencesValue(this, PARAM_AppUpdateSet, true);
                Intent intent1 = new Intent();
                intent1.putExtra("IsAuto", isAuto1);
                intent1.setAction(WiseActions.AppUpdateWay_Action);
                startActivityForResult(intent1, 30);

                break;
            // Flips at once and is saved under the suffixed hide-picture key.
            case R.id.hide_list_product_picture:
                SharedPreferences sp2 = getSharedPreferences(APPConstants.SharedPreferences_URL, BaseActivity.MODE_PRIVATE);

                if (isHidePicture) {
                    hideProductPictureImage.setImageResource(R.drawable.unable);
                    isHidePicture = false;
                    sp2.edit().putBoolean(PARAM_IsHideListProductPicture + suffix, isHidePicture).commit();
                } else {
                    hideProductPictureImage.setImageResource(R.drawable.able);
                    isHidePicture = true;
                    sp2.edit().putBoolean(PARAM_IsHideListProductPicture + suffix, isHidePicture).commit();
                }
                break;

            case R.id.balance:
                Intent intent = new Intent();
                intent.setAction(WiseActions.BalanceActivity_Action);
                startActivity(intent);
                break;
            case R.id.print:
                Intent print = new Intent();
                print.setAction(WiseActions.PrintSelectListView_Action);
                startActivity(print);

                break;
            case R.id.ll_quick_print_tip:
                // Product type 2 gets a message that mentions only sales documents. The other
                // types also mention sales orders, or online store orders for type 51.
                if (2 == BusiUtil.getProductType())
                    alert("勾选后,在销售单开单或者详情页面触发打印时,将不再进行打印预览,直接触发打印.");
                else
                    alert("勾选后,在销售单/" + (BusiUtil.getProductType() == 51 ? "网店订单" : "销售订单") + "开单或者详情页面触发打印时,将不再进行打印预览,直接触发打印.");
                break;
            case R.id.quick_print:
                // The value sent is the inverse of the current flag, e.g. "0" when quick print is
                // on. The flag and icon flip in actionResult on any successful
                // SystemConfig.SetSysConfig reply, and this is the only setSysConfig call in this
                // class.
                String value = UserLoginInfo.getInstances().getIsOpenQuickPrint() ? "0" : "1";
                try {
                    settingBusiness.setSysConfig("IsQuickPrintForMobile", value, "快速打印-移动端");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_set_online_store:
                // Outside online pattern the click shows a toast and returns before opening the
                // screen.
                if (!BusiUtil.isOnlinePattern()) {
                    AndroidUtil.showToastMessage(this, "兼容模式不支持该操作", Toast.LENGTH_SHORT);
                    return;
                }
                openOnlineStoreSetting();
                break;
            case R.id.ll_system_setting:
                startActivity(new Intent(this, OrderSystemSettingActivity.class));
                break;
            default:
                break;
        }
    }

    private void openOnlineStoreSetting() {
        startActivity(new Intent(this, OnlineStoreSettingActivity.class));
    }
}
