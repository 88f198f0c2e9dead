/*
 * Drives a single account-to-account transfer screen: when the intent carries a non-empty "TranId"
 * it shows that transfer read-only, and otherwise it offers a form to create one. Every server
 * call goes through SaleAndStorageBusiness or BankAccountBusiness, and each reply comes back
 * through handle(), which picks the next step by action name. The set-of-books state reply decides
 * whether the detail is loaded (view mode) or whether the form may be edited (add mode). Account
 * and handler pickers return through onActivityResult and update the shared branch-id fields that
 * gate the handler picker. Shaking the device opens the help page.
 */
package com.obbedor.wise.seller.money.transfer;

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
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BankAccountTranListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick can route the account, handler and delete buttons
 * by view id.
 */
public class AccountTransferSaveActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Both business helpers are created in initView with this activity, and their replies arrive
	 * later in handle().
	 */
	SaleAndStorageBusiness saleBusiness = null;
	BankAccountBusiness bankAccountBusiness = null;

	private Context activityContext = null;
	/**
	 * Empty means add mode. Non-empty switches titles, the help module and the SOB-state branch to
	 * view mode.
	 */
	private String tranId = "";
	
	/**
	 * Reacts only to message code 10 from the sensor listener. It skips opening help while
	 * BaseActivity.IsOpenHelpPage is set, so repeated shakes do not stack help pages.
	 */
	Handler shakeHandler = new Handler(){
		@Override
		 public void handleMessage(Message msg) {
		  super.handleMessage(msg);
		  if(msg.what == 10){
		   if(!BaseActivity.IsOpenHelpPage){
		    shakeAction();
		   }
		  }
		 }
	};
	
	private TitleBarView titleBar = null;
	
	/**
	 * Permission key passed to BusiUtil.getPermByMenuId, both for showing the delete button and
	 * for checking it again on click.
	 */
	private String menuId = "110204";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is bound to shakeHandler here but only registered with the accelerometer in
		// onResume.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		this.setContentView(R.layout.account_tran_save);
		
		activityContext = this;
		
		initView();
	}
	
	/**
	 * "1" means the out-account pays the fee and "2" means the in-account pays, matching the
	 * labels initFormData shows for each value.
	 */
	private String feeType = "1"; // 手续费
	 
	/**
	 * Both are filled only by initFormData in view mode and read by the delete permission check in
	 * onClick.
	 */
	private String createUserId; 
	private String busiUserId; 
	private ImageView feeTypeImage = null;
	 
	/**
	 * Both start as the login branch, so the handler picker works before any account is picked.
	 * Each picker result overwrites its own field.
	 */
	private String outBranchId = "";
	private String inBranchId = "";
	
	/**
	 * Blocks a second saveAccountTran while one is pending. handle() clears it on a save success
	 * or on any failed reply.
	 */
	private boolean isSaving = false;
	private void initView(){
		 
		outBranchId = UserLoginInfo.getInstances().getBranchId();
		inBranchId = UserLoginInfo.getInstances().getBranchId();
		
		feeTypeImage = (ImageView)findViewById(R.id.feeType);
		
		saleBusiness = new SaleAndStorageBusiness(this);
		bankAccountBusiness = new BankAccountBusiness(this);
		
		titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
		
		// A missing extra gives null, which the emptiness check below treats like add mode.
		tranId = this.getIntent().getStringExtra("TranId");
    	
    	//业务处理
    	if(StringUtil.isStringNotEmpty(tranId)){//查看详细
    		titleBar.setTitle("转账详细");
    	}else{//新增
    		titleBar.setTitle("新增转账");
    		// Only add mode gets a save button, so save() is never reachable from a view-mode
    		// screen.
    		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, view -> onSaveClick(view), "保存");
    		
    		try {
    			// Runs asynchronously. The reply "ACT_querySystemAllDefault" is turned into
    			// default accounts by fillDefaultAccounts.
    			saleBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			} 
    	}
    	
    	if(UserLoginInfo.getInstances().getIsDeadLine()){
    		showTimeoutDialog();
    	}
    	
    	findViewById(R.id.in_account).setOnClickListener(this);
    	findViewById(R.id.out_account).setOnClickListener(this);
    	findViewById(R.id.tranUser).setOnClickListener(this);
    	
    	// Its reply reaches getSOBState, which either loads the saved transfer or checks whether
    	// new transfers are allowed.
    	querySOBState();   
    	
    	//初始化日期
    	((DropDownView)findViewById(R.id.outDate)).setText(CommonUtil.getNowDateStr()); 
    	((DropDownView)findViewById(R.id.inDate)).setText(CommonUtil.getNowDateStr()); 
    	 
    	feeTypeImage.setOnClickListener(feeTypeClickListener); 
	}
	 
	
	/**
	 * Flips between the two fee payers and swaps the icon to match. Other view ids are ignored.
	 */
	private View.OnClickListener feeTypeClickListener = view -> { 
		if(view.getId() == R.id.feeType){
			if("1".equals(feeType)){
				feeType = "2";
				feeTypeImage.setImageResource(R.drawable.in_pay);
			}else {
				feeType = "1";
				feeTypeImage.setImageResource(R.drawable.out_pay);
			}
		}
	};
	
	private void onSaveClick(View v){ 
		save();
	}
	
	/**
	 * Checks the inputs in a fixed order and stops at the first failure: required fields and
	 * formats, then identical accounts, then date order. Only after that does it submit.
	 */
	private void save(){ 
		try{
			String outAccountId = ((DropDownView)findViewById(R.id.out_account)).getSelectValue();
			String inAccountId = ((DropDownView)findViewById(R.id.in_account)).getSelectValue(); 
			String tranAmt = ((FormEditText)findViewById(R.id.tranAmt)).getText();
			String feeAmt = ((FormEditText)findViewById(R.id.feeAmt)).getText();
			String userId = ((DropDownView)findViewById(R.id.tranUser)).getSelectValue();
			
			// One rule object per field. The fee is the only optional one. Param_FieldType and
			// Param_Type carry the codes Validator expects for each field.
			JSONArray arr = new JSONArray();
			
			arr.put(new JSONObject()
							.put(Validator.Param_Tip,"转出账户")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value,outAccountId)
							.put(Validator.Param_FieldType,2)
					);
			arr.put(new JSONObject()
							.put(Validator.Param_Tip,"转入账户")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value,inAccountId)
							.put(Validator.Param_FieldType,2)
					);
			arr.put(new JSONObject()
							.put(Validator.Param_Tip,"金额")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value,tranAmt)
							.put(Validator.Param_Type,10)
					);
			arr.put(new JSONObject()
							.put(Validator.Param_Tip,"手续费")
							.put(Validator.Param_MustInput, false)
							.put(Validator.Param_Value,feeAmt)
							.put(Validator.Param_Type,4)
					);
			arr.put(new JSONObject()
							.put(Validator.Param_Tip,"经手人")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value,userId)
							.put(Validator.Param_FieldType,2)
					);
			// The returned object holds Param_CanExecute and, when that is false, the
			// Param_ErrorMsg shown below.
			JSONObject validatorRes = Validator.validatorData(arr);
		
			if(validatorRes.getBoolean(Validator.Param_CanExecute)){
				// The default-account fill puts the same account on both sides, so a new form is
				// rejected here until the user changes one side.
				if(outAccountId.equals(inAccountId)){
					alert("转出账户和转入账户不能为同一账户！");
					return;
				}
				String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText();
				
				String outDate = ((DropDownView)findViewById(R.id.outDate)).getText();
				String inDate = ((DropDownView)findViewById(R.id.inDate)).getText();
				if(StringUtil.isStringNotEmpty(outDate) && StringUtil.isStringNotEmpty(inDate)){
					// The dates are compared as strings, so equal dates pass and only an out-date
					// that sorts after the in-date is rejected.
					if(outDate.compareTo(inDate)>=1){
						alert("转出时间不能大于到账时间");
						return;
					}
				}
				
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				// This local shadows the field of the same name, so the field keeps whatever
				// initFormData set.
				String createUserId = UserLoginInfo.getInstances().getUserId();
				String branchId = UserLoginInfo.getInstances().getBranchId(); 
				
				// If the flag is already set, the click does nothing, and no alert tells the user
				// a save is in progress.
				if(!isSaving){
					isSaving = true;
					bankAccountBusiness.saveAccountTran(branchId,outAccountId,inAccountId,tranAmt,contactId,sobId,feeType,feeAmt,remark, outDate,inDate,userId,createUserId);
				}
			}else{
				alert(validatorRes.getString(Validator.Param_ErrorMsg));
			} 
		}catch(JSONException e){
			e.printStackTrace();
		}

	}
	  
	/**
	 * 初始化正常字段
	 */
	public void initField(){ 
			
		try {  
			// Reached only from getSOBState in view mode. The reply is dispatched to initFormData.
			bankAccountBusiness.queryAccountTran(tranId); 
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}	
	
	/**
	 * 填充转账数据
	 * @param bd
	 * @throws JSONException
	 */
	public void initFormData(BusinessData bd) throws JSONException {  
		// Reads the transfer record under PARAM_DATA. A missing key throws JSONException, which
		// propagates back to handle()'s catch.
		JSONObject data = bd.getData().getJSONObject(BusinessData.PARAM_DATA); 
		
		String outBranchName = BusiUtil.getValue(data, "OutBranchName");
		// Branch and account names are merged by BusiUtil.getNowVersionStr into the display text.
		// The selected id is not set, so these fields hold text only.
		String outAccountName = BusiUtil.getValue(data, BankAccountTranListAdapter.PARAM_OutAccountName);
		((DropDownView)findViewById(R.id.out_account)).setText(BusiUtil.getNowVersionStr(outBranchName, outAccountName),false);
		((DropDownView)findViewById(R.id.out_account)).setState(false, false); 
		((DropDownView)findViewById(R.id.out_account)).setClickable(false); 
		
		String inBranchName = BusiUtil.getValue(data, "InBranchName");
		String inAccountName = BusiUtil.getValue(data, BankAccountTranListAdapter.PARAM_InAccountName);
		((DropDownView)findViewById(R.id.in_account)).setText(BusiUtil.getNowVersionStr(inBranchName, inAccountName),false);
		((DropDownView)findViewById(R.id.in_account)).setState(false, false);
		((DropDownView)findViewById(R.id.in_account)).setClickable(false);
		 
		((FormEditText)findViewById(R.id.tranAmt)).setText(StringUtil.parseMoneySplitView(data.getString(BankAccountTranListAdapter.PARAM_TranAmt), MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.tranAmt)).setState(false, false);
		
		((FormRemarkEditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(data.getString(BankAccountTranListAdapter.PARAM_TranRemark)));
		((FormRemarkEditText)findViewById(R.id.remark)).setCanEdit(false);
		
		DropDownView outDateField = (DropDownView)findViewById(R.id.outDate);
		outDateField.setText(data.getString(BankAccountTranListAdapter.PARAM_OutDate),false);
		outDateField.setState(false, false);
		outDateField.setClickable(false);
		outDateField.setEnabled(false);
		
		((DropDownView)findViewById(R.id.inDate)).setText(data.getString(BankAccountTranListAdapter.PARAM_InDate),false);
		((DropDownView)findViewById(R.id.inDate)).setState(false, false);
		((DropDownView)findViewById(R.id.inDate)).setClickable(false);

		((DropDownView)findViewById(R.id.tranUser)).setText(data.getString("TranUserName"),false);
		((DropDownView)findViewById(R.id.tranUser)).setState(false, false);
		((DropDownView)findViewById(R.id.tranUser)).setClickable(false);
		
		((FormEditText)findViewById(R.id.feeAmt)).setText(StringUtil.parseMoneySplitView(data.getString(BankAccountTranListAdapter.PARAM_FeeAmt), MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.feeAmt)).setState(false, false);
		
		// Replaces the toggle value with the stored payer. The toggle icon is then hidden and a
		// text label is shown instead.
		feeType = data.getString(BankAccountTranListAdapter.PARAM_FeeType);
		TextView feeTypeTV = (TextView)findViewById(R.id.feeType_str);
		TextView feeTypeLabelTV = (TextView)findViewById(R.id.feeType_label);
		feeTypeLabelTV.setTextColor(getResources().getColor(R.color.detail_label));
		if("1".equals(feeType)){
			feeTypeImage.setImageResource(R.drawable.out_pay);
			feeTypeTV.setText("转出账户支付");
		}else{
			feeTypeImage.setImageResource(R.drawable.in_pay); 
			feeTypeTV.setText("转入账户支付");
		}
		feeTypeImage.setVisibility(View.GONE);
		findViewById(R.id.ll_feeType_str).setVisibility(View.VISIBLE);
		
    	String writeBack = BusiUtil.getValue(data, SaleModifyDataAdapter.PARAM_WriteBack);
    	
    	// Defaults to true. An explicit "CanOperate" extra of false hides the delete button
    	// whatever the permissions.
    	boolean canOperate = true;
    	
    	if(getIntent().hasExtra("CanOperate")){
    		canOperate = getIntent().getBooleanExtra("CanOperate", true);
    	}
    	
    	// Void is offered only when WriteBack is "0", the caller allows it, and the menu grants
    	// PERM_WB. Any other WriteBack value, including an empty one, hides it.
    	if("0".equals(writeBack) && canOperate  &&
    			BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_WB)){
    		findViewById(R.id.delete_trans).setVisibility(View.VISIBLE);
    		findViewById(R.id.delete_trans).setOnClickListener(this);
    	}else{
    		findViewById(R.id.delete_trans).setVisibility(View.GONE);
    	}
    	 
    	findViewById(R.id.create_info).setVisibility(View.VISIBLE);
    	String createUserName = BusiUtil.getValue(data, "CreateUserName");
    	String createDate = BusiUtil.getValue(data, "CreateDate");
    	
    	FormEditText createUser = (FormEditText)findViewById(R.id.createUser);
    	FormEditText createDateFiled = (FormEditText)findViewById(R.id.createDate);
    	
    	createUser.setText(createUserName);
    	createDateFiled.setText(StringUtil.formatDateTime(createDate));
    	createUser.setState(false, false);
    	createDateFiled.setState(false, false);
    	
    	// Kept for BusiUtil.getWriteOffOtherBillPerm when delete is tapped.
    	createUserId = BusiUtil.getValue(data, "CreateUserId");
    	
    	busiUserId = BusiUtil.getValue(data, "BusiUserId");
	}
	
	
	public void goBack(){
		this.finish();
	}
	
	
	/**
	 * Sets the list-reload flag before finishing, so the list screen refreshes once.
	 */
	public void backReload(){
		BaseListActivity.isRunReloadOnce = true;
		this.finish(); 
	}
	
	@Override
	public void handle(Object data, MessageType what) { 
		try {
			if(data instanceof BusinessData){
				BusinessData bd = (BusinessData)data;
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)){
					// View-mode load result. The chain is SOB state, then initField, then this.
					if("LoadBusiness.QueryAccountTran".equals(bd.getActionName())){
						initFormData(bd); 
					}else if("LoadBusiness.SaveAccountTran".equals(bd.getActionName())){
						String msg = bd.getData().getString(BusinessData.RP_Message);
						Toast.makeText(activityContext, msg, Toast.LENGTH_LONG).show();
						// Raised before finishing, so the list screen reloads once and shows the
						// new transfer.
						BaseListActivity.isRunReloadOnce = true; 
						isSaving = false;
						this.goBack();
					}else if("LoadBusiness.RemoveAccountTran".equals(bd.getActionName())){
						String message = bd.getData().getString(BusinessData.RP_Message);
						AndroidUtil.showToastMessage(this, message, Toast.LENGTH_LONG);    
						BaseListActivity.isRunReloadOnce = true;
						// The screen stays open after a void. Hiding the button prevents a second
						// void request.
						findViewById(R.id.delete_trans).setVisibility(View.GONE);
					}else if("ACT_querySystemAllDefault".equals(bd.getActionName())){
						fillDefaultAccounts(bd.getData().getJSONObject("Data")); 
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName())){
						getSOBState(bd);
					}
				}else{
					// Cleared on any failure so the user can retry the save after fixing the
					// input.
					isSaving = false;
					sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),  MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	/**
	 * The key name is matched exactly as spelled. A missing key or an empty list leaves the form
	 * untouched.
	 */
	private void fillDefaultAccounts(JSONObject data) {
		try {
			if(data.has("DefaulstAccountList")){
				JSONArray arr = data.getJSONArray("DefaulstAccountList");
				if(arr.length() > 0){
					// Only the first listed account is used. It is set on both sides, and the user
					// must change one before saving.
					String accountId = arr.getJSONObject(0).getString("AccountId");
					String accountName = arr.getJSONObject(0).getString("AccountName"); 
					((DropDownView)this.findViewById(R.id.out_account)).setText(accountId, accountName);
					((DropDownView)this.findViewById(R.id.in_account)).setText(accountId, accountName);
					// The handler is defaulted only when a real account id came back.
					if(StringUtil.isStringNotEmpty(accountId)){
						setDefaultUser();
					}
				} 
			}
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	} 
	
	/**
	 * Fills the handler with the logged-in user only if none is selected yet, so a manual choice
	 * is never overwritten.
	 */
	private void setDefaultUser(){
		String tranUserName = UserLoginInfo.getInstances().getUserName();
		DropDownView tranUserDV = (DropDownView)findViewById(R.id.tranUser);
		if(StringUtil.isStringEmpty(tranUserDV.getSelectValue())){
			tranUserDV.setText(UserLoginInfo.getInstances().getUserId(), tranUserName);
		}
	}
	
	public void getSOBState(BusinessData bd)throws JSONException{
		// Stores into the inherited state field. The code treats 0 as editable and 2 as locked.
		state = bd.getData().getInt(BusinessData.PARAM_DATA);
		// View mode ignores the state value and always loads the record.
		if(StringUtil.isStringNotEmpty(tranId)){
			initField();
		}else{
			if(state == 0){ 
				canChangeStore();
			}else{ 
				if(state == 2){
					// When new transfers are blocked, confirming the alert closes the screen.
					alert(getString(R.string.sob_can_not_edit),(dialog,which) -> onSobConfirm(dialog,which));
				}
			}
		}
	}
	private void onSobConfirm(DialogInterface dialog, int which) { 
		this.finish();
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Only a non-null result intent is handled, and resultCode is not checked. The request
		// codes match onClick: 22 for the in-account, 23 for the out-account, 3 for the handler.
		if(data != null){
			if(22 == requestCode){ // 转入账户
				inBranchId = data.getStringExtra("BranchId");
				// The branch is overwritten with whatever the picker returned. An empty value
				// disables the handler picker until a branch is set again.
				if(StringUtil.isStringNotEmpty(inBranchId) && StringUtil.isStringNotEmpty(outBranchId)){
					setDefaultUser();
				}
				((DropDownView)findViewById(R.id.in_account)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}else if(23 == requestCode){ // 转出账户
				outBranchId = data.getStringExtra("BranchId");
				if(StringUtil.isStringNotEmpty(inBranchId) && StringUtil.isStringNotEmpty(outBranchId)){
					setDefaultUser();
				}
				((DropDownView)findViewById(R.id.out_account)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}else if(3 == requestCode){ // 经手人
				((DropDownView)findViewById(R.id.tranUser)).setText(data.getStringExtra("Id"),data.getStringExtra("Name")); 
			}
		}
	}
	
	@Override
	public void onClick(View v) {  
		Intent it = new Intent();
		if(v.getId() == R.id.in_account){
			it.putExtra("SelectedId", ((DropDownView)findViewById(R.id.in_account)).getSelectValue());
			it.putExtra("SelectType", "1");
			it.putExtra("ActionType", "2");
			it.putExtra("ClassType", WiseActions.AccountTransferSave_Action);
			it.putExtra("ShowPayAccount",false);
			it.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(it,22);
			
		}else if(v.getId() == R.id.out_account){
			it.putExtra("SelectedId", ((DropDownView)findViewById(R.id.out_account)).getSelectValue());
			it.putExtra("SelectType", "1");
			it.putExtra("ActionType", "2");
			it.putExtra("ClassType", WiseActions.AccountTransferSave_Action);
			it.putExtra("ShowPayAccount",false);
			it.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(it,23);
		}else if(v.getId() == R.id.tranUser){ 
			
			// Both branches are needed because the picker can be limited to one branch below.
			if(StringUtil.isStringEmpty(inBranchId) || StringUtil.isStringEmpty(outBranchId)){
				AndroidUtil.showToastMessage(this, "请先选择转出账户和转入账户", Toast.LENGTH_LONG);
				return;
			}
			
			it.putExtra("SelectedId", ((DropDownView)findViewById(R.id.tranUser)).getSelectValue());
			it.putExtra("ActionType", "3");
			it.putExtra("SelectType", "1");
			it.putExtra("ClassType", WiseActions.AccountTransferSave_Action); 
			// For a system-branch user moving money within one branch, the handler list is
			// narrowed to that branch. In other cases no branch filter is sent.
			if (UserLoginInfo.getInstances().getIsSysBranch()
					&& inBranchId.equals(outBranchId)){ 
				it.putExtra("SelectBranchId",inBranchId); 
			}
			it.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(it, 3);
		}else if(v.getId() == R.id.delete_trans){
			// Checks the global edit flag first, then the write-off permission for this record's
			// creator and business user, and finally the menu permission.
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
				return;
			}
			if (!BusiUtil.getWriteOffOtherBillPerm(createUserId, busiUserId)
					||!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_WB)) {
				AndroidUtil.showToastMessage(this, "您没有作废该单据的权限",Toast.LENGTH_SHORT);
				return;
			}
			confirm("确定要作废这条单据么？",(dialog,which) -> deleteTran(dialog,which));
		}
	}
	
	
	/**
	 * Sends the void request after confirmation. The reply is handled in handle() under
	 * RemoveAccountTran.
	 */
	private void deleteTran(DialogInterface dialog, int which) { 
		
		try {
			bankAccountBusiness.removeBankAccountTran(tranId);
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {  
		super.onResume();
		// Registered on resume and unregistered on stop, so shakes are ignored while the screen is
		// not visible.
		if(sensorManager!=null)
		sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onStop() {  
		super.onStop();
		if(sensorManager!=null)
		sensorManager.unregisterListener(sensorEventListener);
	}
	/**
	 * Opens the help module matching the current mode: detail when a tranId is present, add
	 * otherwise.
	 */
	public void shakeAction(){
		 Intent it = new Intent();
		  it.setClass(baseContext, HelpPageActivity.class);
		  if(StringUtil.isStringNotEmpty(tranId)){
		   it.putExtra("ModuleId", HelpCenterModuleIdConstant.AccountTran_Detail);
		  }else{
		   it.putExtra("ModuleId", HelpCenterModuleIdConstant.AccountTran_Add);
		  }
		  startActivity(it);
	}
}
