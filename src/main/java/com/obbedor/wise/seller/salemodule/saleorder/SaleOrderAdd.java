/*
 * Activity for creating, editing or copying a sale order, with the order rows held in the static
 * listData. Every server reply comes back through handle(), which dispatches on the action name,
 * so most flows pair a request method with a reply branch there. At startup the tax-setting reply
 * triggers the account-set state query, and getSOBState then fills the form through initFormData.
 * Rows arrive from the picker by EventBus and from scanning through onActivityResult, are merged
 * by findProductIndex, and calculateMoney with calculate keeps the totals current. Saving runs
 * client checks, saveService validation, the state query, an optional stock check and
 * submitSaleOrder, then backReload and the print settings.
 */
package com.obbedor.wise.seller.salemodule.saleorder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.common.DialogShowContextPad;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.text.Selection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.security.MD5;
import com.obbedor.wise.seller.activity.goods.select.util.SaleOrderTranslateUtil;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.CustomBusiness;
import java.util.Iterator;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.wise.seller.billcommon.TipActivity;
import com.obbedor.wise.seller.activity.common.EditSendDialog;
import com.obbedor.wise.seller.activity.goods.select.selected.ProductSelectedListActivity;
import com.obbedor.wise.seller.repository.AccountRepository;
import com.obbedor.wise.seller.repository.BranchRepository;
import android.app.TimePickerDialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.PopupMenu;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.event.ScanEvent;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.goods.select.list.ProductSelectActivity;
import com.obbedor.wise.seller.activity.goods.select.simple.SelectSingleProductSimpleDialog;
import com.obbedor.wise.seller.activity.goods.select.simple.base.SelectSingleProductBaseContract;
import com.obbedor.wise.seller.activity.goods.select.simple.scan.ScanProductPresenter;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SaleOrderAdd extends BaseActivity implements View.OnClickListener{
	
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int PHOTORESOULT = 13;
	/**
	 * Tax rate given to rows as they are added. It is reset to defaultSaleTaxRate before each add
	 * and each picker launch, and findProductIndex compares it with a row's TaxRate, so a new
	 * entry merges into an existing row only when both were added under the same rate.
	 */
	public static String taxRateStr = "";
	/**
	 * Order rows, one map per line, keyed by names such as ProductId, ProductUnit, SaleCount,
	 * SalePrice, SaleAmt, TaxRate, TaxAmt and AfterTaxAmt. Being static, the list outlives this
	 * activity, so every exit path here clears it; otherwise the next order screen would start
	 * with the old rows.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	/**
	 * Settlement account id. It is set from the branch defaults, the account dialog, the
	 * request-code-2 result or the bill being edited, and saveService requires it only when the
	 * deposit field holds an amount above zero.
	 */
	private String accountId;
	private DropDownView accountView;
	private boolean isAccountChanged;
	private Dialog popupDialog;
	private String warehouseId;
	private JSONArray warehouseArray;
	private DialogShowContextPad contextPadDialog;
	private String branchId;
	private String branchName;
	private CommonSelectDialog commonSelectDialog;
	private String warehouseName;
	private String clientLink;
	private String clientTel;
	private String receAddress;
	private TextView linkManView;
	private TextView linkTelView;
	private TextView sendAddressView;
	private TextView sendDateView;
	/**
	 * Holds the same literal that initFormData uses as the prefix of the delivery-switch
	 * preference key.
	 */
	private final String loginUserId = "IsOpenSendKey";
	/**
	 * Holds the same literal that saveSaleTypePref uses as the prefix of the preference key for
	 * the retail flag.
	 */
	private final String billDate = "saletypesavekey";
	ClientBusiUserUtil clientBusiUserUtil;
	/**
	 * Prefix of the preference key for the discount mode. Joined with billStatus, it is written
	 * after each successful save and read back by initFormData when a new order opens, so the last
	 * used mode (rate or amount) is restored.
	 */
	private String accountKey = "discounttypesavekey";
	private SaleAndStorageBusiness saleAndStorageBusiness = null;
	private boolean isLoaded = false;
	private FormEditText otherAmtEdit = null;
	private DropDownView saleUserView = null;
	private FormCanEditSaleSpinner clientSpinner = null;
	private String saleOrderId = "";
	/**
	 * calculateMoney stores here the tax-inclusive sum of all rows, formatted to
	 * MoneyDecimalDigits, and calculate() reads it as the base of the amount payable; it is not
	 * the bill number shown on screen.
	 */
	private String billNo = "";
	private String saleUserId = "";
	private JSONObject orderJson = null;
	private String saleUserName = "";
	private boolean isFirstIn = true;
	private boolean isChanged = false;
	private int selectedPosition = 0;
	private JSONObject clientJson = null;
	/**
	 * For a new order, initFormData sets this to the MD5 of the user id followed by the
	 * account-set id. It is the suffix of every per-user preference key in this class, so each
	 * user and account set keeps separate remembered settings.
	 */
	private String billStatus = "";
	private AutoCompleteTextView clientAutoComplete = null;
	private boolean hasDeliveryInfo  = false;
	private boolean isEmployee = true;
	private String scanBarcode = "";
	/**
	 * Used by submitSaleOrder as an in-flight flag: set true just before the save request and set
	 * back to false by both the success and the failure branch of the save reply. While it is
	 * true, a second submit only shows a toast.
	 */
	private boolean allowEmptyOrder = false;
	private BusiContinueScanProductDialog continueScanDialog = null;
	private boolean isContinueScan = true;
	private boolean hasInvalidProduct = false;
	private boolean isCopyMode = false;
	private boolean isFromSaleDetail = false;
	private boolean isPriceEdited = false;
	private List<String> selectedIds = new LinkedList<String>();
	private List<View.OnClickListener> clickListeners = new LinkedList<View.OnClickListener>();
	private String discountType = "0";
	private boolean isDeadlineWarned = false;
	/**
	 * Set true when a save succeeds; while true, submitSaleOrder refuses further submits from this
	 * form.
	 */
	private boolean isNewClient = false;
	/**
	 * 0 for a new order, 1 when opened with a SaleId and Type 1 (edit), 2 for Type 2 (copy, where
	 * saleId is cleared so saving creates a new order), and 3 as set by backReload after a save
	 * started with isDeadlineWarned. setFormData, refreshSaleType and shakeAction branch on it.
	 */
	private int editMode = 0;
	/**
	 * Messages come from the sensor listener created in onCreate. Only what == 10 triggers
	 * shakeAction, and never while the help page is open.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10 && !BaseActivity.IsOpenHelpPage) {
				shakeAction();
			}
		}
	};
	private DropDownView branchDropDown = null;
	/**
	 * Word placed into the title text by initFormData. initViews replaces the default for SaleType
	 * 2 and, last, for product type 51.
	 */
	private String orderTypeName = "销售";
	/**
	 * Read from the SaleType extra, default 1. Value 2 changes the title word, turns off
	 * odd-amount processing in calculate(), clears the operator of certain branch bills in
	 * setFormData, and enables the default-account fallback when the account name is empty.
	 */
	private int saleType = 1;
	private String saleTypeName = "";
	private String clientName = "";
	private boolean isOpenSend = false;
	/**
	 * Client rank as a string. Empty or 0 means no rank; 1 to 3 select the PFPrice1 to PFPrice3
	 * row keys in calculatePrices, and any nonzero rank makes selectNextUnit use the retail-side
	 * price.
	 */
	private String clientRank = "";		
	private String photoPath = "";
	private Uri photoUri = null;
	private Bitmap photoBitmap = null;
	private String busiFileName = "";
	/**
	 * Read once when the activity is built. When true, rows carry a DiscountRate and
	 * computeTotalAmount rewrites each SalePrice before saving; when false, the discount keys are
	 * stripped from rows at save time.
	 */
	private boolean isDiscountDetailOpen = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
	private JSONObject sendInfo = new JSONObject();
	private JSONObject extraInfo = new JSONObject();
	
	/**
	 * clientLink2, clientTel2 and clientAddress hold the selected client's own contact details.
	 * showSendDialog falls back to them when the order's delivery contact, phone and address are
	 * all empty.
	 */
	private String clientLink2 = "";
    private String clientTel2 = "";
    private String clientAddress = "";
	private String saleTypeId = "0";
	/**
	 * calculateMoney uses this as the running sum of SaleCount over all rows and then copies it
	 * into totalProductCount; it is not a money amount.
	 */
	private double discountAmt = 0;
	private JSONArray snArray = new JSONArray();
	private String printDeviceId = "";
	private String printDeviceName = "";
	private String printTemplateId = "";
	/**
	 * Chooses how handle() treats the next warehouse-permission reply. True means the reply judges
	 * the operator and may clear or set saleUserView; false means rows whose warehouse lacks
	 * permission get their warehouse blanked. The reply handler sets it back to false after the
	 * operator branch.
	 */
	private boolean isAdminSelected = false;
	/**
	 * Counts rows whose warehouse clearNoPermWarehouse blanked; a value above zero makes handle()
	 * show a toast and refresh the layout.
	 */
	private int blankWarehouseCount = 0;
	private String contactId = "";
	private String contactName = "";
	private String contactTel = "";
	private volatile int pendingRequestCount = 0;
	/**
	 * Handles the paper-bill photo. onActivityResult offers every result to it first, and it
	 * reports the chosen path and file name back through setSelectedLink.
	 */
	private BillAddUploadImageUtil billImageUploadUtil;
	
	public SaleOrderAdd() {
		// Both helpers are built here with this activity, before onCreate runs and before any view
		// exists.
		clientBusiUserUtil = new ClientBusiUserUtil(this);
		billImageUploadUtil = new BillAddUploadImageUtil(this, 99,"31");
	}

	/**
	 * 添加商品到列表，已有相同商品、单位、单价和税率的行时累加数量
	 */
	public static void addProductInfoToListData(Map<String, Object> map) {
		// The static list can be reassigned elsewhere (onNotifyProduct replaces it wholesale), so
		// it is recreated when null before use.
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		// Preconditions: the map must hold SalePrice, ProductId and ProductUnit, and SaleCount
		// must be stored as a String, since it is cast before parsing. An empty price is treated
		// as 0.00 both for matching and for the merged amount.
		String salePrice = map.get("SalePrice").toString();
		double saleCount = StringUtil.strToDouble((String) map.get("SaleCount"));
		if (StringUtil.isStringEmpty(salePrice)) {
			salePrice = "0.00";
		}
		// A merge happens only when product, unit, price after money formatting and the current
		// taxRateStr all match an existing row; otherwise the map is appended as a new row.
		int index = findProductIndex((String) map.get("ProductId"), (String) map.get("ProductUnit"), salePrice);
		if (index != -1) {
			Map<String, Object> existing = listData.get(index);
			// Worked example: an existing row with SaleCount 2 receives 3 more at price 10 with a
			// default tax rate of 13; the count becomes 5, SaleAmt 50.00, TaxAmt 6.50 and
			// AfterTaxAmt 56.50, with two money digits.
			double count = StringUtil.add(StringUtil.strToDouble(existing.get("SaleCount").toString()), saleCount);
			existing.put("SaleCount",
					StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));
			double saleAmt = StringUtil.mul(count, StringUtil.strToDouble(salePrice));
			// The merged row is repriced with the default sale tax rate, and taxRateStr is reset
			// to it, so later lookups compare against the default rate.
			taxRateStr = defaultSaleTaxRate;
			double taxAmt = StringUtil.mul(saleAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
			existing.put("TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
			existing.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + saleAmt), BaseActivity.MoneyDecimalDigits));
			existing.put("SaleAmt", StringUtil.parseMoneyEdit("" + saleAmt, BaseActivity.MoneyDecimalDigits));
			// Serial numbers of the new entry are appended to the existing row's SNList in place;
			// nothing here filters duplicates between the two lists.
			if (existing.get("SNManage").equals("1") && existing.containsKey("SNList") && map.containsKey("SNList")) {
				JSONArray newSnList = (JSONArray) map.get("SNList");
				JSONArray snList = (JSONArray) existing.get("SNList");
				for (int i = 0; i < newSnList.length(); i++) {
					try {
						snList.put(newSnList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// No match: the caller's own map becomes the new row, so later changes to that map
			// also change the list.
			listData.add(map);
		}
	}

	/**
	 * 查找商品、单位、单价和税率都相同的行，找不到返回-1
	 */
	private static int findProductIndex(String productId, String productUnit, String salePrice) {
		// Linear scan that returns the first matching index. Product id and unit compare
		// case-insensitively, while prices and tax rates compare after parseMoneyEdit, so 10 and
		// 10.00 match when MoneyDecimalDigits is 2.
		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> map = listData.get(i);
			String id = map.get("ProductId").toString().toLowerCase();
			String unit = BusiUtil.getValueFromMap(map, "ProductUnit").toLowerCase();
			// Package rows (those with PTId) match on PTId, and their unit is taken as equal to
			// the requested one, so any unit matches a package row with the same id, price and tax
			// rate.
			if (map.containsKey("PTId")) {
				id = map.get("PTId").toString().toLowerCase();
				unit = productUnit.toLowerCase();
			}
			if (productId.toLowerCase().equals(id) && productUnit.toLowerCase().equals(unit)
					&& StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits)
							.equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "SalePrice"),
									BaseActivity.MoneyDecimalDigits))
					&& StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits)
							.equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate"),
									BaseActivity.MoneyDecimalDigits))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compresses the bitmap as JPEG at quality 70 and encodes the bytes with Base64 flag 0
	 * (DEFAULT), which inserts line breaks into long output. The bitmap must not be null.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		return Base64.encodeToString(stream.toByteArray(), 0);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener forwards shake detection to handler, which opens help through shakeAction;
        // the sensor itself is registered in onResume and released in onStop.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
		// Registered before any view exists so onNotifyProduct and showProductDialog can receive
		// events; onDestroy unregisters.
		EventBus.getDefault().register(this);
        setContentView(R.layout.sale_order_save);
        // initViews needs the inflated layout, and initBusiness must run before
        // loadDefaultPrintDevice and the warehouse query below, because it creates
        // saleAndStorageBusiness.
        initViews();
        initBusiness();
		// The reply lands in handle() as ACT_getDefaultPrintDeviceByUserId, where it also prints
		// the last order when this screen was reopened with PrintLastBusi.
		loadDefaultPrintDevice();
		// In multi-warehouse mode the warehouse list of the login branch is fetched; its reply
		// fills productArray, and an empty list leaves warehouseId empty with a fixed fallback
		// name.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ){
			try {
				saleAndStorageBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Warehouse permissions of the login user are refreshed each time the screen opens.
		UserLoginInfo.getInstances().queryUserWarehousePerm();
    }
	
	/**
	 * 初始化界面控件
	 */
	private void initViews(){
		// SaleType defaults to 1; value 2 changes the order-type word, and product type 51
		// overrides that word afterwards.
		if (getIntent().hasExtra("SaleType")) {
			saleType = getIntent().getIntExtra("SaleType",
					1);
		}
		if (saleType == 2) {
			orderTypeName = "线上";
		}
		if (getIntent().hasExtra("ClientRank")) {
			clientRank = getIntent().getStringExtra("ClientRank");
		}
		if (BusiUtil.getProductType() == 51) {
			orderTypeName = "门店";
		}
		try {
			// Only ClientName is read from SaleDetail here; the full detail is parsed in
			// initFormData through setFormData. A malformed extra is logged and ignored.
			if (getIntent().hasExtra("SaleDetail")) {
				JSONObject SaleDetail = new JSONObject(getIntent().getStringExtra("SaleDetail"));
				clientName = SaleDetail.getString("ClientName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/** 验证当前用户是否有添加单据权限，没有则关闭页面  */
		if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD)){
			AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		clientSpinner = (FormCanEditSaleSpinner)this.findViewById(R.id.clientId);
		// Product type 2 hides the client separator and both delivery sections; other types show
		// the timeout dialog when the login reports an expired deadline.
		if(2 == BusiUtil.getProductType()){
			clientSpinner.showLine(false);
    		findViewById(R.id.main_send_ll).setVisibility(View.GONE);
    		findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}else if(UserLoginInfo.getInstances().getIsDeadLine()){
			showTimeoutDialog();
		}
        
		accountView =  (DropDownView)this.findViewById(R.id.account);
		accountView.setOnClickListener(this);
		// clientAutoComplete is the text view inside clientSpinner; the focus, item-click and
		// input-type handling below act on it directly.
		clientAutoComplete = clientSpinner.getValueView();
		clientSpinner.setSaleContactSearch();
        saleUserView = (DropDownView)this.findViewById(R.id.saleUser);
        otherAmtEdit = (FormEditText)this.findViewById(R.id.otherAmt);
        
        TitleBarView titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
        titleBar.setBtnLeftOnClickListener(v -> onBackClick(v));
        
        LinearLayout code_btn = (LinearLayout)this.findViewById(R.id.code_btn);
        LinearLayout add_product= (LinearLayout)this.findViewById(R.id.add_product);
        
        FormEditText discountRate = (FormEditText)this.findViewById(R.id.discountRate);
        
        branchDropDown =(DropDownView)this.findViewById(R.id.branch);
        ((FormEditText)findViewById(R.id.BillNo)).setArrow();
        ((FormEditText)findViewById(R.id.BillNo)).initLabel(1.5f);
        // Tapping the bill-number row collapses the base-info block back to the show_base_data
        // entry; showBaseInfo does the opposite.
        this.findViewById(R.id.ll_bill_no).setOnClickListener(v -> onShowBaseDataClick(v));
		linkManView = ((TextView) findViewById(R.id.link_man));
		linkTelView = ((TextView) findViewById(R.id.link_tel));
		sendAddressView = ((TextView) findViewById(R.id.send_address));
		sendDateView = ((TextView) findViewById(R.id.send_date));
        
        findViewById(R.id.ll_saleRemark).setOnClickListener(this);
        //配送信息
        findViewById(R.id.main_send_ll).setOnClickListener(this);

        
        findViewById(R.id.discount_btn).setOnClickListener(this);
        
        findViewById(R.id.send_msg_btn).setOnClickListener(this);
        
        findViewById(R.id.remark_btn).setOnClickListener(this);

        findViewById(R.id.ll_sale_type).setOnClickListener(this);
        
        findViewById(R.id.ll_selected_product).setOnClickListener(this);
        
        // A long press on the remark row asks for confirmation and then removes the remark;
        // returning false leaves the event unconsumed.
        findViewById(R.id.ll_saleRemark).setOnLongClickListener(v -> onSaleRemarkLongClick(v));
        
		// branchId and branchName start as the login branch and later change through setBranch or
		// setFormData.
		branchId = UserLoginInfo.getInstances().getBranchId();
		branchName = UserLoginInfo.getInstances().getBranchName();
        // Product type 1 shows the branch selector, hides the account row and makes the client
        // field non-focusable; only admins or the system branch get a clickable selector with its
        // arrow.
        if(1 == BusiUtil.getProductType()){
        	findViewById(R.id.ll_account).setVisibility(View.GONE);
			branchDropDown.setVisibility(View.VISIBLE);
       		clientSpinner.showLine(true);
			branchDropDown.setText(branchId, branchName);
			clientSpinner.setIsSelectContact(true);
			clientSpinner.setBranchId(branchId);
			clientAutoComplete.setFocusable(false);
			clientAutoComplete.setFocusableInTouchMode(false);
			//机构模式下，只有管理员或系统机构可以修改收款机构
			if(UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch()){
				branchDropDown.setOnClickListener(this);
				branchDropDown.setArrawVisible(true);
			}else{
				branchDropDown.setOnClickListener(null);
				branchDropDown.setArrawVisible(false);
			}
        }else{			
			branchDropDown.setText(UserLoginInfo.getInstances().getBranchId(),UserLoginInfo.getInstances().getBranchName());
			branchDropDown.setVisibility(View.GONE);
			clientSpinner.showLine(false);
		}
        saleUserView.setOnClickListener(this);
        
        clientSpinner.setOnClickListener(this);
        
        // The finish button is the save entry point; see onFinishClick and
        // checkClientBeforeProceed.
        this.findViewById(R.id.finish_btn).setOnClickListener(v -> onFinishClick(v));
        
        code_btn.setOnClickListener(this);
        add_product.setOnClickListener(this);
        
        findViewById(R.id.show_base_data).setOnClickListener(this);
        
        findViewById(R.id.discount_type_img).setOnClickListener(this);
         
        // Watcher type 1 (other charges) only recomputes the payable amount; type 2 (the discount
        // field) validates the value and updates the shown totals before recomputing.
        otherAmtEdit.addTextChangedListener(createDiscountWatcher(1,otherAmtEdit));
        discountRate.addTextChangedListener(createDiscountWatcher(2,discountRate));
        clientAutoComplete.setOnItemClickListener((parent, v,position, id) -> onClientItemClick(parent, v,position, id));
        // This hint view is shown by onClientFocusChange on the first focus when the client list
        // is large; tapping it hides itself, restores text input and opens the keyboard on the
        // client field.
        findViewById(R.id.select_client_leader).setOnClickListener(new View.OnClickListener() {
			
            @Override
			@Instrumented
            public void onClick(View v) {
            	VdsAgent.onClick(this, v);
            	findViewById(R.id.select_client_leader).setVisibility(View.GONE);
            	clientAutoComplete.setInputType(InputType.TYPE_CLASS_TEXT);
            	clientAutoComplete.requestFocus();
            	clientAutoComplete.setFocusable(true);
            	clientAutoComplete.hasFocusable();
            	InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	inputManager.showSoftInput(clientAutoComplete, 0);
			}
		});
        
        clientAutoComplete.setOnFocusChangeListener((v,hasFocus) -> {onClientFocusChange(v,hasFocus);});
        
        // Keeps the spinner's related id and name in step with the typed text by looking the id up
        // by name in the loaded client list; clearing the text also clears the rank and every
        // contact and delivery field.
        clientSpinner.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Nothing happens until setClientList has loaded the client list into the spinner.
				if(clientSpinner.getDataArray()!=null  && clientSpinner.getDataArray().length()>0){
					String inputStr = s.toString();
					String relateId = clientSpinner.getClientIdByClientName(inputStr, clientBusiUserUtil);
					clientSpinner.setRelateId(relateId);
					clientSpinner.setRelateName(inputStr);
					if(StringUtil.isStringEmpty(s.toString())){
                    	clientRank = "";
                    	clientLink2 = "";
                        clientTel2 = "";
                        clientAddress = "";
            			clientLink = "";
            			clientTel = "";
            			receAddress = "";
                    }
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
    	
    	sendAddressView.setMinLines(3);
    	
        // Deposit field: every edit is checked against the amount payable shown in
        // sale_shouldPayAmt, and an entry above it is rolled back.
        final FormEditText orderAmtEdit = (FormEditText) findViewById(R.id.fet_order_amt);
        
        orderAmtEdit.addOnTextChangeListener(new TextWatcher() {
        	// Text before the current edit, captured in beforeTextChanged and used to roll back an
        	// over-limit deposit.
        	String editStr = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(StringUtil.isStringNotEmpty(s.toString())){
					double num = StringUtil.strToDouble(s.toString());
					
					FormEditText form = (FormEditText)SaleOrderAdd.this.findViewById(R.id.sale_shouldPayAmt);
					String text = form.getText(); 
					double  shouldPay = StringUtil.strToDouble(text);
					
					// A negative payable amount forbids any deposit, so the field is emptied.
					if(shouldPay < 0){
						AndroidUtil.showToastMessage(SaleOrderAdd.this,
								getResources().getString(R.string.deposit_can_not_edit),
								Toast.LENGTH_LONG);
						orderAmtEdit.setText("");
						return;
					}
					// Example: payable 100, previous text 15, typed 150; 15 is restored because it
					// does not exceed 100. If the previous text also exceeded the payable amount,
					// the payable amount itself is written instead.
					if(shouldPay < num){
						AndroidUtil.showToastMessage(SaleOrderAdd.this,
								getResources().getString(R.string.deposit_larger),
								Toast.LENGTH_LONG);
						if(StringUtil.strToDouble(editStr)<=shouldPay){
							orderAmtEdit.setText(editStr);
						}else{
							orderAmtEdit.setText(text);
						}
						// setText above re-enters this watcher, which then passes because the
						// restored value is within the limit; the cursor goes back to where the
						// edit started.
						orderAmtEdit.setInputSelection(start);
						return;
					}
				}
			}
					
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				editStr =s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        // Deposit and account rows are visible only for product types 0 and 51; saveService skips
        // the deposit limit when the deposit row is hidden.
        if(BusiUtil.getProductType() == 0 || BusiUtil.getProductType()==51){
        	orderAmtEdit.setVisibility(View.VISIBLE);
        	findViewById(R.id.account).setVisibility(View.VISIBLE);
        }
        // Focus is parked on an empty view so no input field opens the keyboard on entry.
        findViewById(R.id.et_empty).requestFocus();
        initPhotoView();
    }

	private void onBackClick(View v) {
		confirmExit(false);
	}

	private void onShowBaseDataClick(View v) {
		findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.GONE);
	}

	/**
	 * Returns false, so the long press is not consumed and other handlers still see it.
	 */
	private boolean onSaleRemarkLongClick(View v) {
		confirm("确定要关闭备注吗？", "确定", "取消", (d,i) -> clearSaleRemark(d,i), (d,i) -> dismissDialog3(d,i));
		return false;
	}

	/**
	 * Clearing hides the remark row, and refreshRemarkButton relabels the remark button to match
	 * what is still shown.
	 */
	private void clearSaleRemark(DialogInterface d, int i) {
		((TextView) this.findViewById(R.id.saleRemark)).setText("");
		findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);
		refreshRemarkButton();
	}

	private static void dismissDialog3(DialogInterface d, int i) {
		d.dismiss();
	}

	private void onFinishClick(View v) {
		// Product type 2 saves straight away with type 1; other types first validate the client by
		// name and the operator (checkClientBeforeProceed), which ends in saveByType(1).
		if(BusiUtil.getProductType() != 2){//订货商城无客户名称
			checkClientBeforeProceed(clientSpinner.getText(), 1);
		}else{
			saveByType(1);
		}
	}

	private void onClientItemClick(AdapterView parent, View v, int position, long id) {
		JSONObject obj = (JSONObject) parent.getItemAtPosition(position);
		try {
			// Suggestion entries flagged IsNew only put the typed name into the field; existing
			// clients fill contact details, delivery defaults and, outside product type 2, the
			// linked operator.
			if(obj.has("IsNew") && obj.getBoolean("IsNew")){
				clientSpinner.setText(obj.getString("ClientName"));
			}else{
				String clientName = obj.getString("ClientName");
				String clientId = obj.getString("ClientId");
				clientLink2 = BusiUtil.getValue(obj,"ClientLink");
                clientTel2 = BusiUtil.getValue(obj,"ClientTel");
                clientAddress = BusiUtil.getValue(obj,"ReceAddress");
                clientRank = BusiUtil.getValue(obj,"ClientRank");
                // fillSendInfo also sets the spinner's selected id, which the sale-type query
                // below reads.
                fillSendInfo(clientName, clientId, clientLink2, clientTel2, clientAddress);
				if(BusiUtil.getProductType()!=2){//订货商城无客户信息
					clientBusiUserUtil.setData(obj);
					refreshHandlerDisplay();					
				}
			}
			
			// With no rows yet, the client's most recent sale type is queried; its reply sets
			// isRetail and runs validateClientAndProceed, which ends in refreshSaleType.
			if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())) {
				try {
					saleAndStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//选中后回到客户，要隐藏键盘
			AndroidUtil.hideSoftInput(SaleOrderAdd.this, clientAutoComplete);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onClientFocusChange(View v, boolean hasFocus) {
		// On the first focus per contact while the client list is flagged as large, typing is
		// blocked and the hint view shown; the preference flag stops this from repeating, and the
		// method returns without the blur lookup.
		if(clientSpinner.getIsOver300Contacts()
				&& hasFocus
				&& BusiUtil.getSharedPreferencesValue(
						this,UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus",true)){
			clientAutoComplete.setInputType(InputType.TYPE_NULL);
			
			findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
			
			BusiUtil.setSharedPreferencesValue(this,
					UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus",
							false);
			return;
		}    				    				
		
		// On blur the typed name is looked up, so the client's linked operator can be applied
		// through onClientQueried.
		if(!hasFocus){
			String clientName = clientSpinner.getText();
			queryClientByName(clientName);
		}
	}

	/**
	 * 加载默认打印设备
	 */
	private void loadDefaultPrintDevice(){		
		try {			
			// The reply sets printIp and printDeviceName in handle(); a JSON failure while
			// building the request is only logged.
			saleAndStorageBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}



    /**
     * Set from the client-picker result; when true, fillSendInfo keeps delivery fields the user
     * has already filled instead of overwriting them.
     */
    private boolean isTemporaryClient;
    /**
     * Delivery date; submitSaleOrder reads it from the view again and sends it empty when
     * hasDeliveryInfo is false.
     */
    private String sendDate;
    private String stockCheckStr;
    private boolean isEditing;
    private String sobId;
    /**
     * Tax-inclusive amount of the most recently added new row, computed and used only inside
     * addProductToList.
     */
    private String afterTaxTotal;
    /**
     * Sum of row SaleAmt before the order discount, formatted for display by calculateMoney. The
     * discount watcher, getDiscountRate, getDiscountMoney, calculateDiscountAmt and calculate all
     * use it as the base amount.
     */
    private String originalAmount;
    /**
     * Id of the order's operator as set by code; saleUserView shows it, and saveService validates
     * the view's selected value.
     */
    private String clientBusiUserId;
    /**
     * True means the discount field holds a percentage, where 100 means no discount; false means
     * it holds a money amount off originalAmount, where 0.00 means none.
     */
    private boolean isDiscountByRate;
    /**
     * Retail when true, wholesale when false. It picks the price keys rows use and the SaleType
     * extra (0 retail, 1 wholesale) sent to scanners and pickers.
     */
    private boolean isRetail;
    /**
     * Set from the IsCheckSalePrice configuration reply; value 1 turns on the minimum-price checks
     * in validateProductInput and addProductToList.
     */
    private int priceCheckMode;// 售价检查方式
    /**
     * Product currently shown in the quantity dialog; it is cleared after each add so it cannot be
     * added twice.
     */
    private JSONObject currentProduct;// 连续扫码的商品
    private String saleId;
    /**
     * onRestart reads this flag to decide whether to refresh the rows; onActivityResult and the
     * account and operator pickers clear it, scanning sets it.
     */
    private boolean isPrintEnabled;
    private String imgPath;
    /**
     * Sum of row counts from calculateMoney, shown when no order discount applies.
     */
    private double totalProductCount;
    /**
     * JSON of the selected products passed to the picker and scan dialog, so they see what is
     * already on the order; rebuilt from listData after edits.
     */
    private String productIdText;

    private void initFormData() {
        // Runs from getSOBState when no save is in progress, so it always starts from an empty row
        // list.
        listData.clear();

        String saleUserName = UserLoginInfo.getInstances().getUserName();

        // Product type 2 shows the user name without the employee suffix.
        if (2 != BusiUtil.getProductType()) {
            saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
                    saleUserName + "（员工）");
        } else {
            saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
                    saleUserName);
        }

        // A SaleId extra opens an existing order: Type 1 edits it, Type 2 copies it into a new
        // order.
        if (getIntent().hasExtra("SaleId")) {
            saleId = getIntent().getStringExtra("SaleId");
        }

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);

        if (StringUtil.isStringNotEmpty(saleId)) {
            int billCopyType = getIntent().getIntExtra("Type", 1);
            if (billCopyType == 1) {
                editMode = 1;
                titleBarView.setTitle("编辑" + orderTypeName+ "订单");
                try {
                    // Editing keeps the bill's own number, which setFormData writes, so only the
                    // client list is fetched here.
                    saleAndStorageBusiness.queryCustomerList(
                            UserLoginInfo.getInstances().getBranchId(), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (billCopyType == 2) {
                editMode = 2;
                // Clearing saleId makes the save create a new order; the copy then gets a fresh
                // bill number from the query below.
                saleId = "";
                titleBarView.setTitle("复制新增" + orderTypeName + "订单");
                queryBillNoAndCustomerList();
            }
            if (getIntent().hasExtra("SaleDetail")) {
                String detail = getIntent().getStringExtra("SaleDetail");
                if (StringUtil.isStringNotEmpty(detail)) {
                    try {
                        setFormData(new JSONObject(detail));
                        // In multi-warehouse mode row warehouses are checked: non-admins against
                        // their own id, whose reply blanks rows they lack access to; admins
                        // against clientBusiUserId with isAdminSelected set, whose reply only
                        // adjusts the operator.
                        if (UserLoginInfo.getInstances()
                                .getIsOpenMultiWarehouse()) {
                            if (!UserLoginInfo.getInstances().getIsAdmin()) {
                                requestWarehousePerm(UserLoginInfo
                                        .getInstances().getUserId());
                            } else {
                                isAdminSelected = true;
                                requestWarehousePerm(clientBusiUserId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            titleBarView.setTitle("新增" + orderTypeName + "订单");
            selectedIds.add("保存并新增");
            try {
                // The branch defaults come back as ACT_querySystemAllDefault and are applied by
                // applyDefaultData.
                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances()
                        .getBranchId());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Preference key suffix: MD5 of user id plus account-set id. If hashing throws, the
            // plain concatenation remains the suffix.
            billStatus = UserLoginInfo.getInstances().getUserId()
                    + UserLoginInfo.getInstances().getSobId();
            try {
                billStatus = MD5.md5(billStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences share = getSharedPreferences(
                    APPConstants.SharedPreferences_URL, 0);
            // Restores the discount mode used at the last successful save; the field is reset to
            // the neutral value of that mode, 100 for a rate or 0.00 for an amount.
            if (share.contains(accountKey + billStatus)) {
                // 获取优惠类型
                isDiscountByRate = share.getBoolean(accountKey + billStatus,
                        true);
                ImageView discountImg = (ImageView) findViewById(R.id.discount_type_img);
                FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
                if (isDiscountByRate) {
                    discountImg.setImageResource(R.drawable.icon_discount_rate);
                    discountRate.setText("100");
                } else {
                    discountImg.setImageResource(R.drawable.icon_discount_amt);
                    discountRate.setText("0.00");
                }
            }

            ((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil
                    .getNowTimeStr());
            ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);
            ((TextView) findViewById(R.id.send_date)).setText(CommonUtil
                    .getNowDateStr());

            queryBillNoAndCustomerList();

            // 本地存储
            SharedPreferences sp = getSharedPreferences(
                    APPConstants.SharedPreferences_URL, 0);
            // The delivery switch is read under the same per-user suffix; without a stored value
            // hasDeliveryInfo keeps its default of false.
            if (sp.contains("IsOpenSendKey" + billStatus)) {
                hasDeliveryInfo = sp.getBoolean("IsOpenSendKey" + billStatus,
                        false);
            }
        }

        // A long press on the delivery block asks whether to drop delivery; confirming clears it
        // through onCancelSendConfirmed.
        findViewById(R.id.main_send_ll).setOnLongClickListener(view -> onMainSendLongClick(view));
    }

    private boolean onMainSendLongClick(View view) {
        confirm("确定要取消送货吗？", "确定", "取消",
                (dialogInterface, i) -> onCancelSendConfirmed(dialogInterface, i),
                (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        return false;
    }

    // 清空送货信息
    private void onCancelSendConfirmed(DialogInterface dialogInterface, int i) {
        // Clears both the stored delivery fields and their views; hasDeliveryInfo false makes
        // submitSaleOrder send all four delivery fields empty.
        findViewById(R.id.main_send_ll).setVisibility(View.GONE);
        findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);
        sendDate = "";
        clientLink = "";
        clientTel = "";
        receAddress = "";
        sendDateView.setText("");
        linkManView.setText("");
        linkTelView.setText("");
        sendAddressView.setText("");
        hasDeliveryInfo = false;
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private TextWatcher createDiscountWatcher(final int type,
                                              final FormEditText formEditText) {
        TextWatcher watcher = new TextWatcher() {
            // Last accepted discount text, handed to ProductUtils.validateAndAmendDiscountRate
            // along with the new text.
            String oldDiscountRate = "";
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                switch (type) {
                    case 1:
                        calculate();
                        break;

                    case 2:
                        FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
                        double rateValue = StringUtil
                                .strToDouble(discountRate.getText());
                        TextView saleAmt = (TextView) findViewById(R.id.saleAmt);
                        TextView total_product_count = (TextView) findViewById(R.id.total_product_count);
                        originalAmount = StringUtil.filterYJF(originalAmount);

                        if (isDiscountByRate) {
                            // A rate outside 0 to 100 is reset to 100; that setText fires this
                            // watcher again with a valid value, so returning here avoids a second
                            // update with the bad value.
                            if (rateValue > 100 || rateValue < 0) {
                                discountRate.setText("100");
                                return;
                            }

                            if (!ProductUtils.validateAndAmendDiscountRate(
                                    (EditText) discountRate
                                            .findViewById(R.id.txtValue),
                                    s.toString(), oldDiscountRate))
                                return;

                            // Example: originalAmount 200 at rate 90 shows 180.00 as the amount,
                            // while the count label shows 200.00 struck through; at exactly 100
                            // the label goes back to the item count without strike-through.
                            if (rateValue != 100) {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        StringUtil.doubleToString(rateValue
                                                * StringUtil.strToDouble(originalAmount)
                                                / 100), MoneyDecimalDigits));
                                total_product_count.setText(StringUtil
                                        .parseMoneyView(originalAmount,MoneyDecimalDigits));
                                total_product_count.getPaint().setFlags(
                                        Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        originalAmount,MoneyDecimalDigits));
                                total_product_count.setText("共" + totalProductCount
                                        + "件");
                                total_product_count.getPaint().setFlags(0);
                            }
                        } else {
                            // In amount mode the discount may neither exceed originalAmount nor be
                            // negative; otherwise it is reset to 0.00 with a toast.
                            if (rateValue > StringUtil
                                    .strToDouble(originalAmount) || rateValue < 0) {
                                discountRate.setText("0.00");
                                showToastMessage(getString(R.string.discount_too_larger));
                                return;
                            }

                            // Example: originalAmount 200 with 50 off shows 150.00, with 200.00
                            // struck through in the count label; a zero discount restores the item
                            // count.
                            if (rateValue != 0) {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        StringUtil.doubleToString(StringUtil
                                                .sub(StringUtil
                                                                .strToDouble(originalAmount),
                                                        rateValue)), MoneyDecimalDigits));
                                total_product_count.setText(StringUtil
                                        .parseMoneyView(originalAmount,MoneyDecimalDigits));
                                total_product_count.getPaint().setFlags(
                                        Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        originalAmount,MoneyDecimalDigits));
                                total_product_count.setText("共" + totalProductCount
                                        + "件");
                                total_product_count.getPaint().setFlags(0);
                            }
                        }
                        // Stored only after the value is accepted; then the payable amount and the
                        // discounted tax are recomputed.
                        oldDiscountRate = s.toString();
                        calculate();
                        calculateDiscountAmt();
                        break;

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int after,
                                          int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        return watcher;
    }

    private void fillSendInfo(String state, String selectId, String clientLink,
                              String clientTel, String receAddress) {

        // The first parameter carries the client name and the second its id; setText takes the id
        // first and the name second.
        clientSpinner.setText(selectId, state);
        TextView linkManView = (TextView) findViewById(R.id.link_man);
        TextView linkTelView = (TextView) findViewById(R.id.link_tel);
        TextView sendAddressView = (TextView) findViewById(R.id.send_address);
        // For a temporary client, delivery views already filled by the user are kept; otherwise
        // they are overwritten with the given client details.
        if (!isTemporaryClient ||
                (linkManView.getText().equals("") && linkTelView.getText()
                        .equals("") && sendAddressView.getText()
                        .equals(""))) {
            linkManView.setText(clientLink);
            linkTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
        }
    }

    private void initBusiness() {
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        SettingBusiness settingBusiness = new SettingBusiness(this);
        // The reply (SystemConfig.SysConfigValue) sets priceCheckMode.
        settingBusiness.querySysConfigValue("IsCheckSalePrice");
        // The tax-rate reply sets isOpenSaleTaxRate and defaultSaleTaxRate and then queries the
        // account-set state, whose reply fills the form, so rows loaded by setFormData already see
        // the tax settings.
        querySaleTaxRateIsOpenAndValue();
    }

    private void goToSaleList() {
        // 单据返回清空数据
        listData.clear();
        Intent intent = new Intent();
        intent.setAction(WiseActions.SaleList_Action);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result, so the next onRestart skips its refresh once and re-arms the
        // flag.
        isPrintEnabled = false;
        // Every result is offered to the image helper first; a chosen image comes back through
        // setSelectedLink, and the checks below still run.
        billImageUploadUtil.onActivityResult(requestCode, resultCode, data, (path, fileName) -> {
            setSelectedLink(path, fileName);
        });

        // 90 is the request code of the print screen started by handlePrintSettings; its return
        // closes this order screen.
        if (requestCode == 90) {
            finish();
        }
        // These results mean rows were changed elsewhere, so only the layout and totals are
        // refreshed.
        if (resultCode == 1002) {
            refreshLayout();
            return;
        }
        if (4 == requestCode && resultCode == 1) {
            refreshLayout();
            return;
        }
        if (requestCode == 1000 && resultCode == 1) {
            refreshLayout();
            return;
        }
        // Result 221 additionally rebuilds productIdText from listData so later pickers see the
        // current rows.
        if (resultCode == 221) {
            productIdText = SaleOrderTranslateUtil.translateToBeanList(listData);
            refreshLayout();
            return;
        }
        // Account picker result: the returned Id and Name become the settlement account.
        if (requestCode == 2 && requestCode == 2) {
            if (data != null) {
                accountId = data.getStringExtra("Id");
                accountView.setText(accountId,
                        data.getStringExtra("Name"));
            }
        }
        if (data != null) {
            // 12 is the request code of the scan screens (launchScan, onContinueScanClick); result
            // 20 carries one scanned product for the quantity dialog.
            if (requestCode == 12 && resultCode == 20) {
                onScanContinueResult(data);
                return;
            }
            // Result 21 carries products picked by serial number as a JSON array; loadProductList
            // turns each into a row.
            if (requestCode == 12 && resultCode == 21) {
                try {
                    String hasSelectedProductBySerialList = data.getStringExtra("HasSelectedProductBySerialList");
                    if (StringUtil.isStringNotEmpty(hasSelectedProductBySerialList))
                        loadProductList(new JSONArray(hasSelectedProductBySerialList));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return;
            }
            // 10 is the client picker. Result 2 with IsFromSearchButton refocuses the client field
            // after 100 ms; other results carrying RelateId fill the client.
            if (10 == requestCode) {
                isTemporaryClient = data.getBooleanExtra("IsTemporaryClient", false);
                if (resultCode == 2) {
                    if(data.getBooleanExtra("IsFromSearchButton",false)) {
                        clientSpinner.postDelayed(() -> {
                            focusClientInput();
                        }, 100);
                    }
                } else if (data.hasExtra("RelateId")) {
                    loadClientFromIntent(data);
                }
                // With no rows yet, the chosen client triggers the most-recent sale-type query, as
                // in onClientItemClick.
                if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId()))
                {
                    try {
                        saleAndStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return;
            }
            // 3 is the operator picker started by selectOperator.
            if (3 == requestCode) {
                loadEmployeeFromIntent(data);
                return;
            }

        }
    }

    private void setSelectedLink(String imgPath, String busiFileName) {
        this.imgPath = imgPath;
        this.busiFileName = busiFileName;
        initPhotoView();
    }

    private void focusClientInput() {
        //软键盘弹出
        clientSpinner.getValueView().requestFocus();
        Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getValueView().getText().toString().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
        // Text and selection are set again after the keyboard request so the cursor ends up at the
        // end of the client name.
        clientSpinner.setText(clientSpinner.getText());
        Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
    }

    private void onScanContinueResult(Intent data) {
        // Set so the following onRestart refreshes the rows.
        isPrintEnabled = true;
        String proInfo = data.getStringExtra("ProInfo");
        String posAmt = data.getStringExtra("BarCode");

        // The dialog is created once and reused for later scans; its button listeners are attached
        // again on each result, replacing the previous ones.
        if (continueScanDialog == null) {
            continueScanDialog = BusiContinueScanProductDialog
                    .createDialog(this,"SaleOrderAdd");
            continueScanDialog.initAllViews(priceCheckMode, false,false);
            continueScanDialog.hideStockView();
            continueScanDialog.setOrder(true);
        }

        if (StringUtil.isStringNotEmpty(proInfo)) {
            try {
                currentProduct = new JSONObject(proInfo);
                continueScanDialog.setAllText(currentProduct,
                        isRetail, posAmt, "",
                        clientRank, clientSpinner.getText());
                // Serial-managed products show the serial-number image; a JSON failure here is
                // only logged and the dialog still opens.
                if (1 == currentProduct.getInt("SNManage")) {
                    continueScanDialog.showProductSNImage();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Button continuteScanBtn = (Button) continueScanDialog
                .findViewById(R.id.btn_continue_scan);
        continuteScanBtn.setOnClickListener(view -> {
            onContinueScanClick(view);
        });
        Button doneBtn = (Button) continueScanDialog
                .findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(view -> {
            onDoneScanClick(view);
        });
        ImageView selectProductImg = (ImageView) continueScanDialog
                .findViewById(R.id.btn_select_unit);
        selectProductImg.setOnClickListener(view -> {
            selectNextUnit(view);
        });
        continueScanDialog.show();
    }

    /**
     * 继续连续扫码
     */
    private void onContinueScanClick(View v) {
        boolean isContinuous = true;
        // validateProductInput may return false because it opened the low-price confirmation; that
        // dialog's OK then adds the product and reopens the scanner itself.
        if (validateProductInput(isContinuous)) {
            addCurrentProduct();
            continueScanDialog.dismiss();
            // IsOpenIO chooses between the standard scan screen and the
            // NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION screen; both return under request code 12 with
            // the branch, client name and rank.
            if (IsOpenIO != 0) {
                Intent intent = new Intent(
                        WiseActions.Scan_Action);
                intent.putExtra("IsBusiContinuousScan", true);
                intent.putExtra("WarehouseId",
                        "");
                intent.putExtra("BillType", 3);
                intent.putExtra("SaleType", isRetail ? 0 : 1);
                intent.putExtra("ContactName",
                        clientSpinner.getText());
                intent.putExtra("BranchId",
                        branchDropDown.getSelectValue());
                intent.putExtra("ClientRank",
                        clientRank);
                startActivityForResult(intent, 12);
            } else {
                Intent intent = new Intent(
                        WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
                intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                intent.putExtra("IsBusiContinuousScan", true);
                intent.putExtra("IsNoWarehouseScan", true);
                intent.putExtra("isSaleType", isRetail);
                intent.putExtra("IsCheckSalePrice", priceCheckMode);
                intent.putExtra("WarehouseId", "");
                intent.putExtra("BillType", 3);
                intent.putExtra("SaleType", isRetail ? 0 : 1);
                intent.putExtra("BranchId",
                        branchDropDown.getSelectValue());
                intent.putExtra("ContactName",
                        clientSpinner.getText());
                intent.putExtra("ClientRank",
                        clientRank);
                startActivityForResult(intent, 12);
            }
        }
    }

    /**
     * 完成连续扫码
     */
    private void onDoneScanClick(View v) {
        boolean isContinuous = false;
        // Same checks as Continue, but the dialog just closes after the product is added.
        if (validateProductInput(isContinuous)) {
            addCurrentProduct();
            continueScanDialog.dismiss();
        }
    }


    


    
	private String tempValue;
	/**
	 * Holds the zero-price reminder so its button callbacks can dismiss it.
	 */
	private Dialog dialog;




    /**
     * Distinct ProductId and WarehouseId pairs built by buildProductWarehouseList; sent as the
     * stock query and later paired by position with its reply in buildCurStoreCountMap.
     */
    private JSONArray clientRankArray;


    /*
    连续扫码选后一个单位
     */
    private void selectNextUnit(View v) {
        //保存当前商品，切换下一个单位
        JSONArray array = continueScanDialog.getUnitList();
        // Next unit's object; the local strings below collect its fields for the dialog and for
        // currentProduct.
        JSONObject unit  = null;	//下一个unit信息
        String unitId = "";			//下一个unitId
        String unitName = "";		//下一个单位名称
        String tempUnitName = "";	//基本单位名称
        String isDecimal = "";
        String isMain = "";
        String unitRatio="";		//转换率
        String price = "",lsPrice = "",pfPrice="";
        String priceType = "";
        String barcode;

        // Finds the selected unit and moves to the next, wrapping from the last to the first.
        // Example: with units A, B and C and B selected, C is chosen; from C it returns to A.
        int index = -1;	//当前所选单位的索引
        //获取当前所选单位的索引，以及基本单位名称
        for (int i = 0; i < array.length(); i++) {
            try {
                if (
                        array.getJSONObject(i).has("IsMainUnit"))//基本单位的key
                {
                    // Remembers the name of the unit flagged IsMainUnit 1, which setSelectUnit
                    // receives as the base unit name.
                    if (array.getJSONObject(i).getString("IsMainUnit").equals("1"))
                        tempUnitName = array.getJSONObject(i).getString("UnitName");
                }
                if (continueScanDialog.getUnitId().toLowerCase().equals(array.getJSONObject(i).get("UnitId").toString().toLowerCase())) {
                    index = i;
                    JSONObject nextUnit = new JSONObject();
                    if (index < array.length() - 1) {
                        nextUnit = array.getJSONObject(index + 1);
                    } else if (index == array.length() - 1) {
                        nextUnit = array.getJSONObject(0);
                    } else {
                        nextUnit = array.getJSONObject(index - 1);
                    }
                    unit = nextUnit;
                    unitId = BusiUtil.getValue(unit, "UnitId");
                    unitName = BusiUtil.getValue(unit, "UnitName");
                    isDecimal = BusiUtil.getValue(unit, "IsDecimal");
                    isMain = "";
                    lsPrice = "";
                    pfPrice = "";
                    priceType = "";
                    //零售客户或有客户等级时取零售单价，否则取批发单价
                    if (isRetail || (!clientRank.equals("0") && StringUtil.isStringNotEmpty(clientRank))) {
                        // Retail or a nonzero client rank reads SalePrice, typed 99 with a rank
                        // and 1 without; wholesale reads NormalPFPrice as type 2. Each is read
                        // only with the matching price permission, otherwise price stays empty.
                        if (unit.has("SalePrice") && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                            price = unit.getString("SalePrice");
                            priceType = StringUtil.isStringNotEmpty(clientRank) && !clientRank.equals("0") ? "99" : "1";
                        }

                    } else {
                        if (unit.has("NormalPFPrice") && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                            price = unit.getString("NormalPFPrice");
                            priceType = "2";
                        }
                    }

                    if (unit.has("IsMainUnit"))//基本单位标识
                        isMain = unit.getString("IsMainUnit");

                    // A special price overrides everything (type 7) and is also copied into
                    // currentProduct; otherwise a near price wins (type 3).
                    if (unit.has("SpecialPrice") && StringUtil.isStringNotEmpty(unit.getString("SpecialPrice"))) {
                        price = unit.getString("SpecialPrice");
                        currentProduct.put("SpecialPrice", price);
                        priceType = "7";
                    } else if (unit.has("NearPrice") && StringUtil.isStringNotEmpty(unit.getString("NearPrice"))) {
                        price = unit.getString("NearPrice");
                        priceType = "3";
                    }

                    if (unit.has("LSPrice")&&BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                        lsPrice = unit.getString("LSPrice");

                    if (unit.has("NormalPFPrice")&&BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
                        pfPrice = unit.getString("NormalPFPrice");

                    // The main unit always has ratio 1; other units read their UnitRatio.
                    unitRatio = "1";
                    if (!"1".equals(isMain))
                        unitRatio = unit.getString("UnitRatio");
                    barcode = BusiUtil.getValue(unit, "BarCode");
                    continueScanDialog.setSelectUnit(unitId, isMain, isDecimal, unitRatio, unitName, tempUnitName);
                    continueScanDialog.setPrice(price);
                    continueScanDialog.setPriceType(priceType);
                    continueScanDialog.setbarcode(barcode);
                    currentProduct.put("LowerPrice", BusiUtil.getValue(unit, "LowerPrice"));
                    //保存切换后的单位信息
                    try {
                        // Non-main units are stored under the cur* keys, which addProductToList
                        // reads when IsMain is 0; the main unit overwrites the base UnitName and
                        // UnitRatio.
                        if (!"1".equals(isMain)) {
                            currentProduct.put("curUnitName", unitName);
                            currentProduct.put("curUnitId", unitId);
                            currentProduct.put("IsDecimal", isDecimal);
                            currentProduct.put("curUnitRatio", unitRatio);
                            currentProduct.put("IsMain", isMain);
                            currentProduct.put("UnitId", unitId);
                        } else {
                            currentProduct.put("UnitName", unitName);
                            currentProduct.put("UnitId", unitId);
                            currentProduct.put("IsDecimal", isDecimal);
                            currentProduct.put("UnitRatio", unitRatio);
                            currentProduct.put("IsMain", isMain);
                        }
                        currentProduct.put("NormalPFPrice", pfPrice);
                        currentProduct.put("LSPrice", lsPrice);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    填充客户信息
     */
    private void loadClientFromIntent(Intent data) {
        // Toggling focusability off and on drops the client field's focus before it is refilled.
        clientAutoComplete.setFocusable(false);
        clientAutoComplete.setFocusableInTouchMode(false);
        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);

        String relateId = BusiUtil.getValueFromIntent(data,
                "RelateId");
        String relateName = BusiUtil.getValueFromIntent(data,
                "RelateName");
        clientLink = BusiUtil.getValueFromIntent(data,
                "ClientLink");
        clientTel = BusiUtil.getValueFromIntent(data,
                "ClientTel");
        receAddress = BusiUtil.getValueFromIntent(data,
                "ReceAddress");

        // Outside product type 2 the picker's data also carries the client's linked operator,
        // which refreshHandlerDisplay applies when one is present.
        if(BusiUtil.getProductType()!=2){
            clientBusiUserUtil.setData(data);
            if(clientBusiUserUtil.hasUser()){
                refreshHandlerDisplay();
            }
        }

        if(data.hasExtra("ClientRank"))
            clientRank = data.getStringExtra("ClientRank");
        fillSendInfo(relateName, relateId, clientLink, clientTel,
                receAddress);

        // Coming from the search button, the client field is focused after a 100 ms delay.
        if(data.getBooleanExtra("IsFromSearchButton",false)==true){
            clientSpinner.postDelayed(this::focusProductInput, 100);

        }
    }

    /**
     * 聚焦到客户输入框并弹出软键盘
     */
    private void focusProductInput(){
        clientSpinner.getValueView().requestFocus();
        Editable etext = clientSpinner.getValueView().getText();
        Selection.setSelection(etext, clientSpinner.getText().length());
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
    }

    /*
    填充经手人信息
     */
    private void loadEmployeeFromIntent(Intent data) {
        String clientBusiUserId = BusiUtil.getValueFromIntent(data, "Id");
        this.clientBusiUserId = clientBusiUserId;
        // IsEmployee defaults to true; the name suffix follows the same employee or shopping-guide
        // rule as refreshHandlerDisplay and is left off for product type 2.
        isEmployee = data.getBooleanExtra("IsEmployee", true);
        String busiUserName = BusiUtil.getValueFromIntent(data, "Name");//联系人名称
        if(2 != BusiUtil.getProductType()){
            if (isEmployee) {
                busiUserName += "（员工）";
            } else {
                busiUserName += "（导购员）";
            }
        }

        saleUserView.setText(clientBusiUserId, busiUserName);
    }

    /**
     * One-argument overload used on client blur; the two-argument overload further down continues
     * a user action after the lookup.
     */
    private void queryClientByName(String clientName){
        clientBusiUserUtil.queryClientInfoByName(clientName,data->{
            onClientQueried(data);
        });
    }
    private void onClientQueried(JSONObject data) throws JSONException {
        JSONObject ClientData = data.getJSONObject("Data");
        // An unknown client resets the linked data and reapplies the default operator.
        if(!ClientData.getBoolean("ClientIsExist")){
            clientBusiUserUtil.reset();
            refreshHandlerDisplay();
            return;
        }
        clientBusiUserUtil.setData(data.getJSONObject("Data"));
        // A known client without a linked user is handled like an unknown one for operator
        // purposes.
        if(!clientBusiUserUtil.hasUser()){
            clientBusiUserUtil.reset();
        }
        refreshHandlerDisplay();
        //判断客户经手人在所选仓库有无权限
        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()&&clientBusiUserUtil.hasUser()&&!clientBusiUserUtil.isNowUser()&&listData.size()>0) {
            AsyncRequestUtil.getInstance(this).request(isHasPermData -> {
                onWarehousePermChecked(isHasPermData);
            }, buildWarehousePermJson(clientBusiUserUtil.getClientBusiUserId()), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
        }
    }

    private void onWarehousePermChecked(JSONObject isHasPermData) throws JSONException {
        if(!isHasPermData.getBoolean("Data")){
            showToastMessage(getString(R.string.relate_busi_user_tip));
            clientBusiUserId="";
            saleUserView.setText(clientBusiUserId, "");
        }
    }

    private void refreshHandlerDisplay(){
        //若是跨网点则清除关联的业务员
        if(clientBusiUserUtil.hasUser()&&!clientBusiUserUtil.getClientBranchId().toLowerCase().equals(branchDropDown.getSelectValue().toLowerCase())){
            clientBusiUserId = "";
            saleUserView.setText("", "");
        }else if(clientBusiUserUtil.isUserLock()||clientBusiUserUtil.isUserDel()){
            //若档案关联的业务员已删除或者锁定则不关联
            clientBusiUserUtil.setClientBusiUserId("");
        }

        //联系人名称
        if(StringUtil.isStringNotEmpty(clientBusiUserUtil.getClientBusiUserId())) {
            // Priority: the linked operator, labelled employee unless its type is 1; else empty
            // when the order's branch is not the login branch; else the current user as employee.
            clientBusiUserId = clientBusiUserUtil.getClientBusiUserId();
            isEmployee = ! clientBusiUserUtil.getClientBusiUserType().equals("1");
            String userName = clientBusiUserUtil.getClientBusiUserName();
            if (isEmployee)
            {
                userName += "（员工）";
            }
            else
            {
                userName += "（导购员）";
            }
            saleUserView.setText(clientBusiUserId, userName);
        }else if(!UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(branchId.toLowerCase())){
            clientBusiUserId="";
            saleUserView.setText("", "");
        }else {
            clientBusiUserId = UserLoginInfo.getInstances().getUserId();
            String owner = UserLoginInfo.getInstances().getUserName() + "（员工）";
            isEmployee = true;
            saleUserView.setText(clientBusiUserId, owner);
        }
    }

    private boolean validateProductInput(boolean isContinue){
        try {
            JSONArray jsa = new JSONArray();

            // Price, count and total must all be filled and pass Validator; its error message is
            // shown as an alert on failure.
            jsa.put(new JSONObject().put(Validator.Param_Tip, "单价").
                    put(Validator.Param_MustInput,true).
                    put(Validator.Param_Value,this.continueScanDialog.getPrice()).put(Validator.Param_Type, 4));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "数量").
                    put(Validator.Param_MustInput,true).
                    put(Validator.Param_Value, this.continueScanDialog.getCount()).put(Validator.Param_Type, 16));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "总价").
                    put(Validator.Param_MustInput,true).
                    put(Validator.Param_Value, this.continueScanDialog.getTotalAmt()).put(Validator.Param_Type, 4));

            JSONObject data = Validator.validatorData(jsa);
            if(!data.getBoolean(Validator.Param_CanExecute))
            {
                alert(data.getString(Validator.Param_ErrorMsg));
                return false;
            }
            //判断商品是否可以使用小数单位
            String isDecimal = BusiUtil.getValue(currentProduct,"IsDecimal");
            String unitName = BusiUtil.getValue(currentProduct,"UnitName");
            // Example: with IsDecimal 0, a count of 1.5 is rejected with an alert naming the unit.
            if("0".equals(isDecimal)&&!CommonUtil.checkInt(this.continueScanDialog.getCount()))
            {
                alert("单位为 "+unitName+" 时，商品数量不能为小数。");
                return false;
            }

            String lowerPrice = BusiUtil.getValue(currentProduct,"LowerPrice");
            // With priceCheckMode 1, a price below LowerPrice asks for confirmation and returns
            // false to stop the caller; the confirmation's OK adds the product itself through
            // onLowPriceConfirmed.
            if (priceCheckMode == 1) {
                double dMinPrice        = StringUtil.strToDouble(lowerPrice);
                double dSalePrice       = StringUtil.strToDouble(this.continueScanDialog.getPrice());

                if (dSalePrice < dMinPrice) {
                    confirm(getResources().getString(R.string.sale_price_too_low), "确定", "取消",
                            (di, which) -> onLowPriceConfirmed(isContinue, di, which),
                            (di, which) -> onLowPriceCancelled(di, which));
                    return false;
                }
            }
        }catch (JSONException e){
            // A JSON failure while building the rules is logged and the product is let through.
            e.printStackTrace();
        }

        return true;
    }

    /*
    确认低于最低售价时，录入当前商品，需要时继续扫码
     */
    private void onLowPriceConfirmed(boolean isContinue, DialogInterface di, int which) {
        addCurrentProduct();
        continueScanDialog.dismiss();
        // isContinue records which button started validation, so only Continue reopens the scanner
        // after the confirmation.
        if(isContinue){
            Intent intent = new Intent(WiseActions.Scan_Action);
            intent.putExtra("IsBusiContinuousScan",true);
            intent.putExtra("WarehouseId","");
            intent.putExtra("BillType",3);
            intent.putExtra("SaleType",isRetail ? 0 : 1);
            intent.putExtra("ContactName",clientSpinner.getText());
            startActivityForResult(intent, 12);
        }
    }

    /*
    取消时重新聚焦到单价输入框
     */
    private void onLowPriceCancelled(DialogInterface di, int which) {
        // Cancelling returns focus to the price field so the user can correct it.
        continueScanDialog.findViewById(R.id.price).requestFocusFromTouch();
        continueScanDialog.findViewById(R.id.price).requestFocus();
    }

    /*
    将当前信息录入listData
     */
    private void addCurrentProduct(){
        // currentProduct is consumed once; a second call before the next scan does nothing.
        if(currentProduct!=null){
            String price = continueScanDialog.getPrice();
            double count = StringUtil.strToDouble(continueScanDialog.getCount());			//数量
            double totalPrice = StringUtil.strToDouble(continueScanDialog.getTotalAmt());// 总金额
            String priceType = continueScanDialog.getPriceType();
            //加入listData
            addProductToList(currentProduct, count, price, totalPrice,  priceType);

            // Recomputes totals and visibility for the added row.
            refreshLayout();

            currentProduct=null;
        }
    }

    /**
     * 加载扫码列表
     * @param data
     * @throws JSONException
     */
    private void loadProductList(JSONArray data) throws JSONException{
        int size = data.length();
        for(int i=0;i<size;i++){
            currentProduct = data.getJSONObject(i);
            // Each serial number counts as one item. Price falls back to "0" when the product has
            // no SalePrice (retail) or PFPrice (wholesale) key. The total passed is the unit price
            // times the count.
            int count = currentProduct.getJSONArray("SNList").length();
            String price = "0";

            if(currentProduct.has(isRetail ? "SalePrice":"PFPrice"))
                price = currentProduct.getString(isRetail ? "SalePrice":"PFPrice");

            addProductToList(currentProduct,count,price,StringUtil.mul(count, StringUtil.strToDouble(price).doubleValue()),"");
            // The layout and totals are recomputed once per product in the array.
            refreshLayout();

            currentProduct = null;
        }

    }

    /**
     * 查询单号及客户列表
     */
    public void queryBillNoAndCustomerList() {
        try {
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            // Requests the next bill number with type code 25; setSaleNo shows the reply.
            saleAndStorageBusiness.queryBillNoByType("25",contactId, sobId);
            saleAndStorageBusiness.queryCustomerList(branchId, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置销售单号
     *
     * @param businessData
     * @throws JSONException
     */
    public void setSaleNo(BusinessData businessData) throws JSONException {
        org.json.JSONObject dataSet = businessData.getData();
        org.json.JSONObject pData = dataSet.getJSONObject(BusinessData.PARAM_DATA);
        String saleNo = pData.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        TextView billNoText = (TextView) findViewById(R.id.billNo_txt);
        // The number is written to both the collapsed label and the editable bill-number field.
        billNoText.setText(saleNo);
        FormEditText saleNo_edit = (FormEditText) findViewById(R.id.BillNo);
        saleNo_edit.setText(saleNo);
    }

    /**
     * 设置客户列表
     *
     * @param businessData
     * @throws JSONException
     */
    public void setClientList(BusinessData businessData) throws JSONException {
        org.json.JSONObject dataSet = businessData.getData();
        JSONArray array = dataSet.getJSONArray(BusinessData.PARAM_DATA);
        // The loaded list lets the client text watcher map typed names to ids.
        clientSpinner.setDataArray(array);
    }


    /*
    * 返回方法
    * */
    public void goBack() {
        // Clears the shared rows before closing so no other screen sees them.
        listData.clear();
        finish();
    }

    public void backReload() {
        // By default (preference unset) the finished screen replaces this one for the saved order.
        // With the preference set the form stays open: rows are cleared, editMode becomes 3 after
        // a save started with isDeadlineWarned or 0 otherwise, and print settings are fetched.
        if (!BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleOrderActivity", false)) {
            Intent intent = new Intent();
            intent.setClass(this, CommonFinishedActivity.class);
            intent.putExtra("SaleId", this.saleId);
            intent.putExtra("BusiType", 2);
            intent.putExtra("SaleType", this.saleType);
            intent.putExtra("SaleNo", ((FormEditText) findViewById(R.id.BillNo)).getText());
            startActivity(intent);
            finish();
        } else {
            setResult(1);
            listData.clear();
            if (this.isDeadlineWarned) {
                this.editMode = 3;
            } else {
                this.editMode = 0;
            }
            try {
                // Setting type 9 is fetched; the reply goes to handlePrintSettings, which decides
                // whether to print the saved order.
                this.saleAndStorageBusiness.getSettingByUserIdAndType("9");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveService() {
        try {
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
            String saleDate = ((DropDownView) findViewById(R.id.saleDate)).getText();

            // An empty order is refused unless allowEmptyOrder is set.
            if (listData.size() == 0 && !this.allowEmptyOrder) {
                alert("请选择商品");
                return;
            }
            double orderAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fet_order_amt)).getText().toString());
            double shouldPayAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.sale_shouldPayAmt)).getText());
            JSONArray jsa = new JSONArray();
            jsa.put(new JSONObject().put(Validator.Param_Tip, "单号").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) billNo).put(Validator.Param_FieldType, Integer.valueOf(4)));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "客户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) this.clientSpinner.getText()));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "其他费用").put(Validator.Param_MustInput, false).put(Validator.Param_Value, (Object) this.otherAmtEdit.getText()).put(Validator.Param_Type, Integer.valueOf(10)));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "业务时间").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) saleDate).put(Validator.Param_FieldType, Integer.valueOf(2)));
            // The settlement account is required only when a deposit above zero is entered.
            if (orderAmt > 0.0) {
                jsa.put(new JSONObject().put(Validator.Param_Tip, "结算账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) this.accountId).put(Validator.Param_FieldType, Integer.valueOf(2)));
            }
            jsa.put(new JSONObject().put(Validator.Param_Tip, "经手人").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) this.saleUserView.getSelectValue()).put(Validator.Param_FieldType, Integer.valueOf(2)));
            String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            // The discount field is validated as a rate or as money depending on isDiscountByRate.
            if (this.isDiscountByRate) {
                jsa.put(new JSONObject().put(Validator.Param_Tip, "整单折扣").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) discountRate).put(Validator.Param_Type, Integer.valueOf(15)));
            } else {
                jsa.put(new JSONObject().put(Validator.Param_Tip, "整单折扣").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) discountRate).put(Validator.Param_Type, Integer.valueOf(4)));
            }
            JSONObject data = Validator.validatorData(jsa);
            if (data.getBoolean(Validator.Param_CanExecute)) {
                // getVisibility() != 0 means not View.VISIBLE, so with the deposit row hidden the
                // limit is not enforced. Example: payable 100 with deposit 120 shows the
                // deposit_larger alert.
                if (shouldPayAmt >= orderAmt || findViewById(R.id.fet_order_amt).getVisibility() != 0) {
                    // Rows whose SaleAmt is 0 ask once more unless the user turned this reminder
                    // off; confirming continues with querySOBState.
                    if (hasZeroPriceProduct() && shouldShowZeroTip()) {
                        this.dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", "下次不再提醒", "取消", "确定", false,
                                this::onZeroTipCancel, this::onZeroTipConfirm, this::onZeroTipToggle);

                        Dialog zeroTipDialog = this.dialog;
                        zeroTipDialog.show();
                        if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                            VdsAgent.showDialog((Dialog) zeroTipDialog);
                        }
                        return;
                    }
                    // The state reply (getSOBState) continues the save because saveByType set
                    // isSubmitting.
                    querySOBState();
                    return;
                }
                alert(getResources().getString(R.string.deposit_larger));
                return;
            }
            alert(data.getString(Validator.Param_ErrorMsg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onZeroTipCancel(View view) {
        dialog.dismiss();
    }

    private void onZeroTipConfirm(View view) {
        dialog.dismiss();
        querySOBState();
    }

    /*
    切换“下次不再提醒”
     */
    private void onZeroTipToggle(View view) {
        // Each tap flips the stored flag, so ticking the option twice restores the reminder.
        BusiUtil.setSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", !shouldShowZeroTip());
    }

    private boolean shouldShowZeroTip() {
        // Defaults to true, so the reminder shows until turned off; the key uses the lower-cased
        // user id.
        return BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", true);
    }

    private boolean hasZeroPriceProduct() {
        for (Map map : listData) {
            // A row counts as zero-priced when its SaleAmt parses to 0; every row must carry
            // SaleAmt.
            if (StringUtil.strToDouble(map.get("SaleAmt").toString()).doubleValue() == 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * State 2 means the account set cannot be edited, and the activity finishes after the alert. A
     * sale being saved is submitted directly when negative stock is allowed or multi-warehouse is
     * off. Otherwise stock is queried first. Any other case reinitialises the form.
     */
    public void getSOBState(BusinessData businessData) throws JSONException {
        state = businessData.getData().getInt(BusinessData.PARAM_DATA);
        if (state != 2) {
            if (this.isSubmitting) {
                if (UserLoginInfo.getInstances().getIsAllowNegativeInventory() || !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                    submitSaleOrder();
                    return;
                }
                // Stock is checked per product and warehouse; the reply is handled by checkStock.
                buildProductWarehouseList();
                this.saleAndStorageBusiness.queryProductListStock(this.clientRankArray);
                return;
            }
            initFormData();
            return;
        }
        alert(getResources().getString(R.string.sob_can_not_edit), (di, which) -> onSobLockedConfirmed(di, which));
    }

    private void onSobLockedConfirmed(DialogInterface di, int which) {
        finish();
    }


 	private String presetKey;
 	private String presetValue;
 	private String clientId;
 	private JSONObject currentSaleJson;
 	private JSONObject detailJson;
 	private String payTypeId;
 	private String printIp;
 	/**
 	 * Path of the bill's attached file, read from BusiFilePath in setFormData and sent with the
 	 * save.
 	 */
 	private String billNoText;
 	/**
 	 * Value chosen in the send dialog's sync option; submitSaleOrder sends it, treating 0 as
 	 * empty.
 	 */
 	private String clientCreditLimit;
 	private JSONArray productArray;//仓库下拉列表
 	private String printHeader;
 	private String printBottomTitle;
 	private String printTemplateType;//打印模板类型

 	private void buildProductWarehouseList() {
		// Maps each product id to the set of warehouses it ships from; the sets drop duplicates
		// when several rows share a product and warehouse.
		Map<String,Set<String>> mapSet = new HashMap<String,Set<String>>();
		for(Map<String,Object> map : listData) {
			// Rows without a warehouse are left out of the stock check.
			if(!StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "WarehouseId")))
				continue;
			// Package rows are expanded into their component product ids from PackageDetail, each
			// under the package row's warehouse; a malformed PackageDetail is logged and skipped.
			if(map.containsKey("PTId")&&map.containsKey("PackageDetail")) {
				try {
					JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
					for(int i=0;i<packageDetail.length();i++){
						final JSONObject detail = packageDetail.getJSONObject(i);
						String itemKey = detail.getString("ProductId");
						if(mapSet.containsKey(itemKey)) {
							Set<String> set = mapSet.get(itemKey);
							set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
						}
						else{
							Set<String> set = new HashSet<String>();
							set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
							mapSet.put(itemKey, set);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				String itemKey = map.get("ProductId").toString();
				if(mapSet.containsKey(itemKey)) {
					Set<String> set = mapSet.get(itemKey);
					set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
				}
				else{
					Set<String> set = new HashSet<String>();
					set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
					mapSet.put(itemKey, set);
				}
			}
		}
			
		// Flattened to one object per pair; for example product P in warehouses W1 and W2 gives
		// two entries.
		clientRankArray = new JSONArray();
		for(String key : mapSet.keySet()) {
			for(String warehouseId : mapSet.get(key)) {
                JSONObject obj = new JSONObject();
                try {
					obj.put("ProductId", key);
					obj.put("WarehouseId", warehouseId);
					clientRankArray.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void submitSaleOrder() {
		String billID = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
		String name = clientSpinner.getText();
		String date = ((DropDownView)findViewById(R.id.saleDate)).getText();
		String amount = originalAmount;
		String discountRate = getDiscountRate();
		String totalAmount = getActualAmount();
		String discountAmount = getDiscountMoney();
		String remark = ((TextView)findViewById(R.id.saleRemark)).getText().toString();
		String saleUserId = saleUserView.getSelectValue();
		String shouldAmt = ((FormEditText)findViewById(R.id.sale_shouldPayAmt)).getText();
		String otherAmt = otherAmtEdit.getText();
		String packageMoney = ((FormEditText)findViewById(R.id.fet_order_amt)).getText();
		String commissionAmount = StringUtil.filterYJF(((TextView)findViewById(R.id.fet_fraction_amt)).getText().toString());
		String rateAmt = "0";
		// The tax amount is sent only when sale tax is on; otherwise 0 is sent.
		if(isOpenSaleTaxRate == 1) {//开启了销售的税率
			rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
		}
			
		// An empty discount rate is sent as 100.
		if(discountRate.equals(""))
			discountRate = "100";
		
		double commission = 0.0d;

		// A 0 from the send dialog is sent as empty.
		if("0".equals(clientCreditLimit))
			clientCreditLimit = "";
		
		sendDate = ((TextView)findViewById(R.id.send_date)).getText().toString();

		// Without delivery info all four delivery fields are sent empty, even if the views still
		// show earlier values.
		if(!hasDeliveryInfo) {
			sendDate = "";
			clientLink = "";
			clientTel = "";
			receAddress = "";
		}

		//校验是否重复提交，如果重复提交，则不提交后台
		if(allowEmptyOrder || isNewClient) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), 1);
            return;
        }
		// Marked in flight before the request; both save reply branches in handle() reset it.
		allowEmptyOrder = true;
		// Runs after the guard because it rewrites each row's SalePrice; restoreSalePrices undoes
		// that if the save fails.
		commission = computeTotalAmount(totalAmount);
        
		SaleOrderBusiness saleOrderBus = new SaleOrderBusiness(SaleOrderAdd.this);
		try {
			// Both calls take identical arguments; only the business method differs by the
			// multi-warehouse setting.
			if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				saleOrderBus.saveSaleOrderForMultiWarehouse(branchId, saleId,payTypeId,rateAmt,isOpenSaleTaxRate + "", billID, name.trim(), date, 
						amount, discountRate, discountAmount, remark, 
						saleUserId, isRetail, isDiscountByRate, totalAmount, otherAmt, shouldAmt, listData,
						sendDate,clientCreditLimit,clientLink,clientTel,receAddress,packageMoney,accountId,saleType,commissionAmount,billNoText,busiFileName,commission);
			} else {
				saleOrderBus.saveSaleOrder(branchId, saleId,payTypeId,rateAmt,isOpenSaleTaxRate + "", billID, name.trim(), date, 
						amount, discountRate, discountAmount, remark, 
						saleUserId, isRetail, isDiscountByRate, totalAmount, otherAmt, shouldAmt, listData,
						sendDate,clientCreditLimit,clientLink,clientTel,receAddress,packageMoney,accountId,saleType,commissionAmount,billNoText,busiFileName,commission);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private double computeTotalAmount(String amount) {
		double commission = 0.0d;
		for(Map<String,Object> map : listData) {
			// With line discounts on, the entered price moves to DiscountPrice and SalePrice
			// becomes SalePrice / (DiscountRate / 100), or 0 at rate 0. Example: price 90 at rate
			// 90 becomes 100, and with count 2 adds 20 to the result.
			if(isDiscountDetailOpen) {
				map.put("DiscountPrice", map.get("SalePrice"));
				
				double salePrice = BusiUtil.getValueFromMap(map, "SalePrice", 0.0d);
				double discountRate = BusiUtil.getValueFromMap(map, "DiscountRate", 100.0d);
				if(discountRate==0.0d)
					map.put("SalePrice", DoubleUtil.getPriceStr(0.0d, UserLoginInfo.getInstances().getPriceDecimalDigits()));
				else
					map.put("SalePrice", DoubleUtil.getPriceStr(DoubleUtil.div(salePrice, DoubleUtil.div(discountRate, 100.0d)), UserLoginInfo.getInstances().getPriceDecimalDigits()));
				
				commission += DoubleUtil.mul(Double.toString(DoubleUtil.sub(map.get("SalePrice").toString(), map.get("DiscountPrice").toString())),map.get("SaleCount").toString());
			} else { 
				// Otherwise the discount keys are removed so the save does not send them.
				map.remove("DiscountPrice");
				map.remove("DiscountRate");
			}
		}
		
		// The summed price differences are added to the passed amount and returned.
		commission = DoubleUtil.add(Double.toString(commission), amount);
		
		return commission;
	}

	/**
	 * Puts back the entered price kept in DiscountPrice, undoing computeTotalAmount.
	 */
	private void restoreSalePrices() {
		// Nothing was rewritten when line discounts are off, so there is nothing to restore.
		if(!isDiscountDetailOpen)
			return;
		for(Map<String,Object> map : listData) {
			if(map.containsKey("DiscountPrice"))
				map.put("SalePrice", map.get("DiscountPrice"));
		}
	}

	private String getDiscountRate() {
		String discountRate = "";
		String amount = originalAmount;
		// Rate mode returns the field text without %, 100 when empty. Amount mode turns money into
		// a rate: originalAmount 200 with 50 off gives (200 - 50) / 200 * 100 = 75; a zero total
		// gives 100 and an empty field gives empty.
		if(isDiscountByRate) {
			discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(discountRate.contains("%"))
				discountRate = discountRate.replace("%", "");

			if(StringUtil.isStringEmpty(discountRate))
				discountRate = "100";
		} else {
			String discountMoney = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountMoney)) {
				double amount_double = StringUtil.strToDouble(amount);
				double discountMoney_double = StringUtil.strToDouble(discountMoney);
				if(amount_double != 0D)
					discountRate = StringUtil.doubleToString4((amount_double - discountMoney_double) / amount_double * 100);
				else
					discountRate = "100";
			}
				
		}
		return discountRate;
	}
	
	private String getActualAmount() {
		String actualAmount = "";
		String amount = StringUtil.filterYJF(((TextView)findViewById(R.id.saleAmt)).getText().toString());
		// Rate mode multiplies the shown amount by (1 - rate / 100), e.g. 200 at rate 90 gives 20;
		// amount mode returns the field text as is; an empty result becomes 0.
		if(isDiscountByRate) {
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountRate)) {
				actualAmount = StringUtil.doubleToString4(StringUtil.strToDouble(amount)*(1-StringUtil.strToDouble(discountRate)/100));
			}
		} else {
			actualAmount = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
		}
		if(StringUtil.isStringEmpty(actualAmount))
			actualAmount = "0";
		return actualAmount;
	}

	private String getDiscountMoney() {
		String amount = originalAmount;
		double amount_double = StringUtil.strToDouble(amount);
		String discountMoney = amount;
		// Rate mode gives originalAmount times rate / 100, e.g. 200 at 90 gives 180.00; amount
		// mode gives originalAmount minus the field, e.g. 200 minus 50 gives 150.00; an empty rate
		// keeps the full originalAmount.
		if(isDiscountByRate) {
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountRate))
				discountMoney = StringUtil.parseMoneyEdit((amount_double*(StringUtil.strToDouble(discountRate)/100))+"", MoneyDecimalDigits);
		} else {
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			discountMoney = amount_double-StringUtil.strToDouble(discountRate) + "";
			discountMoney = StringUtil.parseMoneyEdit(discountMoney, MoneyDecimalDigits);
		}
		return discountMoney;
	}
	 
	@Override
	public void handle(Object msg, MessageType messageType) {
		try {
		// All server replies arrive here and are dispatched by action name. A failed reply shows
		// its message as a dialog, and a failed save also releases the in-flight flag and restores
		// the rewritten prices.
		if(msg instanceof BusinessData) {
			BusinessData data = (BusinessData)msg;
			if(data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
				if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
					getSOBState(data);
				} else if("URL_QueryNearSaleTypeByClientId".equals(data.getActionName())) {//查询最近交易的客户的销售类型
					JSONObject json = data.getData();
					// With no earlier sale the order becomes wholesale; BillType 0 means retail,
					// matching setFormData.
					boolean hasRetail = json.getJSONObject("Data").getBoolean("HasSale");
					if(hasRetail) {
						isRetail = json.getJSONObject("Data").getString("BillType").equals("0");
					} else {
						isRetail = false;
					}
					validateClientAndProceed();
				} else if("CustomBusiness.QueryCustomDetail".equals(data.getActionName())) {
					// Client profile details used as delivery defaults by showSendDialog.
					JSONObject dataJson = data.getData().getJSONObject("Data");
					clientLink2 = BusiUtil.getValue(dataJson,"ClientLink");
					clientTel2 = BusiUtil.getValue(dataJson,"ClientTel");
					clientAddress = BusiUtil.getValue(dataJson,"ClientAddress");
				} else if("SystemConfig.SysConfigValue".equals(data.getActionName())) {
					// priceCheckMode 1 turns on the minimum-price checks.
					priceCheckMode = data.getData().getJSONObject("Data").getInt("ConfigValue");
				} else if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(data.getActionName())) {
					setClientList(data);						
				} else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(data.getActionName())) {
					setSaleNo(data);
				} else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(data.getActionName())) {
					// Warehouse list kept for the pickers; an empty list in multi-warehouse mode
					// sets the fixed fallback name with no id.
					productArray = data.getData().getJSONArray(BusinessData.PARAM_DATA);
					if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && productArray.length() == 0) {
						warehouseId = "";
						warehouseName = "预订";
					}
				} else if("ACT_querySystemAllDefault".equals(data.getActionName())) {
					applyDefaultData(data.getData().getJSONObject("Data"));
				} else if("ACT__SaleOrder_SaveSaleOrder".equals(data.getActionName())) {
					// Success: isNewClient blocks another submit from this form, the discount mode
					// and retail flag are saved for the next new order, the list screen reloads
					// once, and the returned order id is kept for printing.
					isNewClient = true;
					JSONObject json = data.getData();
					String msgtip = json.getString(BusinessData.RP_Message);
					// When the message equals the closed-client tip, the client field is cleared.
					if(msgtip.equals(getString(R.string.client_stop_tip))) {//客户已关闭
						clientSpinner.setText("","");
					}
					
					if(BusiUtil.getProductType() == 51) {
						msgtip = msgtip.replace("销售订单", "门店订单");
					}
					
					Toast toast = Toast.makeText(this, msgtip, Toast.LENGTH_LONG);
					toast.show();
					if(VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
						VdsAgent.showToast(toast);
					}
					saveSaleTypePref();
					
					getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE).edit().putBoolean(accountKey+billStatus,isDiscountByRate).commit();
					
					allowEmptyOrder = false;
					BaseListActivity.isRunReloadOnce = true;
					
					saleId = json.getString("Data");
					backReload();
				} else if("ACT_Config_TaxRate_Sale".equals(data.getActionName())) {
					JSONObject json = data.getData();
					// Tax settings must be known before rows are built, so the state query, and
					// with it initFormData, starts only from here.
					isOpenSaleTaxRate = json.getJSONObject("Data").getInt("ConfigValue");
					if(isOpenSaleTaxRate == 1) {
						defaultSaleTaxRate = json.getJSONObject("Data").getString("TaxRate");
						taxRateStr = defaultSaleTaxRate;

					} else {
						defaultSaleTaxRate = "0";
					}
					
					querySOBState();
				} else if("ACT_QueryMerchandiseByBarCode".equals(data.getActionName())) {
					currentSaleJson = data.getData();
					onProductScanned(currentSaleJson);
				} else if("ACT_getSettingByUserIdAndType".equals(data.getActionName())) {
					handlePrintSettings(data);
		        } else if ("ACT_queryProductStock".equals(data.getActionName())) {
		        	checkStock(data);
				} else if ("ACT_getDefaultPrintDeviceByUserId".equals(data.getActionName())) {
					JSONObject data2 = data.getData();
		        	JSONObject json = data2.getJSONObject("Data");
		        	boolean hasData = json.getBoolean("HasData");
		        	if(hasData) {
		        		printIp = json.getString("PrintIP");
		        		printDeviceName = json.getString("PrintName");
		        	} else {
		        		printIp = "";
		        	}
					
					// Reached on the screen reopened by handlePrintSettings with PrintLastBusi;
					// once the default device is known it prints the order named by LastSaleId.
					if(getIntent().hasExtra("PrintLastBusi")) {
						String tmpBusiId = getIntent().getStringExtra("LastSaleId");
						Intent intent;
						// Quick print uses the stored device IP when set and the Bluetooth flow
						// otherwise; without quick print, template 4 uses the AF preview with
						// header and footer.
						if(UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
							if(StringUtil.isStringNotEmpty(printIp)) {
								intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
								intent.putExtra("PrintIP", printIp);
								intent.putExtra("DeviceName", printDeviceName);
							} else {
								intent = new Intent(WiseActions.Bluetooth_Action);
							}
						} else {
							// When quick print is off, template "4" uses the AF preview with
							// header and footer; any other or unset template uses the plain
							// preview.
							if("4".equals(printTemplateType)) {
								intent = new Intent(this,PrintPreviewAFActivity.class);
								intent.putExtra("header", printHeader);
								intent.putExtra("footer", printBottomTitle);
							} else {
								intent = new Intent(this,PrintPreviewActivity.class);
							}
							
							intent.putExtra("PrintIP", printIp);
							intent.putExtra("DeviceName", printDeviceName);
						}
						
						intent.putExtra("classType", "SaleOrderDetail");
						intent.putExtra("BusiId", tmpBusiId);
						intent.putExtra("Type", "9");
						startActivity(intent);
					}
				} else if("ACT_SaleOder_isUserHasWarehousePerm".equals(data.getActionName())) {
					JSONObject json = data.getData();
					JSONArray permJsonArr = json.getJSONArray("Data");

					// isAdminSelected true: the reply judges the operator. Without full access,
					// product types other than 2 either clear the operator (with
					// Perm_LookOtherClient) or fall back to the current user; with full access an
					// empty operator field takes the client's linked user.
					boolean hasAllPerm = hasAllWarehousePerm(permJsonArr);
					if(isAdminSelected) {
						if(!hasAllPerm) {
							if(BusiUtil.getProductType() != 2)
								if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)) {
									showToastMessage("该客户关联的业务员不可作为本单经手人");
									saleUserView.setText("", "");										
									this.clientBusiUserId = "";//清除
								} else {
									this.clientBusiUserId = UserLoginInfo.getInstances().getUserId();
									saleUserView.setText(this.clientBusiUserId,UserLoginInfo.getInstances().getUserName());
								}
							else {
								saleUserView.setText("", "");
								this.clientBusiUserId = "";//清除
							}
						} else {
							if(clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(saleUserView.getText())) {
								this.clientBusiUserId = clientBusiUserUtil.getClientBusiUserId();
								saleUserView.setText(this.clientBusiUserId,clientBusiUserUtil.getClientBusiUserName());
							}
						}
						isAdminSelected = false;
					} else {
						// isAdminSelected false: rows in warehouses without access lose their
						// warehouse; then, if the operator is not the current user, the check
						// repeats for the operator with isAdminSelected set.
						for(Map<String,Object> map : listData) {
							clearNoPermWarehouse(map,permJsonArr);
						}
						
						if(blankWarehouseCount>0) {
							AndroidUtil.showToastMessage(SaleOrderAdd.this,"无权限仓库已经帮您过滤，请重新选择出库仓库",Toast.LENGTH_LONG);
							refreshLayout();
						}
						
						if(!UserLoginInfo.getInstances().getUserId().equals(saleUserView.getSelectValue())) {
							isAdminSelected = true;
							requestWarehousePerm(saleUserView.getSelectValue());
						}
					}
				}

			} else {
				// Failed save: prices rewritten by computeTotalAmount are restored so a retry
				// starts from the entered values.
				if("ACT__SaleOrder_SaveSaleOrder".equals(data.getActionName())) {
					allowEmptyOrder = false;
					isDeadlineWarned = false;
					restoreSalePrices();
				}
				String actionName = data.getData().getString(BusinessData.RP_Message);
				
				sendMessageToActivity(actionName, MessageType.SHOW_DIALOG);
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void checkStock(BusinessData data) throws JSONException {
		boolean hasInsufficient = false;
		// Required counts are summed per product-plus-warehouse key in base units, and available
		// counts come from the reply under the same keys.
		Map<String,Double> requiredCount = buildRequiredCountMap();
		Map<String,Double> curStoreCount = buildCurStoreCountMap(data.getData().getJSONArray(BusinessData.PARAM_DATA));

		for(int t=0;t<listData.size();t++){
			Map<String,Object> map = listData.get(t);
			if(!StringUtil.isStringNotEmpty(map.get("WarehouseId").toString()))
				continue;
			// A package row fails when any component lacks stock. Example: a component with
			// PTCount 2 in a package ordered 3 times needs 6 base units, and W1 reporting 5 blocks
			// the save.
			if(map.containsKey("PTId") && map.containsKey("PackageDetail")) {
				final JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
				String houseId = map.get("WarehouseId").toString();
				for(int i=0;i<packageDetail.length();i++){
					final JSONObject detail = packageDetail.getJSONObject(i);
					String sum = detail.getString("ProductId")+houseId;
					if(curStoreCount.get(sum) < requiredCount.get(sum)) {
						hasInsufficient = true;
						break;
					}
				}
			} else {
				String sum = map.get("ProductId").toString()+map.get("WarehouseId").toString();
				if(curStoreCount.get(sum) < requiredCount.get(sum)) {
					hasInsufficient = true;
				}
			}
		}

		// Any shortage blocks the save with an alert; otherwise the order is submitted.
		if(hasInsufficient) {
			alert("商品库存不足，请选择预订。");
		} else {
			submitSaleOrder();
		}
	}

	private Map<String, Double> buildCurStoreCountMap(JSONArray data) throws JSONException {
		Map<String,Double> curStoreCount = new HashMap<String,Double>();
		// The reply array is read by position, so it must list stock in the same order as
		// clientRankArray and be at least as long.
		for(int i=0;i<clientRankArray.length();i++) {
			JSONObject obj = clientRankArray.getJSONObject(i);
			curStoreCount.put(obj.getString("ProductId")+obj.getString("WarehouseId"),data.getJSONObject(i).getDouble("CurStoreCount"));
		}
		return curStoreCount;
	}

	private Map<String, Double> buildRequiredCountMap() throws JSONException {
		Map<String,Double> mapSet = new HashMap<String,Double>();
		double sum;
		for(Map<String,Object> map : listData) {
			// Keys are product id followed by warehouse id; non-package rows without a warehouse
			// get the product id alone as key.
			if(map.containsKey("PTId")&&map.containsKey("PackageDetail")) {
				final JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
				double amount = StringUtil.strToDouble(map.get("SaleCount").toString());
				String houseId = map.get("WarehouseId").toString();
				for(int i=0;i<packageDetail.length();i++){
					final JSONObject detail = packageDetail.getJSONObject(i);
					String itemKey = detail.getString("ProductId")+houseId;
					// Component quantity is PTCount times the package count, converted to base
					// units with the component's own unit list.
					double saleCount = convertToBaseUnit(StringUtil.mul(detail.getDouble("PTCount"), amount), detail.get("ProductUnit").toString(), BusiUtil.getValue(detail,"UnitList"));
					if(mapSet.containsKey(itemKey)) {
						sum = mapSet.get(itemKey);
						mapSet.put(itemKey,sum+saleCount);
					} else {
						mapSet.put(itemKey,saleCount);
					}
				}
			}else {
				String itemKey = map.get("ProductId").toString()+BusiUtil.getValueFromMap(map, "WarehouseId").toString();
				double saleCount = convertToBaseUnit(StringUtil.strToDouble(map.get("SaleCount").toString()), map.get("ProductUnit").toString(), BusiUtil.getValueFromMap(map, "UnitList"));
				if(mapSet.containsKey(itemKey)) {
					sum = mapSet.get(itemKey);
					mapSet.put(itemKey,sum+saleCount);
				} else {
					mapSet.put(itemKey,saleCount);
				}
			}
		}
		return mapSet;
	}

	private double convertToBaseUnit(double saleCount, String productUnit,String unitListStr) throws JSONException {
        double rawSaleCount = saleCount;
        double unitRatio = 1d;
        // The ratio is looked up only when the list has more than one unit; unit ids compare
        // case-insensitively and the last match wins. Example: 3 in a unit with UnitRatio 12 gives
        // 36; an unknown unit keeps ratio 1.
        if(StringUtil.isStringNotEmpty(unitListStr)){
            JSONArray unitList = new JSONArray(unitListStr);
            if(unitList.length()>1){
                for (int j=0;j<unitList.length();j++){
                    try {
                        JSONObject unitObj = unitList.getJSONObject(j);
                        if(productUnit.toLowerCase().equals(unitObj.getString("UnitId").toLowerCase())){
                            unitRatio = unitObj.getDouble("UnitRatio");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return StringUtil.mul(rawSaleCount, unitRatio);
    }














    /**
     * Set by setFormData when rows of the loaded bill were skipped; refreshLayout shows the
     * matching toast.
     */
    private boolean hasDeletedProduct, hasStopPt;
    


    /**
     * 处理打印设置信息
     * @throws JSONException
     */
    private void handlePrintSettings(BusinessData businessData) throws JSONException {
        JSONObject result = businessData.getData().getJSONObject(
                BusinessData.PARAM_DATA);
        // Without stored settings, status stays 0, so nothing prints and the screen closes.
        boolean hasData = result.getBoolean("HasData");
        String status = "0";
        String enlarge = "0";

        if (hasData) {
            JSONObject jsonData = result.getJSONObject("SettingData");
            printTemplateType = BusiUtil.getValue(jsonData, "WidthType");
            printHeader = BusiUtil.getValue(jsonData, "TopTitle");
            // Stored titles use %&&* as a line separator, which is turned into newlines for the
            // preview.
            printHeader = printHeader.replace("%&&*", "\n");
            printBottomTitle = BusiUtil.getValue(jsonData, "BottomTitle");
            printBottomTitle = printBottomTitle.replace("%&&*", "\n");
            status = jsonData.getString("NowPrint");
            enlarge = BusiUtil.getValue(jsonData, "IsEnlargeFont");
        }

        // Printing needs NowPrint 1 and the print permission on the sale-order menu.
        if ("1".equals(status) && BusiUtil.getPermByMenuId(saleOrderMenuId,BusiUtil.PERM_PRINT)) {
            // After a save started with isDeadlineWarned, a fresh add screen opens with
            // PrintLastBusi and LastSaleId; that screen prints once its default-device reply
            // arrives (see handle).
            if (isDeadlineWarned) {
                Intent intent = new Intent();
                intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
                intent.putExtra("PrintLastBusi", true);
                intent.putExtra("LastSaleId", saleId);
                startActivity(intent);
                finish();
            } else {
                Intent intent = null;
                // Quick print goes straight to the device or to Bluetooth; otherwise template type
                // 4 uses the AF preview with header and footer text.
                if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
                    if (StringUtil.isStringNotEmpty(printIp)) {
                        intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                        intent.putExtra("PrintIP", printIp);
                        intent.putExtra("DeviceName", printDeviceName);
                    } else {
                        intent = new Intent(WiseActions.Bluetooth_Action);
                    }
                }else{
                    if (printTemplateType.equals("4")) {
                        intent = new Intent(this, PrintPreviewAFActivity.class);
                        intent.putExtra("header", printHeader);
                        intent.putExtra("footer", printBottomTitle);
                    } else {
                        intent = new Intent(this, PrintPreviewActivity.class);
                    }
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", printDeviceName);
                }
                intent.putExtra("classType", "SaleOrderDetail");
                intent.putExtra("BusiId", saleId);
                intent.putExtra("Type", "9");
                intent.putExtra("FontSizeEnlarge", enlarge);
                // Request code 90 makes onActivityResult close this screen when printing returns.
                startActivityForResult(intent, 90);
            }
        } else {
            // No printing: after a save started with isDeadlineWarned a fresh add screen replaces
            // this one; the screen closes either way.
            if (isDeadlineWarned) {
                Intent intent = new Intent();
                intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
                startActivity(intent);
            }

            finish();
        }

        isDeadlineWarned = false;
    }

    private void applyDefaultData(JSONObject params){
        try {
            clientSpinner.setClickable(true);
            clientAutoComplete.setFocusable(true);
            clientAutoComplete.setFocusableInTouchMode(true);
            clientSpinner.setBtnEnabled(true);
            // Only the first default client is used; an empty or missing list clears the client
            // field.
            if(params.has("DefaulstClientList")){
                JSONArray clientArrary = params
                        .getJSONArray("DefaulstClientList");
                if (clientArrary.length() > 0) {
                    JSONObject client = clientArrary.getJSONObject(0);
                    String clientId = BusiUtil.getValue(client, "ClientId");
                    String clientName = BusiUtil.getValue(client, "ClientName");
                    clientLink2 = BusiUtil.getValue(client, "ClientLink");
                    clientTel2 = BusiUtil.getValue(client, "ClientTel");
                    clientAddress = BusiUtil.getValue(client, "ClientAddress");
                    clientRank = BusiUtil.getValue(client, "ClientRank");
                    fillSendInfo(clientName,clientId,clientLink,clientTel,receAddress);
                    refreshHandlerDisplay();
                } else {
                    clientSpinner.setText("", "");
                }
            }else{
                clientSpinner.setText("", "");
            }
            if(params.has("DefaulstAccountList")){
                JSONArray accountArrary = params
                        .getJSONArray("DefaulstAccountList");
                // Only the first default account is used; for SaleType 2 an empty account name
                // falls back to DefaultAccountId and DefaultAccountName.
                if (accountArrary.length() > 0) {
                    accountId = accountArrary.getJSONObject(0).getString(
                            "AccountId");
                    accountView.setText(accountId, accountArrary.getJSONObject(
                            0).getString("AccountName"));
                    // 账户名称为空时，使用默认账户
                    if (saleType == 2 &&
                            StringUtil.isStringEmpty(accountArrary.getJSONObject(0).getString("AccountName"))) {
                        accountId = accountArrary.getJSONObject(0).getString("DefaultAccountId");
                        accountView.setText(accountId, accountArrary.getJSONObject(0).getString("DefaultAccountName"));
                    }
                } else {
                    accountId = "";
                    accountView.setText(accountId, "");
                }
            }

            // The default warehouse applies only in multi-warehouse mode.
            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()&&params.has("DefaulstWarehouseList")&&
                    params.getJSONArray("DefaulstWarehouseList").length()>0){
                JSONArray warehouseArrary = params.getJSONArray("DefaulstWarehouseList");
                if(warehouseArrary.length()>0){
                    JSONObject warehouse = warehouseArrary.getJSONObject(0);
                    warehouseId = warehouse.getString("WarehouseId");
                    warehouseName = warehouse.getString("WarehouseName");
                }
            }


            if (listData.size() == 0) { // 空单据时，可根据客户判断是零售还是批发
                if (StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())) {
                    try {
                        saleAndStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveSaleTypePref() {
        // Stores isRetail under the per-user suffix after a successful save.
        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
        sp.edit().putBoolean("saletypesavekey" + billStatus, isRetail).commit();
    }

    public void setFormData(JSONObject entityInfo) throws JSONException {
        // Fills the form from an existing bill: rows, sale type, totals, date, operator, client,
        // discount, delivery, bill number, account and deposit. Rows are reconciled against
        // isOpenSaleTaxRate, so the tax setting must already be known.
        JSONArray jsonArr = entityInfo.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
        String isOpenTaxRate="";
        if(entityInfo.has("IsOpenTaxRate")){
            isOpenTaxRate = entityInfo.getString("IsOpenTaxRate");
        }
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject product = jsonArr.getJSONObject(i);

            // 判断是否有非法商品
            if (1 != StringUtil.StringToInt(product.getString("ProductState"))
                    && StringUtil.isStringNotEmpty(product.getString("ProductState"))) { // 非启用
                // Disabled products are dropped; without PTId the row flags an invalid product,
                // with PTId a stopped package.
                if (StringUtil.isStringEmpty(product.getString("PTId"))) {
                    hasInvalidProduct = true;
                } else {
                    hasStopPt = true;
                }
                continue;
            }

            // 判断商品是否为删除状态
            if (product.has("ProductIsDel")
                    && 1 == StringUtil.StringToInt(product.getString("ProductIsDel"))) { // 删除状态
                hasDeletedProduct = true;
                continue;
            }

            Map<String, Object> dataItem = new HashMap<String, Object>();
            Iterator<String> ir = product.keys();
            while (ir.hasNext()) {
                String key = ir.next();
                if (editMode == 2) { // 此模式下不复制明细的SaleId和Id
                    if ("SaleId".equals(key) || "Id".equals(key)) {
                        continue;
                    }
                }

                dataItem.put(key, product.get(key));
            }

            if("1".equals(isOpenTaxRate)&&0==isOpenSaleTaxRate){//单据含税而当前未开启含税时，税额按0处理，含税金额取销售金额
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxRate,"0");
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxAmt,"0");
                dataItem.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt,dataItem.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
            }else if("0".equals(isOpenTaxRate)&&1==isOpenSaleTaxRate){//单据不含税而当前已开启含税时，按0%设置
                // Example: SaleAmt 100 gives TaxAmt 0.0 and AfterTaxAmt 100.0, stored as raw
                // double strings.
                Double rate = 0.0;
                Double taxAmt = StringUtil.strToDouble(dataItem.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxRate,"0");
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxAmt,(taxAmt * rate/100+""));
                dataItem.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt,(taxAmt * rate/100+taxAmt+""));
            }
            listData.add(dataItem);
        }

        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);
        // A missing BillType counts as 0, retail.
        int billType = 0;
        if (entityInfo.has(SaleModifyDataAdapter.PARAM_BillType))
            billType = entityInfo.getInt(SaleModifyDataAdapter.PARAM_BillType);
        ((TextView)findViewById(R.id.sale_type_str)).setText(billType == 0 ? "零售" : "批发");
        ((TextView)findViewById(R.id.sale_type_str_detail)).setText(billType == 0 ? "零售" : "批发");

        if (billType == 0) {
            isRetail = true;
        } else {
            isRetail = false;
        }

        ((TextView) findViewById(R.id.saleAmt)).setText(BusiUtil.getValue(
                entityInfo, SaleModifyDataAdapter.PARAM_SaleAmt));
        //含税
        if(1==isOpenSaleTaxRate){
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(BusiUtil.getValue(
                    entityInfo, SaleModifyDataAdapter.PARAM_TaxAmt));
        }else{
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
        }
        // Other charges and the received amount come straight from the bill; the sale date set
        // next is cleared when LastBalanceDate is on or after it, compared as strings.
        otherAmtEdit.setText(BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_OtherAmt));
        ((FormEditText) findViewById(R.id.sale_shouldPayAmt)).setText(BusiUtil
                .getValue(entityInfo, SaleModifyDataAdapter.PARAM_FAReceAmt));

        //不能选择小于期初余额方案当天的时间
        if(LoginActivity.LastBalanceDate.compareTo(BusiUtil.getValue(entityInfo, SaleModifyDataAdapter.PARAM_SaleDate))
                >= 0){
            ((DropDownView) findViewById(R.id.saleDate)).setText("");
        }else{
            ((DropDownView) findViewById(R.id.saleDate)).setText(BusiUtil.getValue(
                    entityInfo, SaleModifyDataAdapter.PARAM_SaleDate));
        }
        ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);

        // 对业务员的判断
        String isSaleDel=BusiUtil.getValue(entityInfo,"SaleUserDel");
        String isSaleLocked=BusiUtil.getValue(entityInfo,"SaleUserState");
        String saleUser = BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_SaleUserName);
        // A linked client operator overrides the stored operator's delete state, lock state and
        // name.
        clientBusiUserUtil.setClientData(entityInfo);
        if(clientBusiUserUtil.hasUser()){
            isSaleDel = clientBusiUserUtil.isUserDel() ? "1":"0";
            isSaleLocked = clientBusiUserUtil.isUserLock() ? "1":"0";
            saleUser = clientBusiUserUtil.getClientBusiUserName();
        }
        billNoText = BusiUtil.getValue(entityInfo, "BusiFilePath");
        busiFileName = BusiUtil.getValue(entityInfo, "BusiFileName");
        // The bill's own branch replaces the login branch for this order.
        branchId = BusiUtil.getValue(entityInfo, "BranchId");
        branchName = BusiUtil.getValue(entityInfo, "BranchName");
        branchDropDown.setText(branchId,branchName);
        final String isShared = BusiUtil.getValue(entityInfo, "ClientIsShared");
        // The operator is kept only when neither deleted nor locked; SaleUserType empty or 0 is an
        // employee and 1 a shopping guide.
        if ("0".equals(isSaleDel) && "0".equals(isSaleLocked)) {
            clientBusiUserId = BusiUtil.getValue(entityInfo,
                    SaleModifyDataAdapter.PARAM_SaleUser);
            if(BusiUtil.getProductType() != 2){
                String type = BusiUtil.getValue(entityInfo, "SaleUserType");
                if(StringUtil.isStringEmpty(type) || "0".equals(type)){
                    saleUser +="（员工）";
                    isEmployee = true;
                }else if("1".equals(type)){
                    saleUser +="（导购员）";
                    isEmployee = false;
                }
            }
            ((DropDownView) findViewById(R.id.saleUser)).setText(clientBusiUserId,
                    saleUser);

            //单据分支机构不是系统分支机构时，清空业务员
            if(saleType == 2 &&
                    BusiUtil.getProductType() == 1 &&
                   !BusiUtil.getValue(entityInfo, "BranchId").equals(UserLoginInfo.getInstances().getSysBranchId())){
                // SaleType 2 bills in product type 1 drop the operator unless the bill belongs to
                // the system branch.
                clientBusiUserId = "";
                saleUserView.setText("","");
            }
        } else {
            if (isSaleDel.equals("1")) {
                clientBusiUserId = "";
                saleUserView.setText("", "");
                AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip), Toast.LENGTH_LONG);
            } else if (isSaleLocked.equals("1")) {
                clientBusiUserId = "";
                saleUserView.setText("", "");
                AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip), Toast.LENGTH_LONG);
            }
        }
        // 客户查询逻辑处理begin
        String clientId = BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_ClientId);
        // Client details return as CustomBusiness.QueryCustomDetail and fill clientLink2,
        // clientTel2 and clientAddress.
        CustomBusiness customBusiness = new CustomBusiness(this);
        customBusiness.queryCustomDetail(clientId);
        // 客户所属分支机构
        String clientBranchId = BusiUtil.getValue(entityInfo, "ClientBranchId");
        // 是否为禁用状态
        final boolean isStop = entityInfo.getString("ClientIsStop").equals("1") ? true : false;

        // A stopped client is cleared. Otherwise the client is kept in edit mode, for admins, for
        // the same branch or for shared clients; without Perm_LookOtherClient a client linked to
        // another user is cleared and the operator falls back to the current user or empty.
        if(isStop){ // 处理客户状态为停用的逻辑
            clientSpinner.setText("", "");
            AndroidUtil.showToastMessage(this, getString(R.string.client_stop_tip), Toast.LENGTH_SHORT);
        }else if (editMode == 1 || UserLoginInfo.getInstances().getIsAdmin() ||
                clientBranchId.toLowerCase().equals(branchId.toLowerCase()) || isShared.equals("1")) {
            // 当前帐号为管理员、客户属于单据分支机构或客户为共享客户时可显示客户
            if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){//不可查看别人的客户
                clientSpinner.setText("", "");
                clientBusiUserUtil.reset();
                saleUser = "";
                if(UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(branchId.toLowerCase())) {
                    clientBusiUserId = UserLoginInfo.getInstances().getUserId();
                    saleUser = UserLoginInfo.getInstances().getUserName() + "（员工）";
                }else{
                    clientBusiUserId = "";
                }
                saleUserView.setText(clientBusiUserId,
                        saleUser);
            }else{
                clientSpinner.setText(clientId, BusiUtil.getValue(entityInfo,
                        SaleModifyDataAdapter.PARAM_ClientName));
            }
        } else {
            clientSpinner.setText("", "");
        }
        clientSpinner.setBranchId(branchId);
        // 客户查询逻辑处理end
        if(StringUtil.isStringNotEmpty(BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_SaleRemark))){
            findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saleRemark)).setText(BusiUtil.getValue(entityInfo,
                    SaleModifyDataAdapter.PARAM_SaleRemark));
        }
        refreshLayout();
        FormEditText formEditText = (FormEditText) findViewById(R.id.discountRate);
        final ImageView imgBtn = (ImageView) findViewById(R.id.discount_type_img);
        int discountType = entityInfo.has(SaleModifyDataAdapter.PARAM_DiscountType) ? entityInfo
                .getInt(SaleModifyDataAdapter.PARAM_DiscountType) : 0;
        // DiscountType 0 or missing means rate mode showing DiscountRate; otherwise the amount
        // DisAmt is shown.
        if (discountType == 0) {// 折扣类型：按比例
            isDiscountByRate = true;
        } else {
            isDiscountByRate = false;
        }
        if (isDiscountByRate) {
            ((TextView)findViewById(R.id.discount_type_txt)).setText("%");
            formEditText.setText(BusiUtil.getValue(entityInfo,
                    SaleModifyDataAdapter.PARAM_DiscountRate));
        } else {
            ((TextView)findViewById(R.id.discount_type_txt)).setText("元");
            formEditText.setText(BusiUtil.getValue(entityInfo, SaleModifyDataAdapter.PARAM_DisAmt));
        }
        // Delivery is on only if any of date, contact, phone or address is stored; otherwise the
        // old client details prefill the hidden views.
        sendDate = BusiUtil.getValue(entityInfo, "ReceDate");
        clientLink = BusiUtil.getValue(entityInfo, "ClientLink");
        clientTel = BusiUtil.getValue(entityInfo, "ClientTel");
        receAddress = BusiUtil.getValue(entityInfo, "ReceAddress");

        //查询老单中的客户信息
        if(StringUtil.isStringEmpty(sendDate) && StringUtil.isStringEmpty(clientLink) && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(receAddress)){
            hasDeliveryInfo = false;
            findViewById(R.id.main_send_ll).setVisibility(View.GONE);

            String oldClientLink = BusiUtil.getValue(entityInfo, "OldClientLink");
            String oldClientTel = BusiUtil.getValue(entityInfo, "OldClientTel");
            String oldClientAddress = BusiUtil.getValue(entityInfo, "OldClientAddress");
            sendDateView.setText(CommonUtil.getNowDateStr());
            linkManView.setText(oldClientLink);
            linkTelView.setText(oldClientTel);
            sendAddressView.setText(oldClientAddress);
        }else{
            hasDeliveryInfo = true;
            findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
            sendDateView.setText(sendDate);
            linkManView.setText(clientLink);
            linkTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
        }

        if(editMode == 1){ // 刷新单据编号
            String billNo = BusiUtil.getValue(entityInfo, "SaleNo");
            ((TextView)(findViewById(R.id.billNo_txt))).setText(billNo);
            ((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
        }

        // A stopped account is cleared so the user must choose again.
        if("1".equals(BusiUtil.getValue(entityInfo, "AccountIsStop"))){
            AndroidUtil.showToastMessage(this, entityInfo.getString("AccountName")+
                    getString(R.string.choose_account_again_tip), Toast.LENGTH_LONG);
            accountId = "";
            accountView.setText("", "");
        }else{
            accountId = BusiUtil.getValue(entityInfo, "AccountId");
            accountView.setText(accountId, entityInfo.getString("AccountName"));
            // 账户名称为空时，使用默认账户
            if (saleType == 2 &&
                    StringUtil.isStringEmpty(entityInfo.getString("AccountName"))) {
                accountId = BusiUtil.getValue(entityInfo,"DefaultAccountId");
                String accountName = BusiUtil.getValue(entityInfo,"DefaultAccountName");
                accountView.setText(accountId, accountName);
            }
        }

        refreshRemarkButton();

        // The selected-products JSON is rebuilt so pickers see the loaded rows.
        productIdText = SaleOrderTranslateUtil.translateToBeanList(listData);

        //设置订金金额
        String depositAmt = BusiUtil.getValue(entityInfo, "Deposit");
        // The deposit is shown only when above zero.
        if(StringUtil.strToDouble(depositAmt) > 0){
            ((FormEditText)findViewById(R.id.fet_order_amt)).setText(depositAmt);
        }

        initPhotoView();
    }

    private void handleScannedProduct(JSONObject product) {
        try {
            currentProduct = product.getJSONObject(BusinessData.PARAM_DATA);
            boolean hasData = currentProduct.getBoolean("HasData");
            if (hasData) {
                String id = currentProduct.getString("ProductId");
                // Only rows already on the order are incremented; an unknown product is not added.
                addProductCount(currentProduct,1,id); // 默认1
                currentProduct = null;
            } else {
                AndroidUtil.showToastMessage(SaleOrderAdd.this,"未扫描到商品",Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addProductCount(JSONObject product, double count, String id) {
        // With no rows there is nothing to increment.
        if (null == listData || listData.size() == 0) {// 暂无商品
            refreshLayout();
            return;
        }

        boolean isAdded = false;
        String unitId = "";
        try{
            unitId = product.getString("UnitId");
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        int size =listData.size();
        int j=0;
        // Matches on exact, case-sensitive ProductId and UnitId; the first match wins.
        for (int i =  0; i < size; i++) {
            String curId = listData.get(i).get("ProductId").toString();
            String curUnitId = listData.get(i).get("ProductUnit").toString();
            if (curId.equals(id)) {
                if(unitId.equals(curUnitId)){
                    isAdded = true;
                    j=i;
                    break;
                }
            }
        }

        if (isAdded) {// 若商品已存在
            Map<String,Object> dataItem = listData.get(j);
            String price = dataItem.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
            double productCount = StringUtil.strToDouble(dataItem.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            productCount = StringUtil.add(productCount, count);

            // Example: price 10 with count 2 plus 1 gives SaleCount 3 and SaleAmt 30.00; the row's
            // tax fields are left as they were.
            double countTotal = StringUtil.strToDouble(price) * productCount;

            listData.get(j).put(SaleModifyDataAdapter.PARAM_SaleCount, StringUtil
                    .doubleToStringForCount(productCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
            listData.get(j).put(SaleModifyDataAdapter.PARAM_SaleAmt, StringUtil.parseMoneyEdit(""+countTotal, BaseActivity.MoneyDecimalDigits));
        }
       
        refreshLayout();
    }




	private String presetText;





	/**
	 * Becomes true on the first refresh with rows, so the base-info block collapses only once.
	 */
	private boolean isClientSelected;










	@Override
	protected void onRestart() {
		// Refreshes unless the flag was cleared since the last restart; a skipped restart re-arms
		// it.
		if(isPrintEnabled)
		{
			refreshLayout();
		}else{
			isPrintEnabled = true;
		}
		super.onRestart();
	}

	private void refreshLayout() {
		TitleBarView topBar = (TitleBarView)findViewById(R.id.titleBar);
		// With rows the summary, buttons and sale-type label show, the branch becomes read-only,
		// and totals are recomputed through calculateMoney.
		if(listData.size()>0)
		{
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.sale_type_str_detail).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
			findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
			findViewById(R.id.ll_selected_product).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_client_top).setVisibility(View.VISIBLE);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			calculateMoney();

			if(!isClientSelected)
			{
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.sale_type_line).setVisibility(View.GONE);
				findViewById(R.id.base_info).setVisibility(View.GONE);
				isClientSelected = true;

			}

			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);

			if(isRetail)
			{
				((TextView)findViewById(R.id.sale_type_str)).setText("零售");
				((TextView)findViewById(R.id.sale_type_str_detail)).setText("零售");
			}else{
				((TextView)findViewById(R.id.sale_type_str)).setText("批发");
				((TextView)findViewById(R.id.sale_type_str_detail)).setText("批发");
			}

			branchDropDown.setState(false,false);
			branchDropDown.setArrawVisible(false);
			branchDropDown.setFirstLineVisiable(true);
			branchDropDown.setEnabled(false);
		}
		else
		{
			// With no rows the add-product entry shows, and admins or the system branch may change
			// branch again.
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			((TextView)findViewById(R.id.txt_product_tip)).setText("");
			findViewById(R.id.has_product_line).setVisibility(View.GONE);

			findViewById(R.id.ll_selected_product).setVisibility(View.GONE);
			findViewById(R.id.add_product_btn_ll).setVisibility(View.VISIBLE);
			if(UserLoginInfo.getInstances().getIsAdmin()||UserLoginInfo.getInstances().getIsSysBranch())
			{
				branchDropDown.setOnClickListener(this);
				branchDropDown.setArrawVisible(true);
			}
		}

		// Toasts for rows dropped by setFormData; they appear on every refresh while the flags
		// stay set.
		if(hasInvalidProduct || hasDeletedProduct){
			if(hasStopPt){
			
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product_tip), 1);
			}else{
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product_tip1), 1);
			}
		}else if(hasStopPt){
			if(BusiUtil.getProductType() == 51){
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip_for_order), 1);
			}else{
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip), 1);
			}
		}
	}

	private void calculateDiscountAmt() {
		// Total tax after the order discount, shown in rateAmt only when sale tax is on.
		if (1 == isOpenSaleTaxRate) {
			String rate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();

			int count = listData.size();

			double tempTaxAmt = 0d;
			for (int i = 0; i < count; i++) {
				Map<String, Object> map = listData.get(i);
				String saleAmt = StringUtil
						.objectToDoubleString(map
								.get(SaleModifyDataAdapter.PARAM_SaleAmt));
				String saleRate = StringUtil
						.objectToDoubleString(map
								.get(SaleModifyDataAdapter.PARAM_TaxRate));

				double TaxAmt = StringUtil.strToDouble(saleAmt)
						* StringUtil.strToDouble(saleRate) / 100;
				// Rate mode scales each row's tax by the rate: SaleAmt 100, TaxRate 13 and
				// discount 90 give 13 × 90 / 100 = 11.7.
				if (isDiscountByRate) {
					// 折扣率，税额也需要按折扣率算
					if (StringUtil.isInputNumberAllowZero(rate)) {
						tempTaxAmt += StringUtil.strToDouble(rate) * TaxAmt
								/ 100;
					} else {
						tempTaxAmt += TaxAmt;
					}

				} else {
					// Amount mode scales by (originalAmount - discount) / originalAmount: 200 with
					// 50 off scales 13 to 9.75; a zero total adds nothing.
					if (StringUtil.isInputNumberAllowZero(rate)) {
						double sumamt = StringUtil.strToDouble(originalAmount);
						if (sumamt != 0) {
							double scale = (sumamt - StringUtil
									.strToDouble(rate)) / sumamt;
							tempTaxAmt += TaxAmt * scale;
						}
					} else {
						if (StringUtil.strToDouble(originalAmount) != 0d) {
							tempTaxAmt += TaxAmt;
						}
					}
				}

			}
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(
					tempTaxAmt+"", MoneyDecimalDigits));
		} else {
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
		}
	}

	/**
	 * 计算商品总价、订单金额、应付金额。
	 */
	public void calculateMoney() {
		Double priceTotalMoney = 0.0;
		double alltaxAmt = 0d;
		// discountAmt is used here as the running item count.
		discountAmt = 0d;
		int listDataSize = listData.size();
		for (int i = 0; i < listDataSize; ++i) {
			Map curData = listData.get(i);
			String saleAmt = String.valueOf(curData.get(SaleModifyDataAdapter.PARAM_SaleAmt));
			String saleRate = String.valueOf(curData.get(SaleModifyDataAdapter.PARAM_TaxRate));
			double productCount = StringUtil.strToDouble(curData.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
			// Tax-inclusive amount per row: SaleAmt 100 at TaxRate 13 adds 113.
			alltaxAmt += StringUtil.strToDouble(saleAmt)
					+ StringUtil.strToDouble(saleAmt)
					* StringUtil.strToDouble(saleRate) / 100;
			priceTotalMoney += StringUtil.strToDouble(saleAmt);

			discountAmt=DoubleUtil.add(discountAmt, productCount);
		}

		totalProductCount = discountAmt;

		// The tax-inclusive total goes into billNo for calculate(); originalAmount keeps the
		// pre-tax total.
		billNo = StringUtil.parseMoneyEdit(alltaxAmt + "",
				MoneyDecimalDigits);

		originalAmount = StringUtil.parseMoneyView(priceTotalMoney + "",
				MoneyDecimalDigits);

		TextView goods_count = (TextView) findViewById(R.id.total_product_count);
		goods_count.setText("共"+StringUtil.formatCount(discountAmt, UserLoginInfo.getInstances().getCountDecimalDigits())+"件");

		((TextView)findViewById(R.id.saleAmt)).setText(originalAmount);
		calculateDiscountAmt();

        // calculate() runs first; writing the discount field back to itself then lets the discount
        // watcher refresh the struck-through display with the new totals.
        calculate();
        ((FormEditText)findViewById(R.id.discountRate)).setText(((FormEditText)findViewById(R.id.discountRate)).getText());
	}

	/**
	 * 计算应付金额
	 */
	public void calculate() {
		FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
		FormEditText total = (FormEditText) findViewById(R.id.sale_shouldPayAmt);

		String discount = discountRate.getText();
		// Payable is the discounted tax-inclusive total plus other charges. Rate mode: 226 at 90
		// gives 203.40; amount mode: 226 × (200 - 50) / 200 = 169.50; a non-numeric discount uses
		// the full 226.
		if (StringUtil.isInputNumberAllowZero(discount)) {
			Double disAmt = 0.0;
			if (isDiscountByRate) {
				disAmt = StringUtil.strToDouble(discount)
						* StringUtil.strToDouble(billNo) / 100;
			} else {
				if(StringUtil.strToDouble(originalAmount)!=0)
				{
					double taxRate = (StringUtil.strToDouble(originalAmount)-StringUtil.strToDouble(discount))
						/StringUtil.strToDouble(originalAmount);
					disAmt = StringUtil.strToDouble(billNo) * taxRate;
				}else{
					// A zero pre-tax total applies no reduction.
					disAmt = StringUtil.strToDouble(billNo) * 1;
				}
			}

			total.setText(StringUtil.parseMoneyEdit(
					(disAmt + StringUtil.strToDouble(otherAmtEdit.getText()))
							+ "", MoneyDecimalDigits));
		} else {
			total.setText(StringUtil.parseMoneyEdit(
					(StringUtil.strToDouble(billNo) + StringUtil
							.strToDouble(otherAmtEdit.getText())) + "",
					MoneyDecimalDigits));
		}

		String totalDigitStr = total.getText();
		// Odd-amount processing (any nonzero setting) is skipped for SaleType 2; the processed
		// amount stays payable and the remainder shows in fet_fraction_amt, which submitSaleOrder
		// sends.
		if(UserLoginInfo.getInstances().getOddProcess() != 0&&saleType != 2){
			String[] totalDigitRoundStrings = splitOddAmount(totalDigitStr);
			TextView fet_fraction_amt = (TextView)findViewById(R.id.fet_fraction_amt);
			findViewById(R.id.ll_fet_fraction_amt).setVisibility(View.VISIBLE);
			fet_fraction_amt.setText(totalDigitRoundStrings[1]);
			fet_fraction_amt.setVisibility(View.VISIBLE);
			String roundStr = totalDigitRoundStrings[0];
			total.setText(roundStr);
			total.setIntBold();
		} else {
			total.setText(totalDigitStr); 
			total.setIntBold();
		}
 
	}

	private String[] splitOddAmount(String totalDigitStr) {
		// Element 0 is the processed amount and element 1 the total minus it, e.g. 100.37
		// processed to 100.00 leaves 0.37. Modes 1 and 2 call eraseOdd with 1 and 0; modes 3 and 4
		// call round with 1 and 0.
		String[] roundAmounts = new String[2];
		int oddProcess = UserLoginInfo.getInstances().getOddProcess();
		if(oddProcess==0){
			roundAmounts[0] =  totalDigitStr; 
			roundAmounts[1] = DoubleUtil.getPriceStr(0d, UserLoginInfo.getInstances().getPriceDecimalDigits()) ;
		}else{
			if(oddProcess==1){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(totalDigitStr, 1), UserLoginInfo.getInstances().getPriceDecimalDigits()) ; 
			}else if(oddProcess==2){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(totalDigitStr, 0), UserLoginInfo.getInstances().getPriceDecimalDigits()) ;  
			}else if(oddProcess==3){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.round(totalDigitStr, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());  
			}else if(oddProcess==4){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.round(totalDigitStr, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());  
			}
			roundAmounts[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(totalDigitStr, roundAmounts[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
		}
		return roundAmounts;
	}

	private void addProductToList(JSONObject item, double saleCount,String inputSalePrice,double saleTotalAmt,String priceType) {
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		try {

			// An empty price is treated as 0.00 for both matching and storing.
			if (StringUtil.isStringEmpty(inputSalePrice)) {
				inputSalePrice="0.00";
			}
			
			
			String productId = item.getString("ProductId");
			String ProductUnit = item.getString("UnitId");
			int indexToBecomputed=findProductIndex(productId,ProductUnit,inputSalePrice);//判断是否已选过该商品

			if(indexToBecomputed!=-1){//indexToBecomputed大于等于0
				Map<String, Object> data = listData.get(indexToBecomputed);
				String oldSaleCountStr = data.get("SaleCount").toString();
				double oldSaleCount = StringUtil.strToDouble(oldSaleCountStr);
				// A merge adds the count and reprices from the given unit price rather than
				// saleTotalAmt, using the default tax rate.
				saleCount = StringUtil.add(oldSaleCount, saleCount);

				data.put(
						"SaleCount",
						StringUtil.doubleToStringForCount(saleCount, 
								UserLoginInfo.getInstances().getCountDecimalDigits()));

				double SaleAmt = StringUtil.mul(saleCount, StringUtil.strToDouble(inputSalePrice));
				double TaxAmt;
				taxRateStr = defaultSaleTaxRate;

				TaxAmt = StringUtil.mul(SaleAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr),100.0));

				data.put("TaxAmt",  StringUtil.parseMoneyEdit(TaxAmt+"",MoneyDecimalDigits));

				data.put("AfterTaxAmt",  StringUtil.parseMoneyEdit((TaxAmt+SaleAmt)+"",MoneyDecimalDigits));
				data.put("SaleAmt",  StringUtil.parseMoneyEdit(SaleAmt+"",MoneyDecimalDigits));

				// Scanned serial numbers are appended to the row's SNList.
				if(data.get("SNManage").toString().equals("1")&&data.containsKey("SNList")){
					JSONArray snList = item.getJSONArray("SNList");
					JSONArray cursnList = (JSONArray)data.get("SNList");
					for(int j=0;j<snList.length();j++){
						cursnList.put(snList.get(j));
					}
				}
			}else{
				// New row: every key read with getString below must exist in item, or the
				// JSONException is logged and nothing is added.
				Map<String, Object> map = new HashMap<String, Object>();
				int SNManage = item.getInt("SNManage");
				String ProductCode = item.getString("ProductCode");
				String ProductName = item.getString("ProductName");

				String LowSalePrice = item.getString("LowerPrice");      //最低售价
				double f_lowSalePrice=StringUtil.strToDouble(LowSalePrice);
				String pfPrice = item.getString("PFPrice");
				String ProductForm = item.getString("ProductForm");         //规格属性
				String BarCode;
				String ProductUnitName;
				String UnitRatio;
				// Non-main units use the cur* keys written by selectNextUnit.
				if("0".equals(BusiUtil.getValue(item,"IsMain"))){
					BarCode = item.getString("curBarCode");  //条码
					ProductUnitName = item.getString("curUnitName");       //多计量单位
					UnitRatio = item.getString("curUnitRatio");
					ProductUnit = item.getString("curUnitId");  //单位
				}else{
					BarCode = item.getString("BarCode");  //条码
					ProductUnitName = item.getString("UnitName");       //多计量单位
					UnitRatio = item.getString("UnitRatio");
				}

				String SalePrice = inputSalePrice;//销售单价
				if (StringUtil.isStringEmpty(SalePrice)) {
					SalePrice="0.00";
				}

				String IsDecimal = item.getString("IsDecimal");
				String ContactId = UserLoginInfo.getInstances().getContactId();
				String SOBId = UserLoginInfo.getInstances().getSobId();
				String CurStoreCount = item.getString("CurStoreCount");
				double f_price=StringUtil.strToDouble(SalePrice);

				// The stored SaleAmt is the total passed in, not price × count; tax is rate ×
				// total / 100, e.g. 13 × 50 / 100 = 6.5.
				double SaleAmt = saleTotalAmt;
				taxRateStr = defaultSaleTaxRate;

				double TaxAmt = StringUtil.strToDouble(taxRateStr) * saleTotalAmt / 100;
				String taxAmt = StringUtil.parseMoneyEdit(TaxAmt+"",MoneyDecimalDigits);
				afterTaxTotal = StringUtil.parseMoneyEdit((TaxAmt+SaleAmt)+"",MoneyDecimalDigits);

				map.put("SNManage",SNManage);
				map.put("TaxRate", taxRateStr);
				map.put("TaxAmt", taxAmt);
				map.put("AfterTaxAmt",  afterTaxTotal);
				map.put("ProductCode", ProductCode);
				map.put("ProductUnit", ProductUnit);
				map.put("BarCode", BarCode);
				map.put("PFPrice", pfPrice);
				map.put("ProductName", ProductName);
				map.put("ProductForm", ProductForm);
				map.put("PropertyList", BusiUtil.getValue(item, "PropertyList"));
				map.put("ProductUnitName", ProductUnitName);
				map.put("UnitRatio", UnitRatio);
				map.put("ProductId", productId);
				if(StringUtil.isStringNotEmpty(priceType)){
					map.put("PriceType", priceType);
				}
				map.put("SaleAmt",  StringUtil.parseMoneyEdit(SaleAmt+"",MoneyDecimalDigits));
				map.put("SalePrice", StringUtil.parseMoneyEdit(SalePrice ,MoneyDecimalDigits));
				map.put("SaleCount",  StringUtil.doubleToStringForCount(saleCount,UserLoginInfo.getInstances().getCountDecimalDigits()));

				map.put("ContactId", ContactId);
				map.put("IsDecimal", IsDecimal);
				map.put("CurStoreCount", CurStoreCount);
				map.put("LowSalePrice", LowSalePrice);
				map.put("SOBId", SOBId);
				// The line discount rate compares the entered price with the retail LSPrice or the
				// normal wholesale price.
				if(isDiscountDetailOpen){
					if(isRetail){
						map.put("DiscountRate", ProductUtils.computeDiscountRate(item.getString("LSPrice"),SalePrice));
					}else{
						map.put("DiscountRate", ProductUtils.computeDiscountRate(item.getString("NormalPFPrice"),SalePrice));
					}
				}
				// RefPrice is the list price for the current sale type; calculatePrices may
				// overwrite it.
				if(isRetail){
					map.put("RefPrice", item.getString("LSPrice"));
				}else{
					map.put("RefPrice", item.getString("NormalPFPrice"));

				}

				// A low price only warns here; the row is still added.
				if(priceCheckMode  == 1 && f_price<f_lowSalePrice){
					AndroidUtil.showToastMessage(this, getString(R.string.sale_price_too_low), 1);
				}
				String specialPrice = BusiUtil.getValue(item, "SpecialPrice");
				if(StringUtil.isStringNotEmpty(specialPrice)){
					map.put("SpecialPrice",specialPrice);
				}
				listData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same exit confirmation as the title-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			confirmExit(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void confirmExit(final boolean isCheckSaleOrder) {
		// With rows the user must confirm losing them; confirming clears rows and serial data,
		// closes and tells the list to reload once. isCheckSaleOrder true goes to the sale list
		// instead.
		if (listData.size() > 0) {
			Dialog alert = AndroidUtil.initSureDialog(0, this,
					"即将退出新增销售订单，您的数据未保存，是否确认退出？", "继续结算", "确认退出",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											 int which) {
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											 int which) {
							if(isCheckSaleOrder){
								goToSaleList();
							}else{
								listData.clear();
								allSnMap = null;
								finish();
								BaseListActivity.isRunReloadOnce = true;
							}
						}
					}, false);

			alert.show();
			if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
				VdsAgent.showDialog((Dialog) alert);
			}
		} else {
			// finish() is only scheduled, so clearing afterwards still runs.
			finish();
			listData.clear();
		}
	}

	private void launchProductSelect(Class classTemp) {
		// Clears per-product serial numbers and resets the tax rate before opening the picker with
		// request code 44.
		snJSONArrayPerMerchandise = null;
		taxRateStr = defaultSaleTaxRate;
		Intent it = new Intent();
		ProductSelectLaunchUtil.launchActivityForSaleOrder(
				this,
				classTemp,
				44,
				isRetail ? 0 : 1,
				clientAutoComplete.getText().toString(),
				clientRank,
				warehouseName,
				warehouseId,
				branchName,
				branchId,
				UserLoginInfo.getInstances().getIsAllowNegativeInventory(),
				isDiscountDetailOpen,
				priceCheckMode == 1,
				UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),
				productIdText,
				productArray,
				"",
				UserLoginInfo.getInstances().getIsOpenIO(),
				UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),
				UserLoginInfo.getInstances().getSaleTaxRate()
		);
	}

	private void launchScan() {
		// Both scan screens return through request code 12 and receive the branch, client name,
		// rank and multi-warehouse flag.
		if(IsOpenIO!=0)
		{
			Intent it = new Intent(WiseActions.Scan_Action);
			it.putExtra("IsBusiContinuousScan", true);
			it.putExtra("WarehouseId", "");
			it.putExtra("BranchId",branchDropDown.getSelectValue());
			it.putExtra("BillType", 3);
			it.putExtra("class", "SaleOrderAdd");
			it.putExtra("SaleType", isRetail ? 0 : 1);
			it.putExtra("ContactName",clientSpinner.getText());
			it.putExtra("ClientRank",clientRank);
			it.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
			startActivityForResult(it, 12);
		}
		else
		{
			Intent it = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
			it.putExtra("IsBusiContinuousScan", true);
			it.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			it.putExtra("IsNoWarehouseScan", true);
			it.putExtra("isSaleType",isRetail);
			it.putExtra("class", "SaleOrderAdd");
			it.putExtra("IsCheckSalePrice",priceCheckMode);
			it.putExtra("WarehouseId", "");
			it.putExtra("BranchId",branchDropDown.getSelectValue());
			it.putExtra("IsSale", isRetail);
			it.putExtra("BillType", 3);
			it.putExtra("SaleType", isRetail ? 0 : 1);
			it.putExtra("ContactName",clientSpinner.getText());
			it.putExtra("ClientRank",clientRank);
			it.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
			startActivityForResult(it, 12);
		}
	}

	private void selectOperator() {
		// When the client has a linked user, the operator cannot be picked here; in
		// multi-warehouse mode with no operator set, only that user's warehouse access is checked.
		if (clientBusiUserUtil.hasUser()) {
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()&&StringUtil.isStringEmpty(clientBusiUserId)) {
				checkWarehousePerm();
			}
			return;
		}
		Intent it = new Intent();
		// For SaleType 2 the picker preselects the current operator even if empty; otherwise it
		// falls back to the current user.
		if(saleType==2){
			it.putExtra("SelectedId",clientBusiUserId);
		}else{
			it.putExtra("SelectedId",StringUtil.isStringEmpty(clientBusiUserId)?UserLoginInfo.getInstances().getUserId():clientBusiUserId);
		}

		it.putExtra("ActionType", "3");
		it.putExtra("SelectType", "1");
		it.putExtra("BranchId",branchId);

		// Passes the comma-joined warehouse ids of the rows.
		it.putExtra("WarehouseId", getWarehouseIds());
		it.putExtra("IsEmployee", isEmployee);
		it.putExtra("VerifyWarehousePerm",saleUserView.getVerifyWarehousePerm());
		it.putExtra("ClassType", WiseActions.SaleAdd_Action);
		it.putExtra("ShowLookOther",true);
		if(2 == BusiUtil.getProductType()){
			it.setAction(WiseActions.CommonHasHeadSelect_Action);
		}else{
			it.setAction(WiseActions.SelectOperaterList_Action);
		}

		startActivityForResult(it, 3);
		isPrintEnabled = false;
	}







    /**
     * Replies received in the current near-price round; reset by refreshSaleType.
     */
    private volatile int pendingPriceCount;

    /**
     * 获取选择的所有仓库
     * @return 以逗号分隔的仓库编号，未开启多仓时为空
     */
    private String getWarehouseIds()
    {
        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
        {
            String warehouseIds = "";
            // Distinct ids in HashSet order, joined with commas; rows with no warehouse are
            // skipped.
            Set<String> ids = new HashSet<>();
            for(Map<String,Object> data : listData)
            {
                String warehouseId = data.get("WarehouseId").toString();
                if(StringUtil.isStringNotEmpty(warehouseId))
                    ids.add(warehouseId);
            }

            Iterator<String> it = ids.iterator();
            while (it.hasNext()) {
                String warId = it.next();
                if(it.hasNext())
                    warehouseIds += warId + ",";
                else
                    warehouseIds += warId;
            }
            return warehouseIds;
        }
        else
            return "";
    }

    /**
     * 所有仓库是否有选择的经手人的权限
     */
    private void checkWarehousePerm()
    {
        AsyncRequestUtil.getInstance(this).request(jsonObject -> onWarehousePermResult(jsonObject),
                buildWarehousePermJson(clientBusiUserUtil.getClientBusiUserId()), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
    }

    private void onWarehousePermResult(JSONObject jsonObject) throws JSONException {
        // Full access makes the linked user the operator; otherwise an explanation screen names
        // the client and the user.
        if(hasAllWarehousePerm(jsonObject.getJSONArray("Data")))
        {
            saleUserView.setText(clientBusiUserUtil.getClientBusiUserId(),clientBusiUserUtil.getClientBusiUserName());
            clientBusiUserId = clientBusiUserUtil.getClientBusiUserId();
            return;
        }
        String customerName = clientSpinner.getText();
        String staffName = clientBusiUserUtil.getClientBusiUserName();
        String tips = String.format("该客户【%s】关联的业务员【%s】无当前出库仓库权限，请做以下检查：",customerName,staffName);
        String solutionHead = "*请前往网页端“员工管理”菜单中检查";

        String solutionBottom = "1、仓库或客户是否选择正确；\n2、该业务员是否具备当前选择的出库仓库权限；";
        String buttonText = "请选择经手人";
        TipActivity.launchActivity(SaleOrderAdd.this,tips,solutionBottom,solutionHead,buttonText);
    }

    /**
     * 清空没有权限的仓库
     * @param data 商品行数据
     * @param array 仓库权限结果
     */
    private void clearNoPermWarehouse(Map<String, Object> data,JSONArray array) throws JSONException{
        for(int i= 0;i<array.length();i++)
        {
            JSONObject jsonObject = array.getJSONObject(i);
            // Each permission entry is matched by warehouse id; denied rows get their warehouse
            // blanked, IsBlank set and blankWarehouseCount raised.
            if(data.get("WarehouseId").equals(jsonObject.getString("WarehouseId")))
            {
                if(!jsonObject.getBoolean("Perm"))
                {
                    data.put("WarehouseName","");
                    data.put("WarehouseId","");
                    data.put("IsBlank",true);//标记为空
                    blankWarehouseCount++;
                }
            }
        }
    }

    private void requestWarehousePerm(String busiId) throws JSONException {
        if (clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(busiId)){
            //未指定时使用客户关联的业务员
            busiId = clientBusiUserUtil.getClientBusiUserId();
        }

        // No user to check means no request.
        if(StringUtil.isStringEmpty(busiId))
        {
            return;
        }
        Set<String> ids = new HashSet<>();
        for(Map<String,Object> data : listData)
        {
            String warehouseId = data.get("WarehouseId").toString();
            if(StringUtil.isStringNotEmpty(warehouseId))
                ids.add(warehouseId);
        }

        Iterator<String> it = ids.iterator();
        JSONArray array = new JSONArray();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject object = new JSONObject();
            object.put("WarehouseId",id);
            array.put(object);
        }
        SaleOrderBusiness busiess = new SaleOrderBusiness(this);
        // The reply arrives as ACT_SaleOder_isUserHasWarehousePerm in handle(), routed by
        // isAdminSelected.
        busiess.isUserHasWarehousePerm(busiId,array);
    }

    private void showBaseInfo(){

        // Expands the base-info block and hides its show button; onShowBaseDataClick reverses it.
        findViewById(R.id.show_base_data).setVisibility(View.GONE);
        FormEditText formEditText = (FormEditText)findViewById(R.id.BillNo);
        formEditText.setState(false,false);
        formEditText.setVisibility(View.VISIBLE);
        findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
        findViewById(R.id.base_info).setVisibility(View.VISIBLE);
        TextView saleTypeStr = (TextView) findViewById(R.id.sale_type_str);

        if(isRetail) {
            saleTypeStr.setText("零售");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
        } else {
            saleTypeStr.setText("批发");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
        }

        ((TextView) findViewById(R.id.sale_type)).setTextColor(getResources().getColor(R.color.detail_label));
    }

    private void refreshSaleType() {
        if(isRetail) {
            ((TextView) findViewById(R.id.sale_type_str)).setText("零售");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
        } else {
            ((TextView) findViewById(R.id.sale_type_str)).setText("批发");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
        }

        // Prices are refreshed only if the user may see the prices of the chosen sale type.
        if((isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                || (!isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))){
            // Edit and copy modes re-query each row's near price, and the last reply recomputes
            // all prices; e.g. with 3 rows the third reply calls calculatePrices. New orders only
            // recompute the payable amount.
            if(editMode==1 || editMode==2){
                pendingPriceCount = 0;
                for(final Map<String,Object> data : listData){
                    queryNearPrice(data, jsonObject -> onNearPriceResult(data, jsonObject));
                }
            }else{
                calculate();
            }
        }
    }

    /** 价格查询返回后更新该商品，全部返回后重新计算价格并刷新 */
    private void onNearPriceResult(Map<String,Object> data, JSONObject jsonObject) throws JSONException {
        applyNearPrice(data, jsonObject.getJSONArray("Data"));
        // Replies may arrive in any order; only their count decides when recomputing starts.
        pendingPriceCount ++;
        if(listData.size() == pendingPriceCount){
            calculatePrices();
            refreshLayout();
        }
    }

    /** 根据价格查询结果更新商品的近期价、特价和客户等级价 */
    private void applyNearPrice(Map<String,Object> data, JSONArray priceArr){
        String NearPrice = "";
        String SpecialPrice = "";
        String rank = "";
        String price = "";
        for(int j=0;j<priceArr.length();j++){
            try {
                JSONObject object = priceArr.getJSONObject(j);
                // Type 7 is the special price, 4 the near price and 99 a client-rank price; keys
                // missing from the reply are removed from the row.
                if(object.getInt("Type") == 7)
                {
                    SpecialPrice = BusiUtil.getValue(object,"Price");
                }
                else if(object.getInt("Type") == 4)
                {
                    NearPrice = BusiUtil.getValue(object,"Price");
                }else if(object.getInt("Type") == 99){
                    rank = BusiUtil.getValue(object,"ClientRank");
                    price = BusiUtil.getValue(object,"Price");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(StringUtil.isStringNotEmpty(NearPrice)){
            data.put("NearPrice",NearPrice);
        }else{
            data.remove("NearPrice");
        }

        if(StringUtil.isStringNotEmpty(SpecialPrice)){
            data.put("SpecialPrice",SpecialPrice);
        }else{
            data.remove("SpecialPrice");
        }

        // A returned rank also updates the order's clientRank, which calculatePrices uses.
        if(StringUtil.isStringNotEmpty(rank))
            clientRank = rank;

        // Ranks 1 to 3 store the price under PFPrice1 to PFPrice3.
        if(StringUtil.isStringNotEmpty(rank) && !rank.equals("0")){
            if(rank.equals("1")){
                data.put("PFPrice1",price);
            }else if(rank.equals("2")){
                data.put("PFPrice2",price);
            }else if(rank.equals("3")){
                data.put("PFPrice3",price);
            }
        }
    }

    /** 查询商品的近期销售价格，结果异步回调 */
    private void queryNearPrice(final Map<String,Object> data,SuccessCallBack success){
        JSONObject object = new JSONObject();

        try {
            // The request names product, unit, client name and branch, with Type sent as 1.
            object.put("Type","1");
            object.put("ProductUnit",data.get("ProductUnit"));
            object.put("ProductId",data.get("ProductId"));
            object.put("CSName",clientSpinner.getText());
            object.put("BranchId", branchDropDown.getSelectValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncRequestUtil.getInstance(this).request(success,object, APPUrl.URL_queryProductNearPrice);
    }

    private void calculatePrices(){
        if(null!=listData && listData.size()>0){
            int size = listData.size();
            for(int i=0;i<size;i++) {
                Map<String, Object> data = listData.get(i);

                // Package rows keep their prices.
                if(data.containsKey("PTId") && StringUtil.isStringNotEmpty(data.get("PTId").toString()))
                    continue;

                double saleCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"SaleCount"));
                double salePrice = 0;

                int priceType = 0;
                // Price priority: special (type 7), near (3), the rank price for the current
                // clientRank (99), then the sale type's list price (1 retail, 2 wholesale).
                if(data.containsKey("SpecialPrice")){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"SpecialPrice"));
                    priceType = 7;
                }else if(data.containsKey("NearPrice")){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"NearPrice"));
                    priceType = 3;
                }else if(clientRank.equals("1") && data.containsKey("PFPrice1") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(data,"PFPrice1"))){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"PFPrice1"));
                    priceType = 99;
                }else if(clientRank.equals("2") && data.containsKey("PFPrice2") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(data,"PFPrice2"))){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"PFPrice2"));
                    priceType = 99;
                }else if(clientRank.equals("3") && data.containsKey("PFPrice3") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(data,"PFPrice3"))){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"PFPrice3"));
                    priceType = 99;
                }else {
                    if (isRetail) {
                        if (data.containsKey("ProductSalePrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "ProductSalePrice"));
                        } else if (data.containsKey("RefPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "RefPrice"));
                        } else if (data.containsKey("LSPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "LSPrice"));
                        }
                        priceType = 1;
                    } else {
                        if (data.containsKey("PFPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "PFPrice"));
                        } else if (data.containsKey("NormalPFPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "NormalPFPrice"));
                        } else if (data.containsKey("RefPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "RefPrice"));
                        }
                        priceType = 2;
                    }
                }

                String refPrice = "";//系统推荐价格 零售价ProductSalePrice 批发价PFPrice
                if (isRetail)
                    refPrice = BusiUtil.getValueFromMap(data,"ProductSalePrice");
                else
                    refPrice = BusiUtil.getValueFromMap(data,"PFPrice");

                // Example: count 2, price 45, TaxRate 13 gives SaleAmt 90, TaxAmt 11.7 and
                // AfterTaxAmt 101.7, stored as raw double strings.
                double saleAmt = StringUtil.mul(saleCount,salePrice);
                double taxRate = StringUtil.div(StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"TaxRate")),100);//税率 总价*税率
                double taxAmt = StringUtil.mul(saleAmt, taxRate);

                double afterAmt = StringUtil.add(saleAmt,taxAmt);

                data.put("PriceType",priceType+"");

                data.put("SalePrice",salePrice + "");

                // Line discount rate is price / reference × 100 to two digits, e.g. 45 against 50
                // gives 90.00; a zero reference gives 100.00.
                if(isDiscountDetailOpen) {
                    if (StringUtil.strToDouble(refPrice)==0) {
                        data.put("DiscountRate","100.00");
                    } else {
                        data.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(salePrice, StringUtil.strToDouble(refPrice)), 100),2));
                    }
                }

                data.put("RefPrice",refPrice+"");
                data.put("SaleAmt",saleAmt+"");
                data.put("TaxAmt",taxAmt+"");
                data.put("AfterTaxAmt",afterAmt+"");
            }
        }
    }



    private CommonSelectDialog selectDialog;

    /**
     * Branch list cached after the first branch tap; later taps reuse it.
     */
    private JSONObject clientInfoJson;
    /**
     * Account list cached after the first account tap; later taps reuse it.
     */
    private JSONObject productJson;

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // add_product and code_btn go through client validation first (selectProductWithClient,
        // queryClientAndScan).
        if (id == R.id.add_product) {
            selectProductWithClient();
        } else if (id == R.id.code_btn) {
            queryClientAndScan();
        } else if (id == R.id.ll_selected_product) {
            launchProductSelect(ProductSelectedListActivity.class);
        } else if (id == R.id.more_btn) {
            Button moreBtn = (Button)findViewById(R.id.more_btn);
            LinearLayout moreLay = (LinearLayout)findViewById(R.id.more_info);
            moreLay.setVisibility(View.VISIBLE);
            moreBtn.setVisibility(View.GONE);
        } else if (id == R.id.saleUser) {
            selectOperator();
        } else if (id == R.id.show_base_data) {
            showBaseInfo();
        } else if (id == R.id.discount_btn) {
            final TextView discountTypeTxt = (TextView)findViewById(R.id.discount_type_txt);
            final FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
            List<String> discountTypeList = new ArrayList<String>();
            discountTypeList.add("折扣率(%)");
            discountTypeList.add("折扣额(元)");
            contextPadDialog = new DialogShowContextPad(SaleOrderAdd.this,getString(R.string.select_discount_type),discountTypeList,
                    new View.OnClickListener[]{
                            v1 -> setDiscountPercent(discountTypeTxt, discountRate, v1),
                            v12 -> setDiscountAmount(discountTypeTxt, discountRate, v12),
                            null
                    }
            );
            contextPadDialog.show();
        } else if (id == R.id.ll_sale_type) {
            List<String> saleTypeList = new ArrayList<String>();
            saleTypeList.add("零售");
            saleTypeList.add("批发");
            contextPadDialog = new DialogShowContextPad(SaleOrderAdd.this,getString(R.string.select_saleType_tip),saleTypeList,
                    new View.OnClickListener[]{
                            v13 -> selectRetailType(v13),
                            v13 -> selectWholesaleType(v13),
                            null
                    });
            contextPadDialog.show();
        } else if (id == R.id.branch) {
            // The first tap loads branches asynchronously and opens the dialog in
            // showBranchSelect.
            if(clientInfoJson == null || clientInfoJson.length() == 0){
                BranchRepository.queryBranchList(this::showBranchSelect);
            }else{
                selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,3,branchId,clientInfoJson,new CommonSelectDialog.ICallBack(){
                    @Override
                    public void setBranch(String id, String fullName) {
                        SaleOrderAdd.this.setBranch(id,fullName);
                    }

                    @Override
                    public void setAccount(String id, String fullName, String key) {
                        SaleOrderAdd.this.setAccount(id,fullName,key);
                    }

                    @Override
                    public void setWarehouse(String id, String fullName, String defaultStr) {

                    }
                });
                selectDialog.setSelectId(branchId);
                selectDialog.show();
            }
        } else if (id == R.id.account) {
            if(productJson == null || productJson.length() == 0){
                AccountRepository.queryAccountDropDownList(this::showAccountSelect,
                        branchId,1,Integer.MAX_VALUE,false,false,false);
            }else{
                selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,1,branchId,productJson,new CommonSelectDialog.ICallBack(){
                    @Override
                    public void setBranch(String id, String fullName) {
                        SaleOrderAdd.this.setBranch(id,fullName);
                    }

                    @Override
                    public void setAccount(String id, String fullName, String key) {
                        SaleOrderAdd.this.setAccount(id,fullName,key);
                    }

                    @Override
                    public void setWarehouse(String id, String fullName, String defaultStr) {

                    }
                });
                selectDialog.setSelectId(accountId);
                selectDialog.show();
            }
            // Cleared so the next onRestart skips its refresh.
            isPrintEnabled = false;
        } else if (id == R.id.send_msg_btn) {
            showSendDialog();
        } else if (id == R.id.remark_btn) {
            // The button's caption tells which remark action is currently offered
            if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("更多功能")) {
                List<String> remarkList = new ArrayList<String>();
                remarkList.add("上传纸质单据");
                remarkList.add("整单备注");
                contextPadDialog = new DialogShowContextPad(SaleOrderAdd.this, "", remarkList,
                        new View.OnClickListener[]{
                                v12 -> {
                                    showPhotoPad(v12);
                                },
                                v15 -> {
                                    showRemarkDialog(v15);
                                },
                                null
                        });
                contextPadDialog.show();
            } else if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("图片附件")) {
                billImageUploadUtil.showContextPad(0);
            } else {
                EditSendDialog dialog = new EditSendDialog(SaleOrderAdd.this, true);
                dialog.getBtn_cancel_remark().setOnClickListener(v14 -> {
                    clearRemarkText(dialog, v14);
                });
                dialog.getBtn_save_remark().setOnClickListener(v16 -> {
                    saveRemarkOnly(dialog, v16);
                });
                dialog.show();
            }
        } else if (id == R.id.ll_saleRemark) {
            EditSendDialog dialog = new EditSendDialog(SaleOrderAdd.this,true);
            dialog.getSaleRemark().setText(((TextView)findViewById(R.id.saleRemark)).getText().toString());
            dialog.getBtn_cancel_remark().setOnClickListener(v17 -> {
                clearSaleRemark(dialog,v17);
            });
            dialog.getBtn_save_remark().setOnClickListener(v18 -> {
                saveSaleRemark(dialog,v18);
            });
            dialog.show();
        } else if (id == R.id.main_send_ll) {
            showSendDialog();
        }
    }

    private void setDiscountPercent(TextView view, FormEditText text, View v1) {
        view.setText("%");
        isDiscountByRate = true;

        // Rate mode: 100 means no discount; it is set before and after switching the input type.
        text.setText("100");
        text.setIsInputMoney(false);
        text.setText("100");
        calculate();
        calculateDiscountAmt();

        contextPadDialog.dismiss();
    }

    private void setDiscountAmount(TextView view, FormEditText text, View v12) {
        view.setText("元");
        text.setIsInputMoney(true);

        isDiscountByRate = false;

        // 0.00 is the neutral amount in amount mode.
        text.setText("0.00");
        calculate();
        calculateDiscountAmt();

        contextPadDialog.dismiss();
    }

    private void selectRetailType(View v13) {
        // The new type takes effect after the client check, which ends in refreshSaleType.
        isRetail = true;
        validateClientAndProceed();
        contextPadDialog.dismiss();
    }

    private void selectWholesaleType(View v13) {
        isRetail = false;
        validateClientAndProceed();
        contextPadDialog.dismiss();
    }

    private void showBranchSelect(JSONObject object) {
        // Cached so the next tap opens the dialog directly.
        clientInfoJson = object;
        selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,3,branchId,clientInfoJson,new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String id, String fullName) {
                SaleOrderAdd.this.setBranch(id,fullName);
            }

            @Override
            public void setAccount(String id, String fullName, String key) {
                SaleOrderAdd.this.setAccount(id,fullName,key);
            }

            @Override
            public void setWarehouse(String id, String fullName, String defaultStr) {

            }
        });
        selectDialog.setSelectId(branchId);
        selectDialog.show();
    }

    private void showAccountSelect(JSONObject object) {
        // Cached so the next tap opens the dialog directly.
        productJson = object;
        selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,1,branchId,productJson,new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String id, String fullName) {
                SaleOrderAdd.this.setBranch(id,fullName);
            }

            @Override
            public void setAccount(String id, String fullName, String key) {
                SaleOrderAdd.this.setAccount(id,fullName,key);
            }

            @Override
            public void setWarehouse(String id, String fullName, String defaultStr) {

            }
        });
        selectDialog.setSelectId(accountId);
        selectDialog.show();
    }

    private void showPhotoPad(View v12) {
        billImageUploadUtil.showContextPad(0);
        contextPadDialog.dismiss();
    }

    private void showRemarkDialog(View v15) {
        EditSendDialog dialog = new EditSendDialog(SaleOrderAdd.this,true);
        dialog.getBtn_cancel_remark().setOnClickListener(v1 -> {
            cancelRemarkDialog(dialog,v1);
        });
        dialog.getBtn_save_remark().setOnClickListener(v14 -> {
            saveRemarkAndShowAttach(dialog,v14);
        });
        dialog.show();
        contextPadDialog.dismiss();
    }

    private static void cancelRemarkDialog(EditSendDialog dialog, View v1) {
        dialog.dismiss();
    }

    private void saveRemarkAndShowAttach(EditSendDialog dialog, View v14) {
        // Empty remarks are refused; after saving, the button offers the photo attachment.
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }

        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        ((TextView)findViewById(R.id.remark_btn)).setText("图片附件");
        dialog.dismiss();
    }

    private void clearRemarkText(EditSendDialog dialog, View v14) {
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        dialog.dismiss();
    }

    private void saveRemarkOnly(EditSendDialog dialog, View v16) {
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }

        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        // Here the remark button is hidden once a remark is saved.
        findViewById(R.id.remark_btn).setVisibility(View.GONE);
        dialog.dismiss();
    }



    // 分支ID
    private String presetCode;
    private String presetName;
    //获取客户、经手人等信息
    private String orderId;
    /**
     * Set by saveByType; tells getSOBState the state reply belongs to a save rather than the
     * initial load.
     */
    private boolean isSubmitting;
    private boolean isInitialized;
    private boolean isLoading;
    private boolean isFromCopy;
    private boolean isFromDraft;
    private boolean isScanMode;
    //1单据修改 2单据复制
    private String imageUrl;
    private String imageKey;
    //商品信息
    //仓库ID，仓库名称

    private void clearSaleRemark(EditSendDialog editRemarkDialog, View v) {
        ((TextView) findViewById(R.id.saleRemark)).setText("");
        findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);
        refreshRemarkButton();
        editRemarkDialog.dismiss();
    }

    private void saveSaleRemark(EditSendDialog editRemarkDialog, View v) {
        if (StringUtil.isStringEmpty(editRemarkDialog.getSaleRemark().getText())) {
            AndroidUtil.showToast("请输入备注信息");
            return;
        } else {
            ((TextView) findViewById(R.id.saleRemark)).setText(editRemarkDialog.getSaleRemark().getText());
            refreshRemarkButton();
        }
        editRemarkDialog.dismiss();
    }

    private void refreshRemarkButton() {
        // The caption encodes the next action: hidden when both remark and image show, 图片附件 with
        // only a remark, 整单备注 with only an image, 更多功能 with neither; onClick reads it back.
        if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE && findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
            findViewById(R.id.remark_btn).setVisibility(View.GONE);
        } else if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE){
            ((TextView)findViewById(R.id.remark_btn)).setText("图片附件");
            findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
        }else if (findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
            ((TextView)findViewById(R.id.remark_btn)).setText("整单备注");
            findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.remark_btn)).setText("更多功能");
            findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示送货单对话框
     */
    private void showSendDialog() {
        int shown = 0;
        EditSendDialog editSendDialog = new EditSendDialog(SaleOrderAdd.this, false);
        // A missing delivery date defaults to today.
        if (StringUtil.isStringEmpty(sendDate)) {
            sendDate = CommonUtil.getNowDateStr();
        }
        editSendDialog.getSendDate().setText(sendDate);
        // With no delivery contact, phone or address on the order, the client's profile values
        // prefill the dialog.
        if (StringUtil.isStringEmpty(clientLink) && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(receAddress)) {
            editSendDialog.getSendLink().setText(clientLink2);
            editSendDialog.getSendTel().setText(clientTel2);
            editSendDialog.getSendRemark().setText(clientAddress);
        } else {
            editSendDialog.getSendLink().setText(clientLink);
            editSendDialog.getSendTel().setText(clientTel);
            editSendDialog.getSendRemark().setText(receAddress);
        }

        editSendDialog.getSync_to_client_info().setText(clientCreditLimit);

        editSendDialog.getBtn_cancel().setOnClickListener(v -> {
            clearSendInfo(editSendDialog, v);
        });
        editSendDialog.getBtn_save().setOnClickListener(v -> {
            confirmSendInfo(editSendDialog, v);
        });
        editSendDialog.show();
        // Only the first matching VdsAgent class check reports the show; shown stops the later
        // checks.
        if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) editSendDialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) editSendDialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) editSendDialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) editSendDialog);
        }
    }

    /**
     * 清除送货信息
     *
     * @param editSendDialog 送货单对话框
     * @param v              视图
     */
    private void clearSendInfo(EditSendDialog editSendDialog, View v) {
        sendDate = "";
        clientLink = "";
        clientTel = "";
        receAddress = "";
        sendDateView.setText(sendDate);
        linkManView.setText(clientLink);
        linkTelView.setText(clientTel);
        sendAddressView.setText(receAddress);
        findViewById(R.id.main_send_ll).setVisibility(View.GONE);
        findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);
        editSendDialog.dismiss();
        // hasDeliveryInfo false makes submitSaleOrder send empty delivery fields.
        hasDeliveryInfo = false;
    }

    /**
     * 确认送货信息
     *
     * @param editSendDialog 送货单对话框
     * @param v              视图
     */
    private void confirmSendInfo(EditSendDialog editSendDialog, View v) {
        findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
        sendDate = editSendDialog.getSendDate().getText();
        clientLink = editSendDialog.getSendLink().getText();
        clientTel = editSendDialog.getSendTel().getText();
        receAddress = editSendDialog.getSendRemark().getText().toString();
        // The sync option value is kept in clientCreditLimit and sent with the order.
        clientCreditLimit = editSendDialog.getSync_to_client_info().getSelectValue();
        sendDateView.setText(sendDate);
        linkManView.setText(clientLink);
        linkTelView.setText(clientTel);
        sendAddressView.setText(receAddress);
        editSendDialog.dismiss();
        findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
        hasDeliveryInfo = true;
    }

    public void setBranch(String branchId, String branchName) {
        String oldBranchId = branchDropDown.getSelectValue();
        this.branchId = branchId;
        branchDropDown.setText(this.branchId, branchName);
        this.branchName = branchName;
        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);
        clientAutoComplete.setClickable(true);
        // Changing branch resets the operator (the current user on the login branch, else empty);
        // the system branch in product type 1 reloads clients, and defaults are always re-queried.
        if (!oldBranchId.equals(this.branchId)) {
            if (!this.branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
                saleUserView.setText("", "");
            } else {
                String userName = UserLoginInfo.getInstances().getUserName();
                if (2 != BusiUtil.getProductType()) {
                    saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName + "（" + "员工" + "）");
                } else {
                    saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName);
                }
            }
            if (UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()) {
                try {
                    saleAndStorageBusiness.queryCustomerList(this.branchId, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            clientSpinner.setBranchId(this.branchId);
            clientSpinner.setIsSelectContact(true);

            try {
                saleAndStorageBusiness.querySystemAllDefault(this.branchId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAccount(String accountId, String accountName, String sortId) {
        this.accountId = accountId;
        accountView.setText(this.accountId, accountName);
    }

    private void validateClientAndProceed() {
        // 若存在客户名称，则先校验客户信息
        if (isNormalProductType() && StringUtil.isStringNotEmpty(clientSpinner.getText())) {
            // showType 3 makes the lookup end in refreshSaleType.
            queryClientByName(clientSpinner.getText(), 3);
        } else {
            refreshSaleType();
        }
    }

    private void queryClientAndScan() {
        if (isNormalProductType()) {
            queryClientByName(clientSpinner.getText(), 2);
        } else {
            launchScan();
        }
        // Set so the restart after scanning refreshes the rows.
        isPrintEnabled = true;
    }

    private boolean isNormalProductType() {
        return BusiUtil.getProductType() != 2;
    }

    private void selectProductWithClient() {
        if (isNormalProductType()) {
            queryClientByName(clientSpinner.getText(), 1);
        } else {
            // 搜索商品
            launchProductSelect(ProductSelectActivity.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //加速度感应器注册
        if (sensorManager != null) {
            // The sensor is only registered when sensorManager exists, otherwise shaking does
            // nothing.
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //释放加速度感应器
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate.
        EventBus.getDefault().unregister(this);
    }

    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        // The help topic follows editMode: 2 copy, 1 edit, anything else add.
        if (2 == editMode)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Copy);
        else if (1 == editMode)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Edit);
        else
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Add);
        startActivity(intent);
    }

    // 按客户名称查询客户信息，校验通过后按showType继续：1选择商品 2扫码 3保存
    private void queryClientByName(final String clientName, final int showType) {
        clientBusiUserUtil.queryClientInfoByName(clientName, new SuccessCallBack() {
            @Override
            public void onSuccess(JSONObject rfdJsonObject) throws JSONException {
                JSONObject data = rfdJsonObject.getJSONObject("Data");
                boolean clientIsExist = data.getBoolean("ClientIsExist");
                if (clientIsExist) {
                    clientBusiUserUtil.setData(data);

                    //判断客户关联经手人所在分支是否与当前选择分支一致
                    if (!clientBusiUserUtil.isBranchOK(branchDropDown.getSelectValue())) {
                        // A linked operator from a different branch stops the action with a toast.
                        showToastMessage(getString(R.string.client_repeat_tip));
                        return;
                    }

                    // 无查看他人客户权限，且客户关联的经手人不是当前用户时提示
                    if (!BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient) && clientBusiUserUtil.hasUser()) {
                        if (!clientBusiUserUtil.isNowUser()) {
                            alert(getString(R.string.no_perm_sale_tip));
                            clientBusiUserUtil.reset();
                            return;
                        }
                    }

                    refreshHandlerDisplay();
                    next();
                } else {
                    next();
                    clientBusiUserUtil.reset();
                }
            }

            private void next() {
                if (showType == 1) {
                    // 搜索商品
                    launchProductSelect(ProductSelectActivity.class);
                } else if (showType == 2) {
                    launchScan();
                } else if(showType == 3){
                    refreshSaleType();
                }
            }
        });
    }

    private void checkClientBeforeProceed(String creator, final int showType){
        // An operator and a client name are required; a missing operator expands the base info so
        // the field is visible.
        if (StringUtil.isStringEmpty(this.saleUserView.getText())) {
            showToastMessage("请选择经手人");
            findViewById(R.id.show_base_data).performClick();
            return;
        }

        if(StringUtil.isStringEmpty(creator)){
            showToastMessage("请选择客户");
            return;
        }

        clientBusiUserUtil.queryClientInfoByName(creator, rfdJsonObject -> handleClientInfo(showType, rfdJsonObject));
    }

    private void handleClientInfo(int showType, JSONObject rfdJsonObject) throws JSONException {
        JSONObject data = rfdJsonObject.getJSONObject("Data");
        boolean clientIsExist = data.getBoolean("ClientIsExist");
        if (!clientIsExist) {
            // Unknown client names need the client add-edit permission before saving.
            if(!BusiUtil.getPermByMenuId(clientMenuId, BusiUtil.PERM_ADD_EDIT)){
                alert("对不起，您暂无新增客户的权限");
                return;
            }
            // 如果客户不存在，则清除资料
            clientBusiUserUtil.reset();
            saveByType(showType);
            return;
        }

        clientBusiUserUtil.setData(data);

        //判断客户关联经手人所在分支是否与当前选择分支一致
        if (!clientBusiUserUtil.isBranchOK(branchDropDown.getSelectValue())) {
            showToastMessage(getString(R.string.client_repeat_tip));
            return;
        }

        // Without Perm_LookOtherClient, another user's client blocks the save; own or unlinked
        // clients save.
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)) {
            if (clientBusiUserUtil.hasUser()) {
                // 无查看他人客户权限，且客户关联的经手人不是当前用户时提示
                if (!clientBusiUserUtil.isNowUser()) {
                    alert(getString(R.string.no_perm_sale_tip));
                    refreshHandlerDisplay();
                    return;
                }else{
                    refreshHandlerDisplay();
                    saveByType(showType);
                    return;
                }
            }else{
                clientBusiUserUtil.reset();
                saveByType(showType);
                return;
            }
        } else {
            // With the permission, a client linked to another user forces that user as operator:
            // multi-warehouse checks the user's warehouse access first; otherwise a confirm shows
            // when the operator differs.
            if (clientBusiUserUtil.hasUser()) {
                if (!clientBusiUserUtil.isNowUser()) {
                    if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                        //多仓库:校验经手人仓库权限
                        JSONObject jsonObject = buildWarehousePermJson(clientBusiUserUtil.getClientBusiUserId());
                        AsyncRequestUtil.getInstance(this).request(permJsonObject -> handleClientBusiUserPerm(showType, permJsonObject), jsonObject, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }else{
                        if(!clientBusiUserUtil.isSameUser(saleUserView.getSelectValue())){
                            // 校验经手人
                            String msg = String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，不可更改", clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName());
                            confirm(msg, (dialog, id) -> resetAndProceed(showType, dialog, id));
                        }else{
                            saveByType(showType);
                        }
                        return;
                    }

                } else {
                    refreshHandlerDisplay();
                    saveByType(showType);
                    return;
                }
            }else{
                clientBusiUserUtil.reset();
                saveByType(showType);
                return;
            }

        }
    }

    private void handleClientBusiUserPerm(int showType, JSONObject rfdJsonObject) throws JSONException {
        JSONArray data2 = rfdJsonObject.getJSONArray("Data");
        // Lacking access to any row warehouse blocks the order, though the operator is still
        // switched to the linked user.
        if (!hasAllWarehousePerm(data2)) {
            refreshHandlerDisplay();
            String msg = String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，该员工无对应出库仓库权限，不可开单。", clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName());
            alert(msg);
            return;
        }
        if(!clientBusiUserUtil.isSameUser(this.saleUserView.getSelectValue())){
            refreshHandlerDisplay();
            // 校验经手人
            String msg = String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，不可更改", clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName());
            confirm(msg, (dialog, id) -> proceedAfterConfirm(showType, dialog, id));
        }else{
            saveByType(showType);
        }
    }

    private void proceedAfterConfirm(int showType, DialogInterface dialog, int id) {
        saveByType(showType);
    }

    private void resetAndProceed(int showType, DialogInterface dialog, int id) {
        refreshHandlerDisplay();
        saveByType(showType);
    }

    private JSONObject buildWarehousePermJson(String userId){
        // Request body: UserId plus the distinct non-empty warehouse ids of all rows, e.g. rows in
        // W1, W1 and W2 give two entries.
        Set<String> set = new HashSet<String>();
        //去重仓库id放入Set集合
        for (Map<String, Object> map : listData) {
            String warehouseId =  map.get("WarehouseId").toString();//仓库id
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                set.add(warehouseId);
            }
        }
        Iterator<String> ids = set.iterator();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            while (ids.hasNext()) {
                array.put(new JSONObject().put("WarehouseId", ids.next()));
            }
            jsonObject.put("UserId", userId);
            jsonObject.put("WarehouseIds", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private boolean hasAllWarehousePerm(JSONArray jsonArray) throws JSONException {
        boolean hasPerm = false;
        // Returns false at the first entry without Perm; an empty array counts as full access.
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!jsonArray.getJSONObject(i).getBoolean("Perm")) {
                return hasPerm;
            }
        }
        hasPerm = true;
        return hasPerm;
    }

    private void saveByType(int type){
        // All three types start a save; type 2 also sets isDeadlineWarned, which reopens a fresh
        // add screen after saving, and type 3 sends payTypeId 1 instead of 0.
        if (type == 1) {
            isSubmitting = true;
            isDeadlineWarned = false;
            payTypeId = "0";
        } else if (type == 2) {
            isDeadlineWarned = true;
            isSubmitting = true;
            payTypeId = "0";
        } else if (type == 3) {
            isSubmitting = true;
            isDeadlineWarned = false;
            payTypeId = "1";
        }
        saveService();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyProduct(ShowSelectedProductEvent event){
        LogUtil.d("selectedProductJson",event.getSelectedProductJson());
        try {
            this.productIdText = event.getSelectedProductJson();
            // The selected products replace all rows; translation uses the multi-warehouse flag,
            // the sale type as 1 wholesale or 0 retail, and IsOpenIO.
            listData = SaleOrderTranslateUtil.translateToList(productIdText,UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),!isRetail?1:0,UserLoginInfo.getInstances().getIsOpenIO());
            if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {//开启多仓库
                // isAdminSelected routes the reply to the operator check, which may clear or set
                // the operator.
                isAdminSelected = true;
                String userId = saleUserView.getSelectValue();
                requestWarehousePerm(userId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        refreshLayout();
        // The picker's warehouse becomes the default for later picks.
        if(StringUtil.isStringNotEmpty(event.getWarehouseId())){
            this.warehouseId = event.getWarehouseId();
            this.warehouseName = event.getWarehouseName();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showProductDialog(ScanEvent event){
        // A scan event opens the single-product dialog with the same order context as
        // launchProductSelect, plus the scanned serial list and barcode flag.
        final ProductBean productBean = ProductBean.objectFromData(event.getProductInfo());
        Dialog dialog = new SelectSingleProductSimpleDialog(this);
        ScanProductPresenter presenter = new ScanProductPresenter((SelectSingleProductBaseContract.View) dialog, ProductSelectLaunchUtil.putIntentDataToProductSelectBean(ProductSelectLaunchUtil.getSaleOrderIntent( !isRetail?1:0,clientAutoComplete.getText().toString(),clientRank,
                warehouseName,warehouseId,
                branchName,branchId, UserLoginInfo.getInstances().getIsAllowNegativeInventory(),
                isDiscountDetailOpen,priceCheckMode==1,
                UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),productIdText,productArray,"",
                UserLoginInfo.getInstances().getIsOpenIO(),
                UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),
                UserLoginInfo.getInstances().getSaleTaxRate())),productBean,1, event.getSnList(), event.isBarcode());
        presenter.start();
        dialog.show();
        if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog(dialog);
        }
    }

    // 初始化纸质单据图片备注
    private void initImageRemark() {
        // Product type 2 has no paper-bill image.
        if (BusiUtil.getProductType() == 2) {
            return;
        }
        TextView picTextView = (TextView) findViewById(R.id.tv_pic);
        ImageView photoView = (ImageView) findViewById(R.id.aa_photo);
        View imageRemarkLayout = findViewById(R.id.ll_image_remark);
        imageRemarkLayout.setOnClickListener(v -> onImageRemarkClick(v));
        imageRemarkLayout.setOnLongClickListener(v -> onImageRemarkLongClick(v));
        billImageUploadUtil.setOnCloseImageCallBack(() -> clearPhoto(photoView, imageRemarkLayout, picTextView));
        // With an uploaded image the block shows it and offers the detail view; otherwise the
        // placeholder and upload label show.
        if (StringUtil.isStringNotEmpty(imageUrl)) {
            imageRemarkLayout.setVisibility(View.VISIBLE);
            AsyncImageLoader.loadImageByPicasso(photoView, imageUrl, Integer.valueOf(R.drawable.no_photo), this);
            picTextView.setText("查看详情");
            refreshRemarkButton();
        } else {
            photoView.setImageResource(R.drawable.no_photo);
            picTextView.setText("上传纸质单据");
        }
    }

    private void onImageRemarkClick(View v) {
        // Viewing or uploading needs online mode.
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToast(getString(R.string.notOnline_pattern));
            return;
        }
        if (StringUtil.isStringNotEmpty(imageUrl)) {
            Intent intent = new Intent(this, PreviewImageActivity.class);
            intent.putExtra("ImageUrl", imageUrl);
            intent.putExtra("CanDownload", true);
            startActivity(intent);
        } else {
            billImageUploadUtil.showContextPad(0);
        }
    }

    private boolean onImageRemarkLongClick(View v) {
        // Long press offers image actions only when an image exists; the event is always consumed.
        if (StringUtil.isStringNotEmpty(imageUrl)) {
            billImageUploadUtil.showContextPad(1);
        }
        return true;
    }

    private void clearPhoto(ImageView photoView, View imageRemarkLayout, TextView picTextView) {
        // Called by the upload helper when the image is closed; clears the image and relabels the
        // remark button.
        imageUrl = "";
        imageKey = "";
        photoView.setImageResource(R.drawable.order_add_photo_btn);
        imageRemarkLayout.setVisibility(View.GONE);
        picTextView.setText("上传纸质单据");
        AndroidUtil.showToast("删除成功");
        refreshRemarkButton();
    }

}
