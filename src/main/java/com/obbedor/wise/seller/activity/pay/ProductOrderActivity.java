/*
 * Order confirmation screen: it fills its form and a list of product item views from the launching
 * intent, and its button opens PayTypeSelectActivity for a result. The returned result code picks
 * Alipay (1) or WeChat Pay (2) and sends a sign request for the order through the matching
 * business object. The server reply comes back in handle(), and a STATUS of "1" starts the chosen
 * payment. Alipay runs on a worker thread and posts its result to payHandler. A "9000" status
 * clears the saved login entry and logs the user out.
 */
package com.obbedor.wise.seller.activity.pay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.AliPaySignBusiness;
import com.obbedor.wise.seller.business.WinxinPaySignBusiness;
import com.obbedor.wise.seller.views.ProductItemView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductOrderActivity extends BaseActivity {
	
	private AliPaySignBusiness aliPayBusiness;
	
	private WinxinPaySignBusiness weixinPayBusiness;
	
	private FormEditText contactNameInput;
	
	private LinearLayout itemsContainer;
	
	private FormEditText endDateInput;
	
	private FormEditText orderNoInput;
	
	private TextView allMoneyView;
	
	private String proYears;
	
	private String proSum;
	
	private String userId;
	
	private String userNum;
	
	private String orderNo;
	
	private String userName;

	private String endTime;
	
	private Button alipayButton;
	
	/**
	 * Set when a sign request is sent and cleared in handle after a response, so repeated
	 * selections while a request is pending send nothing.
	 */
	private boolean payInProgress = false;
	
	private IWXAPI wxApi;
	
	/**
	 * Holds the server's WeChat sign response, which sendWeixinPayRequest reads field by field.
	 */
	private JSONObject weixinPayData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		mustLogin = false;

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.product_order);
		
		init();
		
		weixinPayBusiness = new WinxinPaySignBusiness(this);
		
		aliPayBusiness = new AliPaySignBusiness(this);
	}

	public void init(){
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("购买确认");
		
		// Created and registered with the app id from resources before any PayReq is sent through
		// it.
		wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
		wxApi.registerApp(getString(R.string.wx_app_id));
		
		contactNameInput = (FormEditText) findViewById(R.id.contact_name);
		
		itemsContainer = (LinearLayout)findViewById(R.id.p_items);
		
		endDateInput = (FormEditText) findViewById(R.id.end_date);
		
		orderNoInput = (FormEditText) findViewById(R.id.order_no);
		
		allMoneyView = (TextView)findViewById(R.id.all_money);
		
		// The extras are read under these exact keys, "order_No" and "endtime" included. proSum is
		// shown as the total and is also passed as the amount to both sign calls.
		userName = getIntent().getStringExtra("userName");
		
		proYears = getIntent().getStringExtra("proYears");
		
		proSum = getIntent().getStringExtra("proSum");
		
		userNum = getIntent().getStringExtra("userNum");
		
		orderNo = getIntent().getStringExtra("order_No");
		
		endTime = getIntent().getStringExtra("endtime");
		
		userId = UserLoginInfo.getInstances().getUserId();
		
		String piListStr = getIntent().getStringExtra("piList");
		
		contactNameInput.setText(userName);
		
		allMoneyView.setText(proSum);
		
		endDateInput.setText(endTime);
		
		orderNoInput.setText(orderNo);
		
		alipayButton = (Button)findViewById(R.id.alipay_order);
		alipayButton.setOnClickListener((view) -> {
			openPayTypeSelect(view);
		});
		
		// piList is a JSON array of objects with name, type, startData, endDate and price. A
		// missing key or bad JSON stops the loop and is only logged, and views already added stay.
		try {
			JSONArray piListJsonArr = new JSONArray(piListStr);
			for(int i=0;i<piListJsonArr.length();i++){
				JSONObject tmpItem = piListJsonArr.getJSONObject(i);
				ProductItemView pItemView = new ProductItemView(this);
				
				View viewItem = pItemView.initView(
						tmpItem.getString("name"), 
						tmpItem.getString("type"), 
						tmpItem.getString("startData"), 
						tmpItem.getString("endDate"), 
						tmpItem.getString("price"), 
						false);
				
				itemsContainer.addView(viewItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void openPayTypeSelect(View view){
		Intent it = new Intent();
		it.setClass(baseContext, PayTypeSelectActivity.class);
		// Request code 0 is the one onActivityResult matches. The picker's result code, not an
		// extra, carries the chosen pay type.
		this.startActivityForResult(it, 0);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
        switch (requestCode) { 
        case 0:
        	//选择支付方式返回
        	this.onPayTypeSelected(resultCode);
        	break;
        default: 
       		break; 
        } 
	}
	
	//选择支付方式处理
	private void onPayTypeSelected(int result){
		// 支付宝：1， 微信：2
		if(1 == result){
			if(!payInProgress){
				payInProgress = true;	
				
				// The order name and description are built the same way for both pay types. They
				// are sent with userId, orderNo and proSum to the order_url sign endpoint.
				String orderName = "["+getString(R.string.app_name)+"]"+userNum+"用户*"+proYears+"年";
				
				String productDesc = userName + " 用户" +userNum+"用户*"+proYears+"年 " 
							+ " 产品使用缴费";
				
				try {
					aliPayBusiness.sign(getString(R.string.order_url), 
							userId, orderNo, orderName, productDesc, proSum);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(2 == result){
			if(!payInProgress){
				payInProgress = true;	
				
				String orderName = "["+getString(R.string.app_name)+"]"+userNum+"用户*"+proYears+"年";
				
				String productDesc = userName + " 用户" +userNum+"用户*"+proYears+"年 " 
							+ " 产品使用缴费";
				
				try {
					// Unlike the Alipay request, the WeChat request also sends the app_type
					// resource string.
					weixinPayBusiness.sign(getString(R.string.order_url), 
							userId, orderNo, orderName, productDesc, proSum, 
							getString(R.string.app_type));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void handle(Object msg, MessageType msgType) {
		try{
			if(msg instanceof BusinessData){
				BusinessData bData = (BusinessData)msg;
				// Both actions treat STATUS "1" as success and show MSG only when STATUS is
				// absent, so any other STATUS value shows nothing.
				JSONObject jData = (JSONObject)bData.getData();
				
				if(bData.getActionName().equals(AliPaySignBusiness.ACT_AliPay)){
					if(jData.has("STATUS")){
						if("1".equals(jData.getString("STATUS"))){
							String signData = jData.getString("signData");
							String sign = jData.getString("sign");
							startAliPay(signData, sign);
						}
					}else{
						alert(jData.getString("MSG"));
					}
				}else if(bData.getActionName().equals(WinxinPaySignBusiness.ACT_WeixinPay)){
					if(jData.has("STATUS")){
						if("1".equals(jData.getString("STATUS"))){
							weixinPayData = jData;
							sendWeixinPayRequest();
						}
					}else{
						alert(jData.getString("MSG"));
					}
				}
				
				// Reached after either branch completes without an exception, so the user can pick
				// a pay type again.
				payInProgress = false;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	//微信支付请求
	private void sendWeixinPayRequest() throws JSONException{
		// Server fields are copied one-to-one into the SDK request. A missing field throws
		// JSONException, which handle catches and logs.
		PayReq request = new PayReq();
		request.appId = weixinPayData.getString("appid");
		request.partnerId = weixinPayData.getString("partnerid");
		request.prepayId= weixinPayData.getString("prepayid");
		request.nonceStr= weixinPayData.getString("noncestr");
		request.timeStamp= weixinPayData.getString("timestamp");
		request.packageValue= weixinPayData.getString("package");
		request.sign= weixinPayData.getString("sign");
		request.extData = "app data";
		
		wxApi.sendReq(request);
		
		BaseActivity.baseAct.sendMessageToActivity("正在支付...",MessageType.SHOW_PROGRESS_BAR);
	}
	
	private void startAliPay(String signData, String sign){
		try {
			// Produces signData&sign="<sign>"&sign_type="RSA". The sign is URL-encoded as UTF-8,
			// so characters such as '+', '/' and '=' are percent-escaped.
			String orderParam = signData + "&sign=" + "\"" + URLEncoder.encode(sign, "UTF-8") + "\"" + "&" + getSignType();
			// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and
			// reports back through payHandler.
			Runnable payRunnable = () -> {
				executeAliPay(orderParam);
			};
			new Thread(payRunnable).start();
			BaseActivity.baseAct.sendMessageToActivity("正在支付...",MessageType.SHOW_PROGRESS_BAR);
		} catch (Exception e) {
			// A failure while building the string or starting the thread shows a toast. Exceptions
			// inside the worker thread are not caught here.
			Toast.makeText(this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void executeAliPay(String orderParam){
		// Runs on the worker thread and posts the raw result string with what = 1, the only code
		// payHandler acts on.
		PayTask alipay = new PayTask(baseAct);
		String result = alipay.pay(orderParam);
		
		Message msg = new Message();
		msg.what = 1;
		msg.obj = result;
		this.payHandler.sendMessage(msg);
	}
	
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}
	
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main thread's looper and its dialogs are shown there.
	 */
	private Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strObj = (String) msg.obj;
				switch (msg.what) {
                case 1: {
                	BaseActivity.baseAct.sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
                	String resultStatus = "", memo = "";
					try {
						// Quotes become apostrophes, braces become double quotes and semicolons
						// become commas. For example, resultStatus={9000};memo={} becomes
						// {resultStatus="9000",memo=""}, which Android's org.json accepts with '='
						// as the key separator.
						strObj = "{" + strObj.replace("\"","'").replace("{","\"")
								.replace(";",",").replace("}","\"") + "}";
						JSONObject payResult = new JSONObject(strObj);
						resultStatus = payResult.getString("resultStatus");
						memo = payResult.getString("memo");
						Log.d("TAG", "DD:"+payResult.toString());
						// On "9000", the dialog's callback removes the saved login entry keyed by
						// the login name (putString with null removes the key), clears the
						// local-data flag and logs out.
						if(resultStatus.equals("9000")){
							alert("支付缴费成功，请重新登录",(dialong,which)->{
								SharedPreferences pref = baseAct
										.getSharedPreferences(
												APPConstants.SP_USERLOGIN_URL,
												Context.MODE_PRIVATE);
								String cPhone = UserLoginInfo.getInstances()
										.getUserLoginName();
								pref.edit().putString(cPhone, null).apply();
								
								JoyinWiseApplication.setHasLoalUserData(false);
								logout(false);
							});
						}else{
							alert("支付失败。"+memo);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A parse failure also reports failure, and memo may still be empty.
						alert("支付失败。"+memo);
					}
					break;
                }
                default:
                        break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
