/*
 * An Android screen for creating, editing or copying a sale order. Product lines live in the
 * static listData, which other screens change directly, so the screen redraws the list after it
 * regains focus. Each line change runs calculateMoney and calculate, which rebuild the
 * tax-inclusive total, discount, other costs, optional odd-amount rounding and the payable amount.
 * Startup is a chain of async replies handled in handle(): the tax-rate reply calls querySOBState,
 * and the state reply either fills the form or, once saveRequested is set, submits the order
 * through SaleOrderBusiness. A successful save clears the list and requests print settings, and
 * setSetting then prints, opens a fresh copy of the screen, or closes.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All form state sits in instance fields, except listData and taxRateStr, which are static and
 * shared with the product-editing screens that this activity starts.
 */
public class SaleOrderAdd extends BaseActivity implements View.OnClickListener{
	/**
	 * Set from the IsTemporaryClient extra when the client picker returns; setClientInfo reads it
	 * to decide whether to overwrite the shipping contact fields.
	 */
	private boolean temporaryClient;//是否是临时客户
	private FormEditText otherAmtView = null; //其他费用
	private DropDownView saleUserView = null; //经手人
	private FormCanEditSaleSpinner clientSpinner = null;
	
	/**
	 * Scratch slot for the product being added from a scan or barcode reply; every add path sets
	 * it back to null afterwards, so a repeated add call does nothing.
	 */
	private JSONObject currentProduct = null;
	private SaleAndStorageBusiness saleStorageBusiness = null;
	
	/**
	 * Built in initOrderForm only for new orders, as an MD5 of user id plus SOB id; in edit and
	 * copy modes it stays empty, so preference keys written then use the bare prefix.
	 */
	private String userKeySuffix="";//用户账套唯一键
	
	private AutoCompleteTextView clientTextView = null;
	
	/**
	 * When false, the send info and address sections are hidden and submitSaleOrder sends empty
	 * shipping date, link id and contact fields.
	 */
	private boolean sendEnabled = false;
	
    /**
     * Kept as a field so the zero-price dialog's cancel listener, an inner class, can dismiss it.
     */
    private Dialog tipDialog;
    
    //SharedPreferences 中的key前缀
    private final String sendKeyPrefix = "IsOpenSendKey";
    /**
     * Each prefix is joined with userKeySuffix so every user and account set keeps its own
     * remembered sale type, discount type and send switch.
     */
    private final String saleTypeKeyPrefix = "saletypesavekey";
    private String discountTypeKeyPrefix = "discounttypesavekey";
    
    /**
     * True when the chosen handler is an employee, false for a shopping guide; it picks the label
     * suffix and is sent back to the handler picker.
     */
    private boolean isEmployee = true;
    
    /**
     * Handler id chosen in the picker or loaded from an existing order; empty means none.
     */
    private String employeeId = "";
    
    //摇一摇打开帮助页
    Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    			// Message code 10 opens the help page, unless BaseActivity reports that one is
    			// already open, so repeated shakes do not stack help screens.
    			case 10:
    				if (!BaseActivity.IsOpenHelpPage) {
    					shakeAction();
    				}
    				break;
    			default:
    				break;
    		}
    	}
    };
    
	@Instrumented
	@Override
	public void onClick(View v) {
		// Every click handler in this class calls VdsAgent.onClick first and then does its own
		// work.
		VdsAgent.onClick(this, v);
		switch(v.getId())
		{
			case R.id.product_model_btn://产品型号
				openProductModelSelect();
				break;
				
			case R.id.saleUser:
				openEmployeeSelect();
				break;
				
			// One-way: the extra-info block is revealed and the button removed, with no path to
			// collapse it again.
			case R.id.more_btn:
				Button moreBtn = (Button)findViewById(R.id.more_btn);
				LinearLayout moreInfo = (LinearLayout) findViewById(R.id.more_info);
				moreInfo.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.GONE);
				break;
				
			case R.id.code_btn:
				openBarcodeScan();
				break;
				
			case R.id.show_base_data:
				showBaseInfo();
				break;
				
			case R.id.add_product:
				openProductSelectList();
				break;
				
			case R.id.discount_type_img:
				toggleDiscountType();
				break;
				
			case R.id.sale_type_img:
				toggleSaleType();
				break;
				
			case R.id.send_image:
				toggleSendInfo();
				break;
				
			// Account picker, request code 2; reloadOnRestart is cleared so onRestart skips a
			// redraw, because onActivityResult already handles the return.
			case R.id.account:
				Intent intent5 = new Intent();
				intent5.putExtra("SelectedId", accountId);
				intent5.putExtra("SelectType", "1");
				intent5.putExtra("ActionType", "2");
				//无需支付账户
				intent5.putExtra("ShowPayAccount", false);
				intent5.setAction(WiseActions.CommonHasHeadSelect_Action);
				startActivityForResult(intent5, 2);
				reloadOnRestart = false;
				break;
				
			// Branch picker, request code 140, seeded with the current branch; a changed branch is
			// handled in onActivityResult, which resets the handler, client list and defaults.
			case R.id.branch:
				DropDownView bView = (DropDownView)findViewById(R.id.branch);
				Intent intent2 = new Intent();
				String branchId = bView.getSelectValue();
				String branchName = bView.getText();
				
				intent2.putExtra("SelectedId", branchId);
				intent2.putExtra("Name", branchName);
				intent2.putExtra("ClassType", WiseActions.AddWarehouse_Action);
				intent2.setAction(WiseActions.CommonSelect_Action);
				startActivityForResult(intent2, 140);
				
				break;
			default:
				break;
		}
	}

	/**
	 * Reverses the collapse that refreshProductView applies after the first product is added. It
	 * shows the bill number, base info block and branch as read-only.
	 */
	private void showBaseInfo() {
		findViewById(R.id.show_base_data).setVisibility(View.GONE);  
		clientSpinner.showLine(true);
		FormEditText billNoTxt = (FormEditText)this.findViewById(R.id.BillNo);
		billNoTxt.setState(false, false);
		billNoTxt.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_ll).setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		
		findViewById(R.id.client_line).setVisibility(View.GONE); 
		ImageView imageView = (ImageView)findViewById(R.id.sale_type_img);
		TextView saleTypeView = (TextView)findViewById(R.id.sale_type_str);
		// Edit and copy modes keep the toggle image for the sale type. New orders show it as fixed
		// text, so the type cannot be toggled here once base info is shown.
		if(openMode == 1 || openMode == 2){
			imageView.setVisibility(View.VISIBLE);
			saleTypeView.setVisibility(View.GONE);
			findViewById(R.id.sale_type_str_ll).setVisibility(View.GONE);
			if(isRetailSale){
				imageView.setImageResource(R.drawable.icon_sale_type_sale);
			}else{
				imageView.setImageResource(R.drawable.icon_sale_type_pf);
			}
		}else{
			imageView.setVisibility(View.GONE);
			saleTypeView.setVisibility(View.VISIBLE);
			findViewById(R.id.sale_type_str_ll).setVisibility(View.VISIBLE);
			saleTypeView.setTextColor(getResources().getColor(R.color.detail_content)); 
			if(isRetailSale){
				saleTypeView.setText("零售");
			}else{
				saleTypeView.setText("批发");
			}
		}
		
		// Once base info is shown, the branch picker is disabled and its arrow hidden, so the
		// branch cannot change after products were picked.
		branchView.setState(false, false);
		branchView.setArrawVisible(false);
		branchView.setFirstLineVisiable(true);
		branchView.setEnabled(false);
		
		((TextView)findViewById(R.id.sale_type)).setTextColor(getResources().getColor(R.color.detail_label));
	}
	
	/**
	 * 是否是零售业务
	 */
	private boolean isRetailSale = true;
	
	/**
	 * 切换销售和批发类型
	 */
	private void toggleSaleType() {
		// Flips retail/wholesale. The choice is saved to preferences only after a successful save,
		// in saveSaleTypePreference.
		ImageView imageView = (ImageView)findViewById(R.id.sale_type_img);
		if(isRetailSale){
			isRetailSale=false;
			imageView.setImageResource(R.drawable.icon_sale_type_pf);		
		}else{
			isRetailSale=true;
			imageView.setImageResource(R.drawable.icon_sale_type_sale);
		}

		// Repricing runs only if the user may see the price list for the new type (Perm_LSPrice
		// for retail, Perm_PFPrice for wholesale); otherwise prices and totals stay as they were.
		if(isRetailSale && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) || !isRetailSale && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) ){
			//零售和批发 切换后重新设置具体每一个商品的售价
			if(openMode == 1 || openMode == 2){
				// Edit and copy modes reprice every line and redraw. New orders only recompute
				// totals, so existing line prices keep the type they were added with.
				repriceProducts();
				refreshProductView();
			}else {
				calculate();
			}
		}
	}
	
	/**
	 * 重新计算售价
	 */
	private void repriceProducts() {
		// Reprices each non-package line in place from the price fields stored on it, then
		// rewrites amounts. Example: SaleCount 3, chosen price 10, TaxRate 13 give SaleAmt 30,
		// TaxAmt 3.9, AfterTaxAmt 33.9.
		if(listData == null || listData.size() <= 0)
			return;
		int length = listData.size();
		//录入价格=明细下商品售价*数量
		//售价=零售时：商品关联价  批发时：商品批发价
		//税额=录入价格*消项税率；总金额=录入价格+税额
	    for(int i = 0 ; i < length ; i ++){ 
	    	// Lines with a non-empty PTId are package lines and keep their price.
	    	Map<String, Object> saleDetail = listData.get(i);
	    	
	    	//目前只有普通类型的价格变动
	    	if(saleDetail.containsKey("PTId") && StringUtil.isStringNotEmpty(saleDetail.get("PTId").toString()))
	    		continue;
	    	
	    	double salePrice = 0.00;
	    	double count = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "SaleCount"));
	    	// The PriceType written back records which rule won: 3 last price, 99 client rank
	    	// price, 1 retail, 2 wholesale.
	    	int priceType=2;//1零售   2批发  3近期售价  99客户分级价格
	    	
			//客户有上次销售单价
	    	if(saleDetail.containsKey("NearPrice") && lastClientName.equals(clientSpinner.getText())){
	    		salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "NearPrice"));
	    		priceType = 3;
	    	}else if(clientRank.equals("1") && saleDetail.containsKey("PFPrice1") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(saleDetail, "PFPrice1"))){//根据客户等级，分别取上级批发价1,2,3
    			salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "PFPrice1"));
    			priceType = 99;
    		}else if(clientRank.equals("2") && saleDetail.containsKey("PFPrice2") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(saleDetail, "PFPrice2"))){
    			salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "PFPrice2"));
    			priceType = 99;
    		}else if(clientRank.equals("3") && saleDetail.containsKey("PFPrice3") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(saleDetail, "PFPrice3"))){
    			salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "PFPrice3"));
    			priceType = 99;
    		}else if(isRetailSale){//零售单的零售、批发
	    		//如果商品没有关联价，则显示建议零售价
	    		if(saleDetail.containsKey("ProductSalePrice"))
	    			salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "ProductSalePrice"));
	    		else
	    			salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "RefPrice"));
	    		
	    		priceType = 1;
	    	}else {
	    		if(saleDetail.containsKey("PFPrice"))
	    			salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "PFPrice"));
	    		else
	    			salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "RefPrice"));
	    		
    			priceType=2;
	    	}
	    	
	    	// RefPrice is always the plain retail or wholesale price, whichever price won above,
	    	// so the discount rate is measured against it.
	    	String refPrice = "";
    		if(isRetailSale){
    			refPrice = BusiUtil.getValueFromMap(saleDetail, "ProductSalePrice");
    		}else{
    			refPrice = BusiUtil.getValueFromMap(saleDetail, "PFPrice");
    		}
	    	
	    	double saleAmt = StringUtil.mul(count, salePrice);
	    	double taxAmt = StringUtil.mul(saleAmt, StringUtil.div(StringUtil.strToDouble(BusiUtil.getValueFromMap(saleDetail, "TaxRate")).doubleValue(), 100.0));
	    	double totalamt = StringUtil.add(saleAmt, taxAmt);
	    	
	    	saleDetail.put("PriceType", priceType + "");
	    	saleDetail.put("SalePrice", "" + salePrice);
	    	// With line discounts on, DiscountRate = price / RefPrice × 100, e.g. 8 against 10
	    	// gives "80.00"; a zero reference gives "100.00" to avoid dividing by zero.
	    	if(isOpenSaleDetailDiscount){
	    		if(StringUtil.strToDouble(refPrice).doubleValue() == 0.0){
	    			saleDetail.put("DiscountRate", "100.00");
	    		}else{
	    			saleDetail.put("DiscountRate", DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(salePrice, StringUtil.strToDouble(refPrice).doubleValue()), 100.0), 2));
	    		}
	    	}
	    	saleDetail.put("RefPrice", "" + refPrice);
	    	saleDetail.put("SaleAmt", "" + saleAmt);
	    	saleDetail.put("TaxAmt", "" + taxAmt);
	    	saleDetail.put("AfterTaxAmt", "" + totalamt);
	    }
	}

	/**
	 * 销售是否开启商品折扣
	 */
	private boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
	
	/**
	 * 切换送货信息开关
	 */
	private void toggleSendInfo() {
		// Turning the switch on also resets the send date to today. The new state is written to
		// preferences at once, unlike sale type and discount type, which are written only after a
		// save.
		ImageView imageView = (ImageView)findViewById(R.id.send_image);
		if(sendEnabled){
			sendEnabled=false;
			imageView.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}else{
			sendEnabled=true;
			imageView.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			((DropDownView)findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
		}
		//保存送货信息开关状态
		getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(sendKeyPrefix + userKeySuffix, sendEnabled)
				.commit();				
		
		calculate();
		//根据是否开启销项税计算销项税税额
		updateTaxAmount();
	}

	/**
	 * 折扣类型 true:折扣率 false:折扣额
	 */
	private boolean isDiscountRate = true;
	/**
	 * Switching mode also resets the field to that mode's neutral value, so a value typed in one
	 * mode is never read in the other. The choice is saved only after a successful save.
	 */
	private void toggleDiscountType() {
		ImageView imageView = (ImageView)findViewById(R.id.discount_type_img);
		FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
		if(isDiscountRate){
			discountRate.setLabel("折扣额（元）");
			discountRate.setIsInputMoney(true);
			isDiscountRate=false;
			imageView.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setText("0.00");
		}else{
			discountRate.setLabel("折扣率（%）");
			isDiscountRate=true;
			discountRate.setText("100");
			discountRate.setIsInputMoney(false);
			imageView.setImageResource(R.drawable.icon_discount_rate);
			discountRate.setText("100");
		}
		calculate();
		//根据是否开启销项税计算销项税税额
		updateTaxAmount();
	}

	/**
	 * Titles and listeners pair up by index for the title bar's "more" menu; initOrderForm fills
	 * them according to the open mode.
	 */
	private List<String> moreMenuTitles = new LinkedList<String>();
	private List<View.OnClickListener> moreMenuListeners = new LinkedList<View.OnClickListener>();
	/**
	 * Passed to saveSaleOrder; "1" is set only by the save-and-audit menu item, after an audit
	 * permission check.
	 */
	private String saveMode = "0";//0保存  1保存并审核 
	/**
	 * When set, setSetting opens a fresh copy of this screen after a successful save instead of
	 * only closing.
	 */
	private boolean saveAndNew  = false;
	
	/**
	 * Checks the form and then calls querySOBState instead of saving. The state reply reaches
	 * getSOBState, which submits because saveRequested is already true. Each check that fails
	 * shows one alert and stops.
	 */
	public void saveService()
	{
		try{
			String busiNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
			String saleDate  = ((DropDownView)findViewById(R.id.saleDate)).getText();
			if(listData.size() == 0&&!saveInProgress)
			{
				alert("请选择商品");
			}else{
				// wipeAmt holds the value of the deposit field (fet_order_amt), and payableAmt the
				// final payable total from calculate.
				double wipeAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_order_amt)).getText().toString());	//订金
				double payableAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText()); //应付金额
				JSONArray json = new JSONArray();
				// Each entry gives the label shown in Validator's error, whether the field is
				// required, its value, and a numeric type code that Validator interprets.
				json.put(new JSONObject().put(Validator.Param_Tip,"单号").put(Validator.Param_MustInput,true).put(Validator.Param_Value, busiNo).put(Validator.Param_FieldType, 4) );
				json.put(new JSONObject().put(Validator.Param_Tip,"客户").put(Validator.Param_MustInput,true).put(Validator.Param_Value, clientSpinner.getText()));
				json.put(new JSONObject().put(Validator.Param_Tip,"其他费用").put(Validator.Param_MustInput,false).put(Validator.Param_Value, otherAmtView.getText()).put(Validator.Param_Type, 10) );
				json.put(new JSONObject().put(Validator.Param_Tip,"业务时间").put(Validator.Param_MustInput,true).put(Validator.Param_Value, saleDate).put(Validator.Param_FieldType, 2) );
				//输入了订金，则结算账户为必输
				if(wipeAmt > 0){
					json.put(new JSONObject().put(Validator.Param_Tip,"结算账户").put(Validator.Param_MustInput,true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2) );
				}
				json.put(new JSONObject().put(Validator.Param_Tip,"经手人").put(Validator.Param_MustInput,true).put(Validator.Param_Value, saleUserView.getSelectValue()).put(Validator.Param_FieldType, 2) );
				FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
				// The discount field is checked with a different type code for rate and amount
				// modes, matching isDiscountRate.
				if(isDiscountRate){
					json.put(new JSONObject().put(Validator.Param_Tip,"折扣率").put(Validator.Param_MustInput,true).put(Validator.Param_Value, discountRate.getText().toString()).put(Validator.Param_Type, 15));
				}else{
					json.put(new JSONObject().put(Validator.Param_Tip,"折扣额").put(Validator.Param_MustInput,true).put(Validator.Param_Value, discountRate.getText().toString()).put(Validator.Param_Type, 4));
				}
				
				
				JSONObject checkRet = Validator.validatorData(json);

				if(!checkRet.getBoolean(Validator.Param_CanExecute))
				{
					alert(checkRet.getString(Validator.Param_ErrorMsg));
				}else if (payableAmt < wipeAmt && findViewById(R.id.fet_order_amt).getVisibility() == View.VISIBLE){
					alert("订金金额不允许超过总计金额");
				}else if(hasZeroAmountProduct() && shouldShowZeroPriceTip()){
					tipDialog = initDialogLocation("友情提醒",
		                    "部分商品单价为0，是否确认保存？", "下次不再提醒",
		                    "取消","确定", false, new View.OnClickListener() {
								
								@Instrumented
								@Override
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									tipDialog.dismiss();
								}
							}, new View.OnClickListener() {
								
								@Instrumented
								@Override
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									querySOBState();
								}
							}, new View.OnClickListener() {
								
								@Instrumented
								@Override
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									// Writes the negation of the current flag, so each tap toggles
									// "don't remind again"; the key is the lowercased user id plus
									// "ShowZeroTip".
									BusiUtil.setSharedPreferencesValue(SaleOrderAdd.this, UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", !shouldShowZeroPriceTip());
								}
							});
		            Dialog dialog = tipDialog;
		            if(!(dialog instanceof Dialog))
		                dialog.show();
		            else 
		            	VdsAgent.showDialog(dialog);
		            
				}else
				    querySOBState();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private boolean shouldShowZeroPriceTip(){
		// Per-user opt-out flag; it defaults to true, so the zero-price prompt shows until the
		// user turns it off.
		return BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", true);
	}
	
	/**
	 * 是否存在金额为0的商品
	 * @return
	 */
	private boolean hasZeroAmountProduct(){
		// Tests SaleAmt, not the price, so a line with a zero count counts too. An empty list
		// returns false, and every line must carry SaleAmt.
		for(Map<String,Object> item : listData){
			if(StringUtil.strToDouble(item.get("SaleAmt").toString()).doubleValue() == 0.0){
				return true;
			}
		}
		return false; 
	}
	
	/**
	 * Reply to querySOBState. State 2 (closed account set, per the comment) shows an alert that
	 * closes the screen. Any other state submits if a save was requested, or else fills the form
	 * for the first time.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException
	{
		//2=封账状态
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
		
		switch(state)
		{
			case 2:
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
					
					@Instrumented
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						VdsAgent.onClick(this, arg0, arg1);
						finish();
					}
				});
				break;
			default:
				if(saveRequested)
				{
					submitSaleOrder();
				}
				else
				{
					// querySOBState is first reached from the tax-rate reply during startup, so
					// this branch builds the form only after defaultSaleTaxRate is known.
					initOrderForm();
				}
				break;
		}
	}
	
	/**
	 * Empty for new and copied orders, so the server creates a new order. Edit mode takes it from
	 * the SaleId extra, and a successful save replaces it with the id from the reply so printing
	 * can find the order.
	 */
	private String saleId = "";
    /**
     * Static so product select and edit screens can add and change lines directly; each one holds
     * string fields such as ProductId, ProductUnit, SalePrice, SaleCount, SaleAmt and TaxRate.
     * Each exit path clears it so lines do not leak into the next order.
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	/**
	 * Entry point for other screens to add a line. A line with the same product, unit, price and
	 * tax rate absorbs the new count and serial numbers; otherwise the map is appended as given.
	 * productInfo must carry SalePrice, SaleCount, ProductId and ProductUnit.
	 */
	public static void addProductInfoToListData(Map<String, Object> productInfo)
    {
    	if(listData == null) listData = new ArrayList<Map<String, Object>>();
    	
    	String salePrice = productInfo.get("SalePrice").toString();
    	double saleCount = StringUtil.strToDouble((String) productInfo.get("SaleCount"));
    	// An empty price is treated as 0.00, so price-less picks still merge with other zero-price
    	// lines of the same product.
    	if(StringUtil.isStringEmpty(salePrice)){
    		salePrice = "0.00";
    	}
    	
    	// findProductIndex compares against the static taxRateStr as it stands now; taxRateStr is
    	// reset to the default rate only afterwards.
    	int index = findProductIndex((String)productInfo.get("ProductId"), (String)productInfo.get("ProductUnit"), salePrice);
    	if(index != -1){
    		Map<String, Object> item = listData.get(index);
    		// Merge example: existing count 2 plus 3 at price 10.00 and tax 13 gives count 5,
    		// SaleAmt 50.00, TaxAmt 6.50, AfterTaxAmt 56.50. Counts are rounded to the user's
    		// count digits.
    		double totalCount = StringUtil.add(StringUtil.strToDouble(item.get("SaleCount").toString()), saleCount);
    		item.put("SaleCount", StringUtil.doubleToStringForCount(totalCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
			
			double totalAmt = StringUtil.mul(totalCount, StringUtil.strToDouble(salePrice));
			// defaultSaleTaxRate is read from this static method, so it is a static value; merged
			// lines are always re-taxed at the default sale rate.
			taxRateStr = defaultSaleTaxRate;
			//消项税
			double taxAmt = StringUtil.mul(totalAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
			item.put( "TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
			item.put( "AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + totalAmt), BaseActivity.MoneyDecimalDigits));//含税金额
			item.put( "SaleAmt", StringUtil.parseMoneyEdit("" + totalAmt, BaseActivity.MoneyDecimalDigits));//实收金额
			
			// Serial numbers are appended only when the line is serial-managed ("1") and both maps
			// carry an SNList; the new ones are added to the existing JSONArray without checking
			// for duplicates.
			if("1".equals(String.valueOf(item.get("SNManage"))) && item.containsKey("SNList") && productInfo.containsKey("SNList"))
			{
				JSONArray addSNList = (JSONArray) productInfo.get("SNList");
				JSONArray SNList = (JSONArray) item.get("SNList");
				for(int i=0; i < addSNList.length(); i++)
				{
					try {
						SNList.put(addSNList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
    	}else{
    		listData.add(productInfo);
    	}
    }
	
	/**
     * 查找商品是否已经被选择过
     * @param productId
     * @param productUnit
     * @param salePrice
     * @return 已选商品的位置，未选过返回-1
     */
    private static int findProductIndex(String productId, String productUnit, String salePrice)
    {
    	// Linear search that returns the first match, or -1.
    	boolean isContain = false;
    	int index = 0;
    	for(int i=0; i<listData.size();i++)
        {
    		Map<String,Object> item = listData.get(i);
    		
    		// ProductId and unit are compared case-insensitively.
    		String pId = item.get("ProductId").toString().toLowerCase();
    		String pUnit = BusiUtil.getValueFromMap(item, "ProductUnit").toLowerCase();
    		
	    	// For package lines PTId stands in for ProductId, and the unit check always passes
	    	// because pUnit is set to the caller's own unit.
	    	if(item.containsKey("PTId")){
	    		pId = item.get("PTId").toString().toLowerCase();
	    		pUnit = productUnit.toLowerCase();
	    	}
	    	
    		// Price and tax rate are compared after money formatting, so "10" and "10.00" match.
    		// Tax is compared with the static taxRateStr, so callers must set it first.
    		if(productId.toLowerCase().equals(pId) && productUnit.toLowerCase().equals(pUnit)
    				&& StringUtil.parseMoneyEdit(salePrice,BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(item, "SalePrice"),BaseActivity.MoneyDecimalDigits))
    				&& StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(item, "TaxRate"), BaseActivity.MoneyDecimalDigits))){ 
    			isContain = true;
    			index = i;
    			break;
    		}
        }
    	return isContain ? index : -1;
    }
    
    /**
     * Static tax rate used when matching lines. It is set from defaultSaleTaxRate by the
     * tax-config reply, openProductSelectList and both add paths.
     */
    public static String taxRateStr = "";

	/**
	 * Order matters: the layout must exist before initViews looks up views, and initBusiness must
	 * create saleStorageBusiness before queryDefaultPrintDevice uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is built with this activity's handler, which is where shake messages
		// arrive; registration happens later, in onResume.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.sale_order_save);
		initViews();
		initBusiness();
		queryDefaultPrintDevice();//获取默认打印机
	}

	/**
	 * 1 is a normal order and 2 an online order (SaleType extra); online orders change labels,
	 * account fallbacks, handler rules, and turn off odd rounding in calculate.
	 */
	private int saleType = 1;
	private String saleLabel = "销售";
	
	/**
	 * Reads the launch extras, checks the add permission, wires the views by product type, and
	 * adds the text watchers. Form data is filled later, in initOrderForm.
	 */
	private void initViews() { 
		//2:线上订单
		if(getIntent().hasExtra("SaleType")){
			saleType = getIntent().getIntExtra("SaleType", 1);
		}
		if(saleType == 2){
			((TextView)findViewById(R.id.sale_product)).setText("线上订单商品");
			saleLabel = "线上";
		}
		
		if(getIntent().hasExtra("ClientRank")){
			clientRank = getIntent().getStringExtra("ClientRank");
		}
		
		// This runs after the online check, so product type 51 sets the store label even for
		// online orders.
		if(BusiUtil.getProductType() == 51){
			saleLabel = "门店";
		}
		
		// Only the client name is read here; the full SaleDetail is parsed again in initOrderForm.
		// The name lets repriceProducts know whether the client is unchanged.
		if(getIntent().hasExtra("SaleDetail")){
			try {
				lastClientName = new JSONObject(getIntent().getStringExtra("SaleDetail")).getString("ClientName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD))
		{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		clientSpinner = (FormCanEditSaleSpinner)findViewById(R.id.clientId); 
		// Product type 2 hides model select, the client divider and the whole send section. Other
		// types show the expiry dialog when the login reports a deadline.
		if (2 == BusiUtil.getProductType()){
			findViewById(R.id.product_model_btn).setVisibility(View.GONE);
			clientSpinner.showLine(false);
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}
		else
		{
			if(UserLoginInfo.getInstances().getIsDeadLine())
			{
				showTimeoutDialog();
			}
		}
		
		accountView = (DropDownView)findViewById(R.id.account); 
		accountView.setOnClickListener(this);
		clientTextView = clientSpinner.getValueView();
		clientSpinner.setSaleContactSearch();
		saleUserView = (DropDownView)findViewById(R.id.saleUser);
		otherAmtView = (FormEditText)findViewById(R.id.otherAmt);

		LinearLayout codeBtn = (LinearLayout)findViewById(R.id.code_btn);
		LinearLayout modelBtn = (LinearLayout)findViewById(R.id.product_model_btn);
		LinearLayout addBtn = (LinearLayout)findViewById(R.id.add_product);
		FormEditText discountRateTxt = (FormEditText)findViewById(R.id.discountRate);
		FormRemarkEditText sendAddressTxt = (FormRemarkEditText)findViewById(R.id.send_address);
		branchView = (DropDownView)findViewById(R.id.branch);
		// In product type 1 the branch picker shows only for system-branch users, and the client
		// spinner is limited to that branch. Other types hide the picker but still fill it,
		// because submit and the pickers read branchView.getSelectValue().
		if (1 == BusiUtil.getProductType())
		{
			String branchId = UserLoginInfo.getInstances().getBranchId();
			String branchName = UserLoginInfo.getInstances().getBranchName();

    		if(!UserLoginInfo.getInstances().getIsSysBranch())
    		{
    			branchView.setVisibility(View.GONE);
    			clientSpinner.showLine(false);
    		}
    		else
    		{
    			branchView.setVisibility(View.VISIBLE);
    			clientSpinner.showLine(true);
    		}
			
			branchView.setText(branchId,branchName);
			clientSpinner.setIsSelectContact(true);
			clientSpinner.setBranchId(branchId);
		}else{
			branchView.setText(UserLoginInfo.getInstances().getBranchId(),UserLoginInfo.getInstances().getBranchName());
			branchView.setVisibility(View.GONE);
			clientSpinner.showLine(false);
		}
		sendAddressTxt.setMaxLength(100);
		branchView.setOnClickListener(this);

		saleUserView.setOnClickListener(this);
		clientSpinner.setOnClickListener(this);
		
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {      
            @Instrumented
            @Override                   
            public void onClick(View v) {  
            	VdsAgent.onClick(this, v);
            	saveRequested = true;
            	saveAndNew = false;
            	saveMode = "0";
            	
    			saveService();
            }                                      
        }, "保存"); 
		
		// The save button starts hidden; refreshProductView shows it only while the list has at
		// least one line.
		titleBar.setBtnRightFirst(false);
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {                  
			@Instrumented
			@Override
	         public void onClick(View v) {                                                    
				 VdsAgent.onClick(this, v);
	        	 confirmExit(false);                         
	         }                                      
	    }); 
		
		codeBtn.setOnClickListener(this);
		modelBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.discount_type_img).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);
		findViewById(R.id.send_image).setOnClickListener(this);
		
		//输入框文字发生变化后,操作计算
		otherAmtView.addTextChangedListener(createCalcWatcher(1,otherAmtView));
		discountRateTxt.addTextChangedListener(createCalcWatcher(2,discountRateTxt));
 
	    //防止自动弹出列表
	    clientTextView.setFocusable(false);
	    clientTextView.setFocusableInTouchMode(false);
	    clientTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	    	@Instrumented
			@Override
	    	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    		VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
	    		JSONObject jObj = (JSONObject)arg0.getItemAtPosition(arg2);
	    		try {
	    			//是否为新客户
	    			if(jObj.has("IsNew") && jObj.getBoolean("IsNew")){
	    				clientSpinner.setText(jObj.getString("ClientName"));
	    			}
	    			else{
		    			String clientName = jObj.getString("ClientName");
		    			String clientId = jObj.getString("ClientId");
		    			String linkMan = BusiUtil.getValue(jObj, "ClientLink");
		    			String linkTel = BusiUtil.getValue(jObj, "ClientTel");
		    			String linkAddress = BusiUtil.getValue(jObj, "ReceAddress");
		    			setClientInfo(clientName,clientId,linkMan,linkTel,linkAddress);
	    			}
	    			
	    			AndroidUtil.hideSoftInput(SaleOrderAdd.this, clientTextView);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    });
	    
		// Without client add/edit permission the spinner is read-only and no watcher is attached.
		// Otherwise every typed change looks up a client id by name, once the spinner has data.
		if(!BusiUtil.getPermByMenuId(clientMenuId, BusiUtil.PERM_ADD_EDIT))
	    {
	    	clientSpinner.setCanEdit(false);
	    }
		else{
			clientSpinner.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(clientSpinner.getDataArray() != null && clientSpinner.getDataArray().length() > 0)
					{
						String realSelectValue = s.toString();
						clientSpinner.setRelateId(clientSpinner.getClientIdByClientName(realSelectValue));
						clientSpinner.setRelateName(realSelectValue);
					}
					// A reserved temporary-client name hides the sync option; onResume reads that
					// visibility to mark the spinner as a temporary client.
					if(s.toString().equals("线上临时客户")){
						findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);  
					}else{
						findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE); 
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		//送货地址
		sendAddressTxt.setTextHint("填写送货地址");
		sendAddressTxt.setMinLines(3);
		
		// Keeps the deposit within the payable total. beforeTextChanged saves the text before each
		// edit, so an over-limit value can be undone.
		FormEditText fetOrderAmt = (FormEditText) findViewById(R.id.fet_order_amt);
		fetOrderAmt.addOnTextChangeListener(new TextWatcher() {
			
			String previoustext = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(StringUtil.isStringNotEmpty(s.toString())){
					double orderAmt = StringUtil.strToDouble(s.toString());
					String txtShouldPayAmt = ((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText();
						
					double shouldPayAmt = StringUtil.strToDouble(txtShouldPayAmt);
					// A negative payable total (e.g. after a large discount amount) allows no
					// deposit, so the field is cleared.
					if(shouldPayAmt < 0){
						AndroidUtil.showToastMessage(SaleOrderAdd.this, "总计金额为负值，不能维护订金金额", Toast.LENGTH_LONG);
						fetOrderAmt.setText("");
					}else if (shouldPayAmt < orderAmt){
						AndroidUtil.showToastMessage(SaleOrderAdd.this, "订金金额不允许超过总计金额", Toast.LENGTH_LONG);
						// 之前输入的值超过总计金额时取总计金额，否则恢复之前的值
						if(StringUtil.strToDouble(previoustext) > shouldPayAmt ){
							fetOrderAmt.setText(txtShouldPayAmt);
						}else{
							fetOrderAmt.setText(previoustext);
						}
						fetOrderAmt.setInputSelection(start);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previoustext = s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		//特定产品类型下显示订金和结算账户
		if (BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51){
			fetOrderAmt.setVisibility(View.VISIBLE);
			findViewById(R.id.account).setVisibility(View.VISIBLE);
		}
		initResizeLayout();
	}

	private DropDownView accountView;
	private String accountId;
	private String clientRank = "";
	private DropDownView branchView = null;
	
	/**
	 * Gives the resizing root layout the shared list and names llBtn as the view it may hide,
	 * while the payable and deposit fields are listed as views it must keep visible.
	 */
	private void initResizeLayout(){
		ResizeRelativeLayout resizeLayout = (ResizeRelativeLayout) findViewById(R.id.rl_main);
		
		resizeLayout.setListData(listData);
		
		List<View> doNotHideViewList = new ArrayList<View>();
		doNotHideViewList.add(findViewById(R.id.txt_shouldPayAmt));
		doNotHideViewList.add(findViewById(R.id.fet_order_amt));
		resizeLayout.setDoNotHideViewList(doNotHideViewList);
		
		resizeLayout.setViewNeedToHide(findViewById(R.id.llBtn));
	}
	
	
	//查询默认打印机
	private void queryDefaultPrintDevice(){
		try {
			saleStorageBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {
		}
	}
	//初始化订单内容
	private void initOrderForm() {
		// Clears lines left by an earlier instance, since listData is static and outlives this
		// activity.
		listData.clear();
		String userName = UserLoginInfo.getInstances().getUserName(); 
		if(2 != BusiUtil.getProductType()){
			// The handler starts as the logged-in user; the employee suffix is left off only for
			// product type 2, matching applySaleUser.
			saleUserView.setText(UserLoginInfo.getInstances().getUserId(),userName+"（员工）");
		}else{
			saleUserView.setText(UserLoginInfo.getInstances().getUserId(),userName);
		}
		if(getIntent().hasExtra("SaleId"))
			saleId = getIntent().getStringExtra("SaleId");
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		moreMenuTitles.add("保存并审核");
		moreMenuListeners.add(new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if(!BusiUtil.getPermByMenuId(BaseActivity.saleOrderMenuId, BusiUtil.PERM_AUDIT))
		    	{
		    		AndroidUtil.showToastMessage(SaleOrderAdd.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		    	}
		    	else 
		    	{
		    		saveRequested = true;				
	            	saveMode = "1";
	            	saveAndNew = false;
	            	
	            	saveService();
		    	}
			}
		});
		
		// A non-empty SaleId means edit or copy; the Type extra defaults to 1, which is edit.
		if(StringUtil.isStringNotEmpty(saleId)){//修改销售单或者复制销售单
			int type = getIntent().getIntExtra("Type", 1);
			if(type == 1){  
				openMode = 1;
				titleBar.setTitle("编辑"+saleLabel+"订单");
	        	try {
					// Edit mode reloads customers only; the original bill number is shown later by
					// setFormData. Copy mode, below, also requests a new number.
					saleStorageBusiness.queryCustomerList(UserLoginInfo.getInstances().getBranchId(), "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(type == 2){ 
				openMode = 2;
				saleId = "";
				titleBar.setTitle("复制新增"+saleLabel+"订单"); 
				moreMenuTitles.add("保存并新增");
				moreMenuListeners.add(new View.OnClickListener() {
					@Instrumented
					@Override
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						saveAndNew  = true;
						saveRequested = true;						
		            	saveMode = "0";
		            	
		            	saveService();
					}
				});
	        	queryBillNoAndCustomerList();
			}
			// In edit and copy modes the "more" menu is set up only when SaleDetail is present;
			// setFormData then rebuilds listData and every field from it.
			if(getIntent().hasExtra("SaleDetail")){
				String saleDetailStr = getIntent().getStringExtra("SaleDetail");
				
				titleBar.setBtnRightThird(R.drawable.title_more_btn, moreMenuListeners, moreMenuTitles, "更多");
				titleBar.setBtnRightThird(false);
				
				if(StringUtil.isStringNotEmpty(saleDetailStr)){
					try {
						JSONObject datas = new JSONObject(saleDetailStr);
						setFormData(datas);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else{
			titleBar.setTitle("新增"+saleLabel+"订单");
			moreMenuTitles.add("保存并新增");
			moreMenuListeners.add(new View.OnClickListener() {
				@Instrumented
				@Override
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					saveAndNew  = true;
					saveRequested = true;						
	            	saveMode = "0";
	            	
	            	saveService();
				}
			});
			
			titleBar.setBtnRightThird(R.drawable.title_more_btn, moreMenuListeners, moreMenuTitles, "更多");
			titleBar.setBtnRightThird(false);
			try {
				// The reply, handled by applyDefaultValues, fills the default client and
				// settlement account for this branch.
				saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			userKeySuffix = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
			try {
				// If hashing fails, the raw user id plus SOB id stays as the key suffix.
				userKeySuffix = MD5.md5(userKeySuffix);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//读取零售订单or批发订单状态
			SharedPreferences sales = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
			// Remembered settings apply only if a key exists; otherwise the field defaults
			// (retail, rate mode) and the layout's images remain.
			if(sales.contains(saleTypeKeyPrefix + userKeySuffix)){
				isRetailSale = sales.getBoolean(saleTypeKeyPrefix + userKeySuffix, true);
				ImageView imageView = (ImageView)findViewById(R.id.sale_type_img);
				if(isRetailSale){
					imageView.setImageResource(R.drawable.icon_sale_type_sale);		
				}else{
					imageView.setImageResource(R.drawable.icon_sale_type_pf);	
				}
			}
			//读取折扣类型 折扣率or折扣额
			SharedPreferences sharedPreferences = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
			if(sharedPreferences.contains(discountTypeKeyPrefix + userKeySuffix)){
				isDiscountRate = sharedPreferences.getBoolean(discountTypeKeyPrefix + userKeySuffix, true);
				
				ImageView imageView4 = (ImageView)findViewById(R.id.discount_type_img);
				FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
				if(isDiscountRate){
					imageView4.setImageResource(R.drawable.icon_discount_rate);
					discountRate.setLabel("折扣率（%）");
					discountRate.setText("100");
				}else{
					imageView4.setImageResource(R.drawable.icon_discount_amt);
					discountRate.setLabel("折扣额（元）");
					discountRate.setText("0.00");
				}
			}
			// 默认当前时间
			((DropDownView)findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView)findViewById(R.id.saleDate)).setShowHMS(true);
			
			((DropDownView)findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
			
			queryBillNoAndCustomerList();
			
			//读取送货信息开关
			SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
			if(sp.contains(sendKeyPrefix + userKeySuffix)){
				// The send switch defaults to off unless a value was stored for this user and
				// account set.
				sendEnabled = sp.getBoolean(sendKeyPrefix + userKeySuffix, false);
			}
			
			ImageView imageView = (ImageView)findViewById(R.id.send_image);
			if(sendEnabled){
				imageView.setImageResource(R.drawable.able);
				findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
				((DropDownView)findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
			}else{
				imageView.setImageResource(R.drawable.unable);
				findViewById(R.id.send_info_ll).setVisibility(View.GONE);
				findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			}
		}
	}
	 
	/**
	 * The two replies arrive in handle and are routed to setSaleNo and setClientList.
	 */
	public void queryBillNoAndCustomerList(){
		try {
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			saleStorageBusiness.queryBillNoByType("25", contactId,sobId);

            //如果是1，进行仓库过滤，否则客户不过滤仓库
            String branchId ="";
            // Only product type 1 filters customers by the login branch; other types pass an empty
            // branch id to get every customer.
            if(1 == BusiUtil.getProductType()) {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }
			saleStorageBusiness.queryCustomerList(branchId, "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stays false until a save button is pressed; getSOBState reads it to choose between building
	 * the form and submitting.
	 */
	private boolean saveRequested = false;
	/**
	 * Mode 3 is set only by backReload after save-and-new; shakeAction treats 0 and 3 alike.
	 */
	private int openMode = 0; //0:新增 1:编辑 2:复制新增 3:保存并新增
	
	/**
	 * Starts two async lookups: the IsCheckSalePrice config (which sets checkSalePriceConfig in
	 * handle) and the sale tax config, whose reply calls querySOBState and so continues startup.
	 */
	private void initBusiness() {
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		//得到系统配置参数的值
		new SettingBusiness(this).querySysConfigValue("IsCheckSalePrice");
		querySaleTaxRateIsOpenAndValue();
	}

	/**
	 * One factory serves both amount fields; type picks whether the discount range check and tax
	 * update run.
	 */
	private TextWatcher createCalcWatcher(final int type,final FormEditText editText)
	{
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				switch(type)
				{
					case 1:
						calculate();
						break;
					case 2:
						double currentVal = StringUtil.strToDouble(editText.getText());
						if(isDiscountRate){
							// In rate mode a value outside 0..100 becomes "100". In amount mode a
							// value below 0 or above the pre-tax total becomes "0.00", e.g. 250
							// against a 200 total. Break skips recalculating with the rejected
							// value.
							if(currentVal > 100 || currentVal < 0){
								editText.setText("100");
								break;
							}
						}else{
							if(currentVal > StringUtil.strToDouble(saleAmtStr)|| currentVal < 0){
								editText.setText("0.00");
								break;
							}
						}
						calculate();
						//根据是否开启销项税计算销项税税额
						updateTaxAmount();
						break;
					default:
						break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count , int after) {	}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}
	
	/**
	 * 设置客户及送货联系信息
	 */
	private void setClientInfo(String clientName, String clientId, String linkMan, String linkTel, String linkAddress) {
		clientSpinner.setText(clientId, clientName);
		FormEditText linkManTxt = (FormEditText)findViewById(R.id.link_man);
		FormEditText linkTelTxt = (FormEditText)findViewById(R.id.link_tel);
		FormRemarkEditText sendAddressTxt = (FormRemarkEditText)findViewById(R.id.send_address);
		sendAddressTxt.setMaxLength(100);
		//同步客户信息或送货信息都为空时，用客户的联系信息填充
		if(findViewById(R.id.sync_to_client_info).getVisibility() == View.VISIBLE && !temporaryClient
				|| linkManTxt.getText().equals("") && linkTelTxt.getText().equals("") && sendAddressTxt.getText().equals("")){
			linkManTxt.setText(linkMan);
			linkTelTxt.setText(linkTel);
			sendAddressTxt.setText(linkAddress);
		}
	}
	
	/**
	 * Reached only through confirmExit(true); the list is cleared before the order list opens so
	 * the shared lines do not carry over.
	 */
	private void openSaleList()
	{
		listData.clear();

		Intent intent = new Intent();
		intent.setAction(WiseActions.SaleList_Action);
		startActivity(intent);
	}

	/**
	 * Cleared first so the onRestart that follows this result does not redraw a second time. Codes
	 * 1002 and 221, and successful product (4) or model (1000) picks, only redraw, because those
	 * screens already wrote into listData.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		reloadOnRestart = false;
		// Returning from the print screen (request 90, started by setSetting) closes this screen.
		if(requestCode == 90){//打印界面返回
			finish();
		}
		if(resultCode == 1002){
			refreshProductView();
		}
		else if(4 == requestCode && resultCode == 1)
		{
			refreshProductView();
		}else if(requestCode == 1000 && resultCode == 1)
		{
			refreshProductView();
		}else if(resultCode == 221){
			refreshProductView();
		}else{
			// The account picker result (request 2) stores the chosen id and name; the rest of
			// this block needs non-null data.
			if (requestCode == 2 && requestCode == 2) {
				if(data != null){
					accountId = data.getStringExtra("Id");
					accountView.setText(accountId,data.getStringExtra("Name"));
				}
			}
			
			if(data != null){
				//扫描添加商品返回
				if(requestCode == 12 && resultCode == 20)
				{
					showScanProductDialog(data);
				}else if(requestCode == 12 && resultCode == 21){
					try {
						String selectedProductListStr = data.getStringExtra("HasSelectedProductBySerialList");
						if(StringUtil.isStringNotEmpty(selectedProductListStr))
						{
							addProductsBySerialList(new JSONArray(selectedProductListStr));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if(10 == requestCode)
				{
					// Two different extras are read: TemporaryClient sets the sync option's
					// visibility, and IsTemporaryClient sets the flag that setClientInfo uses.
					if(data.getBooleanExtra("TemporaryClient", false)){//是临时客户
						findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
					}else{
						findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE);
					}
					
					temporaryClient=data.getBooleanExtra("IsTemporaryClient", false);
					// Result code 2 means the user came back from the search to type freely. After
					// a 100 ms delay the field is focused, the cursor moved to the end and the
					// keyboard forced open.
					if(resultCode == 2){
						if(data.getBooleanExtra("IsFromSearchButton", false)){
							clientSpinner.postDelayed(new Runnable() {  
							    @Override
							    public void run() {  
							    	clientSpinner.getValueView().requestFocus();
							    	Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getValueView().getText().toString().length());
						        	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							        inputManager.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
							        clientSpinner.setText(clientSpinner.getText());
							        Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
							    }  
							},100);
						}
					}
					else// 从选择关联客户列表返回
					{
						if(data.hasExtra("RelateId")){//判断是不是已经关联
							applyRelatedClient(data);
						} 
					}
				}
				else if(3 == requestCode)
				{
					applySaleUser(data);
				}else if(requestCode == 140 && resultCode == 1){

					DropDownView branchView = (DropDownView)findViewById(R.id.branch);
					String branchBeforeChange = branchView.getSelectValue();

					String branchId = data.getStringExtra("SelectedId");
					String branchName = data.getStringExtra("Name");

					branchView.setText(branchId,branchName);
					//当所属仓库没变的时候不需要执行以下操作
					if(!branchBeforeChange.equals(branchId)){
						if(!branchId.equals(UserLoginInfo.getInstances().getBranchId()))//选择了其他公司或者仓库清空经手人
						{
							saleUserView.setText("","");
						}else{
							//经手人变默认的
							String userName = UserLoginInfo.getInstances().getUserName();
							if(2 != BusiUtil.getProductType())
							{
								saleUserView.setText(UserLoginInfo.getInstances().getUserId(),userName+"（员工）");
							}else{
								saleUserView.setText(UserLoginInfo.getInstances().getUserId(),userName);
							}
						}

						// Customers are reloaded for the new branch only for system-branch users
						// in product type 1. Defaults are then re-queried, and their reply
						// replaces the client and account.
						if(UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()){
							try {
								saleStorageBusiness.queryCustomerList(branchId, "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						//公司重新查询客户
						clientSpinner.setBranchId(branchId);
						clientSpinner.setIsSelectContact(true);

						try {
							saleStorageBusiness.querySystemAllDefault(branchId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * True means onRestart redraws the product list. Flows whose result is handled in
	 * onActivityResult set it to false; onRestart then skips once and sets it back.
	 */
	private boolean reloadOnRestart = true;
	/**
	 * 扫描后添加到商品列表
	 * */
	private void addProductsBySerialList(JSONArray selectedProductListStr) throws JSONException
	{
		int size = selectedProductListStr.length();
		for (int i = 0; i < size; i++) {//添加产品到商品列表
			currentProduct = selectedProductListStr.getJSONObject(i);
			int scanCount = currentProduct.getJSONArray("SNList").length();
			String salePrice = "0";
			// A product with no price for the current sale type is added at "0".
			if(currentProduct.has(isRetailSale?"SalePrice":"PFPrice"))
			salePrice = currentProduct.getString(isRetailSale?"SalePrice":"PFPrice");
			double totalAmount = StringUtil.mul(scanCount, StringUtil.strToDouble(salePrice).doubleValue());
			addProductToList(currentProduct, scanCount,salePrice,totalAmount,"");
			refreshProductView();
			currentProduct = null;
		}
		
	}
	
	/**
	 * The dialog is created once and then reused, so settings passed at creation, such as
	 * checkSalePriceConfig, stay as they were then. Both buttons get new listeners on each call so
	 * they act on the latest currentProduct.
	 */
	private void showScanProductDialog(Intent data){
		reloadOnRestart = true;
		String productInfo = data.getStringExtra("ProInfo"); 
		String barcode = data.getStringExtra("BarCode");
		if(scanProductDialog == null){
			scanProductDialog = BusiContinueScanProductDialog.createDialog(this);
			scanProductDialog.initAllViews(checkSalePriceConfig, false, false);
			scanProductDialog.hideStockView();
			
			scanProductDialog.setOrder(true);
		}
		
		if(StringUtil.isStringNotEmpty(productInfo)){
			try {
				currentProduct = new JSONObject(productInfo);
				scanProductDialog.setAllText(currentProduct, isRetailSale, barcode, "", "",clientRank);
				//如果有序列号，显示出序列号图片
				if(currentProduct.getInt("SNManage") == 1)
				{
					scanProductDialog.showProductSNImage();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		((Button)scanProductDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// "Continue" needs a client and a valid entry, then adds the line and reopens the
				// scanner. "Done" skips the client check.
				if(checkClientInput() && validateScannedProduct(true))
				{
					addScannedProductToList();
					scanProductDialog.dismiss();
					
					openContinueScan();
				}
			}
		});

		((Button)scanProductDialog.findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if(validateScannedProduct(false))
				{
					addScannedProductToList();
					scanProductDialog.dismiss();
				}
			}
		});
		scanProductDialog.show();
	}
	
	//客户相关
	private void applyRelatedClient(Intent data) {
    	clientTextView.setFocusable(false);
    	clientTextView.setFocusableInTouchMode(false);
    	
    	clientTextView.setFocusable(true);
    	clientTextView.setFocusableInTouchMode(true);
    	String relateId = BusiUtil.getValueFromIntent(data, "RelateId");
    	String relateName = BusiUtil.getValueFromIntent(data, "RelateName");
    	
    	String linkMan = BusiUtil.getValueFromIntent(data, "ClientLink");
		String linkTel = BusiUtil.getValueFromIntent(data, "ClientTel");
		String linkAddress = BusiUtil.getValueFromIntent(data, "ReceAddress");

		if(data.hasExtra("ClientRank"))
			clientRank = data.getStringExtra("ClientRank");
		
    	setClientInfo(relateName,relateId,linkMan,linkTel,linkAddress);
    	if(data.getBooleanExtra("IsFromSearchButton", false)){
    		clientSpinner.postDelayed(new Runnable() {  
    		    @Override
    		    public void run() {  
    		    	clientSpinner.getValueView().requestFocus();
    		    	Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
    		    	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		        inputManager.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
    		    }  
    		},100);
    	}
    }

    //经手人相关
	private void applySaleUser(Intent data) {
		employeeId = BusiUtil.getValueFromIntent(data,"Id");
		isEmployee = data.getBooleanExtra("IsEmployee", true);
		String employName = BusiUtil.getValueFromIntent(data,"Name");
		if(2 != BusiUtil.getProductType())
		{
			if(isEmployee){
				employName += "（员工）";
			}else{
				employName += "（导购员）";
			}
		}
		saleUserView.setText(employeeId, employName);
	}
	
	/**
	 * Reopens the scanner for the next product of a continuous scan.
	 */
	private void openContinueScan() {
		// IsOpenIO chooses the warehouse scanner or the no-warehouse scanner. Both use request
		// code 12, so results go back to showScanProductDialog or addProductsBySerialList.
		if(IsOpenIO != 0)
		{
			Intent intent = new Intent(WiseActions.Scan_Action);
			//是连续扫描
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("WarehouseId", "");
			intent.putExtra("BillType", 3);
			// SaleType here is 0 for retail and 1 for wholesale, the reverse of isRetailSale's
			// boolean sense.
			intent.putExtra("SaleType", isRetailSale?0:1);
			intent.putExtra("ContactName", clientSpinner.getText());
			intent.putExtra("BranchId", branchView.getSelectValue());
			startActivityForResult(intent, 12);
		}
		else
		{
			Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
			intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			//是连续扫描
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("IsNoWarehouseScan", true);
			intent.putExtra("isSaleType", isRetailSale);
			intent.putExtra("IsCheckSalePrice", checkSalePriceConfig);
			intent.putExtra("WarehouseId", "");
			intent.putExtra("BillType", 3);
			intent.putExtra("SaleType", isRetailSale?0:1);
			intent.putExtra("BranchId", branchView.getSelectValue());
			intent.putExtra("ContactName", clientSpinner.getText());
			startActivityForResult(intent, 12);
		}
	}

	/**
	 * Returns true only when the dialog's price, count and total pass Validator, the count suits
	 * the unit, and (with price checks on) the price is not below LowerPrice. A JSONException is
	 * only printed and the result is true.
	 */
	private boolean validateScannedProduct(boolean isContinueScan){
		try{
			JSONArray json = new JSONArray();
			json.put(new JSONObject().put(Validator.Param_Tip,"单价").put(Validator.Param_MustInput,true).put(Validator.Param_Value, scanProductDialog.getPrice()).put(Validator.Param_Type, 4) );
			json.put(new JSONObject().put(Validator.Param_Tip,"数量").put(Validator.Param_MustInput,true).put(Validator.Param_Value, scanProductDialog.getCount()).put(Validator.Param_Type, 16) );
			json.put(new JSONObject().put(Validator.Param_Tip,"总价").put(Validator.Param_MustInput,true).put(Validator.Param_Value, scanProductDialog.getTotalAmt()).put(Validator.Param_Type, 4) );

			JSONObject checkRet = Validator.validatorData(json);

			if(!checkRet.getBoolean(Validator.Param_CanExecute))
			{
				alert(checkRet.getString(Validator.Param_ErrorMsg));
				return false;
			}
			
			String isDecimal = BusiUtil.getValue(currentProduct, "IsDecimal");
			String unitName = BusiUtil.getValue(currentProduct, "UnitName");
			// Units with IsDecimal "0" take whole counts only, e.g. 1.5 is rejected.
			if("0".equals(isDecimal) && !CommonUtil.checkInt(scanProductDialog.getCount()))
			{
				alert("单位为 "+unitName+" 时，商品数量不能为小数。");
				return false;
			}

			String lowerPriceStr = BusiUtil.getValue(currentProduct, "LowerPrice");
			//检测输入的价格是否是低于最低售价的
			if(checkSalePriceConfig == 1){
				double lowerPrice = StringUtil.strToDouble(lowerPriceStr);
				if(StringUtil.strToDouble(scanProductDialog.getPrice()) < lowerPrice){
					confirm("当前商品单价低于最低销售价", "确定", "取消", new DialogInterface.OnClickListener() {
						@Instrumented
						@Override
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							addScannedProductToList();
							scanProductDialog.dismiss();
							
							if(isContinueScan){
								//是连续扫描
								openContinueScan();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Instrumented
						@Override
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							scanProductDialog.findViewById(R.id.price).requestFocusFromTouch();
							scanProductDialog.findViewById(R.id.price).requestFocus();
						}
					});
					return false;
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Copies price, count, total and price type from the dialog into a list line, then redraws.
	 * currentProduct is cleared so a second call adds nothing.
	 */
	private void addScannedProductToList(){
		if(currentProduct != null){
			String salePrice = scanProductDialog.getPrice();
			double saleCount = StringUtil.strToDouble(scanProductDialog.getCount());
			double totalAmount= StringUtil.strToDouble(scanProductDialog.getTotalAmt());
			String priceType = scanProductDialog.getPriceType();
			addProductToList(currentProduct, saleCount,salePrice,totalAmount,priceType);
			refreshProductView();
			currentProduct = null;
		}
	}
	
	/**
	 * The customer list reply feeds the spinner's suggestions and the name-to-id lookup used by
	 * the client text watcher.
	 */
	public void setClientList(BusinessData busiData) throws JSONException
	{
		JSONArray cList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);  
		clientSpinner.setDataArray(cList);
	}
	
	/**
	 * Tax-inclusive sum of all lines, written by calculateMoney; calculate uses it as the base
	 * that the discount is applied to.
	 */
	private String TotalProductAmt = ""; // 全部商品含税合计金额
	private String afterTaxAmt = ""; // 最近添加商品的含税金额
	/**
	 * Pre-tax sum of all lines, written by calculateMoney; discount-amount math and the discount
	 * range check divide by or compare with it.
	 */
	private String saleAmtStr = ""; //销售总计金额
	
	public void goBack(){
		listData.clear();
		finish();
	}

	/**
	 * Runs after a successful save. It returns result 1 to the caller, clears the lines, records
	 * the mode, and requests user settings of type "9"; the reply goes to setSetting, which
	 * prints, reopens or closes.
	 */
	public void backReload()
	{
		setResult(1);
		listData.clear();
		if(saveAndNew){
			openMode = 3;
		}else{
			openMode = 0;
		}
		try {
			saleStorageBusiness.getSettingByUserIdAndType("9");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set when the save request is sent and cleared by either save reply; together with submitted
	 * it blocks duplicate submits.
	 */
	private boolean saveInProgress = false;

	/**
	 * Collects every field and sends one saveSaleOrder call. A save that is still running, or one
	 * that already succeeded, only shows the duplicate-submit toast.
	 */
	private void submitSaleOrder() {
		String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
		String clientName = clientSpinner.getText();
		String saleDate  = ((DropDownView)findViewById(R.id.saleDate)).getText();
		// This local shadows the saleAmtStr field and reads the displayed pre-tax total.
		String saleAmtStr = ((FormEditText)findViewById(R.id.saleAmt)).getText();
		String discountRate = getDiscountRateValue();
		String discountAmt = getDiscountAmountValue();
		String discountedAmt = getDiscountMoneyValue();
		String saleRemark = ((FormRemarkEditText)findViewById(R.id.saleRemark)).getText().toString();
		String saleUser = saleUserView.getSelectValue();
		String investAmt = ((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText();
		String otherAmt = otherAmtView.getText();
		String fetOrderAmt = ((FormEditText)findViewById(R.id.fet_order_amt)).getText();
		String fractionAmt = ((FormEditText)findViewById(R.id.fet_fraction_amt)).getText();
		// The tax amount is sent only when sale tax is on; otherwise "0".
		String rateAmt = isOpenSaleTaxRate==1 ? ((FormEditText)findViewById(R.id.rateAmt)).getText():"0";
		
		if(discountRate.equals("")){
			discountRate = "100";
		}
	 	//送货信息
		String shipDate = "";
        String linkId = "";
        String linkMan = "";
        String linkTel = "";
        String linkAddress = "";
        
		if(sendEnabled == true){
			shipDate = ((DropDownView)findViewById(R.id.send_date)).getText();
			// A sync value of "0" sends an empty link id; any other value is sent as the link id.
			String sendClientFlay = ((DropDownView)findViewById(R.id.sync_to_client_info)).getSelectValue();
			//"0"=不同步
			if("0".equals(sendClientFlay))
				linkId = "";
			else
				linkId = sendClientFlay;
			linkMan = ((FormEditText)findViewById(R.id.link_man)).getText();
			linkTel = ((FormEditText)findViewById(R.id.link_tel)).getText();
			linkAddress = ((FormRemarkEditText)findViewById(R.id.send_address)).getText();
		}
		//防止重复提交
		if(!saveInProgress&&!submitted){
			saveInProgress = true;
        //开启商品折扣时，把折后价还原为折前单价
    	 for(Map<String,Object> item : listData){
    		 if(isOpenSaleDetailDiscount){
	    		 item.put("DiscountPrice", item.get("SalePrice"));
	    		 
	    		 double price = BusiUtil.getValueFromMap(item, "SalePrice", 0.0);
	    		 double lineDiscountRate = BusiUtil.getValueFromMap(item, "DiscountRate", 100.00); 
	    		 //如果折扣率为0 SalePrice为0
	    		 if(lineDiscountRate == 0 )
	    			price = 0;
	    		 else
	    		     price = DoubleUtil.div(price,DoubleUtil.div(lineDiscountRate, 100.00));
	
				 item.put("SalePrice", DoubleUtil.getPriceStr(price,UserLoginInfo.getInstances().getPriceDecimalDigits()));
    		 }else{
    			 // With line discounts off, both discount keys are removed so they are not sent.
    			 item.remove("DiscountPrice");
    			 item.remove("DiscountRate");
    		 }
    	 }
			String branchId = branchView.getSelectValue();
			SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
			try {
				saleOrderBusiness.saveSaleOrder(branchId,saleId, 
						saveMode, 
						rateAmt,
						isOpenSaleTaxRate+"",
						 billNo, clientName.trim(), saleDate, 
						saleAmtStr, discountRate, discountedAmt,
						saleRemark, saleUser, isRetailSale, isDiscountRate, discountAmt,
						otherAmt, investAmt, listData, shipDate, linkId, 
						linkMan, linkTel, linkAddress,fetOrderAmt,accountId,saleType,fractionAmt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
		}
    
	}

	/**
	 * 获取折扣率
	 * @return
	 */
	private String getDiscountRateValue(){
		String discountRate = "";
		double saleAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.saleAmt)).getText());
		if(isDiscountRate){
			FormEditText discountRateEdit = (FormEditText)findViewById(R.id.discountRate);
			discountRate = discountRateEdit.getText().toString();
			//转为%数格式
			if(discountRate.contains("%")) {
				discountRate = discountRate.replace("%", "");
			}
			
			if(StringUtil.isStringEmpty(discountRate)){
				discountRate = "100";
			}
		}else{
			String discountInput = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountInput)){
				//总售价为0时折扣率为100
				if(saleAmt == 0){
					discountRate = "100";
				}else{
					discountRate = StringUtil.doubleToString4((saleAmt-StringUtil.strToDouble(discountInput))/saleAmt*100);
				}
			}
		}
		return discountRate;
	}
	/**
	 * 获取折扣额
	 * @return
	 */
	private String getDiscountAmountValue(){
		String discountAmt = "";
		double saleAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.saleAmt)).getText());
		if(isDiscountRate){
			String discountInput = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountInput)){
				discountAmt = StringUtil.doubleToString4((1-StringUtil.strToDouble(discountInput)/100)*saleAmt);
			}
		}else{
			discountAmt = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
		}
		
		if(StringUtil.isStringEmpty(discountAmt)){
			discountAmt = "0";
		}
		return discountAmt;
	}
	/**
	 * 折后金额
	 * @return
	 */
	private String getDiscountMoneyValue(){
		String discountedAmt = "";
		double saleAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.saleAmt)).getText());
		if(isDiscountRate){
			String discountInput = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountInput)){
				 discountedAmt = StringUtil.parseMoneyEdit(""+(StringUtil.strToDouble(discountInput).doubleValue()/100*saleAmt),MoneyDecimalDigits);
			}else{  //为空时折扣率为100
				discountedAmt=((FormEditText)findViewById(R.id.saleAmt)).getText();
			}
		}else{
			 discountedAmt = StringUtil.parseMoneyEdit(""+(saleAmt-StringUtil.strToDouble(((FormEditText)findViewById(R.id.discountRate)).getText().toString())),MoneyDecimalDigits);
		}
		return discountedAmt;
	}

	//设置默认打印机，需要时打印上一单
	private void setDefaultPrintDevice(BusinessData busiData) throws JSONException{
		JSONObject jObject = busiData.getData();   
		JSONObject jData=jObject.getJSONObject("Data");   
		if(jData.getBoolean("HasData")){
			printIp=jData.getString("PrintIP");
		}
		else{
			printIp="";
		}
		if(getIntent().hasExtra("PrintLastBusi")){
			String lastSaleId=getIntent().getStringExtra("LastSaleId");   
			Intent intent;
			if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
				if(StringUtil.isStringNotEmpty(printIp)){
					intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
					intent.putExtra("PrintIP", printIp);
				}else{
					intent = new Intent(WiseActions.Bluetooth_Action);
				}
			}
			else{
				intent = new Intent(this,PrintPreviewActivity.class);
				intent.putExtra("PrintIP", printIp);
			}
			intent.putExtra("classType", SaleOrderDetail.class.getName());
			intent.putExtra("BusiId", lastSaleId);
			intent.putExtra("Type", "9");
			startActivity(intent);
		}
		
	}
	
	/**
	 * Called with the settings reply after a save. Printing happens only when NowPrint is "1" and
	 * the user has print permission.
	 */
	private void setSetting(BusinessData busiData) throws JSONException{
		boolean isNowPrint=false;
		String isEnlargeFont = "0";
		JSONObject jObject = busiData.getData();   
		JSONObject jData=jObject.getJSONObject(BusinessData.PARAM_DATA);
		if(jData.getBoolean("HasData")){
			JSONObject setData=jData.getJSONObject("SettingData");
			if("1".equals(setData.getString("NowPrint"))){
				isNowPrint=true;
			}
			isEnlargeFont = BusiUtil.getValue(setData, "IsEnlargeFont");
		}else{
			isNowPrint=false; 
		}
		
		if(isNowPrint && BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_PRINT))
		{
			// Save-and-new with printing opens a new copy of this screen with PrintLastBusi and
			// LastSaleId, and that copy prints the order once its printer lookup returns. saleId
			// holds the id that handle stored from the save reply.
			if(saveAndNew){
				Intent intentAdd = new Intent();   
				intentAdd.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
				intentAdd.putExtra("PrintLastBusi",true);
				intentAdd.putExtra("LastSaleId",saleId);
				startActivity(intentAdd);
				finish();
			}else{
				Intent intent;
				if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
					if(StringUtil.isStringNotEmpty(printIp)){
						intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
						intent.putExtra("PrintIP", printIp);
					}else{
						intent = new Intent(WiseActions.Bluetooth_Action);
					}
				}
				else{
					intent = new Intent(this,PrintPreviewActivity.class);
					intent.putExtra("PrintIP", printIp);
				}
				intent.putExtra("classType", SaleOrderDetail.class.getName());
				intent.putExtra("BusiId", saleId);
				intent.putExtra("Type", "9");
				intent.putExtra("FontSizeEnlarge", isEnlargeFont);
				// Request code 90 makes onActivityResult close this screen when printing returns.
				startActivityForResult(intent, 90);  
			}
		}
		else
		{
			if(saveAndNew){
				Intent intentAdd = new Intent();   
				intentAdd.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
				startActivity(intentAdd);
			}
			finish();
		}
		// Reset so a later save in this instance does not reopen the screen.
		saveAndNew = false;
	}
	
	private boolean hasDisabledProduct = false;
	private boolean hasDeletedProduct = false;
	private boolean submitted = false;
	/**
	 * Single entry point for business replies, chosen by action name. On failure a save reply also
	 * resets the save flags and restores discounted prices, and every failure shows its message in
	 * a dialog.
	 */
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData)data;

				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
						getSOBState(busiData);
					}
					//是否检查最低售价
					else if("SystemConfig.SysConfigValue".equals(busiData.getActionName())){
						JSONObject configData = busiData.getData().getJSONObject("Data");
						checkSalePriceConfig = configData.getInt("ConfigValue");
					}else if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(busiData.getActionName())){
						setClientList(busiData);
					}
					else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName()))
					{
						setSaleNo(busiData);
					}
					//读取单据默认设置
					else if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
						applyDefaultValues(busiData.getData().getJSONObject("Data"));
					}
					else if("ACT__SaleOrder_SaveSaleOrder".equals(busiData.getActionName())){
						// Once true it is never reset here, so this instance refuses any further
						// submit.
						submitted = true;
						JSONObject obj = busiData.getData();
						String msg = obj.getString(BusinessData.RP_Message);
						// The server's stopped-client message also clears the client field.
						if(msg.equals("当前客户已经停用，请重新维护客户信息"))
							clientSpinner.setText("", "");
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
						if(!(toast instanceof Toast))
							toast.show();
						else
							VdsAgent.showToast(toast);
						
						// Sale type and discount type are remembered only after a successful save.
						saveSaleTypePreference();
						//保存折扣类型 折扣率or折扣额
						SharedPreferences sharedPreferences = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
						sharedPreferences.edit()
										.putBoolean(discountTypeKeyPrefix + userKeySuffix, isDiscountRate)
										.commit();
						
						saveInProgress = false;
						BaseListActivity.isRunReloadOnce = true;	
						backReload();
						
						// The reply's Data holds the saved order id, which the print and reopen
						// paths use.
						saleId = obj.getString("Data");
					}else if ("ACT_Config_TaxRate_Sale".equals(busiData.getActionName())){
						JSONObject configData = busiData.getData().getJSONObject("Data");
						isOpenSaleTaxRate = configData.getInt("ConfigValue");
						// With sale tax on, the reply's rate becomes the default for new lines and
						// the matching rate; with it off, new lines get "0". querySOBState then
						// continues startup.
						if(isOpenSaleTaxRate == 1){
							defaultSaleTaxRate = busiData.getData().getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						}else{
							defaultSaleTaxRate = "0";
						}
						querySOBState();
					}
					//查询商品信息
					else if("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName())){
						this.barcodeProductData = busiData.getData();
						handleBarCodeResult(barcodeProductData);
					}
					else if("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())){
						setSetting(busiData);
					}
					else if("ACT_getDefaultPrintDeviceByUserId".equals(busiData.getActionName())){
						setDefaultPrintDevice(busiData);
					}
				}
				else
				{
					if("ACT__SaleOrder_SaveSaleOrder".equals(busiData.getActionName())){
						saveInProgress = false;
						saveAndNew = false;
						//保存失败时恢复折后价，以便再次保存
						if(isOpenSaleDetailDiscount){
							for(Map<String,Object> item : listData){
								if(item.containsKey("DiscountPrice"))
									item.put("SalePrice", item.get("DiscountPrice"));
							}
						}
					}
					
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 1 turns on minimum-price checks (red prices, warnings, confirm dialogs); it stays 0 until
	 * the IsCheckSalePrice reply arrives.
	 */
	private int checkSalePriceConfig = 0;
	
	/**
	 * Writes the number both to the visible label and to the BillNo field, which saveService and
	 * submitSaleOrder read.
	 */
	public void setSaleNo(BusinessData busiData) throws JSONException
	{
		JSONObject result = busiData.getData();
		String billNo = result.getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
		((TextView)findViewById(R.id.billNo_txt)).setText(billNo);
		((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
	}

	/**
	 * 应用单据默认设置  包括客户 账户
	 * 
	 */
	private void applyDefaultValues(JSONObject data){
		try {
			clientSpinner.setClickable(true);
			clientTextView.setFocusable(true);
			clientTextView.setFocusableInTouchMode(true);
			clientSpinner.setBtnEnabled(true);
			if(data.has("DefaulstClientList")){
				JSONArray defaultClient = data.getJSONArray("DefaulstClientList");
				if(defaultClient.length()>0){
					JSONObject client = defaultClient.getJSONObject(0);
					String clientId = BusiUtil.getValue(client, "ClientId");
	    			String clientName = BusiUtil.getValue(client, "ClientName");
	    			String linkMan = BusiUtil.getValue(client, "ClientLink");
	    			String linkTel = BusiUtil.getValue(client, "ClientTel");
	    			String linkAddress = BusiUtil.getValue(client, "ReceAddress");
	    			clientRank = BusiUtil.getValue(client, "ClientRank");
	    			
	    			setClientInfo(clientName,clientId,linkMan,linkTel,linkAddress);
				}else{
					clientSpinner.setText("", "");
				}
			}else{
				clientSpinner.setText("", "");
			}
			if(data.has("DefaulstAccountList")){
				JSONArray defaultAccount = data.getJSONArray("DefaulstAccountList");
				if(defaultAccount.length()>0){
					JSONObject account = defaultAccount.getJSONObject(0);
					accountId =  account.getString("AccountId");
					accountView.setText(accountId,account.getString("AccountName"));
					// Online orders whose default account has no name fall back to
					// DefaultAccountId and DefaultAccountName.
					if(saleType == 2 && StringUtil.isStringEmpty(account.getString("AccountName"))){
						accountId =  account.getString("DefaultAccountId");
						accountView.setText(accountId,account.getString("DefaultAccountName"));
					}
				}else{
					accountId =  "";
					accountView.setText(accountId,"");
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the current retail/wholesale choice so the next new order starts with it.
	 */
	private void saveSaleTypePreference(){
		SharedPreferences sales = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
		sales.edit()
				.putBoolean(saleTypeKeyPrefix + userKeySuffix, isRetailSale)
				.commit();
	}
	
    /**
     * Rebuilds listData and every field from a saved order. Disabled and deleted lines are dropped
     * and flagged, so refreshProductView can say what was removed.
     */
    public void setFormData(JSONObject datas) throws JSONException
    {
        JSONArray SaleDetails = datas.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
        
        String saleTaxRateIsOp="";
        
        if(datas.has("IsOpenTaxRate")){
        	saleTaxRateIsOp = datas.getString("IsOpenTaxRate");
        }
        
        //商品列表
        for (int i = 0; i < SaleDetails.length(); i++) {
        	JSONObject prod = SaleDetails.getJSONObject(i);
        	
        	// ProductState 0 marks a disabled line; an empty PTId makes it a plain product,
        	// otherwise a package. Deleted lines (ProductIsDel 1) are checked only when the line
        	// is not disabled.
        	if(prod.getInt("ProductState") == 0){
        		if(StringUtil.isStringEmpty(prod.getString("PTId")))
        			hasDisabledProduct = true;
        		else 
        			hasDisabledPackage = true;
        	}else if(prod.has("ProductIsDel")&&1 == prod.getInt("ProductIsDel")){
        		hasDeletedProduct = true;
        	}
    		else{
    			
    	        Map<String,Object> map = new HashMap<String,Object>();  
    	        
    	        Iterator<String> it =prod.keys();
    	        while(it.hasNext()){
    	        	String key = it.next();
    	        	
    	        	// Copy mode drops the line's SaleId and Id so the server treats the lines as
    	        	// new.
    	        	if(openMode == 2){
    	        		//复制新增时不复制明细的单据Id
    		        	if("SaleId".equals(key) || "Id".equals(key))
    		        		continue;
    	        	}
    	        	
    	        	map.put(key, prod.get(key));
    	        }
                //单据与当前销项税开关不一致时调整税额
                if("1".equals(saleTaxRateIsOp)&&isOpenSaleTaxRate==0){
                	map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
                	map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
                	map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                }else if("0".equals(saleTaxRateIsOp)&&isOpenSaleTaxRate==1){
                	Double taxRate = 0d;
                	Double saleAmt = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                	map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
                	map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "" + saleAmt * taxRate / 100.0);
                	map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, "" + (saleAmt * taxRate / 100.0 + saleAmt));
                }

    	        listData.add(map);  
    		}
        }
		
		String clientId = BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_ClientId);
		// A stopped client is cleared with a toast; ClientIsStop must be present, or the
		// JSONException ends the fill early.
		if(datas.getString("ClientIsStop").equals("1")){
			clientSpinner.setText("", "");
			AndroidUtil.showToastMessage(SaleOrderAdd.this, "当前客户已经停用，请重新维护客户信息", Toast.LENGTH_SHORT);
		}else{
			clientSpinner.setText(clientId, BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_ClientName));
		}
		clientTextView.setFocusable(true);
		clientTextView.setFocusableInTouchMode(true);
		
        // BillType 0 or missing means retail; any other value means wholesale.
        int saleTypeInt = 0;
        if(datas.has(SaleModifyDataAdapter.PARAM_BillType)){
            saleTypeInt =  datas.getInt(SaleModifyDataAdapter.PARAM_BillType);
        }
        
        String saleTypeStr = (saleTypeInt == 0) ? "零售" : "批发" ;
        ((TextView)findViewById(R.id.sale_type_str)).setText(saleTypeStr);
        if(saleTypeInt == 0){
        	isRetailSale = true;
        }else{
        	isRetailSale = false;
        }
		((FormEditText)findViewById(R.id.saleAmt)).setText(BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_SaleAmt));
		if(1==isOpenSaleTaxRate){
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_TaxAmt));
		}else{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		otherAmtView.setText(BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_OtherAmt));
		((FormEditText)findViewById(R.id.sale_shouldPayAmt)).setText(BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_FAReceAmt));
		//业务时间不晚于最新月结日期，则业务时间置为空，需要重新选择
		if(LoginActivity.LastBalanceDate.compareTo(BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_SaleDate)) >= 0 ){
			((DropDownView)findViewById(R.id.saleDate)).setText("");
		}else{
			((DropDownView)findViewById(R.id.saleDate)).setText(BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_SaleDate));
		}
		((DropDownView)findViewById(R.id.saleDate)).setShowHMS(true);
		//经手人判断是否被停用显示相应提示
		String saleUserDel = BusiUtil.getValue(datas, "SaleUserDel");
		String saleUserState = BusiUtil.getValue(datas, "SaleUserState");
		
		// The handler is kept only when both SaleUserDel and SaleUserState are "0". An empty or
		// "0" SaleUserType marks an employee, "1" a guide.
		if("0".equals(saleUserDel)&&"0".equals(saleUserState)){
			employeeId = BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_SaleUser);
			String employName = BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_SaleUserName);
			if(BusiUtil.getProductType() != 2){
				String employType = BusiUtil.getValue(datas,"SaleUserType");
				if(StringUtil.isStringEmpty(employType) || "0".equals(employType)){
					employName += "（员工）";
					isEmployee = true;
				}else if("1".equals(employType)){
					employName += "（导购员）";
					isEmployee = false;
				}
			}
			saleUserView.setText(employeeId, employName);
			
			// Online orders in product type 1 from a branch other than the system branch get their
			// handler cleared.
			if(saleType == 2 && BusiUtil.getProductType() == 1
   				 && !BusiUtil.getValue(datas,"BranchId").equals(UserLoginInfo.getInstances().getSysBranchId()))//非总公司下的单据清空经手人
			{
				employeeId = "";
				saleUserView.setText("","");
			}
		}else if(saleUserDel.equals("1")){
			employeeId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(SaleOrderAdd.this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
		}else if(saleUserState.equals("1")){
			employeeId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(SaleOrderAdd.this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
		}

		String branchId = BusiUtil.getValue(datas,"BranchId");
		String branchName = BusiUtil.getValue(datas,"BranchName");
		branchView.setText(branchId,branchName);

		clientSpinner.setBranchId(branchId);
		
		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(BusiUtil.getValue(datas,SaleModifyDataAdapter.PARAM_SaleRemark));

		refreshProductView();
		
		FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
		ImageView imageView3 = (ImageView)findViewById(R.id.discount_type_img);
		
		// A missing DiscountType counts as 0, rate mode; the field gets the saved rate or the
		// saved discount amount.
		int discountType = 0 ;
		if(datas.has(SaleModifyDataAdapter.PARAM_DiscountType)){
			discountType = datas.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		}
		
		if(discountType == 0){
			isDiscountRate = true;
		}else{
			isDiscountRate = false;
		}
		
		if(isDiscountRate){ 
			discountRate.setLabel("折扣率");
			imageView3.setImageResource(R.drawable.icon_discount_rate);
			discountRate.setText(BusiUtil.getValue(datas, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else{
			discountRate.setLabel("折扣额");
			imageView3.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setText(BusiUtil.getValue(datas, SaleModifyDataAdapter.PARAM_DisAmt));
		}

		String ReceDate= BusiUtil.getValue(datas,"ReceDate");
		String ClientLink= BusiUtil.getValue(datas,"ClientLink");
		String ClientTel= BusiUtil.getValue(datas,"ClientTel");
		String ReceAddress= BusiUtil.getValue(datas,"ReceAddress");

		ImageView sendInfoView = (ImageView)findViewById(R.id.send_image);
		
		DropDownView sendDate = (DropDownView)findViewById(R.id.send_date);
		FormEditText sendManFet = (FormEditText)findViewById(R.id.link_man);
		FormEditText sendNumFet = (FormEditText)findViewById(R.id.link_tel);
		FormRemarkEditText addressFet = ((FormRemarkEditText)findViewById(R.id.send_address));
		// With all four shipping fields empty the send switch is turned off, but the contact
		// fields are still filled from the Old* client values, so turning it on shows the client's
		// details.
		if(StringUtil.isStringEmpty(ReceDate) && StringUtil.isStringEmpty(ClientLink) && StringUtil.isStringEmpty(ClientTel) && StringUtil.isStringEmpty(ReceAddress)){
			sendEnabled = false;
			sendInfoView.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			
			ClientLink= BusiUtil.getValue(datas,"OldClientLink");
			ClientTel= BusiUtil.getValue(datas,"OldClientTel");
			ReceAddress= BusiUtil.getValue(datas,"OldClientAddress");
			
			sendDate.setText(CommonUtil.getNowDateStr());
			sendManFet.setText(ClientLink);
			sendNumFet.setText(ClientTel);
			addressFet.setText(ReceAddress);
		}else{
			sendEnabled = true;
			sendInfoView.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			
			sendDate.setText(ReceDate);
			sendManFet.setText(ClientLink);
			sendNumFet.setText(ClientTel);
			addressFet.setText(ReceAddress);
		}
        
        
        //编辑时显示原单号
        if(openMode == 1){
        	String busiNo = BusiUtil.getValue(datas,"SaleNo");
        	((TextView)findViewById(R.id.billNo_txt)).setText(busiNo);
        	((FormEditText)findViewById(R.id.BillNo)).setText(busiNo);
        }
        
		String accountIsStop =BusiUtil.getValue(datas,"AccountIsStop");
		// A stopped account is cleared with a toast naming it; online orders with an unnamed
		// account fall back to the default account, as in applyDefaultValues.
		if("1".equals(accountIsStop)){
			AndroidUtil.showToastMessage(SaleOrderAdd.this, 
					datas.getString("AccountName")+"账户已停用，请重新选择结算账户", Toast.LENGTH_LONG);
			accountId = "";
			accountView.setText("","");
		}else{
			accountId = BusiUtil.getValue(datas,"AccountId");
			accountView.setText(accountId, datas.getString("AccountName"));
			if(saleType == 2 && StringUtil.isStringEmpty(datas.getString("AccountName"))){
				accountId = BusiUtil.getValue(datas,"DefaultAccountId");
				accountView.setText(accountId, datas.getString("DefaultAccountName"));
			}
		}
		//有订金时回填
		String deposit =BusiUtil.getValue(datas,"Deposit"); 
		// The deposit is filled in only when above zero, so the deposit watcher runs only for real
		// amounts.
		if(StringUtil.strToDouble(deposit)>0){
			((FormEditText) findViewById(R.id.fet_order_amt)).setText(deposit);
		}
    }
	
	/**
	 * 原单据中是否有包含停用商品的套餐
	 */
	private boolean hasDisabledPackage = false;
	//条形码扫描获取商品的json数据
	private JSONObject barcodeProductData = null;
	/**
	 * Client name of the order being edited or copied; empty for new orders.
	 */
	private String lastClientName = "";
	/**
	 * Handles a barcode lookup reply. When HasData is true the matching line gets one more unit. A
	 * product not yet in the list is not added; the view is only redrawn.
	 */
	private void handleBarCodeResult(JSONObject barcodeReply) {
		try {
			currentProduct = barcodeReply.getJSONObject(BusinessData.PARAM_DATA);
			boolean hasData = currentProduct.getBoolean("HasData");

			if (hasData) 
			{
				String productId = currentProduct.getString("ProductId");
				addCountToExistingProduct(currentProduct, 1, productId);
				currentProduct = null;
			} else
			{
				AndroidUtil.showToastMessage(this, "未扫描到商品",Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 更新商品数量
	 * @param product 商品
	 * @param count 数量
	 * @param productId 商品id
	 */
	private void addCountToExistingProduct(JSONObject product,double count, String productId) {
		boolean productIncluded = false;
		int index = 0;
		if(listData != null && listData.size() != 0)
		{
			String productUnitId = "";
			try {productUnitId = product.getString("UnitId");} 
			catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			//商品列表中是否已经存在最新的商品
			for(int i=0, col=listData.size(); i<col;i++)
			{
				String pId = listData.get(i).get("ProductId").toString();
				String pUId = listData.get(i).get("ProductUnit").toString();
				if(pId.equals(productId) && productUnitId.equals(pUId))
				{
					productIncluded = true;
					index = i;
					break;
				}
			}

			if(productIncluded)
			{
				Map<String, Object> item = listData.get(index);
				String salePrice =item.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
				double newCount = StringUtil.strToDouble(item.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
				newCount  = StringUtil.add(newCount,count);
				double totalAmt = StringUtil.strToDouble(salePrice)*newCount;
				listData.get(index).put( SaleModifyDataAdapter.PARAM_SaleCount, StringUtil.doubleToStringForCount(newCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				listData.get(index).put( SaleModifyDataAdapter.PARAM_SaleAmt, StringUtil.parseMoneyEdit("" + totalAmt,MoneyDecimalDigits));
			}
		}
		refreshProductView();
	}
	
	/**
	 * Adds a scanned product or merges it into a matching line. Merges re-tax at the default rate.
	 * New lines take their tax from totalAmount, not price × count, e.g. totalAmount 100 at rate
	 * 13 gives TaxAmt 13.00 and AfterTaxAmt 113.00.
	 */
	private void addProductToList(JSONObject product,double count,String salePrice,double totalAmount,String priceType){
			if(listData == null) listData = new ArrayList<Map<String, Object>>();
			
			try {
				if(StringUtil.isStringEmpty(salePrice)){
					salePrice = "0.00";
				}
				
				String productId = product.getString("ProductId");
				String productUnitId = product.getString("UnitId");
				
		    	// The lookup uses the product's main UnitId, before any auxiliary unit below is
		    	// chosen.
		    	int index = findProductIndex(productId, productUnitId, salePrice);
		    	if(index != -1){
		    		Map<String, Object> item = listData.get(index);
		    		double totalCount = StringUtil.add(StringUtil.strToDouble((String) item.get("SaleCount")), count);
	    			item.put("SaleCount", StringUtil.doubleToStringForCount(totalCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
    			
	    			double totalAmt = StringUtil.mul(totalCount, StringUtil.strToDouble(salePrice));
	    			taxRateStr = defaultSaleTaxRate;
	    			//消项税
	    			double taxAmt = StringUtil.mul(totalAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
	    			item.put( "TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, MoneyDecimalDigits));
	    			item.put( "AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + totalAmt), MoneyDecimalDigits));//含税金额
	    			item.put( "SaleAmt", StringUtil.parseMoneyEdit("" + totalAmt, MoneyDecimalDigits));//实收金额
	    			
	    			if("1".equals(String.valueOf(item.get("SNManage"))) && item.containsKey("SNList"))
					{
						JSONArray addSNList = product.getJSONArray("SNList");
						JSONArray SNList = (JSONArray) item.get("SNList");
						for(int i=0; i < addSNList.length(); i++)
						{
							SNList.put(addSNList.get(i));
						}
					}
		    	}else{
		    		
		    		Map<String, Object> productInfo = new HashMap<String, Object>();

		    		int snManage = product.getInt("SNManage");
		    		String productCode = product.getString("ProductCode");
		    		String productName = product.getString("ProductName");
		    		String lowSalePrice = product.getString("LowerPrice");
		    		double limitPrice = StringUtil.strToDouble(lowSalePrice);
		    		String PFPrice = product.getString("PFPrice");
		    		
		    		String productForm = product.getString("ProductForm");
					String barCode="";
					String productUnit = "";
					String unitRatio = "";
					// IsMain "0" means the scanned unit is an auxiliary unit, so its barcode,
					// name, ratio and id (cur* fields) are used for the new line.
					if("0".equals(BusiUtil.getValue(product, "IsMain"))){ //当前选中的是辅单位 需要显示辅单位所需信息
						barCode = product.getString("curBarCode");
						productUnit = product.getString("curUnitName");
						unitRatio = product.getString("curUnitRatio");
						productUnitId = product.getString("curUnitId");
					}
					else{
		    			barCode = product.getString("BarCode");  
		    			productUnit = product.getString("UnitName");
		    			unitRatio = product.getString("UnitRatio"); 
					}
		    		if(StringUtil.isStringEmpty(salePrice)){
		    			salePrice = "0.00";
		    		}
		    		String isDecimal = product.getString("IsDecimal");
		    		String contactId = UserLoginInfo.getInstances().getContactId();
		    		String SOBId = UserLoginInfo.getInstances().getSobId();
		    		String CurStoreCount = product.getString("CurStoreCount");  
		    		
		    		double salePriceNum = StringUtil.strToDouble(salePrice);
		    		
		    		//单据默认销项税率
		    		taxRateStr = defaultSaleTaxRate;
		    		double taxAmtNum = ((StringUtil.strToDouble(taxRateStr)) * totalAmount / 100);
		    		String TaxAmt = StringUtil.parseMoneyEdit("" + taxAmtNum  , MoneyDecimalDigits);
		    		// Also records the new line's tax-inclusive amount in the afterTaxAmt field.
		    		afterTaxAmt = StringUtil.parseMoneyEdit("" + (taxAmtNum + totalAmount)  , MoneyDecimalDigits);
		    		
		    		productInfo.put("SNManage", snManage);

		    		productInfo.put("TaxRate",  taxRateStr);//销项税税率
		    		productInfo.put("TaxAmt", TaxAmt);
		    		productInfo.put("AfterTaxAmt", afterTaxAmt);//含税金额
		    		
		    		productInfo.put("ProductCode", productCode);
		    		productInfo.put("ProductUnit", productUnitId);
		    		productInfo.put("BarCode", barCode);
		    		productInfo.put("PFPrice", PFPrice);
		    		productInfo.put("ProductName", productName);
		    		productInfo.put("ProductForm", productForm);
		    		productInfo.put("PropertyList", BusiUtil.getValue(product, "PropertyList"));
		    		productInfo.put("ProductUnitName", productUnit);
		    		productInfo.put("UnitRatio",unitRatio);
		    		productInfo.put("ProductId", productId);
		    		if(StringUtil.isStringNotEmpty(priceType)){
		    			productInfo.put("PriceType", priceType);
		    		}
		    		productInfo.put("SaleAmt", StringUtil.parseMoneyEdit(""+totalAmount, MoneyDecimalDigits));//实收金额
		    		productInfo.put("SalePrice",  StringUtil.parseMoneyEdit(salePrice, MoneyDecimalDigits));
		    		productInfo.put("SaleCount", StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits()));
		    		productInfo.put("ContactId",contactId );
		    		productInfo.put("IsDecimal", isDecimal);
		    		productInfo.put("CurStoreCount", CurStoreCount);  
		    		productInfo.put("LowSalePrice", lowSalePrice);
		    		productInfo.put("SOBId", SOBId);

		    		// The line discount rate is computed by ProductUtils against LSPrice for
		    		// retail or NormalPFPrice for wholesale; the same price is stored as RefPrice.
		    		if(isOpenSaleDetailDiscount){
			    		if(isRetailSale){
			    			productInfo.put("DiscountRate", ProductUtils.computeDiscountRate(product.getString("LSPrice"), salePrice));
			    		}else{ 
			    			productInfo.put("DiscountRate", ProductUtils.computeDiscountRate(product.getString("NormalPFPrice"), salePrice));
			    		}
		    		}
		    		/**
		    		 * 零售取LSPrice，批发取NormalPFPrice作为参考价
		    		 */
		    		if(isRetailSale){
		    			productInfo.put("RefPrice", product.getString("LSPrice"));
		    		}else{ 
		    			productInfo.put("RefPrice", product.getString("NormalPFPrice"));
		    		}
		    		
		    		// A price below the minimum only shows a toast here; the line is still added,
		    		// and renderProductList later shows it in red.
		    		if(checkSalePriceConfig == 1){
		    			if (salePriceNum < limitPrice) {
		    				AndroidUtil.showToastMessage(SaleOrderAdd.this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
		    			}
		    		}
		    		listData.add(productInfo);
		    	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	@Override
    protected void onRestart(){
    	// Redraws after returning from screens that changed listData directly, unless a result
    	// handler already did so.
    	if(reloadOnRestart)
    	{
    		refreshProductView();
    	}
    	else 
    		reloadOnRestart = true;
    	
    	super.onRestart();
    }
	
	/**
	 * Shows or hides the list area, totals and save buttons by whether listData has lines. A
	 * non-empty list is recomputed by calculateMoney and then drawn row by row.
	 */
	private void refreshProductView()
    {
    	TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
    	if(listData.size() > 0)
    	{
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			calculateMoney();
			renderProductList();
			
			// The first time products appear, the base info is collapsed behind a "show" link,
			// once per instance; showBaseInfo reverses it.
			if(!baseInfoCollapsed){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE); //首次选择商品后显示 单据基本信息 提示View
				findViewById(R.id.sale_type_line).setVisibility(View.GONE);
				findViewById(R.id.base_info).setVisibility(View.GONE);//初始化后 隐藏基本信息
				baseInfoCollapsed  =true;
			}

			((TextView)findViewById(R.id.txt_product_tip)).setText("已选"+listData.size()+"种");
			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			
			titleBar.setBtnRightFirst(true);
			titleBar.setBtnRightThird(true);
    	}
    	else{
    		findViewById(R.id.listView).setVisibility(View.GONE);
    		findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			((TextView)findViewById(R.id.txt_product_tip)).setText("");
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
				
			titleBar.setBtnRightFirst(false);
			titleBar.setBtnRightThird(false);
    	}
    	
    	// The dropped-line flags are set only by setFormData and never reset here, so the
    	// filtering toast shows on every refresh after loading an order with dropped lines.
    	if(hasDisabledProduct || hasDeletedProduct){
    		if(hasDisabledPackage){
    			AndroidUtil.showToastMessage(SaleOrderAdd.this, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。", Toast.LENGTH_LONG);
    		}else{
    			AndroidUtil.showToastMessage(SaleOrderAdd.this, "已为您过滤原单据中删除/停用的商品。", Toast.LENGTH_LONG);
    		}
    	}else if(hasDisabledPackage){
			AndroidUtil.showToastMessage(SaleOrderAdd.this, "已为您过滤原单据中包含停用商品的套餐。", Toast.LENGTH_LONG);
    	}
    }
    
    /**
     * Makes sure the base info collapses only once, so a later showBaseInfo is not undone by the
     * next refresh.
     */
    private boolean baseInfoCollapsed = false;
    /**
     * 渲染商品列表
     */
    private void renderProductList() {
		LinearLayout listView = (LinearLayout)findViewById(R.id.listView);
		listView.removeAllViews();
		int amtFractCount = 0; 
		int size = listData.size();
		double listCount=0d; 
		for (int i = 0; i < size; i++) {
			View view = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			final Map<String,Object> map = listData.get(i);

			if(i==0)
			{
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			// 设置产品名称 
			TextView productName = (TextView)view.findViewById(R.id.productName);  
			// The name is capped at 75% of the screen width so the amount column still fits.
			productName.setMaxWidth((int)(0.75*AndroidUtil.getScreenWidth(this)));
			String productForm = "";
			if(map.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
    			productForm = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductForm));
			
			String propertyList = "";
			if(map.containsKey("PropertyList")){
				propertyList = BusiUtil.formatPropertyList(map.get("PropertyList").toString());
			}
    		productName.setText(String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductName))+(StringUtil.isStringEmpty(productForm)?"":("/"+productForm))+(StringUtil.isStringEmpty(propertyList)?"":("/"+propertyList)));   

    		//设置商品id
    		TextView productId = (TextView)view.findViewById(R.id.product_id);
			final String productValue = map.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			productId.setText(productValue);
			//总金额
			((TextView)view.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneyView(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString(),MoneyDecimalDigits));
			if(StringUtil.isStringNotEmpty(String.valueOf(map.get("SaleRemark")))){ 
				view.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			
			final String PTId = BusiUtil.getValueFromMap(map,"PTId");
			if(StringUtil.isStringNotEmpty(PTId)){
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				view.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			
			//单价
			((TextView)view.findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString(),MoneyDecimalDigits)); 
			
			double count = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString()); 
			// listCount adds raw counts across all lines, whatever their unit, for the total
			// quantity field.
			listCount += count;
			String countStr = StringUtil.getCountByUnit(count,map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			//数量
			//单位名称
			String pName = BusiUtil.getValueFromMap(map, SaleModifyDataAdapter.PARAM_ProductUnitName);
			if(StringUtil.isStringEmpty(pName) && map.containsKey("UnitName")){
				pName = map.get("UnitName").toString();
			}
			
			((TextView)view.findViewById(R.id.count)).setText(countStr+StringUtil.replaceNullStr(pName));
			
				// The position is captured per row. Every delete redraws the whole list, so each
				// captured position matches listData again.
				final int itemPosition = i;
				view.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
					
					@Instrumented
					@Override
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent();
						if(map.containsKey("SaleRemark"))
							intent.putExtra("SaleRemark", map.get("SaleRemark").toString());
						
						// Package lines (non-empty PTId) open the package editor; other lines open
						// the product editor. Both edit listData by Position, and the redraw
						// happens in onRestart.
						if(StringUtil.isStringNotEmpty(PTId)){ //调整套餐商品
							intent.setAction(WiseActions.saleProductPackageEdit_Action);
							intent.putExtra("PTId", PTId);
							intent.putExtra("SaleCount", map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
							intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
							intent.putExtra("TaxRate", map.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());  
							intent.putExtra("TaxAmt", map.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
							intent.putExtra("ActionType", "com.obbedor.wise.seller.order.action.saleOrderAdd");
							intent.putExtra("Position", itemPosition);   
							intent.putExtra("ProductName", map.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
							intent.putExtra("RefPrice", BusiUtil.getValueFromMap(map, "RefPrice"));
							intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(map, "PackageDetail"));
							intent.putExtra("OweState", 1);
							if(isOpenSaleDetailDiscount){
								intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(map, "DiscountRate"));
							}
							reloadOnRestart = true; 
						}else{  
							intent.putExtra("ProductId", productValue);  
							intent.putExtra("SaleCount", map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
							intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
							intent.putExtra("TaxRate", BusiUtil.getValueFromMap(map, SaleModifyDataAdapter.PARAM_TaxRate).toString());
							intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(map, SaleModifyDataAdapter.PARAM_TaxAmt).toString());
							intent.putExtra("UnitId", map.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
							
							String unitName = "";
							if(map.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName))
								unitName = map.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
						    else if(map.containsKey("UnitName"))
						    	unitName = map.get("UnitName").toString();

							intent.putExtra("UnitName",unitName);
							intent.putExtra("IsDecimal", map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());     
							
							intent.putExtra("Position", itemPosition);
							intent.putExtra("IsSaleType",isRetailSale);
							intent.putExtra("OweState", 1);
							if(saleType == 2){
								intent.putExtra("SaleType", saleType);
							}
							intent.putExtra("IsCheckSalePrice", checkSalePriceConfig);
							if(isRetailSale){
								// A missing PriceType defaults to "1" for retail and "2" for
								// wholesale, the codes repriceProducts writes.
								intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map, "PriceType"), "1"));
							}else{
								intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map, "PriceType"), "2"));
							}
							intent.putExtra("RefPrice", BusiUtil.getValueFromMap(map, "RefPrice"));
							intent.putExtra("ContactName", clientSpinner.getText());
							intent.putExtra("BranchId",branchView.getSelectValue());
							intent.putExtra("ClientRank", clientRank);
							intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderProductEdit");
							//商品级折扣
							if(isOpenSaleDetailDiscount){
								intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(map, "DiscountRate"));
							}
							
							reloadOnRestart = true;  
						}
						startActivity(intent);
					}
				});
				
				view.findViewById(R.id.item_main).setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
							
							@Instrumented
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								VdsAgent.onClick(this, arg0, arg1);
								// Removes by the position captured at render time, then redraws,
								// which also refreshes totals and buttons.
								listData.remove(itemPosition);
								refreshProductView(); 
							}
						});
						
						return true;
					}
				});
			
			if(checkSalePriceConfig == 1){
				double lowPrice;
				// The minimum comes from LowSalePrice, which scanned lines carry, else LowerPrice,
				// else Double.MAX_VALUE.
				if(map.containsKey("LowSalePrice")){
					lowPrice = StringUtil.strToDouble(map.get("LowSalePrice").toString());
				}else if(map.containsKey("LowerPrice")){
				   lowPrice = StringUtil.strToDouble(map.get("LowerPrice").toString());
				}else{
				   lowPrice = Double.MAX_VALUE;
				}
				if(StringUtil.strToDouble(map.get("SalePrice").toString()) < lowPrice){
					TextView txt_price=(TextView)view.findViewById(R.id.price);
					// -65536 is 0xFFFF0000, opaque red in ARGB.
					int txt_red=-65536;//红色
					txt_price.setTextColor(txt_red);
					amtFractCount++;
				}
			}
				listView.addView(view);
		}
		// One toast for all red rows instead of one per row.
		if(amtFractCount>0){
			AndroidUtil.showToastMessage(SaleOrderAdd.this, "单价标红的商品，低于最低销售价。", Toast.LENGTH_LONG);
		}
		((FormEditText)findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(listCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
	}
    
    /**
     * 根据是否开启销项税计算折扣后的销项税税额
     */
    private void updateTaxAmount() {
    	if(1 == isOpenSaleTaxRate){
    		double taxAmtSum = 0.0;
    		String discount = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
    		int size = listData.size();
    		for (int i = 0; i < size; i++) {
    			Map<String, Object> map = listData.get(i);
    			String saleAmt = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
    			String taxRate = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
    			double saleAmtNum = StringUtil.strToDouble(saleAmt);
    			double itemTaxAmt = StringUtil.strToDouble(taxRate) * saleAmtNum / 100.0;
    			if(isDiscountRate){
    				// In rate mode a discount text that is not a number leaves the tax unscaled.
    				taxAmtSum = StringUtil.isInputNumberAllowZero(discount) ? itemTaxAmt * StringUtil.strToDouble(discount).doubleValue() / 100.0 + taxAmtSum
    						: itemTaxAmt + taxAmtSum;
    			}else if(StringUtil.isInputNumberAllowZero(discount)){
    				// In amount mode a zero total adds no tax for the line, and an invalid
    				// discount adds full tax only while the total is non-zero.
    				double totalSaleAmt = StringUtil.strToDouble(saleAmtStr);
    				if(totalSaleAmt != 0.0){
    					taxAmtSum = itemTaxAmt * ((totalSaleAmt - StringUtil.strToDouble(discount)) / totalSaleAmt) + taxAmtSum;
    				}
    			}else if(StringUtil.strToDouble(saleAmtStr).doubleValue() != 0.0){
    				taxAmtSum = itemTaxAmt + taxAmtSum;
    			}
    		}
    		findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
    		findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
    		((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit("" + taxAmtSum, MoneyDecimalDigits));
    	}else{
    		// With sale tax off, the tax amount field and its divider are hidden.
    		findViewById(R.id.rateAmt).setVisibility(View.GONE);
    		findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Recomputes both order totals from the lines, then tax and payable, which read them. Example:
     * 100 at 13% plus 50 at 0% gives TotalProductAmt 163.00 and saleAmtStr 150.00.
     */
    public void calculateMoney() {
    	Double totalSum = 0.00;
    	Double totalSaleAmt = 0.00;
    	for (int i = 0; i < listData.size(); i++) {
    		Map<String, Object> map = listData.get(i);
			String SaleAmt = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
			String taxRate = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
			//总金额包含税额
			totalSum = totalSum + (StringUtil.strToDouble(SaleAmt) + StringUtil.strToDouble(SaleAmt) * StringUtil.strToDouble(taxRate)/100);
			//销售金额
			totalSaleAmt = StringUtil.strToDouble(SaleAmt) + totalSaleAmt;
    	}
    	//含税合计金额
    	TotalProductAmt = StringUtil.parseMoneyEdit("" + totalSum, MoneyDecimalDigits);
    	//销售总计金额
    	this.saleAmtStr = StringUtil.parseMoneyEdit("" + totalSaleAmt,MoneyDecimalDigits);
    	((FormEditText)findViewById(R.id.saleAmt)).setText(this.saleAmtStr);
    	updateTaxAmount();
		calculate();
	}
	
	/**
	 * 实时更新总金额
	 * 折扣率：金额=含税合计金额*折扣率
     * 折扣额：金额=含税合计金额*(销售总计金额-折扣额)/销售总计金额
     * 总计金额=折扣后金额+其他费用，开启抹零时再做抹零处理
	 * */
	public void calculate()
	{
		FormEditText investAmtTxt = (FormEditText)findViewById(R.id.txt_shouldPayAmt);
		FormEditText discountRateTxt = (FormEditText)findViewById(R.id.discountRate);
		FormEditText tempAmtTxt = (FormEditText)findViewById(R.id.sale_shouldPayAmt);
		
		String discountRate = discountRateTxt.getText();
		// Rate mode applies rate / 100 to the tax-inclusive total. Amount mode scales it by
		// (pre-tax − discount) / pre-tax, and uses the full total when pre-tax is zero. A
		// non-numeric discount applies none.
		if(StringUtil.isInputNumberAllowZero(discountRate))
		{
			double tempAmt = 0;
			if(isDiscountRate){
				tempAmt = StringUtil.strToDouble(discountRate)*StringUtil.strToDouble(TotalProductAmt)/100; 
			}else{
				if(StringUtil.strToDouble(saleAmtStr)!=0){
					tempAmt = (StringUtil.strToDouble(saleAmtStr)-StringUtil.strToDouble(discountRate))/StringUtil.strToDouble(saleAmtStr)*StringUtil.strToDouble(TotalProductAmt);  
				}else{
					tempAmt = 1*StringUtil.strToDouble(TotalProductAmt);  
				}
			}
			tempAmt +=	StringUtil.strToDouble(otherAmtView.getText());
			tempAmtTxt.setText(StringUtil.parseMoneyEdit(""+tempAmt,MoneyDecimalDigits));
		}
		else
			tempAmtTxt.setText(StringUtil.parseMoneyEdit(""+(StringUtil.strToDouble(TotalProductAmt)+StringUtil.strToDouble(otherAmtView.getText())),MoneyDecimalDigits));
		String payAmtStr = tempAmtTxt.getText();
		
		// Odd-amount rounding is applied only when the user's OddProcess setting is non-zero and
		// the order is not online; the rounded value replaces both payable fields.
		if(UserLoginInfo.getInstances().getOddProcess()!=0&&saleType!=2)
        {
			String[] roundAmounts=splitOddAmount(payAmtStr);
        	FormEditText txt_fractionAmt =(FormEditText)findViewById(R.id.fet_fraction_amt);
        	txt_fractionAmt.setText(roundAmounts[1]);
            txt_fractionAmt.setVisibility(View.VISIBLE);
        	investAmtTxt.setText(roundAmounts[0]);
        	tempAmtTxt.setText(roundAmounts[0]);
        }
        else
        {
        	investAmtTxt.setText(payAmtStr);
        }
	}

	/**
	 * 按抹零设置处理金额
	 * @param strAmount 传需要处理的金额
	 * @return 返回处理后的金额 [0]总金额 [1]抹零金额
	 */
	private String[] splitOddAmount(String strAmount){
		String[] roundAmounts = new String[2];
		int oddprocess=UserLoginInfo.getInstances().getOddProcess();
		if(oddprocess==0){
			roundAmounts[0]=strAmount;
			roundAmounts[1]=DoubleUtil.getPriceStr(0, UserLoginInfo.getInstances().getPriceDecimalDigits());
		}else{
			if(oddprocess==1)
			roundAmounts[0]=DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(strAmount,1), UserLoginInfo.getInstances().getPriceDecimalDigits());
			else if(oddprocess==2)
			roundAmounts[0]=DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(strAmount,0), UserLoginInfo.getInstances().getPriceDecimalDigits());
			else if(oddprocess==3)
			roundAmounts[0]=DoubleUtil.getPriceStr(DoubleUtil.round(strAmount,1), UserLoginInfo.getInstances().getPriceDecimalDigits());
			else if(oddprocess==4)
			roundAmounts[0]=DoubleUtil.getPriceStr(DoubleUtil.round(strAmount,0), UserLoginInfo.getInstances().getPriceDecimalDigits());
			roundAmounts[1]=DoubleUtil.getPriceStr(DoubleUtil.sub(strAmount, roundAmounts[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
		}
		return roundAmounts;
	}
	
	/**
	 * The back key always goes through the unsaved-data check instead of the default close.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			confirmExit(false);
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	/**
	 * An empty list closes at once. Otherwise leaving needs a confirm, which clears the shared
	 * lines and BaseActivity.allSnMap before closing; both callers here pass false.
	 */
	private void confirmExit(final boolean goToList) {
		if (listData.size() <= 0) {
			
			finish();
			
			listData.clear();
		}else {
			confirm("您的数据未保存，确定离开?", "确定", "取消",
					new DialogInterface.OnClickListener() {
				@Instrumented
						@Override
						public void onClick(DialogInterface dialog, int id) {
							VdsAgent.onClick(this, dialog, id);
							if(goToList)
							{
								openSaleList();
							}else{
								listData.clear();
								BaseActivity.allSnMap = null;
								finish();
							}
						}
					}, new DialogInterface.OnClickListener() {
				@Instrumented
				@Override
						public void onClick(DialogInterface dialog, int id) {
					VdsAgent.onClick(this, dialog, id);
						}
					});
		}
	}
	
	/**
	 * 检查是否已输入客户
	 * @return
	 */
	private boolean checkClientInput(){
		
		// Product pickers and the scanner need a client first, since they receive the client name
		// and rank.
		if(!StringUtil.isStringNotEmpty(clientSpinner.getText()))
		{
			Toast toast = Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG);
			if(!(toast instanceof Toast))
				toast.show();
			else 
				VdsAgent.showToast(toast);
			return false;
		}
		
		return true;
	}
	
	//添加商品
	private void openProductSelectList() {
		
		// Before opening the picker, taxRateStr is set back to the default rate, so picked lines
		// merge in addProductInfoToListData only with lines at that rate. Request 4 with result 1
		// redraws on return.
		if(checkClientInput()){
			snJSONArrayPerMerchandise = null;
			//重置成默认的单据的销项税率
			taxRateStr = defaultSaleTaxRate;
			Intent selectIntent = new Intent();
			selectIntent.setAction("com.obbedor.wise.seller.order.action.MerchandiseSaleOrderSelectList");
			selectIntent.putExtra("IsSaleType",isRetailSale);
			selectIntent.putExtra("IsCheckSalePrice", checkSalePriceConfig);
			selectIntent.putExtra("ContactName", clientSpinner.getText());
			selectIntent.putExtra("ClientName", clientTextView.getText().toString());
			selectIntent.putExtra("BranchId",branchView.getSelectValue());
			selectIntent.putExtra("ClientRank", clientRank);//客户分级价格使用
			selectIntent.putExtra("IsOpenSaleDetailDiscount", isOpenSaleDetailDiscount);
			startActivityForResult(selectIntent, 4);
		}
	}
	
	//扫描
	private void openBarcodeScan() {
		// Request 12 returns to onActivityResult's scan branches. reloadOnRestart is set even when
		// the client check fails.
		if(checkClientInput()){
			if(IsOpenIO != 0)
			{
				Intent scanProductView = new Intent(WiseActions.Scan_Action);
				scanProductView.putExtra("IsBusiContinuousScan", true);
				scanProductView.putExtra("WarehouseId", "");
				scanProductView.putExtra("BranchId",branchView.getSelectValue());
				scanProductView.putExtra("BillType", 3);
				scanProductView.putExtra("class",  SaleOrderAdd.class.getName());
				scanProductView.putExtra("SaleType", isRetailSale?0:1);
				scanProductView.putExtra("ContactName", clientSpinner.getText());
				startActivityForResult(scanProductView, 12);
			}
			else
			{
				Intent scanProductView = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
				scanProductView.putExtra("IsBusiContinuousScan", true);
				scanProductView.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				scanProductView.putExtra("IsNoWarehouseScan", true);
				scanProductView.putExtra("isSaleType", isRetailSale);
				scanProductView.putExtra("class",  SaleOrderAdd.class.getName());
				scanProductView.putExtra("IsCheckSalePrice", checkSalePriceConfig);
				scanProductView.putExtra("WarehouseId", "");
				scanProductView.putExtra("BranchId",branchView.getSelectValue());
				scanProductView.putExtra("IsSale",isRetailSale);
				scanProductView.putExtra("BillType", 3);
				scanProductView.putExtra("SaleType", isRetailSale?0:1);
				scanProductView.putExtra("ContactName", clientSpinner.getText());
				startActivityForResult(scanProductView, 12);
			}
		}
		reloadOnRestart = true;
	
	}
	
	//选择型号
	private void openProductModelSelect() {
		// Model picker, request code 1000; a result of 1 redraws the list.
		if(checkClientInput()){
			Intent intent = new Intent();
			intent.putExtra("IsSaleType", isRetailSale);
			intent.setAction("com.obbedor.wise.seller.order.action.ProductModelSelectList");
			startActivityForResult(intent,1000);
		}
	}

	//选择经手人
	private void openEmployeeSelect() {
		Intent intent = new Intent();
		// Online orders preselect the current handler even if none is chosen; other orders default
		// to the logged-in user.
		if(saleType == 2){
			intent.putExtra("SelectedId", employeeId);
		}else{
			intent.putExtra("SelectedId", StringUtil.isStringEmpty(employeeId) ? UserLoginInfo.getInstances().getUserId():employeeId);
		}
		intent.putExtra("ActionType", "3");
		intent.putExtra("SelectType", "1");
		intent.putExtra("BranchId",branchView.getSelectValue());
		intent.putExtra("WarehouseId", "");
		intent.putExtra("IsEmployee", isEmployee);
		intent.putExtra("VerifyWarehousePerm",  saleUserView.getVerifyWarehousePerm());
		intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
		intent.putExtra("ShowLookOther", true);
		// Product type 2 uses the generic picker; the others use the operator list. The result
		// (request 3) goes to applySaleUser.
		if(2 == BusiUtil.getProductType()){
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);			
		}else{
			intent.setAction(WiseActions.SelectOperaterList_Action);
		}
		startActivityForResult(intent, 3);
		reloadOnRestart = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(findViewById(R.id.sync_to_client_info).getVisibility() == View.GONE){
			clientSpinner.setisTemporaryClient(true);
		}else{
			clientSpinner.setisTemporaryClient(false);
		}
		//注册传感器监听器
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	@Override
	protected void onStop() {    
		super.onStop();
	    if (sensorManager != null) {//取消监听
	    	sensorManager.unregisterListener(sensorEventListener);
        }
	}
	
	//打印机IP
	private String printIp="";
	private BusiContinueScanProductDialog scanProductDialog = null;
	
	//打开当前操作对应的帮助页
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if(2 == openMode){
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Copy);
		}else if(1 == openMode){
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Edit);
		}else{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Add);
		}
		startActivity(intent);
	}

}
