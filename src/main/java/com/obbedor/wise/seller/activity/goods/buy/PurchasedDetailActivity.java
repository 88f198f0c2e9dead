/*
 * Shows one purchase bill read-only and offers print, share, copy-as-new, void and return-bill
 * navigation, each gated by menu permissions. initViews checks permissions, wires the title-bar
 * buttons and starts an asynchronous bill query; handle receives every business result and routes
 * it by action name. initFormData fills the form, then renders detail rows in pages of Page_Size
 * through appendNextPage. The awaitingSobState flag is shared between the copy button, the unlock
 * callback and handle, so that an account-set state reply only opens the add screen when the user
 * asked to copy.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//进货详细页面
public class PurchasedDetailActivity extends BaseActivity implements OnClickListener{
	
	/**
	 * Issues the asynchronous queries; their results come back through handle.
	 */
	SaleAndStorageBusiness business = null;
	/**
	 * Every detail row of the bill as a key-to-string map, filled by initFormData; appendNextPage
	 * renders it a page at a time.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	public final static int Page_Size = 15;
	private TitleBarView titleBar = null;
	List<View> itemViews = null;
	/**
	 * Holds the whole bill JSON once loaded; print preview sends it as a string, and print does
	 * nothing while it is still null.
	 */
	JSONObject pendingJson = null;
	String buyId = "";
	private boolean canOperate = true;
	JSONObject buyData = null;
	String supplierName = "";
	String supplierId = "";
	String buyNo = "";
	private String modifyActivityName = "PurchasedModifyActivity";
	private String createUserId;
	private String buyUser;
	/**
	 * True only while a copy request waits for the account-set state reply; handle reads it to
	 * tell that reply apart from a plain background refresh.
	 */
	private boolean awaitingSobState = false;
	/**
	 * Set by appendNextPage when rows remain beyond the last rendered page; drives the load-more
	 * button.
	 */
	public boolean hasNext = false; 
	LinearLayout itemContainer = null;
	/**
	 * Number of pages already rendered; appendNextPage increments it before computing the slice.
	 */
	int pageIndex = 0;
	private String warehouseId = "",warehouseName = "";
	private boolean warehouseStopped = false;
	String isOpenTaxRate = "";
	/**
	 * Taken from IsRealTimeIO and passed to the product detail screen as IsOpenIO.
	 */
	private int realTimeIo = 0;
	/**
	 * "1" means the bill's warehouse is in stocktaking; copy then asks for an unlock first.
	 */
	private String isLocked = "0";
	/**
	 * "2" marks the whole bill as returned and switches off the per-row return icons.
	 */
	String billState = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener posts shake events to messageHandler, which as a field initializer already
		// exists here.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.purchased_detail);
		
		initViews();
	}
	
	private void initViews()
	{
		// The remaining setup below still runs in this call after finish; only the screen closes.
		if(!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_VIEW)){
			//如果没有查看权限，关闭界面
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    		finish();
		}
		
		// Product type 2 has no warehouse field on this form; the copy check also skips the lock
		// test for that type.
		if(2 == BusiUtil.getProductType())
		{
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		
		itemContainer = (LinearLayout) findViewById(R.id.listView);
		itemViews = new ArrayList<View>();
		itemContainer.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
		// awaitingSobState is false here, so the reply only refreshes the stored state and opens
		// nothing.
		querySOBState();
		
		// Defaults to true; callers pass false to get a view-only screen with no title buttons and
		// no void button.
		canOperate = this.getIntent().getBooleanExtra("CanOperate", true);
		business = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("进货详细");
		if(canOperate)
		{
			if(BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_PRINT)){
				titleBar.setBtnRightFirst(R.drawable.title_preview_btn, new OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// buyData stays null until the bill query succeeds, so a tap before
						// loading is ignored.
						if(buyData != null)
						{
							Intent it = new Intent(PurchasedDetailActivity.this,PrintPreviewActivity.class);
							it.putExtra("classType", PurchasedDetailActivity.class.getName());
							it.putExtra("PrintData", buyData.toString());
							it.putExtra("Type", "3");
							startActivity(it);
						}
					}
				},"打印");
			}
			
			if(BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_SEND_BILL)){
				titleBar.setBtnRightSecond(R.drawable.title_share_btn,new OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Demo logins may not share bills.
						if(LoginActivity.login_flag)
						{
							AndroidUtil.showToastMessage(PurchasedDetailActivity.this, "当前为演示帐号，不能分享单据",Toast.LENGTH_LONG);
						}
						else
						{
					    	Intent intent = new Intent(baseAct, SendBillActivity.class);
							intent.putExtra("BusiId", buyId);
							intent.putExtra("ClientName", supplierName);
							intent.putExtra("ClientId", supplierId);
							intent.putExtra("BuyNo", buyNo);
							intent.putExtra("classType", PurchasedDetailActivity.class.getName());
							startActivity(intent);
						}
					}
				},"分享");
			}
			
			if(BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD)){
				titleBar.setBtnRightThird(R.drawable.title_copy_btn, new OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Checks run in order: closed account set, stopped warehouse, then
						// warehouse in stocktaking; the first failure stops the copy.
						if(!LoginActivity.IsCanEditData)
						{
							AndroidUtil.showToastMessage(PurchasedDetailActivity.this, "当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
							return;
						}
						if(warehouseStopped)
		  				{
		  					alert("仓库"+warehouseName+"已停用","知道了",null);
		  					return;
		  				}
						else if(isLocked.equals("1") && BusiUtil.getProductType() != 2)
						{
							confirm("原单据中的仓库"+warehouseName+"正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了", new DialogInterface.OnClickListener() {
								
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									try {
										// On success handle sets awaitingSobState and re-queries,
										// so the copy resumes after the unlock without a second
										// tap.
										business.updateWarehouseLockState(warehouseId, warehouseName, false);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, null);
							return;
						}
						// The flag must be set before the query so that handle passes the reply to
						// getSOBState, which opens the add screen.
						awaitingSobState = true;
				 		querySOBState();
					}
				},"复制新增");
			}
			
			// Only hides the button here; initFormData decides its final visibility once the
			// bill's write-back state is known.
			if(!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_WB)){
				findViewById(R.id.delete_buy).setVisibility(View.GONE);
			}
		}else
		{
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		}
		
		buyId = this.getIntent().getStringExtra("BuyId");
		
		try {
			// Asynchronous; the result arrives in handle as the queryBuyById action and leads to
			// initFormData.
			business.queryBuyById(buyId,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the bill from the response's data object; every getString call throws JSONException
	 * when its key is missing, which handle catches, so the form stays partly filled.
	 */
	public void initFormData(BusinessData bd) throws JSONException{
		buyData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
		// getInt needs IsRealTimeIO to be present and numeric.
		realTimeIo = buyData.getInt("IsRealTimeIO");
		JSONArray details = buyData.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		// Each value passes through StringUtil.objectToDoubleString before storage, so the row
		// maps hold strings that later toString and strToDouble calls parse.
		for(int i = 0; i< details.length(); i++)
		{
			JSONObject detail = details.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			for(Iterator<String> it = detail.keys(); it.hasNext();)
			{
				String key = it.next();
				map.put(key, StringUtil.objectToDoubleString(detail.get(key)));
			}
			// Rows are appended to listData; it is not cleared here.
			listData.add(map);
		}
		buyNo = buyData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo);
		((FormEditText) findViewById(R.id.buyNo)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));
		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(
				buyData.getString("WarehouseBranchName"), 
				buyData.getString(PurchasedModifyDataAdapter.PARAM_WarehouseName)));
		// Supplier name and id are kept in fields because the share button sends them with the
		// bill id and number.
		supplierName = buyData.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
		supplierId = buyData.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
		((FormEditText) findViewById(R.id.supplier)).setText(supplierName);
		((FormEditText) findViewById(R.id.totalAmt)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_BuyAmt));
		
		if(buyData.has("IsOpenTaxRate"))
			isOpenTaxRate = buyData.getString("IsOpenTaxRate");
		
		String taxAmt = "0";
		
		// These three values feed the copy button's checks.
		isLocked = buyData.getString("IsLocked");
		warehouseId = buyData.getString("WareHouseId");
		warehouseStopped = BusiUtil.getValue(buyData, "WarehouseIsStop").equals("1");
		// Reads back the displayed text, so the name shown in warnings is the branch/warehouse
		// string built by getNowVersionStr.
		warehouseName = ((FormEditCanRunText) findViewById(R.id.warehouse)).getText().toString();
		
		if(buyData.has(PurchasedModifyDataAdapter.PARAM_TaxAmt))
		{
			taxAmt = buyData.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt);
		}
		
		// An empty flag means a response without IsOpenTaxRate; then only a non-zero amount shows
		// the tax row. For example, TaxAmt "0" hides it and "12.5" shows it.
		if(StringUtil.isStringEmpty(isOpenTaxRate))
		{
			//仅旧的版本，未返回是否打开税率的情况下才启用以下代码
			if(StringUtil.isStringEmpty(taxAmt) || StringUtil.strToDouble(taxAmt) == 0)
			{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}else
			{
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			//新的版本，同时根据是否打开了税率和是否存在非0的税金来确定是否显示税金项
			if(!"1".equals(isOpenTaxRate) && 0 == StringUtil.strToDouble(taxAmt))
			{
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}else
			{
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxAmt);
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
		}
		// OtherFee may be absent; the empty string is then handed to parseMoneyStrToDecimal for
		// display.
		String otherFee = "";
		if(buyData.has(PurchasedModifyDataAdapter.PARAM_OtherFee))
		{
			otherFee = buyData.getString(PurchasedModifyDataAdapter.PARAM_OtherFee);
		}
		String otherFeeText = StringUtil.parseMoneyStrToDecimal(otherFee);
		((FormEditText)findViewById(R.id.otherFee)).setText(otherFeeText);
		((FormEditText) findViewById(R.id.fareceAmt)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText) findViewById(R.id.realAmt)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_RealPayAmt));
		((FormEditText) findViewById(R.id.busiDate)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_BuyDate).substring(0,10));
		((FormEditText) findViewById(R.id.account)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_AccountName));
		((FormEditText) findViewById(R.id.operUser)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
		((FormEditText) findViewById(R.id.createUser)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText) findViewById(R.id.createDate)).setText(buyData.getString(PurchasedModifyDataAdapter.PARAM_CreateDate));
		((EditText) findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(buyData.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark)));
		
		// Void is offered only when WriteBack is "0", the screen was not opened with a ReceivePay
		// extra, operation is allowed and the user has the write-back permission; otherwise the
		// button is hidden even if initViews left it visible.
		if("0".equals(buyData.getString(PurchasedModifyDataAdapter.PARAM_WriteBack)) && !this.getIntent().hasExtra("ReceivePay") 
				&& canOperate && BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_WB))
		{
			findViewById(R.id.delete_buy).setOnClickListener(this);
			findViewById(R.id.delete_buy).setVisibility(View.VISIBLE);
		}else
			findViewById(R.id.delete_buy).setVisibility(View.GONE);
		
		// Must be set before appendNextPage, which compares each row against it to choose the
		// return icon.
		billState = buyData.getString(PurchasedModifyDataAdapter.PARAM_BillState);
		if("2".equals(billState))
    		findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
		
		// Renders the first page of rows; later pages come from the load-more button.
		appendNextPage();
		
		//原单退货单据列表
    	if(buyData.has("ReturnList") && buyData.getJSONArray("ReturnList").length()>0)
    	{
    		// Each return bill becomes one item row; the first has its divider line hidden so the
    		// list starts without a top rule.
    		LinearLayout returnBuy = (LinearLayout)findViewById(R.id.returnBuy);
    		JSONArray returnBuyList = buyData.getJSONArray("ReturnList");
    		int length = returnBuyList.length();
    		for(int i=0;i<length;i++)
    		{
    			JSONObject returnBuyItem = returnBuyList.getJSONObject(i);
    			CommonItemView returnBuyItemView = new CommonItemView(baseContext,null); 
    			// Captured as finals so each row's click handler opens its own return bill.
    			final String returnDate = returnBuyItem.getString("ReturnDate");
    			final String returnNo = returnBuyItem.getString("ReturnNo");
    			final String returnId = returnBuyItem.getString("ReturnId");
    			if(i==0)
    			{
    				returnBuyItemView.setShowLine(false);
    			}
    			returnBuyItemView.setText(returnNo, returnDate);
    			
    			returnBuyItemView.setMainOnclickListener(new OnClickListener() {
    				@Override
    				@Instrumented
    				public void onClick(View v) {
    					VdsAgent.onClick(this, v);
    					Intent it = new Intent();
    					it.putExtra("ReturnId",returnId);
    					// Passes the current view-only setting on so the return screen follows the
    					// same rule.
    					it.putExtra("CanOperate", PurchasedDetailActivity.this.canOperate);
    					it.setAction(WiseActions.BuyReturnDetail_Action);
    					baseContext.startActivity(it);
    				}
    			});
    			
    			returnBuy.addView(returnBuyItemView);
    		}
    		// The whole return section is shown only when ReturnList is present and non-empty.
    		findViewById(R.id.ll_returnBuy).setVisibility(View.VISIBLE);
    	}else
    	{
    		findViewById(R.id.ll_returnBuy).setVisibility(View.GONE);
    	}
    	
    	// Kept for the void check, which asks BusiUtil.getWriteOffOtherBillPerm whether this user
    	// may void a bill made or handled by these users.
    	createUserId = BusiUtil.getValue(buyData,"CreateUserId");
    	buyUser = BusiUtil.getValue(buyData,"BuyUser");
	}
	
    /**
     * Dispatches each asynchronous result by action name; a JSON error anywhere in the chain is
     * only printed.
     */
    @Override
    public void handle(Object result, MessageType msgType) {
    	try{
	        if(result instanceof BusinessData){
	        	BusinessData bd = (BusinessData) result;
	        	if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)){
		        	if("SaleAndStorageBusiness.queryBuyById".equals(bd.getActionName())){
		        		initFormData(bd);
	        		}
	        		else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName())){
	        			// The same action answers both the background refresh and a copy request;
	        			// the flag is cleared after use so later refreshes don't open the add
	        			// screen again.
	        			if(awaitingSobState)
	        			{
	        				getSOBState(bd);
		        			awaitingSobState  = false;	
	        			}else
	        			{
	        				state = bd.getData().getInt(BusinessData.PARAM_DATA);
	        			}
	            	}
	        		else if("ACT_Buy_WriteBackBuy".equals(bd.getActionName())){
	        			// Shows the server message, asks list screens to reload once, returns
	        			// result 1 to the caller and removes the void button so the bill cannot be
	        			// voided twice.
	        			AndroidUtil.showToastMessage(PurchasedDetailActivity.this, bd.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
			        	BaseListActivity.isRunReloadOnce = true;
	        			setResult(1);
	        			findViewById(R.id.delete_buy).setVisibility(View.GONE);
			        	
	        		}
	        		//一键解锁仓库成功
	        		else if("ACT_WareHouse_UpdateWarehouseLockState".equals(bd.getActionName())){
	        			awaitingSobState = true;
						querySOBState();
	        		}
	        	}
	        	else{
	    			String errMsg = bd.getData().getString(BusinessData.RP_Message);
	    			// A void failure whose message mentions a lock is shown as a toast; any other
	    			// failure cancels a pending copy and shows a dialog.
	    			if("ACT_Buy_WriteBackBuy".equals(bd.getActionName()) && errMsg.contains("锁"))
	    			{
	    				AndroidUtil.showToastMessage(this, errMsg, Toast.LENGTH_LONG);
	    			}else
	    			{
	    				awaitingSobState  = false;
	    				sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
	    			}
	        	}
	        }
    	}catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Stores the account-set state first, because canChangeStore reads it; if the check passes,
     * opens the add-bill screen with this BuyId so it starts as a copy.
     */
    public void getSOBState(BusinessData bd)throws JSONException 
    {
    	state = bd.getData().getInt(BusinessData.PARAM_DATA);
	    if(canChangeStore(PurchasedDetailActivity.this,false))
	    {
	    	Intent it = new Intent();
			it.setAction(WiseActions.BuyAdd_Action);
			it.putExtra("BuyId", buyId);
			startActivity(it);
	    }
    }
    
    
    /**
     * Shows the load-more button only while hasNext is true.
     */
    private void updateLoadMoreVisibility()
	{
		if(hasNext)
		{
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else
		{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
    
    /**
     * Renders the next Page_Size rows. With 32 rows: call one renders 0-14 with hasNext true, call
     * two renders 15-29, call three caps end at 32, renders 30-31 and hides the button. With no
     * rows, end is 0 and nothing is drawn.
     */
    private void appendNextPage() {
		
		pageIndex++;
		int end = (pageIndex * Page_Size);
		int size = listData.size();
		if(size <= end)
		{
			hasNext = false;
			end = size;
		}else
		{
			hasNext = true;
		}
		
		
		updateLoadMoreVisibility();
		
		LayoutInflater inflater = getLayoutInflater();
		// Starts at the first row of the new page, so earlier rows are never redrawn.
		for(int i=(pageIndex - 1) * Page_Size;i< end;i++)
		{
			View itemView = inflater.inflate(R.layout.bill_product_list_item, null);
			itemViews.add(itemView);
			final Map<String, Object> item = listData.get(i);
			// Only the first row overall hides its top divider.
			if(i == 0)
				itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			// The title is name, then "/form" and "/properties" only when each is non-empty, such
			// as "Cup/Large/Red".
			String productForm = "";
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
			{
				productForm = String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			String properties = "";
			if(item.containsKey("PropertyList"))
			{
				properties = BusiUtil.formatPropertyList(item.get("PropertyList").toString());
			}
			((TextView)itemView.findViewById(R.id.productName)).setText(String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductName))
					+(StringUtil.isStringEmpty(productForm)?"":("/"+productForm))+
					(StringUtil.isStringEmpty(properties)?"":("/"+properties)));
			// ProductId must exist in every row; a missing key gives a null toString failure.
			final String productId =item.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			((TextView)itemView.findViewById(R.id.product_id)).setText(productId);
			((TextView)itemView.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(item.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString(), MoneyDecimalDigits));
			((TextView)itemView.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(item.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString(), MoneyDecimalDigits));
			double countDouble = StringUtil.strToDouble(item.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString());
			// Count is formatted from the IsDecimal flag and the user's count decimal setting.
			String countStr = StringUtil.getCountByUnit(countDouble, item.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
			
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "BuyRemark")))
				itemView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			
			
			// countDouble is passed as the fallback value for a row without a no-return count.
			double noReturnCount = 	BusiUtil.getValueFromMap(item, PurchasedModifyDataAdapter.PARAM_NoReturnCount,countDouble);
			ImageView stateImg = (ImageView)itemView.findViewById(R.id.state_img);
    		//部分退货
    		if(noReturnCount != 0 && noReturnCount < countDouble && !"2".equals(billState))
    		{
    			stateImg.setImageResource(R.drawable.has_return_icon);
    			stateImg.setVisibility(View.VISIBLE);
    		}else if(noReturnCount == 0 && !"2".equals(billState))
    		{//已全数退货
    			stateImg.setImageResource(R.drawable.all_return_icon);
    			stateImg.setVisibility(View.VISIBLE);
    		}else
    		{//未退货
    			itemView.findViewById(R.id.state_img).setVisibility(View.GONE);
    		}
			
			((TextView)itemView.findViewById(R.id.count)).setText(countStr+StringUtil.replaceNullStr((String) item.get(SaleModifyDataAdapter.PARAM_ProductUnitName)));
			// Opens the product line detail with the bill, line and product ids plus the tax and
			// real-time IO settings loaded above.
			itemView.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);

					Intent it = new Intent();
					it.putExtra("BillId", buyId);
					it.putExtra("Type", "1");
					it.putExtra("BusiDetailId", item.get(PurchasedModifyDataAdapter.PARAM_Id).toString());
					it.putExtra("ProductId", productId);
					it.putExtra("IsOpenTaxRate", isOpenTaxRate);
					it.putExtra("IsOpenIO", realTimeIo);
					it.putExtra("BuyRemark", BusiUtil.getValueFromMap(item, "BuyRemark"));
					it.setAction(WiseActions.BuyDetailProduct_Action);
					startActivity(it);

				}
			});
			itemContainer.addView(itemView);
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// One listener serves load-more, the more-info toggle and the void button.
		switch(v.getId())
		{
			case R.id.load_more:
				appendNextPage();
				break;
			case R.id.more_btn:
				Button btn = (Button)findViewById(R.id.more_btn);
				((LinearLayout)findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
				break;
			case R.id.delete_buy:
				// Voiding needs both the menu permission and permission over bills of the creator
				// and handler read in initFormData.
				if(!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_WB)  || !BusiUtil.getWriteOffOtherBillPerm(createUserId,buyUser)){
					AndroidUtil.showToastMessage(this, "您没有作废该单据的权限",Toast.LENGTH_SHORT);	
					return;
				}
				
				if(!LoginActivity.IsCanEditData)
				{
					AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					return;
				}
				// canChangeStore relies on the account-set state that querySOBState stored
				// earlier.
				if(!canChangeStore()) return;
				confirm("确定要作废这条单据么？",new DialogInterface.OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						try {
							// Asynchronous; success and failure both arrive in handle under
							// ACT_Buy_WriteBackBuy.
							business.writeBackBuy(buyId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				break;
		}
	}
	
    @Override
	protected void onRestart() {
		// A one-shot flag set after a void or by other screens; it is cleared before the reload so
		// the reload runs once.
		if(BaseListActivity.isRunReloadOnce)
		{
			BaseListActivity.isRunReloadOnce = false;
			try {
				business.queryBuyById(buyId,"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onRestart();
		// Refreshes the stored account-set state each time the screen returns; awaitingSobState is
		// normally false, so this opens nothing.
		querySOBState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume and unregistered on stop, so shakes are only heard while the screen
		// is visible.
		if(sensorManager != null){
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(sensorEventListener, sensor,  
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
	
    Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 10:// 摇一摇
				// What 10 is the shake event from the sensor listener; it is ignored while a help
				// page is already open.
				if(IsOpenHelpPage) return;
				shakeAction();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Opens the help page for the purchase detail module.
	 */
	public void shakeAction(){
		Intent it = new Intent();
		it.setClass(baseContext, HelpPageActivity.class);
		it.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_Detail);
		startActivity(it);
	}
}
