/*
 * Drives one form screen that creates, shows or edits a single branch record, picking its mode
 * from whether the starting intent carries a BranchId extra. Requests go through
 * SaleAndStorageBusiness, and their replies come back later into handle(), which dispatches on the
 * action name. A loaded record fills and locks the form. A name-existence answer either warns the
 * user or passes the collected fields to a warehouse-setup screen. A save or delete answer shows
 * its message and closes the screen. Editing can only start from the view mode, and a shake picks
 * up accelerometer input to open the help page for the current mode.
 */
package com.obbedor.wise.seller.warehouse.branch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类名称：BranchSaveActivity 类描述：保存门店提交信息，实现门店的新增和编辑
 */
public class BranchSaveActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in initViews; every server request goes through it, and no reply is returned
	 * directly, since results arrive in handle().
	 */
	SaleAndStorageBusiness storageBusiness = null;
	/**
	 * Read from IsSys when a record loads; only "0" lets the delete confirmation appear, and any
	 * other value makes onClick refuse deletion.
	 */
	String isSys = "0";
	/**
	 * Stays empty in add mode and is set from the BranchId extra otherwise; after a successful
	 * save its emptiness decides whether the AddBranch_Action screen opens.
	 */
	private String branchId ="";
	private TitleBarView titleBar = null;
	private FormEditText branchNameEdit = null;
	private LinearLayout deleteBranchLayout = null;
	private LinearLayout contactGroup = null;
	/**
	 * Filled only in add mode with the form fields plus the logged-in user's ids; put() overwrites
	 * existing keys, so pressing Next again replaces values instead of adding duplicates.
	 */
	private JSONObject branchJson = null;
	/**
	 * True only when no BranchId extra was given; it decides whether branchJson is filled and
	 * which save call saveBranchForm makes.
	 */
	private boolean isAddMode = false;
	private FormRemarkEditText remarkEdit = null;
	private FormEditText branchCodeEdit = null;
	private FormEditText branchLinkEdit = null;
	private FormEditText branchTelEdit = null;
	private FormEditText zipCodeEdit=null;
	private FormEditText mailEdit = null;
	private FormEditText addressEdit = null;
	private LinearLayout phoneLayout = null;
	private LinearLayout messageLayout = null;
	private LinearLayout nameCardLayout = null;
	/**
	 * Values as loaded from the server; clearEmptyFields checks them to blank, before editing, the
	 * fields whose stored value was empty.
	 */
	private String originalName = "";
	private String originalRemark = "";
	private String originalCode = "";
	private String originalLink = "";
	private String originalTel = "";
	private String originalZip = "";
	private String originalEmail = "";
	private String originalAddress = "";
	/**
	 * 1 means add, 2 edit and 3 view; setupTitleBar and startEdit set it, and shakeAction reads it
	 * to choose a help module.
	 */
	private int formMode = 1;
	/**
	 * Static, so it is shared by every instance of this screen; it is passed with branchJson to
	 * saveNewBranch and reset to null after any successful save.
	 */
	public static JSONObject branchWarehouseObj;

	/**
	 * 处理摇一摇帮助
	 */
	Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only a message with what equal to 10 is acted on; all other codes are ignored.
			switch (msg.what) {
				case 10:
					// 当前页面为非打开帮助界面，才会打开帮助界面
					if (!IsOpenHelpPage) {
						shakeAction();
					}
					break;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see com.obbedor.app.core.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is handed actionHandler so that a shake reaches handleMessage; it only
		// starts receiving events once onResume registers it.
		sensorEventListener = new JoyinWiseSensorEventListener(actionHandler);
		this.setContentView(R.layout.branch_save);
		// Must come after setContentView, because findViewById finds nothing before the layout is
		// set.
		initViews();
	}

	/**
	 * 从XML中初始化视图对象,以及公共对象与被编辑数据的初始化
	 */
	private void initViews() {
		storageBusiness = new SaleAndStorageBusiness(this);
		branchJson = new JSONObject();
		/* 初始化表单输入控件 */
		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
		branchCodeEdit = (FormEditText) findViewById(R.id.branch_code);
		branchLinkEdit = (FormEditText) findViewById(R.id.branch_link);
		branchTelEdit = (FormEditText) findViewById(R.id.branch_tel);
		zipCodeEdit=(FormEditText) findViewById(R.id.branch_zip_code);
		mailEdit = (FormEditText) findViewById(R.id.branch_mail);
		addressEdit = (FormEditText) findViewById(R.id.branch_address);

		/* 初始化通用其他对象 */
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		deleteBranchLayout = (LinearLayout) findViewById(R.id.delete_branch);
		contactGroup = (LinearLayout) findViewById(R.id.contact_group);
		branchNameEdit = (FormEditText) findViewById(R.id.branch_name);

		/* 设置标题栏 */
		setupTitleBar();
	}

	/**
	 * 段落功能描述：设置标题栏的各项显示特征
	 */
	private void setupTitleBar() {
		deleteBranchLayout.setOnClickListener(this);
		// 此处尤其需要注意，判断编辑还是新建操作标识就是是否有"BranchId"此附加数据
		if (this.getIntent().hasExtra("BranchId")) {
			formMode = 3;
			titleBar.setTitle("门店详细");
			branchId = this.getIntent().getStringExtra("BranchId");

			try {
				// The record is not returned here; it arrives in handle() under
				// ACT_Branch_QueryBranchById, which fills the fields. A JSONException only prints
				// and leaves the form empty.
				storageBusiness.queryBranchById(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// In view mode the right button enters editing, and the delete row stays hidden until
			// then.
			titleBar.setBtnRightFirst(R.drawable.title_edit_btn,
					v -> startEdit(v), "编辑");
			deleteBranchLayout.setVisibility(View.GONE);
		} else {
			isAddMode = true;
			titleBar.setTitle("新增门店");
			formMode = 1;
			titleBar.setBtnRightFirst(R.drawable.title_next_btn,
					v -> onNextClicked(v), "下一步");
			deleteBranchLayout.setVisibility(View.GONE);
			// Add mode shows the soft keyboard at once so the empty form can be typed into.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	private void startEdit(View v) {
		// The edit permission flag is checked first; when it is false a toast appears and the form
		// stays read-only.
		if (!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this,
					getString(R.string.balance_sob_no_edit),
					Toast.LENGTH_SHORT);
			return;
		}
		setFormEditable(true);
		titleBar.setTitle("编辑门店");
		formMode = 2;
		// Runs after unlocking, so fields whose loaded value was empty start blank rather than
		// showing what initFormData wrote into them.
		clearEmptyFields();
		branchNameEdit.getTxtValue().requestFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(branchNameEdit.getTxtValue(),
						InputMethodManager.SHOW_IMPLICIT);
		// The right button now saves instead of entering edit mode, and only in this state does
		// the delete row become reachable.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
				view -> onSaveClicked(view), "保存");
		deleteBranchLayout.setVisibility(View.VISIBLE);
	}

	private void onSaveClicked(View v) {
		saveBranchForm();

	}

	private void onNextClicked(View v) {
		validateAndCheckExist();
	}

	/**
	 * Each field is cleared only when its stored original is empty; fields with non-empty
	 * originals keep their text, and the name field is never touched here.
	 */
	private void clearEmptyFields() {
		if (StringUtil.isStringEmpty(originalRemark))
			remarkEdit.setText("");
		if (StringUtil.isStringEmpty(originalCode))
			branchCodeEdit.setText("");
		if (StringUtil.isStringEmpty(originalLink))
			branchLinkEdit.setText("");
		if (StringUtil.isStringEmpty(originalTel))
			branchTelEdit.setText("");
		if (StringUtil.isStringEmpty(originalZip))
			zipCodeEdit.setText("");
		if (StringUtil.isStringEmpty(originalEmail))
			mailEdit.setText("");
		if (StringUtil.isStringEmpty(originalAddress))
			addressEdit.setText("");
	}

	/**
	 * Runs when Next is pressed in add mode. The name is trimmed before the required check, so a
	 * name made only of spaces fails it.
	 */
	private void validateAndCheckExist() {
		String branchName = branchNameEdit.getText().trim();
		String email = mailEdit.getText();
		String zip_code = zipCodeEdit.getText();
		String branchCode = branchCodeEdit.getText();
		try {
			JSONArray validatorArray = new JSONArray();
			//门店名称
			JSONObject objStorage = new JSONObject();
			objStorage.put(Validator.Param_Tip, "门店名称");
			objStorage.put(Validator.Param_MustInput, true);
			objStorage.put(Validator.Param_Value, branchName);
			validatorArray.put(objStorage);
			//邮箱
			objStorage = new JSONObject();
			objStorage.put(Validator.Param_Tip, "邮箱");
			objStorage.put(Validator.Param_MustInput, false);
			objStorage.put(Validator.Param_Value, email);
			// Email and zip are optional, but when filled they are checked against the validator
			// type set on each entry (2 for email, 3 for zip).
			objStorage.put(Validator.Param_Type, 2);
			validatorArray.put(objStorage);
			//邮编
			objStorage = new JSONObject();
			objStorage.put(Validator.Param_Tip, "邮编");
			objStorage.put(Validator.Param_MustInput, false);
			objStorage.put(Validator.Param_Value, zip_code);
			objStorage.put(Validator.Param_Type, 3);
			validatorArray.put(objStorage);

			JSONObject validatorResult = Validator.validatorData(validatorArray);
			//验证未通过则提示并返回
			if (!validatorResult.getBoolean(Validator.Param_CanExecute)){
				this.alert(validatorResult.getString(Validator.Param_ErrorMsg));
				return;
			}
			// The code is optional; a non-empty code must also pass isSerialNoFormat, and the hint
			// text lists letters, digits, underscore and hyphen.
			if(StringUtil.isStringNotEmpty(branchCode)
					&& !StringUtil.isSerialNoFormat(branchCode)){
				this.alert("请输入正确的编号，如：字母,数字,下划线,横线");
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The answer comes back in handle() as ACT_Branch_queryBranchExist; the form only
			// moves on to the warehouse step from there.
			storageBusiness.queryBranchExist(branchName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveBranchForm() {
		try {
			String branchName = branchNameEdit.getText().trim();
			// findViewById returns the same views that the fields hold, so these reads match what
			// the user typed.
			String branchCode = ((FormEditText) this.findViewById(R.id.branch_code))
					.getText();
			String branchTel = ((FormEditText) this.findViewById(R.id.branch_tel))
					.getText();
			String branchMail = ((FormEditText) this.findViewById(R.id.branch_mail))
					.getText();
			String branchZip = ((FormEditText)this.findViewById(R.id.branch_zip_code))
					.getText();
			String branchLink = ((FormEditText) this.findViewById(R.id.branch_link))
					.getText();
			String branchAddress = ((FormEditText) this.findViewById(R.id.branch_address))
					.getText();
			String remark = ((FormRemarkEditText) this.findViewById(R.id.remark))
					.getText().toString();

			// The name is checked again here because the save button reaches this method without
			// going through validateAndCheckExist.
			if (StringUtil.isStringEmpty(branchName)) {
				alert("门店名称不能为空!");
				return;
			}

			// Add mode sends the full JSON, with IsDel 0 and the contact, user and SOB ids,
			// together with the static branchWarehouseObj. Edit mode sends the separate fields
			// keyed by branchId. Neither call returns a result here.
			if (isAddMode) {
				branchJson.put("BranchName", branchName);
				branchJson.put("BranchCode", branchCode);
				branchJson.put("BranchLink", branchLink);
				branchJson.put("BranchTel", branchTel);
				branchJson.put("BranchAddress", branchAddress);
				branchJson.put("BranchRemark", remark);
				branchJson.put("BranchEmail", branchMail);
				branchJson.put("BranchZip", branchZip);
				branchJson.put("ContactId", UserLoginInfo
						.getInstances().getContactId());
				branchJson.put("CreateUserId", UserLoginInfo
						.getInstances().getUserId());
				branchJson.put("IsDel", 0);
				branchJson.put("SOBId", UserLoginInfo
						.getInstances().getSobId());

				storageBusiness.saveNewBranch(branchJson, branchWarehouseObj);// 先保存门店
				
			} else {
				storageBusiness.saveBranch(branchId,branchName, branchCode,
						branchLink, branchTel, branchZip, branchMail, branchAddress,
						remark);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 名称：initFormData 描述：初始化数据
	 */
	public void initFormData(BusinessData bData) throws JSONException {
		// getString throws JSONException when a key is missing, which ends the load early;
		// handle() catches it. Only zip and email use optString, which gives "" when the key is
		// absent.
		JSONObject objData = bData.getData().getJSONObject(
				BusinessData.PARAM_DATA);
		originalRemark = objData
				.getString(BranchListAdapter.PARAM_BranchRemark);
		originalName = objData.getString(BranchListAdapter.PARAM_BranchName);
		originalCode = objData.getString(BranchListAdapter.PARAM_BranchCode);
		originalLink = objData.getString(BranchListAdapter.PARAM_BranchLink);
		originalTel = objData.getString(BranchListAdapter.PARAM_BranchTel);
		originalZip = objData.optString(BranchListAdapter.PARAM_BranchZip);
		originalEmail = objData.optString(BranchListAdapter.PARAM_BranchEmail);
		originalAddress = objData.getString(BranchListAdapter.PARAM_BranchAddress);
		
		remarkEdit.setText(originalRemark);
		branchNameEdit.setText(originalName);
		branchCodeEdit.setText(StringUtil
				.replaceNullStr(originalCode));
		branchLinkEdit.setText(StringUtil
				.replaceNullStr(originalLink));
		branchTelEdit.setText(StringUtil
				.replaceNullStr(originalTel));
		// Zip and email are written only when their key exists, so a record without them leaves
		// those fields as the layout set them.
		if(objData.has(BranchListAdapter.PARAM_BranchZip))
			zipCodeEdit.setText(StringUtil
					.replaceNullStr(originalZip));
		if(objData.has(BranchListAdapter.PARAM_BranchEmail))
				mailEdit.setText(StringUtil
				.replaceNullStr(originalEmail));
		addressEdit.setText(StringUtil
				.replaceNullStr(originalAddress));
		
		// IsSys is required here; onClick later reads it to allow or refuse deletion.
		isSys = objData.getString("IsSys");

		// The loaded record opens read-only; startEdit unlocks it.
		setFormEditable(false);

		// This local hides the field of the same name and is read again from the JSON; the click
		// lambdas capture final locals such as this one.
		final String originalTel = objData
				.getString(BranchListAdapter.PARAM_BranchTel);
		final String contactName = objData
				.getString(BranchListAdapter.PARAM_BranchName);
		final String contactLink = originalLink;
		// The call, SMS and card buttons are wired only when a telephone number is stored;
		// otherwise contactGroup keeps the visibility the layout gave it.
		if (StringUtil.isStringNotEmpty(originalTel)) {
			contactGroup.setVisibility(View.VISIBLE);
			phoneLayout = (LinearLayout) findViewById(R.id.phone);
			messageLayout = (LinearLayout) findViewById(R.id.messgage);
			nameCardLayout = (LinearLayout) findViewById(R.id.name_card);

			phoneLayout.setOnClickListener(v -> callPhone(originalTel, v));
			messageLayout.setOnClickListener(v -> sendSms(originalTel, v));
			nameCardLayout.setOnClickListener(v ->
					shareNameCard(contactName, contactLink, originalTel, v));
		}
	}

	private void callPhone(String Tel, View view) {
		// ACTION_CALL places the call without the dialer first, and Android requires the
		// CALL_PHONE permission for it.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ Tel));
		startActivity(intent);
	}

	private void sendSms(String Tel, View view) {
		// The smsto: scheme with ACTION_SENDTO opens a message draft addressed to the number.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ Tel));
		startActivity(intent);
	}
	
	private void shareNameCard(String contactName, String contactLink, String originalTel, View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The prefilled message, passed through sms_body, puts the branch name, the BranchLink
			// value and the phone on separate lines; the mms-sms type sends the intent to the
			// messaging app.
			intent.putExtra("sms_body","门店名称： "+contactName+
					"\n联系人："+contactLink+"\n联系电话："+originalTel);
			intent.setType("vnd.android-dir/mms-sms");
			startActivity(intent);
	}

	/**
	 * 方法描述：设置表单是否可编辑
	 */
	private void setFormEditable(boolean editable) {
		// The name field gets true as the second setState argument in both modes, while the other
		// fields get false. The contact buttons are hidden while editing and are not shown again
		// here.
		if (editable) {
			contactGroup.setVisibility(View.GONE);
			branchNameEdit.setState(true, true);
			branchCodeEdit.setState(true, false);
			branchLinkEdit.setState(true, false);
			branchTelEdit.setState(true, false);
			zipCodeEdit.setState(true, false);
			mailEdit.setState(true, false);
			addressEdit.setState(true, false);
			remarkEdit.setCanEdit(true);
		} else {
			branchNameEdit.setState(false, true);
			branchCodeEdit.setState(false, false);
			branchLinkEdit.setState(false, false);
			branchTelEdit.setState(false, false);
			zipCodeEdit.setState(false, false);
			mailEdit.setState(false, false);
			addressEdit.setState(false, false);
			remarkEdit.setCanEdit(false);
		}
	}

	/**
	 * 返回并刷新列表
	 */
	public void backReload() {
		// This static flag is set before finishing so the list screen reloads once when it
		// returns.
		BaseListActivity.isRunReloadOnce = true;
		this.finish();
	}

	@Override
	public void handle(Object obj, MessageType messageType) {
		// The single callback for every reply; a JSONException anywhere inside prints and skips
		// the rest of the handling.
		try {
			if (obj instanceof BusinessData) {
				BusinessData bData = (BusinessData) obj;
				if (bData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_Branch_QueryBranchById".equals(bData.getActionName())) {
						initFormData(bData);
					} else if ("ACT_Branch_SaveBranch".equals(bData
							.getActionName())) {
						AndroidUtil.showToastMessage(
								this, bData.getData()
										.getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
						branchWarehouseObj = null;
						// branchId is non-empty only when the screen was opened with a BranchId
						// extra. In that case the AddBranch_Action screen opens with the id from
						// the reply's Data object, and this screen then finishes.
						if(!"".equals(branchId)){
								Intent toBranchWarehouseIntent = new Intent();
								toBranchWarehouseIntent.putExtra("BranchId",
										bData.getData().getJSONObject("Data").getString("BranchId"));
								toBranchWarehouseIntent.setAction(WiseActions.AddBranch_Action);
								startActivity(toBranchWarehouseIntent);	
						}
						
						// 重新加载上一级门店列表
						BaseListActivity.isRunReloadOnce = true;
						this.finish();						

					} else if ("ACT_Branch_RemoveBranchById".equals(bData
							.getActionName())) {
						Toast toast = Toast.makeText(
								BranchSaveActivity.this,
								bData.getData().getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
						toast.show();
						backReload();
					} else if ("ACT_Branch_queryBranchExist".equals(bData.getActionName())) {
						JSONObject objJo = bData.getData().getJSONObject(BusinessData.PARAM_DATA);
						// IsExist 1 means the name is taken, and the user stays on the form; any
						// other value builds the payload and moves on to the warehouse step.
						if (objJo.getInt("IsExist") == 1) {
							Toast toast = Toast.makeText(this, "门店名称已存在", Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent toBranchWarehouseIntent = new Intent();
							String branchName = branchNameEdit.getText().trim();
							String branchCode = ((FormEditText) this.findViewById(R.id.branch_code)).getText();
							String branchTel = ((FormEditText) this.findViewById(R.id.branch_tel)).getText();
							String branchMail = ((FormEditText) this.findViewById(R.id.branch_mail)).getText();
							String branchZip = ((FormEditText) this.findViewById(R.id.branch_zip_code)).getText();
							String branchLink = ((FormEditText) this.findViewById(R.id.branch_link)).getText();
							String branchAddress = ((FormEditText) this.findViewById(R.id.branch_address)).getText();
							String remark = ((FormRemarkEditText) this.findViewById(R.id.remark)).getText().toString();
							if (isAddMode) {
								// The same fields and ids that saveBranchForm puts into branchJson
								// in add mode, so the warehouse screen receives a complete branch.
								branchJson.put("BranchName", branchName);
								branchJson.put("BranchCode", branchCode);
								branchJson.put("BranchLink", branchLink);
								branchJson.put("BranchTel", branchTel);
								branchJson.put("BranchAddress", branchAddress);
								branchJson.put("BranchRemark", remark);
								branchJson.put("BranchEmail", branchMail);
								branchJson.put("BranchZip", branchZip);
								branchJson.put("ContactId", UserLoginInfo
										.getInstances().getContactId());
								branchJson.put("CreateUserId", UserLoginInfo
										.getInstances().getUserId());
								branchJson.put("IsDel", 0);
								branchJson.put("SOBId", UserLoginInfo
										.getInstances().getSobId());
							}
							toBranchWarehouseIntent.putExtra("Link", branchLink);
							toBranchWarehouseIntent.putExtra("Tel", branchTel);
							toBranchWarehouseIntent.putExtra("ZipCode", zipCodeEdit.getText().toString());
							toBranchWarehouseIntent.putExtra("Mail", mailEdit.getText().toString());
							toBranchWarehouseIntent.putExtra("Address", branchAddress);
							// The branch travels as a JSON string, and request code 1 ties the
							// returned result to onActivityResult.
							toBranchWarehouseIntent.putExtra("BranchObj", branchJson.toString());
							toBranchWarehouseIntent.setAction(WiseActions.AddBranchWarehouse_Action);
							startActivityForResult(toBranchWarehouseIntent, 1);
						}
					}

				} else {
					// The switch to compatibility mode is offered only when all of these hold: the
					// user's stored online flag is set (default true), login_flag is false, the
					// failed action was a save, and the message matches the network-failure text
					// exactly. Every other failure is shown as a dialog.
					if(BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true)
							&& !login_flag && "ACT_Branch_SaveBranch".equals(bData.getActionName()) && "网络连接失败，请检查网络设置!".equals(bData.getData().getString(BusinessData.RP_Message))){
						confirm("当前为在线模式", "网络连接失败,请检查后重试!"
								+ "\n若您的网络存在问题,建议切换至兼容模式后保存至本地。", "切换至兼容模式", "关闭", (dialog, which) -> {
								AndroidUtil.showToastMessage(baseContext, "已切换至兼容模式", Toast.LENGTH_LONG);
								// Writes false under the per-user key, made of the lower-cased
								// user id plus IsOnlinePatternKey, and then calls setTopView on
								// the title bar.
								BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
								TitleBarView topView = (TitleBarView) findViewById(R.id.titleBar);
								topView.setTopView();
							}, null);
					}else{
						sendMessageToActivity(bData.getData().getString(
								BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Only the delete row is registered with this listener.
		if (v.getId() == R.id.delete_branch) {
			// In compatibility mode deletion is refused before any confirmation appears.
			if(!BusiUtil.isOnlinePattern()){
				showToastMessage("当前为兼容模式，不能进行该操作");
				return;
			}
			// "0" marks an ordinary branch; any other value marks the default branch, which cannot
			// be removed.
			if ("0".equals(isSys))
				confirm("确定要删除当前的门店吗？",
						(dialog, which) -> deleteBranch(dialog, which));
			else
				alert("默认门店不允许删除");
		}
	}

	private void deleteBranch(DialogInterface dialog, int which) {
		try {
			// Runs from the confirm dialog's positive button; the result is handled later in
			// handle().
			storageBusiness.removeBranchById(branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.obbedor.app.core.activity.BaseActivity#onActivityResult(int,
	 * int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// From the warehouse step, RESULT_FIRST_USER (1) closes this screen as well, and 2 shows
		// the ErrorMsg extra in a dialog. Any other code, such as a cancel, leaves the form open
		// for another try.
		if (requestCode == 1) {
			if (resultCode == RESULT_FIRST_USER) {
				this.finish();
			} else if(resultCode == 2){
				sendMessageToActivity(intent.getStringExtra("ErrorMsg"),
						MessageType.SHOW_DIALOG);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbedor.app.core.activity.BaseActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens only when the base class supplies a sensorManager; paired with the
		// unregister in onStop, it keeps shakes from being handled while the screen is hidden.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbedor.app.core.activity.BaseActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * 摇一摇事件指令
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext,HelpPageActivity.class);
		// The help module follows formMode: 1 is add, 2 is edit, and anything else counts as view.
		// When the chosen constant is empty, the method returns and no help page opens.
		if(1 == formMode){ //新增
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_Add)) {
				return;
			}
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Branch_Add);
		}
		else if(2 == formMode){ //编辑
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_Edit)) {
				return;
			}
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Branch_Edit);
		}
		else{  //查看
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_Detail)) {
				return;
			}
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Branch_Detail);
		}
		startActivity(intent);
	}
}
