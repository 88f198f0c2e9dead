/*
 * Shows, creates, edits or audits one customer or supplier record in a single form, with optional
 * account-period terms. loadIntentData reads the launching intent to pick the mode. bindViews then
 * wires the widgets and sends the queries that mode needs: record detail, unaudited detail, next
 * code, default class, share setting and account-period state. Each answer comes back to handle,
 * which matches it by action name and fills the form through setDetail and the account-period
 * methods. saveService checks the form and submits it through CustomBusiness.saveCustom, and the
 * save answer either returns the page to detail mode or closes it. The flags isCustomerMode,
 * isViewMode, isAddNew, isCreateMode and pageMode are shared by many methods, and widget fields
 * must be bound before setDetail or the account-period methods touch them.
 */
package com.obbedor.wise.seller.order.contacts;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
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
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.contacts.ContactsSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListSelectOperaterActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.goods.CustomLevelSelect;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener, so every widget registered with this in bindViews is
 * served by the one switch in onClick, keyed on the view id.
 */
public class CustomSupplierOrderDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Column order matters: onActivityResult reads index 0 as the contact's name and index 1 as
	 * the phone number from the row returned for a picked contact.
	 */
	private static final String[] CONTACT_PROJECTION = {"display_name", "data1", "contact_id"};
	private String tag = "CustomDetailActivity";
	/**
	 * Menu ids passed to BusiUtil.getPermByMenuId; the customer id gates view, edit, delete, stop
	 * and initial-amount rights, and the supplier id gates the same rights in supplier mode.
	 */
	private String customMenuId = "120101";
	private String supplierMenuId = "120102";
	/**
	 * Record id from the "Id" extra; a non-empty value with IsAdd true opens an existing record in
	 * detail mode, and an empty value means a new record is being created.
	 */
	private String contactId = "";
	/**
	 * Compared with "1" and "2": "2" hides the edit button and the online-shop rows, and "1" with
	 * a stopped status blocks saving in customer edit mode.
	 */
	private String temporaryClientFlag = "0";
	private DropDownView linkCustomView = null; //关联客户布局
	private String relatedCustomId = ""; //关联客户id
	private String relatedCustomName = ""; //关联客户name
	private boolean pendingFlag = false;
	private String pendingText = "";
	private String clientNameExtra = ""; //从intent中传进来的客户name
	private int clientExt1 = 0;
	CustomBusiness customBusiness = null; //客户datalayer
	CommonBusiness commonBusiness = null;
	SupplierBusiness supplierBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	private boolean isCustomerMode = true; //是否是客户模式
	boolean isViewMode = false; //是否在详情界面
	private LinearLayout contactGroupLayout = null; //详情时才有的拨打电话，发送短信等布局界面
	private LinearLayout comContactGroupLayout = null; //公司电话选项
	private TextView typeLabel = null; //客户、供应商模式标签
	private String classId = "";
	private String className = "";
	/**
	 * Kept in step with customLevelName; setDetail maps server ranks "0" to "3" onto these two
	 * fields and saveService sends both.
	 */
	private String customLevelId = "0";
	private String customLevelName = "普通客户"; //客户等级名
	private TextView defaultLabel = null; //默认供应商或者默认客户的字段标签
	/**
	 * "1" marks the default customer or supplier; a stopped record cannot stay default, so
	 * saveService and the stop toggle reset it to "0".
	 */
	private String defaultOption = "0"; //默认客户或默认供应商 0:不默认 1：默认
	private ImageView defaultImage = null; //默认客户或默认供应商的图片
	private ImageView addInternetImage = null;
	/**
	 * When "1" after a successful save of a new record, handle opens
	 * InviteCustomOpenInternetShopDialog; detail mode, the compatible (non-online) pattern and the
	 * select-customer entry force it to "0".
	 */
	private String internetShopFlag = "1"; //是否邀请开通网店
	private ImageView examineImage = null;
	private ImageView linkOldCustomImage = null;
	/**
	 * saveService runs its field checks whenever this is not "0"; loadIntentData sets it to "" on
	 * add pages so checks always run there, and the audit toggle switches between "0" and "1".
	 */
	private String examineStatus = "1"; //是否需要审核
	/**
	 * "1" means this entry is linked to an existing customer, and saveService then refuses to save
	 * until relatedCustomId has been picked.
	 */
	private String linkFlag = "0"; //是否关联老客户
	/**
	 * 0 is enabled and 1 is stopped; it decides the stop icon, blocks new sales and receipts in
	 * detail mode, and clears the default flag when set to 1.
	 */
	private int stopStatus = 0;
	private ImageView stopImage = null; //供应商或客户停用或启用按钮
	private TextView shareLabel = null; //共享的标签，客户和供应商显示不一样
	private String shareFlag = "0"; //是否共享标识
	private ImageView shareImage = null; //是否共享的图片
	private LinearLayout deleteContactsLayout = null; //删除客户或供应商按钮

	private FormEditText nameEditText = null; //姓名
	private FormEditText codeEditText = null; //客户/供应商编号
	private DropDownView classDropDown = null; //分组
	private DropDownView customLevelDropDown = null; //客户等级
	private FormEditText initAmtEditText = null; //期初欠款
	private FormEditText comTelEditText = null; //公司电话
	private FormEditText linkEditText = null; //联系人
	private FormEditText telEditText = null; //手机号码
	private FormEditText faxEditText = null; //传真
	private FormEditText emailEditText = null; //邮箱
	private FormEditText zipCodeEditText = null; //邮编
	private FormEditText qqEditText = null; //qq
	private FormEditText addressEditText = null; //地址
	private FormRemarkEditText remarkEditText = null; //备注

	private DropDownView businessDropDown = null; //业务员
	private FormEditText numberEditText = null; //会员编号 or 网店
	private LinearLayout openLinkLayout = null; // 打开联系人按钮

	private DropDownView relatedDropDown = null; //关联客户or 关联供应商

	TitleBarView titleBar; //标题栏

	/**
	 * The sensor listener created in onCreate posts to this handler; message code 10 opens the
	 * help page unless a help page is already open.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				if(!IsOpenHelpPage)
					shakeAction();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts true; the edit button in detail mode sets it false, which hides the add-customer row
	 * and shows the online-shop row on the rebuilt layout.
	 */
	private boolean isCreateMode = true; //是不是新增
	/**
	 * Guards against double submission: set before saveCustom is called and cleared by handle on
	 * both the success and the failure answer of a save.
	 */
	private boolean isSubmitting = false; //是否正在提交
	private String totalAmt = ""; //跳转收款的金额
	private boolean isAddNew = true; //是否是新增界面
	private boolean isFromSelectCustom = false;

	private boolean isLinkedOld = false; //老客户是否可关联

	private String userLoginName = ""; //会员编号
	private String busiUserName = ""; //业务员Name
	private String orderPlusUserId = "";
	private String busiUserId; //业务员Id
	private String clientLink = ""; //联系人
	private String busiUserIsDel = "0"; //当前业务员是否被删除

	//detail界面上数据
	private String clientRank = "";
	/**
	 * Captured once when the activity is built and used as the upper bound for the first period
	 * start date in isFirstPeriodValid.
	 */
	private Date today = new Date();
	private String commonPhone = "";
	private String commonLinkman = "";
	private String commonName = "";

	private String relatedId = "";//关联Id
	private String relatedName = "";//关联Name
	
	private boolean canEditInit = true; //是否可以编辑初始应收款
	/**
	 * Besides titles and buttons, pageMode picks the help module in shakeAction and decides in
	 * refreshAccountPeriodState whether the account-period fields can be edited (only in audit
	 * mode 4).
	 */
	private int pageMode = 1;  //1 新增，2编辑，3明细，4审核
	/**
	 * Last detail answer from the server; setDetail and handleAccountPeriodDetail read it, so they
	 * may only run after a detail or unaudited-detail answer has been stored here.
	 */
	private BusinessData customDetailData = null;
	/**
	 * True when this record carries its own account-period settings; sent to the server as
	 * accountTransfer "1" or "0".
	 */
	private boolean isAccountPeriodEnabled = false;
	/**
	 * True when the general terms are applied rather than the record's own; sent as applyOption
	 * "1" for general and "2" for own.
	 */
	private boolean isGeneralAccount = true;
	/**
	 * Set once handleAccountPeriodDetail has run; refreshModeLayout then calls setupAccountPeriod
	 * directly instead of asking the server for the global state again.
	 */
	private boolean isAccountPeriodLoaded = false;
	/**
	 * Server flag from the global state query; when false the account-management block is hidden
	 * and saveService resets the period fields from generalAccountPeriod before its date checks.
	 */
	private boolean isGlobalApEnabled = false;
	private Date periodStartDate;
	private Date periodEndDate;
	private LinearLayout accountManageLayout;
	private DropDownView accountManageSwitch;
	private DropDownView generalAccountSwitch;
	private Button addPeriodButton;
	private Button minusPeriodButton;
	private EditText periodEditText;
	private DropDownView accountStartDay;
	private DropDownView accountSettleDay;
	private FormEditText creditLimitEditText;
	private LinearLayout accountManageTip;
	private LinearLayout accountLayout;
	/**
	 * General account terms, filled from the general info query or from a detail whose ApType is
	 * "1", and shown read-only.
	 */
	AccountPeriodInfo generalAccountPeriod = new AccountPeriodInfo();
	/**
	 * The record's own editable terms; setGeneralAccountEnabled saves the fields here before
	 * switching to the general terms so they can be restored when switching back.
	 */
	AccountPeriodInfo ownAccountPeriod = new AccountPeriodInfo();
	/**
	 * Relation loaded with the record, passed to the relation picker as OldId and OldName
	 * alongside the current choice.
	 */
	private String oldRelatedId = "";
	private String oldRelatedName = "";

	/**
	 * Sets the layout before loadIntentData because loadIntentData and bindViews look up views in
	 * it right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener reports shakes to messageHandler; onResume registers it with the
		// accelerometer and onStop removes it.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		this.setContentView(R.layout.custom_save_order);
		loadIntentData();
	}
	/**
	 * Decides the page mode from the intent and builds the business objects before calling
	 * bindViews; handle and onKeyDown call it again to take an existing record from edit mode back
	 * to detail mode.
	 */
	private void loadIntentData() {
		isCustomerMode = true;
		// IsAdd false means the audit page for an online applicant, found by userLoginName rather
		// than by record id.
		isAddNew = getIntent().getBooleanExtra("IsAdd", true);
		if(getIntent().hasExtra("userLoginName"))
			userLoginName = getIntent().getStringExtra("userLoginName");
		if(getIntent().hasExtra("BusiUserName"))
			busiUserName = getIntent().getStringExtra("BusiUserName");
		if(getIntent().hasExtra("BusiUserId"))
			busiUserId = getIntent().getStringExtra("BusiUserId");
		if(getIntent().hasExtra("ClientName"))
			clientNameExtra = getIntent().getStringExtra("ClientName");
		if(getIntent().hasExtra("BusiUserIsDel"))
			busiUserIsDel = getIntent().getStringExtra("BusiUserIsDel");
		contactId = getIntent().getStringExtra("Id");
		totalAmt = getIntent().getStringExtra("TotalAmt");

		if (getIntent().hasExtra("OrderPlusUserId"))
		{
			orderPlusUserId = getIntent().getStringExtra("OrderPlusUserId");
		}

		// Detail mode only for an existing id on a non-audit page; without view permission the
		// activity is finished.
		if(StringUtil.isStringNotEmpty(contactId) && isAddNew)
		{
			if(isCustomerMode)
			{
				if(!BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW))
				{
					AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					finish();
				}
			}
			isViewMode = true;
			internetShopFlag = "0";
		}else{
			isViewMode = false;
		}
		// Add pages hide the audit row, and show the online-shop row only for an existing record
		// while the online pattern is on; the audit page shows both audit and shop rows.
		if(isAddNew)
		{
			examineStatus = "";
			findViewById(R.id.examine_msg).setVisibility(View.GONE);
			findViewById(R.id.internet_shop_msg).setVisibility(View.GONE);
			findViewById(R.id.add_custom).setVisibility(View.VISIBLE);
			if(isViewMode && BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true))
				findViewById(R.id.internet_shop_msg).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.examine_msg).setVisibility(View.VISIBLE);
			findViewById(R.id.internet_shop_msg).setVisibility(View.VISIBLE);
			findViewById(R.id.add_custom).setVisibility(View.GONE);
		}

		// The online-pattern preference is keyed by the lower-cased user id plus a fixed key and
		// defaults to true; when off, the shop invite rows are hidden and no invite is offered.
		if(!BusiUtil.getSharedPreferencesValue(this,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true))
		{
			findViewById(R.id.internet_shop_msg).setVisibility(View.GONE);
			findViewById(R.id.add_custom).setVisibility(View.GONE);
			internetShopFlag = "0";
		}
		// Each business object is built on baseAct; the answers to their queries are matched in
		// handle by action name.
		customBusiness = new CustomBusiness(baseAct);
		commonBusiness = new CommonBusiness(baseAct);
		supplierBusiness = new SupplierBusiness(baseAct);
		saleAndStorageBusiness = new SaleAndStorageBusiness(baseAct);
		// When opened from a customer picker, the invite row and invite dialog are suppressed at
		// the end of bindViews.
		if(getIntent().hasExtra("isFromSelectCustom"))
		{
			isFromSelectCustom = getIntent().getBooleanExtra("isFromSelectCustom", false);
		}
		if(getIntent().hasExtra("TemporaryClient"))
		{
			temporaryClientFlag = getIntent().getStringExtra("TemporaryClient");
		}
		// Must run after the business objects exist, since bindViews starts queries through them.
		bindViews();
	}

	/**
	 * Binds every widget and applies mode rules; it is called again after each setContentView,
	 * because the old field references point into the replaced layout.
	 */
	private void bindViews() {
		nameEditText = (FormEditText) this.findViewById(R.id.name);
		codeEditText = (FormEditText) this.findViewById(R.id.code);
		classDropDown = (DropDownView) this.findViewById(R.id.classId);
		customLevelDropDown = (DropDownView) this.findViewById(R.id.custom_level);
		// Level picker starts on the default level; setDetail overwrites it for an existing
		// record.
		customLevelDropDown.setText(customLevelId, customLevelName);

		if(!UserLoginInfo.getInstances().getIsOpenCustomLevel())
			customLevelDropDown.setVisibility(View.GONE);
		linkCustomView = (DropDownView) this.findViewById(R.id.link_custom);
		linkOldCustomImage = (ImageView) this.findViewById(R.id.link_old_custom_img);

		// The link-old-customer row starts hidden with linkFlag "0" unless isLinkedOld is set; the
		// user toggles it later in onClick.
		if(isLinkedOld)
		{
			linkCustomView.setVisibility(View.VISIBLE);
			linkOldCustomImage.setImageResource(R.drawable.able);
			linkFlag = "1";   
		}else
		{
			linkCustomView.setVisibility(View.GONE);
			linkOldCustomImage.setImageResource(R.drawable.unable);
			linkFlag = "0";
		}

		if(getIntent().hasExtra("ClientLink"))
			clientLink = getIntent().getStringExtra("ClientLink");
		relatedDropDown = (DropDownView) this.findViewById(R.id.relatedId);
		relatedDropDown.setFirstLineVisiable(true);
		// Relation rows are hidden when write-off is enabled for the user or when the product type
		// is 2.
		if(UserLoginInfo.getInstances().getIsOpenWriteOff())
		{
			findViewById(R.id.relate_tip).setVisibility(View.GONE);
			relatedDropDown.setVisibility(View.GONE);
			findViewById(R.id.relate_line).setVisibility(View.GONE);
		}
		else if(BusiUtil.getProductType() == 2)
		{
			findViewById(R.id.relate_ll).setVisibility(View.GONE);
			findViewById(R.id.relate_line).setVisibility(View.GONE);
			findViewById(R.id.relate_tip).setVisibility(View.GONE);
		}
		else if(UserLoginInfo.getInstances().getIsOpenWriteOff())
		{
			findViewById(R.id.relate_ll).setVisibility(View.GONE);
			findViewById(R.id.relate_line).setVisibility(View.GONE);
			findViewById(R.id.relate_tip).setVisibility(View.GONE);
		}
		initAmtEditText = (FormEditText) this.findViewById(R.id.initAmt);
		comTelEditText = (FormEditText) this.findViewById(R.id.comTel);
		linkEditText = (FormEditText) this.findViewById(R.id.link);
		telEditText = (FormEditText) this.findViewById(R.id.Tel);
		faxEditText = (FormEditText) this.findViewById(R.id.fax);
		emailEditText = (FormEditText) this.findViewById(R.id.email);
		zipCodeEditText = (FormEditText) this.findViewById(R.id.zipCode);
		qqEditText = (FormEditText) this.findViewById(R.id.QQ);
		addressEditText = (FormEditText) this.findViewById(R.id.address);
		remarkEditText = (FormRemarkEditText) this.findViewById(R.id.remark);
		businessDropDown = (DropDownView) this.findViewById(R.id.business);
		numberEditText = (FormEditText) this.findViewById(R.id.number);
		contactGroupLayout = (LinearLayout) this.findViewById(R.id.contact_group);
		comContactGroupLayout = (LinearLayout) this.findViewById(R.id.com_contact_group);
		defaultLabel = (TextView) this.findViewById(R.id.is_default_label);
		shareLabel = (TextView) this.findViewById(R.id.is_share_label);
		typeLabel = (TextView) this.findViewById(R.id.type);
		deleteContactsLayout = (LinearLayout) this.findViewById(R.id.delete_contacts);
		openLinkLayout = (LinearLayout) this.findViewById(R.id.open_link);
		deleteContactsLayout.setOnClickListener(this);
		classDropDown.setOnClickListener(this);
		relatedDropDown.setOnClickListener(this);
		customLevelDropDown.setOnClickListener(this);
		openLinkLayout.setOnClickListener(this);
		businessDropDown.setOnClickListener(this);
		linkCustomView.setOnClickListener(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		// On the audit page the title-bar back button asks for confirmation before closing,
		// matching the hardware back key in onKeyDown.
		if(!isAddNew)
		{
			titleBar.setBtnLeftOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					confirm("是否关闭客户审核页面并返回列表页面", "确定", "取消",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
				}

			});
		}

		// Detail mode: the code field and delete button are hidden, and an edit button appears
		// only with edit permission, when the caller allows it and for non-temporary clients.
		if(isViewMode)
		{
			pageMode = 3;
			findViewById(R.id.code).setVisibility(View.GONE);
			boolean canOperate = true;
			if(getIntent().hasExtra("CanOperate"))
				canOperate = getIntent().getBooleanExtra("CanOperate", true);
			deleteContactsLayout.setVisibility(View.GONE);
			if(isCustomerMode && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT) && canOperate && !temporaryClientFlag.equals("2"))
			{

				// The edit button swaps to the edit layout and rebinds, recording inPageTime,
				// which the save answer later sends with the buried-point record.
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn,new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!LoginActivity.IsCanEditData){
							AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this,"当前为已结存账套，不可做任何改动" , Toast.LENGTH_SHORT);
						}else{
							isViewMode = false;
							pageMode = 2;
							isCreateMode = false;
							setContentView(R.layout.custom_supplier_save);
							bindViews();
							inPageTime = DateUtil.formatDateTime(new Date());
						}
					}
				},"编辑信息");
			}

			// Starts the detail query; its answer reaches handle, which calls setDetail and the
			// account-period methods.
			queryDetailPage();
		}

		// On the audit page the applicant is fetched by login name; handle then fills the form in
		// edit mode and asks for a new code.
		if(!isAddNew && !isViewMode)
		{
			try {
				customBusiness.queryNoAuditCustomDetail(userLoginName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Once out of create mode the online-shop row is shown while the online pattern is on.
		if(!isCreateMode && BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true))
			findViewById(R.id.internet_shop_msg).setVisibility(View.VISIBLE);
		// Its answer sets the inherited state field through getSOBState in handle.
		querySOBState();

		if(!isViewMode)
		{
			if(!isCreateMode)
				findViewById(R.id.add_custom).setVisibility(View.GONE);
		}

		// These images must be bound before refreshModeLayout, which sets shareImage and may call
		// setDetail, which sets the default and stop images.
		defaultImage = (ImageView) this.findViewById(R.id.default_img);
		shareImage = (ImageView) this.findViewById(R.id.share_img);
		stopImage = (ImageView) this.findViewById(R.id.isStop_img);
		addInternetImage = (ImageView) this.findViewById(R.id.add_internet_img);
		examineImage = (ImageView) this.findViewById(R.id.examine_img);
		linkOldCustomImage = (ImageView) this.findViewById(R.id.link_old_custom_img);

		defaultImage.setOnClickListener(this);
		stopImage.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		addInternetImage.setOnClickListener(this);
		examineImage.setOnClickListener(this);
		linkOldCustomImage.setOnClickListener(this);

		// Account views are bound before refreshModeLayout, which may call setupAccountPeriod or
		// hide accountManageLayout.
		accountManageLayout = (LinearLayout) findViewById(R.id.ll_account_manage);
		bindAccountViews();
		refreshModeLayout();

		// Share setting is asked only in editable modes; a "1" answer turns sharing on by default.
		if(!isViewMode) {
			loadShareConfig();
		}

		// Runs after refreshModeLayout so that its visibility rule wins over the one
		// refreshModeLayout applied.
		updateInitAmtVisibility();

		if (this.isFromSelectCustom)
		{
			findViewById(R.id.add_custom).setVisibility(View.GONE);
			internetShopFlag = "0";
		}
	}

	/**
	 * Only customer mode asks for the share setting; supplier mode keeps the "0" that
	 * refreshModeLayout set.
	 */
	private void loadShareConfig() {
		try {
			if (isCustomerMode){

				commonBusiness.getCSIsShareConfig("IsShareCustomer");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Branches are tried in order: request code 111 with result 2, then request 222, then result
	 * codes 3/4, the level result and 5, then request 0. The class and relation pickers share
	 * request code 1 and are told apart by result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Salesperson picker result; the id and name are shown in the dropdown and read back by
		// saveService.
		if(requestCode == 111 && 2 == resultCode){
			if(data == null)
				return;
			if(data.hasExtra("Id"))
				businessDropDown.setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
		}else if(requestCode == 222){ //从客户选择回来
			if(data == null)
				return;
			// Linking an existing customer also re-queries that customer's detail, so setDetail
			// refills the form with the linked record.
			if(data.hasExtra("RelateId"))
			{
				linkCustomView.setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName")); //客户名
				relatedCustomId = data.getStringExtra("RelateId"); //客户Id
				relatedCustomName = data.getStringExtra("RelateName"); //客户name
				try {
					customBusiness.queryCustomDetail(relatedCustomId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(3 == resultCode || 4 == resultCode)//从会员分组、供应商分组进来的
		{
			// Class picker result, whether customer group (3) or supplier group (4).
			if(data == null)
				return;

			classId = data.getStringExtra("ClassId");
			className = data.getStringExtra("ClassName");
			classDropDown.setText(this.className,true);
		}else if(resultCode == CustomLevelSelect.RESULT_LEVEL)
		{
			// Level picker result; saveService sends the id and name.
			if(data == null)
				return;
			customLevelId = data.getStringExtra("Id");
			customLevelName = data.getStringExtra("Name");
			customLevelDropDown.setText(this.customLevelName,true);
		} else if (5 == resultCode) { //从选择关联供应商或客户来的
            if(data == null)
                return;

            this.relatedId = data.getStringExtra("RelateId");
			this.relatedName = data.getStringExtra("RelateName");
            this.relatedDropDown.setText(this.relatedName,true);
		} else if (requestCode == 0) { // 读取联系人
			// System contact picker result, started by the open_link click with request code 0.
			if(data == null)
				return;
			// Any failure, including a denied contacts permission or an empty result, shows the
			// permission toast; finally closes the cursor in every case.
			Cursor cursor = null;
			try {
				ContentResolver contentResolver = getContentResolver();
				Uri contactData = data.getData();
				cursor = contentResolver.query(contactData,
						CONTACT_PROJECTION, null, null, null);
				// Only the first row is used; its name fills the name field and its number the
				// phone field.
				cursor.moveToFirst();

				// 获取联系人电话号码
				String num = cursor.getString(1);

				// 获取联系人姓名
				String name = cursor.getString(0);
				nameEditText.setText(name);
				telEditText.setText(num);

			} catch (Exception e) {
				AndroidUtil.showToastMessage(this, "获取联系人权限失败\n" +
						"您可以在手机设置-应用权限管理中允许本应用获取联系人权限", Toast.LENGTH_LONG);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		// The base class still gets every result after this activity has handled it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resets share flag and class, then sets labels, title, pageMode and the save button for the
	 * current mode. New records also get a code and a default class query. It ends by loading the
	 * account-period block in customer mode or hiding it in supplier mode.
	 */
	private void refreshModeLayout() {

		// Sharing is switched off on every mode change; loadShareConfig may turn it back on.
		this.shareFlag =  "0";
		this.shareImage.setImageResource(R.drawable.unable);

		this.classId = "";
		this.classDropDown.setText("", true);
		this.initAmtEditText.setVisibility(View.VISIBLE);

		if(isCustomerMode){ //客户模式
			relatedDropDown.setLabel("关联供应商");
			shareLabel.setText("共享客户给其他门店");
			((TextView)this.findViewById(R.id.label1)).setText("从电话本导入客户信息");
			((TextView)this.findViewById(R.id.label3)).setText("当客户和供应商为同一个人时，您可以进行关联操作，以便灵活抵消欠款，一个客户只能关联一个供应商哦");
			defaultLabel.setText("默认客户");
			// Customer mode with an existing record: edit when not in view mode, otherwise detail.
			if(StringUtil.isStringNotEmpty(contactId) && isAddNew){
				// Edit mode fills the form from customDetailData, which the earlier detail answer
				// left behind.
				if(!isViewMode){ //编辑状态

					pageMode = 2;
					openLinkLayout.setVisibility(View.VISIBLE);
					titleBar.setTitle("编辑客户");
					setDetail();
					titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new OnClickListener(){
						public void onClick(View v) {

							// The TemporaryClient extra is read again at click time, so a
							// temporary online client cannot be saved as stopped.
							if(getIntent().hasExtra("TemporaryClient"))
							{
								temporaryClientFlag = getIntent().getStringExtra("TemporaryClient");
							}
							if(temporaryClientFlag.equals("1") && stopStatus == 1)
								AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "线上临时客户不允许停用", Toast.LENGTH_SHORT);
							else
								saveService();
						}
					},"保存");
					((TextView)findViewById(R.id.delete_btn_text)).setText("删除客户");
					// Delete button appears only with delete permission on the customer menu.
					if(BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_DELETE))
						deleteContactsLayout.setVisibility(View.VISIBLE);
				}else{ //查看状态
					//详情界面
					pageMode = 3;
					titleBar.setTitle("客户详细");
					codeEditText.setVisibility(View.VISIBLE);

				}
			}else{ //新增客户
				// New customer is mode 1; the audit page (IsAdd false) overrides it to 4.
				pageMode = 1;
				if(this.isAddNew){

					titleBar.setTitle("新增客户");
					openLinkLayout.setVisibility(View.VISIBLE);
					loadNewBillNo();
				}else{

					// Audit mode hides the phone-book import, since the data comes from the
					// applicant.
					pageMode = 4;
					titleBar.setTitle("审核客户");
					openLinkLayout.setVisibility(View.GONE);
				}
				// A record being created has no stop state to set, so the stop row and its divider
				// are hidden.
				LinearLayout stopLayout = (LinearLayout) this.findViewById(R.id.SetStop);
				((LinearLayout) this.findViewById(R.id.line)).setVisibility(View.GONE);
				stopLayout.setVisibility(View.GONE);

				titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new OnClickListener(){
					public void onClick(View v) {
						saveService();
					}
				},"保存");
				// The answer fills the class dropdown with the first default class for the current
				// mode.
				try {
					saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{ //供应商模式
			// Supplier mode mirrors the customer branch with supplier labels and the supplier
			// delete permission.
			relatedDropDown.setLabel("关联客户");
			defaultLabel.setText("默认供应商");
			shareLabel.setText("共享供应商给其他门店");
			((TextView)this.findViewById(R.id.label1)).setText("从电话本导入供应商信息");
			((TextView)this.findViewById(R.id.label3)).setText("当客户和供应商为同一个人时，您可以进行关联操作，以便灵活抵消欠款，一个客户只能关联一个供应商哦");
			// Unlike the customer branch, this test does not check isAddNew.
			if(StringUtil.isStringNotEmpty(contactId)){
				if(this.isViewMode){
					titleBar.setTitle("供应商详细"); 

					pageMode = 3;
					findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
				}else{

					openLinkLayout.setVisibility(View.VISIBLE);
					setDetail();
					titleBar.setTitle("编辑供应商"); 
					pageMode = 2;
					titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new OnClickListener(){
						public void onClick(View v) {
							saveService();
						}
					},"保存");
					((TextView)findViewById(R.id.delete_btn_text)).setText("删除供应商");
					if(BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_DELETE))
						deleteContactsLayout.setVisibility(View.VISIBLE);
				}
			}else{
				titleBar.setTitle("新增供应商"); 

				pageMode = 1;
				((LinearLayout) this.findViewById(R.id.line)).setVisibility(View.GONE);
				((LinearLayout) this.findViewById(R.id.SetStop)).setVisibility(View.GONE);
				openLinkLayout.setVisibility(View.VISIBLE);
				loadNewBillNo();
				titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new OnClickListener(){
					public void onClick(View v) {
						saveService();
					}
				},"保存");
				try {
					saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Customer mode asks for the global account-period state only until a detail has been
		// loaded; after that setupAccountPeriod reuses the loaded values.
		if(isCustomerMode){
			if (!this.isAccountPeriodLoaded){
				customBusiness.queryGlobalAPState();
			}else {
				setupAccountPeriod();
			}
		} else {
			// Suppliers have no account-period block.
			if (accountManageLayout != null){
				accountManageLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The initial amount is visible in detail mode or with the initial-due permission of the
	 * customer menu, in either mode.
	 */
	private void updateInitAmtVisibility(){
		if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_INIT_DUE) || this.isViewMode){
			this.findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.initAmt).setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for the next record code; type "1" is customer and "2" supplier, and the answer reaches
	 * setBillNoByType through handle.
	 */
	private void loadNewBillNo()
	{
		try {
			String type = "1";
			if(!isCustomerMode) //供应商模式
				type = "2";
			String operatorId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			commonBusiness.queryBillNoByType(type,operatorId,sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only customer mode queries; supplier mode sends no detail query here.
	 */
	public void queryDetailPage()
	{
		try {
			if(isCustomerMode)
				customBusiness.queryCustomDetail(this.contactId); //查询用户明细
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads Data.BillNo from the answer into the code field; a missing key throws and is caught in
	 * handle.
	 */
	public void setBillNoByType(BusinessData responseData) throws JSONException
	{
		String no = responseData.getData().getJSONObject("Data").getString("BillNo");
		codeEditText.setText(no);
	}
	/**
	 * Reads all fields, checks them unless examineStatus is "0", then submits once. Any check
	 * failure shows a toast or dialog and returns before submission, leaving isSubmitting
	 * unchanged.
	 */
	public void saveService()
	{
		try {
			String name = nameEditText.getText().toString().trim(); //客户姓名
			String initAmt = initAmtEditText.getText().toString(); //期初欠款
			String comTel = comTelEditText.getText().toString(); //公司电话
			String link = linkEditText.getText().toString(); //联系人
			String tel = telEditText.getText().toString(); //手机号码
			String fax = faxEditText.getText().toString(); //传真
			String email = emailEditText.getText().toString(); //邮箱
			String zipCode = zipCodeEditText.getText().toString(); //邮编
			String qq = qqEditText.getText().toString(); //qq
			String address = addressEditText.getText().toString(); //地址
			String remark = remarkEditText.getText().toString();//备注
			String operatorId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
            String userId = UserLoginInfo.getInstances().getUserId();
			String chainBranchId = "";

			// Derived from the two account switches, not read from the screen.
			String accountTransfer = isAccountPeriodEnabled ? "1" : "0";
			String applyOption = isGeneralAccount ? "1" : "2";
			// The start-day text is sent as startDate and the settle-day text as accountDate.
			String startDate = accountStartDay.getText();
			String accountDate = accountSettleDay.getText();
			String creditLimit = creditLimitEditText.getText();
			String periodCount = periodEditText.getText().toString();
			// The code is read here but not included in the validator rules below.
			String code = codeEditText.getText().toString();
			// Rules for Validator.validatorData; each entry carries a tip, a must-input flag, the
			// value and optionally a field or value type code.
			JSONArray json = new JSONArray();

			// "0" is set by the audit toggle, which hides the main info; such a submission skips
			// every check below.
			if(!examineStatus.equals("0")){
				// Name, class and level are required; class and level are given field type 2.
				json.put(new JSONObject().put(Validator.Param_Tip,"名称").put(Validator.Param_MustInput,true).put(Validator.Param_Value,name));
				json.put(new JSONObject().put(Validator.Param_Tip,"分类").put(Validator.Param_MustInput,true).put(Validator.Param_Value,classId).put(Validator.Param_FieldType,2));
				json.put(new JSONObject().put(Validator.Param_Tip,"客户级别").put(Validator.Param_MustInput,true).put(Validator.Param_Value,customLevelId).put(Validator.Param_FieldType,2));

				// Initial amount is optional and checked with value type 10.
				json.put(new JSONObject().put(Validator.Param_Tip,"期初欠款").put(Validator.Param_MustInput,false).put(Validator.Param_Value,initAmt).put(Validator.Param_Type,10));

				// Without global account terms, the period fields are reset from generalAccountPeriod
				// before the date checks run. periodCount, startDate, accountDate and
				// creditLimit were read above, so the values sent are the ones on screen before
				// this reset.
				if(!isGlobalApEnabled){
					applyAccountPeriod(generalAccountPeriod);
				}
				// Linking an old customer without picking one stops here with a toast, before any
				// other rule is checked.
				if(linkFlag.equals("1") && StringUtil.isStringEmpty(relatedCustomId))
				{
					AndroidUtil.showToastMessage(this, "请选择关联的客户",Toast.LENGTH_SHORT);
					return;
				}
				// periodCount was read before the reset above, so an empty period field stops the
				// save even when the general terms would fill it.
				if (StringUtil.isStringEmpty(periodCount))
				{
					alert("账期周期未填");
					return;
				}

				// Credit limit optional, type 4, the same rule the credit-limit watcher applies
				// while typing.
				json.put(new JSONObject().put(Validator.Param_Tip,"信用额度").put(Validator.Param_MustInput,false).put(Validator.Param_Value,creditLimit).put(Validator.Param_Type,4));

				// Branch comes from the BranchId extra when given and falls back to the user's own
				// branch.
				if(getIntent().hasExtra("BranchId"))
					chainBranchId = getIntent().getStringExtra("BranchId");
				if(StringUtil.isStringEmpty(chainBranchId))
					chainBranchId  = UserLoginInfo.getInstances().getBranchId();

				json.put(new JSONObject().put(Validator.Param_Tip,"传真地址").put(Validator.Param_MustInput,false).put(Validator.Param_Value,fax).put(Validator.Param_Type, 8));

				json.put(new JSONObject().put(Validator.Param_Tip,"邮箱").put(Validator.Param_MustInput,false).put(Validator.Param_Value,email).put(Validator.Param_Type, 2));
				json.put(new JSONObject().put(Validator.Param_Tip,"邮编").put(Validator.Param_MustInput,false).put(Validator.Param_Value,zipCode).put(Validator.Param_Type, 3));
				// The validator reports the first problem in Param_ErrorMsg and clears
				// Param_CanExecute.
				JSONObject result = Validator.validatorData(json);
				if(!result.getBoolean(Validator.Param_CanExecute)){
					AndroidUtil.showToastMessage(this, result.getString(Validator.Param_ErrorMsg), Toast.LENGTH_SHORT);
					return;
				}

				// Empty means no limit and passes; an explicit zero is refused only while account
				// management is on.
				if (StringUtil.isStringNotEmpty(creditLimit)
						&& StringUtil.strToDouble(creditLimit) == 0
						&& isAccountPeriodEnabled){
					alert("信用额度不能为0");
					return;
				}
				// Start day must lie between a fixed earliest date and today, both inclusive.
				if (!isFirstPeriodValid())
				{
					alert("首个账期起始日应在2010-01-01~" + new SimpleDateFormat("yyyy-MM-dd").format(today) + "之间");
					return;
				}

				// The message uses periodStartDate and periodEndDate, which isSettlePeriodValid
				// has just computed.
				if (!isSettlePeriodValid())
				{
					alert("首个账期结算日期应在" + new SimpleDateFormat("yyyy-MM-dd").format(periodStartDate)
                            + "~" + new SimpleDateFormat("yyyy-MM-dd").format(periodEndDate) + "之间");
					return;
				}
			}

			// A second tap while a save is in flight only shows the same-submit toast.
			if(!isSubmitting)
			{
				isSubmitting = true;
				// A stopped record is never sent as default.
				if (this.defaultOption.equals("1") && stopStatus == 1)
				{
					defaultOption = "0";
				}


				// Customers and suppliers both go through saveCustom; the member number is sent
				// lower-cased.
				customBusiness.saveCustom(contactId, name, code, classId, relatedId,
											defaultOption, shareFlag, initAmt, comTel, link,
											tel, fax, email, zipCode, qq,
											address, remark, operatorId, sobId,
											userId, chainBranchId, accountTransfer, applyOption,
											periodCount, startDate, accountDate, creditLimit, stopStatus,
											customLevelId, customLevelName, examineStatus, relatedCustomId, relatedCustomName,
											businessDropDown.getSelectValue(), businessDropDown.getText(),
											numberEditText.getText().toLowerCase(), orderPlusUserId);
			}else
			{
				AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.same_submit_tip), Toast.LENGTH_SHORT);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the start-day text; when it does not parse, fixed fallback dates are used that pass
	 * the test. The bounds are inclusive: a start equal to today or to the earliest date passes.
	 */
	private boolean isFirstPeriodValid(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Date startDate = null;
		Date minDate = null;
		try {
			startDate = sdf.parse(accountStartDay.getText());
			minDate = sdf.parse("2010-01-01");
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (null == startDate){
			startDate = DateUtil.parseDateStrToDate("2016-01-01");
			minDate = DateUtil.parseDateStrToDate("2010-01-01");
		}
		return !startDate.before(minDate) && !startDate.after(today);
	}

	/**
	 * Builds the allowed window for the settle day from the start day and the period n: from n
	 * months after the start to one day before 2n months after it. With n = 2, the settle day must
	 * lie between two months and just under four months after the start. Bounds are inclusive and
	 * kept in the fields for the error message.
	 */
	private boolean isSettlePeriodValid(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Date accountDate = null;
		try {
			Date startDate = sdf.parse(accountStartDay.getText());
			// Integer.valueOf throws on an empty period; saveService has already refused an empty
			// period before this runs.
			periodStartDate = DateUtil.addMonth(startDate, Integer.valueOf(periodEditText.getText().toString()));
			periodEndDate = DateUtil.addDay(DateUtil.addMonth(startDate, 2*Integer.valueOf(periodEditText.getText().toString()))
					, -1);
			accountDate = sdf.parse(accountSettleDay.getText());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// If the settle day did not parse, fixed fallback dates are used, and they lie inside
		// their own one-month window, so the check passes.
		if (null == accountDate){
			Date startDate = DateUtil.parseDateStrToDate("2016-01-01");
			accountDate = DateUtil.parseDateStrToDate("2016-02-15");
			periodStartDate = DateUtil.addMonth(startDate, Integer.valueOf("1"));
			periodEndDate = DateUtil.addDay(DateUtil.addMonth(startDate, 2*Integer.valueOf("1"))
					, -1);
		}
		return !accountDate.before(periodStartDate) && !accountDate.after(periodEndDate);
	}

	/**
	 * Stores the account-set state into the inherited state field.
	 */
	public void getSOBState(BusinessData responseData) throws JSONException{
		state = responseData.getData().getInt(BusinessData.PARAM_DATA);
	}
	/**
	 * Fills every form field from customDetailData, falling back to intent extras where the answer
	 * is empty. It then makes the form read-only with call, message and card actions in detail
	 * mode, or editable otherwise.
	 */
	public void setDetail()
	{
		try {
			JSONObject resultData = customDetailData.getData().getJSONObject("Data");
			// An audit answer with IsExist true carries an existing client; the form switches to
			// its ClientInfo, turns linking on and takes its ClientId as both contactId and
			// relatedCustomId.
			if(resultData.has("IsExist") && resultData.getBoolean("IsExist"))
			{
				resultData = resultData.getJSONObject("ClientInfo");
				linkCustomView.setVisibility(View.VISIBLE);
				linkOldCustomImage.setImageResource(R.drawable.able);
				linkFlag = "1";
				contactId = resultData.getString("ClientId");
				relatedCustomId = resultData.getString("ClientId");
			}
			// Server flag that locks the initial amount in edit mode when false.
			if(resultData.has("CanEditInit"))
				canEditInit = resultData.getBoolean("CanEditInit");
			String name="",code,initAmt,comTel,link,tel,fax,email,zipCode,qq,address
					,remark,rankValue="",userName="",busiUserName="",busiUserId="";
			code = initAmt = "";
			// The loaded relation is also kept as the old relation for the relation picker.
			if(resultData.has("RelateId")) {
				relatedId = resultData.getString("RelateId");
				oldRelatedId = relatedId;
			}
			if(resultData.has("RelateName")) {
				relatedName = resultData.getString("RelateName");
				oldRelatedName = relatedName;
			}
			if(resultData.has("ClientName"))
				name = resultData.getString("ClientName");
			if(resultData.has("ClientCode"))
				code = resultData.getString("ClientCode");
			if(resultData.has("InitReceAmt"))
				initAmt = resultData.getString("InitReceAmt");
			if(resultData.has("CompanyTel"))
				comTel = resultData.getString("CompanyTel");
			else
				comTel = "";
			if(resultData.has("ClientLink"))
				link = resultData.getString("ClientLink");
			else
				link = "";
			if(resultData.has("ClientTel"))
				tel = resultData.getString("ClientTel");
			else
				tel = "";
			if(resultData.has("ClientFax"))
				fax = resultData.getString("ClientFax");
			else
				fax = "";
			if(resultData.has("ClientEmail"))
				email = resultData.getString("ClientEmail");
			else
				email = "";
			if(resultData.has("ClientZipCode"))
				zipCode = resultData.getString("ClientZipCode");
			else
				zipCode = "";
			if(resultData.has("ClientQQ"))
				qq = resultData.getString("ClientQQ");
			else
				qq = "";
			if(resultData.has("ClientAddress"))
				address = resultData.getString("ClientAddress");
			else
				address = "";
			if(resultData.has("ClientRemark"))
				remark = resultData.getString("ClientRemark");
			else
				remark = "";
			// Ext1 is parsed to an int and kept in clientExt1.
			if(resultData.has("Ext1") && resultData.getString("Ext1") != null)
				clientExt1 = StringUtil.StringToInt(resultData.getString("Ext1"));
			if(resultData.has("ClientRank"))
			{
				rankValue = resultData.getString("ClientRank");
				clientRank = rankValue;
			}
			if(resultData.has("UserLoginName"))
				userName = resultData.getString("UserLoginName");
			if(resultData.has("ClassId"))
				this.classId = resultData.getString("ClassId");
			if(resultData.has("ClassName"))
				this.className = resultData.getString("ClassName");
			if(resultData.has("CustomLevel"))
				this.customLevelName = resultData.getString("CustomLevel");
			if(resultData.has("BusiUserName"))
				busiUserName = resultData.getString("BusiUserName");
			if(resultData.has("DefaultOption"))
				this.defaultOption = resultData.getString("DefaultOption");
			if(resultData.has("IsShared"))
				this.shareFlag = resultData.getString("IsShared");
			if(resultData.has("IsStop"))
				this.stopStatus = BusiUtil.getValue(resultData, "IsStop", 0);
			if(resultData.has("BusiUserId"))
				busiUserId = BusiUtil.getValue(resultData, "BusiUserId");
			// An empty server name falls back to the ClientName extra.
			if(StringUtil.isStringEmpty(name))
				name = clientNameExtra;
			((TextView)this.findViewById(R.id.isStop_lable)).setText("启用客户");
			nameEditText.setText(name);
			// When the link row is shown, it displays the linked client's name.
			if(linkCustomView.getVisibility() == View.VISIBLE)
				linkCustomView.setText(name);
			codeEditText.setText(code);
			initAmtEditText.setText(initAmt);

			// The audit page applies the permission rule for the initial amount; add and edit
			// pages always show it.
			if (!this.isAddNew){
				this.updateInitAmtVisibility();
			} else {
				initAmtEditText.setVisibility(View.VISIBLE);
			}

			comTelEditText.setText(comTel);
			faxEditText.setText(fax);
			emailEditText.setText(email);
			zipCodeEditText.setText(zipCode);
			qqEditText.setText(qq);
			addressEditText.setText(address);
			remarkEditText.setText(remark);

			// Empty server values fall back to the intent extras; the phone field falls back to
			// the login name.
			if(StringUtil.isStringEmpty(busiUserName))
				busiUserName = this.busiUserName;
			if(StringUtil.isStringEmpty(userName))
				userName = this.userLoginName;
			if(StringUtil.isStringEmpty(link))
				link = this.clientLink;
			if(StringUtil.isStringEmpty(tel))
				tel = this.userLoginName;
			if(StringUtil.isStringEmpty(busiUserId))
				busiUserId = this.busiUserId;
			linkEditText.setText(link);
			telEditText.setText(tel);
			businessDropDown.setText(busiUserId,busiUserName); //业务员
			// A salesperson flagged deleted by the caller is cleared from the dropdown.
			if(this.busiUserIsDel.equals("1"))
				businessDropDown.setText("", "");
			numberEditText.setText(userName);

			// No login name means the contact has no online shop account; the member field becomes
			// a read-only invite prompt and the shop row opens the invite dialog.
			if(StringUtil.isStringEmpty(userName)) //没有开通会员
			{
				businessDropDown.setVisibility(View.GONE);

				numberEditText.setLabel("未开通网店账户");
				numberEditText.setSingleLine();
				numberEditText.setShowline(false);
				numberEditText.setTextValueColor(getResources().getColor(R.color.btn_blue));
				findViewById(R.id.internet_shop_msg).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(CustomSupplierOrderDetailActivity.this, InviteCustomOpenInternetShopDialog.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_bottom_in, 0);
					}
				});
				// Member number stays read-only here and again below for every record.
				numberEditText.setState(false,false);//不可编辑
				numberEditText.setTextRight("邀请开通");
			}

			// Temporary type "2" hides both the shop row and the member field.
			if(temporaryClientFlag.equals("2"))
			{
				findViewById(R.id.internet_shop_msg).setVisibility(View.GONE);
				numberEditText.setVisibility(View.GONE);
			}
			//默认
			if("1".equals(defaultOption) && stopStatus!=1)
			{
				// Default shows as on only when the flag is "1" and the record is not stopped.
				defaultImage.setImageResource(R.drawable.able);
				((TextView)this.findViewById(R.id.is_default_text)).setText("启用");
			}
			else
			{
				defaultImage.setImageResource(R.drawable.unable);
				((TextView)this.findViewById(R.id.is_default_text)).setText("停用");
			}
			// Stop image and text follow stopStatus: 1 shows stopped, anything else enabled.
			if (stopStatus==1) {//停用
				stopImage.setImageResource(R.drawable.unable);
				((TextView)this.findViewById(R.id.isStop_text)).setText("停用");
			}else{
				stopImage.setImageResource(R.drawable.able);
				((TextView)this.findViewById(R.id.isStop_text)).setText("启用");
			}
			//共享
			if("1".equals(shareFlag))
			{
				shareImage.setImageResource(R.drawable.able);
				((TextView)this.findViewById(R.id.is_share_text)).setText("启用");
			}
			else
			{
				shareImage.setImageResource(R.drawable.unable);
				((TextView)this.findViewById(R.id.is_share_text)).setText("停用");
			}
			// Server ranks "0" to "3" pick the level name; any other value becomes id "0" while
			// customLevelName keeps whatever CustomLevel or the previous state gave.
			if(rankValue.equals("0"))
				this.customLevelName = "普通客户";
			else if(rankValue.equals("1"))
				this.customLevelName = "一级客户";
			else if(rankValue.equals("2"))
				this.customLevelName = "二级客户";
			else if(rankValue.equals("3"))
				this.customLevelName = "三级客户";
			else
				rankValue = "0";
			// The level id sent on save is the normalised rank.
			customLevelId = rankValue;
			classDropDown.setText(className,true);
			numberEditText.setState(false,false); //会员编号不能编辑
			//判断是否为查看界面
			if(this.isViewMode)
			{
				// Detail mode: all fields are read-only, icons give way to text labels, and
				// contact action rows appear for non-empty phones.
				this.openLinkLayout.setVisibility(View.GONE);
				classDropDown.setText(className,false);
				classDropDown.setState(false,false); //分组只能查看
				relatedDropDown.setText(relatedName,false);
				relatedDropDown.setState(false,false); //关联只能查看
				customLevelDropDown.setText(customLevelName,false);
				customLevelDropDown.setState(false,false); //客户等级只能查看
				nameEditText.setState(false,true);//设置不可编辑
				businessDropDown.setState(false,false);
				businessDropDown.setArrawVisible(false);
				initAmtEditText.setState(false,false);
				comTelEditText.setState(false,false);
				linkEditText.setState(false,false);
				telEditText.setState(false,false);
				faxEditText.setState(false,false);
				emailEditText.setState(false,false);
				zipCodeEditText.setState(false,false);
				qqEditText.setState(false,false);
				addressEditText.setState(false,false);

				// Company phone row; its actions capture this number, while the card reads
				// commonName and commonLinkman at click time.
				if(StringUtil.isStringNotEmpty(comTel))
				{
					comContactGroupLayout.setVisibility(View.VISIBLE);
					this.commonPhone = comTel;
					this.commonLinkman = link;
					this.commonName = name;
					LinearLayout phoneLayout = (LinearLayout) this.findViewById(R.id.com_phone);
					LinearLayout messageLayout = (LinearLayout) this.findViewById(R.id.com_messgage);
					LinearLayout nameCardLayout = (LinearLayout) this.findViewById(R.id.com_name_card);
					// Each block captures its own number in a final local, so the company and
					// mobile rows dial different numbers even though commonPhone is overwritten.
					final String phone  = comTel;
					phoneLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// ACTION_CALL dials directly and needs the CALL_PHONE permission from
							// Android.
							Intent myIntentDial = new Intent("android.intent.action.CALL",Uri.parse("tel:"+phone));
							startActivity(myIntentDial);
						}
					});
					messageLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent smsIntent = new Intent("android.intent.action.SENDTO",Uri.parse("smsto:"+phone));
							startActivity(smsIntent);
						}
					});
					nameCardLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent sendIntent = new Intent("android.intent.action.VIEW");
							// Sends name, linkman and phone as the body of a new SMS.
							sendIntent.putExtra("sms_body", "名称： "+commonName+"\n联系人："+commonLinkman+"\n联系电话："+phone);
							sendIntent.setType("vnd.android-dir/mms-sms");
							startActivity(sendIntent);
						}
					});
				}
				if(StringUtil.isStringNotEmpty(tel))
				{
					contactGroupLayout.setVisibility(View.VISIBLE);
					this.commonPhone = tel;
					this.commonLinkman = link;
					this.commonName = name;
					LinearLayout phoneLayout = (LinearLayout) this.findViewById(R.id.phone);
					LinearLayout messageLayout = (LinearLayout) this.findViewById(R.id.messgage);
					LinearLayout nameCardLayout = (LinearLayout) this.findViewById(R.id.name_card);
					final String phone  = tel;
					phoneLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent myIntentDial = new Intent("android.intent.action.CALL",Uri.parse("tel:"+phone));
							startActivity(myIntentDial);
						}
					});
					messageLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent smsIntent = new Intent("android.intent.action.SENDTO",Uri.parse("smsto:"+phone));
							startActivity(smsIntent);
						}
					});
					nameCardLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent sendIntent = new Intent("android.intent.action.VIEW");
							sendIntent.putExtra("sms_body", "名称： "+commonName+"\n联系人："+commonLinkman+"\n联系电话："+phone);
							sendIntent.setType("vnd.android-dir/mms-sms");
							startActivity(sendIntent);
						}
					});
				}
				findViewById(R.id.default_img).setVisibility(View.GONE);
				findViewById(R.id.is_default_text_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.share_img).setVisibility(View.GONE);
				findViewById(R.id.isStop_img).setVisibility(View.GONE);
				findViewById(R.id.isStop_text_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.is_share_text).setVisibility(View.VISIBLE);
				findViewById(R.id.add_custom).setVisibility(View.GONE);
				this.remarkEditText.setCanEdit(false);

				// Product type 2 gets no edit button and no quick actions.
				if(BusiUtil.getProductType()!=2){
					// A second edit button is set here, replacing the one bindViews set, with the
					// same permission and caller checks.
					if(BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT) && 
							getIntent().getBooleanExtra("CanOperate", true)&& !temporaryClientFlag.equals("2"))
					{
						titleBar.setBtnRightFirst(R.drawable.title_edit_btn,new OnClickListener(){
							public void onClick(View v) {
								if(!LoginActivity.IsCanEditData){
									AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this,"当前为已结存账套，不可做任何改动" , Toast.LENGTH_SHORT);
								}else{
									isViewMode = false;
									isCreateMode = false;
									setContentView(R.layout.custom_save_order);
									bindViews();
								}
							}
						},"编辑信息");
					}
					// Listeners are matched by position with the labels in more: first the new
					// sale, then the receipt.
					List<OnClickListener> addLinks = new LinkedList<OnClickListener>();

					//判断是否有开单权限
					addLinks.add(new OnClickListener() {
						// New sale: blocked for a closed account set, without sale permission, or
						// for a stopped contact.
						@Override
						public void onClick(View arg0) {

							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this,"当前为已结存账套，不可做任何改动" , Toast.LENGTH_SHORT);
								return;
							}

							if(isCustomerMode){
								if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD))
								{
									AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "对不起，您无权限进行该操作", Toast.LENGTH_SHORT);
									return;
								}
							}else{
								if(!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD))
								{
									AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "对不起，您无权限进行该操作", Toast.LENGTH_SHORT);
									return;
								}
							}
							// A stopped contact cannot start a sale; the stopped-supplier text is
							// used in supplier mode.
							if(stopStatus == 1)
							{
								String msg = "当前客户已停用，请启用该客户后再进行该操作";
								if(!isCustomerMode)
									msg = "当前供应商已停用，请启用该客户后再进行该操作";
								AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, msg, Toast.LENGTH_SHORT);
							}else{
								Intent intent = new Intent();
								if(isCustomerMode)
								{
								    // Multi-warehouse users get the multi-warehouse sale screen;
								    // the contact's details go along so the sale starts with this
								    // customer.
								    if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
									    intent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
							        else
									    intent.setAction(WiseActions.SaleAdd_Action);
									intent.putExtra("CustomId", contactId);
									intent.putExtra("CustomName", nameEditText.getText());
									intent.putExtra("ClientLink", linkEditText.getText());
									intent.putExtra("ClientTel", telEditText.getText());
									intent.putExtra("ClientAddress", addressEditText.getText());
									intent.putExtra("ClientRank", clientRank);
								}else{
									intent.setAction(WiseActions.BuyAdd_Action);
									intent.putExtra("SupplierId", contactId);
									intent.putExtra("SupplierName", nameEditText.getText());
								}
								// Tells the sale screen whether the contact is shared.
								intent.putExtra("IsShare", shareFlag.equals("1"));
								startActivity(intent);
							}
						}
					});
					// Receipt or payment: blocked for a closed account set, in the compatible
					// pattern, without the right, or for a stopped contact.
					addLinks.add(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this,"当前为已结存账套，不可做任何改动" , Toast.LENGTH_SHORT);
								return;
							}
							if(!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true))
							{
								AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
								return;
							}
							if(isCustomerMode){
								if(!BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC))
								{
									AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "对不起，您无权限进行该操作", Toast.LENGTH_SHORT);
									return;
								}
							}else{
								if(!BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY))
								{
									AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "对不起，您无权限进行该操作", Toast.LENGTH_SHORT);
									return;
								}
							}
							if(stopStatus == 1)
							{
								String msg = "当前客户已停用，请启用该客户后再进行该操作";
								if(!isCustomerMode)
									msg = "当前供应商已停用，请启用该客户后再进行该操作";
								AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, msg, Toast.LENGTH_SHORT);
							}else{
								Intent intent = new Intent();
								intent.setAction(WiseActions.ReceivePayAdd_Action);
								if(isCustomerMode)
									intent.putExtra("is_pay", false);
								else
									intent.putExtra("is_pay", true);
								intent.putExtra("ContactName", nameEditText.getText());
								intent.putExtra("CSId", contactId);
								// The TotalAmt extra received by this page is passed on as the
								// amount to collect.
								intent.putExtra("TotalAmt",totalAmt);
								intent.putExtra("IsFromContact", true);
								intent.putExtra("IsNotShare", shareFlag.equals("0"));
								baseAct.startActivity(intent);
							}
						}
					});

					//创建更多 右键
					List<String> more = new LinkedList<String>();
					// Labels are added only for customers.
					if(isCustomerMode){
						more.add("新增销售");
						more.add("收款");
					}
					titleBar.setBtnRightThird(R.drawable.title_add_btn, addLinks
							, more, "更多");
				}

			}else{
				//编辑状态
				if(4!=pageMode)
					openLinkLayout.setVisibility(View.VISIBLE);
				// Edit mode: class, relation, name and level become editable; contact action rows
				// are hidden and icons replace the text labels.
				classDropDown.setText(className,true); //设置分组
				classDropDown.setState(true,true);
                relatedDropDown.setText(relatedName,true);
                relatedDropDown.setState(true,false);
				nameEditText.setState(true,true);
				customLevelDropDown.setText(customLevelName,true);
				customLevelDropDown.setState(true,true);

				// Initial amount is locked when write-off is on while the compatible pattern is
				// active, or when the server forbids editing it.
				if ((UserLoginInfo.getInstances().getIsOpenWriteOff() && !BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true))
						|| !canEditInit)
					initAmtEditText.setState(false,false);
				else
					initAmtEditText.setState(true,false);

				comTelEditText.setState(true,false);
				linkEditText.setState(true,false);
				telEditText.setState(true,false);
				faxEditText.setState(true,false);
				emailEditText.setState(true,false);
				zipCodeEditText.setState(true,false);
				qqEditText.setState(true,false);
				addressEditText.setState(true,false);
				contactGroupLayout.setVisibility(View.GONE);
				comContactGroupLayout.setVisibility(View.GONE);

				findViewById(R.id.default_img).setVisibility(View.VISIBLE);
				findViewById(R.id.is_default_text_ll).setVisibility(View.GONE);
				findViewById(R.id.isStop_img).setVisibility(View.VISIBLE);
				findViewById(R.id.isStop_text_ll).setVisibility(View.GONE);
				findViewById(R.id.share_img).setVisibility(View.VISIBLE);
				findViewById(R.id.is_share_text).setVisibility(View.GONE);

				remarkEditText.setCanEdit(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every business answer arrives here; successful ones are matched by action name. Failed ones
	 * clear isSubmitting for saves and show the server message, except for general AP info and
	 * buried-point answers.
	 */
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof BusinessData)
			{
				BusinessData responseData = (BusinessData) data;
				if(responseData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
                    // Save succeeded: records a buried point from inPageTime to now, shows the
                    // message (a fixed text on the audit page) and marks both list base classes to
                    // reload once.
                    if(CustomBusiness.ACT_saveCustom.equals(responseData.getActionName())) {
						commonBusiness.saveBuriedPointRecord(1022,inPageTime,DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1022));
                        AndroidUtil.showToastMessage(this, !isAddNew?"审核完成":(responseData.getData().getString(BusinessData.RP_Message)), Toast.LENGTH_SHORT);
                        BaseTabListActivity.isRunReloadOnce = true;
                        BaseListActivity.isRunReloadOnce = true;
						// An existing record goes back to detail mode through loadIntentData,
						// which re-queries it; new and audited records close the page.
						if(StringUtil.isStringNotEmpty(contactId) && isAddNew)
						{
							loadIntentData();
						}else
						{
							backReload();
						}
                        // Cleared after the return path so a new save is accepted on the refreshed
                        // page.
                        isSubmitting = false;
                        if(this.internetShopFlag.equals("1") && isAddNew)
                        {
                            Intent intent = new Intent();
                            intent.setClass(this, InviteCustomOpenInternetShopDialog.class);
                            startActivity(intent);
                        }
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(responseData.getActionName())) {
						getSOBState(responseData);
					}else if(CustomBusiness.ACT_QueryCustomDetail.equals(responseData.getActionName()))
					{
						// Detail answer: fill the form, rebind the account views and load the
						// account-period terms, in that order.
						this.customDetailData = responseData;
						this.setDetail();
						bindAccountViews();
						handleAccountPeriodDetail();
					}else if(CustomBusiness.ACT_QueryNoAuditCustomDetail.equals(responseData.getActionName()))
					{
						// Audit answer: forced into edit mode before setDetail, gets a fresh code,
						// and leaves the account switch editable.
						this.customDetailData = responseData;
						isViewMode = false;
						this.setDetail();
						loadNewBillNo();
						bindAccountViews();
						handleAccountPeriodDetail();
						accountManageSwitch.setState(true, false);
					}else if(CommonBusiness.ACT_QueryBillNoByType.equals(responseData.getActionName())) { //新增
						// The answer to loadNewBillNo.
						setBillNoByType(responseData);
					}else if(CustomBusiness.ACT_RemoveCustom.equals(responseData.getActionName()) ||
							SupplierBusiness.ACT_RemoveSupplier.equals(responseData.getActionName())) { //删除客户或者供应商
						// Delete answer: the server message is shown and the page closes with a
						// list reload.
						AndroidUtil.showToastMessage(baseAct, responseData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						backReload();
					}else if("ACT_querySystemAllDefault".equals(responseData.getActionName())){
						// Default-class answer: the first entry of the customer or supplier
						// default list becomes the class; an empty list leaves it unset.
						JSONObject data1 = responseData.getData().getJSONObject("Data");

						if(this.isCustomerMode){
							if(data1.has("DefaulstClientClassList"))
							{
								JSONArray defaultParams = data1.getJSONArray("DefaulstClientClassList");

								if(defaultParams.length() > 0 )
								{
									classId = defaultParams.getJSONObject(0).getString("ClassId");
									className = defaultParams.getJSONObject(0).getString("ClassName");
									classDropDown.setText(classId, className);
								}
							}
						}else{
							if(data1.has("DefaulstSupplierClassList"))
							{
								JSONArray defaultParams = data1.getJSONArray("DefaulstSupplierClassList");

								if(defaultParams.length() > 0 )
								{

									classId = defaultParams.getJSONObject(0).getString("ClassId");
									className = defaultParams.getJSONObject(0).getString("ClassName");
									classDropDown.setText(classId, className);
								}
							}
						}
					}else if(CommonBusiness.ACT_Common_GetCSIsShareConfig.equals(responseData.getActionName())) {

						// A "1" share setting turns sharing on; other values leave the "0" set by
						// refreshModeLayout.
						JSONObject resObj =  responseData.getData().getJSONObject("Data");
						String shareConfig = resObj.getString("ConfigValue");
						if("1".equals(shareConfig))
						{
							this.shareFlag = "1";
							shareImage.setImageResource(R.drawable.able);
						}
					}
					else if(CustomBusiness.ACT_QueryGeneralAPInfo.equals(responseData.getActionName())){

						// General terms answer: stored in generalAccountPeriod, then the block is
						// set up and shown.
						accountManageLayout.setVisibility(View.VISIBLE);
						JSONObject apInfo = responseData.
								getData().
								getJSONObject(BusinessData.PARAM_DATA);

						generalAccountPeriod.setPeriod(apInfo.getString("Period"),
								apInfo.getString("StartDate"),
								apInfo.getString("AccountDate"),
								apInfo.getString("CreditLimit"));

						this.setupAccountPeriod();
					} else if (CustomBusiness.ACT_QueryGlobalAPState.equals(responseData.getActionName())){

						// Global state answer: true asks for the general terms, false hides the
						// block.
						isGlobalApEnabled = responseData.getData()
								.getBoolean(BusinessData.PARAM_DATA);
						if (isGlobalApEnabled){
							customBusiness.queryGeneralAPInfo();
						} else {
							accountManageLayout.setVisibility(View.GONE);
						}
					}
				} else{
                    // A failed save frees the submit guard so the user can retry.
                    if(SupplierBusiness.ACT_SaveSupplier.equals(responseData.getActionName()) ||
                            CustomBusiness.ACT_saveCustom.equals(responseData.getActionName()))
				        isSubmitting = false;
					if(!CustomBusiness.ACT_QueryGeneralAPInfo.equals(responseData.getActionName())
							&& !CommonBusiness.ACT_SaveBuriedPointRecord.equals(responseData.getActionName())){
						sendMessageToActivity(responseData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the page after marking the tab list to reload once.
	 */
	public void backReload()
	{
		BaseTabListActivity.isRunReloadOnce = true;
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Default toggle flips between "0" and "1" and updates its icon.
		case R.id.default_img:
			if("1".equals(defaultOption))
			{
				defaultImage.setImageResource(R.drawable.unable);
				defaultOption = "0";

			}else
			{
				defaultImage.setImageResource(R.drawable.able);
				defaultOption = "1";
			}
			break;
		// Invite toggle flips internetShopFlag, which the save answer reads.
		case R.id.add_internet_img:
			if(internetShopFlag.equals("0"))
			{
				addInternetImage.setImageResource(R.drawable.able);
				internetShopFlag = "1";
			}else{
				addInternetImage.setImageResource(R.drawable.unable);
				internetShopFlag = "0";
			}
			break;
		// Audit toggle: "1" shows the main info (and the link row if linking is on); "0" hides it
		// and shows the tip, and saveService then skips its checks.
		case R.id.examine_img:
			if(examineStatus.equals("0"))
			{
				examineImage.setImageResource(R.drawable.able);
				examineStatus = "1";
				findViewById(R.id.main_info).setVisibility(View.VISIBLE);
				if(this.linkFlag.equals("1"))
					findViewById(R.id.link_custom).setVisibility(View.VISIBLE);
				findViewById(R.id.link_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.examine_tip).setVisibility(View.GONE);
			}else{
				examineImage.setImageResource(R.drawable.unable);
				examineStatus = "0";
				findViewById(R.id.main_info).setVisibility(View.GONE);
				findViewById(R.id.link_ll).setVisibility(View.GONE);
				findViewById(R.id.link_custom).setVisibility(View.GONE);
				findViewById(R.id.examine_tip).setVisibility(View.VISIBLE);
			}
			break;
		// Turning linking off also clears the code, contactId and relatedCustomId, so the save is
		// sent without a record id.
		case R.id.link_old_custom_img:
			if(linkFlag.equals("0"))
			{
				linkOldCustomImage.setImageResource(R.drawable.able);
				linkFlag = "1";
				linkCustomView.setVisibility(View.VISIBLE);
			}else{
				linkOldCustomImage.setImageResource(R.drawable.unable);
				linkFlag = "0";
				linkCustomView.setVisibility(View.GONE);
				codeEditText.setText("");
				contactId = "";
				relatedCustomId = "";
			}
			break;
		// Opens the client picker with request code 222; the answer re-queries the picked client.
		case R.id.link_custom:
			Intent intent = new Intent();
			intent.putExtra("ActionType", true);
			intent.putExtra("IsAudit", "1");
			intent.setClass(this,ContactsSelectListActivity.class);
			startActivityForResult(intent,222);
			break;
		// Request code 0 matches the contact branch of onActivityResult.
		case R.id.open_link: //从系统联系人中打开
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						Uri.parse("content://com.android.contacts/data/phones")), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.classId:
			if(!this.isViewMode){
				intent = new Intent();
				intent.putExtra("ClassId", this.classId);
				// ActionType 3 picks a customer group and 4 a supplier group; the picker answers
				// with result code 3 or 4.
				intent.putExtra("ActionType", isCustomerMode?3:4); //3代表客户分组，4代表供应商分组
				intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
				startActivityForResult(intent,1);
			}
			break;
		case R.id.custom_level:
			if(!this.isViewMode){
				intent = new Intent();
				intent.putExtra("Id", this.customLevelId);
				intent.putExtra("add", true);
				intent.setClass(this,CustomLevelSelect.class); //客户等级
				// The level picker answers with CustomLevelSelect.RESULT_LEVEL, which
				// onActivityResult matches by result code.
				startActivityForResult(intent,11);
			}
			break;
		case R.id.isStop_img :
			// In the compatible pattern an enabled record in edit mode cannot be stopped, while a
			// stopped one can still be enabled; for example stopStatus 0 in pageMode 2 shows the
			// toast, stopStatus 1 goes on.
			if(!BusiUtil.isOnlinePattern() && this.pageMode == 2 && this.stopStatus != 1)
			{
				showToastMessage("当前为兼容模式，不能执行该操作");
				break;
			}
			if(isCustomerMode)
			{
				if(BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_STOP))
				{
					if(this.stopStatus == 1)
					{
						this.stopImage.setImageResource(R.drawable.able);
						this.stopStatus = 0;
					}else
					{
						this.stopImage.setImageResource(R.drawable.unable);
						this.stopStatus = 1;

						// Stopping a customer also drops its default flag, so a stopped record is
						// not the default.
						if(this.defaultOption.equals("1"))
						{
							defaultOption = "0";
							defaultImage.setImageResource(R.drawable.unable);
						}
					}
				}else
					AndroidUtil.showToastMessage(this, "您没有启用停用的权限！", Toast.LENGTH_LONG);
			}else
			{
				if(BusiUtil.getPermByMenuId(supplierMenuId,BusiUtil.PERM_STOP))
				{
					if(stopStatus == 1)
					{
						this.stopImage.setImageResource(R.drawable.able);
						this.stopStatus = 0;
					}else
					{
						this.stopImage.setImageResource(R.drawable.unable);
						this.stopStatus = 1;
					}
				}else
					AndroidUtil.showToastMessage(this, "您没有启用停用的权限！", Toast.LENGTH_LONG);
			}
			break;
		// Opens the salesperson picker with request code 111; only result code 2 is accepted back.
		case R.id.business:
			intent = new Intent();
			intent.setClass(this, SaleListSelectOperaterActivity.class);
			intent.putExtra("Id", businessDropDown.getSelectValue());
			intent.putExtra("Name",businessDropDown.getText());
			intent.putExtra("IsSelectBusiUser", true);
			startActivityForResult(intent, 111);
			break;
		// Share toggle flips shareFlag between "0" and "1".
		case R.id.share_img:
			if("1".equals(shareFlag))
			{
				shareImage.setImageResource(R.drawable.unable);
				shareFlag = "0";
			}else{
				shareImage.setImageResource(R.drawable.able);
				shareFlag = "1";
			}
			break;
		// Relation picker with request code 1; its answer comes back with result code 5.
		case R.id.relatedId:
			if(!this.isViewMode){
				intent = new Intent();
				intent.putExtra("Id", this.relatedId);
				intent.putExtra("Name", this.relatedName);
				intent.putExtra("ActionType", false);
				intent.putExtra("OldId",this.oldRelatedId);
				intent.putExtra("OldName",oldRelatedName);
				intent.putExtra("IsFromCustom", true);
				intent.setAction(WiseActions.ContactsSelect_Action);
				startActivityForResult(intent,1);
			}
			break;
		case R.id.delete_contacts: //删除客户
			// Delete needs the online pattern; the answer closes the page through handle.
			if(!BusiUtil.isOnlinePattern())
			{
				this.showToastMessage("当前为兼容模式，不能执行该操作");
				break;
			}
			this.confirm(isCustomerMode?"确定要删除当前的客户吗？":"确定要删除当前的供应商吗？", new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						if(isCustomerMode){
							customBusiness.removeCustom(contactId);
						}else
						{
							supplierBusiness.removeSupplier(contactId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		// Switching mode needs add/edit permission for the target mode; refreshModeLayout resets
		// sharing and class, the relation is cleared, and the share setting is asked again.
		case R.id.type_img: //切换是供应商还是客户
			if(isCustomerMode)
			{
				if(BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT))
				{
					isCustomerMode = false;
					refreshModeLayout();
					clearRelatedCustomer();
                    loadShareConfig();
				}else
					AndroidUtil.showToastMessage(this, "您没有添加供应商的权限！", Toast.LENGTH_LONG);
			}else{
				if(BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT))
				{
					isCustomerMode = true;
					refreshModeLayout();
					clearRelatedCustomer();
                    loadShareConfig();
				}else
					AndroidUtil.showToastMessage(this, "您没有添加客户的权限！", Toast.LENGTH_LONG);
			}
			break;
		}
	}

	/**
	 * The relation belongs to the other mode, so it is cleared whenever the mode changes.
	 */
	private void clearRelatedCustomer() {
		relatedId = "";
		relatedName = "";
		relatedDropDown.setText(relatedName,true);
	}

	/**
	 * Back on the audit page asks for confirmation; in edit mode of an existing record it returns
	 * to detail mode; otherwise the default handling runs. true marks the key as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isAddNew)
			{
				confirm("是否关闭客户审核页面并返回列表页面", "确定", "取消",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			}else{
				// Leaving edit mode reloads the record in detail mode instead of closing the page.
				if(!isViewMode && StringUtil.isStringNotEmpty(contactId))
					loadIntentData();
				else
					return super.onKeyDown(keyCode, event);
			}
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebinds the account-period widgets; it is called again after each layout swap and each
	 * detail answer, since the old references point into the replaced layout.
	 */
	private void bindAccountViews(){
		this.accountManageSwitch = (DropDownView) this.findViewById(R.id.account_manage_switch);
		this.generalAccountSwitch = (DropDownView) this.findViewById(R.id.general_account_switch);
		this.generalAccountSwitch.setForAccount(true);
		this.addPeriodButton = (Button) this.findViewById(R.id.btn_add);
		this.minusPeriodButton = (Button) this.findViewById(R.id.btn_minus);
		this.periodEditText = (EditText) this.findViewById(R.id.et_account_period);
		this.accountStartDay = (DropDownView) this.findViewById(R.id.account_start_day);
		this.accountSettleDay = (DropDownView) this.findViewById(R.id.account_settle_day);
		this.creditLimitEditText = (FormEditText) this.findViewById(R.id.line_of_credit);
		this.creditLimitEditText.setNoLimited(true);
		this.accountManageTip = (LinearLayout) this.findViewById(R.id.ll_account_manage_tip);
		this.accountLayout = (LinearLayout) this.findViewById(R.id.ll_account);
	}

	/**
	 * Reads the contact's account-period settings from the detail response. They count as enabled
	 * only if an APId exists, the feature is on for the user, and IsDelAP is "0". ApType "1" loads
	 * into generalAccountPeriod, which holds the general terms. Any other ApType loads into
	 * ownAccountPeriod, which holds this contact's own terms. A credit limit of "0" is shown as
	 * empty, which the hint reads as no limit.
	 */
	private void handleAccountPeriodDetail() throws JSONException{

		JSONObject apInfo = customDetailData.getData().getJSONObject(BusinessData.PARAM_DATA);
		if (apInfo.has("APId") && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
				&& apInfo.getString("IsDelAP").equals("0")){
			isAccountPeriodEnabled = true;
			if (apInfo.getString("ApType").equals("1")){
				isGeneralAccount = true;
				generalAccountPeriod.setPeriod(apInfo.getString("Period"),
						apInfo.getString("StartDate"),
						apInfo.getString("AccountDate"),
						apInfo.getString("CreditLimit").equals("0")?"":apInfo.getString("CreditLimit"));
			} else {
				isGeneralAccount = false;
				ownAccountPeriod.setPeriod(apInfo.getString("Period"),
						apInfo.getString("StartDate"),
						apInfo.getString("AccountDate"),
						apInfo.getString("CreditLimit").equals("0")?"":apInfo.getString("CreditLimit"));
			}
		} else {
			isAccountPeriodEnabled = false;
		}
		// From here refreshModeLayout calls setupAccountPeriod directly instead of asking the
		// server for the global state.
		isAccountPeriodLoaded = true;

		refreshAccountPeriodState();
	}

	/**
	 * Puts the loaded terms on screen and sets editability: the audit page with the record's own
	 * terms gets editable fields and the tip; otherwise the fields are locked. Only the audit page
	 * can change the management switch.
	 */
	private void refreshAccountPeriodState(){
		if (isAccountPeriodEnabled){
			accountManageSwitch.setText("1");
			this.accountLayout.setVisibility(View.VISIBLE);
			if (isGeneralAccount){
				generalAccountSwitch.setText("1");

				applyAccountPeriod(generalAccountPeriod);
			} else {
				generalAccountSwitch.setText("0");
				applyAccountPeriod(ownAccountPeriod);
			}
			if (this.pageMode == 4 && !isGeneralAccount){
				generalAccountSwitch.setState(true, true);
				addPeriodButton.setVisibility(View.VISIBLE);
				minusPeriodButton.setVisibility(View.VISIBLE);
				periodEditText.setEnabled(true);
				accountStartDay.setState(true, true);
				accountStartDay.setArrawVisible(true);
				accountSettleDay.setState(true, true);
				accountSettleDay.setArrawVisible(true);
				creditLimitEditText.setState(true, true);

				accountManageTip.setVisibility(View.VISIBLE);
			} else {
				// On the audit page the general switch stays editable even when the general terms
				// apply.
				if (this.pageMode == 4){
					generalAccountSwitch.setState(true, true);
				} else{
					generalAccountSwitch.setState(false, false);
				}
				addPeriodButton.setVisibility(View.GONE);
				minusPeriodButton.setVisibility(View.GONE);
				periodEditText.setEnabled(false);
				accountStartDay.setState(false, false);
				accountStartDay.setArrawVisible(false);
				accountSettleDay.setState(false, false);
				accountSettleDay.setArrawVisible(false);
				creditLimitEditText.setState(false, false);

				accountManageTip.setVisibility(View.GONE);
			}
		} else {
			accountManageSwitch.setText("0");
			this.accountLayout.setVisibility(View.GONE);
		}
		if (this.pageMode == 4){
			accountManageSwitch.setState(true, true);
		} else{
			accountManageSwitch.setState(false, false);
		}
	}

	/**
	 * Writes period, start day, settle day and credit limit into their widgets in one step.
	 */
	private void setAccountPeriodFields(String period, String startDay, String settleDay, String limit){
		periodEditText.setText(period);
		accountStartDay.setText(startDay);
		accountSettleDay.setText(settleDay);
		creditLimitEditText.setText(limit);
	}

	/**
	 * Copies one set of terms onto the screen without changing any flag.
	 */
	private void applyAccountPeriod(AccountPeriodInfo accountPeriod){
		setAccountPeriodFields(accountPeriod.period, accountPeriod.startDate,
				accountPeriod.accountDate, accountPeriod.creditLimit);
	}

	/**
	 * Flips account management using the current flag.
	 */
	private void toggleAccountManage(){
		setAccountManageEnabled(!isAccountPeriodEnabled);
	}

	/**
	 * On shows the terms block and hides the tip, off does the reverse; the flag is updated last
	 * so the toggle reads the old value.
	 */
	private void setAccountManageEnabled(boolean isEnabled){
		if (isEnabled){
			accountManageSwitch.setText("1");
			this.accountLayout.setVisibility(View.VISIBLE);
			this.accountManageTip.setVisibility(View.GONE);
		} else {
			accountManageSwitch.setText("0");
			this.accountLayout.setVisibility(View.GONE);
			this.accountManageTip.setVisibility(View.VISIBLE);
		}

		isAccountPeriodEnabled = isEnabled;
	}

	/**
	 * One set of account-period terms; the field values hold until setPeriod replaces all four at
	 * once, and a period of "1" matches the lowest value the period field accepts.
	 */
	private class AccountPeriodInfo{
		private String period = "1";
		private String startDate = "2016-01-01";
		private String accountDate = "2016-02-15";
		private String creditLimit = "";

		public void setPeriod(String period,
							  String startDate,
							  String accountDate,
							  String creditLimit) {
			this.period = period;
			this.startDate = startDate;
			this.accountDate = accountDate;
			this.creditLimit = creditLimit;
		}
	}


	/**
	 * Only in editable modes: rebinds the widgets, attaches the switch, button and text listeners,
	 * then sets the switch states from the loaded values or from defaults for a new record.
	 */
	private void setupAccountPeriod(){
		if (!isViewMode){

			bindAccountViews();
			this.generalAccountSwitch.setState(true, false);
			this.generalAccountSwitch.addToggleOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					toggleGeneralAccount();
				}
			});
			this.accountManageSwitch.addToggleOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					CustomSupplierOrderDetailActivity.this.toggleAccountManage();
				}
			});

			this.addPeriodButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Empty counts as 0, so plus gives 1; values stop at 12, so 11 becomes 12 and
					// 12 stays.
					int np = StringUtil.isStringEmpty(periodEditText.getText().toString())?0:
							Integer.valueOf(periodEditText.getText().toString());
					if (np < 12)
					{
						periodEditText.setText("" + (np + 1));
						updatePeriodButtons();
					}
				}
			});
			this.minusPeriodButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Empty counts as 2, so minus gives 1; values stop at 1.
					int np = StringUtil.isStringEmpty(periodEditText.getText().toString())?2:
							Integer.valueOf(periodEditText.getText().toString());
					if (np > 1)
					{
						periodEditText.setText("" + (np - 1));
						updatePeriodButtons();
					}
				}
			});
			this.periodEditText.addTextChangedListener(new TextWatcher(){
				// Holds the last value in 1 to 12 seen before an edit; an out-of-range edit, zero
				// included, is replaced by it. For example typing a 3 after "1" makes "13", which
				// is reverted to "1" with a toast.
				String lastValue = "1";
				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
					if (StringUtil.isStringNotEmpty(s.toString()) && Integer.valueOf(s.toString()) <= 12 && Integer.valueOf(s.toString()) != 0){
						this.lastValue = s.toString();
					}
				}
				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
					if(StringUtil.isStringNotEmpty(s.toString())){
						// In-range values update the button images; the revert moves the cursor to
						// the end.
						if (Integer.valueOf(s.toString()) <= 12 && Integer.valueOf(s.toString()) != 0){
							updatePeriodButtons();
						} else {
							periodEditText.setText(this.lastValue);
							periodEditText.setSelection(periodEditText.getText().toString().length());
							AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "账期周期填值必须在1-12之间", Toast.LENGTH_LONG);
						}
					}
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Empty limit means no credit limit, matching saveService, which accepts an empty
			// value.
			this.creditLimitEditText.setTxtValueHint("不填视为无信用额度限制");
			this.creditLimitEditText.addOnTextChangeListener(new TextWatcher(){
				private String lastValue = "";

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if(StringUtil.isStringNotEmpty(s.toString())){
						lastValue = s.toString();
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A lone "." is cleared; a value of 1000000000 or more, or below 0, is
					// reverted to the last non-empty text.
					if(s.toString().equals(".")){
						creditLimitEditText.setText("");
					} else if(StringUtil.isStringNotEmpty(s.toString())
							&& (StringUtil.doubleStrToDouble(s.toString()) >= 1000000000
							|| StringUtil.doubleStrToDouble(s.toString()) < 0)){
						AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, "信用额度填值必须在0-10亿之间", Toast.LENGTH_LONG);
						creditLimitEditText.setText(lastValue);
						creditLimitEditText.setValueSelected(creditLimitEditText.getText().length());
					} else {
						// Other text goes through the same type-4 validator rule used by
						// saveService, and a rejected value is reverted.
						try{
							JSONArray validatorArray = new JSONArray();
							validatorArray.put(new JSONObject().put(Validator.Param_Tip,"信用额度").put(Validator.Param_MustInput,false)
									.put(Validator.Param_Value,s.toString()).put(Validator.Param_Type,4));
							JSONObject result = Validator.validatorData(validatorArray);
							if(!result.getBoolean(Validator.Param_CanExecute)){
								AndroidUtil.showToastMessage(CustomSupplierOrderDetailActivity.this, result
										.getString
												(Validator.Param_ErrorMsg), Toast.LENGTH_LONG);
								creditLimitEditText.setText(lastValue);
								creditLimitEditText.setValueSelected(creditLimitEditText.getText().length());
							}

						} catch (JSONException e){
							e.printStackTrace();
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// A new record starts with management off and the general terms shown; a loaded record
			// shows its own terms first, then the general switch puts the general terms back when
			// they apply.
			if (!this.isAccountPeriodLoaded){
				this.setAccountManageEnabled(false);
				this.setGeneralAccountEnabled(true);
			} else {
				if (isGlobalApEnabled){
					accountManageLayout.setVisibility(View.VISIBLE);
				}

				applyAccountPeriod(ownAccountPeriod);
				this.setAccountManageEnabled(this.isAccountPeriodEnabled);
				this.setGeneralAccountEnabled(this.isGeneralAccount);
			}
		}
	}

	/**
	 * Flips between general and own terms using the current flag.
	 */
	private void toggleGeneralAccount(){
		setGeneralAccountEnabled(!isGeneralAccount);
	}

	/**
	 * Switches between the general terms, which are read-only and filled from generalAccountPeriod, and
	 * the contact's own terms, which are editable and filled from ownAccountPeriod. isGeneralAccount
	 * is updated last, and the toggle reads it to flip.
	 */
	private void setGeneralAccountEnabled(boolean isOn){
		if (isOn){
			generalAccountSwitch.setText("1");
			// While the contact's own terms are on screen, they are kept in ownAccountPeriod before
			// the general terms overwrite the fields.
			if (!this.isGeneralAccount){
				ownAccountPeriod.setPeriod(periodEditText.getText().toString(),
						accountStartDay.getText(),
						accountSettleDay.getText(),
						creditLimitEditText.getText()
				);
			}
			addPeriodButton.setVisibility(View.INVISIBLE);
			minusPeriodButton.setVisibility(View.GONE);
			periodEditText.setEnabled(false);
			accountStartDay.setState(false, false);
			accountStartDay.setArrawVisible(false);
			accountSettleDay.setState(false, false);
			accountSettleDay.setArrawVisible(false);
			creditLimitEditText.setState(false, false);

			applyAccountPeriod(generalAccountPeriod);
		} else {
			generalAccountSwitch.setText("0");
			addPeriodButton.setVisibility(View.VISIBLE);
			minusPeriodButton.setVisibility(View.VISIBLE);
			periodEditText.setEnabled(true);
			accountStartDay.setState(true, true);
			accountStartDay.setArrawVisible(true);
			accountSettleDay.setState(true, true);
			accountSettleDay.setArrawVisible(true);
			creditLimitEditText.setState(true, false);

			applyAccountPeriod(ownAccountPeriod);
		}
		// Updated only after the copy above, which reads the old value to decide whether to keep
		// the own terms.
		isGeneralAccount = isOn;
	}

	/**
	 * Sets the plus and minus images from the period: 1 greys out minus, 12 greys out plus, values
	 * between enable both. Callers only run it on non-empty text.
	 */
	private void updatePeriodButtons(){

		int val = Integer.valueOf(periodEditText.getText().toString());
		if (val > 1 && val < 12){
			addPeriodButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusPeriodButton.setBackgroundResource(R.drawable.short_btn_true);
		} else if (val == 1){
			addPeriodButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusPeriodButton.setBackgroundResource(R.drawable.short_btn_false);
		} else if (val == 12){
			addPeriodButton.setBackgroundResource(R.drawable.plus_btn_false);
			minusPeriodButton.setBackgroundResource(R.drawable.short_btn_true);
		}
	}

	/**
	 * Listens to the accelerometer while visible and makes this activity the current baseAct.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		if(sensorManager!=null)
			sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		baseAct = this;
	}
	/**
	 * Stops listening to the sensor when no longer visible.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		if(sensorManager!=null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Opens the help page for the current mode: add, edit, detail or audit; other modes open it
	 * without a module id.
	 */
	public void shakeAction()
	{
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if (1 == pageMode)
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Add);
		}
		else if (2 == pageMode)
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Edit);
		}

		else if (3 == pageMode)
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Detail);
		}

		else if (4 == pageMode)
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_Audit_Client);
		}
		startActivity(intent);
	}

}
