/*
 * Shows one store branch in three modes: add (no "BranchId" extra), detail and edit, held in
 * pageMode as 1, 3 and 2. The business calls made here answer asynchronously through handle(),
 * which branches on the action name. Depending on that name it fills the form, closes after a save
 * or delete, or continues the add flow. Adding takes two steps: validateInput checks the fields
 * and asks whether the name exists, then handle() packs the fields into newBranchJson and starts
 * the warehouse step for a result. Editing saves directly through saveBranchData, and a shake
 * opens a help page chosen by pageMode.
 */
package com.obbedor.wise.seller.activity.basedata;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchSaveActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Issues every query, save and delete on this screen; each reply comes back through handle()
	 * tagged with an action name.
	 */
	SaleAndStorageBusiness business = null;
	/**
	 * Stays "" for a new branch and is set from the "BranchId" extra otherwise; the save reply
	 * compares it with "" to decide whether to reopen the detail page.
	 */
	private String branchId = "";
	private TitleBarView titleBar = null;
	private FormEditText nameEdit = null;
	private LinearLayout deleteButton = null;
	private LinearLayout contactGroup = null;
	/**
	 * Only "0" lets the delete button go ahead; it is overwritten from the loaded record's IsSys
	 * field, so a new branch keeps "0".
	 */
	String isSystemBranch = "0"; //是否是系统默认的门店
	/**
	 * Gathers a new branch's fields before the warehouse step (in handle) and again before
	 * saveNewBranch (in saveBranchData).
	 */
	private JSONObject newBranchJson = null;
	/**
	 * True only when the intent has no "BranchId"; it picks saveNewBranch over saveBranch and
	 * decides whether newBranchJson is filled.
	 */
	private boolean isNewBranch = false;

	private FormRemarkEditText remarkEdit = null;
	private FormEditText codeEdit = null;
	private FormEditText linkEdit = null;
	private FormEditText telEdit = null;
	private FormEditText zipEdit = null;
	private FormEditText mailEdit = null;
	private FormEditText addressEdit = null;
	private LinearLayout phoneLayout = null;
	private LinearLayout messageLayout = null;
	private LinearLayout nameCardLayout = null;

	/**
	 * Values as loaded by initFormData; clearEmptyFields tests these, not the current text of the
	 * inputs.
	 */
	private String branchName = "";
	private String branchRemark = "";
	private String branchCode = "";
	private String branchLink = "";
	private String branchTel = "";
	private String branchZip = "";
	private String branchEmail = "";
	private String branchAddress = "";

	/**
	 * 1 for add, 2 for edit, 3 for detail; read only by shakeAction to pick the help module.
	 */
	private int pageMode = 1;

	/**
	 * Static, so it is shared by every instance; it is passed to saveNewBranch and reset to null
	 * after a successful save reply.
	 */
	public static JSONObject branchWarehouseObj = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// shakeHandler is a field initializer, so it already exists when onCreate runs;
		// registration with the sensor happens later in onResume.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.branch_save);
		// Must follow setContentView, because every findViewById inside needs the inflated layout.
		initViews();
	}

	private void initViews() {
		// Created first because setupTitleBar may call queryBranchById straight away.
		business = new SaleAndStorageBusiness(this);
		newBranchJson = new JSONObject();

		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		codeEdit = (FormEditText)findViewById(R.id.branch_code);
		linkEdit = (FormEditText)findViewById(R.id.branch_link);
		telEdit = (FormEditText)findViewById(R.id.branch_tel);
		zipEdit = (FormEditText)findViewById(R.id.branch_zip_code);
		mailEdit = (FormEditText)findViewById(R.id.branch_mail);
		addressEdit = (FormEditText)findViewById(R.id.branch_address);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		deleteButton = (LinearLayout) findViewById(R.id.delete_branch);
		contactGroup = (LinearLayout) findViewById(R.id.contact_group);

		nameEdit = (FormEditText) findViewById(R.id.branch_name);

		// Runs last, since it uses titleBar, deleteButton and nameEdit, which must already be
		// bound.
		setupTitleBar();
	}

	private void setupTitleBar() {
		deleteButton.setOnClickListener(this);

		// The presence of the extra, not its value, chooses detail mode; an empty id would still
		// take this path.
		if (getIntent().hasExtra("BranchId")) {
			pageMode=3;
			titleBar.setTitle("门店详细");
			branchId = getIntent().getStringExtra("BranchId");
			try {
				// A JSONException is only printed and the form stays blank; on success the reply
				// arrives as ACT_Branch_QueryBranchById and fills the form.
				business.queryBranchById(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The first tap switches to edit mode and replaces this button with a finish button,
			// so the second tap saves instead of re-entering edit mode.
			titleBar.setBtnRightFirst(R.drawable.title_edit_btn,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// When LoginActivity.IsCanEditData is false, the tap only shows a toast
						// and the page stays read-only.
						if (!LoginActivity.IsCanEditData)
							AndroidUtil.showToastMessage(BranchSaveActivity.this,"当前为已结存账套，不可做任何改动", 0);
						else {
							setEditState(true);
							titleBar.setTitle("编辑门店");
							pageMode = 2;

							// Uses the values captured by initFormData, so only fields that were
							// empty on load are reset.
							clearEmptyFields(); //如果是空的值，直接清空掉
							nameEdit.getTxtValue().requestFocus();
							InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							// Flag 1 is InputMethodManager.SHOW_IMPLICIT, which opens the keyboard
							// on the name input that just got focus.
							inputManager.showSoftInput(nameEdit.getTxtValue(), 1);
							titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
									new View.OnClickListener() {
										@Override
										@Instrumented
										public void onClick(View v) {
											VdsAgent.onClick(this, v);
											saveBranchData();
										}
									}, "保存");
							// Delete is shown only after entering edit mode; detail and add modes
							// hide it.
							deleteButton.setVisibility(View.VISIBLE);
						}
					}
				}, "编辑");
			deleteButton.setVisibility(View.GONE);
		} else {
			isNewBranch = true;
			titleBar.setTitle("新增门店");
			pageMode = 1;
			// In add mode the right button does not save; it starts validation, and the
			// name-existence reply drives the next step.
			titleBar.setBtnRightFirst(R.drawable.title_next_btn,
			new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					validateInput();
				}

			},
			"下一步");
			deleteButton.setVisibility(View.GONE);

			//新增时弹出输入法
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	private void clearEmptyFields() {
		if (StringUtil.isStringEmpty(branchRemark)) {
			remarkEdit.setText("");
		}
		if (StringUtil.isStringEmpty(branchCode)) {
			codeEdit.setText("");
		}
		if (StringUtil.isStringEmpty(branchLink)) {
			linkEdit.setText("");
		}
		if (StringUtil.isStringEmpty(branchTel)) {
			telEdit.setText("");
		}
		if (StringUtil.isStringEmpty(branchZip)) {
			zipEdit.setText("");
		}
		if (StringUtil.isStringEmpty(branchEmail)) {
			mailEdit.setText("");
		}
		if (StringUtil.isStringEmpty(branchAddress)) {
			addressEdit.setText("");
		}
	}

	//输入验证，邮箱和邮编
	private void validateInput() {
		// Only the name is trimmed; email, zip and code are validated as typed.
		String name = nameEdit.getText().trim();
		String Email = mailEdit.getText();
		String zip = zipEdit.getText();
		String code = codeEdit.getText();
		try {
			//定义验证输入框中信息的对象
			JSONArray validatorElements = new JSONArray();

			// The name is the only mandatory entry; the email and zip entries are optional and
			// carry type codes 2 and 3 for Validator.
			JSONObject inputItem = new JSONObject().put(Validator.Param_Tip, "门店名称")//用于提示用户该输入框详细信息
					.put(Validator.Param_MustInput, true)//用于验证该输入框必须输入
					.put(Validator.Param_Value, name);
			validatorElements.put(inputItem);

			inputItem = new JSONObject().put(Validator.Param_Tip, "邮箱")//用于提示用户该输入框详细信息
					.put(Validator.Param_MustInput, false)//用于验证该输入框必须输入
					.put(Validator.Param_Value, Email)//该输入框的值
					.put(Validator.Param_Type, 2);//用于验证该输入框中数据的类型
			validatorElements.put(inputItem);

			inputItem = new JSONObject().put(Validator.Param_Tip, "邮编")//用于提示用户该输入框详细信息
					.put(Validator.Param_MustInput, false)//用于验证该输入框必须输入
					.put(Validator.Param_Value, zip)//该输入框的值
					.put(Validator.Param_Type, 3);//用于验证该输入框中数据的类型
			validatorElements.put(inputItem);

			// 验证结果
			JSONObject validatedResultObj = Validator.validatorData(validatorElements);
			// On failure the alert shows Validator's message and no existence query is sent.
			if (!validatedResultObj.getBoolean(Validator.Param_CanExecute)) {
				alert(validatedResultObj.getString(Validator.Param_ErrorMsg));
				return;
			}
			// The code is optional and is format-checked only when it is non-empty.
			if(StringUtil.isStringNotEmpty(code) && !StringUtil.isSerialNoFormat(code)) {
				alert("请输入正确的编号，如：字母,数字,下划线,横线");
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The answer arrives in handle() as ACT_Branch_queryBranchExist, where IsExist decides
			// between a toast and the warehouse step.
			business.queryBranchExist(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//保存门店信息
	private void saveBranchData() {
		// Reached from the edit-mode finish button; in that flow isNewBranch is false, so
		// saveBranch with branchId is the path taken.
		try {
			String name = nameEdit.getText().trim();
			// The inputs are fetched again by id here, although the fields bound in initViews
			// point to the same views.
			String code = ((FormEditText)findViewById(R.id.branch_code)).getText();
			String tel = ((FormEditText) findViewById(R.id.branch_tel)).getText();
			String mail = ((FormEditText) findViewById(R.id.branch_mail)).getText();
			String zip = ((FormEditText) findViewById(R.id.branch_zip_code)).getText();
			String link = ((FormEditText) findViewById(R.id.branch_link)).getText();
			String address = ((FormEditText) findViewById(R.id.branch_address)).getText();
			String remark = ((FormRemarkEditText) findViewById(R.id.remark)).getText().toString();
			// An empty trimmed name, such as "   ", shows an alert and sends nothing.
			if (StringUtil.isStringEmpty(name)) {
				alert("门店名称不能为空!");
			} else {

				if (isNewBranch) {
					newBranchJson.put("BranchName", name);
					newBranchJson.put("BranchCode", code);
					newBranchJson.put("BranchLink", link);
					newBranchJson.put("BranchTel", tel);
					newBranchJson.put("BranchAddress", address);
					newBranchJson.put("BranchRemark", remark);
					newBranchJson.put("BranchEmail", mail);
					newBranchJson.put("BranchZip", zip);
					// Owner, creator and account-set ids come from the UserLoginInfo singleton at
					// save time.
					newBranchJson.put("ContactId", UserLoginInfo.getInstances().getContactId());
					newBranchJson.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
					newBranchJson.put("IsDel", 0);
					newBranchJson.put("SOBId", UserLoginInfo.getInstances().getSobId());
					business.saveNewBranch(newBranchJson, branchWarehouseObj);
				}else
					business.saveBranch(branchId, name, code, link, tel, zip, mail, address, remark);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	//加载表单，显示表单
	public void initFormData(BusinessData data) throws JSONException {
		// getString throws JSONException for a missing key, so remark, name, code, link, tel,
		// address and IsSys must all be present; zip and email use optString and are tolerated
		// when absent.
		JSONObject dataJson = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		branchRemark = dataJson.getString(BranchListAdapter.PARAM_BranchRemark);
		branchName = dataJson.getString(BranchListAdapter.PARAM_BranchName);
		branchCode = dataJson.getString(BranchListAdapter.PARAM_BranchCode);
		branchLink = dataJson.getString(BranchListAdapter.PARAM_BranchLink);
		branchTel = dataJson.getString(BranchListAdapter.PARAM_BranchTel);
		branchZip = dataJson.optString(BranchListAdapter.PARAM_BranchZip);
		branchEmail = dataJson.optString(BranchListAdapter.PARAM_BranchEmail);
		branchAddress = dataJson.getString(BranchListAdapter.PARAM_BranchAddress);

		remarkEdit.setText(branchRemark);
		nameEdit.setText(branchName);
		codeEdit.setText(StringUtil.replaceNullStr(branchCode));
		linkEdit.setText(StringUtil.replaceNullStr(branchLink));
		telEdit.setText(StringUtil.replaceNullStr(branchTel));
		// Zip and email are set only when their keys exist, so absent keys leave those inputs
		// untouched.
		if(dataJson.has(BranchListAdapter.PARAM_BranchZip))
			zipEdit.setText(StringUtil.replaceNullStr(branchZip));
		if(dataJson.has(BranchListAdapter.PARAM_BranchEmail))
			mailEdit.setText(StringUtil.replaceNullStr(branchEmail));
		addressEdit.setText(StringUtil.replaceNullStr(branchAddress));

		isSystemBranch = dataJson.getString("IsSys");

		// A loaded branch always opens read-only; edit mode comes only from the title-bar button.
		setEditState(false);
		/**
		 * 一键拨打、短信、发送名片
		 * */
		final String tel = dataJson.getString(BranchListAdapter.PARAM_BranchTel);
		final String name = dataJson.getString(BranchListAdapter.PARAM_BranchName);
		final String link = this.branchLink;
		// The call, SMS and card actions appear only when the branch has a phone number; otherwise
		// contactGroup's visibility is left unchanged.
		if (StringUtil.isStringNotEmpty(tel)) {
			contactGroup.setVisibility(View.VISIBLE);
			phoneLayout = (LinearLayout) findViewById(R.id.phone);
			messageLayout = (LinearLayout) findViewById(R.id.messgage);
			nameCardLayout = (LinearLayout) findViewById(R.id.name_card);
			phoneLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// ACTION_CALL dials at once rather than opening the dialer, which on Android
					// needs the CALL_PHONE permission.
					Intent phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + tel));
					startActivity(phoneIntent);
				}
			});
			messageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// SENDTO with an smsto: URI opens a new message addressed to the branch phone.
					Intent messageIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + tel));
					startActivity(messageIntent);
				}
			});
			nameCardLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// Builds a text message whose body holds the branch name, contact and phone,
					// using the SMS MIME type instead of a recipient URI.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("sms_body", "门店名称： " + name +"\n联系人：" + link + "\n联系电话：" + tel );
					sendIntent.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent);
				}
			});
		}
	}

	//设置是否可编辑及编辑时显示的
	private void setEditState(boolean isEdit) {
		// nameEdit is the only input passed true as the second setState argument, in both states.
		if (isEdit) {
			// Editing hides the contact actions; leaving edit mode does not show them again, since
			// only initFormData does that.
			contactGroup.setVisibility(View.GONE);
			nameEdit.setState(true, true);
			codeEdit.setState(true, false);
			linkEdit.setState(true, false);
			telEdit.setState(true, false);
			zipEdit.setState(true, false);
			mailEdit.setState(true, false);
			addressEdit.setState(true, false);

			remarkEdit.setCanEdit(true);
		} else {
			nameEdit.setState(false, true);
			codeEdit.setState(false, false);
			linkEdit.setState(false, false);
			telEdit.setState(false, false);
			zipEdit.setState(false, false);
			mailEdit.setState(false, false);
			addressEdit.setState(false, false);

			remarkEdit.setCanEdit(false);
		}
	}

	//刷新界面
	public void backReload() {
		// Sets the shared flag so the list screen reloads once, then closes; used after a delete.
		BaseListActivity.isRunReloadOnce = true;
		finish();
	}

	//异步消息整理
	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
			// Replies that are not BusinessData are ignored, and a JSONException anywhere in the
			// dispatch is only printed.
			if (obj instanceof BusinessData) {
				BusinessData data = (BusinessData) obj;
				JSONObject js = data.getData();
				if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_Branch_QueryBranchById".equals(data
							.getActionName())) {//查询
						initFormData(data);
					} else if ("ACT_Branch_SaveBranch".equals(data
							.getActionName())) {//保存
						AndroidUtil.showToastMessage(
								BranchSaveActivity.this,
								js.getString(BusinessData.RP_Message), 1);
						branchWarehouseObj = null;
						// A non-empty branchId means an existing branch was saved, so its detail
						// page is reopened with the BranchId taken from the reply's Data.
						if(!"".equals(this.branchId)){
							//已有门店保存后重新打开门店页面
							Intent intent = new Intent();
							intent.putExtra("BranchId", data.getData().getJSONObject("Data").getString("BranchId"));
							intent.setAction(WiseActions.AddBranch_Action);
							startActivity(intent);
						}
						// Tells the list screen to reload once before this page closes.
						BaseListActivity.isRunReloadOnce = true;

						finish();
					} else if ("ACT_Branch_RemoveBranchById".equals(data
							.getActionName())) {//删除
						Toast dialog = Toast.makeText(
							BranchSaveActivity.this,
							data.getData().getString(
							BusinessData.RP_Message),
							Toast.LENGTH_LONG);
						if(!(dialog instanceof Toast))
							dialog.show();
						else
						VdsAgent.showToast((Toast) dialog);
						backReload();
					}else if("ACT_Branch_queryBranchExist".equals(data.getActionName())) { //名称是否存在
						JSONObject jsonData = data.getData().getJSONObject(BusinessData.PARAM_DATA);
						int isExist = jsonData.getInt("IsExist");
						// IsExist 1 blocks the add with a toast; any other value continues to the
						// warehouse step.
						if(isExist==1) {
							Toast dialog = Toast.makeText(BranchSaveActivity.this,"门店名称已存在",Toast.LENGTH_LONG);
							if(!(dialog instanceof  Toast))
								dialog.show();
							else
							VdsAgent.showToast((Toast) dialog);
						}else {
							Intent intent = new Intent();
							// The inputs are read again when the reply arrives, so edits made
							// while the query ran are included.
							String name = nameEdit.getText().trim();
							String code = ((FormEditText) findViewById(R.id.branch_code)).getText();
							String tel = ((FormEditText) findViewById(R.id.branch_tel)).getText();
							String mail = ((FormEditText) findViewById(R.id.branch_mail)).getText();
							String zip = ((FormEditText) findViewById(R.id.branch_zip_code)).getText();
							String link = ((FormEditText) findViewById(R.id.branch_link)).getText();
							String address = ((FormEditText) findViewById(R.id.branch_address)).getText();
							String remark = ((FormRemarkEditText) findViewById(R.id.remark)).getText().toString();

							if (isNewBranch) {
								newBranchJson.put("BranchName", name);
								newBranchJson.put("BranchCode", code);
								newBranchJson.put("BranchLink", link);
								newBranchJson.put("BranchTel", tel);
								newBranchJson.put("BranchAddress", address);
								newBranchJson.put("BranchRemark", remark);
								newBranchJson.put("BranchEmail", mail);
								newBranchJson.put("BranchZip", zip);
								newBranchJson.put("ContactId", UserLoginInfo.getInstances().getContactId());
								newBranchJson.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
								newBranchJson.put("IsDel", 0);
								newBranchJson.put("SOBId", UserLoginInfo.getInstances().getSobId());
							}
							// The contact fields travel as separate extras and the whole new
							// branch as a JSON string; request code 1 matches onActivityResult.
							intent.putExtra("Link",link).putExtra("Tel",tel).putExtra("ZipCode",zipEdit.getText().toString())
									.putExtra("Mail",mailEdit.getText().toString()).putExtra("Address",address)
									.putExtra("BranchObj",newBranchJson.toString()).setAction(WiseActions.AddBranchWarehouse_Action);
							startActivityForResult(intent,1);
						}
					}
				} else if (BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey, true) && !login_flag
						&& "ACT_Branch_SaveBranch".equals(data.getActionName())
						&& "网络连接失败，请检查网络设置!".equals(data.getData().getString(BusinessData.RP_Message))
						) {
						confirm("当前为在线模式", "网络连接失败,请检查后重试!\n若您的网络存在问题,建议切换至兼容模式后保存至本地。", "切换至兼容模式","关闭",new DialogInterface.OnClickListener(){
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								AndroidUtil.showToastMessage(BaseActivity.baseContext, "已切换至兼容模式", 1);
								// The preference key is the lower-cased user id plus
								// IsOnlinePatternKey, so switching affects only this user.
								BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey, false);
                                TitleBarView titleBar=(TitleBarView) findViewById(R.id.titleBar);
								titleBar.setTopView();
							}
						},null);
				}else {
					// Every other failed reply shows the server's message in a dialog.
					sendMessageToActivity(js.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Delete first requires online mode, then a system branch is refused and any other branch
		// asks for confirmation.
		if (v.getId() == R.id.delete_branch) {
			if(!BusiUtil.isOnlinePattern()) {
				showToastMessage("当前为兼容模式，不能进行该操作");
				return;
			}
			if("0".equals(isSystemBranch))
				confirm("确定要删除当前的门店吗？", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						try {
							// On success the reply arrives as ACT_Branch_RemoveBranchById, which
							// shows its message and calls backReload.
							business.removeBranchById(branchId);//删除门店
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			else
				alert("默认门店不允许删除");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// From the warehouse step, result 1 closes this page and result 2 shows its ErrorMsg; any
		// other result, such as a cancel, leaves the page open.
		if(requestCode==1){//添加门店的请求标识
			if(resultCode==1){//正常添加门店返回
				finish();
			}else if(resultCode ==2){
				sendMessageToActivity(data.getStringExtra("ErrorMsg"),MessageType.SHOW_DIALOG);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onStop, so shakes are seen only while the
		// page is in use.
		if(sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null) {// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Message 10 opens help unless a help page is already open, which prevents stacking help
	 * pages.
	 */
	Handler shakeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if(!IsOpenHelpPage) shakeAction();
					break;
			}
		};
	};

	/**
	 * Mode 1 and mode 2 pick the add and edit modules, and every other value falls back to the
	 * detail module; an empty module id returns without opening anything.
	 */
	public void shakeAction(){
		Intent helpIntent = new Intent();
		helpIntent.setClass(BaseActivity.baseContext, HelpPageActivity.class);
		if(1 == pageMode){
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_Add)) return;
			helpIntent.putExtra("ModuleId",HelpCenterModuleIdConstant.Branch_Add);
		}else if(2 == pageMode){
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_Edit)) return;
			helpIntent.putExtra("ModuleId",HelpCenterModuleIdConstant.Branch_Edit);
		}else {
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_Detail)) return;
			helpIntent.putExtra("ModuleId",HelpCenterModuleIdConstant.Branch_Detail);
		}
		startActivity(helpIntent);
	}
}
