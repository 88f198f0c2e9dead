package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for saving a merchandise record. It implements the image callback so loaded pictures can
 * be delivered back to it.
 */
public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener, AsyncImageLoader.ImageCallback {
	SaleAndStorageBusiness saleAndStorageBusiness;
	JSONArray columnArray;
	JSONArray jsonArray;
	int currentIndex = 0;
	List<DropDownView> dropDownViews;
	private View contentView;
	Drawable defaultImage;
	AsyncImageLoader asyncImageLoader;
	private String barCode;
	private boolean statusFlag;

	public static String PARAM_IsOpenProperty = "IsOpenProperty";
	private ImageView multiPropertyIcon;
	private LinearLayout propertyLayout;
	private boolean isMultiUnit;
	private boolean isPropertyOpen;

	private String unitName;
	private String viceUnitName1;
	private String viceUnitName2;
	private String viceUnitName3;

	private String firstSelectedId;
	private String productAttr2;
	private String productAttr3;
	private String fourthSelectedId;
	private String fifthSelectedId;
	private String productId;
	private String propertyKeySuffix;

	private UnitEntity baseUnitEntity;
	private UnitEntity secondUnitEntity;
	private UnitEntity thirdUnitEntity;
	private UnitEntity fourthUnitEntity;

	private DropDownView brandDropDown;
	private DropDownView brandDropDown2;
	private DropDownView customProperty1View;
	private DropDownView customProperty2View;
	private DropDownView colorDropDown;

	public static JSONArray propertyNameArray = null;
	public static JSONArray unitJSONArray = null;

	/**
	 * Copies up to four unit rows from the static unitJSONArray into the base, second, third and
	 * fourth entities. Rows past the fourth are ignored. The array and all four entities must be
	 * non-null before this runs.
	 */
	private void fillUnitInfo(){
		if(unitJSONArray.length()>0){
			try
			{
				// A missing key throws at that field, so later fields and units keep their old
				// values.
				baseUnitEntity.setUnitId(unitJSONArray.getJSONObject(0).getString("UnitId"));
				baseUnitEntity.setUnitName(unitJSONArray.getJSONObject(0).getString("UnitName"));
				baseUnitEntity.setLSPrice(unitJSONArray.getJSONObject(0).getString("SalePrice"));
				baseUnitEntity.setPFPrice(unitJSONArray.getJSONObject(0).getString("PFPrice"));
				baseUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(0).getString("ClientPFPrice1"));
				baseUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(0).getString("ClientPFPrice2"));
				baseUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(0).getString("ClientPFPrice3"));
				baseUnitEntity.setZDPrice(unitJSONArray.getJSONObject(0).getString("LowerPrice"));
				baseUnitEntity.setCKPrice(unitJSONArray.getJSONObject(0).getString("BuyPrice"));
				
				if(unitJSONArray.length()>1){
					secondUnitEntity.setUnitId(unitJSONArray.getJSONObject(1).getString("UnitId"));
					secondUnitEntity.setUnitName(unitJSONArray.getJSONObject(1).getString("UnitName"));
					secondUnitEntity.setLSPrice(unitJSONArray.getJSONObject(1).getString("SalePrice"));
					secondUnitEntity.setPFPrice(unitJSONArray.getJSONObject(1).getString("PFPrice"));
					secondUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(1).getString("ClientPFPrice1"));
					secondUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(1).getString("ClientPFPrice2"));
					secondUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(1).getString("ClientPFPrice3"));
					secondUnitEntity.setZDPrice(unitJSONArray.getJSONObject(1).getString("LowerPrice"));
					secondUnitEntity.setCKPrice(unitJSONArray.getJSONObject(1).getString("BuyPrice"));
					
					if(unitJSONArray.length()>2){
						thirdUnitEntity.setUnitId(unitJSONArray.getJSONObject(2).getString("UnitId"));
						thirdUnitEntity.setUnitName(unitJSONArray.getJSONObject(2).getString("UnitName"));
						thirdUnitEntity.setLSPrice(unitJSONArray.getJSONObject(2).getString("SalePrice"));
						thirdUnitEntity.setPFPrice(unitJSONArray.getJSONObject(2).getString("PFPrice"));
						thirdUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(2).getString("ClientPFPrice1"));
						thirdUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(2).getString("ClientPFPrice2"));
						thirdUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(2).getString("ClientPFPrice3"));
						thirdUnitEntity.setZDPrice(unitJSONArray.getJSONObject(2).getString("LowerPrice"));
						thirdUnitEntity.setCKPrice(unitJSONArray.getJSONObject(2).getString("BuyPrice"));
						if(unitJSONArray.length()>3){
							fourthUnitEntity.setUnitId(unitJSONArray.getJSONObject(3).getString("UnitId"));
							fourthUnitEntity.setUnitName(unitJSONArray.getJSONObject(3).getString("UnitName"));
							fourthUnitEntity.setLSPrice(unitJSONArray.getJSONObject(3).getString("SalePrice"));
							fourthUnitEntity.setPFPrice(unitJSONArray.getJSONObject(3).getString("PFPrice"));
							fourthUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(3).getString("ClientPFPrice1"));
							fourthUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(3).getString("ClientPFPrice2"));
							fourthUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(3).getString("ClientPFPrice3"));
							fourthUnitEntity.setZDPrice(unitJSONArray.getJSONObject(3).getString("LowerPrice"));
							fourthUnitEntity.setCKPrice(unitJSONArray.getJSONObject(3).getString("BuyPrice"));
						}
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the barcode screen with request code 17. That code stays clear of 0 to 4, which the
	 * property pickers use.
	 */
	private void startBarCodeSave()
	{
		Intent intent = new Intent();
		intent.setAction(WiseActions.BarCodeSave_Action);
		intent.putExtra("tiaoCode", barCode);
		intent.putExtra("MainUnitName", unitName);
		// Vice unit names are sent only when non-empty, so the receiving screen sees only the
		// units that exist.
		if(StringUtil.isStringNotEmpty(viceUnitName1)){
			intent.putExtra("ViceUnitName1", viceUnitName1);
		}
		if(StringUtil.isStringNotEmpty(viceUnitName2)){
			intent.putExtra("ViceUnitName2", viceUnitName2);
		}
		if(StringUtil.isStringNotEmpty(viceUnitName3)){
			intent.putExtra("ViceUnitName3", viceUnitName3);
		}
		// subclassType must be non-null here, because equals is called on it.
		if(subclassType.equals("ViewMerchandiseDetail"))
			intent.putExtra("ShowDetail", true);

		if(unitJSONArray != null)
			intent.putExtra("UnitJSONArray", unitJSONArray.toString());

		if(StringUtil.isStringNotEmpty(productId))
			intent.putExtra("ProductId", productId);

		startActivityForResult(intent, 17);
	}

	/**
	 * Returns true as soon as any branch reports a ProductCount below zero. A null array returns
	 * false.
	 */
	private boolean hasNegativeStock(JSONArray branchArray){
		if(branchArray != null){
			for(int i=0; i<branchArray.length(); i++){
				try {
					JSONObject branch = branchArray.getJSONObject(i);
					// Only strictly negative counts match, so a count of exactly 0 does not.
					if(branch.getDouble("ProductCount") < 0){
						return true;
					}
				} catch (JSONException e) {
					// An unreadable entry is skipped and treated as non-negative, and the scan
					// moves on to the next branch.
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Stores the array in the static field, shared by every instance. Each entry needs a matching
	 * view in dropDownViews at the same index, or get(i) throws.
	 */
	public void initPropertyNameList(JSONArray propertyNameArray) throws JSONException {
		MerchandiseSaveActivity.propertyNameArray = propertyNameArray;
		if(MerchandiseSaveActivity.propertyNameArray != null && MerchandiseSaveActivity.propertyNameArray.length() != 0){
			multiPropertyIcon.setImageResource(R.drawable.able);
			for(int i=0; i<MerchandiseSaveActivity.propertyNameArray.length(); i++){
				final int position = i;
				final JSONObject property = MerchandiseSaveActivity.propertyNameArray.getJSONObject(i);
				// Views past the array length keep whatever visibility they already had.
				DropDownView dropDownView = this.dropDownViews.get(i);
				dropDownView.setVisibility(View.VISIBLE);
				dropDownView.setLabel(property.getString("ColumnShowName"));
				dropDownView.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						try {
							String columnName = property.getString("ColumnName");
							String columnShowName = property.getString("ColumnShowName");

							Intent intent = new Intent();
							intent.setAction(WiseActions.CommonSelect_Action);
							intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
							intent.putExtra("ColumnName", columnName);
							intent.putExtra("ColumnShowName", columnShowName);

							// the position doubles as the request code of the selection screen
							switch (position)
							{
								case 0:
									intent.putExtra("SelectedId", firstSelectedId);
									intent.putExtra("Name", brandDropDown.getText());
									break;
								case 1:
									intent.putExtra("SelectedId", productAttr2);
									intent.putExtra("Name", brandDropDown2.getText());
									break;
								case 2:
									intent.putExtra("SelectedId", productAttr3);
									intent.putExtra("Name", customProperty1View.getText());
									break;
								case 3:
									intent.putExtra("SelectedId", fourthSelectedId);
									intent.putExtra("Name", customProperty2View.getText());
									break;
								case 4:
									intent.putExtra("SelectedId", fifthSelectedId);
									intent.putExtra("Name", colorDropDown.getText());
									break;
							}
							startActivityForResult(intent, position);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			SharedPreferences sharedPreferences = getSharedPreferences(APPConstants.SharedPreferences_URL, 0);
			// The open state is saved per propertyKeySuffix. It defaults to closed when the key
			// has never been written.
			boolean isOpen = sharedPreferences.getBoolean(PARAM_IsOpenProperty + propertyKeySuffix, false);
			if(isOpen){
				isPropertyOpen = true;
				multiPropertyIcon.setImageResource(R.drawable.able);
			}
			else {
				isPropertyOpen = false;
				multiPropertyIcon.setImageResource(R.drawable.unable);
				// When open, the layout's visibility is left as it is, not forced to visible.
				propertyLayout.setVisibility(View.GONE);
			}
		}
		else {
			// An empty or null property list always shows the disabled icon and hides the layout,
			// whatever the saved preference says.
			multiPropertyIcon.setImageResource(R.drawable.unable);
			propertyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks run in this order, and only the first failing reason is alerted. When several
	 * conditions block serial numbers, the user sees just one message.
	 */
	private boolean canEnableSerialNo(JSONArray branchArray){
		boolean canEnable = false;
		if(isMultiUnit){
			alert("当开启多单位时，不能开启序列号");
		}
		else if(currentIndex == 1){
			alert("当单位允许小数时，不能开启序列号");
		}
		else if(branchArray != null){
			// 检查是否有负库存
			if(hasNegativeStock(branchArray)){
				alert("当前商品有负库存，不能开启序列号");
			}
			else{
				canEnable = true;
			}
		}
		else{
			canEnable = true;
		}
		return canEnable;
	}

	private void loadProductSnDetail(){

		try {
			String branchId = "";
			// For product type 1 with a system-branch user, an empty branch id is sent. Every
			// other case sends the user's own branch id.
			if(1 == BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsSysBranch()){
				branchId = "";
			}else{
				branchId = UserLoginInfo.getInstances().getBranchId();
			}
			saleAndStorageBusiness.detailProductSn(productId, branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
