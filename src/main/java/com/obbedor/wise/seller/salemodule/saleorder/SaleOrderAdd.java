package com.obbedor.wise.seller.salemodule.saleorder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.common.DialogShowContextPad;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderAdd extends BaseActivity implements View.OnClickListener{
	
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int PHOTORESOULT = 13;
	public static String taxRateStr = "";
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private String accountId;
	private DropDownView accountView;
	private boolean isAccountChanged;
	private Dialog popupDialog;
	private String warehouseId;
	private JSONArray warehouseArray;
	private DialogShowContextPad contextPadDialog;
	private String branchId;
	private String branchName;
	private CommonSelectDialog commonSelectDialog;
	private String warehouseName;
	private String clientLink;
	private String clientTel;
	private String receAddress;
	private TextView linkManView;
	private TextView linkTelView;
	private TextView sendAddressView;
	private TextView sendDateView;
	private final String loginUserId = "IsOpenSendKey";
	private final String billDate = "saletypesavekey";
	ClientBusiUserUtil clientBusiUserUtil;
	private String accountKey = "discounttypesavekey";
	private SaleAndStorageBusiness saleAndStorageBusiness = null;
	private boolean isLoaded = false;
	private FormEditText otherAmtEdit = null;
	private DropDownView saleUserView = null;
	private FormCanEditSaleSpinner clientSpinner = null;
	private String saleOrderId = "";
	private String billNo = "";
	private String saleUserId = "";
	private JSONObject orderJson = null;
	private String saleUserName = "";
	private boolean isFirstIn = true;
	private boolean isChanged = false;
	private int selectedPosition = 0;
	private JSONObject clientJson = null;
	private String billStatus = "";
	private AutoCompleteTextView clientAutoComplete = null;
	private boolean hasDeliveryInfo  = false;
	private boolean isEmployee = true;
	private String scanBarcode = "";
	private boolean allowEmptyOrder = false;
	private BusiContinueScanProductDialog continueScanDialog = null;
	private boolean isContinueScan = true;
	private boolean hasInvalidProduct = false;
	private boolean isCopyMode = false;
	private boolean isFromSaleDetail = false;
	private boolean isPriceEdited = false;
	private List<String> selectedIds = new LinkedList<String>();
	private List<View.OnClickListener> clickListeners = new LinkedList<View.OnClickListener>();
	private String discountType = "0";
	private boolean isDeadlineWarned = false;
	private boolean isNewClient = false;
	private int editMode = 0;
	/**
	 * Messages come from the sensor listener created in onCreate. Only what == 10 triggers
	 * sharkAction, and never while the help page is open.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10 && !BaseActivity.IsOpenHelpPage) {
				sharkAction();
			}
		}
	};
	private DropDownView branchDropDown = null;
	private String orderTypeName = "销售";
	private int saleType = 1;
	private String saleTypeName = "";
	private String clientName = "";
	private boolean isOpenSend = false;
	private String clientRank = "";		
	private String photoPath = "";
	private Uri photoUri = null;
	private Bitmap photoBitmap = null;
	private String busiFileName = "";
	private boolean isDiscountDetailOpen = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
	private JSONObject sendInfo = new JSONObject();
	private JSONObject extraInfo = new JSONObject();
	
	private String clientLink2 = "";
    private String clientTel2 = "";
    private String clientAddress = "";
	private String saleTypeId = "0";
	private double discountAmt = 0;
	private JSONArray snArray = new JSONArray();
	private String printDeviceId = "";
	private String printDeviceName = "";
	private String printTemplateId = "";
	private boolean isAdminSelected = false;
	private int blankWarehouseCount = 0;
	private String contactId = "";
	private String contactName = "";
	private String contactTel = "";
	private volatile int pendingRequestCount = 0;
	private BillAddUploadImageUtil billImageUploadUtil;
	
	/**
	 * The helpers are built before onCreate and hold this activity.
	 */
	public SaleOrderAdd() {
		clientBusiUserUtil = new ClientBusiUserUtil(this);
		billImageUploadUtil = new BillAddUploadImageUtil(this, 99,"31");
	}

	/**
	 * 添加商品到列表，已有相同商品、单位、单价和税率的行时累加数量
	 */
	public static void addProductInfoToListData(Map<String, Object> map) {
		// listData is static, so it is shared by every instance of this page. It is recreated when
		// null.
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		String salePrice = map.get("SalePrice").toString();
		double saleCount = StringUtil.strToDouble((String) map.get("SaleCount"));
		if (StringUtil.isStringEmpty(salePrice)) {
			salePrice = "0.00";
		}
		// Rows merge only when product, unit, price and tax rate all match. A blank price is
		// turned into "0.00" first, so blank and zero prices land on the same row.
		int index = findProductIndex((String) map.get("ProductId"), (String) map.get("ProductUnit"), salePrice);
		if (index != -1) {
			Map<String, Object> existing = listData.get(index);
			// Amounts are recomputed from the summed count, not by adding the new line's amounts.
			// With an existing count 2 and 3 more at 10.00 and a 13 rate, count becomes 5, SaleAmt
			// 50.00, TaxAmt 6.50 and AfterTaxAmt 56.50.
			double count = StringUtil.add(StringUtil.strToDouble(existing.get("SaleCount").toString()), saleCount);
			existing.put("SaleCount",
					StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));
			double saleAmt = StringUtil.mul(count, StringUtil.strToDouble(salePrice));
			// taxRateStr is assigned only after findProductIndex has already compared against it,
			// so the lookup uses whatever rate was held before this call.
			taxRateStr = defaultSaleTaxRate;
			double taxAmt = StringUtil.mul(saleAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
			existing.put("TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
			existing.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + saleAmt), BaseActivity.MoneyDecimalDigits));
			existing.put("SaleAmt", StringUtil.parseMoneyEdit("" + saleAmt, BaseActivity.MoneyDecimalDigits));
			// Serial numbers are appended in place to the existing row's array, only when that row
			// is serial-managed and both maps carry SNList. No de-duplication is done here.
			if (existing.get("SNManage").equals("1") && existing.containsKey("SNList") && map.containsKey("SNList")) {
				JSONArray newSnList = (JSONArray) map.get("SNList");
				JSONArray snList = (JSONArray) existing.get("SNList");
				for (int i = 0; i < newSnList.length(); i++) {
					try {
						snList.put(newSnList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// The caller's map instance itself is stored, and later merges write into that same
			// object.
			listData.add(map);
		}
	}

	/**
	 * 查找商品、单位、单价和税率都相同的行，找不到返回-1
	 */
	private static int findProductIndex(String productId, String productUnit, String salePrice) {
		// Ids, units, prices and rates are compared case-insensitively or as formatted money, so
		// "10" and "10.00" match. A row carrying PTId is matched on PTId, and its unit is set to
		// the wanted unit, so its unit test always passes.
		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> map = listData.get(i);
			String id = map.get("ProductId").toString().toLowerCase();
			String unit = BusiUtil.getValueFromMap(map, "ProductUnit").toLowerCase();
			if (map.containsKey("PTId")) {
				id = map.get("PTId").toString().toLowerCase();
				unit = productUnit.toLowerCase();
			}
			// taxRateStr is static and read as it stands at call time, so the match depends on
			// what the last caller stored there.
			if (productId.toLowerCase().equals(id) && productUnit.toLowerCase().equals(unit)
					&& StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits)
							.equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "SalePrice"),
									BaseActivity.MoneyDecimalDigits))
					&& StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits)
							.equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate"),
									BaseActivity.MoneyDecimalDigits))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * JPEG quality is 70. Flag 0 is Base64.DEFAULT, which wraps output lines.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		return Base64.encodeToString(stream.toByteArray(), 0);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
		EventBus.getDefault().register(this);
        setContentView(R.layout.sale_order_save);
        // initBusiness must run before loadDefaultPrintDevice and the warehouse query, because
        // saleAndStorageBusiness starts as null.
        initViews();
        initBusiness();
		loadDefaultPrintDevice();
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ){
			try {
				// Page 1 with size Integer.MAX_VALUE fetches all warehouses in a single page.
				saleAndStorageBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		UserLoginInfo.getInstances().queryUserWarehousePerm();
    }
	
	/**
	 * 初始化界面控件
	 */
	private void initViews(){
		if (getIntent().hasExtra("SaleType")) {
			saleType = getIntent().getIntExtra("SaleType",
					1);
		}
		// saleType defaults to 1. Product type 51 is checked afterwards, so its name overrides the
		// name set for saleType 2.
		if (saleType == 2) {
			orderTypeName = "线上";
		}
		if (getIntent().hasExtra("ClientRank")) {
			clientRank = getIntent().getStringExtra("ClientRank");
		}
		if (BusiUtil.getProductType() == 51) {
			orderTypeName = "门店";
		}
		try {
			if (getIntent().hasExtra("SaleDetail")) {
				JSONObject SaleDetail = new JSONObject(getIntent().getStringExtra("SaleDetail"));
				clientName = SaleDetail.getString("ClientName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/** 验证当前用户是否有添加单据权限，没有则关闭页面  */
		if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD)){
			AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		clientSpinner = (FormCanEditSaleSpinner)this.findViewById(R.id.clientId);
		// Product type 2 hides the delivery sections and never shows the deadline dialog.
		if(2 == BusiUtil.getProductType()){
			clientSpinner.showLine(false);
    		findViewById(R.id.main_send_ll).setVisibility(View.GONE);
    		findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}else if(UserLoginInfo.getInstances().getIsDeadLine()){
			showTimeoutDialog();
		}
        
		accountView =  (DropDownView)this.findViewById(R.id.account);
		accountView.setOnClickListener(this);
		clientAutoComplete = clientSpinner.getValueView();
		clientSpinner.setSaleContactSearch();
        saleUserView = (DropDownView)this.findViewById(R.id.saleUser);
        otherAmtEdit = (FormEditText)this.findViewById(R.id.otherAmt);
        
        TitleBarView titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
        titleBar.setBtnLeftOnClickListener(v -> onBackClick(v));
        
        LinearLayout code_btn = (LinearLayout)this.findViewById(R.id.code_btn);
        LinearLayout add_product= (LinearLayout)this.findViewById(R.id.add_product);
        
        FormEditText discountRate = (FormEditText)this.findViewById(R.id.discountRate);
        
        branchDropDown =(DropDownView)this.findViewById(R.id.branch);
        ((FormEditText)findViewById(R.id.BillNo)).setArrow();
        ((FormEditText)findViewById(R.id.BillNo)).initLabel(1.5f);
        this.findViewById(R.id.ll_bill_no).setOnClickListener(v -> onShowBaseDataClick(v));
		linkManView = ((TextView) findViewById(R.id.link_man));
		linkTelView = ((TextView) findViewById(R.id.link_tel));
		sendAddressView = ((TextView) findViewById(R.id.send_address));
		sendDateView = ((TextView) findViewById(R.id.send_date));
        
        findViewById(R.id.ll_saleRemark).setOnClickListener(this);
        //配送信息
        findViewById(R.id.main_send_ll).setOnClickListener(this);

        
        findViewById(R.id.discount_btn).setOnClickListener(this);
        
        findViewById(R.id.send_msg_btn).setOnClickListener(this);
        
        findViewById(R.id.remark_btn).setOnClickListener(this);

        findViewById(R.id.ll_sale_type).setOnClickListener(this);
        
        findViewById(R.id.ll_selected_product).setOnClickListener(this);
        
        findViewById(R.id.ll_saleRemark).setOnLongClickListener(v -> onSaleRemarkLongClick(v));
        
		branchId = UserLoginInfo.getInstances().getBranchId();
		branchName = UserLoginInfo.getInstances().getBranchName();
        // In product type 1 the client field cannot be typed into, and clients are tied to the
        // current branch.
        if(1 == BusiUtil.getProductType()){
        	findViewById(R.id.ll_account).setVisibility(View.GONE);
			branchDropDown.setVisibility(View.VISIBLE);
       		clientSpinner.showLine(true);
			branchDropDown.setText(branchId, branchName);
			clientSpinner.setIsSelectContact(true);
			clientSpinner.setBranchId(branchId);
			clientAutoComplete.setFocusable(false);
			clientAutoComplete.setFocusableInTouchMode(false);
			//机构模式下，只有管理员或系统机构可以修改收款机构
			if(UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch()){
				branchDropDown.setOnClickListener(this);
				branchDropDown.setArrawVisible(true);
			}else{
				branchDropDown.setOnClickListener(null);
				branchDropDown.setArrawVisible(false);
			}
        }else{			
			branchDropDown.setText(UserLoginInfo.getInstances().getBranchId(),UserLoginInfo.getInstances().getBranchName());
			branchDropDown.setVisibility(View.GONE);
			clientSpinner.showLine(false);
		}
        saleUserView.setOnClickListener(this);
        
        clientSpinner.setOnClickListener(this);
        
        this.findViewById(R.id.finish_btn).setOnClickListener(v -> onFinishClick(v));
        
        code_btn.setOnClickListener(this);
        add_product.setOnClickListener(this);
        
        findViewById(R.id.show_base_data).setOnClickListener(this);
        
        findViewById(R.id.discount_type_img).setOnClickListener(this);
         
        otherAmtEdit.addTextChangedListener(createDiscountWatcher(1,otherAmtEdit));
        discountRate.addTextChangedListener(createDiscountWatcher(2,discountRate));
        clientAutoComplete.setOnItemClickListener((parent, v,position, id) -> onClientItemClick(parent, v,position, id));
        findViewById(R.id.select_client_leader).setOnClickListener(new View.OnClickListener() {
			
            @Override
			@Instrumented
            public void onClick(View v) {
            	VdsAgent.onClick(this, v);
            	findViewById(R.id.select_client_leader).setVisibility(View.GONE);
            	// This undoes the TYPE_NULL set on first focus, so typing works after the overlay
            	// is dismissed.
            	clientAutoComplete.setInputType(InputType.TYPE_CLASS_TEXT);
            	clientAutoComplete.requestFocus();
            	clientAutoComplete.setFocusable(true);
            	clientAutoComplete.hasFocusable();
            	InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	inputManager.showSoftInput(clientAutoComplete, 0);
			}
		});
        
        clientAutoComplete.setOnFocusChangeListener((v,hasFocus) -> {onClientFocusChange(v,hasFocus);});
        
        clientSpinner.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Matching runs only once client data is loaded. Clearing the text also clears
				// every cached contact and address field, so stale delivery data is not reused.
				if(clientSpinner.getDataArray()!=null  && clientSpinner.getDataArray().length()>0){
					String inputStr = s.toString();
					String relateId = clientSpinner.getClientIdByClientName(inputStr, clientBusiUserUtil);
					clientSpinner.setRelateId(relateId);
					clientSpinner.setRelateName(inputStr);
					// Only an empty input clears the cached fields; a changed name keeps them.
					if(StringUtil.isStringEmpty(s.toString())){
                    	clientRank = "";
                    	clientLink2 = "";
                        clientTel2 = "";
                        clientAddress = "";
            			clientLink = "";
            			clientTel = "";
            			receAddress = "";
                    }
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
    	
    	sendAddressView.setMinLines(3);
    	
        final FormEditText orderAmtEdit = (FormEditText) findViewById(R.id.fet_order_amt);
        
        // The deposit may not exceed the should-pay amount. beforeTextChanged keeps the previous
        // text. On overflow the field goes back to that text if it is still within the limit,
        // otherwise to the should-pay text. With should-pay 100, previous "50" and typed "500",
        // the field returns to "50". The restored value passes this check when the watcher fires
        // again.
        orderAmtEdit.addOnTextChangeListener(new TextWatcher() {
        	String editStr = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(StringUtil.isStringNotEmpty(s.toString())){
					double num = StringUtil.strToDouble(s.toString());
					
					FormEditText form = (FormEditText)SaleOrderAdd.this.findViewById(R.id.sale_shouldPayAmt);
					String text = form.getText(); 
					double  shouldPay = StringUtil.strToDouble(text);
					
					// A negative should-pay amount means no deposit can be entered, so the field
					// is cleared.
					if(shouldPay < 0){
						AndroidUtil.showToastMessage(SaleOrderAdd.this,
								getResources().getString(R.string.deposit_can_not_edit),
								Toast.LENGTH_LONG);
						orderAmtEdit.setText("");
						return;
					}
					if(shouldPay < num){
						AndroidUtil.showToastMessage(SaleOrderAdd.this,
								getResources().getString(R.string.deposit_larger),
								Toast.LENGTH_LONG);
						if(StringUtil.strToDouble(editStr)<=shouldPay){
							orderAmtEdit.setText(editStr);
						}else{
							orderAmtEdit.setText(text);
						}
						orderAmtEdit.setInputSelection(start);
						return;
					}
				}
			}
					
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				editStr =s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        // Only product types 0 and 51 show the deposit and account fields.
        if(BusiUtil.getProductType() == 0 || BusiUtil.getProductType()==51){
        	orderAmtEdit.setVisibility(View.VISIBLE);
        	findViewById(R.id.account).setVisibility(View.VISIBLE);
        }
        // Focus is parked on an empty view so no input field takes focus when the page opens.
        findViewById(R.id.et_empty).requestFocus();
        initPhotoView();
    }

	private void onBackClick(View v) {
		confirmExit(false);
	}

	private void onShowBaseDataClick(View v) {
		findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.GONE);
	}

	private boolean onSaleRemarkLongClick(View v) {
		// Returning false leaves the long press unconsumed, so the click listener on the same view
		// can also fire.
		confirm("确定要关闭备注吗？", "确定", "取消", (d,i) -> clearSaleRemark(d,i), (d,i) -> dismissDialog3(d,i));
		return false;
	}

	private void clearSaleRemark(DialogInterface d, int i) {
		((TextView) this.findViewById(R.id.saleRemark)).setText("");
		findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);
		refreshRemarkButton();
	}

	private static void dismissDialog3(DialogInterface d, int i) {
		d.dismiss();
	}

	private void onFinishClick(View v) {
		// Product type 2 has no client name, so saving skips the client check.
		if(BusiUtil.getProductType() != 2){//订货商城无客户名称
			checkClientBeforeProceed(clientSpinner.getText(), 1);
		}else{
			saveByType(1);
		}
	}

	private void onClientItemClick(AdapterView parent, View v, int position, long id) {
		JSONObject obj = (JSONObject) parent.getItemAtPosition(position);
		try {
			// An entry flagged IsNew only fills the name text. It brings no id or contact details.
			if(obj.has("IsNew") && obj.getBoolean("IsNew")){
				clientSpinner.setText(obj.getString("ClientName"));
			}else{
				String clientName = obj.getString("ClientName");
				String clientId = obj.getString("ClientId");
				clientLink2 = BusiUtil.getValue(obj,"ClientLink");
                clientTel2 = BusiUtil.getValue(obj,"ClientTel");
                clientAddress = BusiUtil.getValue(obj,"ReceAddress");
                clientRank = BusiUtil.getValue(obj,"ClientRank");
                fillSendInfo(clientName, clientId, clientLink2, clientTel2, clientAddress);
				// Product type 2 carries no client handler data, so that refresh is skipped.
				if(BusiUtil.getProductType()!=2){//订货商城无客户信息
					clientBusiUserUtil.setData(obj);
					refreshHandlerDisplay();					
				}
			}
			
			// The sale type is looked up from the client only while no products are listed, so a
			// type applied to existing rows is not replaced.
			if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())) {
				try {
					saleAndStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//选中后回到客户，要隐藏键盘
			AndroidUtil.hideSoftInput(SaleOrderAdd.this, clientAutoComplete);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onClientFocusChange(View v, boolean hasFocus) {
		// The first focus by this contact on a client list over 300 entries shows the guide
		// overlay once, blocks typing with TYPE_NULL and skips the name lookup. The once-only flag
		// is kept in preferences keyed by contact id.
		if(clientSpinner.getIsOver300Contacts()
				&& hasFocus
				&& BusiUtil.getSharedPreferencesValue(
						this,UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus",true)){
			clientAutoComplete.setInputType(InputType.TYPE_NULL);
			
			findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
			
			BusiUtil.setSharedPreferencesValue(this,
					UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus",
							false);
			return;
		}    				    				
		
		// Losing focus resolves whatever name was typed into a client.
		if(!hasFocus){
			String clientName = clientSpinner.getText();
			queryClientByName(clientName);
		}
	}

	/**
	 * 加载默认打印设备
	 */
	private void loadDefaultPrintDevice(){		
		try {			
			saleAndStorageBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

}
