/*
 * Shows one purchase bill and lets the user act on it. initView checks the view permission,
 * queries the set-of-books (SOB) state and asks SaleAndStorageBusiness to load the bill by the
 * "BuyId" extra. Replies come back through handle(), which routes them by action name. The bill
 * reply goes to initFormData, which fills the form, flattens the detail rows into listData and
 * renders them in pages through loadNextPage. The title "more" menu offers print, send, stock-in
 * and copy-add, and write-back runs through delete_buy. The flag unitEWholesalePriceView decides
 * whether the next SOB reply only stores state or also opens the add screen. Shaking the device
 * posts message 10 to messageHandler, which opens a help page.
 */
package com.obbedor.wise.seller.buymodule.buy;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.view.View.OnClickListener;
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
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.CommonItemView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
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

/**
 * 功能：进货详细信息
 */
public class PurchasedDetailActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Rows rendered per page: page n covers indices (n-1)*15 up to n*15-1, so page 2 shows rows 15
	 * to 29.
	 */
	public static final int Page_Size = 15;
	/**
	 * Detail rows of the bill, one map per JSON object, rebuilt by initFormData. Each value passes
	 * through StringUtil.objectToDoubleString before it is stored, so readers call toString on the
	 * values.
	 */
	public List<Map<String,Object>> listData = new ArrayList<>();
	/**
	 * True while listData still holds rows past the last rendered page; it decides whether
	 * load_more is visible.
	 */
	public boolean hasNext = false;
	SaleAndStorageBusiness business = null;
	List<View> itemViews = null;
	JSONObject pendingData = null;
	String buyId = "";
	/**
	 * Data object from the last successful bill query and the source for the form, the print
	 * payload and the image path. It stays null until the first reply, so the print entry does
	 * nothing before then.
	 */
	JSONObject basePriceView = null;
	String supplierName = "";
	String supplierId = "";
	String buyNo = "";
	LinearLayout listLayout = null;
	/**
	 * Last rendered page, 1-based after loadNextPage; it is reset to 0 before the first page of
	 * each load.
	 */
	int pageIndex = 0;
	String taxRateOpen = "";
	private String createUserId;
	private String buyUser;
	String billState = "";
	/**
	 * Receives messages from the sensor listener made in onCreate. What 10 opens the help page
	 * unless the inherited IsOpenHelpPage flag is set.
	 */
	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 10){
				if(!IsOpenHelpPage){
					shakeAction();
				}
			}
		}
		
	};
	
	/**
	 * Helper for the paper-bill photo; its result is passed in through onActivityResult and comes
	 * back to onImageUploaded.
	 */
	private BillDetailUploadImageUtil imageUploadUtil = new BillDetailUploadImageUtil(this, 99, "1");
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before onResume can register it; the listener posts its messages to
		// messageHandler.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.purchased_detail);
		initView();
	}
	
	private String modifyActivityName = "PurchasedModifyActivity";

	private TitleBarView titleBar = null;
	/**
	 * Read from the "CanOperate" extra, default true. When false, the title menu and write-back
	 * are not set up, and the value is forwarded to return-detail screens.
	 */
	private boolean canOperate = true;

	/**
	 * When true, the next successful SOB reply in handle goes to getSOBState, which may open the
	 * add screen. copyAdd and a successful warehouse unlock set it; it is cleared after use and on
	 * most failed replies.
	 */
	private boolean unitEWholesalePriceView = false;
	private String warehouseId = "";
	/**
	 * Warehouse name as shown on the form; copyAdd uses it in its stop and lock messages.
	 */
	private String quantityViewOne = "";
	/**
	 * True when the bill data has "WarehouseIsStop" equal to "1"; copyAdd then refuses with an
	 * alert.
	 */
	private boolean quantityViewTwo = false;
	private String writeBackFlag;//是否已冲销
	private int ioState = -1;		//出入库状态，-1 表示数据尚未加载
	private String ioId= "";		//出入库单Id
	private String baseUnitBasePriceView = "";
	private int realTimeIoFlag = 0;		//是否实时出入库
	/**
	 * "1" when the bill data marks the warehouse locked; copyAdd then offers an unlock unless the
	 * product type is 2.
	 */
	private String lockedFlag = "0";
	/**
	 * Also runs again from onActivityResult after stock-in returns, which clears the item rows,
	 * re-queries the SOB state and reloads the bill.
	 */
	private void initView(){
		
		if(!BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
	 			finish();
	 	}
		// Product type 2 hides both warehouse fields; type 1 shows the branch field and the
		// supplier's line.
		if(2 == BusiUtil.getProductType()) {
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
		}else if(1 == BusiUtil.getProductType()){
			findViewById(R.id.branch).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.supplier)).setShowline(true);
		}
		
		listLayout = (LinearLayout)findViewById(R.id.listView);
		itemViews = new ArrayList<>();
		// Clears rows from an earlier load, because initView can run more than once.
		listLayout.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
		
		// unitEWholesalePriceView is false here, so the reply only stores the inherited state
		// field.
		querySOBState();
		
		canOperate = getIntent().getBooleanExtra("CanOperate", true);

		business = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("进货详细");
		// Write-back starts hidden without PERM_WB or when canOperate is false; initFormData sets
		// its final visibility once the bill data arrives.
		if(canOperate){
			initTitleMenu();
			if(!BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_WB)){
				findViewById(R.id.delete_buy).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}
		
		buyId = getIntent().getStringExtra("BuyId");
		
		try{
			// The reply is handled in handle() under the action name
			// "SaleAndStorageBusiness.queryBuyById", which calls initFormData.
			business.queryBuyById(buyId,"");
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		FormEditText buyNoEdit = (FormEditText)findViewById(R.id.buyNo);
		// Tapping the bill-number row copies the text the buyNo field shows at that moment.
		findViewById(R.id.ll_buy_no).setOnClickListener(v -> copyBuyNo(buyNoEdit, v));

	}

	private void copyBuyNo(FormEditText buyNoEdit, View v) {
		AndroidUtil.showToast("复制单号成功");
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setPrimaryClip(ClipData.newPlainText("Label", buyNoEdit.getText()));
	}

	private void initTitleMenu(){
		boolean isAdd = false;
		// Labels and listeners are kept in two parallel lists in the same order, so each label
		// must be added together with its listener. isAdd only records that at least one entry
		// exists, and the menu button is set only then.
		List<OnClickListener> list = new LinkedList<>();
		List<String> listStr = new LinkedList<>();
		if(BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_PRINT)){
			listStr.add("打印");
			isAdd = true;
			list.add(new OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// Until bill data has loaded, the tap does nothing and the popup stays open.
					if(basePriceView != null){
						titleBar.popupWindow.dismiss();
						Intent intent = new Intent(PurchasedDetailActivity.this,PrintPreviewActivity.class);
						intent.putExtra("classType", "PurchasedDetailActivity");
    					intent.putExtra("PrintData", basePriceView.toString());
    					// The preview receives type "3" and the whole bill JSON as a string.
    					intent.putExtra("Type", "3");
    					startActivity(intent);
					}
				}
			});
		}
		
		if(BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_SEND_BILL)){
			if(!isAdd){
				isAdd = true;
			}
			listStr.add("发送");
			list.add(v -> sendBill(v));
		}
		// Stock-in is offered only when the "WriteBack" extra, "0" by default, is "0", inventory
		// IO is open, the product type is not 2 and PERM_ADD is granted on inMenuId.
		String writeBack = "0";
		if (getIntent().hasExtra("WriteBack")) {
			writeBack = getIntent().getStringExtra("WriteBack");
		}
		if(BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_ADD)
				&& writeBack.equals("0") && UserLoginInfo.getInstances().getIsOpenIO()
				&& 2 != BusiUtil.getProductType()){
			if(!isAdd){
				isAdd = true;
			}
			listStr.add("入库");
			list.add(v -> goToStockIn(v));
		}
		if(BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_ADD)) {
			if(!isAdd){
				isAdd = true;
			}
			listStr.add("复制新增");
			list.add(v -> copyAdd(v));
		}
		
		if(isAdd)
			titleBar.setBtnRightThird(R.drawable.title_more_btn, list, listStr,"更多");
	}

	private void sendBill(View v) {
		// While LoginActivity.login_flag is set, sharing is refused with a toast and the popup
		// stays open.
		if(LoginActivity.login_flag){
			AndroidUtil.showToastMessage(this, getString(R.string.can_not_share_tip), 1);
		}else{
			titleBar.popupWindow.dismiss();
			// The supplier and bill-number values are the ones captured in initFormData; before
			// the bill loads they are empty strings.
			Intent intent = new Intent(baseAct,SendBillActivity.class);
			intent.putExtra("BusiId", buyId);
			intent.putExtra("ClientName", supplierName);
			intent.putExtra("ClientId", supplierId);
			intent.putExtra("BuyNo", buyNo);
			intent.putExtra("classType", "PurchasedDetailActivity");
			startActivity(intent);
		}
	}

	/**
	 * 复制新增方法
	 * @param v
	 */
	private void copyAdd(View v) {
		// Checks run in order: editing allowed, warehouse not stopped, warehouse not locked. When
		// all pass, the popup closes, the flag is set and the SOB query runs; its reply opens
		// BuyAdd with this BuyId.
		if(!LoginActivity.IsCanEditData){
        	AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
        	return;
        }
        
        if (quantityViewTwo) {
        	alert("仓库" + quantityViewOne + "已停用","知道了",null);
        	return;
        }
        
        if (lockedFlag.equals("1") && BusiUtil.getProductType() != 2){
        	// "快速解锁" sends the unlock request. Its success reply in handle sets the flag and
        	// re-queries the SOB state, so copy-add carries on after the unlock without another
        	// tap.
        	confirm("原单据中的仓库" + quantityViewOne + "正在盘点，请解锁该仓库后再进行此操作！","快速解锁","知道了", new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					try {
						business.updateWarehouseLockState(warehouseId, quantityViewOne, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			},null);
        	return;
        }
		
		titleBar.popupWindow.dismiss();
		unitEWholesalePriceView = true;
		querySOBState(); 
	}

	private void goToStockIn(View v) {
		if(!LoginActivity.IsCanEditData){
        	AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
        	return;
        }
		
		titleBar.popupWindow.dismiss();
		// -1 means the bill has not loaded yet. States 1 and 2 open stock-in; any other state
		// shows a toast.
		if (-1 == ioState) {
			AndroidUtil.showToast(getResources().getString(R.string.data_loading_tip));
		}else if (1 == ioState || 2 == ioState){
			Intent intent = new Intent();
			intent.putExtra("isFromBillAdd", true);
			// With an existing ioId, the detail of that IO record opens with BusiType "1";
			// otherwise the in-list opens. Request code 12 lets onActivityResult reload the bill
			// afterwards.
			if (StringUtil.isStringNotEmpty(ioId)) {
				intent.setAction(WiseActions.IONotInDetail_Action);
				intent.putExtra("IOId", ioId);
				intent.putExtra("BusiType", "1");
			}else {
				intent.setAction(WiseActions.IOInList_Action);
			}
			startActivityForResult(intent, 12);
		}else {
			AndroidUtil.showToast(getResources().getString(R.string.no_product_can_io_in_tip));
		}
	}

	
	/**
	 * 加载初始化数据
	 */
	public void initFormData(BusinessData data) throws JSONException{
		// basePriceView must be assigned first, because every later step, refreshImage included,
		// reads from it.
		basePriceView = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		
		ioId = basePriceView.getString("IOId");
		// Replaces the -1 sentinel, so goToStockIn stops showing the loading toast.
		ioState = StringUtil.StringToInt(basePriceView.getString("IOState"));
		realTimeIoFlag = basePriceView.getInt("IsRealTimeIO");
		
		JSONArray jsonArray = basePriceView.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		
		// Cleared before the refill so a reload does not duplicate rows.
		listData.clear();
		for(int i=0;i<jsonArray.length();i++){
			JSONObject obj = jsonArray.getJSONObject(i);
			Map<String,Object> map = new HashMap<>();
			Iterator it = obj.keys();
			while(it.hasNext()){
			  String key = (String) it.next();
			  map.put(key, StringUtil.objectToDoubleString(obj.get(key)));
			}
			listData.add(map);
		}

		buyNo = basePriceView.getString(PurchasedModifyDataAdapter.PARAM_BuyNo);

		((FormEditText)findViewById(R.id.buyNo)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));
		((FormEditCanRunText)findViewById(R.id.branch)).setText(basePriceView.getString("WarehouseBranchName"));
		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_WarehouseName));
		supplierName = basePriceView.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
		supplierId = basePriceView.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
		
		((FormEditText)findViewById(R.id.supplier)).setText(supplierName);

		if(basePriceView.has("IsOpenTaxRate")){
			taxRateOpen = basePriceView.getString("IsOpenTaxRate");
		}
		
		String taxAmt = "0";
		lockedFlag = basePriceView.getString("IsLocked");
		warehouseId = basePriceView.getString("WareHouseId");
		quantityViewTwo = BusiUtil.getValue(basePriceView,"WarehouseIsStop").equals("1");
		// Read back from the warehouse view after its text is set, so it equals the displayed
		// warehouse name.
		quantityViewOne = ((FormEditCanRunText)findViewById(R.id.warehouse)).getText();
		if(basePriceView.has(PurchasedModifyDataAdapter.PARAM_TaxAmt)){
			taxAmt = basePriceView.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt);
		}
		
		if(StringUtil.isStringEmpty(taxRateOpen)){ //未返回税率开关时，只在税额不为0时显示税额
			if(StringUtil.isStringNotEmpty(taxAmt) && (StringUtil.strToDouble(taxAmt) != 0)){
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.otherFee)).setHeight(2);
			}else{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}else{
			// With the switch returned, tax shows when the switch is "1" or the amount is nonzero;
			// for example, switch "0" with tax "12.5" still shows it.
			if("1".equals(taxRateOpen) || (0 != StringUtil.strToDouble(taxAmt))){
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.otherFee)).setHeight(2);
			}else{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}
		String buyOrderNo = BusiUtil.getValue(basePriceView,"BuyOrderNo");
		// The order number wins; the lend number is used only when there is no order number. With
		// neither, the field's visibility is not changed.
		if (StringUtil.isStringNotEmpty(buyOrderNo)){
			findViewById(R.id.buyOrderNo).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.buyOrderNo)).setText(buyOrderNo);
		}else {
			String lendNo = BusiUtil.getValue(basePriceView,"LendNo");
			if (StringUtil.isStringNotEmpty(lendNo)) {
				findViewById(R.id.buyOrderNo).setVisibility(View.VISIBLE);
				((FormEditText) findViewById(R.id.buyOrderNo)).setText(lendNo);
			}
		}
		String otherFee = "";
		if(basePriceView.has(PurchasedModifyDataAdapter.PARAM_OtherFee)){
			otherFee = basePriceView.getString(PurchasedModifyDataAdapter.PARAM_OtherFee);
		}
		((FormEditText)findViewById(R.id.otherFee)).setText(StringUtil.parseMoneyStrToDecimal(otherFee));
		((FormEditText)findViewById(R.id.fareceAmt)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText)findViewById(R.id.realAmt)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_RealPayAmt));
		((FormEditText)findViewById(R.id.busiDate)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_BuyDate).substring(0, 10));
		((FormEditText)findViewById(R.id.account)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_AccountName));
		((FormEditText)findViewById(R.id.operUser)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
		((FormEditText)findViewById(R.id.createUser)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(basePriceView.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark)));
		
		writeBackFlag = basePriceView.getString(PurchasedModifyDataAdapter.PARAM_WriteBack);
		// Write-back is offered only when the bill is not yet written back, the screen was not
		// opened with a "ReceivePay" extra, canOperate is true and PERM_WB is granted.
		if("0".equals(writeBackFlag) && !getIntent().hasExtra("ReceivePay") && canOperate && BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_WB)){
			findViewById(R.id.delete_buy).setOnClickListener(this);
			findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}

		billState = basePriceView.getString(PurchasedModifyDataAdapter.PARAM_BillState);
		// BillState "2" shows the all-returned icon for the whole bill and also suppresses the
		// per-row return icons in loadNextPage. Other states do not hide the icon here.
		if("2".equals(billState)){
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
		}
		
		/**
		 * 开始加载第一页数据
		 */
		pageIndex = 0;
		// The field is the product list; the local listLayout declared below refers to the
		// return-record list.
		this.listLayout.removeAllViews();
		loadNextPage();
		
		/**
		 * 加载退货记录
		 */
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.returnBuy);
		listLayout.removeAllViews();
		// Each return opens BuyReturnDetail with its ReturnId and canOperate; only the first row
		// has no separator line.
		if(basePriceView.has("ReturnList") && basePriceView.getJSONArray("ReturnList").length() > 0){
			JSONArray returnArray = basePriceView.getJSONArray("ReturnList");
			int len = returnArray.length();
			for(int i = 0;i<len;i++){
				JSONObject returnObj = returnArray.getJSONObject(i);
				
				CommonItemView view = new CommonItemView(baseContext,null);
				String returnDate = returnObj.getString("ReturnDate");
				String returnNo = returnObj.getString("ReturnNo");
				final String returnId = returnObj.getString("ReturnId");
				if(i == 0){
					view.setShowLine(false);
				}
				
				view.setText(returnNo, returnDate);
				view.setMainOnclickListener(new OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent();
						intent.putExtra("ReturnId", returnId);
						intent.putExtra("CanOperate", canOperate);
						intent.setAction(WiseActions.BuyReturnDetail_Action);
						baseContext.startActivity(intent);
					}
				});
				listLayout.addView(view);
			}
			findViewById(R.id.ll_returnBuy).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_returnBuy).setVisibility(View.GONE);
		}
		// Both values feed the write-back permission check in onClick, and createUserId also goes
		// into the upload BusiInfo.
		createUserId = BusiUtil.getValue(basePriceView,"CreateUserId");
		buyUser = BusiUtil.getValue(basePriceView,"BuyUser");
		// refreshImage reads writeBackFlag, so it must run after writeBackFlag is assigned above.
		refreshImage();
	}

	/**
	 * Runs again after an upload with the new path. The click listener captures url at call time,
	 * so the method must run again whenever the path changes.
	 */
	private void refreshImage() {
		String url = BusiUtil.getValue(basePriceView,"BusiFilePath");
		ImageView imageView = findViewById(R.id.aa_photo);
		TextView tv_pic = findViewById(R.id.tv_pic);
		if(StringUtil.isStringNotEmpty(url)){
			AsyncImageLoader.loadImageByPicasso(imageView, url, R.drawable.no_photo, this);
			tv_pic.setText("查看详情");
		}else{
			tv_pic.setText("上传纸质单据");
		}
		findViewById(R.id.rl_image_remark).setOnClickListener(v -> onImageRemarkClick(url, v));

		//没有图片时，以下情况隐藏此模块，不影响其它信息显示：
		//1、已冲销
		//2、产品类型为2
		//3、非在线模式
		if (StringUtil.isStringNotEmpty(url)){
			findViewById(R.id.ll_image_remark).setVisibility(View.VISIBLE);
		}else if (writeBackFlag.equals("1") || 2 == BusiUtil.getProductType() || !BusiUtil.isOnlinePattern()){
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
		}
	}

	/**
	 * Checks run in order: online mode, then PERM_ADD (needed only when there is no image to
	 * view), then editing allowed. An existing image opens the preview with download enabled;
	 * otherwise the upload pad opens for this bill.
	 */
	private void onImageRemarkClick(String url, View v) {
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.notOnline_pattern), 0);
			return;
		}
		if(!BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_ADD) && StringUtil.isStringEmpty(url)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 0);
			return;
		}
		if(!LoginActivity.IsCanEditData){
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
			return;
		}
		if(StringUtil.isStringNotEmpty(url)){
			Intent intent = new Intent(this,PreviewImageActivity.class);
			intent.putExtra("ImageUrl", url);
			intent.putExtra("CanDownload",true);
			startActivity(intent);
		}else{
			BusiInfo info = new BusiInfo(buyId, buyNo, BusiUtil.getValue(basePriceView,"BranchId"), createUserId);
			imageUploadUtil.setBusiInfo(info);
			imageUploadUtil.showContextPad();
		}
	}

	@Override
	public void handle(Object obj,MessageType type) {
		try{
			if(obj instanceof BusinessData){
				BusinessData data = (BusinessData)obj;
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("SaleAndStorageBusiness.queryBuyById".equals(data.getActionName())){
						initFormData(data);
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())){
						// Tells a copy-add request apart from a plain state refresh.
						if(unitEWholesalePriceView){
							getSOBState(data);
							unitEWholesalePriceView = false;
						}else{
							state = data.getData().getInt(BusinessData.PARAM_DATA);
						}
					}else if("ACT_Buy_WriteBackBuy".equals(data.getActionName())){
						AndroidUtil.showToastMessage(this, data.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						// Marks the list to reload once, and onRestart reads the same flag to
						// reload this bill. setResult(1) reports the write-back to the caller.
						BaseListActivity.isRunReloadOnce = true;
						setResult(1);
						findViewById(R.id.delete_buy).setVisibility(View.GONE);
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(data.getActionName())){
						unitEWholesalePriceView = true;
						querySOBState();
					}
				}else{
					String msg = data.getData().getString(BusinessData.RP_Message);
					if("ACT_Buy_WriteBackBuy".equals(data.getActionName()) && msg.contains("锁")){
						AndroidUtil.showToastMessage(this, msg, Toast.LENGTH_LONG);
					}else {
						unitEWholesalePriceView = false;
						super.sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the state, then opens BuyAdd with this BuyId only if the inherited canChangeStore
	 * check passes.
	 */
	public void getSOBState(BusinessData data)throws JSONException{
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if(canChangeStore(this,false)){
			Intent intent = new Intent();
			intent.setAction(WiseActions.BuyAdd_Action);
			intent.putExtra("BuyId", buyId);
			startActivity(intent);
		}
	}
	
	private void refreshLoadMore(){
		if(hasNext){
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
	@SuppressLint("SetTextI18n")
	private void loadNextPage(){
		pageIndex = pageIndex + 1;
		int end = pageIndex * Page_Size;
		int len = listData.size();

		if(len <= end){
			end = len;
			hasNext = false;
		}else{
			hasNext = true;
		}
		refreshLoadMore();
		
		View v = null;
		for(int i = (pageIndex - 1) * Page_Size ; i < end;i++){
			v = this.getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			itemViews.add(v);
			Map<String,Object> data = listData.get(i);
			// Only the first row of the whole list hides its top line.
			if(i == 0){
				v.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			String productForm = "";
			if (data.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)) {
				productForm = String.valueOf(data.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}

			String propertyName = "";
			if (data.containsKey("PropertyList")) {
				propertyName = BusiUtil.formatPropertyList(data.get("PropertyList").toString());
			}

			TextView productName = (TextView) v.findViewById(R.id.productName);
			// Joins the name with "/form" and "/properties" when those are not empty.
			productName.setText(String.valueOf(data.get(SaleModifyDataAdapter.PARAM_ProductName)) +
					(StringUtil.isStringEmpty(productForm) ? "" : ("/" + productForm)) +
					(StringUtil.isStringEmpty(propertyName) ? "" : ("/" + propertyName)));

			TextView productId = (TextView) v.findViewById(R.id.product_id);
			String product_id = data.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			productId.setText(product_id);
			((TextView)v.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(data.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString(),MoneyDecimalDigits));
			((TextView)v.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(data.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString(),
					MoneyDecimalDigits));
			double buyCount = StringUtil.strToDouble(data.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString());
			String buyStr = StringUtil.getCountByUnit(buyCount, data.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			String buyRemark = BusiUtil.getValueFromMap(data, "BuyRemark");
			if (StringUtil.isStringNotEmpty(buyRemark)){
				v.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			String snManage = BusiUtil.getValueFromMap(data, "SNManage");
			if (StringUtil.isStringNotEmpty(snManage)){
				if ("1".equals(snManage)) {
					v.findViewById(R.id.tv_sn).setVisibility(View.VISIBLE);
				}
			}
			// NoReturnCount defaults to buyCount. With buyCount 10: 4 shows the partly-returned
			// icon, 0 shows the all-returned icon and 10 shows no icon. Both icons are suppressed
			// when BillState is "2".
			double countForReal = BusiUtil.getValueFromMap(data, PurchasedModifyDataAdapter.PARAM_NoReturnCount,(double)buyCount);
			ImageView img1 = (ImageView)v.findViewById(R.id.state_img);
			if(countForReal != 0 && countForReal < buyCount && !"2".equals(billState)){
				img1.setImageResource(R.drawable.has_return_icon);
				img1.setVisibility(View.VISIBLE);
			}else if(countForReal == 0 && !"2".equals(billState)){
				img1.setImageResource(R.drawable.all_return_icon);
				img1.setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.state_img).setVisibility(View.GONE);
			}
			double alreadyIOCount = StringUtil.strToDouble( data.get(PurchasedModifyDataAdapter.PARAM_AlreadyIOCount).toString());
			// The IO tag appears only when AlreadyIOCount is present and differs from buyCount, IO
			// is open, the product type is not 2 and the bill has no LendId. 0 shows the
			// not-stocked-in tip; a partial count such as 3 of 10 shows the stocked-in tip.
			if (StringUtil.isStringNotEmpty(data.get(PurchasedModifyDataAdapter.PARAM_AlreadyIOCount).toString())
					&& (alreadyIOCount != buyCount) && UserLoginInfo.getInstances().getIsOpenIO() && BusiUtil.getProductType() != 2
					&& StringUtil.isStringEmpty(BusiUtil.getValue(basePriceView,"LendId"))) {

				LinearLayout ll_io_state = v.findViewById(R.id.ll_io_state);

				ll_io_state.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				if (0.0 == alreadyIOCount){
					v.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.not_io_in_tip));
				}else {
					v.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.has_io_in_tip));
				}
			}
			((TextView)v.findViewById(R.id.count)).setText(buyStr + StringUtil.replaceNullStr((String) data.get(SaleModifyDataAdapter.PARAM_ProductUnitName)));
			// The listener captures this row's map and product id.
			v.findViewById(R.id.item_main).setOnClickListener(v1 -> openProductDetail(data, product_id, v1));
			listLayout.addView(v);
		}
	}

	/**
	 * Passes the bill id, type "1", the detail row's Id, the product id, the tax switch, the
	 * real-time IO flag and the row remark.
	 */
	private void openProductDetail(Map<String, Object> data, String product_id, View v1) {
		Intent intent = new Intent();
		intent.putExtra("BillId", buyId);//单据id
		intent.putExtra("Type", "1");//1为进货
		intent.putExtra("BusiDetailId", data.get(PurchasedModifyDataAdapter.PARAM_Id).toString());//单据明细id
		intent.putExtra("ProductId", product_id);//商品id
		intent.putExtra("IsOpenTaxRate", taxRateOpen);
		intent.putExtra("IsOpenIO", realTimeIoFlag);
		intent.putExtra("BuyRemark", BusiUtil.getValueFromMap(data, "BuyRemark"));
		intent.setAction(WiseActions.BuyDetailProduct_Action);
		startActivity(intent);
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		int id1 = v.getId();
		if(id1 == R.id.more_btn){
			Button moreBtn = (Button)findViewById(R.id.more_btn);
			LinearLayout moreLayout = (LinearLayout)findViewById(R.id.more_info);
			
            moreLayout.setVisibility(View.VISIBLE);
            moreBtn.setVisibility(View.GONE);
        }else if(id1 == R.id.delete_buy){
        	if(!BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPerm(createUserId, buyUser)){
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm_writeback), Toast.LENGTH_SHORT);
			}else if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
			}else{
				if(canChangeStore()){
					confirm(getString(R.string.close_bill_tip),(dialog, which)-> writeBackBuy(dialog,which));
				}
			}
        }else if(id1 == R.id.load_more){
        	loadNextPage();
        }
	}

	/**
	 * The reply is handled in handle() as "ACT_Buy_WriteBackBuy".
	 */
	private void writeBackBuy(DialogInterface dialog, int which) {
		try{
			business.writeBackBuy(buyId);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the upload helper first, with a callback that stores a new image
		// path.
		imageUploadUtil.onActivityResult(requestCode, resultCode, data, (image_url,tempfile)-> onImageUploaded(image_url,tempfile));
		// Code 12 is the stock-in screen started by goToStockIn; a result of 12 reruns initView to
		// reload everything.
		if (requestCode == 12 && resultCode == 12){
			this.initView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onImageUploaded(String image_url, String tempfile) {
		try {
			// Writing the path into basePriceView lets refreshImage show the photo and bind the
			// preview to the new url.
			basePriceView.put("BusiFilePath", image_url);
			refreshImage();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		// The flag is cleared before the query so the reload happens once; the SOB state is
		// re-queried on every restart.
		if(BaseListActivity.isRunReloadOnce){
			BaseListActivity.isRunReloadOnce = false;
			
			try{
				business.queryBuyById(buyId,"");
			}catch(JSONException ex){
				ex.printStackTrace();
			}
		}
		
		super.onRestart();
		querySOBState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//注册加速度传感器监听
		if(sensorManager != null){
			// sensorManager is inherited; when it is null, no registration happens. The listener
			// is removed in onStop.
			sensorManager.registerListener(sensorEventListener,  
				        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				        SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null){  
            sensorManager.unregisterListener(sensorEventListener);
        } 
	}
	
	/**
	 * Opens the help page for the purchase-detail module; it is reached only through the shake
	 * message.
	 */
	public void shakeAction(){
		Intent intent = new Intent();  
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_Detail);
		startActivity(intent);  
	}
}
