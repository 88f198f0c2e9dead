package com.obbedor.wise.seller.product;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,
        AsyncImageLoader.ImageCallback {

	/**
	 * This is static, so every instance of this screen shares it and it outlives the screen.
	 * fillUnitEntities and openBarCodeSave read it.
	 */
	public static JSONArray unitJSONArray;
	
	private String productId;
	private String productKey ;
	
	public static String  PARAM_IsOpenProperty = "IsOpenProperty"; //是否开启多属性
	
	private UnitEntity mainUnitEntity;
	
	private UnitEntity secondUnitEntity;
	
	private UnitEntity thirdUnitEntity;
	
	private UnitEntity fourthUnitEntity;
	
	private boolean multiUnit;
	
	private String unitName;
	
	private String viceUnitName1;
	
	private String viceUnitName2;
	
	private String viceUnitName3;

	public static JSONArray propertyNameArray;
	
	private ImageView multiPropertyStateImage; //商品是否开启多属性
	
	private String customPropertyName;  //第一个自定义属性
	
	private DropDownView categoryView;
	
	private DropDownView brandView;
	
	private DropDownView firstPropertyDropDown;
	
	private String propertyValue2;
	
	private String propertyValue3;
	
	private String fourthPropertyId;
	
	private String fifthPropertyId;
		
	private LinearLayout propertyLayout;
	
	SaleAndStorageBusiness saleAndStorageBusiness;
	
	private String barCode;
	
	private boolean isPropertyOpen;
	
	private boolean hasChanged;
	
	private DropDownView customProperty2View;
	
	private DropDownView customProperty3View;
	
	List<DropDownView> dropDownViews;
	
	int currentIndex;
	
	AsyncImageLoader imageLoader;

	JSONArray classList;
	
	Drawable defaultDrawable;

	JSONArray detailArray;
	
	/**
	 * Copies up to four unit rows into the unit entities by position. Row 0 goes to the main unit
	 * and rows 1 to 3 go to the others. Rows past 3 are ignored. An entity whose row is missing
	 * keeps its old values. All four entities must already exist. A missing key throws, is logged,
	 * and stops the copy part-way, so fields already set stay set.
	 */
	private void fillUnitEntities(){
		if(unitJSONArray != null && unitJSONArray.length() > 0){
			try {
				mainUnitEntity.setUnitId(unitJSONArray.getJSONObject(0).getString("UnitId"));
				mainUnitEntity.setUnitName(unitJSONArray.getJSONObject(0).getString("UnitName"));
				
				mainUnitEntity.setLSPrice(unitJSONArray.getJSONObject(0).getString("SalePrice"));
				mainUnitEntity.setPFPrice(unitJSONArray.getJSONObject(0).getString("PFPrice"));
				// Client rank prices are read only for product type 0 with rank pricing on.
				// Otherwise PFPrice1 to PFPrice3 are left unchanged. The same rule applies to
				// every unit below.
				if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
					mainUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(0).getString("ClientPFPrice1"));
					mainUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(0).getString("ClientPFPrice2"));
					mainUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(0).getString("ClientPFPrice3"));
				}
				mainUnitEntity.setZDPrice(unitJSONArray.getJSONObject(0).getString("LowerPrice"));
				mainUnitEntity.setCKPrice(unitJSONArray.getJSONObject(0).getString("BuyPrice"));
				
				if(unitJSONArray.length() > 1)
				{
					secondUnitEntity.setUnitId(unitJSONArray.getJSONObject(1).getString("UnitId"));
					secondUnitEntity.setUnitName(unitJSONArray.getJSONObject(1).getString("UnitName"));
					
					secondUnitEntity.setLSPrice(unitJSONArray.getJSONObject(1)
							.getString("SalePrice"));
					secondUnitEntity.setPFPrice(unitJSONArray.getJSONObject(1)
							.getString("PFPrice"));
					if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
						secondUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(1).getString("ClientPFPrice1"));
						secondUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(1).getString("ClientPFPrice2"));
						secondUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(1).getString("ClientPFPrice3"));
					}
					secondUnitEntity.setZDPrice(unitJSONArray.getJSONObject(1)
							.getString("LowerPrice"));
					secondUnitEntity.setCKPrice(unitJSONArray.getJSONObject(1)
							.getString("BuyPrice"));
					
					if(unitJSONArray.length() > 2)
					{
						thirdUnitEntity.setUnitId(unitJSONArray.getJSONObject(2).getString("UnitId"));
						thirdUnitEntity.setUnitName(unitJSONArray.getJSONObject(2).getString("UnitName"));
						
						thirdUnitEntity.setLSPrice(unitJSONArray.getJSONObject(2)
								.getString("SalePrice"));
						thirdUnitEntity.setPFPrice(unitJSONArray.getJSONObject(2)
								.getString("PFPrice"));
						if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
							thirdUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(2).getString("ClientPFPrice1"));
							thirdUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(2).getString("ClientPFPrice2"));
							thirdUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(2).getString("ClientPFPrice3"));
						}
						thirdUnitEntity.setZDPrice(unitJSONArray.getJSONObject(2)
								.getString("LowerPrice"));
						thirdUnitEntity.setCKPrice(unitJSONArray.getJSONObject(2)
								.getString("BuyPrice"));
						
						if(unitJSONArray.length() > 3)
						{
							fourthUnitEntity.setUnitId(unitJSONArray.getJSONObject(3).getString("UnitId"));
							fourthUnitEntity.setUnitName(unitJSONArray.getJSONObject(3).getString("UnitName"));
							
							fourthUnitEntity.setLSPrice(unitJSONArray.getJSONObject(3)
									.getString("SalePrice"));
							fourthUnitEntity.setPFPrice(unitJSONArray.getJSONObject(3)
									.getString("PFPrice"));
							if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
								fourthUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(3).getString("ClientPFPrice1"));
								fourthUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(3).getString("ClientPFPrice2"));
								fourthUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(3).getString("ClientPFPrice3"));
							}
							fourthUnitEntity.setZDPrice(unitJSONArray.getJSONObject(3)
									.getString("LowerPrice"));
							fourthUnitEntity.setCKPrice(unitJSONArray.getJSONObject(3)
									.getString("BuyPrice"));
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void openBarCodeSave(){
		Intent intent = new Intent();
		intent.setAction(WiseActions.BarCodeSave_Action);
		intent.putExtra("tiaoCode", barCode);
		
		intent.putExtra("MainUnitName", unitName);

		// Empty vice unit names are left out of the intent rather than sent as empty strings.
		if(StringUtil.isStringNotEmpty(viceUnitName1))
			intent.putExtra("ViceUnitName1", viceUnitName1);
		
		if(StringUtil.isStringNotEmpty(viceUnitName2))
			intent.putExtra("ViceUnitName2", viceUnitName2);
		
		if(StringUtil.isStringNotEmpty(viceUnitName3))
			intent.putExtra("ViceUnitName3", viceUnitName3);
		
		if(subclassType.equals("ViewMerchandiseDetail"))
			intent.putExtra("ShowDetail", true);
		
		if(unitJSONArray != null)
		{
			intent.putExtra("UnitJSONArray", unitJSONArray.toString());
		}
		
		if(StringUtil.isStringNotEmpty(productId))
			intent.putExtra("ProductId", productId);
		
		startActivityForResult(intent, 17);
	}
	/**
	 * A null array gives false. A row without a numeric ProductCount is logged and skipped, so it
	 * never counts as negative. For example, counts 3, "x", -1 still return true.
	 */
	private boolean hasNegativeCount(JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					if (array.getJSONObject(i).getDouble("ProductCount") < 0) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public void initPropertyNameList(JSONArray array) throws JSONException{
		// This is stored before the check, so a null or empty array replaces any earlier list.
		propertyNameArray = array;
		if(propertyNameArray != null && propertyNameArray.length() != 0)
		{
			multiPropertyStateImage.setImageResource(R.drawable.able);
			
			int length = propertyNameArray.length();
			for (int i = 0;i < length; i++) {
				// The index is copied to a final local for the lambda. It picks the slot in
				// openPropertySelect and also becomes the request code.
				final int tempIndex = i;
				final JSONObject jsonObject = propertyNameArray.getJSONObject(i);
				// Drop-downs match property names by position, so the array must not be longer
				// than dropDownViews or get(i) throws.
				final DropDownView dropDown = dropDownViews.get(i);
				dropDown.setVisibility(View.VISIBLE);
				dropDown.setLabel(jsonObject.getString("ColumnShowName"));
				dropDown.setOnClickListener(v -> openPropertySelect(jsonObject,tempIndex,v));
			}

			SharedPreferences pref = getSharedPreferences(
					APPConstants.SharedPreferences_URL, 0);
			// The on/off choice is stored per product under the constant plus productKey, e.g.
			// "IsOpenProperty" + "K1". If nothing is saved, it counts as off.
			boolean isPropertyOpenSaved = pref.getBoolean(PARAM_IsOpenProperty+productKey, false);

			if (isPropertyOpenSaved) {
				isPropertyOpen = true;
				multiPropertyStateImage.setImageResource(R.drawable.able);
			}
			else {
				// When off, the property layout is hidden. When on, its visibility is left as it
				// was.
				isPropertyOpen = false;
				multiPropertyStateImage.setImageResource(R.drawable.unable);
				propertyLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			multiPropertyStateImage.setImageResource(R.drawable.unable);
			propertyLayout.setVisibility(View.GONE);
		}
	}

	private void openPropertySelect(JSONObject object,int i,View v){
		try {
			// A missing ColumnName or ColumnShowName throws here, and the selector is not opened.
			String columnName = object.getString("ColumnName");
			String columnShowName = object.getString("ColumnShowName");
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType",  WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("ColumnShowName",columnShowName);
			// The slot order is fixed: 0 is the first custom property, 1 the category view, 2 the
			// brand view, and 3 and 4 the other custom views. Any other index opens the selector
			// without SelectedId or Name.
			switch (i){
				case 0:
					intent.putExtra("SelectedId", customPropertyName);
					intent.putExtra("Name", firstPropertyDropDown.getText());
					break;
				case 1:
					intent.putExtra("SelectedId", propertyValue2);
					intent.putExtra("Name", categoryView.getText());
					break;
				case 2:
					intent.putExtra("SelectedId", propertyValue3);
					intent.putExtra("Name", brandView.getText());
					break;
				case 3:
					intent.putExtra("SelectedId", fourthPropertyId);
					intent.putExtra("Name", customProperty2View.getText());
					break;
				case 4:
					intent.putExtra("SelectedId", fifthPropertyId);
					intent.putExtra("Name", customProperty3View.getText());
					break;
			}
			// The request code is the slot index, 0 to 4, which keeps it apart from 17 used for
			// the barcode screen.
			startActivityForResult(intent,i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Checks run in order and stop at the first failure, so only one alert shows: multi-unit
     * first, then currentIndex 1, then any negative stock count. A null array skips the stock
     * check.
     */
    private boolean canSaveSn(JSONArray array) {
        if (multiUnit) {
            alert(getResources().getString(R.string.open_sn_tip_mul));
            return false;
        }
        if (currentIndex == 1) {
            alert(getResources().getString(R.string.open_sn_tip_decimal));
            return false;
        }
        if (array != null) {
            if (hasNegativeCount(array)) {
                alert(getResources().getString(R.string.open_sn_tip_negative_stock));
                return false;
            }
        }
        return true;
    }

    private void loadProductSn() {
        String branchId = "";
        try {
            // Product type 1 with a system branch queries with an empty branch id. Otherwise the
            // user's own branch is sent.
            if (1 == BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsSysBranch()) {
                branchId = "";
            } else {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }
            saleAndStorageBusiness.detailProductSn(productId, branchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
