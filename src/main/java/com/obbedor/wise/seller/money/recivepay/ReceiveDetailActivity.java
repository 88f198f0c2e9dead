/*
 * Shows one contact's arrears breakdown, either a supplier's payables when the "is_pay" extra is
 * true or a customer's receivables otherwise, and lets the user filter it by date, add a payment
 * or receipt, share a statement and drill into each amount. initViews reads the intent, checks
 * menu permissions, fills the form from the "DetailInfo" JSON and may start the overdue chain. All
 * server replies come back through handle, which dispatches on the action name. The
 * customer-detail reply leads to the overdue-date query, which leads to the receive-pay-add query
 * that fills the overdue amount. startDate and endDate are shared by the filter menu, query,
 * bindTimeLabel and every screen opened from here. An accelerometer listener registered in
 * onResume posts to messageHandler, and message 10 opens the help page.
 */
package com.obbedor.wise.seller.money.recivepay;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.share.SendBillTimeActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.money.clearance.ClearanceListActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the amount rows wired in setFormData and the overdue row
 * wired in initViews all route their clicks to onClick.
 */
public class ReceiveDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Taken from the "ContactId" extra, and passed to every query and to every screen opened from
	 * this one.
	 */
	private String contactId;
	private String contactName;
	private String contactCode;
	private TitleBarView titleBar;
	/**
	 * Set only when the overdue-date reply arrives, and sent as "OverdueDay" to
	 * OverdueListActivity.
	 */
	private int overdueDays;
	private String receivables;
	/**
	 * Parsed from the "DetailInfo" extra; openAddPay and openAddReceive read its "IsStop" flag.
	 */
	private JSONObject detailJson;
	/**
	 * This field, accountDate and period are copied from the customer-detail reply and later fed
	 * to accumulateAccountDay.
	 */
	private String accountStartDate;
	private String accountDate;
	private String period;
	private Date overdueBaseDate; // 计算逾期天数的基准日期
    /**
     * Created at the start of initViews, so it exists before query can run.
     */
    FinanacialManagementBusiness business = null;
    /**
     * Read from the detail JSON key "totalAmt"; shown in all_amt and passed on as "TotalAmt" and
     * "AllAmt".
     */
    String totalAmt = "";
    String branchId = "";
    /**
     * Compared with "0" to build the boolean "IsNotShare" extra, so "0" gives true and any other
     * value, including empty, gives false.
     */
    String isShared = "";
    /**
     * Business date range from the detail JSON, used only by shareBill, which fills in defaults
     * when it is empty.
     */
    private String startBusiDate = "";
    private String endBusiDate = "";
    /**
     * Read from the "is_pay" extra, defaulting to false. It picks the permission menu, the labels,
     * the query type ("2" pay, "1" receive) and the JSON keys read from replies.
     */
    private boolean isPay = false;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Built before initViews so the listener exists before onResume registers it; it reports
        // through messageHandler.
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
        setContentView(R.layout.receive_pay_detail_list);
        // Must follow setContentView, because initViews looks up views in that layout.
        initViews();
    }

    /**
     * Opens help only for message code 10, and only while IsOpenHelpPage is false, so a help page
     * is not opened again while one is already open.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 10 && !IsOpenHelpPage)
            {
                shakeAction();
            }
        }
    };

    /**
     * The order of steps matters. business is created before anything can call query, menuroot is
     * set before the date extras are written into its fields, and startDate is set before
     * setFormData, which uses it to choose between the "InitAmt" and "pastamt" keys.
     */
    private void initViews()
    {
    	business = new FinanacialManagementBusiness(this);
        
    	titleBar = (TitleBarView)findViewById(R.id.titleBar);
    	
        Intent intent = getIntent();
        isPay = intent.getBooleanExtra("is_pay", false);
        
        if(isPay)
        {
        	if(!BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_VIEW))
        	{
    			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    			finish();
        	}
        	// In pay mode the shared receivable layout is relabelled for supplier payables.
        	MenuView added_amt = (MenuView)findViewById(R.id.added_amt);
            MenuView returned_amt = (MenuView)findViewById(R.id.returned_amt);
            
        	returned_amt.setLabel("支付欠款"); //支付欠款
        	added_amt.setLabel("增加应付欠款"); 
        	titleBar.setTitle("供应商欠款详细");
        	
        	FormEditText all_amt = (FormEditText)findViewById(R.id.all_amt);
        	all_amt.setLabel("应付欠款");
        
        }else{ //收款，客户欠款
        	if(!BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_VIEW))
        	{
    			AndroidUtil.showToastMessage(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    			finish();
        	}
        	titleBar.setTitle("客户欠款详细");
        }
        
        // Only one "add" button can be set, because the pay and receive checks depend on opposite
        // values of isPay and each needs its own permission.
        if(isPay && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY))
        {
        	titleBar.setBtnRightFirst(R.drawable.title_add_btn, new OnClickListener() {
				public void onClick(View v) {
					openAddPay(v);
				}
        	}, "新增付款");
        }
        
    	if(!isPay && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC))
        {    		
    		titleBar.setBtnRightFirst(R.drawable.title_add_btn, new OnClickListener() {
    			public void onClick(View v) {
    				openAddReceive(v);
    			}
        	},"新增收款");
        }
    	
    	// Sharing a statement is offered only in receive mode, and only with the send-bill
    	// permission.
    	if(!isPay && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_SEND_BILL))
    	{
    		titleBar.setBtnRightSecond(R.drawable.title_share_btn, new OnClickListener() {
				public void onClick(View v) {
					shareBill(v); 
				}
			}, "分享");
    	}
    	
    	
        contactId = intent.getStringExtra("ContactId");
        
        // The sliding filter panel: its finish button confirms the dates and runs a query, and its
        // clear button only empties the two date fields.
        slidingMenu = initSlidingMenu(R.layout.client_receive_list_menu);
    	menuroot = slidingMenu.getMenu();
    	
    	menuroot.findViewById(R.id.finish_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onFilterConfirm(v);
			}
		});
    	
    	menuroot.findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClearClick(v);
			}
		});
    	
        // The overdue section appears only when the caller passed "HasOverdue", account periods
        // are on and data can be edited. queryCustomDetail then starts the chain whose reply
        // handle receives as "CustomBusiness.QueryCustomDetail".
        if(getIntent().hasExtra("HasOverdue")&&
                UserLoginInfo.getInstances().getIsOpenAccountPeriod()&&
                LoginActivity.IsCanEditData)
        {
        	RelativeLayout rl_overdue = (RelativeLayout)findViewById(R.id.rl_overdue); 
        	findViewById(R.id.ll_overdue).setVisibility(View.VISIBLE);
        	
        	rl_overdue.setOnClickListener(this);
        	CustomBusiness customBusiness = new CustomBusiness(this);
        	try {
        		customBusiness.queryCustomDetail(contactId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // The date filter is available only in receive mode.
        if (!isPay) {
        	titleBar.setBtnRightThird(R.drawable.title_filter_btn, new OnClickListener() {
                public void onClick(View v) {
                	onFilterClick(v);
                }
            }, "筛选");
		} 
        
        // Preset dates are written into the menu fields because query reads the dates back from
        // those fields, not from the intent.
        if(getIntent().hasExtra("StartDate")) {
        	startDate = getIntent().getStringExtra("StartDate");
        	SearchDropDownView billDate = (SearchDropDownView)menuroot.findViewById(R.id.start_date);
            billDate.setText(startDate);
        }
        if(getIntent().hasExtra("EndDate")) {
        	endDate = getIntent().getStringExtra("EndDate");
        	SearchDropDownView billDate = (SearchDropDownView)menuroot.findViewById(R.id.end_date);
            billDate.setText(endDate);
        }
        bindTimeLabel();
        
        try {
			// If the JSON fails to parse, the error is only printed, detailJson stays unset and
			// the form is left unfilled.
			detailJson = new JSONObject(getIntent().getStringExtra("DetailInfo"));
			setFormData(detailJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // For product type 51 the offset row gets a tip explaining that its amount comes from
        // write-offs.
        MenuView offset_amt = (MenuView)findViewById(R.id.offset_amt);
        if(BusiUtil.getProductType() == 51){
            offset_amt.setTip("由于核销导致的欠款变动部分\n您可以在订货佳网页端查询核销明细");
        }

        // With write-off off, the row becomes a tappable "抵消欠款" entry with an arrow and no tip.
        // This matches onClick, which navigates from this row only in that case.
        if(!UserLoginInfo.getInstances().getIsOpenWriteOff()){
            offset_amt.setLabel("抵消欠款");
            offset_amt.isShowArrow(true);
            offset_amt.setTipGone();

        }else{
            offset_amt.isShowArrow(false);
        }
    }
    
    /**
	 * 新增付款
	 * @param v
	 */
	private void openAddPay(View v)
	{
		// The checks run in order: a book that cannot be edited blocks first, then a stopped
		// supplier ("IsStop" equal to "1"). Only then does ReceiveAddActivity open with request
		// code 1, and onActivityResult re-queries when it returns.
		if(!LoginActivity.IsCanEditData)
        {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
        }
        else if(BusiUtil.getValue(detailJson, "IsStop").equals("1"))
		{
			AndroidUtil.showToastMessage(this, "当前供应商已停用，请启用该供应商后再进行付款。",Toast.LENGTH_SHORT);
		}
		else{
			Intent intent = new Intent(baseAct, ReceiveAddActivity.class);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("ContactId", contactId);
			intent.putExtra("TotalAmt", totalAmt);
			intent.putExtra("ContactName", contactName);
			intent.putExtra("IsNotShare", isShared.equals("0"));
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * 新增收款
	 * @param v
	 */
	private void openAddReceive(View v)
	{
		// Same checks and extras as openAddPay. Because isPay is false here, the add screen works
		// in receipt mode.
		if(!LoginActivity.IsCanEditData)
        {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
        }
        else if(BusiUtil.getValue(detailJson, "IsStop").equals("1"))
		{
			AndroidUtil.showToastMessage(this, "当前客户已停用，请启用该客户后再进行收款。",Toast.LENGTH_SHORT);
		}
		else{
			Intent intent = new Intent(baseAct, ReceiveAddActivity.class);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("ContactId", contactId);
			intent.putExtra("TotalAmt", totalAmt);
			intent.putExtra("ContactName", contactName);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("IsNotShare", isShared.equals("0"));
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * 打开发送对账单界面
	 * @param v
	 */
	private void shareBill(View v){
		// Demo accounts are stopped before any navigation.
		if(LoginActivity.login_flag){
        	AndroidUtil.showToastMessage(ReceiveDetailActivity.this, "当前为演示帐号，不能分享账单", Toast.LENGTH_LONG);
        	return ;
        }
		
		Intent intent = new Intent(baseAct, SendBillTimeActivity.class);
		// Empty business dates fall back to a wide range: "1900-01-01" as the start and today,
		// formatted by StringUtil.toDateStr, as the end.
		intent.putExtra("StartDate",StringUtil.isStringEmpty(startBusiDate) ? 
				"1900-01-01" : startBusiDate);
		intent.putExtra("EndDate",StringUtil.isStringEmpty(endBusiDate) ? 
				StringUtil.toDateStr(new Date()) : endBusiDate);
		intent.putExtra("ClientName", contactName);
		intent.putExtra("ClientId", contactId);
		intent.putExtra("ClientCode", contactCode);
		startActivity(intent);
	}
	
	/**
	 * Reads the two menu fields, rejects a start that sorts after the end, then runs query. The
	 * menu closes only when validation passes, so the user can correct the dates.
	 */
	private void onFilterConfirm(View v)
    {    	
    	startDate = ((SearchDropDownView)menuroot.findViewById(R.id.start_date)).getText();
    	endDate = ((SearchDropDownView)menuroot.findViewById(R.id.end_date)).getText();
    	
    	// String compareTo returns a positive value when startDate sorts after endDate. This
    	// matches date order only when both strings share the same zero-padded format. An empty
    	// bound skips the check.
    	if (StringUtil.isStringNotEmpty(startDate)  && StringUtil.isStringNotEmpty(endDate) && 
    			startDate.compareTo(endDate) >= 1)
    	{
    		alert("开始日期不能大于结束日期");
    		return ;
    	}
    	
    	query();
    	
    	slidingMenu.toggle();
    }
    
    /**
     * Changes only the fields; startDate, endDate and the shown figures stay the same until the
     * filter is confirmed.
     */
    private void onClearClick(View v){
    	((SearchDropDownView)menuroot.findViewById(R.id.start_date)).setText("");
    	((SearchDropDownView)menuroot.findViewById(R.id.end_date)).setText("");
    }
    
    /**
     * Opens the filter panel; onKeyDown closes it again on back.
     */
    private void onFilterClick(View v){
    	slidingMenu.showMenu();
    }
    
    /**
     * Picks one of four captions from which bounds are set: none gives "全部", start only gives
     * "…之后", end only gives "…之前" and both give "start至end". Outside the no-bounds case, the
     * opening-balance label changes only in receive mode, so in pay mode it keeps its previous
     * text.
     */
    private void bindTimeLabel()
    {
    	if (StringUtil.isStringEmpty(startDate) &&
    		StringUtil.isStringEmpty(endDate)) 
    	{
    		TextView tv_time = (TextView)findViewById(R.id.tv_time);
    		tv_time.setText("全部");
    		MenuView init_amt = (MenuView)findViewById(R.id.init_amt);
    		init_amt.setLabel("期初欠款"); //期初欠款
		}
    	else if(StringUtil.isStringNotEmpty(startDate) &&
        		StringUtil.isStringEmpty(endDate))
        {
        	TextView tv_time = (TextView)findViewById(R.id.tv_time);
    		tv_time.setText(startDate + "之后");
    		
    		if(!isPay){
    			MenuView init_amt = (MenuView)findViewById(R.id.init_amt);
    			init_amt.setLabel("上期结余"); //上期结余
    		}
        }
        else if (StringUtil.isStringEmpty(startDate)  && StringUtil.isStringNotEmpty(endDate))
        {
        	TextView tv_time = (TextView)findViewById(R.id.tv_time);
    		tv_time.setText(endDate + "之前");
    		
    		if(!isPay){
    			MenuView init_amt = (MenuView)findViewById(R.id.init_amt);
    			init_amt.setLabel("期初欠款");
    		}
        }
        else
    	{
        	TextView tv_time = (TextView)findViewById(R.id.tv_time);
    		tv_time.setText(startDate + "至" + endDate);
    		
    		if(!isPay){
    			MenuView init_amt = (MenuView)findViewById(R.id.init_amt);
    			init_amt.setLabel("上期结余"); //上期结余
    		}
		}
    }
    
    /**
     * Filter bounds shared across the class; an empty string means that side is open.
     */
    String startDate = "";
    String endDate = "";
    /**
     * Cleared to empty when the customer has no active account period.
     */
    private String accountPeriodDate; // 最晚应还款时间
    
    /**
     * Re-reads the dates from the menu fields, so it can also run from onActivityResult without
     * arguments. After the same ordering check it refreshes the caption and requests the first
     * page (size PageMiddleSize) of payables or receivables for this contact.
     */
    public void query()
    {
    	startDate = ((SearchDropDownView)menuroot.findViewById(R.id.start_date)).getText();
    	endDate = ((SearchDropDownView)menuroot.findViewById(R.id.end_date)).getText();
    	
    	if (StringUtil.isStringNotEmpty(startDate)  && StringUtil.isStringNotEmpty(endDate) && 
    			startDate.compareTo(endDate) >= 1)
    	{
    		alert("开始日期不能大于结束日期");
    		return ;
    	}
    	
    	bindTimeLabel();
    	
    	try {
			business.queryReceivePayables("1", branchId, "1", "", "", isPay?"2":"1", "", 1, APPConstants.PageMiddleSize,"",
					startDate, endDate, "", contactId, "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Becomes true once either branch of the overdue chain has sent its receive-pay-add query;
     * until then taps on the overdue row do nothing.
     */
    private boolean overdueReady = false;
    /**
     * The detail's "RelateId"; when non-empty it shows the offset row and makes the overdue figure
     * subtract "supplieroffset".
     */
    private String relatedId = "";
    
	/**
	 * Every reply flag that is not a success shows the server message in a dialog. A JSONException
	 * at any step is printed and leaves the screen as it was.
	 */
	@Override
	public void handle(Object obj, MessageType handlerType) {
		try {
			if (obj instanceof BusinessData) {
				BusinessData businessData = (BusinessData) obj;
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					// Overdue amount equals currentarrears minus supplieroffset, with the offset
					// applied only when relatedId is set: 500 and 120 give 380. If the offset row
					// has text, the label is rewritten as currentarrears minus that value after
					// filterYJF, so a row showing 50 turns the label into 450.
					if(SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.
							equals(businessData.getActionName())){
						JSONObject d = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						double total = StringUtil.strToDouble(d.getJSONObject("total").getString("currentarrears"));
						double offset = 0;
						if(StringUtil.isStringNotEmpty((relatedId))){
							offset = StringUtil.strToDouble(d.getString("supplieroffset"));
						}
						((TextView)findViewById(R.id.tv_overdue)).setText(StringUtil.parseMoneySplitView(
								StringUtil.doubleToString(StringUtil.sub(total, offset)), BaseActivity.MoneyDecimalDigits));

						if(StringUtil.isStringNotEmpty(((MenuView)findViewById(R.id.offset_amt)).getText())){
							double offsetAmt = StringUtil.strToDouble(StringUtil.
									filterYJF(((MenuView)findViewById(R.id.offset_amt)).getText()));
							((TextView)findViewById(R.id.tv_overdue)).setText(StringUtil.parseMoneySplitView(
									StringUtil.doubleToString(StringUtil.sub(total, offsetAmt)), BaseActivity.MoneyDecimalDigits));
						}

					}else if ("tenementBusiness.QueryReceivePayables".equals(businessData.getActionName())) {
						// Only the first list entry is used; an empty list makes getJSONObject(0)
						// throw JSONException, which is caught below.
						JSONObject d = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						d = d.getJSONArray("list").getJSONObject(0);
						
	            		MenuView init_amt = (MenuView)findViewById(R.id.init_amt);
	            		MenuView added_amt = (MenuView)findViewById(R.id.added_amt);
	            		MenuView returned_amt = (MenuView)findViewById(R.id.returned_amt);
	            		MenuView preferential_amt = (MenuView)findViewById(R.id.preferential_amt);
	            		MenuView offset_amt = (MenuView)findViewById(R.id.offset_amt);
	            		FormEditText all_amt = (FormEditText)findViewById(R.id.all_amt);
	            		
						// Mirrors setFormData: with no start date the opening amount comes from
						// "initamt", otherwise from "pastamt".
						init_amt.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(d,StringUtil.isStringEmpty(startDate) 
		            			? "initamt" : "pastamt"), BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));//期初欠款
	            		
	            		added_amt.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(d, isPay ? "totalpaymentamt" : "totalreceiveamt"),
	            				BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
	            		
	            		returned_amt.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(d, isPay ? "totalpaymentamted" : "totalreceiveamted"),
	            				BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
	            		
	            		preferential_amt.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(d, "totalfavamt"),
	            				BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
	            		
	            		offset_amt.setTips(StringUtil.parseMoneySplitView(BusiUtil.getValue(d, "offsetArrears"),
	            				BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
	            		
	            		all_amt.setText(StringUtil.parseMoneySplitView(BusiUtil.getValue(d, isPay ? "payables" : "receivables"),
	            				BaseActivity.MoneyDecimalDigits));
	            		
	            		receivables = BusiUtil.getValue(d, isPay ? "payables" : "receivables");
					}
					else if(SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate.
							equals(businessData.getActionName()))
					{
						// The latest repayment date drives both the caption and the follow-up
						// query.
						JSONObject d = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						// 得到最迟还款日期
						accountPeriodDate = d.getString("accountperioddate");
						Date nowDate = new Date();
						
						// A non-numeric period makes Integer.parseInt throw NumberFormatException,
						// which the JSONException catch around this method does not handle.
						overdueBaseDate = accumulateAccountDay(accountStartDate, period, accountDate, accountPeriodDate);
						// Days from the adjusted base date to now.
						overdueDays = DateUtil.daysBetween(overdueBaseDate,nowDate);
						
						((TextView)findViewById(R.id.tv_date)).setText(accountPeriodDate + "之前，已逾期" + overdueDays + "天"); 
						((TextView)findViewById(R.id.tv_date1)).setText("一");
						findViewById(R.id.tv_date).setVisibility(View.VISIBLE);
						findViewById(R.id.tv_date1).setVisibility(View.INVISIBLE);
						((TextView)findViewById(R.id.tv_overdue_label)).setTextColor(getResources().getColor(R.color.detail_content));
						
						// Requests the arrears due up to accountPeriodDate for this contact; the
						// reply returns as the receive-pay-add action handled above.
						SalesProfitBusiness business1 = new SalesProfitBusiness(this);
						business1.queryReceivePayAdd("1", "",
                                "", "1", contactId, "", "", "", "",
								"","","",
								"", 1, APPConstants.PageMiddleSize, "1", accountPeriodDate, relatedId, "");
						overdueReady = true;
					}
					else if("CustomBusiness.QueryCustomDetail".
							equals(businessData.getActionName()))
					{
						// With an account period present ("APId" exists and "IsDelAP" is "0"), the
						// period fields are saved and the overdue date is queried. Otherwise the
						// arrears query runs with no due-date limit.
						JSONObject d = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						if(d.has("APId")
								&&d.getString("IsDelAP").equals("0"))
						{
							// 得到应还款日期的中间量
							accountStartDate = d.getString("StartDate");
							accountDate = d.getString("AccountDate");
							period = d.getString("Period");
							
							queryOverduePayDate();// 获取最迟还款时间
						}else{
							accountPeriodDate = "";
							SalesProfitBusiness business1 = new SalesProfitBusiness(this);
							business1.queryReceivePayAdd("1", "",
                                    "", "1",
																contactId, "", "", "", "","","","","",
																1, APPConstants.PageMiddleSize, "", "");
							overdueReady = true;
						}
					}
				}
				else
				{
					sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the header and amount rows from the detail JSON and caches the values later sent to
	 * other screens. The amount rows get their click listeners here, so they stay inert if the
	 * JSON could not be parsed.
	 */
	public void setFormData(JSONObject jo)
	{
		String initAmt = BusiUtil.getValue(jo, StringUtil.isStringEmpty(startDate) ? 
				"InitAmt" : "pastamt");
		String addAmt = BusiUtil.getValue(jo, "AddAmt");
		String totalAmted = BusiUtil.getValue(jo, "TotalAmted");
		String favAmt = BusiUtil.getValue(jo, "FavAmt");
		String countAmt = BusiUtil.getValue(jo, "CountAmt");
		
		totalAmt = BusiUtil.getValue(jo, "totalAmt");
		
		relatedId = BusiUtil.getValue(jo,"RelateId");
		
		contactName = BusiUtil.getValue(jo,"Name");
		contactCode = BusiUtil.getValue(jo,"Code");
		String linkMan = BusiUtil.getValue(jo,"LinkMan");
		String tel = BusiUtil.getValue(jo,"Tel");
	    isShared = BusiUtil.getValue(jo,"IsShared");
	    startBusiDate = BusiUtil.getValue(jo,"startBusiDate");
	    endBusiDate = BusiUtil.getValue(jo,"endBusiDate");
		branchId = BusiUtil.getValue(jo,"BranchId");
		
		TextView edtName = (TextView) findViewById(R.id.name);
		TextView edtLinkMan = (TextView) findViewById(R.id.link_man);
		TextView edtLinkTel = (TextView) findViewById(R.id.link_tel);
		
        MenuView init_amt = (MenuView)findViewById(R.id.init_amt);
        MenuView added_amt = (MenuView)findViewById(R.id.added_amt);
        MenuView returned_amt = (MenuView)findViewById(R.id.returned_amt);
        MenuView preferential_amt = (MenuView)findViewById(R.id.preferential_amt);
        MenuView offset_amt = (MenuView)findViewById(R.id.offset_amt);
        // The offset row shows when write-off is on or the contact has a related id. The relation
        // icon shows only for a related id with write-off off.
        if(UserLoginInfo.getInstances().getIsOpenWriteOff() ||
				StringUtil.isStringNotEmpty(relatedId)){
			offset_amt.setVisibility(View.VISIBLE);
		}

		if(StringUtil.isStringNotEmpty(relatedId) &&
				!UserLoginInfo.getInstances().getIsOpenWriteOff()){
			findViewById(R.id.relate_icon).setVisibility(View.VISIBLE);
		}
        FormEditText all_amt = (FormEditText)findViewById(R.id.all_amt);
        
        added_amt.setOnClickListener(this);
        preferential_amt.setOnClickListener(this);
        offset_amt.setOnClickListener(this);
        returned_amt.setOnClickListener(this);
        
		edtName.setText(contactName);
		edtLinkMan.setText(StringUtil.replaceNullStr(linkMan));
		edtLinkTel.setText(StringUtil.replaceNullStr(tel));
		
		init_amt.setTips(StringUtil.parseMoneySplitView(initAmt,
				BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
		
		added_amt.setTips(StringUtil.parseMoneySplitView(addAmt, BaseActivity.MoneyDecimalDigits)
				, getResources().getColor(R.color.detail_content));
		returned_amt.setTips(StringUtil.parseMoneySplitView(
				totalAmted, BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
		preferential_amt.setTips(StringUtil.parseMoneySplitView(
				favAmt, BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
		all_amt.setText(StringUtil.parseMoneySplitView(
				totalAmt, BaseActivity.MoneyDecimalDigits));
		offset_amt.setTips(StringUtil.parseMoneySplitView(
				countAmt, BaseActivity.MoneyDecimalDigits), getResources().getColor(R.color.detail_content));
		
		init_amt.setState(false,false);
		init_amt.isShowArrow(false);
		
		added_amt.setState(false, false);
		
		returned_amt.setState(false, false);
		
		preferential_amt.setState(false, false);
		
		offset_amt.setState(false, false);
		
		all_amt.setState(false, false);
	}

	/**
	 * Reports the click to the GrowingIO agent first, then branches on the view id.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Added, returned and preferential rows open the same list screen with Type "1", "2" and
		// "3". The first two use request code 2 so the totals refresh on return; the preferential
		// list uses startActivity and does not refresh.
		if(v.getId() == R.id.added_amt)
		{
			Intent intent = new Intent();
			intent.putExtra("ContactId", contactId);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("ContactName", contactName);
			intent.putExtra("Type", "1");   			
			intent.putExtra("StartDate", startDate);
			intent.putExtra("EndDate", endDate); 
			intent.setClass(this, ReceivePayAddedListActivity.class);
			startActivityForResult(intent, 2);
		}
		else if(v.getId() == R.id.returned_amt){
			Intent intent = new Intent();
			intent.putExtra("ContactId", contactId);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("ContactName", contactName);
			intent.putExtra("StartDate", startDate);
			intent.putExtra("EndDate", endDate); 
			intent.putExtra("Type", "2");
			intent.setClass(this, ReceivePayAddedListActivity.class);
			startActivityForResult(intent, 2);
		}else if(v.getId() == R.id.preferential_amt){
			Intent intent = new Intent();
			intent.putExtra("ContactId", contactId);
			intent.putExtra("is_pay", isPay);
			intent.putExtra("Type", "3");
			intent.putExtra("ContactName", contactName);
			intent.putExtra("StartDate", startDate);
			intent.putExtra("EndDate", endDate); 
			intent.setClass(this, ReceivePayAddedListActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.offset_amt){
            // With write-off on, tapping the offset row does nothing; otherwise
            // OffsetAmtDetailActivity opens.
            if(!UserLoginInfo.getInstances().getIsOpenWriteOff()){
                Intent intent = new Intent();
                intent.putExtra("CSId", contactId);
                intent.putExtra("ContactId", contactId);
                intent.putExtra("is_pay", isPay);
                intent.putExtra("ContactName", contactName);
                intent.putExtra("StartDate", startDate);
                intent.putExtra("EndDate", endDate);
                intent.setClass(this,
                        !UserLoginInfo.getInstances().getIsOpenWriteOff()
                                ? OffsetAmtDetailActivity.class : ClearanceListActivity.class);
                // When the server cannot be reached, the user gets an offline toast and a network
                // check instead of navigation.
                if (!JoyinWiseApplication.isServer_can_connection()) {
                    AndroidUtil.showToastMessage(baseContext,"当前处于离线状态，请检查网络！",Toast.LENGTH_LONG);
                    new CheckNetTask().execute("");
                }else
                startActivity(intent);
            }

		}
		else if(v.getId() == R.id.rl_overdue)
		{
			// Also forwards the overdue amount exactly as displayed in tv_overdue, formatting
			// included.
			if(overdueReady)
			{
				Intent intent = new Intent();
				intent.putExtra("ContactId", contactId);
				intent.putExtra("ClientCode", contactCode);
				intent.putExtra("ContactName", contactName);
				intent.putExtra("BranchId", branchId);
				intent.putExtra("AccountPeriodDate", accountPeriodDate);
				intent.putExtra("OverdueDay", overdueDays);
				intent.putExtra("StartDate", startDate);
				intent.putExtra("EndDate", endDate);
				intent.putExtra("IsNotShare", isShared.equals("0"));
				intent.putExtra("RelatedId", relatedId);
				intent.putExtra("AllAmt", totalAmt);
				intent.putExtra("currentarrears", ((TextView)findViewById(R.id.tv_overdue)).getText());
				intent.setClass(this, OverdueListActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Re-queries for every request and result code, including a cancelled child screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		query();
	}
	
	/**
	 * 获取最迟应还款日期
	 */
	private void queryOverduePayDate(){
		// The reply arrives in handle as the GetOverDuePayDate action.
		try {
			SalesProfitBusiness business1 = new SalesProfitBusiness(this);
			business1.getOverDuePayDate(contactId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** 日期的累加拼凑，被用于计算逾期天数
	 * @param startDateStr 账期起始日
	 * @param period 几个账期
	 * @param accountDateStr 账期截止日
	 * @param accountPeriodDateStr 最迟还款日期
	 */
	public Date accumulateAccountDay(String startDateStr,String period,String accountDateStr, String accountPeriodDateStr) {
		Date p = DateUtil.parseDateStrToDate(startDateStr);
		Date q = DateUtil.parseDateStrToDate(accountDateStr);
		
		// 起始日加几个账期
		p = DateUtil.addMonth(p, Integer.parseInt(period));
		
		p = DateUtil.addDay(p, -1);
		int days = DateUtil.daysBetween(p, q);
		
		return DateUtil.addDay(DateUtil.parseDateStrToDate(accountPeriodDateStr), days);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open filter panel and consumes the key; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the accelerometer at normal delay only while the screen is visible; onStop
        // removes it.
        if (sensorManager != null) {// 注册监听器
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
     * Chooses the help module by mode. An empty module id means no help page opens.
     */
    public void shakeAction(){
        Intent it = new Intent();
        it.setClass(baseContext, HelpPageActivity.class);
        if(isPay){
            if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Supplier_Pay_Detail))
                return;

            it.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Pay_Detail);
        }else{
            if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Client_Receive_Detail))
                return;

            it.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Receive_Detail);
        }
        startActivity(it);

    }

}
