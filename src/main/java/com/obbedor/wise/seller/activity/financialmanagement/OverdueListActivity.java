/*
 * Shows a paged list of one contact's overdue receivable records and opens a detail screen for
 * each record the user taps. onCreate calls initViews, which reads the contact, branch, total
 * amount and period date from the launching Intent. query then asks SalesProfitBusiness for a page
 * of records. handle receives the response, turns its payload into the row list that addData
 * loads, and refreshes the total label. Title-bar buttons, each shown only when the matching
 * permission is granted, start a new-receipt screen or a bill-sharing screen with the same Intent
 * values.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.activity.share.SendBillTimeActivity;
import com.obbedor.wise.seller.adapter.OverdueAdapter;
import com.obbedor.wise.seller.adapter.PurchasedListDataAdapter;
import com.obbedor.wise.seller.adapter.ReturnedSaleListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleListDataAdapter;
import com.obbedor.wise.seller.business.SalesProfitBusiness;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OverdueListActivity extends BaseListActivity {
	private TitleBarView titleBar;
	private String contactId;
	/**
	 * Request helper bound to this activity; handle tells its responses apart by action name.
	 */
	private SalesProfitBusiness salesProfitBusiness = new SalesProfitBusiness(this);
	/**
	 * The "total" object from the latest successful list response, replaced on every page.
	 */
	private JSONObject totalJson;
	private String contactCode;
	private String contactName;
	private String branchId;
	private String accountPeriodDate;
	/**
	 * Outstanding amount taken from totalJson on every page and used for the total label.
	 */
	private String totalCurrentArrears;
	private String allAmt;
	private String currentArrears = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // initViews must run first, because query chooses its request form from accountPeriodDate,
	    // which initViews sets.
	    initViews();
	    query();
	}
	
	private void initViews(){
		contactId = getIntent().getStringExtra("ContactId");
		contactCode = getIntent().getStringExtra("ContactCode");
		contactName = getIntent().getStringExtra("ContactName");
		branchId = getIntent().getStringExtra("BranchId");
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		allAmt = getIntent().getStringExtra("AllAmt");
		
		titleBar.setTitle("逾期欠款");
		currentArrears = getIntent().getStringExtra("currentarrears");
		// The add-receipt button exists only when the receive menu grants the receive permission;
		// otherwise the title bar has no first right button.
		if(BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_REC)){
			titleBar.setBtnRightFirst(R.drawable.title_add_btn, new View.OnClickListener(){

				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					Intent it = new Intent(baseAct, ReceiveAddActivity.class);
					it.putExtra("is_pay", false);
					it.putExtra("ContactId", contactId);
					it.putExtra("TotalAmt",allAmt);
				    it.putExtra("ContactName",contactName);
				    it.putExtra("BranchId", branchId);
				    // This field is read at click time, so it holds the value assigned at the end
				    // of initViews, not the value it had when the listener was built.
				    it.putExtra("AccountDate", accountPeriodDate);
					it.putExtra("IsNotShare",getIntent().getBooleanExtra("IsNotShare",false));
					it.putExtra("IsFromOverdueActivity", true);
					startActivityForResult(it,1);
				}
				
			},"新增收款");
		}
		
		if(BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_SEND_BILL)){
			titleBar.setBtnRightSecond(R.drawable.title_share_btn, new View.OnClickListener(){
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					// A demo login may not share bills, so only a long toast is shown.
					if(LoginActivity.login_flag){
						AndroidUtil.showToastMessage(OverdueListActivity.this,"当前为演示帐号，不能分享账单",Toast.LENGTH_LONG);
					}else{
						Intent it = new Intent(baseAct,SendBillActivity .class);
						it.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
						it.putExtra("EndDate", accountPeriodDate);
						it.putExtra("ClientName", contactName);
						it.putExtra("ClientId", contactId);
						it.putExtra("ClientCode", contactCode);
						it.putExtra("isoverduepay", true);
						// OverdueDay falls back to 1 when the extra is missing, the same default
						// the label below uses.
						it.putExtra("OverdueDay", getIntent().getIntExtra("OverdueDay",1));
						it.putExtra("RadType", 1);
						it.putExtra("classType", SendBillTimeActivity.class.getName());
						startActivity(it);
					}
				}
				
			},"分享");
		}
		// When the period date is empty or missing, the label reads "全部". Otherwise it shows the
		// date and the overdue days, for example a date and 30 days giving "<date>之前，已逾期30天".
		accountPeriodDate = getIntent().getStringExtra("AccountPeriodDate");
		if(StringUtil.isStringNotEmpty(accountPeriodDate)){
			int overduedays = getIntent().getIntExtra("OverdueDay",1);
			((TextView) findViewById(R.id.tv_overdue)).setText(accountPeriodDate+"之前，已逾期" + overduedays + "天");
		}else{
			((TextView) findViewById(R.id.tv_overdue)).setText("全部");
		}
	}
	
	@Override
	public int getLayout() {
		return R.layout.overdue_list;
	}

	@Override
	public void query() {
		try {
			String relatedId = "";
			// relatedId stays the empty string unless the Intent carries the extra. It is also
			// passed on when the extra is empty.
			if(getIntent().hasExtra("RelatedId")){
				relatedId = getIntent().getStringExtra("RelatedId");
			}
			// With no period date, the shorter overload is used. With a date, "1" and the date are
			// inserted before relatedId. The arguments are positional strings, so their order
			// matters.
			if(StringUtil.isStringEmpty(accountPeriodDate)){
				salesProfitBusiness.queryReceivePayAdd("1","","", "1", contactId,
						"", "", "", "", "", "", "",
						"", curPageIndex,
						APPConstants.PageMiddleSize,relatedId,"1");
			}else{
				salesProfitBusiness.queryReceivePayAdd("1","","", "1", contactId,
						"", "", "", "", "", "", "",
						"", curPageIndex,
						APPConstants.PageMiddleSize,"1", accountPeriodDate,relatedId,"1");
			}

		} catch (JSONException e) {
			// A request-building error is only printed, and super.query still runs afterwards.
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The adapter renders listData, the row list that addData fills.
		return new OverdueAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		listItemKey.add(OverdueAdapter.PARAM_Date);
		listItemKey.add(OverdueAdapter.PARAM_BusinessCode);
		listItemKey.add(OverdueAdapter.PARAM_CurrentaArrears);
		listItemKey.add(OverdueAdapter.PARAM_PayMent);
		listItemKey.add(OverdueAdapter.PARAM_FavAmt);
		listItemKey.add(OverdueAdapter.PARAM_ThisWoAmt);
		listItemKey.add(OverdueAdapter.PARAM_Receivables);
		listItemKey.add(OverdueAdapter.PARAM_BusinessType);
		listItemKey.add(OverdueAdapter.PARAM_BusinessId);
		listItemKey.add(OverdueAdapter.PARAM_WriteBack);
		listItemKey.add(OverdueAdapter.PARAM_BusinessUserId);
		listItemKey.add(OverdueAdapter.PARAM_BranchId);
		// The last key is the amount field of the synthetic offset row that handle builds.
		// onItemClick also uses it to recognise that row.
		listItemKey.add("OffsetAmt");
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// Taps are ignored while refreshing, past the end of the list, on the offset row and on
		// header rows marked with PARAM_ShowHead.
		if(!getIsRefreshing() && position < listData.size() && !listData.get(position).containsKey("OffsetAmt") 
				&& !listData.get(position).containsKey(BusinessData.PARAM_ShowHead)){
			// Another user's record opens only if BusiUtil allows it for this record's id, owner
			// and branch. Otherwise a toast is shown and nothing starts.
			if(!BusiUtil.getLocalUserCanLookOtherBill(listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString(),
					listData.get(position).get(OverdueAdapter.PARAM_BusinessUserId).toString(),
					listData.get(position).get(OverdueAdapter.PARAM_BranchId).toString())){
				AndroidUtil.showToastMessage(baseContext, "对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
				return;
			}
			
			// Type 2 or 21 opens a sale screen and 3 the SaleReturnDetail action. 5 and 6 open the
			// purchase and purchase-return actions, and 4 and 7 the receive/pay screen. Any other
			// type, including the offset row's 9999, returns without starting anything.
			int businessType = StringUtil.StringToInt(listData.get(position).get(OverdueAdapter.PARAM_BusinessType).toString());
			Intent intent = new Intent();
			switch(businessType){
				case 21:
				case 2:
					String saleId = listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString();
					String writeBack = listData.get(position).get(OverdueAdapter.PARAM_WriteBack).toString();
					String saleNo = listData.get(position).get(OverdueAdapter.PARAM_BusinessCode).toString();
					// 21 is a sale order, 2 a sale
					if(businessType == 21){
						intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
					}else{
						intent.setAction(WiseActions.SaleDetail_Action);
					}
					intent.putExtra("SaleId",saleId);
					intent.putExtra("canNotDel", true);
					intent.putExtra("WriteBack",writeBack);
					intent.putExtra("SaleNo", saleNo);
					break;
				case 3:
					intent.setAction(WiseActions.SaleReturnDetail_Action);
					// String.valueOf turns a missing id into the text "null" instead of throwing.
					intent.putExtra("ReturnId", String.valueOf(listData.get(position).get(OverdueAdapter.PARAM_BusinessId)).toString());
					intent.putExtra(ReturnedSaleListDataAdapter.PARAM_SaleNo, String.valueOf(listData.get(position).get(OverdueAdapter.PARAM_BusinessCode)));
					break;
				case 5:
					intent.setAction(WiseActions.BuyDetail_Action);
					intent.putExtra("BuyId", listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString());
					intent.putExtra("WriteBack", String.valueOf(listData.get(position).get(SaleListDataAdapter.PARAM_WriteBack)));
					intent.putExtra(PurchasedListDataAdapter.PARAM_IOState,"");
					break;
				case 6:
					String returnId = listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString();
					intent.setAction(WiseActions.BuyReturnDetail_Action);
					intent.putExtra("ReturnId", returnId);
					intent.putExtra(PurchasedListDataAdapter.PARAM_IOState,"");
					break;
				case 7:
					String busi_id = listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString();
					intent.setAction(WiseActions.ReceivePayAdd_Action);
					intent.putExtra("BusiId", busi_id);
					intent.putExtra("is_pay", false);
					break;
				case 4:
					String busiId = listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString();
					intent.setAction(WiseActions.ReceivePayAdd_Action);
					intent.putExtra("BusiId", busiId);
					intent.putExtra("WriteBack", listData.get(position).get(OverdueAdapter.PARAM_WriteBack).toString());
					intent.putExtra("is_pay", false);
					break;
				default:
					return;
			}
			// Every detail screen started from here gets ReceivePay set to true.
			intent.putExtra("ReceivePay",true);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses are not consumed, so the list's default handling goes on.
		return false;
	}

	/**
	 * Whether the offset row (type 9999) is already in the loaded list.
	 */
	private boolean hasOffsetRow(){
		// The type goes through String.valueOf, so 9999 matches whether the row stores it as text
		// or as a number.
		for(Map<String, Object> item : listData){
			if("9999".equals(String.valueOf(item.get(OverdueAdapter.PARAM_BusinessType))))
				return true;
		}
		return false;
	}

	@Override
	public void handle(Object result, MessageType methodIdentify) {
		try{
			// Results that are not BusinessData are ignored.
			if(result instanceof BusinessData){
				BusinessData rspData = (BusinessData) result;
				if(rspData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if(SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.equals(rspData.getActionName())){
						// The offset row is appended only when write-off is disabled and a
						// non-empty RelatedId was passed, once per loaded list. Its type 9999
						// matches no case in onItemClick.
						if(!UserLoginInfo.getInstances().getIsOpenWriteOff() && getIntent().hasExtra("RelatedId") && StringUtil.isStringNotEmpty(getIntent().getStringExtra("RelatedId"))
								&& !hasOffsetRow()){
							// The offset amount is supplieroffset formatted to MoneyDecimalDigits.
							// The date column carries the "抵消欠款" caption in place of a date.
							JSONObject data = new JSONObject();
							data.put("OffsetAmt", StringUtil.parseMoneySplitView(rspData.getData()
									.getJSONObject(BusinessData.PARAM_DATA).getString("supplieroffset"), BaseActivity.MoneyDecimalDigits));
							data.put(OverdueAdapter.PARAM_Date,"抵消欠款");
							data.put(OverdueAdapter.PARAM_BusinessType,"9999");
							// The row is appended to the end of this response's list, so it
							// arrives with the page that addData loads next.
							rspData.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("list").put(data);
						}
						// The total must be read before the next steps replace PARAM_DATA with the
						// bare list array, because the "total" object is lost after that.
						this.totalJson = rspData.getData().
						getJSONObject(BusinessData.PARAM_DATA).getJSONObject("total");
						String supplierOffset = BusiUtil.getValue(rspData.getData().getJSONObject(BusinessData.PARAM_DATA), "supplieroffset");

						// addData expects PARAM_DATA to be the row array, so the wrapper object is
						// replaced by its "list".
						rspData.getData().put(BusinessData.PARAM_DATA,rspData.getData().
								getJSONObject(BusinessData.PARAM_DATA).getJSONArray("list"));

						addData(rspData, OverdueAdapter.PARAM_Date);
						// Example: currentarrears 500, a non-empty RelatedId and supplieroffset
						// 120 give 380, shown formatted to MoneyDecimalDigits. Without a RelatedId
						// the offset is 0 and 500 is shown.
						totalCurrentArrears = BusiUtil.getValue(totalJson,"currentarrears");
						// As the customer's detail shows it: less what the related supplier's debt offsets.
						double offset = StringUtil.isStringNotEmpty(getIntent().getStringExtra("RelatedId")) ? StringUtil.strToDouble(supplierOffset) : 0;
						((TextView)findViewById(R.id.tv_total)).setText(StringUtil.parseMoneySplitView(StringUtil.doubleToString(
								StringUtil.sub(StringUtil.strToDouble(totalCurrentArrears), offset)), BaseActivity.MoneyDecimalDigits));
					}else if(SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate.equals(rspData.getActionName())){

					}
				}else if(SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.equals(rspData.getActionName())
						&& BusinessData.TimeOutCode.equals(rspData.getData().
								getString(BusinessData.RequstState))){
					// On a list-query timeout, confirming makes the list visible again, hides the
					// no-data view and refreshes. Cancelling only records the click.
					confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							mPullDownView.setVisibility(View.VISIBLE);
							llNoDataRoot.setVisibility(View.GONE);
							onRefresh();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
						}
					});
				}else{
					// Any other failure, including a non-timeout failure of the list query, shows
					// the server's message in a dialog.
					sendMessageToActivity(rspData.getData()
							.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			// JSON errors are only printed. Steps that already ran, such as appending the offset
			// row, are not undone, and later steps are skipped.
			e.printStackTrace();
		}
	}
}
