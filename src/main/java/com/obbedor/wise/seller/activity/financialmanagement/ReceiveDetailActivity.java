/*
 * Shows one contact's debt detail, either a customer's receivable or a supplier's payable, chosen
 * by the "is_pay" extra. setupViews checks view permission, wires the title-bar buttons and a
 * sliding date-filter menu, then fills the rows from the "DetailInfo" JSON through setFormData.
 * Later refreshes go through query, and server replies come back to handle as BusinessData,
 * dispatched by action name. The overdue panel runs a chain of requests: customer detail, then the
 * overdue pay date, then the arrears total. Returning from any activity started for a result
 * re-runs query, and a shake seen by the accelerometer listener opens the help page.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.clearance.ClearanceListActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierDetailActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.share.SendBillTimeActivity;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.money.recivepay.OffsetAmtDetailActivity;
import com.obbedor.wise.seller.money.recivepay.ReceivePayAddedListActivity;
import com.obbedor.wise.seller.order.contacts.CustomSupplierOrderDetailActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应收账款详细信息
 *
 */
public class ReceiveDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Read from the "ContactId" extra after the title-bar listeners are built; those listeners
	 * read it only when clicked, so it is set by then.
	 */
	private String contactId;
	private TitleBarView titleBar;
	FinanacialManagementBusiness financialBusiness = null;
	/**
	 * totalAmt, branchId and isShared are filled by setFormData; the empty defaults let
	 * isShared.equals run even if that never happens.
	 */
	String totalAmt = "";
	String branchId = "";
	String isShared = "";
	/**
	 * Parsed from the "DetailInfo" extra; the add buttons read its "IsStop" flag at click time.
	 */
	private JSONObject detailInfo;
	/**
	 * Business date range from the detail data; the share button falls back to "1900-01-01" and
	 * today's date when these are empty.
	 */
	private String startBusiDate = "";
	private String endBusiDate = "";
	/**
	 * True selects supplier/payable mode, which changes the permission menu id, row labels, the
	 * JSON keys read in handle and the type "2" instead of "1" sent by query.
	 */
	private boolean isPay = false;
	/**
	 * The account-period fields come from the customer-detail reply; accountDay is the computed
	 * due date and overdueDays the day count from it to now.
	 */
	private String accountStartDate;
	private String accountDate;
	private String accountPeriod;
	private int overdueDays;
	private Date accountDay;
	/**
	 * Given to the sensor listener in onCreate; message code 10 triggers shakeAction unless
	 * IsOpenHelpPage is set.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				if (!IsOpenHelpPage) {
					shakeAction();
				}
				break;
			}
		}
	};
	/**
	 * The current filter range, kept as strings and compared with compareTo, which orders
	 * correctly only for equal-length, zero-padded dates in the "1900-01-01" form.
	 */
	private String startDate = "";
	private String endDate = "";
	private String clientCode;
	private String contactName;
	/**
	 * Set from the overdue pay-date reply, or to "" when the customer has no active account
	 * period; passed on to OverdueListActivity.
	 */
	private String accountPeriodDate = "";
	/**
	 * Raw, unformatted total set only by the query reply, so it stays null until query has
	 * returned once.
	 */
	private String allAmt;
	/**
	 * Gates the overdue-row click; set once the overdue chain has sent its arrears request.
	 */
	private boolean hasOverdue = false;
	/**
	 * From "RelateId"; when non-empty the offset row is shown and the supplier offset is
	 * subtracted from current arrears.
	 */
	private String relatedId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is created before the layout; it is registered in onResume and removed in
		// onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.receive_pay_detail_list);
		setupViews();
	}


	private void setupViews() {
		financialBusiness = new FinanacialManagementBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		// Payable mode relabels the rows and checks the payable menu's view permission; receivable
		// mode checks the receivable menu's.
		isPay = getIntent().getBooleanExtra("is_pay",false);
		if(isPay){
			if (!BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_VIEW)){
				// Without view permission a toast is shown and finish is requested.
				AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm),
						Toast.LENGTH_LONG);
				finish();
			}
			MenuView addedAmtView = (MenuView)findViewById(R.id.added_amt);
			MenuView returnedAmtView = (MenuView)findViewById(R.id.returned_amt);
			returnedAmtView.setLabel("支付欠款");
			addedAmtView.setLabel("增加应付欠款");
			titleBar.setTitle("供应商欠款详细");
			((FormEditText)findViewById(R.id.all_amt)).setLabel("应付欠款");
		} else {
			if (!BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(baseContext,getResources().getString(R.string.no_perm),
						Toast.LENGTH_LONG);
				finish();
			}
			titleBar.setTitle("客户欠款详细");
		}

		// The add-payment button appears only with PERM_PAY on the payable menu.
		if(isPay && BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_PAY))
			titleBar.setBtnRightFirst(R.drawable.title_add_btn,
				new OnClickListener() {
					public void onClick(View v) {
						// Blocked while the account set is closed for edits.
						if(!LoginActivity.IsCanEditData){
							AndroidUtil.showToastMessage(ReceiveDetailActivity.this,
									"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
							return;
						}
						// A stopped contact ("IsStop" equals "1") cannot get a new payment.
						if(BusiUtil.getValue(detailInfo, "IsStop").equals("1")){
							AndroidUtil.showToastMessage(ReceiveDetailActivity.this,
									"当前供应商已停用，请启用该供应商后再进行付款。",Toast.LENGTH_SHORT);
							return;
						}
						// Request code 1; onActivityResult reloads the totals when this screen
						// returns.
						Intent intent = new Intent(baseAct,ReceiveAddActivity.class);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("is_pay", isPay);
						intent.putExtra("ContactId", contactId);
						intent.putExtra("TotalAmt", totalAmt);
						intent.putExtra("ContactName",contactName);
						// IsNotShare is true only when IsShared is exactly "0".
						intent.putExtra("IsNotShare",isShared.equals("0"));
						startActivityForResult(intent, 1);
					}
				}, "新增付款");

		if(!isPay && BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_REC))
			titleBar.setBtnRightFirst(R.drawable.title_add_btn,
				new OnClickListener() {
					public void onClick(View v) {
						if(!LoginActivity.IsCanEditData){
							AndroidUtil.showToastMessage(ReceiveDetailActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
							return;
						}
						if(BusiUtil.getValue(detailInfo, "IsStop").equals("1")){
							AndroidUtil.showToastMessage(ReceiveDetailActivity.this,"当前客户已停用，请启用该客户后再进行收款。",Toast.LENGTH_SHORT);
							return;
						}
						Intent intent = new Intent(baseAct,ReceiveAddActivity.class);
						intent.putExtra("is_pay", isPay);
						intent.putExtra("ContactId", contactId);
						intent.putExtra("TotalAmt", totalAmt);
						intent.putExtra("ContactName",contactName);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("IsNotShare",isShared.equals("0"));
						startActivityForResult(intent, 1);
					}
				}, "新增收款");

		// Sharing a bill is only offered in receivable mode with PERM_SEND_BILL.
		if(!isPay && BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_SEND_BILL))
			titleBar.setBtnRightSecond(R.drawable.title_share_btn,
				new OnClickListener() {
					public void onClick(View v) {
						// Demo logins cannot share bills.
						if(LoginActivity.login_flag){
							AndroidUtil.showToastMessage(ReceiveDetailActivity.this, "当前为演示帐号，不能分享账单",Toast.LENGTH_LONG);
							return;
						}
						Intent intent = new Intent(baseAct,SendBillTimeActivity.class);
						// An empty business range becomes "1900-01-01" through today, so the bill
						// covers all history.
						intent.putExtra("StartDate", StringUtil.isStringEmpty(startBusiDate)
								?"1900-01-01":startBusiDate);
						intent.putExtra("EndDate", StringUtil.isStringEmpty(endBusiDate)
								?StringUtil.toDateStr(new Date()):endBusiDate);
						intent.putExtra("ClientName",contactName);
						intent.putExtra("ClientId",contactId);
						intent.putExtra("ClientCode",clientCode);
						startActivity(intent);
					}
				}, "分享");

		contactId = getIntent().getStringExtra("ContactId");
				
		findViewById(R.id.contact_info).setOnClickListener(this);
		
		// The sliding menu holds the start/end date pickers used by query.
		slidingMenu = initSlidingMenu(R.layout.client_receive_list_menu);
		menuroot = slidingMenu.getMenu();
		menuroot.findViewById(R.id.finish_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Rejects the range when startDate sorts after endDate (compareTo positive),
				// before any request is made.
				startDate = ((SearchDropDownView)menuroot.
						findViewById(R.id.start_date)).getText();
				endDate = ((SearchDropDownView)menuroot.
						findViewById(R.id.end_date)).getText();
		    	if(StringUtil.isStringNotEmpty(startDate)&&StringUtil.isStringNotEmpty(endDate)&&
	    			startDate.compareTo(endDate)>=1){
	    			alert("开始日期不能大于结束日期");
	    			return;
	    		}
				// query reads the same picker fields again, then the menu is toggled closed.
				query();
				slidingMenu.toggle();
			}
		});
		// Clearing only empties the pickers; totals change only after the finish button runs
		// query.
		menuroot.findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((SearchDropDownView)menuroot.findViewById(R.id.start_date)).setText("");
				((SearchDropDownView)menuroot.findViewById(R.id.end_date)).setText("");
			}
		});

		// The overdue panel needs the "HasOverdue" extra, account periods switched on and an
		// editable account set; the customer-detail request starts the chain continued in handle.
		if (getIntent().hasExtra("HasOverdue") && UserLoginInfo.getInstances().getIsOpenAccountPeriod() &&
				LoginActivity.IsCanEditData) {
			findViewById(R.id.ll_overdue).setVisibility(View.VISIBLE);
			RelativeLayout rlOverdue = (RelativeLayout) findViewById(R.id.rl_overdue);
			rlOverdue.setOnClickListener(this);
			try {
				new CustomBusiness(this).queryCustomDetail(contactId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The filter button exists only in receivable mode.
		if(!isPay)
			titleBar.setBtnRightThird(R.drawable.title_filter_btn,
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						slidingMenu.showMenu();
					}}, "筛选");
		
		// Preset dates are written into the pickers because query reads its range back from them.
		if(getIntent().hasExtra("StartDate")){
			startDate = getIntent().getStringExtra("StartDate");
			((SearchDropDownView)menuroot.
					findViewById(R.id.start_date)).setText(startDate);
		}
		
		if(getIntent().hasExtra("EndDate")){
			endDate = getIntent().getStringExtra("EndDate");
			((SearchDropDownView)menuroot.
					findViewById(R.id.end_date)).setText(endDate);
		}

		// Runs before setFormData so the label and startDate match the preset range; setFormData
		// picks "InitAmt" or "pastamt" by whether startDate is empty.
		refreshTimeLabel();
		try {
			// A missing or malformed "DetailInfo" is only logged, leaving the rows unfilled.
			detailInfo = new JSONObject(getIntent().getStringExtra("DetailInfo"));
			setFormData(detailInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		MenuView offset_amt = (MenuView) findViewById(R.id.offset_amt);
		if (BusiUtil.getProductType() == 51) {
			offset_amt.setTip("由于核销导致的欠款变动部分\n您可以在订货佳网页端查询核销明细");
		}

		// With write-off off, the offset row becomes a tappable entry to the offset detail; with
		// it on, the row shows no arrow and onClick ignores it.
		if(!UserLoginInfo.getInstances().getIsOpenWriteOff()) {
			offset_amt.setLabel("抵消欠款");
			offset_amt.isShowArrow(true);
			offset_amt.setTipGone();
		} else {
			offset_amt.isShowArrow(false);
		}
	}

	/**
	 * Four cases by which ends are set: none, start only, end only, both; the opening-amount label
	 * changes with them, but only the empty case relabels it in payable mode.
	 */
	private void refreshTimeLabel() {
		TextView tvTime = (TextView) findViewById(R.id.tv_time);
		if (StringUtil.isStringEmpty(startDate) && StringUtil.isStringEmpty(endDate)) {
			tvTime.setText("全部");
			((MenuView) findViewById(R.id.init_amt)).setLabel("期初欠款");
		} else if (StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringEmpty(endDate)) {
			tvTime.setText(startDate+"之后");
			if (!isPay)
				((MenuView) findViewById(R.id.init_amt)).setLabel("上期结余");
		} else if (StringUtil.isStringEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)) {
			tvTime.setText(endDate+"之前");
			if (!isPay)
				((MenuView) findViewById(R.id.init_amt)).setLabel("期初欠款");
		} else {
			tvTime.setText(startDate+"至"+endDate);
			if (!isPay)
				((MenuView) findViewById(R.id.init_amt)).setLabel("上期结余");
		}
	}

	/**
	 * Requests page 1 of the summary for this one contact and range; the reply is handled under
	 * ACT_QueryReceivePayables.
	 */
	public void query(){
		startDate = ((SearchDropDownView)menuroot.
				findViewById(R.id.start_date)).getText();
		endDate = ((SearchDropDownView)menuroot.
				findViewById(R.id.end_date)).getText();

		// Same start-after-end check as the menu's finish button, because onActivityResult calls
		// query directly.
		if(StringUtil.isStringNotEmpty(startDate)&&StringUtil.isStringNotEmpty(endDate)&&
				startDate.compareTo(endDate)>=1){
			alert("开始日期不能大于结束日期");
			return;
		}

		refreshTimeLabel();

		try {
			financialBusiness.queryReceivePayables("1", branchId, "1", "", "", isPay ? "2" : "1", "", 1,
					APPConstants.PageMiddleSize, "", startDate, endDate, "", contactId, "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object sender, MessageType type) {
		try {
			if (sender instanceof BusinessData) {
				BusinessData busiData = (BusinessData) sender;
				// A failed reply shows its RP_Message in a dialog, whatever the action.
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.equals(busiData.getActionName())) {
						// The overdue amount is current arrears minus the supplier offset, e.g.
						// 1200.50 − 200 gives 1000.50, then money-formatted; without relatedId the
						// offset is 0.
						JSONObject totals = busiData.getData().getJSONObject(BusinessData.PARAM_DATA)
								.getJSONObject("total");
						double currentarrears = StringUtil.strToDouble(totals.getString("currentarrears"));
						double supplieroffset;
						if (StringUtil.isStringNotEmpty(relatedId))
							supplieroffset = StringUtil.strToDouble(busiData.getData().getJSONObject(BusinessData.PARAM_DATA)
								.getString("supplieroffset"));
						else
							supplieroffset = 0;
						((TextView) findViewById(R.id.tv_overdue)).setText(StringUtil
								.parseMoneySplitView(StringUtil.doubleToString(StringUtil.sub(currentarrears,
										supplieroffset)),MoneyDecimalDigits));
					} else if (FinanacialManagementBusiness.ACT_QueryReceivePayables.equals(busiData.getActionName())){
						// Only the first list entry is used; the keys mirror setFormData but are
						// lowercase, with "initamt" or "pastamt" chosen by startDate again.
						JSONObject json = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).
								getJSONArray("list").getJSONObject(0);
						((MenuView) findViewById(R.id.init_amt)).setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(json,
								StringUtil.isStringEmpty(startDate) ? "initamt" : "pastamt"),MoneyDecimalDigits),
								getResources().getColor(R.color.detail_content));
						((MenuView) findViewById(R.id.added_amt)).setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(json,
								isPay ? "totalpaymentamt" : "totalreceiveamt"),MoneyDecimalDigits),
								getResources().getColor(R.color.detail_content));
						((MenuView) findViewById(R.id.returned_amt)).setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(json,
								isPay ? "totalpaymentamted" : "totalreceiveamted"),MoneyDecimalDigits),
								getResources().getColor(R.color.detail_content));
						((MenuView) findViewById(R.id.preferential_amt)).setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(json,
								"totalfavamt"), MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
						((MenuView) findViewById(R.id.offset_amt)).setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(json,
								"offsetArrears"),MoneyDecimalDigits),getResources().getColor(R.color.detail_content));
						((FormEditText)findViewById(R.id.all_amt)).setText(StringUtil.parseMoneySplitView(BusiUtil.getValue(json,
								isPay ? "payables" : "receivables"),MoneyDecimalDigits));
						// Kept unformatted for OverdueListActivity, unlike the displayed text.
						allAmt = BusiUtil.getValue(json, isPay ? "payables" : "receivables");
					} else if (SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate.equals(busiData.getActionName())) {
						JSONObject overdueData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						accountPeriodDate = overdueData.getString("accountperioddate");
						Date current = new Date();
						// Due date derived from the account period, then overdueDays counted from
						// it to now.
						accountDay = accumulateAccountDay(accountStartDate, accountPeriod, accountDate,accountPeriodDate);
						overdueDays = DateUtil.daysBetween(accountDay, current);
						((TextView) findViewById(R.id.tv_date)).setText(accountPeriodDate + "之前，已逾期" + overdueDays + "天");
						((TextView) findViewById(R.id.tv_date1)).setText("一");
						findViewById(R.id.tv_date).setVisibility(View.VISIBLE);
						findViewById(R.id.tv_date1).setVisibility(View.INVISIBLE);
						((TextView) findViewById(R.id.tv_overdue_label)).setTextColor(getResources().getColor(R.color.detail_content));
						// Asks for arrears up to accountPeriodDate, with relatedId so the reply
						// carries the supplier offset.
						new SalesProfitBusiness(this).queryReceivePayAdd(
								"1", "", "", "1", contactId, "", "", "", "", "", "", "", "", 1,
								APPConstants.PageMiddleSize, "1", accountPeriodDate, relatedId,"");
						hasOverdue = true;
					} else if (CustomBusiness.ACT_QueryCustomDetail.equals(busiData.getActionName())) {
						JSONObject param = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						// The account-period path needs an "APId" and IsDelAP of "0"; otherwise
						// arrears are requested with no period date.
						if (param.has("APId") && param.getString("IsDelAP").equals("0")) {
							accountStartDate = param.getString("StartDate");
							accountDate = param.getString("AccountDate");
							accountPeriod = param.getString("Period");
							queryOverDuePayDate();
						} else {
							accountPeriodDate = "";
							new SalesProfitBusiness(this).queryReceivePayAdd(
									"1", "", "", "1", contactId, "", "", "", "", "", "", "", "", 1,
									APPConstants.PageMiddleSize, "","");
							hasOverdue = true;
						}
					}

				} else {
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Caches contact fields used by the buttons and intents, then fills and locks the display
     * rows; it reads mixed-case keys, unlike the query reply.
     */
    public void setFormData(JSONObject data){
    	// With no start date the opening amount is "InitAmt", otherwise the carried-over
    	// "pastamt".
    	String initamt = BusiUtil.getValue(data, StringUtil.isStringEmpty(startDate)?"InitAmt":"pastamt");
    	String addAmt = BusiUtil.getValue(data, "AddAmt");
    	String totalAmted = BusiUtil.getValue(data, "TotalAmted");
    	String favAmt = BusiUtil.getValue(data, "FavAmt");
    	String countAmt = BusiUtil.getValue(data, "CountAmt");
    	totalAmt = BusiUtil.getValue(data, "totalAmt");
    	relatedId = BusiUtil.getValue(data, "RelateId");
		contactName = BusiUtil.getValue(data, "Name");
		clientCode = BusiUtil.getValue(data, "Code");
    	String LinkMan = BusiUtil.getValue(data, "LinkMan");
    	String Tel = BusiUtil.getValue(data, "Tel");
		isShared = BusiUtil.getValue(data, "IsShared");
		startBusiDate = BusiUtil.getValue(data,"startBusiDate");
		endBusiDate = BusiUtil.getValue(data,"endBusiDate");
		branchId = BusiUtil.getValue(data,"BranchId");

		TextView nameTV = (TextView)findViewById(R.id.name);
		TextView linkManTV = (TextView)findViewById(R.id.link_man);
		TextView linkTelTV = (TextView)findViewById(R.id.link_tel);
		
		MenuView initamtMV = (MenuView)findViewById(R.id.init_amt);
		MenuView addAmtMV = (MenuView)findViewById(R.id.added_amt);
		MenuView totalAmtedMV = (MenuView)findViewById(R.id.returned_amt);
		MenuView favAmtMV = (MenuView)findViewById(R.id.preferential_amt);
		MenuView countAmtMV = (MenuView)findViewById(R.id.offset_amt);
		// The offset row is shown when write-off is on or the contact has a related id; the relate
		// icon only in the second case without write-off.
		if (UserLoginInfo.getInstances().getIsOpenWriteOff() || StringUtil.isStringNotEmpty(relatedId)) {
			countAmtMV.setVisibility(View.VISIBLE);
		}

		if (StringUtil.isStringNotEmpty(relatedId) && !UserLoginInfo.getInstances().getIsOpenWriteOff())
			findViewById(R.id.relate_icon).setVisibility(View.VISIBLE);

		FormEditText totalAmtTV = (FormEditText)findViewById(R.id.all_amt);
		// These rows open the detail lists in onClick.
		addAmtMV.setOnClickListener(this);
		favAmtMV.setOnClickListener(this);
		countAmtMV.setOnClickListener(this);
		totalAmtedMV.setOnClickListener(this);
		
		nameTV.setText(contactName);
		linkManTV.setText(StringUtil.replaceNullStr(LinkMan));
		linkTelTV.setText(StringUtil.replaceNullStr(Tel));

		initamtMV.setTips(StringUtil.parseMoneySplitView(initamt,MoneyDecimalDigits),
				getResources().getColor(R.color.detail_content));
		addAmtMV.setTips(StringUtil.parseMoneySplitView(addAmt,MoneyDecimalDigits),
				getResources().getColor(R.color.detail_content));
		totalAmtedMV.setTips(StringUtil.parseMoneySplitView(totalAmted,MoneyDecimalDigits),
				getResources().getColor(R.color.detail_content));
		favAmtMV.setTips(StringUtil.parseMoneySplitView(favAmt,MoneyDecimalDigits),
				getResources().getColor(R.color.detail_content));
		totalAmtTV.setText(StringUtil.parseMoneySplitView(totalAmt,MoneyDecimalDigits));
		countAmtMV.setTips(StringUtil.parseMoneySplitView(countAmt,MoneyDecimalDigits),
				getResources().getColor(R.color.detail_content));
		
		initamtMV.setState(false,false);
		initamtMV.isShowArrow(false);
		addAmtMV.setState(false, false);
		totalAmtedMV.setState(false, false);
		favAmtMV.setState(false, false);
		totalAmtTV.setState(false,false);
		countAmtMV.setState(false, false);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.contact_info:
				intent = new Intent();
				// For product type 51 in receivable mode the contact opens the order detail;
				// otherwise the plain contact detail.
				if(BusiUtil.getProductType() == 51 && !isPay)
					intent.setClass(baseAct, CustomSupplierOrderDetailActivity.class);
				else
					intent.setClass(baseAct,CustomSupplierDetailActivity.class);
				intent.putExtra("Id",contactId);
				intent.putExtra("is_custom",!isPay);
				intent.putExtra("TotalAmt",totalAmt);
				baseAct.startActivity(intent);
				break;
			case R.id.added_amt:
				intent = new Intent();
				intent.putExtra("ContactId",contactId);
				intent.putExtra("is_pay", isPay);
				intent.putExtra("ContactName",contactName);
				intent.putExtra("Type", "1");
				intent.putExtra("StartDate",startDate);
				intent.putExtra("EndDate",endDate);
				intent.setClass(this,ReceivePayAddedListActivity.class);
				// Request code 2 reloads on return; the preferential row uses startActivity, so it
				// does not.
				startActivityForResult(intent,2);
				break;
			case R.id.returned_amt:
				intent = new Intent();
				intent.putExtra("ContactId",contactId);
				intent.putExtra("is_pay", isPay);
				intent.putExtra("ContactName",contactName);
				intent.putExtra("StartDate",startDate);
				intent.putExtra("EndDate",endDate);
				intent.putExtra("Type", "2");
				intent.setClass(this,ReceivePayAddedListActivity.class);
				startActivityForResult(intent,2);
				break;
			case R.id.preferential_amt:
				intent = new Intent();
				intent.putExtra("ContactId",contactId);
				intent.putExtra("is_pay", isPay);
				intent.putExtra("Type", "3");
				intent.putExtra("ContactName",contactName);
				intent.putExtra("StartDate",startDate);
				intent.putExtra("EndDate",endDate);
				intent.setClass(this,ReceivePayAddedListActivity.class);
				startActivity(intent);
				break;
			case R.id.offset_amt:
				// Active only with write-off off, matching the arrow shown in setupViews.
				if(!UserLoginInfo.getInstances().getIsOpenWriteOff()) {
					intent = new Intent();
					intent.putExtra("CSId",contactId);
					intent.putExtra("ContactId",contactId);
					intent.putExtra("is_pay", isPay);
					intent.putExtra("ContactName",contactName);
					intent.putExtra("StartDate",startDate);
					intent.putExtra("EndDate",endDate);
					intent.setClass(this,UserLoginInfo.getInstances().getIsOpenWriteOff() ? ClearanceListActivity.class :
							OffsetAmtDetailActivity.class);
					// Offline, a toast is shown and CheckNetTask runs instead of opening the
					// detail.
					if(JoyinWiseApplication.isServer_can_connection())
						startActivity(intent);
					else {
						AndroidUtil.showToastMessage(BaseActivity.baseContext, "当前处于离线状态，请检查网络！",
								Toast.LENGTH_LONG);
						new CheckNetTask().execute("");
					}
			    }
				break;
			case R.id.rl_overdue:
				// Ignored until the overdue chain has started, so the list gets a filled period
				// date.
				if (hasOverdue) {
					intent = new Intent();
					intent.putExtra("ContactId", contactId);
					intent.putExtra("ClientCode", clientCode);
					intent.putExtra("ContactName", contactName);
					intent.putExtra("BranchId", branchId);
					intent.putExtra("AccountPeriodDate", accountPeriodDate);
					intent.putExtra("OverdueDay", overdueDays);
					intent.putExtra("StartDate", startDate);
					intent.putExtra("EndDate", endDate);
					intent.putExtra("IsNotShare",isShared.equals("0"));
					intent.putExtra("RelatedId",relatedId);
					intent.putExtra("AllAmt",allAmt);
					intent.putExtra("currentarrears",((TextView)findViewById(R.id.tv_overdue)).getText());
					intent.setClass(this, OverdueListActivity.class);
					startActivity(intent);
				}
				break;
			}
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	// requestCode and resultCode are not checked, so any return from codes 1 or 2, even a
    	// cancel, re-runs query.
    	query();
    }

	/**
	 * The reply reaches handle as ACT_ReceiveAndPay_GetOverDuePayDate.
	 */
	private void queryOverDuePayDate() {
		try {
			new SalesProfitBusiness(this).getOverDuePayDate(contactId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first period ends one day before start plus accountPeriod months; the gap between that
	 * end and accountDate is then added to overdueDate. A non-numeric period makes parseInt throw
	 * NumberFormatException, which handle's JSONException catch does not cover. The parameter
	 * startDate hides the field of that name.
	 */
	public Date accumulateAccountDay(String accountStartDate,
									 String accountPeriod, String accountDate,
									 String overdueDate) {
		Date startDate = DateUtil.parseDateStrToDate(accountStartDate);
		Date accountDay = DateUtil.parseDateStrToDate(accountDate);
		Date nextAccountPeriod = DateUtil.addMonth(startDate,
				Integer.parseInt(accountPeriod));
		Date accountPeriodDate = DateUtil.addDay(nextAccountPeriod, -1);

		int days = DateUtil.daysBetween(accountPeriodDate, accountDay);

		return DateUtil.addDay(DateUtil.parseDateStrToDate(overdueDate), days);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// 菜单关闭
    	if (keyCode == KeyEvent.KEYCODE_BACK&&slidingMenu.isMenuShowing()) {
    		slidingMenu.toggle();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	
	@Override
	protected void onResume() {
		super.onResume();
		 //注册监听
        if(sensorManager != null)
        sensorManager.registerListener(sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
	}
	
    @Override
    protected void onStop() {
    	super.onStop();
        if(sensorManager != null)
        //取消监听
        sensorManager.unregisterListener(sensorEventListener);
    }
	
	/**
	 * Opens help for the payable or receivable module; an empty module id means nothing opens.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext,HelpPageActivity.class);
		if(isPay) {
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Supplier_Pay_Detail))
				return;
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Pay_Detail);

		}
		else {
			if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Client_Receive_Detail))
				return;
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Receive_Detail);

		}
		startActivity(intent);
	}
}
