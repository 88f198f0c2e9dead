/*
 * Lets the user edit one product line of a sale being built by another screen, then writes the
 * result back into that screen's static `listData`. The line's values arrive as Intent extras. The
 * product record is requested through `SaleAndStorageBusiness`, and `handle` passes the reply to
 * `bindProductData`, which fills the form and, while `productBound` is false, attaches the text
 * watchers. Those watchers keep price, count, total, tax rate and tax amount consistent. They
 * share the `updatingText` guard so that one watcher's `setText` does not re-run the others. The
 * presence of the `MultiWarehouseId` extra decides whether `SaleAddForMultiWarehouseActivity` or
 * `SaleAddActivity` supplies the list and serial-number maps. Sub-screens for unit (1), serial
 * numbers (2), warehouse (3) and price (102) return through `onActivityResult`.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：新增销售单-编辑商品
 */
public class SaleProductEditActivity extends BaseActivity {
    private final String tag = "SaleProductEditActivity";

    /**
     * 是否校验最低销售价
     */
    private static int checkSalePrice = 0; //0：不需要校验    1：需要校验

    /**
     * Sends the product query; the reply is handled in `handle`, which passes successful product
     * results to `bindProductData`.
     */
    SaleAndStorageBusiness business = null;
    String productId = "";//商品id
    /**
     * Stock used for the limits in `save` and `updateButtonStates`. When `fromOrder` is set and
     * the warehouse matches the Intent's `WarehouseId`, it also includes the quantity already held
     * by the order.
     */
    String curStoreCount = "";//库存数量
    /**
     * Raw stock from the product record without the order adjustment; the stock display text is
     * built from this value.
     */
    String storeCount = "";//库存数量

    /**
     * List price of the selected unit, shown in the price row and passed to the scan screen as
     * `SalePrice`.
     */
    private String unitSalePrice;
    /**
     * Set by the price watcher's `afterTextChanged` and cleared by `checkLowerPrice` and by
     * cancelling the low-price dialog. A focus loss runs the minimum-price check only while it is
     * true.
     */
    boolean priceEdited = false;
    boolean isDirty = false;
    /**
     * Code for where the price came from, written to the line map. `onActivityResult` sets "1" for
     * a retail list price, "2" for a wholesale list price, "3" for a near price and "99" for a
     * client price; the price picker returns its own code.
     */
    String priceType = "1";
    /**
     * When this is zero or unparsable as nonzero, the discount and price fields are not linked in
     * `setupDiscount`. Example: `refPrice` 50 and price 40 give a discount of 80.
     */
    String refPrice = "";//参考价，折扣计算的基准
    /**
     * Set from the product record in `bindProductData` and opened full size when the product image
     * is tapped.
     */
    String productImageUrl = "";

    // 标题栏
    private TitleBarView titleBar = null;

    /**
     * Kept in step with the price field by the watchers. `bindProductData` replaces it with the
     * unit's list price only when `isNewCustomer` is true.
     */
    private String salePrice = "";//销售价格
    /**
     * The count watcher updates it only when the typed text is valid, so invalid input leaves the
     * last accepted count in place. `save` reads it again from the count field.
     */
    private String saleCount = "";//销售数量
    /**
     * Percentage used by the price and count watchers for the tax amount; it defaults to "0" when
     * the Intent gives none.
     */
    private String taxRate = "";//税率
    private String taxAmt = "";//税金额
    private String clientRank = "";//客户价格等级
    /**
     * Current serial selection as objects carrying `SerialId`. It is replaced by the array
     * returned from the serial picker or scanner.
     */
    private JSONArray snList = null;//序列号

    /**
     * Index of the edited line in the static `listData`. Both saving and deleting address the map
     * at this index.
     */
    private int position = 0;

    private DropDownView unitNameDropDown = null;
    private FormEditText priceEdit = null;
    private EditText countEdit = null;
    private FormEditText totalAmtEdit = null;
    private FormEditText taxRateEdit = null;
    private FormEditText taxAmtEdit = null;
    /**
     * Re-entrancy guard shared by the four watchers in `setTextWatchers`. While it is true, the
     * text a watcher sets on another field does not start that field's own recomputation.
     */
    private boolean updatingText = false;
    /**
     * The product's units from the product record. A near-price reply can add a `NearPrice` entry
     * to matching units, and the list is sent to the unit picker.
     */
    public JSONArray UnitList;
    /**
     * Nonzero when the product record marks the product as serial-managed. Serial mode needs this,
     * `isOpenSn`, and `IsOpenIO` equal to 0.
     */
    private int snManageType = 0;
    private Button shortButton = null;
    private Button plusButton = null;
    private Button mustAddSnButton = null;
    private LinearLayout codeButtonLayout = null;

    /**
     * `save` acts only when this equals `WiseActions.SaleAdd_Action`; for other values the save
     * button does nothing.
     */
    private String actionType = "";
    private String unitId = "";
    private String unitName = "";
    /**
     * "0" means the selected unit allows whole counts only; the count watcher and `save` reject
     * decimals in that case.
     */
    private String isDecimal = "";
    private String mainUnitName = "";
    /**
     * Taken from `MultiWarehouseId` when present, otherwise from `WarehouseId`. It changes when a
     * warehouse is picked or when it is taken from the first returned serial.
     */
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    /**
     * Copy of the serials chosen when the screen opened, used to work out which shared-map entries
     * to remove.
     */
    private JSONArray originalSnList = null;
    private TextView stockCountView = null;
    private TextView costPriceView = null;
    private FormRemarkEditText remarkEdit = null;
    /**
     * Factor applied to the count before comparing it with stock. Example: count 2 with ratio 12
     * gives 24, which is compared with `curStoreCount`.
     */
    private String unitRatio = "1";
    /**
     * Minimum sale price for the selected unit, from the unit record or the unit picker; it is
     * checked only when `checkSalePrice` is 1.
     */
    private String lowerPrice = "";
    /**
     * When false, the stock row is hidden, and `save` and `updateButtonStates` skip their stock
     * limits.
     */
    private boolean checkStock = true;
    /**
     * Editing a line that came from an order. The unit cannot be changed, deleting the last line
     * returns result 1, and stock is adjusted by the order's quantity.
     */
    private boolean fromOrder = false;
    /**
     * Lets the warehouse dropdown be set up on the first bind; it is cleared only in the
     * multi-warehouse branch.
     */
    private boolean firstLoad = true;
    /**
     * Becomes true once `bindProductData` reaches its watcher setup. Until then, later binds may
     * still set the remark, tax fields and discount from the Intent and attach watchers.
     */
    private boolean productBound = false;
    private String saleRemark = "";
    /**
     * When true, the selected unit's list price replaces the price passed in the Intent.
     */
    private boolean isNewCustomer = false;
    private DropDownView warehouseDropDown;
    private EditText discountEdit;

    /**
     * Guard for the discount watcher so that the price it writes does not feed back into a new
     * discount. It is reset in `afterTextChanged`.
     */
    private boolean discountUpdating = false;
    /**
     * Guard for the price-to-discount watcher, reset in its `afterTextChanged`.
     */
    private boolean priceUpdating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_product_edit);

        initView();
    }

    /**
     * 功能描述：初始化控件
     */
    private void initView() {
        business = new SaleAndStorageBusiness(SaleProductEditActivity.this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        // Missing string extras come back as null from `getStringExtra`. Only the extras checked
        // with `hasExtra` keep the field defaults.
        productId = getIntent().getStringExtra("ProductId");
        saleCount = getIntent().getStringExtra("SaleCount");
        taxRate = getIntent().getStringExtra("TaxRate");
        position = getIntent().getIntExtra("Position", 0);
        actionType = getIntent().getStringExtra("ActionType");
        unitId = getIntent().getStringExtra("UnitId");
        unitName = getIntent().getStringExtra("UnitName");
        isNewCustomer = getIntent().getBooleanExtra("isNewCustomer", false);
        salePrice = getIntent().getStringExtra("SalePrice");
        if (getIntent().hasExtra("SaleRemark")) {
            saleRemark = getIntent().getStringExtra("SaleRemark");
        }
        if (getIntent().hasExtra("ClientRank")) {
            clientRank = getIntent().getStringExtra("ClientRank");
        }
        isDecimal = getIntent().getStringExtra("IsDecimal");

        // The multi-warehouse extras take precedence. The presence of `MultiWarehouseId` also
        // chooses which static list and serial map the rest of the class uses.
        warehouseId = getIntent().hasExtra("MultiWarehouseId") ? getIntent().getStringExtra("MultiWarehouseId") : getIntent().getStringExtra("WarehouseId");
        warehouseName = getIntent().hasExtra("MultiWarehouseName") ? getIntent().getStringExtra("MultiWarehouseName") : getIntent().getStringExtra("WarehouseName");
        branchName = getIntent().getStringExtra("BranchName");
        // The field is static, so each opening of this screen overwrites the value shared by all
        // instances.
        checkSalePrice = getIntent().getIntExtra("IsCheckSalePrice", 0);
        // Read only when present so that the default `true` stands otherwise.
        if (getIntent().hasExtra("IsCheckStock"))
            checkStock = getIntent().getBooleanExtra("IsCheckStock", true);
        if (getIntent().hasExtra("IsFromOrder"))
            fromOrder = getIntent().getBooleanExtra("IsFromOrder", false);

        warehouseDropDown = findViewById(R.id.ddv_warehouse);
        priceType = getIntent().getStringExtra("PriceType");

        // `originalSnList` gets the same elements in a separate array. Later replacement of
        // `snList` by picker results therefore leaves the opening selection available for the
        // removal steps.
        if (getIntent().hasExtra("SNList")) {
            try {
                String strSNList = getIntent().getStringExtra("SNList");
                if (StringUtil.isStringNotEmpty(strSNList)) {
                    snList = new JSONArray(strSNList);
                    if (snList != null) {
                        originalSnList = new JSONArray();
                        for (int i = 0; i < snList.length(); i++) {
                            originalSnList.put(snList.get(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty rate becomes "0" so that the tax arithmetic yields zero instead of working from
        // an empty string.
        if (StringUtil.isStringEmpty(taxRate)) {
            taxRate = "0";
        }
        taxAmt = getIntent().getStringExtra("TaxAmt");
        unitNameDropDown = (DropDownView) findViewById(R.id.unitName);
        priceEdit = (FormEditText) findViewById(R.id.price);
        priceEdit.initLabel(1.4f);
        priceEdit.setText(salePrice);
        countEdit = findViewById(R.id.count);
        countEdit.setText(saleCount);
        totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
        // Initial total is count times price. Example: "3" and "2.5" give 7.5, formatted to
        // `MoneyDecimalDigits`.
        totalAmtEdit.setText(StringUtil.parseMoneyEdit("" + StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice), BaseActivity.MoneyDecimalDigits));
        taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
        taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);
        remarkEdit = findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);
        if (BusiUtil.getProductType() == 2) {
            remarkEdit.setVisibility(View.GONE);
        }
        shortButton = findViewById(R.id.short_btn);
        plusButton = findViewById(R.id.plus_btn);
        discountEdit = findViewById(R.id.et_discount);
        mustAddSnButton = findViewById(R.id.must_add_sn_btn);
        mustAddSnButton.setText("选择序列号");
        codeButtonLayout = findViewById(R.id.ll_code_btn);
        // The tax row is shown only when `isOpenSaleTaxRate` is 1, and `save` validates the tax
        // rate only in that case too.
        if (1 == isOpenSaleTaxRate) {
            findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_rate).setVisibility(View.GONE);
        }

        try {
            // Starts the product query for the chosen warehouse. Stock, unit ratio and minimum
            // price stay at their defaults until the reply is bound.
            business.queryMerchandiseById(warehouseId, productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //标题栏
        titleBar.setTitle("销售商品");
        ((TextView) findViewById(R.id.title)).setText("销售信息");
        // The right title button runs `save`, which may finish the screen or stop on a validation
        // message.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        }, "保存");
        // Deleting asks for confirmation first. If this is the only line and it came from an
        // order, the line is not removed and result 1 is returned. Otherwise the line at
        // `position` is removed from the matching static list and result 455 is returned.
        findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().hasExtra("MultiWarehouseId")) {
                    int size = SaleAddForMultiWarehouseActivity.listData.size();
                    if (fromOrder && size == 1) {
                        confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(1);
                                SaleProductEditActivity.this.finish();
                            }
                        });
                    } else {
                        confirm("确定删除该销售商品吗?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SaleAddForMultiWarehouseActivity.listData.remove(position);
                                // No serials are re-added here because the line is gone.
                                // `removeUnselectedSn` passes originals no longer selected to the
                                // removal call, and `removeDeletedSn` passes those still selected.
                                if (isOpenSn && snManageType != 0 && BaseActivity.IsOpenIO == 0) {
                                    removeUnselectedSn();
                                    removeDeletedSn();
                                }
                                setResult(455);
                                SaleProductEditActivity.this.finish();
                            }
                        });
                    }
                } else {
                    int size = SaleAddActivity.listData.size();
                    if (fromOrder && size == 1) {
                        confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(1);
                                SaleProductEditActivity.this.finish();
                            }
                        });
                    } else {
                        confirm("确定删除该销售商品吗?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SaleAddActivity.listData.remove(position);
                                if (isOpenSn && snManageType != 0 && BaseActivity.IsOpenIO == 0) {
                                    removeUnselectedSn();
                                    removeDeletedSn();
                                }
                                setResult(455);
                                SaleProductEditActivity.this.finish();
                            }
                        });
                    }
                }
            }
        });

        if (getIntent().hasExtra("RefPrice")) {
            refPrice = getIntent().getStringExtra("RefPrice");
        }

        findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProductImage(productImageUrl);
            }
        });

        // With IO enabled or multiple warehouses, the stock figure is labelled as available stock.
        if (IsOpenIO == 1 || UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            ((TextView) findViewById(R.id.tv_stock_label)).setText("可用库存：");
        }
    }

    private void save() {
        try {
            // Count and remark are read straight from the views here, so an entry the count
            // watcher rejected is still checked below.
            if (actionType.equals(WiseActions.SaleAdd_Action)) {
                saleCount = countEdit.getText().toString();
                saleRemark = remarkEdit.getText().toString();
                // In multi-warehouse mode the line cannot be saved without a chosen warehouse.
                if (getIntent().hasExtra("MultiWarehouseId")) {
                    if (StringUtil.isStringEmpty(warehouseDropDown.getText())) {
                        alert("请先选择仓库");
                        return;
                    }
                }

                // The rules for price, count, total and, when enabled, tax rate are collected as
                // JSON objects and checked together by `Validator.validatorData`. Its error
                // message is shown when it reports that saving cannot go on.
                JSONArray paramCheck = new JSONArray();
                paramCheck.put(new JSONObject()
                        .put(Validator.Param_Tip, "单价")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, priceEdit.getText())
                        .put(Validator.Param_Type, 4)
                );
                paramCheck.put(new JSONObject()
                        .put(Validator.Param_Tip, "数量")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, saleCount)
                        .put(Validator.Param_Type, 16)
                );
                paramCheck.put(new JSONObject()
                        .put(Validator.Param_Tip, "总价")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, totalAmtEdit.getText())
                        .put(Validator.Param_Type, 4)
                );
                if (1 == isOpenSaleTaxRate) {
                    paramCheck.put(new JSONObject()
                            .put(Validator.Param_Tip, "税率")
                            .put(Validator.Param_MustInput, true)
                            .put(Validator.Param_Value, taxRateEdit.getText())
                            .put(Validator.Param_Type, 15)
                    );
                }

                JSONObject checkResult = Validator.validatorData(paramCheck);
                if (checkResult.getBoolean(Validator.Param_CanExecute) == false) {
                    alert(checkResult.getString(Validator.Param_ErrorMsg));
                    return;
                }
                // Zero and negative counts are rejected after the format checks.
                if (StringUtil.strToDouble(saleCount) <= 0) {
                    alert("数量必须大于0");
                    return;
                }
                // With an integer-only unit, a count such as "1.5" stops the save.
                if ("0".equals(isDecimal) && !CommonUtil.checkInt(saleCount)) {
                    alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                    return;
                }

                //序列号
                if (isOpenSn && snManageType != 0 && BaseActivity.IsOpenIO == 0) {
                    // In serial mode the count field is disabled and is set from the serial count,
                    // so saving is blocked while no serial is selected.
                    if (!"0".equals(countEdit.getText())) {
                        if (snList == null || snList.length() == 0) {
                            AndroidUtil.showToastMessage(SaleProductEditActivity.this, "该商品销售数量与序列号数量不一致，请维护序列号", Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    if (snList == null || snList.length() == 0) {
                        AndroidUtil.showToastMessage(SaleProductEditActivity.this, "请选择商品序列号", Toast.LENGTH_LONG);
                        return;
                    }
                }

                // With `OweState` 0 a stock shortage stops the save; any other value only warns
                // that stock will go negative.
                int oweState = getIntent().getIntExtra("OweState", 0);

                // Example: count 2 of a unit with ratio 12 is 24, so stock of 20 counts as short
                // when `checkStock` is true.
                Double count = StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(unitRatio);
                if ((StringUtil.strToDouble(curStoreCount) < count) && checkStock)
                {
                    if (oweState == 0) {
                        alert("库存不足，无法继续销售");
                        return;
                    } else
                        AndroidUtil.showToastMessage(SaleProductEditActivity.this, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
                }

                // Below the minimum price, confirming continues to `commitProduct`. Cancelling
                // clears `priceEdited`, so the focus-loss warning waits for the next price edit.
                if (checkSalePrice == 1) {
                    double lowerPriceDouble = StringUtil.strToDouble(lowerPrice);
                    double priceDouble = StringUtil.strToDouble(priceEdit.getText());
                    if (priceDouble < lowerPriceDouble) {
                        confirm("当前售价低于最低销售价", "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                commitProduct();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SaleProductEditActivity.this.priceEdited = false;
                            }
                        });
                        return;
                    }
                    commitProduct();
                } else {
                    // Without the minimum-price check, the same fields are written here as in
                    // `commitProduct`. This path stores `DiscountRate` only when the Intent had
                    // one, omits `CurStoreCount`, and finishes without setting a result code.
                    Map<String, Object> map = null;
                    if (getIntent().hasExtra("MultiWarehouseId")) {
                        map = SaleAddForMultiWarehouseActivity.listData.get(position);
                        map.put("WarehouseId", warehouseId);
                        map.put("WarehouseName", warehouseName);
                    } else {
                        map = SaleAddActivity.listData.get(position);
                    }
                    map.put("TaxRate", taxRateEdit.getText());
                    String val = taxAmtEdit.getText();
                    map.put("TaxAmt", val);
                    // After-tax amount is total plus tax. Example: total 100 and tax 13 store
                    // 113.0 as a Double.
                    map.put("AfterTaxAmt", StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(val));
                    map.put("ProductUnitName", unitName);
                    map.put("ProductUnit", unitId);
                    map.put("IsDecimal", isDecimal);
                    map.put("SaleAmt", totalAmtEdit.getText());
                    // Price comes from the watcher-held field rather than a fresh read of the
                    // price view.
                    map.put("SalePrice", salePrice);
                    map.put("SaleCount", saleCount);
                    map.put("PriceType", priceType);
                    map.put("RefPrice", refPrice);
                    map.put("LowerPrice", lowerPrice);
                    map.put("UnitRatio", unitRatio);
                    map.put("SaleRemark", saleRemark);

                    if (getIntent().hasExtra("DiscountRate")) {
                        map.put("DiscountRate", discountEdit.getText().toString());
                    }

                    if (isOpenSn && snManageType != 0 && BaseActivity.IsOpenIO == 0) {
                        map.put("SNList", snList);
                        // The order matters here. First, serials chosen at open are dropped from
                        // the shared map. Then the current selection is added under productId.
                        removeUnselectedSn();
                        removeDeletedSn();
                        // The new selection goes to the serial map of the same screen whose
                        // `listData` was updated.
                        if (getIntent().hasExtra("MultiWarehouseId")) {
                            addSnToMultiWarehouseMap(snList);
                        } else {
                            addSnToAllSnMap(snList);
                        }
                    }
                    SaleProductEditActivity.this.finish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the edited values into the map at `position` in the matching static list, refreshes
     * the shared serial map, returns result 2 and finishes. It runs directly from `save` or after
     * the low-price confirmation.
     */
    private void commitProduct() {
        Map<String, Object> map = null;
        if (getIntent().hasExtra("MultiWarehouseId")) {
            map = SaleAddForMultiWarehouseActivity.listData.get(position);
        } else {
            map = SaleAddActivity.listData.get(position);
        }
        map.put("TaxRate", taxRateEdit.getText());
        String val = taxAmtEdit.getText();
        map.put("TaxAmt", val);
        map.put("AfterTaxAmt", StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(val));
        map.put("ProductUnitName", unitName);
        map.put("ProductUnit", unitId);
        map.put("IsDecimal", isDecimal);
        map.put("SaleAmt", totalAmtEdit.getText());
        map.put("SalePrice", salePrice);
        map.put("SaleCount", saleCount);
        map.put("PriceType", priceType);
        map.put("LowerPrice", lowerPrice);
        map.put("RefPrice", refPrice);
        map.put("UnitRatio", unitRatio);
        map.put("SaleRemark", saleRemark);

        // Stock is stored with the line only when a warehouse is known.
        if (StringUtil.isStringNotEmpty(warehouseId))
            map.put("CurStoreCount", curStoreCount);

        if (getIntent().hasExtra("MultiWarehouseId")) {
            map.put("WarehouseId", warehouseId);
            map.put("WarehouseName", warehouseName);
        }

        // `DiscountRate` is written from the discount field even when the Intent had no
        // `DiscountRate`.
        map.put("DiscountRate", discountEdit.getText().toString());
        if (isOpenSn && snManageType != 0 && BaseActivity.IsOpenIO == 0) {
            map.put("SNList", snList);
            removeUnselectedSn();
            removeDeletedSn();
            if (getIntent().hasExtra("MultiWarehouseId")) {
                addSnToMultiWarehouseMap(snList);
            } else {
                addSnToAllSnMap(snList);
            }
        }
        setResult(2);
        SaleProductEditActivity.this.finish();
    }

    /**
     * Removes from the shared serial map the serials chosen at open that are no longer selected,
     * comparing `SerialId` case-insensitively and passing the lower-cased id. Example: originals
     * [A, B] and selection [b, C] remove only A. A null `snList` removes all originals, and an
     * element that fails to parse is skipped.
     */
    private void removeUnselectedSn() {
        if (null != originalSnList) {
            for (int i = 0; i < originalSnList.length(); i++) {
                boolean needRemove = true;
                try {
                    String originalSn = originalSnList.getJSONObject(i).getString("SerialId").toLowerCase();
                    if (null != snList) {
                        for (int j = 0; j < snList.length(); j++) {
                            String selectedSn = snList.getJSONObject(j).getString("SerialId").toLowerCase();
                            if (selectedSn.equals(originalSn)) {
                                needRemove = false;
                                break;
                            }
                        }
                    }

                    if (needRemove) {
                        if (getIntent().hasExtra("MultiWarehouseId")) {
                            SaleAddForMultiWarehouseActivity.removeSnFromAllSnMap(productId, originalSn);
                        } else {
                            SaleAddActivity.removeSnFromAllSnMap(productId, originalSn);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 移除原序列号中仍处于选中状态的序列号
    private void removeDeletedSn() {
        // Unlike `removeUnselectedSn`, this matches ids exactly. Originals still selected are
        // removed so that the following add step, which appends, does not list them twice.
        // Example: originals [A, B] and selection [B, C] lead to A removed earlier, B removed
        // here, then B and C appended.
        if (null != originalSnList) {
            for (int i = 0; i < originalSnList.length(); i++) {
                boolean stillSelected = false;
                try {
                    String originalSn = originalSnList.getJSONObject(i).getString("SerialId");
                    if (null != snList) {
                        for (int j = 0; j < snList.length(); j++) {
                            String selectedSn = snList.getJSONObject(j).getString("SerialId");
                            if (selectedSn.equals(originalSn)) {
                                stillSelected = true;
                                break;
                            }
                        }
                    }

                    if (stillSelected) {
                        if (getIntent().hasExtra("MultiWarehouseId")) {
                            SaleAddForMultiWarehouseActivity.removeSnFromAllSnMap(productId, originalSn);
                        } else {
                            SaleAddActivity.removeSnFromAllSnMap(productId, originalSn);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void handle(Object sender, MessageType messageType) {
        try {
            if (sender instanceof BusinessData) {
                BusinessData resultObj = (BusinessData) sender;
                boolean isSuccess = resultObj.getData().getBoolean(BusinessData.RP_IsSuccess);
                if (isSuccess) {
                    if ("ACT_QueryMerchandiseById".equals(resultObj.getActionName())) {
                        bindProductData(resultObj);
                    }else if("ACT_queryUnitListForProductNearPrice".equals(resultObj.getActionName())){
                        JSONArray nearPriceJsonArray = resultObj.getData().getJSONArray("Data");
                        // Copies `NearPrice` onto each unit whose `UnitId` matches
                        // case-insensitively. Example: a reply row for unit "AB12" updates the
                        // `UnitList` entry "ab12". Units with no matching row keep what they had.
                        int count = UnitList.length();
                        for (int i = 0; i < count; i++) {
                            String unitId = UnitList.getJSONObject(i).getString("UnitId");
                            int count2 = nearPriceJsonArray.length();
                            for (int i1 = 0; i1 < count2; i1++) {
                                String getUnitId = nearPriceJsonArray.getJSONObject(i1).getString("UnitId");
                                if(unitId.toLowerCase().equals(getUnitId.toLowerCase())){
                                    if(nearPriceJsonArray.getJSONObject(i1).has("NearPrice")){
                                        UnitList.getJSONObject(i).put("NearPrice",nearPriceJsonArray.getJSONObject(i1).getString("NearPrice"));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    sendMessageToActivity(resultObj.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This fills the screen from the product record. It runs again for each product query, so most
     * of the listeners and the visible state set here are set again each time.
     */
    private void bindProductData(BusinessData resultObj) {
        // Parse failures are caught at the end, so a bad field stops the rest of this block, but
        // the price-selection button set up after it is still wired.
        try {
            JSONObject data = resultObj.getData().getJSONObject("Data");
            LogUtil.d("12345674879",data+"");
            // Without the field, `snManageType` keeps its earlier value, which starts at 0.
            if (data.has(PurchasedModifyDataAdapter.PARAM_SNManage)) {
                snManageType = data.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);
            }
            if (snManageType != 0 && isOpenSn) {
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }
            // The remark is filled from the Intent only while `productBound` is false, so a user's
            // edit survives a later rebind after a warehouse change.
            if (!productBound)
                remarkEdit.setText(saleRemark);
            /**
             * 商品 IsDecimal 0 整数，1小数
             */
            if (snManageType != 0 && isOpenSn && BaseActivity.IsOpenIO == 0) {
                // In serial mode the count follows the serial selection, so the +/- buttons are
                // hidden and the count field is disabled.
                shortButton.setVisibility(View.GONE);
                plusButton.setVisibility(View.GONE);
                mustAddSnButton.setVisibility(View.VISIBLE);
                codeButtonLayout.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);
                // Opens the serial picker with request code 2. It sends the current selection and,
                // as `OtherSelectedSn`, what `filterSn` returns for this product.
                mustAddSnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Multi-warehouse mode needs a warehouse picked in the dropdown.
                        // Single-warehouse mode needs the `warehouseId` passed in.
                        if (getIntent().hasExtra("MultiWarehouseId")
                                && StringUtil.isStringEmpty(warehouseDropDown.getSelectValue())) {
                            alert("请先选择仓库！");
                            return;
                        }
                        if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
                                && StringUtil.isStringEmpty(warehouseId)) {
                            alert("未选择仓库，请至上一界面选择入库仓库。");
                            return;
                        }

                        Intent intent = new Intent();
                        intent.putExtra("classType", "SaleProductEdit");
                        intent.putExtra("ProductId", productId);
                        intent.putExtra("WarehouseId", warehouseId);
                        intent.putExtra("WarehouseName", warehouseName);
                        intent.putExtra("BranchName", branchName);
                        if (null != snList) {
                            intent.putExtra("SNList", snList.toString());
                        }

                        JSONArray otherSelectedSnList = getIntent().hasExtra("MultiWarehouseId") ?
                                SaleAddForMultiWarehouseActivity.filterSn(productId, snList) :
                                SaleAddActivity.filterSn(productId, snList);

                        if (otherSelectedSnList != null) {
                            intent.putExtra("OtherSelectedSn", otherSelectedSnList.toString());
                        }
                        intent.setAction(WiseActions.SelectSn_Action);
                        SaleProductEditActivity.this.startActivityForResult(intent, 2);
                    }
                });
                // The scan route also uses request code 2, so its returned `SNList` is handled
                // like the picker's.
                codeButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
                                && StringUtil.isStringEmpty(warehouseId)) {
                            alert("未选择仓库，请至上一界面选择入库仓库。");
                            return;
                        }

                        Intent intent = new Intent();
                        intent.putExtra("IsBusiContinuousScan", true);
                        intent.putExtra("IsScanSaleSN", true);
                        intent.putExtra("ClassType", "SaleProductEdit");
                        intent.putExtra("ProductObj", data.toString());
                        intent.putExtra("ProductId", productId);
                        intent.putExtra("SalePrice", unitSalePrice);
                        intent.putExtra("WarehouseId", warehouseId);
                        intent.putExtra("ScanHint", "请扫描商品 序列号");
                        if (null != snList) {
                            intent.putExtra("SNList", snList.toString());
                        }

                        JSONArray otherSelectedSnList = getIntent().hasExtra("MultiWarehouseId") ?
                                SaleAddForMultiWarehouseActivity.filterSn(productId, snList) :
                                SaleAddActivity.filterSn(productId, snList);

                        if (otherSelectedSnList != null) {
                            intent.putExtra("OtherSelectedSn", otherSelectedSnList.toString());
                        }
                        intent.setAction(WiseActions.SaleAddandIOoutScanSNCapture_Action);
                        SaleProductEditActivity.this.startActivityForResult(intent, 2);
                    }
                });
            } else {
                shortButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.VISIBLE);
                mustAddSnButton.setVisibility(View.GONE);
                codeButtonLayout.setVisibility(View.GONE);
                countEdit.setEnabled(true);
                // Minus lowers the count only when it is above 1. Example: 2.5 becomes 1.5
                // formatted by unit, while 1 stays 1. Empty or unparsable text becomes "0".
                shortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String countStr = countEdit.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(countStr))
                                countEdit.setText("0");
                            else {
                                if (StringUtil.strToDouble(countStr) > 1)
                                    countEdit.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(countStr) - 1, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
                            }
                        } catch (Exception e) {
                            countEdit.setText("0");
                        }
                        updateButtonStates();
                    }
                });
                // Plus adds 1, or sets "1" for empty or unparsable text, and formats by unit; the
                // limit comes from `updateButtonStates`.
                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String countStr = countEdit.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(countStr))
                                countEdit.setText("1");
                            else
                                countEdit.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(countStr) + 1, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
                        } catch (Exception e) {
                            countEdit.setText("1");
                        }
                        updateButtonStates();
                    }
                });
            }

            String productName = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductName);
            ((TextView) findViewById(R.id.product_name)).setText(productName);
            String productForm = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductForm);
            ((TextView) findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
            if (BusiUtil.getProductType() == 2) {
                findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            } else {
                findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
                String propertyList = "";
                if (data.has(PurchasedModifyDataAdapter.PARAM_PropertyList)) {
                    propertyList = data.getString(PurchasedModifyDataAdapter.PARAM_PropertyList);
                }
                propertyList = BusiUtil.formatPropertyList(propertyList);
                ((TextView) findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(propertyList));
            }

            boolean isSaleOrStorage = getIntent().getBooleanExtra("IsSaleType", true); //判断是零售价还是批发价

            costPriceView = (TextView) findViewById(R.id.cost_price);
            stockCountView = (TextView) findViewById(R.id.product_stockCount);
            if (!checkStock) {
                findViewById(R.id.stock_count_ll).setVisibility(View.GONE);
            }
            // Example: record stock 10 with 4 already on the order in the same warehouse gives
            // `curStoreCount` 14, while `storeCount` stays 10.
            curStoreCount = BusiUtil.getValue(data, "CurStoreCount");
            storeCount = BusiUtil.getValue(data, "CurStoreCount");
            if (fromOrder) {//同一仓库时，可用库存加上订单中已占用的数量
                String orderStoreCount = BusiUtil.getValue(data, "CurStoreCount");
                double order_stock = StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId")) &&
                        getIntent().getStringExtra("WarehouseId").equals(warehouseId) ?
                        StringUtil.strToDouble(orderStoreCount) + getIntent().getDoubleExtra("SaleCountInSaleOrder", 0) : StringUtil.strToDouble(orderStoreCount);
                storeCount = orderStoreCount;
                curStoreCount = StringUtil.doubleToStringForCount(order_stock,UserLoginInfo.getInstances().getCountDecimalDigits());
            }
            // This local `salePrice` shadows the field, which changes only in the `isNewCustomer`
            // case.
            String salePrice = "";
            String costPrice = "";
            String mainUnitId = "";

            // The first pass over the units records the main unit and reads the selected unit's
            // retail or wholesale price; it stops at the selected unit.
            UnitList = data.getJSONArray("UnitList");
            int unitLen = UnitList.length();
            for (int i = 0; i < unitLen; i++) {
                JSONObject unit = UnitList.getJSONObject(i);
                String isMainUnit = BusiUtil.getValue(unit, "IsMainUnit");
                if (isMainUnit.equals("1")) {
                    mainUnitName = unit.getString("UnitName");
                    mainUnitId = unit.getString("UnitId");
                }

                String unitIdTemp = unit.getString("UnitId");
                if (unitIdTemp.toLowerCase().equals(unitId.toLowerCase())) {
                    if (isSaleOrStorage)
                        salePrice = BusiUtil.getValue(unit, SaleModifyDataAdapter.PARAM_SalePrice);
                    else
                        salePrice = BusiUtil.getValue(unit, MerchandiseSaleSelectListAdapter.PARAM_PFPrice);

                    if (isNewCustomer) {
                        this.salePrice = salePrice;
                    }
                    break;
                }
            }

            // The second pass sets the ratio, stock text, price label, `unitSalePrice` and
            // `lowerPrice` from the selected unit. If no unit matches, these keep their previous
            // values.
            int unitLen2 = UnitList.length();
            for (int i = 0; i < unitLen2; i++) {
                String unitIdTemp = UnitList.getJSONObject(i).getString("UnitId");
                if (unitIdTemp.toLowerCase().equals(unitId.toLowerCase())) {
                    unitRatio = BusiUtil.getValue(UnitList.getJSONObject(i), "UnitRatio");
                    showMultiUnitStock(unitRatio, unitName);
                    if (isSaleOrStorage)
                        costPrice = BusiUtil.getValue(UnitList.getJSONObject(i), SaleModifyDataAdapter.PARAM_SalePrice);
                    else
                        costPrice = BusiUtil.getValue(UnitList.getJSONObject(i), MerchandiseSaleSelectListAdapter.PARAM_PFPrice);
                    costPriceView.setText(StringUtil.parseMoneySplitView(costPrice, BaseActivity.MoneyDecimalDigits) + "/" + unitName);
                    unitSalePrice = costPrice;
                    lowerPrice = BusiUtil.getValue(UnitList.getJSONObject(i), "LowerPrice");
                    break;
                }
            }

            // When the selected unit is the main unit, stock is shown unconverted and the price
            // from the first pass replaces the label.
            if (mainUnitId.toLowerCase().equals(unitId.toLowerCase())) {
                stockCountView.setText(StringUtil.getCountByUnit(this.storeCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnitName);
                costPriceView.setText(StringUtil.parseMoneySplitView(salePrice, BaseActivity.MoneyDecimalDigits) + "/" + mainUnitName);
                unitSalePrice = salePrice;
            }

            TextView labelView = (TextView) findViewById(R.id.refer_price_label);
            if (isSaleOrStorage) {
                labelView.setText("零售价：");
            } else {
                labelView.setText("批发价：");
            }

            unitNameDropDown.setText(unitName);
            // With a single unit or an order line, the unit dropdown gets no click listener;
            // otherwise it opens the unit picker with request code 1.
            if (UnitList.length() == 1 || fromOrder) {
                unitNameDropDown.setDisable(false);
            } else {
                unitNameDropDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.BillProductUnitSelect_Action);
                        intent.putExtra("UnitList", UnitList.toString());
                        intent.putExtra("UnitId", unitId);
                        intent.putExtra("ClientRank", clientRank);
                        SaleProductEditActivity.this.startActivityForResult(intent, 1);
                    }
                });
            }

            // The discount link is set up while `productBound` is false and only when the Intent
            // carries `DiscountRate`.
            if (!productBound && getIntent().hasExtra("DiscountRate")) {
                setupDiscount(getIntent().getStringExtra("DiscountRate"));
            }

            // Tax fields are taken from the Intent only while `productBound` is false, so a rebind
            // does not overwrite user edits.
            if (!productBound) {
                taxRateEdit.setText(taxRate);
                taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmt, BaseActivity.MoneyDecimalDigits));
            }

            productImageUrl = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductImg);
            ImageView imageView = (ImageView) findViewById(R.id.product_image);
            if (StringUtil.isStringNotEmpty(productImageUrl)) {
                AsyncImageLoader imageLoader = new AsyncImageLoader(SaleProductEditActivity.this, isHidePicture);
                imageLoader.loadDrawableByPicasso(imageView, productImageUrl, R.drawable.no_photo);
            }
            // Watchers are attached while `productBound` is false. Later binds, such as after a
            // warehouse change, would otherwise add another count watcher through
            // `addTextChangedListener`.
            if (!productBound) {
                setTextWatchers();
                productBound = true;
            }
            // Runs after `curStoreCount` and `unitRatio` are set from this record, so the plus
            // limit uses the new stock.
            updateButtonStates();

            // The price row is visible only with the permission for the price type in use, retail
            // or wholesale.
            if (isSaleOrStorage) {
                if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                    findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
                }
            } else {
                if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                    findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
                }
            }

            // `firstLoad` is cleared only in the multi-warehouse branch, so in the other branch
            // the dropdown line is hidden again on each bind.
            if(firstLoad) {
                if (getIntent().hasExtra("MultiWarehouseId")) {
                    firstLoad = false;
                    warehouseDropDown.setVisibility(View.VISIBLE);
                    warehouseDropDown.setText(getIntent().getStringExtra("MultiWarehouseId"),
                            getIntent().getStringExtra("MultiWarehouseName"));
                    warehouseDropDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("SelectedId", warehouseDropDown.getSelectValue());
                            intent.putExtra("ActionType", "1");
                            intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                            startActivityForResult(intent, 3);
                        }
                    });
                } else {
                    unitNameDropDown.setFirstLineVisiable(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String contactName = getIntent().getStringExtra("ContactName");
        LinearLayout btn = findViewById(R.id.btn);
        btn.setVisibility(View.VISIBLE);
        // Opens price selection with request code 102, sending the current unit, price and price
        // code. `onActivityResult` applies the result only with result code 3.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(WiseActions.PriceSelect_Action);
                intent.putExtra("Type","1");
                intent.putExtra("ContactName",contactName);
                intent.putExtra("ProductUnit",unitId);
                intent.putExtra("IsOrder",true);
                if(getIntent().hasExtra("BranchId")){
                    intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
                }
                intent.putExtra("ProductId",productId);
                intent.putExtra("SeletcedId",priceType);
                intent.putExtra("Price",priceEdit.getText().toString());
                startActivityForResult(intent,102);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored, so a picker closed without data leaves the form
        // unchanged.
        if (data != null) {
            // A unit pick replaces the unit fields. With the permission, the price comes from the
            // near price first, then the client price, then the list price. Example: list price 10
            // and client price 9 with no near price set price 9, code "99" and `refPrice` 10.
            // Without the permission the price field is left as it was.
            if (1 == requestCode) {
                unitId = data.getStringExtra("UnitId");
                unitName = data.getStringExtra("UnitName");
                isDecimal = data.getStringExtra("IsDecimal");
                lowerPrice = data.getStringExtra("LowerPrice");
                String price = "";
                String custPrice = "";
                if (data.hasExtra("ClientPrice")) {
                    custPrice = data.getStringExtra("ClientPrice");
                }
                boolean isSaleOrStorage = getIntent().getBooleanExtra("IsSaleType", true); //判断是零售价还是批发价
                String nearPrice = "";
                if(data.hasExtra("NearPrice")){
                    nearPrice = data.getStringExtra("NearPrice");
                }
                if (isSaleOrStorage) {
                    if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                        price = data.getStringExtra("SalePrice");
                        refPrice = price;
                        if(StringUtil.isStringEmpty(nearPrice)) {
                            priceEdit.setText(StringUtil.parseMoneyEdit(price, BaseActivity.MoneyDecimalDigits));
                            priceType = "1";
                            if (StringUtil.isStringNotEmpty(custPrice)) {
                                priceEdit.setText(StringUtil.parseMoneyEdit(custPrice, BaseActivity.MoneyDecimalDigits));
                                priceType="99";
                            }
                        }else{
                            priceEdit.setText(StringUtil.parseMoneyEdit(nearPrice,BaseActivity.MoneyDecimalDigits));
                            priceType="3";
                        }
                    }
                } else {
                    if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                        price = data.getStringExtra("PFPrice");
                        refPrice = price;
                        if(StringUtil.isStringEmpty(nearPrice)) {
                            priceEdit.setText(StringUtil.parseMoneyEdit(price, BaseActivity.MoneyDecimalDigits));
                            priceType="2";
                            if (StringUtil.isStringNotEmpty(custPrice)) {
                                priceEdit.setText(StringUtil.parseMoneyEdit(custPrice, BaseActivity.MoneyDecimalDigits));
                                priceType="99";
                            }
                        }else{
                            priceEdit.setText(StringUtil.parseMoneyEdit(nearPrice,BaseActivity.MoneyDecimalDigits));
                            priceType="3";
                        }
                    }
                }

                unitNameDropDown.setText(unitName, true);
                costPriceView.setText(StringUtil.parseMoneySplitView(price, BaseActivity.MoneyDecimalDigits) + "/" + unitName);
                unitSalePrice = price;
                // A non-main unit uses the returned ratio for stock; the main unit resets the
                // ratio to 1 and shows the stock unconverted.
                if (!"1".equals(data.getStringExtra("IsMainUnit"))) {
                    unitRatio = data.getStringExtra("UnitRatio");
                    showMultiUnitStock(data.getStringExtra("UnitRatio"), unitName);
                } else {
                    unitRatio = "1";
                    stockCountView.setText(storeCount + unitName);//主单位显示库存数量
                }
            } else if (requestCode == 2) {//序列号退回
                // The serial count becomes the count, which runs the count watcher and recomputes
                // the totals. With no warehouse yet, the first serial's warehouse is adopted and
                // the product is queried again, which rebinds the form.
                if (data != null && data.hasExtra("SNList")) {
                    String strSNList = data.getStringExtra("SNList");
                    try {
                        snList = new JSONArray(strSNList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (null != snList) {
                        countEdit.setText("" + snList.length());
                    }

                    if (StringUtil.isStringEmpty(warehouseId)) {
                        if (null != snList && snList.length() > 0) {
                            try {
                                warehouseId = snList.getJSONObject(0).getString("WarehouseId");
                                warehouseName = snList.getJSONObject(0).getString("WarehouseName");

                                warehouseDropDown.setText(warehouseId, warehouseName);
                                business.queryMerchandiseById(warehouseId, productId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }else if(requestCode == 102 && resultCode == 3){
                // The price picker returns a code and a price. Setting the price text runs the
                // watchers, which update `salePrice`, the total and the tax.
                priceType = data.getStringExtra("SeletcedId");
                String price = data.getStringExtra("Price");
                FormEditText priceEdit = (FormEditText) findViewById(R.id.price);
                priceEdit.setText(price);
            }else if(requestCode == 3 && resultCode == 1){
                // A new warehouse triggers a product query for its stock. A non-null serial
                // selection is replaced by an empty array, while a null one stays null, and the
                // count is left unchanged.
                warehouseId = data.getStringExtra("Id");
                warehouseName = data.getStringExtra("Name");
                warehouseDropDown.setText(warehouseId, warehouseName);
                try {
                    business.queryMerchandiseById(warehouseId, productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null != snList) {
                    snList = new JSONArray();
                }
            }
        }
    }

    /**
     * Appends the given serials to this product's list in `SaleAddActivity.allSnMap`, creating the
     * map or list when absent. Nothing is deduplicated, which is why removal runs first in `save`.
     * A null or empty array changes nothing.
     */
    private void addSnToAllSnMap(JSONArray tempSnList) {
        if (tempSnList != null && tempSnList.length() != 0) {
            if (SaleAddActivity.allSnMap == null) {
                SaleAddActivity.allSnMap = new HashMap<String, List<JSONObject>>();
            }
            if (SaleAddActivity.allSnMap.containsKey(productId)) {
                List<JSONObject> json = SaleAddActivity.allSnMap.get(productId);
                for (int i = 0; i < tempSnList.length(); i++) {
                    try {
                        JSONObject jo = tempSnList.getJSONObject(i);
                        json.add(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SaleAddActivity.allSnMap.put(productId, json);
            } else {
                List<JSONObject> allJson = new ArrayList<JSONObject>();
                for (int i = 0; i < tempSnList.length(); i++) {
                    try {
                        JSONObject jo = tempSnList.getJSONObject(i);
                        allJson.add(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SaleAddActivity.allSnMap.put(productId, allJson);
            }
        }
    }

    /**
     * Same append logic as `addSnToAllSnMap`, but on the map held by
     * `SaleAddForMultiWarehouseActivity`.
     */
    private void addSnToMultiWarehouseMap(JSONArray tempSnList) {
        if (tempSnList != null && tempSnList.length() != 0) {
            if (SaleAddForMultiWarehouseActivity.allSnMap == null) {
                SaleAddForMultiWarehouseActivity.allSnMap = new HashMap<String, List<JSONObject>>();
            }
            if (SaleAddForMultiWarehouseActivity.allSnMap.containsKey(productId)) {
                List<JSONObject> json = SaleAddForMultiWarehouseActivity.allSnMap.get(productId);
                for (int i = 0; i < tempSnList.length(); i++) {
                    try {
                        JSONObject jo = tempSnList.getJSONObject(i);
                        json.add(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SaleAddForMultiWarehouseActivity.allSnMap.put(productId, json);
            } else {
                List<JSONObject> allJson = new ArrayList<JSONObject>();
                for (int i = 0; i < tempSnList.length(); i++) {
                    try {
                        JSONObject jo = tempSnList.getJSONObject(i);
                        allJson.add(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SaleAddForMultiWarehouseActivity.allSnMap.put(productId, allJson);
            }
        }
    }

    /**
     * Warns by toast only, without blocking. It clears `priceEdited`, so one edit produces at most
     * one warning. Example: minimum price 8 and price 7.5 show the warning. It does nothing when
     * `checkSalePrice` is not 1 or the price is empty.
     */
    private void checkLowerPrice() {
        if (checkSalePrice == 1 && StringUtil.isStringNotEmpty(priceEdit.getText()))
        {
            priceEdited = false;
            double lowerPriceDouble = StringUtil.strToDouble(lowerPrice);
            double priceDouble = StringUtil.strToDouble(priceEdit.getText());
            if (priceDouble < lowerPriceDouble) {
                AndroidUtil.showToastMessage(this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
                return;
            }
        }
    }

    private void setTextWatchers() {
        priceEdit.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {//文本改变
                // The guard returns while another watcher is writing this field, preventing
                // recursive recomputation.
                if (updatingText) {//是主动修改文本
                    return;
                }

                updatingText = true;
                if (StringUtil.isStringEmpty(priceEdit.getText())) {
                    updatingText = false;
                    return;
                }

                // Invalid text leaves `salePrice` unchanged, and the totals below use the last
                // valid price.
                if (!StringUtil.isInputNumberAllowNegative(priceEdit.getText().toString())) {
                    AndroidUtil.showToastMessage(SaleProductEditActivity.this, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                } else
                    salePrice = priceEdit.getText();

                if (StringUtil.isStringNotEmpty(saleCount)) {
                    // Total is count times price, and tax is total times the held `taxRate`
                    // divided by 100. Example: count 3, price 2.5 and rate 13 give total 7.5 and
                    // tax 0.975 before money formatting.
                    double amt = StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice);
                    totalAmtEdit.setText(StringUtil.parseMoneyEdit("" + amt, BaseActivity.MoneyDecimalDigits));
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit("" + amt * StringUtil.strToDouble(taxRate) / 100, BaseActivity.MoneyDecimalDigits));
                } else {
                    totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                }

                updatingText = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This callback has no guard, so any change to the price text, including ones set
                // by other watchers, marks the price as edited.
                priceEdited = true;
            }
        });

        priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (priceEdited && !hasFocus) {
                    checkLowerPrice();
                }
            }
        });

        countEdit.addTextChangedListener(new TextWatcher() {
            // Holds the text before the change so that a rejected decimal point can be reverted.
            String repeatCheck = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {//文本改变
                if (updatingText) {//是主动修改文本
                    return;
                }

                updatingText = true;

                // Example: with an integer-only unit, typing "." after "3" resets the field to "3"
                // and moves the cursor to the end.
                if (isDecimal.equals("0") && s.toString().contains(".")) {
                    countEdit.setText(repeatCheck);
                    Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
                    AndroidUtil.showToastMessage(baseAct, "单位为 " + unitName + " 时，商品数量不能为小数。", Toast.LENGTH_LONG);
                    updatingText = false;
                    return;
                }

                if (StringUtil.isStringEmpty(countEdit.getText().toString())) {
                    updatingText = false;
                    return;
                }

                // The trimmed text is set while the guard is on, so its own change is ignored and
                // `saleCount` keeps the previous value for the totals below.
                if (StringUtil.isCountDecimalDigitsOverSetting(countEdit.getText().toString(), UserLoginInfo.getInstances().getCountDecimalDigits())) {
                    String countText = countEdit.getText().toString();
                    alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，" +
                            "请在设置-功能设置中设置支持更多小数位。");
                    countEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countText, UserLoginInfo.getInstances().getCountDecimalDigits()));
                    Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
                } else {
                    if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())) {
                        AndroidUtil.showToastMessage(SaleProductEditActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    } else {
                        saleCount = countEdit.getText().toString();
                    }
                }

                // The price is re-read from the field, and the total uses `StringUtil.mul`.
                // Example: count 4 and price 2.5 give 10, and tax at a rate of 13 gives 1.3.
                if (StringUtil.isStringNotEmpty(salePrice)) {
                    salePrice = priceEdit.getText();
                    double amt = StringUtil.mul(StringUtil.strToDouble(saleCount), StringUtil.strToDouble(salePrice));
                    totalAmtEdit.setText(StringUtil.parseMoneyEdit("" + amt, BaseActivity.MoneyDecimalDigits));
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit("" + amt * StringUtil.strToDouble(taxRate) / 100, BaseActivity.MoneyDecimalDigits));
                } else {
                    totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                }
                updatingText = false;
                // Re-evaluates the +/- button states against stock after each accepted count
                // change.
                updateButtonStates();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                repeatCheck = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Works backwards from a typed total: price equals total divided by count, and tax uses
        // the rate field's text. Example: total 10 and count 4 give price 2.50, and tax at 13
        // gives 1.3. A zero or empty count resets price and tax to 0.00.
        totalAmtEdit.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {//文本改变
                if (updatingText) {//是主动修改文本
                    return;
                }

                updatingText = true;

                if (StringUtil.isStringEmpty(totalAmtEdit.getText().toString())) {
                    updatingText = false;
                    return;
                }

                String val = totalAmtEdit.getText().toString();
                if (StringUtil.isStringNotEmpty(saleCount) && StringUtil.strToDouble(saleCount) != 0) {
                    salePrice = StringUtil.parseMoneyEdit("" + StringUtil.div(StringUtil.strToDouble(val), StringUtil.strToDouble(saleCount)), BaseActivity.MoneyDecimalDigits);
                    priceEdit.setText(salePrice);
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit("" + StringUtil.strToDouble(val) * (StringUtil.strToDouble(taxRateEdit.getText())) / 100, BaseActivity.MoneyDecimalDigits));
                } else {
                    priceEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                }

                updatingText = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Recomputes tax from the total when the rate changes. Empty text sets tax to "0.00".
        // Unparsable text is reset to "0" while the guard is on, which yields tax 0. Signs or
        // values outside 0 to 100 show a toast and leave the tax unchanged.
        taxRateEdit.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {//文本改变
                if (updatingText) {//是主动修改文本
                    return;
                }

                updatingText = true;

                taxRate = taxRateEdit.getText();
                String val = "0";
                if (StringUtil.isStringEmpty(taxRate)) {
                    taxAmtEdit.setText("0.00");
                    updatingText = false;
                    return;
                }
                if (!StringUtil.isInputNumberAllowNegative(taxRate)) {
                    taxRateEdit.setText("0");
                    taxRate = "0";
                }else {
                    if(taxRate.contains("+") || taxRate.contains("-")){
                        AndroidUtil.showToastMessage(BaseActivity.baseContext, "请输入正确的数字", Toast.LENGTH_LONG);
                        updatingText = false;
                        return;
                    }
                    if (StringUtil.strToDouble(taxRate) > 100 || StringUtil.strToDouble(taxRate) < 0) {
                        AndroidUtil.showToastMessage(BaseActivity.baseContext, "税率的合法范围为0~100", Toast.LENGTH_LONG);
                        updatingText = false;
                        return;
                    } else {
                        if(!taxRate.contains("+") && taxRate.contains("-")) {
                        }
                        val = totalAmtEdit.getText().toString();
                    }
                }
                // The rate is re-read because the field may have just been reset to "0". Example:
                // total 200 at a rate of 6 gives tax 12.
                taxRate = taxRateEdit.getText();
                taxAmtEdit.setText(StringUtil.parseMoneyEdit("" + StringUtil.strToDouble(val) * StringUtil.strToDouble(taxRate) / 100, BaseActivity.MoneyDecimalDigits));

                updatingText = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 多单位库存显示
     *
     * @param unitRatio 换算比例
     * @param curUnitName 当前单位名称
     **/
    private void showMultiUnitStock(String unitRatio, String curUnitName) {
        // Splits stock into whole selected units and a remainder in main units. Example: stock 27
        // with ratio 12 gives 2 and 3. A zero ratio treats the whole stock as whole units.
        double ratio = StringUtil.strToDouble(unitRatio);
        double count = StringUtil.strToDouble(storeCount);
        LogUtil.d("cccccccc",""+count);
        double countLeft = StringUtil.strToDouble(storeCount);
        int countRight = (int) count;
        if (ratio != 0) {
            countRight = (int) StringUtil.div(count,ratio);
        }

        countLeft = StringUtil.sub(countLeft, StringUtil.mul(countRight, ratio));
        if (0.0 < countLeft) {
            stockCountView.setText(StringUtil.roundReturnString(countRight,2) + curUnitName + StringUtil.parseCountView(StringUtil.roundReturnString(countLeft,2) + mainUnitName));
        } else {
            if ("1".equals(isDecimal)) {//小数

                stockCountView.setText(StringUtil.roundReturnString(countRight,2) + curUnitName);
            } else {
                stockCountView.setText(StringUtil.roundReturnString(countRight,2) + curUnitName);
            }
        }
        // This final call replaces the text set by the branches above, so the displayed stock is
        // what `getMultiUnitCount` returns.
        stockCountView.setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName, curUnitName, storeCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
    }

    private void updateButtonStates() {
        // At a count of 1 or less, minus only gets the inactive background and stays clickable;
        // its click handler does not go below 1.
        if (StringUtil.strToDouble(countEdit.getText().toString()) <= 1) {
            shortButton.setBackgroundResource(R.drawable.short_btn_false);
        } else
            shortButton.setBackgroundResource(R.drawable.short_btn_true);

        int oweState = getIntent().getIntExtra("OweState", 0);
        // The plus limit applies only when a shortage blocks saving (`OweState` 0) and stock is
        // checked. Example: stock 24, ratio 12 and count 2 make 24, which disables plus. Otherwise
        // plus is left as it was.
        if (oweState == 0 && checkStock) {
            Double count = StringUtil.strToDouble(countEdit.getText().toString()) * StringUtil.strToDouble(unitRatio);
            if (StringUtil.strToDouble(curStoreCount).equals(count)) {
                plusButton.setBackgroundResource(R.drawable.plus_btn_false);
                plusButton.setEnabled(false);
            } else if (StringUtil.strToDouble(curStoreCount) < count) {
                plusButton.setBackgroundResource(R.drawable.plus_btn_false);
                plusButton.setEnabled(false);
            } else {
                plusButton.setBackgroundResource(R.drawable.plus_btn_true);
                plusButton.setEnabled(true);
            }
        }
    }

    /**
     * Shows the discount row, relabels the price as the discounted unit price, and links discount
     * and price in both directions through `refPrice`. These extra price watchers run alongside
     * those added in `setTextWatchers`.
     */
    private void setupDiscount(String discount) {
        findViewById(R.id.ll_discount).setVisibility(View.VISIBLE);
        discountEdit.setText(discount);
        priceEdit.setLabel("折后单价(元)");
        discountEdit.addTextChangedListener(new TextWatcher() {
            String repeatCheck = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String discountVal = s.toString();
                // Continues only when `validateAndAmendDiscountRate` accepts the text and
                // `refPrice` is nonzero. Price equals discount times `refPrice` divided by 100.
                // Example: discount 80 on `refPrice` 50 gives 40. The price is written only while
                // the price field lacks focus, and an empty discount writes 0.
                if (ProductUtils.validateAndAmendDiscountRate(discountEdit, discountVal, repeatCheck)
                        && StringUtil.strToDouble(refPrice) != 0) {
                    if (!discountUpdating) {
                        discountUpdating = true;
                        if (StringUtil.isStringNotEmpty(discountVal)) {
                            double afterDiscountPrice = DoubleUtil.div(DoubleUtil.mul(discountVal, refPrice), 100.0);
                            String priceString = DoubleUtil.getPriceStr(afterDiscountPrice, UserLoginInfo.getInstances().getPriceDecimalDigits());
                            if (!priceEdit.hasFocus()) {
                                priceEdit.setText(priceString);
                            }
                        } else {
                            priceEdit.setText(DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits()));
                        }
                    }
                    repeatCheck = discountVal;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                discountUpdating = false;
            }
        });

        priceEdit.addTextChangedListener(new TextWatcher() {
            String repeatCheck = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String priceText = s.toString();
                // Discount equals 100 times price divided by `refPrice`. Example: 45 on `refPrice`
                // 50 gives 90. It is not written while the discount field has focus, so typing a
                // discount is not overwritten mid-edit.
                if (StringUtil.strToDouble(refPrice) != 0) {
                    if (!priceUpdating) {
                        priceUpdating = true;

                        if (StringUtil.isStringNotEmpty(priceText)) {
                            String discountVal = DoubleUtil.getPriceStr(DoubleUtil.mul(100.0, DoubleUtil.div(priceText, refPrice)), UserLoginInfo.getInstances().getPriceDecimalDigits());
                            if (SaleProductEditActivity.this.getWindow().getCurrentFocus() != discountEdit) {
                                discountEdit.setText(discountVal);
                            }
                        }
                    }
                    repeatCheck = priceText;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                priceUpdating = false;
            }
        });
    }
}
