package com.obbedor.wise.seller.salemodule.sale;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增销售单
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
    String branchId;
    boolean isEditMode;
    Timer timer;
    CommonBusiness commonBusiness;
    SaleAndStorageBusiness saleStorageBusiness;
    private String clientId, dataType;
    private String saleId;
    private DropDownView warehouseDropDown;
    private DropDownView branchDropDown;
    private double paidAmount;

    private TitleBarView titleBar;

    /**
     * 添加或更新商品进列表
     */
    private void addOrUpdateProduct(JSONObject productObj, double count, String salePrice, double yongjin, String priceType) {
        if (listData == null)//初始化数据
            listData = new ArrayList<Map<String, Object>>();
        try {
            if (StringUtil.isStringEmpty(salePrice))
                salePrice = "0.00";
            String productid = productObj.getString("ProductId");
            String unitId = productObj.getString("UnitId");
            // Rows merge only when product, unit and price all match, so the same product at
            // another price becomes a new row.
            int mapIndex = findListDataIndex(productid, unitId, salePrice);//查找商品、单位、价格相同的行

            //当前该商品,商品属性,商品价格 在列表中已存在,则更新数量
            if (mapIndex != -1) {

                Map<String, Object> exitsMap = listData.get(mapIndex);
                double tCount = StringUtil.strToDouble(exitsMap.get("SaleCount").toString());
                // The sale amount is recomputed from the merged count. For example, 2 + 3 at 10.00
                // gives 50.00, and with a rate of 13 the tax is 6.50 and AfterTaxAmt is 56.50.
                tCount = StringUtil.add(tCount, count);
                exitsMap.put("SaleCount", StringUtil.doubleToStringForCount(tCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
                double saleAmt = StringUtil.mul(tCount, StringUtil.strToDouble(salePrice));//销售额

                // A merged row's tax uses the current default rate, and the shared static
                // taxRateStr is overwritten too.
                taxRateStr = defaultSaleTaxRate;//销售税率
                double taxAmt = StringUtil.mul(saleAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));//税额
                // Here clientId carries the formatted tax amount stored as TaxAmt.
                clientId = StringUtil.parseMoneyEdit(taxAmt + "", BaseActivity.MoneyDecimalDigits);//格式化

                exitsMap.put("TaxAmt", clientId);
                afterTaxAmt = StringUtil.parseMoneyEdit(taxAmt + saleAmt + "", BaseActivity.MoneyDecimalDigits);
                exitsMap.put("AfterTaxAmt", afterTaxAmt);

                //销售额
                exitsMap.put("SaleAmt", StringUtil.parseMoneyEdit(saleAmt + "", BaseActivity.MoneyDecimalDigits));
                //销售序列号
                if (exitsMap.get("SNManage").toString().equals("1") && exitsMap.containsKey("SNList")) {
                    JSONArray snListResult = productObj.getJSONArray("SNList");
                    JSONArray oldSnList = (JSONArray) exitsMap.get("SNList");
                    for (int i = 0; i < snListResult.length(); i++) {
                        oldSnList.put(snListResult.get(i));
                    }
                    addSnListToMap(snListResult, productid);
                }
            }
            //否则，新增进列表
            else {
                Map<String, Object> customMap = new HashMap<String, Object>();

                double saleAmt = StringUtil.mul(count, StringUtil.strToDouble(salePrice));//销售额

                int snManage = productObj.getInt("SNManage");
                String productCode = productObj.getString("ProductCode");
                String productName = productObj.getString("ProductName");
                String lowSalePrice = productObj.getString("LowerPrice");
                double db = StringUtil.strToDouble(lowSalePrice);

                String pfPrice = productObj.getString("PFPrice");
                String productform = productObj.getString("ProductForm");
                String specialPrice = BusiUtil.getValue(productObj, "SpecialPrice");
                String ioUnitName, ioUnitRatio, barCode;
                // When IsMain is "0", the barcode, unit name, ratio and unit id come from the cur*
                // fields, so the new row records the chosen unit rather than the main one.
                if ("0".equals(BusiUtil.getValue(productObj, "IsMain"))) {
                    barCode = productObj.getString("curBarCode");
                    ioUnitName = productObj.getString("curUnitName");
                    ioUnitRatio = productObj.getString("curUnitRatio");
                    unitId = productObj.getString("curUnitId");
                } else {
                    barCode = productObj.getString("BarCode");
                    ioUnitName = productObj.getString("UnitName");
                    ioUnitRatio = productObj.getString("UnitRatio");
                }

                if (StringUtil.isStringEmpty(salePrice)) {
                    salePrice = "0.00";
                }

                String isDecimal = productObj.getString("IsDecimal");
                String contactId = UserLoginInfo.getInstances().getContactId();
                String sobId = UserLoginInfo.getInstances().getSobId();
                String curStoreCount = productObj.getString("CurStoreCount");

                double s = StringUtil.strToDouble(salePrice);
                taxRateStr = defaultSaleTaxRate;//销售税率
                double taxAmt = StringUtil.strToDouble(taxRateStr) * saleAmt / 100;
                clientId = StringUtil.parseMoneyEdit(taxAmt + "", BaseActivity.MoneyDecimalDigits);
                afterTaxAmt = StringUtil.parseMoneyEdit(taxAmt + saleAmt + "", BaseActivity.MoneyDecimalDigits);

                customMap.put("SNManage", snManage + "");
                customMap.put("TaxRate", taxRateStr);
                customMap.put("TaxAmt", clientId);
                customMap.put("AfterTaxAmt", afterTaxAmt);
                customMap.put("ProductCode", productCode + "");
                customMap.put("ProductUnit", unitId + "");//ID
                customMap.put("BarCode", barCode + "");
                customMap.put("PFPrice", pfPrice + "");
                customMap.put("ProductName", productName + "");

                if (StringUtil.isStringNotEmpty(priceType))
                    customMap.put("PriceType", priceType + "");

                customMap.put("ProductForm", productform + "");
                customMap.put("ProductUnitName", ioUnitName + "");
                customMap.put("UnitRatio", ioUnitRatio + "");
                customMap.put("ProductId", productid + "");

                //销售额
                customMap.put("SaleAmt", StringUtil.parseMoneyEdit(saleAmt + "", BaseActivity.MoneyDecimalDigits));
                customMap.put("SalePrice", StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits));
                customMap.put("SaleCount", StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));

                customMap.put("ContactId", contactId);
                customMap.put("IsDecimal", isDecimal + "");
                customMap.put("CurStoreCount", curStoreCount + "");
                customMap.put("LowSalePrice", lowSalePrice + "");

                if (StringUtil.isStringNotEmpty(specialPrice))
                    customMap.put("SpecialPrice", specialPrice + "");


                // The discount rate is measured against the retail price for retail sales and
                // against the normal wholesale price otherwise.
                if (isDiscountEnabled) {
                    if (isRetail) {
                        customMap.put("DiscountRate", ProductUtils.computeDiscountRate(productObj.getString("LSPrice"), salePrice));
                    } else {
                        customMap.put("DiscountRate", ProductUtils.computeDiscountRate(productObj.getString("NormalPFPrice"), salePrice));
                    }

                }

                if (productObj.has("SNList")) {
                    customMap.put("SNList", productObj.getJSONArray("SNList"));
                    addSnListToMap(productObj.getJSONArray("SNList"), productid);
                }

                customMap.put("SOBId", sobId);

                if (isRetail) {
                    customMap.put("RefPrice", productObj.getString("LSPrice"));
                } else {
                    customMap.put("RefPrice", productObj.getString("NormalPFPrice"));
                }

                // A price below LowerPrice only warns, and only when isCheckSalePrice is 1. The
                // row is still added.
                if (isCheckSalePrice == 1 && s < db) {
                    AndroidUtil.showToastMessage(baseContext, getString(R.string.sale_price_too_low), Toast.LENGTH_LONG);
                }

                listData.add(customMap);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onRestart() {

        // A restart while the flag is false only sets it and skips the refresh. Every later
        // restart refreshes the product view.
        if (isDialogShowing) {
            refreshProductView();
        } else {
            isDialogShowing = true;
        }
        super.onRestart();
    }

    public static String taxRateStr = "";// 选择销售税率
    /**
     * Static, so the row list is shared by every instance and outlives the activity.
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private String warehouseId;
    private String warehouseName;

    private boolean isPhotoUploaded;
    private boolean isAutoCompleteReceAmt;
    private boolean isRetail;
    private boolean isBaseDataShown;
    private String accountType;
    private String pendingAccountType;
    private String orderId;//订单id

    private double maxDiscountAmt;//可优惠金额
    private boolean isDiscountEnabled;//是否启用折扣
    private double customerDeposit;
    private int isCheckSalePrice;//是否需要校验销售价格
    private String afterTaxAmt;//含税销售额
    private boolean isDiscountEditing;

    private int originalProductCount;//原始商品总数
    private boolean isOriginalCountTracked;
    private boolean isDiscountByRate;
    private FormEditText saleRemarkEdit;
    private FormEditText actualPayEdit;
    private FormEditText otherAmtEdit;
    private FormCanEditSaleSpinner clientSpinner;
    private FormEditText amountEdit;
    private boolean hasStoppedProduct;
    private boolean hasDeletedProduct;
    private boolean hasStoppedPackage;
    private boolean hasDiscount;
    private boolean isDialogShowing;

    /**
     * 刷新商品列表视图
     */
    private void refreshProductView() {

        // With rows, the product summary and buttons show. Without rows, the add-product button
        // shows instead. Both keep the sale type fixed and hide the warehouse picker.
        if (listData.size() > 0) {
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.selected_product).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
            findViewById(R.id.ll_sale_type_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_client_top).setVisibility(View.VISIBLE);
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
            findViewById(R.id.warehouse_line).setVisibility(View.GONE);
            // The warehouse name shows only with single-warehouse mode and product type other than
            // 2. With no warehouse chosen, it reads as no outbound warehouse.
            if (!(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) && BusiUtil.getProductType() != 2) {
                if (StringUtil.isStringNotEmpty(warehouseId)) {
                    ((TextView) findViewById(R.id.warehouse_name)).setText(warehouseName);
                } else {
                    warehouseName = "";
                    ((TextView) findViewById(R.id.warehouse_name)).setText("无出库仓库");
                }
            } else {
                ((TextView) findViewById(R.id.warehouse_name)).setVisibility(View.GONE);
            }

            if (isRetail) {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
            } else {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
            }
            if (StringUtil.isStringEmpty(orderId)) {
                ((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() + "种");

                // The base-data toggle switches once. isBaseDataShown stops it from collapsing
                // base info again on later refreshes.
                if (!isBaseDataShown) {
                    findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                    if (warehouseDropDown != null) {
                        warehouseDropDown.setFirstLineVisiable(true);
                    }
                    findViewById(R.id.base_info).setVisibility(View.GONE);
                    isBaseDataShown = true;

                }
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            calculateMoney();
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            // The branch can no longer be changed once this view has been refreshed, with or
            // without products.
            if (branchDropDown != null) {
                branchDropDown.setOnClickListener(null);
                branchDropDown.setArrawVisible(false);
            }
        } else {
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            findViewById(R.id.selected_product).setVisibility(View.GONE);
            findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
            findViewById(R.id.ll_sale_type_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_client_top).setVisibility(View.VISIBLE);
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            findViewById(R.id.add_product_btn_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.warehouse_line).setVisibility(View.GONE);

            if (!(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) && BusiUtil.getProductType() != 2)
                ((TextView) findViewById(R.id.warehouse_name)).setText(warehouseName);
            else
                ((TextView) findViewById(R.id.warehouse_name)).setVisibility(View.GONE);

            if (isRetail) {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
            } else {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
            }
            if (StringUtil.isStringEmpty(orderId) && !isBaseDataShown) {
                findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                if (warehouseDropDown != null) {
                    warehouseDropDown.setFirstLineVisiable(true);
                }
                findViewById(R.id.base_info).setVisibility(View.GONE);
                isBaseDataShown = true;
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            if (branchDropDown != null) {
                branchDropDown.setOnClickListener(null);
                branchDropDown.setArrawVisible(false);
            }

        }
        // Warnings about stopped, deleted or package products apply only when editing a sale or
        // building from an order. The flags are cleared so each warning shows once.
        if (StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(orderId)) {
            if (hasStoppedProduct || hasDeletedProduct) {
                if (hasStoppedPackage) {
                    AndroidUtil.showToastMessage(baseContext, getString(R.string.filter_stop_product_tip), Toast.LENGTH_LONG);
                } else {
                    AndroidUtil.showToastMessage(baseContext, getString(R.string.filter_stop_product_tip1), Toast.LENGTH_LONG);
                }
            } else if (hasStoppedPackage) {
                if (BusiUtil.getProductType() == 51) {
                    AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip_for_order), Toast.LENGTH_LONG);
                } else {
                    AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip), Toast.LENGTH_LONG);
                }
            }
            hasStoppedProduct = false;
            hasDeletedProduct = false;
            hasStoppedPackage = false;
        }
    }

    /**
     * 计算税额
     */
    private void refreshDiscountAmt() {

        // Tax is shown only when isOpenSaleTaxRate is 1. Otherwise its row is hidden.
        if (1 == isOpenSaleTaxRate) {
            String discount = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();

            int productLength = listData.size();

            double rateAmt = 0;

            for (int i = 0; i < productLength; i++) {
                Map<String, Object> map = listData.get(i);
                String saleAmt = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
                String taxRate = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
                double tempTaxRate = StringUtil.strToDouble(saleAmt) * StringUtil.strToDouble(taxRate) / 100;
                if (isDiscountByRate) {
                    if (StringUtil.isInputNumberAllowZero(discount)) {
                        // In rate mode the discount is the percent kept, so 90 on a 13.00 tax
                        // gives 11.70. Input that isn't a number leaves the tax undiscounted.
                        rateAmt += tempTaxRate * StringUtil.strToDouble(discount) / 100;
                    } else {
                        rateAmt += tempTaxRate;
                    }
                } else {
                    if (StringUtil.isInputNumberAllowZero(discount)) {
                        double saleAmt1 = StringUtil.strToDouble(dataType);
                        if (saleAmt1 != 0) {
                            // In amount mode, tax is scaled by what remains after the discount.
                            // For a 100.00 total, a 10.00 discount and 13.00 tax, that gives
                            // 11.70. A zero pre-tax total adds nothing, which also avoids dividing
                            // by zero.
                            rateAmt += (saleAmt1 - StringUtil.strToDouble(discount)) / saleAmt1 * tempTaxRate;
                        }
                    } else {
                        if (StringUtil.strToDouble(dataType) != 0) {
                            rateAmt += tempTaxRate;
                        }
                    }
                }
            }
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(rateAmt + "", BaseActivity.MoneyDecimalDigits));
        } else {
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
            findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
        }
    }

    /**
     * 重新计算金额
     */
    public void calculateMoney() {

        // Totals: sumSalePrice is the pre-tax sum, sumSaleAmt the tax-inclusive sum, and
        // paidAmount the total item count. Two rows of 50.00 at 13 and 20.00 at 0 give 70.00,
        // 76.50 and the summed counts.
        Double sumSalePrice = new Double(0);
        paidAmount = 0;
        Double sumSaleAmt = new Double(0);

        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> map = listData.get(i);
            String saleAmt = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
            String taxRate = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
            double newCount = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            // Each row adds its sale amount times (1 + rate / 100).
            sumSaleAmt += StringUtil.strToDouble(saleAmt) + ((StringUtil.strToDouble(saleAmt)) * (StringUtil.strToDouble(taxRate)) / 100);
            sumSalePrice += StringUtil.strToDouble(saleAmt);
            paidAmount = DoubleUtil.add(paidAmount, newCount);
        }
        String productNum = StringUtil.formatCount(paidAmount, UserLoginInfo.getInstances().getCountDecimalDigits());

        ((TextView) findViewById(R.id.total_product_count)).setText("共" + productNum + "件");

        pendingAccountType = StringUtil.parseMoneyEdit(sumSaleAmt + "", BaseActivity.MoneyDecimalDigits);

        dataType = StringUtil
                .parseMoneyView(sumSalePrice + "", BaseActivity.MoneyDecimalDigits);
        ((TextView) findViewById(R.id.saleAmt)).setText(dataType);

        // These read dataType and pendingAccountType, so they must run after both are set above.
        refreshDiscountAmt();
        calculate();

        ((FormEditText) findViewById(R.id.discountRate)).setText(((FormEditText) findViewById(R.id.discountRate))
                .getText());

    }

    /**
     * 计算合计
     */
    public void calculate() {
        // Order matters: updateDepositAndReceived reads amountEdit, which updateShouldPayAmt has
        // just written.
        updateShouldPayAmt();
        updateDepositAndReceived();
    }

    private boolean isDiscountTextChangable;

    /**
     * 更新应收金额
     */
    private void updateShouldPayAmt() {
        String discount = ((FormEditText) findViewById(R.id.discountRate)).getText();
        double saleAmt;
        double discountDecimal;
        double shouldPayAmt;
        if (isDiscountByRate) {
            // The rate discount is a percent of the tax-inclusive total in pendingAccountType,
            // e.g. 90 on 113.00 gives 101.70.
            shouldPayAmt = StringUtil.strToDouble(discount) * StringUtil.strToDouble(pendingAccountType) / 100;
        } else {
            if (StringUtil.strToDouble(dataType) != 0) {
                // On the first amount-mode pass without editing, this only sets hasDiscount, so
                // the typed discount is used as it stands.
                if (!isDiscountEditing && !hasDiscount) {
                    hasDiscount = true;
                } else {
                    // Only after the first pass (hasDiscount already set) and when not being
                    // edited, the discount amount is rebuilt from the original bill. Unchanged and
                    // increased rows add their DisAmt. Reduced rows add SingleDisAmt times the
                    // smaller of the new count and OriginalNoReturnCount. These map values are
                    // cast to Double and unboxed, so each row must carry them as Double or this
                    // throws.
                    if (!isDiscountEditing && isOriginalCountTracked) {
                        int newProductCount = 0;
                        boolean hasReturnProduct = false;
                        double sumDisAmt = 0;
                        for (Map<String, Object> map : listData) {
                            double newCount = Double.parseDouble(map.get("SaleCount").toString());
                            newProductCount += newCount;
                            Double originProductCount = (Double) map.get("OriginalCount");
                            if (newCount != originProductCount) {
                                if (newCount < originProductCount) {
                                    Double originNoRetCount = (Double) map.get("OriginalNoReturnCount");//原单最大可退数
                                    Double originDiscountSingle = (Double) map.get("SingleDisAmt");//原折扣单价
                                    sumDisAmt = StringUtil.add(sumDisAmt, StringUtil.mul(originDiscountSingle, Math.min(newCount, originNoRetCount)));

                                } else {
                                    sumDisAmt = StringUtil.add(sumDisAmt, (Double) map.get("DisAmt"));
                                }
                                hasReturnProduct = true;
                            } else {
                                sumDisAmt = StringUtil.add(sumDisAmt, (Double) map.get("DisAmt"));
                            }
                        }
                        // When no row count changed and the summed count equals
                        // originalProductCount, the whole maxDiscountAmt applies. Either way the
                        // result is capped at maxDiscountAmt.
                        if (hasReturnProduct == false && originalProductCount == newProductCount) {
                            sumDisAmt = maxDiscountAmt;
                        }
                        sumDisAmt = Math.min(sumDisAmt, maxDiscountAmt);
                        discount = DoubleUtil.getPriceStr(sumDisAmt, UserLoginInfo.getInstances().getPriceDecimalDigits());
                        // The flag is cleared while the discount field is written from code and
                        // set again right after.
                        isDiscountTextChangable = false;
                        ((FormEditText) findViewById(R.id.discountRate)).setText(discount);
                        isDiscountTextChangable = true;
                    }

                }
                saleAmt = StringUtil.strToDouble(dataType);
                // Ratio kept after an amount discount, taken on the pre-tax total in dataType. For
                // example 100.00 with a 10.00 discount gives 0.9. Applied to a tax-inclusive
                // 113.00, that makes 101.70 payable.
                discountDecimal = StringUtil.div(StringUtil.sub(saleAmt, StringUtil.strToDouble(discount)), saleAmt);

            } else {
                discountDecimal = 1;
            }
            // A ratio outside 0 to 1 means the discount exceeded the total or was negative. The
            // field is reset to 0.00, the full amount is charged, and a warning is shown.
            if (discountDecimal > 1 || discountDecimal < 0) {
                discountDecimal = 1;
                ((FormEditText) findViewById(R.id.discountRate)).setText("0.00");
                showToastMessage(getString(R.string.discount_too_larger));
            }
            shouldPayAmt = StringUtil.mul(StringUtil.strToDouble(pendingAccountType), discountDecimal);
        }
        // Other charges are added after the discount, so they are never discounted.
        String actuallyShouldPayAmt = StringUtil.parseMoneyEdit(shouldPayAmt + StringUtil.strToDouble(otherAmtEdit.getText()) + "",
                BaseActivity.MoneyDecimalDigits);

        // With odd-amount processing on, the payable amount and the odd amount are shown apart,
        // and amountEdit gets the reduced amount.
        if (UserLoginInfo.getInstances().getOddProcess() != 0) {//有抹零才展示抹零金额
            String[] shouldPayStr = splitOddAmount(actuallyShouldPayAmt);
            ((TextView) findViewById(R.id.fet_fraction_amt)).setText(shouldPayStr[1]);
            findViewById(R.id.ll_fet_fraction_amt).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(shouldPayStr[0]);
            amountEdit.setText(shouldPayStr[0]);
            amountEdit.setIntBold();
        } else {
            amountEdit.setText(actuallyShouldPayAmt);
            amountEdit.setIntBold();
            ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(actuallyShouldPayAmt);
        }

    }

    /**
     * 更新抵扣金额和实收
     */
    private void updateDepositAndReceived() {
        String actuallyShouldPayAmt = amountEdit.getText();
        // A deposit is deducted up to the payable amount. With 101.70 payable and a 30.00 deposit,
        // 30.00 is deducted and 71.70 remains. With 20.00 payable, 20.00 is deducted and 0.00
        // remains. A negative payable takes the first branch and keeps the full deposit.
        if (customerDeposit > 0) {//定金>0，比较定金和单据总额
            double diff = StringUtil.strToDouble(actuallyShouldPayAmt) - customerDeposit;
            if (diff >= 0 || StringUtil.strToDouble(actuallyShouldPayAmt) < 0) {//包括零
                actuallyShouldPayAmt = StringUtil.parseMoneyEdit(StringUtil.doubleToString(diff),
                        BaseActivity.MoneyDecimalDigits);
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText(StringUtil
                        .parseMoneyEdit(StringUtil.doubleToString(customerDeposit),
                                BaseActivity.MoneyDecimalDigits));
            } else {
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText(actuallyShouldPayAmt);
                actuallyShouldPayAmt = StringUtil.parseMoneyEdit("0", BaseActivity.MoneyDecimalDigits);
            }
        }

        // For accountType 1 or 2, the received field always takes the payable amount, set with
        // setState(false, true).
        if ("1".equals(accountType) || "2".equals(accountType)) {
            actualPayEdit.setText(actuallyShouldPayAmt);
            actualPayEdit.setState(false, true);
        } else {
            // Otherwise the received amount is filled in only when auto-complete is on and no
            // photo has been uploaded. Without auto-complete it is cleared, and after an upload
            // the current text is kept.
            if (!isPhotoUploaded) {
                if (isAutoCompleteReceAmt) {
                    actualPayEdit.setText(actuallyShouldPayAmt);
                } else {
                    actualPayEdit.setText("");
                }
            } else {
                actualPayEdit.setText(actualPayEdit.getText());
            }
            actualPayEdit.setState(true, true);
        }
        actualPayEdit.getText();
    }


    /**
     * 拆分零头金额
     */
    private String[] splitOddAmount(String amount) {
        // Index 0 holds the payable amount, index 1 the odd amount cut off.
        String[] shouldPayStr = new String[2];//0是应收，1是零头额
        int process = UserLoginInfo.getInstances().getOddProcess();
        if (process == 0) {//不抹零
            shouldPayStr[0] = amount;
            shouldPayStr[1] = DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits());
        } else {
            if (process == 1) {//向下抹零到角
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (process == 2) {//向下抹零到元
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (process == 3) {//四舍五入到角
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (process == 4) {//四舍五入到元
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            }
            // The odd amount is the input minus the payable part. It is negative when rounding
            // goes up: if 101.76 rounds to 101.80, the odd amount is -0.04.
            shouldPayStr[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(amount, shouldPayStr[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
        }
        return shouldPayStr;
    }
}
