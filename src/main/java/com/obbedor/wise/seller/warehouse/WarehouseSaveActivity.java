/*
 * Implements one Android screen that adds a new warehouse, shows an existing one read-only, or
 * edits it, depending on whether a warehouse id came in the launching intent. onCreate runs
 * initData and then initViews, which set the mode, bind the views and start asynchronous business
 * queries. Each reply comes back through handle(), which routes by action name to fill the form,
 * finish after a save or delete, preset the default switch from the warehouse count, or mark the
 * warehouse as used by the online store. The fields stopState, defaultState, sysFlag, branchId and
 * formMode are shared state: the click handlers change them and saveWarehouse sends them to the
 * server. A shake message opens the help page that matches formMode.
 */
package com.obbedor.wise.seller.warehouse;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.WareHouseListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仓库新增保存类
 */
public class WarehouseSaveActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Issues every warehouse query, save and delete; replies arrive later in handle().
	 */
	SaleAndStorageBusiness saleStorageBusiness = null;
	/**
	 * True after initData whenever a warehouse id was passed, so an existing warehouse always
	 * opens read-only; only onEditClick clears it.
	 */
	boolean isDetailMode = false;
	private String logTag = "WarehouseSaveActivity";
	private Context context = null;
	private String warehouseId = "";
	private TitleBarView titleBarView = null;
	/**
	 * 0 means enabled (green image, "启用"), 1 means stopped; it is sent as the stop flag on save.
	 */
	private int stopState = 0;
	/**
	 * 1 means this is the default warehouse; save rejects it together with stopState 1.
	 */
	private int defaultState = 0;
	private ImageView stateImage = null;
	private ImageView defaultImage = null;
	private LinearLayout deleteLayout = null;
	private DropDownView storeDropDown = null;
	/**
	 * Owning store for the record; it starts as the logged-in user's branch when adding and must
	 * be non-empty to save.
	 */
	private String branchId = "";
	private String branchName = "";
	private LinearLayout contactGroup = null;
	/**
	 * Guards against sending a second save request while one is pending; handle() resets it on a
	 * save reply or on any failed reply.
	 */
	private boolean isSaving = false;
	// 1：新增，2：编辑，3：详细
	private int formMode = 1;
	/**
	 * Message 10 comes from the sensor listener built in onCreate and opens the help page, unless
	 * a help page is already open.
	 */
	Handler messageHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);

	        if (msg.what == 10) {
	        	if(IsOpenHelpPage == false)
	        		shakeAction();
	        }
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener posts to messageHandler; it is registered in onResume and removed in
		// onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.warehouse_save);
		context = WarehouseSaveActivity.this;
		initData();
	}

	private FormEditText warehouseNameEdit;

	private void initData() {
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		// A non-empty id selects the view or edit path; an empty or missing id means a new
		// warehouse.
		warehouseId = getIntent().getStringExtra(WareHouseListAdapter.PARAM_WarehouseId);
		if(StringUtil.isStringNotEmpty(warehouseId)){
			isDetailMode = true;
		}else{
			isDetailMode = false;
		}

		//商户版且开启在线模式时，查询网店配置
		if(BusiUtil.getProductType() == 51 &&
				BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
			try {
				commonBusiness.queryOrderPlusConfigInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		initViews();
	}

	/**
	 * Binds every view and sets up the title bar for the current mode, so it runs again after
	 * onEditClick replaces the layout.
	 */
	private void initViews() {
		titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		deleteLayout = (LinearLayout)findViewById(R.id.delete_warehouse);
		storeDropDown = (DropDownView) findViewById(R.id.stores);
		// The store picker is shown only for product type 1.
		if(1 == BusiUtil.getProductType()){
			storeDropDown.setVisibility(View.VISIBLE);
		}else{
			storeDropDown.setVisibility(View.GONE);
		}
		deleteLayout.setOnClickListener(this);
		// Picking another store is possible only while adding; an existing warehouse keeps its
		// store.
		if(StringUtil.isStringEmpty(warehouseId)){
			storeDropDown.setOnClickListener(this);
		}
		contactGroup = (LinearLayout)findViewById(R.id.contact_group);
		try {
			// The count reply presets the default switch: on when no warehouse exists yet, off
			// otherwise.
			saleStorageBusiness.queryWarehouseCount();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		warehouseNameEdit = (FormEditText)findViewById(R.id.warehouseShortName);
		warehouseNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					String shortName = warehouseNameEdit.getText().toString();

					// The first-letter pinyin result is not stored or shown.
					if(StringUtil.isStringNotEmpty(shortName))
						StringUtil.getFirstPinYin(shortName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if(StringUtil.isStringNotEmpty(warehouseId)){
			// The view branch shows an edit button that goes through onEditClick instead of
			// saving.
			if(isDetailMode){
				formMode = 3;
				titleBarView.setTitle("仓库详细");
				titleBarView.setBtnRightFirst(R.drawable.title_edit_btn,
						v -> onEditClick(v), "编辑");
				deleteLayout.setVisibility(View.GONE);
			}
			else{
				titleBarView.setTitle("编辑仓库");
				formMode = 2;
				titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,
						v -> onEditSaveClick(v), "保存");
				deleteLayout.setVisibility(View.VISIBLE);
				// Puts the cursor in the name field; flag 1 is InputMethodManager.SHOW_IMPLICIT,
				// which asks for the keyboard without forcing it.
				warehouseNameEdit.getTxtValue().requestFocus();
				InputMethodManager inputManager =
		                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputManager.showSoftInput(warehouseNameEdit.getTxtValue(), 1);
			}
		}
		else{
			titleBarView.setTitle("新增仓库");
			// The expiry dialog is shown only when adding, and never for product type 2.
			if(UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2)
				showTimeoutDialog();//判断是否过期了
			formMode = 1;
			branchId = UserLoginInfo.getInstances().getBranchId();
			branchName = UserLoginInfo.getInstances().getBranchName();
			storeDropDown.setText(branchId,branchName);
			titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,
					v -> onAddSaveClick(v), "保存");
			deleteLayout.setVisibility(View.GONE);
			getWindow().setSoftInputMode(
        			WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		stateImage = (ImageView)findViewById(R.id.state_image);
		stateImage.setOnClickListener(this);

		defaultImage = (ImageView)findViewById(R.id.default_img);
		defaultImage.setOnClickListener(this);
		try {
			// Loads the stored record into the form; its reply goes to initFormData through
			// handle().
			if(StringUtil.isStringNotEmpty(warehouseId))
				saleStorageBusiness.queryWareHouseById(warehouseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches view mode to edit mode. It rebuilds the layout and reruns initViews, which now
	 * takes the edit branch (formMode 2) and queries the record again, so initFormData refills the
	 * new, editable views.
	 */
	private void onEditClick(View v)
	{
		// Accounts that may not edit data only get a toast and stay read-only.
		if(LoginActivity.IsCanEditData == false)
		{
			AndroidUtil.showToastMessage(WarehouseSaveActivity.this, getResources().getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
			return;
		}

		isDetailMode=false;
	    setContentView(R.layout.warehouse_save);
		initViews();
	}

	/**
	 * Edit and add both end in saveWarehouse; warehouseId is empty when adding and set when
	 * editing.
	 */
	private void onEditSaveClick(View v){
		saveWarehouse();
	}

	private void onAddSaveClick(View v){
		saveWarehouse();
	}

	/**
	 * Reads the form, checks it, and sends one save request. The checks run in a fixed order and
	 * each failure shows an alert and returns: required name, email and postcode formats, the
	 * stopped-and-default conflict, a selected store, and then the code format. A JSONException
	 * while building the rules is only logged.
	 */
	private void saveWarehouse() {
    	try {
			String shortName = warehouseNameEdit.getText().trim();
			String code = ((FormEditText)findViewById(R.id.warehouseCode)).getText();
			String tel = ((FormEditText)findViewById(R.id.warehouseTel)).getText();
			String email = ((FormEditText)findViewById(R.id.warehouseMail)).getText();
			String zipcode = ((FormEditText)findViewById(R.id.warehouseZipcode)).getText();
			JSONArray list = new JSONArray();
			list.put(new JSONObject()
					.put(Validator.Param_Tip, "仓库名称")
					.put(Validator.Param_MustInput, true)	//是否必须输入
					.put(Validator.Param_Value, shortName));	//值

			list.put(new JSONObject()
					.put(Validator.Param_Tip, "邮箱")
					.put(Validator.Param_MustInput, false)	//是否必须输入
					.put(Validator.Param_Value, email)
					.put(Validator.Param_Type, 2));	//邮箱格式

			list.put(new JSONObject()
					.put(Validator.Param_Tip, "邮编")
					.put(Validator.Param_MustInput, false)	//是否必须输入
					.put(Validator.Param_Value, zipcode)
					.put(Validator.Param_Type, 3));	//邮编格式

			// The returned object holds a can-execute flag and, when it is false, the message to
			// show.
			JSONObject validator = Validator.validatorData(list);
            if(!validator.getBoolean(Validator.Param_CanExecute)){
            	alert(validator.getString(Validator.Param_ErrorMsg));
            	return ;
            }
			// A warehouse cannot be stopped and be the default at the same time.
			if(1 == stopState && 1 == defaultState){
    			alert(getResources().getString(R.string.default_warehouse_stop_tip));
    			return;
    		}

			if(StringUtil.isStringEmpty(branchId)){
				alert("请选择所属门店");
				return;
			}

			// The code is optional, but when present it has to pass the serial-number format
			// check.
			if(StringUtil.isStringNotEmpty(code) && !StringUtil.isSerialNoFormat(code)){
				alert(getResources().getString(R.string.num_format_error_tip));
				return;
			}
			String contact = ((FormEditText)findViewById(R.id.warehouseLink)).getText();
			String address = ((FormEditText)findViewById(R.id.warehouseAddress)).getText();
			String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
			String userId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			String lastModifyUserId = UserLoginInfo.getInstances().getUserId();

			// A tap during a pending save is ignored; the flag clears only when the server
			// replies.
			if(!isSaving){
				isSaving = true;
				saleStorageBusiness.saveWareHouse(branchId,
						defaultState, warehouseId, code, shortName, "", contact, tel, zipcode,email,address, remark, userId,
						sobId, lastModifyUserId, stopState);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Kept from the loaded record for the call, SMS and share actions.
     */
    private String telephone = "";
    private String contactName = "";

	/**
	 * Fills the form from a successful load-by-id reply and then sets each field's state for the
	 * current mode. Missing keys become empty strings through getJsonString, but the stop and
	 * default keys are read with getString and throw when absent.
	 */
	public void initFormData(final BusinessData busiData) throws JSONException{

		JSONObject vData = busiData.getData()
				.getJSONObject(BusinessData.PARAM_DATA);
		FormRemarkEditText remarkEdit;
		FormEditText postCodeEdit,cardNoEdit,contactEdit,addressEdit,emailEdit,detailAddressEdit;
		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		cardNoEdit = (FormEditText)findViewById(R.id.warehouseCode);
		contactEdit = (FormEditText)findViewById(R.id.warehouseLink);
		telephone = getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseTel);
		contactName = getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseLink);
		// Each variable is bound to the view whose value it receives below (the tel view gets the
		// telephone, the zipcode view the postcode, the mail view the email), so go by the view
		// id, not the variable name.
		postCodeEdit = (FormEditText)findViewById(R.id.warehouseTel);
		emailEdit = (FormEditText)findViewById(R.id.warehouseZipcode);
		addressEdit = (FormEditText)findViewById(R.id.warehouseMail);
		detailAddressEdit = (FormEditText)findViewById(R.id.warehouseAddress);
		branchName = getJsonString(vData, "BranchName");
		remarkEdit.setText(getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseRemark));
		warehouseNameEdit.setText(getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseName));
		cardNoEdit.setText(getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseCode));
		contactEdit.setText(contactName);
		postCodeEdit.setText(telephone);
		emailEdit.setText(getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseZipCode));
		addressEdit.setText(getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseEmail));
		detailAddressEdit.setText(getJsonString(vData, WareHouseListAdapter.PARAM_WarehouseAddress));
		stopState = StringUtil.StringToInt(vData
				.getString(WareHouseListAdapter.PARAM_IsStop));
		defaultState = StringUtil.StringToInt(vData
				.getString(WareHouseListAdapter.PARAM_DefaultOption));
		// sysFlag decides in onClick whether the warehouse can be stopped or deleted.
		sysFlag = getJsonString(vData, WareHouseListAdapter.PARAM_IsSys);
		branchId = getJsonString(vData, WareHouseListAdapter.PARAM_BranchId);

		if (stopState == 0) {
			stateImage.setImageResource(R.drawable.able);
			((TextView)findViewById(R.id.is_state_text)).setText("启用");
		} else {
			stateImage.setImageResource(R.drawable.unable);
			((TextView)findViewById(R.id.is_state_text)).setText("停用");
		}

		if (1 == defaultState) {
			defaultImage.setImageResource(R.drawable.able);
			((TextView)findViewById(R.id.is_default_text)).setText("开启");
		} else {
			defaultImage.setImageResource(R.drawable.unable);
			((TextView)findViewById(R.id.is_default_text)).setText("关闭");
		}

		// View mode: every field is read-only, and the toggle images are replaced by their text
		// labels.
		if(isDetailMode){
			((TextView)findViewById(R.id.is_state_label)).setText("状态");
			storeDropDown.setText(branchName,false);
			storeDropDown.setState(false,false);
			warehouseNameEdit.setState(false, true);
			cardNoEdit.setState(false, false);
			contactEdit.setState(false, false);
			postCodeEdit.setState(false, false);
			emailEdit.setState(false, false);
			addressEdit.setState(false, false);
			detailAddressEdit.setState(false, false);
			defaultImage.setVisibility(View.GONE);
			findViewById(R.id.is_default_text).setVisibility(View.VISIBLE);
			findViewById(R.id.is_default_text_ll).setVisibility(View.VISIBLE);
			stateImage.setVisibility(View.GONE);
			findViewById(R.id.is_state_text).setVisibility(View.VISIBLE);
            findViewById(R.id.is_state_text_ll).setVisibility(View.VISIBLE);
			remarkEdit.setCanEdit(false);
			// Call, SMS and share buttons appear only when the record has a telephone number.
			if(StringUtil.isStringNotEmpty(telephone)){
				contactGroup.setVisibility(View.VISIBLE);
				LinearLayout callphone = (LinearLayout)findViewById(R.id.phone);
				LinearLayout sendSms = (LinearLayout)findViewById(R.id.messgage);
				LinearLayout card = (LinearLayout)findViewById(R.id.name_card);
				callphone.setOnClickListener(this::callContact);
				sendSms.setOnClickListener(this::sendSms);
				card.setOnClickListener(this::shareContactInfo);
			}
		}else{
			storeDropDown.setText(branchName,false);
			storeDropDown.setState(false,false);
			warehouseNameEdit.setState(true, true);
			cardNoEdit.setState(true, false);
			contactGroup.setVisibility(View.GONE);
			contactEdit.setState(true, false);
			postCodeEdit.setState(true, false);
			emailEdit.setState(true, false);
			addressEdit.setState(true, false);
			detailAddressEdit.setState(true, false);
			defaultImage.setVisibility(View.VISIBLE);
			findViewById(R.id.is_default_text).setVisibility(View.GONE);
            findViewById(R.id.is_default_text_ll).setVisibility(View.GONE);
			stateImage.setVisibility(View.VISIBLE);
			findViewById(R.id.is_state_text).setVisibility(View.GONE);
            findViewById(R.id.is_state_text_ll).setVisibility(View.GONE);
			remarkEdit.setCanEdit(true);
		}
	}

	private void callContact(View v){
		// ACTION_CALL dials straight away instead of opening the dialer, which requires Android's
		// CALL_PHONE permission.
		Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone));
		startActivity(in);
	}

	private void sendSms(View v){
	    Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + telephone));
        startActivity(intent);
	}

	/**
	 * Opens the messaging app with a prefilled text of the name as currently typed, plus the
	 * contact and telephone as loaded.
	 */
	private void shareContactInfo(View v){
		Intent intent = new Intent(Intent.ACTION_VIEW);
        // 添加短信的内容
		intent.putExtra("sms_body", "仓库名称： " + warehouseNameEdit.getText().toString() +
				"\n联系人：" + contactName +
				"\n联系电话：" + telephone);
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}

	/**
	 * Returns "" when the key is absent or its value cannot be read as a string, so callers never
	 * receive null from here.
	 */
	private String getJsonString(JSONObject vData,String key){
		if(vData.has(key)){
			try {
				return vData.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Raises the static reload flag before closing, the same way a save or delete does in
	 * handle().
	 */
	public void backReload(){
		BaseListActivity.isRunReloadOnce = true;
		this.finish();
	}

	/**
	 * Dispatches every business reply by its action name. On success it fills the form, finishes
	 * after a save or delete, presets the default switch, or records online-store use. On failure
	 * it clears isSaving and shows the error, or offers compatible mode.
	 */
	@Override
	public void handle(final Object msgObj, MessageType msgType) {
		try {
			if (msgObj instanceof BusinessData) { 
				BusinessData busiData = (BusinessData)msgObj;
				if (busiData.getData().getBoolean(
						BusinessData.RP_IsSuccess)) { 
					if ("ACT_WareHouse_QueryWareHouseById".equals(busiData
							.getActionName())) { 
						initFormData(busiData);
					} else if ("ACT_WareHouse_SaveWareHouse".equals(busiData
							.getActionName())) {
						String msg = busiData.getData().getString(
								BusinessData.RP_Message);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						BaseListActivity.isRunReloadOnce = true;
						isSaving = false;
						this.finish();
					} else if("ACT_WareHouse_QueryWareHouseCount".equals(busiData
							.getActionName())) {
						// Example: a count of 0 makes the new warehouse the default (defaultState
						// 1); a count of 3 leaves it off.
						int count = busiData.getData().getInt(BusinessData.PARAM_DATA);
						if(count == 0){ //还没有仓库时默认开启
							defaultState = 1;
							defaultImage.setImageResource(R.drawable.able);
						}else{
							defaultState = 0;
							defaultImage.setImageResource(R.drawable.unable);
						}
					}else if("ACT_WareHouse_RemoveWareHouseById".equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);

						BaseListActivity.isRunReloadOnce = true;
						this.finish();
					}
					else if(CommonBusiness.ACT_QueryOrderPlusConfigInfo.equals(busiData.getActionName())){
						// Data.WarehouseId is a comma-separated list of warehouse ids; a
						// case-insensitive match, e.g. "A1,b2" against "B2", marks this warehouse
						// as used by the online store.
						String warehouseList = "";
						JSONObject msgData = busiData.getData().getJSONObject("Data");
						if (msgData.has("WarehouseId"))
							warehouseList = msgData.getString("WarehouseId");
						String[] warList = null;
						if(StringUtil.isStringNotEmpty(warehouseList))
							warList = warehouseList.split(",");

						if(warList != null && warehouseId != null){
							for(String colorStr:warList){
								if(colorStr.toLowerCase().equals(warehouseId.toLowerCase())){
									isUsedByOnlineStore = true;
								}
							}
						}
					}
				} else { 
					isSaving = false;
					// The compatible-mode offer appears only for a failed save in online mode when
					// the exact network-failure message comes back and login_flag is false; every
					// other failure is shown as a dialog.
					if(BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true) && !login_flag &&
							"ACT_WareHouse_SaveWareHouse".equals(busiData.getActionName()) &&
							"网络连接失败，请检查网络设置!".equals(busiData.getData().getString(BusinessData.RP_Message))){
						confirm("当前为在线模式",
								getResources().getString(R.string.internet_link_error), "切换至兼容模式", "关闭", (dialog, which) -> switchToCompatibleMode(dialog, which)
								, null);
					}else{
						sendMessageToActivity(busiData.getData().getString(
								BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns off the per-user online-pattern preference, which also stops the online-store query in
	 * initData, and refreshes the title bar.
	 */
	private void switchToCompatibleMode(DialogInterface dialog,int wichtButton){
		AndroidUtil.showToastMessage(baseContext,"已切换至兼容模式", Toast.LENGTH_LONG);
		BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
		((TitleBarView)findViewById(R.id.titleBar)).setTopView();
	}

	/**
	 * Comes from the record's system flag: "0" allows stopping and deleting, "1" blocks stopping,
	 * and any other value leaves the state image inert.
	 */
	private String sysFlag = "0";

	private boolean isUsedByOnlineStore = false; //是否是在线商城仓库
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.state_image){
			if("0".equals(sysFlag)){
	    		if (stopState == 0) {
		    		// Stopping while editing requires online mode; re-enabling has no such check.
		    		if(!BusiUtil.isOnlinePattern() && formMode == 2)
		    		{
		    			showToastMessage(getResources().getString(R.string.notOnline_pattern));
		    			return;
		    		}

					// If the online store uses this warehouse, it is stopped only after the user
					// confirms, through disableWarehouse.
					if(BusiUtil.getProductType() == 51 && isUsedByOnlineStore){
						confirm(getResources().getString(R.string.warehouse_used_of_onlineStore_stop),
								(dialog, which) -> disableWarehouse(dialog, which));
					}
					else{
						stateImage.setImageResource(R.drawable.unable);
						stopState = 1;
					}
	    		} else {
	    			stateImage.setImageResource(R.drawable.able);
	    			stopState = 0;
	    		}
			}else if("1".equals(sysFlag)){
				if (stopState == 0) {
					Toast.makeText(context, "主仓库不能停用", Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.default_img) {
			if (1 == defaultState) {
				defaultImage.setImageResource(R.drawable.unable);
				defaultState = 0;
			} else {
				defaultImage.setImageResource(R.drawable.able);
				defaultState = 1;
			}
		}else if(v.getId()==R.id.delete_warehouse){
			// Deleting requires online mode and an ordinary warehouse (sysFlag "0"); warehouses
			// used by the online store get an extra warning first.
			if(!BusiUtil.isOnlinePattern())
    		{
				AndroidUtil.showToastMessage(WarehouseSaveActivity.this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
    			return;
    		}
			if(!"0".equals(sysFlag)){
				alert(getResources().getString(R.string.default_warehouse_delete_tip));
				return;
			}

			if(BusiUtil.getProductType() == 51 && isUsedByOnlineStore){
				confirm(getResources().getString(R.string.account_used_of_onlineStore),
						(dialog, which) -> removeWarehouseWithOnlineWarning(dialog, which));
				return;
			}
			if("0".equals(sysFlag)){
				confirm(getResources().getString(R.string.delete_warehouse_tip), (dialog, which) -> removeWarehouse(dialog, which));
			}else{
				alert(getResources().getString(R.string.default_warehouse_delete_tip));
			}
		}else if(v.getId() == R.id.stores){
			//新增仓库可以重新选择门店
			if(!isDetailMode){
				Intent intent = new Intent();
	    		intent.putExtra("SelectedId", branchId);
	    		intent.putExtra("Name", branchName);
				intent.putExtra("ClassType", WiseActions.AddWarehouse_Action);
				intent.setAction(WiseActions.CommonSelect_Action);
				startActivityForResult(intent,0);
			}
		}
	}

	/**
	 * Confirm callback that applies the stop which onClick held back for online-store warehouses.
	 */
	private void disableWarehouse(DialogInterface dialog,int wichtButton){
		stateImage.setImageResource(R.drawable.unable);
		stopState = 1;
	}

	/**
	 * Both delete callbacks send the same request; its reply finishes the screen in handle().
	 */
	private void removeWarehouseWithOnlineWarning(DialogInterface dialog,int wichtButton){
		try {
			saleStorageBusiness.removeWareHouseById(warehouseId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void removeWarehouse(DialogInterface dialog,int wichtButton){
		try {
			saleStorageBusiness.removeWareHouseById(warehouseId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result code 1 means a store was chosen; other results leave branchId unchanged.
		if (requestCode == 0 && resultCode == 1) {//选择门店
			branchId = intent.getStringExtra("SelectedId");
			branchName = intent.getStringExtra("Name");
			storeDropDown.setText(branchName,true);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager may be null, and then shake-for-help stays off; the listener is removed in
		// onStop, not onPause.
		if (sensorManager != null) { // 注册listener，第三个参数是采样频率
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Opens the help page for the current screen mode: 1 is add, 2 is edit, and any other value,
	 * including view mode 3, is detail.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if(1 == formMode){
			intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Warehouse_Add);
		}else if(2 == formMode){
			intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Warehouse_Edit);
		}else{
			intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Warehouse_Detail);
		}
		startActivity(intent);
	}
}
