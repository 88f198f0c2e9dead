/*
 * Runs a form screen that adds, shows or edits one settlement (bank) account and can also delete
 * it. Work is split into asynchronous requests through BankAccountBusiness and CommonBusiness, and
 * each reply comes back through handle, which dispatches on the action name. Loading an existing
 * account is chained: setupPage asks for the SOB state, the reply stores it in getSOBState, which
 * then queries the account, and that reply fills the form in initFormData. The fields pageMode,
 * isViewMode, accountType, isRefAccount and isReferenced are set along that path and later decide
 * what is visible, editable and required. submitAccount validates the form and saves once per
 * pending request, and a successful save or delete sets BaseListActivity.isRunReloadOnce before
 * closing.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BankAccountListAdapter;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountSaveActivity extends BaseActivity implements
		OnClickListener {

	SaleAndStorageBusiness saleStorageBusiness = null;

	BankAccountBusiness bankAccountBusiness = null;

	/**
	 * True while an existing account is shown read-only. The edit button clears it, and the store
	 * picker in onClick opens only while it is false.
	 */
	boolean isViewMode = false;

	private String activityTag = "ReceivePayablesModifyActivity";
	private Context context = null;
	
	/**
	 * Stays empty in add mode, so an empty value is passed to saveAccount. getSOBState and the
	 * post-save reopen both act only when this is non-empty.
	 */
	private String accountId="";
	
	private TitleBarView titleBar = null;
	/*接口返回用*/
	private int stopState = 0; // 是否停用
	/**
	 * 1 means the account is the default, 0 means it is not. It is set by the account-count reply,
	 * by initFormData, and by the toggle in onClick, and it is sent as-is to saveAccount.
	 */
	private int defaultState = 0; // 是否默认
	
	private ImageView stateImage = null; // 状态
	private ImageView defaultImage = null; // 是否命名为默认账户

	private LinearLayout deleteLayout=null; //删除按钮的布局
	
	private DropDownView storesDropDown = null; // 所属门店
	private String branchId = "", branchName = "";
	
	private FormRemarkEditText remarkEdit=null;//备注
	private FormEditText accountNameEdit=null; //账户名称
	private FormEditText shortNameEdit=null; //账户简称
	private FormEditText initAmtEdit=null; //期初余额
	private FormEditText accountNumberEdit=null; //账户号码
	private TextView defaultText = null; // 默认setText
	private TextView stateText = null; // 状态setText
	private FormEditText bankAccountNameEdit = null; //开户姓名
	
	/**
	 * Raw server values saved by initFormData. clearBlankFields uses them to tell a real value
	 * from the placeholder the form controls show for an empty one.
	 */
	private String remarkText="";
	private String accountNameText="";
	private String accountNumberText="";

	private String menuId = "140201";//银行账户对应权限id
	
	/**
	 * Guards against a second save while one is pending. handle resets it when any reply reports
	 * failure and when a successful save reply arrives.
	 */
	private boolean isSaving = false; // 保存数据
	private int accountType=0; //账户类型
	private int pageMode = 1; // 1新增 2编辑 3详细
	/**
	 * Difference between the total passed in the "TotalAmt" extra and the loaded opening balance.
	 * After a save it rebuilds the new total from the edited opening balance.
	 */
	private double diffAmt;

	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
	}

	/**
	 * The sensor listener gets messageHandler so its messages reach this activity. The layout must
	 * be set before setupPage, because setupPage and bindViews look up views by id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.bank_account_save);
		// 调用sdk 获取系统参数
		if(BusiUtil.getProductType() == 51){
			// The online flag is a per-user preference whose key is the lower-cased user id plus
			// IsOnlinePatternKey, with true as the default. The config query runs only for product
			// type 51 in online mode, and its reply in handle is what sets isReferenced.
			boolean isNowOnlinePattern = BusiUtil.getSharedPreferencesValue(baseContext,
					UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
			if (isNowOnlinePattern) {
				try {
					commonBusiness.queryOrderPlusConfigInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		context=this;
		// context is assigned before setupPage, so anything set up there can use it.
		setupPage();

	}

	/**
	 * Builds the page for either add mode or detail mode. The choice depends only on whether the
	 * intent carries "account_id". Both modes end by requesting the SOB state and fixing the
	 * opening-balance visibility.
	 */
	private void setupPage() {
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
			//无查看权限则直接弹出提示并退出
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		this.saleStorageBusiness = new SaleAndStorageBusiness(this);
		
		bankAccountBusiness = new BankAccountBusiness(this);
		

		// Every view field is null until bindViews runs, so no view may be touched above this
		// call.
		bindViews();

		//只有网店才显示此字段
		if(BusiUtil.getProductType() == 51){
			bankAccountNameEdit.setVisibility(View.VISIBLE);
			accountNameEdit.setLabel("开户银行");
		}
		//门店下拉
		storesDropDown.setOnClickListener(this);
		// Product type 1 forces the store dropdown visible. In add mode it is still hidden further
		// down for users who are neither admin nor top-level branch.
		if(1 == BusiUtil.getProductType()){
			storesDropDown.setVisibility(View.VISIBLE);
		}
		//状态默认选择按钮adapter
		stateImage.setOnClickListener(this);
		//是否默认按钮
		defaultImage.setOnClickListener(this);
		//删除按钮布局
		deleteLayout.setOnClickListener(this);

		try {
			// The reply is handled in handle: when the returned number is 0, the account is
			// preselected as default.
			bankAccountBusiness.queryAccountCount();//判断是否可以设置为默认账户
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//判断是查看详情还是新增
		if (getIntent().hasExtra("account_id")) {//有唯一标识则是查看详情（点击列表的某一项）
			// Detail mode starts read-only. Neither the form data nor accountType is known yet;
			// both arrive later through the SOB-state and account-by-id replies.
			isViewMode = true;
			accountId = getIntent().getStringExtra("account_id");
			
			deleteLayout.setVisibility(View.GONE);
			
			titleBar.setTitle("账户详细");
			pageMode = 3;
			
			// A caller can pass CanOperate=false to hide the edit button even when the user has
			// add/edit permission. When the extra is absent, editing is allowed.
			boolean canOperate = true ;
			if (getIntent().hasExtra("CanOperate")) {
				canOperate = getIntent().getBooleanExtra("CanOperate", true);
			}
			
            // The edit button turns detail mode into edit mode in place, without starting a new
            // activity. It then swaps itself for a save button that calls submitAccount.
            if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && canOperate){
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn,
						new OnClickListener() {
							public void onClick(View v) {
								// Editing is refused while LoginActivity.IsCanEditData is false,
								// and the page stays in detail mode.
								if (!LoginActivity.IsCanEditData) {
									AndroidUtil
											.showToastMessage(BankAccountSaveActivity.this,
													"当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
									return;
								}
								// 点击编辑按钮后恢复原来的编辑::
								isViewMode = false;
								// Manual accounts (type 0) may show the delete button if the user
								// has delete permission. Other types lose the default row, the
								// stop-state rows and the total field, so they can be neither
								// deleted nor toggled here.
								if(accountType==0){//账户类型0是手动添加的
									if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)){
										deleteLayout.setVisibility(View.VISIBLE);
									}
								}else{//账户类型1是系统自动添加的 可以设为禁用但不能删除
									findViewById(R.id.ll_default_line).setVisibility(View.GONE);
									findViewById(R.id.ll_default).setVisibility(View.GONE);
									//支付宝、微信的启用状态 不可编辑
									findViewById(R.id.stop_top_line).setVisibility(View.GONE);
									findViewById(R.id.stop_line).setVisibility(View.GONE);
									findViewById(R.id.total_Amt).setVisibility(View.GONE);
								}
								 //点击编辑后 将标题栏 右编辑换为保存
								titleBar.setTitle("编辑账户");
								// pageMode 2 makes shakeAction open the edit help page. It also
								// makes the stop toggle in onClick refuse to disable while not in
								// online mode.
								pageMode = 2;
								//将"状态"变为"开启"
								((TextView) findViewById(R.id.is_state_label)).setText("开启");
								storesDropDown.setText(branchName, true);
								// setUIEditable must come before clearBlankFields, because it
								// switches the controls to editable first and then the placeholder
								// text is emptied.
								setUIEditable(true);
								//清空一些不可为空的文本框
								clearBlankFields();
								
								// Replacing the right button makes a second tap go to
								// submitAccount instead of re-entering edit mode.
								titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
										new OnClickListener() {
											public void onClick(View v) {
												submitAccount();
											}
										}, "保存");
										
								// Runs after setUIEditable, which had forced the opening balance
								// visible for manual accounts. Here it is hidden again unless the
								// user holds the init-account permission, because the title is no
								// longer the detail title.
								updateInitAmtVisibility();
										
										
								// The short name is the one field validated as mandatory in every
								// case, so the cursor and soft keyboard are placed there.
								shortNameEdit.getTxtValue().requestFocus();//光标移到账户简称
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(shortNameEdit.getTxtValue(), InputMethodManager.SHOW_IMPLICIT);
							}
						}, "编辑");
			}
		} else {//新增，直接进行新增的初始化
			// Add mode: accountId stays empty, accountType stays 0, and no account-by-id query is
			// ever made.
			pageMode = 1;
			deleteLayout.setVisibility(View.GONE);//新增没有删除按钮
			titleBar.setTitle("新增账户");
			// The new account defaults to the login branch. This keeps branchId non-empty, so the
			// branch check in submitAccount passes unless the user picks nothing valid.
			branchId= UserLoginInfo.getInstances().getBranchId();
			branchName=UserLoginInfo.getInstances().getBranchName();
			storesDropDown.setText(branchId, branchName);	//所属门店默认为登录门店	
			if (UserLoginInfo.getInstances().getIsAdmin()
					|| UserLoginInfo.getInstances().getIsSysBranch()) {
				// 管理员登录或者所属门店是顶级门店，才可以选择操作门店。
			} else {
				storesDropDown.setVisibility(View.GONE);
			}
			
			// The save button is wired directly here, since add mode has no detail state to leave.
			setUIEditable(true);
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
					new OnClickListener() {
						public void onClick(View v) {
							submitAccount();
						}
					}, "保存");
			
			//键盘默认弹出
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		}
		
		// Applied after both branches, so missing delete permission hides the button whatever the
		// mode.
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)){
			deleteLayout.setVisibility(View.GONE);
		}
		// In detail mode the form is filled only after this reply comes back, because getSOBState
		// triggers initField.
		querySOBState();
		// At this point accountType is still 0 in both modes. The call is repeated from the edit
		// button once real data has been loaded.
		updateInitAmtVisibility();
	}
	
	/**
	 *更新期初余额可见性 
	 */
	private void updateInitAmtVisibility() {
		//用户有期初权限 或 查看模式，并且账户类型为“手动添加”  期初余额能显示
		if((BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_ACCOUNT) || 
				titleBar.getTxtTitle().getText().equals("账户详细")) && accountType==0){
			// Example: in detail mode the title is the detail title, so a manual account shows the
			// field even without the permission. After tapping edit the title changes, and the
			// permission alone decides.
			initAmtEdit.setVisibility(View.VISIBLE);
		}else{
			initAmtEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears a field only when the loaded server value was empty. A real value is kept, so the
	 * user edits actual data instead of placeholder text.
	 */
	private void clearBlankFields()
	{
		if(StringUtil.isStringEmpty(remarkText)){
			remarkEdit.setText("");//当编辑结算账户时，其备注是（无）时，把没有意义的这个（无）清除
		}
		
		if(StringUtil.isStringEmpty(accountNameText)){
			accountNameEdit.setText("");//账户名称
		}
		
		if(StringUtil.isStringEmpty(accountNumberText)){
			accountNumberEdit.setText("");
		}
		
	}
	/**
	 * Looks up every view used elsewhere except the total field and a few rows, which are fetched
	 * by id where needed.
	 */
	private void bindViews() {
		deleteLayout=(LinearLayout) findViewById(R.id.delete_bank_account);
		stateImage = (ImageView) findViewById(R.id.state_image);
		defaultImage = (ImageView) findViewById(R.id.default_img);
		storesDropDown = (DropDownView) findViewById(R.id.stores);
		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
		accountNameEdit = (FormEditText) findViewById(R.id.accountName);
		shortNameEdit = (FormEditText) findViewById(R.id.accountShortName);
		initAmtEdit = (FormEditText) findViewById(R.id.initAmt);
		accountNumberEdit = (FormEditText) findViewById(R.id.accountNumber);
		defaultText = (TextView) findViewById(R.id.is_default_text);
		stateText = (TextView) findViewById(R.id.is_state_text);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		bankAccountNameEdit = (FormEditText) findViewById(R.id.openaccountName);

	}

	/**
	 * Switches the form between editable and read-only. In read-only mode the default and stop
	 * states show as text labels; in editable mode they show as tappable images.
	 */
	public void setUIEditable(boolean b) {
		FormEditText totalAmtEdit = (FormEditText) findViewById(R.id.total_Amt);
		if (b) {
			//新增或编辑 可以更新状态
			if(accountType==0){//账户类型0是手动添加的
				// Editing the dropdown, short name, opening balance and toggle images is only
				// enabled here for manual accounts. Other types only have the opening balance
				// hidden.
				storesDropDown.setState(true, false);//所属门店在编辑的时候不可选
				shortNameEdit.setState(true, true);//账户简称      
				initAmtEdit.setState(true, false);//期初余额        
				defaultImage.setVisibility(View.VISIBLE);//是否默认
				defaultText.setVisibility(View.GONE);//
				findViewById(R.id.is_default_text_ll).setVisibility(View.GONE);
				stateImage.setVisibility(View.VISIBLE);//账户状态
				stateText.setVisibility(View.GONE);//
				defaultImage.setClickable(true);
				stateImage.setClickable(true);
				initAmtEdit.setVisibility(View.VISIBLE);
				initAmtEdit.setState(true, false);
				totalAmtEdit.setVisibility(View.GONE);
				
			}else{//账户类型1是系统自动添加的 可以设为禁用但不能删除
				initAmtEdit.setVisibility(View.GONE);
			}
			
			// 开户银行、账号、开户姓名按账户是否被引用设置
			accountNameEdit.setState(true, isRefAccount);
			// The bank number, like the bank name, takes isRefAccount as the second argument. The
			// same flag makes these fields mandatory in submitAccount.
			accountNumberEdit.setState(true, isRefAccount);
			
			remarkEdit.setCanEdit(true);
			bankAccountNameEdit.setState(true,isRefAccount ? true:false);
		} else {
			// Read-only mode shows both the opening balance and the total. initFormData may hide
			// the opening balance again afterwards.
			storesDropDown.setState(false, false);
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
			
			bankAccountNameEdit.setState(false, false);
		}
	}

	
	/**
	 * Validation order: form fields go through Validator first, then the stop/default conflict,
	 * the branch, and the reserved names are checked. Only if all pass and no save is pending is
	 * saveAccount sent; its reply is handled in handle.
	 */
	private void submitAccount() {

		try {
			String name = accountNameEdit.getText();
			String number = accountNumberEdit.getText();
			String initAmt;
			String remark;
			String simpleName;
			String open_accountName;
			
			initAmt=initAmtEdit.getText();
			remark = remarkEdit.getText().toString();
			simpleName = shortNameEdit.getText();
			open_accountName=bankAccountNameEdit.getText();

			// Each entry describes one field for Validator.validatorData. The short name is the
			// only field that is always mandatory, even though its tip reads account name.
			JSONArray ja = new JSONArray();

			//账户名称
			ja.put(new JSONObject().put(Validator.Param_Tip, "账户名称")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, simpleName));
			
			// The opening balance is validated only when something was typed, so an empty value is
			// sent to saveAccount unchecked.
			if(StringUtil.isStringNotEmpty(initAmt))
			{
				//期初余额
				ja.put(new JSONObject().put(Validator.Param_Tip, "期初余额")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, initAmt)
						.put(Validator.Param_Type, 10));
				
			}
			
			// The bank holder name, bank and number become mandatory only when the loaded account
			// reported OTAccountIsRef true. In add mode that flag stays false.
			if(isRefAccount){
				//开户姓名
				ja.put(new JSONObject().put(Validator.Param_Tip, "开户姓名")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value,open_accountName));
				
				//开户银行
				ja.put(new JSONObject().put(Validator.Param_Tip, "开户银行")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value,name));
				
				ja.put(new JSONObject().put(Validator.Param_Tip, "银行账号")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value,number));
			}
			
			
			// On failure the returned object carries the message for the first problem, which is
			// shown by alert, and nothing is sent.
			JSONObject validjb = Validator.validatorData(ja);

			if (!validjb.getBoolean(Validator.Param_CanExecute)) {
				alert(validjb.getString(Validator.Param_ErrorMsg));
			} else {
				// A default account cannot be stopped. Example: stopState 1 with defaultState 1 is
				// rejected; the stop toggle in onClick normally clears the default first.
				if(1 == stopState && 1 == defaultState){
					alert("默认账户不能设为停用。");
					return;
				}
				// branchId comes from the login branch, the loaded account, or the store picker
				// result in onActivityResult.
				if(StringUtil.isStringEmpty(branchId)){
					alert("请选择所属门店");
					return;
				}
				
				// These two short names are rejected only for manual accounts (type 0). Accounts
				// of other types keep them when edited. The name is trimmed before comparing and
				// before saving.
				if(simpleName.trim().equals("支付宝支付")&&accountType==0){
					alert("支付宝支付账户为系统字段，不允许新增/编辑");
					return;
				}
				if(simpleName.trim().equals("微信支付")&&accountType==0){
					alert("微信支付账户为系统字段，不允许新增/编辑");
					return;
				}
				String userId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String operator = UserLoginInfo.getInstances().getUserId();

				// 看这个保存数据是否已经保存过，如果保存过则不执行。
				if (!isSaving) {
					// The flag is set before the request is sent, so a quick second tap does
					// nothing until handle resets it.
					isSaving = true;
					bankAccountBusiness.saveAccount(branchId,defaultState, accountId,number,userId ,sobId,name,simpleName.trim(),
							initAmt,  stopState,  remark,operator,state,open_accountName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 查询一个账户的记录
	 */
	public void initField(){
		try {
			// The reply is handled in handle, which passes it to initFormData when it succeeds.
			bankAccountBusiness.queryAccountById(accountId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}
	/**
	 * 通过返回的数据 为控件赋值
	 * @param bd
	 * @throws JSONException
	 */
	public void initFormData(BusinessData bd) throws JSONException {
		// The account fields sit under BusinessData.PARAM_DATA inside the reply data. getString
		// throws JSONException if a required key is missing, and handle catches it, leaving the
		// rest of the form unfilled.
		JSONObject jb = bd.getData();
		JSONObject dataObj=jb.getJSONObject(BusinessData.PARAM_DATA);
		
		//为备注赋值
		remarkText=dataObj.getString(BankAccountListAdapter.PARAM_AccountRemark);

		// The flag keeps its previous value when the key is absent.
		if(dataObj.has("OTAccountIsRef"))
		{
			isRefAccount=dataObj.getBoolean("OTAccountIsRef");
		}
		remarkEdit.setText(remarkText);
		//为名称赋值                                                                                                
		accountNameText=dataObj.getString(BankAccountListAdapter.PARAM_AccountName);
		//获取账户类型
		accountType=StringUtil.StringToInt(dataObj.getString(BankAccountListAdapter.PARAM_AccountType));
		
		//为账户简称赋值
		accountNameEdit.setText(StringUtil.replaceNullStr(accountNameText));
		shortNameEdit.setText(dataObj.getString(BankAccountListAdapter.PARAM_AccountSimpleName));
		// A missing holder name shows the placeholder "无" rather than leaving the field empty.
		if(dataObj.has("BankAccountName")){
			bankAccountNameEdit.setText(dataObj.getString("BankAccountName"));
		}else{
			bankAccountNameEdit.setText("无");
		}
		
		String initAmtStr = "";
		if(dataObj.has(BankAccountListAdapter.PARAM_InitAmtStr)){
			initAmtStr = dataObj.getString(BankAccountListAdapter.PARAM_InitAmtStr);
		}
		
		// Example: TotalAmt "500" and opening balance "200" give diffAmt 300. Saving with an
		// opening balance of 250 then reports a total of 300 + 250 = 550. Without the extra,
		// diffAmt is 0 − 200 = −200.
		if(getIntent().hasExtra("TotalAmt")){
			String TotalAmt = getIntent().getStringExtra("TotalAmt");
		    diffAmt = StringUtil.doubleStrToDouble(TotalAmt) - StringUtil.doubleStrToDouble(initAmtStr);
		}else{
			diffAmt = StringUtil.doubleStrToDouble("0") - StringUtil.doubleStrToDouble(initAmtStr);
		}
		
		//初始化期初余额
		initAmtEdit.setText(initAmtStr);
		accountNumberText=dataObj.getString(BankAccountListAdapter.PARAM_AccountNumber); 
		accountNumberEdit.setText(StringUtil.replaceNullStr(accountNumberText));
		
		// These replace the add-mode defaults, so a later save keeps the loaded branch unless the
		// user picks another.
		branchId=dataObj.getString(BranchListAdapter.PARAM_BranchId);
		branchName=dataObj.getString(BranchListAdapter.PARAM_BranchName);
		//修改“是否默认” 的状态并 设置显示效果
		defaultState = StringUtil.StringToInt(dataObj.getString(BankAccountListAdapter.PARAM_DefaultOption));
		// 0 means active. Any other parsed value is shown as stopped.
		stopState = StringUtil.StringToInt(dataObj.getString(BankAccountListAdapter.PARAM_IsStop));
		
		
		((TextView) findViewById(R.id.is_state_label)).setText("状态");
		
		// The default state is drawn both on the image used in edit mode and on the text used in
		// read-only mode, so switching modes needs no reload.
		if (1 == defaultState) {
			defaultImage.setImageResource(R.drawable.able);
			defaultText.setText("启用");
		} else {
			defaultImage.setImageResource(R.drawable.unable);
			defaultText.setText("停用");
		}
		
		// For product type 2 the account also shows as stopped when payEndState is 3, even if
		// stopState is 0. stopState itself is not changed.
		if (BusiUtil.getProductType() == 2)
		{
			if (stopState == 0&&3!=payEndState) {
				stateImage.setImageResource(R.drawable.able);
				stateText.setText("启用");
			} else {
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


		// setUIEditable(false) runs only in view mode. After the edit button has cleared
		// isViewMode, a reload would leave the controls as they are.
		if (isViewMode){
			storesDropDown.setText(branchName,false);
			setUIEditable(false);
		}

		// The total is shown after every load. It is empty when the caller passed no TotalAmt.
		FormEditText totalAmtEdit = (FormEditText) findViewById(R.id.total_Amt);
		totalAmtEdit.setVisibility(View.VISIBLE);
			
		if(getIntent().hasExtra("TotalAmt")){
		    totalAmtEdit.setText(getIntent().getStringExtra("TotalAmt"));
		}else{
			totalAmtEdit.setText("");
		}
		
		// Example: a balance of "0" or an empty string parses to 0 and the field is hidden. For a
		// nonzero balance it is shown, but it is hidden again below for non-manual account types.
		double initAmt = StringUtil.strToDouble(initAmtStr);
		
		if(initAmt != 0){
			initAmtEdit.setVisibility(View.VISIBLE);
		}else{
			initAmtEdit.setVisibility(View.GONE);
		}
		
		initAmtEdit.setState(false, false);//期初余额不可编辑
		if(accountType!=0){//账户类型1是系统自动添加的 可以设为禁用但不能删除
			initAmtEdit.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Sets the static reload flag on BaseListActivity before closing, the same way the save and
	 * delete replies do.
	 */
	public void backReload() {
		BaseListActivity.isRunReloadOnce = true;
		finish();
	}

	/**
	 * Single entry point for every asynchronous reply. It checks RP_IsSuccess and then dispatches
	 * on the action name, and any JSON error from a handler is caught and printed.
	 */
	public void handle(Object result, MessageType msgType) {
		try {
			if (result instanceof BusinessData) {
				BusinessData bd = (BusinessData) result;
				boolean isSuccess = bd.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if (isSuccess) {
					if (BankAccountBusiness.ACT_Account_QueryAccountById
							.equals(bd.getActionName())) {
						initFormData(bd);
					} else if (BankAccountBusiness.ACT_Account_SaveAccount
							.equals(bd.getActionName())) {
						// Reset before anything else, so another save is possible if this screen
						// is reopened.
						isSaving = false;
						AndroidUtil.showToastMessage(BankAccountSaveActivity.this,
								bd.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
					
						// In edit mode the screen is opened again via AddBankAccount_Action with
						// the same account id and the recomputed total. In add mode it just
						// closes.
						if(StringUtil.isStringNotEmpty(accountId))
						{
							Intent intent = new Intent();
							intent.putExtra("account_id", accountId);
							intent.putExtra("TotalAmt", Double.toString(diffAmt + StringUtil.doubleStrToDouble(initAmtEdit.getText())));
							intent.setAction(WiseActions.AddBankAccount_Action);
							startActivity(intent);
						}
						
						BaseListActivity.isRunReloadOnce = true;
						finish();
					} else if (BankAccountBusiness.ACT_Account_RemoveAccount
							.equals(bd.getActionName())) {
						AndroidUtil.showToastMessage(baseAct, bd.getData()
								.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						BaseListActivity.isRunReloadOnce = true;
						finish();
					}else if (CommonBusiness.ACT_QueryOrderPlusConfigInfo.equals(bd.getActionName())) {
							// Both ids are comma-separated lists of account ids. Example:
							// CdAccountId "A1,b2" and accountId "B2" set isReferenced, because the
							// comparison ignores case.
							JSONObject obj=bd.getData().getJSONObject("Data");
							String cdAccountIds="";
							if(obj.has("CdAccountId"))
							 cdAccountIds=obj.getString("CdAccountId");
							
							String otAccountId="";
							if(obj.has("OtAccountId"))
								otAccountId=obj.getString("OtAccountId");
							
							String[] cdAccountIdArray=null; //商品结算账户Id数组
							
							String[] otAccountIdArray=null;//其他费用账户Id数组
							
							// An empty or missing list leaves its array null, and that loop is
							// skipped.
							if(StringUtil.isStringNotEmpty(cdAccountIds))
								cdAccountIdArray =cdAccountIds.split(",");
							if(StringUtil.isStringNotEmpty(otAccountId))
								otAccountIdArray =otAccountId.split(",");
							
							if(cdAccountIdArray!=null){
								for(int i=0;i<cdAccountIdArray.length;i++)
								{
									// isReferenced is only ever set to true here, never cleared.
									if(cdAccountIdArray[i].toLowerCase().equals(accountId.toLowerCase()))
										isReferenced=true;
								}
							}
							if(otAccountIdArray!=null){
								for(int i=0;i<otAccountIdArray.length;i++)
								{
									if(otAccountIdArray[i].toLowerCase().equals(accountId.toLowerCase()))
										isReferenced=true;
								}
							}
						}else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(bd.getActionName())) {
						// getSOBState stores the state and, for an existing account, starts
						// loading it.
						getSOBState(bd);
					}else if(BankAccountBusiness.ACT_Account_QueryAccountCount.equals(bd.getActionName())){
						// A reply of 0 turns the default on for the form being edited; any other
						// value turns it off.
						if(bd.getData().getInt(BusinessData.PARAM_DATA) == 0)
						{
							defaultState = 1;
							defaultImage.setImageResource(R.drawable.able);	
						}
						else
						{
							defaultState = 0;
							defaultImage.setImageResource(R.drawable.unable);						
						}
					}
					
				} else {
       			 	// Any failed reply clears the saving guard, whichever action failed.
       			 	isSaving = false ;	
					
    			 	//判断是否是 在线模式下的  网络不佳提醒
        			 if(!login_flag && BusiUtil.getSharedPreferencesValue(baseContext,
        					 UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)
        					 && BankAccountBusiness.ACT_Account_SaveAccount.equals(bd.getActionName())
        					 && "网络连接失败，请检查网络设置!".equals(bd.getData().getString(BusinessData.RP_Message))
        					 ){
        				// Only a failed save in online mode with exactly this network-failure
        				// message offers the switch. Confirming writes false to the same per-user
        				// preference key read in onCreate and refreshes the title bar.
        				confirm("当前为在线模式",
        	        			"网络连接失败,请检查后重试!\n若您的网络存在问题,建议切换至兼容模式后保存至本地。",
        	        			"切换至兼容模式",
        	        			"关闭",
        	        			new DialogInterface.OnClickListener() {
        	    					public void onClick(DialogInterface dialog, int which) {
        	    			    		AndroidUtil.showToastMessage(baseContext, "已切换至兼容模式", Toast.LENGTH_LONG);
        	    						//设置为兼容模式
        	    			    		BusiUtil.setSharedPreferencesValue(baseContext,
        	    								UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
        	    						
        	    						// A fresh lookup of the title bar by id is made inside the
        	    						// dialog listener. titleBar.setTopView() is then called on
        	    						// it.
        	    						TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        	    						titleBar.setTopView();
        	    						
        	    						return;
        	    					}
        	    				}
        	    				,null);
        			 }else{
        				 // Every other failure shows the server message in a dialog.
        				 sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
        			 }
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * state is sent later as the last-but-one-field argument to saveAccount. In add mode accountId
	 * is empty, so no account query follows.
	 */
	public void getSOBState(BusinessData bd) throws JSONException {
		JSONObject jb = bd.getData();
		state = jb.getInt(BusinessData.PARAM_DATA);
        if(StringUtil.isStringNotEmpty(accountId))
        	initField();
	}
	/**
	 * Handles taps on the default image, the store dropdown, the stop image and the delete row.
	 * The toggles change only local state, which is sent when the form is saved.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.default_img:
			// Flips between 1 and 0. submitAccount later rejects the combination of default on and
			// stopped.
			if(1 == defaultState) {//改为“停用”	
				defaultImage.setImageResource(R.drawable.unable);
				defaultState = 0;
			} else {//改为“启用”
				defaultImage.setImageResource(R.drawable.able);
				defaultState = 1;
			}
			break;
		case R.id.stores:
			// The picker is started with request code 0, the current selection and
			// AddBankAccount_Action as its class type. onActivityResult accepts its answer only
			// with result code 1.
			if (!isViewMode) {
				Intent intentItem = new Intent();
				intentItem.putExtra("SelectedId", branchId);
				intentItem.putExtra("Name",branchName );
				intentItem.putExtra("ClassType",
						WiseActions.AddBankAccount_Action);
				intentItem.setAction(WiseActions.CommonSelect_Action);
				startActivityForResult(intentItem, 0);
			}
			break;
		case R.id.state_image:
			if(0 == stopState) {//改为“停用”	
				// Stopping an account while editing is refused when not in online mode.
				// Re-enabling is not restricted.
				if(BusiUtil.isOnlinePattern()==false && pageMode == 2 ){		
					showToastMessage("当前为兼容模式，不能执行该操作");
					return;			
				}
				//网店：判断账户是否被网店设置中引用，如果被引用则弹出如下提示：“该结算账户已被网店设置中引用，您确定要停用该结算账户吗？”
    			//（“确定”、“取消”） 
				if(BusiUtil.getProductType() == 51){
					// For product type 51 a referenced account needs confirmation. The stop is
					// applied only inside the dialog callback, so cancelling leaves both states
					// unchanged.
					if(isReferenced)
					{
						confirm("该结算账户已被网店设置中引用，您确定要停用该结算账户吗？",new DialogInterface.OnClickListener() {			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stateImage.setImageResource(R.drawable.unable);
								stopState = 1;	
								
								//停用的同时取消默认
								defaultImage.setImageResource(R.drawable.unable);
								defaultState=0;
								return;	
							}
						});
						return;
					}
				}
				// Stopping also clears the default, which keeps the form from failing the
				// stop/default check in submitAccount.
				stateImage.setImageResource(R.drawable.unable);
				stopState = 1;	
				
				//停用的同时取消默认
				defaultImage.setImageResource(R.drawable.unable);
				defaultState=0;
	
			} else {//改为“启用”
				// Re-enabling does not restore the default flag cleared when the account was
				// stopped.
				stateImage.setImageResource(R.drawable.able);
				stopState = 0;
			}
			break;
		case R.id.delete_bank_account:
			// 删除
	         if(BusiUtil.isOnlinePattern()==false){	
	         	
   				// Deletion is refused entirely when not in online mode.
   				AndroidUtil.showToastMessage(BankAccountSaveActivity.this, "当前为兼容模式，不能执行该操作",
   								Toast.LENGTH_SHORT);
   						
   						
   			    return;			
   			}else{
			//网店：判断账户是否被网店设置中引用，如果被引用则弹出如下提示
			//：“该结算账户已被网店设置中引用，您确定要删除该结算账户吗？”
				if(BusiUtil.getProductType() == 51){
					// For product type 51 a referenced account gets a warning that it is used by
					// the store settings. Either confirm leads to the same removeBankAccount call,
					// whose reply closes the screen in handle.
					if(isReferenced)
					{
						confirm("该结算账户已被网店设置中引用，您确定要删除该结算账户吗？"
								, new DialogInterface.OnClickListener() {			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									bankAccountBusiness
											.removeBankAccount(accountId);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
						return;
					}
				}
				// Unreferenced accounts, and all accounts for other product types, still need a
				// plain confirmation before removal.
				confirm("确定要删除当前的结算账户吗？"
				, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							bankAccountBusiness
									.removeBankAccount(accountId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
						return;	
					}
				});
				
   			}

		
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the store picker's answer (request 0, result 1) is taken. Any other result,
		// including a cancelled pick, keeps the current branch.
		if(requestCode == 0 && resultCode == 1){
			branchId = data.getStringExtra("SelectedId");
			branchName = data.getStringExtra("Name");
			storesDropDown.setText(branchName,true);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		// The listener is registered on resume and removed on stop, so it runs only while the
		// screen is in the foreground. Nothing happens if sensorManager is null.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	@Override
	protected void onStop() {	
		super.onStop();
		if(sensorManager != null){
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
    /**
     * Only messages with what 10 are acted on. They open the help page unless IsOpenHelpPage says
     * one is already open.
     */
    Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
	    		case 10:
	    			if(!IsOpenHelpPage){
	    				shakeAction();
	    			}
			}
		}
	};
	
	/**
	 * Chooses the help module from pageMode: 1 gives the add help, 2 the edit help, and 3 or any
	 * other value the detail help.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if(1 == pageMode){
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_Add);
		}else if(2==pageMode){
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_Edit);
		}else{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_Detail);
		}
		
		startActivity(intent);
	}
	
	/**
	 * Set from the order-plus config reply when this account id appears in either id list. It
	 * decides whether stopping or deleting asks for a reference warning.
	 */
	private boolean isReferenced = false;
	
	/**
	 * Loaded from OTAccountIsRef in initFormData. It makes the holder name, bank and number
	 * mandatory and is passed to their setState calls.
	 */
	private boolean isRefAccount = false;
}
