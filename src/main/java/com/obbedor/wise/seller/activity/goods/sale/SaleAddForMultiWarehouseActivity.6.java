package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddForMultiWarehouseActivity extends BaseActivity implements
		View.OnClickListener {
    /**
     * Static, so the goods rows are shared by every instance of this screen. They are read by the
     * checks below and passed whole to saveSale.
     */
    public static List<Map<String,Object >> listData = new ArrayList<Map<String,Object >>();
	
	Timer timer;
	JSONObject saleData;
	String branchId;
	CommonBusiness commonBusiness;
    SaleAndStorageBusiness saleAndStorageBusiness;
	
	private JSONObject barCodeData;
	
	private FormEditText receiveAmtEdit;
	private FormEditText amountInput;
	private DropDownView saleUserDropDown;
	private DropDownView accountDropDown;
	private String warehouseId;
	private String accountType;
	
	private boolean isDiscountRate; //false-折让金额 true-折扣率
	private boolean isSaleType;
	private String saleId;
	private boolean isFinishSaveRequested;
	 
	private String billDiscountedAmt; // 折扣后金额
	private String billDiscountRate;  //折扣率
	private String billDiscountMoney; //折让金额
    private String creditLimit;
    private String accountPeriodDate;
    private String arrearsAmt;
    private SharedPreferences payRecordPrefs;
    private String billId;
    private double depositAmt; //抵扣预收款金额
    private String historyDebt;
    private FormCanEditSaleSpinner clientSpinner;
    String pendingRemark;
    private boolean hasSendInfo;
    private boolean isSubmitting; // 防止重复提交
    Dialog dialog;
    private FormEditText otherAmtView;
    private boolean hasOverdue;
	private final String activityTag;
    private boolean skipCreditLimitReminder; // 勾选“当前账期不再提醒”（超出信用额度）
    private boolean skipOverdueReminder; // 勾选“当前账期不再提醒”（往期欠款逾期）

	Handler messageHandler;

	/**
	 * Returns true as soon as any row's SaleAmt parses to exactly 0. An empty listData gives
	 * false. Every row must hold a non-null SaleAmt, since toString() is called on it directly.
	 */
	private boolean hasZeroSaleAmt()
    {
        for(Map goods : listData){
            if(StringUtil.strToDouble(goods.get("SaleAmt").toString()) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any row has no WarehouseId key or an empty value. It scans every row rather
     * than stopping at the first miss. An empty listData gives false.
     */
    private boolean hasMissingWarehouse()
    {
        boolean state = false;
        for(Map goods : listData){
            if(goods.containsKey("WarehouseId") && !StringUtil.isStringEmpty(goods.get("WarehouseId").toString())){

            } else{
                state = true;
            }
        }
        return state;
    }

    /**
     * 开单前检查客户欠款是否超出信用额度或逾期，再按结算账户进入支付或保存流程
     */
    private void checkCustomerDebtAndPay() {
        // The "do not remind again" toggles start unchecked on every attempt, so a box ticked in
        // an earlier dialog does not carry over.
        skipCreditLimitReminder = false;
        skipOverdueReminder = false;
        String receiptAmt = receiveAmtEdit.getText();
        // Debt the customer will owe after this sale: amount due plus existing arrears minus the
        // amount received now. For example, 500 + 300 - 200 = 600.
        double debt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString())
                + StringUtil.strToDouble(arrearsAmt) - StringUtil.strToDouble(receiptAmt);
        // The credit-limit warning needs a credit limit, a current account period and account
        // periods switched on. It is also skipped when a stored preference under sobId + client
        // name + period date is true. A debt of 600 against a limit of 500 triggers it.
        if(StringUtil.isStringNotEmpty(creditLimit) && StringUtil.isStringNotEmpty(accountPeriodDate)
                && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
                && !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate, false)
                && debt > 0 && debt > StringUtil.strToDouble(creditLimit)){
            dialog = initDialogLocation("友情提醒", "客户\"" + clientSpinner.getText() + "\"欠款已超出其信用额度，是否继续开单？",
                    "当前账期不再提醒", "取消", "继续开单", false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same routing as the final else-if chain below. Accounts other than "1"/"2"
                    // skip the mobile-payment checks and go straight to the account-set state
                    // query.
                    if(!accountType.equals("1") && !accountType.equals("2")){
                        querySOBState();
                    } else{
                        // Each early return leaves this dialog open and clears
                        // isFinishSaveRequested, so a later state response will not submit the
                        // sale.
                        if(!JoyinWiseApplication.isServer_can_connection()){
                            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(StringUtil.strToDouble(receiveAmtEdit.getText()) <= 0){
                            AndroidUtil.showToastMessage(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(receiveAmtEdit.getText().startsWith("0.00")){
                            alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(payRecordPrefs.getBoolean("HasPayRecore", false)){
                            querySOBState();
                        } else{
                            showPaymentPopup();
                        }
                    }
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only flips the flag each time the checkbox is clicked; the stored preference
                    // read above is not written here.
                    skipCreditLimitReminder = !skipCreditLimitReminder;
                }
            });
            dialog.show();
        } else if(debt > 0 && hasOverdue && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
                && StringUtil.isStringNotEmpty(accountPeriodDate)
                && !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate + "_HasOverdue", false)){
            dialog = initDialogLocation("友情提醒", "客户\"" + clientSpinner.getText() + "\"往期欠款逾期未还，是否继续开单？？",
                    "当前账期不再提醒", "取消", "继续开单", false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!accountType.equals("1") && !accountType.equals("2")){
                        querySOBState();
                    } else{
                        if(!JoyinWiseApplication.isServer_can_connection()){
                            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(StringUtil.strToDouble(receiveAmtEdit.getText()) <= 0){
                            AndroidUtil.showToastMessage(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(receiveAmtEdit.getText().startsWith("0.00")){
                            alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
                            isFinishSaveRequested = false;
                            return;
                        }
                        if(payRecordPrefs.getBoolean("HasPayRecore", false)){
                            querySOBState();
                        } else{
                            showPaymentPopup();
                        }
                    }
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    skipOverdueReminder = !skipOverdueReminder;
                }
            });
            dialog.show();
        } else if(!accountType.equals("1") && !accountType.equals("2")){
            querySOBState();
        } else if(!JoyinWiseApplication.isServer_can_connection()){
            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
            isFinishSaveRequested = false;
        } else if(StringUtil.strToDouble(receiveAmtEdit.getText()) <= 0){
            AndroidUtil.showToastMessage(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
            isFinishSaveRequested = false;
        } else if(receiveAmtEdit.getText().startsWith("0.00")){
            alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
            isFinishSaveRequested = false;
        } else if(payRecordPrefs.getBoolean("HasPayRecore", false)){
            querySOBState();
        } else{
            showPaymentPopup();
        }
    }

    public void getSOBState(BusinessData busiData) throws JSONException {
        // Account-set state from the server. 0, 2 and 3 are handled below; any other value just
        // builds the view.
        state = busiData.getData().getInt(BusinessData.PARAM_DATA);
        // A save was requested, so this response is the last gate before submitting. Without a
        // save request, the response only decides whether the screen may open.
        if(isFinishSaveRequested) {
            if(canChangeStore(this,true)) {
                String billNoStr = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
                String clientName = clientSpinner.getText();
                String saleDate = ((DropDownView) findViewById(R.id.saleDate)).getText();
                String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
                String discountRate = getDiscountRate();
                String discountedAmt = getDiscountedAmount();
                String discountMoney = getDiscountMoney();
                String receiptAmt = receiveAmtEdit.getText();
                String saleRemark = ((FormRemarkEditText) findViewById(R.id.saleRemark)).getText().toString();
                String saleUserValue = saleUserDropDown.getSelectValue();
                String shouldPayAmt = ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText();
                String accountValue = accountDropDown.getSelectValue();
                String otherAmt = otherAmtView.getText();

                String fractionAmt = ((FormEditText) findViewById(R.id.fet_fraction_amt)).getText();
                // Runs after the three discount values have been read from the form and before
                // listData is sent.
                applyDiscountPrices();
                String TaxRateAmt = BaseActivity.isOpenSaleTaxRate == 1? ((FormEditText) findViewById(R.id.rateAmt)).getText() : "0";
                // Only the discount-amount mode with an empty field returns "". That case means no
                // discount, so it is sent as 100 %.
                if(discountRate.equals("")){
                    discountRate = "100";
                }
                String sendDate = "";
                String isSylToCl = "";
                String linkMan = "";
                String linkTel = "";
                String sendAdress = "";
                String realDeductDeposit = "";
                // The deposit deduction is sent only when converting an existing bill that has a
                // positive deposit; otherwise it stays "".
                if(StringUtil.isStringNotEmpty(billId) && depositAmt > 0){
                    realDeductDeposit = ((FormEditText) findViewById(R.id.fet_deductDeposit)).getText();
                }
                if(hasSendInfo){
                    sendDate = ((DropDownView) findViewById(R.id.send_date)).getText();
                    isSylToCl = ((DropDownView) findViewById(R.id.sync_to_client_info)).getSelectValue();
                    // 不同步客户信息时不传
                    if("0".equals(isSylToCl)) isSylToCl = "";
                    linkMan = ((FormEditText) findViewById(R.id.link_man)).getText();
                    linkTel = ((FormEditText) findViewById(R.id.link_tel)).getText();
                    sendAdress = ((FormRemarkEditText) findViewById(R.id.send_address)).getText();
                }

                int isNewObj = 0;
                // 1 when editing an existing sale or creating from an existing bill, 0 for a
                // brand-new sale.
                if(StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(billId)){
                    isNewObj = 1;
                }
                // isSubmitting is set before the request is sent, so a second state response
                // during the save only shows the duplicate-submission toast.
                if(!isSubmitting){
                    isSubmitting = true;
                    saleAndStorageBusiness.saveSale(billId,TaxRateAmt,branchId,BaseActivity.isOpenSaleTaxRate + "",billNoStr,clientName,warehouseId,BaseActivity.IsOpenIO + "",
                            saleDate, saleAmt, discountRate, discountMoney, receiptAmt,saleRemark, saleUserValue,
                            isSaleType, isDiscountRate, discountedAmt,otherAmt,accountValue,shouldPayAmt,listData,
                            sendDate,isSylToCl,linkMan,linkTel,sendAdress,isNewObj,accountType,realDeductDeposit,"1",fractionAmt);
                } else{
                    AndroidUtil.showToastMessage(SaleAddForMultiWarehouseActivity.this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
                }
            }
    }  else{
            if(state == 0)
            {
                // State 0 builds the view only when canChangeStore() returns false.
                if(!canChangeStore()){
                    initView();
                }
            } else if(state == 2){
                alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        timer.cancel();
                    }
                });
            } else if(3 == state){
                // State 3 is a lock held by an inventory count. Users with inventory permission
                // are offered the count list to unlock it; both choices close this screen and stop
                // the timer.
                if (BusiUtil.getInventoryPerm()) {
                    confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(WiseActions.InventoryCountsList_Action);
                            startActivity(intent);
                            finish();
                            timer.cancel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            timer.cancel();
                        }
                    });
                } else {
                    alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                            timer.cancel();
                        }
                    });
                }
            } else{
                initView();
            }
        }

    }

    /**
     * 根据用户输入的折扣率、折让金额、折扣后金额 ，算出订单实际的折扣率、折让金额、折扣后金额
     */
    private String getDiscountRate() {
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        String str_discountRate = "";
        // Both modes read the same discountRate field. It holds a percentage when isDiscountRate
        // is true and a deduction amount otherwise.
        if(isDiscountRate){//折扣率
            str_discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (str_discountRate.contains("%")){
                //去掉百分号
                str_discountRate = str_discountRate.replace("%", "");
            }
            if (StringUtil.isStringEmpty(str_discountRate)){
                str_discountRate = "100";
            }
        } else{//折让金额
            String str_discountMoney = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(str_discountMoney)){
                double sum_saleAmt = StringUtil.strToDouble(saleAmt);
                double discountMoney = StringUtil.strToDouble(str_discountMoney);
                if(sum_saleAmt != 0){
                    // Converts a deduction into a rate. For a sale of 200 with 20 off, (200 - 20)
                    // / 200 * 100 = 90. A zero sale amount gives 100 to avoid dividing by zero.
                    str_discountRate = StringUtil.doubleToString4((sum_saleAmt - discountMoney) / sum_saleAmt * 100);
                }else{
                    str_discountRate = "100";
                }
            }
        }
        return str_discountRate;
    }

    private String getDiscountedAmount() {
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        String str_discountedAmt = "";
        if(isDiscountRate){//折扣率
            String str_discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(str_discountRate)){
                double sum_saleAmt = StringUtil.strToDouble(saleAmt);
                double discountRate = StringUtil.strToDouble(str_discountRate);
                // Amount taken off the sale. A rate of 90 on 200 gives (1 - 0.9) * 200 = 20. In
                // deduction mode the typed value is returned as is.
                str_discountedAmt = StringUtil.doubleToString4(((1-discountRate / 100)*sum_saleAmt));
            }
        } else{//折让金额
            str_discountedAmt = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
        }
        // An empty field in either mode means nothing is taken off, so "0" is returned.
        if (StringUtil.isStringEmpty(str_discountedAmt)){
            str_discountedAmt = "0";
        }
        return str_discountedAmt;
    }


    /**
     * Amount left after the discount, rounded to MoneyDecimalDigits. A rate of 90 on 200 gives
     * 180, and a deduction of 20 on 200 also gives 180.
     */
    private String getDiscountMoney() {
        String saleAmt = ((FormEditText) findViewById(R.id.saleAmt)).getText();
        double sum_saleAmt = StringUtil.strToDouble(saleAmt);
        String str_discountMoney = "";
        if(isDiscountRate){//折扣率
            String str_discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            if (StringUtil.isStringNotEmpty(str_discountRate)) {
                double discountRate = StringUtil.strToDouble(str_discountRate)/100;
                str_discountMoney = StringUtil.parseMoneyEdit((discountRate * sum_saleAmt) + "", BaseActivity.MoneyDecimalDigits);
            }else{
                // An empty rate means no discount, so the full sale amount is kept.
                str_discountMoney = saleAmt;
            }
        } else{//折让金额
            String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            double discountMoney = StringUtil.strToDouble(discountRate);
            str_discountMoney = sum_saleAmt - discountMoney + "";
            str_discountMoney = StringUtil.parseMoneyEdit(str_discountMoney, BaseActivity.MoneyDecimalDigits);
        }
        return str_discountMoney;
    }

}
