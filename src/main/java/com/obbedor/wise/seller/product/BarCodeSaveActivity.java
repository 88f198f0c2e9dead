/*
 * Edits one barcode per product unit, with one row per unit. The main unit always gets a row, and
 * each present ViceUnitName1..3 extra appends another. Rows are pre-filled by position from the
 * UnitJSONArray extra. In ShowDetail mode they are read-only and no save button is added. Saving
 * checks the barcode format and looks for duplicates among the rows. It then asks
 * SaleAndStorageBusiness whether any entered code already exists. handle receives that answer, and
 * goBack writes each row's code back into unitArray and returns it as the activity result. Each
 * scan button starts the scanner with a request code equal to its row's list index, so
 * onActivityResult can put the scanned code into that row.
 */
package com.obbedor.wise.seller.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BarCodeFormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeSaveActivity extends BaseActivity{

	/**
	 * These request codes also serve as indices into barCodeEditTexts, so they line up only when
	 * the rows were added in order.
	 */
	public static final int BAR_CODE1 = 0 ;
	public static final int BAR_CODE2 = 1 ;
	public static final int BAR_CODE3 = 2 ;
	public static final int BAR_CODE4 = 3 ;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	/**
	 * Set from the mere presence of the ShowDetail extra; its value is never read.
	 */
	boolean showDetail = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bar_code_manage_save);
        initViews();
        // Must run after initViews: it uses titleBar and showDetail set there, and it creates the
        // business object that saveService needs.
        setupTitleBar();
	}
	
	private TitleBarView titleBar = null;
	private LinearLayout barCodeList = null;
	private List<BarCodeFormEditText> barCodeEditTexts = new LinkedList<BarCodeFormEditText>();
	/**
	 * Stays null when the extra is absent, empty or not valid JSON; in that case no row is
	 * pre-filled and goBack returns no result.
	 */
	private JSONArray unitArray = null;
	private void initViews(){
		if(getIntent().hasExtra("ShowDetail"))
			showDetail = true;
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		barCodeList = (LinearLayout)findViewById(R.id.bar_code_list);
		
		if(getIntent().hasExtra("UnitJSONArray")){
			String jsonArray = getIntent().getStringExtra("UnitJSONArray");
			if(StringUtil.isStringNotEmpty(jsonArray)){
				try {
					// On a parse failure unitArray stays null, and the rows are still built, only
					// empty.
					unitArray = new JSONArray(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		addBarCodeViews();
	}
	
	private void setupTitleBar(){
		titleBar.setTitle("条形码");
		if(!showDetail){
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn,this::onSaveClick,"保存");
		}
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
	}

	private void onSaveClick(View v) {
		saveService();
	}
	
	private void addBarCodeViews(){
		BarCodeFormEditText barCodeEdit1 = new BarCodeFormEditText(this);
		String mainUnitName = getIntent().getStringExtra("MainUnitName");
		String tiaoCode = getIntent().getStringExtra("tiaoCode");
		// Without an element at index 0, this row stays blank, its unit name included.
		if(unitArray !=null && unitArray.length() > 0){
			try {
				String unit1Code = "";
				if (unitArray.getJSONObject(0).has("BarCode"))
					unit1Code = unitArray.getJSONObject(0).getString("BarCode");
				// Detail mode prefixes the unit label, passes the stored code through
				// replaceNullStr, hides the scan image and disables editing.
				if (showDetail) {
					barCodeEdit1.setBarCode(StringUtil
							.replaceNullStr(unit1Code));
					barCodeEdit1.setUnitName("基本单位：" + mainUnitName);
					barCodeEdit1.setBarCodeImageVisiable(false);
					barCodeEdit1.setFormEnable(false);
				} else {
					barCodeEdit1.setUnitName(mainUnitName);
					barCodeEdit1.setBarCode(unit1Code);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		barCodeList.addView(barCodeEdit1);
		barCodeEditTexts.add(barCodeEdit1);
		// Because the list was empty before the add above, get(0) returns barCodeEdit1 itself.
		BarCodeFormEditText barCodeEdit11 = barCodeEditTexts.get(0);
		// A non-empty tiaoCode extra overrides the stored barcode of the first row, in detail mode
		// as well.
		if (!TextUtils.isEmpty(tiaoCode)) {
			barCodeEdit11.setBarCode(tiaoCode);
		}
		barCodeEdit1.getBarCodeImage().setOnClickListener(this::onScanFirstClick);
		
		// Each extra row is pre-filled from the next array index (1, 2, 3), provided the array is
		// long enough.
		if(getIntent().hasExtra("ViceUnitName1")){
			BarCodeFormEditText barCodeEdit2 = new BarCodeFormEditText(this);
			String viceUnitName1 = getIntent().getStringExtra("ViceUnitName1");
			if (unitArray !=null && unitArray.length() > 1) {
				try {
					String unit2Code = "";
					if (unitArray.getJSONObject(1).has("BarCode"))
						unit2Code = unitArray.getJSONObject(1).getString("BarCode");
					
					if (showDetail) {
						barCodeEdit2.setBarCode(StringUtil
								.replaceNullStr(unit2Code));
						barCodeEdit2.setUnitName("副单位1：" + viceUnitName1);
						barCodeEdit2.setBarCodeImageVisiable(false);
						barCodeEdit2.setFormEnable(false);
					} else {
						barCodeEdit2.setBarCode(unit2Code);
						barCodeEdit2.setUnitName(viceUnitName1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			barCodeList.addView(barCodeEdit2);
			barCodeEditTexts.add(barCodeEdit2);
			barCodeEdit2.getBarCodeImage().setOnClickListener(this::onScanSecondClick);
		}

		if (getIntent().hasExtra("ViceUnitName2")) {
			BarCodeFormEditText barCodeEdit3 = new BarCodeFormEditText(this);
			String viceUnitName2 = getIntent().getStringExtra("ViceUnitName2");
			if (unitArray !=null && unitArray.length() > 2) {
				try {
					String unit3Code = "";
					if (unitArray.getJSONObject(2).has("BarCode"))
						unit3Code = unitArray.getJSONObject(2).getString("BarCode");
					if (showDetail) {
						barCodeEdit3.setBarCode(StringUtil
								.replaceNullStr(unit3Code));
						barCodeEdit3.setUnitName("副单位2：" + viceUnitName2);
						barCodeEdit3.setBarCodeImageVisiable(false);
						barCodeEdit3.setFormEnable(false);
					} else {
						barCodeEdit3.setUnitName(viceUnitName2);
						barCodeEdit3.setBarCode(unit3Code);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			barCodeList.addView(barCodeEdit3);
			barCodeEditTexts.add(barCodeEdit3);
			barCodeEdit3.getBarCodeImage().setOnClickListener(this::onScanThirdClick);
		}
		if (getIntent().hasExtra("ViceUnitName3")) {
			BarCodeFormEditText barCodeEdit4 = new BarCodeFormEditText(this);
			String viceUnitName3 = getIntent().getStringExtra("ViceUnitName3");
			if (unitArray !=null && unitArray.length() > 3) {
				try {
					String unit4Code = "";
					if (unitArray.getJSONObject(3).has("BarCode"))
						unit4Code = unitArray.getJSONObject(3).getString("BarCode");
					if (showDetail) {
						barCodeEdit4.setBarCode(StringUtil
								.replaceNullStr(unit4Code));
						barCodeEdit4.setBarCodeImageVisiable(false);
						barCodeEdit4.setFormEnable(false);
						barCodeEdit4.setUnitName("副单位3：" + viceUnitName3);
					} else {
						barCodeEdit4.setUnitName(viceUnitName3);
						barCodeEdit4.setBarCode(unit4Code);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			barCodeList.addView(barCodeEdit4);
			barCodeEditTexts.add(barCodeEdit4);
			barCodeEdit4.getBarCodeImage().setOnClickListener(this::onScanFourthClick);
		}
	}

	private void onScanFirstClick(View v) {
		Intent it = new Intent(WiseActions.Scan_Action);
		// Request code BAR_CODE1 tells onActivityResult to write the scanned code into row 0.
		it.putExtra("Searchkey", true);
		it.putExtra("ScanHint", "请扫描商品 条形码");
		startActivityForResult(it, BAR_CODE1);
	}

	private void onScanSecondClick(View v) {
		Intent it = new Intent(WiseActions.Scan_Action);
		it.putExtra("Searchkey", true);
		it.putExtra("ScanHint", "请扫描商品 条形码");
		startActivityForResult(it, BAR_CODE2);
	}

	private void onScanThirdClick(View v) {
		Intent it = new Intent(WiseActions.Scan_Action);
		it.putExtra("ScanHint", "请扫描商品 条形码");
		it.putExtra("Searchkey", true);
		startActivityForResult(it, BAR_CODE3);
	}

	private void onScanFourthClick(View v) {
		Intent it = new Intent(WiseActions.Scan_Action);
		it.putExtra("ScanHint", "请扫描商品 条形码");
		it.putExtra("Searchkey", true);
		startActivityForResult(it, BAR_CODE4);
	}

	/**
	 * 校验条形码格式与重复后，查询条形码是否已存在
	 */

	public void saveService() {
		
		// The first non-empty code that fails isBarcodeFormat stops the save with an alert; empty
		// rows are allowed.
		for(int i=0;i<barCodeEditTexts.size();i++){
			BarCodeFormEditText formText = barCodeEditTexts.get(i);
			String barStr = formText.getBarCode();
			if (StringUtil.isStringNotEmpty(barStr)
					&& !StringUtil.isBarcodeFormat(barStr)) {
				alert("请输入正确的条形码，如：字母,数字,下划线,横线");
				return;
			}
		}
		
		boolean isDuplicate = false;
		if (barCodeEditTexts != null) {
			for(int i=0;i<barCodeEditTexts.size();i++){
				BarCodeFormEditText formText = barCodeEditTexts.get(i);
				String barStr = formText.getBarCode();
				// Only the first duplicate found is reported, and then the save is aborted.
				if (StringUtil.isStringNotEmpty(barStr) && isBarCodeDuplicate(i, barStr)) {
					AndroidUtil.showToastMessage(this, "有重复的条形码", Toast.LENGTH_LONG);
					isDuplicate = true;
					break;
				}
			}
		}

		if(isDuplicate)
			return;

		if (barCodeEditTexts != null) {
			// Only non-empty codes are sent, so positions in this array need not match unit
			// positions.
			JSONArray barcodeArry = new JSONArray();
			for (int i = 0; i < barCodeEditTexts.size(); i++) {
				BarCodeFormEditText formText = barCodeEditTexts.get(i);
				String barStr = formText.getBarCode();
				if (StringUtil.isStringNotEmpty(barStr)) {
					JSONObject unit = new JSONObject();
					try {
						unit.put("BarCode", barStr);
						barcodeArry.put(unit);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// When every row is empty, the server query is skipped and goBack writes the empty
			// codes straight back into the units.
			if (barcodeArry.length() != 0) {
				try {
					// Without a ProductId extra an empty id is sent.
					String propId = "";
					if (getIntent().hasExtra("ProductId"))
						propId = getIntent().getStringExtra("ProductId");
					// The answer arrives in handle under the action name
					// ACT_SaleAndStorage_QueryBarCodeExist.
					saleAndStorageBusiness.querBarcodeExist(barcodeArry, propId);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				goBack();
			}
		} else {
			goBack();
		}
	}
	
	
	public void goBack() {
		// The barcode of row i goes into unit i, so every unit index needs a matching row. The
		// result code is 1, with action AddMerchandise_Action and the updated array as a string.
		if (unitArray != null) {
			Intent intent = new Intent();
			intent.setAction(WiseActions.AddMerchandise_Action);
			for (int i = 0; i < unitArray.length(); i++) {
				try {
					unitArray.getJSONObject(i).put("BarCode",
							barCodeEditTexts.get(i).getBarCode());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			intent.putExtra("UnitJSONArray", unitArray.toString());
			setResult(1, intent);
		}
		finish();
	}

	/**
	 * 条形码是否重复
	 */
	private boolean isBarCodeDuplicate(int index, String barStr) {
		// Returns true when any row other than index holds the same text, and false for an empty
		// code. For example, with rows "A", "B", "A", index 0 matches row 2. The loop does not
		// stop early, but the outcome is the same.
		boolean isExist = false;
		if (barCodeEditTexts != null && StringUtil.isStringNotEmpty(barStr)) {
			for (int i = 0; i < barCodeEditTexts.size(); i++) {
				if (index != i && barStr.equals(barCodeEditTexts.get(i).getBarCode())) {
					isExist = true;
				}
			}
		}
		return isExist;
	}


	@Override
	public void handle(Object data, MessageType type) {
		try{
			if (data instanceof BusinessData) {
				BusinessData businessData = (BusinessData) data;
				JSONObject retData = businessData.getData();
				if (retData.getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_SaleAndStorage_QueryBarCodeExist"
							.equals(businessData.getActionName())) {
						JSONObject retObject = retData
								.getJSONObject(BusinessData.PARAM_DATA);
						// UnitExist is read as an int and compared as text, so only a value of 1
						// means an entered code already exists.
						String checkResult = retObject.getInt("UnitExist") + "";
						if (checkResult.equals("1")) {
							alert("条形码已存在");
						} else {
							// The unitArray check in the loop condition ends the loop at once when
							// no unit array was given. goBack then writes the same codes again
							// before finishing.
							for (int i = 0; unitArray != null && i < barCodeEditTexts.size(); i++) {
								BarCodeFormEditText formText = barCodeEditTexts
										.get(i);
								String barStr = formText.getBarCode();
								try {
									unitArray.getJSONObject(i).put("BarCode",
											barStr);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							goBack();
						}

					}
				} else {
					// A failed response is forwarded as a dialog message, and the activity stays
					// open.
					sendMessageToActivity(retData
							.getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan with no data returns here, and this return also skips
		// super.onActivityResult.
		if (data == null) {
			return;
		}
		if (requestCode == BAR_CODE1) {

			String result;
			// Result code 222 carries the code in the "Barcode" extra; any other result code is
			// read from "SCAN_RESULT".
			if (resultCode == 222)
				result = data.getStringExtra("Barcode");
			else
				result = data.getStringExtra("SCAN_RESULT");

			// A scanned code already held by another row is rejected with a toast, and the row
			// keeps its old value.
			if (isBarCodeDuplicate(BAR_CODE1, result)) {
				AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
			} else {
				barCodeEditTexts.get(BAR_CODE1).setBarCode(result);
			}
		}
		if (requestCode == BAR_CODE2) {

			String result;
			if (resultCode == 222)
				result = data.getStringExtra("Barcode");
			else
				result = data.getStringExtra("SCAN_RESULT");

			if (isBarCodeDuplicate(BAR_CODE2, result)) {
				AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
			} else {
				barCodeEditTexts.get(BAR_CODE2).setBarCode(result);
			}

		} 
		else if (requestCode == BAR_CODE3) {
			
			String result;
			if (resultCode == 222)
				result = data.getStringExtra("Barcode");
			else
				result = data.getStringExtra("SCAN_RESULT");

			if (isBarCodeDuplicate(BAR_CODE3, result)) {
				AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
			} else {
				barCodeEditTexts.get(BAR_CODE3).setBarCode(result);
			}

		} 
		else if(requestCode == BAR_CODE4){
			
			String result;
			if (resultCode == 222)
				result = data.getStringExtra("Barcode");
			else
				result = data.getStringExtra("SCAN_RESULT");

			if (isBarCodeDuplicate(BAR_CODE4, result)) {
				AndroidUtil.showToastMessage(this, "条形码已存在", Toast.LENGTH_LONG);
			} else {
				barCodeEditTexts.get(BAR_CODE4).setBarCode(result);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
