/*
 * Collects a sale's logistics details (carrier, tracking number, freight and settlement account)
 * and hands them back to the calling screen as result extras. Starting values come from the
 * launching intent. When "IsShowDetail" is present every field is read-only and there is no save
 * button. Otherwise, if no account id was passed, SaleAndStorageBusiness is asked for the branch
 * defaults, and the reply reaches handle and fills the account. Picking an account goes through a
 * selection screen with request code 2, and saving validates the input before returning result
 * code 20.
 */
package com.obbedor.wise.seller.io.out;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsActivity extends BaseActivity {
    SaleAndStorageBusiness business = null;
    boolean isShowDetail = false;
    String logisticCompany = "";
    String logisticNo = "";
    String freight = "";
    String accountName = "";
    private String TAG = "LogisticsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.logistics);

        initViews();
    }

    private void initViews() {

        business = new SaleAndStorageBusiness(this);

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("IsShowDetail")) {
            isShowDetail = true;
        }
        titleBar = findViewById(R.id.titleBar);
        titleBar.setTitle("物流信息");
        // The save button is added only in edit mode, so the detail view can never return a
        // result.
        if (!isShowDetail) {
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, v -> onSaveClick(v), "保存");
        }

        accountView = findViewById(R.id.wl_account);
        accountView.setOnClickListener(v -> onAccountClick(v));

        initData();
    }

    private void onSaveClick(View v) {
        submit();
    }

    private void onAccountClick(View v) {
        Intent intent = new Intent();
        // The current id is passed along so the selection screen knows the existing choice;
        // request code 2 is what onActivityResult matches on.
        intent.putExtra("SelectedId", accountId);
        intent.putExtra("ActionType", "2");
        intent.putExtra("ClassType", WiseActions.Logistics_Action);
        intent.setAction(WiseActions.CommonHasHeadSelect_Action);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any returned intent for request code 2 replaces the
        // account. A null intent, as when the user backs out, leaves it unchanged.
        if (null != data && 2 == requestCode) {
            accountId = data.getStringExtra("Id");
            accountName = data.getStringExtra("Name");
            accountView.setText(accountId, accountName);
        }
    }

    private void initData() {
        companyEdit = findViewById(R.id.wl_company);
        logisticNoEdit = findViewById(R.id.wl_no);
        freightEdit = findViewById(R.id.wl_fee);
        // getStringExtra yields null for absent extras; the detail branch wraps these in
        // replaceNullStr, except freight.
        logisticCompany = getIntent().getStringExtra(SaleModifyDataAdapter.PARAM_LogisticCompany);
        logisticNo = getIntent().getStringExtra(SaleModifyDataAdapter.PARAM_LogisticNo);
        freight = getIntent().getStringExtra(SaleModifyDataAdapter.PARAM_Freight);
        accountName = getIntent().getStringExtra(SaleModifyDataAdapter.PARAM_LogisticAccountName);
        // Without this extra accountId keeps its "" default, which triggers the default-account
        // lookup further down.
        if (getIntent().hasExtra(SaleModifyDataAdapter.PARAM_LogisticAccountId)) {
          accountId  = getIntent().getStringExtra(SaleModifyDataAdapter.PARAM_LogisticAccountId);
        }

        if (isShowDetail) {
            companyEdit.setText(StringUtil.replaceNullStr(logisticCompany));
            logisticNoEdit.setText(StringUtil.replaceNullStr(logisticNo));
            freightEdit.setText(freight);
            accountView.setText(StringUtil.replaceNullStr(accountName));
            accountView.setState(false, false);
            accountView.setArrawVisible(false);
            accountView.setClickable(false);
            companyEdit.setState(false, false);
            logisticNoEdit.setState(false, false);
            freightEdit.setState(false, false);

            findViewById(R.id.wl_tips).setVisibility(View.GONE);
        } else {
            companyEdit.setText(logisticCompany);
            logisticNoEdit.setText(logisticNo);
            freightEdit.setText(freight);

            // The default is fetched only when the caller supplied no account. The reply arrives
            // later through handle, not as a return value.
            if (StringUtil.isStringEmpty(accountId)) {
                try {
                    business.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                accountView.setText(accountId, accountName);
            }
        }
    }

    @Override
    public void handle(Object data, MessageType action) {
        try {
            if (data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;
                // A failed reply shows the server's message in a dialog; replies to other actions
                // are ignored.
                boolean success = busiData.getData().getBoolean(BusinessData.RP_IsSuccess);
                if (success) {
                    String actName = busiData.getActionName();
                    if ("ACT_querySystemAllDefault".equals(actName)) {
                        JSONObject defaultAccount = busiData.getData().getJSONObject("Data");
                        handleDefaultAccount(defaultAccount);
                    }
                } else {
                    sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void handleDefaultAccount(JSONObject defaultAccount) {
        try {
            // If the key is missing or the list is empty the account stays blank; only the first
            // entry is used.
            if (defaultAccount.has("DefaulstAccountList")) {
                JSONArray defaults = defaultAccount.getJSONArray("DefaulstAccountList");
                if (defaults.length() > 0) {
                    accountId = defaults.getJSONObject(0).getString("AccountId");
                    accountView.setText(accountId, defaults.getJSONObject(0).getString("AccountName"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submit() {
        // Values are re-read from the widgets so the result reflects the user's edits rather than
        // the intent extras.
        logisticCompany = companyEdit.getText();
        logisticNo = logisticNoEdit.getText();
        freight = freightEdit.getText();
        accountId = accountView.getSelectValue();
        accountName = accountView.getText();
        try {
            JSONArray validatorData = new JSONArray();
            // Freight is optional, but when entered it must pass Validator's rule for type 4.
            JSONObject validateItem = new JSONObject().put(Validator.Param_Tip, "运费").put(Validator.Param_MustInput, false)
                    .put(Validator.Param_Value, freight).put(Validator.Param_Type, 4);
            validatorData.put(validateItem);
            JSONObject checkResult = Validator.validatorData(validatorData);
            if(!checkResult.getBoolean(Validator.Param_CanExecute)){
                alert(checkResult.getString(Validator.Param_ErrorMsg));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An account is required only for non-empty, non-zero freight. For example, freight "12.5"
        // with no account shows the toast and stays on screen, while "0" or "" goes through
        // without one.
        if(StringUtil.isStringNotEmpty(freight) && 0 != StringUtil.strToDouble(freight)
                && StringUtil.isStringEmpty(accountId)){
            Toast toast = Toast.makeText(baseAct, "请选择结算账户", Toast.LENGTH_LONG);
            toast.show();
            // Reports the already shown toast to the GrowingIO agent when the agent accepts this
            // method signature.
            if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
                VdsAgent.showToast(toast);
            }
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("WL_Company", logisticCompany);
        intent.putExtra("WL_No", logisticNo);
        intent.putExtra("WL_Fee", freight);
        intent.putExtra("WL_AccountId", accountId);
        intent.putExtra("WL_AccountName", accountName);

        // 20 is a custom result code, so the caller must test for 20 rather than RESULT_OK.
        setResult(20, intent);

        finish();
    }

    private TitleBarView titleBar = null;

    /**
     * Holds the chosen settlement account id; "" means none, and that is the value the empty
     * checks rely on.
     */
    private String accountId = "";
    private DropDownView accountView = null;

    private FormEditText companyEdit = null;
    private FormEditText logisticNoEdit = null;
    private FormEditText freightEdit = null;
}
