/*
 * Runs a sale-entry screen whose lines may each ship from their own warehouse. It covers a new
 * sale, a copy of a sale (SaleId extra) and an order turned into a sale (SaleOrderId extra). Lines
 * are field-name maps in the static listData. Picker, scanner and line-edit results arrive in
 * onActivityResult and end in updateProductView, which redraws the rows and recomputes the totals.
 * Every server reply passes through handle, keyed by action name. getSOBState, reached from the
 * account-set state reply, builds the form through initView at start-up, and submits the sale
 * while isFinishSaveRequested is set, once saveService and checkCustomerDebtAndPay have passed.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import android.content.DialogInterface;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import java.util.Date;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import android.view.WindowManager;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import com.obbedor.app.core.views.RoundBackgroundColorSpan;
import java.io.Serializable;
import android.view.KeyEvent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;

/**
 * Also acts as the click listener for the warehouse, account, sale-user, client, scan, model,
 * add-product, base-data and toggle views that initView wires to this; onClick tells them apart by
 * view id, and unlisted ids fall through to the default case.
 */
public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Same text as the preference key prefix that initView and the send toggle in onClick write
	 * literally, with prefKeySuffix appended, to remember whether the send-info section was left
	 * open.
	 */
	private final String activityTag = "IsOpenSendKey";
	/**
	 * Payable amount after discount, other fees and odd-amount handling. calculateShouldPay writes
	 * it, and calculateReceive, refreshDebtView, the deposit watcher and the credit check read it
	 * back.
	 */
	private FormEditText amountInput = null;
	/**
	 * Amount received. calculateReceive fills it from the payable amount until the user has edited
	 * it (isRealPayChanged), and locks it for the mobile-payment account types "1" and "2".
	 */
	private FormEditText receiveAmtEdit = null;
	/**
	 * Other fees, added after the discount; any text change reruns calculate, so payable and
	 * received follow immediately.
	 */
	private FormEditText otherAmtView = null;
	/**
	 * Settlement account. Its selected value is what saveService validates and getSOBState
	 * submits, while accountId and accountType mirror it for the payment logic.
	 */
	private DropDownView accountDropDown = null;
	/**
	 * Sale user. Its selected value is what saveService validates, the warehouse-permission checks
	 * send, and getSOBState submits.
	 */
	private DropDownView saleUserDropDown = null;
	private DropDownView sendTypeDropDown = null;
	/**
	 * Header warehouse view. Product type 2 hides it, and clicking it opens the common picker with
	 * the current warehouseId preselected.
	 */
	private DropDownView warehouseDropDown;
	/**
	 * Client selector. It holds the loaded client list for suggestions and name-to-id lookup, and
	 * its getText is the client name that every check and the save use.
	 */
	private FormCanEditSaleSpinner clientSpinner = null;
	/**
	 * Bill number field. initSaleNo fills it from the bill-number reply; in order mode
	 * initOrderFormData makes it read-only.
	 */
	private FormEditText billNoView = null;
	/**
	 * Created anew by each showPaymentPopup call. startPay, the request-9 result and the bar-pay
	 * reply check it for null and read its remember flag before storing the payment choice.
	 */
	private SelectPaymentPopup paymentPopup;

	/**
	 * Sends every stock, warehouse, customer, print and save request; replies come back through
	 * handle.
	 */
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	boolean isFirstLoad = true;
	boolean isCanEdit = true;
	String searchKey = "";
	boolean isScanning = false;
	String billState = "0";
	AutoCompleteTextView searchInput = null;
	/**
	 * Parsed SaleDetail extra. initFormData (copy mode) and initOrderFormData (order mode) read
	 * every header and detail value from it, and the admin branches read its sale user.
	 */
	JSONObject saleData = null;
	/**
	 * Cancelled by finish, onDestroy and several exit paths. Once a java.util.Timer is cancelled
	 * it accepts no new tasks, so the network check lives only as long as this screen.
	 */
	Timer timer = new Timer();
	/**
	 * Runs on the timer thread every five seconds from onCreate, and posts to the UI thread so
	 * that CheckNetTask is always started from the main thread.
	 */
	TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CheckNetTask().execute(new String[]{""});
				}
			});
		}
	};

	/**
	 * Preference key prefix for the retail/wholesale choice; prefKeySuffix is appended so that
	 * each user and account set keeps its own value.
	 */
	private String saleTypeSaveKey = "saletypesavekey";
	/**
	 * Preference key prefix for the rate-or-amount discount mode, read by initView in new-sale
	 * mode and written by the discount toggle.
	 */
	private String discountTypeSaveKey = "discounttypesavekey";
	/**
	 * Menu id whose add/edit permission decides in onCreate whether the client text can be edited
	 * at all.
	 */
	private String clientMenuId = "120101";

	private String taxIncludedAmt = "";
	private String clientName = "";
	private String afterTaxAmount = "";
	/**
	 * Pre-tax total as a money string. Besides calculateShouldPay, the discount watcher uses it as
	 * the upper bound for a discount amount, and refreshRateAmount uses it to scale tax in amount
	 * mode.
	 */
	private String preTaxTotal = "";
	/**
	 * Confirmation dialog shown after each scan. The code button drops it, so that the next scan
	 * result builds a fresh one reset to the default warehouse.
	 */
	private BusiContinueScanProductDialog continueScanDialog = null;
	/**
	 * Last barcode lookup reply; handleScanResult reads the product from its Data object.
	 */
	private JSONObject barCodeData = null;
	private String accountId = "";
	/**
	 * The values "1" and "2" mark mobile-payment accounts throughout. For them the received amount
	 * is locked to the amount due, saving goes through payment, and "1" chooses the first
	 * pay-channel string passed to the pay calls.
	 */
	private String accountType = "";
	private String saleUserId = "";
	private String branchName = "";
	private String saleId = "";
	private boolean isShowProductPrice = true;
	private boolean isShowCostPrice = true;
	/**
	 * Product being added from a scan or serial pick. The dialog buttons, the serial result
	 * (request 21) and the stock reply read or update it, and adding a line sets it back to null.
	 */
	private JSONObject currentProduct = null;
	private String clientName2 = "";
	/**
	 * Client price tier as text. calculatePrices uses "1" to "3" to pick PFPrice1 to PFPrice3, and
	 * the tier is also passed to scanners and line editors.
	 */
	private String clientRank = "";
	/**
	 * Prior-period arrears from the overdue reply (LastAccountPeriodAmt). checkCustomerDebtAndPay
	 * adds it to the payable amount when testing the credit limit; it starts as "0".
	 */
	private String arrearsAmt = "0";
	private boolean isSnOpen = false;
	private boolean isTaxRateOpen = false;
	/**
	 * True while a barcode payment awaits its reply. During that time the waiting page is visible
	 * and the back key asks before leaving.
	 */
	private boolean isPaying = false;
	/**
	 * Header warehouse, set by the defaults reply or the warehouse-list reply. It seeds the
	 * product picker and the model picker, and getSOBState submits it, while each line keeps its
	 * own WarehouseId.
	 */
	private String warehouseId = "";
	private boolean isAutoCompleteReceAmt = true;
	private boolean isFirstResume = true;
	private boolean isFromOrder = false;
	private int selectedProductIndex = 0;
	private String warehouseName = "";
	private String sendAddress = "";
	/**
	 * Holds the remembered payment choice: HasPayRecore, plus PayRecordType 1 for the pay-code
	 * screen or 2 for the mobile pay screen. startPay and the save gate read it.
	 */
	private SharedPreferences payRecordPrefs = null;
	private SalePayBusiness salePayBusiness = null;
	private boolean isSaving = false;
	private boolean isSynced = false;
	private String receiverName = "";
	private String receiverPhone = "";
	private String snProductId;
	private String snWarehouseId;
	private String sourceBillId;
	private String sourceBillNo;
	private String taxRate = "";
	private String remark = "";
	private boolean isRealTimeIO = false;
	private boolean hasWarehouseLoaded = false;
	private JSONArray warehouseArray;
	private int pageIndex = 1;
	private int totalCount = 0;
	private boolean isSendOpen = false;
	private boolean isSendChecked = false;
	private int snCount = 0;
	private boolean canEditPrice = true;
	private boolean canEditDiscount = true;
	private boolean isPriceChanged = false;
	private int decimalDigits;
	private boolean isWarehouseChanged = false;
	private boolean isShowSaleUser = true;
	private boolean isShowAccount = true;
	/**
	 * Read once, when the activity is constructed. It turns on per-line DiscountRate values, which
	 * applyDiscountPrices converts into submitted prices.
	 */
	private boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
	

	/**
	 * Sum of SaleCount over every row of the source order, set by initOrderFormData.
	 * refreshProductList and calculateShouldPay compare current totals with it to see whether
	 * counts changed.
	 */
	private double saleItemCount = 0;
	
	/**
	 * Shared by the zero-price and credit dialogs, so that their button handlers can dismiss
	 * whichever one is showing.
	 */
	Dialog dialog = null;

	/**
	 * Static, so it outlives the activity and can be filled from outside through
	 * addProductInforToListData. Each entry is one sale line keyed by field name; initView,
	 * goBack, backReload, openSaleList and confirmExit clear it.
	 */
	static public List<Map<String ,Object>> listData = new ArrayList<Map<String ,Object>>();
	
	/**
	 * Whole-order discount amount from the source order, set only when its DiscountType is 1.
	 * initOrderFormData spreads it over the lines, and calculateShouldPay uses it as the total
	 * when no count has changed.
	 */
	private double discountAmount = 0;

	private TitleBarView titleBar = null;
	private JSONArray snListArray = null;
	private boolean hasDeletedProduct = false;
	/**
	 * Counts rows drawn without a warehouse. The toast shows only when it becomes 1, and
	 * markUnavailableWarehouse sets it to 2 so that this toast does not also appear beside its
	 * own.
	 */
	private JSONObject orderFormData = null;
	private int emptyWarehouseCount = 0;

	/**
	 * Per-row original counts, compared by index in refreshProductList to decide whether the
	 * recalculation tip appears.
	 */
	private List<Double> originalCounts;
	/**
	 * For each product-plus-warehouse key, the units the source order already takes, built by
	 * accumulateWarehouseCount. loadCurStoreCounts adds them to server stock, and the line editor
	 * receives them as SaleCountInSaleOrder.
	 */
	private Map<String, Double> curStoreCounts = new HashMap<String, Double>();
	/**
	 * Set by any text change in the client view. It is cleared once the focus-loss overdue query
	 * is sent or its reply arrives.
	 */
	private boolean isClientChanged = false;
	
	/**
	 * Static current tax rate text. findProductIndex matches rows against it, and adding a product
	 * or opening the product picker resets it to defaultSaleTaxRate.
	 */
	public static String taxRateStr = "";

	/**
	 * When true, saveService skips the empty-client and empty-list checks. A failed save or
	 * print-setting reply sets it back to false.
	 */
	private boolean isPointEnabled = false;
	
	private double discountRate;
	private double discountMoney;
	/**
	 * Cleared when the user switches to amount discount. The first calculateShouldPay run outside
	 * typing after that only sets it back to true, and skips the back-calculation that one time.
	 */
	private boolean isDiscountAmountMode = true;
	/**
	 * True between beforeTextChanged and afterTextChanged of the discount field, so that
	 * calculateShouldPay does not overwrite the field while the user's own change is being
	 * applied.
	 */
	private boolean isDiscountEditing = false;
	/**
	 * Turned off while calculateShouldPay writes a back-calculated amount into the discount field,
	 * so that the watcher neither range-checks nor recalculates in response to that write.
	 */
	private boolean isDiscountListening = true;

	/**
	 * Set by refreshProductList once the recalculation tip has been shown; from then on
	 * calculateShouldPay rebuilds the discount amount from per-line shares whenever the user is
	 * not typing.
	 */
	private boolean isBackCalculated = false;
	
	/**
	 * Receives messages from the shake listener created in onCreate; message 10 opens the help
	 * page unless IsOpenHelpPage is set.
	 */
	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if(!IsOpenHelpPage)
						shakeAction();
					break;
			}
			
		}
		
	};
	
	/**
	 * Merges an externally built line into the shared list. When findProductIndex finds a row with
	 * the same product or package, unit, formatted price, tax rate and warehouse, the counts are
	 * added and the amounts rebuilt; otherwise the map is appended as a new line.
	 */
	public static void addProductInforToListData(Map<String,Object> data)
	{
		// Recreates the list only when it is null; normally the static list already exists.
		if(listData==null) listData = new ArrayList<Map<String,Object>>();
		String salePrice = data.get("SalePrice").toString();
		double saleCount = StringUtil.strToDouble((String)data.get("SaleCount"));
		// An empty price counts as 0.00 for matching and amounts, but a map stored as a new line
		// keeps its own SalePrice value.
		if(StringUtil.isStringEmpty(salePrice)) salePrice = "0.00";
		
		int index = findProductIndex((String)data.get("ProductId"), (String)data.get("ProductUnit"), salePrice,(String)data.get("WarehouseId"));
		if(index != -1)
		{
			Map<String , Object> listItem = listData.get(index);
			// Example: an existing row of 2 merged with 3 at 10.00 becomes 5 with SaleAmt 50.00;
			// at rate 13, TaxAmt is 6.50 and AfterTaxAmt 56.50 at two money digits.
			double cnt = StringUtil.strToDouble((String)listItem.get("SaleCount"));
			cnt = StringUtil.add(cnt, saleCount);
			listItem.put("SaleCount", StringUtil.doubleToStringForCount(cnt, UserLoginInfo.getInstances().getCountDecimalDigits()));
			double amt = StringUtil.mul(cnt, StringUtil.strToDouble(salePrice));
			// The tax below uses defaultSaleTaxRate, which is written into taxRateStr here, after
			// findProductIndex has already matched against the earlier value.
			taxRateStr = defaultSaleTaxRate;
			double taxAmt = StringUtil.mul(amt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
			listItem.put("TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
			listItem.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + amt), BaseActivity.MoneyDecimalDigits));
			listItem.put("SaleAmt", StringUtil.parseMoneyEdit("" + amt, BaseActivity.MoneyDecimalDigits));
			// Serials are appended to the existing row's array only when that row is
			// serial-managed (SNManage "1") and both maps carry SNList; the row's array is changed
			// in place.
			if(listItem.get("SNManage").equals("1")&&listItem.containsKey("SNList")&&data.containsKey("SNList"))
			{
				JSONArray newList = (JSONArray)data.get("SNList");
				JSONArray oldList = (JSONArray)listItem.get("SNList");
				for(int i=0;i<newList.length();i++)
				{
					try {
						oldList.put(newList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// When nothing matches, the caller's map itself is stored, so later changes to that
			// map also change the line.
			listData.add(data);
		}
	}
	
	/**
	 * Returns the index of the first row matching all five keys, or -1. The tax rate compared is
	 * the static taxRateStr, not a value from the caller's row.
	 */
	private static int findProductIndex(String productId, String unit, String salePrice,String warehouseId)
	{
		for(int i=0;i<listData.size();i++)
		{
			Map<String ,Object> map = listData.get(i);
			String pId = map.get("ProductId").toString();
			String pUnit = BusiUtil.getValueFromMap(map,"ProductUnit");
			
			// A package row (one with PTId) is matched by its package id, and its unit counts as
			// equal to whatever unit is asked for.
			if(map.containsKey("PTId"))
			{
				pId = map.get("PTId").toString();
				pUnit = unit;
			}
			
			// Price and rate are both formatted to MoneyDecimalDigits before comparing, so "10"
			// and "10.00" match; warehouse ids must be exactly equal.
			if(productId.equals(pId)&&unit.equals(pUnit)&&StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map,"SalePrice"),BaseActivity.MoneyDecimalDigits)) && 
					StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map,"TaxRate"),BaseActivity.MoneyDecimalDigits))&&warehouseId.equals(BusiUtil.getValueFromMap(map,"WarehouseId")))
				return i;
		}
		return -1;
	}
	
	/**
	 * Returns, as a new array, the serials recorded in allSnMap for productId that are not listed
	 * in jsonArr, compared by SerialId. With no map entry the result is empty, and with jsonArr
	 * null every recorded serial is returned; the scan paths pass null and give the result to the
	 * serial picker as OtherSelectedSn.
	 */
	public static JSONArray filterSn(String productId,JSONArray jsonArr)
	{
		JSONArray newArr = new JSONArray();
		if(allSnMap!=null&&allSnMap.containsKey(productId))
		{
			List<JSONObject> list = allSnMap.get(productId);
			for(int i=0;i<list.size();i++)
			{
				JSONObject jo = list.get(i);
				try {
					String serialId = jo.getString("SerialId");
					boolean isDelete = false;
					if(jsonArr!=null)
					{
						for(int j=0;j<jsonArr.length();j++)
						{
							if(jsonArr.getJSONObject(j).getString("SerialId").equals(serialId))
							{
								isDelete = true;
								break;
							}
						}
					}
					if(!isDelete)
						newArr.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return newArr;
	}
	
	/**
	 * Drops matching SerialId entries from the product's list inside allSnMap. The list is the
	 * map's own, so later filterSn calls see the change; nothing happens when the map or the
	 * product's list is absent.
	 */
	public static void removeSnFromAllSnMap(String productId,String serialId)
	{
		if(allSnMap!=null)
		{
			List<JSONObject> list = allSnMap.get(productId);
			if(list!=null)
			{
				for(int i=0;i<list.size();i++)
				{
					JSONObject jo = list.get(i);
					try {
						if(jo.getString("SerialId").equals(serialId))
						{
							list.remove(jo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Sets up the shared views and sends the start-up queries. The form itself is filled later by
	 * initView, once the real-time IO reply has led to querySOBState and the state reply has
	 * arrived.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The listener posts to messageHandler; onResume registers it with the accelerometer, and
		// onStop removes it.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		// The network check starts at once and repeats every 5000 ms until the timer is cancelled.
		timer.schedule(refreshTask, 0, 5000);
		setContentView(R.layout.sale_save_for_multi_warehouse);

		titleBar = (TitleBarView)findViewById(R.id.titleBar);

		clientSpinner = (FormCanEditSaleSpinner)findViewById(R.id.clientId);
		// This is the same preference file that holds the sale-type, discount-type and send
		// toggles.
		payRecordPrefs = this.getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
		clientSpinner.setBtnEnabled(true);
		clientSpinner.setSaleContactSearch();
		saleUserDropDown = (DropDownView)findViewById(R.id.saleUser);

		salePayBusiness = new SalePayBusiness(this);
		commonBusiness = new CommonBusiness(this);

		// Product type 2 hides the model button, the warehouse view and both send sections. Other
		// types instead show the timeout dialog when the login is past its deadline.
		if(2 == BusiUtil.getProductType())
		{
			findViewById(R.id.product_model_btn).setVisibility(View.GONE);
			findViewById(R.id.split_line).setVisibility(View.GONE);
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			clientSpinner.showLine(false);
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}
		else
		{
			if(UserLoginInfo.getInstances().getIsDeadLine())
			{
				showTimeoutDialog();
			}
		}

		// Without add/edit rights on the client menu, the client text cannot be edited and no
		// watcher is installed.
		if(!BusiUtil.getPermByMenuId(clientMenuId, BusiUtil.PERM_ADD_EDIT))
		{
			clientSpinner.setCanEdit(false);
		}
		else
		{
			clientSpinner.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
					// Once the client list is loaded, a typed name is looked up for its id, and
					// both are stored as the spinner's related id and name.
					if (null != clientSpinner.getDataArray() && clientSpinner.getDataArray().length() > 0) {
						String clientName = s.toString();
						String clientId = clientSpinner.getClientIdByClientName(clientName);
						clientSpinner.setRelateId(clientId);
						clientSpinner.setRelateName(clientName);
					}
					// Matching one fixed client name hides the sync-to-client row; any other text
					// shows it again.
					if(s.toString().equals("\u7ebf\u4e0a\u4e34\u65f6\u5ba2\u6237"))
					{
						findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
					}
					else
					{
						findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {}

			});
		}


		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		SettingBusiness settingBusiness = new SettingBusiness(this);

		// Replies come back through handle: SysConfig sets oweState, SysConfigValue sets
		// checkSalePrice, and the AutoCompleteSaleReceAmt value sets autoCompleteReceAmt.
		try {
			settingBusiness.querySysConfig(UserLoginInfo.getInstances().getContactId());

			settingBusiness.querySysConfigValue("IsCheckSalePrice");

			settingBusiness.querySysConfigValueForAutoCompleteSaleReceAmt("AutoCompleteSaleReceAmt");

			// Asks for every warehouse in one page (page 1, size Integer.MAX_VALUE). The reply
			// fills warehouseList and the default warehouse, and closes the screen after an alert
			// when no warehouse is allowed or some are locked.
			saleAndStorageBusiness.queryWareHouseDropDownList(
					UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE,
					UserLoginInfo.getInstances().getUserId(),
					"0");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The serial and tax-rate replies set isOpenSn, isOpenSaleTaxRate and defaultSaleTaxRate,
		// which the detail rebuilds and line adds depend on.
		queryIsOpenSn();
		querySaleTaxRateIsOpenAndValue();

		// Sent last. Its reply records IsOpenIO and calls querySOBState, whose state reply in turn
		// builds the form.
		loadRealTimeIO();
	}
	
	/**
	 * Requests the real-time in/out setting; the catch covers the JSONException that the query
	 * method declares.
	 */
	private void loadRealTimeIO(){
		try {
			// never thrown; keeps the JSONException handler valid
			if(false)
			{
				throw (JSONException) null;
			}
			saleAndStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Batch warehouse view. Choosing from it returns with request code 81, and selectWarehouse
	 * applies the choice to every line.
	 */
	private DropDownView batchWarehouseView;
	boolean firstSaleFlag;
	/**
	 * Set once an overdue reply arrives; handlePrintSetting then passes the client's total balance
	 * to the print screen.
	 */
	boolean accountPeriodQueried;
	/**
	 * Branch of the bill: taken from the source bill in copy and order modes, otherwise filled by
	 * applyDefaultData from the login.
	 */
	String branchId;
	boolean secondSaleFlag;
	/**
	 * Text view inside clientSpinner. Its focusability stays off until a client source is ready,
	 * so that typing cannot start before the client list and warehouse exist.
	 */
	AutoCompleteTextView clientInput;
	/**
	 * Set by the save button. getSOBState submits the sale only while it is true, and the
	 * mobile-payment checks clear it whenever they stop the save.
	 */
	private boolean isFinishSaveRequested;
	/**
	 * Sale user of the source bill. It is used instead of the current user for the permission
	 * check when an admin copies a bill or converts an order.
	 */
	private String billUserId;
	/**
	 * True when the discount field holds a percentage, false when it holds an amount. It is
	 * restored from preferences in new-sale mode and from DiscountType in copy and order modes.
	 */
	private boolean isDiscountRate = true;
	/**
	 * True for retail, false for wholesale. It chooses the price fields, the sale-type image, the
	 * SaleType extra sent to scanners, and the RefPrice of new lines.
	 */
	private boolean isSaleType;
	private String pendingSaleId;
	/**
	 * User id plus account-set id run through MD5, appended to preference keys so that each user
	 * and account set keeps separate toggles; only the new-sale branch of initView sets it.
	 */
	private String prefKeySuffix;
	/**
	 * Whether the send-info section is open; getSOBState sends date, contact and address only when
	 * it is true.
	 */
	private boolean hasSendInfo;
    /**
     * Source order id from the SaleOrderId extra. Non-empty means order-to-sale mode, which
     * changes validation, warehouse handling, repricing and the delete-last-line behaviour.
     */
    private String billId;
    /**
     * Deposit left on the source order (RestDeposit extra). Above 0 it shows the deduction field,
     * and calculateReceive takes it off the amount due.
     */
    private double depositAmt;
	/**
	 * When true, the next warehouse-permission reply is used only to check the chosen sale user: a
	 * missing permission clears the sale user, the list is redrawn and the flag resets.
	 */
	private boolean isAdminSelected;
	private String detailClientName;
	/**
	 * Set once the received field has had focus and then changed. Afterwards calculateReceive
	 * writes the field's own text back instead of the payable amount.
	 */
	private boolean isRealPayChanged;
	/**
	 * Becomes true the first time the received field gains focus and never resets, so changes made
	 * before that, by calculateReceive, are not taken as user edits.
	 */
	private boolean isRealPayFocused;

    /**
     * Wires listeners and fills the form for one of three modes: copy (SaleId extra),
     * order-to-sale (SaleOrderId extra) or new. It ends by computing totals; getSOBState calls it
     * once the account set is usable.
     */
    private void initView() {

    	// Starts from an empty shared list, so lines left over from an earlier screen are not
    	// carried in.
    	listData.clear();
        depositAmt = 0.0;

        // A SaleId extra makes this a copy. It also marks the save as not new and picks the copy
        // help page.
        if (getIntent().hasExtra("SaleId"))
        {
    		saleId = getIntent().getStringExtra("SaleId");
    	}	

        // Only the client name is taken here; the full detail is parsed again below for the mode
        // in use.
        if (getIntent().hasExtra("SaleDetail")) {
            String clientName = "";
            try {
                clientName = new JSONObject(getIntent().getStringExtra("SaleDetail")).getString("ClientName");
                detailClientName = clientName;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The save button only flags that a real save is wanted; getSOBState checks the flag when
        // the state reply comes back.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                isFinishSaveRequested = true;
                saveService();
            }
        },"保存");

        // Hidden until updateProductView finds at least one line.
        titleBar.setBtnRightFirst(false);

    	titleBar.setBtnLeftOnClickListener(new View.OnClickListener()
		{
			@Override
			@Instrumented
			public void onClick(View view)
			{
				VdsAgent.onClick(this, view);
				confirmExit(false);
			}
		});

    	amountInput = (FormEditText)findViewById(R.id.sale_shouldPayAmt);
        receiveAmtEdit = (FormEditText)findViewById(R.id.realPayAmt);
        receiveAmtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    isRealPayFocused = true;
            }
        });
        warehouseDropDown = (DropDownView)findViewById(R.id.warehouse);
    	warehouseDropDown.setOnClickListener(this);

    	accountDropDown = (DropDownView)findViewById(R.id.account);
    	accountDropDown.setOnClickListener(this);
    	saleUserDropDown = (DropDownView)findViewById(R.id.saleUser);
    	saleUserDropDown.setOnClickListener(this);
    	clientSpinner.setOnClickListener(this);
    	LinearLayout code = (LinearLayout)findViewById(R.id.code_btn);
    	code.setOnClickListener(this);
    	LinearLayout scanModel = (LinearLayout)findViewById(R.id.product_model_btn);
    	scanModel.setOnClickListener(this);
    	
    	billNoView = (FormEditText)findViewById(R.id.BillNo);
        LinearLayout addProductBtn = (LinearLayout)findViewById(R.id.add_product);
        addProductBtn.setOnClickListener(this);
        
        otherAmtView = (FormEditText)findViewById(R.id.otherAmt);
        // Any change to other fees recomputes the payable and received amounts.
        otherAmtView.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				calculate();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			public void afterTextChanged(Editable s){}
		});
        
        // Each change of the received amount refreshes the this-time and total debt labels.
        // afterTextChanged counts a change as a user edit only after the field has had focus.
        receiveAmtEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				refreshDebtView();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			public void afterTextChanged(Editable s)
			{
		         if(isRealPayFocused) {
                    isRealPayChanged = true;
                }
			}
		});

		// The same field holds a percentage or an amount, depending on isDiscountRate. The watcher
		// checks the range, then recomputes totals and tax.
		final FormEditText discountRateView = (FormEditText)findViewById(R.id.discountRate);
		discountRateView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Skipped while calculateShouldPay writes a back-calculated amount into the field.
				if(isDiscountListening)
				{
					String str = discountRateView.getText();
					double discountRate = StringUtil.strToDouble(str);
					if(isDiscountRate)
					{
						// Example: 120 or -5 is replaced by 100. That setText fires this watcher
						// again; 100 passes the check, and the totals are recomputed there.
						if(discountRate > 100||discountRate<0)
						{
							discountRateView.setText("100");
							return;
						}
					}
					else
					{
						// In amount mode the discount must stay between 0 and the pre-tax total
						// (preTaxTotal). With 50.00, entering 60 resets to 0.00 and shows a toast.
						if(discountRate > StringUtil.strToDouble(preTaxTotal) || discountRate < 0)
						{
							discountRateView.setText("0.00");
							showToastMessage("折扣额不能大于合计金额");
							return;
						}
					}

					// Totals first, then the tax amount; both read the discount field directly.
					calculate();
					refreshRateAmount();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				isDiscountEditing = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				isDiscountEditing = false;
			}
		});
		// Sets today's dates and sends the bill-number and client-list queries.
		initField();
        String userName = UserLoginInfo.getInstances().getUserName();
		// Defaults the sale user to the logged-in user, with the employee suffix except for
		// product type 2.
		if(2!=BusiUtil.getProductType())
            saleUserDropDown.setText(UserLoginInfo.getInstances().getUserId()
                    ,userName+"（员工）");
        else
            saleUserDropDown.setText(UserLoginInfo.getInstances().getUserId()
                    ,userName);

        findViewById(R.id.show_base_data).setOnClickListener(this);
        findViewById(R.id.discount_type_img).setOnClickListener(this);
        findViewById(R.id.sale_type_img).setOnClickListener(this);
        // The client text stays unfocusable until applyDefaultData, initFormData,
        // initOrderFormData or a client-picker result makes it editable.
        clientInput = clientSpinner.getValueView();
        clientInput.setFocusable(false);
        clientInput.setFocusableInTouchMode(false);
        clientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isClientChanged = true;
            }
        });
        // When the user leaves a changed client text, the overdue and credit data for that name
        // are requested; the reply fills the debt labels and the credit fields.
        clientInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && isClientChanged) {
                    isClientChanged = false;
                    String clientName = clientSpinner.getText();
                    if (StringUtil.isStringNotEmpty(clientName)) {
                        try {
                            commonBusiness.queryIsOverdueByClientName(clientName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        clientInput.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                // Only warns: with multi-warehouse mode off, no warehouse chosen and a product
                // type other than 2, the user is told to pick a warehouse first.
                if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && StringUtil.isStringEmpty(warehouseId) && BusiUtil.getProductType() != 2) {
                    Toast toast = Toast.makeText(SaleAddForMultiWarehouseActivity.this, "请先选择出库仓库", Toast.LENGTH_LONG);
                    VdsAgent.showToast(toast);
                }
            }
        });
        // Picking a suggested client copies its contact, phone and receiving address into the send
        // fields and hides the keyboard.
        clientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);

                JSONObject jo = (JSONObject) parent.getItemAtPosition(position);
                try {
                    String clientName = jo.getString("ClientName");
                    clientInput.setText(clientName);
                    Selection.setSelection(clientInput.getText(),clientName.length());
                    String link = BusiUtil.getValue(jo,"ClientLink");
                    String tel = BusiUtil.getValue(jo,"ClientTel");
                    String address = BusiUtil.getValue(jo,"ReceAddress");

                    FormEditText linkMan = (FormEditText) findViewById(R.id.link_man);
                    FormEditText linkTel = (FormEditText) findViewById(R.id.link_tel);
                    FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
                    sendAddress.setMaxLength(100);

                    //如果有联系人则自带
                    linkMan.setText(link);
                    linkTel.setText(tel);
                    sendAddress.setText(address);
                    
                    AndroidUtil.hideSoftInput(SaleAddForMultiWarehouseActivity.this, clientInput);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
        sendAddress.setMaxLength(100);

        // Copy mode: the title changes, and the sale detail rebuilds the lines. Warehouse rights
        // are then checked for the current user, or for the bill's sale user when the login is an
        // admin.
        if(StringUtil.isStringNotEmpty(saleId))
        {
            titleBar.setTitle("复制新增销售");
            if(getIntent().hasExtra("SaleDetail"))
            {
                String str = getIntent().getStringExtra("SaleDetail");
                if(StringUtil.isStringNotEmpty(str))
                {
                    try {
                        saleData = new JSONObject(str);
                        initFormData();
                        if (!UserLoginInfo.getInstances().getIsAdmin()) {
                            checkWarehousePerm(UserLoginInfo.getInstances().getUserId());
                        } else {
                            billUserId = getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleUser);
                            checkWarehousePerm(billUserId);
                            // With isAdminSelected set, the permission reply only checks the
                            // chosen sale user and leaves line warehouses alone.
                            isAdminSelected = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(getIntent().hasExtra("SaleOrderId"))
        {
            billId = getIntent().getStringExtra("SaleOrderId");

            if(getIntent().hasExtra("RestDeposit")) {
                depositAmt = getIntent().getDoubleExtra("RestDeposit",0.0);
                // A deposit above 0 shows the deduction field, prefilled with the whole deposit.
                if(depositAmt > 0) {

                    final FormEditText text = (FormEditText) findViewById(R.id.fet_deductDeposit);
                    text.setVisibility(View.VISIBLE);
                    text.setText(StringUtil.doubleToString(depositAmt));
                    text.addOnTextChangeListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // A deduction above the remaining deposit is reset to the deposit with
                            // a toast; that setText fires this watcher again.
                            if (StringUtil.strToDouble(s.toString()) > depositAmt) {
                                text.setText(StringUtil.doubleToString(depositAmt));
                                AndroidUtil.showToastMessage(SaleAddForMultiWarehouseActivity.this, "扣除订金不能大于原单剩余订金！", Toast.LENGTH_LONG);
                            } else {
                                refreshDebtView();
                                // For mobile accounts, received becomes payable minus deduction.
                                // Example: payable 80 and a typed deduction of 90 give balance
                                // -10, so received is set to 0.00 and the deduction to 80.
                                if ("1".equals(accountType) || "2".equals(accountType)) {
                                    double inputVal = StringUtil.strToDouble(text.getText());
                                    double balance = StringUtil.strToDouble(amountInput.getText()) - inputVal;
                                    if (balance >= 0) { //大于等于0 表面收款已经抵消
                                        receiveAmtEdit.setText(StringUtil.doubleToString(balance));
                                    } else {
                                        receiveAmtEdit.setText("0.00");
                                        text.setText(StringUtil.doubleToString(inputVal + balance));
                                    }
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
            }

            titleBar.setTitle("新增订单转销售");
            findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
            if(getIntent().hasExtra("SaleDetail"))
            {
                String str = getIntent().getStringExtra("SaleDetail");
                if(StringUtil.isStringNotEmpty(str))
                {
                    try {
                        saleData = new JSONObject(str);
                        // The order lines are built first. Then each line's original warehouse and
                        // open count are saved, and the order's own per-warehouse counts are
                        // collected for the stock check.
                        initOrderFormData();
                        saveOldWarehouseInfo();
                        accumulateWarehouseCount();
                        if (!UserLoginInfo.getInstances().getIsAdmin()) {
                            checkWarehousePerm(UserLoginInfo.getInstances().getUserId());
                        } else {
                            isAdminSelected = true;
                            billUserId = getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleUser);
                            checkWarehousePerm(billUserId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            DropDownView saleDateView = (DropDownView) findViewById(R.id.saleDate);
            //把当前日期默认为开单日期
            saleDateView.setText(CommonUtil.getNowTimeStr());
        }
        else
        {
            // New-sale mode: the defaults reply, handled by applyDefaultData, fills branch,
            // warehouse, client and account.
            titleBar.setTitle("新增销售");
            try {
                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefKeySuffix = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
            try {
                prefKeySuffix = MD5.md5(prefKeySuffix);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences prefs = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            // Restores the last retail/wholesale choice, which saveZeroTipState stores after a
            // successful save.
            if(prefs.contains(saleTypeSaveKey + prefKeySuffix)){
                isSaleType  = prefs.getBoolean(saleTypeSaveKey+prefKeySuffix,true);
                ImageView discount_type_img  = (ImageView) findViewById(R.id.sale_type_img);
                if(isSaleType){
                    discount_type_img.setImageResource(R.drawable.icon_sale_type_sale);
                }else{
                    discount_type_img.setImageResource(R.drawable.icon_sale_type_pf);
                }
            }
            prefs = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            final FormEditText discountInput = (FormEditText)findViewById(R.id.discountRate);
            // Restores the last discount mode and resets the field to 100 or 0.00, with the
            // matching label.
            if(prefs.contains(discountTypeSaveKey + prefKeySuffix)){
                isDiscountRate = prefs.getBoolean(discountTypeSaveKey+prefKeySuffix,true);
                ImageView discount_type_img  = (ImageView) findViewById(R.id.discount_type_img);
                if(isDiscountRate){
                    discount_type_img.setImageResource(R.drawable.icon_discount_rate);
                    discountInput.setLabel("折扣率（%）");
                    discountInput.setText("100");
                }else{
                    discount_type_img.setImageResource(R.drawable.icon_discount_amt);
                    discountInput.setLabel("折扣额（元）");
                    discountInput.setText("0.00");
                }
            }
            prefs = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            // The send section opens, with today's send date, when it was left open last time.
            if(prefs.contains("IsOpenSendKey" + prefKeySuffix)) {
                hasSendInfo = prefs.getBoolean("IsOpenSendKey" + prefKeySuffix, false);
            }
            ImageView ableView = (ImageView) findViewById(R.id.send_image);
            if(hasSendInfo) {
                ableView.setImageResource(R.drawable.able);
                findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
                DropDownView send_date = (DropDownView) findViewById(R.id.send_date);
                send_date.setText(CommonUtil.getNowDateStr());
            } else {
                ableView.setImageResource(R.drawable.unable);
                findViewById(R.id.send_info_ll).setVisibility(View.GONE);
                findViewById(R.id.send_address_ll).setVisibility(View.GONE);
            }
        }
        // The send toggle works in every mode; onClick saves its state per user.
        ImageView ableView = (ImageView) findViewById(R.id.send_image);
        ableView.setOnClickListener(this);

        sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
        sendAddress.setTextHint("填写送货地址");
        sendAddress.setMinLines(3);
        // The reply sets printIp, which handlePrintSetting uses for quick printing.
        loadDefaultPrintDevice();

        batchWarehouseView = (DropDownView) findViewById(R.id.ddv_warehouse);
        batchWarehouseView.setText("批量修改仓库");

        // Opens the warehouse picker; a result with code 1 under request 81 reaches
        // selectWarehouse.
        batchWarehouseView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(WiseActions.CommonHasHeadSelect_Action);
                intent.putExtra("ActionType", "1");
                intent.putExtra("SelectedId", "");
                intent.putExtra("ShowSelect", "0");
                startActivityForResult(intent,81);
            }
        });

        // Focus goes to the et_empty view, so no input field starts focused.
        findViewById(R.id.et_empty).requestFocus();

        // Totals are computed even before any line exists, so the amount fields start from a zero
        // total.
        calculateMoney();

        initListLayout();
    }

    /**
     * Passes the shared listData, the payable, deposit and received views, and the llBtn bar to
     * the root ResizeRelativeLayout.
     */
    private void initListLayout() {
        ResizeRelativeLayout rlMain = (ResizeRelativeLayout) findViewById(R.id.rl_main);
        rlMain.setListData(listData);
        List<View> viewList = new ArrayList<>();
        viewList.add(findViewById(R.id.txt_shouldPayAmt));
        viewList.add(findViewById(R.id.fet_deductDeposit));
        viewList.add(findViewById(R.id.realPayAmt));
        rlMain.setDoNotHideViewList(viewList);
        rlMain.setViewNeedToHide(findViewById(R.id.llBtn));
    }

    /**
     * 支持多仓库
     * 计算出每个产品在各仓库的累计值
     */
    private void accumulateWarehouseCount() {

        // Adds up, per product id plus warehouse id, how many units the order lines take. A
        // package line adds SaleCount times each component's PTCount: 2 packages holding 3 of a
        // component add 6. Lines without a warehouse are skipped.
        for(Map<String,Object> resultMap:listData)
        {
                if(resultMap.containsKey("PTId") && resultMap.containsKey("PackageDetail"))
                {
                    double ptCount = StringUtil.strToDouble(resultMap.get("SaleCount").toString());
                    String warehouseId = resultMap.get("WarehouseId").toString();
                    if(!StringUtil.isStringEmpty(warehouseId))
                    {
                        JSONArray packageDetail = (JSONArray) resultMap.get("PackageDetail");
                        for(int j=0;j<packageDetail.length();j++) {
                            try {
                                JSONObject obj = packageDetail.getJSONObject(j);
                                String ProductId = obj.getString("ProductId");
                                double ProductCount = obj.getDouble("PTCount");

                                // Keys are plain concatenations, the same form that
                                // loadCurStoreCounts, getSaleCountMap and the line-edit extras
                                // use.
                                String key = ProductId + warehouseId;
                                if (curStoreCounts.containsKey(key)) {
                                    curStoreCounts.put(key, StringUtil.add(curStoreCounts.get(key), StringUtil.mul(ptCount, ProductCount)));
                                } else {
                                    curStoreCounts.put(key, StringUtil.mul(ptCount, ProductCount));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                	String ProductId = resultMap.get("ProductId").toString();
                	String warehouseId = resultMap.get("WarehouseId").toString();
                	double ProductCount = StringUtil.strToDouble(resultMap.get("SaleCount").toString());
                	if(!StringUtil.isStringEmpty(warehouseId))
                	{
	                	String key = ProductId + warehouseId;
	                	if(curStoreCounts.containsKey(key)) {
							curStoreCounts.put(key, StringUtil.add(curStoreCounts.get(key), ProductCount));
						} else {
							curStoreCounts.put(key, ProductCount);
						}
                	}
                }
        }
    }

	private void saveOldWarehouseInfo() {
		
		// Remembers each line's original warehouse and NoReturnCount, as OldWarehouseId and
		// OldSaleCount, before the user can move lines to other warehouses.
		for(Map<String,Object> resultMap:listData) {
			if(resultMap.containsKey("WarehouseId")) {
				resultMap.put("OldWarehouseId", resultMap.get("WarehouseId").toString());
				resultMap.put("OldSaleCount", resultMap.get("NoReturnCount").toString());
			}
		}
	}





	private String saleOrderId;

	/**
	 * Client's outstanding total from the overdue reply (ReceiveAmt); refreshDebtView and
	 * handlePrintSetting add this bill's balance to it.
	 */
	String historyDebt;
	/**
	 * Whether the sale user is an employee rather than a guide; checkWarehousePerm checks
	 * warehouse rights only for employees.
	 */
	private boolean isEmployee;


	/**
	 * True when the payment popup's bar option was chosen, false for the QR option; startPay uses
	 * it when no payment choice is remembered.
	 */
	private boolean hasMobilePay;
	
	/**
	 * Sends the lines' warehouses for a rights check against userId. The reply in handle either
	 * validates the sale user (isAdminSelected) or clears warehouses that user may not use.
	 */
	private void checkWarehousePerm(String userId) throws JSONException {
		// A sale user who is not an employee is not checked, so the product view is refreshed at
		// once.
		if (!isEmployee) {
			this.updateProductView();
			return;
		}
		// 获取所有仓库ID
		// 检测是否有所有仓库权限
		
		Set<String> warehousListIds = new HashSet<String>();
		// With no lines nothing needs checking, so the list is redrawn at once and no request
		// follows.
		if (listData.size() <= 0) {
			this.updateProductView();
		} else {
			for (Map<String, Object> objMap : listData) {
				String warehouseId = objMap.get("WarehouseId").toString();
				if(StringUtil.isStringNotEmpty(warehouseId)){
					warehousListIds.add(warehouseId);
				}
			}
		}

		Iterator<String> itWarehouse = warehousListIds.iterator();
		JSONArray warehouseIds = new JSONArray();
		while (itWarehouse.hasNext()) {
			String warehouseId = itWarehouse.next();
			JSONObject wObj = new JSONObject();
			wObj.put("WarehouseId", warehouseId);
			warehouseIds.put(wObj);
		}
		// No request is sent when every line lacks a warehouse.
		if (warehouseIds.length() > 0) {
			SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
			saleOrderBusiness.isUserHasWarehousePerm(userId, warehouseIds);
		}
	}

	/**
	 * Shows this bill's unpaid part and the client's total debt. Example: payable 100, received 60
	 * and a deposit of 10 deducted give 30 this time; with historyDebt 20 the total shown is 50.
	 */
	private void refreshDebtView() {
		double moneyAmt = StringUtil
				.strToDouble(amountInput.getText());

		double useCustomerAmt = StringUtil
				.strToDouble(((FormEditText) findViewById(R.id.fet_deductDeposit))
						.getText());

		double receiveAmt = StringUtil.strToDouble(receiveAmtEdit.getText());

		TextView view_debt_this_time = (TextView) findViewById(R.id.debt_this_time);
		TextView view_debt_history = (TextView) findViewById(R.id.debt_history);

		double totalDept = StringUtil.strToDouble(historyDebt)
				+ (moneyAmt - receiveAmt - useCustomerAmt);
		String strTemp = moneyAmt - receiveAmt - useCustomerAmt + "";
		view_debt_this_time
				.setText(StringUtil.parseMoneyView(strTemp, MoneyDecimalDigits));
		view_debt_history.setText(StringUtil.parseMoneyView(totalDept + "",
				MoneyDecimalDigits));
	}
	
	/**
	 * Opens the payment-choice popup at the bottom with the screen dimmed to half alpha. Choosing
	 * an option sets hasMobilePay, closes the popup and calls querySOBState, so the pending save
	 * goes ahead.
	 */
	private void showPaymentPopup() {
		paymentPopup = new SelectPaymentPopup(SaleAddForMultiWarehouseActivity.this, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				switch (v.getId()) {
					case R.id.iv_close:
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						break;
					case R.id.ll_remember:
						paymentPopup.rememberToggle();
						break;
					// Both pay options first need a server connection; without it an alert shows
					// and the popup stays open.
					case R.id.ll_qr:
						if(!JoyinWiseApplication.isServer_can_connection()){
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
							break;
						}
						hasMobilePay = false;
						querySOBState();
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						// With remember ticked, the choice is stored so that later saves skip the
						// popup: PayRecordType 1 for this option, 2 for the bar option.
						if(paymentPopup.getIsRemember()){
							payRecordPrefs.edit().putBoolean("HasPayRecore",true).commit();
							payRecordPrefs.edit().putInt("PayRecordType",hasMobilePay ? 2 : 1).commit();
						}
						break;
					case R.id.ll_bar:
						if(!JoyinWiseApplication.isServer_can_connection()){
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
							break;
						}
						hasMobilePay = true;
						querySOBState();
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						if(paymentPopup.getIsRemember()){
							payRecordPrefs.edit().putBoolean("HasPayRecore",true).commit();
							payRecordPrefs.edit().putInt("PayRecordType",hasMobilePay ? 2 : 1).commit();
						}
						break;
					default:
						break;
				}
			}
		},accountType,receiveAmtEdit.getText());

		// 显示窗口
		SelectPaymentPopup popup = paymentPopup;
		View mainView = findViewById(R.id.rl_main);
		if (!(popup instanceof PopupWindow)) {
			popup.showAtLocation(mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		} else {
			VdsAgent.showAtLocation((PopupWindow) popup, mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		}

		setBackgroundAlpha(0.5f);
	}

	/**
	 * Asks for the user's default printer; a JSONException is ignored, and printIp keeps its
	 * value.
	 */
	private void loadDefaultPrintDevice(){
		try {
			saleAndStorageBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {

		}
	}

	/**
	 * Clears the shared lines and opens the sale list; confirmExit does this when its flag is
	 * true.
	 */
	private void openSaleList() {
		listData.clear();
		Intent intent = new Intent();
		intent.setAction(WiseActions.SaleList_Action);
		startActivity(intent);
	}

	

	
	private String defaultWarehouseId;// 仓库默认值id
	private String defaultWarehouseName;// 仓库默认值名称
	
	
	
	String extraInfo;
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Negative-stock setting from the SysConfig reply. 0 means stock is enforced: saves and batch
	 * warehouse changes query stock, and short lines block. Any other value only warns.
	 */
	private int oweState;
	
	/**
	 * A value of 1 turns on minimum-price checks: a confirmation in the scan dialog, a toast when
	 * adding, and red prices in the list.
	 */
	private int checkSalePrice;
	
	
	private String saleNo;
	
	/**
	 * Set when a scan or a line edit is pending. It is cleared at the start of each
	 * onActivityResult and by the account, warehouse and sale-user pickers; onRestart redraws the
	 * list only when it is set.
	 */
	private boolean hasScanned;
	
	
	
	
	
	
	
	
	
	/**
	 * Tells checkStockAndSave why stock was queried: 1 after a batch warehouse change (only mark
	 * short lines), 2 from saveService (continue saving when nothing is short).
	 */
	private int stockCheckMode;
	
	/**
	 * Handles every screen this activity starts, keyed by request and result code: payment (9),
	 * account (2), sale user (3), client (10), warehouses (80, 81), product and line edits (4,
	 * 150, 151, 1000), scans (12) and serials (21). Several branches redraw and return early, so
	 * the order of the tests matters.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		hasScanned = false;
		// A scanned payment code (request 9, result 999) is charged at once. An empty code counts
		// as a failed payment and opens the sale detail.
		if(requestCode ==9 && resultCode == 999){
			String authResult = data.getStringExtra("SCAN_RESULT");
			
			if(StringUtil.isStringNotEmpty(authResult)){
				try {
					isPaying = true;
					findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);//显示轮询界面
					// The received amount is converted by parsePayAmountToIntStr. Account type "1"
					// picks the first channel string, and the reply arrives in handle as
					// ACT_BarCodeSalePay.
					String receiveAmount = StringUtil.parsePayAmountToIntStr(receiveAmtEdit.getText());
					salePayBusiness.barCodeSign(JoyinWiseApplication.sale_pay_url, receiveAmount, saleId, "1".equals(accountType)? "alipay":"wxpay", "1", authResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
				backReload(false);
			}
		}else{
			// Result codes 221 and 1002 redraw the list and stop here, whatever the request code.
			if(resultCode == 221) {
				updateProductView();
				return;
			} else if (resultCode == 1002) {
				updateProductView();
				return;
			} else if(requestCode == 80 && resultCode == 1){
				continueScanDialog.setWarehouseName(data.getStringExtra("Name"), data.getStringExtra("Id"), true);
				try {
					saleAndStorageBusiness.queryMerchandiseById(data.getStringExtra("Id"), BusiUtil.getValue(currentProduct, "ProductId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 81 && resultCode == 1){
				String id = data.getStringExtra("Id");
				String name = data.getStringExtra("Name");
				selectWarehouse(id, name);
				
			}else if(requestCode == 90){
				finish();
			}else if(9 == requestCode && 99 == resultCode) {

				int PayCodeType = data.getIntExtra("CodeType", 0);
				if(2 == PayCodeType){
					Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
					intent.putExtra("AccountType", accountType);
					intent.putExtra("SaleId", saleId);
					startActivityForResult(intent, 9);
				}else if (1 == PayCodeType) {// 扫码支付
					Intent PayCodeIntent = new Intent();
					PayCodeIntent.setAction(WiseActions.SalePayCode_Action);
					PayCodeIntent.putExtra("SaleId", saleId);
					PayCodeIntent.putExtra("AccountType", accountType);
					PayCodeIntent.putExtra("BusinessType", "1");

					PayCodeIntent.putExtra("Amount", receiveAmtEdit.getText());
					startActivityForResult(PayCodeIntent, 9);
				}else {
					boolean isPaySuccess = false;
					if(data.hasExtra("IsPaySuccess")){
						isPaySuccess = data.getBooleanExtra("IsPaySuccess", false);
					}
					
					//记录支付方式
					
					if(isPaySuccess){
						// A successful payment records the trade number and time on the sale.
						try {
							saleAndStorageBusiness.updateSalePayState(saleId, data.getStringExtra("TradeNo"), data.getStringExtra("TradeTime"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);
						
						// The choice is remembered when the popup had remember ticked, or when no
						// popup was shown this session.
						if((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null){
							payRecordPrefs.edit().putBoolean("HasPayRecore", true).commit();
							payRecordPrefs.edit().putInt("PayRecordType", hasMobilePay?2:1).commit();
						}
					}
					else
						AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
					// True asks for print settings next; false opens the sale detail with payment
					// allowed.
					backReload(isPaySuccess);
					
				} 
			}
		}
		
		// Product picker returned lines (request 4). The sale user's warehouse rights are checked,
		// and the list is redrawn when that check finishes, or at once for a non-employee.
		if(4 == requestCode && resultCode == 1){
			isAdminSelected = true;
				try {
					checkWarehousePerm(saleUserDropDown.getSelectValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 150 && resultCode !=1){
				isAdminSelected = true;
				try {
					checkWarehousePerm(saleUserDropDown.getSelectValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 1000 && resultCode == 1){
				updateProductView();
				return;
			}else if(requestCode == 150 && resultCode == 1){
				finish();
				timer.cancel();
			}else if(requestCode == 151){
				if(resultCode == 2){
					finish();
				}else{
					updateProductView();
				}
			}
			
		// Everything below reads extras, so it needs an Intent.
		if(null == data)
			return;
		// Scan result: products picked by serial are added straight away. The scanned product is
		// then shown in the continue-scan dialog, which is created on first use with the default
		// warehouse.
		if (12 == requestCode && 20 == resultCode) {// 扫描返回
			hasScanned = true;
			if(data.hasExtra("HasSelectedProductBySerialList")){
				try {
					String HasSelectedProductBySerialListStr = data.getStringExtra("HasSelectedProductBySerialList");
					if(StringUtil.isStringNotEmpty(HasSelectedProductBySerialListStr)){
						JSONArray sns = new JSONArray(HasSelectedProductBySerialListStr);
						addProductsBySerialList(sns);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String newOrderProduct = data.getStringExtra("ProInfo");
			String rSNCode = data.getStringExtra("BarCode");
			
			if(continueScanDialog == null){
				continueScanDialog = BusiContinueScanProductDialog.createDialog(this);
				continueScanDialog.initAllViews(checkSalePrice, false,false);
				continueScanDialog.setWarehouseName(defaultWarehouseName, defaultWarehouseId, false);
			}
				
			if(StringUtil.isStringNotEmpty(newOrderProduct)){
				try {
					currentProduct = new JSONObject(newOrderProduct);
					// The dialog shows the product with the price for the current sale type, the
					// scanned code and the client tier.
					continueScanDialog.setAllText(currentProduct, isSaleType, rSNCode, "", "", clientRank);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			Button btn = (Button) continueScanDialog.findViewById(R.id.btn_continue_scan);
			// Continue checks the client and the line, adds the line, then reopens the scanner
			// (the warehouse scanner when IsOpenIO is not 0, otherwise the no-warehouse scanner)
			// and resets the dialog to the default warehouse.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					if(!validateCustomer())
						return;
					if(!validateProducts(true))
						return;
					addScannedProduct();
					continueScanDialog.dismiss();
					if(BaseActivity.IsOpenIO != 0){ 
						Intent intent = new Intent(WiseActions.Scan_Action);
						intent.putExtra("IsBusiContinuousScan", true);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("BillType", 1);
						intent.putExtra("SaleType", isSaleType?0:1);
						intent.putExtra("ContactName", clientSpinner.getText());
						startActivityForResult(intent, 12);
					}else{
						Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
						intent.putExtra("IsBusiContinuousScan", true);
						intent.putExtra("IsNoWarehouseScan", true);
						intent.putExtra("isSaleType", isSaleType);
						intent.putExtra("IsCheckSalePrice", checkSalePrice);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("BillType", 1);
						intent.putExtra("SaleType", isSaleType?0:1);
						intent.putExtra("ContactName", clientSpinner.getText());
						startActivityForResult(intent, 12);
					}
					
					continueScanDialog.setWarehouseName(defaultWarehouseName, defaultWarehouseId, false);
				}
				
			});
			
			Button btnDone = (Button)continueScanDialog.findViewById(R.id.btn_done);
			// Done adds the line after the line checks only, without the client check and without
			// reopening the scanner.
			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					if(!validateProducts(false))
						return;
					addScannedProduct();
					continueScanDialog.dismiss();
				}
			});
			
			Button sn_btn = (Button) continueScanDialog.findViewById(R.id.sn_btn);
			// Opens the serial picker for the current product in the dialog's warehouse. It passes
			// serials already chosen on other lines and any the product already holds; the result
			// comes back as request 21.
			sn_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					Intent intent = new Intent();
					intent.setAction(WiseActions.SelectSn_Action);
					String curStoreCount = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_CurStoreCount);
					String productId = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_ProductId);
					intent.putExtra("CurStoreCount", curStoreCount);
					intent.putExtra("ProductId", productId);
					intent.putExtra("UnitName", BusiUtil.getValue(currentProduct, SaleModifyDataAdapter.PARAM_UnitName));
					intent.putExtra("classType", "addSaleScanProduct");
					intent.putExtra("WarehouseId", continueScanDialog.getSelectedWarehouseId());
					JSONArray otherSelectedSn = filterSn(productId, null);

					if (otherSelectedSn != null)
						intent.putExtra("OtherSelectedSn", otherSelectedSn.toString());
					if (currentProduct.has("SNList")) {
						JSONArray SNList = null;
						try {
							SNList = currentProduct.getJSONArray("SNList");
							if (SNList != null)
								intent.putExtra("SNList", SNList.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					startActivityForResult(intent, 21);
				}
			});
			continueScanDialog.show();
		} else if (12 == requestCode && 21 == resultCode) {
			//选完串号退出
			try {
				// Serial picker closed from the scanner (request 12, result 21): the products it
				// built are added as lines.
				String HasSelectedProductBySerialListStr = data
						.getStringExtra("HasSelectedProductBySerialList");
				if(StringUtil.isStringNotEmpty(HasSelectedProductBySerialListStr))
				{
					JSONArray sns = new JSONArray(HasSelectedProductBySerialListStr);
					addProductsBySerialList(sns);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else  if (10 == requestCode) {
			// Result 2 from the client search: after 100 ms focus returns to the client text, the
			// soft keyboard is forced open, and the cursor is placed at the end.
			if (resultCode == 2){
				if (data.getBooleanExtra("IsFromSearchButton", false)) {
					clientSpinner.postDelayed(new Runnable() {
						@Override
						public void run() {
							clientSpinner.getValueView().requestFocus();
							Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getValueView().getText().toString().length());
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);  
							
							clientSpinner.setText(clientSpinner.getText());
							Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
						}
					}, 100);
				}
			}else{
				// A client was chosen. The name is set while the input is briefly unfocusable, the
				// overdue data is requested, and contact, phone, address and tier are copied from
				// the result.
				if(data.hasExtra("RelateId")){
					clientInput.setFocusable(false);
					clientInput.setFocusableInTouchMode(false);
					clientSpinner.setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
					clientInput.setFocusable(true);
					clientInput.setFocusableInTouchMode(true);
					
					String clientName = clientSpinner.getText();
					try {
						commonBusiness.queryIsOverdueByClientName(clientName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String link = data.getStringExtra("ClientLink");
					String phone = data.getStringExtra("ClientTel");
					String address = data.getStringExtra("ReceAddress");
					if(data.hasExtra("ClientRank"))
						clientRank = (data.getStringExtra("ClientRank"));
					
					FormEditText linkView = (FormEditText) findViewById(R.id.link_man);
					FormEditText phoneView = (FormEditText) findViewById(R.id.link_tel);
					FormRemarkEditText addressView = (FormRemarkEditText) findViewById(R.id.send_address);
					addressView.setMaxLength(100);
					
					linkView.setText(link);
					phoneView.setText(phone);
					addressView.setText(address);
					
					if (data.getBooleanExtra("IsFromSearchButton", false)) {
						clientSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								clientSpinner.getValueView().requestFocus();
								Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().toString().length());
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
								imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
							}
						}, 100);
					}
				}
			}
		}else if (2 == requestCode) {
			// Account chosen: for mobile accounts calculateReceive locks the received amount to
			// the amount due; other accounts make it editable.
			accountId = data.getStringExtra("Id");
			accountType = data.getStringExtra("AccountType");
			accountDropDown.setText(accountId, data.getStringExtra("Name"));
			
			if("1".equals(accountType) || "2".equals(accountType)){
				calculateReceive();
			}else{
				receiveAmtEdit.setState(true, true);
			}
		} else if (3 == requestCode) {
			// Sale user chosen. The IsEmployee extra decides the suffix and whether later
			// warehouse checks apply; a missing extra counts as an employee.
			saleUserId = data.getStringExtra("Id");
			isEmployee = data.getBooleanExtra("IsEmployee", true);

			String salename = data.getStringExtra("Name");

			if (2 != BusiUtil.getProductType()) {
				if (isEmployee) {
					salename += "（员工）";
				} else {
					salename += "（导购员）";
				}
			}
			saleUserDropDown.setText(saleUserId, salename);
		} else if (21 == requestCode && 1 == resultCode && data != null
				&& data.hasExtra("SNList")) {
			// Serials chosen for the dialog's product replace its SNList. When any were chosen,
			// they also set the dialog's count to their number.
			JSONArray SNArray = null;
			String SNListStr = data.getStringExtra("SNList");
			if (StringUtil.isStringNotEmpty(SNListStr)) {
				try {
					SNArray = new JSONArray(SNListStr);
					currentProduct.put("SNList", SNArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!(SNArray == null || SNArray.length() == 0)) {
				continueScanDialog.setCount("" + SNArray.length());
			}
		}
	}
	
	/**
	 * Applies one warehouse to every line, rechecks stock when it is enforced, then rechecks the
	 * sale user's warehouse rights.
	 */
	private void selectWarehouse(String id, String name){
		try {
			// Serials are cleared before the warehouse ids change, because the comparison reads
			// each line's current warehouse.
			if(isOpenSn) //多仓库去掉原来的串号
				clearSnForOtherWarehouses(id);
			
			applyWarehouseToAll(id, name);
			
			// Stock is re-queried only when oweState is 0, and stockCheckMode is set to 1 before the
			// query is sent.
			if(oweState == 0){
				stockCheckMode = 1;
				saleAndStorageBusiness.queryProductListStock(buildProductJson());
			}
			
			// With isAdminSelected set, the rights reply only validates the sale user and redraws
			// the list.
			saleUserId = saleUserDropDown.getSelectValue();
			isAdminSelected = true;
			checkWarehousePerm(saleUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the product array for the stock query. A package line contributes one object per
	 * component, stamped with the line's warehouse; a plain line becomes one object holding all of
	 * its map fields.
	 */
	private JSONArray buildProductJson(){
		JSONArray currentOrderProductArray = new JSONArray();
		for (Map currentPdt: listData) {
			if(currentPdt.containsKey("PTId")&&currentPdt.containsKey("PackageDetail")){ //查询组合商品子商品库存需要子商品的id字段
				try{
					// PackageDetail is parsed again from its text, so stamping WarehouseId on
					// these copies leaves the line's own detail untouched.
					JSONArray packageProduct = new JSONArray(currentPdt.get("PackageDetail").toString());
					for (int i =0 ;i<packageProduct.length();i++){
						JSONObject singlePro = packageProduct.getJSONObject(i);
						singlePro.put("WarehouseId", BusiUtil.getValueFromMap(currentPdt,"WarehouseId"));
						currentOrderProductArray.put(singlePro);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				JSONObject obj = new JSONObject(currentPdt);
				currentOrderProductArray.put(obj);
			}

		}

		return currentOrderProductArray;
	}

	//多仓库去掉原来串号
	private void clearSnForOtherWarehouses(String warehouseId){
		// Lines already in the chosen warehouse keep their serials. Every other line with SNList
		// gets an empty array, and allSnMap is left as it is.
		for (Map currentPdt: listData) {
			if(currentPdt.containsKey("SNList")){
				if(!currentPdt.get("WarehouseId").toString().equals(warehouseId))
					currentPdt.put("SNList", new JSONArray());
			}
		}
	}
	
	/**
	 * 应用所选仓库到所有商品上
	 */
	private void applyWarehouseToAll(String warehouseId, String warehouseName){
		//所有商品都填该仓库
		for(int i=0; i < listData.size(); i++){
			// Package components get the same warehouse, so the components saved with the line
			// carry it too.
			Map<String, Object> currentPdt = listData.get(i);
				currentPdt.put("WarehouseName", warehouseName);
				currentPdt.put("WarehouseId", warehouseId);
				if(currentPdt.containsKey("PTId")&&currentPdt.containsKey("PackageDetail")){//组合商品除主产品外，子商品也要保存该信息
					JSONArray packageProduct = (JSONArray) currentPdt.get("PackageDetail");
					for (int j=0; j<packageProduct.length(); j++){
						try {
							JSONObject singlePro = packageProduct.getJSONObject(j);
							singlePro.put("WarehouseName", warehouseName);
							singlePro.put("WarehouseId", warehouseId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		}
	}
	





    boolean isAutoSave;
    String pendingSaleNo;




    private DropDownView dropDownView;

    private String selectedValue;



    private String resultValue;

    /***********************************************************************************************
     *  业务用变量
     **********************************************************************************************/

    private String printIp;



    /**
     * Checks the continue-scan dialog before its product is added: required price, count and
     * total, a count above 0, whole counts for non-decimal units, stock, and the minimum price. It
     * returns false when an alert or a confirmation takes over.
     */
    private boolean validateProductInput(boolean isContinuousScan) {
        try {
            JSONArray jsonArray = new JSONArray();
            // Field rules go to Validator by type code, and the first failure's message is
            // alerted.
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5355\u4ef7")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getPrice())
                    .put(Validator.Param_Type, 4));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u6570\u91cf")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getCount())
                    .put(Validator.Param_Type, 16));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u603b\u4ef7")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getTotalAmt())
                    .put(Validator.Param_Type, 4));
            JSONObject json = Validator.validatorData(jsonArray);
            if (!json.getBoolean(Validator.Param_CanExecute)) {
                alert(json.getString(Validator.Param_ErrorMsg));
                return false;
            }
            if (StringUtil.strToDouble(continueScanDialog.getCount()) <= 0) {
                alert("\u6570\u91cf\u5fc5\u987b\u5927\u4e8e0\u3002");
                return false;
            }
            String isDecimal = BusiUtil.getValue(currentProduct, "IsDecimal");
            String unit = BusiUtil.getValue(currentProduct, "UnitName");

            // IsDecimal "0" means the unit allows only whole counts.
            if ("0".equals(isDecimal) && !CommonUtil.checkInt(continueScanDialog.getCount())) {
                alert("\u5355\u4f4d\u4e3a " + unit + " \u65f6\uff0c\u5546\u54c1\u6570\u91cf\u4e0d\u80fd\u4e3a\u5c0f\u6570\u3002");
                return false;
            }
            //当前库存数量
            String curStoreCount = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_CurStoreCount);

            String isMainS = BusiUtil.getValue(currentProduct, "IsMain");
            // Stock is kept in base units, so the count is multiplied by UnitRatio for the main
            // unit or by curUnitRatio for another unit; a ratio of "0" counts as 1.
            String curUnitRatio = BusiUtil.getValue(currentProduct, isMainS.equals("1")? "UnitRatio" : "curUnitRatio");
            if ("0".equals(curUnitRatio)) {
                curUnitRatio = "1";
            }

            // Example: stock 10 against 3 boxes with ratio 4 needs 12, so the line is short.
            if (StringUtil.strToDouble(curStoreCount) <
                    StringUtil.strToDouble(continueScanDialog.getCount())
                            * StringUtil.strToDouble(curUnitRatio)) {
                // With oweState 0 a short line cannot be added: the user may adjust the count or
                // drop the line. In continuous scanning, dropping it reopens the scanner.
                if (oweState == 0) {
                    confirm("\u5f53\u524d\u5e93\u5b58\u4e0d\u8db3\uff0c\u8bf7\u8c03\u6574\u9500\u552e\u6570\u91cf", "\u8c03\u6574\u6570\u91cf", "\u53d6\u6d88\u6dfb\u52a0", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    continueScanDialog.findViewById(R.id.count).requestFocusFromTouch();
                                    continueScanDialog.findViewById(R.id.count).requestFocus();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    continueScanDialog.dismiss();
                                    if (isContinuousScan) {
                                        Intent intent = new Intent(WiseActions.Scan_Action);
                                        intent.putExtra("IsBusiContinuousScan", true);
                                        intent.putExtra("WarehouseId", warehouseId);
                                        intent.putExtra("BillType", 1);
                                        intent.putExtra("SaleType", !isSaleType ? 1 : 0);
                                        intent.putExtra("ContactName", clientSpinner.getText());
                                        startActivityForResult(intent, 12);
                                    }
                                }
                            });
                    return false;
                } else {
                    // Other oweState values only warn that the sale will take stock negative, and
                    // the checks go on.
                    AndroidUtil.showToastMessage(this, "\u5e93\u5b58\u4e0d\u8db3\uff0c\u7ee7\u7eed\u9500\u552e\u5c06\u4f1a\u5bfc\u81f4\u8d1f\u5e93\u5b58", Toast.LENGTH_LONG);
                }
            }
            String lowerPrice = BusiUtil.getValue(currentProduct, "LowerPrice");
            // Price below LowerPrice with checkSalePrice 1: confirming adds the line from inside
            // the dialog handler and reopens the scanner when continuous; cancelling focuses the
            // price. Either way false is returned, so the caller does not add the line a second
            // time.
            if (checkSalePrice == 1) {
                double mLowerPrice = StringUtil.strToDouble(lowerPrice);
                if (StringUtil.strToDouble(continueScanDialog.getPrice()) < mLowerPrice) {
                    confirm("\u5f53\u524d\u5546\u54c1\u5355\u4ef7\u4f4e\u4e8e\u6700\u4f4e\u9500\u552e\u4ef7", "\u786e\u5b9a", "\u53d6\u6d88", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    addPendingProduct();
                                    continueScanDialog.dismiss();
                                    if (isContinuousScan) {
                                        Intent intent = new Intent(WiseActions.Scan_Action);
                                        intent.putExtra("IsBusiContinuousScan", true);
                                        intent.putExtra("WarehouseId", warehouseId);
                                        startActivityForResult(intent, 12);
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    continueScanDialog.findViewById(R.id.price).requestFocusFromTouch();
                                    continueScanDialog.findViewById(R.id.price).requestFocus();
                                }
                            });
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException during the checks lets the add proceed.
        return true;
    }

    /**
     * Adds currentProduct using the dialog's price, count, total, price type and warehouse,
     * redraws the list, and clears currentProduct.
     */
    private void addPendingProduct() {
        if (currentProduct != null) {
            String price = continueScanDialog.getPrice();
            double count = StringUtil.strToDouble(continueScanDialog.getCount());
            double discountAmount = StringUtil.strToDouble(continueScanDialog.getTotalAmt());
            String priceType = continueScanDialog.getPriceType();
            String warehouseId = continueScanDialog.getSelectedWarehouseId();
            String warehouseName = continueScanDialog.getSelectedWarehouseName();

            addProduct(currentProduct, count, price, discountAmount, priceType, warehouseId, warehouseName);
            updateProductView();
            currentProduct = null;
        }
    }

    // The scan-result handlers name these steps validateProducts / addScannedProduct /
    // addProductsBySerialList / addProduct; they are the checks and adds written here.
    private boolean validateProducts(boolean isContinuousScan) {
        return validateProductInput(isContinuousScan);
    }

    private void addScannedProduct() {
        addPendingProduct();
    }

    private void addProductsBySerialList(JSONArray array) throws JSONException {
        addProductsFromArray(array);
    }

    private void addProduct(JSONObject product, double count, String price, double refPrice,
            String priceType, String warehouseId, String warehouseName) {
        addProductToList(product, count, price, refPrice, priceType, warehouseId, warehouseName);
    }

    /**
     * Adds one line per product returned by a serial pick, each counted by its serials, and
     * redraws after each.
     */
    private void addProductsFromArray(JSONArray array) throws JSONException {
        int len = array.length();
        for (int i = 0; i < len; i++) {
            currentProduct = array.getJSONObject(i);
            // Example: a product carrying 3 serials is added with count 3.
            int count = currentProduct.getJSONArray("SNList").length();
            // Retail uses SalePrice and wholesale PFPrice; a missing price is "0".
            String price = "0";
            if (currentProduct.has(isSaleType ? "SalePrice" : "PFPrice"))
                price = currentProduct.getString(isSaleType ? "SalePrice" : "PFPrice");

            String warehouseId, warehouseName;
            // Without a product-level warehouse, the first serial's warehouse and name are used
            // for the whole line.
            if (currentProduct.has("WarehouseId")) {
                warehouseId = currentProduct.getString("WarehouseId");
                warehouseName = currentProduct.getString("WarehouseName");
            } else {
                warehouseId = currentProduct.getJSONArray("SNList").getJSONObject(0).getString("WarehouseId");
                warehouseName = currentProduct.getJSONArray("SNList").getJSONObject(0).getString("WarehouseName");
            }

            // The price also goes in as the fourth argument, and the price type is left empty.
            addProduct(currentProduct, count, price, StringUtil.strToDouble(price), "", warehouseId, warehouseName);
            //刷新界面，显示商品在列表中
            updateProductView();
            currentProduct = null;
        }
    }

    /**
     * Sets the sale and send dates to now and sends the bill-number and client-list queries;
     * handle passes their replies to initSaleNo and initClient.
     */
    public void initField() {
        try {
            //设置当前时间
            ((DropDownView)findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView)findViewById(R.id.saleDate)).setShowHMS(true);

            ((DropDownView)findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());

            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            this.saleAndStorageBusiness.queryBillNoByType(CommonBusiness.SetType_Sale, contactId, sobId);

            String toContactId = "";
            // The client list is scoped to the login's branch only for product type 1; other types
            // send an empty id.
            if (1 == BusiUtil.getProductType())
                toContactId = UserLoginInfo.getInstances().getBranchId();
            this.saleAndStorageBusiness.queryCustomerList(toContactId,"");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the returned bill number to both the read-only label and the editable field.
     */
    public void initSaleNo(BusinessData b) throws JSONException {
        String billNo = b.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
        ((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
    }

    /**
     * Gives the loaded client list to the spinner for suggestions and for name-to-id lookup.
     */
    public void initClient(BusinessData b) throws JSONException {
        JSONArray array = b.getData().getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(array);
    }

    /**
     * Clears the shared lines and closes; the timer also stops.
     */
    public void goBack() {
        listData.clear();
        finish();
        timer.cancel();
    }

    /**
     * Runs after payment or save. It sets the list screen's reload flag, then either asks for the
     * print setting (needValidate true; the reply reaches applyUserSetting) or opens the sale
     * detail with payment allowed and closes.
     */
    public void backReload(boolean needValidate) {
        listData.clear();
        BaseListActivity.isRunReloadOnce = true;
        if(needValidate){
            try {
                this.saleAndStorageBusiness.getSettingByUserIdAndType("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Intent intent = new Intent();
            intent.setAction(WiseActions.SaleDetail_Action);
            intent.putExtra("SaleId",saleId);
            intent.putExtra("CanPay",true);
            startActivity(intent);
            finish();
            timer.cancel();
        }
    }

    /**
     * Starts printing after a save when the user's setting has NowPrint "1" and print rights
     * exist; otherwise the screen closes.
     */
    private void handlePrintSetting(BusinessData b) throws JSONException {
        JSONObject ruleData = b.getData().getJSONObject(BusinessData.PARAM_DATA);
        boolean hasData = ruleData.getBoolean("HasData");
        String nowPrint = "0";
        String topTitle = "";
        String bottomTitle = "";
        String widthType = "";
        String fontSize = "0";
        if(hasData){
            JSONObject data = ruleData.getJSONObject("SettingData");
            nowPrint = data.getString("NowPrint");
            widthType = BusiUtil.getValue(data,"WidthType");
            // Header and footer store line breaks as the %&&* marker.
            topTitle = BusiUtil.getValue(data,"TopTitle").replace("%&&*","\n");
            bottomTitle = BusiUtil.getValue(data,"BottomTitle").replace("%&&*","\n");
            fontSize = BusiUtil.getValue(data,"IsEnlargeFont");
        }
        if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_PRINT)){
            Intent intent;
            // Quick print goes to the immediate print screen when printIp is non-empty, and to
            // Bluetooth otherwise. Without quick print, width type "4" uses the AF preview, which
            // is the only one given header and footer.
            if(UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                if (StringUtil.isStringNotEmpty(printIp)) {
                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    intent.putExtra("PrintIP", printIp);
                } else {
                    intent = new Intent(WiseActions.Bluetooth_Action);
                }
            }else{
                if(widthType.equals("4")) {
                    intent = new Intent(baseContext, PrintPreviewAFActivity.class);
                    intent.putExtra("header",topTitle);
                    intent.putExtra("footer",bottomTitle);
                }else {
                    intent = new Intent(baseContext, PrintPreviewActivity.class);
                }
                intent.putExtra("PrintIP", printIp);
            }
            // The print screen receives the sale id, bill type "1" and multi-warehouse mode, and
            // returns under request 90, which closes this screen.
            intent.putExtra("classType", SaleDetailActivity.class.getName());
            intent.putExtra("BusiId", saleId);
            intent.putExtra("Type", "1");
            intent.putExtra("IsMultiWarehouse", "1");
            intent.putExtra("FontSizeEnlarge",fontSize);
            // With the client's debt loaded, the total balance is sent: payable minus received
            // minus deposit deducted plus history debt.
            if (accountPeriodQueried) {
                double accountBalance = StringUtil.strToDouble(amountInput.getText())
                        - StringUtil.strToDouble(receiveAmtEdit.getText())
                        - StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText())
                        + StringUtil.strToDouble(historyDebt);
                intent.putExtra(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, accountBalance+"");
            }
            intent.putExtra("AccountType",accountType);
            startActivityForResult(intent, 90);
        }else{
            finish();
            timer.cancel();
        }
    }

    /**
     * Validates the form and starts the save chain. Each step that asks the user continues inside
     * its dialog handler, and every path that proceeds ends in checkCreditBeforeSave.
     */
    public void saveService() {
        try {
            String receiveAmt = receiveAmtEdit.getText();
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
            String accId = accountDropDown.getSelectValue();
            String saleTime = ((DropDownView)findViewById(R.id.saleDate)).getText();

            // isPointEnabled lets a bill with no client or no lines pass these two checks.
            if (StringUtil.isStringEmpty(clientSpinner.getText()) && !isPointEnabled) {
                AndroidUtil.showToastMessage(baseContext, "\u8bf7\u8f93\u5165/\u9009\u62e9\u5ba2\u6237", Toast.LENGTH_LONG);
                return;
            }
            if (0 == listData.size()&&!isPointEnabled) {
                alert("\u8bf7\u9009\u62e9\u5546\u54c1");
                return;
            }

            // Validator rules by type code: bill number, client, other fees, time, account, sale
            // user and received amount, plus the discount checked as a rate or as an amount.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5355\u53f7")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, billNo)
                    .put(Validator.Param_FieldType, 4));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5ba2\u6237")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, clientSpinner.getText()));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5176\u4ed6\u8d39\u7528")
                    .put(Validator.Param_MustInput, false)
                    .put(Validator.Param_Value, otherAmtView.getText())
                    .put(Validator.Param_Type, 10));

            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u4e1a\u52a1\u65f6\u95f4")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, saleTime)
                    .put(Validator.Param_FieldType, 2));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u7ed3\u7b97\u8d26\u6237")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, accId)
                    .put(Validator.Param_FieldType, 2));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u7ecf\u624b\u4eba")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, saleUserDropDown.getSelectValue())
                    .put(Validator.Param_FieldType, 2));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5b9e\u6536\u91d1\u989d")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, receiveAmt)
                    .put(Validator.Param_Type, 10));

            String discountVal = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if(isDiscountRate) {
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u6298\u6263\u7387")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, discountVal)
                        .put(Validator.Param_Type, 15));
            }else{
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u6298\u6263\u989d")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, discountVal)
                        .put(Validator.Param_Type, 4));
            }

            JSONObject json = Validator.validatorData(jsonArray);
            if (!json.getBoolean(Validator.Param_CanExecute))
                alert(json.getString(Validator.Param_ErrorMsg));
            else if(!checkSnCounts()){
                // The serial counts must match the line counts; checkSnCounts decides.
                alert("\u5546\u54c1\u5f00\u542f\u5e8f\u5217\u53f7\uff0c\u5219\u5546\u54c1\u6570\u91cf\u548c\u5e8f\u5217\u53f7\u6570\u91cf\u9700\u4e00\u81f4");
            }else {
                // In order mode the deduction may not exceed the remaining deposit or the amount
                // due.
                double shouldPayAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText());
                if(StringUtil.isStringNotEmpty(billId) && depositAmt > 0){
                   double deductDeposit = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
                    if(depositAmt < deductDeposit){
                        alert("\u6263\u9664\u8ba2\u91d1\u4e0d\u80fd\u5927\u4e8e\u539f\u5355\u5269\u4f59\u8ba2\u91d1\uff01");
                        return;
                    }else if(deductDeposit > shouldPayAmt){
                        alert("\u8ba2\u91d1\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u603b\u8ba1\u91d1\u989d");
                        return;
                    }
                }

                // A line without a warehouse blocks the save; order mode shows a toast, other
                // modes an alert.
                if(StringUtil.isStringNotEmpty(billId) && hasMissingWarehouse()){
                    AndroidUtil.showToastMessage(this, "\u8bf7\u9009\u62e9\u51fa\u5e93\u4ed3\u5e93", Toast.LENGTH_LONG);
                }
                else if(hasMissingWarehouse()){
                    alert("\u8bf7\u7ed9\u6240\u6709\u5546\u54c1\u6307\u5b9a\u4ed3\u5e93\u3002");
                }else if(oweState == 0){
                    // With oweState 0 the save waits for the stock reply, which continues in
                    // checkStockAndSave under mode 2.
                    saleAndStorageBusiness.queryProductListStock(buildProductJson());
                    stockCheckMode = 2;
                    return;
                }else if(hasZeroSaleAmt() && isShowZeroTip()){
                    // Zero-price lines ask first unless the tip was turned off; the dialog's third
                    // button toggles the stored ShowZeroTip flag.
                    dialog = initDialogLocation("\u53cb\u60c5\u63d0\u9192", "\u90e8\u5206\u5546\u54c1\u5355\u4ef7\u4e3a0\uff0c\u662f\u5426\u786e\u8ba4\u4fdd\u5b58\uff1f", "\u4e0b\u6b21\u4e0d\u518d\u63d0\u9192", "\u53d6\u6d88", "\u786e\u5b9a",
                            false, new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View v) {
                                    VdsAgent.onClick(this, v);
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View view) {
                                    VdsAgent.onClick(this, view);
                                    // A received amount above the amount due needs one more
                                    // confirmation.
                                    if (StringUtil.strToDouble(receiveAmt) > shouldPayAmt) {
                                        confirm("\u5b9e\u6536\u91d1\u989d\u5df2\u5927\u4e8e\u603b\u8ba1\u91d1\u989d,\u786e\u8ba4\u4fdd\u5b58?", new DialogInterface.OnClickListener() {
                                            @Override
                                            @Instrumented
                                            public void onClick(DialogInterface dialog, int which) {
                                                VdsAgent.onClick(this, dialog, which);
                                                checkCreditBeforeSave();
                                            }
                                        });
                                    } else {
                                        checkCreditBeforeSave();
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View view) {
                                    VdsAgent.onClick(this, view);
                                    BusiUtil.setSharedPreferencesValue(SaleAddForMultiWarehouseActivity.this,
                                            UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", !isShowZeroTip());
                                }
                            });
                    if (!(dialog instanceof Dialog)) {
                        dialog.show();
                    } else {
                        VdsAgent.showDialog(dialog);
                    }
                }
                else if (StringUtil.strToDouble(receiveAmt) > shouldPayAmt) {
                    confirm("\u5b9e\u6536\u91d1\u989d\u5df2\u5927\u4e8e\u603b\u8ba1\u91d1\u989d,\u786e\u8ba4\u4fdd\u5b58?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    VdsAgent.onClick(this, arg0, arg1);
                                    checkCreditBeforeSave();
                                }
                            });
                } else {
                    checkCreditBeforeSave();
                }
            }
        } catch (Exception e) {
            // Any exception while building or showing the checks is printed, and the save does not
            // start.
            e.printStackTrace();
        }
    }


	
	
	
	
	 
	private String billDiscountMoney; //折让金额
    /**
     * Client credit limit from the overdue reply; together with accountPeriodDate it enables the
     * credit warning.
     */
    private String creditLimit;
    /**
     * Client's current account period. The reminder-suppression keys combine it with the
     * account-set id and the client name.
     */
    private String accountPeriodDate;
    String pendingRemark;
    private boolean isSubmitting; // 防止重复提交
    /**
     * Whether the client has overdue debt, from the overdue reply; it drives the second warning in
     * checkCustomerDebtAndPay.
     */
    private boolean hasOverdue;
    private boolean skipCreditLimitReminder; // 勾选“当前账期不再提醒”（超出信用额度）
    private boolean skipOverdueReminder; // 勾选“当前账期不再提醒”（往期欠款逾期）


	/**
	 * True when any line's SaleAmt is 0; it drives the zero-price tip.
	 */
	private boolean hasZeroSaleAmt()
    {
        for(Map goods : listData){
            if(StringUtil.strToDouble(goods.get("SaleAmt").toString()) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * True when any line lacks the WarehouseId key or has an empty value.
     */
    private boolean hasMissingWarehouse()
    {
        boolean state = false;
        for(Map goods : listData){
            if(goods.containsKey("WarehouseId") && !StringUtil.isStringEmpty(goods.get("WarehouseId").toString())){

            } else{
                state = true;
            }
        }
        return state;
    }

    // The save confirmations call this step checkCreditBeforeSave, and the user-setting answer
    // applyUserSetting: they are checkCustomerDebtAndPay and handlePrintSetting.
    private void checkCreditBeforeSave() {
        checkCustomerDebtAndPay();
    }

    private void applyUserSetting(BusinessData b) throws JSONException {
        handlePrintSetting(b);
    }

    /**
     * 开单前检查客户欠款是否超出信用额度或逾期，再按结算账户进入支付或保存流程
     */
    private void checkCustomerDebtAndPay() {
        // Suppression ticks from an earlier dialog are cleared; they are stored only when the save
        // succeeds.
        skipCreditLimitReminder = false;
        skipOverdueReminder = false;
        String receiptAmt = receiveAmtEdit.getText();
        // Debt after this bill is payable plus prior arrears minus received. Example: 500 + 1200 -
        // 200 = 1500, which exceeds a credit limit of 1000.
        double debt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString())
                + StringUtil.strToDouble(arrearsAmt) - StringUtil.strToDouble(receiptAmt);
        // The warning needs account periods on, a known credit limit and period date, and no
        // stored suppression for this account set, client and period.
        if(StringUtil.isStringNotEmpty(creditLimit) && StringUtil.isStringNotEmpty(accountPeriodDate)
                && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
                && !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate, false)
                && debt > 0 && debt > StringUtil.strToDouble(creditLimit)){
            dialog = initDialogLocation("友情提醒", "客户\"" + clientSpinner.getText() + "\"欠款已超出其信用额度，是否继续开单？",
                    "当前账期不再提醒", "取消", "继续开单", false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Continuing repeats the payment gate: non-mobile accounts go straight to
                    // querySOBState. Mobile accounts need a connection and a received amount above
                    // 0.00, then use the stored pay choice or the popup.
                    if(!accountType.equals("1") && !accountType.equals("2")){
                        querySOBState();
                    } else{
                        if(!JoyinWiseApplication.isServer_can_connection()){
                            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(StringUtil.strToDouble(receiveAmtEdit.getText()) <= 0){
                            AndroidUtil.showToastMessage(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
                            isFinishSaveRequested = false;
                            return;
                        }
                        // A text starting with 0.00 is nothing at two decimals, and the pay system
                        // cannot charge it.
                        if(receiveAmtEdit.getText().startsWith("0.00")){
                            alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(payRecordPrefs.getBoolean("HasPayRecore", false)){
                            querySOBState();
                        } else{
                            showPaymentPopup();
                        }
                    }
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checkbox flips the flag; handle stores it after a successful save.
                    skipCreditLimitReminder = !skipCreditLimitReminder;
                }
            });
            dialog.show();
        } else if(debt > 0 && hasOverdue && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
                && StringUtil.isStringNotEmpty(accountPeriodDate)
                && !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate + "_HasOverdue", false)){
            // Overdue warning: shown when debt remains and the client has overdue debt, unless
            // suppressed for this period under the _HasOverdue key.
            dialog = initDialogLocation("友情提醒", "客户\"" + clientSpinner.getText() + "\"往期欠款逾期未还，是否继续开单？？",
                    "当前账期不再提醒", "取消", "继续开单", false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!accountType.equals("1") && !accountType.equals("2")){
                        querySOBState();
                    } else{
                        if(!JoyinWiseApplication.isServer_can_connection()){
                            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(StringUtil.strToDouble(receiveAmtEdit.getText()) <= 0){
                            AndroidUtil.showToastMessage(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(receiveAmtEdit.getText().startsWith("0.00")){
                            alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(payRecordPrefs.getBoolean("HasPayRecore", false)){
                            querySOBState();
                        } else{
                            showPaymentPopup();
                        }
                    }
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    skipOverdueReminder = !skipOverdueReminder;
                }
            });
            dialog.show();
        } else if(!accountType.equals("1") && !accountType.equals("2")){
            // No warning applies, so the same payment gate runs directly.
            querySOBState();
        } else if(!JoyinWiseApplication.isServer_can_connection()){
            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
            isFinishSaveRequested = false;
        } else if(StringUtil.strToDouble(receiveAmtEdit.getText()) <= 0){
            AndroidUtil.showToastMessage(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
            isFinishSaveRequested = false;
        } else if(receiveAmtEdit.getText().startsWith("0.00")){
            alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
            isFinishSaveRequested = false;
        } else if(payRecordPrefs.getBoolean("HasPayRecore", false)){
            querySOBState();
        } else{
            showPaymentPopup();
        }
    }

    /**
     * Handles the account-set state reply. During a save it gathers every form value and submits
     * the sale once; otherwise it decides at start-up whether the form can be built.
     */
    public void getSOBState(BusinessData busiData) throws JSONException {
        state = busiData.getData().getInt(BusinessData.PARAM_DATA);
        if(isFinishSaveRequested) {
            // canChangeStore(this, true) must allow the change before anything is gathered.
            if(canChangeStore(this,true)) {
                String billNoStr = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
                String clientName = clientSpinner.getText();
                String saleDate = ((DropDownView) findViewById(R.id.saleDate)).getText();
                String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
                String discountRate = getDiscountRate();
                String discountedAmt = getDiscountedAmount();
                String discountMoney = getDiscountMoney();
                String receiptAmt = receiveAmtEdit.getText();
                String saleRemark = ((FormRemarkEditText) findViewById(R.id.saleRemark)).getText().toString();
                String saleUserValue = saleUserDropDown.getSelectValue();
                String shouldPayAmt = ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText();
                String accountValue = accountDropDown.getSelectValue();
                String otherAmt = otherAmtView.getText();

                String fractionAmt = ((FormEditText) findViewById(R.id.fet_fraction_amt)).getText();
                // Prices are adjusted for line discounts once per submission;
                // restoreDiscountPrices undoes this if the save fails.
                if(!isSubmitting) applyDiscountPrices();
                // The tax amount is sent only while sale tax is on.
                String TaxRateAmt = BaseActivity.isOpenSaleTaxRate == 1? ((FormEditText) findViewById(R.id.rateAmt)).getText() : "0";
                if(discountRate.equals("")){
                    discountRate = "100";
                }
                String sendDate = "";
                String isSylToCl = "";
                String linkMan = "";
                String linkTel = "";
                String sendAdress = "";
                String realDeductDeposit = "";
                // The deduction is sent only in order mode with a deposit.
                if(StringUtil.isStringNotEmpty(billId) && depositAmt > 0){
                    realDeductDeposit = ((FormEditText) findViewById(R.id.fet_deductDeposit)).getText();
                }
                if(hasSendInfo){
                    sendDate = ((DropDownView) findViewById(R.id.send_date)).getText();
                    isSylToCl = ((DropDownView) findViewById(R.id.sync_to_client_info)).getSelectValue();
                    // 不同步客户信息时不传
                    if("0".equals(isSylToCl)) isSylToCl = "";
                    linkMan = ((FormEditText) findViewById(R.id.link_man)).getText();
                    linkTel = ((FormEditText) findViewById(R.id.link_tel)).getText();
                    sendAdress = ((FormRemarkEditText) findViewById(R.id.send_address)).getText();
                }

                // isNewObj is 1 for copies and order conversions, 0 for a new sale.
                int isNewObj = 0;
                if(StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(billId)){
                    isNewObj = 1;
                }
                // isSubmitting blocks a second submission until a failure reply clears it; a
                // repeat shows the same-submit tip.
                if(!isSubmitting){
                    isSubmitting = true;
                    saleAndStorageBusiness.saveSale(billId,TaxRateAmt,branchId,BaseActivity.isOpenSaleTaxRate + "",billNoStr,clientName,warehouseId,BaseActivity.IsOpenIO + "",
                            saleDate, saleAmt, discountRate, discountMoney, receiptAmt,saleRemark, saleUserValue,
                            isSaleType, isDiscountRate, discountedAmt,otherAmt,accountValue,shouldPayAmt,listData,
                            sendDate,isSylToCl,linkMan,linkTel,sendAdress,isNewObj,accountType,realDeductDeposit,"1",fractionAmt);
                } else{
                    AndroidUtil.showToastMessage(SaleAddForMultiWarehouseActivity.this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
                }
            }
    }  else{
            // At start-up, state 0 builds the form only when canChangeStore() is false. States 2
            // and 3 close the screen, and 3 offers the stock-count list to users with inventory
            // rights. Any other state builds the form.
            if(state == 0)
            {
                if(!canChangeStore()){
                    initView();
                }
            } else if(state == 2){
                alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        timer.cancel();
                    }
                });
            } else if(3 == state){
                if (BusiUtil.getInventoryPerm()) {
                    confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(WiseActions.InventoryCountsList_Action);
                            startActivity(intent);
                            finish();
                            timer.cancel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            timer.cancel();
                        }
                    });
                } else {
                    alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                            timer.cancel();
                        }
                    });
                }
            } else{
                initView();
            }
        }

    }

    /**
     * 根据用户输入的折扣率、折让金额、折扣后金额 ，算出订单实际的折扣率、折让金额、折扣后金额
     */
    private String getDiscountRate() {
        // Rate sent with the sale. In rate mode it is the field without %, empty meaning 100. In
        // amount mode it is (sale - discount) / sale × 100 via doubleToString4; 200 with 30 off
        // gives 85, a zero sale gives 100, and an empty field gives an empty rate.
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        String str_discountRate = "";
        if(isDiscountRate){//折扣率
            str_discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (str_discountRate.contains("%")){
                //去掉百分号
                str_discountRate = str_discountRate.replace("%", "");
            }
            if (StringUtil.isStringEmpty(str_discountRate)){
                str_discountRate = "100";
            }
        } else{//折让金额
            String str_discountMoney = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(str_discountMoney)){
                double sum_saleAmt = StringUtil.strToDouble(saleAmt);
                double discountMoney = StringUtil.strToDouble(str_discountMoney);
                if(sum_saleAmt != 0){
                    str_discountRate = StringUtil.doubleToString4((sum_saleAmt - discountMoney) / sum_saleAmt * 100);
                }else{
                    str_discountRate = "100";
                }
            }
        }
        return str_discountRate;
    }

    private String getDiscountedAmount() {
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        String str_discountedAmt = "";
        if(isDiscountRate){//折扣率
            String str_discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(str_discountRate)){
                double sum_saleAmt = StringUtil.strToDouble(saleAmt);
                double discountRate = StringUtil.strToDouble(str_discountRate);
                // Amount taken off. Rate mode uses (1 - rate/100) × sale, so 90 on 200 gives 20;
                // amount mode uses the field; an empty result becomes "0".
                str_discountedAmt = StringUtil.doubleToString4(((1-discountRate / 100)*sum_saleAmt));
            }
        } else{//折让金额
            str_discountedAmt = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
        }
        if (StringUtil.isStringEmpty(str_discountedAmt)){
            str_discountedAmt = "0";
        }
        return str_discountedAmt;
    }


    /**
     * Amount left after the discount, formatted to money digits. Rate 90 on 200 gives 180, an
     * amount of 30 gives 170, and an empty rate gives the full sale amount.
     */
    private String getDiscountMoney() {
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        double sum_saleAmt = StringUtil.strToDouble(saleAmt);
        String str_discountMoney = "";
        if(isDiscountRate){//折扣率
            String str_discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(str_discountRate)) {
                double discountRate = StringUtil.strToDouble(str_discountRate)/100;
                str_discountMoney = StringUtil.parseMoneyEdit((discountRate * sum_saleAmt) + "", BaseActivity.MoneyDecimalDigits);
            }else{
                str_discountMoney = saleAmt;
            }
        } else{//折让金额
            String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            double discountMoney = StringUtil.strToDouble(discountRate);
            str_discountMoney = sum_saleAmt - discountMoney + "";
            str_discountMoney = StringUtil.parseMoneyEdit(str_discountMoney, BaseActivity.MoneyDecimalDigits);
        }
        return str_discountMoney;
    }



	/**
	 * Warehouses the user may use, from the warehouse reply. validateCustomer treats null as still
	 * loading, and the product picker receives it as text.
	 */
	private JSONArray warehouseList;
	/**
	 * Counts lines whose warehouse was cleared for lacking rights; above 0 the rights reply shows
	 * its toast and redraws.
	 */
	private int clearedWarehouseCount;
	/**
	 * From the AutoCompleteSaleReceAmt setting. When true, calculateReceive fills the received
	 * amount with the amount due; when false it empties it.
	 */
	private boolean autoCompleteReceAmt;
	boolean saleFlag;
	private FormEditText extraAmountEdit;

	/**
	 * Receives every reply from the business classes and dispatches on action name. Replies marked
	 * unsuccessful reset the save and payment state, and for most actions show the server message.
	 */
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// The first checks are separate ifs; from the save action on, the branches
					// form one else-if chain.
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))
						getSOBState(busiData);
					if ("SystemConfig.SysConfig".equals(busiData.getActionName())) {
						JSONObject jsonObject = busiData.getData();
						// ConfigValue 1 allows negative stock; 0 makes saves and batch warehouse
						// changes check stock.
						oweState = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						isAllowNegativeInventory = jsonObject.getJSONObject("Data").getInt("ConfigValue")==1?true:false;//判断是否允许负库存销售
					}
					if ("SystemConfig.SysConfigValue".equals(busiData.getActionName())){
						JSONObject jsonObject = busiData.getData();
						checkSalePrice = jsonObject.getJSONObject("Data").getInt("ConfigValue");
					}
					if (SaleAndStorageBusiness.ACT_QueryCustomerList.equals(busiData.getActionName())){
						initClient(busiData);
					}
					if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())){
						initSaleNo(busiData);
					}

					if("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(busiData.getActionName())) {
						JSONObject jsObj = busiData.getData();
						autoCompleteReceAmt = (1 == (jsObj.getJSONObject("Data").getInt("ConfigValue")));
					}

					if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
						JSONObject obj  = busiData.getData().getJSONObject("Data");
						applyDefaultData(obj);
					}
					if ("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(busiData
							.getActionName())) {
						// A usage record for id 1012 is saved only while saleId is still empty,
						// which excludes copies.
						if(StringUtil.isStringEmpty(saleId)){
							commonBusiness.saveBuriedPointRecord(1012,inPageTime, DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1012));
						}

						JSONObject responseJson = busiData.getData();
						String msg = responseJson.getString(BusinessData.RP_Message);
						// The stopped-client message also clears the client.
						if (msg.equals("当前客户已经停用，请重新维护客户信息")){
							clientSpinner.setText("", "");
						}
						Toast.makeText(SaleAddForMultiWarehouseActivity.this, msg,
								Toast.LENGTH_LONG).show();

						// Reminder suppressions ticked in the credit dialogs are stored only now,
						// after the save.
						if(skipCreditLimitReminder) {
							BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate,true);
						}

						if (skipOverdueReminder)
							BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate+"_HasOverdue",true);

						if(allSnMap!=null){
							allSnMap.clear();
						}

						// The new sale's id replaces saleId; payment, printing and the detail
						// screen use it.
						saleId = responseJson.getString("Data");

						saveZeroTipState();

						// Mobile accounts create a pay order for the received amount and open the
						// payment screen; other accounts go on to the print settings.
						if("1".equals(accountType) || "2".equals(accountType)){
							salePayBusiness.newOrder(JoyinWiseApplication.sale_pay_url,receiveAmtEdit.getText(),saleId,"1", "1".equals(accountType)?"alipay":"wxpay");
							startPay();
						}else{
							backReload(true);
						}

						MainWithFragmentsActivity.needQueryLastMoneyRecord = true;

					}else if ("ACT_Config_TaxRate_Sale".equals(busiData.getActionName())) {
						JSONObject jsonObject = busiData.getData();
						isOpenSaleTaxRate = jsonObject.getJSONObject("Data").getInt("ConfigValue");//销售是否开启启税率功能

						// With sale tax on, the configured rate becomes the default for new lines
						// and for matching. Off means rate "0", and taxRateStr keeps its value.
						if (isOpenSaleTaxRate == 1) {
							defaultSaleTaxRate = jsonObject.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;

						} else {
							defaultSaleTaxRate = "0";
						}
					} else if ("ACT_Config_Sn".equals(busiData.getActionName())){
						JSONObject configResult = busiData.getData();
						int res = configResult.getJSONObject("Data").getInt("ConfigValue");
						if(res==0){
							isOpenSn = false;
						}else if(res==1){
							isOpenSn = true;
						}
					}else if("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName())){
						barCodeData = busiData.getData();
						handleScanResult(barCodeData);
					}else if("ACT_RealTime_IO".equals(busiData.getActionName())){
						// Only IsOpenIO is read from the settings; then the account-set state is
						// requested, which continues start-up.
						JSONArray result = busiData.getData().getJSONArray("Data");
						if(result.length()>0){
							int len = result.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = result.getJSONObject(i);
								switch (obj.getString("ConfigCode")){
									case "IsOpenIO":
										IsOpenIO = obj.getInt("ConfigValue");
										break;
								}
							}
						}
						querySOBState();
					}else if ("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
						applyUserSetting(busiData);
					} else if("ACT_SaleOder_isUserHasWarehousePerm".equals(busiData.getActionName())){
						// An array reply lists a Perm flag per warehouse; any other reply is a
						// single yes or no for the sale user.
						if (busiData.getData().get("Data") instanceof JSONArray){
							JSONArray result = busiData.getData().getJSONArray("Data");

							// Validating the sale user: a single warehouse without rights clears
							// the sale user.
							if (isAdminSelected){
								for (int i = 0; i < result.length(); i++) {
									JSONObject obj = result.getJSONObject(i);
									if (!obj.getBoolean("Perm")){
										saleUserDropDown.setText("", "");
										break;
									}
								}
								updateProductView();
								isAdminSelected = false;
								return;
							}

							// Otherwise warehouses without rights are removed from lines. If the
							// chosen sale user is someone else, that user is checked next, with
							// isAdminSelected set.
							for (Map<String, Object> item : listData){
								markUnavailableWarehouse(item, result);
							}
							if (clearedWarehouseCount > 0){
								AndroidUtil.showToastMessage(this, "无权限仓库已经帮您过滤，请重新选择出库仓库", Toast.LENGTH_LONG);
								updateProductView();
							}

							if (!UserLoginInfo.getInstances().getUserId().equals(saleUserDropDown.getSelectValue())){
								//查询本次销售备注人选中的员工账号有没有选中仓库的权限
								isAdminSelected = true;
								checkWarehousePerm(saleUserDropDown.getSelectValue());
							}
						}else {
							clearSaleUserIfInvalid(busiData);
						}
					} else if ("ACT_getDefaultPrintDeviceByUserId".equals(busiData.getActionName())) {
						JSONObject jsonObject = busiData.getData().getJSONObject("Data");
						if (jsonObject.getBoolean("HasData")) {
							printIp = jsonObject.getString("PrintIP");
						} else {
							printIp = "";
						}
					}else if(SalePayBusiness.ACT_BarCodeSalePay.equals(busiData.getActionName())){//扫码收款
						JSONObject responseJson = busiData.getData().getJSONObject("Data");
						isPaying = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);

						// No TradeStatus, or status 2, means still pending: the waiting screen
						// opens under request 9 with the reply's WaitUrl.
						if(!responseJson.has("TradeStatus") || (2 == responseJson.getInt("TradeStatus"))){
							String waitUrl = responseJson.getString("WaitUrl");
							Intent toScanSaleAmt = new Intent();
							toScanSaleAmt.setAction(WiseActions.SalePayCode_Action);
							toScanSaleAmt.putExtra("WaitUrl", waitUrl);
							startActivityForResult(toScanSaleAmt,9);
						}else{
							// Status -1 is a failure and any other value a success; either way the
							// print settings follow.
							boolean isPaySuccess = (-1)!=responseJson.getInt("TradeStatus");//-1支付失败
							if(isPaySuccess){
								//更新销售单中交易号
								saleAndStorageBusiness.updateSalePayState(saleId, responseJson.getString("TradeNo"), responseJson.getString("TradeTime"));

								AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);

								// Stored as type 2, whichever option led here.
								if(((paymentPopup!=null) && (paymentPopup.getIsRemember())) || (paymentPopup==null)){
									payRecordPrefs.edit().putBoolean("HasPayRecore", true).commit();
									payRecordPrefs.edit().putInt("PayRecordType", 2).commit();
								}

							}else{
								AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
							}

							backReload(true);
						}
					} else if (CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(busiData.getActionName())) {
						JSONObject jsObj = busiData.getData();
						JSONObject dataObj = jsObj.getJSONObject("Data");
						// Each field is taken only when present in the reply; otherwise the
						// earlier value stays.
						if (dataObj.has("ReceiveAmt"))
							historyDebt = dataObj.getString("ReceiveAmt");

						accountPeriodQueried = true;

						if (dataObj.has("AccountPeriodDate"))
							accountPeriodDate = dataObj.getString("AccountPeriodDate");

						if (dataObj.has("HasOverdue"))
							hasOverdue = dataObj.getBoolean("HasOverdue");

						if (dataObj.has("CreditLimit"))
							creditLimit = dataObj.getString("CreditLimit");

						if (dataObj.has("LastAccountPeriodAmt"))
							arrearsAmt = dataObj.getString("LastAccountPeriodAmt");

						TextView atyHisDebt = (TextView) findViewById(R.id.debt_history);
						// When the received text is a number, the label shows payable minus
						// received minus deduction plus history debt; otherwise it shows the
						// history debt alone.
						if (StringUtil.isInputNumberAllowNegative(receiveAmtEdit.getText())){
							String recWrite = "" +
									(StringUtil.strToDouble(amountInput.getText())
											- StringUtil.strToDouble(receiveAmtEdit.getText())
											- StringUtil.strToDouble(((FormEditText) findViewById(R.id.fet_deductDeposit)).getText())
											+ StringUtil.strToDouble(historyDebt)
									);

							atyHisDebt.setText(StringUtil.parseMoneyView(recWrite, MoneyDecimalDigits));
						}else {
							atyHisDebt.setText(StringUtil.parseMoneyView("" + historyDebt, MoneyDecimalDigits));
						}
						// Marks the client as handled and drops focus, so the focus listener does
						// not query again.
						isClientChanged = false;
						clientInput.clearFocus();
						receiveAmtEdit.requestLayout();
					}else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(busiData.getActionName())){
						warehouseList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						// No allowed warehouse: the user is alerted, and the screen closes on OK.
						if (warehouseList.length() == 0){
							alert("您无任何仓库的权限，请配置权限后继续该操作", "确认", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
						// The first entry may carry the user's default warehouse, which becomes
						// both the header warehouse and the default for scans.
						if (warehouseList.getJSONObject(0).has("DefaultWarehouse")){
							warehouseId = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
							defaultWarehouseId = warehouseId;
							warehouseName = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
							defaultWarehouseName = warehouseName;
						}

						String unLockNames = "";
						for (int i = 0; i < warehouseList.length(); i++) {
							JSONObject warehouse = warehouseList.getJSONObject(i);
							// Warehouses being counted (IsLocked "1") are listed by name, and the
							// screen closes after the alert.
							if (BusiUtil.getValue(warehouse, "IsLocked").equals("1")){
								unLockNames += warehouse.getString("WarehouseName") + ",";
							}
						}
						if (StringUtil.isStringNotEmpty(unLockNames)){
							alert("仓库" + unLockNames.substring(0, unLockNames.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
					}else if("ACT_queryProductStock".equals(busiData.getActionName())){
						checkStockAndSave(busiData);
					}else if ("ACT_QueryMerchandiseById".equals(busiData.getActionName())){
						// Stock for the dialog's product in the newly chosen warehouse.
						continueScanDialog.setStockCount(busiData.getData().getJSONObject("Data").getString("CurStoreCount"));
						currentProduct.put(MerchandiseListAdapter.PARAM_CurStoreCount, busiData.getData().getJSONObject("Data").getString("CurStoreCount"));
					}
				} else {
					// A failed save or a failed print-setting query turns isPointEnabled off.
					if ("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(busiData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
						isPointEnabled = false;
					}
					// A failed save allows submitting again and puts the original prices back.
					if ("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(busiData.getActionName())) {
						isSubmitting = false;
						restoreDiscountPrices();
					}
					// A failed bar payment hides the waiting page and opens the sale detail after
					// the message. Failures of the client list, overdue and stock-by-warehouse
					// queries stay silent; every other failure shows its message in a dialog.
					if(SalePayBusiness.ACT_BarCodeSalePay.equals(busiData.getActionName())){//扫码收款
						isPaying = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);

						alert(busiData.getData().getString(BusinessData.RP_Message),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								backReload(false);
							}
						});
						return;
					} else if (!SaleAndStorageBusiness.ACT_QueryCustomerList.equals(busiData.getActionName()) && !CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(busiData.getActionName()) && !"ACT_queryProductStockByWarehouseId".equals(busiData.getActionName()))
						sendMessageToActivity(busiData.getData().getString(
								BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 校验所选仓库的库存，库存充足时继续保存
	private void checkStockAndSave(BusinessData busiData) throws JSONException {
		// Compares requested base units with the stock reply, marks each line's IsOverStock, then
		// acts according to stockCheckMode.
		JSONArray productList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
		// Available stock per product-plus-warehouse key, with the order's own units added back.
		Map<String, Double> newProStoreCountMap = loadCurStoreCounts(productList);
		Map<String, Double> oldProStoreCountMap = getSaleCountMap();
		// As passed here, true for a key means the lines ask for more than is available.
		Map<String, Boolean> isOverStockMap = compareCounts(oldProStoreCountMap, newProStoreCountMap);

		boolean isProblemProduct = false;
		String problemProduct = "";
		boolean isProblemPackageProduct = false;
		String problemPackageProduct = "";

		for (Map<String, Object> stringObjectMap : listData){
			// A package is short when any component is short in the package's warehouse; the first
			// such component puts the package's name in the message.
			if (stringObjectMap.containsKey("PTId") && stringObjectMap.containsKey("PackageDetail")){//里面含有套餐商品
				JSONArray constantProductJsonArray = new JSONArray(stringObjectMap.get("PackageDetail").toString());
				stringObjectMap.put("IsOverStock", false);
				for (int j = 0; j < constantProductJsonArray.length(); j++) {
					JSONObject itemObj = constantProductJsonArray.getJSONObject(j);
					if (isOverStockMap.get(itemObj.getString("ProductId") + stringObjectMap.get("WarehouseId").toString())){
						stringObjectMap.put("IsOverStock", true);
						problemPackageProduct += (isProblemPackageProduct ? "," : "") + stringObjectMap.get("ProductName").toString();
						isProblemPackageProduct = true;
						break;
					}
				}
			}else{
				if (isOverStockMap.get(stringObjectMap.get("ProductId").toString() + stringObjectMap.get("WarehouseId").toString())){
					stringObjectMap.put("IsOverStock", true);
					problemProduct += (isProblemProduct ? "," : "") + stringObjectMap.get("ProductName").toString();
					isProblemProduct = true;
				} else {
					stringObjectMap.put("IsOverStock", false);
				}
			}
		}

		switch (stockCheckMode){
			// Mode 1 alerts only for short plain lines.
			case 1:
				if (isProblemProduct){
					updateProductView();
					alert("标红商品库存不足，请选择调整仓库后，继续该操作。");
				}
				break;
			case 2:
				// Mode 2 with nothing short continues exactly as saveService does after its stock
				// step.
				if (!isProblemProduct && !isProblemPackageProduct){
					final String finalReceiveAmtEdit = receiveAmtEdit.getText();
					final double preOrderAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString());
					if (hasZeroSaleAmt() && isShowZeroTip()) {
						dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？"
								, "下次不再提醒", "取消", "确定", false, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (StringUtil.strToDouble(finalReceiveAmtEdit) > preOrderAmt){//实收金额大于总计金额
											//弹出提示框
											confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													checkCreditBeforeSave();
												}
											});
										} else {
											checkCreditBeforeSave();
										}
									}
								},
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										BusiUtil.setSharedPreferencesValue(SaleAddForMultiWarehouseActivity.this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", !isShowZeroTip());
									}
								});
						dialog.show();
					}else{
						if (StringUtil.strToDouble(finalReceiveAmtEdit) > preOrderAmt){//实收金额大于总计金额
							//弹出提示框
							confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									checkCreditBeforeSave();
								}
							});
						} else {
							checkCreditBeforeSave();
						}
					}
				} else {
					// Otherwise the alert names the short plain lines, the packages with short
					// components, or both.
					if (StringUtil.isStringNotEmpty(problemProduct) && StringUtil.isStringNotEmpty(problemPackageProduct)){
						alert("新增销售失败,{" + problemPackageProduct + "}中部分商品库存不足," +
								"{" + problemProduct + "}库存不足");
					}else if (StringUtil.isStringNotEmpty(problemProduct)){
						alert("新增销售失败,{" + problemProduct + "}库存不足");
					}else{
						alert("新增销售失败,{" + problemPackageProduct + "}中部分商品库存不足");
					}
				}
				break;
		}
	}

	
	boolean isOperating;
	/**
	 * Set while loading a source bill when a disabled plain product was skipped; updateProductView
	 * shows one toast and clears it.
	 */
	private boolean hasDisabledProduct;
	/**
	 * Same for a skipped package that has a disabled component row.
	 */
	private boolean hasDisabledPackage;

	/**
	 * Per-user flag, default true, toggled by the zero-price tip's third button.
	 */
	private boolean isShowZeroTip() {
		return BusiUtil.getSharedPreferencesValue(SaleAddForMultiWarehouseActivity.this, 
				UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", true);
	}

	/**
	 * For each key of the second map, true when the first map's value exceeds the second's.
	 * checkStockAndSave passes sale counts first and stock second, so sale 12 against stock 10
	 * gives true.
	 */
	private Map<String, Boolean> compareCounts(Map<String, Double> newCurStoreCounts,
			Map<String, Double> saleCountMap) {
		Map<String, Boolean> compareResultList = new HashMap<String, Boolean>();
		Set<String> productIdSet = saleCountMap.keySet();
		for (String productId : productIdSet) {
			double saleCount = saleCountMap.get(productId);
			double curStoreCount = newCurStoreCounts.get(productId);
			compareResultList.put(productId, curStoreCount > saleCount);
		}
		return compareResultList;
	}

	/**
	 * Reads stock per product-plus-warehouse from the reply and adds the units the source order
	 * holds for that key: stock 4 plus an order line of 6 gives 10. A key listed twice keeps the
	 * later value.
	 */
	private Map<String, Double> loadCurStoreCounts(JSONArray array)
			throws JSONException {
		Map<String, Double> newCurStoreCounts = new HashMap<String, Double>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			String classifyId = jsonObject.getString("ProductId")
					+ jsonObject.getString("WarehouseId");
			double curStoreCount = StringUtil.strToDouble(jsonObject
					.getString("CurStoreCount"));
			if (curStoreCounts.containsKey(classifyId)) {
				double oldCount = curStoreCounts.get(classifyId);
				curStoreCount += oldCount;
			}
			newCurStoreCounts.put(classifyId, curStoreCount);
		}
		return newCurStoreCounts;
	}

	/**
	 * Totals the requested base units per product-plus-warehouse key across all lines.
	 */
	private Map<String, Double> getSaleCountMap() throws JSONException {
		Map<String, Double> saleCountMap = new HashMap<String, Double>();
		double saleCount = 0;
		for (Map<String, Object> map : listData) {
			if (map.containsKey("PTId") && map.containsKey("PackageDetail")) {// 套餐
				String packageDetailStr = map.get("PackageDetail").toString();
				JSONArray packageDetailJArray = new JSONArray(
						packageDetailStr);
				for (int i = 0; i < packageDetailJArray.length(); i++) {
					JSONObject jo = packageDetailJArray.getJSONObject(i);
					// Package components count SaleCount × PTCount, so 2 packages with 3 each give
					// 6; no unit ratio is applied here.
					String pId = jo.getString("ProductId")
							+ map.get("WarehouseId").toString();
					double ptCount = StringUtil.strToDouble(jo
							.getString("PTCount"));
					saleCount = StringUtil.strToDouble(map.get("SaleCount")
							.toString())
							* ptCount;
					if (saleCountMap.containsKey(pId)) {
						double oldSaleCount = saleCountMap.get(pId);
						saleCountMap.put(pId, saleCount + oldSaleCount);
					} else {
						saleCountMap.put(pId, saleCount);
					}
				}
			} else {// 非套餐
				String productId = map.get("ProductId").toString()
						+ map.get("WarehouseId").toString();
				double productSaleCount = StringUtil.strToDouble(map.get(
						"SaleCount").toString());
				double unitRatio = StringUtil.strToDouble(map
						.get("UnitRatio").toString());
				// A plain line's SaleCount is multiplied by UnitRatio, e.g. SaleCount 2 with
				// UnitRatio 6 gives 12.
				double quickCount = StringUtil.mul(productSaleCount, unitRatio);
				if (saleCountMap.containsKey(productId)) {
					saleCountMap.put(
							productId,
							quickCount
									+ saleCountMap.get(productId));
				} else {
					saleCountMap.put(productId, quickCount);
				}
			}
		}
		return saleCountMap;
	}

	/**
	 * A line whose warehouse is listed without Perm loses its warehouse id and name. Each such
	 * match increments clearedWarehouseCount and sets emptyWarehouseCount to 2.
	 */
	private void markUnavailableWarehouse(Map<String, Object> newProductDetail,
			JSONArray warehouseList) throws JSONException {
		for (int i = 0; i < warehouseList.length(); i++) {
			JSONObject jsonObject = warehouseList.getJSONObject(i);
			if (newProductDetail.get("WarehouseId").equals(
					jsonObject.getString("WarehouseId"))
					&& jsonObject.getBoolean("Perm") == false) {
				newProductDetail.put("WarehouseName", "");
				newProductDetail.put("WarehouseId", "");
				clearedWarehouseCount++;
				emptyWarehouseCount = 2;
			}
		}
	}

	/**
	 * Opens a payment screen under request 9. A remembered type 1, or the QR choice when nothing
	 * is remembered, opens the pay-code screen with the amount; otherwise the mobile pay screen
	 * opens.
	 */
	private void startPay() {
		if (payRecordPrefs.getBoolean("HasPayRecore", false)) {
            int payRecordType = payRecordPrefs.getInt("PayRecordType", 1);
            if (1 == payRecordType) {
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType);
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount", receiveAmtEdit.getText());
                startActivityForResult(intent, 9);
            } else {
                Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", "" + accountType);
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            }
		} else {
            if (hasMobilePay) {
                Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", "" + accountType);
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            } else {
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType);
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount", receiveAmtEdit.getText());
                startActivityForResult(intent, 9);
            }
		}
	}

	/**
	 * A false answer for the sale user clears the sale user and every line's warehouse.
	 */
	private void clearSaleUserIfInvalid(BusinessData businessData) throws JSONException {
		if (!businessData.getData().getBoolean("Data")) {
            saleUserId = "";
            saleUserDropDown.setText("", "");
            applyWarehouseToAll("", "");
        }
	}

	/**
	 * Remembers the sale type under saleTypeSaveKey and prefKeySuffix, where the form reads it.
	 * commit() writes synchronously before returning.
	 */
	private void saveZeroTipState() {
		getSharedPreferences(APPConstants.SharedPreferences_URL,
				MODE_PRIVATE).edit()
				.putBoolean(saleTypeSaveKey + prefKeySuffix, isSaleType)
				.commit();
	}
	
	/**
	 * Copy mode: rebuilds lines and header from the sale detail. Disabled and deleted products are
	 * skipped and reported later by updateProductView, and serials are not copied.
	 */
	public void initFormData() throws JSONException
	{
		JSONArray jsonArray = saleData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails); 
		String isOpenTaxRateStr="";
		if(saleData.has("IsOpenTaxRate"))
		{
			isOpenTaxRateStr = saleData.getString("IsOpenTaxRate");
		}
			
		for(int i=0;i < jsonArray.length();i++)
		{
			JSONObject j = jsonArray.getJSONObject(i);
			
			// ProductState 0 marks a disabled product; an empty PTId tells a plain product from a
			// package.
			int productState = j.getInt("ProductState");
			if(productState == 0){
				if(StringUtil.isStringEmpty(j.getString("PTId"))){
					hasDisabledProduct = true;
				}else{
					hasDisabledPackage = true;
				}
				continue;
			}
			else if (j.has("ProductIsDel") && 
					1 == j.getInt("ProductIsDel")) {
				hasDeletedProduct = true;
				continue;
			}
			
			// Every other key is copied: PackageDetail as a new array, LowerPrice renamed
			// LowSalePrice, and other values through objectToDoubleString.
			Map<String,Object> map = new HashMap<String,Object>();
			Iterator keys = j.keys();
			while(keys.hasNext())
			{
				String key = keys.next().toString();
				if(key.equals(MerchandisePackageSelectListAdapter.PARAM_PackageDetail)){
					String dataString = BusiUtil.getValue(j, MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
					JSONArray parsedDetail = new JSONArray(dataString);
					JSONArray jDataItem = new JSONArray();
				    if (parsedDetail != null) { 
				       int len = parsedDetail.length();
				       for (int h=0;h<len;h++){ 
				    	   jDataItem.put(parsedDetail.getJSONObject(h));
				       } 
				    } 
					map.put(key, jDataItem);
				}else if (key.equals("SNList")) {
					// 序列号列表不放入明细
				}else if(key.equals("LowerPrice")){
					String lowPrice=StringUtil.objectToDoubleString(j.get(key));
					map.put("LowSalePrice", lowPrice);
				}else{
					String putStr = StringUtil.objectToDoubleString(j.get(key));
					map.put(key, putStr);
				}
			}
			// Tax is matched to the current setting. On at the source but off now zeroes it; off
			// at the source but on now applies taxRateStr, so SaleAmt 100 at 13 gives 13 tax and
			// 113 after tax.
			if("1".equals(isOpenTaxRateStr) && isOpenSaleTaxRate == 0){//销售未开启产品开启
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
			}
			else if("0".equals(isOpenTaxRateStr) && isOpenSaleTaxRate == 1){//销售开启产品未开启
				Double taxRate=StringUtil.strToDouble(taxRateStr);
				Double saleAmt=StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, (saleAmt*taxRate)/100+"");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ((saleAmt*taxRate)/100+saleAmt)+"");
			}
			//先计算默认折扣率
			calcDiscountRate(map);
			//---计算默认折扣率结束
			listData.add(map);
		}
		
		// The header warehouse comes from the source bill, and the client spinner is told about
		// it.
		warehouseId = getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseId);
		clientSpinner.setWarehouseId(warehouseId); 
		branchId = getJsonString(saleData, "BranchId");
		String branchName = getJsonString(saleData, SaleModifyDataAdapter.PARAM_BranchName);
		warehouseName = getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseName);
		warehouseDropDown.setText(warehouseId, BusiUtil.getNowVersionStr(branchName, warehouseName));
		// A stopped client is cleared with a toast; otherwise its overdue data is requested.
		String isClientStop = saleData.getString("ClientIsStop");
		String clientId = getJsonString(saleData, SaleModifyDataAdapter.PARAM_ClientId);
		if (isClientStop.equals("1")) {
			clientSpinner.setText("", "");
			AndroidUtil.showToastMessage(this, "当前客户已经停用，请重新维护客户信息", Toast.LENGTH_SHORT);
		} else {
			clientSpinner.setText(clientId,getJsonString(saleData,
							SaleModifyDataAdapter.PARAM_ClientName));
			commonBusiness.queryIsOverdueByClientName(getJsonString(saleData,
					SaleModifyDataAdapter.PARAM_ClientName));
		}
		
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);
		
		// BillType 1 is wholesale; anything else is retail.
		int billType = 0;
		if(saleData.has(SaleModifyDataAdapter.PARAM_BillType))
		{
			billType = saleData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}
		
		TextView typeTv=(TextView)findViewById(R.id.sale_type_str);
		typeTv.setText(1==billType ? "批发":"零售");
		if (billType != 1) {
			isSaleType = true;
		}else{
			isSaleType = false;
		}
		
		((FormEditText)findViewById(R.id.saleAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleAmt));
		if(1==isOpenSaleTaxRate )
		{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));			
		}else{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		otherAmtView.setText(getJsonString(saleData,SaleModifyDataAdapter.PARAM_OtherAmt));
		
		// Mobile accounts with product type 2 and payEndState 3 are refused, and the type becomes
		// "0"; otherwise the account is kept only when it is not stopped.
		accountType = getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountType);
		if (("1".equals(accountType) || "2".equals(accountType))
				&& BusiUtil.getProductType() == 2 && 3 == payEndState) {
			alert("您的移动支付功能已经到期，不能继续使用。请选择其它结算方式进行结算。");
			accountType = "0";
		} else if ("0".equals(getJsonString(saleData,"AccountIsStop")) ){
			accountId = getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountId);
			accountType = getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountType);
			accountDropDown.setText(accountId,getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountName));
		}

		// 单据日期不晚于上次结账日期时清空
		if(LoginActivity.LastBalanceDate.compareTo(getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleDate)) >= 0){
			((DropDownView)findViewById(R.id.saleDate)).setText("");
		}else
			((DropDownView)findViewById(R.id.saleDate)).setText(getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleDate));
		
		// The sale user is kept only when neither deleted nor locked; a deleted or locked user is
		// cleared with a toast.
		String iSaleUserDel =  getJsonString(saleData,"SaleUserDel");
		String iSaleUserState =  getJsonString(saleData,"SaleUserState");
		if("0".equals(iSaleUserDel) && iSaleUserState.equals("0") )
		{
			// 当前一个门店账号， 获取的经手人为当前一个门店的经手人
			if (1 == BusiUtil.getProductType()
					&& (1 == BusiUtil.getProductType() && !BusiUtil.getValue(saleData, "SaleUserBranchId").equals(branchId))) {
				// 经手人和门店不匹配时经手人为空
				saleUserDropDown.setText("", "");

			} else {
				saleUserId = getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleUser);
				String saleUserName = getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleUserName);
				if(BusiUtil.getProductType() != 2)
				{
					String iSaleUserType = getJsonString(saleData,"SaleUserType");
					
					// An empty or "0" SaleUserType is shown as an employee and enables
					// isEmployee. Type "1" is shown as a guide and disables it. Any other
					// type gets no suffix and leaves isEmployee unchanged.
					if (!StringUtil.isStringEmpty(iSaleUserType) && !"0".equals(iSaleUserType)) {
						if ("1".equals(iSaleUserType)) {
							saleUserName += "（导购员）";
							isEmployee = false;
						}
					} else {
						saleUserName += "（员工）";
						isEmployee = true;
					}
				}
				saleUserDropDown.setText(saleUserId, saleUserName);
			}
        }
		else if (iSaleUserDel.equals("1")) {
			saleUserId = "";
            saleUserDropDown.setText("", "");
            String compatibility = "经手人已停用，请重新选择经手人";
            AndroidUtil.showToastMessage(this, compatibility, Toast.LENGTH_LONG);
        } else if (iSaleUserState.equals("1")) {
			saleUserId = "";
            saleUserDropDown.setText("", "");
			String compatibility = "经手人已锁定，请重新选择经手人";
            AndroidUtil.showToastMessage(this, compatibility, Toast.LENGTH_LONG);
        }
		
		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleRemark));
		
		// Lines are drawn before the discount is restored; setting the discount text then fires
		// its watcher, which recomputes the totals.
		updateProductView();
		
		//折扣率设置
		FormEditText disRateSet = ((FormEditText)findViewById(R.id.discountRate));
		// DiscountType 0 restores a rate; any other value restores the amount from DisAmt.
		int discountType = saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		ImageView disTypeIMG=(ImageView)findViewById(R.id.discount_type_img);		
		if(discountType == 0){
			isDiscountRate=true;
			disRateSet.setIsInputMoney(false);
			disRateSet.setLabel("折扣率");
			disTypeIMG.setImageResource(R.drawable.icon_discount_rate);
			disRateSet.setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else{
			isDiscountRate=false;
			disTypeIMG.setImageResource(R.drawable.icon_discount_amt);
			disRateSet.setLabel("折扣额");
			disRateSet.setIsInputMoney(true);
			disRateSet.setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DisAmt));
		}
		//折扣率设置结束
		
		//送货信息初始化
		String saleDate = BusiUtil.getValue(saleData, "ReceDate");//送货日期
		String linkMan = BusiUtil.getValue(saleData, "ClientLink");//送货联系人
		String linkTel = BusiUtil.getValue(saleData, "ClientTel");//送货联系电话
		String address = BusiUtil.getValue(saleData, "ReceAddress");//送货地址
		
		ImageView sendImg = (ImageView)findViewById(R.id.send_image);
		DropDownView sendDate = (DropDownView)findViewById(R.id.send_date);
		FormEditText sendLinkMan = (FormEditText)findViewById(R.id.link_man);
		FormEditText sendLinkTel = (FormEditText)findViewById(R.id.link_tel);
		FormRemarkEditText sendAddress = (FormRemarkEditText)findViewById(R.id.send_address);

		
		// With all four send values empty, the section is closed and prefilled from the client's
		// previous details with today's date; otherwise it opens with the bill's values.
		if(StringUtil.isStringEmpty(saleDate) &&
				StringUtil.isStringEmpty(linkMan) &&
				StringUtil.isStringEmpty(linkTel) &&
				StringUtil.isStringEmpty(address)){
			hasSendInfo = false;
			sendImg.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			
			//送货信息隐藏时，用客户相关信息填充
			String oldClientLink = BusiUtil.getValue(saleData, "OldClientLink");
			String oldClientTel = BusiUtil.getValue(saleData, "OldClientTel");
			String oldClientAddress = BusiUtil.getValue(saleData, "OldClientAddress");
			
			sendDate.setText(CommonUtil.getNowDateStr());
			sendLinkMan.setText(oldClientLink);
			sendLinkTel.setText(oldClientTel);
			sendAddress.setText(oldClientAddress);
		}else{
//			有值，则将相关信息回显：
			hasSendInfo = true;
			sendImg.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			
			sendDate.setText(saleDate);
			sendLinkMan.setText(linkMan);
			sendLinkTel.setText(linkTel);
			sendAddress.setText(address);
		}
		
         //---送货信息结束---
	}
	
	/**
	 * When a line has DiscountRate, recomputes it as SalePrice / RefPrice × 100 to two decimals,
	 * so 8 over 10 gives 80.00; any exception leaves the line unchanged.
	 */
	private void calcDiscountRate(Map<String, Object> map){
		try{
			if(map.containsKey("DiscountRate")){
				map.put("DiscountRate", DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(map.get("SalePrice").toString(),
						map.get("RefPrice").toString()), 100.0), 2));
			}
		}catch(Exception e){}
	}








	private String intentBranchId;
	private String intentIsShare;
	/**
	 * Lets the intent's customer be applied once. After that applyDefaultData clears it, unless
	 * the login is product type 1 on the system branch or the intent is shared.
	 */
	private boolean isCustomIntent = true;







	/**
	 * orderSaleAmt and discountAmount are only set when the source bill's DiscountType is 1, so
	 * otherwise the per-line discount split below gives 0.
	 */
	private double orderSaleAmt = 0D;






	/**
	 * Order-to-sale: turns each order row with units still open into a sale line, spreads the
	 * order discount by amount, fills the header, and locks the client and bill number.
	 */
	public void initOrderFormData() throws JSONException{
		saleItemCount = 0;
		originalCounts = new ArrayList<Double>();
		// orderFormData keeps one entry per distinct product id, compared without regard to case.
		orderFormData = new JSONObject();
		orderFormData.put("OrderProductList", new JSONArray());

		JSONArray array = saleData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);

		String IsSaleTaxRate = "";
		if(saleData.has("IsOpenTaxRate")) 
			IsSaleTaxRate = saleData.getString("IsOpenTaxRate");

		// Only an amount discount (DiscountType 1) is spread over the lines.
		if(saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType) == 1){
			orderSaleAmt = BusiUtil.getValue(saleData, "SaleAmt", 0D);
			discountAmount = StringUtil.strToDouble(getJsonString(saleData, SaleModifyDataAdapter.PARAM_DisAmt));
		}

		// saleItemCount and originalCounts take every detail row, including rows skipped below, so
		// originalCounts lines up with the source details, not with listData.
		for(int i = 0; i < array.length(); i++){
			JSONObject order = array.getJSONObject(i);
			// 累计商品销售数量
			saleItemCount += Double.parseDouble(order.getString("SaleCount"));

			originalCounts.add(Double.parseDouble(order.getString("SaleCount")));

			JSONArray jsonArray = orderFormData.getJSONArray("OrderProductList");
			int len = jsonArray.length();
			boolean isFound = false;
			for (int j = 0; j < len; j++) {
				JSONObject jsonObj = jsonArray.getJSONObject(j);
				if (order.getString(
						MerchandiseListAdapter.PARAM_ProductId).toLowerCase()
						.equals(jsonObj.getString(
								MerchandiseListAdapter.PARAM_ProductId).toLowerCase())) {

					isFound = true;
					break;
				}
			}
			if (!isFound)
				orderFormData.getJSONArray("OrderProductList").put(
						new JSONObject().put(
								"ProductId",
								order.getString(MerchandiseListAdapter.PARAM_ProductId)));

			// 未退货数量大于0时才带入当前商品
			double noReturnCount = StringUtil.strToDouble(order.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
			// Rows with nothing left open are dropped; disabled or deleted ones are flagged for
			// the filter toast.
			if(noReturnCount > 0){
				if(order.getInt("ProductState") == 0){
					hasDisabledProduct = true;
				}else if(order.has("ProductIsDel") && 1 == order.getInt("ProductIsDel")) {
					hasDeletedProduct = true;
				}else {
					Map<String,Object> orderInfo = new HashMap<String,Object>();
					for (Iterator<String> it = order.keys();it.hasNext();) {
						String key = it.next();
						// The order row's Id becomes OrderDetailId, so the sale line points back
						// to it.
						if (key.equals("Id")){
							orderInfo.put("OrderDetailId", order.get(key));
						}else if(key.equals("LowerPrice")){
							orderInfo.put("LowSalePrice", order.get(key));//添加最低售价
						}else{
							orderInfo.put(key, order.get(key));
						}
					}
					//单价
					double singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(orderInfo,"SalePrice"));
					//未退货数量作为销售数量
					double txCount = noReturnCount;
					// The sale count is the open count, so amounts are recomputed: count × price,
					// plus tax from the row's own TaxRate, held in discoutRate.
					double amount = StringUtil.mul(txCount, singlePrice);
					double discoutRate = StringUtil.strToDouble(BusiUtil.getValue(order, SaleModifyDataAdapter.PARAM_TaxRate).toString());

					double aTax = StringUtil.add(amount, StringUtil.mul(amount, StringUtil.div(discoutRate, 100)));
					double taxAmt = StringUtil.mul(amount, StringUtil.div(discoutRate, 100));

					orderInfo.put(SaleModifyDataAdapter.PARAM_SaleCount, txCount + "");
					orderInfo.put(SaleModifyDataAdapter.PARAM_SaleAmt, amount + "");
					orderInfo.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, aTax + "");
					orderInfo.put(SaleModifyDataAdapter.PARAM_TaxAmt, taxAmt + "");

					// Tax is then matched to the current setting, as in initFormData.
					if("1".equals(IsSaleTaxRate) && isOpenSaleTaxRate == 0){//原单启用税率、当前参数禁用
						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");// 税率
						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");// 税额
						orderInfo.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, orderInfo.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());// 税后金额
					}else if("0".equals(IsSaleTaxRate) && isOpenSaleTaxRate == 1){//原单未启用税率、当前参数启用
						Double rate = StringUtil.strToDouble(taxRateStr);
						Double saleAmt = StringUtil.strToDouble(orderInfo.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());

						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);// 税率
						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxAmt, (saleAmt * StringUtil.div(rate, 100)) + "");// 税额
						orderInfo.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, (saleAmt + saleAmt * rate / 100) + "");// 税后金额
					}

					//记录原始数量，用于判断销售数量是否修改过
					double originalCount = BusiUtil.getValue(order, SaleModifyDataAdapter.PARAM_SaleCount, 0);
					// The original and open counts let calculateShouldPay rebuild the discount
					// when counts change.
					orderInfo.put("OriginalCount", originalCount);
					orderInfo.put("OriginalNoReturnCount", noReturnCount);

					//按金额比例分摊折让额
					double itemSaleAmt = BusiUtil.getValue(order, SaleModifyDataAdapter.PARAM_SaleAmt, 0D);

					if(discountAmount != 0 && itemSaleAmt != 0){
						// DisAmt is line amount / order amount × order discount, and SingleDisAmt
						// is DisAmt / original count. A line of 300 in 1000 with 100 off gets 30,
						// or 10 per unit over 3 units.
						double itemDiscAmt = StringUtil.mul(StringUtil.div(itemSaleAmt, orderSaleAmt), discountAmount);
						orderInfo.put("DisAmt", itemDiscAmt);
						orderInfo.put("SingleDisAmt", StringUtil.div(itemDiscAmt, originalCount));
					}else{
						orderInfo.put("DisAmt", 0D);
						orderInfo.put("SingleDisAmt", 0D);
					}

					listData.add(orderInfo);
				}
			}
		}

		// 填充机构
		branchId = getJsonString(saleData, "BranchId");
		branchName = getJsonString(saleData, "BranchName");

		// The defaults reply still runs applyDefaultData, which sets the default warehouse and
		// account, but it skips the customer defaults because billId is set.
		if(StringUtil.isStringNotEmpty(branchId)) {
			saleAndStorageBusiness.querySystemAllDefault(branchId);
		}

		// 填充客户信息
		String clientId = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_ClientId);
		String clientName = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_ClientName);
		clientSpinner.setText(clientId, clientName);
		clientRank = getJsonString(saleData, "ClientRank");
		commonBusiness.queryIsOverdueByClientName(getJsonString(saleData,	SaleModifyDataAdapter.PARAM_ClientName));
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);

		//填充开单方式
		int billTypeInt = 0;
		if(saleData.has(SaleModifyDataAdapter.PARAM_BillType)){
			billTypeInt = saleData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}
		ImageView saleTypeImg = ((ImageView) findViewById(R.id.sale_type_img));
		if(1 != billTypeInt){
			isSaleType = true;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
		}else{
			isSaleType = false;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);

		}
		((TextView) findViewById(R.id.sale_type_str)).setText((1 == billTypeInt ? "批发" : "零售"));

		if (billTypeInt != 1) {
			isSaleType = true;
		}else{
			isSaleType = false;
		}

		((FormEditText) findViewById(R.id.saleAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleAmt));

		//启用销售税率时显示税额
		if(isOpenSaleTaxRate==1){
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
		}else{
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}

		//其他产生费用
		otherAmtView.setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_OtherAmt));


		// 填充销售日期
		((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
		// 填充经手人
		String saleUserDel = getJsonString(saleData, "SaleUserDel");
		String saleUserLockState = getJsonString(saleData, "SaleUserState");
		if("0".equals(saleUserDel) && saleUserLockState.equals("0")){

			// A type-1 login keeps the sale user only when that user belongs to the order's
			// branch; other types always keep it.
			if(BusiUtil.getProductType() != 1 || ((BusiUtil.getProductType() == 1) && (BusiUtil.getValue(saleData, "SaleUserBranchId").equals(branchId)))){
				saleUserId = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_SaleUser);
				String salerName = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_SaleUserName);

				if(BusiUtil.getProductType() != 2 ){
					//按经手人类型添加标记
					String SaleUserType = getJsonString(saleData,"SaleUserType");
					// Any other SaleUserType value gets no suffix and leaves isEmployee
					// unchanged.
					if(StringUtil.isStringEmpty(SaleUserType) || "0".equals(SaleUserType)){
						salerName = salerName + "（员工）";
						isEmployee = true;
					}else if("1".equals(SaleUserType)){
						salerName = salerName + "（导购员）";
						isEmployee = false;
					}
				}
				saleUserDropDown.setText(saleUserId, salerName);
			}else{
				saleUserDropDown.setText("", "");
			}
		}else{
			//经手人停用或锁定时 经手人为空
			if(saleUserDel.equals("1")){
				saleUserId = "";
				saleUserDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人",
						Toast.LENGTH_LONG);
			}else if(saleUserLockState.equals("1")){
				saleUserId = "";
				saleUserDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人",
						Toast.LENGTH_LONG);
			}

		}

		// 填充销售备注
		FormRemarkEditText saleRemark = (FormRemarkEditText) findViewById(R.id.saleRemark);
		saleRemark.setText(getJsonString(saleData,	SaleModifyDataAdapter.PARAM_SaleRemark));

		// 填充商品
		updateProductView();

		FormEditText discountRateInput = (FormEditText)findViewById(R.id.discountRate);
		ImageView discount_type_img = (ImageView) findViewById(R.id.discount_type_img);
		// 根据折扣类型设置折扣率或折扣额
		int discountType = 0;
		if(saleData.has(SaleModifyDataAdapter.PARAM_DiscountType)) discountType = saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		// DiscountType 0 restores a rate; otherwise the order's DisAmt is restored.
		isDiscountRate = (0 == discountType);
		if(isDiscountRate){
			discountRateInput.setLabel("折扣率");
			discount_type_img.setImageResource(R.drawable.icon_discount_rate);
			//填充折扣率
			discountRateInput.setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else{
			discountRateInput.setLabel("折扣额");
			discount_type_img.setImageResource(R.drawable.icon_discount_amt);
			//填充折扣额
			discountRateInput.setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_DisAmt));
		}

		//配送信息内容
		String sendDate = BusiUtil.getValue(saleData, "ReceDate");
		String clientLink = BusiUtil.getValue(saleData, "ClientLink");
		String clientTel = BusiUtil.getValue(saleData, "ClientTel");
		String clientAddress = BusiUtil.getValue(saleData, "ReceAddress");

		DropDownView send_date = (DropDownView) findViewById(R.id.send_date);
		FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
		FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
		FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);
		ImageView send_image = (ImageView) findViewById(R.id.send_image); 
		//如果配送数据为空，则收起；
		if(StringUtil.isStringEmpty(sendDate) && StringUtil.isStringEmpty(clientLink) && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(clientAddress)){
			hasSendInfo = false;
			send_image.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			//默认带出上次配送信息
			String OldClientLink = BusiUtil.getValue(saleData, "OldClientLink");
			String OldClientTel = BusiUtil.getValue(saleData, "OldClientTel");
			String OldClientAddress = BusiUtil.getValue(saleData, "OldClientAddress");
			//配送日期默认当前日期
			send_date.setText(CommonUtil.getNowDateStr());
			link_man.setText(OldClientLink);
			link_tel.setText(OldClientTel);
			send_address.setText(OldClientAddress);
		}else{
			//如果有配送信息，则默认展开
			hasSendInfo = true;
			send_image.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			send_date.setText(sendDate);
			link_man.setText(clientLink);
			link_tel.setText(clientTel);
			send_address.setText(clientAddress);

		}

		// Client and bill number become read-only for a conversion; the warehouse view stays
		// active, and the base info is shown.
		clientSpinner.setState(false, false);
		warehouseDropDown.setState(true, false);
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		clientSpinner.showLine(true);		
		billNoView.setState(false, false);
		billNoView.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.VISIBLE);
		TextView sale_type_str = (TextView) findViewById(R.id.sale_type_str);
		sale_type_str.setVisibility(View.GONE);
		TextView sale_type = (TextView) findViewById(R.id.sale_type);
		sale_type_str.setTextColor(getResources().getColor(R.color.detail_content));
		sale_type.setTextColor(getResources().getColor(R.color.detail_label));
		findViewById(R.id.sale_type_line).setVisibility(View.GONE);

		findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
		warehouseDropDown.setFirstLineVisiable(true);

		if(isSaleType){
			sale_type_str.setText("零售");
		}else{
			sale_type_str.setText("批发");
		}

	}
	
	/**
	 * @Description： 加载默认的机构、仓库、客户和账户信息
	 */
	private void applyDefaultData(JSONObject datas) {
		try {
			// The branch falls back to the login's branch only when no source bill set one.
			if(StringUtil.isStringEmpty(branchId)) {
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();

				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
			}
			//加载仓库默认数据
			if(datas.has("DefaulstWarehouseList") && datas.getJSONArray("DefaulstWarehouseList").length()>0) {
				// The first default warehouse, under the key spelled DefaulstWarehouseList, wins;
				// without one, the most recently created warehouse is used.
				JSONArray defaultWarehouseList = datas.getJSONArray("DefaulstWarehouseList");
				if(defaultWarehouseList.length() > 0){
					JSONObject warehouse = defaultWarehouseList.getJSONObject(0);
					warehouseId = warehouse.getString("WarehouseId");
					warehouseName = warehouse.getString("WarehouseName");
					defaultWarehouseId = warehouseId;
					defaultWarehouseName = warehouseName;
				}
			}else{
				if(datas.has("LatestCreatedWarehouse") && StringUtil.isStringNotEmpty(datas.get("LatestCreatedWarehouse").toString())){
					JSONObject warehouse = datas.getJSONObject("LatestCreatedWarehouse");
					warehouseId = warehouse.getString("WarehouseId");
					warehouseName = warehouse.getString("WarehouseName");
					defaultWarehouseId = warehouseId;
					defaultWarehouseName = warehouseName;
				}
			}

			// Customer defaults apply only outside order mode.
			if(StringUtil.isStringEmpty(billId)) {
				//直接选择客户对象传值
				if(getIntent().hasExtra("CustomId") && isCustomIntent){
					// A customer passed in the intent (CustomId) is used together with its contact
					// details and tier.
					String customId = getIntent().getStringExtra("CustomId");
					String customName = getIntent().getStringExtra("CustomName");
					String customClientLink = getIntent().getStringExtra("ClientLink");
					String customClientTel = getIntent().getStringExtra("ClientTel");
					String clientAddress = getIntent().getStringExtra("ClientAddress");
					intentBranchId = getIntent().getStringExtra("BranchId");
					intentIsShare = getIntent().getStringExtra("IsShare");
					if(getIntent().hasExtra("ClientRank")) clientRank = getIntent().getStringExtra("ClientRank");

					FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
					FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
					FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);

					send_address.setMaxLength(100);

					link_man.setText(customClientLink);
					link_tel.setText(customClientTel);
					send_address.setText(clientAddress);

					clientSpinner.setText(customId, customName);
					commonBusiness.queryIsOverdueByClientName(customName);
					// Clears isCustomIntent unless the login is product type 1 and either the
					// system branch or a shared intent.
					if (BusiUtil.getProductType() != 1 || BusiUtil.getProductType() == 1
							&& !UserLoginInfo.getInstances().getIsSysBranch()
							&& !getIntent().getBooleanExtra("IsShare", false)) {
						isCustomIntent = false;
					}
				}else if(StringUtil.isStringNotEmpty(warehouseId)){
					// With a warehouse known, the client becomes editable, and the first default
					// client, if any, is filled in with its contact, address and tier.
					clientSpinner.setClickable(true);
					clientInput.setFocusable(true);
					clientInput.setFocusableInTouchMode(true);
					//加载客户联系人默认数据
					if(datas.has("DefaulstClientList")) {
						JSONArray defaultClientList = datas.getJSONArray("DefaulstClientList");
						if(defaultClientList.length() > 0){
							JSONObject client = defaultClientList.getJSONObject(0);
							clientSpinner.setText(client.getString("ClientId"), client.getString("ClientName"));
							commonBusiness.queryIsOverdueByClientName(client.getString("ClientName"));
							String clientLink = BusiUtil.getValue(client, "ClientLink");
							String clientTel = BusiUtil.getValue(client, "ClientTel");
							String clientAddress = BusiUtil.getValue(client, "ClientAddress");
							clientRank = BusiUtil.getValue(client, "ClientRank");

							FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
							FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
							FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);

							send_address.setMaxLength(100);

							link_man.setText(clientLink);
							link_tel.setText(clientTel);
							send_address.setText(clientAddress);
						}else{
							clientSpinner.setText("", "");
						}
					}else{
						clientSpinner.setText("", "");
					}
				}else{
					// No warehouse known: the client is cleared and is not editable.
					clientSpinner.setText("", "");
					clientInput.setFocusable(false);
					clientInput.setFocusableInTouchMode(false);

				}
			}

			// The first default account is taken only when a branch is known; otherwise the
			// account is cleared.
			if(StringUtil.isStringNotEmpty(branchId)) {
				//默认账户
				if(datas.has("DefaulstAccountList")) {
					JSONArray defaultAccountList = datas.getJSONArray("DefaulstAccountList");
					if(defaultAccountList.length() > 0){
						accountId = defaultAccountList.getJSONObject(0).getString("AccountId");
						accountType = defaultAccountList.getJSONObject(0).getString("AccountType");
						accountDropDown.setText(accountId, defaultAccountList.getJSONObject(0).getString("AccountName"));
					}else{
						accountId = "";
						accountDropDown.setText(accountId, "");
					}
				}else{
					accountId = "";
					accountDropDown.setText(accountId, "");
				}
			}else{
				accountId = "";
				accountDropDown.setText(accountId, "");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private String taxAmount;
    /**
     * Makes updateProductView collapse the base info only the first time lines appear.
     */
    private boolean baseDataShown;

    // 二维码扫描业务
	private void handleScanResult(JSONObject jsonObject) {
		// Barcode lookup result. Serial-managed products open the serial picker when serials are
		// on and IsOpenIO is 0; others add one unit to a matching line.
		try {
			currentProduct = jsonObject.getJSONObject(BusinessData.PARAM_DATA);
			boolean hasData = currentProduct.getBoolean("HasData");
	    	if(hasData)
	    	{
                int sn = currentProduct.getInt("SNManage");
                String ProductId = currentProduct.getString("ProductId");
                String CurStoreCount = currentProduct.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount);

                if(isOpenSn && sn != 0 && IsOpenIO == 0) {
                    Intent intent = new Intent();
                    intent.setAction(WiseActions.SelectSn_Action);
                    intent.putExtra("CurStoreCount", CurStoreCount);
                    intent.putExtra("ProductId", ProductId);
                    intent.putExtra("UnitName", currentProduct.getString(SaleModifyDataAdapter.PARAM_UnitName));
                    intent.putExtra("classType", "addSaleScanProduct");
                    intent.putExtra("WarehouseId", warehouseId);
					JSONArray OtherSelectedSn = filterSn(ProductId, null);
                    if (OtherSelectedSn != null) {
                        intent.putExtra("OtherSelectedSn", OtherSelectedSn.toString());
                    }
                    startActivityForResult(intent, 21);
                }else {
                    increaseProductCount(currentProduct, 1, ProductId);
                    currentProduct = null;
                }
	    	}
	    	else
	    	{
	    		AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Adds addCount to the first line whose ProductId and ProductUnit equal the scanned product
	 * and UnitId, rewriting SaleCount, SaleAmt and, for serial lines, SNList, then redraws. When
	 * no line matches, only the redraw happens.
	 */
	private void increaseProductCount(JSONObject product, double addCount, String ProductId) {
		boolean found = false;
		int index = 0;

        if(listData == null || listData.size() == 0) {
        } else {
            String UnitId = "";
            try {
                UnitId = product.getString("UnitId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int listDataSize = listData.size();
            for (int i = 0; i < listDataSize; i++) {
                String pid = listData.get(i).get("ProductId").toString();
                String unitId = listData.get(i).get("ProductUnit").toString();//商品单位

                if (pid.equals(ProductId) && UnitId.equals(unitId)) {
                    found = true;
                    index = i;
                    break;
                }
            }

            if (found) {
                Map<String, Object> dataMap = listData.get(index);
                String salePrice = dataMap.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
                String saleCount = dataMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString();
                //计算增加后的数量
                double doubleCount = StringUtil.add(StringUtil.strToDouble(saleCount),
                        addCount);
                //计算商品金额
                double doubleMoney = StringUtil.strToDouble(salePrice)
                        * doubleCount;
                //修改已有数据中的数量
                listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleCount,
                        StringUtil.doubleToStringForCount(doubleCount,
                                UserLoginInfo.getInstances().getCountDecimalDigits()));
                //修改商品金额
                listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleAmt,
                        StringUtil.parseMoneyEdit(doubleMoney + "", MoneyDecimalDigits));

                String sn = dataMap.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
                if(isOpenSn && IsOpenIO == 0 && !sn.equals("0"))
                {
                    JSONArray mergeSn = mergeSnList(product, dataMap);
                    listData.get(index).put("SNList",mergeSn);
                }
            }
        }
		
		updateProductView();
	}

    /**
     * Appends the product's SNList to the line's array in place, or to a new array when the line
     * has none.
     */
    private JSONArray mergeSnList(JSONObject product,Map<String, Object> dataMap){
        JSONArray oldSnList;
        JSONArray newSnList = null;
        if(dataMap.containsKey("SNList")){
             oldSnList = (JSONArray) dataMap.get("SNList");
             if(oldSnList == null)
                 oldSnList = new JSONArray();
        }else{
            oldSnList = new JSONArray();
        }

        if(product.has("SNList")){
            try {
                newSnList = product.getJSONArray("SNList");
                if(newSnList != null){
                    for(int j=0; j< newSnList.length() ;j++)
                        oldSnList.put(newSnList.get(j));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return oldSnList;
    }

	/**
	 * Adds a product as a new line, or merges it into a line with the same product, unit, price,
	 * tax rate and warehouse.
	 */
	private void addProductToList(JSONObject product, double count,
			String productPrice, double disassemblywarePrice, String previousPriceType, String warehouseId, String warehouseName) {
        if(listData == null) listData = new ArrayList<Map<String,Object>>();
        try {
            productPrice = StringUtil.isStringEmpty(productPrice) ? "0.00" : productPrice;
            String ProductId = product.getString("ProductId");
            // IsMain "0" means a secondary unit, whose id is in curUnitId.
            String UnitId = "0".equals(BusiUtil.getValue(product, "IsMain")) ? product.getString("curUnitId") : product.getString("UnitId");
			// Matching uses taxRateStr as it stands before the reset to defaultSaleTaxRate below.
			int index = findProductIndex(ProductId, UnitId, productPrice, warehouseId);
			
			if (index != -1) {
				Map<String, Object> dataMap = listData.get(index);
				String saleCount = (String) dataMap.get("SaleCount");
				// 更新销售数量
				double newCount = StringUtil.add(StringUtil.strToDouble(saleCount), count);

				dataMap.put(
						"SaleCount",
						StringUtil.doubleToStringForCount(newCount,UserLoginInfo.getInstances().getCountDecimalDigits()));

				
				// 更新商品金额
				double eveSaleAmt = StringUtil.mul(newCount, StringUtil.strToDouble(productPrice));
				//计算税额
				taxRateStr = defaultSaleTaxRate;
				double afterTaxRate = StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0);
				double taxAmt = StringUtil.mul(eveSaleAmt, afterTaxRate);
				taxAmount = StringUtil.parseMoneyEdit("" + taxAmt, MoneyDecimalDigits);
				dataMap.put("TaxAmt", taxAmount);
				afterTaxAmount = StringUtil.parseMoneyEdit("" + (taxAmt + eveSaleAmt), MoneyDecimalDigits);
				dataMap.put("AfterTaxAmt", afterTaxAmount);
					
				dataMap.put("SaleAmt", StringUtil.parseMoneyEdit("" + eveSaleAmt, MoneyDecimalDigits));


                // Serials are merged only when the existing line is serial-managed and already has
                // SNList; they are also registered in allSnMap.
                if (dataMap.get("SNManage").equals("1") && dataMap.containsKey("SNList")) {
                    JSONArray snList = product.getJSONArray("SNList");

                    JSONArray mergeSnList = (JSONArray)dataMap.get("SNList");

                    for(int j=0;j<snList.length();j++)
                    {
                        mergeSnList.put(snList.get(j));
                    }

                    addSnList(snList,ProductId);
                }

			} else {
				// New line: amount = count × price, so 3 × 20 = 60; at rate 13, tax is 7.80 and
				// after-tax 67.80 at two money digits.
				Map<String, Object> newRow = new HashMap<String, Object>();
				// 处理商品金额
				double eveSaleAmt = StringUtil.mul(count, StringUtil.strToDouble(productPrice));

				// 处理商品固定信息 最低销售价 商品计量单位 商品条形码 条形码
				int SNManage = product.getInt("SNManage");
				String ProductCode = product.getString("ProductCode");
				String ProductName = product.getString("ProductName");
				String LowSalePrice = product.getString("LowerPrice");
				double doubleLowerPrice = StringUtil.strToDouble(LowSalePrice);
				// 商品批发价
				String PFPrice = product.getString("PFPrice");
				String ProductForm = product.getString("ProductForm");
				String barCode;
				String ProductUnitName;
				String UnitRatio = "";

                // Secondary units take bar code, name, ratio and id from the cur* fields.
                if("0".equals(BusiUtil.getValue(product, "IsMain"))) {
                    barCode = product.getString("curBarCode");
                    ProductUnitName = product.getString("curUnitName");
                    UnitRatio = product.getString("curUnitRatio");
                    UnitId = product.getString("curUnitId");
                } else {
                    barCode = product.getString("BarCode");
                    ProductUnitName = product.getString("UnitName");
                    UnitRatio = product.getString("UnitRatio");
                }
                if (StringUtil.isStringEmpty(productPrice)) {
                    productPrice = "0.00";
                }
				String isDecimal = product.getString("IsDecimal");

				String ContactId = UserLoginInfo.getInstances().getContactId();
				// SOBId
				String SOBId = UserLoginInfo.getInstances().getSobId();
				
				String CurStoreCount = product.getString("CurStoreCount");
				
				double doubleSalePrice = StringUtil.strToDouble(productPrice);
				taxRateStr = defaultSaleTaxRate;
				double afterTaxRate = StringUtil.strToDouble(taxRateStr);
				double taxAmt = afterTaxRate * eveSaleAmt / 100.0;
			
				taxAmount = StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits);
				afterTaxAmount = StringUtil.parseMoneyEdit((taxAmt + eveSaleAmt) + "", MoneyDecimalDigits);
		
				newRow.put("SNManage", SNManage+"");
				newRow.put("TaxRate", taxRateStr);
				newRow.put("TaxAmt", taxAmount);
				newRow.put("AfterTaxAmt", afterTaxAmount);
				newRow.put("ProductCode", ProductCode);
				newRow.put("ProductUnit", UnitId);
				newRow.put("BarCode", barCode);
				newRow.put("PFPrice", PFPrice);
				newRow.put("ProductName", ProductName);

                if(StringUtil.isStringNotEmpty(previousPriceType))
                    newRow.put("PriceType", previousPriceType);

				newRow.put("ProductForm", ProductForm);
				newRow.put("ProductUnitName", ProductUnitName);
				newRow.put("UnitRatio", UnitRatio);
				newRow.put("ProductId", ProductId);

				newRow.put("SaleAmt",
						StringUtil.parseMoneyEdit("" + eveSaleAmt, MoneyDecimalDigits));
				newRow.put("SalePrice", StringUtil.parseMoneyEdit(productPrice,
						MoneyDecimalDigits));
				newRow.put("SaleCount", StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits()));

				newRow.put("ContactId", ContactId);
				newRow.put("IsDecimal", isDecimal);
				newRow.put("CurStoreCount", CurStoreCount);
				newRow.put("LowSalePrice", LowSalePrice);
                newRow.put("WarehouseId", warehouseId);
                newRow.put("WarehouseName", warehouseName);
     
                if(product.has("SNList")){
                    newRow.put("SNList",product.getJSONArray("SNList"));
                    addSnList(product.getJSONArray("SNList") ,ProductId);
                }
                
                // Line discount rate against the list price, LSPrice for retail or NormalPFPrice
                // for wholesale, which also becomes RefPrice below.
                if(isOpenSaleDetailDiscount){
                	if(isSaleType == true){
                		String disRate =  ProductUtils.computeDiscountRate(product.getString("LSPrice"), productPrice);
                        newRow.put("DiscountRate", disRate);
                    }else{
                    	 String disRate =  ProductUtils.computeDiscountRate(product.getString("NormalPFPrice"), productPrice);
                         newRow.put("DiscountRate", disRate);
                    }
                }
				newRow.put("SOBId", SOBId);

				if(isSaleType)
					newRow.put("RefPrice", product.getString("LSPrice"));
				else
					newRow.put("RefPrice", product.getString("NormalPFPrice"));

				// Below the minimum price only a toast is shown here; the line is still added.
				if(checkSalePrice == 1 && doubleSalePrice < doubleLowerPrice){
					AndroidUtil.showToastMessage(this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
				}
				listData.add(newRow);				// 添加至列表
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Redraws the list after returning when hasScanned is set; otherwise it sets the flag, so the
	 * following return redraws.
	 */
	@Override
	protected void onRestart() {
        if (this.hasScanned) {
            updateProductView();
        } else {
            hasScanned = true;
        }
		super.onRestart();
	}

    /**
     * Redraws lines and totals, shows or hides the list, the info block and the save button, and
     * reports skipped source products once.
     */
    private void updateProductView() {
        if (StringUtil.isStringNotEmpty(this.saleId) || StringUtil.isStringNotEmpty(this.billId)) {
            if (this.hasDisabledProduct || this.hasDeletedProduct) {
                if (this.hasDisabledPackage) {
                    AndroidUtil.showToastMessage(this, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。", Toast.LENGTH_LONG);
                } else {
                    AndroidUtil.showToastMessage(this, "已为您过滤原单据中删除/停用的商品。", Toast.LENGTH_LONG);
                }
            } else if (this.hasDisabledPackage) {
                AndroidUtil.showToastMessage(this, "已为您过滤原单据中包含停用商品的套餐。", Toast.LENGTH_LONG);
            }
            // The flags are cleared, so the toast appears once.
            this.hasDeletedProduct = false;
            this.hasDisabledProduct = false;
            this.hasDisabledPackage = false;
        }
        if (listData.size() > 0) {
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.ddv_warehouse).setVisibility(View.VISIBLE);
            // Outside order mode the label shows how many lines there are, and the base info
            // collapses the first time.
            if (StringUtil.isStringEmpty(this.billId)) {
                ((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size()
                        + "种");
                if (!this.baseDataShown) {
                    findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.sale_type_line).setVisibility(View.GONE);
                    findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
                    if (warehouseDropDown != null) {
                        warehouseDropDown.setFirstLineVisiable(true);
                    }
                    findViewById(R.id.base_info).setVisibility(View.GONE);
                    this.baseDataShown = true;
                }
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            refreshProductList();
            calculateMoney();//计算商品总数，总额
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            this.titleBar.setBtnRightFirst(true);
        } else {
            findViewById(R.id.listView).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((TextView) findViewById(R.id.txt_product_tip)).setText("");
            findViewById(R.id.has_product_line).setVisibility(View.GONE);
            this.titleBar.setBtnRightFirst(false);
        }
    }

	boolean isAuto;
	boolean isRecall;
	private FormEditText saleDatePicker;
	private DropDownView accountNoSpinner;
	private DropDownView userSpinner;
	private DropDownView warehouseSpinner;
	private String codeStr;
	/**
	 * Lines below their minimum price in the latest redraw; above 0, a toast is shown.
	 */
	private int lowPriceCount;

	/**
	 * Rebuilds every row view from listData, totals the counts, and shows the recalculation tip
	 * when order counts changed.
	 */
	private void refreshProductList(){
		lowPriceCount = 0;//低于最低销售价数量置0
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.listView);
		// All rows are rebuilt each time, so the positions captured by the handlers always match
		// the current list.
		ll.removeAllViews();
		final int size = listData.size();
		
		boolean calculateFlag = false;
		
		double allCount = 0;//总数量
		for (int i = 0; i < size; i++) {
			final int position = i;
			View view = this.getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);
			final Map<String, Object> item = listData.get(i);
			
			if(i == 0)
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			TextView productName = (TextView) view
					.findViewById(R.id.productName);
			// The name is capped at three quarters of the screen width.
			int screenWidth = AndroidUtil.getScreenWidth(this);
			double tempScreenWidth = (double)screenWidth * 0.75;
			productName.setMaxWidth((int)tempScreenWidth);
			
			if(StringUtil.isStringNotEmpty(String.valueOf(item.get("SaleRemark"))))
				view.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			
			if(item.containsKey("WarehouseId")){
				TextView warehouseNameTx = view.findViewById(R.id.tv_product_warehouse);
				warehouseNameTx.setVisibility(View.VISIBLE);
				if(StringUtil.isStringNotEmpty(item.get("WarehouseId").toString()))
					warehouseNameTx.setText(item.get("WarehouseName").toString());
				else {
					// Rows with an empty warehouse count up, and the toast shows only for the
					// first.
					emptyWarehouseCount++;
					if(emptyWarehouseCount==1)
						AndroidUtil.showToastMessage(SaleAddForMultiWarehouseActivity.this, "预订商品的仓库已经清空，请选择本地仓库", Toast.LENGTH_LONG);
				}
			}
			
			String productForm = "";
			String productPropertyList = "";
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
				productForm = String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductForm));
			if(item.containsKey("PropertyList"))
				productPropertyList = String.valueOf(BusiUtil.formatPropertyList(item.get("PropertyList").toString()));
			// Product type 2 does not show property lists.
			if(BusiUtil.getProductType() == 2)
			{
				productPropertyList = "";
			}
			productName.setText(String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductName)) 
					+ (StringUtil.isStringEmpty(productForm)? "" : ("/" + productForm))
					+ (StringUtil.isStringEmpty(productPropertyList)? "" : ("/" + productPropertyList)));
			
			TextView productId = (TextView) view.findViewById(R.id.product_id);
			final String tempProductId = item.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			productId.setText(tempProductId);
			
			TextView totalAmt = (TextView) view.findViewById(R.id.totalAmt);
			totalAmt.setText(StringUtil.parseMoneyView(item.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString(), MoneyDecimalDigits));
			
			TextView price = (TextView) view.findViewById(R.id.price);
			price.setText(StringUtil.parseMoneySplitView(item.get(SaleModifyDataAdapter.PARAM_SalePrice).toString(),MoneyDecimalDigits));
			
			double countDouble = StringUtil.strToDouble(item.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
			String count = StringUtil.getCountByUnit(countDouble, item.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			allCount = allCount + countDouble;
			// Compared by index, and only when originalCounts has at least as many entries as the
			// list.
			if (originalCounts != null && originalCounts.size() >= listData.size()) {
				Double aDouble = originalCounts.get(i);
				if (countDouble != aDouble) {
					calculateFlag = true;
				}
			}
			String unitCode = BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ProductUnitName);
			if(StringUtil.isStringEmpty(unitCode) && item.containsKey("UnitName")){
				unitCode = item.get("UnitName").toString();
			}
			final String final_PTId = BusiUtil.getValueFromMap(item, "PTId");
			if(StringUtil.isStringNotEmpty(final_PTId))
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else
				view.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			TextView productCount = (TextView) view.findViewById(R.id.count);
			productCount.setText(count
					+ (StringUtil.replaceNullStr(unitCode)));
			
			// Tapping a row opens the package editor (request 151) or the line editor (request
			// 150) with the line's values; plain lines also get the order's units for their
			// warehouse.
			view.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();

					hasScanned = true;
					if(item.containsKey("SaleRemark"))
						intent.putExtra("SaleRemark",item.get("SaleRemark").toString());
					if(StringUtil.isStringNotEmpty(final_PTId))
					{
						intent.setAction(WiseActions.saleProductPackageEdit_Action);
						intent.putExtra("PTId", final_PTId);
						intent.putExtra("SaleCount", item.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
						intent.putExtra("SalePrice", item.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
						intent.putExtra("TaxRate", item.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt", item.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("ActionType", WiseActions.SaleAddForMultiWarehouse_Action);
						intent.putExtra("Position", position);
						intent.putExtra("classname", SaleAddForMultiWarehouseActivity.class.getName());
						intent.putExtra("ProductName", item.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice",BusiUtil.getValueFromMap(item,"RefPrice"));
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(item, "PackageDetail"));
						intent.putExtra("OweState", oweState);
						intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(item, "WarehouseId"));
						intent.putExtra("IsFromOrder",StringUtil.isStringNotEmpty(billId));
						intent.putExtra("ClientRank",clientRank);
						if(isOpenSaleDetailDiscount)
							intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(item, "DiscountRate"));
						startActivityForResult(intent, 151);
					}
					else{
						if(StringUtil.isStringNotEmpty(billId)){
							if(StringUtil.isStringEmpty(warehouseId))
								intent.putExtra("IsCheckStock", false);
							intent.putExtra("IsFromOrder", true);
						}else
							intent.putExtra("BranchId", branchId);

						intent.putExtra("ProductId", tempProductId);
						intent.putExtra("SaleCount", item.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
						intent.putExtra("SalePrice", item.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
						intent.putExtra("TaxRate", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("UnitId", item.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
						String strUnit = "";
						if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName))
							strUnit = item.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
						else if(item.containsKey("UnitName"))
							strUnit = item.get("UnitName").toString();
						intent.putExtra("UnitName", strUnit);
						intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(item, "WarehouseId"));
						intent.putExtra("IsDecimal", item.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
						intent.putExtra("ActionType", WiseActions.SaleAdd_Action);
						intent.putExtra("Position", position);
						intent.putExtra("IsSaleType", isSaleType);
						intent.putExtra("OweState", oweState);
						intent.putExtra("IsCheckSalePrice", checkSalePrice);
						
						if(item.containsKey("SaleRemark"))
							intent.putExtra("SaleRemark",item.get("SaleRemark").toString());

						if(isOpenSn && item.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1") && item.containsKey("SNList")){
							JSONArray jsonArray = (JSONArray) item.get("SNList");
							if(jsonArray != null){
								intent.putExtra("SNList",jsonArray.toString());
							}
						}
						if(isSaleType)
							intent.putExtra("PriceType",StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item,"PriceType"),"1"));
						else
							intent.putExtra("PriceType",StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item,"PriceType"),"2"));
						intent.putExtra("RefPrice",BusiUtil.getValueFromMap(item,"RefPrice"));
						intent.putExtra("ContactName", clientSpinner.getText());
						intent.putExtra("MultiWarehouseId", BusiUtil.getValueFromMap(item,"WarehouseId"));
						intent.putExtra("MultiWarehouseName", BusiUtil.getValueFromMap(item,"WarehouseName"));
						String countKey = tempProductId + BusiUtil.getValueFromMap(item,"WarehouseId");
						if(curStoreCounts.containsKey(countKey)){
							intent.putExtra("SaleCountInSaleOrder",(Serializable)curStoreCounts.get(countKey));
						}
						intent.putExtra("ClientRank",clientRank);
						if(isOpenSaleDetailDiscount)
							intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(item, "DiscountRate"));
						intent.setAction(WiseActions.SaleProductEdit_Action);
						hasScanned = true;
						startActivityForResult(intent, 150);
					}
				}
			});

			// A long press deletes after confirmation. In order mode the last line cannot be
			// deleted; confirming closes the screen instead.
			view.findViewById(R.id.item_main).setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					int itemCount = listData.size();
					if(StringUtil.isStringNotEmpty(billId) && itemCount == 1){
						confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								VdsAgent.onClick(this, paramDialogInterface, paramInt);
								finish();
								timer.cancel();
							}
						});
					}else {
						confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								VdsAgent.onClick(this, paramDialogInterface, paramInt);
								// Serials of the removed line are released from allSnMap first,
								// while position still points at it.
								if(isOpenSn && item.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1")){
									removeSnsOfItem(position);
								}
								listData.remove(position);
								updateProductView();
							}
						});
					}
					return true;
				}
			});
			
			// LowerPrice takes precedence over LowSalePrice when both are present.
			if(checkSalePrice == 1){
				//如果商品设置了最低销售价，则以产品设置的为准
				double lowPrice = Double.MAX_VALUE;
				if(item.containsKey("LowerPrice"))
					lowPrice = StringUtil.strToDouble(item.get("LowerPrice").toString());
				else if(item.containsKey("LowSalePrice"))
					lowPrice = StringUtil.strToDouble(item.get("LowSalePrice").toString());
				double salePrice = StringUtil.strToDouble(item.get("SalePrice").toString());
				if(salePrice < lowPrice){
					price.setTextColor(Color.RED);
					lowPriceCount++;
				}
			}
			// Lines marked IsOverStock by the last stock check show their count in red while stock
			// is enforced.
			if(oweState == 0){
				if(item.containsKey("IsOverStock") && (boolean)item.get("IsOverStock"))
					productCount.setTextColor(Color.RED);
			}
			ll.addView(view);
		}
		
		if(lowPriceCount>0)
			AndroidUtil.showToastMessage(this, "单价标红的商品，低于最低销售价。", Toast.LENGTH_LONG);
		
		((FormEditText)findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(allCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
		
		// The recalculation tip shows only when some count differs from its original value, or the
		// total count is below saleItemCount, and orderSaleAmt is nonzero. Once shown, isBackCalculated
		// stays true; this method never clears it or hides the tip.
		if((calculateFlag || allCount < saleItemCount) && orderSaleAmt != 0){
			isBackCalculated = true;
			TextView tvBackCalculationTips = findViewById(R.id.tv_back_calculation_tip);
			tvBackCalculationTips.setVisibility(View.VISIBLE);
			findViewById(R.id.view_back_calculation_filler).setVisibility(View.GONE);
			String strLink = "http://help.example/pages/viewpage.action?pageId=";
			if(BusiUtil.getProductType() != 51)
				strLink += "2819667";
			else
				strLink += "2819671";
			String BACK_CALCULATION_TIPS = "已重算"+"本单折扣额为各行商品在原始订单中所平摊折扣额的总和 ";
			String str_look_details = "了解更多";
			SpannableString ss = new SpannableString(BACK_CALCULATION_TIPS+str_look_details);
			ss.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#" + "7A798A"), Color.WHITE) , 0 , "已重算".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0 , "已重算".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new URLSpan(strLink), BACK_CALCULATION_TIPS.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvBackCalculationTips.setText(ss);
			tvBackCalculationTips.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Releases each of the line's serials that allSnMap lists for its product.
	 */
	private void removeSnsOfItem(int position) {
		Map<String, Object> item = listData.get(position);
		String product_id = item.get("ProductId").toString();
		int count = 0;
		if(item.containsKey("SNList")){
			JSONArray jsonArray = (JSONArray) item.get("SNList");
			if(jsonArray != null){
				count = jsonArray.length();
				for(int i=0;i<count;i++){
					try {
						String serialId = jsonArray.getJSONObject(i).getString("SerialId");
						boolean fromMap = false;
						if(allSnMap != null && allSnMap.containsKey(product_id)){
							List<JSONObject> jsonObjList = allSnMap.get(product_id);
							for(int j=0;j<jsonObjList.size();j++){
								String realKey = jsonObjList.get(j).getString("SerialId");
								if(realKey.equals(serialId)){
									fromMap = true;
									break;
								}
							}
						}
						if(fromMap){
							removeSnFromAllSnMap(product_id,serialId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Shows the tax total after discount when sale tax is on, otherwise hides the tax row. Each
	 * line contributes SaleAmt × TaxRate / 100, scaled by the discount.
	 */
	private void refreshRateAmount() {
		if(1 == isOpenSaleTaxRate) {
			double calRateAmount = 0;
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			int count = listData.size();
			for (int i = 0; i < count; i++) {
				Map<String, Object> item = listData.get(i);
				String curSaleAmtStr = StringUtil.objectToDoubleString(item.get(SaleModifyDataAdapter.PARAM_SaleAmt));
				String curTaxRateStr = StringUtil.objectToDoubleString(item.get(SaleModifyDataAdapter.PARAM_TaxRate));

				double curSaleAmt = StringUtil.strToDouble(curSaleAmtStr);
				double curTaxRate = StringUtil.strToDouble(curTaxRateStr);
				double curRateAmount = curSaleAmt * curTaxRate/100;

				boolean isInputNumberAllowZero = StringUtil.isInputNumberAllowZero(discountRate);
				// Rate mode scales by the rate, so 13 of tax at 90 gives 11.70; an empty or
				// invalid rate leaves the tax unscaled.
				if (isDiscountRate) {//折扣率
					if (isInputNumberAllowZero)
						calRateAmount += curRateAmount * StringUtil.strToDouble(discountRate) / 100;
					else
						calRateAmount += curRateAmount;
				}else {
					// Amount mode scales by (total - discount) / total, so 200 with 20 off keeps
					// 90%; a zero total adds no tax.
					if(isInputNumberAllowZero){
						double totalAmt = StringUtil.strToDouble(preTaxTotal);
						if(totalAmt!=0)
							calRateAmount += curRateAmount * ((totalAmt - StringUtil.strToDouble(discountRate))/totalAmt);
					}else{
						if(StringUtil.strToDouble(preTaxTotal)!=0)
							calRateAmount += curRateAmount;
					}
				}
			}
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(calRateAmount+"",BaseActivity.MoneyDecimalDigits));
		}else{
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
		}
	}
	


	boolean isLoaded;
	boolean isEdited;
	JSONObject saleJson;

	
	
	
	
    
    
    
    
    
    /**
     * Sums pre-tax and tax-inclusive totals over all lines (100 at 13% plus 50 at 0% gives 150 and
     * 163), then refreshes the tax and payable amounts.
     */
    public void calculateMoney(){
		Double totalMoney = 0.0;
		Double priceMoney = 0.0;
		for(int i=0;i<listData.size();i++){
			Map<String, Object> inOutDetailList = listData.get(i);
			String price = String.valueOf(inOutDetailList.get(SaleModifyDataAdapter.PARAM_SaleAmt));
			String taxRate = String.valueOf(inOutDetailList.get(SaleModifyDataAdapter.PARAM_TaxRate));
			
			totalMoney+=
					(StringUtil.strToDouble(price)+StringUtil.strToDouble(price)*
					StringUtil.strToDouble(taxRate)/100);
			priceMoney+=StringUtil.strToDouble(price);
	    }
		// taxIncludedAmt holds the tax-inclusive total and preTaxTotal the pre-tax total, both as
		// money strings; calculateShouldPay reads both, so they must be set before calculate runs.
		taxIncludedAmt = StringUtil.parseMoneyEdit(totalMoney+"", MoneyDecimalDigits);
		preTaxTotal = StringUtil.parseMoneyEdit(priceMoney+"", MoneyDecimalDigits);
		
		((FormEditText)findViewById(R.id.saleAmt)).setText(preTaxTotal);
		refreshRateAmount();
		calculate();
	}
	
	/**
	 * The amount due must be computed before the received amount, because calculateReceive reads
	 * amountInput.
	 */
	public void calculate(){
	    calculateShouldPay();
		calculateReceive();
	}

	/**
	 * Works out the amount due from the tax-inclusive total, the discount and other fees, then
	 * splits off the odd amount when that is configured.
	 */
	private void calculateShouldPay() {

		String discountAmtStr = ((FormEditText)findViewById(R.id.discountRate)).getText();
		Double realPay = 0.0;
		
		// Rate mode: rate × tax-inclusive total / 100, so 90 on 163 gives 146.70.
		if(isDiscountRate){//录入折扣率
			realPay = StringUtil.strToDouble(discountAmtStr) * StringUtil.strToDouble(taxIncludedAmt)/100;
		}else{
			double discountRate;
			// Amount mode: (pre-tax - discount) / pre-tax scales the tax-inclusive total, so (150
			// - 15) / 150 × 163 = 146.70; a zero pre-tax total uses a ratio of 1.
			if(StringUtil.strToDouble(preTaxTotal) != 0){
			    if(!isDiscountAmountMode && !isDiscountEditing){
			        isDiscountAmountMode = true;
			    }else if(isBackCalculated && !isDiscountEditing){//销后录入折扣金额的反算
                    // Back-calculation, active only once the recalculation tip has appeared in
                    // order mode, rebuilds the discount from each line's share.
                    double totalCount = 0;
                    double totalAmt = 0;
                    boolean zeroPrice = false;
                    for(Map<String, Object> map:listData){
                        double count = Double.parseDouble(map.get("SaleCount").toString());
                        totalCount +=count;
                        double countOriginal = (Double) map.get("OriginalCount");
                        if(count != countOriginal){
                            // A reduced count gives the per-unit share × the smaller of count and
                            // open count (10 per unit at 2 units is 20); an increased or unchanged
                            // count keeps the line's DisAmt.
                            if(count < countOriginal){
                                double countNoReturn = (Double) map.get("OriginalNoReturnCount");
                                double singleAmt = (Double) map.get("SingleDisAmt");
                                totalAmt = StringUtil.add(totalAmt, StringUtil.mul(singleAmt, Math.min(count, countNoReturn)));
                                zeroPrice = true;
                            }else{
                                totalAmt = StringUtil.add(totalAmt, (Double) map.get("DisAmt"));
                                zeroPrice = true;
                            }
                        }else{
                            totalAmt = StringUtil.add(totalAmt, (Double) map.get("DisAmt"));
                        }
                    }                   
                    // When no row count changed and saleItemCount equals the summed counts, the
                    // stored discountAmount is used instead of the row sum.
                    if(!zeroPrice && saleItemCount == totalCount){
                        totalAmt = discountAmount;
                    }
                    double discountAmt = totalAmt;
                    
                    discountAmtStr = DoubleUtil.getPriceStr(discountAmt,UserLoginInfo.getInstances().getPriceDecimalDigits());
                    isDiscountListening = false;
                    ((FormEditText)findViewById(R.id.discountRate)).setText(discountAmtStr);
                    isDiscountListening = true;
			    }
				discountRate = StringUtil.div(StringUtil.sub(StringUtil.strToDouble(preTaxTotal).doubleValue(), 
                    StringUtil.strToDouble(discountAmtStr).doubleValue()),
                    StringUtil.strToDouble(preTaxTotal).doubleValue());
			}else{
			    discountRate = 1;
			}
			// A discount outside 0 to the pre-tax total resets the field to 0.00 with a toast, and
			// no discount is applied.
			if(discountRate > 1 || discountRate < 0){
				((FormEditText)findViewById(R.id.discountRate)).setText("0.00");
				showToastMessage("折扣额不能大于合计金额");
				discountRate = 1;
			}
			realPay = StringUtil.mul(StringUtil.strToDouble(taxIncludedAmt), discountRate);
		}
		
		// Other fees are added after the discount.
		String payStr = StringUtil.parseMoneyEdit(
		        (realPay + StringUtil.strToDouble(otherAmtView.getText()))+"", MoneyDecimalDigits);
		
		// With odd-amount handling on, the adjusted amount becomes the amount due, and the
		// difference goes to the fraction field.
		if(UserLoginInfo.getInstances().getOddProcess() != 0){
			String[] fractionPayStr = splitOddAmount(payStr);
			FormEditText editText = (FormEditText) findViewById(R.id.fet_fraction_amt);
			editText.setText(fractionPayStr[1]);
			editText.setVisibility(View.VISIBLE);
			amountInput.setText(fractionPayStr[0]);

			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(fractionPayStr[0]);
		}else{
			amountInput.setText(payStr);
			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText((payStr));
		}
	}
	
	/**
	 * Takes the deposit off the amount due and fills the received amount, depending on account
	 * type and on whether the user has edited it.
	 */
	private void calculateReceive(){
		String payStr = amountInput.getText();
		
		// Example: 146.70 due with deposit 50 leaves 96.70 and deducts 50.00; 30 due deducts 30
		// and leaves 0.00.
		if ((depositAmt >0) &&(StringUtil.strToDouble(payStr) - depositAmt >= 0) ) {
			payStr = StringUtil.doubleToString(StringUtil.strToDouble(payStr) - depositAmt);
			payStr = StringUtil.parseMoneyEdit(payStr, MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.fet_deductDeposit))
					.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(depositAmt),
							MoneyDecimalDigits));
		} else if((depositAmt >0)) {
			
			((FormEditText)findViewById(R.id.fet_deductDeposit))
					.setText(payStr);
			payStr = StringUtil.parseMoneyEdit("0",MoneyDecimalDigits);
		}
		
		// Mobile accounts receive exactly the amount due, and the field is locked.
		if("1".equals(accountType)||"2".equals(accountType)){
			receiveAmtEdit.setText(payStr);
			receiveAmtEdit.setState(false, true);
		}else{
			if(!isRealPayChanged){//用户没有动过则进行统一修改
			    if(autoCompleteReceAmt){
	                receiveAmtEdit.setText((payStr));
			    }else{
	                receiveAmtEdit.setText("");
			    }
			}else{
				// After a user edit the text is written back unchanged, which still fires the
				// watcher and refreshes the debt labels.
				receiveAmtEdit.setText(receiveAmtEdit.getText());
			}
			receiveAmtEdit.setState(true, true);
		}
		receiveAmtEdit.getText();
	}
	
	/**
	 * Returns the adjusted amount and the fraction removed, according to the odd-amount setting: 1
	 * and 2 erase digits, 3 and 4 round. The fraction is the original minus the adjusted amount,
	 * so an adjusted amount above the original gives a negative fraction.
	 */
	private String[] splitOddAmount(String amt) {
        String[] split = new String[2];
        int oddProcess = UserLoginInfo.getInstances().getOddProcess();
        // Setting 0 keeps the amount and gives a zero fraction.
        if(oddProcess == 0){
            split[0] = amt;
            split[1] = DoubleUtil.getPriceStr(0, UserLoginInfo.getInstances().getPriceDecimalDigits());
        }else {
            if(oddProcess == 1){//抹分
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amt, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            }else if(oddProcess == 2){//抹零
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amt, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            }else if(oddProcess == 3){//3：调整到角
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amt, 1),  UserLoginInfo.getInstances().getPriceDecimalDigits());
            }else if(oddProcess == 4){//4：四舍五入
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amt, 0),  UserLoginInfo.getInstances().getPriceDecimalDigits());
            }
            split[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(amt, split[0]),  UserLoginInfo.getInstances().getPriceDecimalDigits());
        }
        return split;
    }
	
	/**
	 * Back first closes the payment popup, asks before leaving while a payment is pending, and
	 * otherwise asks whether to drop the unsaved lines.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(paymentPopup!=null && paymentPopup.isShowing()){
				setBackgroundAlpha(1.0f);
				paymentPopup.dismiss();
			}else if(isPaying){
				confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int arg1) {
						VdsAgent.onClick(this, dialog, arg1);
						finish();
					}
				});
			}else{
				confirmExit(false);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaves at once when there are no lines; otherwise asks. A true flag opens the sale list;
	 * false clears the lines and the static serial map and closes.
	 */
	private void confirmExit(final boolean flag){
		if(listData.size()<=0) {
			finish();
			listData.clear();
		}else {
			confirm("您的数据未保存，确定离开?","确定","取消",new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface arg0, int arg1) {
					VdsAgent.onClick(this, arg0, arg1);
					if(flag){
						openSaleList();
					}else{
						listData.clear();
						BaseActivity.allSnMap = null;
						finish();
					}
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface arg0, int arg1) {
					VdsAgent.onClick(this, arg0, arg1);
				}
			});
		}
	}

	/**
	 * 验证客户信息及仓库列表是否就绪
	 * @return 已选择客户且仓库列表已加载时返回true
	 */
	private boolean validateCustomer() {
		// The warehouse list is checked first, because the product picker is given it.
		boolean flag = true;

		if (!StringUtil.isStringNotEmpty(clientSpinner.getText())||warehouseList==null) {
			if(warehouseList==null){
				Toast toast = Toast.makeText(baseAct, "正在查询仓库列表，请等待",Toast.LENGTH_LONG);
				if (!(toast instanceof Toast)) {
					toast.show();
				} else {
					VdsAgent.showToast(toast);
				}
			}else{
				Toast toast = Toast.makeText(baseAct, "请先输入/选择客户信息",
						Toast.LENGTH_LONG);
				if (!(toast instanceof Toast)) {
					toast.show();
				} else {
					VdsAgent.showToast(toast);
				}
			}
			flag = false;
		}
		return flag;
	}

	/**
	 * Reprices plain lines after the sale type changes in order mode: the last price to this
	 * client first, then the tier price, then the retail or wholesale price. Amounts and line
	 * discount are recomputed.
	 */
	private void calculatePrices() {
	    if(listData!=null&&listData.size()>0){
	        int count = listData.size();
	        for(int i=0;i<count;i++){
	            Map<String, Object> map = listData.get(i);
	            if(map.containsKey("PTId")&&
	                    StringUtil.isStringNotEmpty(map.get("PTId").toString()))
	                continue;
	            
                //如果换了客户且该客户是之前卖过的，则优先取上一次的价格
	            double singlePrice = 0;
	            double saleCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "SaleCount"));
	            int priceType = 0;
	            // NearPrice counts only when clientName2 equals the current client (type 3); tier
	            // prices 1 to 3 are type 99, retail is type 1 and wholesale type 2.
	            if(map.containsKey("NearPrice")&&clientName2.equals(clientSpinner.getText())){
	                singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "NearPrice"));
	                priceType = 3;
	            }else if(clientRank.equals("1")&&map.containsKey("PFPrice1")&&
	            		StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PFPrice1"))){//客户等级为1的时候
	            	singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice1"));
	            	priceType = 99;
	            }else if(clientRank.equals("2")&&map.containsKey("PFPrice2")&&
	            		StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PFPrice2"))){//客户等级为2的时候
	            	singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice2"));
	            	priceType = 99;
	            }else if(clientRank.equals("3")&&map.containsKey("PFPrice3")&&
	            		StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PFPrice3"))){//客户等级为3的时候
	            	singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice3"));
	            	priceType = 99;
	            }else if(isSaleType){
	                if(map.containsKey("ProductSalePrice")){
		                singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "ProductSalePrice"));
	                }else{
	                    singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "RefPrice"));
	                }
	                priceType = 1;
	            }else{
	                if(map.containsKey("PFPrice")){
		                singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice"));
	                }else{
	                    singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "RefPrice"));
	                }
	                priceType = 2;
	            }
	            
	            // RefPrice becomes ProductSalePrice or PFPrice, and is empty when the line lacks
	            // it.
	            String rPrice = "";
	            if(isSaleType){
	                rPrice = BusiUtil.getValueFromMap(map, "ProductSalePrice");
	            }else{
	                rPrice = BusiUtil.getValueFromMap(map, "PFPrice");
	            }
	            
	            // Example: 4 at 25 with 13 tax gives SaleAmt 100, TaxAmt 13 and AfterTaxAmt 113,
	            // stored unformatted.
	            double saleAmt = StringUtil.mul(saleCount,singlePrice);
	            double taxAmt =  StringUtil.mul(saleAmt,
	                    StringUtil.div(
	                            StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "TaxRate")).doubleValue()
	                            , 100.0));
	            double afterTaxAmt = StringUtil.add(saleAmt,taxAmt);
	
	            map.put("PriceType", priceType+"");
	            if(isOpenSaleDetailDiscount){//开启了折扣率开关
    		        //重新计算折扣率
    		        if(StringUtil.strToDouble(rPrice)==0){
    		        	// A zero reference price gives 100.00; otherwise the rate is price /
    		        	// reference × 100 to two decimals.
    		        	map.put("DiscountRate","100.00");
    		        }else{
    		        	map.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(
    		        			DoubleUtil.div(singlePrice, StringUtil.strToDouble(rPrice))
    		        			,100),2));
    		        }
	
	            }

	            map.put("SalePrice", singlePrice+"");
	            map.put("RefPrice",rPrice+"");
	            map.put("SaleAmt",saleAmt+"");
	            map.put("TaxAmt",taxAmt+"");
	            map.put("AfterTaxAmt",afterTaxAmt+"");
	        }
	    }
	}
	
	/**
	 * Expands the base info and shows the sale type as text instead of the toggle image.
	 */
	private void showBaseDataView(){
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		warehouseDropDown.setDisable(false);
		warehouseDropDown.setClickable(false);
		clientSpinner.showLine(true);
		billNoView.setState(false, false);
		billNoView.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.GONE);
		TextView saleTypeStr = (TextView) findViewById(R.id.sale_type_str);
		saleTypeStr.setVisibility(View.VISIBLE);
		TextView saleType = (TextView) findViewById(R.id.sale_type);
		saleTypeStr.setTextColor(getResources().getColor(R.color.detail_content));
		saleType.setTextColor(getResources().getColor(R.color.detail_label));
		if(isSaleType){
	        saleTypeStr.setText("零售");
		}else{
	        saleTypeStr.setText("批发");
		}
	}

    private String billNo;

    //扫码


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Add product needs a client and the warehouse list. taxRateStr is reset to the
            // default, so new lines and matching use it, and the picker returns under request 4.
            case R.id.add_product:
                if (!validateCustomer())
                    return;

                // Clears the per-product serial array kept by the base class before picking.
                snJSONArrayPerMerchandise = null;
                taxRateStr = defaultSaleTaxRate;
                Intent intent = new Intent();
                intent.setAction(WiseActions.SaleSelectProduct_Action);
                intent.putExtra("product_state", "1");
                intent.putExtra("class", SaleAddActivity.class.getName());
                intent.putExtra("IsMultiWarehouse", true);

                intent.putExtra("WarehouseList", warehouseList.toString());
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("WarehouseName", warehouseName);
                intent.putExtra("BranchId", branchId);
                intent.putExtra("BranchName", branchName);
                intent.putExtra("taxRateStr", taxRateStr);
                intent.putExtra("IsSaleType", isSaleType);
                intent.putExtra("OweState", oweState);
                intent.putExtra("IsCheckSalePrice", checkSalePrice);
                intent.putExtra("ContactName", clientSpinner.getText());
                intent.putExtra("ClientName", clientInput.getText().toString());
                intent.putExtra("ClientRank", clientRank);
                intent.putExtra("IsOpenSaleDetailDiscount", isOpenSaleDetailDiscount);
                startActivityForResult(intent, 4);
                break;
            case R.id.product_model_btn:
                if (!validateCustomer())
                    return;

                Intent intent4 = new Intent();
                intent4.putExtra("Type", "1");
                intent4.putExtra("OweState", oweState);
                intent4.putExtra("WarehouseId", warehouseId);
                intent4.putExtra("IsSaleType", isSaleType);
                intent4.setAction(WiseActions.MerchandiseModelSelectList_Action);
                startActivityForResult(intent4, 1000);
                break;
            case R.id.code_btn:
                // A new scan starts with a new continue-scan dialog.
                if (continueScanDialog != null)
                    continueScanDialog = null;

                // Scans start in the default warehouse. The warehouse scanner is used when
                // IsOpenIO is not 0; otherwise the no-warehouse scanner is used.
                if (validateCustomer()) {
                    if (IsOpenIO != 0) {
                        Intent intent1 = new Intent(WiseActions.Scan_Action);
                        intent1.putExtra("IsBusiContinuousScan", true);
                        intent1.putExtra("WarehouseId", defaultWarehouseId);
                        intent1.putExtra("BillType", 1);
                        intent1.putExtra("IsMultiWarehouse", true);
                        intent1.putExtra("class", SaleAddForMultiWarehouseActivity.class.getName());
                        intent1.putExtra("SaleType", isSaleType ? 0 : 1);
                        intent1.putExtra("ContactName", clientSpinner.getText());
                        intent1.putExtra("IsMultiWarehouse", true);
                        intent1.putExtra("ClientRank", clientRank);
                        startActivityForResult(intent1, 12);
                    } else {//没有开启出入库,使用不开启出入库的条码扫描
                        Intent intent1 = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
                        intent1.putExtra("IsBusiContinuousScan", true);
                        intent1.putExtra("IsNoWarehouseScan", true);
                        intent1.putExtra("isSaleType", isSaleType);
                        intent1.putExtra("class", SaleAddForMultiWarehouseActivity.class.getName());
                        intent1.putExtra("IsCheckSalePrice", checkSalePrice);
                        intent1.putExtra("WarehouseId", defaultWarehouseId);
                        intent1.putExtra("IsSale", isSaleType);
                        intent1.putExtra("BillType", 1);
                        intent1.putExtra("SaleType", isSaleType ? 0 : 1);
                        intent1.putExtra("ContactName", clientSpinner.getText());
                        intent1.putExtra("IsMultiWarehouse", true);
                        intent1.putExtra("ClientRank", clientRank);
                        startActivityForResult(intent1, 12);
                    }
                }
                // The scan screen's static defaults are set even when validation failed.
                PdaScanActivity.defaultWarehouseid = defaultWarehouseId;
                PdaScanActivity.defaultWarehouseName = defaultWarehouseName;

                hasScanned = true;
                break;
            case R.id.account:
                Intent intent6 = new Intent();
                intent6.putExtra("SelectedId", accountId);
                intent6.putExtra("SelectType", "1");
                intent6.putExtra("BranchId", branchId);
                intent6.putExtra("ActionType", "2");
                // When payEndState is 3, the account picker is told that mobile payment has
                // expired.
                intent6.putExtra("IsPayEndDate", payEndState == 3 ? true : false);
                intent6.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent6.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent6, 2);
                hasScanned = false;
                break;
            case R.id.warehouse:
                Intent intent7 = new Intent();

                intent7.putExtra("SelectedId", warehouseId);
                intent7.putExtra("ActionType", "1");

                if (BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(billId)) {
                    intent7.putExtra("BranchId", branchId);
                }

                intent7.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent7.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent7, 1);
                hasScanned = false;


                break;
            case R.id.more_btn:
                Button more_btn = (Button) findViewById(R.id.more_btn);
                LinearLayout more_info = (LinearLayout) findViewById(R.id.more_info);

                more_info.setVisibility(View.VISIBLE);
                more_btn.setVisibility(View.GONE);
                break;
            case R.id.show_base_data:
                showBaseDataView();
                break;
            case R.id.saleUser:
                Intent intent5 = new Intent();
                intent5.putExtra("SelectedId", saleUserDropDown.getSelectValue());
                intent5.putExtra("ActionType", "3");
                intent5.putExtra("SelectType", "1");
                intent5.putExtra("BranchId", branchId);
                // The picker receives the lines' warehouse ids, the employee flag and the
                // spinner's verify flag.
                intent5.putExtra("WarehouseId", getWarehouseIds());
                intent5.putExtra("IsEmployee", isEmployee);
                intent5.putExtra("VerifyWarehousePerm", saleUserDropDown.getVerifyWarehousePerm());
                intent5.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent5.putExtra("ShowLookOther", true);

                // Product type 2 uses the common picker; other types use the operator list.
                if (2 == BusiUtil.getProductType()) {
                    intent5.setAction(WiseActions.CommonHasHeadSelect_Action);
                } else {
                    intent5.setAction(WiseActions.SelectOperaterList_Action);
                }
                startActivityForResult(intent5, 3);
                hasScanned = false;
                break;
            case R.id.sale_type_img:
                ImageView sale_type_img = (ImageView) findViewById(R.id.sale_type_img);
                if (isSaleType) {
                    isSaleType = false;
                    sale_type_img.setImageResource(R.drawable.icon_sale_type_pf);
                } else {
                    isSaleType = true;
                    sale_type_img.setImageResource(R.drawable.icon_sale_type_sale);
                }

                // Lines are repriced only with rights to the new price type, and only in order
                // mode; otherwise just the totals are recomputed.
                if ((isSaleType && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                        || (!isSaleType && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))) {

                    if (StringUtil.isStringNotEmpty(billId)) {
                        calculatePrices();
                        updateProductView();
                    } else {
                        calculate();
                    }
                }
                break;
            case R.id.discount_type_img:
                ImageView discount_type_img = (ImageView) findViewById(R.id.discount_type_img);
                FormEditText discountRateView = (FormEditText) findViewById(R.id.discountRate);
                // Switching mode resets the field. Amount mode starts at 0.00 and clears
                // isDiscountAmountMode; rate mode starts at 100.
                if (isDiscountRate) {
                    discountRateView.setLabel("折扣额（元）");
                    discountRateView.setIsInputMoney(true);
                    isDiscountRate = false;
                    discount_type_img.setImageResource(R.drawable.icon_discount_amt);
                    discountRateView.setText("0.00");
                    isDiscountAmountMode = false;
                } else {
                    discountRateView.setLabel("折扣率（%）");
                    isDiscountRate = true;
                    discountRateView.setText("100");
                    discountRateView.setIsInputMoney(false);
                    discount_type_img.setImageResource(R.drawable.icon_discount_rate);
                    discountRateView.setText("100");
                }

                // The chosen mode is saved under discountTypeSaveKey plus the suffix,
                // storing true for rate mode.
                getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit().putBoolean(discountTypeSaveKey + prefKeySuffix, isDiscountRate).commit();

                calculate();
                refreshRateAmount();
                break;
            case R.id.send_image:
                ImageView send_image = (ImageView) findViewById(R.id.send_image);
                if (hasSendInfo) {
                    hasSendInfo = false;
                    send_image.setImageResource(R.drawable.unable);
                    findViewById(R.id.send_info_ll).setVisibility(View.GONE);
                    findViewById(R.id.send_address_ll).setVisibility(View.GONE);
                } else {
                    hasSendInfo = true;
                    send_image.setImageResource(R.drawable.able);
                    findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
                }
                // The send toggle state is kept per user for the next new sale.
                getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit().putBoolean("IsOpenSendKey" + prefKeySuffix, hasSendInfo).commit();
                calculate();
                refreshRateAmount();
                break;

            default:
                break;
        }
    }

    // 返回商品列表中所有不重复的仓库Id，以逗号分隔
    private String getWarehouseIds() {
        // Distinct non-empty warehouse ids of all lines, comma-separated, such as "A,B"; HashSet
        // iteration order is not fixed.
        String warehouseIds = "";

        Set<String> warehouseIdSet = new HashSet<String>();
        for (Map<String, Object> data : listData) {
            if (StringUtil.isStringNotEmpty(data.get("WarehouseId").toString()))
                warehouseIdSet.add(data.get("WarehouseId").toString());
        }

        Iterator<String> iterator = warehouseIdSet.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            // A comma is added only while more ids follow, so there is no trailing comma.
            if (iterator.hasNext()) {
                warehouseIds += id + ",";
            } else {
                warehouseIds += id;
            }
        }
        return warehouseIds;
    }

    /**
     * Records serials per product in the static allSnMap, creating the map when needed; filterSn
     * and removeSnsOfItem rely on it.
     */
    private void addSnList(JSONArray sns, String merchandiseId) {
        if (allSnMap == null) {
            allSnMap = new HashMap<String, List<JSONObject>>();
        }
        // An empty array still leaves the map created.
        if (sns.length() == 0) return;
        List<JSONObject> tmpList;
        if (allSnMap.containsKey(merchandiseId)) {
            tmpList = allSnMap.get(merchandiseId);
            for (int i = 0; i < sns.length(); i++) {
                try {
                    tmpList.add(sns.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(merchandiseId, tmpList);
        } else {
            tmpList = new ArrayList<JSONObject>();
            for (int i = 0; i < sns.length(); i++) {
                try {
                    tmpList.add(sns.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(merchandiseId, tmpList);
        }
    }


    //判断所有商品的已经录入序列号的数量是否和购买数量一致
    private boolean checkSnCounts() {
        // An empty list passes.
        if (listData == null || listData.size() == 0) return true;
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> product = listData.get(i);
            String SNManage = product.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
            double count = StringUtil.strToDouble(
                    product.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            // Checked only with serials on, IsOpenIO 0 and a serial-managed line: SNList must
            // exist and hold exactly SaleCount entries, so count 3 with 2 serials fails. A null
            // list passes only for count 0.
            if (isOpenSn && IsOpenIO == 0 && !"0".equals(SNManage) && !StringUtil.isStringEmpty(SNManage)) {
                if (!product.containsKey("SNList")) return false;
                JSONArray SNList = (JSONArray) product.get("SNList");
                if (SNList == null) {
                    if (count != 0) return false;
                } else {
                    if (SNList.length() != count) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A missing key, or a getString failure, gives an empty string.
     */
    private String getJsonString(JSONObject j, String key) {
        String result = "";
        if (j.has(key)) {
            try {
                result = j.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shake listener is registered while the screen is in front and removed in onStop.
        if (sensorManager != null) {
            // 为加速度传感器注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {//解除监听器注册
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Opens the copy help page when saleId is set, otherwise the add help page.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext,
                HelpPageActivity.class);

        if (StringUtil.isStringNotEmpty(saleId))
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Copy);
        else
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Add);

        startActivity(intent);
    }

    /**
     * Every close goes through here, so the network timer always stops with the screen.
     */
    @Override
    public void finish() {
        super.finish();
        if (timer != null)
            timer.cancel();
    }

    /**
     * 根据折扣计算售价
     */
    private void applyDiscountPrices() {
        // With line discounts on, keeps the entered price in DiscountPrice and sends price ÷ (rate
        // / 100) as SalePrice, so 90 at rate 90 gives 100.00 and rate 0 gives 0. With them off,
        // both keys are removed.
        for (Map<String, Object> itemMap : listData) {
            if (isOpenSaleDetailDiscount) {
                itemMap.put("DiscountPrice", itemMap.get("SalePrice"));
                double salePrice2 = BusiUtil.getValueFromMap(itemMap, "SalePrice", 0.0);
                double rate = BusiUtil.getValueFromMap(itemMap, "DiscountRate", 100.0);
                if (rate == 0) {
                    itemMap.put("SalePrice", DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits()));
                } else {
                    double discountedPrice = DoubleUtil.div(salePrice2, DoubleUtil.div(rate, 100.0));
                    String salePriceStr = DoubleUtil.getPriceStr(discountedPrice, UserLoginInfo.getInstances().getPriceDecimalDigits());
                    itemMap.put("SalePrice", salePriceStr);
                }
            } else {
                itemMap.remove("DiscountPrice");
                itemMap.remove("DiscountRate");
            }
        }
    }

    /**
     * Puts each kept DiscountPrice back into SalePrice and removes it, undoing applyDiscountPrices
     * after a failed save.
     */
    private void restoreDiscountPrices() {
        for (Map<String, Object> itemMap : listData) {
            if (itemMap.containsKey("DiscountPrice")) {
                itemMap.put("SalePrice", itemMap.remove("DiscountPrice"));
            }
        }
    }


}
