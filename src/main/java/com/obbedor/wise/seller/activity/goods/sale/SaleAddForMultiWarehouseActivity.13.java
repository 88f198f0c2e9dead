package com.obbedor.wise.seller.activity.goods.sale;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开启多仓库时进销存单据 通用单据新增
 */
public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener {
    public static String taxRateStr = "";
    /**
     * Static, so the product rows outlive this activity and are shared with every instance. Each
     * row is a map keyed by fields such as WarehouseId, SalePrice and DiscountRate.
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private DropDownView saleUserDropDown, warehouseDropDown, accountDropDown;
    private String clientName, warehouseName, accountId, branchName;
    private String afterTaxAmount, warehouseId, clientId, billNo;
    private boolean isSaleType;
    private boolean isDiscountAmountMode;
    private boolean isDiscountRate;

    private boolean discountEnabled;
    private boolean hasSendInfo;
    private BusiContinueScanProductDialog continueScanDialog;
    private FormEditText billNoView;
    private FormCanEditSaleSpinner clientSpinner;
    private boolean hasWarehouseList;
    private JSONArray warehouseList;
    String branchId;
    //扫码
    private boolean hasScanned;

    Timer timer;
    SaleAndStorageBusiness saleAndStorageBusiness;
    private String prefKeySuffix;
    private String defaultWarehouseName;
    private String defaultWarehouseId;
    private int checkSalePrice;
    private String billId;
    JSONObject saleData;
    private JSONObject barCodeData;
    AutoCompleteTextView clientInput;
    private String billDiscountedAmt;
    private int oweState;
    private String clientRank;
    private FormEditText amountInput;
    private String saleId;

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.add_product:
                if (!validateCustomer())
                    return;

                snJSONArrayPerMerchandise = null;
                // The static tax rate is reset to the default before product selection opens, and
                // its value is also passed in the intent.
                taxRateStr = defaultSaleTaxRate;
                Intent intent = new Intent();
                intent.setAction(WiseActions.SaleSelectProduct_Action);
                intent.putExtra("product_state", "1");
                intent.putExtra("class", SaleAddActivity.class.getName());
                intent.putExtra("IsMultiWarehouse", true);

                // warehouseList must already be loaded here, or toString() throws.
                intent.putExtra("WarehouseList", warehouseList.toString());
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("WarehouseName", warehouseName);
                intent.putExtra("BranchId", branchId);
                intent.putExtra("BranchName", branchName);
                intent.putExtra("taxRateStr", taxRateStr);
                intent.putExtra("IsSaleType", isSaleType);
                intent.putExtra("OweState", oweState);
                intent.putExtra("IsCheckSalePrice", checkSalePrice);
                intent.putExtra("ContactName", clientSpinner.getText());
                intent.putExtra("ClientName", clientInput.getText().toString());
                intent.putExtra("ClientRank", clientRank);
                intent.putExtra("IsOpenSaleDetailDiscount", discountEnabled);
                // Request codes 4, 1000, 12, 2, 1 and 3 identify which picker returned, so each
                // must stay unique and match the result handling.
                startActivityForResult(intent, 4);
                break;
            case R.id.product_model_btn:
                if (!validateCustomer())
                    return;

                Intent intent4 = new Intent();
                intent4.putExtra("Type", "1");
                intent4.putExtra("OweState", oweState);
                intent4.putExtra("WarehouseId", warehouseId);
                intent4.putExtra("IsSaleType", isSaleType);
                intent4.setAction(WiseActions.MerchandiseModelSelectList_Action);
                startActivityForResult(intent4, 1000);
                break;
            case R.id.code_btn:
                // Any earlier continuous-scan dialog is dropped before a new scan starts.
                if (continueScanDialog != null)
                    continueScanDialog = null;

                if (validateCustomer()) {
                    // The scanner depends on IsOpenIO. Both scanners return with code 12, so their
                    // results arrive at the same place.
                    if (IsOpenIO != 0) {
                        Intent intent1 = new Intent(WiseActions.Scan_Action);
                        intent1.putExtra("IsBusiContinuousScan", true);
                        intent1.putExtra("WarehouseId", defaultWarehouseId);
                        intent1.putExtra("BillType", 1);
                        intent1.putExtra("IsMultiWarehouse", true);
                        intent1.putExtra("class", SaleAddForMultiWarehouseActivity.class.getName());
                        intent1.putExtra("SaleType", isSaleType ? 0 : 1);
                        intent1.putExtra("ContactName", clientSpinner.getText());
                        intent1.putExtra("IsMultiWarehouse", true);
                        intent1.putExtra("ClientRank", clientRank);
                        startActivityForResult(intent1, 12);
                    } else {//没有开启出入库,使用不开启出入库的条码扫描
                        Intent intent1 = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
                        intent1.putExtra("IsBusiContinuousScan", true);
                        intent1.putExtra("IsNoWarehouseScan", true);
                        intent1.putExtra("isSaleType", isSaleType);
                        intent1.putExtra("class", SaleAddForMultiWarehouseActivity.class.getName());
                        intent1.putExtra("IsCheckSalePrice", checkSalePrice);
                        intent1.putExtra("WarehouseId", defaultWarehouseId);
                        intent1.putExtra("IsSale", isSaleType);
                        intent1.putExtra("BillType", 1);
                        intent1.putExtra("SaleType", isSaleType ? 0 : 1);
                        intent1.putExtra("ContactName", clientSpinner.getText());
                        intent1.putExtra("IsMultiWarehouse", true);
                        intent1.putExtra("ClientRank", clientRank);
                        startActivityForResult(intent1, 12);
                    }
                }
                // The default warehouse is handed to PdaScanActivity and the scan flag is set even
                // when customer validation failed.
                PdaScanActivity.defaultWarehouseid = defaultWarehouseId;
                PdaScanActivity.defaultWarehouseName = defaultWarehouseName;

                hasScanned = true;
                break;
            case R.id.account:
                Intent intent6 = new Intent();
                intent6.putExtra("SelectedId", accountId);
                intent6.putExtra("SelectType", "1");
                intent6.putExtra("BranchId", branchId);
                intent6.putExtra("ActionType", "2");
                // The pay-end-date flag is true only when payEndState is 3.
                intent6.putExtra("IsPayEndDate", payEndState == 3 ? true : false);
                intent6.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent6.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent6, 2);
                hasScanned = false;
                break;
            case R.id.warehouse:
                Intent intent7 = new Intent();

                intent7.putExtra("SelectedId", warehouseId);
                intent7.putExtra("ActionType", "1");

                // The branch is passed to the warehouse picker only for product type 1 while
                // editing an existing bill.
                if (BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(billId)) {
                    intent7.putExtra("BranchId", branchId);
                }

                intent7.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent7.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent7, 1);
                hasScanned = false;


                break;
            case R.id.more_btn:
                Button more_btn = (Button) findViewById(R.id.more_btn);
                LinearLayout more_info = (LinearLayout) findViewById(R.id.more_info);

                more_info.setVisibility(View.VISIBLE);
                more_btn.setVisibility(View.GONE);
                break;
            case R.id.show_base_data:
                showBaseDataView();
                break;
            case R.id.saleUser:
                Intent intent5 = new Intent();
                intent5.putExtra("SelectedId", saleUserDropDown.getSelectValue());
                intent5.putExtra("ActionType", "3");
                intent5.putExtra("SelectType", "1");
                intent5.putExtra("BranchId", branchId);
                // The picker receives every distinct warehouse used by the product rows as one
                // comma-separated string.
                intent5.putExtra("WarehouseId", getWarehouseIds());
                intent5.putExtra("IsEmployee", hasWarehouseList);
                intent5.putExtra("VerifyWarehousePerm", saleUserDropDown.getVerifyWarehousePerm());
                intent5.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent5.putExtra("ShowLookOther", true);

                // Product type 2 uses the common selector. All other types use the operator list.
                if (2 == BusiUtil.getProductType()) {
                    intent5.setAction(WiseActions.CommonHasHeadSelect_Action);
                } else {
                    intent5.setAction(WiseActions.SelectOperaterList_Action);
                }
                startActivityForResult(intent5, 3);
                hasScanned = false;
                break;
            case R.id.sale_type_img:
                ImageView sale_type_img = (ImageView) findViewById(R.id.sale_type_img);
                if (isSaleType) {
                    isSaleType = false;
                    sale_type_img.setImageResource(R.drawable.icon_sale_type_pf);
                } else {
                    isSaleType = true;
                    sale_type_img.setImageResource(R.drawable.icon_sale_type_sale);
                }

                // Prices are recalculated only if the user holds the price permission for the
                // newly chosen sale type. Without it, the type flips and the prices stay as they
                // were.
                if ((isSaleType && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                        || (!isSaleType && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))) {

                    // An existing bill recalculates each product's price and redraws the rows. A
                    // new bill only reruns the totals.
                    if (StringUtil.isStringNotEmpty(billId)) {
                        calculatePrices();
                        updateProductView();
                    } else {
                        calculate();
                    }
                }
                break;
            case R.id.discount_type_img:
                ImageView discount_type_img = (ImageView) findViewById(R.id.discount_type_img);
                FormEditText discountRateView = (FormEditText) findViewById(R.id.discountRate);
                // Switching to amount mode resets the field to 0.00, and switching to rate mode
                // resets it to 100. Either way the new mode starts with no discount.
                if (isDiscountRate) {
                    discountRateView.setLabel("折扣额（元）");
                    discountRateView.setIsInputMoney(true);
                    isDiscountRate = false;
                    discount_type_img.setImageResource(R.drawable.icon_discount_amt);
                    discountRateView.setText("0.00");
                    isDiscountAmountMode = false;
                } else {
                    discountRateView.setLabel("折扣率（%）");
                    isDiscountRate = true;
                    discountRateView.setText("100");
                    discountRateView.setIsInputMoney(false);
                    discount_type_img.setImageResource(R.drawable.icon_discount_rate);
                    discountRateView.setText("100");
                }

                // The chosen mode is saved per bill kind under billDiscountedAmt plus the suffix,
                // storing true for rate mode.
                getSharedPreferences(APPConstants.SharedPreferences_URL, 0).edit().putBoolean(billDiscountedAmt + prefKeySuffix, isDiscountRate).commit();

                calculate();
                refreshRateAmount();
                break;
            case R.id.send_image:
                ImageView send_image = (ImageView) findViewById(R.id.send_image);
                if (hasSendInfo) {
                    hasSendInfo = false;
                    send_image.setImageResource(R.drawable.unable);
                    findViewById(R.id.send_info_ll).setVisibility(View.GONE);
                    findViewById(R.id.send_address_ll).setVisibility(View.GONE);
                } else {
                    hasSendInfo = true;
                    send_image.setImageResource(R.drawable.able);
                    findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
                }
                // The send-info toggle is saved under "IsOpenSendKey" plus the same suffix.
                getSharedPreferences(APPConstants.SharedPreferences_URL, 0).edit().putBoolean("IsOpenSendKey" + prefKeySuffix, hasSendInfo).commit();
                calculate();
                refreshRateAmount();
                break;

            default:
                break;
        }
    }

    // 返回商品列表中所有不重复的仓库Id，以逗号分隔
    private String getWarehouseIds() {
        String warehouseIds = "";

        // A HashSet removes duplicates, but the order of the joined ids is not fixed. Rows A, B, A
        // give "A,B" or "B,A".
        Set<String> warehouseIdSet = new HashSet<String>();
        for (Map<String, Object> data : listData) {
            // Rows with an empty WarehouseId are skipped. A row with no WarehouseId entry at all
            // would throw here.
            if (StringUtil.isStringNotEmpty(data.get("WarehouseId").toString()))
                warehouseIdSet.add(data.get("WarehouseId").toString());
        }

        Iterator<String> iterator = warehouseIdSet.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            // A comma goes after every id except the last. No rows give "".
            if (iterator.hasNext()) {
                warehouseIds += id + ",";
            } else {
                warehouseIds += id;
            }
        }
        return warehouseIds;
    }

    private void addSnList(JSONArray sns, String merchandiseId) {
        // The map is created even when sns is empty, so later lookups can rely on it being
        // non-null.
        if (allSnMap == null) {
            allSnMap = new HashMap<String, List<JSONObject>>();
        }
        if (sns.length() == 0) return;
        List<JSONObject> tmpList;
        if (allSnMap.containsKey(merchandiseId)) {
            tmpList = allSnMap.get(merchandiseId);
            // New entries are appended to the existing list without removing duplicates. An
            // element that fails to parse is skipped and the rest are still added.
            for (int i = 0; i < sns.length(); i++) {
                try {
                    tmpList.add(sns.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(merchandiseId, tmpList);
        } else {
            tmpList = new ArrayList<JSONObject>();
            for (int i = 0; i < sns.length(); i++) {
                try {
                    tmpList.add(sns.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(merchandiseId, tmpList);
        }
    }


    //判断所有商品的已经录入序列号的数量是否和购买数量一致
    private boolean checkSnCounts() {
        // An empty or null list counts as consistent.
        if (listData == null || listData.size() == 0) return true;
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> product = listData.get(i);
            // Every row must hold non-null SNManage and SaleCount values, or toString() throws.
            String SNManage = product.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
            double count = StringUtil.strToDouble(
                    product.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            // Serial numbers are checked only when serial tracking is on, stock in/out is off, and
            // the product's SNManage is neither empty nor "0". Every other row passes.
            if (isOpenSn && IsOpenIO == 0 && !"0".equals(SNManage) && !StringUtil.isStringEmpty(SNManage)) {
                // A managed product with no SNList key fails. A null list passes only when the
                // quantity is 0.
                if (!product.containsKey("SNList")) return false;
                JSONArray SNList = (JSONArray) product.get("SNList");
                if (SNList == null) {
                    if (count != 0) return false;
                } else {
                    // Compares the serial number count with a double quantity. A count of 2.0
                    // matches 2 entries, but a fractional count such as 1.5 can never match.
                    if (SNList.length() != count) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private String getJsonString(JSONObject j, String key) {
        String result = "";
        if (j.has(key)) {
            // Returns "" both when the key is absent and when reading it fails, so callers cannot
            // tell the two apart.
            try {
                result = j.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // 为加速度传感器注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {//解除监听器注册
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // finish() may already have cancelled the timer. Repeating cancel on a java.util.Timer has
        // no effect.
        timer.cancel();
    }

    public void sharkAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext,
                HelpPageActivity.class);

        // A non-empty saleId means a copied sale, so the shake opens the copy help page instead of
        // the add help page.
        if (StringUtil.isStringNotEmpty(saleId))
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Copy);
        else
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Add);

        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        if (timer != null)
            timer.cancel();
    }

    /**
     * 根据折扣计算售价
     */
    private void applyDiscountPrices() {
        for (Map<String, Object> itemMap : listData) {
            if (discountEnabled) {
                itemMap.put("DiscountPrice", itemMap.get("SalePrice"));
                double salePrice2 = BusiUtil.getValueFromMap(itemMap, "SalePrice", 0.0);
                // A missing rate counts as 100, meaning no discount, so the price is left
                // unchanged.
                double rate = BusiUtil.getValueFromMap(itemMap, "DiscountRate", 100.0);
                // A rate of 0 would divide by zero, so the price is forced to 0 instead.
                if (rate == 0) {
                    itemMap.put("SalePrice", DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits()));
                } else {
                    // Turns the stored discounted price back into the pre-discount price:
                    // SalePrice 80 at rate 80 gives 80 / 0.8 = 100. DiscountPrice keeps 80, so a
                    // second call would treat 100 as discounted and change both values again.
                    double discountedPrice = DoubleUtil.div(salePrice2, DoubleUtil.div(rate, 100.0));
                    String salePriceStr = DoubleUtil.getPriceStr(discountedPrice, UserLoginInfo.getInstances().getPriceDecimalDigits());
                    itemMap.put("SalePrice", salePriceStr);
                }
            } else {
                // With discounts off, both discount keys are dropped so no stale discount values
                // stay in the rows.
                itemMap.remove("DiscountPrice");
                itemMap.remove("DiscountRate");
            }
        }
    }


}
