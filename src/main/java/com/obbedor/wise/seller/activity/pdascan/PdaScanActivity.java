/*
 * Collects products scanned on a handheld into a static list and hands them to the bill screen
 * named by classNameforpda, which is one of several sale, purchase, return, sale-order and
 * transfer activities. onCreate seeds listData with the product passed in ProInfo. Each non-empty
 * text in the barcode field starts a lookup on saleBusiness, and handle() either merges the answer
 * into a row with the same ProductId and UnitId or adds or stages a new row. Tapped rows and
 * serial-managed products open the shared scanDialog on listData[selectedIndex]; its sure button
 * validates, and applyDialogCount writes the count and price back. The confirm button normalizes
 * every row for the recognized target screen, passes each row to that screen's static
 * addProductInforToListData, returns result 221 and finishes. Throughout, classNameforpda decides
 * which count key a row uses (SaleCount, BuyCount, ReturnCount, TranCount or Count) and which
 * price key goes with it.
 */
package com.obbedor.wise.seller.activity.pdascan;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.SelectGoodsBySerialDialog;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderAdd;
import com.obbedor.wise.seller.inventory.InventoryCountsNewActivity;
import com.obbedor.wise.seller.activity.goods.inventory.InventoryProductDialog;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.transfer.TransferAddActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.PdaScanAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity; the handle() override below is where lookup answers, named by their ACT_
 * action names, are processed, and BaseActivity's alert, confirm and sendMessageToActivity show
 * the prompts.
 */
public class PdaScanActivity extends BaseActivity{

	/**
	 * Issues every barcode and serial-code lookup; the answers come back through handle(), which
	 * branches on the action name.
	 */
	SaleAndStorageBusiness saleBusiness = null;
	
	private ListView listView;
	
	private ArrayAdapter listAdapter;
	private EditText barcodeEdit;
	private String lastBarCode;
	private SaleAndStorageBusiness queryBusiness;

	/**
	 * Rebuilt by each showSerialSelectDialog call from the latest productList.
	 */
	private SelectGoodsBySerialDialog serialDialog;

	/**
	 * Row of listData that scanDialog is editing. It is moved by a row tap, by a scan that hits an
	 * existing serial-managed row, and by a new serial-managed product, which sets 0.
	 * checkBeforeConfirm, applyDialogCount, the continue button and onActivityResult all read it,
	 * so it must point at the intended row before the dialog's buttons are used.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Created once in onCreate and reused for every edit. Its count, price, total, unit and
	 * warehouse fields are read back by checkBeforeConfirm, checkStockForCount and
	 * applyDialogCount.
	 */
	private BusiContinueScanProductDialog scanDialog = null;
	
	private InventoryProductDialog inventoryDialog = null;

	/**
	 * WarehouseId extra. It is reused for the follow-up barcode lookup after a non-serial code
	 * answer and for the continuous-scan intent in checkBeforeConfirm.
	 */
	private String warehouseId = "";
	
	/**
	 * Fully qualified class name of the bill screen, taken from the class extra. Because it is
	 * static, it keeps the last value when a later launch omits the extra. Nearly every branch
	 * here compares it with a bill activity's getName().
	 */
	public static String classNameforpda = "";
	
	/**
	 * 是否校验销售单价  0：不校验   1：校验
	 * */
	public static int IsCheckSalePriceForPda = 0;
	
	public static String isDecimal = "0";

	/**
	 * ProductList array from the last serial-code answer. setSelectProduct and
	 * showSerialSelectDialog read it, so it only holds meaningful data after such an answer.
	 */
	private  JSONArray  productList = null;
	
	/**
	 * Rows shown in the list and returned on confirm; each row is a map built by toProductMap from
	 * a product JSON object. It is static and shared with PdaScanAdapter, so it is emptied on
	 * create, on both back paths and after confirm, which keeps rows from one session out of the
	 * next.
	 */
	public static  List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	
	/**
	 * This id and the name below are copied onto every row by toProductMap, overriding any
	 * WarehouseId in the product JSON. They are also given to scanDialog on the multi-warehouse
	 * sale screen.
	 */
	public static String defaultWarehouseid = "";
	
	public static String defaultWarehouseName = "";
	
	/** 销售类型：true  普通销售; false 批发销售**/
	public static boolean saleTypeforpda = true;

	/**
	 * Sends the rows back. notifyConfirmButtonCount rewrites its label with the running total
	 * after every refresh.
	 */
	Button confirmButton;
	
	/**
	 * BillType extra, -1 when absent, passed through unchanged to both lookup calls.
	 */
	int billType;
	
	/**
	 * Product from the latest scan that is not yet in listData; an empty map means nothing is
	 * pending. While it is non-empty, serial and unit results in onActivityResult go here instead
	 * of to the selected row. It is replaced by a fresh map once it is inserted.
	 */
	private  Map<String, Object> pendingItem = new HashMap<String, Object>();

	/**
	 * True while the row at selectedIndex was inserted from pendingItem by the sure button and
	 * has not yet been applied.
	 */
	private boolean pendingInserted = false;
	
	/**
	 * IsHasDialog extra. When it is true, toProductMap keeps the product's BuyPrice instead of
	 * taking NearBuyPrice.
	 */
	private  boolean isHasDialog = false;
	
	/**
	 * Builds the screen around the single product passed as ProInfo, a JSON object string, and
	 * reads the launch extras into the static fields that the rest of the class branches on. Sale
	 * and transfer screens may close at once when stock is short and negative inventory is off.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pda_scan_list);
		// listData is static, so rows from an earlier session are dropped before the first row is
		// added.
		listData.clear();

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("PDA扫描");

		scanDialog = BusiContinueScanProductDialog.createDialog(PdaScanActivity.this);
		inventoryDialog = InventoryProductDialog.createDialog(PdaScanActivity.this);

		saleBusiness = new SaleAndStorageBusiness(PdaScanActivity.this);
		String proInfo = getIntent().getStringExtra("ProInfo");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		confirmButton = (Button) findViewById(R.id.selectAllBtn);
		barcodeEdit = (EditText) findViewById(R.id.edit_for_pda);
		
		// Focus on the barcode field lets incoming codes land there straight away; refreshList
		// restores the focus after each change.
		barcodeEdit.setFocusable(true);
		barcodeEdit.requestFocus();
		queryBusiness = new SaleAndStorageBusiness(PdaScanActivity.this);

		if(getIntent().hasExtra("class"))
			classNameforpda = getIntent().getStringExtra("class");
		
		if(getIntent().hasExtra("IsHasDialog"))
			isHasDialog = getIntent().getBooleanExtra("IsHasDialog",false);

		// For the inventory-count screen the label starts as plain confirm text;
		// notifyConfirmButtonCount overwrites it with the count on the first refresh.
		if(InventoryCountsNewActivity.class.getName().equals(classNameforpda))
			confirmButton.setText("确认");

		billType = getIntent().getIntExtra("BillType", -1);

		// SaleType 0 selects retail prices (SalePrice) and 1 selects wholesale (PFPrice). Any
		// other value leaves the static flag as an earlier screen set it.
		if(getIntent().getIntExtra("SaleType", -1) == 0)
			saleTypeforpda = true;
		else if(getIntent().getIntExtra("SaleType", -1) == 1)
			saleTypeforpda = false;
		
		if(listData == null)
			listData = new ArrayList<Map<String,Object>>();

		// toProductMap sets the starting count key for the bill kind, so the first row begins at 1
		// or at the number of serials it carries.
		listData.add(toProductMap(proInfo));
		// Leaving by the title bar returns no result, and the clear keeps these rows out of the
		// next session.
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				listData.clear();
				PdaScanActivity.this.finish();
			}
		});

		// Sale order, sale, multi-warehouse sale and transfer screens check the first row here. A
		// non-serial product is compared with one unit in base units, with a curUnitRatio of 0
		// read as 1. For example, with ratio 12 and CurStoreCount 10, 10 <= 12 takes the stock
		// branch. Sale order skips the stock test and goes straight to the price checks.
		if(SaleOrderAdd.class.getName().equals(classNameforpda)
				|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
				|| SaleAddActivity.class.getName().equals(classNameforpda)
				|| TransferAddActivity.class.getName().equals(classNameforpda)){

			if(getIntent().getBooleanExtra("IsSn", false) == false){
				String tempUnitRatio = listData.get(selectedIndex).get("curUnitRatio").toString();
				if("0".equals(tempUnitRatio))
					tempUnitRatio = "1";

				Double tempcount = 1 * StringUtil.strToDouble(tempUnitRatio);
				if(StringUtil.strToDouble(listData.get(0).get("CurStoreCount").toString()) <= tempcount
						&& !SaleOrderAdd.class.getName().equals(classNameforpda))
				{
					// Without negative inventory the activity closes before the list is built,
					// hence the return. With it, only a warning is shown, and the price checks
					// below are skipped for this row because they sit in the same else-if chain.
					if(!BaseActivity.isAllowNegativeInventory)//判断是否允许负库存
					{
						AndroidUtil.showToastMessage(PdaScanActivity.this, TransferAddActivity.class.getName().equals(classNameforpda)?"库存不足，无法调拨":"库存不足，无法销售",Toast.LENGTH_SHORT);
						PdaScanActivity.this.finish();
						return;
					}
					else
						AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，继续操作将会导致负库存",Toast.LENGTH_SHORT);
				}
				else if(IsCheckSalePriceForPda == 1 && saleTypeforpda){
					// The price floor compares SalePrice (retail) or PFPrice (wholesale) with
					// LowerPrice; it only warns and never blocks.
					if(StringUtil.strToDouble(listData.get(0).get("SalePrice").toString())
							.compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) < 0)
						AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
				}
				else if(IsCheckSalePriceForPda == 1 && !saleTypeforpda){
					if(StringUtil.strToDouble(listData.get(0).get("PFPrice").toString())
							.compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) < 0)
						AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
				}
			}
			else
			{
				// Serial products skip the stock test here and only get the price-floor warning.
				if(IsCheckSalePriceForPda == 1 && saleTypeforpda){
					if(StringUtil.strToDouble(listData.get(0).get("SalePrice").toString())
							.compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) < 0)
						AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
				}
				else if(IsCheckSalePriceForPda == 1 && !saleTypeforpda){
					if(StringUtil.strToDouble(listData.get(0).get("PFPrice").toString())
							.compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) <0)
						AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
				}
			}
		}

		if(listData.get(0).containsKey("BarCode"))
			lastBarCode = listData.get(0).get("BarCode").toString();

		listView = (ListView) findViewById(R.id.listview);
		// The adapter holds the static listData itself, so rows changed in place only need
		// notifyDataSetChanged in refreshList.
		listAdapter = new PdaScanAdapter(PdaScanActivity.this, listData);

		listView.setAdapter(listAdapter);
		
		// This call must come after scanDialog, listView and the extras are set up, because the
		// listeners configure the dialog from classNameforpda.
		setupListeners();
	}

	/**
	 * Configures scanDialog for the bill kind and wires the dialog buttons, the barcode watcher,
	 * the confirm button and row taps. IsCheckSalePriceForPda is reset here, so the opener's value
	 * survives only on the sale order and plain sale screens.
	 */
	private void setupListeners() {

		if (SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)) {
			scanDialog.setWarehouseName(defaultWarehouseName,defaultWarehouseid,false);
		}
		if (PurchasedOrderAdd.class.getName().equals(classNameforpda) ||
				SaleOrderAdd.class.getName().equals(classNameforpda))
			scanDialog.setOrder(true);

		// Transfers carry no price, so these dialog fields are hidden, and applyDialogCount stores
		// only TranCount for them.
		if (TransferAddActivity.class.getName().equals(classNameforpda)){
			scanDialog.findViewById(R.id.price).setVisibility(View.GONE);
			scanDialog.findViewById(R.id.totalAmt).setVisibility(View.GONE);
		}

		if(!SaleOrderAdd.class.getName().equals(classNameforpda) && !SaleAddActivity.class.getName().equals(classNameforpda))
			IsCheckSalePriceForPda = 0;

		scanDialog.initAllViews(IsCheckSalePriceForPda,false,false);


		scanDialog.setContinueScanTextForPda();
		scanDialog.setSureScanTextForPda();

		Button continueBtn = (Button)scanDialog.findViewById(R.id.btn_continue_scan);
		Button sureBtn = (Button)scanDialog.findViewById(R.id.btn_done);

		//继续扫描
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Continue discards whatever the dialog was editing. A pending item is first
				// placed at selectedIndex and that same index is then removed, so [A,P,B] returns
				// to [A,B]. With nothing pending, the selected row itself is removed.
				if (pendingItem.size() != 0) {
					listData.add(selectedIndex, pendingItem);
					pendingItem = new HashMap<String, Object>();
				}

			    listData.remove(selectedIndex);
				scanDialog.dismiss();
				barcodeEdit.setFocusable(true);
				refreshList();
			}
		});


		//确定按钮
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Sure inserts any pending item at index 0, where the serial paths in handle()
				// have already pointed selectedIndex. It marks the row pendingInserted so that
				// cancelling the stock prompt in checkBeforeConfirm can take it out again.
				// Transfers only check count and stock; other kinds run the full validation. The
				// low-price prompt returns false and calls applyDialogCount from its own OK
				// button, so the count is not applied twice.
				if (pendingItem.size() != 0) {
					listData.add(0, pendingItem);
					pendingItem = new HashMap<String, Object>();
					pendingInserted = true;
				}


				if(TransferAddActivity.class.getName().equals(classNameforpda)){
					if(checkStockForCount(StringUtil.strToDouble(scanDialog.getCount())))
						applyDialogCount();
				}else {
					if (checkBeforeConfirm(false))
						applyDialogCount();
				}
			}
		});

		// Codes arrive as text in this field. Every change with non-empty text starts a lookup,
		// records the text in lastBarCode and clears the field. The setText("") call fires this
		// method again with empty text, which the check below ignores.
		barcodeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(StringUtil.isStringNotEmpty(barcodeEdit.getText().toString()))
				{
					//执行查询操作
					String warehouseId = PdaScanActivity.this.getIntent().getStringExtra("WarehouseId");
					int saleType = getIntent().getIntExtra("SaleType", -1);
					// ContactName and BranchId default to empty strings for the serial-aware
					// lookup; the barcode lookup passes the raw extras.
					String contactName = "";

					if(getIntent().hasExtra("ContactName"))
						contactName = getIntent().getStringExtra("ContactName");
					
					String branchId = "";
					if(getIntent().hasExtra("BranchId"))
						branchId = getIntent().getStringExtra("BranchId");

					try {
						// The serial-aware code lookup is used only on the plain sale screen when
						// IsOpenIO is 0; every other case looks the code up as a barcode. Either
						// answer arrives in handle().
						if (BaseActivity.IsOpenIO == 0 && SaleAddActivity.class.getName().equals(classNameforpda)) {
							saleBusiness.queryProductByCode(barcodeEdit.getText().toString(), warehouseId, billType, saleType,
									contactName, branchId,UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? "1" : "0");
						} else {
							saleBusiness.queryMerchandiseByBarCode(barcodeEdit.getText().toString(), warehouseId, "1", "", "1", "1",
									billType, getIntent().getIntExtra("SaleType", -1), getIntent().getStringExtra("ContactName"),
									getIntent().getStringExtra("BranchId"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					lastBarCode = barcodeEdit.getText().toString();
					barcodeEdit.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Normalizes each row for the opener and hands it to that screen's static
		// addProductInforToListData. The productInfo extra is the list's text taken before these
		// changes. Every branch uses the same unit-name rule: a row whose IsMain (or IsMainUnit
		// when IsMain is absent) equals "1" shows PARAM_Unit, and any other row shows
		// PARAM_CurUnit.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.putExtra("productInfo", listData.toString());
				
				// Plain sale records serials in SaleAddActivity.allSnMap and replaces SalePrice
				// with the wholesale price when saleTypeforpda is false. SaleAmt is count times
				// price and is stored as a number; for example, SaleCount 3 at 2.5 gives 7.5.
				if(SaleAddActivity.class.getName().equals(classNameforpda))
				{
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						if(product.containsKey("SNList")){
							String productId = product.get("ProductId").toString();
							saveSnList(productId,(JSONArray)product.get("SNList"));
						}

						String saleprice = "";
						if(saleTypeforpda)
							saleprice = product.get("SalePrice").toString();
						else
							saleprice = product.get("PFPrice").toString();

						product.put("SalePrice", saleprice);
						product.put("SaleAmt", StringUtil.strToDouble(product.get("SaleCount").toString()) * StringUtil.strToDouble(saleprice));
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());
						
						// With per-line discount on, DiscountRate compares the chosen price with a
						// reference list price, LSPrice for retail or NormalPFPrice for wholesale,
						// and RefPrice keeps that reference.
						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							if(saleTypeforpda){
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("LSPrice").toString(), saleprice));
								product.put("RefPrice", product.get("LSPrice").toString());
							}
							else
							{
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("NormalPFPrice").toString(), saleprice));
								product.put("RefPrice", product.get("NormalPFPrice").toString());
							}
						}
						SaleAddActivity.addProductInforToListData(product);
					}
				}
				else if(SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda))
				{
					// Multi-warehouse sale keeps SalePrice as entered and records serials in its
					// own allSnMap. Here the unit name and SaleAmt are set only for rows carrying
					// an SNList.
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						if(product.containsKey("SNList")){
							String productId = product.get("ProductId").toString();
							saveSnListForMultiWarehouse(productId,(JSONArray)product.get("SNList"));
							if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
								product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
							else
								product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());
							
							product.put("SaleAmt", StringUtil.strToDouble(product.get("SaleCount").toString()) * StringUtil.strToDouble(product.get("SalePrice").toString()));
						}
						
						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							if(saleTypeforpda){
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("LSPrice").toString(), product.get("SalePrice").toString()));
								product.put("RefPrice", product.get("LSPrice").toString());
							}
							else
							{
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("NormalPFPrice").toString(), product.get("SalePrice").toString()));
								product.put("RefPrice", product.get("NormalPFPrice").toString());
							}
						}
						SaleAddForMultiWarehouseActivity.addProductInforToListData(product);
					}
				}
				else if(SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda))
				{
					// Multi-warehouse sale order creates the target's static list if it is null
					// before rows are added, and prices at SalePrice.
					if(SaleOrderAddForMultiWarehouseActivity.listData == null)
						SaleOrderAddForMultiWarehouseActivity.listData = new ArrayList<Map<String,Object>>();
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());
						
						product.put("SaleAmt", StringUtil.strToDouble(product.get("SaleCount").toString()) * StringUtil.strToDouble(product.get("SalePrice").toString()));
						
						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							if(saleTypeforpda){
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("LSPrice").toString(), product.get("SalePrice").toString()));
								product.put("RefPrice", product.get("LSPrice").toString());
							}
							else
							{
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("NormalPFPrice").toString(), product.get("SalePrice").toString()));
								product.put("RefPrice", product.get("NormalPFPrice").toString());
							}
						}
						SaleOrderAddForMultiWarehouseActivity.addProductInforToListData(product);
					}
					
				}
				else if(SaleOrderAdd.class.getName().equals(classNameforpda))
				{
					// Sale order works like the plain sale without serial bookkeeping. The price
					// is resolved first so that DiscountRate and SaleAmt use the same value.
					if(SaleOrderAdd.listData == null)
						SaleOrderAdd.listData = new ArrayList<Map<String,Object>>();
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());

						String saleprice = "";
						if(saleTypeforpda)
							saleprice = product.get("SalePrice").toString();
						else
							saleprice = product.get("PFPrice").toString();

						product.put("SalePrice",saleprice);

						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							if(saleTypeforpda){
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("LSPrice").toString(), saleprice));
								product.put("RefPrice", product.get("LSPrice").toString());
							}
							else
							{
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("NormalPFPrice").toString(), saleprice));
								product.put("RefPrice", product.get("NormalPFPrice").toString());
							}
						}

						product.put("SaleAmt", StringUtil.strToDouble(product.get("SaleCount").toString()) * StringUtil.strToDouble(saleprice));
						SaleOrderAdd.addProductInfoToListData(product);
					}
				}
				else if(SaleReturnAddActivity.class.getName().equals(classNameforpda))
				{
					// Sale return sets ReturnAmt to ReturnCount times ReturnPrice and uses the
					// product's SalePrice or PFPrice as the discount reference.
					if(SaleReturnAddActivity.listData == null)
						SaleReturnAddActivity.listData = new ArrayList<Map<String,Object>>();
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());
						
						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							if(saleTypeforpda){
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("SalePrice").toString(), product.get("ReturnPrice").toString()));
								product.put("RefPrice", product.get("SalePrice").toString());
							}
							else
							{
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("PFPrice").toString(), product.get("ReturnPrice").toString()));
								product.put("RefPrice", product.get("PFPrice").toString());
							}
						}

						product.put("ReturnAmt", StringUtil.strToDouble(product.get("ReturnCount").toString()) * StringUtil.strToDouble(product.get("ReturnPrice").toString()));
						SaleReturnAddActivity.addProductInforToListData(product);
					}
				}
				else if(SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda))
				{
					if(SaleReturnAddForMultiWarehouseActivity.listData == null)
						SaleReturnAddForMultiWarehouseActivity.listData = new ArrayList<Map<String,Object>>();
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());
						
						product.put("ReturnAmt", StringUtil.strToDouble(product.get("ReturnCount").toString()) * StringUtil.strToDouble(product.get("ReturnPrice").toString()));
						
						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							if(saleTypeforpda){
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("SalePrice").toString(), product.get("ReturnPrice").toString()));
								product.put("RefPrice", product.get("SalePrice").toString());
							}
							else
							{
								product.put("DiscountRate", com.obbedor.app.core.common.ProductUtils.computeDiscountRate(product.get("PFPrice").toString(), product.get("ReturnPrice").toString()));
								product.put("RefPrice", product.get("PFPrice").toString());
							}
						}
						SaleReturnAddForMultiWarehouseActivity.addProductInforToListData(product);
					}
				}
				else if(PurchasedOrderAdd.class.getName().equals(classNameforpda))
				{
					// Purchase order and purchase set BuyAmt to BuyCount times BuyPrice, with no
					// discount or serial handling.
					if(PurchasedOrderAdd.listData == null)
						PurchasedOrderAdd.listData = new ArrayList<Map<String,Object>>();
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());
						
						product.put("BuyAmt", StringUtil.strToDouble(product.get("BuyCount").toString()) * StringUtil.strToDouble(product.get("BuyPrice").toString()));
						PurchasedOrderAdd.addProductInforToListData(product);
					}
				}
				else if(PurchasedAddActivity.class.getName().equals(classNameforpda))
				{
					if(PurchasedAddActivity.listData == null)
						PurchasedAddActivity.listData = new ArrayList<Map<String,Object>>();
					
					for(int i = 0;i<listData.size();i++)
					{
						Map<String,Object> product = listData.get(i);
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());

						product.put("BuyAmt", StringUtil.strToDouble(product.get("BuyCount").toString()) * StringUtil.strToDouble(product.get("BuyPrice").toString()));
						PurchasedAddActivity.addProductInforToListData(product);
					}
				}
				else if (PurchasedReturnAddActivity.class.getName().equals(classNameforpda)) {
					for (int i = 0; i < listData.size(); i++) {
						Map<String, Object> product = listData.get(i);
						if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
						else
							product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());

						product.put("ReturnAmt", StringUtil.strToDouble(product.get("ReturnCount").toString()) * StringUtil.strToDouble(product.get("ReturnPrice").toString()));
						PurchasedReturnAddActivity.addProductInforToListData(product);
					}
				}
				else if (TransferAddActivity.class.getName().equals(classNameforpda)) {
					if(TransferAddActivity.listData == null)
						TransferAddActivity.listData = new ArrayList<Map<String,Object>>();
					
					for (int i = 0; i < listData.size(); i++) {
						Map<String, Object> product = listData.get(i);
						if(product.containsKey("SNList")){
							String productId = product.get("ProductId").toString();
							if(product.containsKey("IsMain") ? product.get("IsMain").equals("1") : product.get("IsMainUnit").equals("1"))
								product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_Unit).toString());
							else
								product.put("ProductUnitName", product.get(PdaScanAdapter.PARAM_CurUnit).toString());
							
							saveSnList(productId, (JSONArray) product.get("SNList"));
						}
						
						TransferAddActivity.addProductInforToListData(product);
					}
				}
				
				// Clearing after the loop empties only this list; the row maps were already handed
				// to the target screen. The opener receives result code 221 with the productInfo
				// text.
				listData.clear();
				setResult(221, intent);
				finish();
			}
			
		});

		// A tap opens scanDialog on that row. selectedIndex moves to the tapped position, and
		// pendingInserted is cleared because the row is already in the list. The row is turned
		// into JSON, and the count and price shown come from the keys of the bill kind.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				EditText editText = (EditText) findViewById(R.id.edit_for_pda);
				selectedIndex = position;
				pendingInserted = false;

				JSONObject json = new JSONObject(listData.get(position));
				LogUtil.d("789456123","" + json);
				// The barcode falls back to ProductCode when BarCode is empty. If BarCode is
				// absent, getString throws, barcode stays empty and the JSONException is only
				// logged.
				String barcode = "";
				try {
					barcode = json.getString("BarCode").toString();
					barcode = StringUtil.isStringEmpty(barcode) ? json.getString("ProductCode").toString() : barcode;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String saleCount = "";
				String salePrice = "";
				if(SaleOrderAdd.class.getName().equals(classNameforpda)
						|| SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
						|| SaleAddActivity.class.getName().equals(classNameforpda)
						|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda))
				{
					try {
						saleCount = json.get("SaleCount").toString();
						if(saleTypeforpda)
							salePrice = json.get("SalePrice").toString();
						else
							salePrice = json.get("PFPrice").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if(PurchasedAddActivity.class.getName().equals(classNameforpda)
						|| PurchasedOrderAdd.class.getName().equals(classNameforpda))
				{
					try {
						saleCount = json.get("BuyCount").toString();
						salePrice = json.get("BuyPrice").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
						|| SaleReturnAddActivity.class.getName().equals(classNameforpda)
						|| PurchasedReturnAddActivity.class.getName().equals(classNameforpda)){
					try {
						saleCount = json.get("ReturnCount").toString();
						salePrice = json.get("ReturnPrice").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if(TransferAddActivity.class.getName().equals(classNameforpda)){
					// Transfers have no price, so salePrice stays empty.
					try {
						saleCount = json.get("TranCount").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}


				// Purchase, purchase order and sale return use the buy layout; all other kinds get
				// setAllText, with retail chosen when SaleType is 0.
				if (PurchasedAddActivity.class.getName().equals(classNameforpda)
						|| PurchasedOrderAdd.class.getName().equals(classNameforpda)
						|| SaleReturnAddActivity.class.getName().equals(classNameforpda)) {
					scanDialog.setAllTextForBuy(json, barcode, saleCount, salePrice);
				} else {

					scanDialog.setAllText(json, getIntent().getIntExtra("SaleType", -1) == 0, barcode, saleCount, salePrice, "");

				}
				scanDialog.show();

				// The serial button is rewired on every tap so that it captures this row's JSON.
				// Purchase and sale return open the add-serial action and the other kinds open the
				// select-serial action, and OtherSelectedSn lists serials already picked
				// elsewhere. The row's SNList is sent along and then replaced by an empty array,
				// so the row holds no serials until request 23 in onActivityResult stores the
				// returned list.
				Button selectSnBtn = (Button) scanDialog.findViewById(R.id.sn_btn);
				selectSnBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent i = new Intent();
						if (PurchasedAddActivity.class.getName().equals(classNameforpda)
								|| SaleReturnAddActivity.class.getName().equals(classNameforpda))
						{
							i.putExtra("ClassType", "addPurchaseMerchandise");
							i.setAction(WiseActions.AddSn_Action);
						}
						else
							i.setAction(WiseActions.SelectSn_Action);
						String curStoreCount = BusiUtil.getValue(json,
								MerchandiseListAdapter.PARAM_CurStoreCount);
						String productId = BusiUtil.getValue(json,
								MerchandiseListAdapter.PARAM_ProductId);
						i.putExtra("CurStoreCount", curStoreCount);
						i.putExtra("ProductId", productId);
						i.putExtra("UnitName", BusiUtil.getValue(json,
								SaleModifyDataAdapter.PARAM_UnitName));

						if(SaleAddActivity.class.getName().equals(classNameforpda) || SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda) || TransferAddActivity.class.getName().equals(classNameforpda))
							i.putExtra("classType", "addSaleScanProduct");
						else if (PurchasedReturnAddActivity.class.getName().equals(classNameforpda))
							i.putExtra("classType", "addBuyReturn");
						else if (SaleReturnAddActivity.class.getName().equals(classNameforpda))
							i.putExtra("classType", "addSaleReturn");

						i.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
						i.putExtra("WarehouseName", getIntent().getStringExtra("WarehouseName"));
						i.putExtra("BranchName", getIntent().getStringExtra("BranchName"));

						JSONArray allSn = SaleAddActivity.filterSn(productId,null);
						if(allSn !=null)
							i.putExtra("OtherSelectedSn",allSn.toString());

						if (json.has("SNList")) {
							JSONArray snList = (JSONArray) listData.get(selectedIndex).get("SNList");
							if (snList  != null)
								i.putExtra("SNList", snList.toString());
							Map<String, Object> item = listData.get(selectedIndex);
							item.put("SNList", new JSONArray());
						}
						startActivityForResult(i, 23);
					}
				});
			}
		});
	}


	/**
	 * Any touch event other than ACTION_DOWN clears the adapter's long-press flag before normal
	 * dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(ev.getAction() != MotionEvent.ACTION_DOWN) {
			//重置长按标记字段
			if(listAdapter!=null){
				PdaScanAdapter merchandiseAdapter = (PdaScanAdapter)listAdapter;
				merchandiseAdapter.resetLongPressFlag();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Receives lookup answers. isSearching is cleared first, and a failed answer is shown as a
	 * dialog with its message. Successful barcode and serial-code answers are merged into listData
	 * as described below. Any JSONException ends the handling after a log.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if(result instanceof BusinessData) {
				BusinessData data = (BusinessData) result;

				isSearching = false;
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					// Barcode answer. When HasData is false, only a not-found toast is shown.
					if("ACT_QueryMerchandiseByBarCode".equals(data.getActionName()))
					{
						JSONObject json = data.getData().getJSONObject("Data");
						if(json.getBoolean("HasData"))
						{
							// scanDialog is filled with the product and count 0 before anything
							// decides whether it is shown, so a later show() for a new
							// serial-managed product already has its fields.
							Button sn_btn = (Button) scanDialog.findViewById(R.id.sn_btn);
							if (PurchasedAddActivity.class.getName().equals(classNameforpda)
									|| PurchasedOrderAdd.class.getName().equals(classNameforpda)
									|| SaleReturnAddActivity.class.getName().equals(classNameforpda))
								scanDialog.setAllTextForBuy(json, lastBarCode, "0", "");
							else
								scanDialog.setAllText(json, getIntent().getIntExtra("SaleType", -1) == 0, lastBarCode, "0", "", "");

							// The serial button for this answer takes serials from pendingItem
							// when a new product is staged, otherwise from the selected row, and
							// empties that source until onActivityResult brings the list back.
							// Purchase and sale return use request 24, which merges new serials;
							// all other kinds use 23, which replaces the list.
							sn_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									Intent i = new Intent();
									if (PurchasedAddActivity.class.getName().equals(classNameforpda)
											|| SaleReturnAddActivity.class.getName().equals(classNameforpda))
									{
										if (PurchasedAddActivity.class.getName().equals(classNameforpda))
											i.putExtra("ClassType", "addPurchaseMerchandise");
										else
											i.putExtra("ClassType", "addSaleReturnProductEdit");
										i.setAction(WiseActions.AddSn_Action);
									}
									else
										i.setAction(WiseActions.SelectSn_Action);
									String curStoreCount = BusiUtil.getValue(json,
											MerchandiseListAdapter.PARAM_CurStoreCount);
									String productId = BusiUtil.getValue(json,
											MerchandiseListAdapter.PARAM_ProductId);
									i.putExtra("CurStoreCount", curStoreCount);
									i.putExtra("ProductId", productId);
									i.putExtra("UnitName", BusiUtil.getValue(json,
											SaleModifyDataAdapter.PARAM_UnitName));

									if(SaleAddActivity.class.getName().equals(classNameforpda) || SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda) || TransferAddActivity.class.getName().equals(classNameforpda))
										i.putExtra("classType", "addSaleScanProduct");
									else if (PurchasedReturnAddActivity.class.getName().equals(classNameforpda))
										i.putExtra("classType", "addBuyReturn");
									else if (SaleReturnAddActivity.class.getName().equals(classNameforpda))
										i.putExtra("classType", "addSaleReturn");


									i.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
									i.putExtra("WarehouseName", getIntent().getStringExtra("WarehouseName"));
									i.putExtra("BranchName", getIntent().getStringExtra("BranchName"));

									JSONArray allSn = SaleAddActivity.filterSn(productId,null);
									if(allSn !=null)
										i.putExtra("OtherSelectedSn",allSn.toString());

									JSONArray snList = null;
									if (pendingItem.size() != 0) {
										snList = (JSONArray) pendingItem.get("SNList");
										if (snList != null)
											i.putExtra("SNList", snList.toString());
										pendingItem.put("SNList", new JSONArray());
									} else {
										if (listData.get(selectedIndex).containsKey("SNList")) {
											snList = (JSONArray) listData.get(selectedIndex).get("SNList");
											if (snList != null)
												i.putExtra("SNList", snList.toString());
											Map<String, Object> item = listData.get(selectedIndex);
											item.put("SNList", new JSONArray());
										}

									}
									if (PurchasedAddActivity.class.getName().equals(classNameforpda) ||
											SaleReturnAddActivity.class.getName().equals(classNameforpda))
										startActivityForResult(i, 24);
									else
										startActivityForResult(i, 23);
								}

							});
							// 库存不足及低价提示
							if(SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
									|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
									|| SaleAddActivity.class.getName().equals(classNameforpda)
									|| TransferAddActivity.class.getName().equals(classNameforpda)){

								// Warnings for the sale and transfer screens: stock at or below
								// one unit in base units counts as short, with ratio 0 read as 1.
								// With negative inventory off, the scan is dropped by returning
								// before any row changes. Otherwise a warning is shown, and the
								// price floors are skipped for this scan.
								String tempUnitRatio = json.getString("curUnitRatio").toString();
								if("0".equals(tempUnitRatio))
									tempUnitRatio = "1";
								Double tempcount = 1 * StringUtil.strToDouble(tempUnitRatio);
								if (StringUtil.strToDouble(json.getString("CurStoreCount")) <= tempcount)
								{
									if(!BaseActivity.isAllowNegativeInventory)//判断是否允许负库存
									{
										AndroidUtil.showToastMessage(PdaScanActivity.this,SaleAddActivity.class.getName().equals(classNameforpda) ? "库存不足，无法销售" : "库存不足，无法调拨",Toast.LENGTH_SHORT);
										return;
									}
									else
										AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，继续操作将会导致负库存",Toast.LENGTH_SHORT);
								}
								else
								{
									if(IsCheckSalePriceForPda == 1 && !TransferAddActivity.class.getName().equals(classNameforpda) && saleTypeforpda){
										double lowerPrice = StringUtil.strToDouble(json.getString("LowerPrice").toString());
										if(StringUtil.strToDouble(json.getString("SalePrice").toString()).compareTo(lowerPrice)<0)
											AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
									}
									else if(IsCheckSalePriceForPda == 1 && !TransferAddActivity.class.getName().equals(classNameforpda) && !saleTypeforpda){
										double lowerPrice = StringUtil.strToDouble(json.getString("LowerPrice").toString());
										if(StringUtil.strToDouble(json.getString("PFPrice").toString()).compareTo(lowerPrice)<0)
											AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
									}
								}
							}
							
							// Merges the scan into a row with the same ProductId and UnitId,
							// compared case-insensitively. The loop leaves i below listData.size()
							// only by a break or a return, so reaching the end means no row took
							// the scan.
							if (listData.size() > 0) {
								int i = 0;
								String barCode = "";
								if(StringUtil.isStringNotEmpty(json.getString("BarCode")))
									barCode = json.getString("BarCode");
								else
									barCode = json.getString("BarCode");
								
								for (i = 0; i < listData.size(); i++) {
									if (listData.get(i).get("ProductId").toString()
											.toLowerCase().equals(json.getString("ProductId").toLowerCase())
											&& listData.get(i).get("UnitId").toString()
											       .toLowerCase().equals(json.getString("UnitId").toLowerCase()))	{

										// A matching serial-managed row is not incremented when
										// IsOpenIO is 0 and the screen is not one of the two order
										// screens. Instead, the dialog opens on that row so
										// serials can be picked.
										if ((listData.get(i).get("SNManage").toString()
												.equals("1")) && BaseActivity.IsOpenIO == 0
												&& !PurchasedOrderAdd.class.getName().equals(classNameforpda)
												&& !SaleOrderAdd.class.getName().equals(classNameforpda)) {
											selectedIndex = i;
											pendingInserted = false;
											if (PurchasedAddActivity.class.getName().equals(classNameforpda)
													|| PurchasedOrderAdd.class.getName().equals(classNameforpda)
													|| SaleReturnAddActivity.class.getName().equals(classNameforpda))
												scanDialog.setAllTextForBuy(new JSONObject(listData.get(selectedIndex)), lastBarCode, "0", "");
											else
												scanDialog.setAllText(new JSONObject(listData.get(selectedIndex)), getIntent().getIntExtra("SaleType", -1) == 0, lastBarCode, "0", "","");
											scanDialog.show();
											return;
										}

										// For the sale kinds, a row whose SaleCount already
										// reaches CurStoreCount counts as short (sale order
										// excepted), compared in the row's own units without the
										// unit ratio. The count rises only when the row's price
										// equals the scanned one; for example, SaleCount 2 at
										// price 10 and a scan at 10 give 3, rounded to
										// getCountDecimalDigits. A row with an edited price does
										// not break the loop, so the search goes on and may end
										// with a new row.
										if (SaleOrderAdd.class.getName().equals(classNameforpda)
												|| SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
												|| SaleAddActivity.class.getName().equals(classNameforpda)
												|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)) {
											if(StringUtil.strToDouble(listData.get(i).get("SaleCount").toString()).compareTo(StringUtil.strToDouble(json.getString("CurStoreCount"))) >= 0
													&& !SaleOrderAdd.class.getName().equals(classNameforpda))
											{
											    if(!BaseActivity.isAllowNegativeInventory)//判断是否允许负库存
											    {
											    	AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，无法销售",Toast.LENGTH_SHORT);
											    	return;
											    }
											    else
											    	AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，继续操作将会导致负库存",Toast.LENGTH_SHORT);
											}
											if(StringUtil.strToDouble(saleTypeforpda ? listData.get(i).get("SalePrice").toString() : listData.get(i).get("PFPrice").toString()).compareTo(StringUtil.strToDouble(saleTypeforpda ? json.getString("SalePrice") : json.getString("PFPrice"))) == 0)
											{
												listData.get(i).put("SaleCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("SaleCount").toString()) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
												break;
											}
										} else if (PurchasedAddActivity.class.getName().equals(classNameforpda) || PurchasedOrderAdd.class.getName().equals(classNameforpda)) {
											// Purchase kinds match on BuyPrice; a differing price
											// sends the scan on to later rows or to a new row.
											if(StringUtil.strToDouble(listData.get(i).get("BuyPrice").toString()).compareTo(StringUtil.strToDouble(json.getString("BuyPrice"))) == 0){
												listData.get(i).put("BuyCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("BuyCount").toString()) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
												break;
											}
										}else if(SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda) || SaleReturnAddActivity.class.getName().equals(classNameforpda)){
											// Sale returns compare the row's ReturnPrice with the
											// scanned SalePrice or PFPrice; purchase returns below
											// compare it with BuyPrice.
											if(StringUtil.strToDouble(listData.get(i).get("ReturnPrice").toString()).compareTo(StringUtil.strToDouble(saleTypeforpda ? json.getString("SalePrice") : json.getString("PFPrice"))) == 0){
												listData.get(i).put("ReturnCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("ReturnCount").toString()) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
												break;
											}
										}else if(PurchasedReturnAddActivity.class.getName().equals(classNameforpda)){
											if(StringUtil.strToDouble(listData.get(i).get("ReturnPrice").toString()).compareTo(StringUtil.strToDouble(json.getString("BuyPrice"))) == 0){
												listData.get(i).put("ReturnCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("ReturnCount").toString()) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
												break;
											}
										}else if(TransferAddActivity.class.getName().equals(classNameforpda)){
											// Transfers raise TranCount whatever the price, after
											// a stock test like the one for sales.
											if(StringUtil.strToDouble(listData.get(i).get("TranCount").toString()).compareTo(StringUtil.strToDouble(json.getString("CurStoreCount"))) >= 0){
												if(!BaseActivity.isAllowNegativeInventory)//判断是否允许负库存
												{
													AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，无法销售",Toast.LENGTH_SHORT);
													return;
												}
												else
													AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，继续操作将会导致负库存",Toast.LENGTH_SHORT);
											}
											listData.get(i).put("TranCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("TranCount").toString()) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
											break;
										}else{
											listData.get(i).put("Count", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("Count").toString()) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
											break;
										}
									}
								}
								
								// No row took the scan, so the product is staged in pendingItem. A
								// serial-managed product (same conditions as above) points
								// selectedIndex at 0, where the sure button will insert it, and
								// shows the dialog that is already filled.
								if (i == listData.size()) {
									pendingItem = toProductMap(json.toString());

									if (json.getString("SNManage").equals("1")
											&& BaseActivity.IsOpenIO == 0
											&& !PurchasedOrderAdd.class.getName().equals(classNameforpda)
											&& !SaleOrderAdd.class.getName().equals(classNameforpda)) {

										selectedIndex = 0;
										scanDialog.show();
										return;
									}
								}
							}
							else
							{
								// An empty list stages the product the same way.
								pendingItem = toProductMap(json.toString());
								if(json.getString("SNManage").equals("1") && BaseActivity.IsOpenIO == 0
										&& !PurchasedOrderAdd.class.getName().equals(classNameforpda)
										&& !SaleOrderAdd.class.getName().equals(classNameforpda))
								{
									selectedIndex = 0;
									scanDialog.show();
									return;
								}
							}

							// Other new products go straight into the list at selectedIndex. That
							// index is 0 at start and otherwise wherever the last tap or serial
							// scan left it.
							if (pendingItem.size() != 0) {
								listData.add(selectedIndex, pendingItem);
								pendingItem = new HashMap<String, Object>();
							}

							// lastBarCode takes the code from the answer, replacing the typed
							// text.
							lastBarCode = json.getString("BarCode");
							refreshList();

						}
						else
						{
							AndroidUtil.showToastMessage(PdaScanActivity.this, "未扫描到商品",Toast.LENGTH_LONG);
						}
					}else if("ACT_Sn_QueryProductByCode".equals(data.getActionName())) {
						// Serial-code answer, where productList holds every product the code
						// matched. On sale screens, stock at or below 0 for the first entry counts
						// as short. The price floor here is checked whatever the stock test found.
						JSONObject json = data.getData().getJSONObject("Data");
						boolean hasData = json.getBoolean("HasData");
						if (hasData) {
							productList = data.getData().getJSONObject("Data").getJSONArray("ProductList");
							// 库存不足提示
							if(SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
									|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
									|| SaleAddActivity.class.getName().equals(classNameforpda)){
								if (StringUtil.strToDouble(productList.getJSONObject(0).getString("CurStoreCount")) <= 0)
								{
									if(!BaseActivity.isAllowNegativeInventory)//判断是否允许负库存
									{
										AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，无法销售",Toast.LENGTH_SHORT);
										return;
									}
									else
										AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，继续操作将会导致负库存",Toast.LENGTH_SHORT);
								}
							}

							if(IsCheckSalePriceForPda == 1 && saleTypeforpda){
								if(StringUtil.strToDouble(productList.getJSONObject(0).getString("SalePrice").toString())
										.compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("LowerPrice").toString())) < 0)
									AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
							}
							else if(IsCheckSalePriceForPda == 1 && !saleTypeforpda){
								if(StringUtil.strToDouble(productList.getJSONObject(0).getString("PFPrice").toString())
										.compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("LowerPrice").toString())) < 0)
									AndroidUtil.showToastMessage(PdaScanActivity.this, "当前售价低于最低售价",Toast.LENGTH_SHORT);
							}

							// When the code was not a serial, the same text is looked up again as
							// a barcode. lastBarCode is used because the field was already
							// cleared, and that answer then goes through the branch above.
							boolean isSn =  data.getData().getJSONObject("Data").getBoolean("IsSn");
							if(!isSn){
								saleBusiness.queryMerchandiseByBarCode(lastBarCode, warehouseId, "1", "", "1", "1", billType, getIntent().getIntExtra("SaleType", -1), getIntent().getStringExtra("ContactName"), getIntent().getStringExtra("BranchId"));
							}else {
								// A single match adds its serial to a row with the same ProductId
								// and UnitId. The answer's first serial is compared by SerialId
								// with the row's list. A repeat shows a warning and leaves j short
								// of the list length, which also breaks the row loop, so nothing
								// is added.
								if(productList.length() == 1) {
									if (listData.size() > 0) {
										int i = 0;

										for (i = 0; i < listData.size(); i ++){
											if(productList.getJSONObject(0).getString("ProductId").toLowerCase().equals(listData.get(i).get("ProductId").toString().toLowerCase())
													&& productList.getJSONObject(0).getString("UnitId").toLowerCase().equals(listData.get(i).get("UnitId").toString().toLowerCase())){
												JSONArray snList = (JSONArray) listData.get(i).get("SNList");
												JSONArray listSn = (JSONArray) productList.getJSONObject(0).get("SNList");
												int j = 0;
												for (j = 0; j < snList.length(); j ++) {
													JSONObject existingSn = snList.getJSONObject(j);
													JSONObject scannedSn = listSn.getJSONObject(0);
													if (existingSn.getString("SerialId").equals(scannedSn.getString("SerialId"))) {
														AndroidUtil.showToastMessage(PdaScanActivity.this, "请勿扫描重复的序列号", Toast.LENGTH_SHORT);
														break;
													}
												}
												if(j != snList.length())
													break;

												// snList is the row's own JSONArray, so put changes
												// the row directly, and the map put that follows
												// stores the same object.
												snList.put(listSn.get(0));

												listData.get(i).put("SNList",snList);
												/**
												 * 比较销售单价  销售数量统计
												 */
												if(SaleOrderAdd.class.getName().equals(classNameforpda)
														|| SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
														|| SaleAddActivity.class.getName().equals(classNameforpda)
														|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)) {
													// The serial went into this row, so its count follows even when its price was edited.
													listData.get(i).put("SaleCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("SaleCount").toString()) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
													break;
												}
							                    else if (PurchasedAddActivity.class.getName().equals(classNameforpda) || PurchasedOrderAdd.class.getName().equals(classNameforpda)){
												   // Purchase and return kinds raise the count only on
												   // a price match but stop the search either way, so
												   // the serial stays on this row even when the count
												   // does not change.
												   if(StringUtil.strToDouble(listData.get(i).get("BuyPrice").toString()).compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("BuyPrice"))) == 0) {
													   listData.get(i).put("BuyCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("BuyCount").toString()) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
												   }
													break;
							                    }else if(SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda) || SaleReturnAddActivity.class.getName().equals(classNameforpda) || PurchasedReturnAddActivity.class.getName().equals(classNameforpda)){
							                    	if(StringUtil.strToDouble(listData.get(i).get("ReturnPrice").toString()).compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("SalePrice"))) == 0) {
														listData.get(i).put("ReturnCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("ReturnCount").toString()) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
													}
							                    	break;
												}else if(TransferAddActivity.class.getName().equals(classNameforpda)){
													listData.get(i).put("TranCount", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("TranCount").toString()) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
													break;
												}else{
													listData.get(i).put("Count", StringUtil.doubleToStringForCount(StringUtil.strToDouble(listData.get(i).get("Count").toString()) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
													break;
												}
											}
										}
										// When no row matched, the product becomes a new row at
										// index 0; toProductMap sets its count from the length of
										// its SNList.
										if (i == listData.size()) {
											if (productList.length() == 1) 
												listData.add(0, toProductMap(productList.getJSONObject(0).toString()));
											else {
												showSerialSelectDialog();
												return;
											}
										}
										refreshList();
										return;
									}else {
										// With an empty list, a single match becomes the first
										// row.
										if (productList.length() == 1) {
											listData.add(0, toProductMap(productList.getJSONObject(0).toString()));
											refreshList();
										}else {
											showSerialSelectDialog();
										}
										return;
									}
								}else {
									// Several products share the code, so the choice is left to
									// the serial dialog built from productList.
									showSerialSelectDialog();
									return;
								}
							}

						} else {
							AndroidUtil.showToastMessage(PdaScanActivity.this, "未扫描到匹配的商品",Toast.LENGTH_LONG);
						}
					}
				}
				else
				{
					// A failed call shows its RP_Message as a dialog.
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates the dialog for the selected row before applyDialogCount. It returns false when
	 * validation fails or when a prompt is shown, and the prompt's own buttons decide what happens
	 * next. A JSONException while building the checks falls through to true.
	 */
	private boolean checkBeforeConfirm(boolean isContinue){
		JSONArray checkData = new JSONArray();
		try {
			// Price, count and total are all required, and Validator's ErrorMsg is shown by alert
			// when it refuses.
			checkData.put(new JSONObject()
					.put(Validator.Param_Tip, "单价")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, scanDialog.getPrice())
					.put(Validator.Param_Type, 4));

			checkData.put(new JSONObject()
					.put(Validator.Param_Tip, "数量")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, scanDialog.getCount())
					.put(Validator.Param_Type, 16));

			checkData.put(new JSONObject()
					.put(Validator.Param_Tip, "总价")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, scanDialog.getTotalAmt())
					.put(Validator.Param_Type, 4));

			JSONObject checkResult = Validator.validatorData(checkData);
			if(!checkResult.getBoolean(Validator.Param_CanExecute))
			{
				alert(checkResult.getString(Validator.Param_ErrorMsg));
				return false;
			}

			// Counts of 0 or below are refused even when Validator accepts them.
			if (StringUtil.strToDouble(scanDialog.getCount()) <= 0) {//输入的数量必须大于0
				alert("数量必须大于0。");
				return false;
			}

            // A row with IsDecimal "0" only accepts whole counts; for example, 2.5 is refused with
            // the row's UnitName in the message.
            String isdecimal = listData.get(selectedIndex).get("IsDecimal").toString();
            String unitName = listData.get(selectedIndex).get("UnitName").toString();

			if ("0".equals(isdecimal)) {//无小数位数
				if (!CommonUtil.checkInt(scanDialog.getCount())) {
					alert("单位为 "+unitName+" 时，商品数量不能为小数。");
					return false;
				}
			}

			// Purchase, purchase order and purchase return stop here, with no stock or price-floor
			// check.
			if(PurchasedAddActivity.class.getName().equals(classNameforpda)
					|| PurchasedOrderAdd.class.getName().equals(classNameforpda)
					  || PurchasedReturnAddActivity.class.getName().equals(classNameforpda))
				return true;

            // Needed stock is count times the unit ratio, using UnitRatio for a main-unit row and
            // curUnitRatio otherwise, with 0 read as 1. Count 3 at ratio 12 needs 36, so
            // CurStoreCount 30 is short. Sale order and both sale return screens are exempt.
            String curStoreCountStr = listData.get(selectedIndex).get(MerchandiseListAdapter.PARAM_CurStoreCount).toString();
            String curUnitRatio = "";
			if (listData.get(selectedIndex).containsKey("IsMain") ? listData.get(selectedIndex).get("IsMain").equals("1") : listData.get(selectedIndex).get("IsMainUnit").equals("1"))
				curUnitRatio = listData.get(selectedIndex).get("UnitRatio").toString();
			else
				curUnitRatio = listData.get(selectedIndex).get("curUnitRatio").toString();

			if("0".equals(curUnitRatio))
				curUnitRatio = "1";

			Double ratioCount = StringUtil.strToDouble(scanDialog.getCount()) * StringUtil.strToDouble(curUnitRatio);
			if (StringUtil.strToDouble(curStoreCountStr) < ratioCount)
			{
				if(!(SaleOrderAdd.class.getName().equals(classNameforpda) || SaleReturnAddActivity.class.getName().equals(classNameforpda)
						|| SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)))//销售订单可以负库存
				{
					if(!BaseActivity.isAllowNegativeInventory)//判断是否允许负库存
					{
						// Adjust focuses the count field and keeps the dialog open. Cancel removes
						// the row only if the sure button had just inserted it from pendingItem,
						// then closes the dialog. When isContinue is set, Cancel also restarts a
						// continuous scan with request code 12.
						confirm("当前库存不足，请调整销售数量", "调整数量", "取消添加",
								new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										scanDialog.findViewById(R.id.count).requestFocusFromTouch();
										scanDialog.findViewById(R.id.count).requestFocus();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										if(pendingInserted) {
											listData.remove(selectedIndex);
											pendingInserted = false;
											refreshList();
										}
										if(Build.VERSION.SDK_INT > 18)
											scanDialog.dismiss();
										else
											scanDialog.hide();
										
										if(isContinue) {
											Intent intent = new Intent(WiseActions.Scan_Action);//实例化Intent 并指定action
											intent.putExtra("IsBusiContinuousScan", true);
											intent.putExtra("WarehouseId", warehouseId);
											intent.putExtra("BillType", 1);
											intent.putExtra("SaleType", saleTypeforpda ? 0 : 1);
											startActivityForResult(intent, 12);
										}
									}
								});
						// False stops the caller from applying; the dialog stays up until a button
						// is pressed.
						return false;
					}
					else
					 AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，继续销售将会导致负库存",Toast.LENGTH_LONG);
				}
			}
			
			//低价提示
			String lowerPrice = listData.get(selectedIndex).get("LowerPrice").toString();
			// When IsCheckSalePriceForPda is 1 and the price is below LowerPrice, the user is
			// asked first. OK applies the count through applyDialogCount, and Cancel focuses the
			// price field. Returning false keeps the caller from applying a second time.
			if (IsCheckSalePriceForPda == 1) {
				double tempLowerPrice = StringUtil.strToDouble(lowerPrice);
				if (StringUtil.strToDouble(scanDialog.getPrice()) < tempLowerPrice) {
					confirm("当前商品单价低于最低销售价", "确定", "取消",
							new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									applyDialogCount();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									scanDialog.findViewById(R.id.price).requestFocusFromTouch();
									scanDialog.findViewById(R.id.price).requestFocus();
								}
							});
					return false;
				}
			}
		}
		catch (JSONException e){
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Writes the dialog's count, and the price where the bill kind has one, into
	 * listData[selectedIndex] under that kind's keys. On the multi-warehouse sale and sale return
	 * screens it also writes the chosen warehouse. Clearing pendingInserted first marks the
	 * inserted row as kept, so a later cancel in checkBeforeConfirm will not remove it.
	 */
	private void applyDialogCount()
	{
		pendingInserted = false;

		if(SaleOrderAdd.class.getName().equals(classNameforpda)
				|| SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
				|| SaleAddActivity.class.getName().equals(classNameforpda)
				|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda))
		{
			listData.get(selectedIndex).put("SaleCount",scanDialog.getCount());
			listData.get(selectedIndex).put(saleTypeforpda ? "SalePrice" : "PFPrice", scanDialog.getPrice());
		}
		else if(PurchasedAddActivity.class.getName().equals(classNameforpda)
				|| PurchasedOrderAdd.class.getName().equals(classNameforpda))
		{
			listData.get(selectedIndex).put("BuyCount",scanDialog.getCount());
			listData.get(selectedIndex).put("BuyPrice", scanDialog.getPrice());
		}
		else if ( SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
				|| SaleReturnAddActivity.class.getName().equals(classNameforpda)
				|| PurchasedReturnAddActivity.class.getName().equals(classNameforpda)){
			listData.get(selectedIndex).put("ReturnCount",scanDialog.getCount());
			listData.get(selectedIndex).put("ReturnPrice", scanDialog.getPrice());
		}
		else if(TransferAddActivity.class.getName().equals(classNameforpda)){
			listData.get(selectedIndex).put("TranCount",scanDialog.getCount());
		}else {
			listData.get(selectedIndex).put("Count",scanDialog.getCount());
		}

		if(SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda) ||
				SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda))
		{
			listData.get(selectedIndex).put("WarehouseId", scanDialog.getSelectedWarehouseId());
			listData.get(selectedIndex).put("WarehouseName", scanDialog.getSelectedWarehouseName());
     	}

		// The dialog closes with dismiss above SDK level 18 and with hide otherwise. refreshList
		// then updates the total and returns focus to the barcode field.
		barcodeEdit.setFocusable(true);
		if(Build.VERSION.SDK_INT > 18)
			scanDialog.dismiss();
		else
			scanDialog.hide();
		refreshList();
	}

	/**
	 * Transfer check: the dialog count must pass Validator and be above 0. Then count times
	 * curUnitRatio (0 read as 1) must not exceed CurStoreCount; if negative inventory is on, only
	 * a warning is shown. For example, count 5 at ratio 1 against stock 4 alerts and returns
	 * false. Unlike checkBeforeConfirm, it uses curUnitRatio even for main-unit rows.
	 */
	private boolean checkStockForCount(double count)
    {
        String curStoreCountStr = listData.get(selectedIndex).get(MerchandiseListAdapter.PARAM_CurStoreCount).toString();
        String curUnitRatio = listData.get(selectedIndex).get("curUnitRatio").toString();

        JSONArray checkData = new JSONArray();
        try {
            checkData.put(new JSONObject()
                    .put(Validator.Param_Tip, "数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, scanDialog.getCount())
                    .put(Validator.Param_Type, 16));

            JSONObject checkResult = Validator.validatorData(checkData);
            if (!checkResult.getBoolean(Validator.Param_CanExecute)) {
                alert(checkResult.getString(Validator.Param_ErrorMsg));
                return false;
            }

            if (StringUtil.strToDouble(scanDialog.getCount()) <= 0) {//输入的数量必须大于0
                alert("数量必须大于0。");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if("0".equals(curUnitRatio))
            curUnitRatio = "1";

        Double ratioCount = count * StringUtil.strToDouble(curUnitRatio);
        if (StringUtil.strToDouble(curStoreCountStr) < ratioCount)
        {
            if(!BaseActivity.isAllowNegativeInventory)//判断是否允许负库存
            {
                alert("库存不足，无法添加扫描商品");
                return false;
            }
            else
                AndroidUtil.showToastMessage(PdaScanActivity.this, "库存不足，继续调拨将会导致负库存",Toast.LENGTH_LONG);
        }
        return true;
    }

	/**
	 * Appends a row's serials to SaleAddActivity.allSnMap under its productId, creating the map or
	 * the list as needed. An empty array changes nothing. Serials already listed for the product
	 * are not filtered out, so the list only grows.
	 */
	private void saveSnList(String productId, JSONArray snList) {
		int i = 0;
		
		if(SaleAddActivity.allSnMap == null)
			SaleAddActivity.allSnMap = new HashMap<String, List<JSONObject>>();
		
		if(snList.length() != 0){
			if(SaleAddActivity.allSnMap.containsKey(productId))
			{
				List<JSONObject>  list = SaleAddActivity.allSnMap.get(productId);
				for(i = 0;i < snList.length();i++){
					try {
						list.add(snList.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SaleAddActivity.allSnMap.put(productId, list);
			}
			else
			{
				List<JSONObject>  list = new ArrayList<JSONObject>();
				for(i = 0;i < snList.length();i++){
					try {
						list.add(snList.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SaleAddActivity.allSnMap.put(productId, list);
			}
		}
	}
	/**
	 * Handles the serial screens and the unit picker. Each result goes to pendingItem when
	 * something is staged, otherwise to listData[selectedIndex]. A serial result also sets the
	 * dialog count to the number of serials.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		JSONArray snList = null;
		// Request 24 merges: each returned serial whose SerialNo is not yet in the target list is
		// appended in place. At the first SerialNo already present, the method returns at once, so
		// the count is not updated. Null data changes nothing.
		if(requestCode == 24 ){
			if (data == null)
				return;
			if(data.hasExtra("SNList")){
				String tempList = data.getStringExtra("SNList");
				JSONArray allSnList = new JSONArray();
				if(StringUtil.isStringNotEmpty(tempList)) {
					try{
					 snList = new JSONArray(tempList);
					 if (pendingItem.size() != 0)
						 allSnList = (JSONArray) pendingItem.get("SNList");
					 else
					 	allSnList = (JSONArray) listData.get(selectedIndex).get("SNList");
					 for(int i = 0; i < snList.length(); i++){
						 int j = 0;
						for(j = 0; j< allSnList.length(); j++){
							if(snList.getJSONObject(i).getString("SerialNo").equals(allSnList.getJSONObject(j).getString("SerialNo"))){
								return;
							}
						}
						if (j == allSnList.length()){
							allSnList.put(snList.get(i));
						}
					 }
						if (pendingItem.size() != 0)
							pendingItem.put("SNList", allSnList);
						else
							listData.get(selectedIndex).put("SNList", allSnList);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// For example, two existing serials plus one new serial give a count of 3.
				if(allSnList != null)
				{
					if(allSnList.length() != 0)
						scanDialog.setCount(""+allSnList.length());
				}
			}
		}else if(requestCode == 29 && resultCode == 1)
		{
			// Request 29 with result 1 carries the picked unit. NearPrice, when sent, overrides
			// BuyPrice as the dialog price, and a main unit forces ratio 1. A non-main unit
			// updates the cur* keys, IsDecimal, IsMain and UnitId; a main unit updates
			// ProductUnitName, UnitId, IsDecimal, UnitRatio and IsMain. These are the keys that
			// checkBeforeConfirm and the confirm button read for the ratio and the unit name.
			String unitId = "";
			String unitName = "";
			String isDecimal = "";
			String nearSalePrice = "";
			String mainUnitFlag = "";
			String mainunit = "";
			if(data.hasExtra("UnitId"))
				unitId = data.getStringExtra("UnitId");
			if(data.hasExtra("UnitName"))
				unitName = data.getStringExtra("UnitName");
			if(data.hasExtra("IsDecimal"))
				isDecimal = data.getStringExtra("IsDecimal");
			if (data.hasExtra("BuyPrice"))
				nearSalePrice = data.getStringExtra("BuyPrice");
			if (data.hasExtra("IsMainUnit"))
				mainUnitFlag = data.getStringExtra("IsMainUnit");
			if (data.hasExtra("mainUnitName"))
				mainunit = data.getStringExtra("mainUnitName");


            if (data.hasExtra("NearPrice"))
                nearSalePrice = data.getStringExtra("NearPrice");

			String unitRatio = "1";
			if(!"1".equals(mainUnitFlag))
			  	unitRatio = data.getStringExtra("UnitRatio");

			// The dialog is shown again before the new unit and price are filled in.
			scanDialog.show();
			scanDialog.setSelectUnit(unitId,mainUnitFlag,isDecimal,unitRatio,unitName,mainunit);
			scanDialog.setPrice(nearSalePrice);

			if(!"1".equals(mainUnitFlag)){
				if (pendingItem.size() != 0) {
					pendingItem.put("curUnitName", unitName);
					pendingItem.put("curUnitId", unitId);
					pendingItem.put("IsDecimal", isDecimal);
					pendingItem.put("curUnitRatio", unitRatio);
					pendingItem.put("IsMain", mainUnitFlag);
					pendingItem.put("UnitId", unitId);

				}else {
				listData.get(selectedIndex).put("curUnitName", unitName);
				listData.get(selectedIndex).put("curUnitId", unitId);
				listData.get(selectedIndex).put("IsDecimal", isDecimal);
				listData.get(selectedIndex).put("curUnitRatio", unitRatio);
				listData.get(selectedIndex).put("IsMain", mainUnitFlag);
				listData.get(selectedIndex).put("UnitId", unitId);
                }
			}else {

                if (pendingItem.size() != 0) {
                    pendingItem.put("ProductUnitName", unitName);
                    pendingItem.put("UnitId", unitId);
                    pendingItem.put("IsDecimal", isDecimal);
                    pendingItem.put("UnitRatio", unitRatio);
                    pendingItem.put("IsMain", mainUnitFlag);
                }else {
                    listData.get(selectedIndex).put("ProductUnitName", unitName);
                    listData.get(selectedIndex).put("UnitId", unitId);
                    listData.get(selectedIndex).put("IsDecimal", isDecimal);
                    listData.get(selectedIndex).put("UnitRatio", unitRatio);
                    listData.get(selectedIndex).put("IsMain", mainUnitFlag);
                }
			}
		}else if (requestCode == 23) {
			// Request 23 replaces the target's SNList with the returned list and sets the count to
			// its length; for example, 4 serials give 4.
			if (data == null)
				return;
			if(data.hasExtra("SNList")){
				String tempList = data.getStringExtra("SNList");
				if(StringUtil.isStringNotEmpty(tempList)) {
					try{
					 snList = new JSONArray(tempList);
						if (pendingItem.size() != 0)
							pendingItem.put("SNList", snList);
						else
							listData.get(selectedIndex).put("SNList", snList);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(snList != null)
				{
					if(snList.length() != 0)
						scanDialog.setCount(""+snList.length());
				}
			}
		}
	}
	
	/**
	 * Adds productList[selectIndex] as a new first row unless its first serial's SerialId already
	 * appears in any row's SNList, in which case a warning is shown. The break only leaves the
	 * inner loop, but isRepeat stays 1 once set. The list is refreshed either way.
	 */
	public void setSelectProduct(int selectIndex){
		JSONArray allSnList = new JSONArray();
		int isRepeat = 0;
		try {
			for(int i = 0; i < listData.size(); i++) {
				if (listData.get(i).containsKey("SNList")) {
					allSnList = (JSONArray) listData.get(i).get("SNList");
					for(int j = 0; j < allSnList.length(); j ++){
						JSONObject existingSn = allSnList.getJSONObject(j);
						JSONObject scannedSn = ((JSONArray) productList.getJSONObject(selectIndex).get("SNList")).getJSONObject(0);
						if(existingSn.getString("SerialId").equals(scannedSn.getString("SerialId"))){
							isRepeat = 1;
							AndroidUtil.showToastMessage(PdaScanActivity.this, "请勿扫描重复的序列号",Toast.LENGTH_SHORT);
							break;
						}
					}
				}

			}
			if(isRepeat == 0)
				listData.add(0, toProductMap(productList.getJSONObject(selectIndex).toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refreshList();
	}

	/**
	 * Works the same way as saveSnList, but for SaleAddForMultiWarehouseActivity.allSnMap.
	 */
	private void saveSnListForMultiWarehouse(String productId, JSONArray snList) {
		int i = 0;

		if(SaleAddForMultiWarehouseActivity.allSnMap == null)
			SaleAddForMultiWarehouseActivity.allSnMap = new HashMap<String, List<JSONObject>>();

		if(snList.length() != 0){
			if(SaleAddForMultiWarehouseActivity.allSnMap.containsKey(productId))
			{
				List<JSONObject>  list = SaleAddForMultiWarehouseActivity.allSnMap.get(productId);
				for(i = 0;i < snList.length();i++){
					try {
						list.add(snList.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SaleAddForMultiWarehouseActivity.allSnMap.put(productId, list);
			}
			else
			{
				List<JSONObject>  list = new ArrayList<JSONObject>();
				for(i = 0;i < snList.length();i++){
					try {
						list.add(snList.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SaleAddForMultiWarehouseActivity.allSnMap.put(productId, list);
			}
		}
	}

	/**
	 * Turns a JSON array of objects into a list of maps one level deep, so nested objects and
	 * arrays stay JSON values. On a parse error, the maps built so far are returned.
	 */
	public List<Map<String, Object>> jsonStrToList(String jsonStr){

		List<Map<String, Object>> mapListOut = new ArrayList<Map<String, Object>>();
		try{
			JSONArray jsonArray = new JSONArray(jsonStr);
			JSONObject cellObj;

			Map<String, Object> cellMap;
			for(int i = 0;i< jsonArray.length();i++)
			{
				cellObj = jsonArray.getJSONObject(i);
				Iterator<String> keys = cellObj.keys();
				cellMap = new HashMap<String, Object>();
				while(keys.hasNext()){
					String key = keys.next();

					Object obj = cellObj.get(key);
					cellMap.put(key, obj);
				}
				mapListOut.add(cellMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mapListOut;
	}

	/**
	 * Copies a product JSON object's top-level keys into a row map and sets the count and price
	 * keys for the bill kind. SNList stays a JSONArray, which the casts elsewhere rely on. A row
	 * with serials starts at their number (3 serials give SaleCount "3"), and any other row starts
	 * at 1. Parse errors are logged and leave the map without the product's keys.
	 */
	private Map<String, Object> toProductMap(String productInfo){
		Map<String,Object> product = new HashMap<String,Object>();
		try {
			JSONObject json = new JSONObject(productInfo);
			Iterator<String> it = json.keys();
			while(it.hasNext())
			{
				String key = it.next();
				product.put(key, json.get(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray tempSnList = new JSONArray();
		if(product.containsKey("SNList"))
			tempSnList = (JSONArray) product.get("SNList");
				
		if(SaleOrderAdd.class.getName().equals(classNameforpda)
				|| SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
				|| SaleAddActivity.class.getName().equals(classNameforpda)
				|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda))
		{
			if (tempSnList.length() > 0)
				product.put("SaleCount", StringUtil.intToString(tempSnList.length()));
			else
				product.put("SaleCount", "1");

		} else if(PurchasedAddActivity.class.getName().equals(classNameforpda)
				|| PurchasedOrderAdd.class.getName().equals(classNameforpda))
		{
			// Purchases keep a positive BuyCount already present in the JSON, and BuyPrice takes
			// NearBuyPrice when present unless isHasDialog is set.
			if (tempSnList.length() > 0)
				product.put("BuyCount", StringUtil.intToString(tempSnList.length()));
			else if(product.containsKey("BuyCount") && StringUtil.strToDouble(product.get("BuyCount").toString()) > 0)
				product.put("BuyCount",product.get("BuyCount").toString());
			else
				product.put("BuyCount", "1");

			product.put("BuyPrice", product.containsKey("NearBuyPrice") && !isHasDialog?product.get("NearBuyPrice").toString():product.get("BuyPrice").toString());

		} else if(SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
				|| SaleReturnAddActivity.class.getName().equals(classNameforpda)
				|| PurchasedReturnAddActivity.class.getName().equals(classNameforpda)){
			if (tempSnList.length() > 0)
				product.put("ReturnCount", StringUtil.intToString(tempSnList.length()));
			else
				product.put("ReturnCount", "1");

			// Purchase returns are priced at BuyPrice; sale returns are priced at SalePrice or
			// PFPrice by sale type.
			if (PurchasedReturnAddActivity.class.getName().equals(classNameforpda))
				product.put("ReturnPrice",product.get("BuyPrice").toString());
			else
				product.put("ReturnPrice", (saleTypeforpda ? product.get("SalePrice").toString() : product.get("PFPrice").toString()));
		}else if(TransferAddActivity.class.getName().equals(classNameforpda)){
			if (tempSnList.length() > 0)
				product.put("TranCount", StringUtil.intToString(tempSnList.length()));
			else
				product.put("TranCount", "1");

		}else {
			product.put("Count", "1");
		}
		
		// The default warehouse is written last, so it overrides any warehouse in the product
		// JSON.
		product.put("WarehouseId", defaultWarehouseid);
    	product.put("WarehouseName", defaultWarehouseName);
		return product;
	}

	/**
	 * Builds a fresh dialog over productList. When getSelectCount equals productList's length,
	 * only a toast is shown instead of the dialog.
	 */
	private void showSerialSelectDialog(){
		serialDialog = SelectGoodsBySerialDialog.createDialog(PdaScanActivity.this);
		serialDialog.setGoodsList(productList);
		serialDialog.setSaleType(saleTypeforpda);
		if(productList.length() == serialDialog.getSelectCount()){
			AndroidUtil.showToastMessage(PdaScanActivity.this, "该序列号已被选中，请重选",Toast.LENGTH_LONG);
			return;
		}
		serialDialog.show();
	}
	
	/**
	 * Overwrites the row at position key by key with item's entries, leaving its other keys as
	 * they are, then updates the total on the confirm button.
	 */
	public void updateListData(int position,Map<String,Object> item)
	{
		Map<String,Object> existing = listData.get(position);
		for(String key : item.keySet())
		{
			existing.put(key, item.get(key));
		}
		notifyConfirmButtonCount();
	}
	
	/**
	 * Runs after any change to listData: it redraws the adapter, updates the confirm total and
	 * puts focus back on the barcode field for the next code.
	 */
	private void refreshList()	{
		LogUtil.d("123456456","" + listData);
		listAdapter.notifyDataSetChanged();
		LogUtil.d("123456456","" + listAdapter.getCount());

		notifyConfirmButtonCount();
		barcodeEdit.setFocusable(true);
		barcodeEdit.requestFocus();
	}
	
	/**
	 * Back clears listData and finishes without a result, like the title-bar button; other keys go
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isReturn = true;
			listData.clear();
			finish();
		}
		if(!isReturn)
			isReturn = super.onKeyDown(keyCode, event);
		return isReturn;
	}
	
	/**
	 * Sums the bill kind's count key over all rows and shows the total on the confirm button. The
	 * cast truncates, so counts of 1.5 and 2 show 3.
	 */
	public void notifyConfirmButtonCount()
	{
		double totalCount = 0;
		for(Map<String,Object> row : listData)
		{
			if(SaleOrderAdd.class.getName().equals(classNameforpda)
					|| SaleOrderAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
					|| SaleAddActivity.class.getName().equals(classNameforpda)
					|| SaleAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)) {

				totalCount += StringUtil.strToDouble(row.get("SaleCount").toString());

			} else if(PurchasedAddActivity.class.getName().equals(classNameforpda)
					|| PurchasedOrderAdd.class.getName().equals(classNameforpda)) {

				totalCount += StringUtil.strToDouble(row.get("BuyCount").toString());

			} else if(SaleReturnAddForMultiWarehouseActivity.class.getName().equals(classNameforpda)
					|| SaleReturnAddActivity.class.getName().equals(classNameforpda)
					|| PurchasedReturnAddActivity.class.getName().equals(classNameforpda)){

				totalCount += StringUtil.strToDouble(row.get("ReturnCount").toString());

			}else if(TransferAddActivity.class.getName().equals(classNameforpda)){

				totalCount += StringUtil.strToDouble(row.get("TranCount").toString());

			}else{

				totalCount += StringUtil.strToDouble(row.get("Count").toString());

			}
		}

		confirmButton.setText("确认（" + (int)totalCount + "）");
	}
}
