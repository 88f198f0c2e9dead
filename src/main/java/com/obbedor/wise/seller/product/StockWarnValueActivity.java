/*
 * Lets the user set high and low stock-warning thresholds for a product, either as one shared pair
 * for every warehouse or as a separate pair per warehouse. readIntentExtras takes the warehouse
 * array from the caller, or asks SaleAndStorageBusiness for it and receives the reply in handle.
 * Either way, setInitialValue builds one editor row per warehouse and picks which section is
 * shown. On save, validateAndCollect checks every row and builds a fresh array, and goBack returns
 * it with the shared-or-not flag through setResult. The allWarnSame flag decides both which
 * section is visible and which values get saved.
 */
package com.obbedor.wise.seller.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.StockWarnFormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置预警的页面（无、库存相同、库存不同）
 */
public class StockWarnValueActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Sent with the detail request when the caller passes no warehouse array.
	 */
	private String productId;
	private TitleBarView titleBar = null;
	/**
	 * One editor per warehouse, in the same order as the source array; validateAndCollect reads
	 * them back in that order.
	 */
	private List<StockWarnFormEditText> warehouseEditors = new LinkedList<StockWarnFormEditText>();
	private LinearLayout warehouseListLayout; // 仓库列表视图
	private LinearLayout sameWarnLayout;// 库存预警相同视图
	private LinearLayout stopLineLayout;// 横线布局视图
	private ImageView sameWarnToggle;
	private FormEditText lowStockWarn; // 最低库存预警
	private FormEditText highStockWarn;// 最高库存预警
	/**
	 * 1 allows decimals up to the digit count configured in UserLoginInfo; any other value cuts
	 * input at the first dot.
	 */
	private int decimalMode = 1;// 支持小数
	private String unitName = "";// 产品单位
	/**
	 * Starts from the IsAllStockWarnSame extra, is narrowed in setInitialValue and flipped by the
	 * toggle; when true, the two shared fields are saved for every warehouse.
	 */
	private boolean allWarnSame = true; // 所有仓库是否预警相同
	/**
	 * Values of element 0, compared against every later element to decide whether all warehouses
	 * share one pair.
	 */
	private String firstHighStock;
	private String firstLowerStock;
	private int selectedSnIndex = 0; // 传入的snManageSelect
	private ScrollView allScrollView = null; // 滚动视图
	/**
	 * Set true once setInitialValue has added every editor; while true, loadNextPage adds nothing.
	 */
	private boolean warehousesLoaded = false;// 加载仓库结束
	/**
	 * Page size is 3, so the first page that loadNextPage adds starts at index 3.
	 */
	private int pageIndex = 1;// 分页从1开始
	private SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
	/**
	 * Holds the incoming warehouse array and is replaced by the collected array just before goBack
	 * serialises it.
	 */
	private JSONArray warehouseStockWarnArray = null;// 预警库存详情

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_warn_value);
		// 初始化
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews()
	{
		warehouseListLayout = (LinearLayout) findViewById(R.id.warehouseList);
		sameWarnLayout = (LinearLayout) findViewById(R.id.ll_allstockwarn_same);
		stopLineLayout = (LinearLayout) findViewById(R.id.stop_line);
		sameWarnToggle = (ImageView) findViewById(R.id.is_allstockwarn_same);
		lowStockWarn = (FormEditText) findViewById(R.id.low_stockWarn);
		highStockWarn = (FormEditText) findViewById(R.id.high_stockWarn);
		lowStockWarn.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// In decimal mode, input with more decimal places than the configured digits
				// triggers an alert and is replaced by the shortened value from StringUtil.
				if(decimalMode == 1){
					if(StringUtil.isCountDecimalDigitsOverSetting(s.toString(), UserLoginInfo.getInstances().getCountDecimalDigits())){
						alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
						lowStockWarn.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(s.toString(), UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
				}
				else{
					// In integer mode, everything from the first dot is dropped; for example
					// "12.5" becomes "12" and the cursor moves to position 2. The toast appears
					// only when a unit name is known.
					if(s.toString().contains(".")){
						String afterStr = s.toString().substring(0,s.toString().indexOf("."));
						if(StringUtil.isStringNotEmpty(unitName)){
							AndroidUtil.showToast("单位为 "+unitName+" 时，不允许输入小数");
						}
						lowStockWarn.setText(afterStr);
						lowStockWarn.setInputSelection(afterStr.length());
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

		// Applies the same decimal rules as the low field, but to the high field.
		highStockWarn.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(decimalMode == 1){
					if(StringUtil.isCountDecimalDigitsOverSetting(s.toString(), UserLoginInfo.getInstances().getCountDecimalDigits())){
						alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
						highStockWarn.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(s.toString(), UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
				}
				else{
					if(s.toString().contains(".")){
						String afterStr = s.toString().substring(0,s.toString().indexOf("."));
						if(StringUtil.isStringNotEmpty(unitName)){
							AndroidUtil.showToast("单位为 "+unitName+" 时，不允许输入小数");
						}
						highStockWarn.setText(afterStr);
						highStockWarn.setInputSelection(afterStr.length());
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

		sameWarnToggle.setOnClickListener(this);

		allScrollView = (ScrollView) findViewById(R.id.all);
		allScrollView.setOnTouchListener(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("库存预警");
		// The save button is wired here; setInitialValue later shows or hides it depending on the
		// page type.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, v -> onSaveClicked(v), "保存");

		// Runs last because it may write into lowStockWarn and highStockWarn, which must already
		// be looked up.
		this.readIntentExtras();
	}

	/**
	 * 保存
	 */
	private void onSaveClicked(View v) {
		validateAndCollect();
	}
	
	
	/**
	 * 读取Extra信息
	 */
	private void readIntentExtras() {
		Intent intent = this.getIntent();
		this.productId=intent.getStringExtra("ProductId");  //从界面获取传入的ProductId
		this.allWarnSame=intent.getBooleanExtra("IsAllStockWarnSame",true);  //从界面获取IsAllStockWarnSame的值
		this.subclassType = intent.getStringExtra("ClassType"); // 页面类型
		this.decimalMode = intent.getIntExtra("IsDecimal",1);
		this.unitName = intent.getStringExtra("unitName");
		// The caller's own array takes priority; only without it is the server asked, and the
		// reply then arrives in handle.
		if(intent.hasExtra("WarehouseStockWarnArray")) {
			try {
				warehouseStockWarnArray = new JSONArray(intent.getStringExtra("WarehouseStockWarnArray"));
				// Prefills the shared fields from element 0; setInitialValue formats them again if
				// every warehouse turns out to match.
				if (allWarnSame) {
					highStockWarn.setText(warehouseStockWarnArray.getJSONObject(0).getString("HighStock"));
					lowStockWarn.setText(warehouseStockWarnArray.getJSONObject(0).getString("LowerStock"));
				}
				setInitialValue();
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			requestDetailWarning();
		}
	}


	/**
	 * 赋值
	 */
	public void setInitialValue() {
		// A null or empty array hides the list, the shared section and the divider.
		if (warehouseStockWarnArray != null && warehouseStockWarnArray.length() != 0) {
			this.selectedSnIndex = getIntent().getIntExtra("snManageSelect",0);
			int length = warehouseStockWarnArray.length();
			for (int i = 0; i < length; i++) {
				StockWarnFormEditText stockWarnFormEditText = new StockWarnFormEditText(this);
				// Decimals are allowed only in decimal mode.
				stockWarnFormEditText.setDecimal(decimalMode == 1);
				stockWarnFormEditText.setUnitName(unitName);
				// In the product-detail view every row is read-only.
				if(subclassType.equals("ViewMerchandiseDetail")){
					stockWarnFormEditText.setFormEnabled(false);
				}
				try {
					JSONObject probj = warehouseStockWarnArray.getJSONObject(i);
					// The flag can only go from true to false. For example, with rows 10/2, 10/3
					// and 10/2, the second row clears it and the third cannot set it back, because
					// of the && allWarnSame term.
					if (i == 0) {
						firstHighStock = probj.getString("HighStock");
						firstLowerStock = probj.getString("LowerStock");
					} else {
						if (firstHighStock.equals(probj.getString("HighStock")) && firstLowerStock.equals(probj.getString("LowerStock")) && allWarnSame) {
							this.allWarnSame = true;
						} else {
							this.allWarnSame = false;
						}
					}
					stockWarnFormEditText.setAllText(probj.getString("WarehouseId"), probj.getString("BranchName"),
							probj.getString("WarehouseName"), probj.getString("HighStock"), probj.getString("LowerStock"), probj.getString("Id"));
					// Locked rows are marked everywhere except when adding a new product.
					if(!subclassType.equals("AddMerchandise") && BusiUtil.getValue(probj, "IsLocked").equals("1")){
						stockWarnFormEditText.setWarehouseIsLocked();
					}
					if("1".equals(BusiUtil.getValue(probj, "IsStop"))){
						stockWarnFormEditText.setWarehouseIsStop();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.warehouseEditors.add(stockWarnFormEditText);
				this.warehouseListLayout.addView(stockWarnFormEditText);
			}
			warehousesLoaded = true;
			// The detail view forces the per-warehouse list so that each warehouse's read-only
			// values are visible.
			if(!subclassType.equals("ViewMerchandiseDetail")){
				titleBar.setBtnRightFirst(true); // 显示保存按钮
				stopLineLayout.setVisibility(View.VISIBLE); // 显示横线
			}else {
				titleBar.setBtnRightFirst(false); // 不显示保存按钮
				this.allWarnSame = false; // 是否所有仓库库存预警相同默认为false
				stopLineLayout.setVisibility(View.GONE);
				findViewById(R.id.line).setVisibility(View.GONE);
			}
			
			// For product type 2 the divider and line stay hidden, whatever the page type.
			if(BusiUtil.getProductType() == 2){
				findViewById(R.id.line).setVisibility(View.GONE);
				stopLineLayout.setVisibility(View.GONE);
			}
			
			if (this.allWarnSame) {
				warehouseListLayout.setVisibility(View.GONE);
				sameWarnLayout.setVisibility(View.VISIBLE);
				sameWarnToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.able));
				// Empty values are set as they are; others are formatted to the configured decimal
				// digits.
				if (StringUtil.isStringEmpty(firstHighStock)) {
					highStockWarn.setText(firstHighStock);
				} else {
					highStockWarn.setText(StringUtil.formatCount(firstHighStock, UserLoginInfo.getInstances().getCountDecimalDigits()));
				}
				if (StringUtil.isStringEmpty(firstLowerStock)) {
					lowStockWarn.setText(firstLowerStock);
				} else {
					lowStockWarn.setText(StringUtil.formatCount(firstLowerStock, UserLoginInfo.getInstances().getCountDecimalDigits()));
				}

			} else {
				warehouseListLayout.setVisibility(View.VISIBLE);
				sameWarnLayout.setVisibility(View.GONE);
				sameWarnToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.unable));
			}
		} else {
			stopLineLayout.setVisibility(View.GONE);
			warehouseListLayout.setVisibility(View.GONE);
			sameWarnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 验证数据准确性并返回
	 */
	private void validateAndCollect() {
		// For each row, it compares high with low when both are present, then runs the validator
		// (type 17, field type 1, optional). The first failure stops the method without returning
		// anything; with no rows, an empty array is returned.
		JSONArray stockWarnPro = new JSONArray();
		int warehouseSize = warehouseEditors.size();
		for (int k = 0; k < warehouseSize; k++) {
			String warnId = warehouseEditors.get(k).getWarnId();
			String warehouseId = warehouseEditors.get(k).getWarehouseId();
			String warehouseName= warehouseEditors.get(k).getWarehouseName();
			String highStock = warehouseEditors.get(k).getHighWarnCount();
			String lowerStock = warehouseEditors.get(k).getLowWarnCount();
			String branchName = warehouseEditors.get(k).getBranchName();
			JSONArray formArray = new JSONArray();
			// In shared mode the two shared fields replace each row's own values, while the
			// warehouse id, name and warning Id stay per row.
			if (allWarnSame) {
				highStock = highStockWarn.getText();
				lowerStock = lowStockWarn.getText();
			}
			if (StringUtil.isStringNotEmpty(highStock) && StringUtil.isStringNotEmpty(lowerStock)) {
				// For example, high "5" and low "8" give 5 < 8, so a toast is shown and saving
				// stops. If either value is empty, this comparison is skipped.
				if (StringUtil.strToDouble(highStock) < StringUtil.strToDouble(lowerStock)) {
					if (allWarnSame) {
						AndroidUtil.showToast("最低库存量不得高于最高库存量");
					} else {
						AndroidUtil.showToast("仓库：" + warehouseName + "的最低库存量不得高于最高库存量");
					}
					return; 
				}
			}
			if (StringUtil.isStringNotEmpty(highStock)) {
				try {
					formArray.put(new JSONObject().put(Validator.Param_Tip, allWarnSame ? "最高库存预警数量" : warehouseName + "最高库存预警数量")
							.put(Validator.Param_MustInput, false).put(Validator.Param_Value, highStock)
							.put(Validator.Param_FieldType, 1).put(Validator.Param_Type, 17));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (StringUtil.isStringNotEmpty(lowerStock)) {
				try {
					formArray.put(new JSONObject().put(Validator.Param_Tip, allWarnSame ? "最低库存预警数量" : warehouseName + "最低库存预警数量")
							.put(Validator.Param_MustInput, false).put(Validator.Param_Value, lowerStock)
							.put(Validator.Param_FieldType, 1).put(Validator.Param_Type, 17));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Each warehouse is validated on its own, so the error shown belongs to the first
			// failing row.
			JSONObject formResult = Validator.validatorData(formArray);// 返回表单错误验证结果
			try {
				if (!formResult.getBoolean(Validator.Param_CanExecute)) {// 错误验证返回false,不能继续执行
					alert(formResult.getString(Validator.Param_ErrorMsg));
					return; // 错误提示
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject item=new JSONObject();
			try {
				item.put("WarehouseName", warehouseName);
				item.put("BranchName", branchName);
				item.put("WarehouseId", warehouseId);
				item.put("HighStock", highStock);
				item.put("LowerStock", lowerStock);
				item.put("Id", warnId);
				stockWarnPro.put(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		warehouseStockWarnArray = stockWarnPro;
		goBack();
	}


	/**
	 * Only a successful reply to the warning-detail action fills the page; a failure reply's
	 * message is shown as a dialog.
	 */
	@Override
	public void handle(Object busiData, MessageType messageType)
	{
		try
		{
			if (busiData instanceof BusinessData) {
				BusinessData data = (BusinessData) busiData;
				JSONObject busiResult = data.getData();
				boolean isSuccess = busiResult.getBoolean(BusinessData.RP_IsSuccess);
				if (isSuccess)
				{
					if("ACT_SaleAndStorage_DetailProductInvWarning".equals(data.getActionName())){
						initWarehouseData(data.getData().getJSONArray(BusinessData.PARAM_DATA));
						setInitialValue();
					}
				}
				else
				{
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}

			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 初始化仓库列表
	 */
	public void initWarehouseData(JSONArray objectArray) throws JSONException {
		// Copies the six keys of each object back onto the same object and collects them into a
		// fresh array. Null input leaves the array empty, which setInitialValue treats as nothing
		// to show.
		warehouseStockWarnArray = new JSONArray();
		if(objectArray != null){
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject warehosueDict = objectArray.getJSONObject(i);
				warehosueDict.put("WarehouseName",objectArray.getJSONObject(i).get("WarehouseName"));
				warehosueDict.put("BranchName",objectArray.getJSONObject(i).get("BranchName"));
				warehosueDict.put("WarehouseId",objectArray.getJSONObject(i).get("WarehouseId"));
				warehosueDict.put("HighStock",objectArray.getJSONObject(i).get("HighStock"));
				warehosueDict.put("LowerStock",objectArray.getJSONObject(i).get("LowerStock"));
				warehosueDict.put("Id",objectArray.getJSONObject(i).get("Id"));
				warehouseStockWarnArray.put(warehosueDict);
			}
		}
	}
	/**
	 * 获取预警库存数量详情
	 */
	private void requestDetailWarning(){
		try {
			// The branch id is empty for product type 1 when the user belongs to the system
			// branch, and is the user's own branch otherwise.
			String branchId = BusiUtil.getProductType()==1&&UserLoginInfo.getInstances().getIsSysBranch()?"":UserLoginInfo.getInstances().getBranchId();
			// The detail view sends an empty value and every other page sends "0".
			String showInvInAllWarehouse = subclassType.equals("ViewMerchandiseDetail")?"":"0";
			saleAndStorageBusiness.detailProductInvWarning(productId,branchId,showInvInAllWarehouse);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 退出并传递参数
	 */
	public void goBack() {
		// Returns result code 1 with the array serialised as a string and the shared flag.
		Intent intent = new Intent();
		intent.setAction(WiseActions.AddMerchandise_Action);
		intent.putExtra("WarehouseStockWarnArray", warehouseStockWarnArray.toString()); // 预警库存数量详情
		intent.putExtra("IsAllStockWarnSame", allWarnSame); // 是否所有仓库预警库存数量相同
		// 此参数标识 该页面改过预警值库存
		MerchandiseSaveActivity.hasEditedInitStock = true; 
		setResult(1, intent);
		finish();
	}


	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Switching shared mode on only swaps the visible section. Switching it off first copies
		// the shared low and high values into every row, so the list starts from them.
		if (v.getId() == R.id.is_allstockwarn_same) {
			if (!this.allWarnSame) {
				this.allWarnSame = true;
				sameWarnToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.able));
				{
					warehouseListLayout.setVisibility(View.GONE);
					sameWarnLayout.setVisibility(View.VISIBLE);
				}
			} else {
				int showNum = warehouseEditors.size();
				for (int i = 0; i < showNum; i++) {
					warehouseEditors.get(i).setWarnCount(lowStockWarn.getText(), highStockWarn.getText());
				}
				this.allWarnSame = false;
				sameWarnToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.unable));
				{
					warehouseListLayout.setVisibility(View.VISIBLE);
					sameWarnLayout.setVisibility(View.GONE);
				}
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to the ScrollView, so scrolling still works.
		if (v.getId() == R.id.all) {
			loadNextPage();
			allScrollView.setFocusable(true);
			allScrollView.setFocusableInTouchMode(true);
			allScrollView.requestFocus();
		}
		return false;
	}

	/**
	 * 分页加载数据，每页3个
	 */
	private void loadNextPage() {
		// Works only with more than 3 editors. For example, with 8 editors and pageIndex 1, the
		// end is (1+1)*3 = 6, so rows 3–5 are added and pageIndex becomes 2. The next call gets 9
		// ≥ 8, adds rows 6–7 and marks loading as done.
		if (!warehousesLoaded) {
			if (warehouseEditors != null && warehouseEditors.size() > 3) {
				int endIndex;
				if ((pageIndex + 1) * 3 >= warehouseEditors.size()) {
					endIndex = warehouseEditors.size();
				} else
					endIndex = (pageIndex + 1) * 3;
				for (int i = pageIndex * 3; i < endIndex; i++) {
					warehouseListLayout.addView(warehouseEditors.get(i));
				}
				if ((pageIndex + 1) * 3 >= warehouseEditors.size()) {
					warehousesLoaded = true;
				} else {
					pageIndex++;
				}
			}
		}
	}

}
