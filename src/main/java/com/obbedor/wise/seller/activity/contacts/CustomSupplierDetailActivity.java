/*
 * Adds, edits and shows one customer or supplier record: isCustomer picks the type, and recordId
 * with isDetail picks add, edit or detail mode. onCreate sets the layout and calls initParams,
 * which reads the intent and checks view permission; initViews then binds the views, and
 * setupTitle applies titles, buttons and the account-period section for the current type and mode.
 * Requests go out through the business helpers, and handle dispatches each reply by action name to
 * fill the form, code number, default class, share setting and account terms. saveService
 * validates and sends the form, and messageHandler can open the help page for the current type and
 * mode.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.order.goods.CustomLevelSelect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSupplierDetailActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Account-period controls bound by findAccountViews. setContentView replaces the views they
	 * point to, so findAccountViews must run again after each new layout.
	 */
	private DropDownView accountManageSwitch, generalAccountSwitch;
	private Button addButton, minusButton;
	private EditText periodEdit;
	private DropDownView startDayDropDown, settleDayDropDown;
	private FormEditText creditLimitEdit;
	private LinearLayout accountTipLayout;
	private LinearLayout accountLayout;
	private LinearLayout accountManageLayout;
	/**
	 * Window for a valid first settlement date. isSettleDateValid writes it and saveService
	 * formats it into its error message, so that check must run before the message is built.
	 */
	private Date periodStart, periodEnd;
	TitleBarView titleBar;
	CustomBusiness customBusiness = null;
	CommonBusiness commonBusiness = null;
	SupplierBusiness supplierBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	boolean isDetail = false;
	/**
	 * Terms shown while the general switch is on. They come from the general AP query, or from a
	 * loaded record whose ApType is "1".
	 */
	AccountPeriod generalAccountPeriod = new AccountPeriod();
	/**
	 * Record-specific terms. They come from a loaded record with any other ApType, or are copied
	 * from the fields when the user switches from own terms to general terms.
	 */
	AccountPeriod ownAccountPeriod = new AccountPeriod();
	private String tag = "CustomDetailActivity";
	private String customMenuId = "120101";
	private String supplierMenuId = "120102";
	/**
	 * Empty for a new record. A non-empty value means edit or detail of an existing record, and
	 * initParams, setupTitle and onKeyDown all use that test to choose the mode.
	 */
	private String recordId = "";
	/**
	 * Stays "0" unless the intent or the loaded detail says otherwise. Any value other than "0"
	 * removes the edit button in detail mode, and "1" blocks saving a stopped customer.
	 */
	private String temporaryClient = "0";
	private boolean isFromSelectCustom = false;
	private int extValue = 0;
	private boolean isCustomer = true;// 是否为客户
	private LinearLayout contactGroup = null;
	private LinearLayout companyContactGroup = null;
	private TextView typeLabel = null;
	private String customClassId = "";
	private String customClassName = "";
	private TextView defaultLabel = null;
	/**
	 * "1" marks the record as default. It is forced back to "0" whenever the record is stopped: in
	 * the stop toggle for customers, and in saveService for both types.
	 */
	private String defaultOption = "0";
	private ImageView defaultImage = null;
	/**停用启用**/
	private int stopStatus = 0;
	private ImageView stopImage = null;
	private TextView shareLabel = null;
	/**
	 * Holds "1" or "0". setupTitle resets it to "0", and it is raised to "1" when the share config
	 * reply says so, before the user can toggle it.
	 */
	private String isShared = "0";
	private ImageView typeImage, shareImage;
	private LinearLayout deleteContainer = null;
	private FormEditText nameEdit = null;
	private FormEditText codeEdit = null;
	private DropDownView classDropDown = null;
	private FormEditText initAmtEdit = null;
	private FormEditText companyTelEdit = null;
	private FormEditText linkEdit = null;
	private FormEditText telEdit = null;
	private FormEditText faxEdit = null;
	private FormEditText emailEdit = null;
	private FormEditText zipCodeEdit = null;
	private FormEditText qqEdit = null;
	private FormEditText addressEdit = null;
	private FormRemarkEditText remarkEdit = null;
	private LinearLayout openLinkLayout = null;
	private DropDownView relatedDropDown = null;
	private DropDownView levelDropDown = null;//等级
	/**
	 * Blocks a second submission. It is set when a save request is sent and cleared in handle on
	 * both a successful and a failed save reply.
	 */
	private boolean isSubmitting = false;
	private String clientRank = "";
	
	/**
	 * Whether the record has its own account-period management on. The zero credit-limit check and
	 * both date checks in saveService apply only while this is true.
	 */
	private boolean accountEnabled = false;
	private boolean isGeneralAccount = true;
	/**
	 * Set once loadAccountInfo has read a record's account data. Before that, setupTitle starts
	 * the global-state query and initAccountManage falls back to defaults.
	 */
	private boolean accountLoaded = false;
	/**
	 * Result of the global AP state query. When false, the account section stays hidden and
	 * saveService fills the account fields from generalAccountPeriod before reading them.
	 */
	private boolean globalApEnabled = false;
	
	/**
	 * Relation as loaded from the record. Unlike relatedId, clearRelated does not empty it, and
	 * the relation picker receives it as OldId and OldName.
	 */
	private String oldRelatedId = "";
	private String oldRelatedName = "";
	private int pageMode = 1;
	
	/**
	 * Receives messages from the sensor listener created in onCreate. A message with what 10 opens
	 * the help page through shakeAction unless IsOpenHelpPage is set; all other values are
	 * ignored.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				if(IsOpenHelpPage){
					return;
				}
				shakeAction();
				break;
			}
		};
	};

	/**
	 * Taken from the intent's TotalAmt extra. It is only passed on to the receive/pay screen from
	 * the detail menu.
	 */
	private String totalAmt = "";
	/**
	 * Level id and name shown in levelDropDown. setDetail maps ClientRank onto these, and replies
	 * from CustomLevelSelect overwrite both.
	 */
	private String levelId = "0";
	private String levelName = "普通客户";
	private String contactPhone = "";
	private String contactLink = "";
	private String contactName = "";

	/**
	 * The sensor listener must exist before onResume registers it. The layout is set before
	 * initParams because initViews looks up every view in it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.custom_supplier_save);
		initParams();
	}

	/**
	 * Reads type and record id from the intent, checks view permission and rebuilds the views. It
	 * runs again after a successful save of an existing record, and on back from edit mode, which
	 * both return the screen to detail mode. Example: Id="x" with operateParam "Supplier" gives
	 * isCustomer false and, given supplier view permission, isDetail true.
	 */
	private void initParams() {
		isCustomer = getIntent().getBooleanExtra("is_custom", true);
		String operateParam = getIntent().getStringExtra("operateParam");
		// A non-empty operateParam overrides is_custom: only "Custom" means customer, and any
		// other text means supplier.
		if (StringUtil.isStringNotEmpty(operateParam)) {
			if ("Custom".equals(operateParam)) {
				isCustomer = true;
			} else {
				isCustomer = false;
			}
		}

		recordId = getIntent().getStringExtra("Id");
		totalAmt = getIntent().getStringExtra("TotalAmt");
		// Only existing records need view permission. Without it the screen shows a toast and
		// finishes, and no helpers or views are set up.
		if (StringUtil.isStringNotEmpty(recordId)) {
			if (isCustomer && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)) {
				AndroidUtil.showToastMessage(this,
						getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				finish();
				return;
			}
			if (!isCustomer && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)) {
				AndroidUtil.showToastMessage(this,
						getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				finish();
				return;
			}
			isDetail = true;
		} else {
			isDetail = false;
		}
		// The action names that handle dispatches on belong to these helpers, so every later
		// request and reply depends on this step having run.
		customBusiness = new CustomBusiness(baseAct);
		commonBusiness = new CommonBusiness(baseAct);
		supplierBusiness = new SupplierBusiness(baseAct);
		saleAndStorageBusiness = new SaleAndStorageBusiness(baseAct);
		if (getIntent().hasExtra("isFromSelectCustom")) {
			isFromSelectCustom = getIntent().getBooleanExtra(
					"isFromSelectCustom", false);
		}
		initViews();
	}

	/**
	 * Binds all form views and sets visibility by product type, login options and mode. In detail
	 * mode it sends the detail query before setupTitle runs. In edit mode setupTitle fills the
	 * form at once from detailData, which an earlier detail reply cached. It runs again after each
	 * setContentView and sets every listener and text again.
	 */
	private void initViews() {
		nameEdit = (FormEditText) findViewById(R.id.name);
		codeEdit = (FormEditText) findViewById(R.id.code);
		classDropDown = (DropDownView) findViewById(R.id.classId);
		levelDropDown = (DropDownView) findViewById(R.id.custom_level);
		levelDropDown.setText(levelId, levelName);
		
		// Hides the level row when custom levels are off, for suppliers, and for product types 1
		// and 2. setupTitle can show it again for customers when rank pricing is on and the
		// product type is 51 or 0.
		if (!UserLoginInfo.getInstances().getIsOpenCustomLevel()||!isCustomer || BusiUtil.getProductType() == 1 || BusiUtil.getProductType() == 2){
			levelDropDown.setVisibility(View.GONE);
		}
		
		relatedDropDown = (DropDownView) findViewById(R.id.relatedId);
		// Relation rows by product type. Type 1 shows the share row and hides only the relation
		// picker when write-off is on. Type 2 hides all relation rows. Other types hide them only
		// when write-off is on.
		if (1 == BusiUtil.getProductType()) {
			findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
			relatedDropDown.setFirstLineVisiable(true);
			if (UserLoginInfo.getInstances().getIsOpenWriteOff()) {
				findViewById(R.id.relate_tip).setVisibility(View.GONE);
				relatedDropDown.setVisibility(View.GONE);
			}
		} else if (2 == BusiUtil.getProductType()) {
			findViewById(R.id.relate_ll).setVisibility(View.GONE);
			findViewById(R.id.relate_line).setVisibility(View.GONE);
			findViewById(R.id.relate_tip).setVisibility(View.GONE);
		} else {
			if (UserLoginInfo.getInstances().getIsOpenWriteOff()) {
				findViewById(R.id.relate_ll).setVisibility(View.GONE);
				findViewById(R.id.relate_line).setVisibility(View.GONE);
				findViewById(R.id.relate_tip).setVisibility(View.GONE);
			}
		}
		initAmtEdit = (FormEditText) findViewById(R.id.initAmt);
		companyTelEdit = (FormEditText) findViewById(R.id.comTel);
		linkEdit = (FormEditText) findViewById(R.id.link);
		telEdit = (FormEditText) findViewById(R.id.Tel);
		faxEdit = (FormEditText) findViewById(R.id.fax);
		emailEdit = (FormEditText) findViewById(R.id.email);
		zipCodeEdit = (FormEditText) findViewById(R.id.zipCode);
		qqEdit = (FormEditText) findViewById(R.id.QQ);
		addressEdit = (FormEditText) findViewById(R.id.address);
		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
		contactGroup = (LinearLayout) findViewById(R.id.contact_group);
		companyContactGroup = (LinearLayout) findViewById(R.id.com_contact_group);
		defaultLabel = (TextView) findViewById(R.id.is_default_label);
		shareLabel = (TextView) findViewById(R.id.is_share_label);
		typeLabel = (TextView) findViewById(R.id.type);
		deleteContainer = (LinearLayout) findViewById(R.id.delete_contacts);
		openLinkLayout = (LinearLayout) findViewById(R.id.open_link);

		deleteContainer.setOnClickListener(this);
		classDropDown.setOnClickListener(this);
		relatedDropDown.setOnClickListener(this);
		levelDropDown.setOnClickListener(this);
		openLinkLayout.setOnClickListener(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// pageMode is 1 for add, 2 for edit and 3 for detail. shakeAction uses it to choose the
		// help module.
		if (isDetail) {
			// Detail mode hides the delete entry. It offers an edit button when the user may add
			// or edit this type and the CanOperate extra is not false.
			pageMode = 3;
			boolean CanOperate = true;
			if(getIntent().hasExtra("CanOperate")){
				CanOperate = getIntent().getBooleanExtra("CanOperate", true);
			}

			deleteContainer.setVisibility(View.GONE);
			// temporaryClient still holds its field value at this point. setDetail checks the
			// loaded value again and can remove this button.
			if(isCustomer && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT) && CanOperate && this.temporaryClient.equals("0")){
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn,
						new OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								// Edit is refused while LoginActivity.IsCanEditData is false.
								// Otherwise the layout is inflated again and initViews reruns with
								// isDetail false, which sends setupTitle into edit mode and fills
								// the form from detailData. inPageTime is reset because the save
								// reply records it together with the save time.
								if(!LoginActivity.IsCanEditData){
									AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
								}else{
									isDetail = false;
									pageMode = 2;
									setContentView(R.layout.custom_supplier_save);
									initViews();
									inPageTime = DateUtil.formatDateTime(new Date());
								}
							}
						}, "编辑信息");
			}
			// The same edit entry for suppliers. It has no temporary-client condition and does not
			// reset inPageTime.
			if(!isCustomer && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT) && CanOperate){
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn,
						new OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								if(!LoginActivity.IsCanEditData){
									AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
								}else{
									isDetail = false;
									pageMode = 2;
									setContentView(R.layout.custom_supplier_save);
									initViews();
								}
							}
						}, "编辑信息");
			}
			// Sent before setupTitle runs; the reply reaches handle, which fills the form through
			// setDetail.
			queryDetailPage();
		}
		
		// The reply is stored by getSOBState.
		querySOBState();
		
		typeImage = (ImageView)this.findViewById(R.id.type_img);
		typeImage.setOnClickListener(this);
		defaultImage = (ImageView)this.findViewById(R.id.default_img);
		shareImage = (ImageView)this.findViewById(R.id.share_img);
		stopImage = (ImageView)this.findViewById(R.id.isStop_img);
		
		defaultImage.setOnClickListener(this);
		stopImage.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		accountManageLayout = (LinearLayout)findViewById(R.id.ll_account_manage);
		// Account views must be bound before setupTitle, because its account branch can call
		// initAccountManage.
		findAccountViews();
		setupTitle();
		// The share setting is fetched only for add or edit mode, so its reply can preset the
		// editable share toggle.
		if(!isDetail)
			queryShareConfig();

		// Runs after setupTitle, which always makes the opening-balance field visible, so a
		// missing permission can hide it again.
		updateInitAmtVisibility();
		
		// The account section is set up once, by setupTitle above.
		
		if(BusiUtil.getProductType() == 51){
			findViewById(R.id.ll_select_type).setVisibility(View.GONE);
			findViewById(R.id.top_line2).setVisibility(View.GONE);
			findViewById(R.id.top_line1).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks for the share setting of the current type. The reply sets isShared to "1" only when
	 * ConfigValue is "1"; otherwise it keeps the "0" that setupTitle set. A JSONException is only
	 * printed.
	 */
	private void queryShareConfig(){
		try {
			if(isCustomer){
				commonBusiness.getCSIsShareConfig("IsShareCustomer");
			}else{
				commonBusiness.getCSIsShareConfig("IsShareSupplier");
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches test resultCode first. The phone-book branch runs only when resultCode matches
		// none of them and requestCode is 0, the code that open_link uses. Class results (3 or 4)
		// and relation results (5) set both the stored id and the drop-down text.
		if (3 == resultCode || 4 == resultCode) {
			customClassId = data.getStringExtra("ClassId");
			customClassName = data.getStringExtra("ClassName");
			classDropDown.setText(customClassName, true);
		} else if (5 == resultCode) {
			relatedId = data.getStringExtra("RelateId");
			relatedName = data.getStringExtra("RelateName");
			relatedDropDown.setText(relatedName, true);
		} else if(resultCode == CustomLevelSelect.RESULT_LEVEL){
			// A level result without data is ignored.
			if(data == null) return;
			levelId = data.getStringExtra("Id");
			levelName = data.getStringExtra("Name");
			levelDropDown.setText(levelName, true);
		}
		else if (requestCode == 0) {
			if(data == null) return;
			Cursor cursor = null;
			try{
				// Columns are read by position in contactProjection: 0 is the display name and 1
				// the number, both taken from the first row. Any exception, including a refused
				// contacts permission, shows a toast instead. The cursor is closed in finally.
				cursor = getContentResolver().query(data.getData(),
						contactProjection, null, null, null);
				cursor.moveToFirst();
				String contactPhone = cursor.getString(1);
				String contactName = cursor.getString(0);
				nameEdit.setText(contactName);
				telEdit.setText(contactPhone);
			}catch(Exception e){
				AndroidUtil.showToastMessage(this, "获取联系人权限失败\n您可以在手机设置-应用权限管理中允许本应用获取联系人权限", Toast.LENGTH_LONG);
			}finally{
				if (cursor != null)
					cursor.close();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The order of entries matters, because onActivityResult reads the columns by index.
	 */
	private static final String[] contactProjection = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };

	/**
	 * Applies the current type and mode to titles, labels, buttons and the account section. It
	 * runs from initViews and again each time the type image switches between customer and
	 * supplier. It therefore first resets sharing, the class choice and the opening-balance field
	 * left over from the previous type.
	 */
	private void setupTitle() {
		TextView typeText = (TextView)this.findViewById(R.id.type_str);

		isShared = "0";
		shareImage.setImageResource(R.drawable.unable);
		customClassId = "";
		classDropDown.setText("", true);
		initAmtEdit.setVisibility(View.VISIBLE);

		if(isCustomer){

			relatedDropDown.setLabel("关联供应商");

			shareLabel.setText("共享客户给其他门店");
			((TextView)findViewById(R.id.label1)).setText("从电话本导入客户信息");
			((TextView)findViewById(R.id.label3)).setText("当客户同时又是您的供应商，建议您关联到该供应商。关联后可以灵活地互相抵消欠款。" +
					"（一个客户可以关联一个供应商）");
			defaultLabel.setText("默认客户");
			
			if (UserLoginInfo.getInstances().isOpenClientRankPrice()
					&& (BusiUtil.getProductType() == 51 || BusiUtil.getProductType() == 0)){
				levelDropDown.setVisibility(View.VISIBLE);
			}
			// For an existing customer, edit mode fills the form from detailData and offers save
			// and, with delete permission, delete. Detail mode only sets the title, because the
			// detail reply fills the form later.
			if (StringUtil.isStringNotEmpty(recordId)) {// 修改
				if (!isDetail) {
					pageMode = 2;
					openLinkLayout.setVisibility(View.VISIBLE);
					titleBar.setTitle("编辑客户");
					setDetail();
					titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
							new OnClickListener() {
								@Override
								@Instrumented
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									// TemporaryClient is read at click time. When it is "1" and
									// the customer is set to stopped, saving is refused with a
									// toast.
									if (getIntent().hasExtra("TemporaryClient"))
										temporaryClient = getIntent().getStringExtra("TemporaryClient");
									if (temporaryClient.equals("1") && stopStatus == 1) {
										AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this,"线上临时客户不允许停用",Toast.LENGTH_SHORT);
									} else {
										saveService();
									}

								}
							}, "保存");
					TextView deleteText = (TextView) findViewById(R.id.delete_btn_text);
					deleteText.setText("删除客户");
					if (BusiUtil.getPermByMenuId(customMenuId,
							BusiUtil.PERM_DELETE))
						deleteContainer.setVisibility(View.VISIBLE);
				} else {
					pageMode = 3;
					titleBar.setTitle("客户详细");
				}
				typeImage.setVisibility(View.GONE);
				typeText.setVisibility(View.VISIBLE);
				typeText.setText("客户");
			} else {// 新增
				// For a new customer, the stop row is hidden, a code number is requested, and the
				// type image is shown so the user can switch to supplier.
				pageMode = 1;
				titleBar.setTitle("新增客户");
				LinearLayout stopLayout = (LinearLayout)this.findViewById(R.id.SetStop);
				LinearLayout line = (LinearLayout)this.findViewById(R.id.line);
				line.setVisibility(View.GONE);
				stopLayout.setVisibility(View.GONE);
				// The reply fills codeEdit through setBillNoByType.
				requestBillNo();
				openLinkLayout.setVisibility(View.VISIBLE);
				typeImage.setImageResource(R.drawable.client);
				typeImage.setVisibility(View.VISIBLE);
				typeText.setVisibility(View.GONE);

				titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
						new OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								saveService();
							}
						}, "保存");
				try {
					// The reply, handled as ACT_querySystemAllDefault, preselects the first
					// default class of the current type.
					saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo
							.getInstances().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			// The supplier branch follows the customer one, but without the level row and without
			// the temporary-client check on save.
			relatedDropDown.setLabel("关联客户");
			defaultLabel.setText("默认供应商");
			shareLabel.setText("共享供应商给其他门店");
			((TextView)findViewById(R.id.label1)).setText("从电话本导入供应商信息");
			((TextView)findViewById(R.id.label3)).setText("当供应商同时又是您的客户，建议您关联到该客户。关联后可以灵活地互相抵消欠款。" +
					"（一个客户可以关联一个供应商）");
			levelDropDown.setVisibility(View.GONE);
			if (StringUtil.isStringNotEmpty(recordId)) {
				if(isDetail){
					titleBar.setTitle("供应商详细");
					pageMode = 3;
					findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
				}else{
					openLinkLayout.setVisibility(View.VISIBLE);
					setDetail();
					titleBar.setTitle("编辑供应商");
					pageMode = 2;
					titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
							new OnClickListener() {
								@Override
								@Instrumented
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									saveService();
								}
							}, "保存");
					TextView deleteText = (TextView) findViewById(R.id.delete_btn_text);
					deleteText.setText("删除供应商");
					if (BusiUtil.getPermByMenuId(supplierMenuId,
							BusiUtil.PERM_DELETE))
						deleteContainer.setVisibility(View.VISIBLE);
				}
				typeImage.setVisibility(View.GONE);
				typeText.setVisibility(View.VISIBLE);
				typeText.setText("供应商");
			} else {// 新增供应商
				titleBar.setTitle("新增供应商");
				pageMode = 1;
				LinearLayout line = (LinearLayout)this.findViewById(R.id.line);
				line.setVisibility(View.GONE);
				LinearLayout stopLayout = (LinearLayout)this.findViewById(R.id.SetStop);
				stopLayout.setVisibility(View.GONE);
				openLinkLayout.setVisibility(View.VISIBLE);
				requestBillNo();
				typeImage.setImageResource(R.drawable.supplier);
				typeImage.setVisibility(View.VISIBLE);
				typeText.setVisibility(View.GONE);
				titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
						new OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								saveService();
							}
						}, "保存");
				try {
					saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo
							.getInstances().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Sets up the account section, both for initViews and for every type switch.
		if (isCustomer) {
			// Before a record's terms are loaded, the section is built through a chain of replies:
			// QueryGlobalAPState, then QueryGeneralAPInfo, then initAccountManage. Once terms are
			// loaded, initAccountManage runs directly. Suppliers never show the section.
			if (!accountLoaded) {
				customBusiness.queryGlobalAPState();
			} else
				initAccountManage();
		} else
			if (accountManageLayout!=null) accountManageLayout.setVisibility(View.GONE);
	}

	/**
	 * Set from the detail reply's CanEditInit. When false, the opening-balance field is locked in
	 * edit mode.
	 */
	private boolean canEditInit = true;

	/**
	 * Shows the opening-balance field when the user has the init-due permission for the current
	 * type, or when the screen is in detail mode. Otherwise the field is hidden.
	 */
	private void updateInitAmtVisibility() {
		if (isCustomer) {
			if ((BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_INIT_DUE))
				|| isDetail) {
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);

			} else
				findViewById(R.id.initAmt).setVisibility(View.GONE);
		} else {
			if ((BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_INIT_DUE))
					|| isDetail)
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.initAmt).setVisibility(View.GONE);
		}
	}

	/**
	 * Sends type code "1" for customers or "2" for suppliers, together with the login's contact id
	 * and account-set id.
	 */
	private void requestBillNo() {
		try {
			String type = isCustomer ? "1" : "2";
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			commonBusiness.queryBillNoByType(type, contactId, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Customers use the detail query and suppliers the edit query. handle caches both replies in
	 * detailData and calls setDetail, but only the customer reply also loads account terms.
	 */
	public void queryDetailPage() {
		try {
			if (isCustomer)
				customBusiness.queryCustomDetail(recordId);
			else
				supplierBusiness.editSupplier(recordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads Data.BillNo from the reply into the code field. A missing key throws a JSONException
	 * up to handle's catch.
	 */
	public void setBillNoByType(BusinessData busiData) throws JSONException {
		JSONObject returnData = busiData.getData();
		JSONObject returnObj = returnData.getJSONObject("Data");
		String billNo = returnObj.getString("BillNo");
		codeEdit.setText(billNo);
	}

	/**
	 * Validates the form, then the account terms, then sends one save request; each check stops at
	 * its first failure with an alert. Customers send the account fields and the level as well.
	 * Suppliers send the contact fields and stop status only. isSubmitting turns a second tap into
	 * a toast until handle clears it.
	 */
	public void saveService() {
		try {
			String name = nameEdit.getText().toString().trim();
			JSONArray valArr = new JSONArray();
			// Name, code and class are marked MustInput. Every other entry in this array is marked
			// optional.
			valArr.put(new JSONObject().put(Validator.Param_Tip, "名称")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, name));
			String code = codeEdit.getText().toString();
			valArr.put(new JSONObject().put(Validator.Param_Tip, "编号")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, code));
			valArr.put(new JSONObject().put(Validator.Param_Tip, "分类")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, customClassId)
					.put(Validator.Param_FieldType, 2));
			String initAmt = initAmtEdit.getText().toString();

			String comTel = companyTelEdit.getText().toString();
			String link = linkEdit.getText().toString();
			String tel = telEdit.getText().toString();
			valArr.put(new JSONObject().put(Validator.Param_Tip, "期初欠款")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, initAmt)
					.put(Validator.Param_Type, 10));
			
			String fax = faxEdit.getText().toString();
			String email = emailEdit.getText().toString();
			String zipCode = zipCodeEdit.getText().toString();
			String qq = qqEdit.getText().toString();
			String address = addressEdit.getText().toString();
			String remark = remarkEdit.getText().toString();

			// 经营用户ID
			String userId = UserLoginInfo.getInstances().getContactId();
			// 经营用户账套ID
			String sobId = UserLoginInfo.getInstances().getSobId();
			// 分支机构ID
			String branchId = "";
			
			// When the global account-period setting is off, the account fields are first filled
			// from generalAccountPeriod. Period, start, settle and credit limit therefore always
			// hold values to validate and send.
			if (!globalApEnabled) {
				applyAccountInfo(generalAccountPeriod);
			}
			
			// Only the period is tested for emptiness here. An unparsable start or settle date
			// makes the date checks below fall back to fixed dates.
			String period = periodEdit.getText().toString();
			if (StringUtil.isStringEmpty(period))
			{
				this.alert("账期周期未填");
				return ;
			}
			String startDay = startDayDropDown.getText();
			String settleDay = settleDayDropDown.getText();
			String creditLimit = creditLimitEdit.getText();

			valArr.put(new JSONObject().put(Validator.Param_Tip, "信用额度")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, creditLimit)
					.put(Validator.Param_Type, 4));

			if (getIntent().hasExtra("BranchId")) {
				branchId = getIntent().getStringExtra("BranchId");
			}
			if (StringUtil.isStringEmpty(branchId)) {
				//分支机构ID
				branchId = UserLoginInfo.getInstances().getBranchId();
			}
			String contactUserId = UserLoginInfo.getInstances().getUserId();
			valArr.put(new JSONObject().put(Validator.Param_Tip, "传真地址")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, fax)
					.put(Validator.Param_Type, 8));
			valArr.put(new JSONObject().put(Validator.Param_Tip, "邮箱")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, email)
					.put(Validator.Param_Type, 2));
			valArr.put(new JSONObject().put(Validator.Param_Tip, "邮编")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, zipCode)
					.put(Validator.Param_Type, 3));

			JSONObject validatorObj = Validator.validatorData(valArr);
			if (!validatorObj.getBoolean(Validator.Param_CanExecute)) {
				this.alert(validatorObj.getString(Validator.Param_ErrorMsg));
				return;
			}
			
			// A filled credit limit of 0 is refused only while account management is on. An empty
			// field passes and is sent as empty.
			if (StringUtil.isStringNotEmpty(creditLimit)
					&& StringUtil.strToDouble(creditLimit) == 0
					&& accountEnabled) {
				this.alert("信用额度不能为0");
				return;
			}
			
			// isStartDateValid runs even when account management is off; the && only decides
			// whether the alert is shown.
			if (!isStartDateValid() && accountEnabled) {
				this.alert("首个账期起始日应在2010-01-01~"
						+ new SimpleDateFormat("yyyy-MM-dd").format(today)
						+ "之间");
				return;
			}
			
			// isSettleDateValid must run before this message is built, because it sets the
			// periodStart and periodEnd that the message formats.
			if (!isSettleDateValid() && accountEnabled) {
				this.alert("首个账期结算日期应在"
						+ new SimpleDateFormat("yyyy-MM-dd").format(periodStart)
						+ "~"
						+ new SimpleDateFormat("yyyy-MM-dd").format(periodEnd)
						+ "之间");
				return;
			}

			if (!isSubmitting) {
				isSubmitting = true;
				if(isCustomer){
					// A stopped record cannot stay default, so default is dropped before sending.
					if (defaultOption.equals("1")&&stopStatus == 1) {
						defaultOption = "0";
					}
					// Account flags are sent as "1"/"0" for enabled, and as "1" for general or "2"
					// for own terms. The trailing empty strings fill the remaining parameters.
					customBusiness.saveCustom(recordId, name, code,
							customClassId, relatedId, defaultOption,
							isShared, initAmt, comTel, link, tel, fax, email, zipCode,
							qq, address, remark, userId, sobId, contactUserId,
							branchId,
							accountEnabled ? "1" : "0",
							isGeneralAccount ? "1" : "2",
							period,
							startDay,
							settleDay,
							creditLimit,stopStatus,
							levelId,levelName,"", "", "","","","","");
				}else{
					if (defaultOption.equals("1")&&stopStatus == 1) {
						defaultOption = "0";
					}
					supplierBusiness.saveSupplier(recordId, name, code,
							customClassId, relatedId, defaultOption,
							isShared, initAmt, comTel, link, tel, fax, email, zipCode,
							qq, address, remark, userId, sobId, contactUserId,
							branchId,stopStatus);
				}
			}else{
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip),Toast.LENGTH_SHORT);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when the start date lies from 2010-01-01 through today, where today is the moment this
	 * activity object was created. Both bounds are inclusive, so a start equal to 2010-01-01
	 * passes. If the text cannot be parsed, the start falls back to 2016-01-01 and is checked
	 * against the same bounds.
	 */
	private boolean isStartDateValid() {
		Date start = null, earliestStart = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			start = formatter.parse(startDayDropDown.getText());
			earliestStart = formatter.parse("2010-01-01");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if (start==null) {
			start = DateUtil.parseDateStrToDate("2016-01-01");
			earliestStart = DateUtil.parseDateStrToDate("2010-01-01");
		}
			
		return !start.before(earliestStart) && !start.after(today);
	}
	
	/**
	 * Set once, when the activity object is constructed, and never refreshed. The start-date check
	 * uses it as its upper bound.
	 */
	private Date today = new Date();
	/**
	 * Derives the allowed settlement window from the start date and period, stores it in
	 * periodStart and periodEnd, and checks the settle date against it, both ends inclusive. For
	 * period p the window runs from addMonth(start, p) to one day before addMonth(start, 2p). With
	 * p 3 that is addMonth(start, 3) through addDay(addMonth(start, 6), -1). On a parse failure it
	 * uses start 2016-01-01, period 1 and settle 2016-02-15 instead.
	 */
	private boolean isSettleDateValid() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date settle;
		try {
			Date start = formatter.parse(startDayDropDown.getText());
			int period = Integer.valueOf(periodEdit.getText().toString());
			
			periodStart = DateUtil.addMonth(start, period);
			periodEnd = DateUtil.addDay(DateUtil.addMonth(start, period*2), -1);
			
			settle = formatter.parse(settleDayDropDown.getText());
		} catch (ParseException e) {
			e.printStackTrace();
			settle = null;
		}
		
		if (settle==null) {
			
			Date start = DateUtil.parseDateStrToDate("2016-01-01");
			settle = DateUtil.parseDateStrToDate("2016-02-15");
			periodStart = DateUtil.addMonth(start, Integer.valueOf("1"));
			periodEnd = DateUtil.addDay(DateUtil.addMonth(start, Integer.valueOf("1")*2), -1);
		}
			
		
		return !settle.before(periodStart) && !settle.after(periodEnd);
	}

	/**
	 * Stores the reply's Data integer in the inherited state field.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException {
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
	}

	/**
	 * The last detail reply. setDetail reads it, so edit mode relies on a detail reply having
	 * arrived first.
	 */
	private BusinessData detailData = null;
	private String relatedId = "";
	private String relatedName = "";

	/**
	 * Copies the cached detail reply into the form and sets it up for detail or edit mode. Keys
	 * differ by type (Client… or Supplier…). Optional keys leave an empty value when absent, while
	 * ClassId, DefaultOption and IsShared are read without a presence check. Detail mode locks
	 * inputs, wires the call, SMS and card actions, and builds the edit and more buttons. Edit
	 * mode unlocks the inputs.
	 */
	public void setDetail() {
		try {
			JSONObject returnObj = detailData.getData()
					.getJSONObject("Data");
			LogUtil.d("wwwwwww","" + returnObj);
			if(returnObj.has("CanEditInit")){
				canEditInit = returnObj.getBoolean("CanEditInit");
			}
			String branchId = returnObj.getString("BranchId");
			
			// Outside the system branch, a record from another branch gets no right title button.
			// The branch ids are compared without regard to case.
			if (!UserLoginInfo.getInstances().getIsSysBranch()
					&& !branchId.toLowerCase().equals(
							UserLoginInfo.getInstances().getBranchId()
									.toLowerCase())) {
				titleBar.setBtnRightFirst(false);
			}

			String name = "";
			String code = "";
			String initAmt = "";
			String comTel = "";
			String link = "";
			String tel = "";
			String fax = "";
			String email = "";
			String zipCode = "";
			String qq = "";
			String address = "";
			String remark = "";
			String rank = "";
			// The loaded relation is also kept as the old relation for the relation picker.
			if(returnObj.has("RelateId")){
				relatedId = returnObj.getString("RelateId");
				oldRelatedId = relatedId;
			}
			if(returnObj.has("RelateName")){
				relatedName = returnObj.getString("RelateName");
				oldRelatedName = relatedName;
			}
			if (isCustomer) {
				name = returnObj.getString("ClientName");
				code = returnObj.getString("ClientCode");

				if(returnObj.has("InitReceAmt")){
					initAmt = returnObj.getString("InitReceAmt");
				}
				if(returnObj.has("CompanyTel")){
					comTel = returnObj.getString("CompanyTel");
				}
				if(returnObj.has("ClientLink")){
					link = returnObj.getString("ClientLink");
				}
				if(returnObj.has("ClientTel")){
					tel = returnObj.getString("ClientTel");
				}
				if(returnObj.has("ClientFax")){
					fax = returnObj.getString("ClientFax");
				}
				if(returnObj.has("ClientEmail")){
					email = returnObj.getString("ClientEmail");
				}
				if(returnObj.has("ClientZipCode")){
					zipCode = returnObj.getString("ClientZipCode");
				}
				if(returnObj.has("ClientQQ")){
					qq = returnObj.getString("ClientQQ");
				}
				if(returnObj.has("ClientAddress")){
					address = returnObj.getString("ClientAddress");
				}
				if(returnObj.has("ClientRemark")){
					remark = returnObj.getString("ClientRemark");
				}
				if(returnObj.has("Ext1")&&returnObj.getString("Ext1")!=null)
				{
					extValue = StringUtil.StringToInt(returnObj.getString("Ext1"));
				}
				if(returnObj.has("ClientRank")){
					rank = returnObj.getString("ClientRank");
					clientRank = rank;
				}
				customClassId = returnObj.getString("ClassId");
				if(returnObj.has("ClassName")){
					customClassName = returnObj.getString("ClassName");
				}
				defaultOption = returnObj.getString("DefaultOption");
				isShared = returnObj.getString("IsShared");
				
				stopStatus = BusiUtil.getValue(returnObj, "IsStop", 0);
				// A TemporaryClient extra on the intent takes priority over the record's value,
				// and an empty record value counts as "0".
				if(getIntent().hasExtra("TemporaryClient"))
					temporaryClient = getIntent().getStringExtra("TemporaryClient");
				else{
					temporaryClient = BusiUtil.getValue(returnObj, "TemporaryClient");
					if(StringUtil.isStringEmpty(temporaryClient)){
						temporaryClient = "0";
					}
				}
				TextView textStop = (TextView) findViewById(R.id.isStop_lable);
				textStop.setText("启用客户");
			} else {
				name = returnObj.getString("SupplierName");
				code = returnObj.getString("SupplierCode");
				if(returnObj.has("InitPayAmt")){
					initAmt = returnObj.getString("InitPayAmt");
				}
				if(returnObj.has("CompanyTel")){
					comTel = returnObj.getString("CompanyTel");
				}
				if(returnObj.has("SupplierLink")){
					link = returnObj.getString("SupplierLink");
				}
				if(returnObj.has("SupplierTel")){
					tel = returnObj.getString("SupplierTel");
				}
				if(returnObj.has("SupplierFax")){
					fax = returnObj.getString("SupplierFax");
				}
				if(returnObj.has("SupplierEmail")){
					email = returnObj.getString("SupplierEmail");
				}
				if(returnObj.has("SupplierZipCode")){
					zipCode = returnObj.getString("SupplierZipCode");
				}
				if(returnObj.has("SupplierQQ")){
					qq = returnObj.getString("SupplierQQ");
				}
				if(returnObj.has("SupplierAddress")){
					address = returnObj.getString("SupplierAddress");
				}
				if(returnObj.has("SupplierRemark")){
					remark = returnObj.getString("SupplierRemark");
				}
				customClassId = returnObj.getString("ClassId");
				if(returnObj.has("ClassName")){
					customClassName = returnObj.getString("ClassName");
				}
				defaultOption = returnObj.getString("DefaultOption");
				isShared = returnObj.getString("IsShared");
				
				stopStatus = BusiUtil.getValue(returnObj, "IsStop", 0);
				TextView textStop = (TextView) findViewById(R.id.isStop_lable);
				textStop.setText("启用供应商");
			}
			nameEdit.setText(name);
			codeEdit.setText(code);
			initAmtEdit.setText(initAmt);
			initAmtEdit.setVisibility(View.VISIBLE);
			companyTelEdit.setText(comTel);
			linkEdit.setText(link);
			telEdit.setText(tel);
			faxEdit.setText(fax);
			emailEdit.setText(email);
			zipCodeEdit.setText(zipCode);
			qqEdit.setText(qq);
			addressEdit.setText(address);
			remarkEdit.setText(remark);
			// Default shows as on only when the record is default and not stopped.
			if ("1".equals(defaultOption)&&stopStatus != 1
					) {
				defaultImage.setImageResource(R.drawable.able);
				TextView textDefault = (TextView)findViewById(R.id.is_default_text);
				textDefault.setText("启用");
			} else {
				defaultImage.setImageResource(R.drawable.unable);
				TextView textDefault = (TextView)findViewById(R.id.is_default_text);
				textDefault.setText("停用");
			}
			
			if (stopStatus == 1) {
				stopImage.setImageResource(R.drawable.unable);
				TextView textStop = (TextView)findViewById(R.id.isStop_text);
				textStop.setText("停用");
			}else {
				stopImage.setImageResource(R.drawable.able);
				TextView textStop = (TextView)findViewById(R.id.isStop_text);
				textStop.setText("启用");
			}
			if ("1".equals(isShared)) {
				shareImage.setImageResource(R.drawable.able);
				TextView textShare = (TextView)findViewById(R.id.is_share_text);
				textShare.setText("启用");
			} else {
				shareImage.setImageResource(R.drawable.unable);
				TextView textShare = (TextView)findViewById(R.id.is_share_text);
				textShare.setText("停用");
			}
			
			// ClientRank "0" to "3" selects a level name. Any other value, including the empty
			// rank of a supplier, becomes id "0", and levelName keeps its previous value.
			if(rank.equals("0")){
				levelName = "普通客户";
			}else if(rank.equals("1")){
				levelName = "一级客户";
			}else if(rank.equals("2")){
				levelName = "二级客户";
			}else if(rank.equals("3")){
				levelName = "三级客户";
			}else{
				rank = "0";
			}
			levelId = rank;

			if (this.isDetail) {// 详情页
				this.openLinkLayout.setVisibility(View.GONE);
				classDropDown.setText(customClassName, false);
				classDropDown.setState(false, false);
				relatedDropDown.setText(relatedName, false);
				relatedDropDown.setState(false, false);
				nameEdit.setState(false, true);
				levelDropDown.setText(levelName, false);
				levelDropDown.setState(false, false);
				initAmtEdit.setState(false, false);
				companyTelEdit.setState(false, false);
				linkEdit.setState(false, false);
				telEdit.setState(false, false);
				faxEdit.setState(false, false);
				emailEdit.setState(false, false);
				zipCodeEdit.setState(false, false);
				qqEdit.setState(false, false);
				addressEdit.setState(false, false);
				// The company phone and the personal phone each get their own call, SMS and card
				// actions when present. Both blocks write contactPhone, contactLink and
				// contactName. When both phones are present, the personal block runs last and its
				// values remain in those fields.
				if(StringUtil.isStringNotEmpty(comTel))
				{
					companyContactGroup.setVisibility(View.VISIBLE);
					contactPhone = comTel;
					contactLink = link;
					contactName = name;
					LinearLayout comPhone = (LinearLayout) findViewById(R.id.com_phone);
					LinearLayout comMessage = (LinearLayout) findViewById(R.id.com_messgage);
					LinearLayout comCard = (LinearLayout) findViewById(R.id.com_name_card);
					final String phone = comTel;
					comPhone.setOnClickListener(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// ACTION_CALL dials directly, which needs the call-phone permission at
							// run time.
							Intent intent = new Intent(android.content.Intent.ACTION_CALL,
									Uri.parse("tel:"+phone));
							CustomSupplierDetailActivity.this
									.startActivity(intent);
						}
					});
					comMessage.setOnClickListener(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									Uri.parse("smsto:" + phone));
							CustomSupplierDetailActivity.this
									.startActivity(intent);
						}
					});

					comCard.setOnClickListener(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Opens an SMS composer with a card text. The text uses contactName
							// and contactLink as they stand at click time, plus this block's own
							// phone.
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.putExtra("sms_body", "名称： "+contactName+"\n联系人："+contactLink+"\n联系电话："+phone);
							intent.setType("vnd.android-dir/mms-sms");
							CustomSupplierDetailActivity.this.startActivity(intent);
						}
					});
				}
				if (StringUtil.isStringNotEmpty(tel)) {
					contactGroup.setVisibility(View.VISIBLE);
					contactPhone = tel;
					contactLink = link;
					contactName = name;
					LinearLayout phone = (LinearLayout) findViewById(R.id.phone);
					LinearLayout message = (LinearLayout) findViewById(R.id.messgage);
					LinearLayout card = (LinearLayout) findViewById(R.id.name_card);
					final String contactPhone = tel;
					phone.setOnClickListener(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent = new Intent(
									android.content.Intent.ACTION_CALL,	Uri.parse("tel:" + contactPhone));
							CustomSupplierDetailActivity.this
									.startActivity(intent);
						}
					});
					message.setOnClickListener(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									Uri.parse("smsto:" + contactPhone));
							CustomSupplierDetailActivity.this
									.startActivity(intent);
						}
					});

					card.setOnClickListener(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.putExtra("sms_body", "名称： "+contactName+"\n联系人："+contactLink+"\n联系电话："+contactPhone);
							intent.setType("vnd.android-dir/mms-sms");
							CustomSupplierDetailActivity.this.startActivity(intent);
						}
					});
				}
				findViewById(R.id.default_img).setVisibility(View.GONE);
				findViewById(R.id.is_default_text_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.share_img).setVisibility(View.GONE);
				findViewById(R.id.isStop_img).setVisibility(View.GONE);
				findViewById(R.id.isStop_text_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.is_share_text).setVisibility(View.VISIBLE);
				remarkEdit.setCanEdit(false);
				// Temporary clients lose the right title button. The next block re-adds it only
				// when temporaryClient is "0".
				if(!this.temporaryClient.equals("0")){
					titleBar.setBtnRightFirst(false);
				}
				// Outside product type 2, the edit button is rebuilt with the loaded branch and
				// temporary-client values, and a more menu is added.
				if(BusiUtil.getProductType()!=2){
					// Requires add/edit permission for the type, a CanOperate extra that is not
					// false, temporaryClient "0", and either the system branch or the record's own
					// branch.
					if (BusiUtil.getPermByMenuId(isCustomer ? customMenuId : supplierMenuId, BusiUtil.PERM_ADD_EDIT) && getIntent().getBooleanExtra("CanOperate", true) && temporaryClient.equals("0")
							&& (UserLoginInfo.getInstances().getIsSysBranch() || branchId.toLowerCase().equals(UserLoginInfo.getInstances().getBranchId().toLowerCase()))) {
						titleBar.setBtnRightFirst(R.drawable.title_edit_btn,
								new OnClickListener() {
									@Override
									@Instrumented
									public void onClick(View v) {
										VdsAgent.onClick(this, v);
										if (!LoginActivity.IsCanEditData) {
											AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
										} else {
											isDetail = false;
											setContentView(R.layout.custom_supplier_save);
											initViews();
										}
									}
								}, "编辑信息");
					}
					// listeners and moreItems are matched by position. The first entry starts a
					// new sale or purchase, the second a receipt or payment, so both lists must
					// keep the same order.
					List<OnClickListener> listeners = new LinkedList<OnClickListener>();
					listeners.add(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View arg0) {
							VdsAgent.onClick(this, arg0);

							if (!LoginActivity.IsCanEditData) {
								AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
								return;
							}

							Intent sIntent = new Intent();
							// Customers need sale permission and suppliers purchase permission. A
							// stopped record is refused before any order screen opens.
							if (isCustomer ? BusiUtil.getPermByMenuId(saleMenuId,
									BusiUtil.PERM_ADD) : BusiUtil.getPermByMenuId(buyMenuId,
									BusiUtil.PERM_ADD)) {
								if (stopStatus == 1){
									AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, isCustomer?"当前客户已停用，请启用该客户后再进行该操作":"当前供应商已停用，请启用该客户后再进行该操作",Toast.LENGTH_SHORT);
								}else{
									if (isCustomer) {
										// Multi-warehouse accounts use a separate sale action.
										// Suppliers always use the purchase action.
										if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
											sIntent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
										else
											sIntent.setAction(WiseActions.SaleAdd_Action);
										sIntent.putExtra("CustomId", recordId);
										sIntent.putExtra("CustomName", nameEdit.getText());
										sIntent.putExtra("ClientLink", linkEdit.getText());
										sIntent.putExtra("ClientTel", telEdit.getText());
										sIntent.putExtra("ClientAddress", addressEdit.getText());
									} else {
										sIntent.setAction(WiseActions.BuyAdd_Action);
										sIntent.putExtra("SupplierId", recordId);
										sIntent.putExtra("SupplierName", nameEdit.getText());
									}
									// System-branch users pass the record's branch; all other
									// users pass their own login branch.
									sIntent.putExtra("BranchId", UserLoginInfo.getInstances().getIsSysBranch() ?
											branchId : UserLoginInfo.getInstances().getBranchId());
									sIntent.putExtra("IsShare", isShared.equals("1"));
									startActivity(sIntent);
								}
							} else {
								AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "对不起，您无权限进行该操作", Toast.LENGTH_SHORT);
							}
						}

					});

					listeners.add(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View arg0) {
							VdsAgent.onClick(this, arg0);

							if (!LoginActivity.IsCanEditData) {
								AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
								return;
							}

							// Receipt and payment need online mode. It is read from a preference
							// keyed by the lower-cased user id plus IsOnlinePatternKey, and
							// defaults to true.
							if(!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
								AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
								return;
							}

							if (isCustomer?BusiUtil.getPermByMenuId(BaseActivity.receiveMenuId, BusiUtil.PERM_REC):BusiUtil.getPermByMenuId(BaseActivity.payMenuId, BusiUtil.PERM_PAY)) {
								if (stopStatus == 1){
									AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, isCustomer?"当前客户已停用，请启用该客户后再进行该操作":"当前供应商已停用，请启用该客户后再进行该操作",Toast.LENGTH_SHORT);
								}else{
									Intent intent = new Intent();
									intent.setAction(WiseActions.ReceivePayAdd_Action);
									// is_pay false opens a receipt for a customer, and true opens
									// a payment for a supplier. TotalAmt passes on the amount this
									// screen received in its intent.
									if (isCustomer) {
										intent.putExtra("is_pay", false);
									} else {
										intent.putExtra("is_pay", true);
									}
									intent.putExtra("ContactName", nameEdit.getText());
									intent.putExtra("CSId", recordId);
									intent.putExtra("TotalAmt", totalAmt);
									intent.putExtra("BranchId", branchId);
									intent.putExtra("IsFromContact", true);
									intent.putExtra("IsNotShare", isShared.equals("0"));
									baseAct.startActivity(intent);
								}
							} else {
								AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "对不起，您无权限进行该操作", Toast.LENGTH_SHORT);
							}
						}
					});
					List<String> moreItems = new LinkedList<String>();
					if (isCustomer) {
						moreItems.add("新增销售");
						moreItems.add("收款");
					} else {
						moreItems.add("新增进货");
						moreItems.add("付款");
					}
					titleBar.setBtnRightThird(R.drawable.title_add_btn,
							listeners, moreItems, "更多");
				}
			} else {
				this.openLinkLayout.setVisibility(View.VISIBLE);
				classDropDown.setText(customClassName, true);
				classDropDown.setState(true, true);
				relatedDropDown.setText(relatedName, true);
				relatedDropDown.setState(true, false);
				nameEdit.setState(true, true);
				// In edit mode the opening balance is locked when write-off is on and online mode
				// is off, or when the record cannot edit it.
				if ((UserLoginInfo.getInstances().getIsOpenWriteOff()
						&& !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true))
					|| !canEditInit) {
					initAmtEdit.setState(false, false);
				} else {
					initAmtEdit.setState(true, false);
				}
				companyTelEdit.setState(true, false);
				linkEdit.setState(true, false);
				telEdit.setState(true, false);
				faxEdit.setState(true, false);
				emailEdit.setState(true, false);
				zipCodeEdit.setState(true, false);
				qqEdit.setState(true, false);
				addressEdit.setState(true, false);
				contactGroup.setVisibility(View.GONE);
				companyContactGroup.setVisibility(View.GONE);
				findViewById(R.id.default_img).setVisibility(View.VISIBLE);
				findViewById(R.id.is_default_text_ll).setVisibility(View.GONE);
				findViewById(R.id.isStop_img).setVisibility(View.VISIBLE);
				findViewById(R.id.isStop_text_ll).setVisibility(View.GONE);
				findViewById(R.id.share_img).setVisibility(View.VISIBLE);
				findViewById(R.id.is_share_text).setVisibility(View.GONE);
				remarkEdit.setCanEdit(true);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches replies by action name. On success, each action updates its part of the screen.
	 * On failure, the save actions clear isSubmitting, and every failure except the general AP
	 * info and buried-point ones shows its message in a dialog. JSON errors are only printed.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (CustomBusiness.ACT_saveCustom.equals(busiData
							.getActionName())) {
						//保存埋点信息
						commonBusiness.saveBuriedPointRecord(1022,
								inPageTime, DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1022));
						AndroidUtil.showToastMessage(this, busiData.getData()
								.getString(BusinessData.RP_Message),Toast.LENGTH_SHORT);
						BaseTabListActivity.isRunReloadOnce = true;
						BaseListActivity.isRunReloadOnce = true;

                        // After saving an existing record, initParams returns to detail mode and
                        // queries the record again, reusing the current layout. After saving a new
                        // record, the screen finishes.
                        if (StringUtil.isStringNotEmpty(recordId))
                            initParams();
                        else
                            backReload();
						isSubmitting = false;
					}else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(busiData.getActionName())) {
						getSOBState(busiData);
					} else if (CustomBusiness.ACT_QueryCustomDetail
							.equals(busiData.getActionName())) {
						detailData = busiData;
						this.setDetail();
						
						// Only customer details carry account terms. The views are bound again,
						// then loadAccountInfo fills the terms and locks them.
						findAccountViews();
						loadAccountInfo();
					} else if (CommonBusiness.ACT_QueryBillNoByType
							.equals(busiData.getActionName())) {
						this.setBillNoByType(busiData);
					} else if (SupplierBusiness.ACT_EditSupplier
							.equals(busiData.getActionName())) {
						detailData = busiData;
						this.setDetail();
					} else if (SupplierBusiness.ACT_SaveSupplier
							.equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(this, busiData.getData()
								.getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						BaseTabListActivity.isRunReloadOnce = true;
						BaseListActivity.isRunReloadOnce = true;

                        if (StringUtil.isStringNotEmpty(recordId))
                            initParams();
                        else
                            backReload();
						isSubmitting = false;
					} else if (CustomBusiness.ACT_RemoveCustom
							.equals(busiData.getActionName())
							|| SupplierBusiness.ACT_RemoveSupplier
									.equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(
								baseAct,
								busiData.getData().getString(
										BusinessData.RP_Message),Toast.LENGTH_LONG);
						backReload();
					} else if ("ACT_querySystemAllDefault".equals(busiData
							.getActionName())) {
						// The first class in the list for the current type becomes the selection.
						// An absent or empty list leaves the class empty.
						JSONObject returnObj = busiData.getData().getJSONObject("Data");
						if(isCustomer){
							if (returnObj.has("DefaulstClientClassList")) {
								JSONArray classList = returnObj.getJSONArray("DefaulstClientClassList");
								if(classList.length() > 0){
									customClassId = classList.getJSONObject(0).getString("ClassId");
									customClassName = classList.getJSONObject(0).getString("ClassName");
									classDropDown.setText(customClassId, customClassName);
								}
							}
						}else{
							if (returnObj.has("DefaulstSupplierClassList")) {
								JSONArray classList = returnObj.getJSONArray("DefaulstSupplierClassList");
								if(classList.length() > 0){
									customClassId = classList.getJSONObject(0).getString("ClassId");
									customClassName = classList.getJSONObject(0).getString("ClassName");
									classDropDown.setText(customClassId, customClassName);
								}
							}
						}
					}else if (CommonBusiness.ACT_Common_GetCSIsShareConfig.equals(busiData.getActionName())){
						String isShareValue = busiData.getData().getJSONObject("Data").getString("ConfigValue");
						if("1".equals(isShareValue)){
							isShared = "1";
							shareImage.setImageResource(R.drawable.able);
						}
						
					}  else if (CustomBusiness.ACT_QueryGeneralAPInfo.equals(busiData.getActionName())) {
						// Runs only after QueryGlobalAPState reported the global setting as on.
						accountManageLayout.setVisibility(View.VISIBLE);
						
						// The general terms go into generalAccountPeriod, which is the set shown
						// while the general switch is on.
						JSONObject apInfo = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						generalAccountPeriod.setAccountPeriod(apInfo.getString("Period"), apInfo.getString("StartDate"),
								apInfo.getString("AccountDate"), apInfo.getString("CreditLimit"));
						initAccountManage();
					} else if (CustomBusiness.ACT_QueryGlobalAPState.equals(busiData.getActionName())) {
						// When the global setting is on, the general terms are fetched next. Their
						// reply shows the section and runs initAccountManage.
						globalApEnabled = busiData.getData().getBoolean(BusinessData.PARAM_DATA);
						if (globalApEnabled)
							customBusiness.queryGeneralAPInfo();
						else {
							accountManageLayout.setVisibility(View.GONE);
						}
					}
				} else {
					// Clearing isSubmitting after a failed save lets the user submit again.
					if(SupplierBusiness.ACT_SaveSupplier.equals(busiData.getActionName())||
							CustomBusiness.ACT_saveCustom.equals(busiData
									.getActionName()))
						isSubmitting = false;
					if (!CustomBusiness.ACT_QueryGeneralAPInfo.equals(busiData.getActionName())
							&& !CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiData.getActionName())) {
						sendMessageToActivity(busiData.getData().getString(
								BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks tab lists for one reload and closes the screen.
	 */
	public void backReload() {
		BaseTabListActivity.isRunReloadOnce = true;
		finish();
	}
	
	/**
	 * Handles form clicks for type switch, delete, class, phone-book import, relation, default,
	 * share, stop and level.
	 */
	@Override
	@Instrumented
	public void onClick(View clickView) {
		VdsAgent.onClick(this, clickView);
		switch (clickView.getId()) {
		case R.id.type_img:
				// Only a new record can switch type, since setupTitle hides the type image
				// otherwise, and the switch needs add/edit permission for the target type.
				// setupTitle then resets sharing and class and requests a new code number and
				// defaults. After that the relation is cleared and the share setting is fetched
				// again.
				if(isCustomer){// 客户转供应商
					if (BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)) {
						typeImage.setImageResource(R.drawable.supplier);
						isCustomer = false;
						setupTitle();
						clearRelated();
						queryShareConfig();
					}else {
						AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this,
						"您没有添加供应商的权限！", Toast.LENGTH_LONG);
					}
				}else{// 供应商转客户
					if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {
						typeImage.setImageResource(R.drawable.client);
						isCustomer = true;
						setupTitle();
						clearRelated();
						queryShareConfig();
					}else {
						AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this,
								"您没有添加客户的权限！", Toast.LENGTH_LONG);
					}
				}
			break;
		case R.id.delete_contacts:
			// Deleting needs online mode. After confirmation, the remove reply shows its message
			// and closes the screen.
			if(!BusiUtil.isOnlinePattern()){
				this.showToastMessage("当前为兼容模式，不能执行该操作");
				return;
			}
			String msg = isCustomer ? "确定要删除当前的客户吗？" : "确定要删除当前的供应商吗？";
			confirm(msg, new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					try {
						if (isCustomer)
							customBusiness.removeCustom(recordId);
						else
							supplierBusiness.removeSupplier(recordId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case R.id.classId:
			if (!isDetail) {
				Intent intent = new Intent();
				intent.putExtra("ClassId", customClassId);
				// ActionType is 3 for customers and 4 for suppliers. Results with code 3 or 4
				// carry the picked ClassId and ClassName.
				intent.putExtra("ActionType", isCustomer?3:4);
				intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.open_link:
			// Picks a phone entry with request code 0; onActivityResult reads its name and number
			// into the form.
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						Uri.parse("content://com.android.contacts/data/phones")), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.relatedId:
			if (!isDetail) {
				Intent intent = new Intent();
				intent.putExtra("Id", relatedId);
				intent.putExtra("Name", relatedName);
				// ActionType is false for customers and true for suppliers. A result with code 5
				// carries RelateId and RelateName.
				intent.putExtra("ActionType", isCustomer?false:true);
				intent.putExtra("OldId", oldRelatedId);
				intent.putExtra("OldName", oldRelatedName);
				intent.setAction(WiseActions.ContactsSelect_Action);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.default_img:
			if (defaultOption.equals("1")) {
				defaultImage
						.setImageResource(R.drawable.unable);
				defaultOption = "0";
			} else {
				defaultImage.setImageResource(R.drawable.able);
				defaultOption = "1";
			}
			break;
		case R.id.share_img:
			if ("1".equals(isShared)) {
				shareImage.setImageResource(R.drawable.unable);
				isShared = "0";
			} else {
				shareImage.setImageResource(R.drawable.able);
				isShared = "1";
			}
			break;
		case R.id.isStop_img:
			// In compatibility mode, an existing record in edit mode may be re-enabled but not
			// stopped.
			if(!BusiUtil.isOnlinePattern()&&pageMode == 2 && stopStatus != 1){
				this.showToastMessage("当前为兼容模式，不能执行该操作");
				return;
			}
			if(isCustomer){
				if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_STOP)) {
					if (stopStatus == 1) {
						stopImage.setImageResource(R.drawable.able);
						stopStatus = 0;
					} else {
						stopImage.setImageResource(R.drawable.unable);
						stopStatus = 1;
						// Stopping a customer also drops default here; for suppliers, saveService
						// drops it.
						if (this.defaultOption.equals("1")) {
							this.defaultOption = "0";
							defaultImage.setImageResource(R.drawable.unable);
						}
					}
				} else {
					AndroidUtil.showToastMessage(this, "您没有启用停用的权限！",Toast.LENGTH_LONG);
				}
			}else{
				if (BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_STOP)) {
					if (stopStatus == 1) {
						stopImage.setImageResource(R.drawable.able);
						stopStatus = 0;
					} else {
						stopImage.setImageResource(R.drawable.unable);
						stopStatus = 1;
					}
				} else {
					AndroidUtil.showToastMessage(this, "您没有启用停用的权限！",Toast.LENGTH_LONG);
				}
			}
			break;
		case R.id.custom_level:
			if(!isDetail){
				Intent intent = new Intent();
				intent.putExtra("Id", levelId);
				intent.putExtra("add", true);
				// The reply comes back with CustomLevelSelect.RESULT_LEVEL and carries Id and
				// Name.
				intent.setClass(this, CustomLevelSelect.class);
				startActivityForResult(intent, 11);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the current relation but keeps oldRelatedId and oldRelatedName.
	 */
	private void clearRelated(){
		relatedId = "";
		relatedName = "";
		relatedDropDown.setText(relatedName, true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from edit mode of an existing record returns to detail mode through initParams and
		// consumes the key. Any other back press uses the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isDetail && StringUtil.isStringNotEmpty(recordId)) {

				initParams();
			return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Wires the editable account section. It does nothing in detail mode, where applyAccountState
	 * has already locked the section. Each call adds new listeners to the switches and fields of
	 * the currently bound views.
	 */
	private void initAccountManage() {
		if (!isDetail) {
			this.findAccountViews();
			generalAccountSwitch.setState(true, false);
			
			generalAccountSwitch.addToggleOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					toggleGeneralAccount();
				}
			});
			
			accountManageSwitch.addToggleOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					toggleAccountManage();
				}
			});
			
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					int num;
					// Plus treats an empty period as 0 and stops at 12, so an empty field becomes
					// 1.
					if (StringUtil.isStringEmpty(periodEdit.getText().toString()))
						num = 0;
					else
						num = Integer.valueOf(periodEdit.getText().toString());
					if (num<12) {
						periodEdit.setText((++num)+"");
						updatePeriodButtons();
					}
				}
			});
			
			minusButton.setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					int num;
					// Minus treats an empty period as 2 and stops at 1, so an empty field also
					// becomes 1.
					if (StringUtil.isStringEmpty(periodEdit.getText().toString()))
						num = 2;
					else
						num = Integer.valueOf(periodEdit.getText().toString());
					
					if (num>1) {
						periodEdit.setText((--num)+"");
						updatePeriodButtons();
					}
				}
			});
			
			periodEdit.addTextChangedListener(new TextWatcher() {

				// The last value from 1 to 12 seen before an edit; it starts at "1".
				private String lastValid = "1";
				
				@Override
				public void afterTextChanged(Editable s) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// 输入前得到的值
					if (StringUtil.isStringNotEmpty(s.toString())&&Integer.valueOf(s.toString())<=12&&Integer.valueOf(s.toString())!=0) {
						lastValid = s.toString();
					}
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// 用户输入后或删除后的值
					if (StringUtil.isStringNotEmpty(s.toString())){
						// Out-of-range input is replaced by lastValid. Example: with "1" shown,
						// typing 3 gives "13", which is over 12, so the text goes back to "1". The
						// replacement fires this watcher again, now with a valid value, and that
						// call updates the buttons.
						if (Integer.valueOf(s.toString())>12||Integer.valueOf(s.toString())==0) {
							// 无效的值，恢复为上一个有效值
							periodEdit.setText(lastValid);
							periodEdit.setSelection(periodEdit.getText().toString().length());
							AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, 
									"账期周期填值必须在1-12之间", Toast.LENGTH_SHORT);
						}
						else {
							// 修改成功后运行更新 加减按钮样式
							updatePeriodButtons();
						}
					}
				}
			});
			
			creditLimitEdit.setTxtValueHint("不填视为无信用额度限制");
			creditLimitEdit.addOnTextChangeListener(new TextWatcher() {
				// Keeps the last non-empty text, so clearing the field does not lose the value to
				// restore.
				private String lastText = "";
				
				@Override
				public void afterTextChanged(Editable s) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					if (StringUtil.isStringNotEmpty(s.toString())) {
						lastText = s.toString();
					}
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// A lone dot is cleared. A value of one billion or more, or below zero,
					// reverts to lastText with a toast. Any other text goes through the same
					// type-4 validation that saveService uses and reverts if it fails.
					if (s.toString().equals(".")) {
						creditLimitEdit.setText("");
					}else if (StringUtil.isStringNotEmpty(s.toString())&&(StringUtil.doubleStrToDouble(s.toString())>=1000000000
							||StringUtil.doubleStrToDouble(s.toString())<0)) {
						AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, "信用额度填值必须在0-10亿之间", Toast.LENGTH_SHORT);
						creditLimitEdit.setText(lastText);
						creditLimitEdit.setValueSelected(creditLimitEdit.getText().length());
					}else {
						try {
							JSONArray valArr = new JSONArray();
							valArr.put(new JSONObject().put(Validator.Param_Tip, "信用额度")
									.put(Validator.Param_MustInput, false)
									.put(Validator.Param_Value, s.toString())
									.put(Validator.Param_Type, 4));
							JSONObject validatorObj = Validator.validatorData(valArr);
							if (!validatorObj.getBoolean(Validator.Param_CanExecute)) {
								AndroidUtil.showToastMessage(CustomSupplierDetailActivity.this, validatorObj.getString(Validator.Param_ErrorMsg), Toast.LENGTH_SHORT);
								creditLimitEdit.setText(lastText);
								//恢复原状态
								creditLimitEdit.setValueSelected(creditLimitEdit.getText().length());
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				}
			});
			
			// Without loaded terms, the section starts switched off and on general terms. With
			// loaded terms, own terms go into the fields and then the stored switch states are
			// applied. Because isGeneralAccount already equals the argument, setGeneralAccount
			// copies nothing into ownAccountPeriod here.
			if (!accountLoaded) {//取不到值，用默认值
				setAccountEnabled(false);
				setGeneralAccount(true);
			} else {
				if (globalApEnabled)
					accountManageLayout.setVisibility(View.VISIBLE);
				applyAccountInfo(ownAccountPeriod);
				setAccountEnabled(accountEnabled);
				setGeneralAccount(isGeneralAccount);
			}
		}
	}
	
	/**
	 * Binds the account views from the current layout. It must run again after each
	 * setContentView, before any account method touches them.
	 */
	private void findAccountViews() {
		accountManageSwitch = (DropDownView) findViewById(R.id.account_manage_switch);
		generalAccountSwitch = (DropDownView) findViewById(R.id.general_account_switch);
		generalAccountSwitch.setForAccount(true);
		addButton = (Button) findViewById(R.id.btn_add);
		minusButton = (Button) findViewById(R.id.btn_minus);
		periodEdit = (EditText) findViewById(R.id.et_account_period);
		startDayDropDown = (DropDownView) findViewById(R.id.account_start_day);
		settleDayDropDown = (DropDownView) findViewById(R.id.account_settle_day);
		creditLimitEdit = (FormEditText) findViewById(R.id.line_of_credit);
		creditLimitEdit.setNoLimited(true);
		accountTipLayout = (LinearLayout) findViewById(R.id.ll_account_manage_tip);
		accountLayout = (LinearLayout) findViewById(R.id.ll_account);
	}
	
	/**
	 * Reads account terms from the cached detail reply. Terms count as enabled only when APId is
	 * present, the login has account periods open and IsDelAP is "0". ApType "1" fills the general
	 * terms and any other value the own terms. A CreditLimit of "0" is stored as empty. The method
	 * always marks terms as loaded and then locks the section.
	 */
	private void loadAccountInfo() throws JSONException{
		JSONObject data = detailData.getData().getJSONObject(BusinessData.PARAM_DATA);
		if (data.has("APId") && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
				&& data.getString("IsDelAP").equals("0")) {
			accountEnabled = true;
			if (data.getString("ApType").equals("1")) {
				isGeneralAccount = true;
				generalAccountPeriod.setAccountPeriod(data.getString("Period"), data.getString("StartDate"),
						data.getString("AccountDate"), 
						data.getString("CreditLimit").equals("0") ? "" : data.getString("CreditLimit"));
			} else {
				isGeneralAccount = false;
				ownAccountPeriod.setAccountPeriod(data.getString("Period"), data.getString("StartDate"),
						data.getString("AccountDate"),
						data.getString("CreditLimit").equals("0") ? "" : data.getString("CreditLimit"));
			}
		} else {
			accountEnabled = false;
		}
		accountLoaded = true;
		applyAccountState();
	}
	
	/**
	 * Read-only view of loaded terms: the switches show their state, the chosen set fills the
	 * fields, and every control is locked. When terms are off, only the main switch is set.
	 */
	private void applyAccountState() {
		if (accountEnabled) {
			accountManageSwitch.setText("1");
			accountLayout.setVisibility(View.VISIBLE);
			if (isGeneralAccount) {
				generalAccountSwitch.setText("1");
				applyAccountInfo(generalAccountPeriod);
			} else {
				generalAccountSwitch.setText("0");
				applyAccountInfo(ownAccountPeriod);
			}
			
			generalAccountSwitch.setState(false, false);
			addButton.setVisibility(View.GONE);
			minusButton.setVisibility(View.GONE);
			periodEdit.setEnabled(false);
			startDayDropDown.setState(false, false);
			startDayDropDown.setArrawVisible(false);
			settleDayDropDown.setState(false, false);
			settleDayDropDown.setArrawVisible(false);
			creditLimitEdit.setState(false, false);
			accountTipLayout.setVisibility(View.GONE);
		} else {
			accountManageSwitch.setText("0");
		}
		accountManageSwitch.setState(false, false);
	}
	
	private void fillAccountFields(String period, String start, String settle, String creditLimit) {
		periodEdit.setText(period);
		startDayDropDown.setText(start);
		settleDayDropDown.setText(settle);
		creditLimitEdit.setText(creditLimit);
	}
	
	/**
	 * One set of account terms held as strings: period, start date, settlement date and credit
	 * limit. The defaults match the fallbacks used by both date checks, and an empty credit limit
	 * is sent as empty.
	 */
	private class AccountPeriod {
		private String period = "1";
		private String startDate = "2016-01-01";
		private String accountDate = "2016-02-15";
		private String creditLimit = "";
		
		public AccountPeriod() {
		}
		
		public void setAccountPeriod(String period, String start, String accountDate, String creditLimit) {
			this.period = period;
			this.startDate = start;
			this.accountDate = accountDate;
			this.creditLimit = creditLimit;
		}
	}
	
	/**
	 * Inner-class private fields are readable here because AccountPeriod is nested in this
	 * activity.
	 */
	private void applyAccountInfo(AccountPeriod accountPeriod) {
		fillAccountFields(accountPeriod.period, accountPeriod.startDate, accountPeriod.accountDate,
				accountPeriod.creditLimit);
	}
	
	private void toggleAccountManage() {
		setAccountEnabled(!accountEnabled);
	}
	
	/**
	 * Enabled shows the terms and hides the tip, and disabled does the reverse. The fields keep
	 * their contents either way.
	 */
	private void setAccountEnabled(boolean enabled) {
		if (enabled) {
				accountManageSwitch.setText("1");
				accountLayout.setVisibility(View.VISIBLE);
				accountTipLayout.setVisibility(View.GONE);
		} else {
			accountManageSwitch.setText("0");
			accountLayout.setVisibility(View.GONE);
			accountTipLayout.setVisibility(View.VISIBLE);
		}
		accountEnabled = enabled;
	}
	
	private void toggleGeneralAccount() {
		setGeneralAccount(!isGeneralAccount);
	}
	
	/**
	 * Turning general terms on from own terms first copies the fields into ownAccountPeriod,
	 * so switching back restores them. General terms lock the stepper, dates and credit limit; own
	 * terms unlock them. isGeneralAccount is set last.
	 */
	private void setGeneralAccount(boolean general) {
		if (general) {
			generalAccountSwitch.setText("1");
			if(!isGeneralAccount)
				ownAccountPeriod.setAccountPeriod(periodEdit.getText().toString(), 
						startDayDropDown.getText(), settleDayDropDown.getText(), creditLimitEdit.getText());
			addButton.setVisibility(View.INVISIBLE);
			minusButton.setVisibility(View.GONE);
			periodEdit.setEnabled(false);
			startDayDropDown.setState(false, false);
			startDayDropDown.setArrawVisible(false);
			settleDayDropDown.setState(false, false);
			settleDayDropDown.setArrawVisible(false);
			creditLimitEdit.setState(false, false);
			applyAccountInfo(generalAccountPeriod);
		} else {
			generalAccountSwitch.setText("0");
			addButton.setVisibility(View.VISIBLE);
			minusButton.setVisibility(View.VISIBLE);
			periodEdit.setEnabled(true);
			startDayDropDown.setState(true, true);
			startDayDropDown.setArrawVisible(true);
			settleDayDropDown.setState(true, true);
			settleDayDropDown.setArrawVisible(true);
			creditLimitEdit.setState(true, false);
			applyAccountInfo(ownAccountPeriod);
		}
		isGeneralAccount = general;
	}
	
	/**
	 * Styles the stepper buttons: 2 to 11 enables both, 1 disables minus, and 12 disables plus.
	 * Any other value leaves the styles unchanged. Integer.valueOf throws on empty text, and every
	 * caller shown calls this only after a number has been set.
	 */
	private void updatePeriodButtons() {
		int num = Integer.valueOf(periodEdit.getText().toString());
		if (num>1&&num<12) {
			addButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusButton.setBackgroundResource(R.drawable.short_btn_true);
		}else if (num==1) {
			addButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusButton.setBackgroundResource(R.drawable.short_btn_false);
		}else if (num==12) {
			addButton.setBackgroundResource(R.drawable.plus_btn_false);
			minusButton.setBackgroundResource(R.drawable.short_btn_true);
		}
	}
	
	@Override
	protected void onResume() {
		// Registers the sensor listener for the accelerometer while the screen is visible, and
		// onStop removes it. sensorManager comes from the base class; when it is null, nothing is
		// registered.
		super.onResume();
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	/**摇一摇**/
	public void shakeAction(){
		// Chooses the help module from the type and pageMode. A pageMode other than 1, 2 or 3
		// opens the help page without a ModuleId.
		Intent aboutIntent = new Intent();
		aboutIntent.setClass(baseContext, HelpPageActivity.class);
		
		if (isCustomer) {
			if (1 == pageMode){
				aboutIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Add);
			}else if (2 == pageMode){
				aboutIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Edit);
			}else if (3 == pageMode){
				aboutIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Detail);
			}
		}else{
			if (1 == pageMode){
				aboutIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Add);
			}else if (2 == pageMode){
				aboutIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Edit);
			}else if (3 == pageMode){
				aboutIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Detail);
			}
		}
		startActivity(aboutIntent);
	}

}
