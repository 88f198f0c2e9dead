/*
 * Android screen for creating a sale order, or for editing or copying one, where each product row
 * carries its own outbound warehouse. Rows live in the static listData list of maps. They come
 * from the product picker, the barcode scan dialog, serial-number picks and the static
 * addProductInforToListData, and refreshProductList redraws them and recomputes goods total, tax,
 * discount and odd-amount rounding. Server calls go out through the business classes and come back
 * in handle, which dispatches on the action name. The sale tax-rate reply triggers the account-set
 * state query, whose reply either initialises the form through initNewOrder or, after a save was
 * requested, runs a stock check and then submitSale. Warehouse-permission replies are read in one
 * of two ways chosen by checkWarehousePerm, and a successful save leads to a print-settings query
 * that decides whether to print, open a fresh form or finish.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.app.Dialog;
import android.content.Context;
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
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the branch, account, sale-user, product, scan and toggle controls
 * through one onClick switch; other buttons get anonymous listeners. The product list itself is
 * the static listData field, so it outlives any one instance, is shared with callers of
 * addProductInforToListData, and is cleared on every exit and save path and at the start of
 * initNewOrder.
 */
public class SaleOrderAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 商品信息列表
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();  // 动态数组
    /**
     * Current tax rate for rows being added. findProductIndex compares each row's TaxRate against
     * this static value rather than against a parameter, so rows merge only when their stored rate
     * formats the same as it. Add paths reset it to defaultSaleTaxRate before computing, and the
     * sale tax config reply sets it too.
     */
    public static String taxRateStr = "";  // 税率
    private DropDownView warehouseView;
    private DropDownView accountView;
    /**
     * Reply of the warehouse drop-down query started in onCreate; handle only looks at its length
     * and at the DefaultWarehouse entry of its first element.
     */
    private JSONArray warehouseList;
    private boolean isTemporaryClient;
    private Dialog zeroTipDialog;
    /**
     * Product/warehouse pairs sent with the batch stock query. mapCurrentStock pairs the reply
     * with this array by index, so it must not be rebuilt between sending the query and handling
     * its reply.
     */
    private JSONArray stockCheckArray;
    /**
     * Preference key prefixes (this one and the two below); each is suffixed with userKeyHash so
     * the remembered choice belongs to one user and account set.
     */
    private final String sendKey = "IsOpenSendKey";
    private final String saleTypeSaveKey = "saletypesavekey";
    /**
     * Inflated row views in the same order as listData. checkStockAfterQuery indexes it by row
     * position and hasEmptyWarehouse scans it, so it only matches the data right after
     * renderProductList has run.
     */
    List<View> productItemViews = new ArrayList<View>();
    private String discountTypeSaveKey = "discounttypesavekey";
    private SaleAndStorageBusiness saleStorageBusiness = null;
    /**
     * Set to true by every save button; getSOBState reads it to choose between the
     * stock-check/submit path and initialising the form.
     */
    private boolean isSaveRequested = false;
    private FormEditText otherAmtEdit = null;
    private DropDownView saleUserView = null;
    /**
     * 客户名称，用于自动完成
     */
    private FormCanEditSaleSpinner clientSpinner = null;
    private String totalAmtWithTax = "";  // 商品总含税金额
    private String afterTaxTotal = "";  // 含税金额
    private String totalAmt = "";  // 商品总金额
    private JSONObject merchandiseData = null;
    /**
     * 保存选择的经手人Id
     */
    private String saleUserId = "";
    /**
     * True means the discount field holds a percentage where 100 means no discount; false means it
     * holds a money amount taken off the goods total. Every discount, tax and receivable
     * calculation branches on it.
     */
    private boolean isDiscountRate = true;
    /**
     * Retail when true, wholesale when false; it picks which price fields are read, is passed to
     * pickers and scanners, and is remembered per user after a successful save.
     */
    private boolean isRetailSale = true;
    /**
     * Value of the IsCheckSalePrice system config; only the value 1 turns on the minimum-price
     * warnings, confirmations and red price text.
     */
    private int checkSalePriceMode = 0;
    /**
     * Product JSON currently held by the scan dialog or the serial-number loop;
     * commitCurrentProduct and addSelectedProductsFromJson set it back to null after adding.
     */
    private JSONObject currentProduct = null;
    /**
     * Empty for new and copied orders so the server creates a record; the save reply stores the
     * returned id here so the print step can reference the saved order.
     */
    private String saleId = "";
    private AutoCompleteTextView clientInput = null;
    private boolean isBaseInfoHidden = false;
    /**
     * When true, onRestart redraws the product list. onActivityResult sets it false so the return
     * from a picker does not trigger that redraw, and onRestart re-arms it after skipping once.
     */
    private boolean reloadOnRestart = true;
    /**
     * MD5 of user id plus account-set id, computed only in the new-order branch of initNewOrder;
     * in edit and copy mode it stays empty, so the preference keys are then used without a suffix.
     */
    private String userKeyHash = "";
    private boolean isSendInfoOn = false;
    /**
     * Scan dialog, created lazily in showContinueScanDialog with the default warehouse and set
     * back to null after each scan round or before a new scan starts.
     */
    private BusiContinueScanProductDialog scanDialog = null;
    /**
     * Whether the chosen sale user is an employee rather than a shopping guide; it sets the name
     * suffix and, on return from the product editor, decides whether a warehouse permission check
     * runs.
     */
    private boolean isEmployeeSaleUser = true;
    /**
     * Blocks a second submitSale while one is in flight; cleared by both the success and the
     * failure reply of the save action.
     */
    private boolean isSubmitting = false;
    private boolean hasDisabledProduct = false;
    private boolean hasDeletedProduct = false;
    private List<String> moreMenuTitles = new LinkedList<String>();
    private List<View.OnClickListener> moreMenuListeners = new LinkedList<View.OnClickListener>();
    /**
     * Sent with the save; only the save-and-audit menu entry sets it to "1", every other save path
     * sets "0".
     */
    private String auditFlag = "0";
    /**
     * Chooses what happens after a save in handlePrintSetting (open a fresh form or just finish)
     * and makes backReload set editMode to 3; cleared when the print step ends or the save fails.
     */
    private boolean isSaveAndNew = false;
    /**
     * Once the save reply succeeds this stays true, so any later submitSale on this instance only
     * shows the duplicate-submit toast.
     */
    private boolean isOrderSaved = false;
    /**
     * 0 new, 1 edit, 2 copy, 3 after save-and-new; it selects the title, which help module the
     * shake gesture opens, how the sale type is shown and whether switching sale type reprices
     * rows.
     */
    private int editMode = 0;
    /**
     * Receives messages from the shake sensor listener built in onCreate; message 10 opens the
     * help page unless a help page is already open.
     */
    Handler shakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private DropDownView branchView = null;
    private String printIp = "";
    private String accountId = "";
    private String originalClientName = "";
    /**
     * Marks the next single-warehouse stock reply as a display refresh for the scan dialog, after
     * its warehouse was changed, instead of a sufficiency check before adding the product.
     */
    private boolean isStockCheckPending = false;
    /**
     * Set only by save-and-audit; it only swaps the insufficient-stock message in
     * checkStockAfterQuery and is cleared once that message has been shown.
     */
    private boolean isReserveMode = false;
    private String saleTypeLabel = "销售";
    private int saleType = 1;
    /**
     * Chooses how the warehouse-permission reply is read: true checks the sale user and clears
     * them if any warehouse is denied; false strips denied warehouses from the rows. Callers must
     * set it before calling checkWarehousePermissions.
     */
    private boolean checkWarehousePerm = false;
    private boolean hasDisabledPackage = false;
    private String clientRank = "";
    /**
     * 1 when the batch stock query follows a bulk warehouse change (warn only), 2 when it runs
     * before saving (submit when every pair has enough stock).
     */
    private int stockCheckMode = 1;
    /**
     * Records which scan dialog button started the pending stock check, so the stock reply knows
     * whether to reopen the scanner or just add the product.
     */
    private boolean isContinueScan = false;
    /**
     * Count of rows whose warehouse was cleared for lack of permission; nothing in this class
     * resets it, so once it is above zero every later filter reply repeats the toast and redraw.
     */
    private int filteredWarehouseCount = 0;
    /**
     * Default warehouse for scanned products and scanner intents; both the warehouse drop-down
     * reply and fillDefaultData write it, so whichever reply is handled last wins.
     */
    private String defaultWarehouseId = "";
    private String defaultWarehouseName = "";
    /**
     * Large-font print flag, taken from the launching intent or from the print settings reply and
     * forwarded to every print intent.
     */
    private String fontSizeEnlarge = "0";
    /**
     * Read once when the activity is constructed; controls whether rows carry a DiscountRate and
     * whether saved prices are converted back by applyDiscountToPrices.
     */
    private boolean isDetailDiscountOn = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();

    /**
     * Static entry used by other screens to add a ready row map. The map must hold SalePrice,
     * SaleCount, ProductId, ProductUnit and WarehouseId; a null SalePrice throws on toString. On a
     * match the count is added and the amounts rebuilt, e.g. an existing row of 2 at 10.00 plus 3
     * gives 5, SaleAmt 50.00 and, with a default rate of 13, TaxAmt 6.50 and AfterTaxAmt 56.50.
     */
    public static void addProductInforToListData(Map<String, Object> map) {
        if (listData == null) {
            listData = new ArrayList<Map<String, Object>>();
        }
        String salePrice = map.get("SalePrice").toString();
        double saleCount = StringUtil.strToDouble((String) map.get("SaleCount"));
        // An empty price is normalised to 0.00 before matching, so a blank-price row can merge
        // with a row stored at zero.
        if (StringUtil.isStringEmpty(salePrice)) {
            salePrice = "0.00";
        }
        // The match key includes warehouse, so the same product at the same price from two
        // warehouses stays as two rows.
        int index = findProductIndex((String) map.get("ProductId"), (String) map.get("ProductUnit"), salePrice,
                (String) map.get("WarehouseId"));
        if (index != -1) {
            Map<String, Object> m = listData.get(index);
            double n = StringUtil.add(StringUtil.strToDouble(m.get("SaleCount").toString()), saleCount);
            m.put("SaleCount", StringUtil.doubleToStringForCount(n, UserLoginInfo.getInstances().getCountDecimalDigits()));
            double subAmt = StringUtil.mul(n, StringUtil.strToDouble(salePrice));
            // The default rate is reloaded before the tax is recomputed, so the merged row's
            // TaxAmt uses the default rate, not the TaxRate stored on that row.
            taxRateStr = defaultSaleTaxRate;
            double taxAmt = StringUtil.mul(subAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
            m.put("TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
            m.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + subAmt), BaseActivity.MoneyDecimalDigits));
            m.put("SaleAmt", StringUtil.parseMoneyEdit("" + subAmt, BaseActivity.MoneyDecimalDigits));
            // 序列号商品，合并序列号
            if ("1".equals(String.valueOf(m.get("SNManage"))) && m.containsKey("SNList") && map.containsKey("SNList")) {
                JSONArray snArr = (JSONArray) map.get("SNList");
                JSONArray oldSnArr = (JSONArray) m.get("SNList");
                for (int i = 0; i < snArr.length(); i++) {
                    try {
                        oldSnArr.put(snArr.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The caller's own map object is stored, so later changes the caller makes to it
            // appear in the list.
            listData.add(map);
        }
    }

    /**
     * 查找商品、单位、单价、税率、仓库都相同的商品，未找到返回-1
     */
    private static int findProductIndex(String productId, String unitId, String salePrice, String warehouseId) {
        // Linear scan that returns the first matching index. Package rows, those holding PTId,
        // compare PTId with productId and take the requested unit as their own, so any unit
        // matches. Prices and tax rates are compared after money formatting, so values that format
        // alike match; the tax side is the static taxRateStr.
        int i;
        for (i = 0; i < listData.size(); i++) {
            Map<String, Object> productObj = listData.get(i);
            String productIdTemp = productObj.get("ProductId").toString();
            String unitIdTemp = BusiUtil.getValueFromMap(productObj, "ProductUnit");
            if (productObj.containsKey("PTId")) {
                // 套餐判断
                productIdTemp = productObj.get("PTId").toString();
                unitIdTemp = unitId;
            }
            if (productId.equals(productIdTemp) && unitId.equals(unitIdTemp)
                    && StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits)
                    .equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(productObj, "SalePrice"), BaseActivity.MoneyDecimalDigits))
                    && StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits)
                    .equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(productObj, "TaxRate"), BaseActivity.MoneyDecimalDigits))
                    && warehouseId.equals(BusiUtil.getValueFromMap(productObj, "WarehouseId"))) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * Order matters: the listener must exist before onResume registers it, views must exist before
     * initService, and saleStorageBusiness is created inside initService before the print and
     * warehouse queries use it. The form itself is filled later, when the tax config reply starts
     * the account-set state query whose reply calls initNewOrder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
        setContentView(R.layout.sale_order_save_for_multi_warehouse);
        initViews();
        initService();
        queryDefaultPrintDevice();
        try {
            // Warehouse drop-down for the login branch and user; its reply, handled in handle,
            // sets the default warehouse used by the scanner and the scan dialog.
            saleStorageBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE,
                    UserLoginInfo.getInstances().getUserId(), "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        // SaleType defaults to 1; the value 2 relabels the screen for online orders and later
        // changes account defaults and turns off odd-amount rounding.
        if (getIntent().hasExtra("SaleType")) {
            saleType = getIntent().getIntExtra("SaleType", 1);
        }
        if (saleType == 2) {
            TextView txtTitle = (TextView) findViewById(R.id.sale_product);
            txtTitle.setText("线上订单商品");
            saleTypeLabel = "线上";
        }

        // The screen label depends on the product type; 51 uses its own label, and the label feeds
        // the title set in initNewOrder.
        if (BusiUtil.getProductType() == 51)
            saleTypeLabel = "门店";
        if (getIntent().hasExtra("ClientRank")) {
            clientRank = getIntent().getStringExtra("ClientRank");
        }
        if (getIntent().hasExtra("fontSizeEnlarge"))
            fontSizeEnlarge = getIntent().getStringExtra("fontSizeEnlarge");
        // The original client name is kept so recalcProductPrices only reuses NearPrice while the
        // same client is still selected; the online temporary client hides the sync-to-client row.
        if (getIntent().hasExtra("SaleDetail")) {
            try {
                JSONObject saleDetail = new JSONObject(getIntent().getStringExtra("SaleDetail"));
                originalClientName = saleDetail.getString("ClientName");
                if (saleDetail.getString("ClientName").contains("线上临时客户"))
                    findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Without add permission the screen toasts and calls finish, but finish only schedules
        // closing, so the rest of this setup still runs.
        if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        }
        clientSpinner = (FormCanEditSaleSpinner) findViewById(R.id.clientId);
        // Product type 2 hides the product-model button and the send-info sections; other types
        // may show the expiry dialog instead.
        if (2 == BusiUtil.getProductType()) {
            findViewById(R.id.product_model_btn).setVisibility(View.GONE);
            clientSpinner.showLine(false);
            findViewById(R.id.main_send_ll).setVisibility(View.GONE);
            findViewById(R.id.send_address_ll).setVisibility(View.GONE);
        } else {
            if (UserLoginInfo.getInstances().getIsDeadLine())
                showTimeoutDialog();
        }
        clientSpinner.setSaleContactSearch();
        accountView = (DropDownView) findViewById(R.id.account);
        accountView.setOnClickListener(this);

        clientInput = clientSpinner.getValueView();
        saleUserView = (DropDownView) findViewById(R.id.saleUser);
        otherAmtEdit = (FormEditText) findViewById(R.id.otherAmt);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        LinearLayout codeBtn = (LinearLayout) findViewById(R.id.code_btn);
        LinearLayout productModelBtn = (LinearLayout) findViewById(R.id.product_model_btn);
        LinearLayout addProduct = (LinearLayout) findViewById(R.id.add_product);
        FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
        FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
        warehouseView = (DropDownView) findViewById(R.id.ddv_warehouse);
        warehouseView.setText("批量修改仓库");
        // Bulk warehouse picker; its result comes back under request code 81 and goes to
        // changeWarehouseAndCheck, which rewrites every row.
        warehouseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WiseActions.CommonHasHeadSelect_Action);
                intent.putExtra("ActionType", "1");
                intent.putExtra("SelectedId", "");
                intent.putExtra("IsBat", true);
                intent.putExtra("IsMultiWarehouse", true);
                intent.putExtra("ShowSelect", "0");
                startActivityForResult(intent, 81);
            }
        });
        branchView = (DropDownView) findViewById(R.id.branch);
        // For product type 1 only head-office users see and can change the branch; everyone starts
        // on the login branch, and the client picker is scoped to it.
        if (1 == BusiUtil.getProductType()) {
            String branchId = UserLoginInfo.getInstances().getBranchId();
            String branchName = UserLoginInfo.getInstances().getBranchName();
            if (!UserLoginInfo.getInstances().getIsSysBranch()) {
                // 非总部不能更改分店
                branchView.setVisibility(View.GONE);
                clientSpinner.showLine(false);
            } else {
                // 总部可更改
                branchView.setVisibility(View.VISIBLE);
                clientSpinner.showLine(true);
            }

            branchView.setText(branchId, branchName);
            clientSpinner.setIsSelectContact(true);

            clientSpinner.setBranchId(branchId);

        } else {
            branchView.setText(UserLoginInfo.getInstances().getBranchId(), UserLoginInfo.getInstances().getBranchName());
            branchView.setVisibility(View.GONE);
            clientSpinner.showLine(false);
        }
        sendAddress.setMaxLength(100);
        branchView.setOnClickListener(this);
        saleUserView.setOnClickListener(this);
        clientSpinner.setOnClickListener(this);
        // Save button: a plain save with no audit and no follow-on form. It starts hidden and
        // refreshProductList shows it only while the list holds rows.
        titleBarView.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isSaveRequested = true;
                isSaveAndNew = false;
                auditFlag = "0";
                saveService();
            }
        }, "保存");
        titleBarView.setBtnRightFirst(false);
        // The title bar back arrow goes through the same unsaved-data confirmation as the hardware
        // back key.
        titleBarView.setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit(false);
            }
        });
        codeBtn.setOnClickListener(this);
        productModelBtn.setOnClickListener(this);
        addProduct.setOnClickListener(this);
        findViewById(R.id.show_base_data).setOnClickListener(this);
        findViewById(R.id.discount_type_img).setOnClickListener(this);
        findViewById(R.id.sale_type_img).setOnClickListener(this);
        findViewById(R.id.send_image).setOnClickListener(this);
        // Kind 1 (other charges) only recalculates the receivable; kind 2 (discount) also
        // range-checks and updates the tax; see createNumberWatcher.
        otherAmtEdit.addTextChangedListener(createNumberWatcher(1, otherAmtEdit));
        discountRate.addTextChangedListener(createNumberWatcher(2, discountRate));

        // The client field stays unfocusable until defaults, saved form data or a picked client
        // arrive; fillDefaultData, setFormData and fillClientFromIntent turn focus back on.
        clientInput.setFocusable(false);
        clientInput.setFocusableInTouchMode(false);
        // Picking a suggestion marked IsNew only sets the typed name; picking an existing client
        // also fills contact, phone and address through fillClientInfo.
        clientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                JSONObject saleObj = (JSONObject) parent.getItemAtPosition(position);
                try {
                    if (saleObj.has("IsNew") && saleObj.getBoolean("IsNew")) {
                        clientSpinner.setText(saleObj.getString("ClientName"));
                    } else {
                        String clientName = saleObj.getString("ClientName");
                        String clientId = saleObj.getString("ClientId");
                        String clientLink = BusiUtil.getValue(saleObj, "ClientLink");
                        String clientTel = BusiUtil.getValue(saleObj, "ClientTel");
                        String clientAddress = BusiUtil.getValue(saleObj, "ReceAddress");
                        fillClientInfo(clientName, clientId, clientLink, clientTel, clientAddress);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AndroidUtil.hideSoftInput(SaleOrderAddForMultiWarehouseActivity.this, clientInput);
            }
        });
        // Without client add/edit permission the client field is locked; otherwise every edit
        // looks the typed name up in the loaded client list to keep the related id in step.
        if (!BusiUtil.getPermByMenuId(clientMenuId, BusiUtil.PERM_ADD_EDIT)) {
            clientSpinner.setCanEdit(false);
        } else {
            clientSpinner.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // The name-to-id lookup only runs once the client list has been loaded by
                    // setClientList.
                    if (clientSpinner.getDataArray() != null && clientSpinner.getDataArray().length() > 0) {
                        String newClientName = text.toString();
                        clientSpinner.setRelateId(clientSpinner.getClientIdByClientName(newClientName));
                        clientSpinner.setRelateName(newClientName);
                    }

                    // The sync-to-client row is hidden exactly while the text equals the online
                    // temporary client name, so contact data is not copied for that client.
                    if (text.toString().equals("线上临时客户"))
                        findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
                    else
                        findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable arg0) {}
            });
        }
        sendAddress.setTextHint("填写送货地址");
        sendAddress.setMinLines(3);
        // Deposit field: the watcher keeps the deposit between zero and the final total shown in
        // txt_shouldPayAmt.
        final FormEditText fetOrderAmt = (FormEditText) findViewById(R.id.fet_order_amt);
        // 定金输入框只能输入小于或等于总计金额
        fetOrderAmt.addOnTextChangeListener(new TextWatcher() {
            // Text before the current edit, captured in beforeTextChanged so an over-limit edit
            // can be rolled back.
            String lastText = "";

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
                lastText = cs.toString();
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // An empty deposit is accepted without checks; saveService treats it as zero.
                if (StringUtil.isStringNotEmpty(cs.toString())) {
                    double orderAmt = StringUtil.strToDouble(cs.toString());
                    String shouldPayAmt = ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText();
                    double shouldPayAmtDouble = StringUtil.strToDouble(shouldPayAmt);

                    // A negative total allows no deposit at all, so any input is cleared.
                    if (shouldPayAmtDouble < 0.0) { // 总计金额为负数，不能维护定金
                        AndroidUtil.showToastMessage(SaleOrderAddForMultiWarehouseActivity.this, "总计金额为负值，不能维护订金金额", Toast.LENGTH_LONG);
                        fetOrderAmt.setText("");
                    } else if (shouldPayAmtDouble < orderAmt) {
                        // Roll-back example: with a total of 100, typing 500 after 50 restores 50;
                        // if the previous text 150 already exceeds the total, the field is set to
                        // the total 100 instead.
                        AndroidUtil.showToastMessage(SaleOrderAddForMultiWarehouseActivity.this, "订金金额不允许超过总计金额", Toast.LENGTH_LONG);
                        if (StringUtil.strToDouble(lastText) > shouldPayAmtDouble)
                            fetOrderAmt.setText(shouldPayAmt);
                        else
                            fetOrderAmt.setText(lastText);
                        // The cursor goes back to where the rejected edit started so further
                        // typing continues in place.
                        fetOrderAmt.setInputSelection(start);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Keyboard resize handling is set up last, once the total and deposit views it keeps
        // visible exist.
        initResizeLayout();
    }

    /**
     * While the keyboard is open the bottom button bar is hidden but the total and deposit fields
     * stay visible; the layout also gets the shared product list.
     */
    private void initResizeLayout() {
        ResizeRelativeLayout rl = (ResizeRelativeLayout) findViewById(R.id.rl_main);
        rl.setListData(listData);
        List<View> doNotHideViewList = new ArrayList<View>();
        doNotHideViewList.add(findViewById(R.id.txt_shouldPayAmt));
        doNotHideViewList.add(findViewById(R.id.fet_order_amt));
        // 输入键盘出来的时候，定金和总计不隐藏
        rl.setDoNotHideViewList(doNotHideViewList);
        // 输入键盘出来的时候，默认隐藏底部按钮
        rl.setViewNeedToHide(findViewById(R.id.llBtn));
    }

    /**
     * Asks for the user's default print device; the reply sets printIp and, when the intent asks
     * for it, prints the last saved order. Exceptions are ignored here.
     */
    private void queryDefaultPrintDevice() {
        try {
            saleStorageBusiness.getDefaultPrintDeviceByUserId();
        } catch (JSONException e) {
        }
    }

    /**
     * 初始化新增/编辑/复制页面数据
     */
    private void initNewOrder() {
        // Called from getSOBState when no save is pending, so it runs only after the tax config
        // reply. The shared list is cleared first so rows left by another instance do not carry
        // over. It builds the overflow menu, then branches into edit, copy or new mode.
        listData.clear();
        String userName = UserLoginInfo.getInstances().getUserName();
        if (2 != BusiUtil.getProductType()) {
            // The default sale user is the logged-in user, with the employee suffix except for
            // product type 2.
            saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName + "（员工）");  // 默认经手人
        } else {
            saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName);
        }
        if (getIntent().hasExtra("SaleId")) {
            saleId = getIntent().getStringExtra("SaleId");
        }
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        moreMenuTitles.add("保存并审核");
        // Save-and-audit needs audit permission and a server connection; offline it only alerts,
        // wording chosen by product type. It also sets isReserveMode so a stock shortage gets the
        // reserve-or-change message.
        moreMenuListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BusiUtil.getPermByMenuId(BaseActivity.saleOrderMenuId, BusiUtil.PERM_AUDIT)) {
                    AndroidUtil.showToastMessage(SaleOrderAddForMultiWarehouseActivity.this,
                            getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                } else if (JoyinWiseApplication.isServer_can_connection()) {
                    isReserveMode = true;
                    isSaveRequested = true;
                    auditFlag = "1";
                    isSaveAndNew = false;
                    saveService();
                } else if (BusiUtil.getProductType() == 51) {
                    alert("开启多仓功能后，离线状态下不能审核门店订单");
                } else {
                    alert("开启多仓功能后，离线状态下不能审核销售订单");
                }
            }
        });
        // A SaleId extra means edit or copy; the Type extra picks which, defaulting to edit.
        if (StringUtil.isStringNotEmpty(saleId)) {
            int type = getIntent().getIntExtra("Type", 1);
            if (type == 1) {  // 编辑
                // Edit keeps the original bill number, so only the client list is reloaded.
                editMode = 1;
                titleBarView.setTitle("编辑" + saleTypeLabel + "订单");
                try {
                    saleStorageBusiness.queryCustomerList(UserLoginInfo.getInstances().getBranchId(), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type == 2) {  // 复制新增
                // Copy clears saleId so the save creates a new order, adds save-and-new to the
                // menu and fetches a fresh bill number.
                editMode = 2;
                saleId = "";
                titleBarView.setTitle("复制新增" + saleTypeLabel + "订单");
                moreMenuTitles.add("保存并新增");
                moreMenuListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isSaveAndNew = true;
                        isSaveRequested = true;
                        auditFlag = "0";
                        saveService();
                    }
                });
                queryBillNoAndCustomerList();
            }
            // The overflow menu is attached only when SaleDetail is present, after its entries
            // were added above.
            if (getIntent().hasExtra("SaleDetail")) {
                String saleDetail = getIntent().getStringExtra("SaleDetail");
                titleBarView.setBtnRightThird(R.drawable.title_more_btn, moreMenuListeners, moreMenuTitles, "更多");
                titleBarView.setBtnRightThird(false);
                if (StringUtil.isStringNotEmpty(saleDetail)) {
                    try {
                        setFormData(new JSONObject(saleDetail));
                        // setFormData has already filled saleUserId. Non-admins first check their
                        // own warehouses with the flag false, which strips denied warehouses and
                        // then checks the sale user if different; admins check the sale user
                        // straight away with the flag true.
                        if (!UserLoginInfo.getInstances().getIsAdmin()) {
                            checkWarehousePermissions(UserLoginInfo.getInstances().getUserId());
                        } else {
                            checkWarehousePerm = true;
                            checkWarehousePermissions(saleUserId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // New order: save-and-new menu entry, system defaults for the branch, remembered
            // choices and today's dates.
            titleBarView.setTitle("新增" + saleTypeLabel + "订单");
            moreMenuTitles.add("保存并新增");
            moreMenuListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSaveAndNew = true;
                    isSaveRequested = true;
                    auditFlag = "0";
                    saveService();
                }
            });
            titleBarView.setBtnRightThird(R.drawable.title_more_btn, moreMenuListeners, moreMenuTitles, "更多");
            titleBarView.setBtnRightThird(false);
            try {
                saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Preference suffix from user and account set; if MD5 throws, the plain concatenation
            // is kept as the suffix.
            userKeyHash = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
            try {
                userKeyHash = MD5.md5(userKeyHash);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 上次选择的销售类型
            SharedPreferences saleTypePrefs = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
            // Restores the last sale type only when one was stored; otherwise the retail default
            // stays.
            if (saleTypePrefs.contains(saleTypeSaveKey + userKeyHash)) {
                isRetailSale = saleTypePrefs.getBoolean(saleTypeSaveKey + userKeyHash, true);
                ImageView saleTypeImg = (ImageView) findViewById(R.id.sale_type_img);
                if (isRetailSale) {
                    saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
                } else {
                    saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
                }
            }
            ((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);
            ((DropDownView) findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
            queryBillNoAndCustomerList();
            // 上次选择的折扣类型
            SharedPreferences discountTypePrefs = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
            // Restores the last discount type with its neutral starting value, 100 percent or 0.00
            // amount, so the first calculation applies no discount.
            if (discountTypePrefs.contains(discountTypeSaveKey + userKeyHash)) {
                isDiscountRate = discountTypePrefs.getBoolean(discountTypeSaveKey + userKeyHash, true);
                ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
                FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
                if (isDiscountRate) {
                    discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
                    discountRate.setLabel("折扣率（%）");
                    discountRate.setText("100");
                } else {
                    discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
                    discountRate.setLabel("折扣额（元）");
                    discountRate.setText("0.00");
                }
            }
            // 上次是否开启发货信息
            SharedPreferences sendPrefs = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
            // Send info defaults to off unless a previous choice was stored; the visibility below
            // follows the flag either way.
            if (sendPrefs.contains(sendKey + userKeyHash)) {
                isSendInfoOn = sendPrefs.getBoolean(sendKey + userKeyHash, false);
            }
            ImageView sendInfoImg = (ImageView) findViewById(R.id.send_image);
            if (isSendInfoOn) {
                sendInfoImg.setImageResource(R.drawable.able);
                findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
                ((DropDownView) findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
            } else {
                sendInfoImg.setImageResource(R.drawable.unable);
                findViewById(R.id.send_info_ll).setVisibility(View.GONE);
                findViewById(R.id.send_address_ll).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 校验经手人是否有商品所选仓库的权限
     */
    private void checkWarehousePermissions(String userId) throws JSONException {
        // Collects the distinct non-empty warehouse ids of all rows; reserve rows with an empty id
        // are skipped, and every row must hold a WarehouseId key. The reply is read in handle
        // according to checkWarehousePerm, which the caller sets beforehand.
        Set<String> warehouseIds = new HashSet<String>();
        for (Map<String, Object> item : listData) {
            String warehouseId = item.get("WarehouseId").toString();
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                warehouseIds.add(warehouseId);
            }
        }
        Iterator<String> it = warehouseIds.iterator();
        JSONArray warehouseArray = new JSONArray();
        while (it.hasNext()) {
            warehouseArray.put(new JSONObject().put("WarehouseId", it.next()));
        }
        new SaleOrderBusiness(this).isUserHasWarehousePerm(userId, warehouseArray);
    }

    // 监听输入框输入的内容
    private TextWatcher createNumberWatcher(final int fieldType, final FormEditText edit) {
        // Builds the watcher for one field. Kind 1 only recalculates the receivable. Kind 2 checks
        // the discount: a rate outside 0 to 100 is reset to 100, an amount outside 0 to the goods
        // total is reset to 0.00, and that pass skips the recalculation; e.g. with totalAmt 150,
        // entering 200 resets the amount to 0.00.
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                switch (fieldType) {
                    case 1:
                        calculate();
                        break;
                    case 2: {
                        // 控制折扣率或折扣额的范围
                        double discountRate = StringUtil.strToDouble(edit.getText());
                        if (isDiscountRate) {
                            if (discountRate > 100.0 || discountRate < 0.0) {
                                edit.setText("100");
                                break;
                            }
                        } else if (discountRate > StringUtil.strToDouble(totalAmt) || discountRate < 0.0) {
                            edit.setText("0.00");
                            break;
                        }
                        // Tax is recomputed after the receivable because updateTaxAmount reads the
                        // same discount field and shows the tax separately.
                        calculate();
                        updateTaxAmount();
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Sets the client; contact, phone and address are copied only while the sync-to-client row is
     * visible and the client is not temporary, so typed delivery details are otherwise kept.
     */
    private void fillClientInfo(String clientName, String clientId,
                                String clientLink,
                                String clientTel,
                                String clientAddress) {
        clientSpinner.setText(clientId, clientName);
        FormEditText linkMan = (FormEditText) findViewById(R.id.link_man);
        FormEditText linkTel = (FormEditText) findViewById(R.id.link_tel);
        FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
        sendAddress.setMaxLength(100);
        if (findViewById(R.id.sync_to_client_info).getVisibility() == View.VISIBLE && !isTemporaryClient) {
            linkMan.setText(clientLink);
            linkTel.setText(clientTel);
            sendAddress.setText(clientAddress);
        }
    }

    /**
     * 初始化service
     */
    private void initService() {
        // The business object must exist before anything else sends a request. The replies set the
        // negative-inventory flag and checkSalePriceMode, and the tax-rate reply starts the state
        // query that initialises the form.
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        SettingBusiness business = new SettingBusiness(this);
        try {
            business.querySysConfig(UserLoginInfo.getInstances().getContactId());
            business.querySysConfigValue("IsCheckSalePrice");
            querySaleTaxRateIsOpenAndValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared list and opens the sale list; this screen is not finished here.
     */
    private void goToSaleList() {
        listData.clear();
        Intent intent = new Intent();
        intent.setAction(WiseActions.SaleList_Action);
        startActivity(intent);
    }

    /**
     * Dispatches on request and result codes of the pickers this screen starts. Several checks are
     * separate if statements, so read the branches in order; result 1002 redraws the list and
     * skips the remaining branches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning with a result should not also trigger the onRestart redraw; each branch below
        // redraws itself when needed.
        reloadOnRestart = false;
        if (requestCode == 111) {  // 处理修改某一个商品返回时
            // Product editor (111) result 1 with an employee sale user checks that user's
            // warehouse permissions and returns early, because the permission reply redraws the
            // list.
            if (resultCode == 1) {
                if (isEmployeeSaleUser) {
                    try {
                        checkWarehousePerm = true;
                        checkWarehousePermissions(saleUserView.getSelectValue());
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == 2) {
                // Result 2 from the product editor only needs a redraw.
                refreshProductList();
            }
        }

        if (resultCode == 1002) {
            refreshProductList();
        } else {
            // 112 is the package editor; 90 is the print screen started after a save, whose return
            // closes this screen.
            if (requestCode == 112) {  // 处理修改套餐返回时
                handleRefreshResult(resultCode, data);
            }
            if (requestCode == 90) {
                finish();
            }
            if (resultCode == 221) {
                refreshProductList();
            } else if (4 == requestCode && resultCode == 1) {
                // Product picker (4): redraw, then check the sale user's permission for any newly
                // used warehouses.
                refreshProductList();  // 刷新商品列表
                checkWarehousePerm = true;
                try {
                    checkWarehousePermissions(saleUserView.getSelectValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1000 && resultCode == 1) {
                refreshProductList();  // 刷新商品列表
            } else {
                // Warehouse changed inside the scan dialog (80): the stock row shows only for a
                // real warehouse, and the query is marked pending so its reply only updates the
                // dialog's stock label.
                if (requestCode == 80 && resultCode == 1) {  // 处理选择仓库
                    if (StringUtil.isStringNotEmpty(data.getStringExtra("Id"))) {
                        scanDialog.findViewById(R.id.ll_stock_count).setVisibility(View.VISIBLE);
                    } else {
                        scanDialog.findViewById(R.id.ll_stock_count).setVisibility(View.GONE);
                    }
                    scanDialog.setWarehouseName(data.getStringExtra("Name"), data.getStringExtra("Id"), true);  // 设置当前仓库名称
                    try {
                        isStockCheckPending = true;
                        queryWarehouseStock(currentProduct.getString("ProductId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == 81 && resultCode == 1) {  // 批量修改仓库
                    // Bulk warehouse change started by the warehouse drop-down (81).
                    changeWarehouseAndCheck(data.getStringExtra("Id"), data.getStringExtra("Name"));
                } else if (requestCode == 2 && data != null) {  // 选择结算账户
                    // Account picker (2): only the presence of data is checked, not the result
                    // code.
                    accountId = data.getStringExtra("Id");
                    accountView.setText(accountId, data.getStringExtra("Name"));
                }
                if (data != null) {
                    // Scanner (12) result 20 opens the scan dialog for the scanned product; result
                    // 21 carries products picked by serial number as a JSON string.
                    if (requestCode == 12 && resultCode == 20) {  // 处理选择扫描结果
                        showContinueScanDialog(data);
                    } else if (requestCode == 12 && resultCode == 21) {  // 处理单个商品选择序列号返回时
                        try {
                            String selectProductArrays = data.getStringExtra("HasSelectedProductBySerialList");
                            if (StringUtil.isStringNotEmpty(selectProductArrays)) {
                                addSelectedProductsFromJson(new JSONArray(selectProductArrays));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (10 == requestCode) { // 处理选择客户返回时
                        // Client picker (10): temporary clients hide the sync row so their contact
                        // data is not copied.
                        if (data.getBooleanExtra("TemporaryClient", false))
                            findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
                        else
                            findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE);
                        isTemporaryClient = data.getBooleanExtra("IsTemporaryClient", false);

                        // Result 2 is a newly typed client; when it came from the search button,
                        // focus, cursor and keyboard are set after 100 ms so the view is ready.
                        if (resultCode == 2) { // 新增
                            if (data.getBooleanExtra("IsFromSearchButton", false)) {
                                clientSpinner.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        clientSpinner.getValueView().requestFocus();
                                        Selection.setSelection(clientSpinner.getValueView().getText(),
                                                clientSpinner.getValueView().getText().toString().length());
                                        InputMethodManager inputMethodManager =
                                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.showSoftInput(clientSpinner.getValueView(), 2);
                                        clientSpinner.setText(clientSpinner.getText());
                                        Selection.setSelection(clientSpinner.getValueView().getText(),
                                                clientSpinner.getText().length());
                                    }
                                }, 100L);
                            }
                        } else if (data.hasExtra("RelateId")) {
                            // An existing client comes back with RelateId and is applied by
                            // fillClientFromIntent.
                            fillClientFromIntent(data);
                        }
                    } else if (3 == requestCode) {  // 处理选择经手人时
                        // Sale-user picker (3).
                        handleEmployeeResult(data);
                    } else if (requestCode == 140 && resultCode == 1) {
                        // 选择了分店以后
                        String curBranchId = branchView.getSelectValue();
                        // Branch picker (140): nothing changes unless a different branch was
                        // chosen.
                        String branchId = data.getStringExtra("SelectedId");
                        String branchName = data.getStringExtra("Name");
                        branchView.setText(branchId, branchName);
                        // Another branch clears the sale user, the own branch restores the login
                        // user; head-office users with product type 1 reload clients, and branch
                        // defaults are queried again.
                        if (!curBranchId.equals(branchId)) {
                            // 如果选择了非默认的分店，默认经手人为空
                            if (!branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
                                saleUserView.setText("", "");
                            } else {
                                String myUserName = UserLoginInfo.getInstances().getUserName();
                                if (2 != BusiUtil.getProductType()) {
                                    saleUserView.setText(UserLoginInfo.getInstances().getUserId(), myUserName + "（员工）");
                                } else {
                                    saleUserView.setText(UserLoginInfo.getInstances().getUserId(), myUserName);
                                }
                            }

                            if (UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()) {
                                try {
                                    saleStorageBusiness.queryCustomerList(branchId, "");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            clientSpinner.setBranchId(branchId);
                            clientSpinner.setIsSelectContact(true);
                            try {
                                saleStorageBusiness.querySystemAllDefault(branchId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the picked warehouse into every row, then, when negative stock is not allowed, runs
     * the batch stock check in warn-only mode 1, and always rechecks the sale user's permission
     * for it.
     */
    private void changeWarehouseAndCheck(String warehouseId, String warehouseName) {
        setWarehouseForAll(warehouseName, warehouseId);
        // 选择完成以后，校验库存和仓库权限
        try {
            if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                stockCheckMode = 1;
                buildStockCheckList();
                saleStorageBusiness.queryProductListStock(stockCheckArray);
            }
            checkWarehousePerm = true;
            checkWarehousePermissions(saleUserView.getSelectValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package editor result 1 means the package row changed, so the list is redrawn.
     */
    private void handleRefreshResult(int resultCode, Intent data) {
        if (resultCode == 1) {
            refreshProductList();
        }
    }

    /**
     * Package rows also get the warehouse on each component in PackageDetail, which
     * buildStockCheckList reads. IsBlank is removed so the row shows the new name instead of blank
     * text.
     */
    private void setWarehouseForAll(String warehouseName, String warehouseId) {
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> item = listData.get(i);
            if (item.containsKey("PTId") && item.containsKey("PackageDetail")) {
                try {
                    JSONArray pds = (JSONArray) item.get("PackageDetail");
                    if (pds != null) {
                        for (int j = 0; j < pds.length(); j++) {
                            JSONObject jo = pds.getJSONObject(j);
                            jo.put("WarehouseName", warehouseName);
                            jo.put("WarehouseId", warehouseId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            item.put("WarehouseName", warehouseName);
            item.put("WarehouseId", warehouseId);
            item.remove("IsBlank");
        }
    }

    /**
     * 显示连续扫描商品弹框
     */
    private void showContinueScanDialog(Intent data) {
        // Re-armed because the dialog flow can leave the screen and come back.
        reloadOnRestart = true;
        String proInfo = data.getStringExtra("ProInfo");
        String barCode = data.getStringExtra("BarCode");
        // The dialog is created once per scan round with the default warehouse; later scans reuse
        // it until startScanAgain or openBarcodeScan drops it.
        if (scanDialog == null) {
            scanDialog = BusiContinueScanProductDialog.createDialog(this);
            scanDialog.initAllViews(checkSalePriceMode, false, false);
            scanDialog.setOrder(true);
            scanDialog.setWarehouseName(defaultWarehouseName, defaultWarehouseId, true);
        }
        // Prices in the dialog depend on sale type and client rank; serial-managed products show
        // the serial-number image.
        if (StringUtil.isStringNotEmpty(proInfo)) {
            try {
                currentProduct = new JSONObject(proInfo);
                scanDialog.setAllText(currentProduct, isRetailSale, barCode, "", "", clientRank);
                if (currentProduct.getInt("SNManage") == 1) {
                    scanDialog.showProductSNImage();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((Button) scanDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue button: needs a client, then validates. With negative stock disallowed
                // and a warehouse chosen, a stock query goes out and its reply decides, with
                // isContinueScan true, whether to add and rescan; otherwise it adds and rescans at
                // once.
                if (checkCustomerSelected()) {
                    isContinueScan = true;
                    if (validateScanProduct(true)) {
                        if (!BaseActivity.isAllowNegativeInventory
                                && StringUtil.isStringNotEmpty(scanDialog.getSelectedWarehouseId())) {
                            try {
                                queryWarehouseStock(currentProduct.getString("ProductId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            startScanAgain();
                        }
                    }
                }
            }
        });
        ((Button) scanDialog.findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done button: same path without the client check; the stock reply then calls
                // addCurrentProduct instead of reopening the scanner.
                isContinueScan = false;
                if (validateScanProduct(false)) {
                    if (!BaseActivity.isAllowNegativeInventory
                            && StringUtil.isStringNotEmpty(scanDialog.getSelectedWarehouseId())) {
                        try {
                            queryWarehouseStock(currentProduct.getString("ProductId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        addCurrentProduct();
                    }
                }
            }
        });
        scanDialog.show();
    }

    /**
     * 添加当前商品后继续扫描
     */
    private void startScanAgain() {
        // Adds the dialog's product, closes and drops the dialog, then reopens a scanner under
        // request code 12; IsOpenIO picks which scanner and extras are used.
        commitCurrentProduct();
        scanDialog.dismiss();
        if (scanDialog != null) {
            scanDialog = null;
        }
        if (IsOpenIO != 0) {
            Intent intent = new Intent(WiseActions.Scan_Action);
            intent.putExtra("IsBusiContinuousScan", true);
            intent.putExtra("WarehouseId", defaultWarehouseId);
            intent.putExtra("BillType", 3);
            intent.putExtra("IsMultiWarehouse", true);
            intent.putExtra("SaleType", isRetailSale ? 0 : 1);
            intent.putExtra("ContactName", clientSpinner.getText());
            intent.putExtra("BranchId", branchView.getSelectValue());
            startActivityForResult(intent, 12);
        } else {
            Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
            intent.putExtra("IsBusiContinuousScan", true);
            intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
            intent.putExtra("IsNoWarehouseScan", true);
            intent.putExtra("IsMultiWarehouse", true);
            intent.putExtra("isSaleType", isRetailSale);
            intent.putExtra("IsCheckSalePrice", checkSalePriceMode);
            intent.putExtra("WarehouseId", defaultWarehouseId);
            intent.putExtra("BillType", 3);
            intent.putExtra("SaleType", isRetailSale ? 0 : 1);
            intent.putExtra("BranchId", branchView.getSelectValue());
            intent.putExtra("ContactName", clientSpinner.getText());
            startActivityForResult(intent, 12);
        }
    }

    /**
     * 查询商品在弹框所选仓库中的库存
     */
    private void queryWarehouseStock(String productId) {
        // Queries stock of one product in the warehouse chosen in the dialog; the reply handler
        // reads only the first element's CurStoreCount.
        try {
            JSONArray productArray = new JSONArray();
            productArray.put(new JSONObject().put("ProductId", productId));
            JSONObject param = new JSONObject();
            param.put("OrderProductList", productArray);
            param.put("WarehouseId", scanDialog.getSelectedWarehouseId());
            saleStorageBusiness.queryProductStockByWarehouseId(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a client picked in the picker; the client rank is updated because it steers prices
     * in the scan dialog and the product editor.
     */
    private void fillClientFromIntent(Intent data) {
        clientInput.setFocusable(false);
        clientInput.setFocusableInTouchMode(false);
        clientInput.setFocusable(true);
        clientInput.setFocusableInTouchMode(true);
        String clientId = BusiUtil.getValueFromIntent(data, "RelateId");
        String clientName = BusiUtil.getValueFromIntent(data, "RelateName");
        String clientLink = BusiUtil.getValueFromIntent(data, "ClientLink");
        String clientTel = BusiUtil.getValueFromIntent(data, "ClientTel");
        String clientAddress = BusiUtil.getValueFromIntent(data, "ReceAddress");
        if (data.hasExtra("ClientRank"))
            clientRank = data.getStringExtra("ClientRank");
        fillClientInfo(clientName, clientId, clientLink, clientTel, clientAddress);

        // Same delayed focus-and-keyboard step as for a newly typed client, so the user can keep
        // typing.
        if (data.getBooleanExtra("IsFromSearchButton", false)) {
            clientSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clientSpinner.getValueView().requestFocus();
                    Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(clientSpinner.getValueView(), 2);
                }
            }, 100L);
        }
    }

    /**
     * Stores the picked sale user and kind; the name suffix marks employee or shopping guide
     * except for product type 2.
     */
    private void handleEmployeeResult(Intent data) {
        saleUserId = BusiUtil.getValueFromIntent(data, "Id");
        isEmployeeSaleUser = data.getBooleanExtra("IsEmployee", true);
        String employeeName = BusiUtil.getValueFromIntent(data, "Name");
        if (2 != BusiUtil.getProductType()) {  // 添加(员工)/(导购员)标识
            if (isEmployeeSaleUser)
                employeeName = employeeName + "（员工）";
            else
                employeeName = employeeName + "（导购员）";
        }
        saleUserView.setText(saleUserId, employeeName);
    }

    /**
     * Returns false to stop the caller. Price, count and total must be present and valid; a unit
     * without decimals rejects fractional counts. With price checking on, a price below
     * LowerPrice, e.g. 8 against 10, asks for confirmation; confirming adds the product directly,
     * and rescans if asked, without the stock check.
     */
    private boolean validateScanProduct(final boolean continueScan) {
        try {
            JSONArray validatorArr = new JSONArray();
            validatorArr.put(new JSONObject().put(Validator.Param_Tip, "单价")
                    .put(Validator.Param_MustInput, true).put(Validator.Param_Value, scanDialog.getPrice())
                    .put(Validator.Param_Type, 4));
            // 销售数量
            validatorArr.put(new JSONObject().put(Validator.Param_Tip, "数量")
                    .put(Validator.Param_MustInput, true).put(Validator.Param_Value, scanDialog.getCount())
                    .put(Validator.Param_Type, 16));
            // 销售金额
            validatorArr.put(new JSONObject().put(Validator.Param_Tip, "总价")
                    .put(Validator.Param_MustInput, true).put(Validator.Param_Value, scanDialog.getTotalAmt())
                    .put(Validator.Param_Type, 4));
            JSONObject validateResult = Validator.validatorData(validatorArr);
            if (!validateResult.getBoolean(Validator.Param_CanExecute)) {
                alert(validateResult.getString(Validator.Param_ErrorMsg));
                return false;
            }

            String isDecimal = BusiUtil.getValue(currentProduct, "IsDecimal");  // 是否含有小数位
            String unitName = BusiUtil.getValue(currentProduct, "UnitName");
            // IsDecimal "0" means the unit is counted in whole numbers, so 1.5 is rejected.
            if ("0".equals(isDecimal) && !CommonUtil.checkInt(scanDialog.getCount())) {
                alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                return false;
            }
            String lowSalePrice = BusiUtil.getValue(currentProduct, "LowerPrice");
            if (checkSalePriceMode == 1) {
                double lowSalePriceDouble = StringUtil.strToDouble(lowSalePrice);
                if (StringUtil.strToDouble(scanDialog.getPrice()) < lowSalePriceDouble) {
                    confirm("当前商品单价低于最低销售价", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 添加该商品
                            commitCurrentProduct();
                            scanDialog.dismiss();
                            if (continueScan) {
                                startScanAgain();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scanDialog.findViewById(R.id.price).requestFocusFromTouch();
                            scanDialog.findViewById(R.id.price).requestFocus();
                        }
                    });
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    private void commitCurrentProduct() {
        // Reads price, count, total, price type and warehouse from the dialog, merges or appends
        // the row, redraws and releases the product.
        if (currentProduct != null) {
            String salePrice = scanDialog.getPrice();
            double saleCount = StringUtil.strToDouble(scanDialog.getCount());
            double saleAmt = StringUtil.strToDouble(scanDialog.getTotalAmt());
            String priceType = scanDialog.getPriceType();
            String warehouseId = scanDialog.getSelectedWarehouseId();
            String warehouseName = scanDialog.getSelectedWarehouseName();
            addOrMergeProduct(currentProduct, saleCount, salePrice, saleAmt, priceType, warehouseId, warehouseName);

            refreshProductList();

            currentProduct = null;
        }
    }

    /**
     * Each product picked by serial number counts one unit per serial, at the retail or wholesale
     * price by sale type, or 0 when missing; e.g. 3 serials at 20 add a count of 3 and an amount
     * of 60. The list is redrawn after every product.
     */
    private void addSelectedProductsFromJson(JSONArray arr) throws JSONException {
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            currentProduct = arr.getJSONObject(i);
            int saleCount = currentProduct.getJSONArray("SNList").length();
            String price = "0";
            if (currentProduct.has(isRetailSale ? "SalePrice" : "PFPrice"))
                price = currentProduct.getString(isRetailSale ? "SalePrice" : "PFPrice");
            String warehouseId = currentProduct.getString("WarehouseId");
            String warehouseName = currentProduct.getString("WarehouseName");
            addOrMergeProduct(currentProduct, saleCount, price, StringUtil.mul(saleCount, StringUtil.strToDouble(price).doubleValue()), "", warehouseId, warehouseName);
            refreshProductList();
            currentProduct = null;
        }
    }

    /**
     * Fetches a new bill number and the client list; only product type 1 limits clients to the
     * login branch.
     */
    public void queryBillNoAndCustomerList() {
        try {
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            saleStorageBusiness.queryBillNoByType("25", contactId, sobId);
            String queryBranchId = 1 == BusiUtil.getProductType() ? UserLoginInfo.getInstances().getBranchId() : "";
            saleStorageBusiness.queryCustomerList(queryBranchId, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bill number fills both the read-only label and the form field saveService validates.
     */
    public void setSaleNo(BusinessData data) throws JSONException {
        String billNo = data.getData().getJSONObject(BusinessData.PARAM_DATA)
                .getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
        ((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
    }

    /**
     * The loaded clients drive suggestions and the name-to-id lookup in the client text watcher.
     */
    public void setClientList(BusinessData data) throws JSONException {
        JSONArray dataArray = data.getData().getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(dataArray);
    }

    /**
     * Clears the shared list before closing so the next screen starts empty.
     */
    public void goBack() {
        listData.clear();
        finish();
    }

    /**
     * Tells the caller to reload, clears the rows and asks for print settings; the reply goes to
     * handlePrintSetting, which decides the next screen.
     */
    public void backReload() {
        setResult(1);
        listData.clear();

        if (isSaveAndNew)
            editMode = 3;
        else
            editMode = 0;
        try {
            saleStorageBusiness.getSettingByUserIdAndType("9");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加销售订单保存请求
     */
    public void saveService() {
        // Checks run in order and each failure only alerts: any rows, required fields, account
        // when a deposit is set, deposit within the total, every row has a warehouse, then the
        // zero-amount prompt. Passing all of them queries the account-set state, whose reply
        // continues the save.
        try {
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
            String saleTime = ((DropDownView) findViewById(R.id.saleDate)).getText();
            // An empty list is let through only while a submission is already in flight, so
            // submitSale can show its duplicate-submit toast.
            if (listData.size() == 0 && !isSubmitting) {
                alert("请选择商品");
            } else {
                double orderAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fet_order_amt)).getText().toString());
                double shouldPayAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText());
                JSONArray validatorJSONArray = new JSONArray();
                validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "单号").put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, billNo).put(Validator.Param_FieldType, 4));
                validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "客户").put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, clientSpinner.getText()));
                validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "其他费用").put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, otherAmtEdit.getText()).put(Validator.Param_Type, 10));
                validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "业务时间").put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, saleTime).put(Validator.Param_FieldType, 2));
                // A deposit above zero needs a settlement account.
                if (orderAmt > 0.0) {
                    validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "结算账户").put(Validator.Param_MustInput, true)
                            .put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2));
                }
                validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "经手人").put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, saleUserView.getSelectValue()).put(Validator.Param_FieldType, 2));
                String discount = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
                if (isDiscountRate) {
                    validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "折扣率").put(Validator.Param_MustInput, true)
                            .put(Validator.Param_Value, discount).put(Validator.Param_Type, 15));
                } else {
                    validatorJSONArray.put(new JSONObject().put(Validator.Param_Tip, "折扣额").put(Validator.Param_MustInput, true)
                            .put(Validator.Param_Value, discount).put(Validator.Param_Type, 4));
                }
                JSONObject validateResult = Validator.validatorData(validatorJSONArray);
                if (!validateResult.getBoolean(Validator.Param_CanExecute)) {
                    alert(validateResult.getString(Validator.Param_ErrorMsg));
                } else if (shouldPayAmt < orderAmt && orderAmt != 0.0
                        && findViewById(R.id.fet_order_amt).getVisibility() == View.VISIBLE) {  // 总计金额小于订金，且订金不为空，且可见
                    // The deposit limit is enforced only when the deposit is non-zero and its
                    // field is visible.
                    alert("订金金额不允许超过总计金额");
                } else if (hasEmptyWarehouse()) {
                    AndroidUtil.showToastMessage(this, "请选择出库仓库", Toast.LENGTH_LONG);
                } else if (hasZeroPriceProduct() && shouldShowZeroTip()) {
                    zeroTipDialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？",
                            "下次不再提醒", "取消", "确定", false,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    zeroTipDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    querySOBState();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stores the opposite of the current setting, so the first tap
                                    // turns the prompt off.
                                    BusiUtil.setSharedPreferencesValue(SaleOrderAddForMultiWarehouseActivity.this,
                                            UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip",
                                            !shouldShowZeroTip());
                                }
                            });
                    zeroTipDialog.show();
                } else {
                    querySOBState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-user switch keyed by the lower-cased user id; it defaults to true, so the prompt shows
     * until switched off.
     */
    private boolean shouldShowZeroTip() {
        return BusiUtil.getSharedPreferencesValue(this,
                UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", true);
    }

    /**
     * 是否有金额为零的商品
     */
    private boolean hasZeroPriceProduct() {
        // Checks each row's SaleAmt rather than its price, so a zero count also counts as zero.
        for (Map<String, Object> item : listData) {
            if (StringUtil.strToDouble(item.get("SaleAmt").toString()).doubleValue() == 0.0)
                return true;
        }
        return false;
    }

    /**
     * A row view with empty warehouse text counts as missing. Rows with an empty WarehouseId show
     * the reserve label and pass, so in practice this catches rows blanked by the permission
     * filter.
     */
    private boolean hasEmptyWarehouse() {
        for (View v : productItemViews) {
            if (StringUtil.isStringEmpty(((TextView) v.findViewById(R.id.tv_product_warehouse)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    public void getSOBState(BusinessData data) throws JSONException {
        // Stores the account-set state in the inherited field; state 2 blocks the screen and
        // closes it after the alert.
        state = data.getData().getInt(BusinessData.PARAM_DATA);
        switch (state) {
            case 2:
                alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                break;
            default:
                // After a save request, stock is checked first when negative inventory is not
                // allowed, and checkStockAfterQuery then submits; otherwise the order is submitted
                // at once.
                if (isSaveRequested) {
                    if (!isAllowNegativeInventory) { // 校验库存
                        stockCheckMode = 2;
                        buildStockCheckList();
                        saleStorageBusiness.queryProductListStock(stockCheckArray);
                        break;
                    }
                    submitSale();
                    break;
                }
                // Without a save request this reply finishes start-up by loading the form.
                initNewOrder();
                break;
        }
    }

    /**
     * 组装需要查询库存的商品和仓库
     */
    private void buildStockCheckList() {
        // Groups rows into distinct product/warehouse pairs. Package rows contribute each
        // component product under the package row's warehouse. Rows with an empty warehouse are
        // reserve rows and are skipped. E.g. two rows of P in W1 plus a package holding P in W1
        // give one pair P/W1.
        Map<String, Set<String>> productWarehouseMap = new HashMap<String, Set<String>>();
        for (Map<String, Object> item : listData) {
            if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "WarehouseId"))) {
                if (item.containsKey("PTId") && item.containsKey("PackageDetail")) {
                    try {
                        JSONArray pds = new JSONArray(item.get("PackageDetail").toString());
                        for (int i = 0; i < pds.length(); i++) {
                            String productId = pds.getJSONObject(i).getString("ProductId");
                            if (productWarehouseMap.containsKey(productId)) {
                                productWarehouseMap.get(productId).add(BusiUtil.getValueFromMap(item, "WarehouseId"));
                            } else {
                                Set<String> set = new HashSet<String>();
                                set.add(BusiUtil.getValueFromMap(item, "WarehouseId"));
                                productWarehouseMap.put(productId, set);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String productId = item.get("ProductId").toString();
                    if (productWarehouseMap.containsKey(productId)) {
                        productWarehouseMap.get(productId).add(BusiUtil.getValueFromMap(item, "WarehouseId"));
                    } else {
                        Set<String> set = new HashSet<String>();
                        set.add(BusiUtil.getValueFromMap(item, "WarehouseId"));
                        productWarehouseMap.put(productId, set);
                    }
                }
            }
        }

        // Flattens the map into the request array; HashMap order is arbitrary, so the reply must
        // be read in this array's order, as mapCurrentStock does.
        stockCheckArray = new JSONArray();
        for (String productId : productWarehouseMap.keySet()) {
            for (String warehouseId : productWarehouseMap.get(productId)) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("ProductId", productId);
                    jo.put("WarehouseId", warehouseId);
                    stockCheckArray.put(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void submitSale() {
        // Reads the form into strings; the amounts come from the display fields already filled by
        // calculate and calculateMoney.
        String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText();
        String clientName = clientSpinner.getText();
        String saleTime = ((DropDownView) findViewById(R.id.saleDate)).getText();
        String amt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        String discountRate = getDiscountRateValue();
        String discountAmt = getDiscountAmountValue();
        String afterDiscountMoney = getDiscountMoneyValue();
        String remark = ((FormRemarkEditText) findViewById(R.id.saleRemark)).getText();
        String saleUser = saleUserView.getSelectValue();
        String afterDiscountAmt = ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText();
        String fetFAReceAmt = ((FormEditText) findViewById(R.id.fet_order_amt)).getText();
        String otherAmt = otherAmtEdit.getText();
        String oddAmt = ((FormEditText) findViewById(R.id.fet_fraction_amt)).getText();
        // Tax is sent only when sale tax is on; otherwise "0".
        String taxRateAmt = isOpenSaleTaxRate == 1
                ? ((FormEditText) findViewById(R.id.rateAmt)).getText() : "0";
        // An empty discount rate means no discount.
        if (discountRate.equals(""))
            discountRate = "100";
        String sendDate = "";
        String linkToClient = "";
        String clientLink = "";
        String clientTel = "";
        String clientAddress = "";
        // 未开启发货信息时，发货相关值都为空
        if (isSendInfoOn) {
            // Delivery values are sent only when send info is on; a sync choice of "0" is sent as
            // empty.
            sendDate = ((DropDownView) findViewById(R.id.send_date)).getText();
            String isLinkToClient = ((DropDownView) findViewById(R.id.sync_to_client_info)).getSelectValue();
            linkToClient = "0".equals(isLinkToClient) ? "" : isLinkToClient;
            clientLink = ((FormEditText) findViewById(R.id.link_man)).getText();
            clientTel = ((FormEditText) findViewById(R.id.link_tel)).getText();
            clientAddress = ((FormRemarkEditText) findViewById(R.id.send_address)).getText();
        }
        // Only one submission per instance: while one is in flight, or after a save succeeded,
        // only the duplicate-submit toast is shown.
        if (!isSubmitting && !isOrderSaved) {
            isSubmitting = true;
            // Rewrites SalePrice in the shared rows before sending; the failure branch in handle
            // puts the saved price back.
            applyDiscountToPrices();  // 如果开启明细折扣，则使用折后单价
            String branchId = branchView.getSelectValue();  // 获取选择的分店
            SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
            try {
                saleOrderBusiness.saveSaleOrderForMultiWarehouse(branchId, saleId, auditFlag, taxRateAmt, "" + isOpenSaleTaxRate,
                        billNo, clientName.trim(), saleTime, amt, discountRate, afterDiscountMoney, remark, saleUser,
                        isRetailSale, isDiscountRate, discountAmt, otherAmt, afterDiscountAmt, listData, sendDate,
                        linkToClient, clientLink, clientTel, clientAddress, fetFAReceAmt, accountId, saleType, oddAmt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
        }
    }

    /**
     * 获取折扣率
     */
    private String getDiscountRateValue() {
        // In amount mode the rate is derived from the goods total: total 200 with discount 20
        // gives (200 - 20) / 200 * 100 = 90. A zero goods total gives 100, and an empty amount
        // gives an empty string, which submitSale turns into 100.
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        String discountRateStr;
        if (isDiscountRate) {
            discountRateStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (discountRateStr.contains("%")) {
                discountRateStr = discountRateStr.replace("%", "");
            }
            if (StringUtil.isStringEmpty(discountRateStr)) {
                discountRateStr = "100";
            }
        } else {
            String discountRateAmtStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(discountRateAmtStr)) {
                double saleAmtDouble = StringUtil.strToDouble(saleAmt);
                double discountRateAmtDouble = StringUtil.strToDouble(discountRateAmtStr);
                if (saleAmtDouble != 0.0) {
                    discountRateStr = StringUtil.doubleToString4((saleAmtDouble - discountRateAmtDouble) / saleAmtDouble * 100.0);
                } else {
                    discountRateStr = "100"; // 当原价为0时，折扣率默认100%
                }
            } else {
                discountRateStr = "";
            }
        }
        return discountRateStr;
    }

    /**
     * 获取折扣额
     */
    private String getDiscountAmountValue() {
        // In rate mode the amount is (1 - rate / 100) * goods total: rate 90 on 200 gives 20. An
        // empty result is returned as "0".
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        String discountAmtStr;
        if (isDiscountRate) {
            String discountRateStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(discountRateStr)) {
                double saleAmtDouble = StringUtil.strToDouble(saleAmt);
                discountAmtStr = StringUtil.doubleToString4((1.0 - StringUtil.strToDouble(discountRateStr) / 100.0) * saleAmtDouble);
            } else {
                discountAmtStr = "";
            }
        } else {
            discountAmtStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
        }
        return StringUtil.isStringEmpty(discountAmtStr) ? "0" : discountAmtStr;
    }

    /**
     * 获取折后金额
     */
    private String getDiscountMoneyValue() {
        // Rate mode gives rate / 100 * goods total, e.g. 90 on 200 gives 180, or the total itself
        // when the rate is empty; amount mode subtracts the amount, e.g. 200 - 20 = 180.
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        double saleAmtDouble = StringUtil.strToDouble(saleAmt);
        String afterDiscountMoney;
        if (isDiscountRate) {
            String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            // 折扣率为空时，折后金额直接采用商品总金额
            afterDiscountMoney = StringUtil.isStringNotEmpty(discountRate)
                    ? StringUtil.parseMoneyEdit("" + StringUtil.strToDouble(discountRate).doubleValue() / 100.0 * saleAmtDouble,
                    BaseActivity.MoneyDecimalDigits) : saleAmt;
        } else {
            afterDiscountMoney = StringUtil.parseMoneyEdit("" + (saleAmtDouble
                    - StringUtil.strToDouble(((FormEditText) findViewById(R.id.discountRate)).getText().toString())),
                    BaseActivity.MoneyDecimalDigits);
        }
        return afterDiscountMoney;
    }

    /**
     * Handles every reply from the business classes. Successful replies are routed by action name;
     * a failed save resets the submit flags and restores prices, and every failure shows the
     * server message as a dialog.
     */
    @Override
    public void handle(Object busiObject, MessageType messageType) {
        try {
            if (busiObject instanceof BusinessData) {
                BusinessData bd = (BusinessData) busiObject;
                if (bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    String actionName = bd.getActionName();
                    if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(actionName)) {
                        getSOBState(bd);
                    } else if ("SystemConfig.SysConfig".equals(actionName)) {
                        // A config value of 1 allows negative inventory; stock checks are skipped
                        // while it is set.
                        isAllowNegativeInventory = bd.getData().getJSONObject("Data").getInt("ConfigValue") == 1;
                    } else if ("SystemConfig.SysConfigValue".equals(actionName)) {
                        // Stores the sale price check config; only 1 enables the minimum-price
                        // rules.
                        checkSalePriceMode = bd.getData().getJSONObject("Data").getInt("ConfigValue");
                    } else if (SaleAndStorageBusiness.ACT_QueryCustomerList.equals(actionName)) {
                        setClientList(bd);
                    } else if (SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(actionName)) {
                        setSaleNo(bd);
                    } else if ("ACT_querySystemAllDefault".equals(actionName)) {
                        fillDefaultData(bd.getData().getJSONObject("Data"));
                    } else if ("ACT__SaleOrder_SaveSaleOrder".equals(actionName)) {
                        // Marks the order saved, clears a client the server reported as stopped,
                        // remembers sale and discount types, then starts the after-save flow.
                        isOrderSaved = true;  // 标识订单已经保存完成
                        JSONObject resData = bd.getData();
                        String message = resData.getString(BusinessData.RP_Message);
                        // 判断是否有已停用的客户
                        if (message.equals("当前客户已经停用，请重新维护客户信息")) {
                            clientSpinner.setText("", "");
                        }
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        saveSaleTypePref();
                        getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit()
                                .putBoolean(discountTypeSaveKey + userKeyHash, isDiscountRate).commit();
                        isSubmitting = false;
                        BaseListActivity.isRunReloadOnce = true;
                        // backReload only sends the print settings query; saleId is set right
                        // after, and handlePrintSetting reads it when that reply is handled.
                        backReload();
                        saleId = resData.getString("Data");
                    } else if ("ACT_Config_TaxRate_Sale".equals(actionName)) {
                        // When sale tax is on, its rate becomes both the default and the current
                        // rate; when off, the default becomes 0. The state query started here
                        // leads to initNewOrder or to the save.
                        JSONObject resData = bd.getData();
                        isOpenSaleTaxRate = resData.getJSONObject("Data").getInt("ConfigValue");
                        if (isOpenSaleTaxRate == 1) {
                            defaultSaleTaxRate = resData.getJSONObject("Data").getString("TaxRate");
                            taxRateStr = defaultSaleTaxRate;
                        } else {
                            defaultSaleTaxRate = "0";
                        }
                        querySOBState();
                    } else if ("ACT_QueryMerchandiseByBarCode".equals(actionName)) {
                        // Quick barcode lookup reply; handleQuickScanResult only increments an
                        // existing row.
                        merchandiseData = bd.getData();
                        handleQuickScanResult(merchandiseData);
                    } else if ("ACT_getSettingByUserIdAndType".equals(actionName)) {
                        handlePrintSetting(bd);
                    } else if ("ACT_getDefaultPrintDeviceByUserId".equals(actionName)) {
                        // Stores the default printer address; an intent marked PrintLastBusi,
                        // which handlePrintSetting sets when relaunching after save-and-new,
                        // prints the previous order right away.
                        JSONObject data = bd.getData().getJSONObject("Data");
                        if (data.getBoolean("HasData")) {
                            printIp = data.getString("PrintIP");
                        } else {
                            printIp = "";
                        }
                        // 打印上一张单据
                        if (getIntent().hasExtra("PrintLastBusi")) {
                            // With quick print on, a known address prints directly and an empty
                            // one falls back to Bluetooth; otherwise the preview screen opens.
                            String lastSaleId = getIntent().getStringExtra("LastSaleId");
                            Intent intent;
                            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                                if (StringUtil.isStringNotEmpty(printIp)) {
                                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                                    intent.putExtra("PrintIP", printIp);
                                } else {
                                    intent = new Intent(WiseActions.Bluetooth_Action);
                                }
                            } else {
                                intent = new Intent(this, PrintPreviewActivity.class);
                                intent.putExtra("PrintIP", printIp);
                            }
                            intent.putExtra("classType", SaleOrderDetail.class.getName());
                            intent.putExtra("BusiId", lastSaleId);
                            intent.putExtra("Type", "9");
                            intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
                            startActivity(intent);
                        }
                    } else if ("ACT_queryProductStockByWarehouseId".equals(actionName)) {
                        // Single-warehouse stock reply for the scan dialog; only the first element
                        // is read.
                        String stock = bd.getData().getJSONArray("Data").getJSONObject(0).getString("CurStoreCount");
                        if (isStockCheckPending) {
                            // A pending query only updates the dialog's stock label, then the flag
                            // is cleared.
                            scanDialog.setStockCount(stock);
                            isStockCheckPending = false;
                        } else if (StringUtil.strToDouble(stock) >= StringUtil.strToDouble(scanDialog.getCount())) {
                            // 在弹出的框中确认时检测库存是否足够
                            if (isContinueScan) {
                                // Enough stock, e.g. 6 in stock for a count of 6, continues the
                                // button's action; 5 for a count of 6 gives the shortage toast and
                                // keeps the dialog open.
                                startScanAgain();
                            } else {
                                addCurrentProduct();
                            }
                        } else {
                            AndroidUtil.showToastMessage(this, "商品库存不足，请选择预订", Toast.LENGTH_LONG);
                        }
                    } else if ("ACT_WareHouse_QueryWareHouseDropDownList".equals(actionName)) {
                        // An empty list leaves no warehouse id, so scanned products become reserve
                        // rows; otherwise the first element's DefaultWarehouse, when present,
                        // becomes the default.
                        warehouseList = bd.getData().getJSONArray(BusinessData.PARAM_DATA);
                        if (warehouseList.length() == 0) {
                            defaultWarehouseId = "";
                            defaultWarehouseName = "预定";
                        } else if (warehouseList.getJSONObject(0).has("DefaultWarehouse")) {
                            defaultWarehouseId = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
                            defaultWarehouseName = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
                        }
                    } else if ("ACT_queryProductStock".equals(actionName)) {
                        // Batch stock reply for the pairs in stockCheckArray.
                        checkStockAfterQuery(bd);
                    } else if ("ACT_SaleOder_isUserHasWarehousePerm".equals(actionName)) {
                        // Per-warehouse permission flags, one object per warehouse id sent by
                        // checkWarehousePermissions.
                        JSONArray ja = bd.getData().getJSONArray("Data");
                        // Sale-user mode: any denied warehouse clears the sale user, then the list
                        // is redrawn and the flag reset so the next reply uses row mode.
                        if (checkWarehousePerm) {
                            for (int j = 0; j < ja.length(); j++) {
                                if (!ja.getJSONObject(j).getBoolean("Perm")) {
                                    saleUserView.setText("", "");
                                }
                            }
                            refreshProductList();
                            checkWarehousePerm = false;
                        } else {
                            // Row mode: warehouses the user may not use are blanked in the rows;
                            // if any were blanked, the user is told and the list redrawn.
                            for (Map<String, Object> item : listData) {
                                filterUnauthorizedWarehouse(item, ja);
                            }
                            if (filteredWarehouseCount > 0) {
                                AndroidUtil.showToastMessage(this, "无权限仓库已经帮您过滤，请重新选择出库仓库", Toast.LENGTH_LONG);
                                refreshProductList();
                            }
                            // 经手人不是当前用户时，需要查下该经手人的仓库权限
                            if (!UserLoginInfo.getInstances().getUserId().equals(saleUserView.getSelectValue())) {
                                // When the sale user is someone else, that user's permissions are
                                // checked next in sale-user mode.
                                checkWarehousePerm = true;
                                checkWarehousePermissions(saleUserView.getSelectValue());
                            }
                        }
                    }
                } else {
                    // A failed save can be retried: flags are reset and, with detail discount on,
                    // each row's SalePrice is restored from the DiscountPrice saved by
                    // applyDiscountToPrices.
                    if ("ACT__SaleOrder_SaveSaleOrder".equals(bd.getActionName())) {
                        isSubmitting = false;
                        isSaveAndNew = false;
                        if (isDetailDiscountOn) {
                            for (Map<String, Object> map : listData) {
                                map.put("SalePrice", map.get("DiscountPrice"));
                            }
                        }
                    }
                    sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 库存查询返回后，标红库存不足的商品
     */
    private void checkStockAfterQuery(BusinessData bd) throws JSONException {
        // Compares the total required quantity per product/warehouse pair, summed across all rows,
        // with the reported stock and paints short rows red. A package row turns red when any
        // component is short. E.g. rows needing 4 and 2 of P in W1 against stock 5 mark both rows.
        // Rows without a warehouse are skipped.
        Map<String, Double> productWarehouseCountMap = buildQuantityByWarehouse();
        Map<String, Double> productWarehouseStockMap = mapCurrentStock(bd.getData().getJSONArray(BusinessData.PARAM_DATA));
        boolean existsStockNotEnough = false;
        for (int position = 0; position < listData.size(); position++) {
            Map<String, Object> item = listData.get(position);
            if (StringUtil.isStringNotEmpty(item.get("WarehouseId").toString())) {
                // Package rows are fully handled inside this block and then skip the plain-product
                // check.
                if (item.containsKey("PTId") && item.containsKey("PackageDetail")) {
                    JSONArray pds = new JSONArray(item.get("PackageDetail").toString());
                    String warehouseId = item.get("WarehouseId").toString();
                    for (int i = 0; i < pds.length(); i++) {
                        String key = pds.getJSONObject(i).getString("ProductId") + warehouseId;
                        // The first short component is enough to mark the package, so the loop
                        // stops there.
                        if (productWarehouseStockMap.get(key).doubleValue() < productWarehouseCountMap.get(key).doubleValue()) {
                            existsStockNotEnough = true;
                            ((TextView) productItemViews.get(position).findViewById(R.id.count)).setTextColor(Color.RED);
                            break;
                        }
                    }
                    continue;
                }
                String key = item.get("ProductId").toString() + item.get("WarehouseId").toString();
                if (productWarehouseStockMap.get(key).doubleValue() < productWarehouseCountMap.get(key).doubleValue()) {
                    existsStockNotEnough = true;
                    ((TextView) productItemViews.get(position).findViewById(R.id.count)).setTextColor(Color.RED);
                }
            }
        }
        // Mode 1 only warns. Mode 2 blocks the save on any shortage, with the reserve-or-change
        // message after save-and-audit, and submits when every pair is covered.
        switch (stockCheckMode) {
            case 1:
                if (existsStockNotEnough) {
                    alert("标红商品库存不足，请选择调整仓库后，继续该操作。");
                }
                break;
            case 2:
                if (existsStockNotEnough) {
                    if (isReserveMode) {
                        alert("标红商品库存不足，请选择预订或调整仓库后，继续该操作。");
                        isReserveMode = false;
                        break;
                    }
                    alert("商品库存不足，请选择预订。");
                    break;
                }
                submitSale();
                break;
            default:
                break;
        }
    }

    private Map<String, Double> mapCurrentStock(JSONArray ja) throws JSONException {
        // Keys are product id followed by warehouse id; the reply's element at each index is taken
        // to belong to the pair at the same index of stockCheckArray.
        Map<String, Double> productWarehouseStockMap = new HashMap<String, Double>();
        for (int position = 0; position < stockCheckArray.length(); position++) {
            JSONObject jo = stockCheckArray.getJSONObject(position);
            productWarehouseStockMap.put(jo.getString("ProductId") + jo.getString("WarehouseId"),
                    ja.getJSONObject(position).getDouble("CurStoreCount"));
        }
        return productWarehouseStockMap;
    }

    /**
     * 清空商品中无权限的仓库
     */
    private void filterUnauthorizedWarehouse(Map<String, Object> item, JSONArray permArray) throws JSONException {
        // Blanks the warehouse of a row whose warehouse is in the reply with Perm false; IsBlank
        // makes the row show an empty warehouse so hasEmptyWarehouse blocks saving until a new one
        // is chosen.
        for (int i = 0; i < permArray.length(); i++) {
            JSONObject perm = permArray.getJSONObject(i);
            if (item.get("WarehouseId").equals(perm.getString("WarehouseId")) && !perm.getBoolean("Perm")) {
                item.put("WarehouseName", "");
                item.put("WarehouseId", "");
                item.put("IsBlank", true);
                filteredWarehouseCount++;
            }
        }
    }

    private Map<String, Double> buildQuantityByWarehouse() throws JSONException {
        // Sums required quantities in base units per product/warehouse key. A package row needs
        // component PTCount times the package count, e.g. PTCount 2 and count 3 need 6 of that
        // component before unit conversion.
        Map<String, Double> productWarehouseCountMap = new HashMap<String, Double>();
        for (Map<String, Object> item : listData) {
            if (item.containsKey("PTId") && item.containsKey("PackageDetail")) {
                JSONArray pds = new JSONArray(item.get("PackageDetail").toString());
                double count = StringUtil.strToDouble(item.get("SaleCount").toString());
                String warehouseId = item.get("WarehouseId").toString();
                for (int i = 0; i < pds.length(); i++) {
                    JSONObject pdJo = pds.getJSONObject(i);
                    String key = pdJo.getString("ProductId") + warehouseId;
                    // Package components are converted with the package row's UnitList, looked up
                    // by the component's own unit id.
                    double c = convertToBaseUnit(StringUtil.mul(pdJo.getDouble("PTCount"), count),
                            pdJo.get("ProductUnit").toString(), BusiUtil.getValueFromMap(item, "UnitList"));
                    if (productWarehouseCountMap.containsKey(key))
                        productWarehouseCountMap.put(key, c + productWarehouseCountMap.get(key).doubleValue());
                    else
                        productWarehouseCountMap.put(key, c);
                }
                continue;
            }
            // A plain row converts its count by its own unit, and equal keys from several rows are
            // added together.
            String key = item.get(MerchandiseListAdapter.PARAM_ProductId).toString() + item.get("WarehouseId").toString();
            double c = convertToBaseUnit(StringUtil.strToDouble(item.get("SaleCount").toString()).doubleValue(),
                    item.get("ProductUnit").toString(), BusiUtil.getValueFromMap(item, "UnitList"));
            if (productWarehouseCountMap.containsKey(key)) {
                productWarehouseCountMap.put(key, c + productWarehouseCountMap.get(key).doubleValue());
                continue;
            }
            productWarehouseCountMap.put(key, c);
        }
        return productWarehouseCountMap;
    }

    /**
     * 按单位换算比例换算为基本单位数量
     */
    private double convertToBaseUnit(double count, String unitId, String unitList) throws JSONException {
        // Multiplies the count by the ratio of the matching unit id, compared ignoring case; e.g.
        // 2 of a unit with ratio 12 gives 24. The ratio stays 1 when the list is empty, has a
        // single unit or has no match.
        double ratio = 1.0;
        if (StringUtil.isStringNotEmpty(unitList)) {
            JSONArray arr = new JSONArray(unitList);
            if (arr != null && arr.length() > 1) {
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        if (unitId.toLowerCase().equals(obj.getString("UnitId").toLowerCase()))
                            ratio = obj.getDouble("UnitRatio");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return StringUtil.mul(count, ratio);
    }

    private void addCurrentProduct() {
        // Adds the dialog's product without reopening the scanner.
        commitCurrentProduct();
        scanDialog.dismiss();
    }

    /**
     * 获取打印设置值
     */
    private void handlePrintSetting(BusinessData bd) throws JSONException {
        // Immediate printing needs both the NowPrint setting and print permission. Save-and-new
        // then relaunches this screen marked to print the saved order; a plain save opens a
        // printer or preview under request code 90, and its return closes this screen. Without
        // printing, save-and-new opens a fresh form, and this screen finishes.
        JSONObject resData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
        boolean hasData = resData.getBoolean("HasData");
        String nowPrint = "0";  // 是否打印
        if (hasData) {
            JSONObject printSetting = resData.getJSONObject("SettingData");
            nowPrint = printSetting.getString("NowPrint");
            fontSizeEnlarge = BusiUtil.getValue(printSetting, "IsEnlargeFont");
        }

        if ("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_PRINT)) {
            if (isSaveAndNew) {
                Intent intent = new Intent();
                intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
                intent.putExtra("PrintLastBusi", true);
                intent.putExtra("LastSaleId", saleId);
                intent.putExtra("fontSizeEnlarge", fontSizeEnlarge);
                startActivity(intent);
                finish();
            } else {
                // Same printer choice as the print-last-order path: direct by address, Bluetooth,
                // or preview.
                Intent intent;
                if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                    if (StringUtil.isStringNotEmpty(printIp)) {
                        intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                        intent.putExtra("PrintIP", printIp);
                    } else {
                        intent = new Intent(WiseActions.Bluetooth_Action);
                    }
                } else {
                    intent = new Intent(this, PrintPreviewActivity.class);
                    intent.putExtra("PrintIP", printIp);
                }
                intent.putExtra("classType", SaleOrderDetail.class.getName());
                intent.putExtra("BusiId", saleId);
                intent.putExtra("Type", "9");
                intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
                startActivityForResult(intent, 90);
            }
        } else {
            if (isSaveAndNew) {
                Intent intent = new Intent();
                intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
                startActivity(intent);
            }
            finish();
        }
        isSaveAndNew = false;
    }

    /**
     * 填充默认值
     */
    private void fillDefaultData(JSONObject sd) {
        try {
            // The client field becomes usable once defaults arrive, whether or not a default
            // client exists.
            clientSpinner.setClickable(true);
            clientInput.setFocusable(true);
            clientInput.setFocusableInTouchMode(true);
            clientSpinner.setBtnEnabled(true);
            // The first default client is applied with its rank; no default clears the client.
            if (sd.has("DefaulstClientList")) {
                JSONArray dataList = sd.getJSONArray("DefaulstClientList");
                if (dataList.length() > 0) {
                    JSONObject data = dataList.getJSONObject(0);
                    String clientId = BusiUtil.getValue(data, "ClientId");
                    String clientName = BusiUtil.getValue(data, "ClientName");
                    String clientLink = BusiUtil.getValue(data, "ClientLink");
                    String clientTel = BusiUtil.getValue(data, "ClientTel");
                    String clientAddress = BusiUtil.getValue(data, "ReceAddress");
                    clientRank = BusiUtil.getValue(data, "ClientRank");
                    fillClientInfo(clientName, clientId, clientLink, clientTel, clientAddress);
                } else {
                    clientSpinner.setText("", "");
                }
            } else {
                clientSpinner.setText("", "");
            }
            // The default warehouse list wins; otherwise the most recently created warehouse is
            // used, and with neither the earlier default stays.
            if (sd.has("DefaulstWarehouseList") && sd.getJSONArray("DefaulstWarehouseList").length() > 0) {
                JSONArray dataList = sd.getJSONArray("DefaulstWarehouseList");
                if (dataList.length() > 0) {
                    JSONObject data = dataList.getJSONObject(0);
                    defaultWarehouseId = data.getString("WarehouseId");
                    defaultWarehouseName = data.getString("WarehouseName");
                }
            } else if (sd.has("LatestCreatedWarehouse")) {
                JSONObject data = sd.getJSONObject("LatestCreatedWarehouse");
                defaultWarehouseId = data.getString("WarehouseId");
                defaultWarehouseName = data.getString("WarehouseName");
            }
            // Online orders (sale type 2) fall back to DefaultAccountId when the default account
            // has no name.
            if (sd.has("DefaulstAccountList")) {
                JSONArray dataList = sd.getJSONArray("DefaulstAccountList");
                if (dataList.length() > 0) {
                    accountId = dataList.getJSONObject(0).getString("AccountId");
                    accountView.setText(accountId, dataList.getJSONObject(0).getString("AccountName"));
                    if (saleType == 2 && StringUtil.isStringEmpty(dataList.getJSONObject(0).getString("AccountName"))) {
                        accountId = dataList.getJSONObject(0).getString("DefaultAccountId");
                        accountView.setText(accountId, dataList.getJSONObject(0).getString("DefaultAccountName"));
                    }
                } else {
                    accountId = "";
                    accountView.setText(accountId, "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remembers retail or wholesale under the per-user key so initNewOrder can restore it.
     */
    private void saveSaleTypePref() {
        getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit()
                .putBoolean(saleTypeSaveKey + userKeyHash, isRetailSale).commit();
    }

    public void setFormData(JSONObject data) throws JSONException {
        // Loads a saved order: rows for stopped products, stopped packages or deleted products are
        // dropped and flagged for the refresh toast; kept rows are copied key by key into new
        // maps, so later edits do not touch the JSON.
        JSONArray products = data.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
        String isOpenTaxOnData;
        if (data.has("IsOpenTaxRate")) {
            isOpenTaxOnData = data.getString("IsOpenTaxRate");
        } else {
            isOpenTaxOnData = "";
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            // ProductState 0 marks a stopped item; an empty PTId means a plain product, otherwise
            // a package.
            if (product.getInt("ProductState") == 0) {
                // 列表中去除停用状态的商品
                if (StringUtil.isStringEmpty(product.getString("PTId")))
                    hasDisabledProduct = true;
                else
                    hasDisabledPackage = true;
            } else if (product.has("ProductIsDel") && 1 == product.getInt("ProductIsDel")) {
                // 列表中去除已删除的商品
                hasDeletedProduct = true;
            } else {
                Map<String, Object> detail = new HashMap<String, Object>();
                Iterator<String> keys = product.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A copy drops SaleId and Id from each row so the save creates new detail
                    // records.
                    if (editMode == 2) {
                        // 进行销售订单复制时，剔除单据id和明细id
                        if (!"SaleId".equals(key) && !"Id".equals(key)) {
                            detail.put(key, product.get(key));
                        }
                        continue;
                    }
                    detail.put(key, product.get(key));
                }
                // 设置税率和税额
                if ("1".equals(isOpenTaxOnData) && isOpenSaleTaxRate == 0) {
                    // Order was taxed but sale tax is now off: rate and tax become 0 and the
                    // after-tax amount equals the sale amount.
                    detail.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
                    detail.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
                    detail.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, detail.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                } else if ("0".equals(isOpenTaxOnData) && isOpenSaleTaxRate == 1) {
                    // Order was untaxed but sale tax is now on: the rate stays 0, so the tax comes
                    // out 0 and the after-tax amount equals the sale amount.
                    Double taxRateDouble = 0.0;
                    Double saleAmtDouble = StringUtil.strToDouble(detail.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                    detail.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
                    detail.put(SaleModifyDataAdapter.PARAM_TaxAmt, "" + saleAmtDouble * taxRateDouble / 100.0);
                    detail.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, "" + (saleAmtDouble * taxRateDouble / 100.0 + saleAmtDouble));
                }
                listData.add(detail);
            }
        }
        String clientId = BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_ClientId);
        // A stopped client is cleared and the user is told to pick another.
        if (data.getString("ClientIsStop").equals("1")) {
            clientSpinner.setText("", "");
            AndroidUtil.showToastMessage(this, "当前客户已经停用，请重新维护客户信息", Toast.LENGTH_SHORT);
        } else {
            clientSpinner.setText(clientId, BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_ClientName));
        }

        clientInput.setFocusable(true);
        clientInput.setFocusableInTouchMode(true);

        // Bill type 0 is retail and any other value wholesale; a missing value counts as retail.
        int billType;
        if (data.has(SaleModifyDataAdapter.PARAM_BillType)) {
            billType = data.getInt(SaleModifyDataAdapter.PARAM_BillType);
        } else {
            billType = 0;
        }

        ((TextView) findViewById(R.id.sale_type_str)).setText(billType == 0 ? "零售" : "批发");
        if (billType == 0)
            isRetailSale = true;
        else
            isRetailSale = false;

        ((FormEditText) findViewById(R.id.saleAmt))
                .setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_SaleAmt));
        // 设置税额
        if (1 == isOpenSaleTaxRate) {
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt))
                    .setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_TaxAmt));
        } else {
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
        }
        otherAmtEdit.setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_OtherAmt));
        ((FormEditText) findViewById(R.id.sale_shouldPayAmt))
                .setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_FAReceAmt));
        // 业务日期不晚于上次结账日期时置空，否则填入原单业务日期
        if (LoginActivity.LastBalanceDate.compareTo(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_SaleDate)) >= 0) {
            ((DropDownView) findViewById(R.id.saleDate)).setText("");
        } else {
            ((DropDownView) findViewById(R.id.saleDate)).setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_SaleDate));
        }
        ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);  // 显示时分秒

        String saleUserDel = BusiUtil.getValue(data, "SaleUserDel");  // 经手人是否被删除
        String saleUserState = BusiUtil.getValue(data, "SaleUserState");  // 经手人当前状态

        // The saved sale user is reused only if neither deleted nor locked; otherwise the field is
        // cleared with a matching toast.
        if ("0".equals(saleUserDel) && "0".equals(saleUserState)) { // 经手人可用
            saleUserId = BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_SaleUser);
            String saleUserName = BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_SaleUserName);
            if (BusiUtil.getProductType() != 2) {
                String saleUserType = BusiUtil.getValue(data, "SaleUserType");
                // An empty or "0" SaleUserType counts as employee, "1" as shopping guide.
                if (StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)) {  // 员工（旧单据无该属性）
                    saleUserName = saleUserName + "（员工）";
                    isEmployeeSaleUser = true;
                } else if ("1".equals(saleUserType)) {  // 导购员
                    saleUserName = saleUserName + "（导购员）";
                    isEmployeeSaleUser = false;
                }
            }
            ((DropDownView) findViewById(R.id.saleUser)).setText(saleUserId, saleUserName);
        } else if (saleUserDel.equals("1")) {
            saleUserId = "";
            saleUserView.setText("", "");
            AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
        } else if (saleUserState.equals("1")) {
            saleUserId = "";
            saleUserView.setText("", "");
            AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
        }
        // The order's branch scopes the client picker.
        String branchId = BusiUtil.getValue(data, "BranchId");
        String branchName = BusiUtil.getValue(data, "BranchName");
        branchView.setText(branchId, branchName);
        clientSpinner.setBranchId(branchId);
        ((FormRemarkEditText) findViewById(R.id.saleRemark))
                .setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_SaleRemark));
        // The rows are drawn before the discount type is restored below, so the totals use
        // whatever discount field state exists at this point.
        refreshProductList();
        FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
        int discountType = data.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
        ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);

        // Discount type 0 restores a percentage; any other value restores a money amount.
        if (discountType == 0) {
            isDiscountRate = true;
            discountRate.setIsInputMoney(false);
            discountRate.setLabel("折扣率");
            discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
            discountRate.setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_DiscountRate));
        } else {
            isDiscountRate = false;
            discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
            discountRate.setLabel("折扣额");
            discountRate.setIsInputMoney(true);
            discountRate.setText(BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_DisAmt));
        }

        // 发货信息
        String receDate = BusiUtil.getValue(data, "ReceDate"); // 收货日期
        // Delivery data of the saved order decides whether send info starts on.
        String clientLink = BusiUtil.getValue(data, "ClientLink");  // 收货人姓名
        String clientTel = BusiUtil.getValue(data, "ClientTel");  // 收货人电话
        String receAddress = BusiUtil.getValue(data, "ReceAddress");  // 收货地址

        ImageView sendInfoImg = (ImageView) findViewById(R.id.send_image);
        DropDownView sendDate = (DropDownView) findViewById(R.id.send_date);  // 收货日期
        FormEditText linkMan = (FormEditText) findViewById(R.id.link_man);  // 收货人姓名
        FormEditText linkTel = (FormEditText) findViewById(R.id.link_tel);  // 收货人电话
        FormRemarkEditText receiptAddress = (FormRemarkEditText) findViewById(R.id.send_address);  // 收货地址

        if (StringUtil.isStringEmpty(receDate) && StringUtil.isStringEmpty(clientLink)
                && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(receAddress)) { // 原单无发货信息
            // With no delivery data on the order, send info starts off but its fields are
            // pre-filled from the client record and today's date, ready if it is switched on.
            isSendInfoOn = false;
            sendInfoImg.setImageResource(R.drawable.unable);
            findViewById(R.id.send_info_ll).setVisibility(View.GONE);
            findViewById(R.id.send_address_ll).setVisibility(View.GONE);

            // 使用客户档案中的联系信息
            String oldClientLink = BusiUtil.getValue(data, "OldClientLink");
            // Client record contact details are used as pre-fill only.
            String oldClientTel = BusiUtil.getValue(data, "OldClientTel");
            String oldClientAddress = BusiUtil.getValue(data, "OldClientAddress");
            sendDate.setText(CommonUtil.getNowDateStr());
            linkMan.setText(oldClientLink);
            linkTel.setText(oldClientTel);
            receiptAddress.setText(oldClientAddress);
        } else {
            isSendInfoOn = true;
            sendInfoImg.setImageResource(R.drawable.able);
            findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
            sendDate.setText(receDate);
            linkMan.setText(clientLink);
            linkTel.setText(clientTel);
            receiptAddress.setText(receAddress);
        }
        // 编辑时使用原单号
        if (editMode == 1) {
            // Editing keeps the order's number; copies get a new number from
            // queryBillNoAndCustomerList.
            String billNo = BusiUtil.getValue(data, "SaleNo");
            ((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
            ((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
        }
        // A stopped account is cleared with a warning; otherwise the order's account is reused,
        // and online orders fall back to the default account when it has no name.
        if ("1".equals(BusiUtil.getValue(data, "AccountIsStop"))) {
            AndroidUtil.showToastMessage(this, data.getString("AccountName") + "账户已停用，请重新选择结算账户", Toast.LENGTH_LONG);
            accountId = "";
            accountView.setText("", "");
        } else {
            accountId = BusiUtil.getValue(data, "AccountId");
            accountView.setText(accountId, data.getString("AccountName"));
            if (saleType == 2 && StringUtil.isStringEmpty(data.getString("AccountName"))) {
                accountId = BusiUtil.getValue(data, "DefaultAccountId");
                accountView.setText(accountId, data.getString("DefaultAccountName"));
            }
        }

        // 定金
        String orderAmt = BusiUtil.getValue(data, "Deposit");
        // The deposit is shown only when above zero, leaving the field empty otherwise.
        if (StringUtil.strToDouble(orderAmt) > 0.0) {
            ((FormEditText) findViewById(R.id.fet_order_amt)).setText(orderAmt);
        }
    }

    /**
     * A found barcode increments an existing row for that product and unit; a miss only toasts.
     */
    private void handleQuickScanResult(JSONObject json) {
        try {
            currentProduct = json.getJSONObject(BusinessData.PARAM_DATA);
            if (currentProduct.getBoolean("HasData")) {
                String productId = currentProduct.getString("ProductId");
                increaseProductCount(currentProduct, 1.0, productId);
                currentProduct = null;
            } else {
                AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the given count to the first row with the same product id and unit id and recomputes
     * its amount, e.g. 2 at 10.00 becomes 3 and 30.00; tax fields are not updated. Without a match
     * nothing is added, but the list is still redrawn.
     */
    private void increaseProductCount(JSONObject obj, double countPerMerchandise, String productId) {
        boolean isExist = false;
        if (listData != null && listData.size() != 0) {
            String saleUnitId;
            try {
                saleUnitId = obj.getString("UnitId");
            } catch (JSONException e) {
                e.printStackTrace();
                saleUnitId = "";
            }
            int length = listData.size();
            int index;
            for (index = 0; index < length; index++) {
                String productIdTemp = listData.get(index).get("ProductId").toString();
                String unitIdTemp = listData.get(index).get("ProductUnit").toString();
                if (productIdTemp.equals(productId) && saleUnitId.equals(unitIdTemp)) {
                    isExist = true;
                    break;
                }
            }
            if (isExist) {  // 如果存在同一个商品，则该商品的数量自动增加
                Map<String, Object> m = listData.get(index);
                String price = m.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
                double n = StringUtil.add(StringUtil.strToDouble(m.get(SaleModifyDataAdapter.PARAM_SaleCount).toString()), countPerMerchandise);
                double subAmt = StringUtil.strToDouble(price) * n;
                listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleCount,
                        StringUtil.doubleToStringForCount(n, UserLoginInfo.getInstances().getCountDecimalDigits()));
                listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleAmt,
                        StringUtil.parseMoneyEdit("" + subAmt, BaseActivity.MoneyDecimalDigits));
            }
        }

        refreshProductList();
    }

    /**
     * 添加或合并商品
     */
    private void addOrMergeProduct(JSONObject obj, double count, String salePrice,
                                   double totalPrice, String priceType,
                                   String warehouseId, String warehouseName) {
        // Same merge rule as addProductInforToListData, keyed on the product's UnitId and the
        // chosen warehouse. A match adds the count, rebuilds amounts at the default tax rate and
        // appends serial numbers; otherwise a new row is built from the product JSON and the
        // dialog values.
        if (listData == null) {
            listData = new ArrayList<Map<String, Object>>();
        }
        try {
            String price;
            if (StringUtil.isStringEmpty(salePrice)) {
                price = "0.00";
            } else {
                price = salePrice;
            }
            String productId = obj.getString("ProductId");
            String unitId = obj.getString("UnitId");
            int index = findProductIndex(productId, unitId, price, warehouseId);
            // Merge example: 3 already present at 10.00 plus 2 gives 5, SaleAmt 50.00 and, at a
            // default rate of 13, TaxAmt 6.50 and AfterTaxAmt 56.50.
            if (index != -1) {
                // 列表中已存在则直接修改数量和金额
                Map<String, Object> m = listData.get(index);
                double n = StringUtil.add(StringUtil.strToDouble(m.get("SaleCount").toString()), count);
                m.put("SaleCount", StringUtil.doubleToStringForCount(n, UserLoginInfo.getInstances().getCountDecimalDigits()));
                double subAmt = StringUtil.mul(n, StringUtil.strToDouble(price));
                // 税额、价税合计
                taxRateStr = defaultSaleTaxRate;
                double taxAmt = StringUtil.mul(subAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
                m.put("TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
                m.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + subAmt), BaseActivity.MoneyDecimalDigits));
                m.put("SaleAmt", StringUtil.parseMoneyEdit("" + subAmt, BaseActivity.MoneyDecimalDigits));
                // Serials are appended only when the existing row is serial-managed and already
                // holds an SNList.
                if ("1".equals(String.valueOf(m.get("SNManage"))) && m.containsKey("SNList")) { // 序列号商品
                    JSONArray snArr = obj.getJSONArray("SNList");
                    JSONArray oldSnArr = (JSONArray) m.get("SNList");
                    for (int j = 0; j < snArr.length(); j++) {
                        oldSnArr.put(snArr.get(j));
                    }
                }
            } else {
                // 不存在则直接添加到列表中
                Map<String, Object> detail = new HashMap<String, Object>();
                int snManage = obj.getInt("SNManage");
                String productCode = obj.getString("ProductCode");
                String productName = obj.getString("ProductName");
                String lowSalePrice = obj.getString("LowerPrice");
                double lowSalePriceDouble = StringUtil.strToDouble(lowSalePrice);
                String pfPrice = obj.getString("PFPrice");
                String productForm = obj.getString("ProductForm");
                String barCode;
                String unitName;
                String unitRatio;
                // 条形码是否为主条形码
                if ("0".equals(BusiUtil.getValue(obj, "IsMain"))) {  // 非主条形码
                    // A scan of a non-main barcode takes barcode, unit name, ratio and unit id
                    // from the cur-prefixed fields, so the new row's unit can differ from the
                    // UnitId used for the lookup above.
                    barCode = obj.getString("curBarCode");
                    unitName = obj.getString("curUnitName");
                    unitRatio = obj.getString("curUnitRatio");
                    unitId = obj.getString("curUnitId");
                } else {
                    barCode = obj.getString("BarCode");
                    unitName = obj.getString("UnitName");
                    unitRatio = obj.getString("UnitRatio");
                }
                if (StringUtil.isStringEmpty(price)) {
                    price = "0.00";
                }
                String isDecimal = obj.getString("IsDecimal");
                String contactId = UserLoginInfo.getInstances().getContactId();
                String sobId = UserLoginInfo.getInstances().getSobId();
                String stockCount = obj.getString("CurStoreCount");
                double priceDouble = StringUtil.strToDouble(price);

                // 计算税额、价税合计
                taxRateStr = defaultSaleTaxRate;
                // Tax is the rate times the given total, e.g. 13 on 200 gives 26.00 and an
                // after-tax amount of 226.00; the total is used as given rather than recomputed
                // from count and price.
                double taxAmt = StringUtil.strToDouble(taxRateStr) * totalPrice / 100.0;
                String taxAmtStr = StringUtil.parseMoneyEdit(taxAmt + "", BaseActivity.MoneyDecimalDigits);
                afterTaxTotal = StringUtil.parseMoneyEdit((taxAmt + totalPrice) + "", BaseActivity.MoneyDecimalDigits);

                detail.put("SNManage", snManage);
                detail.put("TaxRate", taxRateStr);  // 税率
                detail.put("TaxAmt", taxAmtStr);  // 税额
                detail.put("AfterTaxAmt", afterTaxTotal);  // 含税金额
                detail.put("ProductCode", productCode);
                detail.put("ProductUnit", unitId);
                detail.put("BarCode", barCode);
                detail.put("PFPrice", pfPrice);
                detail.put("ProductName", productName);
                detail.put("ProductForm", productForm);
                detail.put("PropertyList", BusiUtil.getValue(obj, "PropertyList"));
                detail.put("ProductUnitName", unitName);
                detail.put("UnitRatio", unitRatio);
                detail.put("ProductId", productId);
                if (StringUtil.isStringNotEmpty(priceType)) {
                    detail.put("PriceType", priceType);
                }
                detail.put("SaleAmt", StringUtil.parseMoneyEdit("" + totalPrice, BaseActivity.MoneyDecimalDigits));
                detail.put("SalePrice", StringUtil.parseMoneyEdit(price, BaseActivity.MoneyDecimalDigits));
                detail.put("SaleCount", StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));
                detail.put("ContactId", contactId);
                detail.put("IsDecimal", isDecimal);
                detail.put("CurStoreCount", stockCount);
                detail.put("LowSalePrice", lowSalePrice);
                detail.put("SOBId", sobId);
                detail.put("WarehouseId", warehouseId);
                detail.put("WarehouseName", warehouseName);
                // With detail discount on, the row's discount rate is computed from the list price
                // of the current sale type and the chosen price.
                if (isDetailDiscountOn) {
                    if (isRetailSale) { // 零售
                        detail.put("DiscountRate", ProductUtils.computeDiscountRate(obj.getString("LSPrice"), price));
                    } else {
                        detail.put("DiscountRate", ProductUtils.computeDiscountRate(obj.getString("NormalPFPrice"), price));
                    }
                }
                // RefPrice keeps the list price of the current sale type for the product editor
                // and for repricing.
                if (isRetailSale)  // 零售原价
                    detail.put("RefPrice", obj.getString("LSPrice"));
                else  // 批发原价
                    detail.put("RefPrice", obj.getString("NormalPFPrice"));
                // A price below the minimum only warns here; the row is still added and later
                // shown in red.
                if (checkSalePriceMode == 1 && priceDouble < lowSalePriceDouble) {
                    AndroidUtil.showToastMessage(this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
                }
                listData.add(detail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        if (reloadOnRestart) {
            refreshProductList();
        } else {
            reloadOnRestart = true;
        }
        super.onRestart();
    }

    /**
     * 刷新商品列表中的数据
     */
    private void refreshProductList() {
        // Shows the list, totals and buttons only while rows exist, recomputes money before
        // drawing the rows, and enables the save and overflow buttons; an empty list hides all of
        // them.
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        if (listData.size() > 0) {
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            warehouseView.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            calculateMoney();
            renderProductList();
            // The first time rows appear, the base information block collapses behind the show
            // button; this happens once per screen.
            if (!isBaseInfoHidden) {
                findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                findViewById(R.id.sale_type_line).setVisibility(View.GONE);
                findViewById(R.id.base_info).setVisibility(View.GONE);
                isBaseInfoHidden = true;
            }
            ((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() + "种");
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            titleBarView.setBtnRightFirst(true);
            titleBarView.setBtnRightThird(true);
        } else {
            findViewById(R.id.listView).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((TextView) findViewById(R.id.txt_product_tip)).setText("");
            findViewById(R.id.has_product_line).setVisibility(View.GONE);
            titleBarView.setBtnRightFirst(false);
            titleBarView.setBtnRightThird(false);
        }

        // The filter flags set by setFormData stay set, so the toast about dropped stopped or
        // deleted items repeats on every refresh.
        if (hasDisabledProduct || hasDeletedProduct) {
            if (hasDisabledPackage) {
                AndroidUtil.showToastMessage(this, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。", Toast.LENGTH_LONG);
            } else {
                AndroidUtil.showToastMessage(this, "已为您过滤原单据中删除/停用的商品。", Toast.LENGTH_LONG);
            }
        } else if (hasDisabledPackage) {
            AndroidUtil.showToastMessage(this, "已为您过滤原单据中包含停用商品的套餐。", Toast.LENGTH_LONG);
        }
    }

    private void renderProductList() {
        // Rebuilds every row view from scratch and replaces productItemViews, keeping its indexes
        // aligned with listData.
        LinearLayout productsView = (LinearLayout) findViewById(R.id.listView);
        productsView.removeAllViews();
        productItemViews = new ArrayList<View>();
        int length = listData.size();
        double totalCount = 0.0;
        int lowSalePriceCount = 0;  // 低于最低销售价的个数
        for (int i = 0; i < length; i++) {
            View item = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
            final Map<String, Object> m = listData.get(i);
            if (i == 0) {
                item.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }

            String propertyStr = "";
            String form;
            if (m.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)) {
                form = String.valueOf(m.get(SaleModifyDataAdapter.PARAM_ProductForm));
            } else {
                form = "";
            }
            if (m.containsKey("PropertyList")) {
                propertyStr = BusiUtil.formatPropertyList(m.get("PropertyList").toString());
            }

            TextView productNameTxt = (TextView) item.findViewById(R.id.productName);
            productNameTxt.setMaxWidth((int) (0.75 * AndroidUtil.getScreenWidth(this)));
            productNameTxt.setText(String.valueOf(m.get(SaleModifyDataAdapter.PARAM_ProductName))
                    + (StringUtil.isStringEmpty(form) ? "" : "/" + form)
                    + (StringUtil.isStringEmpty(propertyStr) ? "" : "/" + propertyStr));
            if (StringUtil.isStringNotEmpty(String.valueOf(m.get("SaleRemark"))))
                item.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
            TextView productIdTxt = (TextView) item.findViewById(R.id.product_id);
            final String productId = m.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
            productIdTxt.setText(productId);
            // 商品的出库仓库
            TextView tvProductWarehouse = (TextView) item.findViewById(R.id.tv_product_warehouse);
            // A row blanked by the permission filter shows an empty warehouse; a row with an empty
            // id gets the reserve label written into the row and shown.
            if (m.containsKey("IsBlank")) {
                tvProductWarehouse.setVisibility(View.VISIBLE);
            } else if (m.containsKey("WarehouseId")) {
                tvProductWarehouse.setVisibility(View.VISIBLE);
                if (StringUtil.isStringEmpty(m.get("WarehouseId").toString()))
                    m.put("WarehouseName", "预订");
                tvProductWarehouse.setText(m.get("WarehouseName").toString());
            }
            ((TextView) item.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneyView(
                    m.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString(), BaseActivity.MoneyDecimalDigits));
            ((TextView) item.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(
                    m.get(SaleModifyDataAdapter.PARAM_SalePrice).toString(), BaseActivity.MoneyDecimalDigits));

            double itemCount = StringUtil.strToDouble(m.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            totalCount += itemCount;
            String count = StringUtil.getCountByUnit(itemCount,
                    m.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
            String productUnitName = BusiUtil.getValueFromMap(m, SaleModifyDataAdapter.PARAM_ProductUnitName);  // 单位(新单位)
            String unitName = StringUtil.isStringEmpty(productUnitName) && m.containsKey("UnitName")  // 单位(旧单位)
                    ? m.get("UnitName").toString() : productUnitName;
            // A non-empty PTId marks a package row; it shows the package badge and opens the
            // package editor.
            final String ptId = BusiUtil.getValueFromMap(m, "PTId");  // 套餐的内码
            if (StringUtil.isStringNotEmpty(ptId)) {
                item.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
            } else {
                item.findViewById(R.id.is_package_state).setVisibility(View.GONE);
            }
            ((TextView) item.findViewById(R.id.count)).setText(count + StringUtil.replaceNullStr(unitName));
            // The row index is captured for the editor result and for deletion, so it is valid
            // only until the list changes and is redrawn.
            final int position = i;
            item.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (m.containsKey("SaleRemark")) {
                        intent.putExtra("SaleRemark", m.get("SaleRemark").toString());
                    }
                    // OweState 1 when the row is a reserve row or negative inventory is allowed, 0
                    // otherwise; it goes to both editors.
                    int oweState = StringUtil.isStringEmpty(BusiUtil.getValueFromMap(m, "WarehouseId"))
                            || UserLoginInfo.getInstances().getIsAllowNegativeInventory() ? 1 : 0;
                    // Package rows open the package editor under request code 112; plain rows open
                    // the product editor under 111.
                    if (StringUtil.isStringNotEmpty(ptId)) {  // 套餐商品
                        intent.setAction(WiseActions.saleProductPackageEdit_Action);
                        intent.putExtra("PTId", ptId);
                        intent.putExtra("SaleCount", m.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                        intent.putExtra("SalePrice", m.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
                        intent.putExtra("TaxRate", m.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
                        intent.putExtra("TaxAmt", m.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
                        intent.putExtra("ActionType", "com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
                        intent.putExtra("Position", position);
                        intent.putExtra("ProductName", m.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
                        intent.putExtra("RefPrice", BusiUtil.getValueFromMap(m, "RefPrice"));
                        intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(m, "PackageDetail"));
                        intent.putExtra("OweState", oweState);
                        intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(m, "WarehouseId"));
                        if (isDetailDiscountOn) {
                            intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(m, "DiscountRate"));
                        }
                        startActivityForResult(intent, 112);
                    } else {  // 普通商品
                        intent.putExtra("ProductId", productId);
                        intent.putExtra("SaleCount", m.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                        intent.putExtra("SalePrice", m.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
                        intent.putExtra("TaxRate", m.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
                        intent.putExtra("TaxAmt", m.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
                        intent.putExtra("UnitId", m.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
                        intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(m, "WarehouseId"));
                        intent.putExtra("WarehouseName", BusiUtil.getValueFromMap(m, "WarehouseName"));
                        String itemUnitName = "";
                        if (m.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)) {  // 单位(新单位)
                            itemUnitName = m.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
                        } else if (m.containsKey("UnitName")) {  // 单位(旧单位)
                            itemUnitName = m.get("UnitName").toString();
                        }
                        intent.putExtra("UnitName", itemUnitName);
                        intent.putExtra("IsDecimal", m.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
                        intent.putExtra("Position", position);
                        intent.putExtra("IsSaleType", isRetailSale);
                        intent.putExtra("OweState", oweState);
                        if (saleType == 2) {
                            intent.putExtra("SaleType", saleType);
                        }
                        intent.putExtra("IsCheckSalePrice", checkSalePriceMode);
                        // 旧单据PriceType为空时，按零售/批发给默认价格类型
                        if (isRetailSale) {
                            // Older orders without PriceType default to 1 for retail and 2 for
                            // wholesale.
                            intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(m, "PriceType"), "1"));
                        } else {
                            intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(m, "PriceType"), "2"));
                        }
                        intent.putExtra("RefPrice", BusiUtil.getValueFromMap(m, "RefPrice"));
                        intent.putExtra("ContactName", clientSpinner.getText());
                        intent.putExtra("BranchId", branchView.getSelectValue());  // 选择的分店
                        intent.putExtra("SingleStockCount", BusiUtil.getValueFromMap(m, "CurStoreCount"));  // 商品的当前库存
                        intent.putExtra("ClientRank", clientRank);
                        if (isDetailDiscountOn) {
                            intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(m, "DiscountRate"));
                        }
                        intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderProductEdit");
                        reloadOnRestart = true;
                        startActivityForResult(intent, 111);
                    }
                }
            });
            // A long press asks for confirmation and then removes the row by its captured
            // position.
            item.findViewById(R.id.item_main).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listData.remove(position);
                            refreshProductList();
                        }
                    });
                    return true;
                }
            });

            // With price checking on, prices below LowSalePrice, or LowerPrice on loaded orders,
            // turn red and are counted. With neither key the bound stays Double.MAX_VALUE, so any
            // price is flagged.
            if (checkSalePriceMode == 1) {
                double lowPriceDouble = Double.MAX_VALUE;
                if (m.containsKey("LowSalePrice")) {
                    lowPriceDouble = StringUtil.strToDouble(m.get("LowSalePrice").toString());
                } else if (m.containsKey("LowerPrice")) {
                    lowPriceDouble = StringUtil.strToDouble(m.get("LowerPrice").toString());
                }
                if (StringUtil.strToDouble(m.get("SalePrice").toString()) < lowPriceDouble) {
                    ((TextView) item.findViewById(R.id.price)).setTextColor(Color.RED);
                    lowSalePriceCount++;
                }
            }
            productItemViews.add(item);
            productsView.addView(item);
        }
        // One toast covers all red prices.
        if (lowSalePriceCount > 0) {
            AndroidUtil.showToastMessage(this, "单价标红的商品，低于最低销售价。", Toast.LENGTH_LONG);
        }
        ((FormEditText) findViewById(R.id.total_product_count)).setText(
                StringUtil.formatCount(totalCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
    }

    /**
     * With sale tax on, sums each row's tax scaled by the order discount: 100 at 13 is 13, and a
     * 90 percent rate makes it 11.70. In amount mode each row's tax is scaled by (total -
     * discount) / total, e.g. 200 with 20 off gives 0.9. An empty rate leaves tax unscaled; an
     * empty amount keeps it only while the goods total is non-zero.
     */
    private void updateTaxAmount() {
        // 开启税额时，按整单折扣计算累计税额
        if (1 == isOpenSaleTaxRate) {
            double taxAmt = 0.0;  // 累计税额
            String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            int rows = listData.size();
            for (int i = 0; i < rows; i++) {
                Map<String, Object> m = listData.get(i);
                String saleTotal = StringUtil.objectToDoubleString(m.get(SaleModifyDataAdapter.PARAM_SaleAmt));  // 商品合计金额
                String taxRate = StringUtil.objectToDoubleString(m.get(SaleModifyDataAdapter.PARAM_TaxRate));  // 商品税率
                double saleTotalDouble = StringUtil.strToDouble(saleTotal);
                double taxAmtOne = StringUtil.strToDouble(taxRate) * saleTotalDouble / 100.0;  // 商品税额
                if (isDiscountRate) {
                    taxAmt = StringUtil.isInputNumberAllowZero(discountRate)
                            ? taxAmtOne * StringUtil.strToDouble(discountRate).doubleValue() / 100.0 + taxAmt
                            : taxAmtOne + taxAmt;
                } else if (StringUtil.isInputNumberAllowZero(discountRate)) {  // 折扣额
                    // In amount mode a zero goods total adds no tax for the row.
                    double totalSale = StringUtil.strToDouble(totalAmt);
                    if (totalSale != 0.0) {
                        taxAmt = taxAmtOne * ((totalSale - StringUtil.strToDouble(discountRate)) / totalSale) + taxAmt;
                    }
                } else if (StringUtil.strToDouble(totalAmt).doubleValue() != 0.0) {  // 折扣额输入为空时
                    taxAmt = taxAmtOne + taxAmt;
                }
            }
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
        } else {  // 不开启税额
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
            findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
        }
    }

    // 计算总金额
    public void calculateMoney() {
        // Totals every row twice: SaleAmt, and SaleAmt with its own tax. E.g. 100 at 13 and 50 at
        // 0 give a goods total of 150.00 and a taxed total of 163.00; both feed the tax and
        // receivable calculations that follow.
        Double priceTotal = 0.0;
        Double priceTotalWithTax = 0.0;
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> m = listData.get(i);
            String saleTotalStr = String.valueOf(m.get(SaleModifyDataAdapter.PARAM_SaleAmt));
            String taxRate = String.valueOf(m.get(SaleModifyDataAdapter.PARAM_TaxRate));
            priceTotalWithTax = priceTotalWithTax + (StringUtil.strToDouble(saleTotalStr)
                    + StringUtil.strToDouble(saleTotalStr) * StringUtil.strToDouble(taxRate) / 100.0);  // 含税合计
            priceTotal = StringUtil.strToDouble(saleTotalStr) + priceTotal;
        }

        totalAmtWithTax = StringUtil.parseMoneyEdit("" + priceTotalWithTax, BaseActivity.MoneyDecimalDigits);
        totalAmt = StringUtil.parseMoneyEdit("" + priceTotal, BaseActivity.MoneyDecimalDigits);
        ((FormEditText) findViewById(R.id.saleAmt)).setText(totalAmt);
        updateTaxAmount();
        calculate();
    }

    // 计算应收款：应收 = 优惠后金额 + 其他费用
    public void calculate() {
        // Receivable is the discounted taxed total plus other charges. Rate mode multiplies by
        // rate / 100; amount mode multiplies by (goods total - amount) / goods total, e.g. 163 *
        // (150 - 15) / 150 = 146.70, plus 10 of charges gives 156.70. An empty discount leaves the
        // taxed total unchanged.
        FormEditText discountRateEdit = (FormEditText) findViewById(R.id.discountRate);
        FormEditText recAmtEdit = (FormEditText) findViewById(R.id.sale_shouldPayAmt);
        String discountRateAmt = discountRateEdit.getText();
        if (StringUtil.isInputNumberAllowZero(discountRateAmt)) {
            double discountedAmt;
            if (isDiscountRate) {  // 折扣率
                discountedAmt = StringUtil.strToDouble(discountRateAmt) * StringUtil.strToDouble(totalAmtWithTax) / 100.0;
            } else {  // 折扣额
                double ratio;
                if (StringUtil.strToDouble(totalAmt).doubleValue() != 0.0)
                    ratio = (StringUtil.strToDouble(totalAmt).doubleValue() - StringUtil.strToDouble(discountRateAmt).doubleValue())
                            / StringUtil.strToDouble(totalAmt).doubleValue();
                else
                    ratio = 1.0;
                discountedAmt = ratio * StringUtil.strToDouble(totalAmtWithTax);
            }
            recAmtEdit.setText(StringUtil.parseMoneyEdit("" + (discountedAmt + StringUtil.strToDouble(otherAmtEdit.getText())),
                    BaseActivity.MoneyDecimalDigits));
        } else {  // 折扣为空时
            recAmtEdit.setText(StringUtil.parseMoneyEdit("" + (StringUtil.strToDouble(totalAmtWithTax)
                    + StringUtil.strToDouble(otherAmtEdit.getText())), BaseActivity.MoneyDecimalDigits));
        }

        String shouldPayAmt = recAmtEdit.getText();
        // Odd-amount rounding applies only when enabled and not for online orders; the rounded
        // figure goes to both total fields and the removed part is shown separately.
        if (UserLoginInfo.getInstances().getOddProcess() != 0 && saleType != 2) {
            // 按设置进行抹零
            String[] result = splitOddAmount(shouldPayAmt);
            FormEditText fractionAmt = (FormEditText) findViewById(R.id.fet_fraction_amt);
            fractionAmt.setText(result[1]);
            fractionAmt.setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(result[0]);
            recAmtEdit.setText(result[0]);
        } else {
            ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(shouldPayAmt);
        }
    }

    /**
     * 拆分抹零后金额与抹零金额
     */
    private String[] splitOddAmount(String amount) {
        // Returns the kept amount and the removed part. Settings 1 and 2 call eraseOdd with 1 or 0
        // digits, 3 and 4 round to 1 or 0 digits; the removed part is the original minus the kept
        // amount, e.g. keeping 156.70 of 156.74 leaves 0.04.
        String[] result = new String[2];
        int oddProcess = UserLoginInfo.getInstances().getOddProcess();
        if (oddProcess == 0) {
            result[0] = amount;
            result[1] = DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits());
        } else {
            if (oddProcess == 1) {
                result[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (oddProcess == 2) {
                result[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (oddProcess == 3) {
                result[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (oddProcess == 4) {
                result[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            }
            result[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(amount, result[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
        }
        return result;
    }

    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the unsaved-data confirmation instead of closing at
        // once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each shown caller passes false, so confirming clears the list and serial map and finishes;
     * an empty list closes without asking.
     */
    private void confirmExit(final boolean goToList) {
        if (listData.size() <= 0) {
            finish();
            listData.clear();
        } else {
            confirm("您的数据未保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (goToList) {
                        goToSaleList();
                    } else {
                        listData.clear();
                        BaseActivity.allSnMap = null;
                        finish();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
        }
    }

    /**
     * Only checks that some client text is present.
     */
    private boolean checkCustomerSelected() {
        boolean successful = true;
        if (!StringUtil.isStringNotEmpty(clientSpinner.getText())) {
            Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG).show();
            successful = false;
        }
        return successful;
    }

    /**
     * 选择商品
     */
    private void openProductSelect() {
        // Requires a client, resets the serial list and the current tax rate, and opens the
        // product picker for multi-warehouse use under request code 4.
        if (checkCustomerSelected()) {
            // 重置序列号列表
            snJSONArrayPerMerchandise = null;
            taxRateStr = defaultSaleTaxRate;
            Intent intent = new Intent();
            intent.setAction("com.obbedor.wise.seller.order.action.MerchandiseSaleOrderSelectList");
            intent.putExtra("IsSaleType", isRetailSale);
            intent.putExtra("IsCheckSalePrice", checkSalePriceMode);
            intent.putExtra("ContactName", clientSpinner.getText());
            intent.putExtra("ClientName", clientInput.getText().toString());
            intent.putExtra("BranchId", branchView.getSelectValue());
            intent.putExtra("ForMultiWarehouse", true);
            intent.putExtra("ClientRank", clientRank);
            intent.putExtra("IsOpenSaleDetailDiscount", isDetailDiscountOn);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * 打开条码扫描
     */
    private void openBarcodeScan() {
        // Drops any previous scan dialog so the next scan builds a fresh one with the default
        // warehouse; results come back under request code 12.
        if (scanDialog != null)
            scanDialog = null;
        if (checkCustomerSelected()) {
            if (IsOpenIO != 0) {
                Intent intent = new Intent(WiseActions.Scan_Action);
                intent.putExtra("IsBusiContinuousScan", true);
                intent.putExtra("WarehouseId", defaultWarehouseId);
                intent.putExtra("BranchId", branchView.getSelectValue());
                intent.putExtra("BillType", 3);
                intent.putExtra("class", SaleOrderAddForMultiWarehouseActivity.class.getName());
                intent.putExtra("SaleType", isRetailSale ? 0 : 1);
                intent.putExtra("ContactName", clientSpinner.getText());
                intent.putExtra("IsMultiWarehouse", true);
                startActivityForResult(intent, 12);
            } else {
                Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
                intent.putExtra("IsBusiContinuousScan", true);
                intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                intent.putExtra("IsNoWarehouseScan", true);
                intent.putExtra("isSaleType", isRetailSale);
                intent.putExtra("class", SaleOrderAddForMultiWarehouseActivity.class.getName());
                intent.putExtra("IsCheckSalePrice", checkSalePriceMode);
                intent.putExtra("WarehouseId", defaultWarehouseId);
                intent.putExtra("BranchId", branchView.getSelectValue());
                intent.putExtra("IsSale", isRetailSale);
                intent.putExtra("BillType", 3);
                intent.putExtra("SaleType", isRetailSale ? 0 : 1);
                intent.putExtra("ContactName", clientSpinner.getText());
                intent.putExtra("IsMultiWarehouse", true);
                startActivityForResult(intent, 12);
            }
        }
        reloadOnRestart = true;
    }

    /**
     * 选择款号
     */
    private void openProductModelSelect() {
        // Product-model picker; its return under request code 1000 redraws the list.
        if (checkCustomerSelected()) {
            Intent intent = new Intent();
            intent.putExtra("IsSaleType", isRetailSale);
            intent.putExtra("IsMultiWarehouse", true);
            intent.setAction("com.obbedor.wise.seller.order.action.ProductModelSelectList");
            startActivityForResult(intent, 1000);
        }
    }

    /**
     * 打开经手人选择
     */
    private void openSaleUserSelect() {
        // Opens the sale-user picker with the current user as fallback selection and the
        // warehouses used by rows, so the picker can check that user's warehouse permissions.
        Intent intent = new Intent();
        intent.putExtra("SelectedId", StringUtil.isStringEmpty(saleUserId) ? UserLoginInfo.getInstances().getUserId() : saleUserId);
        intent.putExtra("ActionType", "3");
        intent.putExtra("SelectType", "1");
        intent.putExtra("BranchId", branchView.getSelectValue());  // 分店ID
        intent.putExtra("WarehouseId", getWarehouseIdsString());
        intent.putExtra("IsEmployee", isEmployeeSaleUser);
        intent.putExtra("VerifyWarehousePerm", saleUserView.getVerifyWarehousePerm());
        intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
        intent.putExtra("ShowLookOther", true);
        if (2 == BusiUtil.getProductType())
            intent.setAction(WiseActions.CommonHasHeadSelect_Action);
        else
            intent.setAction(WiseActions.SelectOperaterList_Action);

        startActivityForResult(intent, 3);
        reloadOnRestart = false;
    }

    /**
     * 商品所选仓库Id，逗号分隔
     */
    private String getWarehouseIdsString() {
        // Joins distinct non-empty warehouse ids with commas, e.g. W1 and W2 give "W1,W2" in
        // HashSet order; an empty list gives an empty string.
        String warehouseIdsString = "";
        Set<String> warehouseIds = new HashSet<String>();
        for (Map<String, Object> item : listData) {
            String warehouseId = item.get("WarehouseId").toString();
            if (StringUtil.isStringNotEmpty(warehouseId))
                warehouseIds.add(warehouseId);
        }
        Iterator<String> it = warehouseIds.iterator();
        while (it.hasNext()) {
            String item = it.next();
            warehouseIdsString = it.hasNext() ? warehouseIdsString + item + "," : warehouseIdsString + item;
        }
        return warehouseIdsString;
    }

    /**
     * 显示基本信息
     */
    private void showBaseData() {
        // Expands the base information. New orders show the sale type as plain text; edit and copy
        // show the toggle image. The branch is locked here.
        findViewById(R.id.show_base_data).setVisibility(View.GONE);
        clientSpinner.showLine(true);
        FormEditText billNoEdit = (FormEditText) findViewById(R.id.BillNo);  // 销售单号
        billNoEdit.setState(false, false);
        billNoEdit.setVisibility(View.VISIBLE);
        findViewById(R.id.busi_no_ll).setVisibility(View.VISIBLE);
        findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
        findViewById(R.id.base_info).setVisibility(View.VISIBLE);  // 基本信息
        findViewById(R.id.client_line).setVisibility(View.GONE);
        ImageView saleTypeImg = (ImageView) findViewById(R.id.sale_type_img);  // 销售类型图片（零售/批发）
        TextView saleTypeStr = (TextView) findViewById(R.id.sale_type_str);
        if (editMode != 1 && editMode != 2) {  // 新增
            saleTypeImg.setVisibility(View.GONE);
            saleTypeStr.setVisibility(View.VISIBLE);
            findViewById(R.id.sale_type_str_ll).setVisibility(View.VISIBLE);
            saleTypeStr.setTextColor(getResources().getColor(R.color.detail_content));
            if (isRetailSale)
                saleTypeStr.setText("零售");
            else
                saleTypeStr.setText("批发");
        } else {  // 编辑、复制
            saleTypeImg.setVisibility(View.VISIBLE);
            saleTypeStr.setVisibility(View.GONE);
            findViewById(R.id.sale_type_str_ll).setVisibility(View.GONE);
            if (isRetailSale)  // 零售
                saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
            else  // 批发
                saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
        }

        branchView.setState(false, false);
        branchView.setArrawVisible(false);
        branchView.setFirstLineVisiable(true);
        branchView.setEnabled(false);

        ((TextView) findViewById(R.id.sale_type)).setTextColor(getResources().getColor(R.color.detail_label));
    }

    /**
     * 切换折扣类型
     */
    private void toggleDiscountType() {
        // Switches between rate and amount modes and resets the field to its neutral value, 100
        // percent or 0.00, so the switch itself applies no discount before recalculating.
        ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
        FormEditText discountType = (FormEditText) findViewById(R.id.discountRate);
        if (isDiscountRate) {
            discountType.setLabel("折扣额（元）");
            discountType.setIsInputMoney(true);
            isDiscountRate = false;
            discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
            discountType.setText("0.00");
        } else {
            discountType.setLabel("折扣率（%）");
            isDiscountRate = true;
            discountType.setText("100");
            discountType.setIsInputMoney(false);
            discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
            discountType.setText("100");
        }
        calculate();
        updateTaxAmount();
    }

    /**
     * 切换销售类型
     */
    private void toggleSaleType() {
        // The new type takes effect only with price permission for it. New orders recalculate
        // only; edit and copy reprice every plain row and redraw.
        ImageView saleImage = (ImageView) findViewById(R.id.sale_type_img);
        if (isRetailSale) {
            isRetailSale = false;
            saleImage.setImageResource(R.drawable.icon_sale_type_pf);
        } else {
            isRetailSale = true;
            saleImage.setImageResource(R.drawable.icon_sale_type_sale);
        }
        if (isRetailSale && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) || !isRetailSale && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
            if (editMode != 1 && editMode != 2) {
                calculate();
            } else {
                // 编辑、复制时需要重新计算价格
                recalcProductPrices();
                refreshProductList();
            }
        }
    }

    /**
     * Reprices plain rows; package rows are left alone. Priority: NearPrice while the original
     * client is still chosen, then the price for the client's rank 1, 2 or 3, then the retail or
     * wholesale price, falling back to RefPrice.
     */
    private void recalcProductPrices() {
        if (listData != null && listData.size() > 0) {
            int len = listData.size();
            for (int i = 0; i < len; i++) {
                Map<String, Object> m = listData.get(i);
                // 此处为普通商品
                if (!m.containsKey("PTId") || !StringUtil.isStringNotEmpty(m.get("PTId").toString())) {
                    // The new amount is count times the chosen price, and tax uses the row's own
                    // TaxRate.
                    double unitCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "SaleCount"));
                    double salePrice;
                    int priceType;
                    if (m.containsKey("NearPrice") && originalClientName.equals(clientSpinner.getText())) {
                        salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "NearPrice"));
                        priceType = 3;
                    } else if (clientRank.equals("1") && m.containsKey("PFPrice1") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(m, "PFPrice1"))) {
                        salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "PFPrice1"));
                        priceType = 99;
                    } else if (clientRank.equals("2") && m.containsKey("PFPrice2") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(m, "PFPrice2"))) {
                        salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "PFPrice2"));
                        priceType = 99;
                    } else if (clientRank.equals("3") && m.containsKey("PFPrice3") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(m, "PFPrice3"))) {
                        salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "PFPrice3"));
                        priceType = 99;
                    } else if (isRetailSale) {
                        if (m.containsKey("ProductSalePrice"))  // 零售
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "ProductSalePrice"));
                        else
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "RefPrice"));
                        priceType = 1;
                    } else {
                        if (m.containsKey("PFPrice"))  // 批发
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "PFPrice"));
                        else
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "RefPrice"));
                        priceType = 2;
                    }

                    // The list price for the discount rate follows the sale type and falls back to
                    // the existing RefPrice.
                    String refPrice;
                    if (isRetailSale) {  // 零售
                        if (m.containsKey("ProductSalePrice"))
                            refPrice = BusiUtil.getValueFromMap(m, "ProductSalePrice");
                        else
                            refPrice = BusiUtil.getValueFromMap(m, "RefPrice");
                    } else if (m.containsKey("PFPrice")) {  // 批发
                        refPrice = BusiUtil.getValueFromMap(m, "PFPrice");
                    } else {
                        refPrice = BusiUtil.getValueFromMap(m, "RefPrice");
                    }

                    // 设置合计金额，售价，价格类型
                    double lineTotal = StringUtil.mul(unitCount, salePrice);
                    double taxAmt = StringUtil.mul(lineTotal,
                            StringUtil.div(StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "TaxRate")).doubleValue(), 100.0));
                    double afterTaxAmt = StringUtil.add(lineTotal, taxAmt);
                    m.put("PriceType", priceType + "");
                    m.put("SalePrice", "" + salePrice);
                    // Discount rate is price / list price * 100 with two decimals, e.g. 45 against
                    // 50 gives 90.00; a zero list price gives 100.00.
                    if (isDetailDiscountOn) {
                        if (StringUtil.strToDouble(refPrice).doubleValue() == 0.0) {
                            m.put("DiscountRate", "100.00");
                        } else {
                            m.put("DiscountRate", DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(salePrice,
                                    StringUtil.strToDouble(refPrice).doubleValue()), 100.0), 2));
                        }
                    }
                    m.put("RefPrice", "" + refPrice);
                    m.put("SaleAmt", "" + lineTotal);
                    m.put("TaxAmt", "" + taxAmt);
                    m.put("AfterTaxAmt", "" + afterTaxAmt);
                }
            }
        }
    }

    /**
     * 切换是否发货
     */
    private void toggleSendInfo() {
        // Flips send info, shows or hides its sections, sets today's date when turning on, and
        // stores the choice per user.
        ImageView sendInfo = (ImageView) findViewById(R.id.send_image);
        if (isSendInfoOn) {
            isSendInfoOn = false;
            sendInfo.setImageResource(R.drawable.unable);
            findViewById(R.id.send_info_ll).setVisibility(View.GONE);
            findViewById(R.id.send_address_ll).setVisibility(View.GONE);
        } else {
            isSendInfoOn = true;
            sendInfo.setImageResource(R.drawable.able);
            findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
            ((DropDownView) findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
        }
        getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit()
                .putBoolean(sendKey + userKeyHash, isSendInfoOn).commit();
        calculate();
        updateTaxAmount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_product:  // 商品添加
                openProductSelect();
                break;
            case R.id.product_model_btn:
                openProductModelSelect();
                break;
            case R.id.code_btn:
                openBarcodeScan();
                // The scan screen also reads these static defaults for the warehouse.
                PdaScanActivity.defaultWarehouseid = defaultWarehouseId;
                PdaScanActivity.defaultWarehouseName = defaultWarehouseName;
                break;
            case R.id.branch: {
                // 选择分店
                DropDownView ddvBranch = (DropDownView) findViewById(R.id.branch);
                Intent intent = new Intent();
                String branchId = ddvBranch.getSelectValue();
                String branchName = ddvBranch.getText();
                intent.putExtra("SelectedId", branchId);
                intent.putExtra("Name", branchName);
                intent.putExtra("ClassType", WiseActions.AddWarehouse_Action);
                intent.setAction(WiseActions.CommonSelect_Action);
                startActivityForResult(intent, 140);
                break;
            }
            // Account picker under request code 2; the returned id and name go to the account
            // view.
            case R.id.account: {
                Intent intent = new Intent();
                intent.putExtra("SelectedId", accountId);
                intent.putExtra("SelectType", "1");
                intent.putExtra("ActionType", "2");
                intent.putExtra("ShowPayAccount", false);
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent, 2);
                reloadOnRestart = false;
                break;
            }
            case R.id.more_btn: {
                Button moreBtn = (Button) findViewById(R.id.more_btn);
                ((LinearLayout) findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.GONE);
                break;
            }
            case R.id.show_base_data:
                showBaseData();
                break;
            case R.id.saleUser:
                openSaleUserSelect();
                break;
            case R.id.sale_type_img:
                toggleSaleType();
                break;
            case R.id.discount_type_img:
                toggleDiscountType();
                break;
            case R.id.send_image:
                toggleSendInfo();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.et_hide).requestFocus();
        if (findViewById(R.id.sync_to_client_info).getVisibility() == View.GONE) {
            clientSpinner.setisTemporaryClient(true);
        } else {
            clientSpinner.setisTemporaryClient(false);
        }
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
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
     * Opens help for copy, edit or add according to editMode; editMode 3 after save-and-new also
     * falls to the add module.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if (2 == editMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Copy);
        } else if (1 == editMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Edit);
        } else {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Add);
        }
        startActivity(intent);
    }

    /**
     * 开启明细折扣时，按折扣率换算保存的单价；未开启时移除折扣属性
     */
    private void applyDiscountToPrices() {
        // With detail discount on, the displayed price is kept in DiscountPrice and SalePrice
        // becomes price / (rate / 100), e.g. 90 at rate 90 becomes 100; rate 0 gives 0. With it
        // off, both discount keys are removed from every row.
        for (Map<String, Object> map : listData) {
            if (isDetailDiscountOn) {
                // 保存原始单价
                map.put("DiscountPrice", map.get("SalePrice"));
                double salePrice = BusiUtil.getValueFromMap(map, "SalePrice", 0.0);
                double discountRate = BusiUtil.getValueFromMap(map, "DiscountRate", 100.0);
                if (discountRate == 0.0) {
                    map.put("SalePrice", DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits()));
                    continue;
                }
                map.put("SalePrice", DoubleUtil.getPriceStr(DoubleUtil.div(salePrice, DoubleUtil.div(discountRate, 100.0)),
                        UserLoginInfo.getInstances().getPriceDecimalDigits()));
                continue;
            }
            // 移除多余属性
            map.remove("DiscountPrice");
            map.remove("DiscountRate");
        }
    }
}
