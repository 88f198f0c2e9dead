/*
 * Shows one purchase return bill, read-only. On create it checks view permission, asks the
 * business layer for the bill by id and for the account-set state, then fills the form when the
 * asynchronous reply reaches handle. Product rows are flattened into listData and inflated 15 at a
 * time into a LinearLayout behind a load-more button. A permission-built "more" menu offers print,
 * send and copy-add; copy-add and voiding both pass account-set state checks, and pendingSobQuery
 * decides whether a state reply only stores the state or goes on to open the add screen. Shaking
 * the device opens help through the sensor listener registered in onResume and removed in onStop.
 */
package com.obbedor.wise.seller.buymodule.buyreturn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillDetailUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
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

public class PurchasedReturnDetailActivity extends BaseActivity implements android.view.View.OnClickListener{

	/**
	 * Rows rendered per loadNextPage call; with pageIndex 2 the rows at indexes 15 to 29 are
	 * inflated.
	 */
	public static final int Page_Size = 15;
	
	/**
	 * One map per product of the bill, filled once in initFormData with every value passed through
	 * objectToDoubleString; loadNextPage reads it by index.
	 */
	public List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	/**
	 * Set by loadNextPage to whether rows remain past the current page end, and drives the
	 * load_more button.
	 */
	public boolean hasNext = false;
	
	SaleAndStorageBusiness business = null;

	List<View> productViews=null;
	JSONObject pendingDetail = null;
	
	String returnId = "";  // 退货单Id
	/** 是否开启进项税：0 未开启，1 开启*/
	String isOpenTaxRate = "";
	
	JSONObject returnData = null;

	String supplierName = "";
	
	String supplierId = "";
	
	String returnNo = "";
	
	LinearLayout productListView = null;
	
	/**
	 * Pages already rendered; it starts at 0 so the first loadNextPage call renders page 1.
	 */
	int pageIndex = 0;
	
	/**
	 * What 10 arrives from the sensor listener built in onCreate; the help page opens only while
	 * BaseActivity.IsOpenHelpPage is false.
	 */
	Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==10){
				if(!BaseActivity.IsOpenHelpPage) 
				shakeAction();
			}
		};
	};
	
	private String logTag = "PurchasedReturnDetailActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created before onResume registers it with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(
				messageHandler);
		setContentView(R.layout.purchased_return_detail);
		
		initView();
	}

	private TitleBarView titleBar = null;
	
	/** 是否可操作 */
	private boolean canOperate = true;
	/**
	 * 退货详细信息
	 */
	private JSONObject returnDetail = null;
	
	/** 账套状态返回后是否跳转复制新增 */
	private boolean pendingSobQuery = false;
	
	/**
	 * "1" makes copy-add show the unlock dialog instead of continuing; set from IsLocked in
	 * initFormData.
	 */
	private String isLocked = "0";
	/**
	 * Passed on to the product detail screen as IsOpenIO.
	 */
	private int isRealTimeIO = 0;
	
	private void initView(){
		if(!BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
		}
		
		// Product type 2 hides the warehouse rows; the same type also drops copy-add from the menu
		// and can hide the image remark area.
		if(2 == BusiUtil.getProductType()){
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
		}
		
		productListView = (LinearLayout)findViewById(R.id.listView);
		productViews = new ArrayList<View>();
		// The container is emptied before pages are appended to it by loadNextPage.
		productListView.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
		
		// pendingSobQuery is still false here, so handle only stores the returned state.
		querySOBState();
		// Defaults to true; false leaves out the more menu and hides the void button.
		canOperate = getIntent().getBooleanExtra("CanOperate", true);
		business = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("进货退货详细");
		
		if(canOperate){
			initMoreMenu();
			// Hidden here without write-back permission; initFormData decides the button's
			// visibility again once the bill is loaded.
			if(!BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_WB))
				findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}else
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		
		returnId = getIntent().getStringExtra("ReturnId");
		try {
			// The reply arrives in handle, which calls initFormData; a JSONException here is only
			// printed and the form stays empty.
			business.queryBuyReturnById(returnId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FormEditText view_bill_no = (FormEditText) findViewById(R.id.billNo);
		// Tapping the bill number row copies its text to the clipboard.
		findViewById(R.id.ll_bill_no).setOnClickListener(view -> {
			copyBillNo(view_bill_no , view);
		});
	}

	private void copyBillNo(FormEditText view_bill_no, View view){
		AndroidUtil.showToast("复制单号成功");
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData mClipData = ClipData.newPlainText("Label", view_bill_no.getText());
		cm.setPrimaryClip(mClipData);
	}
	/**
	 * menuListeners and menuLabels are filled in step so each label matches its listener by position. The menu
	 * button is added only when at least one entry is allowed.
	 */
	private void initMoreMenu() {
		// Labels and listeners are added in step, so index n of one list matches index n of the
		// other.
		List<View.OnClickListener> menuListeners = new LinkedList<View.OnClickListener>();
		List<String> menuLabels = new LinkedList<String>();
		boolean showMore = false;
		if(BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_PRINT)){
			menuLabels.add("打印");
			menuListeners.add(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// Printing does nothing until the bill has loaded; the whole bill JSON goes to
					// the preview as PrintData with Type "4".
					if (returnData != null) {
						titleBar.popupWindow.dismiss();
						Intent intent = new Intent(PurchasedReturnDetailActivity.this,
								PrintPreviewActivity.class);
						// 跳转到打印预览
						intent.putExtra("classType", "PurchasedReturnDetailActivity");
						intent.putExtra("PrintData", returnData.toString());
						intent.putExtra("Type", "4");
						startActivity(intent);
					}
				}
			});
			showMore = true;
		}
		if (BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_SEND_BILL)) {
			menuLabels.add("发送");
			menuListeners.add(v -> {
				onSendBillClick(v);
			});
			showMore = true;
		}
		// Copy-add needs add permission and is never offered for product type 2.
		if(BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_ADD)
				&& BusiUtil.getProductType() != 2){
			menuLabels.add("复制新增");
			menuListeners.add(v -> {
				onCopyAddClick(v);
			});
			showMore = true;
		}
		
		if(!showMore)
			return;
		
		titleBar.setBtnRightThird(
				R.drawable.title_more_btn, menuListeners,menuLabels,"更多"
		);
	}
	private void onSendBillClick(View v) {
		// login_flag true means a demo account, which may not share bills.
		if(LoginActivity.login_flag){
			AndroidUtil.showToastMessage(this, "当前为演示帐号，不能分享单据", Toast.LENGTH_LONG);
		}else {
			titleBar.popupWindow.dismiss();
			Intent it=new Intent(baseAct,SendBillActivity.class);
			it.putExtra("BusiId", returnId);
			it.putExtra("ClientName", supplierName);
			it.putExtra("ClientId", supplierId);
			it.putExtra("ReturnNo", returnNo);
			it.putExtra("classType", "PurchasedReturnDetailActivity");
			startActivity(it);
		}
	}
	private void onCopyAddClick(View v) {
		
		// Checks run in order: editing allowed, warehouse not locked, then the account-set state
		// query decides the rest.
		if(!LoginActivity.IsCanEditData){
			AndroidUtil.showToastMessage(PurchasedReturnDetailActivity.this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
			return;
		}
		if(isLocked.equals("1")){
			// The unlock button calls updateWarehouseLockState; its success reply in handle sets
			// pendingSobQuery and queries the state again, so copy-add continues without a second
			// tap.
			confirm("原单据中的仓库"+warehouseName+"正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了", new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					try {
						business.updateWarehouseLockState(warehouseId, warehouseName,false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null);
			return;
		}
		
		titleBar.popupWindow.dismiss();
		querySOBState();
		// Marks the next state reply so handle routes it to getSOBState, which opens the add
		// screen.
		pendingSobQuery = true;
	}
	private String createUserId;
	public void initFormData(BusinessData busiData) throws JSONException{
		// returnData and returnDetail hold the same object, so the BusiFilePath put in
		// onUploadImageResult also changes the detail passed to copy-add.
		returnData = returnDetail = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
		
		// getInt and getString throw JSONException when a key is missing; handle catches it and
		// the fields after that point stay unfilled.
		isRealTimeIO = returnData.getInt("IsRealTimeIO");
		
		isLocked = returnData.getString("IsLocked");
		warehouseId = returnData.getString("WareHouseId");
		warehouseName = returnData.getString("WarehouseName");
		
		// Each product object becomes a map of its keys to strings produced by
		// objectToDoubleString, in array order.
		JSONArray productArr = returnData.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		for(int i=0;i<productArr.length();i++){
			JSONObject product = productArr.getJSONObject(i); 
			Map<String,Object> product_map = new HashMap<String,Object>(); 
			for(Iterator<String> iter = product.keys();iter.hasNext();){
				String key = iter.next();
				product_map.put(key, StringUtil.objectToDoubleString(product.get(key)));
			}
			listData.add(product_map);
		}
		returnNo = returnData.getString(PurchasedModifyDataAdapter.PARAM_ReturnNo);
		((FormEditText)findViewById(R.id.billNo)).setText(returnNo);
		
		// The buy number field shows only when the key exists and its value is not empty.
		if(returnData.has(PurchasedModifyDataAdapter.PARAM_BuyNo)
				&& StringUtil.isStringNotEmpty(returnData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo))){
			findViewById(R.id.buyNo).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.buyNo)).setText(returnData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));
		}
				
		// When BuyNo is empty but BuyId is set, a link row appears whose tap explains that the
		// linked bill is not available locally.
		if(StringUtil.isStringEmpty(returnData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo))
				&& StringUtil.isStringNotEmpty(returnData.getString(PurchasedModifyDataAdapter.PARAM_BuyId))){
			findViewById(R.id.buyNo_l).setVisibility(View.VISIBLE);
			findViewById(R.id.buyNo_l).setOnClickListener(v -> {
				onBuyNoClick(v);
			});
		}

		// Product type 1 also shows the branch name and turns on the supplier field's line.
		if (1 == BusiUtil.getProductType()) {
			((FormEditCanRunText)findViewById(R.id.branch)).setText(returnData.getString("WarehouseBranchName"));
			findViewById(R.id.branch).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.supplier)).setShowline(true);
		}

		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(
				returnData.getString(PurchasedModifyDataAdapter.PARAM_WarehouseName));
		
		supplierName = returnData.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
		supplierId = returnData.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
		((FormEditText)findViewById(R.id.supplier)).setText(supplierName);
		
		/** 是否开启进项税 0 ：关闭    1：开启 **/
		if (returnData.has("IsOpenTaxRate")) {
			isOpenTaxRate = returnData.getString("IsOpenTaxRate");
		}
		// Stays "0" when the bill has no tax amount.
		String totalTax = "0";
		if(returnData.has(PurchasedModifyDataAdapter.PARAM_TaxAmt)){
			totalTax = returnData.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt);
		}
		
		// With no flag, tax shows only when nonzero; with a flag it shows when the flag is "1" or
		// tax is nonzero, so flag "0" with tax "12.5" shows 12.5 and flag "0" with tax "0" hides
		// the row.
		if (StringUtil.isStringEmpty(isOpenTaxRate)) {
			/** 来自没有此字段的旧版本，税额不为0时显示 **/
			if(StringUtil.isStringNotEmpty(totalTax)&& 0 != StringUtil.strToDouble(totalTax)){
				((FormEditText)findViewById(R.id.taxAmt)).setText(totalTax);
				findViewById(R.id.taxAmt).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.taxAmt).setVisibility(View.GONE);
			}
        }
        else {
            /** 例如取消进项税进行业务 但是保存单据的进项税 是大于0 的
             * 继续显示该内容  **/
            if ("1".equals(isOpenTaxRate) || 0 != StringUtil.strToDouble(totalTax)) {
				((FormEditText)findViewById(R.id.taxAmt)).setText(totalTax);
                findViewById(R.id.taxAmt).setVisibility(View.VISIBLE);
            } else {
				findViewById(R.id.taxAmt).setVisibility(View.GONE);
            }
        }
		
		// A missing other-fee key becomes an empty string before money formatting.
		String totalOtherFee = returnData.has(PurchasedModifyDataAdapter.PARAM_OtherFee)?
				returnData.getString(PurchasedModifyDataAdapter.PARAM_OtherFee):"";
		((FormEditText)findViewById(R.id.otherFee)).setText(StringUtil.parseMoneyStrToDecimal(totalOtherFee));
		((FormEditText)findViewById(R.id.fareceAmt)).setText(returnData.getString(PurchasedModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText)findViewById(R.id.realAmt)).setText(returnData.getString(PurchasedModifyDataAdapter.PARAM_ReceAmt));

		((FormEditText)findViewById(R.id.busiDate)).setText(returnData.getString(PurchasedModifyDataAdapter.PARAM_ReturnDate).substring(0, 10));
		((FormEditText)findViewById(R.id.account)).setText(returnData.getString(PurchasedModifyDataAdapter.PARAM_AccountName));
		((FormEditText)findViewById(R.id.operUser)).setText(returnData.getString(PurchasedModifyDataAdapter.PARAM_ReturnUserName));
		((FormEditText)findViewById(R.id.createUser)).setText(returnData.getString(PurchasedModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(
				returnData.getString(PurchasedModifyDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(
				returnData.getString(PurchasedModifyDataAdapter.PARAM_ReturnRemark)));
		
		
		// Renders the first page now that listData is filled.
		loadNextPage();
		writeBackState = returnData.getString(PurchasedModifyDataAdapter.PARAM_WriteBack);
		// The void button is wired only when WriteBack is "0", the screen was not opened with
		// ReceivePay, operation is allowed and write-back permission is held.
		if("0".equals(writeBackState)
				&& !getIntent().hasExtra("ReceivePay")
				&& canOperate
				&& BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId,BusiUtil.PERM_WB)){
			findViewById(R.id.delete_buy).setOnClickListener(this);
			findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		
		// Both ids feed the write-off permission check in onClick; createUserId also goes into the
		// upload BusiInfo.
		createUserId = BusiUtil.getValue(returnData, "CreateUserId");		
		buyUser = BusiUtil.getValue(returnData, "BuyUser");
		loadBusiFileImage();
	}

	private void onBuyNoClick(View v) {
		alert("该单据有关联单据，但本地未同步该单据，无法查看（您可以切换至在线模式下查看）");
	}

	private String buyUser;
	private String writeBackState;
	private String warehouseName;
	private String warehouseId;
	/**
	 * Runs on load and again after an upload; each run re-attaches the click listener so it
	 * captures the current file path.
	 */
	private void loadBusiFileImage() {
		String busiFilePath = BusiUtil.getValue(returnData, "BusiFilePath");
		ImageView photoImageView = (ImageView) findViewById(R.id.aa_photo);
		TextView tv_pic = (TextView) findViewById(R.id.tv_pic);
		if (StringUtil.isStringNotEmpty(busiFilePath)) {
			AsyncImageLoader.loadImageByPicasso(photoImageView, busiFilePath, R.drawable.no_photo, this);
			tv_pic.setText("查看详情");
		} else {
			tv_pic.setText("上传纸质单据");
		}
		findViewById(R.id.rl_image_remark).setOnClickListener(v -> {
			onImageRemarkClick(busiFilePath, v);
		});
		// With an image the area always shows; without one it hides for product type 2, offline
		// mode or a written-back bill, and otherwise keeps its layout visibility.
		if (StringUtil.isStringNotEmpty(busiFilePath)) {
			findViewById(R.id.ll_image_remark).setVisibility(View.VISIBLE);
		} else if (BusiUtil.getProductType() == 2
				|| !BusiUtil.isOnlinePattern()
				|| writeBackState.equals("1")) {
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
		}
	}
	/**
	 * Checks run in order: online mode, add permission when there is no image yet, editing
	 * allowed; then the image is previewed or the upload pad opens.
	 */
	private void onImageRemarkClick(String busiFilePath, View v) {
		if (!BusiUtil.isOnlinePattern()) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.notOnline_pattern),
					Toast.LENGTH_SHORT);
			return;
		}

		if (!BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_ADD) && StringUtil.isStringEmpty(busiFilePath)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_SHORT);
			return;
		}

		if (!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(PurchasedReturnDetailActivity.this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
			return;
		}

		if (StringUtil.isStringNotEmpty(busiFilePath)) {
			Intent it = new Intent(this, PreviewImageActivity.class);
			it.putExtra("ImageUrl", busiFilePath);
			it.putExtra("CanDownload", true);
			startActivity(it);
		} else {
			BusiInfo busiInfo = new BusiInfo(returnId, returnNo, BusiUtil.getValue(returnData, "BranchId"), createUserId);
			imageUploadUtil.setBusiInfo(busiInfo);
			imageUploadUtil.showContextPad();
		}

	}
	/**
	 * Upload results come back through onActivityResult, which hands them to this helper.
	 */
	private BillDetailUploadImageUtil imageUploadUtil = new BillDetailUploadImageUtil(this, 99, "2");
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper calls back with the uploaded file's base path and name when an upload
		// finishes.
		imageUploadUtil.onActivityResult(requestCode, resultCode, data, (basePath, fileName) -> {
			onUploadImageResult(basePath, fileName);
		});
	}
	private void onUploadImageResult(String basePath, String fileName) {
		try {
			// Storing the path and reloading shows the image and switches the tap action from
			// upload to preview.
			returnData.put("BusiFilePath", basePath);
			loadBusiFileImage();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object result, MessageType msgType) {
		try{
			if(result instanceof BusinessData){
				BusinessData busiData = (BusinessData)result;
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("ACT_BuyReturn_QueryBuyReturnById".equals(busiData.getActionName())){
						initFormData(busiData);
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
						// A state reply after copy-add or unlock goes on to getSOBState; any other
						// state reply only updates the inherited state field.
						if(pendingSobQuery){
							getSOBState(busiData);
							pendingSobQuery = false;
						}else
							state = busiData.getData().getInt(BusinessData.PARAM_DATA);
					}else if("ACT_BuyReturn_WriteBackBuyReturn".equals(busiData.getActionName())){
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						// After a successful void the button is hidden so it cannot be pressed
						// twice.
						findViewById(R.id.delete_buy).setVisibility(View.GONE);
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(busiData.getActionName())){
						// A successful unlock re-queries the state with pendingSobQuery set,
						// continuing the copy-add flow.
						pendingSobQuery = true;
						querySOBState();
					}
					
				}else{
					String msg = busiData.getData().getString(BusinessData.RP_Message);
					/** 返回无法作废单据的真实提示*/
					if ("ACT_BuyReturn_WriteBackBuyReturn".equals(busiData.getActionName()) && msg.contains("锁")) {
						AndroidUtil.showToastMessage(this, msg, Toast.LENGTH_LONG);
						return;
					}
					sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				}
				
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the state, then opens the add screen with the full bill JSON only when canChangeStore
	 * allows it and the warehouse is not stopped.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException{
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
		
		if(canChangeStore(this, false)){
			if(BusiUtil.getValue(returnDetail, "WarehouseIsStop").equals("1")){
				alert("仓库"+warehouseName+"已停用","知道了",null);
				return ;
			}
			
			Intent it = new Intent();
			it.setClass(this, PurchasedReturnAddActivity.class);
			it.putExtra("ReturnId", returnId);
			it.putExtra("BuyReturnDetail", returnDetail.toString());
			startActivity(it);
		}
	}
	
	private void updateLoadMoreButton(){
		if(hasNext){
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
	
	/**
	 * With 20 rows, the first call sets pageIndex 1 and end 15, so hasNext is true and rows 0 to
	 * 14 render; the second sets end 30, clamps it to 20, clears hasNext and renders rows 15 to
	 * 19. An empty list renders nothing.
	 */
	private void loadNextPage(){
		pageIndex ++;
		int start = 0;
		int end = pageIndex * Page_Size;
		final int size = listData.size();
		if(size<=end){
			hasNext = false;
			end = size;
		}
		else
			hasNext = true;
		
		updateLoadMoreButton();
		
		start = (pageIndex-1) * Page_Size;
		for(int i=start;i<end;i++){
			{
				final Map<String,Object> map = listData.get(i);
				LayoutInflater mInflater = getLayoutInflater();
				View layout = mInflater.inflate(R.layout.bill_product_list_item, null);
				productViews.add(layout);
				// Only the very first row hides its top divider.
				if(i == 0)
					layout.findViewById(R.id.top_line).setVisibility(View.GONE);
				else
					layout.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
				// The title is the product name, then "/form" and "/properties" when each is not
				// empty.
				final String productForm = map.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)?
						String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductForm)):"";
				// ProductId must be present in every row map, since toString is called on it.
				final String productId = map.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
				String propertyList = map.containsKey("PropertyList")?BusiUtil.formatPropertyList(map.get("PropertyList").toString()):"";
				((TextView)layout.findViewById(R.id.productName)).setText(
						String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductName))+
						(StringUtil.isStringEmpty(productForm)? "" : ("/"+productForm))+
				(StringUtil.isStringEmpty(propertyList)? "" : ("/"+propertyList))
				);
				if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "ReturnRemark"))) {
					layout.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
				}
				if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "SNManage"))
						&& "1".equals(BusiUtil.getValueFromMap(map, "SNManage"))){
					layout.findViewById(R.id.tv_sn).setVisibility(View.VISIBLE);
				}
				((TextView)layout.findViewById(R.id.product_id)).setText(productId);
				String total = StringUtil.parseMoneySplitView(map.get(PurchasedModifyDataAdapter.PARAM_ReturnAmt).toString(),
						BaseActivity.MoneyDecimalDigits);
				((TextView)layout.findViewById(R.id.price)).setText(StringUtil.
						parseMoneySplitView(map.get(PurchasedModifyDataAdapter.PARAM_ReturnPrice).toString(), BaseActivity.MoneyDecimalDigits));
				((TextView)layout.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(map.get(PurchasedModifyDataAdapter.PARAM_ReturnAmt).toString(), BaseActivity.MoneyDecimalDigits));
				// The count is formatted by the row's IsDecimal flag and the user's count decimal
				// digits, then the unit name is appended.
				double returnCount = StringUtil.strToDouble(map.get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString());
				String returnCountStr = StringUtil.getCountByUnit(returnCount,map.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString()
						, UserLoginInfo.getInstances().getCountDecimalDigits());
				((TextView)layout.findViewById(R.id.count)).setText(returnCountStr+
						StringUtil.replaceNullStr((String)map.get(SaleModifyDataAdapter.PARAM_ProductUnitName)));

				/**
				 * 暂估单商品统计
				 */
				double ioCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, SaleModifyDataAdapter.PARAM_IONCount));
				// When the stock-movement count is positive, equal counts show the not_io_out tip
				// and unequal ones the has_io_out tip; returnCount 5 with ioCount 5 gives the
				// first, with ioCount 2 the second.
				if (ioCount > 0) {
					((LinearLayout) layout.findViewById(R.id.ll_io_state)).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					if (returnCount == ioCount) {
						layout.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
						((TextView) layout.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.not_io_out_tip));
					} else if (returnCount != ioCount) {
						layout.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
						((TextView) layout.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.has_io_out_tip));
					}
				}
				
				// A row tap opens product detail through an action intent, passing bill id,
				// product id, row id and Type "2".
				layout.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent it = new Intent();
						it.putExtra("BillId", returnId);
						it.putExtra("Type", "2");
						it.putExtra("ProductId", productId);
						it.putExtra("IsOpenTaxRate", isOpenTaxRate);//是否开启了进项税率
						it.putExtra("ReturnRemark", map.get("ReturnRemark").toString());//商品备注
						it.putExtra("BusiDetailId", map.get(PurchasedModifyDataAdapter.PARAM_Id).toString());//商品明细表Id
						it.setAction(WiseActions.BuyDetailProduct_Action);
						it.putExtra("IsOpenIO", isRealTimeIO);
						baseAct.startActivity(it);
					}
				});
				
				productListView.addView(layout);
			}
		}
		
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		final int id = v.getId();
		if (id == R.id.more_btn) {// 展开更多信息
			Button more = (Button) findViewById(R.id.more_btn);
			LinearLayout moreInfo = (LinearLayout) findViewById(R.id.more_info);
			moreInfo.setVisibility(LinearLayout.VISIBLE);
			more.setVisibility(Button.GONE);
		} else if (id == R.id.delete_buy) {
			// Voiding needs write-back permission and the write-off check on creator and buyer,
			// then editable data and canChangeStore, then a confirmation; the reply arrives in
			// handle.
			if (!BusiUtil.getPermByMenuId(buyReturnMenuId, BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPerm(createUserId, buyUser)) {
				AndroidUtil.showToastMessage(PurchasedReturnDetailActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
				return;
			}
			
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(PurchasedReturnDetailActivity.this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
				return;
			}
			
			if(!canChangeStore()){
				return;
			}
			confirm("确定要作废这条单据么？", new android.content.DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					try {
						business.WriteBackBuyReturn(returnId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else if(id == R.id.load_more){
			// Appends the next page below the rows already shown.
			loadNextPage();
		}
	}
	
	@Override
	protected void onResume() {
		// The sensor manager can be null, so registration is skipped in that case.
		super.onResume();
		// 注册加速度传感器监听，摇一摇打开帮助
		if(sensorManager!=null)
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
	}
	@Override
	protected void onStop() {
		// Unregistering here stops shake detection while the screen is not visible.
		super.onStop();
		// 取消注册
		if(sensorManager!=null) sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Opens the help page for this screen's module id.
	 */
	public void shakeAction() {
		Intent it = new Intent();
		it.setClass(baseContext, HelpPageActivity.class);
		it.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyReturn_Detail);
		startActivity(it);
	}
}
