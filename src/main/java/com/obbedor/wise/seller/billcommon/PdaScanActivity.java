/*
 * Runs a barcode-scanning screen for a bill-entry screen. The caller passes one product as JSON
 * plus a mode name in the "class" extra, and that mode picks which count and price keys each row
 * uses. Each code typed or scanned into the edit field starts a lookup, and the result comes back
 * through handle(). There the product is either merged into a matching row by raising its count,
 * or parsed into a new row map, held in pendingProduct until the continue-scan dialog settles it.
 * Rows live in the static listData, which the list adapter renders, and selectedPosition names the
 * row the dialog edits. Confirm copies every row into the caller's static list, sets result 221
 * and finishes.
 */
package com.obbedor.wise.seller.billcommon;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.SelectGoodsBySerialDialog;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.buymodule.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.buymodule.buyorder.PurchasedOrderAdd;
import com.obbedor.wise.seller.buymodule.buyreturn.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.inventory.InventoryCountsNewActivity;
import com.obbedor.wise.seller.inventory.InventoryProductDialog;
import com.obbedor.wise.seller.salemodule.sale.SaleAddActivity;
import com.obbedor.wise.seller.salemodule.saleorder.SaleOrderAdd;
import com.obbedor.wise.seller.salemodule.salereturn.SaleReturnAddActivity;
import com.obbedor.wise.seller.transfer.TransferAddActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDA 扫码页面
 * 用于扫描条码、序列号等操作
 */
public class PdaScanActivity extends BaseActivity {
    /**
     * Rows on screen, one map per product and unit, shared by reference with the adapter. Because
     * the list is static it outlives the activity, so onCreate, both back paths and onConfirmClick
     * each clear it.
     */
    public static List<Map<String, Object>> listData = new ArrayList<>();

    private ListView listView;
    /**
     * Holds a PdaScanAdapter, which dispatchTouchEvent casts back to reach resetLongPressFlag.
     */
    private ArrayAdapter listAdapter;
    private EditText barCodeEdit;
    /**
     * Last code sent for lookup. The barcode response shows it in the dialog, and the serial
     * response sends it again as a barcode query when the hit is not serial-managed.
     */
    private String lastBarCode;
    private SaleAndStorageBusiness saleAndStorageBusiness;
    private SelectGoodsBySerialDialog serialSelectDialog;
    /**
     * 1 when the logged-in user has sale-price checking on, else 0. onCreate tests it first, and
     * initScanListeners then forces it to 0 for every mode except SaleOrderAdd and
     * SaleAddActivity. checkScanInput and the dialog therefore see the reduced value.
     */
    public int IsCheckSalePriceForPda = UserLoginInfo.getInstances().getIsCheckSalePrice() ? 1 : 0;
    Button confirmButton;
    /**
     * Mode string from the "class" extra. When the extra is absent it stays empty, matches no mode
     * branch, and rows fall through to the generic "Count" key.
     */
    public String classNameforpda = "";
    /**
     * True selects the SalePrice/LSPrice keys and false the PFPrice/NormalPFPrice keys. SaleType 1
     * sets false, SaleType 0 sets true, and any other value keeps this default of true.
     */
    public boolean saleTypeforpda = true;
    /**
     * Bill type from the "BillType" extra, or -1 when absent. It is passed unchanged into both
     * product queries.
     */
    int billType;
    /**
     * Sends the product lookups. Their answers arrive asynchronously in handle(), not as return
     * values.
     */
    SaleAndStorageBusiness queryBusiness = null;
    /**
     * Index in listData of the row the dialog is editing, and also the insert position for a
     * scanned product in handle. It is set by showItemDialog, by the serial-managed merge path and
     * to 0 before a pending serial product's dialog opens.
     */
    private int selectedPosition = 0;
    private BusiContinueScanProductDialog continueScanDialog = null;
    private InventoryProductDialog inventoryProductDialog = null;
    private String warehouseId = "";
    private String warehouseName = "";
    /**
     * ProductList from the last serial-code response. showSerialSelectDialog and setSelectProduct
     * read it by index, so they depend on that response having arrived.
     */
    private JSONArray productList = null;
    /**
     * A scanned product parsed but not yet placed in listData. An empty map means none is pending,
     * and every reader tests size() != 0 rather than null. Unit, serial and done handlers write
     * here first when it is filled.
     */
    private Map<String, Object> pendingProduct = new HashMap<>();
    /**
     * True while the row at selectedPosition was inserted from pendingProduct by the done button
     * and has not yet been saved.
     */
    private boolean pendingInserted = false;
    private boolean isHasDialog = false;
    private String contactName = "";
    /**
     * The default warehouse fields are stamped into every row parseProductJson builds. For
     * SaleAddForMultiWarehouseActivity they are also handed to the dialog.
     */
    public static String defaultWarehouseName = "";
    public static String defaultWarehouseid = "";
    public static String isDecimal = "0";

    /**
     * True for the two sale-return mode names. onSelectUnitClick uses it to pick a return price
     * and checkScanInput uses it to skip the stock test.
     */
    public boolean isSaleReturn() {
        return "SaleReturnAddActivity".equals(classNameforpda) ||
                "SaleReturnAddForMultiWarehouseActivity".equals(classNameforpda);
    }

    /**
     * True for the four sale and sale-order mode names, including the multi-warehouse ones. It
     * gates the opening stock check and the price choice when the unit changes.
     */
    public boolean isSale() {
        return "SaleAddActivity".equals(classNameforpda) ||
                "SaleOrderAdd".equals(classNameforpda) ||
                "SaleAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda);
    }

    /**
     * Matches only the purchase-return mode.
     */
    public boolean isPurReturn() {
        return "PurchasedReturnAddActivity".equals(classNameforpda);
    }

    /**
     * The steps run in order: clear the shared list, read the extras, seed row 0 from "ProInfo",
     * check stock and price, then build the adapter and listeners. A failed stock check finishes
     * the activity before the adapter exists. Row 0 is the caller's product, and later code reads
     * it through listData.get(0).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pda_scan_list);
        // Clears rows a previous instance left in the static list, so the seed product becomes the
        // only row at index 0.
        listData.clear();
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("PDA扫描");

        // Both dialogs and the query helper are built before the extras are read, because the mode
        // name is passed to continueScanDialog right after.
        continueScanDialog = BusiContinueScanProductDialog.createDialog(this, "PdaScanActivity");
        inventoryProductDialog = InventoryProductDialog.createDialog(this);
        queryBusiness = new SaleAndStorageBusiness(this);

        String productInfo = getIntent().getStringExtra("ProInfo");
        warehouseId = getIntent().getStringExtra("WarehouseId");
        warehouseName = getIntent().getStringExtra("WarehouseName");

        confirmButton = (Button) findViewById(R.id.selectAllBtn);
        barCodeEdit = (EditText) findViewById(R.id.edit_for_pda);
        barCodeEdit.setFocusable(true);
        barCodeEdit.requestFocus();
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);

        if (getIntent().hasExtra("class")) {
            classNameforpda = getIntent().getStringExtra("class");
        }
        continueScanDialog.setClassName(classNameforpda);
        if (getIntent().hasExtra("IsHasDialog")) {
            isHasDialog = getIntent().getBooleanExtra("IsHasDialog", false);
        }
        if (InventoryCountsNewActivity.class.getSimpleName().equals(classNameforpda)) {
            confirmButton.setText("确认");
        }
        billType = getIntent().getIntExtra("BillType", -1);
        // The SaleType extra is read twice. 0 means true and 1 means false, and with no extra (-1)
        // the field keeps its default of true.
        if (getIntent().getIntExtra("SaleType", -1) == 0) {
            saleTypeforpda = true;
        } else if (getIntent().getIntExtra("SaleType", -1) == 1) {
            saleTypeforpda = false;
        }
        if (getIntent().hasExtra("ContactName")) {
            contactName = getIntent().getStringExtra("ContactName");
        }

        if (listData == null) {
            listData = new ArrayList<Map<String, Object>>();
        }
        // The seed row goes through the same parser as scanned rows, so it gets its mode's count
        // and price keys and the default warehouse. The checks below then read keys such as
        // curUnitRatio and CurStoreCount from it.
        listData.add(parseProductJson(productInfo));

        titleBar.setBtnLeftOnClickListener(v -> {
            listData.clear();
            finish();
        });

        // Sale modes only. A non-serial product must have stock for one unit of its current unit.
        // For example, curUnitRatio "12" with CurStoreCount 5 gives 5 < 12, which is short. A
        // ratio of "0" counts as 1. SaleOrderAdd skips this test.
        if (isSale()) {
            if (!getIntent().getBooleanExtra("IsSn", false)) {
                String unitRatio = listData.get(selectedPosition).get("curUnitRatio").toString();
                Double maxQuantity = StringUtil.strToDouble("0".equals(unitRatio) ? "1" : unitRatio) * 1.0;
                if (StringUtil.strToDouble(listData.get(0).get("CurStoreCount").toString()) < maxQuantity &&
                        !"SaleOrderAdd".equals(classNameforpda)) {
                    // Without negative-inventory permission the screen finishes at once with a
                    // toast. The transfer wording is chosen by mode name, though only sale modes
                    // reach here. With permission it only warns.
                    if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                        AndroidUtil.showToastMessage(this,
                                "TransferAddActivity".equals(classNameforpda) ? "库存不足，无法调拨" : "库存不足，无法销售",
                                0);
                        finish();
                        return;
                    }
                    AndroidUtil.showToastMessage(this, "库存不足，继续操作将会导致负库存", 0);
                } else {
                    // Runs only when stock is enough. It warns, without blocking, when the price
                    // is below LowerPrice. The price compared is SalePrice when price checking is
                    // on and the sale type is true, and PFPrice otherwise.
                    boolean hasLowerPriceError;
                    if (IsCheckSalePriceForPda == 1 && saleTypeforpda) {
                        hasLowerPriceError = StringUtil.strToDouble(listData.get(0).get("SalePrice").toString())
                                .compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) < 0;
                    } else {
                        hasLowerPriceError = StringUtil.strToDouble(listData.get(0).get("PFPrice").toString())
                                .compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) < 0;
                    }
                    if (hasLowerPriceError) {
                        AndroidUtil.showToastMessage(this, "当前售价低于最低售价", 0);
                    }
                }
            } else {
                // A serial-managed product (IsSn true) skips the stock test and gets only the same
                // low-price warning.
                boolean hasLowerPriceError;
                if (IsCheckSalePriceForPda == 1 && saleTypeforpda) {
                    hasLowerPriceError = StringUtil.strToDouble(listData.get(0).get("SalePrice").toString())
                            .compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) < 0;
                } else {
                    hasLowerPriceError = StringUtil.strToDouble(listData.get(0).get("PFPrice").toString())
                            .compareTo(StringUtil.strToDouble(listData.get(0).get("LowerPrice").toString())) < 0;
                }
                if (hasLowerPriceError) {
                    AndroidUtil.showToastMessage(this, "当前售价低于最低售价", 0);
                }
            }
        }

        // Seeds lastBarCode from the caller's product so the dialog has a code before any scan.
        if (listData.get(0).containsKey("BarCode")) {
            lastBarCode = listData.get(0).get("BarCode").toString();
        }

        listView = (ListView) this.findViewById(R.id.listview);
        // The adapter holds the same list object, so in-place changes need refreshList to redraw.
        listAdapter = new PdaScanAdapter(this, listData, classNameforpda);
        listView.setAdapter(listAdapter);

        initScanListeners();
    }

    /**
     * Sets up the dialog for the mode, then wires the dialog buttons, the scan field, the confirm
     * button and row taps. It must run after listView and confirmButton are bound in onCreate. The
     * price-check flag is narrowed before initAllViews so the dialog is built with its final
     * value.
     */
    private void initScanListeners() {
        if ("SaleAddForMultiWarehouseActivity".equals(classNameforpda)) {
            // The multi-warehouse sale mode shows the default warehouse in the dialog without
            // letting it be edited, as the false argument passes.
            continueScanDialog.setWarehouseName(defaultWarehouseName, defaultWarehouseid, false);
        }
        if ("PurchasedOrderAdd".equals(classNameforpda) ||
                "SaleOrderAdd".equals(classNameforpda)) {
            continueScanDialog.setOrder(true);
        }
        // Transfers carry no price, so the price and total fields are hidden.
        if ("TransferAddActivity".equals(classNameforpda)) {
            continueScanDialog.findViewById(R.id.price).setVisibility(View.GONE);
            continueScanDialog.findViewById(R.id.totalAmt).setVisibility(View.GONE);
        }
        if (!"SaleOrderAdd".equals(classNameforpda) &&
                !"SaleAddActivity".equals(classNameforpda)) {
            IsCheckSalePriceForPda = 0;
        }
        continueScanDialog.initAllViews(IsCheckSalePriceForPda, false, false);
        continueScanDialog.setContinueScanTextForPda();
        continueScanDialog.setSureScanTextForPda();
        // The dialog's continue-scan button is wired to onContinueScanClick and its done button to
        // onDoneClick.
        Button cancelBtn = (Button) continueScanDialog.findViewById(R.id.btn_continue_scan);
        Button confirmBtn = (Button) continueScanDialog.findViewById(R.id.btn_done);
        cancelBtn.setOnClickListener(this::onContinueScanClick);
        confirmBtn.setOnClickListener(this::onDoneClick);

        // The first change that makes the field non-empty sends its text for lookup and then
        // empties it. Emptying fires this watcher again, and the emptiness test ignores that call.
        // A code is therefore queried whole only when it lands in one change.
        barCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isStringNotEmpty(barCodeEdit.getText().toString())) {
                    String currentWarehouseId = getIntent().getStringExtra("WarehouseId");
                    int sType = getIntent().getIntExtra("SaleType", -1);
                    String branchId = getIntent().hasExtra("BranchId") ? getIntent().getStringExtra("BranchId") : "";
                    try {
                        // With IsOpenIO 0 in SaleAddActivity the code goes to queryProductByCode,
                        // which allows a serial-number hit. Otherwise it goes to
                        // queryMerchandiseByBarCode. handle() processes both replies.
                        if (BaseActivity.IsOpenIO == 0 && "SaleAddActivity".equals(classNameforpda)) {
                            queryBusiness.queryProductByCode(barCodeEdit.getText().toString(), currentWarehouseId, billType,
                                    sType, contactName, branchId,
                                    UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? "1" : "0");
                        } else {
                            queryBusiness.queryMerchandiseByBarCode(barCodeEdit.getText().toString(),
                                    currentWarehouseId, "1", "", "1", "1", billType,
                                    getIntent().getIntExtra("SaleType", -1),
                                    getIntent().getStringExtra("ContactName"),
                                    getIntent().getStringExtra("BranchId"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Recorded before the field is cleared so the response handler can show and,
                    // if needed, send the code again.
                    lastBarCode = barCodeEdit.getText().toString();
                    barCodeEdit.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmButton.setOnClickListener(this::onConfirmClick);
        listView.setOnItemClickListener(this::showItemDialog);
    }

    /**
     * If a scan is pending, it is inserted at selectedPosition and then removed from the same
     * index, which drops it and leaves the list as it was. With nothing pending, the row at
     * selectedPosition is deleted. Either way the dialog closes and the list redraws.
     */
    private void onContinueScanClick(View v) {
        if (pendingProduct.size() != 0) {
            listData.add(selectedPosition, pendingProduct);
            pendingProduct = new HashMap<>();
        }
        listData.remove(selectedPosition);
        continueScanDialog.dismiss();
        barCodeEdit.setFocusable(true);
        refreshList();
    }

    /**
     * A pending product is inserted at index 0 and marked pendingInserted. handle set
     * selectedPosition to 0 before this dialog opened, so the checks and the save both read this
     * new row. Transfers test stock with checkStockForAdd, and other modes run checkScanInput.
     * saveScanResult runs only when the check returns true.
     */
    private void onDoneClick(View v) {
        if (pendingProduct.size() != 0) {
            listData.add(0, pendingProduct);
            pendingProduct = new HashMap<>();
            pendingInserted = true;
        }
        if ("TransferAddActivity".equals(classNameforpda)) {
            if (checkStockForAdd(StringUtil.strToDouble(continueScanDialog.getCount()))) {
                saveScanResult();
            }
        } else {
            if (checkScanInput(false)) {
                saveScanResult();
            }
        }
    }

    /**
     * The "productInfo" extra is the list's toString taken before the loop below rewrites the
     * rows. The extra therefore carries the pre-update values. Each mode branch then fills unit
     * name, price, amount, tax and discount into every row and passes it to that mode's static add
     * method.
     */
    private void onConfirmClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("productInfo", listData.toString());
        // Sale: the price is SalePrice or PFPrice by sale type, and SaleAmt = SaleCount × price.
        // For example, count 3 at 2.5 gives 7.5. With the sale tax rate on at 13, TaxAmt is 7.5 ×
        // 13 / 100 = 0.975. Serial rows are also recorded in SaleAddActivity.allSnMap.
        if ("SaleAddActivity".equals(classNameforpda)) {
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("SNList")) {
                    addSnListToMap(item.get("ProductId").toString(), (JSONArray) item.get("SNList"));
                }
                String price;
                if (saleTypeforpda) {
                    price = item.get("SalePrice").toString();
                    item.put("RefPrice", item.get("LSPrice").toString());
                } else {
                    price = item.get("PFPrice").toString();
                    item.put("RefPrice", item.get("NormalPFPrice").toString());
                }
                item.put("SalePrice", price);
                item.put("SaleAmt", StringUtil.strToDouble(item.get("SaleCount").toString()) * StringUtil.strToDouble(price));
                if (UserLoginInfo.getInstances().getIsOpenSaleTaxRate()) {
                    item.put("TaxRate", UserLoginInfo.getInstances().getSaleTaxRate());
                    item.put("TaxAmt", DoubleUtil.div(DoubleUtil.mul(
                            StringUtil.strToDouble(item.get("SaleAmt").toString()),
                            UserLoginInfo.getInstances().getSaleTaxRate()), 100));
                }
                // The main-unit flag comes from IsMain when the row has that key, which unit
                // changes set, and from IsMainUnit otherwise. A main unit uses the adapter's
                // PARAM_Unit name and any other unit uses PARAM_CurUnit.
                if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                } else {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                }
                // With detail discounts on, DiscountRate compares the price against LSPrice for a
                // true sale type or NormalPFPrice otherwise, and that reference is kept as
                // RefPrice.
                if (UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()) {
                    if (saleTypeforpda) {
                        item.put("DiscountRate", ProductUtils.computeDiscountRate(item.get("LSPrice").toString(), price));
                        item.put("RefPrice", item.get("LSPrice").toString());
                    } else {
                        item.put("DiscountRate", ProductUtils.computeDiscountRate(item.get("NormalPFPrice").toString(), price));
                        item.put("RefPrice", item.get("NormalPFPrice").toString());
                    }
                }
                SaleAddActivity.addProductInforToListData(item);
            }
        } else if ("SaleOrderAdd".equals(classNameforpda)) {
            if (SaleOrderAdd.listData == null) {
                SaleOrderAdd.listData = new ArrayList<>();
            }
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                } else {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                }
                String price;
                if (saleTypeforpda) {
                    price = item.get("SalePrice").toString();
                    item.put("RefPrice", item.get("LSPrice").toString());
                } else {
                    price = item.get("PFPrice").toString();
                    item.put("RefPrice", item.get("NormalPFPrice").toString());
                }
                item.put("SalePrice", price);
                if (UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()) {
                    if (saleTypeforpda) {
                        item.put("DiscountRate", ProductUtils.computeDiscountRate(item.get("LSPrice").toString(), price));
                        item.put("RefPrice", item.get("LSPrice").toString());
                    } else {
                        item.put("DiscountRate", ProductUtils.computeDiscountRate(item.get("NormalPFPrice").toString(), price));
                        item.put("RefPrice", item.get("NormalPFPrice").toString());
                    }
                }
                item.put("SaleAmt", StringUtil.strToDouble(item.get("SaleCount").toString()) * StringUtil.strToDouble(price));
                if (UserLoginInfo.getInstances().getIsOpenSaleTaxRate()) {
                    item.put("TaxRate", UserLoginInfo.getInstances().getSaleTaxRate());
                    item.put("TaxAmt", DoubleUtil.div(DoubleUtil.mul(
                            StringUtil.strToDouble(item.get("SaleAmt").toString()),
                            UserLoginInfo.getInstances().getSaleTaxRate()), 100));
                }
                SaleOrderAdd.addProductInfoToListData(item);
            }
        } else if ("SaleReturnAddActivity".equals(classNameforpda)) {
            if (SaleReturnAddActivity.listData == null) {
                SaleReturnAddActivity.listData = new ArrayList<>();
            }
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                } else {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                }
                if (saleTypeforpda) {
                    item.put("RefPrice", item.get("LSPrice").toString());
                } else {
                    item.put("RefPrice", item.get("NormalPFPrice").toString());
                }
                if (UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()) {
                    if (saleTypeforpda) {
                        item.put("DiscountRate", ProductUtils.computeDiscountRate(item.get("SalePrice").toString(), item.get("ReturnPrice").toString()));
                        item.put("RefPrice", item.get("LSPrice").toString());
                    } else {
                        item.put("DiscountRate", ProductUtils.computeDiscountRate(item.get("PFPrice").toString(), item.get("ReturnPrice").toString()));
                        item.put("RefPrice", item.get("NormalPFPrice").toString());
                    }
                }
                item.put("ReturnAmt", StringUtil.strToDouble(item.get("ReturnCount").toString()) * StringUtil.strToDouble(item.get("ReturnPrice").toString()));
                if (UserLoginInfo.getInstances().getIsOpenSaleTaxRate()) {
                    item.put("TaxRate", UserLoginInfo.getInstances().getSaleTaxRate());
                    item.put("TaxAmt", DoubleUtil.div(DoubleUtil.mul(
                            StringUtil.strToDouble(item.get("ReturnAmt").toString()),
                            UserLoginInfo.getInstances().getSaleTaxRate()), 100));
                }
                SaleReturnAddActivity.addProductInforToListData(item);
            }
        } else if ("PurchasedOrderAdd".equals(classNameforpda)) {
            if (PurchasedOrderAdd.listData == null) {
                PurchasedOrderAdd.listData = new ArrayList<>();
            }
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                } else {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                }
                item.put("BuyAmt", StringUtil.strToDouble(item.get("BuyCount").toString()) * StringUtil.strToDouble(item.get("BuyPrice").toString()));
                if (UserLoginInfo.getInstances().getIsOpenBuyTaxRate()) {
                    item.put("TaxRate", UserLoginInfo.getInstances().getBuyTaxRate());
                    item.put("TaxAmt", DoubleUtil.div(DoubleUtil.mul(
                            StringUtil.strToDouble(item.get("BuyAmt").toString()),
                            UserLoginInfo.getInstances().getBuyTaxRate()), 100));
                }
                PurchasedOrderAdd.addProductInforToListData(item);
            }
        } else if ("PurchasedAddActivity".equals(classNameforpda)) {
            if (PurchasedAddActivity.listData == null) {
                PurchasedAddActivity.listData = new ArrayList<>();
            }
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                } else {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                }
                item.put("BuyAmt", StringUtil.strToDouble(item.get("BuyCount").toString()) * StringUtil.strToDouble(item.get("BuyPrice").toString()));
                if (UserLoginInfo.getInstances().getIsOpenBuyTaxRate()) {
                    item.put("TaxRate", UserLoginInfo.getInstances().getBuyTaxRate());
                    item.put("TaxAmt", DoubleUtil.div(DoubleUtil.mul(
                            StringUtil.strToDouble(item.get("BuyAmt").toString()),
                            UserLoginInfo.getInstances().getBuyTaxRate()), 100));
                }
                PurchasedAddActivity.addProductInforToListData(item);
            }
        } else if ("PurchasedReturnAddActivity".equals(classNameforpda)) {
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                } else {
                    item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                }
                item.put("ReturnAmt", StringUtil.strToDouble(item.get("ReturnCount").toString()) * StringUtil.strToDouble(item.get("ReturnPrice").toString()));
                if (UserLoginInfo.getInstances().getIsOpenBuyTaxRate()) {
                    item.put("TaxRate", UserLoginInfo.getInstances().getBuyTaxRate());
                    item.put("TaxAmt", DoubleUtil.div(DoubleUtil.mul(
                            StringUtil.strToDouble(item.get("ReturnAmt").toString()),
                            UserLoginInfo.getInstances().getBuyTaxRate()), 100));
                }
                PurchasedReturnAddActivity.addProductInforToListData(item);
            }
        } else if ("TransferAddActivity".equals(classNameforpda)) {
            if (TransferAddActivity.listData == null) {
                TransferAddActivity.listData = new ArrayList<>();
            }
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("SNList")) {
                    String productId = item.get("ProductId").toString();
                    if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                        item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                    } else {
                        item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                    }
                    addSnListToMap(productId, (JSONArray) item.get("SNList"));
                } else {
                    if (item.containsKey("IsMain") ? item.get("IsMain").equals("1") : item.get("IsMainUnit").equals("1")) {
                        item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_Unit).toString());
                    } else {
                        item.put("ProductUnitName", item.get(PdaScanAdapter.PARAM_CurUnit).toString());
                    }
                }
                TransferAddActivity.addProductInforToListData(item);
            }
        }
        // Every row has been handed to the caller's add method by this point. Clearing leaves the
        // static list empty for the next screen.
        listData.clear();
        setResult(221, intent);
        finish();
    }

    /**
     * Opens the continue-scan dialog for a tapped row. Setting selectedPosition marks that row as
     * the target of saves and unit changes. Clearing pendingInserted means a later stock-cancel
     * will not delete this existing row. The row map is turned into JSON for the dialog setters.
     */
    private void showItemDialog(AdapterView<?> parent, View view, int position, long id) {
        EditText barCodeEdit = (EditText) findViewById(R.id.edit_for_pda);
        selectedPosition = position;
        pendingInserted = false;
        JSONObject json = new JSONObject(listData.get(position));
        LogUtil.e("789456123", "" + json);
        String barCode = "";
        // Shows BarCode, or ProductCode when BarCode is empty. If the BarCode key is absent,
        // getString throws, the ProductCode lookup is skipped and the code stays "".
        try {
            barCode = json.getString("BarCode").toString();
            if (StringUtil.isStringEmpty(barCode)) {
                barCode = json.getString("ProductCode").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String quantity = "";
        String price = "";
        // Each mode reads its own quantity key and, apart from transfer, its price key. A missing
        // key is caught and leaves that value as "".
        if ("SaleOrderAdd".equals(classNameforpda) ||
                "SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "SaleAddActivity".equals(classNameforpda) ||
                "SaleAddForMultiWarehouseActivity".equals(classNameforpda)) {
            try {
                quantity = json.get("SaleCount").toString();
                price = saleTypeforpda ? json.get("SalePrice").toString() : json.get("PFPrice").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("PurchasedAddActivity".equals(classNameforpda) || "PurchasedOrderAdd".equals(classNameforpda)) {
            try {
                quantity = json.get("BuyCount").toString();
                price = json.get("BuyPrice").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("SaleReturnAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "SaleReturnAddActivity".equals(classNameforpda) ||
                "PurchasedReturnAddActivity".equals(classNameforpda)) {
            try {
                quantity = json.get("ReturnCount").toString();
                price = json.get("ReturnPrice").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("TransferAddActivity".equals(classNameforpda)) {
            try {
                quantity = json.get("TranCount").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Purchase modes fill the dialog through setAllTextForBuy with quantity and price. Other
        // modes use setAllText, which takes the ClientRank extra and the contact instead of a
        // price.
        if ("PurchasedAddActivity".equals(classNameforpda) ||
                "PurchasedOrderAdd".equals(classNameforpda)) {
            continueScanDialog.setAllTextForBuy(json, barCode, quantity, price,
                    getIntent().getIntExtra("SaleType", -1) == 0);
        } else {
            continueScanDialog.setAllText(json, getIntent().getIntExtra("SaleType", -1) == 0,
                    barCode, quantity, getIntent().getStringExtra("ClientRank"), contactName);
        }
        if ("SaleReturnAddActivity".equals(classNameforpda) ||
                "PurchasedAddActivity".equals(classNameforpda)) {
            continueScanDialog.setSnText();
        }
        if ("PurchasedOrderAdd".equals(classNameforpda) ||
                "SaleOrderAdd".equals(classNameforpda)) {
            continueScanDialog.hideStockView();
        }
        continueScanDialog.show();
        // Listeners are set again each time the dialog opens, so the serial button captures this
        // row's JSON and the unit button acts on the current selectedPosition.
        Button snButton = (Button) continueScanDialog.findViewById(R.id.sn_btn);
        snButton.setOnClickListener(v -> openSnSelector(json, v));
        ImageView selectUnitBtn = (ImageView) continueScanDialog.findViewById(R.id.btn_select_unit);
        selectUnitBtn.setOnClickListener(this::onSelectUnitClick);
    }

    /**
     * Launches the serial picker for a tapped row. Purchase add and sale return use the add-serial
     * action, and other modes use the select-serial action. Serials already held elsewhere come
     * from BaseActivity.filterSn and the row's own SNList is passed along. The reply comes back as
     * request 23, which replaces the row's SNList.
     */
    private void openSnSelector(JSONObject product, View v) {
        Intent snIntent = new Intent();
        if ("PurchasedAddActivity".equals(classNameforpda) ||
                "SaleReturnAddActivity".equals(classNameforpda)) {
            snIntent.putExtra("ClassType", "addPurchaseMerchandise");
            snIntent.setAction(WiseActions.AddSn_Action);
        } else {
            snIntent.setAction(WiseActions.SelectSn_Action);
        }
        String cstock = BusiUtil.getValue(product, "CurStoreCount");
        String productId = BusiUtil.getValue(product, "ProductId");
        snIntent.putExtra("CurStoreCount", cstock);
        snIntent.putExtra("ProductId", productId);
        snIntent.putExtra("UnitName", BusiUtil.getValue(product, SaleModifyDataAdapter.PARAM_UnitName));
        if ("SaleAddActivity".equals(classNameforpda) ||
                "SaleAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "TransferAddActivity".equals(classNameforpda)) {
            snIntent.putExtra("classType", "addSaleScanProduct");
        } else if ("PurchasedReturnAddActivity".equals(classNameforpda)) {
            snIntent.putExtra("classType", "addBuyReturn");
        } else if ("SaleReturnAddActivity".equals(classNameforpda)) {
            snIntent.putExtra("classType", "addSaleReturn");
        }
        snIntent.putExtra("WarehouseId", getIntent().getStringExtra("WarehouseId"));
        snIntent.putExtra("WarehouseName", getIntent().getStringExtra("WarehouseName"));
        snIntent.putExtra("BranchName", getIntent().getStringExtra("BranchName"));
        // filterSn supplies serials already taken for this product id. When it returns null the
        // extra is left out.
        JSONArray otherSelectedSn = BaseActivity.filterSn(productId, null);
        if (otherSelectedSn != null) {
            snIntent.putExtra("OtherSelectedSn", otherSelectedSn.toString());
        }
        if (product.has("SNList")) {
            JSONArray oldSnList = (JSONArray) listData.get(selectedPosition).get("SNList");
            if (oldSnList != null) {
                snIntent.putExtra("SNList", oldSnList.toString());
            }
        }
        startActivityForResult(snIntent, 23);
    }

    /**
     * Moves the dialog to the next unit after the current one, compared by UnitId without case,
     * and wraps from the last to the first. For example, with units [box, pack, piece], pack moves
     * to piece and piece moves to box. The new unit's id, ratio, price and barcode go into the
     * dialog and into pendingProduct or the selected row.
     */
    private void onSelectUnitClick(View v) {
        JSONArray listUnit = continueScanDialog.getUnitList();
        String unitName = "";
        for (int i = 0; i < listUnit.length(); i++) {
            try {
                // The loop breaks at the match, so unitName holds the main unit's name only if
                // that unit sits at or before the current one. mainUnitName otherwise relies on
                // the next unit's own mainUnitName key.
                if (listUnit.getJSONObject(i).has("IsMainUnit") &&
                        listUnit.getJSONObject(i).getString("IsMainUnit").equals("1")) {
                    unitName = listUnit.getJSONObject(i).getString("UnitName");
                }
                if (continueScanDialog.getUnitId().toLowerCase().equals(
                        listUnit.getJSONObject(i).get("UnitId").toString().toLowerCase())) {
                    JSONObject temp = new JSONObject();
                    JSONObject curJo;
                    // 切换到下一个单位，最后一个之后回到第一个
                    if (i < listUnit.length() - 1) {
                        temp = listUnit.getJSONObject(i + 1);
                    } else if (i == listUnit.length() - 1) {
                        curJo = listUnit.getJSONObject(0);
                        temp = curJo;
                    } else {
                        temp = listUnit.getJSONObject(i - 1);
                    }
                    String specialPrice = BusiUtil.getValue(temp, "SpecialPrice");
                    String id = "";
                    String name = "";
                    String decimal = "";
                    String price = "";
                    if (temp.has("UnitId")) id = temp.getString("UnitId");
                    if (temp.has("UnitName")) name = temp.getString("UnitName");
                    if (temp.has("IsDecimal")) decimal = temp.getString("IsDecimal");
                    // Sale modes take SalePrice, or PFPrice falling back to NormalPFPrice. Sale
                    // returns prefer ReturnPrice. Purchase returns prefer ReturnPrice and then
                    // BuyPrice. Any other mode takes BuyPrice. A key that is missing leaves the
                    // price "".
                    if (isSale()) {
                        if (saleTypeforpda) {
                            if (temp.has("SalePrice")) price = temp.getString("SalePrice");
                        } else {
                            if (temp.has("PFPrice")) {
                                price = temp.getString("PFPrice");
                            } else if (temp.has("NormalPFPrice")) {
                                price = temp.getString("NormalPFPrice");
                            }
                        }
                    } else if (isSaleReturn()) {
                        if (temp.has("ReturnPrice")) {
                            price = temp.getString("ReturnPrice");
                        } else if (saleTypeforpda) {
                            if (temp.has("SalePrice")) price = temp.getString("SalePrice");
                        } else {
                            if (temp.has("PFPrice")) {
                                price = temp.getString("PFPrice");
                            } else if (temp.has("NormalPFPrice")) {
                                price = temp.getString("NormalPFPrice");
                            }
                        }
                    } else if ("PurchasedReturnAddActivity".equals(classNameforpda)) {
                        if (temp.has("ReturnPrice")) {
                            price = temp.getString("ReturnPrice");
                        } else if (temp.has("BuyPrice")) {
                            price = temp.getString("BuyPrice");
                        }
                    } else {
                        if (temp.has("BuyPrice")) price = temp.getString("BuyPrice");
                    }
                    String isMain = "";
                    String mainUnitName = unitName;
                    if (temp.has("IsMainUnit")) isMain = temp.getString("IsMainUnit");
                    if (temp.has("mainUnitName")) mainUnitName = temp.getString("mainUnitName");
                    // In sale modes a special price beats NearPrice and sets price type "7". Other
                    // modes let a non-empty NearPrice beat the special price. In every branch the
                    // dialog's price type is set, from PriceType when neither override applies.
                    if (isSale()) {
                        if (StringUtil.isStringNotEmpty(specialPrice)) {
                            price = specialPrice;
                            continueScanDialog.setPriceType("7");
                        } else if (temp.has("NearPrice") && StringUtil.isStringNotEmpty(temp.getString("NearPrice"))) {
                            price = temp.getString("NearPrice");
                            String priceType = BusiUtil.getValue(temp, "PriceType");
                            continueScanDialog.setPriceType(priceType);
                        } else {
                            String priceType = BusiUtil.getValue(temp, "PriceType");
                            continueScanDialog.setPriceType(priceType);
                        }
                    } else {
                        if (temp.has("NearPrice") && StringUtil.isStringNotEmpty(temp.getString("NearPrice"))) {
                            price = temp.getString("NearPrice");
                            String priceType = BusiUtil.getValue(temp, "PriceType");
                            continueScanDialog.setPriceType(priceType);
                        } else if (StringUtil.isStringNotEmpty(specialPrice)) {
                            price = specialPrice;
                            continueScanDialog.setPriceType("7");
                        } else {
                            String priceType = BusiUtil.getValue(temp, "PriceType");
                            continueScanDialog.setPriceType(priceType);
                        }
                    }
                    String lsPrice = "";
                    String normalPfPrice = "";
                    if (temp.has("NormalPFPrice")) normalPfPrice = temp.getString("NormalPFPrice");
                    if (temp.has("LSPrice")) lsPrice = temp.getString("LSPrice");
                    // A main unit is ratio 1. Any other unit takes UnitRatio, and getString throws
                    // when it is absent, which skips the rest of this iteration.
                    String ratio = "1";
                    if (!"1".equals(isMain)) {
                        ratio = temp.getString("UnitRatio");
                    }
                    String barCode = BusiUtil.getValue(temp, "BarCode");
                    // show() runs before the setters, so the open dialog takes the new unit, price
                    // and barcode.
                    continueScanDialog.show();
                    continueScanDialog.setSelectUnit(id, isMain, decimal, ratio, name, mainUnitName);
                    continueScanDialog.setPrice(price);
                    continueScanDialog.setbarcode(barCode);
                    // A non-main unit is stored in the curUnit* fields and leaves UnitRatio as it
                    // was. A main unit writes ProductUnitName and UnitRatio. checkScanInput picks
                    // UnitRatio or curUnitRatio by IsMain, and onConfirmClick names the unit
                    // by IsMain, so both field groups must stay in step.
                    if (!"1".equals(isMain)) {
                        if (pendingProduct.size() != 0) {
                            pendingProduct.put("curUnitName", name);
                            pendingProduct.put("curUnitId", id);
                            pendingProduct.put("IsDecimal", decimal);
                            pendingProduct.put("curUnitRatio", ratio);
                            pendingProduct.put("IsMain", isMain);
                            pendingProduct.put("UnitId", id);
                            pendingProduct.put("ProductUnit", id);
                            pendingProduct.put("LSPrice", lsPrice);
                            pendingProduct.put("NormalPFPrice", normalPfPrice);
                        } else {
                            listData.get(selectedPosition).put("curUnitName", name);
                            listData.get(selectedPosition).put("curUnitId", id);
                            listData.get(selectedPosition).put("IsDecimal", decimal);
                            listData.get(selectedPosition).put("curUnitRatio", ratio);
                            listData.get(selectedPosition).put("IsMain", isMain);
                            listData.get(selectedPosition).put("UnitId", id);
                            listData.get(selectedPosition).put("ProductUnit", id);
                            listData.get(selectedPosition).put("LSPrice", lsPrice);
                            listData.get(selectedPosition).put("NormalPFPrice", normalPfPrice);
                        }
                    } else {
                        if (pendingProduct.size() != 0) {
                            pendingProduct.put("ProductUnitName", name);
                            pendingProduct.put("UnitId", id);
                            pendingProduct.put("IsDecimal", decimal);
                            pendingProduct.put("UnitRatio", ratio);
                            pendingProduct.put("IsMain", isMain);
                            pendingProduct.put("ProductUnit", id);
                            pendingProduct.put("LSPrice", lsPrice);
                            pendingProduct.put("NormalPFPrice", normalPfPrice);
                        } else {
                            listData.get(selectedPosition).put("ProductUnitName", name);
                            listData.get(selectedPosition).put("UnitId", id);
                            listData.get(selectedPosition).put("IsDecimal", decimal);
                            listData.get(selectedPosition).put("UnitRatio", ratio);
                            listData.get(selectedPosition).put("IsMain", isMain);
                            listData.get(selectedPosition).put("ProductUnit", id);
                            listData.get(selectedPosition).put("LSPrice", lsPrice);
                            listData.get(selectedPosition).put("NormalPFPrice", normalPfPrice);
                        }
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any touch event other than ACTION_DOWN clears the adapter's long-press flag before the
     * normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN && null != listAdapter) {
            ((PdaScanAdapter) listAdapter).resetLongPressFlag();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handles query replies. A failed reply shows its message in a dialog. A barcode reply merges
     * into a matching row or stages a new row. A serial-code reply checks stock and price and then
     * merges the serial, adds a row, offers a choice or sends the barcode lookup again.
     */
    @Override
    public void handle(Object message, MessageType messageType) {
        try {
            if (message instanceof BusinessData) {
                BusinessData data = (BusinessData) message;
                // Clears the searching flag from BaseActivity on every BusinessData reply, whether
                // it succeeded or not.
                isSearching = false;
                if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_QueryMerchandiseByBarCode".equals(data.getActionName())) {
                        JSONObject returnData = data.getData().getJSONObject("Data");
                        // HasData false ends with a toast, leaving the list and pendingProduct as
                        // they were.
                        if (!returnData.getBoolean("HasData")) {
                            AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
                            return;
                        }
                        // The dialog is filled with the scanned product at count "0" before any
                        // merge decision. The serial button is bound to openSnSelectorForEdit for
                        // this product.
                        Button snButton = (Button) continueScanDialog.findViewById(R.id.sn_btn);
                        if ("PurchasedAddActivity".equals(classNameforpda) ||
                                "PurchasedOrderAdd".equals(classNameforpda) ||
                                "SaleReturnAddActivity".equals(classNameforpda)) {
                            continueScanDialog.setAllTextForBuy(returnData, lastBarCode, "0", "",
                                    getIntent().getIntExtra("SaleType", -1) == 0);
                        } else {
                            continueScanDialog.setAllText(returnData,
                                    getIntent().getIntExtra("SaleType", -1) == 0,
                                    lastBarCode, "0", "", contactName);
                        }
                        if ("PurchasedAddActivity".equals(classNameforpda) ||
                                "SaleReturnAddActivity".equals(classNameforpda)) {
                            continueScanDialog.setSnText();
                        }
                        snButton.setOnClickListener(v -> openSnSelectorForEdit(returnData, v));
                        if ("SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda) ||
                                "SaleAddForMultiWarehouseActivity".equals(classNameforpda) ||
                                "SaleAddActivity".equals(classNameforpda) ||
                                "TransferAddActivity".equals(classNameforpda)) {
                            // This stock test uses <=, so stock equal to one unit's ratio also
                            // counts as short. For example, ratio 12 with stock 12 is short.
                            // Without negative-inventory permission it returns before any row
                            // changes.
                            String unitRatio = returnData.getString("curUnitRatio").toString();
                            Double maxQuantity = StringUtil.strToDouble("0".equals(unitRatio) ? "1" : unitRatio) * 1.0;
                            if (StringUtil.strToDouble(returnData.getString("CurStoreCount")) <= maxQuantity) {
                                if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                    AndroidUtil.showToastMessage(this,
                                            "SaleAddActivity".equals(classNameforpda) ? "库存不足，无法销售" : "库存不足，无法调拨",
                                            0);
                                    return;
                                }
                                AndroidUtil.showToastMessage(this, "库存不足，继续操作将会导致负库存", 0);
                            } else {
                                boolean hasLowerPriceError;
                                // Transfers always compare PFPrice with LowerPrice, and only warn.
                                if (IsCheckSalePriceForPda == 1 && !"TransferAddActivity".equals(classNameforpda) && saleTypeforpda) {
                                    hasLowerPriceError = StringUtil.strToDouble(returnData.getString("SalePrice").toString())
                                            .compareTo(StringUtil.strToDouble(returnData.getString("LowerPrice").toString())) < 0;
                                } else {
                                    hasLowerPriceError = StringUtil.strToDouble(returnData.getString("PFPrice").toString())
                                            .compareTo(StringUtil.strToDouble(returnData.getString("LowerPrice").toString())) < 0;
                                }
                                if (hasLowerPriceError) {
                                    AndroidUtil.showToastMessage(this, "当前售价低于最低售价", 0);
                                }
                            }
                        }
                        // Looks for a row with the same ProductId and UnitId, ignoring case. When
                        // one matches, its mode's count usually goes up by one and the loop
                        // breaks. If the loop ends without a break, i equals the size and the
                        // product is staged as new.
                        if (listData.size() > 0) {
                            int i;
                            for (i = 0; i < listData.size(); i++) {
                                if (StringUtil.isStringNotEmpty(returnData.getString("BarCode"))) {
                                    returnData.getString("BarCode");
                                } else {
                                    returnData.getString("BarCode");
                                }
                                if (listData.get(i).get("ProductId").toString().toLowerCase().equals(
                                        returnData.getString("ProductId").toLowerCase()) && listData.get(i).get("UnitId").toString().toLowerCase().equals(
                                        returnData.getString("UnitId").toLowerCase())) {
                                    // A matching serial-managed row with IsOpenIO 0, outside the
                                    // order modes, is not counted up. It becomes the selected row,
                                    // the dialog opens on it so serials can be picked, and the
                                    // handler returns.
                                    if (listData.get(i).get("SNManage").toString().equals("1") && BaseActivity.IsOpenIO == 0
                                            && !"PurchasedOrderAdd".equals(classNameforpda) &&
                                            !"SaleOrderAdd".equals(classNameforpda)) {
                                        selectedPosition = i;
                                        pendingInserted = false;
                                        if ("PurchasedAddActivity".equals(classNameforpda) ||
                                                "PurchasedOrderAdd".equals(classNameforpda) ||
                                                "SaleReturnAddActivity".equals(classNameforpda)) {
                                            continueScanDialog.setAllTextForBuy(
                                                    new JSONObject(listData.get(i)),
                                                    lastBarCode, "0", "",
                                                    getIntent().getIntExtra("SaleType", -1) == 0);
                                        } else {
                                            continueScanDialog.setAllText(
                                                    new JSONObject(listData.get(i)),
                                                    getIntent().getIntExtra("SaleType", -1) == 0,
                                                    lastBarCode, "0", "", contactName);
                                        }
                                        continueScanDialog.show();
                                        return;
                                    }
                                    boolean insufficientStock;
                                    if ("SaleOrderAdd".equals(classNameforpda) ||
                                            "SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda) ||
                                            "SaleAddActivity".equals(classNameforpda) ||
                                            "SaleAddForMultiWarehouseActivity".equals(classNameforpda)) {
                                        // In sale modes the existing SaleCount is compared with
                                        // the returned stock. A count already at or above stock is
                                        // short, and without permission the handler stops.
                                        // SaleOrderAdd skips the stop.
                                        insufficientStock = StringUtil.strToDouble(listData.get(i).get("SaleCount").toString())
                                                .compareTo(StringUtil.strToDouble(returnData.getString("CurStoreCount"))) >= 0;
                                        if (insufficientStock && !"SaleOrderAdd".equals(classNameforpda)) {
                                            if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                                AndroidUtil.showToastMessage(this, "库存不足，无法销售", 0);
                                                return;
                                            }
                                            AndroidUtil.showToastMessage(this, "库存不足，继续操作将会导致负库存", 0);
                                        }
                                        // The count rises only when the row's price equals the
                                        // scanned one, using SalePrice or PFPrice. A different
                                        // price keeps the search going. For example, a row at 10
                                        // and a scan at 12 end with a new row at 12.
                                        boolean priceMatches = StringUtil.strToDouble(
                                                (saleTypeforpda ? listData.get(i).get("SalePrice") : listData.get(i).get("PFPrice")).toString())
                                                .compareTo(StringUtil.strToDouble(saleTypeforpda ? returnData.getString("SalePrice") : returnData.getString("PFPrice"))) == 0;
                                        if (priceMatches) {
                                            listData.get(i).put("SaleCount",
                                                    StringUtil.strToDouble(listData.get(i).get("SaleCount").toString()) + 1);
                                            break;
                                        }
                                    } else if ("PurchasedAddActivity".equals(classNameforpda) ||
                                            "PurchasedOrderAdd".equals(classNameforpda)) {
                                        boolean priceMatches = StringUtil.strToDouble(listData.get(i).get("BuyPrice").toString())
                                                .compareTo(StringUtil.strToDouble(returnData.getString("BuyPrice"))) == 0;
                                        if (priceMatches) {
                                            listData.get(i).put("BuyCount",
                                                    StringUtil.strToDouble(listData.get(i).get("BuyCount").toString()) + 1);
                                            break;
                                        }
                                    } else if ("SaleReturnAddForMultiWarehouseActivity".equals(classNameforpda) ||
                                            "SaleReturnAddActivity".equals(classNameforpda)) {
                                        // A sale-return row compares its ReturnPrice with the
                                        // scan's SalePrice or PFPrice. A purchase return compares
                                        // with BuyPrice.
                                        boolean priceMatches = StringUtil.strToDouble(listData.get(i).get("ReturnPrice").toString())
                                                .compareTo(StringUtil.strToDouble(saleTypeforpda ? returnData.getString("SalePrice") : returnData.getString("PFPrice"))) == 0;
                                        if (priceMatches) {
                                            listData.get(i).put("ReturnCount",
                                                    StringUtil.strToDouble(listData.get(i).get("ReturnCount").toString()) + 1);
                                            break;
                                        }
                                    } else if ("PurchasedReturnAddActivity".equals(classNameforpda)) {
                                        boolean priceMatches = StringUtil.strToDouble(listData.get(i).get("ReturnPrice").toString())
                                                .compareTo(StringUtil.strToDouble(returnData.getString("BuyPrice"))) == 0;
                                        if (priceMatches) {
                                            listData.get(i).put("ReturnCount",
                                                    StringUtil.strToDouble(listData.get(i).get("ReturnCount").toString()) + 1);
                                            break;
                                        }
                                    } else if ("TransferAddActivity".equals(classNameforpda)) {
                                        insufficientStock = StringUtil.strToDouble(listData.get(i).get("TranCount").toString())
                                                .compareTo(StringUtil.strToDouble(returnData.getString("CurStoreCount"))) >= 0;
                                        if (insufficientStock) {
                                            if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                                AndroidUtil.showToastMessage(this, "库存不足，无法销售", 0);
                                                return;
                                            }
                                            AndroidUtil.showToastMessage(this, "库存不足，继续操作将会导致负库存", 0);
                                        }
                                        listData.get(i).put("TranCount",
                                                StringUtil.strToDouble(listData.get(i).get("TranCount").toString()) + 1);
                                        break;
                                    } else {
                                        listData.get(i).put("Count",
                                                StringUtil.strToDouble(listData.get(i).get("Count").toString()) + 1);
                                        break;
                                    }
                                }
                            }
                            // No row matched, so the product is parsed into pendingProduct. A
                            // serial-managed one opens the dialog with selectedPosition 0 and
                            // waits for Done to insert it at index 0.
                            if (i == listData.size()) {
                                pendingProduct = parseProductJson(returnData.toString());
                                if (returnData.getString("SNManage").equals("1") && BaseActivity.IsOpenIO == 0 &&
                                        !"PurchasedOrderAdd".equals(classNameforpda) &&
                                        !"SaleOrderAdd".equals(classNameforpda)) {
                                    selectedPosition = 0;
                                    continueScanDialog.show();
                                    return;
                                }
                            }
                        } else {
                            pendingProduct = parseProductJson(returnData.toString());
                            if (returnData.getString("SNManage").equals("1") && BaseActivity.IsOpenIO == 0 &&
                                    !"PurchasedOrderAdd".equals(classNameforpda) &&
                                    !"SaleOrderAdd".equals(classNameforpda)) {
                                selectedPosition = 0;
                                continueScanDialog.show();
                                return;
                            }
                        }
                        // A staged non-serial product is inserted at selectedPosition, which is 0
                        // unless a row was tapped earlier, and pendingProduct is reset to empty.
                        if (pendingProduct.size() != 0) {
                            listData.add(selectedPosition, pendingProduct);
                            pendingProduct = new HashMap<>();
                        }
                        // Replaces the typed code with the product's own BarCode for later
                        // dialogs.
                        lastBarCode = returnData.getString("BarCode");
                        refreshList();
                    } else if ("ACT_Sn_QueryProductByCode".equals(data.getActionName())) {
                        JSONObject returnData = data.getData().getJSONObject("Data");
                        if (!returnData.getBoolean("HasData")) {
                            AndroidUtil.showToastMessage(this, "未扫描到匹配的商品", Toast.LENGTH_LONG);
                            return;
                        }
                        // Kept in a field so showSerialSelectDialog and setSelectProduct can index
                        // it later. The stock and price checks below use only the first product.
                        productList = data.getData().getJSONObject("Data").getJSONArray("ProductList");
                        if ("SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda) ||
                                "SaleAddForMultiWarehouseActivity".equals(classNameforpda) ||
                                "SaleAddActivity".equals(classNameforpda)) {
                            // Sale modes treat stock of 0 or less as short here, whatever the
                            // unit. Other modes skip the stock test but still get the low-price
                            // warning.
                            if (StringUtil.strToDouble(productList.getJSONObject(0).getString("CurStoreCount")) <= 0) {
                                if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                    AndroidUtil.showToastMessage(this, "库存不足，无法销售", 0);
                                    return;
                                }
                                AndroidUtil.showToastMessage(this, "库存不足，继续操作将会导致负库存", 0);
                            }
                        }
                        boolean hasLowerPriceError;
                        if (IsCheckSalePriceForPda == 1 && saleTypeforpda) {
                            hasLowerPriceError = StringUtil.strToDouble(productList.getJSONObject(0).getString("SalePrice").toString())
                                    .compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("LowerPrice").toString())) < 0;
                        } else {
                            hasLowerPriceError = StringUtil.strToDouble(productList.getJSONObject(0).getString("PFPrice").toString())
                                    .compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("LowerPrice").toString())) < 0;
                        }
                        if (hasLowerPriceError) {
                            AndroidUtil.showToastMessage(this, "当前售价低于最低售价", 0);
                        }
                        // IsSn marks a serial hit. More than one candidate opens the selection
                        // dialog, and exactly one is merged directly. A hit that is not a serial
                        // sends the barcode lookup again with lastBarCode and this screen's
                        // warehouse.
                        if (data.getData().getJSONObject("Data").getBoolean("IsSn")) {
                            if (productList.length() != 1) {
                                showSerialSelectDialog();
                                return;
                            }
                            if (listData.size() > 0) {
                                int i;
                                for (i = 0; i < listData.size(); i++) {
                                    if (productList.getJSONObject(0).getString("ProductId").toLowerCase().equals(listData.get(i).get("ProductId").toString().toLowerCase()) &&
                                            productList.getJSONObject(0).getString("UnitId").toLowerCase().equals(listData.get(i).get("UnitId").toString().toLowerCase())) {
                                        // The first serial of the hit is compared by SerialId with
                                        // each serial already on the matching row. A duplicate
                                        // shows a toast, and j stopping short makes the outer
                                        // break skip the append.
                                        JSONArray oldSnList = (JSONArray) listData.get(i).get("SNList");
                                        JSONArray newSnList = (JSONArray) productList.getJSONObject(0).get("SNList");
                                        int j;
                                        for (j = 0; j < oldSnList.length(); j++) {
                                            JSONObject oldSn = oldSnList.getJSONObject(j);
                                            JSONObject newSn = newSnList.getJSONObject(0);
                                            if (oldSn.getString("SerialId").equals(newSn.getString("SerialId"))) {
                                                AndroidUtil.showToastMessage(this, "请勿扫描重复的序列号", Toast.LENGTH_SHORT);
                                                break;
                                            }
                                        }
                                        if (j != oldSnList.length()) {
                                            break;
                                        }
                                        // The new serial is appended to the row's existing array
                                        // in place. If SalePrice matches, SaleCount rises and the
                                        // loop stops. Otherwise the mode's own price test decides
                                        // the count.
                                        oldSnList.put(newSnList.get(0));
                                        listData.get(i).put("SNList", oldSnList);
                                        boolean priceMatches = StringUtil.strToDouble(listData.get(i).get("SalePrice").toString())
                                                .compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("SalePrice"))) == 0;
                                        if (priceMatches) {
                                            listData.get(i).put("SaleCount",
                                                    StringUtil.strToDouble(listData.get(i).get("SaleCount").toString()) + 1);
                                            break;
                                        }
                                        if ("PurchasedAddActivity".equals(classNameforpda) ||
                                                "PurchasedOrderAdd".equals(classNameforpda)) {
                                            boolean buyPriceMatches = StringUtil.strToDouble(listData.get(i).get("BuyPrice").toString())
                                                    .compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("BuyPrice"))) == 0;
                                            if (buyPriceMatches) {
                                                listData.get(i).put("BuyCount",
                                                        StringUtil.strToDouble(listData.get(i).get("BuyCount").toString()) + 1);
                                            }
                                        } else if ("SaleReturnAddForMultiWarehouseActivity".equals(classNameforpda) ||
                                                "SaleReturnAddActivity".equals(classNameforpda) ||
                                                "PurchasedReturnAddActivity".equals(classNameforpda)) {
                                            boolean returnPriceMatches = StringUtil.strToDouble(listData.get(i).get("ReturnPrice").toString())
                                                    .compareTo(StringUtil.strToDouble(productList.getJSONObject(0).getString("SalePrice"))) == 0;
                                            if (returnPriceMatches) {
                                                listData.get(i).put("ReturnCount",
                                                        StringUtil.strToDouble(listData.get(i).get("ReturnCount").toString()) + 1);
                                            }
                                        } else if ("TransferAddActivity".equals(classNameforpda)) {
                                            listData.get(i).put("TranCount",
                                                    StringUtil.strToDouble(listData.get(i).get("TranCount").toString()) + 1);
                                        } else if (isSale()) {
                                            listData.get(i).put("SaleCount",
                                                    StringUtil.strToDouble(listData.get(i).get("SaleCount").toString()) + 1);
                                        } else {
                                            listData.get(i).put("Count",
                                                    StringUtil.strToDouble(listData.get(i).get("Count").toString()) + 1);
                                        }
                                        break;
                                    }
                                }
                                // No row has this product and unit, so a new row built from the
                                // single hit goes to the top of the list.
                                if (i == listData.size()) {
                                    if (productList.length() != 1) {
                                        showSerialSelectDialog();
                                        return;
                                    }
                                    listData.add(0, parseProductJson(productList.getJSONObject(0).toString()));
                                }
                                refreshList();
                            } else {
                                if (productList.length() != 1) {
                                    showSerialSelectDialog();
                                    return;
                                }
                                listData.add(0, parseProductJson(productList.getJSONObject(0).toString()));
                                refreshList();
                            }
                        } else {
                            queryBusiness.queryMerchandiseByBarCode(lastBarCode, warehouseId, "1", "", "1", "1",
                                    billType, getIntent().getIntExtra("SaleType", -1),
                                    getIntent().getStringExtra("ContactName"),
                                    getIntent().getStringExtra("BranchId"));
                        }
                    }
                } else {
                    sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the serial screen for a freshly scanned product from its barcode reply. The old
     * SNList is taken from pendingProduct when one is staged, or from the selected row otherwise.
     * It is sent as an extra and then swapped for an empty array, so the reply rebuilds the list.
     * Add-serial modes use request 24, which merges new serials into that emptied array, and the
     * others use 23, which replaces it.
     */
    private void openSnSelectorForEdit(JSONObject product, View v) {
        Intent snIntent = new Intent();
        if ("PurchasedAddActivity".equals(classNameforpda) ||
                "SaleReturnAddActivity".equals(classNameforpda)) {
            // Purchase add and sale return each send their own ClassType value with the add-serial
            // action.
            snIntent.putExtra("ClassType", "PurchasedAddActivity".equals(classNameforpda)
                    ? "addPurchaseMerchandise" : "addSaleReturnProductEdit");
            snIntent.setAction(WiseActions.AddSn_Action);
        } else {
            snIntent.setAction(WiseActions.SelectSn_Action);
        }
        String cstock = BusiUtil.getValue(product, "CurStoreCount");
        String productId = BusiUtil.getValue(product, "ProductId");
        snIntent.putExtra("CurStoreCount", cstock);
        snIntent.putExtra("ProductId", productId);
        snIntent.putExtra("UnitName", BusiUtil.getValue(product, SaleModifyDataAdapter.PARAM_UnitName));
        if ("SaleAddActivity".equals(classNameforpda) ||
                "SaleAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "TransferAddActivity".equals(classNameforpda)) {
            snIntent.putExtra("classType", "addSaleScanProduct");
        } else if ("PurchasedReturnAddActivity".equals(classNameforpda)) {
            snIntent.putExtra("classType", "addBuyReturn");
        } else if ("SaleReturnAddActivity".equals(classNameforpda)) {
            snIntent.putExtra("classType", "addSaleReturn");
        }
        snIntent.putExtra("WarehouseId", warehouseId);
        snIntent.putExtra("WarehouseName", warehouseName);
        snIntent.putExtra("BranchName", getIntent().getStringExtra("BranchName"));
        JSONArray otherSelectedSn = BaseActivity.filterSn(productId, null);
        if (otherSelectedSn != null) {
            snIntent.putExtra("OtherSelectedSn", otherSelectedSn.toString());
        }
        if (pendingProduct.size() != 0) {
            JSONArray oldSnList = (JSONArray) pendingProduct.get("SNList");
            if (oldSnList != null) {
                snIntent.putExtra("SNList", oldSnList.toString());
            }
            pendingProduct.put("SNList", new JSONArray());
        } else {
            if (listData.get(selectedPosition).containsKey("SNList")) {
                JSONArray oldSnList = (JSONArray) listData.get(selectedPosition).get("SNList");
                if (oldSnList != null) {
                    snIntent.putExtra("SNList", oldSnList.toString());
                }
                listData.get(selectedPosition).put("SNList", new JSONArray());
            }
        }
        if ("PurchasedAddActivity".equals(classNameforpda) ||
                "SaleReturnAddActivity".equals(classNameforpda)) {
            startActivityForResult(snIntent, 24);
        } else {
            startActivityForResult(snIntent, 23);
        }
    }

    /**
     * Checks the dialog's values against the row at selectedPosition before a save. Price, count
     * and total go through the Validator first. Then count must be above 0, and a whole number
     * when the row's IsDecimal is "0". Purchase modes pass at that point. Sale modes also test
     * stock and LowerPrice. A false return blocks the caller's save. The confirm dialogs may then
     * drop the row or save anyway.
     */
    private boolean checkScanInput(boolean skipStockCheck) {
        try {
            JSONArray param = new JSONArray();
            param.put(new JSONObject().put(Validator.Param_Tip, "单价")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getPrice())
                    .put(Validator.Param_Type, 4));
            param.put(new JSONObject().put(Validator.Param_Tip, "数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getCount())
                    .put(Validator.Param_Type, 16));
            param.put(new JSONObject().put(Validator.Param_Tip, "总价")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getTotalAmt())
                    .put(Validator.Param_Type, 4));
            JSONObject result = Validator.validatorData(param);
            if (!result.getBoolean(Validator.Param_CanExecute)) {
                alert(result.getString(Validator.Param_ErrorMsg));
                return false;
            }
            if (StringUtil.strToDouble(continueScanDialog.getCount()) <= 0) {
                alert("数量必须大于0。");
                return false;
            }
            String isDecimalFlag = listData.get(selectedPosition).get("IsDecimal").toString();
            String unitName = listData.get(selectedPosition).get("UnitName").toString();
            // For example, IsDecimal "0" with count "1.5" is rejected, with a message naming the
            // row's UnitName.
            if ("0".equals(isDecimalFlag) && !CommonUtil.checkInt(continueScanDialog.getCount())) {
                alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                return false;
            }
            if ("PurchasedAddActivity".equals(classNameforpda) ||
                    "PurchasedOrderAdd".equals(classNameforpda) ||
                    "PurchasedReturnAddActivity".equals(classNameforpda)) {
                return true;
            }
            String stockCount = listData.get(selectedPosition).get("CurStoreCount").toString();
            // The ratio comes from UnitRatio for a main-unit row and curUnitRatio otherwise, with
            // "0" read as 1. For example, a count of 2 at ratio 12 needs 24 in stock, so a stock
            // of 20 stops it. SaleOrderAdd and the sale returns skip this test.
            String ratio = ((listData.get(selectedPosition).containsKey("IsMain")
                    ? listData.get(selectedPosition).get("IsMain").equals("1")
                    : listData.get(selectedPosition).get("IsMainUnit").equals("1"))
                    ? listData.get(selectedPosition).get("UnitRatio")
                    : listData.get(selectedPosition).get("curUnitRatio")).toString();
            ratio = "0".equals(ratio) ? "1" : ratio;
            Double totalCount = StringUtil.strToDouble(continueScanDialog.getCount()) * StringUtil.strToDouble(ratio);
            if (StringUtil.strToDouble(stockCount) < totalCount && !"SaleOrderAdd".equals(classNameforpda)
                    && !isSaleReturn()) {
                // Without permission, the user can adjust the count, which keeps the dialog open
                // and focuses the count field, or cancel the add through onStockConfirm. With
                // permission only a toast shows and the checks continue.
                if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                    confirm("当前库存不足，请调整销售数量", "调整数量", "取消添加",
                            this::focusCountField,
                            (d, w) -> onStockConfirm(skipStockCheck, d, w));
                    return false;
                }
                AndroidUtil.showToastMessage(this, "库存不足，继续销售将会导致负库存", 1);
            }
            String lowerPrice = listData.get(selectedPosition).get("LowerPrice").toString();
            // Runs only after the stock test passes or is allowed. A price below LowerPrice asks
            // for confirmation. Confirming saves through onLowPriceConfirm, and declining focuses
            // the price field.
            if (IsCheckSalePriceForPda == 1) {
                double lowerPriceValue = StringUtil.strToDouble(lowerPrice);
                if (StringUtil.strToDouble(continueScanDialog.getPrice()) < lowerPriceValue) {
                    confirm("当前商品单价低于最低销售价", "确定", "取消",
                            this::onLowPriceConfirm,
                            this::focusPriceField);
                    return false;
                }
            }
        } catch (JSONException e) {
            // A JSON error while building the validator input is only logged, and the method then
            // returns true.
            e.printStackTrace();
        }
        return true;
    }

    private void focusCountField(DialogInterface unused1, int unused2) {
        View countView = continueScanDialog.findViewById(R.id.count);
        countView.requestFocusFromTouch();
        countView.requestFocus();
    }

    /**
     * Runs when the stock-short add is cancelled. If Done inserted a pending row, that row is
     * removed from selectedPosition and the list redrawn. The dialog is then closed, with dismiss
     * above API 18 and hide otherwise. When the caller passed true, a continuous scan is launched
     * with request code 12.
     */
    private void onStockConfirm(boolean skipStockCheck, DialogInterface d, int w) {
        if (pendingInserted) {
            listData.remove(selectedPosition);
            pendingInserted = false;
            refreshList();
        }
        if (Build.VERSION.SDK_INT > 18) {
            continueScanDialog.dismiss();
        } else {
            continueScanDialog.hide();
        }
        if (skipStockCheck) {
            Intent intent = new Intent(WiseActions.Scan_Action);
            intent.putExtra("IsBusiContinuousScan", true);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("BillType", 1);
            intent.putExtra("SaleType", saleTypeforpda ? 0 : 1);
            startActivityForResult(intent, 12);
        }
    }

    /**
     * Confirming a below-minimum price saves the dialog values unchanged.
     */
    private void onLowPriceConfirm(DialogInterface unused1, int unused2) {
        saveScanResult();
    }

    private void focusPriceField(DialogInterface unused1, int unused2) {
        View priceView = continueScanDialog.findViewById(R.id.price);
        priceView.requestFocusFromTouch();
        priceView.requestFocus();
    }

    /**
     * Writes the dialog's count, and the price where the mode has one, into the row at
     * selectedPosition as strings. Clearing pendingInserted first keeps a Done-inserted row from
     * being removed later. Sale modes store the price under SalePrice or PFPrice by sale type, and
     * multi-warehouse modes also store the dialog's chosen warehouse.
     */
    private void saveScanResult() {
        pendingInserted = false;
        if ("SaleOrderAdd".equals(classNameforpda) ||
                "SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "SaleAddActivity".equals(classNameforpda) ||
                "SaleAddForMultiWarehouseActivity".equals(classNameforpda)) {
            listData.get(selectedPosition).put("SaleCount", continueScanDialog.getCount());
            listData.get(selectedPosition).put(saleTypeforpda ? "SalePrice" : "PFPrice",
                    continueScanDialog.getPrice());
        } else if ("PurchasedAddActivity".equals(classNameforpda) ||
                "PurchasedOrderAdd".equals(classNameforpda)) {
            listData.get(selectedPosition).put("BuyCount", continueScanDialog.getCount());
            listData.get(selectedPosition).put("BuyPrice", continueScanDialog.getPrice());
        } else if ("SaleReturnAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "SaleReturnAddActivity".equals(classNameforpda) ||
                "PurchasedReturnAddActivity".equals(classNameforpda)) {
            listData.get(selectedPosition).put("ReturnCount", continueScanDialog.getCount());
            listData.get(selectedPosition).put("ReturnPrice", continueScanDialog.getPrice());
        } else if ("TransferAddActivity".equals(classNameforpda)) {
            listData.get(selectedPosition).put("TranCount", continueScanDialog.getCount());
        } else {
            listData.get(selectedPosition).put("Count", continueScanDialog.getCount());
        }
        if ("SaleAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "SaleReturnAddForMultiWarehouseActivity".equals(classNameforpda)) {
            listData.get(selectedPosition).put("WarehouseId", continueScanDialog.getSelectedWarehouseId());
            listData.get(selectedPosition).put("WarehouseName", continueScanDialog.getSelectedWarehouseName());
        }
        barCodeEdit.setFocusable(true);
        if (Build.VERSION.SDK_INT > 18) {
            continueScanDialog.dismiss();
        } else {
            continueScanDialog.hide();
        }
        refreshList();
    }

    /**
     * Transfer check before a save. The count must pass the Validator and be above 0, and then
     * additionalCount × curUnitRatio must fit in CurStoreCount. For example, count 3 at ratio "0"
     * becomes 3 × 1 = 3, and stock 2 fails with an alert unless negative stock is allowed. This
     * test always reads curUnitRatio, even for a main unit.
     */
    private boolean checkStockForAdd(double additionalCount) {
        String stockCount = listData.get(selectedPosition).get("CurStoreCount").toString();
        String ratio = listData.get(selectedPosition).get("curUnitRatio").toString();
        JSONArray param = new JSONArray();
        try {
            param.put(new JSONObject().put(Validator.Param_Tip, "数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getCount())
                    .put(Validator.Param_Type, 16));
            JSONObject result = Validator.validatorData(param);
            if (!result.getBoolean(Validator.Param_CanExecute)) {
                alert(result.getString(Validator.Param_ErrorMsg));
                return false;
            }
            if (StringUtil.strToDouble(continueScanDialog.getCount()) <= 0) {
                alert("数量必须大于0。");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Double totalCount = additionalCount * StringUtil.strToDouble("0".equals(ratio) ? "1" : ratio);
        if (StringUtil.strToDouble(stockCount) < totalCount) {
            if (!UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                alert("库存不足，无法添加扫描商品");
                return false;
            }
            AndroidUtil.showToastMessage(this, "库存不足，继续调拨将会导致负库存", 1);
        }
        return true;
    }

    /**
     * Turns a product JSON string into a row map by copying its top-level keys. Nested arrays stay
     * JSONArray objects, which the SNList casts elsewhere rely on. Bad JSON is logged and yields
     * an empty map before the mode defaults are added. The count starts at the number of serials,
     * or 1. Prices are resolved for the mode, and the default warehouse is stamped last.
     */
    private Map<String, Object> parseProductJson(String jsonString) {
        Map<String, Object> result = new HashMap<>();
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, json.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray sns = new JSONArray();
        if (result.containsKey("SNList")) {
            sns = (JSONArray) result.get("SNList");
        }
        // Sale modes: a special price wins and sets PriceType "7". Otherwise a non-empty NearPrice
        // wins over the list price. The chosen price is stored under SalePrice, or under PFPrice
        // when saleTypeforpda is false.
        if ("SaleOrderAdd".equals(classNameforpda) ||
                "SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda) ||
                "SaleAddActivity".equals(classNameforpda) ||
                "SaleAddForMultiWarehouseActivity".equals(classNameforpda)) {
            // A serial-managed hit counts as many units as serials came with it. For example, two
            // serials give SaleCount "2".
            if (sns.length() > 0) {
                result.put("SaleCount", StringUtil.intToString(sns.length()));
            } else {
                result.put("SaleCount", "1");
            }
            String specialPrice = BusiUtil.getValueFromMap(result, "SpecialPrice").toString();
            if (StringUtil.isStringNotEmpty(specialPrice)) {
                result.put(saleTypeforpda ? "SalePrice" : "PFPrice", specialPrice);
                result.put("PriceType", "7");
            } else {
                if (saleTypeforpda) {
                    String priceKey = result.containsKey("NearPrice") &&
                            StringUtil.isStringNotEmpty(result.get("NearPrice").toString())
                            ? "NearPrice" : "SalePrice";
                    result.put("SalePrice", result.get(priceKey).toString());
                } else {
                    String priceKey = result.containsKey("NearPrice") &&
                            StringUtil.isStringNotEmpty(result.get("NearPrice").toString())
                            ? "NearPrice" : "PFPrice";
                    result.put("PFPrice", result.get(priceKey).toString());
                }
            }
        } else if ("PurchasedAddActivity".equals(classNameforpda) ||
                "PurchasedOrderAdd".equals(classNameforpda)) {
            // An incoming BuyCount above 0 is kept. RefPrice keeps the list BuyPrice before a
            // non-empty NearBuyPrice replaces BuyPrice.
            if (sns.length() > 0) {
                result.put("BuyCount", StringUtil.intToString(sns.length()));
            } else if (result.containsKey("BuyCount") && StringUtil.strToDouble(result.get("BuyCount").toString()) > 0.0) {
                result.put("BuyCount", result.get("BuyCount").toString());
            } else {
                result.put("BuyCount", "1");
            }
            result.put("RefPrice", result.get("BuyPrice"));
            String priceKey = result.containsKey("NearBuyPrice") &&
                    StringUtil.isStringNotEmpty(result.get("NearBuyPrice").toString()) ? "NearBuyPrice" : "BuyPrice";
            result.put("BuyPrice", result.get(priceKey).toString());
        } else if ("SaleReturnAddActivity".equals(classNameforpda)) {
            // A sale return first lets a special price set SalePrice and price type "7". A
            // non-empty NearPrice then overrides both ReturnPrice and SalePrice. Without it,
            // ReturnPrice copies SalePrice or PFPrice.
            if (sns.length() > 0) {
                result.put("ReturnCount", StringUtil.intToString(sns.length()));
            } else {
                result.put("ReturnCount", "1");
            }
            String nearPrice = result.get("NearPrice").toString();
            String specialPrice = BusiUtil.getValueFromMap(result, "SpecialPrice").toString();
            if (StringUtil.isStringNotEmpty(specialPrice)) {
                result.put("SalePrice", specialPrice);
                result.put("PriceType", "7");
            }
            if (StringUtil.isStringNotEmpty(nearPrice)) {
                result.put("ReturnPrice", nearPrice);
                result.put("SalePrice", nearPrice);
            } else {
                result.put("ReturnPrice", result.get(saleTypeforpda ? "SalePrice" : "PFPrice").toString());
            }
        } else if ("PurchasedReturnAddActivity".equals(classNameforpda)) {
            // A purchase return copies the NearBuyPrice value into NearPrice. ReturnPrice is
            // NearBuyPrice when non-empty, or else BuyPrice, and RefPrice keeps the original
            // BuyPrice.
            if (sns.length() > 0) {
                result.put("ReturnCount", StringUtil.intToString(sns.length()));
            } else {
                result.put("ReturnCount", "1");
            }
            result.put("RefPrice", result.get("BuyPrice"));
            result.put("NearPrice", BusiUtil.getValueFromMap(result, "NearBuyPrice"));
            String priceKey = result.containsKey("NearBuyPrice") &&
                    StringUtil.isStringNotEmpty(result.get("NearBuyPrice").toString()) ? "NearBuyPrice" : "BuyPrice";
            result.put("ReturnPrice", result.get(priceKey).toString());
        } else if ("TransferAddActivity".equals(classNameforpda)) {
            if (sns.length() > 0) {
                result.put("TranCount", StringUtil.intToString(sns.length()));
            } else {
                result.put("TranCount", "1");
            }
        } else {
            result.put("Count", "1");
        }
        // Rows are placed in the static default warehouse, whatever warehouse the scan used.
        result.put("WarehouseId", defaultWarehouseid);
        result.put("WarehouseName", defaultWarehouseName);
        return result;
    }

    /**
     * Adds a product's serials to the shared SaleAddActivity.allSnMap under its product id,
     * appending to any list already there without comparing entries. The map is created even when
     * the array is empty, which then returns without adding a key.
     */
    private void addSnListToMap(String productId, JSONArray snList) {
        if (SaleAddActivity.allSnMap == null) {
            SaleAddActivity.allSnMap = new HashMap<>();
        }
        if (snList.length() == 0) return;
        if (SaleAddActivity.allSnMap.containsKey(productId)) {
            List<JSONObject> exist = SaleAddActivity.allSnMap.get(productId);
            for (int i = 0; i < snList.length(); i++) {
                try {
                    exist.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SaleAddActivity.allSnMap.put(productId, exist);
        } else {
            List<JSONObject> added = new ArrayList<>();
            for (int i = 0; i < snList.length(); i++) {
                try {
                    added.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SaleAddActivity.allSnMap.put(productId, added);
        }
    }

    /**
     * Takes results from the serial and unit screens. Request 24 merges new serials into the
     * existing list. Request 29 with result 1 applies a chosen unit. Request 23 replaces the
     * serial list. Each serial result updates pendingProduct when a scan is staged and the
     * selected row otherwise, and sets the dialog count to the number of serials.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 24) {
            if (data != null && data.hasExtra("SNList")) {
                String snListStr = data.getStringExtra("SNList");
                JSONArray allList = new JSONArray();
                if (StringUtil.isStringNotEmpty(snListStr)) {
                    try {
                        JSONArray newList = new JSONArray(snListStr);
                        // Serials are appended to the stored array in place, compared by SerialNo.
                        // A duplicate returns at once, which keeps the serials already appended
                        // and skips the count update. For example, new [A, B] into empty gives
                        // count "2".
                        if (pendingProduct.size() == 0) {
                            listData.get(selectedPosition).put("SNList", new JSONArray());
                        }
                        allList = pendingProduct.size() != 0
                                ? (JSONArray) pendingProduct.get("SNList")
                                : (JSONArray) listData.get(selectedPosition).get("SNList");
                        for (int i = 0; i < newList.length(); i++) {
                            int j;
                            for (j = 0; j < allList.length(); j++) {
                                JSONObject added = newList.getJSONObject(i);
                                JSONObject existing = allList.getJSONObject(j);
                                if (added.getString("SerialNo").equals(existing.getString("SerialNo"))) {
                                    return;
                                }
                            }
                            if (j == allList.length()) {
                                allList.put(newList.get(i));
                            }
                        }
                        if (pendingProduct.size() != 0) {
                            pendingProduct.put("SNList", allList);
                        } else {
                            listData.get(selectedPosition).put("SNList", allList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (allList != null && allList.length() != 0) {
                    continueScanDialog.setCount(allList.length() + "");
                }
            }
        } else if (requestCode == 29) {
            // A NearPrice extra overrides BuyPrice. A main unit gets ratio "1" and any other unit
            // its UnitRatio. Fewer fields are written here than in onSelectUnitClick: ProductUnit,
            // LSPrice and NormalPFPrice are left as they were.
            if (resultCode == 1) {
                String unitId = "", unitName = "", decimal = "", price = "", isMain = "", mainUnitName = "";
                if (data.hasExtra("UnitId")) unitId = data.getStringExtra("UnitId");
                if (data.hasExtra("UnitName")) unitName = data.getStringExtra("UnitName");
                if (data.hasExtra("IsDecimal")) decimal = data.getStringExtra("IsDecimal");
                if (data.hasExtra("BuyPrice")) price = data.getStringExtra("BuyPrice");
                if (data.hasExtra("IsMainUnit")) isMain = data.getStringExtra("IsMainUnit");
                if (data.hasExtra("mainUnitName")) mainUnitName = data.getStringExtra("mainUnitName");
                if (data.hasExtra("NearPrice")) price = data.getStringExtra("NearPrice");
                String ratio = "";
                if (!"1".equals(isMain)) ratio = data.getStringExtra("UnitRatio");
                else ratio = "1";
                continueScanDialog.show();
                continueScanDialog.setSelectUnit(unitId, isMain, decimal, ratio, unitName, mainUnitName);
                continueScanDialog.setPrice(price);
                if (!"1".equals(isMain)) {
                    if (pendingProduct.size() != 0) {
                        pendingProduct.put("curUnitName", unitName);
                        pendingProduct.put("curUnitId", unitId);
                        pendingProduct.put("IsDecimal", decimal);
                        pendingProduct.put("curUnitRatio", ratio);
                        pendingProduct.put("IsMain", isMain);
                        pendingProduct.put("UnitId", unitId);
                    } else {
                        listData.get(selectedPosition).put("curUnitName", unitName);
                        listData.get(selectedPosition).put("curUnitId", unitId);
                        listData.get(selectedPosition).put("IsDecimal", decimal);
                        listData.get(selectedPosition).put("curUnitRatio", ratio);
                        listData.get(selectedPosition).put("IsMain", isMain);
                        listData.get(selectedPosition).put("UnitId", unitId);
                    }
                } else {
                    if (pendingProduct.size() != 0) {
                        pendingProduct.put("ProductUnitName", unitName);
                        pendingProduct.put("UnitId", unitId);
                        pendingProduct.put("IsDecimal", decimal);
                        pendingProduct.put("UnitRatio", ratio);
                        pendingProduct.put("IsMain", isMain);
                    } else {
                        listData.get(selectedPosition).put("ProductUnitName", unitName);
                        listData.get(selectedPosition).put("UnitId", unitId);
                        listData.get(selectedPosition).put("IsDecimal", decimal);
                        listData.get(selectedPosition).put("UnitRatio", ratio);
                        listData.get(selectedPosition).put("IsMain", isMain);
                    }
                }
            }
        } else if (requestCode == 23 && data != null && data.hasExtra("SNList")) {
            String snListStr = data.getStringExtra("SNList");
            JSONArray allList = null;
            if (StringUtil.isStringNotEmpty(snListStr)) {
                try {
                    allList = new JSONArray(snListStr);
                    if (pendingProduct.size() != 0) {
                        pendingProduct.put("SNList", allList);
                    } else {
                        listData.get(selectedPosition).put("SNList", allList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (allList != null && allList.length() != 0) {
                continueScanDialog.setCount(allList.length() + "");
            }
        }
    }

    /**
     * Called when a product is picked in the serial dialog. Its first serial is compared by
     * SerialId with every serial on every row. A match only shows a toast, and otherwise the
     * product is parsed and inserted at index 0. The list redraws in both cases.
     */
    public void setSelectProduct(int index) {
        try {
            JSONArray tempArray = new JSONArray();
            boolean isRepeat = false;
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> item = listData.get(i);
                if (item.containsKey("SNList")) {
                    JSONArray oldSnList = (JSONArray) item.get("SNList");
                    int j;
                    for (j = 0; j < oldSnList.length(); j++) {
                        JSONObject oldSn = oldSnList.getJSONObject(j);
                        JSONObject newSn = ((JSONArray) productList.getJSONObject(index).get("SNList")).getJSONObject(0);
                        if (oldSn.getString("SerialId").equals(newSn.getString("SerialId"))) {
                            AndroidUtil.showToastMessage(this, "请勿扫描重复的序列号", Toast.LENGTH_SHORT);
                            isRepeat = true;
                            break;
                        }
                    }
                }
            }
            if (!isRepeat) {
                listData.add(0, parseProductJson(productList.getJSONObject(index).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshList();
    }

    /**
     * Converts a JSON array of objects into a list of maps by copying each object's top-level
     * keys. A parse error is logged and returns the maps built so far.
     */
    public List<Map<String, Object>> jsonStrToList(String jsonStr) {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Iterator<String> keys = obj.keys();
                Map<String, Object> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, obj.get(key));
                }
                result.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a new selection dialog over productList each time. Its callback adds the tapped
     * product, or reports a serial as taken when any row with the same ProductId holds that
     * SerialId, compared exactly. When the dialog's selected count equals the number of
     * candidates, a toast replaces the dialog.
     */
    private void showSerialSelectDialog() {
        SelectGoodsBySerialDialog oldDialog = serialSelectDialog;
        serialSelectDialog = SelectGoodsBySerialDialog.createDialog(this);
        serialSelectDialog.setICallBack(new SelectGoodsBySerialDialog.ICallBack() {
            @Override
            public void onProductItemClick(int position) {
                setSelectProduct(position);
            }

            @Override
            public boolean checkProductIsChoose(int position, String productId, JSONArray snList, String sn) throws JSONException {
                if (listData.size() != 0) {
                    int listSize = listData.size();
                    for (int i = 0; i < listSize; i++) {
                        Map<String, Object> map = listData.get(i);
                        if (productId.equals(map.get("ProductId").toString())) {
                            JSONArray sns = new JSONArray(map.get("SNList").toString());
                            int snSize = sns.length();
                            for (int j = 0; j < snSize; j++) {
                                if (sn.equals(sns.getJSONObject(j).getString("SerialId"))) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
        serialSelectDialog.setGoodsList(productList);
        serialSelectDialog.setSaleType(saleTypeforpda);
        if (productList.length() == serialSelectDialog.getSelectCount()) {
            AndroidUtil.showToastMessage(this, "该序列号已被选中，请重选", 1);
        } else {
            serialSelectDialog.show();
        }
    }

    /**
     * Overwrites or adds the given keys on one row and recounts the confirm button. The adapter is
     * not notified here.
     */
    public void updateListData(int index, Map<String, Object> updates) {
        Map<String, Object> item = listData.get(index);
        for (String key : updates.keySet()) {
            item.put(key, updates.get(key));
        }
        notifyConfirmButtonCount();
    }

    /**
     * Redraws the list, recounts the confirm button and puts focus back on the scan field, so the
     * next scan goes into it.
     */
    private void refreshList() {
        LogUtil.d("123456456", "" + listData);
        listAdapter.notifyDataSetChanged();
        LogUtil.d("123456456", "" + listAdapter.getCount());
        notifyConfirmButtonCount();
        barCodeEdit.setFocusable(true);
        barCodeEdit.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key clears the shared rows and finishes with no result, like the
        // title-bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            listData.clear();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sums each row's count under its mode's key and shows the total on the confirm button. Counts
     * may be strings or Doubles, so each is read through toString. For example, rows at "2" and
     * 1.5 show 3.5. A whole total prints with ".0", as in 3.0.
     */
    public void notifyConfirmButtonCount() {
        double totalCount = 0.0;
        for (Map<String, Object> item : listData) {
            if ("SaleOrderAdd".equals(classNameforpda) ||
                    "SaleOrderAddForMultiWarehouseActivity".equals(classNameforpda) ||
                    "SaleAddActivity".equals(classNameforpda) ||
                    "SaleAddForMultiWarehouseActivity".equals(classNameforpda)) {
                totalCount += StringUtil.strToDouble(item.get("SaleCount").toString());
            } else if ("PurchasedAddActivity".equals(classNameforpda) ||
                    "PurchasedOrderAdd".equals(classNameforpda)) {
                totalCount += StringUtil.strToDouble(item.get("BuyCount").toString());
            } else if ("SaleReturnAddForMultiWarehouseActivity".equals(classNameforpda) ||
                    "SaleReturnAddActivity".equals(classNameforpda) ||
                    "PurchasedReturnAddActivity".equals(classNameforpda)) {
                totalCount += StringUtil.strToDouble(item.get("ReturnCount").toString());
            } else if ("TransferAddActivity".equals(classNameforpda)) {
                totalCount += StringUtil.strToDouble(item.get("TranCount").toString());
            } else {
                totalCount += StringUtil.strToDouble(item.get("Count").toString());
            }
        }
        confirmButton.setText("确认（" + totalCount + "）");
    }
}
