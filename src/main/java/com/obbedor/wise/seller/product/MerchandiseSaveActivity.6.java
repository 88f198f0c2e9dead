package com.obbedor.wise.seller.product;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,AsyncImageLoader.ImageCallback{

	public static JSONArray propertyNameArray;	// 多属性名称
	public static JSONArray unitJSONArray;	// 单位的集合
	private FormEditText nameEdit;
	private DropDownView specificationView;// 产品规格
	private final String settingKey;
	SaleAndStorageBusiness saleAndStorageBusiness;
	List<DropDownView> propertyDropDownList;
	int currentIndex;
	String imageUrl;
	JSONArray resultJSONArray;
	JSONArray listJSONArray;	// 期初库存的集合
	Drawable defaultDrawable;
	AsyncImageLoader imageLoader;
	JSONArray detailArray;
	JSONArray warehouseStockWarnArray;
	private String barCode;
	private String menuId;
	private boolean hasInitState;
	private TitleBarView titleBar;
	private ImageView photoView;// 产品图片
	private ImageView serialNoStopStateImage;
	private DropDownView classDropDown;// 分类列表
	private DropDownView unitDropDown;
	private DropDownView barCodeDropDown;
	private DropDownView categoryDropDown;
	private DropDownView initStockView;
	private DropDownView initCostView;
	private ImageView multiPropertyStateImage;
	private DropDownView firstPropertyDropDown;// 第一个属性
	private DropDownView categoryView;// 第二个属性
	private DropDownView brandView;// 第三个属性
	private DropDownView customProperty2View;// 第四个属性
	private DropDownView customProperty3View;// 第五个属性
	private LinearLayout propertyLayout;
	private EditText barCodeEditText;
	private LinearLayout barcodeLayout;
	private ImageView stopStateImage;
	private boolean hasNoUnit;
	private JSONArray newUnitArray;
	private String classId;
	private String className;
	private boolean multiUnit;
	private boolean isPropertyOpen;		// 多属性是否开启
	private String unitName;
	private int productState;
	private String customPropertyName;
	private String propertyValue2;
	private String propertyValue3;
	private String fourthPropertyId;
	private String fifthPropertyId;
	private String productId;
	private int snManageState;
	private TextView billNoTextView;
	private String billNo;
	private boolean isPropertyChanged;
	private boolean isSnManaged;
	private OrderProductSpecificationEntity specificationEntity;
	private int pageMode;
	private FormEditText nameEdit2;
	private FormEditText productFormEdit;
	private FormEditText salePriceEdit;

	private void loadDefaultClass(JSONObject jsonObject) {
		try {
			// In page mode 4 the default class is not applied, so the class already set is kept.
			// Only the first list entry is used; an empty list changes nothing. The bill number is
			// rebuilt from the class name before the dropdown shows it.
			if (jsonObject.has("DefaulstProductClassList")
					&& pageMode != 4) {
				JSONArray classList = jsonObject.getJSONArray("DefaulstProductClassList");
				if (classList.length() > 0) {
					this.classId = classList.getJSONObject(0).getString("ClassId");
					this.className = classList.getJSONObject(0).getString("ClassName");

					billNoTextView.setText(buildBillNo(className));
					classDropDown.setText(className, true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the read-only detail view from the "Data" object of bData. ProductName, ProductCode,
	 * ClassId, ProductState, SNManage, Property1-5, PropertyText1-5, UnitList and InitStock are
	 * required and throw JSONException when absent. The other keys are optional.
	 */
	public void setDetailPage(BusinessData bData) throws JSONException {
		// 设置详细信息的查看页面
		JSONObject detailJsonObject = bData.getData().getJSONObject("Data");
		// 产品名称
		String productName = detailJsonObject.getString("ProductName");
		billNo = detailJsonObject.getString("ProductCode");
		if (detailJsonObject.has("ProductWarningList"))
			warehouseStockWarnArray = detailJsonObject
					.getJSONArray("ProductWarningList");
		// 规格
		String productForm = "";
		if (detailJsonObject.has("ProductForm"))
			productForm = detailJsonObject.getString("ProductForm");
		// 分类Id
		classId = detailJsonObject.getString("ClassId");
		// 分类名称
		if (detailJsonObject.has("ClassName"))
			className = detailJsonObject.getString("ClassName");
		String productRemark = (detailJsonObject.has("ProductRemark")) ? detailJsonObject
				.getString("ProductRemark") : "";
		this.productState = detailJsonObject.getInt("ProductState");
		this.snManageState = detailJsonObject.getInt("SNManage");
		this.isSnManaged = this.snManageState == 1;
		this.customPropertyName = detailJsonObject.getString("Property1");
		this.propertyValue2 = detailJsonObject.getString("Property2");
		this.propertyValue3 = detailJsonObject.getString("Property3");
		this.fourthPropertyId = detailJsonObject.getString("Property4");
		this.fifthPropertyId = detailJsonObject.getString("Property5");
		String propertyText1 = detailJsonObject.getString("PropertyText1");
		String propertyText2 = detailJsonObject.getString("PropertyText2");
		String propertyText3 = detailJsonObject.getString("PropertyText3");
		String propertyText4 = detailJsonObject.getString("PropertyText4");
		String propertyText5 = detailJsonObject.getString("PropertyText5");
		// When all five property ids are empty, the specification holds only the form. Otherwise
		// each id is paired with the PropertyText of the same slot, 1 to 5.
		if(StringUtil.isStringEmpty(this.customPropertyName)
				&& StringUtil.isStringEmpty(this.propertyValue2)
				&& StringUtil.isStringEmpty(this.propertyValue3)
				&& StringUtil.isStringEmpty(this.fourthPropertyId)
				&& StringUtil.isStringEmpty(this.fifthPropertyId)){
			this.specificationEntity = new OrderProductSpecificationEntity(productForm);
		}else{
			this.specificationEntity = new OrderProductSpecificationEntity(productForm,
					this.customPropertyName,propertyText1,
					this.propertyValue2,propertyText2,
					this.propertyValue3,propertyText3,
					this.fourthPropertyId,propertyText4,
					this.fifthPropertyId,propertyText5);
		}
		// Shows the composed specification when any property or the form is set; with nothing set
		// it shows "无".
		if(StringUtil.isStringNotEmpty(this.customPropertyName)
				|| StringUtil.isStringNotEmpty(this.propertyValue2)
				|| StringUtil.isStringNotEmpty(this.propertyValue3)
				|| StringUtil.isStringNotEmpty(this.fourthPropertyId)
				|| StringUtil.isStringNotEmpty(this.fifthPropertyId)
				|| StringUtil.isStringNotEmpty(this.fifthPropertyId)
				|| StringUtil.isStringNotEmpty(productForm)){
			this.specificationView.setText(this.specificationEntity.toString(),false);
		}else{
			this.specificationView.setText("无",false);
		}
		this.specificationView.setClickable(false);
		TextView multiPropertyText = (TextView) findViewById(R.id.multi_property_text);
		multiPropertyText.setVisibility(View.VISIBLE);
		multiPropertyStateImage.setVisibility(View.GONE);
		// The same all-empty test decides isPropertyOpen. enableEditing reads it to show all five
		// property dropdowns.
		if(StringUtil.isStringEmpty(this.customPropertyName)
				&& StringUtil.isStringEmpty(this.propertyValue2)
				&& StringUtil.isStringEmpty(this.propertyValue3)
				&& StringUtil.isStringEmpty(this.fourthPropertyId)
				&& StringUtil.isStringEmpty(this.fifthPropertyId)){//说明是没有启用多属性
			this.isPropertyOpen = false;
			multiPropertyText.setText("停用");
			this.multiPropertyStateImage.setImageResource(R.drawable.unable);
			this.propertyLayout.setVisibility(View.GONE);
		}else{
			this.isPropertyOpen = true;
			multiPropertyText.setText("启用");
			this.multiPropertyStateImage.setImageResource(R.drawable.able);
			// Each property dropdown is shown read-only only when its display text is non-empty;
			// empty slots are hidden.
			if(StringUtil.isStringNotEmpty(propertyText1)){
				this.firstPropertyDropDown.setVisibility(View.VISIBLE);
				this.firstPropertyDropDown.setText(StringUtil.replaceNullStr(propertyText1),false);
				this.firstPropertyDropDown.setState(false,false);
				this.firstPropertyDropDown.setClickable(false);
			}else{
				this.firstPropertyDropDown.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText2)){
				this.categoryView.setVisibility(View.VISIBLE);
				this.categoryView.setText(StringUtil.replaceNullStr(propertyText2),false);
				this.categoryView.setState(false,false);
				this.categoryView.setClickable(false);
			}else{
				this.categoryView.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText3)){
				this.brandView.setVisibility(View.VISIBLE);
				this.brandView.setText(StringUtil.replaceNullStr(propertyText3),false);
				this.brandView.setState(false,false);
				this.brandView.setClickable(false);
			}else{
				this.brandView.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText4)){
				this.customProperty2View.setVisibility(View.VISIBLE);
				this.customProperty2View.setText(StringUtil.replaceNullStr(propertyText4),false);
				this.customProperty2View.setState(false,false);
				this.customProperty2View.setClickable(false);
			}else{
				this.customProperty2View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText5)){
				this.customProperty3View.setText(StringUtil.replaceNullStr(propertyText5),false);
				this.customProperty3View.setState(false,false);
				this.customProperty3View.setClickable(false);
			}else{
				this.customProperty3View.setVisibility(View.GONE);
			}
		}
		if (detailJsonObject.has("ProductImg"))
			imageUrl = detailJsonObject.getString("ProductImg");

		// unitJSONArray is static, so this replaces the unit list for every instance.
		// enableEditing later reads prices from its first row.
		unitJSONArray = detailJsonObject.getJSONArray("UnitList");
		listJSONArray = detailJsonObject.getJSONArray("InitStock");

		Log.d("listJSONArray", "从库里获取的" + listJSONArray.toString());

		findViewById(R.id.mustInput_name).setVisibility(View.GONE);
		findViewById(R.id.mustInput_code).setVisibility(View.GONE);

		nameEdit2.setText(productName);
		billNoTextView.setText(StringUtil.replaceNullStr(billNo));
		productFormEdit.setText(StringUtil.replaceNullStr(productForm));
		classDropDown.setText(StringUtil.replaceNullStr(className), false);
		((FormRemarkEditText) findViewById(R.id.remark))
				.setText(productRemark);

		((TextView) findViewById(R.id.stop_text)).setVisibility(View.VISIBLE);
		findViewById(R.id.stop_text_ll).setVisibility(View.VISIBLE);
		stopStateImage.setVisibility(View.GONE);
		// Only state 1 shows as enabled; any other value shows as disabled.
		if (1 == productState) {
			((TextView)findViewById(R.id.stop_text)).setText("启用");
			stopStateImage.setImageResource(R.drawable.able);
		} else {
			((TextView)findViewById(R.id.stop_text)).setText("停用");
			stopStateImage.setImageResource(R.drawable.unable);
		}
		TextView serialNoStopTextView = ((TextView)findViewById(R.id.serial_no_stop_text));
		serialNoStopTextView.setVisibility(View.VISIBLE);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.VISIBLE);
		LinearLayout sn_manage_ll = (LinearLayout)findViewById(R.id.sn_manage_ll);
		LinearLayout serialNoLine = (LinearLayout)findViewById(R.id.serial_no_line);
		// The serial-number row is hidden when serial numbers are off or the product type is 2.
		// Otherwise SNManage 1 shows the management block and 0 hides it. Any other value leaves
		// both as they were.
		if(!this.isOpenSn || BusiUtil.getProductType() == 2){
			serialNoLine.setVisibility(View.GONE);
		}else{
			serialNoStopStateImage.setVisibility(View.GONE);
			if(this.snManageState == 1){
				serialNoStopStateImage.setImageResource(R.drawable.able);
				serialNoLine.setVisibility(View.VISIBLE);
				serialNoStopTextView.setText("启用");
				sn_manage_ll.setVisibility(View.VISIBLE);
			}else if(this.snManageState == 0){
				serialNoStopStateImage.setImageResource(R.drawable.unable);
				serialNoStopTextView.setText("停用");
				sn_manage_ll.setVisibility(View.GONE);
			}
		}

		// A non-null drawable returned at once is shown. enableEditing only shows the upload
		// placeholder while defaultDrawable is null, so a loaded image survives the switch to
		// editing.
		if (StringUtil.isStringNotEmpty(imageUrl)) {
			imageLoader = new AsyncImageLoader(this,isHidePicture);
			defaultDrawable = imageLoader.loadDrawable(photoView, imageUrl, this,false);
			if (defaultDrawable != null) {
				photoView.setImageDrawable(defaultDrawable);
			}
		} else {
			photoView.setImageResource(R.drawable.no_photo);
		}

		TextView multiProperttyText = (TextView) findViewById(R.id.multi_property);
		TextView stoptext = (TextView) findViewById(R.id.stop);
		TextView serialNoText1 = (TextView) findViewById(R.id.sn_stop_label);//序列号

		ImageView serialNoImage = (ImageView)findViewById(R.id.sn_icon) ;
		if(isOpenSn && snManageState==1){
			serialNoImage.setVisibility(View.VISIBLE);
		}else{
			serialNoImage.setVisibility(View.GONE);
		}
		findViewById(R.id.serial_tip).setVisibility(View.GONE);

		restoreUnitDisplay();
		nameEdit2.setState(false, false);
		billNoTextView.setEnabled(false);
		productFormEdit.setState(false, false);
		classDropDown.setState(false, false);
		classDropDown.setClickable(false);
		specificationView.setState(false, false);
		specificationView.setClickable(false);
		unitDropDown.setState(false,false);
		// In the detail view the unit dropdown stays clickable only for multi-unit products, so
		// their unit list can still be opened.
		if(!multiUnit)
			unitDropDown.setClickable(false);
		else
			unitDropDown.setClickable(true);
		multiPropertyStateImage.setEnabled(false);

		((FormRemarkEditText) findViewById(R.id.remark)).setCanEdit(false);// 不可编辑

		// 期初库存相关设置
		initStockView.setState(false, false);

		barCodeDropDown.setState(false,false);
		categoryDropDown.setState(false,false);

		MenuView snManageMenuView = (MenuView) findViewById(R.id.sn_manage);
		snManageMenuView.setState(false, false);
		// With serial numbers on and the product serial-managed, state 0 or product type 2 labels
		// the stock field as initial cost instead of initial stock.
		if((state == 0 || 2 == BusiUtil.getProductType()) && isOpenSn && snManageState==1){
			snManageMenuView.setLabel("序列号详情");
			initStockView.setLabelWithoutClearHint("期初成本");
		}else{
			snManageMenuView.setLabel("序列号详情");
			initStockView.setLabelWithoutClearHint("期初库存");
		}
		updatePriceVisibility();
		// The detail page has no editable fields, so any open keyboard is closed.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEdit2.getWindowToken(), 0);
	}


	// 添加商品时对于界面元素显示样式的维护
	private void enableEditing() {
		findViewById(R.id.mustInput_name).setVisibility(View.VISIBLE);
		((FormEditText)findViewById(R.id.barcode_nomulti)).setVisibility(View.GONE);
		findViewById(R.id.mustInput_code).setVisibility(View.VISIBLE);

		FormRemarkEditText remarkTemp = (FormRemarkEditText) findViewById(R.id.remark);

		// 设置状态可编辑
		nameEdit2.setState(true, false);

		billNoTextView.setEnabled(true);

		// "无" is only the detail view's empty placeholder. It is cleared so it is not saved as a
		// real value; barcode and remark are handled the same way below.
		if (productFormEdit.getText().equals("无")) {
			productFormEdit.setText("");
		}
		if(StringUtil.isStringNotEmpty(barCodeEditText.getText().toString())){
			barcodeLayout.setVisibility(View.VISIBLE);
		}
		productFormEdit.setState(true, false);
		barCodeDropDown.setState(true, false);
		barCodeDropDown.setClickable(true);
		barCodeDropDown.setDisable(true);
		categoryDropDown.setState(false, false);
		categoryDropDown.setClickable(true);
		categoryDropDown.setDisable(true);
		classDropDown.setState(true, false);
		classDropDown.setArrawVisible(true);
		unitDropDown.setState(true, false);
		unitDropDown.setArrawVisible(true);
		specificationView.setState(true, false);
		specificationView.setArrawVisible(true);
		multiPropertyStateImage.setEnabled(true);

		// 期初库存相关设置
		initStockView.setClickable(true);
		initStockView.setDisable(true);
		initCostView.setClickable(true);
		initCostView.setDisable(true);

		remarkTemp.setCanEdit(true);

		specificationView.setClickable(true);
		unitDropDown.setClickable(true);
		classDropDown.setClickable(true);

		// 未加载图片时显示默认上传图片
		if (defaultDrawable == null)
			photoView.setImageResource(R.drawable.default_upload_photo);
		initStockView.setState(true, false);

		TextView stopTextView = (TextView) findViewById(R.id.stop_text);
		findViewById(R.id.stop_text_ll).setVisibility(View.GONE);
		stopTextView.setVisibility(View.GONE);
		stopStateImage.setVisibility(View.VISIBLE);
		serialNoStopStateImage.setVisibility(View.VISIBLE);
		TextView serialNoStopTextView = (TextView) findViewById(R.id.serial_no_stop_text);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.GONE);
		unitDropDown.setClickable(true);
		salePriceEdit.setGravity(Gravity.CENTER);
		salePriceEdit.setState(true,false);

		FormEditText pfPriceEdit = (FormEditText)findViewById(R.id.pf_price);
		pfPriceEdit.setGravity(Gravity.RIGHT);
		pfPriceEdit.setState(true,false);

		FormEditText lowPriceEdit = (FormEditText)findViewById(R.id.low_sale_price);
		lowPriceEdit.setGravity(Gravity.CENTER);
		lowPriceEdit.setState(true, false);

		FormEditText costPriceEdit = (FormEditText)findViewById(R.id.cost_price);
		costPriceEdit.setGravity(Gravity.CENTER);
        costPriceEdit.setState(true,false);

		// Prices come from the first unit row, formatted to MoneyDecimalDigits, and an empty list
		// gives "". A missing key throws and leaves the remaining price fields unset.
		try {
			salePriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("SalePrice"),MoneyDecimalDigits));

			lowPriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("LowerPrice"),MoneyDecimalDigits));

			pfPriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("PFPrice"),MoneyDecimalDigits));

			costPriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("BuyPrice"),MoneyDecimalDigits));
		}catch (JSONException e){
			e.printStackTrace();
		}

		barCodeEditText.setEnabled(true);
		if (barCodeEditText.getText().toString().equals("无"))
			barCodeEditText.setText("");

		if (remarkTemp.getText().toString().equals("无"))
			remarkTemp.setText("");

		findViewById(R.id.bar_code_btn).setVisibility(View.VISIBLE);

		barCodeEditText.setGravity(Gravity.LEFT);

		TextView multiTextView = (TextView) findViewById(R.id.bar_code_lable);
		TextView serialNoTextView1 = (TextView) findViewById(R.id.sn_stop_label);
		TextView multiProperttyText = (TextView) findViewById(R.id.multi_property);
		TextView stoptext = (TextView) findViewById(R.id.stop);
		((TextView)findViewById(R.id.multi_property_text)).setVisibility(View.GONE);
		multiPropertyStateImage.setVisibility(View.VISIBLE);

		firstPropertyDropDown.setState(true,false);
		firstPropertyDropDown.setClickable(true);
		firstPropertyDropDown.setArrawVisible(true);
		// setOnClickListener replaces any earlier listener, so calling enableEditing again does
		// not stack handlers.
		firstPropertyDropDown.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyOne(paramView);
			}
		});

		categoryView.setState(true,false);
		categoryView.setArrawVisible(true);
		categoryView.setClickable(true);
		categoryView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyTwo(paramView);
			}
		});

		brandView.setState(true,false);
		brandView.setArrawVisible(true);
		brandView.setClickable(true);
		brandView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyThree(paramView);
			}
		});

		customProperty2View.setState(true,false);
		customProperty2View.setArrawVisible(true);
		customProperty2View.setClickable(true);
		customProperty2View.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyFour(paramView);
			}
		});

		customProperty3View.setState(true,false);
		customProperty3View.setArrawVisible(true);
		customProperty3View.setClickable(true);
		customProperty3View.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyFive(paramView);
			}
		});

		// With properties on, all five dropdowns are shown, including slots hidden in the detail
		// view for empty text.
		if(isPropertyOpen){
			this.firstPropertyDropDown.setVisibility(View.VISIBLE);
			this.categoryView.setVisibility(View.VISIBLE);
			this.brandView.setVisibility(View.VISIBLE);
			this.customProperty2View.setVisibility(View.VISIBLE);
			this.customProperty3View.setVisibility(View.VISIBLE);
		}

		if(isOpenSn){
			findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
		}
		// Serial numbers are loaded only when the feature is on and the product is serial-managed.
		// The management entry itself appears only for state 0 or product type 2.
		if(isOpenSn && snManageState == 1){//启用序列号
			LinearLayout sn_manage_ll = (LinearLayout)findViewById(R.id.sn_manage_ll);
			sn_manage_ll.setVisibility(View.VISIBLE);
			if(state == 0 ||  2 == BusiUtil.getProductType())
				findViewById(R.id.sn_manage).setVisibility(View.VISIBLE);
			loadProductSn();
		}
		//序列号管理
		MenuView  snManageMenuView = (MenuView) findViewById(R.id.sn_manage);
		snManageMenuView.setState(true, false);
		if((state == 0 || 2 == BusiUtil.getProductType()) && isOpenSn && snManageState==1){
			snManageMenuView.setLabel("期初库存序列号");
			initStockView.setLabelWithoutClearHint("期初成本");
		}else{
			snManageMenuView.setLabel("序列号管理");
			initStockView.setLabelWithoutClearHint("期初库存");
		}
		updatePriceVisibility();
	}

	/**
	 * Opens the common selector for the property column at index 0 of propertyNameArray, using
	 * request code 0. The four methods below use indexes and request codes 1 to 4 in the same way,
	 * so the result code identifies the slot. Nothing happens while propertyNameArray is null. A
	 * missing entry sends an empty ColumnName.
	 */
	private void selectPropertyOne(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(0).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.customPropertyName);
			intent.putExtra("Name",firstPropertyDropDown.getText());
			startActivityForResult(intent, 0);
		}
	}

	private void selectPropertyTwo(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(1).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.propertyValue2);
			intent.putExtra("Name", categoryView.getText());
			startActivityForResult(intent, 1);
		}
	}

	private void selectPropertyThree(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(2).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.propertyValue3);
			intent.putExtra("Name", brandView.getText());
			startActivityForResult(intent, 2);
		}
	}

	private void selectPropertyFour(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(3).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.fourthPropertyId);
			intent.putExtra("Name", customProperty2View.getText());
			startActivityForResult(intent, 3);
		}
	}

	private void selectPropertyFive(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(4).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId", this.fifthPropertyId);
			intent.putExtra("Name", customProperty3View.getText());
			startActivityForResult(intent, 4);
		}
	}

	private void saveMerchandise() {
		final String billNo1, productName, productFrom, productRemark;
		// 获取界面上的信息
		productName = nameEdit2.getText().toString();
		billNo1 = billNoTextView.getText().toString();

		String productSpecification = specificationEntity.getProductSpecification();
		// For product type 2 the free-text form field is saved as the specification instead of the
		// text composed by specificationEntity.
		if(BusiUtil.getProductType() == 2){
			productSpecification = productFormEdit.getText().toString();
		}
		productFrom = productSpecification;
		productRemark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();

		// 输入有效性检查
		if (validateInput(productName,billNo1, "", "", "", "", barCodeEditText.getText().toString())) {

			// In single-unit mode the barcode field belongs to the first unit row, so it is
			// written into row 0 before saving.
			if(!multiUnit && !hasNoUnit && unitJSONArray !=null){
				try {
					unitJSONArray.getJSONObject(0).put("BarCode", barCodeEditText.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// With no unit chosen and an empty unit list, a single unit row is made. It has empty
			// prices and UnitId, the entered unit name and the current barcode, and it replaces
			// the static unitJSONArray.
			if(hasNoUnit && unitJSONArray.length() <= 0){
				JSONObject temp = new JSONObject();
				try {
					newUnitArray = new JSONArray();
					temp.put("SalePrice","");
					temp.put("PFPrice", "");
					temp.put("LowerPrice", "");
					temp.put("BuyPrice","");
					temp.put("UnitName",unitName);
					temp.put("UnitId","");
					temp.put("BarCode",barCodeEditText.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				newUnitArray.put(temp);
				unitJSONArray = newUnitArray;

			}
			// These build the collections sent with the save, so they must run before the
			// addMerchandise call below.
			buildSnJsonArray();// 构造序列号集合
			fillInitStockArray();// 填充期初库存集合

			normalizeUnitArray();

			// 防止重复提交
			if(isPropertyChanged){
				return;
			}else{
				isPropertyChanged = true;
			}
			try {
				saleAndStorageBusiness.addMerchandise(productId,state,billNo1, productName,this.classId,
						productFrom,productRemark,productState,snManageState,
						customPropertyName,propertyValue2,propertyValue3,fourthPropertyId,fifthPropertyId,imageUrl, unitJSONArray,
						snJSONArray, detailArray, warehouseStockWarnArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The initial value section shows on the "ViewMerchandiseDetail" page or when the menu grants
	 * the init-stock permission. Without either, it and the serial-number block are hidden.
	 */
	private void updateInitValueVisibility() {
		if(!this.subclassType.equals("ViewMerchandiseDetail")
				&& !BusiUtil.getPermByMenuId(this.menuId,BusiUtil.PERM_INIT_STOCK)){
			findViewById(R.id.init_value).setVisibility(View.GONE);
			findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
		}else{
			findViewById(R.id.init_value).setVisibility(View.VISIBLE);
		}
	}
}
