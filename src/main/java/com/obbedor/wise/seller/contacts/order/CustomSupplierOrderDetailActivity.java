/*
 * Drives one screen that adds, edits, shows or approves a trading-partner record, with a flag
 * switching the labels between customer and supplier. onCreate calls readIntentData, which fixes
 * the mode from the intent extras and then calls initViews, which binds the widgets and calls
 * setupModeUI to choose titles, save buttons and pageMode. Business calls are asynchronous: their
 * replies come back through handle, which routes on the action name to setDetail,
 * parseAccountData, setBillNoByType and the account-period steps, and detailData is the shared
 * hand-off between them. Saving runs saveService, which validates and may check the login name
 * remotely before calling saveCustom, with isSubmitting blocking a second submit until handle
 * clears it. The account-period block keeps two AccountPeriod snapshots that take turns filling
 * the same widgets.
 */
package com.obbedor.wise.seller.contacts.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ObservableScrollView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListSelectOperaterActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.contacts.ContactsSelectListActivity;
import com.obbedor.wise.seller.order.goods.CustomLevelSelect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户、供应商的新增、编辑、详情及审核页面
 */
public class CustomSupplierOrderDetailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Business helpers are created in readIntentData around baseAct; their answers arrive later
     * through handle, not as return values.
     */
    CustomBusiness customBusiness = null;
    CommonBusiness commonBusiness = null;
    SupplierBusiness supplierBusiness = null;//供应商business
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    /**
     * True only when an id came in the intent outside the approval flow; setDetail, onClick and
     * loadAccountSection all read it to lock the form or skip editing work.
     */
    boolean isDetailMode = false;//用于区分查看详情
    private String logTag = "CustomDetailActivity";
    /**
     * Menu ids passed to BusiUtil.getPermByMenuId for the view, add/edit, delete, stop and
     * opening-balance permission checks.
     */
    private String customMenuId = "120101";//客户菜单id
    private String supplierMenuId = "120102";//供应商菜单id
    /**
     * An empty value means a new record and sends setupModeUI to its add branch. The link toggle
     * clears it, and setDetail can replace it with a linked record's id, so it decides which
     * record saveCustom writes.
     */
    private String clientId = "";//客户id，供应商id
    /**
     * Compared against "1", which blocks stopping in onSaveStopClick, and "2", which hides the
     * edit button and the login row.
     */
    private String temporaryFlag = "0";//临时客户标记
    private DropDownView linkCustomSelect = null;
    /**
     * Filled by the link picker (request 222) or by setDetail when the reply carries IsExist.
     * saveService refuses to save while linkFlag is "1" and this is still empty.
     */
    private String relatedClientId = "";
    private String relatedClientName = "";
    private boolean isReloading = false;
    private String pendingText = "";
    private String clientName = "";
    /**
     * Parsed from the Ext1 field in setDetail.
     */
    private int creditQuota = 0;
    private boolean isCustomMode = true;
    private LinearLayout contactGroup = null;
    private LinearLayout comContactGroup = null;
    private String classId = "";
    private String className = "";
    /**
     * Starting level shown before any detail arrives; setDetail maps ranks "0" to "3" to names and
     * resets any other rank to "0".
     */
    private String customLevelId = "0";
    private String customLevelName = "普通客户";
    private TextView defaultLabel = null;
    /**
     * String flag "1" or "0". Stopping a record always forces it back to "0", both in onClick and
     * again just before saving.
     */
    private String defaultOption = "0";
    private ImageView defaultImg = null;
    private ImageView examineImg = null;//启用审核
    private ImageView linkOldImg = null;//是否有关联客户
    /**
     * saveService runs its full validation whenever this is not "0". Outside approval it is set to
     * the empty string, which also passes that test; the approval toggle in onClick moves it
     * between "1" and "0".
     */
    private String examineFlag = "1"; //等于1时为审核状态，其它为非审核状态
    /**
     * Mirrors whether the linked-record picker is visible; "1" makes a linked id mandatory at save
     * time.
     */
    private String linkFlag = "0";//是否有关联客户 0 没有 其他有
    /**
     * Integer stop flag, 1 meaning stopped. It is sent to saveCustom as is and gates the sale and
     * receive/pay shortcuts.
     */
    private int stopFlag = 0;
    private ImageView stopImg = null;
    private TextView shareLabel = null;
    /**
     * Sharing flag "0" or "1". setupModeUI resets it to "0", and the share-config reply or the
     * loaded detail can turn it back on.
     */
    private String sharedFlag = "0";
    private ImageView shareImg = null;
    private LinearLayout deleteContactsBtn = null;
    private FormEditText nameEdit = null;//单位名称
    private FormEditText codeEdit = null;//往来单位编码
    private DropDownView classSelect = null;//往来分类
    private DropDownView customLevelSelect = null;//客户级别
    private FormEditText initAmtEdit = null;//期初欠款（余额）
    private FormEditText comTelEdit = null;//单位电话
    private FormEditText linkNameEdit = null;//联系人
    private FormEditText telEdit = null;//联系电话
    private FormEditText faxEdit = null;//传真
    private FormEditText emailEdit = null;//邮箱
    private FormEditText zipCodeEdit = null;//邮编
    private FormEditText qqEdit = null;//QQ
    private FormEditText wxEdit = null;//微信
    private FormEditText addressEdit = null;//地址
    private FormRemarkEditText remarkEdit = null;//备注
    private DropDownView businessSelect = null;//业务员
    private FormEditText loginNameEdit = null;//登录账号
    private FormEditText passwordEdit = null;//登录密码
    private FormEditText wxAccountEdit = null;//微信昵称
    private LinearLayout openLinkLayout = null;//从电话本导入
    private DropDownView relatedSelect = null;//关联的供应商或客户
    private boolean isFirstLoad = true;
    /**
     * Set before saveCustom is sent and cleared in handle on either result, so a second tap while
     * a save is in flight only shows a toast.
     */
    private boolean isSubmitting = false;
    /**
     * Account-period state: hasAccountPeriod and isGeneralAccount follow the two switches,
     * isAccountLoaded records that parseAccountData has run, and isGlobalApEnabled holds the
     * server-wide switch from the global state query.
     */
    private boolean hasAccountPeriod = false;//账期管理开关
    private boolean isGeneralAccount = true;//是否是普通账期
    private boolean isAccountLoaded = false;//账期详情是否已加载
    private boolean isGlobalApEnabled = false;//账期管理全局开关
    /**
     * Original related id and name captured by setDetail and passed to the related picker as
     * OldId/OldName, so that picker can tell which link was already there.
     */
    private String oldRelatedId = "";//记录原关联的客户或者供应商ID
    private String oldRelatedName = "";//记录原关联的客户或供应商名称
    private int pageMode = 1;//当前页面模式 1为新增，2为修改，3为查看详情，4为审核
    /**
     * Receives the shake events posted by the sensor listener set up in onCreate. Message 10 opens
     * the help page unless the shared BaseActivity flag says one is already open, so repeated
     * shakes do not stack help screens.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10: // 摇一摇打开帮助页
                    if (!BaseActivity.IsOpenHelpPage){
                        shakeAction();
                    }
                    break;
            }
        }

    };
    /**
     * Passed unchanged as TotalAmt when opening the receive/pay screen.
     */
    private String totalAmount = "";//收付款时，带入此值
    /**
     * Read from the IsAdd extra, defaulting to true. False means the screen was opened to approve
     * a pending record, which sets pageMode 4, changes the back-key behaviour and changes the save
     * toast.
     */
    private boolean isAddMode = true;//是否是新增模式，如果是审核页面跳转过来则为false
    private boolean isLinkedOld = false;//是否关联已有客户
    private String loginUserName = "";
    private String busiUserName = "";
    private String orderPlusUserId = "";
    private String clientLink = "";
    /**
     * Salesman flags from the intent and the detail reply; a value of "1" makes setDetail show no
     * salesman, or show a stopped one only in detail mode.
     */
    private String busiUserDeleted = "0";//业务员是否被删除
    private String busiUserStatus = "0";//业务员是否停用
    private boolean isFromSelectCustom = false;//是否是选择通讯录界面过来的
    private String clientRank = "";//客户等级
    /**
     * Captured when the activity is built and used as the upper bound in checkStartDate and in its
     * error message.
     */
    private Date currentDate = new Date();
    TitleBarView titleBar;
    private String relatedId = "";
    private String relatedName = "";
    private String contactName = "";
    private String contactPhone = "";
    private String displayClientName = "";
    /**
     * Server permission from CanEditInit; when false, setDetail locks the opening-balance field in
     * edit mode.
     */
    private boolean canEditInit = true; //权限：是否可以修改期初欠款
    /**
     * Holds the last detail reply. setDetail and parseAccountData both read it, so handle stores
     * it before calling them, and the edit entry points reuse it without querying again.
     */
    private BusinessData detailData = null; //查询详情Business,方法共享，所以放在这里
    private ObservableScrollView scrollView;
    /**
     * Together with maxScrollY and isTouchReleased, this detects a finger lifted at the bottom, so
     * the next downward drag can expand the "more" section.
     */
    private boolean isScrolledBottom = false;//是否滑动到底部
    private int maxScrollY = 0;//滑动过程中的最大滑动值
    private boolean isTouchReleased = false;//Event.ACTION_UP在OnScrollChanged后执行，因此要有一个标识
    /**
     * Kept from the detail reply only when non-empty and sent back unchanged by saveCustom.
     */
    private String unionId = "";
    private String externalUserId = "";
    /**
     * Projection for the contact-picker cursor: index 0 is read as the display name and index 1 as
     * the number in onActivityResult, so the order must not change.
     */
    private static final String[] contactColumns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    };
    /**
     * Intent-supplied fallbacks that setDetail uses when the server returns an empty login
     * password, nickname or salesman id.
     */
    private String userPassword;
    private String nickName;
    private String busiUserId;
    //账期管理 Begin
    private DropDownView accountManageSwitch;
    /**
     * Account widgets are looked up again in bindAccountViews after each setContentView, because
     * the old references would point to views that are no longer shown.
     */
    private DropDownView generalAccountSwitch;
    private Button addPeriodBtn;
    private Button minusPeriodBtn;
    private EditText periodEdit;
    private DropDownView startDayView;
    private DropDownView settleDayView;
    private FormEditText creditLimitEdit;
    private LinearLayout accountTipLayout;
    private LinearLayout accountLayout;
    private LinearLayout accountManageLayout;
    private Date settleStartDate;
    private Date settleEndDate;
    /**
     * Two snapshots share the same widgets: generalPeriod holds server-supplied read-only values,
     * customPeriod holds user-editable ones, and applyPeriod copies whichever is active into the
     * fields.
     */
    AccountPeriod generalPeriod = new CustomSupplierOrderDetailActivity.AccountPeriod();
    CustomSupplierOrderDetailActivity.AccountPeriod customPeriod = new CustomSupplierOrderDetailActivity.AccountPeriod();
    //账期管理 End

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shake listener is built before the layout so it is ready when onResume registers it;
        // readIntentData then drives all remaining setup.
        super.onCreate(savedInstanceState);
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
        setContentView(R.layout.activity_order_custom_detail);
        readIntentData();
    }

    /**
     * Reads the launch extras, decides between detail and add/edit mode, builds fresh business
     * helpers and calls initViews. The back button and back key call it again from edit mode, so
     * it is also the way back to the read-only view.
     */
    private void readIntentData() {
        isCustomMode = true;//默认是客户模式
        isAddMode = getIntent().getBooleanExtra("IsAdd", true);
        if (getIntent().hasExtra("userLoginName"))
            loginUserName = getIntent().getStringExtra("userLoginName");
        if (getIntent().hasExtra("BusiUserName"))
            busiUserName = getIntent().getStringExtra("BusiUserName");
        if (getIntent().hasExtra("BusiUserId"))
            busiUserId = getIntent().getStringExtra("BusiUserId");
        if (getIntent().hasExtra("ClientName"))
            clientName = getIntent().getStringExtra("ClientName");
        if (getIntent().hasExtra("BusiUserIsDel"))
            busiUserDeleted = getIntent().getStringExtra("BusiUserIsDel");
        if (getIntent().hasExtra("NickName"))
            nickName = getIntent().getStringExtra("NickName");
        if (getIntent().hasExtra("UserPassword"))
            userPassword = getIntent().getStringExtra("UserPassword");
        clientId = getIntent().getStringExtra("Id");
        totalAmount = getIntent().getStringExtra("TotalAmt");
        if (getIntent().hasExtra("OrderPlusUserId"))
            orderPlusUserId = getIntent().getStringExtra("OrderPlusUserId");

        // Detail mode needs both an id and the normal flow; without view permission on the
        // customer menu a toast is shown and finish is requested.
        if (StringUtil.isStringNotEmpty(clientId) && isAddMode) {
            if (isCustomMode && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)) {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                finish();
            }
            this.isDetailMode = true;
        } else {
            this.isDetailMode = false;
        }

        //非审核页面跳转过来时，不显示审核提示
        if (isAddMode)
        {
            // The empty string is not "0", so new and edited records always go through validation
            // in saveService; only approval starts at "1" with the notice visible.
            examineFlag = "";
            findViewById(R.id.examine_msg).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.examine_msg).setVisibility(View.VISIBLE);
        }

        // Every call builds new helpers bound to baseAct, which onResume keeps pointing at this
        // activity.
        customBusiness = new CustomBusiness(baseAct);
        commonBusiness = new CommonBusiness(baseAct);
        supplierBusiness = new SupplierBusiness(baseAct);
        saleAndStorageBusiness = new SaleAndStorageBusiness(baseAct);
        if (getIntent().hasExtra("isFromSelectCustom"))
            isFromSelectCustom = getIntent().getBooleanExtra("isFromSelectCustom", false);
        if (getIntent().hasExtra("TemporaryClient"))
            temporaryFlag = getIntent().getStringExtra("TemporaryClient");
        initViews();
    }

    /**
     * Binds every widget and sets listeners, then fixes pageMode and queries. It runs on first
     * load and again after setContentView in the edit entry points, so it must not assume that any
     * earlier view reference is still valid.
     */
    private void initViews() {
        nameEdit = (FormEditText) this.findViewById(R.id.name);
        codeEdit = (FormEditText) this.findViewById(R.id.code);
        classSelect = (DropDownView) this.findViewById(R.id.classId);
        customLevelSelect = (DropDownView) this.findViewById(R.id.custom_level);
        // Shows the default level until setDetail or the level picker replaces it; the whole row
        // is hidden when the customer-level option is off.
        customLevelSelect.setText(customLevelId, customLevelName);

        if (!UserLoginInfo.getInstances().getIsOpenCustomLevel())
        {
            customLevelSelect.setVisibility(View.GONE);
        }
        linkCustomSelect = (DropDownView) this.findViewById(R.id.link_custom);
        linkOldImg = (ImageView) this.findViewById(R.id.link_old_custom_img);
        // isLinkedOld is only read here, so the link picker starts in whatever state it holds, and
        // linkFlag is kept in step with the picker's visibility.
        if (isLinkedOld)
        {
            linkCustomSelect.setVisibility(View.VISIBLE);
            linkOldImg.setImageResource(R.drawable.able);
            linkFlag = "1";
        }
        else
        {
            linkCustomSelect.setVisibility(View.GONE);
            linkOldImg.setImageResource(R.drawable.unable);
            linkFlag = "0";
        }
        if (getIntent().hasExtra("ClientLink"))
            clientLink = getIntent().getStringExtra("ClientLink");
        relatedSelect = (DropDownView) this.findViewById(R.id.relatedId);
        relatedSelect.setFirstLineVisiable(true);
        // Write-off mode hides only the picker, its tip and its divider. Product type 2 hides the
        // whole relation row. The first branch that matches wins.
        if (UserLoginInfo.getInstances().getIsOpenWriteOff())
        {
            findViewById(R.id.relate_tip).setVisibility(View.GONE);
            relatedSelect.setVisibility(View.GONE);
            findViewById(R.id.relate_line).setVisibility(View.GONE);
        }
        else if(BusiUtil.getProductType() == 2)
        {//在线商城时，不显示关联操作
            findViewById(R.id.relate_ll).setVisibility(View.GONE);
            findViewById(R.id.relate_line).setVisibility(View.GONE);
            findViewById(R.id.relate_tip).setVisibility(View.GONE);

        }else if (UserLoginInfo.getInstances().getIsOpenWriteOff()) {
            findViewById(R.id.relate_ll).setVisibility(View.GONE);
            findViewById(R.id.relate_line).setVisibility(View.GONE);
            findViewById(R.id.relate_tip).setVisibility(View.GONE);
        }
        // The online-shop notice is only shown in online pattern.
        if (!BusiUtil.isOnlinePattern()) {
            findViewById(R.id.internet_shop_msg).setVisibility(View.GONE);
        }
        initAmtEdit = (FormEditText) this.findViewById(R.id.initAmt);
        comTelEdit = (FormEditText) this.findViewById(R.id.comTel);
        linkNameEdit = (FormEditText) this.findViewById(R.id.link);
        telEdit = (FormEditText) this.findViewById(R.id.Tel);
        faxEdit = (FormEditText) this.findViewById(R.id.fax);
        emailEdit = (FormEditText) this.findViewById(R.id.email);
        zipCodeEdit = (FormEditText) this.findViewById(R.id.zipCode);
        qqEdit = (FormEditText) this.findViewById(R.id.QQ);
        wxEdit = (FormEditText) this.findViewById(R.id.fet_wx);
        addressEdit = (FormEditText) this.findViewById(R.id.address);
        remarkEdit = (FormRemarkEditText) this.findViewById(R.id.remark);
        businessSelect = (DropDownView) this.findViewById(R.id.business);
        this.businessSelect.setText("无");
        loginNameEdit = (FormEditText) this.findViewById(R.id.number);
        passwordEdit = (FormEditText) this.findViewById(R.id.password);
        wxAccountEdit = (FormEditText) this.findViewById(R.id.wxAccount);
        // On the first pass pageMode still holds its field default of 1, so a new record shows the
        // placeholder instead of an empty nickname.
        if (pageMode == 1) {
            wxAccountEdit.setText("无");
        }
        // The password starts optional; it becomes required once a login name is present, both at
        // the end of initViews and through the watcher added in setupModeUI.
        passwordEdit.initLabel(1.5f);
        passwordEdit.setMust_edit(false);
        this.contactGroup = (LinearLayout) this.findViewById(R.id.contact_group);
        this.comContactGroup = (LinearLayout) this.findViewById(R.id.com_contact_group);
        this.defaultLabel = (TextView) this.findViewById(R.id.is_default_label);
        shareLabel = (TextView) this.findViewById(R.id.is_share_label);
        deleteContactsBtn = (LinearLayout) this.findViewById(R.id.delete_contacts);
        openLinkLayout = (LinearLayout) this.findViewById(R.id.open_link);
        deleteContactsBtn.setOnClickListener(this);
        classSelect.setOnClickListener(this);
        relatedSelect.setOnClickListener(this);
        customLevelSelect.setOnClickListener(this);
        openLinkLayout.setOnClickListener(this);
        ((DropDownView) findViewById(R.id.business)).setOnClickListener(this);
        linkCustomSelect.setOnClickListener(this);

        ((FormEditText) findViewById(R.id.wxAccount)).setState(false, false);
        // In approval the back button is replaced by a handler that asks for confirmation before
        // closing.
        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        titleBar.setBtnLeftOnClickListener(v -> onLeftBtnClick(v));
        if (!isAddMode) {
            titleBar.setBtnLeftOnClickListener(v -> onLeftBtnClickAudit(v));
        }

        // Detail view: pageMode 3, code row hidden, and an edit button added only with add/edit
        // permission, CanOperate true or absent, and a temporary flag other than "2". Its content
        // is filled later, when handle receives the detail reply and calls setDetail.
        if (isDetailMode) {//如果是查看详情
            pageMode = 3;
            findViewById(R.id.code).setVisibility(View.GONE);
            boolean canOperate = true;
            if (getIntent().hasExtra("CanOperate")){
                canOperate = getIntent().getBooleanExtra("CanOperate",true);
            }
            deleteContactsBtn.setVisibility(View.GONE);
            if (isCustomMode && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT) && canOperate && !this.temporaryFlag.equals("2")) {
                titleBar.setBtnRightFirst(R.drawable.title_edit_btn, view -> onEditInfoClick(view), "编辑信息");
            }

            queryDetailPage();
        }

        // Approval loads the pending record by login name; handle's QueryNoAuditCustomDetail
        // branch then forces the editable layout.
        if (!isAddMode && !isDetailMode) {
            try {
                customBusiness.queryNoAuditCustomDetail(loginUserName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Inherited query whose reply is stored by getSOBState.
        querySOBState();
        this.defaultImg = (ImageView) this.findViewById(R.id.default_img);
        shareImg = (ImageView) this.findViewById(R.id.share_img);
        stopImg = (ImageView) this.findViewById(R.id.isStop_img);
        examineImg = (ImageView) this.findViewById(R.id.examine_img);
        linkOldImg = (ImageView) this.findViewById(R.id.link_old_custom_img);
        defaultImg.setOnClickListener(this);
        stopImg.setOnClickListener(this);
        shareImg.setOnClickListener(this);
        examineImg.setOnClickListener(this);
        linkOldImg.setOnClickListener(this);
        accountManageLayout = (LinearLayout) this.findViewById(R.id.ll_account_manage);
        // Account widgets must be bound before setupModeUI, because setupModeUI may call
        // loadAccountSection directly once the account data has been loaded.
        bindAccountViews();
        setupModeUI();
        // Detail mode skips the sharing default, so the shared flag shown comes only from the
        // record itself.
        if (!isDetailMode)
            queryShareConfig();
        updateInitAmtVisibility();

        findViewById(R.id.ll_expand_more).setOnClickListener(this);
        findViewById(R.id.iv_link).setOnClickListener(this);
        findViewById(R.id.rl_wx).setOnClickListener(this);
        scrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        // Scroll position feeds maxScrollY, and the touch listener checks for the bottom when the
        // finger lifts, because the scroll callback fires before ACTION_UP.
        scrollView.setScrollViewListener((scrollView, x, y, oldX, oldY) -> onScrollChanged(scrollView, x, y, oldX, oldY));
        // 检测滑动到底部:Event.ACTION_UP在OnScrollChanged后执行，因此要有一个标识
        scrollView.setOnTouchListener((view, event) -> onScrollTouch(view, event));

        // Edit mode hides the approval notice even if readIntentData showed it.
        if (pageMode == 2) {
            findViewById(R.id.examine_msg).setVisibility(View.GONE);
        }

        // A login name already present in an editable form makes the password mandatory right
        // away.
        if (StringUtil.isStringNotEmpty(loginNameEdit.getText()) && !isDetailMode) { // 有登录账号 且不是详情时，登录密码变为必填
            passwordEdit.setMust_edit(true);
        }
    }

    /**
     * In approval it asks before closing. Otherwise detail and new records just finish, while edit
     * mode (an id present but not detail) hides the keyboard and reruns readIntentData, which puts
     * the screen back into detail mode because the intent still carries the id.
     */
    private void onLeftBtnClick(View v) {
        if (!isAddMode) {
            confirm("是否关闭客户审核页面并返回列表页面",
                    "确定",
                    "取消",
                    (dialog, which) -> exitAfterConfirm(dialog, which),
                    (dialog, which) -> dismissStay(dialog, which));
        } else {

            if (this.isDetailMode || (!this.isDetailMode && !StringUtil.isStringNotEmpty(this.clientId))) {
                finish();
            } else {
                InputMethodManager imManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                if (imManager.isActive()) {
                    imManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                readIntentData();
            }
        }
    }


    /**
     * Negative button of the close dialog: dismiss and stay on the page.
     */
    private static void dismissStay(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Positive button of the close dialog: leave the screen.
     */
    private void exitAfterConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Approval version of the back button, which always asks for confirmation.
     */
    private void onLeftBtnClickAudit(View v) {
        confirm("是否关闭客户审核页面并返回列表页面",
                "确定",
                "取消",
                (dialog, which) -> exitFromEdit(dialog, which),
                (dialog, which) -> dismissStayEdit(dialog, which));
    }

    private static void dismissStayEdit(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void exitFromEdit(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Refused with a toast when LoginActivity.IsCanEditData is false. Otherwise it switches to
     * edit mode and inflates a fresh layout, so no read-only state from the detail view carries
     * over. initViews then reaches setupModeUI's edit branch, which fills the form from the cached
     * detailData. inPageTime restarts the timer that is logged after a successful save.
     */
    private void onEditInfoClick(View view) {
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
        } else {
            isDetailMode = false;
            pageMode = 2;
            isFirstLoad = false;
            setContentView(R.layout.activity_order_custom_detail);
            initViews();
            inPageTime = DateUtil.formatDateTime(new Date());
        }
    }

    /**
     * Keeps the largest offset seen, because the final offset can settle below the point that was
     * actually reached.
     */
    private void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        maxScrollY = Math.max(maxScrollY, y);
        checkScrollBottom();
    }

    /**
     * ACTION_UP marks release and checks for the bottom. A later ACTION_MOVE that finds the view
     * still at its end clicks the expand row. Example: content 1500, viewport 800, scrollY 700
     * gives 1500 <= 1500, so it expands. Returning false lets the scroll view keep handling the
     * touch.
     */
    private boolean onScrollTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                isTouchReleased = true;
                checkScrollBottom();
                break;
            case MotionEvent.ACTION_MOVE:
                int scrollViewHeight = scrollView.getChildAt(0).getMeasuredHeight();
                int scrollY = scrollView.getScrollY();
                int showHeight = scrollView.getHeight();
                if (isScrolledBottom && scrollViewHeight <= scrollY + showHeight) {
                    findViewById(R.id.ll_expand_more).performClick();
                }
                break;
        }
        return false;
    }

    /**
     * 在移动过程中，滑动距离可能超过最大距离，通过记录最大值，取较大值来比较判断
     */
    private void checkScrollBottom() {
        // Only runs after a release, and allows 10 pixels of slack: content 1500, viewport 800 and
        // a max offset of 695 give 1500 <= 1505, so the bottom counts as reached.
        if (isTouchReleased) {
            int scrollViewHeight = scrollView.getChildAt(0).getMeasuredHeight();
            int scrollY = Math.max(scrollView.getScrollY(), maxScrollY);
            int showHeight = scrollView.getHeight();
            if (scrollViewHeight <= scrollY + showHeight + 10) {
                isScrolledBottom = true;
            }
        }
    }

    // 分享设置查询
    private void queryShareConfig() {
        // Only customer mode asks for the sharing default; a reply of "1" in handle turns sharing
        // on for the new record.
        try {
            if (isCustomMode)
                commonBusiness.getCSIsShareConfig("IsShareCustomer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are tested in order. Request 111 with result 2 is the salesman, request 222 is
        // the linked record, results 3 and 4 are the class, 814 is the level, 5 is the related
        // record, and request 0 is the phone-book pick. The class and related pickers both use
        // request 1, so only their result codes tell them apart.
        if (requestCode == 111 && 2 == resultCode) {
            if (data == null) return;
            if (data.hasExtra("Id"))
                this.businessSelect.setText(data.getStringExtra("Id"), data
                        .getStringExtra("Name"));
        } else if (requestCode == 222) {
            if (data == null) return;
            if (data.hasExtra("RelateId")) {
                linkCustomSelect.setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
                relatedClientId = data.getStringExtra("RelateId");
                relatedClientName = data.getStringExtra("RelateName");
                try {
                    // Loading the linked record goes through handle's detail branch, which
                    // overwrites detailData and reruns setDetail, so the form is refilled from
                    // that record.
                    customBusiness.queryCustomDetail(relatedClientId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (3 == resultCode || 4 == resultCode) {
            if (data == null) return;
            this.classId = data.getStringExtra("ClassId");
            this.className = data.getStringExtra("ClassName");
            this.classSelect.setText(className, true);

        } else if (resultCode == 814) {
            if (data == null)
                return;
            this.customLevelId = data.getStringExtra("Id");
            this.customLevelName = data.getStringExtra("Name");
            this.customLevelSelect.setText(customLevelName, true);
        } else if (5 == resultCode) {
            if (data == null) return;
            this.relatedId = data.getStringExtra("RelateId");
            this.relatedName = data.getStringExtra("RelateName");
            relatedSelect.setText(relatedName, true);
        } else if (requestCode == 0) {
            if (data == null) return;
            Cursor cursor = null;
            try {
                Uri contactData = data.getData();
                // Any failure here, including a refused contacts permission or an empty cursor,
                // ends in the permission toast. The finally block closes the cursor in every case.
                cursor = getContentResolver().query(contactData, contactColumns, null,
                        null, null);
                cursor.moveToFirst();
                // Only the first row of the picked contact is used: the number fills the phone
                // field and the name fills the unit name.
                String num = cursor.getString(1);
                String name = cursor.getString(0);
                nameEdit.setText(name);
                telEdit.setText(num);
            } catch (Exception e) {
                AndroidUtil.showToastMessage(this, "获取联系人权限失败\n" + "您可以在手机设置-应用权限管理中允许本应用获取联系人权限", Toast.LENGTH_LONG);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // The superclass sees every result last, after this screen's handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets sharing and the class choice, then picks title, pageMode, visible rows and the save
     * handler from the mode flag, clientId and isAddMode. After that it starts or restores the
     * account-period section and adds the login-name watcher.
     */
    private void setupModeUI() {

        sharedFlag = "0";
        shareImg.setImageResource(R.drawable.unable);
        classId = "";
        classSelect.setText("", true);
        initAmtEdit.setVisibility(View.VISIBLE);//默认显示
        if (isCustomMode) {
            this.relatedSelect.setLabel("关联供应商");
            this.shareLabel.setText("共享客户给其他门店");
            ((TextView) findViewById(R.id.label1)).setText("从电话本导入客户信息");
            ((TextView) findViewById(R.id.label3)).setText("当客户和供应商为同一个人时，您可以进行关联操作，以便灵活抵消欠款，一个客户只能关联一个供应商哦");
            this.defaultLabel.setText("默认客户");
            // An id in the normal flow means edit or detail. The edit branch calls setDetail at
            // once, so it relies on detailData already holding a loaded reply, which is true when
            // it is reached from the detail view.
            if (StringUtil.isStringNotEmpty(this.clientId) && isAddMode) {
                if (!isDetailMode) {
                    pageMode = 2;
                    this.openLinkLayout.setVisibility(View.VISIBLE);
                    titleBar.setTitle("编辑客户");
                    setDetail();
                    titleBar.setBtnRightFirst(R.drawable.title_finish_btn, view -> onSaveStopClick(view), "保存");
                    ((TextView) this.findViewById(R.id.delete_btn_text)).setText("删除客户");

                    if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_DELETE))
                        this.deleteContactsBtn.setVisibility(View.VISIBLE);
                } else {
                    pageMode = 3;
                    titleBar.setTitle("客户详细");
                    this.codeEdit.setVisibility(View.VISIBLE);

                }
            } else {
                // A new record and approval share this branch; approval switches pageMode to 4 and
                // hides the phone-book import.
                pageMode = 1;
                if (isAddMode) {
                    titleBar.setTitle("新增客户");
                    // Expired accounts see the timeout dialog when adding, except on product type
                    // 2.
                    if (UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2)
                    {//过期了
                        showTimeoutDialog();
                    }
                    this.openLinkLayout.setVisibility(View.VISIBLE);
                    // The record code is filled in asynchronously by setBillNoByType.
                    loadBillNo();
                } else {
                    pageMode = 4;
                    titleBar.setTitle("审核客户");
                    this.openLinkLayout.setVisibility(View.GONE);
                }
                LinearLayout setStopLayout = (LinearLayout) findViewById(R.id.SetStop);
                ((LinearLayout) findViewById(R.id.line)).setVisibility(View.GONE);
                setStopLayout.setVisibility(View.GONE);
                findViewById(R.id.line_2).setVisibility(View.GONE);
                titleBar.setBtnRightFirst(R.drawable.title_finish_btn, view -> onSaveClick(view), "保存");
                // The branch-wide defaults reply picks the first default class in handle.
                try {
                    this.saleAndStorageBusiness.querySystemAllDefault(
                            UserLoginInfo.getInstances().getBranchId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Supplier labels; an existing supplier goes to detail or edit, and a new one gets a
            // code and default class just as a customer does.
            this.relatedSelect.setLabel("关联客户");
            this.defaultLabel.setText("默认供应商");
            shareLabel.setText("共享供应商给其他门店");
            ((TextView) findViewById(R.id.label1)).setText("从电话本导入供应商信息");
            ((TextView) findViewById(R.id.label3)).setText("当客户和供应商为同一个人时，您可以进行关联操作，以便灵活抵消欠款，一个客户只能关联一个供应商哦");
            if (StringUtil.isStringNotEmpty(this.clientId)) {
                if (isDetailMode) {
                    titleBar.setTitle("供应商详细");
                    pageMode = 3;
                    (findViewById(R.id.initAmt)).setVisibility(View.VISIBLE);

                } else {

                    this.openLinkLayout.setVisibility(View.VISIBLE);
                    setDetail();
                    titleBar.setTitle("编辑供应商");
                    pageMode = 2;
                    titleBar.setBtnRightFirst(R.drawable.title_finish_btn, view -> onSaveSupplierClick(view), "保存");
                    ((TextView) this.findViewById(R.id.delete_btn_text))
                            .setText("删除供应商");
                    if (BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_DELETE))
                        this.deleteContactsBtn.setVisibility(View.VISIBLE);
                }
            } else {
                titleBar.setTitle("新增供应商");
                if (UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2)
                {//过期了
                    showTimeoutDialog();
                }
                pageMode = 1;
                ((LinearLayout) this.findViewById(R.id.line)).setVisibility(View.GONE);
                findViewById(R.id.line_2).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.SetStop)).setVisibility(View.GONE);
                this.openLinkLayout.setVisibility(View.VISIBLE);
                loadBillNo();
                titleBar.setBtnRightFirst(R.drawable.title_finish_btn, view -> onSaveNewClick(view), "保存");
                try {
                    this.saleAndStorageBusiness.querySystemAllDefault(
                            UserLoginInfo.getInstances().getBranchId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //账期管理 Begin
        if (isCustomMode) {
            // The first time, the account section waits for the global state reply, which may lead
            // to queryGeneralAPInfo and then loadAccountSection. Later calls, such as after
            // switching to edit, rebuild it directly from the state already held.
            if (!isAccountLoaded)
                customBusiness.queryGlobalAPState();
            else
                loadAccountSection();
        } else {
            if (accountManageLayout != null) {
                accountManageLayout.setVisibility(View.GONE);
            }
        }
        //账期管理 End
        if (!this.isDetailMode)
            loginNameEdit.addOnTextChangeListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Keeps the password requirement in step with the login name as the user
                    // types; this watcher is only added when the form is editable.
                    if (StringUtil.isStringNotEmpty(s.toString()))
                    {
                        passwordEdit.setMust_edit(true);
                    }else
                    {
                        passwordEdit.setMust_edit(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
    }


    /**
     * Save handler for editing a customer. The temporary flag is re-read from the intent, and a
     * temporary online record ("1") cannot be saved in the stopped state.
     */
    private void onSaveStopClick(View v) {
        if (getIntent().hasExtra("TemporaryClient"))
            temporaryFlag = getIntent().getStringExtra("TemporaryClient");
        if (temporaryFlag.equals("1") && this.stopFlag == 1) {
            AndroidUtil.showToastMessage(this, "线上临时客户不允许停用", Toast.LENGTH_SHORT);
            return;
        }
        saveService();
    }

    private void onSaveClick(View v) {
        saveService();
    }

    /**
     * Resets any red highlight on the login labels from an earlier failed attempt before saving.
     */
    private void onSaveSupplierClick(View v) {
        loginNameEdit.setLabelColor(getResources().getColor(R.color.detail_label));
        passwordEdit.setLabelColor(getResources().getColor(R.color.detail_label));
        saveService();
    }

    private void onSaveNewClick(View v) {
        saveService();
    }

    /**
     * 根据编辑期初欠款权限决定期初欠款是否显示
     */
    private void updateInitAmtVisibility() {
        // The opening balance is hidden only when the user lacks that permission and the form is
        // editable; detail view always shows it.
        if (!BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_INIT_DUE) && !isDetailMode) { //不是查看详情
            ((FormEditText) findViewById(R.id.initAmt)).setVisibility(View.GONE);
        } else {
            (findViewById(R.id.initAmt)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Code type "1" is requested for customers and "2" for suppliers. The branch argument is
     * filled from the contact id, matching what saveService sends as branchId.
     */
    private void loadBillNo() {
        try {
            // The reply is handled by setBillNoByType through handle.
            String type = isCustomMode ? "1" : "2";
            String BranchId = UserLoginInfo.getInstances().getContactId();
            String SobId = UserLoginInfo.getInstances().getSobId();
            commonBusiness.queryBillNoByType(type, BranchId, SobId);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * 查询客户详情
     */
    public void queryDetailPage() {
        // Only customer mode issues the query; its reply fills the form through handle and
        // setDetail.
        try {
            if (isCustomMode)
                customBusiness.queryCustomDetail(clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置返回的单据编号
    public void setBillNoByType(BusinessData data) throws JSONException {
        // Expects Data.BillNo in the reply; a missing key throws a JSONException, which handle
        // catches.
        JSONObject dataJson = data.getData();
        JSONObject realDatajson = dataJson.getJSONObject("Data");
        String NewBillno = realDatajson.getString("BillNo");
        codeEdit.setText(NewBillno);
    }

    /**
     * 客户保存入口
     */
    public void saveService() {
        // Reads every field, copies in the general period when the global switch is off, validates
        // unless approval is switched off, checks the login name format and then either saves at
        // once or only after a remote uniqueness check.
        try {
            String name = nameEdit.getText().toString().trim();
            String initAmt = this.initAmtEdit.getText().toString();
            String comTel = this.comTelEdit.getText().toString();
            String link = this.linkNameEdit.getText().toString();
            String tel = this.telEdit.getText().toString();
            String fax = this.faxEdit.getText().toString();
            String email = this.emailEdit.getText().toString();
            String zipCode = this.zipCodeEdit.getText().toString();
            String qq = this.qqEdit.getText().toString();
            String wx = this.wxEdit.getText();
            String addr = this.addressEdit.getText().toString();
            String remark = remarkEdit.getText().toString();
            String branchId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            String defaultBranchId = "";

            //Add 账期管理 Begin
            String isAPOption = hasAccountPeriod ? "1" : "0";
            // Account-period flags sent as strings: option "1" when period management is on, and
            // type "1" for the general period or "2" for a custom one.
            String apType = isGeneralAccount ? "1" : "2";
            // With the global switch off, the general snapshot still holds its defaults (period
            // "1"), so copying it into the fields keeps the period check below from failing on an
            // empty value.
            if (!examineFlag.equals("0") && !isGlobalApEnabled)
                applyPeriod(generalPeriod);
            String accountPeriod = periodEdit.getText().toString();
            String accountStartTime = startDayView.getText();
            String accountSettleTime = settleDayView.getText();
            String apCreditLimit = creditLimitEdit.getText();
            //Add account period End
            String orgId = UserLoginInfo.getInstances().getUserId();
            String code = codeEdit.getText().toString();
            // Approval with the toggle set to "0" skips this block entirely, so defaultBranchId
            // stays empty and no field checks run.
            if (!examineFlag.equals("0")) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "名称").put(Validator.Param_MustInput, true).put(Validator.Param_Value, name));
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "分类").put(Validator.Param_MustInput, true).put(Validator.Param_Value, classId).put(Validator.Param_FieldType, 2));
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "客户级别").put(Validator.Param_MustInput, true).put(Validator.Param_Value, customLevelId).put(Validator.Param_FieldType, 2));
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "期初欠款").put(Validator.Param_MustInput, false).put(Validator.Param_Value, initAmt).put(Validator.Param_Type, 10));
                //账期管理赋值 Begin
                if (linkFlag.equals("1") && StringUtil.isStringEmpty(relatedClientId)) {
                    // Linking is on but no record was picked; stop before the validator runs.
                    AndroidUtil.showToastMessage(this, "请选择关联的客户", Toast.LENGTH_SHORT);
                    return;
                }
                // An empty period is rejected here, which also keeps checkSettleDate from parsing
                // an empty number.
                if (StringUtil.isStringEmpty(accountPeriod)) {
                    alert("账期周期未填");
                    return;
                }
                // Type 4 validation applies to the optional credit limit; an empty value passes.
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "信用额度").put(Validator.Param_MustInput, false).put(Validator.Param_Value, apCreditLimit).put(Validator.Param_Type, 4));
                //账期管理结束
                if (getIntent().hasExtra("BranchId"))
                    defaultBranchId = getIntent().getStringExtra("BranchId");
                // An empty BranchId extra falls back to the logged-in branch.
                if (StringUtil.isStringEmpty(defaultBranchId))
                    defaultBranchId = UserLoginInfo.getInstances().getBranchId();
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "传真地址").put(Validator.Param_MustInput, false).put(Validator.Param_Value, fax).put(Validator.Param_Type, 8));
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "邮箱").put(Validator.Param_MustInput, false).put(Validator.Param_Value, email).put(Validator.Param_Type, 2));
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "邮编").put(Validator.Param_MustInput, false).put(Validator.Param_Value, zipCode).put(Validator.Param_Type, 3));
                // The validator returns a CanExecute flag and an error message for the first
                // failing entry; the message is shown and saving stops.
                JSONObject jsonObject = Validator.validatorData(jsonArray);
                if (!jsonObject.getBoolean(Validator.Param_CanExecute)) {
                    AndroidUtil.showToastMessage(this, jsonObject.getString(Validator.Param_ErrorMsg), Toast.LENGTH_SHORT);
                    return;
                }
                // Zero is only rejected when period management is on: "0.00" parses to 0.0 and is
                // refused, while an empty limit means no limit.
                if (StringUtil.isStringNotEmpty(apCreditLimit) && StringUtil.strToDouble(apCreditLimit).doubleValue() == 0.0 && hasAccountPeriod) {//信用额度是选填的
                    alert("信用额度不能为0");
                    return;
                }
                // Both date checks format their bounds into the message; checkSettleDate leaves
                // its window in settleStartDate and settleEndDate for that purpose.
                if (!checkStartDate()) {
                    String lastDate = new SimpleDateFormat("yyyy-MM-dd").format(currentDate);
                    alert("首个账期起始日应在2010-01-01~" + lastDate + "之间");
                    return;
                }
                if (!checkSettleDate()) {
                    String lastDate = new SimpleDateFormat("yyyy-MM-dd").format(settleStartDate);
                    String lastDate2 = new SimpleDateFormat("yyyy-MM-dd").format(settleEndDate);
                    alert("首个账期结算日期应在" + lastDate + "~" + lastDate2 + "之间");
                    return;
                }
            }
            // Stays empty when the validation block was skipped.
            String DefaultBuid = defaultBranchId;

            String loginName = this.loginNameEdit.getText();
            String password = this.passwordEdit.getText();
            String wxAccount = this.wxAccountEdit.getText();
            // Labels turned red by a previous attempt go back to normal before the checks below
            // run again.
            loginNameEdit.setLabelColor(getResources().getColor(R.color.detail_label)); // 重置label颜色，不然红的
            passwordEdit.setLabelColor(getResources().getColor(R.color.detail_label)); // 重置label颜色，不然红的

            // An empty login name skips the format check; a filled one must pass
            // StringUtil.isUserLoginName.
            if (StringUtil.isStringNotEmpty(loginName)) {
                if (!StringUtil.isUserLoginName(loginName)) {
                    AndroidUtil.showToast("账号仅支持6-20位数字或英文字符");
                    loginNameEdit.setLabelColor(getResources().getColor(R.color.red));
                    return;
                }
            }

            // With a login name, the save happens inside the uniqueness callback, so the password
            // checks and the submit guard run only after the server reply. Without one, it saves
            // at once.
            if (StringUtil.isStringNotEmpty(loginName)) {

                JSONObject dataIn = new JSONObject();
                dataIn.put("UserLoginName", loginName);
                dataIn.put("ClientId", this.clientId);

                AsyncRequestUtil.getInstance().request(new SuccessCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        // A true Data value means another record already uses the name; nothing is
                        // saved.
                        if (response.getBoolean("Data")) {
                            AndroidUtil.showToast("该登录账号已经被使用");
                        } else {
                            if (StringUtil.isStringNotEmpty(loginName)) {
                                if (StringUtil.isStringEmpty(password)) {
                                    AndroidUtil.showToast("请填写登录密码");
                                    passwordEdit.setLabelColor(getResources().getColor(R.color.red));
                                    return;
                                }
                                if (!StringUtil.isUserPassword(password)) {
                                    AndroidUtil.showToast("密码仅支持6-14位非空格字符");
                                    passwordEdit.setLabelColor(getResources().getColor(R.color.red));
                                    return;
                                }
                            }

                            // Same guard as the direct path; it is cleared again in handle when
                            // the save reply arrives.
                            if (!isSubmitting) {
                                isSubmitting = true;
                                // A stopped record can't stay the default, so the flag is cleared
                                // just before sending, even if the toggle was not used.
                                if (defaultOption.equals("1") && CustomSupplierOrderDetailActivity.this.stopFlag == 1)
                                { //本身是默认的客户 - 停用 就要改为非默认客户
                                    defaultOption = "0";
                                }
                                // The login name is sent twice: once lowercased from the field and
                                // once as typed.
                                customBusiness.saveCustom(
                                        clientId,
                                        name, code, classId, relatedId, defaultOption,
                                        sharedFlag, initAmt, comTel, link, tel,
                                        fax, email, zipCode, qq, addr, remark,
                                        branchId, sobId, orgId, DefaultBuid, isAPOption,
                                        apType, accountPeriod, accountStartTime,
                                        accountSettleTime, apCreditLimit,
                                        stopFlag, customLevelId, customLevelName, examineFlag, relatedClientId, relatedClientName, businessSelect.getSelectValue(),
                                        businessSelect.getText(), loginNameEdit.getText().toLowerCase(), orderPlusUserId, wx, loginName, password, wxAccount, unionId, externalUserId);
                            } else
                                AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_SHORT);
                        }
                    }
                }, dataIn, APPUrl.URL_ValidateUserLoginName);
            } else {
                // Direct save path used when no login name was entered.
                if (!isSubmitting) {
                    isSubmitting = true;
                    if (defaultOption.equals("1") && this.stopFlag == 1) { //本身是默认的客户 - 停用 就要改为非默认客户
                        defaultOption = "0";
                    }
                    customBusiness.saveCustom(
                            clientId,
                            name, code, classId, relatedId, defaultOption,
                            sharedFlag, initAmt, comTel, link, tel,
                            fax, email, zipCode, qq, addr, remark,
                            branchId, sobId, orgId, DefaultBuid, isAPOption,
                            apType, accountPeriod, accountStartTime,
                            accountSettleTime, apCreditLimit,
                            stopFlag, customLevelId, customLevelName, examineFlag, relatedClientId, relatedClientName, businessSelect.getSelectValue(),
                            businessSelect.getText(), loginNameEdit.getText().toLowerCase(), orderPlusUserId, wx, loginName, password, wxAccount, unionId, externalUserId);
                } else
                    AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a first start day from the fixed lower bound up to currentDate, both ends included
     * because before and after are strict. If the text does not parse, both dates fall back to
     * constants that satisfy the check.
     */
    private boolean checkStartDate() {
        Date startDate = null;
        Date earlyDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            startDate = simpleDateFormat.parse(this.startDayView.getText());
            earlyDate = simpleDateFormat.parse("2010-01-01");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (startDate == null) {
            startDate = DateUtil.parseDateStrToDate("2016-01-01");
            earlyDate = DateUtil.parseDateStrToDate("2010-01-01");
        }
        // Example: a start day one day after currentDate fails; a start equal to the lower bound
        // passes.
        if (startDate.before(earlyDate) || startDate.after(currentDate)) {
            return false;
        }
        return true;
    }

    /**
     * The settlement day must lie between start plus P months and start plus 2P months minus one
     * day, where P is the period. Example: P = 3 and a start on day 1 of month m gives a window
     * from day 1 of month m+3 to the last day of month m+5.
     */
    private boolean checkSettleDate() {
        Date startDate = null;
        Date endDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            startDate = simpleDateFormat.parse(this.startDayView.getText());
            // The window is computed before the settlement day is parsed, and is stored in fields
            // so saveService can print it.
            settleStartDate = DateUtil.addMonth(startDate, Integer.valueOf(periodEdit.getText().toString()));
            settleEndDate = DateUtil.addDay(DateUtil.addMonth(startDate, 2 * Integer.valueOf(periodEdit.getText().toString())), -1);
            endDate = simpleDateFormat.parse(this.settleDayView.getText());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparsable date replaces all values with fixed sample values and a one-month period,
        // and the sample settlement day falls inside that window.
        if (endDate == null) {
            startDate = DateUtil.parseDateStrToDate("2016-01-01");
            endDate = DateUtil.parseDateStrToDate("2016-02-15");
            settleStartDate = DateUtil.addMonth(startDate, Integer.valueOf("1"));
            settleEndDate = DateUtil.addDay(DateUtil.addMonth(startDate, 2 * Integer.valueOf("1")), -1);
        }
        if (endDate.before(settleStartDate) || endDate.after(settleEndDate)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the integer Data value of the state reply in the inherited state field.
     */
    public void getSOBState(BusinessData data) throws JSONException {
        this.state = data.getData().getInt(BusinessData.PARAM_DATA);
    }

    /**
     * 设置客户详情
     */
    public void setDetail() {
        // Fills the form from detailData, using empty strings for missing keys and intent extras
        // as fallbacks. It then locks the form for detail or unlocks it for edit and approval. A
        // reply with IsExist true describes a linked record: its ClientInfo becomes the source,
        // and its id becomes both clientId and relatedClientId, so the later save updates that
        // record.
        try {
            JSONObject dataJson = detailData.getData();
            JSONObject realDatajson = dataJson.getJSONObject("Data");
            if (realDatajson.has("IsExist") && realDatajson.getBoolean("IsExist")) { // 客户详细返回
                realDatajson = realDatajson.getJSONObject("ClientInfo");
                linkCustomSelect.setVisibility(View.VISIBLE);
                linkCustomSelect.setFirstLineVisiable(true);
                linkOldImg.setImageResource(R.drawable.able);
                linkFlag = "1";
                clientId = realDatajson.getString("ClientId");
                relatedClientId = realDatajson.getString("ClientId");
            }
            // Missing means the field keeps its current permission, which starts as true.
            if (realDatajson.has("CanEditInit"))
                canEditInit = realDatajson.getBoolean("CanEditInit");
            //定义成员变量减少JSONException
            String name = "", code = "", initAmt = "", comTel = "", link = "", tel = "", fax = "", email = "", zipCode = "", qq = "", wx = "", addr = "",
                    remark = "", callNum = "", nickName = "", passwordStr = "", busiName = "", busiUserId = "";
            // An OrderPlusUserId from the intent wins; the server value is only used when none was
            // passed in.
            if (StringUtil.isStringEmpty(orderPlusUserId)) {
                orderPlusUserId = BusiUtil.getValue(realDatajson, "OrderPlusUserId");
            }
            // The old id and name are kept so the related picker can show the previous link after
            // the user changes it.
            if (realDatajson.has("RelateId")) {
                this.relatedId = realDatajson.getString("RelateId");
                this.oldRelatedId = relatedId; // 记录原来的relatedId，变更关联时处理
            }
            if (realDatajson.has("RelateName")) {
                this.relatedName = realDatajson.getString("RelateName");
                this.oldRelatedName = relatedName; // 记录原来的relatedName，变更关联时处理
            }
            if (realDatajson.has("ClientName")) {
                name = realDatajson.getString("ClientName");
            }
            if (realDatajson.has("ClientCode")) {
                code = realDatajson.getString("ClientCode");
            }
            // An empty opening balance is shown as "0" rather than left blank.
            if (realDatajson.has("InitReceAmt")) {
                initAmt = realDatajson.getString("InitReceAmt");
                if (StringUtil.isStringEmpty(initAmt))
                    initAmt = "0";
            }
            if (realDatajson.has("CompanyTel")) {
                comTel = realDatajson.getString("CompanyTel");
            }
            if (realDatajson.has("ClientLink")) {
                link = realDatajson.getString("ClientLink");
            }
            if (realDatajson.has("ClientTel")) {
                tel = realDatajson.getString("ClientTel");
            }
            if (realDatajson.has("ClientFax")) {
                fax = realDatajson.getString("ClientFax");
            }
            if (realDatajson.has("ClientEmail")) {
                email = realDatajson.getString("ClientEmail");
            }
            if (realDatajson.has("ClientZipCode")) {
                zipCode = realDatajson.getString("ClientZipCode");
            }
            if (realDatajson.has("ClientQQ")) {
                qq = realDatajson.getString("ClientQQ");
            }
            if (realDatajson.has("WXCode")) {
                wx = BusiUtil.getValue(realDatajson, "WXCode");
            }

            if (realDatajson.has("ClientAddress")) {
                addr = realDatajson.getString("ClientAddress");
            }

            if (realDatajson.has("ClientRemark")) {
                remark = realDatajson.getString("ClientRemark");
            }

            // Converted with StringUtil.StringToInt.
            if (realDatajson.has("Ext1")) {
                if (realDatajson.getString("Ext1") != null)
                    creditQuota = StringUtil.StringToInt(realDatajson.getString("Ext1"));
            }
            // A local copy of the rank, used after the fields are filled to choose the level name
            // and id.
            String rank = "";
            if (realDatajson.has("ClientRank")) {
                clientRank = realDatajson.getString("ClientRank");
                rank = clientRank;
            }

            if (realDatajson.has("UserLoginName"))//登录账号
            {
                callNum = realDatajson.getString("UserLoginName");//登录账号
            }

            if (realDatajson.has("NickName"))//微信昵称
            {
                nickName = realDatajson.getString("NickName");//微信昵称
            }
            if (realDatajson.has("UserPassWord"))//登录密码
            {
                passwordStr = realDatajson.getString("UserPassWord");//登录密码
            }
            if (realDatajson.has("ClassId"))
                classId = realDatajson.getString("ClassId");
            if (realDatajson.has("ClassName"))
                className = realDatajson.getString("ClassName");
            if (realDatajson.has("CustomLevel"))
                customLevelName = realDatajson.getString("CustomLevel");
            if (realDatajson.has("BusiUserName"))
                busiName = realDatajson.getString("BusiUserName");
            if (realDatajson.has("DefaultOption"))
                defaultOption = realDatajson.getString("DefaultOption");
            if (realDatajson.has("IsShared"))
                sharedFlag = realDatajson.getString("IsShared");
            if (realDatajson.has("IsStop"))
                stopFlag = BusiUtil.getValue(realDatajson, "IsStop", 0);
            if (realDatajson.has("BusiUserId"))
                busiUserId = BusiUtil.getValue(realDatajson, "BusiUserId");

            // Falls back to the ClientName extra when the reply has no name.
            if (StringUtil.isStringEmpty(name)) name = clientName;
           // Both ids only replace the current values when the reply has them, so earlier values
           // survive a reply without them.
           String externalUserId =  BusiUtil.getValue(realDatajson, "ExternalUserId");
           if(StringUtil.isStringNotEmpty(externalUserId)){
               this.externalUserId = externalUserId;
           }
            String unionId =  BusiUtil.getValue(realDatajson, "UnionId");
            if(StringUtil.isStringNotEmpty(unionId)){
                this.unionId = unionId;
            }


            ((TextView)findViewById(R.id.isStop_lable)).setText("启用客户");
            // The switch label always reads as the customer version, whichever mode is set.
            nameEdit.setText(name);
            // A visible link picker shows the loaded name as its choice.
            if (linkCustomSelect.getVisibility() == View.VISIBLE)
                linkCustomSelect.setText(name);
            codeEdit.setText(code);
            initAmtEdit.setText(initAmt);
            // Approval re-applies the permission rule; the normal flow always shows the opening
            // balance.
            if (!isAddMode)
                updateInitAmtVisibility();
            else (findViewById(R.id.initAmt)).setVisibility(View.VISIBLE);
            comTelEdit.setText(comTel);
            faxEdit.setText(fax);
            emailEdit.setText(email);
            zipCodeEdit.setText(zipCode);
            qqEdit.setText(qq);
            wxEdit.setText(wx);
            addressEdit.setText(addr);
            remarkEdit.setText(remark);
            // Each value falls back from the reply to the intent extra; the salesman name then
            // falls back to the placeholder. Phone and login both fall back to the userLoginName
            // extra.
            busiName = StringUtil.isStringEmpty(busiName) ? busiUserName : busiName;
            busiName = StringUtil.isStringEmpty(busiName) ? "无" : busiName;
            callNum = StringUtil.isStringEmpty(callNum) ? loginUserName : callNum;
            link = StringUtil.isStringEmpty(link) ? clientLink : link;
            tel = StringUtil.isStringEmpty(tel) ? loginUserName : tel;
            busiUserId = StringUtil.isStringEmpty(busiUserId) ? this.busiUserId : busiUserId;
            passwordStr = StringUtil.isStringEmpty(passwordStr) ? userPassword : passwordStr;
            nickName = StringUtil.isStringEmpty(nickName) ? this.nickName : nickName;
            linkNameEdit.setText(link);
            telEdit.setText(tel);
            //停用业务员时 编辑不显示
            busiUserStatus = BusiUtil.getValue(realDatajson, "BusiUserStatus");
            // A deleted salesman is never shown. A stopped one ("1") is shown in a muted colour in
            // detail view but cleared in edit mode, so a stopped salesman is not saved back.
            // Otherwise the loaded salesman is shown.
            if (busiUserDeleted.equals("1")) {
                businessSelect.setText("", "无");
            } else {
                if (busiUserStatus.equals("1")) {
                    if (isDetailMode) {
                        businessSelect.setTextColor(getResources().getColor(R.color.list_item_bottom));
                        businessSelect.setText(busiUserId, busiName);
                    } else {
                        businessSelect.setTextColor(getResources().getColor(R.color.detail_content));
                        businessSelect.setText("", "无");
                    }
                } else if (!busiUserStatus.equals("1")) {
                    businessSelect.setText(busiUserId, busiName);
                }
            }

            // Login fields are filled in every mode; temporary records ("2") then hide the login
            // name and the online-shop notice.
            loginNameEdit.setText(callNum);
            passwordEdit.setText(passwordStr);
            wxAccountEdit.setText(nickName);
            if (temporaryFlag.equals("2")) {
                findViewById(R.id.internet_shop_msg).setVisibility(View.GONE);
                loginNameEdit.setVisibility(View.GONE);
            }
            // Default is shown as on only when the record is not also stopped, matching the rule
            // enforced at save time.
            if ("1".equals(defaultOption) && stopFlag != 1) {
                defaultImg.setImageResource(R.drawable.able);
                ((TextView) findViewById(R.id.is_default_text)).setText("启用");
            } else {
                defaultImg.setImageResource(R.drawable.unable);
                ((TextView) findViewById(R.id.is_default_text)).setText("停用");
            }
            // Stopped (1) shows the off image and label; any other value shows on.
            if (stopFlag ==1) {
                stopImg.setImageResource(R.drawable.unable);
                ((TextView) findViewById(R.id.isStop_text)).setText("停用");
            } else {
                stopImg.setImageResource(R.drawable.able);
                ((TextView) findViewById(R.id.isStop_text)).setText("启用");
            }
            if ("1".equals(sharedFlag)) {
                shareImg.setImageResource(R.drawable.able);
                ((TextView) findViewById(R.id.is_share_text)).setText("启用");
            } else {
                shareImg.setImageResource(R.drawable.unable);
                ((TextView) findViewById(R.id.is_share_text)).setText("停用");
            }

            // Ranks 0 to 3 replace the level name. Any other rank becomes "0" while keeping the
            // name already held, for example the server's CustomLevel or the default.
            if (rank.equals("0")) {
                this.customLevelName = "普通客户";
            } else if (rank.equals("1")) {
                this.customLevelName = "一级客户";
            } else if (rank.equals("2")) {
                this.customLevelName = "二级客户";
            } else if (rank.equals("3")) {
                this.customLevelName = "三级客户";
            } else {
                rank = "0";
            }
            this.customLevelId = rank;
            classSelect.setText(className, true);
            // Detail view: the login block is swapped for the online-store tip when the record has
            // neither login name nor nickname. Every input is locked, and the toggle images are
            // replaced by text labels.
            if (isDetailMode) {
                if (StringUtil.isStringEmpty(callNum) && StringUtil.isStringEmpty(nickName)) {
                    findViewById(R.id.ll_userlogin).setVisibility(View.GONE);
                    findViewById(R.id.onlineStoreTip).setVisibility(View.VISIBLE);
                }

                openLinkLayout.setVisibility(View.GONE);
                classSelect.setText(className, false);
                classSelect.setState(false, false);
                relatedSelect.setText(relatedName, false);
                relatedSelect.setState(false, false);
                this.customLevelSelect.setText(customLevelName, false);
                this.customLevelSelect.setState(false, false);

                // Locked with setState(false, ...) like the other fields, but with the second
                // argument true.
                nameEdit.setState(false, true);
                businessSelect.setState(false, false);
                businessSelect.setArrawVisible(false);
                loginNameEdit.setState(false, false);
                passwordEdit.setState(false, false);
                initAmtEdit.setState(false, false);
                comTelEdit.setState(false, false);
                linkNameEdit.setState(false, false);
                telEdit.setState(false, false);
                faxEdit.setState(false, false);
                emailEdit.setState(false, false);
                zipCodeEdit.setState(false, false);
                qqEdit.setState(false, false);
                wxEdit.setState(false, false);
                findViewById(R.id.rl_wx).setVisibility(View.VISIBLE);
                addressEdit.setState(false, false);

                // The company phone gets call, text and card buttons that capture the number.
                // contactName and displayClientName are shared fields read by the card handlers.
                if (StringUtil.isStringNotEmpty(comTel)) {
                    String frist = comTel;
                    comContactGroup.setVisibility(View.VISIBLE);
                    contactPhone = frist;
                    contactName = link;
                    displayClientName = name;
                    LinearLayout phoneButtom = (LinearLayout) this.findViewById(R.id.com_phone);
                    LinearLayout msgButtom = (LinearLayout) this.findViewById(R.id.com_messgage);
                    LinearLayout cardButtom = (LinearLayout) this.findViewById(R.id.com_name_card);
                    phoneButtom.setOnClickListener(v -> callComPhone(frist, v));
                    msgButtom.setOnClickListener(v -> smsComPhone(frist, v));
                    cardButtom.setOnClickListener(v -> nameCardComPhone(frist, v));
                }

                // The personal phone fills the same shared fields, so when both numbers exist
                // contactPhone ends up holding this one.
                if (StringUtil.isStringNotEmpty(tel)) {
                    String frist = tel;
                    contactGroup.setVisibility(View.VISIBLE);
                    contactPhone = frist;
                    contactName = link;
                    displayClientName = name;
                    LinearLayout phoneButtom = (LinearLayout) this.findViewById(R.id.phone);
                    LinearLayout msgButtom = (LinearLayout) this.findViewById(R.id.messgage);
                    LinearLayout cardButtom = (LinearLayout) this.findViewById(R.id.name_card);
                    phoneButtom.setOnClickListener(v -> callPersonPhone(frist, v));
                    msgButtom.setOnClickListener(v -> smsPersonPhone(frist, v));
                    cardButtom.setOnClickListener(v -> nameCardPersonPhone(frist, v));
                }

                findViewById(R.id.default_img).setVisibility(View.GONE);
                (findViewById(R.id.is_default_text_ll)).setVisibility(View.VISIBLE);
                findViewById(R.id.share_img).setVisibility(View.GONE);
                findViewById(R.id.isStop_img).setVisibility(View.GONE);
                findViewById(R.id.isStop_text_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.is_share_text).setVisibility(View.VISIBLE);
                // Remarks become read-only in detail view.
                remarkEdit.setCanEdit(false);

                // Product type 2 stops here, before the edit button and the "more" menu are added.
                if (BusiUtil.getProductType() == 2)//在线商城，详情不显示更多
                    return;

                // The edit button needs add/edit permission, a CanOperate extra that is either
                // true or absent, and a temporary flag other than "2"; the same condition is used
                // in initViews.
                if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT) && ((getIntent().hasExtra("CanOperate") && getIntent().getBooleanExtra("CanOperate", true))|| !getIntent().hasExtra("CanOperate"))&&!this.temporaryFlag.equals("2"))
                    //详情显示编辑按钮
                    titleBar.setBtnRightFirst(R.drawable.title_edit_btn, view -> onEditInfoFromMenu(view), "编辑信息");
                // The title bar pairs listeners with labels by position: first new sale, then
                // receive/pay. Labels are only added in customer mode.
                List<View.OnClickListener> onClickListeners = new LinkedList<>();
                onClickListeners.add(v -> onAddSaleClick(v));
                onClickListeners.add(v -> onReceivePayClick(v));

                List<String> itemArray = new LinkedList<>();
                if (isCustomMode) {
                    itemArray.add("新增销售");
                    itemArray.add("收款");
                }

                titleBar.setBtnRightThird(R.drawable.title_add_btn, onClickListeners, itemArray, "更多");
            } else {
                // Editable form: phone-book import is shown except in approval, the contact
                // buttons are hidden, and the toggle images return.
                if (4 != pageMode)
                    openLinkLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_userlogin).setVisibility(View.VISIBLE);
                findViewById(R.id.onlineStoreTip).setVisibility(View.GONE);
                classSelect.setText(className, true);
                classSelect.setState(true, true);
                relatedSelect.setText(relatedName, true);
                relatedSelect.setState(true, false);
                nameEdit.setState(true, true);
                this.customLevelSelect.setText(customLevelName, true);
                this.customLevelSelect.setState(true, true);
                // The opening balance stays locked when write-off is on outside online pattern, or
                // when the server denied editing it.
                if((UserLoginInfo.getInstances().getIsOpenWriteOff()&&!BusiUtil.isOnlinePattern())||!canEditInit)
                    initAmtEdit.setState(false, false);
                else
                    initAmtEdit.setState(true, false);
                loginNameEdit.setState(true, false);
                passwordEdit.setState(true, false);
                comTelEdit.setState(true, false);
                linkNameEdit.setState(true, false);
                telEdit.setState(true, false);
                faxEdit.setState(true, false);
                emailEdit.setState(true, false);
                zipCodeEdit.setState(true, false);
                qqEdit.setState(true, false);
                wxEdit.setState(true, false);
                findViewById(R.id.rl_wx).setVisibility(View.GONE);
                addressEdit.setState(true, false);
                contactGroup.setVisibility(View.GONE);
                comContactGroup.setVisibility(View.GONE);
                findViewById(R.id.default_img).setVisibility(View.VISIBLE);
                (findViewById(R.id.is_default_text_ll)).setVisibility(View.GONE);
                findViewById(R.id.isStop_img).setVisibility(View.VISIBLE);
                findViewById(R.id.isStop_text_ll).setVisibility(View.GONE);
                this.findViewById(R.id.share_img).setVisibility(View.VISIBLE);
                this.findViewById(R.id.is_share_text).setVisibility(View.GONE);
                remarkEdit.setCanEdit(true);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the call straight away with ACTION_CALL to the captured company number.
     */
    private void callComPhone(String frist, View v) {  //拨打电话
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+frist));
        this.startActivity(intent);
    }

    /**
     * Opens a text-message compose screen addressed to the captured company number.
     */
    private void smsComPhone(String frist, View v) { //短信
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+frist));
        this.startActivity(intent);
    }

    /**
     * Opens the messaging app with a card-style body built from the shared name and contact fields
     * plus the captured number.
     */
    private void nameCardComPhone(String frist, View v) { //名片
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body",
                "名称： "+displayClientName+"\n联系人："+contactName+"\n联系电话："+frist);
        sendIntent.setType("vnd.android-dir/mms-sms");
        this.startActivity(sendIntent);
    }

    /**
     * Same as callComPhone, but for the personal phone.
     */
    private void callPersonPhone(String frist, View v) { //拨打电话
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+frist));
        this.startActivity(intent);
    }

    /**
     * Same as smsComPhone, but for the personal phone.
     */
    private void smsPersonPhone(String frist, View v) { //短信
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+frist));
        this.startActivity(intent);
    }

    /**
     * Same card text as nameCardComPhone, built around the personal phone number.
     */
    private void nameCardPersonPhone(String frist, View v) { //名片
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body",
                "名称： "+displayClientName+"\n联系人："+contactName+"\n联系电话："+frist);
        sendIntent.setType("vnd.android-dir/mms-sms");
        this.startActivity(sendIntent);
    }

    /**
     * 编辑客户（供应商） 入口
     */
    private void onEditInfoFromMenu(View v) {
        // Same as onEditInfoClick except that pageMode and inPageTime are left alone;
        // setupModeUI's edit branch sets pageMode to 2 anyway.
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
        } else {
            isDetailMode = false;
            isFirstLoad = false;
            setContentView(R.layout.activity_order_custom_detail);
            initViews();
        }
    }

    /**
     * 添加销售（采购）
     */
    private void onAddSaleClick(View v) {
        // Blocked when editing is disabled, when the user lacks the add permission on the
        // inherited sale or buy menu, or when the record is stopped.
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }
        if (isCustomMode)// 客户
        {
            if (!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)) {
                AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
                return;
            }
            if (stopFlag == 1) {
                AndroidUtil.showToastMessage(this, "当前客户已停用，请启用该客户后再进行该操作", Toast.LENGTH_SHORT);
                return;
            }
        } else {
            if (!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD)) {
                AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
                return;
            }
            if (stopFlag == 1) {
                AndroidUtil.showToastMessage(this, "当前供应商已停用，请启用该客户后再进行该操作", Toast.LENGTH_SHORT);
                return;
            }
        }

        // Customer mode opens a new sale with the customer's id, name, contact, phone, address and
        // rank; supplier mode opens a new purchase with id and name. Both pass whether the record
        // is shared.
        Intent intent = new Intent();
        if (isCustomMode) {   // 客户
            intent.setAction(WiseActions.SaleAdd_Action);
            intent.putExtra("CustomId", clientId);
            intent.putExtra("CustomName", nameEdit.getText());
            intent.putExtra("ClientLink", linkNameEdit.getText());
            intent.putExtra("ClientTel", telEdit.getText());
            intent.putExtra("ClientAddress", addressEdit.getText());
            intent.putExtra("ClientRank", clientRank);
        } else {
            intent.setAction(WiseActions.BuyAdd_Action);
            intent.putExtra("SupplierId", clientId);
            intent.putExtra("SupplierName", nameEdit.getText());
        }
        intent.putExtra("IsShare", sharedFlag.equals("1"));
        startActivity(intent);
    }

    /**
     * 收款（付款）
     */
    private void onReceivePayClick(View v) {
        // Blocked when editing is disabled, when the user is not in online pattern, when the
        // receive or pay permission is missing, or when the record is stopped.
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }

        // The preference key is the lowercased user id plus a fixed suffix, and a missing value
        // counts as online.
        Boolean IsOnlinePattern = BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true); // 默认在线模式
        if (!IsOnlinePattern) {
            AndroidUtil.showToastMessage(this, getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
            return;
        }

        if (isCustomMode)// 客户
        {
            if (!BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC)) {
                AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
                return;
            }
            if (stopFlag == 1) {
                AndroidUtil.showToastMessage(this, "当前客户已停用，请启用该客户后再进行该操作", Toast.LENGTH_SHORT);
                return;
            }
        } else {
            if (!BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY)) {
                AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
                return;
            }
            if (stopFlag == 1) {
                AndroidUtil.showToastMessage(this, "当前供应商已停用，请启用该客户后再进行该操作", Toast.LENGTH_SHORT);
                return;
            }
        }
        Intent intent = new Intent();
        intent.setAction(WiseActions.ReceivePayAdd_Action);
        // The same screen opens as a receipt for customers and as a payment for suppliers.
        if (isCustomMode) // 客户
        {
            intent.putExtra("is_pay", false);
        } else {
            intent.putExtra("is_pay", true);
        }
        intent.putExtra("ContactName", nameEdit.getText());
        intent.putExtra("CSId", clientId);
        intent.putExtra("TotalAmt", totalAmount);
        intent.putExtra("IsFromContact", true);
        // IsNotShare is true exactly when sharedFlag is "0".
        intent.putExtra("IsNotShare", sharedFlag.equals("0"));
        baseAct.startActivity(intent);
    }

    /**
     * Routes each asynchronous reply by action name when its RP_IsSuccess value is true. Otherwise
     * it clears the submit guard for saves and shows the server message in a dialog, except for
     * general-period lookups and page-tracking records, which fail silently.
     */
    @Override
    public void handle(Object data, MessageType messageType) {

        try {
            JSONObject returnData = null;
            if (data instanceof BusinessData) {
                BusinessData businessData = (BusinessData) data;
                JSONObject jsonO = businessData.getData();
                boolean hasError = jsonO.getBoolean(BusinessData.RP_IsSuccess);

                if (hasError) {
                    if ("CustomBusiness.saveCustom".equals(businessData.getActionName())) {
                        // Logs a page-tracking record with module 1022, covering the time from
                        // inPageTime until now.
                        commonBusiness.saveBuriedPointRecord(1022, inPageTime, DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1022)); //埋点

                        returnData = businessData.getData().getJSONObject("Data");
                        String id = returnData.getString("ClientId");
                        // Approval shows its own completion text; other saves show the server
                        // message.
                        AndroidUtil.showToastMessage(this, (!isAddMode ? "审核完成" : businessData.getData().getString(BusinessData.RP_Message)), Toast.LENGTH_SHORT);
                        // Both list base classes are told to reload once, so the saved record
                        // appears when the user returns.
                        BaseTabListActivity.isRunReloadOnce = true;
                        BaseListActivity.isRunReloadOnce = true;
                        // Records opened from the contacts picker just close; all others go
                        // through goFinishPage with the saved id.
                        if (isFromSelectCustom) //如果是从通讯录界面跳到新增界面
                            finish();
                        else goFinishPage(1, id);
                        // Cleared after navigation is requested, so the guard is released on every
                        // success.
                        isSubmitting = false;
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName()))
                        getSOBState(businessData);
                    else if ("CustomBusiness.QueryCustomDetail".equals(businessData.getActionName())) {
                        // The reply is stored first because setDetail and parseAccountData both
                        // read detailData; the account widgets are rebound in case the layout was
                        // inflated again.
                        detailData = businessData;
                        setDetail();
                        //账期管理赋值 Begin
                        bindAccountViews();
                        parseAccountData();
                        //账期管理赋值 End
                    } else if ("CustomBusiness.QueryNoAuditCustomDetail".equals(businessData.getActionName())) {
                        // Approval replies always take the editable layout and ask for a fresh
                        // record code; the management switch is then unlocked so the approver can
                        // change it.
                        detailData = businessData;
                        this.isDetailMode = false;
                        setDetail();
                        loadBillNo();
                        //账期管理赋值 Begin
                        bindAccountViews();
                        parseAccountData();
                        //账期管理赋值 End
                        accountManageSwitch.setState(true, false);
                    } else if (CommonBusiness.ACT_QueryBillNoByType.equals(businessData.getActionName())) {
                        setBillNoByType(businessData);
                    } else if ("CustomBusiness.removeCustom".equals(businessData.getActionName()) ||
                            SupplierBusiness.ACT_RemoveSupplier.equals(businessData.getActionName())) {
                        returnData = businessData.getData();
                        AndroidUtil.showToastMessage(baseAct, returnData.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        backReload();
                    } else if ("ACT_querySystemAllDefault".equals(businessData.getActionName())) { // 默认查询
                        // Only the first default class in the list is used, and an empty list
                        // leaves the class empty as setupModeUI set it.
                        JSONObject realDataObj = businessData.getData().getJSONObject("Data");
                        JSONArray jsonArray = null;
                        if (isCustomMode) {
                            if (realDataObj.has("DefaulstClientClassList")) {
                                jsonArray = realDataObj.getJSONArray("DefaulstClientClassList");
                                if (jsonArray.length() > 0) {
                                    classId = jsonArray.getJSONObject(0).getString("ClassId"); // 只取第一个
                                    className = jsonArray.getJSONObject(0).getString("ClassName");
                                    classSelect.setText(classId, className);
                                }
                            }
                        } else {
                            if (realDataObj.has("DefaulstSupplierClassList")) {
                                jsonArray = realDataObj.getJSONArray("DefaulstSupplierClassList");
                                if (jsonArray.length() > 0) {
                                    classId = jsonArray.getJSONObject(0).getString("ClassId"); // 供应商只取第一个
                                    className = jsonArray.getJSONObject(0).getString("ClassName");
                                    classSelect.setText(classId, className);
                                }
                            }
                        }
                    } else

                    if (CommonBusiness.ACT_Common_GetCSIsShareConfig.equals(businessData.getActionName())) {
                        // Only a "1" config value turns sharing on; any other value leaves the "0"
                        // that setupModeUI set.
                        if ("1".equals(businessData.getData()
                                .getJSONObject("Data")
                                .getString("ConfigValue"))) {
                            this.sharedFlag = "1";
                            shareImg.setImageResource(R.drawable.able);
                        }

                    } else if ("CustomBusiness.ACT_QueryGeneralAPInfo".equals(businessData.getActionName()))//查询普通账户信息
                    {
                        // The general period from the server becomes the read-only snapshot, and
                        // the section is then built with it.
                        accountManageLayout.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        generalPeriod.update(jsonObject.getString("Period"),
                                jsonObject.getString("StartDate"),
                                jsonObject.getString("AccountDate"),
                                jsonObject.getString("CreditLimit"));
                        loadAccountSection();
                    } else if ("CustomBusiness.ACT_QueryGlobalAPState".equals(businessData.getActionName()))//查询是否开启账期管理
                    {
                        // When the global switch is on, the general period is fetched next; when
                        // it is off, the section stays hidden.
                        isGlobalApEnabled = businessData.getData().getBoolean(BusinessData.PARAM_DATA);
                        if (isGlobalApEnabled) {
                            customBusiness.queryGeneralAPInfo();
                        } else accountManageLayout.setVisibility(View.GONE);
                    }
                } else {
                    // A failed save releases the guard so the user can try again.
                    if (SupplierBusiness.ACT_SaveSupplier.equals(businessData.getActionName())
                            || "CustomBusiness.saveCustom".equals(businessData.getActionName())) {
                        isSubmitting = false;
                    }
                    if (!"CustomBusiness.ACT_QueryGeneralAPInfo".equals(businessData.getActionName())
                            && !CommonBusiness.ACT_SaveBuriedPointRecord.equals(businessData.getActionName())) {
                        sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the tab list for one reload before closing, so a deleted record disappears.
     */
    public void backReload() {
        BaseTabListActivity.isRunReloadOnce = true;
        finish();
    }

    /**
     * Either closes straight away, when the user has set the per-account close-after-save
     * preference, or opens the shared finished screen with the saved record's details.
     */
    public void goFinishPage(int type, String id) {
        String key = "";
        boolean showAdd = true;
        if (1 == type) {
            key = "CloseSavedCustomActivity";
        } else key = "";
        // The preference key is the contact id plus the key chosen above; a missing preference
        // counts as false.
        if (BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getContactId() + key, false)) {
            finish();
        } else {
            BaseTabListActivity.isRunReloadOnce = true;
            Intent intent = new Intent();
            intent.setClass(baseContext, CommonFinishedActivity.class);
            // Type 1 sends BusiType 7 and any other type sends 8.
            if (1 == type) {
                intent.putExtra("BusiType", 7);
            } else {
                intent.putExtra("BusiType", 8);
            }

            intent.putExtra("CSName", nameEdit.getText().toString().trim());
            intent.putExtra("ClientLink", linkNameEdit.getText().toString().trim());
            intent.putExtra("ClientTel", telEdit.getText().toString().trim());
            intent.putExtra("ClientAddress", addressEdit.getText().toString().trim());
            intent.putExtra("isEditClient", pageMode == 2);
            intent.putExtra("ClientRank", this.clientRank);
            intent.putExtra("ShareState", this.sharedFlag);
            intent.putExtra("UserLoginName", this.loginNameEdit.getText());
            intent.putExtra("UserLoginPassword", this.passwordEdit.getText());
            // The placeholder nickname is sent as an empty string.
            intent.putExtra("UserLoginWX", this.wxAccountEdit.getText().equals("无")?"":this.wxAccountEdit.getText());
            intent.putExtra("CSId", id);
            // A new record (add mode and no id) sends false; every other case sends showAdd, which
            // is always true here.
            intent.putExtra("NotShowAdd", isAddMode && !StringUtil.isStringNotEmpty(clientId) ? false : showAdd);
            startActivity(intent);
            finish();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The analytics click hook runs first for every click.
        VdsAgent.onClick(this, v);
        int type = 0;
        int viewId = v.getId();
        // Switching between customer and supplier requires add/edit permission on the target menu;
        // the layout is rebuilt, the related record cleared and the sharing default queried again.
        if (viewId == R.id.type_img) {
            if (isCustomMode) {// 如果是客户改成供应商
                if (BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)) {
                    this.isCustomMode = false;
                    setupModeUI();
                    clearRelatedData();
                    queryShareConfig();
                } else {
                    AndroidUtil.showToastMessage(this, "您没有添加供应商的权限！", Toast.LENGTH_LONG);
                    return;
                }
            } else { // 改成客户
                if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {
                    this.isCustomMode = true;
                    setupModeUI();
                    clearRelatedData();
                    queryShareConfig();
                } else {
                    AndroidUtil.showToastMessage(this, "您没有添加客户的权限！", Toast.LENGTH_LONG);
                    return;
                }
            }
        } else if (viewId == R.id.classId) {
            // In edit mode only, the class picker opens with ActionType 3 for customers or 4 for
            // suppliers; onActivityResult treats result codes 3 and 4 as the class choice.
            if (!this.isDetailMode) {
                Intent intent = new Intent();
                intent.putExtra("ClassId", classId);
                type = isCustomMode ? 3 : 4;
                intent.putExtra("ActionType", type);
                intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
                this.startActivityForResult(intent, 1);
            }
        } else if (viewId == R.id.custom_level) {
            // Level picker, request 11; its choice comes back under result code 814.
            if (!this.isDetailMode) {
                Intent intent = new Intent();
                intent.putExtra("Id", this.customLevelId);
                intent.putExtra("add", true);
                intent.setClass(this, CustomLevelSelect.class);
                this.startActivityForResult(intent, 11);
            }
        } else if (viewId == R.id.default_img) {
            // Toggles the default flag between "1" and "0" with its image; stopping can still
            // clear it later.
            if ("1".equals(this.defaultOption)) {
                this.defaultImg.setImageResource(R.drawable.unable);
                this.defaultOption = "0";
            } else {
                this.defaultImg.setImageResource(R.drawable.able);
                this.defaultOption = "1";
            }
        } else if (viewId == R.id.examine_img) { //审核状态
            // Turning approval back on shows the main section and the link row, and the link
            // picker again only if linkFlag is "1". Turning it off sets "0", hides them and shows
            // the tip, which also makes saveService skip validation.
            if (examineFlag.equals("0")) {
                examineImg.setImageResource(R.drawable.able);
                examineFlag = "1";
                findViewById(R.id.main_info).setVisibility(View.VISIBLE);
                if(linkFlag.equals("1"))
                    findViewById(R.id.link_custom).setVisibility(View.VISIBLE);
                findViewById(R.id.link_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.examine_tip).setVisibility(View.GONE);
            } else {
                examineImg.setImageResource(R.drawable.unable);
                examineFlag = "0";
                findViewById(R.id.main_info).setVisibility(View.GONE);
                findViewById(R.id.link_ll).setVisibility(View.GONE);
                findViewById(R.id.link_custom).setVisibility(View.GONE);
                findViewById(R.id.examine_tip).setVisibility(View.VISIBLE);
            }
        } else if (viewId == R.id.link_old_custom_img) { //是否关联客户
            // Turning linking off also clears the code, clientId and relatedClientId, so the save
            // no longer targets the linked record.
            if (linkFlag.equals("0"))
            {
                linkOldImg.setImageResource(R.drawable.able);
                linkFlag = "1";
                linkCustomSelect.setVisibility(View.VISIBLE);
                linkCustomSelect.setFirstLineVisiable(true);
            }
            else {
                linkOldImg.setImageResource(R.drawable.unable);
                linkFlag = "0";
                linkCustomSelect.setVisibility(View.GONE);
                codeEdit.setText("");
                clientId = "";
                relatedClientId = "";
            }
        } else if (viewId == R.id.isStop_img) {
            // In compatibility mode while editing, an active record cannot be stopped, but a
            // stopped one can still be re-enabled.
            if (!BusiUtil.isOnlinePattern() && this.pageMode == 2 && stopFlag!=1){
                this.showToastMessage("当前为兼容模式，不能执行该操作");
                return;
            }
            if (isCustomMode) {
                // Stopping a customer also clears its default flag and image; the supplier branch
                // below only flips the stop state.
                if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_STOP)) {
                    if (this.stopFlag == 1) {
                        this.stopImg.setImageResource(R.drawable.able);
                        this.stopFlag = 0;
                    } else {
                        this.stopImg.setImageResource(R.drawable.unable);
                        this.stopFlag = 1;
                        if (defaultOption.equals("1")) {
                            defaultOption = "0";
                            this.defaultImg.setImageResource(R.drawable.unable);
                        }
                    }
                } else {
                    AndroidUtil.showToastMessage(this, "您没有启用停用的权限！", Toast.LENGTH_LONG);
                    return;
                }
            } else {
                if (BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_STOP)) {
                    if (this.stopFlag == 1) {
                        this.stopImg.setImageResource(R.drawable.able);
                        this.stopFlag = 0;
                    } else {
                        this.stopImg.setImageResource(R.drawable.unable);
                        this.stopFlag = 1;
                    }
                } else {
                    AndroidUtil.showToastMessage(this, "您没有启用停用的权限！", Toast.LENGTH_LONG);
                    return;
                }
            }
        } else if (viewId == R.id.share_img) {
            // Toggles the sharing flag between "1" and "0" with its image.
            if ("1".equals(this.sharedFlag)) {
                this.shareImg.setImageResource(R.drawable.unable);
                this.sharedFlag = "0";
            } else {
                this.shareImg.setImageResource(R.drawable.able);
                this.sharedFlag = "1";
            }
        } else if (viewId == R.id.business) {
            // Salesman picker, request 111; onActivityResult accepts its answer only with result
            // code 2.
            if (!isDetailMode) {
                Intent intent = new Intent();
                intent.setClass(this, SaleListSelectOperaterActivity.class);
                intent.putExtra("Id", this.businessSelect.getSelectValue());
                intent.putExtra("Name", this.businessSelect.getText());
                intent.putExtra("IsRelateClient", true);
                startActivityForResult(intent, 111);
            }
        } else if (viewId == R.id.delete_contacts) {
            // Deletion works only in online pattern and asks first; the reply is handled in
            // handle, which shows the message and calls backReload.
            if (!BusiUtil.isOnlinePattern()){
                this.showToastMessage("当前为兼容模式，不能执行该操作");
                return;
            }

            String title = "";
            if (isCustomMode) {
                title = "确定要删除当前的客户吗？";
            } else {
                title = "确定要删除当前的供应商吗？";
            }
            confirm(title, (dialog, which) -> {
                try {
                    if (isCustomMode) {
                        customBusiness.removeCustom(clientId);
                    } else {
                        supplierBusiness.removeSupplier(clientId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        } else if (viewId == R.id.open_link) {
            try {
                // Phone-book picker limited to phone entries, request 0; any failure to start it
                // is only logged.
                Intent intentLink = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intentLink, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (viewId == R.id.link_custom) {
            // Linked-record picker, request 222, with extras asking for approved unit records
            // only.
            Intent it = new Intent();
            it.putExtra("ActionType", true); //是否是从客户界面跳过去的
            it.putExtra("IsAudit", "1");//是否已审核,审核状态
            it.putExtra("FilterClient", "1");//筛选条件。1 只显示单位且审核状态
            it.setClass(CustomSupplierOrderDetailActivity.this, ContactsSelectListActivity.class);
            startActivityForResult(it, 222);
        } else if (viewId == R.id.relatedId) {
            // Related-record picker in edit mode, request 1, carrying the current and the original
            // link; its answer comes back under result code 5.
            if (!isDetailMode) {
                Intent relatedIntent = new Intent();
                relatedIntent.putExtra("Id", this.relatedId);
                relatedIntent.putExtra("Name", this.relatedName);
                relatedIntent.putExtra("ActionType", false);
                relatedIntent.putExtra("OldId", oldRelatedId);
                relatedIntent.putExtra("OldName", oldRelatedName);
                relatedIntent.putExtra("IsFromCustom", true);
                relatedIntent.setAction(WiseActions.ContactsSelect_Action);
                this.startActivityForResult(relatedIntent, 1);
            }
        } else if (viewId == R.id.iv_link) {
            // Explains that contact, phone and address are copied into delivery details when an
            // order is created.
            alert("开单时，会将联系人、联系电话、联系地址信息直接带入客户送货信息；");
        } else if (viewId == R.id.ll_expand_more) {
            // Expanding hides the expander and shows the extra fields; the scroll-bottom detection
            // clicks it the same way.
            findViewById(R.id.ll_expand_more).setVisibility(View.GONE);
            findViewById(R.id.ll_more).setVisibility(View.VISIBLE);
        } else if (viewId == R.id.rl_wx) {
            // Copies the WeChat field text to the clipboard, which is only offered in detail view.
            ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cmb.setText(wxEdit.getText());
            showToastMessage("复制成功");
        }
    }

    /**
     * Clears the related record and its picker text when the mode changes.
     */
    private void clearRelatedData() {
        this.relatedId = "";
        this.relatedName = "";
        this.relatedSelect.setText(relatedName, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware back key follows the same rules as the title-bar back button: approval
        // asks, detail and new records close, and edit mode returns to detail by rerunning
        // readIntentData.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!isAddMode )
            {
                confirm("是否关闭客户审核页面并返回列表页面",
                        "确定",
                        "取消",
                        (dialog, which) -> finish(),
                        (dialog, which) -> dialog.dismiss());
                // Returning true consumes the key so the activity stays open until the dialog
                // answers.
                return true;
            }
            else {
                if (this.isDetailMode || (!this.isDetailMode && !StringUtil.isStringNotEmpty(this.clientId))) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    readIntentData();
                    return true;
                }
            }
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    //账期管理 Begin

    /**
     * 加载账期部分
     */
    private void loadAccountSection() {
        // Detail view builds no editors. Otherwise it binds the widgets, attaches the switch,
        // button and text listeners, and restores the switches from the loaded data or from the
        // defaults.
        if (isDetailMode) //详情模式不处理
            return;
        bindAccountViews();
        generalAccountSwitch.setState(true, false);
        //监听普通账期开关
        generalAccountSwitch.addToggleOnClickListener(v -> onGeneralSwitchClick(v));
        //账期管理开关状态更新
        accountManageSwitch.addToggleOnClickListener(v -> onManageSwitchClick(v));

        //添加按钮事件 Begin
        addPeriodBtn.setOnClickListener(v -> onPeriodAddClick(v));
        minusPeriodBtn.setOnClickListener(v -> onPeriodMinusClick(v));
        // Restricts the period field to 1 to 12. beforeTextChanged remembers the last valid text,
        // and onTextChanged puts it back on a bad value. Example: "1" followed by typing "3" gives
        // "13", which is over 12, so "1" is restored. Setting the text calls the watcher again,
        // but the restored value is valid, so it stops there. An empty field is left alone.
        periodEdit.addTextChangedListener(new TextWatcher() {

            String lastValidPeriod = "1";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (StringUtil.isStringNotEmpty(s.toString())) {
                    if (Integer.valueOf(s.toString()) > 12 || Integer.valueOf(s.toString()) == 0) {
                        return;
                    } else lastValidPeriod = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isStringNotEmpty(s.toString())) {
                    if (Integer.valueOf(s.toString()) > 12 || Integer.valueOf(s.toString()) == 0) {
                        periodEdit.setText(lastValidPeriod);
                        periodEdit.setSelection(periodEdit.getText().toString().length());
                        AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "账期周期填值必须在1-12之间", Toast.LENGTH_LONG);
                        return;
                    }
                    // Button images are updated only for accepted values.
                    updatePeriodButtons();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //监听信用额度输入范围
        creditLimitEdit.setTxtValueHint("不填视为无信用额度限制");
        // Limits the credit field to values from 0 up to but not including one thousand million. A
        // lone "." is cleared, and anything the type 4 validator rejects is replaced by the last
        // non-empty value seen before the change. Example: typing a value of 1000000000 shows the
        // range toast and restores the previous value.
        creditLimitEdit.addOnTextChangeListener(new TextWatcher() {

            //记录合法的信用额度值
            private String lastValidLimit = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(".")) {
                    creditLimitEdit.setText("");
                    return;
                }
                if (StringUtil.isStringNotEmpty(s.toString())) {
                    if (StringUtil.doubleStrToDouble(s.toString()) >= 1000000000 || StringUtil.doubleStrToDouble(s.toString()) < 0) {
                        AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "信用额度填值必须在0-10亿之间", Toast.LENGTH_LONG);
                        creditLimitEdit.setText(lastValidLimit);
                        creditLimitEdit.setValueSelected(creditLimitEdit.getText().length());
                        return;
                    }
                }
                try {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(new JSONObject().put(Validator.Param_Tip, "信用额度").put(Validator.Param_MustInput, false).put(Validator.Param_Value, s.toString()).put(Validator.Param_Type, 4));
                    JSONObject jsonObject = Validator.validatorData(jsonArray);
                    if (!jsonObject.getBoolean(Validator.Param_CanExecute)) {
                        AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, jsonObject.getString(Validator.Param_ErrorMsg), Toast.LENGTH_LONG);
                        creditLimitEdit.setText(lastValidLimit);
                        creditLimitEdit.setValueSelected(creditLimitEdit.getText().length());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (StringUtil.isStringNotEmpty(s.toString())) {
                    lastValidLimit = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Before any detail is loaded, management starts off and the general period is selected.
        // After loading, the custom snapshot is written into the fields first and the switches are
        // then restored from the parsed flags.
        if (!isAccountLoaded) {
            setAccountManage(false);
            setGeneralAccount(true);
        } else {
            if (isGlobalApEnabled) { //开启才显示
                accountManageLayout.setVisibility(View.VISIBLE);
            }
            applyPeriod(customPeriod);
            setAccountManage(hasAccountPeriod);
            setGeneralAccount(isGeneralAccount);
        }
    }

    /**
     * Both switches just flip the current flag through their setters.
     */
    private void onGeneralSwitchClick(View v) {
        toggleGeneralAccount();
    }

    private void onManageSwitchClick(View v) {//账期管理按钮
        toggleAccountManage();
    }

    /**
     * 周期增加，最多为12个月
     */
    private void onPeriodAddClick(View v) {
        // An empty field counts as 0, so a tap writes "1"; at 12 nothing happens.
        int periodValue;
        if (StringUtil.isStringEmpty(periodEdit.getText().toString())) {
            periodValue = 0;
        } else
            periodValue = Integer.valueOf(periodEdit.getText().toString());
        if (periodValue < 12) {
            periodEdit.setText("" + ++periodValue);
            updatePeriodButtons();
        }
    }

    /**
     * 周期减小，最少为1个月
     */
    private void onPeriodMinusClick(View v) {
        // An empty field counts as 2, so a tap writes "1"; at 1 nothing happens.
        int periodValue;
        if (StringUtil.isStringEmpty(periodEdit.getText().toString())) {
            periodValue = 2;
        } else
            periodValue = Integer.valueOf(periodEdit.getText().toString());
        if (periodValue > 1) {
            periodEdit.setText("" + --periodValue);
            updatePeriodButtons();
        }

    }

    /**
     * 解析后台返回的账期管理数据
     *
     * @throws JSONException
     */
    private void parseAccountData() throws JSONException {
        // An account period counts only when APId is present, the user's account-period option is
        // on and IsDelAP is "0". ApType "1" fills the general snapshot and any other value fills
        // the custom one. A credit limit of "0" is stored as empty, which the field's hint shows
        // as no limit.
        JSONObject jsonObject = detailData.getData().getJSONObject(BusinessData.PARAM_DATA);
        if (jsonObject.has("APId") && UserLoginInfo.getInstances().getIsOpenAccountPeriod() && jsonObject.getString("IsDelAP").equals("0")) {
            hasAccountPeriod = true;
            //1：普通模式账户，其他：自定义账户
            if (jsonObject.getString("ApType").equals("1")) {//普通模式
                isGeneralAccount = true;
                generalPeriod.update(jsonObject.getString("Period"),
                        jsonObject.getString("StartDate"),
                        jsonObject.getString("AccountDate"),
                        jsonObject.getString("CreditLimit").equals("0") ? "" : jsonObject.getString("CreditLimit"));
            } else {
                isGeneralAccount = false;
                customPeriod.update(jsonObject.getString("Period"),
                        jsonObject.getString("StartDate"),
                        jsonObject.getString("AccountDate"),
                        jsonObject.getString("CreditLimit").equals("0") ? "" : jsonObject.getString("CreditLimit"));
            }
        } else {
            hasAccountPeriod = false;
        }
        // Marks the data as loaded, so later calls to loadAccountSection restore these values
        // instead of the defaults.
        isAccountLoaded = true;
        updateAccountUi();
    }

    /**
     * 根据账期数据刷新账期管理界面
     */
    private void updateAccountUi() {
        // Shows the active snapshot. In approval with a custom period every editor is unlocked;
        // otherwise the values are locked, and only approval keeps the type switch usable.
        if (hasAccountPeriod) {
            accountManageSwitch.setText("1");
            accountLayout.setVisibility(View.VISIBLE);
            if (isGeneralAccount) {//普通账期
                generalAccountSwitch.setText("1");
                applyPeriod(generalPeriod);
            } else {
                generalAccountSwitch.setText("0");//自定义账期
                applyPeriod(customPeriod);
            }

            if (pageMode == 4 && !isGeneralAccount) {
                generalAccountSwitch.setState(true, true);
                addPeriodBtn.setVisibility(View.VISIBLE);
                minusPeriodBtn.setVisibility(View.VISIBLE);
                periodEdit.setEnabled(true);
                startDayView.setState(true, true);
                startDayView.setArrawVisible(true);
                settleDayView.setState(true, true);
                settleDayView.setArrawVisible(true);
                creditLimitEdit.setState(true, true);
                accountTipLayout.setVisibility(View.VISIBLE);
            } else {
                if (pageMode == 4) {
                    generalAccountSwitch.setState(true, true);
                } else {
                    generalAccountSwitch.setState(false, false);
                }
                addPeriodBtn.setVisibility(View.GONE);
                minusPeriodBtn.setVisibility(View.GONE);
                periodEdit.setEnabled(false);
                startDayView.setState(false, false);
                startDayView.setArrawVisible(false);
                settleDayView.setState(false, false);
                settleDayView.setArrawVisible(false);
                creditLimitEdit.setState(false, false);
                accountTipLayout.setVisibility(View.GONE);
            }
        } else {
            accountManageSwitch.setText("0");
            accountLayout.setVisibility(View.GONE);
        }
        // The management switch itself can only be changed in approval.
        if (pageMode == 4)
            accountManageSwitch.setState(true, true);
        else accountManageSwitch.setState(false, false);
    }

    /**
     * 绑定账期各个控件
     */
    private void bindAccountViews() {
        // Must run after each setContentView, because the stored references otherwise point to
        // views that are no longer on screen.
        accountManageSwitch = (DropDownView) findViewById(R.id.account_manage_switch);
        generalAccountSwitch = (DropDownView) findViewById(R.id.general_account_switch);
        generalAccountSwitch.setForAccount(true);
        addPeriodBtn = (Button) findViewById(R.id.btn_add);
        minusPeriodBtn = (Button) findViewById(R.id.btn_minus);
        periodEdit = (EditText) findViewById(R.id.et_account_period);
        startDayView = (DropDownView) findViewById(R.id.account_start_day);
        settleDayView = (DropDownView) findViewById(R.id.account_settle_day);
        creditLimitEdit = (FormEditText) findViewById(R.id.line_of_credit);
        // setNoLimited(true) is applied to the credit field every time it is bound.
        creditLimitEdit.setNoLimited(true); //无限制
        accountTipLayout = (LinearLayout) findViewById(R.id.ll_account_manage_tip);
        accountLayout = (LinearLayout) findViewById(R.id.ll_account);
    }

    /**
     * Writes one snapshot into the four account widgets; the snapshot is not changed.
     */
    private void setPeriodFields(String period, String startDate, String accDate, String limit) {

        periodEdit.setText(period);
        startDayView.setText(startDate);
        settleDayView.setText(accDate);
        creditLimitEdit.setText(limit);
    }

    private void applyPeriod(AccountPeriod accountPeriod) {
        setPeriodFields(accountPeriod.period, accountPeriod.startDate, accountPeriod.accountDate, accountPeriod.creditLimit);
    }

    /**
     * Flips the management switch through setAccountManage, which also stores the new state.
     */
    private void toggleAccountManage() {
        setAccountManage(!hasAccountPeriod);
    }

    /**
     * 设置账期管理开关状态
     */
    private void setAccountManage(boolean hasAccountPeriod) {
        // On shows the period block and hides the tip; off does the reverse. The field is updated
        // last, from the argument.
        if (hasAccountPeriod) {
            accountManageSwitch.setText("1");
            accountLayout.setVisibility(View.VISIBLE);
            accountTipLayout.setVisibility(View.GONE);
        } else {
            accountManageSwitch.setText("0");
            accountLayout.setVisibility(View.GONE);
            accountTipLayout.setVisibility(View.VISIBLE);
        }
        this.hasAccountPeriod = hasAccountPeriod;
    }

    /**
     * Flips between the general and the custom period through setGeneralAccount.
     */
    private void toggleGeneralAccount() {
        setGeneralAccount(!isGeneralAccount);
    }

    /**
     * 切换普通账期/自定义账期，普通账期不可编辑
     */
    private void setGeneralAccount(boolean isGeneralAccount) {
        // Leaving a custom period first copies the widget values into customPeriod, so switching
        // back brings the user's entries back. The general period is then shown read-only.
        if (isGeneralAccount) {
            generalAccountSwitch.setText("1");
            if (!this.isGeneralAccount) {
                customPeriod.update(periodEdit.getText().toString(), startDayView.getText(), settleDayView.getText(), creditLimitEdit.getText());
            }
            addPeriodBtn.setVisibility(View.INVISIBLE);
            minusPeriodBtn.setVisibility(View.GONE);
            periodEdit.setEnabled(false);
            startDayView.setState(false, false);
            startDayView.setArrawVisible(false);
            settleDayView.setState(false, false);
            settleDayView.setArrawVisible(false);
            creditLimitEdit.setState(false, false);
            applyPeriod(generalPeriod);
        } else {
            // The custom period unlocks the editors and shows its saved snapshot.
            generalAccountSwitch.setText("0");
            addPeriodBtn.setVisibility(View.VISIBLE);
            minusPeriodBtn.setVisibility(View.VISIBLE);
            periodEdit.setEnabled(true);
            startDayView.setState(true, true);
            startDayView.setArrawVisible(true);
            settleDayView.setState(true, true);
            settleDayView.setArrawVisible(true);
            creditLimitEdit.setState(true, false);
            applyPeriod(customPeriod);
        }
        this.isGeneralAccount = isGeneralAccount;
    }

    /**
     * Greys out the minus button at 1 and the plus button at 12, with both active in between;
     * values outside 1 to 12 leave the images as they are.
     */
    private void updatePeriodButtons() {
        int periodValue = Integer.valueOf(periodEdit.getText().toString());
        if (periodValue > 1 && periodValue < 12) {//1-12之间两边按键可用
            addPeriodBtn.setBackgroundResource(R.drawable.plus_btn_true);
            minusPeriodBtn.setBackgroundResource(R.drawable.short_btn_true);
        } else if (periodValue == 1)//到达1时减按键置灰
        {
            addPeriodBtn.setBackgroundResource(R.drawable.plus_btn_true);
            minusPeriodBtn.setBackgroundResource(R.drawable.short_btn_false);
        } else if (periodValue == 12)//到达12时加按键置灰
        {
            addPeriodBtn.setBackgroundResource(R.drawable.plus_btn_false);
            minusPeriodBtn.setBackgroundResource(R.drawable.short_btn_true);
        }
    }

    /**
     * Mutable holder for one period's text values. It starts with period "1", fixed sample start
     * and settlement days and an empty credit limit, and update replaces all four values at once.
     */
    private class AccountPeriod {
        private String period = "1", startDate = "2016-01-01", accountDate = "2016-02-15", creditLimit = "";

        public AccountPeriod() {
        }

        /**
         * 保存账期的周期、起始日、结算日和信用额度
         */
        public void update(String period, String startDate, String accountDate, String creditLimit) {
            this.period = period;
            this.startDate = startDate;
            this.accountDate = accountDate;
            this.creditLimit = creditLimit;
        }
    }

    //账期管理 End

    @Override
    protected void onResume() {
        // The accelerometer listener is registered only while the screen is in front, and baseAct
        // is reset so business helpers built later talk to this screen.
        super.onResume();
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        baseAct = this;
    }

    @Override
    protected void onStop() {
        // Unregisters the shake listener so no shake events arrive once the screen is no longer
        // visible.
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens help for the current page: add, edit and detail use the client help ids, and approval
     * (4) uses the online-approval id.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if (1 == pageMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Add);//模块id
        } else if (2 == pageMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Edit);//模块id
        } else if (3 == pageMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Detail);//模块id
        } else if (4 == pageMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_Audit_Client);//模块id
        }
        startActivity(intent);
    }


}
