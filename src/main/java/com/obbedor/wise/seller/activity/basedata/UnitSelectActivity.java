/*
 * Lets the user either pick one unit from a server-fetched list or build a multi-unit set (a base
 * unit plus up to three secondary units, each with a conversion multiple). The result goes back to
 * the calling screen through setResult. onCreate runs initViews to bind views and listeners, then
 * initData to read the intent extras. initData calls updateViewByMode, which in single-unit mode
 * calls queryUnits; the response reaches handle, which passes it to loadUnitList to fill the
 * active and stopped lists. Multi-unit slots are filled through openUnitSelector and
 * onActivityResult. Saving runs checkUnitsSelected, then hasDuplicateUnit, then the range checks
 * on the multiples, before returnSelectedUnits; the back key and the title back button both go
 * through handleBack.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.adapter.UnitSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.order.product.OrderProductUnitActivity;
import com.obbedor.wise.seller.order.product.OrderSelectUnitActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitSelectActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Public static, so it outlives this instance and any class can change it. initData seeds it
	 * from the MainUnitId extra, and loadUnitList clears it when the selected single unit is
	 * stopped or missing. Switching mode sets it to singleUnitId or to "". handleBack treats "" as
	 * the unit having been removed.
	 */
	public static String selectedUnitId = "";
	/**
	 * Reset to false in initData. handleBack reads it: when it is true in multi-unit mode, leaving
	 * is refused with a prompt to press save first.
	 */
	public static boolean isEditUnit = false;
	/**
	 * Reset to "" in onCreate and returned as the "unitName" extra when leaving single-unit mode
	 * through handleBack.
	 */
	public static String selectUnitName = "";
	
	/**
	 * Created in initData before updateViewByMode can call queryUnits, which depends on it.
	 */
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	
	/**
	 * Taps on stopped-unit rows only show a toast saying stopped units cannot be selected; no
	 * selection state changes.
	 */
	AdapterView.OnItemClickListener stopItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		@Instrumented
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			VdsAgent.onItemClick(this, parent, view, position, id);
			AndroidUtil.showToastMessage(UnitSelectActivity.this,"停用单位无法选择",Toast.LENGTH_SHORT);
		}
	};

	/**
	 * Read from the SNManage extra in initData and again when switching into multi-unit mode. A
	 * value of 1 combined with isOpenSn blocks decimal units and blocks multi-unit mode. The edit
	 * screen also receives it from the active-list long press.
	 */
	private int snManage;
	
	private TitleBarView titleBar = null;
	private ListView unitListView = null; 
	private ImageView multiStateImage = null;
	private LinearLayout multiUnitUnableLayout = null;
	private ScrollView multiUnitAbleLayout = null;
	private DropDownView mainUnitView = null;
	private DropDownView viceUnit1View = null;
	private DropDownView viceUnit2View = null;
	private DropDownView viceUnit3View = null;
	private LinearLayout addUnitLayout = null;
	private EditText time1Edit = null;
	private EditText time2Edit = null;
	private EditText time3Edit = null;
	
	/**
	 * The full server list, including stopped rows. unitAdapter is built on this same array, so a
	 * unitListView position indexes directly into it.
	 */
	private JSONArray unitArray = null;
	/**
	 * Rows whose IsStop is "1", copied out of unitArray; stopListView positions index into this
	 * array, not unitArray.
	 */
	private JSONArray stopUnitArray = null;
	
	private UnitSelectListAdapter unitAdapter = null;
	private UnitSelectListAdapter stopUnitAdapter = null;
	private ListView stopListView = null;
	private boolean needRefresh = false;
	/**
	 * Picks the mode. It decides which panel updateViewByMode shows, which fields
	 * returnSelectedUnits sends and how handleBack behaves. The mode toggle button in onClick
	 * flips it.
	 */
	private boolean isMultiUnit = false;
	/**
	 * Single-mode selection. A list tap overwrites it. loadUnitList blanks it when the unit is
	 * stopped or absent from the server list.
	 */
	private String singleUnitId = "";
	private String singleUnitName = "";
	/**
	 * In the multi-unit slots an empty string means "not chosen". checkUnitsSelected,
	 * buildFilteredUnitIds and the onClick guards all test for emptiness, not null.
	 */
	private String mainUnitId = "";
	private String viceUnit1Id = "";
	private String viceUnit2Id = "";
	private String viceUnit3Id = "";
	private String mainUnitName = "";
	private String viceUnit1Name = "";
	private String viceUnit2Name = "";
	private String viceUnit3Name = "";
	/**
	 * Track which optional secondary rows are visible. add_unit_ll reveals row 2 first, then row
	 * 3, and hides itself once row 3 is shown.
	 */
	private boolean viceUnit2Shown = false;
	private boolean viceUnit3Shown = false;
	/**
	 * Defaults to 1 when the caller sends no IsDecimal. A list tap or a main-unit pick in
	 * onActivityResult overwrites it. With isOpenSn and snManage 1, a value of 1 blocks the
	 * single-unit choice.
	 */
	private int unitDecimal = 1;
	
	/**
	 * Cuts the text after the decimal point once there are more than two fractional digits,
	 * keeping MoneyDecimalDigits of them. The check runs on every change, including the change
	 * made by the truncating setText itself.
	 */
	private void limitDecimalDigits(final EditText editText){
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(editText.getText().toString().indexOf(".") > -1){//如果字符包含小数点
					String strContent=editText.getText().toString();
					// Counts the digits after the first dot. Example: "12.345" has length 6 and
					// the dot at index 2, so 6 - 2 - 1 = 3, which is over 2 and triggers the cut.
					int digLengh = strContent.length() - strContent.indexOf(".") -1;
					if(digLengh > 2){//如果小数位数大于2
						editText.setText(strContent.substring(0, strContent.indexOf(".")+ 1 +MoneyDecimalDigits));
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}


	/**
	 * Single-mode pick from the active list. It returns at once with all multiples set to 0,
	 * unless the row is stopped or the serial-number rule forbids a decimal unit.
	 */
	AdapterView.OnItemClickListener unitItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		@Instrumented
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			VdsAgent.onItemClick(this, parent, view, position, id);
			try {
				// The id, name and IsDecimal are stored before the stop and serial-number checks.
				// A refused tap therefore still replaces the current single selection.
				singleUnitId = unitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue);
				singleUnitName = unitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitName);
				unitDecimal = unitArray.getJSONObject(position).getInt(UnitListAdapter.PARAM_IsDecimal);
				// This local shadows the field and re-reads the SNManage extra, with 0 when it is
				// absent.
				int snManage = getIntent().getIntExtra("SNManage",0);
                if(unitArray.getJSONObject(position).getString("IsStop").equals("1")){
                    AndroidUtil.showToastMessage(UnitSelectActivity.this, "停用单位无法选择", Toast.LENGTH_SHORT);
                }else{
                	// A product with SNManage 1 under isOpenSn may not use a unit whose IsDecimal
                	// is 1. Example: snManage 1 with unitDecimal 1 shows the alert; unitDecimal 0
                	// proceeds.
                	if(isOpenSn && snManage == 1 && unitDecimal == 1){
                        alert("商品开启序列号，则不能选择允许小数的单位");
                    }else{
                        // In single mode returnSelectedUnits sends the IsDecimal passed here, so
                        // the tapped row's flag goes back to the caller.
                        returnSelectedUnits(0,0,0,unitDecimal) ;
                    }
                }
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	};
	
	/**
	 * Read-only display flag from the IsShowDetail extra. It only changes the multi-unit panel, in
	 * initData and updateViewByMode.
	 */
	private boolean showDetail = false;
	/**
	 * Filled from the SysConfig response in handle. Value 3 reveals secondary row 2; value 4
	 * reveals rows 2 and 3 and hides the add control.
	 */
	private int unitConfigValue = 1;
	/**
	 * Permission key passed to BusiUtil.getPermByMenuId with PERM_ADD_EDIT. It gates the add
	 * button and both long-press edit paths.
	 */
	private String menuId = "140104";
	
	/**
	 * Long press on a stopped row asks to open the unit editor. The position indexes
	 * stopUnitArray. Unlike the active-list version, this one sends no snManage extra.
	 */
	AdapterView.OnItemLongClickListener stopItemLongClickListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			
			confirm("友情提示", "前往编辑单位?", "去编辑", "取消", 
					
					/**
					 * 确定
					 */
					new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							Intent intent = new Intent();
							try {
								// The permission is checked when the user confirms, not before the
								// dialog, so someone without rights still sees the dialog and then
								// gets the "no permission" toast.
								if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
									intent.setAction(WiseActions.AddUnit_Action);
									intent.putExtra("UnitId", stopUnitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue));
									intent.putExtra("FromAddProduct", true);
									intent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
									startActivity(intent);
								}else{
									AndroidUtil.showToastMessage(UnitSelectActivity.this, "您无该操作权限", Toast.LENGTH_SHORT);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},
					
					/**
					 * 取消
					 */
					new DialogInterface.OnClickListener(){
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
						}
					}
			);

			// Returning true consumes the long press, so the list does not also deliver a normal
			// item click for the same touch.
			return true;
		}
	};
	/**
	 * Makes sure the unit configuration query is sent at most once per activity instance, on the
	 * first switch into multi-unit mode.
	 */
	private boolean sysConfigQueried = false;
	/**
	 * Set to false in initData when the product opens in multi-unit mode and isReferenced is true.
	 * onClick then refuses to switch back to a single unit.
	 */
	private boolean canStopMultiUnit = true;
	
	/**
	 * Same confirm-then-edit flow as for stopped rows, but the position indexes unitArray and the
	 * editor also receives snManage.
	 */
	AdapterView.OnItemLongClickListener unitItemLongClickListener = new AdapterView.OnItemLongClickListener(){

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

			confirm("友情提示", "前往编辑单位?", "去编辑", "取消",

					/**
					 * 确定
					 */
					new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							Intent intent = new Intent();
							try {
								if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
									intent.setAction(WiseActions.AddUnit_Action);
									intent.putExtra("UnitId", unitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue));
									intent.putExtra("FromAddProduct", true);
									intent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
									intent.putExtra("snManage",snManage);
									startActivity(intent);
								}else{
									AndroidUtil.showToastMessage(UnitSelectActivity.this, "您无该操作权限", Toast.LENGTH_SHORT);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},

					/**
					 * 取消
					 */
					new DialogInterface.OnClickListener(){
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
						}
					}
			);

			return true;
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        // initViews must run before initData, which writes into those views.
        this.setContentView(R.layout.select_unit_main);
        selectUnitName = "";
        initViews();
        initData();
    }

    @Override
	protected void onRestart() {
    	// unitAdapter is only non-null after loadUnitList has run once. The list is refetched on
    	// return from another screen only when it was already shown, for example after adding or
    	// editing a unit.
    	if(unitAdapter != null){
    		needRefresh = false;
        	queryUnits(); 
    	}
		super.onRestart();
	}
    
	/**
	 * Binds the views and attaches listeners. All four unit drop-downs, both clear buttons, the
	 * add row and the mode image send their clicks to this activity's onClick.
	 */
	private void initViews(){
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		unitListView = (ListView)findViewById(R.id.unit_listview);
		multiStateImage = (ImageView)findViewById(R.id.multi_state_img);
		multiUnitUnableLayout = (LinearLayout)findViewById(R.id.multi_unit_unable_LL);
		multiUnitAbleLayout = (ScrollView)findViewById(R.id.multi_unit_able_LL);
		addUnitLayout = (LinearLayout)findViewById(R.id.add_unit_ll);
		mainUnitView = (DropDownView)findViewById(R.id.main_unit);
		viceUnit1View = (DropDownView)findViewById(R.id.vice_unit1);
		viceUnit2View = (DropDownView)findViewById(R.id.vice_unit2);
		viceUnit3View = (DropDownView)findViewById(R.id.vice_unit3);
		time1Edit = (EditText)findViewById(R.id.time1);
		time2Edit = (EditText)findViewById(R.id.time2);
		time3Edit = (EditText)findViewById(R.id.time3);
		
		findViewById(R.id.clear_vice_unit3).setOnClickListener(this);
		findViewById(R.id.clear_vice_unit2).setOnClickListener(this);
		
		mainUnitView.setOnClickListener(this);
		viceUnit1View.setOnClickListener(this);
		viceUnit2View.setOnClickListener(this);
		viceUnit3View.setOnClickListener(this);
		multiStateImage.setOnClickListener(this);
		
		stopListView = (ListView) findViewById(R.id.unit_listview_stop);
		unitListView.setOnItemClickListener(unitItemClickListener);
		unitListView.setOnItemLongClickListener(unitItemLongClickListener);
		stopListView.setOnItemLongClickListener(stopItemLongClickListener);
		stopListView.setOnItemClickListener(stopItemClickListener);
		addUnitLayout.setOnClickListener(this);
		
		// The third multiple cannot be edited before secondary unit 2 is chosen. Focus is taken
		// back at once and a toast explains why.
		time3Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus && StringUtil.isStringEmpty(viceUnit2Id)){
					AndroidUtil.showToastMessage(UnitSelectActivity.this, "请先选择副单位2", Toast.LENGTH_LONG);
					time3Edit.clearFocus();
				}
			}
		});
		
		// Hides time3Edit's cursor while time1Edit has focus, and shows it again when focus
		// leaves.
		time1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				time3Edit.setCursorVisible(!hasFocus);
			}
		});
		
		// Header of the stopped-unit section. It toggles the stopped list and switches its label
		// between "收起" (collapse) and "展开" (expand).
		findViewById(R.id.ll_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if(stopListView.getVisibility() == View.GONE){
					stopListView.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.tv_stop)).setText("收起");
				}else{
					stopListView.setVisibility(View.GONE);
					((TextView)findViewById(R.id.tv_stop)).setText("展开");
				}
			}
		});
		
	}
	private void initData(){
		titleBar.setTitle("单位");
		isEditUnit = false;
		// Product type 2 hides the stop_line section.
		if(2 == BusiUtil.getProductType()){
			findViewById(R.id.stop_line).setVisibility(View.GONE);
		}
		snManage = getIntent().getIntExtra("SNManage", 0);
		// The add-unit button is only installed when the user has add/edit permission on menuId.
		// updateViewByMode shows or hides it later under the same check.
		if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
			titleBar.setBtnRightFirst(R.drawable.title_add_btn, 
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							needRefresh = true;
							Intent intent = new Intent();
							intent.setAction(WiseActions.AddUnit_Action);
							intent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
							startActivity(intent);
						}
					},"新增单位");
		}
		titleBar.setBtnRightSecond(R.drawable.title_finish_btn, 
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						saveUnits();
					}
				},"保存");
		
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				handleBack();
			}
		});
		
		// Seeds the shared selectedUnitId from the caller; loadUnitList and handleBack later read
		// or clear it.
		selectedUnitId = getIntent().getStringExtra("MainUnitId");
		unitDecimal = getIntent().getIntExtra("IsDecimal", 1);
		
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		
		isMultiUnit = getIntent().getBooleanExtra("IsMultiUnit", false);
		
		// A product that is already multi-unit and marked isReferenced may not be switched back to
		// single-unit mode.
		if(isMultiUnit && getIntent().getBooleanExtra("isReferenced", false)){
			canStopMultiUnit = false;
		}
		
		if(getIntent().hasExtra("IsShowDetail"))
			showDetail = getIntent().getBooleanExtra("IsShowDetail", false);
		
		// Runs before the multi-unit ids are read from the intent. In single mode this call starts
		// the unit list query.
		updateViewByMode();
		
		if(isMultiUnit){
			
			mainUnitId = getIntent().getStringExtra("MainUnitId");
			viceUnit1Id = getIntent().getStringExtra("ViceUnit1Id");
			viceUnit2Id = getIntent().getStringExtra("ViceUnit2Id");
			viceUnit3Id = getIntent().getStringExtra("ViceUnit3Id");
			
			mainUnitName = getIntent().getStringExtra("MainUnitName");
			viceUnit1Name = getIntent().getStringExtra("ViceUnitName1");
			viceUnit2Name = getIntent().getStringExtra("ViceUnitName2");
			viceUnit3Name = getIntent().getStringExtra("ViceUnitName3");
			// Detail mode shows the names but makes every drop-down unclickable and disabled, and
			// hides the add control.
			if(showDetail){
				addUnitLayout.setVisibility(View.GONE);
				mainUnitView.setText(mainUnitName,false);
				viceUnit1View.setText(viceUnit1Name,false);
				viceUnit2View.setText(viceUnit2Name,false);
				viceUnit3View.setText(viceUnit3Name,false);
				mainUnitView.setState(false, false);
				viceUnit1View.setState(false, false);
				viceUnit2View.setState(false, false);
				viceUnit3View.setState(false, false);
				
				mainUnitView.setClickable(false);
				viceUnit1View.setClickable(false);
				viceUnit2View.setClickable(false);
				viceUnit3View.setClickable(false);
			}else{
				mainUnitView.setText(mainUnitName,true);
				viceUnit1View.setText(viceUnit1Name,true);
				viceUnit2View.setText(viceUnit2Name,true);
				viceUnit3View.setText(viceUnit3Name,true);
			}
			
			// A missing multiple defaults to 0, which leaves that edit empty and keeps its
			// optional row hidden. A nonzero Time2 or Time3 reveals its row; Time3 also hides the
			// add control because no further row exists.
			double time1 = getIntent().getDoubleExtra("Time1", 0);
			double time2 = getIntent().getDoubleExtra("Time2", 0);
			double time3 = getIntent().getDoubleExtra("Time3", 0);
			
			if(time1!=0){
				// The double is turned into text with Java's default formatting, so a multiple of
				// 2 appears as "2.0".
				time1Edit.setText(""+time1);
				
				if(showDetail){
					time1Edit.setEnabled(false);
					time1Edit.setGravity(133);
					time1Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}
			if(time2!=0){
				time2Edit.setText(""+time2);
				viceUnit2Shown = true;
				((LinearLayout)findViewById(R.id.vice_unit_ll2)).setVisibility(View.VISIBLE);
				if(showDetail){
					time2Edit.setEnabled(false);
					time2Edit.setGravity(133);
					time2Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}
			if(time3!=0){
				time3Edit.setText(""+time3);
				viceUnit3Shown = true;
				((LinearLayout)findViewById(R.id.vice_unit_ll3)).setVisibility(View.VISIBLE);
				addUnitLayout.setVisibility(View.GONE);
				if(showDetail){
					time3Edit.setEnabled(false);
					time3Edit.setGravity(133);
					time3Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}
		}else{
			// In single mode the same MainUnitId fills both the single and the main-unit fields.
			// Switching to multi-unit mode then starts from it, and handleBack compares the two to
			// detect a cleared selection.
			singleUnitId = getIntent().getStringExtra("MainUnitId");
			singleUnitName = getIntent().getStringExtra("MainUnitName");
			mainUnitId = getIntent().getStringExtra("MainUnitId");
			mainUnitName = getIntent().getStringExtra("MainUnitName");
		}
		
		// The watchers are added after the initial setText calls, so values from the intent are
		// never truncated while they load.
		limitDecimalDigits(time1Edit);
		limitDecimalDigits(time2Edit);
		limitDecimalDigits(time3Edit);
	}
	
	
	/**
	 * Sends the unit drop-down query through saleAndStorageBusiness. A JSONException is only
	 * printed, which leaves the lists as they were.
	 */
	private void queryUnits(){
		try {
			saleAndStorageBusiness.queryUnitDropDown();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    /**
     * Only BusinessData messages are handled. A failed response shows the server's RP_Message in a
     * dialog; a successful one is routed by action name to the list loader or to the unit
     * configuration.
     */
    @Override
	public void handle(Object data, MessageType messageType) {
		try{
			
			if (data instanceof BusinessData) {
				BusinessData bData = (BusinessData) data;
				
				if(bData.getData().getBoolean(BusinessData.RP_IsSuccess)){
						String actionName = bData.getActionName();
						if("ACT_UnitSetting_QueryUnitDropDownList".equals(actionName)){
								loadUnitList(bData);
						}else if("SystemConfig.SysConfig".equals(actionName)){
							// Reads Data.ConfigValue from the response. A JSONException here is
							// caught below and leaves the rows unchanged.
							unitConfigValue = bData.getData().getJSONObject("Data").getInt("ConfigValue");
							if(unitConfigValue == 3){
								viceUnit2Shown = true;
								((LinearLayout)findViewById(R.id.vice_unit_ll2)).setVisibility(View.VISIBLE);
							}else if(unitConfigValue == 4){
								((LinearLayout)findViewById(R.id.vice_unit_ll2)).setVisibility(View.VISIBLE);
								((LinearLayout)findViewById(R.id.vice_unit_ll3)).setVisibility(View.VISIBLE);
								addUnitLayout.setVisibility(View.GONE);
							}
						}
				}else{
					sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
    /**
     * Rebuilds both lists from one pass over the server rows. For each row it checks whether each
     * current selection still exists and whether the row is stopped; afterwards it blanks every
     * selection that is stopped or absent.
     */
    private void loadUnitList(BusinessData bData){
		try{
			if(bData.getData().getBoolean(BusinessData.RP_IsSuccess)){
				// handle has already checked RP_IsSuccess; it is checked again here before the
				// data array is read.
				unitArray = bData.getData().getJSONArray(BusinessData.PARAM_DATA);
				stopUnitArray = new JSONArray();
				boolean singleUnitMissing = true;
				boolean viceUnit1Missing = true;
				boolean viceUnit2Missing = true;
				boolean viceUnit3Missing = true;
				
				for(int i=0;i<unitArray.length();i++){
					// Ids are compared case-insensitively, and get(...).toString() lets numeric
					// ids compare too. Example: singleUnitId "ab12" matches a server UnitId
					// "AB12".
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(singleUnitId.toLowerCase())){
						singleUnitMissing = false;
					}
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(viceUnit1Id.toLowerCase())){
						viceUnit1Missing = false;
					}
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(viceUnit2Id.toLowerCase())){
						viceUnit2Missing = false;
					}
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(viceUnit3Id.toLowerCase())){
						viceUnit3Missing = false;
					}
					// Stopped rows stay in unitArray as well. The active-list click handler blocks
					// them separately through their own IsStop check.
					if(unitArray.getJSONObject(i).get("IsStop").toString().equals("1")){
						stopUnitArray.put(unitArray.getJSONObject(i));
						// The else-if chain blanks at most one slot per stopped row, testing vice
						// 1, vice 2, vice 3 and then main, in that order.
						if(isMultiUnit){
							if(viceUnit1Id.toLowerCase().equals(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase())){
								viceUnit1Id = "";
								viceUnit1View.setText("");
							}else if(viceUnit2Id.toLowerCase().equals(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase())){
								viceUnit2Id = "";
								viceUnit2View.setText("");
							}else if(viceUnit3Id.toLowerCase().equals(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase())){
								viceUnit3Id = "";
								viceUnit3View.setText("");
							}else if(mainUnitId.toLowerCase().equals(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase())){
								mainUnitId = "";
								mainUnitView.setText("");
							}
						}else{
							// In single mode a stopped selected unit clears the local id, the
							// shared selectedUnitId and the main drop-down text. handleBack then
							// sees an empty selection.
							if(singleUnitId.toLowerCase().equals(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase())){
								singleUnitId = "";
								selectedUnitId = "";
								mainUnitView.setText("");
							}
						}
					}
				}
				// The main-unit id is only blanked when it is stopped, never for being absent. In
				// single mode the vice ids are normally empty, so the three branches below just
				// reset them to empty again.
				if(singleUnitMissing){
					singleUnitId = "";
					selectedUnitId = "";
				}
				if(viceUnit1Missing){
					viceUnit1Id = "";
					viceUnit1View.setText("");
				}
				if(viceUnit2Missing){
					viceUnit2Id = "";
					viceUnit2View.setText("");
				}
				if(viceUnit3Missing){
					viceUnit3Id = "";
					viceUnit3View.setText("");
				}
				
				// The third constructor argument is false for the active list and true for the
				// stopped list built below.
				unitAdapter = new UnitSelectListAdapter(this,unitArray,false);
				unitAdapter = new UnitSelectListAdapter(this,unitArray,false);
				unitListView.setAdapter(unitAdapter);
				// The height helper runs right after each setAdapter, so it works on the rows just
				// attached.
				OrderProductUnitActivity.setListViewHeightBasedOnChildren(unitListView);
				stopUnitAdapter = new UnitSelectListAdapter(this, stopUnitArray, true);
				stopListView.setAdapter(stopUnitAdapter);
				OrderProductUnitActivity.setListViewHeightBasedOnChildren(stopListView);
				// The stopped-unit header and its toggle are hidden when no stopped units exist.
				if(stopUnitArray.length() <= 0){
					findViewById(R.id.ll_stop).setVisibility(View.GONE);
				}else{
					findViewById(R.id.ll_stop).setVisibility(View.VISIBLE);
				}
			}
		
		}catch(JSONException e){
			e.printStackTrace();
		} 	
	}
	
	/**
	 * Result code 1 means a unit was chosen. In multi-unit mode IsDecimal comes from unitDecimal,
	 * the caller's IsDecimal of its base unit until a main-unit pick sets it, and the isDecimal
	 * argument is ignored. A multiple of 0 marks an
	 * unused secondary row.
	 */
	private void returnSelectedUnits(double time1,double time2,double time3, int isDecimal){
		// The multi-unit secondary ids are sent under Vice1UnitId, Vice2UnitId and Vice3UnitId.
		// The incoming extras in initData use ViceUnit1Id-style keys, while the name keys are the
		// same in both directions.
		Intent intent = new Intent();
		intent.setAction(WiseActions.AddMerchandise_Action);
		if(isMultiUnit){
			intent.putExtra("IsMultiUnit",true);
			intent.putExtra("IsDecimal", unitDecimal);
			
			intent.putExtra("MainUnitId", mainUnitId);
			intent.putExtra("Vice1UnitId", viceUnit1Id);
			intent.putExtra("Vice2UnitId", viceUnit2Id);
			intent.putExtra("Vice3UnitId", viceUnit3Id);
			
			intent.putExtra("MainUnitName", mainUnitName);
			intent.putExtra("ViceUnitName1", viceUnit1Name);
			intent.putExtra("ViceUnitName2", viceUnit2Name);
			intent.putExtra("ViceUnitName3", viceUnit3Name);
			
			intent.putExtra("Time1",time1);
			intent.putExtra("Time2",time2);
			intent.putExtra("Time3",time3);
			
		}else{
			intent.putExtra("IsMultiUnit",false);
			intent.putExtra("MainUnitId", singleUnitId);
			intent.putExtra("MainUnitName", singleUnitName);
			intent.putExtra("IsDecimal", isDecimal);
			setResult(1,intent);
			finish();
		}
		setResult(1,intent);
		finish();
	}
	
	/**
	 * Three outcomes. In single mode with a main unit but an empty single selection, a confirm
	 * dialog appears. In multi-unit mode with isEditUnit set, leaving is refused. Otherwise the
	 * screen finishes, and only single mode sets result code 2 first.
	 */
	private void handleBack(){
		if( !isMultiUnit  && StringUtil.isStringEmpty(singleUnitId) && StringUtil.isStringNotEmpty(mainUnitId)){
			// Example: loadUnitList found the preselected unit stopped and cleared singleUnitId,
			// while mainUnitId still holds it. The user must confirm leaving without a unit.
			this.confirm("您未选择单位，编辑过的信息将不被保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					// Result code 2 is set only when the shared selectedUnitId is empty. Otherwise
					// the screen finishes with whatever result was already set, which is
					// RESULT_CANCELED by Android's default.
					if(!isMultiUnit && selectedUnitId.equals("")){
						Intent intent = new Intent();
						setResult(2,intent);
					}
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
				}
			});
		}else{
			if(isEditUnit && isMultiUnit){
				alert("您修改了单位信息，请点击右上角【完成】保存信息。");
			}else{
				if( !isMultiUnit ){
					Intent intent = new Intent();
					// The caller is told the unit was deleted through IsDelUnit whenever the
					// shared selectedUnitId has been cleared.
					if(selectedUnitId.equals("")){
						intent.putExtra("IsDelUnit", true);
					}
					intent.putExtra("unitName", selectUnitName);
					setResult(2,intent);
				}
				finish();
			}
		}
	}
	
	//更改视图
	private void updateViewByMode(){
		
		// Shows either the multi-unit panel or the single-unit list. In multi mode the add button
		// is hidden and the save button appears unless showDetail is set, which also hides the
		// clear buttons and tips and shows the multiple labels. Single mode refetches the unit
		// list on every entry.
		if(isMultiUnit){
			multiUnitAbleLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_bot).setVisibility(View.GONE);
			multiUnitUnableLayout.setVisibility(View.GONE);
			if(showDetail){
				findViewById(R.id.stop_line).setVisibility(View.GONE);
				//非编辑状态
				if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
					this.titleBar.setBtnRightFirst(false);
				}
				titleBar.setBtnRightSecond(false);
				findViewById(R.id.clear_vice_unit3).setVisibility(View.GONE);
				findViewById(R.id.clear_vice_unit2).setVisibility(View.GONE);
				findViewById(R.id.tips1).setVisibility(View.GONE);
				findViewById(R.id.tips2).setVisibility(View.GONE);
				findViewById(R.id.time1_label).setVisibility(View.VISIBLE);
				findViewById(R.id.time2_label).setVisibility(View.VISIBLE);
				findViewById(R.id.time3_label).setVisibility(View.VISIBLE);
			}else{
				multiStateImage.setImageResource(R.drawable.able);
				if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
					this.titleBar.setBtnRightFirst(false);
				}
				titleBar.setBtnRightSecond(true);	
				findViewById(R.id.clear_vice_unit3).setVisibility(View.VISIBLE);
				findViewById(R.id.clear_vice_unit2).setVisibility(View.VISIBLE);
			}

		}else{

			multiUnitUnableLayout.setVisibility(View.VISIBLE);
			multiUnitAbleLayout.setVisibility(View.GONE);
			findViewById(R.id.tv_bot).setVisibility(View.VISIBLE);
			multiStateImage.setImageResource(R.drawable.unable);
			if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
				this.titleBar.setBtnRightFirst(true);
			}
			titleBar.setBtnRightSecond(false);
			// Each switch into single mode issues a fresh list query, so the stopped and missing
			// checks run against current server data.
			this.queryUnits();
		}
	}

	
	/**
	 * Validation runs in a fixed order: required selections, duplicate names, then each nonempty
	 * multiple must lie between 1 and 10000. An empty multiple stays 0. Example: "0.5" fails as
	 * below 1; "2.5" passes the range check, then goes through the decimal confirmation.
	 */
	private void saveUnits(){
		if(!checkUnitsSelected())
			return;
		if(hasDuplicateUnit())
			return;
		
		double time1 = 0;
		double time2 = 0;
		double time3 = 0;
		
		if(StringUtil.isStringNotEmpty(time1Edit.getText().toString())){
			
			// The text is parsed once for the range check and again for the stored value below;
			// both parses use StringUtil.strToDouble on the same text.
			double time1C = StringUtil.strToDouble(time1Edit.getText().toString());
			if(time1C > 10000 || time1C < 1){
				this.alert("请输入正确的副单位1换算倍数，如2，并且不能大于10000或者小于1");
				return;
			}
			time1 = StringUtil.strToDouble(time1Edit.getText().toString());
		}
		
		if(StringUtil.isStringNotEmpty(time2Edit.getText().toString())){
			
			double time2C = StringUtil.strToDouble(time2Edit.getText().toString());
			if(time2C > 10000 || time2C < 1){
				this.alert("请输入正确的副单位2换算倍数，如2，并且不能大于10000或者小于1");
				return;
			}
			time2 = StringUtil.strToDouble(time2Edit.getText().toString());
		}
		
		if(StringUtil.isStringNotEmpty(time3Edit.getText().toString())){
			
			double time3C = StringUtil.strToDouble(time3Edit.getText().toString());
			if(time3C > 10000 || time3C < 1){
				this.alert("请输入正确的副单位3换算倍数，如2，并且不能大于10000或者小于1");
				return;
			}
			time3 = StringUtil.strToDouble(time3Edit.getText().toString());
		}
		
		// The dot test is done on the raw text, not the parsed value, so any typed decimal point
		// triggers the inventory-rounding confirmation before returning.
		if(!time3Edit.getText().toString().contains(".") && !time2Edit.getText().toString().contains(".") && !time1Edit.getText().toString().contains(".")){
			returnSelectedUnits(time1, time2, time3,0);
		}else{
			// Final copies let the dialog's anonymous listener capture the validated multiples.
			final double finalTime1 = time1;
			final double finalTime2 = time2;
			final double finalTime3 = time3;
			confirm("多单位倍率为小数时，库存换算可能出现多位小数的情况。系统自动保存两位小数会造成实际库存与账面库存不一致的情况。",new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					returnSelectedUnits(finalTime1,finalTime2,finalTime3, 0);
				}
			});
		}
	}
	
	/**
	 * Reports the first failing rule with one alert and returns false. The base unit and secondary
	 * unit 1 are mandatory, and each chosen secondary unit needs a multiple.
	 */
	private boolean checkUnitsSelected(){
		boolean result = false;
		if(StringUtil.isStringEmpty(mainUnitId)){
			this.alert("请选择基本单位");
		
		}else if(StringUtil.isStringEmpty(viceUnit1Id)){
			this.alert("请选择副单位1");

		}else if(StringUtil.isStringNotEmpty(viceUnit1Id) && StringUtil.isStringEmpty(time1Edit.getText().toString())){			
			this.alert("请输入副单位1与基本单位换算倍数");
		}else if(StringUtil.isStringNotEmpty(viceUnit2Id) && StringUtil.isStringEmpty(time2Edit.getText().toString())){

			this.alert("请输入副单位2与基本单位换算倍数");
		}else if(StringUtil.isStringNotEmpty(viceUnit3Id) && StringUtil.isStringEmpty(time3Edit.getText().toString())){

			this.alert("请输入副单位3与基本单位换算倍数");
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	 * Compares the displayed names, not the ids, of all four drop-downs in pairs, skipping empty
	 * names. Example: main "Box" and vice 2 "Box" match at i=0, j=2, so the method alerts once and
	 * returns true at once.
	 */
	private boolean hasDuplicateUnit(){
		boolean result = false;
		
		// A raw List of the four views keeps a fixed order: main, vice 1, vice 2, vice 3.
		List dropList = new ArrayList();
		dropList.add(mainUnitView);
		dropList.add(viceUnit1View);
		dropList.add(viceUnit2View);
		dropList.add(viceUnit3View);
		
		
		for(int i=0;i<dropList.size();i++){

			DropDownView currentDrop = (DropDownView)dropList.get(i);
			String currentString = currentDrop.getText();
			if(StringUtil.isStringNotEmpty(currentString)){
				for(int j=0;j<dropList.size();j++){
					if(j != i){
						String compareString = ((DropDownView)dropList.get(j)).getText();
						if(currentString.equals(compareString)){
							result = true;
							alert("有重复的单位");
							return result;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * For the slot being edited (0 main, 1 to 3 vice), collects the ids of the other three
	 * nonempty slots as {"UnitId": id} objects. Example: type 2 with main "m", vice 1 "a" and vice
	 * 3 empty gives [{"UnitId":"m"},{"UnitId":"a"}]. Any other type gives an empty array.
	 */
	private JSONArray buildFilteredUnitIds(int type){
		JSONArray uArray = new JSONArray();
		switch (type){
			case 0:
				try {
					if(StringUtil.isStringNotEmpty(viceUnit1Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit1Id);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit2Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit2Id);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit3Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit3Id);
						uArray.put(jObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					if(StringUtil.isStringNotEmpty(mainUnitId)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", mainUnitId);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit2Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit2Id);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit3Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit3Id);
						uArray.put(jObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					if(StringUtil.isStringNotEmpty(mainUnitId)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", mainUnitId);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit1Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit1Id);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit3Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit3Id);
						uArray.put(jObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					if(StringUtil.isStringNotEmpty(mainUnitId)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", mainUnitId);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit1Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit1Id);
						uArray.put(jObject);
					}
					if(StringUtil.isStringNotEmpty(viceUnit2Id)){
						JSONObject jObject = new JSONObject();
						jObject.put("UnitId", viceUnit2Id);
						uArray.put(jObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		
		return uArray;
	}
	
	/**
	 * Opens OrderSelectUnitActivity for one slot. It passes the slot's current id and name plus
	 * the other slots' ids as a JSON string. The request code is type + 1, which onActivityResult
	 * maps back to the slot.
	 */
	private void openUnitSelector(int type){
		Intent unitIntent = new Intent();
		unitIntent.setClass(UnitSelectActivity.this, OrderSelectUnitActivity.class);
		unitIntent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
		JSONArray uArray = buildFilteredUnitIds(type);
		switch (type){
			case 0:
				unitIntent.putExtra("SelectedId", mainUnitId);
				unitIntent.putExtra("Name", mainUnitName);
				unitIntent.putExtra("NeedTofilteredUnitIds", uArray.toString());
				startActivityForResult(unitIntent, 1);
				break;
			case 1:
				unitIntent.putExtra("SelectedId", viceUnit1Id);
				unitIntent.putExtra("Name", viceUnit1Name);
				unitIntent.putExtra("NeedTofilteredUnitIds", uArray.toString());
				startActivityForResult(unitIntent, 2);
				break;
			case 2:
				unitIntent.putExtra("SelectedId", viceUnit2Id);
				unitIntent.putExtra("Name", viceUnit2Name);
				unitIntent.putExtra("NeedTofilteredUnitIds", uArray.toString());
				startActivityForResult(unitIntent, 3);
				break;
			case 3:
				unitIntent.putExtra("SelectedId", viceUnit3Id);
				unitIntent.putExtra("Name", viceUnit3Name);
				unitIntent.putExtra("NeedTofilteredUnitIds", uArray.toString());
				startActivityForResult(unitIntent, 4);
				break;
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		// The mode toggle. Leaving multi-unit mode is refused when canStopMultiUnit is false and
		// returns before any view change. Entering multi-unit mode is refused under isOpenSn with
		// SNManage 1, but still reaches updateViewByMode, which re-queries the list.
		case R.id.multi_state_img:
			//单位切换
			if(isMultiUnit){
				if(!canStopMultiUnit){
					alert("该商品单位已经在业务单据中使用，无法停用多单位");
					return;
				}else{
					selectedUnitId = singleUnitId;
					isMultiUnit = false;
				}
			}else{
				snManage = getIntent().getIntExtra("SNManage", 0);
				if(isOpenSn && snManage == 1){ // 商品开启序列号，不能设置多单位
					alert("商品开启序列号，不能设置为多单位");
				}else{
					// The first entry into multi-unit mode fetches the unit configuration for the
					// logged-in contact. handle may then reveal extra secondary rows.
					if(!sysConfigQueried){
						sysConfigQueried = true;
						SettingBusiness sb = new SettingBusiness(this);
						try {
							sb.querySysConfigForUnit(UserLoginInfo.getInstances().getContactId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The current single unit's name is carried into the main drop-down.
					// mainUnitId already holds the caller's MainUnitId from single-mode initData.
					mainUnitView.setText(singleUnitName,true);
					selectedUnitId = "";
					isMultiUnit = true;
				}
			}
			updateViewByMode();
			break;
		case R.id.main_unit:
			openUnitSelector(0);
			break;
		case R.id.vice_unit1:
			// The slots must be filled in order. Vice 1 needs a main unit, vice 2 needs vice 1 and
			// vice 3 needs vice 2; the main unit can be opened at any time.
			if(StringUtil.isStringNotEmpty(mainUnitId)){
				openUnitSelector(1);
			}else{
				AndroidUtil.showToastMessage(this, "请先选择基本单位", Toast.LENGTH_LONG);
			}
			break;
		case R.id.vice_unit2:
			if(StringUtil.isStringNotEmpty(viceUnit1Id)){
				openUnitSelector(2);
			}else{
				AndroidUtil.showToastMessage(this, "请先选择副单位1", Toast.LENGTH_LONG);
			}
			break;
		case R.id.clear_vice_unit2:
			// Clearing a row resets its id, name, displayed text and multiple together, so
			// checkUnitsSelected and returnSelectedUnits treat the row as unused.
			if(StringUtil.isStringNotEmpty(viceUnit2Id)){
				viceUnit2Id = "";
				viceUnit2Name = "";
				viceUnit2View.setText("");
				time2Edit.setText("");
			}
			break;
		case R.id.vice_unit3:
			if(StringUtil.isStringNotEmpty(viceUnit2Id)){
                openUnitSelector(3);
            }else{
                AndroidUtil.showToastMessage(this, "请先选择副单位2", Toast.LENGTH_LONG);
            }
			break;
		case R.id.clear_vice_unit3:
			if(StringUtil.isStringNotEmpty(viceUnit3Id)){
				viceUnit3Id = "";
				viceUnit3Name = "";
				viceUnit3View.setText("");
				time3Edit.setText("");
			}
			break;
		case R.id.add_unit_ll:
			// Each tap reveals the next hidden secondary row; once row 3 is visible the add
			// control is hidden.
			if(!viceUnit2Shown){
				viceUnit2Shown = true;
				((LinearLayout)findViewById(R.id.vice_unit_ll2)).setVisibility(View.VISIBLE);
			}else if(!viceUnit3Shown){
				viceUnit3Shown = true;
				((LinearLayout)findViewById(R.id.vice_unit_ll3)).setVisibility(View.VISIBLE);
				addUnitLayout.setVisibility(View.GONE);
			}
			break;
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 stores the picked id and name in the slot given by the request code. Only
		// the main-unit pick also updates unitDecimal, defaulting to 1. Any other result code
		// leaves every slot unchanged.
		if(resultCode == 1){
			switch (requestCode) {
			case 1:
				mainUnitId = data.getStringExtra("SelectedId");
				mainUnitName = data.getStringExtra("Name");
				mainUnitView.setText(mainUnitName,true);
				unitDecimal = data.getIntExtra("IsDecimal", 1);
				break;
			case 2:
				viceUnit1Id = data.getStringExtra("SelectedId");
				viceUnit1Name = data.getStringExtra("Name");
				viceUnit1View.setText(viceUnit1Name,true);
				break;
			case 3:
				viceUnit2Id = data.getStringExtra("SelectedId");
				viceUnit2Name = data.getStringExtra("Name");
				viceUnit2View.setText(viceUnit2Name,true);
				break;
			case 4:
				viceUnit3Id = data.getStringExtra("SelectedId");
				viceUnit3Name = data.getStringExtra("Name");
				viceUnit3View.setText(viceUnit3Name,true);
				break;
			}
		}else if(resultCode == 2){
			switch (requestCode) {
			case 1:
				// After the optional IsDelUnit clear, the slot is always overwritten from the
				// unitName and SelectedId extras, so its final values come from those extras.
				if(data.getBooleanExtra("IsDelUnit", false)){
					mainUnitId = "";
					mainUnitName = "";
					mainUnitView.setText("");
				}
					
				mainUnitView.setText(data.getStringExtra("unitName"));
				mainUnitName = data.getStringExtra("unitName");
				mainUnitId = data.getStringExtra("SelectedId");
				break;
			case 2:
				if(data.getBooleanExtra("IsDelUnit", false)){
					viceUnit1Id = "";
					viceUnit1Name = "";
					viceUnit1View.setText("");
				}
				viceUnit1View.setText(data.getStringExtra("unitName"));
				viceUnit1Name = data.getStringExtra("unitName");
				viceUnit1Id = data.getStringExtra("SelectedId");
				break;
			case 3:
				if(data.getBooleanExtra("IsDelUnit", false)){
					viceUnit2Id = "";
					viceUnit2Name = "";
					viceUnit2View.setText("");
				}
				viceUnit2View.setText(data.getStringExtra("unitName"));
				viceUnit2Name = data.getStringExtra("unitName");
				viceUnit2Id = data.getStringExtra("SelectedId");
				break;
			case 4:
				if(data.getBooleanExtra("IsDelUnit", false)){
					viceUnit3Id = "";
					viceUnit3Name = "";
					viceUnit3View.setText("");
				}
				viceUnit3View.setText(data.getStringExtra("unitName"));
				viceUnit3Name = data.getStringExtra("unitName");
				viceUnit3Id = data.getStringExtra("SelectedId");
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed through handleBack, so the default finish does not
		// run and the confirm and alert rules still apply.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			handleBack();
			return true;
		}
			return super.onKeyDown(keyCode, event);
	}
}
