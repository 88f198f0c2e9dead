/*
 * Shows one sale order, either a store order or an online order, and runs its follow-up actions:
 * edit, audit and un-audit, copy, close or void, turn into a sale, print, and open related sales.
 * initViews checks the view permission and fires several asynchronous business queries. handle
 * receives each reply and dispatches on its action name to initFormData, loadTurnSaleData, the
 * print and settings handlers, or the permission and SOB-state handlers. initFormData keeps the
 * order JSON in saleData, flattens its lines into saleDetailList, and sets the audit, bill and
 * write-back states that both the button labels and the onClick branches read. appendProductRows
 * inflates rows fifteen at a time, and because it only appends, every reload clears the list, the
 * page counter and the row views first.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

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
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.salemodule.saleorder.SaleOrderDetailDepositActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售订单详细
 */
public class SaleOrderDetail extends BaseActivity implements View.OnClickListener
{
	/**
	 * Receives the product rows built by appendProductRows; it is emptied before each reload so
	 * rows are not doubled.
	 */
	LinearLayout productListLayout = null;
	/**
	 * Number of product rows that one call to appendProductRows adds.
	 */
	public static final int Page_Size = 15;
	/**
	 * Count of pages already shown. appendProductRows increments it before computing its range, so
	 * 0 means no rows have been built yet.
	 */
	int pageIndex = 0;
	/**
	 * Order-level write-back flag read from saleData. Only "0" keeps the action bar and delete
	 * button available, and "1" makes a close attempt end in a toast.
	 */
	String writeBack = "0";
	String isLocked = "0";
	/**
	 * Order bill state. "2" shows all_sale_icon, hides every row state image, hides the action bar
	 * of an audited order and blocks closing; "1" adds the extra confirmation when closing.
	 */
	String billState = "";
	/**
	 * "0" means unaudited. It decides both the labels of audit_btn and turn_sale and which branch
	 * their clicks take, so the labels and the behaviour stay in step.
	 */
	String auditState = "";
	private SaleOrderBusiness saleOrderBusiness = null;
	private SaleAndStorageBusiness saleAndStorageBusiness;
	/**
	 * Taken from the order's IsOpenTaxRate when present. While empty, the tax field is shown only
	 * for a nonzero tax amount; the value is also forwarded to the line-detail screens.
	 */
	private	String isOpenTaxRate = "";
	/**
	 * Filled by initFormData and passed with saleUser to the close-permission check in onClick.
	 */
	private String createUserId;
	private String saleUser;

	/**
	 * One map per order line, in server order. Every value goes through
	 * StringUtil.objectToDoubleString. Only initFormData adds to it, so queryOrderAgain and
	 * onActivityResult clear it before querying again.
	 */
	private List<Map<String,Object>> saleDetailList = new ArrayList<Map<String,Object>>();

	/**
	 * Related sales from the queryRelateSale reply. Each reply replaces it, and onActivityResult
	 * resets it.
	 */
	private JSONArray turnSaleArray = new JSONArray();


	private List<View> productViews = null;

	/**
	 * Read from the order's ClientRank and forwarded to the edit, copy and line-detail screens.
	 */
	private String clientRank = "0";

	/**
	 * Order id from the SaleId extra. Every query and every screen launched from here uses it.
	 */
	private String saleId = "";

	/**
	 * Order bill type. 0 is displayed as 零售 and any other value as 批发; only 1 adds the help module
	 * id in shakeAction.
	 */
	private int  billType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener gets this screen's handler, so its messages reach handleMessage; onResume
		// registers it and onStop removes it.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.sale_order_detail);

		initViews();
	}

	private void initViews()  {
		// Without the extra, saleType keeps its field default of 1.
		if(getIntent().hasExtra("SaleType"))
			saleType = getIntent().getIntExtra("SaleType",1) ;

		String titleName = "销售订单详细";
		// saleType 1 keeps the sales-order title unless the product type is 51. Any other value is
		// treated as an online order and also sets saleLabel, which the audit alerts quote.
		if(1 == saleType)
		{
			if(BusiUtil.getProductType() == 51)
			{
				titleName = "门店订单详细";
				((TextView)findViewById(R.id.sale_product)).setText("门店订单商品");
			}
		}
		else
		{
			((TextView)findViewById(R.id.sale_product)).setText("线上订单商品");
			titleName = "线上订单详细";
			saleLabel = "线上";
		}

		// Without view permission the screen closes before any view is wired or any query is sent.
		if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
			return;
		}

		// saleData is an empty object until the order reply arrives, so pressing print earlier
		// prints "{}" instead of failing on null.
		saleData = new JSONObject();
		productListLayout = (LinearLayout) this.findViewById(R.id.listView);
		saleAndStorageBusiness=new SaleAndStorageBusiness(this);
		productListLayout.removeAllViews();
		productViews = new ArrayList<View>();
		findViewById(R.id.load_more).setOnClickListener(this);
		// While awaitingSobState is false, the reply only stores state; the audit_btn stocktaking
		// check reads that value.
		querySOBState();
		try{
			// The reply lands in handle's ACT_getSettingByUserIdAndType branch, which may set
			// fontSizeEnlarge for printing.
			saleAndStorageBusiness.getSettingByUserIdAndType("9");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saleOrderBusiness = new SaleOrderBusiness(this);
		financeBusiness = new FinanacialManagementBusiness(this);
		TitleBarView titleBarView = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBarView.setTitle(titleName);
		// CanOperate is false when openSaleDetailIfPermitted opens a related sale. That hides
		// print and copy here, and initFormData then hides the action bar and delete button as
		// well.
		boolean canOperate = getIntent().getBooleanExtra("CanOperate",true);
		if(canOperate)
		{
			if(BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_PRINT))
			{
				titleBarView.setBtnRightFirst(R.drawable.title_preview_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(saleData != null)
						{
							Intent i = null;
							// With quick print on, a known default printer IP goes to the
							// immediate-print screen; otherwise the Bluetooth action is used.
							// printIp stays empty until the default-device reply arrives, so an
							// early press takes the Bluetooth path.
							if(UserLoginInfo.getInstances().getIsOpenQuickPrint())
							{
							    if(StringUtil.isStringNotEmpty(printIp))
                                {
                                    i = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                                    i.putExtra("PrintIP", printIp);
                                    i.putExtra("SaleOrderType",saleType);
                                }
                                else
                                {
                                    i = new Intent(WiseActions.Bluetooth_Action);
                                    i.putExtra("SaleOrderType",saleType);
                                }
							}
							else
							{
								// Without quick print, the preview screen opens, and the printer
								// IP is passed only when one is known.
								i = new Intent(SaleOrderDetail.baseContext,PrintPreviewActivity.class);
								if(StringUtil.isStringNotEmpty(printIp))
                                {
                                    i.putExtra("PrintIP", printIp);
                                }
								i.putExtra("SaleOrderType",saleType);
							}

							String WarehouseName = BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_WarehouseName);
							i.putExtra("classType", SaleOrderDetail.class.getName());
							i.putExtra("PrintData", saleData.toString());
					        i.putExtra("WarehouseName", WarehouseName);
					        i.putExtra("Type", "9");
							i.putExtra("FontSizeEnlarge",fontSizeEnlarge);
					        startActivity(i);
						}
					}
				}, "打印");
			}

			// Copy-to-new is offered only for ordinary orders (saleType 1) and only with add
			// permission.
			if(BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD) && saleType == 1)
			{
				titleBarView.setBtnRightThird(R.drawable.title_copy_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!LoginActivity.IsCanEditData)
						{
							AndroidUtil.showToastMessage(SaleOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							return;
						}
						// Re-queries the SOB state and raises the flag, so the next reply launches
						// the copy through getSOBState instead of only storing state. A failure
						// reply clears the flag in handle.
						querySOBState();
						awaitingSobState = true;
					}
				}, "复制新增");
			}

			// Hidden here when write-back permission is missing; initFormData sets the final
			// visibility once the order is loaded.
			if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB))
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
		saleId = this.getIntent().getStringExtra("SaleId");
		try {
			// Both replies come back through handle: the order reply fills the form and the
			// related-sale reply fills the turn-sale list.
			saleOrderBusiness.querySaleOrderById(saleId, "", "");
			saleOrderBusiness.queryRelateSale(saleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		findViewById(R.id.audit_btn).setOnClickListener(this);
		findViewById(R.id.turn_sale).setOnClickListener(this);

		// Its reply sets printIp, which the print button reads.
		loadDefaultPrintDevice();

		// Product types other than 0 and 51 call closing 作废. writeOffDesc in onClick uses the same
		// rule, so the button text and the toasts agree.
		if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)
		{
			((TextView)findViewById(R.id.tv_close)).setText("作废");
		}
	}

	private void loadDefaultPrintDevice()
	{
		SaleAndStorageBusiness storageBusiness = new SaleAndStorageBusiness(this);
		try {
			// A JSONException is ignored. printIp then stays empty, so printing falls back to the
			// Bluetooth or preview path.
			storageBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {
		}
	}

	/**
	 * Stores the related-sale array and builds its list. getJSONArray throws when Data is missing,
	 * and the catch then leaves the section as it was.
	 */
	private void loadTurnSaleData(BusinessData businessData)
	{
		try {
			turnSaleArray = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
			// With no related sales, the section is hidden and the list is not rebuilt.
			if(turnSaleArray == null || turnSaleArray.length() == 0)
			{
				((LinearLayout)findViewById(R.id.ll_turn_sale)).setVisibility(View.GONE);
				return;
			}

			fillTurnSaleList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充表单数据
	 */
	public void initFormData(BusinessData businessData) throws JSONException
	{
		// Any missing required key (Data, SaleDetails, ClientRank, an int or boolean read below)
		// throws JSONException. handle catches it, and fields after that point stay unfilled.
		saleData = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);

		JSONArray productList = saleData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		JSONObject productObj;
		// Each line's keys are copied into a fresh map. This method never clears saleDetailList,
		// so calling it twice without a clear duplicates lines.
		for(int i=0;i<productList.length();i++)
		{
			productObj = productList.getJSONObject(i);
			Map<String,Object> dataMap = new HashMap<String,Object>();
			Iterator iterator = productObj.keys();
			while(iterator.hasNext()) {
				String key = (String) iterator.next();
				dataMap.put(key, StringUtil.objectToDoubleString(productObj.get(key)));
			}

			saleDetailList.add(dataMap);
		}

		((FormEditText)findViewById(R.id.saleNo)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_SaleNo));
		((FormEditText)findViewById(R.id.client)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_ClientName));

		if (saleData.has(SaleModifyDataAdapter.PARAM_BillType)) {
			billType = saleData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}
		((FormEditText)findViewById(R.id.sale_type)).setText(billType==0?"零售":"批发");
		// getString throws when ClientRank is absent, so the order must carry it for the rest of
		// the form to fill.
		clientRank = saleData.getString("ClientRank");

		try {
			((FormEditText)findViewById(R.id.totalAmt)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_SaleAmt));
			//合计金额
		} catch (Exception e) {
		}

		// The order counts as multi-warehouse if the system setting is on or the order itself has
		// IsMultiWarehouse 1. The rows then show a warehouse, and audit and turn-sale apply their
		// multi-warehouse checks.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || BusiUtil.getValue(saleData,"IsMultiWarehouse",0) == 1)
		{
			isMultiWarehouse = true;
		}
		
		String deposit = BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_Deposit);


		// The deposit block appears only for a nonzero deposit. An unaudited order shows a plain
		// copy field; an audited one shows the deposit row, which becomes clickable when TurnList
		// is present.
		if(StringUtil.isStringNotEmpty(deposit) && StringUtil.strToDouble(deposit) != 0d){
			auditState = BusiUtil.getValue(saleData,"AuditState");
			if(auditState.equals("0")){
				findViewById(R.id.rl_deposit).setVisibility(View.GONE);
				((FormEditText)findViewById(R.id.tv_deposit_copy)).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.tv_deposit_copy)).setText(StringUtil.parseMoneyView(deposit,BaseActivity.MoneyDecimalDigits));
			}else{
				((TextView)findViewById(R.id.tv_deposit)).setText(StringUtil.parseMoneyView(deposit,BaseActivity.MoneyDecimalDigits));
				findViewById(R.id.rl_deposit).setVisibility(View.VISIBLE);
			}
			JSONArray turnList = null;
			SaleOrderDetailDepositActivity.OrderFlowInfo info = null;
			// flowInfo is built once here and captured as final by the click listener, which
			// passes it to the deposit flow screen.
			if (saleData.has("TurnList")) {
				if (saleData.getJSONArray("TurnList") != null) {
					turnList = saleData.getJSONArray("TurnList");
					info = buildOrderFlowInfo(saleData);
					final SaleOrderDetailDepositActivity.OrderFlowInfo flowInfo = info;
					findViewById(R.id.rl_deposit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent it = new Intent(SaleOrderDetail.this, SaleOrderDetailDepositActivity.class);
							it.putExtra("Data", flowInfo);
							startActivity(it);
						}
					});
				}
			}

			// A null turnList leaves the full deposit as the rest, for example deposit 500 with no
			// TurnList gives restDeposit 500.
			calcRestDeposit(deposit,turnList);

			if (saleData.has("AccountName")) {
				FormEditText fetAccount = (FormEditText)findViewById(R.id.fet_account);
				fetAccount.setVisibility(View.VISIBLE);
				fetAccount.setText(BusiUtil.getValue(saleData, "AccountName"));
			}
		}
		
		if(saleData.has("IsOpenTaxRate")){
			isOpenTaxRate = saleData.getString("IsOpenTaxRate");
		}
		// With no tax flag, tax shows only when TaxAmt is non-empty and nonzero. With a flag, it
		// shows when the flag is "1" or the amount is nonzero, for example flag "0" and TaxAmt
		// 12.5 still shows it.
		if (StringUtil.isStringEmpty(isOpenTaxRate)) {
			if(StringUtil.isStringNotEmpty(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_TaxAmt)) &&
					StringUtil.strToDouble(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_TaxAmt)) != 0d)
			{
				((FormEditText)findViewById(R.id.taxAmt)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_TaxAmt));
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
			else{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		} else {
			if ("1".equals(isOpenTaxRate) || 0 != StringUtil.strToDouble(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_TaxAmt))) {
				((FormEditText)findViewById(R.id.taxAmt)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_TaxAmt));
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}
		((FormEditText)findViewById(R.id.taxAmt)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_TaxAmt));
		//税额
		
		String otherFee = "";
		// OtherAmt is optional; the field stays empty when it is absent.
		if(saleData.has(SaleModifyDataAdapter.PARAM_OtherAmt))
			otherFee = saleData.getString(SaleModifyDataAdapter.PARAM_OtherAmt);
		((FormEditText)findViewById(R.id.otherFee)).setText(otherFee);
		//其它费用
		(( FormEditText)findViewById(R.id.fareceAmt)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_FAReceAmt));
		//已收金额
		((FormEditText)findViewById(R.id.busiDate)).setText(
				BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_SaleDate).substring(0,10));
		//销售日期

		String operUser = BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_SaleUserName);
		// Outside product type 2, the handler's name gets a role suffix: empty or "0" means （员工）,
		// "1" means （导购员）, and any other value adds nothing.
		String saleUserType =  BusiUtil.getValue(saleData, "SaleUserType");
		if(2 != BusiUtil.getProductType()){
			if(StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)){
				operUser += "（员工）";
			}else if("1".equals(saleUserType)){
				operUser += "（导购员）";
			}
		}
		((FormEditText)findViewById(R.id.operUser)).setText(operUser);
		//经办人
		((FormEditText)findViewById(R.id.createUser)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_CreateUserName));
		//录单人
		((FormEditText)findViewById(R.id.createDate)).setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_CreateDate));
		//录单时间
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_SaleRemark)));
		//备注

		FormEditText discount = ((FormEditText)this.findViewById(R.id.discount));
		// A missing DiscountType counts as 0, a rate. The rate is compared as a number, so any
		// value equal to 100 prints as "100%"; other rates keep their raw text plus "%". A nonzero
		// type shows the discount amount as money.
		int discountType = saleData.has(SaleModifyDataAdapter.PARAM_DiscountType)?saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType):0;
		if(discountType == 0)
		{
			discount.setLabel("折扣率");
			if(StringUtil.strToDouble(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_DiscountRate)).doubleValue() == 100)
			{
				discount.setText("100%");
			}
			else
			{
				discount.setText(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_DiscountRate) + "%");
			}
		}
		else
		{
			discount.setLabel("折扣额");
			discount.setText(StringUtil.parseMoneySplitView(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_DisAmt),BaseActivity.MoneyDecimalDigits));
		}

		// billState, writeBack and isMultiWarehouse are all set before appendProductRows runs,
		// because the row state images and pending counts read them.
		billState = BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_BillState);
		if("2".equals(billState))
		{
			findViewById(R.id.all_sale_icon).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.all_sale_icon).setVisibility(View.GONE);
		}


		writeBack = BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_WriteBack);

		auditState = BusiUtil.getValue(saleData,"AuditState");

		appendProductRows();

		// For product type 1, delete shows with write-back "0" and permission. Other types also
		// need billState not "2" and CanOperate, so a fully turned order cannot be closed from
		// here.
		if(BusiUtil.getProductType() == 1)
		{
			if("0".equals(writeBack) && BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB))
			{
				findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_sale).setOnClickListener(this);
			}
			else
			{
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
		}
		else
		{
			if("0".equals(writeBack) && BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB) && !billState.equals("2") && getIntent().getBooleanExtra("CanOperate",true))
			{
				findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_sale).setOnClickListener(this);
			}
			else
			{
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
		}

		// The action bar needs write-back "0" and CanOperate. An unaudited order shows 编辑/审核. An
		// audited one shows 反审核/转销售 while billState is "0", only 转销售 at "1", and no bar at "2".
		if("0".equals(writeBack) && getIntent().getBooleanExtra("CanOperate",true))
		{
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
			Button auditBtn = (Button)findViewById(R.id.audit_btn);
			Button turnSaleBtn = (Button)findViewById(R.id.turn_sale);
			auditBtn.setVisibility(View.VISIBLE);
			turnSaleBtn.setVisibility(View.VISIBLE);
			if("0".equals(auditState))//未审核
			{
				auditBtn.setText("编辑");
				turnSaleBtn.setText("审核");
			}
			else//已审核
			{
				if ("0".equals(billState)) { // 未转销售
					// An audited order whose HasNoPaySale is true loses the un-audit button.
					if (saleData.has("HasNoPaySale") && saleData.getBoolean("HasNoPaySale")) {
						auditBtn.setVisibility(View.GONE);
					} else {
						auditBtn.setText("反审核");
					}
					turnSaleBtn.setText("转销售");
				} else if ("1".equals(billState)) { // 部分转销售
					auditBtn.setVisibility(View.GONE);
					turnSaleBtn.setText("转销售");
				} else if("2".equals(billState)) {
					findViewById(R.id.btn_ll).setVisibility(View.GONE);
				}
			}
		}else
		{
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}

		String receDate = BusiUtil.getValue(saleData,"ReceDate");
		String receLinkMan = BusiUtil.getValue(saleData,"ClientLink");
		String receLinkTel = BusiUtil.getValue(saleData,"ClientTel");
		String receAddress = BusiUtil.getValue(saleData,"ReceAddress");

		// The delivery section is hidden only when date, contact, phone and address are all empty;
		// otherwise it is filled read-only.
		if(StringUtil.isStringEmpty(receDate) && StringUtil.isStringEmpty(receLinkMan)
				&& StringUtil.isStringEmpty(receLinkTel) && StringUtil.isStringEmpty(receAddress))
		{
			findViewById(R.id.send_ll).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.send_ll).setVisibility(View.VISIBLE);

			DropDownView send_date = (DropDownView) findViewById(R.id.send_date);
			FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
			FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
			EditText send_address = (EditText) findViewById(R.id.send_address);

			send_date.setText(receDate);
			link_man.setText(receLinkMan);
			link_tel.setText(receLinkTel);
			send_address.setText(StringUtil.replaceNullStr(receAddress));

			// Disables the date picker and hides its arrow, so the delivery date is display-only.
			send_date.setState(false,false);
			send_date.setArrawVisible(false);
		}
		DropDownView branch = (DropDownView) findViewById(R.id.branch);

		// The branch is shown only for product type 1 with system branches enabled, and it is
		// always made non-editable.
		if(1 == BusiUtil.getProductType())
		{
			if(UserLoginInfo.getInstances().getIsSysBranch())
			{
				branch.setText(BusiUtil.getValue(saleData, "BranchName"),false);
				branch.setVisibility(View.VISIBLE);
			}
			else
			{
				branch.setVisibility(View.GONE);
			}
		}
		else
		{
			branch.setVisibility(View.GONE);
		}
		branch.setState(false, false);

		createUserId = BusiUtil.getValue(saleData, "CreateUserId");
		saleUser = BusiUtil.getValue(saleData, "SaleUser");

		// The fraction amount is hidden when odd processing is 0 and FractionAmt is 0, and it is
		// never shown for online orders (saleType 2). Example: odd processing 1 with an empty
		// FractionAmt shows zero formatted to the price digits.
		if(UserLoginInfo.getInstances().getOddProcess() == 0 && BusiUtil.getValue(saleData,"FractionAmt",0d) == 0)
		{
		} else if (saleType != 2)
		{
			findViewById(R.id.fet_fraction_amt).setVisibility(View.VISIBLE);

			String fractionAmt = BusiUtil.getValue(saleData,"FractionAmt");

			fractionAmt = StringUtil.isStringEmpty(fractionAmt) ? DoubleUtil.getPriceStr(0d, UserLoginInfo.getInstances().getPriceDecimalDigits()) : fractionAmt;
			((FormEditText)findViewById(R.id.fet_fraction_amt)).setText(fractionAmt);
		}
	}

	/**
	 * Packs the deposit history for SaleOrderDetailDepositActivity: one entry per TurnList item, a
	 * flow state, the deposit, the surplus and the update time. WriteBack, AuditState, Deposit,
	 * SurplusDeposit and UpdateDate must all be present, or getInt, getDouble or getString throws.
	 */
	private SaleOrderDetailDepositActivity.OrderFlowInfo buildOrderFlowInfo(JSONObject jsonObj) throws JSONException {
		List<SaleOrderDetailDepositActivity.OrderFlowInfo.BillInfoForOrderFlowInfo> billInfoForOrderFlowInfoList = new LinkedList<SaleOrderDetailDepositActivity.OrderFlowInfo.BillInfoForOrderFlowInfo>();
		JSONArray jsonArray = jsonObj.getJSONArray("TurnList");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject tmpObj = jsonArray.getJSONObject(i);
			SaleOrderDetailDepositActivity.OrderFlowInfo.BillInfoForOrderFlowInfo billInfoForOrderFlowInfo = new SaleOrderDetailDepositActivity.OrderFlowInfo.BillInfoForOrderFlowInfo(tmpObj);
			billInfoForOrderFlowInfoList.add(billInfoForOrderFlowInfo);
		}


		int WriteBack = jsonObj.getInt("WriteBack");
		int AuditState = jsonObj.getInt("AuditState");

		// AuditState 0 with WriteBack 1 gives 2, AuditState 1 with WriteBack 1 gives 1, and every
		// other pair, including WriteBack 0, gives 3.
		int state = 3;
		if (AuditState == 0 && WriteBack == 1) {
			state = 2;
		} else if (AuditState == 1 && WriteBack == 1){
			state = 1;
		} else {
			state = 3;
		}

		return new SaleOrderDetailDepositActivity.OrderFlowInfo(jsonObj.getDouble("Deposit"),state,jsonObj.getString("SurplusDeposit"),
				DateUtil.parseTimeStrToDate(jsonObj.getString("UpdateDate")),billInfoForOrderFlowInfoList);
	}

	/**
	 * Single callback for every business reply this screen sends. It ignores non-BusinessData
	 * objects, routes successful replies by action name and shows the server message as a dialog
	 * for failures.
	 */
	@Override
	public void handle(Object obj, MessageType messageType) {
		try {

			if(obj instanceof BusinessData)
			{
				BusinessData businessData = (BusinessData)obj;
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess))//请求处理成功
				{
					if("ACT_SaleOrder_QuerySaleOrderById".equals(businessData.getActionName()))
					{
						//查询单据详细信息&填充表单
						initFormData(businessData);
					}
					else if ("ACT__SaleOrder_queryRelateSaleDetail".equals(businessData.getActionName()))
					{
						loadTurnSaleData(businessData);
					}
					else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())){
						// Only a reply that follows the copy button launches the copy. Every other
						// SOB reply just refreshes state.
						if(awaitingSobState){
							getSOBState(businessData);
							awaitingSobState = false;
						}else
							state = businessData.getData().getInt(BusinessData.PARAM_DATA);
					}
					else if("ACT_SaleOrder_WriteBackSaleOrder".equals(businessData.getActionName()))
					{
						AndroidUtil.showToastMessage(this, businessData.getData().getString(
								BusinessData.RP_Message), Toast.LENGTH_LONG);

						BaseListActivity.isRunReloadOnce = true;//作废成功需要刷新列表显示

						findViewById(R.id.delete_sale).setVisibility(View.GONE);
						findViewById(R.id.btn_ll).setVisibility(View.GONE);

						// The action bar and delete button are hidden at once; the re-query then
						// rebuilds the form from the closed order.
						queryOrderAgain();
					}
					else if("ACT__SaleOrder_SetSaleAuditState".equals(businessData.getActionName()))
					{
						// Labels are flipped locally first; queryOrderAgain then refills the form
						// from the server.
						toggleAuditState();

						queryOrderAgain();
					}
					else if("ACT_getDefaultPrintDeviceByUserId".equals(businessData.getActionName()))
					{
						JSONObject dataJson = businessData.getData().getJSONObject("Data");
						// HasData false clears printIp, so printing uses Bluetooth or the plain
						// preview.
						if(dataJson.getBoolean("HasData"))
						{
							printIp = dataJson.getString("PrintIP");
						}
						else
						{
							printIp = "";
						}
					}
					else if("ACT_getSettingByUserIdAndType".equals(businessData.getActionName()))
					{
						JSONObject data = businessData.getData().getJSONObject("Data");
						// Font enlargement is taken only when settings exist and WidthType is
						// non-empty; otherwise fontSizeEnlarge keeps its "0" default.
						if(data.getBoolean("HasData")&& data.getJSONObject("SettingData").has("WidthType") && StringUtil.isStringNotEmpty(data.getJSONObject("SettingData").getString("WidthType"))){
							this.fontSizeEnlarge = data.getJSONObject("SettingData").getString("IsEnlargeFont");
						}
					}
					else if (FinanacialManagementBusiness.ACT_Capital_GetHasWarehousePerm.equals(businessData.getActionName()))
					{
						// Reply to the warehouse-permission query sent by queryWarehousePerm for a
						// tapped related sale.
						openSaleDetailIfPermitted(businessData.getData().getJSONObject("Data"));
					}
				}
				else
				{
					// A failed reply cancels any pending copy, so a later SOB reply does not start
					// it unexpectedly.
					awaitingSobState = false;
					sendMessageToActivity(businessData.getData().getString(
							BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after a successful audit-state change. It reads auditState as it was before the
	 * request: "0" means the request was an audit, anything else an un-audit. It then flips the
	 * value and the two button labels to match.
	 */
	private void toggleAuditState()
	{
		Button auditBtn = (Button)findViewById(R.id.audit_btn);
		Button turnSaleBtn = (Button)findViewById(R.id.turn_sale);
		if("0".equals(auditState))//未审核
		{
			AndroidUtil.showToastMessage(this, "审核成功", Toast.LENGTH_LONG);
			auditState = "1";
			auditBtn.setText("反审核");
			turnSaleBtn.setText("转销售");
		}
		else//已审核
		{
			AndroidUtil.showToastMessage(this, "反审核成功", Toast.LENGTH_LONG);
			auditState = "0";
			auditBtn.setText("编辑");
			turnSaleBtn.setText("审核");
		}

		// Marks the list screen to reload once, so it shows the new audit state.
		BaseListActivity.isRunReloadOnce = true;
	}

	/**
	 * 复制新增
	 * @param businessData
	 * @throws JSONException
	 */
	public void getSOBState(BusinessData businessData) throws  JSONException{
		// The reply is stored in state before isCanDoBusi decides whether the copy screen opens.
		state = businessData.getData().getInt(BusinessData.PARAM_DATA);
		if(isCanDoBusi()){
			Intent i = new Intent();
			if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
				i.setAction("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
			else
				i.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
			i.putExtra("SaleId", saleId);
			if(saleType == 2){
				i.putExtra("SaleType",saleType);
			}
			// Type 2 marks a copy. openEditSaleOrder sends Type 1 with the same SaleDetail JSON
			// for an edit.
			i.putExtra("Type",2);
			i.putExtra("SaleDetail", saleData.toString());
			i.putExtra("ClientRank",clientRank);

			startActivity(i);
		}
	}

	/**
	 * Shows load_more only while appendProductRows has lines left to show.
	 */
	private void updateLoadMoreButton()
	{
		if(hasMorePages)
		{
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}

	/**
	 * Set by appendProductRows before it calls updateLoadMoreButton.
	 */
	private boolean hasMorePages = false;

	/**
	 * 追加销售行
	 */
	private void appendProductRows()
	{
		// Worked case with 40 lines. Call 1 gives end 15 and rows 0–14, with more pages. Call 2
		// gives rows 15–29. Call 3 gives end 45, and since 40 ≤ 45 it shows rows 30–39 and hides
		// load_more.
		pageIndex ++;

		int end = Page_Size * pageIndex;

		int maxPosition = 0;

		int dataSize = saleDetailList.size();

		if(dataSize <= end)
		{
			hasMorePages = false;
		}
		else
		{
			hasMorePages = true;
			maxPosition = end;
		}

		updateLoadMoreButton();

		// The upper bound is the smaller of the list size and end, so the last page is partial and
		// an empty list builds no rows.
		maxPosition = dataSize<=end?dataSize : end;

		// Starts where the previous page stopped, for example pageIndex 2 gives 15.
		int beginPosition = (pageIndex -1) * Page_Size;

		View pView;
		TextView tv;

		for(int i=beginPosition;i<maxPosition;i++)
		{//商品循环
			pView= this.getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			productViews.add(pView);

			final Map<String,Object> dataMap = saleDetailList.get(i);

			// Only the very first line of the whole list drops its top divider; first rows of
			// later pages keep it.
			if(i==0){
				pView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				pView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			//商品名称
			tv = (TextView)pView.findViewById(R.id.productName);
			// The product name is capped at three quarters of the screen width.
			tv.setMaxWidth((int)(AndroidUtil.getScreenWidth(SaleOrderDetail.this)*0.75));
			String productForm = "";
			if (dataMap.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
				productForm = String.valueOf(dataMap.get(SaleModifyDataAdapter.PARAM_ProductForm));

			String propertyStr = "";
			if (dataMap.containsKey("PropertyList"))
				propertyStr = BusiUtil.formatPropertyList(dataMap.get("PropertyList") .toString());

			// Shows the name, then "/form" and "/properties" only when each is non-empty.
			tv.setText(BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_ProductNameOld)
					+ (StringUtil.isStringEmpty(productForm) ? "" : "/" + productForm)
					+ (StringUtil.isStringEmpty(propertyStr) ? "" : "/" +propertyStr));

			final String productId = BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_ProductId);
			((TextView)pView.findViewById(R.id.product_id)).setText(productId);

			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(dataMap, "SaleRemark")))
			{
				pView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			//是否多仓
			if(isMultiWarehouse)
			{
				tv = (TextView)pView.findViewById(R.id.tv_product_warehouse);
				String tvStr = BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_WarehouseName);
				if(StringUtil.isStringEmpty(tvStr))
				{
					tvStr = "预订";
				}
				tv.setText(tvStr);
				tv.setVisibility(View.VISIBLE);
				for(Map<String,Object> item:saleDetailList) {
					if(BusiUtil.getValueFromMap(item,"IsLocked").equals("1")){
						isLocked = "1";
					}
				}
			}

			//商品金额
			tv = (TextView)pView.findViewById(R.id.totalAmt);
			tv.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_SaleAmt),BaseActivity.MoneyDecimalDigits));

			//商品价格
			tv = (TextView)pView.findViewById(R.id.price);
			tv.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_SalePrice),BaseActivity.MoneyDecimalDigits));

			//商品数量
			tv = (TextView)pView.findViewById(R.id.count);
			// Parsed quantity. The row's count text is set further down, after the state image,
			// and uses the unit name.
			double saleCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_SaleCount));
			String saleCountStr = StringUtil.getCountByUnit(saleCount,BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_IsDecimal),
					UserLoginInfo.getInstances().getCountDecimalDigits());



			//未转销售字段
			pView.findViewById(R.id.no_io_ll).setVisibility(View.GONE);
			((TextView)pView.findViewById(R.id.tv_noReturnCount_tx)).setText("未转销售数量：");
			// Quantity of this line not yet turned into a sale; it drives the state image, the
			// pending-count block and the click extras.
			double noReturnCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_NoReturnCount));

			ImageView img = (ImageView)pView.findViewById(R.id.state_img);

			// Example with saleCount 10. noReturnCount 4 shows has_sale (partly turned), 0 or less
			// shows all_turn_sale, and 10 shows no image. On a fully turned order (billState "2")
			// no image is shown at all.
			if(noReturnCount > 0d && noReturnCount < saleCount && !"2".equals(billState))
			{
				img.setImageResource(R.drawable.has_sale);
				img.setVisibility(View.VISIBLE);
			}
			else if(noReturnCount <= 0d && !"2".equals(billState))
			{
				img.setImageResource(R.drawable.all_turn_sale);
				img.setVisibility(View.VISIBLE);
			}
			else
			{
				pView.findViewById(R.id.state_img).setVisibility(View.GONE);
			}
			// A non-empty PTId marks a package line. It shows the package badge and sends clicks
			// to the package editor.
			final String packageId = BusiUtil.getValueFromMap(dataMap, "PTId");
			if(StringUtil.isStringNotEmpty(packageId))
				pView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else
				pView.findViewById(R.id.is_package_state).setVisibility(View.GONE);

			tv.setText(saleCountStr + StringUtil.replaceNullStr(BusiUtil.getValueFromMap(dataMap, "ProductUnitName")));

			// A plain line opens the line-detail screen with ids and flags. A package line opens
			// the package editor with its amounts and package detail. Both read the captured
			// dataMap and quantities.
			pView.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					if(StringUtil.isStringEmpty(packageId)){
						i.putExtra("BillId", saleId);
						i.putExtra("saleType", billType);
						i.putExtra("BusiDetailId", BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_Id));
						i.putExtra("ProductId", productId);
						i.putExtra("clientRank", clientRank);

						// HasReturn is set when any quantity has been turned, for example 10
						// ordered with 4 pending.
						if(noReturnCount!=saleCount)
							i.putExtra("HasReturn", true);

						if(noReturnCount>0d){
							i.putExtra("HasNoTurn", true);
						}

						i.putExtra("SaleRemark", dataMap.get("SaleRemark").toString());

						i.putExtra("IsOpenTaxRate",isOpenTaxRate);
						i.putExtra("IsMultiWarehouse",isMultiWarehouse);

						//折扣启用
						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							i.putExtra("DiscountRate",BusiUtil.getValueFromMap(dataMap,"DiscountRate"));
						}

						i.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetailProduct");
						if(saleType == 2){
							i.putExtra("SaleType",2);//线上订单
						}else{
							i.putExtra("SaleType",1);
						}
					}else{
						i.setAction(WiseActions.saleProductPackageEdit_Action);
						if(noReturnCount!=saleCount){
							// Turned quantity is saleCount minus the pending count, for example 10
							// − 4 = 6.
							i.putExtra("ReturnCount", saleCount-noReturnCount);
							i.putExtra("HasTurnSale",true);
						}

						if(noReturnCount>0d){
							i.putExtra("NoReturnCount",noReturnCount);
							i.putExtra("HasNoTurnSale", true);
						}

						i.putExtra("PTId",packageId);
						i.putExtra("IsMultiWarehouse",isMultiWarehouse); // 多仓情况
						if(isMultiWarehouse)
						{
							i.putExtra("WarehouseName", BusiUtil.getValueFromMap(dataMap,"WarehouseName"));
						}

						//折扣启用
						if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
						{
							i.putExtra("DiscountRate",BusiUtil.getValueFromMap(dataMap,"DiscountRate"));
						}

						i.putExtra("SaleCount",dataMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
						i.putExtra("SalePrice",dataMap.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
						i.putExtra("SaleAmt",dataMap.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
						i.putExtra("TaxRate",dataMap.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						i.putExtra("TaxAmt",dataMap.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						i.putExtra("AfterTaxAmt",dataMap.get(SaleModifyDataAdapter.PARAM_AfterTaxAmt).toString());
						i.putExtra("ActionType", WiseActions.SaleAdd_Action);
						i.putExtra("ProductName", dataMap.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						i.putExtra("RefPrice", BusiUtil.getValueFromMap(dataMap,"RefPrice"));
						i.putExtra("IsOpenTaxRate",isOpenTaxRate);
						i.putExtra("IsDetail",true);
						i.putExtra("SaleRemark", dataMap.get("SaleRemark").toString());
						if(saleType == 2){
							i.putExtra("IsOnlineOrder",true);
						}
						//单品信息
						i.putExtra("PackageDetail",BusiUtil.getValueFromMap(dataMap, "PackageDetail"));

					}
					baseAct.startActivity(i);
				}
			});

			//有未转销售
			if(writeBack.equals("0")&&noReturnCount>0d){
				// The pending count is shown only for orders not written back that still have
				// quantity to turn.
				pView.findViewById(R.id.ll_noTurnSale).setVisibility(View.VISIBLE);
				((TextView)pView.findViewById(R.id.tv_noTurnSaleCount))
						.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_NoReturnCount)
								,BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_IsDecimal),UserLoginInfo.getInstances().getCountDecimalDigits())
								+ StringUtil.replaceNullStr(BusiUtil.getValueFromMap(dataMap, "ProductUnitName")));
			}

			productListLayout.addView(pView);
		}
	}

	/**
	 * Rebuilds the related-sale list from turnSaleArray. Each row shows the sale number and date,
	 * and a tap first checks the viewing permission.
	 */
	private void fillTurnSaleList() throws JSONException
	{
		((LinearLayout)findViewById(R.id.ll_turn_sale)).setVisibility(View.VISIBLE);//显示转销售列表

		//销售单据
		LinearLayout turnSaleLayout = (LinearLayout) this.findViewById(R.id.turn_sale_list_view);

		// Old rows are removed first, so a new related-sale reply replaces the list instead of
		// appending to it.
		turnSaleLayout.removeAllViews();

		int len = turnSaleArray.length();

		for(int i=0;i<len;i++)
		{
			View pView = this.getLayoutInflater().inflate(R.layout.bill_return_product_list_item, null);
			final JSONObject dataJson = turnSaleArray.getJSONObject(i);

			if(i==0){
				pView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				pView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			//销售单据
			TextView tv = (TextView)pView.findViewById(R.id.return_no);
			final String saleNo = BusiUtil.getValue(dataJson, "SaleNo");
			final String billId = BusiUtil.getValue(dataJson, "SaleId");
			// This is the related sale's own write-back flag, not the order's field of the same
			// name.
			final String writeBack = BusiUtil.getValue(dataJson, "WriteBack");
			tv.setText(saleNo);

			//销售日期
			tv = (TextView)pView.findViewById(R.id.return_date);
			tv.setText(StringUtil.formatDateTimeStr(BusiUtil.getValue(dataJson, "SaleDate")));

			pView.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//检查是否有权查看该单据
					queryWarehousePerm(BusiUtil.getValue(dataJson,"SaleUser"),BusiUtil.getValue(dataJson,"CreateUserId"),
							BusiUtil.getValue(dataJson,"BranchId"),billId,saleNo,writeBack);
				}

			});

			turnSaleLayout.addView(pView);
		}
	}

	/**
	 * 判断是否有权查看该单据
	 * @param saleUser
	 * @param createUserId
	 */
	private void queryWarehousePerm(String saleUser,String createUserId,String branchId,String billId, String billNo, String writeBack)
	{
		// Local check on the sale's owner, creator and branch. Only when it passes does the server
		// warehouse-permission query run; its reply reaches openSaleDetailIfPermitted through
		// handle.
		boolean canLookOtherBill = BusiUtil.getLocalUserCanLookOtherBill(saleUser,createUserId,branchId);

		if(!canLookOtherBill)
		{
			AndroidUtil.showToastMessage(this, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
		}else{
			try {
				financeBusiness.getHasWarehousePerm("3", billId, billNo, writeBack);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the related sale's detail only when the server reports warehouse permission, otherwise
	 * shows a toast. BusiId, BusiNo, WriteBack and HasWarehousePerm must be present.
	 */
	private void openSaleDetailIfPermitted(JSONObject info) throws JSONException {
		Intent i = new Intent();

		String id = info.getString("BusiId");//销售
		String saleNo = info.getString("BusiNo");//销售
		String WriteBack = info.getString("WriteBack");//销售

		boolean hasWarehousePerm = info.getBoolean("HasWarehousePerm");

		if(hasWarehousePerm)
		{
			i.setAction(WiseActions.SaleDetail_Action);
			i.putExtra("SaleId", id);
			i.putExtra("WriteBack", WriteBack);
			i.putExtra("SaleNo", saleNo);
			// Related sales open read-only, which hides print, copy and all action buttons on that
			// screen.
			i.putExtra("CanOperate",false);
			startActivity(i);
		}
		else
		{
			AndroidUtil.showToastMessage(this, "对不起，您当前无权限查看该单据", Toast.LENGTH_LONG);
		}

		return;
	}

	/**
	 * 编辑销售订单
	 */
	private void openEditSaleOrder()
	{
		// Editing needs add permission on the order menu.
		if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD))
		{
			AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
		}
		else
		{
			Intent i = new Intent();
			if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
				i.setAction("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
			else
				i.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
			if(saleType == 2){
				i.putExtra("SaleType",saleType);
			}
			i.putExtra("Type",1);
			i.putExtra("SaleDetail", saleData.toString());
			i.putExtra("SaleId", saleId);
			i.putExtra("ClientRank",clientRank);
			startActivityForResult(i, 1);
			// This detail screen closes right after launching the editor, so the editor replaces
			// it instead of returning here.
			finish();
		}
	}

	/**
	 * 打开转销售
	 */
	private void openTurnSale()
	{
		// Uses the logged-in user's branch, not the order's, for the viewing check.
		String branchId = UserLoginInfo.getInstances().getBranchId();
		if(!BusiUtil.getLocalUserCanLookOtherBill(BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_SaleUser),
				BusiUtil.getValue(saleData, "CreateUserId"),branchId))
		{
			AndroidUtil.showToastMessage(this, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
			return ;
		}

		if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD))
		{
			AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
		}
		else
		{
			Intent i = new Intent();
			if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
				i.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
			else
				i.setAction(WiseActions.SaleAdd_Action);
			// The remaining deposit is sent only when positive, for example 500 deposit with 500
			// already deducted sends nothing.
			if(restDeposit>0)
				i.putExtra("RestDeposit", restDeposit);

			i.putExtra("Type",1);
			i.putExtra("SaleDetail", saleData.toString());
			i.putExtra("SaleOrderId", saleId);
			if(saleType == 2){
				i.putExtra("SaleType",saleType);
			}

			startActivityForResult(i, 1);
		}
	}

	private double restDeposit = 0;

	/**
	 * Remaining deposit is the deposit minus every TurnList DeductDeposit, subtracted with
	 * StringUtil.sub. Example: 500 with deductions 200 and 100 gives 200.
	 */
	private void calcRestDeposit(String deposit,JSONArray turnList)
	{
		restDeposit = StringUtil.doubleStrToDouble(deposit);
		if(turnList != null)
		{
			for(int i=0;i<turnList.length();i++)
			{
				try {
					JSONObject item = turnList.getJSONObject(i);
					// An item without DeductDeposit is skipped, and the remaining items are still
					// subtracted.
					restDeposit = StringUtil.sub(restDeposit, item.getDouble("DeductDeposit"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 审核单据
	 */
	private void auditSaleOrder(String state)
	{
		// Sends the new audit state ("1" audit, "0" un-audit) when the user has audit permission;
		// the reply goes to toggleAuditState.
		if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_AUDIT))
		{
			AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			return;
		}

		String saleNo = BusiUtil.getValue(saleData,SaleModifyDataAdapter.PARAM_SaleNo);
		saleOrderBusiness.setSaleAuditState(saleId, state,saleNo);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Passes the click to the GrowingIO agent before the screen handles it.
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
			case R.id.load_more:
				// Adds the next page of product rows.
				appendProductRows();
				break;
			case R.id.more_btn:
				Button btn = (Button)findViewById(R.id.more_btn);
				((LinearLayout)findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
				break;
			// Unaudited: the edit screen opens after the lock and settled-books checks. Audited: a
			// confirmation precedes the un-audit. With multi-warehouse on, SOB state 2 blocks
			// both.
			case R.id.audit_btn: {
				//控制盘点不能操作
				if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && state == 2) {
					alert("当前为盘点状态，不允许审核/反审核" + saleLabel + "订单");
					return;
				}

				if (!LoginActivity.IsCanEditData) {
					AndroidUtil.showToastMessage(SaleOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return;
				}
				if ("0".equals(auditState)) {
					//已关闭多仓功能而单据本身是多仓单时，提示在转销售页面重新维护仓库信息
					if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && isMultiWarehouse) {
						AndroidUtil.showToastMessage(SaleOrderDetail.this, "系统已关闭多仓功能，您可以在转销售页面重新维护仓库信息", Toast.LENGTH_SHORT);
					}
					openEditSaleOrder();
				} else {
					confirm("确定要反审核这条单据么？", "确定", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							auditSaleOrder("0");
						}
					}, null);
				}
				break;
			}
			// Checks run in order: close permission for this creator and sale user, settled books,
			// then isCanDoBusi. Only then are the bill and write-back states examined.
			case R.id.delete_sale:
                String writeOffDesc = "关闭";
				if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)
				{
                    writeOffDesc = "作废";
				}

				if (!BusiUtil.getWriteOffOtherBillPermForCloseOrder(createUserId, saleUser)) {
					AndroidUtil.showToastMessage(this, "您没有" + writeOffDesc +"该单据的权限", Toast.LENGTH_SHORT);
					break;
				}

				if (!LoginActivity.IsCanEditData) {
					AndroidUtil.showToastMessage(SaleOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return;
				}

				boolean isCanWB = true;
				if(isCanDoBusi()) {
					// Already written back or fully turned orders cannot be closed. Product types
					// other than 0 and 51 get a specific message for a fully turned order.
					if (writeBack.equals("1") || billState.equals("2")) {
						isCanWB = false;
						if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51 && billState.equals("2"))
						{
							AndroidUtil.showToastMessage(this, "该销售订单已转销售，作废销售单后才允许作废该销售订单", Toast.LENGTH_LONG);
							break;
						}
						AndroidUtil.showToastMessage(this, "当前单据已经" + writeOffDesc, Toast.LENGTH_LONG);
					} else if (billState.equals("1") && BusiUtil.getProductType() != 1) {
						isCanWB = false;
						confirm("当前订单存在未转销售的数量，确认要"+writeOffDesc+"订单吗？", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									saleOrderBusiness.writeBackSaleOrder(saleId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}

					// Orders with no special state get the plain close confirmation; success is
					// handled in handle's write-back branch.
					if (isCanWB) {
						confirm("确认" + writeOffDesc + "这条单据么？", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									saleOrderBusiness.writeBackSaleOrder(saleId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
				break;
			case R.id.turn_sale:
				// The button reads 转销售 when audited and 审核 otherwise, so this branch follows
				// auditState exactly as the labels do.
				if("1".equals(auditState))//已审核
				{
					LogUtil.d("1234567",""+saleData);
					// A stopped client blocks turning into a sale until the client is re-enabled.
					if(BusiUtil.getValue(saleData,"ClientIsStop").equals("1")){
						//客户停用
						AndroidUtil.showToastMessage(this, "当前客户已经停用，请启用该客户之后再转销售", Toast.LENGTH_SHORT);
					}else{
						if (!LoginActivity.IsCanEditData) {
							AndroidUtil.showToastMessage(SaleOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							return;
						}
						openTurnSale();
					}
				}
				else
				{
					boolean server_can_connection = JoyinWiseApplication.isServer_can_connection();
					if (!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(SaleOrderDetail.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
						return;
					}
					// Auditing a multi-warehouse order is refused while the system setting is off.
					// With the setting on, an offline server connection also blocks the audit.
					if(isMultiWarehouse && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
					{
						AndroidUtil.showToastMessage(this, "系统已关闭多仓功能，不能审核多仓单据", Toast.LENGTH_LONG);
					}
					else
					{
						if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && !server_can_connection) {
							AndroidUtil.showToastMessage(this, "开启多仓功能后，离线状态下不能审核" + saleLabel + "订单", Toast.LENGTH_SHORT);
						} else
						{
							auditSaleOrder("1");
						}
					}
				}
				break;
		}
	}

	/**
	 * Queries the order again; initFormData appends its lines, so the list, the page counter and
	 * the rows are reset first.
	 */
	private void queryOrderAgain() throws JSONException {
		// Clears the lines, page counter and row views because initFormData only appends; the
		// related-sale list is left as it is.
		saleDetailList.clear();
		pageIndex = 0;
		productListLayout.removeAllViews();
		saleOrderBusiness.querySaleOrderById(saleId, "", "");
	}

	/**
	 * 界面回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//保存成功后需要，重新刷新
		if(1 == requestCode || requestCode == 120 && resultCode == 1)
		{
			// && binds tighter than ||, so any requestCode 1 reloads, while 120 reloads only with
			// resultCode 1.
			saleDetailList.clear();
			pageIndex = 0;
			productListLayout.removeAllViews();
			// Both the order and its related sales are queried again, so both stores are reset.
			turnSaleArray = new JSONArray();

			try {
				saleOrderBusiness.querySaleOrderById(saleId, "", "");
				saleOrderBusiness.queryRelateSale(saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer listener runs only while the screen is visible and is removed in
		// onStop.
		if (sensorManager != null) {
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
	 * Message 10 from the sensor listener opens the help page, unless a help page is already open.
	 */
	Handler handler = new Handler() {

		@Override

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

				case 10:
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;

				default:

					break;

			}

		}

	};

	/**
	 * 摇一摇所执行的动作
	 */
	public void shakeAction()
	{
		// Opens the help page; the sale-order detail module id is added only when billType is 1.
		Intent i = new Intent();
		i.setClass(baseContext, HelpPageActivity.class);
		if (billType == 1) {
			i.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Detail);
		}
		startActivity(i);
	}


	/**
	 * The last loaded order JSON. Print, copy, edit and turn-sale all send it onward as a string.
	 */
	private JSONObject saleData = null;

	/**
	 * Set by the copy button and cleared after the next SOB reply or any failure.
	 */
	private boolean awaitingSobState = false;

	/**
	 * Default printer IP from the server, or empty when none is set or the reply has not arrived.
	 */
	private String printIp = "";

	/**
	 * Inserted into audit alerts; becomes 线上 for online orders.
	 */
	private String saleLabel = "销售";
	/**
	 * 1 is an ordinary order; 2 is forwarded to other screens as an online order and hides the
	 * fraction amount.
	 */
	private int saleType = 1;
	/**
	 * Set once by initFormData and never cleared, so it stays true across reloads.
	 */
	private boolean isMultiWarehouse = false;

	/**
	 * Created in initViews and used by queryWarehousePerm for the server permission check.
	 */
	private FinanacialManagementBusiness financeBusiness = null;

	private String fontSizeEnlarge = "0";		//默认不开启字体调大
}
