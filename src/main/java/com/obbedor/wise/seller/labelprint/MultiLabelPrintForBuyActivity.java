/*
 * Shows the product rows of one bill, lets the user pick rows and set a label count for each, then
 * hands the chosen rows to LabelPrintConfirmActivity as LabelPrintModel objects. initData picks a
 * detail query by the IsIO extra. handle takes the detail rows, asks for sale prices, fills the
 * list through query and clicks select-all so that rows start selected. Rows are identified
 * everywhere by productId + unitId, and three maps keyed that way are shared by the activity and
 * its adapter: selectedProducts, printCounts and editTextEmptyMap. Every selection or count change
 * re-sums printCounts over the selected keys to set the print button's label and whether it can be
 * clicked.
 */
package com.obbedor.wise.seller.labelprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.NumberAddMinusInputView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签打印界面
 *
 */
public class MultiLabelPrintForBuyActivity extends BaseListActivity implements View.OnClickListener{
	
	/**
	 * printButton shows the running label total as 打印（n） and is made unclickable when that total
	 * is 0.
	 */
	private TextView printButton,selectAllButton;
	/**
	 * Detail rows from the last detail response; it stays null until such a response arrives, and
	 * while null query adds no rows.
	 */
	private JSONArray detailList = null;
	private String busiId;
	/**
	 * Read from the IsIO extra with default true; it picks the IO detail query and makes IOCount
	 * rather than BuyCount the source of a row's starting label count.
	 */
	private boolean isIO;
	/**
	 * Bill type text from the selectBillStr extra; the adapter compares it with 进货入库单 to choose
	 * the quantity label and field.
	 */
	private String selectBillStr;

	/**
	 * selectedCount is the total that onPrintClick checks against maxPrintCount; it is set in
	 * setSelectedProductCount and zeroed when select-all clears. printCount is set by
	 * toggleSelectAll and onProductItemClick.
	 */
	private int selectedCount,printCount;

	/**
	 * Upper bound for selectedCount; above it printing is refused with a toast.
	 */
	private final int maxPrintCount = 1000;

	private SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
	private IOBusiness ioBusiness = new IOBusiness(this);

	/**
	 * Sale prices keyed by productId + unitId, filled from the sale price response and read in
	 * gotoPrintConfirm by a case-insensitive key match.
	 */
	private HashMap<String,String> salePrices=new HashMap<String,String>();

	/**
	 * Label count per productId + unitId key. Entries stay after a row is deselected, so
	 * reselecting it through onProductItemClick keeps the earlier count.
	 */
	private Map<String,Integer> printCounts = new HashMap<String,Integer>();
	/**
	 * Selected rows keyed by productId + unitId, for example ProductId P1 and UnitId U2 give key
	 * P1U2; comparing its size with listData's size decides whether select-all clears or fills.
	 */
	private Map<String,Map<String,Object>> selectedProducts = new HashMap<String,Map<String,Object>>();
	/**
	 * True for a key whose count input last held empty text; such keys are left out of the printed
	 * list even while selected.
	 */
	private Map<String,Boolean> editTextEmptyMap = new HashMap<String,Boolean>();
	/**
	 * Scratch values for the five property slots, reset for each label built in gotoPrintConfirm.
	 */
	private String property1 = "",property2 = "",property3 = "",property4 = "",property5 = "";

	/**
	 * Custom label count from LABEL_COUNT_SETTING; above 0 it replaces the bill quantity as the
	 * count given on select-all and shown in each row.
	 */
	private int labelCountSetting = 0;

	/**
	 * Reads the preference when the activity object is constructed, with 0 meaning no custom
	 * count.
	 */
	public MultiLabelPrintForBuyActivity(){
		labelCountSetting = PreferenceUtils.getInt(BaseActivity.suffix
				+ "LABEL_COUNT_SETTING",0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setImmersion();
		initTitleBar();
		initViews();
		// Runs last because handling the detail response clicks selectAllButton, which initViews
		// must already have found and wired.
		initData();
	}

	private void initViews() {
		printButton = (TextView)findViewById(R.id.tvSelect);
		selectAllButton = (TextView)findViewById(R.id.tvSelectAll);
		printButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
	}

	private void initData(){
		// Sets the inherited page size to Integer.MAX_VALUE, the largest int, before any list
		// query runs.
		nowPageSize=Integer.MAX_VALUE;

		isIO = getIntent().getBooleanExtra("IsIO",true);
		busiId = getIntent().getStringExtra("BusiId");
		selectBillStr = getIntent().getStringExtra("selectBillStr");

		try {
			if(isIO){
				ioBusiness.queryIOInDetail("1",busiId);
			}else{
				saleAndStorageBusiness.queryBuyByIdHasCurStoreCount(busiId,"");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initTitleBar() {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("单据商品");
	}

	@Override
	public int getLayout(){
		return R.layout.activity_label_print_for_buy;
	}

	/**
	 * Dispatches on the result's action name. Objects that are not BusinessData and unknown names
	 * are ignored, and any exception inside a branch, such as a missing JSON field, is printed and
	 * stops that branch.
	 */
	@Override
	public void handle(Object o, MessageType messageType) {
		BusinessData busiData;
		try {
			if (o instanceof BusinessData) {
				busiData = (BusinessData) o;

				if("SaleAndStorageBusiness.queryBuyById".equals(busiData
						.getActionName())) {
					detailList = busiData.getData().getJSONObject("Data").getJSONArray("BuyDetails");
					LogUtil.w("MultiLabelPrintForBuyActivity","billData: BuyDetails："+detailList.toString());

					// Each row yields a ProductId and UnitId pair for the sale price request; for
					// buy details the UnitId is read from the ProductUnit field.
					JSONArray prodouctIds = new JSONArray();
					for(int i=0;i<detailList.length();i++){
						JSONObject base = new JSONObject();
						base.put("ProductId",detailList.getJSONObject(i).getString("ProductId"));
						base.put("UnitId", BusiUtil.getValue(detailList.getJSONObject(i),"ProductUnit"));

						// Copies ProductUnit into the row as UnitId, so buy rows carry the same
						// field the IO branch reads and that selection keys and sale price keys
						// are built from.
						detailList.getJSONObject(i).put("UnitId", BusiUtil.getValue(detailList.getJSONObject(i), "ProductUnit"));
						prodouctIds.put(base);
					}

					LogUtil.w("MultiLabelPrintForBuyActivity"," productIds="+prodouctIds.toString());

					// The price request is sent before the list is filled; its result is handled
					// later in the ACT_querySalePriceByProductIds branch and is only read when
					// printing.
					saleAndStorageBusiness.querySalePriceByProductId(prodouctIds);

					// Fills the list from detailList before select-all runs, since toggleSelectAll
					// walks listData.
					this.query();

					// Goes through onClick to toggleSelectAll; with selectedProducts empty this
					// selects every row, but if the bill has no rows both sizes are 0 and the
					// clear branch runs instead.
					selectAllButton.performClick();
				}
				else if("IOBusiness.QueryIOINDetail".equals(busiData
						.getActionName())) {
					// IO detail rows come from Data.DetailList and already carry UnitId, so no
					// field is copied here.
					detailList = busiData.getData().getJSONObject("Data").getJSONArray("DetailList");
					LogUtil.d("MultiLabelPrintForBuyActivity","billData:DetailList："+detailList.toString());

					JSONArray prodouctIds = new JSONArray();
					for(int i=0;i<detailList.length();i++){
						JSONObject base = new JSONObject();
						base.put("ProductId",detailList.getJSONObject(i).getString("ProductId"));
						base.put("UnitId",BusiUtil.getValue(detailList.getJSONObject(i),"UnitId"));
						prodouctIds.put(base);
					}

					LogUtil.d("MultiLabelPrintForBuyActivity"," productIds="+prodouctIds.toString());

					saleAndStorageBusiness.querySalePriceByProductId(prodouctIds);

					this.query();

					selectAllButton.performClick();
				}
				else if("ACT_querySalePriceByProductIds".equals(busiData.getActionName())){
					LogUtil.i("MultiLabelPrintForBuyActivity","ACT_querySalePriceByProductIds:"+busiData.getData().toString());
					// Each price is stored under ProductId + UnitId, for example P1 and U2 under
					// P1U2, matching the selection keys; a later entry with the same key replaces
					// an earlier one.
					JSONArray data = busiData.getData().getJSONArray("Data");
					for(int i=0;i<data.length();i++){
						String productId = data.getJSONObject(i).getString("ProductId");
						String salePrice = data.getJSONObject(i).getString("SalePrice");
						String unitId = data.getJSONObject(i).getString("UnitId");
						salePrices.put(productId + unitId,salePrice);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Wraps detailList as Data together with IsSuccess true in a BusinessData and passes it to
	 * addData before the inherited query runs; with no detail list yet, only the inherited query
	 * runs.
	 */
	@Override
	public void query() {
		if(detailList != null){
			try {
				JSONObject obj = new JSONObject();
				obj.put("Data",detailList);
				obj.put("IsSuccess",true);
				BusinessData busiData = new BusinessData();
				busiData.setData(obj);
				this.addData(busiData,"");
				LogUtil.d("MultiLabelPrintForBuyActivity",busiData.getData().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		super.query();
	}


	/**
	 * Builds a ProductSelectAdapter over the inherited listData.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new ProductSelectAdapter(MultiLabelPrintForBuyActivity.this,
				listData);
	}

	/**
	 * Names the row fields listed for the base list; the code here reads among them ProductId,
	 * UnitId, IOCount, BuyCount, BarCode, ProductCode, PropertyList and SNManage.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add("UnitName");
		listItemKey.add("PTId");
		listItemKey.add("IONCount");
		listItemKey.add("BusiDetailId");
		listItemKey.add("ProductCode");
		listItemKey.add("CurStoreCount");
		listItemKey.add("ProductImg");
		listItemKey.add("RelateHasDetailIOId");
		listItemKey.add("ProductForm");
		listItemKey.add("IOId");
		listItemKey.add("BarCode");
		listItemKey.add("RelateDetailIOId");
		listItemKey.add("ProductId");
		listItemKey.add("BusiType");
		listItemKey.add("IOCount");
		listItemKey.add("BusiId");
		listItemKey.add("WriteBack");
		listItemKey.add("SNManage");
		listItemKey.add("IORemark");
		listItemKey.add("SNList");
		listItemKey.add("Id");
		listItemKey.add("ProductName");
		listItemKey.add("UnitId");
		listItemKey.add("IOYCount");
		listItemKey.add("PropertyList");
		listItemKey.add("IsDecimal");
		listItemKey.add("BuyCount");
		listItemKey.add("ProductUnitName");
		listItemKey.add("ProductSalePrice");
		listItemKey.add("CurCountMobile");
		listItemKey.add("Property1");
		listItemKey.add("Property2");
		listItemKey.add("Property3");
		listItemKey.add("Property4");
		listItemKey.add("Property5");
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to VdsAgent before dispatching by view id; any other id does nothing.
		VdsAgent.onClick(this, v);
		switch (v.getId()){
			case R.id.tvSelect:
				onPrintClick();
				break;
			case R.id.tvSelectAll:
				toggleSelectAll();
				break;
		}
	}

	/**
	 * Clears every selection when all rows are selected; otherwise it adds each unselected row
	 * with a starting count and then re-sums the total for the print button.
	 */
	private void toggleSelectAll(){
		if(listData.size() == selectedProducts.size()){
			// Clearing replaces the map but keeps printCounts, so those counts come back only if a
			// row is reselected through onProductItemClick.
			selectedProducts = new HashMap<String, Map<String, Object>>();
			selectedCount = 0;
			printButton.setText("打印（0）");
			selectAllButton.setText("全选");
			printButton.setClickable(false);
			printButton.setTextColor(ContextCompat.getColor(this, R.color.bottom_bar_top_line));
		}
		else {
			selectAllButton.setText("全不选");
			for (Map<String, Object> itemData : listData) {
				String productId = itemData.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductId).toString();
				String unitId = BusiUtil.getValueFromMap(itemData,"UnitId").toString();
				if (!selectedProducts.containsKey(productId + unitId)) {
					selectedProducts.put(productId + unitId, itemData);
					// A custom label count above 0 takes the place of the bill quantity.
					if(labelCountSetting > 0){
						printCounts.put(productId + unitId, labelCountSetting);
					}
					else{
						// Otherwise the count is the row's IOCount or BuyCount cut to an int and
						// raised to at least 1: 2.7 gives 2 and 0.5 gives 1; a non-numeric value
						// makes Double.parseDouble throw NumberFormatException.
						double count = 0.0;
						if (isIO) {
							LogUtil.i("MultiLabelPrintForBuyActivity","IOCount:"+itemData.get("IOCount").toString());
							count = Double.parseDouble(itemData.get("IOCount").toString());
						} else {
							LogUtil.w("MultiLabelPrintForBuyActivity","BuyCount:"+itemData.get("BuyCount").toString());
							count = Double.parseDouble(itemData.get("BuyCount").toString());
						}
						printCounts.put(productId + unitId, Math.max(1, (int) count));
					}
				}
			}

			printButton.setTextColor(ContextCompat.getColor(this, R.color.form_button_text));
			// Example: two selected keys with counts 2 and 3 give a total of 5 and the label
			// 打印（5）.
			int total = 0;
			for (String key : selectedProducts.keySet()) {
				total += printCounts.get(key);
			}

			printCount = total;
			printButton.setText("打印（" + total + "）");
			if(total > 0){
				printButton.setClickable(true);
				printButton.setTextColor(ContextCompat.getColor(this, R.color.form_button_text));
			}
			else{
				printButton.setClickable(false);
				printButton.setTextColor(ContextCompat.getColor(this, R.color.bottom_bar_top_line));
			}
		}

		// Redraws the rows so their check icons follow selectedProducts.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Refuses with the outOfRange toast when selectedCount exceeds 1000; otherwise it opens the
	 * confirm screen.
	 */
	private void onPrintClick() {
		if (selectedCount > maxPrintCount) {
			AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
			return;
		}
		gotoPrintConfirm();
	}

	/**
	 * Builds one LabelPrintModel per printable selected key, in HashMap key order, and starts
	 * LabelPrintConfirmActivity with them.
	 */
	private void gotoPrintConfirm(){
		ArrayList<LabelPrintModel> printArrayList = new 
				ArrayList<LabelPrintModel>();

		// Selected keys become labels unless their count field last reported empty text, stored
		// as true in editTextEmptyMap. A selected row with no entry there is included.
		for (String keyItem : selectedProducts.keySet()) {
			if (selectedProducts.containsKey(keyItem)) {
				// A selected key without a printCounts entry is skipped.
				if (printCounts.containsKey(keyItem)) {
					if (!Boolean.TRUE.equals(editTextEmptyMap.get(keyItem))) {

						Map<String, Object> itemData = selectedProducts.get(keyItem);
						LabelPrintModel  labelPrintModel = new LabelPrintModel();
						// ProductName, ProductCode, PropertyList and ProductForm must be present;
						// a missing one makes toString throw, which ends the method before the
						// confirm screen starts.
						labelPrintModel.setProductName(itemData.get("ProductName").toString());
						labelPrintModel.setProductCode(itemData.get("ProductCode").toString());

						String productAttr = itemData.get("PropertyList").toString();
						//商品名称带属性
						labelPrintModel.setProductAttr(BusiUtil.formatPropertyList(productAttr, ","));
						//属性分开
						property1 = "";
						property2 = "";
						property3 = "";
						property4 = "";
						property5 = "";
						// PropertyList is split on commas into up to five slots: Red,XL gives
						// property1 Red, property2 XL and empty slots 3 to 5; entries after the
						// fifth are dropped.
						String[] properties = productAttr.split(",");
						if(properties.length >= 1){
							property1 = properties[0];
							if(properties.length >= 2){
								property2 = properties[1];
								if(properties.length >= 3){
									property3 = properties[2];
									if(properties.length >= 4){
										property4 = properties[3];
										if(properties.length >= 5){
											property5 = properties[4];
										}
									}
								}
							}
						}
						labelPrintModel.setProductProperty1(property1);
						labelPrintModel.setProductProperty2(property2);
						labelPrintModel.setProductProperty3(property3);
						labelPrintModel.setProductProperty4(property4);
						labelPrintModel.setProductProperty5(property5);
						try {
							// A missing BarCode leaves the barcode text unset and is only logged.
							labelPrintModel.setBarCodeStr(itemData.get("BarCode").toString());
						}catch (Exception e){
							LogUtil.e("MultiLabelPrintForBuyActivity", e.toString());
						}
						// LABEL_PRINT_FIRST defaults to 1, meaning barcode first; the adapter uses
						// the same setting to show either the barcode or the product code.
						if(PreferenceUtils.getInt(BaseActivity.suffix+"LABEL_PRINT_FIRST",1) == 1){
							labelPrintModel.setPrintBarCodeFirst(true);
						}else{
							labelPrintModel.setPrintBarCodeFirst(false);
						}
						labelPrintModel.setProductForm(itemData.get("ProductForm").toString());
						LogUtil.d("MultiLabelPrintForBuyActivity","attr:"+productAttr);
						String salePrice = null;
						try{
							// Finds the price whose key equals keyItem when case is ignored; with
							// no match salePrice is still null when passed to parseMoneyView.
							for(Map.Entry<String,String> keyValues : salePrices.entrySet()){
								if(keyValues.getKey().toLowerCase().equals(keyItem.toLowerCase())){
									salePrice = keyValues.getValue();
									break;
								}
							}
						}catch (Exception e){
							LogUtil.e("MultiLabelPrintForBuyActivity","salePrice异常:"+e.toString());
							salePrice = "0.00";
						}

						LogUtil.d("MultiLabelPrintForBuyActivity","setSalePrice:"+salePrice);
						labelPrintModel.setSalePrice(StringUtil.parseMoneyView(salePrice,BaseActivity.MoneyDecimalDigits));
						// If UnitName or CurStoreCount is missing, the unit name is retried from
						// ProductUnitName and the product count is left unset.
						try{
							labelPrintModel.setProductUnitName(itemData.get("UnitName").toString());
							labelPrintModel.setProductCount(itemData.get("CurStoreCount").toString());
						}catch (Exception e){
							LogUtil.e("MultiLabelPrintForBuyActivity","无UnitName字段或者无CurStoreCount字段");
							try{
								labelPrintModel.setProductUnitName(itemData.get("ProductUnitName").toString());
							}catch (Exception exp){
								LogUtil.e("MultiLabelPrintForBuyActivity","无ProductUnitName字段");
							}
						}
						// The label count is the printCounts value stored for this key.
						labelPrintModel.setPrintCount(printCounts.get(keyItem));
						printArrayList.add(labelPrintModel);
					}
				}
			}
		}
		
		Intent intent = new Intent();
		intent.setClass(this, LabelPrintConfirmActivity.class);
		Bundle bundle = new Bundle();
		
		// The confirm screen receives printType 1 and the model list under printModelArrayList
		// inside the BUNDLE_LABEL_PRINT bundle; the ArrayList is put in as Serializable.
		intent.putExtra("printType", 1);
		
		bundle.putSerializable("printModelArrayList", printArrayList);
		
		intent.putExtra("BUNDLE_LABEL_PRINT", bundle);
		this.startActivity(intent);
	}
	
	/**
	 * Returns the live map, so the adapter writes straight into the state that gotoPrintConfirm
	 * reads.
	 */
	public Map<String, Boolean> getIsSelectedProductEditTextEmptyMap() {
		return editTextEmptyMap;
	}
	
	/**
	 * Callers pass the combined productId + unitId key here.
	 */
	public boolean hasSelectedProduct(String productId){
		return selectedProducts.containsKey(productId);
	}
	
	/**
	 * Returns the stored count for the key, else LABEL_COUNT_SETTING with default 1 rather than
	 * the constructor's default 0, so a key with no stored count shows 1 when no setting is saved.
	 */
	public int getSelectedProductCount(String productId) {
		if (printCounts.containsKey(productId)) {
			return printCounts.get(productId);
		}

		return PreferenceUtils.getInt(BaseActivity.suffix
				+"LABEL_COUNT_SETTING",1);
				
	}
	
	/**
	 * Stores the count for any key, selected or not, then re-sums counts over selected keys only
	 * into selectedCount and the button label; an emptied field stores 0, which takes that row's
	 * count out of the total.
	 */
	public void setSelectedProductCount(String productId,int count) {
		printCounts.put(productId,count);
		int total = 0;
		for (String key : selectedProducts.keySet()) {
			total += printCounts.get(key);
		}
		selectedCount = total;
		printButton.setText("打印（" + total + "）");
		if(total > 0){
			printButton.setClickable(true);
			printButton.setTextColor(ContextCompat.getColor(this, R.color.form_button_text));
		}
		else{
			printButton.setClickable(false);
			printButton.setTextColor(ContextCompat.getColor(this, R.color.bottom_bar_top_line));
		}
	}

	@Override
	public void setNoData(boolean noData){
		if(noData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles one row's selection; the click is ignored while refreshing or when the position is
	 * past the end of the list.
	 */
	public void onProductItemClick(int position) {
		if(getIsRefreshing()) return;
		if(position >= listData.size()) return;
		Map<String, Object> itemData = listData.get(position);

		String productId = itemData.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductId).toString();
		String unitId = BusiUtil.getValueFromMap(itemData,"UnitId");
		if(selectedProducts.keySet().contains(productId + unitId)){
			selectedProducts.remove(productId + unitId);
		}
		else{
			// A first selection seeds the count from IOCount or BuyCount, raised to 1 when below 1
			// and then cut to an int: 0.4 gives 1 and 3.7 gives 3; an existing count is kept.
			if (!printCounts.containsKey(productId + unitId)) {
				double count = StringUtil.strToDouble(itemData.get(isIO ? "IOCount" : "BuyCount").toString());
				count = count < 1 ? 1 : count;
				printCounts.put(productId + unitId, (int) count);
			}
			
			selectedProducts.put(productId + unitId, itemData);
		}
		
		adapter.notifyDataSetChanged();
		// When every row is selected the select-all text becomes 反选, otherwise 全选.
		if(listData.size() == selectedProducts.size()){
			selectAllButton.setText("反选");
		}
		else {
			selectAllButton.setText("全选");
		}

		int total = 0;
		for (String key : selectedProducts.keySet()) {
			total += printCounts.get(key);
		}
		
		// Only printCount takes this total; selectedCount, which onPrintClick checks, is not
		// changed here.
		printCount = total;
		printButton.setText("打印（" + total + "）");
		if(total > 0){
			printButton.setClickable(true);
			printButton.setTextColor(ContextCompat.getColor(this, R.color.form_button_text));
		}
		else{
			printButton.setClickable(false);
			printButton.setTextColor(ContextCompat.getColor(this, R.color.bottom_bar_top_line));
		}
	}

	
	/**
	 * Row adapter that reads and writes selection and count state through printActivity, the
	 * constructor's activity cast to this class, so it works only inside this activity.
	 */
	private class ProductSelectAdapter extends
			ArrayAdapter<Map<String, Object>> {
		
		public ImageView productImage = null;

		AsyncImageLoader imageLoader = null;
		
		Activity activity = null;
		
		MultiLabelPrintForBuyActivity printActivity = null;
		
		private boolean loaded = false;
		
		private String warehouseId="";
		
		public ProductSelectAdapter(Activity activity,
				List<Map<String, Object>> merchandises) {
			super(activity, 0, merchandises);
			this.activity = activity;
			this.printActivity = (MultiLabelPrintForBuyActivity)activity;
			
			imageLoader = new AsyncImageLoader(activity,isHidePicture);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is not reused, so each
			// row's listeners capture only this position and key.
			Activity activity = (Activity) this.getContext();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_merchandise_select_list,
					null);
			
			final Map<String, Object> listItem = getItem(position);

			final String productId = listItem.get("ProductId").toString();
			final String unitId = BusiUtil.getValueFromMap(listItem,"UnitId");
			final NumberAddMinusInputView countInput = (NumberAddMinusInputView)convertView.findViewById(R.id.NumberAddMinusInputView);
			// With a custom label count the input is capped at 1000, the same value as
			// maxPrintCount; without one no cap is set here.
			if(PreferenceUtils.getInt(BaseActivity.suffix + "LABEL_COUNT_SETTING",0) > 0){
				countInput.setMaxNumber(1000);//标签打印最大值设置
				LogUtil.w("MultiLabelPrintForBuyActivity","当前用户设置为自定义份数，需要加份数限制");
			}else{
				LogUtil.d("MultiLabelPrintForBuyActivity","不能限制最大份数");
			}
			// Each text change writes the empty flag and the count for this row's key back to the
			// activity.
			countInput.setOnTextChangedListener((s,start,before,count) -> {
				onCountChanged(productId,unitId,countInput,s,start,before,count);
			});
			
			//末尾显示 已选标志
			LinearLayout reSelectPrint = (LinearLayout)convertView.findViewById(R.id.reSelectPrint);
			ImageView checkIcon = (ImageView)convertView.findViewById(R.id.check_icon);
			convertView.findViewById(R.id.list_main).setOnClickListener(view ->
					onItemClick(position,view));

			// The check icon and the selected marker follow hasSelectedProduct for this row's key.
			if(printActivity.hasSelectedProduct(productId + unitId)){
				reSelectPrint.setVisibility(View.VISIBLE);
				checkIcon.setImageResource(R.drawable.class_check);
			}else{
				reSelectPrint.setVisibility(View.GONE);
				checkIcon.setImageResource(R.drawable.class_uncheck);
			}
			
			
			TextView productName = (TextView) convertView.findViewById(R.id.productName);
			String productNameStr = BusiUtil.formatProductNameWithPropertyAndForm(BusiUtil.getValueFromMap(listItem,"ProductName"), BusiUtil.getValueFromMap(listItem,"ProductForm"), BusiUtil.getValueFromMap(listItem,"PropertyList"));
			productName.setText(productNameStr);
			String units = "";
			final TextView tvIoCount = (TextView) convertView.findViewById(R.id.tvIoCount);
			TextView refer_price_label = (TextView) convertView.findViewById(R.id.refer_price_label);
			// With IsOpenIO equal to 1 and the bill 进货入库单 the label reads 入库量 and the unit comes
			// from UnitName; other bills read 进货量 with ProductUnitName. With IsOpenIO off the
			// label is 进货量 and units stays empty.
			if(BaseActivity.IsOpenIO == 1){
				units = BusiUtil.getValueFromMap(listItem,"UnitName");
				LogUtil.d("MultiLabelPrintForBuyActivity","selectBillStr:"+selectBillStr);
				if("进货入库单".equals(selectBillStr)){
					refer_price_label.setText("入库量：");
				}else{
					refer_price_label.setText("进货量：");
					units = BusiUtil.getValueFromMap(listItem,"ProductUnitName");
				}
			}else{
				refer_price_label.setText("进货量：");
			}

			// With a unit, IO mode shows IOCount for 进货入库单 and BuyCount for other bills, and
			// non-IO mode shows BuyCount; the quantity is formatted with the user's count decimal
			// digits and the unit is appended.
			if(StringUtil.isStringNotEmpty(units)) {
				if(isIO){
					LogUtil.d("MultiLabelPrintForBuyActivity","IOCount:"+listItem.get("IOCount").toString());
					if("进货入库单".equals(selectBillStr)){
						tvIoCount.setText(
								StringUtil.formatCount(listItem.get("IOCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits())
										+units);
						if(!StringUtil.formatCount(listItem.get("IOCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()).equals(Integer.valueOf(printActivity.getSelectedProductCount(productId + unitId)))){
							countInput.setCount(printActivity.getSelectedProductCount(productId + unitId));
						}else{
							countInput.setCount(StringUtil.formatCount(listItem.get("IOCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
						}
					}else{
						tvIoCount.setText(
								StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits())
										+units);
						if(!StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()).equals(Integer.valueOf(printActivity.getSelectedProductCount(productId + unitId)))){
							countInput.setCount(printActivity.getSelectedProductCount(productId + unitId));
						}else{
							countInput.setCount(StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
						}
					}
					LogUtil.i("MultiLabelPrintForBuyActivity","tvIoCount.setText(IOCount)");
				}else{
					tvIoCount.setText(
							StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits())
									+units);
					if(!StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()).equals(Integer.valueOf(printActivity.getSelectedProductCount(productId + unitId)))){
						countInput.setCount(printActivity.getSelectedProductCount(productId + unitId));
					}else{
						countInput.setCount(StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
					LogUtil.w("MultiLabelPrintForBuyActivity","tvIoCount.setText(BuyCount)");
					
				}
			}else{
				// Without a unit the shown quantity follows isIO alone: IOCount in IO mode,
				// BuyCount otherwise.
				if(isIO){
					tvIoCount.setText(
							StringUtil.formatCount(listItem.get(isIO ? "IOCount" : "BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
					if(!StringUtil.formatCount(listItem.get("IOCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()).equals(Integer.valueOf(printActivity.getSelectedProductCount(productId + unitId)))){
						countInput.setCount(printActivity.getSelectedProductCount(productId + unitId));
					}else{
						countInput.setCount(StringUtil.formatCount(listItem.get("IOCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
					LogUtil.i("MultiLabelPrintForBuyActivity","tvIoCount.setText(IOCount)");
				}else{
					tvIoCount.setText(
							StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
					if(!StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()).equals(Integer.valueOf(printActivity.getSelectedProductCount(productId + unitId)))){
						countInput.setCount(printActivity.getSelectedProductCount(productId + unitId));
					}else{
						countInput.setCount(StringUtil.formatCount(listItem.get("BuyCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
					LogUtil.w("MultiLabelPrintForBuyActivity","tvIoCount.setText(BuyCount)");
				}
			}

			// The counts set above are then overridden, first by a custom setting and last by the
			// stored count, so the input ends on getSelectedProductCount for this key, or empty
			// when that is 0.
			if(labelCountSetting > 0){
				countInput.setCount(labelCountSetting);
			}
			if(printActivity.getSelectedProductCount(productId + unitId) == 0){
				countInput.setCountEmpty();
			}
			else{
				countInput.setCount(printActivity.getSelectedProductCount(productId + unitId));
				countInput.getCount();
			}
			
			
			TextView tvProductCode = (TextView) convertView.findViewById(R.id.tvProductCode);
			String barCode = null;
			try{
				barCode = listItem.get("BarCode").toString();
				LogUtil.d("MultiLabelPrintForBuyActivity","MultiLabelPrintForBuyActivity:BarCode:"+barCode);
			}catch (Exception e){
				LogUtil.e("MultiLabelPrintForBuyActivity","BarCode获取异常" + e.toString());
			}
			// Shows the barcode when there is one and LABEL_PRINT_FIRST is 1, matching the
			// barcode-first flag on the printed label; otherwise it shows the product code.
			if(StringUtil.isStringNotEmpty(barCode) && PreferenceUtils.getInt(BaseActivity.suffix+"LABEL_PRINT_FIRST",1) == 1){
				tvProductCode.setText(barCode);
				LogUtil.w("MultiLabelPrintForBuyActivity", "显示条形码");
			}else{
				tvProductCode.setText(listItem.get("ProductCode").toString());
				LogUtil.w("MultiLabelPrintForBuyActivity", "显示商品编号");
			}
			
			//SN管理
			int snManage = StringUtil.StringToInt(listItem.get("SNManage").toString());
			
			// When pictures are hidden the image area is gone and the SN icon is left as inflated.
			if(isHidePicture){
				convertView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
			}else{
				convertView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
				ImageView productImage = (ImageView) convertView.findViewById(R.id.product_image);
				
				String iconURL = BusiUtil.getValueFromMap(listItem, "ProductImg");
				productImage.setOnClickListener(view -> {
					showProductImage(iconURL,view);
				});
				
				
				// An empty ProductImg skips loading; tapping the image still calls
				// showProductImage with that value.
				if(StringUtil.isStringNotEmpty(iconURL)){
					imageLoader.loadDrawableByPicasso(productImage,iconURL,R.drawable.no_photo);
				}
				ImageView snIcon = (ImageView) convertView.findViewById(R.id.sn_icon);
				
				// The SN icon shows when the inherited isOpenSn is set and SNManage is non-zero.
				if(isOpenSn && snManage != 0){
					snIcon.setVisibility(View.VISIBLE);
				}else{
					snIcon.setVisibility(View.GONE);
				}
			}
			
			return convertView;	
		}

		/**
		 * Empty text marks the key empty and stores count 0, which drops it from the total and
		 * from the printed list. Other text clears the mark and stores the input's count, and a
		 * non-integer string there makes Integer.valueOf throw NumberFormatException.
		 */
		private void onCountChanged(String productId,String unitId,NumberAddMinusInputView countInput,CharSequence s, int start, int before, int count) {
			if (StringUtil.isStringEmpty(s.toString())) {
				printActivity.getIsSelectedProductEditTextEmptyMap().put(productId + unitId,true);
				printActivity.setSelectedProductCount(productId + unitId, 0);
			} else {
				printActivity.getIsSelectedProductEditTextEmptyMap().put(productId + unitId,false);
				printActivity.setSelectedProductCount(productId + unitId, Integer.valueOf(countInput.getCount()));
			}

		}

		private void onItemClick(int position,View view) {
			printActivity.onProductItemClick(position);
		}
		
		/**
		 * Delegates to the static BaseActivity.baseAct.
		 */
		private void showProductImage(String imageUrl,View view){
			BaseActivity.baseAct.showProductImage(imageUrl);
		}
	}


	/**
	 * Closes the shared static printer connection if one is open, clears
	 * LabelPrintConfirmActivity.isConnected and drops the instance, so a later print screen starts
	 * unconnected; the inherited teardown runs after that.
	 */
	@Override
	public void onDestroy() {
		if(PrinterInstance.mPrinter != null) {
			PrinterInstance.mPrinter.closeConnection();
			LabelPrintConfirmActivity.isConnected = false;
			PrinterInstance.mPrinter = null;
			LogUtil.d("MultiLabelPrintForBuyActivity","蓝牙已断开连接");
		}
		super.onDestroy();
	}
}
