/*
 * Screen for entering a new transfer between two bank accounts, or for showing a saved one
 * read-only. A non-empty "TranId" intent extra selects the read-only detail mode, otherwise
 * new-entry mode. Business calls reply asynchronously through handle, which dispatches on the
 * action name. The account-set state reply reaches getSOBState; in detail mode it then loads the
 * record through initField, and initFormData locks every field. Account and handler pickers return
 * through onActivityResult by request code. The saving flag blocks a second submit until a save
 * reply arrives.
 */
package com.obbedor.wise.seller.activity.bank;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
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
import com.obbedor.app.core.common.CommonUtil;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BankAccountTranListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountTransferSaveActivity extends BaseActivity implements View.OnClickListener{

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	BankAccountBusiness bankAccountBusiness = null;
	private Context context = null;
	/**
	 * Empty for a new transfer. When filled from the "TranId" extra it selects detail mode, and it
	 * is the id used to load the record, to delete it, and to pick the help module.
	 */
	private String tranId = "";
	/**
	 * Set from the loaded record's CreateUserId together with busiUserId, and passed to the
	 * write-off permission check before a delete.
	 */
	private String createUserId = "";
	private String busiUserId = "";
	private TitleBarView titleBar = null;
	/**
	 * Menu id passed with PERM_WB to BusiUtil.getPermByMenuId, both for showing the delete button
	 * and for allowing the delete.
	 */
	private String menuId = "110204";
	/**
	 * "1" means the transfer-out account pays the fee and "2" the transfer-in account, matching
	 * the labels set in initFormData; the image toggle flips between the two.
	 */
	private String feeType = "1";
	private ImageView feeTypeImage = null;
	/**
	 * Both branch ids start as the login branch, so the handler picker works before any account is
	 * picked. The account pickers replace them with the chosen account's BranchId.
	 */
	private String outBranchId = "";
	private String inBranchId = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shaking the device sends message 10 to shakeHandler, which opens the help page.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.account_tran_save);
		context = this;
		initViews();
	}

	private void initViews()
	{
		outBranchId = UserLoginInfo.getInstances().getBranchId();
		inBranchId = UserLoginInfo.getInstances().getBranchId();
		feeTypeImage = (ImageView)findViewById(R.id.feeType);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		bankAccountBusiness = new BankAccountBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		// Mode choice: only new-entry mode gets the save button and the request for system
		// defaults.
		tranId = getIntent().getStringExtra("TranId");
		if(StringUtil.isStringNotEmpty(tranId)) {
			titleBar.setTitle("转账详细");
		}else{
			titleBar.setTitle("新增转账");
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							submitSave();
						}
					}, "保存");
			try {
				// The reply arrives in handle as ACT_querySystemAllDefault and prefills both
				// accounts via fillDefaultAccount.
				saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		findViewById(R.id.in_account).setOnClickListener(this);
		findViewById(R.id.out_account).setOnClickListener(this);
		findViewById(R.id.tranUser).setOnClickListener(this);
		
		// The state reply is handled in getSOBState, which is what loads the record in detail
		// mode, so no separate load call is made here.
		querySOBState();
		
		((DropDownView)findViewById(R.id.outDate)).setText(CommonUtil.getNowDateStr());
		
		((DropDownView)findViewById(R.id.inDate)).setText(CommonUtil.getNowDateStr());
		
		feeTypeImage.setOnClickListener(feeTypeClickListener);
	}

	/**
	 * True from the moment a save request is sent until handle gets a save success or any failure
	 * reply; submitSave sends nothing while it is set.
	 */
	private boolean saving = false;

	/**
	 * Toggles feeType between "1" and "2" and swaps the image to match. In detail mode the image
	 * is hidden, so it cannot be toggled there.
	 */
	private View.OnClickListener feeTypeClickListener = new View.OnClickListener() {

		@Override
		@Instrumented
		public void onClick(View view) {
			VdsAgent.onClick(this, view);
			if(view.getId() == R.id.feeType){
				if("1".equals(feeType)){
					feeType = "2";
					feeTypeImage.setImageResource(R.drawable.in_pay);
				}else{
					feeType = "1";
					feeTypeImage.setImageResource(R.drawable.out_pay);
				}
			}
		}
	};
	
	/**
	 * Checks run in order and stop at the first failure: the Validator rules (accounts and handler
	 * required, amount required, fee optional), then distinct accounts, then date order, then the
	 * saving guard. Only then is the transfer sent to BankAccountBusiness.
	 */
	private void submitSave()
	{
		try
		{
			String outAccountId = ((DropDownView)findViewById(R.id.out_account)).getSelectValue();
			String inAccountId = ((DropDownView)findViewById(R.id.in_account)).getSelectValue();
			String tranAmt = ((FormEditText)findViewById(R.id.tranAmt)).getText();
			String feeAmt = ((FormEditText)findViewById(R.id.feeAmt)).getText();
			String tranUserId = ((DropDownView)findViewById(R.id.tranUser)).getSelectValue();
			JSONArray validateLst = new JSONArray();
			validateLst.put(new JSONObject()
			.put(Validator.Param_Tip, "转出账户")
			.put(Validator.Param_MustInput,true)
			.put(Validator.Param_Value,outAccountId)
			.put(Validator.Param_FieldType, 2));
			
			validateLst.put(new JSONObject()
			.put(Validator.Param_Tip, "转入账户")
			.put(Validator.Param_MustInput,true)
			.put(Validator.Param_Value,inAccountId)
			.put(Validator.Param_FieldType, 2));
			
			validateLst.put(new JSONObject()
			.put(Validator.Param_Tip, "金额")
			.put(Validator.Param_MustInput,true)
			.put(Validator.Param_Value,tranAmt)
			.put(Validator.Param_Type, 10));

			validateLst.put(new JSONObject()
			.put(Validator.Param_Tip, "手续费")
			.put(Validator.Param_MustInput,false)
			.put(Validator.Param_Value,feeAmt)
			.put(Validator.Param_Type, 4));

			validateLst.put(new JSONObject()
			.put(Validator.Param_Tip, "经手人")
			.put(Validator.Param_MustInput,true)
			.put(Validator.Param_Value,tranUserId)
			.put(Validator.Param_FieldType, 2));

			JSONObject validateRet = Validator.validatorData(validateLst);
			if(!validateRet.getBoolean(Validator.Param_CanExecute)){
				alert(validateRet.getString(Validator.Param_ErrorMsg));
			}else if(outAccountId.equals(inAccountId)){
				alert("转出账户和转入账户不能为同一账户！");
			}else {
				String remark = ((FormRemarkEditText) findViewById(R.id.remark)).getText();
				String outDate = ((DropDownView) findViewById(R.id.outDate)).getText();
				String inDate = ((DropDownView) findViewById(R.id.inDate)).getText();
				// Plain string comparison. A compareTo result of 1 or more means outDate sorts
				// after inDate and is rejected, while equal dates pass.
				if (StringUtil.isStringNotEmpty(outDate)
						&& StringUtil.isStringNotEmpty(outDate)
						&& (outDate.compareTo(inDate) >= 1)) {
					alert("转出时间不能大于到账时间");
					return;
				}

				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				// This local holds the logged-in user as creator of the new record and hides the
				// field of the same name, which is only filled in detail mode.
				String createUserId = UserLoginInfo.getInstances().getUserId();
				String branchId = UserLoginInfo.getInstances().getBranchId();
				// avoid submitting the same transfer twice
				if(!saving)
				{
					saving = true;
					bankAccountBusiness.saveAccountTran(branchId,outAccountId,
							inAccountId,tranAmt,contactId,sobId,feeType,feeAmt,remark,outDate,inDate,tranUserId,createUserId);
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void initField()
	{
		try {
			// The reply comes back to handle as ACT_Account_QueryAccountTran and is rendered by
			// initFormData.
			bankAccountBusiness.queryAccountTran(tranId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void initFormData(BusinessData busiData) throws JSONException
	{
		// Copies the response's data object into a fresh JSONObject, which the field reads below
		// use.
		String jsonStr = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).toString();
		JSONObject jsonData = new JSONObject(jsonStr);
		String outBranchName = BusiUtil.getValue(jsonData,"OutBranchName");
		String accountName = BusiUtil.getValue(jsonData,BankAccountTranListAdapter.PARAM_OutAccountName);
		// Account labels combine branch name and account name via BusiUtil.getNowVersionStr; the
		// same is done for the in-account below.
		accountName = BusiUtil.getNowVersionStr(outBranchName, accountName);
		((DropDownView)findViewById(R.id.out_account)).setText(accountName,false);
		((DropDownView)findViewById(R.id.out_account)).setState(false,false);
		((DropDownView)findViewById(R.id.out_account)).setClickable(false);

		String inBranchName = BusiUtil.getValue(jsonData,"InBranchName");
		String inAccountName = BusiUtil.getValue(jsonData,BankAccountTranListAdapter.PARAM_InAccountName);
		inAccountName = BusiUtil.getNowVersionStr(inBranchName, inAccountName);
		((DropDownView)findViewById(R.id.in_account)).setText(inAccountName,false);
		((DropDownView)findViewById(R.id.in_account)).setState(false,false);
		((DropDownView)findViewById(R.id.in_account)).setClickable(false);

		((FormEditText)findViewById(R.id.tranAmt)).setText(
				StringUtil.parseMoneySplitView(jsonData.getString(BankAccountTranListAdapter.PARAM_TranAmt),BaseActivity.MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.tranAmt)).setState(false,false);

		((FormRemarkEditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(jsonData.getString(BankAccountTranListAdapter.PARAM_TranRemark)));
		((FormRemarkEditText)findViewById(R.id.remark)).setCanEdit(false);

		((DropDownView)findViewById(R.id.outDate)).setText(jsonData.getString(BankAccountTranListAdapter.PARAM_OutDate),false);
		((DropDownView)findViewById(R.id.outDate)).setState(false,false);
		((DropDownView)findViewById(R.id.outDate)).setClickable(false);
		((DropDownView)findViewById(R.id.outDate)).setEnabled(false);

		((DropDownView)findViewById(R.id.inDate)).setText(jsonData.getString(BankAccountTranListAdapter.PARAM_InDate),false);
		((DropDownView)findViewById(R.id.inDate)).setState(false,false);
		((DropDownView)findViewById(R.id.inDate)).setClickable(false);

		((DropDownView)findViewById(R.id.tranUser)).setText(jsonData.getString("TranUserName"),false);
		((DropDownView)findViewById(R.id.tranUser)).setState(false,false);
		((DropDownView)findViewById(R.id.tranUser)).setClickable(false);

		((FormEditText)findViewById(R.id.feeAmt)).setText(StringUtil.parseMoneySplitView(jsonData.getString(BankAccountTranListAdapter.PARAM_FeeAmt),
				BaseActivity.MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.feeAmt)).setState(false,false);

		// Overwrites the default with the stored fee payer, so the label below shows the saved
		// choice.
		feeType = jsonData.getString(BankAccountTranListAdapter.PARAM_FeeType);
		TextView feeTypeStr = (TextView)findViewById(R.id.feeType_str);
		((TextView)findViewById(R.id.feeType_label)).setTextColor(getResources().getColor(R.color.detail_label));
		if("1".equals(feeType)){
			feeTypeImage.setImageResource(R.drawable.out_pay);
			feeTypeStr.setText("转出账户支付");
		}else{
			feeTypeImage.setImageResource(R.drawable.in_pay);
			feeTypeStr.setText("转入账户支付");
		}
		// Swaps the clickable fee toggle for a fixed text label, keeping the record read-only.
		feeTypeImage.setVisibility(View.GONE);
		findViewById(R.id.ll_feeType_str).setVisibility(View.VISIBLE);

		String isWriteBack = BusiUtil.getValue(jsonData,SaleModifyDataAdapter.PARAM_WriteBack);
		boolean canOperate = true;
		// A missing "CanOperate" extra counts as true; only an explicit false hides the delete
		// button.
		if(getIntent().hasExtra("CanOperate")) {
			canOperate = getIntent().getBooleanExtra("CanOperate", true);
		}

		// The delete button appears only when WriteBack is "0", operation is allowed, and the menu
		// grants PERM_WB; every other case hides it.
		if("0".equals(isWriteBack)
				&& canOperate
				&& BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_WB))
		{
			findViewById(R.id.delete_trans).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_trans).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_trans).setVisibility(View.GONE);
		}

		findViewById(R.id.create_info).setVisibility(View.VISIBLE);
		String createUserName = BusiUtil.getValue(jsonData, "CreateUserName");
		String createDate = BusiUtil.getValue(jsonData, "CreateDate");
		FormEditText et_CreateUserName = (FormEditText) findViewById(R.id.createUser);
		FormEditText et_CreateDate = (FormEditText) findViewById(R.id.createDate);
		et_CreateUserName.setText(createUserName);
		et_CreateDate.setText(StringUtil.formatDateTime(createDate));
		et_CreateUserName.setState(false, false);
		et_CreateDate.setState(false, false);

		// Kept for the permission check in onClick when deleting.
		createUserId = BusiUtil.getValue(jsonData,"CreateUserId");
		busiUserId = BusiUtil.getValue(jsonData,"BusiUserId");
	}
	
	public void goBack()
	{
		finish();
	}

	/**
	 * Setting the flag before finish makes the list screen reload once on return.
	 */
	public void backReload(){
		//- 返回刷新列表
		BaseListActivity.isRunReloadOnce = true;
		finish();
	}

	@Override
	public void handle(Object busiData, MessageType type)
	{
		try {
			// Replies that are not BusinessData are ignored, and any JSON error is only printed.
			if(busiData instanceof BusinessData) {
				BusinessData bData = (BusinessData) busiData;
				if(bData.getData().getBoolean(BusinessData.RP_IsSuccess) == true)
				{
					if(BankAccountBusiness.ACT_Account_QueryAccountTran.equals(bData.getActionName()))
					{
						initFormData(bData);
					}
					else if(BankAccountBusiness.ACT_Account_SaveAccountTran.equals(bData.getActionName()))
					{
						String msg = bData.getData().getString(BusinessData.RP_Message);
						Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
						if (!(toast instanceof Toast)){
							toast.show();
						}else{
							VdsAgent.showToast(toast);
						}
						// A successful save flags the list for one reload, clears saving and
						// closes the screen.
						BaseListActivity.isRunReloadOnce = true;
						saving = false;
						goBack();
					}
					else if(BankAccountBusiness.ACT_Account_RemoveAccountTran.equals(bData.getActionName()))
					{
						AndroidUtil.showToastMessage(this,bData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						BaseListActivity.isRunReloadOnce = true;
						// After removal the screen stays open, but the delete button is hidden so
						// the removal cannot be sent again.
						findViewById(R.id.delete_trans).setVisibility(View.GONE);
					}
					else if("ACT_querySystemAllDefault".equals(bData.getActionName()))
					{
						JSONObject data = bData.getData().getJSONObject("Data");
						fillDefaultAccount(data);
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName()))
					{
						getSOBState(bData);
					}
				}else{
					// Any failed reply clears saving, so the user can retry after the message
					// dialog, even when the failure was not a save.
					saving = false;
					sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	private void fillDefaultAccount(JSONObject data)
	{
		try {
			// The key is read exactly as spelled. A reply without it leaves the fields unchanged.
			if(!data.has("DefaulstAccountList"))
				return;

			JSONArray accountList = data.getJSONArray("DefaulstAccountList");

			if(accountList.length()>0)
			{
				// Only the first default account is used, and it fills both the out and in fields.
				// The handler default follows only when its id is non-empty.
				String accountId = accountList.getJSONObject(0).getString("AccountId");
				String accountName = accountList.getJSONObject(0).getString("AccountName");
				((DropDownView)findViewById(R.id.out_account)).setText(accountId, accountName);
				((DropDownView)findViewById(R.id.in_account)).setText(accountId, accountName);
				if(StringUtil.isStringNotEmpty(accountId))
				{
					fillDefaultUser();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the logged-in user as handler only when no handler is selected, so an earlier choice is
	 * never overwritten.
	 */
	private void fillDefaultUser()
	{
		String defUserName = UserLoginInfo.getInstances().getUserName();
		DropDownView ddTranUser = ((DropDownView)findViewById(R.id.tranUser));
		String tranUserId = ddTranUser.getSelectValue();
		if(StringUtil.isStringEmpty(tranUserId))
		{
			ddTranUser.setText(UserLoginInfo.getInstances().getUserId(), defUserName);
		}
	}

	/**
	 * In detail mode the record is loaded whatever the state. In new-entry mode, 0 calls
	 * canChangeStore, 2 shows a closed-account-set alert that finishes the screen on confirm, and
	 * other values do nothing.
	 */
	public void getSOBState(BusinessData bData) throws JSONException {
		state = bData.getData().getInt(BusinessData.PARAM_DATA);
		if(StringUtil.isStringNotEmpty(tranId)){
			initField();
		}else{
			//- 判断是否可以进行期初操作
			if (state == 0)
				canChangeStore();
			else if (state == 2) {
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						finish();
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A result with no intent is ignored for every request code.
		if(intent!=null)
		{
			// Request codes match those sent in onClick: 22 for the in-account, 23 for the
			// out-account, 3 for the handler.
			if(22 == requestCode)
			{
				// Takes the picked account's branch; once both branches are known, a handler is
				// defaulted if none is set.
				inBranchId = intent.getStringExtra("BranchId");
				if(StringUtil.isStringNotEmpty(inBranchId)
						&&StringUtil.isStringNotEmpty(outBranchId)) {
					fillDefaultUser();
				}
				((DropDownView) findViewById(R.id.in_account)).setText(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
			}
			else if(23 == requestCode)
			{
				outBranchId = intent.getStringExtra("BranchId");
				if(StringUtil.isStringNotEmpty(inBranchId)
						&&StringUtil.isStringNotEmpty(outBranchId)) {
					fillDefaultUser();
				}
				((DropDownView) findViewById(R.id.out_account)).setText(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
			}
			else if(3 == requestCode)
			{
				((DropDownView)findViewById(R.id.tranUser)).setText(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
			}
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// One Intent is filled per case; the account pickers and the handler picker differ only in
		// their extras and request code.
		Intent intent = new Intent();
		switch(v.getId())
		{
			case R.id.out_account://付款账户
				intent.putExtra("SelectedId", ((DropDownView)findViewById(R.id.out_account)).getSelectValue());
				
				intent.putExtra("SelectType", "1");
				intent.putExtra("ActionType", "2");
				intent.putExtra("ClassType", WiseActions.AccountTransferSave_Action);
				
				intent.putExtra("ShowPayAccount", false);
				
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
				startActivityForResult(intent, 23);
				break;
			case R.id.in_account://收款账户
				intent.putExtra("SelectedId", ((DropDownView)findViewById(R.id.in_account)).getSelectValue());
				
				intent.putExtra("SelectType", "1");
				intent.putExtra("ActionType", "2");
				intent.putExtra("ClassType", WiseActions.AccountTransferSave_Action);
				
				intent.putExtra("ShowPayAccount", false);
				
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
				startActivityForResult(intent, 22);
				break;
			case R.id.tranUser://经手人
				// The handler picker needs both branch ids. They start as the login branch, so
				// this only fires after a picker returns an empty BranchId.
				if(StringUtil.isStringEmpty(inBranchId)
						||StringUtil.isStringEmpty(outBranchId))
				{
					AndroidUtil.showToastMessage(this,"请先选择转出账户和转入账户",Toast.LENGTH_LONG);
				}else{
					intent.putExtra("SelectedId", ((DropDownView)findViewById(R.id.tranUser)).getSelectValue());
					intent.putExtra("ActionType", "3");
					intent.putExtra("SelectType", "1");
					intent.putExtra("ClassType", WiseActions.AccountTransferSave_Action);
					// For a system-branch user whose two accounts share a branch, the handler list
					// is limited to that branch.
					if(UserLoginInfo.getInstances().getIsSysBranch()
							&&inBranchId.equals(outBranchId)) {
						intent.putExtra("SelectBranchId", inBranchId);
					}
					intent.setAction(WiseActions.CommonHasHeadSelect_Action);
					startActivityForResult(intent, 3);
				}
				break;
			case R.id.delete_trans:
				// Nothing can change while LoginActivity.IsCanEditData is false, so the delete
				// stops here with a notice.
				if(!LoginActivity.IsCanEditData) {
					AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return;
				}
				// Deleting needs both the write-off permission for this record's creator and
				// business user, and PERM_WB on the menu. Confirming the dialog sends the removal,
				// whose reply hides the button in handle.
				if(BusiUtil.getWriteOffOtherBillPerm(createUserId, busiUserId)
						&&BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_WB)) {
					confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							try {
								bankAccountBusiness.removeBankAccountTran(tranId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else{
					AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Receives message 10 from the shake listener built in onCreate, and opens help only while
	 * IsOpenHelpPage is false, so a second shake does not stack another help page.
	 */
	Handler shakeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 10:
					if(!IsOpenHelpPage)
						shakeAction();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		// Registering here and unregistering in onStop keeps the accelerometer listener active
		// only while the screen is visible.
		super.onResume();
		//为系统的加速度传感器注册监听器
		if(sensorManager!=null)
			sensorManager.registerListener(sensorEventListener , sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ,
					SensorManager.SENSOR_DELAY_NORMAL);
	};

	@Override
	protected void onStop() {
		super.onStop();
		//取消监听器
		if(sensorManager!=null)
			sensorManager.unregisterListener(sensorEventListener);
	};

	/**
	 * Detail mode opens the transfer-detail help module; new-entry mode opens the add-transfer
	 * module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if(StringUtil.isStringNotEmpty(tranId))
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.AccountTran_Detail);
		else
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.AccountTran_Add);
		startActivity(intent);
	}

}
