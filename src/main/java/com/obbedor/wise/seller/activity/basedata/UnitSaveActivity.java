/*
 * Shows a form for a single unit record in one of three modes. It creates a new record when no
 * "UnitId" extra is given and shows a read-only view when one is. It becomes editable once the
 * title-bar edit button or the "FromAddProduct" extra switches the view. Loading, saving and
 * deleting go through a SaleAndStorageBusiness instance, and handle dispatches each reply by
 * action name to fill the form or to close the screen. The stop and decimal flags live in int
 * fields, are flipped by two image buttons, and are sent as strings on save. Successful saves and
 * deletes set static reload flags on other activities so those refresh, and a shake message opens
 * the help page for the current mode.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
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
import com.obbedor.wise.seller.activity.common.CommonSelectActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.OrderProductUnitActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitSaveActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in initData; every query, save and remove call of this screen goes through it.
	 */
	SaleAndStorageBusiness business = null;
	
	FormRemarkEditText remarkInput = null;
	private String unitId = "";
	private TitleBarView titleBar = null;
	/**
	 * Menu id passed to BusiUtil.getPermByMenuId for the view, add/edit and stop permission
	 * checks.
	 */
	private String permMenuId = "140104";
	
	private String unitName = "";

	private FormEditText unitNameInput = null;
	/**
	 * The meaning is inverted relative to decimalState: here 0 means enabled, while for
	 * decimalState 1 means on, and the two refresh methods keep that mapping to the same
	 * able/unable drawables.
	 */
	private int stopState = 0; // 0 启用，1 停用
	private int decimalState = 0; // 0 关闭，1 启用
	private ImageView stopStateImg = null;
	private ImageView decimalStateImg = null;
	private LinearLayout deleteUnitView = null;

	/**
	 * Comes from the "ClassType" extra and decides, after a save, which caller gets its reload
	 * flag; if the extra is absent it stays empty and neither branch in handle matches.
	 */
	private String classType = "";
	
	/**
	 * Set just before saveUnit and cleared in handle on a successful save reply or any failed
	 * reply, so a second tap cannot send a duplicate save while one is outstanding.
	 */
	private boolean isSaving = false;
	
	/**
	 * Read only by shakeAction to pick the help module.
	 */
	private int pageMode = 1;  //1：新建，2：编辑，3：查看
	
	/**
	 * Receives messages from the sensor listener built in onCreate; only what 10 acts, and only
	 * while no help page is already open.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 10:
				// 摇动手机,进入帮助页面
				if (!BaseActivity.IsOpenHelpPage) { // 防止重复启动帮助页面
					shakeAction();
				}

				break;
			default:
				break;
			}

		}
	};
	/**
	 * Read from the "snManage" extra; only the value 1 matters, in saveService.
	 */
	private int snManageFlag = 0;
	/**
	 * When true, initFormData goes straight into edit mode after loading, and the reopen of the
	 * detail page after a save is skipped.
	 */
	private boolean fromAddProduct = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built before onResume runs so it can be registered there.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		
		setContentView(R.layout.unit_save);

		// initViews must run first because initData sets visibility and buttons on the views it
		// finds.
		initViews();
		initData();
	}

	private void initViews() {
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		deleteUnitView = (LinearLayout) findViewById(R.id.delete_unit);
		unitNameInput = (FormEditText) findViewById(R.id.unit_name);
		stopStateImg = (ImageView) findViewById(R.id.stop_state_img);
		decimalStateImg = (ImageView) findViewById(R.id.decimal_state_img);
		remarkInput = (FormRemarkEditText) findViewById(R.id.remark);

		deleteUnitView.setOnClickListener(this);
		stopStateImg.setOnClickListener(this);
		decimalStateImg.setOnClickListener(this);
	}

	private void initData() {
		business = new SaleAndStorageBusiness(this);
		
		// Each hasExtra check keeps the field default when the caller did not pass that extra.
		if(getIntent().hasExtra("FromAddProduct"))
		{
			fromAddProduct = getIntent().getBooleanExtra("FromAddProduct", false);
		}
		
		if(getIntent().hasExtra("snManage"))
		{
			snManageFlag = getIntent().getIntExtra("snManage", 0);
		}
		if (getIntent().hasExtra("ClassType")) {
			classType = getIntent().getStringExtra("ClassType");
		}
		// A UnitId extra means an existing record; without view permission the screen shows a
		// toast and finishes, and the return skips the rest of setup.
		if (getIntent().hasExtra("UnitId")) { //查看/编辑
			if(!BusiUtil.getPermByMenuId(permMenuId, BusiUtil.PERM_VIEW))
			{
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				finish();
				return;
			}
			titleBar.setTitle("单位详细");
			pageMode = 3;
			unitId = getIntent().getStringExtra("UnitId");

			deleteUnitView.setVisibility(View.GONE);

			try {
				// The reply arrives in handle as ACT_UnitSetting_QueryUnitById, which fills the
				// form; a JSONException here is only logged, leaving the form empty.
				business.queryUnitById(unitId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Without add/edit permission no edit button is added and the page stays read-only.
			if(BusiUtil.getPermByMenuId(permMenuId, BusiUtil.PERM_ADD_EDIT))
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn, new View.OnClickListener(){
	
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// When LoginActivity.IsCanEditData is false, editing is refused with a
						// toast and the page stays read-only.
						if(!LoginActivity.IsCanEditData)
						{
							AndroidUtil.showToastMessage(UnitSaveActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							return;
						}
						
						// Same switch to edit mode as at the end of initFormData: toggle images
						// replace the read-only texts and the edit button is replaced by a save
						// button.
						deleteUnitView.setVisibility(View.VISIBLE);
						titleBar.setTitle("编辑单位");
						pageMode = 2;
		
						stopStateImg.setVisibility(View.VISIBLE);
						findViewById(R.id.is_state_text).setVisibility(View.GONE);
						((TextView) findViewById(R.id.is_state_lable)).setText("启用");
						
						decimalStateImg.setVisibility(View.VISIBLE);
						findViewById(R.id.is_decimal_text).setVisibility(View.GONE);
						
						setFormEditable(true);
		
						titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener(){
		
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								saveService();
							}
							
						},"保存");
					
						showSoftInputFor(unitNameInput.getTxtValue());
					}
					
				},"编辑");
		} else {
			
			// New record: nothing to delete yet.
			deleteUnitView.setVisibility(View.GONE);
			
			setFormEditable(true);

			pageMode = 1;
			titleBar.setTitle("新增单位");

			titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener(){

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					saveService();
				}
				
			},"保存");
			
			// Opens the keyboard together with the page for the name input.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	
	/**
	 * Besides the inputs, it sets whether the two toggle images are clickable, which is what stops
	 * read-only mode from changing the flags.
	 */
	private void setFormEditable(boolean yesOrNo){
		if(yesOrNo)
		{
			unitNameInput.setState(true, true);
			stopStateImg.setClickable(true);
			decimalStateImg.setClickable(true);
			remarkInput.setCanEdit(true);
		}else{
			remarkInput.setCanEdit(false);
			unitNameInput.setState(false, true);
			stopStateImg.setClickable(false);
			decimalStateImg.setClickable(false);
		}
	}

	/**
	 * stopState 0 shows the able drawable; any other value shows unable.
	 */
	private void refreshStopStateIcon() {
		if (stopState == 0) {
			stopStateImg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.able));
		} else {
			stopStateImg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.unable));
		}
	}

	/**
	 * Only decimalState 1 shows able; a value such as 2 read from the server would show unable.
	 */
	private void refreshDecimalStateIcon() {
		if (decimalState == 1) {
			decimalStateImg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.able));
		} else {
			decimalStateImg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.unable));
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.stop_state_img:
			// Changing the stop flag needs PERM_STOP; without it only a toast is shown and the
			// flag stays.
			if(!BusiUtil.getPermByMenuId(permMenuId, BusiUtil.PERM_STOP)){
				AndroidUtil.showToastMessage(UnitSaveActivity.this, "对不起，您没有启用停用的权限", Toast.LENGTH_SHORT);
			}else{
				// Flips only between 0 and 1; any other loaded value stays as it is, though the
				// icon is still redrawn.
				if (stopState == 0)
					stopState = 1;
				else if (stopState == 1)
					stopState = 0;
				refreshStopStateIcon();
			}
			break;
		case R.id.decimal_state_img:
			if (decimalState == 0)
				decimalState = 1;
			else if (decimalState == 1)
				decimalState = 0;
			refreshDecimalStateIcon();
			break;
		case R.id.delete_unit:
			// Deletion runs only after the dialog is confirmed; its reply is handled in handle as
			// ACT_UnitSetting_RemoveUnit.
			confirm("确定要删除该单位？", new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					try {
						business.removeUnit(unitId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			break;
		default:
			break;
		}
	}

	public void saveService() {
		try {
			unitName = unitNameInput.getText().trim();

			JSONArray ps = new JSONArray();
			// One validator entry marks the trimmed name as required, with its label used in the
			// error message.
			ps.put(new JSONObject().put(Validator.Param_Tip, "单位名称")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, unitName));
			JSONObject retJson = Validator.validatorData(ps);

			// On a validation failure the message is shown and nothing is sent; isSaving is not
			// touched.
			if (!retJson.getBoolean(Validator.Param_CanExecute)) {
				alert(retJson.getString(Validator.Param_ErrorMsg));
				return;
			}

			String contactsId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId().toLowerCase(Locale.getDefault());
			String lastModifyUserId = UserLoginInfo.getInstances().getUserId();

			String unitRemark = remarkInput.getText().toString();
			// With serial-number management on and decimals enabled, the selection held in
			// UnitSelectActivity is cleared before saving.
			if(snManageFlag == 1 && decimalState==1)
			{
				UnitSelectActivity.selectedUnitId = "";
			}
			// A tap while a save is outstanding is ignored without any message.
			if(!isSaving){
				isSaving = true;
				// A non-empty unitId means an existing record is being edited, so the selection
				// screens are flagged to reload it.
				if(StringUtil.isStringNotEmpty(unitId))
				{
					OrderProductUnitActivity.isEditUnit = true;
					UnitSelectActivity.isEditUnit = true;
				}
				// Flags are sent as strings; for example decimalState 1 and stopState 0 become "1"
				// and "0".
				business.saveUnit(unitId, contactsId, sobId, unitName,
						decimalState + "", unitRemark, lastModifyUserId, stopState +"");
			}
			
		} catch (Exception e) {
			// Any exception in this method, including JSON building and login info reads, ends in
			// this toast.
			AndroidUtil.showToastMessage(UnitSaveActivity.this, "保存单位失败", Toast.LENGTH_LONG);
			e.printStackTrace();
		}
	}

	public void goBack() {
		this.finish();
	}

	/**
	 * Expects the flags as numeric strings such as "0" or "1", parsed with Integer.parseInt, and
	 * then renders the read-only layout.
	 */
	public void initFormData(BusinessData bData) throws JSONException {
		JSONObject unitInfo = bData.getData().getJSONObject(
				BusinessData.PARAM_DATA);

		unitName = unitInfo
				.getString(UnitListAdapter.PARAM_UnitName);
		decimalState = Integer.parseInt(unitInfo
				.getString(UnitListAdapter.PARAM_IsDecimal)); // 0 关闭，1 启用
		stopState = Integer.parseInt(unitInfo
				.getString(UnitListAdapter.PARAM_IsStop)); // 0 启用，1 停用
		String remark = unitInfo
				.getString(UnitListAdapter.PARAM_UnitRemark);

		((TextView) findViewById(R.id.is_state_lable)).setText("状态");
		// Read-only mode shows the flags as text labels instead of the toggle images.
		if (stopState == 0) {
			((TextView) findViewById(R.id.is_state_text)).setText("启用");
		} else {
			((TextView) findViewById(R.id.is_state_text)).setText("停用");
		}
		if (1 == decimalState) {
			((TextView) findViewById(R.id.is_decimal_text)).setText("开启");
		} else {
			((TextView) findViewById(R.id.is_decimal_text)).setText("关闭");
		}
		remarkInput.setText(remark);

		stopStateImg.setVisibility(View.GONE);
		findViewById(R.id.is_state_text).setVisibility(View.VISIBLE);

		// 这里去掉小数状态的修改
		decimalStateImg.setVisibility(View.GONE);
		findViewById(R.id.is_decimal_text).setVisibility(View.VISIBLE);

		unitNameInput.setText(unitName);

		// Inputs are disabled before the icons are drawn, so the loaded flags cannot be flipped in
		// view mode.
		setFormEditable(false);
		refreshStopStateIcon();
		refreshDecimalStateIcon();
		
		// Applies the edit-button switch at once after loading, so a caller coming from product
		// entry lands in edit mode.
		if(fromAddProduct)
		{
			deleteUnitView.setVisibility(View.VISIBLE);
			titleBar.setTitle("编辑单位");
			pageMode = 2;

			stopStateImg.setVisibility(View.VISIBLE);
			findViewById(R.id.is_state_text).setVisibility(View.GONE);
			((TextView) findViewById(R.id.is_state_lable)).setText("启用");
			
			decimalStateImg.setVisibility(View.VISIBLE);
			findViewById(R.id.is_decimal_text).setVisibility(View.GONE);
			
			setFormEditable(true);

			titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener(){

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					saveService();
				}
				
			},"保存");
		
			showSoftInputFor(unitNameInput.getTxtValue());
		}
	}

	/**
	 * Only BusinessData replies are handled; a true RP_IsSuccess dispatches by action name, and
	 * anything else takes the failure path below.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {

		try {
			if (data instanceof BusinessData) {
				BusinessData bData = (BusinessData) data;
				if (bData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_UnitSetting_SaveUnit"
							.equals(bData.getActionName())) {
						isSaving = false;
						Toast toast = Toast.makeText(this, bData.getData()
								.getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
						VdsAgent.showToast(toast);
						// For the unit list caller, saving an existing record reopens its detail
						// page with the UnitId returned in the reply's Data before this page
						// closes; a new record only sets the list reload flag.
						if(classType.equals(WiseActions.UnitList_Action))
						{
							if(StringUtil.isStringNotEmpty(unitId) && !fromAddProduct)
							{
								Intent intent_pro = new Intent();
								intent_pro.putExtra("ClassType", WiseActions.UnitList_Action);
								intent_pro.putExtra("UnitId", bData.getData().getJSONObject("Data").getString("UnitId"));
								intent_pro.setAction(WiseActions.AddUnit_Action);
								startActivity(intent_pro);
							}
							
							// Set even when no detail page is reopened, so the list reloads once
							// after any save from it.
							BaseTabListActivity.isRunReloadOnce = true;
						}else if(classType.equals(WiseActions.CommonSelect_Action))
						{
							CommonSelectActivity.reloadOnce = true;
						}
						goBack();
					} else if ("ACT_UnitSetting_QueryUnitById"
							.equals(bData.getActionName())) {
						initFormData(bData);
					} else if ("ACT_UnitSetting_RemoveUnit"
							.equals(bData.getActionName())) {

						AndroidUtil.showToastMessage(this, bData.getData()
								.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						BaseTabListActivity.isRunReloadOnce = true;

						OrderProductUnitActivity.isEditUnit = true;
						UnitSelectActivity.isEditUnit = true;
						
						goBack();
					}
				}else
				{ 
					isSaving = false;
					// The online-mode preference is keyed by the lower-cased user id plus a fixed
					// key and defaults to true.
					boolean isOnlinePattern = BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
					// The switch offer appears only in online mode, when login_flag is false, for
					// a save reply whose message is exactly the network-failure text; all other
					// failures are shown through SHOW_DIALOG.
					if(isOnlinePattern && !login_flag && "ACT_UnitSetting_SaveUnit".equals(bData.getActionName())
							 && "网络连接失败，请检查网络设置!".equals(bData.getData().getString(BusinessData.RP_Message))){
						confirm("当前为在线模式", "网络连接失败,请检查后重试!\n" +
								"若您的网络存在问题,建议切换至兼容模式后保存至本地。",
								"切换至兼容模式", "关闭", new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(
											DialogInterface dialog,
											int which) {
										VdsAgent.onClick(this, dialog, which);
										AndroidUtil
												.showToastMessage(
														baseContext,
														"已切换至兼容模式",
														Toast.LENGTH_LONG);
										// Choosing the switch stores false under the same key and
										// refreshes the title bar's top view; the second button
										// has a null listener and only dismisses.
										BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
										((TitleBarView) findViewById(R.id.titleBar)).setTopView();
									}
								}, null);
					}else
						 sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message) , MessageType.SHOW_DIALOG);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager may be null, so registration is skipped; the accelerometer listener is
		// added on resume and removed in onStop.
		if (null != sensorManager) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (null != sensorManager)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * pageMode 1 opens the add help, 2 the edit help, and any other value, such as 3, the detail
	 * help.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if(1 == pageMode)
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Unit_Add);
		}else if(2 == pageMode)
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Unit_Edit);
		}else
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Unit_Detail);
		}
		startActivity(intent);
	}
	/**
	 * Focuses the field, moves the caret to the end (a 4-character text puts it at 4), then asks
	 * for the keyboard implicitly.
	 */
	private void showSoftInputFor(EditText editText) {
	    editText.requestFocus();
	    Selection.setSelection(editText.getText(), editText.length());
	    InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
	    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
}
