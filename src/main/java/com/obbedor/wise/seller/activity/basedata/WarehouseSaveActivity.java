/*
 * Drives a single screen for creating, viewing and editing one warehouse record. onCreate installs
 * the shake listener and calls initData, which picks detail or create mode from the "warehouseId"
 * intent extra and may query the online-store config. initData then calls initViews, which wires
 * the form, sends a warehouse-count query and, when an id is present, a query by id. Replies to
 * these business calls come back through handle, which dispatches on the action name. The fields
 * stopState, defaultState, branchId, isSys and hasStoreReference are written by those replies and
 * by the click handlers, and saveWarehouse reads them to build the save request.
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.adapter.WareHouseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseSaveActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Business facade created in initData; every query, save and remove call on this page goes
	 * through it.
	 */
	SaleAndStorageBusiness business = null;
    /**
     * True when a warehouse id was passed in. The edit button clears it, so initFormData and the
     * store picker then treat the page as editable.
     */
    boolean isDetailMode = false;
    private String tag = "WarehouseSaveActivity";
    private Context context = null;
	private String warehouseId = "";
    private TitleBarView titleBar = null;
    /**
     * 0 shows the enabled image and 1 the disabled image. It is sent as the last argument of
     * saveWareHouse.
     */
    private int stopState = 0;
	/**
	 * 1 marks the warehouse as default. It is set by the count reply, the by-id reply or the
	 * toggle, and saveWarehouse refuses the pair stopState 1 with defaultState 1.
	 */
	private int defaultState = 0;
    private ImageView stateImage = null;
    private ImageView defaultImage = null;
    private LinearLayout deleteLayout = null;
    private DropDownView storeDropDown = null;
    /**
     * In create mode this is prefilled with the login branch. It is then replaced by the picker
     * result or the by-id reply, and an empty value blocks saving.
     */
    private String branchId = ""; 
	private String branchName = ""; 
	private LinearLayout contactGroup = null;
	/**
	 * Guards against double submission. It is set just before saveWareHouse and cleared on a
	 * successful save or on any failure reply, so taps made while a save is pending send nothing.
	 */
	private boolean isSubmitting = false;
	private FormEditText nameEdit;

    /**
     * 1 means create, 2 edit and 3 detail. It selects the help module in shakeAction and, at 2,
     * blocks stopping the warehouse in compatibility mode.
     */
    private int pageMode = 1;
    Handler handler = new Handler()
    {
    	public void handleMessage(android.os.Message mg)
    	{
    		super.handleMessage(mg);
    		// A message whose what is 10 opens the help page, unless IsOpenHelpPage is already
    		// set.
    		switch (mg.what) {
			case 10:
				if(!IsOpenHelpPage)
					shakeAction();
				break;
			}
    	}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The listener posts to this page's handler. It is registered in onResume and unregistered
		// in onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		
		setContentView(R.layout.warehouse_save);
		context = this;
		initData();
	}
    
    private void initData()
    {
		business = new SaleAndStorageBusiness(this);
    	// A non-empty extra selects detail mode; otherwise the page opens for creating a new
    	// warehouse.
    	warehouseId = getIntent().getStringExtra("warehouseId");
		if(StringUtil.isStringNotEmpty(warehouseId))
    		isDetailMode = true;
		else
			isDetailMode = false;
		// Runs only for product type 51 while this user's online-pattern preference is on (it
		// defaults to true). The reply fills hasStoreReference, which adds a warning before
		// stopping or deleting the warehouse.
		if(BusiUtil.getProductType() == 51 && BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true))
		{
			try {
				commonBusiness.queryOrderPlusConfigInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	initViews();
    }
    
    private void initViews()
    {
    	titleBar = (TitleBarView)findViewById(R.id.titleBar);
    	deleteLayout = (LinearLayout)findViewById(R.id.delete_warehouse);
    	storeDropDown = (DropDownView)findViewById(R.id.stores);
    	// The store picker is shown only for product type 1.
    	if(1 == BusiUtil.getProductType())
    		storeDropDown.setVisibility(View.VISIBLE);
    	else
    		storeDropDown.setVisibility(View.GONE);
    	deleteLayout.setOnClickListener(this);
    	// The store can be picked only while creating; existing warehouses keep their branch.
    	if(StringUtil.isStringEmpty(warehouseId))
    		storeDropDown.setOnClickListener(this);
    	contactGroup = (LinearLayout)findViewById(R.id.contact_group);
		try {
			// Sent on every initViews run, including after switching to edit. Its reply turns the
			// default flag on when no warehouses exist yet.
			business.queryWarehouseCount();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		nameEdit = (FormEditText)findViewById(R.id.warehouseShortName);
		nameEdit.addTextChangedListener(new TextWatcher()
		{
			
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Any exception from the pinyin lookup is swallowed, so typing never breaks the
				// page.
				try{
					String fullName = nameEdit.getText().toString();
					if(StringUtil.isStringNotEmpty(fullName))
					{
						StringUtil.getFirstPinYin(fullName);
					}
				}catch (Exception e) {
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}
			
			public void afterTextChanged(Editable s)
			{
			}
		});
		if(StringUtil.isStringNotEmpty(warehouseId))
		{
			// This is reached with isDetailMode false only after the edit button has re-run
			// initViews.
			if(isDetailMode)
			{
				pageMode = 3;
				titleBar.setTitle("仓库详细");
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	// Editing is refused while LoginActivity.IsCanEditData is false. Otherwise
                    	// the layout is re-inflated and initViews runs again, which re-queries by
                    	// id so that initFormData reapplies the data with editable fields.
                    	if (!LoginActivity.IsCanEditData) {
    						AndroidUtil.showToastMessage(WarehouseSaveActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
    					} else {
							isDetailMode = false;
							setContentView(R.layout.warehouse_save);
							initViews();
						}
                    }
                },"编辑");
				deleteLayout.setVisibility(View.GONE);
			}
			else
			{
				titleBar.setTitle("编辑仓库");
				pageMode = 2;
				titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	saveWarehouse();
                    }
                },"保存");
				deleteLayout.setVisibility(View.VISIBLE);
				// Edit mode focuses the name field and asks for the soft keyboard.
				nameEdit.getTxtValue().requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(nameEdit.getTxtValue(), InputMethodManager.SHOW_IMPLICIT);
			}
		}else{
			titleBar.setTitle("新增仓库");
			pageMode = 1;
			// A new warehouse defaults to the logged-in user's branch until the picker changes it.
			branchId = UserLoginInfo.getInstances().getBranchId();
			branchName = UserLoginInfo.getInstances().getBranchName();
			storeDropDown.setText(branchId, branchName);
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	saveWarehouse();
                }
            },"保存");
			deleteLayout.setVisibility(View.GONE);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		stateImage = (ImageView)findViewById(R.id.state_image);
		stateImage.setOnClickListener(this);
		defaultImage = (ImageView)findViewById(R.id.default_img);
		defaultImage.setOnClickListener(this);
		try {
			if(StringUtil.isStringNotEmpty(warehouseId))
			{
				// The reply to this query is routed to initFormData through handle.
				business.queryWareHouseById(warehouseId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The checks run in order: validator, stop-versus-default, branch, then code format. The first
     * failure shows an alert and nothing is sent. Only the name is trimmed.
     */
    private void saveWarehouse() {
		try {
			String name = nameEdit.getText().trim();
			String code = ((FormEditText)findViewById(R.id.warehouseCode)).getText();
			String tel = ((FormEditText)findViewById(R.id.warehouseTel)).getText();
			String email = ((FormEditText)findViewById(R.id.warehouseMail)).getText();
			String zipCode = ((FormEditText)findViewById(R.id.warehouseZipcode)).getText();

			// Each entry gives the validator a tip label, a must-input flag, the value and,
			// optionally, a type code.
			JSONArray validatorArray = new JSONArray();
			JSONObject oName = new JSONObject();
			oName.put(Validator.Param_Tip, "仓库名称");
			oName.put(Validator.Param_MustInput, true);
			oName.put(Validator.Param_Value, name);
			validatorArray.put(oName);

			JSONObject oEmail = new JSONObject();
			oEmail.put(Validator.Param_Tip, "邮箱");
			oEmail.put(Validator.Param_MustInput, false);
			oEmail.put(Validator.Param_Value, email);
			oEmail.put(Validator.Param_Type, 2);
			validatorArray.put(oEmail);

			JSONObject oZipCode = new JSONObject();
			oZipCode.put(Validator.Param_Tip, "邮编");
			oZipCode.put(Validator.Param_MustInput, false);
			oZipCode.put(Validator.Param_Value, zipCode);
			oZipCode.put(Validator.Param_Type, 3);
			validatorArray.put(oZipCode);

			JSONObject resultData = Validator.validatorData(validatorArray);
			// When Param_CanExecute is false, Param_ErrorMsg holds the message to show.
			if (!resultData.getBoolean(Validator.Param_CanExecute)) {
				alert(resultData.getString(Validator.Param_ErrorMsg));
			} else if (stopState == 1 && defaultState == 1) {
				alert("默认仓库不能设为停用。");
			} else if (StringUtil.isStringEmpty(branchId)) {
				alert("请选择所属门店");
			} else if (StringUtil.isStringNotEmpty(code)
					&& !StringUtil.isSerialNoFormat(code)) {
				alert("请输入正确的编号，如：字母,数字,下划线,横线");
			} else {
				String link = ((FormEditText)findViewById(R.id.warehouseLink)).getText();
				String address = ((FormEditText)findViewById(R.id.warehouseAddress)).getText();
				String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();

				String contacterId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String userId = UserLoginInfo.getInstances().getUserId();
				// If a save is already pending, this tap is ignored silently.
				if (!isSubmitting) {
					isSubmitting = true;
					// warehouseId is passed exactly as received from the intent, so in create mode
					// it carries no id.
					business.saveWareHouse(branchId, defaultState, warehouseId, code, name,
							"", link, tel, zipCode, email, address, remark, contacterId, sobId, userId,
							stopState);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	public void initFormData(BusinessData bd) throws JSONException
    {
    	// Fills the form from the by-id reply's PARAM_DATA object. Most keys go through
    	// getJsonString and become "" when absent. IsStop and DefaultOption are read with
    	// getString, so a missing one throws JSONException to handle's catch before the toggles
    	// and field states are set.
    	JSONObject resultData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
    	FormRemarkEditText remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
    	FormEditText codeEdit = (FormEditText)findViewById(R.id.warehouseCode);
    	FormEditText linkEdit = (FormEditText)findViewById(R.id.warehouseLink);
    	// tel and contactPerson are kept in fields because the call, SMS and card listeners read
    	// them later.
    	tel = getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseTel);
    	contactPerson = getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseLink);
    	FormEditText telEdit = (FormEditText)findViewById(R.id.warehouseTel);
    	FormEditText zipCodeEdit = (FormEditText)findViewById(R.id.warehouseZipcode);
    	FormEditText emailEdit = (FormEditText)findViewById(R.id.warehouseMail);
    	FormEditText addressEdit = (FormEditText)findViewById(R.id.warehouseAddress);
    	branchName = getJsonString(resultData,BranchListAdapter.PARAM_BranchName);
    	
    	remarkEdit.setText(getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseRemark));
    	nameEdit.setText(getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseName));
    	codeEdit.setText(getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseCode));
    	linkEdit.setText(contactPerson);
    	telEdit.setText(tel);
    	zipCodeEdit.setText(getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseZipCode));
    	emailEdit.setText(getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseEmail));
    	addressEdit.setText(getJsonString(resultData,WareHouseListAdapter.PARAM_WarehouseAddress));
    	
    	stopState = StringUtil.StringToInt(resultData.getString(WareHouseListAdapter.PARAM_IsStop));
		defaultState = StringUtil.StringToInt(resultData.getString(WareHouseListAdapter.PARAM_DefaultOption));
		// "0" marks an ordinary warehouse; any other value blocks stopping and deleting in
		// onClick.
		isSys = getJsonString(resultData,"IsSys");
		
		branchId = getJsonString(resultData,"BranchId");
		
		// 0 shows the enabled image and the text "启用"; any other value shows the disabled image
		// and "停用".
		if(stopState == 0)
		{
			stateImage.setImageResource(R.drawable.able);
		    ((TextView)findViewById(R.id.is_state_text)).setText("启用");
		}
		else
		{
			stateImage.setImageResource(R.drawable.unable);
		    ((TextView)findViewById(R.id.is_state_text)).setText("停用");
		}
		
		//是否默认仓库
		if(1 == defaultState)
		{
			defaultImage.setImageResource(R.drawable.able);
			((TextView)findViewById(R.id.is_default_text)).setText("开启");
		}
		else
		{
			defaultImage.setImageResource(R.drawable.unable);
			((TextView)findViewById(R.id.is_default_text)).setText("关闭");
		}
		
		// Detail mode makes every field read-only and replaces the two toggle images with their
		// text labels.
		if(isDetailMode)
		{
		    ((TextView)findViewById(R.id.is_state_label)).setText("状态");
			storeDropDown.setText(branchName,false);
			storeDropDown.setState(false,false);
			
			nameEdit.setState(false, true);
			codeEdit.setState(false, false);
			linkEdit.setState(false, false);
			telEdit.setState(false, false);
			zipCodeEdit.setState(false, false);
			emailEdit.setState(false, false);
			addressEdit.setState(false, false);
			
			defaultImage.setVisibility(View.GONE);
			findViewById(R.id.is_default_text).setVisibility(View.VISIBLE);
			findViewById(R.id.is_default_text_ll).setVisibility(View.VISIBLE);
			stateImage.setVisibility(View.GONE);
			findViewById(R.id.is_state_text).setVisibility(View.VISIBLE);
			findViewById(R.id.is_state_text_ll).setVisibility(View.VISIBLE);
			
			remarkEdit.setCanEdit(false);
			// The call, message and card actions appear only when a telephone number exists.
			if(StringUtil.isStringNotEmpty(tel))
			{
				contactGroup.setVisibility(View.VISIBLE);
				LinearLayout phone = (LinearLayout)findViewById(R.id.phone);
				LinearLayout msg = (LinearLayout)findViewById(R.id.messgage);
				LinearLayout visitCard = (LinearLayout)findViewById(R.id.name_card);
				
				phone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_CALL dials immediately rather than opening the dialer, which
						// Android allows only with call permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
						startActivity(intent);
					}
				});
				
				msg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
						startActivity(intent); 
					}
				});
				
				visitCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentSms = new Intent(Intent.ACTION_VIEW);
						// The card is sent as an SMS body built from the current name field,
						// contactPerson and tel.
						intentSms.putExtra("sms_body","仓库名称： " + nameEdit.getText().toString() + "\n联系人：" + contactPerson  + "\n联系电话：" + tel); // smsBody是文本短信的内容
						intentSms.setType("vnd.android-dir/mms-sms");
						startActivity(intentSms);
					}
				});
			}
		}
		else
		{
			// Edit mode keeps the store fixed and hides the contact actions, but unlocks the
			// fields and toggles.
			storeDropDown.setText(branchName,false);
			storeDropDown.setState(false,false);
			
			nameEdit.setState(true, true);
			codeEdit.setState(true, false);
			contactGroup.setVisibility(View.GONE);
			linkEdit.setState(true, false);
			telEdit.setState(true, false);
			zipCodeEdit.setState(true, false);
			emailEdit.setState(true, false);
			addressEdit.setState(true, false);
			
			defaultImage.setVisibility(View.VISIBLE);
			findViewById(R.id.is_default_text).setVisibility(View.GONE);
			findViewById(R.id.is_default_text_ll).setVisibility(View.GONE);
			stateImage.setVisibility(View.VISIBLE);
			findViewById(R.id.is_state_text).setVisibility(View.GONE);
			findViewById(R.id.is_state_text_ll).setVisibility(View.GONE);
			
			remarkEdit.setCanEdit(true);
		}
		
    }
	
    private String tel = "",contactPerson = "";
	/**
	 * Returns "" when the key is absent or getString throws. For example, a reply without a
	 * WarehouseEmail key leaves the email field empty instead of failing.
	 */
	private String getJsonString(JSONObject object,String key)
	{
		String result = "";
		if(object.has(key))
		{
			try {
				result = object.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public void backReload() {
		// Sets the shared reload flag so that the list page reloads once, then closes.
		BaseListActivity.isRunReloadOnce = true;
		finish();
	}
	
	public void handle(Object obj,MessageType mt)
	{
		// Only BusinessData replies are handled. RP_IsSuccess decides between the per-action
		// branch and the failure branch.
		if(obj instanceof BusinessData)
		{
			try {
				BusinessData bd = (BusinessData)obj;
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_WareHouse_QueryWareHouseById".equals(bd.getActionName()))
					{
						initFormData(bd);
					}
					else if("ACT_WareHouse_SaveWareHouse".equals(bd.getActionName()))
					{
						String message = bd.getData().getString(BusinessData.RP_Message);
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						
						// After a successful save of an existing warehouse, AddWarehouse_Action is
						// started with its id before this page finishes.
						if(StringUtil.isStringNotEmpty(warehouseId))
						{
							Intent intent = new Intent();
							intent.putExtra("warehouseId", warehouseId);
							intent.setAction(WiseActions.AddWarehouse_Action);
							startActivity(intent);
						}
						BaseListActivity.isRunReloadOnce = true;
						isSubmitting = false;
						finish();
					}
					else if("ACT_WareHouse_QueryWareHouseCount".equals(bd.getActionName()))
					{
						// For example, a count of 0 turns the default toggle on, and a count of 3
						// turns it off.
						int count = bd.getData().getInt(BusinessData.PARAM_DATA);
						if(0 == count)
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
					else if ("ACT_WareHouse_RemoveWareHouseById".equals(bd.getActionName())) {
						AndroidUtil.showToastMessage(this, bd.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						BaseListActivity.isRunReloadOnce = true;
	    		    	finish();
					}
					else if(CommonBusiness.ACT_QueryOrderPlusConfigInfo.equals(bd.getActionName()))
					{
						// WarehouseId is a comma-separated list. "A1,b2" with warehouseId "B2"
						// sets hasStoreReference, because the comparison ignores case.
						String whIds = "";
						String[] whIdArr = null;
						JSONObject config = bd.getData().getJSONObject("Data");
						if(config.has("WarehouseId"))
						{
							whIds = config.getString("WarehouseId");
						}
						if(StringUtil.isStringNotEmpty(whIds))
						{
							whIdArr = whIds.split(",");
						}
						// a new warehouse has no id yet and cannot be referenced
						if(whIdArr != null && warehouseId != null)
						{
							for(int i = 0;i<whIdArr.length ; i++)
							{
								if(whIdArr[i].toLowerCase().equals(warehouseId.toLowerCase()))
								{
									hasStoreReference = true;
								}
							}
						}
					}
				}
				else
				{
					// Every failure clears the submit guard so the user can retry.
					isSubmitting = false;
					// A save that fails with the network-failure message while online, and while
					// login_flag is false, offers a switch to compatibility mode instead of a
					// plain dialog.
					if(BusiUtil.getSharedPreferencesValue(this.baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true) 
							&& !login_flag && "ACT_WareHouse_SaveWareHouse".equals(bd.getActionName()) 
							&& "网络连接失败，请检查网络设置!".equals(bd.getData().getString(BusinessData.RP_Message)))
					{
						confirm("当前为在线模式","网络连接失败,请检查后重试!\n若您的网络存在问题,建议切换至兼容模式后保存至本地。","切换至兼容模式","关闭", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AndroidUtil.showToastMessage(baseContext, "已切换至兼容模式", Toast.LENGTH_LONG);
								// The switch turns off this user's online-pattern preference and
								// refreshes the title bar's top view.
								BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
								((TitleBarView)findViewById(R.id.titleBar)).setTopView();
							}
						}, null);
					}
					else
					{
						// Every other failure shows the reply's message in a dialog.
						sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean hasStoreReference = false;
	private String isSys = "0";
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.state_image)
		{
			// Only ordinary warehouses (isSys "0") can be stopped; others get a toast instead.
			if("0".equals(isSys)){
				if(stopState == 0)
				{
					// Stopping is blocked in compatibility mode only while editing, so a new
					// warehouse can still be created as stopped.
					if(!BusiUtil.isOnlinePattern() && pageMode==2)
					{
						this.showToastMessage("当前为兼容模式，不能执行该操作");
					}else
					if(BusiUtil.getProductType() == 51 && hasStoreReference)
					{
						// If the online-store config references this warehouse, stopState changes
						// only after the user confirms.
						confirm("该仓库已被网店设置中引用，您确定要停用该仓库吗？", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stateImage.setImageResource(R.drawable.unable);
								stopState = 1;
							}
						});
					}
					else
					{
						stateImage.setImageResource(R.drawable.unable);
						stopState = 1;
					}
				}
				else
				{
					// Re-enabling a warehouse needs no checks.
					stateImage.setImageResource(R.drawable.able);
					stopState = 0;
				}
			}else
			{
				Toast.makeText(context, "主仓库不能停用", Toast.LENGTH_LONG).show();
			}
		}
		else if(v.getId() == R.id.default_img)
		{
			// The default toggle flips freely; its conflict with the stopped state is caught only
			// in saveWarehouse.
			if(1 == defaultState)
			{
				defaultImage.setImageResource(R.drawable.unable);
				defaultState = 0;
			}
			else
			{
				defaultImage.setImageResource(R.drawable.able);
				defaultState = 1;
			}
		}
		else if(v.getId() == R.id.delete_warehouse)
		{
			// Deletion is refused in compatibility mode or for a non-ordinary warehouse. Otherwise
			// it asks for confirmation, with an extra warning when the warehouse is referenced.
			// The remove reply is handled in handle.
			if(!BusiUtil.isOnlinePattern())
			{
				AndroidUtil.showToastMessage(this, "当前为兼容模式，不能执行该操作", Toast.LENGTH_SHORT);
			}else if(!"0".equals(isSys)){
				alert("默认仓库不允许删除");
			}else
			{
				if(BusiUtil.getProductType() == 51 && hasStoreReference)
				{
					confirm("该仓库已被网店设置中引用，您确定要删除该仓库吗？", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
    		    			try {
    							business.removeWareHouseById(warehouseId);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
						}
					});
				}
				else if("0".equals(isSys)){
					confirm("确定要删除当前的仓库吗？", new DialogInterface.OnClickListener() {
    		
    		    		public void onClick(DialogInterface arg0, int arg1) {
    		    			try {
    							business.removeWareHouseById(warehouseId);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
    		    		}
    				});
				}else
					alert("默认仓库不允许删除");
			}
		}
		else if(v.getId() == R.id.stores)
		{
			// The picker opens with request code 0 and the current branch as the preselected
			// value.
			if(!isDetailMode)
			{
				Intent intent = new Intent();
				intent.putExtra("SelectedId", branchId);
				intent.putExtra("Name", branchName);
				intent.putExtra("ClassType", WiseActions.AddWarehouse_Action);
				intent.setAction(WiseActions.CommonSelect_Action);
				startActivityForResult(intent,0);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 0)
		{
			// A picker result code of 1 replaces both branchId and branchName and shows the new
			// name.
			if(resultCode == 1)
			{
				branchId = data.getStringExtra("SelectedId");
				branchName = data.getStringExtra("Name");
				storeDropDown.setText(branchName,true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (sensorManager != null) {// 注册监听器
			// The accelerometer is listened to only while the page is resumed, so shakes on other
			// screens do not open this page's help.
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	/**
	 * 摇一摇动作
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if (1 == pageMode) {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Warehouse_Add);
		} else if (2 == pageMode) {
			intent.putExtra("ModuleId",
					HelpCenterModuleIdConstant.Warehouse_Edit);
		} else {
			intent.putExtra("ModuleId",
					HelpCenterModuleIdConstant.Warehouse_Detail);
		}
		startActivity(intent);
	}
}
