/*
 * Shows one barcode field for the main unit and one for each vice unit whose name arrives as an
 * intent extra, seeded from a JSON array of unit objects. The fields are either editable or, in
 * detail mode, read-only. Tapping a field's image starts a scan activity, and its result fills
 * that field unless another field already holds the same code. Saving checks the format and looks
 * for duplicates among the fields, then passes the non-empty codes to the business layer. handle()
 * reacts to the existence reply and, when the codes are free, writes every field back into the
 * unit array and returns it through goBack().
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BarCodeFormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeSaveActivity extends BaseActivity{
	/**
	 * Request codes for the scan activity; onActivityResult also passes them to isBarCodeDuplicate
	 * as the field index to skip, so 0 stands for the first field.
	 */
	public static final int  BAR_CODE1 = 0;
	public static final int  BAR_CODE2 = 1;
	public static final int  BAR_CODE3 = 2;
	public static final int  BAR_CODE4 = 3;

	/**
	 * Created in initTitleBar; saveService uses it to ask whether the barcodes already exist.
	 */
	SaleAndStorageBusiness business = null;
	private TitleBarView titleBar = null;
	private LinearLayout barCodeListLayout = null;
	/**
	 * Set when the launching intent has a "ShowDetail" extra; it makes every field read-only and
	 * leaves out the save button.
	 */
	boolean showDetail = false;
	/**
	 * One entry per displayed field in the order added; goBack and handle use each position as the
	 * index of the matching object in unitJsonArray.
	 */
	private List<BarCodeFormEditText> barCodeViews = new LinkedList<>();
	/**
	 * Stays null when the "UnitJSONArray" extra is missing, empty or fails to parse; then no field
	 * gets a preset barcode and goBack finishes without setting a result.
	 */
	private JSONArray unitJsonArray = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bar_code_manage_save);
		// Must run before initTitleBar, which uses the titleBar view looked up here.
		initViews();
		initTitleBar();
	}

	private void initViews() {
		// Only the extra's presence counts, so an extra carrying false still selects detail mode.
		if(getIntent().hasExtra("ShowDetail"))
			showDetail = true;

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		barCodeListLayout = (LinearLayout)findViewById(R.id.bar_code_list);
		
		if(getIntent().hasExtra("UnitJSONArray")){
			String unitJsonStr = getIntent().getStringExtra("UnitJSONArray");
			if(StringUtil.isStringNotEmpty(unitJsonStr)){
				try {
					unitJsonArray = new JSONArray(unitJsonStr);
				} catch (JSONException e) {
					// A parse failure is only printed, and the screen carries on with
					// unitJsonArray null.
					e.printStackTrace();
				}
			}
		}
		
		addBarCodeViews();
	}

	private void initTitleBar() {
		titleBar.setTitle("条形码");
		
		// The save button exists only in edit mode, so saveService cannot be reached from the
		// title bar in detail mode.
		if(!showDetail){
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					saveService();
				}
			},"保存");
		}
		
		business = new SaleAndStorageBusiness(this);
	}
	
	private void addBarCodeViews(){
		BarCodeFormEditText barCodeManageItem1 = new BarCodeFormEditText(this);
		String unitName = getIntent().getStringExtra("MainUnitName");
		String code = getIntent().getStringExtra("tiaoCode");
		// The main-unit field is always added, but its unit name and barcode are set only when the
		// array has at least one element; in edit mode an empty array leaves the field without a
		// unit name.
		if(unitJsonArray != null && unitJsonArray.length() > 0){
			try {
				String barCode = "";
				if(unitJsonArray.getJSONObject(0).has("BarCode"))
					barCode = unitJsonArray.getJSONObject(0).getString("BarCode");
				if(showDetail){
					barCodeManageItem1.setBarCode(StringUtil.replaceNullStr(barCode));
					barCodeManageItem1.setUnitName("基本单位：" + unitName);
					barCodeManageItem1.setBarCodeImageVisiable(false);
					barCodeManageItem1.setFormEnable(false);
				}else{
					barCodeManageItem1.setUnitName(unitName);
					barCodeManageItem1.setBarCode(barCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		barCodeListLayout.addView(barCodeManageItem1);
		barCodeViews.add(barCodeManageItem1);

		// This is the same view as barCodeManageItem1; a non-empty "tiaoCode" extra overrides the
		// barcode read from element 0, in both modes.
		BarCodeFormEditText firstBarCodeItem = barCodeViews.get(0);
		if(!TextUtils.isEmpty(code)){
			firstBarCodeItem.setBarCode(code);
		}

		barCodeManageItem1.getBarCodeImage().setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				Intent newIntent = new Intent(WiseActions.Scan_Action);
				newIntent.putExtra("Searchkey",true);
				newIntent.putExtra("ScanHint", "请扫描商品 条形码");
				// BAR_CODE1 makes onActivityResult put the scanned code into the field at position
				// 0.
				startActivityForResult(newIntent, BAR_CODE1);
			}
		});
		// Each vice-unit field is added only when its own name extra exists, and each extra is
		// checked separately.
		if(getIntent().hasExtra("ViceUnitName1")){
			BarCodeFormEditText barCodeManageItem2 = new BarCodeFormEditText(this);
			String unitName1 = getIntent().getStringExtra("ViceUnitName1");
			// Element 1 is read only when the array has at least two entries; otherwise the field
			// is added with no unit name or barcode.
			if(unitJsonArray != null && unitJsonArray.length() > 1){
				try {
					String barCode = "";
					if(unitJsonArray.getJSONObject(1).has("BarCode"))
						barCode = unitJsonArray.getJSONObject(1).getString("BarCode");
					if(showDetail){
						barCodeManageItem2.setBarCode(StringUtil.replaceNullStr(barCode));
						barCodeManageItem2.setUnitName("副单位1：" + unitName1);
						barCodeManageItem2.setBarCodeImageVisiable(false);
						barCodeManageItem2.setFormEnable(false);
					}else{
						barCodeManageItem2.setBarCode(barCode);
						barCodeManageItem2.setUnitName(unitName1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			barCodeListLayout.addView(barCodeManageItem2);
			barCodeViews.add(barCodeManageItem2);
			
			barCodeManageItem2.getBarCodeImage().setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					Intent newIntent = new Intent(WiseActions.Scan_Action);
					newIntent.putExtra("Searchkey",true);
					newIntent.putExtra("ScanHint", "请扫描商品 条形码");
					startActivityForResult(newIntent, BAR_CODE2);
				}
			});
		}
		if(getIntent().hasExtra("ViceUnitName2")){
			BarCodeFormEditText barCodeManageItem3 = new BarCodeFormEditText(this);
			String unitName2 = getIntent().getStringExtra("ViceUnitName2");
			// Element 2 is needed here, so the array must hold at least three entries.
			if(unitJsonArray != null && unitJsonArray.length() > 2){
				try {
					String barCode = "";
					if(unitJsonArray.getJSONObject(2).has("BarCode"))
						barCode = unitJsonArray.getJSONObject(2).getString("BarCode");
					if(showDetail){
						barCodeManageItem3.setBarCode(StringUtil.replaceNullStr(barCode));
						barCodeManageItem3.setUnitName("副单位2：" + unitName2);
						barCodeManageItem3.setBarCodeImageVisiable(false);
						barCodeManageItem3.setFormEnable(false);
					}else{
						barCodeManageItem3.setUnitName(unitName2);
						barCodeManageItem3.setBarCode(barCode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			barCodeListLayout.addView(barCodeManageItem3);
			barCodeViews.add(barCodeManageItem3);
			
			barCodeManageItem3.getBarCodeImage().setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					Intent newIntent = new Intent(WiseActions.Scan_Action);
					newIntent.putExtra("ScanHint", "请扫描商品 条形码");
					newIntent.putExtra("Searchkey",true);
					startActivityForResult(newIntent, BAR_CODE3);
				}
			});
		}
		if(getIntent().hasExtra("ViceUnitName3")){
			BarCodeFormEditText barCodeManageItem4 = new BarCodeFormEditText(this);
			String unitName3 = getIntent().getStringExtra("ViceUnitName3");
			// Element 3 is needed here, so the array must hold at least four entries.
			if(unitJsonArray != null && unitJsonArray.length() > 3){
				try {
					String barCode = "";
					if(unitJsonArray.getJSONObject(3).has("BarCode"))
						barCode = unitJsonArray.getJSONObject(3).getString("BarCode");
					if(showDetail){
						barCodeManageItem4.setBarCode(StringUtil.replaceNullStr(barCode));
						barCodeManageItem4.setBarCodeImageVisiable(false);
						barCodeManageItem4.setFormEnable(false);
						barCodeManageItem4.setUnitName("副单位3：" + unitName3);
					}else{
						barCodeManageItem4.setUnitName(unitName3);
						barCodeManageItem4.setBarCode(barCode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			barCodeListLayout.addView(barCodeManageItem4);
			barCodeViews.add(barCodeManageItem4);
			
			barCodeManageItem4.getBarCodeImage().setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					Intent newIntent = new Intent(WiseActions.Scan_Action);
					newIntent.putExtra("ScanHint", "请扫描商品 条形码");
					newIntent.putExtra("Searchkey",true);
					startActivityForResult(newIntent, BAR_CODE4);
				}
			});
		}
	}
	
	/**
	 * Runs in three stages: the format check, the duplicate check and then the existence query.
	 * Any failure shows a message and stops, and control returns to the user.
	 */
	public void saveService(){
		boolean hasBadFormat = false;
		for (int i = 0; i < barCodeViews.size(); i++) {
			String code = barCodeViews.get(i).getBarCode();
			// Empty fields are skipped, and the first non-empty code that fails isBarcodeFormat
			// ends the scan.
			if(StringUtil.isStringNotEmpty(code) && !StringUtil.isBarcodeFormat(code)){
				hasBadFormat = true;
				break;
			}
		}
		if(hasBadFormat){
			alert("请输入正确的条形码，如：字母,数字,下划线,横线");
			return;
		}
		
		boolean isExist = false;
		if(this.barCodeViews!=null){
			int len = this.barCodeViews.size();
			for(int i=0;i<len;i++){
				String code = this.barCodeViews.get(i).getBarCode();
				// Each field is compared with every other field. With fields "A1", "" and "A1",
				// i=0 matches index 2, so one toast is shown and the loop stops.
				if(StringUtil.isStringNotEmpty(code) && this.isBarCodeDuplicate(i,code)){
					AndroidUtil.showToastMessage(this, "有重复的条形码", Toast.LENGTH_LONG);
					isExist = true;
					break;
				}
			}
		}

		if(!isExist){
			if(this.barCodeViews!=null){
				int len = this.barCodeViews.size();
				JSONArray codesJsonArray = new JSONArray();
				for(int i=0;i<len;i++){
					String code = this.barCodeViews.get(i).getBarCode();
					// Empty fields are left out, so codesJsonArray can be shorter than
					// barCodeViews.
					if(StringUtil.isStringNotEmpty(code)){
						JSONObject ob = new JSONObject();
						try {
							ob.put("BarCode", code);
							codesJsonArray.put(ob);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// When every field is empty, no existence query is made and goBack writes the
				// empty values straight back.
				if(codesJsonArray == null || codesJsonArray.length() == 0){
					goBack();
				}
				else{
					try{
						String UnitId = "";
						// The "ProductId" extra is sent as the second argument, or an empty string
						// if the extra is absent.
						if(getIntent().hasExtra("ProductId"))
							UnitId = getIntent().getStringExtra("ProductId");
					
						// This call is declared to throw JSONException, which is only printed; the
						// screen then stays open.
						business.querBarcodeExist(codesJsonArray, UnitId);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}else{
				goBack();
			}
		}
	}
	
	/**
	 * Copies each field's text into the unit object at the same index. It then returns the array
	 * with result code 1 and the AddMerchandise action. The activity finishes either way.
	 */
	public void goBack(){
		if(unitJsonArray != null){
			Intent intent = new Intent();
			intent.setAction(WiseActions.AddMerchandise_Action);
			for (int i = 0; i < unitJsonArray.length(); i++) {
				try {
					String barCode = this.barCodeViews.get(i).getBarCode();
					unitJsonArray.getJSONObject(i).put("BarCode",barCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			intent.putExtra("UnitJSONArray",unitJsonArray.toString());
			BarCodeSaveActivity.this.setResult(1, intent);
		}

		BarCodeSaveActivity.this.finish();
	}
	
	/**
	 * Returns false for an empty code. Otherwise it returns true as soon as any field other than
	 * index holds an equal string; fields with null text never match.
	 */
	private boolean isBarCodeDuplicate(int index,String code){
		boolean flag = false;
		if(this.barCodeViews == null || !StringUtil.isStringNotEmpty(code))return flag;
		for(int i=0;i<this.barCodeViews.size();i++){
			if(i==index)continue;
			String other = this.barCodeViews.get(i).getBarCode();
			if(code.equals(other)){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Reacts only to a successful BusinessData for the barcode-exist query. UnitExist equal to 1
	 * raises an alert and keeps the screen open. Any other value saves the fields and leaves. A
	 * reply marked unsuccessful is shown as a dialog, whatever its action.
	 */
	@Override
	public void handle(Object busiResult, MessageType msgType) {
		try{
			if(busiResult instanceof BusinessData){
		    	BusinessData resultData = (BusinessData)busiResult;
		    	if (resultData.getData().getBoolean(BusinessData.RP_IsSuccess)){
			    	if("ACT_SaleAndStorage_QueryBarCodeExist".equals(resultData.getActionName())){
						int UnitExist = resultData.getData().getJSONObject(BusinessData.PARAM_DATA).getInt("UnitExist");
						if(UnitExist == 1)
							alert("条形码已存在");
						else{
							// The null check sits in the loop condition, so the body never runs
							// without a unit array.
							for (int i = 0; unitJsonArray != null && i < barCodeViews.size(); i++) {
								String barCode = this.barCodeViews.get(i).getBarCode();
								try {
									unitJsonArray.getJSONObject(i).put("BarCode",barCode);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							this.goBack();
						}
			    	}
		    	}else{
		    		this.sendMessageToActivity(resultData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
		    	}
		    	
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// When no data intent comes back, the fields stay unchanged and the superclass is not
		// called.
		if(intent!=null){
			if(requestCode == BAR_CODE1){
				String code = "";
				// Result code 222 carries the code under "Barcode"; any other result code carries
				// it under "SCAN_RESULT".
				if(resultCode==222) {
					code = intent.getStringExtra("Barcode");
				} else {
					code = intent.getStringExtra("SCAN_RESULT");
				}
				// The request code doubles as the field index, so the field being filled is not
				// counted as its own duplicate.
				if(isBarCodeDuplicate(BAR_CODE1,code)){
					AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
				}else{
					this.barCodeViews.get(0).setBarCode(code);
				}
			}if(requestCode == BAR_CODE2){
				String code = "";
				if(resultCode==222) {
					code = intent.getStringExtra("Barcode");
				} else {
					code = intent.getStringExtra("SCAN_RESULT");
				}
				if(isBarCodeDuplicate(BAR_CODE2,code)){
					AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
				}else{
					this.barCodeViews.get(1).setBarCode(code);
				}
			}else if(requestCode == BAR_CODE3){
				String code = "";
				if(resultCode==222) {
					code = intent.getStringExtra("Barcode");
				} else {
					code = intent.getStringExtra("SCAN_RESULT");
				}
				if(isBarCodeDuplicate(BAR_CODE3,code)){
					AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
				}else{
					this.barCodeViews.get(2).setBarCode(code);
				}
			}else if(requestCode == BAR_CODE4){
				String code = "";
				if(resultCode==222) {
					code = intent.getStringExtra("Barcode");
				} else {
					code = intent.getStringExtra("SCAN_RESULT");
				}
				if(isBarCodeDuplicate(BAR_CODE4,code)){
					AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
				}else{
					this.barCodeViews.get(3).setBarCode(code);
				}
			}

			// Passed on only after the scanned value has been applied or rejected.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

}
