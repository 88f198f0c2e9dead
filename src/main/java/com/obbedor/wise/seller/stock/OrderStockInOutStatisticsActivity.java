/*
 * Shows one product's stock figures and its cost and price values, all read from the launching
 * Intent, and lets the user open detail pages or the stock running list. The figures are
 * available, current, initial, in/out, period balances, awaiting and locked stock. loadProductInfo
 * builds the header and counts from the extras, then requests the product record. That reply
 * arrives in handle, which installs the unit list and the serial-number row. Picking another unit
 * returns through onActivityResult, which recomputes every count and the per-unit prices and
 * reruns refreshStockFields, the method that writes the figures and decides which rows are
 * visible.
 */
package com.obbedor.wise.seller.stock;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members that are not declared here and so come from BaseActivity: IsOpenIO, sensorManager,
 * sensorEventListener, saleAndstorageBusiness, IsOpenHelpPage, isHidePicture, alert,
 * showProductImage, baseContext and sendMessageToActivity.
 */
public class OrderStockInOutStatisticsActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * Menu id checked together with PERM_STOCK_DETAIL before onClick opens the stock running page.
	 */
	public static String stockReportMenuId = "100305";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener receives this activity's handler, which treats message code 10 as a shake;
		// onResume registers the listener and onStop removes it.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		this.setContentView(R.layout.order_in_out_statistics);
		// Must follow setContentView, because every step inside looks up views by id.
		loadProductInfo();
	}

	/**
	 * Id of the selected unit: first the main unit found in UnitList, or "" when none is flagged,
	 * then whatever the unit picker returns.
	 */
	private String unitId;
	/**
	 * Unit suffix appended to every count. It starts as the Intent's UnitName and becomes the
	 * picked unit's name after a selection.
	 */
	private String unitName;
	String productImg = "";
	/**
	 * Product unit list from the server reply. It stays null until handle receives a successful
	 * ACT_QueryMerchandiseById, so the code that reads it runs only after that.
	 */
	JSONArray unitList;
	private SelectView xvUnit;
	/**
	 * Set in setupUnits from the Intent's UnitName. Before the product reply arrives it is null,
	 * so a detail page opened that early receives a null MainUnitName.
	 */
	private String mainUnitName;
	/**
	 * Conversion ratio of the picked unit. It stays null until the first pick and is passed as-is
	 * to the detail pages.
	 */
	private String unitRatio;
	/**
	 * IsDecimal read in setupUnits and used for multi-unit formatting. decimalFlag below holds the
	 * same extra, read in loadStockCounts for the first formatting.
	 */
	private String isDecimal;
	String decimalFlag;
	/**
	 * This and the count fields below hold display text: a formatted number already suffixed with
	 * the unit name, rebuilt whenever the unit changes.
	 */
	String stockCountText;
	String productCost;
	private String productAmt;
	private String productSaleAmt;
	private String productSalePrice;
	private String productPfPrice;
	private String snManage;
	/**
	 * Defaults to true when the IsAllTime extra is missing. It switches refreshStockFields between
	 * the cumulative layout and the period-balance layout.
	 */
	boolean isAllTime;

	private String initStockCount;
	private String outputStockCount;
	private String inputStockCount;
	private String previousPeriodStockCount;
	private String currentPeriodStockCount;
	private String waitInStockCount;
	private String waitOutStockCount;
	private String availableStockCount;
	private String orderStockCount;
	FormEditText stockCountView;
	FormEditText curStockCountView;
	FormEditText costPriceView;
	FormEditText salePriceView;
	FormEditText pfPriceView;
	FormEditText allAmtView;
	FormEditText allSaleAmtView;
	FormEditText initStockCountView;
	FormEditText previousDurationCountView;
	FormEditText currentDurationCountView;
	FormEditText outCountView;
	FormEditText inCountView;
	FormEditText awaitingOutStockView;
	FormEditText awaitingInStockView;
	MenuView orderStockView;
	FormEditText costPrice2View;

	/**
	 * formulaTip is filled by buildFormulaTip and checkUpTip by loadStockCounts; the tip icon
	 * shows both in one dialog.
	 */
	String formulaTip = "";
	String checkUpTip = "";
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * messages are handled on that thread.
	 */
	Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 10 opens the help page only while IsOpenHelpPage is false, so repeated shakes
            // do not stack help pages on top of each other.
            if(msg.what == 10){
                if (!IsOpenHelpPage) {
                    shakeAction();
                }
            }
        }
    };

	private void loadProductInfo() {
		// Restricted view means data cannot be edited and the product type is not 2. It is
		// computed first because buildFormulaTip, reached through loadStockCounts, reads it.
		isRestrictedView = !LoginActivity.IsCanEditData && BusiUtil.getProductType() != 2;

		TitleBarView xtbTitle = (TitleBarView) this.findViewById(R.id.titleBar);
		xtbTitle.setTitle("商品库存");// 设置标题

		// The stock running row is handled in onClick rather than by a lambda.
		findViewById(R.id.stock_running).setOnClickListener(this);

		bindProductHeader();
		loadStockCounts();
		try {
			// The product lookup is sent last, and its reply is processed in handle. A
			// JSONException here is only printed, so the unit and serial rows keep their layout
			// state.
			saleAndstorageBusiness.queryMerchandiseById("", BusiUtil.getValueFromIntent(getIntent(), "ProductId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the header with name, period, image, branch and warehouse. Which rows show depends on
	 * product type, branch settings and the look-other-branch permission.
	 */
	private void bindProductHeader() {
		String productName = BusiUtil.getValueFromIntent(getIntent(),
				"ProductName");
		String Duration = BusiUtil.getValueFromIntent(getIntent(), "Duration");
		productImg = BusiUtil.getValueFromIntent(getIntent(), "ProductImg");
		String productForm = BusiUtil.getValueFromIntent(getIntent(), "ProductForm");
		String property = BusiUtil.getValueFromIntent(getIntent(), "PropertyList");

		TextView txtProductName = (TextView) findViewById(R.id.product_name);
		ImageView iv_image = (ImageView) findViewById(R.id.product_image);
		iv_image.setOnClickListener(v -> onProductImageClick(v));
		TextView txtDuration = (TextView) findViewById(R.id.duration);

		if(BusiUtil.getProductType() == 2){
			property = "";
		}

		// Joins name, form and property with "/" and skips empty parts. For example, name "Tea",
		// an empty form and property "Green" give "Tea/Green". For product type 2 the property was
		// cleared above, so only the form can follow.
		txtProductName.setText(productName + (StringUtil.isStringEmpty(productForm) ? "" : ("/" + productForm))
				                            + (StringUtil.isStringEmpty(property) ? "" : ("/" + property)));
		txtDuration.setText(Duration);

		AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this, isHidePicture);
		// The picture loads only when an image value was passed; otherwise the ImageView keeps
		// what the layout gives it.
		if (StringUtil.isStringNotEmpty(productImg)) {
			asyncImageLoader.loadDrawableByPicasso(iv_image, productImg,
					R.drawable.no_photo);
		}

		String branchName = BusiUtil.getValueFromIntent(getIntent(), "BranchName");
		String warehousename = BusiUtil.getValueFromIntent(getIntent(), "WarehouseName");

      // 获取当前登录账号是否开启了分店
      LinearLayout llBranch = (LinearLayout)this.findViewById(R.id.branchLL);
      TextView txBranch = (TextView)this.findViewById(R.id.branch); //分店名称
      TextView warehousenameTv = (TextView)this.findViewById(R.id.warehousename); //仓库名称
      
      // The branch row shows only for product type 1 when branches are enabled and the user may
      // look at other branches. An empty BranchName is shown as the all-stores label.
      if(1 == BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsSysBranch() && BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)){
  		  llBranch.setVisibility(View.VISIBLE);
  		  if(StringUtil.isStringEmpty(branchName))
  			  txBranch.setText("全部门店");
  		  else
  			  txBranch.setText(branchName);
      }else{
		  llBranch.setVisibility(View.GONE);
      }

		// For types 1 and 51 the right-hand condition reduces to "branches enabled or
		// look-other-branch permission". An empty WarehouseName shows the all-warehouses label.
		if(((1 == BusiUtil.getProductType() || 51 == BusiUtil.getProductType()) && (UserLoginInfo.getInstances().getIsSysBranch() || (!UserLoginInfo.getInstances().getIsSysBranch() && BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch))))){
			if (StringUtil.isStringNotEmpty(warehousename)){
				warehousenameTv.setText(warehousename);
			}else{
				warehousenameTv.setText("全部仓库");
			}
		}else {
			// Type 0 fills the warehouse name the same way. Any other type hides the warehouse
			// row, and unless it is type 2 also hides the initial-stock row.
			if (BusiUtil.getProductType() == 0){
				if (StringUtil.isStringNotEmpty(warehousename)){
					warehousenameTv.setText(warehousename);
				}else{
					warehousenameTv.setText("全部仓库");
				}
			}else {
				findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
				if (2 != BusiUtil.getProductType()){
					findViewById(R.id.init_stock_count).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Opens the enlarged image from the path stored by bindProductHeader.
	 */
	private void onProductImageClick(View view){
		showProductImage(productImg);
	}

	/**
	 * Reads counts and money values from the extras and wires up the count rows. It ends with
	 * buildFormulaTip and refreshStockFields, so every field holds its value before anything is
	 * rendered.
	 */
	private void loadStockCounts() {
		unitName = BusiUtil.getValueFromIntent(getIntent(), "UnitName");
		decimalFlag = BusiUtil.getValueFromIntent(getIntent(), "IsDecimal");

		// Each count goes through getCountByUnit with the IsDecimal flag and the account's count
		// decimal digits, and then gets the unit name appended.
		stockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "StockCount"),
								decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		productCost = BusiUtil.getValueFromIntent(getIntent(), "ProductCost");
		productAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductAmt");
		productSaleAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductSaleAmt");
		productSalePrice = BusiUtil.getValueFromIntent(getIntent(), "ProductSalePrice");
		productPfPrice = BusiUtil.getValueFromIntent(getIntent(), "ProductPFPrice");

		initStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "InitStockCount")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		outputStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "OutputStockCount")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		inputStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "InputStockCount")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		previousPeriodStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "PreviousPeriodStockCount")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		currentPeriodStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "CurrentPeriodStockCount")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		waitInStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "WInStockCountStr")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		waitOutStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "WOutStockCountStr")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		availableStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "AvailableStockStr")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		orderStockCount = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "OrderStockCountStr")
								, decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;

		isAllTime = getIntent().getBooleanExtra("IsAllTime", true);

		stockCountView = (FormEditText) findViewById(R.id.stock_count);
		stockCountView.initLabel(1.56f);
		// When a specific WarehouseId is given, the row shows no arrow and gets no click listener,
		// so detail drill-down exists only for the all-warehouse view. The current, awaiting and
		// locked rows below follow the same rule.
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))){
			stockCountView.getArrow().setVisibility(View.INVISIBLE);
		}else {
			stockCountView.getArrow().setVisibility(View.VISIBLE);
			stockCountView.getMain().setOnClickListener(v -> openStockDetail(v));
		}

		// Relies on isRestrictedView, which loadProductInfo assigned before calling this method.
		buildFormulaTip();

		checkUpTip = getString(R.string.stock_check_up);

		// Each tip icon opens a dialog: the formula plus check-up text, or the previous-period or
		// current-period explanation.
		findViewById(R.id.iv_tip).setOnClickListener(v -> showCheckUpTip(v));
		findViewById(R.id.iv_tip_previous_duration).setOnClickListener(v ->showPreviousDurationTip(v));
		findViewById(R.id.iv_tip_current_duration).setOnClickListener(v -> showCurrentDurationTip(v));

		curStockCountView = (FormEditText) findViewById(R.id.cur_stock_count);
		curStockCountView.initLabel(1.56f);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))){
			curStockCountView.getArrow().setVisibility(View.INVISIBLE);
		}else {
			curStockCountView.getArrow().setVisibility(View.VISIBLE);
			curStockCountView.getMain().setOnClickListener(v -> openCurrentStockDetail(v));
		}

		costPriceView = (FormEditText) findViewById(R.id.cost_price);
		salePriceView = (FormEditText) findViewById(R.id.sale_price);
		pfPriceView = (FormEditText) findViewById(R.id.pf_price);
		allAmtView = (FormEditText) findViewById(R.id.all_amt);
		allSaleAmtView = (FormEditText) findViewById(R.id.all_sale_amt);
		initStockCountView = (FormEditText) findViewById(R.id.init_stock_count);
		outCountView = (FormEditText) findViewById(R.id.out_count);
		inCountView = (FormEditText) findViewById(R.id.in_count);
		previousDurationCountView = (FormEditText) findViewById(R.id.previous_duration_count);
		currentDurationCountView = (FormEditText) findViewById(R.id.current_duration_count);

		awaitingOutStockView = (FormEditText) findViewById(R.id.awaiting_out_stock);
		awaitingOutStockView.initLabel(1.52f);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))){
			awaitingOutStockView.getArrow().setVisibility(View.INVISIBLE);
		}else {
			awaitingOutStockView.getArrow().setVisibility(View.VISIBLE);
			awaitingOutStockView.getMain().setOnClickListener(v -> openAwaitingOutDetail(v));
		}

		awaitingInStockView = (FormEditText) findViewById(R.id.awaiting_in_stock);
		awaitingInStockView.initLabel(1.52f);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))){
			awaitingInStockView.getArrow().setVisibility(View.INVISIBLE);
		}else {
			awaitingInStockView.getArrow().setVisibility(View.VISIBLE);
			awaitingInStockView.getMain().setOnClickListener(v -> openAwaitingInDetail(v));
		}

		// The locked-stock row is a MenuView; it is routed through onClick, which handles its id,
		// instead of through a lambda.
		orderStockView = (MenuView) findViewById(R.id.order_stock_count);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))){
			orderStockView.isShowArrow(false);
		}else {
			orderStockView.isShowArrow(true);
			orderStockView.initLabel(1.97f);
			orderStockView.setOnClickListener(this);
		}

		costPrice2View = (FormEditText) findViewById(R.id.cost_price2);

		// The locked row is forced visible for multi-warehouse accounts that can edit.
		// refreshStockFields hides it again in a period view.
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && LoginActivity.IsCanEditData){
			findViewById(R.id.order_stock_count).setVisibility(View.VISIBLE);
		}
		refreshStockFields();
	}

	/**
	 * Each detail opener sends StockType, the text currently shown in its row as AllCount, and the
	 * unit context (main unit, ratio, current unit, decimal flag), so the detail page can start in
	 * the unit the user picked.
	 */
	private void openStockDetail(View view){
		String ProductId = getIntent().getStringExtra("ProductId");

		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryStockDetail_Action);
		intent.putExtra("ProductId", ProductId); //商品id
		intent.putExtra("StockType", 1); //库存详情-可用库存
		intent.putExtra("AllCount", stockCountView.getText());
		intent.putExtra("MainUnitName",mainUnitName);
		intent.putExtra("AllCountLabel","可用库存");
		//传递开启多店时，仓库或者门店的传值
		intent.putExtra("BranchId",getIntent().getStringExtra("BranchId"));
		intent.putExtra("WarehouseId",getIntent().getStringExtra("WarehouseId"));
		intent.putExtra("UnitRatio",unitRatio);
		intent.putExtra("UnitName",unitName);
		intent.putExtra("IsDecimal",isDecimal);

		startActivity(intent);
	}

	private void showCheckUpTip(View v){
		// Shows the stock formula together with the check-up explanation in one dialog.
		alert(formulaTip, checkUpTip, "提示", "知道了",null, 1);
	}

	private void showPreviousDurationTip(View v){
		String free_last_end_tip = getString(R.string.free_last_end_tip);
		// Product type 2 gets its own explanation; every other type gets the free variant. The
		// current-period tip below uses the same split.
		String msg = (2 == BusiUtil.getProductType())?getString(R.string.last_end_tip):free_last_end_tip;
		alert(msg, "", "提示", "知道了",null, 1);
	}

	private void showCurrentDurationTip(View v){
		String free_this_end_tip = getString(R.string.free_this_end_tip);
		String msg = (2 == BusiUtil.getProductType())?getString(R.string.this_end_tip):free_this_end_tip;
		alert(msg, "", "提示", "知道了",null, 1);
	}

	private void openCurrentStockDetail(View view){
		String ProductId = getIntent().getStringExtra("ProductId");

		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryStockDetail_Action);
		intent.putExtra("StockType", 2); //库存详情-当前存货
		intent.putExtra("AllCount", curStockCountView.getText());
		intent.putExtra("MainUnitName",mainUnitName);
		intent.putExtra("ProductId", ProductId); //商品id
		intent.putExtra("AllCountLabel","当前存货");
		//传递开启多店时，仓库或者门店的传值
		intent.putExtra("BranchId",getIntent().getStringExtra("BranchId"));
		intent.putExtra("WarehouseId",getIntent().getStringExtra("WarehouseId"));

		intent.putExtra("UnitRatio",unitRatio);
		intent.putExtra("UnitName",unitName);
		intent.putExtra("IsDecimal",isDecimal);

		startActivity(intent);
	}

	/**
	 * Assigned in loadProductInfo and read by buildFormulaTip and by the restricted-view block in
	 * refreshStockFields.
	 */
	private boolean isRestrictedView = false;
	private void openAwaitingOutDetail(View view){
		String ProductId = getIntent().getStringExtra("ProductId");

		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryStockDetail_Action);
		intent.putExtra("StockType", 4); //库存详情-待出库库存
		intent.putExtra("AllCount", awaitingOutStockView.getText());
		intent.putExtra("MainUnitName",mainUnitName);
		intent.putExtra("AllCountLabel","待出库库存");
		intent.putExtra("ProductId", ProductId); //商品id
		intent.putExtra("BranchId",getIntent().getStringExtra("BranchId"));
		intent.putExtra("WarehouseId",getIntent().getStringExtra("WarehouseId"));
		intent.putExtra("UnitRatio",unitRatio);
		intent.putExtra("UnitName",unitName);
		intent.putExtra("IsDecimal",isDecimal);

		startActivity(intent);
	}

	private void openAwaitingInDetail(View view){
		String ProductId = getIntent().getStringExtra("ProductId");

		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryStockDetail_Action);
		intent.putExtra("StockType", 3); //库存详情-待入库库存
		intent.putExtra("AllCount", awaitingInStockView.getText());
		intent.putExtra("MainUnitName",mainUnitName);
		intent.putExtra("ProductId", ProductId); //商品id
		intent.putExtra("AllCountLabel","待入库库存");
		intent.putExtra("BranchId",getIntent().getStringExtra("BranchId"));
		intent.putExtra("WarehouseId",getIntent().getStringExtra("WarehouseId"));
		intent.putExtra("UnitRatio",unitRatio);
		intent.putExtra("UnitName",unitName);
		intent.putExtra("IsDecimal",isDecimal);

		startActivity(intent);
	}

	/**
	 * For type 51 the tip starts from stock_formula_tip1, adds tip2 when IO is on, and adds "-锁库量"
	 * with multiple warehouses. Other types pick one text from IsOpenIO (0 or 1) crossed with the
	 * multi-warehouse flag. Any other IsOpenIO value leaves formulaTip unchanged.
	 */
	private void buildFormulaTip(){
		if (BusiUtil.getProductType() == 51){
			formulaTip = getString(R.string.stock_formula_tip1);
			if(UserLoginInfo.getInstances().getIsOpenIO())
				formulaTip += getString(R.string.stock_formula_tip2);
			//开启多仓库
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
				formulaTip += "-锁库量";
		}else {
			if( (IsOpenIO == 1 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse())){//开启进销存业务
				formulaTip = getString(R.string.stock_formula_tip3);
			}else if(IsOpenIO == 0 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
				formulaTip = checkUpTip;//不开启进销存，可用库存=当前存货
				checkUpTip = "";
				// In restricted view this text also receives the suffix below, which gives
				// "可用库存=当前存货+在途库存".
				if(isRestrictedView){//受限版
					formulaTip = "可用库存=当前存货";
				}
			}else if(IsOpenIO == 0 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){// 只开启多仓库
				formulaTip = getString(R.string.stock_formula_tip4);
			}else if(IsOpenIO == 1 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
				formulaTip = getString(R.string.stock_formula_tip5);
			}

			// Applies to every non-51 case, including one where no text was chosen above.
			if(isRestrictedView){//受限版
				formulaTip += "+在途库存";
			}
		}
	}

	/**
	 * Writes every figure and sets row visibility; it is called once at start and again after each
	 * unit change. Later blocks override earlier ones: offline mode hides cost rows whatever the
	 * period, and the restricted block relabels the first row whatever the IO setting.
	 */
	private void refreshStockFields(){
		// Without the cost permission each row shows the no-permission text. With it, an empty
		// value is shown as "0".
		if (BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)) {
			costPriceView
					.setText(StringUtil.isStringEmpty(productCost) ? "0": productCost);
			costPrice2View
					.setText(StringUtil.isStringEmpty(productCost) ? "0": productCost);
			allAmtView
					.setText(StringUtil.isStringEmpty(productAmt) ? "0" : productAmt);
		}else {
			costPrice2View.setNoPermText();
			costPriceView.setNoPermText();
			allAmtView.setNoPermText();
		}

		if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
			// Unlike the other money values, total sale amount is shown as received, with no "0"
			// fallback.
			allSaleAmtView.setText(productSaleAmt);
			salePriceView.setText(StringUtil.isStringEmpty(productSalePrice) ? "0" : productSalePrice);
		}else {
			allSaleAmtView.setNoPermText();
			salePriceView.setNoPermText();
		}

		if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
			pfPriceView.setText(StringUtil.isStringEmpty(productPfPrice) ? "0" : productPfPrice);
		else
			pfPriceView.setNoPermText();

		initStockCountView.setText(initStockCount);
		outCountView.setText(outputStockCount);
		inCountView.setText(inputStockCount);
		previousDurationCountView.setText(previousPeriodStockCount);
		currentDurationCountView.setText(currentPeriodStockCount);

		// The all-time layout shows the cumulative rows and the locked count. A period layout
		// hides them and shows the previous and current period balances plus the second cost row
		// instead.
		if (isAllTime) {
			findViewById(R.id.previous_duration_count_ll).setVisibility(View.GONE);
			findViewById(R.id.current_duration_count_ll).setVisibility(View.GONE);
			stockCountView.setVisibility(View.VISIBLE);
			costPriceView.setVisibility(View.VISIBLE);
			allAmtView.setVisibility(View.VISIBLE);
			// For type 2 the initial-stock row is not forced visible, so it keeps its earlier
			// visibility.
			if (2 != BusiUtil.getProductType()){
				initStockCountView.setVisibility(View.VISIBLE);
			}
			costPrice2View.setVisibility(View.GONE);
			curStockCountView.setVisibility(View.VISIBLE);
			allSaleAmtView.setVisibility(View.VISIBLE);
			((MenuView) findViewById(R.id.order_stock_count)).setTips(orderStockCount,getResources().getColor(R.color.detail_content));

		} else {
			findViewById(R.id.previous_duration_count_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.current_duration_count_ll).setVisibility(View.VISIBLE);
			stockCountView.setVisibility(View.GONE);
			findViewById(R.id.fl_stock_count).setVisibility(View.GONE);
			costPriceView.setVisibility(View.GONE);
			allAmtView.setVisibility(View.GONE);
			initStockCountView.setVisibility(View.GONE);
			costPrice2View.setVisibility(View.VISIBLE);
			curStockCountView.setVisibility(View.GONE);
			allSaleAmtView.setVisibility(View.GONE);
			findViewById(R.id.order_stock_count).setVisibility(View.GONE);
		}

		// Offline mode has no cost data, so cost, amount and sale-amount rows are hidden after the
		// layout choice above.
		if(!BusiUtil.isOnlinePattern()){//非联网模式下没有成本
			findViewById(R.id.cost_price).setVisibility(View.GONE);
			findViewById(R.id.cost_price2).setVisibility(View.GONE);
			findViewById(R.id.all_amt).setVisibility(View.GONE);
			findViewById(R.id.all_sale_amt).setVisibility(View.GONE);
		}

		// With IO or multiple warehouses, the first row shows available stock and the second the
		// current stock. Otherwise the first row shows the current stock and the second is hidden.
		if( IsOpenIO == 1 || UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){//开启进销存业务，或者存在多仓库

			stockCountView.setLabel("可用库存");
			stockCountView.setText(availableStockCount);
			curStockCountView.setText(stockCountText);

			// Reads the same key with the same default as the isAllTime field assignment in
			// loadStockCounts.
			boolean isAllTime = true;
			if (getIntent().hasExtra("IsAllTime")) {
				isAllTime = getIntent().getBooleanExtra("IsAllTime", true);
			}

			// Awaiting rows need both an all-time view and IO on; multiple warehouses alone keep
			// them hidden.
			if (isAllTime && IsOpenIO == 1) {
				awaitingOutStockView.setVisibility(View.VISIBLE);
				awaitingInStockView.setVisibility(View.VISIBLE);
				awaitingInStockView.setText(waitInStockCount);
				awaitingOutStockView.setText(waitOutStockCount);
			} else {
				awaitingOutStockView.setVisibility(View.GONE);
				awaitingInStockView.setVisibility(View.GONE);
			}
		}else{//没有开启进销存业务，不显示待入库、待出库、可用库存
			stockCountView.setLabel("库存数量");
			stockCountView.setText(stockCountText);

			curStockCountView.setVisibility(View.GONE);
			awaitingOutStockView.setVisibility(View.GONE);
			awaitingInStockView.setVisibility(View.GONE);
		}

		// Restricted view shows the stock_among_sobs row from the OnStock extra and always labels
		// the first row as available stock. For example, with IO off and one warehouse, the "库存数量"
		// label set above is replaced here.
		if (!LoginActivity.IsCanEditData && BusiUtil.getProductType() != 2){
			MenuView stockAmongSobsView = (MenuView)findViewById(R.id.stock_among_sobs);
			stockAmongSobsView.setVisibility(View.VISIBLE);
			stockAmongSobsView.setTips(getIntent().getStringExtra("OnStock"), getResources().getColor(R.color.detail_content));
			stockAmongSobsView.isShowArrow(false);
			stockAmongSobsView.setPadding();
			stockCountView.setLabel("可用库存");
			stockCountView.setText(availableStockCount);
		}

		String stockTip6 = getString(R.string.stock_tip6);
		// Type 51 puts stock_tip7 on the locked row; every other type uses stock_tip6.
		String stockTip7 = BusiUtil.getProductType() == 51 ? getString(R.string.stock_tip7) : stockTip6;
		((MenuView) findViewById(R.id.order_stock_count)).setTip(stockTip7);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to the GrowingIO agent before any handling.
		VdsAgent.onClick(this, v);
		if (v.getId() == R.id.stock_running) {
			// Without the stock-detail permission on the stock report menu, a toast is shown and
			// nothing opens.
			if (!BusiUtil.getPermByMenuId(stockReportMenuId, BusiUtil.PERM_STOCK_DETAIL)) {
				AndroidUtil.showToastMessage(this,
						getResources().getString(R.string.no_perm), 1);
				return;
			}
			Intent intent = new Intent();
			// Forwards the query context to the running page. StartTime and EndTime are sent under
			// the keys StartDate and EndDate, and Duration comes from the header text, not from
			// the extra.
			String beginDate = BusiUtil
					.getValueFromIntent(getIntent(), "StartTime");
			String endDate = BusiUtil.getValueFromIntent(getIntent(), "EndTime");
			String ProductId = BusiUtil.getValueFromIntent(getIntent(),
					"ProductId");
			String ProductName = BusiUtil.getValueFromIntent(getIntent(),
					"ProductName");
			String Barcode = BusiUtil.getValueFromIntent(getIntent(), "Barcode");
			String UnitName = BusiUtil.getValueFromIntent(getIntent(), "UnitName");
			String productImg = BusiUtil.getValueFromIntent(getIntent(), "ProductImg");

			String branchId = getIntent().getStringExtra("BranchId"); //分店id
			String warehouseId = getIntent().getStringExtra("WarehouseId"); //仓库id
			String branchName = getIntent().getStringExtra("BranchName");
			String warehouseName = getIntent().getStringExtra("WarehouseName");

			String sobId = getIntent().getStringExtra("SOBId"); //套账id

			String decimalFlag = BusiUtil.getValueFromIntent(getIntent(), "IsDecimal");
			String ProductForm = BusiUtil.getValueFromIntent(getIntent(), "ProductForm");
			String property = BusiUtil.getValueFromIntent(getIntent(), "PropertyList");

			TextView etDuration = (TextView) findViewById(R.id.duration);
			intent.putExtra("IsAllTime", getIntent().getBooleanExtra("IsAllTime", true));
			intent.putExtra("ProductForm", ProductForm);
			intent.putExtra("PropertyList", property);
			intent.putExtra("ProductName", ProductName);
			intent.putExtra("Barcode", Barcode);
			intent.putExtra("Duration", etDuration.getText().toString());
			intent.putExtra("ProductId", ProductId);
			intent.putExtra("StartDate", beginDate);
			intent.putExtra("EndDate", endDate);
			intent.putExtra("UnitName", UnitName);
			intent.putExtra("ProductImg", productImg);

			intent.putExtra("BranchId", branchId);
			intent.putExtra("BranchName", branchName);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("WarehouseName", warehouseName);

			intent.putExtra("SOBId", sobId);

			intent.putExtra("IsDecimal", decimalFlag);

			intent.setClass(this, OrderStockRunningActivity.class);
			this.startActivity(intent);
		} else if (v.getId() == R.id.order_stock_count) {
			// Locked stock detail; this row has a click listener only when no specific WarehouseId
			// was given.
			String ProductId = getIntent().getStringExtra("ProductId");

			Intent intent = new Intent();
			intent.setAction(WiseActions.InventoryStockDetail_Action);
			intent.putExtra("StockType", 5); //库存详情-锁库量
			intent.putExtra("AllCount", ((MenuView) findViewById(R.id.order_stock_count)).getText());
			intent.putExtra("MainUnitName",mainUnitName);
			intent.putExtra("AllCountLabel","锁库量");
			intent.putExtra("ProductId", ProductId); //商品id
			//传递开启多店时，仓库或者门店的传值
			intent.putExtra("BranchId",getIntent().getStringExtra("BranchId"));
			intent.putExtra("WarehouseId",getIntent().getStringExtra("WarehouseId"));
			intent.putExtra("UnitRatio",unitRatio);
			intent.putExtra("UnitName",unitName);
			intent.putExtra("IsDecimal",isDecimal);

			startActivity(intent);
		} else if (v.getId() == R.id.sn) {
			// This id receives clicks only after refreshSnVisibility registered the listener on
			// the serial row.
			String productId = getIntent().getStringExtra("ProductId");
			String branchId = getIntent().getStringExtra("BranchId"); //分店id
			String warehouseId = getIntent().getStringExtra("WarehouseId"); //仓库id

			Intent intent = new Intent();
			intent.setAction(WiseActions.ProductSnList_Action);
			intent.putExtra("ProductId", productId);  //商品id
			intent.putExtra("BranchId", branchId); //分店id
			intent.putExtra("WarehouseId", warehouseId); //仓库id

			this.startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers only if the base activity obtained a SensorManager; onStop unregisters the
		// same listener.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Opens the help page for the stock query module; it is reached from the shake message in the
	 * handler.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.StockQuery_Stock);
		startActivity(intent);
	}

	/**
	 * A failed reply's message is shown in a dialog. A successful ACT_QueryMerchandiseById stores
	 * UnitList and SNManage and then builds the unit selector and serial row; other action names
	 * are ignored. A JSONException, for example from a missing Data object, is printed and leaves
	 * the state unchanged.
	 */
	@Override
	public void handle(Object data, MessageType type) {

		try {
			if (data instanceof BusinessData) {
				BusinessData redData = (BusinessData) data;
				boolean isSuccess = redData.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if (isSuccess) {
					if ("ACT_QueryMerchandiseById"
							.equals(redData.getActionName())) {
						// The field is assigned before setupUnits because showUnitSelector and
						// recalculateMultiUnitCounts read it later.
						this.unitList = redData.getData().getJSONObject("Data").getJSONArray("UnitList");
						snManage = BusiUtil.getValue(redData.getData().getJSONObject("Data"),"SNManage");
						setupUnits(unitList);
						refreshSnVisibility();
					}
				} else {
					this.sendMessageToActivity(
							redData.getData().getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);// 显示消息
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void refreshSnVisibility(){
		LinearLayout llSn = (LinearLayout)findViewById(R.id.sn);
		ImageView ivSn = (ImageView)findViewById(R.id.sn_icon);
		// The serial row shows only when the account has serial numbers enabled and the product's
		// SNManage is "1".
		if(UserLoginInfo.getInstances().getIsOpenSN() && "1".equals(snManage)){
			llSn.setVisibility(View.VISIBLE);
			llSn.setOnClickListener(this);
			ivSn.setVisibility(View.VISIBLE);
		}else{
			llSn.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the main unit as current. The picker becomes clickable only with more than one unit; a
	 * single unit or an empty list hides the unit row.
	 */
	private void setupUnits(JSONArray array){
		unitId = findMainUnitId(array);
		mainUnitName = BusiUtil.getValueFromIntent(getIntent(),"UnitName");
		isDecimal = BusiUtil.getValueFromIntent(getIntent(),"IsDecimal");
		xvUnit = (SelectView) findViewById(R.id.sv_unit);
		xvUnit.setText(mainUnitName);
		if(array.length() > 1){
			xvUnit.setOnClickListener(v -> showUnitSelector(array, v));
		}else{
			findViewById(R.id.ll_unit).setVisibility(View.GONE);
		}
	}

	private void showUnitSelector(JSONArray array, View v){
		Intent intent = new Intent();
		intent.setAction(WiseActions.BillProductUnitSelect_Action);
		intent.putExtra("UnitList",array.toString());
		intent.putExtra("UnitId",unitId);
		// Request code 1 is the only one that onActivityResult handles.
		startActivityForResult(intent, 1);
	}

	/**
	 * Returns the UnitId of the entry whose IsMainUnit is 1. If several match, the last one wins;
	 * if none match, "" is returned. A JSONException stops the scan and returns what was found so
	 * far.
	 */
	private String findMainUnitId(JSONArray array){

		int length = array.length();
		String unitId = "";
		try {
			for(int i = 0;i < length;i++){
				JSONObject jsonObject = array.getJSONObject(i);
				int isMainUnit = jsonObject.getInt("IsMainUnit");
				if(isMainUnit == 1){
					unitId = jsonObject.getString("UnitId");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return unitId;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled, and null data changes nothing. xvUnit and unitList
		// already exist here because the picker can be launched only from the listener that
		// setupUnits installs.
		if(data != null&& 1==requestCode){
			unitId = data.getStringExtra("UnitId");
			unitName = data.getStringExtra("UnitName");
			xvUnit.setText(unitName);
			unitRatio = data.getStringExtra("UnitRatio");
			recalculateMultiUnitCounts();
		}
	}

	/**
	 * Rebuilds every count in the chosen unit with getMultiUnitCount, from the ratio, main and
	 * chosen unit names, raw value, decimal flag and digits, instead of the main-unit formatting
	 * used at start.
	 */
	private void recalculateMultiUnitCounts(){
		stockCountText = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"StockCount"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());

		// Money totals and cost are taken from the Intent again unchanged; only sale and wholesale
		// prices follow the unit.
		productCost = BusiUtil.getValueFromIntent(getIntent(), "ProductCost");
		productAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductAmt");
		productSaleAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductSaleAmt");

		initStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"InitStockCount"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		outputStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"OutputStockCount"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		inputStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"InputStockCount"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		previousPeriodStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"PreviousPeriodStockCount"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		currentPeriodStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"CurrentPeriodStockCount"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		waitInStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"WInStockCountStr"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		waitOutStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"WOutStockCountStr"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		availableStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"AvailableStockStr"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());
		orderStockCount = StringUtil.getMultiUnitCount(unitRatio,mainUnitName,unitName,
				BusiUtil.getValueFromIntent(getIntent(),"OrderStockCountStr"),isDecimal,
				UserLoginInfo.getInstances().getCountDecimalDigits());

		// Finds the picked unit in unitList and takes its SalePrice and PFPrice where present; a
		// missing key keeps the previous price. The list id is lowercased before it is compared
		// with unitId.
		int length = unitList.length();
		for(int i = 0;i < length;i++){
			try {
				JSONObject jsonObject = unitList.getJSONObject(i);
				String id = jsonObject.getString("UnitId");
				if(id.toLowerCase().equals(unitId)){
					if (jsonObject.has("SalePrice")) {
						productSalePrice = jsonObject.getString("SalePrice");
					}
					if (jsonObject.has("PFPrice")) {
						productPfPrice = jsonObject.getString("PFPrice");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Renders the recomputed values through the same path used at start.
		refreshStockFields();
	}

}
