/*
 * Shows one outbound stock document, looked up by the "IOId" extra, as a read-only form with a
 * paged product list. From the form the user can preview printing, view delivery info, open a
 * product or package row, and write the document off. initView calls querySOBState and
 * ioBusiness.queryIOOutDetail, and replies come back through handle, which dispatches on the
 * action name. The detail reply goes to initFormData, which fills the form and listData and then
 * calls loadNextPage, so rows are inflated 15 at a time into listContainer. A shake reported by
 * the sensor listener posts message 10 to messageHandler, which opens the help page; the listener
 * is registered in onResume and removed in onStop.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.IOOutListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
出库单详细
 */

public class IOOutDetailActivity extends BaseActivity implements View.OnClickListener{

	private String logTag = "IOOutDetailActivity";

	/**
	 * Created in initView; this file never calls it directly, and replies for its action names
	 * arrive in handle.
	 */
	SaleAndStorageBusiness saleAndStorageBusiness = null;

	IOBusiness ioBusiness = null;

	/**
	 * Every detail row of the response, with each value passed through
	 * StringUtil.objectToDoubleString; filled in initFormData and read by index in
	 * loadProductViewList.
	 */
	public List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();

	/**
	 * Number of product rows each loadNextPage call adds to the screen.
	 */
	public static final int Page_Size = 15; //每页15条

	private TitleBarView titleBar = null;

	/**
	 * Receives every inflated product row; rows are only appended here, never removed.
	 */
	List<View> productViews = null;
	
	/**
	 * Set from the "IOId" extra and reused for the detail query, the write-off, the edit intent
	 * and the per-product detail intent.
	 */
	String ioId = "";
	
	//网店订单ID
	private String onlineOrderId;

	//出库单创建人
	private String createUserId;
	//出库单经手人
	private String ioUser;

	/**
	 * Stays null until the detail reply reaches initFormData, which is why the print button and
	 * the delete branch test it first.
	 */
	JSONObject ioData = null;

	/**
	 * When true, the next set-of-books state reply goes through getSOBState, which may open the
	 * edit screen, instead of only storing state; handle clears it after use.
	 */
	private boolean sobStateRequested = false;

	/**
	 * These four delivery fields stay empty until initFormData copies them from ioData; the
	 * send-goods row passes whatever they hold at tap time.
	 */
	String receDate = "";
	String receAddress = "";
	String clientTel = "";
	String clientLink = "";

	//摇一摇消息，打开帮助页
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Only what == 10 is acted on, and IsOpenHelpPage stops a second help page from
			// opening while one is marked open.
			switch (message.what) {
			case 10:
				if (!BaseActivity.IsOpenHelpPage) {
					IOOutDetailActivity.this.shakeAction();
				}
				break;
			default:
				break;
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener has to exist before onResume registers it; it reports shakes back through
		// messageHandler.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.io_out_detail);
		setImmersion();
		initView();
	}

	private void initView(){
		//判断权限
		if(!BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_VIEW)){
			showToastMessage("对不起，您无权限操作");
			// finish() only schedules closing, so the rest of initView still runs after this
			// toast.
			finish();
		}
		
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		
		ioBusiness = new IOBusiness(this);
		
		listContainer = (LinearLayout) findViewById(R.id.listView);
		
		productViews = new ArrayList<View>();
		
		//清空原来的商品列表
		listContainer.removeAllViews();
		
    	findViewById(R.id.load_more).setOnClickListener(this);
    	
		// With sobStateRequested left false, the reply to this request only stores the value in
		// state for later canChangeStore checks.
		querySOBState();
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		
		titleBar.setTitle("出库单详细");
		
		boolean canOperate = true;
		
		// A missing "CanOperate" extra means true; false hides the print preview button here and
		// the delete button in initFormData.
		if(getIntent().hasExtra("CanOperate"))
			canOperate = getIntent().getBooleanExtra("CanOperate", true);
		
		if(canOperate)
		{
			if(BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_PRINT)) {
				titleBar.setBtnRightFirst(R.drawable.title_preview_btn, new View.OnClickListener(){
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Before the detail reply arrives, ioData is null and tapping preview does
						// nothing.
						if(ioData != null){
							Intent intent = new Intent(IOOutDetailActivity.this,PrintPreviewActivity.class);
							intent.putExtra("classType", IOOutDetailActivity.class.getName());
							intent.putExtra("PrintData",ioData.toString());
							intent.putExtra("IsIO",true);
							intent.putExtra("Type", "6");
							startActivity(intent);
						}
					}
				},"打印预览");
			}
		}

		ioId = getIntent().getStringExtra("IOId");

		try {
			// The reply is delivered to handle under IOBusiness.ACT_IO_OUT_Detail; a JSONException
			// here is only printed, and the form then stays empty.
			ioBusiness.queryIOOutDetail("1",ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // This first wiring can be undone by initFormData, which hides the button again unless
        // WriteBack is "0" and the document may be operated on.
        if(BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_WB))
        	findViewById(R.id.delete_io).setOnClickListener(this);
        else{
        	findViewById(R.id.delete_io).setVisibility(View.GONE);
        }

        // The row starts out hidden or shown by layout, and initFormData shows it only when
        // address, contact or phone is non-empty; receDate alone does not show it.
        findViewById(R.id.send_goods_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				Intent intent = new Intent();
				intent.setAction(WiseActions.SendGoodsInfo_Action);
				intent.putExtra(IOInListDataAdapter.PARAM_ReceDate,receDate);
				intent.putExtra(IOInListDataAdapter.PARAM_ReceAddress,receAddress);
				intent.putExtra(IOInListDataAdapter.PARAM_ClientTel,clientTel);
				intent.putExtra(IOInListDataAdapter.PARAM_ClientLink,clientLink);
				baseAct.startActivity(intent);
			}
		});
		((FormEditText)findViewById(R.id.busiNo)).setPaddingRight();
	}
	
	public void initFormData(BusinessData busiData) throws JSONException{
		
		//商品列表
    	ioData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
    	
    	// Each row is flattened into a map and appended to listData; a second detail reply would
    	// append the same rows again.
    	JSONArray detailList = ioData.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
    	
    	for(int i = 0;i<detailList.length();i++){
    		JSONObject productData = detailList.getJSONObject(i);
    		Map<String,Object> ioOutData = new HashMap<String,Object>();

    		Iterator<String> it = productData.keys();
    		while(it.hasNext())
    		{
    		    String key = it.next();
    		    ioOutData.put(key, StringUtil.objectToDoubleString(productData.get(key)));
    		}
    		listData.add(ioOutData);
    	}

		((FormEditText) findViewById(R.id.ioNo)).setText(ioData.getString(IOInListDataAdapter.PARAM_IONo));

		//关联单号
		((FormEditText) findViewById(R.id.busiNo)).setText(ioData.getString(IOInListDataAdapter.PARAM_BusiNo));
		ImageView internet_shop = (ImageView) findViewById(R.id.internet_shop);

		// Product type 51 with a non-empty OnlineOrderId shows the shop icon and keeps the id,
		// which the write-off request later sends.
		if (BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(ioData.getString("OnlineOrderId"))) {
			onlineOrderId = ioData.getString("OnlineOrderId");
			internet_shop.setVisibility(View.VISIBLE);
		}

		// With no BusiNo, the field is swapped for busiNo_l, and tapping busiNo_l shows a notice
		// instead of opening a document.
		if(StringUtil.isStringEmpty(ioData.getString(IOInListDataAdapter.PARAM_BusiNo))){
			//本地没有关联单据，点击时给出提示
			((FormEditText) findViewById(R.id.busiNo)).setVisibility(View.GONE);
			findViewById(R.id.busiNo_l).setVisibility(View.VISIBLE);
			findViewById(R.id.line1).setVisibility(View.VISIBLE);

			findViewById(R.id.busiNo_l).setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					alert("该单据有关联单据，但本地未同步该单据，无法查看（您可以切换至在线模式下查看）");
				}
			});
		}

		
		String warehouseName = ioData.getString(IOInListDataAdapter.PARAM_WarehouseName);
		String writeBack = ioData.getString(IOInListDataAdapter.PARAM_WriteBack);
		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(ioData.getString(IOInListDataAdapter.PARAM_BranchName),warehouseName));
		
		//往来单位
		if(ioData.has(IOInListDataAdapter.PARAM_CRName) && StringUtil.isStringNotEmpty(ioData.getString(IOInListDataAdapter.PARAM_CRName))){
			// CRType "1" labels the party as customer (客户); any other value labels it supplier
			// (供应商).
			if("1".equals(ioData.getString(IOInListDataAdapter.PARAM_CRType)))
				((FormEditText) findViewById(R.id.supplier)).setLabel("客户");
			else
				((FormEditText) findViewById(R.id.supplier)).setLabel("供应商");
			
			((FormEditText) findViewById(R.id.supplier)).setText(ioData.getString(IOInListDataAdapter.PARAM_CRName));
		}
		else
			findViewById(R.id.supplier).setVisibility(View.GONE);
		
		String logisticCompany = "";
		String logisticNO = "";
		String wl_fee = "";
		String acctName = "";

		// The four logistics fields are optional and fall back to empty strings. The fields read
		// with plain getString throw JSONException when absent, which ends initFormData early;
		// handle catches and prints it.
		if(ioData.has(IOOutListDataAdapter.PARAM_LogisticCompany))
			logisticCompany = ioData.getString(IOOutListDataAdapter.PARAM_LogisticCompany);

		if(ioData.has(IOOutListDataAdapter.PARAM_LogisticNo))
			logisticNO = ioData.getString(IOOutListDataAdapter.PARAM_LogisticNo);

		if(ioData.has(IOOutListDataAdapter.PARAM_Freight))
			wl_fee = ioData.getString(IOOutListDataAdapter.PARAM_Freight);

		if(ioData.has(IOOutListDataAdapter.PARAM_AccountName))
			acctName = ioData.getString(IOOutListDataAdapter.PARAM_AccountName);

		((FormEditText) findViewById(R.id.wl_company)).setText(logisticCompany);
		((FormEditText) findViewById(R.id.wl_no)).setText(logisticNO);
		((FormEditText) findViewById(R.id.wl_fee)).setText(wl_fee);
		((FormEditText) findViewById(R.id.wl_account)).setText(acctName);
		
		((FormEditText) findViewById(R.id.operUser)).setText(ioData.getString(IOInListDataAdapter.PARAM_IOUserName));
		((FormEditText) findViewById(R.id.busiDate)).setText(ioData.getString(IOInListDataAdapter.PARAM_IODate));
		
		((FormEditText) findViewById(R.id.createUser)).setText(ioData.getString(IOInListDataAdapter.PARAM_CreateUserName));
		((FormEditText) findViewById(R.id.createDate)).setText(ioData.getString(IOInListDataAdapter.PARAM_CreateDate));
		
		((EditText) findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(ioData.getString(IOInListDataAdapter.PARAM_IORemark)));
		
		// Same default-true rule as in initView, read again here because this method decides
		// delete visibility from the loaded data.
		boolean canOperate = true;
		
		if(getIntent().hasExtra("CanOperate"))
			canOperate = getIntent().getBooleanExtra("CanOperate", true);
		
		//仅当WriteBack为"0"且可操作时才允许作废
		if("0".equals(writeBack) && canOperate)
			findViewById(R.id.delete_io).setOnClickListener(this);
		else
			findViewById(R.id.delete_io).setVisibility(View.GONE);
		
		// Stored in fields because the send-goods click listener reads them later.
		receDate = ioData.getString(IOInListDataAdapter.PARAM_ReceDate);
		receAddress = ioData.getString(IOInListDataAdapter.PARAM_ReceAddress);
		clientTel = ioData.getString(IOInListDataAdapter.PARAM_ClientTel);
		clientLink = ioData.getString(IOInListDataAdapter.PARAM_ClientLink);
		
		if(StringUtil.isStringNotEmpty(receAddress) ||StringUtil.isStringNotEmpty(clientLink)|| StringUtil.isStringNotEmpty(clientTel))
		{
			findViewById(R.id.send_goods_ll).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.send_goods_ll).setVisibility(View.GONE);
		}
    	// First page: pageIndex goes from 0 to 1, and rows 0 to 14 are shown.
    	loadNextPage();

    	// Set only after the detail reply; onClick passes both to getWriteOffOtherBillPerm when
    	// deleting.
    	createUserId = BusiUtil.getValue(ioData,"CreateUserId");
    	ioUser = BusiUtil.getValue(ioData,"IOUser");

	}
	
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
	    	if (result instanceof BusinessData) {
					BusinessData busiData = (BusinessData) result;
					if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
						if(IOBusiness.ACT_IO_OUT_Detail.equals(busiData.getActionName())){
							initFormData(busiData);
						}						
						else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
							if(sobStateRequested){
								getSOBState(busiData);
								sobStateRequested = false;
							}
							else{
								// Plain store of the state; onClick's canChangeStore() reads it
								// before a write-off.
								state = busiData.getData().getInt(BusinessData.PARAM_DATA);
							}
						}
						else if(IOBusiness.ACT_IO_OUT_WriteBack.equals(busiData.getActionName())){
							sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
			        		findViewById(R.id.delete_io).setVisibility(View.GONE);
							// Asks the list screen to reload its data once when the user returns
							// to it.
							BaseTabListActivity.isRunReloadOnce = true;//回到列表页刷新数据
						}
					}else
					{
						String msg = busiData.getData().getString(BusinessData.RP_Message);
						if(IOBusiness.ACT_IO_OUT_WriteBack.equals(busiData.getActionName())
								&& msg.contains("锁")){
							AndroidUtil.showToastMessage(this,msg, Toast.LENGTH_LONG);
						}else
						{
							if(IOBusiness.ACT_IO_OUT_Detail.equals(busiData.getActionName())){
								alert(msg, new DialogInterface.OnClickListener() {

									@Override
									@Instrumented
									public void onClick(DialogInterface dialogInterface, int i) {
										VdsAgent.onClick(this, dialogInterface, i);
										finish();
									}
								});
							}
							else
								sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
						}						
					}
	    	}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the state first, because canChangeStore reads it; only when canChangeStore allows a
	 * change does the edit screen open with the same IOId.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException{
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
		//判断当前状态是否可以操作数据
		boolean canChangeStore = canChangeStore(this,false);		
		if(canChangeStore){
        	//跳转至编辑界面
    		Intent intent = new Intent();
        	intent.setAction(WiseActions.IOOutAdd_Action);
        	intent.putExtra("IOId", ioId);
        	startActivity(intent);
		}
	}

	/**
	 * True while listData holds rows beyond the current page; it drives load_more visibility.
	 */
	public boolean hasNext = false;
	
	
	LinearLayout listContainer = null;
	/**
	 * Count of pages already shown; 0 before the first loadNextPage.
	 */
	int pageIndex = 0;

	private void updateLoadMoreVisibility()
	{
		if(hasNext)
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.load_more).setVisibility(View.GONE);
		
	}
	private void loadNextPage(){
		pageIndex ++;
		loadProductViewList();
	}
	
	private void loadProductViewList()
    {	
		// Example with 40 rows. Page 1 gives currIndex 15, and since 40 > 15, hasNext is true and
		// rows 0–14 load. Page 2 loads rows 15–29. Page 3 gives currIndex 45 ≥ 40, so endIndex
		// becomes 40, hasNext is false and rows 30–39 load. With exactly 30 rows, page 2 already
		// hides the button. With no rows, nothing is added and the button is hidden.
		int currIndex = pageIndex*Page_Size;

		int endIndex = currIndex;

		int listSize = this.listData.size();

		if(listSize <= currIndex) {
			hasNext = false;
			endIndex = listSize;
		}else
		{
			hasNext = true;
		}

		updateLoadMoreVisibility();
		
		for(int i=(pageIndex-1)*Page_Size;i<endIndex;i++){
			View v = getLayoutInflater().inflate(R.layout.io_out_detail_product_list_item, null);
			productViews.add(v);
			final Map<String,Object> item = listData.get(i);
			
			// Only the first row overall hides its top separator; later pages always show it.
			if(i==0){
				v.findViewById(R.id.top_line).setVisibility(View.GONE);
			}
			else{
				v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			TextView productName = (TextView) v.findViewById(R.id.productName);
			
			String propertys = item.containsKey("PropertyList") ?
					BusiUtil.formatPropertyList(item.get("PropertyList").toString()) : "";
			// For product type 2, properties are dropped from the name.
			if(BusiUtil.getProductType() == 2)
				propertys = "";
			String productForm = "";
			if(item.containsKey("ProductForm"))
				productForm = item.get("ProductForm").toString();
			// Builds Name/Form/Properties and omits each empty part; with no form and no
			// properties, only the name is shown.
			productName.setText(item.get(IOInListDataAdapter.PARAM_ProductName).toString() +
					(StringUtil.isStringEmpty(productForm) ? "" : "/" + productForm )+ (StringUtil.isStringEmpty(propertys) ? "" : "/" + propertys));
			
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item,"IORemark"))){
				v.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			
			TextView productId = (TextView) v.findViewById(R.id.product_id);
			
			final String proId = item.get(IOInListDataAdapter.PARAM_ProductId).toString();
			
			productId.setText(proId);
			
			// The count is formatted with the row's IsDecimal flag and the user's count decimal
			// digits, then the unit name is appended, with null read as empty.
			String iocount = StringUtil.getCountByUnit(
					StringUtil.strToDouble(item.get(IOInListDataAdapter.PARAM_IOCount).toString()),
					item.get(IOInListDataAdapter.PARAM_IsDecimal).toString(),
					UserLoginInfo.getInstances().getCountDecimalDigits());
			
			((TextView) v.findViewById(R.id.iocount)).setText(iocount+StringUtil.replaceNullStr((String) item.get(IOInListDataAdapter.PARAM_UnitName)));
			
			final String ptId = BusiUtil.getValueFromMap(item,"PTId");
			// A non-empty PTId marks a package row; clicking it opens the package view in detail
			// mode instead of the single-product detail.
			if(StringUtil.isStringNotEmpty(ptId)){
				//标记商品组合标记
				v.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}
			else{
				v.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			
			v.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					if(StringUtil.isStringEmpty(ptId))
					{//普通商品查看明细
						intent.putExtra("BillId",ioId);
						intent.putExtra("Type","2");
						// The detail screen gets the row Id together with the bill id and product
						// id.
						intent.putExtra("BusiDetailId", item.get(IOInListDataAdapter.PARAM_Id).toString());
						intent.putExtra("ProductId", proId);
						
						intent.putExtra("IORemark", BusiUtil.getValueFromMap(item, "IORemark"));
						//查看商品明细
						intent.setAction(WiseActions.IODetailProduct_Action);
					}
					else
					{
						intent.setAction(WiseActions.OutProductPackageEdit_Action);
						intent.putExtra("PTId", ptId);
						intent.putExtra(IOInListDataAdapter.PARAM_IONCount, item.get(IOInListDataAdapter.PARAM_IONCount).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_IOCount, item.get(IOInListDataAdapter.PARAM_IOCount).toString());
						intent.putExtra("Position", 0);
						intent.putExtra("IORemark", BusiUtil.getValueFromMap(item, "IORemark"));
						intent.putExtra("ProductName", item.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("PackageDetail",BusiUtil.getValueFromMap(item, "PackageDetail"));
						intent.putExtra("IsDetail", true);
					}
					
					baseAct.startActivity(intent);
				}
			});
			
			listContainer.addView(v);
		}
    }

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
		case R.id.load_more:
			loadNextPage();
			break;
		case R.id.delete_io:
            //兼容模式下不支持网店订单作废
			try {
				// For product type 51, delete is ignored until the detail has loaded, because the
				// online-order check needs ioData.
				if (BusiUtil.getProductType() == 51 && ioData == null) {
					break;
				}
				// An online-shop document can be written off only in online mode.
				if (BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(ioData.getString("OnlineOrderId")) && !BusiUtil.isOnlinePattern()) {
					AndroidUtil.showToastMessage(IOOutDetailActivity.this, "原单为网店订单，兼容模式下不支持该操作！", Toast.LENGTH_SHORT);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A false IsCanEditData means the books are already settled, so no change is allowed.
			if(!LoginActivity.IsCanEditData)
			{
				AndroidUtil.showToastMessage(this,"当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				break;
			}

			// The checks run in this order: permission over the creator and handler, then the menu
			// write-back permission, then canChangeStore(), then a confirm dialog. Only the
			// confirm sends the request.
			if (BusiUtil.getWriteOffOtherBillPerm(createUserId, ioUser)) {
				if(BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_WB))
				{
					if(canChangeStore()){
						confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener(){
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								try {
									// onlineOrderId is null for documents that are not online
									// orders. The reply reaches handle as ACT_IO_OUT_WriteBack,
									// which hides the delete button on success.
									ioBusiness.iOOutWriteBack(ioId, onlineOrderId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}});
					}	
				}
				else {
					AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);

				}
			} else {

				AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
			}
			break;
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
        }

    }

	@Override
    protected void onStop() {
		// Removing the listener here pairs with registering it on each onResume, so shakes are
		// ignored while the screen is not visible.
		super.onStop();
        if (sensorManager != null) // 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
    }

	/**
	 * Opens the help page for the outbound-detail module; it is called only from messageHandler
	 * when a shake message arrives.
	 */
	public void shakeAction() {
		Intent it = new Intent();
		it.setClass(baseContext, HelpPageActivity.class);
		it.putExtra("ModuleId",HelpCenterModuleIdConstant.Out_Detail);
		startActivity(it);
	}
}
