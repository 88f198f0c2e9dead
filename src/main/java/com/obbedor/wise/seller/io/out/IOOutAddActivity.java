/*
 * Builds and submits an outbound stock bill: header fields, handler, logistics details and a list
 * of product lines that is kept in the static listData. The form is filled either from a JSON
 * object passed in the "IOObj" extra, or, when an "IOId" extra is given, from a detail request
 * whose reply is loaded by initFormData. Every asynchronous business reply comes back through
 * handle, which picks the follow-up step by action name. Saving is a chain of calls: onSaveClick
 * sets saving, saveService checks the input and requests the account-set state, and getSOBState
 * sends saveIOOut once. A successful save then loads the print settings, and onPrintSettingLoaded
 * either offers printing or finishes with result 12.
 */
package com.obbedor.wise.seller.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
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

/**
 * Listens for clicks on the handler drop-down and the show_base_data toggle, both handled in
 * onClick; the other views get lambdas in initViews.
 */
public class IOOutAddActivity extends BaseActivity implements View.OnClickListener {
	SaleAndStorageBusiness saleStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	IOBusiness ioBusiness = null;
	/**
	 * Set only by onSaveClick, so getSOBState can tell a state reply that belongs to a save from
	 * one that does not.
	 */
	boolean saving = false;
	String accountName = "";
	String companyName = "";
	String logisticsNo = "";
	String freight = "";
	/**
	 * Assigned only for product type 51 when the intent carries "OnlineOrderId"; otherwise it
	 * stays null when passed to saveIOOut.
	 */
	private String onlineOrderId;

	/**
	 * These four shipping values are read from IOObj in fillFormFromIntent and are only forwarded
	 * to the send-goods screen.
	 */
	String receiveDate = "";
	String receiveAddress = "";
	String clientTel = "";
	String clientLink = "";
	boolean fromBillAdd = false;

	/**
	 * Static, so it outlives any single instance of the activity. initViews, goBack, backReload
	 * and discardAndExit clear it. Each map is one product line keyed by the server's field names;
	 * refreshProductList draws it and saveIOOut sends it.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<>();

	/**
	 * 摇一摇触发帮助页
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if (!IsOpenHelpPage) {
						shakeAction();
					}
					break;
			}
		}
	};
    private String activityTag = "IOInAddActivity";
    private String userId = "";

    private DropDownView userDropDown = null;
    private TitleBarView titleBar = null;
	/**
	 * Empty means a new bill and non-empty means a copy of an existing one. After a successful
	 * save, handle overwrites it with the new bill id, which onPrintConfirm passes as BusiId.
	 */
	private String ioId = "";
	private DropDownView accountDropDown = null;
	private FormEditText companyEdit = null;
	private FormEditText logisticsNoEdit = null;
	private FormEditText freightEdit = null;
	private String accountId = "";
	private String busiType = "";
	private boolean isBuyReturn = false;
	/**
	 * Stops saveIOOut from being sent twice; handle resets it only when the save or the
	 * print-setting reply reports failure.
	 */
	private boolean submitting = false;
	/**
	 * topTitle, bottomTitle and widthType are filled by onPrintSettingLoaded and used by
	 * onPrintConfirm.
	 */
	private String topTitle = "";
	private String bottomTitle = "";
	private String widthType = "";
	/**
	 * The source record, from the IOObj extra or the detail reply. It stays null until one of
	 * these arrives, yet save, product edit and the handler picker all read its WarehouseId.
	 */
	private JSONObject ioJson = null;
	/**
	 * Only fillFormFromIntent assigns it, so in copy mode it stays the empty string.
	 */
	private String branchId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here and registered in onResume, where registration depends on sensorManager
		// being non-null, and unregistered in onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.io_out_save);

		//到期之后只能查看
		if(2!=BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsDeadLine())
			showTimeoutDialog();

		// These must exist before initViews, because initField and the detail or default queries
		// inside it call them.
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		ioBusiness = new IOBusiness(this);

		initViews();
	}

	private void initViews()
	{
		// Clears lines left over from an earlier instance. getSOBState can also call initViews
		// again, which empties the list and reloads it.
		IOOutAddActivity.listData.clear();

		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		// The presence of "IOId" chooses between copy mode and a new bill built from IOObj.
		ioId = getIntent().getStringExtra("IOId");
		if(StringUtil.isStringEmpty(ioId))
			titleBar.setTitle("新增出库");
		else
			titleBar.setTitle("复制新增出库");

		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, v->
				onSaveClick(v), "保存");


        userDropDown = (DropDownView)findViewById(R.id.ioUser);
		userDropDown.setOnClickListener(this);

        //是否开启序列号
        queryIsOpenSn();

		titleBar.setBtnLeftOnClickListener(v->
				onBackClick(v));

		accountDropDown = (DropDownView)findViewById(R.id.wl_account);
		companyEdit = (FormEditText) findViewById(R.id.wl_company);
		logisticsNoEdit = (FormEditText)findViewById(R.id.wl_no);
		logisticsNoEdit.setExtraImageButton(R.drawable.fuzzy_search_barcode, v->
			onScanClick(v));

		freightEdit = (FormEditText)findViewById(R.id.wl_fee);

		// Sets the date and requests a bill number; the number reply reaches initIoNo through
		// handle.
		initField();

		fromBillAdd = getIntent().getBooleanExtra("isFromBillAdd",false);

		findViewById(R.id.show_base_data).setOnClickListener(this);

		if(StringUtil.isStringNotEmpty(ioId)){
			try {
				// The reply, with action "IOBusiness.QueryIOOUTDetail", is handed to initFormData.
				ioBusiness.queryIOOutDetail("1",ioId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				ioJson = new JSONObject(getIntent().getStringExtra("IOObj"));
				// Must run before querySystemAllDefault, because that call and the branch
				// comparison below both need the branchId it sets.
				fillFormFromIntent();
				// The reply, with action "ACT_querySystemAllDefault", is passed to
				// setDefaultAccount.
				saleStorageBusiness.querySystemAllDefault(branchId);
                //阿米巴经营，如果分支机构不是当前总部，则不带出经手人
                if(branchId.equals(UserLoginInfo.getInstances().getBranchId())){
                    //设置默认业务经手人为当前经手人
                    String userName = UserLoginInfo.getInstances().getUserName();
                    // If the branch differs, userId stays empty and saveService refuses to save
                    // until a handler is picked.
                    userId = UserLoginInfo.getInstances().getUserId();
                    userDropDown.setText(userId,userName);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		accountDropDown.setOnClickListener(v->
				onAccountClick(v));
		findViewById(R.id.send_goods_ll).setOnClickListener(v->
				onSendGoodsClick(v));

		((FormEditText) findViewById(R.id.RelateNo)).setPaddingRight();

	}

	private void onSaveClick(View view) {
		saving = true;
		saveService();
	}
	
	private void onBackClick(View view) {
		handleBackPressed();
	}
	
	private void onScanClick(View view) {
		scanLogisticsNum(view);  
	}
	
	/**
	 * Request code 2; the picked account comes back in onActivityResult.
	 */
	private void onAccountClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("SelectedId",accountId);
        intent.putExtra("ActionType","2");
        intent.putExtra("SelectType", "1");
        intent.putExtra("BranchId",branchId);
        intent.putExtra("ShowPayAccount",false);
        intent.putExtra("ClassType", WiseActions.Logistics_Action);
        intent.setAction(WiseActions.CommonHasHeadSelect_Action);
        startActivityForResult(intent,2);
	}

	/**
	 * Started without a result, because the screen only shows the shipping data.
	 */
	private void onSendGoodsClick(View view) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.SendGoodsInfo_Action);
		intent.putExtra(IOInListDataAdapter.PARAM_ReceDate,receiveDate);
		intent.putExtra(IOInListDataAdapter.PARAM_ReceAddress,receiveAddress);
		intent.putExtra(IOInListDataAdapter.PARAM_ClientTel,clientTel);
		intent.putExtra(IOInListDataAdapter.PARAM_ClientLink,clientLink);

		baseAct.startActivity(intent);
	}

	private void fillFormFromIntent(){
		try {

			busiType = ioJson.getString("BusiType");
			// getString and getBoolean throw when a key is missing; the catch below then skips
			// every later field, including the product lines.
			isBuyReturn = ioJson.getBoolean(IOInListDataAdapter.PARAM_IsBuyReturn);
			branchId = ioJson.getString(IOInListDataAdapter.PARAM_BranchId);

			((FormEditText) findViewById(R.id.RelateNo)).setText(ioJson.getString("BusiNo"));

			((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(ioJson.getString("BranchName"),ioJson.getString("WarehouseName")));

			// The inbound warehouse row appears only when the record names one.
			if(ioJson.has("InWarehouseName") && StringUtil.isStringNotEmpty(ioJson.getString("InWarehouseName"))){
				((FormEditCanRunText) findViewById(R.id.in_warehouse)).setVisibility(View.VISIBLE);
				((FormEditCanRunText) findViewById(R.id.in_warehouse)).setText(BusiUtil.getNowVersionStr(BusiUtil.getValue(ioJson,"InBranchName"),ioJson.getString("InWarehouseName")));
			}

			((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioJson.getString("IORemark"));

			// CRType "1" labels the party as a customer and "2" as a supplier; any other value
			// keeps the layout's label. An empty CRName hides the row.
			if(StringUtil.isStringNotEmpty(ioJson.getString("CRName"))){
				((FormEditText) findViewById(R.id.supplierId)).setText(ioJson.getString("CRName"));
				if("1".equals(ioJson.getString("CRType")))
					((FormEditText) findViewById(R.id.supplierId)).setLabel("客户");
				else if("2".equals(ioJson.getString("CRType")))
					((FormEditText) findViewById(R.id.supplierId)).setLabel("供应商");

			}else
				((FormEditText) findViewById(R.id.supplierId)).setVisibility(View.GONE);

			ImageView internetIv = (ImageView) findViewById(R.id.internet_shop);

			// The online-order link applies only to product type 51 with a non-empty OnlineOrderId
			// extra.
			if(BusiUtil.getProductType()==51 && getIntent().hasExtra("OnlineOrderId")) {
				onlineOrderId = getIntent().getStringExtra("OnlineOrderId");
				if(StringUtil.isStringNotEmpty(onlineOrderId)){
					internetIv.setVisibility(View.VISIBLE);
					findViewById(R.id.OrderRelateNo).setVisibility(View.VISIBLE);
					((FormEditText)findViewById(R.id.OrderRelateNo)).setText(ioJson.getString("OnlineOrderNo"));
					((FormEditText) findViewById(R.id.RelateNo)).setLabel("关联销售单号");
				}
			}

			receiveDate = ioJson.getString(IOInListDataAdapter.PARAM_ReceDate);
			receiveAddress = ioJson.getString(IOInListDataAdapter.PARAM_ReceAddress);
			clientTel = ioJson.getString(IOInListDataAdapter.PARAM_ClientTel);
			clientLink = ioJson.getString(IOInListDataAdapter.PARAM_ClientLink);
			// Any one of address, contact or phone shows the send-goods row; a receive date alone
			// does not.
			if(StringUtil.isStringNotEmpty(receiveAddress)||StringUtil.isStringNotEmpty(clientLink)
					||StringUtil.isStringNotEmpty(clientTel)){
				findViewById(R.id.send_goods_ll).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.send_goods_ll).setVisibility(View.GONE);
			}

			// Values are copied as raw JSON objects, including SNList, unlike initFormData, which
			// converts them and drops SNList.
			JSONArray detailArray = ioJson.getJSONArray("DetailList");
			for(int i=0;i<detailArray.length();i++){
				JSONObject obj = detailArray.getJSONObject(i);
				Map<String, Object> data = new HashMap<>();
				Iterator<String> it = obj.keys();
				while(it.hasNext()){
					String tmpKey = it.next();
					data.put(tmpKey, obj.get(tmpKey));
				}

				IOOutAddActivity.listData.add(data);
			}

			refreshProductList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Redraws the rows so that changes made to the static listData while another screen was in
     * front are shown.
     */
    @Override
    protected void onRestart() {
        refreshProductList();
        super.onRestart();
    }

    /**
     * Results are routed by request code: 3 is the handler picker, 2 the account picker and 30 the
     * logistics scan. A null data intent is ignored.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null)
		{
			if(3==requestCode)
            {
                userId = data.getStringExtra("Id");
                userDropDown.setText(userId, data.getStringExtra("Name"));
			}else if(2==requestCode)
	        {
				accountId = data.getStringExtra("Id");
                accountName = data.getStringExtra("Name");
				accountDropDown.setText(accountId, this.accountName);
			}
            else if(requestCode == 30)
            {
                logisticsNoEdit.setText(data.getStringExtra("SCAN_RESULT"));
            }

		}
	}

	
	/**
	 * The date field includes hours, minutes and seconds. The bill-number request is keyed by the
	 * outbound set type and the user's contact and account-set ids.
	 */
	public void initField() {
		try {
			((DropDownView) findViewById(R.id.ioDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView) findViewById(R.id.ioDate)).setShowHMS(true);

			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_IOOut, contactId, sobId);


		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the number both to the header text and to the BillNo field; getSOBState reads BillNo
	 * when it saves.
	 */
	public void initIoNo(BusinessData data)throws JSONException {
		JSONObject info = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		String billNo = info.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
		((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
		((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
	}
	
    public void goBack() {
        listData.clear();
        finish();
    }

    /**
     * Runs after a successful save. It empties the lines, flags the not-out detail screen and tab
     * lists to reload, and requests print setting type "6", whose reply goes to
     * onPrintSettingLoaded.
     */
    public void backReload(){
        listData.clear();
		IONotOutDetailActivity.must_reload = true;
		BaseTabListActivity.isRunReloadOnce = true;
        try {
			saleStorageBusiness.getSettingByUserIdAndType("6");
		} catch (JSONException e) {
            e.printStackTrace();
		}
    }
    
    /**
     * Without saved settings, nowPrint stays "0" and the screen finishes with result 12. The
     * marker "%&&*" in titles stands for a line break, so "Shop%&&*Thanks" becomes two lines.
     */
    private void onPrintSettingLoaded(BusinessData businessData) throws JSONException {
		JSONObject info = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
		 boolean hasData = info.getBoolean("HasData");
	        String nowPrint = "0";
			if (hasData) {
				JSONObject settingData = info.getJSONObject("SettingData");
					nowPrint = settingData.getString("NowPrint");
					widthType = BusiUtil.getValue(settingData,"WidthType");
					topTitle = BusiUtil.getValue(settingData,"TopTitle");
					topTitle = topTitle.replace("%&&*","\n");
					bottomTitle = BusiUtil.getValue(settingData,"BottomTitle");
					bottomTitle = bottomTitle.replace("%&&*","\n");
			}

	        // The print prompt appears only when NowPrint is "1" and the user holds print
	        // permission on outMenuId.
	        if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_PRINT))
			{
				confirm("立即打印该单据吗？", "确定", "取消",
						(dialog, which) -> onPrintConfirm(dialog, which),
						(dialog, which) -> onPrintCancel(dialog, which));
			}
			else
			{
				setResult(12);
				finish();
			}
	}

	/**
	 * Width type "4" opens the AF preview with header and footer; every other width opens the
	 * plain preview. Both preview the saved bill by ioId, and the form closes.
	 */
	private void onPrintConfirm(DialogInterface dialog, int which) {
		Intent intent;
		if(widthType.equals("4")){
			intent = new Intent(IOOutAddActivity.this, PrintPreviewAFActivity.class);
			intent.putExtra("header",topTitle);
			intent.putExtra("footer",bottomTitle);
		}else{
			intent = new Intent(IOOutAddActivity.this, PrintPreviewActivity.class);
		}
		intent.putExtra("classType","IOOutDetailActivity");
		intent.putExtra("IsIO",true);
		intent.putExtra("BusiId",ioId);
		intent.putExtra("Type","6");
		startActivity(intent);
		finish();
	}

	private void onPrintCancel(DialogInterface dialog, int which) {
		setResult(12);
		finish();
	}

	/**
	 * Reads the logistics fields into members first, because getSOBState sends these members
	 * later.
	 */
	public void saveService() {
		try {
			companyName = companyEdit.getText();
			logisticsNo = logisticsNoEdit.getText();
            freight = freightEdit.getText();
            accountId = accountDropDown.getSelectValue();
            accountName = accountDropDown.getText();

			//验证运费
			try{
				JSONArray validatorParams = new JSONArray();
				validatorParams.put(new JSONObject()
						.put(Validator.Param_Tip,"运费")
						.put(Validator.Param_MustInput,false)
						.put(Validator.Param_Value, freight)
						.put(Validator.Param_Type,4));

				JSONObject res = Validator.validatorData(validatorParams);
				if(!res.getBoolean(Validator.Param_CanExecute)){
					alert(res.getString(Validator.Param_ErrorMsg));
					return;
				}

			}catch(JSONException ex){
				ex.printStackTrace();
			}
			// A non-zero freight needs a settlement account: freight "5" with no account shows the
			// toast, while "" or "0" passes.
			if(StringUtil.isStringNotEmpty(freight) && StringUtil.strToDouble(freight)!=0.00 && StringUtil.isStringEmpty(accountId)){
                Toast.makeText(baseAct, "请选择结算账户",Toast.LENGTH_LONG).show();
                return;
			}
            if(StringUtil.isStringEmpty(userId)){
                Toast.makeText(baseAct, "请选择经手人",Toast.LENGTH_LONG).show();
                return;
            }

			 //判断是否启用序列号 新增（验证商品数量，与序列号数量是否一致）
            //如果存在多个启用序列号的商品，都出现数量和序列号个数不一致的情况，此处先跳出第一个商品名
            if(isOpenSn){
                int ioListSize = listData.size();
                for(int i = 0; i < ioListSize; i++){
                    if(StringUtil.StringToInt(listData.get(i).get(IOInListDataAdapter.PARAM_SNManage).toString()) != 0){
                        String productName = listData.get(i).get("ProductName").toString();
                        String ioCount = listData.get(i).get("IOCount").toString();
                        JSONArray snList = null;
                        if(listData.get(i).containsKey("SNList"))
                            snList = new JSONArray(listData.get(i).get("SNList").toString());
                        
                        //序列号集合为空  商品的数量不为0
                        boolean isSNNumberTrue ;
                        if(snList == null && StringUtil.StringToInt(ioCount) != 0)
                        	isSNNumberTrue = false;
                        
                        //序列号集合不为空  商品的数量与序列号个数不一致
                        else if(snList != null && StringUtil.StringToInt(ioCount) != snList.length())
                        	isSNNumberTrue = false;
                        		
                        //商品数量与序列号个数对应
                        else
                        	isSNNumberTrue = true;
                        
                        if(!isSNNumberTrue){
                            AndroidUtil.showToastMessage(IOOutAddActivity.this,"商品["+productName+"]出库数量与序列号数量不一致，请维护序列号！",Toast.LENGTH_LONG);
                            return;
                        }
                    }
                }
            }else{
                // Without serial numbers, lines with IsDecimal "0" need whole counts, so "2.5" is
                // rejected and "" passes.
                int ioListSize = listData.size();
                for(int i = 0; i < ioListSize; i++){
                    String productName = listData.get(i).get("ProductName").toString();
                    String ioCount = listData.get(i).get("IOCount").toString();
                    
                    if(listData.get(i).containsKey("IsDecimal") && "0".equals(listData.get(i).get("IsDecimal").toString())){
                        if(StringUtil.isStringNotEmpty(ioCount) && !CommonUtil.checkInt(ioCount)){
                            AndroidUtil.showToastMessage(baseContext,"商品["+productName+"]的出库数量必须输入整数。",Toast.LENGTH_LONG);
                            return;
                        }
                    }
                }
            }

			// The state reply, with action ACT_StoreReserve_GetSOBState, arrives in getSOBState
			// while saving is true, and that is where the bill is actually sent.
			querySOBState();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the reply in state. While saving, the bill is sent only if canChangeStore(this, true)
	 * allows it. Otherwise the state is acted on: 0 re-initialises unless canChangeStore() holds,
	 * 2 alerts and closes, 3 offers unlocking or closes, and any other value re-initialises.
	 */
	public void getSOBState(BusinessData businessData) throws JSONException {
		state = businessData.getData().getInt(BusinessData.PARAM_DATA);
		if(saving)
		{
			//一、检测切换门店可否保存
			if (canChangeStore(this, true)) {
				String ioDate = ((DropDownView) findViewById(R.id.ioDate)).getText();
                // The bill is tied to RelateIOId when the record has a non-empty one, and
                // otherwise to its IOId; the source warehouse id is sent as receiveNo.
                String entity = ioJson.has(IOInListDataAdapter.PARAM_RelateIOId) && StringUtil.isStringNotEmpty(ioJson.getString(IOInListDataAdapter.PARAM_RelateIOId))?ioJson.getString(IOInListDataAdapter.PARAM_RelateIOId) :ioJson.getString("IOId");
                String remark = ((FormRemarkEditText) findViewById(R.id.ioRemark)).getText().toString();
                String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
                String operatorId = UserLoginInfo.getInstances().getUserId();
                String companyId = UserLoginInfo.getInstances().getBranchId();


                String receiveNo = ioJson.getString(IOInListDataAdapter.PARAM_WarehouseId);
                if (!submitting) {
                    submitting = true;
                    ioBusiness.saveIOOut(entity,billNo, receiveNo, userId, ioDate, operatorId, companyId, remark, companyName, logisticsNo, freight, accountId, IOOutAddActivity.listData,onlineOrderId);
                    // The per-product serial cache is cleared once the request is sent, as in
                    // discardAndExit.
                    snJSONArrayPerMerchandise = null;
                } else {
                    AndroidUtil.showToastMessage(IOOutAddActivity.this,getResources().getString(R.string.same_submit_tip),Toast.LENGTH_LONG);
                }
			}
		}else{
			if(state == 0)
			{
				if (!canChangeStore())
					initViews();
			}
			else if(state == 2)
			{
				alert(getString(R.string.sob_can_not_edit),(d, w)->
						onSobAlertConfirm(d, w));
			}
			else if(3 == state)
			{
				if (BusiUtil.getInventoryPerm())
				{
					confirm(getString(R.string.sob_lock_tip_unlock), "去解锁", "取消",
							(dialog, which) -> onUnlockConfirm(dialog, which),
							(dialog, which) -> onUnlockCancel(dialog, which));
				}
				else
				{
					alert(getString(R.string.sob_lock_tip), (d, w)->
							closeBaseActivity(d, w));
				}
			}
			else {
					initViews();
			}
		}
	}

	private void onSobAlertConfirm(DialogInterface dialog, int which) {
		finish();
	}

	private void onUnlockConfirm(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryCountsList_Action);
		startActivity(intent);
		finish();
	}

	private void onUnlockCancel(DialogInterface dialog, int which) {
		finish();
	}

	private static void closeBaseActivity(DialogInterface dialog,
			int which) {
		baseAct.finish();
	}
	
	/**
	 * Loads copy mode. Every value passes through objectToDoubleString and SNList is dropped, so
	 * the copied lines start without serial numbers. The handler comes from the record, and
	 * branchId is not touched.
	 */
	public void initFormData(BusinessData businessData)throws JSONException {
		ioJson = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);

		JSONArray detailArray = ioJson.getJSONArray("DetailList");
		for(int i=0;i<detailArray.length();i++){
			JSONObject obj = detailArray.getJSONObject(i);
			Map<String, Object> data = new HashMap<>();
			Iterator<String> it = obj.keys();
			while(it.hasNext()){
				String tmpKey = it.next();
				if(!tmpKey.equals("SNList"))
					data.put(tmpKey, StringUtil.objectToDoubleString(obj.get(tmpKey)));
			}
			IOOutAddActivity.listData.add(data);
		}

		userId = ioJson.getString(IOInListDataAdapter.PARAM_IOUser);
		userDropDown.setText(userId,ioJson.getString("IOUserName"));
		((FormEditText) findViewById(R.id.RelateNo)).setText(ioJson.getString("BusiNo"));

		String warehouse = ioJson.getString("WarehouseName");

		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(ioJson.getString("BranchName"),warehouse));

		if(ioJson.has("CRName") && StringUtil.isStringNotEmpty(ioJson.getString("CRName")))
			((FormEditText) findViewById(R.id.supplierId)).setText(ioJson.getString("CRName"));
		else
			findViewById(R.id.supplierId).setVisibility(View.GONE);
        ((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioJson.getString("IORemark"));

		refreshProductList();

	}

	/**
	 * Only BusinessData messages are handled. A success is dispatched by action name. A failure
	 * always shows the server message, and for the save or print-setting actions it also
	 * re-enables submitting so the user can retry.
	 */
	@Override
	public void handle(Object msgObj, MessageType msgType) {
		try {
			if (msgObj instanceof BusinessData) {
				BusinessData businessData = (BusinessData) msgObj;
				if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(businessData.getActionName())) {
						getSOBState(businessData);
					}
                    else if (SaleAndStorageBusiness.ACT_QueryBillNoByType
							.equals(businessData.getActionName())) {
						initIoNo(businessData);
					} else if("ACT_querySystemAllDefault".equals(businessData.getActionName())) {
						setDefaultAccount(businessData.getData().getJSONObject("Data"));
					} else if("IOBusiness.QueryIOOUTSave".equals(businessData.getActionName())){
						JSONObject resObj = businessData.getData();
						Toast.makeText(this,resObj.getString(BusinessData.RP_Message), Toast.LENGTH_LONG).show();
						// "Data" holds the new bill id, which is kept so the print preview can
						// load it.
						ioId = resObj.getString("Data");
						backReload();
					} else if("IOBusiness.QueryIOOUTDetail".equals(businessData.getActionName())){
                        initFormData(businessData);
                    } else if("ACT_getSettingByUserIdAndType"
							.equals(businessData.getActionName())) {
						onPrintSettingLoaded(businessData);
					}
				} else {
					if("IOBusiness.QueryIOOUTSave".equals(businessData.getActionName())
							|| "ACT_getSettingByUserIdAndType".equals(businessData.getActionName())){
						submitting = false;
					}
					sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
            e.printStackTrace();
        }

	}

	/**
	 * The first entry of DefaulstAccountList becomes the account; a missing or empty list leaves
	 * the current account unchanged.
	 */
	private void setDefaultAccount(JSONObject jsonObject) {

		try {
			if(jsonObject.has("DefaulstAccountList")){
				JSONArray _jsonArray = jsonObject.getJSONArray("DefaulstAccountList");
				if(_jsonArray.length()>0){
					accountId = _jsonArray.getJSONObject(0).getString("AccountId");
					accountDropDown.setText(accountId,_jsonArray.getJSONObject(0).getString("AccountName"));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds every row from listData on each call. For example, ProductName "Bolt" with
	 * ProductForm "M6" and no properties shows "Bolt/M6". Properties are hidden for product type
	 * 2.
	 */
	private void refreshProductList() {
        LinearLayout listView = (LinearLayout)findViewById(R.id.listView);
        listView.removeAllViews();

        int listSize = listData.size();
        for(int i=0;i<listSize;i++){
            View v = getLayoutInflater().inflate(R.layout.io_out_add_product_list_item, null);
            final Map m = listData.get(i);

            if(i==0){
            	v.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
            	v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

            TextView productNameTxt = (TextView) v.findViewById(R.id.productName);
            String unitName = "";
            if(m.containsKey("ProductForm"))
                unitName = m.get("ProductForm").toString();
            String propertyList = "";
            if(m.containsKey("PropertyList"))
                propertyList = BusiUtil.formatPropertyList(m.get("PropertyList").toString());

            if(BusiUtil.getProductType() == 2)
                propertyList = "";

            productNameTxt.setText(((m.get("ProductName").toString() + (StringUtil.isStringEmpty(unitName)?"":"/"+unitName)) + "" + (StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList)));//产品的多属性

            final String productId = m.get(IOInListDataAdapter.PARAM_ProductId).toString();
            String remark = m.get("IORemark") == null || JSONObject.NULL.equals(m.get("IORemark")) ? "" : m.get("IORemark").toString();
            if(StringUtil.isStringNotEmpty(remark)){
                v.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
            }

            // The count is formatted using the line's IsDecimal flag and the user's count decimal
            // digits, then the unit name is appended.
            String countStr = StringUtil.getCountByUnit(m.get("IOCount").toString(),
					m.get("IsDecimal").toString(),UserLoginInfo.getInstances().getCountDecimalDigits());

			String str = countStr +
					StringUtil.replaceNullStr(m.get("UnitName").toString());
			((TextView)v.findViewById(R.id.count)).setText(str);

			// A non-empty PTId marks a package line; it shows the package badge and opens the
			// package editor instead.
			final String PTId = BusiUtil.getValueFromMap(m,"PTId");

			if(StringUtil.isStringNotEmpty(PTId))
				v.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.is_package_state).setVisibility(View.GONE);

			// Captured by both listeners as an index into listData. Indices stay aligned because
			// removeProduct redraws every row right after removing one.
			final int position = i;

            v.findViewById(R.id.item_main).setOnClickListener(v1->
					openProductEdit(PTId, productId, m, position, v1));

            v.findViewById(R.id.item_main).setOnLongClickListener(v1->
					onProductLongClick(position, v1));

			listView.addView(v);
        }
    }

	/**
	 * Neither editor is started for a result. Plain products get the line's fields plus the
	 * warehouse from ioJson; packages get PTId and PackageDetail. Both receive Position, the
	 * line's index in listData.
	 */
	private void openProductEdit( String PTId, String productId, Map m, int position, View v) {
		Intent intent1 = new Intent();

		if(StringUtil.isStringEmpty(PTId))
		{
			intent1.putExtra(IOInListDataAdapter.PARAM_ProductId, productId);
			intent1.putExtra(IOInListDataAdapter.PARAM_IONCount,m.get(IOInListDataAdapter.PARAM_IONCount).toString());
			intent1.putExtra("IOCount",m.get("IOCount").toString());
			intent1.putExtra(IOInListDataAdapter.PARAM_UnitId,m.get(IOInListDataAdapter.PARAM_UnitId).toString());
			intent1.putExtra("UnitName",m.get("UnitName").toString());
			intent1.putExtra("IsDecimal",m.get("IsDecimal").toString());
			intent1.putExtra(IOInListDataAdapter.PARAM_ProductForm,m.get(IOInListDataAdapter.PARAM_ProductForm).toString());
			intent1.putExtra("BusiDetailId", m.get(IOInListDataAdapter.PARAM_BusiDetailId).toString());
			if(m.containsKey("IORemark"))
				intent1.putExtra("IORemark", m.get("IORemark").toString());
			intent1.putExtra("BusiType", busiType);
			intent1.putExtra("IsBuyReturn", isBuyReturn);
			intent1.putExtra(IOInListDataAdapter.PARAM_SNManage, StringUtil.StringToInt(m.get(IOInListDataAdapter.PARAM_SNManage).toString()));
			intent1.putExtra("ProductName",m.get("ProductName").toString());
			if(m.containsKey(IOInListDataAdapter.PARAM_ProductImg))
				intent1.putExtra(IOInListDataAdapter.PARAM_ProductImg,m.get(IOInListDataAdapter.PARAM_ProductImg).toString());
			intent1.putExtra(IOInListDataAdapter.PARAM_PropertyList,BusiUtil.formatPropertyList(m.get(IOInListDataAdapter.PARAM_PropertyList).toString()));
			intent1.putExtra("Position", position);

			try {
				intent1.putExtra(IOInListDataAdapter.PARAM_WarehouseId, ioJson.getString(IOInListDataAdapter.PARAM_WarehouseId));
				intent1.putExtra("WarehouseName",ioJson.getString("WarehouseName"));
				intent1.putExtra("BranchName",ioJson.getString("BranchName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(m.containsKey("SNList") && m.get("SNList") != null)
				intent1.putExtra("SNList",m.get("SNList").toString());
			intent1.setAction(WiseActions.IOOutProductEdit_Action);
		}
		else
		{
			intent1.setAction(WiseActions.OutProductPackageEdit_Action);
			intent1.putExtra("PTId",PTId);
			if(m.containsKey("IORemark"))
				intent1.putExtra("IORemark", m.get("IORemark").toString());
			intent1.putExtra(IOInListDataAdapter.PARAM_IONCount,m.get(IOInListDataAdapter.PARAM_IONCount).toString());
			intent1.putExtra("IOCount",m.get("IOCount").toString());
			intent1.putExtra("Position", position);
			intent1.putExtra("ProductName",m.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
			intent1.putExtra("PackageDetail", BusiUtil.getValueFromMap(m,"PackageDetail"));
		}

		baseAct.startActivity(intent1);
	}

	/**
	 * Returning true consumes the long press. The confirm is skipped when one line is left, so a
	 * bill always keeps at least one line.
	 */
	private boolean onProductLongClick(int position, View v) {
		//仅剩一条分录时不允许删除
		if(IOOutAddActivity.listData.size() > 1){
			confirm("确定要删除该商品么？", (dialog, which) -> removeProduct(position, dialog, which));
		}
		return true;
	}

	private void removeProduct(int position, DialogInterface dialog, int which) {
		IOOutAddActivity.listData.remove(position);
		refreshProductList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An empty list exits at once; otherwise leaving asks first and, if confirmed, discards the
	 * lines.
	 */
	private void handleBackPressed()
	{
		if (IOOutAddActivity.listData.size() <= 0)
		{
			finish();
			IOOutAddActivity.listData.clear();
		}
		else
			confirm("您的数据未保存，确定离开?", "确定", "取消",
					(dialog, which) -> discardAndExit(dialog, which),
					(dialog, which) -> doNothing(dialog,which));
	}

	private void discardAndExit(DialogInterface dialog, int i) {
		snJSONArrayPerMerchandise = null;
		IOOutAddActivity.listData.clear();
		finish();
	}

	private static void doNothing(DialogInterface dialog, int which) {

	}

	/**
	 * The handler picker preselects the chosen handler, or the logged-in user when none is set. It
	 * uses request code 3 and passes the source warehouse and the permission flag from the
	 * drop-down.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.ioUser)
		{
                Intent intent = new Intent();
                intent.putExtra("SelectedId",StringUtil.isStringEmpty(userId)?
                        UserLoginInfo.getInstances().getUserId()
                        :userId);
                intent.putExtra("ActionType","3");
				try {
					intent.putExtra("WarehouseId",ioJson.getString(IOInListDataAdapter.PARAM_WarehouseId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("SelectType", "1");
                intent.putExtra("BranchId",branchId);
                intent.putExtra("ClassType", WiseActions.IOOutAdd_Action);
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                intent.putExtra("VerifyWarehousePerm", userDropDown.getVerifyWarehousePerm());
                startActivityForResult(intent,3);
		}
		else if (viewId == R.id.show_base_data)
		{
				// Hides the toggle and shows the hidden base-info section; nothing here hides it
				// again.
				findViewById(R.id.show_base_data).setVisibility(View.GONE);
				findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		}
	}
	
   @Override
	protected void onResume() {
		super.onResume();
		// Accelerometer events feed the shake listener only while the screen is in front; onStop
		// removes them again.
		if(sensorManager != null){// 注册监听器
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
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
	 * 摇一摇
	 */
	public  void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Out_Add);
		startActivity(intent);
	}

	/**
	 * Request code 30; onActivityResult copies SCAN_RESULT into the logistics number field.
	 */
	public void scanLogisticsNum(View v) {
		Intent intent = new Intent(WiseActions.Scan_Action);
		intent.putExtra("Searchkey", true);
		intent.putExtra("ScanHint", "请扫描 物流单号");

        startActivityForResult(intent, 30);
	}
}
