/*
 * Shows one online sale order and lets the user move it forward: it loads the order by id, fills
 * the screen, and in mode 2 lets the user set the handler, warehouse, delivery and logistics
 * details and submit the order-taking request. Most server replies come back through handle, which
 * switches on the action name, stores the results in fields (stockMap, lockStockMap, printIp, the
 * credit and overdue values) and starts follow-up queries. Checks on the client's linked business
 * user go through AsyncRequestUtil callbacks instead. orderEntity holds the order and its product
 * list. Views are refreshed from it and the take-order request is built from it.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.views.CrossImageView;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.select.util.SaleTranslateUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.TipActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleDetailEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOnlineSaleDetailActivity extends BaseActivity implements View.OnClickListener {
    private EditView saleDateView;// 销售单日期
    private EditView clientView;// 客户名称
    private TextView payStateView;
    private LinearLayout restTimeLayout;// 剩余时间layout
    private RelativeLayout payStateLayout;// 支付状态
    private TextView restSecondView;// 秒
    private TextView restMinuteView;// 分钟
    private TextView productTotalNumView;// 商品数量
    private TextView productTotalValueView;// 商品金额
    private EditView otherFeeView;// 其他费用
    private EditView redDiscountView;// 红包
    private EditView billTotalValueView;// 单据金额
    private EditView payWayView;// 付款信息
    private SelectView remittanceInfoView;// 转账凭证
    private EditView paySerialNumberView;// 支付流水号
    private LinearLayout payWayLayout;
    private RelativeLayout productLayout;
    private SelectView saleUserView;
    private SelectView warehouseView;// 仓库
    private LinearLayout deliverDetailLayout;// 配送信息详情
    private TextView deliverAddressView;// 送货地址
    private TextView deliverManView;// 收货人信息
    private TextView deliverDateTextView;// 送货日期
    private LinearLayout deliverEditLayout;// 配送信息编辑区域
    private LinearLayout logisticsLayout;// 物流管理
    private SelectView deliverDateView;// 送货日期
    private EditView deliverPeopleView;// 收货人
    private EditView deliverPhoneView;// 收货人电话
    private EditView deliverAddressEditView;// 地址
    private EditText remarkEdit;// 备注
    private Button confirmButton;// 确认接单
    private Button sendButton;// 发货按钮
    private CountDownTimer restTimer;
    /**
     * Handles the print-setting, warehouse-dropdown and system-default queries. Its replies come
     * back to handle. Print-device, stock and take-order requests go through the separate
     * saleAndstorageBusiness object.
     */
    SaleAndStorageBusiness saleStockBusiness = new SaleAndStorageBusiness(this);

    /**
     * Filled from ReceiveAmt in the overdue-query reply and copied into print data as
     * TotalReceiveAmt. It stays "0" if that reply has not arrived or has no ReceiveAmt key.
     */
    String receiveAmt = "0";
    /**
     * Set to true once an overdue-query reply has succeeded.
     */
    boolean isOverdueChecked = false;
    /**
     * Holds the credit or overdue reminder dialog being shown, so its button callbacks can dismiss
     * it. Each reminder replaces it with a new dialog.
     */
    Dialog tipDialog = null;
    /**
     * Available stock per key, rebuilt on each stock reply. Keys are the product id alone for a
     * single-warehouse order, or product id plus warehouse id for a multi-warehouse order. It is
     * null until the first stock reply arrives, and the mode-2 confirm refuses to submit while it
     * is null.
     */
    private Map<String, Double> stockMap;
    /**
     * Quantities this order already holds. It is computed only when the loaded order awaits
     * confirmation and is otherwise left null. It is fed into every stock-map build and passed to
     * the product page.
     */
    private Map<String, Double> lockStockMap;

    //物流信息
    private EditView logisticsCompanyView;// 物流公司
    private EditView logisticsCodeView;// 物流单号
    private EditView logisticFeeView;// 物流费
    private SelectView logisticsAccountView;// 支付账户
    /**
     * Raw Data object of the last order query. Opening the product page and printing both do
     * nothing while it is null.
     */
    private JSONObject saleOrderData;
    private TitleBarView titleBar;

    /**
     * Single source of the order's state. Views read from it in the update methods, and the mode-2
     * confirm writes the edited fields back into it before taking the order.
     */
    private OrderOnlineSaleDetailEntity orderEntity = new OrderOnlineSaleDetailEntity(this);
    /**
     * Only onConfirmButtonClick changes mode, setting it from 1 to 2. isEditMode, isConfirmMode,
     * updateTitleButtons and shakeAction all branch on it.
     */
    private int mode = 1;// mode表示页面显示模式，1表示详情，2表示接单并发货
    /**
     * Taken from RedisUUID in the order-query reply and sent with the take-order request.
     */
    private String redisUuid = "";
    /**
     * Receives messages posted by the shake sensor listener. Only message 10 matters, and it opens
     * the help page unless IsOpenHelpPage says one is already open.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if (!IsOpenHelpPage) {
                    shakeAction();
                }
            }
        }
    };
    private String clientRank = "";
    /**
     * Read from the CanOperate extra, default true. When false, refreshViews hides the send and
     * confirm buttons and the fourth and fifth title buttons, loadPageData skips the deadline
     * dialog, and openChangePricePage does nothing.
     */
    private boolean canOperate = true;// 能否操作，true表示能，false表示不能
    /**
     * IP of the user's default network printer, or empty when there is none. The print paths
     * choose between immediate print, Bluetooth and preview based on it.
     */
    private String printIp = "";
    /**
     * Id of the chosen logistics payment account. It is preselected on the account picker and
     * mirrored into orderEntity.
     */
    private String logisticAccountId = "";
    private String logisticAccountType = "";
    /**
     * Set when one of the first five product lines is serial-number managed with an empty SNList,
     * because only those lines pass through updateProductUI. Nothing in this class resets it to
     * false.
     */
    private boolean hasSnError = false;
    /**
     * Set after the user picks a warehouse. The single-warehouse stock reply only toasts a
     * shortage once this is true, so the first load stays silent.
     */
    private boolean warehouseChanged = false;// 是否更换过仓库
    /**
     * Starts true. It is lowered by the permission reply when the order awaits sending.
     * openOutWarehouse refuses while it is false.
     */
    private boolean hasOperatePerm = true;// 是否有出库权限
    private List<ImageView> productImageViews = new ArrayList<>();
    /**
     * The five thumbnail views, filled in bindViews in layout order. updateProductUI indexes them
     * by product line position.
     */
    private List<CrossImageView> productImageList = new ArrayList<>();
    /**
     * From HasOverdue in the overdue reply. It drives the overdue reminder in the debt path of
     * submitOrder.
     */
    private boolean hasOverdue = false;
    /**
     * From the overdue reply. It is part of the shared-preference keys that remember "do not
     * remind again" for the current account period, so a new period date brings the reminders
     * back.
     */
    private String accountPeriodDate = "";
    private String creditLimit = "";
    /**
     * Amount already receivable in the current period. submitOrder adds it to the order amount
     * before comparing against creditLimit.
     */
    private String lastAccountPeriodAmt = "0";
    /**
     * Flipped by the checkbox in the credit dialog. It is only written to shared preferences after
     * the take-order request succeeds.
     */
    private boolean creditRemindSkipped = false;// 不再提醒
    private boolean overdueRemindSkipped = false;// 不再提醒
    /**
     * Keeps the countdown to a single timer, because refreshViews runs again after each re-query
     * and product change.
     */
    private boolean timerStarted = false;
    /**
     * Passed to the product page as RedStopProduct. Nothing in this class changes it.
     */
    private boolean redStopProduct = true;// true标红停用的商品，false不标红

    /**
     * Value of IsEnlargeFont from the print setting. It stays "0" unless that reply has data. It
     * is forwarded to every print intent.
     */
    private String fontSizeEnlarge = "0";//是否放大字体
    private boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
    private String printName = "";
    /**
     * Branch warehouse dropdown from the warehouse-list reply. onConfirmButtonClick searches it by
     * name for locked warehouses.
     */
    private JSONArray warehouseList = new JSONArray();
    /**
     * Set when the user starts confirming with serial-number errors. It is passed to the product
     * page as isHasSn.
     */
    private boolean hasSn = false;
    /**
     * Blocks a second take-order request while one is pending. A successful reply closes the page,
     * and a failed reply of any action resets it.
     */
    private boolean isTakingOrder = false;

    /**
     * Starts the page through the implicit action with only SaleId. CanOperate is not set, so the
     * opened page uses the default true.
     */
    public static void launchActivity(Activity from, String saleId) {
        Intent intent = new Intent();
        intent.setAction(WiseActions.OrderOnlineSaleDetail_Action);
        intent.putExtra("SaleId", saleId);
        from.startActivity(intent);
    }

    /**
     * The sensor listener is created here so that onResume can register it. loadPageData binds the
     * views and sends the first queries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_online_sale_detail);

        // The listener posts to messageHandler, which turns a detected shake into shakeAction.
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);

        loadPageData();
    }

    /**
     * Callback for replies to requests sent through the business objects. A successful reply is
     * routed by action name. A failed reply of any action clears isTakingOrder and shows its
     * message in a dialog. A JSONException anywhere abandons the rest of that branch after
     * printing the trace.
     */
    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData bdata = (BusinessData) data;

                if (bdata.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // The order itself. refreshViews must run after setData, and lockStockMap must
                    // be built before queryProductStock because the stock reply reads it.
                    if ("ACT_SaleOrder_QuerySaleOrderById".equals(bdata.getActionName())) {
                        orderEntity.setData(bdata.getData().getJSONObject("Data"));
                        saleOrderData = bdata.getData().getJSONObject(BusinessData.PARAM_DATA);
                        clientRank = BusiUtil.getValue(bdata.getData().getJSONObject("Data"), "ClientRank");
                        redisUuid = BusiUtil.getValue(bdata.getData().getJSONObject("Data"), "RedisUUID");
                        refreshViews();
                        // Locked quantities and stock only matter for an order that can still be
                        // confirmed. For other states lockStockMap stays null and no stock query
                        // is sent here.
                        if (orderEntity.isWaitForConfirm()) {// 如果是待确认状态
                            if (orderEntity.isMultiWarehouse()) {
                                lockStockMap = ProductUtils.constructProductCountMapForMultiWarehouse(orderEntity.getProductList());
                            } else {
                                lockStockMap = ProductUtils.constructProductCountMap(orderEntity.getProductList());
                            }
                            // System defaults supply the default logistics account. They are
                            // requested only when the login has a branch id.
                            if (StringUtil.isStringNotEmpty(UserLoginInfo.getInstances().getBranchId())) {
                                try {
                                    saleStockBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            queryProductStock();
                        }

                        // Sent for every order state, so the credit and overdue values are ready
                        // before a possible submit.
                        commonBusiness.queryIsOverdueByClientName(orderEntity.getClientName());
                        if (orderEntity.isWaitForSend()) {
                            // Admins skip the check, so hasOperatePerm keeps its initial true and
                            // sending is allowed.
                            if (!UserLoginInfo.getInstances().getIsAdmin()) {// 管理员默认有权限
                                checkUserWarehousePerm();
                            }
                        }
                        // The default printer is looked up only for printable orders. The reply
                        // sets printIp and printName.
                        if (orderEntity.canPrint()) {
                            saleAndstorageBusiness.getDefaultPrintDeviceByUserId();
                        }
                    } else if ("ACT_WareHouse_QueryWareHouseDropDownList".equals(bdata.getActionName())) {
                        warehouseList = bdata.getData().getJSONArray(BusinessData.PARAM_DATA);
                    } else if ("ACT_querySystemAllDefault".equals(bdata.getActionName())) {
                        JSONObject juan = bdata.getData().getJSONObject("Data");
                        loadDefaultLogisticAccount(juan);

                    } else if ("ACT_ORDER_TAKING".equals(bdata.getActionName())) {
                        showToastMessage(bdata.getData().getString(BusinessData.RP_Message));
                        if (creditRemindSkipped) {
                            BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + orderEntity.getClientName() + accountPeriodDate, true);
                        }
                        if (overdueRemindSkipped) {
                            BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + orderEntity.getClientName() + accountPeriodDate + "_HasOverdue", true);
                        }
                        finish();
                    } else if ("ACT_getDefaultPrintDeviceByUserId".equals(bdata.getActionName())) {
                        JSONObject jQuickPrint = bdata.getData().getJSONObject("Data");
                        if (jQuickPrint.getBoolean("HasData")) {
                            printIp = jQuickPrint.getString("PrintIP");
                            printName = jQuickPrint.getString("PrintName");
                        } else {
                            printIp = "";
                        }
                    } else if ("ACT_SaleOder_isUserHasWarehousePerm".equals(bdata.getActionName())) {// 判断是否有出库权限
                        if (orderEntity.isWaitForSend()) {
                            if (orderEntity.isMultiWarehouse()) {
                                // Multi-warehouse: a single entry with Perm false denies the whole
                                // shipment.
                                JSONArray array = bdata.getData().getJSONArray("Data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.getJSONObject(i);
                                    boolean perm = json.getBoolean("Perm");
                                    if (!perm) {
                                        hasOperatePerm = false;
                                        break;
                                    }
                                }
                            } else {
                                hasOperatePerm = bdata.getData().getBoolean("Data");
                            }
                        } else {
                            // Each product line is matched against every returned warehouse. A
                            // line in a denied warehouse has its WarehouseId and WarehouseName
                            // blanked, the old id kept as OldWarehouseId, and its package
                            // components' ids blanked. The toast repeats for each cleared line, so
                            // three lines in one denied warehouse give three toasts.
                            if (orderEntity.isMultiWarehouse()) {// 待支付和待接单的多仓库判断
                                JSONArray array = bdata.getData().getJSONArray("Data");
                                JSONArray products = orderEntity.getProductList();

                                for (int i = 0; i < products.length(); i++) {
                                    JSONObject product = products.getJSONObject(i);
                                    String productWarehouseId = product.getString("WarehouseId");
                                    for (int k = 0; k < array.length(); k++) {
                                        JSONObject warehouse = array.getJSONObject(k);
                                        if (productWarehouseId.equals(warehouse.getString("WarehouseId")) && !warehouse.getBoolean("Perm")) {
                                            product.put("WarehouseId", "");
                                            product.put("WarehouseName", "");
                                            product.put("OldWarehouseId", productWarehouseId);
                                            if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                                                JSONArray packageList = product.getJSONArray("PackageDetail");
                                                for (int j = 0; j < packageList.length(); j++) {
                                                    packageList.getJSONObject(j).put("WarehouseId", "");
                                                }
                                            }
                                            AndroidUtil.showToast("已清空无权限的仓库，请重新选择");
                                        }
                                    }
                                }
                            } else {
                                // Single warehouse: a denial blanks the order's warehouse.
                                // updateWarehouseUI runs either way, so the selector shows the
                                // current value.
                                if (!bdata.getData().getBoolean("Data")) {
                                    orderEntity.setWarehouseId("");
                                    orderEntity.setWarehouseName("");
                                    AndroidUtil.showToast("已清空无权限的仓库，请重新选择");
                                }
                                updateWarehouseUI();
                            }
                        }
                    } else if (CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(bdata.getActionName())) {
                        // Each field is overwritten only when its key is present, so a missing key
                        // keeps the earlier value. For example, without CreditLimit it stays ""
                        // and the credit dialog cannot trigger.
                        JSONObject jObject = bdata.getData().getJSONObject("Data");
                        if (jObject.has("ReceiveAmt")) {// 待收账款
                            this.receiveAmt = jObject.getString("ReceiveAmt");
                        }
                        isOverdueChecked = true;
                        if (jObject.has("AccountPeriodDate")) {
                            accountPeriodDate = jObject.getString("AccountPeriodDate");
                        }
                        if (jObject.has("HasOverdue")) {
                            hasOverdue = jObject.getBoolean("HasOverdue");
                        }
                        if (jObject.has("CreditLimit")) {
                            creditLimit = jObject.getString("CreditLimit");
                        }
                        if (jObject.has("LastAccountPeriodAmt")) {// 当前账期应收款
                            lastAccountPeriodAmt = jObject.getString("LastAccountPeriodAmt");
                        }
                    } else if ("ACT_queryProductStockByWarehouseId".equals(bdata.getActionName())) {
                        // Single-warehouse stock. The original and current warehouse ids are
                        // passed along with lockStockMap to build stockMap. After a warehouse
                        // change, checkStockSufficient also marks short lines red before the
                        // toast.
                        stockMap = ProductUtils.constructProductStockMap(bdata.getData().getJSONArray(BusinessData.PARAM_DATA), lockStockMap, orderEntity.getOrigWarehouseId(), orderEntity.getWarehouseId());
                        if (warehouseChanged) {// 只有发生过改变后才执行
                            if (!checkStockSufficient()) {
                                // The wording depends on whether the login allows negative
                                // inventory. Either way this is only a toast and nothing is
                                // blocked here.
                                if (UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {// 启用负库存
                                    showToastMessage("标红商品（数量）库存不足，继续将导致负库存");
                                } else {
                                    showToastMessage("标红商品（数量）库存不足，无法销售");
                                }
                            }
                        }
                    } else if ("ACT_queryProductStock".equals(bdata.getActionName())) {
                        // Multi-warehouse stock reply. It is built without warehouse ids because
                        // each entry carries its own.
                        stockMap = ProductUtils.constructProductStockMapForMultiWarehouse(bdata.getData().getJSONArray(BusinessData.PARAM_DATA), lockStockMap);
                    } else if ("SaleAndStorageBusiness.ACT_Sale_QuerySaleById".equals(bdata.getActionName())) {
                        JSONObject data2 = bdata.getData().getJSONObject(BusinessData.PARAM_DATA);
                        data2.put(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, receiveAmt);
                        if (data2 != null) {
                            String IsMultiWarehouse = BusiUtil.getValue(data2, "IsMultiWarehouse");
                            Intent intent = null;
                            // Route choice: quick print with a known printer IP prints
                            // immediately; quick print without an IP goes to the Bluetooth page;
                            // otherwise the preview page opens, given the IP when one is known.
                            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {// 开启快速打印
                                if (StringUtil.isStringNotEmpty(printIp)) {
                                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                                    intent.putExtra("PrintIP", printIp);
                                    intent.putExtra("DeviceName", printName);
                                } else {
                                    intent = new Intent(WiseActions.Bluetooth_Action);
                                }
                            } else {
                                intent = new Intent(baseContext, PrintPreviewActivity.class);// 获取需要显示预览的数据
                                if (StringUtil.isStringNotEmpty(printIp)) {
                                    intent.putExtra("PrintIP", printIp);
                                    intent.putExtra("DeviceName", printName);
                                }
                            }

                            String WarehouseName = BusiUtil.getValue(data2, SaleModifyDataAdapter.PARAM_WarehouseName);
                            intent.putExtra("classType", "SaleDetailActivity");
                            intent.putExtra("PrintData", data2.toString());
                            intent.putExtra("IsMultiWarehouse", IsMultiWarehouse);
                            intent.putExtra("WarehouseName", WarehouseName);
                            intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
                            intent.putExtra("Type", "13");
                            startActivity(intent);
                        }
                    } else if ("ACT_getSettingByUserIdAndType".equals(bdata.getActionName())) {
                        loadFontSizeSetting(bdata);
                    }
                } else {
                    // Failure path. Clearing the flag lets the user press confirm again after any
                    // failed reply, not only a failed take-order request.
                    isTakingOrder = false;
                    // 离线模式下逾期查询接口不做提醒处理
                    if (!BusiUtil.isOnlinePattern()
                            && CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(bdata.getActionName())) {
                        return;
                    }
                    sendMessageToActivity(bdata.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the distinct non-empty WarehouseId values of the product lines into a request of
     * the form {UserId, WarehouseIds:[{WarehouseId}]}. Lines in A, A and B give two entries. It
     * returns null when no line has a warehouse or userId is empty, and callers skip the request
     * in that case.
     */
    private JSONObject buildWarehousePermJson(String userId) throws JSONException {// 判断多个仓库是否都有权限
        Set<String> warehouseIdSet = new HashSet<>();// 去重相同的仓库id
        for (int i = 0; i < orderEntity.getProductList().length(); i++) {
            JSONObject product = orderEntity.getProductList().getJSONObject(i);
            String warehouseId = product.getString("WarehouseId");
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                warehouseIdSet.add(warehouseId);
            }
        }

        Iterator<String> it = warehouseIdSet.iterator();
        JSONArray array = new JSONArray();
        while (it.hasNext()) {
            String warehouseId = it.next();
            array.put(new JSONObject().put("WarehouseId", warehouseId));
        }
        if (array.length() > 0 && StringUtil.isStringNotEmpty(userId)) {
            JSONObject json = new JSONObject();
            json.put("UserId", userId);
            json.put("WarehouseIds", array);
            return json;
        }
        return null;
    }

    /**
     * Builds the single-warehouse permission request for the client's linked business user, not
     * the login user. It returns null when no warehouse is chosen.
     */
    public JSONObject getWarehousePermRqJson() throws JSONException {// 判断默认只有一个仓库是否有权限
        if (StringUtil.isStringEmpty(orderEntity.getWarehouseId())) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("UserId", orderEntity.getClientBusiUserUtil().getClientBusiUserId());
        json.put("WarehouseId", orderEntity.getWarehouseId());
        return json;
    }

    /**
     * 异步判断仓库是否有权限
     */
    private void checkWarehousePerm() {
        if (!orderEntity.getClientBusiUserUtil().hasUser()) {
            return;
        }

        try {
            if (orderEntity.isMultiWarehouse()) {
                JSONObject json = buildWarehousePermJson(orderEntity.getClientBusiUserUtil().getClientBusiUserId());
                if (json != null) {
                    // The reply comes to the lambda, not to handle, so it never touches
                    // hasOperatePerm or the warehouse fields.
                    AsyncRequestUtil.getInstance(this).request(result -> clearSaleUserIfNoMultiPerm(result),
                            json, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                }
            } else {
                if (StringUtil.isStringNotEmpty(orderEntity.getWarehouseId())) {
                    JSONObject json = getWarehousePermRqJson();
                    if (json != null) {
                        AsyncRequestUtil.getInstance(this).request(result -> clearSaleUserIfNoPerm(result),
                                json, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Multi-warehouse reply: one denied warehouse clears the handler id, name and view text, so
     * the mode-2 confirm will demand a handler.
     */
    private void clearSaleUserIfNoMultiPerm(JSONObject resp) throws JSONException {
        boolean hasPerm = allWarehousesPermitted(resp.getJSONArray("Data"));
        if (!hasPerm) {
            orderEntity.setSaleUserId("");
            orderEntity.setSaleUserName("");
            saleUserView.setText(orderEntity.getSaleUserName());
        }
    }

    /**
     * Single-warehouse reply: Data is one boolean, and false clears the handler as in the multi
     * case.
     */
    private void clearSaleUserIfNoPerm(JSONObject resp) throws JSONException {
        boolean hasPerm = resp.getBoolean("Data");
        if (!hasPerm) {
            orderEntity.setSaleUserId("");
            orderEntity.setSaleUserName("");
            saleUserView.setText(orderEntity.getSaleUserName());
        }
    }

    /**
     * Returns false at the first entry whose Perm is false. An empty array counts as permitted.
     */
    private boolean allWarehousesPermitted(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            boolean perm = json.getBoolean("Perm");
            if (!perm) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only changes fontSizeEnlarge when HasData is true. A reply with HasData true but no
     * SettingData throws out to handle's catch.
     */
    private void loadFontSizeSetting(BusinessData bdata) throws JSONException {
        JSONObject juan = bdata.getData().getJSONObject(BusinessData.PARAM_DATA);
        boolean hasData = juan.getBoolean("HasData");
        if (hasData) {
            fontSizeEnlarge = juan.getJSONObject("SettingData").getString("IsEnlargeFont");
        }
    }

    /**
     * 加载物流默认账户
     */
    private void loadDefaultLogisticAccount(JSONObject juan) {
        try {
            if (juan.has("DefaulstAccountList")) {
                JSONArray default_account_list = juan.getJSONArray("DefaulstAccountList");
                if (default_account_list.length() > 0) {
                    logisticAccountId = default_account_list.getJSONObject(0).getString("AccountId");
                    orderEntity.setLogisticAcountId(logisticAccountId);
                    logisticAccountType = default_account_list.getJSONObject(0).getString("AccountType");
                    logisticsAccountView.setText(default_account_list.getJSONObject(0).getString("AccountName"));

                    getSharedPreferences(APPConstants.SharedPreferences_URL, Activity.MODE_PRIVATE);
                    FormEditText et = (FormEditText) findViewById(R.id.discountRate);
                } else {
                    logisticAccountId = "";
                    logisticsAccountView.setText("");
                }
            } else {
                logisticAccountId = "";
                logisticsAccountView.setText("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes clicks from the views registered in bindViews, and from the confirm button registered
     * in updatePayStateAndTimer. The logistics-account picker uses request 111, and its result is
     * accepted only with result code 2.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.rl_product) {// 商品详情
            openProductSelect();
        } else if (id == R.id.btn_confirm) {// 确认接单按钮
            onConfirmButtonClick();
        } else if (id == R.id.sv_warehouse) {// 仓库
            openWarehouseSelect();
        } else if (id == R.id.sv_sale_user) {// 经手人
            openSaleUserSelect();
        } else if (id == R.id.sv_deliver_date) {// 送货日期
            openDeliverDatePicker();
        } else if (id == R.id.rl_pay_state) {// 支付日志
            openPayLogPage();
        } else if (id == R.id.sv_remittance_info) {// 转账信息
            openRemittancePage();
        } else if (id == R.id.logistics_account) {
            Intent intent1 = new Intent();
            intent1.putExtra("SelectedId", logisticAccountId);
            intent1.putExtra("SelectType", "1");
            intent1.putExtra("ActionType", "2");
            intent1.putExtra("ShowPayAccount", false);
            intent1.putExtra("ClassType", WiseActions.SaleAdd_Action);
            intent1.setAction(WiseActions.CommonHasHeadSelect_Action);
            startActivityForResult(intent1, 111);
        } else if (id == R.id.btn_send) {// 发货
            openOutWarehouse();
        }
    }

    /**
     * Each request code matches one picker started here: 0 scan, 1 products, 2 warehouse, 3
     * handler, 4 change price, 5 close order, 111 logistics account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (data != null) {
                // In view mode (mode 1) a returned product list is ignored. Only mode 2 edits are
                // applied.
                if (isEditMode()) return;
                try {
                    orderEntity.setProductList(new JSONArray(data.getStringExtra("ProductList")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                double saleAmt = 0.0D;
                for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                    try {
                        saleAmt += StringUtil.strToDouble(orderEntity.getProductList().getJSONObject(i).getString("SaleAmt"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                orderEntity.setSaleAmt(StringUtil.doubleToStr(saleAmt, MoneyDecimalDigits));

                // Refresh first, then re-query stock for the new quantities, then refill the
                // handler, because the lines' warehouses may have changed.
                refreshViews();
                queryProductStock();

                autoFillSaleUser();
            }
        } else if (requestCode == 0) {// 扫码
            if (resultCode == RESULT_OK) {
                // The scanned text becomes the logistics number.
                String contents = data.getStringExtra("SCAN_RESULT");
                logisticsCodeView.setText(contents);
            }
        } else if (111 == requestCode && resultCode == 2) {//支付账户
            logisticAccountId = data.getStringExtra("Id");
            logisticAccountType = data.getStringExtra("AccountType");
            logisticsAccountView.setText(data.getStringExtra("Name"));
            orderEntity.setLogisticAcountId(logisticAccountId);
        } else if (requestCode == 2) {// 仓库
            if (data != null) {
                orderEntity.setWarehouseId(data.getStringExtra("Id"));
                orderEntity.setWarehouseName(data.getStringExtra("Name"));
                warehouseView.setText(orderEntity.getWarehouseName());
                for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                    try {
                        orderEntity.getProductList().getJSONObject(i).put("SNList", new JSONArray());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The flag is set before the stock query so its reply warns about any shortage in
                // the new warehouse.
                warehouseChanged = true;
                queryProductStock();
                // Auto-fill only when the client has a linked user and no handler is chosen yet,
                // so a manual choice is kept.
                if (orderEntity.getClientBusiUserUtil().hasUser() && StringUtil.isStringEmpty(orderEntity.getSaleUserId())) {
                    autoFillSaleUser();
                }
            }
        } else if (requestCode == 3) {// 经手人
            if (data != null) {
                orderEntity.setSaleUserId(data.getStringExtra("Id"));
                orderEntity.setSaleUserName(data.getStringExtra("Name"));
                saleUserView.setText(orderEntity.getSaleUserName());
            }
        } else if (requestCode == 4) {// 改价
            // Result code 1 means the price changed. The whole order is reloaded. The countdown
            // keeps running because timerStarted is already true.
            if (resultCode == 1) {
                querySaleOrder();
            }
        } else if (requestCode == 5) {// 关闭订单
            // The order was closed. This page finishes and opens a fresh copy for the same sale,
            // which shows the new state. The fresh copy gets the default CanOperate of true.
            if (1 == resultCode) {
                finish();
                launchActivity(this, orderEntity.getSaleId());
            }
        }
    }

    /**
     * Cancels the countdown so its ticks stop writing to the views of a finished page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (restTimer != null) {
            restTimer.cancel();
        }
    }

    /**
     * Startup sequence: read CanOperate, request the print setting, set the title, maybe show the
     * deadline dialog, request the branch warehouse list, bind views, and only then query the
     * order. Replies that call refreshViews therefore always find the views bound.
     */
    private void loadPageData() {
        if (getIntent().hasExtra("CanOperate")) {
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }
        try {
            // 获取打印设置
            saleStockBusiness.getSettingByUserIdAndType("13");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initViews();
        // The deadline dialog only appears for a page that allows operations.
        if (canOperate && UserLoginInfo.getInstances().getIsDeadLine()) {// 是否超过最大到期日
            showTimeoutDialog();
        }
        try {
            // Page 1 with Integer.MAX_VALUE as page size asks for the whole warehouse list at
            // once.
            saleStockBusiness.queryWareHouseDropDownList("1",
                    UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        bindViews();

        querySaleOrder();
        UserLoginInfo.getInstances().queryUserWarehousePerm();// 获取仓库权限
    }

    /**
     * Only the title is set here. Mode 2 replaces it in updateTitleButtons.
     */
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title);
        titleBar.setTitle("订单详情");
    }

    /**
     * @MethodName : querySaleOrder
     * @Description : 根据ID获取销售单数据
     */
    private void querySaleOrder() {
        orderEntity.setSaleId(getIntent().getStringExtra("SaleId"));
        try {
            new SaleOrderBusiness(this).querySaleOrderByIdForOrderOnline(orderEntity.getSaleId(), "", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @MethodName : refreshViews
     * @Description : 刷新页面
     */
    private void refreshViews() {
        findViewById(R.id.miv_product_image_1).setVisibility(View.INVISIBLE);
        findViewById(R.id.miv_product_image_2).setVisibility(View.INVISIBLE);
        findViewById(R.id.miv_product_image_3).setVisibility(View.INVISIBLE);
        findViewById(R.id.miv_product_image_4).setVisibility(View.INVISIBLE);
        findViewById(R.id.miv_product_image_5).setVisibility(View.INVISIBLE);

        saleDateView.setText(DateUtil.formatDateTime(orderEntity.getSaleDate()));
        clientView.setText(orderEntity.getClientName());
        remarkEdit.setText(orderEntity.getRemark());

        otherFeeView.setText(StringUtil.parseMoneyView(orderEntity.getOtherFee(), MoneyDecimalDigits));
        // The red-discount row is only ever made visible here, never hidden.
        if (StringUtil.strToDouble(orderEntity.getRedDiscount()) > 0) {
            redDiscountView.setVisibility(View.VISIBLE);
        }
        double saleAmt = StringUtil.strToDouble(orderEntity.getSaleAmt());
        double redDISCOUNT = StringUtil.strToDouble(orderEntity.getRedDiscount());
        double otherFee = StringUtil.strToDouble(orderEntity.getOtherFee());
        orderEntity.setFaReceAmt(
                StringUtil.doubleToStr(StringUtil.add(StringUtil.sub(saleAmt, redDISCOUNT), otherFee), MoneyDecimalDigits));
        billTotalValueView.setText(
                StringUtil.parseMoneyView(orderEntity.getFaReceAmt(), MoneyDecimalDigits));
        redDiscountView.setText(
                StringUtil.parseMoneySplitView(orderEntity.getRedDiscount(), MoneyDecimalDigits));

        // The update methods run in this order, and the canOperate block comes last so it
        // overrides buttons they may have shown.
        updateTitleButtons();
        updatePayStateAndTimer();
        updatePayWayUI();
        updateDeliverUI();
        updateWarehouseUI();
        updateProductUI();
        updateEditableState();//留言，物流信息，经手人，支付账期初始化
        updateSendButton();
        if (!canOperate) {
            sendButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            titleBar.setBtnRightFour(false);
            titleBar.setBtnRightFive(false);
        }
    }

    /**
     * @MethodName : updateSendButton
     * @Description : 刷新发货按钮
     */
    private void updateSendButton() {
        if (orderEntity.isWaitForSend() && canOperate) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view and registers click handling. It must run before the first refreshViews.
     * The confirm button's listener is added later, and only for orders awaiting confirmation.
     */
    private void bindViews() {
        saleDateView = (EditView) findViewById(R.id.ev_sale_date);
        clientView = (EditView) findViewById(R.id.ev_client);

        payStateView = (TextView) findViewById(R.id.tv_pay_state);
        restTimeLayout = (LinearLayout) findViewById(R.id.ll_pay_type_rest_time);
        payStateLayout = (RelativeLayout) findViewById(R.id.rl_pay_state);
        payStateLayout.setOnClickListener(this);
        restSecondView = (TextView) findViewById(R.id.tv_rest_second);
        restMinuteView = (TextView) findViewById(R.id.tv_rest_minute);

        productTotalNumView = (TextView) findViewById(R.id.tv_product_total_num);
        productTotalValueView = (TextView) findViewById(R.id.tv_product_total_value);
        productImageList.add((CrossImageView) findViewById(R.id.miv_product_image_1));
        productImageList.add((CrossImageView) findViewById(R.id.miv_product_image_2));
        productImageList.add((CrossImageView) findViewById(R.id.miv_product_image_3));
        productImageList.add((CrossImageView) findViewById(R.id.miv_product_image_4));
        productImageList.add((CrossImageView) findViewById(R.id.miv_product_image_5));
        productLayout = (RelativeLayout) findViewById(R.id.rl_product);
        productLayout.setOnClickListener(this);

        otherFeeView = (EditView) findViewById(R.id.ev_other_fee);
        redDiscountView = (EditView) findViewById(R.id.ev_red_discount);
        billTotalValueView = (EditView) findViewById(R.id.ev_bill_total_value);

        payWayView = (EditView) findViewById(R.id.ev_pay_way);
        remittanceInfoView = (SelectView) findViewById(R.id.sv_remittance_info);
        remittanceInfoView.setOnClickListener(this);
        paySerialNumberView = (EditView) findViewById(R.id.ev_pay_serial_number);
        payWayLayout = (LinearLayout) findViewById(R.id.ll_pay_way);

        saleUserView = (SelectView) findViewById(R.id.sv_sale_user);
        saleUserView.setOnClickListener(this);
        warehouseView = (SelectView) findViewById(R.id.sv_warehouse);
        warehouseView.setOnClickListener(this);

        deliverDetailLayout = (LinearLayout) findViewById(R.id.ll_deliver_detail);
        deliverAddressView = (TextView) findViewById(R.id.tv_deliver_address);
        deliverManView = (TextView) findViewById(R.id.tv_deliver_man_info);
        deliverDateTextView = (TextView) findViewById(R.id.tv_deliver_date);

        deliverEditLayout = (LinearLayout) findViewById(R.id.ll_deliver_edit);
        logisticsLayout = (LinearLayout) findViewById(R.id.ll_logistics);
        deliverDateView = (SelectView) findViewById(R.id.sv_deliver_date);
        deliverDateView.setOnClickListener(this);
        deliverPeopleView = (EditView) findViewById(R.id.ev_deliver_people);
        deliverPhoneView = (EditView) findViewById(R.id.ev_deliver_phone);
        deliverAddressEditView = (EditView) findViewById(R.id.ev_deliver_address);
        remarkEdit = (EditText) findViewById(R.id.et_remark);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        logisticsAccountView = (SelectView) findViewById(R.id.logistics_account);
        logisticsCompanyView = (EditView) findViewById(R.id.ev_logistics_company);
        logisticsCodeView = (EditView) findViewById(R.id.ev_logistics_code);
        logisticFeeView = (EditView) findViewById(R.id.ev_logistic_fee);
        logisticsAccountView.setOnClickListener(this);

        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        // The scan result comes back on request 0 and fills the logistics number.
        findViewById(R.id.scan_btn).setOnClickListener(v -> {
            Intent intent = new Intent(WiseActions.Scan_Action);
            intent.putExtra("ScanHint", "请扫描 物流单号");
            intent.putExtra("Searchkey", true);
            startActivityForResult(intent, 0);
        });
    }

    //更新title按钮
    private void updateTitleButtons() {
        if (orderEntity.isWaitForPay()) {
            if (BusiUtil.getPermByMenuId("100400", "PERM_GJ")) {
                titleBar.setBtnRightFour("改价", v -> onChangePriceClick(v), "改价");
            }
            if (BusiUtil.getPermByMenuId("100400", "PERM_WB")) {
                titleBar.setBtnRightFive("关闭", v -> onCloseOrderFromPayClick(v), "关闭");
            }
        } else if (orderEntity.canPrint()) {
            titleBar.setBtnRightThird(R.drawable.title_preview_btn, v -> onPrintClick(v), "打印");
            titleBar.setBtnRightFirstIsShow(false);
        } else if (orderEntity.isWaitForConfirm()) {
            if (mode == 1) {
                if (BusiUtil.getPermByMenuId("100400", "PERM_WB")) {
                    titleBar.setBtnRightFive("关闭", v -> onCloseOrderClick(v), "关闭");
                }
            } else {
                if (UserLoginInfo.getInstances().getIsOpenIO()) {
                    titleBar.setTitle("确认接单");
                } else {
                    titleBar.setTitle("接单并发货");
                }

                // Final confirm. The checks run in this order and stop at the first failure:
                // stopped products; serial counts when IO is off; a single-warehouse order needs a
                // warehouse; handler; contact; phone; address; a logistics fee needs an account;
                // every multi-warehouse line needs a warehouse; stock loaded; then stock
                // sufficient.
                titleBar.setBtnRightFour("确认", new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Set<String> isDisableProductNameList = new HashSet<>();// 存放停用的产品名称
                        Set<String> snErrorList = new HashSet<>();// 商品序列号错误的商品
                        for (int i = 0; i < orderEntity.getProductList().length(); i++) {// 是否存在停用商品
                            try {
                                JSONObject product = orderEntity.getProductList().getJSONObject(i);
                                // Stopped lines are marked red for the product page. The message
                                // text depends on the pay way code.
                                if (BusiUtil.getValue(product, "ProductState").equals("0")) {// 0表示停用
                                    isDisableProductNameList.add(product.getString("ProductName"));
                                    product.put("ShowRed", true);
                                }
                                // Serial checks apply only when IO is off. A line with SaleCount 3
                                // and two serials fails, and so does an empty SNList.
                                if (BusiUtil.getValue(product, "SNManage").equals("1") && !UserLoginInfo.getInstances().getIsOpenIO()) {
                                    if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "SNList"))) {
                                        JSONArray snList = new JSONArray(BusiUtil.getValue(product, "SNList"));
                                        double saleCount = StringUtil.strToDouble(BusiUtil.getValue(product, "SaleCount"));
                                        if (saleCount != (double) snList.length()) {
                                            snErrorList.add(product.getString("ProductName"));
                                        }
                                    } else {
                                        snErrorList.add(product.getString("ProductName"));
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (isDisableProductNameList.size() > 0) {// 存在停用商品
                            // Each name is prefixed with a comma and the first character is
                            // dropped, so {A, B} becomes "A,B". The order follows the HashSet, not
                            // the list.
                            String tip = "";
                            Iterator<String> iterator = isDisableProductNameList.iterator();
                            while (iterator.hasNext()) {
                                tip += "," + iterator.next();
                            }
                            tip = tip.substring(1);
                            if (orderEntity.getPayWay() == 1 || orderEntity.getPayWay() == 2 || orderEntity.getPayWay() == 4) {
                                showToastMessage(String.format("标红商品（%s）已停用，请启用商品后再接单", tip));
                            } else {
                                showToastMessage(String.format("标红商品（%s）已停用，请启用或移除该商品", tip));
                            }
                        } else if (snErrorList.size() > 0) {
                            AndroidUtil.showToastMessage(OrderOnlineSaleDetailActivity.this, "请选择商品序列号", 0);
                        } else if (!orderEntity.isMultiWarehouse() && StringUtil.isStringEmpty(orderEntity.getWarehouseId())) {
                            showToastMessage("请选择仓库");
                            return;
                        } else {
                            // Each delivery field is copied into orderEntity before its check, so
                            // typed values stay in the entity even when a later check fails.
                            orderEntity.setDeliveryPeople(deliverPeopleView.getText());
                            if (StringUtil.isStringEmpty(orderEntity.getSaleUserId()))// 经手人设为必填
                            {
                                showToastMessage("请选择经手人");
                                return;
                            } else if (StringUtil.isStringEmpty(orderEntity.getDeliveryPeople())) {
                                showToastMessage("请输入联系人");
                                return;
                            }
                            orderEntity.setDeliveryPhone(deliverPhoneView.getText());
                            if (StringUtil.isStringEmpty(orderEntity.getDeliveryPhone())) {
                                showToastMessage("请输入联系电话");
                                return;
                            }
                            orderEntity.setDeliveryAddress(deliverAddressEditView.getText());
                            if (StringUtil.isStringEmpty(orderEntity.getDeliveryAddress())) {
                                showToastMessage("请输入地址");
                                return;
                            }

                            orderEntity.setLogisticCompany(logisticsCompanyView.getText().toString());
                            orderEntity.setLogisticNo(logisticsCodeView.getText().toString());
                            orderEntity.setLogisticFee(logisticFeeView.getText().toString());
                            orderEntity.setLogisticAccountName(logisticsAccountView.getText().toString());

                            // A fee without an account is refused. An account without a fee is
                            // allowed.
                            if (StringUtil.isStringNotEmpty(logisticFeeView.getText().toString()) && StringUtil.isStringEmpty(logisticsAccountView.getText().toString())) {
                                showToastMessage("请输入支付账户");
                                return;
                            }

                            if (orderEntity.isMultiWarehouse() && ProductUtils.hasEmptyWarehouse(orderEntity.getProductList())) {
                                showToastMessage("请选择仓库");
                                return;
                            }

                            // Null means the stock reply has not arrived yet. The user is asked to
                            // wait instead of submitting unchecked.
                            if (stockMap == null) {
                                showToastMessage("正在查询商品库存，请稍等");
                                return;
                            } else {
                                if (!checkStockSufficient()) {
                                    // With negative inventory allowed, a confirmation dialog leads
                                    // through onStockConfirm to submitOrder. Otherwise a shortage
                                    // blocks the submit.
                                    if (UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {// 启用负库存
                                        confirm("标红商品（数量）库存不足，继续将导致负库存", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                onStockConfirm(dialog, which);
                                            }
                                        });
                                        return;
                                    } else {
                                        showToastMessage("标红商品（数量）库存不足，无法销售");
                                        return;
                                    }
                                }

                            }
                            submitOrder();
                        }
                    }

                    private void onStockConfirm(DialogInterface dialog, int which) {
                        submitOrder();
                    }

                    // Credit sales go through up to two reminders before takeOrder. Other sales
                    // call it directly. The credit reminder is checked first, and when it shows,
                    // the overdue reminder is skipped.
                    private void submitOrder() {
                        orderEntity.setRemark(((EditText) findViewById(R.id.et_remark)).getText().toString());// 接单备注
                        if (orderEntity.isDebt()) {// 赊销
                            // 在赊销情况下，当本次开单的金额 + 当前账期应收款之和，已经超过客户设置的信用额度，弹框提示
                            double summ = StringUtil.strToDouble(lastAccountPeriodAmt) + StringUtil.strToDouble(orderEntity.getSaleAmt());
                            if (StringUtil.isStringNotEmpty(creditLimit) && StringUtil.isStringNotEmpty(accountPeriodDate) &&
                                    UserLoginInfo.getInstances().getIsOpenAccountPeriod() &&
                                    !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + orderEntity.getClientName() + accountPeriodDate, false) &&
                                    summ > 0 && summ > StringUtil.strToDouble(creditLimit)) {
                                // Buttons: cancel dismisses the dialog; continue dismisses it and
                                // takes the order; the checkbox toggles creditRemindSkipped.
                                tipDialog = initDialogLocation("友情提醒", "客户\"" + orderEntity.getClientName() + "\"欠款已超出其信用额度，是否继续开单？",
                                        "当前账期不再提醒", "取消", "继续开单",
                                        false, v -> dismissDebtDialog(v), v -> dismissAndTakeOrder(v), v -> toggleDebtRemindSkipped(v));
                                tipDialog.show();
                                // After show, VdsAgent is told about the dialog when isRightClass
                                // matches.
                                if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                                    VdsAgent.showDialog(tipDialog);
                                }
                            } else { // 赊销
                                // The overdue reminder needs a positive sum, HasOverdue, account
                                // periods on, a period date, and no saved skip flag under the
                                // "_HasOverdue" key.
                                if (summ > 0 && hasOverdue && UserLoginInfo.getInstances().getIsOpenAccountPeriod() &&
                                        StringUtil.isStringNotEmpty(accountPeriodDate) && !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + orderEntity.getClientName() + accountPeriodDate + "_HasOverdue", false)) {
                                    // Buttons: cancel dismisses the dialog; continue takes the
                                    // order, then dismisses; the checkbox toggles
                                    // overdueRemindSkipped.
                                    tipDialog = initDialogLocation("友情提醒", "客户\"" + orderEntity.getClientName() + "\"往期欠款逾期未还，是否继续开单？？",
                                            "当前账期不再提醒", "取消", "继续开单",
                                            false, v -> dismissOverdueDialog(v), v -> takeOrderAndDismiss(v), v -> toggleOverdueRemindSkipped(v));
                                    tipDialog.show();
                                    if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                                        VdsAgent.showDialog(tipDialog);
                                    }
                                } else {
                                    takeOrder();
                                }
                            }
                        } else {// 非赊销
                            orderEntity.setRemark(((EditText) findViewById(R.id.et_remark)).getText().toString());// 接单备注
                            takeOrder();
                        }

                    }

                    // Closes the credit dialog without taking the order. The page stays in mode 2.
                    private void dismissDebtDialog(View v) {
                        tipDialog.dismiss();
                    }

                    // Dismisses first, then sends the request. takeOrder ignores repeat presses
                    // while a request is pending.
                    private void dismissAndTakeOrder(View v) {
                        tipDialog.dismiss();
                        takeOrder();
                    }

                    // This flips the flag; a set flag is stored once the order is taken.
                    private void toggleDebtRemindSkipped(View v) {
                        creditRemindSkipped = !creditRemindSkipped;
                    }

                    // Closes the overdue dialog without taking the order.
                    private void dismissOverdueDialog(View v) {
                        tipDialog.dismiss();
                    }

                    // Sends the request, then dismisses.
                    private void takeOrderAndDismiss(View v) {
                        takeOrder();
                        tipDialog.dismiss();
                    }

                    // This flips the flag; a set flag is stored once the order is taken.
                    private void toggleOverdueRemindSkipped(View v) {
                        overdueRemindSkipped = !overdueRemindSkipped;
                    }
                }, "确认");
                titleBar.setBtnRightFive("", null, "");
            }
        }
    }

    //改价
    private void onChangePriceClick(View v) {
        openChangePricePage();
    }

    //关闭订单
    private void onCloseOrderFromPayClick(View v) {
        openCloseOrderPage();
    }

    //打印
    private void onPrintClick(View v) {
        // Nothing happens when BusiUtil.getBusiCanExcu is false or the order has not been loaded.
        if (!BusiUtil.getBusiCanExcu()) {
            return;
        }
        if (saleOrderData != null) {
            String IsMultiWarehouse = BusiUtil.getValue(saleOrderData, "IsMultiWarehouse");
            Intent intent = null;
            // Same route choice as the QuerySaleById print branch in handle, but printing the
            // loaded order with classType OrderOnlineSaleDetailActivity.
            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {// 开启快速打印
                if (StringUtil.isStringNotEmpty(printIp)) {
                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", printName);
                } else {
                    intent = new Intent(WiseActions.Bluetooth_Action);
                }
            } else {
                intent = new Intent(baseContext, PrintPreviewActivity.class);// 获取需要显示预览的数据
                if (StringUtil.isStringNotEmpty(printIp)) {
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", printName);
                }
            }

            String WarehouseName = BusiUtil.getValue(saleOrderData, SaleModifyDataAdapter.PARAM_WarehouseName);
            intent.putExtra("classType", "OrderOnlineSaleDetailActivity");
            intent.putExtra("PrintData", saleOrderData.toString());
            intent.putExtra("IsMultiWarehouse", IsMultiWarehouse);
            intent.putExtra("WarehouseName", WarehouseName);
            intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
            intent.putExtra("Type", "13");
            startActivity(intent);
        }
    }

    //关闭订单
    private void onCloseOrderClick(View v) {
        openCloseOrderPage();
    }

    /**
     * The flag is set before the request and cleared only by a failed reply in handle. A
     * successful reply closes the page.
     */
    private void takeOrder() {
        if (isTakingOrder) return;
        isTakingOrder = true;
        saleAndstorageBusiness.takeOrder(orderEntity, redisUuid);
    }

    /**
     * @MethodName : openCloseOrderPage
     * @Description : 打开关闭订单页面
     */
    private void openCloseOrderPage() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage(getString(R.string.notOnline_pattern));
            return;
        }
        Intent intent = new Intent(this, OrderOnlineSaleCloseActivity.class);
        intent.putExtra("SaleId", orderEntity.getSaleId());
        startActivityForResult(intent, 5);
    }

    /**
     * Compares each stockMap key's stock with the ordered count from the product list and marks
     * every line's ShowRed. A package line is red when any component is short. Keys are ProductId,
     * or ProductId followed by the line's WarehouseId in multi-warehouse mode. Stock 5 against an
     * order of 7 returns false and marks that line. When every key is enough, all marks are
     * cleared and it returns true.
     */
    private boolean checkStockSufficient() {
        try {
            if (orderEntity.isMultiWarehouse()) {
                Map<String, Double> productCountMap = ProductUtils.constructProductCountMapForMultiWarehouse(orderEntity.getProductList());
                Map<String, Boolean> enoughMap = new HashMap<>();
                boolean safe = true;
                // Only keys present in stockMap are compared. Ordered products missing from it
                // produce no entry in enoughMap.
                for (String key : stockMap.keySet()) {
                    boolean enough = stockMap.get(key) >= productCountMap.get(key);
                    if (!enough) {
                        safe = false;
                    }
                    enoughMap.put(key, enough);
                }

                if (!safe) {
                    for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                        JSONObject snProduct = orderEntity.getProductList().getJSONObject(i);
                        if (StringUtil.isStringNotEmpty(BusiUtil.getValue(snProduct, "PTId"))) {// 如果是商品组合
                            boolean ptSafe = true;
                            JSONArray packageDetailList = snProduct.getJSONArray("PackageDetail");
                            for (int j = 0; j < packageDetailList.length(); j++) {
                                JSONObject snPackageProduct = packageDetailList.getJSONObject(j);
                                // Package components inherit the package line's warehouse,
                                // matching the ids that buildMultiWarehouseProductList wrote into
                                // them.
                                String key = snPackageProduct.getString("ProductId") + snProduct.getString("WarehouseId");
                                boolean enough = enoughMap.get(key);
                                if (!enough) {
                                    ptSafe = false;
                                    break;
                                }
                            }
                            if (!ptSafe) {
                                snProduct.put("ShowRed", true);
                                // Lines after a short package line are still checked and marked.
                            } else {
                                snProduct.put("ShowRed", false);
                            }
                        } else {
                            String key = snProduct.getString("ProductId") + snProduct.getString("WarehouseId");
                            boolean enough = enoughMap.get(key);
                            if (!enough) {
                                snProduct.put("ShowRed", true);
                            } else {
                                snProduct.put("ShowRed", false);
                            }
                        }
                    }
                    return false;
                } else {
                    // All stock is enough: any red mark, including one set earlier for a stopped
                    // product, is cleared.
                    for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                        JSONObject noSnProduct = orderEntity.getProductList().getJSONObject(i);
                        noSnProduct.put("ShowRed", false);
                    }
                }
            } else {
                Map<String, Double> productCountMap = ProductUtils.constructProductCountMap(orderEntity.getProductList());

                Map<String, Boolean> enoughMap = new HashMap<>();
                boolean safe = true;
                for (String key : stockMap.keySet()) {
                    boolean enough = stockMap.get(key) >= productCountMap.get(key);
                    if (!enough) {
                        safe = false;
                    }
                    enoughMap.put(key, enough);
                }

                if (!safe) {
                    for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                        JSONObject noSnProduct = orderEntity.getProductList().getJSONObject(i);
                        if (StringUtil.isStringNotEmpty(BusiUtil.getValue(noSnProduct, "PTId"))) {
                            boolean ptSafe = true;
                            JSONArray packageDetailList = noSnProduct.getJSONArray("PackageDetail");
                            for (int j = 0; j < packageDetailList.length(); j++) {
                                JSONObject noSnPackageProduct = packageDetailList.getJSONObject(j);
                                String key = noSnPackageProduct.getString("ProductId");
                                boolean enough = enoughMap.get(key);
                                if (!enough) {
                                    ptSafe = false;
                                    break;
                                }
                            }
                            if (!ptSafe) {
                                noSnProduct.put("ShowRed", true);
                            } else {
                                noSnProduct.put("ShowRed", false);
                            }
                        } else {
                            String key = noSnProduct.getString("ProductId");
                            boolean enough = enoughMap.get(key);
                            if (!enough) {
                                noSnProduct.put("ShowRed", true);
                            } else {
                                noSnProduct.put("ShowRed", false);
                            }
                        }
                    }
                    return false;
                } else {
                    for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                        JSONObject noSnProduct = orderEntity.getProductList().getJSONObject(i);
                        noSnProduct.put("ShowRed", false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Shows the pay state and its color. A countdown runs only for orders awaiting payment while
     * online, and only one is ever started per page. The confirm listener and the handler text are
     * also set here because both depend on the state.
     */
    private void updatePayStateAndTimer() {
        payStateView.setText(orderEntity.getPayStateStr());
        payStateView.setTextColor(getPayStateColor());
        if (orderEntity.isWaitForPay() && BusiUtil.isOnlinePattern()) {
            restTimeLayout.setVisibility(View.VISIBLE);
            if (!timerStarted) {
                // Counts down from the order's remaining milliseconds and ticks every second.
                // onFinish does nothing, so the display keeps its last tick.
                restTimer = new CountDownTimer(orderEntity.getRestTime(), 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Seconds are split into minutes within the hour and seconds, and hours
                        // are dropped. 3725 s leaves 125 s, which shows as 02 minutes 05 seconds.
                        millisUntilFinished = millisUntilFinished / 1000;
                        long minute = (millisUntilFinished % 3600) / 60;
                        long second = millisUntilFinished % 60;
                        restSecondView.setText(String.format(Locale.CHINA, "%02d", second));
                        restMinuteView.setText(String.format(Locale.CHINA, "%02d", minute));
                    }

                    @Override
                    public void onFinish() {
                    }
                };
                restTimer.start();
                timerStarted = true;
            }
        } else {
            restTimeLayout.setVisibility(View.GONE);
        }
        // Only an order awaiting confirmation gets a working confirm button. In every other state
        // clicks on it go nowhere.
        if (orderEntity.isWaitForConfirm()) {
            confirmButton.setOnClickListener(this);
        }
        if (orderEntity.isOrdered()) {
            saleUserView.setText(orderEntity.getSaleUserName());
        }
    }

    /**
     * Awaiting payment and full or partial return get the second color. Every other state keeps
     * the first.
     */
    private int getPayStateColor() {
        int color = Color.parseColor("#1583ff");
        if (orderEntity.isWaitForPay() || orderEntity.isAllReturn() || orderEntity.isPartReturn()) {
            color = Color.parseColor("#ff5b2e");
        }
        return color;
    }

    /**
     * The pay-way text is first set from the order, then replaced by "awaiting customer payment"
     * while payment is pending, or when pay state 7 comes with pay way 0.
     */
    private void updatePayWayUI() {
        payWayView.setText(orderEntity.getPayWayStr());
        if (orderEntity.isWaitForPay()) {
            payWayView.setText("待客户支付");
        } else if (orderEntity.getPayState() == 7 && orderEntity.getPayWay() == 0) {
            payWayView.setText("待客户支付");
        } else {
            // Mobile pay shows the serial-number row only when a serial exists. It is never hidden
            // here. Other ways show the remittance row only for transfers.
            if (orderEntity.isMobilePay()) {
                payWayView.setBottomLineVisibility(View.VISIBLE);
                remittanceInfoView.setVisibility(View.GONE);
                paySerialNumberView.setText(orderEntity.getPaySerialNumber());
                if (StringUtil.isStringNotEmpty(orderEntity.getPaySerialNumber())) {
                    paySerialNumberView.setVisibility(View.VISIBLE);
                }
            } else {
                payWayView.setBottomLineVisibility(View.GONE);
                remittanceInfoView.setVisibility(orderEntity.isTransfer() ? View.VISIBLE : View.GONE);
                paySerialNumberView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills both the read-only delivery summary (view mode) and the editable fields (mode 2) from
     * orderEntity. Logistics fields become "" when empty.
     */
    private void updateDeliverUI() {
        deliverAddressView.setText(orderEntity.getDeliveryAddress());
        deliverManView.setText(orderEntity.getDeliveryPeople() + "    " + orderEntity.getDeliveryPhone());
        deliverDateTextView.setText("送货日期：" + DateUtil.format(orderEntity.getDeliveryDate()));
        deliverDateView.setText(DateUtil.format(orderEntity.getDeliveryDate()));
        deliverPeopleView.setText(orderEntity.getDeliveryPeople());
        deliverPhoneView.setText(orderEntity.getDeliveryPhone());
        deliverAddressEditView.setText(orderEntity.getDeliveryAddress());
        logisticsCompanyView.setText(StringUtil.isStringNotEmpty(orderEntity.getLogisticCompany()) ? orderEntity.getLogisticCompany() : "");
        logisticsCodeView.setText(StringUtil.isStringNotEmpty(orderEntity.getLogisticNo()) ? orderEntity.getLogisticNo() : "");
        logisticsAccountView.setText(StringUtil.isStringNotEmpty(orderEntity.getLogisticAccountName()) ? orderEntity.getLogisticAccountName() : "");//支付账户
        logisticFeeView.setText(StringUtil.isStringNotEmpty(orderEntity.getLogisticFee()) ? orderEntity.getLogisticFee() : "");
    }

    /**
     * A multi-warehouse order has its warehouse on each line, so the single selector is hidden.
     */
    private void updateWarehouseUI() {
        if (!orderEntity.isMultiWarehouse()) {
            warehouseView.setText(orderEntity.getWarehouseName());
            warehouseView.setVisibility(View.VISIBLE);
        } else {
            warehouseView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the total count and goods amount, then fills up to five thumbnails from the first
     * lines. Package lines show their components' images. Clicking any thumbnail opens the product
     * page.
     */
    private void updateProductUI() {
        productTotalNumView.setText(StringUtil.formatCount(ProductUtils.getProductTotalCount(orderEntity.getProductList()), UserLoginInfo.getInstances().getCountDecimalDigits()));
        productTotalValueView.setText(StringUtil.parseMoneyView(orderEntity.getSaleAmt(), MoneyDecimalDigits));
        for (int i = 0; i < Math.min(orderEntity.getProductList().length(), 5); i++) {
            try {
                JSONObject product = orderEntity.getProductList().getJSONObject(i);
                CrossImageView crossImageView = productImageList.get(i);
                // A serial-managed line with an empty SNList gets the serial badge and sets
                // hasSnError, which onConfirmButtonClick reads.
                if (BusiUtil.getValue(product, "SNManage").equals("1") && BusiUtil.getValue(product, "SNList").length() <= 0) {
                    hasSnError = true;
                    crossImageView.setSnVisible();
                }
                if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                    crossImageView.setImages(product.getJSONArray("PackageDetail"));
                } else {
                    crossImageView.setSingleImage(BusiUtil.getValue(product, "ProductImg"));
                }
                crossImageView.setVisibility(View.VISIBLE);
                crossImageView.setImageClickListener(v -> openProductPage(v));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void openProductPage(View v) {
        openProductSelect();
    }

    //留言，物流信息，经手人，支付账期初始化处理
    private void updateEditableState() {
        if (isEditMode()) {
            saleUserView.setViewState(false);
            warehouseView.setViewState(false);
            deliverEditLayout.setVisibility(View.GONE);
            if (orderEntity.isWaitForConfirm()) {
                logisticsLayout.setVisibility(View.GONE);
            }
            deliverDetailLayout.setVisibility(View.VISIBLE);
            if (orderEntity.isOrdered()) {
                saleUserView.setVisibility(View.VISIBLE);
            } else {
                saleUserView.setVisibility(View.GONE);
            }
            // The accept button needs both an order awaiting confirmation and the PERM_JD
            // permission. Its label depends on whether IO is on.
            if (orderEntity.isWaitForConfirm() && BusiUtil.getPermByMenuId("100400", "PERM_JD")) {
                confirmButton.setVisibility(View.VISIBLE);
                if (UserLoginInfo.getInstances().getIsOpenIO()) {
                    confirmButton.setText("接单");
                } else {
                    confirmButton.setText("接单并发货");
                }
            } else {
                confirmButton.setVisibility(View.GONE);
            }
            remarkEdit.setEnabled(false);

            logisticsCompanyView.setViewState(false);
            logisticsCodeView.setViewState(false);
            logisticsAccountView.setViewState(false);
            logisticFeeView.setViewState(false);
            findViewById(R.id.scan_btn).setVisibility(View.GONE);

            if (StringUtil.isStringEmpty(orderEntity.getLogisticCompany()) &&
                    StringUtil.isStringEmpty(orderEntity.getLogisticNo()) &&
                    StringUtil.isStringEmpty(orderEntity.getLogisticFee())) {
                logisticsLayout.setVisibility(View.GONE);
            }
        } else if (isConfirmMode()) {
            saleUserView.setViewState(true);
            warehouseView.setViewState(true);

            logisticsCompanyView.setViewState(true);
            logisticsCodeView.setViewState(true);
            logisticsAccountView.setViewState(true);
            logisticFeeView.setViewState(true);
            findViewById(R.id.scan_btn).setVisibility(View.VISIBLE);

            deliverEditLayout.setVisibility(View.VISIBLE);
            if (!UserLoginInfo.getInstances().getIsOpenIO()) {
                logisticsLayout.setVisibility(View.VISIBLE);
            }
            deliverDetailLayout.setVisibility(View.GONE);
            saleUserView.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            if (!StringUtil.isStringEmpty(orderEntity.getSaleUserId())) {
                saleUserView.setText(orderEntity.getSaleUserName());
            }
            // With a linked business user the arrow is hidden, because openSaleUserSelect never
            // opens the picker in that case.
            if (orderEntity.getClientBusiUserUtil().hasUser()) {
                saleUserView.setArrowVisible(View.INVISIBLE);
            }
            remarkEdit.setEnabled(true);
            findViewById(R.id.rl_pay_state).setVisibility(View.GONE);
        }
    }

    private boolean isConfirmMode() {
        return mode == 2;
    }

    private boolean isEditMode() {
        return mode == 1;
    }

    /**
     * @MethodName : onConfirmButtonClick
     * @Description : 点击确认接单事件，如果有无库存或序列号数量错误情况，弹框提示，否则准备发货
     */
    private void onConfirmButtonClick() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage(getString(R.string.notOnline_pattern));
        } else {
            Set<String> warehouses = new HashSet<>();// 系统停用的仓库 用于替换list中得校验
            JSONArray warehouseJsonArray = new JSONArray();
            // Serial errors take priority over shortages for the warning image. A shortage is only
            // checked once stockMap has loaded.
            if (hasSnError && !UserLoginInfo.getInstances().getIsOpenIO()) {
                hasSn = true;
                findViewById(R.id.iv_no_stock).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.iv_no_stock)).setImageResource(R.drawable.has_error_sn);
                AndroidUtil.showToast("标红的商品序列号数量和商品数量不一致");
            } else if (stockMap != null && !checkStockSufficient()) {
                findViewById(R.id.iv_no_stock).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.iv_no_stock)).setImageResource(R.drawable.no_stock);
            }

            String warehouseName = "";
            Set<String> orderWarehouseNames = new HashSet<>();
            for (int i = 0; i < orderEntity.getProductList().length(); i++) {//  是否存在停用仓库或正在盘点的仓库
                try {
                    JSONObject product = orderEntity.getProductList().getJSONObject(i);
                    orderWarehouseNames.add(BusiUtil.getValue(product, "WarehouseName"));
                    if (BusiUtil.getValue(product, "WarehouseIsStop").equals("1")) {//1停用 0启用  系统停用的仓库
                        warehouses.add(product.getString("WarehouseId"));
                    }
                    // Collects ids, not names, of locked lines. Only whether the string is empty
                    // is used, and only for single-warehouse orders.
                    if (BusiUtil.getValue(product, "IsLocked").equals("1")) {// 1表示正在盘点
                        warehouseName = warehouseName + product.getString("WarehouseId") + ",";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String warehouseNameTemp = "";
            // This looks at the warehouses in the branch dropdown list that are used by the
            // order.
            for (int i = 0; i < warehouseList.length(); i++) {
                try {
                    JSONObject warehouseObj = warehouseList.getJSONObject(i);
                    if (BusiUtil.getValue(warehouseObj, "IsLocked").equals("1")
                            && orderWarehouseNames.contains(BusiUtil.getValue(warehouseObj, "WarehouseName"))) {
                        // Names accumulate with a trailing comma, for example "A,B,". The alert
                        // below drops the last character to show "A,B".
                        warehouseNameTemp = warehouseNameTemp.concat(warehouseObj.getString("WarehouseName") + ",");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Lines in a stopped warehouse lose their warehouse (ids compared case-insensitively),
            // and so do their package components. One toast is shown per cleared line.
            if (warehouses.size() > 0) {// 清空停用的仓库
                for (String warehouseId : warehouses) {
                    JSONObject json2 = new JSONObject();
                    try {
                        json2.put("WarehouseId", warehouseId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    warehouseJsonArray.put(json2);
                }
                // 当前list 有停用仓库自动替换掉
                JSONArray products = orderEntity.getProductList();
                for (int i = 0; i < products.length(); i++) {
                    try {
                        JSONObject product = products.getJSONObject(i);
                        String productWarehouseId = product.getString("WarehouseId");
                        for (int j = 0; j < warehouseJsonArray.length(); j++) {
                            if (productWarehouseId.toLowerCase().equals(warehouseJsonArray.getJSONObject(j).getString("WarehouseId").toLowerCase())) {
                                product.put("WarehouseId", "");
                                product.put("WarehouseName", "");
                                if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                                    JSONArray packageList = product.getJSONArray("PackageDetail");
                                    for (int k = 0; k < packageList.length(); k++) {
                                        packageList.getJSONObject(k).put("WarehouseId", "");
                                    }
                                }
                                AndroidUtil.showToast("已清空停用的仓库，请重新选择");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // In multi-warehouse mode, any stocktaking warehouse used by the order stops the
            // take. Pressing the alert's button closes the page.
            if (orderEntity.isMultiWarehouse()) {
                if (warehouseNameTemp.length() > 0) {
                    alert("仓库" + warehouseNameTemp.substring(0, warehouseNameTemp.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了", (dialog, which) -> confirmTakeOrder(dialog, which));
                    return;
                }
            } else {
                // Single warehouse: a locked warehouse is cleared instead of closing the page, so
                // the user can pick another.
                if (warehouseName.length() > 0) {
                    warehouseView.setText("");
                    orderEntity.setWarehouseId("");
                    orderEntity.setWarehouseName("");
                    showToastMessage("已清空正在盘点的仓库，请重新选择仓库");
                }
            }

            // The login-user check replies to handle, which clears unpermitted warehouses because
            // the order is not awaiting sending. The linked-user check clears the handler if it is
            // denied.
            checkUserWarehousePerm();
            checkWarehousePerm();

            // The mode switches right after the requests are sent. Their replies may adjust the
            // fields after the mode-2 layout is shown.
            mode = 2;
            refreshAfterConfirm();
        }
    }

    /**
     * The alert's button closes the page instead of going on to take the order.
     */
    private void confirmTakeOrder(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Only the title buttons and editable state change here. The rest of the screen keeps what
     * refreshViews last drew.
     */
    private void refreshAfterConfirm() {
        updateTitleButtons();
        updateEditableState();
    }

    /**
     * @MethodName : openProductSelect
     * @Description : 打开商品选择页面
     */
    private void openProductSelect() {
        if (saleOrderData == null) {
            return;
        }
        Intent intent = new Intent(this, OrderOnlineSaleProductActivity.class);
        intent.putExtra("ProductList", orderEntity.getProductList().toString());
        intent.putExtra("SelectedProductList", SaleTranslateUtil.translateToBeanList(StringUtil.JsonArrayMap(orderEntity.getProductList())));
        intent.putExtra("SaleAmt", orderEntity.getSaleAmt());
        intent.putExtra("IsMultiWarehouse", orderEntity.isMultiWarehouse());// 是否多仓库
        intent.putExtra("Mode", mode);// 修改模式为2
        intent.putExtra("IsWaitForConfirm", orderEntity.isWaitForConfirm());// 是否待确认
        intent.putExtra("SaleUserId", orderEntity.getSaleUserId());
        intent.putExtra("RedStopProduct", redStopProduct);
        intent.putExtra("LockStockMap", (HashMap) lockStockMap);// 锁定库存map
        // The product page receives the related sale id under "SaleId", not this order's id.
        intent.putExtra("SaleId", orderEntity.getRelativeSaleId());
        intent.putExtra("ClientRank", clientRank);
        intent.putExtra("ClientName", orderEntity.getClientName());
        intent.putExtra("warehouseName", orderEntity.getWarehouseName());// 仓库
        intent.putExtra("warehouseId", orderEntity.getWarehouseId());
        intent.putExtra("PayWay", orderEntity.getPayWay());
        intent.putExtra("ClientId", orderEntity.getClientId());
        intent.putExtra("SaleOrderId", saleOrderData.toString());
        intent.putExtra("isHasSn", hasSn);
        startActivityForResult(intent, 1);
    }

    /**
     * @MethodName : openWarehouseSelect
     * @Description : 打开仓库选择页面
     */
    private void openWarehouseSelect() {
        Intent intent = new Intent();
        intent.putExtra("SelectedId", orderEntity.getWarehouseId());
        intent.putExtra("ActionType", "1");
        intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
        intent.setAction(WiseActions.CommonHasHeadSelect_Action);
        startActivityForResult(intent, 2);
    }

    /**
     * @MethodName : openSaleUserSelect
     * @Description : 选择经手人页面
     */
    private void openSaleUserSelect() {
        if (orderEntity.getClientBusiUserUtil().hasUser()) {
            if (StringUtil.isStringEmpty(orderEntity.getSaleUserId())) {
                autoFillSaleUser();
            }
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("SelectedId", orderEntity.getSaleUserId());
        intent.putExtra("ActionType", "3");
        intent.putExtra("SelectType", "1");
        intent.putExtra("BranchId", "");
        intent.putExtra("WarehouseId", getWarehouseIdsString());
        intent.putExtra("IsEmployee", true);            // 是否是业务员
        intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
        intent.putExtra("ShowLookOther", true);         // 是否显示全部
        intent.putExtra("VerifyWarehousePerm", true);//验证仓库权限
        intent.setAction(WiseActions.SelectOperaterList_Action);
        startActivityForResult(intent, 3);
    }

    /**
     * A linked user who is a sale guider becomes the handler directly. Otherwise the linked user's
     * permission for the order's warehouses is checked first, and the reply either fills the
     * handler or opens a tip page. With no warehouse chosen yet, a linked user is filled in
     * without a check.
     */
    private void autoFillSaleUser() {
        if (orderEntity.getClientBusiUserUtil().isSaleGuider() &&
                orderEntity.getClientBusiUserUtil().hasUser()) {
            orderEntity.setSaleUserName(orderEntity.getClientBusiUserUtil().getClientBusiUserName());
            orderEntity.setSaleUserId(orderEntity.getClientBusiUserUtil().getClientBusiUserId());
            saleUserView.setText(orderEntity.getSaleUserName());
            return;
        }
        try {
            if (orderEntity.isMultiWarehouse()) {
                JSONObject json = buildWarehousePermJson(orderEntity.getClientBusiUserUtil().getClientBusiUserId());
                if (json != null) {// 异步判断查询仓库权限
                    AsyncRequestUtil.getInstance(this)
                            .request(result -> checkMultiWarehousePerm(result),
                                    json, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                } else {
                    // Reached when no line has a warehouse (or the user id is empty), so there is
                    // nothing to check.
                    if (orderEntity.getClientBusiUserUtil().hasUser()) {
                        orderEntity.setSaleUserId(orderEntity.getClientBusiUserUtil().getClientBusiUserId());
                        orderEntity.setSaleUserName(orderEntity.getClientBusiUserUtil().getClientBusiUserName());
                        saleUserView.setText(orderEntity.getSaleUserName());
                    }
                }
            } else {
                if (StringUtil.isStringNotEmpty(orderEntity.getWarehouseId())) {
                    JSONObject json = getWarehousePermRqJson();
                    if (json != null) {
                        AsyncRequestUtil.getInstance(this)
                                .request(result -> checkSaleUserPerm(result),
                                        json, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }
                } else if (orderEntity.getClientBusiUserUtil().hasUser()) {
                    orderEntity.setSaleUserId(orderEntity.getClientBusiUserUtil().getClientBusiUserId());
                    orderEntity.setSaleUserName(orderEntity.getClientBusiUserUtil().getClientBusiUserName());
                    saleUserView.setText(orderEntity.getSaleUserName());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkMultiWarehousePerm(JSONObject resp) throws JSONException {
        boolean hasPerm = allWarehousesPermitted(resp.getJSONArray("Data"));
        handleSaleUserPerm(hasPerm);
    }

    private void checkSaleUserPerm(JSONObject resp) throws JSONException {
        boolean hasPerm = resp.getBoolean("Data");
        handleSaleUserPerm(hasPerm);
    }

    /**
     * A denial opens the tip page and leaves the handler unchanged, so the user must pick one. A
     * grant fills the linked user in.
     */
    private void handleSaleUserPerm(boolean hasPerm) {
        if (!hasPerm) {
            TipActivity.launchActivity(this, String.format("该客户【%s】关联的业务员【%s】无当前出库仓库权限，请做以下检查：",
                    orderEntity.getClientName(), orderEntity.getClientBusiUserUtil().getClientBusiUserName()),
                    "1、仓库或客户是否选择正确；\n2、该业务员是否具备当前选择的出库仓库权限；", "*请前往网页端“员工管理”菜单中检查", "请选择经手人");
            return;
        }
        if (orderEntity.getClientBusiUserUtil().hasUser()) {
            orderEntity.setSaleUserName(orderEntity.getClientBusiUserUtil().getClientBusiUserName());
            orderEntity.setSaleUserId(orderEntity.getClientBusiUserUtil().getClientBusiUserId());
            saleUserView.setText(orderEntity.getSaleUserName());
        }
    }

    /**
     * @MethodName : openChangePricePage
     * @Description : 打开改价页面
     */
    private void openChangePricePage() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage(getString(R.string.notOnline_pattern));
        } else if (canOperate) {
            Intent intent = new Intent(this, OrderOnlineChangePriceActivity.class);
            intent.putExtra("ProductList", orderEntity.getProductList().toString());
            intent.putExtra("ContactName", orderEntity.getClientName());
            intent.putExtra("SaleId", orderEntity.getSaleId());
            intent.putExtra("OtherFee", orderEntity.getOtherFee());
            intent.putExtra("RedPacket", orderEntity.getRedDiscount());
            intent.putExtra("ClientRank", clientRank);
            intent.putExtra("OrderNo", orderEntity.getSaleNo());
            intent.putExtra("IsOpenSaleDetailDiscount", isOpenSaleDetailDiscount);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * @MethodName : openDeliverDatePicker
     * @Description : 打开送货日期选择页面
     */
    private void openDeliverDatePicker() {
        SelectDateUtil.showDialog(DateUtil.format(orderEntity.getDeliveryDate()),
                OrderOnlineSaleDetailActivity.this, date -> onDeliverDateSelected(date));
    }

    /**
     * A date that fails to parse is only logged, and the previous delivery date stays.
     */
    private void onDeliverDateSelected(String date) {
        try {
            orderEntity.setDeliveryDate(DateUtil.parseDateStrToDate(date));
            updateDeliverUI();
        } catch (Exception e) {
            LogUtil.d(TAG, "没有网络");
        }
    }

    /**
     * @MethodName : openPayLogPage
     * @Description : 打开支付日志页面
     */
    private void openPayLogPage() {
        if (BusiUtil.isOnlinePattern()) {
            Intent intent = new Intent(this, OrderOnlineSaleLogActivity.class);
            intent.putExtra("SaleId", orderEntity.getSaleId());
            startActivity(intent);
        } else {
            showToastMessage(getString(R.string.notOnline_pattern));
        }
    }

    /**
     * Three gates in order: online, the login user's warehouse permission from handle, and the
     * warehouse-out menu permission. Without an IOId the outbound list opens filtered by the order
     * number. Otherwise that outbound document opens directly.
     */
    private void openOutWarehouse() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage(getString(R.string.notOnline_pattern));
        } else if (!hasOperatePerm) {
            showToastMessage("对不起，您没有操作权限");
        } else {
            if (!BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WAREHOUSE_OUT)) {
                AndroidUtil.showToastMessage(OrderOnlineSaleDetailActivity.this, "您没有该操作权限", 1);
                return;
            }

            if (StringUtil.isStringEmpty(orderEntity.getIOId())) {
                Intent intent = new Intent(WiseActions.IOOutList_Action);
                intent.putExtra("OrderSaleNo", orderEntity.getSaleNo());
                startActivity(intent);
            } else {
                Intent intent = new Intent(WiseActions.IONotOutDetail_Action);
                intent.putExtra("IOId", orderEntity.getIOId());
                intent.putExtra("IsFromOrderOnlineSale", true);
                intent.putExtra("BusiType", "3");
                startActivity(intent);
            }
        }
    }

    /**
     * @MethodName : openRemittancePage
     * @Description : 打开转账信息页面
     */
    private void openRemittancePage() {
        if (BusiUtil.isOnlinePattern()) {
            Intent intent = new Intent(this, OrderOnlineRemittanceActivity.class);
            intent.putExtra("RemitBankAccount", orderEntity.getRemitBankAccount());// 转入账号
            intent.putExtra("RemitBankName", orderEntity.getRemitBankName());// 转入户名
            intent.putExtra("RemitDate", orderEntity.getRemitDate());// 转账日期
            intent.putExtra("RemitCert", orderEntity.getRemitCert());// 转账凭证
            intent.putExtra("RemitRemark", orderEntity.getRemitRemark());// 转账附言
            intent.putExtra("RemitBankAccountName", orderEntity.getRemitBankAccountName());             //转出方户名
            intent.putExtra("SaleAmt", orderEntity.getFaReceAmt());
            startActivity(intent);
        } else {
            showToastMessage(getString(R.string.notOnline_pattern));
        }
    }

    /**
     * @MethodName : getWarehouseIdsString
     * @Description : 获取多个仓库ID以","间隔
     */
    private String getWarehouseIdsString() {
        if (!orderEntity.isMultiWarehouse()) {
            return orderEntity.getWarehouseId();
        } else {
            String result = "";
            Set<String> warehouseIdList = new HashSet<>();
            for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                try {
                    JSONObject product = orderEntity.getProductList().getJSONObject(i);
                    if (StringUtil.isStringNotEmpty(product.getString("WarehouseId"))) {
                        warehouseIdList.add(product.getString("WarehouseId"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Iterator iterator = warehouseIdList.iterator();
            while (iterator.hasNext()) {
                String warehouseId = (String) iterator.next();
                if (iterator.hasNext()) {
                    result += warehouseId + ",";
                } else {
                    result += warehouseId;
                }
            }
            return result;
        }
    }

    /**
     * @MethodName : checkUserWarehousePerm
     * @Description : 判断用户仓库权限
     */
    private void checkUserWarehousePerm() {
        try {
            if (orderEntity.isMultiWarehouse()) {
                Set<String> warehouseIdList = new HashSet<>();
                for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                    JSONObject product = orderEntity.getProductList().getJSONObject(i);
                    String warehouseId = product.getString("WarehouseId");
                    if (StringUtil.isStringNotEmpty(warehouseId)) {
                        warehouseIdList.add(warehouseId);
                    }
                }

                Iterator<String> it = warehouseIdList.iterator();
                JSONArray array = new JSONArray();
                while (it.hasNext()) {
                    String warehouseId = it.next();
                    array.put(new JSONObject().put("WarehouseId", warehouseId));
                }
                if (array.length() > 0) {
                    new SaleOrderBusiness(this).isUserHasWarehousePerm(UserLoginInfo.getInstances().getUserId(), array);
                }
            } else if (StringUtil.isStringNotEmpty(orderEntity.getWarehouseId())) {
                new SaleOrderBusiness(this).isUserHasWarehousePerm(UserLoginInfo.getInstances().getUserId(), orderEntity.getWarehouseId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A multi-warehouse order sends every line with its warehouse. A single-warehouse order sends
     * the warehouse id and the distinct product ids, with packages expanded into components: a
     * package of P1 and P2 plus a line of P1 sends P1 and P2. The warehouse id is sent even when
     * empty.
     */
    private void queryProductStock() {
        try {
            if (orderEntity.isMultiWarehouse()) {
                saleAndstorageBusiness.queryProductListStock(buildMultiWarehouseProductList());
            } else {
                JSONObject json = new JSONObject();
                json.put("WarehouseId", orderEntity.getWarehouseId());

                Set<String> productIdList = new HashSet<>();

                for (int i = 0; i < orderEntity.getProductList().length(); i++) {
                    JSONObject product = orderEntity.getProductList().getJSONObject(i);
                    if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {// 是商品组合
                        JSONArray packageDetailList = product.getJSONArray("PackageDetail");
                        for (int j = 0; j < packageDetailList.length(); j++) {
                            productIdList.add(packageDetailList.getJSONObject(j).getString("ProductId"));
                        }
                    } else {
                        productIdList.add(product.getString("ProductId"));
                    }
                }

                JSONArray productIdArray = new JSONArray();
                for (String productId : productIdList) {
                    JSONObject productIdJson = new JSONObject();
                    productIdJson.put("ProductId", productId);
                    productIdArray.put(productIdJson);
                }

                json.put("OrderProductList", productIdArray);
                saleAndstorageBusiness.queryProductStockByWarehouseId(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package lines are replaced by their components, and each component is given the package
     * line's WarehouseId. These are the same objects the order holds, so the order's package
     * details are updated too. Plain lines are added as they are.
     */
    private JSONArray buildMultiWarehouseProductList() throws JSONException {
        JSONArray productList = new JSONArray();// 查询库存用的jsonObject
        for (int i = 0; i < orderEntity.getProductList().length(); i++) {
            JSONObject product = orderEntity.getProductList().getJSONObject(i);
            if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                try {
                    JSONArray packageDetail = product.getJSONArray("PackageDetail");
                    for (int j = 0; j < packageDetail.length(); j++) {
                        JSONObject packageProduct = packageDetail.getJSONObject(j);
                        packageProduct.put("WarehouseId", BusiUtil.getValue(product, "WarehouseId"));
                        productList.put(packageProduct);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                productList.put(product);
            }
        }
        return productList;
    }

    /**
     * Listens to the accelerometer while the page is in front, when sensorManager is present, so a
     * shake can open help.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Stops listening once the page is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens help for the order-detail module in mode 1 and for the order-taking module in mode 2.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if (mode == 1) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_Detail);
        } else {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_Orders);
        }
        startActivity(intent);
    }
}
