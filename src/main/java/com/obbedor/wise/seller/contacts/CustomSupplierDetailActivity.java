/*
 * Shows one customer or supplier record read-only and offers the actions around it. onCreate picks
 * the mode from the intent, checks view permission and creates the business helpers. initViews
 * binds and hides widgets by product type and login settings, then asks for the record and the SOB
 * state. Responses arrive in handle, which keeps the detail response in businessData and calls
 * setDetail to fill and lock the form; for customers it also builds the account-period section.
 * Title-bar buttons open edit, add-sale/purchase and receive/pay screens, the contact icon opens a
 * bottom pad for call, SMS and card, and a shake opens the help page.
 */
package com.obbedor.wise.seller.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ObservableScrollView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.CustomListDataAdapter;
import com.obbedor.wise.seller.adapter.SupplierListDataAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * isCustom picks the customer or supplier variant of every JSON key, permission menu id, label and
 * target action, so it must be settled before initViews runs.
 */
public class CustomSupplierDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String[] contactQueryColumns = new String[]{
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID };


	TitleBarView titleBar;
	CustomBusiness customBusiness = null;
	CommonBusiness commonBusiness = null;
	SupplierBusiness supplierBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	private EditText accountPeriodEdit;
	private DropDownView accountManageSwitch;
	private FormEditText generalAccountSwitch, accountStartDay, accountSettleDay, lineOfCredit;
	private LinearLayout accountLayout, accountManageLayout;

	/**
	 * One holder per ApType: loadAccountPeriod fills the one matching the response and
	 * refreshAccountPeriodView shows it; until then the AccountPeriod defaults stay.
	 */
	AccountPeriod
			periodSettingsType1=new AccountPeriod(),
					periodSettingsType2=new AccountPeriod();



	/**
	 * Set in setDetail only in online mode; the receivable/payable row click returns early while
	 * it is still null.
	 */
	JSONObject receivePayInfo = null;
	private String tag = "CustomSupplierDetailActivity";
	private String customMenuId = "120101";
	private String supplierMenuId = "120102";
	private String contactId = "";
	private String branchId;
	/**
	 * A record counts as regular only when this equals "0"; any other value keeps the edit button
	 * off in setDetail.
	 */
	private String temporaryClient = "0";
	private boolean fromSelectCustom = false;
	private int ext1 = 0 ;

	private boolean isCustom = true;
	/**
	 * Gets the messages posted by the sensor listener created in onCreate; codes other than 10 are
	 * ignored, and no help page opens while BaseActivity.IsOpenHelpPage is set.
	 */
	Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==10){
				//摇一摇
				if(!BaseActivity.IsOpenHelpPage)
				{
					shakeAction();
				}
			}
		}
	};


	/**
	 * refreshShareState clears classId and setDetail refills it; className is only shown in
	 * classDropDown.
	 */
	private String classId = "",className="";
	/**
	 * defaultOption "1" shows the default badge unless stopStatus is 1; stopStatus 1 also blocks
	 * the add and receive/pay actions.
	 */
	private String defaultOption = "0";
	private int stopStatus = 0 ;
	private TextView shareLabel = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener posts to messageHandler, so the handler field must exist first; the
		// listener is registered in onResume.
		sensorEventListener=new JoyinWiseSensorEventListener(messageHandler);

		setContentView(R.layout.activity_custom_supplier_detail);

		// A non-empty operateParam overrides is_custom: "Custom" means customer, any other value
		// means supplier.
		this.isCustom = getIntent().getBooleanExtra("is_custom", true);
		String operateParam = getIntent().getStringExtra("operateParam");
		if(StringUtil.isStringNotEmpty(operateParam)){
			if("Custom".equals(operateParam)){
				this.isCustom = true;
			}else{
				this.isCustom = false;
			}
		}

		this.contactId = getIntent().getStringExtra("CSId");
		// TotalAmt is shown as passed until setDetail formats it in online mode.
		totalAmount = getIntent().getStringExtra("TotalAmt");
		// Without view permission the activity finishes before any helper or view is set up; the
		// return keeps initViews from running on an unprepared screen.
		if(this.isCustom && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
			return;
		}
		if(!this.isCustom && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
			return;
		}

		// The helpers report back through handle(), and they must exist before initViews, which
		// issues the detail and SOB requests.
		customBusiness = new CustomBusiness(baseAct);
		commonBusiness = new CommonBusiness(baseAct);
		supplierBusiness = new SupplierBusiness(baseAct);
		saleAndStorageBusiness = new SaleAndStorageBusiness(baseAct);
		financialBusiness = new FinanacialManagementBusiness(this);

		if(getIntent().hasExtra("isFromSelectCustom")){
			fromSelectCustom = getIntent().getBooleanExtra("isFromSelectCustom", false) ;
		}

		initViews();
	}

	private TextView nameText = null;
	private FormEditText codeEdit = null;
	private DropDownView classDropDown = null;
	private FormEditText initAmtEdit = null;
	private FormEditText comTelEdit = null;
	private TextView linkText = null,telText=null;
	private FormEditText faxEdit,emailEdit,zipCodeEdit,qqEdit;
	private TextView addressText = null;

	private FormRemarkEditText remarkEdit = null;

	private DropDownView relatedDropDown = null;

	private ImageView shareImage = null;
	private String isShared = "0";
	private TextView customLevelText = null;
	private DropDownView businessDropDown = null;
	private TextView receivePayText = null;
	private FormEditText wechatEdit = null;
	private String clientRank = "";
	@SuppressLint("ClickableViewAccessibility")
	private void initViews(){
		nameText = (TextView)findViewById(R.id.name);
		codeEdit = (FormEditText)findViewById(R.id.code);
		classDropDown = (DropDownView)findViewById(R.id.classId);
		customLevelText = (TextView)findViewById(R.id.tv_custom_level);

		// The level label stays only for customers with client levels on and a product type other
		// than 1 or 2; refreshShareState and setDetail can still change it.
		if(! UserLoginInfo.getInstances().getIsOpenCustomLevel() || !isCustom ||
				(BusiUtil.getProductType()==1)||(BusiUtil.getProductType()==2)){
			customLevelText.setVisibility(View.GONE);
		}

		relatedDropDown = (DropDownView)findViewById(R.id.relatedId);
		// Product type 1 shows the share row and hides the related dropdown when write-off is on.
		// Type 2 hides the share and related rows. Any other type hides both only when write-off
		// is on.
		if(1 == BusiUtil.getProductType()){
			findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
			relatedDropDown.setFirstLineVisiable(true);
			if(UserLoginInfo.getInstances().getIsOpenWriteOff()){
				relatedDropDown.setVisibility(View.GONE);
			}
		}else if(2 == BusiUtil.getProductType()){
			findViewById(R.id.ll_share).setVisibility(View.GONE);
			findViewById(R.id.ll_relate_client).setVisibility(View.GONE);
		}else{
			if(UserLoginInfo.getInstances().getIsOpenWriteOff()){
				findViewById(R.id.ll_share).setVisibility(View.GONE);
				findViewById(R.id.ll_relate_client).setVisibility(View.GONE);
			}
		}

		initAmtEdit = (FormEditText)findViewById(R.id.initAmt);
		comTelEdit = (FormEditText)findViewById(R.id.comTel);
		linkText = (TextView)findViewById(R.id.tv_link);
		telText = (TextView)findViewById(R.id.tv_tel);
		faxEdit = (FormEditText)findViewById(R.id.fax);
		emailEdit = (FormEditText)findViewById(R.id.email);
		zipCodeEdit = (FormEditText)findViewById(R.id.zipCode);
		qqEdit = (FormEditText)findViewById(R.id.QQ);
		wechatEdit = (FormEditText)findViewById(R.id.fet_wx);
		addressText=(TextView)findViewById(R.id.tv_address);

		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		businessDropDown = (DropDownView)findViewById(R.id.business);

		receivePayText = (TextView)findViewById(R.id.fet_receive_pay);
		// Shows the passed total at once; setDetail replaces it.
		receivePayText.setText(totalAmount);
		// Only in online mode does a tap on this row open the receivable/payable detail.
		if(BusiUtil.isOnlinePattern()){
			findViewById(R.id.ll_receivepay).setOnClickListener(this);
		}

		if(BusiUtil.getProductType() == 2)
			businessDropDown.setVisibility(View.GONE);
		if(!isCustom){
			businessDropDown.setVisibility(View.GONE);
			findViewById(R.id.fl_wx).setVisibility(View.GONE);
		}

		shareLabel = (TextView)findViewById(R.id.is_share_label);

		classDropDown.setOnClickListener(this);
		relatedDropDown.setOnClickListener(this);

		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		boolean canOperate = true;
		if(getIntent().hasExtra("CanOperate"))
			canOperate = getIntent().getBooleanExtra("CanOperate", true);
		// The answers to both requests come back through handle(), which fills the form and the
		// SOB state.
		queryDetailPage();
		querySOBState();

		shareImage = (ImageView)findViewById(R.id.share_img);

		shareImage.setOnClickListener(this);
		findViewById(R.id.iv_share_tip).setVisibility(View.GONE);

		// Resets the share flag and class, then applies the customer or supplier labels, title and
		// visibility; setDetail assigns the share and class values from server data when it runs.
		refreshShareState();

		findViewById(R.id.ll_expand_more).setOnClickListener(this);

		findViewById(R.id.rl_wx).setOnClickListener(this);

		accountManageLayout=(LinearLayout)findViewById(R.id.ll_account_manage);



		scrollView=(ObservableScrollView)findViewById(R.id.scroll_view);

		// Records the deepest scroll offset seen, so a fling that ends near the bottom still
		// counts in scrollFun.
		scrollView.setScrollViewListener((view, x, y, oldx, oldy) -> {
			maxscrolly=Math.max(maxscrolly,y);

			scrollFun();
		});

		// Returns false so the scroll view still handles the touch itself.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				switch (motionEvent.getAction()){
					case MotionEvent.ACTION_UP:
						upfinish=true;
						scrollFun();
						break;
					case MotionEvent.ACTION_MOVE:
						// Content height against offset plus viewport: for example 2000 ≤ 1200 +
						// 800 means the bottom edge is in view.
						int h=scrollView.getChildAt(0).getMeasuredHeight();
						int curScrollY=scrollView.getScrollY();
						int viewHeight=scrollView.getHeight();
						// scrolled to the bottom after an earlier release: expand the rest
						if(todo&&(h<=curScrollY+viewHeight)){
							findViewById(R.id.ll_expand_more).performClick();
						}
						break;

				}
				return false;
			}
		});

		// Runs last so the initial-amount field follows the permission and not any earlier
		// visibility change.
		initchangeAmtView();
	}
	private ObservableScrollView scrollView;
	private boolean todo=false,upfinish=false;
	private int maxscrolly=0;
	private void scrollFun(){
		if(upfinish){
			int h=scrollView.getChildAt(0).getMeasuredHeight();
			int curScrollY=scrollView.getScrollY();
			int viewHeight=scrollView.getHeight();
			if(h<=Math.max(curScrollY,maxscrolly)+viewHeight+10){
				todo=true;
			}
		}
	}
	private void refreshShareState() {
		isShared = "0";
		shareImage.setImageResource(R.drawable.unable);
		classId="";
		classDropDown.setText("", true);
		if(isCustom){
			relatedDropDown.setLabel("关联供应商");
			shareLabel.setText("共享客户给其他门店");
			// The level label comes back only with rank prices on and product type 51 or 0, which
			// can undo the hiding done in initViews.
			if(UserLoginInfo.getInstances().isOpenClientRankPrice() && (BusiUtil.getProductType() == 51 || BusiUtil.getProductType() == 0)){
				customLevelText.setVisibility(View.VISIBLE);
			}
			// Product type 2 keeps the salesperson dropdown hidden.
			if(BusiUtil.getProductType()!=2)
				businessDropDown.setVisibility(View.VISIBLE);
			titleBar.setTitle("客户详细");
			TextView receivePayText = (TextView)findViewById(R.id.tv_receive_pay_label);
			receivePayText.setText("应收欠款(元)");
		} else {
			relatedDropDown.setLabel("关联客户");
			shareLabel.setText("共享供应商给其他门店");
			customLevelText.setVisibility(View.GONE);
			businessDropDown.setVisibility(View.GONE);
			// Clears any salesperson so the supplier view carries none.
			businessDropDown.setText("");
			titleBar.setTitle("供应商详细");
			TextView receivePayText = (TextView)findViewById(R.id.tv_receive_pay_label);
			receivePayText.setText("应付欠款(元)");
		}
	}

	/**
	 * Shows the initial-amount field only with the init-due permission on the menu that matches
	 * the mode.
	 */
	private void initchangeAmtView() {
		if(isCustom){
			if( ! BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_INIT_DUE)){
				findViewById(R.id.initAmt).setVisibility(View.GONE);
			} else {
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
			}
		} else {
			if( ! BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_INIT_DUE)){
				findViewById(R.id.initAmt).setVisibility(View.GONE);
			} else {
				findViewById(R.id.initAmt).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Requests the record by contactId; the answer reaches handle() and then setDetail. It runs
	 * again when the edit screen returns result 1011. A JSONException is only printed.
	 */
	public void queryDetailPage(){
		try {
			if(isCustom)
				customBusiness.queryCustomDetail(contactId);
			else
				supplierBusiness.querySupplierById(contactId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private String initAmount = "",totalAmount = "";
	private String rankCode = "0",rankLabel = "";
	private Date currentDate = new Date();
	/**
	 * Reads the integer under PARAM_DATA into state; a missing or non-integer value throws back
	 * into handle(), which prints it.
	 */
	public void getSOBState(BusinessData bd) throws JSONException
	{
		state = bd.getData().getInt(BusinessData.PARAM_DATA);
	}

	BusinessData businessData = null;
	
	private String tel = "",linkMan = "",contactName ="",contactCode = "" ;
	private String relateId = "",relateName = "" ;
	
	/**
	 * Fills and locks the form from businessData, which handle() must set first. Customer and
	 * supplier records use different key names for the same data, so each branch maps them into
	 * shared locals. Keys read without a has() check (name, code, ClassId, DefaultOption,
	 * IsShared) throw JSONException when absent, which ends the method early and leaves the rest
	 * of the form unfilled.
	 */
	public void setDetail(){
		try {
			JSONObject data = businessData.getData().getJSONObject("Data");
			branchId = data.getString("BranchId");

			// A user outside the system branch loses the edit button on records of another branch
			// (compared ignoring case); it is set again further down only when every condition
			// passes.
			if(!UserLoginInfo.getInstances().getIsSysBranch() && !branchId.toLowerCase().equals(UserLoginInfo.getInstances().getBranchId().toLowerCase()))
			{
				titleBar.setBtnRightFirst(false);
			}

			String partyName = "" ;
			String companyTel = "" ,clientLink = "" ,clientTel = "",clientFax = "",clientEmail = "";
			String clientZipCode = "",clientQq = "",wxCode="",clientAddress = "",clientRemark = "" ,rank = "";
			
			if(data.has("RelateId"))
				relateId = data.getString("RelateId");
			if(data.has("RelateName"))
				relateName = data.getString("RelateName");
			if(isCustom){
				partyName = data.getString("ClientName") ;
				contactCode = data.getString("ClientCode") ;
				if(data.has("InitReceAmt"))
					initAmount = data.getString("InitReceAmt");
				if(data.has("CompanyTel"))
					companyTel = data.getString("CompanyTel") ;
				if(data.has("ClientLink"))
					clientLink = data.getString("ClientLink") ;
				if(data.has("ClientTel"))
					clientTel = data.getString("ClientTel") ;
				if(data.has("ClientFax"))
					clientFax = data.getString("ClientFax") ;
				if(data.has("ClientEmail"))
					clientEmail = data.getString("ClientEmail") ;
				if(data.has("ClientZipCode"))
					clientZipCode = data.getString("ClientZipCode") ;
				if(data.has("ClientQQ"))
					clientQq = data.getString("ClientQQ") ;
				if(data.has("WXCode"))
					wxCode = BusiUtil.getValue(data,"WXCode") ;
				if(data.has("ClientAddress"))
					clientAddress = data.getString("ClientAddress") ;
				if(data.has("ClientRemark"))
					clientRemark = data.getString("ClientRemark") ;
				if(data.has("Ext1") && data.getString("Ext1")!=null)
					ext1 = StringUtil.StringToInt(data.getString("Ext1"));
				// clientRank keeps the raw value, while rank is normalised further down.
				if(data.has("ClientRank")) {
					rank = data.getString("ClientRank");
					clientRank = rank;
				}
				classId = data.getString("ClassId") ;
				if(data.has("ClassName"))
					className = data.getString("ClassName");
				defaultOption = data.getString("DefaultOption") ;
				isShared = data.getString("IsShared");
				stopStatus = BusiUtil.getValue(data,"IsStop",0);
				// A TemporaryClient intent extra takes priority over the server value; an empty
				// server value becomes "0".
				if(getIntent().hasExtra("TemporaryClient"))
					temporaryClient = getIntent().getStringExtra("TemporaryClient");
				else {
					temporaryClient = BusiUtil.getValue(data,"TemporaryClient");
					if(StringUtil.isStringEmpty(temporaryClient))
						temporaryClient = "0";
				}
			} else {
				partyName = data.getString("SupplierName") ;
				contactCode = data.getString("SupplierCode") ;
				if(data.has("InitPayAmt"))
					initAmount = data.getString("InitPayAmt");

				if(data.has("CompanyTel"))
					companyTel = data.getString("CompanyTel") ;

				if(data.has("SupplierLink"))
					clientLink = data.getString("SupplierLink") ;

				if(data.has("SupplierTel"))
					clientTel = data.getString("SupplierTel") ;
				if(data.has("SupplierFax"))
					clientFax = data.getString("SupplierFax") ;
				if(data.has("SupplierEmail"))
					clientEmail = data.getString("SupplierEmail") ;
				if(data.has("SupplierZipCode"))
					clientZipCode = data.getString("SupplierZipCode") ;

				if(data.has("SupplierQQ"))
					clientQq = data.getString("SupplierQQ") ;

				if(data.has("SupplierAddress"))
					clientAddress = data.getString("SupplierAddress") ;
				if(data.has("SupplierRemark"))
					clientRemark = data.getString("SupplierRemark") ;

				classId = data.getString("ClassId") ;
				if(data.has("ClassName"))
					className = data.getString("ClassName");
				defaultOption = data.getString("DefaultOption") ;
				isShared = data.getString("IsShared");
				stopStatus = BusiUtil.getValue(data,"IsStop",0);
			}

			// Online mode requires ReceivePayInfo in the data. Offline, the amount shows as a dash
			// and receivePayInfo stays null.
			if(BusiUtil.isOnlinePattern()){
				receivePayInfo = data.getJSONObject("ReceivePayInfo");
				// Formats the intent's TotalAmt, not a server amount, with MoneyDecimalDigits.
				receivePayText.setText(StringUtil.parseMoneyView(totalAmount,MoneyDecimalDigits));
			} else {
				receivePayText.setText("-");
			}

			nameText.setText(partyName);
			codeEdit.setText(contactCode);
			initAmtEdit.setText(initAmount);
			comTelEdit.setText(companyTel);
			linkText.setText(StringUtil.replaceNullStr(clientLink));

			findViewById(R.id.iv_cs_operate).setOnClickListener(this);

			telText.setText(StringUtil.replaceNullStr(clientTel));
			faxEdit.setText(clientFax);
			emailEdit.setText(clientEmail);
			zipCodeEdit.setText(clientZipCode);
			qqEdit.setText(clientQq);
			wechatEdit.setText(wxCode);
			// The WeChat row, whose tap copies the code, becomes visible only when a code exists.
			if(StringUtil.isStringNotEmpty(wxCode))
				findViewById(R.id.rl_wx).setVisibility(View.VISIBLE);
			addressText.setText(StringUtil.replaceNullStr(clientAddress));
			remarkEdit.setText(clientRemark);

			// Salesperson: shown as none when the id is empty or the user is deleted; with status
			// "1" the name is drawn in the list_item_bottom color.
			String bu             = BusiUtil.getValue(data,"BusiUserStatus");
			String busiUserIsDel  = BusiUtil.getValue(data,"BusiUserIsDel");
			String busiUserId     = BusiUtil.getValue(data,"BusiUserId");
			String busiUserName   = BusiUtil.getValue(data,"BusiUserName");

			if(StringUtil.isStringEmpty(busiUserId)) {
				businessDropDown.setText( "" , "无" );
			} else if (busiUserIsDel.equals("1")){
				businessDropDown.setText( "" , "无" );
			} else {
				if(bu.equals("1")){
					businessDropDown.setTextColor(getResources().getColor(R.color.list_item_bottom));
					businessDropDown.setText( busiUserId , busiUserName );
				} else {
					businessDropDown.setText( busiUserId , busiUserName );
				}
			}

			// A stopped record hides the default badge even when it is marked as the default.
			if("1".equals(defaultOption) && stopStatus != 1)
				findViewById(R.id.tv_default).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.tv_default).setVisibility(View.GONE);

			if(stopStatus == 1)
				findViewById(R.id.tv_stop).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.tv_stop).setVisibility(View.GONE);

			if("1".equals(isShared)){
				shareImage.setImageResource(R.drawable.able);
				((TextView)findViewById(R.id.is_share_text)).setText("启用");
			} else {
				shareImage.setImageResource(R.drawable.unable);
				((TextView)findViewById(R.id.is_share_text)).setText("停用");
			}

			// Ranks "1" to "3" map to level labels; any other value becomes "0" and hides the
			// label.
			if(rank.equals("1"))
			{
				rankLabel = "一级";
			}else if(rank.equals("2")){
				rankLabel = "二级";
			}else if(rank.equals("3")){
				rankLabel = "三级";
			}else{
				rank = "0";
				customLevelText.setVisibility(View.GONE);
			}
			rankCode = rank;
			// Every field is put in read-only state; editing happens in the screen opened by
			// onEditClick.
			classDropDown.setText(className,false);
			classDropDown.setState(false,false);
			relatedDropDown.setText(relateName,false);
			relatedDropDown.setState(false,false);
			customLevelText.setText(rankLabel);
			initAmtEdit.setState(false,false);
			comTelEdit.setState(false,false);
			faxEdit.setState(false,false);
			emailEdit.setState(false,false);
			zipCodeEdit.setState(false,false);
			qqEdit.setState(false,false);
			wechatEdit.setState(false,false);
			businessDropDown.setState(false,false);
			businessDropDown.setArrawVisible(false);
			// tel, linkMan and contactName feed the call, SMS and card buttons; they are assigned
			// only when the record has a contact phone, and otherwise keep their earlier values,
			// which start empty.
			if(StringUtil.isStringNotEmpty(clientTel)){
				tel = clientTel;
				linkMan = clientLink;
				contactName = partyName;
			}
			
			
			// The toggle image is swapped for the text state.
			findViewById(R.id.share_img).setVisibility(View.GONE);
			findViewById(R.id.is_share_text).setVisibility(View.VISIBLE);

			remarkEdit.setCanEdit(false);
			// A temporary client never keeps an edit button.
			if(!temporaryClient.equals("0")){
				titleBar.setBtnRightFirst(false);
			}
			// The edit button needs add/edit permission, a CanOperate extra that is true or
			// absent, a non-temporary record, and either system-branch access or the same branch.
			if(BusiUtil.getPermByMenuId(isCustom ? customMenuId : supplierMenuId, BusiUtil.PERM_ADD_EDIT) && getIntent().getBooleanExtra("CanOperate", true) && temporaryClient.equals("0")
					&& (UserLoginInfo.getInstances().getIsSysBranch() || branchId.toLowerCase().equals(UserLoginInfo.getInstances().getBranchId().toLowerCase()))) {
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn, v-> onEditClick(v), "编辑信息");
			}

			// Outside product type 2, a menu button offers add and receive/pay; listeners and
			// labels are matched by position, so both lists must keep the same order.
			if(BusiUtil.getProductType() != 2) {
				List<View.OnClickListener> viewClicks = new LinkedList<View.OnClickListener>();
				viewClicks.add(v -> onAddClick(v));
				viewClicks.add(v -> onReceivePayClick(v));

				List<String> popList_level0 = new LinkedList<String>();
				if(isCustom){
					popList_level0.add("新增销售");
					popList_level0.add("收款");
				} else {
					popList_level0.add("新增进货");
					popList_level0.add("付款");
				}
				titleBar.setBtnRightThird(R.drawable.title_add_btn, viewClicks, popList_level0, "更多");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Refused with a toast when LoginActivity.IsCanEditData is false. Passes the raw detail JSON,
	 * the mode and the id; request code 1009 is matched in onActivityResult.
	 */
	private void onEditClick(View v){
		if(!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit) , Toast.LENGTH_SHORT);
			return;
		}
		try {
			Intent intent = new Intent(WiseActions.CustomSupplierDetailActivity_Action);
			intent.putExtra("DetailJson", CustomSupplierDetailActivity.this.businessData.getData().getJSONObject(BusinessData.PARAM_DATA).toString());
			intent.putExtra("is_custom", CustomSupplierDetailActivity.this.isCustom);
			intent.putExtra("CSId", CustomSupplierDetailActivity.this.contactId);
			startActivityForResult(intent, 1009);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks, in order, the global edit flag, add permission on the sale or purchase menu, and the
	 * stopped status; each failure shows a toast and returns.
	 */
	private void onAddClick(View v){
		if(!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit) , Toast.LENGTH_SHORT);
			return;
		}

		if(isCustom) {
			if(! BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)){
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
				return ;
			}
		} else {
			if(! BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD)){
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
				return ;
			}
		}
		if(stopStatus == 1) {
			AndroidUtil.showToastMessage(this, isCustom ? "当前客户已停用，请启用该客户后再进行该操作" : "当前供应商已停用，请启用该客户后再进行该操作", Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent();

		if(!isCustom) {
			intent.setAction(WiseActions.BuyAdd_Action);
			intent.putExtra("SupplierId", contactId);
			intent.putExtra("SupplierName", nameText.getText());
		} else {
			intent.setAction(WiseActions.SaleAdd_Action);
			intent.putExtra("CustomId", contactId);
			intent.putExtra("CustomName", nameText.getText());
			intent.putExtra("ClientLink",linkText.getText());
			intent.putExtra("ClientTel",telText.getText());
			intent.putExtra("ClientAddress",addressText.getText());
		}

		// A system-branch user opens the new document in the record's branch; any other user opens
		// it in their own branch.
		intent.putExtra("BranchId",(UserLoginInfo.getInstances().getIsSysBranch())?branchId:UserLoginInfo.getInstances().getBranchId());
		intent.putExtra("IsShare", isShared.equals("1"));
		startActivity(intent);
	}

	/**
	 * Adds an online-pattern check before the permission and stop checks, read from shared
	 * preferences keyed by the lower-cased user id plus IsOnlinePatternKey, with true as the
	 * default.
	 */
	private void onReceivePayClick(View v){
		if(!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit) , Toast.LENGTH_SHORT);
			return;
		}
		if(!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
			AndroidUtil.showToastMessage(this, getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
			return ;
		}

		if(isCustom) {
			if(! BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC)){
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
				return ;
			}
		} else {
			if(! BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY)){
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm), Toast.LENGTH_SHORT);
				return ;
			}
		}
		if(stopStatus == 1) {
			AndroidUtil.showToastMessage(this, isCustom ? "当前客户已停用，请启用该客户后再进行该操作" : "当前供应商已停用，请启用该客户后再进行该操作", Toast.LENGTH_SHORT);
			return;
		}

		{
			Intent intent = new Intent();
			intent.setAction(WiseActions.ReceivePayAdd_Action);
			if(isCustom){
				// is_pay is true for suppliers (payment) and false for customers (receipt).
				intent.putExtra("is_pay", false);
			} else {
				intent.putExtra("is_pay", true);
			}
			intent.putExtra("ContactName", nameText.getText());
			intent.putExtra("CSId", contactId);
			intent.putExtra("TotalAmt", totalAmount);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("IsFromContact", true);
			// IsNotShare is true only when isShared is exactly "0".
			intent.putExtra("IsNotShare",isShared.equals("0") );
			baseAct.startActivity(intent);
		}
	}
	
	/**
	 * Routes responses by action name; any failed response shows its message as a dialog, whatever
	 * the action. Only the customer detail path builds the account-period section, and
	 * initAccountViews must run before loadAccountPeriod because refreshAccountPeriodView uses the
	 * views it binds.
	 */
	@Override
	public void handle(Object msgObj, MessageType msgType) {
		try {
			if(msgObj instanceof BusinessData)
			{
				BusinessData bd = (BusinessData) msgObj;
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName()))
					{
						getSOBState(bd);
					}
					else if("CustomBusiness.QueryCustomDetail".equals(bd.getActionName()))
					{
						businessData = bd;
						setDetail();

						initAccountViews();
						loadAccountPeriod();
					}else if(SupplierBusiness.ACT_QuerySupplierById.equals(bd.getActionName())){
						businessData = bd;
						setDetail();
					} else if("ACT_ReceivePay_QueryReceivePayByCSId".equals(bd.getActionName())) {
						// Shows the preformatted receivable or payable string from the response.
						JSONObject result = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
						if(isCustom) {
							receivePayText.setText(result.getString(CustomListDataAdapter.PARAM_ReceivablesStr));
						} else {
							receivePayText.setText(result.getString(SupplierListDataAdapter.PARAM_PayablesStr));
						}
					}
				} else {
					sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message) , MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public void backReload(){
		finish() ;
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// The WeChat copy is tested on its own; the remaining ids form one if-else chain.
		int id = v.getId() ;
		if(id==R.id.rl_wx)
		{
			// The text ClipboardManager takes the WeChat code as plain text.
			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(wechatEdit.getText());
			showToastMessage("复制成功");
		}

		if(id==R.id.iv_cs_operate){
			showContextPad();
		}else if(id==R.id.ll_expand_more){
			findViewById(R.id.ll_expand_more).setVisibility(View.GONE);
			findViewById(R.id.ll_more).setVisibility(View.VISIBLE);
		}else if(id==R.id.ll_receivepay){
			// Nothing opens until an online-mode response has set receivePayInfo.
			if(receivePayInfo == null)
				return;
			Intent intent = new Intent();
			intent.setAction(WiseActions.ReceiveDetailActivity_Action);
			intent.putExtra("is_pay", !isCustom);
			intent.putExtra("ContactId", contactId);
			JSONObject data = new JSONObject();
			try {
				data.put("InitAmt", initAmount);
				// AddAmt is the added amount without the initial balance: TotalAddAmt 1500 and
				// initAmount 200 give 1300, formatted with MoneyDecimalDigits.
				double addAmt = StringUtil.sub(StringUtil.strToDouble(receivePayInfo.getString("TotalAddAmt")),StringUtil.strToDouble(initAmount));
				data.put("AddAmt", StringUtil.doubleToStr(addAmt, BaseActivity.MoneyDecimalDigits));

				data.put("TotalAmted", receivePayInfo.getString("TotalHasAmt"));
				data.put("FavAmt", receivePayInfo.getString("TotalFavAmt"));
				data.put("CountAmt", receivePayInfo.getString("OffsetAmt"));

				data.put("totalAmt", receivePayInfo.getString("ArrearAmt"));
				String overDueStr = receivePayInfo.getString("OverDureAmt");
				// Only a positive overdue amount is passed as HasOverdue.
				if(StringUtil.strToDouble(overDueStr)>0){
					intent.putExtra("HasOverdue", receivePayInfo.getString("OverDureAmt"));
				}
				data.put("RelateId", relateId);

				data.put("Name", nameText.getText());
				data.put("Code", contactCode);
				data.put("LinkMan", linkMan);
				data.put("Tel", tel);
				data.put("IsShared", !"0".equals(isShared));
				data.put("startBusiDate", "");
				data.put("endBusiDate", "");
				intent.putExtra("DetailInfo", data.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A JSONException above still starts the screen, carrying whatever fields were added
			// before it.
			startActivity(intent);
		}
	}

	
	private View contentPadView ;
	/**
	 * Tells onKeyDown whether back should close the pad instead of the activity.
	 */
	private boolean isContentPadShowing = false;
	ContentPad contentPad = null;

	/**
	 * Builds a new pad on each call with call, SMS, card and cancel buttons, then adds its view to
	 * the window as a full-size, non-focusable application panel.
	 */
	public void showContextPad(){
		contentPad = new ContentPad(CustomSupplierDetailActivity.this);

		contentPad.addButton("拨打电话",R.drawable.btn_select_photo,new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The check uses the displayed phone text, where "无" counts as missing, but the
				// number dialled is tel from setDetail.
				if (StringUtil.isStringEmpty(telText.getText().toString()) || telText.getText().toString().equals("无")) {
					AndroidUtil.showToast(isCustom? "请维护客户联系电话" : "请维护供应商联系电话");
					return;
				}
				contentPad.hidden();
				isContentPadShowing = false;

				// ACTION_CALL dials at once and needs the call-phone permission at run time.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
				CustomSupplierDetailActivity.this.startActivity(intent);
			}
		}, R.color.btn_blue);

		contentPad.addButton("发送短信", R.drawable.btn_select_photo,new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if (StringUtil.isStringEmpty(telText.getText().toString()) || telText.getText().toString().equals("无")) {
					AndroidUtil.showToast(isCustom? "请维护客户联系电话" : "请维护供应商联系电话");
					return;
				}
				contentPad.hidden();
				isContentPadShowing = false;

				// An smsto: URI opens a message composer addressed to tel.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
				CustomSupplierDetailActivity.this.startActivity(intent);
			}
		}, R.color.btn_blue);

		contentPad.addButton("发送名片", R.drawable.btn_select_photo,new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				contentPad.hidden();
				isContentPadShowing = false;

				// Opens the messaging app with a body holding name, contact and phone; this button
				// has no phone check, so empty values are sent as they stand.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("sms_body", "名称： " + contactName + "\n联系人：" + linkMan + "\n联系电话：" + tel);
				intent.setType("vnd.android-dir/mms-sms");
				CustomSupplierDetailActivity.this.startActivity(intent);
			}
		}, R.color.btn_blue);
		
		contentPad.addButton("取消", R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				contentPad.hidden();
				isContentPadShowing = false;
			}
		}, R.color.text_color_two);

		contentPadView = contentPad.setup();
		// The window add is posted to the UI thread, while isContentPadShowing is set straight
		// away below.
		CustomSupplierDetailActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager mWindowManager= (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				WindowManager.LayoutParams mPara = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.RGBA_8888);
				mPara.gravity = 0x50;
				mPara.width = WindowManager.LayoutParams.FILL_PARENT;
				// Dims the panel background to an alpha of 140 out of 255.
				contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
				mWindowManager.addView(contentPadView,mPara);
			}
		});
		isContentPadShowing = true;

		contentPad.setOutsideTouchEnable(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open pad and consumes the key; otherwise default handling applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && isContentPadShowing){
			contentPad.hidden();
			isContentPadShowing = false ;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds the account-period widgets; it runs only on the customer detail path, before
	 * loadAccountPeriod.
	 */
	private void initAccountViews() {
		accountManageSwitch = (DropDownView) findViewById(R.id.account_manage_switch);
		generalAccountSwitch = (FormEditText) findViewById(R.id.general_account_switch);
		accountPeriodEdit = (EditText) findViewById(R.id.et_account_period);
		accountStartDay = (FormEditText) findViewById(R.id.account_start_day);
		accountSettleDay = (FormEditText) findViewById(R.id.account_settle_day);
		lineOfCredit = (FormEditText) findViewById(R.id.line_of_credit);
		lineOfCredit.setNoLimited(true);
		accountLayout=(LinearLayout)findViewById(R.id.ll_account);
	}

	private boolean hasAccountPeriod = false;
	private boolean isApTypeOne = true;

	/**
	 * A period counts only when APId is present, the account-period feature is on and IsDelAP is
	 * "0". ApType "1" fills periodSettingsType1 and any other value fills type 2; a CreditLimit of
	 * "0" is stored as empty, so the field shows blank. With the feature off, the opened label and
	 * the switch row are both hidden.
	 */
	private void loadAccountPeriod() throws JSONException {
		JSONObject jsonObject = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
		if(jsonObject.has("APId") && UserLoginInfo.getInstances().getIsOpenAccountPeriod() && jsonObject.getString("IsDelAP").equals("0")) {
			hasAccountPeriod=true;
			if(jsonObject.getString("ApType").equals("1")){
				isApTypeOne=true;
				periodSettingsType1.update(jsonObject.getString("Period"),jsonObject.getString("StartDate"),jsonObject.getString("AccountDate"),jsonObject.getString("CreditLimit").equals("0")?"":jsonObject.getString("CreditLimit"));
			}else{
				isApTypeOne=false;
				periodSettingsType2.update(jsonObject.getString("Period"),jsonObject.getString("StartDate"),jsonObject.getString("AccountDate"),jsonObject.getString("CreditLimit").equals("0")?"":jsonObject.getString("CreditLimit"));
			}
		} else {
			hasAccountPeriod = false;
		}
		if(UserLoginInfo.getInstances().getIsOpenAccountPeriod()){
			refreshAccountPeriodView();
		}else{
			findViewById(R.id.tv_open_account_manage).setVisibility(View.GONE);
			findViewById(R.id.ll_account_manage_switch).setVisibility(View.GONE);
		}
	}
	/**
	 * With a period, shows the opened label and account layout, hides the switch and sets its text
	 * to "1", shows yes or no for the general-account field by type, and fills the values
	 * read-only. Without one, it shows the switch row set to "0".
	 */
	private void refreshAccountPeriodView(){
		if(hasAccountPeriod){
			findViewById(R.id.tv_open_account_manage).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_account_manage_switch).setVisibility(View.GONE);
			accountManageSwitch.setVisibility(View.GONE);
			accountManageSwitch.setText("1");
			accountManageLayout.setVisibility(View.VISIBLE);
			accountLayout.setVisibility(View.VISIBLE);
			if(isApTypeOne){
				generalAccountSwitch.setText("是");
				fillAccountPeriod(periodSettingsType1);
			}else{
				generalAccountSwitch.setText("否");
				fillAccountPeriod(periodSettingsType2);
			}
			generalAccountSwitch.setState(false,false);
			accountPeriodEdit.setEnabled(false);
		}else{
			findViewById(R.id.tv_open_account_manage).setVisibility(View.GONE);
			findViewById(R.id.ll_account_manage_switch).setVisibility(View.VISIBLE);
			accountManageSwitch.setText("0");
		}
		accountManageSwitch.setState(false,false);
	}
	/**
	 * Writes the period, start date, settlement date and credit limit into their fields.
	 */
	private void fillAccountPeriod(String period,String startDate,String accountDate,String creditLimit){
		accountPeriodEdit.setText(period);
		accountStartDay.setText(startDate);
		accountSettleDay.setText(accountDate);
		lineOfCredit.setText(creditLimit);
	}
	private void fillAccountPeriod(AccountPeriod accountPeriod){
		fillAccountPeriod(accountPeriod.period,accountPeriod.startDate,accountPeriod.accountDate,accountPeriod.creditLimit);
	}
	private class AccountPeriod{
		/**
		 * These defaults stand until update is called with server data.
		 */
		private String period="1",startDate="2016-01-01",accountDate="2016-02-15",creditLimit="";
		public AccountPeriod(){
		}
		public void update(String period,String startDate,String accountDate,String creditLimit){
			this.period=period;
			this.startDate=startDate;
			this.accountDate=accountDate;
			this.creditLimit=creditLimit;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the edit screen (request 1009) are handled: 1010 closes this screen
		// and 1011 reloads the detail.
		if(1010 == resultCode && 1009 == requestCode){
			finish();
		} else if(1011 == resultCode && 1009 == requestCode) {
			queryDetailPage();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//注册摇一摇监听
		if(sensorManager!=null )
		{
			// Registering here pairs with the unregister in onStop, so shakes reach the handler
			// only between onResume and onStop.
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(
							Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		//注销摇一摇监听
		if(sensorManager!=null )
		{
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	private FinanacialManagementBusiness financialBusiness = null;
	/**
	 * 摇一摇后打开帮助页
	 */
	public void shakeAction()
	{
		Intent intent= new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if(isCustom){
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Detail);// 客户详情页模块id
		} else {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Detail);// 供应商详情页模块id
		}
		startActivity(intent);
	}
}
