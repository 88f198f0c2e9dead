/*
 * Builds a new sale-return bill on one screen. The return lines live in the static listData as
 * string-keyed maps. They come from a linked sale (picked or scanned by bill number), from a
 * copied return passed in the intent, from a product barcode scan, or through the static
 * addProductInforToListData. Every server reply comes back through handle, which dispatches on the
 * action name. Startup asks for the tax-rate and IsOpenIO settings, and the IsOpenIO reply asks
 * for the account-set state, which getSOBState uses to build the form with initViews. Saving runs
 * the saveService checks, asks for the state again with saveRequested set, and getSOBState then
 * submits listData.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.event.ReloadEvent;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.order.BatchDeleteProductActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.ReturnedPurchasedDetailDataAdapter;
import com.obbedor.wise.seller.adapter.SaleListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.adapter.WareHouseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the single onClick method handles the add, scan, link, picker
 * and panel buttons, routed by view id.
 */
public class SaleReturnAddActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Holds the client text, not only an id. saveService and getSOBState overwrite it with
	 * clientSpinner.getText() just before validating or submitting, so values set elsewhere only
	 * matter until then.
	 */
	public String clientId = "";

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	JSONObject cachedJson = null;
	/**
	 * Set only by the title-bar save button and never set back to false. getSOBState reads it to
	 * choose between submitting the bill and first-time screen setup, so every state reply after a
	 * save tap goes down the submit path.
	 */
	boolean saveRequested = false;
	String warehouseName = "";
	CommonBusiness commonBusiness = null;

	/**
	 * Last barcode-lookup reply. It is kept because the serial-number picker (request 2) runs in
	 * another screen, and its result reads the Data object from here to attach the chosen serials
	 * before adding the row.
	 */
	JSONObject scanResultData = null;
	/**
	 * Product id of the last scanned barcode, passed to the serial picker and to addScannedProduct
	 * when the picker returns.
	 */
	String scannedProductId = "";

	/**
	 * Request code for the sale picker. onActivityResult accepts only result code 1 from it, and
	 * only while relateSale is true.
	 */
	public static int INTENT_TO_SELECT_SALE = 100;
    /**
     * Date of the linked or copied sale. saveService rejects a return date that sorts before it as
     * a string, so both must use the same date text format; an empty value skips the check.
     */
    String saleDate = "";
    AutoCompleteTextView clientAutoComplete = null;
    /**
     * Id of the saved bill from the save reply. The print dialog sends it as BusiId, and
     * shakeAction picks the copy help module when it is non-empty.
     */
    String savedBillId = "";
	/**
	 * Receives messages from the shake listener created in onCreate. Only what == 10 opens help,
	 * and only while BaseActivity reports no help page open, so repeated shakes do not stack help
	 * screens.
	 */
	Handler shakeHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 10:
					if(!BaseActivity.IsOpenHelpPage){
					shakeAction();
					}
				}
			}
		};

	private String logTag = "SaleReturnAddActivity";

	/**
	 * Preference key prefix for the remembered retail or wholesale choice. userKeySuffix is
	 * appended so each user and account set keeps its own value.
	 */
	private String saleReturnTypeKey = "salereturntypesavekey";
	/**
	 * MD5 of the user id joined with the account-set id, computed in initViews. If hashing throws,
	 * the plain joined string stays as the suffix.
	 */
	private String userKeySuffix = "";

	/**
	 * Menu id used for the add/edit permission lookup in onCreate. Without that permission the
	 * client field is made read-only and no name-to-id watcher is attached.
	 */
	private String menuId = "120101";
	private TitleBarView titleBar = null;
	private FormEditText otherAmtEdit = null;
	
	/**
	 * Static so it outlives this screen. It holds the linked sale id sent with the save, is set
	 * from the sale picker or a scanned bill number, and is emptied by goBack, backReload and the
	 * leave dialog. A non-empty value also shows the sale number in the base-data panel.
	 */
	public static String saleId = null;
	/**
	 * Tax-inclusive total of all lines, written by calculateMoney. The other-cost watcher adds the
	 * other cost to it when sale tax is on, so it is current only after calculateMoney has run.
	 */
	private String sumAfterTax = "";
	/**
	 * Scratch values from the last new row built in addProductInforToListData(JSONObject, double);
	 * they are copied into that row's map as TaxAmt and AfterTaxAmt.
	 */
	private String lineAfterTax = "";
	private String lineTaxAmt = "";

	/**
	 * Serial mode of the row read most recently. Both list builders set it only when a row carries
	 * the SNManage key, so a row without the key keeps the value of the row before it.
	 */
	private int snManageFlag = 0;

	private String sumBeforeTax = "";
	private String scannedBarcode = "";
	
	//0 un 1 normal
	private String viewMode = "1";//默认没有链接商品

	/**
	 * Static list of return lines, one map per row with keys such as ProductId, ProductUnit,
	 * ReturnCount, ReturnPrice, ReturnAmt, TaxRate and TaxAmt. It is handed to
	 * ResizeRelativeLayout and submitted whole by saveSaleReturn. Values may be Strings, Doubles
	 * or JSONArrays depending on which path added the row, so readers go through toString,
	 * String.valueOf or BusiUtil.getValueFromMap.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private ImageView typeImage = null;
	private DropDownView warehouseSpinner = null; 
	private String accountId = "";
	private DropDownView accountView = null; 

	private String saleUserId = "";
	private DropDownView saleUserView = null;

	private FormEditText billNoView = null;
	private FormEditText saleNoView = null;

	private FormCanEditSaleSpinner clientSpinner = null;
	
	private String branchName = "";
	private String branchId = "";
	private String scannedSaleCode = "";
	
	/**
	 * Inflated row views, rebuilt by both list builders in listData order. The empty and zero
	 * count checks read each row's amount field from here, and long-press delete removes the same
	 * index here and in listData so positions stay aligned.
	 */
	public static List<View> merchandiseViewList = null;
	
	/**
	 * A stored 2 is mapped to 0 when read from preferences or a copied bill. A value of 1 selects
	 * the wholesale prices (PFPrice, NormalPFPrice); any other value selects the retail ones.
	 */
	private int saleType = 0; //0 零售  1 批发

	/**
	 * When true, onRestart redraws the list. Picker launches clear it so returning from them does
	 * not redraw. A result can come before onRestart or, on newer Android, after onStart; onResume
	 * follows it either way and sets it back, so the next return is not skipped.
	 */
	private boolean reloadOnRestart = true;
	/**
	 * True when the chosen handler is an employee rather than a shopping guide. It decides the
	 * name suffix and is passed to the handler picker.
	 */
	private boolean isEmployeeSaleUser = true;
	/**
	 * Prevents a double submit. It is set just before saveSaleReturn and cleared only when a save
	 * or print-setting reply fails, so a second tap after success shows the same-submit toast.
	 */
	private boolean isSubmitting = false;
	/**
	 * Set from the linked sale's IsMultiWarehouse flag and only ever set to true. When true,
	 * initListView uses the default warehouse instead of the sale's, and the base-data panel keeps
	 * the warehouse picker clickable.
	 */
	private boolean isMultiWarehouse = false;
	/**
	 * First default warehouse from the system-defaults reply, kept for multi-warehouse linked
	 * sales; it stays empty in copy mode because that reply is then ignored.
	 */
	private String defaultWarehouseId = "";
	private String defaultWarehouseName = "";
	private String stockCount = "";
	private String emptyText = "";

	private boolean pendingFlag = true;
	/**
	 * Upper bound of returnable quantity per product id, refilled from each row's NeedReturnCount
	 * while building editable rows. It is keyed by product id alone, so rows of one product share
	 * the value written by the later row. Unlinked rows use Double.MAX_VALUE, which keeps +
	 * enabled.
	 */
	private Map<String,Double> neededReturnCounts = new HashMap<String,Double>();

	/**
	 * Client rank from the intent, the client picker or the first default client; it is passed to
	 * the product picker and the product edit screen.
	 */
	private String clientRank = "";

	/**
	 * Serial numbers returned from the per-row picker (request 22) for the row at
	 * snSelectPosition. While non-null, every rebuild of editable rows applies it; only opening a
	 * row's product edit screen sets it back to null.
	 */
	private JSONArray pendingSnList;

	/**
	 * Index of the row whose SN button was tapped, read from the button's tag so it matches the
	 * row that opened the picker.
	 */
	private int snSelectPosition;

	private String warehouseId = "";
	/**
	 * Sum of ReturnCount over all rows, recomputed from listData on each accepted edit and shown
	 * in total_product_count.
	 */
	private double totalReturnCount = 0;

	private boolean canIncrease = true;
	private boolean canDecrease = true;

	/**
	 * Read once when the activity object is created. When on, rows carry DiscountRate and
	 * applyDiscountPrices rewrites ReturnPrice just before submit.
	 */
	private boolean discountDetailEnabled = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();

	/**
	 * Current sale tax rate as text. findListItemIndex compares it with each row's TaxRate, so
	 * rows merge only under the same rate. It is set from the tax-rate reply and reset to
	 * defaultSaleTaxRate by every merge and add.
	 */
	public static String taxRateStr = "";
	/**
	 * Static flag that the lines come from a linked sale. Adding products by hand or by scan sets
	 * it false and linking sets it true. It gates acceptance of sale-picker and scanned-bill
	 * results, and the sending of NeedReturnCount and SaleDetailId to edit screens.
	 */
	public static boolean relateSale = true;
	/**
	 * Last sale-detail reply, kept so that a successful warehouse-unlock reply can rebuild the
	 * rows from it without querying again.
	 */
	private BusinessData saleDetailData;
	/**
	 * Online order id of the linked sale. Empty or null sends 0 to querySaleByIdForSaleReturn and
	 * anything else sends 1; it is also submitted with the bill.
	 */
	private String onlineOrderId;
	
	/**
	 * This merges an incoming row into listData when a row with the same product, unit,
	 * money-rounded price and current taxRateStr already exists; otherwise it appends the map
	 * with no cap (NeedReturnCount Double.MAX_VALUE, as for a return without a sale). Example of a
	 * merge: count 2 plus 3 at 10.00 with a 13% rate gives ReturnCount 5,
	 * ReturnAmt 50.00, TaxAmt 6.50, AfterTaxAmt 56.50. ReturnPrice must be present and ReturnCount
	 * must be a String.
	 */
	public static void addProductInforToListData(Map<String,Object> proInfo)
	{
		// Creates the list lazily so this static entry works before any screen has set it up;
		// otherwise rows go into the shared list.
		if(listData == null)
			listData = new ArrayList<Map<String, Object>>();

		// The empty-price fallback runs after the count is parsed, so a blank price is matched
		// against existing rows, and priced, as 0.00.
		String price = proInfo.get("ReturnPrice").toString();

		double addCount = StringUtil.strToDouble((String)proInfo.get("ReturnCount"));
		if(StringUtil.isStringEmpty(price))
			price = "0.00";
		// Match uses product or PTId, unit, formatted price and the static taxRateStr; -1 means
		// there is no equal row and a new one is appended.
		int position =  findListItemIndex((String)proInfo.get("ProductId"), (String)proInfo.get("ProductUnit"), price);
		if(position != -1){
			Map<String,Object> item = listData.get(position);

			// The existing count goes through toString because other paths store it as a String or
			// a Double; the sum is then stored back as formatted text with the count decimals.
			double afterAdd = StringUtil.add(StringUtil.strToDouble(item.get("ReturnCount").toString()), addCount);

			item.put("ReturnCount", StringUtil.doubleToStringForCount(afterAdd, UserLoginInfo.getInstances().getCountDecimalDigits()));

			double lineAmt = StringUtil.mul(afterAdd, StringUtil.strToDouble(price));

			// Tax for the merged row uses defaultSaleTaxRate, copied into taxRateStr first. The
			// row's own TaxRate key is not rewritten here.
			taxRateStr = defaultSaleTaxRate;

			//计算这一行的税额
			double lineTaxAmt = StringUtil.mul(lineAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));

			// Amounts are stored as formatted Strings here, while initListView stores Doubles.
			// Code that reads them must therefore parse via toString or String.valueOf and not
			// cast.
			item.put("TaxAmt", StringUtil.parseMoneyEdit("" + lineTaxAmt, BaseActivity.MoneyDecimalDigits));
			item.put("AfterTaxAmt", StringUtil.parseMoneyEdit(""+(lineTaxAmt+lineAmt), BaseActivity.MoneyDecimalDigits));
			item.put("ReturnAmt", StringUtil.parseMoneyEdit("" + lineAmt, BaseActivity.MoneyDecimalDigits));
			
			// Serials are appended only when the existing row's SNManage equals the String 1 and
			// both maps hold an SNList. SNManage must be present, or equals is called on null.
			// Serials already in the row are not filtered out.
			if(item.get("SNManage").equals("1") 
					&& item.containsKey("SNList") && proInfo.containsKey("SNList"))
			{
				JSONArray jsonArray = (JSONArray)proInfo.get("SNList");
				JSONArray snList = (JSONArray)item.get("SNList");
				for(int i=0;i<jsonArray.length();i++)
				{
					try {
						snList.put(jsonArray.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// An unlinked row has no return cap. Double.MAX_VALUE as text later feeds
			// neededReturnCounts, so the + button and the clamp in the quantity watcher never
			// limit it.
			proInfo.put("NeedReturnCount", "" + Double.MAX_VALUE);
			// UnitName mirrors ProductUnitName because the row labels and the +/- handlers read
			// UnitName.
			proInfo.put("UnitName", proInfo.get("ProductUnitName"));
			listData.add(proInfo);
		}

	}

	/**
	 * Linear scan that returns the first row equal on product, unit, price and tax rate, or -1.
	 * Package rows (those with PTId) compare the given id against PTId and skip the unit check by
	 * taking the caller's unit. Price and rate are compared as parseMoneyEdit text with
	 * MoneyDecimalDigits, so differently written values that format to the same text count as
	 * equal.
	 */
	private static int findListItemIndex(String productId, String unitId, String price)
	{
		for(int i=0;i<listData.size();i++){
			Map<String,Object> proInfo = listData.get(i);
			// ProductId is read with toString, so every row in listData must carry it.
			String tempProductId = proInfo.get("ProductId").toString();
			String tempUnitId =  BusiUtil.getValueFromMap(proInfo, "ProductUnit");
			
			if(proInfo.containsKey("PTId")){
				tempProductId = proInfo.get("PTId").toString();
				tempUnitId = unitId;
			}
			
			if(productId.equals(tempProductId) && unitId.equals(tempUnitId)
					&& StringUtil.parseMoneyEdit(price, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(proInfo, "ReturnPrice"), BaseActivity.MoneyDecimalDigits))
					&& StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(proInfo, "TaxRate"), BaseActivity.MoneyDecimalDigits)))
			{
				return i;
			}
		}
		return -1;
	}
	
	
    /**
     * Only wires the client field and starts the tax-rate and IsOpenIO queries. The rest of the
     * form is built later by initViews, once getSOBState receives the account-set state.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// The shake listener is created here but registered in onResume and removed in onStop, so
		// shaking only opens help while the screen is visible.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.sale_return_save);
		clientSpinner = (FormCanEditSaleSpinner)findViewById(R.id.clientId);
		clientSpinner.setSaleContactSearch();
		clientSpinner.setShowTip(true);
		clientSpinner.setTip("请先选择入库仓库");
		clientSpinner.setBtnEnabled(true);
		// Product type 2 skips the deadline dialog and hides the warehouse row. Other types show
		// the timeout dialog when the login reports it is past its deadline.
		if(2 != BusiUtil.getProductType()){
			if(UserLoginInfo.getInstances().getIsDeadLine()){
				showTimeoutDialog();
			}
		}else{ //产品类型2不显示仓库
			findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);
			clientSpinner.showLine(false);
		}
		
		// Without add/edit permission the client field cannot be edited. With it, typed text is
		// mapped to a client id.
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
			clientSpinner.setCanEdit(false);
		}else{
			clientSpinner.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {
					// Typing looks up a client id by exact name in the loaded client list. Before
					// initClient has loaded a list, typed names are not linked to any id.
					if(clientSpinner.getDataArray() != null && clientSpinner.getDataArray().length() > 0){
						String name = arg0.toString();
						clientSpinner.setRelateId(clientSpinner.getClientIdByClientName(name));
						clientSpinner.setRelateName(name);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
											  int arg3) {
				}

				@Override
				public void afterTextChanged(Editable arg0) {
				}
			});
		}

		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		// Both calls only start requests. The tax rate is read in handle under
		// ACT_Config_TaxRate_Sale, and the IsOpenIO flag under ACT_RealTime_IO, which then asks
		// for the account-set state.
		getDefaultTaxRate();
		queryRealTimeConfig();

		// A rank passed by the caller is kept for product pricing screens; the client picker or
		// default client may replace it later.
		if(getIntent().hasExtra("ClientRank"))
		{
			clientRank = getIntent().getStringExtra("ClientRank");
		}
    }
    
	/**
	 * A JSONException while building the request is printed and dropped, so the tax settings keep
	 * their previous values.
	 */
	public void getDefaultTaxRate(){
		try {
			saleAndStorageBusiness.querySaleTaxRateIsOpenAndValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    private void queryRealTimeConfig()
    {
		try {
				saleAndStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Runs from getSOBState when the form may be used. It clears the static listData first so rows
	 * from an earlier screen do not carry over, wires the views, fills defaults through initField,
	 * and loads a copied bill when one is passed.
	 */
	private void initViews()
	{

		listData.clear();
		otherAmtEdit = (FormEditText)findViewById(R.id.otherAmt);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("新增销售退货");
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
		
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the next state reply as a save. saveService validates first and then asks
				// for the state again.
				saveRequested = true;
				saveService();
			}
		}, "保存");
		// Save stays hidden until showListView finds at least one row.
		titleBar.setBtnRightFirst(false);

		// Recomputes the payable on every edit of the other cost. With tax on it starts from
		// sumAfterTax, otherwise from the shown sale amount, and writes the sum to both payable
		// fields and the actual refund. Example: sumAfterTax 56.50 and other 4 gives 60.50 in all
		// three, replacing any refund typed by hand.
		otherAmtEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				String lastSaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
				double shouldRefundAmt =0;

				if(isOpenSaleTaxRate == 1){
					shouldRefundAmt = StringUtil.strToDouble(sumAfterTax) + StringUtil.strToDouble(otherAmtEdit.getText());
				}else{
					shouldRefundAmt = StringUtil.strToDouble(lastSaleAmt) + StringUtil.strToDouble(otherAmtEdit.getText());
				}
				((FormEditText)findViewById(R.id.shouldReturnAmt)).setText(StringUtil.parseMoneyEdit("" + shouldRefundAmt, BaseActivity.MoneyDecimalDigits));
				((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(StringUtil.parseMoneyEdit("" + shouldRefundAmt, BaseActivity.MoneyDecimalDigits));
				((FormEditText)findViewById(R.id.realReceAmt)).setText(StringUtil.parseMoneyEdit("" + shouldRefundAmt, BaseActivity.MoneyDecimalDigits));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		// The serial-number setting is read in handle under ACT_Config_Sn and sets isOpenSn, which
		// both the list builders and the scan path consult.
		queryIsOpenSn();

		((LinearLayout)findViewById(R.id.relation_sale)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.code_btn)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.add_product_code_btn)).setOnClickListener(this);
		
		initField();
		
		typeImage = (ImageView)findViewById(R.id.type_img);
		typeImage.setOnClickListener(this);
		
		warehouseSpinner = (DropDownView)findViewById(R.id.warehouse_spinner);
		warehouseSpinner.setOnClickListener(this);
		
		accountView = (DropDownView)findViewById(R.id.account);
		accountView.setOnClickListener(this);
		
		
		// The client field starts non-focusable, so it cannot be typed into before a warehouse
		// exists. The click listener only shows a hint while warehouseId is empty. Picking a
		// warehouse, applying defaults or copying a bill makes it focusable again.
		clientAutoComplete = clientSpinner.getValueView();
		clientAutoComplete.setFocusable(false);
		clientAutoComplete.setFocusableInTouchMode(false);
        clientAutoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				if(StringUtil.isStringEmpty(warehouseId)){
					Toast.makeText(SaleReturnAddActivity.this, "请先选择入库仓库", Toast.LENGTH_LONG).show();
				}

            }
        });
		// Selecting a suggestion writes the ClientName, moves the cursor to the end and hides the
		// keyboard. A suggestion without ClientName is logged and ignored.
		clientAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				Object obj = arg0.getItemAtPosition(arg2);
				try {
					JSONObject object = (JSONObject)obj;
					String name = object.getString("ClientName");
					clientAutoComplete.setText(name);
					Selection.setSelection(clientAutoComplete.getText(), name.length());
					AndroidUtil.hideSoftInput(SaleReturnAddActivity.this,clientAutoComplete);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		billNoView = (FormEditText)findViewById(R.id.BillNo);
		saleNoView = (FormEditText)findViewById(R.id.saleNo);

		saleUserView = (DropDownView)findViewById(R.id.saleUser);
		saleUserView.setOnClickListener(this);

		
		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);
		
		// Hashing user and account-set ids gives a stable per-login key for the sale-type
		// preference.
		userKeySuffix = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
		try {
			userKeySuffix = MD5.md5(userKeySuffix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences pre = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
		// Restores the last retail or wholesale choice only if one was saved. A stored 2 is
		// treated as retail, and the icon follows the value.
		if(pre.contains(saleReturnTypeKey + userKeySuffix)){
			saleType = pre.getInt(saleReturnTypeKey + userKeySuffix,0);
			if(saleType == 2){
				saleType = 0;
			}
			ImageView imageView = (ImageView)findViewById(R.id.sale_type_img);
			if(saleType == 1){
				imageView.setImageResource(R.drawable.icon_sale_type_pf);
			}else{
				imageView.setImageResource(R.drawable.icon_sale_type_sale);
			}
		}
		
		// ReturnId in the intent means copy mode. The bill is unlinked (relateSale false) and,
		// when SaleReturnDetail JSON is present, fields and rows come from it through
		// loadFromJson. A parse error stops the copy part way through.
		if(getIntent().hasExtra("ReturnId")){
			titleBar.setTitle("复制新增销售退货");
			relateSale = false;
			if(getIntent().hasExtra("SaleReturnDetail")){
				String  saleReturnDetail = getIntent().getStringExtra("SaleReturnDetail");
				if(StringUtil.isStringNotEmpty(saleReturnDetail)){
					try {
						loadFromJson(saleReturnDetail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		((LinearLayout)findViewById(R.id.batch_delete)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Type 0 is sent to the batch delete screen. It is opened without a result, so the
				// onRestart redraw picks up any rows removed there.
				Intent intent = new Intent();
				intent.putExtra("type", "0");
				intent.setClass(SaleReturnAddActivity.this, BatchDeleteProductActivity.class);
				startActivity(intent);
			}
		});
		
		// An isReload extra of 1 forces the editable list build, whatever viewMode is.
		if(getIntent().hasExtra("isReload")){
			String isReload = getIntent().getStringExtra("isReload");
			if(isReload.equals("1")){
				buildEditableListView();
			}
		}

		initResizeLayout();
	}

	/**
	 * Gives the root resizing layout the row list, the button bar it may hide, and the two amount
	 * fields it must keep visible.
	 */
	private void initResizeLayout() {
		ResizeRelativeLayout rl = (ResizeRelativeLayout) findViewById(R.id.rl_main);
		rl.setListData(listData);
		List<View> doNotHideViewList = new ArrayList<View>();
		doNotHideViewList.add(findViewById(R.id.shouldReturnAmt));
		doNotHideViewList.add(findViewById(R.id.realReceAmt));
		rl.setDoNotHideViewList(doNotHideViewList);
		rl.setViewNeedToHide(findViewById(R.id.llBtn));
	}

	/**
	 * Fills the screen from a previous return's JSON for copy mode. Rows are copied key by key
	 * with the JSON values left as they are, rows whose ProductState is 0 are dropped, and
	 * viewMode becomes 2 so rows are read-only. Warehouse, client, account and handler are kept
	 * only when the JSON does not mark them stopped, deleted or locked.
	 */
	private void loadFromJson(String jsonStr) throws JSONException{
		
		viewMode = "2";
		JSONObject saleJsonObj = new JSONObject(jsonStr);
		// getJSONArray throws when SaleDetails is missing, and initViews catches it, so the rest
		// of the form stays at its defaults.
		JSONArray saleDetails = saleJsonObj.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		
		if(saleJsonObj.has(SaleModifyDataAdapter.PARAM_BillType)){
			saleType = saleJsonObj.getInt(SaleModifyDataAdapter.PARAM_BillType);
			if(saleType == 2){
				saleType = 0;
			}
		}
		
		listData.clear();
		for(int i=0;i<saleDetails.length();i++)
		{
			JSONObject saleDetail = saleDetails.getJSONObject(i);
			
			Iterator<String> keys = saleDetail.keys();
			
			Map<String, Object> proInfo = new HashMap<String, Object>();
			while(keys.hasNext())
			{
				String key = keys.next();
				proInfo.put(key, saleDetail.get(key));
			}
			String state = BusiUtil.getValueFromMap(proInfo, "ProductState");
			// Each filtered row shows its own toast, so a copy with several stopped products shows
			// the message several times.
			if(state.equals("0")){
				AndroidUtil.showToastMessage(SaleReturnAddActivity.this, "已为你过滤原单中停用的商品。", Toast.LENGTH_LONG);
			}else{
				listData.add(proInfo);	
			}
		}
		showListView();

		((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(
				getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_OtherAmt), BaseActivity.MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.saleNo)).setText(getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_SaleNo));
		String saleReturnDate = getStringOrEmpty(saleJsonObj, "ReturnDate");
		// When a last balance date exists and is on or after the copied return date (string
		// comparison), the date is left blank so a later one must be picked; otherwise the copied
		// date is kept.
		if (StringUtil.isStringNotEmpty(LoginActivity.LastBalanceDate)){
			if (LoginActivity.LastBalanceDate.compareTo(saleReturnDate) >= 0){
				((DropDownView)findViewById(R.id.returnDate)).setText("");
			}else {
				((DropDownView)findViewById(R.id.returnDate)).setText(saleReturnDate);
			}
		}else {
			((DropDownView)findViewById(R.id.returnDate)).setText(saleReturnDate);
		}

		// A stopped warehouse clears warehouse and branch, so the user must choose again before
		// adding products.
		if(BusiUtil.getValue(saleJsonObj, "WarehouseIsStop").equals("1")){
			warehouseId = "";
			warehouseName = "";
			warehouseSpinner.setText("","");
			branchId = "";
		}else{
			branchId = getStringOrEmpty(saleJsonObj, "BranchId");
			warehouseId = getStringOrEmpty(saleJsonObj, "WareHouseId");

			warehouseName = getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_WarehouseName);
			warehouseSpinner.setText(warehouseId, BusiUtil.getNowVersionStr(
					getStringOrEmpty(saleJsonObj, "WarehouseBranchName"), warehouseName));
		}

		// A stopped client clears the client and its branch but still passes the warehouse to the
		// spinner for later searches.
		if(BusiUtil.getValue(saleJsonObj, "ClientIsStop").equals("1")){
			clientId = "";
			clientSpinner.setText("","");
			clientSpinner.setBranchId("");
			clientSpinner.setWarehouseId(warehouseId);
			AndroidUtil.showToastMessage(SaleReturnAddActivity.this,
					getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_ClientName) + "客户已停用，请重新选择客户", Toast.LENGTH_LONG);
		}else{
			clientId = getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_ClientId);
			clientSpinner.setText(clientId, getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_ClientName));
			clientSpinner.setBranchId(branchId);
			clientSpinner.setWarehouseId(warehouseId);
		}
		// The client field becomes focusable because the copy may now have supplied a warehouse.
		clientAutoComplete.setFocusable(true);
		clientAutoComplete.setFocusableInTouchMode(true);


		if(BusiUtil.getValue(saleJsonObj, "AccountIsStop").equals("1")){
			accountId = "";
			accountView.setText("", "");
			AndroidUtil.showToastMessage(SaleReturnAddActivity.this,
					getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_AccountName) + "账户已停用，请重新选择账户", Toast.LENGTH_LONG);
		}else{
			String accountType = getStringOrEmpty(saleJsonObj, SaleListDataAdapter.PARAM_AccountType);
			// Accounts of type 1 or 2 are not copied, leaving whatever account the defaults set.
			if(!("1".equals(accountType)||"2".equals(accountType))){
				accountId = getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_AccountId);
				accountView.setText(accountId, getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_AccountName));
			}
		}

		String returnUserDel = getStringOrEmpty(saleJsonObj, "ReturnUserDel");
		saleUserId = "";
		String returnRemark = getStringOrEmpty(saleJsonObj, "ReturnRemark");

		((FormRemarkEditText)findViewById(R.id.returnRemark)).setText(returnRemark);
		if("0".equals(returnUserDel)){

			// The condition reduces to product type 1 with a handler from another branch, which
			// clears the handler. Otherwise the handler is restored, with an employee or guide
			// suffix outside product type 2, and an employee is checked for warehouse permission;
			// a negative reply clears the handler.
			if(1 == BusiUtil.getProductType()&& (1 != BusiUtil.getProductType() 
					|| !BusiUtil.getValue(saleJsonObj, "ReturnUserBranchId").equals(branchId))){
					saleUserView.setText("","");
			} else{
				saleUserId = getStringOrEmpty(saleJsonObj, "SaleUser");
				String saleUserName = getStringOrEmpty(saleJsonObj, "ReturnUserName");
				if(BusiUtil.getProductType() != 2){
					String saleUserType = getStringOrEmpty(saleJsonObj, "ReturnUserType");
					if(StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)){
						saleUserName += "（员工）";
						isEmployeeSaleUser = true;
						SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
						saleOrderBusiness.isUserHasWarehousePerm(saleUserId,warehouseId);
					}else{
						if("1".equals(saleUserType)){
							saleUserName+="（导购员）";
							isEmployeeSaleUser = false;
						}
					}
				}
				saleUserView.setText(saleUserId, saleUserName);
				}
		} else{
			saleUserView.setText("","");
		}


		// This block runs whatever the block above decided and sets the final handler. Deleted or
		// locked clears it with a toast; otherwise SaleUser and ReturnUserName are set without a
		// suffix. getString throws if ReturnUserDel, ReturnUserState or SaleUser is missing.
		if(saleJsonObj.getString("ReturnUserDel").equals("1"))
		{
			saleUserId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(SaleReturnAddActivity.this,
					"经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
		}
		else if(saleJsonObj.getString("ReturnUserState").equals("1"))
		{
			saleUserId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(SaleReturnAddActivity.this,
					"经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
		}
		else
		{
			saleUserId = saleJsonObj.getString(SaleModifyDataAdapter.PARAM_SaleUser);
			saleUserView.setText(saleUserId,saleJsonObj.getString("ReturnUserName"));
		}

		// Keeping the copied sale date makes saveService enforce return date ≥ sale date for
		// copies too.
		saleDate = getStringOrEmpty(saleJsonObj, SaleModifyDataAdapter.PARAM_SaleDate);
		((LinearLayout)findViewById(R.id.batch_delete)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("type", "0");
				intent.setClass(SaleReturnAddActivity.this, BatchDeleteProductActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Called only after a successful save, so the retail or wholesale choice is remembered per
	 * user and account set. commit writes synchronously.
	 */
	private void saveSaleTypePref(){
		getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE)
		.edit()
		.putInt(saleReturnTypeKey + userKeySuffix, saleType)
		.commit();
	}
	
	/**
	 * Clears reloadOnRestart first so the onRestart that follows a picker does not rebuild the
	 * list. Branches that start a row-changing query set it back to true. A null intent is ignored
	 * entirely, including a cancelled scan.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		reloadOnRestart = false;
		if(null != data)
		{
			// Result codes 221 and 222 are tested before any request code, so they take precedence
			// whichever request was made.
			if(resultCode == 221)
			{ //双击删除后返回
				showListView();
			}else if(resultCode == 222){
				// A scanned bill number is also kept in scannedSaleCode for the sale list. Its
				// reply under QuerySaleIdBySaleNo loads the sale only while relateSale is true.
				reloadOnRestart = true;
				scannedSaleCode = data.getStringExtra("Barcode");
				if(StringUtil.isStringNotEmpty(scannedSaleCode)){
					try {
						saleAndStorageBusiness.querySaleIdBySaleNo(scannedSaleCode,true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if(requestCode == 102){
				// Request 102 is the bill-number scan from code_btn; only RESULT_OK with a
				// non-empty code queries the sale.
				if (resultCode == RESULT_OK) {
					reloadOnRestart = true;
					scannedSaleCode = data.getStringExtra("SCAN_RESULT");
					if(StringUtil.isStringNotEmpty(scannedSaleCode)){
						try {
							saleAndStorageBusiness.querySaleIdBySaleNo(scannedSaleCode,true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}else if(requestCode == 22 && resultCode == 2){
				// Request 22 is the per-row serial picker. The array is stored and applied to the
				// row at snSelectPosition during the rebuild; a malformed array leaves the
				// previous pendingSnList in place.
				String snList = data.getStringExtra("SNList");
				try {
					pendingSnList = new JSONArray(snList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				buildEditableListView();
			} else if(requestCode == 101){
				// Request 101 is the product scan. The lookup sends warehouse, sale type, client
				// text and branch, and its reply is handled under ACT_QueryMerchandiseByBarCode.
				if (resultCode == RESULT_OK) {
					reloadOnRestart = true;
					scannedBarcode = data.getStringExtra("SCAN_RESULT");
					
					if(StringUtil.isStringNotEmpty(scannedBarcode)){
						try {
							saleAndStorageBusiness.queryMerchandiseByBarCode(scannedBarcode, warehouseId, "1", "", "1",
									"1", 2, saleType, clientSpinner.getText(), branchId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}else if(requestCode == INTENT_TO_SELECT_SALE){
				// A sale is accepted only when linking is still active. Without a SaleId nothing
				// is queried, but saleId is still overwritten.
				if(resultCode == 1 && relateSale){
					reloadOnRestart = true;
					SaleReturnAddActivity.saleId = data.getStringExtra("SaleId");
					onlineOrderId = data.getStringExtra("OnlineOrderId");
					try {
						if(StringUtil.isStringNotEmpty(SaleReturnAddActivity.saleId))
							saleAndStorageBusiness.querySaleByIdForSaleReturn(SaleReturnAddActivity.saleId,"1", "", StringUtil.isStringEmpty(onlineOrderId)?0:1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if(1 == requestCode){
				// Warehouse picker: it stores warehouse and branch names and enables the client
				// field. Side effects on the handler and client list run only when the branch
				// changes.
				warehouseId = data.getStringExtra("Id");
				warehouseName = data.getStringExtra("Name");
				branchName = data.getStringExtra("BranchName");
				warehouseSpinner.setText(warehouseId,warehouseName);
				clientAutoComplete.setFocusable(true);
				clientAutoComplete.setFocusableInTouchMode(true);

				if(!branchId.equals(data.getStringExtra("BranchId")))
				{
					branchId = data.getStringExtra("BranchId");
					// Moving into the login's own branch makes the logged-in user the handler,
					// with an employee suffix outside product type 2; any other branch clears the
					// handler.
					if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())){
						saleUserView.setText("","");
					}else{
						String saleUserName = UserLoginInfo.getInstances().getUserName();
						if(2 != BusiUtil.getProductType()){
							saleUserName += "（员工）";
							saleUserView.setText(UserLoginInfo.getInstances().getUserId(),saleUserName);
						}
						else
						 saleUserView.setText(UserLoginInfo.getInstances().getUserId(),saleUserName);
					}
					
					// System-branch users in product type 1 reload the client list for the new
					// branch so suggestions match it.
					if(UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()){
						try {
							saleAndStorageBusiness.queryCustomerList(branchId, "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				clientSpinner.setBranchId(branchId);
				clientSpinner.setWarehouseId(warehouseId);
				clientSpinner.setIsSelectContact(true);
				
				try {
					// Defaults for the branch are requested every time; applyDefaultSettings only
					// fills the warehouse when none is set, so the picked warehouse stays.
					saleAndStorageBusiness.querySystemAllDefault(branchId);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
				
			}
			else if(10 == requestCode){
				// Client picker: result 2 returns from a typed search, and result 5 returns a
				// chosen client with RelateId.
				if(resultCode == 2){
					if(data.getBooleanExtra("IsFromSearchButton", false)){
						// Posted with a 100 ms delay rather than run inline, so focus and the
						// keyboard are requested after onActivityResult has returned. Setting the
						// same text again puts the cursor at its end.
						clientSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								clientSpinner.getValueView().requestFocus();
								Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getValueView().getText().toString().length());
								//选择输入客户回来
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								// Flag 2 is InputMethodManager.SHOW_FORCED.
								imm.showSoftInput(clientSpinner.getValueView(), 2);
								String name = clientSpinner.getText();
								clientSpinner.setText(name);
								Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
							}
						}, 100);
					}
				}else if(resultCode == 5){
					if(data.hasExtra("RelateId")){
						clientId = data.getStringExtra("RelateId");
						this.clientAutoComplete.setFocusableInTouchMode(false);
						this.clientAutoComplete.setFocusable(false);
						clientSpinner.setText(clientId, data.getStringExtra("RelateName"));
						this.clientAutoComplete.setFocusable(true);
						this.clientAutoComplete.setFocusableInTouchMode(true);
						if(data.hasExtra("ClientRank"))
							clientRank = data.getStringExtra("ClientRank");

						if(data.getBooleanExtra("IsFromSearchButton", false)){
							clientSpinner.postDelayed(new Runnable() {
								@Override
								public void run() {
									clientSpinner.getValueView().requestFocus();
									Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
									//选择输入客户回来
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(clientSpinner.getValueView(), 2);
								}
							}, 100);
						}
					}
				}
			}
			else if(7 == requestCode){
				accountId = data.getStringExtra("Id");
				accountView.setText(accountId,data.getStringExtra("Name"));
			}
			else if(3 == requestCode){
				// The handler name gets an employee or guide suffix outside product type 2;
				// isEmployeeSaleUser defaults to true when the extra is missing.
				saleUserId = data.getStringExtra("Id");
				isEmployeeSaleUser = data.getBooleanExtra("IsEmployee", true);
				String saleUserName = data.getStringExtra("Name");
				if(2 != BusiUtil.getProductType()){
					if(isEmployeeSaleUser){
						saleUserName +="（员工）";
					}else{
						saleUserName +="（导购员）";
					}
				}
				saleUserView.setText(saleUserId,saleUserName);
			}
			//如果是选择序列号之后返回的
			else if (requestCode == 2 && resultCode == 2 && data.hasExtra("SNList")) {
				// Serial picker for a scanned product. An empty selection adds nothing. Otherwise
				// the serials are put into the saved scan Data and the count equals their number,
				// so 3 serials add or merge a row with count 3.
				String snList = data.getStringExtra("SNList");
				JSONArray snInfoArr = null;
				try {
					snInfoArr = new JSONArray(snList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (snInfoArr == null || snInfoArr.length() == 0) {
					// 如果没有选中任何序列号，则不保存商品进本地购物车
					return;
				}
				JSONObject saveJson = null;
				try {
					saveJson = this.scanResultData.getJSONObject(
							BusinessData.PARAM_DATA).put("SNList", snInfoArr);
					this.addScannedProduct(saveJson, snInfoArr.length(), scannedProductId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}        
		}
	}    	
	
	/**
	 * Opens the sale list in selection mode with the last scanned sale number. The choice comes
	 * back under INTENT_TO_SELECT_SALE.
	 */
	public void gotoSelectSaleListPage(){
		Intent intent = new Intent();
		intent.putExtra("classType", "returnedSale_selectBuy");
		intent.putExtra("SaledBarCode", scannedSaleCode);
		intent.setAction(WiseActions.SaleList_Action);
		startActivityForResult(intent, INTENT_TO_SELECT_SALE);
	}
	
    /**
     * Sets the return date to now with time shown, then starts three queries: the client list
     * (branch-limited only for product type 1), the next bill number, and the defaults for the
     * user's branch.
     */
    public void initField()
    {
       try {
       
    		((DropDownView)findViewById(R.id.returnDate)).setText(CommonUtil.getNowTimeStr());
    		((DropDownView)findViewById(R.id.returnDate)).setShowHMS(true);
    		
    		String contactId = UserLoginInfo.getInstances().getContactId();
    		String sobId = UserLoginInfo.getInstances().getSobId();

    		String branchId = "";
    		if(1 == BusiUtil.getProductType())
    			branchId = UserLoginInfo.getInstances().getBranchId();
    		
    		saleAndStorageBusiness.queryCustomerList(branchId, "");
    		saleAndStorageBusiness.queryBillNoByType(CommonBusiness.SetType_SaleReturn,contactId,sobId);
    		saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
		}  catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Turns a sale-detail reply into return rows. Lines with nothing left to return are dropped.
     * The price is the sale price times the bill discount rate, the count is what is still
     * returnable, and amounts and tax are stored as Doubles. It then sets warehouse, client,
     * account and handler from the sale, or stops with a message when nothing is left, the
     * warehouse is stopped or the client is stopped.
     */
    public void initListView(BusinessData tmp)
    {
     
    	try {
    		JSONObject jsonObject = tmp.getData().getJSONObject(BusinessData.PARAM_DATA);
    		
    		JSONArray array = jsonObject.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
    		String discountRateStr = getStringOrEmpty(jsonObject, 
    				SaleModifyDataAdapter.PARAM_DiscountRate);
    		// DiscountRate arrives as a percentage, so 95 becomes 0.95 and scales every line
    		// price.
    		double discountRate = StringUtil.strToDouble(discountRateStr);
    		discountRate = discountRate/100;
    		listData.clear();
    		
    		// Only a 1 changes the flag; other values leave it as it was.
    		int isMultiWarehouseInt = BusiUtil.getValue(jsonObject, 
    				"IsMultiWarehouse", 0);
    		if(isMultiWarehouseInt == 1){
    			isMultiWarehouse = true;
    		}
    		
    		// BillType is used as is here. Unlike loadFromJson, 2 is not mapped to 0, and a 2
    		// later selects the retail sale-number display in the base-data panel.
    		if(jsonObject.has(SaleModifyDataAdapter.PARAM_BillType)){
    			saleType = jsonObject.getInt(SaleModifyDataAdapter.PARAM_BillType);
    		}
    		
			for(int i=0;i<array.length();i++)
			{
				JSONObject saleDetail = array.getJSONObject(i);
				// NoReturnCount is read with toString, so every detail line must carry it or the
				// whole load stops in the catch.
				double noReturnCount = StringUtil.strToDouble(saleDetail.get(
						PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
				if(noReturnCount <= 0)
					continue;

				Map<String, Object> proInfo = new HashMap<String, Object>();
				Iterator<String> keys = saleDetail.keys();
				while(keys.hasNext())
				{
					String key = keys.next();
					// getString turns every value into text, including SNList, which is replaced
					// by the real JSONArray below.
					proInfo.put(key, saleDetail.getString(key));
				}

				String salePrice = getStringOrEmpty(saleDetail, 
						SaleModifyDataAdapter.PARAM_SalePrice);
				// Example: sale price 20 with bill discount 95 gives ReturnPrice 19.00 after money
				// formatting.
				String returnPrice = StringUtil.objectToDoubleString(salePrice);
				double returnPriceDouble = StringUtil.strToDouble(returnPrice);
				String totalPrice = returnPriceDouble * discountRate + "";
				returnPrice = StringUtil.parseMoneyEdit(totalPrice, BaseActivity.MoneyDecimalDigits);
				// With per-line discounts on and a nonzero RefPrice, DiscountRate is price over
				// reference times 100 at two decimals; for example 19.00 over 25.00 gives 76.
				String refPrice = BusiUtil.getValueFromMap(proInfo, "RefPrice");
				if(discountDetailEnabled){
					if(StringUtil.strToDouble(refPrice) != 0){
						proInfo.put("DiscountRate", DoubleUtil.getPriceStr(
								DoubleUtil.mul(DoubleUtil.div(returnPrice, refPrice), 100.0), 2));
					}
				}
				proInfo.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice, returnPrice);
				boolean isHasSN = false;
				if(saleDetail.has("SNList")){
					JSONArray snUnitList = saleDetail.getJSONArray("SNList");
					if(snUnitList != null && snUnitList.length() != 0){
						isHasSN = true;
					}
					proInfo.put("SNList", snUnitList);
				}
				proInfo.put("IsHasSN", isHasSN);

				// A sale link without LendId caps by NeedReturnCount instead of NoReturnCount. A
				// line that passed the first filter can still be dropped if NeedReturnCount is 0
				// or less.
				if (saleDetail.has(
						SaleModifyDataAdapter.PARAM_NeedReturnCount) && StringUtil.isStringEmpty(BusiUtil.getValue(
								jsonObject, "LendId"))) {
					// 销售单关联时
					noReturnCount = StringUtil.strToDouble(getStringOrEmpty(saleDetail, 
							SaleModifyDataAdapter.PARAM_NeedReturnCount));
				}
				proInfo.put("ReturnRemark", BusiUtil.getValue(saleDetail, "SaleRemark"));
				proInfo.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount, noReturnCount);

				// Example: 19.00 times 3 gives ReturnAmt 57.0, and rate 13 then gives TaxAmt about
				// 7.41 and AfterTaxAmt about 64.41, stored as unrounded Doubles.
				double retAmt = StringUtil.strToDouble(proInfo.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice)
						.toString()) * noReturnCount;
				proInfo.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt, retAmt);
				String taxRateStr = getStringOrEmpty(saleDetail, 
						SaleModifyDataAdapter.PARAM_TaxRate);
				double taxRate = StringUtil.strToDouble(StringUtil.parseMoneyStrToDecimal(taxRateStr));
				proInfo.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate, taxRate);
				proInfo.put(ReturnedPurchasedDetailDataAdapter.PARAM_Id, StringUtil.objectToDoubleString(
						getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_Id)));
				proInfo.put(ReturnedPurchasedDetailDataAdapter.PARAM_AfterTaxAmt, retAmt*taxRate/100 + retAmt);
				proInfo.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxAmt, retAmt*taxRate/100);
				if(noReturnCount > 0)
					listData.add(proInfo);
			}
			// When nothing is returnable, the header is left untouched and the previous rows are
			// already cleared.
			if(listData.size() <= 0){
				AndroidUtil.showToastMessage(baseContext, "对不起,当前选择的销售单已无商品可以进行退货操作,请重新选择!", Toast.LENGTH_LONG);
				return;
			}
			
			((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_OtherAmt), BaseActivity.MoneyDecimalDigits));
			((FormEditText)findViewById(R.id.saleNo)).setText(getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_SaleNo));
			
			// A multi-warehouse sale uses the branch default warehouse when one exists; otherwise
			// the choice is cleared so the user must pick one.
			if(isMultiWarehouse){
    			if(StringUtil.isStringNotEmpty(defaultWarehouseId)){
					warehouseId = defaultWarehouseId;
					warehouseName = defaultWarehouseName;
				}else{
					warehouseId = "";
					warehouseSpinner.setText("");
				}
			}else{
				// A stopped single warehouse shows an alert whose only button closes the screen.
				if(BusiUtil.getValue(jsonObject, "WarehouseIsStop").equals("1")){
					alert("仓库"+getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_WarehouseName)+"已停用",
							"知道了",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									SaleReturnAddActivity.this.finish();
								}
							});
					return;
				}else{
					warehouseId = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_WarehouseId);
					warehouseSpinner.setText(warehouseId, BusiUtil.getNowVersionStr(getStringOrEmpty(jsonObject, "BranchName"), getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_WarehouseName)));
				}
			}
			clientId = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_ClientId);
			// Header fields are filled only for an active client, and the client spinner is then
			// locked to the sale's client.
			if(!BusiUtil.getValue(jsonObject, "ClientIsStop").equals("1")){
				clientSpinner.setText(clientId, getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_ClientName));
				clientSpinner.setState(false,false);
				branchId = getStringOrEmpty(jsonObject, WareHouseListAdapter.PARAM_BranchId);
				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
				
				try {
					// Warns when the received amount is below the sale's FAReceAmt; a parse
					// problem is printed and skipped.
					double amt = StringUtil.strToDouble(getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_FAReceAmt));
					double receAmt = StringUtil.strToDouble(getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_ReceAmt));
					if(receAmt < amt){
						AndroidUtil.showToastMessage(this,"当前关联销售单有欠款，请注意实退金额。",Toast.LENGTH_LONG);
					}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
				
				
				if(BusiUtil.getValue(jsonObject, "AccountIsStop").equals("1")){
					accountId = "";
					accountView.setText("","");
					AndroidUtil.showToastMessage(SaleReturnAddActivity.this,
							getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_AccountName) + "账户已停用，请重新选择账户", Toast.LENGTH_LONG);
				}else{
					String accountType = getStringOrEmpty(jsonObject, SaleListDataAdapter.PARAM_AccountType);
					if(!("1".equals(accountType)||"2".equals(accountType))){
						accountId = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_AccountId);
						accountView.setText(accountId, getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_AccountName));
					}
				}
				
				String saleUserDel = getStringOrEmpty(jsonObject, "SaleUserDel");
				
				// showListView runs before the handler is set, so it may fill in the logged-in
				// user for an empty handler, and the code below can then replace that.
				showListView();
				if("0".equals(saleUserDel))
				{
					
					if(1 == BusiUtil.getProductType()&& (1 != BusiUtil.getProductType() 
							|| !BusiUtil.getValue(jsonObject, "SaleUserBranchId").equals(branchId))){
							saleUserView.setText("");
					}else{
								saleUserId = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_SaleUser);
								String saleUserName = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_SaleUserName);
								if(BusiUtil.getProductType() != 2){
									String saleUserType = getStringOrEmpty(jsonObject, "SaleUserType");
									if(StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)){
										saleUserName += "（员工）";
										isEmployeeSaleUser = true;
										SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
										saleOrderBusiness.isUserHasWarehousePerm(saleUserId,warehouseId);
									}else{
										if("1".equals(saleUserType)){
											saleUserName+="（导购员）";
											isEmployeeSaleUser = false;
										}
									}
								}
								saleUserView.setText(saleUserId, saleUserName);
					}
				}
				else
				{
					saleUserView.setText("");
				}
				saleDate = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_SaleDate);
			}else{
				// With a stopped client the rows stay in listData but are not drawn here, and the
				// toast asks for the client to be enabled first.
				clientId = "";
				clientSpinner.setText("","");
				clientSpinner.setBranchId("");
				clientSpinner.setWarehouseId(warehouseId);
				AndroidUtil.showToastMessage(SaleReturnAddActivity.this,
						getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_ClientName) + "当前客户已停用，请启用该客户之后再进行该操作", Toast.LENGTH_LONG);
			}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }

  
    /**
     * Returns an empty string for a missing key; getString gives the text form of numbers and
     * other values.
     */
    private String getStringOrEmpty(JSONObject json, String key){
    	String retStr = "";
    	if(json.has(key)){
    		try {
				retStr = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retStr;
    }
    
    /**
     * Both the editable bill number and its read-only label get the value; a reply without BillNo
     * throws to handle.
     */
    public void initReturnNo(BusinessData businessData) throws JSONException
    {
    	JSONObject jsonObject = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
    	String returnNo = jsonObject.getString(BusinessData.PARAM_BillNo);
    	
    	billNoView.setText(returnNo);
    	((TextView)findViewById(R.id.billNo_txt)).setText(returnNo);
    }
    
    /**
     * Clears the shared rows and the linked sale id before finishing, so the next opening starts
     * empty.
     */
    public void goBack()
    {
    	listData.clear();
    	SaleReturnAddActivity.saleId = "";
		finish(); 	
    }
    
    /**
     * Runs after a successful save. It empties the shared state, flags list screens to reload,
     * posts ReloadEvent, and then asks for the print setting of type 2; handlePrintSetting
     * finishes the screen.
     */
    public void backReload()
    {
    	listData.clear();
    	SaleReturnAddActivity.saleId = "";
    	
    	BaseListActivity.isRunReloadOnce = true;
    	
		EventBus.getDefault().post(new ReloadEvent());
    	try {
			saleAndStorageBusiness.getSettingByUserIdAndType("2");// 2标识销售退货
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 处理打印设置信息提醒功能
     * @param businessData
     * @throws JSONException
     */
    private void handlePrintSetting(BusinessData businessData) throws JSONException{
    	// Offers immediate printing only when NowPrint is 1 and the user has print permission on
    	// saleReturnMenuId. Both dialog answers and the no-print path finish the screen. HasData
    	// false leaves NowPrint at 0.
    	JSONObject jsObject = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
    	boolean hasData = jsObject.getBoolean("HasData");
    	String nowPrint ="0";
    	String isEnlargeFont = "0";
    	if(hasData){
			JSONObject settingData = jsObject.getJSONObject("SettingData");
			nowPrint = settingData.getString("NowPrint");
			isEnlargeFont = BusiUtil.getValue(settingData, "IsEnlargeFont");
		}
    	if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(
				saleReturnMenuId, BusiUtil.PERM_PRINT)){
			// A final copy is needed because the listener is an anonymous class.
			final String fontSizeEnlarge = isEnlargeFont; 
    		confirm("立即打印该单据吗？", "确定", "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(SaleReturnAddActivity.this, PrintPreviewActivity.class);
					intent.putExtra("classType", SaleReturnDetailActivity.class.getName());
					intent.putExtra("BusiId", savedBillId);
					intent.putExtra("Type", "2");
					intent.putExtra("IsMultiWarehouse", "0");
					intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);					
					startActivity(intent);
					SaleReturnAddActivity.this.finish();
				}
			},new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SaleReturnAddActivity.this.finish();
				}
			});
    	}else {
    		finish();
		}
    }
    
    /**
     * First stage of saving. It checks the client, runs Validator over seven header fields, then
     * checks serial counts, date order, and empty or zero counts in editable mode, and asks for
     * confirmation when the actual refund exceeds the payable. If everything passes it calls
     * querySOBState, and the submit happens in getSOBState. Any exception is printed and nothing
     * is saved.
     */
    public void saveService()
    {
    	try {
    		String billNo = billNoView.getText();
    		String returnDate = ((DropDownView)findViewById(R.id.returnDate)).getText();
    		String saleUserId = saleUserView.getSelectValue();
    		String realReceAmt = ((FormEditText)findViewById(R.id.realReceAmt)).getText();//实退金额
    		// The client check comes first because the client is not among the fields Validator
    		// checks.
    		clientId = clientSpinner.getText();
    		if(StringUtil.isStringEmpty(clientId))
    		{
    			AndroidUtil.showToastMessage(baseContext,  "请输入/选择客户", Toast.LENGTH_LONG);
    			return;
    		}
    		String accountId = accountView.getSelectValue();
    		String warehouseId = warehouseSpinner.getSelectValue();

    		JSONArray array = new JSONArray();
    		// Validator returns CanExecute and an error message built from these Tip labels;
    		// MustInput marks required values.
    		array.put(new JSONObject().put(Validator.Param_Tip, "销售退货编号")
    				.put(Validator.Param_MustInput, true).put(Validator.Param_Value, billNo).put(Validator.Param_FieldType, 4));
    		array.put(new JSONObject().put(Validator.Param_Tip, "其他费用")
    				.put(Validator.Param_MustInput, false).put(Validator.Param_Value, otherAmtEdit.getText()).put(Validator.Param_Type, 10));
    		array.put(new JSONObject().put(Validator.Param_Tip, "退货日期")
    				.put(Validator.Param_MustInput, true).put(Validator.Param_Value, returnDate).put(Validator.Param_FieldType, 2));
    		array.put(new JSONObject().put(Validator.Param_Tip, "结算账户")
    				.put(Validator.Param_MustInput, true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2));
    		array.put(new JSONObject().put(Validator.Param_Tip, "入库仓库")
    				.put(Validator.Param_MustInput, true).put(Validator.Param_Value, warehouseId).put(Validator.Param_FieldType, 2));
    		array.put(new JSONObject().put(Validator.Param_Tip, "经手人")
    				.put(Validator.Param_MustInput, true).put(Validator.Param_Value, saleUserId).put(Validator.Param_FieldType, 2));
    		array.put(new JSONObject().put(Validator.Param_Tip, "实退金额")
    				.put(Validator.Param_MustInput, true).put(Validator.Param_Value, realReceAmt).put(Validator.Param_Type, 10));
    	
    		JSONObject validateJson = Validator.validatorData(array);
    		if(!validateJson.getBoolean(Validator.Param_CanExecute)){
    			alert(validateJson.getString(Validator.Param_ErrorMsg));
    			return;
    		}
    		if(!isSnCountMatched()){
    			alert("商品开启序列号，则商品数量和序列号数量需一致");
    			return;
    		}
			// Dates compare as strings, so compareTo ≥ 1 means the sale date sorts after the
			// return date; equal dates pass.
			if(StringUtil.isStringNotEmpty(saleDate) && saleDate.compareTo(returnDate)>=1){
				alert("关联销售单退货，退货日期不能小于销售日期");
				return;
			}
    		// Only viewMode 1 checks the amount fields, so read-only modes skip both count checks.
    		if(isAllAmountEmpty()){
				AndroidUtil.showToastMessage(this,"退货数量不能为空",Toast.LENGTH_LONG);
    			return;
    		}
    		if (hasZeroReturnCount()){
    			AndroidUtil.showToastMessage(this,"退货数量不能0",Toast.LENGTH_LONG);
    			return;
    		}
			double totalAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.shouldReturnAmt)).getText().toString());
			double ref = StringUtil.strToDouble(realReceAmt);
			// Example: payable 60.50 with actual 70 asks for confirmation, and querySOBState runs
			// only on OK; equal amounts go straight on.
			if(ref>totalAmt){
				confirm("实退金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						querySOBState();
					}
				});

				return;
			}

			querySOBState();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Returns true as soon as any single row's amount text is empty, not only when all of them
	 * are.
	 */
	private boolean isAllAmountEmpty() {
		if("1".equals(viewMode)){
			for (View view : merchandiseViewList) {
				EditText amount = (EditText) view.findViewById(R.id.amount);
				if (StringUtil.isStringEmpty(amount.getText().toString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when any row's amount parses to 0, so one zero-count row blocks the save.
	 */
	private boolean hasZeroReturnCount(){
		if("1".equals(viewMode)){
			for (View view : merchandiseViewList) {
				EditText amount = (EditText) view.findViewById(R.id.amount);
				if (StringUtil.strToDouble(amount.getText().toString())==0.0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checked only with serial numbers on and IsOpenIO 0, for rows whose SNManage is neither empty
	 * nor 0. Such a row fails on count 0, on a missing SNList, or when the list length differs
	 * from the count, for example count 3 with 2 serials. SNList is reparsed from its toString, so
	 * array and text forms both work; an empty list passes.
	 */
	private boolean isSnCountMatched(){
		
		if(listData == null || listData.size() == 0){
			return true;
		}
		
		boolean flag = true;
		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> item = listData.get(i);
			// SNManage and ReturnCount are read with toString, so a row without them throws, and
			// saveService then stops silently.
			String snManageType = item.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
			double amount = StringUtil.strToDouble(item.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());

			if(isOpenSn && IsOpenIO == 0 && !"0".equals(snManageType) && !StringUtil.isStringEmpty(snManageType)){
				if(amount == 0 )
					return false;

				if(item.containsKey("SNList")) {
					String snListStr = item.get("SNList").toString();
					JSONArray snList = null;
					try {
						snList = new JSONArray(snListStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int len = snList != null? snList.length():0;
					if(len != amount){
						flag = false;
						break;
					}
				}else
					return false;

			}
		}
		return flag;
	}

	public void getSOBState(BusinessData businessData) throws JSONException
	{
		// The state is kept in the inherited field for other checks.
		state = businessData.getData().getInt(BusinessData.PARAM_DATA);
		if(saveRequested)
		{
			// A failed store check stops the save without submitting.
			if(!canChangeStore(this,true))
				return;

			String billNo = billNoView.getText();
			String returnDate = ((DropDownView)findViewById(R.id.returnDate)).getText();
			String shouldRetrunAmt = ((FormEditText)findViewById(R.id.shouldReturnAmt)).getText();
			String realReceAmt = ((FormEditText)findViewById(R.id.realReceAmt)).getText();
			String remark = ((FormRemarkEditText)findViewById(R.id.returnRemark)).getText().toString();
			String saleUserId = ((DropDownView)findViewById(R.id.saleUser)).getSelectValue();
			String accountId = ((DropDownView)findViewById(R.id.account)).getSelectValue();
			String otherAmt = ((FormEditText)findViewById(R.id.otherAmt)).getText();
			clientId = clientSpinner.getText();
			String userId = UserLoginInfo.getInstances().getUserId();
			String saleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
			String rateAmt = "0";
			if(isOpenSaleTaxRate ==1)
				rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();

			if (!isSubmitting) {
				isSubmitting = true;
				// Prices become undiscounted just before submit; a failed reply in handle puts
				// back the shown price from DiscountPrice.
				applyDiscountPrices();
				// This sends the static saleId and the warehouseId and branchId fields, while
				// saveService validated the warehouse spinner's selected value.
				saleAndStorageBusiness.saveSaleReturn(rateAmt,isOpenSaleTaxRate + "", saleType + "", IsOpenIO + "",
						branchId, otherAmt, warehouseId, accountId,
						billNo, saleId, returnDate, clientId, saleUserId,
						userId, saleAmt, shouldRetrunAmt, realReceAmt, remark, listData, "0",onlineOrderId);
			}else {
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
			}
		}
		else
		{
			// State 0 builds the form only when canChangeStore() is false; 2 shows a closed
			// message and leaves; 3 offers inventory unlock or leaves; any other value builds the
			// form.
			if(state == 0)
			{
				if(!canChangeStore())
				{
					initViews();				
				}
			}
			else if(state == 2)		
			{
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SaleReturnAddActivity.this.finish();
					}
				});
			}
			else if(3 == state){
				if(BusiUtil.getInventoryPerm()){
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。",
							"去解锁", "取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent();
									intent.setAction(WiseActions.InventoryCountsList_Action);
									startActivity(intent);
									finish();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									finish();
								}
							});
				}else{
					alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							baseAct.finish();
						}
					});
				}
			}
			else
			{
				initViews();
			}
		}
	}
	
	/**
	 * Single callback for all replies, routed on getActionName. Success replies update fields or
	 * start the next step. A failed save or print-setting reply clears isSubmitting and restores
	 * ReturnPrice from DiscountPrice before the error dialog. JSON errors are printed and dropped.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
		if(result instanceof BusinessData)
		{
			BusinessData businessData = (BusinessData)result;
			// getBoolean throws if RP_IsSuccess is missing, and the outer catch swallows it.
			if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess))
			{
				if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName()))
				{
					getSOBState(businessData);
				}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData.getActionName())){
					// After the warehouse is unlocked, the stored sale reply is loaded as if it
					// had not been locked.
					initListView(saleDetailData);
				}else if("SaleAndStorageBusiness.QuerySaleIdBySaleNo".equals(businessData.getActionName())){
					JSONObject resultObj = businessData.getData();
					String saleId = "";
					// Product type 51 returns an object with SaleId and OnlineOrderId; other types
					// return the id itself as Data.
					if(BusiUtil.getProductType() == 51){
	        			saleId = resultObj.getJSONObject("Data").get("SaleId").toString();
	        		    onlineOrderId = resultObj.getJSONObject("Data").getString("OnlineOrderId");
	        		}else{
	        			saleId = resultObj.getString("Data");
	        		}
					
					if(StringUtil.isStringEmpty(saleId)){
						AndroidUtil.showToastMessage(this,"未扫描到销售单",Toast.LENGTH_LONG);
					}else{
						// The sale is loaded only while linking is active, so a bill scanned after
						// products were added by hand is ignored.
						if(saleId != null && relateSale){
							SaleReturnAddActivity.saleId = saleId;
							saleAndStorageBusiness.querySaleByIdForSaleReturn(SaleReturnAddActivity.saleId,"1", "", StringUtil.isStringEmpty(onlineOrderId)?0:1);
						}
					}
				}
				// 选择往来单位
				if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(businessData.getActionName()))
				{
					// This is a second if chain after the first one; action names do not repeat
					// between the two chains.
					initClient(businessData);
				}else if("ACT_Config_TaxRate_Sale".equals(businessData.getActionName())){
					JSONObject resultObj = businessData.getData();
					JSONObject data = resultObj.getJSONObject("Data");
	    			// ConfigValue 1 turns tax on and sets both the default and the static
	    			// taxRateStr; any other value clears the default and leaves taxRateStr
	    			// unchanged.
	    			isOpenSaleTaxRate = data.getInt("ConfigValue");
	    			if(isOpenSaleTaxRate == 1)
	    			{
		    			defaultSaleTaxRate = resultObj.getJSONObject("Data").getString("TaxRate");
		    			taxRateStr = defaultSaleTaxRate;
	    			}
	    			else
	    			{
	    				defaultSaleTaxRate = "";
	    			}
				}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(businessData.getActionName())) {
					initReturnNo(businessData);
				}else if("SaleAndStorageBusiness.ACT_Sale_QuerySaleById".equals(businessData.getActionName())){
					
					((TextView)findViewById(R.id.select_sale_text)).setText("重新选择销售单");
					
			    	((LinearLayout)findViewById(R.id.batch_delete)).setVisibility(View.VISIBLE);
					
					// The reply and warehouse are stored before the lock check, so the unlock
					// button and the later rebuild both have them.
					this.saleDetailData = businessData;
					JSONObject jsonObject = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
					this.warehouseId = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_WarehouseId);
					warehouseName = getStringOrEmpty(jsonObject, SaleModifyDataAdapter.PARAM_WarehouseName);
					// A locked warehouse offers quick unlock; its success reply goes through
					// ACT_WareHouse_UpdateWarehouseLockState to initListView.
					if(BusiUtil.getValue(jsonObject, "IsLocked").equals("1")){
						confirm("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									new SaleAndStorageBusiness(SaleReturnAddActivity.this)
											.updateWarehouseLockState(warehouseId, warehouseName, false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}else{
						initListView(businessData);
					}
				}else if("ACT_SaleReturn_SaveSaleReturn".equals(businessData.getActionName())){
					JSONObject resultObj = businessData.getData();
					Toast.makeText(this, resultObj.getString(BusinessData.RP_Message),Toast.LENGTH_LONG).show();
				    // Data holds the new bill id, used for printing and the help module choice.
				    savedBillId = resultObj.getString("Data");
					saveSaleTypePref();
					backReload(); // 提交完成后，修改启动标识为true，则会重新加载列表数据
				}else if("ACT_Config_Sn".equals(businessData.getActionName())) {
        			JSONObject resultObj = businessData.getData();
        			JSONObject data = resultObj.getJSONObject("Data");
        			// A ConfigValue other than 0 or 1 leaves isOpenSn unchanged.
        			int flag = data.getInt("ConfigValue");
        			if(0 == flag)
        			{
        				isOpenSn = false;
        			}
        			else if(1 == flag)
        			{
        				isOpenSn = true;
        			}
        			
        		}else if("ACT_QueryMerchandiseByBarCode".equals(businessData.getActionName())){
        			scanResultData = businessData.getData();
        			checkResultDataForScan(scanResultData);
        		}else if("ACT_querySystemAllDefault".equals(businessData.getActionName())){
        			// Defaults are ignored in copy mode so copied values stay. The first default
        			// warehouse is also kept for multi-warehouse linked sales.
        			if(!getIntent().hasExtra("ReturnId")){
        				JSONObject resultObject = businessData.getData();
        				JSONObject jsonObject = resultObject.getJSONObject("Data");
        				if(jsonObject.has("DefaulstWarehouseList") 
        						&& jsonObject.getJSONArray("DefaulstWarehouseList").length()>0){
    						defaultWarehouseId = jsonObject.getJSONArray("DefaulstWarehouseList")
    								.getJSONObject(0).getString("WarehouseId");
    						defaultWarehouseName = jsonObject.getJSONArray("DefaulstWarehouseList")
    								.getJSONObject(0).getString("WarehouseName");
    					}
        				applyDefaultSettings(jsonObject);
        			}
				}else if("ACT_RealTime_IO".equals(businessData.getActionName())) {
					JSONObject resultObj = businessData.getData();
					JSONArray dataArr = resultObj.getJSONArray("Data");
					if(dataArr.length()>0){
						int len = dataArr.length();
						for (int i = 0; i < len; i++) {
							JSONObject config = dataArr.getJSONObject(i);
							// Only ConfigCode IsOpenIO is read, and the last match wins.
							if(config.getString("ConfigCode").equals("IsOpenIO"))
								IsOpenIO = config.getInt("ConfigValue");
						}
					}
					// Asking for the state only after IsOpenIO is known means the form is built
					// with the serial and IsOpenIO rules already set.
					querySOBState();
				}else if("ACT_getSettingByUserIdAndType".equals(businessData.getActionName())){
					handlePrintSetting(businessData);
				}else if("ACT_SaleOder_isUserHasWarehousePerm".equals(businessData.getActionName()))
				{
					JSONObject resultObj = businessData.getData();
					boolean isHasPerm = resultObj.getBoolean("Data");
					// A handler without rights on the chosen warehouse is cleared and must be
					// picked again.
					if(!isHasPerm)
					{
						saleUserId = "";
						saleUserView.setText("","");
					}
				}
				
			}
			else
			{
				if("ACT_SaleReturn_SaveSaleReturn".equals(businessData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(businessData.getActionName())){
					isSubmitting = false;
					if(discountDetailEnabled){
						for (Map<String, Object> proInfo : listData){
							if(proInfo.containsKey("DiscountPrice"))
								proInfo.put("ReturnPrice", proInfo.get("DiscountPrice"));
						}
					}
				}
				sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
			}
		}
		} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}       	

    /**
     * Fills an empty branch with the user's branch and an empty warehouse with the first default.
     * A set warehouse enables the client field and takes the first default client name or clears
     * it; no warehouse clears and locks the field. The first default account replaces any current
     * account.
     */
    private void applyDefaultSettings(JSONObject jsonObject){

    	try {
			if(StringUtil.isStringEmpty(branchId)){
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
		     }

			if(jsonObject.has("DefaulstWarehouseList")){
				 JSONArray defaultWarehouseList = jsonObject.getJSONArray("DefaulstWarehouseList");
					// The default warehouse is applied only while warehouseId is empty, so a
					// picked or linked warehouse is never replaced.
					if(defaultWarehouseList.length()>0 && StringUtil.isStringEmpty(warehouseId)){
						warehouseId = defaultWarehouseList.getJSONObject(0).getString("WarehouseId");
						warehouseName = defaultWarehouseList.getJSONObject(0).getString("WarehouseName");
						warehouseSpinner.setText(warehouseId, BusiUtil.getNowVersionStr(branchName ,warehouseName));
						clientSpinner.setWarehouseId(warehouseId);
					}
			}

			if(StringUtil.isStringNotEmpty(warehouseId)){
				clientSpinner.setClickable(true);
				clientAutoComplete.setFocusable(true);
				clientAutoComplete.setFocusableInTouchMode(true);
				if(jsonObject.has("DefaulstClientList")){
				     JSONArray defaultClientList = jsonObject.getJSONArray("DefaulstClientList");
				     if(defaultClientList.length()>0){
				    	 clientSpinner.setText(defaultClientList.getJSONObject(0).getString("ClientName"));
						if(defaultClientList.getJSONObject(0).has("ClientRank"))
							clientRank = defaultClientList.getJSONObject(0).getString("ClientRank");
					 }else {
					     clientSpinner.setText("","");
				     }
				}else{
					clientSpinner.setText("","");
				}
			}else{
				clientSpinner.setText("","");
				clientAutoComplete.setFocusable(false);
				clientAutoComplete.setFocusableInTouchMode(false);
			}
			
			if(jsonObject.has("DefaulstAccountList")){
				JSONArray defaultAccountList = jsonObject.getJSONArray("DefaulstAccountList");
				if(defaultAccountList.length()>0){
					accountId = defaultAccountList.getJSONObject(0).getString("AccountId");
					accountView.setText(accountId, defaultAccountList.getJSONObject(0).getString("AccountName"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * HasData false only shows a toast. SN-managed products with serials on and IsOpenIO 0 go
     * through the serial picker (request 2), whose result adds the row; others add one unit right
     * away.
     */
    public void checkResultDataForScan(JSONObject resultObj){
		try {
			boolean hasData = resultObj.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData");
			if(hasData){
				resultObj = resultObj.getJSONObject(BusinessData.PARAM_DATA);
				int SNManage = resultObj.getInt("SNManage");
				scannedProductId = resultObj.getString("ProductId");
				if(isOpenSn && SNManage != 0 && IsOpenIO == 0){
					Intent intent = new Intent();
					intent.putExtra("ProductId", scannedProductId);
					intent.putExtra("WarehouseId", warehouseId);
					intent.setAction(WiseActions.AddSn_Action);
					intent.putExtra("ClassType", "addSaleReturnProductEdit");
					intent.putExtra("Position",-1);
					intent.putExtra("ProductId", scannedProductId);
					intent.putExtra("WarehouseName", warehouseName);
					intent.putExtra("BranchName", branchName);
					startActivityForResult(intent, 2);
				}else{
					addScannedProduct(resultObj,1, scannedProductId);
				}
			}else{
				AndroidUtil.showToastMessage(this,"未扫描到商品",Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Adds bestCount units through the JSON overload and redraws the whole list.
     */
    private void addScannedProduct(JSONObject data, int bestCount, String productId){
    	addProductInforToListData(data, bestCount);
    	showListView();
    }
    
    /**
     * Merges or appends a scanned product. The price is SalePrice unless saleType is 1 (PFPrice).
     * An equal row gets the count added and its amounts recomputed; otherwise a new row takes the
     * unit, price, tax at defaultSaleTaxRate, no return cap, and RefPrice and DiscountRate from
     * the retail or wholesale reference. Example: 2 at 12.00 with rate 13 gives 24.00, 3.12 and
     * 27.12.
     */
    public void addProductInforToListData(JSONObject data, double addCount)
	{
		if(listData == null)
			listData = new ArrayList<Map<String, Object>>();

		try {
			String price = "";
			if(saleType != 1){
				price = data.getString("SalePrice");
			}else{
				price = data.getString("PFPrice");
			}
			if(StringUtil.isStringEmpty(price))
				price = "0.00";
			String productId = data.getString("ProductId");
			// Matching uses UnitId as sent, while a new row with IsMain 0 stores curUnitId
			// instead.
			int position =  findListItemIndex(productId,data.getString("UnitId"), price);
			if(position != -1){
				Map<String,Object> item = listData.get(position);

				double afterAdd = StringUtil.add(StringUtil.strToDouble((String)item.get("ReturnCount")), addCount);

				item.put("ReturnCount", StringUtil.doubleToStringForCount(afterAdd, UserLoginInfo.getInstances().getCountDecimalDigits()));

				double lineAmt = StringUtil.mul(afterAdd, StringUtil.strToDouble(price));

				taxRateStr = defaultSaleTaxRate;

				//计算这一行的税额
				double lineTaxAmt = StringUtil.mul(lineAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));

				item.put("TaxAmt", StringUtil.parseMoneyEdit("" + lineTaxAmt, BaseActivity.MoneyDecimalDigits));
				item.put("AfterTaxAmt", StringUtil.parseMoneyEdit(""+(lineTaxAmt+lineAmt), BaseActivity.MoneyDecimalDigits));
				item.put("ReturnAmt", StringUtil.parseMoneyEdit("" + lineAmt, BaseActivity.MoneyDecimalDigits));

				// The scanned serials are appended only when the row's SNManage is the String 1
				// and it already has an SNList.
				if(item.get("SNManage").equals("1") && item.containsKey("SNList")){
					JSONArray jsonArray = data.getJSONArray("SNList");
					JSONArray snList = (JSONArray)item.get("SNList");
					for(int i=0;i<jsonArray.length();i++){
						snList.put(jsonArray.get(i));
					}
				}
			}else{

				Map<String,Object> proInfor = new HashMap<String,Object>();

				snManageFlag = data.getInt("SNManage");
				String productCode = data.getString("ProductCode");
				String unitId = data.getString("UnitId");
				String productName = data.getString("ProductName");
				
				if(StringUtil.isStringEmpty(price))
				{
					price = "0.00";
				}
				String unitName = "";
				String unitRatio = "";

				// IsMain 0 means the scan was for a non-main unit, so name, ratio and id come from
				// the cur fields.
				if("0".equals(BusiUtil.getValue(data, "IsMain"))){
					unitName = data.getString("curUnitName");
					unitRatio = data.getString("curUnitRatio");
					unitId = data.getString("curUnitId");
				}else{
					unitName = data.getString("UnitName");
					unitRatio = data.getString("UnitRatio");
				}
				String isDecimal = data.getString("IsDecimal");
				
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				double amt = StringUtil.strToDouble(price) * addCount;
				taxRateStr = defaultSaleTaxRate;
				//计算这一行的税额
				double lineTaxAmt = StringUtil.strToDouble(taxRateStr) * amt/100.0;
				// Kept as formatted money text in fields, then copied into the new row below.
				this.lineTaxAmt = StringUtil.parseMoneyEdit("" + lineTaxAmt, BaseActivity.MoneyDecimalDigits);
				this.lineAfterTax = StringUtil.parseMoneyEdit("" + (lineTaxAmt + amt), BaseActivity.MoneyDecimalDigits);

				proInfor.put(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE, "" + snManageFlag);
				proInfor.put("UnitRatio", unitRatio);

				proInfor.put("TaxRate", taxRateStr);
				proInfor.put("TaxAmt", this.lineTaxAmt);
				proInfor.put("AfterTaxAmt", this.lineAfterTax);

				proInfor.put("ProductCode", productCode);
				proInfor.put("ProductUnitName", unitName);
				proInfor.put("ProductUnit", unitId);
				proInfor.put("ProductName", productName);
				proInfor.put("ProductId", productId);
				proInfor.put("ReturnAmt", StringUtil.parseMoneyEdit("" + amt, BaseActivity.MoneyDecimalDigits));
				proInfor.put("ReturnPrice", StringUtil.parseMoneyEdit("" + price, BaseActivity.MoneyDecimalDigits));
				proInfor.put("ReturnCount",StringUtil.doubleToStringForCount(addCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
				proInfor.put("ContactId", contactId);
				proInfor.put("IsDecimal", isDecimal);
				proInfor.put("SOBId", sobId);
				proInfor.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
				proInfor.put("ReturnRemark", "");
				proInfor.put("SaleId", "");
				// Scanned rows have no return cap, like rows from the static adder.
				proInfor.put("NeedReturnCount", "" + Double.MAX_VALUE);
				proInfor.put("UnitName", unitName);
	    		proInfor.put("CurStoreCount", "");

				// DiscountRate compares the row price with the retail or wholesale reference,
				// matching the RefPrice stored below.
				if(discountDetailEnabled){
					if(saleType != 1) {
						proInfor.put("DiscountRate", ProductUtils.computeDiscountRate(data.getString("LSPrice"), price));
					}else {
						proInfor.put("DiscountRate", ProductUtils.computeDiscountRate(data.getString("NormalPFPrice"), price));
					}
				}
				if(saleType != 1) {
					proInfor.put("RefPrice", data.getString("LSPrice"));
				}else {
					proInfor.put("RefPrice", data.getString("NormalPFPrice"));
				}

				if(data.has("SNList")){
					JSONArray snList = data.getJSONArray("SNList");
					proInfor.put("SNList", snList);
				}

				listData.add(proInfor);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRestart() {
		// Redraws when returning from screens opened without a result, such as product edit or
		// batch delete. After a picker the flag is already false, so this run only resets it.
		if(reloadOnRestart){
			showListView();
		}else{
			reloadOnRestart = true;
		}
		super.onRestart();
	}
	
    @SuppressWarnings("static-access")
	public void initClient(BusinessData businessData) throws JSONException
    {
    	// Gives the raw client array to the spinner; the text watcher in onCreate uses it to look
    	// up names.
    	JSONObject clientListObj = businessData.getData();
		JSONArray array = clientListObj.getJSONArray(BusinessData.PARAM_DATA);
		String[][] data = new String[array.length()][2];
		for (int i = 0; i < array.length(); i++) {
			String[] tmp = new String[2];
			JSONObject record = array.getJSONObject(i);
			tmp[0]=record.getString(SaleModifyDataAdapter.PARAM_ClientId);
			tmp[1]=record.getString(SaleModifyDataAdapter.PARAM_ClientName);
			data[i]=tmp;
		}
    	clientSpinner.setDataArray(array);
    	clientSpinner.initDropDownListStyle();
    }
    	
    /**
     * Redraws for the current listData. With rows it picks the panel set and builder by viewMode,
     * shows the list, info and buttons, recomputes money, enables save, and fills an empty handler
     * with the logged-in user when the branch is theirs. Without rows it hides those parts and
     * save; mode 2 still builds the empty simple list. It always keeps the soft keyboard hidden.
     */
    public void showListView()
    {
		int totalCount = listData.size();

		if(totalCount > 0)
		{
			if("1".equals(viewMode)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_three).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_five).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				findViewById(R.id.batch_delete).setVisibility(View.VISIBLE);
				buildEditableListView();
			}else if("0".equals(viewMode)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				buildSimpleListView();
			}else if("2".equals(viewMode)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				buildSimpleListView();
			}
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_product_tip)).setText("已选"+totalCount+"种");
			
			// Totals are recomputed only when rows exist.
			calculateMoney();

			findViewById(R.id.has_product_top_line).setVisibility(View.VISIBLE);
			findViewById(R.id.has_product_bottom_line).setVisibility(View.VISIBLE);

			titleBar.setBtnRightFirst(true);

			// The handler defaults to the logged-in user only in their own branch and only while
			// the handler text is empty.
			if(branchId.equals(UserLoginInfo.getInstances().getBranchId()) && StringUtil.isStringEmpty(saleUserView.getText())){
				String saleUserName = UserLoginInfo.getInstances().getUserName();
				if(2 != BusiUtil.getProductType()){
					saleUserName += "（员工）";
					saleUserView.setText(UserLoginInfo.getInstances().getUserId(),saleUserName);
				}
				else
					saleUserView.setText(UserLoginInfo.getInstances().getUserId(),saleUserName);
			}
		}
		else
		{
			if("2".equals(viewMode)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				buildSimpleListView();
			}
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.batch_delete).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txt_product_tip)).setText("");
			findViewById(R.id.has_product_top_line).setVisibility(View.GONE);
			findViewById(R.id.has_product_bottom_line).setVisibility(View.GONE);
			
			titleBar.setBtnRightFirst(false);
			
			findViewById(R.id.batch_delete).setVisibility(View.GONE);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

    }

	/**
	 * Read-only rows show name with form and properties, price, count with unit, amount and a
	 * package mark. Tapping opens the package or product edit screen with the row's values and
	 * position, and long press deletes after confirmation. The shown counts are summed into
	 * total_product_count.
	 */
	private void buildSimpleListView() {
		LinearLayout ll = (LinearLayout)findViewById(R.id.listView);
		ll.removeAllViews();
		SaleReturnAddActivity.merchandiseViewList = new ArrayList<View>();
		int totalCount = listData.size();
		double totalProductCount = 0;
		for (int i = 0; i < totalCount; i++) {
			View itemView = getLayoutInflater().inflate(R.layout.bill_product_list_item,null);
			SaleReturnAddActivity.merchandiseViewList.add(itemView);
			final Map<String, Object> proInfo = listData.get(i);
			
			if(i == 0){
				itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			if(proInfo.containsKey(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE))
			{
				snManageFlag = StringUtil.StringToInt(BusiUtil.getValueFromMap(proInfo, MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE));
			}
			if(StringUtil.isStringNotEmpty(String.valueOf(proInfo.get("ReturnRemark")))){
				itemView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			String productForm = "";
			if(proInfo.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
				productForm = String.valueOf(proInfo.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			
			String propertyList = "";
			if(proInfo.containsKey("PropertyList")){
				propertyList = BusiUtil.formatPropertyList(proInfo.get("PropertyList").toString());
			}
			
			TextView productNameTextView = (TextView)itemView.findViewById(R.id.productName);
		    ((TextView)itemView.findViewById(R.id.productName)).setText(
		    String.valueOf(proInfo.get(SaleModifyDataAdapter.PARAM_ProductName))
		    + (StringUtil.isStringEmpty(productForm)?"":"/" + productForm) + (StringUtil.isStringEmpty(propertyList)?"":"/" + propertyList));
			final String productId = BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ProductId);
			TextView amtTextView = (TextView)itemView.findViewById(R.id.totalAmt);

	    	((TextView)itemView.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(
				  BusiUtil.getValueFromMap(proInfo, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice), BaseActivity.MoneyDecimalDigits));
	    	String curUnitName = BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ProductUnitName);
	    	if(StringUtil.isStringEmpty(curUnitName) && proInfo.containsKey("UnitName")){
				curUnitName = proInfo.get("UnitName").toString();
			}
	    	
		   // The count is formatted by the row's IsDecimal with the login's count decimals before
		   // it is shown and summed.
		   String count = StringUtil.getCountByUnit(BusiUtil.getValueFromMap(proInfo, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount),
					BusiUtil.getValueFromMap(proInfo, ReturnedPurchasedDetailDataAdapter.PARAM_IsDecimal),
					UserLoginInfo.getInstances().getCountDecimalDigits());

		   ((TextView)itemView.findViewById(R.id.count)).setText(count + curUnitName);

		   // The total adds the displayed count text, so it matches what each row shows.
		   totalProductCount += StringUtil.strToDouble(count);

		   if(SaleReturnAddActivity.relateSale){
			   ((TextView)itemView.findViewById(R.id.count)).setText(count + curUnitName);
		   }

			LinearLayout item_main = (LinearLayout)itemView.findViewById(R.id.item_main);


   			amtTextView.setText(StringUtil.parseMoneyView(BusiUtil.getValueFromMap(proInfo, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt), BaseActivity.MoneyDecimalDigits));

			final String packageId = BusiUtil.getValueFromMap(proInfo, "PTId");
			if(StringUtil.isStringNotEmpty(packageId))
			{
				itemView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}
			else
			{
				itemView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			final int position = i;

	    	// Edit screens start without a result, so reloadOnRestart stays true and onRestart
	    	// redraws after the edit.
	    	item_main.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						if(StringUtil.isStringNotEmpty(packageId))
						{
							intent.setAction(WiseActions.SaleReturnProductPackageEdit_Action);
							intent.putExtra("PTId", packageId);

							if(proInfo.containsKey("ReturnRemark")){
								intent.putExtra("ReturnRemark", proInfo.get("ReturnRemark").toString());
							}
						intent.putExtra("ReturnCount", proInfo.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
						intent.putExtra("ReturnPrice", proInfo.get(SaleModifyDataAdapter.PARAM_ReturnPrice).toString());
						intent.putExtra("TaxRate", proInfo.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt", proInfo.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("ActionType", WiseActions.SaleReturnAdd_Action);
						intent.putExtra("Position", position);
						intent.putExtra("ProductName", proInfo.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(proInfo, "RefPrice"));
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(proInfo, "PackageDetail"));
							if(SaleReturnAddActivity.relateSale && proInfo.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)){
								intent.putExtra("NeedReturnCount", proInfo.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
							}
						if(discountDetailEnabled){
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(proInfo, "DiscountRate"));
						}
					}
						else
						{
							intent.putExtra("ProductId", productId);
                    		intent.putExtra("WarehouseId", warehouseId);
                    		
                    		intent.putExtra("BranchName", branchName);	
                    		intent.putExtra("BranchId", branchId);	
                    		intent.putExtra("WarehouseName", warehouseName);
                    		if(proInfo.containsKey("ReturnRemark")){
                    			intent.putExtra("ReturnRemark", proInfo.get("ReturnRemark").toString());
							}
                    		intent.putExtra("RefPrice", BusiUtil.getValueFromMap(proInfo, "RefPrice"));
                    		
                    		intent.putExtra("ReturnCount", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ReturnCount));
							intent.putExtra("ReturnPrice", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ReturnPrice));
							intent.putExtra("TaxRate", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_TaxRate));
							if(SaleReturnAddActivity.relateSale && proInfo.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)){
								intent.putExtra("NeedReturnCount", proInfo.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
							}
							intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_TaxAmt));
		                    intent.putExtra("UnitId", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ProductUnit));
					    	if(proInfo.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)){
					    		intent.putExtra("UnitName", proInfo.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());	
							}else if(proInfo.containsKey(SaleModifyDataAdapter.PARAM_UnitName)) {
								intent.putExtra("UnitName", proInfo.get(SaleModifyDataAdapter.PARAM_UnitName).toString());
							}
					    	intent.putExtra("IsDecimal", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_IsDecimal));
		                    intent.putExtra("ActionType", WiseActions.SaleReturnAdd_Action);
		                    if(SaleReturnAddActivity.relateSale){
		                        intent.putExtra("SaleDetailId", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_Id));
		                    }
		                    intent.putExtra("Position", position);
		                    intent.putExtra("IsHasSN", (Boolean) proInfo.get("IsHasSN"));
		                    intent.putExtra("SaleType", saleType);
		                    if(proInfo.containsKey("SNList")){
		                    	intent.putExtra("SNList", proInfo.get("SNList").toString());
		                    }
							if(saleType != 1){
			                    intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(proInfo, "PriceType"), "1"));
							}else{
								intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(proInfo, "PriceType"), "2"));
							}
							intent.putExtra("ContactName", clientSpinner.getText());
							intent.putExtra("ClientRank", clientRank);
							if(discountDetailEnabled) {
								intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(proInfo, "DiscountRate"));
							}
		                    intent.setAction(WiseActions.SaleReturnProductEdit_Action);
						}
						baseAct.startActivity(intent);
					}
			    });
		   
	    	// The captured position is the index at build time. Delete removes that index from
	    	// both lists and redraws, which rebuilds every listener with fresh indices.
	    	item_main.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					confirm("确定要删除选中的退货商品吗？", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							merchandiseViewList.remove(position);
							ll.removeView(itemView);
							listData.remove(position);
							showListView();
						}
					});
					return true;
				}
			});
		  
	    	ll.addView(itemView);
		}

		FormEditText totalProductCountEdit = (FormEditText)findViewById(R.id.total_product_count);
		totalProductCountEdit.setText(StringUtil.formatCount(totalProductCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
	}
	/**
	 * 刷新为可编辑列表
	 */
	private void buildEditableListView() {
		// Builds editable rows with a quantity field, +/- buttons and an SN button. Each row sets
		// its product's limit in neededReturnCounts. SN-managed rows (serials on, IsOpenIO 0) hide
		// +/- and lock the field, so only the SN picker changes their count. A pending SN result
		// is applied during the build, and the field's watcher keeps ReturnCount, ReturnAmt,
		// totals and money in step.
		totalReturnCount = 0;
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		SaleReturnAddActivity.merchandiseViewList = new ArrayList<View>();
		int size = listData.size();
		for(int index=0; index<size; index++){
			View view = getLayoutInflater().inflate(R.layout.return_add_product_item,null);
			SaleReturnAddActivity.merchandiseViewList.add(view);
			final Map<String, Object> proInfo = listData.get(index);
			
			final int position = index;
			
			if(index == 0){
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			final ImageView shortBtn = (ImageView) view.findViewById(R.id.short_btn);
			final ImageView plusBtn = (ImageView) view.findViewById(R.id.plus_btn);
			final EditText amount = (EditText) view.findViewById(R.id.amount);
			final String productId = BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ProductId);
			// Every row must carry NeedReturnCount or toString throws. Scanned and statically
			// added rows carry Double.MAX_VALUE as text.
			neededReturnCounts.put(productId, 
					StringUtil.strToDouble(proInfo.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString()));
			
			Button mustAddSnBtn = (Button)view.findViewById(R.id.must_add_sn_btn);
			if(proInfo.containsKey(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE))
			{
				snManageFlag = StringUtil.StringToInt(BusiUtil.getValueFromMap(proInfo, MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE));
			}
			// Only rows with a nonzero serial mode are locked, and only while serials are on and
			// IsOpenIO is 0.
			if(snManageFlag != 0 && isOpenSn && IsOpenIO == 0){
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				mustAddSnBtn.setVisibility(View.VISIBLE);
				amount.setEnabled(false);
			}
			
			// The tag holds the row index and is read back on click to set snSelectPosition.
			mustAddSnBtn.setTag(index);
			mustAddSnBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("NeedReturnCount", 
							(Serializable) neededReturnCounts.get(productId));
					intent.setAction(WiseActions.SelectSn_Action);
					intent.putExtra("classType", "addSaleReturnForM");
					intent.putExtra("SaleDetailId", 
							BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_Id));
					snSelectPosition = (Integer) mustAddSnBtn.getTag();
					if(proInfo.containsKey("SNList")){
						intent.putExtra("SNList", proInfo.get("SNList").toString());
					}
					startActivityForResult(intent, 22);
				}
			});
			
			/*
			 * 更新存放数量的文本框内容
			 */
			stockCount  = StringUtil.getStockCount(BusiUtil.getValueFromMap(proInfo, 
					ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount));
			
			String productForm = "";
			if(proInfo.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
				productForm = String.valueOf(proInfo.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			
			String propertyList = "";
			if(proInfo.containsKey("PropertyList")){
				propertyList = BusiUtil.formatPropertyList(proInfo.get("PropertyList").toString());
			}
			
			((TextView)view.findViewById(R.id.productName)).setText(
					String.valueOf(proInfo.get(SaleModifyDataAdapter.PARAM_ProductName))
					+ (StringUtil.isStringEmpty(productForm)?"":"/" + productForm) + (StringUtil.isStringEmpty(propertyList)?"":"/" + propertyList));
			((TextView)view.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(
					BusiUtil.getValueFromMap(proInfo, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice), BaseActivity.MoneyDecimalDigits));
			String curUnitName = BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ProductUnitName);
			if(StringUtil.isStringEmpty(curUnitName) && proInfo.containsKey("UnitName")){
				curUnitName = proInfo.get("UnitName").toString();
			}
			String count = StringUtil.getCountByUnit(BusiUtil.getValueFromMap(proInfo, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount),
					ReturnedPurchasedDetailDataAdapter.PARAM_IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			((TextView)view.findViewById(R.id.count)).setText(count + curUnitName);
			((EditText)view.findViewById(R.id.amount)).setText(count);
			

			totalReturnCount += StringUtil.strToDouble(BusiUtil.getValueFromMap(proInfo, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount));
			if(SaleReturnAddActivity.relateSale){
				((TextView)view.findViewById(R.id.count)).setText(count + curUnitName);
			}

			LinearLayout item_main = (LinearLayout)view.findViewById(R.id.item_main);
			
			final String packageId = BusiUtil.getValueFromMap(proInfo, "PTId");
			if(StringUtil.isStringNotEmpty(packageId))
			{
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}
			else
			{
				view.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}

			// Button states are set from the initial count before any listener runs.
			updateCountButtons(amount, shortBtn, plusBtn, neededReturnCounts.get(productId).doubleValue());

			//处理选择序列号返回后列表发生的变化
			if (pendingSnList!=null ) {
				// Applied on every rebuild until cleared. The selected row's count becomes the
				// serial count (for example 4 serials give 4) and it takes the array; every row
				// then rewrites ReturnCount from its field, ReturnAmt as count times price, and
				// the total.
				if(index==snSelectPosition){
					amount.setText(StringUtil.doubleToStringForCount(StringUtil.strToDouble("" + pendingSnList.length()), 
							UserLoginInfo.getInstances().getCountDecimalDigits())); 
					proInfo.put("SNList", pendingSnList);
				}
				proInfo.put("ReturnCount", amount.getText().toString());
				LogUtil.w(logTag, "amount.getText().toString()="+amount.getText().toString());
				calculateMoney();
				
				totalReturnCount = 0;
				for(Map<String, Object> item : listData){
					totalReturnCount += StringUtil.strToDouble(item.get("ReturnCount").toString());
				}
				// ReturnAmt here is plain doubleToString, not money formatted; calculateMoney
				// parses it again.
				proInfo.put("ReturnAmt", 
						StringUtil.doubleToString(StringUtil.strToDouble(amount.getText().toString())
						* StringUtil.strToDouble(proInfo.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString())));
				LogUtil.d(logTag, "totalSaleCount--->"+totalReturnCount);
				FormEditText totalProductCountEdit = (FormEditText)findViewById(R.id.total_product_count);
				totalProductCountEdit.setText(StringUtil.formatCount(totalReturnCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
				((TextView)view.findViewById(R.id.count)).setText(amount.getText().toString() + proInfo.get("UnitName").toString());
				
			}
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();

					if(StringUtil.isStringNotEmpty(packageId))
					{
						intent.setAction(WiseActions.SaleReturnProductPackageEdit_Action);
						intent.putExtra("PTId", packageId);

						if(proInfo.containsKey("ReturnRemark")){
							intent.putExtra("ReturnRemark", proInfo.get("ReturnRemark").toString());
						}
						intent.putExtra("ReturnCount", proInfo.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
						intent.putExtra("ReturnPrice", proInfo.get(SaleModifyDataAdapter.PARAM_ReturnPrice).toString());
						intent.putExtra("TaxRate", proInfo.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt", proInfo.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("ActionType", WiseActions.SaleReturnAdd_Action);
						intent.putExtra("Position", position);
						intent.putExtra("ProductName", proInfo.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(proInfo, "RefPrice"));
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(proInfo, "PackageDetail"));
						if(discountDetailEnabled){
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(proInfo, "DiscountRate"));
						}
						if(SaleReturnAddActivity.relateSale && proInfo.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)){
							intent.putExtra("NeedReturnCount", proInfo.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
						}
					}
					else
					{
						intent.putExtra("ProductId", productId);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("BranchName", branchName);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("WarehouseName", warehouseName);
						if(proInfo.containsKey("ReturnRemark")){
							intent.putExtra("ReturnRemark", proInfo.get("ReturnRemark").toString());
						}
						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(proInfo, "RefPrice"));
						intent.putExtra("ReturnCount", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ReturnCount));
						intent.putExtra("ReturnPrice", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ReturnPrice));
						intent.putExtra("TaxRate", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_TaxRate));
						if(SaleReturnAddActivity.relateSale && proInfo.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)){
							intent.putExtra("NeedReturnCount", proInfo.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
						}
						intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_TaxAmt));
						intent.putExtra("UnitId", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_ProductUnit));
						if(proInfo.containsKey(SaleModifyDataAdapter.PARAM_UnitName)){
							intent.putExtra("UnitName", proInfo.get(SaleModifyDataAdapter.PARAM_UnitName).toString());
						}else if(proInfo.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)){
							intent.putExtra("UnitName", proInfo.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
						}
						intent.putExtra("IsDecimal", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_IsDecimal));
						intent.putExtra("ActionType", WiseActions.SaleReturnAdd_Action);
						if(SaleReturnAddActivity.relateSale){
							intent.putExtra("SaleDetailId", BusiUtil.getValueFromMap(proInfo, SaleModifyDataAdapter.PARAM_Id));
						}
						intent.putExtra("Position", position);
						intent.putExtra("IsHasSN", (Boolean) proInfo.get("IsHasSN"));
						intent.putExtra("SaleType", saleType);
						// Opening a product's edit screen clears pendingSnList, so later rebuilds
						// stop applying the old serial result.
						pendingSnList = null;
						if(proInfo.containsKey("SNList")){
							intent.putExtra("SNList", proInfo.get("SNList").toString());
						}
						if(saleType != 1){
							intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(proInfo, "PriceType"), "1"));
						}else{
							intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(proInfo, "PriceType"), "2"));
						}
						if(discountDetailEnabled){
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(proInfo, "DiscountRate"));
						}
						intent.putExtra("ContactName", clientSpinner.getText());
						intent.setAction(WiseActions.SaleReturnProductEdit_Action);
					}
					baseAct.startActivity(intent);
				}
			};
			
			item_main.setOnClickListener(clickListener);

			// Acts only above 1, so the button never takes the count below 1; 2.5 becomes 1.5.
			// setText also fires the watcher, which updates the row map.
			shortBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String rightStr = amount.getText().toString();
					if(StringUtil.strToDouble(rightStr)> 1)
					{
						try {
			 	    			 if(StringUtil.isStringEmpty(rightStr)){
			 	    					amount.setText("0");
			 	    			 }else{
			 	    				if(StringUtil.strToDouble(rightStr)> 1){
			 	    					//已经判断了大于1较小之后，现在无论是否为小数 只要减去1个就可以 结果一定是大于等于0的。
			 	    					amount.setText(StringUtil.formatCount((StringUtil.strToDouble(rightStr)-1), UserLoginInfo.getInstances().getCountDecimalDigits()));
			 	    				}
			 	    			 }
			         		} catch (Exception e) {
			 	    			amount.setText("0");
			         		}
						
						//为了处理已经大于1和中间0的情况 每次按钮点击 重新计算EditText右侧的箭头状态
						updateCountButtons(amount, shortBtn, plusBtn, neededReturnCounts.get(productId).doubleValue());
				    	calculateMoney();
			         	
					    ((TextView)view.findViewById(R.id.count)).setText(amount.getText().toString() + proInfo.get("UnitName").toString());
					}
				}
			});
			
			// Acts only below the limit. 4 with limit 5 becomes 5 and + then greys out. With limit
			// 5.5, 4.9 becomes 5.9, which the watcher clamps to 5.5.
			plusBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String rightStr = amount.getText().toString();
					
					if(StringUtil.strToDouble(rightStr) < neededReturnCounts.get(productId))
					{
						try {
			 	    	   	 if(StringUtil.isStringEmpty(rightStr)){
			 	    		     	amount.setText("1");
			 	    			 }else{
			 	    				amount.setText(StringUtil.formatCount((StringUtil.strToDouble(rightStr)+1), UserLoginInfo.getInstances().getCountDecimalDigits()));
			 	    			 }
			         		} catch (Exception e) {
			         			amount.setText("1");
			         		}
						//为了处理已经大于1和中间0的情况 每次按钮点击 重新计算EditText右侧的箭头状态
						updateCountButtons(amount, shortBtn, plusBtn, neededReturnCounts.get(productId).doubleValue());
				    	calculateMoney();
				    	

					    ((TextView)view.findViewById(R.id.count)).setText(amount.getText().toString() + proInfo.get("UnitName").toString());
	
					}
				}
			});
			// Checks each edit. An invalid number restores previousText, decimals are cut to whole
			// numbers for packages and for non-decimal units, and values above the limit are
			// clamped. Each correction calls setText, which runs the watcher again with the
			// corrected text. Only an accepted value updates ReturnCount, ReturnAmt, the total
			// count, money and buttons. Example: with limit 3, typing 5 shows 3.
			amount.addTextChangedListener(new TextWatcher() {
				// Filled in beforeTextChanged so an invalid edit can be rolled back.
				String previousText = "";
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					if(!StringUtil.isStringEmpty(amount.getText().toString()))
					{
						String checkStr = amount.getText().toString();
     					if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(checkStr))
     					{
							AndroidUtil.showToastMessage(SaleReturnAddActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
     						amount.setText(StringUtil.formatCount(previousText, UserLoginInfo.getInstances().getCountDecimalDigits()));
     					}
     					else if(s.toString().contains(".") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(proInfo, "PTId")))
     					{
     						AndroidUtil.showToastMessage(BaseActivity.baseAct, "商品套餐数量必须输入整数",Toast.LENGTH_SHORT);	
     						amount.setText(StringUtil.doubleStrToIntStr(s.toString()));
     						Editable etext = amount.getText();
     						Selection.setSelection(etext, etext.length()); 
     					}
     					else if(s.toString().contains(".") && proInfo.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString().equals("0"))
     					{
     						AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 "+proInfo.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString()+" 时，商品数量不能为小数",Toast.LENGTH_SHORT);	
     						amount.setText(StringUtil.doubleStrToIntStr(s.toString()));
     						Editable etext = amount.getText();
     						Selection.setSelection(etext, etext.length()); 
     					}
     					else if(StringUtil.strToDouble(amount.getText().toString()) > neededReturnCounts.get(productId))
     					{
    						amount.setText(StringUtil.formatCount(neededReturnCounts.get(productId).doubleValue(), UserLoginInfo.getInstances().getCountDecimalDigits()));
     					}
     					else
     					{
     						proInfo.put("ReturnCount", amount.getText().toString());
							totalReturnCount = 0;
							for(Map<String, Object> item : listData){
								totalReturnCount += StringUtil.strToDouble(item.get("ReturnCount").toString());
							}
							proInfo.put("ReturnAmt", 
									StringUtil.doubleToString(StringUtil.strToDouble(amount.getText().toString())
									* StringUtil.strToDouble(proInfo.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString())));
	     	                FormEditText totalProductCountEdit = (FormEditText)findViewById(R.id.total_product_count);
							totalProductCountEdit.setText(StringUtil.formatCount(totalReturnCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
						   ((TextView)view.findViewById(R.id.count)).setText(amount.getText().toString() + proInfo.get("UnitName").toString());
					       calculateMoney();
					    	updateCountButtons(amount, shortBtn, plusBtn, neededReturnCounts.get(productId).doubleValue());
					     }
				     }					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					previousText = s.toString();
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});	


			// Same delete rule as the read-only list: the index comes from build time, and both
			// lists drop it before the full redraw.
			item_main.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					confirm("确定要删除选中的退货商品吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							merchandiseViewList.remove(position);
							listView.removeView(view);
							listData.remove(position);
							showListView();
						}
					});
					return true;
				}
			});
			listView.addView(view);
		}
		FormEditText totalProductCountEdit = (FormEditText)findViewById(R.id.total_product_count);
		totalProductCountEdit.setText(StringUtil.formatCount(totalReturnCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
	}

	/**
	 * 计算各种money
	 */
	public void calculateMoney()
	{
        // Sums ReturnAmt as before-tax and ReturnAmt plus its rate percent as after-tax. Values
        // are parsed through String.valueOf, so String and Double rows both work. Each row's own
        // TaxRate is used, not the default.
        Double shouldPayAmt = 0.0;
		Double lineSumAmt = 0.0;

        for(Map<String, Object> item : listData)
        {
			double lineAmt = StringUtil.strToDouble(String.valueOf(item.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt)));
			double lineTaxRate = StringUtil.strToDouble(String.valueOf(item.get(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate)));

			lineSumAmt += lineAmt;
			shouldPayAmt += lineAmt + lineTaxRate * lineAmt/100 ;
        }
       
        String otherExpedsStr = ((FormEditText)findViewById(R.id.otherAmt)).getText().toString();

		sumAfterTax = StringUtil.parseMoneyEdit("" + shouldPayAmt, BaseActivity.MoneyDecimalDigits);
		sumBeforeTax = StringUtil.parseMoneyEdit("" + lineSumAmt, BaseActivity.MoneyDecimalDigits);

		// With tax, payable and actual refund are after-tax plus other cost, saleAmt is before-tax
		// and rateAmt is the difference. Example: 50.00 at 13 plus 20.00 at 0 with other 5 gives
		// 70.00, tax 6.50 and payable 81.50. Any refund typed by hand is overwritten.
		if(BaseActivity.isOpenSaleTaxRate == 1){
			String totalShouldPayAmt = StringUtil.parseMoneyEdit("" + (shouldPayAmt + StringUtil.strToDouble(otherExpedsStr)),
							BaseActivity.MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.shouldReturnAmt)).setText(totalShouldPayAmt);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(totalShouldPayAmt);
			((FormEditText)findViewById(R.id.realReceAmt)).setText(totalShouldPayAmt);
			LogUtil.w(logTag, "shouldPayAmt=" + totalShouldPayAmt+"(启用税率)");
			LogUtil.w(logTag, "shouldPayAmt=" + totalShouldPayAmt+"(启用税率)");
			((FormEditText)findViewById(R.id.saleAmt)).setText(sumBeforeTax);//总计金额

			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);

			String ratePrice = StringUtil.parseMoneyEdit("" + (shouldPayAmt -  lineSumAmt),
					BaseActivity.MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.rateAmt)).setText(ratePrice + "");//税率总金额
		}else{
			((FormEditText)findViewById(R.id.saleAmt)).setText(StringUtil.parseMoneyEdit("" + lineSumAmt,
					BaseActivity.MoneyDecimalDigits));
			// Without tax the other cost is added to the before-tax sum, e.g. 70.00 plus 5 shows
			// 75.00.
			lineSumAmt += StringUtil.strToDouble(otherExpedsStr);
			String shouldPayAmt1 = StringUtil.parseMoneyEdit("" + lineSumAmt, BaseActivity.MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.shouldReturnAmt)).setText(shouldPayAmt1);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(shouldPayAmt1);
			((FormEditText)findViewById(R.id.realReceAmt)).setText(shouldPayAmt1);
			LogUtil.w(logTag, "shouldPayAmt=" + shouldPayAmt1+"(未启用税率)");

			findViewById(R.id.rateAmt).setVisibility(View.GONE);
		}
        Log.w(logTag,"执行asd");
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		
		// Back is consumed here and always goes through confirmExit.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			confirmExit();
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}
	
	/**
	 * An empty list leaves at once. Otherwise OK clears the linked sale id and the shared serial
	 * map and flags list reload; listData is left as it is, and initViews clears it on the next
	 * opening.
	 */
	private void confirmExit()
	{
		if(listData.size() <= 0)
		{//没有添加商品
			finish();
			listData.clear();
		}
		else
		{
			confirm("您的数据未保存，确定离开?","确定","取消",
            		new DialogInterface.OnClickListener() 
	           		{
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							SaleReturnAddActivity.saleId = "";
                            BaseActivity.allSnMap = null;
					    	SaleReturnAddActivity.this.finish();
					    	BaseListActivity.isRunReloadOnce = true;
						}
	           		}, 
	           		new DialogInterface.OnClickListener() 
	           		{
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
						}
	           		}
			);
		}
	}
	
	/**
	 * Passes when both are set. A missing warehouse fails, except in product type 2, which takes
	 * the login's default warehouse and passes even without a client. A set warehouse with an
	 * empty client fails.
	 */
	private boolean checkWarehouseAndClient(){
		if(StringUtil.isStringNotEmpty(warehouseId) 
				&& StringUtil.isStringNotEmpty(clientSpinner.getText())){
			return true;
		}
		
		if(StringUtil.isStringEmpty(warehouseId)){
			if(2 != BusiUtil.getProductType()){
				Toast.makeText(baseAct, "请先选择入库仓库", Toast.LENGTH_LONG).show();
				return false;
			}else{
				warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
			}
		}else{
			Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}

	@Override
	public void onClick(final View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.add_product://添加商品
			if(checkWarehouseAndClient()){
				// With tax on, the picker always gets the default rate, so picked rows merge under
				// it.
				if(isOpenSaleTaxRate == 1)
					taxRateStr = defaultSaleTaxRate;
				intent = new Intent();
				intent.setAction(WiseActions.BuySelectProduct_Action);
				intent.putExtra("product_state", "1");
				intent.putExtra("class", SaleReturnAddActivity.class.getName());
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseName);
				intent.putExtra("BranchId", branchId);
				intent.putExtra("BranchName", branchName);
				intent.putExtra("taxRateStr", taxRateStr);
				intent.putExtra("SaleType", saleType);
				intent.putExtra("ContactName", clientSpinner.getText());
				intent.putExtra("ClientName",
						clientAutoComplete.getText().toString());
				intent.putExtra("ClientRank", clientRank);
				intent.putExtra("IsOpenSaleDetailDiscount", discountDetailEnabled);
				startActivity(intent);
				// Adding products by hand or by scan makes the bill unlinked, which also blocks
				// later sale-picker results until linking again.
				relateSale = false;
			}
			break;
		case R.id.add_product_code_btn: //扫描添加商品
			if(checkWarehouseAndClient()){
				intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("class", SaleReturnAddActivity.class.getName());
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseName);
				intent.putExtra("BranchId", branchId);
				intent.putExtra("BranchName", branchName);
				intent.putExtra("SaleType", saleType);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				startActivityForResult(intent, 101);
				relateSale = false;
			}
			break;
		case R.id.code_btn: //扫描单据编号关联销售单
			intent = new Intent(WiseActions.Scan_Action);
			intent.putExtra("ScanHint", "请扫描 单据编号");
			intent.putExtra("Searchkey", true);
			// Searchkey asks the scan screen for text search; the bill number comes back under
			// request 102 or result 222.
			startActivityForResult(intent, 102);
			relateSale = true;
			break;
		case R.id.relation_sale://关联销售单
			gotoSelectSaleListPage();
			relateSale = true;
			break;
		case R.id.warehouse_spinner: //仓库
			intent = new Intent();
			intent.putExtra("SelectedId", warehouseId);
			intent.putExtra("ActionType", "1");
			intent.putExtra("isMultiWarehouse", "1");
			intent.putExtra("ClassType", WiseActions.SaleReturnAdd_Action);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(intent, 1);
			// Pickers clear the flag so their return does not trigger the onRestart redraw.
			reloadOnRestart = false;
			break;
		case R.id.saleUser: //经手人
			intent = new Intent();
			// The logged-in user is preselected when no handler is chosen.
			intent.putExtra("SelectedId", StringUtil.isStringEmpty(saleUserId)
					?UserLoginInfo.getInstances().getUserId() : saleUserId);
			intent.putExtra("ActionType", "3");
			intent.putExtra("SelectType", "1");
			intent.putExtra("BranchId", branchId);
			intent.putExtra("IsEmployee", isEmployeeSaleUser);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			// Product type 2 uses the generic select screen; other types use the operator list.
			if(2 == BusiUtil.getProductType()){
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			}else{
				intent.setAction(WiseActions.SelectOperaterList_Action);
			}
			intent.putExtra("VerifyWarehousePerm",saleUserView.getVerifyWarehousePerm());
			intent.putExtra("ShowLookOther",true);
			startActivityForResult(intent, 3);
			reloadOnRestart = false;
			break;
		case R.id.account: //结算账户
			Intent intent2 = new Intent();
			intent2.putExtra("SelectedId", accountId);
			intent2.putExtra("ActionType", "2");
			intent2.putExtra("BranchId", branchId);
			intent2.putExtra("SelectType", "1");
			intent2.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent2.putExtra("ShowPayAccount", false);
			intent2.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(intent2, 7);
			reloadOnRestart = false;
			break;
		case R.id.more_btn: //更多信息
			LinearLayout more_info = (LinearLayout)findViewById(R.id.more_info);
			Button more_btn = (Button)findViewById(R.id.more_btn);
			more_info.setVisibility(View.VISIBLE);
			more_btn.setVisibility(View.GONE);
			break;
        case R.id.show_base_data:
        	billNoView.setState(false, false);
            if(StringUtil.isStringNotEmpty(saleId)){
            	saleNoView.setVisibility(View.VISIBLE);
            	saleNoView.setState(false, false);
			}
        	billNoView.setVisibility(View.VISIBLE);
        	
        	// Only multi-warehouse links keep the warehouse picker clickable; otherwise its
        	// listener is removed once the panel is opened.
        	if(isMultiWarehouse){
        		warehouseSpinner.setDisable(true);
        		warehouseSpinner.setOnClickListener(this);
        	}else{
        		warehouseSpinner.setDisable(false);
        		warehouseSpinner.setOnClickListener(null);
        	}

        	
        	if(BusiUtil.getProductType() == 51 && !StringUtil.isStringEmpty(onlineOrderId)){
        		saleNoView.setInternetShopShow();
        	}
        	
        	// The retail sale-number display is used only for sale type 2 in product types 0 and
        	// 51.
        	if (saleType == 2 && ( BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51)) {
        		saleNoView.setLSShow(true);
			}else {
				saleNoView.setLSShow(false);
			}
        
			findViewById(R.id.show_base_data).setVisibility(View.GONE);//点击收起这行消失
			findViewById(R.id.base_four).setVisibility(View.VISIBLE);//单据信息这块显示
			
			findViewById(R.id.base_data_title).setVisibility(View.GONE);
			
			
			findViewById(R.id.sale_type_img).setVisibility(View.GONE);
			TextView base_title = ((TextView)findViewById(R.id.sale_type_str));
			base_title.setVisibility(View.VISIBLE);
			TextView sale_type = ((TextView)findViewById(R.id.sale_type));
			base_title.setTextColor(getResources().getColor(R.color.detail_content));
			sale_type.setTextColor(getResources().getColor(R.color.detail_label));
			if(saleType == 1){ //销售类型, 零售和批发
				base_title.setText("批发");
			}else{
				base_title.setText("零售");
			}

			findViewById(R.id.BillNo).requestFocus(); // 请求焦点
			findViewById(R.id.sale_top_line).setVisibility(View.GONE);
			findViewById(R.id.sale_content_line).setVisibility(View.VISIBLE);
			
			
			break;
        case R.id.type_img:
        	// Toggles only between 0 and 1; mode 2 from a copy is left alone. Switching to 0
        	// requests defaults again.
        	if(("0").equals(viewMode)){
        		viewMode = "1";
        		typeImage.setImageResource(R.drawable.able);
        		findViewById(R.id.base_three).setVisibility(View.VISIBLE);
    			findViewById(R.id.base_four).setVisibility(View.GONE);
    			findViewById(R.id.base_five).setVisibility(View.GONE);
        	}else if(("1").equals(viewMode)){
        		viewMode = "0";
        		typeImage.setImageResource(R.drawable.unable);
        		findViewById(R.id.base_three).setVisibility(View.GONE);
    			findViewById(R.id.base_four).setVisibility(View.VISIBLE);
    			findViewById(R.id.base_five).setVisibility(View.VISIBLE);
    			try {
		    		saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());// 获取默认值
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
    		}
        	break;
        case R.id.sale_type_img://销售类型
        	ImageView saleImg = ((ImageView)findViewById(R.id.sale_type_img));
        	// Only the mode and icon change; rows already in the list keep their prices, while
        	// later scans use the new type.
        	if(saleType != 1){
        		saleType = 1;
        		saleImg.setImageResource(R.drawable.icon_sale_type_pf);
        	}else{
        		saleType = 0;
        		saleImg.setImageResource(R.drawable.icon_sale_type_sale);
        	}
        	
        	break;
		default:
			break;
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting here means the next return to this screen redraws, even if a picker result
		// cleared the flag.
		reloadOnRestart = true;
		findViewById(R.id.BillNo).requestFocus();
		if(sensorManager != null)
		{
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * The help module depends only on whether a bill has been saved in this screen.
	 */
	public void shakeAction()
	{
		 Intent intent = new Intent();
		 intent.setClass(baseContext, HelpPageActivity.class);
		 if(StringUtil.isStringNotEmpty(savedBillId))
		 {
			 intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Copy);
		 }
		 else
		 {
			 intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Add);
		 }
		 startActivity(intent);
	}


	/**
	 * Minus shows as enabled only above 1; plus only while at least one whole unit remains under
	 * the limit. Example: count 4.5 with limit 5 greys plus, since only 0.5 remains.
	 */
	private void updateCountButtons(EditText amount, ImageView shortBtn, ImageView plusBtn, double restCount) {
		double amountRight = StringUtil.strToDouble(amount.getText().toString());
		if(amountRight <= 1)
		{
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			canDecrease = false;
		}
		else
		{
			canDecrease = true;
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}

		if(StringUtil.sub(restCount, amountRight) >= 1){
			plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
			canIncrease = true;
		}else{
			plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
			canIncrease = false;
		}
	}

	/**
	 * With per-line discounts on, it stores the shown price as DiscountPrice and divides it by
	 * rate/100 to get the undiscounted ReturnPrice, so 19.00 at 95 gives 20 at the price decimals.
	 * A rate of 0 gives price 0, and a missing rate counts as 100. With discounts off, both keys
	 * are removed.
	 */
	private void applyDiscountPrices(){
		for (Map<String, Object> proInfo : listData){
			if(discountDetailEnabled) {
				proInfo.put("DiscountPrice", proInfo.get("ReturnPrice"));
				double unDiscountPrice = BusiUtil.getValueFromMap(proInfo, "ReturnPrice",0.0d);
				double discountRate = BusiUtil.getValueFromMap(proInfo, "DiscountRate", 100.0d);
				// A zero rate is handled apart from the rest because the division below would
				// otherwise divide by zero.
				if(discountRate == 0){
					proInfo.put("ReturnPrice", DoubleUtil.getPriceStr(0.0d, UserLoginInfo.getInstances().getPriceDecimalDigits()));
					continue;
				}
				proInfo.put("ReturnPrice", DoubleUtil.getPriceStr(DoubleUtil.div(unDiscountPrice,
						DoubleUtil.div(discountRate,100.0d)), UserLoginInfo.getInstances().getPriceDecimalDigits()));
			}else {
				proInfo.remove("DiscountPrice");
				proInfo.remove("DiscountRate");
			}
		}
	}
}
