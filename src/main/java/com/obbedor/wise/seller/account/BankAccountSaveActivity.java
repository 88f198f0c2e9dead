/*
 * Shows one account's form in one of three modes: new, edit or detail. The mode depends on whether
 * the launching intent carries account_id. Setup fires several asynchronous business queries: the
 * account count, the set-of-books state and, for product type 51, the order configuration. Every
 * reply arrives in handle, which dispatches on the action name. The set-of-books reply drives the
 * rest: it stores state and only then, for an existing account, requests the record, whose fields
 * initFormData copies into the form. Saving validates the form, sends one request guarded by
 * isSaving, reopens the detail view after an edit, and closes while flagging the list to reload.
 */
package com.obbedor.wise.seller.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.warehouse.branch.BranchListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the status toggle, default toggle, delete row and branch
 * dropdown; onClick tells them apart by view id.
 */
public class BankAccountSaveActivity extends BaseActivity implements
        View.OnClickListener {
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    BankAccountBusiness bankAccountBusiness = null;

    boolean readOnly = false;// 是否只读，即详情

    private String logTag = "ReceivePayablesModifyActivity";
    private Context context = null;
    /**
     * Stays empty in new mode. A non-empty value makes getSOBState load the record, makes a
     * successful save reopen the detail view, and is the id removeBankAccount deletes.
     */
    private String accountId = "";

    private TitleBarView titleBar = null;
    private int stopState = 0;// 是否禁用 0,正常,1禁用
    private int defaultState = 0;// 是否默认0正常，1默认
    private ImageView stateImage = null;
    private ImageView defaultImage = null;
    private LinearLayout deleteLayout = null;
    private DropDownView storeDropDown =null;

    private String branchId = "";
    private String branchName = "";
    private FormRemarkEditText remarkEdit = null;
    private FormEditText accountNameEdit = null;
    private FormEditText shortNameEdit = null;
    private FormEditText initAmtEdit = null;
    private FormEditText accountNumberEdit = null;
    private TextView defaultText = null;
    private TextView stateText = null;
    private FormEditText openAccountNameEdit = null;

    private String remark = "";
    private String accountName = "";
    private String accountNumber = "";

    /**
     * Every permission check on this screen (view, add/edit, delete, initial balance) uses this
     * menu id.
     */
    private String menuId = "140201";

    /**
     * Reset to false in handle when the save reply succeeds or when any reply fails, so repeated
     * taps before a reply send no second request.
     */
    private boolean isSaving = false;// 是否已经提交保存账户

    private int accountType = 0;// 账户类型，0为自建账户

    private int pageMode = 1;// 页面模式：1新增，2编辑，3详情
    /**
     * Set in initFormData: a TotalAmt extra of "500" with an initial balance of "200" gives 300,
     * which is added back to the edited initial balance after a save.
     */
    private double otherAccountsAmt;// 总金额减去期初余额后的金额

    /**
     * Set only by the order-configuration reply, and read only when product type is 51, before
     * stopping or deleting the account.
     */
    private boolean isUsedByOnlineStore = false;// 账户是否被电子商城使用
    /**
     * Loaded from OTAccountIsRef. When true, saveAccount requires holder name, bank and account
     * number, and setUIEditable passes it as the second setState argument of those fields.
     */
    private boolean isAccountReferenced = false;// 账户是否参照银行资料

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is given this activity's handler; it is registered only between onResume
        // and onStop.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.activity_bank_account_save);
        // For product type 51, the configuration query runs only while the per-user online-pattern
        // preference is true (true when unset); its reply fills isUsedByOnlineStore.
        if(BusiUtil.getProductType() == 51){
            if (BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey, true))
               try {
                   commonBusiness.queryOrderPlusConfigInfo();
               } catch (JSONException e) {
                   e.printStackTrace();
               }
        }
        context = this;
        // initView relies on the layout set above, since bindViews looks up every widget by id.
        initView();
    }

    private void initView(){
        // Without view permission a long toast is shown and finish is requested.
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(BankAccountSaveActivity.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
            finish();
        }

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        bankAccountBusiness = new BankAccountBusiness(this);

        bindViews();
        // Product type 51 shows the account-holder field and relabels the account-name field as
        // the opening bank.
        if (BusiUtil.getProductType()== 51) {
            openAccountNameEdit.setVisibility(View.VISIBLE);
            accountNameEdit.setLabel("开户银行");
        }

        storeDropDown.setOnClickListener(this);
        if(1 == BusiUtil.getProductType()){
            storeDropDown.setVisibility(View.VISIBLE);
        }

        stateImage.setOnClickListener(this);
        defaultImage.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);

        // The reply sets the default toggle: zero existing accounts turns default on, any other
        // count turns it off.
        try {
            bankAccountBusiness.queryAccountCount();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An account_id extra means detail mode. The form is filled later, once the set-of-books
        // reply arrives and getSOBState calls initField.
        if (getIntent().hasExtra("account_id")) {
            readOnly = true;
            accountId = getIntent().getStringExtra("account_id");
            deleteLayout.setVisibility(View.GONE);
            titleBar.setTitle("账户详细");
            pageMode = 3;

            boolean isCanOperate = true;
            // CanOperate defaults to true; the edit button appears only if it is true and the user
            // has add/edit permission.
            if (getIntent().hasExtra("CanOperate"))
                isCanOperate = getIntent().getBooleanExtra("CanOperate", true);

            if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)&& isCanOperate)
                titleBar.setBtnRightFirst(R.drawable.title_edit_btn,
                    v -> onEditClick(v), "编辑");
        } else {
            pageMode = 1;
            deleteLayout.setVisibility(View.GONE);
            titleBar.setTitle("新增账户");
            // Users past their deadline get the timeout dialog, except on product type 2.
            if(UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2)
                showTimeoutDialog();

            // New accounts start in the user's own branch. Only admins and system branches keep
            // the dropdown visible to change it.
            branchId = UserLoginInfo.getInstances().getBranchId();
            branchName = UserLoginInfo.getInstances().getBranchName();
            storeDropDown.setText(branchId, branchName);
            if(!UserLoginInfo.getInstances().getIsAdmin() && !UserLoginInfo.getInstances().getIsSysBranch())//管理员和系统门店可以修改门店
                storeDropDown.setVisibility(View.GONE);

            setUIEditable(true);
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                v -> onSaveNewClick(v), "保存");
            // Opens the soft keyboard with the window so the user can type into the new form at
            // once.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Without delete permission the delete row is hidden in every mode, whatever the branches
        // above did.
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE))
            deleteLayout.setVisibility(View.GONE);

        // querySOBState must be sent, since its reply is what loads an existing record. This first
        // visibility update runs before the record arrives, so accountType is still 0.
        querySOBState();
        updateInitAmtVisibility();
    }

    private void onEditClick(View v) {
        // When LoginActivity.IsCanEditData is false, edit mode is refused and the detail view
        // stays as it is.
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(BankAccountSaveActivity.this,getResources().getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
            return;
        }
        readOnly = false;
        // Only self-built accounts (type 0) may show the delete row. Other types hide the default
        // and stop rows and the total amount instead.
        if(accountType == 0) {
            if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE))
                deleteLayout.setVisibility(View.VISIBLE);
        } else{
            findViewById(R.id.ll_default_line).setVisibility(View.GONE);
            findViewById(R.id.ll_default).setVisibility(View.GONE);
            findViewById(R.id.stop_top_line).setVisibility(View.GONE);
            findViewById(R.id.stop_line).setVisibility(View.GONE);
            findViewById(R.id.total_Amt).setVisibility(View.GONE);
        }
        titleBar.setTitle("编辑账户");
        pageMode = 2;

        TextView labelTxt = findViewById(R.id.is_state_label);
        labelTxt.setText("开启");
        // Makes the branch dropdown selectable again, showing the branch loaded with the record.
        storeDropDown.setText(branchName, true);
        setUIEditable(true);

        // Runs after setUIEditable so that fields whose loaded value was empty start blank for
        // input.
        clearEmptyFields();

        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, view -> onSaveEditClick(view), "保存");
        updateInitAmtVisibility();

        // Puts the cursor in the short-name box and asks for the keyboard, since that field is
        // editable for self-built accounts.
        this.shortNameEdit.getTxtValue().requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(shortNameEdit.getTxtValue(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Edit and new saves share saveAccount; the request tells them apart by whether accountId is
     * empty.
     */
    private void onSaveEditClick(View v){
        saveAccount();
    }

    private void onSaveNewClick(View v) {
        saveAccount();
    }

    /**
     * 更新期初的显示状态
     */
    private void updateInitAmtVisibility() {
        // Without initial-balance permission, the field shows only in the detail view of a type-0
        // account. The detail view is recognised by the title text, so changing that title string
        // changes this result. With permission, it shows for any type-0 account.
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_ACCOUNT)) {
            if(!titleBar.getTxtTitle().getText().equals("账户详细") || accountType != 0)
                initAmtEdit.setVisibility(View.GONE);
            else
                initAmtEdit.setVisibility(View.VISIBLE);
        } else {
            if(accountType==0)
                initAmtEdit.setVisibility(View.VISIBLE);
            else
                initAmtEdit.setVisibility(View.GONE);
        }
    }

    /**
     * 清空无数据的编辑框
     */
    private void clearEmptyFields(){
        // Blanks each box whose stored value is empty, so the user edits from an empty field
        // rather than from what detail mode displayed.
        if(StringUtil.isStringEmpty(remark))
            remarkEdit.setText("");
        if(StringUtil.isStringEmpty(accountName))
            accountNameEdit.setText("");
        if(StringUtil.isStringEmpty(accountNumber))
            accountNumberEdit.setText("");
    }

    private void bindViews() {
        deleteLayout = (LinearLayout) findViewById(R.id.delete_bank_account);
        stateImage = (ImageView) findViewById(R.id.state_image);
        defaultImage = (ImageView) findViewById(R.id.default_img);
        storeDropDown = (DropDownView)findViewById(R.id.stores);

        // 初始化表单
        remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
        accountNameEdit = (FormEditText) findViewById(R.id.accountName);
        shortNameEdit = (FormEditText) findViewById(R.id.accountShortName);
        initAmtEdit = (FormEditText) findViewById(R.id.initAmt);
        accountNumberEdit = (FormEditText) findViewById(R.id.accountNumber);
        defaultText = (TextView) findViewById(R.id.is_default_text);
        stateText = (TextView) findViewById(R.id.is_state_text);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        openAccountNameEdit = (FormEditText) findViewById(R.id.openaccountName);
    }

    /**
     * 初始化，设置各输入框的可编辑状态。
     * 参数说明 editable：true,正常可编辑输入，false,不可编辑
     */
    public void setUIEditable(boolean editable) {
        // The total-amount field is not bound in bindViews, so it is looked up on each call.
        FormEditText totalAmtEdit = (FormEditText) findViewById(R.id.total_Amt);

        if (editable) {
            // In editable mode, type-0 accounts unlock branch, short name, initial balance and
            // both toggles. Other types only hide the initial balance. The bank fields and remark
            // become editable for every type.
            if(accountType == 0) {
                storeDropDown.setState(true, false);
                shortNameEdit.setState(true, true);
                initAmtEdit.setState(true, false);
                defaultImage.setVisibility(View.VISIBLE);
                defaultText.setVisibility(View.GONE);
                findViewById(R.id.is_default_text_ll).setVisibility(View.GONE);

                stateImage.setVisibility(View.VISIBLE);
                stateText.setVisibility(View.GONE);

                defaultImage.setClickable(true);
                stateImage.setClickable(true);
                initAmtEdit.setVisibility(View.VISIBLE);

                initAmtEdit.setState(true, false);

                totalAmtEdit.setVisibility(View.GONE);
            }else{
                initAmtEdit.setVisibility(View.GONE);
            }
            accountNameEdit.setState(true, isAccountReferenced);
            accountNumberEdit.setState(true, isAccountReferenced);
            remarkEdit.setCanEdit(true);
            openAccountNameEdit.setState(true,isAccountReferenced);
        } else {
            storeDropDown.setState(false, false);
            remarkEdit.setCanEdit(false);
            accountNameEdit.setState(false, false);
            shortNameEdit.setState(false, true);
            initAmtEdit.setState(false, false);
            accountNumberEdit.setState(false, false);

            defaultImage.setVisibility(View.GONE);
            defaultText.setVisibility(View.VISIBLE);
            findViewById(R.id.is_default_text_ll).setVisibility(View.VISIBLE);

            stateImage.setVisibility(View.GONE);
            stateText.setVisibility(View.VISIBLE);

            defaultImage.setClickable(false);
            stateImage.setClickable(false);
            initAmtEdit.setVisibility(View.VISIBLE);
            totalAmtEdit.setVisibility(View.VISIBLE);
            openAccountNameEdit.setState(false,false);
        }
    }

    /**
     * 保存账户
     */
    private void saveAccount() {
        try {
            String strAccountname = accountNameEdit.getText();
            String strAccountnumber = accountNumberEdit.getText();
            String strInitAmt = initAmtEdit.getText();
            String strRemark = remarkEdit.getText().toString();
            String strShortName = shortNameEdit.getText();
            String strOpenAccountName = openAccountNameEdit.getText();

            JSONArray arr = new JSONArray();
            // The short name is validated under the tip "账户名称" and is always required.
            arr.put(new JSONObject().put(Validator.Param_Tip, "账户名称")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, strShortName));
            //账户期初余额校验
            if(StringUtil.isStringNotEmpty(strInitAmt)){
                arr.put(new JSONObject().put(Validator.Param_Tip, "期初余额") // 金额框验证
                        .put(Validator.Param_MustInput, false).put(Validator.Param_Value, strInitAmt)
                        .put(Validator.Param_Type, 10));
            }
            if (isAccountReferenced) {   //只有当参照银行资料后才检验(开户银行，开户姓名,银行账号不为空校验)
                arr.put(new JSONObject().put(Validator.Param_Tip, "开户姓名")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, strOpenAccountName));
                arr.put(new JSONObject().put(Validator.Param_Tip, "开户银行")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, strAccountname));
                arr.put(new JSONObject().put(Validator.Param_Tip, "银行账号")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, strAccountnumber));
            }
            JSONObject validatorJson = Validator.validatorData(arr);

            // The validator returns whether the save may proceed, plus an error message; that
            // message is alerted and nothing is sent.
            if (!validatorJson.getBoolean(Validator.Param_CanExecute)) {
                alert(validatorJson.getString(Validator.Param_ErrorMsg));
                return;
            }

            // A stopped account cannot be the default. Stopping clears default in onClick, but the
            // default toggle can be switched on again afterwards, so this check is still needed.
            if (1 == stopState&&1 == defaultState) {
                alert(getResources().getString(R.string.default_account_stop_tip));
                return;
            }
            if (StringUtil.isStringEmpty(branchId)) {
                alert("请选择所属门店");
                return;
            }

            // Self-built accounts may not take either payment name. The comparison uses the
            // trimmed short name, and the trimmed name is what gets sent.
            if (strShortName.trim().equals("支付宝支付") && accountType==0){
                alert(getResources().getString(R.string.edit_zfb_tip));
                return;
            }
            if (strShortName.trim().equals("微信支付") && accountType==0){
                alert(getResources().getString(R.string.edit_wx_tip));
                return;
            }

            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            String userId = UserLoginInfo.getInstances().getUserId();

            // state is the set-of-books state stored by getSOBState. isSaving blocks a second
            // request until handle sees the reply.
            if(!isSaving){
                isSaving = true;
                bankAccountBusiness.saveAccount(branchId,
                        defaultState,
                        accountId,
                        strAccountnumber,
                        contactId,
                        sobId,
                        strAccountname,
                        strShortName.trim(),
                        strInitAmt,
                        stopState,
                        strRemark,
                        userId,
                        state,
                        strOpenAccountName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The record reply reaches initFormData through handle.
     */
    public void initField() {
        try {
            bankAccountBusiness.queryAccountById(accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getString throws JSONException for any missing required key, and handle catches it, leaving
     * the form partly filled. The optional keys are guarded with has().
     */
    public void initFormData(BusinessData data) throws JSONException {
        JSONObject json = data.getData().getJSONObject(
                BusinessData.PARAM_DATA);
        remark = json.getString(BankAccountListAdapter.PARAM_AccountRemark);
        if(json.has("OTAccountIsRef"))
            isAccountReferenced = json.getBoolean("OTAccountIsRef");
        remarkEdit.setText(remark);
        accountName = json.getString(BankAccountListAdapter.PARAM_AccountName);
        accountType = StringUtil.StringToInt(json.getString(BankAccountListAdapter.PARAM_AccountType));//账户类型
        accountNameEdit.setText(StringUtil.replaceNullStr(accountName));
        shortNameEdit.setText(json.getString(BankAccountListAdapter.PARAM_AccountSimpleName));

        if(json.has("BankAccountName"))
              openAccountNameEdit.setText(json.getString("BankAccountName"));
        else openAccountNameEdit.setText("无");

        //获取期初余额
        String initAmtStr = "";
        if(json.has(BankAccountListAdapter.PARAM_InitAmtStr))
            initAmtStr = json.getString(BankAccountListAdapter.PARAM_InitAmtStr);

        // The total balance comes from the launching intent, not the record. With no TotalAmt
        // extra it counts as 0, so an initial balance of 200 gives otherAccountsAmt -200.
        String otherAmtStr = getIntent().hasExtra("TotalAmt") ? getIntent().getStringExtra("TotalAmt") : "0";
        otherAccountsAmt =  StringUtil.doubleStrToDouble(otherAmtStr) -  StringUtil.doubleStrToDouble(initAmtStr);

        initAmtEdit.setText(initAmtStr);

        accountNumber = json.getString(BankAccountListAdapter.PARAM_AccountNumber);
        accountNumberEdit.setText(StringUtil.replaceNullStr(accountNumber));

        branchId = json.getString(BranchListAdapter.PARAM_BranchId);
        branchName = json.getString(BranchListAdapter.PARAM_BranchName);
        defaultState = StringUtil.StringToInt(json.getString(BankAccountListAdapter.PARAM_DefaultOption));

        stopState = StringUtil.StringToInt(json.getString(BankAccountListAdapter.PARAM_IsStop));
        TextView labelTxt = findViewById(R.id.is_state_label);
        labelTxt.setText("状态");
        // Only a default flag of 1 shows as on; any other value shows off.
        if (1 == defaultState) {
            defaultImage.setImageResource(R.drawable.able);
            defaultText.setText("启用");
        } else {
            defaultImage.setImageResource(R.drawable.unable);
            defaultText.setText("停用");
        }
        // Product type 2 also shows the account as stopped when payEndState is 3, even if
        // stopState is 0.
        if(BusiUtil.getProductType() == 2){
            if(stopState ==0 && 3 != payEndState){
                stateImage.setImageResource(R.drawable.able);
                stateText.setText("启用");
            }else{
                stateImage.setImageResource(R.drawable.unable);
                stateText.setText("停用");
            }
        }else{
            if (stopState == 0) {
                stateImage.setImageResource(R.drawable.able);
                stateText.setText("启用");
            } else {
                stateImage.setImageResource(R.drawable.unable);
                stateText.setText("停用");
            }
        }

        // In detail mode the record locks the form; in edit mode readOnly is false, so the fields
        // stay editable.
        if (readOnly) {
            storeDropDown.setText(branchName, false);
            setUIEditable(false);

        }
        //年初余额不为0 显示期初余额，为0就隐藏期初余额
        FormEditText totalAmtEdit = (FormEditText) findViewById(R.id.total_Amt);
        // The total row always becomes visible here and shows the intent's TotalAmt, or is blank
        // without it.
        totalAmtEdit.setVisibility(View.VISIBLE);
        totalAmtEdit.setText(getIntent().hasExtra("TotalAmt") ? getIntent().getStringExtra("TotalAmt") : "");
        // The initial balance is hidden when it parses to 0, locked in every mode, and hidden for
        // any non-self-built account.
        if(StringUtil.strToDouble(initAmtStr) != 0)
            initAmtEdit.setVisibility(View.VISIBLE);
        else
            initAmtEdit.setVisibility(View.GONE);
        initAmtEdit.setState(false,false);

        if(accountType != 0){//只有自建账户才显示期初余额
            initAmtEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the list's reload flag before finishing, so the list refreshes its data.
     */
    public void backReload() {
        // finish,并调用reload方法,刷新列表数据
        BaseListActivity.isRunReloadOnce = true;
        finish();
    }

    @Override
    public void handle(Object data, MessageType messageType) {
         try {
             if (data instanceof BusinessData) {
                 BusinessData busData = (BusinessData) data;

                 if (busData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                     if ("LoadBusiness.QueryAccountById".equals(busData.getActionName())) {
                         initFormData(busData);
                     } else if ("LoadBusiness.SaveAccount".equals(busData
                             .getActionName())) {//保存账户
                         isSaving = false;
                         AndroidUtil.showToastMessage(this, busData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);

                         // After editing an existing account, the detail view is reopened with a
                         // recalculated total: with otherAccountsAmt 300 and a new initial balance
                         // of 250, TotalAmt becomes "550.0". A new account only closes.
                         if (StringUtil.isStringNotEmpty(accountId)) {
                             Intent intent = new Intent();
                             intent.putExtra("account_id", accountId);
                             intent.putExtra("TotalAmt",Double.toString(otherAccountsAmt + StringUtil.doubleStrToDouble(initAmtEdit.getText())));
                             intent.setAction(WiseActions.AddBankAccount_Action);
                             startActivity(intent);
                         }
                         backReload();// 调用列表刷新数据,并finish该界面
                     } else if ("LoadBusiness.RemoveAccount".equals(busData
                             .getActionName())) {
                         AndroidUtil.showToastMessage(baseAct, busData.getData()
                                 .getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                         backReload();// 调用列表刷新数据,并finish该界面
                     } else if (CommonBusiness.ACT_QueryOrderPlusConfigInfo.equals(busData.getActionName())) { //查询订单配置中使用的账户
                        // Both configuration values are comma-separated id lists; missing or empty
                        // ones are skipped.
                        String cdAccountId = "";
                        String otAccountId = "";
                        JSONObject dataJson = busData.getData().getJSONObject("Data");

                        if(dataJson.has("CdAccountId"))
                            cdAccountId = dataJson.getString("CdAccountId");
                        if(dataJson.has("OtAccountId"))
                            otAccountId = dataJson.getString("OtAccountId");

                        String [] cdAccountIds = null;
                        String [] otAccountIds = null;

                        if(StringUtil.isStringNotEmpty(cdAccountId))
                            cdAccountIds = cdAccountId.split(",");

                        if(StringUtil.isStringNotEmpty(otAccountId))
                            otAccountIds = otAccountId.split(",");

                        // The current accountId is matched case-insensitively against both lists.
                        // A match sets the flag; nothing here clears it.
                        if(cdAccountIds != null){
                            for(String accountId2:cdAccountIds){
                                if(accountId2.toLowerCase().equals(accountId.toLowerCase()) )
                                    isUsedByOnlineStore = true;
                            }
                        }
                        if(otAccountIds != null){
                            for(String accountId2:otAccountIds){
                                if(accountId2.toLowerCase().equals(accountId.toLowerCase()) )
                                    isUsedByOnlineStore = true;
                            }
                        }
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busData.getActionName())) {//获取账套状态
                        getSOBState(busData);
                    }else if("LoadBusiness.QueryAccountCount".equals(busData.getActionName())){
                         // The count reply overwrites defaultState, so the toggle reflects whether
                         // other accounts already exist.
                         int accountCount= busData.getData().getInt(BusinessData.PARAM_DATA);
                         if(accountCount == 0){
                             defaultState = 1;//没有账户时默认设为默认账户
                             defaultImage.setImageResource(R.drawable.able);
                         }
                         else {
                             defaultState = 0;//已有账户时不设为默认账户
                             defaultImage.setImageResource(R.drawable.unable);
                         }
                    }
                 } else {
                     // Any failed reply re-enables saving, whichever request it answers.
                     isSaving = false;
                     // The switch-mode prompt appears only for a failed save in online mode when
                     // login_flag is false and the message equals this exact network-error text.
                     // Every other failure is shown as a dialog.
                     if (!login_flag
                             && BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)
                             && "LoadBusiness.SaveAccount".equals(busData.getActionName())
                             && "网络连接失败，请检查网络设置!".equals(busData.getData().getString(BusinessData.RP_Message))){
                         //在线模式下网络连接失败时，提示切换到兼容模式
                         confirm("当前为在线模式", getResources().getString(R.string.internet_link_error),
                                 "切换至兼容模式", "关闭",
                                 (dialog, which) -> onSwitchToCompatibleConfirm(dialog, which), null);
                     }
                     else{
                         sendMessageToActivity(
                                 busData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
                     }
                 }
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }
    }

    private void onSwitchToCompatibleConfirm(DialogInterface dialog, int which) {
        AndroidUtil.showToastMessage(baseContext, "已切换至兼容模式",Toast.LENGTH_LONG);
        // Stores false in the per-user online-pattern preference, which onCreate reads before
        // sending the configuration query.
        BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
        ((TitleBarView)findViewById(R.id.titleBar)).setTopView();
    }

    //获取账套状态
    public void getSOBState(BusinessData busData) throws JSONException{
        // The stored state is sent with the save request. The record is loaded only after this
        // reply, so detail and edit forms wait for it.
        state = busData.getData().getInt(BusinessData.PARAM_DATA);
        if(StringUtil.isStringNotEmpty(accountId)){      //为空是在新增页面,不加载下面内容了
            initField();
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The click is passed to VdsAgent before it is handled.
        VdsAgent.onClick(this, view);
        int vId = view.getId();
        if (vId == R.id.state_image) {
            // Stopping an account also switches its default flag off. Confirmation is needed first
            // when it is used by the online store on product type 51.
            if (stopState == 0) {
                // In edit mode, stopping is refused outside online pattern; re-enabling is
                // allowed.
                if (!BusiUtil.isOnlinePattern() && pageMode == 2) {
                    showToastMessage(getResources().getString(R.string.notOnline_pattern));
                    return;
                }
                if(BusiUtil.getProductType() == 51 && isUsedByOnlineStore){//账户被电子商城使用，则提示
                    confirm(getResources().getString(R.string.account_used_of_onlineStore_stop), (dialog, which) -> onStopConfirm(dialog,which));
                }else{
                    stateImage.setImageResource(R.drawable.unable);
                    stopState = 1;
                    defaultImage.setImageResource(R.drawable.unable);
                    defaultState = 0;
                }
            } else {
                // Re-enabling only clears the stop flag; it does not restore the default flag.
                stateImage.setImageResource(R.drawable.able);
                stopState = 0;
            }
        } else if (vId == R.id.default_img) {
            if (1 == defaultState) {
                defaultImage.setImageResource(R.drawable.unable);
                defaultState = 0;
            } else {
                defaultImage.setImageResource(R.drawable.able);
                defaultState = 1;
            }
        } else if (vId == R.id.delete_bank_account) {
            // Deletion needs online pattern. Both confirmations send the same remove request, and
            // its successful reply closes the screen through backReload.
            if (!BusiUtil.isOnlinePattern()) {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
                return;
            }
            if(BusiUtil.getProductType() == 51 && isUsedByOnlineStore)
                confirm(getResources().getString(R.string.account_used_of_onlineStore), (dialog, which) -> onDeleteUsedAccountConfirm(dialog,which));
            else
                confirm(getResources().getString(R.string.delete_account_tip),
                (dialog, which) -> onDeleteConfirm(dialog,which));
        }
        else if(vId ==R.id.stores){
            // The branch picker opens only while editable. Request code 0 must match the check in
            // onActivityResult.
            if (!readOnly) {
                Intent intent = new Intent();
                intent.putExtra("SelectedId", branchId);
                intent.putExtra("Name", branchName);
                intent.putExtra("ClassType", WiseActions.AddBankAccount_Action);
                intent.setAction(WiseActions.CommonSelect_Action);
                startActivityForResult(intent, 0);
            }
        }
    }

    private void onStopConfirm(DialogInterface dialog, int which) {
        stateImage.setImageResource(R.drawable.unable);
        stopState = 1;
        defaultImage.setImageResource(R.drawable.unable);
        defaultState = 0;
    }

    private void onDeleteUsedAccountConfirm(DialogInterface dialog, int which) {
        try {
            bankAccountBusiness.removeBankAccount(accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onDeleteConfirm(DialogInterface dialog, int which) {
        try {
            bankAccountBusiness.removeBankAccount(accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only result code 1 from the picker replaces the branch; cancelling keeps the current
        // one.
        if (requestCode == 0 && resultCode == 1) {
            branchId = data.getStringExtra("SelectedId");
            branchName = data.getStringExtra("Name");
            storeDropDown.setText(branchName, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The accelerometer listener is registered here and removed in onStop, so shake detection
        // works only while the screen is visible.
        if (sensorManager != null)
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
    }

    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);

        // The help module follows pageMode; any value other than 1 or 2 opens the detail help.
        if (1 == pageMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_Add);
        } else if (2 == pageMode) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_Edit);
        } else {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_Detail);
        }
        startActivity(intent);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 10 opens the help page unless IsOpenHelpPage is already set; other message
            // codes are ignored.
            switch (msg.what) {
                case 10:
                    if (!IsOpenHelpPage) {// 防止重复点击，打开多个帮助中心
                        shakeAction();
                    }
                    break;
            }
        }
    };
}
