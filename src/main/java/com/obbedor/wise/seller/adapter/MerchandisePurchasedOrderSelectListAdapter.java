/*
 * Builds one row per product map for a product picker hosted by
 * MerchandisePurchasedOrderSelectList, and keeps that activity's static selection state in step
 * with what the user does in each row. getView inflates a new row on every call, fills it from the
 * map, and attaches fresh listeners that hold on to that row's views and item. Tapping a row
 * selects or deselects the product through submitDataPerProduct and removePerProductFor. The plus
 * and minus buttons and the amount and price editors validate through submitDataCheck and push
 * each accepted or corrected value through updatePerProductFor, where the fourth argument is 1 for
 * amount edits and 0 for price edits.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.order.MerchandisePurchasedOrderSelectList;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;

import java.util.List;
import java.util.Map;

/**
 * 选择商品适配器
 *
 */
public class MerchandisePurchasedOrderSelectListAdapter extends BaseContainsSubViewListAdapter<Map<String,Object>>{
	
	/**
	 * Map keys read from each product row; PARAM_SN_MANAGE and PARAM_SNManage name the same
	 * "SNManage" key, so either can be used.
	 */
	public static String PARAM_ProductId = "ProductId";
	public static String PARAM_ProductCode = "ProductCode";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_ProductUnitName = "ProductUnitName";
	public static String PARAM_CurStoreCount = "CurStoreCount";	
	public static String PARAM_ProductCostPrice = "ProductCostPrice";
	public static String PARAM_ProductSalePrice = "ProductSalePrice";	
	public static String PARAM_StoreWarnning = "StoreWarnning";	
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_ClassName = "ClassName";	
	public static String PARAM_StrPropertyValue = "StrPropertyValue";
	public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
	public static String PARAM_InitStockCount = "InitStockCount";
	public static String PARAM_InitStockAmt = "InitStockAmt";
	public static String PARAM_IsDecimal = "IsDecimal";
	public static String PARAM_LowSalePrice = "LowSalePrice";
	public static String PARAM_LowerStock = "LowerStock";
	public static String PARAM_HighStock = "HighStock";	
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_SN_MANAGE = "SNManage";
	public static String PARAM_SALEORBUYCOUNT = "SaleOrBuyCount";	
	public static String PARAM_BarCode = "BarCode";
	
	public static String PARAM_ProductRemark = "ProductRemark";
	public static String PARAM_ProductImg = "ProductImg";	
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_PFPrice = "PFPrice";
	
	/**
	 * The host activity, which getView uses for resources, toasts and the decimal-digit alert.
	 */
	MerchandisePurchasedOrderSelectList activity = null;
	public ImageView arrow_icon = null;
	public View rowView = null;
	/**
	 * The same list handed to the superclass; getItem reads from this reference.
	 */
	List<Map<String,Object>> items = null;
	/**
	 * Created with the global hide-picture flag, so image loading follows the same switch that
	 * hides the image area in getView.
	 */
	AsyncImageLoader imageLoader = null;
	
	private String listKey = "";

	/**
	 * When true, getView reformats the stock count to the user's count decimal digits; it starts
	 * false.
	 */
	private boolean countFormatEnabled = false;//数量格式化
	@SuppressWarnings("unchecked")
	public MerchandisePurchasedOrderSelectListAdapter(Activity ctx, List<Map<String,Object>> items,String listKey) {
		super(ctx, 0, items);
		activity = (MerchandisePurchasedOrderSelectList) ctx;
		this.items = items;					
		imageLoader = new AsyncImageLoader(ctx, BaseActivity.isHidePicture);	
		this.listKey  = listKey;
	}

	/**
	 * Joins name, form and formatted properties with "/", skipping empty parts; for example name
	 * "Tee", form "L" and no properties give "Tee/L". ProductName, ProductForm and PropertyList
	 * must all be present and non-null, because toString is called on each value.
	 */
	private void bindProductName(View rowView,Map map){
		TextView product_name = (TextView) rowView.findViewById(R.id.product_name);
		String pForm = map.get(PARAM_ProductForm).toString();
		//规格
		String pPropertys = BusiUtil.formatPropertyList(map.get(PARAM_PropertyList).toString());
		// Product type 2 drops the property part, so the name shows at most name and form.
		if(BusiUtil.getProductType() == 2)
			pPropertys = "";
		String pName = StringUtil.replaceNullStr(map.get(PARAM_ProductName).toString()) 
				+ (StringUtil.isStringEmpty(pForm)?"":"/"+pForm) 
				+ (StringUtil.isStringEmpty(pPropertys)?"":"/"+pPropertys);	

		product_name.setText(pName);
	}
	
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 // convertView is ignored and a new row is inflated every time, so no listener or value
		 // carries over from an earlier position.
		 final Map<String,Object> item = getItem(position);
		 final View rowView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.merchandise_purchased_order_select_list_item, null);	        	 
		 bindProductName(rowView, item);	
		 String curStoreCount = BusiUtil.getValueFromMap(item, PARAM_CurStoreCount);
		 if(countFormatEnabled){
			 curStoreCount = StringUtil.doubleToStringForCount(StringUtil.strToDouble(curStoreCount),
					 UserLoginInfo.getInstances().getCountDecimalDigits());
		 }

		 TextView refer_price_label = (TextView) rowView.findViewById(R.id.refer_price_label);
		 TextView refer_price = (TextView) rowView.findViewById(R.id.refer_price);
		 // The reference cost price and its container appear only with the purchase-price
		 // permission; the value is formatted to the money decimal digits.
		 if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
			 rowView.findViewById(R.id.refer_price_ll).setVisibility(View.VISIBLE);
			 refer_price.setVisibility(View.VISIBLE);
			 refer_price_label.setText("参考进货价：");
			 refer_price.setText(StringUtil.parseMoneySplitView(""+item.get(PARAM_ProductCostPrice)
					 ,BaseActivity.MoneyDecimalDigits));
		 }else{
			 rowView.findViewById(R.id.refer_price_ll).setVisibility(View.GONE);
			 refer_price.setVisibility(View.GONE);
		 }

		 // The serial-number icon shows only when SNManage is present and parses to a non-zero
		 // int; a missing key and 0 both hide it.
		 if(item.containsKey(PARAM_SNManage)){
			 if(StringUtil.StringToInt(item.get(PARAM_SNManage)+"")!=0){
				 rowView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			 }else{
				 rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			 }
		 }else{
			 rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
		 }
		 
		 // With pictures hidden the whole image area is gone; otherwise an image path turns on
		 // Picasso loading and a tap that opens the full image, and an empty or missing path shows
		 // the no_photo placeholder.
		 if(BaseActivity.isHidePicture){
			 rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
		 }else{
			 rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);	
			 ImageView product_image = (ImageView) rowView.findViewById(R.id.product_image);

			 String imgPath = "";
			 if(item.containsKey(PARAM_ProductImg)){
				 imgPath = item.get(PARAM_ProductImg).toString();
			 }

			 if(StringUtil.isStringNotEmpty(imgPath)){
				 product_image.setOnClickListener(new View.OnClickListener() {
					 @Override
					 @Instrumented
					 public void onClick(View view) {
						 VdsAgent.onClick(this, view);
						 BaseActivity.baseAct.showProductImage(item.get(PARAM_ProductImg).toString());
					 }
				 });
				 imageLoader.loadDrawableByPicasso(product_image, imgPath,R.drawable.no_photo);
			 }else{
				 product_image.setImageResource(R.drawable.no_photo);
			 }
		 }	 
		 
		 // Product number, barcode and remark sections are never shown in this picker.
		 rowView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
		 rowView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
		 rowView.findViewById(R.id.remark_ll).setVisibility(View.GONE);
		 
		 final ImageView check_icon = (ImageView) rowView.findViewById(R.id.check_icon);		    	
		 final LinearLayout more_info = (LinearLayout) rowView.findViewById(R.id.more_info);
		 final EditText amount = (EditText) rowView.findViewById(R.id.amount);
		 final EditText price = (EditText) rowView.findViewById(R.id.price);
		 
		 
		 //将价格初始为商品基本信息中的价格
		 if(item.containsKey(PARAM_ProductCostPrice) && StringUtil.isStringNotEmpty(item.get(PARAM_ProductCostPrice)+"") 
				 && 0!=StringUtil.strToDouble(item.get(PARAM_ProductCostPrice).toString())
				 && BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
			 price.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(item.get(PARAM_ProductCostPrice).toString())
					 ,BaseActivity.MoneyDecimalDigits));

		 }else{
			 price.setText(StringUtil.parseMoneyEdit("",BaseActivity.MoneyDecimalDigits));
		 }
		 
		 final String isDecimal = BusiUtil.getValueFromMap(item, PARAM_IsDecimal);
		 // A product that is already selected opens with its details expanded and checked, and its
		 // saved count and price replace the defaults set above. Sale-return mode, detected by
		 // comparing the static className with SaleReturnAddActivity's class name, reads
		 // ReturnCount and ReturnPrice; every other mode reads BuyCount and BuyPrice.
		 if(item!=null){
			 Map perProduct = MerchandisePurchasedOrderSelectList.isProductChecked(item.get(PARAM_ProductId).toString());
			 if(perProduct!=null){		
				 more_info.setVisibility(View.VISIBLE);
				 check_icon.setImageResource(R.drawable.class_check);
				 if(MerchandisePurchasedOrderSelectList.className.equals(SaleReturnAddActivity.class.getName())){
					 amount.setText(StringUtil.getCountByUnit(perProduct.get("ReturnCount").toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
					 price.setText(perProduct.get("ReturnPrice").toString());
				 }else{
					 amount.setText(StringUtil.getCountByUnit(perProduct.get("BuyCount").toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
					 price.setText(perProduct.get("BuyPrice").toString());
				 }

			 }
		 }
		 
		 LinearLayout listMain = (LinearLayout) rowView.findViewById(R.id.list_main);
		 
		 // Expanded details mean the row is selected, so a tap toggles selection. Deselecting
		 // removes the product's entry, and selecting records it, and both refresh the save button
		 // label with the size of selectedDataList (0 when that list is null).
		 listMain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) { 
				VdsAgent.onClick(this, v);
				if(more_info.getVisibility()==View.VISIBLE){
					more_info.setVisibility(View.GONE);
					check_icon.setImageResource(R.drawable.class_uncheck);
					if(item!=null){						
						MerchandisePurchasedOrderSelectList.removePerProductFor(item.get(PARAM_ProductId).toString());
						int size = 0;
						if(MerchandisePurchasedOrderSelectList.selectedDataList!=null){
							size = MerchandisePurchasedOrderSelectList.selectedDataList.size();	
						}
						MerchandisePurchasedOrderSelectList.saveBtn.setText("确认选择("+size+"种)");
					}
				}else{
					more_info.setVisibility(View.VISIBLE);
					check_icon.setImageResource(R.drawable.class_check);					
					if(item!=null){
						// The static productId is set before submitting, so the activity sees this
						// product as the current one while it stores the row.
						MerchandisePurchasedOrderSelectList.productId = item.get(PARAM_ProductId).toString();
						MerchandisePurchasedOrderSelectList.submitDataPerProduct( position ,
								amount.getText().toString() ,price.getText().toString() , item);
						
				        int size = 0;
						if(MerchandisePurchasedOrderSelectList.selectedDataList!=null){
							size = MerchandisePurchasedOrderSelectList.selectedDataList.size();	
						}
				        
						MerchandisePurchasedOrderSelectList.saveBtn.setText("确认选择("+size+"种)");					
						// Setting the amount to 1 after the submit fires the amount watcher below,
						// which rewrites the just-stored entry with that count.
						amount.setText(StringUtil.getCountByUnit(1.0,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
				}
			}
		});
		 
		// canShort is a hidden flag holding "1" when the minus button may act and "0" when it may
		// not; the minus handler reads this flag instead of the button's enabled state.
		Button shortBtn = (Button) rowView.findViewById(R.id.short_btn);
		Button plusBtn = (Button) rowView.findViewById(R.id.plus_btn);
		final TextView canShort = (TextView) rowView.findViewById(R.id.can_short);
		 
		 //数量不大于1时减号不可用，其他时刻都可用
		 canShort.setText(updateShortButtonState(amount,shortBtn) ? "1":"0");
		 
		 // Minus lowers the amount by 1 only while it is above 1, so it never goes under 1 this
		 // way; for example "3" becomes "2", "2.5" becomes "1.5" formatted to count digits, and
		 // "1" stays. An empty field becomes "0".
		 shortBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if("1".equals(canShort.getText().toString())){
					String amountStr = amount.getText().toString();
	            	try {
						if(StringUtil.isStringEmpty(amountStr)){
		            		amount.setText("0");
		            	}else{
		            		if(Double.parseDouble(amountStr)>1){
		            			if(amountStr.indexOf(".")>-1){
		            				amount.setText(StringUtil.doubleToStringForCount(Double.parseDouble(amountStr)-1,
											UserLoginInfo.getInstances().getCountDecimalDigits()));
		            			}else{
		            				amount.setText((Integer.parseInt(amountStr)-1)+"");
		            			}		            			            			
		            		}
		            	}

						MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
								amount.getText().toString(),price.getText().toString(),1,false);
                    }catch (Exception e) {
	            		amount.setText("0");
	            		MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
	            				amount.getText().toString(),price.getText().toString(),1,false);
					}
					canShort.setText(updateShortButtonState(amount,shortBtn) ? "1":"0");
				}
			}
		 });
		 
		 // Plus adds 1, keeping decimals when the text has a point: "2" becomes "3" and "1.25"
		 // becomes "2.25". An empty field becomes "0", not 1, and integer text beyond int range
		 // makes parseInt throw, which resets the amount to "0".
		 plusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				String amountStr = amount.getText().toString();
				try {
					if(StringUtil.isStringEmpty(amountStr)){
	            		amount.setText("0");
	            	}else{
		            	if(amountStr.indexOf(".")>-1){
		            		//浮点数直接加1
		            		amount.setText(StringUtil.doubleToStringForCount(Double.parseDouble(amountStr)+1,
									UserLoginInfo.getInstances().getCountDecimalDigits()));
		            	}else{
		            		amount.setText((Integer.parseInt(amountStr)+1)+"");
		            	}	            	
	            	}
	            	MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
							amount.getText().toString(),price.getText().toString(),1,false);
				}catch (Exception e) {
            		amount.setText("0");
            		MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
            				amount.getText().toString(),price.getText().toString(),1,false);
				}
				// Each change refreshes the minus flag, so going from 1 to 2 turns minus back on.
				canShort.setText(updateShortButtonState(amount,shortBtn) ? "1":"0");
			}
		 });
		 
		 // Serial-number entry controls stay hidden here, while both stepper buttons are shown and
		 // the amount stays editable.
		 final Button must_add_sn_btn = (Button) rowView.findViewById(R.id.must_add_sn_btn);
		 final LinearLayout ll_code_btn = (LinearLayout) rowView.findViewById(R.id.ll_code_btn);
		 
		 must_add_sn_btn.setVisibility(View.GONE);
		 ll_code_btn.setVisibility(View.GONE);
		 shortBtn.setVisibility(View.VISIBLE);
		 amount.setFocusable(true);
		 plusBtn.setVisibility(View.VISIBLE);
		 final String unitName = BusiUtil.getValueFromMap(item, PARAM_ProductUnitName);
		 
		 // Every setText inside this watcher calls onTextChanged again with the corrected text, so
		 // the checks further down always see the final value.
		 amount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//判断当前输入的商品是否为小数，如果为小数，判断当前单位所对应的商品是否也为小数，如果为否，不让输入并提示
                if(amount.getText().toString().indexOf(".")>-1){
                	// For a unit that does not allow decimals, points are removed and the user is
                	// told; "12.5" becomes "125", and a lone "." is cleared.
                	if("0".equals(isDecimal)){
                		AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 "+unitName+" 时，商品数量不能为小数", Toast.LENGTH_SHORT);
                		String amountStr = amount.getText().toString();
                		if(amountStr.length()>1){
	                		amount.setText(amountStr.replace(".", ""));
	                		int textLength = amount.getText().length();  
	                        if(textLength>0){
	                        	 Selection.setSelection(amount.getText(), textLength);  
	                        }
                		}else{
                			amount.setText("");
                		}

                	}else{
                		// For decimal units, text with more decimal places than the user's setting
                		// is cut back to that many places after an alert, and the cursor moves
                		// back to the end.
                		String content = amount.getText().toString();
    					//验证数量精度。如果超过精度，则弹框提示并仅截取精度限制内的数据显示
    					if(StringUtil.isCountDecimalDigitsOverSetting(content,
									UserLoginInfo.getInstances().getCountDecimalDigits())){
    						activity.alertForCountDecimalDigits("抱歉，系统设置数量小数位为"
    								+ UserLoginInfo.getInstances().getCountDecimalDigits()
    								+ "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
    						amount.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(content,
									UserLoginInfo.getInstances().getCountDecimalDigits()));
    						//将光标重置到末尾
    						Selection.setSelection(amount.getText(),
    								amount.getText().toString().length());
    					}
                	}	
                }
                String amountStr = amount.getText().toString();
                // Non-empty text that fails the number check is replaced by "0", shown in red and
                // recorded; valid or empty text is recorded in the normal colour and updates the
                // minus flag.
                if(StringUtil.isStringNotEmpty(amountStr) && !StringUtil.isInputNumberAllowZeroTwoDecimal(amountStr)) {
                	//如果输入非法则设置默认值
					amount.setText("0");

                	amount.setTextColor(activity.getResources().getColor(R.color.red));
                	AndroidUtil.showToastMessage(activity, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                	Selection.setSelection(amount.getText(),
							amount.getText().toString().length());
					MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
							amount.getText().toString(),price.getText().toString(),1,false);
                } else {
                	amount.setTextColor(activity.getResources().getColor(R.color.detail_content));
					MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
							amount.getText().toString(),price.getText().toString(),1,false);
                	canShort.setText(updateShortButtonState(amount,shortBtn) ? "1":"0");
                }
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		 // Runs only when focus leaves the amount field, the item is non-null and the list has
		 // rows, so validation with the stock and serial-number rules happens once editing ends
		 // rather than on every keystroke.
		 amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus && item!=null && getCount()!=0){
					if(!amount.getText().toString().equals("0")){
			    		String sn_manage = getItem(position).get(PARAM_SN_MANAGE).toString();
			    		String result = MerchandisePurchasedOrderSelectList.submitDataCheck(item.get(PARAM_ProductId).toString(),position,
			    				"",amount.getText().toString(),1,  rowView , StringUtil.StringToInt(sn_manage),item);
			       	    // Any result other than the string "true" is an error message to show.
			       	    if(result.equals("true")){
			       	    	amount.setTextColor(activity.getResources().getColor(R.color.detail_content));
			       	    	MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
									amount.getText().toString(),price.getText().toString(),1,false);
			       	    }else{
			       	    	String[] infos = null;
			       	    	String errorCount = null;
			       	    	//此处判断是否是序列号数量不能超过商品数量，如果是，则对数量进行调整
			       	    	if(result.contains("序列号数量不能超过商品数量")){
			       	    		infos = result.split(":");
			       	    		result = infos[0];
			       	    		errorCount = infos[1];
			       	    		amount.setText(errorCount);
			       	    	}else{
			       	    		amount.setText("0");
			       	    	}
			       	    	AndroidUtil.showToastMessage(activity, result, Toast.LENGTH_LONG);
			    		  	amount.setTextColor(activity.getResources().getColor(R.color.red));
			    		  	MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
									amount.getText().toString(),price.getText().toString(),1,false);
			       	    }
					}else{
						// An amount of "0" skips validation but is still recorded, so the entry
						// reflects a cleared count.
						if(!amount.hasFocus() && amount.getText().toString().equals("0")){
				    			MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
										amount.getText().toString(),price.getText().toString(),1,false);
				    	}					
					}
				}
			}
		});
		
		// Each price edit is checked at once; a rejected price is replaced by "0", shown in red,
		// and the user is told why. Because that setText fires this watcher again, the check then
		// runs on "0".
		price.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String sn_manage = getItem(position).get(PARAM_SN_MANAGE).toString();
	    		String result = MerchandisePurchasedOrderSelectList.submitDataCheck(item.get(PARAM_ProductId).toString(),position,
	    				price.getText().toString(),"",0,  rowView , StringUtil.StringToInt(sn_manage),item);
	       	    if(result.equals("true")){
	       	    	price.setTextColor(activity.getResources().getColor(R.color.detail_content));
	       	    	MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
							amount.getText().toString(),price.getText().toString(),0,false);
	       	    }else{
       	    		price.setText("0");
	       	    	AndroidUtil.showToastMessage(activity, result, Toast.LENGTH_LONG);
	    		  	price.setTextColor(activity.getResources().getColor(R.color.red));
	    		  	MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
							amount.getText().toString(),price.getText().toString(),0,false);
	       	    }
	       	    
	       	 // Records the price once more after the check, so the entry holds the latest text
	       	 // even after a reset.
	       	 if(item!=null && getCount()!=0){
		       	 MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
						amount.getText().toString(),price.getText().toString(),0,false);
	       	 }
	       	    
	       	    //小数位数不超过金额小数位设置
	       	    String content = price.getText().toString();
	       	    if(price.getText().toString().indexOf(".")>-1){
	       	    	// Cuts the fraction to the money decimal digits; with 2 digits, "12.345" has a
	       	    	// point at index 2 and 3 fraction digits, so it becomes substring(0, 5),
	       	    	// "12.34".
	       	    	if(content.length()-content.indexOf(".")-1>BaseActivity.MoneyDecimalDigits){
	       	    		content = content.substring(0,content.indexOf(".")+1+BaseActivity.MoneyDecimalDigits);
	       	    		price.setText(content);
	       	    	}
	       	    }
	       	    //将光标放在最后
	       	    if(price.getText().toString().indexOf(".")>-1){	       	    	
	       	    	// This local position is the text length used for the cursor and shadows the
	       	    	// row position only inside this block.
	       	    	int position = price.getText().length();  
	                if (position > 0) {  
	                	 Selection.setSelection(price.getText(), position);  
	                }
	       	    }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		   // On leaving the price field the current values are recorded first; a non-"0" price is
		   // then validated and recorded again, with a failure resetting it to "0" in red.
		   price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus && item!=null && getCount()!=0){
					MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
							amount.getText().toString(),price.getText().toString(),0,false);
					if(!price.getText().toString().equals("0")){
			    		String sn_manage = getItem(position).get(PARAM_SN_MANAGE).toString();
			    		String result = MerchandisePurchasedOrderSelectList.submitDataCheck(item.get(PARAM_ProductId).toString(),position,
			    				price.getText().toString(),"",0,  rowView , StringUtil.StringToInt(sn_manage),item);
			       	    if(result.equals("true")){
			       	    	price.setTextColor(activity.getResources().getColor(R.color.detail_content));
							MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
									amount.getText().toString(),price.getText().toString(),0,false);
			       	    }else{
			    		  	price.setText("0");
			    		  	AndroidUtil.showToastMessage(activity, result, Toast.LENGTH_LONG);
			    		  	price.setTextColor(activity.getResources().getColor(R.color.red));
							MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
									amount.getText().toString(),price.getText().toString(),0,false);
			    	   }
					}else{
						MerchandisePurchasedOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(),
								amount.getText().toString(),price.getText().toString(),0,false);
					}
				}
			}
		});
		 
		 return (rowView);
	 } 

	/**
	 * Reads the list passed to the constructor, the same one the superclass holds.
	 */
	@Override
	public Map<String, Object> getItem(int index) {
		return items.get(index);		
	}
	
	/**
	 * Counts of 1 or less show the disabled minus image and return false; for example "1" gives
	 * false and "1.5" gives true. Callers store the result in the row's canShort flag.
	 */
	private boolean updateShortButtonState(EditText amount,Button shortBtn){
		if(StringUtil.strToDouble(amount.getText().toString()) <=1){
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			return false;
		}else{
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
			return true;
		}
	}
	
}
