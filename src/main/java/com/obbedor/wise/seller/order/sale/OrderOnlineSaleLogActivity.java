/*
 * Shows the processing history of one online sale order as a list of rows, one per log entry
 * fetched for the sale id passed in the launching intent. onCreate starts the query through
 * SaleOrderBusiness, and the reply arrives in handle, which passes the Data array to
 * showOnlineSaleLogs to inflate and fill each row. Rows tied to a sale, outbound or return
 * document get a click listener that checks permissions before opening that document's detail
 * screen. For non-admin users this check runs through one or two chained network requests. A
 * device shake is detected by an accelerometer listener registered in onResume and removed in
 * onStop, and it opens the help page for this screen.
 */
package com.obbedor.wise.seller.order.sale;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.ResultCallBack;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnDetailActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.order.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sensorManager, sensorEventListener and baseContext fields used below are not declared here,
 * so they are inherited from BaseActivity or one of its ancestors.
 */
public class OrderOnlineSaleLogActivity extends BaseActivity
{	
	/**
	 * Builds the screen and fires the log query once. sensorEventListener is created here from
	 * messageHandler, which is already set because field initializers run before onCreate. The
	 * "SaleId" extra is passed unchecked, so a missing extra hands null to queryOnlineSaleLog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_online_sale_log);
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title);
		titleBar.setTitle("处理记录");
		
		String saleId = getIntent().getStringExtra("SaleId");
		
		SaleOrderBusiness business = new SaleOrderBusiness(OrderOnlineSaleLogActivity.this);
		business.queryOnlineSaleLog(saleId);
	}

	/**
	 * Only BusinessData replies are acted on, and anything else is ignored. A successful reply
	 * renders rows only when its action name is the online-sale-log query. Any failed reply,
	 * whatever its action, shows its RP_Message text in a dialog through sendMessageToActivity.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof BusinessData)
			{
				BusinessData busData = (BusinessData) data;
				if(busData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_SaleOrder_QueryOnlineSaleLogBySaleId".equals(busData.getActionName())){
						showOnlineSaleLogs(busData.getData().getJSONArray("Data"));
					}
				}
				else
				{
					sendMessageToActivity(busData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			// A JSONException from the reply or from any row stops rendering at that point. Rows
			// already added stay on screen and no message is shown to the user.
			e.printStackTrace();
		}
	}
	/**
	 * Appends one row per log entry to ll_list in array order without clearing the list first, so
	 * a second call adds to what is already there. An empty array adds nothing. A row lacking
	 * BusiType, BusiNo, BusiId or HandleDate makes getInt or getString throw, which ends the loop
	 * and leaves the earlier rows in place.
	 */
	private void showOnlineSaleLogs(JSONArray arr) throws JSONException {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_list);
		
		for(int i=0;i<arr.length();i++){
			// With a null parent the row is not attached here; it joins ll_list only through
			// addView at the end of the iteration.
			View v = getLayoutInflater().inflate(R.layout.item_order_online_sale_log, null);
			JSONObject log = arr.getJSONObject(i);
			
			// The name fields go through BusiUtil.getValue, whereas BusiType, BusiNo and BusiId
			// use getInt and getString, which throw when the key is absent.
			String busUserName = BusiUtil.getValue(log,"BusiUserName");
			String createUserName = BusiUtil.getValue(log,"CreateUserName");
			String clientName = BusiUtil.getValue(log,"ClientName");
			int busiType = log.getInt("BusiType");
			String storeBillNo = log.getString("BusiNo");
			// tag, desc and storeBillInfo start empty. Any case that leaves them untouched,
			// including a BusiType outside 0 to 12, therefore still yields a row with empty texts,
			// a hidden bill line and no arrow.
			String tag="";
			String desc = "";
			String storeBillInfo = "";
			String busiId = log.getString("BusiId");
			
			// Stays null for types 0 to 5; the null check after the switch decides whether the row
			// is clickable and shows its arrow.
			View.OnClickListener listener = null;
			switch (busiType) {
			// For type 0, a log that has an OrderPayNo key keeps all three texts empty, so only
			// the date shows. Without that key the row reads as an order placed by the client.
			case 0:
				if(!log.has("OrderPayNo")){
					tag = "下单";
					desc = String.format(Locale.CHINA, "客户%s在网店下单", clientName);
					storeBillInfo = "";
				}
				break;
			case 1:
				tag = "支付";
				desc = String.format(Locale.CHINA, "客户%s在网店支付", clientName);
				storeBillInfo = "";
				break;
			case 2:
				tag = "关闭";
				desc = String.format(Locale.CHINA, "客户%s取消了订单", clientName);
				storeBillInfo = "";
				break;
			case 3:
				// Type 3 inserts the close reason after passing it through replaceNullStr. The
				// refund line appears only when BusiNo is not empty; for example, BusiNo 123 gives
				// the refund text ending in 123.
				tag = "关闭";
				desc = String.format(Locale.CHINA, "由%s关闭了订单，关闭原因：%s", createUserName,
						StringUtil.replaceNullStr(BusiUtil.getValue(log, "CloseReason")));
				if(StringUtil.isStringNotEmpty(storeBillNo)){
					storeBillInfo = "货款已退回，流水号："+storeBillNo;
				}else{
					storeBillInfo = "";
				}
				break;
			case 4:
				// Type 4 sets the refund line only for a non-empty BusiNo. Otherwise it keeps the
				// initial empty string, which hides the line.
				if(StringUtil.isStringNotEmpty(storeBillNo)){
					storeBillInfo = "货款已退回，流水号："+storeBillNo;
				}
				tag = "关闭";
				desc = "支付超时，系统自动关闭订单";
				break;
			case 5:
				tag = "改价";
				desc = String.format(Locale.CHINA, "%s修改了订单价格", createUserName);
				storeBillInfo = "";
				break;
			case 6:
				// Types 6 to 12 are document events: the bill line is the document kind followed
				// by BusiNo, and the row opens the document whose id is BusiId. For example,
				// BusiNo S001 gives the sale label, two spaces, then S001.
				storeBillInfo = "销售单  " + storeBillNo;
				tag = "接单";
				desc = String.format(Locale.CHINA, "由%s操作接单，%s经手", createUserName,busUserName);
				// busiId is captured by each anonymous listener, so every row's click is bound to
				// that row's own id.
				listener = new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						// Each listener reports the click to the GrowingIO VdsAgent before
						// navigating.
						VdsAgent.onClick(this, v);
						openSaleDetail(busiId);
					}
				};
				break;
			case 7:
				storeBillInfo = "销售单  " + storeBillNo;
				tag = "取消接单";
				desc = String.format(Locale.CHINA, "%s作废销售单，订单状态变更为待接单", createUserName);
				listener = new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openSaleDetail(busiId);
					}
				};
				break;
			case 8:
				storeBillInfo = "出库单  " + storeBillNo;
				tag = "发货";
				desc = String.format(Locale.CHINA, "由%s操作发货，%s经手", createUserName,busUserName);
				listener = new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Outbound documents open only when the login's IO setting is on;
						// otherwise a short toast asks to turn it on and no request is made. The
						// setting is read at click time, not when the row was built.
						if(UserLoginInfo.getInstances().getIsOpenIO())
							openIOOutDetail(busiId);
						else
							AndroidUtil.showToastMessage(OrderOnlineSaleLogActivity.this,"请开启出入库后查看该单据",Toast.LENGTH_SHORT);
					}
				};
				break;
			case 9:
				storeBillInfo = "出库单  " + storeBillNo;
				tag = "取消发货";
				desc = String.format(Locale.CHINA, "%s作废出库单，订单状态变更为待发货", createUserName);
				listener = new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if(UserLoginInfo.getInstances().getIsOpenIO())
							openIOOutDetail(busiId);
						else
							AndroidUtil.showToastMessage(OrderOnlineSaleLogActivity.this,"请开启出入库后查看该单据",Toast.LENGTH_SHORT);
					}
				};
				break;
			case 10:
				// Types 10 and 11 link to the return detail, where BusiId is used as the ReturnId.
				storeBillInfo = "退货单  " + storeBillNo;
				tag = "退货";
				desc = String.format(Locale.CHINA, "由%s操作退货，%s经手", createUserName,busUserName);
				listener = new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openSaleReturnDetail(busiId);
					}
				};
				break;
			case 11:
				storeBillInfo = "退货单  " + storeBillNo;
				tag = "取消退货";
				desc = String.format(Locale.CHINA, "%s作废退货单", createUserName);
				listener = new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openSaleReturnDetail(busiId);
					}
				};
				break;
			case 12:
				// Type 12's tag depends on the IO setting at render time: with the setting on, the
				// row reads as taking the order only; with it off, as taking and shipping. Unlike
				// type 6, its bill label has no spaces before BusiNo.
				if(UserLoginInfo.getInstances().getIsOpenIO()){
					tag = "接单";
				}else{
					tag = "接单并发货";
				}
				
				storeBillInfo = "销售单" + storeBillNo;
				listener = new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openSaleDetail(busiId);
					}
				};
				desc = String.format(Locale.CHINA, "由%s操作接单，%s经手", createUserName,busUserName);
				break;
			}
			
			((TextView)v.findViewById(R.id.tv_flag)).setText(tag);
			((TextView)v.findViewById(R.id.tv_date)).setText(log.getString("HandleDate"));
			((TextView)v.findViewById(R.id.tv_info)).setText(desc);

			// The bill line is hidden when it is empty. Each row is freshly inflated, so no case
			// needs to set it back to visible.
			TextView storeBillInfoTv = (TextView)v.findViewById(R.id.tv_bill_info);
			storeBillInfoTv.setText(storeBillInfo);
			
			if(StringUtil.isStringEmpty(storeBillInfo)){
				storeBillInfoTv.setVisibility(View.GONE);
			}
			
			// Rows without a listener lose the right arrow and stay unclickable. Rows with one
			// become clickable as a whole.
			if(listener == null){
				v.findViewById(R.id.iv_right_arrow).setVisibility(View.GONE); 
			}else{
				v.setOnClickListener(listener);
			}
			
			ll.addView(v);
		}
		
	}
	
	/**
	 * Handed to JoyinWiseSensorEventListener in onCreate and bound to the looper of the thread
	 * that constructs the activity. A message whose what is 10 triggers shakeAction.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				case 10:
					// While the static IsOpenHelpPage flag is set, shakes are ignored and no
					// further help page is started.
					if(!BaseActivity.IsOpenHelpPage)
					shakeAction();
				break;
			}
		}
	};
	
	/**
	 * Opens SaleDetailActivity for saleId once permissions allow it. An admin opens it at once.
	 * Otherwise, when getBasePerm returns true for Perm_LookOtherBill, only a toast is shown. When
	 * it returns false, the sale is fetched and the current user's warehouse permission is checked
	 * against it before the detail opens. Every network failure ends in a toast and no navigation.
	 */
	private void openSaleDetail(final String saleId){
		if(UserLoginInfo.getInstances().getIsAdmin()) {
			Intent intent = new Intent(OrderOnlineSaleLogActivity.this,SaleDetailActivity.class);
			intent.putExtra("SaleId", saleId);
			startActivity(intent);
		} else {
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill))
				showToastMessage("对不起，您当前无权限查看他人单据");
			else {
				JSONObject json = new JSONObject();
				
				try {
					json.put("SaleId", saleId);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
        		// The first request fetches the sale so its warehouse data can be checked. An
        		// error here is reported with the view-others toast.
        		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                        APPUrl.URL_SaleAndStorage_Sale_QuerySaleById,json, new ResultCallBack() {
                                    
                            @Override
                            public void onError(JSONObject errorJson) {
                                showToastMessage("对不起，您当前无权限查看他人单据");
                            }

                            @Override
                            public void onSuccess(JSONObject resultJson) throws JSONException {
                            	// A fresh request body for the permission check, always carrying
                            	// the current UserId plus either WarehouseIds or WarehouseId.
                            	JSONObject json = new JSONObject();
                            	json.put("UserId", UserLoginInfo.getInstances().getUserId());
                            	// IsMultiWarehouse is read with 0 as the fallback, so only an
                            	// explicit 1 takes the multi-warehouse branch. In that branch the
                            	// SaleDetails array is sent as WarehouseIds in the form the server
                            	// returned it.
                            	if(BusiUtil.getValue(resultJson.getJSONObject("Data"), "IsMultiWarehouse", 0) == 1){
                            		json.put("WarehouseIds", resultJson.getJSONObject("Data").getJSONArray("SaleDetails"));
                            		
                            		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                                            APPUrl.URL_SaleOrder_isUserHasWarehousePerm,json, new ResultCallBack() {
                                                        
                                                @Override
                                                public void onError(JSONObject errorJson) {
                                                    showToastMessage("对不起，您当前无单据仓库权限");
                                                }

                                                @Override
                                                public void onSuccess(JSONObject resultJson) throws JSONException {
                                                	// Here the server answers with an array of entries,
                                                	// each holding a Perm flag, and the detail opens
                                                	// only if every Perm is true. The loop stops at the
                                                	// first false, and an empty array leaves isSuccess
                                                	// true, so the detail opens. For example, Perm
                                                	// values true, false, true stop at the second entry
                                                	// and show the warehouse toast.
                                                	JSONArray results = resultJson.getJSONArray("Data");
                                                	
                                                	boolean isSuccess = true;
                                                	for(int i = 0;i<results.length();i++){
                                                		JSONObject result = results.getJSONObject(i);
                                                		if(!result.getBoolean("Perm")){
                                                			isSuccess = false;
                                                			break;
                                                		}
                                                	}
                                                	
                                                	// The empty branch is the pass path; only the else
                                                	// returns early, before the intent is built.
                                                	if(isSuccess){
                                                	}else{
                                                        showToastMessage("对不起，您当前无单据仓库权限");
                                                        return;
                                                	}
                                                	
                                                	Intent intent = new Intent(OrderOnlineSaleLogActivity.this,SaleDetailActivity.class);
                    								intent.putExtra("SaleId", saleId);
                    								startActivity(intent);
                                                }
                                            });
                            	}else{
                            		// In the single-warehouse branch the sale's one WarehouseId is
                            		// sent, and the server's Data is read as a single boolean.
                            		json.put("WarehouseId",resultJson.getJSONObject("Data").getString("WarehouseId"));
                            		
                            		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                                            APPUrl.URL_SaleOrder_isUserHasWarehousePerm,json, new ResultCallBack() {
                                                        
                                                @Override
                                                public void onError(JSONObject errorJson) {
                                                    showToastMessage("对不起，您当前无单据仓库权限");
                                                }

                                                @Override
                                                public void onSuccess(JSONObject resultJson) throws JSONException {
                                                	// Data must be true to continue; false shows the
                                                	// warehouse toast and returns.
                                                	if(resultJson.getBoolean("Data")){
                                                	}else{
                                                        showToastMessage("对不起，您当前无单据仓库权限");
                                                        return;
                                                	}
                                                	
                                                	Intent intent = new Intent(OrderOnlineSaleLogActivity.this,SaleDetailActivity.class);
                                    				intent.putExtra("SaleId", saleId);
                                    				startActivity(intent);
                                                }
                                            });
                            	}
                            	
                            	
                            }
                        });
			}
		}
	}
	
	/**
	 * Follows the same steps as openSaleDetail for an outbound document keyed by IOId. The
	 * difference is that the fetched document is always read as having one WarehouseId, so there
	 * is a single boolean check. Both the fetch and the permission request report failure with the
	 * warehouse toast.
	 */
	private void openIOOutDetail(final String ioId){
		if(UserLoginInfo.getInstances().getIsAdmin()) {
			Intent intent = new Intent(OrderOnlineSaleLogActivity.this,IOOutDetailActivity.class);
			intent.putExtra("IOId", ioId);
			startActivity(intent);
		} else {
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill))
				showToastMessage("对不起，您当前无权限查看他人单据");
			else {
				JSONObject json = new JSONObject();
				
				try {
					json.put("IOId", ioId);
					// The detail fetch always asks for IOState "1" alongside the id.
					json.put("IOState", "1");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
        		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                        APPUrl.URL_IO_OUT_Detail,json, new ResultCallBack() {
                                    
                            @Override
                            public void onError(JSONObject errorJson) {
                                showToastMessage("对不起，您当前无单据仓库权限");
                            }

                            @Override
                            public void onSuccess(JSONObject resultJson) throws JSONException {
                            	// The permission body carries UserId and the WarehouseId taken
                            	// from the fetched outbound document's Data.
                            	JSONObject json = new JSONObject();
                            	json.put("UserId", UserLoginInfo.getInstances().getUserId());
                        		json.put("WarehouseId",resultJson.getJSONObject("Data").getString("WarehouseId"));
                        		
                        		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                                        APPUrl.URL_SaleOrder_isUserHasWarehousePerm,json, new ResultCallBack() {
                                                    
                                            @Override
                                            public void onError(JSONObject errorJson) {
                                                showToastMessage("对不起，您当前无单据仓库权限");
                                            }

                                            @Override
                                            public void onSuccess(JSONObject resultJson) throws JSONException {
                                            	// Data must be the boolean true to open
                                            	// IOOutDetailActivity with the same IOId; false
                                            	// shows the toast and stops.
                                            	if(resultJson.getBoolean("Data")){
                                            	}else{
                                                    showToastMessage("对不起，您当前无单据仓库权限");
                                                    return;
                                            	}
                                            	
                                            	Intent intent = new Intent(OrderOnlineSaleLogActivity.this,IOOutDetailActivity.class);
                                				intent.putExtra("IOId", ioId);
                                				startActivity(intent);
                                            }
                                        });
                            }
                        });
			}
		}
	}
	
	/**
	 * Mirrors openSaleDetail for a return document keyed by ReturnId. Admins open it directly, and
	 * the Perm_LookOtherBill check can stop it with a toast. Otherwise the return is fetched, and
	 * its warehouse or warehouses are checked for the current user before SaleReturnDetailActivity
	 * opens. Unlike the sale flow, a failed fetch shows the warehouse toast.
	 */
	private void openSaleReturnDetail(final String returnId){
		if(UserLoginInfo.getInstances().getIsAdmin()) {
			Intent intent = new Intent(OrderOnlineSaleLogActivity.this,SaleReturnDetailActivity.class);
			intent.putExtra("ReturnId", returnId);
			startActivity(intent);
		} else {
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill))
				showToastMessage("对不起，您当前无权限查看他人单据");
			else {
				JSONObject json = new JSONObject();
				
				try {
					json.put("ReturnId", returnId);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
        		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                        APPUrl.URL_SaleAndStorage_SaleReturn_QuerySaleReturnById,json, new ResultCallBack() {
                                    
                            @Override
                            public void onError(JSONObject errorJson) {
                                showToastMessage("对不起，您当前无单据仓库权限");
                            }

                            @Override
                            public void onSuccess(JSONObject resultJson) throws JSONException {
                            	JSONObject json = new JSONObject();
                            	json.put("UserId", UserLoginInfo.getInstances().getUserId());
                            	
                            	// As for sales, an IsMultiWarehouse of 1 sends the SaleDetails
                            	// array as WarehouseIds and expects an array of Perm entries back.
                            	if(BusiUtil.getValue(resultJson.getJSONObject("Data"), "IsMultiWarehouse", 0) == 1){
                            		json.put("WarehouseIds", resultJson.getJSONObject("Data").getJSONArray("SaleDetails"));
                            		
                            		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                                            APPUrl.URL_SaleOrder_isUserHasWarehousePerm,json, new ResultCallBack() {
                                                        
                                                @Override
                                                public void onError(JSONObject errorJson) {
                                                    showToastMessage("对不起，您当前无单据仓库权限");
                                                }

                                                @Override
                                                public void onSuccess(JSONObject resultJson) throws JSONException {
                                                	// Every entry must carry Perm true, and an empty
                                                	// array passes. A single false shows the toast and
                                                	// blocks navigation.
                                                	JSONArray results = resultJson.getJSONArray("Data");
                                                	
                                                	boolean isSuccess = true;
                                                	for(int i = 0;i<results.length();i++){
                                                		JSONObject result = results.getJSONObject(i);
                                                		if(!result.getBoolean("Perm")){
                                                			isSuccess = false;
                                                			break;
                                                		}
                                                	}
                                                	
                                                	if(isSuccess){
                                                	}else{
                                                        showToastMessage("对不起，您当前无单据仓库权限");
                                                        return;
                                                	}
                                                	
                                                	Intent intent = new Intent(OrderOnlineSaleLogActivity.this,SaleReturnDetailActivity.class);
                    								intent.putExtra("ReturnId", returnId);
                    								startActivity(intent);
                                                }
                                            });
                            	}else{
                            		// Otherwise the return's single WarehouseId is checked, and
                            		// Data comes back as one boolean.
                            		json.put("WarehouseId",resultJson.getJSONObject("Data").getString("WarehouseId"));
                            		
                            		AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(
                                            APPUrl.URL_SaleOrder_isUserHasWarehousePerm,json, new ResultCallBack() {
                                                        
                                                @Override
                                                public void onError(JSONObject errorJson) {
                                                    showToastMessage("对不起，您当前无单据仓库权限");
                                                }

                                                @Override
                                                public void onSuccess(JSONObject resultJson) throws JSONException {
                                                	if(resultJson.getBoolean("Data")){
                                                	}else{
                                                        showToastMessage("对不起，您当前无单据仓库权限");
                                                        return;
                                                	}
                                                	
                                                	Intent intent = new Intent(OrderOnlineSaleLogActivity.this,SaleReturnDetailActivity.class);
                                    				intent.putExtra("ReturnId", returnId);
                                    				startActivity(intent);
                                                }
                                            });
                            	}
                            	
                            }
                        });
			}
		}
	}
	
	/**
	 * Registers the shake listener for the default accelerometer at the normal rate each time the
	 * activity resumes. When sensorManager is null, shake detection is simply absent.
	 */
	@Override
    protected void onResume() { 
        super.onResume();
        if (sensorManager != null) {
            /*
             * 手机摇动事件监听
             */
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
	/**
	 * Removes the listener once the activity stops, so shake events no longer reach messageHandler
	 * until the next onResume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听服务
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	/**
     * 摇一摇事件
     */
    public void shakeAction()
    {
    	// Opens HelpPageActivity with the Online_Detail_Handle module id, using the inherited
    	// baseContext as the intent's context. It is started from this activity, so the help page
    	// opens on top of it.
    	Intent intent = new Intent();
        intent.setClass(baseContext,HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_Detail_Handle);
        startActivity(intent);
    }
}
