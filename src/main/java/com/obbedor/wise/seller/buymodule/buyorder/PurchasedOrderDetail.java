/*
 * Shows one purchase order, looked up by the BuyId extra of the launching intent, and offers the
 * actions that its audit, transfer and write-back state allow. initPage sends the order query, and
 * handle routes each server reply by action name. The order reply fills the form through
 * initFormData, audit and close replies update the buttons, and a SOB-state reply is either stored
 * or, after a copy request, opens the add screen. Detail rows are parsed into listData and drawn
 * fifteen at a time by loadNextPage. Screens opened with request code 100 that return result 1
 * cause a full reload.
 */
package com.obbedor.wise.seller.buymodule.buyorder;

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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillDetailUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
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

/**
 * onClick serves as the click listener for the audit, transfer, load-more and close buttons and
 * dispatches on the view id.
 */
public class PurchasedOrderDetail extends BaseActivity implements OnClickListener{

	/**
	 * Holds the detail rows of the current order, one map per row, with each value passed through
	 * StringUtil.objectToDoubleString; initFormData replaces the list on every reply.
	 */
	public 	List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();
	/**
	 * True while listData still has rows beyond the pages drawn so far; updateLoadMoreVisibility
	 * shows or hides the load-more button from it.
	 */
	public  boolean hasNext = false;
	public  static final int Page_Size = 15;
	BuyOrderBusiness buyOrderBusiness = null;
	List<View> itemViews = null;
	JSONObject cachedJson = null;//缓存
	String buyId = "";
	/**
	 * Holds the order object from the last successful query reply and stays null until then, which
	 * is why the print entry checks it. The upload callback also writes the new file path into it.
	 */
	JSONObject orderData = null;
	String supplierName = "";
	String supplierId = "";
	String buyNo = "";
	LinearLayout listLayout = null;
	/**
	 * Counts the pages already drawn, with 0 meaning none; loadNextPage increments it before
	 * drawing.
	 */
	int pageIndex = 0;
	
	/**
	 * Comments in initFormData mark "0" as unaudited and any other value as audited. It is set
	 * from the reply and then flipped locally by toggleAuditState.
	 */
	String auditState = "";
	String isOpenTaxRate = "";
	/**
	 * Comments in initFormData mark "0" as not transferred, "1" as partially transferred and "2"
	 * as fully transferred to a purchase.
	 */
	String billState = "";
	/**
	 * Acts only on what == 10, and does nothing while IsOpenHelpPage is true; the handler is given
	 * to the sensor listener built in onCreate.
	 */
	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what){
				case 10:
					if(!IsOpenHelpPage)
						shakeAction();
					break;
			}
		}
	};
	private String tag = "PurchasedOrderDetail";
	private TitleBarView titleBar = null;
	/**
	 * Only copyNewOrder sets this, just before it sends a SOB-state query, so that handle sends
	 * that reply to getSOBState. The flag is cleared after that reply and after any failed reply.
	 */
	private boolean sobStatePending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener has to exist before onResume registers it with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.purchased_order_detail);
		initPage();
	}

	/**
	 * Hold the creator and buyer ids of the order, set at the end of initFormData; the close
	 * permission check and the image upload info use them.
	 */
	private String createUserId;
    private String buyUser;
	private void initViews() {
		// Without view permission for the order menu the activity is finished, and a toast tells
		// the user why.
		if(!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		listLayout = (LinearLayout) findViewById(R.id.listView);
		findViewById(R.id.audit_btn).setOnClickListener(this);
		findViewById(R.id.turn_buy).setOnClickListener(this);
		itemViews = new ArrayList<>();
	}

	/**
	 * The order of steps matters: initViews has to run first because listLayout is used on the
	 * next line, and buyOrderBusiness has to exist before the order query.
	 */
	private void initPage() {
		initViews();
		
		listLayout.removeAllViews();
		
		findViewById(R.id.load_more).setOnClickListener(this);
		
		// sobStatePending is still false here, so handle only stores the returned state, which
		// later isCanDoBusi checks read.
		querySOBState(); 
		
		buyOrderBusiness = new BuyOrderBusiness(this);  
		
		titleBar = findViewById(R.id.titleBar);  
		titleBar.setTitle("进货订单详细");
		this.initMoreMenu();
		
		if(!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_WB)){
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}
		
		Intent it = getIntent();
		buyId = it.getStringExtra("BuyId");
        try {
			// This only sends the request; the form is filled when handle receives the matching
			// reply.
			buyOrderBusiness.queryBuyOrderById(buyId,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // For product types other than 0 and 51 the close button reads as "void"; handle uses the
        // same split to pick its success toast.
        if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51){
            ((TextView)findViewById(R.id.tv_close)).setText("作废");
        }
        FormEditText buyNo = findViewById(R.id.buyNo);
		// The lambda reads the order-number field at click time, so it copies the number the reply
		// filled in.
		findViewById(R.id.ll_buy_no).setOnClickListener(v->copyBuyNo(buyNo,v));
	}
	
	/**
	 * The local buyNo is the view and shadows the String field of the same name; the clip takes
	 * the text that the view shows.
	 */
	private void copyBuyNo(FormEditText buyNo, View v) {
		AndroidUtil.showToast("复制单号成功");
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData mClipData = ClipData.newPlainText("Label", buyNo.getText());
		cmb.setPrimaryClip(mClipData);
	}

	/**
	 * Builds the title-bar overflow menu from two parallel lists, labels in strsFun and actions in
	 * functions, which have to stay in the same order. The button is added only when at least one
	 * entry passed its permission check.
	 */
	private void initMoreMenu() {
		List<OnClickListener> functions = new LinkedList<>();
		List<String > strsFun = new LinkedList<>();

		boolean hasMore = false;

		if(BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_PRINT)) {
			hasMore = true;
			strsFun.add("打印");
			functions.add(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The print preview gets the whole order JSON, so printing does nothing until
					// the order reply has arrived.
					if(null != orderData ) {
						titleBar.popupWindow.dismiss();
						Intent it = new Intent(PurchasedOrderDetail.this, PrintPreviewActivity.class);
						it.putExtra("classType", "PurchasedOrderDetail");
						it.putExtra("PrintData",orderData.toString());
						it.putExtra("Type","10");
						startActivity(it);
					}
				}
			});
		}
		
		if(BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_ADD )) {
			hasMore = true;
			strsFun.add("复制新增");
			functions.add(v->copyNewOrder(v));
		}

		if(hasMore)
			titleBar.setBtnRightThird(R.drawable.title_more_btn, functions, strsFun , "更多");
	}

	/**
	 * Copying first checks that the SOB is editable, then asks the server for the SOB state. The
	 * flag is set before the query so that the reply reaches getSOBState.
	 */
	private void copyNewOrder(View v) {
		if(!LoginActivity.IsCanEditData)
			AndroidUtil.showToastMessage(PurchasedOrderDetail.this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
		else {
			titleBar.popupWindow.dismiss();
			sobStatePending = true;
			querySOBState();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The upload helper sees every result first; its callback stores the uploaded file path.
		imageUploadUtil.onActivityResult(requestCode, resultCode,
				data, (items, itemsImgPath) -> onImageUploaded(items, itemsImgPath));
		// editOrder, turnToPurchase and openReturnBuyDetail all use code 100. Result 1 means the
		// data changed, so rows, pages and the transfer list are cleared and the order is queried
		// again.
		if(requestCode == 100 && resultCode == 1){
			listData.clear();
			pageIndex = 0;
			listLayout.removeAllViews();
			LinearLayout returnBUy = (LinearLayout) findViewById(R.id.returnBuy);
			returnBUy.removeAllViews();
			try {
				buyOrderBusiness.queryBuyOrderById(buyId,"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
            // Passes result 1 on to the caller of this screen.
            setResult(1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the new path into orderData so that refreshImageSection and later print or edit
	 * intents see it without a new query.
	 */
	private void onImageUploaded(String items, String itemsImgPath) {
		try {
			orderData.put("BusiFilePath", items);
			refreshImageSection();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the whole screen from one query reply, so it can run again after edits. The list,
	 * page count, row views and layout are reset first; without this, rows from the previous load
	 * would remain.
	 */
	public void initFormData(BusinessData bd) throws JSONException {
		listData = new ArrayList<Map<String,Object>>();
		pageIndex = 0;
		listLayout.removeAllViews();
		itemViews.clear();
		orderData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray juArray = orderData.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		for(int i =0;i<juArray.length();i++){
			JSONObject jo = juArray.getJSONObject(i);
			Map<String, Object> obj = new HashMap<String, Object>();
			for(Iterator<String> it = jo.keys();it.hasNext();){
				String key = it.next();
				// Each value is stored as a string, which is why the row code later calls toString
				// on these values.
				obj.put(key, StringUtil.objectToDoubleString(jo.get(key)));
			}
			listData.add(obj);
		}
		buyNo = orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo);
		((FormEditText)findViewById(R.id.buyNo)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));
		supplierName = orderData.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
		supplierId = orderData.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
		((FormEditText)findViewById(R.id.supplier)).setText(supplierName);

		branchId = BusiUtil.getValue(orderData, PurchasedModifyDataAdapter.PARAM_BranchId);
		String branchName = BusiUtil.getValue(orderData, PurchasedModifyDataAdapter.PARAM_BranchName);
		// An order without a branch falls back to the branch of the logged-in user, labeled as the
		// head store.
		if(StringUtil.isStringEmpty(branchId)) {
			branchId = UserLoginInfo.getInstances().getBranchId();
			branchName = "总店";
		}

		// The branch row is shown only for product type 1.
		if(1 == BusiUtil.getProductType()){
			((FormEditCanRunText)findViewById(R.id.branch)).setText(branchName);
			findViewById(R.id.branch).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.supplier)).setShowline(true);
		}

		String taxAmt = "0";
		if(orderData.has("IsOpenTaxRate"))
			isOpenTaxRate = orderData.getString("IsOpenTaxRate");
		if(orderData.has(PurchasedModifyDataAdapter.PARAM_TaxAmt))//检测是否有该字段
			taxAmt = orderData.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt);

		// The tax row follows two rules. Without an IsOpenTaxRate value it shows only a nonzero
		// amount. With a value it is hidden only when the flag is not "1" and the amount is zero.
		// For example, flag "0" with tax "5" shows the row, flag "1" with tax "0" shows it, and
		// flag "0" with tax "0" hides it.
		if(StringUtil.isStringEmpty(isOpenTaxRate)){
			if(StringUtil.isStringNotEmpty(taxAmt) && StringUtil.strToDouble(taxAmt) != 0){
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
		}else{
			if(!"1".equals(isOpenTaxRate) && 0 == StringUtil.strToDouble(taxAmt)){
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}else{
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
		}

		String otherFee = "";
		if(orderData.has(PurchasedModifyDataAdapter.PARAM_OtherFee))//检测是否有该字段
			otherFee = orderData.getString(PurchasedModifyDataAdapter.PARAM_OtherFee);
		((FormEditText)findViewById(R.id.otherFee)).setText(StringUtil.parseMoneySplitEdit(otherFee,MoneyDecimalDigits));
		((FormEditText)findViewById(R.id.fareceAmt)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText)findViewById(R.id.busiDate)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyDate).substring(0,10));
		((FormEditText)findViewById(R.id.operUser)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
		((FormEditText)findViewById(R.id.createUser)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(orderData.getString(PurchasedModifyDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(orderData.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark)));
		
		billState = orderData.getString(PurchasedModifyDataAdapter.PARAM_BillState);
		// A fully transferred order shows the stamp icon and hides the action buttons.
		if("2".equals(billState)){//全部转进货
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
		}else{
			findViewById(R.id.all_return_icon).setVisibility(View.GONE);
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
		}
		writeBackState = BusiUtil.getValue(orderData, SaleModifyDataAdapter.PARAM_WriteBack);
		auditState = BusiUtil.getValue(orderData, "AuditState");
		
		// billState and writeBackState have to be set before this call, because the state icon and
		// pending count of each row read them.
		loadNextPage();
		
		auditState = BusiUtil.getValue(orderData, "AuditState");
		// Close is offered only when the order is not written off, the user has write-back
		// permission and the order is not fully transferred.
		if ("0".equals(writeBackState) && BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_WB) && !billState.equals("2")) {
			findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_buy).setOnClickListener(this);
		} else {
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}

		// The buttons follow the state. Unaudited gives Edit and Audit, audited and untransferred
		// gives Unaudit and Transfer, partially transferred keeps only Transfer, and fully
		// transferred or written off hides the row. onClick reads auditState the same way, and any
		// other writeBackState leaves the row as set above.
		if("0".equals(writeBackState)){//未做废
			findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
			
			Button  btnAudit = (Button) findViewById(R.id.audit_btn);
			Button  btnTurn = (Button) findViewById(R.id.turn_buy);
			btnAudit.setVisibility(View.VISIBLE);
			btnTurn.setVisibility(View.VISIBLE);
			if("0".equals(auditState)) {//未审核
				btnAudit.setText("编辑");
				btnTurn.setText("审核");
			} else  {//已审核
				if("0".equals(billState)) {//未转进货
					btnAudit.setText("反审核");
					btnTurn.setText("转进货");
				}else if ("1".equals(billState)) {//部分转货
					btnAudit.setVisibility(View.GONE);
					btnTurn.setText("转进货");
					
				} else if ("2".equals(billState)) {//已转货
					findViewById(R.id.btn_ll).setVisibility(View.GONE);
				}
			}
		} else if("1".equals(writeBackState)) {
			findViewById(R.id.btn_ll).setVisibility(View.GONE);
		}
		
		// Lists the purchases already made from this order; each row keeps its own ids for its
		// permission check and its detail screen.
		if(orderData.has("TurnList") && orderData.getJSONArray("TurnList").length() > 0){
			LinearLayout returnBUy = (LinearLayout) findViewById(R.id.returnBuy);
			returnBUy.removeAllViews();
			JSONArray tlArray = orderData.getJSONArray("TurnList");
			int len = tlArray.length();
			for(int i=0;i<len;i++){
				JSONObject jo = tlArray.getJSONObject(i);
				CommonItemView item = new CommonItemView(baseContext, null);
				// These final locals shadow the fields with the same names, so the click on each
				// row keeps that row's values.
				final String busiDate = jo.getString("BuyDate");
				final String billNo = jo.getString("BuyNo");
				final String buyId = jo.getString("BuyId");
				final String buyUser = jo.getString("BuyUser");
				final String createUserId = jo.getString("CreateUserId");
				final String branchId = jo.getString("BranchId");
				// Only the first linked row is drawn without a separator line.
				if(i==0)
					item.setShowLine(false);
				item.setText(billNo,busiDate);
				item.setMainOnclickListener(v-> openReturnBuyDetail(buyUser,createUserId,branchId,buyId,v));
				returnBUy.addView(item);
			}
			
			findViewById(R.id.ll_returnBuy).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.ll_returnBuy).setVisibility(View.GONE);
		}

		this.createUserId = BusiUtil.getValue(orderData, "CreateUserId");
        this.buyUser = BusiUtil.getValue(orderData, "BuyUser");
		refreshImageSection();
	}

	/**
	 * Opens a linked purchase only if the current user may see bills of that buyer, creator and
	 * branch. Code 100 lets a change made there reload this order.
	 */
	private void openReturnBuyDetail(String buyUser, String createUserId, String branchId, String buyId,View v) {
		if(!BusiUtil.getLocalUserCanLookOtherBill(buyUser, createUserId, branchId)) {
			AndroidUtil.showToastMessage(baseContext, getString(R.string.no_perm_see_bill), Toast.LENGTH_LONG);
			return;
		}
		Intent it = new Intent();
		it.putExtra("BuyId", buyId);
		it.putExtra("CanOperate", true);
		it.setAction(WiseActions.BuyDetail_Action);
		startActivityForResult(it, 100);
	}

	/**
	 * Shows the paper-bill image from BusiFilePath in orderData, or an upload prompt when there is
	 * no path.
	 */
	private void refreshImageSection() {
		String BusiFilePath = BusiUtil.getValue(orderData, "BusiFilePath");
		ImageView imgPic = findViewById(R.id.aa_photo);
		TextView tvPic = findViewById(R.id.tv_pic);
		if(StringUtil.isStringNotEmpty(BusiFilePath)) {
			AsyncImageLoader.loadImageByPicasso(imgPic, BusiFilePath, R.drawable.no_photo, this);
			tvPic.setText("查看详情");
		} else  {
			tvPic.setText("上传纸质单据");
		}
		// The listener keeps the path it had at refresh time, so it is bound again on every
		// refresh, including the one after an upload.
		findViewById(R.id.rl_image_remark).setOnClickListener(v->onImageRemarkClick(BusiFilePath,v));

		if(StringUtil.isStringNotEmpty(BusiFilePath)) {
			findViewById(R.id.ll_image_remark).setVisibility(View.VISIBLE);
		} else {
			// Without an image the area is hidden for orders that are fully transferred or written
			// off, for product type 2 and in offline mode; otherwise its visibility is left
			// unchanged.
			if( billState.equals("2") || writeBackState.equals("1") //如果已经转进货或者作废 则不显示此按钮
					|| BusiUtil.getProductType() == 2
					|| !BusiUtil.isOnlinePattern()) {
				findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The checks run in order: online mode first, then add permission (only when there is no image
	 * to view yet), then whether the SOB is editable. Viewing an existing image therefore still
	 * needs the last check.
	 */
	private void onImageRemarkClick(String BusiFilePath, View v) {
		if(!BusiUtil.isOnlinePattern()) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
			return;
		}
		
		if(!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_ADD) && StringUtil.isStringEmpty(BusiFilePath)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_SHORT);
			return;
		}
		
		if(!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
			return;
		}
		
		if(StringUtil.isStringNotEmpty(BusiFilePath)) {
			Intent intent = new Intent(this,PreviewImageActivity.class);
			intent.putExtra("ImageUrl", BusiFilePath);
			intent.putExtra("CanDownload",true);
			startActivity(intent);
		} else {
			String branchId = BusiUtil.getValue(orderData, "BranchId");
			// The upload info links the file to the id, number, branch and creator of this order.
			BusiInfo busiInfo = new BusiInfo(buyId, buyNo, branchId, createUserId);
			imageUploadUtil.setBusiInfo(busiInfo);
			imageUploadUtil.showContextPad();
		}
	}
	
	private BillDetailUploadImageUtil imageUploadUtil = new BillDetailUploadImageUtil(this, 99,"101");
	
	/**
	 * handle only acts when the reply reports success.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof BusinessData){
				BusinessData bd = (BusinessData) data;
				// A failed reply of any action clears sobStatePending, so that a later plain SOB
				// query isn't taken as a copy request, and shows the server message.
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)){
					String actionName = bd.getActionName();
					if("ACT_BuyOrder_QueryBuyOrderById".equals(actionName)){
						initFormData(bd);
					} else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(actionName)) {
						// A reply that a copy request asked for opens the add screen; any other
						// reply only records the state.
						if(sobStatePending) {
							getSOBState(bd);
							sobStatePending = false;
						} else 
							state = bd.getData().getInt(BusinessData.PARAM_DATA);
					} else if("ACT_BuyOrder_RemoveBuyOrder".equals(actionName)){
						AndroidUtil.showToastMessage(PurchasedOrderDetail.this, (BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51) ?
								"关闭订单成功" : "作废订单成功" , Toast.LENGTH_LONG);
						// A successful close hides the close button and the action row and sets
						// the shared reload flag, so list screens refresh.
						findViewById(R.id.delete_buy).setVisibility(View.GONE);
						findViewById(R.id.btn_ll).setVisibility(View.GONE);
                        BaseListActivity.isRunReloadOnce = true;
					}else if("ACT_BuyOrder_UpdateBuyOrderAuditState".equals(actionName)){
						toggleAuditState();
					}
				}else{
					sobStatePending = false;
					sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips auditState rather than reading the requested value. This matches because the audit
	 * button asks for "0" only when the order is audited, and the transfer button asks for "1"
	 * only when it is unaudited.
	 */
	private void toggleAuditState() {
		Button  btnBack = (Button) findViewById(R.id.audit_btn);
		Button  btnDel = (Button) findViewById(R.id.turn_buy);
		
		if("0".equals(auditState)) {
			auditState = "1";
			btnBack.setText("反审核");
			btnDel.setText("转进货");
			AndroidUtil.showToastMessage(baseContext, "审核成功", Toast.LENGTH_LONG);
		} else {
			auditState = "0";
			btnBack.setText("编辑");
			btnDel.setText("审核");
			AndroidUtil.showToastMessage(baseContext, "反审核成功", Toast.LENGTH_LONG);
		}
		// The same static flag also makes this screen query the order again in onResume.
		BaseListActivity.isRunReloadOnce = true;
	}
	
	/**
	 * Stores the state first, because isCanDoBusi then decides whether the add screen opens with
	 * this BuyId as the order to copy.
	 */
	public void getSOBState(BusinessData bd) throws JSONException {
		state = bd.getData().getInt(BusinessData.PARAM_DATA);
		if(isCanDoBusi()){
			Intent it = new Intent();
			it.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
			it.putExtra("BuyId",buyId);
			startActivity(it);
		}
	}

	private void updateLoadMoreVisibility() {
		if(hasNext)
    		//判断是否要显示加载更多
    		findViewById(R.id.load_more).setVisibility(View.VISIBLE);
    	else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Draws the next page of at most fifteen rows. For 32 rows, the first call draws rows 0–14 and
	 * the second draws 15–29, both with hasNext true. The third call has end 45, so end is cut to
	 * 32, rows 30–31 are drawn and hasNext becomes false. Exactly fifteen rows, or none at all,
	 * give hasNext false on the first call.
	 */
	private void loadNextPage() {
		pageIndex++;
    	int end = pageIndex * Page_Size;
    	int length = listData.size();
    	if(length <= end ){
    		end = length;
			hasNext = false;
    	}else{
			hasNext = true;
		}
		updateLoadMoreVisibility();
    	for(int i=(pageIndex -1)*Page_Size;i<end;i++) {
    		View contactView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
    		itemViews.add(contactView);
    		final Map<String, Object> obj = listData.get(i);
    		// Only the first row of the whole list hides its top line; later pages keep theirs.
    		if(i ==0)
    			contactView.findViewById(R.id.top_line).setVisibility(View.GONE);
    		else
    			contactView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			String productTypeName = "";
    		String property = "";
    		if(obj.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
    			productTypeName = String.valueOf(obj.get(SaleModifyDataAdapter.PARAM_ProductForm));
    		}
    		if(obj.containsKey("PropertyList")) {
    			String propertyListStr = obj.get("PropertyList").toString();
    			property = BusiUtil.formatPropertyList(propertyListStr);
    		}
			((TextView) contactView.findViewById(R.id.productName)).
    			setText(String.valueOf(obj.get(SaleModifyDataAdapter.PARAM_ProductName)) +
						(StringUtil.isStringEmpty(productTypeName)?"":("/"+productTypeName)) +
						(StringUtil.isStringEmpty(property)?"":("/"+property)));
    		
    		if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(obj, "BuyRemark"))){
    			contactView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
    		}

    		// The serial-number tag is shown only when SNManage is exactly "1".
    		if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(obj, "SNManage")) && "1".equals(BusiUtil.getValueFromMap(obj, "SNManage"))) {
    			contactView.findViewById(R.id.tv_sn).setVisibility(View.VISIBLE);
    		}
    		
    		TextView productId = (TextView) contactView.findViewById(R.id.product_id) ;
    		final String pid = obj.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
    		productId.setText(pid);
    		
    		((TextView) contactView.findViewById(R.id.totalAmt)).
    			setText(StringUtil.parseMoneySplitView(obj.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString(), MoneyDecimalDigits));
    		
    		((TextView) contactView.findViewById(R.id.price)).
    			setText(StringUtil.parseMoneySplitView(obj.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString(), MoneyDecimalDigits));
    		
    		double showCount = StringUtil.strToDouble(obj.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString());
    		String isDecimal = obj.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString();
    		String buyCount = StringUtil.getCountByUnit(showCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
    		
    		//获取未转货数字  判断是显示已转货还是未转货
    		double noTurnStorage = StringUtil.strToDouble(obj.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
			ImageView iv = (ImageView) contactView.findViewById(R.id.state_img);
    		// The icon compares the untransferred count with the ordered count when the order is
    		// not fully transferred. For a count of 10, an untransferred count of 4 gives the
    		// partial icon, 0 gives the all-transferred icon, and 10 gives no icon.
    		if (noTurnStorage > 0 && noTurnStorage < showCount && !"2".equals(billState)) {
    			iv.setImageResource(R.drawable.has_buy);
    			iv.setVisibility(View.VISIBLE);
    		} else if (0 >= noTurnStorage && !"2".equals(billState)){
    			iv.setImageResource(R.drawable.all_turn_buy);
    			iv.setVisibility(View.VISIBLE);
    		} else {
    			contactView.findViewById(R.id.state_img).setVisibility(View.GONE);
    		}
    		((TextView) contactView.findViewById(R.id.count)).
    			setText(buyCount + StringUtil.replaceNullStr((String)obj.get(SaleModifyDataAdapter.PARAM_ProductUnitName)));
    
    		//商品详情
    		contactView.findViewById(R.id.item_main).
    		setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	//到商品详情页面
			    	Intent it = new Intent();
			    	// The captured buyId here is the field of this order, unlike the shadowing
			    	// locals in the TurnList loop.
			    	it.putExtra("BillId", buyId);
			    	it.putExtra("BusiDetailId", obj.get(PurchasedModifyDataAdapter.PARAM_Id).toString());
			    	it.putExtra("ProductId", pid);
			    	it.putExtra("IsOpenTaxRate", isOpenTaxRate);
			    	it.putExtra("BuyRemark", obj.get("BuyRemark").toString());
			    	it.putExtra("AuditState", auditState);
			    	it.setAction(WiseActions.BuyOrderDetailProduct_Action);
			    	startActivity(it);
				}
			});
    		
    		// The pending count appears only on orders that are not written off and still have
    		// untransferred quantity, using the same unit formatting as the ordered count.
    		if(writeBackState.equals("0") && noTurnStorage > 0){
    			contactView.findViewById(R.id.ll_noTurnSale).setVisibility(View.VISIBLE);
				TextView tv = contactView.findViewById(R.id.tv_noTurnSaleCount);
    			String unEditTurn = StringUtil.getCountByUnit(noTurnStorage, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
    			String propName = StringUtil.replaceNullStr(BusiUtil.getValueFromMap(obj, "ProductUnitName"));
    			tv.setText(unEditTurn+propName);
    		}

			listLayout.addView(contactView);
    	}	
	}

	/**
	 * The default "0" counts as not written off until a reply sets the real value.
	 */
	private String writeBackState = "0";
	/**
	 * Set by initFormData, possibly to the branch of the logged-in user; turnToPurchase checks
	 * permission against it.
	 */
	private String branchId = "";
	/**
	 * The parameter is the target audit state and shadows the field; the field changes only when
	 * handle sees success.
	 */
	private void auditOrder(String auditState) {

		if (!BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_AUDIT)) {
			AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			return;
		}

		String buyNo = BusiUtil.getValue(orderData,"BuyNo");

		buyOrderBusiness.setBuyAuditState(buyId,auditState,buyNo);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.more_btn){//打开更多信息
			Button btnMore = (Button) findViewById(R.id.more_btn);
			LinearLayout moreInfoLayout = (LinearLayout) findViewById(R.id.more_info);
			moreInfoLayout.setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.GONE);
		} else if(id == R.id.delete_buy) {//进货订单，关闭
			// Needs write-back permission on the purchase menu and the rule for closing bills of
			// another creator or buyer.
			if(!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPermForCloseOrder(createUserId, buyUser)){
				AndroidUtil.showToastMessage(this,"您没有" + "关闭" +"该单据的权限",Toast.LENGTH_SHORT);
				return;
			}

			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
				return;
			}

			// An order that is already closed or fully transferred only gets a toast. A partially
			// transferred order gets a warning about remaining quantity. Both confirm paths send
			// the same remove request.
			if(isCanDoBusi()){
				if(writeBackState.equals("1") || billState.equals("2"))
					AndroidUtil.showToastMessage(this, "当前单据已经" + "关闭", Toast.LENGTH_LONG);
				else if(billState.equals("1"))
					confirm("当前订单存在未转进货的数量，确认要" + "关闭" + "订单吗？", (dialog, which) -> removeOrderAfterWarning(dialog, which));
				else
					confirm("确认" + "关闭" + "进货订单吗？", (dialog, which) -> removeOrderConfirmed(dialog, which));
			}
		} else if(id == R.id.load_more) {//加载更多
			loadNextPage();
		} else if(id == R.id.audit_btn) {
			if(!LoginActivity.IsCanEditData) {
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
				return;
			}
			
			// While unaudited this button reads Edit and opens the editor; once audited it reads
			// Unaudit and asks for confirmation first.
			if("0".equals(auditState)) {
				editOrder();
			} else {
				confirm("确定要反审核这条单据么", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						auditOrder("0");
					}
				});
			}
		} else if(id == R.id.turn_buy) {
			if(!LoginActivity.IsCanEditData) {
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
				return;
			}
			
			// While audited this button transfers, unless the supplier is stopped; otherwise it
			// sends the audit request.
			if("1".equals(auditState)) {
				if(BusiUtil.getValue(orderData, "SupplierIsStop").equals("1")){//已停用状态的给予提醒
					AndroidUtil.showToastMessage(this,getString(R.string.supplier_stop_tip),Toast.LENGTH_SHORT);
				}else {
					turnToPurchase();
				}
			} else {
				auditOrder("1");
			}
		}
	}

	private void removeOrderAfterWarning(DialogInterface dialog, int which) {
		try {
			buyOrderBusiness.removeBuyOrder(buyId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void removeOrderConfirmed(DialogInterface dialog, int which) {
		try {
			buyOrderBusiness.removeBuyOrder(buyId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the full order JSON to the editor; code 100 reloads this screen when the editor
	 * returns result 1.
	 */
	private void editOrder() {
		Intent it = new Intent();
		it.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
		it.putExtra("IsEditOrder", true);
		it.putExtra("BuyDetail", orderData.toString());
		it.putExtra("BuyId", buyId);
		startActivityForResult(it, 100);
	}
	
	/**
	 * Transfer needs permission to see this bill and add permission on the purchase menu. The
	 * purchase screen gets the full order, flagged as coming from an order.
	 */
	private void turnToPurchase() {
		if(!BusiUtil.getLocalUserCanLookOtherBill(BusiUtil.getValue(orderData,PurchasedModifyDataAdapter.PARAM_BuyUser),
				BusiUtil.getValue(orderData, "CreateUserId"),branchId)) {
			AndroidUtil.showToastMessage(this,getString(R.string.no_perm_see_bill),Toast.LENGTH_LONG);
			return;
		}
		//判断是否拥有进货新增权限
		if(BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD)){
			Intent it = new Intent();
			it.setAction(WiseActions.BuyAdd_Action);
			it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			it.putExtra("IsFromOrder", true);
			it.putExtra("BuyDetail", orderData.toString());
			it.putExtra("BuyId", buyId);
			startActivityForResult(it, 100);
		}else{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The registration here is paired with the unregister call in onStop.
		if(sensorManager != null)
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
		
		// A reload flag set by this screen or another one makes the order be queried again on
		// return.
		if(BaseListActivity.isRunReloadOnce){
			try {
				buyOrderBusiness.queryBuyOrderById(buyId,"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Opens the help page for the buy-order detail module.
	 */
	public void shakeAction(){
		Intent it = new Intent();
		it.setClass(baseContext, HelpPageActivity.class);
		it.putExtra("ModuleId",HelpCenterModuleIdConstant.BuyOrder_Detail);
		startActivity(it);	
	}
}
