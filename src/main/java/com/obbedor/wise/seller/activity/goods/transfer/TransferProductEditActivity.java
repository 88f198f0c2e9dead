/*
 * Edits one row of the transfer list held in TransferAddActivity.listData, picked by the Position
 * extra. Intent extras supply the count, unit, remark and serial list, and queryMerchandiseById
 * asks for the product. handle passes a successful reply to loadProductData, which fills the
 * views, reads the unit ratio and stock, and picks one of two input modes: serial selection, or
 * free count entry with plus and minus buttons. Saving checks the count and stock against
 * unitRatio and writes the row back. Saving and deleting also keep TransferAddActivity.allSnMap in
 * step for serial-managed products.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.MessageType;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Count, unit, serial list and remark are held in fields until saveProduct copies them into the
 * shared row map; closing the screen without saving leaves that row unchanged.
 */
public class TransferProductEditActivity extends BaseActivity {
	SaleAndStorageBusiness business = null;
	private TitleBarView titleBar = null;
	String productId = "";
	/**
	 * Last count text that the watcher accepted, or the intent value before any edit; saveProduct
	 * checks and stores this string, not the raw edit text.
	 */
	private String tranCount = "";
	/**
	 * Serial selection now in effect; onActivityResult replaces it with each list returned by the
	 * serial picker.
	 */
	private JSONArray snList = null;
	/**
	 * Index into TransferAddActivity.listData of the row being edited, used on both save and
	 * delete.
	 */
	private int position = 0;
	private DropDownView unitDropDown = null;
	private EditText countEdit = null;
	/**
	 * Set while the watcher rewrites countEdit, so that the setText calls made inside
	 * onTextChanged do not run the checks again.
	 */
	private boolean isTextChanging = false;
	/**
	 * Nonzero when the product reply marks the product as serial-managed; together with isOpenSn
	 * and IsOpenIO == 0 it selects serial mode.
	 */
	private int snManage = 0;
	private Button shortButton = null, plusButton = null, mustAddSnButton = null;
	private String unitId = "", unitName = "", isDecimal = "", mainUnitName = "";
	private String warehouseId = "", warehouseName = "", branchName = "";
	/**
	 * The serials the row held when the screen opened, used to find which serials to take out of
	 * allSnMap.
	 */
	private JSONArray originalSnList = null;
	/**
	 * Stock from the product reply, compared against count times unitRatio.
	 */
	String stockCount = "";
	private TextView stockCountView = null;
	/**
	 * How many main-unit pieces one of the selected unit holds; it stays "1" while the main unit
	 * is selected.
	 */
	private String unitRatio = "1";
	boolean isInitialized = false;
	int oweState = 0; // 0不允许出现负库存 1可以出现负库存
	private String tranRemark = "";
	private FormRemarkEditText remarkEdit = null;
	String productImageUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_product_edit);
		initViews();
	}

	/**
	 * Intent extras are read into fields, the product query is sent, and the listeners that need
	 * no product data are attached; the rest of the setup waits for the reply in loadProductData.
	 */
	private void initViews() {
		oweState = getIntent().getIntExtra("OweState", 0);
		business = new SaleAndStorageBusiness(this);
		warehouseId = getIntent().getStringExtra("WarehouseId");
		productId = getIntent().getStringExtra("ProductId");
		findViewById(R.id.spilt_line).setVisibility(View.VISIBLE);
		try {
			// The reply is handled in handle; a JSONException here is only printed, and then no
			// product data is shown.
			business.queryMerchandiseById(warehouseId, productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		tranCount = getIntent().getStringExtra("TranCount");
		position = getIntent().getIntExtra("Position", 0);
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		branchName = getIntent().getStringExtra("BranchName");
		// Without this extra, tranRemark stays an empty string, and that is what the remark box
		// shows once the product loads.
		if (getIntent().hasExtra("TranRemark")) {
			tranRemark = getIntent().getStringExtra("TranRemark");
		}
		remarkEdit=(FormRemarkEditText) findViewById(R.id.remark);
		remarkEdit.setMaxLength(100);
		if (BusiUtil.getProductType() == 2 )
			remarkEdit.setVisibility(View.GONE);
		if (getIntent().hasExtra("SNList")) {
			try {
				String snListStr = getIntent().getStringExtra("SNList");
				if (StringUtil.isStringNotEmpty(snListStr)) {
					snList = new JSONArray(snListStr);
					if (snList != null) {
						// The entries are copied into a new array, so the original selection
						// survives after onActivityResult assigns a new array to snList.
						originalSnList = new JSONArray();
						for (int i = 0; i < snList.length(); i ++) {
							originalSnList.put(snList.get(i));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		unitDropDown = (DropDownView) findViewById(R.id.unitName);//单位
		countEdit = (EditText) findViewById(R.id.count);//数量
		shortButton = (Button) findViewById(R.id.short_btn);
		plusButton  = (Button) findViewById(R.id.plus_btn);
		mustAddSnButton = (Button) findViewById(R.id.must_add_sn_btn); //选择序列号按钮

		titleBar.setTitle("调拨商品");
		mustAddSnButton.setText("选择序列号");
		((TextView)findViewById(R.id.title)).setText("调拨信息");
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() { //保存按钮
			@Override
			public void onClick(View v) {
				saveProduct();
			}
		},"保存");
		
		// The edit text is set before addQuantityWatcher runs, so this first value does not pass
		// through the watcher; tranCount keeps the intent value.
		countEdit.setText(StringUtil.getCountByUnit(tranCount, isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));//获取单位个数
		unitDropDown.setText(unitName);
		
		findViewById(R.id.delete_product).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm("确定删除该调拨商品吗?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						// Removing by index shifts every later row down by one.
						TransferAddActivity.listData.remove(position);
						if (isOpenSn && snManage != 0 && IsOpenIO == 0) {
							// On delete, every original serial, kept or dropped, is removed from
							// the shared map.
							removeKeptSnFromAllMap();
							removeDroppedSnFromAllMap();
						}
						// Result code 1 is returned after both a delete and a save.
						setResult(1);
						finish();
					}
				});			
			}
		});


		findViewById(R.id.product_image).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showProductImage(productImageUrl);
			}
		});
	}
	
	/**
	 * Checks run in order: required count, nonzero count, whole count for a whole-number unit, a
	 * serial selection in serial mode, then stock. The first check that fails shows an alert and
	 * returns without changing the row. Only when every check passes are the row and allSnMap
	 * updated and the screen closed.
	 */
	private void  saveProduct(){
		try {
			//数据校验
			JSONArray itemsToValidate = new JSONArray();
			// The remark is read from the box on every save attempt, even one that later fails a
			// check.
			tranRemark = remarkEdit.getText().toString();
			itemsToValidate.put(new JSONObject()
					.put(Validator.Param_Tip, "数量")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, countEdit.getText().toString())
					.put(Validator.Param_Type, 16));

			JSONObject result = Validator.validatorData(itemsToValidate );
			if(!result.getBoolean(Validator.Param_CanExecute)){
				alert(result.getString(Validator.Param_ErrorMsg));
				return;
			}
			//判断数量是否为0，为0不允许保存
			BigDecimal countValue  =   new BigDecimal(StringUtil.strToDouble(countEdit.getText().toString()));
			BigDecimal zero = new BigDecimal(0.0);
			if(countValue.equals(zero)){
				alert("数量不允许为0");
				return;
			}
			//判断单位设置和录入数量是否匹配
			final String warningMsg = "单位为 "+ unitName + " 时，商品数量不能为小数。";
  		// This checks tranCount, the last text the watcher accepted, so a decimal string it took
  		// before a unit change can still be caught here.
  		if ("0".equals(isDecimal) && !CommonUtil.checkInt(tranCount)){
  			alert(warningMsg);
  			return;
  		}
			//开启序列号管理时，必须选择序列号才能保存
			if (isOpenSn && snManage != 0 && IsOpenIO == 0 && (snList == null || snList.length() == 0)) {
				alert("商品开启序列号，则商品数量和序列号数量需一致");
				return;
			}

			//判断是否有库存
			Double tranCountDb = StringUtil.strToDouble(tranCount);
			// The count is turned into main units before the comparison. Example: unitRatio "12",
			// tranCount "2" gives realCount 24; with stockCount "20", 20 < 24, so saving stops
			// when oweState is 0 and only shows a toast otherwise.
			Double realCount = tranCountDb * StringUtil.strToDouble(unitRatio);
			if(StringUtil.strToDouble(stockCount) < realCount){
				//允许负库存出库，可以保存，但提示库存成负数
				if(oweState == 0){
					alert("库存不足，无法继续调拨");
					return;
				} else {
					AndroidUtil.showToastMessage(this, "库存不足，继续调拨将会导致负库存", Toast.LENGTH_LONG);
				}

			}

			// The map is taken from the shared list and changed in place; no new map is put back.
			Map<String, Object> data = TransferAddActivity.listData.get(position);
			data.put("ProductUnitName", unitName);
			data.put("ProductUnit", unitId);
			data.put("IsDecimal", isDecimal);
			data.put("TranCount", tranCount);
			data.put("UnitRatio", unitRatio);
			data.put("TranRemark", tranRemark);
			if (isOpenSn && snManage != 0 && IsOpenIO == 0) {
				data.put("SNList", snList);
				// Original serials, dropped and kept, are removed first, then the whole current
				// selection is appended for productId.
				removeDroppedSnFromAllMap();
				removeKeptSnFromAllMap();
				addSnToAllMap(snList);
			}
			setResult(1);

			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks originalSnList and removes from allSnMap, under productId, each serial whose SerialId
	 * is absent from snList. When snList is null, every original serial counts as dropped.
	 */
	private void removeDroppedSnFromAllMap() {
		if (originalSnList != null) {
			for (int i = 0; i < originalSnList.length(); i++) {
				try {
					JSONObject old = originalSnList.getJSONObject(i);
					String oldSn = old.getString("SerialId");
					boolean hasDroped = true;
					if (snList != null) {
						for (int j = 0; j < snList.length(); j++) {
							JSONObject cur = snList.getJSONObject(j);
							String curSn = cur.getString("SerialId");
							if (curSn.equals(oldSn)) {
								hasDroped = false;
								break;
							}
						}
					}
					if (hasDroped)
						TransferAddActivity.removeSnFromAllSnMap(productId, oldSn);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The counterpart of removeDroppedSnFromAllMap: removes each original serial whose SerialId is
	 * still in snList. With both methods run, every original serial leaves the map. Example:
	 * originals A and B with selection B and C removes A here and B here, and addSnToAllMap then
	 * appends B and C.
	 */
	private void removeKeptSnFromAllMap() {
		if (originalSnList != null) {
			for (int i = 0; i < originalSnList.length(); i++) {
				try {
					JSONObject old = originalSnList.getJSONObject(i);
					String oldSn = old.getString("SerialId");
					boolean hasKept = false;
					if (snList != null) {
						for (int j = 0; j < snList.length(); j++) {
							JSONObject cur = snList.getJSONObject(j);
							String curSn = cur.getString("SerialId");
							if (curSn.equals(oldSn)) {
								hasKept = true;
								break;
							}
						}
					}
					if (hasKept)
						TransferAddActivity.removeSnFromAllSnMap(productId, oldSn);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A failed reply is shown as a dialog whatever its action. A successful reply is used only
	 * when it answers ACT_QueryMerchandiseById; other successful replies are ignored.
	 */
	@Override
	public void handle(Object msg, MessageType msgType) {
		try {
			if (msg instanceof BusinessData) {
				BusinessData data = (BusinessData) msg;
				JSONObject inData = data.getData();
				if (inData.getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_QueryMerchandiseById".equals(data.getActionName())) {
						loadProductData(data);
						}
				} else {
						sendMessageToActivity(inData.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Reads the Data object of the reply. snManage stays 0 when the reply has no serial-management
	 * field, which leads to the count-entry branch.
	 */
	private void loadProductData(BusinessData data) {
		try {
			JSONObject outData = data.getData().getJSONObject("Data");
			
			if (outData.has(PurchasedModifyDataAdapter.PARAM_SNManage)) {
				snManage = outData.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);
			}
			
			// The serial icon appears whenever the product is serial-managed and isOpenSn holds,
			// even when IsOpenIO turns serial selection off.
			if (snManage != 0 && isOpenSn) findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			// Serial mode locks the count field, because the count follows the number of serials
			// chosen.
			if (snManage != 0 && isOpenSn && IsOpenIO == 0) {
				shortButton.setVisibility(View.GONE);
				plusButton.setVisibility(View.GONE);
				mustAddSnButton.setVisibility(View.VISIBLE);
				countEdit.setEnabled(false);
				
				mustAddSnButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("classType", "SaleProductEdit");
						intent.putExtra("ProductId", productId);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("WarehouseName", warehouseName);
						intent.putExtra("BranchName", branchName);
						if(snList != null) {
							intent.putExtra("SNList", snList.toString());
						}
						// Serials chosen for this product on other rows are passed as
						// OtherSelectedSn, so the picker can account for them; reply code 2 is
						// handled in onActivityResult.
						JSONArray otherSnList = TransferAddActivity.filterSn(productId, snList);
						if (otherSnList != null)
							intent.putExtra("OtherSelectedSn", otherSnList.toString());
						intent.setAction(WiseActions.SelectSn_Action);
						startActivityForResult(intent, 2);
					}
				});
			} else {
				countEdit.setEnabled(true);
				// The minus button empties to "0" and lowers only counts above 1, so "1" or "0.5"
				// stays unchanged; text that cannot be read is reset to "0".
				shortButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String aProductCount = countEdit.getText().toString();
						try {
							if (StringUtil.isStringEmpty(aProductCount)){
								countEdit.setText("0");
							}else if(StringUtil.strToDouble(aProductCount) > 1){
								countEdit.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(aProductCount) - 1,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
							}
						} catch (Exception e) {
							countEdit.setText("0");
						}
						updateButtonStates();
					}
				});
				
				// The plus button turns empty text into "1" and adds one to any other value. Text
				// that cannot be read is reset to "1", and the result is formatted for the unit's
				// decimal setting.
				plusButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String aProductCount = countEdit.getText().toString();
						try {
							if (StringUtil.isStringEmpty(aProductCount)) {
								countEdit.setText("1");
							} else {
								countEdit.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(aProductCount) + 1,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
							}
						} catch (Exception e) {
							countEdit.setText("1");
						}
						updateButtonStates();
					}
				});
			}
			
			
			// The image is loaded only when a URL is present; a failed load falls back to the
			// no_photo drawable.
			productImageUrl = BusiUtil.getValue(outData,PurchasedModifyDataAdapter.PARAM_ProductImg); //商品图片
			ImageView mImageView =(ImageView) findViewById(R.id.product_image);
			if(StringUtil.isStringNotEmpty(productImageUrl)){
				AsyncImageLoader mAsyncImageLoader = new AsyncImageLoader(this, isHidePicture);
				mAsyncImageLoader.loadDrawableByPicasso(mImageView, productImageUrl, R.drawable.no_photo);
			}

			remarkEdit.setText(tranRemark);

			String productName = BusiUtil.getValue(outData,PurchasedModifyDataAdapter.PARAM_ProductName);  //商品名字
			TextView productNameView =(TextView) findViewById(R.id.product_name);
			productNameView.setText(productName);
			
			String productForm= BusiUtil.getValue(outData,PurchasedModifyDataAdapter.PARAM_ProductForm); //商品型号
			TextView productFormView =(TextView) findViewById(R.id.product_form);
			productFormView.setText(StringUtil.replaceNullStr(productForm));

			String propertyList= BusiUtil.getValue(outData,PurchasedModifyDataAdapter.PARAM_PropertyList); //商品属性
			TextView attributeView =  (TextView)findViewById(R.id.attribute);
			attributeView.setText(StringUtil.replaceNullStr(BusiUtil
                .formatPropertyList(propertyList)));
			
			stockCountView =  (TextView)findViewById(R.id.product_stockCount);
			stockCount = BusiUtil.getValue(outData,"CurStoreCount");
			// The label reads as available stock when IsOpenIO is 1 or several warehouses are in
			// use.
			if (IsOpenIO == 1 || UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
				((TextView)findViewById(R.id.tv_stock_label)).setText("可用库存：");
			String stockCountText = StringUtil.getCountByUnit(stockCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			
			String mainUnitId = "";
			// getJSONArray throws when UnitList is missing, and the catch below then stops all
			// later setup, the watcher included.
			final JSONArray unitList  = outData.getJSONArray("UnitList"); //商品计量单位

			int unitListSize = unitList.length();
			
			// The first unit flagged IsMainUnit == 1 is the main unit. If none is flagged,
			// mainUnitId stays empty and the comparison below treats the row's unit as a secondary
			// one.
			for (int i = 0; i < unitListSize; i++){
				if (unitList.getJSONObject(i).getInt("IsMainUnit") == 1){
					mainUnitName = unitList.getJSONObject(i).getString("UnitName");
					mainUnitId = unitList.getJSONObject(i).getString("UnitId");
					break;
				}
			}
			
			// The ID comparison ignores case. For a secondary unit, its UnitRatio is read and
			// stock is shown in both units; if the ID is not found in the list, unitRatio stays
			// "1" and the stock text is left unset.
			if(!mainUnitId.toLowerCase().equals(unitId.toLowerCase())){ //如果不是主单元
				unitListSize = unitList.length();
				for (int i = 0; i < unitListSize; i++){
					if (unitList.getJSONObject(i).getString("UnitId").toLowerCase().equals(unitId.toLowerCase())){
						unitRatio = BusiUtil.getValue(unitList.getJSONObject(i), "UnitRatio");
						stockCountView.setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName, stockCountText,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
						break;
					}
				}
			} else {
				stockCountView.setText(stockCountText + mainUnitName);
			}
			
			
			//判断商品是否唯一单位
			if(unitList.length() == 1){
				unitDropDown.setDisable(false);
			} else {
				// With more than one unit, tapping opens the unit picker under request code 1,
				// passing the full list and the current unit.
				unitDropDown.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(WiseActions.BillProductUnitSelect_Action);
						intent.putExtra("UnitList",unitList.toString());//传递数据
						intent.putExtra("UnitId",unitId);
						startActivityForResult(intent, 1);
					}
				});
			}

			// Price, rate and total views are hidden, because a transfer row keeps only a count.
			findViewById(R.id.price_ll).setVisibility(View.GONE);
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
			findViewById(R.id.totalAmt).setVisibility(View.GONE);

			// The watcher is attached only after product data loads, so counts typed before then
			// do not reach tranCount.
			addQuantityWatcher();  //添加文本框监听事件
			updateButtonStates();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override 
	protected void onRestart() { 
	 super.onRestart(); 
	}
	
	/**
	 * Request 1 brings a unit, request 2 a serial list and request 102 with result code 3 a price.
	 * A null data intent is ignored for every request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(null != data){
			if(1 == requestCode){
				unitId = data.getStringExtra("UnitId");
				unitName = data.getStringExtra("UnitName");// 单位Name
				isDecimal = data.getStringExtra("IsDecimal");// 是否小数
				unitDropDown.setText(unitName, true);
				String isMainUnit = data.getStringExtra("IsMainUnit");
				// The stock is formatted with the configured decimal digits only when the new unit
				// allows decimals; otherwise the raw stockCount string is shown.
				String stockCountText = stockCount;
				if (isDecimal.equals("1")) //允许小数
					stockCountText = StringUtil.doubleToStringForCount(StringUtil.strToDouble(stockCountText),UserLoginInfo.getInstances().getCountDecimalDigits());
				// Choosing the main unit resets unitRatio to "1", so a ratio kept from an earlier
				// secondary unit does not enter the stock check.
				if (!("1").equals(isMainUnit)) {
					unitRatio = data.getStringExtra("UnitRatio");
					stockCountView.setText(StringUtil.getMultiUnitCount(unitRatio, mainUnitName, unitName, stockCountText,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
				} else {
					unitRatio = "1";
					stockCountView.setText(stockCountText + unitName);
				}
			} else if(requestCode == 2){
				if (data != null && data.hasExtra("SNList")) {
					String snListStr = data.getStringExtra("SNList");
					try {
						snList = new JSONArray(snListStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Setting the count goes through the quantity watcher, so tranCount becomes
					// the serial count too. Example: three serials set "3".
					if (snList != null) {
						countEdit.setText("" + snList.length());
					}
				}
			} else if (requestCode == 102 && resultCode == 3) {
				String price = data.getStringExtra("Price");
				((FormEditText)findViewById(R.id.price)).setText(price);
			}
		}
	}
	
	/**
	 * The map is created on first use. Serials are appended to any list already held for
	 * productId, with no duplicate check, which is why saveProduct removes the original serials
	 * first.
	 */
	private void addSnToAllMap(JSONArray snArr) {
		if (snArr == null || snArr.length() == 0) return;
		if (TransferAddActivity.allSnMap == null) TransferAddActivity.allSnMap = new HashMap<String, List<JSONObject>>();
		
		if (TransferAddActivity.allSnMap.containsKey(productId)) {
			List<JSONObject> snList = TransferAddActivity.allSnMap.get(productId);
			for (int i = 0; i < snArr.length(); i ++) {
				try {
					JSONObject json = snArr.getJSONObject(i);
					snList.add(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			TransferAddActivity.allSnMap.put(productId, snList);
		} else {
			List<JSONObject> snList = new ArrayList<JSONObject>();
			for (int i = 0; i < snArr.length(); i ++) {
				try {
					JSONObject json = snArr.getJSONObject(i);
					snList.add(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			TransferAddActivity.allSnMap.put(productId, snList);
		}
		
	}
	
	//添加数量文本框监听事件
	private void addQuantityWatcher(){
		//加入文字变化事件
		countEdit.addTextChangedListener(new TextWatcher() {
			// previousText holds the text before each change, so a disallowed decimal can be
			// undone by putting it back.
			String previousText = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Every exit path clears isTextChanging before returning, or all later edits would
				// skip the checks.
				if (!isTextChanging) {
					isTextChanging = true;

					//如果单位为整数
					if(isDecimal.equals("0") && s.toString().contains(".")){
						//如果不允许小数,恢复原来数据
						countEdit.setText(previousText);
						// The cursor is moved to the end after the text is restored.
						Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
						AndroidUtil.showToastMessage(baseAct, "单位为 "+ unitName + " 时，不允许输入小数", Toast.LENGTH_LONG);
						isTextChanging = false;
						return;
					}

					// Empty text leaves tranCount unchanged and skips updateButtonStates, so
					// saving still checks the last value accepted.
					if (StringUtil.isStringEmpty(countEdit.getText().toString())) {
						isTextChanging = false;
						return;
					}
					
					// Text with too many decimal places is cut to the configured count and then
					// accepted; the alert tells the user about the setting.
					if(StringUtil.isCountDecimalDigitsOverSetting(countEdit.getText().toString(),
							UserLoginInfo.getInstances().getCountDecimalDigits())) {
						String countText = countEdit.getText().toString();

						alertForCountDecimalDigits("抱歉，系统设置数量小数位"
								+ "为" + UserLoginInfo.getInstances().getCountDecimalDigits()
								+ "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							
						// The trimmed text is set while the flag is on, so it is taken into
						// tranCount here.
						countEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countText,
								UserLoginInfo.getInstances().getCountDecimalDigits()));
						Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
						tranCount = countEdit.getText().toString();
					} else if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())){
						AndroidUtil.showToastMessage(TransferProductEditActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
					} 
					else {
						// Otherwise tranCount changes only for input that passes every check above.
						tranCount = countEdit.getText().toString();
					}
					// The flag is cleared before updateButtonStates, which reads the edit text but
					// does not write to it.
					isTextChanging = false;

					updateButtonStates();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				// Runs before each change, even while isTextChanging is set.
				previousText = s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Sets button looks and whether plus is enabled from the current edit text, not from
	 * tranCount.
	 */
	private void updateButtonStates() {
		//增加减少按钮
		if(StringUtil.strToDouble(countEdit.getText().toString()) <= 1){
			// At 1 or below, the minus button gets its off look but stays enabled; its listener
			// keeps the count from going lower.
			shortButton.setBackgroundResource(R.drawable.short_btn_false);
		} else {
			shortButton.setBackgroundResource(R.drawable.short_btn_true);
		}

		// Plus is limited only when negative stock is not allowed; otherwise its state is left as
		// it was.
		if (oweState == 0) {
			Double tranCountDb = StringUtil.strToDouble(countEdit.getText().toString());
			Double realCount = tranCountDb * StringUtil.strToDouble(unitRatio);
			// Together the two branches disable plus once the count in main units reaches the
			// stock. Example: stockCount "24", unitRatio "12" and count "2" give 24, which equals
			// the stock, so plus turns off.
			if (StringUtil.strToDouble(stockCount).equals(realCount)) {
				plusButton.setBackgroundResource(R.drawable.plus_btn_false);
				plusButton.setEnabled(false);
			} else if (StringUtil.strToDouble(stockCount) < realCount) {
				plusButton.setBackgroundResource(R.drawable.plus_btn_false);
				plusButton.setEnabled(false);
			} else {
				plusButton.setBackgroundResource(R.drawable.plus_btn_true);
				plusButton.setEnabled(true);
			}
		}

	}
}
