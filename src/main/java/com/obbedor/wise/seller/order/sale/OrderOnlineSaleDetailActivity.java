/*
 * Shows one online sale order, loaded from the SaleId extra, and lets the user take (confirm) it,
 * close it, change its price, print it or start its outbound. init sends the order query, and
 * handle receives every asynchronous reply, dispatching on the action name. The order reply fills
 * the views and starts stock, default-account, overdue, warehouse-permission and printer queries;
 * their replies set shared fields such as stockMap, creditLimit, hasWarehousePerm and printIp.
 * startConfirm switches mode from view to edit, and refreshViews then rebuilds the title buttons
 * and field states. In edit mode the title bar's confirm button validates the form, checks stock
 * and credit, and calls takeOrder; the ACT_ORDER_TAKING reply stores any don't-remind choices and
 * closes the screen.
 */
package com.obbedor.wise.seller.order.sale;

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
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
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
import com.obbedor.app.core.views.CrossImageView;
import com.obbedor.app.core.views.DateTimePickerDialog;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.salemodule.online.SelectDateUtil;
import com.obbedor.wise.seller.order.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so findViews can register this activity on its tappable rows and
 * buttons; onClick then dispatches on the view id.
 */
public class OrderOnlineSaleDetailActivity extends BaseActivity implements View.OnClickListener {
    private TitleBarView titleBar;
    private EditView saleDateView;
    private EditView clientView;
    private TextView payStateText;
    private LinearLayout payRestTimeLayout;
    private RelativeLayout payStateLayout;
    private TextView restSecondText;
    private TextView restMinuteText;
    private TextView productTotalNumText;
    private TextView productTotalValueText;
    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Holds the five thumbnail views added in findViews, in layout order; updateProductSummary
     * fills at most this many.
     */
    private List<CrossImageView> productImageViews = new ArrayList<>();
    private RelativeLayout productLayout;
    private EditView otherFeeView;
    private EditView billTotalValueView;
    private EditView payWayView;
    private SelectView remittanceInfoView;
    private EditView paySerialNumberView;
    private LinearLayout payWayLayout;
    private SelectView saleUserView;
    private SelectView warehouseView;
    private LinearLayout deliverDetailLayout;
    private TextView deliverAddressText;
    private TextView deliverManText;
    private TextView deliverDateText;
    private LinearLayout deliverEditLayout;
    private LinearLayout logisticsLayout;
    private SelectView deliverDateView;
    private EditView deliverPeopleView;
    private EditView deliverPhoneView;
    private EditView deliverAddressView;
    private EditText remarkEdit;
    private Button confirmButton;
    private Button sendButton;
    /**
     * Countdown to the payment deadline. updatePayState cancels any running timer before it starts
     * a new one, so a reload never leaves two timers writing the same text, and onDestroy cancels
     * it as well.
     */
    private CountDownTimer countDownTimer;
    private Map<String, Double> stockMap; // 商品id=库存
    private Map<String, Double> lockStockMap; // 商品id=锁库数量
    /**
     * hasOverdue, accountPeriodDate, creditLimit and lastAccountPeriodAmt are set only from the
     * overdue-query reply, and only for keys present in it. Until that reply arrives, the empty
     * strings make checkDebtAndTakeOrder skip both warning dialogs.
     */
    private boolean hasOverdue = false;
    /**
     * Also part of the SharedPreferences keys for the don't-remind flags, so a suppressed warning
     * shows again once the account period date changes.
     */
    private String accountPeriodDate = "";
    private EditView logisticsCompanyView;
    private EditView logisticsCodeView;
    private EditView logisticFeeView;
    private SelectView logisticsAccountView;
    private TextView snText;
    private String creditLimit = "";
    /**
     * Parsed with strToDouble and added to the sale amount; the sum is compared against
     * creditLimit.
     */
    private String lastAccountPeriodAmt = "0";
    /**
     * The "不再提醒" box toggles this flag; a ticked box is stored once the order is taken.
     */
    private boolean debtDialogIgnored = false;
    /**
     * Same toggle for the overdue warning; after a successful take it is stored under the key with
     * the "_HasOverdue" suffix.
     */
    private boolean overdueDialogIgnored = false;
    private boolean countDownDisabled = false;
    private boolean redStopProduct = false;
    /**
     * IsEnlargeFont value from the user-setting reply. It stays "0" when that reply has no data,
     * and it is passed to whichever print screen is opened.
     */
    private String fontSizeEnlarge = "0";

    /**
     * Read once, when the activity object is constructed, and forwarded to the price-change
     * screen.
     */
    private boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();

    /**
     * Separate business instance used for the font-setting and default-account queries. Other
     * requests go through saleAndstorageBusiness, commonBusiness or a new SaleOrderBusiness. All
     * of these were constructed with this activity, and their replies are handled in handle.
     */
    SaleAndStorageBusiness saleStorageBusiness = new SaleAndStorageBusiness(this);
    /**
     * ReceiveAmt from the overdue query, attached to the print data under the adapter's
     * TotalReceiveAmt key.
     */
    String receivedAmount = "0";
    boolean overdueChecked = false;
    /**
     * Holds whichever debt warning dialog is showing, so that the dialog's own button listeners
     * can dismiss it.
     */
    Dialog dialog = null;

    /**
     * Order model. Several methods change its JSON product list in place: ShowRed flags, cleared
     * warehouses, and warehouse ids stamped onto package components.
     */
    private OrderOnlineSaleDetailEntity saleDetail = new OrderOnlineSaleDetailEntity();
    private int mode = 1; // 1：查看模式 2：编辑模式

    /**
     * The "SaleId" extra is read back by querySaleOrder each time the order is loaded or reloaded.
     */
    public static void launchActivity(Activity ctx, String saleId) {
        Intent intent = new Intent(ctx, OrderOnlineSaleDetailActivity.class);
        intent.putExtra("SaleId", saleId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_online_sale_detail);
        // The handler below is handed to the accelerometer listener. onResume registers that
        // listener and onStop unregisters it.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        init();
    }

    /**
     * A message with what == 10 opens the help page through shakeAction, unless a help page is
     * already open according to BaseActivity.IsOpenHelpPage. Other codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
            }
        }
    };

    /**
     * Central reply dispatcher for all business requests made by this screen. A successful reply
     * is routed by its action name. A failed reply shows its message in a dialog. Any
     * JSONException stops the current branch and is only printed.
     */
    @Override
    public void handle(Object obj, MessageType type) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData busiData = (BusinessData) obj;

                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // The order reply. It replaces the model, fills every view, and then starts
                    // the follow-up queries that the order's state needs.
                    if ("ACT_SaleOrder_QuerySaleOrderById".equals(busiData.getActionName())) {
                        saleDetail.setData(busiData.getData().getJSONObject("Data"));
                        // Kept for the price-change screen, which receives it as ClientRank.
                        clientRank = BusiUtil.getValue(busiData.getData().getJSONObject("Data"), "ClientRank");
                        fillSaleData();

                        // Only a waiting-for-confirm order needs stock. lockStockMap is built
                        // first because the stock replies pass it to ProductUtils when they build
                        // stockMap. Multi-warehouse orders are counted per product and warehouse;
                        // single-warehouse orders are counted per product.
                        if (saleDetail.isWaitForConfirm()) {
                            if (saleDetail.isMultiWarehouse()) {
                                lockStockMap = ProductUtils.constructProductCountMapForMultiWarehouse(saleDetail.getProductList());
                            } else {
                                lockStockMap = ProductUtils.constructProductCountMap(saleDetail.getProductList());
                            }
                            // Requests the branch's default accounts. Its reply, handled by
                            // handleDefaultAccount, preselects the logistics payment account. It
                            // is skipped when the login has no branch id.
                            if(StringUtil.isStringNotEmpty(UserLoginInfo.getInstances().getBranchId())){
                                try {
                                    saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            queryStock();
                        }

                        // Sent for every loaded order. Its reply fills the credit and overdue
                        // fields that checkDebtAndTakeOrder reads.
                        commonBusiness.queryIsOverdueByClientName(saleDetail.getClientName());

                        // Non-admin users get a warehouse permission check for orders waiting to
                        // be sent. The reply sets hasWarehousePerm, which openOutbound checks.
                        if (saleDetail.isWaitForSend() && !UserLoginInfo.getInstances().getIsAdmin()) {
                            checkWarehousePerm();
                        }
                        // Printable orders fetch the user's default printer, so that printIp is
                        // known before the print menu is used.
                        if (saleDetail.canPrint()) {
                            saleAndstorageBusiness.getDefaultPrintDeviceByUserId();
                        }

                    } else if ("ACT_querySystemAllDefault".equals(busiData.getActionName())) {
                        handleDefaultAccount(busiData.getData().getJSONObject("Data"));

                    } else if ("ACT_ORDER_TAKING".equals(busiData.getActionName())) {
                        showToastMessage(busiData.getData().getString(BusinessData.RP_Message));
                        // Each don't-remind flag is written only after the order is actually
                        // taken. Ticking the box and then cancelling the dialog stores nothing.
                        // The key is SobId + client name + accountPeriodDate.
                        if (debtDialogIgnored) {
                            BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getClientName() + accountPeriodDate, true);
                        }
                        if (overdueDialogIgnored) {
                            BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getClientName() + accountPeriodDate + "_HasOverdue", true);
                        }
                        finish();

                    }else if("ACT_getDefaultPrintDeviceByUserId".equals(busiData.getActionName())){
                        JSONObject jsonObject = busiData.getData().getJSONObject("Data");
                        // An empty printIp later selects Bluetooth quick print, or a preview
                        // without an IP.
                        if (jsonObject.getBoolean("HasData")) {
                            printIp = jsonObject.getString("PrintIP");
                        } else {
                            printIp = "";
                        }
                    }else if("ACT_SaleOder_isUserHasWarehousePerm".equals(busiData.getActionName())){
                        // The permission reply is read in two ways. An order waiting to be sent
                        // only records whether the outbound may be opened: a boolean for one
                        // warehouse, or a list with one Perm flag per warehouse.
                        if (saleDetail.isWaitForSend()) {
                            if (!saleDetail.isMultiWarehouse()) {
                                hasWarehousePerm = busiData.getData().getBoolean("Data");
                            } else {
                                JSONArray warehouseList = busiData.getData().getJSONArray("Data");
                                for (int i = 0; i < warehouseList.length(); i++) {
                                    // The first warehouse without permission sets the flag to
                                    // false and ends handle. The flag is never set back to true
                                    // here, so it keeps its default only when every warehouse is
                                    // permitted.
                                    if (!warehouseList.getJSONObject(i).getBoolean("Perm")) {
                                        hasWarehousePerm = false;
                                        return;
                                    }
                                }
                            }
                        } else {
                            // Otherwise the reply belongs to the check that startConfirm runs
                            // before editing. Warehouses the user may not use are removed from the
                            // order, so the user has to pick again, and the confirm checks insist
                            // on a warehouse being picked.
                            if (saleDetail.isMultiWarehouse()) {
                                JSONArray warehouseList = busiData.getData().getJSONArray("Data");
                                JSONArray productList = saleDetail.getProductList();
                                for (int i = 0; i < productList.length(); i++) {
                                    JSONObject product = productList.getJSONObject(i);
                                    String warehouseId = product.getString("WarehouseId");
                                    for (int j = 0; j < warehouseList.length(); j++) {
                                        JSONObject warehouse = warehouseList.getJSONObject(j);
                                        if (warehouseId.equals(warehouse.getString("WarehouseId"))) {
                                            if (!warehouse.getBoolean("Perm")) {
                                                // Clears the line's warehouse so that
                                                // ProductUtils.hasEmptyWarehouse later blocks
                                                // confirmation until the line gets a permitted
                                                // warehouse.
                                                product.put("WarehouseId", "");
                                                product.put("WarehouseName", "");
                                                // A line with a PTId is a package. Its components
                                                // carry their own WarehouseId, which is cleared too
                                                // so that they match the line.
                                                if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                                                    JSONArray subProductList = product.getJSONArray("PackageDetail");
                                                    for (int k = 0; k < subProductList.length(); k++) {
                                                        JSONObject pd = subProductList.getJSONObject(k);
                                                        pd.put("WarehouseId", "");
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }
                            } else {
                                boolean perm = busiData.getData().getBoolean("Data");
                                if (!perm) {
                                    saleDetail.setWarehouseId("");
                                    saleDetail.setWarehouseName("");
                                }
                                // Refreshes the warehouse selector so the cleared name shows. The
                                // multi-warehouse branch has no selector to refresh.
                                updateWarehouseView();
                            }
                        }
                    }else if (CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(busiData.getActionName())) {
                        JSONObject obj1 = busiData.getData().getJSONObject("Data");
                        // Each key is copied only when present, so a missing key keeps the field's
                        // previous value, or its default on first load.
                        if (obj1.has("ReceiveAmt")) {
                            receivedAmount = obj1.getString("ReceiveAmt");
                        }
                        overdueChecked = true;

                        if (obj1.has("AccountPeriodDate")) {
                            accountPeriodDate = obj1.getString("AccountPeriodDate");
                        }

                        if (obj1.has("HasOverdue")) {
                            hasOverdue = obj1.getBoolean("HasOverdue");
                        }
                        if (obj1.has("CreditLimit")) {
                            creditLimit = obj1.getString("CreditLimit");
                        }
                        if (obj1.has("LastAccountPeriodAmt")) {
                            lastAccountPeriodAmt = obj1.getString("LastAccountPeriodAmt");
                        }
                    } else if ("ACT_queryProductStockByWarehouseId".equals(busiData.getActionName())) {
                        // Single-warehouse stock reply. ProductUtils receives lockStockMap and
                        // both the original and the current warehouse ids, so it can take the
                        // order's locked quantities into account when the warehouse is unchanged.
                        stockMap = ProductUtils.constructProductStockMap(busiData.getData().getJSONArray(BusinessData.PARAM_DATA), lockStockMap, saleDetail.getOrigWarehouseId(), saleDetail.getWarehouseId());
                        // Warns only after the user has picked a new warehouse in
                        // onActivityResult. On first load the shortage is reported only when
                        // confirming. The wording depends on whether negative inventory is
                        // allowed.
                        if (warehouseChanged && !isStockEnough()) {
                            if (UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                showToastMessage("标红商品（数量）库存不足，继续将导致负库存");
                            } else {
                                showToastMessage("标红商品（数量）库存不足，无法销售");
                            }
                        }
                    } else if ("ACT_queryProductStock".equals(busiData.getActionName())) {
                        // Multi-warehouse stock reply, keyed by product and warehouse; it also
                        // uses the lock counts.
                        stockMap = ProductUtils.constructProductStockMapForMultiWarehouse(busiData.getData().getJSONArray(BusinessData.PARAM_DATA), lockStockMap);
                    } else if ("SaleAndStorageBusiness.ACT_Sale_QuerySaleById".equals(busiData.getActionName())) {
                        JSONObject obj2 = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        obj2.put(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, receivedAmount);
                        if (obj2 == null)
                            return;
                        // Reply to the "print sale" menu item. The sale data goes to one of three
                        // print paths, chosen from the quick-print setting and printIp.
                        String isMultiWarehouse = BusiUtil.getValue(obj2, "IsMultiWarehouse");
                        Intent intent;
                        // 开启了快速打印设置
                        if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                            // wifi打印
                            if (StringUtil.isStringNotEmpty(printIp)) {
                                // With quick print on and a default network printer known, the
                                // sale is printed directly at that IP. With no IP, the Bluetooth
                                // print action is used instead.
                                intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                                intent.putExtra("PrintIP", printIp);
                            } else { //蓝牙打印
                                intent = new Intent(WiseActions.Bluetooth_Action);
                            }
                        } else { // 未开启快速打印设置
                            intent = new Intent(baseContext, PrintPreviewActivity.class);
                            if (StringUtil.isStringNotEmpty(printIp)) { //有PrintIP，说明是局域网打印
                                intent.putExtra("PrintIP", printIp);
                            }
                        }

                        String WarehouseName = BusiUtil.getValue(obj2, SaleModifyDataAdapter.PARAM_WarehouseName);
                        // Every print path gets the same extras: the sale JSON, its warehouse
                        // details, the font enlargement setting, and a classType naming the sale
                        // detail screen.
                        intent.putExtra("classType", SaleDetailActivity.class.getName());
                        intent.putExtra("PrintData", obj2.toString());
                        intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
                        intent.putExtra("WarehouseName", WarehouseName);
                        intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
                        intent.putExtra("Type", "1");
                        startActivity(intent);
                    } else if ("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
                        loadFontSetting(busiData);
                    }
                } else {

                    //剔除此接口复查失败的弹框
                    if (BusiUtil.isOnlinePattern()
                            || !CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(busiData.getActionName())) {
                        // Failed replies show their message in a dialog. The one exception is a
                        // failed overdue query outside online pattern, which stays silent.
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads IsEnlargeFont from SettingData only when HasData is true. Otherwise fontSizeEnlarge
     * keeps its previous value.
     */
    private void loadFontSetting(BusinessData busiData) throws JSONException {
        JSONObject obj = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
        if (obj.getBoolean("HasData")) {
            fontSizeEnlarge = obj.getJSONObject("SettingData").getString("IsEnlargeFont");
        }
    }

    /**
     * Preselects the first account in the default account list as the logistics payment account.
     * It stores the account id and type, writes the id into the model, and shows the account name.
     * An absent or empty list clears the id and the field.
     */
    private void handleDefaultAccount(JSONObject data) {
        try {
            if (data.has("DefaulstAccountList")) {
                JSONArray accountList = data.getJSONArray("DefaulstAccountList");
                if (accountList.length() > 0) {
                    logisticAccountId = accountList.getJSONObject(0).getString("AccountId");
                    saleDetail.setLogisticAcountId(logisticAccountId);

                    logisticAccountType = accountList.getJSONObject(0).getString("AccountType");
                    logisticsAccountView.setText(accountList.getJSONObject(0).getString("AccountName"));
                    getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
                    FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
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

    @Override
    public void onClick(View v) {
        // Tapping the product row or the serial-number row opens the same product list. The
        // logistics account row opens a common selector with request code 111, and its result
        // arrives in onActivityResult.
        switch (v.getId()) {
            case R.id.sv_warehouse:
                selectWarehouse();
                break;
            case R.id.btn_confirm:
                startConfirm();
                break;
            case R.id.sv_sale_user:
                selectSaleUser();
                break;
            case R.id.rl_pay_state:
                openPayLog();
                break;
            case R.id.rl_product:
                openProductList();
                break;
            case R.id.ll_sn:
                openProductList();
                break;
            case R.id.sv_remittance_info:
                openRemittance();
                break;
            case R.id.sv_deliver_date:
                selectDeliverDate();
                break;
            case R.id.logistics_account:
                Intent intent = new Intent();
                intent.putExtra("SelectedId", logisticAccountId);
                intent.putExtra("SelectType", "1");
                intent.putExtra("ActionType", "2");
                intent.putExtra("ShowPayAccount", false);
                intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent, 111);
                break;
            case R.id.btn_send:
                openOutbound();
                break;
        }
    }

    /**
     * Request codes: 0 scan, 1 product list, 2 warehouse, 3 handler (sale user), 4 price change, 5
     * close order, 111 logistics account. Codes 0, 4, 5 and 111 also check resultCode; the picker
     * results with codes 2 and 3 only need a non-null intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) {
            try {
                // The product list screen returns the whole list, possibly edited (serials,
                // warehouses). It replaces the model's list, so stock has to be queried again.
                saleDetail.setProductList(new JSONArray(data.getStringExtra("ProductList")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            queryStock();
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                logisticsCodeView.setText(scanResult);
            }
        } else if (111 == requestCode) {
            // The account selector reports a choice with resultCode 2. Any other result leaves the
            // current account.
            if (resultCode == 2) {
                logisticAccountId = data.getStringExtra("Id");
                logisticAccountType = data.getStringExtra("AccountType");

                logisticsAccountView.setText(data.getStringExtra("Name"));
                saleDetail.setLogisticAcountId(logisticAccountId);
            }
        } else if (requestCode == 2 && data != null) {
            saleDetail.setWarehouseId(data.getStringExtra("Id"));
            saleDetail.setWarehouseName(data.getStringExtra("Name"));
            warehouseView.setText(saleDetail.getWarehouseName());
            // Marking the warehouse as changed makes the stock reply warn about shortages straight
            // away.
            warehouseChanged = true;
            queryStock();
        } else if (requestCode == 3 && data != null) {
            saleDetail.setSaleUserId(data.getStringExtra("Id"));
            saleDetail.setSaleUserName(data.getStringExtra("Name"));
            saleUserView.setText(saleDetail.getSaleUserName());
        } else if (requestCode == 4 && resultCode == 1) {
            // Only resultCode 1 from the price-change screen reloads the order, which refills
            // every view and restarts the countdown.
            querySaleOrder();
        } else if (requestCode == 5 && resultCode == 1) {
            // After a successful close, this screen finishes and a new instance opens for the same
            // sale, so the order is shown in its new state.
            finish();
            launchActivity(this, saleDetail.getSaleId());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks from updating views after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Runs the setup steps in order. findViews must come before querySaleOrder because the order
     * reply writes into those views.
     */
    private void init() {
        // canOperate stays true unless the caller passes CanOperate=false. In that case
        // fillSaleData and changePrice hide or block every action.
        if(getIntent().hasExtra("CanOperate")){
            canOperate = getIntent().getBooleanExtra("CanOperate",true);
        }
        try {
            // Requests the user's print font setting; loadFontSetting handles the reply.
            saleStorageBusiness.getSettingByUserIdAndType("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initTitleBar();
        findViews();
        querySaleOrder();
    }

    /**
     * 初始化顶部titleBar
     */
    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title);
        titleBar.setTitle("订单详情");
    }

    /**
     * Always takes the id from the launching intent, so a reload with request code 4 queries the
     * same sale.
     */
    private void querySaleOrder() {
        saleDetail.setSaleId(getIntent().getStringExtra("SaleId"));
        try {
            new SaleOrderBusiness(this).querySaleOrderById(saleDetail.getSaleId(),"","");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the loaded order into every view. Each update* method reads only the model and the
     * login settings. The canOperate check runs last so that it overrides any button shown
     * earlier.
     */
    private void fillSaleData() {
        saleDateView.setText(DateUtil.formatDateTime(saleDetail.getSaleDate()));
        clientView.setText(saleDetail.getClientName());
        remarkEdit.setText(saleDetail.getRemark());
        otherFeeView.setText(StringUtil.parseMoneyView(saleDetail.getOtherFee(), MoneyDecimalDigits));
        billTotalValueView.setText(StringUtil.parseMoneyView(saleDetail.getFaReceAmt(), MoneyDecimalDigits));
        // The title buttons depend on the order state and on mode, which is 1 (view) on first
        // load.
        setTitleButtons();
        updatePayState();
        updatePayWayView();
        updateDeliverInfo();
        updateWarehouseView();
        updateProductSummary();
        updateViewState();
        updateSendButton();
        if(!canOperate){
            sendButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            titleBar.setBtnRightFour(false);
            titleBar.setBtnRightFive(false);
        }
    }

    /**
     * The outbound button appears only for orders waiting to be sent, and only when the caller
     * allows operations.
     */
    private void updateSendButton() {
        if (saleDetail.isWaitForSend() && canOperate) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every view and registers this activity as click listener for the selectable rows. It
     * must run before any fill or update method.
     */
    private void findViews() {
        saleDateView = (EditView) findViewById(R.id.ev_sale_date);
        clientView = (EditView) findViewById(R.id.ev_client);
        payStateText = (TextView) findViewById(R.id.tv_pay_state);
        payRestTimeLayout = (LinearLayout) findViewById(R.id.ll_pay_type_rest_time);
        payStateLayout = (RelativeLayout) findViewById(R.id.rl_pay_state);
        payStateLayout.setOnClickListener(this);
        restSecondText = (TextView) findViewById(R.id.tv_rest_second);
        restMinuteText = (TextView) findViewById(R.id.tv_rest_minute);
        productTotalNumText = (TextView) findViewById(R.id.tv_product_total_num);
        productTotalValueText = (TextView) findViewById(R.id.tv_product_total_value);
        // Five fixed thumbnail slots; updateProductSummary indexes them 0 to 4.
        productImageViews.add((CrossImageView) findViewById(R.id.miv_product_image_1));
        productImageViews.add((CrossImageView) findViewById(R.id.miv_product_image_2));
        productImageViews.add((CrossImageView) findViewById(R.id.miv_product_image_3));
        productImageViews.add((CrossImageView) findViewById(R.id.miv_product_image_4));
        productImageViews.add((CrossImageView) findViewById(R.id.miv_product_image_5));

        productLayout = (RelativeLayout) findViewById(R.id.rl_product);
        productLayout.setOnClickListener(this);

        otherFeeView = (EditView) findViewById(R.id.ev_other_fee);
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
        deliverAddressText = (TextView) findViewById(R.id.tv_deliver_address);
        deliverManText = (TextView) findViewById(R.id.tv_deliver_man_info);
        deliverDateText = (TextView) findViewById(R.id.tv_deliver_date);

        deliverEditLayout = (LinearLayout) findViewById(R.id.ll_deliver_edit);
        logisticsLayout = (LinearLayout) findViewById(R.id.ll_logistics);
        deliverDateView = (SelectView) findViewById(R.id.sv_deliver_date);
        deliverDateView.setOnClickListener(this);
        deliverPeopleView = (EditView) findViewById(R.id.ev_deliver_people);
        deliverPhoneView = (EditView) findViewById(R.id.ev_deliver_phone);
        deliverAddressView = (EditView) findViewById(R.id.ev_deliver_address);
        remarkEdit = (EditText) findViewById(R.id.et_remark);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        logisticsAccountView = (SelectView) findViewById(R.id.logistics_account);
        logisticsCompanyView = (EditView) findViewById(R.id.ev_logistics_company);
        logisticsCodeView = (EditView) findViewById(R.id.ev_logistics_code);
        logisticFeeView = (EditView) findViewById(R.id.ev_logistic_fee);
        logisticsAccountView.setOnClickListener(this);
        snText = (TextView) findViewById(R.id.ll_sn);
        snText.setOnClickListener(this);

        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        //扫描物流单号
        findViewById(R.id.scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans with request code 0; a RESULT_OK scan writes the code into the logistics
                // number field.
                Intent intent = new Intent(WiseActions.Scan_Action);
                intent.putExtra("ScanHint", "请扫描 物流单号");
                intent.putExtra("Searchkey", true);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Adds the title-bar buttons for the order's state. Waiting for pay gives price change and
     * close. Printable gives a "more" menu with print. Waiting for confirm gives close in view
     * mode, and a confirm button in edit mode. Each button is added only where the user holds its
     * permission.
     */
    private void setTitleButtons() {
        if (saleDetail.isWaitForPay()) {
            // Permission checks use the "100400" menu id with a permission code per action.
            if (BusiUtil.getPermByMenuId("100400", "PERM_GJ")) {
                titleBar.setBtnRightFour("改价", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changePrice();
                    }
                }, "改价");
            }
            if (BusiUtil.getPermByMenuId("100400", "PERM_WB")) {
                titleBar.setBtnRightFive("关闭", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToCloseOrder();
                    }
                }, "关闭");
            }
        } else if (saleDetail.canPrint()) {
            List<View.OnClickListener> methods = new LinkedList<>();
            methods.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(BusiUtil.getBusiCanExcu()){
                        try {
                            saleAndstorageBusiness.querySaleById(saleDetail.getRelativeSaleId(), "", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            List<String> methodNames = new LinkedList<>();
            methodNames.add("打印销售单");

            titleBar.setBtnRightThird(R.drawable.title_more_btn, methods, methodNames, "更多");
            titleBar.setBtnRightFirstIsShow(false);
        } else if (saleDetail.isWaitForConfirm()) {
            // In view mode a waiting order can only be closed. Taking it starts from the bottom
            // confirm button, whose handler is startConfirm.
            if (mode == 1) {
                if (BusiUtil.getPermByMenuId("100400", "PERM_WB")) {
                    titleBar.setBtnRightFive("关闭", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToCloseOrder();
                        }
                    }, "关闭");
                }
            } else {
                // The edit-mode title reads "confirm order" when inventory IO is on and "take and
                // deliver" otherwise, matching the bottom button's label.
                if (UserLoginInfo.getInstances().getIsOpenIO()) {
                    titleBar.setTitle("确认接单");
                } else {
                    titleBar.setTitle("接单并发货");
                }

                // Validates in a fixed order and stops at the first failure: stopped products,
                // serial numbers, single warehouse, handler, contact, phone, address, logistics
                // account, per-line warehouses, stock loaded, stock sufficient. Only then do the
                // credit checks run.
                titleBar.setBtnRightFour("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets remove duplicate names when the same product appears on several
                        // lines.
                        Set<String> closedProduct = new HashSet<>();
                        Set<String> productWithoutSn = new HashSet<>();
                        for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                            try {
                                JSONObject product = saleDetail.getProductList().getJSONObject(i);
                                String ProductState = BusiUtil.getValue(product, "ProductState");
                                // A ProductState of "0" blocks taking the order. ShowRed also
                                // marks the line for the product list screen.
                                if (ProductState.equals("0")) {
                                    closedProduct.add(product.getString("ProductName"));
                                    product.put("ShowRed", true);
                                }
                                // Serial numbers are required only when inventory IO is off. With
                                // IO on they are presumably handled at outbound, so no check is
                                // made here.
                                if (BusiUtil.getValue(product, "SNManage").equals("1") && !UserLoginInfo.getInstances().getIsOpenIO()) {
                                    if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "SNList"))) {
                                        JSONArray snList = new JSONArray(BusiUtil.getValue(product, "SNList"));
                                        // The count of serial numbers must equal the sold
                                        // quantity. For example, SaleCount "3" with two serials in
                                        // SNList, or no SNList at all, adds the product to the
                                        // missing list.
                                        if ((StringUtil.strToDouble(BusiUtil.getValue(product, "SaleCount")) != snList.length())) {
                                            productWithoutSn.add(product.getString("ProductName"));
                                        }
                                    } else {
                                        productWithoutSn.add(product.getString("ProductName"));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (closedProduct.size() > 0) {
                            Iterator<String> iterator = closedProduct.iterator();
                            String productStr = "";
                            while (iterator.hasNext()) {
                                productStr += "," + iterator.next();
                            }
                            // Each name is prefixed with a comma, and the first is dropped.
                            // {"A","B"} gives ",A,B" and then "A,B". This only runs when the set
                            // is not empty.
                            productStr = productStr.substring(1);
                            showToastMessage(String.format("标红商品（%s）已停用，请启用商品后再接单", productStr));
                        } else if (productWithoutSn.size() > 0) {
                            AndroidUtil.showToastMessage(OrderOnlineSaleDetailActivity.this,"请选择商品序列号",Toast.LENGTH_SHORT);
                        } else if (!saleDetail.isMultiWarehouse() && StringUtil.isStringEmpty(saleDetail.getWarehouseId())) {
                            showToastMessage("请选择仓库");
                        } else {
                            // Each edited field is copied into the model just before it is
                            // checked, so the takeOrder request carries the values on screen.
                            saleDetail.setDeliveryPeople(deliverPeopleView.getText());
                            if (StringUtil.isStringEmpty(saleDetail.getSaleUserId())) {
                                showToastMessage("请选择经手人");
                            } else if (StringUtil.isStringEmpty(saleDetail.getDeliveryPeople())) {
                                showToastMessage("请输入联系人");
                            } else {
                                saleDetail.setDeliveryPhone(deliverPhoneView.getText());
                                if (StringUtil.isStringEmpty(saleDetail.getDeliveryPhone())) {
                                    showToastMessage("请输入联系电话");
                                } else {
                                    saleDetail.setDeliveryAddress(deliverAddressView.getText());
                                    if (StringUtil.isStringEmpty(saleDetail.getDeliveryAddress())) {
                                        showToastMessage("请输入地址");
                                    } else {
                                        // The logistics fields are optional, but a fee needs a
                                        // payment account.
                                        saleDetail.setLogisticCompany(logisticsCompanyView.getText().toString());
                                        saleDetail.setLogisticNo(logisticsCodeView.getText().toString());
                                        saleDetail.setLogisticFee(logisticFeeView.getText().toString());
                                        saleDetail.setLogisticAccountName(logisticsAccountView.getText().toString());

                                        if (StringUtil.isStringNotEmpty(logisticFeeView.getText().toString()) &&
                                                StringUtil.isStringEmpty(logisticsAccountView.getText().toString())) {
                                            showToastMessage("请输入支付账户");
                                        } else if (ProductUtils.hasEmptyWarehouse(saleDetail.getProductList())) {
                                            showToastMessage("请选择仓库");
                                        } else if (stockMap == null) {
                                            showToastMessage("正在查询商品库存，请稍等");
                                        } else if (!isStockEnough()) {
                                            if (UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                                confirm("标红商品（数量）库存不足，继续将导致负库存", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        checkDebtAndTakeOrder();

                                                    }
                                                });
                                            } else {
                                                showToastMessage("标红商品（数量）库存不足，无法销售");
                                            }
                                        } else {
                                            checkDebtAndTakeOrder();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reads the remark, then, for debt orders, applies up to one warning: the
                    // credit-limit warning, else the overdue warning, else none. Each warning can
                    // be suppressed for the current account period. Non-debt orders and cases with
                    // no warning call takeOrder directly.
                    private void checkDebtAndTakeOrder() {
                        saleDetail.setRemark(((EditText) findViewById(R.id.et_remark)).getText().toString());
                        if (saleDetail.isDebt()) {
                            // Outstanding amount after this sale. For example, 800 owed plus a 300
                            // sale gives 1100, which is over a credit limit of 1000.
                            double sum = StringUtil.strToDouble(lastAccountPeriodAmt) + StringUtil.strToDouble(saleDetail.getSaleAmt());
                            // The credit warning needs a known limit and account period, the
                            // account-period feature switched on, no stored don't-remind flag for
                            // this client and period, and a positive sum above the limit.
                            if (StringUtil.isStringNotEmpty(creditLimit) &&
                                    StringUtil.isStringNotEmpty(accountPeriodDate) &&
                                    UserLoginInfo.getInstances().getIsOpenAccountPeriod() &&
                                    !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getClientName() + accountPeriodDate, false) &&
                                    (sum > 0 && sum > StringUtil.strToDouble(creditLimit))) { // 超出信用额度
                                dialog = initDialogLocation(
                                        "友情提醒", "客户\"" + saleDetail.getClientName() + "\"欠款已超出其信用额度，是否继续开单？",
                                        "当前账期不再提醒",
                                        "取消", "继续开单", false, // 默认不显示不再提醒
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // Continuing takes the order. The ACT_ORDER_TAKING
                                                // reply then stores the flag if the box was ticked.
                                                saleAndstorageBusiness.takeOrder(saleDetail);
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Each tap flips the flag, so ticking and then
                                                // unticking leaves it false.
                                                debtDialogIgnored = !debtDialogIgnored;
                                            }
                                        }
                                );
                                dialog.show();
                            } else if (sum > 0 && hasOverdue && UserLoginInfo.getInstances().getIsOpenAccountPeriod() &&
                                    StringUtil.isStringNotEmpty(accountPeriodDate) &&
                                    !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getClientName() + accountPeriodDate + "_HasOverdue", false)) {
                                // Reached only when the credit warning did not apply. It needs a
                                // positive sum, an overdue client, the account-period feature
                                // switched on, a known period, and no stored "_HasOverdue" flag.
                                dialog = initDialogLocation(
                                        "友情提醒", "客户\"" + saleDetail.getClientName() + "\"往期欠款逾期未还，是否继续开单？？",
                                        "当前账期不再提醒",
                                        "取消", "继续开单", false, // 默认不显示不再提醒
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                saleAndstorageBusiness.takeOrder(saleDetail);
                                                dialog.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overdueDialogIgnored = !overdueDialogIgnored;
                                            }
                                        }
                                );
                                dialog.show();
                            } else {
                                // No warning applies, so the order is taken straight away.
                                saleAndstorageBusiness.takeOrder(saleDetail);
                            }
                        } else {
                            saleAndstorageBusiness.takeOrder(saleDetail);
                        }
                    }
                }, "确认");

                // Replaces the view-mode close button with an empty one, so the edit-mode title
                // bar offers only confirm.
                titleBar.setBtnRightFive("", null, "");


            }
        }
    }

    /**
     * Closing goes through a separate screen with request code 5. It is refused outside online
     * pattern.
     */
    private void goToCloseOrder() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage("当前为兼容模式，该功能暂不可用");
        } else {
            Intent intent = new Intent(this, OrderOnlineSaleCloseActivity.class);
            intent.putExtra("SaleId", saleDetail.getSaleId());
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Checks the stock of every sold product against stockMap and marks each product's "ShowRed"
     * flag for the product list screen. It returns false when any product or package component
     * is short. In multi-warehouse mode both maps are keyed by ProductId followed by
     * WarehouseId; in single-warehouse mode they are keyed by ProductId alone. A package product
     * is red when any of its components is short.
     */
    private boolean isStockEnough() {
        // Both branches first count the sold quantity per key and mark each stockMap key as enough
        // or short. A product line is only revisited when at least one key is short.
        try {
            if (saleDetail.isMultiWarehouse()) {
                Map<String, Double> salePackageCountMap = ProductUtils.constructProductCountMapForMultiWarehouse(saleDetail.getProductList());
                Map<String, Boolean> showRedCheckMap = new HashMap<>();

                boolean needUpdate = false;
                for (String key : stockMap.keySet()) {
                    // For example, stock 3 against 5 sold gives false, so needUpdate becomes true
                    // and the key is marked short.
                    boolean enough = stockMap.get(key) >= salePackageCountMap.get(key);
                    needUpdate = needUpdate || !enough;
                    showRedCheckMap.put(key, enough);
                }

                if (needUpdate) {
                    for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                        JSONObject product = saleDetail.getProductList().getJSONObject(i);
                        if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                            JSONArray packageDetail = product.getJSONArray("PackageDetail");
                            boolean enough = true;
                            for (int j = 0; j < packageDetail.length(); j++) {
                                // Component keys add the package line's warehouse, which is the
                                // same warehouse buildProductArray stamps onto the components for
                                // the stock query.
                                String componentId = packageDetail.getJSONObject(j).getString("ProductId") + product.getString("WarehouseId");
                                enough = enough && showRedCheckMap.get(componentId);
                                if (!enough) {
                                    product.put("ShowRed", true);
                                    break;
                                }
                            }
                            // Writes the final result for the package, so a line that was red
                            // earlier is cleared when all its components now have enough stock.
                            product.put("ShowRed", !enough);
                        } else {
                            String productId = product.getString("ProductId") + product.getString("WarehouseId");
                            if (!showRedCheckMap.get(productId)) {
                                product.put("ShowRed", true);
                            } else {
                                product.put("ShowRed", false);
                            }

                        }
                    }
                    // Returns false only after every line has been marked, so the product list
                    // screen can show all shortages at once.
                    return false;

                } else {
                    // No shortage: every line is cleared, removing red marks left by an earlier
                    // check.
                    for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                        JSONObject product = saleDetail.getProductList().getJSONObject(i);
                        product.put("ShowRed", false);
                    }
                }

            } else {
                Map<String, Double> salePackageCountMap = ProductUtils.constructProductCountMap(saleDetail.getProductList());
                Map<String, Boolean> showRedCheckMap = new HashMap<>();

                boolean needUpdate = false;
                for (String key : stockMap.keySet()) {
                    boolean enough = stockMap.get(key) >= salePackageCountMap.get(key);
                    needUpdate = needUpdate || !enough;
                    showRedCheckMap.put(key, enough);
                }

                if (needUpdate) {
                    for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                        JSONObject product = saleDetail.getProductList().getJSONObject(i);
                        JSONArray packageDetail;
                        if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                            packageDetail = product.getJSONArray("PackageDetail");
                            boolean enough = true;
                            // isFound records that a short component was found; if none was, the
                            // package line is cleared.
                            boolean isFound = false;
                            for (int j = 0; j < packageDetail.length(); j++) {
                                String componentId = packageDetail.getJSONObject(j).getString("ProductId");
                                enough = enough && showRedCheckMap.get(componentId);
                                if (!enough) {
                                    product.put("ShowRed", true);
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound) {
                                product.put("ShowRed", false);
                            }
                        } else {
                            String productId = product.getString("ProductId");
                            if (!showRedCheckMap.get(productId)) {
                                product.put("ShowRed", true);
                            } else {
                                product.put("ShowRed", false);
                            }
                        }

                    }
                    return false;
                } else {
                    for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                        JSONObject product = saleDetail.getProductList().getJSONObject(i);
                        product.put("ShowRed", false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return true;
    }

    /**
     * Shows the pay state text and colour. For unpaid orders in online pattern it runs a
     * minutes:seconds countdown to the payment deadline. It also arms the bottom confirm button
     * for orders waiting to be confirmed.
     */
    private void updatePayState() {
        payStateText.setText(saleDetail.getPayStateStr());
        payStateText.setTextColor(getPayStateColor());

        if (saleDetail.isWaitForPay() && BusiUtil.isOnlinePattern()) {
            payRestTimeLayout.setVisibility(View.VISIBLE);
            // A disabled countdown still shows the rest-time layout but never starts a timer.
            if (!countDownDisabled) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // getRestTime is the milliseconds left; the timer ticks every second. onFinish
                // does nothing, so the last tick's text stays.
                countDownTimer = new CountDownTimer(saleDetail.getRestTime(), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Hours are dropped. For example, 3,725,000 ms gives 3725 s; 3725 % 3600 /
                        // 60 = 2 and 3725 % 60 = 5, shown as "02" and "05".
                        long totalSeconds = millisUntilFinished / 1000;
                        long minutes = totalSeconds % 3600 / 60;
                        long seconds = totalSeconds % 60;
                        restSecondText.setText(String.format(Locale.CHINA, "%02d", seconds));
                        restMinuteText.setText(String.format(Locale.CHINA, "%02d", minutes));
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                countDownTimer.start();
            }
        } else {
            payRestTimeLayout.setVisibility(View.GONE);
        }
        // The confirm click listener is only attached for orders waiting to be confirmed. For
        // other states the button has no listener.
        if (saleDetail.isWaitForConfirm()) {
            confirmButton.setOnClickListener(this);
        }
        if (saleDetail.isOrdered()) {
            saleUserView.setText(saleDetail.getSaleUserName());
        }
    }

    /**
     * Unpaid, fully returned and partly returned orders use the second colour; every other state
     * uses the first.
     */
    private int getPayStateColor() {
        int color = Color.parseColor("#1583ff");

        if (saleDetail.isWaitForPay() || saleDetail.isAllReturn() || saleDetail.isPartReturn()) {
            color = Color.parseColor("#ff5b2e");
        }
        return color;
    }

    /**
     * Starts from the pay way text, then overrides it with "awaiting customer payment" for unpaid
     * orders. The remittance and serial-number rows depend on the pay way.
     */
    private void updatePayWayView() {
        payWayView.setText(saleDetail.getPayWayStr());
        if (saleDetail.isWaitForPay()) {
            payWayView.setText("待客户支付");
        } else if (saleDetail.getPayState() == 7 && saleDetail.getPayWay() == 0) {
            payWayView.setText("待客户支付");
        } else {
            if (saleDetail.isMobilePay()) {
                // 0 is View.VISIBLE. Mobile payments show the payment serial number when the order
                // has one, and never the remittance row.
                payWayView.setBottomLineVisibility(0);
                remittanceInfoView.setVisibility(View.GONE);
                paySerialNumberView.setText(saleDetail.getPaySerialNumber());
                if (StringUtil.isStringNotEmpty(saleDetail.getPaySerialNumber())) {
                    paySerialNumberView.setVisibility(View.VISIBLE);
                }
            } else {
                payWayView.setBottomLineVisibility(View.GONE);
                // The remittance row appears only for bank transfers. Tapping it opens the
                // remittance details in online pattern.
                remittanceInfoView.setVisibility(saleDetail.isTransfer() ? View.VISIBLE : View.GONE);
                paySerialNumberView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills both the read-only delivery summary and the edit fields, so switching modes needs no
     * refill. selectDeliverDate calls it again after a new date is picked.
     */
    private void updateDeliverInfo() {
        deliverAddressText.setText(saleDetail.getDeliveryAddress());
        deliverManText.setText(saleDetail.getDeliveryPeople() + "    " + saleDetail.getDeliveryPhone());
        String date = "送货日期：" + DateUtil.format(saleDetail.getDeliveryDate());
        deliverDateText.setText(date);
        deliverDateView.setText(DateUtil.format(saleDetail.getDeliveryDate()));
        deliverPeopleView.setText(saleDetail.getDeliveryPeople());
        deliverPhoneView.setText(saleDetail.getDeliveryPhone());
        deliverAddressView.setText(saleDetail.getDeliveryAddress());

        // Empty logistics values are shown as blank text.
        logisticsCompanyView.setText(StringUtil.isStringNotEmpty(saleDetail.getLogisticCompany()) ? saleDetail.getLogisticCompany() : "");
        logisticsCodeView.setText(StringUtil.isStringNotEmpty(saleDetail.getLogisticNo()) ? saleDetail.getLogisticNo() : "");
        logisticsAccountView.setText(StringUtil.isStringNotEmpty(saleDetail.getLogisticAccountName()) ? saleDetail.getLogisticAccountName() : "");
        logisticFeeView.setText(StringUtil.isStringNotEmpty(saleDetail.getLogisticFee()) ? saleDetail.getLogisticFee() : "");
    }

    /**
     * Multi-warehouse orders keep their warehouse on each line, so the header selector is hidden.
     */
    private void updateWarehouseView() {
        if (!saleDetail.isMultiWarehouse()) {
            warehouseView.setText(saleDetail.getWarehouseName());
            warehouseView.setVisibility(View.VISIBLE);
        } else {
            warehouseView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the total count using the user's count decimals, the sale amount, and thumbnails for
     * up to five lines.
     */
    private void updateProductSummary() {
        productTotalNumText.setText(StringUtil.formatCount(ProductUtils.getProductTotalCount(saleDetail.getProductList()),
                UserLoginInfo.getInstances().getCountDecimalDigits()));
        productTotalValueText.setText(StringUtil.parseMoneyView(saleDetail.getSaleAmt(), MoneyDecimalDigits));
        // Capped at five to match the number of thumbnail views. Later lines are counted in the
        // total but not pictured.
        for (int i = 0; i < Math.min(saleDetail.getProductList().length(), 5); i++) {
            try {
                JSONObject product = saleDetail.getProductList().getJSONObject(i);
                CrossImageView imageView = productImageViews.get(i);

                // hasSnProduct is set from the pictured lines; updateViewState uses it to show the
                // serial-number row in edit mode.
                if (BusiUtil.getValue(product, "SNManage").equals("1")) {
                    hasSnProduct = true;
                    imageView.setSnVisible();
                }

                // A package line shows its components' images; a plain line shows its single
                // ProductImg.
                if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                    imageView.setImages(product.getJSONArray("PackageDetail"));
                } else {
                    imageView.setSingleImage(product.getString("ProductImg"));
                }
                imageView.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies mode to every editable part. View mode shows the delivery summary and locks the
     * fields. Edit mode shows the delivery and logistics editors, the handler selector and the
     * serial-number row, and hides the bottom button and the pay state row.
     */
    private void updateViewState() {
        if (isViewMode()) {
            saleUserView.setViewState(false);
            warehouseView.setViewState(false);

            deliverEditLayout.setVisibility(View.GONE);
            // A waiting order has no logistics data yet, so the section is hidden in view mode.
            // Other states hide it only when all three logistics fields are empty.
            if (saleDetail.isWaitForConfirm()) {
                logisticsLayout.setVisibility(View.GONE);
            }
            deliverDetailLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.ll_sn).setVisibility(View.GONE);

            if (saleDetail.isOrdered()) {
                saleUserView.setVisibility(View.VISIBLE);
            } else {
                saleUserView.setVisibility(View.GONE);
            }
            // The bottom take button needs the "PERM_JD" permission. Its label matches the
            // edit-mode title for the IO setting.
            if (saleDetail.isWaitForConfirm() && BusiUtil.getPermByMenuId("100400", "PERM_JD")) {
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

            if (StringUtil.isStringEmpty(saleDetail.getLogisticCompany())
                    && StringUtil.isStringEmpty(saleDetail.getLogisticNo())
                    && StringUtil.isStringEmpty(saleDetail.getLogisticFee())) {
                logisticsLayout.setVisibility(View.GONE);
            }

        } else if (isEditMode()) {
            // Edit mode unlocks the selectors and logistics fields.
            saleUserView.setViewState(true);
            warehouseView.setViewState(true);

            logisticsCompanyView.setViewState(true);
            logisticsCodeView.setViewState(true);
            logisticsAccountView.setViewState(true);
            logisticFeeView.setViewState(true);

            findViewById(R.id.scan_btn).setVisibility(View.VISIBLE);

            deliverEditLayout.setVisibility(View.VISIBLE);
            // Logistics are edited here only when inventory IO is off.
            if (!UserLoginInfo.getInstances().getIsOpenIO()) {
                logisticsLayout.setVisibility(View.VISIBLE);
            }
            deliverDetailLayout.setVisibility(View.GONE);
            saleUserView.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);

            // With IO off, the serial-number row opens the product list where serials are chosen;
            // the confirm check requires them.
            if (hasSnProduct && !UserLoginInfo.getInstances().getIsOpenIO()) {
                findViewById(R.id.ll_sn).setVisibility(View.VISIBLE);
            }
            if (!StringUtil.isStringEmpty(saleDetail.getSaleUserId())) {
                saleUserView.setText(saleDetail.getSaleUserName());
            }
            remarkEdit.setEnabled(true);
            // The pay state row is hidden while editing.
            findViewById(R.id.rl_pay_state).setVisibility(View.GONE);

        }
    }

    private boolean isEditMode() {
        return mode == 2;
    }

    private boolean isViewMode() {
        return mode == 1;
    }

    /**
     * hasSnProduct is set by updateProductSummary and read by updateViewState.
     */
    private boolean hasSnProduct = false;
    /**
     * Set when the user picks a warehouse; it enables the immediate shortage toast in the stock
     * reply.
     */
    private boolean warehouseChanged = false;
    /**
     * Cleared by a warehouse-permission reply for an order waiting to be sent; openOutbound
     * refuses while it is false.
     */
    private boolean hasWarehousePerm = true;

    private String clientRank = "";
    /**
     * Set from the CanOperate extra in init.
     */
    private boolean canOperate = true;
    /**
     * Address of the default network printer, or empty; it picks the print path.
     */
    private String printIp = "";

    /**
     * Entered from the bottom take button. A warehouse being counted (IsLocked "1") blocks a
     * multi-warehouse order and closes the screen after the alert. A single-warehouse order just
     * has its warehouse cleared. Then warehouse permissions are checked and the screen switches to
     * edit mode.
     */
    private void startConfirm() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage("当前为兼容模式，该功能暂不可用");
        } else {
            Set<String> lockedSet = new HashSet<>();
            String lockedWarehouseNames = "";
            for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                try {
                    JSONObject product = saleDetail.getProductList().getJSONObject(i);
                    String locked = BusiUtil.getValue(product, "IsLocked");
                    // Only locked lines add their warehouse id and name; names are joined with a
                    // trailing comma.
                    if (locked.equals("1")) {
                        lockedSet.add(product.getString("WarehouseId"));
                        lockedWarehouseNames += product.getString("WarehouseName") + ",";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (lockedSet.size() > 0) {
                if (saleDetail.isMultiWarehouse()) {
                    // The substring drops the trailing comma. For example, "W1,W2," becomes
                    // "W1,W2".
                    alert("仓库" + lockedWarehouseNames.substring(0, lockedWarehouseNames.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                } else {
                    // Clearing the warehouse forces a new pick, which the confirm check requires.
                    warehouseView.setText("");
                    saleDetail.setWarehouseId("");
                    saleDetail.setWarehouseName("");
                    showToastMessage("已清空正在盘点的仓库，请重新选择仓库");
                }
            }
            // The reply removes warehouses the user may not use; this order is not waiting to be
            // sent, so handle takes the clearing branch.
            checkWarehousePerm();
            mode = 2;
            refreshViews();
        }
    }

    /**
     * Rebuilds only what depends on mode; the order data shown elsewhere is unchanged.
     */
    private void refreshViews() {
        setTitleButtons();
        updateViewState();
    }

    /**
     * Passes the current list, mode and order state to the product screen. In edit mode that
     * screen may return a changed list with request code 1, which replaces this one and starts a
     * new stock query.
     */
    private void openProductList() {
        Intent intent = new Intent(this, OrderOnlineSaleProductActivity.class);
        intent.putExtra("ProductList", saleDetail.getProductList().toString());
        intent.putExtra("SaleAmt", saleDetail.getSaleAmt());
        intent.putExtra("IsMultiWarehouse", saleDetail.isMultiWarehouse());
        // The product screen gets mode 1 or 2 and decides from it whether lines can be edited.
        intent.putExtra("Mode", mode);

        intent.putExtra("IsWaitForConfirm", saleDetail.isWaitForConfirm());
        intent.putExtra("SaleUserId", saleDetail.getSaleUserId());

        intent.putExtra("RedStopProduct", redStopProduct);
        intent.putExtra("LockStockMap", (HashMap) lockStockMap);

        intent.putExtra("SaleId", saleDetail.getRelativeSaleId());
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the common selector with the current warehouse marked; the pick comes back with
     * request code 2.
     */
    private void selectWarehouse() {
        Intent intent = new Intent();
        intent.putExtra("SelectedId", saleDetail.getWarehouseId());
        intent.putExtra("ActionType", "1");
        intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
        intent.setAction(WiseActions.CommonHasHeadSelect_Action);
        startActivityForResult(intent, 2);
    }

    /**
     * The handler list is limited to users with permission on the order's warehouses, passed as a
     * comma-separated id list from getWarehouseIds.
     */
    private void selectSaleUser() {
        Intent intent = new Intent();
        intent.putExtra("SelectedId", saleDetail.getSaleUserId());
        intent.putExtra("ActionType", "3");
        intent.putExtra("SelectType", "1");
        intent.putExtra("BranchId", "");
        intent.putExtra("WarehouseId", getWarehouseIds());
        intent.putExtra("IsEmployee", true);
        intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
        intent.putExtra("ShowLookOther", true);
        intent.putExtra("VerifyWarehousePerm", true);

        intent.setAction(WiseActions.SelectOperaterList_Action);
        startActivityForResult(intent, 3);
    }

    /**
     * Opens the price editor with request code 4 in online pattern, and only when operations are
     * allowed. A resultCode of 1 reloads the order.
     */
    private void changePrice() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage("当前为兼容模式，该功能暂不可用");
        } else {
            if(canOperate) {
                Intent intent = new Intent(this, OrderOnlineChangePriceActivity.class);
                intent.putExtra("ProductList", saleDetail.getProductList().toString());
                intent.putExtra("ContactName", saleDetail.getClientName());
                intent.putExtra("SaleId", saleDetail.getSaleId());
                intent.putExtra("OtherFee", saleDetail.getOtherFee());
                intent.putExtra("ClientRank", clientRank);
                intent.putExtra("OrderNo", saleDetail.getSaleNo());
                intent.putExtra("IsOpenSaleDetailDiscount", isOpenSaleDetailDiscount);
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * The picked date is parsed and both delivery date views are refreshed. A parse failure is
     * only logged and the old date stays.
     */
    private void selectDeliverDate() {
        SelectDateUtil.showDialog(DateUtil.format(saleDetail.getDeliveryDate()), this,
                new DateTimePickerDialog.OnDateTimeSetListener() {
                    public void OnDateTimeSet(String dateValue) {
                        try {
                            saleDetail.setDeliveryDate(DateUtil.parseDateStrToDate(dateValue));
                            updateDeliverInfo();
                        } catch (Exception e) {
                            LogUtil.d(TAG, "没有网络");
                        }
                    }
                });
    }

    /**
     * The payment log needs online pattern; in the other mode a toast explains this.
     */
    private void openPayLog() {
        if (BusiUtil.isOnlinePattern()) {
            Intent intent = new Intent(this, OrderOnlineSaleLogActivity.class);
            intent.putExtra("SaleId", saleDetail.getSaleId());
            startActivity(intent);
        } else {
            showToastMessage("当前为兼容模式，该功能暂不可用");
        }
    }

    /**
     * The outbound needs online pattern and warehouse permission. Multi-warehouse orders open the
     * general outbound list; single-warehouse orders open their own pending IO record by IOId.
     */
    private void openOutbound() {
        if (!BusiUtil.isOnlinePattern()) {
            showToastMessage("当前为兼容模式，该功能暂不可用");
        } else {
            // hasWarehousePerm defaults to true, so admins, whose permission is never queried,
            // always pass.
            if (!hasWarehousePerm) {
                showToastMessage("对不起，您没有操作权限");
            } else if (saleDetail.isMultiWarehouse()) {
                startActivity(new Intent(this, IOOutListActivity.class));
            } else {
                Intent intent = new Intent(this, IONotOutDetailActivity.class);
                intent.putExtra("IOId", saleDetail.getIOId());
                intent.putExtra("IsFromOrderOnlineSale", true);
                intent.putExtra("BusiType", "3");
                startActivity(intent);
            }
        }
    }

    /**
     * Only shows the remittance details; nothing is returned to this screen.
     */
    private void openRemittance() {
        if (BusiUtil.isOnlinePattern()) {
            Intent intent = new Intent(this, OrderOnlineRemittanceActivity.class);
            intent.putExtra("RemitBankAccount", saleDetail.getRemitBankAccount());
            intent.putExtra("RemitBankName", saleDetail.getRemitBankName());
            intent.putExtra("RemitDate", saleDetail.getRemitDate());
            intent.putExtra("RemitCert", saleDetail.getRemitCert());
            intent.putExtra("RemitRemark", saleDetail.getRemitRemark());
            intent.putExtra("RemitBankAccountName", saleDetail.getRemitBankAccountName());
            intent.putExtra("SaleAmt", saleDetail.getFaReceAmt());
            startActivity(intent);
        } else {
            showToastMessage("当前为兼容模式，该功能暂不可用");
        }
    }

    private String logisticAccountId = "";
    private String logisticAccountType = "";

    /**
     * A single-warehouse order returns its header id, which may be empty. A multi-warehouse order
     * returns the distinct non-empty line warehouses joined with commas, for example "W1,W2", in
     * set order; with no warehouses it returns "".
     */
    private String getWarehouseIds() {
        String warehouseIds = "";
        if (!saleDetail.isMultiWarehouse()) {
            warehouseIds = saleDetail.getWarehouseId();
        } else {
            Set<String> idSet = new HashSet<>();
            for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                try {
                    JSONObject product = saleDetail.getProductList().getJSONObject(i);
                    if (StringUtil.isStringNotEmpty(product.getString("WarehouseId"))) {
                        idSet.add(product.getString("WarehouseId"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Iterator<String> iterator = idSet.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                // A comma is added only when another id follows, so there is no trailing
                // separator.
                if (iterator.hasNext()) {
                    warehouseIds += id + ",";
                } else {
                    warehouseIds += id;
                }
            }
        }
        return warehouseIds;
    }

    /**
     * Sends one permission request for the order's warehouses: a JSON array of distinct line
     * warehouses, or the single header id. Nothing is sent when there are no warehouses. The reply
     * is interpreted in handle according to the order state.
     */
    private void checkWarehousePerm() {
        try {
            if (saleDetail.isMultiWarehouse()) {
                Set<String> idSet = new HashSet<>();
                for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                    JSONObject product = saleDetail.getProductList().getJSONObject(i);
                    String warehouseId = product.getString("WarehouseId");
                    if (StringUtil.isStringNotEmpty(warehouseId)) {
                        idSet.add(warehouseId);
                    }
                }

                Iterator<String> iterator = idSet.iterator();
                JSONArray warehouseIds = new JSONArray();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    warehouseIds.put(new JSONObject().put("WarehouseId", id));
                }
                // With no warehouse on any line there is nothing to check, and no reply comes.
                if(warehouseIds.length() > 0){
                    new SaleOrderBusiness(this).isUserHasWarehousePerm(UserLoginInfo.getInstances().getUserId(), warehouseIds);
                }
            } else {
                if (StringUtil.isStringNotEmpty(saleDetail.getWarehouseId())) {
                    new SaleOrderBusiness(this).isUserHasWarehousePerm(UserLoginInfo.getInstances().getUserId(), saleDetail.getWarehouseId());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for current stock of everything the order needs. Multi-warehouse orders send product
     * and warehouse pairs; single-warehouse orders send distinct product ids for the header
     * warehouse. The replies rebuild stockMap in handle.
     */
    private void queryStock() {
        try {
            if (saleDetail.isMultiWarehouse()) {
                saleAndstorageBusiness.queryProductListStock(buildProductArray());
            } else {
                JSONObject json = new JSONObject();
                json.put("WarehouseId", saleDetail.getWarehouseId());

                // Packages are expanded into their components, and the set removes duplicates. For
                // example, P1 plus a package of P1 and P2 gives {P1, P2}.
                Set<String> idSet = new HashSet<>();
                for (int i = 0; i < saleDetail.getProductList().length(); i++) {
                    JSONObject product = saleDetail.getProductList().getJSONObject(i);

                    if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                        JSONArray packageDetail = product.getJSONArray("PackageDetail");
                        for (int j = 0; j < packageDetail.length(); j++) {
                            idSet.add(packageDetail.getJSONObject(j).getString("ProductId"));
                        }
                    } else {
                        idSet.add(product.getString("ProductId"));
                    }
                }

                JSONArray productArray = new JSONArray();
                for (String id : idSet) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ProductId", id);
                    productArray.put(jsonObject);
                }
                json.put("OrderProductList", productArray);
                saleAndstorageBusiness.queryProductStockByWarehouseId(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens the product list for the multi-warehouse stock query. Plain lines go in as they
     * are. Each package is replaced by its components, which are stamped with the package's
     * warehouse.
     */
    private JSONArray buildProductArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < saleDetail.getProductList().length(); i++) {
            JSONObject product = saleDetail.getProductList().getJSONObject(i);
            if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId"))) {
                try {
                    JSONArray packageDetail = product.getJSONArray("PackageDetail");
                    for (int j = 0; j < packageDetail.length(); j++) {
                        JSONObject pd = packageDetail.getJSONObject(j);
                        // put writes into the component object held inside the order's product
                        // list, so the stamped warehouse stays on the model after this call.
                        pd.put("WarehouseId", BusiUtil.getValue(product, "WarehouseId"));
                        jsonArray.put(pd);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                jsonArray.put(product);
            }
        }
        return jsonArray;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册监听
        if (sensorManager != null) {// 注册监听器
            // Listens to the accelerometer while the screen is in the foreground; the listener
            // reports to handler.
            sensorManager.registerListener(sensorEventListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            // Unregistered in onStop, matching the registration in onResume.
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens the help page for the current mode: the detail topic while viewing, the orders topic
     * while editing.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.baseContext, HelpPageActivity.class);
        if (mode == 1) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_Detail);
        } else {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_Orders);
        }
        startActivity(intent);
    }
}
