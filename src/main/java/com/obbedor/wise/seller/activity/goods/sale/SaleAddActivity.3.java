package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Selection;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating a sale: warehouse, client, sale user, account, discount, products scanned or
 * picked, and payment by barcode or QR code.
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener{

	private DropDownView warehouseView;//仓库选择
	
	private BusiContinueScanProductDialog continueScanDialog;
	private JSONObject extraJson;
	JSONObject saleJson;
	
	private String saleId;
	private String saleNo;
	String branchId;
	private String branchName;
	private String warehouseId;
	private String saleUserId;
	private String clientRank;
	private String accountId;
	private String accountType;
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	boolean isAccountPeriodQueried;
	private FormEditText otherAmtText;
	private FormEditText amountEdit;
	private DropDownView saleUserView;
	private boolean isWholesale;
	private String discountKeyPrefix;
	private DropDownView accountView;
	private JSONObject currentProduct;
	Timer timer;
	private FormEditText discountRate;
	private boolean isEmployee;
	private boolean isDiscountRate;
	private String currentUserId;
	private boolean hasScanned;
	AutoCompleteTextView clientAutoComplete;
	String historyDebt;

	private SelectPaymentPopup paymentPopup;//支付方式选择弹出框
	
	private boolean isBarCodePay;//是否为条码支付，false为二维码支付，true为条码支付
	private String saleOrderId;
	private int checkSalePriceState;
	private FormCanEditSaleSpinner clientSpinner;
	private boolean isOpenSn;
	private boolean canSelectBranch;

	SaleAndStorageBusiness saleBusiness;
	CommonBusiness commonBusiness;
	private SalePayBusiness salePayBusiness;
	private SharedPreferences payPreferences;//记录支付方式

	/**
	 * Opens the payment method popup over the dimmed screen. Every dismiss path puts the alpha
	 * back to 1.
	 */
	private void showPaymentPopup() {
		paymentPopup = new SelectPaymentPopup(baseAct, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				switch (v.getId()) {
					case R.id.iv_close:
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						break;
					case R.id.ll_bar://条码支付
						// Mobile payment needs the server to be reachable. Without it the popup
						// stays open and an alert is shown.
						if(JoyinWiseApplication.isServer_can_connection()){
							isBarCodePay = true;
							querySOBState();
							paymentPopup.dismiss();
							setBackgroundAlpha(1f);

							if(paymentPopup.getIsRemember()){
								payPreferences.edit().putBoolean("HasPayRecore",true).commit();
								// Type 2 means barcode pay and 1 means QR pay. The same encoding
								// is written again after a successful payment.
								payPreferences.edit().putInt("PayRecordType",isBarCodePay?2:1).commit();
							}
						}else{
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
						}
						break;
					case R.id.ll_qr://二维码支付
						if(JoyinWiseApplication.isServer_can_connection()){
							isBarCodePay = false;
							querySOBState();
							paymentPopup.dismiss();
							setBackgroundAlpha(1f);

							if(paymentPopup.getIsRemember()){
								payPreferences.edit().putBoolean("HasPayRecore",true).commit();
								payPreferences.edit().putInt("PayRecordType",isBarCodePay?2:1).commit();
							}
						}else{
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
						}
						break;
					case R.id.ll_remember://记住选择
						paymentPopup.rememberToggle();
						break;
					default:
						break;
				}
			}
		}, accountType, amountEdit.getText());
		// 显示窗口
		View mainView = findViewById(R.id.rl_main);
		// PopupWindow instances are shown through VdsAgent so the GrowingIO agent can track them.
		// Other types use their own showAtLocation.
		if (!(paymentPopup instanceof PopupWindow)) {
			paymentPopup.showAtLocation(mainView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10); // 设置layout在PopupWindow中显示的位置
		} else {
			VdsAgent.showAtLocation((PopupWindow) paymentPopup, mainView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		}
		setBackgroundAlpha(0.5f);
	}

	/**
	 * 获取默认打印设备
	 */
	private void loadDefaultPrintDevice(){
		// A JSONException is swallowed, so the screen carries on without a default print device.
		try {
			saleBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {
		}
	}

	private void openSaleList(){
		// listData is static and shared by every instance, so it is emptied before leaving for the
		// sale list. Otherwise this sale's items would still be there the next time the screen
		// opens.
		listData.clear();
		Intent intent = new Intent();
		intent.setAction(WiseActions.SaleList_Action);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		// hasScanned is cleared on every result and set again only when a scan returns product
		// data (12/20).
		hasScanned = false;
		if(requestCode == 9 && resultCode == 999){
			String sacn_result = data.getStringExtra("SCAN_RESULT");
			if(StringUtil.isStringNotEmpty(sacn_result)){
				try {
					isOpenSn = true;
					findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);
					// The displayed amount is converted to an integer string before it is sent for
					// signing.
					String payamount = StringUtil.parsePayAmountToIntStr(amountEdit.getText());
					// Account type "1" is sent as alipay and every other type as wxpay.
					String paytpe = "1".equals(accountType)?"alipay":"wxpay";
					String qrtype = "1";
					salePayBusiness.barCodeSign(JoyinWiseApplication.sale_pay_url,payamount,saleId,paytpe, qrtype,sacn_result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
				backReload(false);
			}
		}else if(requestCode == 90){
			// Request 90 ends this screen whatever the result.
			finish();
		}else{
			/*条码、二维码支付完成后返回*/
			if(resultCode == 1002){
				this.refreshProductView();
				return;
			}

			//调用扫一扫支付完成后返回
			if(9 == requestCode && 99 == resultCode){
				int codeType = data.getIntExtra("CodeType",0);

				if(2 == codeType){//条码支付
					Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");

					intent.putExtra("AccountType",accountType);
					intent.putExtra("SaleId",saleId);

					startActivityForResult(intent, 9);
				}else if(1 == codeType){//二维码支付
					Intent intent = new Intent();

					intent.setAction(WiseActions.SalePayCode_Action);
					intent.putExtra("SaleId",saleId);
					intent.putExtra("AccountType", accountType);
					intent.putExtra("BusinessType", "1");
					intent.putExtra("Amount", amountEdit.getText());

					startActivityForResult(intent, 9);
				}else{
					// Any CodeType other than 1 or 2, including the default 0 when the extra is
					// absent, is treated as a finished payment. A missing IsPaySuccess counts as a
					// failure.
					boolean isPaySuccess = data.hasExtra("IsPaySuccess")?data.getBooleanExtra("IsPaySuccess", false):false;

					if(isPaySuccess){
						try {
							saleBusiness.updateSalePayState(saleId,data.getStringExtra("TradeNo"),data.getStringExtra("TradeTime"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AndroidUtil.showToastMessage(baseContext, "支付成功", 1);
						/*设置支付方式选择状态*/
						if((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null){
							payPreferences.edit().putBoolean("HasPayRecore",true).commit();
							payPreferences.edit().putInt("PayRecordType",isBarCodePay?2:1).commit();
						}
					}else{
						AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
					}

					backReload(isPaySuccess);
				}
			}
		}

		/*选择商品完成后返回*/
		if(((4 == requestCode) && 1 == resultCode) || (requestCode == 150 && resultCode != 1)){
			refreshProductView();
		}else if((requestCode == 1000 && resultCode == 1)){
			refreshProductView();
		}else if(221==resultCode){
			refreshProductView();
		}else{
			if(requestCode == 150 && resultCode == 1){
				finish();
				this.timer.cancel();
			}else if(requestCode == 151){
				if(2 == resultCode)
					this.finish();
				else
					refreshProductView();
			}

			/*扫一扫商品完成后返回*/
			if(data != null){
				/*扫一扫返回*/
				if(requestCode == 12 && resultCode == 20){
					hasScanned = true;
					String selected = "";
					if(data.hasExtra("HasSelectedProductBySerialList")){
						try {
							selected = data.getStringExtra("HasSelectedProductBySerialList");
							if(StringUtil.isStringNotEmpty(selected)){
								loadProductList(new JSONArray(selected));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					String product = data.getStringExtra("ProInfo");
					String barCode = data.getStringExtra("BarCode");
					// The dialog is created once and reused for later scans. The button listeners
					// below are set again on each scan, and each set replaces the previous
					// listener.
					if(continueScanDialog == null){
						continueScanDialog = BusiContinueScanProductDialog.createDialog(SaleAddActivity.this);
						continueScanDialog.initAllViews(checkSalePriceState,false,false);
					}

					if(StringUtil.isStringNotEmpty(product)){
						try {
							currentProduct = new JSONObject(product);
							continueScanDialog.setAllText(currentProduct, isWholesale, barCode, "", "", clientRank);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					/*扫描连续完成 并确定*/
					Button btnContinue = (Button) continueScanDialog.findViewById(R.id.btn_continue_scan);
					btnContinue.setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Continuing needs both the sale header and the item to be valid.
							// After the item is committed, the scan screen opens again on request
							// 12, so this handler runs once more for the next product.
							if(validateSaleInput() && validateItem(true)){
								commitCurrentProduct();
								continueScanDialog.dismiss();

								// When IsOpenIO is 0, the guided scan screen for the not-opened
								// warehouse module is used instead. It gets extra flags for sale
								// type and price checking.
								if(IsOpenIO != 0){
									Intent intent = new Intent(WiseActions.Scan_Action);
									intent.putExtra("IsBusiContinuousScan",true);
									intent.putExtra("WarehouseId",warehouseId);
									intent.putExtra("BillType",1);
									intent.putExtra("SaleType",isWholesale?0:1);
									intent.putExtra("ContactName",clientSpinner.getText());
									startActivityForResult(intent, 12);
								}else{
									//未开启模块引导扫描
									Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
									intent.putExtra("IsBusiContinuousScan",true);
									intent.putExtra("IsNoWarehouseScan",true);
									intent.putExtra("isSaleType",isWholesale);
									intent.putExtra("IsCheckSalePrice",checkSalePriceState);
									intent.putExtra("WarehouseId",warehouseId);
									intent.putExtra("BillType",1);
									intent.putExtra("SaleType",isWholesale?0:1);//当前状态（批发或零售）
									intent.putExtra("ContactName", clientSpinner.getText());
									startActivityForResult(intent, 12);
								}
							}
						}
					});

					/*扫描连续完成 不继续扫描*/
					Button btnDone = (Button) continueScanDialog.findViewById(R.id.btn_done);
					btnDone.setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Finishing the scan checks only the item, with false, not the sale
							// header.
							if(validateItem(false)){
								commitCurrentProduct();
								continueScanDialog.dismiss();
							}
						}
					});
					/*启用SN码 进入选择SN码界面*/
					Button snBtn = (Button) continueScanDialog.findViewById(R.id.sn_btn);
					snBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent1 = new Intent();
							intent1.setAction(WiseActions.SelectSn_Action);
							String curstr = BusiUtil.getValue(currentProduct,MerchandiseListAdapter.PARAM_CurStoreCount);
							String proid = BusiUtil.getValue(currentProduct,MerchandiseListAdapter.PARAM_ProductId);
							intent1.putExtra("CurStoreCount",curstr);
							intent1.putExtra("ProductId",proid);
							intent1.putExtra("UnitName",BusiUtil.getValue(currentProduct,SaleModifyDataAdapter.PARAM_UnitName));
							intent1.putExtra("classType","addSaleScanProduct");
							intent1.putExtra("WarehouseId",warehouseId);
							// Serial numbers already picked for this product on other lines are
							// passed along so they cannot be picked twice.
							JSONArray otherSelectedSnAry = filterSn(proid,null);
							if(otherSelectedSnAry != null ){
								intent1.putExtra("OtherSelectedSn",otherSelectedSnAry.toString());
							}
							if(currentProduct.has("SNList")){
								try {
									JSONArray snArray = currentProduct.getJSONArray("SNList");
									if(snArray != null)
										intent1.putExtra("SNList",snArray.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							startActivityForResult(intent1, 21);
						}
					});

					continueScanDialog.show();
				}else if(requestCode == 12 && resultCode == 21){//扫一扫续页 返回扫描的序列号代表的商品
					String selected ="";
					try {
						selected = data.getStringExtra("HasSelectedProductBySerialList");
						if(StringUtil.isStringNotEmpty(selected)){
							loadProductList(new JSONArray(selected));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(1 == requestCode){
					/*选择仓库返回*/
					String oldWarehouseId = warehouseId;
					
					warehouseId = data.getStringExtra("Id");
					if(StringUtil.isStringNotEmpty(saleOrderId)){
						try {
							extraJson.put("WarehouseId",warehouseId);
							saleBusiness.queryProductStockByWarehouseId(extraJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					branchName = data.getStringExtra("BranchName");
					clientAutoComplete.setFocusable(true);
					clientAutoComplete.setFocusableInTouchMode(true);
					clientSpinner.setWarehouseId(warehouseId);
					//如果网点改变显示网点，并清空经手人
					warehouseView.setText(BusiUtil.getNowVersionStr(branchName, data.getStringExtra("Name")),true);

					SharedPreferences preferences = getSharedPreferences(
							APPConstants.SharedPreferences_URL, 0);
					FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
					String oldbranchId = data.getStringExtra("BranchId");
					ImageView priceDiscountImg = (ImageView) findViewById(R.id.discount_type_img);
					// This comparison must run before branchId is overwritten further down. The
					// discount mode is stored per user and branch under discountKeyPrefix +
					// currentUserId + branchId. If the key is missing, the mode falls back to rate
					// with 100. Rate mode resets the field to 100 and amount mode resets it to
					// 0.00.
					if(!oldbranchId.equals(branchId)){
						if(preferences.contains(discountKeyPrefix + currentUserId + oldbranchId)){
							isDiscountRate = preferences.getBoolean(discountKeyPrefix + currentUserId + oldbranchId,true);
							if(isDiscountRate){//折扣率
								priceDiscountImg.setImageResource(R.drawable.icon_discount_rate);
								discountRate.setLabel("折扣率（%）");
								discountRate.setText("100");
							}else{//折扣额
								priceDiscountImg.setImageResource(R.drawable.icon_discount_amt);
								discountRate.setLabel("折扣额（元）");
								discountRate.setText("0.00");
							}
						}else{
							priceDiscountImg.setImageResource(R.drawable.icon_discount_rate);
							discountRate.setLabel("折扣率（%）");
							discountRate.setText("100");
						}
					}

					if(!branchId.equals(data.getStringExtra("BranchId"))){
						branchId = data.getStringExtra("BranchId");
						// A sale user from another branch cannot be kept, so the field is cleared.
						// For the login branch it defaults to the logged-in user, with the （员工）
						// suffix except when product type is 2.
						if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())){//判断是否为本网点
							saleUserView.setText("","");
						}else{
							String userName = UserLoginInfo.getInstances().getUserName();
							if(2 != BusiUtil.getProductType())
								saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
										userName+"（员工）");
							else{
								saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
										userName);
							}
						}
						// The customer list is reloaded only for a system branch with product type
						// 1.
						if(UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()){
							try {
								saleBusiness.queryCustomerList(branchId,"");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// This reads the value after the branch logic above, which may have just
					// cleared the sale user.
					saleUserId = saleUserView.getSelectValue();
					
					if(StringUtil.isStringNotEmpty(saleOrderId)){
						// The permission query runs only for a sale with saleOrderId, a changed
						// warehouse, and a chosen sale user.
						if(!oldWarehouseId.equals(warehouseId) &&
								StringUtil.isStringNotEmpty(saleUserId)){
							SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
							try {
								saleOrderBusiness.isUserHasWarehousePerm(saleUserId, warehouseId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// An empty BranchId extra falls back to the logged-in user's branch.
					clientSpinner.setBranchId(StringUtil.isStringEmpty(data.getStringExtra("BranchId")) ?
							UserLoginInfo.getInstances().getBranchId():data.getStringExtra("BranchId"));
					clientSpinner.setIsSelectContact(true);
					if(canSelectBranch){
						try {
							saleBusiness.querySystemAllDefault(branchId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else if(10 == requestCode){
					/*选择客户返回*/
					if(resultCode == 2){
						if(data.getBooleanExtra("IsFromSearchButton", false)){
							// This runs 100 ms later instead of right away. The text is set again
							// and the caret moved to the end afterwards, because setText moves the
							// caret.
							clientSpinner.postDelayed(new Runnable(){
								@Override
								public void run() {
									clientSpinner.getValueView().requestFocus();
									Selection.setSelection(clientSpinner.getValueView().getText(),
											clientSpinner.getValueView().getText().toString().length());
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputManager.showSoftInput(clientSpinner.getValueView() , InputMethodManager.SHOW_FORCED);
									clientSpinner.setText(clientSpinner.getText());
									Selection.setSelection(clientSpinner.getValueView().getText(),
											clientSpinner.getText().length());
								}
							}, 100);
						}
					}else if(data.hasExtra("RelateId")){
						clientSpinner.setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
						String clientTemp = clientSpinner.getText();
						try {
							commonBusiness.queryIsOverdueByClientName(clientTemp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String clientlink = data.getStringExtra("ClientLink");
						String clienttel = data.getStringExtra("ClientTel");
						String sendAdress = data.getStringExtra("ReceAddress");
						if(data.hasExtra("ClientRank"))
							clientRank = data.getStringExtra("ClientRank");
						FormEditText linkMan = (FormEditText) findViewById(R.id.link_man);
						FormEditText linkTel = (FormEditText) findViewById(R.id.link_tel);
						FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
						// Delivery address input is limited to 100 characters.
						sendAddress.setMaxLength(100);

						linkMan.setText(clientlink);
						linkTel.setText(clienttel);
						sendAddress.setText(sendAdress);


						if(data.getBooleanExtra("IsFromSearchButton", false)){
							clientSpinner.postDelayed(new Runnable(){
								@Override
								public void run() {
									clientSpinner.getValueView().requestFocus();
									Selection.setSelection(clientSpinner.getValueView().getText(),
											clientSpinner.getText().toString().length());
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputManager.showSoftInput(clientSpinner.getValueView() , InputMethodManager.SHOW_FORCED);
								}
							}, 100);
						}
					}
				}else if(2 == requestCode){
					//如果是微信或支付宝账户重算折扣率
					accountId = data.getStringExtra("Id");
					accountType = data.getStringExtra("AccountType");
					accountView.setText(accountId, data.getStringExtra("Name"));

					// Only account types "1" and "2" recompute the paid amount. Other accounts go
					// through setState(true, true) on the amount field.
					if("1".equals(accountType) || "2".equals(accountType)){
						refreshPaidAmount();
					}else{
						amountEdit.setState(true, true);
					}

				}else if(3 == requestCode){
					saleUserId = data.getStringExtra("Id");
					// A missing IsEmployee extra counts as employee. The suffix is （员工） or （导购员）,
					// except for product type 2, which shows the bare name.
					isEmployee = data.getBooleanExtra("IsEmployee", true);
					String userName = data.getStringExtra("Name");
					if(2 != BusiUtil.getProductType())
						saleUserView.setText(saleUserId,isEmployee?
							userName+"（员工）":userName+"（导购员）");
					else
						saleUserView.setText(saleUserId,userName);
				}else if(21==requestCode && resultCode == 1){
					if(data!=null && data.hasExtra("SNList")){
						String snListStr = data.getStringExtra("SNList");
						JSONArray snArr = null;
						if(StringUtil.isStringNotEmpty(snListStr)){
							try {
								snArr = new JSONArray(snListStr);
								currentProduct.put("SNList",snArr);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// The scan dialog's count follows the number of serial numbers picked. An
						// empty list leaves the count unchanged.
						if(snArr!=null && snArr.length()!=0)
							continueScanDialog.setCount(""+snArr.length());
					}
				}
			}
		}
	}

}
