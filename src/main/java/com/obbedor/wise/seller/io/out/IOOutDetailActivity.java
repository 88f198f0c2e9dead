/*
 * Shows one outbound stock document (出库单), identified by the "IOId" intent extra, and lets the
 * user print, view delivery info, open a product line, or void the document. initView checks view
 * permission and sends three requests: querySOBState, the print setting of type "6", and
 * queryIOOutDetail. Their responses come back through handle, which dispatches on the action name.
 * initFormData fills the header fields from the returned JSON, flattens each DetailList entry into
 * a map in listData, and calls loadNextPage, which inflates those maps into productListLayout
 * fifteen rows per call. Voiding goes through onClick, then a confirm dialog, then iOOutWriteBack.
 * Shaking the device opens the help page.
 */
package com.obbedor.wise.seller.io.out;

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
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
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

public class IOOutDetailActivity extends BaseActivity implements View.OnClickListener{
    
	/**
	 * Holds every product row of the document, already flattened. Only rows up to pageIndex *
	 * Page_Size have been inflated into views.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	/**
	 * True while listData still has rows beyond the last rendered page. refreshLoadMore uses it to
	 * show or hide the load_more button.
	 */
	public boolean hasNext = false;
    public final static int Page_Size = 15;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	IOBusiness ioBusiness = null;
	List<View> productViews = null;
    /**
     * Read from the "IOId" extra. It keys the detail query, the write-back request, the per-row
     * detail intents and the IOOutAdd intent.
     */
    String ioId = "";
    /**
     * Stays null until a successful detail response arrives. startPrintPreview and the delete
     * branch of onClick do nothing while it is null.
     */
    JSONObject ioData = null;
    /**
     * This field and the three below it are cached by initFormData and forwarded by
     * startSendGoods. They are "" until the detail arrives.
     */
    String receDate = "";
    String receAddress = "";
    String clientTel = "";
    String clientLink = "";
    LinearLayout productListLayout = null;
    /**
     * Number of pages already rendered. 0 means nothing has been drawn yet.
     */
    int pageIndex = 0;
    private SaleAndStorageBusiness settingBusiness;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener reports shakes to shakeHandler. It is only registered with the sensor
		// manager between onResume and onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		
		setContentView(R.layout.io_out_detail);
        setImmersion();
		initView();
	}
	
	
	Handler shakeHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		// A shake arrives as message 10. It is ignored while the help page is already open, so
    		// repeated shakes do not stack help screens.
    		if(msg.what == 10 && !BaseActivity.IsOpenHelpPage ){
    				shakeAction();
    		}
    	};
    };


	private void initView(){
		// An empty branch means the user has view permission. finish() does not leave this method,
		// so the setup below still runs after the toast.
		if(BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_VIEW)){
			
		}else{
			showToastMessage("对不起，您无权限操作");
			finish();
		}
		saleAndStorageBusiness = new SaleAndStorageBusiness(IOOutDetailActivity.this);
		ioBusiness = new IOBusiness(IOOutDetailActivity.this);
		settingBusiness = new SaleAndStorageBusiness(IOOutDetailActivity.this);
		productListLayout = (LinearLayout) findViewById(R.id.listView);
		productViews = new ArrayList<View>();
		// Cleared so the first loadNextPage starts from an empty list.
		productListLayout.removeAllViews();

		findViewById(R.id.load_more).setOnClickListener(this);
		
		// waitingSobState is false here, so the response to this call only stores state in handle.
		querySOBState();

		try {
			// The type "6" setting supplies widthType, topTitle and bottomTitle, which
			// startPrintPreview reads later.
			settingBusiness.getSettingByUserIdAndType("6");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("出库单详细");
		// The print button appears only when the CanOperate extra is absent or true, and the user
		// also holds print permission.
		if( (!getIntent().hasExtra("CanOperate") || getIntent().getBooleanExtra("CanOperate", true)) &&
				BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_PRINT)){
			titleBar.setBtnRightFirst(R.drawable.title_preview_btn, v -> {
				startPrintPreview(v);
			},"打印预览");
		}

		ioId = getIntent().getStringExtra("IOId");
		
		try {
			ioBusiness.queryIOOutDetail("1", ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Without write-back permission the button is hidden. initFormData re-evaluates it once
		// WriteBack is known, but setting a listener there does not make a hidden button visible
		// again.
		if(BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WB)){
			findViewById(R.id.delete_io).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_io).setVisibility(View.GONE);
		}
		findViewById(R.id.send_goods_ll).setOnClickListener((v) -> { startSendGoods(v); });
		((FormEditText)findViewById(R.id.busiNo)).setPaddingRight();
	}

	/**
	 * widthType "4" selects the AF preview, which also takes the header and footer text from the
	 * setting. Any other value, including "" when the setting has no data, uses the standard
	 * preview.
	 */
	private void startPrintPreview(View v) {
		if(ioData!= null){
			Intent intent;
			if(widthType.equals("4")){
				intent = new Intent(this, PrintPreviewAFActivity.class);
				intent.putExtra("header", topTitle);
				intent.putExtra("footer", bottomTitle);
			}else{
				intent = new Intent(this, PrintPreviewActivity.class);
			}
			intent.putExtra("classType", "IOOutDetailActivity");
			intent.putExtra("PrintData", ioData.toString());
			intent.putExtra("IsIO", true);
			intent.putExtra("Type","6");
			startActivity(intent);
		}
	}

	private void startSendGoods(View v) {
		Intent it = new Intent();
		it.setAction(WiseActions.SendGoodsInfo_Action);
		it.putExtra(IOInListDataAdapter.PARAM_ReceDate, receDate);
		it.putExtra(IOInListDataAdapter.PARAM_ReceAddress, receAddress);
		it.putExtra(IOInListDataAdapter.PARAM_ClientTel, clientTel);
		it.putExtra(IOInListDataAdapter.PARAM_ClientLink, clientLink);
		baseAct.startActivity(it);
	}

	/**
	 * Both IDs are read at the end of initFormData. The write-off permission check in onClick uses
	 * them.
	 */
	private String createUserId;
	private String ioUserId;
	
	/**
	 * getString throws JSONException for keys such as IONo, BusiNo, WarehouseName or WriteBack
	 * when they are missing. handle swallows that exception, leaving the form partly filled and no
	 * rows rendered. Keys checked with has() are optional.
	 */
	public void initFormData(BusinessData data) throws JSONException {
		ioData = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray products = ioData.getJSONArray("DetailList");
		// listData is appended to, not cleared. Each value is passed through
		// StringUtil.objectToDoubleString before being stored.
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			Map<String, Object> map1 = new HashMap<String, Object>();
			Iterator<String> iterator = product.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				map1.put(key, StringUtil.objectToDoubleString(product.get(key)));
			}
			listData.add(map1);
		}
		((FormEditText)findViewById(R.id.ioNo)).setText(ioData.getString("IONo"));
		((FormEditText)findViewById(R.id.busiNo)).setText(ioData.getString("BusiNo"));
		ImageView internet_shop = (ImageView)findViewById(R.id.internet_shop);
		// OnlineOrderId is only read when the product type is 51, because of short-circuiting. The
		// stored onlineOrderId is later sent with the write-back request.
		if(BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(ioData.getString("OnlineOrderId"))){
			onlineOrderId = ioData.getString("OnlineOrderId");
			internet_shop.setVisibility(View.VISIBLE);
			findViewById(R.id.OrderbusiNo).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.OrderbusiNo)).setText(ioData.getString("OnlineOrderNo"));
			((FormEditText)findViewById(R.id.busiNo)).setLabel("关联销售单号");
		}
		// With no BusiNo, the plain field is replaced by the busiNo_l row. Tapping that row
		// explains that the linked document is not synced locally.
		if(StringUtil.isStringEmpty(ioData.getString("BusiNo"))) {
			((FormEditText) findViewById(R.id.busiNo)).setVisibility(View.GONE);
			findViewById(R.id.busiNo_l).setVisibility(View.VISIBLE);
			findViewById(R.id.line1).setVisibility(View.VISIBLE);
			findViewById(R.id.busiNo_l).setOnClickListener( v -> { showUnsyncedAlert(v);});
		}
		
		String warehouse_name = ioData.getString("WarehouseName");
		((FormEditCanRunText) findViewById(R.id.warehouse)).
				setText(BusiUtil.getNowVersionStr(ioData.getString("BranchName"),warehouse_name));
		if(ioData.has("InWarehouseName") && StringUtil.isStringNotEmpty(ioData.getString("InWarehouseName"))) {
			((FormEditCanRunText) findViewById(R.id.in_warehouse)).setVisibility(View.VISIBLE);
			String in_branch_name = BusiUtil.getValue(ioData, "InBranchName");
			String in_warehouse_name = ioData.getString("InWarehouseName");
			((FormEditCanRunText) findViewById(R.id.in_warehouse)).setText(
					BusiUtil.getNowVersionStr(in_branch_name, in_warehouse_name));
		}
		if(ioData.has("CRName") && StringUtil.isStringNotEmpty(ioData.getString("CRName"))){
			// CRType "1" labels the counterpart 客户. Every other value labels it 供应商.
			if("1".equals(ioData.getString("CRType"))){
				//客户
				((FormEditText)findViewById(R.id.supplier)).setLabel("客户");
			}else{
				//供应商
				((FormEditText)findViewById(R.id.supplier)).setLabel("供应商");
			}
			((FormEditText)findViewById(R.id.supplier)).setText(ioData.getString("CRName"));
		}else{
			findViewById(R.id.supplier).setVisibility(View.GONE);
		}
		// The logistics keys are optional and default to "".
		String logi_company_name = ioData.has("LogisticCompany") ? ioData.getString("LogisticCompany") : "";
		String logi_orderno = ioData.has("LogisticNo") ? ioData.getString("LogisticNo") : "";
		String logi_fee = ioData.has("Freight") ? ioData.getString("Freight") : "";
		String wl_account = ioData.has("AccountName") ? ioData.getString("AccountName") : "";
		((FormEditText)findViewById(R.id.wl_company)).setText(logi_company_name);
		((FormEditText)findViewById(R.id.wl_no)).setText(logi_orderno);
		((FormEditText)findViewById(R.id.wl_fee)).setText(logi_fee);
		((FormEditText)findViewById(R.id.wl_account)).setText(wl_account);
		((FormEditText)findViewById(R.id.operUser)).setText(ioData.getString("IOUserName"));
		((FormEditText)findViewById(R.id.busiDate)).setText(ioData.getString("IODate"));
		((FormEditText)findViewById(R.id.createUser)).setText(ioData.getString(IOInListDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(ioData.getString(IOInListDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(ioData.getString("IORemark")));
	
		String writeBack = ioData.getString("WriteBack");
		
		boolean canOperater = true;
		
		if(getIntent().hasExtra("CanOperate"))
			canOperater = getIntent().getBooleanExtra("CanOperate", true);
		
		// The delete button stays usable only when WriteBack is "0" and CanOperate does not forbid
		// it. Otherwise it is hidden.
		if(!"0".equals(writeBack) || !canOperater)
			findViewById(R.id.delete_io).setVisibility(View.GONE);
		else findViewById(R.id.delete_io).setOnClickListener(this);

		receDate = ioData.getString(IOInListDataAdapter.PARAM_ReceDate);
		receAddress = ioData.getString(IOInListDataAdapter.PARAM_ReceAddress);
		clientTel = ioData.getString(IOInListDataAdapter.PARAM_ClientTel);
		clientLink = ioData.getString(IOInListDataAdapter.PARAM_ClientLink);
		// 如果收货人、收货地址、联系电话都为空，则隐藏发货信息
		if(!StringUtil.isStringNotEmpty(receAddress) && !StringUtil.isStringNotEmpty(clientLink) && !StringUtil.isStringNotEmpty(clientTel)){
			findViewById(R.id.send_goods_ll).setVisibility(View.GONE);
		}else{
			findViewById(R.id.send_goods_ll).setVisibility(View.VISIBLE);
		}
		// Renders the first page now that listData is filled. pageIndex goes from 0 to 1.
		loadNextPage();
		createUserId = BusiUtil.getValue(ioData,"CreateUserId");
		// BusiUtil.getValue is used here, so these two keys may be absent without throwing.
		ioUserId = BusiUtil.getValue(ioData,"IOUser");
	}

	/**
	 * 显示关联单据未同步的提示
	 */
	private void showUnsyncedAlert(View view) {
		alert("该单据有关联单据，但本地未同步该单据，无法查看（您可以切换至在线模式下查看）");
	}

	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			if(data instanceof BusinessData){
				BusinessData bData = (BusinessData) data;
				
				if(bData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("IOBusiness.QueryIOOUTDetail".equals(bData.getActionName())){
						initFormData(bData);
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName())){
						//状态加载完成
						if(waitingSobState){
							getSOBState(bData);
							waitingSobState = false;	
						}else{
							state = bData.getData().getInt(BusinessData.PARAM_DATA);
						}
					}else if("IOBusiness.IOOUTWriteBack".equals(bData.getActionName())){
						sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
						// After a successful write-back the document can no longer be voided, so
						// the button is hidden. BaseTabListActivity.isRunReloadOnce is also set.
						findViewById(R.id.delete_io).setVisibility(View.GONE);
						BaseTabListActivity.isRunReloadOnce = true;
					} else if ("ACT_getSettingByUserIdAndType".equals(bData.getActionName())) {
						JSONObject setBusiData = bData.getData().getJSONObject("Data");//setting数据
						boolean hasData = setBusiData.getBoolean("HasData");
						if(hasData){
							JSONObject setting = setBusiData.getJSONObject("SettingData");
							widthType = BusiUtil.getValue(setting, "WidthType");
							topTitle = BusiUtil.getValue(setting, "TopTitle");
							// Stored titles encode line breaks as "%&&*". They are turned back
							// into newlines for the AF preview header and footer.
							topTitle = topTitle.replace("%&&*", "\n");
							bottomTitle = BusiUtil.getValue(setting, "BottomTitle");
							bottomTitle = bottomTitle.replace("%&&*", "\n");
						}
					}
				}else{
					String msg = bData.getData().getString(BusinessData.RP_Message);
					if("IOBusiness.IOOUTWriteBack".equals(bData.getActionName()) && msg.contains("锁")){
						AndroidUtil.showToastMessage(this, msg, 1);
					}else if("IOBusiness.QueryIOOUTDetail".equals(bData.getActionName())){
						alert(msg, (dialog, which) -> { closeOnDialog(dialog,which); });
					}else{
						sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private void closeOnDialog(DialogInterface dialog, int which) {
		finish();
	}
	
	/**
	 * Stores the state first. canChangeStore then decides whether the IOOutAdd screen is opened
	 * for this same ioId.
	 */
	public void getSOBState(BusinessData data) throws JSONException{
		state = data.getData().getInt(BusinessData.PARAM_DATA);

		if(canChangeStore(IOOutDetailActivity.this,false)){
			Intent it = new Intent();
			it.setAction(WiseActions.IOOutAdd_Action);
			it.putExtra("IOId", ioId);
			startActivity(it);
		}
	}
	
	private void refreshLoadMore(){
		if(hasNext){
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Example with 32 rows: call 1 gives to=15, renders rows 0–14 and sets hasNext. Call 2 gives
	 * to=30 and renders rows 15–29. Call 3 gives to=45, which is clamped to 32, renders rows 30–31
	 * and clears hasNext. With 0 rows the loop never runs. With exactly 15 rows, length <= to, so
	 * load_more is hidden after the first page.
	 */
	private void loadNextPage(){
		pageIndex++;
        int to = pageIndex*Page_Size;
        int length = listData.size();
		// Clamping to the list size keeps listData.get(i) in range on the last, partial page.
		if(length <= to){
			to = length;
			hasNext = false;
		}else{
			hasNext = true;
		}
		refreshLoadMore();
		for(int i = (pageIndex-1)*Page_Size; i < to; i++){
			
			View itemView = getLayoutInflater().inflate(R.layout.io_out_detail_product_list_item, null);
			
			productViews.add(itemView);
			
			Map<String, Object> map = listData.get(i);
			
			// Only the very first row of the whole list drops its top separator. First rows of
			// later pages keep theirs.
			if(i == 0){
				itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			TextView tvProductName = (TextView) itemView.findViewById(R.id.productName);
			String productForm = "" ;
			if(map.containsKey("ProductForm")){
				productForm = map.get("ProductForm").toString();
			}
            String ps = "";
			if(map.containsKey("PropertyList")){
				ps = BusiUtil.formatPropertyList(map.get("PropertyList").toString());
			}
			// Product type 2 shows no property text even when PropertyList is present.
			if(BusiUtil.getProductType() == 2){
				ps = "";
			}
			// Empty parts are skipped along with their slash. For example, name "A" with form "B"
			// and no properties shows "A/B".
			tvProductName.setText(map.get("ProductName").toString() + (StringUtil.isStringEmpty(productForm)?"":("/"+productForm)) +
					(StringUtil.isStringEmpty(ps)?"":("/"+ps)));
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map,"IORemark")))
				itemView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			TextView tvProductCode = (TextView) itemView.findViewById(R.id.product_id);

			String productId = map.get(IOInListDataAdapter.PARAM_ProductId).toString();
			tvProductCode.setText(productId);

			// The quantity is formatted using the row's IsDecimal flag and the count-decimal
			// setting from the login info, then UnitName is appended. UnitName becomes "" when
			// null, via replaceNullStr.
			String iocount = StringUtil.getCountByUnit(StringUtil.strToDouble(map.get("IOCount").toString()),
										map.get("IsDecimal").toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			((TextView) itemView.findViewById(R.id.iocount)).setText(iocount+
					StringUtil.replaceNullStr((String)map.get("UnitName")));

			String ptId = BusiUtil.getValueFromMap(map,"PTId");

			// A non-empty PTId marks the row as a package, which shows the package badge and
			// changes what a tap opens.
			if(StringUtil.isStringNotEmpty(ptId)){
				itemView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				itemView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			
			// ptId, map and productId are captured per row, so each row's listener opens its own
			// line.
			itemView.findViewById(R.id.item_main).setOnClickListener(v->{ openProductDetail(ptId,map,productId,v); });
			
			productListLayout.addView(itemView);
		}
	}

	private void openProductDetail(String ptId, Map<String, Object> map,String productId, View v) {
		Intent intent = new Intent();

		// A plain line opens the product detail, keyed by bill, detail Id and product. A package
		// line opens the package editor in detail mode with its counts and PackageDetail.
		if(StringUtil.isStringEmpty(ptId)){
			intent.putExtra("BillId", ioId);
			intent.putExtra("Type", "2");
			intent.putExtra("BusiDetailId",map.get(IOInListDataAdapter.PARAM_Id).toString());
			intent.putExtra("ProductId", productId);
			intent.putExtra("IORemark", BusiUtil.getValueFromMap(map, "IORemark"));
			intent.setAction(WiseActions.IODetailProduct_Action);
		}else{
			intent.setAction(WiseActions.OutProductPackageEdit_Action);
			intent.putExtra("PTId", ptId);
			intent.putExtra(IOInListDataAdapter.PARAM_IONCount, map.get(IOInListDataAdapter.PARAM_IONCount).toString());
			intent.putExtra("IOCount", map.get("IOCount").toString());
			int position = 0;
			intent.putExtra("Position", position);
			intent.putExtra("IORemark", BusiUtil.getValueFromMap(map, "IORemark"));
			intent.putExtra("ProductName", map.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
			intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(map, "PackageDetail"));
			intent.putExtra("IsDetail", true);
		}

		baseAct.startActivity(intent);
	}

	private String widthType = "",topTitle = "",bottomTitle = "";

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.delete_io) {
			if(ioData == null){
				return;
			}
			try {
				// A JSONException here is only printed, and the remaining checks still run.
				if(BusiUtil.getProductType() == 51
						&& StringUtil.isStringNotEmpty(ioData.getString("OnlineOrderId"))
						&& !BusiUtil.isOnlinePattern()){
					AndroidUtil.showToastMessage(IOOutDetailActivity.this,"原单为网店订单，兼容模式下不支持该操作！", 0);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if( !LoginActivity.IsCanEditData ) {
				AndroidUtil.showToastMessage(IOOutDetailActivity.this, getString(R.string.balance_sob_no_edit), 0);
				return;
			}

			if (!BusiUtil.getWriteOffOtherBillPerm(createUserId,ioUserId)
					|| !BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_WB)) {
				AndroidUtil.showToastMessage(IOOutDetailActivity.this, "您没有作废该单据的权限", 0);
				return;
			}
			if(canChangeStore()){
				confirm("确定要作废这条单据么？", (dialog, which) -> { onWriteBackConfirmed(dialog,which); });
			}
		} else if (id == R.id.load_more) {
			loadNextPage();
		}
	}

	/**
	 * onlineOrderId is null unless initFormData found a product-type-51 online order.
	 */
	private void onWriteBackConfirmed(DialogInterface dialog,int which){
		try {
			ioBusiness.iOOutWriteBack(ioId, onlineOrderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String onlineOrderId;
	
	@Override
    protected void onResume() {
        super.onResume();
        
        //注册摇一摇功能
        if(sensorManager != null)
        	sensorManager.registerListener(sensorEventListener, 
          			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
          			SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        //取消注册摇一摇
        if(sensorManager != null)
        	sensorManager.unregisterListener(sensorEventListener);
    }
    private TitleBarView titleBar = null;
    
    /**
     * Opens the help page for the outbound-detail module. It is reached through shakeHandler.
     */
    public void shakeAction(){
    	Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Out_Detail);
		startActivity(intent);
    }
    
	/**
	 * When true, the next SOB state response is routed through getSOBState instead of only being
	 * stored.
	 */
	private boolean waitingSobState = false;
    
}
