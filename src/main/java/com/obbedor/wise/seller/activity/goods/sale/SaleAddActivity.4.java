package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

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
 * Screen for creating a sale bill. Line items live in the static listData, which goBack and
 * backReload clear so the next bill starts empty.
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this screen and outlives it until it is
     * cleared.
     */
    public static List<Map<String, Object>> listData = new ArrayList<>();
    SaleAndStorageBusiness saleBusiness;

    CommonBusiness commonBusiness;
    String textValue;
    boolean isAccountPeriodQueried;
    String historyDebt;
    JSONObject extraJson;
    Timer timer;
    TimerTask timerTask;
    Dialog dialog;
    private FormEditText clientEdit;
    private FormEditText otherAmtText;
    private FormEditText amountEdit;
    private DropDownView warehouseView;
    private DropDownView saleUserView;
    private DropDownView accountView;
    private FormCanEditSaleSpinner clientSpinner;
    private FormEditText extraEdit;
    private String warehouseId;
    private String accountType;
    private boolean isDiscountRate;
    private boolean isRetail;
    private int oweState;
    private int checkLowerPrice;
    // 当前正在添加的商品
    private JSONObject currentProduct;
    private String saleId;
    Handler handler;
    private String extraText;
    private BusiContinueScanProductDialog continueScanDialog;
    boolean hasPresetItems;
    private String saleOrderId;
    private String printIp;
    private double deductDepositAmt;

    // 校验连续扫描弹框中的商品，continueScan 为 true 时处理完后继续扫描
    private boolean checkScanProduct(boolean continueScan) {
        // Returns true only when the scanned product may be added right away. Every false return
        // has already shown an alert or a dialog whose buttons decide what happens next. A
        // JSONException falls through to true.
        try {
            JSONArray dataArr = new JSONArray();
            dataArr.put(new JSONObject().put(Validator.Param_Tip, "单价").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getPrice()).put(Validator.Param_Type, 4));
            dataArr.put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getCount()).put(Validator.Param_Type, 16));
            dataArr.put(new JSONObject().put(Validator.Param_Tip, "总价").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getTotalAmt()).put(Validator.Param_Type, 4));
            JSONObject verifyData = Validator.validatorData(dataArr);
            if (!verifyData.getBoolean(Validator.Param_CanExecute)) {
                alert(verifyData.getString(Validator.Param_ErrorMsg));
                return false;
            }
            // The validator checks the format of the count, but a zero or negative quantity is
            // rejected here.
            if (StringUtil.strToDouble(continueScanDialog.getCount()) <= 0.0) {
                alert("数量必须大于0。");
                return false;
            }
            String isDecimal = BusiUtil.getValue(currentProduct, "IsDecimal");
            String unitName = BusiUtil.getValue(currentProduct, "UnitName");
            // IsDecimal "0" means the unit takes whole counts only, so a count of 1.5 is rejected.
            if ("0".equals(isDecimal) && !CommonUtil.checkInt(continueScanDialog.getCount())) {
                alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                return false;
            }
            String storeCount = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_CurStoreCount);
            // Stock is compared in base units. The main unit uses UnitRatio and other units use
            // curUnitRatio.
            String unitRatio = BusiUtil.getValue(currentProduct,
                    BusiUtil.getValue(currentProduct, "IsMain").equals("1") ? "UnitRatio" : "curUnitRatio");
            // A ratio of "0" is treated as 1 so the needed count is not zeroed. For example, count
            // 3 with ratio 12 needs 36 in stock.
            String ratio = "0".equals(unitRatio) ? "1" : unitRatio;
            double needCount = StringUtil.strToDouble(continueScanDialog.getCount()) * StringUtil.strToDouble(ratio);
            if (StringUtil.strToDouble(storeCount) < needCount) {
                // oweState 0 forbids negative stock and blocks the add. Any other value only shows
                // a warning toast and carries on.
                if (oweState == 0) {
                    confirm("当前库存不足，请调整销售数量", "调整数量", "取消添加",
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface di, int which) {
                                    VdsAgent.onClick(this, di, which);
                                    continueScanDialog.findViewById(R.id.count).requestFocusFromTouch();
                                    continueScanDialog.findViewById(R.id.count).requestFocus();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface di, int which) {
                                    VdsAgent.onClick(this, di, which);
                                    continueScanDialog.dismiss();
                                    // Cancelling the product still reopens the scanner when
                                    // continuous scanning is on. Request code 12 brings the result
                                    // back to this screen.
                                    if (continueScan) {
                                        Intent it = new Intent(WiseActions.Scan_Action);
                                        it.putExtra("IsBusiContinuousScan", true);
                                        it.putExtra("WarehouseId", warehouseId);
                                        it.putExtra("BillType", 1);
                                        it.putExtra("SaleType", isRetail ? 0 : 1);
                                        it.putExtra("ContactName", clientSpinner.getText());
                                        startActivityForResult(it, 12);
                                    }
                                }
                            });
                    return false;
                }
                AndroidUtil.showToastMessage(baseContext, "库存不足，继续销售将会导致负库存", 1);
            }
            String lowerPrice = BusiUtil.getValue(currentProduct, "LowerPrice");
            // checkLowerPrice 1 enforces the minimum sale price. Confirming adds the product from
            // the dialog button, which is why the method then returns false.
            if (checkLowerPrice == 1) {
                double lowerPriceValue = StringUtil.strToDouble(lowerPrice);
                if (StringUtil.strToDouble(continueScanDialog.getPrice()) < lowerPriceValue) {
                    confirm("当前商品单价低于最低销售价", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface di, int which) {
                            VdsAgent.onClick(this, di, which);
                            // This is the only path that adds a product priced below LowerPrice.
                            addScanProduct();
                            continueScanDialog.dismiss();
                            if (continueScan) {
                                Intent it = new Intent(WiseActions.Scan_Action);
                                it.putExtra("IsBusiContinuousScan", true);
                                it.putExtra("WarehouseId", warehouseId);
                                startActivityForResult(it, 12);
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface di, int which) {
                            VdsAgent.onClick(this, di, which);
                            continueScanDialog.findViewById(R.id.price).requestFocusFromTouch();
                            continueScanDialog.findViewById(R.id.price).requestFocus();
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

    // 把连续扫描弹框中的商品加入列表
    private void addScanProduct() {
        // With no current product this does nothing. Clearing it afterwards stops the same scan
        // from being added twice.
        if (currentProduct != null) {
            String price = continueScanDialog.getPrice();
            double count = StringUtil.strToDouble(continueScanDialog.getCount());
            double totalAmt = StringUtil.strToDouble(continueScanDialog.getTotalAmt());
            String priceType = continueScanDialog.getPriceType();
            addProduct(currentProduct, count, price, totalAmt, priceType);
            refreshProductList();
            currentProduct = null;
        }
    }

    // 批量加入商品，数量取序列号个数
    private void addProducts(JSONArray products) throws JSONException {
        // Each product's count is the size of its SNList. A missing SNList throws to the caller.
        // Price is SalePrice for retail and PFPrice otherwise, and "0" when the field is absent.
        int length = products.length();
        for (int index = 0; index < length; index++) {
            currentProduct = products.getJSONObject(index);
            int snCount = currentProduct.getJSONArray("SNList").length();
            String price = "0";
            if (currentProduct.has(isRetail ? "SalePrice" : "PFPrice")) {
                price = currentProduct.getString(isRetail ? "SalePrice" : "PFPrice");
            }
            addProduct(currentProduct, snCount, price, StringUtil.strToDouble(price).doubleValue(), "");
            refreshProductList();
            currentProduct = null;
        }
    }

    /**
     * Sale time is shown to the second and the send date as today. The bill number and customer
     * list arrive later through the business callbacks.
     */
    public void initField(){
        try {
            ((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);//精确到时分秒
            ((DropDownView) findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());

            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            saleBusiness.queryBillNoByType(CommonBusiness.SetType_Sale,contactId,sobId);
            String branchId = "";
            // A branch id is sent only when the product type is 1. Otherwise the filter is empty.
            if(1 == BusiUtil.getProductType())
            {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }
            saleBusiness.queryCustomerList(branchId,"");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the number both to the visible label and to the BillNo field, which saveService
     * validates and reads.
     */
    public void initSaleNo(BusinessData businessData) throws JSONException {
        String billNo = businessData.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
        ((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
    }

    /**
     * 加载客户数据
     * */
    public void initClient(BusinessData businessData) throws JSONException{
        JSONArray contactList = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(contactList);//保存联系人信息
    }

    /**
     * The scan dialog is dismissed before finishing so its window is not left attached to a
     * finished activity.
     */
    public void goBack() {
        if(continueScanDialog != null)
            continueScanDialog.dismiss();
        listData.clear();
        finish();
        timer.cancel();
    }

    /**
     * isScan true keeps this screen open and reloads the scan setting. Otherwise it opens the
     * saved bill's detail with payment allowed and closes this screen. isRunReloadOnce asks list
     * screens to refresh once.
     */
    public void backReload(boolean isScan){
        listData.clear();
        BaseListActivity.isRunReloadOnce = true;
        if(isScan){
            try {
                saleBusiness.getSettingByUserIdAndType("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            if(continueScanDialog != null)
                continueScanDialog.dismiss();
            Intent it = new Intent();
            it.setAction(WiseActions.SaleDetail_Action);
            it.putExtra("SaleId", saleId);
            it.putExtra("CanPay", true);
            startActivity(it);
            finish();

            timer.cancel();
        }
    }

    /**
     * When HasData is false, noPrint stays "0", so the screen just finishes without printing.
     */
    private void handlePrintSetting(BusinessData settingData) throws JSONException {
        JSONObject printSetting = settingData.getData().getJSONObject(BusinessData.PARAM_DATA);
        boolean hasData = printSetting.getBoolean("HasData");
        String noPrint = "0";
        String topTitle="";
        String footContent ="";
        String widthType="";
        String fontSize = "0";
        if(hasData){
            JSONObject JOprintSetting = printSetting.getJSONObject("SettingData");
            noPrint = JOprintSetting.getString("NowPrint");
            widthType = BusiUtil.getValue(JOprintSetting, "WidthType");
            topTitle = BusiUtil.getValue(JOprintSetting, "TopTitle");
            footContent = BusiUtil.getValue(JOprintSetting, "BottomTitle");

            // Header and footer text store line breaks as "%&&*".
            topTitle = topTitle.replace("%&&*", "\n");
            footContent = footContent.replace("%&&*", "\n");
            fontSize = BusiUtil.getValue(JOprintSetting, "IsEnlargeFont");
        }

        // Printing needs both NowPrint "1" and print permission on the sale menu. Quick print goes
        // to the network printer when an IP is known and to Bluetooth otherwise. Without quick
        // print, WidthType "4" uses the preview that takes a header and footer.
        if("1".equals(noPrint) && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_PRINT)){
            Intent it;
            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                if(StringUtil.isStringNotEmpty(printIp)){
                    it = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    it.putExtra("PrintIP", printIp);
                }else{
                    it = new Intent(WiseActions.Bluetooth_Action);
                }
            } else {
                if(widthType.equals("4")){
                    it = new Intent(baseContext,PrintPreviewAFActivity.class);
                    it.putExtra("header", topTitle);
                    it.putExtra("footer", footContent);
                }else{
                    it = new Intent(baseContext,PrintPreviewActivity.class);
                }
                it.putExtra("PrintIP", printIp);
            }
            it.putExtra("classType", SaleDetailActivity.class.getName());
            it.putExtra("BusiId", saleId);
            it.putExtra("Type", "1");
            it.putExtra("FontSizeEnlarge", fontSize);
            it.putExtra("IsMultiWarehouse", "0");
            // Total receivable = (clientEdit − amountEdit) + historyDebt. For example, 100 − 60 +
            // 25 gives 65.
            if(isAccountPeriodQueried) {
                double paynum = (StringUtil.strToDouble(clientEdit.getText()) - StringUtil.strToDouble(amountEdit.getText()));
                double totalReceive = paynum + StringUtil.strToDouble(historyDebt);
                it.putExtra(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, totalReceive + "");
            }
            it.putExtra("AccountType",accountType);
            // Request code 90 returns the print result to this screen.
            startActivityForResult(it, 90);
        }else{
            finish();
            timer.cancel();
        }
    }

    /**
     * Order of checks: customer and items (skipped when hasPresetItems), field validation, serial
     * numbers, stock, deposit, zero price, then overpayment. The submit happens only at the end of
     * that chain, directly or from a dialog button.
     */
    public void saveService(){
        try {
            String receiveAmt = amountEdit.getText();
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
            String accountId = accountView.getSelectValue();
            String dealDate = ((DropDownView) findViewById(R.id.saleDate)).getText();
            if (StringUtil.isStringEmpty(clientSpinner.getText()) && !hasPresetItems){
                AndroidUtil.showToastMessage(baseContext, "请输入/选择客户", 1);
            } else if (listData.size() == 0 && !hasPresetItems) {
                alert("请选择商品");
            } else {
                JSONArray dataArr = new JSONArray();
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "单号").put(Validator.Param_MustInput, true).put(Validator.Param_Value, billNo).put(Validator.Param_FieldType, 4));
                // Product type 2 saves without an outbound warehouse.
                if(2 != BusiUtil.getProductType()){
                    dataArr.put(new JSONObject().put(Validator.Param_Tip, "出库仓库").put(Validator.Param_MustInput, true).put(Validator.Param_Value, warehouseView.getText()).put(Validator.Param_FieldType, 2));
                }
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "客户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, clientSpinner.getText()));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "其他费用").put(Validator.Param_MustInput, false).put(Validator.Param_Value, otherAmtText.getText()).put(Validator.Param_Type, 10));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "业务时间").put(Validator.Param_MustInput, true).put(Validator.Param_Value, dealDate).put(Validator.Param_FieldType, 2));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "结算账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "经手人").put(Validator.Param_MustInput, true).put(Validator.Param_Value, saleUserView.getSelectValue()).put(Validator.Param_FieldType, 2));
                dataArr.put(new JSONObject().put(Validator.Param_Tip, "实收金额").put(Validator.Param_MustInput, true).put(Validator.Param_Value, receiveAmt).put(Validator.Param_Type, 10));
                // One field holds either a discount rate or a discount amount, and isDiscountRate
                // picks the validation rule.
                String discountValue = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
                if (isDiscountRate)
                    dataArr.put(new JSONObject().put(Validator.Param_Tip, "折扣率").put(Validator.Param_MustInput, true).put(Validator.Param_Value, discountValue).put(Validator.Param_Type, 15));
                else
                    dataArr.put(new JSONObject().put(Validator.Param_Tip, "折扣额").put(Validator.Param_MustInput, true).put(Validator.Param_Value, discountValue).put(Validator.Param_Type, 4));
                //数据验证
                JSONObject verifyData = Validator.validatorData(dataArr);
                if(verifyData.getBoolean(Validator.Param_CanExecute)){
                    if (!isSnDataComplete()){
                        alert("商品开启序列号，则商品数量和序列号数量需一致");
                        return;
                    }
                    // A non-zero oweState allows negative stock, so the stock check is skipped.
                    if(oweState != 0 || checkStoreCount()){
                        double shouldPayAmount = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString());//应收总计
                        // A deposit is deducted only for a bill made from a sale order that still
                        // has a deposit. The entered value may exceed neither that deposit nor the
                        // total. For example, a deposit of 50 rejects an entry of 60.
                        if(StringUtil.isStringNotEmpty(saleOrderId) && deductDepositAmt > 0){
                            double fetDeductAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fet_deductDeposit)).getText());
                            if(deductDepositAmt < fetDeductAmt){
                                alert("扣除订金不能大于原单剩余订金！");
                                return;
                            }else if(fetDeductAmt > shouldPayAmount){
                                alert("扣除订金金额不能大于总计金额");
                                return;
                            }
                        }
                        // The zero-price warning respects a per-user preference. Its confirm
                        // button still runs the overpayment check before submitting.
                        if(hasZeroPriceItem() && isShowZeroTip()){
                            dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", "下次不再提醒", "取消", "确定",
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
                                        public void onClick(View v) {
                                            VdsAgent.onClick(this, v);
                                            // receiveAmt was read when save was pressed, so edits
                                            // made while the dialog is open are not used here.
                                            if (StringUtil.strToDouble(receiveAmt) > shouldPayAmount){
                                                confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    @Instrumented
                                                    public void onClick(DialogInterface di, int which) {
                                                        VdsAgent.onClick(this, di, which);
                                                        checkPayAndSubmit();
                                                    }
                                                });
                                            } else {
                                                checkPayAndSubmit();
                                            }
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        @Instrumented
                                        public void onClick(View v) {
                                            VdsAgent.onClick(this, v);
                                            // Stores the inverse of the current flag under the
                                            // lower-cased user id plus "ShowZeroTip", so each
                                            // press toggles it.
                                            BusiUtil.setSharedPreferencesValue(SaleAddActivity.this,UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", !isShowZeroTip());
                                        }
                                    });
                            Dialog shownDialog = dialog;
                            if (!(shownDialog instanceof Dialog)) {
                                shownDialog.show();
                            } else {
                                VdsAgent.showDialog((Dialog) shownDialog);
                            }
                        } else {
                            if (StringUtil.strToDouble(receiveAmt) > shouldPayAmount){
                                confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface di, int which) {
                                        VdsAgent.onClick(this, di, which);
                                        checkPayAndSubmit();
                                    }
                                });
                            }else
                                checkPayAndSubmit();
                        }
                    }
                }else{
                    alert(verifyData.getString(Validator.Param_ErrorMsg));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True as soon as one line's SaleAmt parses to 0.
     */
    private boolean hasZeroPriceItem(){
        boolean flag = false;
        for (Map<String,Object> item : listData){
            if (StringUtil.strToDouble(item.get("SaleAmt").toString()).doubleValue() == 0.0){
                flag = true;
                break;
            }
        }
        return  flag;
    }

    /**
     * Defaults to true, so the zero-price warning shows until the user turns it off.
     */
    private boolean isShowZeroTip(){
        return BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", true);
    }

}
