/*
 * Continues payment of an existing sale whose JSON arrives in the "SaleDetail" intent extra. The
 * form is prefilled with the settlement account, deposit deduction, real amount, other fee, total
 * and discount, and the server is asked whether the client has overdue debt. On "完成",
 * validateAndSave checks the input, then checkCreditAndSave may show a credit-limit or overdue
 * warning before updateSaleInfo is sent. Replies arrive asynchronously in handle, which either
 * returns a result with code 100 or, for account types 1 and 2, starts a QR or bar-code payment
 * whose outcome comes back through onActivityResult with request code 9. A Timer runs a network
 * check every 500 ms, and the paying, barPay and remember flags carry state between these steps.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener only for the account drop-down; every business helper reports
 * back through handle, keyed by action name.
 */
public class ContinuePayActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Sends the sale update and the pay-state update; both replies land in handle.
     */
    SaleAndStorageBusiness saleStorageBusiness = null;
    private TitleBarView titleBar = null;
    /**
     * Empty until initFormData copies PARAM_SaleId from the sale detail; every save call and
     * payment intent then passes this value.
     */
    String saleId = "";
    /**
     * Starts true and is overwritten only when the config reply arrives; it is read only when a
     * non-mobile account is picked in onActivityResult.
     */
    private boolean autoCompleteSaleReceAmt = true;
    /**
     * Parsed in initViews from the intent extra; it stays null if that parse throws JSONException,
     * yet initFormData and the save paths read it without a null check.
     */
    JSONObject saleDetail = null;
    private DropDownView accountView = null;
    private SalePayBusiness salePayBusiness = null;
    private SettingBusiness settingBusiness = null;
    private CommonBusiness commonBusiness = null;
    private SharedPreferences sharedPreferences = null;
    /**
     * Account types 1 and 2 select the mobile-payment paths everywhere: network check,
     * positive-amount rule, locked real amount and the payment screens. Other values, including
     * the default 0, take the plain save path.
     */
    private int accountType = 0;
    /**
     * Must be set before startPayment(false), which branches on it; it is also stored as
     * PayRecordType, 2 when true and 1 when false.
     */
    private boolean barPay = false;// false 扫码 true条码

    /**
     * This field and the four below are filled only by the QueryIsOverdueByClient reply in handle.
     * Until that reply arrives, creditLimit and accountPeriodDate stay empty, so neither warning
     * in checkCreditAndSave can fire.
     */
    private boolean hasOverdue = false;//是否逾期未还
    private String accountPeriodDate = "";//账期日期
    private String creditLimit = "";//信用额度
    private String receiveAmt = "0";// 账期金额
    /**
     * Added to the sale total in checkCreditAndSave when working out the client's outstanding
     * debt.
     */
    private String lastAccountPeriodAmt = "0";// 历史账期

    /**
     * The layout must be set before initViews looks up views, and initViews must parse saleDetail
     * before initFormData reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continue_pay);

        // The first check runs at once, then every 500 ms; the timer is cancelled in onDestroy and
        // after each finish() that returns a result.
        timer.schedule(netCheckTask, 0, 500);

        initViews();
        try {
            // On JSONException the form keeps whatever was filled before the failing read.
            initFormData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the business helpers bound to this activity, starts the auto-complete config query,
     * parses the sale and wires the title bar's finish button.
     */
    private void initViews() {
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        salePayBusiness = new SalePayBusiness(this);
        settingBusiness = new SettingBusiness(this);
        commonBusiness = new CommonBusiness(this);

        // Static flag on BaseListActivity, set here and set again after a successful save in
        // handle.
        BaseListActivity.isRunReloadOnce = true;

        // 是否开启自动补全实收金额的配置
        try {
            // The reply comes back in handle as
            // "SystemConfig.SysConfigValueAutoCompleteSaleReceAmt" and sets
            // autoCompleteSaleReceAmt only when ConfigValue is 1.
            settingBusiness
                    .querySysConfigValueForAutoCompleteSaleReceAmt("AutoCompleteSaleReceAmt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same preferences file holds HasPayRecore and PayRecordType, which remember the
        // chosen payment screen across sales.
        sharedPreferences = getSharedPreferences(
                APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("继续支付");
        accountView = (DropDownView) findViewById(R.id.account);
        accountView.setOnClickListener(this);
        try {
            // The extra must be a JSON object string; it carries every PARAM_ key read later.
            saleDetail = new JSONObject(getIntent().getStringExtra("SaleDetail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For account types 1 and 2 the button only shows an alert while the connection flag is
        // false; any other type goes straight to validation.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if ((2 == accountType || 1 == accountType)
                                && !JoyinWiseApplication.isServer_can_connection()) {
                            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
                        } else {
                            try {
                                validateAndSave();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, "完成");
    }

    /**
     * Validates in three stages: the Validator rules, then a positive amount for mobile types,
     * then a confirmation when the real amount exceeds the total. Only after all three does it
     * hand off to checkCreditAndSave.
     */
    private void validateAndSave() throws JSONException {
        JSONArray vJsonArray = new JSONArray();
        // The settlement account is mandatory, checked as field type 2; the real amount is
        // mandatory with type 10, both as the Validator defines them.
        vJsonArray.put(new JSONObject().put(Validator.Param_Tip, "结算账户")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, accountView.getSelectValue())
                .put(Validator.Param_FieldType, 2));
        vJsonArray.put(new JSONObject().put(Validator.Param_Tip, "实收金额")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, ((FormEditText) findViewById(R.id.realAmt)).getText())
                .put(Validator.Param_Type, 10));

        // The result carries Param_CanExecute and, when that is false, Param_ErrorMsg, which is
        // shown as a long toast.
        JSONObject validatedReturnJsonObj = Validator
                .validatorData(vJsonArray);
        boolean canSave = validatedReturnJsonObj
                .getBoolean(Validator.Param_CanExecute);

        if (!canSave) {
            AndroidUtil.showToastMessage(this,
                    validatedReturnJsonObj.getString(Validator.Param_ErrorMsg),
                    Toast.LENGTH_LONG);
        } else if (StringUtil.strToDouble(((FormEditText) findViewById(R.id.realAmt))
                .getText()) <= 0 && (2 == accountType || 1 == accountType)) {
            // Mobile payment cannot collect zero or a negative amount, so, for example, a real
            // amount of 0 with type 1 stops here.
            AndroidUtil.showToastMessage(baseContext, "微信/支付宝支付时，实收金额应大于0", Toast.LENGTH_LONG);
        } else {
            // For example, with a total of 100, a real amount of 120 asks for confirmation first;
            // 100 or 80 goes straight to checkCreditAndSave.
            double fareAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fareceAmt))
                    .getText().toString());
            if (StringUtil.strToDouble(((FormEditText) findViewById(R.id.realAmt))
                    .getText()) > fareAmt) {
                confirm("实收金额已大于总计金额,确认保存?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                VdsAgent.onClick(this, dialog, which);
                                checkCreditAndSave();
                            }
                        });
            } else {
                checkCreditAndSave();
            }
        }
    }

    /**
     * Decides whether to warn about the credit limit or overdue debt before saving. Each warning
     * dialog offers cancel, save, or a toggle to suppress it for the current period. With no
     * warning the sale is saved at once.
     */
    private void checkCreditAndSave() {
        try {
            // Cleared on every attempt so a toggle from an earlier dialog is not carried over; the
            // flags are persisted only in handle after the save succeeds.
            rememberAccountPeriod = false;
            rememberOverdue = false;
            String realPayAmt = ((FormEditText) findViewById(R.id.realAmt))
                    .getText();
            String clientName = saleDetail.getString(SaleModifyDataAdapter.PARAM_ClientName);
            // Outstanding debt equals total plus previous period balance minus the amount paid
            // now. For example, 100 + 50 − 30 = 120, which with a credit limit of 100 triggers the
            // first warning.
            double amt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fareceAmt))
                    .getText().toString())
                    + StringUtil
                    .strToDouble(lastAccountPeriodAmt)
                    - StringUtil.strToDouble(realPayAmt);
            // Needs a known credit limit and period date, the account-period feature on, no stored
            // suppression for the key sob id + client name + period date, and a debt above both 0
            // and the limit.
            if (StringUtil.isStringNotEmpty(creditLimit)
                    && StringUtil.isStringNotEmpty(accountPeriodDate)
                    && UserLoginInfo.getInstances().getIsOpenAccountPeriod() && !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientName + accountPeriodDate, false)
                    && amt > 0
                    && amt > StringUtil.strToDouble(creditLimit)) {
                // Of the three listeners, the first only dismisses, the second saves and then
                // dismisses, and the third flips rememberAccountPeriod each time the suppression
                // option is clicked.
                dialog = initDialogLocation("友情提醒", "客户\"" + clientName + "\"欠款已超出其信用额度，是否继续开单？", "当前账期不再提醒", "取消", "继续开单", false,
                        new View.OnClickListener() {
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
                                try {
                                    // Same save call as the no-warning path, so the reply in
                                    // handle follows the normal flow.
                                    saleStorageBusiness.updateSaleInfo(saleId,
                                            accountView.getSelectValue(), ((FormEditText) findViewById(R.id.realAmt)).getText(),
                                            accountType, ((FormEditText) findViewById(R.id.deductAmt)).getText());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                // Flipped on each click, so clicking twice leaves it false again.
                                rememberAccountPeriod = !rememberAccountPeriod;
                            }
                        });
                VdsAgent.showDialog(dialog);
            } else if (amt > 0
                    && hasOverdue
                    && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
                    && StringUtil.isStringNotEmpty(accountPeriodDate) && !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientName + accountPeriodDate + "_HasOverdue", false)) {
                // Reached only when the credit warning was not shown; its suppression key adds
                // "_HasOverdue" so it is stored apart from the credit-limit key for the same
                // period.
                dialog = initDialogLocation("友情提醒", "客户\"" + clientName + "\"往期欠款逾期未还，是否继续开单？？", "当前账期不再提醒", "取消", "继续开单", false,
                        new View.OnClickListener() {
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
                                try {
                                    // Saves despite the overdue warning; rememberOverdue, if set,
                                    // is persisted once handle sees the success reply.
                                    saleStorageBusiness.updateSaleInfo(saleId,
                                            accountView.getSelectValue(),
                                            ((FormEditText) findViewById(R.id.realAmt)).getText(), accountType, ((FormEditText) findViewById(R.id.deductAmt)).getText());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                // Flipped on each click, like rememberAccountPeriod in the credit
                                // dialog.
                                rememberOverdue = !rememberOverdue;
                            }
                        });
                VdsAgent.showDialog(dialog);
            } else {
                // No warning applies, so the update is sent at once; its reply is handled in
                // handle.
                saleStorageBusiness.updateSaleInfo(saleId,
                        accountView.getSelectValue(),
                        ((FormEditText) findViewById(R.id.realAmt)).getText(), accountType, ((FormEditText) findViewById(R.id.deductAmt)).getText());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 预设值
    public void initFormData() throws JSONException {
        // Starts from the sale's own account type; that type decides below whether the real amount
        // is locked.
        accountType = StringUtil.StringToInt(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_AccountType));

        // With product type 2 and payEndState 3, an alert is shown, the type is forced to 0 and
        // the account view is left unset. Otherwise the account is prefilled only when
        // AccountIsStop is "0".
        if (BusiUtil.getProductType() == 2 && 3 == payEndState) {
            alert("您的移动支付功能已经到期，不能继续使用。请选择其它结算方式进行结算。");
            accountType = 0;
        } else {
            if ("0".equals(getStringOrEmpty(saleDetail, "AccountIsStop"))) {
                String accountId = getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_AccountId);
                String accountName = getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_AccountName);
                accountView.setText(accountId, accountName);
            }
        }

        // 判断是否逾期
        commonBusiness.queryIsOverdueByClientName(saleDetail
                .getString(SaleModifyDataAdapter.PARAM_ClientName));

        // 销售单明细数组
        final JSONArray sale_array = saleDetail.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);

        ((TextView) findViewById(R.id.tv_sale_no)).setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SaleNo));
        // Must be set here because every later save and payment call passes saleId.
        saleId = getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SaleId);

        ((TextView) findViewById(R.id.tv_sale_total)).setText("共计" + sale_array.length()
                + "件商品    合计"
                + StringUtil.parseMoneyEdit(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SaleAmt), BaseActivity.MoneyDecimalDigits) + "元");

        // Stays empty when the sale has no PARAM_OtherAmt key.
        String otherAmt = "";
        if (saleDetail.has(SaleModifyDataAdapter.PARAM_OtherAmt))
            otherAmt = saleDetail.getString(SaleModifyDataAdapter.PARAM_OtherAmt);

        // The deduction is the smaller of the remaining deposit and the total. For example, a
        // deposit of 30 on a total of 100 gives deduction 30 and real amount 70; a deposit of 150
        // gives deduction 100 and real amount 0.
        if (saleDetail.has(SaleModifyDataAdapter.PARAM_SurplusDeposit) && StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SurplusDeposit)) != 0) {//剩余订金不为0的情况下，要减免
            if (StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt)) > StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SurplusDeposit))) {
                ((FormEditText) findViewById(R.id.deductAmt)).setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SurplusDeposit));//剩余金额的情况下减免全部剩余

            } else {
                ((FormEditText) findViewById(R.id.deductAmt)).setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt));//剩余金额不够的情况下全部减免

            }
            ((FormEditText) findViewById(R.id.deductAmt)).setVisibility(View.VISIBLE);//剩余订金不为0的情况下，显示减免金额
            ((FormEditText) findViewById(R.id.realAmt)).setText(StringUtil.doubleToString(StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt)) - StringUtil.strToDouble(((FormEditText) findViewById(R.id.deductAmt)).getText())));//减免变化时实收金额跟随动
        } else {
            ((FormEditText) findViewById(R.id.realAmt)).setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt));//剩余订金为0的情况下，直接显示实际应付金额
        }

        ((FormEditText) findViewById(R.id.otherFee)).setText(otherAmt);

        ((FormEditText) findViewById(R.id.fareceAmt)).setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt));

        // The same type split is repeated in onActivityResult whenever a new account is chosen.
        if (1 == accountType || 2 == accountType) {
            ((FormEditText) findViewById(R.id.realAmt)).setState(false, true);
        } else {
            ((FormEditText) findViewById(R.id.realAmt)).setState(true, true);
        }

        FormEditText discountView = (FormEditText) findViewById(R.id.discount);
        // A missing PARAM_DiscountType counts as 0, shown as a rate with "%"; any other value
        // shows the discount amount formatted to MoneyDecimalDigits.
        int intDiscountType = saleDetail.has(SaleModifyDataAdapter.PARAM_DiscountType) ? saleDetail.getInt(SaleModifyDataAdapter.PARAM_DiscountType) : 0;
        if (intDiscountType == 0) {
            discountView.setLabel("折扣率");
            discountView.setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_DiscountRate) + "%");
        } else {
            discountView.setLabel("折扣额");
            discountView.setText(StringUtil.parseMoneySplitView(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_DisAmt), BaseActivity.MoneyDecimalDigits));
        }

        // Caps the deduction each time its text changes. For mobile types the cap is the remaining
        // deposit when the total exceeds it, else the total, and the real amount is recomputed.
        // For other types the cap is the deposit alone and the real amount is left as is.
        final FormEditText deductAmtView = (FormEditText) findViewById(R.id.deductAmt);
        deductAmtView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Double deductAmt = StringUtil.strToDouble(deductAmtView.getText());
                Double realAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.realAmt)).getText());
                Double fareAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fareceAmt)).getText());
                Double surplusAMt = StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SurplusDeposit));
                if (1 == accountType || 2 == accountType) {
                    // For example, with total 100, deposit 30 and input 50, the field is reset to
                    // "30.0" because Double.toString keeps one decimal, and a toast is shown.
                    if (fareAmt > surplusAMt) {
                        //找出谁是小的，剩余订金还是要抵扣的金额
                        if (deductAmt > surplusAMt) {
                            deductAmtView.setText(surplusAMt.toString());

                            AndroidUtil.showToastMessage(ContinuePayActivity.this, "扣除订金不能大于原单剩余订金", Toast.LENGTH_SHORT);
                        }
                    } else {
                        if (deductAmt > fareAmt) {
                            deductAmtView.setText(fareAmt.toString());

                            AndroidUtil.showToastMessage(ContinuePayActivity.this, "扣除订金不能大于总计金额", Toast.LENGTH_SHORT);
                        }
                    }
                    ((FormEditText) findViewById(R.id.realAmt)).setText(StringUtil.doubleToString(StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt)) - StringUtil.strToDouble(deductAmtView.getText())));//减免变化时实收金额跟随动
                } else {
                    // Non-mobile path: only the deposit cap applies, and the real amount stays as
                    // the user entered it.
                    if (deductAmt > surplusAMt) {
                        deductAmtView.setText(surplusAMt.toString());

                        AndroidUtil.showToastMessage(ContinuePayActivity.this, "扣除订金不能大于原单剩余订金", Toast.LENGTH_SHORT);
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
    }

    /**
     * Returns "" when the key is absent or getString throws, so callers can treat missing fields
     * alike without their own checks.
     */
    private String getStringOrEmpty(JSONObject object, String filedName) {
        String value = "";

        if (object.has(filedName))
            try {
                value = object.getString(filedName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return value;
    }

    /**
     * Only BusinessData beans are processed, dispatched on getActionName. Failed replies either
     * end the bar-code payment or show RP_Message in a dialog.
     */
    @Override
    public void handle(Object bean, MessageType messageType) {
        try {
            if (bean instanceof BusinessData) {

                BusinessData businessData = (BusinessData) bean;
                if (businessData.getData()
                        .getBoolean(BusinessData.RP_IsSuccess)) {
                    // Sale update accepted by the server.
                    if (businessData
                            .getActionName()
                            .equals("SaleAndStorageBusiness.ACT_Sale_UpdateSaleInfo")) {

                        AndroidUtil.showToastMessage(baseContext, "保存销售单信息成功", Toast.LENGTH_LONG);

                        BaseListActivity.isRunReloadOnce = true;
                        // Mobile types proceed to payment only for a positive amount; the same
                        // rule was already checked in validateAndSave before saving.
                        if (accountType == 1 || accountType == 2) {// 微信支付宝
                            if (StringUtil.strToDouble(((FormEditText) findViewById(R.id.realAmt))
                                    .getText()) <= 0) {
                                AndroidUtil.showToastMessage(baseContext,
                                        "结算账户为微信/支付宝时,实收金额必须大于零.",
                                        Toast.LENGTH_LONG);
                            } else {
                                // The suppression flags are written only now, after the server
                                // accepted the save, using the same keys checkCreditAndSave reads.
                                if (rememberAccountPeriod) {
                                    BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getString(SaleModifyDataAdapter.PARAM_ClientName) + accountPeriodDate, true);
                                }

                                if (rememberOverdue) {
                                    BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getString(SaleModifyDataAdapter.PARAM_ClientName) + accountPeriodDate + "_HasOverdue", true);
                                }
                                // HasPayRecore is set when the popup's remember option was ticked
                                // or after a successful payment; when set, the stored
                                // PayRecordType picks the screen without showing the popup.
                                if (sharedPreferences.getBoolean("HasPayRecore", false)) {
                                    // 有记录 直接支付
                                    startPayment(true);
                                } else {
                                    try {
                                        // 显示弹层

                                        paymentPopup = new SelectPaymentPopup(
                                                this, new View.OnClickListener() {
                                            @Override
                                            @Instrumented
                                            public void onClick(View v) {
                                                VdsAgent.onClick(this, v);
                                                // iv_close dismisses and restores full alpha,
                                                // ll_remember toggles the remember option, and ll_qr
                                                // and ll_bar start the QR or bar-code payment.
                                                switch (v.getId()) {
                                                    case R.id.iv_close:
                                                        paymentPopup.dismiss();
                                                        setBackgroundAlpha((float) 1);
                                                        break;
                                                    case R.id.ll_remember:
                                                        paymentPopup.rememberToggle();
                                                        break;
                                                    case R.id.ll_qr:

                                                        // Each payment option checks the connection flag
                                                        // again, because the popup can stay open after the
                                                        // earlier check.
                                                        if (!JoyinWiseApplication.isServer_can_connection()) {
                                                            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
                                                        } else {

                                                            // Must be set before startPayment(false), which
                                                            // reads barPay to choose the screen; it is also
                                                            // stored below as PayRecordType.
                                                            barPay = false;

                                                            startPayment(false);
                                                            paymentPopup.dismiss();
                                                            setBackgroundAlpha((float) 1);

                                                            // 是否记住
                                                            if (paymentPopup
                                                                    .getIsRemember()) {
                                                                // These are two separate commits, each written
                                                                // synchronously; PayRecordType becomes 1 for the QR
                                                                // option.
                                                                sharedPreferences
                                                                        .edit()
                                                                        .putBoolean(
                                                                                "HasPayRecore",
                                                                                true)
                                                                        .commit();
                                                                sharedPreferences
                                                                        .edit()
                                                                        .putInt(
                                                                                "PayRecordType",
                                                                                barPay ? 2
                                                                                        : 1)
                                                                        .commit();
                                                            }
                                                        }

                                                        break;
                                                    case R.id.ll_bar:

                                                        if (!JoyinWiseApplication.isServer_can_connection()) {
                                                            alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
                                                        } else {
                                                            // True selects the bar-code screen; here
                                                            // PayRecordType is stored as 2.
                                                            barPay = true;

                                                            startPayment(false);
                                                            paymentPopup.dismiss();
                                                            setBackgroundAlpha((float) 1);

                                                            // 是否记住
                                                            if (paymentPopup
                                                                    .getIsRemember()) {
                                                                sharedPreferences
                                                                        .edit()
                                                                        .putBoolean(
                                                                                "HasPayRecore",
                                                                                true)
                                                                        .commit();
                                                                sharedPreferences
                                                                        .edit()
                                                                        .putInt(
                                                                                "PayRecordType",
                                                                                barPay ? 2
                                                                                        : 1)
                                                                        .commit();
                                                            }
                                                        }

                                                        break;
                                                }
                                            }
                                        },
                                                accountType + "",
                                                ((FormEditText) findViewById(R.id.realAmt)).getText());

                                        // The popup is anchored at the bottom centre of rl_main;
                                        // the background is dimmed to 0.5, and every dismiss path
                                        // restores it to 1.
                                        VdsAgent.showAtLocation(
                                                paymentPopup,
                                                findViewById(R.id.rl_main),
                                                Gravity.CENTER_HORIZONTAL
                                                        | Gravity.BOTTOM, -10,
                                                -10);

                                        setBackgroundAlpha((float) 0.5);
                                    } catch (Exception e) {

                                    }
                                }

                            }
                        } else {
                            // Non-mobile accounts need no payment step: the flags are persisted,
                            // then the result is returned with IsPaySuccess true.
                            if (rememberAccountPeriod) {
                                BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getString(SaleModifyDataAdapter.PARAM_ClientName) + accountPeriodDate, true);
                            }

                            if (rememberOverdue) {
                                BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + saleDetail.getString(SaleModifyDataAdapter.PARAM_ClientName) + accountPeriodDate + "_HasOverdue", true);
                            }

                            Intent intent = new Intent();
                            intent.putExtra("AccountType", accountType);
                            intent.putExtra("IsPaySuccess", true);
                            intent.putExtra("AccountName", accountView.getText());
                            intent.putExtra("AccountId", accountView.getSelectValue());
                            intent.putExtra("RealPayAmt",
                                    ((FormEditText) findViewById(R.id.realAmt)).getText());
                            // Result code 100 carries the account, amount and success flag back to
                            // the caller; the timer is cancelled right after finish().
                            setResult(100, intent);
                            finish();
                            timer.cancel();
                        }
                    } else if (SalePayBusiness.ACT_BarCodeSalePay
                            .equals(businessData.getActionName())) {
                        // 条码支付提交
                        JSONObject saveJsonObject = businessData.getData()
                                .getJSONObject("Data");
                        // Clears the waiting state set in onActivityResult when the scanned code
                        // was sent.
                        paying = false;
                        findViewById(R.id.rl_wating_page).setVisibility(View.GONE);

                        // A present TradeStatus other than 2 is final: −1 is reported as failure,
                        // any other value as success. A missing status or 2 goes to the wait
                        // screen instead.
                        if (saveJsonObject.has("TradeStatus")
                                && 2 != saveJsonObject.getInt("TradeStatus")) {

                            if (-1 != saveJsonObject.getInt("TradeStatus")) {
                                // Stores the trade number and time on the sale before reporting
                                // success.
                                saleStorageBusiness.updateSalePayState(saleId,
                                        saveJsonObject.getString("TradeNo"),
                                        saveJsonObject.getString("TradeTime"));
                                AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);

                                // Remembers bar code (type 2) when no popup was used or its
                                // remember option was ticked.
                                if ((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null) {
                                    sharedPreferences.edit().putBoolean("HasPayRecore", true).commit();
                                    sharedPreferences.edit().putInt("PayRecordType", 2).commit();
                                }

                            } else {
                                AndroidUtil.showToastMessage(baseContext, "支付失败",
                                        Toast.LENGTH_LONG);
                            }

                            Intent intent = new Intent();
                            intent.putExtra("AccountType", accountType);
                            intent.putExtra("AccountName", accountView.getText());
                            intent.putExtra("AccountId", accountView.getSelectValue());
                            intent.putExtra("RealPayAmt", ((FormEditText) findViewById(R.id.realAmt)).getText());
                            // Recomputed from TradeStatus, so it is false only for −1.
                            intent.putExtra("IsPaySuccess", -1 != saveJsonObject.getInt("TradeStatus"));
                            setResult(100, intent);
                            finish();
                            timer.cancel();
                        } else {
                            // Opens the pay-code screen with WaitUrl; its outcome returns through
                            // onActivityResult with request code 9 and result code 99.
                            String waitUrl = saveJsonObject.getString("WaitUrl");
                            Intent intent = new Intent();
                            intent.setAction(WiseActions.SalePayCode_Action);
                            intent.putExtra("WaitUrl", waitUrl);
                            startActivityForResult(intent, 9);
                        }
                    } else if (("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt")
                            .equals(businessData.getActionName())) {
                        // 查询配置结果
                        int configVal = businessData.getData()
                                .getJSONObject("Data").getInt("ConfigValue");
                        // Any value other than 1 turns auto-complete off.
                        autoCompleteSaleReceAmt = 1 == configVal;
                    } else if (CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient
                            .equals(businessData.getActionName())) {
                        // 查询客户账期及逾期情况
                        JSONObject overdueJsonObject = businessData.getData().getJSONObject("Data");

                        // Each field is overwritten only when present, so a partial reply keeps
                        // the defaults for the rest.
                        if (overdueJsonObject.has("ReceiveAmt")) {
                            receiveAmt = overdueJsonObject.getString("ReceiveAmt");
                        }

                        if (overdueJsonObject.has("AccountPeriodDate")) {
                            accountPeriodDate = overdueJsonObject.getString("AccountPeriodDate");
                        }

                        if (overdueJsonObject.has("LastAccountPeriodAmt")) {
                            lastAccountPeriodAmt = overdueJsonObject.getString("LastAccountPeriodAmt");
                        }

                        if (overdueJsonObject.has("HasOverdue")) {
                            hasOverdue = overdueJsonObject.getBoolean("HasOverdue");
                        }

                        if (overdueJsonObject.has("CreditLimit")) {
                            creditLimit = overdueJsonObject.getString("CreditLimit");
                        }
                    }
                } else {
                    // A failed bar-code payment hides the waiting page, clears paying, and on the
                    // alert's OK returns IsPaySuccess false with result code 100.
                    if (SalePayBusiness.ACT_BarCodeSalePay
                            .equals(businessData.getActionName())) {//条码支付失败
                        findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
                        paying = false;
                        alert(businessData.getData().getString(BusinessData.RP_Message), new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                Intent intent = new Intent();
                                intent.putExtra("AccountType", accountType);
                                intent.putExtra("AccountName", accountView.getText());
                                intent.putExtra("RealPayAmt",
                                        ((FormEditText) findViewById(R.id.realAmt)).getText());
                                intent.putExtra("IsPaySuccess", false);
                                setResult(100, intent);
                                finish();
                                timer.cancel();
                            }
                        });
                    } else
                        sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the payment screen with request code 9. With a stored record, PayRecordType chooses
     * the screen (default 1 for QR); otherwise barPay chooses it. The QR screen receives SaleId,
     * AccountType, BusinessType "1" and Amount; the bar-code screen receives only AccountType and
     * SaleId.
     */
    private void startPayment(boolean hasRecord) {
        if (hasRecord) {
            if (1 == sharedPreferences.getInt("PayRecordType", 1)) {
                // 扫码
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType + "");
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount",
                        ((FormEditText) findViewById(R.id.realAmt)).getText());

                startActivityForResult(intent, 9);
            } else {
                // The bar-code screen's scan comes back as result code 999 in onActivityResult.
                Intent intent = new Intent(
                        "com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", accountType + "");
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            }

        } else {
            if (barPay) {
                Intent intent = new Intent(
                        "com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", accountType + "");
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            } else {
                // 扫码
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType + "");
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount",
                        ((FormEditText) findViewById(R.id.realAmt)).getText());

                startActivityForResult(intent, 9);
            }
        }
    }

    /**
     * A null data intent is ignored for every request code. Request 2 returns the chosen account;
     * request 9 returns payment screens, whose result code picks the step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (2 == requestCode) {
                String acctId = data.getStringExtra("Id");
                String acctName = data.getStringExtra("Name");
                // The new type replaces the one from the sale detail and decides the branch below.
                accountType = StringUtil.StringToInt(data
                        .getStringExtra("AccountType"));

                accountView.setText(acctId, acctName);

                // Mobile types redo the deposit deduction from initFormData and lock the amount;
                // without a deposit the real amount copies the total field.
                if (1 == accountType || 2 == accountType) {
                    if (saleDetail.has(SaleModifyDataAdapter.PARAM_SurplusDeposit) && StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SurplusDeposit)) != 0) {//剩余订金不为0的情况下，要减免的
                        if (StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt)) > StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SurplusDeposit))) {
                            ((FormEditText) findViewById(R.id.deductAmt)).setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_SurplusDeposit));//剩余金额的情况下减免全部剩余

                        } else {
                            ((FormEditText) findViewById(R.id.deductAmt)).setText(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt));//剩余金额不够的情况下全部减免

                        }
                        ((FormEditText) findViewById(R.id.deductAmt)).setVisibility(View.VISIBLE);//剩余订金不为0的情况下，显示减免金额
                        ((FormEditText) findViewById(R.id.realAmt)).setText(StringUtil.doubleToString(StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt)) - StringUtil.strToDouble(((FormEditText) findViewById(R.id.deductAmt)).getText())));//减免变化时实收金额跟随动
                    } else {
                        ((FormEditText) findViewById(R.id.realAmt)).setText(((FormEditText) findViewById(R.id.fareceAmt)).getText());//剩余订金为0的情况下
                    }
                    ((FormEditText) findViewById(R.id.realAmt)).setState(false, true);

                } else {
                    ((FormEditText) findViewById(R.id.realAmt)).setState(true, true);
                    // Non-mobile: with auto-complete on, the real amount is the total minus the
                    // deduction (for example 100 − 30 = 70); with it off, the field is cleared for
                    // manual entry.
                    if (autoCompleteSaleReceAmt) {
                        ((FormEditText) findViewById(R.id.realAmt)).setText(StringUtil.doubleToString2Or3Or4(StringUtil.strToDouble(getStringOrEmpty(saleDetail, SaleModifyDataAdapter.PARAM_FAReceAmt)) - StringUtil.strToDouble(((FormEditText) findViewById(R.id.deductAmt)).getText())));
                    } else {
                        ((FormEditText) findViewById(R.id.realAmt)).setText("");
                    }
                }

            } else if (requestCode == 9) {
                // Result 999 carries the scanned code in SCAN_RESULT; an empty code does nothing.
                if (resultCode == 999) {
                    String barCodeString = data.getStringExtra("SCAN_RESULT");

                    if (StringUtil.isStringNotEmpty(barCodeString)) {

                        try {

                            // Set before the sign request so onKeyDown asks for confirmation while
                            // it is pending; handle clears the flag on either reply.
                            paying = true;
                            findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);

                            // The channel string is "alipay" for type 1 and "wxpay" for any other
                            // type; the reply arrives in handle as ACT_BarCodeSalePay.
                            String tot_fee = StringUtil.parsePayAmountToIntStr(((FormEditText) findViewById(R.id.realAmt)).getText());
                            salePayBusiness
                                    .barCodeSign(
                                            JoyinWiseApplication.sale_pay_url,
                                            tot_fee,
                                            saleId,
                                            1 == accountType ? "alipay"
                                                    : "wxpay", "1", barCodeString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (9 == requestCode) {
                    // Result 99: CodeType 2 switches to the bar-code screen and 1 to the QR
                    // screen; any other value is a final result read from IsPaySuccess.
                    if (99 == resultCode) {
                        int payType = data.getIntExtra("CodeType", 0);

                        if (2 == payType) {
                            // 条码
                            barPay = true;
                            Intent intent = new Intent(
                                    "com.obbedor.wise.seller.order.action.MobilePayAction");
                            intent.putExtra("AccountType", accountType + "");
                            intent.putExtra("SaleId", saleId);
                            startActivityForResult(intent, 9);
                        } else if (1 == payType) {
                            // 扫码
                            barPay = false;
                            Intent intent = new Intent();
                            intent.setAction(WiseActions.SalePayCode_Action);
                            intent.putExtra("SaleId", saleId);
                            intent.putExtra("AccountType", accountType + "");
                            intent.putExtra("BusinessType", "1");
                            intent.putExtra(
                                    "Amount",
                                    ((FormEditText) findViewById(R.id.realAmt))
                                            .getText());

                            startActivityForResult(intent, 9);
                        } else {

                            // Stays false when the IsPaySuccess extra is missing, so that case is
                            // reported as failure.
                            boolean payState = false;

                            if (data.hasExtra("IsPaySuccess")) {
                                payState = data.getBooleanExtra(
                                        "IsPaySuccess", false);
                            }

                            if (payState) {

                                try {
                                    // A JSONException here is printed, and the success toast and
                                    // result still follow.
                                    saleStorageBusiness.updateSalePayState(saleId, data.getStringExtra("TradeNo"), data.getStringExtra("TradeTime"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);

                                // The remembered PayRecordType follows barPay, which the CodeType
                                // switches above keep up to date.
                                if ((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null) {
                                    sharedPreferences.edit().putBoolean("HasPayRecore", true).commit();
                                    sharedPreferences.edit().putInt("PayRecordType", barPay ? 2 : 1).commit();
                                }

                            } else {
                                AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
                            }

                            // Same result shape as the bar-code reply in handle, with IsPaySuccess
                            // taken from payState.
                            Intent intent = new Intent();
                            intent.putExtra("AccountType", accountType);
                            intent.putExtra("AccountName", accountView.getText());
                            intent.putExtra("AccountId", accountView.getSelectValue());
                            intent.putExtra("RealPayAmt", ((FormEditText) findViewById(R.id.realAmt)).getText());
                            intent.putExtra("IsPaySuccess", payState);
                            setResult(100, intent);
                            finish();
                            timer.cancel();
                        }
                    }
                }
            }
        }
    }

    /**
     * True from sending a scanned code until its reply; while true, key presses lead to a
     * leave-confirmation.
     */
    private boolean paying = false;

    /**
     * Back with the popup open only closes the popup. While paying, the key press, whatever its
     * code, opens a confirmation instead. Everything else goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && paymentPopup != null && paymentPopup.isShowing()) {
            paymentPopup.dismiss();
            setBackgroundAlpha((float) 1);
        } else if (paying) {
            confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？", new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface arg0, int arg1) {
                    VdsAgent.onClick(this, arg0, arg1);
                    finish();
                }
            });
        } else
            return super.onKeyDown(keyCode, event);

        // Returning true consumes the event, so the activity is not closed by the key itself.
        return true;
    }

    /**
     * Null until the first save reply for a mobile type without a stored record; the null check in
     * the payment paths treats "no popup" like a ticked remember option.
     */
    private SelectPaymentPopup paymentPopup;

    /**
     * Opens the account selector with request code 2, passing the current selection, the branch
     * and whether payEndState is 3; the choice returns in onActivityResult.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.account:
                Intent intent = new Intent();
                intent.putExtra("SelectedId", accountView.getSelectValue());
                intent.putExtra("SelectType", "1");
                intent.putExtra("BranchId", UserLoginInfo.getInstances()
                        .getBranchId());
                intent.putExtra("ActionType", "2");
                intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
                intent.putExtra("IsSale", true);
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                intent.putExtra("IsPayEndDate", 3 == payEndState);

                startActivityForResult(intent, 2);

                break;
        }
    }

    /**
     * Cancels the timer here too for exits that skip the result paths; Timer.cancel has no effect
     * when called again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Timer tasks run on the Timer's own thread, so each tick posts to the UI thread and creates a
     * fresh CheckNetTask, which is executed once.
     */
    Timer timer = new Timer();
    TimerTask netCheckTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckNetTask checkNetTask = new CheckNetTask();
                    checkNetTask.execute("");
                }
            });
        }
    };

    /**
     * Flipped by the credit-limit dialog's suppression option and persisted in handle after a
     * successful save.
     */
    private boolean rememberAccountPeriod = false;

    /**
     * Same as rememberAccountPeriod but for the overdue warning, stored under the "_HasOverdue"
     * key.
     */
    private boolean rememberOverdue = false;

    /**
     * Shared by both warning dialogs; their listeners dismiss through this field, so it must hold
     * the dialog currently on screen.
     */
    Dialog dialog = null;
}
