package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale bill entry screen where each product line carries its own warehouse. Product rows live in
 * the static listData, so they outlive this activity; every exit path that should start fresh
 * clears them.
 */
public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Static and shared by every instance of this screen. goBack and backReload clear it before
     * leaving, so keep that when adding new exit paths.
     */
    public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();

    final private String activityTag;

    SaleAndStorageBusiness saleAndStorageBusiness;
    CommonBusiness commonBusiness;

    boolean isAutoSave;
    String pendingSaleNo;
    boolean accountPeriodQueried;
    String historyDebt;
    JSONObject saleData;

    Timer timer;
    TimerTask refreshTask;

    Dialog dialog;//提示框

    private boolean isFinishSaveRequested;

    private FormEditText amountInput;
    private FormEditText otherAmtView;
    private FormEditText receiveAmtEdit;
    private DropDownView dropDownView;
    private DropDownView saleUserDropDown;
    private DropDownView accountDropDown;
    private FormCanEditSaleSpinner clientSpinner;

    private String selectedValue;
    private String warehouseId;
    private String accountType;

    private boolean isDiscountRate;
    private boolean isSaleType;
    private int oweState;
    private int checkSalePrice;
    private JSONObject currentProduct;
    private String saleId;

    Handler messageHandler;

    private String resultValue;
    private BusiContinueScanProductDialog continueScanDialog;
    private boolean isPointEnabled;

    /***********************************************************************************************
     *  业务用变量
     **********************************************************************************************/
    private String billId;

    private String pointAmount;

    private double depositAmt;

    private int roundMode;

    /**
     * Returns true only when the product in continueScanDialog can be added right away. Returns
     * false after showing an alert or confirm; in the confirm case the button callbacks decide
     * whether the product is added. When isContinuousScan is set, closing the dialog reopens the
     * scanner with request code 12.
     */
    private boolean validateProductInput(boolean isContinuousScan) {
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5355\u4ef7")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getPrice())
                    .put(Validator.Param_Type, 4));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u6570\u91cf")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getCount())
                    .put(Validator.Param_Type, 16));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u603b\u4ef7")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getTotalAmt())
                    .put(Validator.Param_Type, 4));
            JSONObject json = Validator.validatorData(jsonArray);
            if (!json.getBoolean(Validator.Param_CanExecute)) {
                alert(json.getString(Validator.Param_ErrorMsg));
                return false;
            }
            // The validator checks format only, so a zero or negative count is rejected separately
            // here.
            if (StringUtil.strToDouble(continueScanDialog.getCount()) <= 0) {
                alert("\u6570\u91cf\u5fc5\u987b\u5927\u4e8e0\u3002");
                return false;
            }
            String isDecimal = BusiUtil.getValue(currentProduct, "IsDecimal");
            String unit = BusiUtil.getValue(currentProduct, "UnitName");

            // When IsDecimal is "0" the count must be a whole number, whatever the unit is.
            if ("0".equals(isDecimal) && !CommonUtil.checkInt(continueScanDialog.getCount())) {
                alert("\u5355\u4f4d\u4e3a " + unit + " \u65f6\uff0c\u5546\u54c1\u6570\u91cf\u4e0d\u80fd\u4e3a\u5c0f\u6570\u3002");
                return false;
            }
            //当前库存数量
            String curStoreCount = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_CurStoreCount);

            String isMainS = BusiUtil.getValue(currentProduct, "IsMain");
            // Stock is compared in base units. The ratio comes from UnitRatio when IsMain is "1",
            // otherwise from curUnitRatio. For example, a count of 3 with ratio 12 needs 36 in
            // stock, so a stock of 30 is short.
            String curUnitRatio = BusiUtil.getValue(currentProduct, isMainS.equals("1")? "UnitRatio" : "curUnitRatio");
            // A ratio of "0" is treated as 1. Otherwise the required amount would be 0 and the
            // stock check would always pass.
            if ("0".equals(curUnitRatio)) {
                curUnitRatio = "1";
            }

            if (StringUtil.strToDouble(curStoreCount) <
                    StringUtil.strToDouble(continueScanDialog.getCount())
                            * StringUtil.strToDouble(curUnitRatio)) {
                // When oweState is 0, negative stock is not allowed and the user must adjust or
                // drop the product. Any other value only warns and lets the product through.
                if (oweState == 0) {
                    confirm("\u5f53\u524d\u5e93\u5b58\u4e0d\u8db3\uff0c\u8bf7\u8c03\u6574\u9500\u552e\u6570\u91cf", "\u8c03\u6574\u6570\u91cf", "\u53d6\u6d88\u6dfb\u52a0", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    continueScanDialog.findViewById(R.id.count).requestFocusFromTouch();
                                    continueScanDialog.findViewById(R.id.count).requestFocus();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    continueScanDialog.dismiss();
                                    // Dropping the product still goes back to the scanner in
                                    // continuous mode, so scanning carries on without it.
                                    if (isContinuousScan) {
                                        Intent intent = new Intent(WiseActions.Scan_Action);
                                        intent.putExtra("IsBusiContinuousScan", true);
                                        intent.putExtra("WarehouseId", warehouseId);
                                        intent.putExtra("BillType", 1);
                                        intent.putExtra("SaleType", !isSaleType ? 1 : 0);
                                        intent.putExtra("ContactName", clientSpinner.getText());
                                        startActivityForResult(intent, 12);
                                    }
                                }
                            });
                    return false;
                } else {
                    AndroidUtil.showToastMessage(this, "\u5e93\u5b58\u4e0d\u8db3\uff0c\u7ee7\u7eed\u9500\u552e\u5c06\u4f1a\u5bfc\u81f4\u8d1f\u5e93\u5b58", Toast.LENGTH_LONG);
                }
            }
            String lowerPrice = BusiUtil.getValue(currentProduct, "LowerPrice");
            // The minimum price check runs only when checkSalePrice is 1. Confirming adds the
            // product anyway.
            if (checkSalePrice == 1) {
                double mLowerPrice = StringUtil.strToDouble(lowerPrice);
                if (StringUtil.strToDouble(continueScanDialog.getPrice()) < mLowerPrice) {
                    confirm("\u5f53\u524d\u5546\u54c1\u5355\u4ef7\u4f4e\u4e8e\u6700\u4f4e\u9500\u552e\u4ef7", "\u786e\u5b9a", "\u53d6\u6d88", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    // Reads price, count and warehouse from the dialog, which is
                                    // then closed.
                                    addPendingProduct();
                                    continueScanDialog.dismiss();
                                    if (isContinuousScan) {
                                        Intent intent = new Intent(WiseActions.Scan_Action);
                                        intent.putExtra("IsBusiContinuousScan", true);
                                        intent.putExtra("WarehouseId", warehouseId);
                                        startActivityForResult(intent, 12);
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    continueScanDialog.findViewById(R.id.price).requestFocusFromTouch();
                                    continueScanDialog.findViewById(R.id.price).requestFocus();
                                }
                            });
                    // The caller must not add the product here; it is added only from the confirm
                    // callback above.
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Does nothing when currentProduct is null. The field is cleared after adding, so a repeated
     * call cannot add the same product twice.
     */
    private void addPendingProduct() {
        if (currentProduct != null) {
            String price = continueScanDialog.getPrice();
            double count = StringUtil.strToDouble(continueScanDialog.getCount());
            // The dialog's total amount is what gets passed as the discount amount.
            double discountAmount = StringUtil.strToDouble(continueScanDialog.getTotalAmt());
            String priceType = continueScanDialog.getPriceType();
            String warehouseId = continueScanDialog.getSelectedWarehouseId();
            String warehouseName = continueScanDialog.getSelectedWarehouseName();

            addProduct(currentProduct, count, price, discountAmount, priceType, warehouseId, warehouseName);
            updateProductView();
            currentProduct = null;
        }
    }

    /**
     * Each entry is a serial-numbered product, so its count is the length of its SNList; for
     * example, 3 serials give a count of 3. The price is SalePrice when isSaleType is set,
     * otherwise PFPrice, and "0" when that key is absent.
     */
    private void addProductsFromArray(JSONArray array) throws JSONException {
        int len = array.length();
        for (int i = 0; i < len; i++) {
            currentProduct = array.getJSONObject(i);
            int count = currentProduct.getJSONArray("SNList").length();
            String price = "0";
            if (currentProduct.has(isSaleType ? "SalePrice" : "PFPrice"))
                price = currentProduct.getString(isSaleType ? "SalePrice" : "PFPrice");

            String warehouseId, warehouseName;
            if (currentProduct.has("WarehouseId")) {
                warehouseId = currentProduct.getString("WarehouseId");
                warehouseName = currentProduct.getString("WarehouseName");
            } else {
                // Without its own WarehouseId, an entry takes the warehouse of its first serial.
                // An empty SNList then throws JSONException, which stops the remaining entries.
                warehouseId = currentProduct.getJSONArray("SNList").getJSONObject(0).getString("WarehouseId");
                warehouseName = currentProduct.getJSONArray("SNList").getJSONObject(0).getString("WarehouseName");
            }

            addProduct(currentProduct, count, price, StringUtil.strToDouble(price), "", warehouseId, warehouseName);
            //刷新界面，显示商品在列表中
            updateProductView();
            // currentProduct is only scratch here and is reset on every pass.
            currentProduct = null;
        }
    }

    /**
     * Sale time is shown with hours, minutes and seconds; the send date is shown as a date only.
     * The bill number and customer list are then requested, and their results are applied in
     * initSaleNo and initClient.
     */
    public void initField() {
        try {
            //设置当前时间
            ((DropDownView)findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView)findViewById(R.id.saleDate)).setShowHMS(true);

            ((DropDownView)findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());

            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            this.saleAndStorageBusiness.queryBillNoByType(CommonBusiness.SetType_Sale, contactId, sobId);

            String toContactId = "";
            // For product type 1, customers are queried for the login branch; otherwise the id
            // stays empty.
            if (1 == BusiUtil.getProductType())
                toContactId = UserLoginInfo.getInstances().getBranchId();
            this.saleAndStorageBusiness.queryCustomerList(toContactId,"");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initSaleNo(BusinessData b) throws JSONException {
        // The same number goes into the header text and into the BillNo field, which saveService
        // reads and validates.
        String billNo = b.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
        ((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
    }

    public void initClient(BusinessData b) throws JSONException {
        JSONArray array = b.getData().getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(array);
    }

    @Override
    public void goBack() {
        listData.clear();
        finish();
        // timer must already be set, because cancel is called unconditionally after finish.
        timer.cancel();
    }

    /**
     * When needValidate is true, the print setting of type "1" is fetched and the next step is
     * decided from it. When it is false, the sale detail for saleId opens with payment allowed and
     * this screen closes.
     */
    @Override
    public void backReload(boolean needValidate) {
        listData.clear();
        BaseListActivity.isRunReloadOnce = true;
        if(needValidate){
            try {
                this.saleAndStorageBusiness.getSettingByUserIdAndType("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Intent intent = new Intent();
            intent.setAction(WiseActions.SaleDetail_Action);
            intent.putExtra("SaleId",saleId);
            intent.putExtra("CanPay",true);
            startActivity(intent);
            finish();
            timer.cancel();
        }
    }

    /**
     * Prints only when NowPrint is "1" and the user has print permission on saleMenuId; otherwise
     * the screen just closes. Without SettingData, nowPrint stays "0", so nothing is printed.
     */
    private void handlePrintSetting(BusinessData b) throws JSONException {
        JSONObject ruleData = b.getData().getJSONObject(BusinessData.PARAM_DATA);
        boolean hasData = ruleData.getBoolean("HasData");
        String nowPrint = "0";
        String topTitle = "";
        String bottomTitle = "";
        String widthType = "";
        String fontSize = "0";
        if(hasData){
            JSONObject data = ruleData.getJSONObject("SettingData");
            nowPrint = data.getString("NowPrint");
            widthType = BusiUtil.getValue(data,"WidthType");
            // "%&&*" in the stored titles marks a line break.
            topTitle = BusiUtil.getValue(data,"TopTitle").replace("%&&*","\n");
            bottomTitle = BusiUtil.getValue(data,"BottomTitle").replace("%&&*","\n");
            fontSize = BusiUtil.getValue(data,"IsEnlargeFont");
        }
        if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_PRINT)){
            Intent intent;
            // Quick print goes to the immediate print screen when pointAmount is non-empty, and to
            // Bluetooth otherwise. Without quick print, width type "4" uses the AF preview, which
            // is the only one given header and footer.
            if(UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                if (StringUtil.isStringNotEmpty(pointAmount)) {
                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    intent.putExtra("PrintIP", pointAmount);
                } else {
                    intent = new Intent(WiseActions.Bluetooth_Action);
                }
            }else{
                if(widthType.equals("4")) {
                    intent = new Intent(baseContext, PrintPreviewAFActivity.class);
                    intent.putExtra("header",topTitle);
                    intent.putExtra("footer",bottomTitle);
                }else {
                    intent = new Intent(baseContext, PrintPreviewActivity.class);
                }
                intent.putExtra("PrintIP", pointAmount);
            }
            intent.putExtra("classType", SaleDetailActivity.class.getName());
            intent.putExtra("BusiId", saleId);
            intent.putExtra("Type", "1");
            intent.putExtra("IsMultiWarehouse", "1");
            intent.putExtra("FontSizeEnlarge",fontSize);
            // The balance is included only after the account period was queried. For example, a
            // total of 100, a received amount of 60, a deposit deduction of 10 and a history debt
            // of 25 give 55.
            if (accountPeriodQueried) {
                double accountBalance = StringUtil.strToDouble(amountInput.getText())
                        - StringUtil.strToDouble(receiveAmtEdit.getText())
                        - StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText())
                        + StringUtil.strToDouble(historyDebt);
                intent.putExtra(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, accountBalance+"");
            }
            intent.putExtra("AccountType",accountType);
            startActivityForResult(intent, 90);
        }else{
            finish();
            timer.cancel();
        }
    }

    /**
     * Checks run in this order: customer, products, field formats, serial counts, deposit,
     * warehouses, stock, zero price, overpayment. Each failure stops the save. When isPointEnabled
     * is set, an empty customer or product list does not stop it here.
     */
    public void saveService() {
        try {
            String receiveAmt = receiveAmtEdit.getText();
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
            String accId = accountDropDown.getSelectValue();
            String saleTime = ((DropDownView)findViewById(R.id.saleDate)).getText();

            if (StringUtil.isStringEmpty(clientSpinner.getText()) && !isPointEnabled) {
                AndroidUtil.showToastMessage(baseContext, "\u8bf7\u8f93\u5165/\u9009\u62e9\u5ba2\u6237", Toast.LENGTH_LONG);
                return;
            }
            if (0 == listData.size()&&!isPointEnabled) {
                alert("\u8bf7\u9009\u62e9\u5546\u54c1");
                return;
            }

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5355\u53f7")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, billNo)
                    .put(Validator.Param_FieldType, 4));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5ba2\u6237")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, clientSpinner.getText()));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5176\u4ed6\u8d39\u7528")
                    .put(Validator.Param_MustInput, false)
                    .put(Validator.Param_Value, otherAmtView.getText())
                    .put(Validator.Param_Type, 10));

            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u4e1a\u52a1\u65f6\u95f4")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, saleTime)
                    .put(Validator.Param_FieldType, 2));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u7ed3\u7b97\u8d26\u6237")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, accId)
                    .put(Validator.Param_FieldType, 2));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u7ecf\u624b\u4eba")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, saleUserDropDown.getSelectValue())
                    .put(Validator.Param_FieldType, 2));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u5b9e\u6536\u91d1\u989d")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, receiveAmt)
                    .put(Validator.Param_Type, 10));

            // The same field holds either a rate or an amount, depending on isDiscountRate, and is
            // validated with a different type for each.
            String discountVal = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if(isDiscountRate) {
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u6298\u6263\u7387")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, discountVal)
                        .put(Validator.Param_Type, 15));
            }else{
                jsonArray.put(new JSONObject().put(Validator.Param_Tip, "\u6298\u6263\u989d")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, discountVal)
                        .put(Validator.Param_Type, 4));
            }

            JSONObject json = Validator.validatorData(jsonArray);
            if (!json.getBoolean(Validator.Param_CanExecute))
                alert(json.getString(Validator.Param_ErrorMsg));
            else if(!checkSnCounts()){
                alert("\u5546\u54c1\u5f00\u542f\u5e8f\u5217\u53f7\uff0c\u5219\u5546\u54c1\u6570\u91cf\u548c\u5e8f\u5217\u53f7\u6570\u91cf\u9700\u4e00\u81f4");
            }else {
                double shouldPayAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText());
                // Applies only to bills with a billId and a remaining deposit. The deduction may
                // exceed neither that deposit nor the total. For example, with a deposit of 50 and
                // a total of 40, a deduction of 45 passes the first check and fails the second.
                if(StringUtil.isStringNotEmpty(billId) && depositAmt > 0){
                   double deductDeposit = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
                    if(depositAmt < deductDeposit){
                        alert("\u6263\u9664\u8ba2\u91d1\u4e0d\u80fd\u5927\u4e8e\u539f\u5355\u5269\u4f59\u8ba2\u91d1\uff01");
                        return;
                    }else if(deductDeposit > shouldPayAmt){
                        alert("\u8ba2\u91d1\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u603b\u8ba1\u91d1\u989d");
                        return;
                    }
                }

                // With a billId, a missing warehouse only shows a toast, but saving still stops in
                // both branches.
                if(StringUtil.isStringNotEmpty(billId) && hasMissingWarehouse()){
                    AndroidUtil.showToastMessage(this, "\u8bf7\u9009\u62e9\u51fa\u5e93\u4ed3\u5e93", Toast.LENGTH_LONG);
                }
                else if(hasMissingWarehouse()){
                    alert("\u8bf7\u7ed9\u6240\u6709\u5546\u54c1\u6307\u5b9a\u4ed3\u5e93\u3002");
                }else if(oweState == 0){
                    saleAndStorageBusiness.queryProductListStock(buildProductJson());
                    roundMode = 2;
                    return;
                }else if(hasZeroSaleAmt() && isShowZeroTip()){
                    dialog = initDialogLocation("\u53cb\u60c5\u63d0\u9192", "\u90e8\u5206\u5546\u54c1\u5355\u4ef7\u4e3a0\uff0c\u662f\u5426\u786e\u8ba4\u4fdd\u5b58\uff1f", "\u4e0b\u6b21\u4e0d\u518d\u63d0\u9192", "\u53d6\u6d88", "\u786e\u5b9a",
                            false, new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View v) {
                                    VdsAgent.onClick(this, v);
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View view) {
                                    VdsAgent.onClick(this, view);
                                    // Both paths end in checkCreditBeforeSave; a received amount
                                    // above the total just needs one more confirmation first.
                                    if (StringUtil.strToDouble(receiveAmt) > shouldPayAmt) {
                                        confirm("\u5b9e\u6536\u91d1\u989d\u5df2\u5927\u4e8e\u603b\u8ba1\u91d1\u989d,\u786e\u8ba4\u4fdd\u5b58?", new DialogInterface.OnClickListener() {
                                            @Override
                                            @Instrumented
                                            public void onClick(DialogInterface dialog, int which) {
                                                VdsAgent.onClick(this, dialog, which);
                                                checkCreditBeforeSave();
                                            }
                                        });
                                    } else {
                                        checkCreditBeforeSave();
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View view) {
                                    VdsAgent.onClick(this, view);
                                    // The key is per user (lower-cased user id plus
                                    // "ShowZeroTip"), and each click stores the opposite of the
                                    // current value, so it toggles.
                                    BusiUtil.setSharedPreferencesValue(SaleAddForMultiWarehouseActivity.this,
                                            UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", !isShowZeroTip());
                                }
                            });
                    if (!(dialog instanceof Dialog)) {
                        dialog.show();
                    } else {
                        VdsAgent.showDialog((Dialog) dialog);
                    }
                }
                else if (StringUtil.strToDouble(receiveAmt) > shouldPayAmt) {
                    confirm("\u5b9e\u6536\u91d1\u989d\u5df2\u5927\u4e8e\u603b\u8ba1\u91d1\u989d,\u786e\u8ba4\u4fdd\u5b58?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    VdsAgent.onClick(this, arg0, arg1);
                                    checkCreditBeforeSave();
                                }
                            });
                } else {
                    checkCreditBeforeSave();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
