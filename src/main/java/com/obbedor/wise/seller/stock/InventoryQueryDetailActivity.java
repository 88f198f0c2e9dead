/*
 * Shows one product's stock and price detail, loaded through a chain of server requests. onCreate
 * asks for the real-time IO setting, and handle stores it in the static IsOpenIO and then asks for
 * the SN setting. The SN result triggers query(), whose detail result is rendered by setFormData.
 * Which rows, labels and tip texts appear depends on IsOpenIO, the multi-warehouse login setting,
 * isStockReadOnly and the price permissions, and calculateStockTotals, refreshCountViews and
 * onClick repeat those tests, so they must stay in step. The update button re-fetches and sums
 * per-warehouse stock, the unit row picks a display unit, the rows open detail screens, and sensor
 * messages open a help page.
 */
package com.obbedor.wise.seller.stock;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obbedor.wise.seller.adapter.InventoryqueryListDataAdapter;

/**
 * 商品库存详情页面
 */
public class InventoryQueryDetailActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Both business objects are created in initViews and stay null until then. Their replies are
     * matched by action name in handle.
     */
    SalesProfitBusiness salesProfitBusiness = null;
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    /**
     * Created only in setFormData and only when the product has an image URL, so it stays null for
     * products without one.
     */
    AsyncImageLoader imageLoader = null;

    /**
     * The count fields hold display strings. setFormData fills them from the detail response,
     * already rounded for the login's count decimal digits, and calculateStockTotals overwrites
     * them with summed totals after an update. refreshCountViews reads them to redraw the rows in
     * the selected unit.
     */
    String stockCount = "";//商品总库存
    String availableStockCount = "";//可用库存
    String awaitingInStockCount = "";//待入库数量
    String awaitingOutStockCount = "";//待出库数量
    /**
     * Both tip strings are built in setFormData and passed together to the alert opened by the tip
     * icons.
     */
    String tipMessage = "";//库存提示
    String selfCheckTip = "";//自检提示
    String orderStockCount = "";//锁库量
    /**
     * Name of the UnitList entry whose IsMainUnit is 1. Every count string shown on the page is
     * built against it.
     */
    String mainUnitName = "";//主计量单位
    /**
     * UnitList array from the detail response. It is sent as JSON text to the unit and price
     * screens and searched by formatPrice.
     */
    JSONArray unitList = null;
    /**
     * Read from the launch intent in query() and forwarded by onClick to every detail and list
     * screen. getStringExtra gives null when the extra was not sent.
     */
    String warehouseId = "";
    String branchId = "";

    /**
     * Kept as fields because refreshCountViews rewrites the prices after a unit change.
     */
    MenuView pfPriceView = null;//批发价
    MenuView salePriceView = null;//零售价

    /**
     * Per-warehouse stock entries from the last update request. It is set to null when that reply
     * had no StockList.
     */
    JSONArray stockList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sensorHandler is an instance field initialised before onCreate runs, so the listener
        // gets a live handler. onResume registers the listener with the accelerometer.
        sensorEventListener = new JoyinWiseSensorEventListener(sensorHandler);
        setContentView(R.layout.inventory_query_detail);

        // initViews must run first because it creates saleAndStorageBusiness, which
        // queryRealTimeIo uses straight away.
        initViews();
        // Starts the request chain. The product detail is not requested until both the IO reply
        // and the SN reply have arrived in handle.
        queryRealTimeIo();
    }

    private void initViews() {
        // Without view permission for menuId a toast is shown and finish() is called. finish()
        // does not leave this method, so the rest of the setup and the first request in onCreate
        // still run.
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(this,
                    getResources().getString(R.string.no_perm),
                    Toast.LENGTH_LONG);
            this.finish();
        }

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        salesProfitBusiness = new SalesProfitBusiness(this);

        TitleBarView titleTabBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleTabBarView.setTitle("商品库存");

        // The locked-stock rows of both the IO-on and the IO-off layout are visible only with
        // multi-warehouse on. setFormData fills them under the same test.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            findViewById(R.id.order_stock_count).setVisibility(View.VISIBLE);
            findViewById(R.id.order_stock_count_close_io).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.order_stock_count).setVisibility(View.GONE);
            findViewById(R.id.order_stock_count_close_io).setVisibility(View.GONE);
        }
    }

    /**
     * First request of the chain. A JSONException while building it is only printed, and the chain
     * does not continue from here.
     */
    private void queryRealTimeIo() {
        try {
            saleAndStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from handle once the SN setting is known. It reads the product, warehouse and branch
     * ids from the launch intent and keeps the last two for onClick. The detail reply comes back
     * as ACT_InventoryStockDetail.
     */
    public void query() {
        try {
            String id = getIntent().getStringExtra("ProductId");
            warehouseId = getIntent().getStringExtra("WarehouseId");
            branchId = getIntent().getStringExtra("BranchId");
            salesProfitBusiness.queryMerchandiseStockDetail(branchId, warehouseId, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each result by its action name, and results that are not BusinessData are
     * ignored. A missing or non-boolean success flag throws JSONException, which is caught and
     * printed at the end, so no branch runs.
     */
    @Override
    public void handle(Object result, MessageType mt) {
        try {
            if (result instanceof BusinessData) {

                BusinessData businessData = (BusinessData) result;

                if (businessData.getData().getBoolean(
                        BusinessData.RP_IsSuccess)) {

                    // Last step of the loading chain: the detail reply is rendered.
                    if (SalesProfitBusiness.ACT_InventoryStockDetail
                            .equals(businessData.getActionName())) {
                        setFormData(businessData);
                    }else if("ACT_RealTime_IO".equals(businessData.getActionName())){
                        JSONObject configObj;
                        JSONArray list = businessData.getData().getJSONArray("Data");
                        if(list.length()>0) {
                            int size = list.length();
                            for (int i = 0; i < size; i++) {
                                configObj = list.getJSONObject(i);
                                if (configObj.getString("ConfigCode").equals("IsOpenIO")) {
                                    BaseActivity.IsOpenIO = configObj.getInt("ConfigValue");
                                    isStockReadOnly = !LoginActivity.IsCanEditData
                                            && BusiUtil.getProductType() != 2;
                                }
                            }
                        }
                        // Runs whether or not the IsOpenIO entry was found, so the chain always
                        // goes on to the SN setting.
                        queryIsOpenSn();
                    }else if("ACT_Config_Sn".equals(businessData.getActionName())){
                        JSONObject jsonObject;
                        jsonObject = businessData.getData().getJSONObject("Data");
                        // Only 0 and 1 change isOpenSn, and any other value keeps its previous
                        // state. query() follows in every case.
                        int configValue = jsonObject.getInt("ConfigValue");
                        if(configValue == 0)//关闭
                            isOpenSn = false;
                        else if(configValue == 1)//打开
                            isOpenSn = true;
                        query();
                    } else if (SalesProfitBusiness.ACT_queryProductStock.equals(businessData.getActionName())) {
                        // The button returns to its idle state as soon as the query reply arrives,
                        // before the follow-up request.
                        showUpdateState(false);
                        JSONObject jsonObject = businessData.getData().getJSONObject("Data");
                        if(jsonObject.has("StockList")) {
                            stockList = jsonObject.getJSONArray("StockList");
                            // The whole array is passed on, and the reply to this call triggers
                            // the recount below.
                            salesProfitBusiness.updatePurProductStock(stockList);
                        }else{
                            stockList = null;
                        }
                    } else if (SalesProfitBusiness.ACT_updateProductStock.equals(businessData.getActionName())) {
                        // Reached only after the branch above stored a StockList, so stockList is
                        // set when the totals are summed.
                        calculateStockTotals();
                        showUpdateState(false);
                    }

                } else {
                    // A failed stock query also restores the update button. Every failure shows
                    // the server message in a dialog.
                    if (SalesProfitBusiness.ACT_queryProductStock.equals(businessData.getActionName()))
                        showUpdateState(false);
                    sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In-transit count from the detail response. setFormData writes it to the in-transit row that
     * matches IsOpenIO, and calculateStockTotals never changes it.
     */
    private String onStockCount = "";//在途库存数量

    /**
     * Sums five counts over every stockList entry with StringUtil.add, formats each total with the
     * login's count decimal digits and parseCountView, then redraws the rows in the selected unit.
     * Example: entries with AvailableStock "3" and "2.5" give availableStockTotal 5.5 before
     * formatting.
     */
    private void calculateStockTotals() {
        int size = stockList.length();
        JSONObject item;
        double CurCount = 0,AvailableStock = 0,WOutStock = 0,WInStock = 0,OrderStockCount = 0;
        double curCountTotal = 0, availableStockTotal = 0, wOutStockTotal = 0, wInStockTotal = 0, orderStockTotal = 0;
        for (int i = 0; i <size ; i++) {
            // All five fields are parsed before any of them is added. An entry missing one field
            // throws before its adds, so it adds nothing to any total, and the loop goes on with
            // the next entry.
            try {
                item = stockList.getJSONObject(i);
                AvailableStock =StringUtil.strToDouble( item.getString("AvailableStock"));
                CurCount = StringUtil.strToDouble(item.getString("CurCount"));
                WInStock = StringUtil.strToDouble(item.getString("WInStock"));
                WOutStock = StringUtil.strToDouble(item.getString("WOutStock"));
                OrderStockCount = StringUtil.strToDouble(item.getString("OrderStockCount"));

                availableStockTotal = StringUtil.add(availableStockTotal,AvailableStock);
                curCountTotal = StringUtil.add(curCountTotal,CurCount);
                wInStockTotal = StringUtil.add(wInStockTotal,WInStock);
                wOutStockTotal = StringUtil.add(wOutStockTotal,WOutStock);
                orderStockTotal = StringUtil.add(orderStockTotal,OrderStockCount);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // These totals replace the values from setFormData, so a later unit change in
        // refreshCountViews redraws the totals.
        availableStockCount = StringUtil.doubleToStringForCount(availableStockTotal,UserLoginInfo
                .getInstances().getCountDecimalDigits());
        stockCount = StringUtil.doubleToStringForCount(curCountTotal,UserLoginInfo
                .getInstances().getCountDecimalDigits());
        awaitingInStockCount = StringUtil.doubleToStringForCount(wInStockTotal,UserLoginInfo
                .getInstances().getCountDecimalDigits());
        awaitingOutStockCount = StringUtil.doubleToStringForCount(wOutStockTotal,UserLoginInfo
                .getInstances().getCountDecimalDigits());
        orderStockCount = StringUtil.doubleToStringForCount(orderStockTotal,UserLoginInfo
                .getInstances().getCountDecimalDigits());
        availableStockCount = StringUtil.parseCountView(availableStockCount);
        stockCount = StringUtil.parseCountView(stockCount);
        awaitingInStockCount = StringUtil.parseCountView(awaitingInStockCount);
        awaitingOutStockCount = StringUtil.parseCountView(awaitingOutStockCount);
        orderStockCount = StringUtil.parseCountView(orderStockCount);

        MenuView availableStockView = (MenuView) findViewById(R.id.available_stock);
        MenuView curStockView = (MenuView) findViewById(R.id.cur_stock);
        MenuView awaitingInStockView = (MenuView) findViewById(R.id.awaiting_in_stock);
        MenuView awaitingOutStockView = (MenuView) findViewById(R.id.awaiting_out_stock);
        MenuView curStockCloseIoView = (MenuView) findViewById(R.id.stock_count_close_io);
        MenuView orderStockView = (MenuView) this.findViewById(R.id.order_stock_count);
        MenuView orderStockCloseIoView = (MenuView) this.findViewById(R.id.order_stock_count_close_io);

        // Uses the same unitRatio, mainUnitName and unitName arguments as refreshCountViews, so
        // the totals follow the unit last chosen on the unit screen.
        availableStockView.setText(StringUtil
                .getMultiUnitCount(unitRatio, mainUnitName, unitName,
                        availableStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        curStockView
                .setText(StringUtil.getMultiUnitCount(unitRatio,
                        mainUnitName, unitName, stockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        awaitingInStockView
                .setText(StringUtil.getMultiUnitCount(unitRatio,
                        mainUnitName, unitName, awaitingInStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        awaitingOutStockView.setText(StringUtil.getMultiUnitCount(
                unitRatio, mainUnitName, unitName, awaitingOutStockCount,isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits()));
        // The IO-off row first gets the current-stock total. The override below may replace it.
        curStockCloseIoView.setText(StringUtil
                .getMultiUnitCount(unitRatio, mainUnitName, unitName,
                        stockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        // When stock is read-only, or with several warehouses and IO off, this overwrites the value
        // just set on the same row, so that row shows available stock instead of current stock.
        if(isStockReadOnly || (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && 1 != IsOpenIO)){
            curStockCloseIoView.setText(StringUtil
                    .getMultiUnitCount(unitRatio, mainUnitName, unitName,
                            availableStockCount,isDecimal,
                            UserLoginInfo.getInstances().getCountDecimalDigits()));
        }
        // Both locked-stock rows, one for each IO layout, get the same total.
        orderStockView
                .setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
                        orderStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        orderStockCloseIoView
                .setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
                        orderStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));

    }

    /**
     * Id of the selected unit. It is the main unit after setFormData and becomes whatever the unit
     * screen returns. formatPrice matches prices against it.
     */
    private String unitId = "";

    /**
     * Renders the detail reply. It formats each count with the first unit's IsDecimal flag and
     * builds the tip text. It fills the name, location, units, barcodes and prices, then chooses
     * between the IO-on and IO-off layouts and decides which rows get drill-down arrows. It runs
     * after IsOpenIO, isStockReadOnly and isOpenSn have been set by the earlier replies in handle.
     */
    public void setFormData(BusinessData businessData) throws JSONException {
        JSONObject jData = businessData
                .getData().getJSONObject(BusinessData.PARAM_DATA);
        // This local isDecimal comes from the first UnitList entry and is used only to format the
        // counts below. The field of the same name is set from the main unit in the loop further
        // down, and unit conversions and detail screens use that field.
        String isDecimal = BusiUtil.getValue(jData.getJSONArray("UnitList").getJSONObject(0),"IsDecimal");

        String productName = BusiUtil.getValue(jData, InventoryqueryListDataAdapter.PARAM_ProductName);// 商品名称
        String warehouseName = getIntent().getStringExtra("WarehouseName");
        String branchName = getIntent().getStringExtra("BranchName");

        String productCode = BusiUtil.getValue(jData, InventoryqueryListDataAdapter.PARAM_ProductCode);// 商品编码
        String prductForm = BusiUtil.getValue(jData, InventoryqueryListDataAdapter.PARAM_ProductForm);// 商品规格
        String propertyList = BusiUtil.formatPropertyList(BusiUtil.getValue(jData, InventoryqueryListDataAdapter.PARAM_PropertyList));//属性

        // For product type 2 the property list is never part of the name line.
        if (BusiUtil.getProductType() == 2)
            propertyList = "";

        // Kept for the unit and price screens and for formatPrice. The count strings read here are
        // overwritten if an update later succeeds.
        unitList = jData.getJSONArray("UnitList");
        stockCount = BusiUtil.getValue(jData, "StockCount");// 商品总库存
        availableStockCount = BusiUtil.getValue(jData, "AvailableStockCount");
        onStockCount = BusiUtil.getValue(jData, "OnStock");//在途库存
        awaitingInStockCount = BusiUtil.getValue(jData, "WInStockCount");// 待入库数量
        awaitingOutStockCount = BusiUtil.getValue(jData, "WOutStockCount");// 待出库数量
        orderStockCount = BusiUtil.getValue(jData, "OrderStockCount");//锁库量
        String SNManage = BusiUtil.getValue(jData, "SNManage");// 商品是否进行sn管理
        String productImg = BusiUtil.getValue(jData, "ProductImg");// 商品图片
        // Number of warehouses for the product. With fewer than two, the stock rows get no
        // drill-down arrow.
        int warehouseCount = StringUtil.StringToInt(BusiUtil.getValue(jData,
                "WarehouseCount"));

        // Every count is rounded by isDecimal and the login's count decimal digits before any view
        // uses it.
        stockCount = StringUtil.getCountByUnit(stockCount,isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits());
        availableStockCount = StringUtil.getCountByUnit(
                availableStockCount,isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits());
        awaitingInStockCount = StringUtil
                .getCountByUnit(awaitingInStockCount,isDecimal,
                        UserLoginInfo.getInstances()
                                .getCountDecimalDigits());
        awaitingOutStockCount = StringUtil.getCountByUnit(
                awaitingOutStockCount,isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits());
        orderStockCount = StringUtil.getCountByUnit(orderStockCount,isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits());
        onStockCount = StringUtil.getCountByUnit(onStockCount,isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits());

        TextView productNameView = (TextView) findViewById(R.id.product_name);// 商品名称
        TextView warehouseNameView = (TextView) findViewById(R.id.warehouse_name);// 所在仓库
        TextView productNoView = (TextView) findViewById(R.id.product_no);// 商品编码
        TextView productUnit = (TextView) findViewById(R.id.product_unit);//商品单位
        TextView barCode1 = (TextView) findViewById(R.id.bar_code_1);// 条形码
        TextView barCode2 = (TextView) findViewById(R.id.bar_code_2);// 条形码
        TextView barCode3 = (TextView) findViewById(R.id.bar_code_3);// 条形码
        TextView barCode4 = (TextView) findViewById(R.id.bar_code_4);// 条形码
        TextView tvBranchName = (TextView) findViewById(R.id.branch_warehouse);//所在仓库
        List<TextView> barCodeList = new ArrayList<>();
        barCodeList.add(barCode1);
        barCodeList.add(barCode2);
        barCodeList.add(barCode3);
        barCodeList.add(barCode4);
        MenuView avai_stock_Count = (MenuView) findViewById(R.id.available_stock); //可用库存
        // The four combinations of IO and multi-warehouse pick the formula text for the tip.
        // Example: IO on with multi-warehouse gives available = current + awaiting in − awaiting
        // out − locked. If IsOpenIO is neither 0 nor 1, tipMessage keeps its earlier value.
        selfCheckTip = "若您希望进行库存自检，可摇一摇手机查看更多帮助。";
        if(IsOpenIO == 1 && !(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())) {
            tipMessage = "可用库存=当前存货+待入库数量-待出库数量";
        }else if (IsOpenIO == 0 && !(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())){
            //删除自检提示
            tipMessage = selfCheckTip;
            // Cleared because the hint has just become tipMessage itself. Both strings are passed
            // to alert, so keeping it would repeat the hint.
            selfCheckTip ="";
            // Read-only stock replaces the moved hint with the formula available = current, so no
            // self-check text is left in this case.
            if(isStockReadOnly)
                tipMessage = "可用库存=当前存货";
        }else if(IsOpenIO == 0 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
            tipMessage = "可用库存=当前存货-锁库量";
        }else if(IsOpenIO == 1 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
            tipMessage = "可用库存=当前存货+待入库数量-待出库数量-锁库量";
        }
        // Read-only stock adds in-transit stock to every formula, matching the in-transit row
        // revealed at the end of this method.
        if(isStockReadOnly)
            tipMessage +="+在途库存";

        // The tip icon on the available row opens the alert built from tipMessage and
        // selfCheckTip.
        avai_stock_Count.findViewById(R.id.iv_tip).setOnClickListener((view)->showCurStockTip(view));

        MenuView curStockCount = (MenuView) findViewById(R.id.cur_stock);//当前存货
        MenuView awaitInStockCount = (MenuView) findViewById(R.id.awaiting_in_stock);//待入库数量
        MenuView awaitOutStockCount = (MenuView) findViewById(R.id.awaiting_out_stock);//待出库数量
        MenuView orderStockCount = (MenuView) this.findViewById(R.id.order_stock_count);//锁库量
        // Each layout has an in-transit row, and only the one matching IsOpenIO receives the count
        // further down.
        MenuView onStockCount = null;
        if(IsOpenIO == 1)
            onStockCount = (MenuView) this.findViewById(R.id.stock_among_sobs);
        else
            onStockCount = (MenuView) this.findViewById(R.id.stock_among_sobs_no_io);
        salePriceView = (MenuView) findViewById(R.id.sale_price);//零售价
        pfPriceView = (MenuView) findViewById(R.id.pf_price);//批发价

        LinearLayout snLayout = (LinearLayout) findViewById(R.id.sn);//SN
        MenuView stockRunningBtn = (MenuView) findViewById(R.id.stock_running);//库存流水
        MenuView curStockCloseIo = (MenuView) findViewById(R.id.stock_count_close_io);//当前存货（关库存）
        // The IO-off stock row has its own tip icon, which opens the same alert.
        curStockCloseIo.findViewById(R.id.iv_tip).setOnClickListener((view)->showAvailableStockTip(view));
        MenuView orderStockCloseIo = (MenuView) this.findViewById(R.id.order_stock_count_close_io);
        LinearLayout stockCountCloseIo = (LinearLayout) findViewById(R.id.stock_count_close_io_ll);
        LinearLayout isOpenIoLayout = (LinearLayout) findViewById(R.id.is_open_io_ll);
        ImageView snIcon = (ImageView) findViewById(R.id.sn_icon);
        ImageView productImgView = (ImageView) findViewById(R.id.upload_image);// 商品图片
        // With no image URL the placeholder is set directly and the image gets no click handler.
        if (StringUtil.isStringNotEmpty(productImg)) {
            productImgView.setOnClickListener((view)->openProductImage(productImg,view));

            // The loader is created only here, which is why imageLoader stays null for products
            // without an image.
            imageLoader = new AsyncImageLoader(this, isHidePicture);
            imageLoader.loadDrawableByPicasso(productImgView, productImg,R.drawable.no_photo);

        } else {
            productImgView.setImageResource(R.drawable.no_photo);
        }

        // Joins name, form and properties with '/' and skips empty parts. For example, name A with
        // an empty form and property P gives A/P.
        productNameView
                .setText(productName
                        + (StringUtil.isStringEmpty(prductForm) ? "" : "/"
                        + prductForm)
                        + (StringUtil.isStringEmpty(propertyList) ? ""
                        : "/" + propertyList));// 给商品名称赋值

        // The location label depends on product type. Type 1 shows stores and warehouses, with
        // 全部门店 (all stores) when no branch was passed. Type 2 hides the location row, and any
        // other type shows the warehouse name or 全部仓库 (all warehouses).
        if (1 == BusiUtil.getProductType()) {
            tvBranchName.setText("门店及仓库：");
            if (StringUtil.isStringNotEmpty(warehouseName)) {
                warehouseNameView
                        .setText(
                                StringUtil.isStringEmpty(branchName)?
                                        (1 == BusiUtil.getProductType()?"全部门店":"全部仓库")
                                        :BusiUtil.getNowVersionStr(branchName, warehouseName));
            } else {
                if(StringUtil.isStringEmpty(branchName))
                    branchName = 1 == BusiUtil.getProductType()?"全部门店":"全部仓库";
                warehouseNameView
                        .setText(branchName);

            }
        }else if(2 == BusiUtil.getProductType()){
            findViewById(R.id.branch_warehouseLL).setVisibility(View.GONE);
        }else{
            tvBranchName.setText("仓库：");
            if (StringUtil.isStringNotEmpty(warehouseName)) {
                warehouseNameView.setText(warehouseName);
            }else{
                warehouseNameView.setText("全部仓库");
            }
        }


        productNoView.setText(productCode);// 商品编码

        // This local collects every unit name joined by commas for the unit text; for example 个
        // and 箱 give "个,箱". The field unitName is set separately after the loop.
        StringBuffer unitName = new StringBuffer();
        List<String> barCodeArrays = new ArrayList();
        String SalePrice = "";
        String PFPrice = "";
        // One pass over UnitList takes the main unit's id, IsDecimal, name and prices, and
        // collects each non-empty barcode tagged with its unit name. If several entries have
        // IsMainUnit 1, the last one wins. If none has, those fields keep their previous values.
        for (int i = 0; i < unitList.length(); i++) {
            //商品多单位
            String strUnitName = unitList.getJSONObject(i).getString("UnitName");
            //主单位id
            if (1 == unitList.getJSONObject(i).getInt("IsMainUnit")) {//1:主单位 0：辅助单位
                unitId = unitList.getJSONObject(i).getString("UnitId");
                this.isDecimal = unitList.getJSONObject(i).getString("IsDecimal");
                mainUnitName = strUnitName;
                SalePrice = BusiUtil.getValue(unitList.getJSONObject(i), "SalePrice");
                PFPrice = BusiUtil.getValue(unitList.getJSONObject(i), "PFPrice");
            }
            if (i != (unitList.length() - 1)) {
                unitName.append(strUnitName + ",");
            } else {
                unitName.append(strUnitName);
            }
            //商品条形码
            if (StringUtil.isStringNotEmpty(unitList.getJSONObject(i)
                    .getString("BarCode"))) {
                // Each entry reads code(unit); for example, code 6901 on unit 箱 gives 6901(箱).
                barCodeArrays.add(unitList.getJSONObject(i).getString("BarCode") + "(" + strUnitName + ")");
            }
        }

        // Each of the first four barcodes gets one of the four preset TextViews in order, with a
        // comma after every one but the last.
        if (barCodeArrays.size() != 0) {
            for (int i = 0; i < barCodeArrays.size() && i < barCodeList.size(); i++) {
                TextView bar = barCodeList.get(i);
                bar.setVisibility(View.VISIBLE);
                if (i != (barCodeArrays.size() - 1)) {
                    bar.setText(barCodeArrays.get(i) + ",");
                } else {
                    bar.setText(barCodeArrays.get(i));
                }
            }
        } else {
            // With no barcodes only the first view shows 无 (none), and the others keep their
            // layout state.
            barCode1.setText("无");
        }
        // The selected unit starts as the main unit, so counts are drawn in it until the unit
        // screen returns another unit.
        this.unitName = mainUnitName;
        // unitView points at the unit row of the active layout, and with IO on the IO-off unit
        // container is hidden. onActivityResult later writes the chosen unit name into this row.
        if(IsOpenIO == 1) {
            unitView = (MenuView) findViewById(R.id.unit);
            findViewById(R.id.unit_ll_io_close).setVisibility(View.GONE);
        }else{
            unitView = (MenuView) findViewById(R.id.unit_io_close);
        }
        unitView.setTips(mainUnitName,getResources().getColor(R.color.text_color_three));// 给商品主计量单位赋值

        // A single unit leaves nothing to choose, so both unit containers are hidden and the row
        // is made inert. With more than one unit the row opens the unit screen.
        if (unitList.length() == 1) {
            findViewById(R.id.unit_ll).setVisibility(View.GONE);
            findViewById(R.id.unit_ll_io_close).setVisibility(View.GONE);
            unitView.setState(false, false);
            unitView.isShowArrow(false);
        } else {

            findViewById(R.id.unit_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.unit_ll_io_close).setVisibility(View.VISIBLE);
            unitView.setOnClickListener((view)->openUnitSelect(view));
        }

        // IO on shows the layout with available, current, awaiting-in and awaiting-out rows. IO
        // off shows only the current-stock row. Each layout wires its own update button to
        // onClick.
        if(IsOpenIO == 1){
            isOpenIoLayout.setVisibility(View.VISIBLE);
            curStockCloseIo.setVisibility(View.GONE);
            stockCountCloseIo.setVisibility(View.GONE);

            this.findViewById(R.id.update_stock).setOnClickListener(this);
            // Values here are written with setTips as the count plus the main unit name.
            // calculateStockTotals and refreshCountViews later write the multi-unit string with
            // setText instead.
            avai_stock_Count.setTips(availableStockCount + mainUnitName,getResources().getColor(R.color.text_color_three));// 设置可用库存（加待入库减待出库）
            curStockCount.setTips(stockCount + mainUnitName,getResources().getColor(R.color.text_color_three));// 给当前存货赋值
            awaitInStockCount.setTips(awaitingInStockCount + mainUnitName,getResources().getColor(R.color.text_color_three));// 给待入库数量赋值
            awaitOutStockCount.setTips(awaitingOutStockCount + mainUnitName,getResources().getColor(R.color.text_color_three));// 给待出库数量赋值

        }else{
            this.findViewById(R.id.update_stock_close_io).setOnClickListener(this);
            stockCountCloseIo.setVisibility(View.VISIBLE);
            isOpenIoLayout.setVisibility(View.GONE);
            curStockCloseIo.setVisibility(View.VISIBLE);
            curStockCloseIo.setTips(stockCount + mainUnitName,
                    getResources().getColor(R.color.text_color_three));
            // Read-only stock replaces the current count on this row with available stock.
            if(isStockReadOnly)
                curStockCloseIo.setTips(availableStockCount + mainUnitName, getResources().getColor(R.color.text_color_three));
        }

        // With multi-warehouse, locked stock is filled in both layouts. With IO off, the main
        // IO-off row is relabelled 可用库存 (available stock) and shows available stock, while a
        // separate cur_stock_count_close_io row shows the current count.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
            orderStockCount.setTips(this.orderStockCount + mainUnitName,getResources().getColor(R.color.text_color_three));// 锁库量
            orderStockCloseIo.setTips(this.orderStockCount + mainUnitName,getResources().getColor(R.color.text_color_three));
            if (1 != IsOpenIO) {
                curStockCloseIo.setLabel("可用库存");
                curStockCloseIo.setTips(availableStockCount + mainUnitName,
                        getResources().getColor(R.color.text_color_three));
                this.findViewById(R.id.cur_stock_count_close_io).setVisibility(
                        View.VISIBLE);
                ((MenuView)this.findViewById(R.id.cur_stock_count_close_io)).setTips(stockCount + mainUnitName,
                        getResources().getColor(R.color.text_color_three));
            }
        }


        // The local view chosen above shadows the field here, so this.onStockCount is the count
        // string and onStockCount is the row.
        onStockCount.setTips(this.onStockCount + mainUnitName, getResources().getColor(R.color.text_color_three));
        onStockCount.isShowArrow(false);

        // With one unit, the prices come straight from that entry and the rows get no arrow or
        // click. With several units, the main unit's prices are shown and both rows open the price
        // screen. Each row is shown only with its permission, and when neither is allowed the
        // divider lines of the active layout are hidden too.
        if(unitList != null && unitList.length() == 1){
            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {//有查看零售价权限
                salePriceView.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(unitList.getJSONObject(0), "SalePrice"), BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.text_color_three));
                salePriceView.isShowArrow(false);
                salePriceView.setVisibility( View.VISIBLE);

                if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {//有查看批发价权限
                    pfPriceView.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(unitList.getJSONObject(0), "PFPrice"), BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.text_color_three));
                    pfPriceView.isShowArrow(false);

                }else{//无查看批发价权限
                    pfPriceView.setVisibility( View.GONE);
                }
            } else {//无查看零售价权限
                salePriceView.setVisibility( View.GONE);

                if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {//有查看批发价权限
                    pfPriceView.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(unitList.getJSONObject(0), "PFPrice"), BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.text_color_three));
                    pfPriceView.isShowArrow(false);
                    pfPriceView.setLineVisiable(View.GONE);

                } else {                                              //无查看批发价权限
                    pfPriceView.setVisibility( View.GONE);

                    //删除lineView
                    if(IsOpenIO == 1){
                        this.findViewById(R.id.line_first).setVisibility(View.GONE);
                        this.findViewById(R.id.line_three).setVisibility(View.GONE);
                    }else{
                        this.findViewById(R.id.line_second).setVisibility(View.GONE);
                    }
                }
            }
        }else{

            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {//有查看零售价权限
                salePriceView.isShowArrow(true);
                salePriceView.setTips(StringUtil.parseMoneySplitView(SalePrice, BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.text_color_three));
                if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){//有查看批发价权限
                    pfPriceView.setVisibility( View.VISIBLE);
                    pfPriceView.setTips(StringUtil.parseMoneySplitView(PFPrice, BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.text_color_three));
                    pfPriceView.isShowArrow(true);
                }else{                                                //无查看批发价权限
                    pfPriceView.setVisibility( View.GONE);
                }
            } else {//无查看零售价权限
                salePriceView.setVisibility( View.GONE);

                if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {     //有查看批发价权限
                    pfPriceView.setTips(StringUtil.parseMoneySplitView(PFPrice, BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.text_color_three));
                    pfPriceView.setVisibility( View.VISIBLE);
                    pfPriceView.isShowArrow(true);
                    pfPriceView.setLineVisiable(View.GONE);

                } else {                                              //无查看批发价权限
                    pfPriceView.setVisibility( View.GONE);

                    //删除lineView

                    if(IsOpenIO == 1){
                        this.findViewById(R.id.line_first).setVisibility(View.GONE);
                        this.findViewById(R.id.line_three).setVisibility(View.GONE);
                    }else{
                        this.findViewById(R.id.line_second).setVisibility(View.GONE);
                    }
                }
            }
            salePriceView.setOnClickListener(this);
            pfPriceView.setOnClickListener(this);
        }
        productUnit.setText(unitName.toString());// 商品单位
        // Stock rows become drill-downs only when no warehouse name was passed and the product
        // sits in at least two warehouses. For example, WarehouseCount 3 with no WarehouseName
        // makes every row clickable, while WarehouseCount 1 or a named warehouse leaves plain
        // values.
        if (!StringUtil.isStringEmpty(warehouseName)
                || (warehouseCount < 2)) {
            avai_stock_Count.isShowArrow(false);
            curStockCount.isShowArrow(false);
            awaitInStockCount.isShowArrow(false);
            awaitOutStockCount.isShowArrow(false);
            orderStockCount.isShowArrow(false);
            curStockCloseIo.isShowArrow(false);
            orderStockCloseIo.isShowArrow(false);
            ((MenuView)this.findViewById(R.id.cur_stock_count_close_io)).isShowArrow(false);
        } else {
            avai_stock_Count.isShowArrow(true);
            avai_stock_Count.setOnClickListener(this);
            curStockCount.isShowArrow(true);
            curStockCount.setOnClickListener(this);
            awaitInStockCount.isShowArrow(true);
            awaitInStockCount.setOnClickListener(this);
            awaitOutStockCount.isShowArrow(true);
            awaitOutStockCount.setOnClickListener(this);
            orderStockCount.isShowArrow(true);
            orderStockCount.setOnClickListener(this);
            orderStockCloseIo.isShowArrow(true);
            orderStockCloseIo.setOnClickListener(this);
            curStockCloseIo.isShowArrow(true);
            curStockCloseIo.setOnClickListener(this);
            ((MenuView)this.findViewById(R.id.cur_stock_count_close_io)).isShowArrow(true);
            ((MenuView)this.findViewById(R.id.cur_stock_count_close_io)).setOnClickListener(this);
        }
        // The SN row needs both the SN setting from handle and SNManage "1" on this product.
        if (isOpenSn && "1".equals(SNManage)) {// 开SN
            snLayout.setVisibility(View.VISIBLE);
            snLayout.setOnClickListener(this);
            snIcon.setVisibility(View.VISIBLE);

        } else {
            snLayout.setVisibility(View.GONE);
        }
        stockRunningBtn.setOnClickListener(this);
        //无价格查看权限时显示“-”
        if (2 == BusiUtil.getProductType()) {
            // For product type 2, a price the login may not see is shown as '-' instead of staying
            // hidden as set above, and the divider lines are shown again.
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {//无查看零售价权限
                salePriceView.setVisibility( View.VISIBLE);
                salePriceView.setTips("-", getResources().getColor(R.color.text_color_three));
                salePriceView.isShowArrow(false);
                salePriceView.setLineVisiable(View.VISIBLE);
                pfPriceView.setLineVisiable(View.VISIBLE);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {//无查看批发价权限
                pfPriceView.setVisibility( View.VISIBLE);
                pfPriceView.setTips("-", getResources().getColor(R.color.text_color_three));
                pfPriceView.isShowArrow(false);
                pfPriceView.setLineVisiable(View.VISIBLE);
                salePriceView.setLineVisiable(View.VISIBLE);
            }
        }
        // Read-only stock relabels the IO-off row as available stock and reveals an in-transit
        // row. The test reuses the flags behind isStockReadOnly, so while those flags are
        // unchanged the row picked follows IsOpenIO, like the in-transit row filled earlier.
        if(isStockReadOnly){
            curStockCloseIo.setLabel("可用库存");
            if((!(LoginActivity.IsCanEditData
                    || BusiUtil.getProductType() == 2) && (IsOpenIO == 1)))
                this.findViewById(R.id.stock_among_sobs).setVisibility(View.VISIBLE);
            else
                this.findViewById(R.id.stock_among_sobs_no_io).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both tip handlers show the same alert: tipMessage with selfCheckTip, title 提示 (tip) and a
     * single 知道了 (got it) button.
     */
    private void showCurStockTip(View view){
        alert(tipMessage,selfCheckTip, "提示", "知道了", null, 1);
    }

    private void showAvailableStockTip(View view){
        alert(tipMessage,selfCheckTip, "提示", "知道了", null, 1);
    }

    /**
     * productImg is captured by the click lambda set in setFormData.
     */
    private void openProductImage(String productImg,View view){
        showProductImage(productImg);
    }

    /**
     * Opens the unit screen with the full UnitList and the current unitId. Its reply arrives in
     * onActivityResult under request code 1.
     */
    private void openUnitSelect(View view){
        Intent intent = new Intent();
        intent.setAction(WiseActions.BillProductUnitSelect_Action);
        intent.putExtra("UnitList",
                unitList.toString());
        intent.putExtra("UnitId", unitId);
        this.startActivityForResult(intent, 1);
    }

    /**
     * Passed with mainUnitName to getMultiUnitCount and to the detail screens. unitRatio starts at
     * "1", and both values are replaced by the unit screen's reply.
     */
    private String unitName = "";
    private String unitRatio = "1";
    /**
     * IsDecimal of the main unit, set in setFormData. It is forwarded to the detail and
     * stock-running screens.
     */
    private String isDecimal = "";
    /**
     * Computed in handle from the login's edit right and the product type. When true, setFormData,
     * calculateStockTotals, refreshCountViews and onClick show or label a row as available stock,
     * and in-transit stock is added to the tip.
     */
    private boolean isStockReadOnly = false;
    /**
     * Used for both the view right checked in initViews and the stock-running right checked in
     * onClick.
     */
    private String menuId = "100305";
    /**
     * Unit row of the active layout, picked in setFormData. It is null until then.
     */
    private MenuView unitView = null;

    /**
     * Routes clicks by view id. Each stock row opens the stock detail screen with a StockType
     * code: 1 available, 2 current, 3 awaiting in, 4 awaiting out, 5 locked. It also sends the
     * row's shown text as AllCount, a label, the branch and warehouse ids and the unit data, so
     * that screen uses the same unit. The price rows open the price screen with PriceType 1 for
     * retail and 2 for wholesale.
     */
    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // The product id is read from the intent on each click rather than kept in a field.
        String productId = getIntent().getStringExtra("ProductId");
        Intent intent = new Intent();
        int viewId = view.getId();
        if (viewId == R.id.available_stock) {//可用库存
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("ProductId", productId);
            intent.putExtra("StockType", 1);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.available_stock))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);
            intent.putExtra("AllCountLabel", "可用库存");
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.cur_stock) {//当前存货
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("StockType", 2);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.cur_stock))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);
            intent.putExtra("ProductId", productId);
            intent.putExtra("AllCountLabel", "当前存货");
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.cur_stock_count_close_io) {//当前存货
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("StockType", 2);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.cur_stock_count_close_io))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);
            intent.putExtra("ProductId", productId);
            intent.putExtra("AllCountLabel", "当前存货");
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.awaiting_in_stock) {//待入库数量
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("StockType", 3);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.awaiting_in_stock))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);
            intent.putExtra("ProductId", productId);
            intent.putExtra("AllCountLabel", "待入库库存");
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.awaiting_out_stock) {//待出库数量
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("StockType", 4);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.awaiting_out_stock))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);
            intent.putExtra("AllCountLabel", "待出库库存");
            intent.putExtra("ProductId", productId);
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.order_stock_count) {//锁库量
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("StockType", 5);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.order_stock_count))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);
            intent.putExtra("AllCountLabel", "锁库量");
            intent.putExtra("ProductId", productId);
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.order_stock_count_close_io) {//锁库量
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("StockType", 5);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.order_stock_count_close_io))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);
            intent.putExtra("AllCountLabel", "锁库量");
            intent.putExtra("ProductId", productId);
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.stock_count_close_io) {//库存数量（关库存）
            intent.setAction(WiseActions.InventoryStockDetail_Action);
            intent.putExtra("StockType", 1);
            intent.putExtra("AllCount", ((MenuView) findViewById(R.id.stock_count_close_io))
                    .getText());
            intent.putExtra("MainUnitName", mainUnitName);

            // The label follows the same condition that made this row show available stock, so the
            // detail screen's title matches the value shown.
            if((UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
                    && 1 != IsOpenIO) || isStockReadOnly)
                intent.putExtra("AllCountLabel","可用库存");
            else
                intent.putExtra("AllCountLabel", "库存数量");
            intent.putExtra("ProductId", productId);
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("UnitRatio",unitRatio);
            intent.putExtra("UnitName",unitName);
            intent.putExtra("IsDecimal",this.isDecimal);
            startActivity(intent);
        } else if (viewId == R.id.sale_price) {
            intent.setAction(WiseActions.InventorySaleDetail_Action);
            intent.putExtra("UnitList", unitList.toString());
            intent.putExtra("PriceType", 1);
            intent.putExtra("UnitName", mainUnitName);
            startActivity(intent);
        } else if (viewId == R.id.pf_price) {
            intent.setAction(WiseActions.InventorySaleDetail_Action);
            intent.putExtra("UnitList", unitList.toString());
            intent.putExtra("PriceType", 2);
            intent.putExtra("UnitName", mainUnitName);
            startActivity(intent);
        } else if (viewId == R.id.sn) {//SN
            intent.setAction(WiseActions.ProductSnList_Action);
            intent.putExtra("ProductId", productId);
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            startActivity(intent);
        } else if (viewId == R.id.stock_running) {//库存流水
            // The stock-running list needs its own right under menuId; without it only a toast
            // appears.
            if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_STOCK_DETAIL)) {
                AndroidUtil.showToastMessage(this,
                        getResources().getString(R.string.no_perm),
                        Toast.LENGTH_LONG);
            } else {
                intent.setAction(WiseActions.StockRunningList_Action);
                intent.putExtra("IsDecimal",this.isDecimal);
                intent.putExtra("ProductId", productId);
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                startActivity(intent);
            }
        } else if (viewId == R.id.update_stock) {//更新库存
            // Shows the updating state before the network check. get() blocks this thread until
            // CheckNetTask finishes. If get() is interrupted or fails, the application's last
            // connection flag is used.
            showUpdateState(true);
            boolean net = JoyinWiseApplication.isServer_can_connection();
            AsyncTask<String, Integer, Boolean> checkNetTask = new CheckNetTask().execute("");
            try {
                net = checkNetTask.get().booleanValue();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // When online, per-warehouse stock is requested and the reply reaches
            // calculateStockTotals through handle. When offline, the button is restored and
            // 当前为离线状态 (currently offline) is shown.
            if( net) {
                try {
                    salesProfitBusiness.queryProductStock(productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showUpdateState(false);
                AndroidUtil.showToastMessage(this, "当前为离线状态", Toast.LENGTH_SHORT);
            }
        } else if (viewId == R.id.update_stock_close_io) {//更新库存
            showUpdateState(true);
            boolean netClose = JoyinWiseApplication.isServer_can_connection();
            AsyncTask<String, Integer, Boolean> checkClose = new CheckNetTask().execute("");
            try {
                netClose = checkClose.get().booleanValue();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            if( netClose) {
                try {
                    salesProfitBusiness.queryProductStock(productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showUpdateState(false);
                AndroidUtil.showToastMessage(this, "当前为离线状态", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Swaps the update button with its progress view in the layout matching IsOpenIO. It acts only
     * when the per-user online-pattern value, keyed by the lower-cased user id plus
     * IsOnlinePatternKey, is false and login_flag is false. Otherwise it changes nothing.
     */
    private void showUpdateState(boolean isUpdating) {
        if(!BusiUtil.getSharedPreferencesValue(baseContext,
                UserLoginInfo.getInstances().getUserId().toLowerCase() +
                        APPConstants.IsOnlinePatternKey, true)
                && !login_flag) {

            if (isUpdating) {
                if (IsOpenIO == 1) {
                    findViewById(R.id.update_stock).setVisibility(View.GONE);
                    findViewById(R.id.update_stock_state).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.update_stock_close_io).setVisibility(View.GONE);
                    findViewById(R.id.update_stock_state_close_io).setVisibility(View.VISIBLE);
                }
            } else {
                if (IsOpenIO == 1) {
                    findViewById(R.id.update_stock).setVisibility(View.VISIBLE);
                    findViewById(R.id.update_stock_state).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.update_stock_close_io).setVisibility(View.VISIBLE);
                    findViewById(R.id.update_stock_state_close_io).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Request code 1 is the unit screen opened by openUnitSelect. A null intent leaves the unit
     * unchanged. Otherwise the new unit id, name and ratio are stored, the name is shown on the
     * unit row, and refreshCountViews applies them to every count and price.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data != null) {
                    unitId = data.getStringExtra("UnitId");
                    unitName = data.getStringExtra("UnitName");
                    unitView.setText(unitName);
                    unitRatio = data.getStringExtra("UnitRatio");
                    StringUtil.StringToInt(data.getStringExtra("IsDecimal"));
                    refreshCountViews();
                }
                break;
        }
    }

    /**
     * Redraws every count row in the selected unit from the stored count strings, and each price
     * the login may see; no new data is requested. cur_stock_count_close_io copies the text just
     * set on cur_stock.
     */
    private void refreshCountViews() {
        MenuView availableStock = (MenuView) findViewById(R.id.available_stock);
        MenuView curStock = (MenuView) findViewById(R.id.cur_stock);
        MenuView curStockCount = (MenuView) findViewById(R.id.cur_stock_count_close_io);
        MenuView awaitingInStock = (MenuView) findViewById(R.id.awaiting_in_stock);
        MenuView awaitingOutStock = (MenuView) findViewById(R.id.awaiting_out_stock);
        MenuView stockCountCloseIo = (MenuView) findViewById(R.id.stock_count_close_io);
        MenuView orderStock = (MenuView) this.findViewById(R.id.order_stock_count);
        MenuView orderStockCloseIo = (MenuView) this.findViewById(R.id.order_stock_count_close_io);

        availableStock
                .setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName,
                        unitName, availableStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        curStock.setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName,
                unitName, stockCount,isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits()));
        curStockCount.setText(curStock.getText());
        awaitingInStock
                .setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName,
                        unitName, awaitingInStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        awaitingOutStock
                .setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName,
                        unitName, awaitingOutStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        stockCountCloseIo.setText(StringUtil
                .getMultiUnitCount(unitRatio, mainUnitName, unitName,
                        stockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        // Same available-stock override as in setFormData and calculateStockTotals, so the row
        // keeps showing available stock after a unit change.
        if(isStockReadOnly || (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && 1 != IsOpenIO))
            stockCountCloseIo.setText(StringUtil
                    .getMultiUnitCount(unitRatio, mainUnitName, unitName,
                            availableStockCount,isDecimal,
                            UserLoginInfo.getInstances().getCountDecimalDigits()));
        orderStock
                .setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
                        orderStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));
        orderStockCloseIo
                .setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName,
                        orderStockCount,isDecimal,
                        UserLoginInfo.getInstances().getCountDecimalDigits()));

        // Prices are rewritten only where the login may see them, so rows that are hidden or show
        // '-' stay as setFormData left them.
        if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
            salePriceView.setText(formatPrice(false));
        if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
            pfPriceView.setText(formatPrice(true));
    }

    /**
     * Returns the wholesale price (isPf true) or the retail price of the UnitList entry whose
     * UnitId equals unitId, formatted with MoneyDecimalDigits. The first match wins, and an entry
     * that throws is skipped. With no match or a null list an empty string is formatted. Example:
     * if the second entry matches and has PFPrice 12, that 12 is formatted.
     */
    private String formatPrice(boolean isPf) {
        String priceResult = "";
        if (unitList != null) {
            for (int i = 0; i < unitList.length(); i++) {
                try {
                    JSONObject item = unitList.getJSONObject(i);
                    if (BusiUtil.getValue(item, "UnitId").equals(unitId)) {
                        priceResult = isPf ? BusiUtil.getValue(item, "PFPrice")
                                : BusiUtil.getValue(item, "SalePrice");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return StringUtil.parseMoneyView(priceResult, BaseActivity.MoneyDecimalDigits);
    }

    /**
     * The accelerometer listener is registered only while the page is resumed, and onStop removes
     * it, so no sensor messages reach sensorHandler after the page stops.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Receives messages from the listener made in onCreate. A message whose what is 10 opens the
     * help page unless IsOpenHelpPage is true.
     */
    Handler sensorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if (!IsOpenHelpPage) {
                    shakeAction();
                }
            }
        }
    };

    /**
     * Opens the help page for the stock-query module, the help that the self-check tip points to.
     */
    public void shakeAction() {
        Intent shakeHelpPageIntent = new Intent();
        shakeHelpPageIntent.setClass(baseContext, HelpPageActivity.class);
        shakeHelpPageIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.StockQuery_Stock);
        startActivity(shakeHelpPageIntent);
    }
}
