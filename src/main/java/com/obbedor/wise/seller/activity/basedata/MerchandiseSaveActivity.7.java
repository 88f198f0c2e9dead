package com.obbedor.wise.seller.activity.basedata;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements
		View.OnClickListener, AsyncImageLoader.ImageCallback {
	/**
	 * These arrays are static, so they are shared by every instance and outlive any single
	 * activity.
	 */
	public static JSONArray propertyNameArray = null;
	public static JSONArray unitJSONArray = null;
	private View contentView;
	Drawable defaultImage;
	String imagePath;
	AsyncImageLoader imageLoader;
	JSONArray warehouseInitStockArray;
	JSONArray baseInitStockArray;
	JSONArray warehouseStockWarnArray;
	JSONArray columnArray;
	int selectedIndex;
	private String firstSelectedId;
	private String productAttr2;
	private String productAttr3;
	private String productAttr4;
	private String fifthSelectedId;

	private EditText barCodeEdit;
	private String className;
	private String classId;
	private TextView productCodeView;
	private boolean isMultiUnit;

	private boolean isClassSelected;
	private DropDownView colorDropDown, brandDropDown, brandDropDown2,
			customProperty1View, customProperty2View;
	private ImageView barcodeImageView;
	private ImageView photoImageView;
	private boolean isPropertyOpen;
	
	private DropDownView classDropDown;
	private LinearLayout barcodeLayout,propertyLayout;
	private ImageView stopIcon;
	private int productState;
	private ImageView multiPropertyIcon;
	private boolean hasSerialNumber;
	private int snManageState;
	private MenuView initStockMenu;
	private DropDownView unitDropDown;
	private DropDownView specDropDown;
	private MenuView barcodeMenu,priceMenu;
	private String defaultPhotoName;

	private OrderProductSpecificationEntity specificationEntity;
	/**
	 * Fills the form read-only from the "Data" object of the response. ProductName, ProductCode,
	 * ClassId, ProductState, SNManage and Property1-5 / PropertyText1-5 are read with get*, so a
	 * missing key throws JSONException. Keys guarded by has() are optional and fall back to "" or
	 * the previous field value. The view fields must already be bound before this runs.
	 */
	public void setDetailPage(BusinessData data) throws JSONException {
		JSONObject listJSONObject = data.getData().getJSONObject("Data");
		String productName = listJSONObject.getString("ProductName");
		// This holds ProductCode, which the product code view displays further down.
		defaultPhotoName = listJSONObject
				.getString("ProductCode");
		String productStorage = "";

		if (listJSONObject.has("ProductWarningList")) {
			warehouseStockWarnArray = listJSONObject
					.getJSONArray("ProductWarningList");
		}
		if (listJSONObject.has("ProductForm")) {
			productStorage = listJSONObject.getString("ProductForm");
		}
		classId = listJSONObject.getString("ClassId");
		if (listJSONObject.has("ClassName")) {
			className = listJSONObject.getString("ClassName");
		}
		String productNote = "";
		if (listJSONObject.has("ProductRemark")) {
			productNote = listJSONObject.getString("ProductRemark");
		}
		productState = listJSONObject.getInt("ProductState");
		snManageState = listJSONObject.getInt("SNManage");

		isClassSelected = snManageState == 1;

		firstSelectedId = listJSONObject.getString("Property1");
		productAttr2 = listJSONObject.getString("Property2");
		productAttr3 = listJSONObject.getString("Property3");
		productAttr4 = listJSONObject.getString("Property4");
		fifthSelectedId = listJSONObject.getString("Property5");
		String productAttr1Value = listJSONObject.getString("PropertyText1");
		String productAttr2Value = listJSONObject.getString("PropertyText2");
		String productAttr3Value = listJSONObject.getString("PropertyText3");
		String productAttr4Value = listJSONObject.getString("PropertyText4");
		String productAttr5Value = listJSONObject.getString("PropertyText5");
		// With no property id set, the specification is built from ProductForm alone. If any of
		// the five ids is set, all ids and texts go in.
		if(StringUtil.isStringEmpty(firstSelectedId) && StringUtil.isStringEmpty(productAttr2) && StringUtil.isStringEmpty(productAttr3) && StringUtil.isStringEmpty(productAttr4) && StringUtil.isStringEmpty(fifthSelectedId))
		{
			specificationEntity = new OrderProductSpecificationEntity(productStorage);
		}
		else
		{
			specificationEntity = new OrderProductSpecificationEntity(productStorage,firstSelectedId,productAttr1Value,productAttr2,productAttr2Value,productAttr3,productAttr3Value,productAttr4,productAttr4Value,fifthSelectedId,productAttr5Value);
		}

		// The specification text is shown when any property id or ProductForm is non-empty.
		// Otherwise the field shows the placeholder 无.
		if(StringUtil.isStringNotEmpty(firstSelectedId) || StringUtil.isStringNotEmpty(productAttr2)
				|| StringUtil.isStringNotEmpty(productAttr3) || StringUtil.isStringNotEmpty(productAttr4)
				|| StringUtil.isStringNotEmpty(fifthSelectedId)
				|| StringUtil.isStringNotEmpty(fifthSelectedId)
				|| StringUtil.isStringNotEmpty(productStorage))
		{
			specDropDown.setText(specificationEntity.toString(),false);
		}
		else
		{
			specDropDown.setText("无",false);
		}
		specDropDown.setClickable(false);

		TextView multi_property_text = (TextView) findViewById(R.id.multi_property_text);
		multi_property_text.setVisibility(View.VISIBLE);
		multiPropertyIcon.setVisibility(View.GONE);

		// Multi-property counts as on only when at least one of the five property ids is set. Each
		// attribute dropdown is then shown only if its display text is non-empty.
		if(StringUtil.isStringEmpty(firstSelectedId) && StringUtil.isStringEmpty(productAttr2)
				&& StringUtil.isStringEmpty(productAttr3) && StringUtil.isStringEmpty(productAttr4)
				&& StringUtil.isStringEmpty(fifthSelectedId))
		{
			isPropertyOpen = false;
			multi_property_text.setText("停用");
			multiPropertyIcon.setImageResource(R.drawable.unable);

			propertyLayout.setVisibility(View.GONE);
		}
		else
		{
			isPropertyOpen = true;

			multi_property_text.setText("启用");
			
			multiPropertyIcon.setImageResource(R.drawable.able);
			
			if(StringUtil.isStringNotEmpty(productAttr1Value)){
				brandDropDown.setVisibility(View.VISIBLE);
				brandDropDown.setText(StringUtil.replaceNullStr(productAttr1Value),false);
				brandDropDown.setState(false,false);
				brandDropDown.setClickable(false);
			}else {
				brandDropDown.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr2Value)){
				brandDropDown2.setVisibility(View.VISIBLE);
				brandDropDown2.setText(StringUtil.replaceNullStr(productAttr2Value),false);
				brandDropDown2.setState(false,false);
				brandDropDown2.setClickable(false);
			}else {
				brandDropDown2.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr3Value)){
				customProperty1View.setVisibility(View.VISIBLE);
				customProperty1View.setText(StringUtil.replaceNullStr(productAttr3Value), false);
				customProperty1View.setState(false,false);
				customProperty1View.setClickable(false);
			}else {
				customProperty1View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr4Value)){
				customProperty2View.setVisibility(View.VISIBLE);
				customProperty2View.setText(StringUtil.replaceNullStr(productAttr4Value),false);
				customProperty2View.setState(false,false);
				customProperty2View.setClickable(false);
			}else {
				customProperty2View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr5Value)){
				colorDropDown.setText(StringUtil.replaceNullStr(productAttr5Value), false);
				colorDropDown.setState(false,false);
				colorDropDown.setClickable(false);
			}else {
				colorDropDown.setVisibility(View.GONE);
			}
		}

		if (listJSONObject.has("ProductImg")) {
			imagePath = listJSONObject
					.getString("ProductImg");
		}

		// Both keys are read with getJSONArray, so a response without UnitList or InitStock throws
		// before any view below is filled. unitJSONArray is static, and enableEditing later reads
		// its first entry for the prices.
		unitJSONArray = listJSONObject.getJSONArray("UnitList");
		baseInitStockArray = listJSONObject.getJSONArray("InitStock");
		Log.d("listJSONArray", "从库里获取的" + baseInitStockArray.toString());
		FormEditText editText = (FormEditText) findViewById(R.id.product_name);
		ImageView mustView = (ImageView) findViewById(R.id.mustInput_name);
		ImageView mustView2 = (ImageView) findViewById(R.id.mustInput_code);

		mustView.setVisibility(View.GONE);// 必填内容 不可编辑
		mustView2.setVisibility(View.GONE);
		editText.setText(productName);
		
		productCodeView.setText(StringUtil.replaceNullStr(defaultPhotoName));
		
		FormEditText productEdit = (FormEditText) findViewById(R.id.product_form);
		productEdit.setText(StringUtil.replaceNullStr(productStorage));
		classDropDown.setText(StringUtil.replaceNullStr(className), false);
		
		FormRemarkEditText noteEdit = (FormRemarkEditText) findViewById(R.id.remark);
		noteEdit.setText(productNote);
		
		TextView stopText = (TextView) findViewById(R.id.stop_text);
		findViewById(R.id.stop_text_ll).setVisibility(View.VISIBLE);
		stopText.setVisibility(View.VISIBLE);
		stopIcon.setVisibility(View.GONE);
		// Only ProductState 1 shows as enabled. Every other value shows as disabled.
		if (1 == productState) {
			stopText.setText("启用");
			stopIcon.setImageResource(R.drawable.able);
		} else {
			stopText.setText("停用");
			stopIcon.setImageResource(R.drawable.unable);
		}

		//序列号管理
		TextView serialNoStopText = (TextView) findViewById(R.id.serial_no_stop_text);
		serialNoStopText.setVisibility(View.VISIBLE);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.VISIBLE);

		LinearLayout snManageLl = (LinearLayout)findViewById(R.id.sn_manage_ll);
		LinearLayout serialNoLine = (LinearLayout) findViewById(R.id.serial_no_line);

		// The serial-number row is shown only when SN is on and the product type is not 2. In
		// every other case its separator line is hidden.
		if(isOpenSn
				&& BusiUtil.getProductType() != 2){

			barcodeImageView.setVisibility(View.GONE);
			// Only SNManage values 0 and 1 change the icon and text. Any other value leaves this
			// row in its layout defaults.
			if (snManageState == 1) {
				barcodeImageView.setImageResource(R.drawable.able);

				serialNoLine.setVisibility(View.VISIBLE);
				serialNoStopText.setText("启用");
				snManageLl.setVisibility(View.VISIBLE);
			} else if (snManageState == 0) {

				barcodeImageView.setImageResource(R.drawable.unable);
				serialNoStopText.setText("停用");
				snManageLl.setVisibility(View.GONE);
			}
		}else{
			serialNoLine.setVisibility(View.GONE);
		}


		// A null result from loadDrawable leaves the image view unchanged.
		if (StringUtil.isStringNotEmpty(imagePath)) {
			imageLoader = new AsyncImageLoader(MerchandiseSaveActivity.this,
					isHidePicture);
			defaultImage = imageLoader.loadDrawable(photoImageView, imagePath,
					MerchandiseSaveActivity.this, false);
			if (defaultImage != null) {
				photoImageView.setImageDrawable(defaultImage);
			}
		} else {
			photoImageView.setImageResource(R.drawable.no_photo);
		}

		TextView multiPropertyLabel = (TextView) findViewById(R.id.multi_property);
		TextView startTextLabel = (TextView) findViewById(R.id.stop);
		TextView snManageLabel = (TextView) findViewById(R.id.sn_stop_label);
		ImageView snIcon = (ImageView) findViewById(R.id.sn_icon);
		if(isOpenSn && snManageState == 1)
		{
			snIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			snIcon.setVisibility(View.GONE);
		}

		findViewById(R.id.serial_tip).setVisibility(View.GONE); //	去掉提示内容

		refreshStockInfo();

		editText.setState(false, false);
		productCodeView.setEnabled(false);
		productEdit.setState(false,false);
		classDropDown.setState(false,false);
		classDropDown.setClickable(false);
		specDropDown.setState(false,false);
		specDropDown.setClickable(false);
		unitDropDown.setState(false,false);
		// In read-only mode the unit dropdown stays clickable for multi-unit products, so the unit
		// list can still be opened.
		if (!isMultiUnit){
			unitDropDown.setClickable(false);
		}else{
			unitDropDown.setClickable(true);
		}


		multiPropertyIcon.setEnabled(false);
		noteEdit.setCanEdit(false);
		initStockMenu.setState(false,false);
		barcodeMenu.setState(false,false);
		priceMenu.setState(false,false);
		MenuView snManageView = (MenuView)findViewById(R.id.sn_manage);
		snManageView.setState(false,false);

		// && binds tighter than ||, so this reads (state != 0 && product type != 2) || SN off ||
		// SNManage != 1. For example, state 0 with SN on and SNManage 1 takes the else branch and
		// shows 期初成本. The same test in enableEditing must stay in step with this one.
		if (state != 0 && BusiUtil.getProductType() != 2
				|| !isOpenSn || snManageState != 1) {
			snManageView.setLabel("序列号详情");
			initStockMenu.setLabel("期初库存");
		}else {
			snManageView.setLabel("序列号详情");
			initStockMenu.setLabel("期初成本");
		}

		// This runs after every menu state above is set, so its price restrictions are the last
		// ones applied.
		applyPricePermissions();

		// The keyboard is hidden because no field in this mode accepts input.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	
	/**
	 * Switches the form that setDetailPage filled into edit mode. It must run after setDetailPage,
	 * because it reads unitJSONArray, isPropertyOpen and snManageState from that call. A null
	 * unitJSONArray fails at its length() check.
	 */
	private void enableEditing()
	{
		ImageView mustView = (ImageView) findViewById(R.id.mustInput_name);
		((FormEditText) findViewById(R.id.barcode_nomulti)).setVisibility(View.GONE);
		ImageView mustView2 = (ImageView) findViewById(R.id.mustInput_code);
		mustView.setVisibility(View.VISIBLE);

		mustView2.setVisibility(View.VISIBLE);
		FormEditText editText = (FormEditText) findViewById(R.id.product_name);
		FormEditText productEdit = (FormEditText) findViewById(R.id.product_form);
		
		FormRemarkEditText remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);

		editText.setState(true, false);
		productCodeView.setEnabled(true);
		// The placeholder 无 is cleared before editing so it does not remain as typed text. Barcode
		// and remark get the same treatment below.
		if (productEdit.getText().equals("无")) {
			productEdit.setText("");
		}
		if (StringUtil.isStringNotEmpty(barCodeEdit.getText().toString())){
			barcodeLayout.setVisibility(View.VISIBLE);
		}
		productEdit.setState(true, false);
		barcodeMenu.setState(true, false);
		// The price menu stays disabled even in edit mode.
		priceMenu.setState(false, false);
		classDropDown.setState(true, false);
		classDropDown.setArrawVisible(true);
		unitDropDown.setState(true, false);
		unitDropDown.setArrawVisible(true);
		specDropDown.setState(true,false);
		specDropDown.setArrawVisible(true);
		
		multiPropertyIcon.setEnabled(true);
		remarkEdit.setCanEdit(true);
		specDropDown.setClickable(true);
		unitDropDown.setClickable(true);

		classDropDown.setClickable(true);
		if (defaultImage == null) {
			photoImageView
					.setImageResource(R.drawable.default_upload_photo);
			
		}
		
		initStockMenu.setState(true,false);
		
		TextView startText = (TextView) findViewById(R.id.stop_text);
		findViewById(R.id.stop_text_ll).setVisibility(View.GONE);
		startText.setVisibility(View.GONE);
		stopIcon.setVisibility(View.VISIBLE);
		barcodeImageView.setVisibility(View.VISIBLE);

		TextView serialNoStopText = (TextView) findViewById(R.id.serial_no_stop_text);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.GONE);

		unitDropDown.setClickable(true);

		FormEditText saleEdit = (FormEditText) findViewById(R.id.sale_price);
		saleEdit.setGravity(Gravity.CENTER);
		saleEdit.setState(true, false);
		FormEditText pfEdit = (FormEditText) findViewById(R.id.pf_price);
		pfEdit.setGravity(Gravity.RIGHT);
		pfEdit.setState(true, false);
		FormEditText lowEdit = (FormEditText) findViewById(R.id.low_sale_price);
		lowEdit.setGravity(Gravity.CENTER);
		lowEdit.setState(true, false);
		FormEditText costEdit = (FormEditText) findViewById(R.id.cost_price);
		costEdit.setGravity(Gravity.CENTER);
		costEdit.setState(true, false);

		try {
			JSONObject firstUnitObject = null;
			// With an empty unit list, all four prices are formatted from "". Otherwise they come
			// from unit 0, where a missing price key throws. The catch then leaves the fields set
			// before the failure as they are.
			if(unitJSONArray.length() == 0){
				saleEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
				lowEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
				pfEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
				costEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
			}else{
				firstUnitObject = unitJSONArray.getJSONObject(0);
				saleEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("SalePrice"), BaseActivity.MoneyDecimalDigits));
				lowEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("LowerPrice"), BaseActivity.MoneyDecimalDigits));
				pfEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("PFPrice"), BaseActivity.MoneyDecimalDigits));
				costEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("BuyPrice"), BaseActivity.MoneyDecimalDigits));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		barCodeEdit.setEnabled(true);
		if (barCodeEdit.getText().toString().equals("无")) {
			barCodeEdit.setText("");
		}
		if (remarkEdit.getText().toString().equals("无")) {
			remarkEdit.setText("");
		}
		findViewById(R.id.bar_code_btn).setVisibility(View.VISIBLE);
		barCodeEdit.setGravity(Gravity.LEFT);
		
		TextView multiPropertyLabel = (TextView) findViewById(R.id.bar_code_lable);
		TextView snLabel = (TextView) findViewById(R.id.sn_stop_label);
		TextView startTextLabel = (TextView) findViewById(R.id.multi_property);
		TextView multi_property = (TextView) findViewById(R.id.stop);
		TextView multi_property_text = (TextView) findViewById(R.id.multi_property_text);

		multi_property_text.setVisibility(View.GONE);
		multiPropertyIcon.setVisibility(View.VISIBLE);
		
		brandDropDown.setState(true,false);
		brandDropDown.setClickable(true);
		brandDropDown.setArrawVisible(true);
		// Attribute dropdowns 0-4 each take ColumnName from the same index of propertyNameArray
		// and use that index as the request code. Clicks do nothing while propertyNameArray is
		// null. A missing entry still launches the selector, with an empty column name.
		brandDropDown.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(0).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", firstSelectedId);
					intent.putExtra("Name", brandDropDown.getText());
					startActivityForResult(intent,0);
				}
			}
		});

		brandDropDown2.setState(true,false);
		brandDropDown2.setArrawVisible(true);
		brandDropDown2.setClickable(true);
		brandDropDown2.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(1).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", productAttr2);
					intent.putExtra("Name", brandDropDown2.getText());
					startActivityForResult(intent,1);
				}
			}
		});

		customProperty1View.setState(true,false);
		customProperty1View.setArrawVisible(true);
		customProperty1View.setClickable(true);
		customProperty1View.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(2).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", productAttr3);
					intent.putExtra("Name", customProperty1View.getText());
					startActivityForResult(intent,2);
				}
			}
		});

		customProperty2View.setState(true,false);
		customProperty2View.setArrawVisible(true);
		customProperty2View.setClickable(true);
		customProperty2View.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(3).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", productAttr4);
					intent.putExtra("Name", customProperty2View.getText());
					startActivityForResult(intent,3);
				}
			}
		});

		colorDropDown.setState(true,false);
		colorDropDown.setArrawVisible(true);
		colorDropDown.setClickable(true);
		colorDropDown.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(4).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", fifthSelectedId);
					intent.putExtra("Name", colorDropDown.getText());
					startActivityForResult(intent,4);
				}
			}
		});

		// All five attribute dropdowns are forced visible only when multi-property is on.
		// Otherwise they keep the visibility setDetailPage gave them.
		if(isPropertyOpen){
			brandDropDown.setVisibility(View.VISIBLE);
			brandDropDown2.setVisibility(View.VISIBLE);
			customProperty1View.setVisibility(View.VISIBLE);
			customProperty2View.setVisibility(View.VISIBLE);
			colorDropDown.setVisibility(View.VISIBLE);
		}

		if(isOpenSn){
			findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
		}

		// The SN section opens only when SN is on and this product uses it. The sn_manage entry
		// itself is shown just for state 0 or product type 2.
		if (isOpenSn && snManageState == 1) {
			findViewById(R.id.sn_manage_ll).setVisibility(View.VISIBLE);
			if(state == 0 || BusiUtil.getProductType() == 2)
				findViewById(R.id.sn_manage).setVisibility(View.VISIBLE);
			loadProductSnDetail();
		}
        MenuView snManageView = (MenuView)findViewById(R.id.sn_manage);
        snManageView.setState(true,false);

		if (state != 0 && BusiUtil.getProductType() != 2
				|| !isOpenSn || snManageState != 1) {
			snManageView.setLabel("序列号管理");
			initStockMenu.setLabel("期初库存");
		}else {
			snManageView.setLabel("期初库存序列号");
			initStockMenu.setLabel("期初成本");
		}

		// This runs again because this method re-enables menus that the earlier call had
		// restricted.
		applyPricePermissions();
	}
	
	
}
