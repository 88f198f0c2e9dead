/*
 * Shows one sale return bill for viewing and acts on it. initView checks view permission and asks
 * SaleAndStorageBusiness for the bill by id. The reply comes back through handle, which routes on
 * action name to initFormData. initFormData fills the header, flattens the detail rows into
 * listData and renders them in pages of 15 with loadNextPage. The title-bar menu can print, send
 * or copy the bill into a new return. Copying first queries the account-set (SOB) state, and
 * pendingSobCheck marks that the next successful state reply goes to getSOBState. Write-back and
 * the paper-bill image act through the business object and BillDetailUploadImageUtil. A shake
 * picked up by the sensor listener opens the help page.
 */
package com.obbedor.wise.seller.salemodule.salereturn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleReturnDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final String IMAGE_UNSPECIFIED = "image/*"; 
	/**
	 * Request code for the gallery and camera intents in showContextPad. The same value is handed
	 * to the upload helper built further down.
	 */
	public static final int PHOTORESOULT = 13;// 结果
	/**
	 * One map per detail row of the loaded bill. initFormData rebuilds it and loadNextPage reads
	 * it by index, so it must be filled before any page is rendered.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	/**
	 * Number of detail rows each loadNextPage call adds. pageIndex counts the pages already
	 * rendered.
	 */
	public final static int Page_Size = 15;
	/**
	 * True while listData still has rows past the last rendered page. updateLoadMoreVisibility
	 * shows the load-more button from it.
	 */
	public boolean hasNext = false;
	SaleAndStorageBusiness saleBusiness = null;
	List<View> itemViews = null;
	String returnId = "";
	int billType = 0;
	JSONObject returnData = null;
	String clientName = "";
	String clientId = "";
	String returnNo = "";
	/**
	 * Stays empty unless the bill JSON has IsOpenTaxRate. An empty value and a set value follow
	 * different tax-display rules in initFormData.
	 */
	String isOpenTaxRate = "";
	private String createUserId;
	private String saleUser;
	LinearLayout itemContainer = null;
	int pageIndex = 0;
	private ContentPad contentPad;
	private View contentPadView;
	private TitleBarView titleBar = null;
	/**
	 * Read from the CanOperate extra, default true. When false, the title-bar menu is not built
	 * and the write-back button stays hidden.
	 */
	private boolean canOperate = true;
	
	/**
	 * Receives messages from the sensor listener created in onCreate. Only what == 10 leads to
	 * shakeAction, and it is skipped while IsOpenHelpPage is true.
	 */
	Handler shakeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(msg.what == 10)
			{
				if(!IsOpenHelpPage)
					shakeAction();
			}
		}		
	};

	// 将图片压缩为JPEG后转为Base64字符串
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 70 of 100. With Base64.DEFAULT, the encoded text is broken into lines.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must exist before onResume registers it with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.sale_return_detail);
		initView();
	}

    /**
     * Also re-run from onActivityResult when both request and result code are 12. That repeats the
     * permission check and the bill query.
     */
    private void initView(){
    	// Without view permission the activity is finished. finish() does not return, so setup
    	// stops here explicitly.
    	if(!BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_VIEW)){
    		AndroidUtil.showToastMessage(baseContext,getResources().getString(R.string.no_perm),1);
			finish();
			return;
    	}
		
		 //当前数据列表对应的自定以列表视图
		itemContainer = (LinearLayout)findViewById(R.id.listView);
		itemViews = new ArrayList<View>();
		// Clearing the row container matters when initView runs a second time on the same layout.
		itemContainer.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
    	// At this point pendingSobCheck is false, so the reply to this query only updates state in
    	// handle.
    	querySOBState();//查询当前帐套状态
    	canOperate = getIntent().getBooleanExtra("CanOperate",true);
		
    	saleBusiness = new SaleAndStorageBusiness(this);
		
	    titleBar= (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("销售退货详细");		
		if(canOperate){
			initTitleBarMenu();
			// With operation allowed, write-back is still hidden without write-back permission.
			// initFormData decides its visibility again once the bill has loaded.
			if(!BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_WB)) {
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
		
		returnId = getIntent().getStringExtra("ReturnId");
		
        try {
			// The bill arrives later through handle under ACT_SaleReturn_QuerySaleReturnById, and
			// the form is filled there. A JSONException here is only logged, and the form stays
			// empty.
			saleBusiness.querySaleReturnById(returnId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        ((FormEditText) findViewById(R.id.saleNo)).setPaddingRight();
        final FormEditText text = (FormEditText) findViewById(R.id.billNo);
        // Tapping the bill-number row copies whatever text the billNo field holds at that moment.
        findViewById(R.id.ll_bill_no).setOnClickListener(v -> copyBillNo(text,v));
    }

	/**
	 * Copies the field text to the system clipboard as plain text. The success toast is shown
	 * before the clip is set.
	 */
	private void copyBillNo(FormEditText text, View v) {
		AndroidUtil.showToast("复制单号成功");
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData mClipData = ClipData.newPlainText("Label", text.getText());
		cmb.setPrimaryClip(mClipData);
	}

	/**
	 * A non-empty imagePath loads a thumbnail (no_photo as placeholder) and offers to view it;
	 * otherwise the label offers an upload. It is called again after an upload, and setting the
	 * click listener replaces the earlier one. The whole section is hidden for product type 2 or
	 * when not in online mode.
	 */
	private void showImageState(){
		ImageView photo=(ImageView) findViewById(R.id.aa_photo);
		TextView tv_pic = (TextView) findViewById(R.id.tv_pic);
		if(StringUtil.isStringNotEmpty(imagePath)){
			AsyncImageLoader.loadImageByPicasso(photo, imagePath, R.drawable.no_photo,SaleReturnDetailActivity.this);
			tv_pic.setText("查看详情");
		}else{
			tv_pic.setText("上传纸质单据");
		}

		findViewById(R.id.rl_image_remark).setOnClickListener(this::onImageRemarkClick);

		if(BusiUtil.getProductType() == 2 || !BusiUtil.isOnlinePattern())
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
	}

	/**
	 * The checks run in order: online mode, add permission, then editable account set. The first
	 * one that fails shows its toast and stops. An existing image opens the preview with download
	 * allowed; otherwise the bill id, number, branch and creator are handed to the upload helper
	 * before its pad opens.
	 */
	private void onImageRemarkClick(View view) {
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(SaleReturnDetailActivity.this,getString(R.string.notOnline_pattern),0);
			return;
		}

		if(!BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_ADD)){
			AndroidUtil.showToastMessage(SaleReturnDetailActivity.this,getResources().getString(R.string.no_perm), 0);
			return;
		}

		if (!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(SaleReturnDetailActivity.this,getString(R.string.balance_sob_no_edit),0);
			return;
		}

		if(StringUtil.isStringNotEmpty(imagePath)) {
			Intent intent = new Intent(SaleReturnDetailActivity.this, PreviewImageActivity.class);
			intent.putExtra("ImageUrl", imagePath);
			intent.putExtra("CanDownload", true);
			startActivity(intent);
		}else{
			BusiInfo busiInfo=new BusiInfo(returnId,returnNo,BusiUtil.getValue(returnData,"BranchId"),createUserId);
			imageUploadUtil.setBusiInfo(busiInfo);
			imageUploadUtil.showContextPad();
		}
	}

	private void initTitleBarMenu(){
		// menuNames and menuListeners are parallel lists: the name at index i pairs with the
		// listener at index i. Entries must therefore be added to both lists in the same order.
		List<View.OnClickListener> menuListeners = new LinkedList<View.OnClickListener>();
		List<String> menuNames = new LinkedList<String>();
		menuNames.add("打印");
		menuListeners.add( new View.OnClickListener() {    			
		    @Override
		    public void onClick(View v) {
		    	if(!BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_PRINT)){
		    		AndroidUtil.showToast(getString(R.string.no_perm));
	    			return;
		    	}
		    	
		    	// Printing needs the bill JSON. Before the bill has loaded, the tap does nothing
		    	// and the popup stays open.
		    	if(returnData != null){
		    		titleBar.popupWindow.dismiss();
		    		String isMultiWarehouse =  BusiUtil.getValue(returnData, "IsMultiWarehouse");
		    		Intent printIntent = new Intent(SaleReturnDetailActivity.this,PrintPreviewActivity.class);
				    printIntent.putExtra("classType", "SaleReturnDetailActivity");
					printIntent.putExtra("PrintData", returnData.toString());
					printIntent.putExtra("Type", "2");
					printIntent.putExtra("IsMultiWarehouse", isMultiWarehouse);
					startActivity(printIntent);
		    	}
		    }
		} );

		menuNames.add("发送");
		menuListeners.add((View.OnClickListener) v -> onSendBillClick(v));

		menuNames.add("复制新增");
		menuListeners.add((View.OnClickListener) v -> onCopyAddClick(v));
		
		titleBar.setBtnRightThird(R.drawable.title_more_btn, menuListeners,menuNames,"更多");
		  		  
	}

	/**
	 * Blocked while LoginActivity.login_flag is true, or without send-bill permission. Otherwise
	 * it passes the bill id, client and return number to SendBillActivity.
	 */
	private void onSendBillClick(View v) {
		if(LoginActivity.login_flag){
			AndroidUtil.showToastMessage(SaleReturnDetailActivity.this,getString(R.string.can_not_share_tip),1);
			return;
		}
		
		if(!BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_SEND_BILL)){
			AndroidUtil.showToast(getString(R.string.no_perm));
			return;
		}
		titleBar.popupWindow.dismiss();
		Intent intent = new Intent(baseAct, SendBillActivity.class);
		intent.putExtra("BusiId", returnId);
		intent.putExtra("ClientName", clientName);
		intent.putExtra("ClientId", clientId);
		intent.putExtra("ReturnNo", returnNo);
		intent.putExtra("classType", "SaleReturnDetailActivity");
		startActivity(intent);
	}

	/**
	 * Copy-add starts by querying the SOB state and sets pendingSobCheck, so that getSOBState does
	 * the actual copy. A locked warehouse on a single-warehouse bill first asks to unlock it. A
	 * successful unlock reply in handle then runs the same query with the flag set, which
	 * continues the copy.
	 */
	private void onCopyAddClick(View v) {
		  if (!LoginActivity.IsCanEditData) {
				AndroidUtil.showToastMessage(SaleReturnDetailActivity.this,getString(R.string.balance_sob_no_edit),0);
				return;
		  }
		  
		  if(!BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_ADD)){
			  AndroidUtil.showToast(getString(R.string.no_perm));
		  	  return;
		  }

		  // lockedState keeps its default of "0" unless initFormData read IsLocked, which happens
		  // only for single-warehouse bills.
		  if(lockedState.equals("1") && !isMultiWarehouse){
			  confirm("原单据中的仓库" + warehouseName + "正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了", new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  try {
						  saleBusiness.updateWarehouseLockState(warehouseId,warehouseName,false);
					  } catch (JSONException e) {
						  e.printStackTrace();
					  }
				  }
			  }, null);
		  }else{
			  titleBar.popupWindow.dismiss();
			  querySOBState();
			  pendingSobCheck = true;
		  }
	}
	
    /**
     * Builds a bottom panel with gallery, camera and cancel buttons. Both capture buttons start
     * their intent with PHOTORESOULT, and the camera writes its picture to temp.jpg in the
     * external storage root.
     */
    public void showContextPad()
    {

		contentPad = new ContentPad(this);
		contentPad.addButton("从图库选择", R.drawable.btn_select_photo,
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						contentPad.hidden();
						// 调用相册
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								IMAGE_UNSPECIFIED);
						startActivityForResult(intent, PHOTORESOULT);
					}
				} , R.color.white);
		contentPad.addButton("拍照", R.drawable.btn_select_photo,
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						contentPad.hidden();
						// 调用相机拍照
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										"/temp.jpg")));
						startActivityForResult(intent, PHOTORESOULT);
					}
				} , R.color.white);
		contentPad.addButton("取消", R.drawable.btn_cancel, new OnClickListener() {
			@Override
			public void onClick(View view) {
				contentPad.hidden();
			}
		} , R.color.text_color_two);
		// setup() must run before the panel view is looked up and shown below.
		contentPadView = contentPad.setup();
		runOnUiThread(new Runnable() {
			public void run() {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Added straight to the WindowManager as a full-size, non-focusable application
				// panel anchored at the bottom.
				WindowManager.LayoutParams p = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.RGBA_8888);
				p.gravity = Gravity.BOTTOM;
				p.width = WindowManager.LayoutParams.MATCH_PARENT;
				View tmpview = contentPadView.findViewById(R.id.contentpdpanel);
				// Alpha 140 out of 255 makes the panel background partly see-through.
				tmpview.getBackground().setAlpha(140);
				wm.addView(contentPadView, p);
			}

		});
		contentPad.setOutsideTouchEnable(true);
	}
    
    private int isRealTimeIO = 0;
    private String clientRank = "0";
    /**
     * Resets the paging and stopped-warehouse state first, so a reload does not duplicate rows.
     * getInt and getString throw JSONException on missing keys; handle catches it, leaving the
     * form partly filled.
     */
    public void initFormData(BusinessData data) throws JSONException{
    	returnData = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		isRealTimeIO  = returnData.getInt("IsRealTimeIO");
    	clientRank = returnData.getString("ClientRank");//客户等级
    	listData.clear();
    	pageIndex = 0;
    	itemViews.clear();
    	itemContainer.removeAllViews();
    	hasStoppedWarehouse = false;
    	stoppedWarehouseNames = "";
    	
    	JSONArray listSaleDetail = returnData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
 		for(int i=0;i<listSaleDetail.length();i++){
 			JSONObject saleDetailObj = listSaleDetail.getJSONObject(i);
 			Map<String,Object> map = new HashMap<String, Object>();
 			Iterator<String> itrKey = saleDetailObj.keys();
 			while(itrKey.hasNext()) {
 				String key = itrKey.next();
 				// Each value is normalised through StringUtil.objectToDoubleString before storage.
 				// Later reads call toString or getValueFromMap on it.
 				map.put(key, StringUtil.objectToDoubleString(saleDetailObj.get(key)));
 			}
 			listData.add(map);
 			
 			// 是否有停用的仓库
 			if(BusiUtil.getValue(saleDetailObj, "WarehouseIsStop").equals("1")) {
 				hasStoppedWarehouse = true;
 				// Names gather with a trailing comma, for example "A,B,". getSOBState drops the
 				// last character before showing them.
 				stoppedWarehouseNames = stoppedWarehouseNames.concat(BusiUtil.getValue(saleDetailObj, "WarehouseName")+",");
 			}
 		}
		returnNo = BusiUtil.getValue(returnData,"ReturnNo");
    	((FormEditText)findViewById(R.id.billNo)).setText(BusiUtil.getValue(returnData,"ReturnNo"));
		// The bill counts as multi-warehouse if the user setting is on or its own flag is 1. The
		// single warehouse fields are then hidden.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() 
				|| BusiUtil.getValue(returnData,"IsMultiWarehouse",0) == 1){
			isMultiWarehouse = true;
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
		}

		if(BusiUtil.getProductType() == 51
				&& StringUtil.isStringNotEmpty(BusiUtil.getValue(returnData,"OnlineOrderId"))){
			((FormEditText) findViewById(R.id.saleNo)).setInternetShopShow();
		}

		// billType keeps 0 when the key is missing. Only 1 selects the wholesale label; any other
		// value shows retail.
		if(returnData.has(SaleModifyDataAdapter.PARAM_BillType)){
			billType = returnData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}

		String billType_txt = "零售";
		if(1 == billType)
		{
			billType_txt = "批发";
		}
		((FormEditText)findViewById(R.id.sale_type)).setText(billType_txt);

		if(returnData.has(SaleModifyDataAdapter.PARAM_SaleNo)
				&& StringUtil.isStringNotEmpty(returnData.getString(SaleModifyDataAdapter.PARAM_SaleNo))) {
			((FormEditText) findViewById(R.id.saleNo)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.saleNo)).setText(returnData.getString(SaleModifyDataAdapter.PARAM_SaleNo));//销售单不为空，则显示关联销售单号
		}


		// An empty SaleNo with a non-empty SaleId shows the linked-bill row. Tapping it only shows
		// an alert.
		if (StringUtil.isStringEmpty(returnData.optString(SaleModifyDataAdapter.PARAM_SaleNo)) &&
				StringUtil.isStringNotEmpty(returnData.getString(SaleModifyDataAdapter.PARAM_SaleId))) {
			findViewById(R.id.saleNo_l).setVisibility(View.VISIBLE);
			findViewById(R.id.saleNo_l).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					alert(getString(R.string.relate_bill_not_sys));
				}
			});
		}


		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_WarehouseName));
		((FormEditCanRunText)findViewById(R.id.branch)).setText(BusiUtil.getValue(returnData,"WarehouseBranchName"));
		
		// Lock state and warehouse id and name are read only for single-warehouse bills, which are
		// the only ones onCopyAddClick checks for a lock.
		if (!isMultiWarehouse) {
			// 是否被锁定（正在盘点）
			lockedState = returnData.getString("IsLocked");
			warehouseId = returnData.getString("WareHouseId");
			warehouseName = returnData.getString("WarehouseName");
		}
		
		clientName = BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_ClientName);
		clientId = BusiUtil.getValue(returnData, SaleModifyDataAdapter.PARAM_ClientId);

		((FormEditText)findViewById(R.id.client)).setText(BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_ClientName));

		if(returnData.has("IsOpenTaxRate")){
			isOpenTaxRate = returnData.getString("IsOpenTaxRate");
		}

		String taxAmt = "0";
		if(returnData.has(SaleModifyDataAdapter.PARAM_TaxAmt)){
			taxAmt = returnData.getString(SaleModifyDataAdapter.PARAM_TaxAmt);
		}

		imagePath = BusiUtil.getValue(returnData, "BusiFilePath");//图片路径
		branchId=BusiUtil.getValue(returnData,"BranchId");
		imageFileName = BusiUtil.getValue(returnData, "BusiFileName");//图片文件名

		String writeBack = BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_WriteBack);
		// Example: with IsOpenTaxRate absent, taxAmt "0" hides the tax row and "3.5" shows it.
		// With IsOpenTaxRate "1", the row shows even for "0". With "0", it shows only for a
		// non-zero amount.
		if(StringUtil.isStringEmpty(isOpenTaxRate)){//没开启税率隐藏税额，已开启并且开启后已经回写也要显示税额
			if(StringUtil.isStringNotEmpty(taxAmt) && 0.0 != StringUtil.strToDouble(taxAmt)){
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.otherFee)).setHeight(2);
			}else{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}else{
			if ("1".equals(isOpenTaxRate) || (0.0 != StringUtil.strToDouble(taxAmt))) {
				((FormEditText) findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
				((FormEditText) findViewById(R.id.otherFee)).setHeight(2);
			} else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}
		

		String otherAmt = "";
		if(returnData.has(SaleModifyDataAdapter.PARAM_OtherAmt)){
			otherAmt = returnData.getString(SaleModifyDataAdapter.PARAM_OtherAmt);
		}
			
		((FormEditText)findViewById(R.id.otherFee)).setText(otherAmt);
		((FormEditText)findViewById(R.id.fareceAmt)).setText(BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText)findViewById(R.id.realAmt)).setText(BusiUtil.getValue(returnData,"RealPayAmt"));
		((FormEditText)findViewById(R.id.busiDate)).setText(BusiUtil.getValue(returnData,"ReturnDate").substring(0, 10));
		((FormEditText)findViewById(R.id.account)).setText(BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_AccountName));

		String returnUserName = BusiUtil.getValue(returnData,PurchasedModifyDataAdapter.PARAM_ReturnUserName);
		String userType = BusiUtil.getValue(returnData,"ReturnUserType");
		// Outside product type 2, an empty or "0" user type appends the staff suffix and "1"
		// appends the guide suffix; other values add none. Product type 2 adds no suffix and hides
		// the warehouse rows.
		if(2 != BusiUtil.getProductType()){
			if(!StringUtil.isStringEmpty(userType) && !"0".equals(userType)){
				if("1".equals(userType)){//导购员
					returnUserName = returnUserName+"（导购员）";
				}
			}else{//员工
				returnUserName = returnUserName+"（员工）";
			}
			if(1 == BusiUtil.getProductType()) {//连锁展示销售门店
                findViewById(R.id.branch).setVisibility(View.VISIBLE);
                ((FormEditText) findViewById(R.id.client)).setShowline(true);
            }
		}else{
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
		}
		((FormEditText)findViewById(R.id.operUser)).setText(returnUserName);
		((FormEditText)findViewById(R.id.createUser)).setText(BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(BusiUtil.getValue(returnData,SaleModifyDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(BusiUtil.getValue(returnData, PurchasedModifyDataAdapter.PARAM_ReturnRemark)));
    	
		// Renders the first page now that listData has been rebuilt.
		loadNextPage();
		
		// Write-back is hidden when WriteBack is anything but "0" (including empty), the
		// ReceivePay extra is present, operation is off, or permission is missing.
		if(!"0".equals(writeBack) || getIntent().hasExtra("ReceivePay") || !canOperate || !BusiUtil.getPermByMenuId(saleReturnMenuId,BusiUtil.PERM_WB)){
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}else{
			findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_sale).setOnClickListener(this);
		}

		// The write-back permission check in onClick and the upload BusiInfo both read
		// createUserId, so they depend on this bill having loaded.
		createUserId = BusiUtil.getValue(returnData,"CreateUserId");//创建者id，用于判断能否回写他人的单据
		saleUser = BusiUtil.getValue(returnData,"SaleUser");//销售员id

		showImageState();//展示图片状态
    }
    
    /**
     * Stores the SOB state, and continues only if canChangeStore allows it. A stopped warehouse
     * then shows an alert and stops the copy. Otherwise the bill JSON, including the current image
     * path and name, goes to the sale-return add screen. Example: stoppedWarehouseNames "A,B," is
     * shown as "A,B".
     */
    public void getSOBState(BusinessData data) throws JSONException{
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if(canChangeStore(SaleReturnDetailActivity.this,false)){
			Intent intent = new Intent();
			boolean isReturn = false;
			
			if (isMultiWarehouse) {
				if (hasStoppedWarehouse) {
					alert("仓库" + stoppedWarehouseNames.substring(0, stoppedWarehouseNames.length()-1) + "已停用","知道了", null);
					isReturn = true;
				}
			} else {
				if (BusiUtil.getValue(returnData,"WarehouseIsStop").equals("1")) {
					alert("仓库" + warehouseName + "已停用", "知道了", null);
					isReturn = true;
				}
			}
			
			if (isReturn) return;
		    intent.setAction(WiseActions.SaleReturnAdd_Action);
			returnData.put("BusiFilePath",imagePath);//图片路径
			returnData.put("BusiFileName", imageFileName);//图片文件名

			// For product type 51, object is a copy parsed from returnData's text. Its SaleDetails
			// is replaced with a new array holding the same detail objects taken from returnData.
			if (BusiUtil.getProductType() == 51) {
				JSONObject object = new JSONObject(returnData.toString());
				JSONArray array_old = returnData.getJSONArray("SaleDetails");
				JSONArray array = new JSONArray();
				for (int i = 0; i < array_old.length(); i++) {
					array.put(array_old.getJSONObject(i));
				}
				object.put("SaleDetails", array);
				intent.putExtra("SaleReturnDetail", object.toString());
			}else{
				intent.putExtra("SaleReturnDetail", returnData.toString());
			}
			intent.putExtra("ReturnId", returnId);
			intent.putExtra("ClientRank", clientRank);
			startActivity(intent);
		}
    }
	
    /**
     * Set in initFormData. It switches the lock check, the stopped-warehouse check and the per-row
     * warehouse label.
     */
    private boolean isMultiWarehouse = false;
    private boolean pendingSobCheck = false; // 查询帐套结束后是否进行复制新增
    private String lockedState = "0";
    private String warehouseId = ""; // 仓库id
    private String warehouseName = ""; // 仓库名称
    /**
     * Set while building listData when any row has WarehouseIsStop "1". getSOBState reads it only
     * for multi-warehouse bills.
     */
    private boolean hasStoppedWarehouse = false;
    private boolean hasLoaded = false;
    private String stoppedWarehouseNames = ""; // 停用仓库名称
    
	/**
	 * Handles replies from the business object, matched by action name. Successful replies update
	 * the screen. Failures either show a toast or clear pendingSobCheck and show a dialog.
	 */
	@Override
	public void handle(Object sender, MessageType msgType) {
		try {
			if (sender instanceof BusinessData) {
	    		BusinessData data = (BusinessData) sender;
	    		if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
	    			if ("ACT_SaleReturn_QuerySaleReturnById".equals(data.getActionName())) {
				    	initFormData(data);
					} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
						// A state reply without a pending copy, such as the one from initView or
						// onRestart, only updates state.
						if (pendingSobCheck) {
							getSOBState(data);
							pendingSobCheck = false;
						}else{
							state = data.getData().getInt(BusinessData.PARAM_DATA);
						}
					} else if ("ACT_SaleReturn_WriteBackSaleReturn".equals(data.getActionName())) {
						AndroidUtil.showToastMessage(this,data.getData().getString(BusinessData.RP_Message),1);
						findViewById(R.id.delete_sale).setVisibility(View.GONE);
						if(getIntent().hasExtra("IsFromSaleDetail")){
							setResult(1);
						}
					} else if ("ACT_WareHouse_UpdateWarehouseLockState".equals(data.getActionName())) {
						querySOBState();
						pendingSobCheck = true;
					}
	    		}else {
	    			String msg = data.getData().getString(BusinessData.RP_Message);
	    			// A failed write-back whose message contains the character 锁 only gets a
	    			// toast. Every other failure also clears pendingSobCheck, so a later state
	    			// reply will not start a copy.
	    			if ("ACT_SaleReturn_WriteBackSaleReturn".equals(data.getActionName()) && msg.contains("锁")) {
						AndroidUtil.showToastMessage(this,msg,1);
                    } else {
						pendingSobCheck = false;
						sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
					}
				}
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
 
    @Override
	public void onClick(View v) {
		// more_btn reveals the extra info block and hides itself. load_more renders the next page.
		int vId = v.getId();
		if(vId == R.id.more_btn){
			Button moreBtn = (Button) findViewById(R.id.more_btn);
			((LinearLayout)findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.GONE);
		}else if(vId == R.id.delete_sale){
			// The checks run in order: write-back permission for the creator and salesperson,
			// editable account set, then online mode for bills that carry an OnlineOrderId. Only
			// after canChangeStore and the user's confirmation is writeBackSaleReturn called, and
			// its reply arrives in handle.
			if(!BusiUtil.getWriteOffOtherBillPerm(createUserId,saleUser)){
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm_writeback), 0);
				return;
			}

		    if (!LoginActivity.IsCanEditData) {
		    	AndroidUtil.showToastMessage(SaleReturnDetailActivity.this,getString(R.string.balance_sob_no_edit),0);
				return;
			}

			if(!BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(BusiUtil.getValue(returnData,"OnlineOrderId"))){//联网模式下才能回写门店下单的单据
				showToastMessage(getString(R.string.order_online_ont_online_tip));
				return;
			}


			if(canChangeStore()){
			    confirm(getString(R.string.writeback_bill_tip), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		try {
					        saleBusiness.writeBackSaleReturn(returnId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}
				});
			}
		}else if(vId == R.id.load_more){
			loadNextPage();
		}
	}

	private void updateLoadMoreVisibility() {
		if(hasNext)
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.load_more).setVisibility(View.GONE);
	}
	/**
	 * Built in a field initializer with this activity and PHOTORESOULT, before onCreate runs.
	 */
	private BillDetailUploadImageUtil imageUploadUtil = new BillDetailUploadImageUtil(this, PHOTORESOULT, "4");
	private String imagePath="";
	private String imageFileName="";
	private Uri imageUri = null;
	private Bitmap imageBitmap = null;
	private String branchId = "";
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		imageUploadUtil.onActivityResult(requestCode, resultCode, data, (path, fileName) -> {
			onImageUploaded(path, fileName);
		});
        if(requestCode == 12 && resultCode == 12) {
        	initView();
        }
	}

	/**
	 * The path is written into returnData too, so a later copy-add or print carries the new image.
	 * The thumbnail area is then refreshed.
	 */
	private void onImageUploaded(String path, String fileName) {
		try {
			returnData.put("BusiFilePath", path);
			imagePath = path;
			imageFileName = fileName;
			showImageState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Example with 40 rows: the first call renders indices 0 to 14 with hasNext true. The second
     * renders 15 to 29. The third computes end 45, clamps it to 40, renders 30 to 39 and hides the
     * button. An empty list renders nothing and hides the button.
     */
    private void loadNextPage(){
    	 pageIndex++;
		 int end = pageIndex*Page_Size;
		 int realEnd = listData.size();
		 if(realEnd <= end){
			 end = realEnd;
			 hasNext = false;
		 }else{
			 hasNext = true;
		 }
 
		 updateLoadMoreVisibility();
      
		 for(int i=(pageIndex -1)*Page_Size ;i<end;i++){
			View item = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
 			itemViews.add(item);  //将视图对象添加到视图集合中便于刷新时获取控件
			final Map<String, Object> useData = listData.get(i);
			
			// Only the very first row hides its top divider. Rows on later pages keep theirs.
			if(i == 0)
			{
				item.findViewById(R.id.top_line).setVisibility(View.GONE);				
			}else{			
				item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);				
			} 
			
			String productSpec = "";
			// The label is the product name, then "/spec" and "/properties" when they are
			// non-empty.
			if(useData.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
				productSpec = String.valueOf(useData.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}

			String propertyList = "";
			if(useData.containsKey("PropertyList")){
				propertyList = BusiUtil.formatPropertyList(useData.get("PropertyList").toString());
			}

			((TextView)item.findViewById(R.id.productName)).setText(String.valueOf(useData.get(SaleModifyDataAdapter.PARAM_ProductName))
					+ (StringUtil.isStringEmpty(productSpec) ? "" : "/" + productSpec)
					+ (StringUtil.isStringEmpty(propertyList) ? "" : "/" + propertyList));

			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(useData,"ReturnRemark"))){
				item.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}

			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(useData,"SNManage"))
					&& "1".equals(BusiUtil.getValueFromMap(useData,"SNManage"))) {
				item.findViewById(R.id.tv_sn).setVisibility(View.VISIBLE);
			}

			final TextView productIdText = ((TextView)item.findViewById(R.id.product_id));

			// Rows are expected to contain ProductId, ReturnAmt, ReturnPrice, ReturnCount and
			// IsDecimal, because these are read with toString on the map value.
			final String productId = useData.get(SaleModifyDataAdapter.PARAM_ProductId).toString();

			final String ptId = BusiUtil.getValueFromMap(useData, "PTId");

			productIdText.setText(productId);

			// In multi-warehouse mode each row shows its own warehouse with a prefix. When the row
			// has none, it falls back to the header warehouse name without the prefix.
			if(isMultiWarehouse) {
				TextView warehouse = ((TextView)item.findViewById(R.id.tv_product_warehouse));
				String wh = BusiUtil.getValueFromMap(useData, SaleModifyDataAdapter.PARAM_WarehouseName);
				if (StringUtil.isStringEmpty(wh))
					warehouse.setText(BusiUtil.getValue(returnData, SaleModifyDataAdapter.PARAM_WarehouseName));
				else
					warehouse.setText("入库仓库：" + wh);
				warehouse.setVisibility(View.VISIBLE);
			}

			String returnAmt = useData.get(PurchasedModifyDataAdapter.PARAM_ReturnAmt).toString();

			((TextView)item.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(returnAmt,MoneyDecimalDigits));

			String price = useData.get(SaleModifyDataAdapter.PARAM_ReturnPrice).toString();

			((TextView)item.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(price,MoneyDecimalDigits));//单价

			String countTemp = useData.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString();

			double count = StringUtil.strToDouble(countTemp);
			String isDecimal = useData.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString();
			// The count is formatted by the IsDecimal flag and the user's count decimal digits,
			// and the unit name is then appended.
			countTemp = StringUtil.getCountByUnit(count,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());

			String unitName = BusiUtil.getValueFromMap(useData, SaleModifyDataAdapter.PARAM_ProductUnitName);
			if(StringUtil.isStringEmpty(unitName) && useData.containsKey("UnitName")){
				unitName = useData.get("UnitName").toString();
			}

			((TextView)item.findViewById(R.id.count)).setText(countTemp+StringUtil.replaceNullStr(unitName));
			TextView packageState = ((TextView)item.findViewById(R.id.is_package_state));
			if(StringUtil.isStringNotEmpty(ptId)){
				packageState.setVisibility(View.VISIBLE);
			}else{
				packageState.setVisibility(View.GONE);
			}
			double ioCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(useData,SaleModifyDataAdapter.PARAM_IONCount));

			// A row shows the IO tip only when IONCount > 0, IO is enabled and the bill's IOState
			// is not "0". Example: count 5 with IONCount 5 shows not_io_in_tip; count 5 with 2
			// shows has_io_in_tip.
			if(ioCount > 0){
				if(UserLoginInfo.getInstances().getIsOpenIO() && !BusiUtil.getValue(returnData,"IOState").equals("0")) {
					if(count == ioCount){
						item.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
						((TextView)item.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.not_io_in_tip));
					}else if(count != ioCount){
						item.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
						((TextView)item.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.has_io_in_tip));
					}
				}
			}

			// For product type 51, a PriceType of "7" reuses the package badge with a new label
			// and a green background, even when the row has no PTId.
			if(BusiUtil.getProductType() == 51 && BusiUtil.getValueFromMap(useData,"PriceType").equals("7")){
				packageState.setVisibility(View.VISIBLE);
				packageState.setText("特价");
				packageState.setBackgroundResource(R.drawable.green_bg);
			}

 			// useData, productId and ptId are captured per row. Rows without a PTId open the
 			// product detail action; rows with one open the package edit action with IsDetail
 			// true.
 			item.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent();
					if(StringUtil.isStringEmpty(ptId)) {
						intent.putExtra("BillId", returnId);
						intent.putExtra("Type", "2");
						intent.putExtra("ProductId", productId);
						intent.putExtra("SaleType",billType);
						intent.putExtra("IsOpenTaxRate",isOpenTaxRate);
						intent.putExtra("IsOpenIO",isRealTimeIO);
						intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
						intent.putExtra("ReturnRemark", useData.get("ReturnRemark").toString());
						intent.putExtra("BusiDetailId", useData.get(SaleModifyDataAdapter.PARAM_Id).toString());
						intent.putExtra("clientRank", clientRank);
						intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(useData,"DiscountRate"));
						intent.setAction(WiseActions.SaleDetailProduct_Action);
					}else{
						intent.setAction(WiseActions.SaleReturnProductPackageEdit_Action);
						intent.putExtra("PTId",ptId);
						intent.putExtra("ReturnCount",useData.get(SaleModifyDataAdapter.PARAM_ReturnCount).toString());
						intent.putExtra("ReturnPrice",useData.get(SaleModifyDataAdapter.PARAM_ReturnPrice).toString());
						intent.putExtra("ReturnAmt",useData.get("ReturnAmt").toString());
						intent.putExtra("TaxRate",useData.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt",useData.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("AfterTaxAmt",useData.get(SaleModifyDataAdapter.PARAM_AfterTaxAmt).toString());
						intent.putExtra("ProductName",useData.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice",BusiUtil.getValueFromMap(useData,"RefPrice"));

						intent.putExtra("IsOpenTaxRate",isOpenTaxRate);
						intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
						intent.putExtra("ReturnRemark", useData.get("ReturnRemark").toString());
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(useData,"PackageDetail"));
						intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(useData,"DiscountRate"));
						intent.putExtra("IsDetail",true);
					}
					baseAct.startActivity(intent);

				}
	 	 });
			
			itemContainer.addView(item);
		 }
		      	
    }	
    
	@Override
	protected void onRestart(){
		// When BaseListActivity.isRunReloadOnce is set, the bill is fetched again before
		// super.onRestart, and initFormData redraws it on reply. The SOB state is refreshed on
		// every restart.
		if(BaseListActivity.isRunReloadOnce){
			 try {
					saleBusiness.querySaleReturnById(returnId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		super.onRestart(); 
		querySOBState();//查询当前帐套状态
	}  

	@Override
	protected void onResume() {
		// The accelerometer listener is registered while the screen is in the foreground. onStop
		// removes it.
		super.onResume();
		if(sensorManager !=null)
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Opens the help page for the sale return detail module. It is reached only through
	 * shakeHandler.
	 */
	public void shakeAction()
	{
		Intent intent = new Intent();
		 
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_Detail);
		
		startActivity(intent);
	}
}
