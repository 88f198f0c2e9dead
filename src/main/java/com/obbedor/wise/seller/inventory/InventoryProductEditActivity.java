/*
 * Edits one line of a stocktake: it reads a product's book count, its current real count and
 * optional serial-number list from the launching Intent, and shows them. It saves overage and
 * shortage back into the static `InventoryCountsNewActivity.listData` list, then finishes.
 * `initViews` reads the extras and picks the normal or serial-number layout. `bindProductInfo`
 * then fills the views and sets `saveCount`, which `saveProductCount` later compares against. The
 * static `snList` is shared between this screen, its serial-number sub-screen result and the save
 * step, and `onDestroy` clears it. Shaking the device, reported through `handler`, opens the help
 * page for this module.
 */
package com.obbedor.wise.seller.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as isOpenSn, sensorManager, sensorEventListener, baseAct, baseContext and
 * isHidePicture are not declared here and come from BaseActivity.
 */
public class InventoryProductEditActivity extends BaseActivity  implements View.OnClickListener{
	
	String productId = "";
	/**
	 * The book quantity, formatted by `getCountByUnit` in `bindProductInfo`; `saveProductCount`
	 * subtracts it from the real count to get overage or shortage.
	 */
	String saveCount = "";
	String imageUrl = "";

	/**
	 * Message 10 opens the help page through `shakeAction`, unless `IsOpenHelpPage` is already
	 * set, so repeated shakes do not stack help screens.
	 */
	Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    			case 10:
    				if(!IsOpenHelpPage)
    					shakeAction();
    				break;
    		}
    	}
    };
    
	private TitleBarView titleBar = null;
	/**
	 * Static, so the list parsed from the Intent or returned by the serial-number screen is the
	 * one `saveProductCount` stores; `onDestroy` resets it to null.
	 */
	public static JSONArray snList;
	/**
	 * Starts as the Intent's TakRealCount, is updated by the text watcher only when the typed text
	 * is a valid number, and is re-read from the view when saving.
	 */
	private String realCount = "";
	/**
	 * Index of the row in `InventoryCountsNewActivity.listData` being edited; -1 means the product
	 * is not yet known to be in the list, and a missing extra gives 0.
	 */
	private int position = 0;
	private EditText countInput = null;
	/**
	 * Re-entrancy guard for the text watcher: its own `setText` calls fire `onTextChanged` again,
	 * and this flag makes those nested calls do nothing.
	 */
	private boolean watching = false;
	private int snManageMode = 0;
	private Button shortButton = null;
	private Button plusButton = null;
	private String unitName = "";
	private String isDecimal = "";
	private boolean isNewProduct = false;
	private String warehouseId = "";
	private String warehouseName = "";	
	private String snManageFlag = "0";  //存储SN商品标记
	private String branchName = "";
	private String remark = "";
	private FormRemarkEditText remarkInput = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The listener gets this activity's `handler`, which is how a shake reaches `shakeAction`;
        // it is registered in `onResume` and removed in `onStop`.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.inventory_product_edit);
		initViews();
	}

	/**
	 * Reads every Intent extra first, because `bindProductInfo` at the end relies on `isDecimal`,
	 * `snManageFlag`, `unitName` and `remark` already being set.
	 */
	private void initViews() {
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		productId = getIntent().getStringExtra("ProductId");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		realCount = getIntent().getStringExtra("TakRealCount");
		position = getIntent().getIntExtra("Position", 0);
		unitName = getIntent().getStringExtra("UnitName");
		snManageFlag = getIntent().getStringExtra("SNManage");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		branchName = getIntent().getStringExtra("BranchName");
		countInput = (EditText)findViewById(R.id.count);
		if(getIntent().hasExtra("TakRemark")){
			remark = getIntent().getStringExtra("TakRemark");
		}
		remarkInput = (FormRemarkEditText)findViewById(R.id.remark);
		// Remark is capped at 100 characters, and the whole remark field is hidden when
		// `BusiUtil.getProductType()` returns 2.
		remarkInput.setMaxLength(100);
		if(BusiUtil.getProductType() == 2){
			remarkInput.setVisibility(View.GONE);
		}
		// Signed decimal input is allowed at the keyboard level; whether decimals are really
		// accepted is enforced later by the text watcher and `saveProductCount`.
		countInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		shortButton = (Button)findViewById(R.id.short_btn);
		plusButton = (Button)findViewById(R.id.plus_btn);
		
		if(getIntent().hasExtra("IsNewProduct"))
			isNewProduct = getIntent().getBooleanExtra("IsNewProduct", false);
		
		titleBar.setTitle("盘点商品");
		// Only an existing row gets a title-bar save button; a new serial-number product is saved
		// through the continue-scan or finish buttons instead.
		if(!isNewProduct)
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn, ((view) -> onSaveClick((view))), "保存");
		
		
		// The serial-number layout replaces the plain count layout only when the product is
		// serial-managed and serial management is switched on.
		if(!snManageFlag.equals("0") && isOpenSn) { 
			findViewById(R.id.sn_product).setVisibility(View.VISIBLE);
			findViewById(R.id.normal_product).setVisibility(View.GONE);
			findViewById(R.id.btn_continue_scan).setOnClickListener(this);
			findViewById(R.id.btn_over).setOnClickListener(this);
			findViewById(R.id.sn_product).setOnClickListener(this);
			
			// A new product shows continue-scan and finish buttons and no delete button, since
			// there is no list row yet to delete.
			if(isNewProduct){
				findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_product).setVisibility(View.GONE);
			}
			else{
				findViewById(R.id.llBtn).setVisibility(View.GONE);
				findViewById(R.id.delete_product).setVisibility(View.VISIBLE);
			}
				
			// When SNList is present but empty, `snList` is left as it was, which after a previous
			// `onDestroy` is null.
			if(getIntent().hasExtra("SNList")){
				try {
					if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
						snList = new JSONArray(getIntent().getStringExtra("SNList"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				snList = new JSONArray();
			}
			// In serial mode the real count is the number of serial entries, not typed input.
			TextView tvRealCount = (TextView)findViewById(R.id.real_count);
			tvRealCount.setText(countAllSn()+"");	
		}
		// The delete listener is attached in every mode, though the button is only made visible in
		// the serial-number branch above.
		findViewById(R.id.delete_product).setOnClickListener(((view) -> onDeleteClick((view))));
		
		bindProductInfo();
		
		findViewById(R.id.product_image).setOnClickListener(((view) -> onImageClick((view))));
	}

	private void onSaveClick(View view) {
		InventoryCountsNewActivity.ReShow = true;
		saveProductCount();
	}

	/**
	 * Deletion asks for confirmation first, and only the dialog's positive action reaches
	 * `deleteProduct`.
	 */
	private void onDeleteClick(View view) {
		confirm("确定删除该盘点商品吗?", ((dialog, which) -> deleteProduct((dialog),(which))));
	}

	/**
	 * Sets ReShow so the list screen refreshes, removes the row at `position` directly, and
	 * finishes without saving.
	 */
	private void deleteProduct(DialogInterface dialog, int which) {
		InventoryCountsNewActivity.ReShow = true;
	    InventoryCountsNewActivity.listData.remove(position);
	    baseAct.finish();
	}
	
	private void onImageClick(View view) {
		showProductImage(imageUrl);
	}     
	/**
	 * 校验实际数量，计算盘盈盘亏后写回盘点商品列表
	 */
	private void saveProductCount() {
		// In serial mode the real count comes from the displayed serial total, otherwise from the
		// input box; validation below still checks the input box text.
		try {
			JSONArray validatorArray = new JSONArray();
			remark = remarkInput.getText().toString();
			if(isOpenSn && !snManageFlag.equals("0"))
				realCount	= ((TextView) findViewById(R.id.real_count)).getText().toString();
			else
				realCount =	countInput.getText().toString();
			
			validatorArray.put(new JSONObject().put(Validator.Param_Tip, "实际数量")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, countInput.getText().toString())
					.put(Validator.Param_Type, 17));
			JSONObject json = Validator.validatorData(validatorArray);
			if(!json.getBoolean(Validator.Param_CanExecute)) {
				alert(json.getString(Validator.Param_ErrorMsg));
				return;
			}
			
			// For a whole-number unit, a real count such as "2.5" is rejected before any list row
			// is touched.
			if("0".equals(isDecimal)){
				if(!CommonUtil.checkInt(realCount)){
					alert("单位为 "+unitName+" 时，商品实际数量不能为小数。");
					return;
				}
			}
			boolean isExist= false;
			Map<String, Object> map = null;
			// Editing an existing row: overage and shortage are stored as strings, and at most one
			// of them is non-zero.
			if(position != -1){
				map = InventoryCountsNewActivity.listData.get(position);
				// Example with decimals: book 10, real 12.5 gives Overage "2.5" and Shortage
				// "0.0"; with real 7.5 it gives Overage "0.0" and Shortage "2.5".
				if(isDecimal.equals("1")){
					double icount = StringUtil.strToDouble(realCount);
	                double saveIcount = StringUtil.strToDouble(saveCount);
					double overage = 0;
					double shortage = 0;
					if (icount > saveIcount) {
						overage = icount - saveIcount;
	                }
	                else if (icount < saveIcount) {
	                	shortage = saveIcount - icount;
	                }
	                map.put("Overage", ""+overage);
	                map.put("Shortage", ""+shortage);
				}else{
					int icount = StringUtil.StringToInt(realCount);
	                int saveIcount = StringUtil.StringToInt(saveCount);
					int overage = 0;
					int shortage = 0;
	                // When both counts are 0, overage and shortage stay 0 even in serial mode, so
	                // the serial list is not consulted.
	                if(!(icount == 0 && saveIcount == 0)) {
	                	if(isOpenSn && !snManageFlag.equals("0")) {
	                        // In serial mode the figures are counts of live serial entries by
	                        // SerialType, not the difference between real and book quantity.
	                        overage = countSnOverage();
	                        shortage = countSnShortage();
	                    }
	                    else {
	                    	// Example: book 5, real 3 gives shortage 2; book 5, real 8 gives
	                    	// overage 3.
	                    	if(icount > saveIcount){
	                    		overage = icount - saveIcount;
	                    	}
	                    	else if(icount < saveIcount) {
	                    		shortage = saveIcount - icount;
	                    	}
	                    } 
	                }
	                map.put("Overage", ""+overage);
	                map.put("Shortage", ""+shortage);
				}
			}else{
				// A product added from outside the list is merged into an existing row with the
				// same ProductId if one exists; otherwise a row is built from the Intent extras.
				map = findCachedProduct();
				if(map == null){
					map = new HashMap<String, Object>();
					map.put("ProductId", productId);
					map.put("ProductName", getIntent().getStringExtra("ProductName"));
					map.put("UnitName",getIntent().getStringExtra("UnitName"));
					map.put("BarCode",getIntent().getStringExtra("BarCode"));
					map.put("ProductForm", getIntent().getStringExtra("ProductForm"));
					map.put("PropertyList", getIntent().getStringExtra("PropertyList"));
					map.put("SNManage", getIntent().getStringExtra("SNManage"));
					map.put("ProductImg", getIntent().getStringExtra("ProductImg"));
					map.put("ProductUnit",getIntent().getStringExtra("ProductUnit"));					
					//存储额外属性
					map.put("curUnitId", "");
					map.put("curUnitRatio", BusiUtil.getValueFromIntent(getIntent(), "curUnitRatio"));
					map.put("UnitRatio", "1");
				}
				else isExist = true;
				// This path stores serial counts as Integer values rather than strings, and it
				// does so even for products that are not serial-managed.
				map.put("Overage", countSnOverage());
				map.put("Shortage", countSnShortage());
			}
			if (snList != null){
				map.put("SNList", snList);
			}
			map.put("TakSaveCount", saveCount);
			map.put("TakRealCount", realCount);
			map.put("TakRemark", remark);
			// Only a newly built row is appended; a matched or edited row is already inside the
			// list and was changed in place.
			if(position == -1 && !isExist){
				if(InventoryCountsNewActivity.listData == null)
					InventoryCountsNewActivity.listData = new ArrayList<Map<String, Object>>();
				InventoryCountsNewActivity.listData.add(map);
			}
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search that returns the first row whose ProductId string equals `productId`, or null
	 * for an absent or empty list.
	 */
	private Map<String, Object> findCachedProduct() {
		if(InventoryCountsNewActivity.listData == null || InventoryCountsNewActivity.listData.size() == 0)return null;
		for(int i = 0; i < InventoryCountsNewActivity.listData.size(); i++){
			String curId = InventoryCountsNewActivity.listData.get(i).get("ProductId").toString();
			if(productId.equals(curId)){
				return InventoryCountsNewActivity.listData.get(i);
			}
		}
		return null;
	}

	/**
	 * Runs once from `initViews` and sets `saveCount`, which `saveProductCount` needs for its
	 * comparison.
	 */
	private void bindProductInfo() {
		if(getIntent().hasExtra(PurchasedModifyDataAdapter.PARAM_SNManage)){
			// A separate serial flag read under the adapter's key, used only to show the serial
			// icon.
			snManageMode = StringUtil.StringToInt(getIntent().getStringExtra(PurchasedModifyDataAdapter.PARAM_SNManage));
		}
		if(snManageMode != 0 && isOpenSn)
			findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);

		shortButton.setVisibility(View.VISIBLE);
		plusButton.setVisibility(View.VISIBLE);
		countInput.setEnabled(true);
		shortButton.setOnClickListener(((view) -> decreaseCount((view))));
		plusButton.setOnClickListener(((view) -> increaseCount((view))));

		String curProductName = getIntent().getStringExtra(PurchasedModifyDataAdapter.PARAM_ProductName);
		((TextView)findViewById(R.id.product_name)).setText(curProductName);
		remarkInput.setText(remark);
		String curProductForm = getIntent().getStringExtra(PurchasedModifyDataAdapter.PARAM_ProductForm);
		((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(curProductForm));
		
		if(BusiUtil.getProductType() == 2){
			findViewById(R.id.attribute_ll).setVisibility(View.GONE);
		}
		else{
			String propertyList = "";
			if(getIntent().hasExtra(PurchasedModifyDataAdapter.PARAM_PropertyList)){
				propertyList = getIntent().getStringExtra(PurchasedModifyDataAdapter.PARAM_PropertyList);
			}
			findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(BusiUtil.formatPropertyList(propertyList)));
		}
		
		TextView tvStockCount = (TextView)findViewById(R.id.product_stockCount);
		// The book count is formatted to the user's configured decimal digits when the unit allows
		// decimals.
		saveCount = StringUtil.getCountByUnit(getIntent().getStringExtra("TakSaveCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
		
		String barCode = "";
		
		String curStockCountStr = saveCount+getIntent().getStringExtra("UnitName");
		
		if(snManageFlag.equals("0")){
			String curIsMain = getIntent().getStringExtra("IsMain");
			// When IsMain is "0", the barcode and unit line use the "cur" extras, and a conversion
			// line is shown unless Iscopy is present.
			if("0".equals(curIsMain)){
				barCode = getIntent().getStringExtra("curBarCode");
				String curUnitName = getIntent().getStringExtra("curUnitName");
				// Example: curUnitName "box", curUnitRatio "12" and unitName "pcs" produce
				// "1box=12pcs".
				String curUnitRatio = getIntent().getStringExtra("curUnitRatio");
				if(!getIntent().hasExtra("Iscopy")){
					findViewById(R.id.ratio_info).setVisibility(View.VISIBLE);
					findViewById(R.id.tips_ahout_count).setVisibility(View.VISIBLE);
					curStockCountStr += "(基本单位)";
				}
				
				((TextView)findViewById(R.id.vice_unit_name)).setText(curUnitName);
				((TextView)findViewById(R.id.Unit_ratio_str)).setText("1"+curUnitName+"="+curUnitRatio+unitName);
			}
			else
				barCode = StringUtil.replaceNullStr(BusiUtil.getValueFromIntent(getIntent(), "BarCode"));
		}else if(!snManageFlag.equals("0") && isOpenSn) { 
			barCode = StringUtil.replaceNullStr(getIntent().getStringExtra("BarCode"));
 		}
		
		((TextView)findViewById(R.id.barcode)).setText(StringUtil.replaceNullStr(barCode));
				
		
		// Strips the number out of the display string to recover the unit suffix, parses the
		// remainder back to a number, and re-renders it with the configured decimal digits.
		if ("1".equals(isDecimal)) {
			String sUnitName = curStockCountStr.replaceAll(saveCount, "");
            double countDecimalDouble = StringUtil.strToDouble(curStockCountStr.replace(sUnitName, "")).doubleValue();
            String countShow = StringUtil.formatCount(countDecimalDouble, UserLoginInfo.getInstances().getCountDecimalDigits());
			tvStockCount.setText(countShow + sUnitName);
        }
        else {
        	tvStockCount.setText(curStockCountStr);
        }

		// The initial text is set before `addCountWatcher` runs, so loading the stored count does
		// not trigger the watcher's checks or toasts.
		countInput.setText(StringUtil.getCountByUnit(realCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
		imageUrl = getIntent().getStringExtra(PurchasedModifyDataAdapter.PARAM_ProductImg);
		ImageView partImageImg = (ImageView)findViewById(R.id.product_image);
		if(StringUtil.isStringNotEmpty(imageUrl))
			new AsyncImageLoader(this,isHidePicture).loadDrawableByPicasso(partImageImg, imageUrl, R.drawable.no_photo);
		else {
			// With no image URL, the image row is hidden except in serial mode, where it stays
			// visible.
			if(snManageFlag.equals("0") || !isOpenSn){
				findViewById(R.id.product_image_ll).setVisibility(View.GONE);
			}
		}
		addCountWatcher();
	}

	/**
	 * An empty field becomes "0"; otherwise 1 is subtracted and the result is reformatted for the
	 * unit, so "2.5" becomes 1.5 in decimal mode. Any parse failure resets the field to "0".
	 */
	private void decreaseCount(View view) {
		String count = countInput.getText().toString();
		try {
			if (StringUtil.isStringEmpty(count)) {
				countInput.setText("0");
			} else {
				countInput.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(count) - 1, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
			}
		} catch (Exception e) {
			countInput.setText("0");
		}
	}
	
	/**
	 * Mirrors `decreaseCount`: an empty field becomes "1"; otherwise 1 is added, and a failure
	 * resets to "1".
	 */
	private void increaseCount(View view) {
		String count = countInput.getText().toString();
		try {
			if (StringUtil.isStringEmpty(count)) {
				countInput.setText("1");
			} else {
				countInput.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(count) + 1, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
			}
		} catch (Exception e) {
			countInput.setText("1");
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	private void addCountWatcher() {
		countInput.addTextChangedListener(new TextWatcher() {
			// Text before the latest edit, captured in `beforeTextChanged`, so a rejected decimal
			// point can be rolled back.
			String previousCount = "";
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if (!watching) {
                    watching = true;
                    // For a whole-number unit, typing "." restores the previous text and moves the
                    // cursor to the end, so the user keeps typing after the existing digits.
                    if (!isDecimal.equals("1") && arg0.toString().contains(".")) {
                        AndroidUtil.showToastMessage(InventoryProductEditActivity.this,"单位为 "+unitName+" 时，不允许输入小数", Toast.LENGTH_LONG);
                        countInput.setText(previousCount);
                        Selection.setSelection(countInput.getText(), countInput.getText().toString().length());
                        watching = false;
                        return;
                    }
                    if (StringUtil.isStringNotEmpty(countInput.getText().toString())) {
    					// Too many decimal places are trimmed back to the configured digit count,
    					// for example "1.234" with 2 digits set.
    					if(StringUtil.isCountDecimalDigitsOverSetting(countInput.getText().toString(),UserLoginInfo.getInstances().getCountDecimalDigits())){
							String countText = countInput.getText().toString();
							alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							countInput.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countText,UserLoginInfo.getInstances().getCountDecimalDigits()));
							Selection.setSelection(countInput.getText(), countInput.getText().toString().length());
    					}
    					else if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countInput.getText().toString()) 
                				&& !"-".equals(countInput.getText().toString())) {
                			// Invalid text, other than a lone "-" left while starting a negative
                			// number, stays in the box but does not update `realCount`.
                			AndroidUtil.showToastMessage(InventoryProductEditActivity.this,"请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                		}
                		else{
                			realCount = countInput.getText().toString();
                        }
                    }
                    watching = false;
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	previousCount = s.toString();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the serial-number screen started from `onClick`; its list replaces
		// `snList`, and a parse failure keeps the previous list.
		if(data != null && requestCode == 2 && data != null 
				&& data.hasExtra("SNList")){
			String SnNoList = data.getStringExtra("SNList");
			try {
				snList = new JSONArray(SnNoList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(snList != null){
				TextView tvRealCount = (TextView)findViewById(R.id.real_count);
				tvRealCount.setText(countAllSn()+"");
			}
		}
	}

	/**
	 * Counts entries with IsDel "0" whose SerialType is "1" or empty; entries without SerialType
	 * throw and are skipped.
	 */
	private int countSnOverage() {
		int count = 0;	
		String isDel;
		if (snList != null) { 
            for (int n = 0; n < snList.length(); n++) {
            	try {
            		JSONObject productSnInfo = snList.getJSONObject(n);
        			String serialType = productSnInfo.getString("SerialType"); 
        			isDel = BusiUtil.getValue(productSnInfo, "IsDel");
        			
        			if ("0".equals(isDel)) {
        				if (serialType.equals("1") 
        					|| StringUtil.isStringEmpty(serialType))
        					count ++; 
        			}
        		} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
		}
				
		return count;
	}
	
	/**
	 * Counts entries with IsDel "0" and SerialType "2"; IsDel is read with `getString` here, so
	 * entries lacking it are skipped.
	 */
	private int countSnShortage() {
		int count = 0;	
		String isDel;
		if (snList != null) { 
            for (int n = 0; n < snList.length(); n++) {
            	try {
            		JSONObject productSnInfo = snList.getJSONObject(n);
        			String serialType = productSnInfo.getString("SerialType"); 
        			isDel = productSnInfo.getString("IsDel");
        			
        			if ("0".equals(isDel))
        				if(serialType.equals("2")) 
        					count ++; 
        		} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
		}
				
		return count;
	}
	
	/**
	 * Counts entries regardless of their IsDel value, so this total includes entries that the
	 * overage and shortage counts ignore.
	 */
	private int countAllSn() {
		int count = 0;	
		if (snList != null) { 
            for (int n = 0; n < snList.length(); n++) {
            	try {
            		JSONObject productSnInfo = snList.getJSONObject(n);
            		// 缺少 SerialType 或 IsDel 的记录不计数
            		productSnInfo.getString("SerialType"); 
            		productSnInfo.getString("IsDel");
					count ++;
        		} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
		}
				
		return count;
	}
	 
	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to the GrowingIO agent before handling it.
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.sn_product){
			Intent intent = new Intent();
			intent.putExtra("ProductId", productId);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("WarehouseName", warehouseName);
			intent.putExtra("BranchName", branchName);
			// The sub-screen receives the current serial list only when it has entries, plus an
			// edit-draft flag when the Intent carries a TakBillId.
			if(snList != null && snList.length() > 0)
				intent.putExtra("SNList", snList.toString());
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromIntent(getIntent(), "TakBillId")))
				intent.putExtra("IsEditInventoryDraft", true);
			intent.setAction(WiseActions.InventorySNManage_Action);
			startActivityForResult(intent, 2);
		}else if (id == R.id.btn_continue_scan){
			// Continue-scan saves like the finish button but also sets isSkipToScan, which the
			// list screen reads after this one finishes.
			InventoryCountsNewActivity.ReShow = true;
			InventoryCountsNewActivity.isSkipToScan = true;
			saveProductCount();
		}else if (id == R.id.btn_over){
			InventoryCountsNewActivity.ReShow = true;
			saveProductCount();
		}
	}
	@Override
	public void onDestroy(){
		// Clears the static list so a later edit screen does not start with this product's serial
		// entries.
		snList = null;
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
      // The accelerometer listener is active only while the screen is visible, so shakes elsewhere
      // do not open this help page.
      super.onResume();
      //为系统的加速度传感器注册监听器
      if(sensorManager != null)
      sensorManager.registerListener(sensorEventListener,
              sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
              SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
      super.onStop();
      //取消注册
      if(sensorManager != null)
      sensorManager.unregisterListener(sensorEventListener);
    }

	/**
	 * Opens the help page for the inventory-product module.
	 */
	public void shakeAction(){
		Intent i = new Intent();
		i.setClass(baseContext, HelpPageActivity.class);
		i.putExtra("ModuleId", HelpCenterModuleIdConstant.Inventory_Product);
		startActivity(i);
	}
}
