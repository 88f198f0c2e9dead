/*
 * Lets the user pick products, each with quantity, price, unit and serial numbers, for a retail or
 * wholesale sale bill or for a purchase return, and hands the picks back to the calling bill
 * screen. query() asks SaleAndStorageBusiness for a page of products and handle() receives the
 * answers, including the last-price and unit answers for a product just picked. onActivityResult
 * takes what comes back from the scan, serial, price, unit, class-filter, package and template
 * screens. Picks live in the static selectedDataList as one map per entry, and the public static
 * helpers read and edit that list without needing an activity instance. saveSelectedProducts
 * validates the list, copies each entry into the caller's static listData and finishes with result
 * 1, and onDestroy clears the shared static state.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class MerchandiseSaleSelectListActivity extends BaseListActivity {

	/**
	 * A new instance is created on every initViews call. query() and the offline product count
	 * both go through it, so it has to exist before onCreate starts the first request.
	 */
	public static SaleAndStorageBusiness saleAndStorageBusiness = null;

	/**
	 * Fully qualified class name of the calling bill screen, taken from the "class" extra. Most
	 * branches compare it with PurchasedReturnAddActivity, which selects the Return* keys and
	 * skips warehouse filtering, or with SaleAddActivity, which selects the Sale* keys.
	 */
	public static String className = "";

	/**
	 * Keyword sent, trimmed, to queryProduct. It changes only on an editor search action, a scan,
	 * a barcode result or the clear button. Emptying the box clears it but does not reload.
	 * Because it is static, onCreate and onDestroy reset it to "".
	 */
	public static String SearchKey = "";
	/**
	 * Overwritten only when the BranchId extra is present. Because it is static, it otherwise
	 * keeps the value from an earlier launch.
	 */
	public static String branchId = "";

	/**
	 * One map per picked entry, holding ProductId, Sale* or Return* fields, unit fields, SNList
	 * and, for sales, WarehouseId. It stays null until the first product or package is added, and
	 * both saving and onDestroy set it back to null. With several warehouses the same ProductId
	 * can appear once per WarehouseId, which is why the lookups below also compare warehouseId.
	 */
	public static List<Map<String, Object>> selectedDataList = null;

	/**
	 * Its label shows how many entries selectedDataList holds; three entries give 确认选择(3种). This
	 * class rewrites the label after a package pick and after a cancelled serial pick.
	 */
	public static Button saveBtn = null;

	/**
	 * ID of the product whose serial numbers are being picked. setSnListToSelected and
	 * getCurSelectedProductSn match entries against it. When a serial pick is cancelled without
	 * data (request 1), that product is deselected and this field is reset to "".
	 */
	public static String productId = "";

	/**
	 * True for a retail bill and false for wholesale, from the IsSaleType extra with a default of
	 * true. It chooses SalePrice or PFPrice for the default and reference prices, sets the title
	 * text, and decides the PriceType that fullfillSaleMap stamps.
	 */
	public static boolean isSaleType = true;

	// 记录当前选中的是标签是零售还是批发
	public static View editingView = null;
	/**
	 * Row view whose price-tag picker (request 101) or unit picker (request 111) is open. Both
	 * branches read the row's amount and price fields from it, so it must be set before either
	 * picker returns.
	 */
	public static View priceEditingView = null;
	/**
	 * Values used in this class are "1" for retail, "2" for wholesale, "3" for purchase returns or
	 * a last or near price, and "99" for a client-rank price. updatePerProductFor copies the value
	 * into PriceType only when its flag is true.
	 */
	public static String selectedPriceId = "1"; // 保存标签ID 标签默认不填写标签就是零售
	/**
	 * Set to 1 when a client's last price is written into an entry. showAlert sets it back to 0.
	 */
	public static int isCheckForPriceChange = 0; // 验证价格改变后，需要自动验证是否小于最低销售价

	/**
	 * Keyed by product ID. A product is set to true once its unit/price answer lists more than one
	 * unit.
	 */
	public static Map<String, Boolean> productHasMoreUnit = new HashMap<>(); //记录商品多单位是否被点击过

	/**
	 * Warehouse the list is showing: first the WarehouseId extra, then whatever is picked in the
	 * title bar. In multi-warehouse sales it decides which selected entry belongs to the visible
	 * row.
	 */
	private static String warehouseId = "";

	/**
	 * Holds the result of the last amount calculation. submitDataPerProduct leaves the raw double
	 * text here, for example "20.0", while updatePerProductFor leaves the money-formatted text.
	 */
	public static String buyAmt;

	public static String buyPrice;

	public static String buyCount;

	/**
	 * From the OweState extra. A value of 1 lets the quantity exceed stock with a warning toast;
	 * any other value refuses it with a message.
	 */
	private static int oweState=0;

	/**
	 * From the IsCheckSalePrice extra. A value of 1 turns on the check that a price is not below
	 * the product's lowest sale price.
	 */
	private static int checkSalePrice = 0;

	/**
	 * Bill number taken from the last ACT_QueryBillNoByType answer.
	 */
	public String billCodeSave = "";
	public String product_state = "";

	public TitleBarView tilteBar = null;

	/**
	 * Either "1" or "0", sent to queryProduct. The stored preference holds the opposite value. A
	 * stored "0", or no stored value, gives "1" and the menu title 过滤无库存商品. A stored "1" gives "0"
	 * and the title 已过滤无库存商品.
	 */
	public String showZero = "1";

	CommonBusiness commonBusiness = null;
	SettingBusiness settingBusiness = null;

	/**
	 * Index in listData of the row being edited. The branches for requests 1, 101 and 111 read
	 * listData.get(position), so it must be set before those screens open.
	 */
	public static int position;

	/**
	 * Parallel lists: title i goes with listener i. The stock-filter entry is always last. It sits
	 * at index 3 when both the package and template entries exist, at 2 when product type 51 drops
	 * the package entry, and at 1 for purchase returns or product type 2. The toggle code removes
	 * that index and appends the new title.
	 */
	List<String> moreMenuTitles = new LinkedList<String>();
	List<OnClickListener> moreMenuListeners = new LinkedList<OnClickListener>();
	public EditText et_key;
	/**
	 * The search box row; it and selectRank take turns being visible.
	 */
	private LinearLayout searchLayout;

	/**
	 * Sort bar. rankBy copies getstate() index 0 into sortOrder, index 1 into createDateSort,
	 * index 2 into productCodeSort and index 3 into productNameSort. query() uses the first of
	 * these that is not empty.
	 */
	private SelectRank selectRank;

	private String logTag = "MerchandiseSaleSelectListActivity";
	/**
	 * Menu ID passed to the add/edit permission check that decides whether the title bar shows the
	 * add-product button.
	 */
	private String menuId = "140101";

	private String sortOrder = "desc";
	private String productCodeSort;
	private String createDateSort;
	private String productNameSort;
	private String classId = "";

	/**
	 * query() fetches nothing unless this is true. It is set by the online start, sorting,
	 * searching, scanning, class filtering and the offline count answer. Nothing in this class
	 * sets it back to false, so once it is true every later reLoad queries.
	 */
	private boolean needReload = false;
	/**
	 * Read from the ClientRank extra in getListDataAdapter. Ranks "1", "2" and "3" choose PFPrice1
	 * to PFPrice3 and the "99" price tag when client-rank pricing is on.
	 */
	private String clientRank = "";
	private String[] rankState;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

	/**
	 * Passed to the adapter and to the package screen. Nothing in this class changes it from 100.
	 */
	private double saleDetailDiscount = 100;//基础信息设置中的默认折扣权限
	/**
	 * Read from the IsOpenSaleDetailDiscount extra and passed on to the adapter and the package
	 * screen.
	 */
	private boolean isOpenSaleDetailDiscount;//销售单明细折扣


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These extras are read before super.onCreate, so warehouseId and branchId already hold
		// this launch's values when the base-class setup runs.
		isOpenSaleDetailDiscount = getIntent().getBooleanExtra("IsOpenSaleDetailDiscount", false);
		warehouseId = getIntent().getStringExtra("WarehouseId");
		if (getIntent().hasExtra("BranchId")){
			branchId = getIntent().getStringExtra("BranchId");
		}
		super.onCreate(savedInstanceState);

		// SearchKey is static and may still hold an old keyword. initViews, called next, may
		// replace it with a barcode passed in.
		SearchKey = "";

		initViews();

		// Offline, only the product count is fetched here. Its answer in handle() decides whether
		// to load the list or ask for a search, and it also sets up the warehouse picker. Online,
		// the picker is set up and the list loads straight away.
		if (!BusiUtil.isOnlinePattern()) {
			try {
				saleAndStorageBusiness.queryProductCount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			needReload = true;
			if ( getIntent().getBooleanExtra("IsMultiWarehouse",false)){
				setupWarehouseSelect();
			}
			reLoad();
		}

		// Clears the inherited static isRunReloadOnce flag once the first request has been
		// started.
		BaseListActivity.isRunReloadOnce = false;

	}

	/**
	 * Builds the title-bar warehouse picker from the WarehouseList extra, a JSON array of objects
	 * with WarehouseName and WarehouseId that becomes a list of Name/ID maps. The picker is
	 * installed only when the first element carries DefaultWarehouse. Picking a warehouse with a
	 * non-empty ID points warehouseId and the adapter at it and reloads. An empty array makes
	 * getJSONObject(0) throw; the exception is caught and no picker appears.
	 */
	private void setupWarehouseSelect() {
		try {
			JSONArray warehouseJsonList = new JSONArray(getIntent().getStringExtra("WarehouseList"));
			List<Map<String, Object>> warehouseList = new ArrayList<>();

			for(int i = 0; i < warehouseJsonList.length(); i++){
				JSONObject jo = warehouseJsonList.getJSONObject(i);

				Map<String, Object> m = new HashMap<String, Object>();

				m.put("Name",jo.getString("WarehouseName"));
				m.put("ID", jo.getString("WarehouseId"));
				m.put("isDestine", false);

				warehouseList.add(m);
			}

			if (warehouseJsonList.getJSONObject(0).has("DefaultWarehouse")) {
				tilteBar.setWarehouseSelectMode(
						warehouseList,
						warehouseJsonList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName"),
						warehouseJsonList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId"),
						new TitleBarView.WarehouseSelectListViewInterface() {

							@Override
							public void onItemClick() {
								if (StringUtil.isStringNotEmpty(tilteBar.getWarehouseId())) {
									warehouseId = tilteBar.getWarehouseId();
									((MerchandiseSaleSelectListAdapter) adapter).setWarehouseId(tilteBar.getWarehouseId());
									reLoad();
								}
							}
						}, "返回");
				// The default warehouse becomes current straight away, so the first query and the
				// adapter both use it.
				warehouseId = tilteBar.getWarehouseId();
				((MerchandiseSaleSelectListAdapter) adapter).setWarehouseId(tilteBar.getWarehouseId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	/**
	 * Stores the picked serial array under SNList in every selected entry whose ProductId equals
	 * productId. In multi-warehouse sales, but not purchase returns, entries for other warehouses
	 * are skipped. The loop does not stop at the first match, so every matching entry gets the
	 * array.
	 */
	private void setSnListToSelected(JSONArray sn) {
		if ( selectedDataList != null ) {
			for ( int i=0;i<selectedDataList.size();i++) {
				Map<String, Object> selectedData = selectedDataList.get(i);
				String selectedProdId = selectedData.get(MerchandiseSaleSelectListAdapter.PARAM_ProductId).toString();

				if ( productId.equals(selectedProdId) ) {
					if (!className.equals(PurchasedReturnAddActivity.class.getName()) && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
						if (!warehouseId.equals(selectedData.get("WarehouseId").toString())) {
							continue;
						}
					}
					selectedDataList.get(i).put("SNList", sn);

				}
			}

		}
	}

	/**
	 * Appends serial objects to SaleAddActivity.allSnMap under productId. The map is created if
	 * needed, even when localSn is empty. An existing list is extended in place, so serials from
	 * several saves add up: two cached plus three new give five. Items that cannot be read as JSON
	 * objects are skipped.
	 */
	private void cacheSnList(String productId,JSONArray localSn) {
		if (SaleAddActivity.allSnMap == null){
			SaleAddActivity.allSnMap = new HashMap<>();
		}

		if (localSn.length() == 0){
			return;
		}

		if (SaleAddActivity.allSnMap.containsKey(productId)){
			List<JSONObject> detailSNList = SaleAddActivity.allSnMap.get(productId);
			for (int i = 0;i < localSn.length();i++){
				try {
					detailSNList.add(localSn.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SaleAddActivity.allSnMap.put(productId,detailSNList);
		}else{
			List<JSONObject> detailSNList = new ArrayList<>();
			for (int i = 0;i < localSn.length();i++){
				try {
					detailSNList.add(localSn.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SaleAddActivity.allSnMap.put(productId,detailSNList);
		}
	}

	/**
	 * Works the same way as cacheSnList but fills SaleAddForMultiWarehouseActivity.allSnMap, which
	 * is the one used when the sale bill has several warehouses.
	 */
	private void cacheWarehouseSnList(String productId,JSONArray localSn) {
		if (SaleAddForMultiWarehouseActivity.allSnMap == null){
			SaleAddForMultiWarehouseActivity.allSnMap = new HashMap<>();
		}

		if (localSn.length() == 0){
			return;
		}

		if (SaleAddForMultiWarehouseActivity.allSnMap.containsKey(productId)){
			List<JSONObject> detailSNList = SaleAddForMultiWarehouseActivity.allSnMap.get(productId);
			for (int i = 0;i < localSn.length();i++){
				try {
					detailSNList.add(localSn.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SaleAddForMultiWarehouseActivity.allSnMap.put(productId,detailSNList);
		}else{
			List<JSONObject> detailSNList = new ArrayList<>();
			for (int i = 0;i < localSn.length();i++){
				try {
					detailSNList.add(localSn.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SaleAddForMultiWarehouseActivity.allSnMap.put(productId,detailSNList);
		}
	}

	/**
	 * Reads the launch extras and creates the business helpers. Builds the title bar and its
	 * "more" menu, the sort bar, and the search, scan, clear and save controls. It has to run
	 * before any query, because it sets className, isSaleType, selectedPriceId and
	 * saleAndStorageBusiness, which query() and the static helpers all read.
	 */
	private void initViews() {
		// The page size matches the PageMinSize that query() sends.
		nowPageSize = APPConstants.PageMinSize;
		isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		settingBusiness = new SettingBusiness(this);

		oweState = getIntent().getIntExtra("OweState", 0);
		checkSalePrice = getIntent().getIntExtra("IsCheckSalePrice", 0);

		tilteBar = (TitleBarView) findViewById(R.id.titleBar);
		tilteBar.setTitle("选择商品");

		// The "class" extra must be present. The next lines call equals on className directly, and
		// so does most of the class.
		className = getIntent().getStringExtra("class");
		String product_state = getIntent().getStringExtra("product_state");
		this.product_state = product_state == null ? "" : product_state;

		// Only sale bills get the add button and the retail or wholesale title. The default price
		// tag follows the bill: "1" for retail, "2" for wholesale and "3" for purchase returns.
		if (!className.equals(PurchasedReturnAddActivity.class.getName())) {
			if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT)) {
				tilteBar.setBtnRightFirst(R.drawable.title_add_btn,
						new OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								openAddProduct();

							}
						}, "新增商品");
			}

			if (isSaleType) {
				tilteBar.setTitle("选择商品(零售)");
				selectedPriceId = "1";
			} else {
				tilteBar.setTitle("选择商品(批发)");
				selectedPriceId = "2";
			}

		} else {
			selectedPriceId = "3";

		}

		// The template entry exists only for sale bills when the product type is not 2. The
		// package entry also needs a type other than 51. Both go in before the class filter, so
		// the stock-filter entry always ends up last.
		if ( !className.equals(PurchasedReturnAddActivity.class.getName())
				&& 2 != BusiUtil.getProductType() ) {
			if(BusiUtil.getProductType() != 51) {
				moreMenuListeners.add(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						tilteBar.popupWindow.dismiss();
						// Request 1000 opens the package screen with the overselling rule,
						// warehouse and discount settings. Its picks come back in
						// MerchandisePackageSelectListActivity.selectedSavePackgeDataList.
						Intent intent = new Intent();
						intent.putExtra("Type", "1");// 销售单中的套餐
						intent.putExtra("OweState", oweState);// 超卖判断
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("WarehouseName",tilteBar.getWarehouseName());
						intent.putExtra("IsOpenSaleDetailDiscount", isOpenSaleDetailDiscount);
						intent.putExtra("SaleDetailDiscount", saleDetailDiscount);//默认权限折扣
						intent.setAction(WiseActions.MerchandisePackageSelectList_Action);
						startActivityForResult(intent, 1000);
					}
				});
				moreMenuTitles.add("商品套餐");
			}

			moreMenuListeners.add(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// Request 1001 opens the template screen. If it returns result 1, this screen
					// ends at once with 1002.
					Intent intent = new Intent();
					intent.putExtra("Type", "1");// 销售单中的模板
					intent.putExtra("OweState", oweState);// 超卖判断
					intent.putExtra("WarehouseId", warehouseId);
					intent.putExtra("IsSaleType", isSaleType);
					intent.setAction(WiseActions.MerchandiseModelSelectList_Action);
					startActivityForResult(intent, 1001);
				}
			});
			moreMenuTitles.add("商品模板");
		}

		moreMenuListeners.add(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				tilteBar.popupWindow.dismiss();
				// Request 2 opens the class screen, which returns the ClassId that filters the
				// next query.
				Intent intent = new Intent();
				intent.putExtra("ClassId", classId);
				intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
				intent.setAction(WiseActions.ProductClassList_Action);
				startActivityForResult(intent, 2);
			}
		});
		moreMenuTitles.add("按分类筛选");

		moreMenuListeners.add(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				tilteBar.popupWindow.dismiss();

				// Flips showZero and swaps the last menu title. Example for a retail sale whose
				// titles are package, template, class, stock: showZero goes from "1" to "0", index
				// 3 is removed, and 已过滤无库存商品 is appended.
				if("0".equals(showZero)) {
					showZero = "1";
					if ( className.equals(PurchasedReturnAddActivity.class.getName()) || 2 == BusiUtil.getProductType()
							|| 51 == BusiUtil.getProductType()) {
						if (51 == BusiUtil.getProductType() && !className.equals(PurchasedReturnAddActivity.class.getName())) {
							moreMenuTitles.remove(2);
							moreMenuTitles.add("过滤无库存商品");
						} else {
							moreMenuTitles.remove(1);
							moreMenuTitles.add("过滤无库存商品");
						}
					} else {
						moreMenuTitles.remove(3);
						moreMenuTitles.add("过滤无库存商品");
					}

				} else {
					showZero = "0";
					if ( className.equals(PurchasedReturnAddActivity.class.getName()) || 2 == BusiUtil.getProductType()
							|| 51 == BusiUtil.getProductType()) {
						if (51 == BusiUtil.getProductType() && !className.equals(PurchasedReturnAddActivity.class.getName())) {
							moreMenuTitles.remove(2);
							moreMenuTitles.add("已过滤无库存商品");
						} else {
							moreMenuTitles.remove(1);
							moreMenuTitles.add("已过滤无库存商品");
						}
					} else {
						moreMenuTitles.remove(3);
						moreMenuTitles.add("已过滤无库存商品");
					}

				}
				// Stores the opposite of showZero, which is how initMoreMenu reads it back on the
				// next launch.
				preferencesEditor.putString(
						suffix + "MerchandiseSaleSelectListActivityShowZero",
						showZero.equals("0") ? "1" : "0");
				preferencesEditor.commit();

				// The menu is installed again so the popup shows the new title.
				tilteBar.setBtnRightThird(R.drawable.title_more_btn, moreMenuListeners,
						moreMenuTitles, "更多");

				reLoad();
			}
		});

		moreMenuTitles.add("过滤无库存商品");

		tilteBar.setBtnRightThird(R.drawable.title_more_btn, moreMenuListeners,
				moreMenuTitles, "更多");

		// Back clears the package picks and the serial IDs, then finishes. onDestroy then clears
		// selectedDataList, so no pick made here reaches the bill.
		tilteBar.btnLeft.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				MerchandisePackageSelectListActivity.selectedSavePackgeDataList = null;
				perSelectedSerialIds = null;
				finish();

			}
		});

		et_key = (EditText) findViewById(R.id.search_key);

		if ( 2 == BusiUtil.getProductType() ) {
			et_key.setHint("商品名称、编号、条形码、规格、备注");
		}

		// A barcode passed in fills the search box and becomes SearchKey, so the first query is
		// already filtered by it.
		String msBarCode = getIntent().getStringExtra("barCode");
		if (StringUtil.isStringNotEmpty(msBarCode)){
			et_key.setText(msBarCode);
			SearchKey = msBarCode;
		}

		searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		// The search row takes on the drawable state of its children, so it looks focused or
		// pressed along with the edit field.
		searchLayout.setAddStatesFromChildren(true);

		selectRank = (SelectRank)findViewById(R.id.select_rank);
		selectRank.setrank(new SelectRank.Rank() {

			@Override
			public void rankBy() {
				// Copies the four sort slots and reloads. query() then turns the first non-empty
				// slot into the sort sent to the server.
				rankState = selectRank.getstate();
				sortOrder = rankState[0];
				productCodeSort = rankState[2];
				createDateSort = rankState[1];
				productNameSort = rankState[3];
				needReload = true;
				reLoad();

			}
		});

		// Purchase returns and product type 2 always hide sort item 3, and item 2 as well when
		// offline. Other bills restore the per-user smart-sort setting and hide items 0 and 3 when
		// offline.
		if ( className.equals(PurchasedReturnAddActivity.class.getName()) || 2 == BusiUtil.getProductType()) {
			if ( !BusiUtil.isOnlinePattern() ) {
				selectRank.setViewGone(2);
			}
			selectRank.setViewGone(3);
		} else {
			selectRank.setIsIntelligentSort("SaleSelectRank",BusiUtil.getSharedPreferencesValue(this,"SaleSelectRank"+
					UserLoginInfo.getInstances().getUserId().toUpperCase(),0));
			if ( !BusiUtil.isOnlinePattern() ) {
				selectRank.setViewGone(0);
				selectRank.setViewGone(3);
			}
		}


		findViewById(R.id.ll_search_rank).setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				// Tapping the search area swaps the sort bar for the search box, focuses it and
				// opens the keyboard.
				VdsAgent.onClick(this, v);
				selectRank.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
				et_key.requestFocus();
				AndroidUtil.showSoftInputFromWindow(
						MerchandiseSaleSelectListActivity.this);
			}
		});

		findViewById(R.id.iv_rank).setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				// The sort icon swaps back, closes the keyboard and reloads. SearchKey is left as
				// it was.
				VdsAgent.onClick(this, v);
				selectRank.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);
				needReload = true;
				InputMethodManager imm = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
				reLoad();
			}
		});
		et_key.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the clear button's visibility and SearchKey change here. The list does not
				// reload until a search action, the clear button or the sort icon.
				if (StringUtil.isStringEmpty(et_key.getText().toString())) {
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					SearchKey = "";
				} else {
					findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});

		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action reported for the Enter key. isSearching blocks a second
				// submit until handle() gets the query answer and clears it. Returning false
				// leaves the event unconsumed.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_GO)
						&& !isSearching) {
					needReload = true;
					isSearching = true;
					SearchKey = et_key.getText().toString();
					reLoad();
				}
				return false;
			}
		});

		saveBtn = (Button) findViewById(R.id.btnSave);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				saveSelectedProducts();
			}
		});

		findViewById(R.id.btn_clear_search).setOnClickListener(
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Clears the keyword and reloads. It does not set needReload, so it
						// queries only if needReload was set earlier.
						et_key.setText("");
						SearchKey = "";
						reLoad();
					}
				});

		findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				needReload = true;
				// Request 0: the scanner returns SCAN_RESULT, which becomes the keyword.
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("Searchkey", true);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				startActivityForResult(intent, 0);
			}
		});

		// Must run after every menu entry has been added, because it removes the last title by its
		// index.
		initMoreMenu();

		// The gray-release layout has a second add-product link, tv_add_product.
		if ( BusiUtil.isGrayReleased() ) {
			findViewById(R.id.tv_add_product).setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					openAddProduct();
				}
			});

		}

	}

	/**
	 * Loads showZero from shared preferences under a key prefixed with the inherited suffix,
	 * defaulting to "0". It then replaces the last title with the matching stock-filter text and
	 * installs the menu. It repeats the index choice made in the toggle listener, so the two must
	 * change together whenever the menu entries change.
	 */
	private void initMoreMenu() {
		preferences = this.getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		showZero = preferences.getString(suffix + "MerchandiseSaleSelectListActivityShowZero", "0");
		if("0".equals(showZero)) {
			showZero = "1";
			if (className.equals(PurchasedReturnAddActivity.class.getName()) || 2 == BusiUtil.getProductType()
					|| 51 == BusiUtil.getProductType()) {
				if (51 == BusiUtil.getProductType() && !className.equals(PurchasedReturnAddActivity.class.getName())) {
					moreMenuTitles.remove(2);
					moreMenuTitles.add("过滤无库存商品");
				} else {
					moreMenuTitles.remove(1);
					moreMenuTitles.add("过滤无库存商品");
				}
			} else {
				moreMenuTitles.remove(3);
				moreMenuTitles.add("过滤无库存商品");
			}
		} else{
			showZero = "0";
			if ( className.equals(PurchasedReturnAddActivity.class.getName()) || 2 == BusiUtil.getProductType()
					|| 51 == BusiUtil.getProductType()) {
				if (51 == BusiUtil.getProductType() && !className.equals(PurchasedReturnAddActivity.class.getName())) {
					moreMenuTitles.remove(2);
					moreMenuTitles.add("已过滤无库存商品");
				} else {
					moreMenuTitles.remove(1);
					moreMenuTitles.add("已过滤无库存商品");
				}
			} else {
				moreMenuTitles.remove(3);
				moreMenuTitles.add("已过滤无库存商品");
			}

		}

		tilteBar.setBtnRightThird(R.drawable.title_more_btn, moreMenuListeners,
				moreMenuTitles, "更多");
	}

	/**
	 * Dispatches on request and result code. The package (1000) and template (1001) results are
	 * handled even without data. All other branches need data, except a serial pick cancelled with
	 * no data (request 1), which deselects the product if it had no serials yet.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ( requestCode == 1000 && resultCode == 1 ){
			//从商品套餐选择商品后返回
			if ( MerchandisePackageSelectListActivity.selectedSavePackgeDataList != null ){
				// Package entries are recognised by their PTId key. Removing all of them before
				// appending the package screen's list replaces earlier package picks instead of
				// doubling them. The j-- keeps the index on the element that moved into the
				// removed slot.
				if ( selectedDataList == null ){
					selectedDataList = new ArrayList<Map<String,Object>>();
				} else {
					//先移除所有的组合，等下次全部添加进去
					for(int j=0; j<selectedDataList.size(); j++){

						if ( selectedDataList.get(j).containsKey("PTId") ) {
							selectedDataList.remove(j);
							j--;
						}

					}

				}

				for(int j=0; j<MerchandisePackageSelectListActivity.selectedSavePackgeDataList.size(); j++){
					selectedDataList.add(MerchandisePackageSelectListActivity.selectedSavePackgeDataList.get(j));
				}

				int productCount = selectedDataList == null ? 0 : selectedDataList.size();

				saveBtn.setText("确认选择(" + productCount + "种)");

			}

		}else if ( requestCode == 1001 && resultCode == 1 ){
			//从商品模板选择商品后返回
			setResult(1002);
			// The template branch ends the screen with result 1002 rather than the 1 used by
			// saveSelectedProducts, and does not copy selectedDataList out.
			finish();

		}else if (data != null) {

			// Result 222 carries a Barcode and is checked before any request code, so it is
			// handled whichever screen sent it.
			if ( resultCode == 222){
				String barCode = data.getStringExtra("Barcode");
				et_key.setText(barCode);
				SearchKey = et_key.getText().toString();
				reLoad();
			} else if (requestCode == 0) {

				if (resultCode == Activity.RESULT_OK) {
					String productBarCode = data.getStringExtra("SCAN_RESULT");
					et_key.setText(productBarCode);
					SearchKey = et_key.getText().toString();
					reLoad();
				}

			}else if (requestCode == 1) {

				// Serial pick: the amount field becomes the number of serials, so three serials
				// give "3". The array is stored in the selected entry, and updatePerProductFor
				// with type 1 saves the count and recomputes the amount from the row's current
				// price.
				if ( data != null && data.hasExtra("SNList") ) {
					String snStr = data.getStringExtra("SNList");

					JSONArray SNList = null;

					try {
						SNList = new JSONArray(snStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (SNList != null && listData.size() != 0) {
						if ( editingView != null) {
							EditText amountEdit = (EditText) editingView
									.findViewById(R.id.amount);
							EditText priceEdit = (EditText) editingView
									.findViewById(R.id.price);

							amountEdit.setText(SNList.length() + "");
							setSnListToSelected(SNList);
							updatePerProductFor(listData.get(position)
									.get("ProductId")
									.toString(), priceEdit.getText().toString(), amountEdit
									.getText().toString(),"",1,false,"");

							// Clearing editingView stops a later result from writing into this
							// row.
							editingView = null;

						}
					}
				}

			}else if ( requestCode == 2 ) {
				classId = data.getStringExtra("ClassId");

				needReload = true;
				reLoad();

			}else if ( requestCode == 101 && resultCode == 3 ) {
				if ( priceEditingView != null ) {
					// The returned tag becomes selectedPriceId. updatePerProductFor with flag true
					// then stores it as PriceType, and stores RefPrice as the reference price.
					selectedPriceId = data.getStringExtra("SeletcedId");
					String selectedPrice = data.getStringExtra("Price");
					String refPrice = data.getStringExtra("RefPrice");
					EditText amountEdit = (EditText) priceEditingView.findViewById(R.id.amount);
					EditText priceEdit = (EditText) priceEditingView.findViewById(R.id.price);

					priceEdit.setText(selectedPrice);
					updatePerProductFor(listData.get(position)
							.get("ProductId")
							.toString(), priceEdit.getText().toString(), amountEdit
							.getText().toString(),"",0,false,refPrice);

					priceEditingView = null;
				}

			}else if ( 111 == requestCode ) {

				// Unit picker: the row takes the unit's name, ID, decimal flag, lowest price and
				// ratio. A main unit (IsMainUnit "1") keeps a ratio of "1".
				String UnitId=data.getStringExtra("UnitId");
				String UnitName=data.getStringExtra("UnitName");
				String IsDecimal=data.getStringExtra("IsDecimal");
				String LowSalePrice=data.getStringExtra("LowerPrice");
				String isMainUnit=data.getStringExtra("IsMainUnit");
				String UnitRatio="1";

				if(!"1".equals(isMainUnit)){
					UnitRatio = data.getStringExtra("UnitRatio");
				}
				// 页面中默认 显示 UnitName

				listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_OldSaleUnitName,
						UnitName);
				listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_ProductUnit,
						UnitId);
				listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_IsDecimal,
						IsDecimal);
				listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_LowSalePrice,
						LowSalePrice);
				listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio,
						UnitRatio);

				String sellPriceId = "1";
				String selectedProductPrice = "";
				String bottomListPrice = "";

				// A NearPrice extra wins, with tag "3". Otherwise retail uses SalePrice with tag
				// "1" and wholesale uses PFPrice with tag "2", each only with its price
				// permission. Without the permission the price stays "" and the tag stays "1". The
				// reference price follows the bill type whether or not the permission is held.
				if ( data.hasExtra("NearPrice") ) {
					selectedProductPrice = data.getStringExtra("NearPrice");
					sellPriceId = "3";
				} else {
					if (isSaleType) {// 零售单据
						if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
							selectedProductPrice = data.getStringExtra("SalePrice");
						}
					} else {
						if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
							selectedProductPrice = data.getStringExtra("PFPrice");
							sellPriceId = "2";
						}
					}
				}

				if (isSaleType) {// 零售单据
					bottomListPrice = data.getStringExtra("SalePrice");
				} else {
					bottomListPrice = data.getStringExtra("PFPrice");
				}

				selectedPriceId = sellPriceId;

				// Requires selectedDataList to be non-null. Only the first entry with this product
				// ID is changed. Its stored SaleCount is written back into the amount field, which
				// also takes the focus.
				for (int i = 0, len = selectedDataList.size(); i < len; i++) {
					Map<String, Object> selectedDataItem = selectedDataList
							.get(i);
					if (!selectedDataItem
							.get("ProductId")
							.toString()
							.equals(listData
									.get(position)
									.get(MerchandiseSaleSelectListAdapter.PARAM_ProductId)
									.toString()))
						continue;
					selectedDataList.get(i).put("ProductUnit", UnitId);
					selectedDataList.get(i).put("ProductUnitName", UnitName);
					selectedDataList.get(i).put("RefPrice", bottomListPrice);
					selectedDataList.get(i).put("IsDecimal", IsDecimal);

					EditText amountEdit = (EditText) priceEditingView
							.findViewById(R.id.amount);
					String prodAmount = selectedDataItem.get("SaleCount").toString();
					amountEdit.requestFocus();
					amountEdit.setText(prodAmount);
					break;
				}

				// 修改价格信息
				TextView priceView = (TextView) priceEditingView
						.findViewById(R.id.price);
				// The price is shown with MoneyDecimalDigits decimals, and the same text goes into
				// the entry. count is passed as null, so updatePerProductFor falls back to the
				// stored count.
				priceView.setText(StringUtil.parseMoneyEdit(selectedProductPrice,MoneyDecimalDigits));

				updatePerProductFor(listData.get(position)
						.get(MerchandiseSaleSelectListAdapter.PARAM_ProductId)
						.toString(),
						StringUtil.parseMoneyEdit(selectedProductPrice,MoneyDecimalDigits), null,UnitRatio,0,true,bottomListPrice);
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == 1 && listData.size() != 0 && data == null) {
			if (StringUtil.isStringNotEmpty(productId)){
				if (isAddNewProduct(productId)){
					View productLayout = editingView;

					ImageView selectIcon = (ImageView) productLayout.findViewById(R.id.check_icon);

					LinearLayout moreInfo = (LinearLayout) productLayout.findViewById(R.id.more_info);

					moreInfo.setVisibility(View.GONE);
					selectIcon.setImageResource(R.drawable.class_uncheck);

					removePerProductFor(productId); // 从选中的集合中移除

					int productCount = selectedDataList == null ? 0 : selectedDataList.size();

					saveBtn.setText("确认选择(" + productCount + "种)");

					productId = "";
				}

			}

		}
	}

	/**
	 * 查询商品
	 *
	 */
	@Override
	public void query() {

		// Runs only after needReload has been set. Otherwise nothing is fetched and super.query()
		// is not called.
		if (needReload) {
			try {
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String sortName = "";
				String sortStr = "";
				String contactName = "";
				if ( getIntent().hasExtra("ClientName") ){
					contactName = getIntent().getStringExtra("ClientName");
				}
				String isIntelligent = "0";

				// Purchase returns and product type 2 never send the smart-sort flag, and their
				// slots map as follows: sortOrder to CreateDate, createDateSort to ProductCode,
				// productCodeSort to ProductName, and productNameSort to SalePrice or PFPrice.
				if ( className.equals(PurchasedReturnAddActivity.class.getName()) || 2 == BusiUtil.getProductType()) {//进货单智能排序不做处理，按入库时间倒序
					if(StringUtil.isStringNotEmpty(sortOrder)){
						sortName = "CreateDate";
						sortStr = sortOrder;
					}else if(StringUtil.isStringNotEmpty(createDateSort)){
						sortName = "ProductCode";
						sortStr = createDateSort;
					}else if(StringUtil.isStringNotEmpty(productCodeSort)){
						sortName = "ProductName";
						sortStr = productCodeSort;
					} else if (StringUtil.isStringNotEmpty(productNameSort)) {
						sortName = isSaleType ? "SalePrice" : "PFPrice";
						sortStr = productNameSort;
					}
				} else{
					// For other bills, a non-empty sortOrder sends isIntelligent "1" with no sort
					// name. Otherwise the first non-empty slot names the field; for example,
					// createDateSort "asc" gives CreateDate asc.
					if(StringUtil.isStringNotEmpty(sortOrder)){
						isIntelligent = "1";
					}else if(StringUtil.isStringNotEmpty(createDateSort)){
						sortName = "CreateDate";
						sortStr = createDateSort;
					}else if(StringUtil.isStringNotEmpty(productCodeSort)){
						sortName = "ProductCode";
						sortStr = productCodeSort;
					}else if(StringUtil.isStringNotEmpty(productNameSort)){
						sortName = "ProductName";
						sortStr = productNameSort;
					}
				}

				// The page index comes from the inherited curPageIndex and the page size is
				// PageMinSize. classId, showZero and warehouseId filter the page. The contact name
				// comes from the ClientName extra.
				saleAndStorageBusiness.queryProduct(
						SearchKey.trim(),
						classId,
						product_state,
						contactId,
						sobId,
						curPageIndex,
						APPConstants.PageMinSize,
						warehouseId,
						showZero,
						sortName,
						sortStr,
						contactName,
						isIntelligent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// super.query() runs even if building the request threw a JSONException.
			super.query();
		}
	}

	@Override
	public int getLayout() {
		return BusiUtil.isGrayReleased() ? R.layout.gray_merchandise_list :
				R.layout.merchandise_list;
	}

	/**
	 * Expects Data.BillNo in the answer. If the key is missing, the JSONException is passed up to
	 * handle(), which catches it.
	 */
	public void setBillNoByType(BusinessData data) throws JSONException {
		JSONObject billNoData = data.getData().getJSONObject("Data");
		billCodeSave = billNoData.getString("BillNo"); // 记录唯一编号。、
	}

	/**
	 * Stores the answer's integer Data field in the inherited state field.
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		state = data.getData().getInt(BusinessData.PARAM_DATA);
	}

	/**
	 * 数据处理
	 */
	@Override
	public void handle(Object data, MessageType msg_type) {
		// Dispatches successful answers by action name. On failure, a query timeout offers a retry
		// and any other failure shows the server message. Any JSONException stops processing of
		// that answer.
		BusinessData busineeData;
		try {

			if (data instanceof BusinessData) {
				busineeData = (BusinessData) data;

				if (busineeData.getData().getBoolean(BusinessData.RP_IsSuccess)) {

					if ("SaleAndStorageBusiness.ACT_QueryProduct"
							.equals(busineeData.getActionName())) {

						// addData takes in the page. Red amount marks left by a refused save are
						// then cleared, and searching is unlocked.
						addData(busineeData, "");

						clearAmountHighlight();

						isSearching = false;

						// Moves focus to the request_focus view, away from the search box and the
						// amount fields.
						findViewById(R.id.request_focus).requestFocus();

						// In multi-warehouse sales, each row is stamped with the title bar's
						// warehouse. submitDataPerProduct copies these values into the new entry.
						if (!className.equals(PurchasedReturnAddActivity.class.getName()) &&
								UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {

							for (Map<String, Object> m : listData) {

								m.put("WarehouseId", tilteBar.getWarehouseId());
								m.put("WarehouseName", tilteBar.getWarehouseName());

							}
						}

					}  else if (CommonBusiness.ACT_QueryBillNoByType.equals(busineeData
							.getActionName())) {
						this.setBillNoByType(busineeData);

					}else if ("ACT_RemoveMerchandise".equals(busineeData
							.getActionName())) {

						this.sendMessageToActivity(busineeData.getData()
								.getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);

						reLoad();

					} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(busineeData.getActionName())) {
						this.getSOBState(busineeData);
					}else if ("ACT_Bill_QueryProductCount".equals(busineeData.getActionName())){
						// This answer is requested only offline. Above maxProductCount the list is
						// not loaded: the search box is shown and the keyboard opens 600 ms later.
						// At or below the limit, the list loads.
						int productCount = busineeData.getData().getInt("Data");

						if (productCount > APPConstants.maxProductCount ) {
							findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
							et_key.requestFocus();
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									InputMethodManager inputManager =
											(InputMethodManager)et_key.getContext().
													getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.showSoftInput(et_key, 0);
								}
							}, 600);
							searchLayout.setVisibility(View.VISIBLE);
							selectRank.setVisibility(View.GONE);
						}else {
							needReload = true;
							reLoad();
						}

						// In offline mode the warehouse picker is set up here, after the count
						// arrives.
						if (getIntent().getBooleanExtra("IsMultiWarehouse",false)) {
							setupWarehouseSelect();
						}

					}else if ("ACT_queryProductNearPriceAndUnitByClient".equals(busineeData
							.getActionName())) {

						// Last-price and unit answer for a product just picked. Data holds
						// Position, ProductId, UnitList and, optionally, Unit and Price.
						JSONObject unitPriceData = busineeData.getData().getJSONObject("Data");
						int prodPosition = unitPriceData.getInt("Position");
						String productId = unitPriceData.getString("ProductId");

						String selectedProductPrice = "";
						View productLayout = adapter.getView(prodPosition, null,
								null);

						String selectUnitId = "";
						JSONArray productUnitArray = unitPriceData
								.getJSONArray("UnitList");

						// The answer is applied to the last entry of selectedDataList, which
						// relies on the product having been appended last.
						int edItedPosition = selectedDataList.size() - 1;

						String nearyPrice = "";

						// Client ranks 1 to 3, with rank pricing on and permitted, switch the tag
						// to "99". A last price found below overrides that with "3".
						if ( (clientRank.equals("1") ||	clientRank.equals("2") || clientRank.equals("3")) &&
								UserLoginInfo.getInstances().isOpenClientRankPrice() ) {
							if (BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
								selectedPriceId = "99";
							}
						}

						if (unitPriceData.has("Unit")) {
							selectUnitId = unitPriceData.getString("Unit");
							if (unitPriceData.has("Price")) {
								if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) ||
										BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) ||
										BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
									nearyPrice = unitPriceData.getString("Price");
									selectedPriceId = "3";
								}
							}

							// The price is written only when the adapter returns a row view. A
							// last price, which needs any one of the three price permissions, is
							// stored with flag true together with the chosen unit's list price
							// from getUnitPrice. Otherwise the bill-type price is stored when
							// permitted, or an empty price when not.
							if (productLayout != null) {
								if (StringUtil.isStringNotEmpty(nearyPrice)) {
									isCheckForPriceChange = 1;
									TextView priceText = (TextView) productLayout.findViewById(R.id.price);

									priceText.setText(StringUtil.parseMoneyEdit(nearyPrice,MoneyDecimalDigits));

									updatePerProductFor(productId,
											StringUtil.parseMoneyEdit(nearyPrice,MoneyDecimalDigits), null,"",0,true,getUnitPrice(productUnitArray,selectUnitId));
								} else {
									if (isSaleType) {// 零售单据
										if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
											selectedProductPrice = unitPriceData
													.getString("SalePrice");
										}
									} else {
										if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
											selectedProductPrice = unitPriceData
													.getString("PFPrice");
										}
									}

									updatePerProductFor(productId,
											StringUtil.parseMoneyEdit(selectedProductPrice,MoneyDecimalDigits), null,"",0,true,getUnitPrice(productUnitArray,selectUnitId));
								}
							}

						} else {
							// Without a Unit, only the unit list is stored, and only when the last
							// entry is this product, comparing IDs case-insensitively.
							String currentProductId = selectedDataList.get(edItedPosition).get("ProductId").toString();

							if (currentProductId.toLowerCase().equals(productId.toLowerCase())) {
								selectedDataList.get(edItedPosition).put("UnitList", productUnitArray.toString());
							}
						}
						// 处理多单位
						if (productUnitArray.length() > 1) {
							if (StringUtil.isStringNotEmpty(selectUnitId)) {
								String currentProductId = selectedDataList.get(edItedPosition).get("ProductId").toString();

								if (currentProductId.toLowerCase().equals(productId.toLowerCase())) {
									selectedDataList.get(edItedPosition).put("UnitList", productUnitArray.toString());
								}
								for (int i = 0, len = productUnitArray.length(); i < len; i++) {
									JSONObject unitItem = productUnitArray.getJSONObject(i);
									if (selectUnitId.toLowerCase().equals(
											unitItem.getString("UnitId").toLowerCase())) {

										listData.get(prodPosition).put(MerchandiseSaleSelectListAdapter.PARAM_ProductUnit, selectUnitId);
										listData.get(prodPosition).put(MerchandiseSaleSelectListAdapter.PARAM_OldSaleUnitName, productUnitArray.getJSONObject(i).getString("UnitName"));
										listData.get(prodPosition).put(MerchandiseSaleSelectListAdapter.PARAM_LowSalePrice, productUnitArray.getJSONObject(i).getString("LowerPrice"));
										listData.get(prodPosition).put(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio, productUnitArray.getJSONObject(i).getString("UnitRatio"));
										Map<String, Object> selectedDataItem = selectedDataList.get(edItedPosition);
										String currentPid = selectedDataItem.get("ProductId").toString();
										if (currentPid.toLowerCase().equals(productId.toLowerCase())) {
											selectedDataItem.put("ProductUnit", selectUnitId);
											if (StringUtil.isStringNotEmpty(nearyPrice)){
												selectedDataItem.put("hasNearPrice", true);
											}
											String unitRatioPrice = "";

											// The price is PFPrice1, PFPrice2 or PFPrice3 for
											// ranks "1" to "3", and PFPrice for any other rank,
											// but only with rank pricing on and permitted. A last
											// price replaces it. With neither, the price is "".
											if (UserLoginInfo.getInstances().isOpenClientRankPrice()
													&& BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
												if ( clientRank.equals("1") ) {
													unitRatioPrice = productUnitArray.getJSONObject(i).getString("PFPrice1");
												}else if ( clientRank.equals("2") ) {
													unitRatioPrice = productUnitArray.getJSONObject(i).getString("PFPrice2");
												}else if ( clientRank.equals("3") ) {
													unitRatioPrice = productUnitArray.getJSONObject(i).getString("PFPrice3");
												}else {
													unitRatioPrice = productUnitArray.getJSONObject(i).getString("PFPrice");
												}
											}

											if (StringUtil.isStringNotEmpty(nearyPrice)){
												unitRatioPrice = nearyPrice;
											}

											selectedDataItem.put("ProductUnitName",productUnitArray.getJSONObject(i).getString("UnitName"));
											selectedDataItem.put("UnitRatio",productUnitArray.getJSONObject(i).getString("UnitRatio"));
											selectedDataItem.put("RefPrice",isSaleType ? productUnitArray.getJSONObject(i).getString("SalePrice") : productUnitArray.getJSONObject(i).getString("PFPrice"));

											if (PurchasedReturnAddActivity.class.getName().equals(className)){
												selectedDataItem.put("ReturnPrice", unitRatioPrice);
											}else {
												selectedDataItem.put("SalePrice", unitRatioPrice);
											}

											// A count strictly between 0 and 1 is divided by the
											// unit ratio. Example: SaleCount 0.5, UnitRatio 0.5
											// and SalePrice 8 give SaleCount 1 and SaleAmt 8. With
											// sale tax on at a rate of 13, AfterTaxAmt becomes
											// 9.04.
											double saleCount = BusiUtil.getValueFromMap(selectedDataItem, "SaleCount", 0d);
											if (saleCount < 1 && saleCount > 0){
												double unitRatio = StringUtil.strToDouble(productUnitArray.getJSONObject(i).getString("UnitRatio"));
												double salePrice = BusiUtil.getValueFromMap(selectedDataItem, "SalePrice", 0d);
												double saleAmt = StringUtil.mul(StringUtil.div(saleCount, unitRatio), salePrice);

												selectedDataItem.put("SaleCount",StringUtil.formatCount(saleCount / unitRatio, UserLoginInfo.getInstances().getCountDecimalDigits()));
												selectedDataItem.put("SaleAmt",StringUtil.parseMoneyEdit(Double.toString(saleAmt),MoneyDecimalDigits));
												if (UserLoginInfo.getInstances().getIsOpenSaleTaxRate()){
													selectedDataItem.put("AfterTaxAmt",StringUtil.parseMoneyEdit(Double.toString(StringUtil.strToDouble(defaultSaleTaxRate)* saleAmt / 100 + saleAmt),MoneyDecimalDigits));
												}

											}
										}
										break;
									}
								}
							}

							// Set for every product with more than one unit, whether or not a Unit
							// came back.
							productHasMoreUnit.put(productId, true);
						}
						adapter.notifyDataSetChanged();
					}

				} else {

					// A query that timed out asks to retry. Confirming shows the list again and
					// calls onRefresh; cancelling does nothing.
					if ("SaleAndStorageBusiness.ACT_QueryProduct"
							.equals(busineeData.getActionName()) &&
							BusinessData.TimeOutCode.equals(busineeData.getData().getString(BusinessData.RequstState))) {

						confirm(getResources().getString(R.string.time_out_tip),
								"确定", "取消", new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										mPullDownView.setVisibility(View.VISIBLE);
										llNoDataRoot.setVisibility(View.GONE);
										if (BusiUtil.isGrayReleased()) {
											findViewById(R.id.ll_no_product).setVisibility(View.GONE);
										}
										onRefresh();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);

									}
								});
					} else {
						this.sendMessageToActivity(busineeData.getData()
										.getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the SalePrice on retail bills, or the PFPrice on wholesale, of the unit whose UnitId
	 * matches selectUnitId ignoring case. Returns "" when no unit matches. Items that cannot be
	 * read are skipped.
	 */
	private String getUnitPrice(JSONArray productUnitArray, String selectUnitId) {
		for (int i = 0;i < productUnitArray.length();i++){
			try {
				JSONObject unitItem = productUnitArray.getJSONObject(i);
				if (BusiUtil.getValue(unitItem, "UnitId").toLowerCase().equals(selectUnitId.toLowerCase())) {
					String selectedProductPrice = "";
					if (isSaleType) {// 零售单据
						selectedProductPrice = BusiUtil.getValue(unitItem, "SalePrice");
					} else {
						selectedProductPrice = BusiUtil.getValue(unitItem, "PFPrice");
					}
					return selectedProductPrice;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * 清除所有红色金额标识
	 */
	private void clearAmountHighlight() {
        // Resets the AmountIsRed marks that saveSelectedProducts sets on rows whose count has a
        // fraction.
        for (Map<String, Object> map : listData) {
            map.put("AmountIsRed", false);
        }
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// ContactName and ClientRank are read here, so clientRank keeps its default "" until the
		// adapter is created.
		String clientName = getIntent().getStringExtra("ContactName");
		clientRank = getIntent().getStringExtra("ClientRank");
		return new MerchandiseSaleSelectListAdapter(this, listData,
				isOpenSn,warehouseId,clientName,clientRank,saleDetailDiscount,isOpenSaleDetailDiscount);
	}

	@Override
	public void initListItemKey() {

		// Registers the field names for the inherited listItemKey, including the three rank prices
		// PFPrice1 to PFPrice3 used by client-rank pricing.
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_LowerStock);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_HighStock);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_SN_BusiDetailId);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductId);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductCode);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductName);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductUnit);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductUnitName);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductCostPrice);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductSalePrice);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_StoreWarnning);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductForm);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ClassName);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_StrPropertyValue);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_AvgCostPriceStr);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_InitStockAmt);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_InitStockCount);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_IsDecimal);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_LowSalePrice);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_LowStockCount);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_HighStockCount);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_PropertyList);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductImg);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_PFPrice);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_BarCode);
		listItemKey.add(MerchandiseSaleSelectListAdapter.PARAM_ProductRemark);
		listItemKey.add("PFPrice1");
		listItemKey.add("PFPrice2");
		listItemKey.add("PFPrice3");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key clears the serial IDs, as the title-bar back button does. Package
		// picks are cleared later, in onDestroy.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			perSelectedSerialIds = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setNoData(boolean listIsEmpty) {

		// Switches between the list and the empty view. The large-catalogue tip is hidden in both
		// cases.
		if (listIsEmpty) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
			if (BusiUtil.isGrayReleased()) {
				findViewById(R.id.ll_no_product).setVisibility(View.VISIBLE);
			}
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
			if (BusiUtil.isGrayReleased()) {
				findViewById(R.id.ll_no_product).setVisibility(View.GONE);
			}
		}
		if (findViewById(R.id.large_tip) != null) {
			findViewById(R.id.large_tip).setVisibility(View.GONE);
		}

	}

	/**
	 * Product type 51 opens the order commodity screen and other types open the add action.
	 * Neither screen returns a result, so a new product appears only after the list reloads.
	 */
	private void openAddProduct() {
		Intent intent = new Intent();
		if (BusiUtil.getProductType() == 51) {
			OrderCommodityInfoActivity.startActivityForAdd(this);
		} else {
			intent.setAction(WiseActions.AddMerchandise_Action);
			startActivity(intent);
		}
	}

	/**
	 * Shows the below-lowest-price toast through the inherited static baseAct and clears
	 * isCheckForPriceChange.
	 */
	public static void showAlert() {
		AndroidUtil.showToastMessage(
				MerchandiseSaleSelectListActivity.baseAct,
				"当前售价低于最低销售价", Toast.LENGTH_SHORT);

		isCheckForPriceChange = 0;
	}

	/**
	 * Checks one edited field of a row and returns "true" or a message. dataFormType 0 validates
	 * the price as Validator type 4, then applies the lowest-price rule when checkSalePrice is 1.
	 * Type 1 validates the count as type 16, then checks stock. Any exception ends in "true".
	 */
	public static String submitDataCheck(String productUnitName, int position,
										 String price, String count, int dataFormType,
										 View productLayout, int snManage, Map<String, Object>  prodData, int snCount,double unitRatio) {
		try {
			String result;
			JSONArray moneyArrays = new JSONArray();
			if (dataFormType == 0) {
				JSONObject productPrice = new JSONObject();
				productPrice.put(Validator.Param_Tip, "单价")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, price)
						.put(Validator.Param_Type, 4);
				moneyArrays.put(productPrice);
			}

			if (dataFormType == 1) {
				JSONObject productSaleCount = new JSONObject();

				productSaleCount
						.put(Validator.Param_Tip, "数量")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, count)
						.put(Validator.Param_Type, 16);
				moneyArrays.put(productSaleCount);
				String isDecimal = prodData.get(MerchandiseSaleSelectListAdapter.PARAM_IsDecimal).toString();

			}

			JSONObject validatorResult = Validator.validatorData(moneyArrays);

			if (!validatorResult.getBoolean(Validator.Param_CanExecute)) {
				return validatorResult.getString(Validator.Param_ErrorMsg);
			}

			if (dataFormType == 1) {
				// 判断数量是否比当前库存大，如果大，做相应的提示
				String curStoreCount = StringUtil.objectToDoubleString(prodData.get(
						MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount)); // 库存

				// Stock is compared in base units: count times unitRatio. Example: count 2 with
				// ratio 12 gives 24. Against a stock of 20, a sale is refused unless oweState is
				// 1, which only warns; a purchase return always passes.
				Double baseCount = StringUtil.mul(StringUtil.strToDouble(count),
						unitRatio);

				if ( curStoreCount != null && baseCount > StringUtil.strToDouble(curStoreCount) ) {
					// 超过这个界限上初提示 无法继续销售
					if ( PurchasedReturnAddActivity.class.getName().equals(className) ) {

						return "true";

					}else if ( 1 != oweState) {

						return "库存不足，无法继续销售";

					} else  {
						AndroidUtil.showToastMessage(baseAct,
								"库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);

						return "true";
					}
				} else {
					return "true";
				}

			}

			// The lowest-price rule applies only to price edits, and only when checkSalePrice is
			// 1.
			if (dataFormType == 0 && checkSalePrice == 1) {
				// 判断当前售价是否小于最低销售价
				result = validateSalePrice(position, price, prodData);
				if (!result.equals("true"))
					return result;
			}

			if ( isOpenSn && dataFormType == 1 && snManage != 0
					&&  IsOpenIO == 0 ) {

				result = checkSnAndProdCount(count,snCount);

				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "true";
	}

	private static String validateSalePrice(int position, String price,
											Map<String, Object>  prodData) {

		// A negative price is refused on every bill. The lowest-price rule applies only to sales.
		// Example: with a lowest price of 10, 9.5 is refused and 10 passes.
		double inputPrice = StringUtil.strToDouble(price); // 当前输入价格
		double lowSalePrice = StringUtil.strToDouble(prodData.get(MerchandiseSaleSelectListAdapter.PARAM_LowSalePrice).toString());// 最低价格

		if (inputPrice < 0 )
			return "单价不能小于0！";

		if (!className.equals(PurchasedReturnAddActivity.class.getName())) {
			/**
			 * 只有在出现最低售价的情况下才做判断，如果手动配置的最低售价，但是代码中最低售价那项返回的为“0”，那么就不去判断
			 * 这样可以使最低售价这项变成虚设
			 * */
			if (lowSalePrice > 0 && inputPrice < lowSalePrice) {
				return "当前售价低于最低销售价";
			}

		}
		return "true";
	}

	/**
	 * Builds a new entry from a row's data and appends it, without looking for an existing entry
	 * for the same product. Only purchase-return and SaleAddActivity callers get an entry; any
	 * other class name adds nothing.
	 */
	public static void submitDataPerProduct(int position, String count, String price,
											String unitRatio, Map<String, Object> prodData) {
		String contactId = UserLoginInfo.getInstances().getContactId();
		String sobId = UserLoginInfo.getInstances().getSobId();
		String produCode = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_ProductCode);
		String snManage = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE);
		String unitId = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_ProductUnit);
		String productName = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_ProductName);
		String prodId = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_ProductId);
		String unitIdName = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_ProductUnitName);
		String curStoreCount = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount);
		String lowSalePrice = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_LowSalePrice);
		String isDecimal = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_IsDecimal);
		String propertyValue = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_ProductForm);
		String prodWarehouseId = BusiUtil.getValueFromMap(prodData, "WarehouseId");
		String warehouseName = BusiUtil.getValueFromMap(prodData, "WarehouseName");
		String propertyList = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_PropertyList);
		String taxAmt = "";
		String afterTaxAmt = "";
		String refPrice = "";
		String discountRate = BusiUtil.getValueFromMap(prodData, "DiscountRate");

		double lowPrice = StringUtil.strToDouble(lowSalePrice);
		// Example: price 5 and count 4 give buyAmt "20.0". With tax on at a rate of 13, and two
		// money digits, TaxAmt is 2.60 and AfterTaxAmt is 22.60.
		double buyAmount = StringUtil.strToDouble(price) * StringUtil.strToDouble(count);

		buyAmt = String.valueOf(buyAmount);

		String taxRate;
		if (PurchasedReturnAddActivity.class.getName().equals(className)) {
			taxRate = defaultPurchaseTaxRate;
			if (isOpenPurchaseTaxRate == 1) {
				taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
				afterTaxAmt = StringUtil.parseMoneyEdit(buyAmount + StringUtil.strToDouble(taxRate)*buyAmount/100+"",MoneyDecimalDigits);
			} else {
				// A purchase return without tax leaves AfterTaxAmt as "". updatePerProductFor
				// later stores the amount there instead.
				afterTaxAmt = "";
			}
		} else {
			taxRate = defaultSaleTaxRate;
			if (isOpenSaleTaxRate == 1) {
				taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
				afterTaxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(taxRate)*buyAmount/100 + buyAmount+"",MoneyDecimalDigits);
			}
			// The reference price is the list price for the bill type: SalePrice for retail,
			// PFPrice for wholesale.
			if (isSaleType) {// 零售单据
				refPrice = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_ProductSalePrice);
			} else {
				refPrice = BusiUtil.getValueFromMap(prodData, MerchandiseSaleSelectListAdapter.PARAM_PFPrice);
			}
		}

		if (selectedDataList == null) {
			selectedDataList = new ArrayList<>();
		}

		if (PurchasedReturnAddActivity.class.getName().equals(className)) {
			Map<String, Object> buyProductData = setPurchasedReturnMap(snManage, taxRate, taxAmt, afterTaxAmt,
					produCode, unitId, productName, propertyValue, prodId, buyAmt, price, count, contactId,
					sobId, unitIdName, isDecimal, curStoreCount, unitRatio, propertyValue, propertyList);
			selectedDataList.add(buyProductData);
		} else if (SaleAddActivity.class.getName().equals(className)) {
			Map<String, Object> selectProductData = fullfillSaleMap(refPrice, snManage, taxRate, taxAmt, afterTaxAmt,
					produCode, unitId, productName, propertyValue, prodId, buyAmt, price, count, contactId, sobId,
					unitIdName, isDecimal, curStoreCount, lowSalePrice, unitRatio, prodWarehouseId, warehouseName,
					propertyList, discountRate);
			selectedDataList.add(selectProductData);

			// These are warnings only and nothing is refused. If stock in base units is exceeded,
			// a toast appears only when oweState is 1. Otherwise, with checkSalePrice on, a
			// reference price below lowSalePrice shows a toast.
			Double baseCount = StringUtil.mul(StringUtil.strToDouble(count), StringUtil.strToDouble(unitRatio));
			if (curStoreCount != null && baseCount > StringUtil.strToDouble(curStoreCount)) {
				if (1 == oweState) {
					AndroidUtil.showToastMessage(baseAct,
							"库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
				}
			} else if (checkSalePrice == 1 && StringUtil.strToDouble(refPrice) < lowPrice) {
				AndroidUtil.showToastMessage(baseAct,
						"当前售价低于最低销售价", Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Updates the first entry for productId, and in multi-warehouse sales also for warehouseId.
	 * Type 0 stores the price, type 1 stores the count, and other types store neither. Amount and
	 * tax are then recomputed from the passed price, so callers must pass the current price even
	 * when only the count changed.
	 */
	public static void updatePerProductFor(String productId, String price,
											String count,String unitRatio, int type, boolean flag,String modelPrice) {

		if ( selectedDataList != null )
			for(int j=0; j<selectedDataList.size(); j++){
				String selectedId = selectedDataList.get(j).get("ProductId").toString();
				if ( !selectedId.equals(productId) ) {
					continue;
				}
				if (!className.equals(PurchasedReturnAddActivity.class.getName())){
					if ( UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ) {
						if ( !warehouseId.equals(selectedDataList.get(j).get("WarehouseId")) ){
							continue;
						}
					}
				}
				if ( type == 0 ) {
					if ( PurchasedReturnAddActivity.class.getName().equals(className) ) {
						selectedDataList.get(j).put("ReturnPrice", price);

					} else {
						selectedDataList.get(j).put("SalePrice", price);
					}

				} else if ( type == 1 ) {
					if ( PurchasedReturnAddActivity.class.getName().equals(className) ) {
						selectedDataList.get(j).put("ReturnCount", count);
					} else {
						selectedDataList.get(j).put("SaleCount", count);
					}

				}
				// An empty count falls back to the stored SaleCount, or ReturnCount if there is
				// none, so a price change keeps the quantity.
				if ( StringUtil.isStringEmpty(count) ) {
					if ( selectedDataList.get(j).containsKey("SaleCount") )
						count = selectedDataList.get(j).get("SaleCount").toString();
					else
						count = selectedDataList.get(j).get("ReturnCount").toString();
				}

				double countValue = StringUtil.strToDouble(count);
				double salePrice = StringUtil.strToDouble(price);

				// Example: price "8" and count "3" give an amount of 24. With tax at a rate of 13,
				// TaxAmt is 3.12 and AfterTaxAmt is 27.12. With tax off, TaxRate and TaxAmt are ""
				// and AfterTaxAmt equals the amount.
				double buyAmount = salePrice * countValue;

				buyAmt = StringUtil.parseMoneyEdit(buyAmount+"",MoneyDecimalDigits);

				if ( PurchasedReturnAddActivity.class.getName().equals(className) ) {

					selectedDataList.get(j).put("ReturnAmt", buyAmt);

				} else {

					selectedDataList.get(j).put("SaleAmt", buyAmt);

				}

				String taxRate="";
				String taxAmt="";
				String afterTaxAmt = "";

				if (PurchasedReturnAddActivity.class.getName().equals(className)){
					if(isOpenPurchaseTaxRate==1){
						taxRate = defaultPurchaseTaxRate;
						taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
						afterTaxAmt = StringUtil.parseMoneyEdit(buyAmount + StringUtil.strToDouble(taxRate)*buyAmount/100+"",MoneyDecimalDigits);
					}else{
						afterTaxAmt = buyAmt;
					}

				}else{
					if(isOpenSaleTaxRate==1){
						taxRate = defaultSaleTaxRate;
						taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
						afterTaxAmt = StringUtil.parseMoneyEdit(buyAmount + StringUtil.strToDouble(taxRate)*buyAmount/100+"",MoneyDecimalDigits);
					}else{
						afterTaxAmt = buyAmt;
					}

				}

				selectedDataList.get(j).put("TaxRate",taxRate);
				selectedDataList.get(j).put("TaxAmt",taxAmt);
				// An empty unitRatio leaves the stored ratio as it is.
				if (StringUtil.isStringNotEmpty(unitRatio)){
					selectedDataList.get(j).put("UnitRatio",unitRatio);
				}
				selectedDataList.get(j).put("AfterTaxAmt",afterTaxAmt);

				//是否更改了价格类型
				if ( flag ){
					selectedDataList.get(j).put("PriceType", selectedPriceId);
					selectedDataList.get(j).put("RefPrice", modelPrice);
				}

				break;
			}

	}

	/**
	 * Removes the first entry with the ID. In multi-warehouse sales, entries for another warehouse
	 * are skipped, while entries without a WarehouseId match any warehouse. The loop stops right
	 * after the removal, so the shifted indexes never matter.
	 */
	public static void removePerProductFor(String productIdToRemove) {

		if ( selectedDataList != null )
			for(int j=0; j<selectedDataList.size(); j++){
				Map<String, Object> map = selectedDataList.get(j);

				String selectedId = map.get("ProductId").toString();

				if ( selectedId.equals(productIdToRemove) ) {

					if (!className.equals(PurchasedReturnAddActivity.class.getName())){
						if ( UserLoginInfo.getInstances().getIsOpenMultiWarehouse() &&
								selectedDataList.get(j).containsKey("WarehouseId")) {
							if ( !selectedDataList.get(j).get("WarehouseId").toString().equals(warehouseId) ){
								continue;
							}
						}
					}

					selectedDataList.remove(map);

					break;
				}
			}

	}

	/**
	 * @param productId
	 * @return 在选择序列号时判断该商品之前有没有选择过
	 */
	public static boolean isAddNewProduct(String productId) {

		// Only the first entry with the ID is examined, with no warehouse check. It returns false
		// only when that entry already has an SNList. A product that is not picked at all gives
		// true.
		if (selectedDataList != null) {
			for (int i = 0; i < selectedDataList.size(); i++) {
				Map<String, Object> selectedData = selectedDataList.get(i);

				String selectedProdId = selectedData.get("ProductId")
						.toString();

				if (selectedProdId.equals(productId)) {
					// 已经选过商品 并且有添加过序列号 则不允许再添加
					if (selectedData.containsKey("SNList")) {
						return false;
					}
					break;
				}

			}
		}

		return true;
	}

	/**
	 * refPrice is stored as RefPrice. PriceType is set from isSaleType, not from selectedPriceId.
	 */
	public static Map<String, Object> fullfillSaleMap(String refPrice,
													  String snManage, String taxRate, String taxAmt, String afterTaxAmt,
													  String produCode, String unitId, String productName,
													  String propertyValue, String productId,
													  String buyAmt, String buyPrice, String buyCount,
													  String contactId, String sobid, String unitIdName,
													  String isDecimal, String curStoreCount,String LowSalePrice,
													  String unitRatio,String warehouseId,String warehouseName,
													  String productList,String discountRate) {
		// These keys are the ones read elsewhere: SaleCount, SalePrice and SaleAmt by
		// updatePerProductFor, SNManage by checkAllSnAndProdCount, IsDecimal by the save, and
		// WarehouseId by the lookups. The property list arrives as productList and is stored under
		// ProductList.
		Map<String, Object> selectProductData = new HashMap<>();
		selectProductData.put("SNManage", snManage);
		selectProductData.put("RefPrice", refPrice);
		selectProductData.put("TaxRate",taxRate);
		selectProductData.put("TaxAmt",taxAmt);
		selectProductData.put("AfterTaxAmt",afterTaxAmt);
		selectProductData.put("ProductCode", produCode);
		selectProductData.put("ProductUnitName", unitIdName);
		selectProductData.put("ProductUnit", unitId);
		selectProductData.put("ProductName", productName);
		selectProductData.put("ProductForm", propertyValue);
		selectProductData.put("ProductId", productId);
		selectProductData.put("SaleAmt", buyAmt);
		selectProductData.put("SalePrice", buyPrice);
		selectProductData.put("SaleCount", buyCount);
		selectProductData.put("IsDecimal", isDecimal);
		selectProductData.put("ContactId", contactId);
		selectProductData.put("SOBId", sobid);
		selectProductData.put("UnitRatio", unitRatio);

		selectProductData.put("CurStoreCount", curStoreCount);
		selectProductData.put("LowSalePrice",LowSalePrice); // 记录最低售价
		selectProductData.put("WarehouseId",warehouseId);
		selectProductData.put("WarehouseName",warehouseName);
		selectProductData.put("ProductList",productList);
		selectProductData.put("DiscountRate",discountRate);
		if ( isSaleType ) {
			selectProductData.put("PriceType","1"); // 标签为零售
		} else {
			selectProductData.put("PriceType","2"); // 标签为批发
		}

		return selectProductData;
	}

	public static Map<String, Object> setPurchasedReturnMap(String snManage,
															String taxRate, String taxAmt, String afterTaxAmt,
															String produCode, String unitId, String productName,
															String propertyValue, String productId,
															String buyAmt, String buyPrice, String buyCount,
															String contactId, String sobid, String unitIdName,
															String isDecimal, String curStoreCount,String UnitRatio,
															String mainUnit,String PropertyList) {
		// Return entries use the Return* keys, record the logged-in user as CreateUserId, and
		// always carry PriceType "1". They have no WarehouseId or RefPrice.
		Map<String, Object> buyProductData = new HashMap<>();
		buyProductData.put("SNManage", snManage);
		buyProductData.put("TaxRate",taxRate);
		buyProductData.put("TaxAmt",taxAmt);
		buyProductData.put("AfterTaxAmt",afterTaxAmt);
		buyProductData.put("ProductCode", produCode);
		buyProductData.put("ProductUnitName", unitIdName);
		buyProductData.put("ProductUnit", unitId);
		buyProductData.put("ProductName", productName);
		buyProductData.put("ProductForm", propertyValue);
		buyProductData.put("ProductId", productId);
		buyProductData.put("ReturnAmt", buyAmt);
		buyProductData.put("ReturnPrice", buyPrice);
		buyProductData.put("ReturnCount", buyCount);
		buyProductData.put("ContactId", contactId);
		buyProductData.put("IsDecimal", isDecimal);
		buyProductData.put("UnitRatio", UnitRatio);

		buyProductData.put("SOBId", sobid);
		buyProductData.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
		buyProductData.put("ReturnRemark", "");
		buyProductData.put("BuyId", "");
		buyProductData.put("CurStoreCount", curStoreCount);
		buyProductData.put("PriceType","1"); // 标签为零售

		buyProductData.put("PropertyList",PropertyList);

		return buyProductData;
	}

	/**
	 * 保存
	 */
	private void saveSelectedProducts() {

		// With no picks, a toast asks the user to pick. Otherwise the count, stock and serial
		// checks run first, then the decimal check, and only after both pass are the entries
		// copied to the caller.
		if ( selectedDataList != null && selectedDataList.size() > 0 ) {
			String result = checkAllSnAndProdCount();// 验证所有商品的序列号
			if (result.equals("true")) { // 商品数量 跟序列号数量匹配
				boolean hasDecimal = false;
				String decimalProductId = "";
				String productUnitDemical = "";
				for (int i = 0; i < selectedDataList.size(); i++) {

					Map<String, Object> map = selectedDataList.get(i);

					String isDecimal = map.get(
							MerchandiseSaleSelectListAdapter.PARAM_IsDecimal)
							.toString();

					String saleCount = "";

					if (PurchasedReturnAddActivity.class.getName().equals(
							className)) {
						saleCount = map.get("ReturnCount").toString();
					} else {
						saleCount = map.get("SaleCount").toString();
					}

					// 0 是整数 1是浮点型
					if (isDecimal.equals("0")) {
						// IsDecimal "0" means a whole-number unit. Any count containing ".", even
						// "3.0", stops the save at the first such entry, names its unit and marks
						// every row of that product red.
						if (saleCount.contains(".")) {
							hasDecimal = true;

							productUnitDemical = map.get("ProductUnitName")
									.toString();

							decimalProductId = map.get("ProductId")
									.toString();
							break;
						}

					}
				}
				if (hasDecimal) {
					alert("单位为" + productUnitDemical + "时暂不允许输入小数，您可以至单位设置中修改");

					for (int i = 0; i < listData.size(); i++) {
						Map<String, Object> listDataItem = listData.get(i);
						if (listDataItem.get("ProductId").equals(decimalProductId)) {
							listData.get(i).put("AmountIsRed", true);
						}
					}
					adapter.notifyDataSetChanged();

					return;
				}

				// Sales go to SaleAddForMultiWarehouseActivity when the IsMultiWarehouse extra is
				// true, and to SaleAddActivity otherwise, with serial arrays cached per product
				// first. Returns go to PurchasedReturnAddActivity without serial caching. Any
				// other caller class gets nothing copied but still sees result 1.
				if (SaleAddActivity.class.getName().equals(className)) {
					if (getIntent().getBooleanExtra("IsMultiWarehouse", false)) {

						if (SaleAddForMultiWarehouseActivity.listData == null) {
							SaleAddForMultiWarehouseActivity.listData = new ArrayList<>();
						}

						for (int i = 0; i < selectedDataList.size(); i++) {
							Map<String, Object> selectedItemData = selectedDataList
									.get(i);
							if (selectedItemData.containsKey("SNList")) {
								cacheWarehouseSnList(selectedItemData.get("ProductId").toString(), (JSONArray) selectedItemData.get("SNList"));
							}

							SaleAddForMultiWarehouseActivity.addProductInforToListData(selectedItemData);

						}
					} else {
						if (SaleAddActivity.listData == null) {
							SaleAddActivity.listData = new ArrayList<>();
						}

						for (int i = 0; i < selectedDataList.size(); i++) {
							Map<String, Object> selectedItemData = selectedDataList
									.get(i);
							if (selectedItemData.containsKey("SNList")) {
								cacheSnList(selectedItemData.get("ProductId").toString(), (JSONArray) selectedItemData.get("SNList"));
							}

							SaleAddActivity.addProductInforToListData(selectedItemData);

						}
					}
				} else if (PurchasedReturnAddActivity.class.getName().equals(className)) {
					if (PurchasedReturnAddActivity.listData == null) {
						PurchasedReturnAddActivity.listData = new ArrayList<>();
					}
					for (int i = 0; i < selectedDataList.size(); i++) {
						Map<String, Object> selectedItemData = selectedDataList
								.get(i);
						PurchasedReturnAddActivity.addProductInforToListData(selectedItemData);
					}
				}

				// The static list is cleared before finishing, so these picks do not show up on
				// the next launch. Result 1 marks a save.
				selectedDataList = null;

				setResult(1); // 保存成功

				finish();

			} else {
				alert(result);
			}
		} else {
			AndroidUtil.showToastMessage(MerchandiseSaleSelectListActivity.this, "请选择商品", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Walks the entries in order and returns the first problem as the product name followed by a
	 * message, or "true". The count must be above 0. For entries without PTId, the count is
	 * compared with stock without applying the unit ratio.
	 */
	public String checkAllSnAndProdCount() {

		String result = "true";

		if (selectedDataList != null && selectedDataList.size() != 0) {
			for (int i = 0; i < selectedDataList.size(); i++) {
				// 获取选中的数量
				Map<String, Object> selectedData = selectedDataList.get(i);
				String prodName = selectedData.get("ProductName")
						.toString();
				String prodSnManage = selectedData.get("SNManage").toString();

				String prodCount = "";

				if (PurchasedReturnAddActivity.class.getName().equals(
						className)) {
					prodCount = selectedData.get("ReturnCount").toString();
				} else {
					prodCount = selectedData.get("SaleCount").toString();
				}

                double dbProdCount = StringUtil.strToDouble(prodCount);

                if (dbProdCount <= 0) {
                    return prodName + "商品数量必须大于0";
                }

                if (StringUtil.isStringEmpty(BusiUtil.getValueFromMap(selectedData,"PTId"))) {

                    String curStoreCount = StringUtil.objectToDoubleString(selectedData
                            .get(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount));

                    Double countUnit = StringUtil.strToDouble(prodCount);

                    // When stock is exceeded on a return, or with oweState 1, the method returns
                    // "true" at once and the entries after this one are not checked.
                    if (curStoreCount != null && countUnit > StringUtil.strToDouble(curStoreCount)) {
                        if (PurchasedReturnAddActivity.class.getName().equals(className)) {
                            return "true";
                        } else if (1 != oweState) {
                            return prodName + "库存不足，无法继续销售";
                        } else {
                            return "true";
                        }
                    }
                }

                // The serial check needs serial management on, SNManage other than "0" and
                // IsOpenIO 0. An entry with no SNList key passes. Any part of the message from ":"
                // onward is dropped.
                if (isOpenSn && !prodSnManage.equals("0") && IsOpenIO == 0) {

                    Map<String, Object> map = selectedData;
                    if (!map.containsKey("SNList")) {
                        continue;
                    }
                    // 获取到 商品选中的序列号
                    JSONArray sn = (JSONArray) map.get("SNList");
                    int snListLength = 0;
                    if (sn != null) {
                        snListLength = sn.length();
                    }

                    result = checkSnAndProdCount(prodCount,snListLength);

                    if (!result.equals("true")) {
                        // 判断失败 提前结束 提示商品名称
                        String errorStr = result;
                        if (result.contains(":"))
                            errorStr = result.split(":")[0];
                        return prodName + errorStr;
                    }

                }
            }
        }
		return result;
	}

	/**
	 * 判断商品数量是否跟选中的序列号数量相等
	 */
	public static String checkSnAndProdCount(String prodCount,int snListLength) {
		// Example: a count of "3" with two serials fails, and "3" with three serials passes.
		if ( StringUtil.StringToInt(prodCount) != snListLength ) {
			return "商品序列号必填，序列号数量与商品数量保持一致";
		}else
			return "true";
	}

	/**
	 * Returns the first entry for the product that belongs to the current warehouse in
	 * multi-warehouse sales, counting entries without a WarehouseId as matching. Returns null when
	 * there is none.
	 */
	public static Map<String, Object> isProductChecked(String productId) {
		Map<String,Object> map = null;
		if (selectedDataList != null)
			for (int i = 0; i < selectedDataList.size(); i++) {
				if (selectedDataList.get(i).get("ProductId").equals(productId)) {

					if (!className.equals(PurchasedReturnAddActivity.class.getName())){
						if ( UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ) {
							if ( selectedDataList.get(i).containsKey("WarehouseId") ) {
								if (!selectedDataList.get(i).get("WarehouseId")
										.toString().equals(warehouseId)){
									continue;
								}
							}
						}
					}
					map = selectedDataList.get(i);
					break;
				}
			}

		return map;

	}

	/**
	 * Scans every entry and keeps the SNList of the last one matching productId, skipping other
	 * warehouses in multi-warehouse sales. Returns null when nothing matches.
	 */
	public static JSONArray getCurSelectedProductSn() {
		JSONArray sn = null;

		if ( selectedDataList != null )
			for ( int i=0;i<selectedDataList.size();i++) {
				Map<String, Object> selectedData = selectedDataList.get(i);
				String selectedId = selectedData.get(MerchandiseSaleSelectListAdapter.PARAM_ProductId).toString();
				if ( productId.equals(selectedId) && selectedData.containsKey("SNList") ) {

					if (!className.equals(PurchasedReturnAddActivity.class.getName())){
						if ( UserLoginInfo.getInstances().getIsOpenMultiWarehouse() &&
								!warehouseId.equals(selectedData.get("WarehouseId"))){
							continue;
						}
					}
					sn = (JSONArray)selectedData.get("SNList");

				}
			}

		return sn;
	}


	/**
	 * 更新商品折扣
     */
	public void updateDiscountDate(String curProductId,String discountRate){

		// Only the first entry with the ID gets the rate, with no warehouse check.
		if (selectedDataList!=null){
			for (Map<String, Object> it:selectedDataList){
				if (it.get("ProductId").equals(curProductId)){
					it.put("DiscountRate",discountRate);
					break;
				}
			}
		}
	}

    @Override
    public void onDestroy() {
        // The static selection, keyword and package picks are cleared so the next launch starts
        // empty. Other static fields, such as className, warehouseId and productId, keep their
        // values.
        selectedDataList = null;
        SearchKey = "";
        MerchandisePackageSelectListActivity.selectedSavePackgeDataList = null;
        super.onDestroy();
    }
}
