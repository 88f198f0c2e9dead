package com.obbedor.wise.seller.activity.goods.buy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.BatchDeleteProductActivity;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.ReturnedPurchasedDetailDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.buymodule.buyreturn.PurchasedReturnDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the fixed buttons registered in initTitleAndViews all share the
 * single onClick switch near the end of the class.
 */
public class PurchasedReturnAddActivity extends BaseActivity implements OnClickListener {

    /**
     * Id of the purchase bill most recently loaded; onRestart compares it with buyId to decide
     * whether a different bill was chosen while away and must be queried.
     */
    public static String oldBuyId = "";
    /**
     * Id of the linked purchase bill sent with the save. It is public static, so it outlives this
     * activity; goBack, backReload and the exit confirmation reset it to empty.
     */
    public static String buyId = null;// 进货单编号
    /**
     * Return rows, one map per product, unit, price and tax rate, keyed by names such as
     * ProductId, ProductUnit, ReturnCount, ReturnPrice, ReturnAmt, TaxRate and SNList. Being
     * static it survives the activity; initTitleAndViews, goBack and backReload clear it, and
     * saveService sends it as it stands.
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    /**
     * Tax rate stamped on rows added here and compared by findListDataIndex; it is reset to
     * BaseActivity.defaultPurchaseTaxRate whenever a row is added or merged.
     */
    public static String taxRateStr = "";
    private String stockCountText;
    /**
     * Serial list returned by the SN picker for request 22; renderEditableProductList uses its
     * length as the count of the row at snTargetPosition.
     */
    private JSONArray selectedSnArray;
    /**
     * Index of the row whose must-add-SN button opened the SN picker, read back when the serial
     * list arrives.
     */
    private int snTargetPosition;
    /**
     * Reply of the last queryBuyById, kept so the rows can still be built from it after the
     * warehouse lock is released.
     */
    private BusinessData buyDetailData;
    /**
     * Supplier for the bill; saveService and getSOBState re-read it from supplierSpinner, so
     * earlier assignments only matter until then.
     */
    public String supplierId = "";
    public boolean isSubmitProduct = false;

    /**
     * True while rows come from a linked purchase bill. The relate and bill-scan buttons set it,
     * adding or scanning products and copying a return clear it. It gates the bill lookup in
     * handle, the reload in onRestart and the BuyDetailId extra given to the row editor.
     */
    public static boolean relateBuy = true;
    SaleAndStorageBusiness saleStorageBusiness = null;
    JSONObject extraJson = null;
    /**
     * Set by the save button so that the next SOB state reply submits the bill instead of building
     * the screen.
     */
    boolean saveRequested = false;
    /**
     * Inflated row views in listData order, rebuilt on every render; hasEmptyAmount scans their
     * count fields.
     */
    List<View> productItemViews = null;
    String warehouseName = "";
    CommonBusiness commonBusiness = null;
    JSONObject scanResultData = null;
    AutoCompleteTextView supplierValueView = null;
    /**
     * Id returned by a successful save; the print dialog passes it to the preview and shakeAction
     * picks the help module by whether it is set.
     */
    String savedBillId = "";

    /**
     * Receives messages from the accelerometer listener created in onCreate; message 10 opens the
     * help page unless one is already open.
     */
    Handler shakeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    if (!BaseActivity.IsOpenHelpPage)
                        shakeAction();
                    break;
            }
        }
    };

    private String logTag = "PurchasedReturnAddActivity";
    /**
     * Menu id checked for add/edit permission; without that permission onCreate makes the supplier
     * spinner read-only.
     */
    private String addMenuId = "120102";

    private TitleBarView titleBar = null;
    private FormEditText otherAmtInput = null;
    /**
     * Sum of row amounts including tax, formatted by calculateMoney; the other-fee watcher adds
     * the fee to it when purchase tax is on.
     */
    private String totalWithTax = "";
    private String afterTaxAmount = "";
    private String taxAmount = "";
    /**
     * SN management flag of the row or product processed last; it is overwritten per row while
     * rendering and per product on scanning.
     */
    private int snManageFlag = 0;
    /**
     * Sum of ReturnAmt over all rows before tax, set by calculateMoney and sent as the total
     * amount when saving.
     */
    private String totalReturnAmt = "";
    private String pendingText = "";
    private boolean snSelectPending = false;
    private String scannedBarcode = "";
    private boolean skipReload = false;
    /**
     * Row layout selector: "1" draws editable rows with +/- buttons, "0" and "2" draw compact
     * read-only rows. Copied returns use "2", which the layout toggle in onClick leaves untouched.
     */
    private String displayMode = "1";
    private ImageView typeImage = null;
    private DropDownView warehouseDropDown = null;
    private String accountId = "";
    private DropDownView accountDropDown = null;
    private String buyUserId = "";
    private DropDownView buyUserDropDown = null;
    private FormEditText billNoInput = null;
    private FormEditText buyNoInput = null;
    private FormCanEditSpinner supplierSpinner = null;
    private String branchName = "";
    private String branchId = "";
    /**
     * Purchase bill number from the last scan; it is looked up with queryBuyIdByBuyNo and also
     * handed to the bill list page.
     */
    private String scannedBuyNo = "";
    /**
     * Date of the linked purchase bill; saveService refuses a return date that sorts before it.
     */
    private String buyDate = "";
    /**
     * Set before starting a screen whose return should refresh the rows; onRestart redraws only
     * when it is true and re-arms it otherwise.
     */
    private boolean navigatingAway = false;
    /**
     * Blocks a second saveBuyReturn while one is pending; only a failed save or failed follow-up
     * setting query clears it.
     */
    private boolean submitting = false;
    /**
     * Per-row limits keyed by row index and refilled by each renderEditableProductList: the count
     * not yet returned and the count already moved in or out of stock. The +/- buttons and the
     * count watcher check against them.
     */
    private Map<Integer, Double> noReturnCounts = new HashMap<>();
    private Map<Integer, Double> alreadyIOCounts = new HashMap<>();
    private double pendingAmount = 0.0;
    private String warehouseId = "";
    /**
     * True until applyDefaultValues first runs, so the default account is applied only once.
     */
    private boolean defaultsPending = true;
    /**
     * Product from the last barcode reply, kept while the SN picker for request 21 is open so the
     * product can be added once the serials come back.
     */
    private JSONObject scannedProductJson = null;
    private boolean plusEnabled = true;
    private boolean shortEnabled = true;

    /**
     * Adds a row supplied as a map, merging it into an existing row with the same product, unit,
     * price and current tax rate. A merge sums the counts and recomputes ReturnAmt, TaxAmt and
     * AfterTaxAmt from the summed count; e.g. 2 existing plus 3 new at price 10 and rate 13 gives
     * amount 50, tax 6.5 and after-tax 56.5. Serials of a merged SN-managed row are appended to
     * its SNList and to allSnMap.
     */
    public static void addProductInforToListData(Map<String, Object> newProduct) {
        if (listData == null) {
            listData = new ArrayList<Map<String, Object>>();
        }
        String unitPrice = newProduct.get("ReturnPrice").toString();
        double quantity = StringUtil.strToDouble((String) newProduct.get("ReturnCount"));
        String productId = (String) newProduct.get("ProductId");
        String unitId = (String) newProduct.get("ProductUnit");
        int existingIndex = findListDataIndex(productId, unitId, unitPrice);
        if (existingIndex != -1) {
            Map<String, Object> existingItem = listData.get(existingIndex);
            double accumulatedQty = StringUtil.strToDouble(existingItem.get("ReturnCount").toString());
            accumulatedQty = StringUtil.add(accumulatedQty, quantity);
            existingItem.put("ReturnCount", StringUtil.doubleToStringForCount(accumulatedQty, UserLoginInfo.getInstances().getCountDecimalDigits()));
            double amount = StringUtil.mul(accumulatedQty, StringUtil.strToDouble(unitPrice));
            // The merged amounts use the current default purchase tax rate, not the rate already
            // stored on the row.
            taxRateStr = defaultPurchaseTaxRate;
            double taxValue = StringUtil.mul(amount, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
            String taxStr = StringUtil.parseMoneyEdit(taxValue + "", MoneyDecimalDigits);
            existingItem.put("TaxAmt", taxStr);
            double afterTax = taxValue + amount;
            existingItem.put("AfterTaxAmt", StringUtil.parseMoneyEdit(afterTax + "", MoneyDecimalDigits));
            existingItem.put("ReturnAmt", StringUtil.parseMoneyEdit(amount + "", MoneyDecimalDigits));
            // Serials merge only when the existing row is SN-managed ("1") and both rows carry an
            // SNList.
            if (existingItem.get("SNManage").equals("1") && existingItem.containsKey("SNList") && newProduct.containsKey("SNList")) {
                JSONArray newSnList = (JSONArray) newProduct.get("SNList");
                JSONArray existingSnList = (JSONArray) existingItem.get("SNList");
                for (int i = 0; i < newSnList.length(); i++) {
                    try {
                        existingSnList.put(newSnList.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                addSnListToAllSnMap(productId, newSnList);
            }
        } else {
            // With no match the caller's map itself becomes the row, and its serials are recorded
            // in allSnMap.
            listData.add(newProduct);
            if (newProduct.containsKey("SNList"))
                addSnListToAllSnMap(productId, (JSONArray) newProduct.get("SNList"));
        }
    }

    /**
     * Appends every serial object of snArray to the list kept for productId in allSnMap, creating
     * the map or the list when absent. An empty array returns after the map exists, and an entry
     * that fails to parse is skipped after its stack trace is printed.
     */
    private static void addSnListToAllSnMap(String productId, JSONArray snArray) {
        if (allSnMap == null)
            allSnMap = new HashMap<>();
        if (snArray.length() == 0)
            return;
        if (allSnMap.containsKey(productId)) {
            List<JSONObject> existingSnList = allSnMap.get(productId);
            for (int i = 0; i < snArray.length(); i++) {
                try {
                    existingSnList.add(snArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId, existingSnList);
        } else {
            List<JSONObject> newSnList = new ArrayList<>();
            for (int i = 0; i < snArray.length(); i++) {
                try {
                    newSnList.add(snArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId, newSnList);
        }
    }

    /**
     * Returns the index of the first row whose ProductId and ProductUnit equal the given ids,
     * whose ReturnPrice equals unitPrice and whose TaxRate equals taxRateStr, or -1 when none
     * does. Prices and rates on both sides go through parseMoneyEdit with MoneyDecimalDigits, so
     * both are compared in the same string format.
     */
    private static int findListDataIndex(String productId, String unitId, String unitPrice) {
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> item = listData.get(i);
            if (!productId.equals(item.get("ProductId")))
                continue;
            if (!unitId.equals(item.get("ProductUnit")))
                continue;
            String itemPrice = BusiUtil.getValueFromMap(item, "ReturnPrice").toString();
            String newPrice = StringUtil.parseMoneyEdit(unitPrice, MoneyDecimalDigits);
            itemPrice = StringUtil.parseMoneyEdit(itemPrice, MoneyDecimalDigits);
            if (!newPrice.equals(itemPrice))
                continue;
            // The rate compared is the static taxRateStr at call time, not a rate passed in by the
            // caller.
            String newTaxRate = StringUtil.parseMoneyEdit(taxRateStr, MoneyDecimalDigits);
            String itemTaxRate = StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(item, "TaxRate").toString(), MoneyDecimalDigits);
            if (newTaxRate.equals(itemTaxRate)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets up the layout and the supplier spinner, then requests the purchase tax configuration
     * and the real-time IO configuration; the rest of the screen is built later from handle once
     * those replies and the SOB state arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout so the accelerometer listener registered in onResume posts to
        // shakeHandler.
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
        setContentView(R.layout.purchased_return_save);
        // Product type 2 hides the warehouse picker, and validateWarehouseAndSupplier falls back
        // to the login's default warehouse for it; other types show the expiry dialog when the
        // login is past its deadline.
        if (2 != BusiUtil.getProductType()) {
            if (UserLoginInfo.getInstances().getIsDeadLine()) {
                showTimeoutDialog();
            }
        } else {
            findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);
        }
        supplierSpinner = (FormCanEditSpinner) findViewById(R.id.supplierId);
        supplierSpinner.setShowTip(true);
        supplierSpinner.setContactSearch();
        // The tip asks for the outbound warehouse first, the same hint the supplier field's click
        // guard in initTitleAndViews shows.
        supplierSpinner.setTip("请先选择出库仓库");
        supplierSpinner.setBtnEnabled(true);
        supplierSpinner.setIsSelectContact(true);
        supplierValueView = supplierSpinner.getValueView();
        if (!BusiUtil.getPermByMenuId(addMenuId, BusiUtil.PERM_ADD_EDIT)) {
            supplierSpinner.setCanEdit(false);
        }
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
        // Both requests are asynchronous: handle stores the tax switch and rate from
        // ACT_Config_TaxRate_Buy, and from ACT_RealTime_IO it stores IsOpenIO and then asks for
        // the SOB state.
        getDefaultTaxRate();
        queryRealTimeIoConfig();
    }

    /**
     * Requests the purchase tax switch and rate; a failure while building the request is only
     * printed.
     */
    public void getDefaultTaxRate() {
        try {
            saleStorageBusiness.queryBuyTaxRateIsOpenAndValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void queryRealTimeIoConfig() {
        try {
            saleStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the editable screen once the SOB state allows it: clears listData, wires the title
     * bar, the other-fee watcher and the click handlers, asks again for SN and tax configuration,
     * fills defaults through initField and, when started with a ReturnId extra, loads the return
     * to copy from the BuyReturnDetail extra.
     */
    private void initTitleAndViews() {
        // Clearing here drops rows left in the static list by an earlier instance of the screen.
        listData.clear();
        otherAmtInput = (FormEditText) findViewById(R.id.otherAmt);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("新增进货退货");
        titleBar.setBtnLeftOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExitPage();
            }
        });
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag makes the next SOB state reply submit the bill rather than rebuild the
                // screen.
                saveRequested = true;
                saveService();
            }
        }, "保存");
        // Save stays hidden until showListView finds at least one row.
        titleBar.setBtnRightFirst(false);
        otherAmtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the grand total whenever the other fee changes: with purchase tax on
                // it is totalWithTax plus the fee, otherwise the pre-tax amount in saleAmt plus
                // the fee; e.g. 113.00 with tax and a fee of 5 gives 118.00. The result is written
                // to both total fields and to the real amount, replacing any value typed there.
                String saleAmtText = String.valueOf(((FormEditText) findViewById(R.id.saleAmt)).getText());
                double total = 0;
                if (BaseActivity.isOpenPurchaseTaxRate == 1) {
                    total = StringUtil.strToDouble(totalWithTax) + StringUtil.strToDouble(otherAmtInput.getText());
                } else {
                    total = StringUtil.strToDouble(saleAmtText) + StringUtil.strToDouble(otherAmtInput.getText());
                }
                String totalStr = StringUtil.parseMoneyEdit(total + "", MoneyDecimalDigits);
                ((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(totalStr);
                ((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(totalStr);
                ((FormEditText) findViewById(R.id.realReceAmt)).setText(totalStr);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        supplierValueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no warehouse the click only shows a hint; with a warehouse set this
                // listener does nothing further.
                if (StringUtil.isStringEmpty(warehouseId)) {
                    Toast.makeText(PurchasedReturnAddActivity.this, "请先选择出库仓库", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });
        // The SN switch and the tax settings are asked for again here; handle updates isOpenSn and
        // the tax fields when the ACT_Config_Sn and ACT_Config_TaxRate_Buy replies arrive.
        queryIsOpenSn();
        queryBuyTaxRateIsOpenAndValue();
        (findViewById(R.id.relation_sale)).setOnClickListener(this);
        (findViewById(R.id.code_btn)).setOnClickListener(this);
        (findViewById(R.id.add_product)).setOnClickListener(this);
        (findViewById(R.id.ll_add_product_code_btn)).setOnClickListener(this);
        initField();
        typeImage = (ImageView) findViewById(R.id.type_img);
        typeImage.setOnClickListener(this);
        warehouseDropDown = (DropDownView) findViewById(R.id.warehouse_spinner);
        warehouseDropDown.setOnClickListener(this);
        accountDropDown = (DropDownView) findViewById(R.id.account);
        accountDropDown.setOnClickListener(this);
        billNoInput = (FormEditText) findViewById(R.id.BillNo);
        buyNoInput = (FormEditText) findViewById(R.id.buyNo);
        buyUserDropDown = (DropDownView) findViewById(R.id.buyUser);
        // The handler starts as the logged-in user.
        String loginUserName = UserLoginInfo.getInstances().getUserName();
        buyUserDropDown.setText(UserLoginInfo.getInstances().getUserId(), loginUserName);
        buyUserDropDown.setOnClickListener(this);
        findViewById(R.id.show_base_data).setOnClickListener(this);
        (findViewById(R.id.batch_delete)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The batch delete screen is opened with type "2".
                Intent intent = new Intent();
                intent.putExtra("type", "2");
                intent.setClass(PurchasedReturnAddActivity.this, BatchDeleteProductActivity.class);
                startActivity(intent);
            }
        });
        // A ReturnId extra means copying an existing return: the title changes, relateBuy is
        // turned off, and rows and header fields come from the BuyReturnDetail JSON when it is
        // present and non-empty.
        if (getIntent().hasExtra("ReturnId")) {
            titleBar.setTitle("复制新增进货退货");
            relateBuy = false;
            if (getIntent().hasExtra("BuyReturnDetail")) {
                String buyReturnDetail = getIntent().getStringExtra("BuyReturnDetail");
                if (StringUtil.isStringNotEmpty(buyReturnDetail)) {
                    try {
                        loadBuyReturnDetail(buyReturnDetail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        initResizeLayout();
    }

    /**
     * Hands the resizing root layout the row list, the two amount fields that must stay visible
     * and the button bar it may hide.
     */
    private void initResizeLayout() {
        ResizeRelativeLayout relativeLayout = (ResizeRelativeLayout) findViewById(R.id.rl_main);
        relativeLayout.setListData(listData);
        List<View> notHideViews = new ArrayList<>();
        notHideViews.add(findViewById(R.id.shouldReturnAmt));
        notHideViews.add(findViewById(R.id.realReceAmt));
        relativeLayout.setDoNotHideViewList(notHideViews);
        relativeLayout.setViewNeedToHide(findViewById(R.id.llBtn));
    }

    /**
     * Fills the screen from the JSON of a return being copied. Rows whose ProductState is "0" are
     * dropped with a toast for each; kept rows lose their Id. A stopped warehouse, supplier or
     * account, or a deleted or locked handler, leaves that field empty with a toast so the user
     * must choose again before saving. A kept handler is checked for warehouse permission, and
     * handleBuyUserPerm clears it when the reply is false.
     */
    private void loadBuyReturnDetail(String buyReturnDetail) throws JSONException {
        // Copied returns use the compact read-only row layout.
        displayMode = "2";
        JSONObject buyDetailObj = new JSONObject(buyReturnDetail);
        JSONArray buyDetails = buyDetailObj.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
        listData.clear();
        for (int i = 0; i < buyDetails.length(); i++) {
            JSONObject item = buyDetails.getJSONObject(i);
            Iterator<String> keys = item.keys();
            Map<String, Object> entry = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their JSON types here, whereas initListView stores every value as a
                // string.
                entry.put(key, item.get(key));
            }
            String productState = BusiUtil.getValueFromMap(entry, "ProductState");
            if (productState.equals("0")) {
                AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, "已为你过滤原单中停用的商品。", Toast.LENGTH_LONG);
            } else {
                // Without Id the copied row carries no detail id of the source bill into the new
                // save.
                entry.remove("Id");
                listData.add(entry);
            }
        }
        showListView();
        if (!BusiUtil.getValue(buyDetailObj, "WarehouseIsStop").equals("1")) {
            warehouseId = BusiUtil.getValue(buyDetailObj, "WareHouseId");
            warehouseName = BusiUtil.getValue(buyDetailObj, PurchasedModifyDataAdapter.PARAM_WarehouseName);
            warehouseDropDown.setText(warehouseId, BusiUtil.getNowVersionStr(BusiUtil.getValue(buyDetailObj, "WarehouseBranchName"), warehouseName));
        } else {
            warehouseName = "";
            warehouseId = "";
            branchId = "";
            warehouseDropDown.setText("", "");
        }
        // The spinner filters follow the warehouse just set; branchId itself is only changed here
        // when the warehouse is stopped.
        supplierSpinner.setBranchId(branchId);
        supplierSpinner.setWarehouseId(warehouseId);
        if (buyDetailObj.has(PurchasedModifyDataAdapter.PARAM_OtherFee)) {
            String otherFee = StringUtil.parseMoneyEdit(buyDetailObj.getString(PurchasedModifyDataAdapter.PARAM_OtherFee), MoneyDecimalDigits);
            ((FormEditText) findViewById(R.id.otherAmt)).setText(otherFee);
        }
        ((FormEditText) findViewById(R.id.buyNo)).setText(buyDetailObj.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));
        String returnDate = buyDetailObj.getString(PurchasedModifyDataAdapter.PARAM_ReturnDate);
        // A copied return date on or before the last balance date (compared as strings) is
        // cleared, so a new date must be picked; otherwise it is kept.
        if (StringUtil.isStringNotEmpty(LoginActivity.LastBalanceDate) && LoginActivity.LastBalanceDate.compareTo(returnDate) >= 0) {
            ((DropDownView) findViewById(R.id.returnDate)).setText("");
        } else {
            ((DropDownView) findViewById(R.id.returnDate)).setText(returnDate);
        }
        // Account, remark and handler are only restored when the supplier is active; with a
        // stopped supplier they keep whatever they held before.
        if (!BusiUtil.getValue(buyDetailObj, "SupplierIsStop").equals("1")) {
            supplierId = BusiUtil.getValue(buyDetailObj, PurchasedModifyDataAdapter.PARAM_SupplierId);
            supplierSpinner.setText(supplierId, BusiUtil.getValue(buyDetailObj, PurchasedModifyDataAdapter.PARAM_SupplierName));
            String buyRemark = BusiUtil.getValue(buyDetailObj, "ReturnRemark");
            ((FormRemarkEditText) findViewById(R.id.returnRemark)).setText(buyRemark);
            if (!BusiUtil.getValue(buyDetailObj, "AccountIsStop").equals("1")) {
                accountId = BusiUtil.getValue(buyDetailObj, PurchasedModifyDataAdapter.PARAM_AccountId);
                accountDropDown.setText(accountId, BusiUtil.getValue(buyDetailObj, PurchasedModifyDataAdapter.PARAM_AccountName));
            } else {
                accountId = "";
                accountDropDown.setText("", "");
                AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, BusiUtil.getValue(buyDetailObj, PurchasedModifyDataAdapter.PARAM_AccountName) + "账户已停用，请重新选择账户", Toast.LENGTH_LONG);
            }
            if (buyDetailObj.getString("ReturnUserDel").equals("1")) {
                buyUserId = "";
                buyUserDropDown.setText("", "");
                AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
            } else if (buyDetailObj.getString("ReturnUserState").equals("1")) {
                buyUserId = "";
                buyUserDropDown.setText("", "");
                AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
            } else {
                buyUserId = buyDetailObj.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
                buyUserDropDown.setText(buyUserId, buyDetailObj.getString("ReturnUserName"));
                // The reply goes to handleBuyUserPerm, which empties the handler when the user has
                // no rights on this warehouse.
                new SaleOrderBusiness(this).isUserHasWarehousePerm(buyUserId, warehouseId);
            }
        } else {
            supplierId = "";
            supplierSpinner.setText("", "");
            AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, BusiUtil.getValue(buyDetailObj, PurchasedModifyDataAdapter.PARAM_SupplierName) + "供应商已停用，请重新选择供应商", Toast.LENGTH_LONG);
        }
    }

    /**
     * Dispatches picker and scanner results. A null Intent ends the method at once, so a screen
     * that returns no data changes nothing. Result codes 221 and 222 are tested before any request
     * code and take precedence: 221 redraws the rows, 222 looks up the returned Barcode as a
     * purchase bill number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        } else if (resultCode == 221) {
            showListView();
        } else if (resultCode == 222) {
            scannedBuyNo = data.getStringExtra("Barcode");
            if (StringUtil.isStringNotEmpty(scannedBuyNo)) {
                try {
                    saleStorageBusiness.queryBuyIdByBuyNo(scannedBuyNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 30) {
            // Request 30 is the bill-number scan from code_btn; the id lookup reply is handled in
            // handle, which loads the bill while relateBuy is set.
            if (resultCode == RESULT_OK) {
                scannedBuyNo = data.getStringExtra("SCAN_RESULT");
                if (StringUtil.isStringNotEmpty(scannedBuyNo)) {
                    try {
                        saleStorageBusiness.queryBuyIdByBuyNo(scannedBuyNo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 22 && resultCode == 2) {
            // Request 22 is the SN picker from a row's must-add-SN button; keeping the array in
            // selectedSnArray and redrawing lets the row at snTargetPosition take its count from
            // the array length.
            String newSnList = data.getStringExtra("SNList");
            try {
                selectedSnArray = new JSONArray(newSnList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            renderEditableProductList();
        } else if (requestCode == 10) {
            // Request 10 is the product barcode scan; the lookup is limited to the current
            // warehouse and checkResultDataForScan handles the reply.
            if (resultCode == RESULT_OK) {
                scannedBarcode = data.getStringExtra("SCAN_RESULT");
                if (StringUtil.isStringNotEmpty(scannedBarcode)) {
                    try {
                        saleStorageBusiness.queryMerchandiseByBarCode(scannedBarcode, warehouseId, "1", "", "1", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (1 == requestCode) {
            // Request 1 is the warehouse picker: it updates warehouse and branch, re-enables the
            // supplier field and requests that branch's defaults, which applyDefaultValues applies
            // unless a ReturnId extra is present.
            warehouseId = data.getStringExtra("Id");
            branchName = data.getStringExtra("BranchName");
            branchId = data.getStringExtra("BranchId");
            supplierSpinner.setWarehouseId(warehouseId);
            warehouseDropDown.setText(BusiUtil.getNowVersionStr(branchName, data.getStringExtra("Name")), true);
            supplierValueView.setFocusable(true);
            supplierValueView.setFocusableInTouchMode(true);
            try {
                saleStorageBusiness.querySystemAllDefault(branchId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            supplierSpinner.setBranchId(branchId);
        } else if (11 == requestCode) {
            // Request 11 returns from the supplier spinner: result 2 with IsFromSearchButton
            // refocuses its text field and reopens the keyboard; otherwise a RelateId extra writes
            // the chosen supplier.
            if (resultCode == 2) {
                if (data.getBooleanExtra("IsFromSearchButton", false)) {
                    // Runs after 100 ms; re-setting the text and then the selection leaves the
                    // cursor at the end of the supplier name.
                    supplierSpinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PurchasedReturnAddActivity.this.supplierSpinner.getValueView().requestFocus();
                            Selection.setSelection(PurchasedReturnAddActivity.this.supplierSpinner.getValueView().getText(), PurchasedReturnAddActivity.this.supplierSpinner.getValueView().getText().toString().length());
                            InputMethodManager imm = (InputMethodManager) PurchasedReturnAddActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(PurchasedReturnAddActivity.this.supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
                            PurchasedReturnAddActivity.this.supplierSpinner.setText(PurchasedReturnAddActivity.this.supplierSpinner.getText());
                            Selection.setSelection(PurchasedReturnAddActivity.this.supplierSpinner.getValueView().getText(), PurchasedReturnAddActivity.this.supplierSpinner.getText().length());
                        }
                    }, 100);
                }
            } else if (data.hasExtra("RelateId")) {
                // Focus is switched off while the chosen supplier is written and switched back on
                // right after.
                supplierValueView.setFocusable(false);
                supplierValueView.setFocusableInTouchMode(false);
                ((FormCanEditSpinner) findViewById(R.id.supplierId)).setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
                supplierValueView.setFocusableInTouchMode(true);
                supplierValueView.setFocusable(true);
                if (data.getBooleanExtra("IsFromSearchButton", false)) {
                    supplierSpinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PurchasedReturnAddActivity.this.supplierSpinner.getValueView().requestFocus();
                            Selection.setSelection(PurchasedReturnAddActivity.this.supplierSpinner.getValueView().getText(), PurchasedReturnAddActivity.this.supplierSpinner.getText().length());
                            InputMethodManager imm = (InputMethodManager) PurchasedReturnAddActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(PurchasedReturnAddActivity.this.supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
                        }
                    }, 100);
                }
            }
        } else if (2 == requestCode) {
            // Requests 2 and 3 are the account and handler pickers started from onClick; the
            // returned Id and Name are shown as they come.
            accountId = data.getStringExtra("Id");
            accountDropDown.setText(accountId, data.getStringExtra("Name"));
        } else if (3 == requestCode) {
            buyUserId = data.getStringExtra("Id");
            buyUserDropDown.setText(buyUserId, data.getStringExtra("Name"));
        } else if (21 == requestCode) {
            // Request 21 is the SN picker opened after a product scan: the number of chosen
            // serials becomes the quantity (1 when the list is empty or unparsable), the held
            // scannedProductJson is added as a row and the serials are recorded in allSnMap.
            if (resultCode == 1 && data != null && data.hasExtra("SNList")) {
                String newSnList = data.getStringExtra("SNList");
                JSONArray snArray = null;
                int quantity = 1;
                if (StringUtil.isStringNotEmpty(newSnList)) {
                    try {
                        snArray = new JSONArray(newSnList);
                        if (snArray != null) {
                            quantity = snArray.length();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                addProductInforToListData(scannedProductJson, quantity, snArray);
                try {
                    putSnArrayForProduct(snArray, scannedProductJson.getString("ProductId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records serials in allSnMap the same way as addSnListToAllSnMap, except that a null or empty
     * array returns before the map is even created.
     */
    private void putSnArrayForProduct(JSONArray snArray, String productId) {
        if (snArray == null || snArray.length() == 0)
            return;
        if (allSnMap == null) {
            allSnMap = new HashMap<>();
        }
        if (allSnMap.containsKey(productId)) {
            List<JSONObject> existingSnList = allSnMap.get(productId);
            for (int i = 0; i < snArray.length(); i++) {
                try {
                    existingSnList.add(snArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId, existingSnList);
        } else {
            List<JSONObject> newSnList = new ArrayList<>();
            for (int i = 0; i < snArray.length(); i++) {
                try {
                    newSnList.add(snArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId, newSnList);
        }
    }

    /**
     * Opens the purchase bill list for choosing a bill to link, passing the last scanned bill
     * number; with navigatingAway set, onRestart loads the chosen bill if buyId changed.
     */
    public void gotoSelectBuyListPage() {
        Intent intent = new Intent();
        intent.putExtra("classType", WiseActions.BuyReturnAdd_Action);
        intent.putExtra("PurchasedBarCode", scannedBuyNo);
        intent.setAction(WiseActions.BuyList_Action);
        navigatingAway = true;
        startActivity(intent);
    }

    /**
     * Sets the return date to now with the time shown, then requests the supplier list, a new bill
     * number for the return type and the defaults for the login's branch; handle passes the
     * replies to initSupplier, initReturnNo and applyDefaultValues.
     */
    public void initField() {
        try {
            ((DropDownView) findViewById(R.id.returnDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView) findViewById(R.id.returnDate)).setShowHMS(true);
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            saleStorageBusiness.querySupplier();
            saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_BuyReturn, contactId, sobId);
            // This local branchId hides the field of the same name, so the field is not changed
            // here.
            String branchId = UserLoginInfo.getInstances().getBranchId();
            saleStorageBusiness.querySystemAllDefault(branchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds listData from a purchase bill reply. Only lines with NoReturnCount above 0 become
     * rows, each priced at BuyPrice with a count equal to the smaller of NoReturnCount and
     * purchased minus already returned, where purchased is AlreadyIOCount when present. The header
     * is then filled from the bill, and the rows are shown unless the warehouse is stopped, in
     * which case an alert closes the screen.
     */
    public void initListView(BusinessData businessData) throws JSONException {
        JSONObject dataObj = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
        JSONArray buyDetails = dataObj.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
        listData.clear();
        for (int i = 0; i < buyDetails.length(); i++) {
            JSONObject item = buyDetails.getJSONObject(i);
            double noReturnCount = StringUtil.strToDouble(item.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
            if (noReturnCount > 0) {
                Map<String, Object> product = new HashMap<>();
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value of the bill line is copied as a string before the return fields
                    // are added.
                    product.put(key, item.getString(key));
                }
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice, StringUtil.objectToDoubleString(item.get(PurchasedModifyDataAdapter.PARAM_BuyPrice)));
                double returnedCount = StringUtil.strToDouble(item.getString("AlreadyReturnCount"));
                double purchaseCount = StringUtil.strToDouble(item.getString("BuyCount"));
                if (item.has(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount) && StringUtil.isStringNotEmpty(item.getString(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount))) {
                    double alreadyIOCount = StringUtil.strToDouble(item.getString(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount));
                    // A non-empty AlreadyIOCount replaces BuyCount as the purchased amount.
                    purchaseCount = alreadyIOCount;
                }
                if (noReturnCount <= 0 || purchaseCount <= 0)
                    continue;
                // E.g. BuyCount 10, AlreadyReturnCount 7 and NoReturnCount 5: 10 − 7 = 3 is below
                // 5, so ReturnCount is 3; with NoReturnCount 2 it would be 2.
                if (noReturnCount > purchaseCount - returnedCount) {
                    product.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount, purchaseCount - returnedCount);
                } else {
                    product.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount, noReturnCount);
                }
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_NoReturnCount, noReturnCount);
                // AlreadyIOCount now holds the purchased amount used above, which
                // renderEditableProductList reads as the limit for the + button.
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount, purchaseCount);
                double returnAmount = StringUtil.strToDouble(item.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString()) * StringUtil.strToDouble(product.get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString());
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt, returnAmount);
                double taxRate = StringUtil.strToDouble(StringUtil.parseMoneyStrToDecimal(item.get(PurchasedModifyDataAdapter.PARAM_TaxRate).toString()));
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate, taxRate);
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_Id, StringUtil.objectToDoubleString(item.get(PurchasedModifyDataAdapter.PARAM_Id)));
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_AfterTaxAmt, returnAmount * taxRate + returnAmount);
                // E.g. an amount of 100 at rate 13 gives TaxAmt 13.
                product.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxAmt, returnAmount * taxRate / 100);
                product.put("ReturnRemark", item.get("BuyRemark").toString());
                listData.add(product);
            }
        }
        try {
            String faReceAmt = dataObj.getString(PurchasedModifyDataAdapter.PARAM_FAReceAmt);
            String realPayAmt = dataObj.getString(PurchasedModifyDataAdapter.PARAM_RealPayAmt);
            // Warns when the real paid amount is below FAReceAmt; a missing field is only printed
            // and loading goes on.
            boolean hasArrears = StringUtil.strToDouble(realPayAmt) < StringUtil.strToDouble(faReceAmt);
            if (hasArrears) {
                AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, "当前关联进货单有欠款，请注意实退金额。", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataObj.has(PurchasedModifyDataAdapter.PARAM_OtherFee)) {
            String otherFee = StringUtil.parseMoneyEdit(dataObj.getString(PurchasedModifyDataAdapter.PARAM_OtherFee), MoneyDecimalDigits);
            ((FormEditText) findViewById(R.id.otherAmt)).setText(otherFee);
        }
        ((FormEditText) findViewById(R.id.buyNo)).setText(dataObj.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));
        if (!BusiUtil.getValue(dataObj, "SupplierIsStop").equals("1")) {
            supplierId = BusiUtil.getValue(dataObj, PurchasedModifyDataAdapter.PARAM_SupplierId);
            supplierSpinner.setText(dataObj.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
            // The supplier of a linked bill is shown but cannot be changed.
            supplierSpinner.setState(false, false);
            accountId = dataObj.getString(PurchasedModifyDataAdapter.PARAM_AccountId);
            accountDropDown.setText(accountId, dataObj.getString(PurchasedModifyDataAdapter.PARAM_AccountName));
            if ("0".equals(dataObj.getString("BuyUserIsDel"))) {
                buyUserId = dataObj.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
                buyUserDropDown.setText(buyUserId, dataObj.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
            } else {
                buyUserId = "";
                buyUserDropDown.setText("", "");
            }
            // Kept for the return-date check in saveService.
            buyDate = dataObj.getString("BuyDate");
            warehouseId = dataObj.getString(PurchasedModifyDataAdapter.PARAM_WareHouseId);
            warehouseDropDown.setText(warehouseId, BusiUtil.getNowVersionStr(dataObj.getString(PurchasedModifyDataAdapter.PARAM_BranchName), dataObj.getString(PurchasedModifyDataAdapter.PARAM_WarehouseName)));
            supplierId = dataObj.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
            if (!BusiUtil.getValue(dataObj, "WarehouseIsStop").equals("1")) {
                //仓库没有停用
                showListView();
            } else {
                alert("仓库" + BusiUtil.getValue(dataObj, SaleModifyDataAdapter.PARAM_WarehouseName) + "已停用", "知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        } else {
            supplierId = "";
            supplierSpinner.setText("", "");
            AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, BusiUtil.getValue(dataObj, PurchasedModifyDataAdapter.PARAM_SupplierName) + "供应商已停用，请重新选择供应商", Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows the server-issued bill number in both the editable field and its text label.
     */
    public void initReturnNo(BusinessData businessData) throws JSONException {
        String billNo = businessData.getData().getJSONObject(BusinessData.PARAM_DATA).getString(BusinessData.PARAM_BillNo);
        billNoInput.setText(billNo);
        ((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
    }

    /**
     * Clears the static rows and bill ids before closing so a later instance starts empty.
     */
    public void goBack() {
        listData.clear();
        buyId = "";
        oldBuyId = "";
        finish();
    }

    /**
     * Runs after a successful save: clears rows, bill ids and allSnMap, sets
     * BaseListActivity.isRunReloadOnce, then requests the user setting of type "4", whose reply
     * handle passes to promptPrintAfterSave.
     */
    public void backReload() {
        listData.clear();
        buyId = "";
        oldBuyId = "";
        allSnMap = null;
        BaseListActivity.isRunReloadOnce = true;
        try {
            saleStorageBusiness.getSettingByUserIdAndType("4");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers printing only when the setting has HasData, its NowPrint is "1" and the user has
     * print rights on buyReturnMenuId; the preview receives savedBillId with Type "4". Every path
     * ends by closing the screen.
     */
    private void promptPrintAfterSave(BusinessData businessData) throws JSONException {
        JSONObject dataObj = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
        boolean hasSetting = dataObj.getBoolean("HasData");
        JSONObject settingObj = new JSONObject();
        String nowPrintFlag = "0";
        if (hasSetting) {
            settingObj = dataObj.getJSONObject("SettingData");
            nowPrintFlag = settingObj.getString("NowPrint");
        }
        if ("1".equals(nowPrintFlag) && BusiUtil.getPermByMenuId(buyReturnMenuId, BusiUtil.PERM_PRINT)) {
            confirm("立即打印该单据吗？", "确定", "取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intentx = new Intent(PurchasedReturnAddActivity.this, PrintPreviewActivity.class);
                            intentx.putExtra("classType", PurchasedReturnDetailActivity.class.getName());
                            intentx.putExtra("BusiId", savedBillId);
                            intentx.putExtra("Type", "4");
                            startActivity(intentx);
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * Validates the form, stopping at the first failure with a message: supplier, handler, return
     * date against buy date, the Validator rules for bill number, other fee, date, account and
     * real amount, a non-zero count on every row, serial counts when serials are managed, and
     * blank count fields. A real amount above the total asks for confirmation; passing all checks
     * calls querySOBState, and getSOBState then submits because saveRequested is set. Any
     * exception is printed and the save is dropped.
     */
    public void saveService() {
        try {
            String billNo = billNoInput.getText();
            String returnDate = ((DropDownView) findViewById(R.id.returnDate)).getText();
            String buyUserId = buyUserDropDown.getSelectValue();
            String realReceAmt = ((FormEditText) findViewById(R.id.realReceAmt)).getText();
            String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText();
            supplierId = supplierSpinner.getText();
            if (StringUtil.isStringEmpty(supplierId)) {
                AndroidUtil.showToastMessage(baseContext, "请输入/选择供应商", Toast.LENGTH_LONG);
                return;
            }
            if (StringUtil.isStringEmpty(buyUserId)) {
                alert("请选择经手人");
                return;
            }
            String accountId = accountDropDown.getSelectValue();
            // Dates are compared as strings: a buy date that sorts after the return date refuses
            // the save, while equal dates pass.
            if (StringUtil.isStringNotEmpty(buyDate) && StringUtil.isStringNotEmpty(returnDate)
                    && buyDate.compareTo(returnDate) >= 1) {
                alert("退货日期不能小于进货日期");
                return;
            }
            // Each rule is a JSON object holding a tip, a must-input flag, the value and a type
            // code; Validator.validatorData returns CanExecute and, when that is false, ErrorMsg.
            JSONArray validateList = new JSONArray();
            JSONObject tempObj = new JSONObject();
            tempObj.put(Validator.Param_Tip, "进货退货编号").put(Validator.Param_MustInput, true).put(Validator.Param_Value, billNo).put(Validator.Param_FieldType, 4);
            validateList.put(tempObj);
            tempObj = new JSONObject();
            tempObj.put(Validator.Param_Tip, "其他费用").put(Validator.Param_MustInput, false).put(Validator.Param_Value, otherAmt).put(Validator.Param_Type, 10);
            validateList.put(tempObj);
            tempObj = new JSONObject();
            tempObj.put(Validator.Param_Tip, "退货日期").put(Validator.Param_MustInput, true).put(Validator.Param_Value, returnDate).put(Validator.Param_FieldType, 2);
            validateList.put(tempObj);
            tempObj = new JSONObject();
            tempObj.put(Validator.Param_Tip, "结算账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2);
            validateList.put(tempObj);
            tempObj = new JSONObject();
            tempObj.put(Validator.Param_Tip, "实退金额").put(Validator.Param_MustInput, true).put(Validator.Param_Value, realReceAmt).put(Validator.Param_Type, 4);
            validateList.put(tempObj);
            JSONObject validationResult = Validator.validatorData(validateList);
            if (validationResult.getBoolean(Validator.Param_CanExecute)) {
                int productCount = listData.size();
                for (int i = 0; i < productCount; i++) {
                    String returnCount = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString();
                    String productName = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ProductName).toString();
                    // A row count that parses as 0 stops the save.
                    boolean hasValidQuantity = StringUtil.strToDouble(returnCount) != 0;
                    if (!hasValidQuantity) {
                        alert("商品[" + productName + "]退货数量必须大于0！");
                        return;
                    }
                }
                // With SN on and real-time IO off, every SN-managed row must carry exactly as many
                // serials as its count; e.g. ReturnCount 3 with two serials stops the save, and a
                // row without SNList passes only with count 0.
                if (isOpenSn && IsOpenIO == 0) {
                    int snProductCount = listData.size();
                    for (int i = 0; i < snProductCount; i++) {
                        if (StringUtil.StringToInt(listData.get(i).get(PurchasedModifyDataAdapter.PARAM_SNManage).toString()) != 0) {
                            String productName = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ProductName).toString();
                            String returnCount = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString();
                            JSONArray snList = null;
                            if (listData.get(i).containsKey("SNList")) {
                                // SNList may hold a JSONArray or its text; either way it is
                                // re-parsed from toString.
                                snList = new JSONArray(listData.get(i).get("SNList").toString());
                            }
                            boolean snCountValid = !((snList == null && StringUtil.StringToInt(returnCount) != 0)
                                    || (snList != null && StringUtil.StringToInt(returnCount) != snList.length()));
                            if (!snCountValid) {
                                alert("商品[" + productName + "]退货数量与序列号数量不一致，请维护序列号！");
                                return;
                            }
                        }
                    }
                }
                // Only the editable layout has count fields, so this check does nothing in the
                // compact modes.
                if (hasEmptyAmount()) {
                    AndroidUtil.showToastMessage(this, "退货数量不能为空", Toast.LENGTH_LONG);
                    return;
                }
                double shouldReturnAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.shouldReturnAmt)).getText().toString());
                double realReceAmtValue = StringUtil.strToDouble(realReceAmt);
                if (realReceAmtValue > shouldReturnAmt) {
                    confirm("实退金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            querySOBState();
                        }
                    });
                } else {
                    querySOBState();
                }
            } else {
                alert(validationResult.getString(Validator.Param_ErrorMsg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any editable row's count field is blank; always false outside displayMode "1".
     */
    private boolean hasEmptyAmount() {
        if ("1".equals(displayMode)) {
            for (View itemView : productItemViews) {
                EditText amountEdit = (EditText) itemView.findViewById(R.id.amount);
                String text = amountEdit.getText().toString();
                if (StringUtil.isStringEmpty(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles the account-set state reply. With saveRequested it re-checks canChangeStore and,
     * unless a save is already pending, sends saveBuyReturn with the header fields, totals, tax
     * switch, tax amount and listData. Without it the state decides setup: 0 builds the screen
     * only when canChangeStore() is false, 2 and 3 show dialogs that close the screen, and any
     * other value builds the screen.
     */
    public void getSOBState(BusinessData businessData) throws JSONException {
        // Stored in the inherited state field before either branch reads it.
        state = businessData.getData().getInt(BusinessData.PARAM_DATA);
        if (saveRequested) {
            if (canChangeStore(this, true)) {
                String billNo = billNoInput.getText();
                String returnDate = ((DropDownView) findViewById(R.id.returnDate)).getText();
                String shouldReturnAmt = ((FormEditText) findViewById(R.id.shouldReturnAmt)).getText();
                String realReceAmt = ((FormEditText) findViewById(R.id.realReceAmt)).getText();
                String returnRemark = ((FormRemarkEditText) findViewById(R.id.returnRemark)).getText().toString();
                String buyUserId = ((DropDownView) findViewById(R.id.buyUser)).getSelectValue();
                String accountId = ((DropDownView) findViewById(R.id.account)).getSelectValue();
                String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText();
                supplierId = supplierSpinner.getText();
                // The tax shown in rateAmt is what is sent as the tax amount.
                String rateAmt = ((FormEditText) findViewById(R.id.rateAmt)).getText();
                if (!submitting) {
                    submitting = true;
                    String taxAmt = rateAmt;
                    saleStorageBusiness.saveBuyReturn("" + IsOpenIO, otherAmt, warehouseId, accountId, billNo,
                            buyId, returnDate, supplierId, buyUserId, this.totalReturnAmt,
                            shouldReturnAmt, realReceAmt, returnRemark, listData, isOpenPurchaseTaxRate, taxAmt);
                    // The shared serial selections are cleared as soon as the request is sent,
                    // whatever its outcome.
                    perSelectedSerialIds = null;
                    selectedSerialIdList = null;
                } else {
                    AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
                }
            }
        } else {
            if (state == 0) {
                if (!canChangeStore()) {
                    initTitleAndViews();
                }
            } else if (state == 2) {
                alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else if (3 == state) {
                // Users with inventory rights may jump to the inventory list to unlock; others
                // only get an alert, and both paths close this screen.
                if (BusiUtil.getInventoryPerm()) {
                    confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(WiseActions.InventoryCountsList_Action);
                                    startActivity(intent);
                                    finish();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {
                    alert("当前账套为锁定状态，不能进行该操作",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    baseAct.finish();
                                }
                            });
                }
            } else {
                initTitleAndViews();
            }
        }
    }

    /**
     * Receives every asynchronous reply. A successful reply passes through two independent chains
     * on the action name: the first covers SOB state, warehouse unlock and bill-number lookup; the
     * second covers supplier list, tax config, bill number, bill load, save, SN config, barcode
     * scan, defaults, real-time IO, print setting and handler permission. A failed reply shows its
     * message in a dialog and, for the save and its follow-up setting query, clears submitting so
     * the user can save again.
     */
    @Override
    public void handle(Object obj, MessageType msgType) {
        BusinessData businessData = null;
        try {
            if (obj instanceof BusinessData) {
                businessData = (BusinessData) obj;
                boolean isSuccess = businessData.getData()
                        .getBoolean(BusinessData.RP_IsSuccess);
                if (isSuccess) {
                    if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
                            .equals(businessData.getActionName())) {
                        getSOBState(businessData);
                    } else if ("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData.getActionName())) {
                        initListView(buyDetailData);
                    } else if ("SaleAndStorageBusiness.QueryBuyIdByBuyNo".equals(businessData.getActionName())) {
                        buyId = businessData.getData().getString("Data");
                        oldBuyId = buyId;
                        // An empty id means the scanned number matched no purchase bill.
                        if (StringUtil.isStringEmpty(buyId)) {
                            AndroidUtil.showToastMessage(this, "未扫描到进货单", Toast.LENGTH_LONG);
                        } else {
                            // The bill is loaded only while relateBuy is set.
                            if (buyId != null && relateBuy) {
                                saleStorageBusiness.queryBuyById(buyId, "1");
                            }
                        }
                    }
                    if (SaleAndStorageBusiness.ACT_QuerySupplier
                            .equals(businessData.getActionName())) {
                        initSupplier(businessData);
                    } else if (("ACT_Config_TaxRate_Buy".equals(businessData.getActionName()))) {
                        JSONObject cObj = businessData.getData();
                        // Tax switch 1 stores the default rate for new rows; any other value
                        // clears the default.
                        BaseActivity.isOpenPurchaseTaxRate = cObj.getJSONObject("Data").getInt("ConfigValue");
                        if (BaseActivity.isOpenPurchaseTaxRate == 1) {
                            BaseActivity.defaultPurchaseTaxRate = cObj.getJSONObject("Data").getString("TaxRate");
                            taxRateStr = BaseActivity.defaultPurchaseTaxRate;
                        } else {
                            BaseActivity.defaultPurchaseTaxRate = "";
                        }
                    } else if (SaleAndStorageBusiness.ACT_QueryBillNoByType
                            .equals(businessData.getActionName())) {
                        initReturnNo(businessData);
                    } else if ("SaleAndStorageBusiness.queryBuyById"
                            .equals(businessData.getActionName())) {
                        JSONObject buyObj = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        // NoReturnCount is adjusted in the reply before any rows are built from
                        // it.
                        computeNoReturnCount(buyObj);
                        warehouseId = BusiUtil.getValue(buyObj, "WareHouseId");
                        warehouseName = BusiUtil.getValue(buyObj, SaleModifyDataAdapter.PARAM_WarehouseName);
                        buyDetailData = businessData;
                        // A warehouse under stocktaking blocks loading: the first button sends
                        // updateWarehouseLockState, whose success builds the rows from
                        // buyDetailData, and the second only closes the dialog.
                        if (BusiUtil.getValue(buyObj, "IsLocked").equals("1")) {
                            confirm("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                SaleAndStorageBusiness business = new SaleAndStorageBusiness(PurchasedReturnAddActivity.this);
                                                business.updateWarehouseLockState(warehouseId, warehouseName, false);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            initListView(businessData);
                        }
                    } else if ("ACT_BuyReturn_SaveBuyReturn".equals(businessData
                            .getActionName())) {
                        JSONObject responseData = businessData.getData();
                        String msg = responseData
                                .getString(BusinessData.RP_Message);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        // The new bill's id is kept for printing and for choosing the help module
                        // in shakeAction.
                        savedBillId = responseData.getString("Data");
                        backReload();
                    } else if ("ACT_Config_Sn".equals(businessData.getActionName())) {
                        JSONObject dataObj = businessData.getData();
                        int configValue = dataObj.getJSONObject("Data").getInt("ConfigValue");
                        // Only 0 and 1 change isOpenSn; any other value leaves it as it was.
                        if (configValue == 0)
                            isOpenSn = false;
                        else if (configValue == 1)
                            isOpenSn = true;
                    } else if ("ACT_QueryMerchandiseByBarCode".equals(businessData.getActionName())) {
                        scanResultData = businessData.getData();
                        checkResultDataForScan(scanResultData);
                    } else if ("ACT_querySystemAllDefault".equals(businessData.getActionName())) {
                        // Defaults are skipped when copying so they do not overwrite the copied
                        // values.
                        if (!getIntent().hasExtra("ReturnId")) {
                            JSONObject defaultsData = businessData.getData().getJSONObject("Data");
                            applyDefaultValues(defaultsData);
                        }
                    } else if ("ACT_RealTime_IO".equals(businessData.getActionName())) {
                        JSONArray configArray = businessData.getData().getJSONArray("Data");
                        if (configArray.length() > 0) {
                            for (int i = 0; i < configArray.length(); i++) {
                                JSONObject config = configArray.getJSONObject(i);
                                // Only the IsOpenIO entry is read; other config codes are ignored.
                                if (config.getString("ConfigCode").equals("IsOpenIO")) {
                                    IsOpenIO = config.getInt("ConfigValue");
                                }
                            }
                        }
                        // The SOB state is requested only after IsOpenIO is known, so setup and
                        // later SN checks see the IO mode.
                        querySOBState();
                    } else if ("ACT_getSettingByUserIdAndType".equals(businessData.getActionName())) {
                        promptPrintAfterSave(businessData);
                    } else if ("ACT_SaleOder_isUserHasWarehousePerm".equals(businessData.getActionName())) {
                        handleBuyUserPerm(businessData);
                    }
                } else {
                    // Only these two actions reset submitting; other failures leave it as it was.
                    if ("ACT_BuyReturn_SaveBuyReturn".equals(businessData.getActionName())
                            || "ACT_getSettingByUserIdAndType".equals(businessData.getActionName())) {
                        submitting = false;
                    }
                    String msg = businessData.getData().getString(BusinessData.RP_Message);
                    super.sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With real-time IO on and not in online pattern, replaces each detail's NoReturnCount with
     * AlreadyIOCount minus AlreadyReturnCount, e.g. 8 − 3 = 5; details lacking either field keep
     * their value. The JSON is changed in place, so initListView reads the new value.
     */
    private void computeNoReturnCount(JSONObject buyObj) throws JSONException {
        if (UserLoginInfo.getInstances().getIsOpenIO() && !BusiUtil.isOnlinePattern()) {
            JSONArray buyDetailArray = buyObj.getJSONArray("BuyDetails");
            for (int i = 0; i < buyDetailArray.length(); i++) {
                JSONObject buyDetail = buyDetailArray.getJSONObject(i);
                if (buyDetail.has("AlreadyIOCount") && buyDetail.has("AlreadyReturnCount")) {
                    double noReturnCount = StringUtil.sub(buyDetail.getDouble("AlreadyIOCount"), buyDetail.getDouble("AlreadyReturnCount"));
                    buyDetail.put("NoReturnCount", noReturnCount);
                }
            }
        }
    }

    /**
     * Clears the handler when the permission reply's Data is false.
     */
    private void handleBuyUserPerm(BusinessData businessData) throws JSONException {
        boolean hasPerm = businessData.getData().getBoolean("Data");
        if (!hasPerm) {
            buyUserId = "";
            buyUserDropDown.setText("", "");
        }
    }

    /**
     * Applies branch defaults: the login's branch when none is set, the first default warehouse
     * only when none is chosen, the first default supplier only when a warehouse exists and the
     * supplier field is empty, and the first default account only on the first call. Without a
     * warehouse the supplier field is emptied and made unfocusable.
     */
    private void applyDefaultValues(JSONObject defaults) {
        try {
            if (StringUtil.isStringEmpty(branchId)) {
                branchId = UserLoginInfo.getInstances().getBranchId();
                branchName = UserLoginInfo.getInstances().getBranchName();
            }
            if (defaults.has("DefaulstWarehouseList")) {
                JSONArray warehouseList = defaults.getJSONArray("DefaulstWarehouseList");
                if (warehouseList.length() > 0 && StringUtil.isStringEmpty(warehouseId)) {
                    warehouseId = warehouseList.getJSONObject(0).getString("WarehouseId");
                    warehouseName = warehouseList.getJSONObject(0).getString("WarehouseName");
                    warehouseDropDown.setText(warehouseId, BusiUtil.getNowVersionStr(branchName, warehouseName));
                    supplierSpinner.setWarehouseId(warehouseId);
                    supplierSpinner.setBranchId(warehouseList.getJSONObject(0).getString("BranchId"));
                }
            }
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                supplierSpinner.setClickable(true);
                supplierValueView.setFocusable(true);
                supplierValueView.setFocusableInTouchMode(true);
                if (defaults.has("DefaulstSupplierList") && StringUtil.isStringEmpty(supplierSpinner.getText())) {
                    JSONArray supplierList = defaults.getJSONArray("DefaulstSupplierList");
                    if (supplierList.length() > 0) {
                        supplierSpinner.setText(supplierList.getJSONObject(0).getString("SupplierId"), supplierList.getJSONObject(0).getString("SupplierName"));
                    }
                }
            } else {
                supplierSpinner.setText("", "");
                supplierValueView.setFocusable(false);
                supplierValueView.setFocusableInTouchMode(false);
            }
            // After the first call defaultsPending stays false, so later warehouse changes keep
            // whatever account is set.
            if (defaults.has("DefaulstAccountList") && defaultsPending) {
                JSONArray accountList = defaults.getJSONArray("DefaulstAccountList");
                if (accountList.length() > 0) {
                    accountId = accountList.getJSONObject(0).getString("AccountId");
                    accountDropDown.setText(accountId, accountList.getJSONObject(0).getString("AccountName"));
                }
            }
            defaultsPending = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a product barcode reply. With SN on, IO off and an SN-managed product it opens the
     * SN picker for request 21, passing the serials already recorded for the product as
     * OtherSelectedSn, and the row is added when the result comes back; otherwise one unit is
     * added and the rows are redrawn. HasData false only shows a toast.
     */
    public void checkResultDataForScan(JSONObject result) {
        try {
            // Kept before HasData is checked so that request 21 can add this product later.
            scannedProductJson = result.getJSONObject(BusinessData.PARAM_DATA);
            boolean hasData = result.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData");
            if (hasData) {
                JSONObject productData = result.getJSONObject(BusinessData.PARAM_DATA);
                snManageFlag = productData.getInt("SNManage");
                if (isOpenSn && snManageFlag != 0 && IsOpenIO == 0) {
                    Intent snIntent = new Intent(this, SNSelectListActivity.class);
                    String productId = productData.getString("ProductId");
                    snIntent.putExtra("ProductId", productId);
                    snIntent.putExtra("snManage", snManageFlag);
                    snIntent.putExtra("classType", "addSale");
                    snIntent.putExtra("WarehouseId", warehouseId);
                    snIntent.putExtra("Position", -1);
                    JSONArray otherSn = filterAvailableSn(productId, null);
                    if (otherSn != null)
                        snIntent.putExtra("OtherSelectedSn", otherSn.toString());
                    startActivityForResult(snIntent, 21);
                    snSelectPending = true;
                } else {
                    addProductInforToListData(productData, 1, null);
                    showListView();
                }
            } else {
                AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, "未扫描到商品", Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the serials recorded in allSnMap for productId minus those whose SerialId appears in
     * excludedSn; a null excludedSn returns every recorded serial, and a product with none
     * recorded gives an empty array.
     */
    private JSONArray filterAvailableSn(String productId, JSONArray excludedSn) {
        JSONArray availableSn = new JSONArray();
        if (allSnMap != null && allSnMap.containsKey(productId)) {
            List<JSONObject> allSns = allSnMap.get(productId);
            for (int i = 0; i < allSns.size(); i++) {
                JSONObject snItem = allSns.get(i);
                try {
                    String serialId = snItem.getString("SerialId");
                    boolean excluded = false;
                    if (excludedSn != null) {
                        for (int j = 0; j < excludedSn.length(); j++) {
                            if (excludedSn.getJSONObject(j).getString("SerialId").equals(serialId)) {
                                excluded = true;
                                break;
                            }
                        }
                    }
                    if (!excluded)
                        availableSn.put(snItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return availableSn;
    }

    /**
     * Adds a scanned product as a new row or merges it into a matching one (same product, UnitId,
     * BuyPrice and current tax rate). A merge sums counts and recomputes amounts as in the static
     * overload. A new row takes the curUnit fields when IsMain is "0", price BuyPrice or "0.00"
     * when empty, and amounts from price × quantity; e.g. price 20, quantity 1 and rate 13 give
     * ReturnAmt 20, TaxAmt 2.6 and AfterTaxAmt 22.6.
     */
    public void addProductInforToListData(JSONObject product, double quantity, JSONArray snArray) {
        if (listData == null)
            listData = new ArrayList<>();
        try {
            String productId = product.getString("ProductId");
            String unitPrice = product.getString("BuyPrice");
            int existingIndex = findListDataIndex(productId, product.getString("UnitId"), unitPrice);
            if (existingIndex != -1) {  //已经存在此商品
                Map<String, Object> existingItem = listData.get(existingIndex);
                double accumulatedQty = StringUtil.strToDouble((String) existingItem.get("ReturnCount"));
                accumulatedQty = StringUtil.add(accumulatedQty, quantity);
                existingItem.put("ReturnCount", StringUtil.doubleToStringForCount(accumulatedQty, UserLoginInfo.getInstances().getCountDecimalDigits()));
                double amount = StringUtil.mul(accumulatedQty, StringUtil.strToDouble(unitPrice));
                taxRateStr = defaultPurchaseTaxRate;
                double taxValue = StringUtil.mul(amount, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
                taxAmount = StringUtil.parseMoneyEdit(taxValue + "", MoneyDecimalDigits);
                existingItem.put("TaxAmt", taxAmount);
                afterTaxAmount = StringUtil.parseMoneyEdit((taxValue + amount) + "", MoneyDecimalDigits);
                existingItem.put("AfterTaxAmt", afterTaxAmount);
                existingItem.put("ReturnAmt", StringUtil.parseMoneyEdit(amount + "", MoneyDecimalDigits));
                // Serials are appended only to an SN-managed row ("1") that already has an SNList.
                if (existingItem.get("SNManage").equals("1") && existingItem.containsKey("SNList")) {
                    JSONArray existingSnList = (JSONArray) existingItem.get("SNList");
                    for (int i = 0; i < snArray.length(); i++) {
                        existingSnList.put(snArray.get(i));
                    }
                    addSnListToAllSnMap(productId, snArray);
                }
            } else {  //此商品未存在
                Map<String, Object> newProduct = new HashMap<>();
                snManageFlag = product.getInt("SNManage");
                String productCode = product.getString("ProductCode");
                String isMainUnit = BusiUtil.getValue(product, "IsMain");
                String unitId = product.getString("UnitId");
                String unitName;
                String unitRatio;
                if ("0".equals(isMainUnit)) {
                    unitName = product.getString("curUnitName");
                    unitRatio = product.getString("curUnitRatio");
                    unitId = product.getString("curUnitId");
                } else {
                    unitName = product.getString("UnitName");
                    unitRatio = product.getString("UnitRatio");
                }
                String productName = product.getString("ProductName");
                String buyPrice = product.getString("BuyPrice");
                if (StringUtil.isStringEmpty(buyPrice)) {
                    buyPrice = "0.00";
                }
                String isDecimal = product.getString("IsDecimal");
                String contactId = UserLoginInfo.getInstances().getContactId();
                String sobId = UserLoginInfo.getInstances().getSobId();
                String curStoreCount = product.getString("CurStoreCount");
                double amount = StringUtil.strToDouble(buyPrice) * quantity;
                taxRateStr = defaultPurchaseTaxRate;
                double taxValue = StringUtil.strToDouble(taxRateStr) * amount / 100;
                taxAmount = StringUtil.parseMoneyEdit(taxValue + "", MoneyDecimalDigits);
                afterTaxAmount = StringUtil.parseMoneyEdit((amount + taxValue) + "", MoneyDecimalDigits);
                newProduct.put("UnitRatio", unitRatio);
                newProduct.put("SNManage", snManageFlag + "");
                newProduct.put("TaxRate", taxRateStr);
                newProduct.put("TaxAmt", taxAmount);
                newProduct.put("AfterTaxAmt", afterTaxAmount);
                newProduct.put("ProductCode", productCode);
                newProduct.put("ProductUnitName", unitName);
                newProduct.put("ProductUnit", unitId);
                newProduct.put("ProductName", productName);
                newProduct.put("ProductId", productId);
                newProduct.put("ReturnAmt", StringUtil.parseMoneyEdit(amount + "", MoneyDecimalDigits));
                newProduct.put("ReturnPrice", StringUtil.parseMoneyEdit(buyPrice, MoneyDecimalDigits));
                newProduct.put("ReturnCount", StringUtil.parseMoneyEdit(quantity + "", MoneyDecimalDigits));
                newProduct.put("ContactId", contactId);
                newProduct.put("IsDecimal", isDecimal);
                newProduct.put("SOBId", sobId);
                newProduct.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
                newProduct.put("ReturnRemark", "");
                // An empty BuyId leaves a scanned row unlinked to any purchase bill line.
                newProduct.put("BuyId", "");
                if (snArray != null) {
                    newProduct.put("SNList", snArray);
                    addSnListToAllSnMap(productId, snArray);
                }
                newProduct.put("CurStoreCount", curStoreCount);

                if (listData == null)
                    listData = new ArrayList<>();
                listData.add(newProduct);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On return from another screen: if navigatingAway was set, either loads a newly chosen
     * purchase bill (relateBuy set and a non-empty buyId that differs from oldBuyId), relabelling
     * the relate button and showing batch delete, or just redraws the rows from the static
     * listData. If it was not set, nothing is redrawn and the flag is turned on for the next
     * return.
     */
    @Override
    protected void onRestart() {
        if (navigatingAway) {
            if (relateBuy && !oldBuyId.equals(buyId)) {
                try {
                    if (StringUtil.isStringNotEmpty(buyId)) {
                        saleStorageBusiness.queryBuyById(buyId, "1");
                        ((TextView) findViewById(R.id.ll_relate_label)).setText("重新选择进货单");
                        (findViewById(R.id.batch_delete)).setVisibility(View.VISIBLE);
                        // Recorded so the same bill is not queried again on the next return.
                        oldBuyId = buyId;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showListView();
            }
            skipReload = false;
        } else {
            navigatingAway = true;
        }
        super.onRestart();
    }

    /**
     * Turns the supplier reply into id/name pairs for the spinner's suggestions.
     */
    public void initSupplier(BusinessData businessData) throws JSONException {
        JSONArray supplierArray = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
        String supplierData[][] = new String[supplierArray.length()][2];
        for (int i = 0; i < supplierArray.length(); i++) {
            JSONObject data = supplierArray.getJSONObject(i);
            String[] s = new String[2];
            s[0] = data.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
            s[1] = data.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
            supplierData[i] = s;
        }
        supplierSpinner.setDataArray(supplierData);
    }

    /**
     * With rows, shows the list and totals in the layout chosen by displayMode, recomputes totals
     * and enables save; with no rows, hides the list, totals, buttons and batch delete and
     * disables save. The soft keyboard is hidden in both cases.
     */
    public void showListView() {
        if (listData.size() > 0) {
            if ("1".equals(displayMode)) {
                findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                findViewById(R.id.base_three).setVisibility(View.VISIBLE);
                findViewById(R.id.base_one).setVisibility(View.GONE);
                findViewById(R.id.base_five).setVisibility(View.GONE);
                findViewById(R.id.base_four).setVisibility(View.GONE);
                renderEditableProductList();
            } else if ("0".equals(displayMode)) {
                findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                findViewById(R.id.base_five).setVisibility(View.VISIBLE);
                findViewById(R.id.base_one).setVisibility(View.GONE);
                findViewById(R.id.base_three).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() + "种");
                findViewById(R.id.base_four).setVisibility(View.GONE);
                renderSimpleProductList();
            } else if ("2".equals(displayMode)) {
                findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                findViewById(R.id.base_five).setVisibility(View.VISIBLE);
                findViewById(R.id.base_one).setVisibility(View.GONE);
                findViewById(R.id.base_three).setVisibility(View.GONE);
                findViewById(R.id.base_four).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() + "种");
                renderSimpleProductList();
            }
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            // Totals are recomputed after the rows are drawn.
            calculateMoney();
            findViewById(R.id.has_product_top_line).setVisibility(View.VISIBLE);
            findViewById(R.id.has_product_bottom_line).setVisibility(View.VISIBLE);
            titleBar.setBtnRightFirst(true);
        } else {
            findViewById(R.id.listView).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txt_product_tip)).setText("");
            findViewById(R.id.has_product_top_line).setVisibility(View.GONE);
            findViewById(R.id.has_product_bottom_line).setVisibility(View.GONE);
            titleBar.setBtnRightFirst(false);
            findViewById(R.id.batch_delete).setVisibility(View.GONE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Draws each row in the compact layout: name with form and properties, price, count with unit,
     * and amount. A tap opens the product editor with the row's values and its Position; a long
     * press asks for confirmation and deletes the row, first releasing its serials from allSnMap
     * when SN rules apply.
     */
    private void renderSimpleProductList() {
        LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
        listView.removeAllViews();
        productItemViews = new ArrayList<>();
        int quantity = listData.size();
        for (int i = 0; i < quantity; i++) {
            View itemView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
            productItemViews.add(itemView);
            final Map<String, Object> product = listData.get(i);
            if (i == 0) {
                itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            snManageFlag = StringUtil.StringToInt(product.get(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE).toString());
            String form = "";
            if (product.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)) {
                form = String.valueOf(product.get(SaleModifyDataAdapter.PARAM_ProductForm));
            }
            String propertyList = "";
            if (product.containsKey("PropertyList")) {
                propertyList = BusiUtil.formatPropertyList(product.get("PropertyList").toString());
            }
            String productName = String.valueOf(product.get(SaleModifyDataAdapter.PARAM_ProductName))
                    + (StringUtil.isStringEmpty(form) ? "" : ("/" + form))
                    + (StringUtil.isStringEmpty(propertyList) ? "" : ("/" + propertyList));
            ((TextView) itemView.findViewById(R.id.productName)).setText(productName);
            if (StringUtil.isStringNotEmpty(String.valueOf(product.get("ReturnRemark")))) {   //有商品备注
                (itemView.findViewById(R.id.productRemark)).setVisibility(View.VISIBLE);
            }
            final String productId = product.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
            TextView amountView = (TextView) itemView.findViewById(R.id.totalAmt);
            ((TextView) itemView.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice) + "", MoneyDecimalDigits));
            String unitName = product.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
            String quantityStr = StringUtil.objectToDoubleString(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount));
            String isDecimal = product.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString();
            String formattedCount = StringUtil.getCountByUnit(quantityStr, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
            ((TextView) itemView.findViewById(R.id.count)).setText(formattedCount + unitName);
            if (relateBuy) {
                ((TextView) itemView.findViewById(R.id.count)).setText(formattedCount + unitName);
            }
            LinearLayout main = (LinearLayout) itemView.findViewById(R.id.item_main);
            String totalStr = product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt).toString();
            amountView.setText(StringUtil.parseMoneyView(totalStr, MoneyDecimalDigits));
            final int position = i;
            main.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("BranchName", branchName);
                    intent.putExtra("WarehouseName", warehouseDropDown.getText());
                    intent.putExtra("ReturnCount", product.get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString());
                    intent.putExtra("ReturnPrice", product.get(PurchasedModifyDataAdapter.PARAM_ReturnPrice).toString());
                    intent.putExtra("TaxRate", BusiUtil.getValueFromMap(product, PurchasedModifyDataAdapter.PARAM_TaxRate).toString());
                    if (product.containsKey(PurchasedModifyDataAdapter.PARAM_NoReturnCount))
                        intent.putExtra("NoReturnCount", product.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
                    if (product.containsKey(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount) && StringUtil.isStringNotEmpty(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount).toString())) {
                        intent.putExtra("AlreadyIOCount", product.get(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount).toString());
                        double alreadyReturnCount = StringUtil.strToDouble(product.get("AlreadyReturnCount").toString());
                        intent.putExtra("AlreadyReturnCount", alreadyReturnCount);
                    }
                    intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(product, PurchasedModifyDataAdapter.PARAM_TaxAmt).toString());
                    intent.putExtra("UnitId", product.get(PurchasedModifyDataAdapter.PARAM_ProductUnit).toString());
                    intent.putExtra("UnitName", product.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString());
                    intent.putExtra("IsDecimal", product.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString());
                    intent.putExtra("UnitRatio", BusiUtil.getValueFromMap(product, "UnitRatio"));
                    intent.putExtra("ActionType", WiseActions.BuyReturnAdd_Action);
                    if (product.containsKey("ReturnRemark"))
                        intent.putExtra("ReturnRemark", product.get("ReturnRemark").toString());
                    // BuyDetailId is sent only for linked rows that still carry an Id.
                    if (relateBuy && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(product, PurchasedModifyDataAdapter.PARAM_Id))) {
                        intent.putExtra("BuyDetailId", product.get(PurchasedModifyDataAdapter.PARAM_Id).toString());
                    }
                    intent.putExtra("Position", position);
                    if (product.containsKey("SNList")) {
                        try {
                            intent.putExtra("SNList", new JSONArray(product.get("SNList").toString()).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(product, "PriceType"), "1"));
                    intent.putExtra("ContactName", supplierSpinner.getText());
                    // Makes onRestart redraw the rows after the editor closes.
                    navigatingAway = true;
                    intent.setAction(WiseActions.BuyReturnProductEdit_Action);
                    baseAct.startActivity(intent);
                }
            });
            main.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    confirm("确定要删除选中的退货商品吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isOpenSn && snManageFlag != 0 && IsOpenIO == 0) {
                                removeSnForPosition(position);
                            }
                            // The view list, the view and the data row are removed before
                            // showListView redraws everything from listData.
                            productItemViews.remove(position);
                            listView.removeView(itemView);
                            listData.remove(position);
                            showListView();
                        }
                    });
                    return true;
                }
            });
            listView.addView(itemView);
        }
    }

    /**
     * Draws each row with an editable count and +/- buttons, recording the per-row limits in
     * noReturnCounts and alreadyIOCounts. Under SN rules an SN-managed row swaps the buttons for a
     * must-add-SN button and locks its count. With real-time IO off, a pending serial list from
     * request 22 sets the target row's count to the number of serials, and each row then stores
     * its shown count and amount; rows with an existing SNList are handled the same way.
     */
    private void renderEditableProductList() {
        LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
        listView.removeAllViews();
        productItemViews = new ArrayList<>();
        int quantity = listData.size();
        for (int i = 0; i < quantity; i++) {
            View itemView = getLayoutInflater().inflate(R.layout.return_add_product_item, null);
            productItemViews.add(itemView);
            final Map<String, Object> product = listData.get(i);
            if (i == 0) {
                itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            String productForm = "";
            if (product.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)) {
                productForm = String.valueOf(product.get(SaleModifyDataAdapter.PARAM_ProductForm));
            }
            String productProperty = "";
            if (product.containsKey("PropertyList")) {
                productProperty = BusiUtil.formatPropertyList(product.get("PropertyList").toString());
            }
            String productName = String.valueOf(product.get(SaleModifyDataAdapter.PARAM_ProductName))
                    + (StringUtil.isStringEmpty(productForm) ? "" : ("/" + productForm))
                    + (StringUtil.isStringEmpty(productProperty) ? "" : ("/" + productProperty));
            ((TextView) itemView.findViewById(R.id.productName)).setText(productName);
            final String productId = product.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
            TextView priceView = (TextView) itemView.findViewById(R.id.price);
            ImageView shortBtn = (ImageView) itemView.findViewById(R.id.short_btn);
            ImageView plusBtn = (ImageView) itemView.findViewById(R.id.plus_btn);
            final EditText countEdit = (EditText) itemView.findViewById(R.id.amount);
            // E.g. NoReturnCount 5 and AlreadyIOCount 4 cap this row at 5 in the count watcher and
            // stop the + button at 4.
            noReturnCounts.put(i, StringUtil.strToDouble(BusiUtil.getValueFromMap(product, ReturnedPurchasedDetailDataAdapter.PARAM_NoReturnCount)));
            alreadyIOCounts.put(i, StringUtil.strToDouble(BusiUtil.getValueFromMap(product, ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount)));
            stockCountText = StringUtil.getStockCount(BusiUtil.getValueFromMap(product, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount));
            final Button mustAddSnBtn = (Button) itemView.findViewById(R.id.must_add_sn_btn);
            if (product.containsKey(MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE)) {
                snManageFlag = StringUtil.StringToInt(BusiUtil.getValueFromMap(product, MerchandiseSaleSelectListAdapter.PARAM_SN_MANAGE));
            }
            // The count then follows the number of serials chosen in the SN picker.
            if (snManageFlag != 0 && isOpenSn && IsOpenIO == 0) {
                shortBtn.setVisibility(View.GONE);
                plusBtn.setVisibility(View.GONE);
                mustAddSnBtn.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);
            }
            mustAddSnBtn.setTag(i);
            mustAddSnBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(WiseActions.SelectSn_Action);
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("classType", "addBuyReturnforM");
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("SNList", BusiUtil.getValueFromMap(product, "SNList"));
                    // The tag holds the row index bound when the row was drawn.
                    snTargetPosition = (int) mustAddSnBtn.getTag();
                    intent.putExtra("BuyDetailId", BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_Id));
                    startActivityForResult(intent, 22);
                }
            });
            priceView.setText(StringUtil.parseMoneySplitView(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice) + "", MoneyDecimalDigits));
            String unitName = product.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
            String quantityStr = StringUtil.objectToDoubleString(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount));
            String isDecimal = product.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString();
            String formattedCount = StringUtil.getCountByUnit(quantityStr, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
            ((TextView) itemView.findViewById(R.id.count)).setText(formattedCount + unitName);
            countEdit.setText(formattedCount);
            if (relateBuy) {
                ((TextView) itemView.findViewById(R.id.count)).setText(formattedCount + unitName);
            }
            LinearLayout main = (LinearLayout) itemView.findViewById(R.id.item_main);
            String totalStr = product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt).toString();
            // Counts are taken from serials only when real-time IO is off.
            if (!UserLoginInfo.getInstances().getIsOpenIO()) {
                if (selectedSnArray != null) {
                    // E.g. three serials chosen for the target row set its count to 3 and store
                    // the array as its SNList.
                    if (i == snTargetPosition) {
                        countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(selectedSnArray.length() + ""), UserLoginInfo.getInstances().getCountDecimalDigits()));
                        product.put("SNList", selectedSnArray);
                    }
                    product.put("ReturnCount", countEdit.getText().toString());
                    calculateMoney();
                    String amt = StringUtil.doubleToString(StringUtil.mul(StringUtil.strToDouble(countEdit.getText().toString()), StringUtil.strToDouble(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString())));
                    product.put("ReturnAmt", amt);
                    ((TextView) itemView.findViewById(R.id.count)).setText(countEdit.getText().toString() + product.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
                } else if (product.containsKey("SNList")) {
                    JSONArray selectedSnList = new JSONArray();
                    try {
                        selectedSnList = new JSONArray(product.get("SNList").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (selectedSnList.length() > 0) {
                        // An existing serial list becomes selectedSnArray, so the rows drawn after
                        // it in this loop take the first branch above.
                        selectedSnArray = selectedSnList;
                        if (i == snTargetPosition) {
                            countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(selectedSnArray.length() + ""), UserLoginInfo.getInstances().getCountDecimalDigits()));
                        }
                        product.put("ReturnCount", countEdit.getText().toString());
                        calculateMoney();
                        String amt = StringUtil.doubleToString(StringUtil.strToDouble(countEdit.getText().toString()) * StringUtil.strToDouble(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString()));
                        product.put("ReturnAmt", amt);
                        ((TextView) itemView.findViewById(R.id.count)).setText(countEdit.getText().toString() + product.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
                    }
                }
            }
            final int position = i;
            main.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("BranchName", branchName);
                    intent.putExtra("WarehouseName", warehouseDropDown.getText());
                    intent.putExtra("ReturnCount", product.get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString());
                    intent.putExtra("ReturnPrice", product.get(PurchasedModifyDataAdapter.PARAM_ReturnPrice).toString());
                    intent.putExtra("TaxRate", product.get(PurchasedModifyDataAdapter.PARAM_TaxRate).toString());
                    if (product.containsKey(PurchasedModifyDataAdapter.PARAM_NoReturnCount))
                        intent.putExtra("NoReturnCount", product.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
                    if (product.containsKey(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount) && StringUtil.isStringNotEmpty(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount).toString())) {
                        intent.putExtra("AlreadyIOCount", product.get(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount).toString());
                        double alreadyReturnCount = StringUtil.strToDouble(product.get("AlreadyReturnCount").toString());
                        intent.putExtra("AlreadyReturnCount", alreadyReturnCount);
                    }
                    intent.putExtra("TaxAmt", product.get(PurchasedModifyDataAdapter.PARAM_TaxAmt).toString());
                    intent.putExtra("UnitId", product.get(PurchasedModifyDataAdapter.PARAM_ProductUnit).toString());
                    intent.putExtra("UnitName", product.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString());
                    intent.putExtra("IsDecimal", product.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString());
                    intent.putExtra("UnitRatio", BusiUtil.getValueFromMap(product, "UnitRatio"));
                    intent.putExtra("ActionType", WiseActions.BuyReturnAdd_Action);
                    if (product.containsKey("ReturnRemark"))
                        intent.putExtra("ReturnRemark", product.get("ReturnRemark").toString());
                    if (relateBuy)
                        intent.putExtra("BuyDetailId", product.get(PurchasedModifyDataAdapter.PARAM_Id).toString());
                    intent.putExtra("Position", position);
                    if (product.containsKey("SNList")) {
                        try {
                            intent.putExtra("SNList", new JSONArray(product.get("SNList").toString()).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(product, "PriceType"), "1"));
                    intent.putExtra("ContactName", supplierSpinner.getText());
                    // Cleared so the next redraw does not reapply an old serial selection.
                    selectedSnArray = null;
                    navigatingAway = true;
                    intent.setAction(WiseActions.BuyReturnProductEdit_Action);
                    baseAct.startActivity(intent);
                }
            });
            // Sets the +/- button images for the count just shown.
            updateQuantityButtons(countEdit, shortBtn, plusBtn, noReturnCounts.get(i), alreadyIOCounts.get(i));
            main.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    confirm("确定要删除选中的退货商品吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isOpenSn && snManageFlag != 0 && IsOpenIO == 0) {
                                removeSnForPosition(position);
                            }
                            selectedSnArray = null;
                            productItemViews.remove(position);
                            listView.removeView(itemView);
                            listData.remove(position);
                            showListView();
                        }
                    });
                    return true;
                }
            });
            shortBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = countEdit.getText().toString();
                    // Lowers the count by 1 only when it is above 1, e.g. 3 becomes 2; at 1 or
                    // below the tap is ignored.
                    if (StringUtil.strToDouble(text) > 1) {
                        try {
                            if (StringUtil.isStringEmpty(text)) {
                                countEdit.setText("0");
                            } else if (StringUtil.strToDouble(text) > 1) {
                                countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(text) - 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
                            }
                        } catch (Exception e) {
                            countEdit.setText("0");
                        }
                        updateQuantityButtons(countEdit, shortBtn, plusBtn, noReturnCounts.get(position), alreadyIOCounts.get(position));
                        calculateMoney();
                        ((TextView) itemView.findViewById(R.id.count)).setText(countEdit.getText().toString() + product.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
                    }
                }
            });
            plusBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = countEdit.getText().toString();
                    // Raises the count only while it is below both limits; e.g. limits 5 and 4
                    // with a count of 4 ignore the tap.
                    if (noReturnCounts.get(position) > StringUtil.strToDouble(text) && alreadyIOCounts.get(position) > StringUtil.strToDouble(text)) {
                        try {
                            if (StringUtil.isStringEmpty(text)) {
                                countEdit.setText("1");
                            } else {
                                countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(text) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
                            }
                        } catch (Exception e) {
                            countEdit.setText("1");
                        }
                        updateQuantityButtons(countEdit, shortBtn, plusBtn, noReturnCounts.get(position), alreadyIOCounts.get(position));
                        calculateMoney();
                        ((TextView) itemView.findViewById(R.id.count)).setText(countEdit.getText().toString() + product.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
                    }
                }
            });
            countEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Checks every edit: a decimal on a non-decimal unit is cut to an integer, an
                    // invalid number resets to 1, and a value above NoReturnCount is clamped to
                    // it. Each setText re-enters this watcher, so a corrected value is stored on
                    // that second pass; only an accepted value writes ReturnCount and ReturnAmt,
                    // recomputes totals and updates the buttons.
                    if (s.toString().contains(".")) {
                        if (product.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString().equals("0")) {
                            AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 " + product.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString() + " 时，商品数量不能为小数", Toast.LENGTH_SHORT);
                            countEdit.setText(StringUtil.doubleStrToIntStr(s.toString()));
                            CharSequence t = countEdit.getText();
                            Selection.setSelection((Spannable) t, t.length());
                        }
                    }
                    // A blank field stores nothing and keeps the previous ReturnCount;
                    // hasEmptyAmount stops the save in that case.
                    if (StringUtil.isStringEmpty(countEdit.getText().toString())) {
                        return;
                    } else {
                        if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())) {
                            AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                            countEdit.setText("1");
                        } else {
                            if (StringUtil.strToDouble(countEdit.getText().toString()) > noReturnCounts.get(position)) {
                                countEdit.setText(StringUtil.formatCount(noReturnCounts.get(position), UserLoginInfo.getInstances().getCountDecimalDigits()));
                            } else {
                                product.put("ReturnCount", countEdit.getText().toString());
                                product.put("ReturnAmt", StringUtil.doubleToString(StringUtil.strToDouble(countEdit.getText().toString()) * StringUtil.strToDouble(product.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString())));
                                calculateMoney();
                                updateQuantityButtons(countEdit, shortBtn, plusBtn, noReturnCounts.get(position), alreadyIOCounts.get(position));
                                ((TextView) itemView.findViewById(R.id.count)).setText(countEdit.getText().toString() + product.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            listView.addView(itemView);
        }
    }

    /**
     * Releases a row's serials before the row is deleted: SNList may be held as text or as a
     * JSONArray, and each serial still recorded for the product in allSnMap is removed through
     * SaleAddActivity.removeSnFromAllSnMap.
     */
    private void removeSnForPosition(int position) {
        Map<String, Object> product = listData.get(position);
        String productId = product.get("ProductId").toString();
        if (product.containsKey("SNList")) {
            JSONArray snList = null;
            if (product.get("SNList") instanceof String) {
                try {
                    snList = new JSONArray(product.get("SNList").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                snList = (JSONArray) product.get("SNList");
            }
            if (snList != null) {
                for (int j = 0; j < snList.length(); j++) {
                    try {
                        String serialId = snList.getJSONObject(j).getString("SerialId");
                        boolean foundInMap = false;
                        if (allSnMap != null && allSnMap.containsKey(productId)) {
                            List<JSONObject> allSns = allSnMap.get(productId);
                            for (int k = 0; k < allSns.size(); k++) {
                                if (allSns.get(k).getString("SerialId").equals(serialId)) {
                                    foundInMap = true;
                                    break;
                                }
                            }
                        }
                        if (foundInMap) {
                            SaleAddActivity.removeSnFromAllSnMap(productId, serialId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sums ReturnAmt over all rows and adds each row's tax (ReturnAmt × TaxRate / 100) for the
     * taxed total. With purchase tax on, both total fields and the real amount show taxed total
     * plus other fee, saleAmt the pre-tax sum and rateAmt the tax; otherwise all three show
     * pre-tax sum plus fee and rateAmt is hidden. E.g. rows of 100 at rate 13 and 50 at rate 0
     * with a fee of 5: pre-tax 150, taxed 163, so 168 with tax on and 155 with it off; any typed
     * real amount is replaced.
     */
    public void calculateMoney() {
        Double totalSoldValue = 0d;
        Double totalWithTaxAmt = 0d;
        for (Map<String, Object> saleProduct : listData) {
            double sellingPrice = StringUtil.strToDouble(String.valueOf(saleProduct.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt)));
            double taxRate = StringUtil.strToDouble(String.valueOf(saleProduct.get(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate)));
            totalSoldValue += sellingPrice;
            totalWithTaxAmt += sellingPrice + ((taxRate * sellingPrice) / 100);
        }
        String otherAmtStr = (((FormEditText) findViewById(R.id.otherAmt))).getText().toString();
        totalWithTax = StringUtil.parseMoneyEdit(totalWithTaxAmt + "", MoneyDecimalDigits);
        totalReturnAmt = StringUtil.parseMoneyEdit(totalSoldValue + "", MoneyDecimalDigits);
        if (isOpenPurchaseTaxRate == 1) {
            String totalStr = StringUtil.parseMoneyEdit((totalWithTaxAmt + StringUtil.strToDouble(otherAmtStr)) + "", MoneyDecimalDigits);
            ((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(totalStr);
            ((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(totalStr);
            ((FormEditText) findViewById(R.id.realReceAmt)).setText(totalStr);
            ((FormEditText) findViewById(R.id.saleAmt)).setText(totalReturnAmt);
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            double taxAmt = totalWithTaxAmt - totalSoldValue;
            ((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits));
        } else {
            ((FormEditText) findViewById(R.id.saleAmt)).setText(StringUtil.parseMoneyEdit(totalSoldValue + "", MoneyDecimalDigits));
            String realReceableStr = StringUtil.parseMoneyEdit((totalSoldValue + StringUtil.strToDouble(otherAmtStr)) + "", MoneyDecimalDigits);
            ((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(realReceableStr);
            ((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(realReceableStr);
            ((FormEditText) findViewById(R.id.realReceAmt)).setText(realReceableStr);
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
        }
    }

    /**
     * Back goes through the same exit confirmation as the title bar's left button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves at once when there are no rows; otherwise asks first and, on confirm, clears buyId,
     * allSnMap and perSelectedSerialIds before closing, while cancel only dismisses. On that path
     * listData is left for the next initTitleAndViews to clear.
     */
    private void confirmExitPage() {
        if (!(listData.size() > 0)) {
            finish();
            listData.clear();
        } else {
            confirm("您的数据未保存，确定离开?", "确定", "取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PurchasedReturnAddActivity.buyId = "";
                            BaseActivity.allSnMap = null;
                            finish();
                            perSelectedSerialIds = null;
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * Requires a warehouse and a supplier before products are added. A missing warehouse shows a
     * toast and fails, except for product type 2, where the login's default warehouse is used and
     * the method returns true without checking the supplier; a missing supplier with a warehouse
     * set shows a toast and fails.
     */
    private boolean validateWarehouseAndSupplier() {
        if (!StringUtil.isStringNotEmpty(warehouseId) || !StringUtil.isStringNotEmpty(supplierSpinner.getText())) {
            if (StringUtil.isStringEmpty(warehouseId)) {
                if (2 != BusiUtil.getProductType()) {
                    Toast.makeText(baseAct, "请先选择出库仓库", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
                }
            } else {
                Toast.makeText(baseAct, "请先输入/选择供应商信息", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Routes the fixed buttons. Pickers use their own request codes (1 warehouse, 2 account, 3
     * handler, 10 product scan, 30 bill scan), handled in onActivityResult. Linking or scanning a
     * bill sets relateBuy, adding or scanning products clears it, and navigatingAway decides
     * whether onRestart redraws.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_product:
                if (validateWarehouseAndSupplier()) {
                    if (isOpenPurchaseTaxRate == 1) {
                        // With tax on, the current default rate is passed to the product picker.
                        taxRateStr = BaseActivity.defaultPurchaseTaxRate;
                    }
                    Intent intent = new Intent();
                    intent.setAction(WiseActions.SaleSelectProduct_Action);
                    intent.putExtra("product_state", "1");
                    intent.putExtra("class", PurchasedReturnAddActivity.class.getName());
                    warehouseName = ((DropDownView) findViewById(R.id.warehouse_spinner)).getText();
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("WarehouseName", warehouseName);
                    intent.putExtra("taxRateStr", taxRateStr);
                    intent.putExtra("ContactName", supplierSpinner.getText());
                    startActivity(intent);
                    navigatingAway = true;
                    relateBuy = false;
                }
                break;
            case R.id.code_btn:
                Intent scanintent = new Intent(WiseActions.Scan_Action);
                scanintent.putExtra("Searchkey", true);
                scanintent.putExtra("ScanHint", "请扫描 单据编号");
                startActivityForResult(scanintent, 30);
                relateBuy = true;
                break;
            case R.id.account:
                Intent intent2 = new Intent();
                intent2.putExtra("SelectedId", accountId);
                intent2.putExtra("ActionType", "2");
                intent2.putExtra("ClassType", WiseActions.BuyAdd_Action);
                intent2.putExtra("SelectType", "1");
                intent2.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
                intent2.setAction(WiseActions.CommonHasHeadSelect_Action);
                intent2.putExtra("ShowPayAccount", false);
                startActivityForResult(intent2, 2);
                // Account and handler results arrive through onActivityResult, so onRestart skips
                // the redraw and only re-arms the flag.
                navigatingAway = false;
                break;
            case R.id.type_img:
                // Toggles between the editable ("1") and compact ("0") layouts; mode "2" is left
                // as is. Only the panels change here; the rows are redrawn in the new layout on
                // the next showListView.
                if ("0".equals(displayMode)) {
                    displayMode = "1";
                    typeImage.setImageResource(R.drawable.able);
                    findViewById(R.id.base_three).setVisibility(View.VISIBLE);
                    findViewById(R.id.base_four).setVisibility(View.GONE);
                    findViewById(R.id.base_five).setVisibility(View.GONE);
                } else if ("1".equals(displayMode)) {
                    displayMode = "0";
                    typeImage.setImageResource(R.drawable.unable);
                    findViewById(R.id.base_three).setVisibility(View.GONE);
                    findViewById(R.id.base_four).setVisibility(View.VISIBLE);
                    findViewById(R.id.base_five).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.more_btn:
                LinearLayout moreInfo = (LinearLayout) findViewById(R.id.more_info);
                Button moreBtn = (Button) findViewById(R.id.more_btn);
                moreInfo.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.GONE);
                break;
            // Shows the base-data panel with warehouse and bill number read-only, and the purchase
            // bill number too when a bill is linked.
            case R.id.show_base_data:
                findViewById(R.id.show_base_data).setVisibility(View.GONE);
                findViewById(R.id.base_four).setVisibility(View.VISIBLE);
                findViewById(R.id.base_data_title).setVisibility(View.GONE);
                warehouseDropDown.setDisable(false);
                warehouseDropDown.setOnClickListener(null);
                billNoInput.setState(false, false);
                billNoInput.setVisibility(View.VISIBLE);
                if (StringUtil.isStringNotEmpty(buyId)) {
                    buyNoInput.setVisibility(View.VISIBLE);
                    buyNoInput.setState(false, false);
                }
                break;
            case R.id.buyUser:
                Intent intent3 = new Intent();
                intent3.putExtra("SelectedId", StringUtil.isStringEmpty(buyUserId) ? UserLoginInfo.getInstances().getUserId() : buyUserId);
                intent3.putExtra("ActionType", "3");
                intent3.putExtra("SelectType", "1");
                intent3.putExtra("ClassType", WiseActions.BuyAdd_Action);
                intent3.putExtra("WarehouseId", warehouseId);
                intent3.setAction(WiseActions.CommonHasHeadSelect_Action);
                intent3.putExtra("VerifyWarehousePerm", buyUserDropDown.getVerifyWarehousePerm());
                startActivityForResult(intent3, 3);
                navigatingAway = false;
                break;
            case R.id.warehouse_spinner:
                Intent intent4 = new Intent();
                intent4.putExtra("SelectedId", warehouseId);
                intent4.putExtra("ActionType", "1");
                intent4.putExtra("ClassType", WiseActions.BuyReturnAdd_Action);
                intent4.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent4, 1);
                break;
            case R.id.relation_sale:
                gotoSelectBuyListPage();
                relateBuy = true;
                break;
            case R.id.ll_add_product_code_btn:
                if (validateWarehouseAndSupplier()) {
                    Intent intent1 = new Intent(WiseActions.Scan_Action);
                    intent1.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                    intent1.putExtra("WarehouseId", warehouseId);
                    intent1.putExtra("class", PurchasedReturnAddActivity.class.getName());
                    startActivityForResult(intent1, 10);
                    relateBuy = false;
                }
                break;
        }
    }

    /**
     * Focuses the bill number and starts listening to the accelerometer when the inherited
     * sensorManager exists; onStop stops listening, so shake help only works while the screen is
     * visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.BillNo).requestFocus();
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
     * Opens the help page with the copy module once a bill has been saved and the add module
     * before that.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if (StringUtil.isStringNotEmpty(savedBillId))
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyReturn_Copy);
        else
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyReturn_Add);
        startActivity(intent);
    }

    /**
     * Sets the +/- images from the current count: − is off at 1 or below, and + is off when less
     * than one unit remains under either limit. E.g. limits 5 and 5 with a count of 4 leave 1 and
     * + stays on, while a count of 4.5 leaves 0.5 and turns it off. The enabled flags are stored,
     * but the click handlers test the limits themselves.
     */
    private void updateQuantityButtons(EditText countEdit, ImageView shortBtn, ImageView plusBtn, double available, double totalBought) {
        double currentValue = StringUtil.strToDouble(countEdit.getText().toString());
        if (currentValue <= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
            shortEnabled = false;
        } else {
            shortEnabled = true;
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }
        double remainingAvailable = StringUtil.sub(available, currentValue);
        double remainingBought = StringUtil.sub(totalBought, currentValue);
        if (remainingAvailable < 1 || remainingBought < 1) {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            plusEnabled = false;
        } else {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
            plusEnabled = true;
        }
    }
}
