/*
 * Builds and submits a new sale-return bill, started from scratch, copied from an earlier return,
 * or linked to an earlier sale. onCreate starts the tax-rate and real-time IO queries; the IO
 * reply calls querySOBState, and getSOBState then builds the form through initViews or blocks it
 * with a dialog. Every server reply arrives in handle, which dispatches on the action name. Return
 * lines live in the static listData, filled by loadSaleDetail, initListView, the selection-event
 * subscriber and barcode scans, then redrawn and totalled by showListView and calculateMoney.
 * Saving runs saveService, a second SOB state query with saveRequested set, then saveSaleReturn,
 * and on success backReload.
 */
package com.obbedor.wise.seller.salemodule.salereturn;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.event.ReloadEvent;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.common.DialogShowContextPad;
import com.obbedor.wise.seller.activity.common.EditSendDialog;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.event.ScanEvent;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.goods.select.list.ProductSelectActivity;
import com.obbedor.wise.seller.activity.goods.select.list.frombill.SelectBillProductActivity;
import com.obbedor.wise.seller.activity.goods.select.selected.ProductSelectedListActivity;
import com.obbedor.wise.seller.activity.goods.select.simple.SelectSingleProductSimpleDialog;
import com.obbedor.wise.seller.activity.goods.select.simple.base.SelectSingleProductBaseContract;
import com.obbedor.wise.seller.activity.goods.select.simple.scan.ScanProductPresenter;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.goods.select.util.SaleReturnTranslateUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.ReturnedPurchasedDetailDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.TipActivity;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.repository.AccountRepository;
import com.obbedor.wise.seller.repository.BranchRepository;
import com.obbedor.wise.seller.repository.WarehouseRepository;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for most of its own views, which onClick tells apart by view id.
 * Fields such as IsOpenIO, isOpenSaleTaxRate, defaultSaleTaxRate, isOpenSn, state and
 * MoneyDecimalDigits are not declared here, so they are inherited.
 */
public class SaleReturnAddActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 标记请求的照相
	 */
	public static final int PHOTORESOULT = 13;
	/** 
	 * 请求码-选择销售单
	 */
	public static int INTENT_TO_SELECT_SALE = 100;
	/**
	 * MIME pattern that matches any image type.
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";
	
	/**
	 * Id of the linked sale. When it is non-empty, showListView shows the filter toasts,
	 * launchProductSelect opens the bill-return chooser, and the base-data panel shows the sale
	 * number. goBack and backReload reset it to an empty string.
	 */
	public String saleId = null;
	/**
	 * Despite the name, saveService and getSOBState overwrite this with the client spinner's text
	 * just before validating and submitting, so at save time it holds what the user typed or
	 * picked.
	 */
	public String clientId="";
	/**
	 * Sends the queries whose replies come back through handle; onCreate creates it before any
	 * query is made.
	 */
	SaleAndStorageBusiness saleBusiness = null;
	/**
	 * Comment says bill detail data; the shown code only declares this field.
	 */
	JSONObject saleDetailJson = null;//单据详情数据
	/**
	 * Set by saveService. Once true, every later SOB state reply takes the submit branch of
	 * getSOBState instead of the form-building branch.
	 */
	boolean saveRequested = false;
	/**
	 * 入库仓库名称
	 */
	String warehouseName = "";
	CommonBusiness commonBusiness = null;
	/**
	 * Last barcode lookup reply. It is kept so that, when the serial-number screen (request code
	 * 2) returns, the chosen serials can be attached to its Data object before the line is added.
	 */
	JSONObject scanProductJson = null;
	/**
	 * Product id of the last scanned product, passed along with the scan reply to
	 * addScannedProduct.
	 */
	String productId = "";
	/**
	 * 关联销售单的销售日期
	 */
	String saleDate = "";

	/**
	 * Return lines as maps keyed by names such as ProductId, ProductUnit, ReturnCount,
	 * ReturnPrice, TaxRate and WarehouseId. Being static, it outlives the activity and is
	 * reachable from other screens, so every exit path and initViews clear it to keep one bill's
	 * lines from showing in the next.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	AutoCompleteTextView clientInput = null;

	public static List<View> merchandiseViewList;

	/**
	 * Receives shake messages from the sensor listener created in onCreate and opens the help page
	 * unless a help page is already open.
	 */
	Handler shakeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            // Only what value 10 is acted on; any other message does nothing beyond the default
            // handling.
            switch(msg.what){
                case 10:
                	if(!IsOpenHelpPage)
                		shakeAction();
                    break;
            }
        }
    };

	/**
	 * Online order id of the linked sale. A non-empty value makes the sale query pass flag 1, and
	 * for product type 51 it requires online mode before the sale can be used.
	 */
	private String onlineOrderId;

	private int productSelectMode;

	private BusinessData saleDetailData;
    /**
     * Holds the chosen client's linked salesperson (id, name, type, branch, deleted and locked
     * flags). Handler selection, the warehouse-permission checks and the save-time client check
     * all read it.
     */
    ClientBusiUserUtil clientBusiUserUtil = new ClientBusiUserUtil(this);
	/**
	 * Order matters here: the sensor listener must exist before onResume registers it, and
	 * EventBus registration must balance the unregister in onDestroy. Most views are set up later
	 * in initViews, which only runs once the IO query and then the SOB state query have both
	 * answered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener posts to shakeHandler; onResume and onStop register and unregister it with
		// the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		
		// Needed for the product-selection and scan events handled by the two @Subscribe methods
		// at the end of the class.
		EventBus.getDefault().register(this);
		
		setContentView(R.layout.sale_return_save);
		clientSpinner = (FormCanEditSaleSpinner) findViewById(R.id.clientId);
		clientSpinner.setSaleContactSearch();
		clientSpinner.setShowTip(true);
		clientSpinner.setTip("请先选择入库仓库");
		clientSpinner.setBtnEnabled(true);
		// Outside product type 2 an expired account gets the timeout dialog; in type 2 the
		// warehouse picker is hidden, because a default warehouse is filled in later by
		// checkWarehouseSelected.
		if(BusiUtil.getProductType() != 2) {
			if(UserLoginInfo.getInstances().getIsDeadLine()){
				showTimeoutDialog();
			}
		}else{
			findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);
			clientSpinner.showLine(false);//隐藏底部分割线
		}
		// Keeps the spinner's related id and name in step with free-typed client text so a typed
		// name resolves to a known client id when it matches one.
		clientSpinner.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// In mode "1" the client comes from the linked sale, so typed text is not matched
				// against the client list.
				if(billMode.equals("1"))
					return;
				
				// Matching only runs once the client list has been loaded by initClient; before
				// that the typed text is left alone.
				if((clientSpinner.getDataArray() != null)  && clientSpinner.getDataArray().length() > 0){
					String contactName = s.toString();
					// The related name is always the typed text, so a name not in the list still
					// travels with the bill as a new client name.
					clientSpinner.setRelateId(
							clientSpinner.getClientIdByClientName(contactName, clientBusiUserUtil));
					clientSpinner.setRelateName(contactName);//以当前的文本框为客户名称
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) { 
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		saleBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		// Both queries are asynchronous. The tax reply sets isOpenSaleTaxRate and
		// defaultSaleTaxRate, and the IO reply sets IsOpenIO and then queries the account-set
		// (SOB) state, which is what finally builds the form.
		getDefaultTaxRate();
		loadRealTimeIo();
		
		// A client rank passed by the caller is later handed to the product chooser and scanner
		// for pricing.
		if(getIntent().hasExtra("ClientRank"))
			clientRank = getIntent().getStringExtra("ClientRank");
		
		//查询数据权限
		UserLoginInfo.getInstances().queryUserWarehousePerm();
	}
	
    /**
     * The reply is handled under ACT_Config_TaxRate_Sale. A JSON error while building the request
     * is only printed, which leaves tax settings at their inherited defaults.
     */
    public void getDefaultTaxRate(){
 	   try {
			saleBusiness.querySaleTaxRateIsOpenAndValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The reply (ACT_RealTime_IO) is the step that chains into querySOBState, so a failure here
     * means the form is never built.
     */
    private void loadRealTimeIo() {
		try {
			saleBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * 初始化表体数据
     */
	private void initViews() {
		// The static list may still hold lines from an earlier bill, so it is emptied before any
		// view is wired.
		listData.clear();

		otherAmtEdit = (FormEditText) findViewById(R.id.otherAmt);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("新增销售退货");
		// The title-bar back button takes the same path as the hardware back key, including the
		// unsaved-data prompt.
		titleBar.setBtnLeftOnClickListener(v -> {
			confirmExit();
		});

		// Product type 2 and mode "1" save at once; otherwise the client's linked salesperson is
		// checked first through validateClientAndSave, which calls saveService only when the
		// checks pass.
		findViewById(R.id.finish_btn).setOnClickListener(v -> {
			if(BusiUtil.getProductType() == 2 || "1".equals(billMode))
				saveService();
			else
				validateClientAndSave(clientSpinner.getText());
		});

		// Recomputes the amount due whenever other charges change: base plus other charges,
		// written to both the should-return and actual-refund fields. Example without tax: sale
		// amount 100.00 and other charges 5 give 105.00 in both fields.
		otherAmtEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// The displayed sale amount is passed through StringUtil.filterYJF before it is
				// parsed as a number.
				String saleAmt = StringUtil.filterYJF(((TextView)findViewById(R.id.saleAmt)).getText().toString());

				double shouldPayAmt = 0;//付款金额
				// With tax on, the base is the tax-inclusive total kept by calculateMoney; for
				// instance 113.00 plus 5 other charges gives 118.00.
				if(isOpenSaleTaxRate == 1){
					shouldPayAmt = StringUtil.strToDouble(totalWithTaxStr) + StringUtil.strToDouble(otherAmtEdit.getText());
				}else{
					shouldPayAmt = StringUtil.strToDouble(saleAmt) + StringUtil.strToDouble(otherAmtEdit.getText());
				}
				((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(StringUtil.parseMoneyEdit(shouldPayAmt + "", MoneyDecimalDigits));
				((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(StringUtil.parseMoneyEdit(shouldPayAmt + "", MoneyDecimalDigits));
				((FormEditText)findViewById(R.id.realReceAmt)).setText(StringUtil.parseMoneyEdit(shouldPayAmt + "", MoneyDecimalDigits));

				((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setIntBold();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The reply (ACT_Config_Sn) sets isOpenSn, which decides whether scans and saves require
		// serial numbers.
		queryIsOpenSn();

		((LinearLayout)findViewById(R.id.relation_sale)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.code_btn)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.add_product_code_btn)).setOnClickListener(this);
		// Fills the return date and starts the client-list, bill-number and system-default
		// queries.
		initField();
		
		typeImage = (ImageView)findViewById(R.id.type_img);
		typeImage.setOnClickListener(this);
		
		warehouseSpinner = (DropDownView) findViewById(R.id.warehouse_spinner);
		warehouseSpinner.setOnClickListener(this);
		// With multi-warehouse on, each line carries its own WarehouseId, so there is no header
		// warehouse picker.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
			warehouseSpinner.setVisibility(View.GONE);
		
		accountSpinner = (DropDownView) findViewById(R.id.account);
		accountSpinner.setOnClickListener(this);
		
		branchSpinner = (DropDownView) findViewById(R.id.branch);
		// Only an admin or a system-branch user may change the branch; others see the picker
		// without its arrow.
		if(UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch()){
			branchSpinner.setOnClickListener(this);
		}else{
			branchSpinner.setArrawVisible(false);
		}

		clientInput = clientSpinner.getValueView();
		//连锁时，先设置门店再设置客户，才能搜索客户
		if(BusiUtil.getProductType() == 1){
			// For product type 1 the client input stays inert until a branch is set;
			// applyDefaultSettings and setBranch make it focusable again.
			clientInput.setClickable(false);	
			clientInput.setFocusableInTouchMode(false);
			clientSpinner.setClickable(false);
			clientSpinner.setTip("请先选择门店");
			clientSpinner.setShowTip(true);
			clientSpinner.showLine(true);
		}

		// A one-time guide overlay; tapping it restores text input, which the focus listener had
		// switched off, and opens the keyboard.
		findViewById(R.id.select_client_leader).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.select_client_leader).setVisibility(View.GONE);
				clientInput.setInputType(InputType.TYPE_CLASS_TEXT);
				clientInput.requestFocus();
				clientInput.setFocusable(true);
				clientInput.hasFocusable();
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(clientInput, 0);
			}
		});

		// For product type 1 a toast asks for a branch when none is chosen; the input itself stays
		// inert.
		clientInput.setOnClickListener(v -> {
			//点击客户文本框时，判断有没有选择门店
			if(StringUtil.isStringEmpty(branchId) && BusiUtil.getProductType() == 1){
				Toast toast =Toast.makeText(baseContext, getString(R.string.select_branch), Toast.LENGTH_LONG);
				toast.show();
			}
		});
		
		// Only with more than 300 contacts is the guide shown, and only on the first focus for the
		// current contact id, tracked in shared preferences.
		clientInput.setOnFocusChangeListener((v, hasFocus) -> {
			if(clientSpinner.getIsOver300Contacts()){
				// The key is the contact id plus a fixed suffix, so each logged-in contact sees
				// the guide once on this device.
				if(hasFocus && BusiUtil.getSharedPreferencesValue(SaleReturnAddActivity.this,UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus",true)){
					clientInput.setInputType(InputType.TYPE_NULL);
					findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
					BusiUtil.setSharedPreferencesValue(SaleReturnAddActivity.this,UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus",false);
				}
			}
		});
		
		// Handles a pick from the client drop-down: it records the rank, moves the cursor to the
		// end of the name, updates the handler from the client's linked salesperson, and may look
		// up the client's usual sale type.
		clientInput.setOnItemClickListener((view1, arg1, position, arg3) -> {
			Object obj = view1.getItemAtPosition(position);
			try {
				String clientName = ((JSONObject)obj).getString("ClientName");
				// The rank is later handed to product selection and scanning for price lookup.
				clientRank = BusiUtil.getValue((JSONObject)obj,"ClientRank");
				clientInput.setText(clientName);
				Selection.setSelection(clientInput.getText(), clientName.length());

				// Product type 2 has no linked-salesperson rules, so the handler is left alone
				// there.
				if(BusiUtil.getProductType() != 2) {
					clientBusiUserUtil.setData((JSONObject) obj);
					refreshSaleUser();
					// When an admin picks a client whose linked salesperson is someone else and
					// lines already exist, the warehouse permission of the new handler is
					// rechecked; isReloadingUser routes the reply to the single-check branch of
					// checkEmployeePerm.
					if (UserLoginInfo.getInstances().getIsAdmin()) {
						if(!clientBusiUserUtil.isNowUser()) {
							if (clientBusiUserUtil.hasUser()) {//如果不是当前用户，且有关联用户，直接切换
								if(listData.size() > 0) {
									isReloadingUser = true;
									checkSaleUserPerm(saleUserSpinner.getSelectValue());
								}
							}
						}
					}
				}
				
				// Only an empty bill asks for the client's latest sale type, so prices already on
				// lines are not re-typed; the reply sets saleType, with 1 as the fallback when the
				// client has no sale.
				if(!(listData.size() != 0)){
					if(StringUtil.isStringNotEmpty(clientSpinner.getSelectedId()) ){
						try {
							saleBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				AndroidUtil.hideSoftInput(this, clientInput);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		});
		
		// The bill number is filled by initReturnNo when the number query answers.
		billNoEdit = (FormEditText) findViewById(R.id.BillNo);
		billNoEdit.setArrow();
		// Tapping the bill-number row swaps the collapsed summary for the expand button.
		findViewById(R.id.ll_bill_no).setOnClickListener(v -> {
			findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
			findViewById(R.id.base_four).setVisibility(View.GONE);
		});
		
		saleNoEdit = (FormEditText) findViewById(R.id.saleNo);
		saleUserSpinner = (DropDownView) findViewById(R.id.saleUser);
		saleUserSpinner.setOnClickListener(this);
		findViewById(R.id.ll_sale_type).setOnClickListener(this);
		
		findViewById(R.id.remark_btn).setOnClickListener(this);
		findViewById(R.id.ll_returnRemark).setOnClickListener(this);
		
		findViewById(R.id.selected_product).setOnClickListener(this);

		findViewById(R.id.show_base_data).setOnClickListener(this);
	
		// The reply is handled under ACT_WareHouse_QueryWareHouseDropDownList, which picks a
		// starting warehouse or ends the screen when the user has no usable warehouse.
		try {
			saleBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(),1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// If hashing throws, the raw user-id plus account-set-id string stays in the field.
		userSobMd5 =  UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
		try {
			userSobMd5 = MD5.md5(userSobMd5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A ReturnId extra means copy mode; relateSale is cleared so sale-selection results are
		// ignored.
		if(getIntent().hasExtra("ReturnId")){
			titleBar.setTitle("复制新增销售退货");
			relateSale = false;

			if(getIntent().hasExtra("SaleReturnDetail")){
				String billJsonStr = getIntent().getStringExtra("SaleReturnDetail");
				if(StringUtil.isStringNotEmpty(billJsonStr)){
					try {
						// Set before loading so that showListView shows the filter toasts and
						// checkEmployeePerm clears the handler instead of warning.
						isCopyMode = true;
						loadSaleDetail(billJsonStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Runs after a possible copy so an image path copied from the old bill is shown.
		initRemarkAndImage();
	}

	/**
	 * Wires the receipt-image entry and sets its look from receiptImageUrl. It is called again
	 * after a copy and after an image upload, and each call binds the listeners afresh.
	 */
	private void initRemarkAndImage() {
		TextView imgRemark = (TextView)findViewById(R.id.img_remark_btn);
		// Product type 2 has no receipt image at all, so the entry is hidden and nothing is wired.
		if(BusiUtil.getProductType() == 2){
			imgRemark.setVisibility(View.GONE);
			return;
		}
		imgRemark.setOnClickListener(v -> {
			imageUploadUtil.showContextPad(0);
		});
		
		TextView photoDesc = (TextView)findViewById(R.id.tv_pic);

		ImageView imgPhoto = (ImageView)findViewById(R.id.aa_photo);
		View llImageRemark = findViewById(R.id.ll_image_remark);

		// A tap while offline shows a toast; with an image it opens the preview with download
		// allowed; without one it opens the picker pad in mode 0.
		llImageRemark.setOnClickListener(v -> {
			if(!BusiUtil.isOnlinePattern()){
				AndroidUtil.showToast(getString(R.string.notOnline_pattern));
				return;
			}
			
			// Only a non-empty URL counts as having an image.
			if(StringUtil.isStringNotEmpty(receiptImageUrl)){
				Intent i = new Intent(this, PreviewImageActivity.class);
				i.putExtra("ImageUrl", receiptImageUrl);
				i.putExtra("CanDownload", true);
				startActivity(i);
			}else{
				imageUploadUtil.showContextPad(0);
			}
		});

		// A long press opens the pad in mode 1 only when an image exists; it always consumes the
		// event so no click follows.
		llImageRemark.setOnLongClickListener(v -> {
			if(StringUtil.isStringNotEmpty(receiptImageUrl)){
				imageUploadUtil.showContextPad(1);
			}

			return true;
		});

		// Deleting the image clears both the path and the file name, so the next save sends no
		// image.
		imageUploadUtil.setOnCloseImageCallBack(() -> {
			receiptImageUrl = "";//图片路径
			receiptImageName = "";//图片名称
			imgPhoto.setImageResource(R.drawable.order_add_photo_btn);
			llImageRemark.setVisibility(View.GONE);
			photoDesc.setText("上传纸质单据");
			imgRemark.setVisibility(View.VISIBLE);

			AndroidUtil.showToast("删除成功");
		});

		// The image entry and the plain upload button are shown one at a time, chosen by whether a
		// URL is held.
		if(StringUtil.isStringNotEmpty(receiptImageUrl)){
			imgRemark.setVisibility(View.GONE);
			llImageRemark.setVisibility(View.VISIBLE);
			AsyncImageLoader.loadImageByPicasso(imgPhoto, receiptImageUrl, R.drawable.no_photo, this);
			photoDesc.setText("查看详情");
		}else{
			imgPhoto.setImageResource(R.drawable.no_photo);
			photoDesc.setText("上传纸质单据");
		}
	}

	/**
	 * 复制新增时加载原销售退货单数据
	 */
	private void loadSaleDetail(String billJsonStr) throws JSONException {
		// Mode "2" marks a copied bill: showListView then keeps the summary layout even with no
		// lines, and the type toggle ignores taps.
		billMode = "2";
		JSONObject json = new JSONObject(billJsonStr);
		JSONArray details = json.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		// A stored bill type of 2 is loaded as 0 (retail); other values pass through unchanged.
		if(json.has(SaleModifyDataAdapter.PARAM_BillType)){
			saleType = json.getInt(SaleModifyDataAdapter.PARAM_BillType);
			if(saleType == 2)
				saleType = 0;
		}
		JSONArray warehouseArray = new JSONArray();
		listData.clear();
		String lockedWhNames = "";
		// Sorts each source line: stopped products set hasStopPtProduct when they have no PTId and
		// hasFilteredProduct when they do, deleted products set hasDeletedProduct, and the rest
		// are copied key by key into a new map. showListView turns the flags into one toast and
		// then clears them.
		for(int i = 0; i < details.length(); i++){
			JSONObject item = details.getJSONObject(i);
			// A ProductState that is present and not 1 marks a product that is not active, so the
			// line is dropped.
			if(1 != StringUtil.StringToInt(item.getString("ProductState"))
					&& StringUtil.isStringNotEmpty(item.getString("ProductState"))){
				if(StringUtil.isStringEmpty(item.getString("PTId"))){
					hasStopPtProduct = true;
				}else{
					hasFilteredProduct = true;
				}
			}else if(item.has("ProductIsDel") && "1".equals(item.getString("ProductIsDel"))){
				hasDeletedProduct = true;
			}else{
				Iterator<String> keys = item.keys();
				Map<String,Object> map = new HashMap<String, Object>();
				while(keys.hasNext()){
					String key = keys.next();
					map.put(key, item.get(key));
				}
				// With multi-warehouse on, lines in a warehouse under stocktaking are skipped, and
				// a stopped warehouse is removed from the line so the user must choose again.
				if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
					// Such lines are left out of listData; their warehouse names are gathered into
					// lockedWhNames.
					if(BusiUtil.getValue(item, "IsLocked").equals("1")){
						lockedWhNames = lockedWhNames.concat(item.getString("WarehouseName") + ",");
						continue;
					}
					if(BusiUtil.getValueFromMap(map, "WarehouseIsStop").equals("1")){
						AndroidUtil.showToastMessage(this,
								BusiUtil.getValueFromMap(map, "WarehouseName") + "仓库已停用，请重新选择仓库", 1);
						// With WarehouseId gone, hasProductWithoutWarehouse blocks saving until a
						// warehouse is set for this line.
						map.remove("WarehouseId");
						map.remove("WarehouseName");
						map.remove("WarehouseIsStop");
					}
					if(map.containsKey("WarehouseId")){
						warehouseArray.put(new JSONObject().put("WarehouseId", map.get("WarehouseId").toString()));
					}
				}
				// A line whose ProductState is exactly "0" is left out with a toast instead of
				// being added.
				if(BusiUtil.getValueFromMap(map, "ProductState").equals("0")){
					AndroidUtil.showToastMessage(this, "已为你过滤原单中停用的商品。", 1);
				}else{
					listData.add(map);
				}
			}
		}
		((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_OtherAmt),MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.saleNo)).setText(getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_SaleNo));
		// Keeps the original return date only if it sorts after the last closing date; otherwise
		// the field is blanked and the user must pick one. Comparison is by string order, which
		// matches date order only when both use the same format.
		String returnDate = getStringOrEmpty(json,"ReturnDate");
		//退货日期不能早于上次结账日期
		if(StringUtil.isStringNotEmpty(LoginActivity.LastBalanceDate)){
			if(LoginActivity.LastBalanceDate.compareTo(returnDate) >= 0){
				((DropDownView)findViewById(R.id.returnDate)).setText("");
			}else{
				((DropDownView)findViewById(R.id.returnDate)).setText(returnDate);
			}
		}else{
			((DropDownView)findViewById(R.id.returnDate)).setText(returnDate);
		}
		// These come from the copied bill and are overwritten below if its warehouse has been
		// stopped.
		branchId = getStringOrEmpty(json,"BranchId");
		branchName = getStringOrEmpty(json,"WarehouseBranchName");
		// A stopped warehouse clears the warehouse and the branch, so neither carries over.
		if(!BusiUtil.getValue(json,"WarehouseIsStop").equals("1")){
			warehouseId = getStringOrEmpty(json,"WareHouseId");
			warehouseName = getStringOrEmpty(json,"WarehouseName");
			warehouseSpinner.setText(warehouseId, BusiUtil.getNowVersionStr(getStringOrEmpty(json,"WarehouseBranchName"), warehouseName));
		}else{
			warehouseName = "";
			warehouseId = "";
			branchId = "";
			warehouseSpinner.setText("", "");
		}
		if(BusiUtil.getProductType() == 1){
			branchSpinner.setVisibility(View.VISIBLE);
			branchSpinner.setText(branchId, branchName);
		}
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);
		// A stopped account is cleared with a toast; a live account of type 1 or 2 is not copied,
		// which leaves the account field as it was.
		if(!BusiUtil.getValue(json,"AccountIsStop").equals("1")){
			String accountType = getStringOrEmpty(json,"AccountType");
			if(!"1".equals(accountType) && !"2".equals(accountType)){
				accountId = getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_AccountId);
				accountSpinner.setText(accountId,getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_AccountName));
			}
		}else{
			accountId = "";
			accountSpinner.setText("", "");
			AndroidUtil.showToastMessage(this, getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_AccountName)+"账户已停用，请重新选择账户", 1);
		}
		String returnRemark = getStringOrEmpty(json,"ReturnRemark");
		if(StringUtil.isStringNotEmpty(returnRemark)){
			((TextView)findViewById(R.id.returnRemark)).setText(returnRemark);
			findViewById(R.id.ll_returnRemark).setVisibility(View.VISIBLE);
			findViewById(R.id.remark_btn).setVisibility(View.GONE);
		}
		// Handler fields start from the bill. When the client has a linked salesperson, that
		// person's deleted flag, locked flag and name replace them.
		String returnUserDel = getStringOrEmpty(json,"ReturnUserDel");
		saleUserId = "";
		String returnUserName = getStringOrEmpty(json,"ReturnUserName");
		String returnUserState = getStringOrEmpty(json,"ReturnUserState");
		receiptImageUrl = BusiUtil.getValue(json,"BusiFilePath");
		receiptImageName = BusiUtil.getValue(json,"BusiFileName");
		// Loads the client's linked-salesperson data from the copied bill before any handler
		// decision.
		clientBusiUserUtil.setClientData(json);
		if(clientBusiUserUtil.hasUser()){
			returnUserDel = clientBusiUserUtil.isUserDel() ? "1" : "0";
			returnUserState = clientBusiUserUtil.isUserLock() ? "1" : "0";
			returnUserName = clientBusiUserUtil.getClientBusiUserName();
		}
		// For product type 1, a handler from a branch other than the bill's is dropped; outside
		// type 2 the name gets an employee or shopping-guide suffix.
		if("0".equals(returnUserDel)){
			if(1 == BusiUtil.getProductType() && !BusiUtil.getValue(json,"ReturnUserBranchId").equals(branchId)){
				saleUserSpinner.setText("", "");
			}else{
				saleUserId = getStringOrEmpty(json,"SaleUser");
				if(BusiUtil.getProductType() != 2){
					String returnUserType = getStringOrEmpty(json,"ReturnUserType");
					// An empty or "0" type is an employee, whose warehouse permission is then
					// checked; the reply goes to checkEmployeePerm.
					if(StringUtil.isStringEmpty(returnUserType) || "0".equals(returnUserType)){
						returnUserName = returnUserName + "（员工）";
						isEmployee = true;
						if(StringUtil.isStringNotEmpty(warehouseId)){
							new SaleOrderBusiness(this).isUserHasWarehousePerm(saleUserId, warehouseId);
						}
					}else if("1".equals(returnUserType)){
						returnUserName = returnUserName + "（导购员）";
						isEmployee = false;
					}
				}
				saleUserSpinner.setText(saleUserId, returnUserName);
			}
		}else{
			saleUserSpinner.setText("", "");
		}
		String clientBranchId = getStringOrEmpty(json,"ClientBranchId");
		String clientIsShared = getStringOrEmpty(json,"ClientIsShared");
		// This second chain decides the final handler: deleted or locked clears it with a toast, a
		// non-admin copying a bill from another branch for a non-shared client also clears it, and
		// otherwise SaleUser is used with the name built above.
		if(returnUserDel.equals("1")){//经手人已经删除
			saleUserId = "";
			saleUserSpinner.setText("", "");
			AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip),1);
		}else if(returnUserState.equals("1")){//经手人已停用
			saleUserId = "";
			saleUserSpinner.setText("", "");
			AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip),1);
		}else if(!UserLoginInfo.getInstances().getIsAdmin()
				&& !branchId.toLowerCase().equals(UserLoginInfo.getInstances().getBranchId().toLowerCase())
				&& !clientIsShared.equals("1")){
			saleUserId = "";
			saleUserSpinner.setText("", "");
		}else{
			saleUserId = json.getString(SaleModifyDataAdapter.PARAM_SaleUser);
			saleUserSpinner.setText(saleUserId, returnUserName);
		}
		// Client rules: a non-admin cannot carry over a non-shared client from another branch, and
		// without the look-at-others permission a client linked to another salesperson is dropped.
		// In both cases the handler falls back to the current user.
		if(!BusiUtil.getValue(json,"ClientIsStop").equals("1")){
			if(!UserLoginInfo.getInstances().getIsAdmin() && !clientBranchId.toLowerCase().equals(branchId.toLowerCase())
					&& !clientIsShared.equals("1")){//门店下客户不共享时取消客户信息
				clientSpinner.setText("", "");
				saleUserId = UserLoginInfo.getInstances().getUserId();
				String userName = UserLoginInfo.getInstances().getUserName();
				saleUserSpinner.setText(saleUserId, userName);
			}else if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){//当前客户关联的业务员为非本人，无查看他人权限
				clientSpinner.setText("", "");
				clientBusiUserUtil.reset();
				clientSpinner.setWarehouseInfo(warehouseId, branchId);
				saleUserId = UserLoginInfo.getInstances().getUserId();
				String userName = UserLoginInfo.getInstances().getUserName();
				saleUserSpinner.setText(saleUserId, userName);
			}else{
				clientId = getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_ClientId);
				clientSpinner.setText(clientId, getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_ClientName));
				clientSpinner.setWarehouseInfo(warehouseId, branchId);
			}
		}else{
			// A stopped client is cleared with a toast; the warehouse stays set on the spinner so
			// a new client search is scoped to it.
			clientId = "";
			clientSpinner.setText("", "");
			clientSpinner.setWarehouseInfo(warehouseId, "");
			AndroidUtil.showToastMessage(this, getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_ClientName)+"客户已停用，请重新选择客户", 1);
		}
		clientSpinner.setVisibility(View.VISIBLE);
		// Kept for the save check that the return date is not earlier than the sale date.
		saleDate = getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_SaleDate);
		// Builds the JSON the selection screens use to mark which products are already on the
		// bill.
		selectedProductJson = SaleReturnTranslateUtil.translateToBeanList(listData);
		showListView();
		initRemarkAndImage();
		try {
			// Reloads warehouses for the bill's branch; this call passes "1" first, unlike the one
			// in initViews.
			saleBusiness.queryWareHouseDropDownList("1", branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges a line into listData, or appends it when no matching line exists. A match (same
	 * product or package, unit, formatted price and tax rate) gets its count summed and its
	 * amounts recomputed.
	 */
	public static void addProductInforToListData(Map<String,Object> map) {
		if(listData == null)
			listData = new ArrayList<>();

		String returnPrice = map.get("ReturnPrice").toString();
		double returnCount = StringUtil.strToDouble(map.get("ReturnCount").toString());
		double returnAmt = 0;
		double taxamt = 0;

		// An empty price is treated as 0.00, so such lines still merge with other zero-priced
		// lines.
		if(StringUtil.isStringEmpty(returnPrice))
		{
			returnPrice = "0.00";
		}

		// The match uses taxRateStr as it stands now; it is reset to the default rate only
		// afterwards.
		int findpos = findExistingItemIndex((String) map.get("ProductId"),(String) map.get("ProductUnit"), returnPrice);

		// The incoming map is discarded on a match; only its count and serials are kept.
		if(findpos != -1){
			//如果已经存在，则直接将数量加起来即可
			Map<String,Object> source = listData.get(findpos);
			double count = StringUtil.strToDouble(source.get("ReturnCount").toString());

			// Example: 2 on the line plus 3 incoming gives 5; at price 10.00 and rate 13 this
			// gives ReturnAmt 50.00, TaxAmt 6.50 and AfterTaxAmt 56.50.
			count = StringUtil.add(count,returnCount);
			source.put("ReturnCount",
					StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits()));
			// The amount is recomputed from the summed count rather than added up, so rounding
			// errors do not build up.
			returnAmt = StringUtil.mul(count, StringUtil.strToDouble(returnPrice));

			// Merged lines are always taxed at the default sale rate, whatever rate the incoming
			// map carried.
			taxRateStr = defaultSaleTaxRate;
			taxamt = StringUtil.mul(returnAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0));

			source.put("TaxAmt", StringUtil.parseMoneyEdit(taxamt+"",MoneyDecimalDigits));
			source.put("AfterTaxAmt", StringUtil.parseMoneyEdit((taxamt + returnAmt)+"",MoneyDecimalDigits));
			source.put("ReturnAmt", StringUtil.parseMoneyEdit(returnAmt + "",BaseActivity.MoneyDecimalDigits));

			// Serials are appended only when the line manages serials and already has a list; the
			// source list is changed in place.
			if(source.get("SNManage").equals("1") && source.containsKey("SNList")){
				if(map.containsKey("SNList")) {
					JSONArray resultList = (JSONArray)map.get("SNList");
					JSONArray sourceList = (JSONArray)source.get("SNList");
					for(int i= 0;i<resultList.length();i++){
						try {
							sourceList.put(resultList.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}else{
			listData.add(map);
		}
	}

	/**
	 * Returns the index of the first line with the same product (or package), unit, price and tax
	 * rate, or -1. Prices and rates are compared after money formatting, so "10" and "10.00"
	 * match.
	 */
	private static int findExistingItemIndex(String productId, String unitId, String price) {
		for(int i=0;i<listData.size();i++){
			Map<String,Object> tmpSourceMap = listData.get(i);
			String tmpProductId = tmpSourceMap.get("ProductId").toString();
			String tmpUnitId = BusiUtil.getValueFromMap(tmpSourceMap,"ProductUnit");
			//套餐通过PTId来识别
			if(tmpSourceMap.containsKey("PTId")){
				// Package lines are identified by PTId, and the unit check is skipped for them by
				// copying the wanted unit.
				tmpProductId = tmpSourceMap.get("PTId").toString();
				tmpUnitId = unitId;
			}
			// Example: searching for a product in unit U at price 10 matches a line with
			// ReturnPrice 10.00 in unit U only if its TaxRate formats the same as taxRateStr.
			if(productId.equals(tmpProductId) &&
					unitId.equals(tmpUnitId) &&
					StringUtil.parseMoneyEdit(price,
							BaseActivity.MoneyDecimalDigits).equals(
					StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(
							tmpSourceMap,"ReturnPrice"),
							BaseActivity.MoneyDecimalDigits)))
			{
				// A line equal on everything but tax rate is passed over, so the same product can
				// sit on two lines at different rates.
				if(StringUtil.parseMoneyEdit(taxRateStr,
						BaseActivity.MoneyDecimalDigits).equals(
						StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(
								tmpSourceMap,"TaxRate"),
								BaseActivity.MoneyDecimalDigits)))
				{
					return i;
				}else {
					continue;
				}
			}else {
				continue;
			}
		}

		// -1 tells the caller to append a new line.
		return -1;
	}

	private FormEditText otherAmtEdit = null;
	private TitleBarView titleBar = null;
	
	private int snManage = 0;
	private String saleAmtStr = "";
	/**
	 * Static and shared: the tax config reply, both add methods and launchProductSelect all set it
	 * to the default sale rate, and findExistingItemIndex compares against it.
	 */
	public static String taxRateStr = "";
	private String extraTextUnused = "";
	
	/**
	 * "1" (default) is the mode where the client follows the linked sale, "0" single mode with a
	 * client field, "2" a copied bill; the type image toggles only between 0 and 1.
	 */
	private String billMode = "1";//  批量开单模式   0单个开单模式
	private ImageView typeImage = null;
	private DropDownView warehouseSpinner =null;
	//结算账户
	private String accountId = "";
	private DropDownView accountSpinner = null;

	//经手人
	private String saleUserId = "";
	private DropDownView saleUserSpinner = null;

	//销售单据编号
	private FormEditText billNoEdit = null;

	//销售订单编号
	private FormEditText saleNoEdit = null;
	private FormCanEditSaleSpinner clientSpinner = null;
	private String branchName = "";
	private String branchId = "";
	private String scanSaleNo = "";
	private DropDownView branchSpinner;
	/**
	 * Chooses which list price seeds new lines and which reference price the discount rate is
	 * taken from.
	 */
	private int saleType = 1;//1批发 0 零售

	private CommonSelectDialog commonSelectDialog;
	private DialogShowContextPad saleTypeDialog;

	/**
	 * Set to false before leaving for a chooser whose result onActivityResult handles, so the next
	 * onRestart skips one redraw; the result paths that change lines set it back to true.
	 */
	private boolean reloadOnRestart = true;
	private boolean isEmployee = true;
	/**
	 * Guards against a second submit while one is in flight; cleared in handle when the save or
	 * print-setting reply fails.
	 */
	private boolean isSubmitting = false;
	
	/**
	 * Set when the linked sale was a multi-warehouse bill; it decides whether the header warehouse
	 * can be edited in the base-data panel.
	 */
	private boolean isMultiWarehouseMode = false;
	/**
	 * Warehouses the user may use, from the drop-down query; passed to the product chooser and to
	 * the multi-warehouse handler permission check.
	 */
	private JSONArray warehouseListArray;
	
	/**
	 * Default warehouse from the system defaults; used when a multi-warehouse sale is linked while
	 * this account works with one warehouse.
	 */
	private String defaultWarehouseId = "";
	private String defaultWarehouseName = "";
	
	private Uri imageUri = null;//原图的Uri
	/**
	 * Receipt image path and file name are sent with the bill by getSOBState.
	 */
	private String receiptImageUrl = "";
	private String receiptImageName = "";
	private boolean warehouseLockPending;
	/**
	 * True only for a copied bill until checkEmployeePerm consumes it.
	 */
	private boolean isCopyMode = false;
	/**
	 * JSON of the selected products, kept in step with listData so choosers open with the current
	 * selection.
	 */
	private String selectedProductJson;
	/**
	 * Detail of the linked sale; the product chooser needs it, and unlocking a warehouse resumes
	 * loading from it.
	 */
	private JSONObject billDetailJson;
	private Bitmap receiptBitmap = null;
	/**
	 * Serial numbers returned by the serial screen for request code 22.
	 */
	private JSONArray snListArray;
	private String saveTypeKey = "salereturntypesavekey";
	private String userSobMd5 = "";
	private String menuId = "120101";
	private BillAddUploadImageUtil imageUploadUtil = new BillAddUploadImageUtil(this, 99, "4");

	private boolean defaultFlagUnused = true;
	
	private Map<String,Double> productAmountMap = new HashMap<String,Double>();
	private String clientRank = "";
	private String warehouseId = "";
	/**
	 * Read once when the activity is created; it decides whether discount rates are set on new
	 * lines and whether applyDiscounts converts prices at save.
	 */
	private boolean isOpenDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
	/**
	 * These three flags are set while a copied bill is loaded and turned into one toast by
	 * showListView, which then clears them.
	 */
	private boolean hasStopPtProduct = false;
	
	private boolean hasFilteredProduct = false;
	
	private boolean hasDeletedProduct=false;
	/**
	 * When false, the next showListView leaves the handler empty instead of filling in the current
	 * user, then sets it back to true.
	 */
	private boolean isEmployeeDefault = true;
	/**
	 * 按需加载的列表数据
	 */
	private JSONObject warehouseListJson = new JSONObject();
	/**
	 * The account and branch lists are fetched on first tap and reused after that.
	 */
	private JSONObject accountListJson = new JSONObject();
	private JSONObject branchListJson = new JSONObject();
	
	/**
	 * Routes the next warehouse-permission reply: true takes the single-answer branch of
	 * checkEmployeePerm and then is cleared.
	 */
	private boolean isReloadingUser = false;

	/**
	 * Single entry for every reply from the business classes. A successful reply is matched
	 * against two separate chains of action names; a failed one may undo the save state and then
	 * shows the server message as a dialog. JSON errors are only printed.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof BusinessData){
				BusinessData businessData = (BusinessData)data;
				// The success flag is read first, so a reply without it ends in the JSON error
				// path.
				boolean result = businessData.getData().getBoolean(BusinessData.RP_IsSuccess);
				if(result){
					// The first chain handles the SOB state, the client's sale type, warehouse
					// unlock and sale-number lookup.
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData
							.getActionName())){
						getSOBState(businessData);
					}else if("URL_QueryNearSaleTypeByClientId".equals(businessData.getActionName())){
						JSONObject json = businessData.getData();
						if(json.getJSONObject("Data").getBoolean("HasSale")){
							saleType = json.getJSONObject("Data").getInt("BillType");
						}else{
							saleType = 1;
						}
						
						showSaleTypeText();
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData
							.getActionName())){
						initListView(billDetailJson);
					}else if("SaleAndStorageBusiness.QuerySaleIdBySaleNo".equals(businessData.getActionName())){
						JSONObject json = businessData.getData();
						String retSaleId = "";
						// onlineOrderId is only refreshed for type 51, so other types keep
						// whatever value it already held.
						if(BusiUtil.getProductType()==51){
							retSaleId = json.getJSONObject("Data").get("SaleId").toString();
							onlineOrderId = json.getJSONObject("Data").getString("OnlineOrderId");
						}else{
							retSaleId = json.getString("Data");
						}
						// An online order cannot be linked while the app is offline.
						if(StringUtil.isStringNotEmpty(onlineOrderId)&&!BusiUtil.isOnlinePattern()&& BusiUtil.getProductType()==51){
							AndroidUtil.showToastMessage(this,getString(R.string.order_online_ont_online_tip),1);
							return;
						}
						//表示未能扫描到结果
						if(StringUtil.isStringEmpty(retSaleId))
							AndroidUtil.showToastMessage(this,"未扫描到销售单",1);
						else if(retSaleId != null && relateSale) {
							// The sale is used only when a sale link is in progress (relateSale);
							// it then opens the bill-product chooser with this sale.
							saleId = retSaleId;
							ProductSelectLaunchUtil.launchActivityForBillReturn(this, SelectBillProductActivity.class,
									retSaleId, "", onlineOrderId, "", "", 2,warehouseId,warehouseName);
						}
					}
					// The second chain is checked even after a first-chain match, but the action
					// names do not overlap.
					if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(businessData
							.getActionName())){
						initClient(businessData);//客户列表
					}else if("ACT_Config_TaxRate_Sale".equals(businessData.getActionName())){//查询默认的销售税率
						JSONObject json = businessData.getData();
						isOpenSaleTaxRate = json.getJSONObject("Data").getInt("ConfigValue");
						// The default rate also becomes the current rate used for merges and new
						// lines.
						if(isOpenSaleTaxRate == 1){
							defaultSaleTaxRate = json.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						}else{
							defaultSaleTaxRate = "";
						}
					}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(businessData
							.getActionName())){
						initReturnNo(businessData);
					}else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(businessData.getActionName())){
						warehouseListArray = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
						
						// Both alerts finish the activity when the user confirms.
						if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
							if(warehouseListArray.length()==0){
								alert("您无任何仓库的权限，请配置权限后继续该操作", "确认", (DialogInterface.OnClickListener) (dialog, which) -> {
									finish();
								});
							}
							
							// Inside the multi-warehouse branch, only the one-warehouse condition
							// can hold here.
							if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
									|| warehouseListArray.length()==1) {
								if (warehouseListArray.getJSONObject(0).has("DefaultWarehouse")) {
									warehouseId = warehouseListArray.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
									warehouseName = warehouseListArray.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
								}
							}

							JSONObject tmp;
							String stopWhNames = "";
							// Names of all locked warehouses are joined with commas, and the
							// trailing comma is cut before display.
							for(int i=0;i<warehouseListArray.length();i++){
								tmp = warehouseListArray.getJSONObject(i);
								if(BusiUtil.getValue(tmp,"IsLocked").equals("1")){
									stopWhNames = stopWhNames.concat(tmp.getString("WarehouseName") + ",");
								}
							}
							
							// Any locked warehouse blocks the whole screen, not just lines in that
							// warehouse.
							if(StringUtil.isStringNotEmpty(stopWhNames)){
								alert("仓库" + stopWhNames
										.substring(0, stopWhNames.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了", (DialogInterface.OnClickListener) (dialog, which) -> {
									finish();
								});
							}
						}else{
							// A copied bill keeps its own warehouse, so the default is not
							// applied.
							if(getIntent().hasExtra("ReturnId")){
								return;
							}
							
							// An empty list leaves the bill with no warehouse, which
							// checkWarehouseSelected then reports.
							if(warehouseListArray.length()==0){
								warehouseId = "";
								warehouseName = "";
							}
							else{
								// Only the first entry is examined.
								JSONObject temp = warehouseListArray.getJSONObject(0);
								// A locked first entry clears the warehouse even when it is the
								// default.
								if(temp.getInt("IsLocked") == 1){
									warehouseId = "";
									warehouseName = "";
								}else if(temp.getString("DefaultOption").equals("1")){
									warehouseId = temp.getString("WarehouseId");
									warehouseName=temp.getString("WarehouseName");
								}else if(warehouseListArray.length()==1){
									warehouseId = temp.getString("WarehouseId");
									warehouseName=temp.getString("WarehouseName");
								}
								else{
									warehouseId = "";
									warehouseName = "";
								}
							}
							warehouseSpinner= (DropDownView)findViewById(R.id.warehouse_spinner);
							warehouseSpinner.setText(warehouseId,warehouseName);
						}
					}else if("SaleAndStorageBusiness.ACT_Sale_QuerySaleById".equals(businessData.getActionName())){
						((TextView)findViewById(R.id.select_sale_text)).setText("重新选择销售单");
						// Loads the chosen sale for return: its warehouse becomes the bill's, and
						// a warehouse under stocktaking stops loading until it is unlocked.
						saleDetailData = businessData;
						JSONObject json = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						billDetailJson = json;
						
						warehouseId = getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_WarehouseId);
						warehouseName = getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_WarehouseName);
						
						//关联销售单时，判断该仓库是否正在盘点
						if(BusiUtil.getValue(json,"IsLocked").equals("1")){
							// Choosing quick unlock sends the unlock request; its reply calls
							// initListView with the JSON kept in billDetailJson.
							confirm(getString(R.string.warehouse_lock_mul_tip),"快速解锁","知道了", (DialogInterface.OnClickListener) (dialog, which) -> {
								unlockWarehouseFromDialog(dialog, which);
							}, (DialogInterface.OnClickListener) (dialog, which) -> {
								dialog.dismiss();
							});
							return;
						}
						// Fills the header and handler from the sale; the lines arrive separately
						// through the selection event.
						initListView(businessData.getData().getJSONObject("Data"));
					}else if( "ACT_SaleReturn_SaveSaleReturn".equals(businessData.getActionName())) {
						JSONObject json = businessData.getData();
						Toast toast = Toast.makeText(this, json.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						toast.show();
						
						// Used by backReload, the print preview and the help-module choice in
						// shakeAction.
						savedBillId = json.getString("Data");
						
						backReload();
					}else if("ACT_Config_Sn".equals(businessData.getActionName())){
						JSONObject json =businessData.getData();
						int value = json.getJSONObject("Data").getInt("ConfigValue");
						if(value==0){
							isOpenSn = false;
						}else{
							if(value==1)
								isOpenSn = true;
						}
					}else if("ACT_QueryMerchandiseByBarCode".equals(businessData.getActionName())){
						// Kept in a field because the serial screen may be shown before the line
						// is added.
						scanProductJson = businessData.getData();
						checkResultDataForScan(scanProductJson);
					}else if("ACT_querySystemAllDefault".equals(businessData.getActionName())){
						// A copied bill keeps its own header values.
						if(getIntent().hasExtra("ReturnId")){
							return;
						}
						JSONObject json = businessData.getData().getJSONObject("Data");
						//设置默认仓库
						if(json.has("DefaulstWarehouseList") && json.getJSONArray("DefaulstWarehouseList").length() > 0){
							defaultWarehouseId  =  json.getJSONArray("DefaulstWarehouseList").getJSONObject(0).getString("WarehouseId");
							defaultWarehouseName=  json.getJSONArray("DefaulstWarehouseList").getJSONObject(0).getString("WarehouseName");
						}
						
						// The first default warehouse was stored above for linked multi-warehouse
						// sales; applyDefaultSettings uses it only when no warehouse is set.
						applyDefaultSettings(json);
					}else if("ACT_RealTime_IO".equals(businessData.getActionName())){
						JSONArray BusinessArr = businessData.getData().getJSONArray("Data");

						// An empty list leaves IsOpenIO unchanged.
						if(BusinessArr.length() > 0){
							for(int i = 0,len = BusinessArr.length();i<len;i++){
								JSONObject item = BusinessArr.getJSONObject(i);
								if(item.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = item.getInt("ConfigValue");						
								}
							}
						}

						// This call must follow setting IsOpenIO, since the scan and serial rules
						// read it.
						querySOBState();//查询账套状态
					}else if("ACT_getSettingByUserIdAndType".equals(businessData.getActionName())){
						JSONObject json =businessData.getData();
						JSONObject dataObj = json.getJSONObject(BusinessData.PARAM_DATA);
						boolean hasData = dataObj.getBoolean("HasData");
						String nowPrint = "0";//0:不立即打印，1立即打印
						String IsEnlargeFont = "0";
						String fontSize;
						// Without stored settings, the defaults are no immediate print and normal
						// font.
						if(hasData){
							JSONObject _data = dataObj.getJSONObject("SettingData");
							nowPrint = _data.getString("NowPrint");
							IsEnlargeFont = BusiUtil.getValue(_data,"IsEnlargeFont");
						}
						// The print preview gets the saved bill id, type 2 and the font-enlarge
						// flag.
						if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_PRINT)){
							fontSize = IsEnlargeFont;
							confirm("立即打印该单据吗？", "确定", "取消", (DialogInterface.OnClickListener)
									(dialog, which) -> {
										//跳转的打印预览页面
										Intent intent = new Intent(SaleReturnAddActivity.this, PrintPreviewActivity.class);
										intent.putExtra("classType", "SaleReturnDetailActivity");
										intent.putExtra("BusiId", savedBillId);
										intent.putExtra("Type", "2");
										intent.putExtra("IsMultiWarehouse", "0");
										intent.putExtra("FontSizeEnlarge", fontSize);
										startActivity(intent);
										finish();
									},
									(DialogInterface.OnClickListener) (dialog, which) -> finish());


						}else{
							finish();
						}
					}else if("ACT_SaleOder_isUserHasWarehousePerm".equals(businessData.getActionName())){
						// Reply to a handler warehouse-permission check, from loading, client
						// picks, product selection or save.
						checkEmployeePerm(businessData);
					}
				}else{
					// A failed save, or a failed print-setting query after a save, frees the
					// submit guard so the user can try again.
					if("ACT_SaleReturn_SaveSaleReturn".equals(businessData.getActionName())
							|| "ACT_getSettingByUserIdAndType".equals(businessData.getActionName())) {
						isSubmitting = false;
						// Puts back the entered prices so the next save starts from them.
						for(Map<String,Object> map : listData){
							if(map.containsKey("DiscountPrice"))
								map.put("ReturnPrice", map.get("DiscountPrice"));
						}
					}
					
					// Every failure, including these, shows the server message as a dialog.
					sendMessageToActivity(businessData.getData()
							.getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a handler warehouse-permission reply. The multi-warehouse reply is an array of
	 * entries with WarehouseId and Perm; the single reply is a boolean. Single-warehouse replies
	 * and reloads decide the handler; other multi-warehouse replies only warn.
	 */
	private void checkEmployeePerm(BusinessData data) throws JSONException {
		JSONObject dataObj = data.getData();
		boolean userPerm;
		JSONArray permArr = new JSONArray();
		
		//当前选择的仓库是否与经手人有一样的权限
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
			// The multi-warehouse reply passes only if every warehouse has permission.
			permArr = data.getData().getJSONArray("Data");
			
			userPerm = allWarehousePerm(permArr);
		}else{
			userPerm = dataObj.getBoolean("Data");
		}

		// isReloadingUser is set by checkSaleUserPerm; single-warehouse replies always take this
		// branch.
		if(isReloadingUser
				|| !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
			// Without permission, outside product type 2: with the look-at-others permission the
			// handler is cleared with a toast, otherwise the current user becomes the handler. In
			// type 2 it is simply cleared.
			if (!userPerm) {//经手人没有仓库权限
				if(BusiUtil.getProductType() != 2) {
					// The look-at-others permission is read here, not the handler's own
					// permissions.
					if (BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)) {
						showToastMessage("该客户关联的业务员不可作为本单经手人");
						saleUserSpinner.setText("", "");
						saleUserId = "";
					} else {
						saleUserId = UserLoginInfo.getInstances().getUserId();
						saleUserSpinner.setText(saleUserId, UserLoginInfo.getInstances().getUserName());
					}
				}else {
					saleUserSpinner.setText("", "");
					saleUserId = "";
				}
			} else {
				// With permission, an empty handler is filled with the client's linked
				// salesperson.
				if(clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(saleUserSpinner.getText())){
					saleUserId = clientBusiUserUtil.getClientBusiUserId();
					saleUserSpinner.setText(saleUserId,clientBusiUserUtil.getClientBusiUserName());
				}
			}

			// Cleared so the next reply is judged as a check of the whole bill.
			isReloadingUser = false;
		}else{
			//多仓库模式下，判断经手人是否与所有商品权限都匹配，有不匹配的则提示
            noPermWarehouseCount = 0;
            // Counts lines whose warehouse is flagged without permission; with the count above
            // zero, a copied bill has its handler cleared once and other cases get a toast.
            for(int i = 0; i < listData.size(); i++){//循环所有的商品
            	countNoPermWarehouse(listData.get(i),permArr, null);
            }
            
            // isCopyMode is cleared here, so only the first such reply after a copy clears
            // silently.
            if(noPermWarehouseCount > 0){
            	if(isCopyMode) {
					saleUserId = "";
					saleUserSpinner.setText("", "");
					isCopyMode = false;
				}
            	else{
            		AndroidUtil.showToastMessage(this, "您没有标红仓库的权限，" +
							"请移除无仓库权限的商品或联系管理员配置权限",1);
				}
            }
		}
	}
	
	/**
	 * Count of lines lacking warehouse permission; reset before each count.
	 */
	private int noPermWarehouseCount = 0;
	/**
	 * Adds one for each permission entry matching the line's warehouse with Perm false. Example:
	 * lines in A, A and B with A denied give 2.
	 */
	private void countNoPermWarehouse(Map<String,Object> data, JSONArray permArr, View view) throws JSONException {
		//判断单个商品权限
        for(int k = 0; k< permArr.length(); k++){//循环多仓库权限
            JSONObject warehouseJson = permArr.getJSONObject(k);
            // The line's WarehouseId is compared to the entry as an object, so it has to be the
            // same string value.
            if(data.get("WarehouseId").equals(warehouseJson.getString("WarehouseId")) && !warehouseJson.getBoolean("Perm")){
                noPermWarehouseCount ++;
            }
        }
	}

	/**
	 * Routes chooser results by request and result code. The image helper sees every result first;
	 * the rest need a non-null intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cleared first so the onRestart after this result skips its redraw unless a branch below
		// sets it back.
		reloadOnRestart = false;
		// The helper calls back only for its own request code; the callback stores the path and
		// name and redraws the image entry.
		imageUploadUtil.onActivityResult(requestCode, resultCode, intent, (receiptImageUrl, receiptImageName) -> {
			this.receiptImageUrl = receiptImageUrl;
			this.receiptImageName = receiptImageName;

			initRemarkAndImage();
		});

		// A null intent means only the image helper gets a chance at the result.
		if (intent != null) {
			// Result 221 comes from the selected-products list, which edits listData directly; the
			// selection JSON is rebuilt and the bill redrawn.
			if (resultCode == 221) {
				selectedProductJson = SaleReturnTranslateUtil.translateToBeanList(listData);
				showListView();
				return;
			}
			// A scanned sale number is looked up; the reply links the sale if relateSale is still
			// true.
			if (requestCode == 102 && resultCode == RESULT_OK) {
				reloadOnRestart = true;
				// 扫描成功
				scanSaleNo = intent.getStringExtra("SCAN_RESULT");
				if(StringUtil.isStringNotEmpty(scanSaleNo)){
					try {
						saleBusiness.querySaleIdBySaleNo(scanSaleNo,true);				
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if(resultCode == 222){
				// Result 222 carries the code in Barcode and is looked up the same way as request
				// 102.
				reloadOnRestart = true;
				
				// Without the extra, the last scanned number is looked up again.
				if(intent.hasExtra("Barcode"))
					scanSaleNo = intent.getStringExtra("Barcode");
				if(StringUtil.isStringNotEmpty(scanSaleNo)){
					try {
						saleBusiness.querySaleIdBySaleNo(scanSaleNo,true);				
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if (requestCode == 22 && resultCode == 2) {
				// Request 22 stores the serial list; a parse error leaves the old value.
				String jsonStr = intent.getStringExtra("SNList");
				try {
					snListArray = new JSONArray(jsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (requestCode == INTENT_TO_SELECT_SALE) {
				// Only result 1 is a picked sale, and only while relateSale holds.
				if(resultCode == 1) {
					if(relateSale) {
						reloadOnRestart = true;
						saleId = intent.getStringExtra("SaleId");
						onlineOrderId = intent.getStringExtra("OnlineOrderId");
						try {
							if(StringUtil.isStringNotEmpty(saleId)){
								// The last argument is 1 for an online order and 0 otherwise; the
								// reply goes to the sale-detail branch of handle.
								saleBusiness.querySaleByIdForSaleReturn(saleId,"1","",StringUtil.isStringEmpty(onlineOrderId)?0:1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (10 == requestCode) {
				// Request 10 is the client chooser: result 2 returns focus to the search box, and
				// result 5 sets the picked client.
				if (resultCode == 2) {
					// The 100 ms delay lets the returning screen settle before focus and the
					// keyboard are requested.
					if(intent.getBooleanExtra("IsFromSearchButton",false))
						clientSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								clientSpinner.getValueView().requestFocus();
								Selection.setSelection(clientSpinner.getValueView().getText(),
										clientSpinner.getValueView().getText().toString().length());
								InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
								clientSpinner.setText(clientSpinner.getText());
								Selection.setSelection(clientSpinner.getValueView().getText(),
										clientSpinner.getText().length());
							}
						}, 100);
				} else if ( 5 == resultCode) {
					// Focus is turned off while the text is set, likely so the spinner's own
					// listeners do not react to the change, and then turned back on.
					if(intent.hasExtra("RelateId")){
						clientId = intent.getStringExtra("RelateId");
						// Focus is turned off around setText and restored right after.
						clientInput.setFocusableInTouchMode(false);
						clientInput.setFocusable(false);
						clientSpinner.setText(clientId,intent.getStringExtra("RelateName"));
						clientInput.setFocusable(true);
						clientInput.setFocusableInTouchMode(true);

						if(intent.hasExtra("ClientRank"))
							clientRank = intent.getStringExtra("ClientRank");
						if(intent.getBooleanExtra("IsFromSearchButton",false))
							clientSpinner.postDelayed(new Runnable() {
								@Override
								public void run() {
									clientSpinner.getValueView().requestFocus();
									Selection.setSelection(clientSpinner.getValueView().getText(),
											clientSpinner.getText().length());
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
								}
							}, 100);
					}
				}
				
				// The same linked-salesperson handling as a drop-down pick, fed from the intent
				// instead of a JSON item.
				if(BusiUtil.getProductType() != 2) {
					clientBusiUserUtil.setData(intent);
					refreshSaleUser();
					if (UserLoginInfo.getInstances().getIsAdmin()) {
						if(!clientBusiUserUtil.isNowUser()) {
							if (clientBusiUserUtil.hasUser()) {//如果不是当前用户，且有关联用户，直接切换
								if(listData.size() > 0) {
									isReloadingUser = true;
									try {
										checkSaleUserPerm(saleUserSpinner.getSelectValue());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				
				// As with a drop-down pick, only an empty bill takes the client's latest sale
				// type.
				if(!(listData.size() != 0)){
					if(StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())){
						try {
							saleBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
			}else if (3 == requestCode ) {
				// Request 3 is the handler chooser; its result sets the handler id, employee flag
				// and name.
				saleUserId = intent.getStringExtra("Id");
				isEmployee = intent.getBooleanExtra("IsEmployee", true);
				String saleUserName = intent.getStringExtra("Name");
				// Outside product type 2 the name gets an employee or shopping-guide suffix.
				if(2 != BusiUtil.getProductType()) {
					if (isEmployee)
						saleUserName += "（员工）";
					else
						saleUserName += "（导购员）";
				}
				saleUserSpinner.setText(saleUserId, saleUserName);
			} else if (requestCode == 2 && resultCode == 2) {
				// Request 2 with result 2 is the serial screen opened by a scan; the serial count
				// becomes the line count.
				if (intent != null) {
					if (intent.hasExtra("SNList")) {
						String jsonStr = intent.getStringExtra("SNList");
						JSONArray resultListInfo = null;
						try {
							resultListInfo = new JSONArray(jsonStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// An empty or unreadable list adds nothing.
						if(resultListInfo == null || resultListInfo.length() == 0)
							return;
						
						// Serials are attached to the stored scan reply, so scanProductJson must
						// still hold the matching product.
						try {
							JSONObject json = scanProductJson.getJSONObject(BusinessData.PARAM_DATA);
							json.put("SNList", resultListInfo);
							// Example: three serials add a line, or extend a matching one, with
							// count 3.
							addScannedProduct(json, resultListInfo.length(), productId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if(requestCode == 21 && resultCode == 1) {
				// Request 21 with result 1 updates the continuous-scan dialog with the number of
				// serials picked.
				if(intent != null && intent.hasExtra("SNList")) {
					String sns = intent.getStringExtra("SNList");
					JSONArray snArray = null;
					if(StringUtil.isStringNotEmpty(sns))
						try {
							snArray = new JSONArray(sns);
							snScanJson.put("SNList", snArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
					// The dialog count changes only for a non-empty list.
					if(snArray != null && snArray.length() != 0) {
						continueScanDialog.setCount(snArray.length() + "");
					}
				}
			}
		}
	}
	
	/**
	 * Opens the sale list in sale-selection mode, seeded with the last scanned sale number; the
	 * result returns under INTENT_TO_SELECT_SALE.
	 */
	public void gotoSelectSaleListPage(){
		Intent mIntent = new Intent();  
		// The classType extra tells the list which kind of bill to offer.
		mIntent .putExtra("classType", "returnedSale_selectBuy");//把哪个list（进货单还是销售单）打开的传进去
		mIntent.putExtra("SaledBarCode", scanSaleNo);
		mIntent.setAction(WiseActions.SaleList_Action);
		startActivityForResult(mIntent, INTENT_TO_SELECT_SALE);
	}
	
	/**
	 * Sets the return date to now, shown with hours, minutes and seconds, and starts three queries
	 * whose replies fill the client list, the bill number and the defaults.
	 */
	public void initField(){
		try {
			((DropDownView)findViewById(R.id.returnDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView)findViewById(R.id.returnDate)).setShowHMS(true);
			// These locals shadow the fields; the client query uses the login branch, not a branch
			// picked later.
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId =  UserLoginInfo.getInstances().getSobId();
			String branchId  = UserLoginInfo.getInstances().getBranchId();
			// The reply goes to initClient.
			saleBusiness.queryCustomerList(branchId,"");
			
			// The reply goes to initReturnNo, which fills both bill-number views.
			saleBusiness.queryBillNoByType(CommonBusiness.SetType_SaleReturn,contactId,sobId);
			// The reply goes to applyDefaultSettings, unless the bill is a copy.
			saleBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the header from a linked sale: sale id, type, other charges, sale number, warehouse,
	 * branch, account, handler and client. A stopped warehouse or client stops it early. It also
	 * starts handler warehouse-permission checks.
	 */
	public void initListView(JSONObject json){
		try {
			// saleId is taken from this JSON, so an empty value here turns off linked-sale mode.
			saleId =  getStringOrEmpty(json,"SaleId");
			
			//判断是否是多仓库模式
			if(BusiUtil.getValue(json,"IsMultiWarehouse",0) == 1){
				// Never set back to false here, so once a multi-warehouse sale is linked, the flag
				// stays on for the rest of the activity.
				isMultiWarehouseMode = true;
			}
			
			if(json.has(SaleModifyDataAdapter.PARAM_BillType))
				saleType = json.getInt(SaleModifyDataAdapter.PARAM_BillType);
			 
			((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_OtherAmt),MoneyDecimalDigits));
			((FormEditText)findViewById(R.id.saleNo)).setText(getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_SaleNo));
			
			//保存仓库ID
			if(isMultiWarehouseMode && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
				// A multi-warehouse sale in a single-warehouse setup takes the default warehouse,
				// or none.
				if(StringUtil.isStringNotEmpty(defaultWarehouseId)){
					warehouseId=defaultWarehouseId;
					warehouseName=defaultWarehouseName;
				}else{
					warehouseId="";
					warehouseSpinner.setText("");
				}
			}else{
				// A stopped warehouse ends the screen after the alert.
				if(BusiUtil.getValue(json,"WarehouseIsStop").equals("1")){
					alert("仓库"+getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_WarehouseName)+"已停用","知道了", (DialogInterface.OnClickListener)
							(dialog, which) -> finish());
					return;
				}

				// Otherwise the sale's own warehouse becomes the bill's.
				warehouseId =  getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_WarehouseId);
				warehouseName =  getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_WarehouseName);
				warehouseSpinner.setText(warehouseId,warehouseName);
			}
			// The branch of the sale becomes the bill's branch and is used in the handler branch
			// checks below.
			branchId = getStringOrEmpty(json,"BranchId");

			// A toast warns when the sale's ReceAmt is below its FAReceAmt; parse errors are
			// ignored.
			try{
				double fArrears = StringUtil.strToDouble(getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_FAReceAmt));
				double arrears = StringUtil.strToDouble(getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_ReceAmt));
				if(arrears<fArrears){
					AndroidUtil.showToastMessage(this,getString(R.string.relate_sale_has_arrears),1);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			// The same stopped-account and account-type rules as for a copied bill.
			if(!BusiUtil.getValue(json,"AccountIsStop").equals("1")){
				String accountType = getStringOrEmpty(json,"AccountType");				
				if(!"1".equals(accountType) && !"2".equals(accountType)){
					accountId =  getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_AccountId);			
					accountSpinner.setText(accountId,getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_AccountName));
				}
			}else{
				accountId = "";
				accountSpinner.setText("", "");
				AndroidUtil.showToastMessage(this, getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_AccountName)+"账户已停用，请重新选择账户", 1);
			}
			
			// Redrawn before the handler and client are set, so any default handler it fills may
			// be replaced below.
			showListView();
			
			clientId =  getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_ClientId);
			// The client's linked salesperson overrides the sale's handler id, flags and name.
			clientBusiUserUtil.setClientData(json);
			String saleUserDel = getStringOrEmpty(json,"SaleUserDel");
			String saleUserState = getStringOrEmpty(json,"SaleUserState");
			String saleUserName = getStringOrEmpty(json,"SaleUserName");
			saleUserId = getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_SaleUser);
			// Values from the linked salesperson take precedence over the sale's own handler
			// fields.
			if(clientBusiUserUtil.hasUser()){
              saleUserId = clientBusiUserUtil.getClientBusiUserId();
              saleUserDel = clientBusiUserUtil.isUserDel()?"1":"0";
              saleUserState = clientBusiUserUtil.isUserLock()?"1":"0";
              saleUserName = clientBusiUserUtil.getClientBusiUserName();
            }
			
			getStringOrEmpty(json,"ClientBranchId");
			getStringOrEmpty(json,"ClientIsShared");

			// Deleted or locked handlers are cleared and the linked-salesperson data reset, so
			// later refreshes do not bring them back.
			if(saleUserDel.equals("1")){//经手人已经删除
				clientBusiUserUtil.reset();
				saleUserId ="";
				saleUserSpinner.setText("");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip),1);
			}else if(saleUserState.equals("1")){//经手人已停用
				clientBusiUserUtil.reset();
				saleUserId ="";
				saleUserSpinner.setText("", "");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip),1);
			}else{
				// For product type 1, a handler from another branch is dropped.
				if(BusiUtil.getProductType() == 1 && !BusiUtil.getValue(json,"SaleUserBranchId").toLowerCase().equals(branchId.toLowerCase())){
					saleUserId ="";
					saleUserSpinner.setText("");
				}else{
					if(BusiUtil.getProductType() != 2) {
						String saleUserType = getStringOrEmpty(json, "SaleUserType");
						if (StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)) {
							saleUserName = saleUserName + "（员工）";
							isEmployee = true;

							// With multi-warehouse, the employee is checked against all of the
							// user's warehouses; otherwise only against the bill's warehouse.
							if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {//多仓库，判断经手人与所有仓库权限
								SaleOrderBusiness saleOrderBusi = new SaleOrderBusiness(this);
								saleOrderBusi.isUserHasWarehousePerm(saleUserId, warehouseListArray);
							} else if (StringUtil.isStringNotEmpty(warehouseId)) {
								SaleOrderBusiness saleOrderBusi = new SaleOrderBusiness(this);
								saleOrderBusi.isUserHasWarehousePerm(saleUserId, warehouseId);
							}
						} else if ("1".equals(saleUserType)) {
							saleUserName = saleUserName + "（导购员）";
							isEmployee = false;
						}
					}
						saleUserSpinner.setText(saleUserId, saleUserName);
					}
			}

			// A stopped client returns early, before saleDate is set.
			if(BusiUtil.getValue(json,"ClientIsStop").equals("1")){//当前客户已停用
				clientId="";
				clientSpinner.setText("","");
				clientSpinner.setBranchId("");
				AndroidUtil.showToastMessage(this, getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_ClientName)+"当前客户已停用，请启用该客户之后再进行该操作", 1);
				return;
			}
			// The client from the sale is fixed: state false, false makes it read-only.
			clientSpinner.setText(clientId, getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_ClientName));
			// Arguments false, false set the spinner read-only.
			clientSpinner.setState(false, false);
			clientSpinner.setBranchId(branchId);
			clientSpinner.setIsSelectContact(true);
			
			//查询经手人有没有仓库权限
			if(clientBusiUserUtil.hasUser() && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
					&& StringUtil.isStringNotEmpty(warehouseId)){
				// A linked salesperson in single-warehouse mode is checked directly; without
				// permission the handler is cleared with a toast.
				JSONObject param = new JSONObject();
				try {
					param.put("UserId", saleUserId);
					param.put("WarehouseId", warehouseId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The reply callback runs asynchronously and may arrive after other handler
				// changes.
				AsyncRequestUtil.getInstance(this).request(obj -> {
					boolean hasPerm = obj.getBoolean("Data");

					if(!hasPerm){
						showToastMessage(getString(R.string.relate_busi_user_tip));
						saleUserId = "";
						saleUserSpinner.setText("");
					}
				}, param, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
			}
			// Stored for the save check that the return date is not before the sale date.
			saleDate =  getStringOrEmpty(json,SaleModifyDataAdapter.PARAM_SaleDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string when the key is missing or unreadable, so callers can test with
	 * isStringEmpty.
	 */
	private String getStringOrEmpty(JSONObject json, String ParamName) {
		String result = "";
		if(json.has(ParamName)){
			try {
				result = json.getString(ParamName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Shows the new bill number in both the editable field and the summary label.
	 */
	public void initReturnNo(BusinessData businessData) throws JSONException{
		JSONObject json = businessData.getData();
		json =  json.getJSONObject(BusinessData.PARAM_DATA);
		String returnNo = json.getString(BusinessData.PARAM_BillNo);
		billNoEdit.setText(returnNo);
		
		((TextView)findViewById(R.id.billNo_txt)).setText(returnNo);
	}

	/**
	 * Clears the static lines and sale id before closing, so the next bill starts empty.
	 */
	public void goBack() {
		listData.clear();

		saleId="";
		finish();
	}

	/**
	 * After a successful save: clears the bill, asks list screens to reload once, then either
	 * opens the finished screen or stays and asks for print settings, depending on a per-contact
	 * preference.
	 */
	public void backReload(){
		listData.clear();
        saleId="";
		// Tells a list screen to reload once when it next shows.
		BaseListActivity.isRunReloadOnce = true;
		// When the preference is false (the default), the finished screen is shown with the bill
		// id, business type 3 and bill number.
		if(!BusiUtil.getSharedPreferencesValue(this,UserLoginInfo.getInstances().getContactId()+"CloseSavedSaleReturnActivity",false)){
			Intent intent = new Intent();
			intent.setClass(this, CommonFinishedActivity.class);
			intent.putExtra("SaleId", savedBillId);
			intent.putExtra("BusiType", 3);
			intent.putExtra("SaleNo", ((FormEditText)findViewById(R.id.BillNo)).getText());
			startActivity(intent);
			finish();
		}else{
			// Otherwise other screens are told to reload, and the print-setting reply finishes the
			// activity or offers printing.
			EventBus.getDefault().post(new ReloadEvent());
			try {
				saleBusiness.getSettingByUserIdAndType("2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Validates the form and then queries the SOB state; the bill is sent only in getSOBState once
	 * that reply arrives. Any exception is printed and the save ends.
	 */
	public void saveService (){
		// Set before validation, so even a save that fails validation sends later SOB state
		// replies down the submit branch.
		saveRequested = true;
		try{
			String billNo = billNoEdit.getText();
			String returnDate = ((DropDownView)findViewById(R.id.returnDate)).getText();
			String saleUser = saleUserSpinner.getSelectValue();
			String returnAmt = ((FormEditText)findViewById(R.id.realReceAmt)).getText();
			// The client check uses the spinner's text, so a typed new name is accepted.
			clientId = clientSpinner.getText();
			// An empty client ends the save with a toast before any other check.
			if(StringUtil.isStringEmpty(clientId)){
				AndroidUtil.showToastMessage(baseContext, "请输入/选择客户", 1);
				return;
			}
			String account = accountSpinner.getSelectValue();
			String warehouse = warehouseSpinner.getSelectValue();
			//检查输入项
			JSONArray items = new JSONArray();
			// Each entry gives a label, whether it is required, its value and a type code that
			// Validator interprets; the warehouse is required only without multi-warehouse.
			items.put(new JSONObject().put(Validator.Param_Tip, "销售退货编号")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, billNo)
					.put(Validator.Param_FieldType, 4));
			items.put(new JSONObject().put(Validator.Param_Tip, "其他费用")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, otherAmtEdit.getText())
					.put(Validator.Param_Type, 10));
			items.put(new JSONObject().put(Validator.Param_Tip, "退货日期")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, returnDate)
					.put(Validator.Param_FieldType, 2));
			items.put(new JSONObject().put(Validator.Param_Tip, "结算账户")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, account)
					.put(Validator.Param_FieldType, 2));//账户必须选择
			
			// With multi-warehouse, warehouses are checked per line by hasProductWithoutWarehouse.
			if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
				items.put(new JSONObject().put(Validator.Param_Tip, "入库仓库")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, warehouse)
						.put(Validator.Param_FieldType, 2));
			
			items.put(new JSONObject().put(Validator.Param_Tip, "经手人")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, saleUser)
					.put(Validator.Param_FieldType, 2));
			items.put(new JSONObject().put(Validator.Param_Tip, "实退金额")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, returnAmt)
					.put(Validator.Param_Type, 10));

			// The first failing entry's message is shown in an alert, and the save stops.
			JSONObject validResult = Validator.validatorData(items);//验证结果
			
			if(!validResult.getBoolean(Validator.Param_CanExecute)){
				alert(validResult.getString(Validator.Param_ErrorMsg));
				return;
			}
			// Serial counts must match return counts for serial-managed lines.
			if(!checkSnCounts()){
				alert(getString(R.string.sn_count_tip));
				return;
			}
			
			//比较退货日期与销售日期
			if(StringUtil.isStringNotEmpty(saleDate) && saleDate.compareTo(returnDate) >= 1){
				// Blocks when the sale date sorts after the return date; equal strings compare to
				// 0 and pass.
				alert(getString(R.string.salereturn_sale_date_tip));
				return;
			}
			
			//多仓库情况下，如果有商品没有取到仓库，则表示有商品未选择仓库
			if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && hasProductWithoutWarehouse()){
				// Every line needs a warehouse in multi-warehouse mode.
				alert(getString(R.string.select_warehouse_all_product));
				return;
			}
			
			// An actual refund above the amount due needs confirmation; cancelling sends nothing.
			// Example: due 100.00 and refund 120 asks first.
			double shouldReturnAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).getText().toString());
			// Parsed as numbers, so "100" and "100.00" compare equal.
			if(StringUtil.strToDouble(returnAmt) > shouldReturnAmt){
				confirm(getString(R.string.turnamt_larger), (DialogInterface.OnClickListener) (dialog, which) -> {
					querySOBState();
				});
			}
			else{
				// Both paths end in querySOBState, whose reply submits because saveRequested is
				// set.
				querySOBState();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True when any line lacks a WarehouseId or has it empty.
	 */
	private boolean hasProductWithoutWarehouse(){
		boolean hasEmpty = false;
		//商品没有选择仓库，提示选择
		for(Map<String,Object> map:listData){
			// The loop goes on after a hit, but the result is the same.
			if(!map.containsKey("WarehouseId") || StringUtil.isStringEmpty(map.get("WarehouseId").toString())){
				hasEmpty = true;
			}
		}
		return hasEmpty;
	}
	
	/**
	 * Checks that each serial-managed line's serial count equals its return count. An empty bill
	 * passes.
	 */
	private boolean checkSnCounts() {
		// No lines means nothing to check.
		if(SaleReturnAddActivity.listData == null || SaleReturnAddActivity.listData.size() == 0)
			return true;
		
		for(int i = 0;i < SaleReturnAddActivity.listData.size(); i++){
			Map<String,Object> map = SaleReturnAddActivity.listData.get(i);
			// A missing SNManage reads as empty, which skips the check for that line.
			String sn = BusiUtil.getValueFromMap(map, SaleModifyDataAdapter.PARAM_SNManage).toString();
			double count = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
			
			//商品管理SN时，退货数量需与选择的串号数量一致
			if(isOpenSn && IsOpenIO == 0 && !"0".equals(sn) &&
					!StringUtil.isStringEmpty(sn)){
				// Serial rules apply only when serials are on and real-time IO is off; then a zero
				// count or a missing list fails.
				if(count == 0 || !map.containsKey("SNList"))
					return false;
				
				JSONArray snArray = null;
				// The list is parsed from its string form, so it works whether stored as a
				// JSONArray or a string.
				String snJsonStr = map.get("SNList").toString();
				try {
					snArray = new JSONArray(snJsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				int snLen = 0;
				if(snArray != null)
					snLen = snArray.length();
				
				// Example: return count 2 with three serials fails, and so does 2.5 with two
				// serials.
				if(snLen != count)
					return false;
			}
		}
		
		return true;
	}

	/**
	 * The inherited state field is set from the reply. With saveRequested, the bill is sent;
	 * otherwise the state decides whether the form is built or a blocking dialog is shown.
	 */
	public void getSOBState(BusinessData businessData) throws JSONException {
		 // Stored before branching so canChangeStore can read it.
		 state = businessData.getData().getInt(BusinessData.PARAM_DATA);
		if(saveRequested){
			// canChangeStore is given true here; the form-building branch calls it with no
			// argument.
			boolean canChange = canChangeStore(this, true);
			if(canChange)
			{
				String returnNo = billNoEdit.getText();
				String returnDate = ((DropDownView)findViewById(R.id.returnDate)).getText();
				// The should-return field is sent as the real return amount and the refund field
				// as the paid amount.
				String realReturnAmt = ((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).getText();
				String paidAmt = ((FormEditText)findViewById(R.id.realReceAmt)).getText();
				String RemarkStr = ((TextView)findViewById(R.id.returnRemark)).getText().toString();
				String saleUserId = ((DropDownView)findViewById(R.id.saleUser)).getSelectValue();
				String accountId = ((DropDownView)findViewById(R.id.account)).getSelectValue();
				String otherAmt = ((FormEditText)findViewById(R.id.otherAmt)).getText();
				clientId = clientSpinner.getText();
				String contactId = UserLoginInfo.getInstances().getUserId();
				String saleAmt = StringUtil.filterYJF(((TextView)findViewById(R.id.saleAmt)).getText().toString());
				String rateAmt = "0";

				// Tax is sent only when tax is on; otherwise "0".
				if(isOpenSaleTaxRate == 1){
					rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
				}
				// The guard is cleared only by a failed reply, so a second tap shows a toast
				// instead of a second submit.
				if(!isSubmitting) {
					isSubmitting = true;
					// Must run right before sending: it turns entered prices into list prices and
					// returns the discount total sent with the bill.
					double discountTotal = applyDiscounts();
					// listData is sent as it is, with ReturnPrice already changed by
					// applyDiscounts.
					saleBusiness.saveSaleReturn(rateAmt, isOpenSaleTaxRate + "", saleType + "",
							IsOpenIO + "", branchId, otherAmt, warehouseId, accountId, returnNo,
							saleId, returnDate, clientId, saleUserId,
							contactId, saleAmt, realReturnAmt, paidAmt, RemarkStr, listData,
							UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? "1" : "0", onlineOrderId,receiptImageUrl,receiptImageName,discountTotal);
				}
				else{
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), 1);
				}
			}
		}
		else {
			// State 0 builds the form only when canChangeStore() is false; 2 alerts and closes; 3
			// offers inventory unlock to users allowed to; other values build the form.
			if(state == 0)//未做启用
			{
					if(!canChangeStore()){
						initViews();
					}
			}
			else if(state == 2)
			{
				// The alert closes the screen when dismissed.
				alert(getString(R.string.sob_can_not_edit), (DialogInterface.OnClickListener) (dialog, which) -> {
					finish();
				});

			}
			else if(3 == state)
			{
				// Users with inventory permission can go to the inventory-count list; either
				// choice closes this screen.
				if(BusiUtil.getInventoryPerm()) {
					confirm(this.getString(R.string.sob_lock_tip_unlock), "去解锁", "取消", (DialogInterface.OnClickListener) (dialog, which) -> {
						Intent intent = new Intent();
						intent.setAction(WiseActions.InventoryCountsList_Action);
						startActivity(intent);
						finish();
					}, (DialogInterface.OnClickListener) (dialog, which) -> {
						finish();
					});
				}else{
					alert(this.getString(R.string.sob_lock_tip), (DialogInterface.OnClickListener) (dialog, which) -> {
						baseAct.finish();
					});
				}
			}else {
				// Any state other than 0, 2 and 3 builds the form at once.
				initViews();
			}
		}
	}

	/**
	 * Sends an unlock for the current warehouse; its reply resumes loading the linked sale through
	 * handle.
	 */
	private void unlockWarehouseFromDialog(DialogInterface dialog, int which) {
		try {
			SaleAndStorageBusiness busi = new SaleAndStorageBusiness(this);
			busi.updateWarehouseLockState(warehouseId,warehouseName,false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies system defaults only where nothing is set yet: branch, warehouse, client name and
	 * account. It then asks for the client's sale type when the bill is empty.
	 */
	private void applyDefaultSettings(JSONObject json){
		try {
			//设置默认门店
            if(StringUtil.isStringEmpty(branchId)){
				// Without a branch, the login branch is used and client input is unlocked, since a
				// branch now exists.
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
				branchSpinner.setText(branchId,branchName);
				clientSpinner.setClickable(true);
				clientInput.setFocusable(true);
				clientInput.setFocusableInTouchMode(true);
				
				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
            }
			
			// The first default warehouse also sets the branch to that warehouse's branch.
			if(json.has("DefaulstWarehouseList")){
				JSONArray array = json.getJSONArray("DefaulstWarehouseList");
				if(array.length() > 0){
					// A warehouse already set, for instance by the warehouse-list reply, is kept.
					if(StringUtil.isStringEmpty(warehouseId)){
						warehouseId = array.getJSONObject(0).getString("WarehouseId");
						warehouseName = array.getJSONObject(0).getString("WarehouseName");
						branchName = BusiUtil.getValue(array.getJSONObject(0), "BranchName");
						branchId = BusiUtil.getValue(array.getJSONObject(0), "BranchId");
						warehouseSpinner.setText(warehouseId, warehouseName);
						branchSpinner.setText(branchId,branchName);
						
						clientSpinner.setWarehouseId(warehouseId);
						clientSpinner.setBranchId(branchId);
					}
				}
			}
			
			// A missing or empty default-client list clears the client.
			if(json.has("DefaulstClientList")) {
				JSONArray array = json.getJSONArray("DefaulstClientList");
				if(array.length() > 0){
					// Only the name is set, not an id; the spinner's selected id then decides the
					// sale-type query.
					clientSpinner.setText(array.getJSONObject(0).getString("ClientName"));
					if(array.getJSONObject(0).has("ClientRank"))
						clientRank = array.getJSONObject(0).getString("ClientRank");
				} else {
					clientSpinner.setText("","");
				}
			}else{
				clientSpinner.setText("","");
			}
			
			// An account is set only when a default exists; otherwise the account field is left as
			// it was.
			if(json.has("DefaulstAccountList")) {
				JSONArray array = json.getJSONArray("DefaulstAccountList");
				if(array.length()>0){
					accountId = array.getJSONObject(0).getString("AccountId");
					accountSpinner.setText(accountId, array.getJSONObject(0).getString("AccountName"));
				}
			}
			
			// Same rule as for client picks: only an empty bill takes the client's latest sale
			// type.
			if(!(listData.size() != 0)){
				if(StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())){
					try {
						saleBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断扫描出来的是否带有商品信息
	 * @param json
	 */
	public void checkResultDataForScan(JSONObject json){

		// Adds a scanned product, sending it through the serial screen when serials are required.
		try {
			// HasData false means the barcode matched no product, which shows a toast.
			if(json.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData")){
				//条码存在则添加到商品列表中
				JSONObject scanJson = json.getJSONObject(BusinessData.PARAM_DATA);
				int snManage = scanJson.getInt("SNManage");
				productId = scanJson.getString("ProductId");
				
				boolean hasSn = false;
				// Serials are required only when serials are on, the product manages them and
				// real-time IO is off.
				if(isOpenSn && snManage != 0 && IsOpenIO == 0)
					hasSn = true;
			
				// The serial screen returns under request code 2, where the chosen serials set the
				// count.
				if(hasSn){
					Intent intent = new Intent();
					intent.putExtra("ProductId", productId);
					intent.putExtra("WarehouseId", warehouseId);
					intent.setAction(WiseActions.AddSn_Action);
					intent.putExtra("ClassType", "addSaleReturnProductEdit");
					intent.putExtra("Position", -1);
					intent.putExtra("ProductId", productId);
					intent.putExtra("WarehouseName", warehouseName);
					intent.putExtra("BranchName", branchName);
					// Position -1 tells the serial screen this is a new line.
					startActivityForResult(intent, 2);
				}else{
					// Without serials, one unit is added.
					addScannedProduct(scanJson, 1, productId);
				}
			}else{
				AndroidUtil.showToastMessage(this, "未扫描到商品", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the line with the default price, then redraws; the product id parameter is not read.
	 */
	private void addScannedProduct(JSONObject json, int count, String productId2) {
		//先将该商品的信息增加到listData中，然后更新面板数据
		addProductInforToListData(json,count, "");
		showListView();
	}

	/** 将商品相关信息增加到list data里面，该list在面板上显示时用到 */
	public void addProductInforToListData(JSONObject json, double count, String price){
		// Builds or merges a line from product JSON. With no price given, retail (saleType 0) uses
		// SalePrice and wholesale uses PFPrice, with 0.00 as fallback. Matching lines get their
		// count summed; new lines carry unit, tax, discount and reference-price fields.
		if(listData == null)
			listData = new ArrayList<Map<String,Object>>();
		try {
			String returnPrice; //退货单价
			// An explicit price, such as from a bill, overrides the list price.
			if(StringUtil.isStringEmpty(price)){
				// Any saleType other than 1 is priced as retail.
				if(saleType != 1)
					returnPrice = json.getString("SalePrice");
				else
					returnPrice = json.getString("PFPrice");
				
				if(StringUtil.isStringEmpty(returnPrice))
					returnPrice = "0.00";
			}else{
				returnPrice = price;
			}

			String productIdLocal = json.getString("ProductId");

			// Matches on the product's main UnitId, even when an auxiliary unit is stored on new
			// lines.
			int position = findExistingItemIndex(productIdLocal,json.getString("UnitId"),returnPrice);

			// A match updates the existing map; nothing new is added.
			if(position != -1){
				//如果已经存在，则直接将数量加起来即可
				Map<String,Object> source = listData.get(position);
				// Example: 2 on the line plus 1 scanned gives 3; at 20.00 and 13% this gives
				// ReturnAmt 60.00, TaxAmt 7.80 and AfterTaxAmt 67.80.
				double totalCount = StringUtil.add(StringUtil.strToDouble(source.get("ReturnCount").toString()), count);
				source.put("ReturnCount",
						StringUtil.doubleToStringForCount(totalCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				double returnAmt = StringUtil.mul(totalCount, StringUtil.strToDouble(returnPrice));

				// Merged lines are re-taxed at the default rate.
				taxRateStr = defaultSaleTaxRate;
				double taxAmt = StringUtil.mul(returnAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0));

				source.put("TaxAmt", StringUtil.parseMoneyEdit(taxAmt + "",MoneyDecimalDigits));
				source.put("AfterTaxAmt", StringUtil.parseMoneyEdit((taxAmt + returnAmt) + "",MoneyDecimalDigits));
				source.put("ReturnAmt", StringUtil.parseMoneyEdit(returnAmt + "",MoneyDecimalDigits));
				
				// The incoming SNList must exist when the line already has serials, or
				// getJSONArray throws and the merge stops partway.
				if(source.get("SNManage").toString().equals("1") && 
						source.containsKey("SNList")) {
					JSONArray selectedArr = json.getJSONArray("SNList");
					JSONArray originArr = (JSONArray)source.get("SNList");
					for(int i = 0; i <selectedArr.length(); i ++) {
						originArr.put(selectedArr.get(i));
					}
				}
			}else{
				// Builds a new line map with every key the adapters and the save call read.
				Map<String,Object> map = new HashMap<String, Object>();
				snManage = json.getInt("SNManage");
				String productCode = json.getString("ProductCode");//商品编号
				String productUnit = json.getString("UnitId");//计量单位
				String productName = json.getString("ProductName");//商品名称
				if(StringUtil.isStringEmpty(returnPrice)) returnPrice = "0.00";
				String productUnitName;
				String unitRatio;
				// IsMain "0" means an auxiliary unit: its name, ratio and id come from the cur*
				// fields.
				if("0".equals(BusiUtil.getValue(json,"IsMain"))){//辅助计量单位
					productUnitName = json.getString("curUnitName");
					unitRatio = json.getString("curUnitRatio");
					productUnit = json.getString("curUnitId");
				}else{
					productUnitName = json.getString("UnitName");
					unitRatio = json.getString("UnitRatio");
				}
				String isDecimal = json.getString("IsDecimal");//是否允许小数点
				String createUserId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();//账套id
				//税额与含税金额
				double returnAmt = count * StringUtil.strToDouble(returnPrice);

				// Example: count 1 at 20.00 with default rate 13 gives ReturnAmt 20.00, TaxAmt
				// 2.60 and AfterTaxAmt 22.60.
				taxRateStr = defaultSaleTaxRate;
				// Rate is a percentage, hence the division by 100.
				double taxAmt = StringUtil.strToDouble(taxRateStr) * returnAmt / 100.0;
				taxAmtStr = StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits);
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxAmt + returnAmt) + "", MoneyDecimalDigits);
				
				String priceType = BusiUtil.getValue(json,"PriceType");

				map.put("SNManage", snManage + "");
				map.put("UnitRatio",unitRatio);
				map.put("PriceType", priceType);
				map.put("TaxRate",taxRateStr);
				map.put("TaxAmt",taxAmtStr);
				map.put("AfterTaxAmt",afterTaxAmtStr);
				map.put("ProductCode", productCode);
				map.put("ProductUnitName", productUnitName);
				map.put("ProductUnit", productUnit);
				map.put("ProductName", productName);
				map.put("ProductId", productIdLocal);
				map.put("ReturnAmt", StringUtil.parseMoneyEdit(returnAmt + "", MoneyDecimalDigits));
				map.put("ReturnPrice", StringUtil.parseMoneyEdit("" + returnPrice, MoneyDecimalDigits));
				map.put("ReturnCount",
						StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits()));
				map.put("ContactId",createUserId);
				map.put("IsDecimal", isDecimal);
				map.put("SOBId", sobId);
				map.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
				map.put("ReturnRemark", "");
				map.put("SaleId", "");
				map.put("CurStoreCount", "");

				// The discount rate compares the return price with the retail price (LSPrice) or
				// the normal wholesale price, following saleType; applyDiscounts uses it at save.
				if(isOpenDiscount){
					if(saleType != 1){
						map.put("DiscountRate",ProductUtils.computeDiscountRate(json.getString("LSPrice"),returnPrice));
					}else{
						map.put("DiscountRate",ProductUtils.computeDiscountRate(json.getString("NormalPFPrice"),returnPrice));
					}
				}

				// The reference price follows the same retail or wholesale choice.
				if(saleType != 1)
					map.put("RefPrice",json.getString("LSPrice"));
				else
					map.put("RefPrice",json.getString("NormalPFPrice"));

				// Serials chosen on the serial screen travel with the line.
				if(json.has("SNList"))
					map.put("SNList", json.getJSONArray("SNList"));
				// A special price is stored only when present.
				String specialPrice = BusiUtil.getValue(json, "SpecialPrice");
				if(StringUtil.isStringNotEmpty(specialPrice))
					map.put("SpecialPrice", specialPrice);
				listData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Redraws after returning from another screen unless a chooser result already did; the skip
	 * lasts one restart.
	 */
	@Override
	protected void onRestart() {
		// reloadOnRestart is set back to true after one skipped redraw.
		if(reloadOnRestart)
			showListView();
		else
			reloadOnRestart = true;
		
		super.onRestart();
	}

	/**
	 * Balances the EventBus registration in onCreate so a finished activity gets no more events.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Done after super.onDestroy.
		EventBus.getDefault().unregister(this);
	}


	/**
	 * Gives the client spinner the raw client array and restyles its drop-down, which enables name
	 * matching in the text watcher.
	 */
	public void initClient(BusinessData businessData) throws JSONException {
		JSONArray array = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);

		String[][] dataArray = new String[array.length()][2];
		for (int i = 0; i < array.length(); i++) {
			String[] clientArray = new String[2];
			JSONObject clientJson = array.getJSONObject(i);
			clientArray[0] = clientJson.getString(SaleModifyDataAdapter.PARAM_ClientId);
			clientArray[1] = clientJson.getString(SaleModifyDataAdapter.PARAM_ClientName);
			dataArray[i] = clientArray;
		}
		// The spinner receives the whole JSON array, not the id and name pairs built above.
		clientSpinner.setDataArray(array);
        clientSpinner.initDropDownListStyle();
	}

	/**
	 * Redraws the bill. With lines, it shows the summary, locks the branch and totals the money;
	 * without lines, it shows the add-product entry and unlocks the branch for those allowed.
	 */
	public void showListView() {
		// Redraws the bill. Filter toasts show only for a linked sale or a copied bill, and the
		// flags are then reset so each toast shows once.
		if(StringUtil.isStringNotEmpty(saleId) || isCopyMode){
			// Deleted or package-stopped lines give the broader toast; otherwise only filtered
			// lines give one, worded for order-based product type 51.
			if(!hasStopPtProduct && !hasDeletedProduct){
				if (hasFilteredProduct){
					if (BusiUtil.getProductType()==51){
						AndroidUtil.showToastMessage(SaleReturnAddActivity.this, getString(R.string.filter_stop_pt_tip_for_order),1);
					}else{
						AndroidUtil.showToastMessage(SaleReturnAddActivity.this, getString(R.string.filter_stop_pt_tip),1);
					}
				}
			}else{
				if(hasFilteredProduct){
					AndroidUtil.showToastMessage(SaleReturnAddActivity.this, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。",1);
				}else{
					AndroidUtil.showToastMessage(SaleReturnAddActivity.this, "已为您过滤原单据中删除/停用的商品。",1);
				}
			}

			// Cleared here so each toast shows only once.
			hasStopPtProduct = false;
			hasDeletedProduct=false;
			hasFilteredProduct=false;
		}
		// With lines, the header is locked to the summary view and the branch can no longer
		// change.
		if(listData.size() > 0){
			findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
			findViewById(R.id.base_five).setVisibility(View.VISIBLE);
			findViewById(R.id.base_three).setVisibility(View.GONE);
			findViewById(R.id.base_one).setVisibility(View.GONE);
			findViewById(R.id.base_four).setVisibility(View.GONE);
			findViewById(R.id.ll_sale_type_edit).setVisibility(View.VISIBLE);
			
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			
			findViewById(R.id.ll_client_top).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_product).setVisibility(View.VISIBLE);
			
			findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);
			findViewById(R.id.warehouse_bottom_line).setVisibility(View.GONE);
			findViewById(R.id.clientId).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
			
			findViewById(R.id.client_bottom_line).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_product).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_add_product).setVisibility(View.GONE);

			// Changing branch after adding lines is blocked by removing the listener.
			branchSpinner.setOnClickListener(null);
			branchSpinner.setArrawVisible(false);
			
			// The warehouse label is shown only for single-warehouse setups outside product type
			// 2.
			if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && BusiUtil.getProductType() != 2) {
				if (StringUtil.isStringNotEmpty(warehouseId)) {
					((TextView) findViewById(R.id.warehouse_name)).setText(warehouseName);
				}else{
					((TextView) findViewById(R.id.warehouse_name)).setText("无入库仓库");
				}
				
			}else{
				findViewById(R.id.warehouse_name).setVisibility(View.GONE);
			}
			
			// Any saleType other than 0 is shown as wholesale.
			if(saleType==0){
				((TextView)findViewById(R.id.sale_type_str_detail)).setText("零售");
			}else{
				((TextView)findViewById(R.id.sale_type_str_detail)).setText("批发");
			}

			// Totals must be refreshed after each redraw, since lines may have changed.
			calculateMoney();

			//设置默认经手人
			if(branchId.equals(UserLoginInfo.getInstances().getBranchId())&&StringUtil.isStringEmpty(saleUserSpinner.getText())){
				// An empty handler in the login branch gets the current user, shown as an employee
				// outside type 2, unless isEmployeeDefault was cleared.
				String _name = UserLoginInfo.getInstances().getUserName();
				if(2!= BusiUtil.getProductType())
				{
					// isEmployeeDefault false skips the default once; it is set back right after.
					if (isEmployeeDefault)
						saleUserSpinner.setText(UserLoginInfo.getInstances().getUserId(),_name + "（员工）");
					// Reset so only the redraw right after a failed permission check skips the
					// default.
					isEmployeeDefault = true;
				}
				else
					saleUserSpinner.setText(UserLoginInfo.getInstances().getUserId(),
							_name);
			}
		}else{
			// A copied bill with no lines left still shows the summary layout.
			if("2".equals(billMode)){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.base_one).setVisibility(View.GONE);
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
			}
			
			findViewById(R.id.selected_product).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txt_product_tip)).setText("");
			findViewById(R.id.ll_add_product).setVisibility(View.VISIBLE);
			// With no lines, admins and system-branch users may change branch again.
			if(UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch()){
				branchSpinner.setOnClickListener(this);
				branchSpinner.setArrawVisible(true);
			}
		}
		
		
		// Keeps the keyboard hidden after redrawing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	/**
	 * Sums line amounts, tax and counts, then writes the tax-free sale amount, the tax amount, the
	 * amount due and the refund. Other charges are added to the due amount.
	 */
	public void calculateMoney() {
		Double returnAmt = 0.0,totalAmt = 0.0,number = 0.0;
		for(Map<String,Object> map : listData)
		{
			double r_amt = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt)));
			double r_taxRate = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate)));
			double r_num = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount)));
			returnAmt+=r_amt;
			// Tax is recomputed from each line's TaxRate, not read from its TaxAmt.
			totalAmt +=  (r_amt + r_taxRate * r_amt / 100.0);
			number = DoubleUtil.add(number,r_num);
		}
		
		String otherAmt = ((FormEditText)findViewById(R.id.otherAmt)).getText().toString();
		// Kept for the other-charges watcher, which adds to it without a full recount.
		totalWithTaxStr = StringUtil.parseMoneyEdit(totalAmt + "", MoneyDecimalDigits);
		saleAmtStr = StringUtil.parseMoneyEdit(returnAmt + "",MoneyDecimalDigits);
		
		((TextView)findViewById(R.id.total_product_count)).setText("共" + StringUtil.formatCount(number,UserLoginInfo.getInstances().getCountDecimalDigits()) + "件");
		
		// With tax on, the due amount includes tax and the tax field is shown; otherwise it is
		// hidden.
		if(isOpenSaleTaxRate == 1){
			// The due amount also becomes the default refund, overwriting any refund typed
			// earlier.
			String shouldReturnAmt = StringUtil.parseMoneyEdit(totalAmt + StringUtil.strToDouble(otherAmt) + "", MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(shouldReturnAmt);
			((FormEditText)findViewById(R.id.realReceAmt)).setText(shouldReturnAmt);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setIntBold();
			LogUtil.w(logTag, "shouldPayAmt=" + shouldReturnAmt + "(启用税率)");
			
			LogUtil.w(logTag, "shouldPayAmt=" + shouldReturnAmt + "(启用税率)");
			((TextView)findViewById(R.id.saleAmt)).setText(StringUtil.parseMoneyView(saleAmtStr,MoneyDecimalDigits));
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(true);
			((FormEditText)findViewById(R.id.rateAmt)).setText(""+StringUtil.parseMoneyEdit(totalAmt - returnAmt + "",MoneyDecimalDigits));
		}else{
			((TextView)findViewById(R.id.saleAmt)).setText(StringUtil.parseMoneyView(returnAmt + "", MoneyDecimalDigits));
			// Without tax the due amount is net plus other charges.
			String shouldReturnMt = StringUtil.parseMoneyEdit(returnAmt + StringUtil.strToDouble(otherAmt) + "", MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(shouldReturnMt);
			((FormEditText)findViewById(R.id.realReceAmt)).setText(shouldReturnMt);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setIntBold();
			LogUtil.w(logTag, "shouldPayAmt="+ shouldReturnMt +"(未启用税率)") ;
			
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(false);
		}
		
		Log.w(logTag,"执行asd");
	}

	/**
	 * Tag for the log lines written by calculateMoney.
	 */
	private String logTag = "SaleReturnAddActivity";

	/**
	 * Back goes through the unsaved-data prompt instead of closing at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back so the activity is not closed by the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 如果按下的是回退键
			confirmExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * With lines, asks before leaving; confirming clears the static lines and serial map and asks
	 * list screens to reload once.
	 */
	private void confirmExit() {
    	// An empty bill closes without asking.
    	if(listData.size() > 0){
			Dialog dialog = AndroidUtil.initSureDialog(
					0,
					this,
					"即将退出新增销售退货单，您的数据未保存，是否确认退出？",
					"继续结算",
					"确认退出",
					(DialogInterface.OnClickListener) (dialog1, which) -> dialog1.dismiss(),
							(DialogInterface.OnClickListener) (dialog12, which) -> {
								// Lines are cleared before finishing so they do not reappear in
								// the next bill.
								listData.clear();
								allSnMap = null;
								SaleReturnAddActivity.this.finish();
								// Set after finish, which only schedules closing, so the flag
								// still takes effect.
								BaseListActivity.isRunReloadOnce = true;
							}, false);
			dialog.show();
    	}else{
    		// Closing comes first; the list is cleared right after.
    		finish();
    		listData.clear();
    	}
        
	}
	
	/**
	 * Converts entered prices to pre-discount prices before submit and returns the total discount.
	 * Each line's entered price moves to DiscountPrice and ReturnPrice becomes price divided by
	 * rate/100. With discounts off, discount keys are removed.
	 */
	private double applyDiscounts(){
        double bigTotal = 0.0;

        for (Map<String, Object> map : listData) {
            // Checked per line, but the value is fixed for the activity.
            if (isOpenDiscount) {
                // Saved so a failed save can restore the entered price.
                map.put("DiscountPrice", map.get("ReturnPrice"));
                double originalPrice = BusiUtil.getValueFromMap(map, "ReturnPrice", 0.0);
                // A missing rate defaults to 100, which leaves the price unchanged.
                double discountRate = BusiUtil.getValueFromMap(map,"DiscountRate",100.0);

                // A rate of 0 sets the price to 0 instead of dividing by zero.
                if (discountRate == 0) {
                    map.put("ReturnPrice", DoubleUtil.getPriceStr(0.0,UserLoginInfo.getInstances().getPriceDecimalDigits()));
                } else {
                    // Example: entered price 90 at rate 90 gives 90 / 0.9 = 100.00.
                    discountRate = DoubleUtil.div(discountRate, 100.0);
                    double price = DoubleUtil.div(originalPrice, discountRate);
                    map.put("ReturnPrice", DoubleUtil.getPriceStr(price,UserLoginInfo.getInstances().getPriceDecimalDigits()));
                }

                // Discount per unit is the new price minus the entered one; for the example 10,
                // times count 2 adds 20.
                String curTotal = Double.toString(DoubleUtil.sub(map.get("ReturnPrice").toString(), map.get("DiscountPrice").toString()));
                bigTotal += DoubleUtil.mul(curTotal, map.get("ReturnCount").toString());

            } else {
                // Discount keys are removed so the server gets plain prices.
                map.remove("DiscountPrice");
                map.remove("DiscountRate");
            }
        }
        
        // Sent as the bill's discount total.
        return bigTotal;
    }

	/**
	 * Compresses the bitmap as JPEG at quality 70 and returns it Base64-encoded; the DEFAULT flag
	 * adds line breaks.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 将bitmap压缩成JPEG格式，质量为7成
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		// 将字节Base64编码成String对象
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Sets the handler from the client's linked salesperson and branch. Locked or deleted
	 * salespeople are cleared first. A salesperson from another branch clears the handler; a
	 * linked salesperson becomes the handler; otherwise the current user is used if the branch is
	 * the login branch.
	 */
	private void refreshSaleUser(){
         // A locked or deleted salesperson is dropped by clearing the id.
         if(clientBusiUserUtil.isUserLock() || clientBusiUserUtil.isUserDel()){//销售人员锁定或者删除时
            clientBusiUserUtil.setClientBusiUserId("");
         }

		// Branch ids are compared case-insensitively.
		if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.getClientBranchId().toLowerCase().equals(branchId.toLowerCase()))
		{
			saleUserId="";
			saleUserSpinner.setText("", "");
		}
		else if(StringUtil.isStringNotEmpty(clientBusiUserUtil.getClientBusiUserId()))//更换客户如果关联业务员 则将原经手人改为关联业务员
		{
			// The salesperson replaces whatever handler was set before.
			saleUserId = clientBusiUserUtil.getClientBusiUserId();
			// Type "1" is a shopping guide; any other type counts as an employee.
			isEmployee = !clientBusiUserUtil.getClientBusiUserType().equals("1");
			String name = clientBusiUserUtil.getClientBusiUserName();
			if(!isEmployee)
				name += "（导购员）";
			saleUserSpinner.setText(saleUserId,name);
		}
		else if(!UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(branchId.toLowerCase())){
			// A different branch with no linked salesperson clears the handler.
			saleUserId="";
			saleUserSpinner.setText("", "");
		}else{
			// Same branch and no linked salesperson: the current user handles the bill.
			saleUserId   = UserLoginInfo.getInstances().getUserId();
			String name = UserLoginInfo.getInstances().getUserName();
			isEmployee = true;
			saleUserSpinner.setText(saleUserId,name);
		}
	}

	/**
	 * Checks the linked salesperson against the bill's warehouse; without permission a tip screen
	 * explains what to check, and with it the salesperson becomes the handler.
	 */
	private void checkUserWarehousePerm(){
		JSONObject param = new JSONObject();
		// Nothing happens without a warehouse.
		if(StringUtil.isStringNotEmpty(warehouseId)) {
			try {
				param.put("UserId", clientBusiUserUtil.getClientBusiUserId());
				param.put("WarehouseId", warehouseId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs asynchronously; the handler changes only when the reply arrives.
			AsyncRequestUtil.getInstance(this).request(obj -> {
				boolean hasPerm = obj.getBoolean("Data");
				// The tip screen names the client and the salesperson.
				if (!hasPerm) {
					String tip = String.format("该客户【%s】关联的业务员【%s】无当前出库仓库权限，请做以下检查：", clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName());
					TipActivity.launchActivity(SaleReturnAddActivity.this, tip,
							"1、仓库或客户是否选择正确；\n2、该业务员是否具备当前选择的出库仓库权限；",
							"*请前往网页端“员工管理”菜单中检查",
							"请选择经手人");
					return;
				}
				//通过，修改经手人
				saleUserSpinner.setText(clientBusiUserUtil.getClientBusiUserId(), clientBusiUserUtil.getClientBusiUserName());
				// Set with the spinner so the handler field and spinner agree.
				saleUserId = clientBusiUserUtil.getClientBusiUserId();
			}, param, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		}
	}

	/**
	 * Before adding products for a client linked to someone else, checks that person's warehouse
	 * permission. Products are added either way; a failure just clears the handler.
	 */
	private void addProductByCode(int type){
		// The check is skipped for the current user and when no warehouse is chosen.
		if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && StringUtil.isStringNotEmpty(warehouseId)) {
			JSONObject param = new JSONObject();
			try {
				param.put("UserId", clientBusiUserUtil.getClientBusiUserId());
				param.put("WarehouseId", warehouseId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			AsyncRequestUtil.getInstance(this).request(obj -> {
				boolean hasPerm = obj.getBoolean("Data");

				// Permission granted: the chooser opens as requested.
				if(hasPerm) {
					next(type);
				}else{
					// Permission denied: the handler is cleared with a toast.
					showToastMessage(getString(R.string.relate_busi_user_tip));
					saleUserId = "";
					saleUserSpinner.setText("");
					// Stops the next redraw from filling the handler with the current user.
					isEmployeeDefault = false;
					next(type);
				}
			}, param, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		}else{
			// No check needed, so it continues at once.
			next(type);
		}
	}

	/**
	 * Applies a client lookup before adding products: unknown clients continue without a
	 * salesperson, clients from a conflicting branch stop with a toast, and clients linked to
	 * another salesperson need the look-at-others permission.
	 */
	private void onClientQueryResult(int type,JSONObject data) throws JSONException {
		// A new client name continues at once and clears any salesperson left from before.
		if(!data.getJSONObject("Data").getBoolean("ClientIsExist")){
			addProductByCode(type);//不存在清空客户业务员
			clientBusiUserUtil.reset();
			return;
		}

		// Loads the client's linked-salesperson data before the branch and permission checks.
		clientBusiUserUtil.setData(data.getJSONObject("Data"));

		// A client not valid for the current branch stops the action.
		if(!clientBusiUserUtil.isBranchOK(branchId)){
			showToastMessage(getString(R.string.client_repeat_tip));
			return;
		}

		// Without the look-at-others permission, a client linked to someone else is refused and
		// its data reset.
		if(!BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){
			if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser()){
				alert(getString(R.string.no_perm_sale_tip));
				clientBusiUserUtil.reset();
				return;
			}
		}

		// The handler is refreshed before the permission check that follows.
		refreshSaleUser();
		addProductByCode(type);
	}

	/**
	 * Looks up the typed client name, then continues with the action given by the type code.
	 */
	private void checkClientUserPerm(String clientName,int type) {
		clientBusiUserUtil.queryClientInfoByName(clientName,json -> onClientQueryResult(type,json));
	}

	/**
	 * Type codes: 1 opens product selection, 2 starts barcode scanning and 3 shows the sale type;
	 * other values do nothing.
	 */
	private void next(int type) {
		if(type == 1){
			launchProductSelect(ProductSelectActivity.class);
		}else if(type == 2){
			startBarcodeScan();
		}else if(type == 3){
			showSaleTypeText();
		}
	}

	/**
	 * Save path for single mode: a handler is required, then the typed client is looked up before
	 * saveService runs.
	 */
	private void validateClientAndSave(String clientName) {
		// An empty handler stops the save before any lookup.
		if(StringUtil.isStringEmpty(saleUserSpinner.getText())){
			showToastMessage("请选择经手人");
			return;
		}
		// The lookup is asynchronous; saving continues in onSaveClientQueryResult.
		clientBusiUserUtil.queryClientInfoByName(clientName, json -> onSaveClientQueryResult(json));
	}

	/**
	 * Decides whether the bill can be saved with this client: new clients need add permission, a
	 * branch conflict stops, and a client linked to someone else needs the look-at-others
	 * permission and that person's warehouse permission.
	 */
	private void onSaveClientQueryResult(JSONObject data) throws JSONException {
		// An unknown name will create a client, which needs add/edit permission on the client
		// menu.
		if(!data.getJSONObject("Data").getBoolean("ClientIsExist")){
			// menuId is the client menu id used for this permission check.
			if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
				alert("对不起，您暂无新增客户的权限");
				return;
			}
			// New clients have no salesperson, so any earlier one is cleared.
			clientBusiUserUtil.reset();
			saveService();
			return;
		}

		// Known client: its linked-salesperson data drives the checks below.
		clientBusiUserUtil.setData(data.getJSONObject("Data"));

		// A branch conflict stops the save with a toast.
		if(!clientBusiUserUtil.isBranchOK(branchId)){
			showToastMessage(getString(R.string.client_repeat_tip));
			return;
		}

		// No salesperson: save as is. Current user: refresh the handler and save.
		if(!clientBusiUserUtil.hasUser()){
			clientBusiUserUtil.reset();
			saveService();
		}else if(clientBusiUserUtil.isNowUser()){
			refreshSaleUser();
			saveService();
		}else if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){
			// Allowed to see others' clients: the salesperson's warehouse permission is checked
			// before saving.
			AsyncRequestUtil.getInstance(this).request(obj -> onSaveUserPermResult(obj),
					buildUserWarehouseParam(), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		}else{
			// Not allowed: the alert clears the handler when dismissed, and nothing is saved.
			alert(getString(R.string.no_perm_sale_tip), (DialogInterface.OnClickListener) (dialog, which) -> {
				saleUserId = "";
				saleUserSpinner.setText(saleUserId, "");
			});
			clientBusiUserUtil.reset();
		}
	}

	/**
	 * Applies the linked salesperson's warehouse permission at save. Without permission, the
	 * handler is switched and the save stops; with permission, saving goes on, after a notice when
	 * the handler had to change.
	 */
	private void onSaveUserPermResult(JSONObject data) throws JSONException {
		// No permission: the handler becomes the salesperson anyway, and an alert explains that
		// the bill cannot be saved.
		if(!data.getBoolean("Data")){
			refreshSaleUser();
			alert(String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，该员工无对应出库仓库权限，不可开单。",
					clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName()));
			return;
		}

		// Saves at once when the selected handler already is the salesperson; otherwise switches
		// and asks first.
		if(clientBusiUserUtil.isSameUser(saleUserSpinner.getSelectValue())){
			saveService();
		}else{
			refreshSaleUser();
			confirm(String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，不可更改",
					clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName()),
					(DialogInterface.OnClickListener) (dialog, which) -> saveService());
		}
	}

	/**
	 * Builds the permission query for the linked salesperson and the bill's warehouse.
	 */
	private JSONObject buildUserWarehouseParam() {
		JSONObject param = new JSONObject();
		try {
			param.put("UserId", clientBusiUserUtil.getClientBusiUserId());
			param.put("WarehouseId", warehouseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return param;
	}

	/** 查询经手人是否有商品所在仓库的权限 */
	private void checkSaleUserPerm(String userId) throws JSONException {
		// Set before the early returns, so the next permission reply is treated as a single check.
		isReloadingUser = true;
		// An empty handler falls back to the linked salesperson.
		if(clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(userId)){
			userId = clientBusiUserUtil.getClientBusiUserId();
		}
		// With no user to check, no query is sent.
		if(StringUtil.isStringEmpty(userId)){
			return;
		}
		// Multi-warehouse: checks the distinct warehouses used by the lines; with no line
		// warehouses, nothing is sent.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
			Set<String> idSet = new HashSet<String>();
			for(Map<String,Object> map : listData){
				String id = BusiUtil.getValueFromMap(map, "WarehouseId");
				if(StringUtil.isStringNotEmpty(id)){
					idSet.add(id);
				}
			}
			Iterator<String> iterator = idSet.iterator();
			JSONArray warehouseArray = new JSONArray();
			while(iterator.hasNext()){
				warehouseArray.put(new JSONObject().put("WarehouseId", iterator.next()));
			}
			// Replies go to checkEmployeePerm.
			if(warehouseArray.length() > 0){
				new SaleOrderBusiness(this).isUserHasWarehousePerm(userId, warehouseArray);
			}
		}else if(StringUtil.isStringNotEmpty(warehouseId)){
			// Single warehouse: checks the bill's warehouse when one is set.
			new SaleOrderBusiness(this).isUserHasWarehousePerm(userId, warehouseId);
		}
	}

	/**
	 * True outside product type 2 when the client's salesperson is not the current user, meaning a
	 * client check must come before adding products.
	 */
	private boolean needClientCheck(){
		return BusiUtil.getProductType() != 2  &&
				!clientBusiUserUtil.isNowUser();
	}

	/**
	 * Checks that a warehouse is set before adding products. Multi-warehouse passes without one,
	 * and product type 2 falls back to the user's default warehouse; otherwise a toast asks for
	 * one.
	 */
	private boolean checkWarehouseSelected(){
		// Computed once; the fallback below does not change the returned value, which is handled
		// by the early returns.
		boolean empty = !StringUtil.isStringNotEmpty(warehouseId);
		if(empty) {
			if(StringUtil.isStringEmpty(warehouseId)){
				// Per-line warehouses are chosen later, so an empty header warehouse is fine.
				if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
					return true;
				}else{
					// Type 2 takes the default warehouse id and a fixed display name.
					if(2 == BusiUtil.getProductType()){
						warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
						warehouseName = "默认仓库";
						return true;
					}
					// Other cases end with a toast and false.
					showToastMessage("请先选择入库仓库");
				}
			}
		}

		// True only if a warehouse was set on entry.
		return !empty;
	}

	/**
	 * True when every entry has Perm true; an empty array also passes.
	 */
	private boolean allWarehousePerm(JSONArray permArr) throws JSONException {
		for(int i = 0; i < permArr.length(); i++){
			if(!permArr.getJSONObject(i).getBoolean("Perm")){
				return false;
			}
		}
		// Reached only when no entry denied permission.
		return true;
	}

	/**
	 * Joins the distinct non-empty line warehouse ids with commas for the handler chooser.
	 * Example: lines in A, A and B give "A,B" or "B,A", since the set's order is not fixed.
	 */
	private String buildWarehouseIds() {
		String ids = "";
		// The set drops duplicates.
		Set<String> idSet = new HashSet<String>();
		for(Map<String,Object> map : listData){
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "WarehouseId"))){
				idSet.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
			}
		}
		// The last id gets no trailing comma.
		Iterator<String> iterator = idSet.iterator();
		while(iterator.hasNext()){
			String id = iterator.next();
			// The comma is added only when more ids follow.
			if(iterator.hasNext()){
				ids = ids + id + ",";
				continue;
			}
			ids = ids + id;
		}
		return ids;
	}

	/**
	 * Updates the sale type label, first checking the client when needClientCheck holds.
	 */
	private void refreshSaleType() {
		if(needClientCheck()){
			checkClientUserPerm(clientSpinner.getText(), 3);
		}else{
			showSaleTypeText();
		}
	}

	/**
	 * Shows 0 as retail and any other value as wholesale.
	 */
	private void showSaleTypeText() {
		if(saleType == 0){
			((TextView)findViewById(R.id.sale_type_str)).setText("零售");
		}else{
			((TextView)findViewById(R.id.sale_type_str)).setText("批发");
		}
	}

	/**
	 * Starts continuous scanning with request code 12. Real-time IO uses the standard scan action;
	 * otherwise a no-warehouse sale scan action gets extra flags for the sale type.
	 */
	private void startBarcodeScan() {
		// IsOpenIO nonzero selects the standard scan action.
		if(IsOpenIO != 0){
			Intent intent = new Intent(WiseActions.Scan_Action);
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("BillType", 2);
			intent.putExtra("class", "SaleReturnAddActivity");
			intent.putExtra("SaleType", saleType);
			intent.putExtra("ContactName", clientSpinner.getText());
			intent.putExtra("ClientRank", clientRank);
			intent.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
			intent.putExtra("WarehouseName", warehouseName);
			// Both branches use request code 12.
			startActivityForResult(intent, 12);
		}else{
			// Without real-time IO, the scanner is told not to scope scans to a warehouse.
			Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("IsNoWarehouseScan", true);
			intent.putExtra("isSaleType", saleType == 1);
			intent.putExtra("class", "SaleReturnAddActivity");
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("IsSale", saleType == 0);
			intent.putExtra("BillType", 2);
			intent.putExtra("SaleType", saleType);
			intent.putExtra("ContactName", clientSpinner.getText());
			intent.putExtra("ClientRank", clientRank);
			intent.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
			intent.putExtra("WarehouseName", warehouseName);
			startActivityForResult(intent, 12);
		}
		// Scanning products ends any pending sale link, so a later sale result is ignored.
		relateSale = false;
	}

	private void launchProductSelect(Class cls) {
		if(isOpenSaleTaxRate == 1){
			taxRateStr = defaultSaleTaxRate;
		}
		// Opening a product chooser ends any pending sale link.
		relateSale = false;
		snJSONArrayPerMerchandise = null;
		// The current rate is reset to the default, whatever the tax setting.
		taxRateStr = defaultSaleTaxRate;
		// A linked sale opens the bill-return chooser with the sale and its detail; otherwise the
		// sale-return chooser opens with request code 44 and the full pricing context.
		if(StringUtil.isStringNotEmpty(saleId)){
			// billDetailJson is serialised here, so it must have been set by the sale-detail reply
			// or a selection event.
			ProductSelectLaunchUtil.launchActivityForBillReturn(this, cls, saleId, "", onlineOrderId,
					selectedProductJson, billDetailJson.toString(), 2, warehouseId, warehouseName);
		}else{
			// Passes client, rank, warehouse, branch, negative-stock, discount, package-split,
			// multi-warehouse, selection, warehouse list, IO and tax settings to the chooser.
			ProductSelectLaunchUtil.launchActivityForSaleReturn(this, cls, 44, saleType,
					clientInput.getText().toString(), clientRank, warehouseName, warehouseId, branchName, branchId,
					UserLoginInfo.getInstances().getIsAllowNegativeInventory(), isOpenDiscount, productSelectMode == 1,
					UserLoginInfo.getInstances().getIsOpenMultiWarehouse(), selectedProductJson, warehouseListArray, "",
					UserLoginInfo.getInstances().getIsOpenIO(), UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),
					UserLoginInfo.getInstances().getSaleTaxRate());
		}
	}

	/**
	 * Dispatches clicks for every view wired with this listener.
	 */
	@Override
	public void onClick(View v) {
		// Linking a sale opens the sale list; relateSale is set so its result is accepted.
		if (v.getId() == R.id.relation_sale) {//关联销售单
			gotoSelectSaleListPage();
			// Set after launching, but the result only arrives later, so it still takes effect.
			relateSale = true;
		} else if (v.getId() == R.id.code_btn) {//扫描销售单条码
			Intent startZxing = new Intent(WiseActions.Scan_Action);
			startZxing.putExtra("ScanHint", "请扫描 单据编号");
			startZxing.putExtra("Searchkey", true);
			// Scans a sale number with request code 102; the number is then looked up.
			startActivityForResult(startZxing, 102);
			relateSale = true;

		}else if(v.getId() == R.id.add_product){

			// Adding products needs a warehouse, or multi-warehouse, or product type 2.
			if(!checkWarehouseSelected())
				return;

			// A client with another salesperson is checked first; type 1 continues to product
			// selection.
			if(needClientCheck()){
				checkClientUserPerm(clientSpinner.getText(),1);
			}else{
				launchProductSelect(ProductSelectActivity.class);
			}
		}else if(v.getId() == R.id.selected_product){
			// Opens the selected-products list, which can edit listData and returns result 221.
			launchProductSelect(ProductSelectedListActivity.class);
		}else if(v.getId() == R.id.add_product_code_btn){
			// Same checks before barcode scanning; type 2 continues to the scanner.
			if(!checkWarehouseSelected())
				return;
			
			if(needClientCheck()){
				checkClientUserPerm(clientSpinner.getText(),2);
			}else{
				startBarcodeScan();
			}

		}else if (v.getId() == R.id.more_btn) {//更多信息
			LinearLayout linear = (LinearLayout) findViewById(R.id.more_info);
			Button btn = (Button) findViewById(R.id.more_btn);
			linear.setVisibility(View.VISIBLE);
			btn.setVisibility(View.GONE);
		} else if (v.getId() == R.id.type_img) {//切换单个开单模式还是批量开单模式
			// Switching to mode "1" hides the client and sale-type fields, since the client comes
			// from a linked sale.
			if("0".equals(billMode)){
				billMode="1";
				findViewById(R.id.relate_tip).setVisibility(View.VISIBLE);//关联提示
				typeImage.setImageResource(R.drawable.able);
				findViewById(R.id.base_three).setVisibility(View.VISIBLE);
				findViewById(R.id.base_four).setVisibility(View.GONE);
				findViewById(R.id.base_five).setVisibility(View.GONE);
				findViewById(R.id.clientId).setVisibility(View.GONE);
				findViewById(R.id.sale_type_line).setVisibility(View.GONE);
				findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
				if(BusiUtil.getProductType() == 1){
					branchSpinner.setVisibility(View.GONE);
				}
				
			}else if("1".equals(billMode)){
				// Switching to mode "0" shows the client and sale type and reloads defaults for
				// the login branch.
				billMode="0";
				findViewById(R.id.relate_tip).setVisibility(View.GONE);
				typeImage.setImageResource(R.drawable.unable);
				
				findViewById(R.id.base_three).setVisibility(View.GONE);
				findViewById(R.id.clientId).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_sale_type_edit).setVisibility(View.VISIBLE);
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
				findViewById(R.id.sale_type_line).setVisibility(View.VISIBLE);
				findViewById(R.id.client_bottom_line).setVisibility(View.VISIBLE);
				if(BusiUtil.getProductType() == 1){
					branchSpinner.setVisibility(View.VISIBLE);
				}
				// Defaults are fetched again so the client and account fields are filled for
				// manual entry.
				try {
					saleBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(v.getId() == R.id.show_base_data){
			// Opens the base-data panel; bill and sale numbers are read-only.
			billNoEdit.setState(false,false);

			if(StringUtil.isStringNotEmpty(saleId)) {
				saleNoEdit.setVisibility(View.VISIBLE);
				saleNoEdit.setState(false,false);
			}
			billNoEdit.setVisibility(View.VISIBLE);

			// The header warehouse can be changed only when the linked sale was multi-warehouse.
			if(isMultiWarehouseMode){
				warehouseSpinner.setDisable(true);
				warehouseSpinner.setOnClickListener(this);
			}
			else{
				warehouseSpinner.setDisable(false);
				warehouseSpinner.setOnClickListener(null);
			}
			if(BusiUtil.getProductType()==51 && !StringUtil.isStringEmpty(onlineOrderId)) saleNoEdit.setInternetShopShow();
			((View)findViewById(R.id.show_base_data)).setVisibility(View.GONE);
			findViewById(R.id.base_four).setVisibility(View.VISIBLE);
			findViewById(R.id.base_data_title).setVisibility(View.GONE);
			TextView saleTypeTv = (TextView)findViewById(R.id.sale_type_str);
			saleTypeTv.setVisibility(View.VISIBLE);
			TextView saleTypeTV = (TextView)findViewById(R.id.sale_type);
			saleTypeTv.setTextColor(getResources().getColor(R.color.detail_content));
			saleTypeTV.setTextColor(getResources().getColor(R.color.detail_label));
			if(saleType==1){
				saleTypeTv.setText("批发");
			}else{
				saleTypeTv.setText("零售");
			}

			findViewById(R.id.BillNo).requestFocus();
			findViewById(R.id.sale_top_line).setVisibility(View.GONE);
			findViewById(R.id.sale_content_line).setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.warehouse_spinner) {
			// The chooser result needs no redraw on restart.
			reloadOnRestart = false;

			// Ignores taps while a warehouse list request is in flight.
			if(isLoadingWarehouse)//数据未返回，拒绝该操作
				return;

			// The list is fetched on first use, and always for product type 1, since the branch
			// can change.
			if(warehouseListJson.length()==0
					|| BusiUtil.getProductType() == 1) {
				isLoadingWarehouse = true;
				// The reply opens the chooser from onWarehouseListResult.
				WarehouseRepository.queryWareHouseDropDownList( json -> onWarehouseListResult(json), branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances()
						.getUserId(), "0","1");
				return;
			}
			
			try{
				// A cached empty list shows a toast instead of the chooser.
				if(warehouseListJson.getJSONArray("Data").length()==0){
					AndroidUtil.showToast("您无可选的仓库");
				}else {
					// Type code 2 in the chooser selects warehouses; the callback routes to
					// setWarehouse.
					commonSelectDialog = new CommonSelectDialog(this, 3,
							2,
							branchId, warehouseListJson, new CommonSelectDialog.ICallBack() {
						@Override
						public void setBranch(String branchId, String branchName) {
							SaleReturnAddActivity.this.setBranch(branchId,branchName);
						}

						@Override
						public void setAccount(String accountId, String accountName, String relateAccountType) {
							SaleReturnAddActivity.this.setAccount(accountId,accountName,relateAccountType);
						}

						@Override
						public void setWarehouse(String warehouseId, String warehouseName, String isLocked) {
							SaleReturnAddActivity.this.setWarehouse(warehouseId,warehouseName,isLocked);
						}
					});
					commonSelectDialog.setSelectId(warehouseId);
					commonSelectDialog.show();
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.account) {
			// The account chooser result needs no redraw on restart.
			reloadOnRestart = false;

			// The account list is fetched on first use and cached.
			if(accountListJson.length()==0)
			{
				AccountRepository.queryAccountDropDownList(list->onAccountListResult(list), branchId, 1, Integer.MAX_VALUE,false, false, false);
				return;
			}
			
			// Type code 1 selects accounts.
			commonSelectDialog = new CommonSelectDialog(this, 3,
					1,
					branchId, accountListJson, new CommonSelectDialog.ICallBack() {
				@Override
				public void setBranch(String branchId, String branchName) {
					SaleReturnAddActivity.this.setBranch(branchId,branchName);
				}

				@Override
				public void setAccount(String accountId, String accountName, String relateAccountType) {
					SaleReturnAddActivity.this.setAccount(accountId,accountName,relateAccountType);
				}

				@Override
				public void setWarehouse(String warehouseId, String warehouseName, String isLocked) {
					SaleReturnAddActivity.this.setWarehouse(warehouseId,warehouseName,isLocked);
				}
			});
			commonSelectDialog.setSelectId(accountId);
			commonSelectDialog.show();
		} else if (v.getId() == R.id.branch) {
			// The branch list is fetched on first use; type code 3 selects branches.
			if(branchListJson.length()==0)
			{
				BranchRepository.queryBranchList(list-> onBranchListResult(list));
				return;
			}
			
			commonSelectDialog = new CommonSelectDialog(this, 3,
					3,
					branchId, branchListJson, new CommonSelectDialog.ICallBack() {
				@Override
				public void setBranch(String branchId, String branchName) {
					SaleReturnAddActivity.this.setBranch(branchId,branchName);
				}

				@Override
				public void setAccount(String accountId, String accountName, String relateAccountType) {
					SaleReturnAddActivity.this.setAccount(accountId,accountName,relateAccountType);
				}

				@Override
				public void setWarehouse(String warehouseId, String warehouseName, String isLocked) {
					SaleReturnAddActivity.this.setWarehouse(warehouseId,warehouseName,isLocked);
				}
			});
			commonSelectDialog.setSelectId(branchId);
			commonSelectDialog.show();
		} else if (v.getId() == R.id.saleUser) {
			// With a linked salesperson the chooser is not offered; an empty handler only triggers
			// the permission check.
			if(clientBusiUserUtil.hasUser()){
				if(StringUtil.isStringEmpty(saleUserId))
					checkUserWarehousePerm();
				return;
			}

			Intent mIntent = new Intent();
			mIntent.putExtra("SelectedId", saleUserId);
			mIntent.putExtra("ActionType", "3");
			mIntent.putExtra("SelectType", "1");//只是取经手人
			mIntent.putExtra("BranchId", branchId);
			mIntent.putExtra("IsEmployee", isEmployee);

			// In multi-warehouse mode the chooser filters by all line warehouses; otherwise by the
			// bill's warehouse.
			if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
				mIntent.putExtra("WarehouseId", buildWarehouseIds());
			else 
				mIntent.putExtra("WarehouseId", warehouseId);
			
			mIntent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			// Product type 2 uses the generic selector; other types use the operator list.
			if(2 == BusiUtil.getProductType())
				mIntent.setAction(WiseActions.CommonHasHeadSelect_Action);
			else	
				mIntent.setAction(WiseActions.SelectOperaterList_Action);

			// Passes whether the chooser must verify warehouse permission.
			mIntent.putExtra("VerifyWarehousePerm", saleUserSpinner.getVerifyWarehousePerm());
			mIntent.putExtra("ShowLookOther",true);
			
			// Request code 3; the result sets the handler.
			startActivityForResult(mIntent, 3);
			reloadOnRestart = false;

		}else if(v.getId() == R.id.ll_sale_type){
			// Button order matters: the first is retail (0), the second wholesale (1).
			ArrayList<String> buttons = new ArrayList<String>();
			buttons.add("零售");
			buttons.add("批发");

			// The third slot has no listener.
			saleTypeDialog = new DialogShowContextPad(this, getString(R.string.select_saleType_tip), buttons,
					new View.OnClickListener[] {
							v1 -> {
								// Changing the type does not reprice lines already added.
								saleType = 0;
								
								// May check the client first; the label then updates.
								refreshSaleType();
								
								saleTypeDialog.dismiss();
							},
							v12 -> {
								saleType = 1;

								refreshSaleType();

								saleTypeDialog.dismiss();
							},
							null});

			saleTypeDialog.show();
			// Shows the keyboard for the client input after the dialog opens.
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(clientInput,0);

		}else if (v.getId() == R.id.remark_btn ) {

			// Adds a remark; an empty remark is refused with a toast, and a saved one swaps the
			// add button for the remark row.
			final EditSendDialog dialog = new EditSendDialog(this, true);

			// Cancel clears any remark text.
			dialog.getBtn_cancel_remark().setOnClickListener(v1 -> {
				((TextView)findViewById(R.id.returnRemark)).setText("");
				dialog.dismiss();
			});

			// A non-empty remark shows the remark row and hides the add button.
			dialog.getBtn_save_remark().setOnClickListener(v12 -> {
				if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
					AndroidUtil.showToast("请输入备注信息");
					return;
				}else{
					findViewById(R.id.ll_returnRemark).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.returnRemark)).setText(dialog.getSaleRemark().getText());

					findViewById(R.id.remark_btn).setVisibility(View.GONE);
					dialog.dismiss();
				}
			});

			dialog.show();
		}else if(v.getId() == R.id.ll_returnRemark){
			// Edits the existing remark; cancel removes it and brings back the add button.
			final EditSendDialog dialog = new EditSendDialog(this, true);
			dialog.getSaleRemark().setText(((TextView)findViewById(R.id.returnRemark)).getText().toString());
			// Cancel deletes the remark, not just the edit.
			dialog.getBtn_cancel_remark().setOnClickListener(v1 -> {
				((TextView)findViewById(R.id.returnRemark)).setText("");
				findViewById(R.id.ll_returnRemark).setVisibility(View.GONE);
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
				dialog.dismiss();
			});

			// Saving needs non-empty text.
			dialog.getBtn_save_remark().setOnClickListener(v12 -> {
				if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
					AndroidUtil.showToast("请输入备注信息");
					return;
				}
				((TextView)findViewById(R.id.returnRemark)).setText(dialog.getSaleRemark().getText());
				dialog.dismiss();
			});

			dialog.show();
		}
		
	}
	
	/**
	 * Guards against duplicate warehouse requests while one is in flight.
	 */
	private boolean isLoadingWarehouse = false;
	/**
	 * Caches the warehouse list and opens the chooser, unless the list is empty.
	 */
	private void onWarehouseListResult(JSONObject json) throws JSONException {
		warehouseListJson = json;
		// Cleared before the empty check so the guard never sticks on an empty list.
		isLoadingWarehouse = false;
		// An empty list shows a toast and no chooser.
		if(warehouseListJson.getJSONArray("Data").length()==0){
			AndroidUtil.showToast("您无可选的仓库");
			return;
		}
		
		commonSelectDialog = new CommonSelectDialog(this, 3,
				2,
				branchId, json, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String branchId, String branchName) {
				SaleReturnAddActivity.this.setBranch(branchId,branchName);
			}

			@Override
			public void setAccount(String accountId, String accountName, String relateAccountType) {
				SaleReturnAddActivity.this.setAccount(accountId,accountName,relateAccountType);
			}

			@Override
			public void setWarehouse(String warehouseId, String warehouseName, String isLocked) {
				SaleReturnAddActivity.this.setWarehouse(warehouseId,warehouseName,isLocked);
			}
		});
		commonSelectDialog.setSelectId(warehouseId);
		commonSelectDialog.show();
		
		isLoadingWarehouse = false;
	}

	/**
	 * Caches the account list and opens the account chooser with the current account selected.
	 */
	private void onAccountListResult(JSONObject json) {
	    	accountListJson = json;
	    	
			commonSelectDialog = new CommonSelectDialog(this, 3,
					1,
					branchId, json, new CommonSelectDialog.ICallBack() {
				@Override
				public void setBranch(String branchId, String branchName) {
					SaleReturnAddActivity.this.setBranch(branchId,branchName);
				}

				@Override
				public void setAccount(String accountId, String accountName, String relateAccountType) {
					SaleReturnAddActivity.this.setAccount(accountId,accountName,relateAccountType);
				}

				@Override
				public void setWarehouse(String warehouseId, String warehouseName, String isLocked) {
					SaleReturnAddActivity.this.setWarehouse(warehouseId,warehouseName,isLocked);
				}
			});
			commonSelectDialog.setSelectId(accountId);
			commonSelectDialog.show();
	}
	
	/**
	 * Caches the branch list and opens the branch chooser.
	 */
	private void onBranchListResult(JSONObject json) {
	    	branchListJson = json;
			commonSelectDialog = new CommonSelectDialog(this, 3,
					3,
					branchId, json, new CommonSelectDialog.ICallBack() {
				@Override
				public void setBranch(String branchId, String branchName) {
					SaleReturnAddActivity.this.setBranch(branchId,branchName);
				}

				@Override
				public void setAccount(String accountId, String accountName, String relateAccountType) {
					SaleReturnAddActivity.this.setAccount(accountId,accountName,relateAccountType);
				}

				@Override
				public void setWarehouse(String warehouseId, String warehouseName, String isLocked) {
					SaleReturnAddActivity.this.setWarehouse(warehouseId,warehouseName,isLocked);
				}
			});
			commonSelectDialog.setSelectId(branchId);
			commonSelectDialog.show();
	}

	private boolean isBillModify=false;


    /**
     * Applies a picked branch. Picking a different branch reloads its warehouses, its clients (for
     * system-branch type 1 users) and its defaults.
     */
    public void setBranch(String vBranchId,String vBranchName){
    	// The old value is read before the spinner is overwritten.
    	String oldBranchId = branchSpinner.getSelectValue();
    	branchId = vBranchId;
		branchSpinner.setText(branchId, vBranchName);
		branchName = vBranchName;
		
		// A chosen branch makes client input usable again.
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);
		clientInput.setClickable(true);
		
		// Picking the same branch again skips the reloads.
		if(!oldBranchId.equals(branchId)){
			
    		try {
				// The reply sets the warehouse through the drop-down branch of handle.
				saleBusiness.queryWareHouseDropDownList("1",branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}//门店变化后查询获得的仓库
    		
    		// Only system-branch users of product type 1 reload the client list here.
    		if(UserLoginInfo.getInstances().getIsSysBranch()
    				&& 1 == BusiUtil.getProductType()){
            	try 
            	{
            		saleBusiness.queryCustomerList(branchId,"");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
    		
    		// Resets the client search to the new branch.
    		clientSpinner.setBranchId(branchId);
    		clientSpinner.setIsSelectContact(true);//设置了所在门店，清空搜索列表，重新加载
    		
    		try {
    			// New defaults may fill the warehouse only if none is set, and may reset the
    			// client.
    			saleBusiness.querySystemAllDefault(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}

	/**
	 * Applies a picked account; the related account type is not stored.
	 */
	public void setAccount(String vAccountId, String vAccountName, String vAccRelateType){
		accountId = vAccountId;
		accountSpinner.setText(accountId, vAccountName);
	}

	/**
	 * Applies a picked warehouse unless it is locked.
	 */
	public void setWarehouse(String vWarehouseId, String vWarehouseName, String isLocked){
		// A warehouse under stocktaking is not taken: unlocking is offered for the chosen
		// warehouse, and the chooser keeps the old selection. Otherwise the choice is applied and
		// the chooser closed.
		if(isLocked.equals("1"))
		{

			// The unlock reply arrives in handle, which then reloads the linked sale detail.
			confirm("该仓库正在盘点，解锁后才能进行出入库类业务操作！","快捷解锁","取消", (DialogInterface.OnClickListener) (dialog, which) -> {
				try {
					SaleAndStorageBusiness busi = new SaleAndStorageBusiness(SaleReturnAddActivity.this);
					busi.updateWarehouseLockState(vWarehouseId,vWarehouseName,false);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}, null);
			// Flag is cleared; the chooser keeps showing the previous warehouse.
			warehouseLockPending = false;
			// Restores the chooser's selection to the current warehouse.
			commonSelectDialog.setSelectId(warehouseId);
		}
		else
		{
			String old = warehouseId;
			// The new warehouse replaces the old one.
			warehouseId = vWarehouseId;

			warehouseSpinner.setText(warehouseId, vWarehouseName);
			warehouseName = vWarehouseName;

			// The chooser closes only for an unlocked choice.
			commonSelectDialog.dismiss();

			// Re-scopes client search to the current branch.
			clientSpinner.setBranchId(branchId);
		}
	}
    
	/**
	 * Gives focus to the bill number field and starts listening for shakes; onStop stops
	 * listening.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Takes focus off the client input on return.
		findViewById(R.id.BillNo).requestFocus();
		
		// Only registers when the inherited sensor manager exists.
		if (sensorManager != null) {// 注册监听器
	        sensorManager.registerListener(sensorEventListener, sensorManager
	                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	    } 
	}

	/**
	 * Balances the registration in onResume so shakes are not picked up in the background.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        // Only unregisters when the sensor manager exists.
        if(sensorManager != null){
            sensorManager.unregisterListener(sensorEventListener);
        } 
	}

	/**
	 * Set after a successful save; it then marks the bill as saved for help and printing.
	 */
	String savedBillId = "";

	private String curOperat = "";

	private String prePayFocusStr = "";

	/**
	 * Tax-inclusive total from calculateMoney, reused by the other-charges watcher.
	 */
	private String totalWithTaxStr = "";

	private String afterTaxAmtStr = "";

	private String taxAmtStr = "";
	
	/**
	 * Opens the help page on a shake: the copy module once a bill is saved, otherwise the add
	 * module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// A saved bill id selects the copy help module.
		if(StringUtil.isStringNotEmpty(savedBillId))
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Copy);
		else
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Add);
		startActivity(intent);
	}
	
	/**
	 * Static: true while a sale is being linked (list or number scan), false once products are
	 * picked, scanned or a bill is copied. Sale results are ignored when it is false.
	 */
	public static boolean relateSale=true;
	
	/**
	 * Dialog for continuous scanning, updated when serials return under request 21.
	 */
	private BusiContinueScanProductDialog continueScanDialog = null;
	/**
	 * Product JSON for continuous scanning; serials returned under request 21 are added to it.
	 */
	private JSONObject snScanJson = null;

	/**
	 * Takes the selection from the product screens: an empty selection clears the bill; otherwise
	 * the lines are rebuilt, the warehouse and header may change, the handler is rechecked and the
	 * bill redrawn.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotifyProduct(ShowSelectedProductEvent event) {
		LogUtil.d("selectedProductJson",event.getSelectedProductJson());
		// Kept so the next chooser opens with this selection.
		selectedProductJson = event.getSelectedProductJson();
		// An empty string or "[]" means everything was removed.
		if(StringUtil.isStringEmpty(selectedProductJson)|| selectedProductJson.equals("[]")){
			listData.clear();
			showListView();
			return;
		}

		// In mode "1" the event carries the linked sale's detail, which also fills the header.
		if(billMode.equals("1")) {
			billDetailJson = event.getBillDetail();
			initListView(billDetailJson);
		}
		try {
				// Replaces the static list with a fresh list built from the selection; a failure
				// leaves the old list.
				listData = SaleReturnTranslateUtil.translateToList(selectedProductJson,
						UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),
						saleType,UserLoginInfo.getInstances().getIsOpenIO(),billDetailJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A warehouse from the event overrides the header warehouse.
		if(StringUtil.isStringNotEmpty(event.getWarehouseId())){
			warehouseId = event.getWarehouseId();
			warehouseName = event.getWarehouseName();
			warehouseSpinner.setText(warehouseId,warehouseName);
		}
		
		if(BusiUtil.getProductType() == 1) {
			branchSpinner.setVisibility(View.VISIBLE);
		}

		try {
				// The permission reply may change the handler after this redraw.
				checkSaleUserPerm(saleUserSpinner.getSelectValue());//判断经手人是否有权限
				showListView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the single-product dialog for a scanned product, with the same pricing context as
	 * product selection.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showProductDialog(ScanEvent event) {
		// The product info from the event is parsed into a bean for the presenter.
		ProductBean productBean = ProductBean.objectFromData(event.getProductInfo());

		Dialog selectSingleProductDialog =   new SelectSingleProductSimpleDialog(this);

		// Count 1, the scanned serials and the barcode flag seed the dialog.
		ScanProductPresenter scanProductPresenter =   new ScanProductPresenter((SelectSingleProductBaseContract.View) selectSingleProductDialog,
				ProductSelectLaunchUtil.putIntentDataToProductSelectBean(ProductSelectLaunchUtil.getSaleReturnIntent( saleType,
				clientInput.getText().toString() , clientRank,
				warehouseName, warehouseId, branchName, branchId,
				UserLoginInfo.getInstances().getIsAllowNegativeInventory(),
				isOpenDiscount, //是否允许修改折扣
				productSelectMode == 1//拆分套餐
				,UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
				,selectedProductJson
				,warehouseListArray
				, "",UserLoginInfo.getInstances().getIsOpenIO(), UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),
				UserLoginInfo.getInstances().getSaleTaxRate())),
				productBean, 1, event.getSnList(), event.isBarcode());
		// The presenter is started before the dialog shows.
		scanProductPresenter.start();
		
		selectSingleProductDialog.show();
	}

}
