/*
 * Shows one product's stock figures, all taken from the launching Intent's extras, and lays them
 * out by product type, the IsOpenIO flag, the multi-warehouse setting and the IsAllTime extra.
 * onCreate calls initProductPage, which fills the header and stock rows from the extras and then
 * queries the product by id; handle receives that reply and builds the unit selector from its
 * UnitList. Picking another unit comes back through onActivityResult, which rewrites every count
 * string in that unit and reruns refreshStockViews, so the text fields are state shared by those
 * methods. Several rows open a detail screen tagged with a StockType code, and shakeHandler's
 * message 10 opens the help page.
 */
package com.obbedor.wise.seller.order.stock;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.stock.OrderStockRunningActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStockInOutStatisticsActivity extends BaseActivity implements OnClickListener {
	public static String stockReportMenuId = "130103";

	/**
	 * Ratio of the chosen unit, set only in onActivityResult; until a unit is picked it is null,
	 * and the detail screens receive that null as "UnitRatio".
	 */
	private String unitRatio;

	/**
	 * Copy of the IsDecimal extra, set in setupUnitSelector, so it stays null until the product
	 * query succeeds; the detail intents send this value, not isDecimal.
	 */
	private String decimalFlag;
	JSONArray unitList;
	String isDecimal;
	/**
	 * Display strings for each count, each with a unit name appended; bindStockFields fills them
	 * in the base unit, recalcMultiUnitCounts overwrites them in the chosen unit, and
	 * refreshStockViews writes them to the views.
	 */
	String stockCountText;
	String costPrice;
	String productAmt;
	String productSaleAmt;
	String initStockCountText;
	String outputStockCountText;
	String inputStockCountText;
	String wInStockCountText;
	String wOutStockCountText;
	String availableStockText;
	String orderStockCountText;
	/**
	 * Read from the IsAllTime extra with a default of true; refreshStockViews uses it to switch
	 * between the full layout and the reduced period layout.
	 */
	boolean isAllTime;
	FormEditText curStockCountView;
	FormEditText costPriceView;
	FormEditText costPrice2View;
	FormEditText allAmtView;
	FormEditText allSaleAmtView;
	FormEditText initStockCountView;
	FormEditText outCountView;
	FormEditText inCountView;
	FormEditText awaitingOutStockView;
	FormEditText awaitingInStockView;
	MenuView orderStockCountView;
	FormEditText stockCountView;
	private SelectView unitSelectView;
	/**
	 * Id of the selected unit, first the entry flagged IsMainUnit, later the id returned by the
	 * unit picker; it is sent back to the picker as the current choice.
	 */
	private String unitId;
	/**
	 * Starts as the UnitName extra and is replaced by the picker's UnitName, so it always names
	 * the unit that the count strings are shown in.
	 */
	private String unitName;
	/**
	 * Base unit name, set from the UnitName extra only after the product query succeeds; until
	 * then the detail intents carry null for "MainUnitName".
	 */
	private String mainUnitName;
	/**
	 * Kept as a field because the image click listener reads it at click time, after
	 * bindProductHeader has returned.
	 */
	String productImageUrl = "";
	/**
	 * Both tips are shown together by the iv_tip alert; stockSelfCheckTip starts empty, and
	 * bindStockFields reads that empty value before setting it.
	 */
	String stockFormulaTip = "";
	String stockSelfCheckTip = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// shakeHandler is an instance field initialized at construction, so it is already non-null
		// here; the listener must exist before onResume tries to register it.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		// The layout must be set before initProductPage, because every bind step looks views up
		// with findViewById.
		this.setContentView(R.layout.order_in_out_statistics);
		initProductPage();
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * activity.
	 */
	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					// 摇一摇跳到帮助
					if (!IsOpenHelpPage) {
						shakeAction();
					}
					break;

			}
		}
	};


	private boolean showOnStock = false; //是否展示在途库存

	/**
	 * 商品参数
	 */
	private void initProductPage() {

		// Must be computed before bindStockFields runs, because the formula tip there appends the
		// on-stock term from this flag; refreshStockViews repeats the same test to show the
		// on-stock row.
		showOnStock = !LoginActivity.IsCanEditData && BusiUtil.getProductType()!=2;
		((TitleBarView) this.findViewById(R.id.titleBar)).setTitle("商品库存");
		// Clicks on this row go to the activity's own onClick, which opens
		// OrderStockRunningActivity.
		this.findViewById(R.id.stock_running).setOnClickListener(this);

		bindProductHeader();
		// Ends by calling refreshStockViews, so the rows already show the Intent values before the
		// product query returns.
		bindStockFields();

		try {
			// Only the unit list is taken from the reply, in handle; if the request throws, the
			// error is printed and the unit selector is never set up.
			saleAndstorageBusiness.queryMerchandiseById("", BusiUtil.getValueFromIntent(this.getIntent(), "ProductId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void bindProductHeader() {
		String productName = BusiUtil.getValueFromIntent(getIntent(), "ProductName");
		String duration = BusiUtil.getValueFromIntent(getIntent(), "Duration");
		productImageUrl = BusiUtil.getValueFromIntent(getIntent(), "ProductImg");
		String product_form = BusiUtil.getValueFromIntent(getIntent(), "ProductForm");
		String property_list = BusiUtil.getValueFromIntent(getIntent(), "PropertyList");
		TextView productView = (TextView) this.findViewById(R.id.product_name);
		ImageView productImgView = (ImageView) findViewById(R.id.product_image);
		productImgView.setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				showProductImage(productImageUrl);
			}
		});
		TextView durationView = (TextView) this.findViewById(R.id.duration);
		// For product type 2 the property list is dropped from the title.
		if (BusiUtil.getProductType() == 2) property_list = "";
		// Empty parts are skipped along with their slash; for example name "Tea", form "Box" and
		// empty properties give "Tea/Box", and adding properties "Red" gives "Tea/Box/Red".
		productView.setText(productName + (StringUtil.isStringEmpty(product_form) ? "" : ("/" + product_form))
				+ (StringUtil.isStringEmpty(property_list) ? "" : "/" + property_list));
		durationView.setText(duration);
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this, isHidePicture);
		// With no image URL the ImageView keeps whatever the layout gives it.
		if (StringUtil.isStringNotEmpty(productImageUrl)) {
			asyncImageLoader.loadDrawableByPicasso(productImgView, productImageUrl, R.drawable.no_photo);
		}

		String BranchName = BusiUtil.getValueFromIntent(getIntent(), "BranchName");
		String warehouseName = BusiUtil.getValueFromIntent(getIntent(), "WarehouseName");

		LinearLayout branchLL = (LinearLayout) findViewById(R.id.branchLL);
		TextView branchView = (TextView) findViewById(R.id.branch);
		TextView warehouseNameView = (TextView) findViewById(R.id.warehousename);

		// The right side reduces to "system branch or has Perm_LookOtherBranch"; product types 1
		// and 51 show the warehouse row only in that case, with the fixed all-warehouses text when
		// no WarehouseName was passed.
		if ((1 == BusiUtil.getProductType() || 51 == BusiUtil.getProductType()) && (UserLoginInfo.getInstances().getIsSysBranch()
				|| (!UserLoginInfo.getInstances().getIsSysBranch() && BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)))) {
			if (StringUtil.isStringNotEmpty(warehouseName)) {
				warehouseNameView.setText(warehouseName);
			} else {
				warehouseNameView.setText("全部仓库");
			}
		} else {
			// Type 0 shows the warehouse row whatever the permissions; every other type hides it,
			// and any of those but type 2 also hides the initial-stock row.
			if (BusiUtil.getProductType() == 0) {
				if (StringUtil.isStringNotEmpty(warehouseName)) {
					warehouseNameView.setText(warehouseName);
				} else {
					warehouseNameView.setText("全部仓库");
				}
			} else {
				findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
				if (2 != BusiUtil.getProductType()) {
					findViewById(R.id.init_stock_count).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 库存
	 */
	private void bindStockFields() {
		// 本位单位单位
		unitName = BusiUtil.getValueFromIntent(getIntent(), "UnitName");

		// 是否小数位
		isDecimal = BusiUtil.getValueFromIntent(getIntent(), "IsDecimal");

		// 库存
		stockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "StockCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		// Money values are stored as passed, with no unit and no formatting; refreshStockViews
		// substitutes "0" for empty cost or amount.
		costPrice = BusiUtil.getValueFromIntent(getIntent(), "ProductCost");
		productAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductAmt");
		productSaleAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductSaleAmt");
		initStockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "InitStockCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		outputStockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "OutputStockCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		inputStockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "InputStockCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		wInStockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "WInStockCountStr"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		wOutStockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "WOutStockCountStr"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		availableStockText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "AvailableStockStr"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		orderStockCountText = StringUtil.getCountByUnit(BusiUtil.getValueFromIntent(getIntent(), "OrderStockCountStr"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;
		isAllTime = getIntent().getBooleanExtra("IsAllTime", true);

		stockCountView = (FormEditText) this.findViewById(R.id.stock_count);
		stockCountView.initLabel(1.56f);
		// Only when no WarehouseId was passed does the row get an arrow and open the stock detail
		// screen; with a single warehouse the figure is shown without a drill-down.
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))) {
			stockCountView.getArrow().setVisibility(View.INVISIBLE);
		} else {
			stockCountView.getArrow().setVisibility(View.VISIBLE);
			stockCountView.getMain().setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					String pId = getIntent().getStringExtra("ProductId");
					Intent intent = new Intent();
					intent.setAction(WiseActions.InventoryStockDetail_Action);
					intent.putExtra("ProductId", pId);
					// StockType picks the figure on the detail screen: 1 here for available stock,
					// then 2 for current stock, 4 for awaiting-out, 3 for awaiting-in and 5 for
					// locked stock in onClick.
					intent.putExtra("StockType", 1);
					// The text sent is the view's current text, so it carries whichever unit was
					// last chosen.
					intent.putExtra("AllCount", stockCountView.getText());
					intent.putExtra("MainUnitName", mainUnitName);
					intent.putExtra("AllCountLabel", "可用库存");
					intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
					intent.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
					intent.putExtra("UnitRatio", unitRatio);
					intent.putExtra("UnitName", unitName);
					intent.putExtra("IsDecimal", decimalFlag);
					startActivity(intent);
				}
			});
		}
		// Product type 51 picks its formula from UserLoginInfo.getIsOpenIO; every other type uses
		// the inherited IsOpenIO value together with the multi-warehouse setting.
		if(BusiUtil.getProductType() == 51){
			if (UserLoginInfo.getInstances().getIsOpenIO()){
				stockFormulaTip = "期初库存+入库量-出库量+待入库库存量-待出库库存量-锁库量";
			}else{
				stockFormulaTip = "可用库存量=期初库存+入库量-出库量-锁库量";
			}
		}else {
			// If IsOpenIO is neither 0 nor 1, no branch matches and the tip keeps its initial
			// empty value.
			if (IsOpenIO == 1 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				stockFormulaTip = "可用库存=当前存货+待入库数量-待出库数量-锁库量";
			} else if (IsOpenIO == 0 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				// On the single call from onCreate, stockSelfCheckTip is still empty, so the
				// formula becomes empty and only the self-check line set below appears in the
				// alert, unless showOnStock replaces it with the available-stock formula.
				stockFormulaTip = stockSelfCheckTip;
				stockSelfCheckTip = "";
				if (showOnStock){
					stockFormulaTip = "可用库存=当前存货-锁库量";
				}
			} else if (IsOpenIO == 0 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				stockFormulaTip = "可用库存=当前存货-锁库量";
			} else if (IsOpenIO == 1 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				stockFormulaTip = "可用库存=当前存货+待入库数量-待出库数量-锁库量";
			}
			// For example, IsOpenIO 1 in single-warehouse mode with showOnStock true gives the
			// await-based formula followed by "+在途库存".
			if (showOnStock){
				stockFormulaTip = stockFormulaTip + "+在途库存";
			}
		}

		// Set after the formula is chosen, so every branch shows this self-check line as the
		// alert's second text.
		stockSelfCheckTip = "若您希望进行库存自检，可摇一摇手机查看更多帮助。";
		this.findViewById(R.id.iv_tip).setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				// Reads both tip fields when clicked, so it shows their values after
				// bindStockFields has finished.
				alert(stockFormulaTip, stockSelfCheckTip, "提示", "知道了", null, 1);
			}
		});
		curStockCountView = (FormEditText) this.findViewById(R.id.cur_stock_count);
		curStockCountView.initLabel(1.56f);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))) {
			curStockCountView.getArrow().setVisibility(View.INVISIBLE);
		} else {
			curStockCountView.getArrow().setVisibility(View.VISIBLE);
			curStockCountView.getMain().setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					String pId = getIntent().getStringExtra("ProductId");
					Intent intent = new Intent();
					intent.setAction(WiseActions.InventoryStockDetail_Action);
					intent.putExtra("StockType", 2);
					intent.putExtra("AllCount", curStockCountView.getText());
					intent.putExtra("MainUnitName", mainUnitName);
					intent.putExtra("ProductId", pId);
					intent.putExtra("AllCountLabel", "当前存货");
					intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
					intent.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
					intent.putExtra("UnitRatio", unitRatio);
					intent.putExtra("UnitName", unitName);
					intent.putExtra("IsDecimal", decimalFlag);
					startActivity(intent);
				}
			});
		}
		costPriceView = (FormEditText) this.findViewById(R.id.cost_price);
		allAmtView = (FormEditText) this.findViewById(R.id.all_amt);
		allSaleAmtView = (FormEditText) this.findViewById(R.id.all_sale_amt);
		initStockCountView = (FormEditText) this.findViewById(R.id.init_stock_count);
		outCountView = (FormEditText) this.findViewById(R.id.out_count);
		inCountView = (FormEditText) this.findViewById(R.id.in_count);
		awaitingOutStockView = (FormEditText) this.findViewById(R.id.awaiting_out_stock);
		awaitingOutStockView.initLabel(1.52f);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))) {
			awaitingOutStockView.getArrow().setVisibility(View.INVISIBLE);
		} else {
			awaitingOutStockView.getArrow().setVisibility(View.VISIBLE);
			awaitingOutStockView.getMain().setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					String pId = getIntent().getStringExtra("ProductId");
					Intent intent = new Intent();
					intent.setAction(WiseActions.InventoryStockDetail_Action);
					intent.putExtra("StockType", 4);
					intent.putExtra("AllCount", awaitingOutStockView.getText());
					intent.putExtra("MainUnitName", mainUnitName);
					intent.putExtra("AllCountLabel", "待出库库存");
					intent.putExtra("ProductId", pId);
					intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
					intent.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
					intent.putExtra("UnitRatio", unitRatio);
					intent.putExtra("UnitName", unitName);
					intent.putExtra("IsDecimal", decimalFlag);
					startActivity(intent);
				}
			});
		}

		awaitingInStockView = (FormEditText) this.findViewById(R.id.awaiting_in_stock);
		awaitingInStockView.initLabel(1.52f);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))) {
			awaitingInStockView.getArrow().setVisibility(View.INVISIBLE);
		} else {
			awaitingInStockView.getArrow().setVisibility(View.VISIBLE);
			awaitingInStockView.getMain().setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					String pId = getIntent().getStringExtra("ProductId");
					Intent intent = new Intent();
					intent.setAction(WiseActions.InventoryStockDetail_Action);
					intent.putExtra("StockType", 3);
					intent.putExtra("AllCount", awaitingInStockView.getText());
					intent.putExtra("MainUnitName", mainUnitName);
					intent.putExtra("ProductId", pId);
					intent.putExtra("AllCountLabel", "待入库库存");
					intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
					intent.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
					intent.putExtra("UnitRatio", unitRatio);
					intent.putExtra("UnitName", unitName);
					intent.putExtra("IsDecimal", decimalFlag);
					startActivity(intent);
				}
			});
		}

		// Same WarehouseId rule as the rows above, but the click goes to the activity's onClick,
		// branch order_stock_count.
		orderStockCountView = (MenuView) this.findViewById(R.id.order_stock_count);
		if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))) {
			orderStockCountView.isShowArrow(false);
		} else {
			orderStockCountView.isShowArrow(true);
			orderStockCountView.initLabel(1.97f);
			orderStockCountView.setOnClickListener(this);
		}

		costPrice2View = (FormEditText) this.findViewById(R.id.cost_price2);

		// Multi-warehouse makes the locked-stock row visible; refreshStockViews hides it again
		// when IsAllTime is false.
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
			this.findViewById(R.id.order_stock_count).setVisibility(View.VISIBLE);
		}
		// First render from the base-unit strings; recalcMultiUnitCounts calls this again after
		// every unit change.
		refreshStockViews();
	}

	/**
	 * 根据权限刷新界面
	 */
	private void refreshStockViews() {
		// 权限控制
		// 成本价格
		if (BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)) {
			// Cost and total amount are shown only with Perm_CBPrice, and otherwise use the
			// no-permission text; both cost views get the same value because only one of them is
			// visible at a time.
			costPriceView.setText(StringUtil.isStringEmpty(costPrice) ? "0" : costPrice);
			costPrice2View.setText(StringUtil.isStringEmpty(costPrice) ? "0" : costPrice);
			allAmtView.setText(StringUtil.isStringEmpty(productAmt) ? "0" : productAmt);
		} else {
			costPrice2View.setNoPermText();
			costPriceView.setNoPermText();
			allAmtView.setNoPermText();
		}

		// 零售价
		if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
			// Unlike cost, an empty sale amount is shown as passed, not as "0".
			allSaleAmtView.setText(productSaleAmt);
		} else {
			allSaleAmtView.setNoPermText();
		}

		initStockCountView.setText(initStockCountText);
		outCountView.setText(outputStockCountText);
		inCountView.setText(inputStockCountText);

		// The all-time layout shows balances (stock, cost, amount, current stock, locked stock);
		// otherwise only flow figures remain, and cost moves to costPrice2View.
		if (isAllTime) {
			stockCountView.setVisibility(View.VISIBLE);
			costPriceView.setVisibility(View.VISIBLE);
			allAmtView.setVisibility(View.VISIBLE);
			// Type 2 products never get the initial-stock row here.
			if (2 != BusiUtil.getProductType())
				initStockCountView.setVisibility(View.VISIBLE);

			costPrice2View.setVisibility(View.GONE);
			curStockCountView.setVisibility(View.VISIBLE);
			outCountView.setTopLineVisiable(true);
			allSaleAmtView.setVisibility(View.VISIBLE);
			((MenuView) this.findViewById(R.id.order_stock_count)).setTips(orderStockCountText,
					getResources().getColor(R.color.detail_content));
		} else {
			stockCountView.setVisibility(View.GONE);
			findViewById(R.id.fl_stock_count).setVisibility(View.GONE);
			costPriceView.setVisibility(View.GONE);
			allAmtView.setVisibility(View.GONE);
			initStockCountView.setVisibility(View.GONE);
			costPrice2View.setVisibility(View.VISIBLE);
			curStockCountView.setVisibility(View.GONE);
			outCountView.setTopLineVisiable(false);
			allSaleAmtView.setVisibility(View.GONE);
			this.findViewById(R.id.order_stock_count).setVisibility(View.GONE);
		}

		// Outside online mode both price rows are hidden, whatever the permission checks above
		// set.
		if (!BusiUtil.isOnlinePattern()) {
			findViewById(R.id.ll_price_line).setVisibility(View.GONE);
			findViewById(R.id.ll_price).setVisibility(View.GONE);
		}

		// 库存
		if (IsOpenIO != 1 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
			// 当前库存等于库存，无待入，待出，和锁库量
			stockCountView.setLabel("库存数量");
			stockCountView.setText(stockCountText);
			curStockCountView.setVisibility(View.GONE);// 隐藏当前库存项
			awaitingOutStockView.setVisibility(View.GONE);// 隐藏待出库存项
			awaitingInStockView.setVisibility(View.GONE);// 隐藏待入库存项
		} else {
			stockCountView.setLabel("可用库存");
			stockCountView.setText(availableStockText);
			curStockCountView.setText(stockCountText);

			// This local hides the isAllTime field; it reads the same extra with the same default
			// of true, so both hold the same value.
			boolean isAllTime = true;// 是否是全期间

			if (this.getIntent().hasExtra("IsAllTime")) {
				isAllTime = this.getIntent().getBooleanExtra("IsAllTime", true);
			}

			LogUtil.d("12345666", isAllTime + "123");
			LogUtil.d("12345777", UserLoginInfo.getInstances().getIsOpenMultiWarehouse() + "123");
			// Awaiting rows appear only for the all-time view with IsOpenIO exactly 1;
			// multi-warehouse with IsOpenIO 0 reaches the other branch and hides them.
			if (isAllTime && IsOpenIO == 1) {
				awaitingOutStockView.setVisibility(View.VISIBLE);
				awaitingInStockView.setVisibility(View.VISIBLE);
				awaitingInStockView.setText(wInStockCountText);
				awaitingOutStockView.setText(wOutStockCountText);
			} else {
				awaitingOutStockView.setVisibility(View.GONE);
				awaitingInStockView.setVisibility(View.GONE);
			}

		}

		// 显示在途库存
		if (!LoginActivity.IsCanEditData && BusiUtil.getProductType()!=2){
			MenuView mv = ((MenuView) this.findViewById(R.id.stock_among_sobs));
			mv.setVisibility(View.VISIBLE);
			// The OnStock extra is shown as passed, with no unit formatting, so changing the unit
			// does not change it.
			mv.setTips(getIntent().getStringExtra("OnStock"),getResources().getColor(R.color.detail_content));
			mv.isShowArrow(false);
			mv.setPadding();

			stockCountView.setLabel("可用库存");
			stockCountView.setText(availableStockText);
		}


		// Type 51 gets the online-order locking tip; every other type gets the multi-warehouse
		// locking tip.
		String txt = BusiUtil.getProductType() == 51 ? "网店订单在接单前及多仓销售订单审核后均会锁定本地库存"
				: "开启多仓后，已审核未转销售的商品在未关闭的订单中会锁定本地仓库的库存。";
		((MenuView)findViewById(R.id.order_stock_count)).setTip(txt);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Builds the running-ledger intent from the same extras this screen received; StartTime
		// and EndTime are passed on as StartDate and EndDate.
		if (v.getId() == R.id.stock_running) {
			Intent newInte = new Intent();
			String startTime = BusiUtil.getValueFromIntent(getIntent(),
					"StartTime");
			String endTime = BusiUtil.getValueFromIntent(getIntent(), "EndTime");
			String ProductId = BusiUtil.getValueFromIntent(getIntent(),
					"ProductId");
			String ProductName = BusiUtil.getValueFromIntent(getIntent(),
					"ProductName");
			String barcode = BusiUtil.getValueFromIntent(getIntent(), "Barcode");
			String UnitName = BusiUtil.getValueFromIntent(getIntent(),
					"UnitName");
			String ProductImg = BusiUtil.getValueFromIntent(getIntent(),
					"ProductImg");

			String BranchId = getIntent().getStringExtra("BranchId");
			String WarehouseId = getIntent().getStringExtra("WarehouseId");
			String BranchName = getIntent().getStringExtra("BranchName");
			String WarehouseName = getIntent().getStringExtra("WarehouseName");
			String SOBId = getIntent().getStringExtra("SOBId");
			String is_decimal = BusiUtil.getValueFromIntent(getIntent(),
					"IsDecimal");

			String product_form = BusiUtil.getValueFromIntent(getIntent(), "ProductForm");
			String property_list = BusiUtil.getValueFromIntent(getIntent(), "PropertyList");
			TextView durationView = (TextView) this.findViewById(R.id.duration);

			newInte.putExtra("ProductForm", product_form);
			newInte.putExtra("PropertyList", property_list);
			newInte.putExtra("ProductName", ProductName);
			newInte.putExtra("Barcode", barcode);
			// The duration is taken from the displayed TextView, which bindProductHeader filled
			// from the Duration extra.
			newInte.putExtra("Duration", durationView.getText().toString());
			newInte.putExtra("ProductId", ProductId);
			newInte.putExtra("StartDate", startTime);
			newInte.putExtra("EndDate", endTime);
			newInte.putExtra("UnitName", UnitName);
			newInte.putExtra("ProductImg", ProductImg);
			newInte.putExtra("BranchId",BranchId);
			newInte.putExtra("BranchName",BranchName);
			newInte.putExtra("WarehouseId",WarehouseId);
			newInte.putExtra("WarehouseName",WarehouseName);
			newInte.putExtra("SOBId", SOBId);
			newInte.putExtra("IsDecimal", is_decimal);
			newInte.setClass(this, OrderStockRunningActivity.class);
			startActivity(newInte);
		} else if (v.getId() == R.id.order_stock_count) {
			//锁库量
			String pId = getIntent().getStringExtra("ProductId");
			Intent intent = new Intent();
			intent.setAction(WiseActions.InventoryStockDetail_Action);
			intent.putExtra("StockType", 5);
			// Sends the row's current text, which holds the locked-stock count in the last chosen
			// unit.
			intent.putExtra("AllCount", ((MenuView)findViewById(R.id.order_stock_count)).getText());
			intent.putExtra("MainUnitName", mainUnitName);
			intent.putExtra("AllCountLabel", "锁库量");
			intent.putExtra("ProductId", pId);
			intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
			intent.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
			intent.putExtra("UnitRatio", unitRatio);
			intent.putExtra("UnitName", unitName);
			intent.putExtra("IsDecimal", decimalFlag);
			startActivity(intent);
		}
	}

	/**
	 * ACTION RESULT
	 *
	 * @param msg
	 * @param type
	 */
	@Override
	public void handle(Object msg, MessageType type) {
		try {
			// Replies that are not BusinessData are ignored; a failed reply shows its RP_Message
			// in a dialog, and a successful reply for any other action is ignored.
			if (msg instanceof BusinessData) {
				BusinessData data = (BusinessData) msg;
				if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {

					if ("ACT_QueryMerchandiseById".equals(data.getActionName())) {
						// A reply lacking Data or UnitList throws JSONException, which is printed,
						// and the selector then stays unset.
						unitList = data.getData().getJSONObject("Data").getJSONArray("UnitList");
						setupUnitSelector(unitList);
					} 
				} else {
					this.sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called once the product query succeeds; it fixes the base unit from the Intent and makes the
	 * unit row clickable only when the product has more than one unit.
	 */
	private void setupUnitSelector(final JSONArray unitArray) {
		unitId = findMainUnitId(unitArray);
		// The base unit name comes from the Intent, not from the returned array.
		mainUnitName = BusiUtil.getValueFromIntent(getIntent(), "UnitName");
		decimalFlag = BusiUtil.getValueFromIntent(getIntent(), "IsDecimal");
		unitSelectView = (SelectView) findViewById(R.id.sv_unit);
		unitSelectView.setText(mainUnitName);
		// With one unit or none there is nothing to choose, so the whole unit row is hidden.
		if (unitArray.length() > 1) {
			unitSelectView.setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					Intent intent = new Intent();
					intent.setAction(WiseActions.BillProductUnitSelect_Action);
					intent.putExtra("UnitList", unitArray.toString());
					intent.putExtra("UnitId", unitId);
					// Request code 1 is the one onActivityResult checks for.
					startActivityForResult(intent, 1);
				}
			});
		}else {
			findViewById(R.id.ll_unit).setVisibility(View.GONE);
		}
	}

	/**
	 * Scans the whole array, so if several entries have IsMainUnit 1 the last one wins; with none
	 * it returns "".
	 */
	private String findMainUnitId(JSONArray unitArray) {
		String unitId = "";
		try {
			for (int i = 0; i < unitArray.length(); i++) {
				JSONObject obj = unitArray.getJSONObject(i);
				if (obj.getInt("IsMainUnit") == 1) {
					unitId = obj.getString("UnitId");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return unitId;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker usually returns no data and is ignored; resultCode is not checked, so
		// any returned data with request code 1 is applied.
		if (data != null) {
			if (1 == requestCode) {
				// unitSelectView is set in setupUnitSelector, and this result only comes back from
				// the picker opened there.
				unitId = data.getStringExtra("UnitId");
				unitName = data.getStringExtra("UnitName");
				unitSelectView.setText(unitName);
				unitRatio = data.getStringExtra("UnitRatio");
				recalcMultiUnitCounts();
			}
		}
	}

	/**
	 * Reformats every count from the raw Intent extras, never from the already formatted text, so
	 * switching units repeatedly does not pile up conversions.
	 */
	private void recalcMultiUnitCounts() {
		// getMultiUnitCount gets the chosen unit's ratio and name along with the base unit name,
		// and returns the count expressed in the chosen unit.
		stockCountText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "StockCount"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		// Money extras are reread unchanged; they do not depend on the unit.
		costPrice = BusiUtil.getValueFromIntent(getIntent(), "ProductCost");
		productAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductAmt");
		productSaleAmt = BusiUtil.getValueFromIntent(getIntent(), "ProductSaleAmt");
		initStockCountText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "InitStockCount"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		outputStockCountText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "OutputStockCount"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		inputStockCountText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "InputStockCount"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		wInStockCountText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "WInStockCountStr"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		wOutStockCountText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "WOutStockCountStr"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		availableStockText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "AvailableStockStr"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		orderStockCountText = StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
				BusiUtil.getValueFromIntent(getIntent(), "OrderStockCountStr"), decimalFlag, UserLoginInfo.getInstances().getCountDecimalDigits());
		// Reapplies the permission and visibility rules as well as the text, so the layout matches
		// the first render.
		refreshStockViews();
	}

	/**
	 * 重载
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager comes from BaseActivity; when it is null no listener is registered, and
		// shaking does nothing.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregisters in onStop, the counterpart of the registration in onResume, so the listener
		// stays active while the screen is partly covered.
		if (sensorManager != null) sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * 摇一摇，跳转到帮助页
	 */
	public void shakeAction() {
		// baseContext comes from BaseActivity; the help page opens on the stock-query module.
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.StockQuery_Stock);
		startActivity(intent);
	}
}
