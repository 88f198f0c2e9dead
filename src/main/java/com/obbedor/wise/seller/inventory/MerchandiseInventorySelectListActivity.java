/*
 * Lets the user pick products for a stock count from a paged, searchable and sortable product
 * list. Each choice is kept as a row map in the static selectedDataList, which the list adapter
 * and this screen both read and change. query() sends the list request through
 * SaleAndStorageBusiness, and handle() appends each successful reply page with addData. Serial
 * lists come back from the serial picker through onActivityResult, or from a direct async request,
 * and are stored under the "SNList" key of the matching selected row. On save, every selected
 * row's serial count is checked against its counted quantity. The rows are then copied into
 * InventoryCountsNewActivity.listData, and their serials into its allSnMap.
 */
package com.obbedor.wise.seller.inventory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseInventorySelectListActivity extends BaseListActivity{
	/**
	 * Filled by setBillNoByType from the "BillNo" field inside the "Data" object of a
	 * QueryBillNoByType reply.
	 */
	public String billCodeSave = "";
	/**
	 * Sent as a filter with both kinds of list query. It comes from the "product_state" intent
	 * extra, and becomes "" when that extra is absent.
	 */
	public String product_state = "";

	public View click_view = null;
	public TitleBarView tilteBar = null;
	/**
	 * Sent with every list query. It starts as "1" and is overwritten by the intent's "ShowZero"
	 * extra only in the not-check mode.
	 */
	public String showZero = "1";
	public EditText et_key;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	SettingBusiness settingBusiness = null;
	List<String> stringItems = new LinkedList<String>();
	List<View.OnClickListener> clickListeners = new LinkedList<View.OnClickListener>();
	/**
	 * Static, so every instance shares it. initViews sets it from the "class" intent extra.
	 */
	public static String className="";
	private String menuId = "140101";//只是用来判断新增权限
	/**
	 * This screen only clears it, in onDestroy, so the next screen does not inherit stale serial
	 * data.
	 */
	public static List<Map<String, Object>> addSnList;
	public static String buyCount;
	/**
	 * query() uses the first non-empty of the create date, product name and product code sort
	 * fields. This one defaults to "desc", so a fresh screen sorts by create date unless the rank
	 * view or the intent changes that.
	 */
	private String createDateSort = "desc";
	private String warehouseId = "";
	private String warehouseName = "";
	private String branchName = "";
	/**
	 * Static id of the product whose row is being edited in the serial picker. saveSn(JSONArray)
	 * and the cancel branch of onActivityResult match rows against it, and the cancel branch
	 * resets it to "".
	 */
	public static String productId = "";
	private String classId = "";
	private static int selectFlag = 1;
	/**
	 * Static, so that rows outside this class can reach it. Its label shows the number of selected
	 * products after a deselection.
	 */
	public static Button saveBtn;
	/**
	 * Static index into listData of the row being edited. onActivityResult uses it to pick the
	 * product whose TakRealCount is updated.
	 */
	public static int position=0;
	/**
	 * query() sends no request while this is false. onCreate and the search, sort and rank actions
	 * set it to true before calling reLoad().
	 */
	private boolean needReload = false;
	/**
	 * Row view being edited. onActivityResult reads its check_icon, more_info and amount children,
	 * so it must be set before a serial picker returns.
	 */
	public static View editingView;
	/**
	 * Read from the "IsNotCheckProduct" extra. When true, the screen shows select-all and confirm
	 * buttons, hides the save button, uses larger pages and queries with
	 * queryProductForNotInventory.
	 */
	private boolean notCheckProduct = false;
	private Button selectAllBtn;
	/**
	 * True means the select-all button adds rows; false means it clears the selection.
	 * updateConfirmButton recomputes it after each change.
	 */
	private boolean selectAllState = true;
	/**
	 * Shared selection as maps built by fullfillSaleMap; null means nothing is chosen. It is reset
	 * to null in initViews, after a save and in onDestroy.
	 */
	public static List<Map<String,Object>>selectedDataList;
	private Button confirmBtn;
	/**
	 * Used only in the not-check mode, where it is read from the intent and passed to
	 * queryProductForNotInventory together with endDate.
	 */
	private String startDate;
	private String endDate;
	/**
	 * Static search text; query() trims it before sending. Emptying the search field sets it to
	 * "".
	 */
	public static String SearchKey="";
	private String productNameSort;
	private String productCodeSort;
	private LinearLayout searchLayout;
	private SelectRank rankView;
	/**
	 * Sort states from rankView.getstate(). Index 0 is the create date, 1 the product code and 2
	 * the product name.
	 */
	private String[] rankStates;

	/**
	 * Returns false only when the product is already selected and its row holds an "SNList". It
	 * returns true when the product is not selected, is selected without serials, or the list is
	 * null. onActivityResult uses this so that a cancelled serial picker deselects only a row that
	 * has no serials yet: for a selected row with an SNList it returns false and the row stays.
	 */
	public static boolean isAddNewProduct(String productId) {
		if (selectedDataList != null) {
			for (int j = 0; j < selectedDataList.size(); j++) {
				Map<String, Object> map = selectedDataList.get(j);
				if (map.get("ProductId").toString().equals(productId)) {
					if (map.containsKey("SNList"))
						return false;
					else
						return true;
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Builds the row map kept in selectedDataList. Its keys are the ones that
	 * checkAllSnAndProdCount, the update and remove helpers and
	 * InventoryCountsNewActivity.addProductInforToListData read back, so renaming a key breaks
	 * those readers. TakSaveCount holds the current stock from the list, and TakRealCount holds
	 * the counted quantity.
	 */
	public static Map<String, Object> fullfillSaleMap(String SNManage,
			String ProductCode, String ProductUnit, String ProductName,
			String ProductId, String TakRealCount, String ContactId,
			String SOBId, String UnitName, String IsDecimal,
			String TakSaveCount, String LowSalePrice, String ProductForm, String PropertyList, String BarCode) {
		Map<String, Object> MerchandiseInventorySelectListMap = new HashMap<String, Object>();
		MerchandiseInventorySelectListMap.put("SNManage", SNManage);
		MerchandiseInventorySelectListMap.put("ProductCode", ProductCode);
		MerchandiseInventorySelectListMap.put("UnitName", UnitName);
		MerchandiseInventorySelectListMap.put("ProductUnit", ProductUnit);
		MerchandiseInventorySelectListMap.put("ProductName", ProductName);
		MerchandiseInventorySelectListMap.put("ProductId", ProductId);
		MerchandiseInventorySelectListMap
				.put("TakRealCount", TakRealCount);
		MerchandiseInventorySelectListMap.put("IsDecimal", IsDecimal);
		MerchandiseInventorySelectListMap.put("ContactId", ContactId);
		MerchandiseInventorySelectListMap.put("SOBId", SOBId);
		// Fixed at "1" for every selected row; no argument supplies it.
		MerchandiseInventorySelectListMap.put("UnitRatio", "1");
		MerchandiseInventorySelectListMap.put("TakSaveCount", TakSaveCount);//原始库存
		MerchandiseInventorySelectListMap.put("LowSalePrice", LowSalePrice);
		MerchandiseInventorySelectListMap.put("ProductForm", ProductForm);
		MerchandiseInventorySelectListMap.put("PropertyList", PropertyList);
		MerchandiseInventorySelectListMap.put("BarCode", BarCode);
		return MerchandiseInventorySelectListMap;
	}

	/**
	 * Removes only the first row with this id. The break stops the indexed loop right after the
	 * removal, which has shifted the later rows down by one.
	 */
	public static void removePerProductFor(String productId) {
		if (selectedDataList != null) {
			for (int j = 0; j < selectedDataList.size(); j++) {
				Map<String, Object> map = selectedDataList.get(j);
				if (map.get("ProductId").toString().equals(productId)) {
					selectedDataList.remove(map);
					break;
				}
			}
		} else {
		}
	}

	/**
	 * Appends without checking for duplicates, so callers first test isProductChecked, as
	 * onSelectAllClick does. Each listed key must be present with a non-null value in item,
	 * because every value is read with toString().
	 */
	public static void submitDataPerProduct(int clickPosition, String TakRealCount, Map<String, Object> item) {
			// The list is created lazily, so the first selection after a reset or a save still
			// works.
			if(selectedDataList == null) {
				selectedDataList = new ArrayList<Map<String, Object>>();
			}
			String ContactId = UserLoginInfo.getInstances().getContactId();
			String SOBId = UserLoginInfo.getInstances().getSobId();
			String SNManage = item.get(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE).toString();
			String ProductCode = item.get(MerchandiseInventorySelectListAdapter.PARAM_ProductCode).toString();
			String ProductUnit = item.get(MerchandiseInventorySelectListAdapter.PARAM_ProductUnit).toString();
			String ProductName = item.get(MerchandiseInventorySelectListAdapter.PARAM_ProductName).toString();
			String ProductId = item.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString();
			String UnitName = item.get(MerchandiseInventorySelectListAdapter.PARAM_ProductUnitName).toString();
			String TakSaveCount = item.get(MerchandiseInventorySelectListAdapter.PARAM_CurStoreCount).toString();
			String LowSalePrice = item.get(MerchandiseInventorySelectListAdapter.PARAM_LowSalePrice).toString();
			String IsDecimal = item.get(MerchandiseInventorySelectListAdapter.PARAM_IsDecimal).toString();
			String ProductForm = item.get(MerchandiseInventorySelectListAdapter.PARAM_ProductForm).toString();
			String PropertyList = item.get(MerchandiseInventorySelectListAdapter.PARAM_PropertyList).toString();
			String BarCode = item.get(MerchandiseInventorySelectListAdapter.PARAM_BarCode).toString();
			Map<String, Object> map = fullfillSaleMap(SNManage, ProductCode, ProductUnit, ProductName, ProductId, TakRealCount, ContactId, SOBId, UnitName, IsDecimal, TakSaveCount, LowSalePrice, ProductForm, PropertyList, BarCode);
			selectedDataList.add(map);
	}

	/**
	 * Changes the counted quantity of the first matching row only; nothing happens when the
	 * product is not selected.
	 */
	public static void updatePerProductFor(String productId, String TakRealCount) {//更改盘点数量
		if (selectedDataList != null) {
			for (int j = 0; j < selectedDataList.size(); j++) {
				if (selectedDataList.get(j).get("ProductId").toString().equals(productId)) {
					selectedDataList.get(j).put("TakRealCount", TakRealCount);
					break;
				}
			}
		} else {
		}
	}

	/**
	 * Returns "true" when the quantity passes, or else the error text. The first rule makes the
	 * quantity mandatory. A second rule, carrying the whole-number message, is added only when
	 * IsDecimal is "0". When serials are on, snCount is non-zero and IsOpenIO is 0, the quantity
	 * must also equal snCount: "3" with snCount 2 returns the serial message. Exceptions are
	 * printed and "true" is returned.
	 */
	public static String submitDataCheck(String numberStr, int clickPosition , String SNStr, View clickView, int snCount, Map<String, Object> curItem , int productType) {
			try {
				JSONArray validatorArray = new JSONArray();
				JSONObject validatorItem = new JSONObject();
				validatorItem.put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true).put(Validator.Param_Value, numberStr).put(Validator.Param_Type, 16);
				validatorArray.put(validatorItem);
				if ("0".equals(curItem.get(MerchandiseInventorySelectListAdapter.PARAM_IsDecimal).toString())) {
					validatorItem = new JSONObject();
					validatorItem.put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true).put(Validator.Param_Value, numberStr).put(Validator.Param_Type, 6).put(Validator.Param_Msg, "该商品数量必须输入整数");
					validatorArray.put(validatorItem);
				}
				JSONObject validatorResult = Validator.validatorData(validatorArray);
				if (!validatorResult.getBoolean(Validator.Param_CanExecute)) {
					return validatorResult.getString(Validator.Param_ErrorMsg);
				}
				String storeCount = StringUtil.objectToDoubleString(curItem.get(MerchandiseInventorySelectListAdapter.PARAM_CurStoreCount));
				double curCount = StringUtil.strToDouble(numberStr);
				if (isOpenSn && snCount != 0 && IsOpenIO == 0) {
					String snCheck = checkSnAndProdCount(numberStr, snCount);
					if (!snCheck.equals("true")) {
						return snCheck;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "true";
	}

	/**
	 * Parses the counted quantity as an int and compares it with the serial count. For example,
	 * "5" with 5 gives "true", and "4" with 5 gives the message saying the serials are required
	 * and must match the quantity.
	 */
	public static String checkSnAndProdCount(String realCount , int snCount) {
			int realCountInt = StringUtil.StringToInt(realCount);
			if (realCountInt != snCount) {
				return "商品序列号必填，序列号数量与商品数量保持一致";
			}
		return "true";
	}

	/**
	 * Returns the first selected row whose ProductId equals the id, or null. The match works
	 * because fullfillSaleMap stores ProductId as a String.
	 */
	public static Map<String, Object> isProductChecked(String productId) {
		if (selectedDataList != null) {
			for (int j = 0; j < selectedDataList.size(); j++) {
				if (selectedDataList.get(j).get("ProductId").equals(productId)) {
					return selectedDataList.get(j);
				}
			}
		}
		return null;
	}


	/**
	 * Returns the SNList of the last matching row that has one, or null when no selected row for
	 * this product carries serials.
	 */
	public static JSONArray getCurSelectedProductSn(String proId) {
		JSONArray snList = null;
		if(selectedDataList!=null){
			for(int i=0;i<selectedDataList.size();i++){
				Map<String,Object>  map = selectedDataList.get(i);
				if(proId.equals(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString()) && map.containsKey("SNList")){
					snList = (JSONArray)map.get("SNList");
				}
			}
		}
		return snList;
	}

	/**
	 * SearchKey is static, so it is cleared first, before initViews may refill it from a barcode
	 * or intent extra. needReload must be true before reLoad(), or query() would send nothing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SearchKey = "";

        initViews();

		needReload = true;

        reLoad();

        isRunReloadOnce = false;
    }
	@Override
	public void onRestart() {
		super.onRestart();
	}

    /**
     * Must run before the first reLoad(), because it sets the page size, the not-check mode, the
     * sort fields and the filters that query() reads.
     */
    private void initViews(){
		// The selection is static, so this drops any rows left by an earlier instance of this
		// screen.
		selectedDataList = null;
		nowPageSize = APPConstants.PageMinSize;
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
		settingBusiness = new SettingBusiness(this);


        tilteBar = (TitleBarView) findViewById(R.id.titleBar);
		tilteBar.setTitle("选择商品");

        className = this.getIntent().getStringExtra("class");

        // The add button appears only when the user has add or edit rights on menuId.
        if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT))
			tilteBar.setBtnRightFirst(R.drawable.title_add_btn, (v) -> onAddMerchandiseClick(v), "新增商品");

		// 商品分类搜索
		tilteBar.setBtnRightFirst(R.drawable.title_class_btn, (v) -> onClassSearchClick(v), "商品分类搜索");
		tilteBar.btnLeft.setOnClickListener((v) -> onBackClick(v));
        
        String product_state = this.getIntent().getStringExtra("product_state");
        
        if(product_state == null) product_state = "";
        
        this.product_state = product_state;
        
        et_key = (EditText)findViewById(R.id.search_key);

		// Only product type 2 gets the wider hint listing all searchable fields.
		if(2 == BusiUtil.getProductType()) {
			et_key.setHint("商品名称、编号、条形码、规格、备注");
		}

		String barCode = this.getIntent().getStringExtra("barCode");

		// A barcode passed in becomes the search key before the first load, so the first page is
		// already filtered by it.
		if(StringUtil.isStringNotEmpty(barCode)){
			et_key.setText(barCode);
			MerchandiseInventorySelectListActivity.SearchKey=barCode;
			findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
		}

		searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		// Lets the search layout show the pressed and focused states of its children, such as the
		// text field.
		searchLayout.setAddStatesFromChildren(true);
		rankView = (SelectRank)findViewById(R.id.select_rank);
		// Rank entry 3 is always hidden, and entry 2 is hidden outside online mode.
		rankView.setViewGone(3);
		if(!BusiUtil.isOnlinePattern()) rankView.setViewGone(2);
		rankView.setrank(() -> onRankChanged());
		findViewById(R.id.ll_search_rank).setOnClickListener((v) -> showSearchBar(v));
		findViewById(R.id.iv_rank).setOnClickListener((v) -> showRankView(v));
        
		et_key.addTextChangedListener(new TextWatcher() {

			@Override

			public void afterTextChanged(Editable s) {

			}

			@Override

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Only shows or hides the clear button. Emptying the field also clears SearchKey
				// but does not reload; the next search or reload uses the empty key.
				if(!StringUtil.isStringEmpty(MerchandiseInventorySelectListActivity.this.et_key.getText().toString())) {
					findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
				}else {
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					MerchandiseInventorySelectListActivity.SearchKey = "";
				}
			}
		});

		et_key.setOnEditorActionListener((v, actionId, event) ->onEditorAction(v, actionId, event));

		saveBtn = (Button) findViewById(R.id.btnSave);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener((v) -> onSaveClick(v));

		findViewById(R.id.btn_clear_search).setOnClickListener((v) ->onClearSearchClick(v));
		findViewById(R.id.btn_bar).setOnClickListener((v) -> onScanClick(v));

		notCheckProduct = this.getIntent().getBooleanExtra("IsNotCheckProduct",false);

		// The multi-select mode reads its filters, sorting and dates from the intent that opened
		// it.
		if(notCheckProduct){
			findViewById(R.id.rl_select_all).setVisibility(View.VISIBLE);// 显示全选部分
			saveBtn.setVisibility(View.GONE);

			// showZero is assigned from the intent further down, so the intent's ShowZero is read
			// here for the choice of page size.
			if("0".equals(this.getIntent().getStringExtra("ShowZero")) && !BusiUtil.isOnlinePattern()){
				// Unlimited page size loads the whole filtered list at once. Otherwise the page
				// size is 200, which matches the 200-product cap used by select-all and
				// updateConfirmButton.
				nowPageSize = Integer.MAX_VALUE;
			}else{
				nowPageSize = 200;
			}
			selectAllBtn = (Button)findViewById(R.id.btn_select_all);
			selectAllBtn.setOnClickListener((v) -> onSelectAllClick(v));

			confirmBtn = (Button)findViewById(R.id.btn_confirm_select);
			confirmBtn.setOnClickListener((v) -> onConfirmSelectClick(v));
			// Starts disabled; updateConfirmButton enables it once at least one product is
			// selected.
			confirmBtn.setEnabled(false);

			String sortName = this.getIntent().getStringExtra("SortName");
			String sortOrder = this.getIntent().getStringExtra("SortOrder");

			// All three sort fields are cleared first, so only the intent's SortName decides the
			// order. An unrecognised name leaves them all empty, and query() then sends empty sort
			// values. SortName and SortOrder must be present in this mode.
			productCodeSort = "";
			productNameSort = "";
			createDateSort = "";

			if(sortName.equals("CreateDate")){
				createDateSort = sortOrder;
				rankView.setSort(0,sortOrder.equals("asc"));
			}else if(sortName.equals("ProductCode")){
				productCodeSort = sortOrder;
				rankView.setSort(1,sortOrder.equals("asc"));
			}else if(sortName.equals("ProductName")){
				productNameSort = sortOrder;
				rankView.setSort(2,sortOrder.equals("asc"));
			}

			startDate = this.getIntent().getStringExtra("startDate");
			endDate = this.getIntent().getStringExtra("endDate");
			// Overwrites any barcode search key set earlier with the caller's own search key.
			SearchKey = this.getIntent().getStringExtra("SearchKey");
			showZero = this.getIntent().getStringExtra("ShowZero");
			classId = this.getIntent().getStringExtra("ClassId");
		}
	}

	private void onAddMerchandiseClick(View v){
		startAddMerchandise();
    }

	/**
	 * Request code 2 tells onActivityResult to read the chosen ClassId and reload with it.
	 */
	private void onClassSearchClick(View v){
		Intent intent = new Intent();
		intent.putExtra("ClassId", this.classId);
		intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
		intent.setAction(WiseActions.ProductClassList_Action);
		startActivityForResult(intent, 2);
	}

	private void onBackClick(View v){
		// Clears the inherited serial-selection state before closing, so a later screen starts
		// without it.
		perSelectedSerialIds = null;
		snJSONArrayPerMerchandise = null;
		finish();
	}

	/**
	 * Copies every rank state. query() gives the create date priority, so when it is set the name
	 * and code states have no effect.
	 */
	private void onRankChanged(){
		rankStates = rankView.getstate();
		createDateSort = rankStates[0];
		productNameSort = rankStates[2];
		productCodeSort = rankStates[1];

		needReload = true;
		reLoad();
	}

	private void showSearchBar(View v){
		rankView.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);
		et_key.setFocusable(true);
		et_key.setFocusableInTouchMode(true);
		et_key.requestFocus();
		AndroidUtil.showSoftInputFromWindow(this);
	}

	/**
	 * Switching back from the search bar hides the keyboard and reloads with the current
	 * SearchKey.
	 */
	private void showRankView(View v){
		rankView.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);

		needReload = true;

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);

		reLoad();
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		// isSearching blocks repeated searches until handle() clears it on a reply. Returning
		// false lets the field's default editor handling go on.
		if((actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
				|| actionId == EditorInfo.IME_ACTION_GO) && !isSearching){

			isSearching = true;

			SearchKey = et_key.getText().toString();

			needReload = true;
			reLoad();
		}
		return false;
	}

	private void onSaveClick(View v){
		//点击保存！
		saveAndFinish();
	}

	/**
	 * needReload is not set here; query() still runs because nothing in this class sets needReload
	 * back to false after onCreate.
	 */
	private void onClearSearchClick(View v) {
		et_key.setText("");
		MerchandiseInventorySelectListActivity.SearchKey = "";
		reLoad();
	}

	/**
	 * Request code 0 routes the scan reply to the branch of onActivityResult that reads
	 * "SCAN_RESULT".
	 */
	private void onScanClick(View v){
		//点击扫码
		Intent intent = new Intent(WiseActions.Scan_Action);

		String scanStr = "请扫描商品 条形码/商品编号";
		intent.putExtra("ScanHint", scanStr);
		intent.putExtra("Searchkey",true);
		startActivityForResult(intent, 0);
	}

	/**
	 * When adding, it stops once 200 products are already selected. Otherwise it adds every row
	 * among the first min(nowPageSize, listData.size()) that is not yet chosen, with a counted
	 * quantity of "0". For example, with page size 200 and 50 loaded rows, 50 rows are checked.
	 * Serial-managed products also have their serials fetched when serials are on. In clear mode
	 * the selection becomes an empty list.
	 */
	private void onSelectAllClick(View v){
		if(selectAllState){
			if(selectedDataList != null && selectedDataList.size() >= 200){
				AndroidUtil.showToast("每次最多可选择200种商品");
				return;
			}
			for(int i=0;i<Math.min(nowPageSize,listData.size());i++){
				Map<String, Object> map = listData.get(i);
				String proId = map.get("ProductId").toString();
				if(isProductChecked(proId)==null){
					//判断当前商品之前是否选择过
					submitDataPerProduct(i, "0",map);
					if(UserLoginInfo.getInstances().getIsOpenSN()
							&& map.get(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE).toString().equals("1")){
						querySNListAndSetLoss(proId);
					}
				}
			}
		}else{
			selectedDataList = new ArrayList<>();
		}
		// Replaces the adapter's shared cache of sub-views so every row redraws with its new check
		// state.
		BaseContainsSubViewListAdapter.subViewList = new ArrayList();
		adapter.notifyDataSetChanged();

		updateConfirmButton();
	}

	private void onConfirmSelectClick(View v){
		saveAndOpenInventory();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 1 with no "SNList" means the serial picker returned nothing. For a product
		// selected without serials, the row is unchecked, its selection removed, the save label
		// recounted and productId reset. A product that already has serials keeps its row.
		if ((intent == null && requestCode == 1) || (intent != null && !intent.hasExtra("SNList") && requestCode == 1)) {
			if (listData.size() == 0 || StringUtil.isStringEmpty(productId) || !isAddNewProduct(productId)) return;
			ImageView checkIcon = (ImageView)editingView.findViewById(R.id.check_icon);
			LinearLayout more_info = (LinearLayout)editingView.findViewById(R.id.more_info);
			more_info.setVisibility(View.GONE);
			checkIcon.setImageResource(R.drawable.class_uncheck);

			removePerProductFor(productId);//重置父级数据
			int count = selectedDataList == null ? 0 : selectedDataList.size();
			saveBtn.setText("确认选择"+"("+count+"种)");
			productId = "";
			return;
		}
		if(intent==null){
			return;
		}
		// Result code 222 is handled before the request code is checked, so a reply carrying
		// "Barcode" becomes the search key whatever the request was.
		if(resultCode == 222){
			String barcode = intent.getStringExtra("Barcode");
			et_key.setText(barcode);
			SearchKey = et_key.getText().toString();
			reLoad();
		}else if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String barcode = intent.getStringExtra("SCAN_RESULT");
				et_key.setText(barcode);
				SearchKey = et_key.getText().toString();
				reLoad();
			}
		} else if (requestCode == 1) {
			if (intent != null && intent.hasExtra("SNList")) {
				String snList = intent.getStringExtra("SNList");
				JSONArray array = null;
				try {
					array = new JSONArray(snList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (array == null || listData.size() == 0||editingView==null) return;
				EditText amount = (EditText)editingView.findViewById(R.id.amount);//获得当前点的那个amount

				// Serials marked SerialType "2" are not counted. For example, three returned
				// serials with one of type "2" set the amount to 2.
				int count = 0;
				for(int i=0;i<array.length();i++){
					try {
						if(!array.getJSONObject(i).getString("SerialType").equals("2"))
							count++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				amount.setText(""+count);//dialog selected count

				saveSn(array);
				// position must still index the edited row in listData, or another product's
				// TakRealCount would change.
				updatePerProductFor(listData.get(position).get("ProductId").toString(), amount.getText().toString());//修改数据存储
				editingView = null;
			}
		} else if (requestCode == 2) {
			classId = intent.getStringExtra("ClassId");
			reLoad();
		}
	}

	/**
	 * Stores the serials on every selected row whose id equals the static productId, so productId
	 * must name the edited row before this runs.
	 */
	public void saveSn(JSONArray array) {//更新快速选择页面 选中商品的 子级序列号数据
		if (selectedDataList != null) {
			for (int j = 0; j < selectedDataList.size(); j++) {
				String productId = selectedDataList.get(j).get(
						MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString();
				if (MerchandiseInventorySelectListActivity.productId
						.equals(productId)) {
					selectedDataList.get(j).put("SNList", array);
				}
			}
		}
	}
	/**
	 * Takes the product id explicitly, because it runs from the async serial-query callback while
	 * the static productId may point elsewhere. Every matching row gets the array.
	 */
	public synchronized void saveSn(JSONArray array,String productId) {
		if (selectedDataList != null) {
			for (int j = 0; j < selectedDataList.size(); j++) {
				if (productId.equals(selectedDataList.get(j).get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString())) {

					selectedDataList.get(j).put("SNList", array);
				}
			}
		}
	}

	@Override
    public void query() {
    	// The sort name is the first non-empty of create date, product name and product code, and
    	// the not-check mode adds the date range. super.query() is reached only inside this
    	// branch.
    	if (needReload) {
            try {
    			String ContactId = UserLoginInfo.getInstances().getContactId();
    			String SOBId = UserLoginInfo.getInstances().getSobId();

    			String sortName = "";
    			String sortOrder = "";

				if(StringUtil.isStringNotEmpty(createDateSort)) {
					sortName = "CreateDate";
					sortOrder = createDateSort;
				}else if(StringUtil.isStringNotEmpty(productNameSort)){
					sortName = "ProductName";
					sortOrder = productNameSort;
				}else if(StringUtil.isStringNotEmpty(productCodeSort)){
					sortName = "ProductCode";
					sortOrder = productCodeSort;
				}

				if(notCheckProduct){
					saleAndStorageBusiness.queryProductForNotInventory(SearchKey.trim(),
							classId,product_state, ContactId, SOBId, curPageIndex, nowPageSize, warehouseId,
							this.showZero,sortName,sortOrder,startDate,endDate);
				}else{
					saleAndStorageBusiness.queryProductForInventory(SearchKey.trim(),
							classId,product_state, ContactId, SOBId, curPageIndex, nowPageSize, warehouseId,
							this.showZero,sortName,sortOrder);
				}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		super.query();
        }
    }
    @Override
    public int getLayout() {
    	return R.layout.merchandise_list;
    }
    
    public void setBillNoByType(BusinessData data) throws JSONException{
    	this.billCodeSave = data.getData().getJSONObject("Data").getString("BillNo");
    }
    
    public void getSOBState(BusinessData data) throws JSONException {
    	// Stores the integer data of the SOB-state reply in the inherited state field.
    	state = data.getData().getInt(BusinessData.PARAM_DATA);
    }
    
    @Override
	public void handle(Object busiData, MessageType messageType) {
		
		try {
    		// Replies are told apart by their action name. A successful list reply appends a page,
    		// a bill-number reply stores the number, a removal reply shows its message and
    		// reloads, and an SOB-state reply stores the state.
    		if(busiData instanceof BusinessData) {
    			BusinessData bd = (BusinessData)busiData;
	    		if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
	    			// isSearching is cleared on a successful list reply and on any failed
	    			// reply.
	    			if("QueryMerchandiseList".equals(bd.getActionName())) {
		    			addData(bd,"");	    	
		    			
		    			isSearching = false;
		    			
		    			// Moves focus off the search field onto the request_focus view after a
		    			// page arrives.
		    			this.findViewById(R.id.request_focus).requestFocus();
	    			}else if(CommonBusiness.ACT_QueryBillNoByType.equals(bd.getActionName())) {
	    				setBillNoByType(bd);
	    			}else if("ACT_RemoveMerchandise".equals(bd.getActionName())) {
		    			String message = bd.getData().getString(BusinessData.RP_Message);
		    			this.sendMessageToActivity(message, MessageType.SHOW_DIALOG);
		    			reLoad();
	    			}
		    		else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName())){
		    			getSOBState(bd);
		    		}
	    		}else if("SaleAndStorageBusiness.ACT_QueryProduct".equals(bd.getActionName()) && 
	    				BusinessData.TimeOutCode.equals(bd.getData().getString(BusinessData.RequstState))) {
	    			isSearching = false;
	    			this.confirm(this.getResources().getString(R.string.time_out_tip), 
						"确定", "取消", 
						(dialog,button) -> {
							mPullDownView.setVisibility(View.VISIBLE);
			    			llNoDataRoot.setVisibility(View.GONE);
			    			onRefresh();
						}, 
						(dialog,button) -> {});
	    		}else {
	    			isSearching = false;
	    			String message = bd.getData().getString(BusinessData.RP_Message);	    			
	    			this.sendMessageToActivity(message, MessageType.SHOW_DIALOG);
	    		}
	    	}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The warehouse, warehouse name and branch are read here and also passed to the adapter.
		// query(), querySNListAndSetLoss and saveAndOpenInventory send this warehouseId.
		warehouseId = this.getIntent().getStringExtra("WarehouseId");
		this.warehouseName = this.getIntent().getStringExtra("WarehouseName");
		this.branchName = this.getIntent().getStringExtra("BranchName");
		return new MerchandiseInventorySelectListAdapter(this, listData,isOpenSn,warehouseId,warehouseName,branchName);
    }

    @Override
    public void initListItemKey() {
    	// Registers the keys that each list row carries. submitDataPerProduct reads several of
    	// them with toString(), so removing one of them makes selection fail.
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductId);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductCode);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductName);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductUnit);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductUnitName);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_CurStoreCount);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductCostPrice);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductSalePrice);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_StoreWarnning);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductForm);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ClassName);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_StrPropertyValue);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_AvgCostPriceStr);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_InitStockAmt);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_InitStockCount);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_IsDecimal);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_LowSalePrice);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_LowStockCount);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_HighStockCount);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_PropertyList);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductImg);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_BarCode);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_ProductRemark);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_LowerStock);
    	listItemKey.add(MerchandiseInventorySelectListAdapter.PARAM_HighStock);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The hardware back key also clears the inherited serial-selection state before the usual
    	// handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		perSelectedSerialIds = null;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void setNoData(boolean hasNoData) {
    	// Switches between the pull-down list and the empty-data view, and always hides large_tip
    	// when it exists.
    	if(hasNoData) {
    		mPullDownView.setVisibility(View.GONE);
    		llNoDataRoot.setVisibility(View.VISIBLE);
    	}else {
    		mPullDownView.setVisibility(View.VISIBLE);
    		llNoDataRoot.setVisibility(View.GONE);
    	}
    	
    	if(this.findViewById(R.id.large_tip) != null)
    		this.findViewById(R.id.large_tip).setVisibility(View.GONE);
    }
    
	private void startAddMerchandise() {
		Intent intent = new Intent();
		intent.setAction(WiseActions.AddMerchandise_Action);		
		startActivity(intent);		
	}

	private void saveAndFinish(){
		// Every row's serial count must match its quantity before anything is copied. Serials go
		// into InventoryCountsNewActivity.allSnMap and each row into its listData, then the
		// selection is cleared and result code 1 is returned to the caller.
		if(selectedDataList != null && selectedDataList.size() > 0){
			String isSnEnough = this.checkAllSnAndProdCount();
			if(!isSnEnough.equals("true")){
				alert(isSnEnough);
				return ;
			}
			if(InventoryCountsNewActivity.listData == null ){
				InventoryCountsNewActivity.listData = new ArrayList<>();
			}
			for(int i=0;i<selectedDataList.size();i++){
				Map<String,Object> map = selectedDataList.get(i);

				if(map.containsKey("SNList")){
					this.cacheSnList(map.get("ProductId").toString(),(JSONArray) map.get("SNList"));
				}

				InventoryCountsNewActivity.addProductInforToListData(map);
			}
			selectedDataList = null;

			this.setResult(1);
			this.finish();
		}else{
			AndroidUtil.showToastMessage(baseContext,"请选择商品",Toast.LENGTH_LONG);
		}
	}

	/**
	 * 保存已选商品，并跳转到盘点页面
	 */
	private void saveAndOpenInventory(){
		// Uses the same check and copy as saveAndFinish but sets no result. It closes this screen,
		// then opens InventoryCountsNewActivity with HasData plus the warehouse and branch extras,
		// so the count page starts from the copied rows.
		if(selectedDataList != null && selectedDataList.size() > 0){
			String isSnEnough = this.checkAllSnAndProdCount();
			if(!isSnEnough.equals("true")){
				alert(isSnEnough);
				return ;
			}

			if(InventoryCountsNewActivity.listData == null ){
				InventoryCountsNewActivity.listData = new ArrayList<>();
			}
			for(int i=0;i<selectedDataList.size();i++){
				Map<String,Object> map = selectedDataList.get(i);

				if(map.containsKey("SNList")){
					this.cacheSnList(map.get("ProductId").toString(),(JSONArray) map.get("SNList"));
				}

				InventoryCountsNewActivity.addProductInforToListData(map);
			}
			selectedDataList = null;

			this.finish();

			Intent intent = new Intent(this,InventoryCountsNewActivity.class);
			intent.putExtra("HasData",true);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("WarehouseName", warehouseName);
			intent.putExtra("BranchName", this.branchName);
			intent.putExtra("BranchId",this.getIntent().getStringExtra("BranchId"));
			startActivity(intent);
		}else{
			AndroidUtil.showToastMessage(baseContext,"请选择商品",Toast.LENGTH_LONG);
		}
	}

	private void cacheSnList(String productId,JSONArray snList){
		// allSnMap is created on first use. An empty array adds nothing. Serials for a product
		// already present are appended to its list, and others start a new list, so saving the
		// same product twice keeps both batches.
		if(InventoryCountsNewActivity.allSnMap == null){
			InventoryCountsNewActivity.allSnMap = new HashMap<>();
		}
		if(snList.length() != 0){
			//把相应的商品id对应的序列号加入到map中
			if(InventoryCountsNewActivity.allSnMap.containsKey(productId)){
				//之前已经有过序列号，追加进去
				List<JSONObject> list = InventoryCountsNewActivity.allSnMap.get(productId);
				for(int a=0;a<snList.length();a++){
					try {
						list.add(snList.getJSONObject(a));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				InventoryCountsNewActivity.allSnMap.put(productId,list);
			}else{
				List<JSONObject> needCheckSnArray = new ArrayList<>();
				for(int a=0;a<snList.length();a++){
					try {
						needCheckSnArray.add(snList.getJSONObject(a));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				InventoryCountsNewActivity.allSnMap.put(productId,needCheckSnArray);
			}
		}
	}

	public String checkAllSnAndProdCount(){
		// An empty selection passes. Only rows of serial-managed products, with serials on,
		// IsOpenIO 0 and an SNList, are checked, so a row without an SNList is not checked. For
		// example, TakRealCount "3" with serials of types "1", "1" and "2" counts 2 and fails.
		if(selectedDataList == null || selectedDataList.size() == 0) return "true";
		for(int i=0;i<selectedDataList.size();i++) {
			Map<String, Object> map = selectedDataList.get(i);
			String productName = map.get("ProductName").toString();
			String snManage = map.get("SNManage").toString();
			if (isOpenSn && !snManage.equals("0")
					&& IsOpenIO==0){
				if(map.containsKey("SNList")){
					JSONArray array = (JSONArray) map.get("SNList");
					int realCount = 0;
					if(array != null){
						for(int k=0;k<array.length();k++){
							JSONObject sn = array.optJSONObject(k);
							if(sn == null || !"2".equals(sn.optString("SerialType"))) realCount++;
						}
					}
					String isOk = checkSnAndProdCount(map.get("TakRealCount").toString(),realCount);
					if(!isOk.equals("true")){
						// The returned text is the product name followed by the part of the
						// message before its first ":", or by nothing when the message has no ":".
						isOk = isOk.contains(":") ? isOk.split(":")[0] : "";
						return productName + isOk;
					}
				}
			}
		}
		return "true";
	}

	@Override
	public void onDestroy() {
		// The static selection and serial list would otherwise outlive this screen and reach the
		// next one.
		selectedDataList = null;
		addSnList = null;
		super.onDestroy();
	}

	public boolean isNotCheckProduct() {
		return notCheckProduct;
	}

	/**
	 * 更新“确认选择”按钮
	 */
	public void updateConfirmButton(){
		// Only the multi-select mode has these buttons.
		if(notCheckProduct){
			if(selectedDataList == null || selectedDataList.size() == 0){
				confirmBtn.setText("确认选择");
				confirmBtn.setEnabled(false);
				confirmBtn.setTextColor(getResources().getColor(R.color.search_item_bottom));
			}else{
				confirmBtn.setText(String.format(Locale.CHINA,"确认选择(%d种)",selectedDataList.size()));
				confirmBtn.setTextColor(getResources().getColor(R.color.text_color_six));
				confirmBtn.setEnabled(true);
			}
			// The select-all button turns into clear mode once the number selected equals min(200,
			// listData.size()). For example, 30 loaded rows with 30 selected shows "全不选", and 29
			// selected shows "全选".
			if(selectedDataList != null
					&& Math.min(200,listData.size()) == selectedDataList.size()){
				selectAllBtn.setText("全不选");
				selectAllState = false;
			}else{
				selectAllBtn.setText("全选");
				selectAllState = true;
			}
		}
	}

	/**
	 * 查询序列号列表并自动选中
	 */
	public void querySNListAndSetLoss(String productId){

		// The request asks for the serials of one product in the current warehouse and branch. The
		// callback passes the reply to onQuerySnListResult together with the product id.
		JSONObject dataObj = new JSONObject();
		try {
			dataObj.put("WarehouseId", warehouseId);
			dataObj.put("BranchId", UserLoginInfo.getInstances().getBranchId());
			dataObj.put("ProductId", productId);
			dataObj.put("VerifyWarehousePerm", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AsyncRequestUtil.getInstance().request(
				result -> {
					onQuerySnListResult(productId,result);
				},
				dataObj, APPUrl.URL_SaleAndStorage_QueryMerchandiseSNListByProId);
	}

	private void onQuerySnListResult(String productId,JSONObject result) throws JSONException {
		// Every fetched serial is marked SerialType "2", and such serials are left out of both
		// serial counts. A select-all row with quantity "0" therefore counts 0 serials and passes
		// checkAllSnAndProdCount.
		JSONArray snList = result.getJSONArray(BusinessData.PARAM_DATA);
		for(int j=0;j<snList.length();j++){
			//所有序列号都标记为类型2
			snList.getJSONObject(j).put("SerialType","2");
		}
		saveSn(snList,productId);
	}

}
