/*
 * Runs a single form that creates or edits either a customer or a supplier; isCustom picks which,
 * and a non-empty csId switches it to edit mode. onCreate calls loadArguments, which reads the
 * intent and then calls initViews. initViews binds views, hides rows by product type and
 * permission, fills the form from detailJson in edit mode, and fires async requests: system
 * defaults, the next bill number, the share default and the global account-period state. Every
 * response comes back through handle, which dispatches on the action name and fills fields or
 * account-period state. Saving runs saveService, which validates, guards against double submission
 * with submitting, then calls the customer or supplier save; handle then closes the page or opens
 * the finish page. An accelerometer listener posts message 10 to messageHandler, which opens the
 * help page for the current add/edit mode.
 */
package com.obbedor.wise.seller.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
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
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ObservableScrollView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListSelectOperaterActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.order.goods.CustomLevelSelect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增客户/供应商
 */

public class CustomSupplierAddActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Wraps the whole account-period section; it is hidden for suppliers and when the global
	 * account-period state comes back false, and made visible again once the general terms arrive
	 * or an edit loads an active period.
	 */
	private LinearLayout accountManageLayout;
	/**
	 * accountManageSwitch flips accountPeriodEnabled, and generalAccountSwitch flips between the
	 * shared general terms and the entry's own terms; both are only wired up in
	 * setupAccountListeners.
	 */
	private DropDownView accountManageSwitch;
	private DropDownView generalAccountSwitch;
	private Button addPeriodButton;
	private Button minusPeriodButton;
	/**
	 * Holds the period length in months; the watcher added in setupAccountListeners keeps it
	 * within 1-12, and isSettleDateValid parses it with Integer.valueOf.
	 */
	private EditText accountPeriodEdit;
	private DropDownView accountStartDay;
	private DropDownView accountSettleDay;
	private FormEditText lineOfCreditEdit;
	private LinearLayout accountManageTipLayout;
	private LinearLayout accountLayout;

	TitleBarView titleBar;

	/**
	 * Created in loadArguments before initViews runs, because initViews and refreshTitleAndLabels
	 * already send requests through them; their replies arrive in handle.
	 */
	CustomBusiness customBusiness = null;
	CommonBusiness commonBusiness = null;
	SupplierBusiness supplierBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;

	/**
	 * generalAccountInfo holds the general terms, from the ACT_QueryGeneralAPInfo reply or from a
	 * detail with ApType "1"; ownAccountInfo holds the entry's own terms. fillAccountFromInfo
	 * copies one of them into the visible fields.
	 */
	AccountPeriodInfo generalAccountInfo = new AccountPeriodInfo();
	AccountPeriodInfo ownAccountInfo = new AccountPeriodInfo();

	private String logTag = CustomSupplierAddActivity.class.getSimpleName();
	/**
	 * Menu ids passed to BusiUtil.getPermByMenuId for the initial-due and stop permissions;
	 * customMenuId is used when isCustom is true, supplierMenuId otherwise.
	 */
	private String customMenuId = "120101";
	private String supplierMenuId = "120102";
	private String temporaryClient = "0";
	private ObservableScrollView scrollView;

	private boolean fromSelectCustom = false;
	/**
	 * true means customer, false means supplier; it selects labels, visible rows, request keys,
	 * and which save and remove calls are made.
	 */
	private boolean isCustom = true;

	private LinearLayout contactGroup = null;
	private LinearLayout comContactGroup = null;

	private String classId = "";
	/**
	 * A non-empty csId means edit mode: it sets pageMode 2, shows the stop row, triggers setDetail
	 * and makes save results close with code 1011.
	 */
	private String csId = "";
	private String className = "";

	private TextView isDefaultLabel = null;
	/**
	 * "1" marks the default entry; saveService forces it to "0" when stopState is 1, so a stopped
	 * entry is never saved as the default.
	 */
	private String defaultOption = "0";
	private ImageView defaultImage = null;

	/**
	 * 1 means stopped, 0 means active; sent as an int in both save calls.
	 */
	private int stopState = 0;
	private ImageView isStopImage = null;
	private TextView shareLabel = null;
	/**
	 * "1" means shared with other stores; while shared, the salesperson dropdown is blanked and
	 * its previous value is held in savedShareId/savedShareName.
	 */
	private String shareState = "0";
	private ImageView shareImage = null;

	private LinearLayout deleteContactsLayout = null;

	private FormEditText nameEdit = null;// 姓名,客户名称，供应商名称
	private FormEditText codeEdit = null;// 编号
	private DropDownView classDropDown = null;// 分类
	private FormEditText initAmountEdit = null;// 期初金额
	private FormEditText companyTelEdit = null;// 公司电话
	private FormEditText linkEdit = null;// 联系人
	private FormEditText telEdit = null;// 联系电话
	private FormEditText faxEdit = null;// 传真
	private FormEditText emailEdit = null;// 电子邮箱
	private FormEditText zipCodeEdit = null;// 邮编
	private FormEditText qqEdit = null;
	private FormEditText addressEdit = null;// 地址
	private FormRemarkEditText remarkEdit = null;
	private LinearLayout openLinkLayout = null;// 打开通讯录

	private DropDownView relatedDropDown = null;// 关联客户或供应商
	private DropDownView customLevelDropDown = null;// 客户等级
	private DropDownView businessDropDown = null;// 业务员
	private FormEditText wxEdit = null;

	/**
	 * Set just before a save request is sent and cleared in handle on both success and failure of
	 * the save actions; a second save click in between only shows a toast.
	 */
	private boolean submitting = false;// 提交
	private String clientRank = "";// 客户等级
	/**
	 * accountPeriodEnabled is sent as "1"/"0" and generalAccountEnabled as "1"/"2" in saveCustom;
	 * both are changed only through setAccountPeriodEnabled, setGeneralAccountEnabled or
	 * loadAccountPeriodFromDetail.
	 */
	private boolean accountPeriodEnabled = false;// 账期开关
	private boolean generalAccountEnabled = true;// 全局账期开关
	private boolean fromDetail = false;
	/**
	 * Filled by the ACT_QueryGlobalAPState reply. While false, saveService refills the account
	 * fields from generalAccountInfo before reading them.
	 */
	private boolean globalApState = false;// 账期功能开关

	/**
	 * Set from the detail's BranchId in edit mode, or from the login branch on the first
	 * salesperson pick; passed to the salesperson picker as ClientBranchId.
	 */
	private String branchId;// 门店id

	/**
	 * Passed to the relate picker as OldId/OldName so it knows the link the entry had when loaded.
	 */
	private String oldRelateId = "";// 原关联id
	private String oldRelateName = "";// 原关联名称

	private boolean fromSelectContact = false;

	/**
	 * 1 = add, 2 = edit; set in refreshTitleAndLabels and read by the share-default reply, the
	 * stop toggle and shakeAction.
	 */
	private int pageMode = 1;

	/**
	 * The sensor listener built in onCreate posts what == 10 on a shake; the help page opens only
	 * when IsOpenHelpPage is false.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if (!IsOpenHelpPage){
						shakeAction();
					}
					break;
			}
		}
	};

	/**
	 * Starts as rank "0"; replaced by the level picker result or by the rank mapping at the end of
	 * setDetail.
	 */
	private String levelId = "0";
	private String levelName = "普通客户";

	/**
	 * Captured when the activity is built; isStartDateValid uses it as the latest allowed start
	 * date, and the alert in saveService prints it.
	 */
	private Date today = new Date();// 今天日期

	private String spareOne = "";
	private String spareTwo = "";
	private String spareThree = "";
	private String relateId = "";
	private String relateName = "";

	/**
	 * Read from the detail's CanEditInit; false locks the initial-amount field in setDetail.
	 */
	private boolean canEditInit = true;
	/**
	 * Non-null only when the intent carried DetailJson. setDetail reads it without a null check,
	 * so an intent with CSId must also carry DetailJson.
	 */
	private JSONObject detailJson = null;

	private String savedShareName;// 暂存业务员名称
	private String savedShareId;// 暂存业务员id
	/**
	 * These three fields drive auto-expansion. Once a touch is released with the content bottom
	 * within 10px of the visible bottom, scrolledToBottom stays true, and the next drag at the
	 * bottom clicks ll_expand_more.
	 */
	private boolean scrolledToBottom = false;// 滚动至底部
	private int maxScrollY = 0;// 滚动最大值
	private boolean touchReleased = false;// 触摸松开

	/**
	 * Projection for the picked phone row; onActivityResult reads index 0 as the display name and
	 * index 1 as the number, so the order must stay.
	 */
	private static final String[] contactQueryColumns = new String[] {
			"display_name",
			"data1",
			"contact_id" };

	/**
	 * The sensor listener is created before the layout so it exists by onResume. An exception in
	 * loadArguments, such as malformed DetailJson, is only printed; if it happens before
	 * initViews, the views stay unbound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.activity_custom_supplier_save);
		try {
			loadArguments();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every intent extra before building the views. isCustom comes from is_custom and is
	 * then overridden by a non-empty operateParam, where only "Custom" means customer.
	 */
	private void loadArguments() throws JSONException {
		if (getIntent().hasExtra("DetailJson")) {
			detailJson = new JSONObject(getIntent().getStringExtra("DetailJson"));
			fromDetail = true;
		}

		if (getIntent().hasExtra("isFromSelectContact")) {
			fromSelectContact = getIntent().getBooleanExtra("isFromSelectContact", false);
		}

		isCustom = getIntent().getBooleanExtra("is_custom", true);
		String intentParam = getIntent().getStringExtra("operateParam");

		// Example: is_custom true with operateParam "Supplier" gives isCustom false; with no
		// operateParam, is_custom decides.
		if (StringUtil.isStringNotEmpty(intentParam)) {
			if ("Custom".equals(intentParam))
				isCustom = true;
			else
				isCustom = false;
		}

		csId = getIntent().getStringExtra("CSId");

		customBusiness = new CustomBusiness(baseAct);
		commonBusiness = new CommonBusiness(baseAct);
		supplierBusiness = new SupplierBusiness(baseAct);
		saleAndStorageBusiness = new SaleAndStorageBusiness(baseAct);

		if (getIntent().hasExtra("isFromSelectCustom"))
			fromSelectCustom = getIntent().getBooleanExtra("isFromSelectCustom", false);

		// Runs last because initViews depends on isCustom, csId, detailJson and the business
		// objects set above.
		initViews();
	}

	/**
	 * Binds views, applies visibility rules, starts the initial requests, then loads the detail.
	 * The order matters: refreshTitleAndLabels needs shareImage, classDropDown, titleBar and
	 * openLinkLayout already bound, and setDetail runs last so its values overwrite the resets
	 * made earlier.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		nameEdit = (FormEditText) findViewById(R.id.name);// 姓名
		codeEdit = (FormEditText) findViewById(R.id.code);// 编号
		findViewById(R.id.iv_default_tip_icon).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_default_tip_icon).setOnClickListener(this);

		classDropDown = (DropDownView) findViewById(R.id.classId);// 分类

		customLevelDropDown = (DropDownView) findViewById(R.id.custom_level);// 客户等级
		customLevelDropDown.setText(levelId, levelName);

		// Hidden when customer levels are off, for suppliers, or for product types 1 and 2;
		// refreshTitleAndLabels may show it again for customers when rank pricing is on and the
		// product type is 51 or 0.
		if (!UserLoginInfo.getInstances().getIsOpenCustomLevel() || !isCustom
				|| BusiUtil.getProductType() == 1 || BusiUtil.getProductType() == 2)
			customLevelDropDown.setVisibility(View.GONE);

		relatedDropDown = (DropDownView) findViewById(R.id.relatedId);// 关联客户或供应商

		// 共享店铺入口
		if (1 == BusiUtil.getProductType()){
			findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
			relatedDropDown.setFirstLineVisiable(true);
			if (UserLoginInfo.getInstances().getIsOpenWriteOff()) {
				findViewById(R.id.relate_tip).setVisibility(View.GONE);
				findViewById(R.id.ll_relate).setVisibility(View.GONE);
			}
		} else if (2 == BusiUtil.getProductType()){
			findViewById(R.id.ll_relate).setVisibility(View.GONE);
			findViewById(R.id.ll_share).setVisibility(View.GONE);
			findViewById(R.id.relate_tip).setVisibility(View.GONE);
		} else if (UserLoginInfo.getInstances().getIsOpenWriteOff()) {
			findViewById(R.id.ll_relate).setVisibility(View.GONE);
			findViewById(R.id.ll_share).setVisibility(View.GONE);
			findViewById(R.id.relate_tip).setVisibility(View.GONE);
		}

		initAmountEdit = (FormEditText) findViewById(R.id.initAmt);// 期初金额
		companyTelEdit = (FormEditText) findViewById(R.id.comTel);// 公司电话
		linkEdit = (FormEditText) findViewById(R.id.link);// 联系人
		telEdit = (FormEditText) findViewById(R.id.Tel);// 联系电话
		faxEdit = (FormEditText) findViewById(R.id.fax);// 传真
		emailEdit = (FormEditText) findViewById(R.id.email);// 电子邮箱
		zipCodeEdit = (FormEditText) findViewById(R.id.zipCode);// 邮编
		qqEdit = (FormEditText) findViewById(R.id.QQ);
		wxEdit = findViewById(R.id.fet_wx);
		addressEdit = (FormEditText) findViewById(R.id.address);// 地址
		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);

		businessDropDown = (DropDownView) findViewById(R.id.business);// 业务员
		// "无" is the placeholder shown when no salesperson is linked.
		businessDropDown.setText("无");
		businessDropDown.setOnClickListener(this);

		if (BusiUtil.getProductType() == 2 || !isCustom)
			businessDropDown.setVisibility(View.GONE);

		contactGroup = (LinearLayout) findViewById(R.id.contact_group);// 我的联系人
		comContactGroup = (LinearLayout) findViewById(R.id.com_contact_group);// 公司联系人

		isDefaultLabel = (TextView) findViewById(R.id.is_default_label);
		shareLabel = (TextView) findViewById(R.id.is_share_label);

		deleteContactsLayout = (LinearLayout) findViewById(R.id.delete_contacts);
		deleteContactsLayout.setOnClickListener(this);

		openLinkLayout = (LinearLayout) findViewById(R.id.open_link);
		deleteContactsLayout.setOnClickListener(this);
		classDropDown.setOnClickListener(this);
		relatedDropDown.setOnClickListener(this);
		customLevelDropDown.setOnClickListener(this);
		openLinkLayout.setOnClickListener(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		// The SOB state reply arrives in handle as ACT_StoreReserve_GetSOBState and is stored by
		// getSOBState.
		querySOBState();

		defaultImage = (ImageView) findViewById(R.id.default_img);// 是否默认客户imageview
		shareImage = (ImageView) findViewById(R.id.share_img);// 是否共享给其他门店
		isStopImage = (ImageView) findViewById(R.id.isStop_img);// 是否停用
		defaultImage.setOnClickListener(this);
		isStopImage.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		findViewById(R.id.iv_share_tip).setOnClickListener(this);

		// This also resets share and class, requests the system defaults and, in add mode, the
		// next bill number.
		refreshTitleAndLabels();

		// The store-wide share default is only fetched for new entries; handle also applies it
		// only when pageMode is 1.
		if (StringUtil.isStringEmpty(csId))
			requestShareConfig();

		accountManageLayout = findViewById(R.id.ll_account_manage);
		// Bound for suppliers too, because saveService reads the period, date and credit fields
		// for both types.
		findAccountViews();
		// Only customers ask for the global account-period state; its reply decides whether the
		// general terms are fetched.
		if (isCustom)
			customBusiness.queryGlobalAPState();
		else {
		    findViewById(R.id.fl_wx).setVisibility(View.GONE);
			accountManageLayout.setVisibility(View.GONE);
		}

		findViewById(R.id.ll_expand_more).setOnClickListener(this);
		findViewById(R.id.rl_wx).setOnClickListener(this);

		if (!isCustom)
			linkEdit.setTipIconGone();

		scrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
		// maxScrollY keeps the largest offset seen, so a bounce back from the end still counts as
		// having reached the bottom.
		scrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
			maxScrollY = Math.max(maxScrollY, y);
			checkScrolledToBottom();
		});
		scrollView.setOnTouchListener((v, event) -> {
			// ACTION_UP marks the touch released and rechecks the bottom. ACTION_MOVE expands the
			// extra fields once the flag is set and the content still fits. Returning false lets
			// the scroll view handle the touch as usual.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					touchReleased = true;
					checkScrolledToBottom();
					break;
				case MotionEvent.ACTION_MOVE:
					int measuredHeight = scrollView.getChildAt(0).getMeasuredHeight();
					int scrollViewY = scrollView.getScrollY();
					int scrollViewHeight = scrollView.getHeight();
					if (scrolledToBottom && measuredHeight <= scrollViewY + scrollViewHeight)
						findViewById(R.id.ll_expand_more).performClick();
					break;
			}
			return false;
		});

		// 修改初期欠款权限
		updateInitAmountPermission();
		// Edit mode only; setDetail must come after updateInitAmountPermission and
		// refreshTitleAndLabels, which would otherwise clear the loaded class and share state.
		if (StringUtil.isStringNotEmpty(csId))
			setDetail();
	}

	private void checkScrolledToBottom() {
		// Example: child height 2000, view height 800, max scroll 1195 gives 1195 + 800 + 10 =
		// 2005 >= 2000, so the flag is set; nothing here ever clears it.
		if (touchReleased && scrollView.getChildAt(0).getMeasuredHeight() <= Math.max(scrollView.getScrollY(), maxScrollY) + scrollView.getHeight() + 10)
			scrolledToBottom = true;
	}

	// 请求共享配置
	private void requestShareConfig() {
		// The config key differs by type; the reply is handled as ACT_Common_GetCSIsShareConfig.
		try {
			if (isCustom)
				commonBusiness.getCSIsShareConfig("IsShareCustomer");
			else
				commonBusiness.getCSIsShareConfig("IsShareSupplier");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Most branches dispatch on resultCode: 3/4 from the class picker, 5 from the relate
		// picker, RESULT_LEVEL from the level picker. Only the contacts branch (request 0) and the
		// salesperson branch (request 111, result 2) check requestCode. The class and relate
		// branches read data directly.
		if (3 == resultCode || 4 == resultCode) {// 客户分类选择
			classId = data.getStringExtra("ClassId");
			className = data.getStringExtra("ClassName");
			classDropDown.setText(className, true);
		} else if (5 == resultCode) {// 关联客户或供应商选择
			relateId = data.getStringExtra("RelateId");
			relateName = data.getStringExtra("RelateName");
			relatedDropDown.setText(relateName, true);
		} else if (resultCode == CustomLevelSelect.RESULT_LEVEL) {// 客户等级选择
			if (data == null) {
				return;
			}
			levelId = data.getStringExtra("Id");
			levelName = data.getStringExtra("Name");
			customLevelDropDown.setText(levelName, true);
		} else if (requestCode == 0) {// 访问通讯录
			if (data == null) {
				return;
			}
			Cursor cursor = null;
			// Only the first row is read. Any failure, including a denied contacts permission,
			// shows the link_perm_error toast, and the cursor is closed in finally.
			try {
				cursor = getContentResolver().query(data.getData(), contactQueryColumns,
						null, null, null);
				cursor.moveToFirst();
				String number = cursor.getString(1);
				String contactsName = cursor.getString(0);
				// The contact name fills both the entry name and the contact-person field.
				nameEdit.setText(contactsName);
				telEdit.setText(number);
				linkEdit.setText(contactsName);
			} catch (Exception e) {
				AndroidUtil.showToastMessage(this, getString(R.string.link_perm_error), Toast.LENGTH_LONG);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else if (requestCode == 111 && 2 == resultCode) {// 业务员选择
			if (data == null) {
				return;
			}
			// A result without Id leaves the current salesperson unchanged.
			if (data.hasExtra("Id"))
				businessDropDown.setText(data.getStringExtra("Id"),
						data.getStringExtra("Name"));
		}
		// The early returns on null data skip this super call.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 刷新标题及标签
	 */
	private void refreshTitleAndLabels() {
		// Runs for both types. It clears share and class, sets labels and titles, requests system
		// defaults, and then either switches to edit mode (stop row shown, pageMode 2) or requests
		// a new bill number.
		shareState = "0";
		shareImage.setImageResource(R.drawable.unable);
		classId = "";
		classDropDown.setText("", true);
		LinearLayout isStopLayout = (LinearLayout) findViewById(R.id.SetStop);
		LinearLayout isStopLine = (LinearLayout) findViewById(R.id.SetStop_line);
		if (isCustom) {// 客户
			relatedDropDown.setLabel("关联供应商");
			shareLabel.setText("共享客户给其他门店");
			((TextView) findViewById(R.id.delete_btn_text)).setText("删除客户");
			((TextView) findViewById(R.id.label3))
					.setText("当客户同时又是您的供应商，建议您关联到该供应商。关联后可以灵活地互相抵消欠款。（一个客户可以关联一个供应商）");
			isDefaultLabel.setText("默认客户");

			if (UserLoginInfo.getInstances().isOpenClientRankPrice()) {
				if (BusiUtil.getProductType() == 51
						|| BusiUtil.getProductType() == 0)
					customLevelDropDown.setVisibility(View.VISIBLE);
			}

			if (BusiUtil.getProductType() != 2)
				businessDropDown.setVisibility(View.VISIBLE);

			pageMode = 1;

			// The timeout dialog is shown only when the login is past its deadline and the product
			// type is not 2.
			if (UserLoginInfo.getInstances().getIsDeadLine()) {
				if (BusiUtil.getProductType() != 2)
					showTimeoutDialog();
			}

			openLinkLayout.setVisibility(View.VISIBLE);

			try {
				saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (StringUtil.isStringNotEmpty(csId)) {
				isStopLine.setVisibility(View.VISIBLE);
				isStopLayout.setVisibility(View.VISIBLE);
				titleBar.setTitle("编辑客户");
				pageMode = 2;
			} else {
				isStopLine.setVisibility(View.GONE);
				isStopLayout.setVisibility(View.GONE);
				titleBar.setTitle("新增客户");

				requestBillNumber();
			}
		} else {// 供应商
			relatedDropDown.setLabel("关联客户");
			isDefaultLabel.setText("默认供应商");
			((TextView) findViewById(R.id.delete_btn_text)).setText("删除供应商");
			shareLabel.setText("共享供应商给其他门店");
			((TextView) findViewById(R.id.label3))
					.setText("当供应商同时又是您的客户，建议您关联到该客户。关联后可以灵活地互相抵消欠款。（一个客户可以关联一个供应商）");
			customLevelDropDown.setVisibility(View.GONE);
			businessDropDown.setVisibility(View.GONE);
			// Suppliers save no salesperson, so the dropdown text is emptied as well as hidden.
			businessDropDown.setText("");

			if (UserLoginInfo.getInstances().getIsDeadLine()) {
				if (BusiUtil.getProductType() != 2)
					showTimeoutDialog();
			}

			pageMode = 1;
			openLinkLayout.setVisibility(View.VISIBLE);

			try {
				saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (StringUtil.isStringNotEmpty(csId)) {
				isStopLine.setVisibility(View.VISIBLE);
				isStopLayout.setVisibility(View.VISIBLE);
				titleBar.setTitle("编辑供应商");
				pageMode = 2;
			} else {
				isStopLine.setVisibility(View.GONE);
				isStopLayout.setVisibility(View.GONE);
				titleBar.setTitle("新增供应商");
				requestBillNumber();
			}
		}
		// The save button is wired after both branches, so it applies to customers and suppliers
		// alike.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, v -> onSaveClick(v), "保存");
	}

	/**
	 * Only forwards to saveService, which does all validation and the double-submit guard.
	 */
	private void onSaveClick(View v) {
		saveService();
	}

	/**
	 * 修改初期欠款权限
	 */
	private void updateInitAmountPermission() {
		// The initial-amount row is shown only when the user holds PERM_INIT_DUE on the menu for
		// the current type.
		if (isCustom) {
			if (!BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_INIT_DUE))
				findViewById(R.id.initAmt).setVisibility(View.GONE);
			else
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
		} else {
			if (!BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_INIT_DUE))
				findViewById(R.id.initAmt).setVisibility(View.GONE);
			else
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取新增客户、供应商单号
	 */
	private void requestBillNumber() {
		try {
			// Bill type "1" is requested for customers and "2" for suppliers; the reply fills the
			// code field through setBillNoByType.
			String billType = "1";
			if (!isCustom)
				billType = "2";
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			commonBusiness.queryBillNoByType(billType, contactId, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置单号
	 */
	public void setBillNoByType(BusinessData json) throws JSONException {
		// Throws JSONException when Data or BillNo is missing; handle catches it and leaves the
		// code field unchanged.
		String billNo = json.getData().getJSONObject("Data").getString("BillNo");
		codeEdit.setText(billNo);
	}

	/**
	 * 保存客户、供应商
	 */
	public void saveService() {
		// Collects every field, adds the Validator rules, checks the account period, then sets
		// submitting and sends the save for the current type. Every early return happens before
		// submitting is set, so a rejected form can be saved again.
		try {
			String name = nameEdit.getText().toString().trim();
			JSONArray validatorArray = new JSONArray();
			// Each entry is one rule for Validator.validatorData; if any fails, its Param_ErrorMsg
			// is shown and nothing is sent.
			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "名称")// 客户名称或供应商名称
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, name));

			String code = codeEdit.getText().toString();

			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "编号")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, code));

			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "分类")// 所属分类
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, classId)
					.put(Validator.Param_FieldType, 2));

			String initAmount = initAmountEdit.getText().toString();

			String comTel = companyTelEdit.getText().toString();
			String link = linkEdit.getText().toString();
			String tel = telEdit.getText().toString();

			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "期初欠款")// 期初欠款
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, initAmount)
					.put(Validator.Param_Type, 10));

			String fax = faxEdit.getText().toString();
			String email = emailEdit.getText().toString();
			String zipCode = zipCodeEdit.getText().toString();
			String qq = qqEdit.getText().toString();
			String wxcode = wxEdit.getText();
			String address = addressEdit.getText().toString();
			String remark = remarkEdit.getText().toString();
			String contactsId = UserLoginInfo.getInstances().getContactId();// 创建人
			String sobId = UserLoginInfo.getInstances().getSobId();// sobId

			// With the global account period off, the account fields are first refilled from
			// generalAccountInfo. This ensures the period and date checks below read values held
			// in that object rather than whatever the hidden fields contain.
			String intentBranchId = "";
			if (!globalApState) {
				fillAccountFromInfo(generalAccountInfo);
			}

			// An empty period stops the save here, before the Validator runs, so this alert can
			// appear ahead of missing-name or missing-code errors.
			String Period = accountPeriodEdit.getText().toString();
			if (StringUtil.isStringEmpty(Period)) {
				alert("账期周期未填");
				return;
			}

			String StartDate = accountStartDay.getText();
			String AccountDate = accountSettleDay.getText();
			String CreditLimit = lineOfCreditEdit.getText();

			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "信用额度")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, CreditLimit)
					.put(Validator.Param_Type, 4));

			// A BranchId extra overrides the login branch; when it is absent or empty, the login
			// branch is used.
			if (getIntent().hasExtra("BranchId"))
				intentBranchId = getIntent().getStringExtra("BranchId");

			String saveBranchId = StringUtil.isStringEmpty(intentBranchId)
					? UserLoginInfo.getInstances().getBranchId() : intentBranchId;

			String operatorId = UserLoginInfo.getInstances().getUserId();

			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "传真地址")// 传真地址
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, fax)
					.put(Validator.Param_Type, 8));

			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "邮箱")// 邮箱
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, email)
					.put(Validator.Param_Type, 2));

			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "邮编")// 邮编
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, zipCode)
					.put(Validator.Param_Type, 3));

			JSONObject validatorResult = Validator.validatorData(validatorArray);

			if (!validatorResult.getBoolean(Validator.Param_CanExecute)) {
				alert(validatorResult.getString(Validator.Param_ErrorMsg));
				return;
			}

			// A credit limit of 0 is refused only while the account period is on; an empty limit
			// passes and, per the field hint, means no limit.
			if (StringUtil.isStringNotEmpty(CreditLimit) &&
					StringUtil.strToDouble(CreditLimit) == 0
					&& accountPeriodEnabled) {
				alert("信用额度不能为0");
				return;
			}

			// isStartDateValid and isSettleDateValid run even when the period is off, because the
			// call comes before the &&. isSettleDateValid must run because it sets firstSettleDate
			// and lastSettleDate, which the alert below prints.
			if (!isStartDateValid() && accountPeriodEnabled) {
				alert("首个账期起始日应在2010-01-01~"
						+ new SimpleDateFormat("yyyy-MM-dd")
						.format(today)
						+ "之间");
				return;
			}

			if (!isSettleDateValid() && accountPeriodEnabled) {
				alert("首个账期结算日期应在"
						+ new SimpleDateFormat("yyyy-MM-dd")
						.format(firstSettleDate)
						+ "~"
						+ new SimpleDateFormat("yyyy-MM-dd")
						.format(lastSettleDate)
						+ "之间");
				return;
			}

			// Placed after all checks so that only a request that is actually sent leaves
			// submitting set until handle clears it.
			if (!submitting) {
				submitting = true;
			} else {
				AndroidUtil.showToastMessage(CustomSupplierAddActivity.this,
						getResources().getString(R.string.same_submit_tip), Toast.LENGTH_SHORT);
				return;
			}

			if (isCustom) {// 保存客户
				if (defaultOption.equals("1") && stopState == 1)
					defaultOption = "0";

				// Arguments are positional. The empty strings fill positions this form does not
				// collect, and the salesperson id and name come straight from businessDropDown.
				customBusiness.saveCustom(this.csId, name, code, classId, relateId,
						defaultOption, shareState, initAmount, comTel, link, tel,
						fax, email, zipCode, qq, address, remark, contactsId, sobId,
						operatorId, saveBranchId, accountPeriodEnabled ? "1" : "0",
						generalAccountEnabled ? "1" : "2", Period, StartDate, AccountDate,
						CreditLimit, stopState, levelId, levelName,
						"", "", "",
						businessDropDown.getSelectValue(),
						businessDropDown.getText(), "", "", wxcode,
						"", "",
						"", "", "");
			} else {// 保存供应商
				if (defaultOption.equals("1") && stopState == 1)
					defaultOption = "0";

				// The supplier save carries no account-period, level, salesperson or WeChat
				// values.
				supplierBusiness.saveSupplier(this.csId, name, code, classId,
						relateId, defaultOption, shareState, initAmount, comTel,
						link, tel, fax, email, zipCode, qq, address, remark,
						contactsId, sobId, operatorId, saveBranchId, stopState);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written by isSettleDateValid and read by saveService for the allowed-range message.
	 */
	private Date firstSettleDate;
	private Date lastSettleDate;

	/**
	 * True when the start text parses and lies between 2010-01-01 and now; for example,
	 * "2009-12-31" fails. If the text does not parse, the fallback start 2016-01-01 is tested
	 * against 2010-01-01 and the result is true unless now is earlier than 2016-01-01.
	 */
	private boolean isStartDateValid() {
		Date startDate = null;
		Date earliestDate = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			startDate = format.parse(accountStartDay.getText());
			earliestDate = format.parse("2010-01-01");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (startDate == null) {
			startDate = DateUtil.parseDateStrToDate("2016-01-01");
			earliestDate = DateUtil.parseDateStrToDate("2010-01-01");
		}
		if (startDate.before(earliestDate) || startDate.after(today)) {
			return false;
		}

		return true;
	}

	/**
	 * Valid settle dates run from the start plus one period to the day before the start plus two
	 * periods. For example, with period 2 the window is from start plus 2 months to the day before
	 * start plus 4 months. If the start date or the settle date does not parse, the window is
	 * rebuilt from 2016-01-01 with period 1 and tested against 2016-02-15.
	 */
	private boolean isSettleDateValid() {
		Date startDate = null;
		Date endDate = null;
		Date nextEndDate = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			startDate = format.parse(accountStartDay.getText());
			// 首个结算周期结算日
			firstSettleDate = DateUtil.addMonth(startDate,
					Integer.valueOf(accountPeriodEdit.getText().toString()));
			// 第二个周期结算日
			nextEndDate = DateUtil.addMonth(startDate,
					Integer.valueOf(accountPeriodEdit.getText().toString()) * 2);
			// 首个周期结算最后一天
			lastSettleDate = DateUtil.addDay(nextEndDate, -1);

			endDate = format.parse(accountSettleDay.getText());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (endDate == null) {
			startDate = DateUtil.parseDateStrToDate("2016-01-01");
			endDate = DateUtil.parseDateStrToDate("2016-02-15");
			// 首个结算周期结算日
			firstSettleDate = DateUtil.addMonth(startDate, Integer.valueOf("1"));
			// 第二个周期结算日
			nextEndDate = DateUtil.addMonth(startDate, Integer.valueOf("1") * 2);
			// 首个周期结算最后一天
			lastSettleDate = DateUtil.addDay(nextEndDate, -1);
		}
		if (endDate.before(firstSettleDate) || endDate.after(lastSettleDate)) {
			return false;
		}

		return true;
	}

	public void getSOBState(BusinessData json) throws JSONException {
		// Stores the integer under Data in state; nothing else is done with the reply here.
		state = json.getData().getInt(BusinessData.PARAM_DATA);
	}

	public void setDetail() {
		// Edit mode only. It copies detailJson into the fields using the customer or supplier key
		// names, then switches the view to its edit layout. A required key read with getString
		// (name, code, BranchId, ClassId, DefaultOption, IsShared) throws when absent, and the
		// rest of the method is then skipped.
		deleteContactsLayout.setVisibility(View.VISIBLE);

		try {
			if (detailJson.has("CanEditInit"))
				canEditInit = detailJson.getBoolean("CanEditInit");

			String name = "";
			String code = "";
			String initAmount = "";
			String companyTel = "";
			String link = "";
			String tel = "";
			String fax = "";
			String email = "";
			String zipCode = "";
			String qq = "";
			String wxCode = "";
			String address = "";
			String remark = "";
			String rank = "";

			branchId = detailJson.getString("BranchId");

			// A user outside the system branch loses the save button for a record of another
			// branch; branch ids are compared ignoring case.
			if (!UserLoginInfo.getInstances().getIsSysBranch()
					&& !branchId.toLowerCase().equals(
					UserLoginInfo.getInstances().getBranchId().toLowerCase()))
				titleBar.setBtnRightFirst(false);

			if (detailJson.has("RelateId")) {
				relateId = detailJson.getString("RelateId");
				oldRelateId = relateId;
			}

			if (detailJson.has("RelateName")) {
				relateName = detailJson.getString("RelateName");
				oldRelateName = relateName;
			}

			if (isCustom) {
				name = detailJson.getString("ClientName");
				code = detailJson.getString("ClientCode");
				if (detailJson.has("InitReceAmt")) {
					initAmount = detailJson.getString("InitReceAmt");
				}

				if (detailJson.has("CompanyTel")) {
					companyTel = detailJson.getString("CompanyTel");
				}

				if (detailJson.has("ClientLink")) {
					link = detailJson.getString("ClientLink");
				}
				if (detailJson.has("ClientTel")) {
					tel = detailJson.getString("ClientTel");
				}
				if (detailJson.has("ClientFax")) {
					fax = detailJson.getString("ClientFax");
				}

				if (detailJson.has("ClientEmail")) {
					email = detailJson.getString("ClientEmail");
				}

				if (detailJson.has("ClientZipCode")) {
					zipCode = detailJson.getString("ClientZipCode");
				}

				if (detailJson.has("ClientQQ")) {
					qq = detailJson.getString("ClientQQ");
				}

				if (detailJson.has("WXCode"))
					wxCode = BusiUtil.getValue(detailJson, "WXCode");

				if (detailJson.has("ClientAddress")) {
					address = detailJson.getString("ClientAddress");
				}

				if (detailJson.has("ClientRemark")) {
					remark = detailJson.getString("ClientRemark");
				}

				if (detailJson.has("ClientRank")) {
					clientRank = detailJson.getString("ClientRank");
					rank = clientRank;
				}
				classId = detailJson.getString("ClassId");

				if (detailJson.has("ClassName")) {
					className = detailJson.getString("ClassName");
				}
				defaultOption = detailJson.getString("DefaultOption");
				shareState = detailJson.getString("IsShared");
				stopState = BusiUtil.getValue(detailJson, "IsStop", 0);

				if (getIntent().hasExtra("TemporaryClient")) {
					temporaryClient = getIntent().getStringExtra("TemporaryClient");
				} else {
					temporaryClient = BusiUtil.getValue(detailJson, "TemporaryClient");
					if (StringUtil.isStringEmpty(temporaryClient))
						temporaryClient = "0";
				}
				((TextView) findViewById(R.id.isStop_lable)).setText("启用客户");

				// Binds the account views again before loadAccountPeriodFromDetail, which sets
				// their state through refreshAccountSwitches.
				findAccountViews();
				loadAccountPeriodFromDetail();
			} else {
				name = detailJson.getString("SupplierName");
				code = detailJson.getString("SupplierCode");
				if (detailJson.has("InitPayAmt"))
					initAmount = detailJson.getString("InitPayAmt");

				if (detailJson.has("CompanyTel")) {
					companyTel = detailJson.getString("CompanyTel");
				}

				if (detailJson.has("SupplierLink")) {
					link = detailJson.getString("SupplierLink");
				}
				if (detailJson.has("SupplierTel")) {
					tel = detailJson.getString("SupplierTel");
				}
				if (detailJson.has("SupplierFax")) {
					fax = detailJson.getString("SupplierFax");
				}

				if (detailJson.has("SupplierEmail")) {
					email = detailJson.getString("SupplierEmail");
				}

				if (detailJson.has("SupplierZipCode")) {
					zipCode = detailJson.getString("SupplierZipCode");
				}

				if (detailJson.has("SupplierQQ")) {
					qq = detailJson.getString("SupplierQQ");
				}

				if (detailJson.has("SupplierAddress")) {
					address = detailJson.getString("SupplierAddress");
				}

				if (detailJson.has("SupplierRemark")) {
					remark = detailJson.getString("SupplierRemark");
				}
				classId = detailJson.getString("ClassId");

				if (detailJson.has("ClassName")) {
					className = detailJson.getString("ClassName");
				}
				defaultOption = detailJson.getString("DefaultOption");
				shareState = detailJson.getString("IsShared");
				stopState = BusiUtil.getValue(detailJson, "IsStop", 0);
				((TextView) findViewById(R.id.isStop_lable)).setText("启用供应商");
			}

			nameEdit.setText(name);
			codeEdit.setText(code);
			initAmountEdit.setText(initAmount);
			companyTelEdit.setText(companyTel);
			linkEdit.setText(link);
			telEdit.setText(tel);
			faxEdit.setText(fax);
			emailEdit.setText(email);
			zipCodeEdit.setText(zipCode);
			qqEdit.setText(qq);
			wxEdit.setText(wxCode);
			addressEdit.setText(address);
			remarkEdit.setText(remark);

			String BusiUserStatus = BusiUtil.getValue(detailJson, "BusiUserStatus");
			String BusiUserIsDel = BusiUtil.getValue(detailJson, "BusiUserIsDel");
			String BusiUserId = BusiUtil.getValue(detailJson, "BusiUserId");
			String BusiUserName = BusiUtil.getValue(detailJson, "BusiUserName");

			// No id, a deleted salesperson, or status "1" all show "无" with no id, so saving
			// without a new pick drops the link; status "1" also changes the text colour.
			if (StringUtil.isStringEmpty(BusiUserId)) {
				businessDropDown.setText("", "无");
			} else {
				if (BusiUserIsDel.equals("1"))
					businessDropDown.setText("", "无");
				else {
					if (BusiUserStatus.equals("1")) {
						businessDropDown.setTextColor(getResources().getColor(R.color.detail_content));
						businessDropDown.setText("", "无");
					}
					else businessDropDown.setText(BusiUserId, BusiUserName);
				}
			}

			// Default is shown on only when DefaultOption is "1" and the entry is not stopped,
			// matching the rule saveService applies.
			if ("1".equals(defaultOption) && stopState != 1) {
				defaultImage.setImageResource(R.drawable.able);
				((TextView) findViewById(R.id.is_default_text)).setText("启用");
			} else {
				defaultImage.setImageResource(R.drawable.unable);
				((TextView) findViewById(R.id.is_default_text)).setText("停用");
			}

			if (stopState == 1) {
				isStopImage.setImageResource(R.drawable.unable);
				((TextView) findViewById(R.id.isStop_text)).setText("停用");
			} else {
				isStopImage.setImageResource(R.drawable.able);
				((TextView) findViewById(R.id.isStop_text)).setText("启用");
			}

			if ("1".equals(shareState)) {
				shareImage.setImageResource(R.drawable.able);
				((TextView) findViewById(R.id.is_share_text)).setText("启用");
			} else {
				shareImage.setImageResource(R.drawable.unable);
				((TextView) findViewById(R.id.is_share_text)).setText("停用");
			}

			// Ranks "0" to "3" map to the four level names. Any other value, including the empty
			// rank of suppliers, becomes "0" while levelName keeps its current value.
			if (rank.equals("0")) {
				this.levelName = "普通客户";
			} else if (rank.equals("1")) {
				this.levelName = "一级客户";
			} else if (rank.equals("2")) {
				this.levelName = "二级客户";
			} else if (rank.equals("3")) {
				this.levelName = "三级客户";
			} else {
				rank = "0";
			}
			this.levelId = rank;

			openLinkLayout.setVisibility(View.VISIBLE);

			classDropDown.setText(className, true);
			classDropDown.setState(true, true);
			relatedDropDown.setText(relateName, true);
			relatedDropDown.setState(true, false);
			nameEdit.setState(true, true);

			// The initial amount is locked when write-off is on in a non-online pattern, or when
			// the detail says it cannot be edited.
			if ((UserLoginInfo.getInstances().getIsOpenWriteOff()
					&& !BusiUtil.isOnlinePattern()) || !canEditInit)
				initAmountEdit.setState(false, false);

			else initAmountEdit.setState(true, false);

			companyTelEdit.setState(true, false);
			linkEdit.setState(true, false);
			telEdit.setState(true, false);
			faxEdit.setState(true, false);
			emailEdit.setState(true, false);
			zipCodeEdit.setState(true, false);
			qqEdit.setState(true, false);
			wxEdit.setState(true, false);
			// In edit mode the WeChat copy row is hidden and the field itself becomes editable.
			findViewById(R.id.rl_wx).setVisibility(View.GONE);
			addressEdit.setState(true, false);

			contactGroup.setVisibility(View.GONE);
			comContactGroup.setVisibility(View.GONE);
			findViewById(R.id.default_img).setVisibility(View.VISIBLE);
			findViewById(R.id.is_default_text_ll).setVisibility(View.GONE);
			findViewById(R.id.isStop_img).setVisibility(View.VISIBLE);
			findViewById(R.id.isStop_text_ll).setVisibility(View.GONE);
			findViewById(R.id.share_img).setVisibility(View.VISIBLE);
			findViewById(R.id.is_share_text).setVisibility(View.GONE);

			remarkEdit.setCanEdit(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object actionName, MessageType mType) {
		try {
			if (actionName instanceof BusinessData) {
				BusinessData json = (BusinessData) actionName;
				boolean isSuccess = json.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if (isSuccess) {
					if ("CustomBusiness.saveCustom".equals(json.getActionName())) {
						// Records a tracking entry for module 1022 with the page entry time and
						// the current time.
						commonBusiness.saveBuriedPointRecord(1022,inPageTime, DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1022));
						// 保存成功
						String msgStr = json.getData().getString(
								BusinessData.RP_Message);
						AndroidUtil.showToastMessage(this, msgStr, Toast.LENGTH_SHORT);
						// Static flags ask the list screens to reload once when they are next
						// shown.
						BaseTabListActivity.isRunReloadOnce = true;
						BaseListActivity.isRunReloadOnce = true;
						String CSId = json.getData().getJSONObject("Data")
								.getString("ClientId");
						// Edit mode returns result 1011. A new entry opened from contact selection
						// just closes; otherwise the finish page is shown.
						if (StringUtil.isStringNotEmpty(csId)) {
							setResult(1011);
							finish();
						} else {
							if (fromSelectContact) {
								finish();
							} else {
								goFinishPage(1, CSId);
							}
						}
						// Cleared after the navigation calls; finish() does not end this method,
						// so the flag is still reset.
						submitting = false;
					} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(json.getActionName())) {
						getSOBState(json);
					} else if (CommonBusiness.ACT_QueryBillNoByType
							.equals(json.getActionName())) {
						setBillNoByType(json);
					} else if (SupplierBusiness.ACT_SaveSupplier.equals(json
							.getActionName())) {
						String msgStr = json.getData().getString(
								BusinessData.RP_Message);
						AndroidUtil.showToastMessage(this, msgStr,
								Toast.LENGTH_LONG);
						BaseTabListActivity.isRunReloadOnce = true;
						BaseListActivity.isRunReloadOnce = true;
						String CSId = json.getData().getJSONObject("Data")
								.getString("SupplierId");
						if (StringUtil.isStringNotEmpty(csId)) {
							setResult(1011);
							finish();
						} else {
							if (fromSelectContact) {
								finish();
							} else {
							    goFinishPage(2, CSId);
							}
						}
						submitting = false;
					} else if ("CustomBusiness.removeCustom".equals(json
							.getActionName())
							|| SupplierBusiness.ACT_RemoveSupplier
							.equals(json.getActionName())) {
						BaseListActivity.isRunReloadOnce = true;
						String msgStr = json.getData().getString(
								BusinessData.RP_Message);
						AndroidUtil.showToastMessage(baseAct, msgStr,
								Toast.LENGTH_LONG);
						// Result 1010 tells the caller the entry was removed.
						setResult(1010);
						finish();
					} else if ("ACT_querySystemAllDefault".equals(json
							.getActionName())) {
						JSONObject setting = json.getData().getJSONObject("Data");
						// System defaults apply only to new entries: the first class in the list
						// for the current type becomes the preselected class. The key names are
						// read as spelled.
						if(!fromDetail) {
							if (this.isCustom) {
								if (setting.has("DefaulstClientClassList")) {
									JSONArray defaultClassList = setting.getJSONArray("DefaulstClientClassList");
									if (defaultClassList.length() > 0) {
										classId = defaultClassList.getJSONObject(0).getString(
												"ClassId");
										className = defaultClassList.getJSONObject(0).getString(
												"ClassName");
										classDropDown.setText(classId, className);
									}
								}
							} else {
								if (setting.has("DefaulstSupplierClassList")) {
									JSONArray defaultSupplierList = setting.getJSONArray("DefaulstSupplierClassList");
									if (defaultSupplierList.length() > 0) {
										classId = defaultSupplierList.getJSONObject(0).getString(
												"ClassId");
										className = defaultSupplierList.getJSONObject(0).getString(
												"ClassName");
										classDropDown.setText(classId, className);
									}
								}
							}
						}
					} else if (CommonBusiness.ACT_Common_GetCSIsShareConfig.equals(json.getActionName())) {
						// The store-wide default turns sharing on only in add mode, so an edited
						// entry keeps its stored share state.
						if ("1".equals(json.getData().getJSONObject("Data").getString("ConfigValue"))
								&& pageMode == 1) {
							shareState = "1";
							shareImage.setImageResource(R.drawable.able);
						}
					} else if ("CustomBusiness.ACT_QueryGeneralAPInfo".equals(json.getActionName())) {
						accountManageLayout.setVisibility(View.VISIBLE);
						// The general terms go into generalAccountInfo, which
						// setGeneralAccountEnabled(true) and saveService read back.
						JSONObject jsonObject = json.getData().getJSONObject(BusinessData.PARAM_DATA);
						generalAccountInfo.setAccountInfo(jsonObject.getString("Period"),
								jsonObject.getString("StartDate"),
								jsonObject.getString("AccountDate"),
								jsonObject.getString("CreditLimit"));
						// The account listeners are installed only here, after generalAccountInfo
						// is filled. Until this reply arrives, the period, credit and switch
						// controls have no listeners.
						setupAccountListeners();
					} else if ("CustomBusiness.ACT_QueryGlobalAPState".equals(json.getActionName())) {
						globalApState = json.getData().getBoolean(BusinessData.PARAM_DATA);
						// True leads to a second request for the general terms; false hides the
						// account section.
						if (globalApState) {
							customBusiness.queryGeneralAPInfo();
						} else
							accountManageLayout.setVisibility(View.GONE);
					}
				} else {
					if (SupplierBusiness.ACT_SaveSupplier.equals(json.getActionName())
							|| "CustomBusiness.saveCustom".equals(json.getActionName())) {
						submitting = false;
					}
					// Failures of the general-terms and tracking requests are deliberately silent;
					// the empty statement is the no-op branch.
					if ("CustomBusiness.ACT_QueryGeneralAPInfo".equals(json.getActionName())
							|| CommonBusiness.ACT_SaveBuriedPointRecord.equals(json.getActionName()))
						;
					else sendMessageToActivity(json.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The preference key is the contact id followed by the per-type key, for example
	 * "abcCloseSavedCustomActivity". When that preference is true, the page simply closes;
	 * otherwise the finish page gets the saved summary.
	 */
	public void goFinishPage(int csType, String CSId) {
		String key = "CloseSavedCustomActivity";
		if (csType != 1)
			key = "CloseSavedSupplierActivity";
		key = UserLoginInfo.getInstances().getContactId() + key;

		boolean closeSave = BusiUtil.getSharedPreferencesValue(this, key, false);
		if (closeSave) finish();
		else {
			BaseTabListActivity.isRunReloadOnce = true;//需要刷新列表
			Intent finishIntent = new Intent();
			finishIntent.setClass(baseContext, CommonFinishedActivity.class);
			// 客户-7 供应商-8
			finishIntent.putExtra("BusiType", csType == 1 ? 7 : 8);
			finishIntent.putExtra("CSName", nameEdit.getText().toString().trim());
			finishIntent.putExtra("ClientLink", linkEdit.getText().toString().trim());
			finishIntent.putExtra("ClientTel", telEdit.getText().toString().trim());
			finishIntent.putExtra("ClientAddress", addressEdit.getText().toString().trim());
			finishIntent.putExtra("ClientRank", clientRank);
			finishIntent.putExtra("ShareState", shareState);
			finishIntent.putExtra("CSId", CSId);
			startActivity(finishIntent);
			finish();
		}
	}

	/**
	 * Routes clicks by view id. VdsAgent.onClick is called first for click tracking.
	 */
	@Instrumented
	@Override
	// 点击方法
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		int rsId = v.getId();
		if (rsId == R.id.classId) {// 分类
			Intent intent = new Intent();
			intent.putExtra("ClassId", classId);
			int actionType = 3;// 客户
			if (!isCustom)
				actionType = 4;// 供应商

			intent.putExtra("ActionType", actionType);
			intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
			// Request code 1 opens the class picker; it answers with result 3 or 4, matching
			// ActionType, which onActivityResult handles.
			startActivityForResult(intent, 1);

		} else if (rsId == R.id.custom_level) {// 客户等级
			Intent is = new Intent();
			is.putExtra("Id", levelId);
			is.putExtra("add", true);
			is.setClass(this, CustomLevelSelect.class);
			// The level picker replies with RESULT_LEVEL, handled in onActivityResult regardless
			// of this request code.
			startActivityForResult(is, 11);
		} else if (rsId == R.id.default_img) {// 是否默认
			// The default toggle ignores the stop state; saveService clears the default for a
			// stopped entry.
			if ("1".equals(defaultOption)) {
				defaultImage.setImageResource(R.drawable.unable);
				defaultOption = "0";
			} else {
				defaultImage.setImageResource(R.drawable.able);
				defaultOption = "1";
			}
		} else if (rsId == R.id.isStop_img) {// 是否停用
			// In compatibility mode an active entry being edited cannot be stopped; re-enabling a
			// stopped entry, or toggling on a new one, is still allowed.
			if (!BusiUtil.isOnlinePattern() && pageMode == 2 && stopState != 1) {
				showToastMessage("当前为兼容模式，不能执行该操作");
				return;
			}

			if (isCustom) {
				boolean haveStopPerm = BusiUtil.getPermByMenuId(customMenuId,
						BusiUtil.PERM_STOP);
				if (haveStopPerm) {// 如果有启用停用的权限
					if (stopState == 1) {
						isStopImage.setImageResource(R.drawable.able);
						stopState = 0;
					} else {
						isStopImage.setImageResource(R.drawable.unable);
						stopState = 1;
						// 如果默认客户按钮是打开的，则自动关闭，停用客户默认为0
						if (defaultOption.equals("1")) {
							defaultOption = "0";
							defaultImage.setImageResource(R.drawable.unable);
						}
					}
				} else
					AndroidUtil.showToastMessage(this, "您没有启用停用的权限！",
							Toast.LENGTH_LONG);
			} else {
				boolean haveStopPerm = BusiUtil.getPermByMenuId(supplierMenuId,
						BusiUtil.PERM_STOP);
				if (haveStopPerm) {// 如果有启用停用的权限
					// Unlike customers, stopping a supplier leaves defaultOption as is here;
					// saveService resets it on save.
					if (stopState == 1) {
						isStopImage.setImageResource(R.drawable.able);
						stopState = 0;
					} else {
						isStopImage.setImageResource(R.drawable.unable);
						stopState = 1;
					}
				} else
					AndroidUtil.showToastMessage(this, "您没有启用停用的权限！",
							Toast.LENGTH_LONG);
			}
		} else if (rsId == R.id.share_img) {// 是否共享
			// Sharing captures the current salesperson and blanks the dropdown; unsharing restores
			// whatever was captured at the last share-on click.
			if ("1".equals(shareState)) {
				businessDropDown.setText(savedShareId, savedShareName);
				shareImage.setImageResource(R.drawable.unable);
				shareState = "0";
			} else {
				savedShareId = businessDropDown.getSelectValue();
				savedShareName = businessDropDown.getText();
				businessDropDown.setText("", "无");
				shareImage.setImageResource(R.drawable.able);
				shareState = "1";
			}
		} else if (rsId == R.id.delete_contacts) {// 删除
			// Deletion needs the online pattern and a confirmation; the reply is handled in
			// handle, which returns result 1010.
			if (!BusiUtil.isOnlinePattern()) {
				showToastMessage("当前为兼容模式，不能执行该操作");
				return;
			}
			String messageStr = "确定要删除当前的客户吗？";
			if (!isCustom)
				messageStr = "确定要删除当前的供应商吗？";
			confirm(messageStr, (dialog, which) -> {
				try {
					if (isCustom) {// 删除客户
						customBusiness.removeCustom(csId);
					} else {// 删除供应商
						supplierBusiness.removeSupplier(csId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});
		} else if (rsId == R.id.open_link) {// 打开通讯录
			try {
				// Request code 0 picks a phone row; onActivityResult reads it with
				// contactQueryColumns.
				Intent intent = new Intent(Intent.ACTION_PICK,
						Uri.parse("content://com.android.contacts/data/phones"));
				startActivityForResult(intent, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (rsId == R.id.relatedId) {// 关联供应商或客户
			Intent intent = new Intent();
			intent.putExtra("Id", relateId);
			intent.putExtra("Name", relateName);
			intent.putExtra("IsRelate", true);
			// ActionType is the opposite of isCustom, so a customer picks from suppliers and a
			// supplier from customers; the answer comes back as result 5.
			intent.putExtra("ActionType", !isCustom);
			intent.putExtra("OldId", oldRelateId);
			intent.putExtra("OldName", oldRelateName);
			intent.putExtra("ShowRelate", false);
			intent.setAction(WiseActions.ContactsSelect_Action);
			startActivityForResult(intent, 1);
		} else if (rsId == R.id.business) {//关联业务员
			// Shared entries may not have a salesperson. branchId is filled from the login branch
			// only for new entries, and the choice is kept for later picks.
			if (shareState.equals("1")) {
				showToastMessage("共享客户不可关联业务员");
				return;
			}
			Intent it = new Intent();
			it.setClass(this, SaleListSelectOperaterActivity.class);
			it.putExtra("Id", businessDropDown.getSelectValue());
			it.putExtra("Name", businessDropDown.getText());
			it.putExtra("IsRelateClient", true);
			if (StringUtil.isStringEmpty(branchId))
				branchId = UserLoginInfo.getInstances().getBranchId();
			it.putExtra("ClientBranchId", branchId);
			startActivityForResult(it, 111);

		} else if (rsId == R.id.rl_wx) {
            // Copies the WeChat text with the legacy text ClipboardManager.
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(wxEdit.getText());
            showToastMessage("复制成功");
        } else if (rsId == R.id.ll_expand_more) {
			// Expands the extra fields once; the expand row hides itself, so later automatic
			// clicks from the touch listener only repeat the same visibility calls.
			findViewById(R.id.ll_expand_more).setVisibility(View.GONE);
			findViewById(R.id.ll_more).setVisibility(View.VISIBLE);
		} else if (rsId == R.id.iv_share_tip) {
			alert("共享后，其他门店可以看到该客户信息且该客户不可关联业务员。");
		} else if (rsId == R.id.iv_default_tip_icon) {
			alert(isCustom ? "开启后，销售开单时默认选择该客户。" : "开启后，进货开单时默认选择该供应商。");
		}
	}

	/**
	 * Called from handle once the general terms arrive. It binds the switches, buttons and
	 * watchers, then applies the initial state: a new entry starts with the period off and the
	 * general terms shown; an edit shows its own terms and then the flags loaded from the detail.
	 */
	private void setupAccountListeners() {
		findAccountViews();
		generalAccountSwitch.setState(true, false);

		generalAccountSwitch.addToggleOnClickListener(this::onGeneralSwitchClick);

		accountManageSwitch.addToggleOnClickListener(this::onAccountSwitchClick);

		addPeriodButton.setOnClickListener(this::onAddPeriodClick);

		minusPeriodButton.setOnClickListener(this::onMinusPeriodClick);

		accountPeriodEdit.addTextChangedListener(new TextWatcher() {
			// Holds the last value between 1 and 12. An input that becomes 0 or above 12 is put
			// back to it; for example, typing "3" after "1" gives "13", which reverts to "1".
			String previousMonth = "1";

			@Override
			public void onTextChanged(CharSequence str, int start, int before, int count) {
				if (!StringUtil.isStringNotEmpty(str.toString())) {
					return;
				}
				if (Integer.valueOf(str.toString()) > 12 ||
						Integer.valueOf(str.toString()) == 0) {
					// setText fires this watcher again with the restored valid value, which then
					// updates the buttons.
					accountPeriodEdit.setText(previousMonth);
					accountPeriodEdit.setSelection(accountPeriodEdit.getText().toString().length());
					AndroidUtil.showToastMessage(CustomSupplierAddActivity.this, "账期周期填值必须在1-12之间", Toast.LENGTH_LONG);
					return;
				}
				updateAccountButtons();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!StringUtil.isStringNotEmpty(s.toString())) {
					return;
				}
				// 仅暂存 1-12 之间的有效值
				if (Integer.valueOf(s.toString()) > 12 ||
						Integer.valueOf(s.toString()) == 0) {
					return;
				}
				previousMonth = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		lineOfCreditEdit.setTxtValueHint("不填视为无信用额度限制");
		lineOfCreditEdit.addOnTextChangeListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (StringUtil.isStringNotEmpty(s.toString()))
				previousText = s.toString();
			}

			// Holds the last non-empty credit text so a rejected edit can be put back.
			private String previousText = "";// 暂存信用额度

			@Override
			public void onTextChanged(CharSequence str, int start, int before, int count) {
				// A lone "." is cleared instead of being parsed.
				if (str.toString().equals(".")) {
					lineOfCreditEdit.setText("");
					return;
				}
				// Values of 1000000000 or more, or below 0, are reverted with a toast; for
				// example, "1000000000" is refused and "999999999" is kept.
				if (StringUtil.isStringNotEmpty(str.toString()) &&
						(StringUtil.doubleStrToDouble(str.toString()) >= 1000000000 ||
						StringUtil.doubleStrToDouble(str.toString()) < 0)) {
					AndroidUtil.showToastMessage(CustomSupplierAddActivity.this, "信用额度填值必须在0-10亿之间", Toast.LENGTH_LONG);
					lineOfCreditEdit.setText(previousText);
					lineOfCreditEdit.setValueSelected(lineOfCreditEdit.getText().length());
					return;
				}

				// Runs the same credit-limit rule saveService uses, so a bad value is undone while
				// typing rather than at save time.
				try {
					JSONArray validatorArray = new JSONArray();
					validatorArray.put(new JSONObject()
							.put(Validator.Param_Tip, "信用额度")
							.put(Validator.Param_MustInput, false)
							.put(Validator.Param_Value, str.toString())
							.put(Validator.Param_Type, 4));

					JSONObject validatorResult = Validator.validatorData(validatorArray);

					if (!validatorResult.getBoolean(Validator.Param_CanExecute)) {
						AndroidUtil.showToastMessage(CustomSupplierAddActivity.this, validatorResult.getString(Validator.Param_ErrorMsg), Toast.LENGTH_LONG);
						lineOfCreditEdit.setText(previousText);
						lineOfCreditEdit.setValueSelected(lineOfCreditEdit.getText().length());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The general-enabled call at the end also refills the fields from the matching info
		// object, so it must run after fillAccountFromInfo(ownAccountInfo).
		if (!fromDetail) {
			setAccountPeriodEnabled(false);
			setGeneralAccountEnabled(true);
		} else {
			if (globalApState)
				accountManageLayout.setVisibility(View.VISIBLE);
			fillAccountFromInfo(ownAccountInfo);
			setAccountPeriodEnabled(accountPeriodEnabled);
			setGeneralAccountEnabled(generalAccountEnabled);
		}
	}

	private void onGeneralSwitchClick(View v) {
		toggleGeneralAccount();
	}

	private void onAccountSwitchClick(View v) {
		toggleAccountPeriod();
	}

	/**
	 * An empty field counts as 0, so the first tap gives 1; taps stop at 12.
	 */
	private void onAddPeriodClick(View v) {
		int period;
		if (StringUtil.isStringEmpty(accountPeriodEdit.getText().toString())) {
			// 账期周期为空的话取默认值0
			period = 0;
		} else {
			period = Integer.valueOf(accountPeriodEdit.getText().toString());
		}
		if (period < 12) {
			period++;
			accountPeriodEdit.setText(period + "");
			updateAccountButtons();
		}
	}

	/**
	 * An empty field counts as 2, so the first tap gives 1; taps stop at 1.
	 */
	private void onMinusPeriodClick(View v) {
		int period;
		if (StringUtil.isStringEmpty(accountPeriodEdit.getText().toString())) {
			// 账期周期为空的话取默认值2
			period = 2;
		} else {
			period = Integer.valueOf(accountPeriodEdit.getText().toString());
		}
		if (period > 1) {
			period--;
			accountPeriodEdit.setText(period + "");
			updateAccountButtons();
		}
	}

	/**
	 * The shake listener is registered only while the page is visible and removed in onStop; a
	 * null sensorManager skips both steps.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Picks the help module from the record kind and pageMode; if pageMode were neither 1 nor 2,
	 * no ModuleId would be added.
	 */
	public void shakeAction() {
		Intent it = new Intent();
		it.setClass(baseContext, HelpPageActivity.class);

		if (isCustom) {
			if (1 == pageMode)
				it.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Add);
			else if (2 == pageMode)
				it.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Edit);
		} else {
			if (1 == pageMode)
				it.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Add);
			else if (2 == pageMode)
				it.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Edit);
		}
		startActivity(it);
	}


	/**
	 * Plain holder read field by field by fillAccountFromInfo. Its defaults (period 1, 2016-01-01,
	 * 2016-02-15, no credit limit) match the fallback used in isSettleDateValid, so the default
	 * terms pass the date checks.
	 */
	private class AccountPeriodInfo {
		private String period = "1";
		private String startDate = "2016-01-01";
		private String accountDate = "2016-02-15";
		private String creditLimit = "";

		public AccountPeriodInfo() {
		}

		public void setAccountInfo(String period,
								   String startDate, String accountDate,
								   String creditLimit) {
			this.period = period;
			this.startDate = startDate;
			this.accountDate = accountDate;
			this.creditLimit = creditLimit;
		}
	}

	/**
	 * Looks the account views up again each time it is called and reapplies setForAccount and
	 * setNoLimited; it is called from initViews, setDetail and setupAccountListeners.
	 */
	private void findAccountViews() {
		accountManageSwitch = findViewById(R.id.account_manage_switch);
		generalAccountSwitch = findViewById(R.id.general_account_switch);
		generalAccountSwitch.setForAccount(true);
		addPeriodButton = findViewById(R.id.btn_add);
		minusPeriodButton = findViewById(R.id.btn_minus);
		accountPeriodEdit = findViewById(R.id.et_account_period);
		accountStartDay = findViewById(R.id.account_start_day);
		accountSettleDay = findViewById(R.id.account_settle_day);
		lineOfCreditEdit = findViewById(R.id.line_of_credit);
		lineOfCreditEdit.setNoLimited(true);
		accountManageTipLayout = findViewById(R.id.ll_account_manage_tip);
		accountLayout = findViewById(R.id.ll_account);
	}

	/**
	 * Account period is switched on whenever the global option is open, even if the entry has no
	 * account record. ApType "1" stores the terms in generalAccountInfo, which the general switch
	 * displays. Any other type stores them in ownAccountInfo, which the non-general view
	 * displays.
	 */
	private void loadAccountPeriodFromDetail() throws JSONException {
		// The account period is on exactly when the login has the account-period option open.
		// ApType values other than "1" leave generalAccountEnabled unchanged.
		if (!UserLoginInfo.getInstances().getIsOpenAccountPeriod()) {
			accountPeriodEnabled = false;
		} else {
			accountPeriodEnabled = true;
			// Terms are loaded only when an APId exists and IsDelAP is "0". A CreditLimit of "0"
			// is stored as empty so the field shows no limit and passes the zero check in
			// saveService.
			if (detailJson.has("APId") && detailJson.getString("IsDelAP").equals("0")) {
				if (detailJson.getString("ApType").equals("1")) {
					generalAccountEnabled = true;
					generalAccountInfo.setAccountInfo(
							detailJson.getString("Period"),
							detailJson.getString("StartDate"),
							detailJson.getString("AccountDate"),
							detailJson.getString("CreditLimit").equals("0") ? "" :
									detailJson.getString("CreditLimit"));
				} else {
					ownAccountInfo.setAccountInfo(
							detailJson.getString("Period"),
							detailJson.getString("StartDate"),
							detailJson.getString("AccountDate"),
							detailJson.getString("CreditLimit").equals("0") ? "" :
									detailJson.getString("CreditLimit"));
				}
			}
		}
		refreshAccountSwitches();
	}

	/**
	 * Applies the loaded flags to the switches and fields during setDetail, before
	 * setupAccountListeners exists; the account-manage switch is set the same way whether the
	 * period is on or off.
	 */
	private void refreshAccountSwitches() {
		if (accountPeriodEnabled) {
			accountManageSwitch.setText("1");
			accountLayout.setVisibility(View.VISIBLE);
			accountManageLayout.setVisibility(View.VISIBLE);
			if (generalAccountEnabled) {
				generalAccountSwitch.setText("1");
				setGeneralAccountEnabled(true);
				fillAccountFromInfo(generalAccountInfo);
			} else {
				generalAccountSwitch.setText("0");
				setGeneralAccountEnabled(false);
				generalAccountSwitch.setState(false, false);
				fillAccountFromInfo(ownAccountInfo);
			}
			accountPeriodEdit.setEnabled(true);
			accountStartDay.setState(true, false);
			accountStartDay.setArrawVisible(true);
			accountSettleDay.setState(true, false);
			accountSettleDay.setArrawVisible(true);
			lineOfCreditEdit.setState(true, false);
		} else {
			accountManageSwitch.setText("0");
		}
		accountManageSwitch.setState(true, false);
	}

	/**
	 * Writes all four account fields at once; callers pass the values from one AccountPeriodInfo
	 * so period, dates and credit limit always come from the same source.
	 */
	private void fillAccountFields(String period, String startDate,
								   String accountDate, String creditLimit) {
		accountPeriodEdit.setText(period);
		accountStartDay.setText(startDate);
		accountSettleDay.setText(accountDate);
		lineOfCreditEdit.setText(creditLimit);
	}

	private void fillAccountFromInfo(AccountPeriodInfo accountInfo) {
		fillAccountFields(accountInfo.period, accountInfo.startDate,
				accountInfo.accountDate, accountInfo.creditLimit);
	}

	private void toggleAccountPeriod() {
		setAccountPeriodEnabled(!accountPeriodEnabled);
	}

	/**
	 * While the period is off, the editing layout is hidden and the tip layout is shown; the flag
	 * is stored after the views change.
	 */
	private void setAccountPeriodEnabled(boolean enabled) {
		if (enabled) {
			accountManageSwitch.setText("1");
			accountLayout.setVisibility(View.VISIBLE);
			accountManageTipLayout.setVisibility(View.GONE);
		} else {
			accountManageSwitch.setText("0");
			accountLayout.setVisibility(View.GONE);
			accountManageTipLayout.setVisibility(View.VISIBLE);
		}
		accountPeriodEnabled = enabled;
	}

	private void toggleGeneralAccount() {
		setGeneralAccountEnabled(!generalAccountEnabled);
	}

	/**
	 * General terms are read-only and show generalAccountInfo. The entry's own terms are editable
	 * and show ownAccountInfo. The flag is stored last, after the fields are refilled.
	 */
	private void setGeneralAccountEnabled(boolean enabled) {
		// The general terms are shown read-only with the +/- buttons hidden. The plus button is
		// set INVISIBLE, not GONE, so it still takes up its layout space.
		if (enabled) {
			generalAccountSwitch.setText("1");
			addPeriodButton.setVisibility(View.INVISIBLE);
			minusPeriodButton.setVisibility(View.GONE);
			accountPeriodEdit.setEnabled(false);
			accountStartDay.setState(false, false);
			accountStartDay.setArrawVisible(false);
			accountSettleDay.setState(false, false);
			accountSettleDay.setArrawVisible(false);
			lineOfCreditEdit.setState(false, false);
			fillAccountFromInfo(generalAccountInfo);
		} else {
			generalAccountSwitch.setText("0");
			addPeriodButton.setVisibility(View.VISIBLE);
			minusPeriodButton.setVisibility(View.VISIBLE);
			accountPeriodEdit.setEnabled(true);
			accountStartDay.setState(true, true);
			accountStartDay.setArrawVisible(true);
			accountSettleDay.setState(true, true);
			accountSettleDay.setArrawVisible(true);
			lineOfCreditEdit.setState(true, false);
			fillAccountFromInfo(ownAccountInfo);
		}
		generalAccountEnabled = enabled;
	}

	/**
	 * 更新 + – 按钮状态
	 */
	private void updateAccountButtons() {
		// The button images show whether each step can move: 1 disables minus, 12 disables plus,
		// and 2-11 enable both. For example, 12 gives plus_btn_false and short_btn_true. Values
		// outside 1-12 leave the images unchanged.
		int period = Integer.valueOf(accountPeriodEdit.getText().toString());
		if (period > 1 && period < 12) {
			addPeriodButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusPeriodButton
					.setBackgroundResource(R.drawable.short_btn_true);
		} else if (period == 1) {
			addPeriodButton.setBackgroundResource(R.drawable.plus_btn_true);
			minusPeriodButton
					.setBackgroundResource(R.drawable.short_btn_false);
		} else if (period == 12) {
			addPeriodButton.setBackgroundResource(R.drawable.plus_btn_false);
			minusPeriodButton
					.setBackgroundResource(R.drawable.short_btn_true);
		}
	}

}
