/*
 * Displays one inbound stock document (title 入库单详细) and lets the user page through its products,
 * preview it for printing, void it, or open help. initViews requests the record and the
 * account-set state, and the replies come back through handle, which routes by action name. On the
 * detail reply, initFormData fills the header fields and flattens DetailList into listData.
 * showNextPage then inflates product rows from listData in pages of Page_Size, first when the data
 * arrives and again on each load-more click. The void button is gated by menu permissions, the
 * CanOperate extra, the record's WriteBack value and checks made at click time.
 */
package com.obbedor.wise.seller.io.in;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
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
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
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

public class IOInDetailActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Number of product rows each showNextPage call adds to the layout.
	 */
	public static final int Page_Size = 15;
	/**
	 * Copied from the loaded record in initFormData and checked in onClick before a void is
	 * allowed; they stay null until the detail reply has been handled.
	 */
	private String createUserId,ioUser;

    /**
     * 数据列表
     */
    public List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();

    /**
     * 是否有下一页
     */
    public boolean hasNext = false;

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	IOBusiness ioBusiness=null;
	
	/**
	 * Receives every inflated product row in display order.
	 */
	List<View> productViews = null;
	
	/**
	 * Taken from the IOId extra and reused for the detail query, the void request, the edit screen
	 * and the product detail screen.
	 */
	String ioId = "";

	/**
	 * Null until a successful detail reply arrives, so print preview does nothing before then.
	 */
	JSONObject ioDetail = null;

    LinearLayout productListLayout = null;

    /**
     * Count of pages already shown; showNextPage increments it before computing the range, so the
     * first call covers rows 0 to 14.
     */
    int pageIndex = 0;

    private TitleBarView titleBar = null;

    /**
     * When true, the next successful account-set state reply goes to getSOBState instead of only
     * updating state; any failure reply resets it.
     */
    private boolean waitingSobState = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Field initializers run before onCreate, so messageHandler already exists when the
		// listener is built around it.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.io_in_detail);

		initViews();
	}
	
	private void initViews(){
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		ioBusiness = new IOBusiness(this);

        productListLayout = (LinearLayout) findViewById(R.id.listView);
        productViews = new ArrayList<View>();
        // Starts with an empty container so row positions line up with listData indexes.
        productListLayout.removeAllViews();
        
        findViewById(R.id.load_more).setOnClickListener(this);
		
		// Inherited request; its reply arrives in handle under ACT_StoreReserve_GetSOBState.
		querySOBState();
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("入库单详细");

        // CanOperate defaults to true when the caller did not pass it.
        boolean canOperate = true;
        if(getIntent().hasExtra("CanOperate")){
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }
        // The print preview button is added only when operation is allowed and the user holds the
        // print permission for this menu.
        if(canOperate && BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_PRINT)) {
			titleBar.setBtnRightFirst(R.drawable.title_preview_btn, v -> {
                onPrintPreviewClick(v);
            }, "打印预览");
		}

		ioId = getIntent().getStringExtra("IOId");
		
		try {
			// A successful reply with action name IOBusiness.QueryIOINDetail is routed by handle
			// to initFormData, which builds the whole form.
			ioBusiness.queryIOInDetail("1",ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This first gate uses only the void permission; initFormData later hides the button again
		// unless WriteBack is "0" and CanOperate holds, so every condition must pass.
		if(BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_WB)) {
			this.findViewById(R.id.delete_io).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_io).setVisibility(View.GONE);
		}
	}

	private void onPrintPreviewClick(View v){
		if(ioDetail != null){
			Intent intent = new Intent(this, PrintPreviewActivity.class);
			intent.putExtra("classType", "IOInDetailActivity");
			intent.putExtra("PrintData", ioDetail.toString());
			intent.putExtra("IsIO", true);
			intent.putExtra("Type", "5");

			startActivity(intent);
		}
	}

	/**
	 * Reads the record, turns each DetailList entry into a map keyed like its JSON fields, fills
	 * the header views and shows the first page. getString throws JSONException on a missing key,
	 * and handle catches it, so a record lacking any required field stops partway.
	 */
	public void initFormData(BusinessData businessData) throws JSONException{
		ioDetail = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);

        JSONArray array = ioDetail.getJSONArray("DetailList");

        for(int i=0;i<array.length();i++)
        {
            JSONObject json_data = array.getJSONObject(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> it = json_data.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Every value passes through objectToDoubleString before it is stored, so row code
                // reads these converted values rather than the raw JSON.
                map.put(key, StringUtil.objectToDoubleString(json_data.get(key)));
            }
            // listData is never cleared here, so a second detail reply would append its rows after
            // the first.
            listData.add(map);
        }
		((FormEditText)findViewById(R.id.ioNo)).setText(ioDetail.getString("IONo"));
		((FormEditText)findViewById(R.id.busiNo)).setText(ioDetail.getString("BusiNo"));
		// With no linked business number, the plain field is swapped for a tappable label that
		// only shows the not-synced alert.
		if(StringUtil.isStringEmpty(ioDetail.getString("BusiNo"))){

			((FormEditText)findViewById(R.id.busiNo)).setVisibility(View.GONE);
			findViewById(R.id.busiNo_l).setVisibility(View.VISIBLE);
			findViewById(R.id.line1).setVisibility(View.VISIBLE);
			findViewById(R.id.busiNo_l).setOnClickListener(v -> {
                showNotSyncedAlert(v);
            });

		}
		
		String warehouse = ioDetail.getString("WarehouseName");
		String writeBack = ioDetail.getString("WriteBack");
		
		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(ioDetail.getString("BranchName"), warehouse));

		// The has() check comes first because getString would throw on a missing OutWarehouseName.
		if(ioDetail.has("OutWarehouseName")
				&& StringUtil.isStringNotEmpty(ioDetail.getString("OutWarehouseName"))){
			( (FormEditCanRunText)findViewById(R.id.out_warehouse) ).setVisibility(View.VISIBLE);
			((FormEditCanRunText)findViewById(R.id.out_warehouse))
					.setText(BusiUtil.getNowVersionStr(BusiUtil.getValue(ioDetail, "OutBranchName")
							, ioDetail.getString("OutWarehouseName")));
		}

		if(ioDetail.has("CRName")
				&& StringUtil.isStringNotEmpty(ioDetail.getString("CRName"))){
			((FormEditText)findViewById(R.id.supplier)).setText(ioDetail.getString("CRName"));
			
			// A CRType of "1" labels the party 客户 (customer); any other value labels it 供应商
			// (supplier).
			if("1".equals(ioDetail.getString("CRType"))){
				((FormEditText)findViewById(R.id.supplier)).setLabel("客户");
			}else{
				((FormEditText)findViewById(R.id.supplier)).setLabel("供应商");
			}
		}else{
			findViewById(R.id.supplier).setVisibility(View.GONE);
		}
		
		((FormEditText)findViewById(R.id.operUser)).setText(ioDetail.getString("IOUserName"));
		((FormEditText)findViewById(R.id.busiDate)).setText(ioDetail.getString("BusiDate"));
		((FormEditText)findViewById(R.id.createUser)).setText(ioDetail.getString(IOInListDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(ioDetail.getString(IOInListDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(ioDetail.getString("IORemark")));

        boolean canOperate = true;
        if(getIntent().hasExtra("CanOperate")){
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }
		// The void button stays only while WriteBack is "0" and operation is allowed; handle hides
		// it after a successful void.
		if("0".equals(writeBack) && canOperate) {
			this.findViewById(R.id.delete_io).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_io).setVisibility(View.GONE);
		}

        // Rendering waits until listData is complete, since showNextPage sizes its pages from it.
        showNextPage();

		createUserId = BusiUtil.getValue(ioDetail,"CreateUserId");
		ioUser = BusiUtil.getValue(ioDetail,"IOUser");
	}
	
	private void showNotSyncedAlert(View v){
		alert("该单据有关联单据，但本地未同步该单据，无法查看（您可以切换至在线模式下查看）");
	}

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof BusinessData) 
			{
				BusinessData businessData = (BusinessData)data;
				// A reply without the success flag throws here and is only logged by the catch
				// below.
				boolean isSuccess = businessData.getData().getBoolean(BusinessData.RP_IsSuccess);
				if(isSuccess){
					if("IOBusiness.QueryIOINDetail".equals(businessData.getActionName())){
						initFormData(businessData);
					} else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())){
						if(waitingSobState){
							getSOBState(businessData);
							waitingSobState = false;
						}else{
							// Without a pending request, the reply just refreshes the inherited
							// state that canChangeStore reads.
							state = businessData.getData().getInt(BusinessData.PARAM_DATA);
						}
					} else if("IOBusiness.IOINWriteBack".equals(businessData.getActionName())){
						sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), 
								MessageType.SHOW_DIALOG);
						
						findViewById(R.id.delete_io).setVisibility(View.GONE);
						// Sets the static reload flag on BaseTabListActivity after a successful
						// void.
						BaseTabListActivity.isRunReloadOnce = true;
					}
				}else{
					String message = businessData.getData().getString(BusinessData.RP_Message);
					
					// A failed void whose message contains 锁 (lock) shows a long toast instead of
					// a dialog and leaves waitingSobState as it was.
					if("IOBusiness.IOINWriteBack".equals(businessData.getActionName()) && message.contains("锁")){
						AndroidUtil.showToastMessage(this,message,Toast.LENGTH_LONG);
					}else {
					    sendMessageToActivity(message, 
							MessageType.SHOW_DIALOG);
					    waitingSobState = false;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores the reported state and, if canChangeStore(this, false) allows it, opens the IOInAdd
	 * action for this document's IOId.
	 */
	public void getSOBState(BusinessData businessData) throws JSONException {
		state = businessData.getData().getInt(BusinessData.PARAM_DATA);
		if(canChangeStore(this,false)){
			Intent intent = new Intent();
			intent.setAction(WiseActions.IOInAdd_Action);
			intent.putExtra("IOId", ioId);
			startActivity(intent);
		}
	}

    /**
     * Shows load-more only while rows remain beyond the pages already rendered.
     */
    private void updateLoadMoreButton(){
	    if(hasNext){
            findViewById(R.id.load_more).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.load_more).setVisibility(View.GONE);
        }
    }

    /**
     * 分页显示
     */
    private void showNextPage() {
        // With 40 rows, call 1 gives end 15 and hasNext true (rows 0 to 14), call 2 gives rows 15
        // to 29, and call 3 caps end at 40 with hasNext false (rows 30 to 39) and hides the
        // button. An empty list gives end 0 and no rows.
        pageIndex++;
        int endIndex = pageIndex * Page_Size;

        int size = listData.size();
        if(size <= endIndex){
            hasNext = false;
            endIndex = size;
        } else{
            hasNext = true;
        }

        updateLoadMoreButton();

        // Computed from the already incremented pageIndex, so each page starts where the previous
        // one ended.
        int firstIndex = (pageIndex - 1) * Page_Size;
        for(int index = firstIndex;index < endIndex; index++){
            View productDetailItem = getLayoutInflater().inflate(R.layout.io_in_detail_product_list_item, null);
            productViews.add(productDetailItem);
            final Map m = listData.get(index);
            // Only the first row of the whole list hides its top separator.
            if(index == 0){
                productDetailItem.findViewById(R.id.top_line).setVisibility(View.GONE);
            }else{
                productDetailItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }

            TextView productNameView = ((TextView)productDetailItem.findViewById(R.id.productName));

            String productForm = "";
            if(m.containsKey("ProductForm")){
                productForm = m.get("ProductForm").toString();
            }
            String propName = "";
            if(m.containsKey("PropertyList")){
                propName = BusiUtil.formatPropertyList(m.get("PropertyList").toString());
            }
            // For product type 2 the property text is dropped from the name.
            if(BusiUtil.getProductType() == 2){
                propName = "";
            }
            // Builds "name/form/properties", adding each part only when non-empty, so ProductName
            // "Tea", form "Box" and no properties gives "Tea/Box". A row without ProductName fails
            // on toString.
            productNameView.setText(m.get("ProductName").toString()
                                + (StringUtil.isStringEmpty(productForm) ? "" :("/" + productForm))
                                + (StringUtil.isStringEmpty(propName) ? "" :("/" + propName))
            );

            String remark = BusiUtil.getValueFromMap(m,"IORemark");
            // The remark indicator is made visible only when the row has a non-empty IORemark.
            if(StringUtil.isStringNotEmpty(remark)){
                productDetailItem.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
            }

            final String productId = m.get(IOInListDataAdapter.PARAM_ProductId).toString();
            ((TextView)productDetailItem.findViewById(R.id.product_id)).setText(productId);
            // The count is formatted by the row's IsDecimal value and the user's count decimal
            // digits, and the unit name is appended after it.
            String IOCount = StringUtil.getCountByUnit(StringUtil.strToDouble(m.get("IOCount")
                    .toString()),m.get("IsDecimal").toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
            ((TextView)productDetailItem.findViewById(R.id.iocount)).setText(IOCount + StringUtil.replaceNullStr((String) m.get("UnitName")));

            final String ptId = BusiUtil.getValueFromMap(m,"PTId");
            // A non-empty PTId marks the row as a package and decides which screen a tap opens.
            if(StringUtil.isStringNotEmpty(ptId)){
                productDetailItem.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
            }else{
                productDetailItem.findViewById(R.id.is_package_state).setVisibility(View.GONE);
            }

            // The lambda captures this row's own ptId, map and productId, so each row opens its
            // own detail.
            productDetailItem.findViewById(R.id.item_main).setOnClickListener(v -> {
                openProductDetail(ptId, m, productId, v);
            });

            productListLayout.addView(productDetailItem);

        }

    }

    /**
     * Without a PTId, opens the product detail action with the bill id, Type "1", the detail row
     * id and the remark. With a PTId, opens the package edit action in detail mode (IsDetail true,
     * Position 0) with the counts, the name and the package contents.
     */
    private void openProductDetail(String ptId,Map m,String productId,View v ){
        Intent intent = new Intent();
        if(StringUtil.isStringEmpty(ptId)){
            intent.putExtra("BillId", ioId);
            intent.putExtra("Type", "1");
            intent.putExtra("BusiDetailId", m.get(IOInListDataAdapter.PARAM_Id).toString());
            intent.putExtra("ProductId", productId);
            intent.putExtra("IORemark", BusiUtil.getValueFromMap(m, "IORemark"));
            intent.setAction(WiseActions.IODetailProduct_Action);
        }else{
            intent.setAction(WiseActions.OutProductPackageEdit_Action);
            intent.putExtra("PTId", ptId);
            intent.putExtra(IOInListDataAdapter.PARAM_IONCount, m.get(IOInListDataAdapter.PARAM_IONCount).toString());
            intent.putExtra("IOCount", m.get("IOCount").toString());
            intent.putExtra("Position", 0);
            intent.putExtra("IORemark", BusiUtil.getValueFromMap(m, "IORemark"));
            intent.putExtra("ProductName", m.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
            intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(m, "PackageDetail"));
            intent.putExtra("IsDetail", true);
        }

        baseAct.startActivity(intent);
    }

    @Override
    @Instrumented
	public void onClick(View v) {
		// Reports the click to the VdsAgent instrumentation before any handling.
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.delete_io)
		{
			// Voiding passes three gates in order: data editing must be allowed, the user needs
			// rights to void this creator's or operator's bill plus the void menu permission, and
			// canChangeStore must pass. Only then does the confirm dialog appear.
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
				return;
			}
			if(!BusiUtil.getWriteOffOtherBillPerm(createUserId,ioUser)
					|| !BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_WB)) {
				AndroidUtil.showToastMessage(this,
						"您没有作废该单据的权限", Toast.LENGTH_SHORT);
				return;
			}
			boolean res = canChangeStore();

			if(res)
			confirm("确定要作废这条单据么？",(dialog,which) -> {
                try {
                    // The reply is handled in handle under IOBusiness.IOINWriteBack.
                    ioBusiness.iOInWriteBack(ioId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
		}
        else if (id == R.id.load_more)
        {
            // Appends the next page below the rows already shown.
            showNextPage();
        }

	}
    @Override
    protected void onResume() {
        super.onResume();
        // The inherited sensorManager may be null, and then no listener is registered.
        // Registration in onResume is paired with removal in onStop.
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10: {
				// Message code 10 opens the help page only when IsOpenHelpPage is false, which
				// stops a second help screen from stacking.
				if(!IsOpenHelpPage){
					shakeAction();
				}
				break;
			}
			}
		}
	};
    /**
     * Opens HelpPageActivity with the help module id for this detail screen.
     */
    public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.In_Detail);
		startActivity(intent);
	}
}
