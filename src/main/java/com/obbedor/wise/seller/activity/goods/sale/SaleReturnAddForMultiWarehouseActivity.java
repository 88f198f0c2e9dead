/*
 * Builds and saves a new sale return whose product lines may each come from a different warehouse.
 * Lines are kept as maps in the static listData and come from three sources: a linked sale
 * (initListView), a copied return passed in the intent (loadSaleReturnDetail), or product
 * selection and barcode scans (addProductInforToListData). Business requests answer asynchronously
 * through handle(), which dispatches on the action name. Startup runs in a chain: the real-time IO
 * reply calls querySOBState, and the SOB state reply reaches getSOBState, which decides whether
 * initViews builds the screen. showListView rebuilds productItemViews in the same order as
 * listData, and calculateMoney derives the totals from them. Saving runs saveService checks, then
 * querySOBState again with saveRequested set, so getSOBState submits through saveSaleReturn; a
 * successful save leads to backReload and the print prompt.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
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
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增销售退货（多仓库）
 */
public class SaleReturnAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Id of the linked sale. It is set from the sale picker result or a scanned sale number, sent
	 * with saveSaleReturn, and cleared by goBack, backReload and the discard dialog in
	 * confirmExit. Because it is static it outlives this activity instance. The base-data toggle
	 * reads it to decide whether the sale number field is shown.
	 */
	public static String saleId = null;
	/**
	 * Overwritten from clientSpinner.getText() in saveService and getSOBState, so the text in the
	 * spinner is what gets validated and submitted, whatever id was stored here earlier.
	 */
	public String clientId = "";
	/**
	 * Return lines, one map per line, keyed by server field names such as ProductId, ProductUnit,
	 * WarehouseId, ReturnCount, ReturnPrice, TaxRate and ReturnAmt. It is static, so the static
	 * addProductInforToListData overload can add to it and it survives between instances;
	 * initViews, goBack and backReload clear it for that reason. Row views in productItemViews
	 * match it by index.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	/**
	 * Request code for the sale picker; onActivityResult accepts only result code 1 from it, and
	 * only while relateSale is true.
	 */
	public static int INTENT_TO_SELECT_SALE = 100;
	/**
	 * Current sale tax rate, copied from defaultSaleTaxRate when the tax config reply arrives,
	 * when a product is added, and on every merge in addProductInforToListData. findMatchingIndex
	 * compares each line's TaxRate with this value, so a new product only merges into a line whose
	 * rate equals the current default.
	 */
	public static String taxRateStr = "";
	/**
	 * True while the return is tied to a sale (relation_sale, code_btn) and false after adding or
	 * scanning products or when copying a return. It gates whether a picked or scanned sale is
	 * loaded, and whether NeedReturnCount and SaleDetailId are passed to the line edit screens.
	 */
	public static boolean relateSale = true;
	SaleAndStorageBusiness saleStorageBusiness = null;
	JSONObject pendingData = null;
	/**
	 * Set only by the title-bar save button and never reset here, so once a save was tried every
	 * later SOB state reply takes the submit path in getSOBState instead of the first-time setup
	 * path.
	 */
	boolean saveRequested = false;
	/**
	 * One inflated row per listData entry, same order, replaced as a new list on each rebuild. The
	 * permission reply marks rows by index and saveService scans their warehouse text colour, so
	 * both rely on the rows having been built from the current listData.
	 */
	List<View> productItemViews = null;
	/**
	 * Name paired with warehouseId; it is shown on lines whose own WarehouseId is empty and passed
	 * to the selection and SN screens.
	 */
	String warehouseName = "";
	CommonBusiness commonBusiness = null;
	/**
	 * Whole reply of the last barcode lookup, kept so that when the SN entry screen returns
	 * (request 2) its product data can be reused with the entered serial numbers attached.
	 */
	JSONObject scanResultData = null;
	String scannedProductId = "";
	/**
	 * Date of the linked or copied sale. saveService rejects a return date that sorts before it;
	 * an empty value skips that check.
	 */
	String saleDate = "";
	AutoCompleteTextView clientInput = null;
	/**
	 * Id of the saved return from the save reply. The print preview is opened for it, and
	 * shakeAction picks the help module by whether it is set.
	 */
	String savedReturnId = "";
	/**
	 * Receives messages from the sensor listener created in onCreate; message 10 opens the help
	 * page through shakeAction unless a help page is already open.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				if (!IsOpenHelpPage) {
					shakeAction();
				}
				break;
			}
		}
	};

	private String logTag = "SaleReturnAddForMultiWarehouseActivity";
	/**
	 * Preference key prefix; joined with userKeyHash it stores the last sale type separately for
	 * each user id and SOB id pair.
	 */
	private String saveTypeKey = "salereturntypesavekey";
	/**
	 * MD5 of user id followed by SOB id, computed in initViews. If hashing throws, the plain
	 * concatenation is kept and used as the key suffix.
	 */
	private String userKeyHash = "";

	/**
	 * Menu id used for the add/edit permission check in onCreate; without that permission the
	 * client spinner is made read-only.
	 */
	private String menuId = "120101";

	private TitleBarView titleBar = null;
	private FormEditText otherAmtEdit = null;
	/**
	 * Tax-inclusive line total written by calculateMoney and read by the other-amount watcher when
	 * sale tax is on.
	 */
	private String totalWithTax = "";
	private String afterTaxTotal = "";
	private String taxAmtTotal = "";
	/**
	 * SNManage value of the row being built or product being added. It is shared across rows, so a
	 * row whose map lacks the key keeps the value left by the previous row.
	 */
	private int snManageFlag = 0;
	private String amountWithoutTax = "";
	private String scanBarCode = "";
	/**
	 * Row layout mode: "1" shows editable rows with plus, minus and a count box, "0" and "2" show
	 * read-only rows. The type image toggles between "0" and "1"; "2" is set only when copying an
	 * existing return.
	 */
	private String returnType = "1";
	private ImageView typeImage = null;
	private DropDownView warehouseSpinner = null;
	private String accountId = "";
	private DropDownView accountDropDown = null;
	private String saleUserId = "";
	private DropDownView saleUserDropDown = null;
	private FormEditText billNoEdit = null;
	private FormEditText saleNoEdit = null;
	private FormCanEditSaleSpinner clientSpinner = null;
	private String branchName = "";
	private String branchId = "";
	private String scanSaleNo = "";
	/**
	 * 1 selects the wholesale price fields (PFPrice, NormalPFPrice) and label, any other value the
	 * retail ones (SalePrice, LSPrice). A stored or copied value of 2 is folded to 0; the
	 * linked-sale path keeps it as sent.
	 */
	private int saleType = 0;

	/**
	 * Cleared by onActivityResult and re-armed by onRestart and onResume. A cleared flag makes one
	 * return skip the list rebuild. A result can come before onRestart or, on newer Android, after
	 * onStart; onResume follows it either way, so a flag cleared then does not skip the next return.
	 */
	private boolean resumeRefresh = true;

	/**
	 * Kind of handler shown in saleUser: true adds the employee suffix, false the shopping-guide
	 * suffix. It is passed to the handler picker and updated from its result, defaulting to true
	 * when the extra is missing.
	 */
	private boolean isEmployee = true;

	/**
	 * Double-submit guard: set just before saveSaleReturn and cleared only when the save or
	 * print-setting request fails.
	 */
	private boolean submitting = false;

	/**
	 * Warehouses the user may use, from the dropdown query. It is passed as a string to the
	 * product selection screen, and its first entry may carry the DefaultWarehouse.
	 */
	private JSONArray warehouseList;

	private DropDownView warehouseDropDown;

	/**
	 * Serial numbers returned by the SN picker (request 22). The next showEditableProductList
	 * applies them to row snPosition and then sets this back to null, so only one rebuild uses
	 * them.
	 */
	private JSONArray snList;
	private int snPosition;

	/**
	 * Return cap per line, keyed by productId followed by warehouseId with no separator. Two lines
	 * of one product in one warehouse, for example with different units or prices, share a key,
	 * and the row built last sets the value both use.
	 */
	private Map<String,Double> neededCountMap = new HashMap<String, Double>();

	/**
	 * Set when product selection returns (request 4) before a permission check. The reply then
	 * clears the handler if any warehouse lacks permission and redraws, instead of marking rows
	 * red.
	 */
	private boolean warehousePermChecking = false;

	private String clientRank = "";

	/**
	 * True while a copied return's permission check is pending. If that reply finds unpermitted
	 * warehouses, the handler is cleared and the red marks are reset instead of showing a warning;
	 * a failed reply clears it too.
	 */
	private boolean fromSaleReturnDetail = false;

	/**
	 * Default warehouse for new lines. It comes from DefaultWarehouse in the warehouse list or
	 * from the linked sale's header, and rows with an empty WarehouseId take it when drawn.
	 */
	private String warehouseId = "";
	
	private String lastWarehouseId = "";
	
    private String lastWarehouseName = "";

    /**
     * Online order id of the linked sale. A non-empty value makes the sale query use mode 1 and is
     * sent with the save; it also switches the sale number field to its online-shop display.
     */
    private String onlineOrderId;

	/**
	 * Counts rows marked red by markNoPermWarehouse. It is reset at the start of each check.
	 */
	private int noPermCount = 0;

	/**
	 * Read once when the activity is constructed. When true, lines carry DiscountRate and
	 * applyDiscountPrices rewrites ReturnPrice before submitting; when false those discount keys
	 * are removed before saving.
	 */
	private boolean discountEnabled = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();

	/**
	 * Sets up the layout and client spinner, then starts only two async queries. The rest of the
	 * screen is built later: the real-time IO reply calls querySOBState, and getSOBState runs
	 * initViews depending on the returned state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before onResume registers it for the accelerometer; it posts shake messages to
		// messageHandler.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);

		setContentView(R.layout.sale_return_save_for_multi_warehouse);

        clientSpinner =(FormCanEditSaleSpinner) findViewById(R.id.clientId);
		clientSpinner.setBtnEnabled(true);
		clientSpinner.setSaleContactSearch();

		// The expiry dialog is shown for any product type other than 2 when the login says the
		// account is past its deadline.
		if(2 != BusiUtil.getProductType() &&UserLoginInfo.getInstances().getIsDeadLine()){
			showTimeoutDialog();//显示到期dialog
		}
        // The single warehouse picker is hidden because each line carries its own warehouse.
        findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);

		clientSpinner.showLine(false);
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
			clientSpinner.setCanEdit(false);
		}

		saleStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		// The tax reply sets isOpenSaleTaxRate and the default rate; the IO reply sets IsOpenIO
		// and then asks for the SOB state, which leads to initViews.
		getDefaultTaxRate();
		queryRealTimeIo();

		// Client rank passed in by the caller; it is forwarded to product selection and line edit
		// screens.
		if(getIntent().hasExtra("ClientRank")){
			clientRank = getIntent().getStringExtra("ClientRank");
		}

	}

	/**
	 * The reply, handled as ACT_Config_TaxRate_Sale, sets isOpenSaleTaxRate and
	 * defaultSaleTaxRate; a JSONException while building the request is only logged.
	 */
	public void getDefaultTaxRate(){
		try {
			saleStorageBusiness.querySaleTaxRateIsOpenAndValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The reply, handled as ACT_RealTime_IO, reads IsOpenIO, which must be 0 for serial number
	 * entry, and then triggers the SOB state check that builds the screen.
	 */
	private void queryRealTimeIo(){

		try {
			saleStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the screen once the SOB state allows it: wires the title bar, the other-amount
	 * watcher and click handlers, restores the remembered sale type, and starts the customer, bill
	 * number, defaults and warehouse queries. When opened with ReturnId and SaleReturnDetail it
	 * loads the copied return into the list.
	 */
	private void initViews(){

		// The static list may still hold lines from an earlier instance, so it is emptied before
		// anything is added.
		listData.clear();
		otherAmtEdit =  (FormEditText) findViewById(R.id.otherAmt);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("新增销售退货");
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						saveRequested = true;
						saveService();
					}
				}, "保存");
		// Save stays disabled until showListView finds at least one line.
		titleBar.setBtnRightFirst(false);

		otherAmtEdit.addTextChangedListener(new TextWatcher() {
			// Recomputes should-return and actual-return whenever the other amount changes. With
			// sale tax on it adds the tax-inclusive total from the last calculateMoney; otherwise
			// it adds the shown saleAmt. Example: totalWithTax 113.00 plus other 5 gives 118.00.
			// realReceAmt is overwritten too, so a typed actual amount is reset.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String saleAmt =((FormEditText) findViewById(R.id.saleAmt)).getText();
				double mustReturnTotal = 0;
				//开启销售税率 销售金额=含税合计+其他费用
				if(isOpenSaleTaxRate == 1){
					mustReturnTotal =StringUtil.strToDouble(totalWithTax)+StringUtil.strToDouble(otherAmtEdit.getText());
				}else{//销售金额=无税合计+其他费用
					mustReturnTotal =StringUtil.strToDouble(saleAmt)+StringUtil.strToDouble(otherAmtEdit.getText());
				}


				((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(
						StringUtil.parseMoneyEdit(mustReturnTotal+"",BaseActivity.MoneyDecimalDigits));

				((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(
						StringUtil.parseMoneyEdit(mustReturnTotal+"",BaseActivity.MoneyDecimalDigits));

				((FormEditText) findViewById(R.id.realReceAmt)).setText(
						StringUtil.parseMoneyEdit(mustReturnTotal+"",BaseActivity.MoneyDecimalDigits));
			}
			@Override
			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The reply, handled as ACT_Config_Sn, sets isOpenSn from ConfigValue.
		queryIsOpenSn();

		findViewById(R.id.relation_sale).setOnClickListener(this);
		findViewById(R.id.code_btn).setOnClickListener(this);
		findViewById(R.id.add_product).setOnClickListener(this);
		findViewById(R.id.add_product_code_btn).setOnClickListener(this);

		initField();
		typeImage = (ImageView) findViewById(R.id.type_img);
		typeImage.setOnClickListener(this);

		warehouseSpinner = (DropDownView) findViewById(R.id.warehouse_spinner);
		warehouseSpinner.setOnClickListener(this);

		accountDropDown = (DropDownView) findViewById(R.id.account);
		accountDropDown.setOnClickListener(this);

		clientInput = clientSpinner.getValueView();
		// Kept unfocusable so the keyboard does not open at start; it becomes focusable in
		// loadSaleReturnDetail and in applyDefaultSettings once a default warehouse is known.
		clientInput.setFocusable(false);//销售退货默认不获取焦点
		clientInput.setFocusableInTouchMode(false);
		clientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
				// Replaces the typed text with the picked ClientName, moves the cursor to the end
				// and closes the keyboard; a JSONException for a missing name is only logged.
				JSONObject data =(JSONObject) adapterView.getItemAtPosition(i);
				try {
					String contactName = data.getString("ClientName");
					clientInput.setText(contactName);
					Selection.setSelection(clientInput.getText(), contactName.length());//将光标移至文字末尾
					AndroidUtil.hideSoftInput(SaleReturnAddForMultiWarehouseActivity.this,clientInput);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		billNoEdit = (FormEditText) findViewById(R.id.BillNo);
		saleNoEdit = (FormEditText)findViewById(R.id.saleNo);

		saleUserDropDown = (DropDownView) findViewById(R.id.saleUser);
		saleUserDropDown.setOnClickListener(this);
		String userName = UserLoginInfo.getInstances().getUserName();
		// Product type 2 shows the plain user name; every other type adds the employee suffix,
		// matching how handler names are shown elsewhere.
		if(2 != BusiUtil.getProductType()){
			saleUserDropDown.setText(UserLoginInfo.getInstances().getUserId(), userName+"（员工）");
		}else{
			saleUserDropDown.setText(UserLoginInfo.getInstances().getUserId(), userName);
		}

		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);

		// User id followed by SOB id, hashed below, forms the suffix of the sale-type preference
		// key.
		userKeyHash = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
		try {
			userKeyHash = MD5.md5(userKeyHash);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/** 初始化saleType **/
		SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
		// The sale type is restored only if one was saved before; 2 is folded to 0 and the icon is
		// set to match the result.
		if(sp.contains(saveTypeKey + userKeyHash)){
			saleType = sp.getInt(saveTypeKey + userKeyHash, 0);
			if(saleType == 2){
				saleType = 0;
			}

			ImageView saleTypeImg = ((ImageView)findViewById(R.id.sale_type_img));
			if(saleType != 1){
				saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
			}else{
				saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
			}
		}

		// The batch warehouse picker uses request 81; its result rewrites every line's warehouse
		// through setWarehouseForItems.
		warehouseDropDown = (DropDownView) findViewById(R.id.ddv_warehouse);
		warehouseDropDown.setText("批量修改仓库");
		warehouseDropDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(WiseActions.CommonHasHeadSelect_Action);
				intent.putExtra("ActionType", "1");
				intent.putExtra("SelectedId", "");
				startActivityForResult(intent, 81);
			}
		});

		// The reply fills warehouseList and the default warehouse; an empty list or any locked
		// warehouse shows a dialog that closes the screen.
		try {
			saleStorageBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(), 1,
					Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Copy mode: relateSale is cleared so the edit screens get no sale caps, and the later
		// defaults reply is ignored so it cannot overwrite the copied client and account.
		if(getIntent().hasExtra("ReturnId")){
			titleBar.setTitle("复制新增销售退货");
			relateSale = false;

			if(getIntent().hasExtra("SaleReturnDetail")){
				String returnDetail = getIntent().getStringExtra("SaleReturnDetail");
				if(StringUtil.isStringNotEmpty(returnDetail)){
					try {
						fromSaleReturnDetail = true;
						loadSaleReturnDetail(returnDetail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

        // Opened with startActivity rather than for a result, so resumeRefresh stays true and
        // onRestart redraws the list from listData on return.
        findViewById(R.id.batch_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "1");
                intent.setClass(SaleReturnAddForMultiWarehouseActivity.this, BatchDeleteProductActivity.class);
                startActivity(intent);
            }
        });
		// Runs last, after listData has been filled by a copied return.
		setupResizeLayout();
	}

	/**
	 * Gives the root layout the live list and the two amount fields to keep shown, and the button
	 * bar it may hide; what the layout does with them depends on ResizeRelativeLayout.
	 */
	private void setupResizeLayout() {
		ResizeRelativeLayout rootLayout = (ResizeRelativeLayout) findViewById(R.id.rl_main);
		rootLayout.setListData(listData);

		List<View> views = new ArrayList<>();
		views.add(findViewById(R.id.shouldReturnAmt));
		views.add(findViewById(R.id.realReceAmt));

		rootLayout.setDoNotHideViewList(views);
		rootLayout.setViewNeedToHide(findViewById(R.id.llBtn));
	}

	/**
	 * Fills listData from a copied return's JSON and sets returnType to "2" for read-only rows.
	 * Every key of each detail line is copied into a map. Lines in locked warehouses stop the load
	 * with a dialog that closes the screen, stopped warehouses are blanked, and lines with
	 * ProductState "0" are dropped. Header fields follow, each kept only if the referenced client,
	 * account or handler is still active.
	 */
	@SuppressWarnings("unchecked")
	private void loadSaleReturnDetail(final String returnDetail) throws JSONException {
		returnType = "2";
		
		JSONObject saleReturnDetal=new JSONObject(returnDetail);
	    
		JSONArray saleDetailsJsonArray = saleReturnDetal.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);

		if(saleReturnDetal.has(SaleModifyDataAdapter.PARAM_BillType)){
			saleType = saleReturnDetal.getInt(SaleModifyDataAdapter.PARAM_BillType);
			if(saleType==2){
				saleType = 0;
			}
		}
		JSONArray warehouseIds = new JSONArray();
		String warehouseNames = "";
		listData.clear();
		for (int i = 0; i < saleDetailsJsonArray.length(); i++) {
			JSONObject productObj = saleDetailsJsonArray.getJSONObject(i);

			Iterator<String> sListKey = productObj.keys();
			Map<String, Object> map = new HashMap<String, Object>();

			// Raw values are copied, not strings, so nested arrays such as SNList stay JSONArray
			// objects.
			while (sListKey.hasNext()) {
				String key = sListKey.next();
				map.put(key, productObj.get(key));
			}
			// A locked line is skipped and its warehouse name collected; the load stops after the
			// loop if any name was collected.
			if(BusiUtil.getValue(productObj,"IsLocked").equals("1")){
				warehouseNames = warehouseNames.concat(productObj.getString("WarehouseName")+",");
				continue;
			}
			if(BusiUtil.getValueFromMap(map, "WarehouseIsStop").equals("1")){
				AndroidUtil.showToastMessage(this, BusiUtil.getValueFromMap(map, "WarehouseName")+"仓库已停用，请重新选择仓库", Toast.LENGTH_LONG);
				// A stopped warehouse is cleared from the line so the user has to pick another
				// one.
				map.put("WarehouseId", "");
				map.remove("WarehouseName");
				map.remove("WarehouseIsStop");
			}

			// Each line must carry WarehouseId. Ids are collected before the ProductState filter,
			// so dropped lines still take part in the handler's permission check.
			JSONObject warehouseObj = new JSONObject();
			warehouseObj.put("WarehouseId",map.get("WarehouseId").toString());
			warehouseIds.put(warehouseObj);
			if(BusiUtil.getValueFromMap(map, "ProductState" ).equals("0")){
				AndroidUtil.showToastMessage(this, "已为你过滤原单中停用的商品。", Toast.LENGTH_LONG);
				continue;
			}
			listData.add(map);

		}
		// Names are joined with a trailing comma that substring removes: "A,B," becomes "A,B".
		if (StringUtil.isStringNotEmpty(warehouseNames)) {
			alert("仓库" + warehouseNames.substring(0, warehouseNames.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					});
			return;
		}
		// Rows are drawn before the header fields are filled.
		showListView();
		branchId = BusiUtil.getValue(saleReturnDetal, "BranchId");
		((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_OtherAmt), BaseActivity.MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.saleNo)).setText(getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_SaleNo));
		// String comparison, so both dates must share one format. A return date on or before the
		// last balance date is cleared, so the user must pick a new one.
		String returnDate = getStringOrEmpty(saleReturnDetal, "ReturnDate");
		if(StringUtil.isStringNotEmpty(LoginActivity.LastBalanceDate)){
			if(LoginActivity.LastBalanceDate.compareTo(returnDate)>=0){
				((DropDownView)findViewById(R.id.returnDate)).setText("");
			}else{
				((DropDownView)findViewById(R.id.returnDate)).setText(returnDate);
			}
		}else{
			((DropDownView)findViewById(R.id.returnDate)).setText(returnDate);
		}

		// The client is copied only when ClientIsStop is "0"; any other value clears it and tells
		// the user.
		if(BusiUtil.getValue(saleReturnDetal, "ClientIsStop").equals("0")){
			clientId = getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_ClientId);
			clientSpinner.setText( clientId ,getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_ClientName));
			clientSpinner.setBranchId(branchId);
			clientSpinner.setState(true,true);
		}else{
			clientId ="";
			clientSpinner.setText( "" ,"");
			clientSpinner.setBranchId("");
			AndroidUtil.showToastMessage(this, getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_ClientName)+"客户已停用，请重新选择客户", Toast.LENGTH_LONG);
		}
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);
		// Accounts of type 1 or 2 are not copied, and the account from the defaults, if any, stays
		// in place.
		if(BusiUtil.getValue(saleReturnDetal, "AccountIsStop").equals("0")) {
			String accountType = getStringOrEmpty(saleReturnDetal,SaleListDataAdapter.PARAM_AccountType);
			if(!"1".equals(accountType)&& !"2".equals(accountType)) {
			    accountId = getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_AccountId);
			    accountDropDown.setText(accountId, getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_AccountName));
		    }
		}else{
			accountId = "";
			accountDropDown.setText("", "");
			AndroidUtil.showToastMessage(this, getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_AccountName)+"账户已停用，请重新选择账户", Toast.LENGTH_LONG);
		}

		String userType = "";
		String returnUserDel = getStringOrEmpty(saleReturnDetal,"ReturnUserDel");
		String returnRemark = getStringOrEmpty(saleReturnDetal,"ReturnRemark");
		((FormRemarkEditText) findViewById(R.id.returnRemark)).setText(returnRemark);
	    saleUserId = "";
		// The handler is copied only when not deleted, and for product type 1 only when the
		// handler's branch equals the return's branch.
		if("0".equals(returnUserDel)){
			if(1 != BusiUtil.getProductType() || (1 == BusiUtil.getProductType() && BusiUtil.getValue(saleReturnDetal,
					"ReturnUserBranchId").equals(branchId))) {
				saleUserId = getStringOrEmpty(saleReturnDetal,"SaleUser");
				String userName = getStringOrEmpty(saleReturnDetal,"ReturnUserName");

				if (BusiUtil.getProductType() != 2) {
					userType = getStringOrEmpty(saleReturnDetal, "ReturnUserType");
					if (StringUtil.isStringEmpty(userType) || "0".equals(userType)) {//员工
						userName += "（员工）";
						isEmployee = true;
						SaleOrderBusiness orderBusiness = new SaleOrderBusiness(this);
						// For employees, the warehouses of the copied lines are checked against
						// this handler; the reply arrives in handle while fromSaleReturnDetail is
						// true.
						orderBusiness.isUserHasWarehousePerm(saleUserId, warehouseIds);
					} else if ("1".equals(userType)) {//导购员
						userName += "（导购员）";
						isEmployee = false;
					}

				}
				saleUserDropDown.setText(saleUserId, userName);
			}else{
				saleUserDropDown.setText("", "");
			}
		}else{
			saleUserDropDown.setText("");
		}
		// This runs after the block above and decides the handler finally shown. Deleted or locked
		// handlers are cleared. Otherwise the handler set above is kept, and for any other flag
		// the id and name are set without the employee suffix.
		if (saleReturnDetal.getString("ReturnUserDel").equals("1")) {
			saleUserId = "";
			saleUserDropDown.setText("", "");
			AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
		} else if (saleReturnDetal.getString("ReturnUserState").equals("1")) {
			saleUserId = "";
			saleUserDropDown.setText("", "");
			AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
		} else if (!"0".equals(returnUserDel)) {
			saleUserId = saleReturnDetal.getString("SaleUser");
			saleUserDropDown.setText(saleUserId, saleReturnDetal.getString("ReturnUserName"));
		}
		// Used by saveService so the return date cannot precede the original sale date.
		saleDate = getStringOrEmpty(saleReturnDetal, SaleModifyDataAdapter.PARAM_SaleDate);
	}

	/**
	 * Called only after a successful save, so the next new return starts with the sale type last
	 * used by this user and SOB.
	 */
	private void saveLastSaleType(){
		SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
		sp.edit().putInt(saveTypeKey+userKeyHash, saleType).commit();
	}

	/**
	 * Routes results by request code. resumeRefresh is cleared first so onRestart skips one
	 * redraw; branches that start a new query set it back so the list is redrawn. A result code of
	 * 221 with data redraws the list whatever the request code.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		resumeRefresh = false;
		if (data != null) {
			if(resultCode == 221){
				showListView();
			}else if (requestCode == 102) {
				// A scanned sale number is looked up; the QuerySaleIdBySaleNo reply then loads
				// that sale if relateSale is true.
				if (resultCode == RESULT_OK) {
					resumeRefresh = true;
					scanSaleNo = data.getStringExtra("SCAN_RESULT");
					if(StringUtil.isStringNotEmpty(scanSaleNo)){
						try {
							saleStorageBusiness.querySaleIdBySaleNo(scanSaleNo,true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return;
				}
			} else if (requestCode == 22 && resultCode == 2) {
				// The SN picker's list is kept in snList and applied to row snPosition by the
				// rebuild below; an unparsable list is logged and leaves snList as it was.
				String snListStr = data.getStringExtra("SNList");
				try {
					snList = new JSONArray(snListStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showEditableProductList();
			} else if (requestCode == 101) {
				// A scanned barcode is looked up with the current default warehouse, sale type,
				// client text and branch; the reply goes to checkResultDataForScan.
				if (resultCode == RESULT_OK) {
					resumeRefresh = true;
					scanBarCode = data.getStringExtra("SCAN_RESULT");
					if(StringUtil.isStringNotEmpty(scanBarCode)){
						try {
							saleStorageBusiness.queryMerchandiseByBarCode(scanBarCode, warehouseId, "1",
									"", "1", "1", 2, saleType,clientSpinner.getText(),branchId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return;
				}
			} else if (requestCode == INTENT_TO_SELECT_SALE) {// 关联销售单
				// Ignored unless relateSale is still true; a non-empty OnlineOrderId makes the
				// sale query use mode 1.
				if (resultCode == 1 && relateSale) {
					resumeRefresh = true;
					saleId = data.getStringExtra("SaleId");
                    onlineOrderId = data.getStringExtra("OnlineOrderId");
					try {
						if(StringUtil.isStringNotEmpty(saleId)) {
							saleStorageBusiness.querySaleByIdForSaleReturn(saleId, "1", "", StringUtil.isStringEmpty(onlineOrderId) ? 0 : 1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return;
			} else if (requestCode == 10) {
				// Result code 2 comes back from the client search: focus and keyboard are restored
				// on the client input 100 ms later and the cursor put at the end.
				if(resultCode == 2){
					if(data.getBooleanExtra("IsFromSearchButton", false)){
						clientSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								clientSpinner.getValueView().requestFocus();
								Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getValueView().getText().toString().length());//将光标移至文字末尾

								InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);//强制显示输入法

								clientSpinner.setText(clientSpinner.getText());
								Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());//将光标移至文字末尾
							}
						}, 100);
					}
				}else{
					// Result code 5 with RelateId selects a client and its rank.
					if (resultCode == 5) {
						if(data.hasExtra("RelateId")){
							clientId = data.getStringExtra("RelateId");
							if(data.hasExtra("ClientRank")){
								clientRank = data.getStringExtra("ClientRank");
							}
							clientInput.setFocusableInTouchMode(false);
							clientInput.setFocusable(false);
							clientSpinner.setText(clientId,data.getStringExtra("RelateName"));
							clientInput.setFocusable(true);
							clientInput.setFocusableInTouchMode(true);
						}
					}

					if(data.getBooleanExtra("IsFromSearchButton", false)){
						clientSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								clientSpinner.getValueView().requestFocus();
								Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());//将光标移至文字末尾

								InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);//强制显示输入法
							}
						}, 100);
					}
				}
				return;
			} else if (requestCode == 7) {
				// Account picker result; id and name replace the current account.
				accountId = data.getStringExtra("Id");
				accountDropDown.setText(accountId, data.getStringExtra("Name"));
				return;
			} else if (requestCode == 3) {
				// Handler picker result; the name gets the employee or shopping-guide suffix
				// except for product type 2.
				saleUserId = data.getStringExtra("Id");
				isEmployee = data.getBooleanExtra("IsEmployee", true);
				String userName = data.getStringExtra("Name");
				if(2 != BusiUtil.getProductType()){
					userName += isEmployee?"（员工）":"（导购员）";
				}
				saleUserDropDown.setText(saleUserId,userName);
				return;
			} else if(requestCode == 2 && resultCode == 2){
				// SN entry for a scanned product: the entered serials are attached to the saved
				// scan data and the product is added with a count equal to the number of serials;
				// an empty or unparsable list adds nothing.
				if(data!=null && data.hasExtra("SNList")){
					String snListStr = data.getStringExtra("SNList");
					JSONArray snArray = null;
					try {
						snArray = new JSONArray(snListStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(snArray != null && snArray.length() != 0) {
						try {
							JSONObject productJson = scanResultData.getJSONObject(BusinessData.PARAM_DATA);
							productJson.put("SNList", snArray);
							addScannedProduct(productJson, snArray.length(), scannedProductId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if(requestCode == 81 && resultCode == 1){
				// Batch warehouse result: every line, package details included, moves to the
				// picked warehouse and the list is redrawn.
				String warehouseId = data.getStringExtra("Id");
				String warehouseName = data.getStringExtra("Name");
				setWarehouseForItems(warehouseId, warehouseName);
				showListView();
			}
		} else {
			// Results without data. Product selection (request 4, result 1) re-checks the current
			// handler against the lines' warehouses and clears the handler if any is denied.
			if(resultCode == 221){
				showListView();
			} else if(requestCode == 4 && resultCode == 1){
				warehousePermChecking = true;
				try {
					checkUserWarehousePerm(saleUserDropDown.getSelectValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Overwrites WarehouseId and WarehouseName on every line. A line with a non-empty PTId must
	 * hold PackageDetail as a JSONArray, and each of its entries is updated as well; a
	 * JSONException on one entry is logged and the loop goes on.
	 */
	private void setWarehouseForItems(String warehouseId, String warehouseName) {

		// 批量设置仓库
		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> map = listData.get(i);
			map.put("WarehouseName", warehouseName);
			map.put("WarehouseId", warehouseId);

			if(map.containsKey("PTId")&& StringUtil.isStringNotEmpty(map.get("PTId").toString())){
				JSONArray packageSaleDetail = (JSONArray) map.get("PackageDetail");
				for(int j = 0 ;j < packageSaleDetail.length();j++){
					try {
						JSONObject packageObj = packageSaleDetail.getJSONObject(j);
						packageObj.put("WarehouseName", warehouseName);
						packageObj.put("WarehouseId", warehouseId);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		}
	}

	/**
	 * The last scanned sale number is passed as SaledBarCode; the pick comes back as
	 * INTENT_TO_SELECT_SALE.
	 */
	public void gotoSelectSaleListPage() {
		Intent i = new Intent();
		i.putExtra("classType", "returnedSale_selectBuy");
		i.putExtra("SaledBarCode", scanSaleNo);
		i.setAction(WiseActions.SaleList_Action);
		startActivityForResult(i, INTENT_TO_SELECT_SALE);
	}

	/**
	 * Sets the return date to now with time shown, then queries customers, the next return number
	 * and the system defaults. Their replies go to initClient, initReturnNo and
	 * applyDefaultSettings.
	 */
	public void initField() {
		try {
			((DropDownView)findViewById(R.id.returnDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView)findViewById(R.id.returnDate)).setShowHMS(true);//显示时分秒

			String sysCode = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			String branchId = "";
			// The customer list is filtered by branch only for product type 1; other types query
			// with an empty branch.
			if(1 == BusiUtil.getProductType()){
				branchId = UserLoginInfo.getInstances().getBranchId();
			}
			saleStorageBusiness.queryCustomerList(branchId,"");
			saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_SaleReturn,sysCode,sobId);
			saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills listData from the linked sale reply. Only detail lines whose NoReturnCount is above 0
	 * are kept. The price is SalePrice times the header DiscountRate percent, the count is
	 * NeedReturnCount if present else NoReturnCount, and amount and tax follow. Empty results,
	 * stopped or locked warehouses end the load early; otherwise the header, client, account and
	 * handler are copied and the rows are drawn.
	 */
	@SuppressWarnings("unchecked")
	public void initListView(BusinessData busiData) {
		try {
			JSONObject reObject = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
			JSONArray saleDetailsJsonArray = reObject.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
			// Header rate as a fraction: DiscountRate 90 gives 0.9, so a SalePrice of 50 becomes a
			// return price of 45.00.
			double discountRate = StringUtil.strToDouble((getStringOrEmpty(reObject, SaleModifyDataAdapter.PARAM_DiscountRate)))/100;
			listData.clear();
			// BillType is taken as sent here; a 2 is not folded to 0 on this path.
			if(reObject.has(SaleModifyDataAdapter.PARAM_BillType)){
				saleType = reObject.getInt(SaleModifyDataAdapter.PARAM_BillType);
			}
			for (int i = 0; i < saleDetailsJsonArray.length(); i++) {
				JSONObject productObj = saleDetailsJsonArray.getJSONObject(i);
				// Each detail must carry NoReturnCount; a missing key throws JSONException, and
				// the outer catch stops the whole load.
				double cReCount = StringUtil.strToDouble((productObj.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount)).toString());

				if (cReCount > 0) {
					Map<String, Object> map = new HashMap<String, Object>();
					Iterator<String> sListKey = productObj.keys();
					while (sListKey.hasNext()) {
						String key = sListKey.next();
						// Values are copied as strings, so SNList is put back below as a real
						// JSONArray.
						map.put(key, productObj.getString(key));
					}

					String returnPrice=	StringUtil.parseMoneyEdit(
							StringUtil.strToDouble(StringUtil.objectToDoubleString(getStringOrEmpty(productObj, SaleModifyDataAdapter.PARAM_SalePrice))) *discountRate+"",
							BaseActivity.MoneyDecimalDigits);
					String refPrice = BusiUtil.getValueFromMap(map,"RefPrice");
					// Line discount is the return price over RefPrice, times 100: 45.00 over 60.00
					// gives 75.00. A RefPrice of 0 leaves the line without DiscountRate.
					if(discountEnabled && StringUtil.strToDouble(refPrice) != 0){
						map.put("DiscountRate", DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(returnPrice, refPrice),100),2));
					}

					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice, returnPrice);

					boolean isHasSN = false;
					if(productObj.has("SNList")){
						JSONArray snArray = productObj.getJSONArray("SNList");
						if(snArray != null && snArray.length() != 0){
							isHasSN = true;
						}
						map.put("SNList", snArray);
					}

					map.put("IsHasSN", isHasSN);

					if(productObj.has(SaleModifyDataAdapter.PARAM_NeedReturnCount)){
						cReCount = StringUtil.strToDouble((getStringOrEmpty(productObj, SaleModifyDataAdapter.PARAM_NeedReturnCount)).toString());
					}

					// Amounts use the chosen count. Example: price 45.00, count 2, TaxRate 13
					// gives ReturnAmt 90, TaxAmt 11.7 and AfterTaxAmt 101.7.
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount,cReCount);
					double tempReturnAmt =
							StringUtil.strToDouble(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString())*cReCount;
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt, tempReturnAmt);

					double taxRate = StringUtil.strToDouble(StringUtil.parseMoneyStrToDecimal(getStringOrEmpty(productObj, SaleModifyDataAdapter.PARAM_TaxRate).toString()));
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate,taxRate);
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_Id, StringUtil.objectToDoubleString(getStringOrEmpty(productObj, SaleModifyDataAdapter.PARAM_Id)));
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_AfterTaxAmt, (tempReturnAmt*taxRate)/100 + tempReturnAmt);
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxAmt, StringUtil.doubleToString((tempReturnAmt * taxRate) / 100));

					if (cReCount > 0) {
						listData.add(map);
					}
				}
			}
			// No returnable lines left: a toast, batch delete hidden, and the header is left
			// untouched. For product type 51 a sale with no detail lines at all gets a different
			// message.
			if(listData.size() == 0  && BusiUtil.getProductType() == 51){
				String msg =  "对不起,当前选择的销售单已无商品可以进行退货操作,请重新选择!";
				if( saleDetailsJsonArray.length() <= 0){
					msg = "已停用套餐不可退货，系统已自动过滤";
				}
				AndroidUtil.showToastMessage(baseContext,msg, Toast.LENGTH_LONG);
				((LinearLayout)findViewById(R.id.batch_delete)).setVisibility(View.GONE);
				return;
			}else if(listData.size() == 0){
				String msg =  "对不起,当前选择的销售单已无商品可以进行退货操作,请重新选择!";
				AndroidUtil.showToastMessage(baseContext,msg, Toast.LENGTH_LONG);
				((LinearLayout)findViewById(R.id.batch_delete)).setVisibility(View.GONE);
				return;
			}

			// Any kept line in a stopped or locked warehouse shows a dialog that closes the
			// screen.
			for (Map<String, Object> map : listData) {
				if (BusiUtil.getValueFromMap(map, "WarehouseIsStop").equals("1")) {
					alert("原单据中的仓库已停用", "知道了", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					return;
				}
				if (BusiUtil.getValueFromMap(map, "IsLocked").equals("1")) {
					alert("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！", "知道了", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					return;
				}
			}

			((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(getStringOrEmpty(reObject, SaleModifyDataAdapter.PARAM_OtherAmt), BaseActivity.MoneyDecimalDigits));
			((FormEditText)findViewById(R.id.saleNo)).setText(getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_SaleNo));

			// The sale's warehouse becomes the default for lines without one and for later scans.
			lastWarehouseId = warehouseId = getStringOrEmpty(reObject, SaleModifyDataAdapter.PARAM_WarehouseId);
			lastWarehouseName = warehouseName = getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_WarehouseName);
			String warehouseShowText = BusiUtil.getNowVersionStr(getStringOrEmpty(reObject, "BranchName"), getStringOrEmpty(reObject, SaleModifyDataAdapter.PARAM_WarehouseName));

			warehouseSpinner.setText(warehouseId, warehouseShowText);

			clientId = getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_ClientId);

			// Warns when ReceAmt is below FAReceAmt; parsing problems are only logged so loading
			// continues.
			try{
				double FAReceAmt = StringUtil.strToDouble(getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_FAReceAmt));
				double ReceAmt = StringUtil.strToDouble(getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_ReceAmt));
				if(ReceAmt < FAReceAmt){
					AndroidUtil.showToastMessage(this,"当前关联销售单有欠款，请注意实退金额。",Toast.LENGTH_LONG);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			clientSpinner.setText(clientId, getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_ClientName));
			// The client comes from the sale and is made read-only.
			clientSpinner.setState(false,false);

			branchId = getStringOrEmpty(reObject,WareHouseListAdapter.PARAM_BranchId);

			clientSpinner.setBranchId(branchId);

			clientSpinner.setIsSelectContact(true);

			// Same account rules as for a copied return: stopped accounts are cleared with a
			// notice, types 1 and 2 are not copied.
			if(BusiUtil.getValue(reObject, "AccountIsStop").equals("0")){
				String accountType = getStringOrEmpty(reObject,SaleListDataAdapter.PARAM_AccountType);
				if(!"1".equals(accountType)&& !"2".equals(accountType)) {
				accountId = getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_AccountId);
				accountDropDown.setText(accountId, getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_AccountName));
			    }
			}
			else{
				accountId = "";
				accountDropDown.setText("" , "");
				AndroidUtil.showToastMessage(this, getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_AccountName)+"账户已停用，请重新选择账户", Toast.LENGTH_LONG);
			}

			String saleUserDel = getStringOrEmpty(reObject,"SaleUserDel");
			// Rows are drawn before the handler is set, and showListView sets the batch warehouse
			// picker's visibility, which the end of this method hides again.
			showListView();
			String saleUserType = "";
			if("1".equals(saleUserDel)){
				saleUserDropDown.setText("");
			}else{
				// The handler is kept for any product type except 1; for type 1 only when its
				// branch equals the sale's branch.
				if(1 != BusiUtil.getProductType() || (1 == BusiUtil.getProductType() && BusiUtil.getValue(reObject,
						"SaleUserBranchId").equals(branchId))) {

					saleUserId = getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_SaleUser);
					String userName = getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_SaleUserName);

					if(BusiUtil.getProductType() != 2){
						saleUserType = getStringOrEmpty(reObject,"SaleUserType");
						if(StringUtil.isStringEmpty(saleUserType)||"0".equals(saleUserType)){//员工
							userName += "（员工）";
							isEmployee =true;
						}else if("1".equals(saleUserType)){//导购员
							userName += "（导购员）";
							isEmployee =false;
						}
					}
					saleUserDropDown.setText(saleUserId,userName);
				}else{
					saleUserDropDown.setText("");
				}
			}

			saleDate = getStringOrEmpty(reObject,SaleModifyDataAdapter.PARAM_SaleDate);

			// Hidden after the rows are drawn; a later showListView sets it from returnType again.
			warehouseDropDown.setVisibility(View.GONE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when the key is absent; a JSONException from getString is logged and also gives
	 * "".
	 */
	private String getStringOrEmpty(JSONObject jsonObject,String key){
		String str = "";
		if(jsonObject.has(key)) {
			try {
				str = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return str;
	}
	
	/**
	 * The next return number fills both the editable field and the read-only label used in the
	 * base-data view.
	 */
	public void initReturnNo(BusinessData busiData) throws JSONException {
		JSONObject replyData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
		String billNo = replyData.getString(BusinessData.PARAM_BillNo);
		billNoEdit.setText(billNo);
		((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
	}

	/**
	 * Clears the static list and sale id before finishing, because both outlive this activity.
	 */
	public void goBack() {
		listData.clear();
		saleId = "";
		finish();
	}

	/**
	 * Runs after a successful save. It clears the static state, marks list screens for one reload
	 * and posts ReloadEvent, then asks for the print setting with type "2"; that reply goes to
	 * handlePrintConfirm, which closes the screen.
	 */
	public void backReload() {
		listData.clear();
		saleId = "";
		BaseListActivity.isRunReloadOnce = true;
		EventBus.getDefault().post(new ReloadEvent());
		try {
			saleStorageBusiness.getSettingByUserIdAndType("2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理立即打印设置：立即打印+销售退货打印权限
	 */
	private void handlePrintConfirm(BusinessData busiData)
			throws JSONException {
		// The print prompt appears only when the setting says NowPrint "1" and the user has print
		// permission on the sale-return menu. HasData false counts as no immediate print. Both
		// choices in the prompt close this screen.
		JSONObject settData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
		boolean getSettingData = settData.getBoolean("HasData");
		String nowPrint = "0";
		String IsEnlargeFont = "0";
		if(getSettingData){
			JSONObject data = settData.getJSONObject("SettingData");
			nowPrint = data.getString("NowPrint");
			IsEnlargeFont = BusiUtil.getValue(data,"IsEnlargeFont");
		}

		if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_PRINT)){
			final String IsEnlargeFontStr = IsEnlargeFont;
			confirm("立即打印该单据吗？", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intentPrint = new Intent(
							SaleReturnAddForMultiWarehouseActivity.this,
							PrintPreviewActivity.class);
					intentPrint.putExtra("classType",SaleReturnDetailActivity.class.getName());
					intentPrint.putExtra("BusiId", savedReturnId);
					intentPrint.putExtra("Type", "2");
					intentPrint.putExtra("IsMultiWarehouse", "1");
					intentPrint.putExtra("FontSizeEnlarge", IsEnlargeFontStr);
					startActivity(intentPrint);
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
		}else{
			finish();
		}
	}


	/**
	 * Checks the form before saving, stopping at the first failure: client, required fields,
	 * serial number counts, return date against sale date, lines in unpermitted warehouses, and
	 * empty or zero counts in editable mode. Then, after a confirm if the actual amount exceeds
	 * the due amount, it asks for the SOB state; getSOBState does the submit because saveRequested
	 * is set. Any exception is logged.
	 */
	public void saveService() {
		try {
			String billNo = billNoEdit.getText();
			String returnDate = ((DropDownView) findViewById(R.id.returnDate)).getText();
			String UserId = saleUserDropDown.getSelectValue();
			String realReceAmt = ((FormEditText) findViewById(R.id.realReceAmt)).getText();
			// The client is taken from the spinner's text, so typed text without a picked entry
			// still passes this check.
			clientId = clientSpinner.getText();
			if (StringUtil.isStringEmpty(clientId)) {
				AndroidUtil.showToastMessage(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
				return;
			}
			
			String accountIds = ((DropDownView) findViewById(R.id.account)).getSelectValue();
			JSONArray arrayJson = new JSONArray();

			// Each entry gives Validator a tip, whether the field is required, the value and a
			// type code; the first failure's message is shown and the save stops.
			arrayJson.put(new JSONObject().put(Validator.Param_Tip, "销售退货编号").put(
					Validator.Param_MustInput, true).put(Validator.Param_Value,
					billNo).put(Validator.Param_FieldType, 4));
			arrayJson.put(new JSONObject().put(Validator.Param_Tip, "其他费用").put(
					Validator.Param_MustInput, false).put(Validator.Param_Value,
					otherAmtEdit.getText()).put(Validator.Param_Type, 10));
			arrayJson.put(new JSONObject().put(Validator.Param_Tip, "退货日期").put(
					Validator.Param_MustInput, true).put(Validator.Param_Value,
					returnDate).put(Validator.Param_FieldType, 2));
			arrayJson.put(new JSONObject().put(Validator.Param_Tip, "结算账户").put(
					Validator.Param_MustInput, true).put(Validator.Param_Value,
					accountIds).put(Validator.Param_FieldType, 2));
			arrayJson.put(new JSONObject().put(Validator.Param_Tip, "经手人").put(
					Validator.Param_MustInput, true).put(Validator.Param_Value,
					UserId).put(Validator.Param_FieldType, 2));

			arrayJson.put(new JSONObject().put(Validator.Param_Tip, "实退金额").put(
					Validator.Param_MustInput, true).put(Validator.Param_Value,
					realReceAmt).put(Validator.Param_Type, 10));

			JSONObject ret = Validator.validatorData(arrayJson);
			if (!ret.getBoolean(Validator.Param_CanExecute)) {
				alert(ret.getString(Validator.Param_ErrorMsg));
				return;
			}

			// Applies only when serial numbers are on, IsOpenIO is 0 and the line's SNManage is
			// neither empty nor "0". Such a line must have an SNList whose length equals
			// ReturnCount, for example 3 serials for a count of 3. Every line must carry SNManage,
			// because its value is read with toString.
			boolean snListEquals = true;
			if(listData != null && listData.size() != 0) {
				for (int i = 0; i < listData.size(); i++) {
					Map<String, Object> map = listData.get(i);
					String SNManage = map.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
					double ReturnCount = StringUtil.strToDouble(map
							.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
					if (isOpenSn && IsOpenIO == 0 && !"0".equals(SNManage) && !StringUtil.isStringEmpty(SNManage)) {
						if(!map.containsKey("SNList")){
							snListEquals = false;
							break;
						}
						// The list is turned into text and parsed again, so it works whether
						// SNList holds a JSONArray or its string form; an unparsable list counts
						// as zero serials.
						String SNStr = map.get("SNList").toString();
						JSONArray SNArray = null;
						try {
							SNArray = new JSONArray(SNStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						int SNCount = 0;
						if(SNArray != null){
							SNCount = SNArray.length();
						}
						if(SNCount != ReturnCount){
							snListEquals = false;
							break;
						}
					}
				}
			}
			if(!snListEquals){
				alert("商品开启序列号，则商品数量和序列号数量需一致");
				return;
			}

			// String comparison: a positive result means the sale date sorts after the return
			// date, which is refused.
			if(StringUtil.isStringNotEmpty(saleDate) && saleDate.compareTo(returnDate)>=1){
				alert("关联销售单退货，退货日期不能小于销售日期");
				return;
			}

			// Red warehouse text is set by markNoPermWarehouse. Save is enabled only once
			// showListView has built rows, so productItemViews is set by the time this runs.
			boolean isInputePrice = false;
			for (View view : productItemViews) {
				TextView textView = (TextView)view.findViewById(R.id.tv_product_warehouse);
				if(textView.getCurrentTextColor() == Color.RED ){
					isInputePrice = true;
					break;
				}
			}
			if(isInputePrice){
				AndroidUtil.showToastMessage(SaleReturnAddForMultiWarehouseActivity.this, "您没有标红仓库的权限，请移除无仓库权限的商品或联系管理员配置权限", Toast.LENGTH_LONG);
				return;
			}

			// Only editable mode checks the count boxes; read-only modes take the counts already
			// stored in the lines.
			boolean isZERO = false;
			if("1".equals(returnType)) {
				for (View view : productItemViews) {
					if(StringUtil.isStringEmpty(((EditText) view.findViewById(R.id.amount)).getText().toString()) || StringUtil.strToDouble(((EditText) view.findViewById(R.id.amount)).getText().toString()) == 0){
						isZERO =true;
						break;
					}
				}
			}
			if(isZERO){
				AndroidUtil.showToastMessage(SaleReturnAddForMultiWarehouseActivity.this, "退货数量不能为空或为0", Toast.LENGTH_LONG);
				return;
			}

			// An actual amount above the due amount needs confirmation before the SOB state is
			// queried; equal or lower goes straight on.
			double shouldReturnAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.shouldReturnAmt)).getText().toString());
			if(StringUtil.strToDouble(realReceAmt) > shouldReturnAmt){
				confirm("实退金额已大于总计金额,确认保存?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								querySOBState();
							}
						});
			}else{
				querySOBState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the SOB state reply in two roles. After a save request it submits the return if the
	 * store may change. Otherwise it is the startup gate: 0 runs initViews only when
	 * canChangeStore() is false, 2 and 3 show blocking dialogs that close the screen, and any
	 * other value runs initViews.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException {
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
		if (saveRequested) {
			if(canChangeStore(this,true)) {
				String billNo = billNoEdit.getText();
				String returnDate = ((DropDownView) findViewById(R.id.returnDate)).getText();

				// Field values are read again here, since the form may have changed while the
				// state query was running.
				String shouldReturnAmt = ((FormEditText) findViewById(R.id.shouldReturnAmt)).getText();//应退金额
				String realReceAmt = ((FormEditText) findViewById(R.id.realReceAmt)).getText();//实退金额
				String returnRemark = ((FormRemarkEditText) findViewById(R.id.returnRemark)).getText().toString();
				String saleUser = ((DropDownView) findViewById(R.id.saleUser)).getSelectValue();

				String accountIds = ((DropDownView) findViewById(R.id.account)).getSelectValue();
				String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText();
				clientId = clientSpinner.getText();
				String userId = UserLoginInfo.getInstances().getUserId();

				String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
				// The tax amount is sent only with sale tax on; otherwise "0".
				String rateAmt = "0";
				if (BaseActivity.isOpenSaleTaxRate == 1) {
					rateAmt = ((FormEditText) findViewById(R.id.rateAmt)).getText();
				}

				// ReturnPrice is rewritten to the undiscounted price just before submitting. Any
				// code that reads listData after this point sees the undiscounted price until a
				// failed save restores it, and the shown discounted price is kept in DiscountPrice.
				// This guard stops a second tap from submitting the same return twice. It is
				// cleared again only when the save or print-setting request fails; a successful
				// save leads to the activity finishing.
				if (!submitting) {
					// The flag is set before prices are rewritten and the request sent, so a
					// second tap while waiting only gets the same-submit toast.
					submitting = true;
					applyDiscountPrices();

					// The default warehouseId is sent along with the lines, and each line carries
					// its own WarehouseId.
					saleStorageBusiness.saveSaleReturn(rateAmt, BaseActivity.isOpenSaleTaxRate + "", saleType + "",
							IsOpenIO + "", branchId, otherAmt, warehouseId,
							accountIds, billNo, saleId, returnDate, clientId, saleUser, userId,
							saleAmt, shouldReturnAmt, realReceAmt, returnRemark, listData, "1", this.onlineOrderId);
				} else {
					AndroidUtil.showToastMessage(this,
							getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
				}
			}
		} else {
			if (state == 0) {
				// State 0 builds the screen only when canChangeStore() returns false.
				if(!canChangeStore()){
					initViews();
				}
			} else if (state == 2) {
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						finish();
					}
				});
			} else if (3 == state) {
				// A lock from inventory counting offers a jump to the counting list only to users
				// with inventory permission; both choices close this screen.
				if (BusiUtil.getInventoryPerm()) {
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.setAction(WiseActions.InventoryCountsList_Action);
							startActivity(i);
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				} else {
					alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							baseAct.finish();
						}
					});
				}
			} else {
				initViews();
			}
		}
	}

	/**
	 * 处理业务请求返回的BusinessData
	 */
	@Override
	public void handle(Object object, MessageType messageType) {
		// Dispatches every business reply by action name. Failures reset the save guard and prices
		// where needed, then show the server message. Successes are matched in two independent
		// chains: the first handles the SOB state and scanned sale numbers, the second everything
		// else. A JSONException anywhere is logged and ends handling of that reply.
		try {
			if (object instanceof BusinessData) {
				BusinessData busiData = (BusinessData) object;
				if (!busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {// 判断action是否成功执行
					// A failed save or print-setting request re-arms the save button.
					if ("ACT_SaleReturn_SaveSaleReturn".equals(busiData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
                        submitting = false;
                        // Puts back the discounted price kept by applyDiscountPrices. Without
                        // this, a retry would divide the already undiscounted price again: 45.00
                        // at 90 is sent as 50.00, is restored to 45.00, and becomes 50.00 again on
                        // retry rather than 55.56.
                        if (discountEnabled) {
                            for (Map<String, Object> map : listData) {
                                if (map.containsKey("DiscountPrice")) {
                                    map.put("ReturnPrice", map.get("DiscountPrice"));
                                }
                            }
                        }
                    }
                    // A failed permission check ends the copied-return mode, so a later check
                    // warns instead of clearing the handler.
                    if ("ACT_SaleOder_isUserHasWarehousePerm".equals(busiData.getActionName())) {
                        fromSaleReturnDetail = false;
                    }
					String msg = busiData.getData().getString(
							BusinessData.RP_Message);
					sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				} else {// action执行成功
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(busiData.getActionName())) {
						getSOBState(busiData);
					}else if ("SaleAndStorageBusiness.QuerySaleIdBySaleNo".equals(busiData.getActionName())) {
						JSONObject saleIdReply = busiData.getData();
						String saleIds = "";
						// For product type 51 the reply holds SaleId and OnlineOrderId; an online
						// order is refused outside online mode. Other product types return the
						// sale id as a plain string.
						if(BusiUtil.getProductType() == 51 ){
							saleIds = saleIdReply.getJSONObject("Data").getString("SaleId");
							onlineOrderId = saleIdReply.getJSONObject("Data").getString("OnlineOrderId");
							if(!BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(onlineOrderId)){
								AndroidUtil.showToastMessage(this,"原单为网店订单，兼容模式下不支持该操作！", Toast.LENGTH_LONG);
								return;
							}
						}else{
							saleIds = saleIdReply.getString("Data");
						}
						if (StringUtil.isStringEmpty(saleIds)) {
							AndroidUtil.showToastMessage(SaleReturnAddForMultiWarehouseActivity.this,"未扫描到销售单", Toast.LENGTH_LONG);
						} else {
							// The sale is loaded only while relateSale holds; a scan after
							// switching to manual products is ignored.
							if(saleIds != null && relateSale){
								saleId = saleIds;
								saleStorageBusiness.querySaleByIdForSaleReturn(saleIds, "1", "",
										StringUtil.isStringEmpty(onlineOrderId) ? 0 : 1);
							}
						}
					}

					if (SaleAndStorageBusiness.ACT_QueryCustomerList
							.equals(busiData.getActionName())) {
						initClient(busiData);
					} else if ("ACT_Config_TaxRate_Sale".equals(busiData
							.getActionName())) {
						JSONObject taxData = busiData.getData();

						// A ConfigValue of 1 turns sale tax on, and its rate becomes both the
						// default and the static taxRateStr; any other value clears the default
						// rate.
						isOpenSaleTaxRate = taxData.getJSONObject("Data")
								.getInt("ConfigValue");
						if (isOpenSaleTaxRate == 1) {
							defaultSaleTaxRate = taxData.getJSONObject("Data")
									.getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						}else{
							defaultSaleTaxRate = "";
						}
					} else if (SaleAndStorageBusiness.ACT_QueryBillNoByType
							.equals(busiData.getActionName())) {// 获取销售退货编号
						initReturnNo(busiData);
					} else if ("SaleAndStorageBusiness.ACT_Sale_QuerySaleById"
							.equals(busiData.getActionName())) {
						((TextView)findViewById(R.id.select_sale_text)).setText("重新选择销售单");
						((LinearLayout)findViewById(R.id.batch_delete)).setVisibility(View.VISIBLE);
						// initListView can return before drawing rows, when nothing is returnable
						// or when a stopped or locked warehouse ends the load. productItemViews is
						// then the same list object, so no permission check is sent against rows
						// that do not match listData.
						List<View> previousItemViews = productItemViews;
						initListView(busiData);
						// When initListView has rebuilt the rows, the reply can mark them by
						// index.
						if (productItemViews != previousItemViews) {
							checkUserWarehousePerm(UserLoginInfo.getInstances().getUserId());
						}
					} else if ("ACT_SaleReturn_SaveSaleReturn".equals(busiData
							.getActionName())) {
						JSONObject jsonObject = busiData.getData();
						Toast.makeText(SaleReturnAddForMultiWarehouseActivity.this,
								jsonObject.getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG).show();
						// Data holds the new return's id, used for printing and for the help
						// module choice.
						savedReturnId = jsonObject.getString("Data");
						saveLastSaleType();
						backReload();
					}

					else if ("ACT_Config_Sn".equals(busiData.getActionName())) {//序列号管理
						JSONObject jsonObject = busiData.getData();
						// Only 0 and 1 change isOpenSn; any other value leaves it as it was.
						int isOpen = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						if(isOpen == 0){
							isOpenSn = false;
						}else if(isOpen == 1){
							isOpenSn =  true;
						}
					} else if("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName())){
						scanResultData = busiData.getData();
						checkResultDataForScan(scanResultData);
					}else if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
						// Copied returns keep their own client and account, so the defaults reply
						// is dropped.
						if(getIntent().hasExtra("ReturnId")){
							return;
						}
						JSONObject result = busiData.getData();
						result = result.getJSONObject("Data");

						applyDefaultSettings(result);
					}else if("ACT_RealTime_IO".equals(busiData.getActionName())){

						JSONObject configIO = busiData.getData();
						JSONArray jsonArrayIO = configIO.getJSONArray("Data");
						// Only the entry with ConfigCode IsOpenIO is read. The SOB state query
						// that follows is what leads to initViews at startup.
						if(jsonArrayIO.length()>0){
							String configCode;
							int jLength = jsonArrayIO.length();
							for(int j=0;j<jLength;j++){

								JSONObject configIOObj=jsonArrayIO.getJSONObject(j);
								configCode=configIOObj.getString("ConfigCode");
								if(configCode.equals("IsOpenIO")){
									IsOpenIO=configIOObj.getInt("ConfigValue");
								}

							}

						}
						querySOBState();
					}else if("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())){
						handlePrintConfirm(busiData);
					}else if ("ACT_WareHouse_QueryWareHouseDropDownList".equals(busiData.getActionName())) {
						JSONObject warehouseObj = busiData.getData();
						warehouseList = warehouseObj.getJSONArray(BusinessData.PARAM_DATA);
						// With no warehouses the dialog closes the screen; reading element 0 then
						// throws JSONException, which the outer catch logs, so the rest of this
						// branch is skipped.
						if (warehouseList.length() == 0){
							alert("您无任何仓库的权限，请配置权限后继续该操作", "确认", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});

						}
						// Only the first entry is checked for a default warehouse. It becomes this
						// screen's default and is also stored in PdaScanActivity's static
						// defaults.
						if(warehouseList.getJSONObject(0).has("DefaultWarehouse")) {
							warehouseId = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
							warehouseName = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
							PdaScanActivity.defaultWarehouseid = warehouseId;
							PdaScanActivity.defaultWarehouseName = warehouseName;
						}

						// Any locked warehouse in the user's list stops the screen, with all
						// locked names shown in one dialog.
						String warehouseNames = "";
						for (int i = 0 ;i < warehouseList.length();i++) {
							JSONObject warehouse = warehouseList.getJSONObject(i);
							if(BusiUtil.getValue(warehouse,"IsLocked").equals("1")){
								warehouseNames = warehouseNames.concat(warehouse.getString("WarehouseName")+",");
							}
						}
						if (StringUtil.isStringNotEmpty(warehouseNames)) {
							alert("仓库" + warehouseNames.substring(0, warehouseNames.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											finish();
										}
									});
							return;
						}
					} else if ("ACT_SaleOder_isUserHasWarehousePerm".equals(busiData.getActionName())) {
						// Data is handled only when it is a JSONArray of WarehouseId and Perm
						// pairs; any other shape is ignored.
						Object temp = busiData.getData().get("Data");
						if(temp instanceof  JSONArray){
							JSONArray warehousePermArray = busiData.getData().getJSONArray("Data");
							// After product selection, any denied warehouse clears the handler,
							// and the list is redrawn without red marks.
							if(warehousePermChecking){
								for(int i = 0;i<warehousePermArray.length(); i++){
									JSONObject permObj = warehousePermArray.getJSONObject(i);
									if(!permObj.getBoolean("Perm")){
										((DropDownView)findViewById(R.id.saleUser)).setText("","");
									}
								}

								showListView();
								warehousePermChecking = false;
							}else{
								// Rows are matched to lines by index, which holds only while
								// productItemViews was built from the current listData. The
								// counter restarts so only this reply's marks count.
								noPermCount = 0;
								for(int i = 0; i < listData.size(); i++){
									Map<String,Object> returnObj = listData.get(i);
									markNoPermWarehouse(returnObj,warehousePermArray,productItemViews.get(i));
								}
								// For a copied return the handler is dropped and the rows reset to
								// normal colour; otherwise the user is told to remove the red
								// lines.
								if (noPermCount > 0) {
									if(fromSaleReturnDetail){
										saleUserId = "";
										saleUserDropDown.setText("" , "");
										fromSaleReturnDetail = false;
										resetWarehouseTextColor();
									}else{
										AndroidUtil.showToastMessage(this,"您没有标红仓库的权限，请移除无仓库权限的商品或联系管理员配置权限",Toast.LENGTH_LONG);
									}

								}
							}

						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the normal text colour on every row's warehouse label, which also clears the red
	 * marks that saveService checks.
	 */
	private void resetWarehouseTextColor() {
		for (View view : productItemViews) {
			TextView textView = (TextView)view.findViewById(R.id.tv_product_warehouse);
			textView.setTextColor(getResources().getColor(R.color.text_color_one));
		}
	}

	/**
	 * Paints the row's warehouse label red and counts it for each permission entry with the same
	 * WarehouseId and Perm false. The line's WarehouseId must be present, since equals is called
	 * on it.
	 */
	private void markNoPermWarehouse(Map<String, Object> map, JSONArray warehousePermArray, View view) throws JSONException {

		for(int i = 0; i < warehousePermArray.length() ; i++){
			JSONObject warehousePerm = warehousePermArray.getJSONObject(i);
			if(map.get("WarehouseId").equals(warehousePerm.getString("WarehouseId")) && !warehousePerm.getBoolean("Perm")){
				TextView warehouseTv = (TextView)view.findViewById(R.id.tv_product_warehouse);
				warehouseTv.setTextColor(Color.RED);
				noPermCount ++;
			}
		}
	}

	/**
	 * Sends each distinct non-empty warehouse id of the lines once; lines in A, A, B and an empty
	 * id give [A, B]. No request is made when no line has a warehouse. The reply is handled as
	 * ACT_SaleOder_isUserHasWarehousePerm.
	 */
	private void checkUserWarehousePerm(String userId) throws JSONException{
		// 校验经手人仓库权限用
		Set<String> warehouseIdSet = new HashSet<>();
		for(Map<String, Object> map : listData){
			String warehouseId = map.get("WarehouseId").toString();
			if(StringUtil.isStringNotEmpty(warehouseId)){
				warehouseIdSet.add(warehouseId);
			}
		}
		Iterator<String> idIterator = warehouseIdSet.iterator();
		JSONArray warehouseIdArray = new JSONArray();
		while (idIterator.hasNext()) {
			JSONObject warehouseObj = new JSONObject();
			warehouseObj.put("WarehouseId", idIterator.next());
			warehouseIdArray.put(warehouseObj);
		}
		if(warehouseIdArray.length() > 0) {
			SaleOrderBusiness orderBusiness = new SaleOrderBusiness(this);
			orderBusiness.isUserHasWarehousePerm(userId, warehouseIdArray);
		}
	}

	private void applyDefaultSettings(JSONObject result) {
		try {
			// Without a branch from a copied return, the login branch and name are used and the
			// client spinner is limited to that branch.
			if(StringUtil.isStringEmpty(branchId)){
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
			}

			// The default client is applied only once a default warehouse is known; otherwise the
			// client is cleared and its input stays unfocusable.
			if(StringUtil.isStringNotEmpty(warehouseId)){
				clientSpinner.setClickable(true);

				clientInput.setFocusable(true);
				clientInput.setFocusableInTouchMode(true);
				if(result.has("DefaulstClientList")){
					JSONArray clientArray = result.getJSONArray("DefaulstClientList");
					if(clientArray.length() > 0){
						clientSpinner.setText(clientArray.getJSONObject(0).getString("ClientName"));
						if(clientArray.getJSONObject(0).has("ClientRank")){
							clientRank = clientArray.getJSONObject(0).getString("ClientRank");
						}
					}else {
						clientSpinner.setText("", "");
					}
				}else{
					clientSpinner.setText("", "");
				}
			}else{
				clientSpinner.setText("", "");

				clientInput.setFocusable(false);
				clientInput.setFocusableInTouchMode(false);
			}

			// The first default account replaces the current one; an empty or missing list keeps
			// it.
			if(result.has("DefaulstAccountList")) {
				JSONArray accountArray = result.getJSONArray("DefaulstAccountList");
				if(accountArray.length() > 0){
					accountId = accountArray.getJSONObject(0).getString("AccountId");
					accountDropDown.setText(accountId, accountArray.getJSONObject(0).getString("AccountName"));
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Handles a barcode lookup reply. When serial numbers are on, IsOpenIO is 0 and the product
	 * has SNManage, it opens SN entry (request 2) with Position -1 so the serials come back for a
	 * new line. Otherwise it adds one unit at once. HasData false only shows a toast.
	 */
	public void checkResultDataForScan(JSONObject jsonObject) {
		try {
			JSONObject data = jsonObject.getJSONObject(BusinessData.PARAM_DATA);
			if(data.getBoolean("HasData")){
				JSONObject productData = jsonObject.getJSONObject(BusinessData.PARAM_DATA);
				int SNManage = productData.getInt("SNManage");
				scannedProductId = productData.getString("ProductId");
				if(isOpenSn && SNManage != 0 && IsOpenIO == 0){
					Intent intent = new Intent();
					intent.putExtra("ProductId", scannedProductId);
					intent.putExtra("WarehouseId",warehouseId);
					intent.setAction(WiseActions.AddSn_Action);
					intent.putExtra("ClassType", "addSaleReturnProductEdit");
					intent.putExtra("Position", -1);
					intent.putExtra("ProductId", scannedProductId);
					intent.putExtra("WarehouseName",warehouseName);
					intent.putExtra("BranchName", branchName);
					startActivityForResult(intent, 2);
				}else{
					addScannedProduct(productData, 1,scannedProductId);
				}
			} else {
				AndroidUtil.showToastMessage(SaleReturnAddForMultiWarehouseActivity.this, "未扫描到商品",
						Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the product to listData, merging or as a new line, then redraws the rows and totals.
	 */
	private void addScannedProduct(JSONObject productData,int count,String productId){
		addProductInforToListData(productData, count);
		showListView();
	}

	/**
	 * Adds a looked-up product, merging into a matching line when one exists. The price is
	 * SalePrice or PFPrice by saleType, "0.00" when empty. A match needs the same product, unit,
	 * price to money digits, current tax rate and the default warehouse. A merge adds the count
	 * and recomputes amounts with the default rate. Example: 2 at 10.00 plus 1 gives 3, ReturnAmt
	 * 30.00, and at 13 percent TaxAmt 3.90 and AfterTaxAmt 33.90.
	 */
	public void addProductInforToListData(JSONObject productData, double count){
		// Guards only against a null list; the static field is initialised where it is declared.
		if(listData==null){
			listData=new ArrayList<Map<String,Object>>();
		}
		try {
			String salePrice;
			if(saleType != 1){
				salePrice = productData.getString("SalePrice");
			}else{
				salePrice = productData.getString("PFPrice");
			}
			if(StringUtil.isStringEmpty(salePrice)){
				salePrice="0.00";
			}
			String productId = productData.getString("ProductId");
			//-1表示在原数据中没找到
			int position = findMatchingIndex(productId, productData.getString("UnitId"), salePrice, warehouseId);
			if(position != -1){//找到对应的商品
				Map<String,Object> oMap = listData.get(position);
				double tempReturnCount = StringUtil.add(StringUtil.strToDouble(oMap.get("ReturnCount").toString()), count);
				oMap.put("ReturnCount", StringUtil.doubleToStringForCount(tempReturnCount,
						UserLoginInfo.getInstances().getCountDecimalDigits()));
				double tempAmt = StringUtil.mul(tempReturnCount, StringUtil.strToDouble(salePrice));
				taxRateStr = defaultSaleTaxRate;
				double taxTotal = StringUtil.mul(tempAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
				oMap.put("TaxAmt", StringUtil.parseMoneyEdit(taxTotal + "", BaseActivity.MoneyDecimalDigits));
				oMap.put("AfterTaxAmt", StringUtil.parseMoneyEdit(taxTotal + tempAmt + "", BaseActivity.MoneyDecimalDigits));
				oMap.put("ReturnAmt", StringUtil.parseMoneyEdit(tempAmt + "", BaseActivity.MoneyDecimalDigits));
				// Serials are appended only when the existing line has SNManage "1" and already
				// holds SNList. The product data must then carry SNList, or getJSONArray throws
				// and the merge stops after the amounts were updated.
				if(oMap.get("SNManage").equals("1") && oMap.containsKey("SNList")){
					JSONArray newSnList = productData.getJSONArray("SNList");
					JSONArray originalList = (JSONArray) oMap.get("SNList");
					for(int i = 0; i < newSnList.length(); i++){
						originalList.put(newSnList.get(i));
					}
				}
			}else{
				Map<String,Object> map = new HashMap<String,Object>();
				snManageFlag = productData.getInt("SNManage");
				String productCode = productData.getString("ProductCode");
				String unitId = productData.getString("UnitId");
				String productName = productData.getString("ProductName");
				if(StringUtil.isStringEmpty(salePrice)){
					salePrice="0.00";
				}
				String unitName;
				String unitRatio;
				// When IsMain is "0" the product was picked in a non-main unit, so the cur* name,
				// ratio and id are stored instead.
				if("0".equals(BusiUtil.getValue(productData, "IsMain"))){
					unitName = productData.getString("curUnitName");
					unitRatio = productData.getString("curUnitRatio");
					unitId = productData.getString("curUnitId");
				}else{
					unitName = productData.getString("UnitName");
					unitRatio = productData.getString("UnitRatio");
				}
				String isDecimal = productData.getString("IsDecimal");
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String priceType = productData.getString("PriceType");
				double returnAmt = StringUtil.strToDouble(salePrice) * count;
				taxRateStr = defaultSaleTaxRate;
				double taxAmt = StringUtil.strToDouble(taxRateStr) * returnAmt / 100;
				taxAmtTotal = StringUtil.parseMoneyEdit(taxAmt + "", BaseActivity.MoneyDecimalDigits);
				afterTaxTotal = StringUtil.parseMoneyEdit(taxAmt + returnAmt + "", BaseActivity.MoneyDecimalDigits);
				map.put(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE, "" + snManageFlag);
				map.put("UnitRatio", unitRatio);
				map.put("TaxRate", taxRateStr);
				map.put("TaxAmt", taxAmtTotal);
				map.put("AfterTaxAmt", afterTaxTotal);
				map.put("ProductCode", productCode);
				map.put("ProductUnitName", unitName);
				map.put("UnitName", unitName);
				map.put("ProductUnit", unitId);
				map.put("ProductName", productName);
				map.put("ProductId", productId);
				map.put("ReturnAmt", StringUtil.parseMoneyEdit("" + returnAmt, BaseActivity.MoneyDecimalDigits));
				map.put("ReturnPrice", StringUtil.parseMoneyEdit("" + salePrice, BaseActivity.MoneyDecimalDigits));
				map.put("ReturnCount", StringUtil.doubleToStringForCount(count,
						UserLoginInfo.getInstances().getCountDecimalDigits()));
				map.put("ContactId", contactId);
				map.put("IsDecimal", isDecimal);
				map.put("SOBId", sobId);
				map.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
				map.put("ReturnRemark", "");
				map.put("SaleId", "");
				// Lines that do not come from a sale get Double.MAX_VALUE as their cap, so plus
				// and the count box are limited only by that.
				map.put("NeedReturnCount", "" + Double.MAX_VALUE);
				map.put("CurStoreCount", "");
				map.put("WarehouseId", warehouseId);
				map.put("PriceType", priceType);
				map.put("WarehouseName", warehouseName);
				// The discount compares the sale price with the reference price: LSPrice for
				// retail, NormalPFPrice for wholesale. The same reference is stored as RefPrice
				// for the edit screens.
				if(discountEnabled){
					if(saleType != 1){
						map.put("DiscountRate", ProductUtils.computeDiscountRate(productData.getString("LSPrice"), salePrice));
					}else{
						map.put("DiscountRate", ProductUtils.computeDiscountRate(productData.getString("NormalPFPrice"), salePrice));
					}
				}
				if(saleType != 1){
					map.put("RefPrice", productData.getString("LSPrice"));
				}else{
					map.put("RefPrice", productData.getString("NormalPFPrice"));
				}
				if(productData.has("SNList")){
					map.put("SNList", productData.getJSONArray("SNList"));
				}
				listData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Adds a line built by another screen. ReturnCount, ProductId, ProductUnit and WarehouseId
	 * must be Strings because of the casts. A matching line gets the counts added and amounts
	 * recomputed with the default rate. Otherwise the given map itself is stored with no cap and
	 * UnitName copied from ProductUnitName.
	 */
	public static void addProductInforToListData(Map<String,Object> productDetail){
		if(listData==null){
			listData=new ArrayList<Map<String,Object>>();
		}

		String salePrice= productDetail.get("ReturnPrice").toString();
		double returnCount=StringUtil.strToDouble((String)productDetail.get("ReturnCount"));

		if(StringUtil.isStringEmpty(salePrice)){
			salePrice="0.00";
		}

		//-1表示在原数据中没找到，其他表示在原数据中的位置
		int position = findMatchingIndex((String) productDetail.get("ProductId"),
				(String) productDetail.get("ProductUnit"), salePrice,
				(String) productDetail.get("WarehouseId"));

		if(position != -1){//找到对应的商品
			Map<String,Object> oMap =listData.get(position);
			double newReturnCount = StringUtil.add(StringUtil.strToDouble((String)oMap.get("ReturnCount")), returnCount);

			oMap.put("ReturnCount", StringUtil.doubleToStringForCount(newReturnCount,
					UserLoginInfo.getInstances().getCountDecimalDigits()));
			double  tempAmt = StringUtil.mul(newReturnCount, StringUtil.strToDouble(salePrice));
			taxRateStr = defaultSaleTaxRate;
			double taxTotal = StringUtil.mul(tempAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
			oMap.put("TaxAmt", StringUtil.parseMoneyEdit( taxTotal+ "", BaseActivity.MoneyDecimalDigits));
			oMap.put("AfterTaxAmt", StringUtil.parseMoneyEdit(taxTotal + tempAmt + "", BaseActivity.MoneyDecimalDigits));
			oMap.put("ReturnAmt", StringUtil.parseMoneyEdit(tempAmt+"", BaseActivity.MoneyDecimalDigits));

			// Serials are appended only when the existing line has SNManage "1" and both maps hold
			// SNList.
			if(oMap.get("SNManage").equals("1") && oMap.containsKey("SNList") && productDetail.containsKey("SNList")){
				JSONArray SNList = (JSONArray) productDetail.get("SNList");
				JSONArray originalList = (JSONArray) oMap.get("SNList");
				for(int i = 0 ;i < SNList.length();i++){
					try {
						originalList.put(SNList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			productDetail.put("NeedReturnCount", "" + Double.MAX_VALUE);
			productDetail.put("UnitName", productDetail.get("ProductUnitName"));
			listData.add(productDetail);
		}
	}
	/**
	 * Returns the first line that matches on product, unit, price, tax rate and warehouse, or -1.
	 * Prices and rates are compared after formatting to money digits, so "10" matches "10.00". The
	 * rate is compared with the static taxRateStr, not a value passed in. Each line must carry
	 * ProductId.
	 */
	private static int findMatchingIndex(String productId, String productUnit, String priceStr, String warehouseId) {
		for (int i = 0; i < listData.size(); i++) {
			Map<String,Object> map =listData.get(i);
			String pId = map.get("ProductId").toString();
			String unitId = BusiUtil.getValueFromMap(map,"ProductUnit");
			// Package lines match on PTId instead of ProductId and take the queried unit as their
			// own, so any unit matches them.
			if (map.containsKey("PTId")) {
				unitId = productUnit;
				pId = map.get("PTId").toString();
			}

			if (productId.equals(pId) && productUnit.equals(unitId) && StringUtil
					.parseMoneyEdit(priceStr, BaseActivity.MoneyDecimalDigits).equals(StringUtil
							.parseMoneyEdit(BusiUtil.getValueFromMap(map, "ReturnPrice"),BaseActivity.MoneyDecimalDigits))
					&& StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate"),BaseActivity.MoneyDecimalDigits)) && warehouseId.equals(BusiUtil.getValueFromMap(map,"WarehouseId"))) {
				return i;
			}
		}
		return -1;
	}


	@Override
	protected void onRestart() {// 从跳转到的页面返回时都会调用这个方法
		// Redraws on return from another screen unless a result just cleared the flag; in that
		// case it re-arms it for the next return.
		if(resumeRefresh){
			showListView();
		}else{
			resumeRefresh = true;
		}
		super.onRestart();
	}
	
	/**
	 * Gives the spinner the raw client array and restyles its dropdown. Every entry must have
	 * ClientId and ClientName, or the JSONException ends the update.
	 */
	public void initClient(BusinessData busiData) throws JSONException {
		String[][] dataArray = new String[busiData.getData().getJSONArray(BusinessData.PARAM_DATA).length()][2];
		JSONArray jsonArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject1 = jsonArray.getJSONObject(i);
			String[] temp = { jsonObject1.getString(SaleModifyDataAdapter.PARAM_ClientId), jsonObject1.getString(SaleModifyDataAdapter.PARAM_ClientName), };
			dataArray[i] = temp;
		}
		clientSpinner.setDataArray(jsonArray);
		clientSpinner.initDropDownListStyle();
	}

	/**
	 * Redraws everything from listData. With lines, it picks the row style by returnType, shows
	 * the list sections, shows the batch warehouse picker except in editable mode, recomputes
	 * totals and enables save. Without lines, it hides them and disables save; returnType "2"
	 * still runs the simple list so its rows are rebuilt empty. The keyboard is hidden in both
	 * cases.
	 */
	public void showListView() {
		if (listData.size() > 0) {
			if("1".equals(returnType)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_three).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_five).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				showEditableProductList();
			}else if("0".equals(returnType)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				showSimpleProductList();
			}else if("2".equals(returnType)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				showSimpleProductList();
			}
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);

			// In editable mode the batch warehouse picker is hidden; the other modes show it.
			if(returnType.equals("1")){
				findViewById(R.id.ddv_warehouse).setVisibility(View.GONE);
			}else{
				findViewById(R.id.ddv_warehouse).setVisibility(View.VISIBLE);
			}

			((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() +  "种");
			// Totals are computed only when there are lines; an empty list keeps the last amounts
			// shown.
			calculateMoney();
			findViewById(R.id.has_product_top_line).setVisibility(View.VISIBLE);
			findViewById(R.id.has_product_bottom_line).setVisibility(View.VISIBLE);
			//有商品时右上角保存按钮可点击
			titleBar.setBtnRightFirst(true);
		} else {
			if("2".equals(returnType)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				showSimpleProductList();
			}
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txt_product_tip)).setText("");
			findViewById(R.id.has_product_top_line).setVisibility(View.GONE);
			findViewById(R.id.has_product_bottom_line).setVisibility(View.GONE);
			findViewById(R.id.batch_delete).setVisibility(View.GONE);
			//无商品时禁止点击右上角保存按钮
			titleBar.setBtnRightFirst(false);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Draws read-only rows, one per line, and sums the shown counts into the total count field.
	 * Tapping a row opens the package or product edit screen with the line's data and its
	 * Position; a long press deletes the line after confirmation. A line with an empty WarehouseId
	 * is given the default warehouse here, so drawing also changes listData.
	 */
	private void showSimpleProductList() {
		final LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		productItemViews = new ArrayList<>();
		int count = listData.size();
		double totalProductCount = 0;
		for (int i = 0; i < count; i++) {
			final View v = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			productItemViews.add(v);
			final Map item = listData.get(i);
			if (i == 0) {
				v.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			// A row whose map lacks the key keeps the SNManage value left by the previous row.
			if(item.containsKey(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE)){
				snManageFlag = StringUtil.StringToInt(BusiUtil.getValueFromMap(item, MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE));
			}

			TextView productName = (TextView) v.findViewById(R.id.productName);
			String productForm = "";
			String propertyShow = "";
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
				productForm = String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			if(item.containsKey("PropertyList")){
				propertyShow = BusiUtil.formatPropertyList(item.get("PropertyList").toString());
			}
			productName.setText(String.valueOf(item
					.get(SaleModifyDataAdapter.PARAM_ProductName))
					+ (StringUtil.isStringEmpty(productForm) ? "" : "/"+productForm)
					+ (StringUtil.isStringEmpty(propertyShow) ? "" : "/"+propertyShow));

			if(StringUtil.isStringNotEmpty(String.valueOf(item.get("ReturnRemark")))){
				v.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}

			final String productId =BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_ProductId);
			// Lines with an empty warehouse are written back with the default before the label is
			// shown.
			if(item.containsKey("WarehouseId")){
				TextView warehouse = (TextView) v.findViewById(R.id.tv_product_warehouse);
				if(StringUtil.isStringEmpty(item.get("WarehouseId").toString())) {
					item.put("WarehouseId", warehouseId);
					item.put("WarehouseName", warehouseName);
				}
				warehouse.setVisibility(View.VISIBLE);
				warehouse.setText(item.get("WarehouseName").toString());
			}
			TextView totalAmt =((TextView) v.findViewById(R.id.totalAmt));
			((TextView) v.findViewById(R.id.price)).setText(StringUtil
					.parseMoneySplitView(BusiUtil.getValueFromMap(item,ReturnedPurchasedDetailDataAdapter.
							PARAM_ReturnPrice), BaseActivity.MoneyDecimalDigits));
			String unitName = BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_ProductUnitName);
			if(StringUtil.isStringEmpty(unitName) && item.containsKey("UnitName")){
				unitName = item.get("UnitName").toString();
			}
			final String tempPrintNum = StringUtil.getCountByUnit(BusiUtil.getValueFromMap(item,
					ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount), BusiUtil.getValueFromMap(item,ReturnedPurchasedDetailDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances()
					.getCountDecimalDigits());
			((TextView) v.findViewById(R.id.count)).setText(tempPrintNum
					+ unitName);
			// The total uses the count as formatted for display, so it follows the same rounding
			// as the rows.
			totalProductCount += StringUtil.strToDouble(tempPrintNum);
			if(relateSale){
				((TextView) v.findViewById(R.id.count)).setText(tempPrintNum
						+ unitName);
			}
			LinearLayout itemView = (LinearLayout) v.findViewById(R.id.item_main);
			totalAmt.setText( StringUtil
					.parseMoneyView(BusiUtil.getValueFromMap(item,ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt), BaseActivity.MoneyDecimalDigits));

			// A non-empty PTId marks a package line; it opens the package edit screen and shows
			// the package badge.
			final String packageId = BusiUtil.getValueFromMap(item,"PTId");
			if(StringUtil.isStringNotEmpty(packageId)){
				v.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			final int position = i;
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent();
					// Position lets the edit screen address this line in the static list;
					// NeedReturnCount is passed only while linked to a sale.
					if(StringUtil.isStringNotEmpty(packageId)){
						intent.setAction(WiseActions.SaleReturnProductPackageEdit_Action);
						intent.putExtra("PTId",packageId);
						if(item.containsKey("ReturnRemark")) {
							intent.putExtra("ReturnRemark",item.get("ReturnRemark").toString());
						}
						intent.putExtra("ReturnCount",item.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
						intent.putExtra("ReturnPrice",item.get(SaleModifyDataAdapter. PARAM_ReturnPrice).toString());
						intent.putExtra("TaxRate",item.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt",item.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("ActionType",WiseActions.SaleReturnAddForWarehouse_Action);
						intent.putExtra("Position",position);
						intent.putExtra("ProductName", item.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(item,"RefPrice") );
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(item,"PackageDetail"));
						if(discountEnabled){
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(item,"DiscountRate"));
						}
						if(relateSale&&item.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)) {
							intent.putExtra("NeedReturnCount", item.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
						}
					}else{
						intent.putExtra("ProductId", productId);// 再编辑本页
						intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(item,"WarehouseId"));

						intent.putExtra("BranchName", branchName);
						intent.putExtra("BranchId", branchId);

						intent.putExtra("WarehouseName", BusiUtil.getValueFromMap(item,"WarehouseName"));
						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(item,"RefPrice") );
						intent.putExtra("ReturnCount", BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_ReturnCount));
						intent.putExtra("ReturnPrice",BusiUtil.getValueFromMap(item,SaleModifyDataAdapter. PARAM_ReturnPrice));
						intent.putExtra("TaxRate",BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_TaxRate));
						if(item.containsKey("ReturnRemark")) {
							intent.putExtra("ReturnRemark",item.get("ReturnRemark").toString());
						}
						if(relateSale&&item.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)) {
							intent.putExtra("NeedReturnCount", item.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
						}
						intent.putExtra("TaxAmt",BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_TaxAmt));
						intent.putExtra("UnitId", BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_ProductUnit));
						if(item.containsKey(SaleModifyDataAdapter.PARAM_UnitName)){
							intent.putExtra("UnitName", item.get(SaleModifyDataAdapter.PARAM_UnitName).toString());
						}else if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)){
							intent.putExtra("UnitName", item.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
						}
						intent.putExtra("IsDecimal",BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_IsDecimal));
						intent.putExtra("ActionType",WiseActions.SaleReturnAddForWarehouse_Action);
						if(relateSale) {
							intent.putExtra("SaleDetailId", BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_Id));
						}
						intent.putExtra("Position", position);
						intent.putExtra("IsHasSN", (Boolean)item.get("IsHasSN"));
						intent.putExtra("SaleType", saleType);
						if(item.containsKey("SNList")){
							intent.putExtra("SNList", item.get("SNList").toString());
						}
						LogUtil.d("123456799",String.valueOf(item)+"");
						LogUtil.d("12345678797", ""+saleType);
						if (saleType != 1) {
							intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item,"PriceType"), "1"));
						} else {
							intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item,"PriceType"), "2"));
						}

						intent.putExtra("ContactName", clientSpinner.getText());
						intent.putExtra("ReturnState", returnType);
						intent.putExtra("ClientRank", clientRank);
						if(discountEnabled){
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(item,"DiscountRate"));
						}
						intent.setAction(WiseActions.SaleReturnProductEdit_Action);
					}
					baseAct.startActivity(intent);// 再编辑
				}
			});

			// 长按删除
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					confirm("确定要删除选中的退货商品吗？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
													int arg1) {
									// The position was captured when the row was built;
									// showListView rebuilds all rows at once so every later row
									// gets its new index.
									productItemViews.remove(position);
									listView.removeView(v);
									listData
											.remove(position);
									showListView();
								}
							});
					return true;
				}
			});
			listView.addView(v);
		}
		((FormEditText) findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(totalProductCount, UserLoginInfo.getInstances()
				.getCountDecimalDigits()));
	}

	/**
	 * Running total of counts for the editable rows, reset on each rebuild and recomputed from
	 * every line whenever a count changes.
	 */
	private double totalCount = 0;
	/**
	 * Draws editable rows with minus, plus and a count box capped by each line's NeedReturnCount.
	 * When serial numbers apply, the buttons are replaced by an SN button and the count comes from
	 * the SN picker. A pending snList is applied to row snPosition during this rebuild. The count
	 * box's watcher writes counts back into listData and recomputes totals.
	 */
	private void showEditableProductList() {
		totalCount = 0;
		final LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		productItemViews = new ArrayList<>();
		int count = listData.size();
		for (int i = 0; i < count; i++) {
			final View v = getLayoutInflater().inflate(R.layout.return_add_product_item, null);
			productItemViews.add(v);
			final Map item = listData.get(i);
			if (i == 0) {
				v.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			final ImageView shortBtn =(ImageView) v.findViewById(R.id.short_btn);
			final ImageView plusBtn =(ImageView) v.findViewById(R.id.plus_btn);
			final EditText countEdit =(EditText) v.findViewById(R.id.amount);
			final String productId =BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_ProductId);
			final String warehouseId =BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_WarehouseId);
			// Every line here must carry NeedReturnCount: linked-sale lines from the sale, others with no cap.
			double needReturnCount = StringUtil.strToDouble(item.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
			// Rows sharing product and warehouse share this entry, so the row built last sets the
			// cap all of them use.
			neededCountMap.put(productId+warehouseId,needReturnCount);

			final Button addSnBtn = (Button) v.findViewById(R.id.must_add_sn_btn);
			if(item.containsKey(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE)){
				snManageFlag = StringUtil.StringToInt(BusiUtil.getValueFromMap(item, MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE));
			}
			// With serial numbers on and IsOpenIO 0, the count can change only through the SN
			// picker.
			if(snManageFlag != 0 && isOpenSn && IsOpenIO == 0){
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				addSnBtn.setVisibility(View.VISIBLE);
				countEdit.setEnabled(false);
			}
			final int position = i;
			// The row index is stored as the tag and copied to snPosition on click, so the rebuild
			// after request 22 knows which row the serials belong to.
			addSnBtn.setTag(i);
			addSnBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent=new Intent();
					// The cap is sent as a Double.
					intent.putExtra("NeedReturnCount",(Serializable) neededCountMap.get(productId + warehouseId));
					intent.setAction(WiseActions.SelectSn_Action);
					intent.putExtra("classType","addSaleReturnForM");
					intent.putExtra("SaleDetailId", BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_Id));
					snPosition = (Integer)addSnBtn.getTag();
					intent.putExtra("SNList", BusiUtil.getValueFromMap(item, "SNList").toString());
					startActivityForResult(intent,22);
				}
			});

			TextView productName = (TextView) v.findViewById(R.id.productName);
			String productForm = "";
			String propertyShow = "";
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
				productForm = String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			if(item.containsKey("PropertyList")){
				propertyShow = BusiUtil.formatPropertyList(item.get("PropertyList").toString());
			}
			productName.setText(String.valueOf(item
					.get(SaleModifyDataAdapter.PARAM_ProductName))
					+ (StringUtil.isStringEmpty(productForm) ? "" : "/"+productForm)
					+ (StringUtil.isStringEmpty(propertyShow) ? "" : "/"+propertyShow));
			if(item.containsKey("WarehouseId")){
				TextView warehouse = (TextView) v.findViewById(R.id.tv_product_warehouse);
				// Lines with an empty warehouse are written back with the screen default, as in
				// the read-only rows.
				if(StringUtil.isStringEmpty(item.get("WarehouseId").toString())) {
					item.put("WarehouseId", this.warehouseId);
					item.put("WarehouseName", this.warehouseName);
				}
				warehouse.setVisibility(View.VISIBLE);
				warehouse.setText(item.get("WarehouseName").toString());
			}

			((TextView) v.findViewById(R.id.price)).setText(StringUtil
					.parseMoneySplitView(BusiUtil.getValueFromMap(item,ReturnedPurchasedDetailDataAdapter.
							PARAM_ReturnPrice), BaseActivity.MoneyDecimalDigits));
			String unitName = BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_ProductUnitName);
			if(StringUtil.isStringEmpty(unitName) && item.containsKey("UnitName")){
				unitName = item.get("UnitName").toString();
			}
			final String tempPrintNum = StringUtil.getCountByUnit(BusiUtil.getValueFromMap(item,
					ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount), BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances()
					.getCountDecimalDigits());
			((TextView) v.findViewById(R.id.count)).setText(tempPrintNum
					+ unitName);
			((EditText) v.findViewById(R.id.amount)).setText(tempPrintNum);

			totalCount += StringUtil.strToDouble(tempPrintNum);

			stockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(item,
					ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount));
			if(relateSale){
				((TextView) v.findViewById(R.id.count)).setText(tempPrintNum
						+ unitName);
			}
			LinearLayout itemView = (LinearLayout) v.findViewById(R.id.item_main);
			final String ptId = BusiUtil.getValueFromMap(item,"PTId");
			if(StringUtil.isStringNotEmpty(ptId)){
				v.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}

			updateQuantityButtons(countEdit, shortBtn, plusBtn, neededCountMap.get(productId + warehouseId));

			// 选择序列号返回后，用序列号数量更新对应商品的退货数量
			if(snList != null){
				// The row that opened the SN picker gets a count equal to the number of serials
				// and keeps the list, for example 3 serials give a count of 3.
				if( i == snPosition){
					countEdit.setText(StringUtil.doubleToStringForCount(
							StringUtil.strToDouble(snList.length()+""),
							UserLoginInfo.getInstances().getCountDecimalDigits()));
					item.put("SNList", snList);
				}
				// The count box watcher is attached later in the row setup, so the setText calls
				// here do not fire it; that is why the count, total and amount are written into
				// the line directly. While snList is set this runs for every row.
				item.put("ReturnCount", countEdit.getText().toString());
				calculateMoney();
				totalCount = 0;
				for(Map<String,Object> temp : listData){
					totalCount = totalCount + StringUtil.strToDouble(temp.get("ReturnCount").toString());
				}
				item.put("ReturnAmt", StringUtil.doubleToString(StringUtil
						.strToDouble(countEdit.getText().toString())
						* StringUtil.strToDouble(item.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice)
						.toString())));
				((FormEditText) findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(
						totalCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
				((TextView) v.findViewById(R.id.count)).setText(countEdit.getText()
						.toString()
						+ item.get("UnitName").toString());
			}

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent();
					if(StringUtil.isStringNotEmpty(ptId)){
						intent.setAction(WiseActions.SaleReturnProductPackageEdit_Action);
						intent.putExtra("PTId",ptId);
						intent.putExtra("ReturnCount",item.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
						intent.putExtra("ReturnPrice",item.get(SaleModifyDataAdapter. PARAM_ReturnPrice).toString());
						intent.putExtra("TaxRate",item.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt",item.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("ActionType",WiseActions.SaleReturnAddForWarehouse_Action);
						intent.putExtra("Position", position);
						intent.putExtra("ProductName", item.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(item,"RefPrice") );
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(item,"PackageDetail"));
						if(item.containsKey("SaleRemark")) {
							intent.putExtra("ReturnRemark",item.get("SaleRemark").toString());
						}
						if(discountEnabled){
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(item,"DiscountRate"));
						}
						if(relateSale&&item.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)) {
							intent.putExtra("NeedReturnCount", item.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
						}
					}else {
						intent.putExtra("ProductId", productId);// 再编辑本页
						intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(item, "WarehouseId"));
						intent.putExtra("BranchName", branchName);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("WarehouseName", BusiUtil.getValueFromMap(item, "WarehouseName"));

						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(item,"RefPrice") );
						intent.putExtra("ReturnCount", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ReturnCount));
						intent.putExtra("ReturnPrice", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ReturnPrice));
						intent.putExtra("TaxRate", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_TaxRate));
						if (item.containsKey("SaleRemark")) {
							intent.putExtra("ReturnRemark", item.get("SaleRemark").toString());
						}
						if (relateSale && item.containsKey(SaleModifyDataAdapter.PARAM_NeedReturnCount)) {
							intent.putExtra("NeedReturnCount", item.get(SaleModifyDataAdapter.PARAM_NeedReturnCount).toString());
						}
						intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_TaxAmt));
						intent.putExtra("UnitId", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ProductUnit));
						if (item.containsKey(SaleModifyDataAdapter.PARAM_UnitName)) {
							intent.putExtra("UnitName", item.get(SaleModifyDataAdapter.PARAM_UnitName).toString());
						} else if (item.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)) {
							intent.putExtra("UnitName", item.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
						}
						intent.putExtra("IsDecimal", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_IsDecimal));
						intent.putExtra("ActionType", WiseActions.SaleReturnAddForWarehouse_Action);
						if (relateSale) {
							intent.putExtra("SaleDetailId", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_Id));
						}
						intent.putExtra("Position", position);
						intent.putExtra("IsHasSN", (Boolean) item.get("IsHasSN"));
						intent.putExtra("SaleType", saleType);

						if (item.containsKey("SNList")) {
							intent.putExtra("SNList", item.get("SNList").toString());
						}

						if (saleType != 1) {
							intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item, "PriceType"), "1"));
						} else {
							intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item, "PriceType"), "2"));
						}

						intent.putExtra("ContactName", clientSpinner.getText());
						intent.putExtra("ReturnState", returnType);
						if(discountEnabled){
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(item,"DiscountRate"));
						}
						intent.setAction(WiseActions.SaleReturnProductEdit_Action);
					}
					baseAct.startActivity(intent);// 再编辑
				}
			});

			// 长按删除
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					confirm("确定要删除选中的退货商品吗？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
													int arg1) {
									productItemViews.remove(position);
									listView.removeView(v);
									listData
											.remove(position);
									showListView();
								}
							});
					return true;
				}
			});

			shortBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String currentNum =countEdit.getText().toString();
					// Acts only above 1, so a count of 1 is not lowered, while 1.5 steps down to
					// 0.5. The new text fires the watcher, which stores the count in the line.
					if(StringUtil.strToDouble(currentNum)>1){
						try {
							if (StringUtil.isStringEmpty(currentNum)) {
								currentNum = "0";
								countEdit.setText(currentNum);
							} else {
								if (StringUtil.strToDouble(currentNum) > 1) {
									String sCount = StringUtil.doubleToStringForCount(
											StringUtil.strToDouble(currentNum) - 1,
											UserLoginInfo.getInstances().getCountDecimalDigits());
									countEdit.setText(sCount);
								}
							}
						} catch (Exception e) {
							currentNum = "0";
							countEdit.setText(currentNum);
						}

						updateQuantityButtons(countEdit, shortBtn, plusBtn, neededCountMap.get(productId + warehouseId));

						calculateMoney();

						((TextView) v.findViewById(R.id.count)).setText(countEdit.getText()
								.toString()
								+ item.get("UnitName").toString());
					}
				}
			});
			plusBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String currentNum =countEdit.getText().toString();
					// Acts only below the cap; an empty box becomes 1. With a cap of 3, 2.5
					// becomes 3.5, and the watcher then clamps it to 3.
					if(StringUtil.strToDouble(currentNum)<neededCountMap.get(productId + warehouseId)){
						try {
							if(StringUtil.isStringEmpty(currentNum)){
								currentNum="1";
								countEdit.setText(currentNum);
							}else{

								String sCount = StringUtil.doubleToStringForCount(
										StringUtil.strToDouble(currentNum)+1,
										UserLoginInfo.getInstances().getCountDecimalDigits());
								countEdit.setText(sCount);
							}
						} catch (Exception e) {
							currentNum="1";
							countEdit.setText(currentNum);
						}

						updateQuantityButtons(countEdit, shortBtn, plusBtn, neededCountMap.get(productId + warehouseId));

						calculateMoney();

						((TextView) v.findViewById(R.id.count)).setText(countEdit.getText()
								.toString()
								+ item.get("UnitName").toString());
					}
				}
			});

			// Checks each edit of the count box. Invalid text is replaced by the text before the
			// edit, and values above the cap are set to the cap; both setText calls fire this
			// watcher again with the new text. A valid value is stored as ReturnCount. ReturnAmt
			// is set to count times price, and the total count and money are recomputed from every
			// line.
			countEdit.addTextChangedListener(new TextWatcher() {
				String lastTxt = "";

				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					if (!StringUtil.isStringEmpty(countEdit.getText().toString())) {
						if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())) {
                            AndroidUtil.showToastMessage(SaleReturnAddForMultiWarehouseActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
							countEdit.setText(StringUtil.formatCount(lastTxt,
									UserLoginInfo.getInstances().getCountDecimalDigits()));
						} else if (StringUtil.strToDouble(countEdit.getText().toString()) > neededCountMap.get(productId + warehouseId)) {
							// Clamping to the cap: with a cap of 5, typing 8 puts 5 in the box,
							// and the next pass stores 5.
							countEdit.setText(StringUtil.doubleToStringForCount(neededCountMap.get(productId + warehouseId),
									UserLoginInfo.getInstances().getCountDecimalDigits()));
						} else {
							// 将修改后的数量保存到item中
							item.put("ReturnCount", countEdit.getText().toString());
							// Rebuilt from every line's ReturnCount rather than adjusted by the
							// difference, so it stays correct after any mix of edits.
							totalCount = 0;
							for (Map<String, Object> temp : listData) {
								totalCount = totalCount
										+ StringUtil.strToDouble(temp.get("ReturnCount").toString());
							}

							item.put("ReturnAmt", StringUtil.doubleToString(StringUtil
									.strToDouble(countEdit.getText().toString())
									* StringUtil.strToDouble(item.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice)
									.toString())));
							((FormEditText) findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(
									totalCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
							((TextView) v.findViewById(R.id.count)).setText(countEdit.getText()
									.toString()
									+ item.get("UnitName").toString());
							calculateMoney();

							updateQuantityButtons(countEdit, shortBtn, plusBtn, neededCountMap.get(productId + warehouseId));
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s,int start, int count, int after) {
					// Keeps the text before the edit so an invalid entry can be reverted.
					lastTxt = s.toString();
				}


				@Override
				public void afterTextChanged(Editable editable) {

				}
			});

			listView.addView(v);
		}
		// Serials are applied only by the rebuild that follows the SN picker.
		snList = null;
		((FormEditText) findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(totalCount, UserLoginInfo.getInstances()
				.getCountDecimalDigits()));
	}

	/**
	 * Sums ReturnAmt before tax and ReturnAmt with each line's TaxRate applied. Example: 90 at 13
	 * percent and 10 at 0 percent give 100.00 before tax and 111.70 with tax. The other amount is
	 * added to form the due amount, which also overwrites the actual amount field. With tax on,
	 * the tax amount is the difference between the two sums.
	 */
	public void calculateMoney() {
		Double totalAmts = 0.0;
		Double totalAftAmts = 0.0;
		for (Map<String, Object> map : listData) {
			double totalAmt = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt)));
			double taxRate = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate)));

			totalAmts += totalAmt;
			totalAftAmts += totalAmt + (taxRate) * totalAmt / 100;
		}
		String other = ((FormEditText)findViewById(R.id.otherAmt)).getText().toString();

		// Kept for the other-amount watcher, which reuses the last tax-inclusive sum.
		totalWithTax = StringUtil.parseMoneyEdit(totalAftAmts + "",BaseActivity.MoneyDecimalDigits);
		amountWithoutTax = StringUtil.parseMoneyEdit(totalAmts + "",BaseActivity.MoneyDecimalDigits);

		// With tax on, the due amount is the tax-inclusive sum plus other costs: 111.70 plus 5
		// gives 116.70.
		if(isOpenSaleTaxRate == 1){
			String mustReturn = StringUtil.parseMoneyEdit(totalAftAmts + StringUtil.strToDouble(other)+"",BaseActivity.MoneyDecimalDigits);
			((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(mustReturn);
			((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(mustReturn);
			((FormEditText) findViewById(R.id.realReceAmt)).setText(mustReturn);

			((FormEditText) findViewById(R.id.saleAmt)).setText(amountWithoutTax);
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(""+StringUtil.parseMoneyEdit((totalAftAmts - totalAmts)+"",BaseActivity.MoneyDecimalDigits));
		}else{
			((FormEditText) findViewById(R.id.saleAmt)).setText(StringUtil.parseMoneyEdit(totalAmts+"",BaseActivity.MoneyDecimalDigits));
			// With tax off, the due amount is the pre-tax sum plus other costs: 100.00 plus 5
			// gives 105.00.
			String mustReturn = StringUtil.parseMoneyEdit(StringUtil.strToDouble(other) + totalAmts+"",BaseActivity.MoneyDecimalDigits);
			((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(mustReturn);
			((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(mustReturn);
			((FormEditText) findViewById(R.id.realReceAmt)).setText(mustReturn);
			findViewById(R.id.rateAmt).setVisibility(View.GONE);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same unsaved-data check as the title-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * With lines present, the user must confirm leaving; confirming clears the sale id and
	 * allSnMap but leaves listData for initViews to clear. With no lines it finishes at once.
	 */
	private void confirmExit(){
		if (listData.size() > 0) {
			confirm("您的数据未保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					saleId = "";
					allSnMap = null;
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
				}
			});
		} else {
			finish();
			listData.clear();
		}
	}
	/**
	 * The client spinner's text must be non-empty before products can be added or scanned.
	 */
	private  boolean checkClientSelected(){
		boolean flag = true;
		if(!StringUtil.isStringNotEmpty(clientSpinner.getText())){
			Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG).show();
			flag = false;
		}

		return  flag;
	}


	/**
	 * Handles taps on the screen's buttons and pickers. Each picker is started for a result whose
	 * request code onActivityResult handles.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_btn:
			LinearLayout more = (LinearLayout) findViewById(R.id.more_info);
			Button btn = (Button) findViewById(R.id.more_btn);
			more.setVisibility(View.VISIBLE);
			btn.setVisibility(View.GONE);
			break;
		case R.id.add_product:
			if(!checkClientSelected()){
				return;
			}
			// With sale tax on, the current default rate is passed so selected products get it.
			if(isOpenSaleTaxRate == 1){
				taxRateStr = defaultSaleTaxRate;
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.BuySelectProduct_Action);
			intent.putExtra("product_state","1");
			intent.putExtra("class",SaleReturnAddActivity.class.getName());
			intent.putExtra("IsMultiWarehouse",true);
			// Product selection gets the user's warehouses, the default warehouse, branch, rate,
			// sale type, client and discount flag. Its result comes back without data as request
			// 4, which triggers the warehouse permission check.
			intent.putExtra("WarehouseList", warehouseList.toString());
			intent.putExtra("WarehouseId",warehouseId);
			intent.putExtra("WarehouseName",warehouseName);
			intent.putExtra("BranchId",branchId);
			intent.putExtra("BranchName",branchName);
			intent.putExtra("taxRateStr",taxRateStr);
			intent.putExtra("SaleType",saleType);
			intent.putExtra("ContactName", clientSpinner.getText());
			intent.putExtra("ClientName", clientInput.getText().toString());
			intent.putExtra("ClientRank", clientRank);
			intent.putExtra("IsOpenSaleDetailDiscount",discountEnabled);
			startActivityForResult(intent,4);
			relateSale = false;
			break;
		case R.id.code_btn:
			Intent openCameraIntent = new Intent(WiseActions.Scan_Action);
			openCameraIntent.putExtra("ScanHint","请扫描 单据编号");
			startActivityForResult(openCameraIntent, 102);
			// The scanned sale number (request 102) will load a sale only because relateSale is
			// set here.
			relateSale = true;
			break;
		case R.id.account:
			Intent accountIntent = new Intent();
			accountIntent.putExtra("SelectedId", accountId);
			accountIntent.putExtra("ActionType","2");
			accountIntent.putExtra("BranchId",branchId);
			accountIntent.putExtra("SelectType", "1");
			accountIntent.putExtra("ClassType",WiseActions.SaleAdd_Action);
			accountIntent.putExtra("ShowPayAccount", false);
			accountIntent.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(accountIntent, 7);
			// Cleared after starting the picker so one return skips the list rebuild.
			resumeRefresh = false;
			break;
		case R.id.type_img:
			// Toggles only between "0" and "1"; a copied return ("2") is unchanged. Switching to
			// "0" queries the defaults and warehouses again, which resets the default warehouse,
			// client and account unless this is a copied return. Rows are not redrawn until the
			// next showListView.
			if ("0".equals(returnType)) {
				returnType = "1";
				typeImage.setImageResource(R.drawable.able);
				findViewById(R.id.base_three).setVisibility(View.VISIBLE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				findViewById(R.id.base_five).setVisibility(View.GONE);
			} else if ("1".equals(returnType)) {
				returnType = "0";
				typeImage.setImageResource(R.drawable.unable);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);

				//重新加载默认设置和仓库列表
				try {
					saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
					saleStorageBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(), 1,
							Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.show_base_data:
			billNoEdit.setState(false,false);
			// The linked sale's number is shown only when a sale id is set.
			if(StringUtil.isStringNotEmpty(saleId)){
				saleNoEdit.setVisibility(View.VISIBLE);
				saleNoEdit.setState(false,false);
			}

			if(BusiUtil.getProductType() == 51 && !StringUtil.isStringEmpty(onlineOrderId)){
				saleNoEdit.setInternetShopShow();
			}
			// The retail-bill display for the sale number is used only when saleType is 2 and the
			// product type is 0 or 51.
			if(saleType == 2&&(BusiUtil.getProductType() == 0 ||
					BusiUtil.getProductType() == 51)){
				saleNoEdit.setLSShow(true);
			}else{
				saleNoEdit.setLSShow(false);

			}
			billNoEdit.setVisibility(View.VISIBLE);
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			findViewById(R.id.base_four).setVisibility(View.VISIBLE);
			findViewById(R.id.base_data_title).setVisibility(View.GONE);
			warehouseSpinner.setDisable(false);
			warehouseSpinner.setOnClickListener(null);

			findViewById(R.id.sale_type_img).setVisibility(View.GONE);
			TextView saleTypeStr = (TextView)findViewById(R.id.sale_type_str);
			saleTypeStr.setVisibility(View.VISIBLE);
			TextView saleTypeTitle = (TextView)findViewById(R.id.sale_type);
			saleTypeStr.setTextColor(getResources().getColor(R.color.detail_content));
			saleTypeTitle.setTextColor(getResources().getColor(R.color.detail_label));
			if(saleType==1){
				saleTypeStr.setText("批发");
			}else{
				saleTypeStr.setText("零售");
			}

            findViewById(R.id.BillNo).requestFocus();
			findViewById(R.id.sale_top_line).setVisibility(View.GONE);
			findViewById(R.id.sale_content_line).setVisibility(View.VISIBLE);

			break;

		case R.id.warehouse_spinner://仓库
			Intent warehouseIntent = new Intent();
			warehouseIntent.putExtra("SelectedId",warehouseId);
			warehouseIntent.putExtra("ActionType","1");
			warehouseIntent.putExtra("ClassType",WiseActions.SaleReturnAdd_Action);
			warehouseIntent.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(warehouseIntent,1);
			resumeRefresh = false;
			break;
		case R.id.relation_sale://关联销售
			gotoSelectSaleListPage();
			relateSale = true;
			break;
		case R.id.saleUser:
			Intent saleUserIntent = new Intent();
			saleUserIntent.putExtra("SelectedId",saleUserId);
			saleUserIntent.putExtra("ActionType","3");
			saleUserIntent.putExtra("SelectType", "1");
			saleUserIntent.putExtra("BranchId",branchId);
			saleUserIntent.putExtra("IsEmployee", isEmployee);
			// The handler picker gets every distinct warehouse of the lines, so it can check the
			// chosen handler's permissions when VerifyWarehousePerm is set.
			saleUserIntent.putExtra("WarehouseId",joinWarehouseIds());
			saleUserIntent.putExtra("ClassType",WiseActions.SaleAdd_Action);
			saleUserIntent.putExtra("ShowLookOther", true);
			// Product type 2 uses the common picker; other types use the operator list.
			if(2 == BusiUtil.getProductType()){
				saleUserIntent.setAction(WiseActions.CommonHasHeadSelect_Action);
			}else{
				saleUserIntent.setAction(WiseActions.SelectOperaterList_Action);
			}

			saleUserIntent.putExtra("VerifyWarehousePerm",saleUserDropDown.getVerifyWarehousePerm());
			startActivityForResult(saleUserIntent,3);
			resumeRefresh = false;
			break;
		case R.id.sale_type_img:
			ImageView saleTypeImg = (ImageView)findViewById(R.id.sale_type_img);
			// Switches only between 1 and 0; lines already in the list keep their prices. The
			// choice is remembered for the next return after a successful save.
			if(saleType!=1){
				saleType = 1;
				saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
			}else{
				saleType = 0;
				saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
			}
			break;
		case R.id.add_product_code_btn:

			if(!checkClientSelected()){
				return;
			}
			Intent productIntent = new Intent(WiseActions.Scan_Action);
			productIntent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
			productIntent.putExtra("IsMultiWarehouse",true);
			productIntent.putExtra("class",SaleReturnAddForMultiWarehouseActivity.class.getName());
			startActivityForResult(productIntent, 101);
			// The scanned barcode (request 101) adds manual lines, so the link to a sale is
			// dropped.
			relateSale = false;
			break;
			
		}
	}

	/**
	 * Joins the distinct non-empty warehouse ids of the lines with commas; lines in A, A and B
	 * give "A,B" or "B,A", since HashSet order is not fixed. An empty list gives "". Every line
	 * must carry WarehouseId.
	 */
	private String joinWarehouseIds(){
		String joinId = "";
		// 校验经手人仓库权限用
		Set<String> warehouseIdSet = new HashSet<>();
		for(Map<String, Object> map : listData){
			if(StringUtil.isStringNotEmpty(map.get("WarehouseId").toString())){
				warehouseIdSet.add(map.get("WarehouseId").toString());
			}
		}
		Iterator<String> idIterator = warehouseIdSet.iterator();
		while (idIterator.hasNext()) {
			String warehouseId = idIterator.next();
			if(idIterator.hasNext()){
				joinId += warehouseId + ",";
			}else{
				joinId += warehouseId;
			}
		}
		return joinId;
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Re-arms the list rebuild for the next return from another screen and starts listening
		// for shakes.
		resumeRefresh = true;
		if(sensorManager!=null){
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager!=null){
			// Shake detection runs only while the screen is visible.
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	public void shakeAction() {
		Intent intent = new Intent();// 创建Intent对象
		intent.setClass(baseContext, HelpPageActivity.class);
		// After a save the help page for copying a return opens; before it the page for adding
		// one.
		if (StringUtil.isStringNotEmpty(savedReturnId)) {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Copy);
		} else {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Add);
		}
		startActivity(intent);
	}

    public void setonlineOrderId(String onlineOrderId) {
        this.onlineOrderId = onlineOrderId;
    }
    private String stockCount = "";
    private boolean plusEnabled = true;
    private boolean shortEnabled = true;

    /**
     * Updates only the button images and flags; the click handlers check the count and cap
     * themselves. Minus is off at 1 or below, and plus is off when less than 1 is left under the
     * cap: cap 5 and count 4.5 leaves 0.5, so plus is off.
     */
    private void updateQuantityButtons(EditText countEdit, ImageView shortBtn, ImageView plusBtn, double needReturnCount) {
        double curAmount = StringUtil.strToDouble(countEdit.getText().toString());
        if (curAmount <= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
            shortEnabled = false;
        } else {
            shortEnabled = true;
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }
        if (StringUtil.sub(needReturnCount, curAmount) >= 1) {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
            plusEnabled = true;
        } else {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            plusEnabled = false;
        }
    }

	/**
	 * Just before submitting, with discounts on, each line keeps its shown price as DiscountPrice
	 * and sends the undiscounted price, shown price divided by DiscountRate percent, rounded to
	 * price digits. Example: 45.00 at 90 gives 50.00. A rate of 0 sends 0, and a missing rate
	 * counts as 100 and leaves the price as it is. With discounts off both keys are removed.
	 */
	private void applyDiscountPrices() {
		for (Map<String, Object> map : listData) {
			if(discountEnabled){
				map.put("DiscountPrice",map.get("ReturnPrice"));
				double price = BusiUtil.getValueFromMap(map, "ReturnPrice",0.0);
				double discountRate = BusiUtil.getValueFromMap(map,"DiscountRate",100.0);
				if(discountRate == 0){
					map.put("ReturnPrice", DoubleUtil.getPriceStr(0.0,UserLoginInfo.getInstances().getPriceDecimalDigits()));
				}else{
					map.put("ReturnPrice", DoubleUtil.getPriceStr(DoubleUtil.div(price,
							DoubleUtil.div(discountRate, 100.0)),
							UserLoginInfo.getInstances().getPriceDecimalDigits()));
				}
			}else{
				map.remove("DiscountPrice");
				map.remove("DiscountRate");
			}
		}
	}
}
