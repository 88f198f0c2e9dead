/*
 * Shows one sale-return bill, looked up by the "ReturnId" intent extra. initView checks
 * permissions, wires the title-bar print, share and copy buttons, and asks SaleAndStorageBusiness
 * for the bill. Results come back through handle, which routes each one by action name: the bill
 * goes to initFormData, the account-set state goes to getSOBState, and there are also void and
 * warehouse-unlock results. initFormData turns the bill's detail array into listData maps, and
 * showNextPage inflates them into the container 15 rows at a time. The copy flow is linked to the
 * next GetSOBState response by the awaitingSobState flag. A shake handed to shakeHandler opens the
 * help page.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.ReturnedPurchasedDetailDataAdapter;
import com.obbedor.wise.seller.adapter.ReturnedPurchasedListDataAdapter;
import com.obbedor.wise.seller.adapter.ReturnedSaleListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the load-more, more-info and void buttons dispatched in
 * onClick.
 */
public class SaleReturnDetailActivity extends BaseActivity implements OnClickListener{

	/**
	 * One map per detail row, keyed like the JSON row. It is rebuilt by each initFormData, and
	 * showNextPage reads it by absolute index.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();
	/**
	 * True while listData holds rows beyond the pages rendered so far; it controls whether
	 * load_more is visible.
	 */
	public boolean hasNext = false;
	SaleAndStorageBusiness storageBusiness = null;
	/**
	 * Collects every inflated row view; it is cleared together with the container when the bill
	 * reloads.
	 */
	List<View> itemViews = null;
	String returnId = "";
	/**
	 * BillType from the bill, or 0 if the key is missing. A value of 1 shows the wholesale label
	 * and anything else shows retail.
	 */
	int saleType = 0;
	/**
	 * The bill's data object, null until the first successful query; the print button checks for
	 * null.
	 */
	JSONObject saleReturnData = null;
	String clientName = "";
	String clientId = "";
	String returnNo = "";
	String isOpenTaxRate ="";
	LinearLayout detailContainer = null;
	public static final int Page_Size = 15;
	/**
	 * Number of pages already rendered. It is reset to 0 before the first showNextPage, so the
	 * first call renders rows 0 to 14.
	 */
	int pageIndex = 0;
	/**
	 * Passed to JoyinWiseSensorEventListener in onCreate. Message code 10 opens the help page
	 * unless BaseActivity.IsOpenHelpPage is set.
	 */
	Handler shakeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 10:
					if(!BaseActivity.IsOpenHelpPage){
						shakeAction();
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is only built here; onResume registers it with the accelerometer and onStop
		// unregisters it.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.sale_return_detail);
		// initView may finish the activity before anything else is set up.
		initView();
	}

	private TitleBarView titleBar = null;
	/**
	 * Read from the "CanOperate" extra, default true. When false, the title-bar actions are
	 * skipped and the void button stays hidden.
	 */
	private boolean canOperate = true;
	/**
	 * Set to true in initFormData when multi-warehouse is on for the user or for the bill, and
	 * never set back to false here.
	 */
	private boolean isMultiWarehouse = false;
	/**
	 * Set after a copy request triggers querySOBState. The next successful GetSOBState then runs
	 * getSOBState instead of only storing state.
	 */
	private boolean awaitingSobState = false;
	/**
	 * Header warehouse lock flag, read only in single-warehouse mode. A value of "1" blocks
	 * copying until the warehouse is unlocked.
	 */
	private String warehouseLockState = "0";
	private String warehouseId = "";
	private String warehouseName = "";
	/**
	 * Filled by initFormData from the detail rows. The names keep a trailing comma, for example
	 * "A,B,".
	 */
	private boolean hasStoppedWarehouse = false;
	private String stoppedWarehouseNames = "";
	private void initView(){
		// Without view permission, the activity shows a toast, finishes and returns before any
		// view is wired.
		if(!BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(baseContext,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
			return;
		}

		detailContainer = (LinearLayout)findViewById(R.id.listView);

		itemViews = new ArrayList<View>();
		detailContainer.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);

		// Fetches the current state early. Because awaitingSobState is still false, handle only
		// stores it.
		querySOBState();

		canOperate = this.getIntent().getBooleanExtra("CanOperate", true);
		storageBusiness = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBar.setTitle("销售退货详细");
		if(canOperate)
		{
			if(BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_PRINT)){
				titleBar.setBtnRightFirst(R.drawable.title_preview_btn, new OnClickListener(){

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Printing waits for the bill; a tap before the query returns does
						// nothing.
						if(saleReturnData != null)
						{
							String isMultiWarehouse = BusiUtil.getValue(saleReturnData, "IsMultiWarehouse");

							Intent intent = new Intent(SaleReturnDetailActivity.this,PrintPreviewActivity.class);
							intent.putExtra("classType", SaleReturnDetailActivity.class.getName());
							intent.putExtra("PrintData", saleReturnData.toString());
							intent.putExtra("Type", "2"); //退货单
							intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
							startActivity(intent);
						}
					}
					
				},"打印");
			}
			
			if(BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_SEND_BILL)){
				titleBar.setBtnRightSecond(R.drawable.title_share_btn, new OnClickListener(){

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// The demo login cannot share bills.
						if(LoginActivity.login_flag)
						{
							AndroidUtil.showToastMessage(SaleReturnDetailActivity.this, "当前为演示帐号，不能分享单据", Toast.LENGTH_LONG);
						}
						else
						{
							Intent intent = new Intent(baseAct,SendBillActivity.class);
							intent.putExtra("BusiId", returnId);
							intent.putExtra("ClientName", clientName);
							intent.putExtra("ClientId", clientId);
							intent.putExtra("ReturnNo", returnNo);
							intent.putExtra("classType", SaleReturnDetailActivity.class.getName());
							startActivity(intent);
						}
					}
					
				},"分享");
			}
			
			if(BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_ADD)){
				if(BusiUtil.getProductType() != 2) {
					titleBar.setBtnRightThird(R.drawable.title_copy_btn, new OnClickListener() {

						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// While LoginActivity.IsCanEditData is false, copying is refused.
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(SaleReturnDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
								return;
							}
							// In single-warehouse mode a locked header warehouse offers a
							// quick-unlock dialog. On success, handle's UpdateWarehouseLockState
							// branch clears the lock and re-queries with the flag set, so the copy
							// continues without another tap.
							if(warehouseLockState.equals("1") && !isMultiWarehouse) {
								confirm("原单据中的仓库" + warehouseName + "正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了",
										new DialogInterface.OnClickListener() {
											@Override
											@Instrumented
											public void onClick(DialogInterface dialog, int which) {
												VdsAgent.onClick(this, dialog, which);
												try {
													storageBusiness.updateWarehouseLockState(warehouseId, warehouseName, false);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}, null);
							}else {
								// The flag makes handle pass the next successful state response to
								// getSOBState, which then opens the add screen.
								querySOBState();
								awaitingSobState = true;
							}
						}

					}, "复制新增");
				}
			}
			
			// Without write-back permission the void button is hidden; initFormData checks this
			// again.
			if(!BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_WB)){
				this.findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}	
		}
		else
		{
			this.findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}

		returnId = getIntent().getStringExtra("ReturnId");
		try {
			// The bill arrives in handle as ACT_SaleReturn_QuerySaleReturnById. A JSONException
			// here is only printed, which leaves the form empty.
			storageBusiness.querySaleReturnById(returnId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((FormEditText)findViewById(R.id.saleNo)).setPaddingRight();
	}

	/**
	 * Stores the state, then opens the copy screen only if canChangeStore agrees. It picks the
	 * multi-warehouse or single-warehouse add action, and refuses when any warehouse used by the
	 * bill is stopped.
	 */
	public void getSOBState(BusinessData bd) throws JSONException {
		JSONObject jo = bd.getData();
		state = jo.getInt(BusinessData.PARAM_DATA);
		if(canChangeStore(SaleReturnDetailActivity.this, false))
		{
			Intent intent = new Intent();
			if(isMultiWarehouse){
				if(hasStoppedWarehouse){
					// hasStoppedWarehouse being true means at least one "name," was appended, so
					// cutting the last character is safe. For example, "A,B," becomes "A,B".
					alert("仓库"+ stoppedWarehouseNames.substring(0,stoppedWarehouseNames.length()-1) +"已停用","知道了",null);
					return;
				}else
					intent.setAction(WiseActions.SaleReturnAddForWarehouse_Action);
			}else {
				// In single-warehouse mode only the header's WarehouseIsStop flag is checked.
				if(BusiUtil.getValue(saleReturnData,"WarehouseIsStop").equals("1")){
					alert("仓库"+warehouseName+"已停用","知道了",null);
					return;
				}else
					intent.setAction(WiseActions.SaleReturnAdd_Action);
			}

			// For product type 51 the bill is copied through toString, so removing rows does not
			// change saleReturnData. Rows with a PTId are dropped with one toast per dropped row.
			// For example, three rows with one package leave two rows and show one toast.
			if(BusiUtil.getProductType()==51) {
				JSONObject jsonObject=new JSONObject(saleReturnData.toString());
				JSONArray result_all= saleReturnData.getJSONArray("SaleDetails");
				JSONArray result=new JSONArray();
				for (int i = 0; i <result_all.length() ; i++) {
					JSONObject record = result_all.getJSONObject(i);
					String ptId=BusiUtil.getValue(record,"PTId");
					if(StringUtil.isStringEmpty(ptId)) {
						result.put(record);
					}else if(StringUtil.isStringNotEmpty(ptId)){
						showToastMessage("门店销售业务暂不支持套餐，系统已自动过滤");
					}
                }
				jsonObject.put("SaleDetails",result);
				intent.putExtra("SaleReturnDetail", jsonObject.toString());
			}else {
				intent.putExtra("SaleReturnDetail", saleReturnData.toString());
			}
			// Sends the source id and the client's price rule along with the bill JSON.
			intent.putExtra("ReturnId", returnId);
			intent.putExtra("ClientRank", clientRank); // 售价变化规则
			startActivity(intent);
		}
	}

	/**
	 * createUserId and saleUser come from the bill and feed getWriteOffOtherBillPerm when voiding.
	 */
	private String createUserId ;
	private String saleUser ;
	private String clientRank = "0"; // 客户-售价变动规则；
	private int isRealTimeIO = 0; // 是否实时出入库
	/**
	 * Fills the form from a query result and rebuilds the paginated detail list. The resets below
	 * prevent a reload triggered from onRestart from adding rows a second time.
	 */
	public void initFormData(BusinessData bd) throws JSONException {
		JSONObject jo = bd.getData();
		saleReturnData = jo.getJSONObject(BusinessData.PARAM_DATA);
		// getInt and getString throw when the key is missing. handle catches the exception and
		// prints it, and the rest of the form stays unfilled.
		isRealTimeIO = saleReturnData.getInt("IsRealTimeIO");
		clientRank = saleReturnData.getString("ClientRank");
		JSONArray arr = saleReturnData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		listData.clear();
		itemViews.clear();
		detailContainer.removeAllViews();
		// Pagination starts over, so showNextPage at the end renders the first page again.
		pageIndex = 0;
		// Stopped-warehouse data is rebuilt from scratch for each load.
		hasStoppedWarehouse = false;
		stoppedWarehouseNames = "";
		
		for(int i=0;i< arr.length();i++)
		{
			JSONObject obj = arr.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			
			Iterator<String> it = obj.keys();
			while(it.hasNext())
			{
				String key = it.next();
				// Every value of the row passes through StringUtil.objectToDoubleString before it
				// is stored in the map.
				Object value = StringUtil.objectToDoubleString(obj.get(key));
				
				map.put(key, value);
			}
			
			listData.add(map);

			// Each row whose warehouse is stopped appends its name plus a comma; getSOBState trims
			// the final comma.
			if(BusiUtil.getValue(obj,"WarehouseIsStop").equals("1")) {
				hasStoppedWarehouse = true;
				stoppedWarehouseNames = stoppedWarehouseNames.concat(BusiUtil.getValue(obj,"WarehouseName") + ",");
			}
		}
		
		// Kept for the share intent.
		returnNo = BusiUtil.getValue(saleReturnData, ReturnedSaleListDataAdapter.PARAM_ReturnNo);
		((FormEditText) findViewById(R.id.billNo)).setText(BusiUtil.getValue(saleReturnData, ReturnedSaleListDataAdapter.PARAM_ReturnNo));
		//开启了多仓库的情况下 隐藏表头仓库
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || BusiUtil.getValue(saleReturnData, "IsMultiWarehouse",0)==1){
			// Either the user setting or the bill's own IsMultiWarehouse flag hides the header
			// warehouse. Rows then show their own warehouse.
			isMultiWarehouse = true;
			this.findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		//电商来源
		if(BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(BusiUtil.getValue(saleReturnData, "OnlineOrderId"))){
			((FormEditText)findViewById(R.id.saleNo)).setInternetShopShow();
		}
		// When BillType is missing, the previous saleType (0 at first) stays, which gives the
		// retail label.
		if(saleReturnData.has(SaleModifyDataAdapter.PARAM_BillType))
			saleType = saleReturnData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		((FormEditText) findViewById(R.id.sale_type)).setText(1 == saleType ? "批发" : "零售");
		if((BusiUtil.getProductType() == 51 || BusiUtil.getProductType() == 0)&&saleType==2)
			((FormEditText)findViewById(R.id.saleNo)).setLSShow(true);
		
		// The linked sale number appears only when SaleNo is present and not empty.
		if(saleReturnData.has(SaleModifyDataAdapter.PARAM_SaleNo) && StringUtil.isStringNotEmpty(saleReturnData.getString(SaleModifyDataAdapter.PARAM_SaleNo)))
		{
			((FormEditText)findViewById(R.id.saleNo)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.saleNo)).setText(saleReturnData.getString(SaleModifyDataAdapter.PARAM_SaleNo));
		}
		
		//SaleId
		if(StringUtil.isStringEmpty(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_SaleNo))
				&& StringUtil.isStringNotEmpty(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_SaleId)))
		{
			// If there is a SaleId but no SaleNo, a row appears whose tap only shows an alert that
			// the linked bill can't be viewed.
			findViewById(R.id.saleNo_l).setVisibility(View.VISIBLE);
			findViewById(R.id.line1).setVisibility(View.VISIBLE);
			findViewById(R.id.saleNo_l).setOnClickListener(new OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					alert("该单据有关联单据，但本地未同步该单据，无法查看（您可以切换至在线模式下查看）");
				}
			});
		}

		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(BusiUtil.getValue(saleReturnData, "WarehouseBranchName"), BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_WarehouseName)));


		// Lock and warehouse identity are read only for single-warehouse bills, and getString
		// requires all three keys.
		if(!isMultiWarehouse){
			warehouseLockState = saleReturnData.getString("IsLocked");
			warehouseId = saleReturnData.getString("WareHouseId");
			warehouseName = saleReturnData.getString("WarehouseName");
		}

		clientName = BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_ClientName);
		clientId = BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_ClientId);
		((FormEditText) findViewById(R.id.client)).setText(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_ClientName));
		((FormEditText) findViewById(R.id.fet_total_amt)).setText(BusiUtil.getValue(saleReturnData, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt));
		/*如果税额为0,不显示*/
		String taxAmt = "0";
		// Tax display: with no flag, the amount shows only if non-zero; with "1" it always shows;
		// with any other flag it shows only if non-zero. For example, flag "0" with TaxAmt "0.00"
		// hides it.
		if(saleReturnData.has("IsOpenTaxRate")){
			isOpenTaxRate =	saleReturnData.getString("IsOpenTaxRate");
		}
		if(saleReturnData.has(SaleModifyDataAdapter.PARAM_TaxAmt)){
			taxAmt = saleReturnData.getString(SaleModifyDataAdapter.PARAM_TaxAmt);
		}
		if(StringUtil.isStringEmpty(isOpenTaxRate))//未返回税率开关
		{
			if(StringUtil.isStringNotEmpty(taxAmt) && StringUtil.strToDouble(taxAmt) != 0){
				((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);  //税额
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else{
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}

		}else if("1".equals(isOpenTaxRate) ) //开启了税率
		{
			((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);  //税额
			((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
		} else {
			if(0!= StringUtil.strToDouble(taxAmt)){
				((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);  //税额
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
			else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}
		// OtherAmt falls back to an empty string when the key is absent.
		String otherAmt = (saleReturnData.has(SaleModifyDataAdapter.PARAM_OtherAmt)?saleReturnData.getString(SaleModifyDataAdapter.PARAM_OtherAmt):"");
		((FormEditText) findViewById(R.id.otherFee)).setText(otherAmt);
		((FormEditText) findViewById(R.id.fareceAmt)).setText(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_FAReceAmt));  //应收款
		((FormEditText) findViewById(R.id.realAmt)).setText(BusiUtil.getValue(saleReturnData, "RealPayAmt"));
		((FormEditText) findViewById(R.id.busiDate)).setText(BusiUtil.getValue(saleReturnData, ReturnedPurchasedListDataAdapter.PARAM_ReturnDate).substring(0, 10));
		((FormEditText) findViewById(R.id.account)).setText(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_AccountName));
		// For product types other than 2, the operator's name gets a suffix: empty or "0" marks an
		// employee, "1" a shopping guide, and other values get none. Product type 2 hides the
		// header warehouse instead.
		String operName = BusiUtil.getValue(saleReturnData, PurchasedModifyDataAdapter.PARAM_ReturnUserName);
		String operType = BusiUtil.getValue(saleReturnData, "ReturnUserType");
		if(BusiUtil.getProductType()!=2){
			if(StringUtil.isStringEmpty(operType) || "0".equals(operType)){
			 	operName= operName+"（员工）";
			}else if ("1".equals(operType)){
			 	operName= operName+"（导购员）";
			}
		}else{
			this.findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		((FormEditText) findViewById(R.id.operUser)).setText(operName);
		((FormEditText) findViewById(R.id.createUser)).setText(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText) findViewById(R.id.createDate)).setText(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_CreateDate));
		((EditText) findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(
				BusiUtil.getValue(saleReturnData, PurchasedModifyDataAdapter.PARAM_ReturnRemark)));
		// Renders the first page only after listData is fully rebuilt.
		showNextPage();
		
		// The void button shows only when WriteBack is "0", the bill was not opened with
		// ReceivePay, canOperate is true and the user has write-back permission. Its listener is
		// attached only here, so it does nothing before the bill loads.
		if(!"0".equals(BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_WriteBack))
				|| getIntent().hasExtra("ReceivePay")
				|| !canOperate
				|| !BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_WB))
			this.findViewById(R.id.delete_sale).setVisibility(View.GONE);
		else
		{
			this.findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			this.findViewById(R.id.delete_sale).setOnClickListener(this);
		}	
		
		createUserId = BusiUtil.getValue(saleReturnData, "CreateUserId");
		saleUser = BusiUtil.getValue(saleReturnData, "SaleUser");
	}

	private void updateLoadMoreButton() {
		if (hasNext) {
			this.findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}

	/**
	 * Renders the next page and updates hasNext. With 32 rows, calls give end indexes 15, 30, then
	 * min(45, 32) = 32, and only the third sets hasNext false. With exactly 30 rows the second
	 * call already hides load-more, and an empty list renders nothing.
	 */
	private void showNextPage() {
		pageIndex++;
		int endIndex = pageIndex * Page_Size;
		if (listData.size() <= endIndex) {
			endIndex = listData.size();
			hasNext = false;
		} else {
			hasNext = true;
		}
		
		updateLoadMoreButton();


		for (int i = (pageIndex - 1) * Page_Size; i < endIndex; i++) {
			// A final copy of the index for use by the row's click listener.
			final int no = i;
			View item = this.getLayoutInflater().inflate(R.layout.bill_product_list_item,null);
			itemViews.add(item);
			
			final Map<String, Object> oneData = listData.get(no);
			
			// Only the very first row across all pages hides its top divider.
			if(no == 0)
				item.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			// The displayed name is ProductName, then "/form" and "/properties", each added only
			// when non-empty.
			String productForm = "";
			if(oneData.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
				productForm = String.valueOf(oneData.get(SaleModifyDataAdapter.PARAM_ProductForm));

			String oftenUseProperty = "";
			if(oneData.containsKey("PropertyList"))
				oftenUseProperty = BusiUtil.formatPropertyList(oneData.get("PropertyList").toString());

			((TextView)item.findViewById(R.id.productName)).setText(String.valueOf(oneData.get(SaleModifyDataAdapter.PARAM_ProductName))
					+ (StringUtil.isStringEmpty(productForm)?"":"/" + productForm)
					+ (StringUtil.isStringEmpty(oftenUseProperty)?"":"/" + oftenUseProperty));
			
			// The remark marker appears when the row has a non-empty ReturnRemark.
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(oneData, "ReturnRemark")))
				item.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			
			
			TextView productIdTv = (TextView)item.findViewById(R.id.product_id);
			// Every row must carry ProductId; toString is called on it directly.
			final String productId = oneData.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			final String ptId =  BusiUtil.getValueFromMap(oneData, "PTId");
			productIdTv.setText(productId);
			
			// In multi-warehouse mode each row shows its own warehouse, falling back to the header
			// warehouse name when the row's is empty.
			if(isMultiWarehouse)
			{
				TextView warehouseTv = (TextView)item.findViewById(R.id.tv_product_warehouse);
				String warehouse_name = BusiUtil.getValueFromMap(oneData, SaleModifyDataAdapter.PARAM_WarehouseName);
				if(StringUtil.isStringEmpty(warehouse_name))
					warehouse_name = BusiUtil.getValue(saleReturnData, SaleModifyDataAdapter.PARAM_WarehouseName);
				warehouseTv.setText(warehouse_name);
				
				warehouseTv.setVisibility(View.VISIBLE);
			}
			
			((TextView)item.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(oneData.get(PurchasedModifyDataAdapter.PARAM_ReturnAmt).toString(), BaseActivity.MoneyDecimalDigits));
			((TextView)item.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(oneData.get(SaleModifyDataAdapter.PARAM_ReturnPrice).toString(), BaseActivity.MoneyDecimalDigits));
			
			// The count is formatted by the row's IsDecimal flag and the user's count decimal
			// digits. The unit falls back to UnitName when ProductUnitName is empty.
			String count = StringUtil.getCountByUnit(StringUtil.strToDouble(oneData.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString()), 
					oneData.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			String unitName = BusiUtil.getValueFromMap(oneData, SaleModifyDataAdapter.PARAM_ProductUnitName);
			unitName = StringUtil.isStringEmpty(unitName)&&oneData.containsKey("UnitName")?oneData.get("UnitName").toString():unitName;
			((TextView)item.findViewById(R.id.count)).setText(count
					+ StringUtil.replaceNullStr(unitName));

			/**
			 * 套餐的标识
			 */

			if(StringUtil.isStringNotEmpty(ptId)) {
				item.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else {
				item.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}


			// A plain row opens the product detail view with the bill context. A package row opens
			// the package editor with the row's amounts and IsDetail set to true. Both branches
			// call toString on ReturnRemark, so the key must be present.
			item.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);

					Intent intent = new Intent();

					if(StringUtil.isStringEmpty(ptId)) {
						intent.putExtra("BillId", returnId);
						intent.putExtra("Type", "2");
						intent.putExtra("ProductId", productId);
						intent.putExtra("SaleType", saleType);
						intent.putExtra("IsOpenTaxRate", isOpenTaxRate);
						intent.putExtra("IsOpenIO", isRealTimeIO);
						intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
						intent.putExtra("ReturnRemark", oneData.get("ReturnRemark").toString());
						intent.putExtra("BusiDetailId", oneData.get(SaleModifyDataAdapter.PARAM_Id).toString());
						intent.putExtra("clientRank", clientRank);
						intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(oneData,"DiscountRate"));
						intent.setAction(WiseActions.SaleDetailProduct_Action);
					}else {
						intent.setAction(WiseActions.SaleReturnProductPackageEdit_Action);
						intent.putExtra("PTId",ptId);
						intent.putExtra("ReturnCount",oneData.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
						intent.putExtra("ReturnPrice",oneData.get(SaleModifyDataAdapter.PARAM_ReturnPrice).toString());
						intent.putExtra("ReturnAmt",oneData.get("ReturnAmt").toString());
						intent.putExtra("TaxRate",oneData.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt",oneData.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("AfterTaxAmt",oneData.get(SaleModifyDataAdapter.PARAM_AfterTaxAmt).toString());
						intent.putExtra("ProductName",oneData.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice",BusiUtil.getValueFromMap(oneData,"RefPrice"));
						intent.putExtra("IsOpenTaxRate",isOpenTaxRate);
						intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
						intent.putExtra("ReturnRemark", oneData.get("ReturnRemark").toString());
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(oneData,"PackageDetail"));
						intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(oneData,"DiscountRate"));
						intent.putExtra("IsDetail",true);
					}
					baseAct.startActivity(intent);

				}
			});
			
			// Rows are appended to the container, so pages build up rather than replace each
			// other.
			detailContainer.addView(item);
		}
	}

	/**
	 * Handles results only when they are BusinessData, and routes successes by action name. Any
	 * JSONException is printed and the rest of the handling is skipped.
	 */
	@Override
	public void handle(Object data, MessageType msgType) {
		try {
		if(data instanceof BusinessData){
			BusinessData bd = (BusinessData) data;
			JSONObject jo = bd.getData();
			
			if(jo.getBoolean(BusinessData.RP_IsSuccess)){
				if("ACT_SaleReturn_QuerySaleReturnById".equals(bd.getActionName())){
					initFormData(bd);
				}
				else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName())) {
					// Only a state response requested by the copy flow opens the add screen; any
					// other one just refreshes state.
					if(awaitingSobState) {
						getSOBState(bd);
						awaitingSobState = false;
					}else {
						state = bd.getData().getInt(BusinessData.PARAM_DATA);
					}
				}
				else if("ACT_SaleReturn_WriteBackSaleReturn".equals(bd.getActionName()))
				{
					AndroidUtil.showToastMessage(SaleReturnDetailActivity.this, jo.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
					// Once voided, the bill can't be voided again from this screen.
					this.findViewById(R.id.delete_sale).setVisibility(View.GONE);

					// Tells the caller the bill changed, but only when it was opened with
					// IsFromSaleDetail.
					if(this.getIntent().hasExtra("IsFromSaleDetail"))
						this.setResult(1);
				}
				else if("ACT_WareHouse_UpdateWarehouseLockState".equals(bd.getActionName())) {
					// After the unlock, the copy flow resumes by re-querying state with the flag
					// set.
					warehouseLockState = "0";
					querySOBState();
					awaitingSobState = true;
				}
			}
			else
			{
				String errMsg = jo.getString(BusinessData.RP_Message);
				
				// A failed void whose message contains the lock character is shown as a toast.
				// Every other failure clears the copy flag and shows a dialog.
				if("ACT_SaleReturn_WriteBackSaleReturn".equals(bd.getActionName())
						&& errMsg.contains("锁"))
					AndroidUtil.showToastMessage(SaleReturnDetailActivity.this, errMsg, Toast.LENGTH_LONG);
				else {
					// Clearing the flag stops a later, unrelated state response from launching the
					// copy screen.
					awaitingSobState = false;
					this.sendMessageToActivity(errMsg,MessageType.SHOW_DIALOG);
				}
			}
		}} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 加载监听事件
	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
			//点击加载后续信息
			case R.id.load_more:
				showNextPage();
				break;
			// Reveals the extra info section and hides the button that revealed it.
			case R.id.more_btn:{
				Button moreBtn = (Button)findViewById(R.id.more_btn);
				((LinearLayout)findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.GONE);
				break;
			}
			case R.id.delete_sale:
				// Checks run in order: void permission for this creator and seller, an editable
				// account set, not an online-shop order in compatibility mode, and canChangeStore.
				// Only then does the confirmation appear.
				if(!BusiUtil.getWriteOffOtherBillPerm(createUserId, saleUser))
				{
					AndroidUtil.showToastMessage(SaleReturnDetailActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
					return;
				}
				if(!LoginActivity.IsCanEditData)
				{
					AndroidUtil.showToastMessage(SaleReturnDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return;
				}
				if (!BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(BusiUtil.getValue(saleReturnData, "OnlineOrderId"))) {
					showToastMessage("原单为网店订单，兼容模式下不支持该操作！");
					return;
				}
				if(!canChangeStore()) return;
				confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						try {
							// The result comes back to handle as
							// ACT_SaleReturn_WriteBackSaleReturn.
							storageBusiness.writeBackSaleReturn(returnId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				break;
		}
	}
	
	@Override
	protected void onRestart() {
		// Reloads the bill once when the shared flag is set, then clears the flag so other screens
		// don't reload too. The account-set state is refreshed on every restart.
		if(BaseListActivity.isRunReloadOnce)
		{
			BaseListActivity.isRunReloadOnce = false;
			try {
				storageBusiness.querySaleReturnById(returnId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onRestart();
		querySOBState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shake detection is active only while the activity is between onResume and onStop.
		if (sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener,
					sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager!=null){
			// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
		
	}
	
	/**
	 * Opens the help page for the sale-return detail module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext,HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Detail);
		this.startActivity(intent);
	}
	
}
