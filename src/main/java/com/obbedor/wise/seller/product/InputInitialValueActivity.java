/*
 * Shows and edits the opening stock of one product per warehouse: quantity, cost price and amount.
 * Rows come from the "WarehouseInitStockArray" extra or, when that is missing, unparsable or
 * empty, from a server request whose reply in handle() rebuilds warehouseInitStock and calls
 * setInitialValue(). Each row becomes a WarehouseFormEditText kept in warehouseEditTexts; three
 * are placed at first and loadNextPage adds three more on each touch of the scroll view. On save,
 * collectWarehouseData validates every row and builds a new array; if the fetched system config
 * disallows negative stock and a productId exists, each warehouse's current stock is checked in
 * handle() before goBack returns the array as the activity result.
 */
package com.obbedor.wise.seller.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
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
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.app.core.views.WarehouseFormEditText;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品-初始库存
 */
public class InputInitialValueActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{

	private TitleBarView titleBar = null;
	private List<WarehouseFormEditText> warehouseEditTexts = new LinkedList<WarehouseFormEditText>();
	/**
	 * 1, also the default when the extra is absent, lets forms take decimals; 0 makes
	 * collectWarehouseData require whole quantities.
	 */
	private int isDecimal = 1;//是否可以录入小数
	private String unitName = "";//多单位名称
	/**
	 * Read in setInitialValue; the value 1 together with isOpenSn replaces counts with
	 * serial-number counts and locks the count field.
	 */
	private int snManageSelect = 0;//是否开启序列号管理，且管理选择

	private ScrollView scrollView = null;
	/**
	 * Set once every cached row is in the layout, which stops loadNextPage from adding more.
	 */
	private boolean allShown = false;
	/**
	 * Index of the next page of three rows to add; page 0, rows 0 to 2, is placed by
	 * setInitialValue.
	 */
	private int pageIndex = 1;

	private SaleAndStorageBusiness saleAndStorageBusiness;
	private LinearLayout warehouseListLayout;
	private JSONArray snWarehouseList = null;
	private JSONArray warehouseInitStock = null;
	private String productId;
	/**
	 * Starts true, so a save made before the config reply arrives skips the stock check and
	 * returns at once.
	 */
	private boolean negativeStockAllowed = true; //系统参数是否负库存
	/**
	 * Number of warehouses whose stock check in handle() has passed; the result is returned when
	 * it reaches the row count.
	 */
	private int checkedCount;
	private List<Integer> indexList =new ArrayList<>();

	public InputInitialValueActivity() {
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.input_initial_value);
		initViews();
	}

	private void initViews() {
		if(2==BusiUtil.getProductType()){
			findViewById(R.id.multiUnitTV).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tip)).setText("期初库存是您在使用软件前的店面库存情况。");
		}

		warehouseListLayout = (LinearLayout)findViewById(R.id.warehouseList);
		scrollView = (ScrollView)findViewById(R.id.all);

		scrollView.setOnTouchListener(this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("期初库存");

		// The save button only runs collectWarehouseData, which may finish the activity or stop on
		// a validation message.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,v->onSaveClick(v),
				"保存");

		// Runs last because setInitialValue, which it may call, needs warehouseListLayout and
		// titleBar already set.
		loadIntentData();
	}

	private void onSaveClick(View v) {
		collectWarehouseData();
	}

	/**
	 * 获取Intent数据
	 */
	private void loadIntentData()  {
		Intent intent = getIntent();
		productId = intent.getStringExtra("ProductId");
		// subclassType is compared later with "ViewMerchandiseDetail" and "AddMerchandise", so it
		// must be set before setInitialValue and requestProductInitStock run.
		subclassType = intent.getStringExtra("ClassType");
		isDecimal = intent.getIntExtra("IsDecimal", 1);
		unitName = intent.getStringExtra("unitName");
		// A malformed list is only logged and stays null, so the serial-number override in
		// setInitialValue is skipped.
		if (intent.hasExtra("SNWarehouseList"))
			try {
				//仓库下所有商品的SN仓库汇总信息
				snWarehouseList = new JSONArray(intent
						.getStringExtra("SNWarehouseList"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		// If parsing fails, warehouseInitStock stays null and the check below falls back to the
		// server.
		if (intent.hasExtra("WarehouseInitStockArray")) {
			try {
				warehouseInitStock = new JSONArray(intent
						.getStringExtra("WarehouseInitStockArray"));
				//获取期初数据
				setInitialValue();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 未传入期初或期初为空时，从服务器获取期初数
		if (warehouseInitStock == null || warehouseInitStock.length() == 0) {
			requestProductInitStock();
		}
		// Requested every time; the reply sets negativeStockAllowed, which collectWarehouseData
		// reads on save.
		requestSysConfig();
	}

	/**
	 * 渲染期初项数据
	 */
	@SuppressWarnings({"static-access", "deprecation"})
	public void setInitialValue() {
		// Needed because handle() also calls this after the server reply, which may have produced
		// no rows.
		if(warehouseInitStock==null||warehouseInitStock.length()==0){//当传入参数未期初为空的时候
			return;
		}

		snManageSelect = getIntent().getIntExtra("snManageSelect", 0);
		int length = warehouseInitStock.length();

		//设置期初的数据
		for (int i = 0; i < length; i++) {
			WarehouseFormEditText form = new WarehouseFormEditText(this);
			// Decimals are allowed when isDecimal is 1 or when no unit name was passed.
			form.setDecimal(isDecimal == 1
					|| StringUtil.isStringEmpty(unitName));
			form.setUnitName(unitName);
			// View mode disables the whole form; otherwise only the count field is locked, when
			// serial numbers drive the count or the permission check fails.
			if (subclassType.equals("ViewMerchandiseDetail")) {
				form.setFormEnabled(false);
			} else {
				if (isOpenSn && snManageSelect == 1||!BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_INIT_STOCK)) {
					form.setInitCountEnabled(false);
				} else {
					form.setInitCountEnabled(true);
				}
			}

			try {
				JSONObject data = warehouseInitStock.getJSONObject(i);
				// Overrides the row with serial-number data: the count becomes the warehouse's SN
				// count and the amount count times price, e.g. 5 serials at 12.5 give 62.5 before
				// formatting.
				if (isOpenSn && snManageSelect == 1&&(state==0 || 2==BusiUtil.getProductType()||51==BusiUtil.getProductType())&&!subclassType.equals("ViewMerchandiseDetail") && snWarehouseList!=null) {
					int  snCount = getSNCount(data.getString("WarehouseId"));
					String calcAmount = calcAmount(snCount, data.getDouble("InitPrice"));
					if(!BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)&&subclassType.equals("ViewMerchandiseDetail")){//查看时没有成本价权限，库存和金额显示为-
						data.put("InitStock", "-");
						data.put("InitAmt","-");
					}else{
						// Stored as strings; getDouble below parses them back into numbers.
						data.put("InitStock", StringUtil.intToString(snCount));
						data.put("InitAmt",calcAmount);
					}
				}
				// Edit mode always shows price and amount; view mode shows "-" for both when the
				// cost-price permission is missing.
				if (!subclassType.equals("ViewMerchandiseDetail")) {
					form.setAllTextWithoutCBPrice(
							data.getString("BranchId"),
							data.getString("WarehouseId"),
							data.getString("BranchName"),
							data.getString("WarehouseName"),
							StringUtil.doubleToString2Or3Or4(data.getDouble("InitStock")),
							StringUtil.doubleToString(data.getDouble("InitPrice")),
							StringUtil.doubleToString(data.getDouble("InitAmt")));
				} else {
					form.setAllTextWithoutCBPrice(
							data.getString("BranchId"),
							data.getString("WarehouseId"),
							data.getString("BranchName"),
							data.getString("WarehouseName"),
							StringUtil.doubleToString2Or3Or4(data.getDouble("InitStock")),
							BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)?StringUtil.doubleToString(data.getDouble("InitPrice")):"-",
							BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)?StringUtil.doubleToString(data.getDouble("InitAmt")):"-");
				}

				// Locks are applied only when not adding a new product; the stop flag is applied
				// in every mode.
				if (!subclassType.equals("AddMerchandise")) {
					if (BusiUtil.getValue(data, "IsLocked").equals("1")) {
						form.setWarehouseIsLocked();
					}
				}
				if ("1".equals(BusiUtil.getValue(data, "IsStop"))) {
					form.setWarehouseIsStop();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//放到缓存里面
			warehouseEditTexts.add(form);
			// Only the first three rows go into the layout; the rest wait in warehouseEditTexts
			// for loadNextPage.
			if (i < 3) {
				//放到布局里
				warehouseListLayout.addView(form);
			}
		}

		// Three or fewer rows means nothing is left to page in.
		if (warehouseEditTexts.size() < 4) {
			allShown = true;
		}

		// The save button shows in every mode except viewing details.
		if (!subclassType.equals("ViewMerchandiseDetail")) {
			titleBar.setBtnRightFirst(true);
		} else {
			titleBar.setBtnRightFirst(false);
		}

	}


	/**
	 * 如果点击保存按钮，需要进行校验，
	 */
	private void collectWarehouseData() {
		//定义一个数组
		JSONArray warehouseInitStock = new JSONArray();
		//获取期初的大小
		int length = warehouseEditTexts.size();
		//定义一个变量来存放
		JSONObject data;

		//遍历
		for (int i = 0; i < length; i++) {
			//获取期初仓库数据
			String branchId = warehouseEditTexts.get(i).getBranchId();
			String warehouseId = warehouseEditTexts.get(i).getWarehouseId();
			String warehouseName = warehouseEditTexts.get(i).getWarehouseName();
			String initCount = warehouseEditTexts.get(i).getInitCount();
			String initPrice = warehouseEditTexts.get(i).getInitPrice();
			String branchName = warehouseEditTexts.get(i).getBranchName();
			String initMoney = warehouseEditTexts.get(i).getInitMoney();
			Boolean isStop = warehouseEditTexts.get(i).isStop;
			boolean isLocked = warehouseEditTexts.get(i).isLocked;
			JSONArray array = new JSONArray();
			// Any two of the three fields empty rejects the row, and the whole save stops at the
			// first such row without returning anything.
			if (StringUtil.isStringEmpty(initCount)
					&& StringUtil.isStringEmpty(initPrice)||
					StringUtil.isStringEmpty(initCount)
							&& StringUtil.isStringEmpty(initMoney)||
					StringUtil.isStringEmpty(initMoney)
							&& StringUtil.isStringEmpty(initPrice)) {
				AndroidUtil.showToastMessage(InputInitialValueActivity.this, "期初信息至少填写2项", Toast.LENGTH_LONG);
				return;
			}

			if (StringUtil.isStringNotEmpty(initCount)) {
				// The four branches apply the same whole-number check and differ only in the
				// message: the warehouse name is omitted for product type 2, and the unit hint
				// depends on whether unitName is empty.
				if (isDecimal ==0) {
					if(2!=BusiUtil.getProductType()&&!unitName.equals("")){
						if (!CommonUtil.checkInt(initCount)) {
							alert("仓库："+warehouseName+"\n单位为 " + unitName + " 时,期初库存数量必须输入整数");
							return;
						}
					}else if(2==BusiUtil.getProductType()&&!unitName.equals("")){
						if (!CommonUtil.checkInt(initCount)) {
							alert("单位为 " + unitName + " 时,期初库存数量必须输入整数");
							return;
						}
					}else if(2!=BusiUtil.getProductType()&&unitName.equals("")){
						if (!CommonUtil.checkInt(initCount)) {
							alert("仓库："+warehouseName+"\n您还未选择单位，期初库存数量必须输入整数或者返回上一页选择单位");
							return;
						}
					}else{
						if (!CommonUtil.checkInt(initCount)) {
							alert("您还未选择单位，期初库存数量必须输入整数或者返回上一页选择单位");
							return;
						}
					}
				}
				if (StringUtil.isStringNotEmpty(initCount)) {
					try {
						// Each filled field gets one rule, marked not mandatory, whose tip names
						// the warehouse except for product type 2; empty fields get no rule.
						array.put(new JSONObject()
								.put(Validator.Param_Tip, 2==BusiUtil.getProductType()?"期初库存数量":warehouseName + "期初库存数量")
								.put(Validator.Param_MustInput, false)
								.put(Validator.Param_Value, initCount)
								.put(Validator.Param_FieldType,
										1)
								.put(Validator.Param_Type,
										17));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if (StringUtil.isStringNotEmpty(initPrice)) {
				try {
					array.put(new JSONObject()
							.put(Validator.Param_Tip, 2==BusiUtil.getProductType()?"期初成本价":warehouseName + "期初成本价")
							.put(Validator.Param_MustInput, false)
							.put(Validator.Param_Value, initPrice)
							.put(Validator.Param_FieldType,
									1)
							.put(Validator.Param_Type,
									4));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (StringUtil.isStringNotEmpty(initMoney)) {
				try {
					array.put(new JSONObject()
							.put(Validator.Param_Tip, 2==BusiUtil.getProductType()?"期初总金额":warehouseName + "期初总金额")
							.put(Validator.Param_MustInput, false)
							.put(Validator.Param_Value, initMoney)
							.put(Validator.Param_FieldType,
									1)
							.put(Validator.Param_Type,
									10));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The first row that fails validation shows its message and ends the save.
			JSONObject result = Validator.validatorData(array);
			try {
				if (!result.getBoolean(Validator.Param_CanExecute)) {
					alert(result.getString(Validator.Param_ErrorMsg));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Flags are written as "1" or "0", empty fields become "0", and ProductCount repeats
			// the stock count.
			data = new JSONObject();
			try {
				if (isStop) {
					data.put("IsStop", "1");
				} else {
					data.put("IsStop", "0");
				}

				if (isLocked) {
					data.put("IsLocked", "1");
				} else {
					data.put("IsLocked", "0");
				}

				data.put("BranchId", branchId);
				data.put("WarehouseId", warehouseId);
				data.put("WarehouseName", warehouseName);
				data.put("BranchName", branchName);
				data.put(
						"InitStock",
						StringUtil.isStringEmpty(initCount) ? "0" : initCount);
				data.put(
						"InitPrice",
						StringUtil.isStringEmpty(initPrice) ? "0" : initPrice);
				data.put(
						"InitAmt",
						StringUtil.isStringEmpty(initMoney) ? "0" : initMoney);
				data.put(
						"ProductCount",
						StringUtil.isStringEmpty(initCount) ? "0" : initCount);

				warehouseInitStock.put(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// The field is replaced only after every row has passed, so findWarehouseIndex and goBack
		// read the new values.
		this.warehouseInitStock = warehouseInitStock;
		// Only for an existing product, and only when negativeStockAllowed is false, is each
		// warehouse's current stock fetched before leaving; otherwise the result is returned at
		// once.
		if(!negativeStockAllowed&& StringUtil.isStringNotEmpty(productId)){
			// Reset before the requests so the replies are counted from zero.
			checkedCount =0;
			requestWarehouseStockCounts();
		}else{
			goBack();
		}
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		BusinessData busiData = null;
		try {
			if (data instanceof BusinessData) {
				busiData = (BusinessData) data;
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if("ACT_SaleAndStorage_DetailProductInitStock".equals(busiData.getActionName())){
						//获取库存回调实际值处理
						initWarehouseData(busiData.getData().getJSONArray(BusinessData.PARAM_DATA));
						//显示数据
						setInitialValue();
					}else if("SystemConfig.SysConfig".equals(busiData.getActionName())){
						//获取库存检查值
						negativeStockAllowed =  busiData.getData().getJSONObject("Data").getString("ConfigValue").equals("1");
					}else if("ACT_getProductCountByWarehouseIdProductId".equals(busiData.getActionName())){
						// Each reply holds one warehouse's StockCount and stored InitStock; the
						// edited count plus the change since then gives the resulting stock.
						JSONObject item = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);//获取参数
						int index = findWarehouseIndex(item.getString("WarehouseId"));//获取仓库索引
						if(index==-1){
							goBack();
						}
						Double editedCount = Double.valueOf(warehouseInitStock.getJSONObject(index).getString("InitStock"));//修改值
						Double currentCount = Double.valueOf(item.getString("StockCount"));//当前库存
						Double oldStockCount = Double.valueOf(item.getString("InitStock"));//之前的库存
						// E.g. edited 10, current 4, stored 8 gives 10 + (4 - 8) = 6 and passes;
						// edited 2 gives -2 and is refused.
						Double resultingCount = editedCount +(currentCount-oldStockCount);//将修改值与当前库存累加
						if(resultingCount<0){//库存再原基础上累加为负
							AndroidUtil.showToastMessage(InputInitialValueActivity.this, "修改将导致商品库存为负，无法保存", Toast.LENGTH_LONG);
							// A refused warehouse resets the counter, so every check must pass
							// again before the result is returned.
							checkedCount =0;
						}else{//该仓库校验通过
							checkedCount++;
						}
						// The result is returned only when the number of passed replies equals the
						// number of rows.
						if(checkedCount ==warehouseInitStock.length()){//如果当期仓库是最后一个
							goBack();//返回
						}
					}
				} else {
					// Any failed request, of any action, shows the server message as a dialog.
					sendMessageToActivity(busiData.getData().getString(
							BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取仓库索引
	 * @param warehouseId
	 * @return
	 * @throws JSONException
	 */
	private int findWarehouseIndex(String warehouseId) throws JSONException {
		// Linear search over the saved rows; the first row with a matching id wins.
		int length = warehouseInitStock.length();//获取仓库长度
		for(int i =0;i<length;i++){//遍历
			if(warehouseInitStock.getJSONObject(i).getString("WarehouseId").equals(warehouseId)){//比较
				return i;//返回当前
			}
		}
		return -1;//未找到返回-1
	}

	/**
	 * 获取仓库库存真实值
	 * @param
	 * @throws JSONException
	 */
	public void initWarehouseData(JSONArray data) throws JSONException {
		// Rows from the reply are reused as they are; JSONObject.get throws for a missing key,
		// which ends the loop and passes the exception to handle(). A null reply leaves an empty
		// array, which setInitialValue ignores.
		warehouseInitStock = new JSONArray();
		if(data!=null) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject object = data.getJSONObject(i);
                object.put("WarehouseId", data.getJSONObject(i).get("WarehouseId"));
                object.put("WarehouseName", data.getJSONObject(i).get("WarehouseName"));
                object.put("BranchId", data.getJSONObject(i).get("BranchId"));
                object.put("BranchName", data.getJSONObject(i).get("BranchName"));
                object.put("InitStock",data.getJSONObject(i).get("InitStock"));
                object.put("InitPrice",data.getJSONObject(i).get("InitPrice"));
                object.put("InitAmt", data.getJSONObject(i).get("InitAmt"));
				warehouseInitStock.put(object);
			}
		}

	}

	/**
	 * 查询期初数
	 */
	private void requestProductInitStock() {
		try {
			String currentBranchId = "";
			String viewWarehousePerm = "";

			/**
			 * 总店不限分店，其余传入用户当前的分店
			 */
			if (1 == BusiUtil.getProductType()
					&& UserLoginInfo.getInstances().getIsSysBranch()) {
				currentBranchId = "";
			} else {
				currentBranchId = UserLoginInfo.getInstances().getBranchId();
			}
			
			//查看商品详情时传空，否则传0
			if(subclassType.equals("ViewMerchandiseDetail"))
				viewWarehousePerm = "";
			else
				viewWarehousePerm = "0";
			
			// The reply arrives in handle() under the action
			// "ACT_SaleAndStorage_DetailProductInitStock".
			saleAndStorageBusiness.detailProductInitStock(
					productId,
					currentBranchId,
					viewWarehousePerm
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询系统参数，负库存操作
	 */
	private void requestSysConfig() {
		try {
			new SettingBusiness(this).querySysConfig(UserLoginInfo.getInstances().getContactId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查商品仓库库存
	 */
	private void requestWarehouseStockCounts() {
		// One request per row; each reply is checked separately in handle().
		int length = warehouseInitStock.length();//获取仓库长度
		for(int i =0;i<length;i++){//遍历
			try {
				saleAndStorageBusiness.getProductCountByWarehouseIdProductId(productId,warehouseInitStock.getJSONObject(i).getString("WarehouseId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 返回主页面
	 */
	public void goBack() {
		Intent intent = new Intent();
		// The result uses the same extra key this activity reads on start, so the caller can pass
		// it straight back when reopening.
		intent.setAction(WiseActions.AddMerchandise_Action);
		intent.putExtra("WarehouseInitStockArray",
				warehouseInitStock.toString());
		// Static flag on MerchandiseSaveActivity set before finishing so it sees that opening
		// stock was edited.
		MerchandiseSaveActivity.hasEditedInitStock = true;
		// Result code 1 carries the array; returning via back leaves no result set here.
		setResult(1, intent);
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent arg1) {
		// Every touch on the scroll view tries to add the next page; returning false lets
		// scrolling go on as usual.
		if (v.getId() == R.id.all) {
			loadNextPage();// 将下一页加入页面中
		}
		return false;
	}

	/**
	 * 每次加载3个仓库
	 */
	private void loadNextPage() {
		if (!allShown && warehouseEditTexts != null
				&& warehouseEditTexts.size() > 3) {
			// With 8 rows: the first call adds rows 3 to 5 and, as 6 < 8, moves pageIndex to 2;
			// the next adds rows 6 and 7 and, as 9 >= 8, sets allShown.
			int length = (pageIndex + 1) * 3 >= warehouseEditTexts.size() ? warehouseEditTexts
					.size() : (pageIndex + 1) * 3;
			for (int i = pageIndex * 3; i < length; i++) {
				warehouseListLayout.addView(warehouseEditTexts.get(i));
			}

			if ((pageIndex + 1) * 3 >= warehouseEditTexts.size()) {
				allShown = true;
			} else {
				pageIndex++;
			}
		}
	}

	/**
	 * 获取商品仓库的sn仓库汇总数量
	 * @param warehouseId
	 * @return
	 */
	private int getSNCount(String warehouseId) {
		int snCount = 0;
		if (snWarehouseList != null) {
			for (int i = 0; i < snWarehouseList.length(); i++) {

				try {
					// The first entry for the warehouse wins; an entry that fails to parse is
					// skipped, and no match gives 0.
					if (warehouseId.equals(snWarehouseList.getJSONObject(i).getString("WarehouseId"))) {
						// 有对应仓库的SN管理期初库存
						snCount = snWarehouseList.getJSONObject(i).getInt("SNCount");
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return snCount;
	}

	/**
	 * 计算商品单仓库期初金额 SN期初*商品期初价
	 */
	private String calcAmount(double sncount,double initPrice){
		// The count and price are multiplied as doubles, and the product is formatted by
		// StringUtil.doubleToString.
		return StringUtil.doubleToString(sncount*initPrice);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Clicks are only forwarded to VdsAgent.onClick; no view in this activity gets further
		// click handling here.
		VdsAgent.onClick(this, v);
	}
}
