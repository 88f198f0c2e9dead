package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 多仓库销售开单
public class SaleAddForMultiWarehouseActivity extends BaseActivity
		implements View.OnClickListener{

	CommonBusiness commonBusiness;
	boolean isLoaded;
	boolean isEdited;
	JSONObject saleJson;
	/**
	 * The list is static and shared by every instance, so it is cleared when leaving the screen.
	 */
	public static List<Map<String,Object>> listData = 
			new ArrayList<Map<String,Object>>();

	private FormCanEditSaleSpinner clientSpinner;
	
	private double discountAmount;
	private int payModeIndex;
	
	private TitleBarView titleBar;
	private FormEditText amountInput;
	private FormEditText receiveAmtEdit;
	private FormEditText billNoView;
	private FormEditText otherAmtView;
	private DropDownView warehouseDropDown;
	private DropDownView accountDropDown;
	
	private JSONArray warehouseList;
	private String clientId;
	private String clientName;
	private String selectedValueE;
	private boolean isCheckSalePrice;
	private String clientName2;
	private String clientRank;
	
    private boolean isDiscountAmountMode;
    private boolean isDiscountRate;
    private boolean isDiscountListening;//是否监听折扣输入变化
    private boolean isRealPayChanged;
    private boolean isSaleType;
    
    private String accountType;
    private SelectPaymentPopup paymentPopup;
    
    private double depositAmt;
    
    private boolean autoCompleteReceAmt;
    
    private boolean discountEnabled;
    private boolean isBackCalculated;
    private boolean isDiscountEditing;
    
    public void calculateMoney(){
		Double totalMoney = 0.0;
		Double priceMoney = 0.0;
		for(int i=0;i<listData.size();i++){
			Map<String, Object> inOutDetailList = listData.get(i);
			String price = String.valueOf(inOutDetailList.get(SaleModifyDataAdapter.PARAM_SaleAmt));
			String taxRate = String.valueOf(inOutDetailList.get(SaleModifyDataAdapter.PARAM_TaxRate));
			
			// Each row adds its SaleAmt plus tax on it, so SaleAmt 100 at TaxRate 13 adds 113 to
			// totalMoney and 100 to priceMoney.
			totalMoney+=
					(StringUtil.strToDouble(price)+StringUtil.strToDouble(price)*
					StringUtil.strToDouble(taxRate)/100);
			priceMoney+=StringUtil.strToDouble(price);
	    }
		// clientId holds the tax-inclusive total and selectedValueE the pre-tax total, both as
		// money strings; calculateShouldPay reads both, so they must be set before calculate runs.
		clientId = StringUtil.parseMoneyEdit(totalMoney+"", MoneyDecimalDigits);
		selectedValueE = StringUtil.parseMoneyEdit(priceMoney+"", MoneyDecimalDigits);
		
		((FormEditText)findViewById(R.id.saleAmt)).setText(selectedValueE);
		refreshRateAmount();
		calculate();
	}
	
	public void calculate(){
	    calculateShouldPay();
		calculateReceive();
	}

	private void calculateShouldPay() {

		String discountAmtStr = ((FormEditText)findViewById(R.id.discountRate)).getText();
		Double realPay = 0.0;
		
		// In rate mode the field is a percentage of the tax-inclusive total: 90 on 200 gives 180.
		if(isDiscountRate){//录入折扣率
			realPay = StringUtil.strToDouble(discountAmtStr) * StringUtil.strToDouble(clientId)/100;
		}else{
			double discountRate;
			if(StringUtil.strToDouble(selectedValueE) != 0){
			    // The first pass without editing only switches to amount mode, and the field is
			    // then read as a discount amount.
			    if(!isDiscountAmountMode && !isDiscountEditing){
			        isDiscountAmountMode = true;
			    }else if(isBackCalculated && !isDiscountEditing){//销后录入折扣金额的反算
                    // Rebuild the discount amount from the rows: an unchanged count adds DisAmt, a
                    // raised count adds DisAmt, and a lowered count adds SingleDisAmt times
                    // min(count, OriginalNoReturnCount), e.g. 2 x min(3, 5) = 6.
                    int totalCount = 0;
                    double totalAmt = 0;
                    boolean zeroPrice = false;
                    for(Map<String, Object> map:listData){
                        // SaleCount must parse as a number, and OriginalCount,
                        // OriginalNoReturnCount, SingleDisAmt and DisAmt must be stored as Double,
                        // or these casts throw.
                        double count = Double.parseDouble(map.get("SaleCount").toString());
                        totalCount +=count;
                        double countOriginal = (Double) map.get("OriginalCount");
                        if(count != countOriginal){
                            if(count < countOriginal){
                                double countNoReturn = (Double) map.get("OriginalNoReturnCount");
                                double singleAmt = (Double) map.get("SingleDisAmt");
                                totalAmt = StringUtil.add(totalAmt, StringUtil.mul(singleAmt, Math.min(count, countNoReturn)));
                                zeroPrice = true;
                            }else{
                                totalAmt = StringUtil.add(totalAmt, (Double) map.get("DisAmt"));
                                zeroPrice = true;
                            }
                        }else{
                            totalAmt = StringUtil.add(totalAmt, (Double) map.get("DisAmt"));
                        }
                    }                   
                    // When no row count changed and payModeIndex equals the summed counts, the
                    // stored discountAmount is used instead of the row sum.
                    if(!zeroPrice && payModeIndex == totalCount){
                        totalAmt = discountAmount;
                    }
                    double discountAmt = totalAmt;
                    
                    discountAmtStr = DoubleUtil.getPriceStr(discountAmt,UserLoginInfo.getInstances().getPriceDecimalDigits());
                    // Discount listening is off while the back-calculated amount is written into
                    // the field, then turned back on.
                    isDiscountListening = false;
                    ((FormEditText)findViewById(R.id.discountRate)).setText(discountAmtStr);
                    isDiscountListening = true;
			    }
				// Rate is (pre-tax total - discount) / pre-tax total and is applied to the
				// tax-inclusive total: 200 pre-tax with discount 20 gives 0.9, so a 226 total
				// becomes 203.4.
				discountRate = StringUtil.div(StringUtil.sub(StringUtil.strToDouble(selectedValueE).doubleValue(), 
                    StringUtil.strToDouble(discountAmtStr).doubleValue()),
                    StringUtil.strToDouble(selectedValueE).doubleValue());
			}else{
			    // A zero pre-tax total means no discount, which also avoids dividing by zero.
			    discountRate = 1;
			}
			// A discount above the total, or a negative one, clears the field and falls back to no
			// discount.
			if(discountRate > 1 || discountRate < 0){
				((FormEditText)findViewById(R.id.discountRate)).setText("0.00");
				showToastMessage("折扣额不能大于合计金额");
				discountRate = 1;
			}
			realPay = StringUtil.mul(StringUtil.strToDouble(clientId), discountRate);
		}
		
		// Other charges are added after the discount, so they are never discounted.
		String payStr = StringUtil.parseMoneyEdit(
		        (realPay + StringUtil.strToDouble(otherAmtView.getText()))+"", MoneyDecimalDigits);
		
		// With odd processing on, the payable shows the kept part and the fraction field shows the
		// remainder.
		if(UserLoginInfo.getInstances().getOddProcess() != 0){
			String[] fractionPayStr = splitOddAmount(payStr);
			FormEditText editText = (FormEditText) findViewById(R.id.fet_fraction_amt);
			editText.setText(fractionPayStr[1]);
			editText.setVisibility(View.VISIBLE);
			amountInput.setText(fractionPayStr[0]);

			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(fractionPayStr[0]);
		}else{
			amountInput.setText(payStr);
			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText((payStr));
		}
	}
	
	private void calculateReceive(){
		String payStr = amountInput.getText();
		
		// If the payable covers the deposit, the whole deposit is deducted: 100 payable with 30
		// deposit leaves 70. Otherwise the deduction equals the payable and the receivable becomes
		// 0.
		if ((depositAmt >0) &&(StringUtil.strToDouble(payStr) - depositAmt >= 0) ) {
			payStr = StringUtil.doubleToString(StringUtil.strToDouble(payStr) - depositAmt);
			payStr = StringUtil.parseMoneyEdit(payStr, MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.fet_deductDeposit))
					.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(depositAmt),
							MoneyDecimalDigits));
		} else if((depositAmt >0)) {
			
			((FormEditText)findViewById(R.id.fet_deductDeposit))
					.setText(payStr);
			payStr = StringUtil.parseMoneyEdit("0",MoneyDecimalDigits);
		}
		
		// For account types "1" and "2" the received amount always equals the receivable and
		// cannot be edited.
		if("1".equals(accountType)||"2".equals(accountType)){
			receiveAmtEdit.setText(payStr);
			receiveAmtEdit.setState(false, true);
		}else{
			// A received amount the user has edited is kept. Otherwise autoCompleteReceAmt decides
			// between prefilling it and leaving it blank.
			if(!isRealPayChanged){//用户没有动过则进行统一修改
			    if(autoCompleteReceAmt){
	                receiveAmtEdit.setText((payStr));
			    }else{
	                receiveAmtEdit.setText("");
			    }
			}else{
				receiveAmtEdit.setText(receiveAmtEdit.getText());
			}
			receiveAmtEdit.setState(true, true);
		}
		receiveAmtEdit.getText();
	}
	
	/**
	 * Returns [kept amount, remainder] for the current odd-processing mode. Mode 0 keeps the
	 * amount and returns a zero remainder.
	 */
	private String[] splitOddAmount(String amt) {
        String[] split = new String[2];
        int oddProcess = UserLoginInfo.getInstances().getOddProcess();
        if(oddProcess == 0){
            split[0] = amt;
            split[1] = DoubleUtil.getPriceStr(0, UserLoginInfo.getInstances().getPriceDecimalDigits());
        }else {
            if(oddProcess == 1){//抹分
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amt, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            }else if(oddProcess == 2){//抹零
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amt, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            }else if(oddProcess == 3){//3：调整到角
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amt, 1),  UserLoginInfo.getInstances().getPriceDecimalDigits());
            }else if(oddProcess == 4){//4：四舍五入
                split[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amt, 0),  UserLoginInfo.getInstances().getPriceDecimalDigits());
            }
            // The remainder is amt minus the kept part, so the two always add back up to amt.
            split[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(amt, split[0]),  UserLoginInfo.getInstances().getPriceDecimalDigits());
        }
        return split;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the payment popup first and restores the background alpha. The key is always
		// consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(paymentPopup!=null && paymentPopup.isShowing()){
				setBackgroundAlpha(1.0f);
				paymentPopup.dismiss();
			}else if(isCheckSalePrice){
				confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int arg1) {
						VdsAgent.onClick(this, dialog, arg1);
						finish();
					}
				});
			}else{
				confirmExit(false);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * flag true opens the sale list and keeps listData. Otherwise listData and allSnMap are
	 * cleared before finishing.
	 */
	private void confirmExit(final boolean flag){
		if(listData.size()<=0) {
			finish();
			listData.clear();
		}else {
			confirm("您的数据未保存，确定离开?","确定","取消",new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface arg0, int arg1) {
					VdsAgent.onClick(this, arg0, arg1);
					if(flag){
						openSaleList();
					}else{
						listData.clear();
						BaseActivity.allSnMap = null;
						finish();
					}
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface arg0, int arg1) {
					VdsAgent.onClick(this, arg0, arg1);
				}
			});
		}
	}

	/**
	 * 验证客户信息及仓库列表是否就绪
	 * @return 已选择客户且仓库列表已加载时返回true
	 */
	private boolean validateCustomer() {
		boolean flag = true;

		// A missing warehouse list is reported first, even when the customer is also empty.
		if (!StringUtil.isStringNotEmpty(clientSpinner.getText())||warehouseList==null) {
			if(warehouseList==null){
				Toast toast = Toast.makeText(baseAct, "正在查询仓库列表，请等待",Toast.LENGTH_LONG);
				if (!(toast instanceof Toast)) {
					toast.show();
				} else {
					VdsAgent.showToast((Toast) toast);
				}
			}else{
				Toast toast = Toast.makeText(baseAct, "请先输入/选择客户信息",
						Toast.LENGTH_LONG);
				if (!(toast instanceof Toast)) {
					toast.show();
				} else {
					VdsAgent.showToast((Toast) toast);
				}
			}
			flag = false;
		}
		return flag;
	}

	private void calculatePrices() {
	    if(listData!=null&&listData.size()>0){
	        int count = listData.size();
	        for(int i=0;i<count;i++){
	            Map<String, Object> map = listData.get(i);
	            // Rows with a non-empty PTId keep their existing price.
	            if(map.containsKey("PTId")&&
	                    StringUtil.isStringNotEmpty(map.get("PTId").toString()))
	                continue;
	            
                //如果换了客户且该客户是之前卖过的，则优先取上一次的价格
	            double singlePrice = 0;
	            double saleCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "SaleCount"));
	            int priceType = 0;
	            // Price priority: NearPrice when the customer equals clientName2 (3), then the
	            // rank's PFPrice1–3 (99), then retail ProductSalePrice (1) or wholesale PFPrice
	            // (2), each falling back to RefPrice. clientName2 and clientRank must not be null.
	            if(map.containsKey("NearPrice")&&clientName2.equals(clientSpinner.getText())){
	                singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "NearPrice"));
	                priceType = 3;
	            }else if(clientRank.equals("1")&&map.containsKey("PFPrice1")&&
	            		StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PFPrice1"))){//客户等级为1的时候
	            	singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice1"));
	            	priceType = 99;
	            }else if(clientRank.equals("2")&&map.containsKey("PFPrice2")&&
	            		StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PFPrice2"))){//客户等级为2的时候
	            	singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice2"));
	            	priceType = 99;
	            }else if(clientRank.equals("3")&&map.containsKey("PFPrice3")&&
	            		StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PFPrice3"))){//客户等级为3的时候
	            	singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice3"));
	            	priceType = 99;
	            }else if(isSaleType){
	                if(map.containsKey("ProductSalePrice")){
		                singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "ProductSalePrice"));
	                }else{
	                    singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "RefPrice"));
	                }
	                priceType = 1;
	            }else{
	                if(map.containsKey("PFPrice")){
		                singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "PFPrice"));
	                }else{
	                    singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "RefPrice"));
	                }
	                priceType = 2;
	            }
	            
	            // The reference price always comes from the retail or wholesale field, whichever
	            // price was chosen above.
	            String rPrice = "";
	            if(isSaleType){
	                rPrice = BusiUtil.getValueFromMap(map, "ProductSalePrice");
	            }else{
	                rPrice = BusiUtil.getValueFromMap(map, "PFPrice");
	            }
	            
	            // Count 3 at price 10 with TaxRate 13 gives SaleAmt 30, TaxAmt 3.9 and AfterTaxAmt
	            // 33.9.
	            double saleAmt = StringUtil.mul(saleCount,singlePrice);
	            double taxAmt =  StringUtil.mul(saleAmt,
	                    StringUtil.div(
	                            StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "TaxRate")).doubleValue()
	                            , 100.0));
	            double afterTaxAmt = StringUtil.add(saleAmt,taxAmt);
	
	            map.put("PriceType", priceType+"");
	            if(discountEnabled){//开启了折扣率开关
    		        //重新计算折扣率
    		        if(StringUtil.strToDouble(rPrice)==0){
    		        	// A zero reference price gives 100.00, which avoids dividing by zero.
    		        	// Otherwise the rate is price / reference x 100, e.g. 45 / 50 gives 90.00.
    		        	map.put("DiscountRate","100.00");
    		        }else{
    		        	map.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(
    		        			DoubleUtil.div(singlePrice, StringUtil.strToDouble(rPrice))
    		        			,100),2));
    		        }
	
	            }

	            map.put("SalePrice", singlePrice+"");
	            map.put("RefPrice",rPrice+"");
	            map.put("SaleAmt",saleAmt+"");
	            map.put("TaxAmt",taxAmt+"");
	            map.put("AfterTaxAmt",afterTaxAmt+"");
	        }
	    }
	}
	
	/**
	 * Shows the read-only header: the bill number is not editable, and the sale type is shown as
	 * 零售 or 批发 text instead of the image.
	 */
	private void showBaseDataView(){
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		warehouseDropDown.setDisable(false);
		warehouseDropDown.setClickable(false);
		clientSpinner.showLine(true);
		billNoView.setState(false, false);
		billNoView.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.GONE);
		TextView saleTypeStr = (TextView) findViewById(R.id.sale_type_str);
		saleTypeStr.setVisibility(View.VISIBLE);
		TextView saleType = (TextView) findViewById(R.id.sale_type);
		saleTypeStr.setTextColor(getResources().getColor(R.color.detail_content));
		saleType.setTextColor(getResources().getColor(R.color.detail_label));
		if(isSaleType){
	        saleTypeStr.setText("零售");
		}else{
	        saleTypeStr.setText("批发");
		}
	}
}
