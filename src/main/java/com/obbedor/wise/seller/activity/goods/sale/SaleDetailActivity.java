/*
 * Shows one sale bill read-only and runs the actions on it: print, share, copy into a new bill,
 * continue payment, close and void. initViews fires several business queries, and every answer
 * comes back through handle, which dispatches on the action name. The real-time IO answer reads
 * the SaleId extra and requests the bill; the bill answer then fills the form through
 * initFormData, which keeps the bill as saleDetailJson. Product rows are inflated page by page
 * from listData, and return records are inflated all at once from returnListData. Pay, unlock,
 * close and share flows are chains of requests in which each answer in handle starts the next
 * step, with flags such as waitingSobState and unlockForPay choosing the branch.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.ReturnedSaleListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售单详细显示界面
 */
public class SaleDetailActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Number of product rows each load-more step adds. loadProductPage shows listData in slices of
	 * this size, so 40 rows appear as pages of 15, 15 and 10.
	 */
	public static final int Page_Size = 15;
    /**
     * The bill loaded for this screen instance. It stays null until the first querySaleById
     * answer; the print button returns early while it is null.
     */
    private JSONObject saleDetailJson = null;
	/**
	 * One map per SaleDetails entry, in the bill's order, with every value passed through
	 * StringUtil.objectToDoubleString. initFormData appends to it and reloadBill clears it.
	 * loadProductPage reads it by index and patches SaleDetails at the same index, so its order
	 * must match that JSON array.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    /**
     * One map per ReturnList entry of the bill, filled the same way as listData; showReturnList
     * renders all of it at once, without paging.
     */
    public List<Map<String, Object>> returnListData = new ArrayList<Map<String, Object>>();
	/**
	 * Set by loadProductPage: true while listData still holds rows past the current page, which
	 * keeps the load-more view visible.
	 */
	public boolean hasNext = false;	
	SaleAndStorageBusiness saleBusiness = null;
	String isOpenTaxRate = "";
	List<View> productViews = null;
	JSONObject detailJson = null;
	String saleId = "";
	int billType = 0;// 销售单类型  1批发  2零售
	LinearLayout productListLayout = null;
    private String createUserId;
    private String saleUser;
	/**
	 * pollTimer runs pollTask from time zero every 500 ms once an unpaid or unconfirmed bill is
	 * shown, and onDestroy cancels it. A TimerTask can be scheduled only once, so a second
	 * schedule call throws IllegalStateException, which initFormData catches.
	 */
	Timer pollTimer = new Timer();
	/**
	 * Each tick switches to the UI thread and starts a new CheckNetTask, because an AsyncTask
	 * instance can be executed only once.
	 */
	TimerTask pollTask = new TimerTask(){
		@Override
		public void run() {
			runOnUiThread(new Runnable(){
				public void run() {
					new CheckNetTask().execute("");
				}
			});
		}
	};
	/**
	 * BillState of the loaded bill. The value "2" shows the whole-bill return icon and hides every
	 * per-row return icon in loadProductPage, so it must be set before the first page is built.
	 */
	String billState = "";

	
	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);  
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
        setContentView(R.layout.sale_detail);
        initViews();
    }   
	/**
	 * Message what 10 comes from the shake listener. It opens the help page unless BaseActivity
	 * flags a help page as already open; other message codes are ignored.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					// 摇一摇
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;
			}
		}
	};
    /**
     * The IsEnlargeFont value from the print setting, passed to the print screens as
     * FontSizeEnlarge. It stays "0" until applyPrintSetting reads a setting that has data.
     */
    private String fontSizeEnlarge = "0";
    private CommonBusiness commonBusiness = null;
	/**
	 * Reads the launch extras, builds the business helpers and the title-bar buttons that the menu
	 * permissions allow, then fires the start-up queries. None of these fills the form directly:
	 * the answers arrive in handle, and the bill is requested only when the real-time IO answer
	 * comes back.
	 */
	private void initViews(){
		// finish() does not return, so setup stops here explicitly.
		if(!BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			this.finish();
			return;
		}
		// CanPay defaults to false. It gates the continue-pay button and the server pre-check
		// before sharing.
		canPay = getIntent().getBooleanExtra("CanPay",false);
		if(getIntent().hasExtra("OnlineOrderId")){
			onlineOrderId = getIntent().getStringExtra("OnlineOrderId");
		}
		productListLayout = (LinearLayout) findViewById(R.id.listView);
		productViews = new ArrayList<View>();
		productListLayout.removeAllViews();
		
		findViewById(R.id.load_more).setOnClickListener(this);

		// Sent early so the book state is known before any edit action. While waitingSobState is
		// false, the answer is only stored in state.
		querySOBState();

		// CanOperate false removes the print, share and copy buttons and keeps the void/close
		// button hidden, except where the pay-state answer later shows it.
		canOperate = this.getIntent().getBooleanExtra("CanOperate", true);
		saleBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
        payBusiness = new SalePayBusiness(this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("销售单详细");

		// Product type 2 hides the warehouse row. The same type also skips the staff suffix on the
		// seller name and the warehouse-lock check before copying.
		if (2 == BusiUtil.getProductType()) {
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}

		if(canOperate){
			if (BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_PRINT)) {
				titleBar.setBtnRightFirst(R.drawable.title_preview_btn, new View.OnClickListener(){
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if(!BusiUtil.getBusiCanExcu())
							return;

						// The print data is the loaded bill JSON itself, so a tap before the bill
						// answer arrives does nothing.
						if (saleDetailJson == null) {
							return;
						}

						String IsMultiWarehouse = getStringOrEmpty(saleDetailJson, "IsMultiWarehouse");

						Intent intent;
						// With quick print on, a known network printer IP goes to the
						// immediate-print screen and anything else goes to the Bluetooth screen.
						// With quick print off, width type "4" picks the preview that also takes
						// header and footer, and any other width uses the plain preview.
						if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
							if (StringUtil.isStringNotEmpty(printIp)) {
								intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
								intent.putExtra("PrintIP", printIp);
							} else {
								intent = new Intent(WiseActions.Bluetooth_Action);
							}

						}else{
							if(widthType.equals("4")){
								intent = new Intent(BaseActivity.baseContext, PrintPreviewAFActivity.class);
								intent.putExtra("header", printHeader);
								intent.putExtra("footer", printFooter);
							}else{
								intent = new Intent(BaseActivity.baseContext, PrintPreviewActivity.class);
							}
							if(StringUtil.isStringNotEmpty(printIp)){
								intent.putExtra("PrintIP", printIp);
							}
						}

						String WarehouseName = getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseName);

                        intent.putExtra("classType", SaleDetailActivity.class.getName());
						intent.putExtra("PrintData", saleDetailJson.toString());
						intent.putExtra("IsMultiWarehouse", IsMultiWarehouse);
						intent.putExtra("WarehouseName", WarehouseName);
                        intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
						intent.putExtra("Type","1");
						startActivity(intent);
						
						// From now on each onRestart raises BaseListActivity.isRunReloadOnce after
						// checking it. The restart after printing therefore does not reload this
						// bill, but every later restart does.
						returnedToRefresh = true;
					}}, "打印");	
			}
			if (BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_SEND_BILL)){
				titleBar.setBtnRightSecond(R.drawable.title_share_btn, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
						VdsAgent.onClick(this, v);
                        if(BusiUtil.getBusiCanExcu()){
							// A demo login cannot share. A bill with orderStatus -1 or 2 is first
							// checked by the server, and only when CanPay, an unvoided bill, add
							// permission and canChangeStore all hold; otherwise no request is sent
							// for such a bill. Bills with any other status share at once.
							if(LoginActivity.login_flag){
								AndroidUtil.showToastMessage(SaleDetailActivity.this, "当前为演示帐号，不能分享单据", Toast.LENGTH_LONG);
							}else{
								if(-1 == orderStatus || 2 == orderStatus){
									if(canPay && writeBackState.equals("0") &&  BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_ADD) && canChangeStore())
									try {
										// The ACT_CheckSaleCanShare answer shares on success. On
										// failure, a message about not being able to continue
										// paying asks whether to share anyway, and a yes sets
										// payHasStopOrDelProduct before sharing.
										saleBusiness.checkSaleCanShare(saleId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								else {
									shareBill();
								}
							}
                        }
                    }}, "分享");
			}
			if (BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_ADD)) {
				titleBar.setBtnRightThird(R.drawable.title_copy_btn, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						// The copy checks run in this order: closed book, stopped warehouse,
						// single warehouse locked for stocktaking, then the book-state query. That
						// query's answer opens the new-bill screen through getSOBState.
						if (!LoginActivity.IsCanEditData) {
							AndroidUtil.showToastMessage(SaleDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							return;
						}

						if (warehouseStopped) {
							if (multiWarehouse) {
								// stoppedWarehouseNames ends with a comma after each stopped row,
								// so the last character is dropped; for example "A,B," is shown as
								// "A,B".
								alert("仓库" + stoppedWarehouseNames.substring(0, stoppedWarehouseNames.length() - 1) + "已停用", "知道了", null);
							} else {
								alert("仓库" + warehouseName + "已停用", "知道了", null);
							}
						} else if (warehouseLocked.equals("1") && !multiWarehouse &&
								BusiUtil.getProductType() != 2) {
							confirm("原单据中的仓库" + warehouseName + "正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										VdsAgent.onClick(this, dialogInterface, i);
										try {
											// unlockForPay false tells the lock-state answer in
											// handle to resume the copy path with a book-state
											// query rather than the pay check.
											unlockForPay = false;
											saleBusiness.updateWarehouseLockState(warehouseId, warehouseName, false);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, null);
						} else {
							// The flag is set after the request is sent, and handle reads it when
							// the answer arrives. That answer then goes to getSOBState instead of
							// only storing state.
							querySOBState();
							waitingSobState = true;
						}
					}
				}, "复制新增");
			}
			// Without write-back permission the void/close button starts hidden. initFormData
			// decides its visibility again once the bill is loaded.
			if (!BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_WB)){
                findViewById(R.id.delete_sale).setVisibility(View.GONE);
            }
		}else{
            findViewById(R.id.delete_sale).setVisibility(View.GONE);
        }
		
		((FormEditText)findViewById(R.id.saleNo)).setPaddingRight();

		// This answer reads the SaleId extra and requests the bill, so the form fills only after
		// this reply succeeds.
		queryRealTimeIo();
        queryDefaultPrintDevice();
        // Print setting type "1" supplies the width, header, footer and font size used by the
        // print button. Type "9" is requested after a successful payment, and both are handled by
        // applyPrintSetting.
        try {
            saleBusiness.getSettingByUserIdAndType("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * True only between a copy request and the next book-state answer, which then opens the copy
	 * screen instead of only storing state. A failed book-state answer also clears it.
	 */
	private boolean waitingSobState = false;
    /**
     * Opens the send-bill screen with the bill id, the client name as currently displayed, the
     * client id and bill number. It also passes whether the user chose to share despite the
     * server's can't-continue-pay message.
     */
    private void shareBill() {
		Intent intent = new Intent(baseAct, SendBillActivity.class);

		FormEditText clientNameT = (FormEditText) findViewById(R.id.client);
		String clientName = clientNameT.getText();

		intent.putExtra("BusiId", saleId);
		intent.putExtra("ClientName", clientName);
		intent.putExtra("PayHasStopOrDelProduct", payHasStopOrDelProduct);
		intent.putExtra("ClientId", clientId);
		intent.putExtra("SaleNo", saleNo);
        intent.putExtra("classType", SaleDetailActivity.class.getName());
		startActivity(intent);
	}

	/**
	 * The answer sets printIp to the user's default device IP, or to empty when HasData is false.
	 * A JSONException here is dropped, and printIp keeps its empty default.
	 */
	private void queryDefaultPrintDevice() {
		try {
			saleBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {
		}
	}

	@Override
	protected void onRestart() {
		// The static reload flag is consumed before returnedToRefresh may raise it again. A flag
		// raised here is therefore seen by the next restart, not by this one.
		if (BaseListActivity.isRunReloadOnce){
            BaseListActivity.isRunReloadOnce = false;
			reloadBill();
        }


        if(returnedToRefresh)
            BaseListActivity.isRunReloadOnce = true;

		super.onRestart();

		// The book state is refreshed on every restart, so edit actions use the current state.
		querySOBState();
	}

    /**
     * 查询单据的支付状态
     */
    private void queryBillPayState() {
        if (payBusiness == null) {
            payBusiness = new SalePayBusiness(this);
        }
        // Cash bills (accountType 0) have no pay order to query. The bill is marked unpaid until
        // the answer in handle sets IsPay from the returned OrderStatus.
        if (accountType != 0) {
            try {
                payBusiness.queryBillStateByBillId(JoyinWiseApplication.sale_pay_url, saleId);
				saleDetailJson.put("IsPay", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the pay polling started in initFormData when the screen is destroyed.
		if (pollTimer != null) {
			pollTimer.cancel();
		}
	}
	
	/**
	 * 初始化页面数据
	 * @param data   data
	 * @throws  JSONException
	 */
	public void initFormData(BusinessData data) throws JSONException
	{
        // Kept for the whole screen. Print, share, copy and pay all send or edit this object, and
        // later answers write IsPay, TradeNo, TradeTime, account fields and the total owed into
        // it.
        saleDetailJson = data.getData().getJSONObject(BusinessData.PARAM_DATA);

        // These getString and getInt calls throw JSONException when a key is missing. That ends
        // the filling of the form at that point, and handle catches it with only a stack trace.
        accountType = StringUtil.StringToInt(saleDetailJson.getString("AccountType"));
		clientRank = saleDetailJson.getString("ClientRank");
		orderStatus = StringUtil.StringToInt(saleDetailJson.getString(SaleListDataAdapter.PARAM_PayOrderStatus));
		isRealTimeIO = saleDetailJson.getInt("IsRealTimeIO");
		String LogisticCompany ="";
		String LogisticNo ="";
		String LogisticAccountName ="";
		String Freight ="";

		LogisticCompany =  saleDetailJson.getString("LogisticCompany");
		LogisticNo = saleDetailJson.getString("LogisticNo");
		LogisticAccountName =  saleDetailJson.getString("LogisticAccountName");
		Freight = saleDetailJson.getString("Freight");

		JSONArray json = saleDetailJson.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		JSONArray returnJson = saleDetailJson.getJSONArray(SaleModifyDataAdapter.PARAM_ReturnList);
		// Each detail becomes a map of normalised values. A row whose warehouse is stopped sets
		// warehouseStopped and adds its name plus a comma once per row, so a warehouse used by two
		// rows is listed twice.
		for(int i=0; i<json.length(); i++){
			JSONObject dataObj = json.getJSONObject(i);
			Map<String, Object> dataMap = new HashMap<String, Object>();
			Iterator it = dataObj.keys();
			while(it.hasNext()){
				String key = (String) it.next();
				Object o = dataObj.get(key);
				o = StringUtil.objectToDoubleString(o);
				dataMap.put(key, o);
			}
			
			if(BusiUtil.getValue(dataObj, "WarehouseIsStop").equals("1")){
				warehouseStopped = true;
				stoppedWarehouseNames += BusiUtil.getValue(dataObj, "WarehouseName") + ",";
			}

			listData.add(dataMap);
		}
        if(returnJson!=null)
		for(int i = 0; i<returnJson.length(); i++){
			JSONObject returnDataObj = returnJson.getJSONObject(i);
			Map<String, Object> returnDataMap = new HashMap<String, Object>();
			Iterator it = returnDataObj.keys();
			while(it.hasNext()){
				String key = (String)it.next();
				Object o = returnDataObj.get(key);
                returnDataMap.put(key,StringUtil.objectToDoubleString(o));
			}

			returnListData.add(returnDataMap);
		}

		// The deduction row appears only for a present, non-zero DeductAmt; "0.00", for example,
		// keeps it hidden.
		if (StringUtil.isStringNotEmpty(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DeductAmt))
				&& StringUtil.strToDouble(BusiUtil.getValue(saleDetailJson, SaleModifyDataAdapter.PARAM_DeductAmt)) != 0) {
			deductAmt = getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DeductAmt);
			FormEditText feDeductionAmt = (FormEditText) findViewById(R.id.deductAmt);
			feDeductionAmt.setVisibility(View.VISIBLE);
			feDeductionAmt.setText(deductAmt);
		}

		ImageView ivOnlineShop = (ImageView) findViewById(R.id.internet_shop);
		// The online-shop badge needs product type 51 and a non-empty OnlineOrderId. The same two
		// conditions, with isOnlinePattern false, block voiding in onClick.
		if (BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(getStringOrEmpty(saleDetailJson, "OnlineOrderId"))) {
			ivOnlineShop.setVisibility(View.VISIBLE);
		}

		saleNo = getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleNo);
		((FormEditText)findViewById(R.id.saleNo)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleNo));
		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(
				getStringOrEmpty(saleDetailJson, "BranchName"), getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseName)));
		// clientId is kept for sharing. The client name drives the overdue query, whose answer
		// shows or hides the accumulated-debt row.
		clientId = getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientId);
		((FormEditText)findViewById(R.id.client)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientName));
		((TextView)findViewById(R.id.productSaleCount)).setText("合计数量："+StringUtil.formatCount(getStringOrEmpty(saleDetailJson, SaleListDataAdapter.PARAM_ProductCount),
                UserLoginInfo.getInstances().getCountDecimalDigits()));
        commonBusiness.queryIsOverdueByClientName(getStringOrEmpty(saleDetailJson,
                SaleModifyDataAdapter.PARAM_ClientName));

		// BillType stays 0 when absent, and the sale-type field then reads as retail, because only
		// 1 is shown as wholesale.
		if (saleDetailJson.has(SaleModifyDataAdapter.PARAM_BillType)) {
			billType = saleDetailJson.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}

		// 零售单标识
		if (billType == 2 && (BusiUtil.getProductType() == 51 || BusiUtil.getProductType() == 0)) {
			ImageView sale_retail = (ImageView) findViewById(R.id.sale_retail);
			sale_retail.setVisibility(View.VISIBLE);
		}

		((FormEditText)findViewById(R.id.sale_type)).setText(1 == billType ? "批发":"零售");
		((FormEditText)findViewById(R.id.fet_totalAmt)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleAmt));

		// Multi-warehouse is on when the user setting is on or the bill has IsMultiWarehouse 1.
		// Each row then shows its own warehouse, the header field hides, and the bill-level lock
		// and stop values are not read here.
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ||
				BusiUtil.getValue(saleDetailJson, "IsMultiWarehouse", 0) == 1) {
			multiWarehouse = true;
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}

		// For a single warehouse, warehouseStopped is replaced by the bill-level WarehouseIsStop,
		// overriding what the detail loop set. warehouseName is read back from the view, which
		// holds the text built by getNowVersionStr from branch and warehouse.
		if (!multiWarehouse) {
			warehouseLocked = saleDetailJson.getString("IsLocked");
			warehouseId = saleDetailJson.getString("WarehouseId");
			warehouseName = ((FormEditCanRunText) findViewById(R.id.warehouse)).getText().toString();
			warehouseStopped = BusiUtil.getValue(saleDetailJson, "WarehouseIsStop").equals("1");
		}

		// Without an IsOpenTaxRate value, the tax row shows only for a non-zero TaxAmt. With a
		// value, the row hides only when the flag is not "1" and TaxAmt is zero, so flag "0" with
		// TaxAmt "3.5" still shows it.
		if (saleDetailJson.has("IsOpenTaxRate")) {
			isOpenTaxRate = saleDetailJson.getString("IsOpenTaxRate");
		}
		if (StringUtil.isStringEmpty(isOpenTaxRate)) {
			//不存在IsOpenTaxRate字段，则根据单据上的税额进行判断；
			if (StringUtil.isStringNotEmpty(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt)) &&
					StringUtil.strToDouble(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt)) != 0) {
				((FormEditText) findViewById(R.id.taxAmt)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt));
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			} else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		} else {
			if (!"1".equals(isOpenTaxRate) &&
					0 == StringUtil.strToDouble(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt))) {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			} else {
				((FormEditText) findViewById(R.id.taxAmt)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt));
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
		}

		((FormEditText)findViewById(R.id.taxAmt)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt));

		// 其他费用
		String OtherAmt = "";
		// OtherAmt is shown as empty when the key is missing, instead of aborting as getString
		// would.
		if (saleDetailJson.has(SaleModifyDataAdapter.PARAM_OtherAmt)) {
			OtherAmt = saleDetailJson.getString(SaleModifyDataAdapter.PARAM_OtherAmt);
		}
		((FormEditText)findViewById(R.id.otherFee)).setText(OtherAmt);
		((FormEditText)findViewById(R.id.fareceAmt)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText)findViewById(R.id.realAmt)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ReceAmt));
		((FormEditText)findViewById(R.id.busiDate)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleDate).substring(0, 10));
		((FormEditText)findViewById(R.id.account)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountName));
		// The seller name gets the staff suffix for an empty or "0" SaleUserType and the
		// shopping-guide suffix for "1". Other types, and product type 2, keep the bare name.
		String SaleUserName = getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleUserName);
		String saleUserType = getStringOrEmpty(saleDetailJson, "SaleUserType");
		if (2 != BusiUtil.getProductType()) {
			if (StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)) {
				SaleUserName += "（员工）";
			} else if ("1".equals(saleUserType)) {
				SaleUserName += "（导购员）";
			}
		}
		((FormEditText)findViewById(R.id.operUser)).setText(SaleUserName);
		((FormEditText)findViewById(R.id.createUser)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_CreateDate));
		((EditText)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleRemark)));

		FormEditText feDiscount = (FormEditText)findViewById(R.id.discount);
		// DiscountType 0, which is also the default when the key is absent, shows the rate with a
		// percent sign, for example 95 becomes "95%". A rate equal to 100 in any form, such as
		// "100.00", is written as "100%". Other types show the discount amount at the money
		// precision.
		int DiscountType = 0;
		if (saleDetailJson.has(SaleModifyDataAdapter.PARAM_DiscountType)) {
			DiscountType = saleDetailJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		}
		if (DiscountType == 0) {
			feDiscount.setLabel("折扣率");
			if (StringUtil.strToDouble(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DiscountRate)) == 100) {
				feDiscount.setText("100%");
			} else {
				feDiscount.setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DiscountRate) + "%");
			}
		} else {
			feDiscount.setLabel("折扣额");
			feDiscount.setText(StringUtil.parseMoneySplitView(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DisAmt),MoneyDecimalDigits));
		}

        // billState must be set before loadProductPage, because each row reads it to choose its
        // return icon.
        billState = getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_BillState);
		if ("2".equals(billState)) {
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.all_return_icon).setVisibility(View.GONE);
		}
		// Renders the first page. multiWarehouse, billState and saleDetailJson must be ready by
		// now, because every row reads them.
		loadProductPage();

        if(returnListData !=null && returnListData.size()!=0){
            showReturnList();
        }

		// WriteBack of the bill. "0" allows the void/close button, and "1" hides it in the later
		// checks.
		writeBackState = getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WriteBack);

		// The void/close button is decided in stages, each overriding the last: write-back state
		// and permission here, then the pay state, then orderStatus 1, and finally the canNotDel
		// extra, which hides it whatever came before.
		if ("0".equals(writeBackState) && !getIntent().hasExtra("ReceivePay") && canOperate
				&& BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB)) {
			findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_sale).setOnClickListener(this);
		} else {
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}

		String ReceDate = BusiUtil.getValue(saleDetailJson, "ReceDate");
		String ClientLink = BusiUtil.getValue(saleDetailJson, "ClientLink");
		String ClientTel = BusiUtil.getValue(saleDetailJson, "ClientTel");
		String ReceAddress = BusiUtil.getValue(saleDetailJson, "ReceAddress");

		// The delivery block hides when all four delivery fields are empty. Inside it, the
		// logistics part hides when number, company and freight are all empty, even if a logistics
		// account is set. Every field is shown read-only without an arrow.
		if (StringUtil.isStringEmpty(ReceDate) && StringUtil.isStringEmpty(ClientLink)
				&& StringUtil.isStringEmpty(ClientTel) && StringUtil.isStringEmpty(ReceAddress)) {
			findViewById(R.id.send_ll).setVisibility(View.GONE);
		} else {
			findViewById(R.id.send_ll).setVisibility(View.VISIBLE);

			DropDownView feSendTime = (DropDownView) findViewById(R.id.send_date);
			FormEditText feSendUser = (FormEditText) findViewById(R.id.link_man);
			FormEditText feSendPhone = (FormEditText) findViewById(R.id.link_tel);
			EditText feAddress = (EditText) findViewById(R.id.send_address);

			feSendTime.setText(ReceDate);
			feSendUser.setText(ClientLink);
			feSendPhone.setText(ClientTel);
			feAddress.setText(StringUtil.replaceNullStr(ReceAddress));

			feSendTime.setState(false, false);
			feSendTime.setArrawVisible(false);

			((DropDownView) findViewById(R.id.logistics_company)).setText(StringUtil.replaceNullStr(LogisticCompany));
			((DropDownView) findViewById(R.id.logistics_company)).setState(false, false);
			((DropDownView) findViewById(R.id.logistics_company)).setArrawVisible(false);

			((DropDownView) findViewById(R.id.logistics_account)).setText(StringUtil.replaceNullStr(LogisticAccountName));
			((DropDownView) findViewById(R.id.logistics_account)).setState(false, false);
			((DropDownView) findViewById(R.id.logistics_account)).setArrawVisible(false);

			((DropDownView) findViewById(R.id.ev_logistics_code)).setText(StringUtil.replaceNullStr(LogisticNo));
			((DropDownView) findViewById(R.id.ev_logistics_code)).setState(false, false);
			((DropDownView) findViewById(R.id.ev_logistics_code)).setArrawVisible(false);

			((DropDownView) findViewById(R.id.logistics_fee)).setText(StringUtil.replaceNullStr(Freight));
			((DropDownView) findViewById(R.id.logistics_fee)).setState(false, false);
			((DropDownView) findViewById(R.id.logistics_fee)).setArrawVisible(false);

			if (StringUtil.isStringEmpty(LogisticNo) && StringUtil.isStringEmpty(LogisticCompany)
					&& StringUtil.isStringEmpty(Freight)) {
				findViewById(R.id.ll_logistics).setVisibility(View.GONE);
			}
		}

		// Account types 1 and 2 carry a pay order. Statuses 8 and 9 are closed; -1, or a missing
		// PayDate or TradeNo, means the outcome must be queried; anything else is shown as paid.
		if (1 == accountType || 2 == accountType) {
			if (8 == orderStatus || 9 == orderStatus) {
				// 订单已关闭，不需要支付
				showClosedState();
			} else if (-1 == orderStatus || StringUtil.isStringEmpty(saleDetailJson.getString(SaleListDataAdapter.PARAM_PayDate))
					|| StringUtil.isStringEmpty(saleDetailJson.getString(SaleListDataAdapter.PARAM_TradeNo))) {
				// 未支付或缺少支付信息的单据：定时查询订单实际状态
                saleDetailJson.remove(SaleListDataAdapter.PARAM_PayDate);
                saleDetailJson.remove(SaleListDataAdapter.PARAM_TradeNo);
				queryBillPayState();
				// On a reload the same pollTask is scheduled again, which Timer rejects with
				// IllegalStateException. The catch leaves the poll that is already running.
				try {
					pollTimer.schedule(pollTask,0,500);
				} catch (IllegalStateException e) {
					// 轮询已在运行
				}

				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			} else {
				// 已支付单据：显示支付信息
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
				findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
				findViewById(R.id.ll_pay_info).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_pay_state).setVisibility(View.GONE);

				if (saleDetailJson.has(SaleListDataAdapter.PARAM_TradeNo)) {
					saleDetailJson.put(SaleListDataAdapter.PARAM_TradeNo, saleDetailJson.getString(SaleListDataAdapter.PARAM_TradeNo));
					((FormEditText) findViewById(R.id.payNo)).setText(saleDetailJson.getString(SaleListDataAdapter.PARAM_TradeNo));
				}
				// The pay date view is filled from TradeTime, and only when PayDate is present.
				// getString throws if TradeTime is then missing.
				if (saleDetailJson.has(SaleListDataAdapter.PARAM_PayDate)) {
					saleDetailJson.put(SaleListDataAdapter.PARAM_PayDate, saleDetailJson.getString(SaleListDataAdapter.PARAM_PayDate));
					((FormEditText) findViewById(R.id.payDate)).setText(saleDetailJson.getString("TradeTime"));
				}

                saleDetailJson.put("IsPay", true);
                findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
        } else {
            if ("0".equals(writeBackState) && !getIntent().hasExtra("ReceivePay") && canOperate
                    && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB)) {
                findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_sale).setOnClickListener(this);
            } else {
                findViewById(R.id.delete_sale).setVisibility(View.GONE);
            }
        }

		// 作废按钮的显示状态
		if (1 == orderStatus && !"1".equals(writeBackState) && canOperate) {
			findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_sale).setOnClickListener(this);
		} else if ("1".equals(writeBackState)) {
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}

		/**
		 * @Desc
		 *  不能删除单据
		 */
		if (getIntent().getBooleanExtra("canNotDel", false)) {
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}

		// The creator and seller ids feed both void permission checks in onClick.
		createUserId = saleDetailJson.getString("CreateUserId");
		saleUser = saleDetailJson.getString("SaleUser");

		// The rounding row shows when odd-amount processing is on or the bill has a non-zero
		// FractionAmt. An empty value is shown as zero at the price precision.
		if (UserLoginInfo.getInstances().getOddProcess() != 0 || BusiUtil.getValue(saleDetailJson, "FractionAmt", 0d) != 0) {
			findViewById(R.id.fet_fraction_amt).setVisibility(View.VISIBLE);
			String FractionAmt = BusiUtil.getValue(saleDetailJson, "FractionAmt");
			if (StringUtil.isStringEmpty(FractionAmt)) {
				FractionAmt = DoubleUtil.getPriceStr(0d, UserLoginInfo.getInstances().getPriceDecimalDigits());
			}
			((FormEditText) findViewById(R.id.fet_fraction_amt)).setText(FractionAmt);
		}
	}

	/**
	 * 显示订单已关闭的状态
	 */
	private void showClosedState() {
		// Hides every pay panel and the void button and shows the closed block. Status 9 adds the
		// 24-hour auto-close note; status 8 hides that note.
		findViewById(R.id.delete_sale).setVisibility(View.GONE);
		findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
		findViewById(R.id.ll_pay_info).setVisibility(View.GONE);
		findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
		findViewById(R.id.ll_close_info).setVisibility(View.VISIBLE);

		// 自动关闭的订单显示关闭提示
		if (9 == orderStatus) {
			findViewById(R.id.tv_close_tip).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_close_tip)).setText("24h未支付的销售单已自动关闭。");
		} else if (8 == orderStatus) {
			findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
		}
	}

	/**
	 * 查询是否及时出入库
	 */
	private void queryRealTimeIo() {
		try {
            // Its answer, ACT_RealTime_IO, is the step that loads the bill, so this query must
            // succeed before the bill loads.
            saleBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取JSON中的字符串值，不存在时返回空串
	 */
	private String getStringOrEmpty(JSONObject object, String key) {
		// Returns "" for a missing key, or when getString throws, so callers can test for an empty
		// value without their own has check.
		String value = "";
		if (object.has(key)) {
			try {
				value = object.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * 更新加载更多的显示状态
	 */
	private void updateLoadMoreVisibility(){
		// Called by loadProductPage after it updates hasNext, so the view matches the page just
		// computed.
		if(hasNext){
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
	@Override
	public void handle(Object o,MessageType mType) {
		// Every business answer arrives here. Successful answers are dispatched by action name; a
		// failed answer mostly shows the server message as a dialog, with the exceptions handled
		// in the failure branch.
		try {
			if (o instanceof BusinessData) {
				BusinessData data = (BusinessData) o;
				if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// The bill answer is reached from the real-time IO answer and again from
					// reloadBill.
					if ("SaleAndStorageBusiness.ACT_Sale_QuerySaleById".equals(data.getActionName())) {
						initFormData(data);
					} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
						// A pending copy consumes this answer and clears the flag; otherwise the
						// book state is only stored.
						if (waitingSobState) {
							getSOBState(data);
							waitingSobState = false;
						} else {
							state = data.getData().getInt(BusinessData.PARAM_DATA);
						}
					} else if (SalePayBusiness.ACT_QueryBillStateByBillId.equals(data.getActionName())) {
						JSONObject resultData = data.getData().getJSONObject("Data");
						orderStatus = resultData.getInt("OrderStatus");
						if (-1 == orderStatus) {
							findViewById(R.id.ll_pay_state).setVisibility(View.VISIBLE);
							findViewById(R.id.ll_pay_tip).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									alert("未支付的单据是由移动支付失败或未获取到支付结果生成的单据状态,该单据不影响库存和资金状况.");
								}
							});

							((FormEditText) findViewById(R.id.saleNo)).setTopLineVisiable(true);

							// Continue-pay needs CanPay, an unvoided bill and add permission; the
							// click then also requires canChangeStore.
							if (canPay && writeBackState.equals("0") && BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_ADD)) {
								//订单继续支付
								findViewById(R.id.ll_con_pay).setVisibility(View.VISIBLE);
								findViewById(R.id.ll_con_pay).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										VdsAgent.onClick(this, v);
										// 仓库盘点锁定时需先解锁，否则校验后继续支付
										if (canChangeStore()) {
											try {
												// A locked warehouse must be unlocked first. With
												// multiple warehouses the user is only warned; with
												// a single warehouse, quick unlock sets unlockForPay
												// true, so the lock answer goes on to
												// checkSaleCanPay.
												if (warehouseLocked.equals("1")) {
													if (multiWarehouse) {
														alert("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！", "知道了", null);
													} else {
														confirm("原单据中的仓库" + warehouseName + "正在盘点，请解锁该仓库后再进行此操作！",
																"快速解锁", "知道了", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialogInterface, int i) {
																		VdsAgent.onClick(this, dialogInterface, i);
																		try {
																			unlockForPay = true;
																			saleBusiness.updateWarehouseLockState(warehouseId, warehouseName, false);
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																	}
																}, null);
													}
												} else {
													//合法性校验
													saleBusiness.checkSaleCanPay(saleId);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
							saleDetailJson.put("IsPay", false);

							// CutOffTime, when returned, tells the user when the unpaid bill will
							// close automatically.
							if (resultData.has("CutOffTime")) {
								findViewById(R.id.tv_close_tip).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.tv_close_tip)).setText("本单据将于"
										+ resultData.getString("CutOffTime") + "自动关闭");
							}

							// The button is relabelled as close. Because orderStatus is -1,
							// onClick sends it down the close chain.
							if (BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_WB) && (canOperate)) {
								findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.tv_delete)).setText("关闭");
							} else {
								findViewById(R.id.delete_sale).setVisibility(View.GONE);
							}
						} else if (8 == orderStatus || 9 == orderStatus) {
							// 订单已关闭，不需要支付
							showClosedState();
						} else {
							findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
							findViewById(R.id.ll_pay_info).setVisibility(View.VISIBLE);
							findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
							findViewById(R.id.tv_close_tip).setVisibility(View.GONE);

							if (resultData.has("TradeNo")) {
								saleDetailJson.put("TradeNo", resultData.getString("TradeNo"));
								((FormEditText) findViewById(R.id.payNo)).setText(resultData.getString("TradeNo"));
							}
							if (resultData.has("TradeTime")) {
								saleDetailJson.put("TradeTime", resultData.getString("TradeTime"));
								((FormEditText) findViewById(R.id.payDate)).setText(resultData.getString("TradeTime"));
							}

							saleDetailJson.put("IsPay", true);

							// Only a paid order that can be operated and is not voided keeps a
							// button, labelled as void; onClick sends it down the write-back
							// chain.
							if (1 == orderStatus && canOperate && "0".equals(writeBackState)) {
								findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.tv_delete)).setText("作废");
							} else {
								findViewById(R.id.delete_sale).setVisibility(View.GONE);
							}
						}
					} else if ("ACT_CheckSaleCanPay".equals(data.getActionName())) {
						// A passed server check is not enough: the app must also currently reach
						// the server. Continue-pay opens with request code 5, and its result 100
						// is handled in onActivityResult.
						if (JoyinWiseApplication.isServer_can_connection()) {
							Intent intent = new Intent();
							intent.setAction(WiseActions.ContinuePayActivity_Action);
							intent.putExtra("SaleDetail", saleDetailJson.toString());
							startActivityForResult(intent, 5);
						} else {
							alert("网络异常,无法继续支付该单据.");
						}
					} else if ("ACT_CheckSaleCanShare".equals(data.getActionName())) {
						// The server check passed, so the bill is shared without the
						// stopped-product flag.
						shareBill();
					} else if (SalePayBusiness.ACT_CloseOrder.equals(data.getActionName())) {
						// 支付订单关闭后，再关闭销售单
						saleBusiness.closeSale(saleId);
					} else if ("ACT_Sale_CloseSale".equals(data.getActionName())) {
						// 关闭成功：订单状态改为已关闭
						AndroidUtil.showToastMessage(baseContext, "订单关闭成功.", Toast.LENGTH_LONG);

						// Third step of closing: the status becomes 8, the static flag asks
						// BaseListActivity screens to reload once, and the closed block is shown.
						orderStatus = 8;
						BaseListActivity.isRunReloadOnce = true;

						showClosedState();
					} else if (SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack.equals(data.getActionName())) {
						//关闭单据前先查询订单状态，如果状态未支付则正常关闭掉，如果状态已支付则提示已支付不能关闭。
						JSONObject resultData = data.getData().getJSONObject("Data");
						// Answer of the pre-close check from the void/close button. Only a
						// still-unpaid order (-1) is offered for closing; a paid one stores its
						// trade data, marks IsPay and refuses.
						orderStatus = resultData.getInt("OrderStatus");
						if (-1 == orderStatus) {
							confirm("确定要关闭这条单据么？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									VdsAgent.onClick(this, dialogInterface, i);
									try {
										payBusiness.closeOrder(JoyinWiseApplication.sale_pay_url, saleId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							saleDetailJson.put("IsPay", false);
						} else{
							if (resultData.has("TradeNo")) {
								saleDetailJson.put("TradeNo", resultData.getString("TradeNo"));
							}
							if (resultData.has("TradeTime")) {
								saleDetailJson.put("TradeTime", resultData.getString("TradeTime"));
							}
							saleDetailJson.put("IsPay", true);

							AndroidUtil.showToastMessage(baseContext, "当前订单已支付,不能进行关闭操作.", Toast.LENGTH_LONG);
						}
					} else if ("ACT_Sale_WriteBackSale".equals(data.getActionName())) {
						// setResult(1) reports a changed bill to the caller, and the static flag
						// requests one reload; the button hides because a voided bill cannot be
						// voided again.
						AndroidUtil.showToastMessage(this, data.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        BaseListActivity.isRunReloadOnce = true;

						setResult(1);
						findViewById(R.id.delete_sale).setVisibility(View.GONE);
					}  else if ("ACT_RealTime_IO".equals(data.getActionName())) {
						// IsOpenIO takes the value of the entry whose ConfigCode is IsOpenIO, if
						// any. Only after this is saleId set and the bill requested, so a failed
						// IO answer leaves saleId empty and the bill unloaded.
						JSONArray configArray = data.getData().getJSONArray("Data");
						if (configArray.length() > 0) {
							int arrayLength = configArray.length();
							for (int i = 0; i < arrayLength; i++) {
								JSONObject configObj = configArray.getJSONObject(i);
								if (configObj.getString("ConfigCode").equals("IsOpenIO")) {
									IsOpenIO = configObj.getInt("ConfigValue");
								}

							}
						}
						saleId = getIntent().getStringExtra("SaleId");
						try {
							saleBusiness.querySaleById(saleId, "", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ("ACT_getDefaultPrintDeviceByUserId".equals(data.getActionName())) {
						JSONObject object = data.getData().getJSONObject("Data");
						if (object.getBoolean("HasData")) {
							printIp = object.getString("PrintIP");
						} else {
							printIp = "";
						}
					}  else if ("ACT_getSettingByUserIdAndType".equals(data.getActionName())) {
						// Print setting answers for type "1" at start-up and type "9" after
						// payment go through the same method.
						applyPrintSetting(data);
					} else if (CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(data.getActionName())) {
                        // The total owed by the client is stored in the bill JSON for later
                        // screens, and the debt row shows only when that total is non-zero; a
                        // missing value counts as zero.
                        String receiveAmt = "";
                        JSONObject resultObject = data.getData().getJSONObject("Data");
                        if (resultObject.has("ReceiveAmt")) {
                            receiveAmt = resultObject.getString("ReceiveAmt");
							saleDetailJson.put(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, receiveAmt);
                        }
                        if (StringUtil.strToDouble(receiveAmt) == 0) {
                            findViewById(R.id.debt_ll).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.debt_ll).setVisibility(View.VISIBLE);
                            ((FormEditText)findViewById(R.id.accumulate_debt)).setTextRight(receiveAmt);
                        }
                    } else if ("ACT_WareHouse_UpdateWarehouseLockState".equals(data.getActionName())) {
						// unlockForPay, set by the dialog that started the unlock, decides whether
						// the copy path or the pay check resumes.
						if (!unlockForPay) {
							querySOBState();
							waitingSobState = true;
						} else {
							//合法性校验
							saleBusiness.checkSaleCanPay(saleId);
						}
					}
				} else {
					// A failed book-state answer cancels a pending copy, so a later success only
					// stores the state.
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
						waitingSobState = false;
					} else if (SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack.equals(data.getActionName())) {
						AndroidUtil.showToastMessage(baseContext, "当前网络状态不好，无法查询到支付结果，不能作废该单据。", Toast.LENGTH_LONG);
					} else if ("ACT_CheckSaleCanShare".equals(data.getActionName())) {
						// Only the can't-continue-pay message offers to share anyway; any other
						// refusal of the share check is shown as a dialog.
						String message = data.getData().getString(BusinessData.RP_Message);
						if (message.contains("不能继续支付")) {
							confirm(message, "继续分享", "取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											VdsAgent.onClick(this, dialogInterface, i);
											payHasStopOrDelProduct = true;
											shareBill();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											VdsAgent.onClick(this, dialogInterface, i);
										}
									});
						} else {
							String message1 = data.getData().getString(BusinessData.RP_Message);
							if ("ACT_Sale_WriteBackSale".equals(data.getActionName()) && message1.contains("锁")) {
								 AndroidUtil.showToastMessage(SaleDetailActivity.this, message1, Toast.LENGTH_LONG);
							} else {
								sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
							}
						}
					} else if ("ACT_Sale_WriteBackSale".equals(data.getActionName())
							&& data.getData().getString(BusinessData.RP_Message).contains("锁")) {
						AndroidUtil.showToastMessage(SaleDetailActivity.this, data.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
					} else if (!CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(data.getActionName())
							&& !SalePayBusiness.ACT_QueryBillStateByBillId.equals(data.getActionName())
							&& !"ACT_CheckSaleCanShare".equals(data.getActionName())) {
						sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 账套状态允许时打开复制新增的销售单
	 * @param data
	 * @throws JSONException
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		// The state is stored before canChangeStore reads it. The add screen opens with the same
		// SaleId and the bill JSON as its starting data, using the multi-warehouse action when the
		// user setting is on.
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if (canChangeStore(this, false)) {
			Intent intent = new Intent();
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				intent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
			} else {
				intent.setAction(WiseActions.SaleAdd_Action);
			}
			intent.putExtra("SaleId", saleId);
			// Product type 51 copies the JSON and drops every package row, that is every row with
			// a non-empty PTId, toasting once per dropped row. Three rows with one package, for
			// example, pass two rows on; other product types pass the bill unchanged.
			if (BusiUtil.getProductType() == 51) {
				JSONObject object = new JSONObject(saleDetailJson.toString());
				JSONArray array = saleDetailJson.getJSONArray("SaleDetails");
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < array.length(); i++) {
					JSONObject detail = array.getJSONObject(i);
					if (StringUtil.isStringEmpty(BusiUtil.getValue(detail, "PTId"))) {
						newArray.put(detail);
					} else {
						showToastMessage("门店销售业务暂不支持套餐，系统已自动过滤");
					}
				}
				object.put("SaleDetails", newArray);
				intent.putExtra("SaleDetail", object.toString());
			} else {
				intent.putExtra("SaleDetail", saleDetailJson.toString());
			}
			startActivity(intent);
		}
	}

	/**
	 * Reads a print setting. Without data, width, header, footer and font size keep their previous
	 * values and NowPrint counts as "0". The marker sequence in TopTitle and BottomTitle becomes
	 * line breaks.
	 */
	private void applyPrintSetting(BusinessData data) throws JSONException {
		JSONObject resultData = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		boolean HasData = resultData.getBoolean("HasData");
		String nowPrintType = "0";
		if (HasData) {
			JSONObject json = resultData.getJSONObject("SettingData");
            widthType = BusiUtil.getValue(json,"WidthType");
            printHeader = BusiUtil.getValue(json,"TopTitle");
            printHeader = printHeader.replace("%&&*","\n");

            printFooter = BusiUtil.getValue(json,"BottomTitle");
            printFooter = printFooter.replace("%&&*","\n");
            nowPrintType = json.getString("NowPrint");
            fontSizeEnlarge = json.getString("IsEnlargeFont");
		}

		// Immediate print runs only after a successful continue-payment set printAfterPay and
		// NowPrint is "1". It sends the bill id instead of the bill JSON and opens with request
		// code 90.
		if (printAfterPay && "1".equals(nowPrintType)) {
			Intent intent = null;
			if (StringUtil.isStringNotEmpty(printIp)) {
				intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
				intent.putExtra("PrintIP", printIp);
			} else {
				intent = new Intent(WiseActions.Bluetooth_Action);
			}
			intent.putExtra("classType", SaleDetailActivity.class.getName());
			intent.putExtra("BusiId", saleId);
			intent.putExtra("Type", "1");
			intent.putExtra("AccountType", accountType + "");
			startActivityForResult(intent, 90);
		}
	}
	/**
	 * Default printer IP from the device query. Non-empty routes both print paths to the network
	 * printer; empty uses Bluetooth for quick print.
	 */
	private String printIp = "";
	private SalePayBusiness payBusiness = null;
	private int accountType = 0;
	/**
	 * Values the code branches on: -1 unpaid, 1 allows voiding, 8 and 9 are closed (9
	 * automatically), and -1 or 2 trigger the share pre-check.
	 */
	private int orderStatus = -1;//订单状态     -1 未支付
	private boolean canPay = false;

	/**
	 * Set only after a successful continue-payment, so the start-up print setting never prints on
	 * its own.
	 */
	private boolean printAfterPay = false;
	private String writeBackState = "0";



	/**
	 * 加载销售商品的一页数据
	 */
	private void loadProductPage() {
		// After the increment pageIndex starts at 1. Page p covers rows (p-1)*15 up to p*15,
		// capped at the list size: with 40 rows, page 3 runs rows 30 to 39, endIndex 45 is capped
		// to 40 and hasNext turns false. With exactly 30 rows, page 2 already ends the list.
		pageIndex++;
		int i=0;
		int endIndex = pageIndex * Page_Size;
		int count = listData.size();

		if(count <= endIndex){
			endIndex = count;
			hasNext = false;
		}else{
			hasNext = true;
		}
		
		updateLoadMoreVisibility();

		i = (pageIndex - 1) * Page_Size;
		for(; i<endIndex; i++){
			View view = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			productViews.add(view);
			
			final Map<String, Object> dataObject = listData.get(i);

			// Only the first row of the whole list drops its top divider; rows that start later
			// pages keep it.
			if(i==0){
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			TextView productName = (TextView) view.findViewById(R.id.productName);
			// Names are capped at three quarters of the screen width. Form and property list are
			// appended after slashes when present.
			productName.setMaxWidth((int)((AndroidUtil.getScreenWidth(this) * 0.75)));

			String productForm = dataObject.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)
					? String.valueOf(dataObject.get(SaleModifyDataAdapter.PARAM_ProductForm)) : "";
			String propertyList = dataObject.containsKey("PropertyList") ?
					BusiUtil.formatPropertyList(dataObject.get("PropertyList").toString()) : "";

			productName.setText(BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_ProductNameOld)
					+ (StringUtil.isStringEmpty(productForm) ? "" : "/" + productForm)
					+ (StringUtil.isStringEmpty(propertyList) ? "" : "/" + propertyList));

			TextView productId = (TextView) view.findViewById(R.id.product_id);
			final String displayProductId = BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_ProductId);
			productId.setText(displayProductId);

			//多仓才显示销售的仓库
			if (multiWarehouse) {
				TextView productWarehouse = (TextView) view.findViewById(R.id.tv_product_warehouse);
				String warehouseName = BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_WarehouseName);
				if (StringUtil.isStringEmpty(warehouseName)) {
					productWarehouse.setText(getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseName));
					try {

						// Index i in listData matches index i in SaleDetails, so the bill JSON row
						// is patched with the header warehouse name and id that copy and print
						// read.
						JSONObject saleDetail = saleDetailJson.getJSONArray("SaleDetails").getJSONObject(i);
						saleDetail.put("WarehouseName", getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseName));
						saleDetail.put("WarehouseId", getStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseId));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					productWarehouse.setText(warehouseName);
				}
				productWarehouse.setVisibility(View.VISIBLE);
				
				// Any locked row marks the bill locked. The scan covers the whole list for every
				// row, so it also sees rows on pages not yet shown.
				for (Map<String, Object> product : listData) {
					String IsLocked = BusiUtil.getValueFromMap(product, "IsLocked");
					if (IsLocked.equals("1")) {
						warehouseLocked = "1";
					}
				}
			}
			
			TextView totalAmt = (TextView) view.findViewById(R.id.totalAmt);

			totalAmt.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_SaleAmt),MoneyDecimalDigits));
			
			TextView price = (TextView) view.findViewById(R.id.price);
			price.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_SalePrice),MoneyDecimalDigits));

			double countVal = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_SaleCount));
			String countStr = StringUtil.getCountByUnit(countVal, BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits());

			double IONoCountVal = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_IONCount));
			String IONoCountStr = StringUtil.getCountByUnit(IONoCountVal, BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits());

			// The not-yet-out quantity is formatted like the sale count and shown only when above
			// zero.
			if (IONoCountVal > 0) {
				// 如果出入库记录中未出库数量大于0，则展示数据
				view.findViewById(R.id.no_io_ll).setVisibility(View.VISIBLE);
				TextView ionocount = (TextView) view.findViewById(R.id.ionocount);
				ionocount.setText(IONoCountStr + StringUtil.replaceNullStr(BusiUtil.getValueFromMap(dataObject,"UnitName")));
			} else {
				view.findViewById(R.id.no_io_ll).setVisibility(View.GONE);
			}
			
			// With count 5, a not-returned count of 2 shows the partial-return icon, 0 shows the
			// full-return icon, and 5 shows none. The icons are hidden when the whole bill is
			// returned.
			double noReturnCountVal = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_NoReturnCount));
			ImageView state = (ImageView) view.findViewById(R.id.state_img);
			if (noReturnCountVal != 0 && noReturnCountVal < countVal) {
				if ("2".equals(billState)) {
					state.setVisibility(View.GONE);
				} else {
					state.setImageResource(R.drawable.has_return_icon);
					state.setVisibility(View.VISIBLE);
				}
			} else if (noReturnCountVal == 0) {
				if ("2".equals(billState)) {
					state.setVisibility(View.GONE);
				} else {
					state.setImageResource(R.drawable.all_return_icon);
					state.setVisibility(View.VISIBLE);
				}
			} else {
				state.setVisibility(View.GONE);
			}

			TextView countText = (TextView) view.findViewById(R.id.count);
			countText.setText(countStr + StringUtil.replaceNullStr(BusiUtil.getValueFromMap(dataObject,"UnitName")));

			final String PTId = BusiUtil.getValueFromMap(dataObject, "PTId");

			// 是否有备注
			if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(dataObject, "SaleRemark"))) {
				view.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}

			// Package rows show the tag view. A special-price row (Ext3 "1") also shows it with
			// the special-price text, so a special-price package row shows that text.
			if(StringUtil.isStringNotEmpty(PTId))
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else
				view.findViewById(R.id.is_package_state).setVisibility(View.GONE);

			if (BusiUtil.getValueFromMap(dataObject, "Ext3").equals("1")) {
				//特价判断
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.is_package_state)).setText("特价");
			}

			view.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					// Plain rows open the product detail; package rows open the package editor in
					// detail mode with the row's amounts, tax values and package details.
					if (StringUtil.isStringEmpty(PTId)) {
						intent.putExtra("BillId", saleId);
						intent.putExtra("Type","1");
						intent.putExtra("SaleType", billType);

						intent.putExtra("BusiDetailId", BusiUtil.getValueFromMap(dataObject, SaleModifyDataAdapter.PARAM_Id));
						intent.putExtra("ProductId", displayProductId);

						intent.putExtra("clientRank", clientRank);
						// HasReturn is set whenever some quantity was returned. Package rows also
						// get ReturnCount as count minus not-returned, so 5 and 2 give "3.0".
						if (noReturnCountVal != countVal) {
							intent.putExtra("HasReturn", true);
						}

						intent.putExtra("IsOpenIO", isRealTimeIO);
						intent.putExtra("IsOpenTaxRate", isOpenTaxRate);
						intent.putExtra("IsMultiWarehouse", multiWarehouse);
						intent.putExtra("SaleRemark", dataObject.get("SaleRemark").toString());
						intent.setAction(WiseActions.SaleDetailProduct_Action);
					} else {
						intent.setAction(WiseActions.saleProductPackageEdit_Action);

						intent.putExtra("PTId", PTId);
						intent.putExtra("IsMultiWarehouse", multiWarehouse);
						intent.putExtra("SaleCount", dataObject.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
						intent.putExtra("SalePrice", dataObject.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
						intent.putExtra("SaleAmt", dataObject.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
						intent.putExtra("TaxRate", dataObject.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt", dataObject.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("AfterTaxAmt", dataObject.get(SaleModifyDataAdapter.PARAM_AfterTaxAmt).toString());
						intent.putExtra("ActionType", WiseActions.SaleAdd_Action);
						intent.putExtra("ProductName", dataObject.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice", BusiUtil.getValueFromMap(dataObject, "RefPrice"));
						intent.putExtra("IsOpenTaxRate", isOpenTaxRate);

						intent.putExtra("IsDetail",true);
						intent.putExtra("SaleRemark", dataObject.get("SaleRemark").toString());

						if (noReturnCountVal != countVal) {
							intent.putExtra("HasReturn", true);
							intent.putExtra("ReturnCount", (countVal - noReturnCountVal)+"");
						}

						if (UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()) {
							intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(dataObject, "DiscountRate"));
						}

						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(dataObject, "PackageDetail"));
					}
					baseAct.startActivity(intent);
				}
			});

			// A row priced below its LowerPrice turns red and raises lowerPriceCount. The counter
			// is a field kept across pages and reloads, so once any row has been below, the toast
			// after this loop appears on every later page too.
			double lowerPriceVal = StringUtil.strToDouble(dataObject.get("LowerPrice").toString());
			if ((StringUtil.strToDouble(dataObject.get("SalePrice").toString())) < lowerPriceVal) {
				TextView priceView = ((TextView) view.findViewById(R.id.price));
				priceView.setTextColor(Color.RED);
				lowerPriceCount++;
			}

			productListLayout.addView(view);
		}
		
		if (lowerPriceCount > 0) {
			AndroidUtil.showToastMessage(this, "单价标红的商品，低于最低销售价。", Toast.LENGTH_LONG);
		}
	}

    /**
     * 显示退货单列表
     */
    private void showReturnList() {
        ((LinearLayout) findViewById(R.id.ll_returnSale)).setVisibility(View.VISIBLE);
        // The return list is rebuilt from scratch each time; only its first row drops the top
        // divider.
        LinearLayout llListView = (LinearLayout) findViewById(R.id.return_listView);

        llListView.removeAllViews();
        int count = returnListData.size();
        for (int i = 0; i < count; i++) {
            View view = getLayoutInflater().inflate(R.layout.bill_return_product_list_item, null);

            final Map<String, Object> returnData = returnListData.get(i);

            if (i == 0) {
                // 第一个cell，头部没有分割线
                view.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.return_no)).setText(String.valueOf(returnData
                    .get(ReturnedSaleListDataAdapter.PARAM_ReturnNo)));

            // The return date is passed through StringUtil.formatDateTimeStr before it is shown.
            String returnDate = String.valueOf(returnData.get(ReturnedSaleListDataAdapter.PARAM_ReturnDate));
            ((TextView) view.findViewById(R.id.return_date)).setText(StringUtil
                            .formatDateTimeStr(returnDate));

            view.findViewById(R.id.item_main).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VdsAgent.onClick(this,v);
                            String returnId = String.valueOf(returnData
                                    .get(ReturnedSaleListDataAdapter.PARAM_ReturnId));
                            Intent intent = new Intent();
                            intent.setAction(WiseActions.SaleReturnDetail_Action);
                            intent.putExtra("ReturnId", returnId.toString());
                            intent.putExtra("IsFromSaleDetail",true);//是否来自销售单详情的标识
                            intent.putExtra("CanOperate",canOperate);
                            intent.putExtra(ReturnedSaleListDataAdapter.PARAM_SaleNo, String.valueOf(returnData
                                    .get(ReturnedSaleListDataAdapter.PARAM_SaleNo)));
                            // Opened with request code 120; a result of 1 reloads this bill in
                            // onActivityResult.
                            startActivityForResult(intent, 120);
                        }
                    });
            llListView.addView(view);
        }
    }
	/**
	 * Queries the bill again. initFormData appends to listData and loadProductPage pages by
	 * pageIndex, so both lists, the page counter and the inflated rows are reset first; otherwise
	 * rows would be duplicated.
	 */
	private void reloadBill() {
		listData.clear();
		pageIndex = 0;
		productListLayout.removeAllViews();
		productViews.clear();
		returnListData.clear();
		// The stop flags are cleared here because the detail loop in initFormData only sets or
		// appends to them.
		stoppedWarehouseNames = "";
		warehouseStopped = false;

		((LinearLayout) findViewById(R.id.ll_returnSale)).setVisibility(View.GONE);
		(( LinearLayout) findViewById(R.id.return_listView)).removeAllViews();

		try {
			saleBusiness.querySaleById(saleId, "", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 from a return detail means the bill changed.
		if( requestCode == 120 && resultCode == 1){
			reloadBill();
		} else if (resultCode == (100) && (5 == requestCode)) {
			accountType = data.getIntExtra("AccountType", 0);
			String accountName = data.getStringExtra("AccountName");
			String AccountId = data.getStringExtra("AccountId");
			String RealPayAmt = data.getStringExtra("RealPayAmt");

			((FormEditText) findViewById(R.id.realAmt)).setText(RealPayAmt);
			((FormEditText) findViewById(R.id.account)).setText(accountName);

			findViewById(R.id.ll_close_info).setVisibility(View.GONE);
			try {
				saleDetailJson.put("AccountName", accountName);
				saleDetailJson.put("AccountId", AccountId);
				saleDetailJson.put("AccountType", accountType);
				saleDetailJson.put(SaleModifyDataAdapter.PARAM_ReceAmt, RealPayAmt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A successful payment asks for print setting type "9"; its answer prints at once when
			// that setting says so.
			if (data.getBooleanExtra("IsPaySuccess", false)) {
				// 支付成功后查询支付打印设置，设置为立即打印时进行打印
				try {
					printAfterPay = true;
					saleBusiness.getSettingByUserIdAndType("9");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
			}

			// Account type 0 after paying completes the order as status 1 without a query and
			// relabels the button as void. Other types query the pay state again.
			if (accountType == 0) {
				orderStatus = 1;
				findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
				findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
				findViewById(R.id.ll_pay_info).setVisibility(View.GONE);
				((TextView)findViewById(R.id.tv_delete)).setText("作废");
			} else {
				queryBillPayState();
			}
		}
	}

	/**
	 * The following fields are filled by initFormData from the bill and read by the click handlers
	 * and answer branches.
	 */
	private String clientId = "";

    private TitleBarView titleBar = null;

	private boolean canOperate = true;
	private String saleNo = "";

	private String deductAmt = "";
	/**
	 * Counts rows priced below their LowerPrice over all pages built by this screen.
	 */
	private int lowerPriceCount=0;
	private boolean multiWarehouse = false;
	/**
	 * 0 before the first page; loadProductPage increments it before computing the slice, and
	 * reloadBill sets it back to 0.
	 */
	private int pageIndex = 0;
    private String onlineOrderId = "";
	private String printHeader="";
	private String printFooter="";
	private String widthType="";
    /**
     * Set only when the user confirms sharing after the server's can't-continue-pay message; sent
     * to the share screen.
     */
    private boolean payHasStopOrDelProduct = false;
    /**
     * Set after a print launch. From then on onRestart raises the static reload flag on each
     * restart.
     */
    private boolean returnedToRefresh = false;

    private String warehouseId = "";
	private String warehouseName = "";
	/**
	 * "1" when the bill's single warehouse is locked, or when any row of a multi-warehouse bill is
	 * locked. It gates copy and continue-pay.
	 */
	private String warehouseLocked = "0";
	private boolean warehouseStopped = false;
	/**
	 * Records which flow started the quick unlock, so the lock answer knows whether to resume
	 * copying or paying.
	 */
	private boolean unlockForPay = false;
	private String clientRank = "0";
	private int isRealTimeIO = 0;    	// 单据详细 反传进行判断的值
	/**
	 * Comma-terminated names of stopped warehouses, one entry per stopped row; reset by
	 * reloadBill.
	 */
	private String stoppedWarehouseNames = "";

    @Override
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
        // Handles load-more, the more-info toggle and the void/close button.
        switch (v.getId()) {
		    case R.id.load_more:
			    loadProductPage();
			    break;
			case R.id.more_btn:
				Button more_btn = (Button) findViewById(R.id.more_btn);
				LinearLayout more_info = (LinearLayout) findViewById(R.id.more_info);
				more_info.setVisibility(View.VISIBLE);
				more_btn.setVisibility(View.GONE);
				break;
			case R.id.delete_sale:
				/**
				 * @Desc
				 *  1.未支付：原单据是未支付单据，作废按钮操作的是关闭单据流程。
				 *  2.已支付：原单据是已支付单据，作废按钮操作的是作废单据流程。
				 */
				if (BusiUtil.getProductType() == 51 && !BusiUtil.isOnlinePattern()
						&& StringUtil.isStringNotEmpty(getStringOrEmpty(saleDetailJson, "OnlineOrderId"))) {
					showToastMessage("原单为网店订单，兼容模式下不支持该操作！");
				} else {
					if (!BusiUtil.getWriteOffOtherBillPermForWriteOffSale(createUserId, saleUser, accountType)) {
							AndroidUtil.showToastMessage(this,
									"您没有作废该单据的权限", Toast.LENGTH_SHORT);
						return;
					}
					if (!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
						return;
					}

					if (canChangeStore()) {
						// The close chain needs the server. The answer of
						// queryBillStateByBillIdForWriteBack confirms the order is still unpaid
						// before the close is offered.
						if (-1 == orderStatus && accountType != 0) {
							if (JoyinWiseApplication.isServer_can_connection()) {
								try {
									payBusiness.queryBillStateByBillIdForWriteBack(JoyinWiseApplication.sale_pay_url, saleId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								alert("网络异常,不能关闭该单据.");
							}
						} else {
							if (BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_WB) && BusiUtil.getWriteOffOtherBillPerm(createUserId, saleUser)) {
								confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										VdsAgent.onClick(this, dialogInterface, i);
										try {
											saleBusiness.writeBackSale(saleId);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							} else {
								AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shake listener is registered only while sensorManager is set, and onStop removes it,
		// so shakes are not handled once the screen is stopped.
		if (sensorManager != null) {
			// 注册
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * 摇一摇,打开帮助页面
	 */
	public void shakeAction(){
		// Opens the help page for the sale-detail module; it is reached only through the shake
		// message.
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Detail);
		startActivity(intent);
	}
}
