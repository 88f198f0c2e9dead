/*
 * Lets the user pick a product's unit in one of two modes and sends the choice back to the calling
 * screen with result code 1, or with code 2 when leaving single-unit mode without saving. In
 * single-unit mode the user taps a unit in a list loaded through SaleAndStorageBusiness, and the
 * pick returns at once; stopped units sit in a second, collapsible list. In multi-unit mode a main
 * unit and up to three vice units are each chosen in OrderSelectUnitActivity (request codes 1 to
 * 4) and given a conversion ratio, then validated and returned on save. Server replies arrive in
 * handle, which reloads the lists and reconciles the held unit ids with them. Long-pressing a unit
 * opens a floating pad to edit or delete it.
 */
package com.obbedor.wise.seller.product.unit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.product.order.OrderProductUnitActivity;
import com.obbedor.wise.seller.product.order.OrderSelectUnitActivity;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitSelectActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Static, so the value is shared by every instance and outlives this screen; onClick and
	 * fillUnitLists write it and checkAndExit reads it to decide whether to flag the unit as
	 * deleted.
	 */
	public static String selectedUnitId = "";// 单位值
	/**
	 * Reset to false in initData and otherwise only read here; when true in multi-unit mode, back
	 * is refused with a reminder to save.
	 */
	public static boolean isEditUnit = false;
	/**
	 * Cleared in onCreate and sent back as unitName by checkAndExit when leaving single-unit mode.
	 */
	public static String selectUnitName = ""; // 暂存的单位名称
	/**
	 * Created in initData; sends the unit list query and the delete request, and both replies come
	 * back through handle.
	 */
	SaleAndStorageBusiness saleStorageBusiness = null;

    /**
     * Stopped units can be seen but not picked; tapping one in the stopped list only shows a
     * toast.
     */
    private AdapterView.OnItemClickListener disabledItemClickListener = (parent, view, position, id) -> showUnitDisabledToast(parent,view,position,id);

    private void showUnitDisabledToast(AdapterView<?> parent, View view, int position, long id) {
        AndroidUtil.showToastMessage(this, "停用单位无法选择", 0);
    }

    private TitleBarView titleBar = null;
	private ListView unitListView = null;
	private ImageView multiStateImage = null;// 多单位开关
	private LinearLayout multiUnitUnableLayout = null;// 单位
	private ScrollView multiUnitAbleLayout = null;

	private DropDownView mainUnitView = null; // 主单位选择
	private DropDownView viceUnit1View = null; // 副单位选择
	private DropDownView viceUnit2View = null; // 副单位选择
	private DropDownView viceUnit3View = null; // 副单位选择
	private LinearLayout addUnitLayout = null; // 添加副单位按钮
	private EditText time1Edit = null;
	private EditText time2Edit = null;
	private EditText time3Edit = null;

	/**
	 * unitArray is the full reply list and stopUnitArray its stopped subset; the click listeners
	 * use list positions as indexes straight into them, so each must match the adapter of its
	 * ListView.
	 */
	private JSONArray unitArray = null;
	private JSONArray stopUnitArray = null;
	private UnitSelectListAdapter unitAdapter = null;
	private UnitSelectListAdapter stopUnitAdapter = null;

	private ListView stopUnitListView = null;
	/**
	 * Set when the add-unit screen is opened so the next list reload in handle scrolls the page to
	 * the top; handle clears it again.
	 */
	private boolean needScrollToTop = false;

	private boolean isMultiUnit = false;
	/**
	 * The single-unit pick. It is cleared when fillUnitLists finds the unit stopped or missing,
	 * while mainUnitId keeps the caller's id, and checkAndExit treats that combination as a lost
	 * selection.
	 */
	private String selectedUnitValue = "";// 单位值
	private String pickedUnitName = ""; // 暂存的单位名称

	/**
	 * Ids and names of the four multi-unit slots; ids are compared without case in fillUnitLists
	 * and sent back as they are by returnSelection.
	 */
	private String mainUnitId = "";
	private String viceUnit1Id = "";
	private String viceUnit2Id = "";
	private String viceUnit3Id = "";
	private String mainUnitName = "";
	private String viceUnitName1 = "";
	private String viceUnitName2 = "";
	private String viceUnitName3 = "";
	/**
	 * Whether the vice 2 and vice 3 rows are revealed; the add button reveals them in order and
	 * hides itself once both are shown.
	 */
	private boolean viceUnit2Shown = false;
	private boolean viceUnit3Shown = false;

	/**
	 * Copied from the picked unit; 1 means decimals are allowed, which is refused for
	 * serial-numbered products.
	 */
	private int isDecimal = 1; // 单位是否允许小数
	/**
	 * Static holder of the unit id last long-pressed, read by the edit and delete actions of the
	 * context pad.
	 */
	private static String contextUnitId = "";//长按选中的商品单位

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_unit_main);
		// Cleared before initData so a name left in the static field by an earlier instance is not
		// sent back on exit.
		selectUnitName = "";
		// Views must be bound before initData, which writes to them.
		bindViews();
		initData();
	}

	@Override
	protected void onResume() {
		// unitAdapter exists only after the first list reply, so coming back from the add or edit
		// screens reloads the lists, but nothing is queried before that first reply.
		if(unitAdapter != null){
			refreshUnitDropDown();
		}
		super.onResume();
	}

	private void bindViews(){
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		unitListView = (ListView)findViewById(R.id.unit_listview);
		multiStateImage = (ImageView) findViewById(R.id.multi_state_img);
		multiUnitUnableLayout = (LinearLayout) findViewById(R.id.multi_unit_unable_LL);
		multiUnitAbleLayout = (ScrollView) findViewById(R.id.multi_unit_able_LL);
		addUnitLayout = (LinearLayout) findViewById(R.id.add_unit_ll);
		mainUnitView = (DropDownView) findViewById(R.id.main_unit);
		viceUnit1View = (DropDownView) findViewById(R.id.vice_unit1);
		viceUnit2View = (DropDownView) findViewById(R.id.vice_unit2);
		viceUnit3View = (DropDownView) findViewById(R.id.vice_unit3);
		time1Edit = (EditText) findViewById(R.id.time1);
		time2Edit = (EditText) findViewById(R.id.time2);
		time3Edit = (EditText) findViewById(R.id.time3);

		// Taps on the unit slots, the mode switch, the clear buttons and the add button all go to
		// onClick, which dispatches on the view id.
		mainUnitView.setOnClickListener(this);
		viceUnit1View.setOnClickListener(this);
		viceUnit2View.setOnClickListener(this);
		viceUnit3View.setOnClickListener(this);
		multiStateImage.setOnClickListener(this);
		findViewById(R.id.clear_vice_unit2).setOnClickListener(this);
		findViewById(R.id.clear_vice_unit3).setOnClickListener(this);

		stopUnitListView = (ListView) findViewById(R.id.unit_listview_stop);
		unitListView.setOnItemClickListener(unitClickListener);
        unitListView.setOnItemLongClickListener(unitLongClickListener);
        stopUnitListView.setOnItemLongClickListener(stopUnitLongClickListener);
		stopUnitListView.setOnItemClickListener(disabledItemClickListener);
		addUnitLayout.setOnClickListener(this);
		time3Edit.setOnFocusChangeListener((view,hasFocus)->onTime3FocusChanged(view,hasFocus));
        time1Edit.setOnFocusChangeListener((view,hasFocus)->toggleTime3Cursor(view,hasFocus));
		findViewById(R.id.ll_stop).setOnClickListener(view -> toggleStopUnits(view));
	}

    private void onTime3FocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            // The vice 3 ratio cannot be typed before vice unit 2 is chosen; focus is dropped
            // right away with a toast.
            if(StringUtil.isStringEmpty(viceUnit2Id)){
                AndroidUtil.showToastMessage(this, "请先选择副单位2", 1);
                time3Edit.clearFocus();
                return;
            }
        }
    }

    private void toggleTime3Cursor(View view, boolean hasFocus) {
        // Hides the vice 3 ratio cursor while the vice 1 ratio field has focus and shows it again
        // once that focus leaves.
        time3Edit.setCursorVisible(hasFocus ? false : true);
    }

    private void toggleStopUnits(View view) {
		// Each tap on the stopped header flips the stopped list between hidden and shown and sets
		// the label to match.
		if(stopUnitListView.getVisibility() == View.GONE) {
			stopUnitListView.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_stop)).setText("收起");
		}else{
			stopUnitListView.setVisibility(View.GONE);
			((TextView)findViewById(R.id.tv_stop)).setText("展开");
		}
	}
	/**
	 * Permission key passed to BusiUtil.getPermByMenuId with PERM_ADD_EDIT; the add button and the
	 * edit action both depend on it.
	 */
	private String menuId = "140104";
	private void initData() {
		titleBar.setTitle("单位");
		isEditUnit = false;
		// Product type 2 hides the divider of the stopped section.
		if(2 == BusiUtil.getProductType()){
			findViewById(R.id.stop_line).setVisibility(View.GONE);
		}
		// Kept for the edit action in showContextPad; onClick reads the same extra again before
		// enabling multi-unit mode.
		snManageFlag = getIntent().getIntExtra("SNManage", 0);
		if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT)) {
			titleBar.setBtnRightFirst(R.drawable.title_add_btn,view -> onAddUnitClick(view),"新增单位");
		}
		titleBar.setBtnRightSecond(R.drawable.title_finish_btn,view -> onSaveClick(view), "保存");
        titleBar.setBtnLeftOnClickListener(view -> onBackClick(view));
		// selectedUnitId starts as the caller's unit, so an unchanged exit does not set IsDelUnit
		// in checkAndExit.
		selectedUnitId = getIntent().getStringExtra("MainUnitId");
		isDecimal = getIntent().getIntExtra("IsDecimal", 1);
		saleStorageBusiness = new SaleAndStorageBusiness(this);

		isMultiUnit = getIntent().getBooleanExtra("IsMultiUnit", false);
		// isUnitReferenced starts true and turns false only for a multi-unit product whose caller
		// sets isReferenced; false then blocks switching multi-unit off in onClick.
		if(isMultiUnit){
			//只有多单位才需要验证关联,单位才需要验证是否被关联
			if(getIntent().getBooleanExtra("isReferenced", false)){
				isUnitReferenced = false;
			}
		}

		// Detail mode is read-only: slots are not clickable, ratio fields are disabled, and the
		// add and save controls are hidden.
		if(getIntent().hasExtra("IsShowDetail")){
			isShowDetail = getIntent().getBooleanExtra("IsShowDetail", false);
		}
		if(!isShowDetail){
			mainUnitView.initLabel(1.6f);
			viceUnit1View.initLabel(1.6f);
			viceUnit2View.setMustInputGone();
			viceUnit3View.setMustInputGone();
		}
		// Must run after isShowDetail is read, since updateModeView picks which title buttons to
		// show from it.
		updateModeView();

		if (isMultiUnit) {
			mainUnitId = getIntent().getStringExtra("MainUnitId");
			viceUnit1Id = getIntent().getStringExtra("ViceUnit1Id");
			viceUnit2Id = getIntent().getStringExtra("ViceUnit2Id");
			viceUnit3Id = getIntent().getStringExtra("ViceUnit3Id");
			mainUnitName = getIntent().getStringExtra("MainUnitName");
			viceUnitName1 = getIntent().getStringExtra("ViceUnitName1");
			viceUnitName2 = getIntent().getStringExtra("ViceUnitName2");
			viceUnitName3 = getIntent().getStringExtra("ViceUnitName3");
			// Both branches fill the same labels, which read as "1 vice = main"; only detail mode
			// also locks the slots.
			if(isShowDetail){
				addUnitLayout.setVisibility(View.GONE);
				mainUnitView.setText(mainUnitName,false);
				viceUnit1View.setText(viceUnitName1,false);
				viceUnit2View.setText(viceUnitName2,false);
				viceUnit3View.setText(viceUnitName3,false);

				((TextView)findViewById(R.id.tv_main_unit1)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit1)).setText("1" + viceUnitName1 + "=");

				((TextView)findViewById(R.id.tv_main_unit2)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit2)).setText("1" + viceUnitName2 + "=");

				((TextView)findViewById(R.id.tv_main_unit3)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit3)).setText("1" + viceUnitName3 + "=");

				mainUnitView.setState(false,false);
				viceUnit1View.setState(false,false);
				viceUnit2View.setState(false,false);
				viceUnit3View.setState(false,false);

				mainUnitView.setClickable(false);
				viceUnit1View.setClickable(false);
				viceUnit2View.setClickable(false);
				viceUnit3View.setClickable(false);
			}else{
				mainUnitView.setText(mainUnitName,true);
				viceUnit1View.setText(viceUnitName1,true);
				viceUnit2View.setText(viceUnitName2,true);
				viceUnit3View.setText(viceUnitName3,true);

				((TextView)findViewById(R.id.tv_main_unit1)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit1)).setText("1" + viceUnitName1 + "=");

				((TextView)findViewById(R.id.tv_main_unit2)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit2)).setText("1" + viceUnitName2 + "=");

				((TextView)findViewById(R.id.tv_main_unit3)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit3)).setText("1" + viceUnitName3 + "=");
			}

			// A ratio of 0 means that slot was never set, so its row stays hidden. A stored ratio
			// of 2 is shown as "2.0", because a double is concatenated to a string.
			double time1 = getIntent().getDoubleExtra("Time1", 0);
			double time2 = getIntent().getDoubleExtra("Time2", 0);
			double time3 = getIntent().getDoubleExtra("Time3", 0);
			if(time1 != 0){
				time1Edit.setText(time1 + "");
				findViewById(R.id.ll_time1).setVisibility(View.VISIBLE);
				findViewById(R.id.line1).setVisibility(View.VISIBLE);
				if(isShowDetail){
					time1Edit.setEnabled(false);
					time1Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}
			if(time2 != 0){
				time2Edit.setText(time2 + "");
				viceUnit2Shown = true;
				LinearLayout layout2 = (LinearLayout) findViewById(R.id.vice_unit_ll2);
				findViewById(R.id.clear_vice_unit2).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_time2).setVisibility(View.VISIBLE);
				findViewById(R.id.line2).setVisibility(View.VISIBLE);
				layout2.setVisibility(View.VISIBLE);
				if(isShowDetail){
					time2Edit.setEnabled(false);
					findViewById(R.id.clear_vice_unit2).setVisibility(View.GONE);
					time2Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}
			// With vice 3 set, all vice slots are in use, so the add button is hidden.
			if(time3 != 0){
				time3Edit.setText(time3 + "");
				viceUnit3Shown = true;
				LinearLayout layout3 = (LinearLayout) findViewById(R.id.vice_unit_ll3);
				findViewById(R.id.clear_vice_unit3).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_time3).setVisibility(View.VISIBLE);
				findViewById(R.id.line3).setVisibility(View.VISIBLE);
				layout3.setVisibility(View.VISIBLE);
				addUnitLayout.setVisibility(View.GONE);
				if(isShowDetail){
					findViewById(R.id.clear_vice_unit3).setVisibility(View.GONE);
					time3Edit.setEnabled(false);
					time3Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}


		} else{
			// Single-unit mode keeps the caller's unit both as the current pick and as mainUnitId;
			// the latter lets checkAndExit notice when the pick is later cleared.
			selectedUnitValue = getIntent().getStringExtra("MainUnitId");
			pickedUnitName = getIntent().getStringExtra("MainUnitName");
			mainUnitId = getIntent().getStringExtra("MainUnitId");
			mainUnitName = getIntent().getStringExtra("MainUnitName");
		}
		// Each ratio field gets its own watcher, added once per screen.
		limitDecimalInput(time1Edit);
		limitDecimalInput(time2Edit);
		limitDecimalInput(time3Edit);
	}

	private void onAddUnitClick(View v){
		needScrollToTop = true;
		Intent intent = new Intent();
		intent.setAction(WiseActions.AddUnit_Action);
        intent.putExtra("ClassType",WiseActions.UnitSelectActivity_Action);
		startActivity(intent);
	}

	private void onSaveClick(View v){
		submitUnits();
	}

    private void onBackClick(View v){
        checkAndExit();
    }

	private boolean isShowDetail = false;
	private int multiUnitConfigValue = 1;
	private boolean configQueried = false;
	private int snManageFlag = 0;

	private boolean isUnitReferenced = true;

	/**
	 * Trims the text when more than two digits follow the dot, cutting it to MoneyDecimalDigits
	 * digits after the dot. For "1.2345" the dot sits at index 1 and 6 − 1 − 1 = 4 digits follow,
	 * so the text becomes its first 2 + MoneyDecimalDigits characters. setText fires this watcher
	 * again, and that second pass changes nothing once two or fewer digits remain.
	 */
	private void limitDecimalInput(EditText controlEdit) {
		controlEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(controlEdit.getText().toString().indexOf(".") > -1){
					String controlValue = controlEdit.getText().toString();
					int dotCount = controlValue.length() - controlValue.indexOf(".") - 1;
					if(dotCount > 2){
						controlValue = controlValue.substring(0, controlValue.indexOf(".") + 1 + MoneyDecimalDigits);
						controlEdit.setText(controlValue);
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
	 * The reply comes back through handle as ACT_UnitSetting_QueryUnitDropDownList and
	 * fillUnitLists turns it into the two lists.
	 */
	private void refreshUnitDropDown(){
		saleStorageBusiness.queryUnitDropDown();
	}

	/**
	 * The floating edit/delete pad, whether it is on screen (back closes it first), and its root
	 * view as added to the window.
	 */
	private ContentPad contentPad = null;
	private boolean contextPadShowing = false;
	private View contextPadView;
	/**
	 * Receives business replies. A failed reply shows its message in a dialog; successful ones are
	 * dispatched by action name; JSON errors are only logged.
	 */
	@Override
	public void handle(Object busiData, MessageType handleCode) {
		try {
			if(busiData instanceof BusinessData) {
				BusinessData data = (BusinessData)busiData;
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("ACT_UnitSetting_QueryUnitDropDownList".equals(data.getActionName())){
						fillUnitLists(data);
						if(needScrollToTop){
							needScrollToTop = false;
							ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
							scrollView.smoothScrollTo(0,0);
						}
					}else if("SystemConfig.SysConfig".equals(data.getActionName())){
						// The config value decides how many vice slots open at once: 3 reveals
						// vice 2, 4 reveals vice 2 and 3 and hides the add button, and other
						// values change nothing.
						multiUnitConfigValue = data.getData().getJSONObject("Data").getInt("ConfigValue");
						if(multiUnitConfigValue == 3){
							viceUnit2Shown = true;
							LinearLayout layout2 = (LinearLayout) findViewById(R.id.vice_unit_ll2);
							layout2.setVisibility(View.VISIBLE);
						}else  if(multiUnitConfigValue == 4){
							LinearLayout layout2 = (LinearLayout) findViewById(R.id.vice_unit_ll2);
							LinearLayout layout3 = (LinearLayout) findViewById(R.id.vice_unit_ll3);
							layout2.setVisibility(View.VISIBLE);
							layout3.setVisibility(View.VISIBLE);
							addUnitLayout.setVisibility(View.GONE);
						}
					}else if("ACT_UnitSetting_RemoveUnit".equals(data.getActionName())){
						// After a delete the list is queried again, and that reload also clears
						// any slot still holding the removed unit.
						AndroidUtil.showToastMessage(this, data.getData().getString(BusinessData.RP_Message), 1);
						refreshUnitDropDown();
					}
				}else{
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the full list in unitArray, copies each unit whose IsStop is "1" into stopUnitArray,
	 * and reconciles the held ids with the list, comparing ids without case. A held id missing
	 * from the list is cleared, and so is a held id whose unit is stopped.
	 */
	private void fillUnitLists(BusinessData data) {
		try {
			if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
				unitArray = data.getData().getJSONArray(BusinessData.PARAM_DATA);
				stopUnitArray = new JSONArray();
				// Each flag starts true and turns false once its id is found; a flag still true
				// after the loop means that unit is gone from the list.
				boolean selectedDeleted  =true;
				boolean unit1DeleteFlag =true;
				boolean unit2DeleteFlag =true;
				boolean unit3DeleteFlag =true;
				for(int i = 0; i< unitArray.length(); i++){
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(selectedUnitValue.toLowerCase())){
						selectedDeleted = false;
					}
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(viceUnit1Id.toLowerCase())){
						unit1DeleteFlag = false;
					}
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(viceUnit2Id.toLowerCase())){
						unit2DeleteFlag = false;
					}
					if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(viceUnit3Id.toLowerCase())){
						unit3DeleteFlag = false;
					}
					if(unitArray.getJSONObject(i).get("IsStop").toString().equals("1")){
						stopUnitArray.put(unitArray.getJSONObject(i));
						// For a stopped unit only the first matching slot in this chain is
						// cleared, checked in the order vice 1, vice 2, vice 3, main.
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
							if(selectedUnitValue.toLowerCase().equals(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase())){
								selectedUnitValue = "";
								selectedUnitId = "";
								mainUnitView.setText("");
							}
						}
					}
				}

				// Example: a single-unit pick of id "A" with no "A" in the reply is cleared here,
				// while mainUnitId keeps "A".
				if(selectedDeleted && StringUtil.isStringNotEmpty(selectedUnitValue)){
					selectedUnitValue = "";
					selectedUnitId = "";
				}
				// Vice slots are cleared whenever their flag stayed true, including slots that
				// were already empty.
				if(unit1DeleteFlag){
					viceUnit1Id = "";
					viceUnit1View.setText("");
				}
				if(unit2DeleteFlag){
					viceUnit2Id = "";
					viceUnit2View.setText("");
				}
				if(unit3DeleteFlag){
					viceUnit3Id = "";
					viceUnit3View.setText("");
				}

				// unitAdapter gets the full list, stopped units included, while the stopped
				// adapter gets only the subset and the true flag; each ListView's height is
				// recomputed from its rows after the new adapter is set.
				unitAdapter = new UnitSelectListAdapter(this, unitArray, false);
				unitListView.setAdapter(unitAdapter);
				OrderProductUnitActivity.setListViewHeightBasedOnChildren(unitListView);

				stopUnitAdapter = new UnitSelectListAdapter(this, stopUnitArray, true);
				stopUnitListView.setAdapter(stopUnitAdapter);
				OrderProductUnitActivity.setListViewHeightBasedOnChildren(stopUnitListView);
				// The stopped header shows only when at least one unit is stopped.
				if(stopUnitArray.length() <= 0){
					findViewById(R.id.ll_stop).setVisibility(View.GONE);
				}else{
					findViewById(R.id.ll_stop).setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns result code 1 to the caller. In multi-unit mode IsDecimal comes from the field, the
	 * caller's IsDecimal of its base unit until the main-unit picker sets it, and the isDecimal
	 * parameter is unused. In single-unit mode the parameter is sent. A ratio of 0 means that
	 * vice slot was left empty.
	 */
	private void returnSelection(double time1,double time2,double time3,int isDecimal){
		Intent intent = new Intent();
		intent.setAction(WiseActions.AddMerchandise_Action);
		if(isMultiUnit){
			intent.putExtra("IsMultiUnit", true);
			intent.putExtra("IsDecimal", this.isDecimal);
			intent.putExtra("MainUnitId", mainUnitId);
			intent.putExtra("Vice1UnitId", viceUnit1Id);
			intent.putExtra("Vice2UnitId", viceUnit2Id);
			intent.putExtra("Vice3UnitId", viceUnit3Id);
			intent.putExtra("MainUnitName", mainUnitName);
			intent.putExtra("ViceUnitName1", viceUnitName1);
			intent.putExtra("ViceUnitName2", viceUnitName2);
			intent.putExtra("ViceUnitName3", viceUnitName3);
			intent.putExtra("Time1", time1);
			intent.putExtra("Time2", time2);
			intent.putExtra("Time3", time3);
		}else{
			intent.putExtra("IsMultiUnit", false);
			intent.putExtra("MainUnitId", selectedUnitValue);
			intent.putExtra("MainUnitName", pickedUnitName);
			intent.putExtra("IsDecimal", isDecimal);
			setResult(1, intent);
			this.finish();
		}
		setResult(1, intent);
		this.finish();
	}

	/**
	 * Leaves by one of three paths: a confirm dialog when the single-unit pick was lost, a
	 * blocking alert when multi-unit edits are marked unsaved, or an immediate finish. Leaving
	 * single-unit mode sets result 2, with IsDelUnit when selectedUnitId is empty, so the caller
	 * can drop its unit.
	 */
	private void checkAndExit() {
		// Example: the caller passed unit "A" and the list reload found "A" stopped;
		// selectedUnitValue is now empty while mainUnitId is still "A", so the user is asked
		// first.
		if (!isMultiUnit && StringUtil.isStringEmpty(selectedUnitValue) && StringUtil.isStringNotEmpty(mainUnitId)) {
			confirm("您未选择单位，编辑过的信息将不被保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!isMultiUnit && selectedUnitId.equals("")) {
						Intent returnIntent = new Intent();
						setResult(2, returnIntent);
					}
					finish();
				}
			},new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			} );
		} else {
			if (isEditUnit && isMultiUnit) {
				alert("您修改了单位信息，请点击右上角【完成】保存信息。");
			}
			else{
				if (!isMultiUnit) {
					Intent returnIntent = new Intent();
					if (selectedUnitId.equals("")){
						returnIntent.putExtra("IsDelUnit", true);
					}
					returnIntent.putExtra("unitName", selectUnitName);
					setResult(2, returnIntent);
				}
				finish();
			}
		}
	}

    /**
     * Reads the row's value, name and IsDecimal into the fields before the stop and serial checks,
     * so a refused tap still leaves them changed. An accepted tap returns at once with ratios of
     * 0.
     */
    private AdapterView.OnItemClickListener unitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) { // 普通单位选择
            try {
                selectedUnitValue = unitArray.getJSONObject(arg2).getString(UnitListAdapter.PARAM_UnitValue);
                pickedUnitName = unitArray.getJSONObject(arg2).getString(UnitListAdapter.PARAM_UnitName);
                isDecimal = unitArray.getJSONObject(arg2).getInt(UnitListAdapter.PARAM_IsDecimal);
                int snManage = getIntent().getIntExtra("SNManage", 0); // 0：非串号
                //停用单位不能选择
                if (unitArray.getJSONObject(arg2).getString("IsStop").equals("1")) {
                    AndroidUtil.showToastMessage(UnitSelectActivity.this, "停用单位无法选择", 0);
                }else{
                    // Serial-numbered products (isOpenSn with SNManage 1) may not use a unit that
                    // allows decimals.
                    if (isOpenSn && snManage == 1&& isDecimal == 1) {
                        alert("商品开启序列号，则不能选择允许小数的单位");
                    } else {
                        returnSelection(0,0,0,isDecimal);
                    }
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The pad opens even if reading the id fails, in which case contextUnitId keeps its earlier
     * value.
     */
    private AdapterView.OnItemLongClickListener unitLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                contextUnitId = unitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue);
            }catch(JSONException e) {
                e.printStackTrace();
            }
            showContextPad();
            return true;
        }
    };

    /**
     * Here the pad opens only when the id was read.
     */
    private AdapterView.OnItemLongClickListener stopUnitLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                contextUnitId = stopUnitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue);
                showContextPad();
            }catch(JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

	/**
	 * Switches the visible layout and the title buttons to the current mode. The add-unit button
	 * is turned on only in single-unit mode, and the save button only in editable multi-unit mode.
	 * Single-unit mode also queries the unit list; multi-unit mode does not.
	 */
	private void updateModeView() {
		if (isMultiUnit) {
			multiUnitAbleLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_bot).setVisibility(View.GONE);
			multiUnitUnableLayout.setVisibility(View.GONE);
			if(isShowDetail){
				findViewById(R.id.stop_line).setVisibility(View.GONE);
				//多单位新增不可用
				if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT)) {
					titleBar.setBtnRightFirst(false);
				}
				titleBar.setBtnRightSecond(false);
				findViewById(R.id.tips1).setVisibility(View.GONE);
				findViewById(R.id.tips2).setVisibility(View.GONE);
			}else{
				multiStateImage.setImageResource(R.drawable.able);
				//多单位新增不可用
				if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT)) {
					titleBar.setBtnRightFirst(false);
				}
				titleBar.setBtnRightSecond(true);
			}
		} else {
			multiUnitUnableLayout.setVisibility(View.VISIBLE);
			multiUnitAbleLayout.setVisibility(View.GONE);
			findViewById(R.id.tv_bot).setVisibility(View.VISIBLE);
			multiStateImage.setImageResource(R.drawable.unable);
			//单单位新增可用
			if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT)) {
				titleBar.setBtnRightFirst(true);
			}
			titleBar.setBtnRightSecond(false);
			refreshUnitDropDown();
		}
	}

	/**
	 * Saves the multi-unit setup: validation, duplicate check, ratio range check, then an optional
	 * warning about decimal ratios before returnSelection. A filled ratio must lie in 1 to 10000
	 * inclusive, so 0.5 and 10001 are refused while 1 and 10000 pass; empty ratios stay 0.
	 */
	private void submitUnits() {
		if (!validateViceUnits()) {
			return;
		}
		if (hasDuplicateUnit()) {
			return;
		}

		double time1 = 0;
		double time2 = 0;
		double time3 = 0;

		if (StringUtil.isStringNotEmpty(time1Edit.getText().toString())) {
			double time1Value = StringUtil.strToDouble(time1Edit.getText()
					.toString());
			if (time1Value > 10000 || time1Value < 1) {
				alert("请输入正确的副单位1换算倍数，如2，并且不能大于10000或者小于1");
				return;
			}
			time1 = StringUtil.strToDouble(time1Edit.getText().toString());
		}

		if (StringUtil.isStringNotEmpty(time2Edit.getText().toString())) {
			double time2Value = StringUtil.strToDouble(time2Edit.getText()
					.toString());
			if (time2Value > 10000 || time2Value < 1) {
				alert("请输入正确的副单位2换算倍数，如2，并且不能大于10000或者小于1");
				return;
			}
			time2 = StringUtil.strToDouble(time2Edit.getText().toString());
		}

		if (StringUtil.isStringNotEmpty(time3Edit.getText().toString())) {
			double time3Value = StringUtil.strToDouble(time3Edit.getText()
					.toString());
			if (time3Value > 10000 || time3Value < 1) {
				alert("请输入正确的副单位3换算倍数，如2，并且不能大于10000或者小于1");
				return;
			}
			time3 = StringUtil.strToDouble(time3Edit.getText().toString());
		}

		// Any dot counts, so "2.0", the way a loaded ratio of 2 is shown, also brings up the
		// warning; the return happens only if the user confirms.
		if (time3Edit.getText().toString().contains(".")
				|| time2Edit.getText().toString().contains(".")
				|| time1Edit.getText().toString().contains(".")) {
			final double finalTime1 = time1;
			final double finalTime2 = time2;
			final double finalTime3 = time3;
			confirm("多单位倍率为小数时，库存换算可能出现多位小数的情况。系统自动保存两位小数会造成实际库存与账面库存不一致的情况。",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							returnSelection(finalTime1, finalTime2, finalTime3,0);
						}
					});
		} else {
			returnSelection(time1, time2, time3,0);
		}

	}

	/**
	 * The main slot needs an id or a name, vice 1 is required, and each vice slot that holds an id
	 * needs its ratio; the first failure raises an alert and stops.
	 */
	private boolean validateViceUnits() {
		if(StringUtil.isStringEmpty(mainUnitId) && StringUtil.isStringEmpty(mainUnitName)) {
			alert("请选择基本单位");
			return false;
		}
		if (StringUtil.isStringEmpty(viceUnit1Id)) {
			alert("请选择副单位1");
			return false;
		}
		if (StringUtil.isStringNotEmpty(viceUnit1Id)
				&& StringUtil.isStringEmpty(time1Edit.getText().toString())) {
			alert("请输入副单位1与基本单位换算倍数");
			return false;
		}

		if (StringUtil.isStringNotEmpty(viceUnit2Id)
				&& StringUtil.isStringEmpty(time2Edit.getText().toString())) {
				alert("请输入副单位2与基本单位换算倍数");
				return false;
		}

		if (StringUtil.isStringNotEmpty(viceUnit3Id)
				&& StringUtil.isStringEmpty(time3Edit.getText().toString())) {
				alert("请输入副单位3与基本单位换算倍数");
				return false;
		}

		return true;
	}

	/**
	 * Compares the displayed names of the four slots pairwise, skipping empty ones, so two units
	 * with the same name also count as duplicates. With main and vice 2 showing the same text, i =
	 * 0 and j = 2 match and it returns true.
	 */
	private boolean hasDuplicateUnit() {
		List<DropDownView> unitViewList = new ArrayList<DropDownView>();
		unitViewList.add(mainUnitView);
		unitViewList.add(viceUnit1View);
		unitViewList.add(viceUnit2View);
		unitViewList.add(viceUnit3View);
		for (int i = 0; i < unitViewList.size(); i++) {
			String selectText = unitViewList.get(i).getText();
			if (StringUtil.isStringNotEmpty(selectText))
				for (int j = 0; j < unitViewList.size(); j++) {
					if (j != i) {
						String checkedText = unitViewList.get(j).getText();
						if (selectText.equals(checkedText)) {
							alert("有重复的单位");
							return true;
						}
					}
				}
		}

		return false;
	}

	/**
	 * For slot viceId (0 main, 1 to 3 vice) lists the ids held by the other three slots, skipping
	 * empty ones, as {"UnitId": id} objects. For slot 2 with main "a", vice 1 "b" and vice 3 empty
	 * the result is [{"UnitId":"a"},{"UnitId":"b"}]; other viceId values give an empty array.
	 */
	private JSONArray buildFilterArray(int viceId) {
		JSONArray array = new JSONArray();
		switch (viceId) {
		case 0:
			try {
				if (StringUtil.isStringNotEmpty(viceUnit1Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit1Id);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit2Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit2Id);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit3Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit3Id);
					array.put(filterObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 1:
			try {
				if (StringUtil.isStringNotEmpty(mainUnitId)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", mainUnitId);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit2Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit2Id);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit3Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit3Id);
					array.put(filterObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 2:
			try {
				if (StringUtil.isStringNotEmpty(mainUnitId)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", mainUnitId);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit1Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit1Id);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit3Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit3Id);
					array.put(filterObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 3:
			try {
				if (StringUtil.isStringNotEmpty(mainUnitId)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", mainUnitId);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit1Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit1Id);
					array.put(filterObject);
				}
				if (StringUtil.isStringNotEmpty(viceUnit2Id)) {
					JSONObject filterObject = new JSONObject();
					filterObject.put("UnitId", viceUnit2Id);
					array.put(filterObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

		return array;
	}

	/**
	 * The request code is viceId + 1, which onActivityResult maps back to the slot; the slot's
	 * current id and name go along, with the other slots' ids as NeedTofilteredUnitIds.
	 */
	private void openUnitSelector(int viceId) {
		Intent intent = new Intent();
		intent.setClass(this, OrderSelectUnitActivity.class);
        intent.putExtra("ClassType",WiseActions.UnitSelectActivity_Action);
        JSONArray array = buildFilterArray(viceId);
		switch (viceId) {
		case 0: // 基本单位
			intent.putExtra("SelectedId", mainUnitId);
			intent.putExtra("Name", mainUnitName);
			intent.putExtra("NeedTofilteredUnitIds", array.toString());
			startActivityForResult(intent, 1);
			break;
		case 1: // 副单位1
			intent.putExtra("SelectedId", viceUnit1Id);
			intent.putExtra("Name", viceUnitName1);
			intent.putExtra("NeedTofilteredUnitIds", array.toString());
			startActivityForResult(intent, 2);
			break;
		case 2: // 副单位2
			intent.putExtra("SelectedId", viceUnit2Id);
			intent.putExtra("Name", viceUnitName2);
			intent.putExtra("NeedTofilteredUnitIds", array.toString());
			startActivityForResult(intent, 3);
			break;
		case 3:
			intent.putExtra("SelectedId", viceUnit3Id);
			intent.putExtra("Name", viceUnitName3);
			intent.putExtra("NeedTofilteredUnitIds", array.toString());
			startActivityForResult(intent, 4);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.multi_state_img) {
			// Switching to single-unit mode is refused when isUnitReferenced is false; otherwise
			// selectedUnitId takes the single-unit pick back.
			if (isMultiUnit) {
				if(!isUnitReferenced){
					alert("该商品单位已经在业务单据中使用，无法停用多单位");
					return;
				}
				selectedUnitId = selectedUnitValue;
				isMultiUnit = false;
			} else {
				// Switching on is refused for serial-numbered products. The unit config is queried
				// at most once per screen, with its reply handled in handle, and the main slot
				// shows the single-unit pick's name while mainUnitId is left as it is.
				snManageFlag = getIntent().getIntExtra("SNManage", 0);
				if(isOpenSn && snManageFlag == 1) {
					alert("商品开启序列号，不能设置为多单位");
				} else {
					if (!configQueried) {
						configQueried = true;
						SettingBusiness business = new SettingBusiness(this);
						try {
							business.querySysConfigForUnit(UserLoginInfo.getInstances().getContactId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mainUnitView.setText(pickedUnitName,true);
					selectedUnitId = "";
					isMultiUnit = true;
				}
			}
			updateModeView();
		} else if (id == R.id.main_unit) {
			openUnitSelector(0);
		} else if (id == R.id.vice_unit1) {
			// Each vice slot needs the one before it: vice 1 needs a main id or name, vice 2 needs
			// vice 1, and vice 3 needs vice 2.
			if (!StringUtil.isStringNotEmpty(mainUnitId) && !StringUtil.isStringNotEmpty(mainUnitName))
				AndroidUtil.showToastMessage(this, "请先选择基本单位", 1);
			else
			openUnitSelector(1);
		} else if (id == R.id.vice_unit2) {
			if (StringUtil.isStringNotEmpty(viceUnit1Id))
				openUnitSelector(2);
			else
				AndroidUtil.showToastMessage(this, "请先选择副单位1", 1);
		} else if (id == R.id.vice_unit3) {
			if (StringUtil.isStringNotEmpty(viceUnit2Id))
				openUnitSelector(3);
			else
				AndroidUtil.showToastMessage(this, "请先选择副单位2", 1);
		} else if (id == R.id.clear_vice_unit2) {
			// Clearing resets the slot's id, name, ratio and rows and brings back the add button;
			// nothing happens when the slot is already empty.
			if (StringUtil.isStringNotEmpty(viceUnit2Id)) {
				viceUnit2Id = "";
				viceUnitName2 = "";
				viceUnit2View.setText("");
				time2Edit.setText("");
				viceUnit2Shown = false;
				addUnitLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.vice_unit_ll2).setVisibility(View.GONE);
				findViewById(R.id.clear_vice_unit2).setVisibility(View.INVISIBLE);
				findViewById(R.id.ll_time2).setVisibility(View.GONE);
				findViewById(R.id.line2).setVisibility(View.GONE);
			}
		} else if (id == R.id.clear_vice_unit3) {
			if (StringUtil.isStringNotEmpty(viceUnit3Id)) {
				viceUnit3Id = "";
				viceUnitName3 = "";
				viceUnit3View.setText("");
				time3Edit.setText("");
				addUnitLayout.setVisibility(View.VISIBLE);
				viceUnit3Shown = false;
				findViewById(R.id.vice_unit_ll3).setVisibility(View.GONE);
				findViewById(R.id.clear_vice_unit3).setVisibility(View.INVISIBLE);
				findViewById(R.id.ll_time3).setVisibility(View.GONE);
				findViewById(R.id.line3).setVisibility(View.GONE);
			}
		} else if (id == R.id.add_unit_ll) {
			// Reveals vice 2 first, then vice 3, one per tap.
			if (!viceUnit2Shown) {
				viceUnit2Shown = true;
                LinearLayout layout2 = (LinearLayout) findViewById(R.id.vice_unit_ll2);
                layout2.setVisibility(View.VISIBLE);
            } else if (!viceUnit3Shown) {
				viceUnit3Shown = true;
                LinearLayout layout3 = (LinearLayout) findViewById(R.id.vice_unit_ll3);
                layout3.setVisibility(View.VISIBLE);
            }
			if (viceUnit2Shown && viceUnit3Shown) {
				addUnitLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 carries a picked unit: the slot for requestCode takes SelectedId and Name, and
		// its ratio row appears with the "1 vice = main" labels. Only the main slot also takes
		// IsDecimal, defaulting to 1.
		if (resultCode == 1) {
			switch (requestCode) {
			case 1: // 主单位
				mainUnitId = data.getStringExtra("SelectedId");
				mainUnitName = data.getStringExtra("Name");
				mainUnitView.setText(mainUnitName,true);
				this.isDecimal = data.getIntExtra("IsDecimal", 1);
				break;
			case 2: // 副单位1
				viceUnit1Id = data.getStringExtra("SelectedId");
				viceUnitName1 = data.getStringExtra("Name");
				viceUnit1View.setText(viceUnitName1,true);
				findViewById(R.id.ll_time1).setVisibility(View.VISIBLE);
				findViewById(R.id.line1).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tv_main_unit1)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit1)).setText("1" + viceUnitName1 + "=");
				break;
			case 3: // 副单位2
				viceUnit2Id = data.getStringExtra("SelectedId");
				viceUnitName2 = data.getStringExtra("Name");
				viceUnit2View.setText(viceUnitName2,true);
				findViewById(R.id.clear_vice_unit2).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_time2).setVisibility(View.VISIBLE);
				findViewById(R.id.line2).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tv_main_unit2)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit2)).setText("1" + viceUnitName2 + "=");
				break;
			case 4: // 副单位3
				viceUnit3Id = data.getStringExtra("SelectedId");
				viceUnitName3 = data.getStringExtra("Name");
				viceUnit3View.setText(viceUnitName3,true);
				findViewById(R.id.clear_vice_unit3).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_time3).setVisibility(View.VISIBLE);
				findViewById(R.id.line3).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tv_main_unit3)).setText(mainUnitName);
				((TextView)findViewById(R.id.tv_vice_unit3)).setText("1" + viceUnitName3 + "=");
				break;

			default:
				break;
			}
		}else if(resultCode == 2){
            // With result 2, IsDelUnit first clears the slot, then the slot is always overwritten
            // with the unitName and SelectedId extras, which getStringExtra returns as null when
            // they are absent.
            switch (requestCode) {
                case 1: // 主单位
                    boolean isDel = data.getBooleanExtra("IsDelUnit", false);
                    if(isDel){
                        mainUnitId = "";
                        mainUnitName = "";
                        mainUnitView.setText("");
                    }
                    mainUnitView.setText(data.getStringExtra("unitName"));
                    mainUnitName =  data.getStringExtra("unitName");
                    mainUnitId =  data.getStringExtra("SelectedId");
                    break;
                case 2: // 副单位1
                    boolean isDel1 = data.getBooleanExtra("IsDelUnit", false);
                    if(isDel1){
                        viceUnit1Id = "";
                        viceUnitName1 = "";
                        viceUnit1View.setText("");
                    }
                    viceUnit1View.setText(data.getStringExtra("unitName"));
                    viceUnitName1 =  data.getStringExtra("unitName");
                    viceUnit1Id =  data.getStringExtra("SelectedId");
                    break;
                case 3: // 副单位2
                    boolean isDel2 = data.getBooleanExtra("IsDelUnit", false);
                    if(isDel2){
                        viceUnit2Id = "";
                        viceUnitName2 = "";
                        viceUnit2View.setText("");
                    }
                    viceUnit2View.setText(data.getStringExtra("unitName"));
                    viceUnitName2 =  data.getStringExtra("unitName");
                    viceUnit2Id =  data.getStringExtra("SelectedId");
                    break;
                case 4: // 副单位3
                    boolean isDel3 = data.getBooleanExtra("IsDelUnit", false);
                    if(isDel3){
                        viceUnit3Id = "";
                        viceUnitName3 = "";
                        viceUnit3View.setText("");
                    }
                    viceUnit3View.setText(data.getStringExtra("unitName"));
                    viceUnitName3 =  data.getStringExtra("unitName");
                    viceUnit3Id =  data.getStringExtra("SelectedId");
                    break;

                default:
                    break;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 拦截返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the pad if it is open and otherwise goes through checkAndExit; either way
		// the key is consumed, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(contextPadShowing){
				contextPadShowing = false;
				contentPad.hidden();
			}else
				checkAndExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a pad with edit, delete and cancel buttons for contextUnitId and adds it to the
	 * window as a full-width panel at the bottom. Each button hides the pad and resets
	 * contextPadShowing.
	 */
	public void showContextPad(){
		contentPad = new ContentPad(this);
		contentPad.addButton("编辑", R.drawable.btn_select_photo ,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentPad.hidden();
				contextPadShowing = false;
				Intent intent = new Intent();
                // Edit needs the add/edit permission and opens the add-unit screen for
                // contextUnitId; onResume reloads the lists on return.
                if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT)) {
                    intent.setAction(WiseActions.AddUnit_Action);
                    intent.putExtra("UnitId", contextUnitId);
                    intent.putExtra("FromAddProduct", true);
                    intent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
                    intent.putExtra("snManage",snManageFlag);
                    startActivity(intent);
                }else{
                    AndroidUtil.showToastMessage(UnitSelectActivity.this,"您无该操作权限",0);
                }
			}
		} , R.color.btn_blue);

		contentPad.addButton("删除", R.drawable.btn_select_photo ,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentPad.hidden();
				contextPadShowing = false;
				// Delete asks first; the reply arrives in handle as ACT_UnitSetting_RemoveUnit.
				confirm("确定删除单位吗？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							saleStorageBusiness.removeUnit(contextUnitId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			}
		} , R.color.red);

		contentPad.addButton("取消", R.drawable.btn_cancel ,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentPad.hidden();
				contextPadShowing = false;
			}
		} , R.color.text_color_two);


		contextPadView = contentPad.setup();
		// The view is added on the UI thread as a non-focusable panel, so key input stays with
		// this activity and onKeyDown sees the back press.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT,
						LayoutParams.TYPE_APPLICATION_PANEL,
						LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.RGBA_8888);
				params.gravity = Gravity.BOTTOM;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				// An alpha of 140 out of 255 makes the panel background partly see-through.
				contextPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
				wm.addView(contextPadView , params);
			}
		});

		// Set right after posting, before the view is actually added, so a back press in between
		// still takes the close path.
		contextPadShowing = true;
		contentPad.setOutsideTouchEnable(true);

	}
}
