/*
 * Shows the units in the JSON array passed as the "UnitList" extra, one row each, and ticks the
 * row whose UnitId matches the "UnitId" extra, ignoring case. Tapping a row returns that unit's
 * name, id, ratio, flags and prices to the caller with result code 1 and closes the screen. The
 * back area also returns result code 1, but with only "nounit" set to true. When the "IsTransfer"
 * extra is present, all prices are returned as empty strings.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择商品单位
 */
public class SelectUnitActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_unit_dialog);
		
		initView();
	}
	
	private void initView()
	{
		LinearLayout back_ll = (LinearLayout)findViewById(R.id.back_ll);
		
		// Cancel and selection share result code 1, so the caller has to tell them apart by the
		// "nounit" extra.
		back_ll.setOnClickListener(new View.OnClickListener(){
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent i = new Intent();
				i.putExtra("nounit", true);
				setResult(1, i);
				finish();
			}
		});
		
		try {
			// Malformed unit JSON is caught here and leaves the list empty.
			JSONArray array = new JSONArray(getIntent().getStringExtra("UnitList"));
			this.loadUnits(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 生成单位列表
	 */
	private void loadUnits(JSONArray arr)
	{
		try {
			// Lower-casing both ids here and in the row loop makes the tick mark match
			// case-insensitively.
			String unitId = getIntent().getStringExtra("UnitId").toLowerCase();
			LinearLayout unitList =(LinearLayout)findViewById(R.id.unitList);
			String mainUnitName = "";
			String mainUnitIsDecimal = "";
			// The first pass only finds the main unit (IsMainUnit "1"), because every other row's
			// label needs its name and decimal flag; with no main unit both stay "".
			for(int i=0,l=arr.length();i<l;i++)
			{
				JSONObject ujson = arr.getJSONObject(i);
				if(ujson.getString("IsMainUnit").equals("1"))
				{
					mainUnitName = ujson.getString("UnitName");
					mainUnitIsDecimal = ujson.getString("IsDecimal");
					break;
				}
			}
			
			// The second pass inflates one row per array entry, in array order, and appends it to
			// unitList.
			for(int i=0,l=arr.length();i<l;i++)
			{
				JSONObject ujson = arr.getJSONObject(i);
				
				View view = getLayoutInflater().inflate(R.layout.bill_product_unit_select_list_item, null);
				
				final String unitName = ujson.getString("UnitName");
				final String unitId_ = ujson.getString("UnitId");
				
				// 生成单位列表时，单据类型为调拨时，不需要查出来对应的价格
				final String BuyPrice;
				final String SalePrice;
				final String LowerPrice;
				final String PFPrice;
				final String NearPrice;
				
				 // Only the presence of IsTransfer matters, not its value; transfers need no
				 // prices.
				 if(getIntent().hasExtra("IsTransfer")){
					 BuyPrice = "";
					 SalePrice = "";
					 LowerPrice = "";
					 PFPrice = "";
					 NearPrice = "";
				 }else{
					 // BuyPrice is required and throws if absent, which stops the remaining rows
					 // from being built. SalePrice, PFPrice and NearPrice default to "".
					 BuyPrice = ujson.getString("BuyPrice");
					 SalePrice = ujson.has("SalePrice") ? ujson.getString("SalePrice") : "" ;
					 LowerPrice = BusiUtil.getValue(ujson, "LowerPrice");
					 PFPrice = ujson.has("PFPrice") ? ujson.getString("PFPrice") : "";
					 NearPrice = ujson.has("NearPrice") ? ujson.getString("NearPrice"):"";
				 }

				final String IsDecimal = ujson.getString("IsDecimal");
				final String IsMainUnit = ujson.getString("IsMainUnit");
				final String UnitRatio = ujson.getString("UnitRatio");

				TextView unitNameTV = (TextView)view.findViewById(R.id.unitName);
				
				ImageView iv_check = (ImageView)view.findViewById(R.id.iv_check);
				
				// A non-main unit shows its ratio to the main unit, for example a ratio of "12"
				// against a main unit "瓶" gives "箱 ( = 12…瓶 )". The number is passed through
				// doubleToString only when the main unit is decimal.
				if(IsMainUnit.equals("1"))
				{ 
					unitNameTV.setText(unitName);
				}
				else
				{
					if("1".equals(mainUnitIsDecimal)){
						unitNameTV.setText(unitName+" ( = "+StringUtil.doubleToString(StringUtil.strToDouble(UnitRatio))+ mainUnitName + " )");
					}else{
						unitNameTV.setText(unitName + " ( = " + StringUtil.strToDouble(UnitRatio) + mainUnitName+" )");
					}
				}
				
				if(unitId.equals(unitId_.toLowerCase()))
					iv_check.setVisibility(View.VISIBLE);
				else
					iv_check.setVisibility(View.GONE);

				// A final copy is needed because mainUnitName is reassigned above and the listener
				// can capture only final locals.
				final String mainUnitNameF = mainUnitName;

				 View ll_select = view
										.findViewById(R.id.ll_select);

				 ll_select.setOnClickListener(new View.OnClickListener(){
									@Override
									@Instrumented
									public void onClick(View v) {
										VdsAgent.onClick(this, v);

										Intent intent = new Intent();

										intent.putExtra("BuyPrice", BuyPrice);
										intent.putExtra("mainUnitName",mainUnitNameF);
										intent.putExtra("SalePrice",SalePrice);
										intent.putExtra("PFPrice",PFPrice);
										intent.putExtra("UnitId",unitId_);

										intent.putExtra("UnitName",unitName);
										intent.putExtra("IsDecimal",IsDecimal);
										intent.putExtra("IsMainUnit",IsMainUnit);
										intent.putExtra("UnitRatio",UnitRatio);
										intent.putExtra("LowerPrice",LowerPrice);
										// NearPrice is put only when non-empty, so the caller can
										// use hasExtra to test whether it exists.
										if(StringUtil.isStringNotEmpty(NearPrice))
											intent.putExtra("NearPrice", NearPrice);
										setResult(1, intent);

										baseAct.finish();
									}
	                 });
				 unitList.addView(view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

}
