/*
 * Displays one purchase order and lets the user edit, audit, un-audit, close or void it, copy it,
 * or turn it into a purchase. onCreate builds the page and asks the server for the account-set
 * state and for the order named by the BuyId extra. Replies come back through handle, which routes
 * them by action name. initFormData keeps the order JSON in buyOrderData and its detail rows in
 * listData, and appendProductItems pages those rows into the layout. Button labels and click
 * actions depend on the shared writeBackState, auditState and billState strings, and a shake opens
 * a help page.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.obbedor.app.core.views.CommonItemView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.PurchasedOrderListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.BuyOrderBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderDetail extends BaseActivity implements View.OnClickListener{

	private String tag = "PurchasedOrderDetail";
	BuyOrderBusiness buyOrderBusiness = null;
	/**
	 * Rows added per call of appendProductItems: the n-th call covers indexes from 15*(n-1) up to
	 * but not including 15*n.
	 */
	public static final int Page_Size = 15;

	/**
	 * One map per entry of the order's detail array, each value passed through
	 * StringUtil.objectToDoubleString. initFormData replaces it and onActivityResult clears it
	 * before a requery.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	private TitleBarView titleBar = null;
	/**
	 * Gets each inflated product row view; it is created in initViews, so setupPage must run
	 * before any rows are appended.
	 */
	List<View> productViews = null;
	/**
	 * createUserId and buyUser are filled at the end of initFormData and passed to the close/void
	 * permission check in onClick, so they stay null until an order has loaded.
	 */
	private String createUserId;
	private String buyUser;
	JSONObject pendingData = null;
	/**
	 * Id from the BuyId extra; reused for refreshes, audit, remove, copy, edit and
	 * turn-to-purchase requests.
	 */
	String buyId = "";
	/**
	 * Order JSON from the last successful query. It is null until then, which is why the print
	 * button tests it before building its intent.
	 */
	JSONObject buyOrderData = null;
	String supplierName = "";
	String supplierId = "";
	String buyNo = "";
	/**
	 * Set by the copy button before querySOBState so that handle treats the next state reply as a
	 * copy request. It is cleared after that reply and on any failed reply.
	 */
	private boolean isCopyNew=false;
	public boolean hasNext = false;
	LinearLayout productListLayout = null;
	/**
	 * Count of pages already appended. appendProductItems increments it before computing its
	 * range, so 0 means no rows shown; onActivityResult resets it to 0 before a requery.
	 */
	int pageIndex = 0;
	/**
	 * In the button logic "0" makes audit_btn open the editor and turn_buy request an audit. Any
	 * other value makes audit_btn ask for un-audit and turn_buy start a purchase.
	 */
	String auditState = "";
	/**
	 * Starts as "0" and is overwritten from the order in initFormData; appendProductItems and the
	 * delete_buy click read it.
	 */
	private String writeBackState = "0";
	String isOpenTaxRate = "";
	String billState="";
	/**
	 * shakeHandler is a field initializer, so it already exists when the sensor listener is built
	 * here. The listener is only registered later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.purchased_order_detail);
		setupPage();
	}

	/**
	 * Without view permission the toast is shown and finish() is called, but finish only schedules
	 * the close, so this method and setupPage keep running.
	 */
	private void initViews()
	{
		if(!BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(PurchasedOrderDetail.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		productListLayout = (LinearLayout) findViewById(R.id.listView);
		findViewById(R.id.audit_btn).setOnClickListener(this);
		findViewById(R.id.turn_buy).setOnClickListener(this);
		productViews = new ArrayList<View>();
	}

	/**
	 * initViews runs first because it sets productListLayout and productViews, which later steps
	 * use. buyOrderBusiness must be created before the order query near the end.
	 */
	private void setupPage()
	{
		initViews();
		productListLayout.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
		querySOBState();
		buyOrderBusiness = new BuyOrderBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("进货订单详细");
		// The print button appears only with print permission and hands the whole order JSON to
		// the preview screen with Type "10".
		if(BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_PRINT)) {
			titleBar.setBtnRightFirst(R.drawable.title_preview_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if (buyOrderData != null) {
						Intent intent = new Intent(PurchasedOrderDetail.this, PrintPreviewActivity.class);
						intent.putExtra("classType", PurchasedOrderDetail.class.getName());
						intent.putExtra("PrintData", buyOrderData.toString());
						intent.putExtra("Type", "10");
						startActivity(intent);
					}
				}
			},"打印");
		}
		// Copying goes through querySOBState with isCopyNew set; handle then calls getSOBState,
		// which opens the add screen for this BuyId if isCanDoBusi passes.
		if(BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_ADD)) {
			titleBar.setBtnRightThird(R.drawable.title_copy_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					if(LoginActivity.IsCanEditData){
						isCopyNew=true;
						querySOBState();
					}else{
						AndroidUtil.showToastMessage(PurchasedOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					}
					
				}
			},"复制新增");
		}
		// Hidden here when write-back permission is missing; initFormData decides again once the
		// order's states are known.
		if(!BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_WB)) {
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}
			


		// The answer arrives in handle as ACT_BuyOrder_QueryBuyOrderById and fills the form. A
		// JSONException while building the request is only logged.
		buyId = getIntent().getStringExtra("BuyId");
		try {
			buyOrderBusiness.queryBuyOrderById(buyId,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// For product types other than 0 and 51 the close label is replaced. onClick and the
		// remove-success toast use the same test to pick their wording.
		if(!(BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51))
		{
			TextView textView = (TextView) findViewById(R.id.tv_close);
			textView.setText("作废");
		}

	}

	/**
	 * Request code 100 is used by the edit, turn-to-purchase and linked-bill screens. On result 1
	 * the page is rebuilt from a fresh query, and setResult(1) passes the change on to the caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==100&&resultCode==1)
		{
			listData.clear();
			pageIndex=0;
			// initFormData and appendProductItems only add views, so the old rows must be removed
			// first or they would appear twice.
			productListLayout.removeAllViews();
			LinearLayout billList = (LinearLayout)findViewById(R.id.returnBuy);
			// The linked-bill list is also only appended to by initFormData, so it is emptied here
			// for the same reason.
			billList.removeAllViews();
			try {
				buyOrderBusiness.queryBuyOrderById(buyId,"");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			setResult(1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills every form field from a successful query reply and sets the button states. A missing
	 * required key throws JSONException, which handle only logs, and the form is left partly
	 * filled.
	 */
	public void initFormData(BusinessData bData) throws JSONException
	{
		listData = new ArrayList<Map<String, Object>>();
		buyOrderData = bData.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray buyDetailsArray = buyOrderData.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		for(int i=0; i<buyDetailsArray.length(); i++)
		{
			JSONObject buyDetailData = buyDetailsArray.getJSONObject(i);
			Map<String, Object> data = new HashMap<String, Object>();
			Iterator<String> keysItr = buyDetailData.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = buyDetailData.get(key);
				data.put(key, StringUtil.objectToDoubleString(value));
			}
			listData.add(data);
		}
		buyNo = buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo);
		((FormEditText)findViewById(R.id.buyNo)).setText(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));
		supplierName = buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
		supplierId = buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
		((FormEditText)findViewById(R.id.supplier)).setText(supplierName);
		((FormEditText)findViewById(R.id.total_amt)).setText(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_BuyAmt));
		// If the reply has no IsOpenTaxRate key, the value from an earlier load, or "", is kept.
		if(buyOrderData.has("IsOpenTaxRate")){
			isOpenTaxRate = buyOrderData.getString("IsOpenTaxRate");
		}
		
		// Tax row rules. With no tax-rate flag the row shows only for a non-zero tax. With the
		// flag it shows when the flag is "1" or the tax is non-zero. For example, flag "0" with
		// tax 0 hides the row, flag "1" with tax 0 shows 0, and a missing tax counts as "0".
		String taxAmount ;
		if(buyOrderData.has(PurchasedModifyDataAdapter.PARAM_TaxAmt)){
			taxAmount = buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt);
		}else{
			taxAmount = "0";
		}
		if(StringUtil.isStringEmpty(isOpenTaxRate)){//为空，当税额不为零的情况展示
			if(StringUtil.isStringNotEmpty(taxAmount) && StringUtil.strToDouble(taxAmount) != 0){
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmount);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
			else{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}else if("1".equals(isOpenTaxRate) || 0 != StringUtil.strToDouble(taxAmount)){//如果有一个成立
			((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmount);
			((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
		}else{
			((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
		}
		// OtherFee is optional and falls back to "" before money formatting.
		String otherFee = buyOrderData.has(PurchasedModifyDataAdapter.PARAM_OtherFee) ? buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_OtherFee):"";
		((FormEditText)findViewById(R.id.otherFee)).setText(StringUtil.parseMoneySplitEdit(otherFee, MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.fareceAmt)).setText(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText)findViewById(R.id.busiDate)).setText(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_BuyDate).substring(0, 10));
		((FormEditText)findViewById(R.id.operUser)).setText(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
		((FormEditText)findViewById(R.id.createUser)).setText(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark)));
		// billState is read before appendProductItems because the row state icons depend on it. A
		// value of "2" shows all_return_icon and hides the button bar.
		billState=buyOrderData.getString(PurchasedModifyDataAdapter.PARAM_BillState);
		if("2".equals(billState))
		{
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.all_return_icon).setVisibility(View.GONE);
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
		}

		// writeBackState and auditState must be set before appendProductItems and the button logic
		// below, both of which read them.
		writeBackState = BusiUtil.getValue(buyOrderData,SaleModifyDataAdapter.PARAM_WriteBack);
		auditState = BusiUtil.getValue(buyOrderData,"AuditState");

		// On first load pageIndex is 0, so this shows the first page of rows. After a refresh it
		// shows the first page again because onActivityResult reset pageIndex.
		appendProductItems();

		// delete_buy is offered only when writeBackState is "0", write-back permission exists and
		// billState is not "2"; in every other case it is hidden.
		if("0".equals(writeBackState) && BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_WB) && !billState.equals("2")) {
			findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_buy).setOnClickListener(this);
		} else
			findViewById(R.id.delete_buy).setVisibility(View.GONE);

		// With writeBackState "0": auditState "0" gives the edit and audit labels. Otherwise
		// billState "0" gives un-audit and turn-to-purchase, "1" hides the audit button and keeps
		// turn-to-purchase, and "2" hides the bar. writeBackState "1" hides the bar. Any other
		// value keeps the visibility set by the billState test above.
		if("0".equals(writeBackState)) {
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
			Button btn_audit = (Button)findViewById(R.id.audit_btn);
			Button btn_turn_buy = (Button)findViewById(R.id.turn_buy);
			btn_audit.setVisibility(View.VISIBLE);
			btn_turn_buy.setVisibility(View.VISIBLE);
			if("0".equals(auditState)) {
				btn_audit.setText("编辑");
				btn_turn_buy.setText("审核");
			}
			else {
				if("0".equals(billState)) {
					btn_audit.setText("反审核");
					btn_turn_buy.setText("转进货");
				}
				else if("1".equals(billState)) {
					btn_audit.setVisibility(View.GONE);
					btn_turn_buy.setText("转进货");
				}
				else if("2".equals(billState)) {
					findViewById(R.id.btn_ll).setVisibility(View.GONE);
				}
			}
		}
		else if("1".equals(writeBackState)) {
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
		}

		// Each TurnList entry becomes an item showing its number and date, and only the first item
		// hides its separator line. The section is hidden when the key is missing or the array is
		// empty.
		if (buyOrderData.has("TurnList")
				&& (buyOrderData.getJSONArray("TurnList").length() > 0)) {
			LinearLayout billList = (LinearLayout)findViewById(R.id.returnBuy);

			JSONArray buyBillArray = buyOrderData
					.getJSONArray("TurnList");
			int length = buyBillArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject data = buyBillArray.getJSONObject(i);
				final CommonItemView item = new CommonItemView(
						baseContext, null);
				// These locals shadow the fields of the same names, so each click handler captures
				// the linked bill's ids and not this order's.
				String buyDate = data.getString("BuyDate");
				String buyNo = data.getString("BuyNo");
				final String buyId = data.getString("BuyId");
				final String buyUser = data.getString("BuyUser");
				final String createUserId = data.getString("CreateUserId");
				final String branchId = data.getString("BranchId");

				if(i == 0)
					item.setShowLine(false);

				item.setText(buyNo,buyDate);
				item.setMainOnclickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// The view check uses the linked bill's own users and branch. The bill
						// opens with request 100, so a change there triggers the refresh in
						// onActivityResult.
						if(!BusiUtil.getLocalUserCanLookOtherBill(buyUser,createUserId,branchId))
						{
							AndroidUtil.showToastMessage(baseContext, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
							return;
						}
						Intent intent = new Intent();
						intent.putExtra("BuyId", buyId);
						intent.putExtra("CanOperate", true);
						intent.setAction(WiseActions.BuyDetail_Action);
						startActivityForResult(intent, 100);
					}
				});
				billList.addView(item);
			}
			findViewById(R.id.ll_returnBuy).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_returnBuy).setVisibility(View.GONE);
		}

		// Set last, so if a JSONException stops the method earlier, the values from a previous
		// load stay in place.
		createUserId = BusiUtil.getValue(buyOrderData,"CreateUserId");
		buyUser = BusiUtil.getValue(buyOrderData,"BuyUser");
	}

	/**
	 * Only BusinessData replies are handled. Successful ones are routed by action name. A failed
	 * one clears isCopyNew, so a failed state query cannot turn a later one into a copy, and its
	 * server message is shown in a dialog.
	 */
	@Override
	public void handle(Object data, MessageType msgType) 
	{
		try 
		{
			if(data instanceof BusinessData)
			{
				BusinessData bData = (BusinessData)data;
				if(bData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_BuyOrder_QueryBuyOrderById".equals(bData.getActionName()))
					{
						initFormData(bData);
					}
					else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName())) {
						if(isCopyNew){
							getSOBState(bData);
							isCopyNew=false;
						}else{
							state = bData.getData().getInt(BusinessData.PARAM_DATA);
						}

					}
					else if("ACT_BuyOrder_RemoveBuyOrder".equals(bData.getActionName())) {
						// After a close or void the buttons are hidden locally without a requery.
						// The static BaseListActivity.isRunReloadOnce flag is set.
						AndroidUtil.showToastMessage(PurchasedOrderDetail.this, (BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51) ? "关闭订单成功" : "作废订单成功", Toast.LENGTH_LONG);
						findViewById(R.id.delete_buy).setVisibility(View.GONE);
						findViewById(R.id.btn_ll).setVisibility(View.GONE);
						BaseListActivity.isRunReloadOnce = true;
					}
					else if("ACT_BuyOrder_UpdateBuyOrderAuditState".equals(bData.getActionName()))
					{
						setAuditStatePost();
					}
				}else{
					isCopyNew=false;
					sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Flips the locally held auditState instead of requerying: "0" becomes "1" with un-audit and
	 * turn-to-purchase labels, and any other value becomes "0" with edit and audit labels.
	 */
	private void setAuditStatePost()
	{
		Button btn_audit = (Button)findViewById(R.id.audit_btn);
		Button btn_turn_buy = (Button)findViewById(R.id.turn_buy);
		if("0".equals(auditState)) {
			auditState = "1";
			btn_audit.setText("反审核");
			btn_turn_buy.setText("转进货");
			AndroidUtil.showToastMessage(baseContext, "审核成功", Toast.LENGTH_LONG);
		} else {
			auditState = "0";
			btn_audit.setText("编辑");
			btn_turn_buy.setText("审核");
			AndroidUtil.showToastMessage(baseContext, "反审核成功", Toast.LENGTH_LONG);
		}

		BaseListActivity.isRunReloadOnce = true;
	}
	
	/**
	 * Stores the state and, when isCanDoBusi passes, opens the add screen with only this BuyId.
	 * Unlike openEditOrder it sends neither IsEditOrder nor the order JSON and waits for no
	 * result.
	 */
	public void getSOBState(BusinessData bData)throws JSONException {
		state = bData.getData().getInt(BusinessData.PARAM_DATA);
		if(isCanDoBusi()){
			Intent intent = new Intent();
			intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
			intent.putExtra("BuyId",buyId);
			startActivity(intent);
		}
	}

	private void updateLoadMoreVisibility() {
		if (hasNext) {
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}

	/**
	 * Worked example with 40 rows. The first call gives pageIndex 1 and toIndex 15, so rows 0-14
	 * are added and hasNext is true. The second call adds rows 15-29. The third call caps toIndex
	 * 45 at 40, adds rows 30-39 and hides load-more. With no rows, the first call adds nothing and
	 * hides load-more.
	 */
	private void appendProductItems() {
		pageIndex++;
		int toIndex = Page_Size * pageIndex;
		int totalNum = listData.size();
		if(totalNum<=toIndex) {
			toIndex = totalNum;
			hasNext = false;
		} else {
			hasNext = true;
		}

		updateLoadMoreVisibility();

		for (int i = Page_Size * (pageIndex - 1); i < toIndex; i++) {
			View view = getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);
			productViews.add(view);
			final Map<String, Object> item = listData.get(i);
			// Only the very first row overall hides top_line; rows added by later pages always
			// show it.
			if (i == 0) {
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			String productForm = "";
			String propertyList = "";

			// The displayed name is the product name, with "/form" and "/properties" added only
			// when those values are non-empty.
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
			{
				productForm = String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			if(item.containsKey("PropertyList"))
				propertyList = BusiUtil.formatPropertyList(item.get("PropertyList").toString());

			((TextView) view.findViewById(R.id.productName)).setText(String
					.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductName)) + (StringUtil.isStringEmpty(productForm) ? "" : "/" + productForm) + (StringUtil.isStringEmpty(propertyList) ? "" : "/" + propertyList));

			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item,"BuyRemark")))
				view.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);

			TextView pid = (TextView) view.findViewById(R.id.product_id);
			// ProductId, BuyAmt, BuyPrice, BuyCount, IsDecimal and NoReturnCount are read through
			// toString, so every detail row must carry them.
			final String productId = item.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			pid.setText(productId);
			((TextView) view.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(item.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString(), MoneyDecimalDigits));
			((TextView) view.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(item.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString(), MoneyDecimalDigits));
			double buyCount = StringUtil.strToDouble(item.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString());
			String isDecimal = item.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString();
			String buyCountStr = StringUtil.getCountByUnit(buyCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			double noReturnCount = StringUtil.strToDouble(item.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
			ImageView imageView = (ImageView)view.findViewById(R.id.state_img);
			// When billState is not "2" the state icon is chosen as follows. A remaining count
			// between 0 and the bought count (say 2 of 5) shows has_buy. A remaining count of 0 or
			// less shows all_turn_buy. Otherwise, for example 5 of 5, there is no icon.
			if(noReturnCount>0 && noReturnCount<buyCount && !"2".equals(billState)) {
				imageView.setImageResource(R.drawable.has_buy);
				imageView.setVisibility(View.VISIBLE);
			} else if(0>=noReturnCount && !"2".equals(billState)) {
				imageView.setImageResource(R.drawable.all_turn_buy);
				imageView.setVisibility(View.VISIBLE);
			} else
				view.findViewById(R.id.state_img).setVisibility(View.GONE);

			((TextView) view.findViewById(R.id.count))
					.setText(buyCountStr + StringUtil.replaceNullStr((String) item.get(SaleModifyDataAdapter.PARAM_ProductUnitName)));

			// The row click passes this order's id, the row's Id and ProductId, the tax flag and
			// the row's BuyRemark, which is read only when the row is tapped.
			view.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					intent.putExtra("BillId", buyId);
					intent.putExtra("BusiDetailId", item.get(PurchasedModifyDataAdapter.PARAM_Id).toString());
					intent.putExtra("ProductId", productId);
					intent.putExtra("IsOpenTaxRate", isOpenTaxRate);
					intent.putExtra("BuyRemark", item.get("BuyRemark").toString());
					intent.setAction(WiseActions.BuyOrderDetailProduct_Action);
					startActivity(intent);
				}
			});

			// The remaining count line appears only while writeBackState is "0" and something
			// remains. It uses the same unit formatting as the bought count.
			if(writeBackState.equals("0") && noReturnCount>0) {
				view.findViewById(R.id.ll_noTurnSale).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.tv_noTurnSaleCount))
						.setText(StringUtil.getCountByUnit(noReturnCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())
								+ StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item,"ProductUnitName")));
			}

			productListLayout.addView(view);
		}
	}

	/**
	 * The parameter shadows the field. The reply comes back as
	 * ACT_BuyOrder_UpdateBuyOrderAuditState, and setAuditStatePost then flips the field from its
	 * current value.
	 */
	private void setAuditState(String auditState) {
		if(!BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_AUDIT))
		{
			AndroidUtil.showToastMessage(PurchasedOrderDetail.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}
		else
		{
			String saleOrderNo = BusiUtil.getValue(buyOrderData, PurchasedOrderListDataAdapter.PARAM_BuyNo);
			buyOrderBusiness.setBuyAuditState(buyId, auditState, saleOrderNo);
		}
	}

	/**
	 * Checks in each branch run in order and stop at the first one that fails: permissions,
	 * whether the data set can be edited, and isCanDoBusi where used.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId())
		{
			case R.id.load_more:
				appendProductItems();
				break;
			case R.id.more_btn:
				Button moreBtn = (Button)findViewById(R.id.more_btn);
				LinearLayout more_info = (LinearLayout)findViewById(R.id.more_info);
				more_info.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.GONE);
				break;
			case R.id.delete_buy:
				String buttonText = "";
				if(BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51)
					buttonText = "关闭";
				else
					buttonText = "作废";

				// Close/void needs write-back permission on buyMenuId and permission over this
				// order's creator and buyer. Both come from fields that stay null until the order
				// loads.
				if(BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_WB)&&
						BusiUtil.getWriteOffOtherBillPermForCloseOrder(createUserId,buyUser)
						){
					if(LoginActivity.IsCanEditData){
						if(isCanDoBusi()){
							// A bill already written back or in billState "2" only gets a toast.
							// billState "1" gets the warning that some quantity has not been
							// turned to a purchase, and both confirm paths call removeBuyOrder.
							if(writeBackState.equals("1") || billState.equals("2")){
								AndroidUtil.showToastMessage(this, "当前单据已经" + buttonText, Toast.LENGTH_LONG);
								return;
							}
							if(billState.equals("1")){//判断是否部分转进货
								confirm("当前订单存在未转进货的数量，确认要" + buttonText + "订单吗？", new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										try {
											buyOrderBusiness.removeBuyOrder(buyId);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}

							else{
								confirm("确认" + buttonText + "进货订单吗？", new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										try {
											buyOrderBusiness.removeBuyOrder(buyId);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}

						}
					}else {
						AndroidUtil.showToastMessage(PurchasedOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					}
						
				}
				else{
					AndroidUtil.showToastMessage(this, "您没有" + buttonText + "该单据的权限", Toast.LENGTH_SHORT);
				}
				break;
			case R.id.audit_btn:
				// auditState "0" opens the editor directly, while any other value asks for
				// confirmation before requesting un-audit with "0". The return here acts the same
				// as the break.
				if(LoginActivity.IsCanEditData){
					if("0".equals(auditState))
						openEditOrder();
					else {
						confirm("确定要反审核这条单据么", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								setAuditState("0");
							}
						});
					}
					return;
				}else{
					AndroidUtil.showToastMessage(PurchasedOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				}
				break;
			case R.id.turn_buy:
				if(LoginActivity.IsCanEditData){
					// Only auditState "1" turns the order into a purchase, after checking that the
					// supplier is not stopped. Any other value requests an audit with "1".
					if("1".equals(auditState))
					{
						if(BusiUtil.getValue(buyOrderData,"SupplierIsStop").equals("1")){
							AndroidUtil.showToastMessage(this,"当前供应商已经停用，请启用该供应商之后再转进货",Toast.LENGTH_SHORT);
							return;
						}
						openTurnBuy();
					}
					else {
						setAuditState("1");
					}
				}else{
					AndroidUtil.showToastMessage(PurchasedOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				}
				break;
		}
	}

	//编辑订单
	private void openEditOrder() {
		// Opens the add screen in edit mode with the full order JSON. Request 100 means a result
		// of 1 reloads this page.
		Intent intent = new Intent();
		intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
		intent.putExtra("IsEditOrder",true);
		intent.putExtra("BuyDetail", buyOrderData.toString());
		intent.putExtra("BuyId", buyId);
		startActivityForResult(intent,100);
	}

	/**
	 * The view check uses the login user's current branch, not the order's branch. The purchase
	 * screen then gets the order JSON and this id, and its result code 100 triggers the refresh.
	 */
	private void openTurnBuy(){
		String branchId = UserLoginInfo.getInstances().getBranchId();
		String buyUser = BusiUtil.getValue(buyOrderData,PurchasedModifyDataAdapter.PARAM_BuyUser);
		String createUserId = BusiUtil.getValue(buyOrderData,"CreateUserId");
		if(!BusiUtil.getLocalUserCanLookOtherBill(buyUser,createUserId,branchId))
		{
			AndroidUtil.showToastMessage(PurchasedOrderDetail.this, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
			return;
		}
		if(BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_ADD))
		{
			Intent intent = new Intent();
			intent.setAction(WiseActions.BuyAdd_Action);
			intent.putExtra("IsFromOrder", true);
			intent.putExtra("BuyDetail", buyOrderData.toString());
			intent.putExtra("BuyId", buyId);
			startActivityForResult(intent,100);
		}
		else
		{
			AndroidUtil.showToastMessage(PurchasedOrderDetail.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}
	}
	
	/***************摇一摇******************************************/

	//====================摇一摇监听===========================
	Handler shakeHandler = new Handler()
	{
		// Only message code 10 opens help, and only while IsOpenHelpPage is false.
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case 10:
					if(!IsOpenHelpPage)
					{
						shakeAction();
					}
					break;
			}
		}};

	/**
	 * The listener is registered on every resume and removed in onStop. Both steps are skipped
	 * when sensorManager is null.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		//===========注册当前Activity的摇一摇监听器==================
		if(sensorManager!=null)
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		//===========取消当前Activity的摇一摇监听器==================
		if(sensorManager!=null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	//============================摇一摇帮助=================================================
	public void shakeAction()
	{
		//摇动手机之后处理函数
		Intent intent = new Intent();
		// Opens the help page for the purchase-order detail module.
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyOrder_Detail);
		startActivity(intent);
	}

}
