/*
 * Runs the screen for entering a new sale bill, including copying an old sale or turning an order
 * into a sale. Startup is driven by server replies that all arrive in handle(): onCreate asks for
 * settings and IsOpenIO, that reply calls querySOBState, and the SOB-state reply (getSOBState)
 * sets up the form through initViews. Product rows live in the static listData. Pickers, scanners
 * and editors return through onActivityResult and then call refreshProductView, which redraws the
 * rows and runs calculateMoney → calculate → calcShouldPay/refreshPaidAmount. Saving is a chain:
 * saveService validates, checkPayAndSubmit warns about credit or overdue debt, and querySOBState
 * runs again with isModified set so getSOBState calls saveSale. A successful save then either
 * starts mobile payment or moves on through backReload.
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
import com.obbedor.app.core.common.LogUtil;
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.Selection;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import android.content.DialogInterface;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import java.util.HashSet;
import java.util.Set;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;
import java.util.Date;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import java.util.HashMap;
import java.util.Iterator;
import android.view.WindowManager;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.ProductUtils;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import com.obbedor.app.core.views.RoundBackgroundColorSpan;
import android.view.KeyEvent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;

/**
 * The class handles clicks itself, so the warehouse, account, handler, client, add-product, scan,
 * sale-type, discount-type and delivery views all share the one onClick switch near the end. Every
 * business reply, success or failure, comes back through the overridden handle method and is
 * routed by its action name.
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds the rows of the bill being built, one map per line, keyed by names such as ProductId,
	 * ProductUnit, SalePrice, SaleCount, SaleAmt, TaxRate, TaxAmt and SNList. Because it is static
	 * it outlives this activity, so initViews, confirmExit, goBack and backReload clear it to keep
	 * rows from an earlier bill out of a new one.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	/**
	 * Tax rate used for rows being added or merged. It is reset from defaultSaleTaxRate before
	 * merges and before the product picker opens, and the picker receives it. findListDataIndex
	 * compares each row's TaxRate against it, so two rows with the same product, unit and price
	 * but different rates are kept apart.
	 */
	public static String taxRateStr = "";
	SaleAndStorageBusiness saleBusiness = null;
	CommonBusiness commonBusiness = null;//创建公共业务处理类对象
	boolean isFirstLoad = true;//标识是否第一次加载
	String branchId = "";

	/**
	 * Becomes true once a reply to the client overdue/account-period query has arrived.
	 * handlePrintSetting passes a total receivable to the print screen only when this is true,
	 * because historyDebt means nothing before that reply.
	 */
	boolean isAccountPeriodQueried = false;

	/**
	 * The client's earlier outstanding amount, taken from ReceiveAmt in the overdue reply, as
	 * text. refreshDebtInfo and the overdue handler add this bill's unpaid part to it to fill the
	 * history-debt label. It stays "0" until a client has been queried.
	 */
	String historyDebt = "0";
	
	/**
	 * The editable text box inside clientSpinner. It starts non-focusable and becomes focusable
	 * once a warehouse is known (picked, defaulted or loaded from a source bill), so a client
	 * cannot be typed before a warehouse exists, except on product type 2, which has no warehouse.
	 */
	AutoCompleteTextView clientAutoComplete = null;

	private SelectPaymentPopup paymentPopup;

	/**
	 * The source bill as JSON. It is parsed from the SaleDetail extra for a copy or an order
	 * conversion and read by initFormData, initOrderFormData and initViewState. It stays null for
	 * a plain new sale, and initViewState reads it only when the SaleDetail extra exists.
	 */
	JSONObject saleJson = null;//保存单据时的全局json对象

	/**
	 * Total SaleCount across all details of the source order, built by initOrderFormData.
	 * refreshProductList compares the current total count against it, and calcShouldPay compares
	 * it too, to decide whether the order discount must be rebuilt from the per-line shares.
	 */
	private double saleItemCount;

	/**
	 * Timer behind the periodic network check. onCreate schedules timerTask on it. finish,
	 * onDestroy and the various exit paths cancel it, so the check stops once the screen closes. A
	 * cancelled Timer cannot be scheduled again, so this only works once per activity instance.
	 */
	Timer timer = new Timer();
	/**
	 * 销售开单页面时，后台自动检查网络状态
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			// The TimerTask runs on the timer's own thread, so it posts to the UI thread before it
			// creates and executes a new CheckNetTask on each tick. No task instance is reused
			// between ticks.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CheckNetTask().execute("");
				}
			});
		}
	};

	/**
	 * The dialog that is currently open, built by initDialogLocation for the zero-price,
	 * credit-limit and overdue prompts. It is a field so those dialogs' button listeners can
	 * dismiss it. Each new prompt replaces the reference.
	 */
	Dialog dialog = null;

	/**
	 * Preference key prefix for the retail/wholesale choice. saveRetailFlag and initViews append
	 * currentUserId to it, so each user and set of books keeps its own default sale type.
	 */
	private String saleTypeKeyPrefix = "saletypesavekey";

	/**
	 * Preference key prefix for the discount mode (rate or amount). The full key appends
	 * currentUserId and a branch id, so the mode is remembered per user and per branch. It is
	 * written after a successful save and read when the branch or default account changes.
	 */
	private String discountKeyPrefix = "discounttypesavekey";

	private final String isOpenSendKey = "IsOpenSendKey";

	/**权限校验用的菜单ID*/
	private String clientMenuId = "120101";

	/**
	 * Tells getSOBState whether the SOB-state reply belongs to a save attempt (true, set by the
	 * save button) or to the initial load (false). The mobile-payment checks set it back to false
	 * when they refuse, so a later SOB reply will not save by mistake.
	 */
	private boolean isModified = false;

	/**
	 * shouldPayEdit shows the payable amount that calcShouldPay writes. amountEdit is the amount
	 * actually received. otherAmtText holds extra charges that calcShouldPay adds on top of the
	 * discounted total.
	 */
	private FormEditText shouldPayEdit = null;
	private FormEditText otherAmtText = null;
	private FormEditText amountEdit = null;
	/**
	 * Drop-downs for the outbound warehouse, the handler (sale user) and the settlement account.
	 * Their selected ids are read back with getSelectValue when the bill is validated and saved.
	 */
	private DropDownView warehouseView = null;//仓库
	private DropDownView saleUserView = null;//销售员
	private DropDownView accountView = null;//账户

	private FormCanEditSaleSpinner clientSpinner = null;//客户
	private TitleBarView titleBarView = null;

	private FormEditText billNoText = null;
	/**
	 * The tax-included total that the bill-level discount applies to. calculateDiscountAmt copies
	 * it from taxIncludedAmt just before calcShouldPay runs, and falls back to "0" when no total
	 * has been computed yet.
	 */
	private String discountBaseAmt = "";
	/**
	 * MD5 of the user id concatenated with the SOB id, used inside preference keys. Only the plain
	 * new-sale path in initViews sets it, so it stays empty when the screen opens as a copy or an
	 * order conversion.
	 */
	private String currentUserId = "";
	private String taxAmtStr = "";
	/**
	 * Per-row scratch values set while rows are built or merged. taxAmtStr and afterTaxAmtStr are
	 * overwritten for every row and only keep the last row's figures.
	 */
	private  JSONArray snArray = null;
	private String remark = "";

	private JSONObject merchandiseData = null;
	private String warehouseId = "";
	private  String accountId = "";
	private  String accountType = "";
	private  String saleUserId = "";
	private String sendAddress = "";

	/**
	 * True when the discount field holds a percentage, where 100 means no discount. False when it
	 * holds money, where 0.00 means no discount. It decides how calcShouldPay, updateRateAmount
	 * and the getDiscount* helpers read that field.
	 */
	private boolean isDiscountRate = true;
	/**
	 * Retail (true) or wholesale (false) pricing. It picks SalePrice/LSPrice versus
	 * PFPrice/NormalPFPrice when rows are built, is passed to pickers and scanners as
	 * IsSaleType/SaleType, is sent with the bill, and is remembered per user after a save.
	 */
	private boolean isRetail = true;
	/**
	 * ConfigValue from the SysConfig reply. When it is 0, a stock shortage blocks adding a scanned
	 * product and blocks saving (checkStoreCount). Any other value lets the sale go ahead and only
	 * warns that stock will go negative.
	 */
	private int oweState = 0;
	private int billType = 0;
	/**
	 * The product currently being added from a scan. It is shared by the continuous-scan dialog,
	 * the serial picker result (request 21) and addScanProduct, which clears it once the row is
	 * added. addProducts also sets and clears it for each item.
	 */
	private JSONObject currentProduct = null;//当前商品明细
	/**
	 * Starts as the id of the sale being copied (SaleId extra). After a successful save it is
	 * replaced with the new sale's id from the reply, and that id is then used for payment,
	 * marking the pay state, the finished page and the detail page.
	 */
	private String saleId = "";
	/**
	 * Handler for messages from the shake-sensor listener that onCreate builds. The shown cases
	 * only handle message 10; all other messages are ignored.
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
	        	case 10:{
	        		// Message 10 runs shakeAction, and only while no help page is open.
	        		if(!BaseActivity.IsOpenHelpPage)
	        			shakeAction();
	        	}break;
	        	default:
	        		break;
        	}
        }
	};
	/**最后流水号*/
	private String lastSaleNo = "";
	/**
	 * LastAccountPeriodAmt from the overdue reply. checkPayAndSubmit adds it to the payable before
	 * comparing the money owed with the client's credit limit.
	 */
	private String lastAccountPeriodAmt = "0";

	/**
	 * Set whenever the client text changes. When the client box then loses focus with this flag
	 * set, the overdue query runs once for the typed name and the flag is cleared. The overdue
	 * reply also clears it.
	 */
	private  boolean isClientChanged=false;

	/**
	 * Makes refreshProductView collapse the base-info block only the first time rows appear. Later
	 * redraws leave the layout the way the user set it, for example after they press
	 * show_base_data.
	 */
	private  boolean isBaseDataShown=false;

	/**
	 * Checked in onRestart: true calls refreshProductView, false is only reset to true.
	 * onActivityResult sets it to false, as do the account, warehouse and handler pickers.
	 * Scanning and opening a row editor set it to true, so only those returns redraw the list from
	 * onRestart.
	 */
	private  boolean hasScanned=true;
	/**
	 * AccountPeriodDate from the overdue reply. It is part of the preference keys (SOB id + client
	 * name + this date) that store "do not remind again in this period" for the credit-limit and
	 * overdue warnings, so those choices expire when the period changes.
	 */
	private String accountPeriodDate = "";
	/**
	 * Whether the delivery section is switched on. When true, getSOBState sends the delivery date,
	 * sync-to-client choice, contact, phone and address with the bill; when false those go out
	 * empty. The send_image click toggles it and saves it per user.
	 */
	private boolean isSendEnabled = false;

	/**商品连续录入提示弹框**/
	private BusiContinueScanProductDialog continueScanDialog = null;
	/**
	 * Comes from the AutoCompleteSaleReceAmt config, where 1 means true. When true,
	 * refreshPaidAmount copies the payable into the received amount for non-mobile accounts; when
	 * false it leaves the field blank until the user types a value.
	 */
	private boolean autoFillPaid = true;
	/**
	 * Whether the chosen handler is an employee (true) or a shopping guide (false). It chooses the
	 * label suffix and is passed to the handler picker.
	 */
	private boolean isEmployee = true;
	/**
	 * Guards against submitting twice. It is set just before saveSale. Only a failed save or
	 * print-setting reply clears it. While it is set, saveService skips its empty-client and
	 * empty-list checks, and getSOBState shows the same-submit notice instead of saving again.
	 */
	private boolean isSubmitting = false;
	/**
	 * Number of rows whose price was below the minimum sale price in the last refreshProductList
	 * pass. A non-zero count triggers the red-price notice.
	 */
	private int lowPriceCount = 0;
	/**
	 * Client name from the copied bill's SaleDetail. updateItemPrices uses a row's NearPrice only
	 * while the chosen client still equals this name, so switching clients drops the near-price
	 * choice.
	 */
	private String clientName = "";
	/**
	 * The order id when converting an order into a sale. When it is non-empty, many paths switch
	 * to order mode: the client is fixed, the deposit can be deducted, stock is re-queried when
	 * the warehouse changes, prices are repriced when the sale type changes, and the save is sent
	 * with this order id.
	 */
	private String saleOrderId = "";
	/**
	 * Payment mode picked in the popup: true for barcode payment, false for QR code. It is stored
	 * as PayRecordType 2 or 1 when remembered. When no choice is remembered, startPay uses it to
	 * choose which payment screen to open.
	 */
	private boolean isBarCodePay = false;

	/**
	 * Preference file holding HasPayRecore and PayRecordType, the remembered mobile-payment
	 * choice. checkPayAndSubmit reads it to decide whether to show the popup, and startPay reads
	 * it to decide which payment screen to open.
	 */
	private SharedPreferences payPreferences = null;
	private SalePayBusiness salePayBusiness = null;

	private boolean hasOverdue = false;
	/**
	 * The client's rank as text, from the client picker, the intent, the default client or the
	 * order. Ranks "1" to "3" select PFPrice1 to PFPrice3 in updateItemPrices. The value is also
	 * passed to product pickers and editors.
	 */
	private String clientRank = "";
	/**
	 * The client's credit limit as text from the overdue reply. checkPayAndSubmit uses it only
	 * when it is non-empty and account periods are enabled.
	 */
	private String creditLimit = "";
	private double otherAmtVal = 0;
	/**
	 * Set to false when the screen opens from a client's page and branch switching is not allowed
	 * for that client. A warehouse change then no longer reloads the system defaults for the new
	 * branch.
	 */
	private boolean canSelectBranch = true;
	private String tempAfterTaxAmtStr;
	
	/**
	 * IsShare extra from the client screen. A shared client on product type 1 may be used across
	 * branches, so it keeps branch selection open and is not cleared when the branches differ.
	 */
	private boolean isClientShared = false;

	/**
	 * Sum of the rows' SaleAmt before tax, as formatted money text, set in calculateMoney. It is
	 * the base for the amount-mode discount factor and the cap on the discount amount. It stays
	 * empty until calculateMoney has run.
	 */
	private String preTaxTotal = "";

	private String afterTaxAmtStr = "";

	/**是否编辑过实收金额 */
	private boolean isRealPayEdited = false;
	/**实收金额控件是否拥有焦点 */
	private boolean isRealPayFocused = false;

	/**商品数组 */
	private JSONArray productArray = null;
	/**
	 * Toggled by the "do not remind in this period" checkbox of the credit-limit and overdue
	 * dialogs. They reset to false on every checkPayAndSubmit, and the matching preference is
	 * written only after the save reply succeeds.
	 */
	private boolean isCreditLimitRemember = false;
	private boolean isOverdueRemember = false;
	private boolean isTransformFromBaseData = false;
	/**
	 * Set while a source bill is loaded when lines are skipped because a product is disabled
	 * (plain or package) or deleted. refreshProductView shows one combined notice and then clears
	 * these flags.
	 */
	private boolean hasDisabledProduct = false;
	private boolean hasDisabledCombo = false;

	/**
	 * Request body for the order-mode stock query: OrderProductList holds every product id in the
	 * order, including package parts, and WarehouseId is put in before each query. It is created
	 * by initOrderFormData and is null outside order mode.
	 */
	private JSONObject extraJson = null;

	/**在折扣输入前的金额 */
	private double tempDisCountAmt;
	/**
	 * Remaining deposit of the source order, from the RestDeposit extra; 0 outside order mode.
	 * refreshPaidAmount subtracts it from the payable, and saveService checks the entered
	 * deduction against it.
	 */
	private double deductDepositAmt;
	/**逆算标记**/
	private boolean isBackCalculated = false;
	private List<Double> amountList;
	/**输入金额判断**/
	private boolean isDiscountEditing = false;
	private boolean isPriceEditable = true;
	private boolean isCountEditable = true;
	/**是否开启销售明细折扣**/
	private boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();

	/**
	 * 添加商品信息到销售开单表格显示
	 */
	public static void addProductInforToListData(Map<String,Object> info){
		// A null list is replaced with an empty one before searching, so the lookup below cannot
		// fail on a missing list.
		if(listData==null)
			listData = new ArrayList<Map<String,Object>>();

		LogUtil.e("1231231241241", info + "");
		String price = info.get("SalePrice").toString();
		// SaleCount arrives as text and is converted to a number here, so it can be added to the
		// count of an existing row.
		double selCount = StringUtil.strToDouble(info.get("SaleCount").toString());

		// An empty price counts as 0.00, so it matches rows stored with a zero price and the
		// amount works out to zero.
		if(StringUtil.isStringEmpty(price))
			price = "0.00";

		// Looks for a row with the same product, unit, price and current tax rate. -1 means there
		// is none, and the incoming map is added as a new row.
		int dataIndex = SaleAddActivity.findListDataIndex(info.get("ProductId").toString(),info.get("ProductUnit").toString(),price);

		if(dataIndex != -1){//已存在该商品(相同包装单位，相同售价) 直接数量相加/金额重新计算
			Map<String,Object> productData = listData.get(dataIndex);
			// The counts add up, for example an existing 2 plus an incoming 3 gives 5, stored with
			// the configured number of count decimals.
			double saleCount = StringUtil.add(StringUtil.strToDouble(productData.get("SaleCount").toString()),selCount);
			int count = UserLoginInfo.getInstances().getCountDecimalDigits();
			productData.put("SaleCount", StringUtil.doubleToStringForCount(saleCount,count));

			double tempSaleAmt = StringUtil.mul(saleCount, StringUtil.strToDouble(price));
			// The shared rate is reset to the default first, so the merged row's tax uses the
			// default rate whatever rate the row had before.
			taxRateStr = defaultSaleTaxRate ;
			double tax =  StringUtil.div(StringUtil.strToDouble(taxRateStr), 100);
			// Tax = amount × rate / 100, recomputed on the new count. For example 5 × 10.00 =
			// 50.00; at rate 13 the tax is 6.50 and the after-tax amount 56.50, all formatted to
			// MoneyDecimalDigits.
			tax = StringUtil.mul(tempSaleAmt, tax);
			productData.put("TaxAmt", StringUtil.parseMoneyEdit("" + tax, MoneyDecimalDigits));
			productData.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (tax + tempSaleAmt), MoneyDecimalDigits));
			productData.put("SaleAmt", StringUtil.parseMoneyEdit("" + tempSaleAmt, MoneyDecimalDigits));

			// Serials are merged only for a serial-managed row ("1") when both the existing row
			// and the incoming info carry an SNList. The incoming entries are appended to the
			// existing array in place.
			if (productData.get("SNManage").equals("1") && productData.containsKey("SNList") && info.containsKey("SNList")) {
				JSONArray sourceSNList = (JSONArray)info.get("SNList");
				JSONArray targetSNList =(JSONArray) productData.get("SNList");
				for(int j = 0; j < sourceSNList.length(); j++){
					try {
						targetSNList.put(sourceSNList.get(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// With no match, the caller's map itself becomes a new row, so any later change to
			// that map also shows up in listData.
			listData.add(info);
		}
	}

	/**
	 * 判断listData中是否存在指定商品信息(相同包装单位，相同售价)，存在返回对象index，不存在返回-1
	 */
	private static int findListDataIndex(String productId,String unit,String price){
		// Returns the first matching index; rows are scanned in list order.
		for(int i=0;i<listData.size();i++){
			Map<String,Object> map = listData.get(i);
			String mapProductId = map.get("ProductId").toString();
			String unitStr = BusiUtil.getValueFromMap(map,"ProductUnit");
			// Package rows (those with a PTId) are matched on PTId instead of ProductId, and their
			// unit check is skipped by taking the requested unit, so only product, price and tax
			// decide.
			if (map.containsKey("PTId")){
				mapProductId = map.get("PTId").toString();
				unitStr = unit;
			}
			// Price and tax rate are compared after formatting to MoneyDecimalDigits, so "10" and
			// "10.00" count as equal and tiny float leftovers do not split rows.
			if(productId.equals(mapProductId)
					&& unit.equals(unitStr)
					&& StringUtil.parseMoneyEdit(price, MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "SalePrice"), MoneyDecimalDigits))
					&& StringUtil.parseMoneyEdit(taxRateStr, MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate"), MoneyDecimalDigits))
					){
				return i;
			}
		}

		return -1;
	}

	/**
	 * 过滤掉已经选择的序列号
	 */
	public static JSONArray filterSn(String productId, JSONArray existingSNList){
		// allSnMap maps a product id to every serial entry already picked in this bill. The result
		// keeps the entries whose SerialId is not in existingSNList. A null existingSNList returns
		// all of them, which is how callers build the "other selected" list for the serial picker.
		JSONArray ret = new JSONArray();

		if(allSnMap!=null && allSnMap.containsKey(productId)){
			List<JSONObject> snList = allSnMap.get(productId);
			for(int i = 0; i < snList.size(); i++){
				JSONObject existingSNItem = snList.get(i);
				try {
					String existingSNID = existingSNItem.getString("SerialId");
					boolean isExist = false;
					if(existingSNList != null){
						for(int j = 0; j < existingSNList.length(); j++){
							JSONObject targetSNItem = existingSNList.getJSONObject(j);
							String targetSNID = targetSNItem.getString("SerialId");
							if(targetSNID.equals(existingSNID)){
								isExist = true;
								break;
							}
						}
					}
					if(!isExist){
						ret.put(existingSNItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Removes entries from the product's list in allSnMap whose SerialId equals sn, and does
	 * nothing when the map or the product's list is missing. Callers use it to release serials
	 * when a row is deleted.
	 */
	public static void removeSnFromAllSnMap(String productId, String sn){
		if(allSnMap == null)
			return;
		List<JSONObject> list = allSnMap.get(productId);
		if(list == null)
			return;
		for(int i = 0; i < list.size(); i++){
			JSONObject item = list.get(i);
			try {
				String sn1 = item.getString("SerialId");
				if(sn1.equals(sn)){
					list.remove(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The sensor listener is given this activity's handler; message 10 on that handler runs
		// shakeAction, which opens the help page.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		// The network check runs at once and then every 5000 ms until the timer is cancelled.
		timer.schedule(timerTask,0,5000);
		setContentView(R.layout.sale_save);

		titleBarView = (TitleBarView) findViewById(R.id.titleBar);

		clientSpinner = (FormCanEditSaleSpinner) findViewById(R.id.clientId);
		clientSpinner.setSaleContactSearch();

		payPreferences = this.getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);

		// Until a warehouse is chosen, tapping the client field shows the prompt asking the user
		// to pick an outbound warehouse first.
		clientSpinner.setShowTip(true);
		clientSpinner.setTip("请先选择出库仓库");
		clientSpinner.setBtnEnabled(true);
		
		salePayBusiness = new SalePayBusiness(SaleAddActivity.this);

		commonBusiness = new CommonBusiness(SaleAddActivity.this);
		//进销存业务隐藏部分字段
		if(2 == BusiUtil.getProductType()){
			findViewById(R.id.product_model_btn).setVisibility(View.GONE);
			findViewById(R.id.split_line).setVisibility(View.GONE);
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			clientSpinner.showLine(false);
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}else{
			if(UserLoginInfo.getInstances().getIsDeadLine())
				showTimeoutDialog();
		}
		// Without add/edit permission on the client menu, the client field is read-only. Otherwise
		// each keystroke looks up the typed name in the loaded client list to set the related id,
		// and hides the sync-to-client row for the online temporary client.
		if(!BusiUtil.getPermByMenuId(clientMenuId, BusiUtil.PERM_ADD_EDIT))
			clientSpinner.setCanEdit(false);
		else{
			clientSpinner.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The id lookup runs only when a client list has been loaded, so typing before
					// initClient's reply leaves the relate id unchanged.
					if(clientSpinner.getDataArray() != null && clientSpinner.getDataArray().length() > 0){
						String clientName = s.toString();
						clientSpinner.setRelateId(clientSpinner.getClientIdByClientName(clientName));//设置与所选客户对应的id
						clientSpinner.setRelateName(clientName);
					}
					if(s.toString().equals("线上临时客户")){
						findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
					} else {
						findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		// The business objects are created before any query is sent, so each reply can reach
		// handle. commonBusiness is created a second time here and replaces the earlier instance.
		saleBusiness = new SaleAndStorageBusiness(SaleAddActivity.this);
		commonBusiness = new CommonBusiness(SaleAddActivity.this);

		SettingBusiness settingBusiness = new SettingBusiness(SaleAddActivity.this);
		try {
			// Three config queries. Their replies set oweState and isAllowNegativeInventory,
			// checkSalePriceState, and autoFillPaid in handle.
			settingBusiness.querySysConfig(UserLoginInfo.getInstances().getContactId());
			settingBusiness.querySysConfigValue("IsCheckSalePrice");
			settingBusiness.querySysConfigValueForAutoCompleteSaleReceAmt("AutoCompleteSaleReceAmt");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The serial and tax-rate settings follow. Their replies set isOpenSn, isOpenSaleTaxRate
		// and defaultSaleTaxRate, which row building and totals read later.
		queryIsOpenSn();
		querySaleTaxRateIsOpenAndValue();

		// The IsOpenIO reply calls querySOBState, and that reply's getSOBState leads to initViews,
		// so form setup waits on these server round trips.
		queryRealTimeData();
	}

	private void queryRealTimeData() {
		// Asks for the real-time IO settings. A JSON error while building the request is only
		// logged, and then the follow-up SOB-state query is never started.
		try {
			saleBusiness.queryRealTimeIO();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}









	boolean isISListenerSet;

	
	
	







	private void initViews(){
		// The static list may still hold rows from an earlier screen, so it is emptied before a
		// source bill or defaults are loaded. The deposit is reset for the same reason.
		listData.clear();
		deductDepositAmt = 0.0;
		// The copied bill's client name is kept in clientName so updateItemPrices can tell whether
		// the client is still the same.
		if(getIntent().hasExtra("SaleDetail"))
		{
			try {
				JSONObject saleDetail = new JSONObject(getIntent().getStringExtra("SaleDetail"));
				clientName = saleDetail.getString("ClientName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(getIntent().hasExtra("SaleId"))
			saleId = getIntent().getStringExtra("SaleId");

		// The title-bar save button sets isModified so the SOB-state reply that saveService's
		// chain triggers becomes a real save. The button stays hidden until refreshProductView
		// finds at least one row.
		titleBarView.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				isModified = true;
				saveService();

			}
		}, "保存");

		titleBarView.setBtnRightFirst(false); 

		titleBarView.setBtnLeftOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				confirmExit(false);
			}
		});

		shouldPayEdit = (FormEditText)findViewById(R.id.sale_shouldPayAmt);
		amountEdit = (FormEditText)findViewById(R.id.realPayAmt); 
		// Focus on the received amount is recorded so that a later text change counts as a manual
		// edit. After that, refreshPaidAmount stops overwriting the field for non-mobile accounts.
		amountEdit.setOnFocusChangeListener( new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					isRealPayFocused = true;
				}
			}
		});
		warehouseView = (DropDownView)findViewById(R.id.warehouse);
		warehouseView.setOnClickListener(this);
		accountView = (DropDownView)findViewById(R.id.account);
		accountView.setOnClickListener(this);
		saleUserView = (DropDownView)findViewById(R.id.saleUser);
		saleUserView.setOnClickListener(this);
		clientSpinner.setOnClickListener(this);
		
		((LinearLayout)findViewById(R.id.code_btn)).setOnClickListener(this);;
		((LinearLayout)findViewById(R.id.product_model_btn)).setOnClickListener(this);;

		billNoText = (FormEditText)findViewById(R.id.BillNo);
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		otherAmtText = (FormEditText)findViewById(R.id.otherAmt);
		otherAmtText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any change to the other-charges field reruns calculate, which recomputes the
				// payable from the discounted total plus these charges and then refreshes the
				// received amount.
				calculate();
			} 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});	

		amountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing a received amount refreshes this bill's debt and the cumulative debt
				// labels. The edit flag is set in afterTextChanged only once the field has had
				// focus, so earlier programmatic fills do not count as edits.
				refreshDebtInfo();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(isRealPayFocused){
					isRealPayEdited = true;
				}
			}
		});
		final FormEditText discountRateEdit = (FormEditText)findViewById(R.id.discountRate);
		discountRateEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// isDiscountUpdating is false while calcShouldPay writes a recalculated discount
				// into this field, so that write does not start another calculation from inside
				// the listener.
				if(isDiscountUpdating){
					double discountEditRate = StringUtil.strToDouble(discountRateEdit.getText());
					if(isDiscountRate){
						// Rate mode accepts 0 to 100. Anything else resets the field to 100 (no
						// discount); that setText calls this listener again with a valid value,
						// which then recalculates.
						if(discountEditRate>100 || discountEditRate<0){
							discountRateEdit.setText("100");
							return;
						}
					}else{
						// In amount mode the discount may not exceed the total parsed from
						// preTaxTotal, e.g. total 50.00 and discount 60 resets to 0.00.
						if(discountEditRate>StringUtil.strToDouble(preTaxTotal) || discountEditRate<0){
							discountRateEdit.setText("0.00");
							showToastMessage("折扣额不能大于合计金额");
							return;
						}
					}
					// calculate recomputes the payable with the new discount, then
					// updateRateAmount scales the tax total by the same discount.
					calculate();
					updateRateAmount();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// isDiscountEditing is true only while the user's change is being applied, so
				// calcShouldPay does not overwrite the field with a rebuilt order discount in the
				// middle of typing.
				isDiscountEditing = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				isDiscountEditing = false;
			}
		});
		// initField fills the sale and send dates and requests the bill number and the client
		// list; the replies fill those fields later.
		initField();
		String userName = UserLoginInfo.getInstances().getUserName();
		// Product type 2 shows the plain user name; other types add the employee suffix, matching
		// the labels the handler picker uses.
		if(2!=BusiUtil.getProductType())
			saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName+"（员工）");
		else
			saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName);

		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.discount_type_img).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);

		clientAutoComplete = clientSpinner.getValueView();
		// The client box starts non-focusable; selecting a warehouse or receiving defaults that
		// include one makes it focusable.
		clientAutoComplete.setFocusable(false);
		clientAutoComplete.setFocusableInTouchMode(false);
		clientAutoComplete.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isClientChanged = true;
			}
		});

		clientAutoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus leaves after a change, the overdue query runs for the typed name if
				// it is not empty. Its reply sets the history debt, credit limit, account period
				// and overdue flag used at save time.
				if(!hasFocus && isClientChanged){
					isClientChanged=false;
					String clientStr = clientSpinner.getText();
					if(StringUtil.isStringNotEmpty(clientStr)){
						try {
							commonBusiness.queryIsOverdueByClientName(clientStr);
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		clientAutoComplete.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// With no warehouse yet (except product type 2), a tap only shows the prompt to
				// pick a warehouse.
				if(StringUtil.isStringEmpty(warehouseId)
						&& BusiUtil.getProductType()!= 2)
				{
					Toast toast = Toast.makeText(baseContext, "请先选择出库仓库", Toast.LENGTH_LONG);
					if(!(toast instanceof Toast))
						toast.show();
					else VdsAgent.showToast(toast);
				}
			}
		});
		clientAutoComplete.setOnItemClickListener(new OnItemClickListener(){
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
				// Picking a suggestion fills the client name, moves the cursor to its end, and
				// copies the client's contact, phone and receiving address into the delivery
				// fields, with the address capped at 100 characters.
				Object item = arg0.getItemAtPosition(arg2);
				try {
					String clientName = ((JSONObject)item).getString("ClientName");
					clientAutoComplete.setText(clientName);
					Selection.setSelection(clientAutoComplete.getText(), clientName.length());
					String linkMen = BusiUtil.getValue((JSONObject)item, "ClientLink");
					String linkTel = BusiUtil.getValue((JSONObject)item, "ClientTel");
					String sendAddress = BusiUtil.getValue((JSONObject)item, "ReceAddress");
					FormEditText linkMenEt = (FormEditText)findViewById(R.id.link_man);
					FormEditText linkTelEt = (FormEditText)findViewById(R.id.link_tel);
					FormRemarkEditText sendAddressEt = (FormRemarkEditText)findViewById(R.id.send_address);
					sendAddressEt.setMaxLength(100);
					linkMenEt.setText(linkMen);
					linkTelEt.setText(linkTel);
					sendAddressEt.setText(sendAddress);
					AndroidUtil.hideSoftInput(baseAct, clientAutoComplete);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		FormRemarkEditText sendAddressEditText = (FormRemarkEditText)findViewById(R.id.send_address);
		sendAddressEditText.setMaxLength(100);
		// A SaleId extra means copy-to-new, and the SaleDetail JSON fills the form. Otherwise a
		// SaleOrderId extra means order conversion. With neither, a plain new sale loads the
		// system defaults and the remembered preferences.
		if(StringUtil.isStringNotEmpty(saleId)){
			titleBarView.setTitle("复制新增销售");
			if(getIntent().hasExtra("SaleDetail")){
				String saleDetail = getIntent().getStringExtra("SaleDetail");
				if(StringUtil.isStringNotEmpty(saleDetail)){
					try {
						saleJson = new JSONObject(saleDetail);
						initFormData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if(getIntent().hasExtra("SaleOrderId")){
				saleOrderId = getIntent().getStringExtra("SaleOrderId");  //销售订单单号
				// A positive remaining deposit shows the deduction field, prefilled with the whole
				// deposit and listening for edits.
				if(getIntent().hasExtra("RestDeposit")){
					deductDepositAmt = getIntent().getDoubleExtra("RestDeposit",0); //客户订金剩余
					if(deductDepositAmt > 0){
						final FormEditText text = (FormEditText)findViewById(R.id.fet_deductDeposit);
						text.setVisibility(View.VISIBLE);
						text.setText(StringUtil.doubleToString(deductDepositAmt));

						text.addOnTextChangeListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								// A deduction above the remaining deposit is reset to it. For
								// account types 1 and 2 the received amount becomes payable −
								// deduction, e.g. 100 − 30 = 70. If the deduction exceeds the
								// payable, the received amount is 0.00 and the deduction is cut to
								// the payable.
								double amt = StringUtil.strToDouble(s.toString());
								if(amt > deductDepositAmt){
									text.setText(StringUtil.doubleToString(deductDepositAmt));
									AndroidUtil.showToastMessage(baseContext,"扣除订金不能大于原单剩余订金！", Toast.LENGTH_LONG);
								}
								else {
									refreshDebtInfo();
									if ("1".equals(accountType) || "2".equals(accountType)) {
										double deduct = StringUtil.strToDouble(text.getText());
										double realSale = StringUtil.strToDouble(shouldPayEdit.getText());
										double realPay = realSale - deduct;
										if(realPay >= 0){
											amountEdit.setText(StringUtil.doubleToString(realPay));
										}else{
											amountEdit.setText("0.00");
											text.setText(StringUtil.doubleToString(deduct + realPay));
										}
									}
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});
					}
				}
				titleBarView.setTitle("新增订单转销售");
				// In order conversion the add-product buttons are hidden, so lines only come from
				// the order and can only be edited or removed.
				findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
				if(getIntent().hasExtra("SaleDetail")){
					String saleOrderDetail = getIntent().getStringExtra("SaleDetail");
					if(StringUtil.isStringNotEmpty(saleOrderDetail)){
						try {
							saleJson = new JSONObject(saleOrderDetail);
							initOrderFormData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				((DropDownView)findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
			}else{
				titleBarView.setTitle("新增销售");
				try {
					// Product type 1 opened from a client (CustomId extra) loads the defaults of
					// that client's branch; everything else uses the user's branch.
					if(BusiUtil.getProductType() == 1 && getIntent().hasExtra("CustomId")){
						saleBusiness.querySystemAllDefault(getIntent().getStringExtra("BranchId"));
					}else{
						saleBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// currentUserId keys the per-user preferences below. If hashing throws, the plain
				// concatenation of user and SOB ids is kept as the key part.
				currentUserId = UserLoginInfo.getInstances().getUserId()+UserLoginInfo.getInstances().getSobId();
				try {
					currentUserId = MD5.md5(currentUserId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				//加载默认售价模式
				SharedPreferences saleModePrefs = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
				// The stored sale mode is applied only if one was saved; otherwise isRetail and
				// the icon keep their defaults.
				if(saleModePrefs.contains(saleTypeKeyPrefix+currentUserId)){
					// For example, a stored false switches the screen to wholesale pricing and the
					// wholesale icon before any row is added.
					isRetail = saleModePrefs.getBoolean(saleTypeKeyPrefix+currentUserId, true);
					ImageView saleImg = (ImageView)findViewById(R.id.sale_type_img);
					if(isRetail)
						saleImg.setImageResource(R.drawable.icon_sale_type_sale);
					else
						saleImg.setImageResource(R.drawable.icon_sale_type_pf);
				}

				//加载默认折扣方式
				SharedPreferences discountModePrefs = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
				FormEditText discountRateEt = (FormEditText)findViewById(R.id.discountRate);
				// branchId can still be empty here because the defaults reply has not arrived yet.
				// applyDefaultData reads the branch-specific key again once it knows the branch.
				if(discountModePrefs.contains(discountKeyPrefix+currentUserId+branchId)){
					isDiscountRate = discountModePrefs.getBoolean(discountKeyPrefix+currentUserId+branchId, true);
					ImageView discountTypeImg = (ImageView)findViewById(R.id.discount_type_img);
					if(isDiscountRate){
						discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
						discountRateEt.setLabel("折扣率（%）");
						discountRateEt.setText("100");
					}else{
						discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
						discountRateEt.setLabel("折扣额（元）");
						discountRateEt.setText("0.00");
					}
				}

				//加载是否开启送货
				SharedPreferences sendPrefs = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
				// The delivery switch is remembered per user. When it is on, the section shows and
				// the send date defaults to today; when it is off, both delivery rows stay hidden.
				if(sendPrefs.contains("IsOpenSendKey"+currentUserId)){
					isSendEnabled = sendPrefs.getBoolean("IsOpenSendKey"+currentUserId, false);
				}
				ImageView sendImage = (ImageView)findViewById(R.id.send_image);
				if(isSendEnabled){
					sendImage.setImageResource(R.drawable.able);
					findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
					findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
					((DropDownView)findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
				}else{
					sendImage.setImageResource(R.drawable.unable);
					findViewById(R.id.send_info_ll).setVisibility(View.GONE);
					findViewById(R.id.send_address_ll).setVisibility(View.GONE);
				}
			}	
		}
		// After any of the three paths: the delivery toggle is wired, the default printer is
		// requested (its reply sets printIp), focus moves to et_empty away from the inputs, and
		// the totals are computed for whatever rows were loaded.
		findViewById(R.id.send_image).setOnClickListener(this);	
		sendAddressEditText.setTextHint("填写送货地址");
		sendAddressEditText.setMinLines(3);
		loadDefaultPrintDevice();
		findViewById(R.id.et_empty).requestFocus();
		calculateMoney();

		initKeyboardLayout();
	}

	private void initKeyboardLayout() {
		// When the keyboard shrinks the layout, ResizeRelativeLayout hides the button bar llBtn
		// but keeps the payable, deposit and received fields visible. It also gets listData.
		ResizeRelativeLayout resizeLayout = (ResizeRelativeLayout) findViewById(R.id.rl_main);
		resizeLayout.setListData(listData);
		List<View> viewList = new ArrayList<>();
		viewList.add(findViewById(R.id.txt_shouldPayAmt));
		viewList.add(findViewById(R.id.fet_deductDeposit));
		viewList.add(findViewById(R.id.realPayAmt));
		resizeLayout.setDoNotHideViewList(viewList);
		resizeLayout.setViewNeedToHide(findViewById(R.id.llBtn));
	}

	//刷新欠款信息
	private void refreshDebtInfo(){
		// This bill's debt = payable − received − deducted deposit; the cumulative debt =
		// historyDebt + that. For example payable 100, received 60, deposit 10 and history 25 give
		// 30 and 55.
		double curreDept = 0;
		double totalAmt = StringUtil.strToDouble(shouldPayEdit.getText());
		double deduct = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
    	double realSale = StringUtil.strToDouble(amountEdit.getText());
    	TextView txt_debt_this_time = (TextView)findViewById(R.id.debt_this_time);
    	TextView txt_debt_history = (TextView)findViewById(R.id.debt_history);
    	curreDept = totalAmt - realSale - deduct;
    	double debtHistory = StringUtil.strToDouble(historyDebt)+curreDept;
		txt_debt_this_time.setText(StringUtil.parseMoneyView(curreDept + "", MoneyDecimalDigits));
		txt_debt_history.setText(StringUtil.parseMoneyView(debtHistory+"", MoneyDecimalDigits));
	}


	private boolean isDiscountUpdating = true;
	



	
	
	private String saleNo;
	private String branchName;
	private FormEditText discountRate;

	
	/**
	 * IsCheckSalePrice config. At 1, prices below the minimum sale price are shown in red, warned
	 * about, or need confirmation in the scan dialog. The value is passed on to the pickers and
	 * scanners.
	 */
	private int checkSalePriceState;


	private void showPaymentPopup() {
		// Lets the user choose barcode or QR payment. Both choices need the server to be
		// reachable; they set isBarCodePay, close the popup and call querySOBState, whose reply
		// carries out the save. If "remember" is ticked, the choice is stored so later saves skip
		// this popup.
		paymentPopup = new SelectPaymentPopup(baseAct, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				switch (v.getId()) {
					case R.id.iv_close:
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						break;
					case R.id.ll_bar://条码支付
						if(JoyinWiseApplication.isServer_can_connection()){
							isBarCodePay = true;
							querySOBState();
							paymentPopup.dismiss();
							setBackgroundAlpha(1f);

							if(paymentPopup.getIsRemember()){
								// The remembered type is 2 for barcode and 1 for QR, the values
								// startPay checks.
								payPreferences.edit().putBoolean("HasPayRecore",true).commit();
								payPreferences.edit().putInt("PayRecordType",isBarCodePay?2:1).commit();
							}
						}else{
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
						}
						break;
					case R.id.ll_qr://二维码支付
						if(JoyinWiseApplication.isServer_can_connection()){
							isBarCodePay = false;
							querySOBState();
							paymentPopup.dismiss();
							setBackgroundAlpha(1f);

							if(paymentPopup.getIsRemember()){
								payPreferences.edit().putBoolean("HasPayRecore",true).commit();
								payPreferences.edit().putInt("PayRecordType",isBarCodePay?2:1).commit();
							}
						}else{
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
						}
						break;
					case R.id.ll_remember://记住选择
						paymentPopup.rememberToggle();
						break;
					default:
						break;
				}
			}
		}, accountType, amountEdit.getText());
		// 显示窗口
		View mainView = findViewById(R.id.rl_main);
		if (!(paymentPopup instanceof PopupWindow)) {
			// The popup sits at the bottom of the main layout, and setBackgroundAlpha dims the
			// screen behind it to half until the popup is closed.
			paymentPopup.showAtLocation(mainView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10); // 设置layout在PopupWindow中显示的位置
		} else {
			VdsAgent.showAtLocation((PopupWindow) paymentPopup, mainView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		}
		setBackgroundAlpha(0.5f);
	}

	/**
	 * 获取默认打印设备
	 */
	private void loadDefaultPrintDevice(){
		// The reply sets printIp from PrintIP, or empty when the user has no default device. A
		// JSON error while building the request is dropped silently.
		try {
			saleBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {
		}
	}

	private void openSaleList(){
		// The rows are cleared before the sale list opens, since the static list would otherwise
		// carry into the next bill.
		listData.clear();
		Intent intent = new Intent();
		intent.setAction(WiseActions.SaleList_Action);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		// Cleared so onRestart does not redraw after most results; only a scan result sets it back
		// to true.
		hasScanned = false;
		// Result 999 on request 9 carries a scanned pay code. The waiting page is shown and a
		// barcode sign is sent with the received amount converted by parsePayAmountToIntStr,
		// alipay for account type 1 and wxpay otherwise. An empty code counts as a failed payment.
		if(requestCode == 9 && resultCode == 999){
			String sacn_result = data.getStringExtra("SCAN_RESULT");
			if(StringUtil.isStringNotEmpty(sacn_result)){
				try {
					isPaying = true;
					findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);
					String payamount = StringUtil.parsePayAmountToIntStr(amountEdit.getText());
					String payType = "1".equals(accountType)?"alipay":"wxpay";
					String qrtype = "1";
					salePayBusiness.barCodeSign(JoyinWiseApplication.sale_pay_url,payamount,saleId,payType, qrtype,sacn_result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
				backReload(false);
			}
		}else if(requestCode == 90){
			finish();
		}else{
			/*条码、二维码支付完成后返回*/
			if(resultCode == 1002){
				// Result 1002 comes back after barcode or QR payment and only redraws the list.
				this.refreshProductView();
				return;
			}

			//调用扫一扫支付完成后返回
			if(9 == requestCode && 99 == resultCode){
				// CodeType 2 opens the barcode payment screen and 1 the QR screen, both again as
				// request 9. Any other value is a final result carrying IsPaySuccess.
				int codeType = data.getIntExtra("CodeType",0);

				if(2 == codeType){//条码支付
					Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");

					intent.putExtra("AccountType",accountType);
					intent.putExtra("SaleId",saleId);

					startActivityForResult(intent, 9);
				}else if(1 == codeType){//二维码支付
					Intent intent = new Intent();

					intent.setAction(WiseActions.SalePayCode_Action);
					intent.putExtra("SaleId",saleId);
					intent.putExtra("AccountType", accountType);
					intent.putExtra("BusinessType", "1");
					intent.putExtra("Amount", amountEdit.getText());

					startActivityForResult(intent, 9);
				}else{
					boolean isPaySuccess = data.hasExtra("IsPaySuccess")?data.getBooleanExtra("IsPaySuccess", false):false;

					// On success the TradeNo and TradeTime are recorded on the sale and a success
					// notice is shown. Either way backReload decides where to go next.
					if(isPaySuccess){
						try {
							saleBusiness.updateSalePayState(saleId,data.getStringExtra("TradeNo"),data.getStringExtra("TradeTime"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);
						/*设置支付方式选择状态*/
						if((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null){
							// With no popup (the mode came from preferences) or with "remember"
							// ticked, the mode used is stored.
							payPreferences.edit().putBoolean("HasPayRecore",true).commit();
							payPreferences.edit().putInt("PayRecordType",isBarCodePay?2:1).commit();
						}
					}else{
						AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
					}

					backReload(isPaySuccess);
				}
			}
		}

		/*选择商品完成后返回*/
		if(((4 == requestCode) && 1 == resultCode) || (requestCode == 150 && resultCode != 1)){
			// Product changes (select 4/1, row edit 150 with any result but 1, model select
			// 1000/1, or result 221) redraw the list and totals.
			refreshProductView();
		}else if((requestCode == 1000 && resultCode == 1)){
			refreshProductView();
		}else if(221==resultCode){
			refreshProductView();
		}else{
			// Row edit 150 returning 1 closes this screen. Package edit 151 closes on 2 and
			// redraws on anything else.
			if(requestCode == 150 && resultCode == 1){
				finish();
				this.timer.cancel();
			}else if(requestCode == 151){
				if(2 == resultCode)
					this.finish();
				else
					refreshProductView();
			}

			/*扫一扫商品完成后返回*/
			if(data != null){
				/*扫一扫返回*/
				if(requestCode == 12 && resultCode == 20){
					// Scan result 20. Products picked by serial are added at once. The scanned
					// product fills the continuous-scan dialog, which is created and set up on
					// first use with the price-check setting.
					hasScanned = true;
					String selected = "";
					if(data.hasExtra("HasSelectedProductBySerialList")){
						try {
							selected = data.getStringExtra("HasSelectedProductBySerialList");
							if(StringUtil.isStringNotEmpty(selected)){
								loadProductList(new JSONArray(selected));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					String product = data.getStringExtra("ProInfo");
					String barCode = data.getStringExtra("BarCode");
					if(continueScanDialog == null){
						continueScanDialog = BusiContinueScanProductDialog.createDialog(SaleAddActivity.this);
						continueScanDialog.initAllViews(checkSalePriceState,false,false);
					}

					if(StringUtil.isStringNotEmpty(product)){
						try {
							currentProduct = new JSONObject(product);
							continueScanDialog.setAllText(currentProduct, isRetail, barCode, "", "", clientRank);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					/*扫描连续完成 并确定*/
					Button btnContinue = (Button) continueScanDialog.findViewById(R.id.btn_continue_scan);
					// Continue: check warehouse and client, validate the line, add it, then reopen
					// the scanner with the same settings. With IsOpenIO 0 the no-warehouse scan
					// action is used instead, with price-check and sale-type extras.
					btnContinue.setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							if(validateSaleInput() && validateItem(true)){
								commitCurrentProduct();
								continueScanDialog.dismiss();

								if(IsOpenIO != 0){
									Intent intent = new Intent(WiseActions.Scan_Action);
									intent.putExtra("IsBusiContinuousScan",true);
									intent.putExtra("WarehouseId",warehouseId);
									intent.putExtra("BillType",1);
									intent.putExtra("SaleType",isRetail?0:1);
									intent.putExtra("ContactName",clientSpinner.getText());
									startActivityForResult(intent, 12);
								}else{
									//未开启模块引导扫描
									Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
									intent.putExtra("IsBusiContinuousScan",true);
									intent.putExtra("IsNoWarehouseScan",true);
									intent.putExtra("isSaleType",isRetail);
									intent.putExtra("IsCheckSalePrice",checkSalePriceState);
									intent.putExtra("WarehouseId",warehouseId);
									intent.putExtra("BillType",1);
									intent.putExtra("SaleType",isRetail?0:1);//当前状态（批发或零售）
									intent.putExtra("ContactName", clientSpinner.getText());
									startActivityForResult(intent, 12);
								}
							}
						}
					});

					/*扫描连续完成 不继续扫描*/
					Button btnDone = (Button) continueScanDialog.findViewById(R.id.btn_done);
					// Done: validate the line without continuing the scan, add it and close the
					// dialog.
					btnDone.setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							if(validateItem(false)){
								commitCurrentProduct();
								continueScanDialog.dismiss();
							}
						}
					});
					/*启用SN码 进入选择SN码界面*/
					Button snBtn = (Button) continueScanDialog.findViewById(R.id.sn_btn);
					// Opens serial selection for the current product, passing stock, unit,
					// warehouse, the serials already used elsewhere in the bill and any serials
					// already attached. The result comes back as request 21.
					snBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent1 = new Intent();
							intent1.setAction(WiseActions.SelectSn_Action);
							String curStoreCount = BusiUtil.getValue(currentProduct,MerchandiseListAdapter.PARAM_CurStoreCount);
							String proid = BusiUtil.getValue(currentProduct,MerchandiseListAdapter.PARAM_ProductId);
							intent1.putExtra("CurStoreCount",curStoreCount);
							intent1.putExtra("ProductId",proid);
							intent1.putExtra("UnitName",BusiUtil.getValue(currentProduct,SaleModifyDataAdapter.PARAM_UnitName));
							intent1.putExtra("classType","addSaleScanProduct");
							intent1.putExtra("WarehouseId",warehouseId);
							JSONArray otherSelectedSnAry = filterSn(proid,null);
							if(otherSelectedSnAry != null ){
								intent1.putExtra("OtherSelectedSn",otherSelectedSnAry.toString());
							}
							if(currentProduct.has("SNList")){
								try {
									JSONArray snArray = currentProduct.getJSONArray("SNList");
									if(snArray != null)
										intent1.putExtra("SNList",snArray.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							startActivityForResult(intent1, 21);
						}
					});

					continueScanDialog.show();
				}else if(requestCode == 12 && resultCode == 21){//扫一扫续页 返回扫描的序列号代表的商品
					String selected ="";
					try {
						selected = data.getStringExtra("HasSelectedProductBySerialList");
						if(StringUtil.isStringNotEmpty(selected)){
							loadProductList(new JSONArray(selected));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(1 == requestCode){
					/*选择仓库返回*/
					String oldWarehouseId = warehouseId;
					
					// Warehouse picked. In order mode the order's stock is re-queried for the new
					// warehouse, the client box becomes editable, and the client field learns the
					// warehouse.
					warehouseId = data.getStringExtra("Id");
					if(StringUtil.isStringNotEmpty(saleOrderId)){
						try {
							extraJson.put("WarehouseId",warehouseId);
							saleBusiness.queryProductStockByWarehouseId(extraJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					branchName = data.getStringExtra("BranchName");
					clientAutoComplete.setFocusable(true);
					clientAutoComplete.setFocusableInTouchMode(true);
					clientSpinner.setWarehouseId(warehouseId);
					//如果网点改变显示网点，并清空经手人
					warehouseView.setText(BusiUtil.getNowVersionStr(branchName, data.getStringExtra("Name")),true);

					SharedPreferences preferences = getSharedPreferences(
							APPConstants.SharedPreferences_URL, 0);
					FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
					// oldbranchId is the picked warehouse's branch. When it differs from the
					// current branch, the discount mode remembered for it is loaded, otherwise
					// rate mode at 100.
					String oldbranchId = data.getStringExtra("BranchId");
					ImageView priceDiscountImg = (ImageView) findViewById(R.id.discount_type_img);
					if(!oldbranchId.equals(branchId)){
						if(preferences.contains(discountKeyPrefix + currentUserId + oldbranchId)){
							isDiscountRate = preferences.getBoolean(discountKeyPrefix + currentUserId + oldbranchId,true);
							if(isDiscountRate){//折扣率
								priceDiscountImg.setImageResource(R.drawable.icon_discount_rate);
								discountRate.setLabel("折扣率（%）");
								discountRate.setText("100");
							}else{//折扣额
								priceDiscountImg.setImageResource(R.drawable.icon_discount_amt);
								discountRate.setLabel("折扣额（元）");
								discountRate.setText("0.00");
							}
						}else{
							priceDiscountImg.setImageResource(R.drawable.icon_discount_rate);
							discountRate.setLabel("折扣率（%）");
							discountRate.setText("100");
						}
					}

					// On a branch change the handler is cleared unless the branch is the user's
					// own. A system branch on product type 1 reloads the client list for the new
					// branch.
					if(!branchId.equals(data.getStringExtra("BranchId"))){
						branchId = data.getStringExtra("BranchId");
						if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())){//判断是否为本网点
							saleUserView.setText("","");
						}else{
							String userName = UserLoginInfo.getInstances().getUserName();
							if(2 != BusiUtil.getProductType())
								saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
										userName+"（员工）");
							else{
								saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
										userName);
							}
						}
						if(UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()){
							try {
								saleBusiness.queryCustomerList(branchId,"");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					saleUserId = saleUserView.getSelectValue();
					
					// In order mode, a changed warehouse with a handler set asks whether the
					// handler may use it. A negative reply clears the handler in
					// handleSaleUserCheck.
					if(StringUtil.isStringNotEmpty(saleOrderId)){
						if(!oldWarehouseId.equals(warehouseId) &&
								StringUtil.isStringNotEmpty(saleUserId)){
							SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
							try {
								saleOrderBusiness.isUserHasWarehousePerm(saleUserId, warehouseId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					clientSpinner.setBranchId(StringUtil.isStringEmpty(data.getStringExtra("BranchId")) ?
							UserLoginInfo.getInstances().getBranchId():data.getStringExtra("BranchId"));
					clientSpinner.setIsSelectContact(true);
					// Defaults for the new branch are reloaded only when branch selection is
					// allowed; applyDefaultData keeps an already chosen warehouse.
					if(canSelectBranch){
						try {
							saleBusiness.querySystemAllDefault(branchId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else if(10 == requestCode){
					/*选择客户返回*/
					if(resultCode == 2){
						// Result 2 from the search button: after 100 ms the client box gets focus,
						// the keyboard is forced open and the cursor moves to the end of the text.
						if(data.getBooleanExtra("IsFromSearchButton", false)){
							clientSpinner.postDelayed(new Runnable(){
								@Override
								public void run() {
									clientSpinner.getValueView().requestFocus();
									Selection.setSelection(clientSpinner.getValueView().getText(),
											clientSpinner.getValueView().getText().toString().length());
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputManager.showSoftInput(clientSpinner.getValueView() , InputMethodManager.SHOW_FORCED);
									clientSpinner.setText(clientSpinner.getText());
									Selection.setSelection(clientSpinner.getValueView().getText(),
											clientSpinner.getText().length());
								}
							}, 100);
						}
					}else if(data.hasExtra("RelateId")){
						clientSpinner.setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
						String clientTemp = clientSpinner.getText();
						try {
							commonBusiness.queryIsOverdueByClientName(clientTemp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String clientlink = data.getStringExtra("ClientLink");
						String clienttel = data.getStringExtra("ClientTel");
						String sendAdress = data.getStringExtra("ReceAddress");
						if(data.hasExtra("ClientRank"))
							clientRank = data.getStringExtra("ClientRank");
						FormEditText linkMan = (FormEditText) findViewById(R.id.link_man);
						FormEditText linkTel = (FormEditText) findViewById(R.id.link_tel);
						FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
						sendAddress.setMaxLength(100);

						linkMan.setText(clientlink);
						linkTel.setText(clienttel);
						sendAddress.setText(sendAdress);


						if(data.getBooleanExtra("IsFromSearchButton", false)){
							clientSpinner.postDelayed(new Runnable(){
								@Override
								public void run() {
									clientSpinner.getValueView().requestFocus();
									Selection.setSelection(clientSpinner.getValueView().getText(),
											clientSpinner.getText().toString().length());
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputManager.showSoftInput(clientSpinner.getValueView() , InputMethodManager.SHOW_FORCED);
								}
							}, 100);
						}
					}
				}else if(2 == requestCode){
					//如果是微信或支付宝账户重算折扣率
					accountId = data.getStringExtra("Id");
					accountType = data.getStringExtra("AccountType");
					accountView.setText(accountId, data.getStringExtra("Name"));

					if("1".equals(accountType) || "2".equals(accountType)){
						refreshPaidAmount();
					}else{
						amountEdit.setState(true, true);
					}

				}else if(3 == requestCode){
					// Handler picked. The suffix shows employee or shopping guide, except on
					// product type 2, which shows the plain name.
					saleUserId = data.getStringExtra("Id");
					isEmployee = data.getBooleanExtra("IsEmployee", true);
					String userName = data.getStringExtra("Name");
					if(2 != BusiUtil.getProductType())
						saleUserView.setText(saleUserId,isEmployee?
							userName+"（员工）":userName+"（导购员）");
					else
						saleUserView.setText(saleUserId,userName);
				}else if(21==requestCode && resultCode == 1){
					// Serials for the scanned product are stored on currentProduct, and the dialog
					// count becomes the number chosen, e.g. three serials give a count of 3.
					if(data!=null && data.hasExtra("SNList")){
						String snListStr = data.getStringExtra("SNList");
						JSONArray snArr = null;
						if(StringUtil.isStringNotEmpty(snListStr)){
							try {
								snArr = new JSONArray(snListStr);
								currentProduct.put("SNList",snArr);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						if(snArr!=null && snArr.length()!=0)
							continueScanDialog.setCount(""+snArr.length());
					}
				}
			}
		}
	}




    String textValue;
    private FormEditText extraEdit;
    // 当前正在添加的商品
    private String extraText;
    private String printIp;

    // 校验连续扫描弹框中的商品，continueScan 为 true 时处理完后继续扫描
    private boolean checkScanProduct(boolean continueScan) {
        try {
            JSONArray dataArr = new JSONArray();
            // Price and total are checked as type 4 and count as type 16 by Validator; all three
            // are required.
            dataArr.put(new JSONObject().put(Validator.Param_Tip, "单价").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getPrice()).put(Validator.Param_Type, 4));
            dataArr.put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getCount()).put(Validator.Param_Type, 16));
            dataArr.put(new JSONObject().put(Validator.Param_Tip, "总价").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getTotalAmt()).put(Validator.Param_Type, 4));
            JSONObject verifyData = Validator.validatorData(dataArr);
            if (!verifyData.getBoolean(Validator.Param_CanExecute)) {
                alert(verifyData.getString(Validator.Param_ErrorMsg));
                return false;
            }
            // The count must be above zero; zero or negative stops here.
            if (StringUtil.strToDouble(continueScanDialog.getCount()) <= 0.0) {
                alert("数量必须大于0。");
                return false;
            }
            String isDecimal = BusiUtil.getValue(currentProduct, "IsDecimal");
            String unitName = BusiUtil.getValue(currentProduct, "UnitName");
            // IsDecimal "0" means the unit allows whole numbers only, so a count like 1.5 is
            // rejected.
            if ("0".equals(isDecimal) && !CommonUtil.checkInt(continueScanDialog.getCount())) {
                alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                return false;
            }
            String storeCount = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_CurStoreCount);
            // Stock is counted in the main unit: count × ratio, with a ratio of 0 treated as 1.
            // For example 2 boxes at ratio 12 need 24 against CurStoreCount.
            String unitRatio = BusiUtil.getValue(currentProduct,
                    BusiUtil.getValue(currentProduct, "IsMain").equals("1") ? "UnitRatio" : "curUnitRatio");
            String ratio = "0".equals(unitRatio) ? "1" : unitRatio;
            double needCount = StringUtil.strToDouble(continueScanDialog.getCount()) * StringUtil.strToDouble(ratio);
            if (StringUtil.strToDouble(storeCount) < needCount) {
                // With oweState 0 a shortage blocks: the dialog lets the user edit the count or
                // drop the product, and dropping reopens the scanner when continuing. Otherwise
                // only a negative-stock warning is shown.
                if (oweState == 0) {
                    confirm("当前库存不足，请调整销售数量", "调整数量", "取消添加",
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface di, int which) {
                                    VdsAgent.onClick(this, di, which);
                                    continueScanDialog.findViewById(R.id.count).requestFocusFromTouch();
                                    continueScanDialog.findViewById(R.id.count).requestFocus();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface di, int which) {
                                    VdsAgent.onClick(this, di, which);
                                    continueScanDialog.dismiss();
                                    if (continueScan) {
                                        Intent it = new Intent(WiseActions.Scan_Action);
                                        it.putExtra("IsBusiContinuousScan", true);
                                        it.putExtra("WarehouseId", warehouseId);
                                        it.putExtra("BillType", 1);
                                        it.putExtra("SaleType", isRetail ? 0 : 1);
                                        it.putExtra("ContactName", clientSpinner.getText());
                                        startActivityForResult(it, 12);
                                    }
                                }
                            });
                    return false;
                }
                AndroidUtil.showToastMessage(baseContext, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
            }
            String lowerPrice = BusiUtil.getValue(currentProduct, "LowerPrice");
            // checkSalePriceState 1 enforces the minimum sale price. Confirming adds the product from
            // the dialog button, which is why the method then returns false.
            if (checkSalePriceState == 1) {
                // The minimum is LowerPrice; the price compared is the one typed in the dialog.
                double lowerPriceValue = StringUtil.strToDouble(lowerPrice);
                if (StringUtil.strToDouble(continueScanDialog.getPrice()) < lowerPriceValue) {
                    confirm("当前商品单价低于最低销售价", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface di, int which) {
                            VdsAgent.onClick(this, di, which);
                            addScanProduct();
                            continueScanDialog.dismiss();
                            if (continueScan) {
                                Intent it = new Intent(WiseActions.Scan_Action);
                                it.putExtra("IsBusiContinuousScan", true);
                                it.putExtra("WarehouseId", warehouseId);
                                startActivityForResult(it, 12);
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface di, int which) {
                            VdsAgent.onClick(this, di, which);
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
        // Reaching here means all checks passed; a JSONException is logged and the method still
        // returns true.
        return true;
    }

    // 把连续扫描弹框中的商品加入列表
    private void addScanProduct() {
        if (currentProduct != null) {
            // Reads the price, count, total and price type from the dialog, adds or merges the
            // row, redraws, and clears currentProduct.
            String price = continueScanDialog.getPrice();
            double count = StringUtil.strToDouble(continueScanDialog.getCount());
            double totalAmt = StringUtil.strToDouble(continueScanDialog.getTotalAmt());
            String priceType = continueScanDialog.getPriceType();
            addProduct(currentProduct, count, price, totalAmt, priceType);
            refreshProductView();
            currentProduct = null;
        }
    }

    // The scan-result handlers name these steps validateItem / commitCurrentProduct /
    // loadProductList / addProduct; they are the checks and adds written above and below.
    private boolean validateItem(boolean continueScan) {
        return checkScanProduct(continueScan);
    }

    private void commitCurrentProduct() {
        addScanProduct();
    }

    private void loadProductList(JSONArray products) throws JSONException {
        addProducts(products);
    }

    private void addProduct(JSONObject product, double count, String price, double refPrice, String priceType) {
        addOrUpdateProduct(product, count, price, refPrice, priceType);
    }

    // 批量加入商品，数量取序列号个数
    private void addProducts(JSONArray products) throws JSONException {
        int length = products.length();
        for (int index = 0; index < length; index++) {
            currentProduct = products.getJSONObject(index);
            // The count is the number of serials in SNList. The price is SalePrice for retail or
            // PFPrice for wholesale, and 0 when missing; e.g. three serials at 20 add a row of 3
            // at 20.00.
            int snCount = currentProduct.getJSONArray("SNList").length();
            String price = "0";
            if (currentProduct.has(isRetail ? "SalePrice" : "PFPrice")) {
                price = currentProduct.getString(isRetail ? "SalePrice" : "PFPrice");
            }
            addProduct(currentProduct, snCount, price, StringUtil.strToDouble(price).doubleValue(), "");
            // The list is redrawn after every product.
            refreshProductList();
            currentProduct = null;
        }
    }

    public void initField(){
        try {
            ((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);//精确到时分秒
            ((DropDownView) findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());

            // Requests the bill number and the client list; the replies land in initSaleNo and
            // initClient. Product type 1 limits clients to the user's branch, other types pass an
            // empty branch.
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            saleBusiness.queryBillNoByType(CommonBusiness.SetType_Sale,contactId,sobId);
            String branchId = "";
            if(1 == BusiUtil.getProductType())
            {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }
            saleBusiness.queryCustomerList(branchId,"");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initSaleNo(BusinessData businessData) throws JSONException {
        // The new bill number goes into both the text label and the editable field.
        String billNo = businessData.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
        ((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
    }

    /**
     * 加载客户数据
     * */
    public void initClient(BusinessData businessData) throws JSONException{
        JSONArray contactList = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(contactList);//保存联系人信息
    }

    public void goBack() {
        // Closes the scan dialog, clears the rows and stops the network timer.
        if(continueScanDialog != null)
            continueScanDialog.dismiss();
        listData.clear();
        finish();
        timer.cancel();
    }

    /**
     * isScan true (saved and paid) opens the finished page, or, when the shop switched that page
     * off, keeps this screen open and reloads the after-bill setting. Otherwise it opens the saved
     * bill's detail with payment allowed and closes this screen. isRunReloadOnce asks list screens
     * to refresh once.
     */
    public void backReload(boolean isScan){
        // listData outlives this activity, so it is cleared before leaving.
        listData.clear();
        BaseListActivity.isRunReloadOnce = true;
        // 未设置关闭开单完成页且支付成功时，进入完成页
        if(isScan && !BusiUtil.getSharedPreferencesValue(SaleAddActivity.this,
                UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleActivity", false)){
            Intent intent = new Intent();
            intent.setClass(this, CommonFinishedActivity.class);
            intent.putExtra("SaleId", saleId);
            intent.putExtra("BusiType", 1);// 1 代表销售
            intent.putExtra("SaleNo", ((FormEditText) SaleAddActivity.this.findViewById(R.id.BillNo)).getText());
            intent.putExtra("OrderId", saleOrderId);
            startActivity(intent);
            this.finish();
            timer.cancel();
        }else if(isScan){
            // The print-setting reply goes to handlePrintSetting, which prints or finishes the
            // screen.
            try {
                saleBusiness.getSettingByUserIdAndType("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            if(continueScanDialog != null)
                continueScanDialog.dismiss();
            Intent it = new Intent();
            it.setAction(WiseActions.SaleDetail_Action);
            it.putExtra("SaleId", saleId);
            it.putExtra("CanPay", true);
            startActivity(it);
            finish();

            timer.cancel();
        }
    }

    /**
     * When HasData is false, nowPrint stays "0", so the screen just finishes without printing.
     */
    private void handlePrintSetting(BusinessData settingData) throws JSONException {
        JSONObject printSetting = settingData.getData().getJSONObject(BusinessData.PARAM_DATA);
        boolean hasData = printSetting.getBoolean("HasData");
        String nowPrint = "0";
        String topTitle="";
        String footContent ="";
        String widthType="";
        String fontSize = "0";
        if(hasData){
            JSONObject JOprintSetting = printSetting.getJSONObject("SettingData");
            nowPrint = JOprintSetting.getString("NowPrint");
            widthType = BusiUtil.getValue(JOprintSetting, "WidthType");
            topTitle = BusiUtil.getValue(JOprintSetting, "TopTitle");
            footContent = BusiUtil.getValue(JOprintSetting, "BottomTitle");

            // "%&&*" marks a line break in the stored header and footer text.
            topTitle = topTitle.replace("%&&*", "\n");
            footContent = footContent.replace("%&&*", "\n");
            fontSize = BusiUtil.getValue(JOprintSetting, "IsEnlargeFont");
        }

        // Prints only when NowPrint is "1" and the user has print permission on saleMenuId. Quick
        // print uses immediate print if printIp is known, else Bluetooth. Otherwise width type 4
        // uses the AF preview with header and footer, and other types the plain preview.
        if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_PRINT)){
            Intent it;
            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                if(StringUtil.isStringNotEmpty(printIp)){
                    it = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    it.putExtra("PrintIP", printIp);
                }else{
                    it = new Intent(WiseActions.Bluetooth_Action);
                }
            } else {
                if(widthType.equals("4")){
                    it = new Intent(baseContext,PrintPreviewAFActivity.class);
                    it.putExtra("header", topTitle);
                    it.putExtra("footer", footContent);
                }else{
                    it = new Intent(baseContext,PrintPreviewActivity.class);
                }
                it.putExtra("PrintIP", printIp);
            }
            it.putExtra("classType", SaleDetailActivity.class.getName());
            it.putExtra("BusiId", saleId);
            it.putExtra("Type", "1");
            it.putExtra("FontSizeEnlarge", fontSize);
            it.putExtra("IsMultiWarehouse", "0");
            // Total receivable = (shouldPayEdit − amountEdit) + historyDebt. For example, 100 − 60 +
            // 25 gives 65.
            if(isAccountPeriodQueried) {
                double paynum = (StringUtil.strToDouble(shouldPayEdit.getText()) - StringUtil.strToDouble(amountEdit.getText()));
                double totalReceive = paynum + StringUtil.strToDouble(historyDebt);
                it.putExtra(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, totalReceive + "");
            }
            it.putExtra("AccountType",accountType);
            // The print screen returns on request 90, which then finishes this screen.
            startActivityForResult(it, 90);
        }else{
            finish();
            timer.cancel();
        }
    }

    /**
     * Order of checks: customer and items (skipped when isSubmitting), field validation, serial
     * numbers, stock, deposit, zero price, then overpayment. The submit happens only at the end of
     * that chain, directly or from a dialog button.
     */
    public void saveService(){
        try {
            String receiveAmt = amountEdit.getText();
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
            String accountId = accountView.getSelectValue();
            String dealDate = ((DropDownView) findViewById(R.id.saleDate)).getText();
            // While a submit is pending, these two checks are skipped so a repeat tap reaches
            // getSOBState, which shows the duplicate-submit notice instead of saving again.
            if (StringUtil.isStringEmpty(clientSpinner.getText()) && !isSubmitting){
                AndroidUtil.showToastMessage(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
            } else if (listData.size() == 0 && !isSubmitting) {
                alert("请选择商品");
            } else {
                JSONArray dataArr = new JSONArray();
                // Each entry gives a label, whether it is required, the value, and a field type or
                // type code. Validator returns CanExecute and an error message.
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "单号").put(Validator.Param_MustInput, true).put(Validator.Param_Value, billNo).put(Validator.Param_FieldType, 4));
                // The warehouse is required except on product type 2, which has no warehouse row.
                if(2 != BusiUtil.getProductType()){
                    dataArr.put(new JSONObject().put(Validator.Param_Tip, "出库仓库").put(Validator.Param_MustInput, true).put(Validator.Param_Value, warehouseView.getText()).put(Validator.Param_FieldType, 2));
                }
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "客户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, clientSpinner.getText()));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "其他费用").put(Validator.Param_MustInput, false).put(Validator.Param_Value, otherAmtText.getText()).put(Validator.Param_Type, 10));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "业务时间").put(Validator.Param_MustInput, true).put(Validator.Param_Value, dealDate).put(Validator.Param_FieldType, 2));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "结算账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "经手人").put(Validator.Param_MustInput, true).put(Validator.Param_Value, saleUserView.getSelectValue()).put(Validator.Param_FieldType, 2));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "实收金额").put(Validator.Param_MustInput, true).put(Validator.Param_Value, receiveAmt).put(Validator.Param_Type, 10));
                String discountValue = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
                // Rate mode checks the discount field as type 15 and amount mode as type 4.
                if (isDiscountRate)
                    dataArr.put(new JSONObject().put(Validator.Param_Tip, "折扣率").put(Validator.Param_MustInput, true).put(Validator.Param_Value, discountValue).put(Validator.Param_Type, 15));
                else
                    dataArr.put(new JSONObject().put(Validator.Param_Tip, "折扣额").put(Validator.Param_MustInput, true).put(Validator.Param_Value, discountValue).put(Validator.Param_Type, 4));
                //数据验证
                JSONObject verifyData = Validator.validatorData(dataArr);
                if(verifyData.getBoolean(Validator.Param_CanExecute)){
                    // Each serial-managed line needs exactly as many serials as units.
                    if (!isSnDataComplete()){
                        alert("商品开启序列号，则商品数量和序列号数量需一致");
                        return;
                    }
                    // Stock is checked only when negative stock is not allowed (oweState 0).
                    if(oweState != 0 || checkStoreCount()){
                        double shouldPayAmount = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString());//应收总计
                        // In order mode the deduction may not exceed the remaining deposit or the
                        // payable; for example a deduction of 50 on a payable of 40 is refused.
                        if(StringUtil.isStringNotEmpty(saleOrderId) && deductDepositAmt > 0){
                            double fetDeductAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fet_deductDeposit)).getText());
                            if(deductDepositAmt < fetDeductAmt){
                                alert("扣除订金不能大于原单剩余订金！");
                                return;
                            }else if(fetDeductAmt > shouldPayAmount){
                                alert("扣除订金金额不能大于总计金额");
                                return;
                            }
                        }
                        // Zero-amount lines prompt once unless the user turned the tip off.
                        // Confirming goes on to the overpay check and checkPayAndSubmit.
                        if(hasZeroPriceItem() && isShowZeroTip()){
                            dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", "下次不再提醒", "取消", "确定",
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
                                        public void onClick(View v) {
                                            VdsAgent.onClick(this, v);
                                            if (StringUtil.strToDouble(receiveAmt) > shouldPayAmount){
                                                confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    @Instrumented
                                                    public void onClick(DialogInterface di, int which) {
                                                        VdsAgent.onClick(this, di, which);
                                                        checkPayAndSubmit();
                                                    }
                                                });
                                            } else {
                                                checkPayAndSubmit();
                                            }
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        @Instrumented
                                        public void onClick(View v) {
                                            VdsAgent.onClick(this, v);
                                            // The extra button toggles the stored ShowZeroTip flag
                                            // for this user, so "don't remind again" can be
                                            // switched on or off.
                                            BusiUtil.setSharedPreferencesValue(SaleAddActivity.this,UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", !isShowZeroTip());
                                        }
                                    });
                            Dialog shownDialog = dialog;
                            if (!(shownDialog instanceof Dialog)) {
                                shownDialog.show();
                            } else {
                                VdsAgent.showDialog(shownDialog);
                            }
                        } else {
                            // A received amount above the payable needs one more confirmation
                            // before checkPayAndSubmit.
                            if (StringUtil.strToDouble(receiveAmt) > shouldPayAmount){
                                confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface di, int which) {
                                        VdsAgent.onClick(this, di, which);
                                        checkPayAndSubmit();
                                    }
                                });
                            }else
                                checkPayAndSubmit();
                        }
                    }
                }else{
                    alert(verifyData.getString(Validator.Param_ErrorMsg));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasZeroPriceItem(){
        // True if any line's SaleAmt is zero, which covers both a zero price and a zero count.
        boolean flag = false;
        for (Map<String,Object> item : listData){
            if (StringUtil.strToDouble(item.get("SaleAmt").toString()).doubleValue() == 0.0){
                flag = true;
                break;
            }
        }
        return  flag;
    }

    private boolean isShowZeroTip(){
        // Defaults to true; the key is the lower-cased user id plus ShowZeroTip.
        return BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", true);
    }



	private boolean checkStoreCount(){
		// Totals the quantity needed per product in main units, counting package parts, and
		// compares each total with CurStoreCount. For example 2 boxes at ratio 12 plus a package
		// of 3 holding one piece each of that product need 27 pieces.
		try {
			productArray = new JSONArray();
			int len = listData.size();
			for (int i = 0; i < len; i++) {
				Map<String, Object> row = listData.get(i);
				Double saleCount = StringUtil.strToDouble(row.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
				if(!row.containsKey(MerchandisePackageSelectListAdapter.PARAM_PackageDetail)){
					// Ids are lower-cased so that the same product written in different case is
					// added up in one entry.
					String ProductId = row.get(SaleModifyDataAdapter.PARAM_ProductId).toString().toLowerCase();

					Double unitratio = StringUtil.strToDouble(row.get(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio).toString());
					String ProductName = row.get(MerchandiseSaleSelectListAdapter.PARAM_ProductName).toString();

					Double CurStoreCount = StringUtil.strToDouble(row.get(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount).toString());

					boolean flag = false;
					int arrayLen = productArray.length();
					for (int j = 0; j < arrayLen; j++) {
						JSONObject jo = productArray.getJSONObject(j);
						String cmp_id = jo.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
						if(cmp_id.equals(ProductId)){
							flag = true;
							Double count = StringUtil.strToDouble(jo.getString(SaleModifyDataAdapter.PARAM_SaleCount));
							productArray.getJSONObject(j).put(SaleModifyDataAdapter.PARAM_SaleCount, count + unitratio * saleCount);
							break;
						}
					}
					if(!flag){
						JSONObject jo = new JSONObject();
						jo.put(SaleModifyDataAdapter.PARAM_ProductName, ProductName);
						jo.put(SaleModifyDataAdapter.PARAM_SaleCount, unitratio * saleCount);
						jo.put(SaleModifyDataAdapter.PARAM_ProductId, ProductId);
						jo.put(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount, CurStoreCount);
						productArray.put(jo);
					}
				}else{
					JSONArray ptdetail = new JSONArray(row.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail).toString());
					int arr_len = ptdetail.length();
					for (int j = 0; j < arr_len; j++) {
						JSONObject tmp = ptdetail.getJSONObject(j);

						String ProductId = tmp.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
						String mainUnitId = tmp.getString(SaleModifyDataAdapter.PARAM_ProductUnit).toLowerCase();
						Double ptcount = StringUtil.strToDouble(tmp.getString(MerchandisePackageSelectListAdapter.PARAM_PTCount));

						// The ratio of the part's own unit comes from its UnitList, and is 1 if
						// that unit is not found.
						Double unitratio = 1d;
						int ulen = tmp.getJSONArray("UnitList").length();
						for (int k = 0; k < ulen; k++) {
							JSONObject unitjo = tmp.getJSONArray("UnitList").getJSONObject(k);
							if(mainUnitId.equals(unitjo.getString(UnitListAdapter.PARAM_UnitId).toLowerCase())){
								unitratio = StringUtil.strToDouble(unitjo.getString(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio));
								break;
							}
						}

						String ProductName = tmp.getString(MerchandiseSaleSelectListAdapter.PARAM_ProductName);

						Double CurStoreCount = StringUtil.strToDouble(tmp.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount));
						boolean flag = false;
						int arrayLen = productArray.length();
						for (int k = 0; k < arrayLen; k++) {
							JSONObject jo = productArray.getJSONObject(k);
							String cmp_id = jo.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
							if(cmp_id.equals(ProductId)){
								flag = true;
								Double count = StringUtil.strToDouble(jo.getString(SaleModifyDataAdapter.PARAM_SaleCount));
								productArray.getJSONObject(k).put(SaleModifyDataAdapter.PARAM_SaleCount, count + unitratio * saleCount * ptcount);
								break;
							}
						}
						if(!flag){
							JSONObject jo = new JSONObject();
							jo.put(SaleModifyDataAdapter.PARAM_ProductName, ProductName);
							jo.put(SaleModifyDataAdapter.PARAM_SaleCount, unitratio * saleCount * ptcount );
							jo.put(SaleModifyDataAdapter.PARAM_ProductId, ProductId);
							jo.put(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount, CurStoreCount);
							productArray.put(jo);
						}
					}
				}
			}

			// pids holds the lower-cased ids of products whose need exceeds stock.
			Set<String> pids = new HashSet<String>(); //使用set来处理是否重复
			int arr_len = productArray.length();

			for (int i = 0; i < arr_len; i++) {
				JSONObject jo = productArray.getJSONObject(i);
				Double CurStoreCount = StringUtil.strToDouble(jo.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount));
				Double SaleCount = StringUtil.strToDouble(jo.getString(SaleModifyDataAdapter.PARAM_SaleCount));

				if(SaleCount > CurStoreCount)
					pids.add(jo.getString("ProductId"));
			}

			if(pids.size() == 0)
				return true;

			List<String> productNameList = new ArrayList<String>();
			List<String> pkNameList = new ArrayList<String>();

			// Names are collected in listData order; a package is named once if any of its parts
			// is short.
			for (Map<String, Object> map : listData) {
				String proName = map.get("ProductName").toString();
				if(map.containsKey("PackageDetail")){
					JSONArray ptdlist = new JSONArray(map.get("PackageDetail").toString());
					for (int i = 0; i < ptdlist.length(); i++) {
						JSONObject jo = ptdlist.getJSONObject(i);
						if(pids.contains(jo.getString("ProductId").toLowerCase())){
							pkNameList.add(proName);
							break;
						}
					}
				}else{
					if(pids.contains(map.get("ProductId").toString().toLowerCase())){
						productNameList.add(proName);
					}
				}
			}


			String productName = "";
			for (String pn : productNameList) {
				if(!StringUtil.isStringEmpty(productName))
					productName = productName + "," + pn;
				else
					productName = pn;

			}

			String packageProductName = "";
			for (String pn : pkNameList) {
				if(!StringUtil.isStringEmpty(packageProductName))
					packageProductName = packageProductName + "," + pn;
				else
					packageProductName = pn;

			}

			if(StringUtil.isStringNotEmpty(productName) && StringUtil.isStringNotEmpty(packageProductName))
				alert("新增销售失败，{"+packageProductName+"}中部分商品库存不足，{"+productName+"}库存不足；");
			else if(StringUtil.isStringNotEmpty(productName))
				alert("新增销售失败,{" + productName + "}库存不足");
			else if(StringUtil.isStringNotEmpty(packageProductName))
				alert("新增销售失败,{" + packageProductName + "}中部分商品库存不足");

			// false blocks the save after the alert.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception during the check lets the save go on.
		return true;
	}

	private void checkPayAndSubmit() {
		// Last check before saving. Owed = payable + LastAccountPeriodAmt − received. If that is
		// above creditLimit, account periods are on, and no "don't remind" is saved for this SOB +
		// client + period, the user is asked to confirm. E.g. 500 + 300 − 100 = 700, which is over
		// a limit of 600.
		isCreditLimitRemember = false;
		isOverdueRemember = false;
		String amount= amountEdit.getText();
		String paidAmt= ((FormEditText) findViewById(com.obbedor.wise.seller.R.id.txt_shouldPayAmt)).getText().toString();
		String otherAmt= lastAccountPeriodAmt;
		double owedMoney= StringUtil.strToDouble(paidAmt) + StringUtil.strToDouble(otherAmt)-StringUtil.strToDouble(amount);
		//如果 余欠款 超过用信额度，还是要提示用户账期超
		if(StringUtil.isStringNotEmpty(creditLimit) && StringUtil.isStringNotEmpty(accountPeriodDate)
				&& UserLoginInfo.getInstances().getIsOpenAccountPeriod()&& BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate,false)==false
				&& owedMoney>0&&owedMoney > StringUtil.strToDouble(creditLimit)){
			dialog = initDialogLocation("友情提醒","客户\"" + clientSpinner.getText() + "\"欠款已超出其信用额度，是否继续开单？",
					"当前账期不再提醒", "取消", "继续开单", false,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Continuing with account type 1 or 2 needs the server, and a received
							// amount above 0 that does not start with 0.00. Then it shows the
							// payment popup when no choice is remembered, or calls querySOBState.
							// On failure isModified is cleared.
							if(accountType.equals("1")||accountType.equals("2")) {
								if(JoyinWiseApplication.isServer_can_connection()){
									if(StringUtil.strToDouble(amountEdit.getText())>0){
										if(!amountEdit.getText().startsWith("0.00")) {
											if(!payPreferences.getBoolean("HasPayRecore", false)){
												showPaymentPopup();

											}else{
												querySOBState();
											}
										}else{
											alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
											isModified= false;
											return;
										}
									}else{
										AndroidUtil.showToastMessage(BaseActivity.baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
										isModified= false;
										return;
									}
								}else{
									alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
									isModified= false;
									return;
								}
							}else{
								querySOBState();
							}
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							isCreditLimitRemember = !isCreditLimitRemember;
						}
					}
			);
			Dialog shownDialog = dialog;
			if (!(shownDialog instanceof Dialog)) {
				shownDialog.show();
			} else {
				VdsAgent.showDialog(shownDialog);
			}
		}else if(owedMoney>0&&hasOverdue&& UserLoginInfo.getInstances().getIsOpenAccountPeriod() && StringUtil.isStringNotEmpty(accountPeriodDate)&& BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate+"_HasOverdue",false)==false){
			dialog = initDialogLocation("友情提醒","客户\"" + clientSpinner.getText() + "\"往期欠款逾期未还，是否继续开单？？",
					"当前账期不再提醒", "取消", "继续开单", false,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							if(accountType.equals("1")||accountType.equals("2")) {
								if(JoyinWiseApplication.isServer_can_connection()){
									if(StringUtil.strToDouble(amountEdit.getText())>0){
										if(!amountEdit.getText().startsWith("0.00")) {
											if(!payPreferences.getBoolean("HasPayRecore", false)){
												showPaymentPopup();
											}else{
												querySOBState();
											}
										}else{
											alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
											isModified= false;
											return;
										}
									}else{
										AndroidUtil.showToastMessage(BaseActivity.baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
										isModified= false;
										return;
									}
								}else{
									alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
									isModified= false;
									return;
								}
							}else{
								querySOBState();
							}
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							isOverdueRemember = !isOverdueRemember;
						}
					}
			);
			Dialog shownDialog = dialog;
			if (!(shownDialog instanceof Dialog)) {
				shownDialog.show();
			} else {
				VdsAgent.showDialog(shownDialog);
			}
		}else{
			// With no warning, the same payment checks run. querySOBState's reply then does the
			// save.
			if(accountType.equals("1")||accountType.equals("2")){
				if(JoyinWiseApplication.isServer_can_connection()){
					if(StringUtil.strToDouble(amountEdit.getText())>0){
						// An amount like 0.004 is positive but starts with 0.00, so it would be
						// 0.00 once cut to two places.
						if(!amountEdit.getText().startsWith("0.00")) {
							if(!payPreferences.getBoolean("HasPayRecore", false)){
								showPaymentPopup();
							}else{
								querySOBState();
							}
						}else{
							alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
							isModified= false;
						}
					}else{
						AndroidUtil.showToastMessage(BaseActivity.baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
						isModified= false;
					}

				}else{
					alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
					isModified= false;
				}
			}else{
				querySOBState();
			}
		}


	}



	
	//业务对象
	private String warehouseName;
	private String billNo;
	private String billNoTip;
	private boolean isPaying;

	public void getSOBState(BusinessData data) throws JSONException{
		// Handles the SOB-state reply. With isModified and canChangeStore(this,true), it gathers
		// every field and calls saveSale once. Without isModified: state 0 sets up the form only
		// if canChangeStore() is false, states 2 and 3 exit after an alert, and any other state
		// sets up the form.
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if(isModified)
		{
			if(canChangeStore(this,true)){
				String BillNo = (((FormEditText)findViewById(R.id.BillNo))).getText().toString();
				String Client = clientSpinner.getText();
				String SaleDate = ((DropDownView)findViewById(R.id.saleDate)).getText();
				String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
				String DiscountRate = getDiscountRate();
				String DiscountAmt = getDiscountAmt();
				String DiscountMoney = getDiscountMoney ();
				String discMony = amountEdit.getText();//优惠后金额
				String Remark = ((FormRemarkEditText)findViewById(R.id.saleRemark)).getText().toString();
				String SaleUser = saleUserView.getSelectValue();
				String ShouldPayAmt=((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText();
				final String AcId=accountView.getSelectValue();
				final String OtherAmt=otherAmtText.getText();
				String feeAmtTextStr=((FormEditText)findViewById(R.id.fet_fraction_amt)).getText();
				String rateAmtStr = "0";
				// The tax amount is sent only when sale tax is on; otherwise it is "0".
				if (isOpenSaleTaxRate==1) {
					rateAmtStr=((FormEditText)findViewById(R.id.rateAmt)).getText();
				}
				String BillDate ="";
				String DeliveryAddress="";
				String LinkMan="";
				String LinkTel="";
				String LogisticsCompany="";
				String deductDeposit = "";

				// An empty rate from getDiscountRate (empty amount field) goes out as 100.
				if(DiscountRate.equals(""))
					DiscountRate = "100";

				if(StringUtil.isStringNotEmpty(saleOrderId) && deductDepositAmt > 0)
					deductDeposit = ((FormEditText)findViewById(R.id.fet_deductDeposit)).getText();

				if (isSendEnabled) {
					BillDate = ((DropDownView)(findViewById(R.id.send_date))).getText();
					// A sync-to-client value of "0" is sent as empty.
					String syncToClientInfo =  ((DropDownView)(findViewById(R.id.sync_to_client_info))).getSelectValue();
					if ("0".equals(syncToClientInfo)){
						syncToClientInfo = "";
					}
					LogisticsCompany = syncToClientInfo;
					LinkMan = ((FormEditText)(findViewById(R.id.link_man))).getText();
					LinkTel = ((FormEditText)(findViewById(R.id.link_tel))).getText();
					DeliveryAddress = ((FormRemarkEditText)(findViewById(R.id.send_address))).getText();
				}

				int IsBill = 0;

				// IsBill 1 marks a bill that comes from a sale copy or an order.
				if(StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(saleOrderId))
					IsBill = 1;
				
				if(!this.isSubmitting) {
					this.isSubmitting = true;
					// Line prices are converted for per-line discount just before saving. A failed
					// save reply puts them back through restoreDiscountPrices.
					applyDiscountPrices();
					saleBusiness.saveSale(saleOrderId,rateAmtStr, branchId,isOpenSaleTaxRate+"",BillNo, Client,warehouseId,IsOpenIO+"",
							SaleDate, SaleAmt, DiscountRate,DiscountMoney,discMony, Remark, SaleUser, isRetail, isDiscountRate, DiscountAmt,OtherAmt,AcId,ShouldPayAmt,
							listData, BillDate, LogisticsCompany, LinkMan, LinkTel, DeliveryAddress,IsBill,accountType,deductDeposit,"0",feeAmtTextStr);
				} else {
					AndroidUtil.showToastMessage(this,getResources().getString(R.string.same_submit_tip),Toast.LENGTH_LONG);
				}
			}

		}else{
			// State 0 sets up the form only when canChangeStore() is false.
			if(state == (0)) {
				if(!canChangeStore()){
					initViews();
				}
			}
			else if(state == 2){
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
						timer.cancel();
					}
				});
			}
			else if(3 == state){
				// With inventory permission the user may go to the count list to unlock; either
				// choice leaves this screen.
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
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
							timer.cancel();
						}
					});
				}
			}else{
				initViews();
			}
		}
	}
	
	private String getDiscountRate(){
		// Returns the discount as a percentage. Amount mode converts (saleAmt − amount)/saleAmt ×
		// 100, e.g. 200 and 30 give 85. A saleAmt of 0 gives 100; an empty amount gives an empty
		// string.
		String DiscountRate;
		String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
		if(isDiscountRate){
			DiscountRate = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			if(DiscountRate.contains("%"))
			{
				DiscountRate = DiscountRate.replace("%", "");
			}
			if(StringUtil.isStringEmpty(DiscountRate))
				DiscountRate = "100";
		}
		else{
			String discountAmt = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			if(StringUtil.isStringNotEmpty(discountAmt)){
				double saleAmt = StringUtil.strToDouble(SaleAmt),
						disAmt = StringUtil.strToDouble(discountAmt);
				if(saleAmt != 0)
					DiscountRate = StringUtil.doubleToString4(((saleAmt - disAmt)/saleAmt)*100);
				else
					DiscountRate = "100";
			}
			else DiscountRate = "";
		}
		return DiscountRate;
	}
	
	private String getDiscountAmt(){
		// Returns the discount as money. Rate mode uses (1 − rate/100) × saleAmt, e.g. 95 on 200
		// gives 10. An empty result becomes "0".
		String DiscountAmt;
		String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
		if(isDiscountRate){
			String DiscountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(DiscountRate)){
				double saleAmt = StringUtil.strToDouble(SaleAmt);
				DiscountAmt = StringUtil.
						doubleToString4((1-StringUtil.strToDouble(DiscountRate)/100)*saleAmt);
			}
			else DiscountAmt = "";
		}else{
			DiscountAmt = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
		}
		if(StringUtil.isStringEmpty(DiscountAmt))
			DiscountAmt = "0";
		return DiscountAmt;
	}
	
	private String getDiscountMoney(){
		// The amount after discount, based on the pre-tax saleAmt: rate/100 × saleAmt, or saleAmt
		// − amount. An empty rate returns the SaleAmt text unchanged.
		String DiscountMoney;
		String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
		double saleAmt = StringUtil.strToDouble(SaleAmt);
		if(isDiscountRate){
			String DiscountRate = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			if(StringUtil.isStringNotEmpty(DiscountRate)){
				DiscountMoney = StringUtil.parseMoneyEdit("" + StringUtil.strToDouble(DiscountRate)/100*saleAmt , BaseActivity.MoneyDecimalDigits);
			}
			else DiscountMoney = SaleAmt;
		}
		else{
			String discountAmt = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			DiscountMoney = StringUtil.parseMoneyEdit("" + ((saleAmt - StringUtil.strToDouble(discountAmt))), MoneyDecimalDigits);
		}
		return DiscountMoney;
	}

	@Override
	public void handle(Object businessObj, MessageType reason)
	{
		// Successful replies are dispatched by action name. For failures: a failed save or
		// print-setting reply resets the submit guard; a failed barcode payment shows its message
		// and goes to detail; other messages show in a dialog unless the query runs in the
		// background.
		try
		{
			if(businessObj instanceof BusinessData)
			{
				BusinessData data = (BusinessData)businessObj;
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName()))
					{
						getSOBState(data);
					}else if("SystemConfig.SysConfig".equals(data.getActionName()))
					{
						JSONObject configResult = data.getData();
						// oweState and isAllowNegativeInventory both come from the same
						// ConfigValue.
						oweState = configResult.getJSONObject("Data").getInt("ConfigValue");
						isAllowNegativeInventory = configResult.getJSONObject("Data").getInt("ConfigValue") ==1;
					}else if("SystemConfig.SysConfigValue".equals(data.getActionName()))
					{
						checkSalePriceState = (data.getData().getJSONObject("Data").getInt("ConfigValue"));
						// Also copied into the PDA scan screen's static field so that screen
						// checks prices the same way.
						PdaScanActivity.IsCheckSalePriceForPda = checkSalePriceState;
					}else if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(
							data.getActionName()))
					{
						initClient(data);
					}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(
							data.getActionName()))
					{
						initSaleNo(data);
					}else if("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(
							data.getActionName()))
					{
						int autoFillInfo = data.getData().getJSONObject("Data").getInt("ConfigValue");
						autoFillPaid = (1 == autoFillInfo);
					}else if("ACT_querySystemAllDefault".equals(
							data.getActionName())){
						// Sets the default warehouse, client and account for the branch.
						applyDefaultData(data.getData().getJSONObject("Data"));
					}else if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(data.getActionName()))
					{
						// A buried-point record for module 1012 is saved only when saleId is still
						// empty, that is, not for a copy.
						if(StringUtil.isStringEmpty(saleId)) {
							commonBusiness.saveBuriedPointRecord(1012
									,inPageTime,DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1012));
						}
						JSONObject objResp = data.getData();
						String message = objResp.getString(BusinessData.RP_Message);
						// A disabled-client message also clears the client.
						if (message.equals("当前客户已经停用，请重新维护客户信息")) {
							clientSpinner.setText("","");
						}
						Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show();
						// "Don't remind" choices are stored only after the save has succeeded.
						if(isCreditLimitRemember)
						{
							String value = UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate;
							BusiUtil.setSharedPreferencesValue(baseContext,value,true);
						}

						if(isOverdueRemember)
						{
							String value = UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate + "_HasOverdue";
							BusiUtil.setSharedPreferencesValue(baseContext,value,true);
						}
						// The bill's serial map is cleared once the serials are saved.
						if(allSnMap != null)
							allSnMap.clear();
						// The reply's Data is the new sale id, needed by the payment and follow-up
						// screens.
						saleId = objResp.getString("Data");
						saveRetailFlag();
						SharedPreferences sharedPreferences = getSharedPreferences(
								APPConstants.SharedPreferences_URL, MODE_PRIVATE);
						LogUtil.d("保存时的",branchId);
						// The discount mode is remembered per user and per branch.
						sharedPreferences.edit().putBoolean(discountKeyPrefix + currentUserId+branchId,isDiscountRate).commit();

						// Account types 1 and 2 create a pay order and open the payment screen;
						// other types go through backReload(true).
						if("1".equals(accountType) || "2".equals(accountType)){
							salePayBusiness.newOrder(JoyinWiseApplication.sale_pay_url,
									amountEdit.getText(),saleId,"1",
									"1".equals(accountType)?"alipay":"wxpay");
							startPay();
						}else{
							backReload(true);
						}
						MainWithFragmentsActivity.needQueryLastMoneyRecord = true;
					}else if("ACT_Config_TaxRate_Sale".equals(data.getActionName())) {
						JSONObject objResp = data.getData();
						isOpenSaleTaxRate = objResp.getJSONObject("Data").getInt("ConfigValue");
						// With tax off the default rate becomes 0, so new lines carry no tax.
						if (isOpenSaleTaxRate == 1) {
							defaultSaleTaxRate = objResp.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						} else {
							defaultSaleTaxRate = "0";
						}
					}else if("ACT_Config_Sn".equals(data.getActionName())) {
						JSONObject objResp = data.getData();
						int sysConfigValue = objResp.getJSONObject("Data").getInt("ConfigValue");
						// Only the values 0 and 1 change isOpenSn; anything else keeps the old
						// value.
						if (sysConfigValue == 0) {
							isOpenSn = false;
						} else if (sysConfigValue == 1) {
							isOpenSn = true;
						}
					}else if("ACT_QueryMerchandiseByBarCode".equals(data.getActionName())){
						merchandiseData = data.getData();
						onScanProductResult(merchandiseData);
					}
					else if("ACT_RealTime_IO".equals(data.getActionName())){
						JSONArray jsonArray = data.getData().getJSONArray("Data");
						if(jsonArray.length() > 0) {
							int len = jsonArray.length();
							JSONObject jsonO;
							for (int i = 0; i < len; i++) {
								jsonO = jsonArray.getJSONObject(i);
								// Only the IsOpenIO entry is used. querySOBState runs afterwards
								// and continues the startup.
								if(jsonO.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO =  jsonO.getInt("ConfigValue");
								}
							}
						}
						querySOBState();
					} else if("ACT_getSettingByUserIdAndType".equals(data.getActionName())) {
						handlePrintSetting(data);
					} else if("ACT_SaleOder_isUserHasWarehousePerm".equals(data.getActionName())) {
						handleSaleUserCheck(data);
					}  else if("ACT_getDefaultPrintDeviceByUserId".equals(data.getActionName())) {
						JSONObject objResp = data.getData().getJSONObject("Data");
						if(objResp.getBoolean("HasData")){
							printIp = (objResp.getString("PrintIP"));
						}else{
							printIp = "";
						}
					}else if(SalePayBusiness.ACT_BarCodeSalePay.equals(data.getActionName()))
					{
						JSONObject objResp = data.getData().getJSONObject("Data");
						isPaying = false;
						(findViewById(R.id.rl_wating_page)).setVisibility(View.GONE);
						// A TradeStatus other than 2 is final: -1 means failure, any other value
						// means success, recorded with the trade number and time. A status of 2
						// opens the waiting page at WaitUrl as request 9.
						if(objResp.has("TradeStatus") && 2 != objResp.getInt("TradeStatus")){

							if(-1 != objResp.getInt("TradeStatus")) {
								saleBusiness.updateSalePayState(saleId, objResp.getString("TradeNo"), objResp.getString("TradeTime"));
								AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);

								// The choice is remembered as barcode (2).
								if(paymentPopup != null && paymentPopup.getIsRemember() || paymentPopup == null){
									payPreferences.edit().putBoolean("HasPayRecore",true).commit();
									payPreferences.edit().putInt("PayRecordType",2).commit();
								}

							}else {
								AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
							}

							backReload(true);
						}else {
							String waitUrl = objResp.getString("WaitUrl");

							Intent intent = new Intent();
							intent.setAction(WiseActions.SalePayCode_Action);
							intent.putExtra("WaitUrl",waitUrl);

							startActivityForResult(intent,9);

						}
					}else if(CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(data.getActionName())){
						JSONObject objResp = data.getData().getJSONObject("Data");
						if(objResp.has("ReceiveAmt"))
						{
							// Each field is updated only when present, so values from an earlier
							// client can remain.
							historyDebt = objResp.getString("ReceiveAmt");
						}
						//是否查询到帐期接口的数据
						isAccountPeriodQueried = true;
						if(objResp.has("AccountPeriodDate"))
						{
							accountPeriodDate = objResp.getString("AccountPeriodDate");
						}
						if(objResp.has("HasOverdue"))
						{
							hasOverdue = objResp.getBoolean("HasOverdue");
						}

						if(objResp.has("CreditLimit"))
							creditLimit = objResp.getString("CreditLimit");

						if(objResp.has("LastAccountPeriodAmt"))
							lastAccountPeriodAmt = objResp.getString("LastAccountPeriodAmt");
						TextView debtTv = (TextView)findViewById(R.id.debt_history);

						// With a valid received amount the label shows payable − received −
						// deduction + history; otherwise it shows history alone.
						if(StringUtil.isInputNumberAllowNegative(amountEdit.getText()))
						{
							double totalDebt = StringUtil.strToDouble(shouldPayEdit.getText());
							double deductDepositAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
							debtTv.setText(StringUtil.parseMoneyView("" + (totalDebt - StringUtil.strToDouble(amountEdit.getText()) - deductDepositAmt
									+ StringUtil.strToDouble(historyDebt)), MoneyDecimalDigits));
						}
						else
							debtTv.setText(StringUtil.parseMoneyView("" + (historyDebt), MoneyDecimalDigits));
						// Focus is dropped so the focus listener does not run the query again.
						isClientChanged = false;
						clientAutoComplete.clearFocus();
						amountEdit.requestLayout();

					}
					else if("ACT_queryProductStockByWarehouseId".equals(data.getActionName()))
					{
						// Stock per product id replaces CurStoreCount on plain rows and on the
						// parts inside package rows.
						Map<String,String> storeCounts =	buildStoreCountMap(data.getData().getJSONArray(BusinessData.PARAM_DATA));
						for(Map m:listData){
							if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(m,"PTId"))){
								JSONArray packageDetail = (JSONArray) m.get("PackageDetail");
								for(int j=0;j<packageDetail.length();j++ ){
									JSONObject obj = packageDetail.getJSONObject(j);
									String pId = BusiUtil.getValue(obj,"ProductId");
									if(storeCounts.containsKey(pId)){
										obj.put("CurStoreCount",storeCounts.get(pId));
									}
								}
							}else {
								String pId = BusiUtil.getValueFromMap(m,"ProductId");
								if(storeCounts.containsKey(pId)){
									m.put("CurStoreCount",storeCounts.get(pId));
								}
							}
						}
					}
				}else
				{
					// A failed save or print-setting reply allows submitting again. After a failed
					// save the discounted prices are put back.
					if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(data.getActionName())||
					"ACT_getSettingByUserIdAndType".equals(data.getActionName()))
					{
						this.isSubmitting = false;
						if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(data.getActionName()))
							restoreDiscountPrices();
					} else if(SalePayBusiness.ACT_BarCodeSalePay.equals(data.getActionName()))
					{
						isPaying = false;
						(findViewById(R.id.rl_wating_page)).setVisibility(View.GONE);
						alert(data.getData().getString(BusinessData.RP_Message), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								backReload(false);
							}
						});
						return;
					}
					// Errors from the client-list, overdue, stock and buried-point queries are not
					// shown.
					if(!SaleAndStorageBusiness.ACT_QueryCustomerList.equals(
							data.getActionName())
							&& !CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(
							data.getActionName())
							&& !"ACT_queryProductStockByWarehouseId".equals(data.getActionName()
					)&& !CommonBusiness.ACT_SaveBuriedPointRecord.equals(data.getActionName())
							)
					{
						sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	


    private Map<String, String> buildStoreCountMap(JSONArray array) throws JSONException {
        // Maps ProductId to CurStoreCount text; a later entry with the same id wins.
        Map<String, String> curStoreCountMap = new HashMap<String, String>();
        for(int i = 0; i < array.length(); i++){
			 JSONObject obj = array.getJSONObject(i);
			 curStoreCountMap.put(obj.getString("ProductId"), BusiUtil.getValue(obj, "CurStoreCount"));
		}
        return curStoreCountMap;
    }

	private void startPay(){
		// With a remembered choice, PayRecordType 1 opens the QR screen and any other value the
		// barcode screen. Without one, isBarCodePay decides. Both use request 9.
		if(payPreferences.getBoolean("HasPayRecore", false))
			if (1 == payPreferences.getInt("PayRecordType", 1)) {
				Intent intent = new Intent();
				intent.setAction(WiseActions.SalePayCode_Action);
				intent.putExtra("SaleId", saleId);
				intent.putExtra("AccountType", accountType);
		        intent.putExtra("BusinessType", "1");
		        intent.putExtra("Amount", amountEdit.getText());
				startActivityForResult(intent, 9);		
			}else {
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent,9);
			}
		else {
			if(isBarCodePay){			
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent,9);
			} else {
		        Intent intent = new Intent();
		        intent.setAction(WiseActions.SalePayCode_Action);
		        intent.putExtra("SaleId", saleId);
		        intent.putExtra("AccountType", accountType);
		        intent.putExtra("BusinessType", "1");
		        intent.putExtra("Amount", amountEdit.getText());
		        startActivityForResult(intent,9);
			}
		}
	}

    private void handleSaleUserCheck(BusinessData data) throws JSONException {
        // A false Data means the handler has no rights on the warehouse, so the handler is
        // cleared.
        if (!data.getData().getBoolean("Data")) {		        	
        	saleUserId = "";
        	saleUserView.setText("","");
        }
    }

    private void saveRetailFlag() {
		// The key is saleTypeKeyPrefix + currentUserId, so the wholesale/retail choice is remembered per
		// user and per mode.
		getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit().putBoolean(saleTypeKeyPrefix + currentUserId, isRetail).commit();
	}

	/**
	 * 是否员工
	 */


	public void initFormData() throws JSONException {
		// Copy mode: each source line becomes a row unless it is disabled (ProductState 0, plain
		// or package) or deleted. Keys are copied with numbers normalised, SNList is dropped so
		// serials are picked again, and LowerPrice is renamed LowSalePrice.
		JSONArray proArrays = saleJson.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		String oldTaxRateStr = "";
		if(saleJson.has("IsOpenTaxRate")) {
			oldTaxRateStr = saleJson.getString("IsOpenTaxRate");
		}
		for (int i = 0; i < proArrays.length(); i++) {
			JSONObject jo = proArrays.getJSONObject(i);
			int  ProductState=jo.getInt("ProductState");	
			if (ProductState==0) {
				if(StringUtil.isStringEmpty(jo.getString("PTId"))){
					hasDisabledProduct = true;//停用普通商品
				} else {
					hasDisabledCombo = true;//停用组合商品
				}
			} else {

				if (jo.has("ProductIsDel") && 1 == jo.getInt("ProductIsDel")) {//已删除商品
					hasDeletedProduct = true;
				}else{

					// Each row is a fresh map, so editing it does not change saleJson.
					Map<String, Object> map = new HashMap<String, Object>();

					for (Iterator iterator = jo.keys(); iterator
							.hasNext();) {
						String key = (String) iterator.next();
						if (key.equals(MerchandisePackageSelectListAdapter.PARAM_PackageDetail)) {
							JSONArray packageDetails = new JSONArray(BusiUtil.getValue(jo,MerchandisePackageSelectListAdapter.PARAM_PackageDetail));
							JSONArray packageDetail = new JSONArray();
							if (packageDetails != null) {
								for (int i2 = 0; i2 < packageDetails.length(); i2++) {
									packageDetail.put(packageDetails.getJSONObject(i2));
								}
							}
							map.put(key, packageDetail);
						} else if(key.equals("SNList")){
							// 序列号列表不放入商品数据
						} else if(key.equals("LowerPrice")){
							map.put("LowSalePrice", StringUtil.objectToDoubleString(jo.get(key)));	
						} else {
							map.put(key, StringUtil.objectToDoubleString(jo.get(key)));
						}
						
					}

					//系统参数，填充税率，税额
					if ("1".equals(oldTaxRateStr) && 0 == isOpenSaleTaxRate){
						// The source bill had tax but the system now does not: rate and tax become
						// 0 and the after-tax amount equals the amount.
						map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
					} else if ("0".equals(oldTaxRateStr) && 1 == isOpenSaleTaxRate){
						// The source bill had no tax but the system now does: the current rate
						// applies, e.g. 100 at 13 gives tax 13 and after-tax 113.
						Double taxRateDou = StringUtil.strToDouble(taxRateStr);
						Double saleAmtDou = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
						map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, ""+saleAmtDou*taxRateDou/100.0);
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ""+(saleAmtDou*taxRateDou/100.0+saleAmtDou));
					}

					// DiscountRate, if present, is reset from SalePrice/RefPrice.
					calcDiscountRate(map);
					listData.add(map);
				}
			}
		}
		warehouseId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_WarehouseId);
		clientSpinner.setWarehouseId(warehouseId);
		branchId = getJsonString(saleJson,"BranchId");
		String branchName = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_BranchName);
		warehouseName = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_WarehouseName);
		warehouseView.setText(warehouseId,BusiUtil.getNowVersionStr(branchName,warehouseName));

		// Multi-warehouse bills keep the warehouse row active.
		if(BusiUtil.getValue(saleJson,"IsMultiWarehouse",0) == 1) {
			warehouseView.setState(true,true);
		}

		String clientIsStop = saleJson.getString("ClientIsStop");
		String clientId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_ClientId);
        // A disabled client is cleared with a notice; otherwise the client is set and the overdue
        // query starts.
        if(clientIsStop.equals("1")){
        	clientSpinner.setText("","");
        	AndroidUtil.showToastMessage(baseContext, "当前客户已经停用，请重新维护客户信息", Toast.LENGTH_SHORT);
        }else {
        	clientSpinner.setText(clientId,getJsonString(saleJson, SaleModifyDataAdapter.PARAM_ClientName));
			commonBusiness.queryIsOverdueByClientName(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_ClientName));
        }
        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);
        int billType = 0;
        if(saleJson.has(SaleModifyDataAdapter.PARAM_BillType)){
        	billType = saleJson.getInt(SaleModifyDataAdapter.PARAM_BillType);
        }
        ((TextView)findViewById(R.id.sale_type_str)).setText(1 == billType ? "批发" : "零售");

        // Only BillType 1 is wholesale.
        if (1 != billType) {
			isRetail=true;
		} else {
			isRetail=false;
		}
        //saleAmt 销售总额、rateAmt 税额
        ((FormEditText)findViewById(R.id.saleAmt)).setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleAmt));
        if(1 == isOpenSaleTaxRate){
            ((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
            ((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_TaxAmt));
        } else {
            ((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
        }

        otherAmtText.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_OtherAmt));
        accountType = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountType);
        // Mobile accounts on product type 2 with payEndState 3 fall back to account type 0 with a
        // notice. Otherwise the account is restored only if AccountIsStop is "0".
        if(("1".equals(accountType) || "2".equals(accountType)) && BusiUtil.getProductType() == 2 && 3 == payEndState){
			alert("您的移动支付功能已经到期，不能继续使用。请选择其它结算方式进行结算。");
			accountType = "0";
        }else {
        	if("0".equals(getJsonString(saleJson, "AccountIsStop"))){
        		accountId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountId);
        		accountType = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountType);
        		accountView.setText(accountId,getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountName));
        	}
        }
        LogUtil.d("123654987", LoginActivity.LastBalanceDate);
        LogUtil.d("12365498711111", getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleDate));
		// A sale date at or before LoginActivity.LastBalanceDate, compared as strings, is cleared
		// so the user must pick a newer one.
		if(LoginActivity.LastBalanceDate.compareTo(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleDate)) >= 0){
			((DropDownView)findViewById(R.id.saleDate)).setText("");
		}else{
			((DropDownView)findViewById(R.id.saleDate)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleDate));
		}


		String saleUserDel = getJsonString(saleJson,"SaleUserDel");
		String saleUserState = getJsonString(saleJson,"SaleUserState");
		// The handler is kept only if not deleted or locked and, on product type 1, only if from
		// the same branch. An employee handler's warehouse permission is checked again.
		if(!"1".equals(saleUserDel) && !"1".equals(saleUserState)){
			if(1 != BusiUtil.getProductType() || (1 == BusiUtil.getProductType() && 
					BusiUtil.getValue(saleJson, "SaleUserBranchId").equals(branchId))) {
				saleUserId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleUser);
				String saleUserName = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleUserName);
				if(2 != BusiUtil.getProductType()){
					String saleUserType = getJsonString(saleJson,"SaleUserType");
					if(StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)){
						saleUserName = saleUserName + "（员工）";
						isEmployee = true;
						SaleOrderBusiness business = new SaleOrderBusiness(this);
        				business.isUserHasWarehousePerm(saleUserId, warehouseId);
					}else if("1".equals(saleUserType)){
						saleUserName = saleUserName + "（导购员）";
						isEmployee = false;
					}
				}
				((DropDownView)findViewById(R.id.saleUser)).setText(saleUserId,saleUserName);
			}else{
				((DropDownView)findViewById(R.id.saleUser)).setText("");
			}
		}else{
			if(saleUserDel.equals("1")){
				saleUserId = "";
				saleUserView.setText("","");//已停用经手人
				AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
			}else if(saleUserState.equals("1")){
				saleUserId = "";
				saleUserView.setText("","");//已锁定经手人
				AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
			}
        }

		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleRemark));

        refreshProductView();
        FormEditText discountEdit = (FormEditText) findViewById(R.id.discountRate);
        ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
        int discountType = saleJson.has(SaleModifyDataAdapter.PARAM_DiscountType) ? saleJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType) : 0;
        // Discount type 0 is rate mode; any other value is amount mode.
        if(discountType == 0){
        	isDiscountRate = true;
        }else {
        	isDiscountRate = false;
        }
        if(isDiscountRate){
        	discountEdit.setLabel("折扣率");
        	discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
        	discountEdit.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DiscountRate));
        }else {
        	discountEdit.setLabel("折扣额");
        	discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
        	discountEdit.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DisAmt));
        }

		String sendDate = BusiUtil.getValue(saleJson, "ReceDate");
		String linkMan = BusiUtil.getValue(saleJson, "ClientLink");
		String linkTel = BusiUtil.getValue(saleJson, "ClientTel");
		String address = BusiUtil.getValue(saleJson, "ReceAddress");
		ImageView send_img = (ImageView) findViewById(R.id.send_image);
		DropDownView send_date = (DropDownView) findViewById(R.id.send_date);
		FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
		FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
		FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);
		// With no delivery data, delivery is off but prefilled with the client's old contact and
		// today's date.
		if (StringUtil.isStringEmpty(sendDate)&&StringUtil.isStringEmpty(linkMan)&&StringUtil.isStringEmpty(linkTel)&&StringUtil.isStringEmpty(address)) {
			isSendEnabled = false;
			send_img.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			String oldClientLink = BusiUtil.getValue(saleJson, "OldClientLink");
			String oldClientTel = BusiUtil.getValue(saleJson, "OldClientTel");
			String oldClientAddress = BusiUtil.getValue(saleJson, "OldClientAddress");
			send_date.setText(CommonUtil.getNowDateStr());
			link_man.setText(oldClientLink);
			link_tel.setText(oldClientTel);
			send_address.setText(oldClientAddress);
		}else {
			isSendEnabled = true;
			send_img.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			send_date.setText(sendDate);
			link_man.setText(linkMan);
			link_tel.setText(linkTel);
			send_address.setText(address);
		}
	}

	/**
	 * 按售价与参考价重新计算折扣率（百分比，保留两位小数）
	 */
	private void calcDiscountRate(Map<String, Object> map) {
		// DiscountRate = SalePrice / RefPrice × 100 to two places, e.g. 8 over 10 gives 80.00. Any
		// error leaves the map unchanged.
		try {
			if (map.containsKey("DiscountRate")) {
				map.put("DiscountRate",
						DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(map.get("SalePrice").toString(),
								map.get("RefPrice").toString()), 100.0), 2));
			}
		} catch (Exception e) {}
	}

	private String saleModelStr;



    
    
    
    private boolean hasDeletedProduct;
    


	private double orderDiscountAmt;
	private double orderSaleAmt;
	private List<Double> originalCounts;

    /**
     * Order mode: only details whose NoReturnCount is above 0 become rows, with their count set to
     * that remaining amount. The order's discount is spread over lines by each line's share of the
     * order amount.
     */
    public void initOrderFormData() throws JSONException{
		double lineDisAmt = 0;
		Set<String> productSet = new HashSet<String>();
		extraJson = new JSONObject();
		saleItemCount = 0;
		originalCounts = new ArrayList<Double>();

		String IsOpenTaxRate = "";

		if(saleJson.has("IsOpenTaxRate"))
			IsOpenTaxRate = saleJson.getString("IsOpenTaxRate");

		// DiscountType must be present here because getInt throws JSONException when it is
		// missing. If the type is not 1, orderDiscountAmt and orderSaleAmt keep their earlier
		// values, which are 0 on a fresh activity, so every line gets zero discount.
		if (saleJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType) == 1) {
			orderSaleAmt = BusiUtil.getValue(saleJson,"SaleAmt",0.0);
			orderDiscountAmt = StringUtil.strToDouble(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_DisAmt));
		}

		JSONArray saleDetails = saleJson.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);


		for (int i = 0; i < saleDetails.length(); i++) {
			JSONObject detail = saleDetails.getJSONObject(i);

			// saleItemCount and originalCounts keep the order's counts for the recalculation
			// checks.
			saleItemCount += Double.parseDouble(detail.getString("SaleCount"));

			originalCounts.add(Double.parseDouble(detail.getString("SaleCount")));
			// Every product id, including package parts, goes into the stock-query list.
			if(StringUtil.isStringNotEmpty(BusiUtil.getValue(detail, "PTId"))){
				JSONArray packageDetails = detail.getJSONArray("PackageDetail");
				for(int x=0;x<packageDetails.length();x++){
					JSONObject packageItem = packageDetails.getJSONObject(x);
					productSet.add(packageItem.getString("ProductId"));
				}
			}else{
				productSet.add(detail.getString("ProductId"));
			}

			double noreturnNum = StringUtil.strToDouble(detail.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
			if(noreturnNum > 0){ // 添加可退货的商品
				// 存在停用商品
				if(detail.getInt("ProductState") == 0){
					hasDisabledProduct = true;
				}else if(detail.has("ProductIsDel") && 1 == detail.getInt("ProductIsDel")){
					hasDeletedProduct = true;
				}else{
					Map<String, Object> map = new HashMap<String, Object>();
					// 复制明细字段，部分key值替换
					Iterator<String> it = detail.keys();
					while (it.hasNext()){
						String key = it.next();
						if(key.equals("Id"))
							map.put("OrderDetailId",detail.get(key));
						else if(key.equals("LowerPrice"))
							map.put("LowSalePrice",detail.get(key));
						else
							map.put(key,detail.get(key));
					}

					// Amounts for the remaining quantity: e.g. 4 left at 25 gives 100, and at rate
					// 13 the tax is 13 and after-tax 113.
					double returnableAmt = StringUtil.mul(noreturnNum, StringUtil.strToDouble(BusiUtil.getValueFromMap(map,"SalePrice")));
					double taxRate = StringUtil.strToDouble(BusiUtil.getValue(detail, SaleModifyDataAdapter.PARAM_TaxRate).toString());
					double afterTaxAmt = StringUtil.add(returnableAmt,StringUtil.mul(returnableAmt,StringUtil.div(taxRate,100.0))) ;
					double taxAmt = StringUtil.mul(returnableAmt,StringUtil.div(taxRate,100.0)) ;

					map.put(SaleModifyDataAdapter.PARAM_SaleCount, noreturnNum+"");
					map.put(SaleModifyDataAdapter.PARAM_SaleAmt, returnableAmt+"");
					map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, afterTaxAmt+"");
					map.put(SaleModifyDataAdapter.PARAM_TaxAmt, taxAmt+"");

					if ("1".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 0) {// 单据开启税率而系统未开启税率功能：税率设置为0
						map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt,map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
					} else if ("0".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 1){// 单据未开启税率而系统开启了税率功能：设置为当前系统默认税率
						Double systemTaxRate = StringUtil.strToDouble(taxRateStr);
						Double rowSaleAmt = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());

						map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, (rowSaleAmt * StringUtil.div(systemTaxRate,100.0))+"");
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, (rowSaleAmt * systemTaxRate/100.0 + rowSaleAmt)+"");
					}
					double count = BusiUtil.getValue(detail,SaleModifyDataAdapter.PARAM_SaleCount,0);
					map.put("OriginalCount",count);
					map.put("OriginalNoReturnCount", noreturnNum);

					double originalLineAmt = BusiUtil.getValue(detail,SaleModifyDataAdapter.PARAM_SaleAmt,(double)0);
					// Line share = line amount / order amount × order discount; the per-unit share
					// divides it by the original count. E.g. a line of 300 in an order of 1000
					// with discount 50 gets 15, which is 5 each at count 3.
					if(orderDiscountAmt == 0 || originalLineAmt == 0){
						map.put("DisAmt",(double)0);
						map.put("SingleDisAmt",(double)0);
					}else{
						double percent = StringUtil.div(originalLineAmt,orderSaleAmt);
						lineDisAmt = StringUtil.mul(percent, orderDiscountAmt);
						map.put("DisAmt",lineDisAmt);
						map.put("SingleDisAmt",StringUtil.div(lineDisAmt,count));
					}
					listData.add(map);
				}
			}
		}
		// 单据中全部商品的集合
		JSONArray array = new JSONArray();
		// One entry per distinct product id; the set removes duplicates.
		for(String pid : productSet){
			JSONObject productEntry = new JSONObject();
			productEntry.put("ProductId",pid);
			array.put(productEntry);
		}
		extraJson.put("OrderProductList", array);
		
		// Defaults for the order's branch are requested, and the reply sets the warehouse and
		// account.
		branchId = getJsonString(saleJson, "BranchId");
		branchName = getJsonString(saleJson, "BranchName");
		if(StringUtil.isStringNotEmpty(branchId)){
			saleBusiness.querySystemAllDefault(branchId);
		}
		String clientId = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_ClientId);
		clientSpinner.setText(clientId,getJsonString(saleJson,SaleModifyDataAdapter.PARAM_ClientName)); // 设置该值
		// 查询客户是否逾期
		commonBusiness.queryIsOverdueByClientName(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_ClientName));
		clientAutoComplete.setFocusable(true);
		clientAutoComplete.setFocusableInTouchMode(true);
		
		int billType = 0;

		if (saleJson.has(SaleModifyDataAdapter.PARAM_BillType)) {
			billType = saleJson.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}

		ImageView sale_type_img=(ImageView)findViewById(R.id.sale_type_img);
		// A missing BillType counts as 0. Only BillType 1 clears isRetail and shows "批发".
		if(1 != billType){
			isRetail=true;
			sale_type_img.setImageResource(R.drawable.icon_sale_type_sale);
		}
		else{
			isRetail=false;
			sale_type_img.setImageResource(R.drawable.icon_sale_type_pf);
		}
		TextView sale_type = (TextView) findViewById(R.id.sale_type_str);
		sale_type.setText( 1 == billType ? "批发":"零售");
		
		if(billType != 1){
			isRetail = true;
		}else{
			isRetail = false;
		}
		
		((FormEditText)findViewById(R.id.saleAmt)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleAmt));

		if(1 == isOpenSaleTaxRate){
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_TaxAmt));
		}else{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		
		otherAmtText.setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_OtherAmt));
		((DropDownView)findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
		
		// 经手人
		String SaleUserDel = getJsonString(saleJson, "SaleUserDel");
		String SaleUserState = getJsonString(saleJson, "SaleUserState");
		if("0".equals(SaleUserDel) && SaleUserState.equals("0")){
			if(1 != BusiUtil.getProductType() || (1 == BusiUtil.getProductType() && BusiUtil.getValue(saleJson, "SaleUserBranchId").equals(branchId))){
				saleUserId = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleUser);
				String saleUserName = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleUserName);
				// 修改的时候，仍然需要区分员工还是导购员
				if(BusiUtil.getProductType() != 2){
					String SaleUserType = getJsonString(saleJson, "SaleUserType");
					// 0 或为空为员工，1 为导购员
					if(StringUtil.isStringEmpty(SaleUserType) || "0".equals(SaleUserType)){
						saleUserName += "（员工）";
						isEmployee = true;
					}else if("1".equals(SaleUserType)){ // 为导购员
						saleUserName += "（导购员）";
						isEmployee = false;
					}
				}
				
				saleUserView.setText(saleUserId, saleUserName);
			}else{
				saleUserView.setText("","");
			}
		}else if(SaleUserDel.equals("1")){
			saleUserId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
		}else if(SaleUserState.equals("1")){
			saleUserId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
		}
		
		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleRemark));
		
		refreshProductView();
		
		FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
		ImageView discountImageType = (ImageView)findViewById(R.id.discount_type_img);

		int discountType = 0;
		if (saleJson.has(SaleModifyDataAdapter.PARAM_DiscountType)) {
			discountType = saleJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		}

		if(0 == discountType)
			isDiscountRate = true;
		else
			isDiscountRate = false;
		
		if(isDiscountRate){
			discountRate.setLabel("折扣率");
			discountImageType.setImageResource(R.drawable.icon_discount_rate);
			discountRate.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else{
			discountRate.setLabel("折扣额");
			discountImageType.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DisAmt));
		}
		// 送货信息
		String ReceDate = BusiUtil.getValue(saleJson, "ReceDate");
		String ClientLink = BusiUtil.getValue(saleJson, "ClientLink");
		String ClientTel = BusiUtil.getValue(saleJson, "ClientTel");
		String ReceAddress = BusiUtil.getValue(saleJson, "ReceAddress");
		
		
		DropDownView send_date = (DropDownView)findViewById(R.id.send_date);
		FormEditText link_man = (FormEditText)findViewById(R.id.link_man);
		FormEditText link_tel = (FormEditText)findViewById(R.id.link_tel);
		FormRemarkEditText send_address = (FormRemarkEditText)findViewById(R.id.send_address);
		ImageView send_image = (ImageView)findViewById(R.id.send_image);
		
		if(StringUtil.isStringEmpty(ReceDate) && StringUtil.isStringEmpty(ClientLink)
				&& StringUtil.isStringEmpty(ClientTel) && StringUtil.isStringEmpty(ReceAddress)){
			isSendEnabled = false;
			send_image.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			// 只需要设置客户写的几个字段
			String OldClientLink = BusiUtil.getValue(saleJson, "OldClientLink"); // 客户联系人修改前
			String OldClientTel = BusiUtil.getValue(saleJson, "OldClientTel"); // 客户电话修改前
			String OldClientAddress = BusiUtil.getValue(saleJson, "OldClientAddress");
			send_date.setText(CommonUtil.getNowDateStr());
			link_man.setText(OldClientLink);
			link_tel.setText(OldClientTel);
			send_address.setText(OldClientAddress);
		}else{
			isSendEnabled = true;
			send_image.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			send_date.setText(ReceDate);
			link_man.setText(ClientLink);
			link_tel.setText(ClientTel);
			send_address.setText(ReceAddress);
		}
		
		// In order mode the client is fixed and the bill number is shown read-only.
		clientSpinner.setState(false,false);
		if(BusiUtil.getValue(saleJson, "IsMultiWarehouse", 0) == 1){
			warehouseView.setState(true, true);
		}else{
			warehouseView.setState(true,false);
		}
		
		findViewById(R.id.show_base_data).setVisibility(View.GONE);

		clientSpinner.showLine(true);
		billNoText.setState(false,false);
		
		billNoText.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.VISIBLE);
		
		TextView sale_type_str = (TextView) findViewById(R.id.sale_type_str);
		findViewById(R.id.sale_type_str_ll).setVisibility(View.GONE);
		sale_type_str.setVisibility(View.GONE);
		TextView sale_type_text = (TextView)findViewById(R.id.sale_type);
		sale_type_str.setTextColor(getResources().getColor(R.color.detail_content));
		sale_type_text.setTextColor(getResources().getColor(R.color.detail_label));
		
		findViewById(R.id.sale_type_line).setVisibility(View.GONE);
		findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
		warehouseView.setFirstLineVisiable(true);

        // The label follows isRetail, matching the text set from billType earlier.
        if(isRetail) {
            sale_type_str.setText("零售");
        } else {
            sale_type_str.setText("批发");
        }
	}


	//选择客户

	
	
	private String clientBranchId;
	
	
	private static final int ResultCode_Select_Sn = 21;
	
	
	
	
	
	
	/**
	 * Applies the defaults reply: the first default warehouse when none is chosen, then (outside
	 * order mode) the client from the intent or the first default client, then the first default
	 * account, whose branch becomes branchId and selects the remembered discount mode.
	 */
	private void applyDefaultData(JSONObject jsonData)
	{
		try{
			// With no branch yet, the user's own branch is used.
			if(StringUtil.isStringEmpty(branchId))
			{
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
					
			}
			
			if(jsonData.has("DefaulstWarehouseList"))
			{
				JSONArray warehouseList = jsonData.getJSONArray("DefaulstWarehouseList");
				// A warehouse is filled only when none is chosen, so a warehouse the user picked
				// survives a reload.
				if(warehouseList.length() > 0 && StringUtil.isStringEmpty(warehouseId))
				{
					JSONObject warehouse = warehouseList.getJSONObject(0);
					warehouseId = BusiUtil.getValue(warehouse,"WarehouseId");
					warehouseName = BusiUtil.getValue(warehouse,"WarehouseName");
					
					branchName = BusiUtil.getValue(warehouse,"BranchName");
					branchId = BusiUtil.getValue(warehouse,"BranchId");
					
					warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(branchName,warehouseName));
					
					clientSpinner.setWarehouseId(warehouseId);
					saleUserId = saleUserView.getSelectValue();
					// In order mode the handler permission and the order's stock are checked again
					// for this warehouse.
					if(StringUtil.isStringNotEmpty(saleOrderId))
					{
						if(StringUtil.isStringNotEmpty(saleUserId)){
							SaleOrderBusiness business = new SaleOrderBusiness(this);
							try {
								business.isUserHasWarehousePerm(saleUserId, warehouseId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						extraJson.put("WarehouseId", warehouseId);
						saleBusiness.queryProductStockByWarehouseId(extraJson);
					}
				}
			}
			
			if(StringUtil.isStringEmpty(saleOrderId))
			{
				//设置客户，如果在客户详情中新建销售单的情况
				if(getIntent().hasExtra("CustomId"))		
				{
					// A client passed in from the client screen; list screens reload once.
					BaseTabListActivity.isRunReloadOnce = true;
					String customId = getIntent().getStringExtra("CustomId");
					String customName = getIntent().getStringExtra("CustomName");
					String linkLink = getIntent().getStringExtra("ClientLink");
					String linkTel = getIntent().getStringExtra("ClientTel");
					String linkAddress = getIntent().getStringExtra("ClientAddress");
					// clientBranchId holds the client's branch from the intent. It is compared with
					// branchId below to clear a client from another branch.
					clientBranchId = getIntent().getStringExtra("BranchId");
					if(getIntent().hasExtra("ClientRank"))
						clientRank = getIntent().getStringExtra("ClientRank");
					
					isClientShared = getIntent().getBooleanExtra("IsShare", false);
						
					FormEditText link = (FormEditText)this.findViewById(R.id.link_man);
					FormEditText tel = (FormEditText)this.findViewById(R.id.link_tel);
					FormRemarkEditText address = (FormRemarkEditText)this.findViewById(R.id.send_address);
					address.setMaxLength(100);
					link.setText(linkLink);
					tel.setText(linkTel);
					address.setText(linkAddress);
					
					clientSpinner.setText(customId, customName);
					commonBusiness.queryIsOverdueByClientName(customName);
																					
					// Branch switching stays off unless product type 1 with a shared client or a
					// system branch.
					if(BusiUtil.getProductType() != 1
							|| (BusiUtil.getProductType() == 1 && !isClientShared && !UserLoginInfo.getInstances().getIsSysBranch())){
						canSelectBranch = false;
					}
					//清除选择的客户，如果客户的销售类型与当前的不一致
					if(BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(warehouseView.getText())
									&& !isClientShared
									&& UserLoginInfo.getInstances().getIsSysBranch() 
									&&  (!branchId.equals(clientBranchId) ))
					{
							// On a system branch, a non-shared client from another branch is
							// cleared.
							clientSpinner.setText("", "");
					}
				}
				else{
					// Without a client from the intent, a chosen warehouse makes the client box
					// usable and fills in the first default client.
					if(StringUtil.isStringNotEmpty(warehouseId)){
						
						//有仓库时可点击选择客户
						clientSpinner.setClickable(true);
						clientAutoComplete.setFocusable(true);
						clientAutoComplete.setFocusableInTouchMode(true);
						
						if(jsonData.has("DefaulstClientList"))
						{
							JSONArray clientList = jsonData.getJSONArray("DefaulstClientList");
							if(clientList.length() > 0 ){
								
								JSONObject curClient = clientList.getJSONObject(0);
								clientSpinner.setText(curClient.getString("ClientId"), curClient.getString("ClientName"));
								commonBusiness.queryIsOverdueByClientName(curClient.getString("ClientName"));
								
								String linkLink = BusiUtil.getValue(curClient,"ClientLink");
								String linkTel = BusiUtil.getValue(curClient,"ClientTel");
								String linkAddress = BusiUtil.getValue(curClient,"ClientAddress");
								clientRank = BusiUtil.getValue(curClient,"ClientRank");
								
								FormEditText link = (FormEditText)this.findViewById(R.id.link_man);
								FormEditText tel = (FormEditText)this.findViewById(R.id.link_tel);
								FormRemarkEditText address = (FormRemarkEditText)this.findViewById(R.id.send_address);
								address.setMaxLength(100);
								link.setText(linkLink);
								tel.setText(linkTel);
								address.setText(linkAddress);
							}
							else{
								clientSpinner.setText("", "");
							}
						}
						else{
							clientSpinner.setText("", "");
						}
					}
					else
					{
						clientSpinner.setText("", "");
						clientAutoComplete.setFocusable(false);
						clientAutoComplete.setFocusableInTouchMode(false);
					}
					
				}	
					
			}
			
			if(StringUtil.isStringNotEmpty(branchId))
			{
				if(jsonData.has("DefaulstAccountList"))
				{
					JSONArray accountList = jsonData.getJSONArray("DefaulstAccountList");
					
					if(accountList.length() > 0)
					{
						accountId = accountList.getJSONObject(0).getString("AccountId");
						accountType = accountList.getJSONObject(0).getString("AccountType");
						
						accountView.setText(accountId,accountList.getJSONObject(0).getString("AccountName"));
						// branchId is taken from the default account, which can change the branch
						// used for the discount key.
						branchId = accountList.getJSONObject(0).getString("BranchId");
						
						SharedPreferences pre=this.getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
						
						FormEditText text = (FormEditText)this.findViewById(R.id.discountRate);

						// The remembered discount mode applies outside order conversions.
						if(pre.contains(discountKeyPrefix+currentUserId+branchId)
							&& !getIntent().hasExtra("SaleOrderId"))		
						{
							isDiscountRate = pre.getBoolean(discountKeyPrefix+currentUserId+branchId, true);
							
							ImageView img = (ImageView)this.findViewById(R.id.discount_type_img);
							if(isDiscountRate)
							{
								img.setImageResource(R.drawable.icon_discount_rate);
								text.setLabel("折扣率（%）");
								text.setText("100");
							}
							else
							{
								img.setImageResource(R.drawable.icon_discount_amt);
								text.setLabel("折扣额（元）");
								text.setText("0.00");
							}
						}
												
					}
					else{
						accountId = "";
						accountView.setText(accountId,"");
					}
				}
				else{
					accountId = "";
					accountView.setText(accountId,"");
				}
			}
			else{
				accountId = "";
				accountView.setText(accountId,"");
			}
	}
		
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private void onScanProductResult(JSONObject jsonData)
	{
		try {
			// Reply to a barcode lookup. HasData false shows "not found". With serials on, a
			// serial-managed product and IsOpenIO 0, serial selection opens first.
			currentProduct =  jsonData.getJSONObject(BusinessData.PARAM_DATA);
			if(currentProduct.getBoolean("HasData"))
			{
				int snManage = currentProduct.getInt("SNManage");
				String productId = currentProduct.getString("ProductId");
				String CurStoreCount = currentProduct.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount);
				
				if(isOpenSn && snManage != 0 && IsOpenIO == 0)
				{
					Intent it = new Intent();
					it.setAction(WiseActions.SelectSn_Action);
					it.putExtra("CurStoreCount", CurStoreCount);
					it.putExtra("ProductId",productId );
					it.putExtra("UnitName",  currentProduct.getString(SaleModifyDataAdapter.PARAM_UnitName));
					it.putExtra("classType","addSaleScanProduct");
					it.putExtra("WarehouseId",warehouseId);
					JSONArray snList = filterSn(productId,null);
					
					if(snList != null)
						it.putExtra("OtherSelectedSn",snList.toString());
					startActivityForResult(it, ResultCode_Select_Sn);
				}
				else{
					
					// Adds one unit to an existing matching row; with no match nothing is added.
					// The view is then redrawn.
					increaseProductCount(currentProduct, 1,productId);
					currentProduct = null;
				}
			}
			else{
				//当作未扫描到处理
				AndroidUtil.showToastMessage(baseContext, "未扫描到商品", Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	private void increaseProductCount(JSONObject product,double count,String productId)
	{
		// Adds count to the first row with the same ProductId and ProductUnit, recomputing SaleAmt
		// = price × new count, e.g. 10.00 × 3 = 30.00. Tax fields are not recomputed here.
		boolean hasFound = false;//是否已有此商品记录
		int index = 0;//列表中的索引
		
		//如果已有此商品记录
		if(listData != null && listData.size() != 0)
		{
			//查找商品
			String unitId = "";
			try {
				unitId = product.getString("UnitId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for(int i=0,listSize = listData.size();i<listSize;i++)
			{
				String pId = listData.get(i).get("ProductId").toString();
				String pUnit = listData.get(i).get("ProductUnit").toString();
				if(pId.equals(productId)&& unitId.equals(pUnit)){
					index = i;
					hasFound = true;
					break;
				}
			}
			
			if(hasFound)//已有此商品，增量加
			{
				Map<String,Object> curItem = listData.get(index);
				
				String productSalePrice = curItem.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
				double newCount = StringUtil.strToDouble(curItem.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
				newCount = StringUtil.add(newCount, count);
				double amtValue = StringUtil.strToDouble(productSalePrice) * newCount;

				listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleCount, StringUtil.doubleToStringForCount(newCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleAmt, StringUtil.parseMoneyEdit(amtValue+"",MoneyDecimalDigits));
				
				String SNManage = curItem.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
				// Serials are merged when serial tracking is on, IsOpenIO is 0 and the row is
				// serial-managed.
				if(isOpenSn && IsOpenIO == 0 && !SNManage.equals("0"))
				{
					JSONArray snList = mergeSnList(product,curItem);//合并多个Json
					listData.get(index).put("SNList", snList);
				}
			}
		}
		refreshProductView();
	}
	
	private JSONArray mergeSnList(JSONObject newJson, Map<String, Object> listoriItem) {
		// Appends the new SNList entries to the row's list in place, or to a new array when the
		// row has none.
		JSONArray mergeArray;
		if (listoriItem.containsKey("SNList")) {
			mergeArray = (JSONArray) listoriItem.get("SNList");
			if(mergeArray == null)
			{
				mergeArray = new JSONArray();
			}
		} else {
			mergeArray = new JSONArray();
		}

		if (newJson.has("SNList")) {
			try {
				JSONArray temp = newJson.getJSONArray("SNList");
				if(temp != null)
				{
					for (int i = 0; i < temp.length(); i++) {
						mergeArray.put(temp.get(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return mergeArray;
	}


	private void addOrUpdateProduct(JSONObject product,double count,String price,double RefPrice,String PriceType){
		// Merges into a row with the same product, unit, price and tax rate, or builds a new row
		// from the product JSON with amount, tax, unit, prices and serials.
		if(listData == null)
			listData =  new ArrayList<Map<String,Object>>();
		
		try {
			if(StringUtil.isStringEmpty(price))
				price = "0.00";
			
			String productId = product.getString("ProductId");
			String unitId = product.getString("UnitId");
			int index = findListDataIndex(productId,unitId,price);
			
			// Merge: the counts add, and amount and tax are recomputed at the default rate.
			if(index != -1)//此为重复的产品销售单价
			{
				Map<String,Object> saleData = listData.get(index);
				double countTemp = StringUtil.strToDouble(saleData.get("SaleCount").toString());
				countTemp = StringUtil.add(countTemp, count);
				saleData.put("SaleCount", StringUtil.doubleToStringForCount(countTemp,UserLoginInfo.getInstances().getCountDecimalDigits()));
				
				double SaleAmtTemp2 = StringUtil.mul(countTemp, StringUtil.strToDouble(price));
				
				taxRateStr = defaultSaleTaxRate;
				double taxAmt = StringUtil.mul(SaleAmtTemp2
						, StringUtil.div(
								StringUtil.strToDouble(taxRateStr), 100));	
				taxAmtStr = StringUtil.parseMoneyEdit(taxAmt+"",BaseActivity.MoneyDecimalDigits);
				saleData.put("TaxAmt", taxAmtStr);
				
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxAmt+SaleAmtTemp2)+"",BaseActivity.MoneyDecimalDigits);
				
				saleData.put("AfterTaxAmt", afterTaxAmtStr);
				saleData.put("SaleAmt", StringUtil.parseMoneyEdit(SaleAmtTemp2+"",MoneyDecimalDigits));
				
				
				// The new serials are appended to the row and registered in allSnMap.
				if(saleData.get("SNManage").equals("1")
						&& saleData.containsKey("SNList")
						)
				{
					JSONArray snArray = product.getJSONArray("SNList");
					JSONArray addSnArray = (JSONArray)saleData.get("SNList");
					
					for(int i = 0;i<snArray.length();i++){
						addSnArray.put(snArray.get(i));
					}
					addSnList(snArray,productId);
				}
			}
			else{
				Map<String, Object> saleData = new HashMap<String, Object>();
				double SaleAmtTemp = StringUtil.mul(count, StringUtil.strToDouble(price));
				
				int snManage = product.getInt("SNManage");//序列号状态
				String productCode = product.getString("ProductCode");//商品编号
				String name = product.getString("ProductName");//商品名称
				String salePriceLimit = product.getString("LowerPrice");//最低销售价，用于监测销售单价
				double salePriceLimitd = StringUtil.strToDouble(salePriceLimit);
				String pfPrice = product.getString("PFPrice");
				String ProductForm = product.getString("ProductForm");
				
				String bCode = "";
				String unitName = "";
				String UnitRatio = "";
				// IsMain "0" means a secondary unit was scanned, so barcode, unit name, ratio and
				// unit id come from the cur* fields.
				if("0".equals(BusiUtil.getValue(product,"IsMain")))
				{
					bCode = product.getString("curBarCode");
					unitName = product.getString("curUnitName");
					UnitRatio = product.getString("curUnitRatio");
					unitId = product.getString("curUnitId");
				}
				else{
					bCode = product.getString("BarCode");
					unitName = product.getString("UnitName");
					UnitRatio = product.getString("UnitRatio");
				}
					
				if(StringUtil.isStringEmpty(price))//销售价为空时默认0.00
					price = "0.00";
				
				String isDecimal = product.getString("IsDecimal");
					
				String userSellerId = UserLoginInfo.getInstances().getContactId();
				String curSobId = UserLoginInfo.getInstances().getSobId();
				String curInvtCount = product.getString("CurStoreCount");
				
				double priceVal = StringUtil.strToDouble(price);
				//销售时也计算本次售卖的税额
				double taxAmtTempDouble = StringUtil.strToDouble(defaultSaleTaxRate)
						* SaleAmtTemp / 100;
				// Tax = default rate × amount / 100; e.g. 13 on 50.00 gives 6.50.
				taxAmtStr = StringUtil.parseMoneyEdit(taxAmtTempDouble+"",BaseActivity.MoneyDecimalDigits);
			
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxAmtTempDouble+SaleAmtTemp)+"",BaseActivity.MoneyDecimalDigits);
				
				saleData.put("SNManage", snManage+"");			
				taxRateStr = defaultSaleTaxRate;
				saleData.put("TaxRate", taxRateStr);
				saleData.put("TaxAmt", taxAmtStr);
				saleData.put("AfterTaxAmt", afterTaxAmtStr);
				
				saleData.put("ProductCode", productCode);
				saleData.put("ProductUnit", unitId);
				
				saleData.put("BarCode", bCode);
				saleData.put("PFPrice", pfPrice);
				saleData.put("ProductName", name);
				if(StringUtil.isStringNotEmpty(PriceType))
					saleData.put("PriceType", PriceType);
				
				saleData.put("ProductForm", ProductForm);
				//销售时可以替换单位了
				saleData.put("ProductUnitName", unitName);
				saleData.put("UnitRatio", UnitRatio);
				
				saleData.put("ProductId", productId);
				saleData.put("SaleAmt", StringUtil.parseMoneyEdit(SaleAmtTemp+"",MoneyDecimalDigits));
				saleData.put("SalePrice", StringUtil.parseMoneyEdit(price , MoneyDecimalDigits));
				saleData.put("SaleCount", StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits()));
				saleData.put("ContactId", userSellerId);
				saleData.put("IsDecimal",isDecimal);
				saleData.put("CurStoreCount", curInvtCount);
				
				saleData.put("LowSalePrice", salePriceLimit);
				// The discount rate is measured against LSPrice for retail and NormalPFPrice
				// otherwise. RefPrice below uses the same choice.
				if(isOpenSaleDetailDiscount)
				{
					if(isRetail)
						saleData.put("DiscountRate", ProductUtils.computeDiscountRate (product.getString("LSPrice"), price));
					else{
						saleData.put("DiscountRate", ProductUtils.computeDiscountRate (product.getString("NormalPFPrice"), price));
					}
				}
				if(product.has("SNList"))
				{
					saleData.put("SNList", product.getJSONArray("SNList"));
					// Serials are also recorded in allSnMap under the product id so other pickers
					// skip them.
					addSnList(product.getJSONArray("SNList"),productId);
				}
					
				saleData.put("SOBId", curSobId);
				
				// RefPrice is LSPrice for retail and NormalPFPrice for wholesale.
				if(isRetail)
					saleData.put("RefPrice", product.getString("LSPrice"));	
				else
					saleData.put("RefPrice", product.getString("NormalPFPrice"));	
					
				// A price below the minimum only warns; the row is still added.
				if(this.checkSalePriceState ==1
						&& priceVal < salePriceLimitd
						){
					AndroidUtil.showToastMessage(baseContext, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
				}
			
				listData.add(saleData);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
       
	}
	@Override
	protected void onRestart() {
		// hasScanned decides whether to redraw here; see the field's comment.
		if(hasScanned){
			refreshProductView();
		}
		else{
			hasScanned = true;
		}
			
		super.onRestart();
	}
	
	private void refreshProductView()
	{
		// Shows or hides the list section and the save button depending on whether rows exist,
		// redraws the rows, recomputes the money, and shows once which source lines were filtered
		// out.
		if(listData.size() > 0)
		{
			
			this.findViewById(R.id.listView).setVisibility(View.VISIBLE);
			this.findViewById(R.id.info).setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			
			// Outside order mode it shows the count of products chosen and collapses the base info
			// the first time rows appear.
			if(StringUtil.isStringEmpty(saleOrderId))
			{
				((TextView)this.findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() + "种");
				if(!isBaseDataShown)
				{
					this.findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
					this.findViewById(R.id.sale_type_line).setVisibility(View.GONE);
					
					this.findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
					if(warehouseView!=null)
						warehouseView.setFirstLineVisiable(true);
					
					this.findViewById(R.id.base_info).setVisibility(View.GONE);
					isBaseDataShown = true;
				}
			}
			//隐藏键盘
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			refreshProductList();
			
			calculateMoney();//计算商品列表金额
			this.findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			titleBarView.setBtnRightFirst(true);
		}else {
			
			this.findViewById(R.id.listView).setVisibility(View.GONE);
			this.findViewById(R.id.info).setVisibility(View.GONE);
			this.findViewById(R.id.llBtn).setVisibility(View.GONE);
			//解决关闭键盘
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
				
			this.findViewById(R.id.has_product_line).setVisibility(View.GONE);
			titleBarView.setBtnRightFirst(false);
			((TextView)this.findViewById(R.id.txt_product_tip)).setText("");
			
		}
		// The filter notices appear only in copy or order mode; the flags are cleared so each
		// notice shows once.
		if(StringUtil.isStringNotEmpty(saleId)||StringUtil.isStringNotEmpty(saleOrderId)){
			if(hasDisabledProduct||hasDeletedProduct){
				if(hasDisabledCombo){
					AndroidUtil.showToastMessage(baseContext, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。", Toast.LENGTH_LONG);
				}else {
					AndroidUtil.showToastMessage(baseContext, "已为您过滤原单据中删除/停用的商品。", Toast.LENGTH_LONG);
				}
			
			}
			else if(hasDisabledCombo){
				AndroidUtil.showToastMessage(baseContext, "已为您过滤原单据中包含停用商品的套餐。", Toast.LENGTH_LONG);
			}
			hasDisabledProduct=false;
			hasDeletedProduct=false;
			hasDisabledCombo=false;
		}
		
	}









    boolean stateFlag;


	private FormEditText totalAmtText;
	private FormEditText discountEdit;
	private FormEditText actualAmtText;




    private String taxIncludedAmt;







    private String cachedValue;



    //订单销货相关




	/**
	 * 计算总金额、应收金额
	 */
	public void calculateMoney(){
		// Sums SaleAmt into the pre-tax total and SaleAmt × (1 + TaxRate/100) into the
		// tax-included total. E.g. 100 at rate 13 plus 50 at rate 0 gives 150.00 and 163.00.
		Double saleAmtTotal = 0.0, sumTotal = 0.0, modifyAmt = 0.0;
        String str = null;
        int i = 0;
        Map<String,Object> map = null;
        for(i = 0; i < listData.size(); i ++){
            map = listData.get(i);
        	str = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
            modifyAmt = StringUtil.strToDouble(str);

            str = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
            Double rate = StringUtil.strToDouble(str);//税率

            sumTotal = sumTotal + (modifyAmt + modifyAmt * rate / 100);
            modifyAmt = modifyAmt + saleAmtTotal;
            saleAmtTotal = modifyAmt;
        }

        taxIncludedAmt = StringUtil.parseMoneyEdit("" + sumTotal, MoneyDecimalDigits);
        // The pre-tax total is kept in preTaxTotal as a formatted string; updateRateAmount parses
        // it back as the total before discount.
        preTaxTotal = StringUtil.parseMoneyEdit("" + saleAmtTotal, MoneyDecimalDigits);
        ((FormEditText) findViewById(R.id.saleAmt)).setText(preTaxTotal);
        // Must come after preTaxTotal is set above, or the discount-amount ratio uses the
        // previous total.
        updateRateAmount();
        calculate();
	}

    public void calculate() {
        // The discount step runs first because refreshPaidAmount reads the payable it writes.
        calculateDiscountAmt();
        calculateShouldPayAmt();
    }

    /** Payable after discount (and other amount) from the tax-included total. */
    private void calculateDiscountAmt() {
        discountBaseAmt = taxIncludedAmt == null ? "0" : taxIncludedAmt;
        calcShouldPay();
    }

    /** Paid amount follows the payable (less a deducted deposit). */
    private void calculateShouldPayAmt() {
        refreshPaidAmount();
    }

    private void updateRateAmount() {
        //选择了增值税时， 计算增值税
        if(1 == isOpenSaleTaxRate) {
            double rateAmt = 0;
            String discountStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            for(int i = 0; i < listData.size(); i ++){
                Map<String,Object> map = listData.get(i);
                String str = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
                String rateStr = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
                double amtDouble = StringUtil.strToDouble(str);
                double multiplier = StringUtil.strToDouble(rateStr) * amtDouble / 100;

                if (isDiscountRate) {
                    if(StringUtil.isInputNumberAllowZero(discountStr))//输入折扣时，增值税=（各个商品的金额） * 增值税税率 * 折扣率
                        rateAmt += multiplier * StringUtil.strToDouble(discountStr) / 100;
                    else//未输入折扣时，增值税=（各个商品的金额） * 增值税税率
                        rateAmt += multiplier;
                }else{
                    if(StringUtil.isInputNumberAllowZero(discountStr)){//输入折扣金额时，增值税=（各个商品的金额） * 增值税税率 * （（优惠前累计金额-折扣金额） / 优惠前累计金额）
                        double totalAmt = StringUtil.strToDouble(preTaxTotal);
                        Double preferentialBefore;
                        // A total of zero adds nothing, which avoids dividing by zero.
                        if (totalAmt != 0){
                            preferentialBefore = (totalAmt - StringUtil.strToDouble(discountStr)) / totalAmt;
                            rateAmt += multiplier * preferentialBefore;
                        }

                    }else{//未输入折扣金额时，增值税=（各个商品的金额） * 增值税税率
                        if (StringUtil.strToDouble(preTaxTotal) != 0){
                            rateAmt += multiplier;
                        }
                    }
                }
            }
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
            ((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(rateAmt+"",MoneyDecimalDigits));
        } else {
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
            findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
        }
    }


    /**
     * 刷新商品列表
     */
    private void refreshProductList(){
        // Rebuilds one row view per entry, wires tap to the editor and long press to delete, marks
        // low prices red, and adds up the counts. In order mode a changed total may start the
        // recalculation tip.
        double tmp = 0;

        lowPriceCount = 0;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.listView);
        linearLayout.removeAllViews();
        double totalCount = 0;
        boolean isChangeTotalCount = false;
        for(int i = 0; i < listData.size(); i ++){
            View addView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
            final Map<String,Object> map = listData.get(i);
            if (0 == i) {
                addView.findViewById(R.id.top_line).setVisibility(View.GONE);
            }else{
                addView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            TextView productName = (TextView)addView.findViewById(R.id.productName);
            productName.setMaxWidth((int) (AndroidUtil.getScreenWidth(SaleAddActivity.this)*0.75));
            String form = "";
            String property = "";
            if(map.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
            	form = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductForm));

            if (map.containsKey("PropertyList")){
            	property = String.valueOf(BusiUtil.formatPropertyList(map.get("PropertyList")
            			.toString()));
            }
            if(BusiUtil.getProductType() == 2){//该产品类型不显示属性
            	property = "";
            }
            String name = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductName))
                    + (StringUtil.isStringEmpty(form)?"":"/"+form)
                    + (StringUtil.isStringEmpty(property)?"":"/"+property);
            productName.setText(name);

            String remark = String.valueOf(map.get("SaleRemark"));
            if(StringUtil.isStringNotEmpty(remark)){
                addView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
            }

            TextView productId = (TextView)addView.findViewById(R.id.product_id);
            final String displayProductId = map.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
            productId.setText(displayProductId);

            TextView productAmt = (TextView)addView.findViewById(R.id.totalAmt);
            productAmt.setText(StringUtil.parseMoneyView(map.get(SaleModifyDataAdapter.PARAM_SaleAmt)
            		.toString(),MoneyDecimalDigits));//单个商品金额

            TextView productPrice = (TextView)addView.findViewById(R.id.price);
            productPrice.setText(StringUtil.parseMoneySplitView(map.get(SaleModifyDataAdapter.PARAM_SalePrice)
            		.toString(),MoneyDecimalDigits));//单价
            tmp = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleCount)
            		.toString());//销售商品数量
            totalCount += tmp;
            // A count that differs from the order's original count at the same index marks the
            // total as changed.
            if(originalCounts != null&&originalCounts.size()>=listData.size()) {//判断重算
                if(tmp!= originalCounts.get(i)){
                    isChangeTotalCount = true;
                }
            }
            // position is captured per row for the edit and delete callbacks.
            final int position = i;
            String countValueNorm = StringUtil.getCountByUnit(tmp, map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
            String productUnit = BusiUtil.getValueFromMap(map, SaleModifyDataAdapter.PARAM_ProductUnitName);
            if(StringUtil.isStringEmpty(productUnit)){
                if(map.containsKey("UnitName")){
                    productUnit = map.get("UnitName").toString();
                }
            }
            final String PTId = BusiUtil.getValueFromMap(map,"PTId");
            if (StringUtil.isStringNotEmpty(PTId)) {
                addView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
            }else{
                addView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
            }
            ((TextView)addView.findViewById(R.id.count)).setText(countValueNorm + StringUtil.replaceNullStr(productUnit));

            addView.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent();
                    SaleAddActivity.this.hasScanned = true;
                    if (map.containsKey("SaleRemark")) {
                        intent.putExtra("SaleRemark",map.get("SaleRemark").toString());
                    }

                    // Package rows open the package editor (request 151) with the price, tax and
                    // package parts.
                    if(StringUtil.isStringNotEmpty(PTId)){ //组装商品跳转到组装商品详情
                        intent.setAction(WiseActions.saleProductPackageEdit_Action);
                        intent.putExtra("PTId", PTId);
                        intent.putExtra("SaleCount", map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                        intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
                        intent.putExtra("TaxRate", map.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
                        intent.putExtra("TaxAmt", map.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
                        intent.putExtra("ActionType",WiseActions.SaleAdd_Action);
                        intent.putExtra("Position",position);
                        intent.putExtra("classname",SaleAddActivity.class.getName());
                        intent.putExtra("ProductName",map.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
                        intent.putExtra("RefPrice",BusiUtil.getValueFromMap(map,"RefPrice"));
                        intent.putExtra("PackageDetail",BusiUtil.getValueFromMap(map,"PackageDetail"));
                        intent.putExtra("OweState",oweState);
                        intent.putExtra("ClientRank",clientRank);
                        intent.putExtra("IsFromOrder",StringUtil.isStringNotEmpty(saleOrderId));
                        if(isOpenSaleDetailDiscount)
                            intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(map,"DiscountRate"));
                        startActivityForResult(intent, 151);
                    }else{
                        // Order rows skip the stock check when no warehouse is set.
                        if(StringUtil.isStringNotEmpty(saleOrderId)){
                            if (StringUtil.isStringEmpty(warehouseId))
                                intent.putExtra("IsCheckStock", false);
                            else
                                intent.putExtra("BranchId", branchId);
                            intent.putExtra("IsFromOrder", true);
                            intent.putExtra("saleOrderId", saleOrderId);
                        }else {
                            intent.putExtra("BranchId", branchId);
                        }
                        intent.putExtra("ProductId", displayProductId);
                        intent.putExtra("SaleCount", map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                        intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
                        intent.putExtra("TaxRate", BusiUtil.getValueFromMap(map,SaleModifyDataAdapter.PARAM_TaxRate).toString());
                        intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(map,SaleModifyDataAdapter.PARAM_TaxAmt).toString());

                        intent.putExtra("UnitId", map.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
                        String unitName = "";
                        if(map.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)){
                        	unitName = map.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
                        }else if(map.containsKey("UnitName")){
                        	unitName = map.get("UnitName").toString();
                        }
                        intent.putExtra("UnitName", unitName);
                        intent.putExtra("WarehouseId", warehouseId);
                        intent.putExtra("IsDecimal", map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
                        intent.putExtra("ActionType",WiseActions.SaleAdd_Action);
                        intent.putExtra("Position",position);
                        intent.putExtra("IsSaleType",isRetail);

                        intent.putExtra("OweState",oweState);
                        intent.putExtra("IsCheckSalePrice",checkSalePriceState);

                        // The serial list is passed only when serials are on and the row is
                        // serial-managed.
                        if (isOpenSn
                                &&map.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1")
                                &&map.containsKey("SNList")) {//如果有SNList说明是开启序列号的
                            JSONArray jsonArrayList = (JSONArray)map.get("SNList");
                            if(jsonArrayList != null)
                                intent.putExtra("SNList",jsonArrayList.toString());
                        }
                        // A missing PriceType defaults to 1 for retail and 2 for wholesale. A
                        // client not in the loaded list forces that default and is marked as new.
                        if (isRetail)
                            intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map,"PriceType"),"1"));
                        else
                            intent.putExtra("PriceType",StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map,"PriceType"),"2"));
                        intent.putExtra("RefPrice",BusiUtil.getValueFromMap(map,"RefPrice"));
                        intent.putExtra("ContactName",clientSpinner.getText());
                        if (isNewCustomer(clientSpinner.getText())) {
                            if(isRetail) {
                                intent.putExtra("PriceType", "1");
                                intent.putExtra("isNewCustomer",true);
                            } else {
                                intent.putExtra("PriceType", "2");
                                intent.putExtra("isNewCustomer",true);
                            }
                        }
                        intent.putExtra("ClientRank",clientRank);
                        if(isOpenSaleDetailDiscount)
                            intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(map,"DiscountRate"));
                        intent.setAction(WiseActions.SaleProductEdit_Action);
                        SaleAddActivity.this.hasScanned = true;
                        startActivityForResult(intent,150);
                    }
                }
            });
            addView.findViewById(R.id.item_main).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int num = listData.size();
                    //当前订单商品为一个时并且有源单，给出不同的提示文字
                    if(StringUtil.isStringNotEmpty(saleOrderId) && num == 1 ){
                            // Deleting the last row of an order leaves this screen instead.
                            confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface arg0, int arg1) {
                                    VdsAgent.onClick(this, arg0, arg1);
                                    SaleAddActivity.this.finish();
                                    timer.cancel();
                                }
                            });
                    }else {
                        confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface arg0, int arg1) {
                                VdsAgent.onClick(this, arg0, arg1);
                                // The serials of a deleted serial row are released from allSnMap
                                // first.
                                if (SaleAddActivity.this.isOpenSn
                                        && map.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1")) {
                                    SaleAddActivity.this.removeSnsOfProduct(position);
                                }
                                listData.remove(position);
                                refreshProductView();
                            }
                        });
                    }
                    return true;
                }
            });
            ///刷新单价颜色，如果当前价格低于最低售价，则标红
            if(checkSalePriceState==1){
                double salePrice = Double.MAX_VALUE;
                if(map.containsKey("LowerPrice"))
                    salePrice = StringUtil.strToDouble(map.get("LowerPrice").toString());
                else if(map.containsKey("LowSalePrice"))
                    salePrice = StringUtil.strToDouble(map.get("LowSalePrice").toString());
                Double curSalePrice = StringUtil.strToDouble(map.get("SalePrice")
                        .toString());//当前价格

                if(curSalePrice < salePrice){
                    TextView productPriceTv = (TextView)addView.findViewById(R.id.price);
                    productPriceTv.setTextColor(Color.RED);
                    lowPriceCount++;
                }
            }
            linearLayout.addView(addView);
        }
        //显示标红提示信息
        if (lowPriceCount>0)
            AndroidUtil.showToastMessage(SaleAddActivity.this,"单价标红的商品，低于最低销售价。",Toast.LENGTH_LONG);
        ((FormEditText) findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(totalCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
        
        //如果商品数量发生变化，并且有折扣金额，则重算
        if((isChangeTotalCount||totalCount<saleItemCount)&&orderSaleAmt!=0) {
            // When the order has a discount, a changed or smaller count sets isBackCalculated and
            // shows the recalculated tip with a "learn more" span.
            isBackCalculated = true;//赋值重新算标识
            TextView tvTip = findViewById(R.id.tv_back_calculation_tip);
            tvTip.setVisibility(View.VISIBLE);
            findViewById(R.id.view_back_calculation_filler).setVisibility(View.GONE);

            String webUrl = "http://docs.example/pages/viewpage.action?pageId=2819667";
            int productType = BusiUtil.getProductType();
            if (productType == 51) {
                webUrl = "http://docs.example/pages/viewpage.action?pageId=2819671";
            }
            String title = "已重算";
            String tip = "本单折扣额为各行商品在原始订单中所平摊折扣额的总和 ";
            String end = "了解更多";

            SpannableString tips = new SpannableString(title +tip+end);
            tips.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#7A798A"),Color.WHITE),0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tips.setSpan(new ForegroundColorSpan(Color.WHITE),0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tips.setSpan(new URLSpan(webUrl), title.length() +tip.length(), tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvTip.setText(tips);

            tvTip.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * 删除商品相关的序列号
     * @param position 商品在列表中的位置
     */
	private void removeSnsOfProduct(int position){
		// Each serial on the row that is still in allSnMap for that product is removed from it.
		Map<String,Object> map = listData.get(position);
		String productId = map.get("ProductId").toString();
		if(map.containsKey("SNList")){
			JSONArray jsonArrayList = (JSONArray)map.get("SNList");
			if(jsonArrayList != null){
				for(int j=0;j<jsonArrayList.length();j++){
					try {
						String serialId = jsonArrayList.getJSONObject(j).getString("SerialId");
						boolean toDelete = false;
						if(allSnMap != null&&allSnMap.containsKey(productId)){
							List<JSONObject> snListTemp = allSnMap.get(productId);
							for(int k=0;k<snListTemp.size();k++){
								if(snListTemp.get(k).getString("SerialId").equals(serialId)){
									toDelete = true;
									break;
								}
							}
						}
						if(toDelete){
							removeSnFromAllSnMap(productId, serialId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	
	String extraValue;
	AutoCompleteTextView autoCompleteTextView;
	private boolean isDiscountChanged;

	private void calcShouldPay() {
		// Payable = discounted tax-included total + other charges, then odd handling. E.g. a base
		// of 113, pre-tax total 100 and discount 10 give 101.70; with 5 in other charges the
		// payable is 106.70.
		String tmpDiscountRate = ((FormEditText)findViewById(R.id.discountRate)).getText();
		double shouldAmt = 0;
		double discountAmt = 0;
		
		if(isDiscountRate){ // 按折扣率
			// In rate mode the field is a percentage. For example, 95 and discountBaseAmt 200 give 190.
			discountAmt = (StringUtil.strToDouble(tmpDiscountRate) * StringUtil.strToDouble(discountBaseAmt)) / 100;
		}else{ // 按金额
			double discountRate ;
			// A zero preTaxTotal would divide by zero, so the factor falls back to 1 (no
			// discount).
			if (StringUtil.strToDouble(preTaxTotal).doubleValue() == 0) {
				discountRate = 1;
			} else {
				// The first amount-mode call only sets isDiscountChanged. Later calls with
				// isBackCalculated rebuild the discount from the per-line shares.
				if (!isDiscountChanged && !isDiscountEditing) {
					isDiscountChanged = true;
				} else if (isBackCalculated && !isDiscountEditing) {
					int hasReturn = 0;
					double totCount = 0;
					double disTot = 0.0;
					for (Map<String, Object> listMap : listData) {
						double saleCount = Double.parseDouble(listMap.get("SaleCount").toString());
						totCount += saleCount;
						// OriginalCount, SingleDisAmt, OriginalNoReturnCount and DisAmt come from
						// initOrderFormData.
						double totalCount = (double)listMap.get("OriginalCount");
						if(saleCount != totalCount){
							// A reduced line contributes SingleDisAmt × min(count, returnable
							// count); e.g. 5 each at count 2 gives 10. Other lines keep their full
							// DisAmt.
							if(saleCount < totalCount){
								hasReturn = 1;
								double singleDisAmt = (double)listMap.get("SingleDisAmt");
								double allCanReturnCount = (double)listMap.get("OriginalNoReturnCount");
								double returnCount = 0.0;
								returnCount = Math.min(saleCount,allCanReturnCount);
								disTot = StringUtil.add(disTot,StringUtil.mul(singleDisAmt,returnCount));
							}else{
								hasReturn = 1;
								disTot = StringUtil.add(disTot,(double)listMap.get("DisAmt"));
							}
						}else{
							disTot = StringUtil.add(disTot,(double)listMap.get("DisAmt"));
						}
					}
					// With no changed counts and a total matching saleItemCount, the stored
					// orderDiscountAmt is restored. Otherwise the rebuilt per-line sum disTot
					// is used.
					double oldDiscountAmt = (hasReturn == 0 && saleItemCount == totCount) ? orderDiscountAmt : disTot;
					tmpDiscountRate = DoubleUtil.getPriceStr(oldDiscountAmt, UserLoginInfo.getInstances().getPriceDecimalDigits());
					// isDiscountUpdating is false during this write so the discount listener
					// ignores it.
					isDiscountUpdating = false;
					((FormEditText)findViewById(R.id.discountRate)).setText(tmpDiscountRate);
					isDiscountUpdating = true;
				}
				// This gives a factor from preTaxTotal and the entered discount. For example, 200
				// and 30 give (200 - 30) / 200 = 0.85, and the line below multiplies discountBaseAmt by
				// it.
				discountRate = StringUtil.div(StringUtil.sub(StringUtil.strToDouble(preTaxTotal).doubleValue(),StringUtil.strToDouble(tmpDiscountRate).doubleValue()),StringUtil.strToDouble(preTaxTotal).doubleValue());
			}
			
			// A factor outside 0..1 means the discount is negative or exceeds preTaxTotal. The
			// field is reset to 0.00 and the factor to 1.
			if(discountRate > 1 || discountRate < 0){
                ((FormEditText)findViewById(R.id.discountRate)).setText("0.00");
                showToastMessage("折扣额不能大于合计金额");
				discountRate = 1;
			}
			discountAmt = StringUtil.mul(StringUtil.strToDouble(discountBaseAmt),discountRate);
		}
		
		shouldAmt = discountAmt;
		
		// Other charges are added after the discount, so they are never discounted.
		String shouldPayStr = StringUtil.parseMoneyEdit(""+(shouldAmt + StringUtil.strToDouble(otherAmtText.getText())), BaseActivity.MoneyDecimalDigits);
		// With odd handling on, the payable and shouldPayEdit get the processed part, and the
		// leftover is shown in fet_fraction_amt.
		if(UserLoginInfo.getInstances().getOddProcess() != 0) // 尾数处理
		{
			String[] val = splitOddAmount(shouldPayStr);
			FormEditText fraction_amt = (FormEditText)findViewById(R.id.fet_fraction_amt);

			fraction_amt.setText(val[1]);
			fraction_amt.setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(val[0]);
			
			shouldPayEdit.setText(val[0]);
		}else{
			shouldPayEdit.setText(shouldPayStr);
			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(shouldPayStr);
		}
	}

	/**
	 * 刷新客户已付信息
	 */
	private void refreshPaidAmount() {
		// Received = payable − deposit, not below 0. E.g. 100 and 30 give 70; a payable of 20 with
		// a deposit of 30 gives 0, with the deduction shown as 20.
		String amount = shouldPayEdit.getText();
		
		//从应付金额中抵扣定金
		if(deductDepositAmt > 0){
			double sub = StringUtil.strToDouble(amount) - deductDepositAmt;
			if(sub >= 0 || StringUtil.strToDouble(amount) < 0){
				amount = StringUtil.parseMoneyEdit(StringUtil.doubleToString(sub), BaseActivity.MoneyDecimalDigits);
				((FormEditText)findViewById(R.id.fet_deductDeposit)).setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(deductDepositAmt),BaseActivity.MoneyDecimalDigits));
			}else{
				((FormEditText)findViewById(R.id.fet_deductDeposit)).setText(amount);
				amount = StringUtil.parseMoneyEdit("0",BaseActivity.MoneyDecimalDigits);
			}
		}
		
		// Mobile accounts always copy the payable and lock the field.
		if("1".equals(accountType) || "2".equals(accountType))
		{
			amountEdit.setText(amount);			
			amountEdit.setState(false, true);
		}else{
			// Other accounts copy the payable only if the user has not edited the field, and only
			// when autoFillPaid is on; otherwise the field is left blank.
			if(!isRealPayEdited){
				if(autoFillPaid) //设置是否自动填入应付金额
				    amountEdit.setText(amount);
				else amountEdit.setText("");
			}else{
				amountEdit.setText(amountEdit.getText());
			}
			amountEdit.setState(true, true);
		}
		
		amountEdit.getText();
	}
	
	private String[] splitOddAmount(String amount)
	{
		// Returns the processed payable and the leftover. Modes 1–2 call eraseOdd and 3–4 call
		// round; the leftover = amount − processed, e.g. 0.70 when 106.70 becomes 106.00.
		String[] val = new String[2];
		int oddProcess = UserLoginInfo.getInstances().getOddProcess();

		if(oddProcess == 0) // 不处理
		{
			val[0] =  amount;
			val[1] = DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits());
		}else
		{
			if(oddProcess == 1)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}else if(oddProcess == 2)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}else if(oddProcess == 3)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}else if(oddProcess == 4)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}
			val[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(amount, val[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
		}
		
		return val;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes the payment popup first. During a pending payment it asks before leaving;
		// otherwise it shows the unsaved-data prompt.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(paymentPopup != null && paymentPopup.isShowing()){
				setBackgroundAlpha(1.0f); //恢复背景
				paymentPopup.dismiss();
			}else{
				if(isPaying){
					confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？",new DialogInterface.OnClickListener() {

						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							listData.clear();
							finish();
						}
					});
				}else{
					confirmExit(false);
				}
			}
			return true;
		}
		else 
			return super.onKeyDown(keyCode, event);
	}

	private void confirmExit(final boolean goToList)
	{
		// With no rows it leaves at once. Otherwise it asks; on yes it either opens the sale list
		// or clears the rows and serial map and asks list screens to reload.
		String str = "确定离开?";
		if(listData.size() <= 0)
		{
			finish();
			listData.clear();
		}
		else
			confirm("您的数据未保存，"+str, "确定","取消",
					new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							if(goToList){
								openSaleList();
							}else{
								listData.clear();
								allSnMap = null;
								finish();
								BaseListActivity.isRunReloadOnce = true;
							}
						}
					}, 
					new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
						}
					});
	}
	
	private boolean validateSaleInput(){
		// Needs a warehouse and a client. Product type 2 with no warehouse takes the user's
		// default warehouse and passes this check.
		boolean validated = true;
		if(!(StringUtil.isStringNotEmpty(warehouseId) && StringUtil.isStringNotEmpty(clientSpinner.getText())))
		{
			if(StringUtil.isStringEmpty(warehouseId))
			{
				//没有仓库信息时，产品类型为2则使用默认仓库
				if(2 == BusiUtil.getProductType()){
					warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
				}else{
					Toast toast = Toast.makeText(baseAct, "请先选择出库仓库", Toast.LENGTH_LONG);
					if(!(toast instanceof Toast))
						toast.show();
					else
						VdsAgent.showToast(toast);
					validated = false;
				}
			}
			else
			{
				Toast toast = Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG);
				if(!(toast instanceof Toast))
					toast.show();
				else
					VdsAgent.showToast(toast);
				validated = false;
			}
		}
		return validated;
	}

	/**
	 * 根据 经销商等级，销售方式(零售，批发) ，判断单位售价类型（近期售价，等级售价，零售售价，批发售价）
	 */
	private void updateItemPrices()
	{
		// Reprices non-package rows when the sale type changes in order mode. The priority is:
		// NearPrice if the client is unchanged (type 3), then the rank price (99), then the retail
		// (1) or wholesale (2) price. E.g. 4 × 25 = 100; at 13 the tax is 13.
		if(listData == null || listData.size() <= 0) //如果销售商品列表为空，则不用操作
			return;
		int count = listData.size(); //数量
		for(int loop = 0 ; loop < count ; loop++){
			Map<String, Object> productMap = listData.get(loop); //获取商品信息
			if(productMap.containsKey("PTId") && StringUtil.isStringNotEmpty(productMap.get("PTId").toString())){
				continue;
			}
			String strSaleCount = BusiUtil.getValueFromMap(productMap,"SaleCount");
			double saleCount = StringUtil.strToDouble(strSaleCount);  //当前数量
			double salePrice;
			
			int priceType = 1; 

			// The first matching rule wins; later rules are not checked.
			if(productMap.containsKey("NearPrice") && clientName.equals(clientSpinner.getText()))
			{
				String strNearPrice = BusiUtil.getValueFromMap(productMap,"NearPrice");
				salePrice =  StringUtil.strToDouble(strNearPrice);
				priceType = 3;
			}
			else if(clientRank.equals("1") && productMap.containsKey("PFPrice1") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(productMap,"PFPrice1")))
			{
				String strSalePrice1 = BusiUtil.getValueFromMap(productMap,"PFPrice1");
				salePrice   = StringUtil.strToDouble(strSalePrice1);
				priceType = 99;
			}
			else if(clientRank.equals("2") && productMap.containsKey("PFPrice2") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(productMap,"PFPrice2")))
			{
				String strSalePrice1 = BusiUtil.getValueFromMap(productMap,"PFPrice2");
				salePrice   = StringUtil.strToDouble(strSalePrice1);
				priceType = 99;
			}
			else if(clientRank.equals("3") && productMap.containsKey("PFPrice3") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(productMap,"PFPrice3")))
			{
				String strSalePrice1 = BusiUtil.getValueFromMap(productMap,"PFPrice3");
				salePrice   = StringUtil.strToDouble(strSalePrice1);
				priceType = 99;
			}			
			else if(isRetail) //零售
			{
				if(productMap.containsKey("ProductSalePrice")){
					String productSalePrice = BusiUtil.getValueFromMap(productMap,"ProductSalePrice");
					salePrice = StringUtil.strToDouble(productSalePrice);
					priceType = 1;
				}else{
					String strRefPrice = BusiUtil.getValueFromMap(productMap,"RefPrice");
					salePrice = StringUtil.strToDouble(strRefPrice);
					priceType = 1;
				}
				
	
			}
			else  //批发
			{
				if(productMap.containsKey("PFPrice")){
					String strSalePrice = BusiUtil.getValueFromMap(productMap,"PFPrice");
					salePrice = StringUtil.strToDouble(strSalePrice);
					priceType = 2;
				}else{
					String strRefPrice = BusiUtil.getValueFromMap(productMap,"RefPrice");
					salePrice = StringUtil.strToDouble(strRefPrice);
					priceType = 2;
				}
				
			}
			String oriSalePrice;//原始售价
			if(isRetail){
				oriSalePrice = BusiUtil.getValueFromMap(productMap,"ProductSalePrice");
			}else{
				oriSalePrice = BusiUtil.getValueFromMap(productMap,"PFPrice");
			}
			
				double saleAmt = StringUtil.mul(saleCount, salePrice); // 设置金额
				double taxRate = StringUtil.strToDouble(BusiUtil.getValueFromMap(productMap,"TaxRate")); // 税率
				double taxAmt = StringUtil.mul(saleAmt,StringUtil.div(taxRate,100)); // 设置税额
				double afterTaxAmt = StringUtil.add(saleAmt,taxAmt); // 设置含税金额
				
				productMap.put("PriceType",priceType+""); //设置价格类型
				// Per-line discount = new price / list price × 100, or 100.00 when the list price
				// is 0.
				if(isOpenSaleDetailDiscount){
					if(StringUtil.strToDouble(oriSalePrice) == 0.0){
						productMap.put("DiscountRate","100.00");
					}else{
						productMap.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(salePrice,StringUtil.strToDouble(oriSalePrice)),100),2));
					}
				}
				productMap.put("SalePrice",""+salePrice); //设置销售价格

				productMap.put("RefPrice",oriSalePrice + ""); //设置参考价格

				productMap.put("SaleAmt",  saleAmt + "");
				productMap.put("TaxAmt", taxAmt + "" ); //设置税额

				productMap.put("AfterTaxAmt", afterTaxAmt+"");  //设置含税金额

		}
	}

	private void initViewState(){
		// Expands the base info and shows the sale type read-only; the warehouse stays changeable
		// only for a multi-warehouse source bill.
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		//是否多仓库
		if (getIntent().hasExtra("SaleDetail")) {
			if (BusiUtil.getValue(saleJson, "IsMultiWarehouse", 0) == 1) {
				warehouseView.setDisable(true);
				warehouseView.setClickable(true);
			} else {
				warehouseView.setDisable(false);
				warehouseView.setClickable(false);
			}
		} else {// 是否多仓库
			warehouseView.setDisable(false);
			warehouseView.setClickable(false);
		}
		clientSpinner.showLine(true);
		billNoText.setState(false, false);
		billNoText.setVisibility(View.VISIBLE);//显示
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);//显示
        findViewById(R.id.sale_type_img).setVisibility(View.GONE);
		TextView sale_type_str = (TextView) findViewById(R.id.sale_type_str);
		findViewById(R.id.sale_type_str_ll).setVisibility(View.VISIBLE);
		sale_type_str.setVisibility(View.VISIBLE);
		TextView sale_type = (TextView) findViewById(R.id.sale_type);
		sale_type_str.setTextColor(getResources().getColor(R.color.detail_content));
		sale_type.setTextColor(getResources().getColor(R.color.detail_label));
		if (isRetail) { // isRetail 为True零售 false代表批发
			sale_type_str.setText("零售");

		} else {
            sale_type_str.setText("批发");
		}
	}

	
	
	private TitleBarView titleBar;

	private FormEditText saleAmountText;
	private FormEditText receiveAmountText;
	private FormEditText remarkText;
	private FormEditText discountRateEdit;

	private String clientId;
	private String contactId;

	



	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Shared click handler; the add-product buttons first need a warehouse and client.
		boolean checkResult = true;
		Intent intent = new Intent();
		switch(v.getId())
		{
		case R.id.add_product:  //添加商品
			checkResult = validateSaleInput();
			if(checkResult)
			{
				//清空序列号
				snJSONArrayPerMerchandise = null;
				// The current default tax rate is passed to the picker.
				taxRateStr = defaultSaleTaxRate;
				intent.setAction(WiseActions.SaleSelectProduct_Action);
				intent.putExtra("product_state", "1");
				intent.putExtra("class", SaleAddActivity.class.getName());
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseView.getText());
				intent.putExtra("BranchId", branchId);
				intent.putExtra("BranchName", branchName);
				intent.putExtra("taxRateStr", SaleAddActivity.taxRateStr);
				intent.putExtra("IsSaleType",isRetail);
				intent.putExtra("OweState",oweState);
				intent.putExtra("IsCheckSalePrice",this.checkSalePriceState);
				intent.putExtra("ClientName", clientAutoComplete.getText().toString());
				intent.putExtra("ContactName", clientSpinner.getText());
				intent.putExtra("ClientRank", clientRank);
				intent.putExtra("IsOpenSaleDetailDiscount",isOpenSaleDetailDiscount);
				this.startActivityForResult(intent,4);
			}
			break;
		case R.id.product_model_btn:  //添加商品型号
			checkResult = validateSaleInput();
			if(checkResult)
			{
				intent = new Intent();
				intent.putExtra("Type", "1");
				intent.putExtra("OweState",oweState);
				intent.putExtra("WarehouseId",this.warehouseId);
				intent.putExtra("IsSaleType",isRetail);
				intent.setAction(WiseActions.MerchandiseModelSelectList_Action);
				this.startActivityForResult(intent, 1000);
			}
			break;
		case R.id.code_btn:  //添加条码
			checkResult = validateSaleInput();
            if(checkResult)
            {
                // IsOpenIO other than 0 uses the normal scanner; 0 uses the no-warehouse scan
                // action.
                if(IsOpenIO != 0)
                {
                    intent = new Intent(WiseActions.Scan_Action);
                    intent.putExtra("IsBusiContinuousScan", true);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("BillType", 1);
                    intent.putExtra("class", SaleAddActivity.class.getName());
                    intent.putExtra("SaleType",isRetail ? 0 : 1);
                    intent.putExtra("ContactName", clientSpinner.getText());
					intent.putExtra("ClientRank", clientRank);
                    this.startActivityForResult(intent, 12);
                }
                else
                {
                    intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
                    intent.putExtra("IsBusiContinuousScan", true);
                    intent.putExtra("IsNoWarehouseScan", true);
                    intent.putExtra("isSaleType",isRetail);
                    intent.putExtra("class", SaleAddActivity.class.getName());
					intent.putExtra("IsCheckSalePrice",this.checkSalePriceState);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("IsSale", isRetail);
                    intent.putExtra("BillType", 1);
					intent.putExtra("SaleType",!isRetail ? 1 : 0);
                    intent.putExtra("ContactName", clientSpinner.getText());
                    intent.putExtra("ClientRank", clientRank);
                    this.startActivityForResult(intent, 12);
                }
            }
            hasScanned = true;
			break;
		case R.id.account:   //选择结算账户
			intent.putExtra("SelectedId", accountId);
			intent.putExtra("SelectType", "1");
			intent.putExtra("BranchId",this.branchId);
			intent.putExtra("ActionType", "2");
			intent.putExtra("IsPayEndDate", payEndState == 3);
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			this.startActivityForResult(intent,2);
			hasScanned = false;
			break;
		case R.id.warehouse:  //选择仓库
			intent.putExtra("SelectedId", warehouseId);
			intent.putExtra("ActionType", "1");
			intent.putExtra("isMultiWarehouse", "1");
			if (BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(saleOrderId)) {
				intent.putExtra("BranchId",this.branchId);
			}
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			this.startActivityForResult(intent,1);
			hasScanned = false;
			break;
		case R.id.more_btn:  //点击“更多”内容
			Button moreBtn2 = (Button)findViewById(R.id.more_btn);
			LinearLayout more_info = (LinearLayout)findViewById(R.id.more_info);
			more_info.setVisibility(View.VISIBLE);
			moreBtn2.setVisibility(View.GONE);
			break;
		case R.id.show_base_data:
			initViewState();
			break;
		case R.id.saleUser:
			intent = new Intent();
			intent.putExtra("SelectedId",saleUserView.getSelectValue());
			intent.putExtra("ActionType", "3");
			intent.putExtra("SelectType", "1");
			intent.putExtra("BranchId",branchId);//选中的营业机构
			intent.putExtra("WarehouseId",warehouseId);
			intent.putExtra("IsEmployee",isEmployee);
			intent.putExtra("VerifyWarehousePerm",saleUserView.getVerifyWarehousePerm());
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent.putExtra("ShowLookOther",true);// 是否展示查看他人按钮功能

            if (2 == BusiUtil.getProductType()){
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
            } else {
                intent.setAction(WiseActions.SelectOperaterList_Action);
            }
            this.startActivityForResult(intent,3);
            hasScanned = false;
			break;
		case R.id.sale_type_img:
			ImageView imageView = (ImageView)findViewById(R.id.sale_type_img);
			if(this.isRetail){
				this.isRetail = false;
				imageView.setImageResource(R.drawable.icon_sale_type_pf);
			}else{
				this.isRetail = true;
				imageView.setImageResource(R.drawable.icon_sale_type_sale);
			}
			//如果有对应的价格权限，重新计算价格
			if((isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) || (!isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))){
				// Switching the sale type reprices rows in order mode; otherwise only the totals
				// are recalculated.
				if(StringUtil.isStringNotEmpty(saleOrderId)){
					updateItemPrices();
					refreshProductView();
				}else{
					this.calculate();
				}
			}
			break;
		// Switching the discount mode resets the field to its neutral value (100 or 0.00), then
		// recalculates.
		case R.id.discount_type_img:
			ImageView imageView2 = (ImageView)findViewById(R.id.discount_type_img);
			FormEditText discountRateText = (FormEditText)findViewById(R.id.discountRate);
			if(this.isDiscountRate){
				//当前是折扣率
				discountRateText.setLabel("折扣额（元）");
				discountRateText.setIsInputMoney(true);
				this.isDiscountRate = false;
				imageView2.setImageResource(R.drawable.icon_discount_amt);
				discountRateText.setText("0.00");
				isDiscountChanged = false;
			}else{
				//当前是折扣额
				discountRateText.setLabel("折扣率（%）");
				this.isDiscountRate = true;
				discountRateText.setText("100");
				discountRateText.setIsInputMoney(false);
				imageView2.setImageResource(R.drawable.icon_discount_rate);
				discountRateText.setText("100");
			}
			calculate();
			updateRateAmount();
			break;
		case R.id.send_image:
			ImageView sendImg = (ImageView)findViewById(R.id.send_image);
            if(isSendEnabled){
            	isSendEnabled = false;
            	sendImg.setImageResource(R.drawable.unable);
            	findViewById(R.id.send_info_ll).setVisibility(View.GONE);
            	findViewById(R.id.send_address_ll).setVisibility(View.GONE);
            } else{
            	isSendEnabled = true;
            	sendImg.setImageResource(R.drawable.able);
            	findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
            	findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
            	
            }
            // The delivery switch is saved per user.
            getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE).edit().putBoolean("IsOpenSendKey"+currentUserId,isSendEnabled).commit();
			break;
			default:
				break;
		}

	}

	//序列号数据集合
	private void addSnList(JSONArray SNList,String salePriceStr)
	{
		// Adds serials to allSnMap under the given key (callers pass the product id), appending to
		// any existing list.
		if(allSnMap == null)
		{
			allSnMap = new HashMap<String, List<JSONObject>>();
		}
		if(SNList.length() != 0)
		{
			if(allSnMap.containsKey(salePriceStr))
			{
				List<JSONObject> innerList = allSnMap.get(salePriceStr);

				for(int j =0;j<SNList.length();j++)
				{
					try {
						innerList.add(SNList.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(salePriceStr,innerList);
			}
			else
			{
				List<JSONObject> innerList = new ArrayList<JSONObject>();
				for(int j =0;j<SNList.length();j++)
				{
					try {
						innerList.add(SNList.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(salePriceStr,innerList);
			}
		}
	}
	private boolean isSnDataComplete(){
		// With serials on and IsOpenIO 0, each serial-managed row needs an SNList whose length
		// equals SaleCount; 3 units with 2 serials fails.
		if(listData == null || listData.size() == 0){
			return true;
		}
		for(int i = 0;i<listData.size();i++)
		{
			Map<String,Object> dataMap = listData.get(i);
			String IsSNManage = dataMap.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
			double qty = StringUtil.strToDouble(dataMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
			if(isOpenSn && IsOpenIO == 0 && !("0".equals(IsSNManage)) && !StringUtil.isStringEmpty(IsSNManage))
			{
				if(!dataMap.containsKey("SNList")){
                    return false;
                }
                JSONArray SNList = (JSONArray)dataMap.get("SNList");
                int snCount = SNList != null? SNList.length() : 0;
                if(snCount != qty){
                    return false;
                }
			}
		}
        return true;
	}

	private String getJsonString(JSONObject jsonObject ,String key){
		// A missing key gives an empty string instead of an exception.
		String result = "";
		if(jsonObject.has(key)){
			try {
				result = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer listener is registered while the screen is visible.
		if(sensorManager != null)
		{
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
    
	@Override
	protected void onStop() {
		// The listener is removed on stop, so shaking opens help only while this screen is shown.
		super.onStop();
		if(sensorManager != null)
		{
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops the network timer when the activity is destroyed.
		timer.cancel();
	}
	
	/**
	 * 摇一摇事件
	 */
	public void shakeAction() {
		// A copy opens the copy-sale help; otherwise the add-sale help opens.
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if (StringUtil.isStringNotEmpty(saleId)) {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Copy);
		} else {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Add);
		}
		this.startActivity(intent);
	}
	
	/***
	 * 判断是否新客户
	 */
	private boolean isNewCustomer(String clientName){
		// True when the name is not in the loaded client list. Returns false when no list has been
		// loaded.
		boolean isNew = true;
		try {
			JSONArray dataArray = clientSpinner.getDataArray();
			if(dataArray == null || dataArray.length() <= 0){
				return false;
			}
			for(int i=0;i<dataArray.length();i++){
				JSONObject jsonObject = dataArray.getJSONObject(i);
				String saveClientName = jsonObject.getString("ClientName");
				if(saveClientName.equals(clientName)){
					isNew = false;
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG,e.toString());
		}
		LogUtil.d(TAG,"isNewCustomer" + isNew);
		return isNew;
	}
	
    @Override
    public void finish() {
        // Every finish also cancels the network timer.
        super.finish();
        if(timer!=null){
        	timer.cancel();
        }
    }

	/**
	 * Before saving with per-line discount on, the shown price is kept in DiscountPrice and
	 * SalePrice becomes price / (rate/100); e.g. 90 at rate 90 gives 100. With the feature off the
	 * discount keys are removed.
	 */
	private void applyDiscountPrices() {
		for (Map<String, Object> item : listData) {
			if (isOpenSaleDetailDiscount) {
				item.put("DiscountPrice", item.get("SalePrice"));
				double price = BusiUtil.getValueFromMap(item, "SalePrice", 0D);
				double discountRate = BusiUtil.getValueFromMap(item,
						"DiscountRate", 100D);
				if (discountRate == 0) {
					item.put("SalePrice", DoubleUtil.getPriceStr(0D,UserLoginInfo.getInstances().getPriceDecimalDigits()));
				} else {
					double discountPrice = DoubleUtil.div(price, DoubleUtil.div(discountRate, 100D));
					item.put("SalePrice", DoubleUtil.getPriceStr(discountPrice,UserLoginInfo.getInstances().getPriceDecimalDigits()));
				}

			} else {
				item.remove("DiscountPrice");
				item.remove("DiscountRate");
			}
		}
	}

	/**
	 * Puts the shown prices back after a failed save, then redraws the rows.
	 */
	private void restoreDiscountPrices() {
		if (!isOpenSaleDetailDiscount)
			return;
		for (Map<String, Object> item : listData) {
			if (item.containsKey("DiscountPrice"))
				item.put("SalePrice", item.get("DiscountPrice"));
		}
		refreshProductList();
	}
}
