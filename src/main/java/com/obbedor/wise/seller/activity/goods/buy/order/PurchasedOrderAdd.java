/*
 * Screen for creating, copying or editing a purchase order: the user picks a supplier, a handler
 * and a date, adds product rows from a selection screen or a barcode scan, and saves. Product rows
 * live in the static listData list of maps. Both overloads of addProductInforToListData merge rows
 * by product, unit, price and tax rate, and calculateMoney and calculate derive the totals, the
 * tax and the amount due from those rows. Server calls go out through BuyOrderBusiness and
 * SaleAndStorageBusiness and come back asynchronously into handle, which dispatches on the action
 * name. The account-set state query gates both the first load and every save: getSOBState calls
 * loadData when saveRequested is false and submits the order when it is true.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.BuyOrderBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderAdd extends BaseActivity implements OnClickListener {

	/**
	 * Shared by every instance and reachable from outside the class. Each row is a map keyed by
	 * names such as ProductId, ProductUnit, BuyPrice, BuyCount, TaxRate, TaxAmt, AfterTaxAmt and
	 * BuyAmt, and most values are stored as strings. It is cleared on load, on exit and after a
	 * save, so rows from a previous screen don't carry over.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	/**
	 * Rate compared by findListDataIndex and written onto new rows; it is reset from
	 * defaultPurchaseTaxRate before each add and before opening product selection.
	 */
	public static String taxRateStr = "";  //当前税率

	String tempValue = "";
	/**
	 * Last barcode-lookup reply, kept whole; checkResultDataForScan reads its Data member.
	 */
	JSONObject scanResultData = null;

	AutoCompleteTextView supplierInput = null;

	/**
	 * Parallel lists for the title bar's "更多" menu: the title at index i belongs to the listener
	 * at index i, so entries must always be added in pairs.
	 */
	List<String> menuTitles = new LinkedList<String>();
	List<OnClickListener> menuListeners = new LinkedList<OnClickListener>();
	
	private String logTag = "PurchasedAddActivity";
	/**
	 * Checked for add/edit rights on the supplier field in onCreate; audit and print checks use
	 * buyOrderMenuId instead.
	 */
	private String menuId = "120102";
	private BuyOrderBusiness buyOrderBusiness = null;
	private SaleAndStorageBusiness saleAndStorageBusiness = null;
	/**
	 * Tells getSOBState whether a state reply belongs to a save, which submits the order, or to
	 * the first load, which calls loadData. Only the save menu handlers set it.
	 */
	private boolean saveRequested = false;
	private FormEditText shouldPayAmtView = null;  //应付金额
	private FormEditText otherAmtView = null;//其他费用
	private FormEditText buyAmtView = null; //进货合计
	/**
	 * Totals as formatted money strings, rewritten by calculateMoney; totalWithTaxStr feeds the
	 * amount due, while taxAmtStr and afterTaxAmtStr hold the last row values computed by the JSON
	 * add overload.
	 */
	private String totalWithTaxStr = ""; //合计金额，含税
	private String taxAmtStr = "";
	private String afterTaxAmtStr = "";
	private String totalAmtStr = ""; //合计金额，不含税
	private String buyUserId = "";
	private DropDownView buyUserView = null;

	private FormEditText billNoView = null;
	
	private FormCanEditSpinner supplierView = null;

	private boolean isBaseInfoShown = false;
	
	private TitleBarView titleBarView = null;
	private String buyId = "";
	/**
	 * When false, the next onRestart skips its redraw and sets this back to true; the handler
	 * picker sets it so that returning from the picker doesn't redraw the rows.
	 */
	private boolean needReloadOnRestart = true;
	
	/**
	 * Blocks a second addBuyOrder while one is in flight; it is cleared only when the add request
	 * or the following print-setting request fails.
	 */
	private boolean isSubmitting = false;
	
	private boolean isEditOrder = false; //是否是编辑单据而不是新增单据
	/**
	 * Passed to addBuyOrder: 0 for a plain save and for save-and-new, 1 for save-and-audit.
	 */
	private int auditFlag = 0;
	/**
	 * Read by handlePrintSetting after a successful save to decide whether to open a fresh add
	 * screen.
	 */
	private boolean isSaveAndNew = false;
	/**
	 * Set once the server accepts the order; from then on every further save only shows the
	 * repeat-submit toast.
	 */
	private boolean isSubmitted = false;
	
	/**
	 * Set by initFormData when the loaded order has a row with ProductState 0; showListView then
	 * tells the user those rows were left out.
	 */
	private boolean hasDisabledProduct = false;
	
	/**
	 * Merges a row given as a map into listData. An empty BuyPrice counts as "0.00" for both the
	 * lookup and the amounts. When findListDataIndex finds a row with the same product, unit,
	 * price and current taxRateStr, the counts are added and the amounts on that row are
	 * recomputed. Otherwise the given map object itself is appended unchanged, so the caller must
	 * already have filled all of its fields.
	 */
	public static void addProductInforToListData(Map<String,Object> currentProductInfor)
	{
		// listData is public and not final, so it is rebuilt here if it was set to null.
		if(listData == null)
		{
			listData = new ArrayList<Map<String,Object>>();
		}

		// BuyPrice must be present in the map; a missing key makes toString throw
		// NullPointerException.
		String producePrice = currentProductInfor.get("BuyPrice").toString();
		double newBuyCount = StringUtil.strToDouble((String)currentProductInfor.get("BuyCount"));
		//单价可能为空
		if(StringUtil.isStringEmpty(producePrice)){
			producePrice = "0.00";
		}
		int existedProductPosition = findListDataIndex((String)currentProductInfor.get("ProductId"),(String)currentProductInfor.get("ProductUnit"),producePrice);
		
		if(existedProductPosition != -1)
		{
			Map<String,Object> OldProductData = listData.get(existedProductPosition);
			// Worked example: an existing BuyCount of "2" plus an incoming "3" gives 5. At
			// BuyPrice 10.00 and a rate of 13 the row becomes BuyAmt 50.00, TaxAmt 6.50 and
			// AfterTaxAmt 56.50. Money is formatted to MoneyDecimalDigits and the count to the
			// user's count digits.
			newBuyCount=  StringUtil.add(StringUtil.strToDouble((String)OldProductData.get("BuyCount")), newBuyCount);
			OldProductData.put("BuyCount", StringUtil.doubleToStringForCount(newBuyCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
			
			double newTotalAmount = StringUtil.mul(newBuyCount, StringUtil.strToDouble(producePrice));
			// The merged row's tax uses the default purchase rate, and taxRateStr is moved to that
			// rate for later lookups.
			taxRateStr = defaultPurchaseTaxRate;
			double taxAmount = StringUtil.mul(newTotalAmount, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0));
			
			String taxAmountStr = StringUtil.parseMoneyEdit(taxAmount + "", BaseActivity.MoneyDecimalDigits);
			OldProductData.put("TaxAmt", taxAmountStr);
			String afterTaxAmountStr = StringUtil.parseMoneyEdit((taxAmount + newTotalAmount) + "", BaseActivity.MoneyDecimalDigits);
			OldProductData.put("AfterTaxAmt", afterTaxAmountStr);
			OldProductData.put("BuyAmt", StringUtil.parseMoneyEdit(newTotalAmount + "", BaseActivity.MoneyDecimalDigits));
			//如果已经存在，序列号需要合并
			if(OldProductData.get("SNManage").equals("1") && OldProductData.containsKey("SNList") && currentProductInfor.containsKey("SNList"))
			{
				JSONArray newSNList = (JSONArray)currentProductInfor.get("SNList");
				JSONArray OldSNList = (JSONArray)OldProductData.get("SNList");
				for(int i=0,l=newSNList.length();i<l;i++)
				{
					try {
						OldSNList.put(newSNList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// The appended row holds the caller's own map object, so later merges change that same
			// object.
			listData.add(currentProductInfor);
		}
	}
	
	/**
	 * Returns the index of the first row whose ProductId and ProductUnit equal the given ids, and
	 * whose BuyPrice and TaxRate equal the given price and the current taxRateStr. Both sides of
	 * the price and rate tests pass through parseMoneyEdit with MoneyDecimalDigits, so values
	 * written differently still match when they format the same. Returns -1 when nothing matches
	 * or the list is empty.
	 */
	private static int findListDataIndex(String productId,String unitId,String price)
	{
		for(int i=0;i<listData.size();i++)
		{
			Map<String,Object> currentInfor = listData.get(i);

			//商品、单位、进货单价及税率都要相同
			if(productId.equals(currentInfor.get("ProductId")) 
					&& unitId.equals(currentInfor.get("ProductUnit"))
					&& StringUtil.parseMoneyEdit(price,BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(currentInfor, "BuyPrice").toString(),BaseActivity.MoneyDecimalDigits)) //进货单价相同
					&& StringUtil.parseMoneyEdit(taxRateStr,BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(currentInfor, "TaxRate").toString(),BaseActivity.MoneyDecimalDigits)) //税率相同
			)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	
	
	/**
	 * Sets up the fixed parts of the screen and fires two asynchronous requests, one for the
	 * purchase tax setting and one for the account-set state. The state reply reaches getSOBState,
	 * which calls loadData to fill the form because saveRequested is still false. The tax reply
	 * sets isOpenPurchaseTaxRate and defaultPurchaseTaxRate inside handle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built around messageHandler, which acts on its message 10; it is registered in onResume
		// and removed in onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		
		setContentView(R.layout.purchased_order_save);

		supplierView = (FormCanEditSpinner) findViewById(R.id.supplierId);
		supplierView.setContactSearch();
		
		// Product type 2 hides the supplier field's line; for every other type an expired account
		// gets the timeout dialog.
		if(2 != BusiUtil.getProductType())
		{
			if(UserLoginInfo.getInstances().getIsDeadLine())
			{
				showTimeoutDialog();
			}
		}
		else
		{
			supplierView.showLine(false);
		}
		
		// Present when a previous screen saved with save-and-new while printing was on; that
		// screen relaunched this one with the saved order's id. Confirming opens the print preview
		// for that id with type "10", and cancelling leaves the new, empty form.
		if(getIntent().hasExtra("PrintLastBusi"))
		{
			final String lastBuyId=  getIntent().getStringExtra("LastBuyId");
			
			confirm("立即打印该单据吗？", "确定","取消", new DialogInterface.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					Intent intent = new Intent(PurchasedOrderAdd.this,PrintPreviewActivity.class);
	  				intent.putExtra("BusiId", lastBuyId);
	  				intent.putExtra("classType", PurchasedOrderDetail.class.getName());
	  				intent.putExtra("Type", "10");
	  				startActivity(intent);
				}
			}, null);
		}
		
		// Kept so focus and focusability can be switched on the supplier's text input directly.
		supplierInput = supplierView.getValueView();
		
		// Without add/edit rights on menuId the supplier can't be changed here;
		// applyDefaultSupplier, which runs for new orders, later sets the view clickable and its
		// input focusable again.
		if (!BusiUtil.getPermByMenuId(menuId,
				BusiUtil.PERM_ADD_EDIT)) {
			supplierView.setCanEdit(false);
		}
		
		buyOrderBusiness = new BuyOrderBusiness(this);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		
		// Both requests are asynchronous and their results arrive through handle.
		getDefaultTaxRate();
		
		querySOBState();
	}
	
	/**
	 * Clears rows left from any earlier screen, then reads BuyId and IsEditOrder. BuyId names the
	 * order to copy or edit and is absent for a new order; IsEditOrder defaults to false.
	 */
	private void loadIntentData()
	{
		listData.clear();
		buyId =getIntent().getStringExtra("BuyId"); //复制或编辑的进货订单Id
		isEditOrder =getIntent().getBooleanExtra("IsEditOrder", false); //是否是编辑采购单
		
	}
	
	/**
	 * Caches the views later methods use; it must run before initTitleBar, which attaches
	 * listeners to buyUserView and otherAmtView.
	 */
	private void bindViews()
	{
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		otherAmtView = ((FormEditText) findViewById(R.id.otherAmt));
		buyUserView = ((DropDownView) findViewById(R.id.buyUser));
		billNoView = ((FormEditText) findViewById(R.id.BillNo));
		shouldPayAmtView = (FormEditText) findViewById(R.id.purchased_should_payamt);  //应付金额
		otherAmtView = (FormEditText) findViewById(R.id.otherAmt);//其他费用
		buyAmtView = (FormEditText) findViewById(R.id.buyAmt);  //进货合计
	}
	
	/**
	 * The title follows the mode: edit when IsEditOrder is set, new when there is no BuyId, copy
	 * otherwise. The save button and the "更多" menu start disabled, and showListView enables them
	 * once at least one row exists.
	 */
	private void initTitleBar()
	{
		if(isEditOrder)
			titleBarView.setTitle("编辑进货订单");
		else if(StringUtil.isStringEmpty(buyId))
		{
			titleBarView.setTitle("新增进货订单");
		}
		else
			titleBarView.setTitle("复制新增进货订单");
		
		titleBarView.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener()
		{

			@Override
			@Instrumented
			public void onClick(View arg0)
			{
				VdsAgent.onClick(this, arg0);
				// Each save path sets saveRequested, auditFlag and isSaveAndNew before calling
				// saveService, because getSOBState and handlePrintSetting read them later, when
				// the asynchronous replies arrive.
				saveRequested = true;
				auditFlag = 0;
				isSaveAndNew = false;
            	saveService(); 
			}
			
		},"保存");
		
		titleBarView.setBtnRightFirst(false);
		
		titleBarView.setBtnLeftOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				handleExit();
			}
		});
		
		menuTitles.add("保存并审核");
		menuListeners.add(new OnClickListener()
		{

			@Override
			@Instrumented
			public void onClick(View arg0)
			{
				VdsAgent.onClick(this, arg0);
				// Save-and-audit needs audit rights on buyOrderMenuId; without them only a toast
				// is shown and nothing is saved.
				if (!BusiUtil.getPermByMenuId(buyOrderMenuId,
						BusiUtil.PERM_AUDIT)) {
					AndroidUtil
							.showToastMessage(
									PurchasedOrderAdd.this,
									PurchasedOrderAdd.this.getResources()
											.getString(R.string.no_perm), Toast.LENGTH_LONG);
				} else {
					saveRequested = true;
					auditFlag = 1;
					isSaveAndNew = false;
					saveService();
				}
			}
			
		});
		
		// When editing an existing order the menu offers only save-and-audit; copies and new
		// orders also get save-and-new.
		if(StringUtil.isStringNotEmpty(buyId))
		{
			if(!isEditOrder)
			{
				menuTitles.add("保存并新增");
				menuListeners.add(new OnClickListener()
				{
		
					@Override
					@Instrumented
					public void onClick(View arg0)
					{
						VdsAgent.onClick(this, arg0);
						isSaveAndNew = true;
						saveRequested = true;
						auditFlag = 0;
						saveService();
					}
					
				});
			}
			titleBarView.setBtnRightThird(R.drawable.title_more_btn,menuListeners,menuTitles,"更多");
			titleBarView.setBtnRightThird(false);
		}
		else
		{
			menuTitles.add("保存并新增");
			menuListeners.add(new OnClickListener()
			{
	
				@Override
				@Instrumented
				public void onClick(View arg0)
				{
					VdsAgent.onClick(this, arg0);
					isSaveAndNew = true;
					saveRequested = true;
					auditFlag = 0;
					saveService();
				}}
			);
			titleBarView.setBtnRightThird(R.drawable.title_more_btn,menuListeners,menuTitles,"更多");
			titleBarView.setBtnRightThird(false);
		}
		
		buyUserView.setOnClickListener(this);
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.ll_code_btn)).setOnClickListener(this);
		findViewById(R.id.show_base_data).setOnClickListener(this);
		
		// Keeps the amount due in step with typing in the other-fees field. With purchase tax on
		// it is totalWithTaxStr plus the fee; otherwise it is the displayed pre-tax total plus the
		// fee. Example: a pre-tax total of 150.00 with tax off and a fee of 7 gives 157.00,
		// written to both shouldPayAmtView and txt_shouldPayAmt.
		otherAmtView.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String shouldPayAmount = "";
				if(isOpenPurchaseTaxRate == 1){
					shouldPayAmount = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(totalWithTaxStr), StringUtil.strToDouble(otherAmtView.getText()))+"", BaseActivity.MoneyDecimalDigits);
				}else{
					shouldPayAmount = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(buyAmtView.getText().toString()),
							StringUtil.strToDouble(otherAmtView.getText()))+"", BaseActivity.MoneyDecimalDigits);
				}
				shouldPayAmtView.setText(shouldPayAmount);
				((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(shouldPayAmount);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
		// The handler defaults to the logged-in user; buyUserId stays empty until a pick or a
		// loaded order sets it.
		String userName = UserLoginInfo.getInstances().getUserName();
		buyUserView.setText(UserLoginInfo.getInstances().getUserId(), userName);
	}
	
	/**
	 * Runs once the first state reply arrives. loadIntentData must come first because initTitleBar
	 * and the branch below read buyId and isEditOrder, and bindViews must come before
	 * initTitleBar, which uses the bound views.
	 */
	private void loadData()
	{
		loadIntentData();
		bindViews();
		initTitleBar();
		
		// Copy: fetch the order, plus a new bill number and the suppliers through initField. Edit:
		// fetch the order and the suppliers only, since initFormData takes the bill number from
		// the order. New: initField plus the branch's system defaults, whose reply can fill in a
		// default supplier.
		if(StringUtil.isStringNotEmpty(buyId))
		{
			try {
				buyOrderBusiness.queryBuyOrderById(buyId,"");
				if(!isEditOrder)
				{
					initField();
				}
				else
				{
					saleAndStorageBusiness.querySupplier();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			initField();
			try {
				saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Hands the layout the shared listData and its views: txt_shouldPayAmt goes in the
		// keep-visible list and the llBtn bar is given as the view to hide.
		initResizeLayout();
	}
	
	private void initResizeLayout() {
		ResizeRelativeLayout relativeLayout = (ResizeRelativeLayout) findViewById(R.id.rl_main);
		relativeLayout.setListData(listData);
		List<View> mListView = new ArrayList<View>(); 
		mListView.add(findViewById(R.id.txt_shouldPayAmt));
		relativeLayout.setDoNotHideViewList(mListView);
		relativeLayout.setViewNeedToHide(findViewById(R.id.llBtn));
	}
	
	/**
	 * resultCode 221 is checked first, whatever the request, and only redraws the rows. After that
	 * the request code decides: 10 is the barcode scan, 11 the supplier picker, 3 the handler
	 * picker. A null Intent is ignored entirely, so a picker closed without data changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			if(resultCode == 221){
				showListView();
			}else if(10 == requestCode){ //扫码返回
				// RESULT_OK means the scan returned a code.
				if(resultCode == RESULT_OK){
		            String result = data.getStringExtra("SCAN_RESULT");
		            if (StringUtil.isStringNotEmpty(result)) { //获取到结果
						try {
							// The code is looked up as a barcode; the reply goes through handle to
							// checkResultDataForScan, which adds one unit of the product.
							saleAndStorageBusiness.queryMerchandiseByBarCode(result, "", "1", "", "1", "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		        }
			}else if(11 == requestCode){ //选择供应商返回
				// resultCode 2 carries no supplier to apply. When the picker was reached from the
				// search button, focus and the caret go back to the end of the supplier input and
				// the keyboard is forced open. This work is posted to run 100 ms later on the
				// view's queue, after this result has been handled.
				if(resultCode == 2){
					if(data.getBooleanExtra("IsFromSearchButton", false)){
						//从搜索按钮进去新增供应商成功后，保持搜索框相关变化，并将输入状态设置为供应商联系查找
						supplierView.postDelayed(new Runnable() { 
				             public void run() { 
				        		 supplierView.getValueView().requestFocus();
				        		 Selection.setSelection(supplierView.getValueView().getText(), supplierView.getValueView().getText().toString().length());
				        		 InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				        		 m.showSoftInput(supplierView.getValueView(), InputMethodManager.SHOW_FORCED); 
				        				        		  
				        		 supplierView.setText(supplierView.getText());
				        		 Selection.setSelection(supplierView.getValueView().getText(), supplierView.getText().length()); 
				        		 
				             } 
				        }, 100); 				
					}
					
				}else if(data.hasExtra("RelateId")){	
					// The input is made non-focusable while the picked supplier's id and name are
					// written in, then made focusable again, so the text is set while the field
					// cannot hold focus.
					supplierInput.setFocusable(false);
					supplierInput.setFocusableInTouchMode(false);  
					
					((FormCanEditSpinner)findViewById(R.id.supplierId)).setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
					supplierInput.setFocusableInTouchMode(true);
					supplierInput.setFocusable(true);

					if(data.getBooleanExtra("IsFromSearchButton", false)){
						//从搜索按钮进去新增供应商成功后，保持搜索框相关变化，并将输入状态设置为供应商联系查找
						supplierView.postDelayed(new Runnable() { 
				             public void run() { 
				        		 supplierView.getValueView().requestFocus();
				        		 Selection.setSelection(supplierView.getValueView().getText(), supplierView.getText().toString().length());
				        		 
				        		 InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				        		 m.showSoftInput(supplierView.getValueView(), InputMethodManager.SHOW_FORCED);  
				        				        		  
				             } 
				        }, 100); 				
					}
				}
			}else if(3 == requestCode){ //选择经手人返回
				// Stored so the next opening of the picker preselects this handler.
				buyUserId = data.getStringExtra("Id");
				buyUserView.setText(buyUserId, data.getStringExtra("Name"));
			}
		}
	}
	
	/**
	 * Puts the current time in the date field with hours, minutes and seconds shown. It then
	 * requests a new bill number, skipped when editing because the order keeps its own, and the
	 * supplier list; both replies come back through handle.
	 */
	public void initField()
	{
		try
    	{
    		String curDate = CommonUtil.getNowTimeStr();
    		((DropDownView)findViewById(R.id.buyDate)).setText(curDate);
    		
    		((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);
    		
    		String contactId = UserLoginInfo.getInstances().getContactId();
        	String sobId = UserLoginInfo.getInstances().getSobId();
    		
        	if(!isEditOrder)
        		saleAndStorageBusiness.queryBillNoByType("24",contactId,sobId);
        	
        	saleAndStorageBusiness.querySupplier();
        	
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
	}

	/**
	 * Writes the server-issued bill number into the label and into the editable BillNo field,
	 * which saveService validates and getSOBState submits.
	 */
	public void initBuyNo(BusinessData resultInfo) throws JSONException
	{
		JSONObject data = resultInfo.getData().getJSONObject(BusinessData.PARAM_DATA);
		
		String buyNo = data.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
		((TextView)findViewById(R.id.billNo_txt)).setText(buyNo);
		
		((FormEditText)findViewById(R.id.BillNo)).setText(buyNo);
		
	}
	
	/**
	 * Builds one [id, name] pair per supplier, in reply order, for the supplier dropdown; an empty
	 * reply array gives an empty list.
	 */
	public void initSupplier(BusinessData resultInfo) throws JSONException
	{
		String[][] supplierArray = new String[resultInfo.getData().getJSONArray(BusinessData.PARAM_DATA).length()][2];
		
		JSONArray suppliers = resultInfo.getData().getJSONArray(BusinessData.PARAM_DATA);
		
		JSONObject supplier = null;
		
		for(int i = 0;i< suppliers.length();i++)
		{
			String[] supplierDatas = new String[2];
			
			supplier = suppliers.getJSONObject(i);
			
			supplierDatas[0] = supplier.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
			supplierDatas[1] = supplier.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
			
			supplierArray[i] = supplierDatas;
		}
		
		((FormCanEditSpinner)findViewById(R.id.supplierId)).setDataArray(supplierArray);
	}
	
	/**
	 * Clears the shared rows before finishing so the next screen starts empty.
	 */
	public void goBack()
	{
		listData.clear();
		
        finish();
	}
	
	/**
	 * Called once the server accepts the order. Result code 1 goes back to the calling screen, the
	 * rows are cleared, and the print setting of type "10" is requested. Its reply reaches
	 * handlePrintSetting, which ends this screen.
	 */
	public void backReload()
    {
		setResult(1);
		
		listData.clear();
		
		try
		{
	        saleAndStorageBusiness.getSettingByUserIdAndType("10");
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Printing is on only when SettingData.NowPrint is "1" and the user has print rights on
	 * buyOrderMenuId; a reply with no setting counts as "0". With printing on, save-and-new
	 * relaunches this screen with PrintLastBusi and the new buyId so the fresh screen offers the
	 * print, while a plain save asks here and then opens the preview or just finishes. With
	 * printing off, save-and-new opens a fresh screen without those extras. In every case this
	 * screen finishes.
	 */
	private void handlePrintSetting(BusinessData result) throws JSONException
	{
		JSONObject oData = result.getData().getJSONObject(BusinessData.PARAM_DATA);
		String type = "";
		if (oData.getBoolean("HasData"))
		{
			JSONObject object = oData.getJSONObject("SettingData");

			type = object.getString("NowPrint");
		}
		else
		{
			type = "0";
		}
		
		if("1".equals(type) && BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_PRINT)) //开启单据打印
		{
			if(isSaveAndNew)
			{
				Intent intent = new Intent();
				intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
				intent.putExtra("PrintLastBusi", true);
				intent.putExtra("LastBuyId", buyId);
				
				startActivity(intent);
				
				finish();
			}
			else
			{
				confirm("立即打印该单据吗？", "确定","取消", new DialogInterface.OnClickListener() {
	  			      @Override  
	  			      @Instrumented
	  			      public void onClick(DialogInterface dialog, int which) {  
	  			    	VdsAgent.onClick(this, dialog, which);
	  			    	Intent intent = new Intent(PurchasedOrderAdd.this,PrintPreviewActivity.class);
		  				intent.putExtra("classType", PurchasedOrderDetail.class.getName());
		  				intent.putExtra("BusiId", buyId);
		  				intent.putExtra("Type", "10");
		  				startActivity(intent);
		  				finish();
	  			      } 
	  			    },new DialogInterface.OnClickListener() {
	  			      @Override  
	  			      @Instrumented
	  			      public void onClick(DialogInterface dialog, int which) {  
	  			    	  VdsAgent.onClick(this, dialog, which);
	  			    	  finish();
	  			      }
	  			    });
				
			}
		}
		else
		{
			if(isSaveAndNew)  //新增并保存
			{
				Intent intent = new Intent();
				intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");							
				startActivity(intent);
			}
			finish();
		}
	}
	
	/**
	 * Checks the form before saving: a handler must be chosen, and then Validator checks the
	 * entries below. On success the account-set state is queried again, and the save itself
	 * happens in getSOBState because saveRequested is already true. A failed check shows
	 * Validator's message; exceptions are logged and the save is dropped.
	 */
	public void saveService()
	{   
		try
		{
			String buyDate = ((DropDownView)findViewById(R.id.buyDate)).getText();
			String buyUser = ((FormCanEditSpinner)findViewById(R.id.supplierId)).getText();
			String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
			if(StringUtil.isStringEmpty(buyUserView.getSelectValue())){
				alert("请选择经手人");
				return;
			}
			// Each entry carries a tip, a must-input flag, the value and, for some, a field type
			// or type code that Validator interprets; the fee is optional and the other four must
			// be filled.
			JSONArray  items = new JSONArray();  
			items.put(new JSONObject().put(Validator.Param_Tip,"进货编号").put(Validator.Param_MustInput, true).put(Validator.Param_Value, billNo).put(Validator.Param_FieldType, 4));	  
			items.put(new JSONObject().put(Validator.Param_Tip,"供应商").put(Validator.Param_MustInput, true).put(Validator.Param_Value, supplierView.getText()));	
			items.put(new JSONObject().put(Validator.Param_Tip,"进货日期").put(Validator.Param_MustInput, true).put(Validator.Param_Value, buyDate).put(Validator.Param_FieldType, 2));	
			items.put(new JSONObject().put(Validator.Param_Tip,"供应商").put(Validator.Param_MustInput, true).put(Validator.Param_Value, buyUser).put(Validator.Param_FieldType, 3));	  
			items.put(new JSONObject().put(Validator.Param_Tip,"其他费用").put(Validator.Param_MustInput, false).put(Validator.Param_Value, otherAmtView.getText()).put(Validator.Param_Type, 10));	
			
			JSONObject resultData = Validator.validatorData(items);
			
			if(resultData.getBoolean(Validator.Param_CanExecute))
			{
				querySOBState();
			}
			else
			{
				alert(resultData.getString(Validator.Param_ErrorMsg));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
   }
	
	/**
	 * State 2 means the account set is closed: the user is told, and the screen finishes when the
	 * alert is dismissed. Every other value carries on, so the first reply loads the form and a
	 * reply after saveService submits the order.
	 */
	public void getSOBState(BusinessData result) throws JSONException{
		state = result.getData().getInt(BusinessData.PARAM_DATA);
		switch(state){
			case 2: //已经封账
				alert("当前账套为封账状态，不能使用该功能",new DialogInterface.OnClickListener() {
          			@Override
          			@Instrumented
	             	public void onClick(DialogInterface dialog, int which) {
          				VdsAgent.onClick(this, dialog, which);
	          			finish();  
          			}
          		});
			break;
			default:
				if(saveRequested){
					String buyDate = ((DropDownView)findViewById(R.id.buyDate)).getText();
					String buyUser = buyUserView.getSelectValue();
					String buyContactId = ((FormCanEditSpinner)findViewById(R.id.supplierId)).getText();
					String otherAmt = ((FormEditText)findViewById(R.id.otherAmt)).getText();
					String remark = ((FormRemarkEditText)findViewById(R.id.buyRemark)).getText().toString();
					String buyNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
					String shouldPayAmt = shouldPayAmtView.getText();
					String createUser = UserLoginInfo.getInstances().getUserId();
					String contactId = UserLoginInfo.getInstances().getContactId();
		        	String sobId = UserLoginInfo.getInstances().getSobId();
		        	
		        	String rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
		        	String amt = buyAmtView.getText().toString();  //进货合计
		        	// Double-submit guard: isSubmitting is set before the request and isSubmitted
		        	// after success. A second tap while waiting, or any save after success, only
		        	// shows the repeat-submit toast. The order id is sent only when editing;
		        	// copies and new orders send an empty id.
		        	if(!isSubmitting && !isSubmitted)
		        	{
		        		isSubmitting = true;
		        		buyOrderBusiness.addBuyOrder(isEditOrder ? buyId : "", shouldPayAmt, otherAmt, buyNo, buyDate, buyContactId, 
		        				buyUser, createUser, amt, remark, contactId, sobId, listData, isOpenPurchaseTaxRate,rateAmt,auditFlag);
		        	}
		        	else
		        	{
		        		AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
		        	}
				}
				else
				{
					loadData();
				}
			break;
		}
		
	}
	
	/**
	 * Fills the form from an order fetched for copy or edit. Rows whose ProductState is 0 are left
	 * out and flagged, and the rest are copied key by key with each value passed through
	 * objectToDoubleString. Tax fields are then aligned with the current setting, read from
	 * isOpenPurchaseTaxRate and taxRateStr as they stand when this reply arrives.
	 */
	public void initFormData(BusinessData resultInfo) throws JSONException
	{
		JSONObject orderData = resultInfo.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray buyDetails =  orderData.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		JSONObject buyDetail = null;
		
		String isOpenTaxRateFlag = "";
		if(orderData.has("IsOpenTaxRate")){
			isOpenTaxRateFlag = orderData.getString("IsOpenTaxRate");
		}
		
		for(int i = 0; i <buyDetails.length();i ++ )
		{
			buyDetail = buyDetails.getJSONObject(i);
			if(buyDetail.getInt("ProductState") == 0){ //已停用隐藏商品
				hasDisabledProduct = true;
			}else{
				Map<String,Object> tempMap = new HashMap<String, Object>();
				
				Iterator<String> iterator = buyDetail.keys();

				while(iterator.hasNext()){
					String key = iterator.next();
					tempMap.put(key, StringUtil.objectToDoubleString(buyDetail.get(key)));
				}
				
				// Saved with tax but tax is now off: rate and tax become "0" and AfterTaxAmt
				// becomes BuyAmt. Saved without tax but tax is now on: the rate becomes taxRateStr
				// and the tax is recomputed from BuyAmt, so BuyAmt 200 at rate 13 gives TaxAmt
				// 26.0 and AfterTaxAmt 226.0, stored as plain double strings. In every other case
				// the loaded tax values are kept.
				if("1".equals(isOpenTaxRateFlag) && isOpenPurchaseTaxRate == 0){  //只有原先开启采购税率的单据，关闭后才需要改成不含税的
					tempMap.put(PurchasedModifyDataAdapter.PARAM_TaxRate, "0");
					tempMap.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "0");
					tempMap.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, tempMap.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
				}else if("0".equals(isOpenTaxRateFlag) && isOpenPurchaseTaxRate == 1 ){
					//之前不含税，现在含税，要修改税率等信息
					Double tempTaxRate = StringUtil.strToDouble(taxRateStr);
					Double buyAmount = StringUtil.strToDouble(tempMap.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
					
					tempMap.put(PurchasedModifyDataAdapter.PARAM_TaxRate, taxRateStr);
					tempMap.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, (buyAmount*tempTaxRate/100.00) + "");
					tempMap.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, StringUtil.add(buyAmount*tempTaxRate/100.00, buyAmount)+"");
				}
				listData.add(tempMap);
			}
			
		}
		
		// A stopped supplier is cleared so the user must pick one again; otherwise the order's
		// supplier name is shown.
		if(orderData.getString("SupplierIsStop").equals("1")){
			((FormCanEditSpinner)findViewById(R.id.supplierId)).setText("");
			AndroidUtil.showToastMessage(this, "当前供应商已经停用，请重新维护客户信息", Toast.LENGTH_SHORT);
		}else{
			((FormCanEditSpinner)findViewById(R.id.supplierId)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
		}
		
		// Only an edit keeps the order's own bill number; a copy keeps the new one set by
		// initBuyNo.
		if(isEditOrder)
		{
			String buyNo = orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo);
			((TextView)findViewById(R.id.billNo_txt)).setText(buyNo);
			
			((FormEditText)findViewById(R.id.BillNo)).setText(buyNo);
		}
		
		// A buy date on or before LastBalanceDate is blanked so the user must pick a new one. The
		// dates are compared as strings, so both must share the same sortable text format.
		if(LoginActivity.LastBalanceDate.compareTo(orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyDate)) >= 0)
		{
			((DropDownView)findViewById(R.id.buyDate)).setText("");
		}
		else
		{
			((DropDownView)findViewById(R.id.buyDate)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyDate));
		}
		((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);
		
		((FormEditText)findViewById(R.id.otherAmt)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_OtherFee));
		
		// "1" in either flag means the handler can't be reused.
		String BuyUserIsDel = orderData.getString("BuyUserIsDel");//经手人是否被删除
		String BuyUserState = orderData.getString("BuyUserState");//经手人是否被锁定
		
		// A deleted or locked handler is cleared with a toast; otherwise the order's handler id
		// and name are restored.
		if(BuyUserIsDel.equals("1"))
		{
			buyUserId = "";
			buyUserView.setText("", "");
			AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
		}
		else if(BuyUserState.equals("1"))
		{
			buyUserId = "";
			buyUserView.setText("", "");
			AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
		}
		else
		{
			this.buyUserId = orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);// 经手人Id
			buyUserView.setText(buyUserId, orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
			
		}
		
		((FormRemarkEditText)findViewById(R.id.buyRemark)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark));
		
		// Runs last so the rows, and the fee just written, are in place before the totals are
		// recomputed and the rows drawn.
		showListView();
	}
	
	/**
	 * Single entry point for asynchronous replies. On success the state and supplier replies are
	 * tested by separate ifs, and the remaining actions by one if-else chain on the action name.
	 * On failure, the add and print-setting actions clear isSubmitting so the user can retry, and
	 * every failure's message is shown in a dialog. JSON errors are logged and otherwise ignored.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void handle(Object data, MessageType messageType) {
		try{
			if(data instanceof BusinessData)
			{
				BusinessData resultInfo = (BusinessData)data;
				if(resultInfo.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(resultInfo.getActionName())){
						getSOBState(resultInfo);
					}
					if(SaleAndStorageBusiness.ACT_QuerySupplier.equals(resultInfo.getActionName()))
					{
						initSupplier(resultInfo);
					}
					
					if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(resultInfo.getActionName()))
					{
						initBuyNo(resultInfo);

					}
					else if("ACT_BuyOrder_AddBuyOrder".equals(resultInfo.getActionName()))
					{
						// Marked first so that later save taps are refused. The returned Data is
						// the saved order's id, kept in buyId for printing.
						isSubmitted = true;
						JSONObject resultData = resultInfo.getData();
						
						String message = resultData.getString(BusinessData.RP_Message);
						
						// This exact server message clears the supplier field so a new one must be
						// picked.
						if(message.equals("当前供应商已经停用，请重新维护供应商信息"))
						{
							((FormCanEditSpinner)findViewById(R.id.supplierId)).setText("");
						}
						
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						if (!(toast instanceof Toast)) {
							toast.show();
						} else {
							VdsAgent.showToast(toast);
						}
						buyId = resultData.getString("Data");
						backReload();
					}else if("ACT_Config_TaxRate_Buy".equals(resultInfo.getActionName())){
						
						JSONObject resultData = resultInfo.getData();
						// ConfigValue 1 turns purchase tax on and takes the reply's rate as the
						// default; any other value sets the default rate to "0", so later rows
						// carry no tax. taxRateStr is updated only when tax is on.
						isOpenPurchaseTaxRate=  resultData.getJSONObject("Data").getInt("ConfigValue");
						if(isOpenPurchaseTaxRate == 1){
							defaultPurchaseTaxRate = resultData.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultPurchaseTaxRate;
						}else{
							defaultPurchaseTaxRate = "0";
						}
						
					}else if("ACT_QueryMerchandiseByBarCode".equals(resultInfo.getActionName())){
						scanResultData = resultInfo.getData();
						checkResultDataForScan(scanResultData);
					}else if("ACT_BuyOrder_QueryBuyOrderById".equals(resultInfo.getActionName())){
						initFormData(resultInfo);
					}else if("ACT_querySystemAllDefault".equals(resultInfo.getActionName())){
						JSONObject resultData = resultInfo.getData().getJSONObject("Data");   
						applyDefaultSupplier(resultData);
						
					}else if("ACT_getSettingByUserIdAndType".equals(resultInfo.getActionName())){
						handlePrintSetting(resultInfo);
					}
				}
				else
				{
					if("ACT_BuyOrder_AddBuyOrder".equals(resultInfo.getActionName()) || "ACT_getSettingByUserIdAndType".equals(resultInfo.getActionName())){
						isSubmitting = false;
					}
					
					sendMessageToActivity(resultInfo.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * For a new order: makes the supplier control usable again and, only while no supplier is
	 * entered, fills in the first entry of DefaulstSupplierList. An absent or empty list leaves
	 * the field blank.
	 */
	private void applyDefaultSupplier(JSONObject resultData) 
	{
		try {
			//恢复供应商为可编辑
			supplierView.setClickable(true);
			supplierInput.setFocusable(true);
			supplierInput.setFocusableInTouchMode(true);
			supplierView.setBtnEnabled(true);
			
			//如果默认有供应商，则默认给第一个值
			if(StringUtil.isStringEmpty(supplierView.getText()))
			{
				if(resultData.has("DefaulstSupplierList"))
				{
					JSONArray supplierList = resultData.getJSONArray("DefaulstSupplierList");
					if(supplierList.length() > 0)
					{
						supplierView.setText(supplierList.getJSONObject(0).getString("SupplierId"), supplierList.getJSONObject(0).getString("SupplierName"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A found product is added with a count of 1.00 and the rows redrawn; otherwise a toast says
	 * nothing was scanned.
	 */
	public void checkResultDataForScan(JSONObject resultInfo){
		try {
			JSONObject resultData = resultInfo.getJSONObject(BusinessData.PARAM_DATA);
			if(resultData.getBoolean("HasData")){//如果查询到商品信息
				addProductInforToListData(resultInfo.getJSONObject(BusinessData.PARAM_DATA),1.00,false);
				showListView();
			}else{
				AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Adds buyCount units of a product from a server JSON object. The price becomes "0.00" when it
	 * is empty or the user lacks Perm_JHPrice, so without that right every row is priced 0.00. The
	 * unit is curUnitId when IsMain is "0" and UnitId otherwise, the same unit a new row stores,
	 * so later adds find it. The lookup uses taxRateStr as it stands before this call; a JSON
	 * error anywhere ends the add and is only logged.
	 */
	public void addProductInforToListData(JSONObject currentProductInfor,double buyCount,boolean isByBatch){
		try {
			String productId = currentProductInfor.getString("ProductId");
			String producePrice = currentProductInfor.getString("BuyPrice");
			if(StringUtil.isStringEmpty(producePrice) || !BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
				producePrice = "0.00";
			}
			String lookupUnitId = "0".equals(BusiUtil.getValue(currentProductInfor, "IsMain")) ? currentProductInfor.getString("curUnitId") : currentProductInfor.getString("UnitId");
			
			int existedProductPosition = findListDataIndex(productId,lookupUnitId,producePrice);
			
			if(existedProductPosition != -1)
			{
				Map<String,Object> OldProductData = listData.get(existedProductPosition);
				// Same merge as the map overload: the counts add up and the amounts are recomputed
				// from the new count, the price and the default rate. Here the incoming SNList
				// must exist whenever the existing row is serial-managed with a list; otherwise
				// getJSONArray throws and the catch ends the call after the amounts are already
				// written.
				double newBuyCount=  StringUtil.add(StringUtil.strToDouble((String)OldProductData.get("BuyCount")),buyCount);
				OldProductData.put("BuyCount", StringUtil.doubleToStringForCount(newBuyCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				
				double newTotalAmount = StringUtil.mul(newBuyCount, StringUtil.strToDouble(producePrice));
				
				taxRateStr = defaultPurchaseTaxRate;
				
				double taxAmount = StringUtil.mul(newTotalAmount, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0));
				
				taxAmtStr = StringUtil.parseMoneyEdit(taxAmount + "", BaseActivity.MoneyDecimalDigits);
				OldProductData.put("TaxAmt", taxAmtStr);
				
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxAmount + newTotalAmount) + "", BaseActivity.MoneyDecimalDigits);
				OldProductData.put("AfterTaxAmt", afterTaxAmtStr);
				
				OldProductData.put("BuyAmt", StringUtil.parseMoneyEdit(newTotalAmount + "", BaseActivity.MoneyDecimalDigits));
				
				//如果已经存在，序列号需要合并
				if(OldProductData.get("SNManage").equals("1") && OldProductData.containsKey("SNList"))
				{
					JSONArray newSNList = currentProductInfor.getJSONArray("SNList");
					JSONArray OldSNList = (JSONArray)OldProductData.get("SNList");
					for(int i=0,l=newSNList.length();i<l;i++)
					{
						OldSNList.put(newSNList.get(i));
					}
				}
			}
			else
			{
				// A new row built from scratch. Example for a scan, count 1.00, at price 8.00 and
				// rate 13: BuyAmt 8.00, TaxAmt 1.04, AfterTaxAmt 9.04. Unlike the merge branch,
				// the new row records TaxRate, which findListDataIndex compares on the next add.
				Map<String,Object> productRow= new HashMap<String, Object>();
				
				int snManage = currentProductInfor.getInt("SNManage");
				String productCode = currentProductInfor.getString("ProductCode");
				String unitId = currentProductInfor.getString("UnitId");
				String productName = currentProductInfor.getString("ProductName");
				String unitName = "",ratio ="";
				if("0".equals(BusiUtil.getValue(currentProductInfor, "IsMain"))){
					unitName = currentProductInfor.getString("curUnitName");
					ratio = currentProductInfor.getString("curUnitRatio");
					unitId = currentProductInfor.getString("curUnitId");
				}else{
					unitName = currentProductInfor.getString("UnitName");
					ratio = currentProductInfor.getString("UnitRatio");
				}
				String price = producePrice;
				if(StringUtil.isStringEmpty(price) || !BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
					price = "0.00";
				}
				
				String isDecimal = currentProductInfor.getString("IsDecimal");
				
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				
				// IsDecimal travels with the row because renderProductList uses it to format the
				// count.
				String storeCount = currentProductInfor.getString("CurStoreCount");
				
				double amount = StringUtil.strToDouble(price)*buyCount;
				
				taxRateStr = defaultPurchaseTaxRate;  //自动获取默认采购税率
				
				double taxAmt = amount *StringUtil.strToDouble(taxRateStr) /100.00;
				
				taxAmtStr = StringUtil.parseMoneyEdit(taxAmt+"", BaseActivity.MoneyDecimalDigits);
				
				double aftaxAmt = StringUtil.add(amount, taxAmt);
				
				afterTaxAmtStr = StringUtil.parseMoneyEdit(aftaxAmt+"", BaseActivity.MoneyDecimalDigits);
				
				
				productRow.put("SNManage", snManage+"");
				productRow.put("TaxRate", taxRateStr);
				productRow.put("TaxAmt",taxAmtStr);
				productRow.put("AfterTaxAmt",afterTaxAmtStr);//含税金额
				
				
				
				productRow.put("ProductCode",productCode);
				productRow.put("ProductUnitName",unitName);
				productRow.put("ProductUnit",unitId);
				productRow.put("UnitRatio",ratio);
				productRow.put("ProductName",productName);
				productRow.put("ProductId",productId);
				productRow.put("BuyAmt",StringUtil.parseMoneyEdit(amount + "", BaseActivity.MoneyDecimalDigits));
				productRow.put("BuyPrice", StringUtil.parseMoneyEdit(price + "",BaseActivity.MoneyDecimalDigits));
				productRow.put("BuyCount", StringUtil.doubleToStringForCount(buyCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				
				productRow.put("ContactId", contactId);
				productRow.put("IsDecimal", isDecimal);
				productRow.put("CurStoreCount", storeCount);
				productRow.put("SOBId", sobId);
				listData.add(productRow);
			
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Redraws the rows whenever the screen comes back to the front, so any change to the shared
	 * listData made while another screen was showing appears; the only exception is the single
	 * return from the handler picker.
	 */
	@Override
	protected void onRestart() {
		if(needReloadOnRestart)
			showListView();
		else
			needReloadOnRestart = true;
		super.onRestart();
	}
	
	/**
	 * The reply is handled in handle under "ACT_Config_TaxRate_Buy".
	 */
	public void getDefaultTaxRate(){
		try {
			saleAndStorageBusiness.queryBuyTaxRateIsOpenAndValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With rows present: shows the list, summary and buttons, recomputes totals, redraws rows,
	 * shows the count and enables save and the menu. The base-info section collapses behind its
	 * show button the first time only. With no rows the list parts are hidden, totals drop to zero
	 * and both save entries are disabled, so an empty order can't be saved.
	 */
	public void showListView()
	{
		if(listData.size() > 0)
		{
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//默认隐藏编辑框
			calculateMoney();
			
			renderProductList();
			
			((TextView)findViewById(R.id.txt_product_tip)).setText("已选" +listData.size() + "种");
			
			if(!isBaseInfoShown)
			{
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_info).setVisibility(View.GONE);
				isBaseInfoShown = true;
			}
			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			
			titleBarView.setBtnRightFirst(true);
			titleBarView.setBtnRightThird(true);
		}
		else
		{
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			calculateMoney();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//默认隐藏编辑框
			((TextView)findViewById(R.id.txt_product_tip)).setText("");
			
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
			titleBarView.setBtnRightFirst(false);
			
			titleBarView.setBtnRightThird(false);
		}
		
		// Shown on every refresh while copying or editing an order that had stopped products, not
		// just once.
		if(StringUtil.isStringNotEmpty(buyId) && hasDisabledProduct)
		{
			AndroidUtil.showToastMessage(this, "已为您过滤原单据中停用的商品。", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Rebuilds every row view from scratch, so the positions captured in the listeners match
	 * listData after each redraw. The name line joins ProductName with ProductForm and the
	 * formatted PropertyList when they are present, separated by "/".
	 */
	private void renderProductList(){
		LinearLayout listBox = (LinearLayout) findViewById(R.id.listView);
		listBox.removeAllViews();
		
		int size = listData.size();
		
		for (int i = 0; i < size; i++) {
			View v = this.getLayoutInflater().inflate(R.layout.bill_product_list_item, null);

			final   Map<String,Object>  item = listData.get(i);
			
			final int position = i;
			
			if(position == 0){  //如果是第一条，不需要上面的分割线
				v.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			String productForm = "";
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
				productForm = String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			String tmpPropertyList = "";
			if(item.containsKey("PropertyList")){
				tmpPropertyList = BusiUtil.formatPropertyList(item.get("PropertyList").toString());
			}
			((TextView) v.findViewById(R.id.productName)).setText(String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductName))
					+ (StringUtil.isStringEmpty(productForm)?"":("/"+productForm))+(StringUtil.isStringEmpty(tmpPropertyList)?"":("/"+tmpPropertyList)));
			
			if(StringUtil.isStringNotEmpty(String.valueOf(item.get("BuyRemark"))))
			{
				v.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			
			final String productId = item.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			
			((TextView) v.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneyView(item.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString(), BaseActivity.MoneyDecimalDigits));
			
			((TextView) v.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(item.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString(),BaseActivity.MoneyDecimalDigits));
			
			String buyCount = StringUtil.getCountByUnit(item.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString(), item.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString(),
					UserLoginInfo.getInstances().getCountDecimalDigits());
			
			((TextView) v.findViewById(R.id.count)).setText(buyCount+StringUtil.replaceNullStr((String)item.get(SaleModifyDataAdapter.PARAM_ProductUnitName)));
			// Tapping a row opens the edit screen with that row's values and its index as
			// Position; PriceType falls back to "1" when the row has none.
			v.findViewById(R.id.item_main).setOnClickListener(new OnClickListener(){
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					intent.putExtra("ProductId", productId);
					intent.putExtra("BuyCount", item.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString());
					intent.putExtra("BuyPrice",item.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString());
					intent.putExtra("TaxRate", BusiUtil.getValueFromMap(item, PurchasedModifyDataAdapter.PARAM_TaxRate).toString());
					intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(item, PurchasedModifyDataAdapter.PARAM_TaxAmt).toString());
					intent.putExtra("UnitId", item.get(PurchasedModifyDataAdapter.PARAM_ProductUnit).toString());
					intent.putExtra("UnitName", item.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString());
					intent.putExtra("IsDecimal", item.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString());
					intent.putExtra("UnitRatio", BusiUtil.getValueFromMap(item, "UnitRatio"));
					
					intent.putExtra("ActionType", WiseActions.BuyAdd_Action);
					
					intent.putExtra("Position", position);
					//有备注时一并传递
					if(item.containsKey("BuyRemark"))
					{
						intent.putExtra("BuyRemark", item.get("BuyRemark").toString());
					}
					
					intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item, "PriceType"),"1"));
					intent.putExtra("ContactName", supplierView.getText());
					
					intent.setAction("com.obbedor.wise.seller.order.action.buyProductOrderEdit");
					baseAct.startActivity(intent);
				}
			});
			
			// A long press asks for confirmation, then removes the row at its captured index and
			// redraws, which also recomputes the totals.
			v.findViewById(R.id.item_main).setOnLongClickListener(new OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface arg0, int arg1) {
							VdsAgent.onClick(this, arg0, arg1);
							listData.remove(position);
							showListView();
						}
					});
					return true;
				}
			});
			
			listBox.addView(v);
		}
	}
	
	 /**
	  * Sums BuyAmt into the pre-tax total and rebuilds the tax-inclusive total from each row's
	  * rate. The tax field is shown only when purchase tax is on and holds the difference of the
	  * two totals; calculate then derives the amount due.
	  */
	 public void calculateMoney()
	{Double amount = 0.00;
		Double afterTaxAmount = 0.00;
		for(int i = 0;i<listData.size();i++)
		{
			String tmpBuyAmt = String.valueOf(listData.get(i).get(PurchasedModifyDataAdapter.PARAM_BuyAmt));
			String tmptaxRate = String.valueOf(listData.get(i).get(PurchasedModifyDataAdapter.PARAM_TaxRate));
			
			// afterTaxAmount here is the tax-inclusive running total, built from each row's BuyAmt
			// times its TaxRate rather than from the stored TaxAmt. For example, rows of 100.00 at
			// 13 and 50.00 at 0 give amount 150.00, an inclusive total of 163.00 and a tax figure
			// of 13.00.
			afterTaxAmount = StringUtil.add(afterTaxAmount,StringUtil.add(StringUtil.strToDouble(tmpBuyAmt), StringUtil.strToDouble(tmpBuyAmt)*StringUtil.strToDouble(tmptaxRate)/100));
			amount = amount + StringUtil.strToDouble(tmpBuyAmt);
		}
		
		// Both totals are stored as formatted strings; calculate and the fee watcher read
		// totalWithTaxStr.
		totalWithTaxStr = StringUtil.parseMoneyEdit(afterTaxAmount+"", BaseActivity.MoneyDecimalDigits);
		totalAmtStr = StringUtil.parseMoneyEdit(amount+"", BaseActivity.MoneyDecimalDigits);
		buyAmtView.setText(totalAmtStr);
		if(1 == isOpenPurchaseTaxRate){
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit((afterTaxAmount-amount) + "",BaseActivity.MoneyDecimalDigits));
		}else{
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
		}
		
		calculate();
		
	}
	
	/**
	 * The amount due is the tax-inclusive total plus other fees, whatever the tax setting.
	 * calculateMoney must run first so totalWithTaxStr is current.
	 */
	public void calculate()
	{
		// Example: totalWithTaxStr 163.00 and a fee of 7 give an amount due of 170.00.
		String otherAmount = otherAmtView.getText();
		
		//应付金额
		String shouldPayAmount = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(totalWithTaxStr), StringUtil.strToDouble(otherAmount))+"", BaseActivity.MoneyDecimalDigits);
		shouldPayAmtView.setText(shouldPayAmount);
		((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(shouldPayAmount);
		
	}
	
	/**
	 * Back is consumed and routed through handleExit so unsaved rows are confirmed before leaving;
	 * other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnValue = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			handleExit();
			
		}
		else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}
		
		return returnValue;
	}
	
	/**
	 * With rows present the user must confirm, and confirming clears them before finishing;
	 * cancelling keeps everything. An empty list finishes at once.
	 */
	private void handleExit() {
		if (listData.size() > 0) {
			confirm("您的数据未保存，确定离开?",  "确定",
					"取消", new DialogInterface.OnClickListener() {  
			      @Override  
			      @Instrumented
			      public void onClick(DialogInterface dialog, int which) {
			    	  VdsAgent.onClick(this, dialog, which);
			    	  listData.clear();
			          finish();
			      } 
			    },new DialogInterface.OnClickListener() {
			      @Override  
			      @Instrumented
			      public void onClick(DialogInterface dialog, int which) {
			    	  VdsAgent.onClick(this, dialog, which);
			      }
			    });
		} else {
			finish();
			listData.clear();
		}
	}

	/**
	 * Both product add and barcode scan require a supplier; with none entered this shows a toast
	 * and returns false.
	 */
	private boolean checkSupplierSelected()
	{
		if(!StringUtil.isStringNotEmpty(supplierView.getText()))
		{
			Toast toast = Toast.makeText(baseAct, "请先输入/选择供应商信息", Toast.LENGTH_LONG);
			if (!(toast instanceof Toast)) {
				toast.show();
			} else {
				VdsAgent.showToast(toast);
			}
			return false;
		}
		return true;
	}
	
	@Override
	@Instrumented
	public void onClick(View v)
	{
		VdsAgent.onClick(this, v);
		switch (v.getId())
		{
			case R.id.add_product:
				if(checkSupplierSelected())
				{
					// The rate is reset to the default and sent, with the supplier name, to the
					// product-selection screen; it is started without a request code, so the rows
					// are redrawn by onRestart when this screen returns.
					taxRateStr = defaultPurchaseTaxRate;
 					Intent intent = new Intent();
					intent.setAction("com.obbedor.wise.seller.order.action.MerchandisePurchasedOrderSelectList");
					intent.putExtra("product_state", "1");
					intent.putExtra("class", PurchasedOrderAdd.class.getName());
					intent.putExtra("taxRateStr", taxRateStr);
					intent.putExtra("ContactName", supplierView.getText());
					
					baseAct.startActivity(intent);
				}
				break;
			case R.id.more_btn:
				Button morebtn = (Button) findViewById(R.id.more_btn);
				LinearLayout moreInfo = (LinearLayout) findViewById(R.id.more_info);
				moreInfo.setVisibility(View.VISIBLE);
				morebtn.setVisibility(View.GONE);
				break;
			
			// Reveals the base-info section and the bill number field again after showListView
			// collapsed them.
			case R.id.show_base_data:
				findViewById(R.id.show_base_data).setVisibility(View.GONE);
				billNoView.setState(false, false);
				supplierView.showLine(true);
				billNoView.setVisibility(View.VISIBLE);
				findViewById(R.id.base_info).setVisibility(View.VISIBLE);
				break;
			
			// The scan result comes back in onActivityResult under request code 10.
			case R.id.ll_code_btn:
				if(checkSupplierSelected()){
					Intent intent= new Intent(WiseActions.Scan_Action);
					intent.putExtra("class", PurchasedOrderAdd.class.getName());
					intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
					startActivityForResult(intent, 10);
				}
				break;
				
			// Opens the handler picker with the current handler preselected, or the logged-in user
			// when none was picked. The reply arrives under request code 3, and the next onRestart
			// redraw is skipped.
			case R.id.buyUser:
 				Intent intent = new Intent();
 				intent.putExtra("SelectedId", StringUtil.isStringEmpty(buyUserId)?UserLoginInfo.getInstances().getUserId():buyUserId);
 				intent.putExtra("ActionType", "3");
 				intent.putExtra("SelectType", "1");
 				intent.putExtra("ClassType", WiseActions.BuyAdd_Action);
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
				intent.putExtra("VerifyWarehousePerm", buyUserView.getVerifyWarehousePerm());
				startActivityForResult(intent, 3);
				needReloadOnRestart = false;
				break;
				
			default:
				break;
		}
	}

	/**
	 * The accelerometer is listened to only while the screen is in front; the listener was built
	 * around messageHandler in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Unregistered here so that shakes while other screens are showing don't reach this one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * 跳转到晃动帮助页面
	 */
	public void shakeAction() {
		// The help topic follows the same three-way mode test as the title: edit, new or copy.
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if (isEditOrder) { // 编辑进货单,IsEditOrder为true
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyOrder_Edit);
		} else if (StringUtil.isStringEmpty(buyId)) { // 进货单Id为空，表示新增进货单
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyOrder_Add);
		} else {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyOrder_Copy); // 进货单Id存在，表示复制新增进货单
		}
		startActivity(intent);
	}

	/**
	 * Message 10 opens the help page unless BaseActivity.IsOpenHelpPage says one is already open;
	 * other messages are ignored.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10: // 摇一摇的效果
				if (!BaseActivity.IsOpenHelpPage) {
					shakeAction();
				}
				break;
			default:
				break;
			}
		}
	};
}
