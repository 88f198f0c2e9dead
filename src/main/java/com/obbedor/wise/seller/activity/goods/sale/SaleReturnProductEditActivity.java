/*
 * Edits one line of a sales-return list. The line's values come in as Intent extras;
 * SaleAndStorageBusiness is asked for the product record, and handle passes a successful reply to
 * showMerchandiseData, which fills the views. Price, count, total and tax-rate fields recompute
 * one another through text watchers, all guarded by the shared watchersEnabled flag. Unit, serial
 * numbers, price type and warehouse are picked in other activities and come back through
 * onActivityResult under request codes 1, 2, 102 and 3. Saving validates the fields and writes
 * them into the map at Position in the parent activity's static listData, then finishes.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销货退货商品明细
 */
public class SaleReturnProductEditActivity extends BaseActivity {

	/**
	 * Assigned only during the first merchandise load for the multi-warehouse action. Request code
	 * 3 is started only from its own click listener, so the result handler that writes into it
	 * never sees it unset.
	 */
	private DropDownView warehouseDropDown;
	
	SaleAndStorageBusiness business = null;

	/**
	 * priceType is replaced by the PriceType extra in initViews and by the price picker's result.
	 * refPrice is the reference price that the discount fields scale from. productImage is filled
	 * from the product record.
	 */
	String productId = "", priceType = "1",refPrice="", productImage = "";

	private String activityName = "PurchasedDetailProductActivity";

	private TitleBarView titleBar = null;

	/**
	 * Hold the line's values as text. Watchers and dialog results update returnPrice, returnCount
	 * and taxRate, and saveReturnProduct writes them into the list entry.
	 */
	private String returnPrice = "" , returnCount = "", taxRate = "", taxAmt = "", clientRank = "";

	/**
	 * Upper bound on the returned quantity, from the NeedReturnCount extra. When that extra is
	 * absent it is Double.MAX_VALUE, so neither the plus button nor the count clamp limits
	 * anything.
	 */
	private double needReturnCount = 0;
	
	private String stockCount = "";
	
	private int position = 0;
	
	private DropDownView unitDropDown = null;
	private FormEditText priceEdit = null;
	private EditText countEdit = null;
	private FormEditText totalAmtEdit = null;
	private FormEditText taxRateEdit = null;
	private FormEditText taxAmtEdit = null;

	/**
	 * Shared re-entry guard for the four watchers added in addTextChangeListeners. Each watcher
	 * clears it before writing into the other fields and restores it afterwards, so those
	 * programmatic writes are ignored by the other watchers. Every early return inside a watcher
	 * must set it back to true first, or all recalculation stops.
	 */
	private boolean watchersEnabled = true;

	private int snManageType = 0; // 序列号类型
 
	private Button shortBtn = null; // 数量减按钮
	private Button plusBtn = null; // 数量加按钮
	private Button mustAddSnBtn = null;	//新增序列号按钮

	private String actionType = "";
	
	private String unitId = "";
	
	private String unitName = "";
	
	private String isDecimal = "";

	private String mainUnitName = "";
	
	private String warehouseId = "", warehouseName = "", branchName = "";
	
	private JSONArray snList = null; // 序列号列表
	/**
	 * Snapshot taken when the screen opens. removeOldSnFromSnMap compares it with the current
	 * snList to find serials the user dropped.
	 */
	private JSONArray snListCopy = null; // 序列号列表的拷贝

	/**
	 * Also selects the price column: PFPrice for wholesale and SalePrice otherwise, together with
	 * the matching price permission.
	 */
	private int saleType = 0; // 1批发，其它为零售

	private boolean hasSn = false;
	
	private TextView stockCountView = null, costPriceView = null;

	private FormRemarkEditText remarkEdit = null;
	private String returnRemark = "";

	/**
	 * showMerchandiseData can run more than once, because a warehouse change queries the product
	 * again. firstLoad and textListenersAdded keep the one-time setup from repeating.
	 */
	private boolean firstLoad = true,isWarehouseAction = false,textListenersAdded = false;

    /**
     * Set by updateQuantityButtons and checked by the stepper click listeners, so a button whose
     * drawable looks disabled also ignores clicks.
     */
    private boolean plusEnabled = true,minusEnabled = true;
	private EditText discountEdit;
	
	 @Override 
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.purchased_return_product_edit);
	        
	        initViews();
	    }
	 
	/**
	 * All extras are read before the product query is sent, because showMerchandiseData reads
	 * these fields when the reply is handled.
	 */
	private void initViews(){
		business = new SaleAndStorageBusiness(this);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		productId = getIntent().getStringExtra("ProductId");
		
		returnCount = getIntent().getStringExtra("ReturnCount");
		
		returnPrice = getIntent().getStringExtra("ReturnPrice");
		
		taxRate = getIntent().getStringExtra("TaxRate");

		
		position = getIntent().getIntExtra("Position", 0);
		
		actionType = getIntent().getStringExtra("ActionType");

		if(getIntent().hasExtra("ReturnRemark"))
		returnRemark = getIntent().getStringExtra("ReturnRemark");
		if(getIntent().hasExtra("ClientRank"))
		clientRank = getIntent().getStringExtra("ClientRank");

		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		remarkEdit.setMaxLength(100);
		if(2 == BusiUtil.getProductType())
			remarkEdit.setVisibility(View.GONE);

		isWarehouseAction = actionType.equals(WiseActions.SaleReturnAddForWarehouse_Action);
		
		saleType = getIntent().getIntExtra("SaleType", 0);
		
		priceType = getIntent().getStringExtra("PriceType");

		// The cost-price row is shown only when the user holds the price permission for the
		// current sale type: retail uses Perm_LSPrice and wholesale uses Perm_PFPrice.
		if(saleType != 1)
		{	//零售
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
				findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		}
		else
		{	//批发
			if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
				findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		}
		
		refPrice = BusiUtil.getValueFromIntent(getIntent(),"RefPrice");

		// Without this extra the cap is Double.MAX_VALUE, so plus stays enabled and typed counts
		// are never clamped.
		if(getIntent().hasExtra("NeedReturnCount"))
			needReturnCount = StringUtil.strToDouble(getIntent().getStringExtra("NeedReturnCount"));
		else 
			needReturnCount = Double.MAX_VALUE;
		
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		warehouseName =  getIntent().getStringExtra("WarehouseName");
		branchName = getIntent().getStringExtra("BranchName");

		// The copy is a separate JSONArray holding the same elements. When a serial result later
		// assigns snList a new array, the snapshot keeps the list as it was on entry.
		if(getIntent().hasExtra("SNList"))
		{
		  try {
			if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
				snList = new JSONArray(getIntent().getStringExtra("SNList"));
			
			if(snList != null){
				snListCopy = new JSONArray();
				for(int i=0;i< snList.length();i++){
					snListCopy.put(snList.get(i));
				}
			}
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		}
		
		hasSn = getIntent().getBooleanExtra("IsHasSN",false);

		// An empty rate becomes "0", so the tax-amount arithmetic in the watchers yields zero
		// instead of working on empty text.
		if(StringUtil.isStringEmpty(taxRate)){
			taxRate = "0";
		}
		taxAmt = getIntent().getStringExtra("TaxAmt");

		unitDropDown= (DropDownView)findViewById(R.id.unitName);

		priceEdit = (FormEditText)findViewById(R.id.price);
		priceEdit.initLabel(1.5f);
		
		countEdit = (EditText)findViewById(R.id.count);
		totalAmtEdit = (FormEditText)findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
		taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);
		shortBtn = (Button)findViewById(R.id.short_btn);
		plusBtn = (Button)findViewById(R.id.plus_btn);
		discountEdit = (EditText)findViewById(R.id.et_discount);
		mustAddSnBtn = (Button)findViewById(R.id.must_add_sn_btn); 
		// The same isOpenSaleTaxRate flag also decides whether saveReturnProduct validates the tax
		// rate.
		if(1 == isOpenSaleTaxRate){
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
		try {
			// The reply arrives through handle. Until it does, the stepper and serial buttons have
			// no listeners and the form fields hold their layout defaults.
			business.queryMerchandiseById(warehouseId, productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		titleBar.setTitle("退货商品");
		((TextView)findViewById(R.id.title)).setText("退货信息");
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				saveReturnProduct();
			}
		},"保存");
		
		findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				confirm("确定删除该退货商品吗？", new DialogInterface.OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						// Removes the entry at position from whichever static list matches the
						// action, then closes. Position must still index this product's entry in
						// that list.
						if(isWarehouseAction)
							SaleReturnAddForMultiWarehouseActivity.listData.remove(position);
						else
							SaleReturnAddActivity.listData.remove(position);
						baseAct.finish();
					}
				});
			}
		});
		
		final String contactName = getIntent().getStringExtra("ContactName");
		LinearLayout priceSelectBtn = (LinearLayout) findViewById(R.id.btn);
		priceSelectBtn.setVisibility(View.VISIBLE);
		// Opens the price picker under request code 102 with the current price and priceType. A
		// result code of 3 brings back a new priceType and price.
		priceSelectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.setAction(WiseActions.PriceSelect_Action);
				intent.putExtra("Type","1");
				intent.putExtra("ContactName",contactName);
				intent.putExtra("ProductUnit",unitId);
				intent.putExtra("ProductId",productId);
				if(getIntent().hasExtra("BranchId"))
					intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
				intent.putExtra("IsOrder",true);
				intent.putExtra("SeletcedId", priceType);
				intent.putExtra("Price",priceEdit.getText().toString());
				startActivityForResult(intent,102);			
			}
		});
		
		//查看商品大图
		findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				showProductImage(productImage);
			}
		});
	}
	
	/**
	 * 保存退货商品信息
	 */
	private void saveReturnProduct(){
		try{
			// When serial numbers are attached, a count of "0" shows the serial hint as a toast;
			// otherwise it shows the quantity alert.
			if(countEdit.getText().toString().equals("0")){
				if(snList != null && snList.length() > 0)
					AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "请新增商品序列号/请选择商品序列号",Toast.LENGTH_LONG);
				else
					alert("数量必须大于0");
				return;
			}
			
			if(actionType.equals(WiseActions.SaleReturnAdd_Action)||actionType.equals(WiseActions.SaleReturnAddForWarehouse_Action))
			{
				JSONArray datas = new JSONArray();

				returnPrice= priceEdit.getText();
				
				returnCount = countEdit.getText().toString();
				
				taxRate = taxRateEdit.getText();
				
				returnRemark = remarkEdit.getText().toString();
				
				datas.put(new JSONObject().put(Validator.Param_Tip, "单价").put(Validator.Param_MustInput, true).put(Validator.Param_Value, returnPrice).put(Validator.Param_Type, 4));
				datas.put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true).put(Validator.Param_Value,returnCount).put(Validator.Param_Type, 16));
                datas.put(new JSONObject().put(Validator.Param_Tip, "总价").put(Validator.Param_MustInput, true).put(Validator.Param_Value, totalAmtEdit.getText()).put(Validator.Param_Type, 4));
				if(1 == isOpenSaleTaxRate)
					datas.put(new JSONObject().put(Validator.Param_Tip, "税率").put(Validator.Param_MustInput, true).put(Validator.Param_Value,taxRate).put(Validator.Param_Type, 15));

				// The Validator checks every entry in datas and returns CanExecute and ErrorMsg.
				// Only the first failure message is shown, and nothing is written to the list.
				JSONObject re = Validator.validatorData(datas);
				if(!re.getBoolean(Validator.Param_CanExecute))
				{
					alert(re.getString(Validator.Param_ErrorMsg));
				}
				else
				{
					// An isDecimal of "0" marks a unit that needs whole counts, so a value such as
					// 2.5 is refused here even when the Validator passed it.
					if("0".equals(isDecimal)&&!CommonUtil.checkInt(returnCount))
					{
						alert("单位为 "+ unitName +" 时，商品数量不能为小数。");
						return;
					}
					
					Map<String, Object> data = null;

					if(isWarehouseAction)
					{
						// Only the multi-warehouse list stores the chosen warehouse on the line.
						data = SaleReturnAddForMultiWarehouseActivity.listData.get(position);
						data.put("WarehouseId", warehouseId);
						data.put("WarehouseName", warehouseName);
					}
					else
						data = SaleReturnAddActivity.listData.get(position);
					
					data.put("TaxRate", taxRate);
					taxAmt = taxAmtEdit.getText();
					data.put("TaxAmt", taxAmt);
					data.put("AfterTaxAmt", StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(taxAmt));
					data.put("ProductUnitName", unitName);
					data.put("ProductUnit", unitId);
					data.put("IsDecimal", isDecimal);

					data.put("ReturnAmt", totalAmtEdit.getText());
					data.put("ReturnPrice", returnPrice);
					data.put("ReturnCount", returnCount);
					data.put("PriceType", priceType);
					data.put("RefPrice", refPrice);
					data.put("ReturnRemark", returnRemark);
					data.put("DiscountRate", discountEdit.getText().toString());
					
					// Same condition as the serial-entry mode in showMerchandiseData. Old serials
					// are removed before the current list is added, so serials dropped from this
					// line leave allSnMap and kept ones are not lost.
					if( isOpenSn && snManageType != 0 && IsOpenIO == 0)
					{
						data.put("SNList", snList);
						removeOldSnFromSnMap();
						addSnToSnMap(snList);
					}
					finish();
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 将已不在当前序列号列表中的原序列号从allSnMap中移除
	 */
	private void removeOldSnFromSnMap(){
		if(snListCopy != null){
			for(int i = 0; i < snListCopy.length(); i++){
				boolean isContains = false;
				try {
					String SerialId = snListCopy.getJSONObject(i).getString("SerialId");
					if(snList != null){
						for(int j = 0; j < snList.length(); j++){
							if(snList.getJSONObject(j).getString("SerialId").equals(SerialId)){
								isContains = true;
								break;
							}
						}
					}
					
					if(!isContains)
						SaleAddActivity.removeSnFromAllSnMap(productId, SerialId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 添加序列号到allSnMap中, 可以内部判断是否需要添加, 所以调用的时候不需要判断
	 */
	private void addSnToSnMap(JSONArray snList){
		// Does nothing for a null or empty list or a null allSnMap. Serials not yet in it are
		// appended to any list already stored under productId.
		if(snList != null && snList.length() != 0 && allSnMap != null){
			// When the product already has a list, each serial is checked against it by SerialId,
			// so reopening and saving the same line does not duplicate entries.
			if(allSnMap.containsKey(productId)){
				List<JSONObject> jsonList = allSnMap.get(productId);
				for(int i = 0; i < snList.length(); i++){
					try {
						if(!containsSerial(jsonList, snList.getJSONObject(i).getString("SerialId")))
							jsonList.add(snList.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(productId, jsonList);
			}else{
				List<JSONObject> jsonList = new ArrayList<JSONObject>();
				for(int i = 0; i < snList.length(); i++){
					try {
						jsonList.add(snList.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(productId, jsonList);
			}
			
		}
	}
	
	/**
	 * Linear scan comparing serialId with each item's SerialId read through optString, so items
	 * lacking the key do not throw.
	 */
	private boolean containsSerial(List<JSONObject> list, String serialId){
		for(JSONObject item : list){
			if(serialId.equals(item.optString("SerialId")))
				return true;
		}
		return false;
	}
	
	@Override
	public void handle(Object data, MessageType type) {
		try{
			if(data instanceof BusinessData)
			{
				BusinessData bd = (BusinessData)data;
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_QueryMerchandiseById".equals(bd.getActionName()))
					{
						showMerchandiseData(bd);
					}
				}
				else
				{
					sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
			
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新加入/减少按钮状态
	 */
	private void updateQuantityButtons () {
		double returnCount = StringUtil.strToDouble(countEdit.getText().toString());
		if (returnCount <= 1) {
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			minusEnabled = false;
		}
		else
		{
			minusEnabled = true;
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}

		if (StringUtil.sub(needReturnCount, returnCount) >= 1) {
			plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
			plusEnabled  = true;
		}
		else
		{
			plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
			plusEnabled  = false;
		}
	}
	
	
	/**
	 * Runs on the first reply and again after each warehouse change. Click listeners are set again
	 * each time, which replaces the previous ones. Watchers and the warehouse dropdown are set up
	 * only once.
	 */
	private void showMerchandiseData(BusinessData bd) 
	{
		try {
			JSONObject data = bd.getData().getJSONObject("Data");
			
			if(data.has(PurchasedModifyDataAdapter.PARAM_SNManage))
				snManageType = data.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);
			
			//显示序列号图标
			if(0 != snManageType && isOpenSn)
			{
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			
			// In serial mode the count field is disabled and the steppers are hidden. The count
			// then comes only from the length of the list that the serial screen returns under
			// request code 2.
			if( isOpenSn && 0 != snManageType && IsOpenIO == 0 )
			{
				// relateSale is the parent list's static flag. Together with hasSn it chooses
				// between picking existing serials and entering new ones.
				boolean relateSale = isWarehouseAction ? SaleReturnAddForMultiWarehouseActivity.relateSale : SaleReturnAddActivity.relateSale;
                if(relateSale && hasSn)
				{
					mustAddSnBtn.setText("选择序列号");
				}else{
					mustAddSnBtn.setText("新增序列号");
				}
				
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				mustAddSnBtn.setVisibility(View.VISIBLE);
				
				countEdit.setEnabled(false);
				
				mustAddSnBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent();
						intent.putExtra("ProductId", productId);
                        intent.putExtra("WarehouseId", warehouseId);
                        boolean relateSale = isWarehouseAction ? SaleReturnAddForMultiWarehouseActivity.relateSale : SaleReturnAddActivity.relateSale;
                        // The two targets receive different extra keys (SNList and classType
                        // versus SnList and ClassType); keep each as it is.
                        if(relateSale && hasSn)
						{
							intent.putExtra("NeedReturnCount", needReturnCount);
							intent.setAction(WiseActions.SelectSn_Action);
							intent.putExtra("classType", "addSaleReturn");
							intent.putExtra("SaleDetailId", getIntent().getStringExtra("SaleDetailId"));
							if(snList != null)
								intent.putExtra("SNList", snList.toString());
						}
						else
						{
							if(relateSale){
								intent.putExtra("NeedReturnCount", needReturnCount);
							}
							intent.setAction(WiseActions.AddSn_Action);
							intent.putExtra("ClassType", "addSaleReturnProductEdit");
							intent.putExtra("Position", position);
							intent.putExtra("WarehouseName", warehouseName);
							intent.putExtra("ProductId", productId);
							intent.putExtra("BranchName", branchName);
							if(snList != null)
								intent.putExtra("SnList", snList.toString());
						}
                        startActivityForResult(intent, 2);
					}
				});
			}
			else
			{
				shortBtn.setVisibility(View.VISIBLE);
				plusBtn.setVisibility(View.VISIBLE);
				mustAddSnBtn.setVisibility(View.GONE);
				countEdit.setEnabled(true);
				
				// 减少购买数量按钮事件
				shortBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// An empty field becomes "0". A value of 1 or less is left unchanged.
						// Larger values drop by one, formatted to the configured count decimals.
						// The resulting setText fires the count watcher, which recomputes the
						// total.
						if(minusEnabled) {
							String currentQuantity = countEdit.getText().toString();
							try {
								if (StringUtil.isStringEmpty(currentQuantity)) {
									countEdit.setText("0");
								} else {
									if (StringUtil.strToDouble(currentQuantity) > 1) {
										countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(currentQuantity) - 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
									}
								}
							}catch (Exception e1)
							{
								countEdit.setText("0");
							}

							updateQuantityButtons();
						}
					}
				});

				plusBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// An empty field becomes "1". The plus click itself has no cap; a result
						// above needReturnCount is brought back down by the count watcher's clamp.
						if(plusEnabled) {
							String currentQuantity = countEdit.getText().toString();
							try {
								if (StringUtil.isStringEmpty(currentQuantity)) {
									countEdit.setText("1");
								} else {
									countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(currentQuantity) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
								}
							}catch (Exception e1)
							{
								countEdit.setText("1");
							}

							updateQuantityButtons();
						}
					}
				});
			}
			
			//商品名称
			String productName = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductName);
			((TextView)findViewById(R.id.product_name)).setText(productName);

			remarkEdit.setText(returnRemark);
			
			//商品规格
			String productForm = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductForm);
			TextView productFromView = (TextView)findViewById(R.id.product_form);
			productFromView.setText(StringUtil.replaceNullStr(productForm));

			if(2 == BusiUtil.getProductType())
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			else
			{
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				String attribute = "";
				if(data.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
					attribute = data.getString(PurchasedModifyDataAdapter.PARAM_PropertyList);
				((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(BusiUtil.formatPropertyList(attribute)));
			}
			
			stockCountView = (TextView)findViewById(R.id.product_stockCount);
			costPriceView =(TextView)findViewById(R.id.cost_price);
			// stockCount is handled as a main-unit quantity: it is shown directly with
			// mainUnitName, or divided by a unit's UnitRatio in updateStockCountView.
			stockCount = StringUtil.getCountByUnit(BusiUtil.getValue(data,
					PurchasedModifyDataAdapter.PARAM_StockCount),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			// The label reads available stock when IsOpenIO is 1, or when IsOpenIO is 0 and
			// multi-warehouse is on.
			if ((IsOpenIO == 1) || (IsOpenIO == 0 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()))
				((TextView)findViewById(R.id.tv_stock_count)).setText("可用库存："); 
			
			JSONArray list = data.getJSONArray("UnitList");
			String MainUnitPrice = "";
			String MainUnitId = "";
			int len = list.length();
			// Takes the first unit flagged IsMainUnit, and its retail or wholesale price by
			// saleType.
			for(int i = 0; i < len; i++){
				JSONObject obj = list.getJSONObject(i);
				if(obj.getInt("IsMainUnit") == 1){
					mainUnitName = list.getJSONObject(i).getString("UnitName");
					MainUnitId = list.getJSONObject(i).getString("UnitId");
					
					if(saleType != 1)
						MainUnitPrice = list.getJSONObject(i).getString("SalePrice");
					else
						MainUnitPrice = list.getJSONObject(i).getString("PFPrice");
					break;
				}
			}
			
		    int itemCount = list.length();
		    
		    // 按所选单位更新库存和价格显示
		    for(int i=0;i<itemCount;i++)
		    {
		    	// Unit ids are matched ignoring case. The block below overrides this one when the
		    	// selected unit is the main unit.
		    	if(list.getJSONObject(i).getString("UnitId").toLowerCase().equals(unitId.toLowerCase()))
		    	{
		    		updateStockCountView(list.getJSONObject(i).getString("UnitRatio"),unitName);
		    		
		    		String priceIt = "0.00";
		    		if(saleType != 1)
		    			priceIt = list.getJSONObject(i).getString("SalePrice");
		    		else
		    			priceIt = list.getJSONObject(i).getString("PFPrice");
		    		
		    		costPriceView.setText(StringUtil.parseMoneySplitView(priceIt,MoneyDecimalDigits)+"/"+ unitName);
		    		break;
		    	}
		    }
		    
		    if(MainUnitId.toLowerCase().equals(unitId.toLowerCase()))
		    {
		    	stockCountView.setText(stockCount + mainUnitName );
		    	costPriceView.setText(StringUtil.parseMoneySplitView(MainUnitPrice,MoneyDecimalDigits)+"/"+ mainUnitName);
		    }

			unitDropDown.setText(unitName);
			boolean relateSale = isWarehouseAction ? SaleReturnAddForMultiWarehouseActivity.relateSale : SaleReturnAddActivity.relateSale;
			
			// The unit picker opens only when there are several units and the line is not tied to
			// a sale. Otherwise the dropdown gets no click listener.
			if(list.length() != 1 && !relateSale)
			{
				unitDropDown.setOnClickListener(new View.OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent();
						intent.setAction(WiseActions.BillProductUnitSelect_Action);
						intent.putExtra("UnitList", list.toString());
						intent.putExtra("UnitId", unitId);
						intent.putExtra("ClientRank", clientRank);
						startActivityForResult(intent, 1);
					}
				});
			}
			else
				unitDropDown.setDisable(false);

			TextView refer_price_label = (TextView)findViewById(R.id.refer_price_label);
			// Any other saleType value leaves the label as the layout sets it.
			if(saleType == 0 || saleType == 2){
				refer_price_label.setText("零售价：");
			} else if(saleType == 1){
				refer_price_label.setText("批发价：");
			}

			// On the first load the watchers are not yet attached, so these setText calls fill the
			// fields without triggering any recalculation.
			priceEdit.setText(StringUtil.parseMoneyEdit(returnPrice,MoneyDecimalDigits));
			
			countEdit.setText(StringUtil.getCountByUnit(returnCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));

			// The discount row is set up only once, and only when the caller passed a
			// DiscountRate.
			if (!textListenersAdded && getIntent().hasExtra("DiscountRate")) {
				initDiscountRate(getIntent().getStringExtra("DiscountRate"));
			}

			// The total is recomputed from the stored strings. For example, a count of 3 at a
			// price of 12.50 gives 37.5, formatted to MoneyDecimalDigits.
			totalAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice) + "", MoneyDecimalDigits));
			
			taxRateEdit.setText(taxRate);
			taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmt,MoneyDecimalDigits));
			
			productImage = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductImg);
			ImageView productImageView = (ImageView)findViewById(R.id.product_image);

			if(StringUtil.isStringNotEmpty(productImage)){
				AsyncImageLoader asyn = new AsyncImageLoader(SaleReturnProductEditActivity.this, isHidePicture);
				asyn.loadDrawableByPicasso(productImageView, productImage,R.drawable.no_photo);
			}

			updateQuantityButtons();

			// Attached after the fields are filled and only once, so later loads do not stack
			// duplicate watchers.
			if(!textListenersAdded){
				textListenersAdded = true;
				addTextChangeListeners();
			}
			
			//需要关联仓库时显示仓库选择DropDownView
			if(firstLoad)
			{
				// firstLoad is cleared only in this branch. For other actions the else branch runs
				// on every load.
				if(actionType.equals(WiseActions.SaleReturnAddForWarehouse_Action))
				{
					firstLoad = false;
					warehouseDropDown = (DropDownView)findViewById(R.id.ddv_warehouse);
					warehouseDropDown.setVisibility(View.VISIBLE); 
					warehouseDropDown.setText(warehouseId, warehouseName);
					
					warehouseDropDown.setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent = new Intent();
							intent.putExtra("SelectedId", warehouseDropDown.getSelectValue());
							intent.putExtra("ActionType", "1");
							intent.setAction(WiseActions.CommonHasHeadSelect_Action);
							startActivityForResult(intent, 3);
						}
					});

					//退货状态为1时仓库不可编辑
					if(getIntent().hasExtra("ReturnState")){
						String returnState = getIntent().getStringExtra("ReturnState");
						if(returnState.equals("1")){
							warehouseDropDown.setOnClickListener(null);
							warehouseDropDown.setArrawVisible(false);
						}
					}
				}
				else
					unitDropDown.setFirstLineVisiable(false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(null != data)
		{
			if(1 == requestCode)
			{	//商品单位
				unitId = data.getStringExtra("UnitId");
				unitName = data.getStringExtra("UnitName");
				isDecimal = data.getStringExtra("IsDecimal");
				String newPrice = "";
				String clientPrice = "";
				 
				if(data.hasExtra("ClientPrice"))
					clientPrice = data.getStringExtra("ClientPrice");
				
				// The price and refPrice change only with the sale type's price permission, and a
				// ClientPrice overrides the unit price in the field. refPrice also feeds the
				// discount fields. Without the permission newPrice stays empty in the cost text,
				// but that row is then hidden.
				if(saleType != 1)
				{	//零售
					if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
					{
						newPrice = data.getStringExtra("SalePrice");
						refPrice = newPrice;
						priceEdit.setText(StringUtil.parseMoneyEdit(newPrice,MoneyDecimalDigits));
						if(StringUtil.isStringNotEmpty(clientPrice))
							priceEdit.setText(StringUtil.parseMoneyEdit(clientPrice,MoneyDecimalDigits));
					}
				}
				else
				{	//批发
					if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
					{
						newPrice = data.getStringExtra("PFPrice");
						refPrice = newPrice;
						priceEdit.setText(StringUtil.parseMoneyEdit(newPrice,MoneyDecimalDigits));
						if(StringUtil.isStringNotEmpty(clientPrice))
							priceEdit.setText(StringUtil.parseMoneyEdit(clientPrice,MoneyDecimalDigits));
					}
				}

				unitDropDown.setText(unitName,true);
				costPriceView.setText(StringUtil.parseMoneySplitView(newPrice,MoneyDecimalDigits)+"/"+ unitName);
				
				// A non-main unit gets its stock split by UnitRatio; the main unit shows
				// stockCount as it is.
				if(!"1".equals(data.getStringExtra("IsMainUnit")))
				{
					updateStockCountView(data.getStringExtra("UnitRatio"),unitName);
				}
				else
				{
					stockCountView.setText(stockCount + unitName );
				}
			}else if(2 == requestCode)
			{	//序列号
				// The count becomes the number of returned serials, and that setText fires the
				// count watcher, which recomputes the total. If the string fails to parse, snList
				// keeps its previous value.
				if(resultCode == 2){
					if(null != data && data.hasExtra("SNList")) {
						String sns = data.getStringExtra("SNList");
						try {
							snList = new JSONArray(sns);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(null != snList)
							countEdit.setText("" + snList.length());
					}
				}
			}else if(102 == requestCode){
				// The price is written into the field, and the price watcher then recomputes the
				// total and tax.
				if(resultCode==3){
					priceType = data.getStringExtra("SeletcedId");
					FormEditText priceArea = (FormEditText)findViewById(R.id.price);
					priceArea.setText(data.getStringExtra("Price"));
				}
			}else if(3 == requestCode)
			{
				// Querying again for the new warehouse runs showMerchandiseData again, which
				// refreshes the stock display for that warehouse.
				if(resultCode == 1){
					warehouseId = data.getStringExtra("Id");
				warehouseName = data.getStringExtra("Name");
				warehouseDropDown.setText(warehouseId, warehouseName);
				try {
					business.queryMerchandiseById(warehouseId, productId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
				
			}
		}
	}
	
	/**
	 * Shows the stock as whole selected units plus the leftover in main units. With a stock of 25
	 * and a ratio of 12, the quotient is (int)(25/12) = 2 and the remainder is 25 - 24 = 1, so the
	 * text is 2, unitName, 1 and mainUnitName. A ratio of 0 shows the truncated stock and no
	 * remainder.
	 */
	private void updateStockCountView(String unitRatio,String unitName)
	{
		double ratio = StringUtil.strToDouble(unitRatio);
		
		double stock = StringUtil.strToDouble(stockCount);
		
		double stockForRemainder = StringUtil.strToDouble(stockCount);
		
		int quotient = (int)stock;
		if(ratio!=0){
			quotient = (int)(stock / ratio);
		}
		
		double remainder = ratio != 0 ? stockForRemainder - ratio * quotient : 0;
		
		if(0 < remainder)
			stockCountView.setText(StringUtil.getCountByUnit(quotient,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName +StringUtil.getCountByUnit(remainder,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnitName);
		else 
			stockCountView.setText(StringUtil.getCountByUnit(quotient,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName);
	}
	
	/**
	 * Attaches the four linked watchers for price, count, total and tax rate. Each one first
	 * checks and clears watchersEnabled.
	 */
	private void addTextChangeListeners(){
		priceEdit.setOnTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(watchersEnabled)
				{
					watchersEnabled = false;
					if(StringUtil.isStringEmpty(priceEdit.getText()))
						watchersEnabled = true;
					else 
					{
						// An invalid price only shows a toast; the recalculation below still uses
						// the last valid returnPrice. For example, a count of 3 at 12.50 gives a
						// total of 37.5, and with a 13% rate the tax is 4.875, before money
						// formatting.
						if(!StringUtil.isInputNumberAllowNegative(priceEdit.getText().toString())){
                            AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "请输入正确的单价，如2.00或2，必须小于10亿（不含）",Toast.LENGTH_LONG);

                        }else{
                            returnPrice= priceEdit.getText();
                        }
						if(StringUtil.isStringNotEmpty(returnCount))
						{
							double totalAmt = StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice);
							totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt + "",MoneyDecimalDigits));
							//总价变化后同时重新计算税额
							taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt * StringUtil.strToDouble(taxRate) / 100 +"",MoneyDecimalDigits));
						}
						else
						{
							totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
							taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						}
						watchersEnabled = true;
					}
				}
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		countEdit.addTextChangedListener(new TextWatcher() {
			String previousText = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(watchersEnabled)
				{
					watchersEnabled = false;
					// previousText is captured in beforeTextChanged, so typing a dot in a
					// whole-number unit restores the last text and moves the cursor to the end.
					if(isDecimal.equals("0")&&s.toString().contains("."))
					{
						countEdit.setText(previousText);
						Selection.setSelection(countEdit.getText(),countEdit.getText().toString().length());
						AndroidUtil.showToastMessage(baseAct, "单位为 "+ unitName +" 时，商品数量不能为小数。",Toast.LENGTH_LONG);
						watchersEnabled = true;
						return;
					}
					else if(StringUtil.isStringEmpty(countEdit.getText().toString()))
					{
						watchersEnabled = true;
					}
					else 
					{
						// Extra decimals are cut back to the configured count digits before the
						// alert's text is kept as returnCount.
						if(StringUtil.isCountDecimalDigitsOverSetting(countEdit.getText().toString(),UserLoginInfo.getInstances().getCountDecimalDigits())){
							String preString = countEdit.getText().toString();
							alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							countEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(preString,UserLoginInfo.getInstances().getCountDecimalDigits()));
							Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
							returnCount = countEdit.getText().toString();
						}else if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())){
                            AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）",Toast.LENGTH_LONG);
                        }else{
                            returnCount = countEdit.getText().toString();
							// Clamps to the returnable quantity. With needReturnCount 5, typing 8
							// sets both the field and returnCount to 5 in the unit's count format. When no
							// NeedReturnCount was passed, the cap is Double.MAX_VALUE and never
							// applies.
							if(StringUtil.strToDouble(returnCount) > needReturnCount)
							{
								returnCount = StringUtil.getCountByUnit(needReturnCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
								countEdit.setText(returnCount);
							}
                        }

						// The price is read again from the field, so the total always reflects
						// what the field shows.
						returnPrice= priceEdit.getText();
						if(StringUtil.isStringNotEmpty(returnPrice))
						{
							double totalAmt = StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice);
							totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt + "",MoneyDecimalDigits));
							//总价变化后同时重新计算税额
							taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt * StringUtil.strToDouble(taxRate) / 100 +"",MoneyDecimalDigits));
						}
						else
						{
							totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
							taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						}
						
						
						updateQuantityButtons();
						watchersEnabled = true;
					}
				}
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Back-computes the unit price from a typed total. A total of 100 with a count of 4 gives
		// a price of 25. An empty or zero count sets both the price and the tax to zero instead of
		// dividing.
		totalAmtEdit.setOnTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(watchersEnabled)
				{
					watchersEnabled = false;
					if(StringUtil.isStringEmpty(totalAmtEdit.getText().toString()))
						watchersEnabled = true;
					else 
					{
						String totalAmt = totalAmtEdit.getText().toString();
						if(StringUtil.isStringNotEmpty(returnCount) && StringUtil.strToDouble(returnCount) != 0){
							priceEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmt) / StringUtil.strToDouble(returnCount) + "",MoneyDecimalDigits));
							taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmt) * StringUtil.strToDouble(taxRateEdit.getText()) / 100 +"",MoneyDecimalDigits));
						}
						else{
							priceEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
							taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						}
						watchersEnabled = true;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// A non-numeric rate is reset to "0", which gives a tax of zero. A signed rate, or one
		// outside 0 to 100, shows a toast and leaves the tax amount unchanged. Otherwise the tax
		// is the total times the rate divided by 100.
		taxRateEdit.setOnTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(watchersEnabled)
				{
					watchersEnabled = false;
					taxRate = taxRateEdit.getText();
					if (StringUtil.isStringEmpty(taxRate)) {
						taxAmtEdit.setText("0.00");
						watchersEnabled = true;
					} else {
						String totalAmt = "0";
						if(!StringUtil.isInputNumberAllowNegative(taxRate)){
							taxRateEdit.setText("0");
							taxRate = "0";
						}else {
							if (taxRate.contains("+") || taxRate.contains("-")) {
								AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "请输入正确的数字",Toast.LENGTH_LONG);
								watchersEnabled = true;
								return;
							}

							if(StringUtil.strToDouble(taxRate) > 100 || StringUtil.strToDouble(taxRate) < 0 || !StringUtil.isInputNumberAllowZero(taxRate)){
								AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "税率的合法范围为0~100",Toast.LENGTH_LONG);
								watchersEnabled = true;
								return;
							}

							totalAmt = totalAmtEdit.getText().toString();
						}

						taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmt) * StringUtil.strToDouble(taxRateEdit.getText()) / 100 +"",MoneyDecimalDigits));
						watchersEnabled = true;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}


	/**
	 * Separate guards for the discount-price link, independent of watchersEnabled. Each stays set
	 * from a change until afterTextChanged of that same edit.
	 */
	private boolean discountUpdating = false;
	private boolean rateUpdating = false;
	/**
	 * Links the discount percentage to the reference price. With a refPrice of 200, a discount of
	 * 85 gives a price of 170, and a typed price of 150 gives a discount of 75. Both directions
	 * stop when refPrice is zero, which also avoids dividing by it.
	 */
	private void initDiscountRate(final String discountRate){
		findViewById(R.id.ll_discount).setVisibility(View.VISIBLE);
		discountEdit.setText(discountRate);
		priceEdit.setLabel("折后单价(元)");

		discountEdit.addTextChangedListener(new TextWatcher() {
			String previousText = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String newText = s.toString();
				// previousText advances only when the discount text is accepted, so it is the
				// value that later input is compared against.
				if (ProductUtils.validateAndAmendDiscountRate(discountEdit,newText,previousText)){
					// 参考价为0时不联动
					if (StringUtil.strToDouble(refPrice) == 0){
						return;
					}

					// 防止两个文本框互相修改产生循环
					if (!discountUpdating){
						discountUpdating = true;
						if (StringUtil.isStringNotEmpty(newText)){
							double priceDouble = DoubleUtil.div(DoubleUtil.mul(newText, refPrice), 100);
							String priceStr = DoubleUtil.getPriceStr(priceDouble,UserLoginInfo.getInstances().getPriceDecimalDigits());
							// The price is not overwritten while the user is typing in it.
							// Together with the focus check in the price watcher, this stops the
							// two fields from rewriting each other.
							if (getWindow().getCurrentFocus() != priceEdit){
								priceEdit.setText(priceStr);
							}
						}else{
							priceEdit.setText(DoubleUtil.getPriceStr(0.0,UserLoginInfo.getInstances().getPriceDecimalDigits()));
						}
					}

					previousText = newText;
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
				discountUpdating = false;
			}
		});
		priceEdit.addTextChangedListener(new TextWatcher() {
			String previousText = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String newText = s.toString();
				// 参考价为0时不联动
				if (StringUtil.strToDouble(refPrice) == 0){
					return;
				}

				// 防止两个文本框互相修改产生循环
				if (!rateUpdating){
					rateUpdating = true;
					if (StringUtil.isStringNotEmpty(newText)){
						String rateStr = StringUtil.doubleToString(DoubleUtil.mul(100.0,DoubleUtil.div(newText, refPrice)));
						if (getWindow().getCurrentFocus() != discountEdit){
							discountEdit.setText(rateStr);
						}
					}
				}

				previousText = newText;
			}

			@Override
			public void afterTextChanged(Editable s) {
				rateUpdating = false;
			}
		});
	}
}
