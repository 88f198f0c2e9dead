/*
 * Edits one line of a purchase-return bill that is held in PurchasedReturnAddActivity.listData at
 * the index passed as "Position". initViews reads the line's current values from the launching
 * Intent and asks SaleAndStorageBusiness for the product; handle passes the product-detail reply
 * to handleProductDetail, which fills the form, works out the unit ratio and only then binds the
 * text watchers. The price, count, total and tax-rate inputs recompute one another through those
 * watchers, which share the isUpdating flag. saveProduct validates the inputs and writes them back
 * into the same listData entry. For serial-managed products with IsOpenIO == 0, the serial list
 * sets the count and keeps the shared allSnMap in step. Unit, serial and price pickers report back
 * through onActivityResult with request codes 1, 2 and 102.
 */
package com.obbedor.wise.seller.buymodule.buyreturn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.salemodule.sale.SaleAddActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedReturnProductEditActivity extends BaseActivity{
	
	/**
	 * Issues the product query; its reply comes back through handle.
	 */
	SaleAndStorageBusiness business = null;
	String productId = "";
	/**
	 * Id of the chosen price kind; it is sent to the price picker as "SelectedId", replaced by its
	 * result and saved as "PriceType".
	 */
	String priceType = "1";
	/**
	 * Number of main units in the chosen unit; "1" stands for the main unit itself. It is saved as
	 * "UnitRatio" and used by updateStockText to split stock.
	 */
	String unitRatio = "1";//计量单位比例

	/**
	 * Filled from the product detail; while it is empty no image is loaded.
	 */
	String productImageUrl = "";
	
	@SuppressWarnings("unused")
	private String logTag = "PurchasedReturnProductEditActivity";
	
	private TitleBarView titleBarView = null;
	/**
	 * Last accepted values, kept as strings; the watchers compute from these rather than from
	 * every keystroke, so invalid input leaves the previous value in place.
	 */
	private String priceText = "",countText = "",taxRateText = "",taxAmtText = "";
	/**
	 * Bounds on the return count: noReturnCount is the not-yet-returned amount, alreadyIOCount the
	 * amount already stocked in, alreadyReturnCount the amount already returned.
	 */
	private double noReturnCount = 0, alreadyIOCount = 0, alreadyReturnCount = 0;
	/**
	 * Product stock in main units, formatted for isDecimal; updateStockText re-expresses it in the
	 * chosen unit.
	 */
	private String stockCountStr = "";
	/**
	 * Index of the edited entry in PurchasedReturnAddActivity.listData; save and delete both
	 * address the entry through it.
	 */
	private int position = 0;
	
	private DropDownView unitNameDropDown = null;
	private FormEditText priceInput = null;
	private EditText countInput = null;
	private FormEditText totalAmtInput = null;
	private FormEditText taxRateInput = null;
	private FormEditText taxAmtInput = null;

	/**
	 * The watchers set text on one another's fields; while this is true every watcher skips its
	 * body, so one edit never cascades back into itself.
	 */
	private boolean isUpdating = false;//是否正在更新，防止递归
	/**
	 * 0 means the product has no serial management; any other value comes from the product detail
	 * and, together with isOpenSn and IsOpenIO == 0, switches the page into serial mode.
	 */
	private int snManageType = 0;//标识当前商品是否启用串号管理
	private Button shortButton = null;
	private Button plusButton = null;
	private Button mustAddSnButton = null;
	/**
	 * saveProduct writes nothing unless this equals WiseActions.BuyReturnAdd_Action.
	 */
	private String actionType = "";
	private String unitId = "";
	private String unitName = "";
	private String isDecimal = "";
	private String mainUnitName = "";
	private String warehouseId = "";
	private String warehouseName = "";
	private String branchName = "";
	/**
	 * Current serial selection; in serial mode the return count equals its length.
	 */
	private JSONArray snList = null;
	@SuppressWarnings("unused")
	private double amountValue = 0;
	/**
	 * Snapshot of the serials the page opened with. removeSnsNotInList and removeSnsInList compare
	 * it with snList, and both do nothing while it is null.
	 */
	private JSONArray snListCopy = null;
	private String returnRemark = "";
	private FormRemarkEditText remarkEdit = null;
	/**
	 * Set by refreshButtonStates; the plus and minus handlers act only while their flag is true.
	 */
	private boolean canIncrease = true;
	private boolean canDecrease = true;
	private TextView stockCountView = null;
	private TextView costPriceView = null;
	
	/**
	 * Unit list passed in by the caller; when it stays empty, handleProductDetail falls back to
	 * the product's own "UnitList".
	 */
	private JSONArray unitList = new JSONArray();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.purchased_return_product_edit);
			
			initViews();
	}
	

	
	private void initViews(){
		// The cost-price row is shown only to users who hold the Perm_JHPrice permission.
		if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
			findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		}
		business = new SaleAndStorageBusiness(this);
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		
		// Each value is read from the launching Intent; taxAmtText is read a little further down,
		// after the default for the tax rate has been set.
		productId = getIntent().getStringExtra("ProductId");
		countText = getIntent().getStringExtra("ReturnCount");
		priceText = getIntent().getStringExtra("ReturnPrice");
		taxRateText = getIntent().getStringExtra("TaxRate");
		position = getIntent().getIntExtra("Position", 0);
		actionType = getIntent().getStringExtra("ActionType");
		if(getIntent().hasExtra("ReturnRemark")){//输入页面传递的退货备注
			returnRemark = getIntent().getStringExtra("ReturnRemark");
		}
		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
		remarkEdit.setMaxLength(100);
		if(BusiUtil.getProductType() == 2)
			remarkEdit.setVisibility(View.GONE);
		// If "UnitList" does not parse, unitList stays an empty array and the product's own units
		// are used later.
		if(getIntent().hasExtra("UnitList"))
		{
			try {
				unitList = new JSONArray(getIntent().getStringExtra("UnitList"));
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
		
		// With no "NoReturnCount" extra the limit becomes Double.MAX_VALUE, so this bound never
		// blocks a save or the plus button.
		if(getIntent().hasExtra("NoReturnCount"))
			noReturnCount = StringUtil.strToDouble(getIntent().getStringExtra("NoReturnCount"));
		else
			noReturnCount = Double.MAX_VALUE;

		// alreadyReturnCount is read as a double extra, not a string. Without "AlreadyIOCount" it
		// stays 0 and alreadyIOCount copies noReturnCount, so the stocked-in check on save matches
		// the not-returned check.
		if(getIntent().hasExtra("AlreadyIOCount")){
			alreadyIOCount = StringUtil.strToDouble(getIntent().getStringExtra("AlreadyIOCount"));
			alreadyReturnCount = getIntent().getDoubleExtra("AlreadyReturnCount",0.0);
		}else {
			alreadyIOCount = noReturnCount;
		}
		
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		branchName = getIntent().getStringExtra("BranchName");
		priceType = getIntent().getStringExtra("PriceType");
		// Three cases: if "SNList" is present and non-empty it is parsed and copied into
		// snListCopy; if it is present but empty both stay null; if it is absent snList becomes an
		// empty array and snListCopy stays null.
		if(getIntent().hasExtra("SNList")){//输入页面传递的串号
			try {
				if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
					snList = new JSONArray(getIntent().getStringExtra("SNList"));
				if(snList != null){
					snListCopy = new JSONArray();
					for(int i = 0; i < snList.length(); i ++)
						snListCopy.put(snList.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			snList = new JSONArray();
		}

		// An empty rate becomes "0", so every tax computation yields 0 until a rate is entered.
		if(StringUtil.isStringEmpty(taxRateText))
			taxRateText = "0";
		taxAmtText = getIntent().getStringExtra("TaxAmt");
		
		unitNameDropDown = (DropDownView) findViewById(R.id.unitName);
		priceInput = (FormEditText) findViewById(R.id.price);
		priceInput.initLabel((float)1.5);
		countInput = (EditText) findViewById(R.id.count);
		totalAmtInput = (FormEditText) findViewById(R.id.totalAmt);
		taxRateInput = (FormEditText) findViewById(R.id.taxRate);
		taxAmtInput = (FormEditText) findViewById(R.id.taxAmt);
		shortButton = (Button)findViewById(R.id.short_btn);
		plusButton = (Button)findViewById(R.id.plus_btn);
		mustAddSnButton = (Button)findViewById(R.id.must_add_sn_btn);

		// The tax-rate row is shown only when purchase tax rate is switched on; saveProduct checks
		// the rate under the same condition.
		if(1 == isOpenPurchaseTaxRate){
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
		
		try {
			// The rest of the form, including the text watchers, is filled only when this query's
			// reply reaches handle.
			business.queryMerchandiseById(warehouseId,productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		titleBarView.setTitle("退货商品");
		((TextView)findViewById(R.id.title)).setText("退货信息");
		
		titleBarView.setBtnRightFirst(R.drawable.title_finish_btn, this::onSaveClick, "保存");
		findViewById(R.id.delete_product).setOnClickListener(this::onDeleteClick);

		String contactName = getIntent().getStringExtra("ContactName");

		LinearLayout btnLL = ((LinearLayout)findViewById(R.id.btn));
		btnLL.setVisibility(View.VISIBLE);

		// The contact name is captured once here and handed to the price picker on every tap.
		btnLL.setOnClickListener(v -> onPriceSelectClick(contactName,v));

		findViewById(R.id.product_image).setOnClickListener(this::onProductImageClick);
	}

	private void onSaveClick(View v) {
		saveProduct();
	}

	private void onDeleteClick(View v) {
		confirm("确认要从进货退货单中删除该商品吗?", this::confirmDelete);
	}

	private void confirmDelete(DialogInterface dialog, int which) {
		// Serial bookkeeping runs only in serial mode, under the same three-part condition used in
		// saveProduct and handleProductDetail.
		if(isOpenSn && snManageType != 0 && IsOpenIO == 0){
			removeSnsInList();
		}

		// The entry is removed by index before the page finishes, so the bill list no longer
		// contains this product.
		PurchasedReturnAddActivity.listData.remove(position);
		baseAct.finish();
	}

	/**
	 * Opens the price picker with request code 102; onActivityResult applies its answer only when
	 * the result code is 3.
	 */
	private void onPriceSelectClick(String contactName, View v) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.PriceSelect_Action);
		intent.putExtra("Type", "3");
		intent.putExtra("ContactName", contactName);
		intent.putExtra("ProductUnit", unitId);
		intent.putExtra("ProductId",productId);
		intent.putExtra("SelectedId",priceType);
		intent.putExtra("Price",priceInput.getText().toString());
		startActivityForResult(intent, 102);
	}

	private void onProductImageClick(View v) {
		showProductImage(productImageUrl);
	}
	
	/**
	 * The order is: copy the inputs into the text fields, validate the required values, check the
	 * count limits, then write every field into the listData entry and finish.
	 */
	private void saveProduct(){
		try {
			if(actionType.equals(WiseActions.BuyReturnAdd_Action)){
				JSONArray validatorArr = new JSONArray();
				priceText = priceInput.getText().toString();
				countText = countInput.getText().toString();
				taxRateText = taxRateInput.getText().toString();
				taxAmtText = taxAmtInput.getText();
				returnRemark = remarkEdit.getText().toString();
				
					// Each entry gives Validator.validatorData a tip label, a must-input flag, a
					// value and a type code; the call returns CanExecute and, on failure,
					// ErrorMsg.
					validatorArr.put(new JSONObject().put(Validator.Param_Tip, "单价")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value, priceText)
							.put(Validator.Param_Type, 4));
					validatorArr.put(new JSONObject().put(Validator.Param_Tip, "数量")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value, countText)
							.put(Validator.Param_Type, 16));
					validatorArr.put(new JSONObject().put(Validator.Param_Tip, "总金额")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value, totalAmtInput.getText())
							.put(Validator.Param_Type, 4));
					//			不开启税率不需要验证
					if(1 == isOpenPurchaseTaxRate){
						validatorArr.put(new JSONObject().put(Validator.Param_Tip, "税率")
								.put(Validator.Param_MustInput, true)
								.put(Validator.Param_Value, taxRateText)
								.put(Validator.Param_Type, 15));
					}
					JSONObject checkResult = Validator.validatorData(validatorArr);
					if(!checkResult.getBoolean(Validator.Param_CanExecute))
					{
						alert(checkResult.getString(Validator.Param_ErrorMsg));
						return;
					}

					// Three count limits follow. For example, with noReturnCount 5, alreadyIOCount
					// 4 and alreadyReturnCount 1, a count of 3.5 passes the first two checks but
					// fails the third, because 3.5 > 4 - 1.
					if(StringUtil.strToDouble(countText) <= 0){
						alert("退货数量必须大于0。");
						return;
					}
					if(StringUtil.strToDouble(countText) > noReturnCount){
						alert("退货数量不能大于未退货数量。");
						return;
					}
					if(StringUtil.strToDouble(countText) > DoubleUtil.sub(alreadyIOCount, alreadyReturnCount)){
						alert("退货数量不能大于已入库数量。");
						return;
					}
					// An isDecimal value of "0" means the unit takes only whole counts.
					if("0".equals(isDecimal) && !CommonUtil.checkInt(countText))
					{
						alert("单位为 "+unitName+" 时，商品数量不能为小数。");
						return;
					}

					PurchasedReturnAddActivity.listData.get(position).put("TaxRate",taxRateText);
					PurchasedReturnAddActivity.listData.get(position).put("TaxAmt",taxAmtText);
					//带税价
					PurchasedReturnAddActivity.listData.get(position).put("AfterTaxAmt",StringUtil.strToDouble(""+(StringUtil.strToDouble(totalAmtInput.getText()) + StringUtil.strToDouble(taxAmtText))));

					PurchasedReturnAddActivity.listData.get(position).put("ProductUnitName", unitName);
					PurchasedReturnAddActivity.listData.get(position).put("ProductUnit", unitId);
					PurchasedReturnAddActivity.listData.get(position).put("IsDecimal", isDecimal);
					PurchasedReturnAddActivity.listData.get(position).put("ReturnAmt", totalAmtInput.getText());
					PurchasedReturnAddActivity.listData.get(position).put("ReturnPrice", priceText);
					PurchasedReturnAddActivity.listData.get(position).put("ReturnCount", countText);

					PurchasedReturnAddActivity.listData.get(position).put("PriceType",priceType);
					PurchasedReturnAddActivity.listData.get(position).put("UnitRatio",unitRatio);
					PurchasedReturnAddActivity.listData.get(position).put("ReturnRemark", returnRemark);

					// In serial mode the saved count is replaced by the number of selected
					// serials. Serials dropped since opening are then removed from allSnMap, and
					// the current ones are added.
					if(isOpenSn && snManageType != 0 && IsOpenIO == 0){
						PurchasedReturnAddActivity.listData.get(position).put("SNList", snList);
						PurchasedReturnAddActivity.listData.get(position).put("ReturnCount", snList.length()+"");
						removeSnsNotInList();
						addSnToAllSnMap(snList);
					}
				// finish is reached only after a successful save under BuyReturnAdd_Action; with
				// any other action type the page stays open.
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 点击保存按钮时执行的移除多余的串号。
	 * 当编辑从列表某一行出来，修改了串号时，运行到此方法
	 * */
	private void removeSnsNotInList(){
		// For each serial in the opening snapshot, it searches snList by SerialId and removes the
		// serial from allSnMap only if no match is found. For example, snapshot A,B and current
		// B,C remove only A. A null snList removes every serial in the snapshot.
		if(snListCopy != null){
			for(int i=0;i< snListCopy.length();i++){
				try {
					String snStr = snListCopy.getJSONObject(i).getString("SerialId");
					//以下对老串号进行判定，若是老串号在最新选择的串号中不存在，则从全局串号中移除
					boolean removeSn = true;
					if(snList != null){
						for(int j=0;j<snList.length();j++){
							String curSnStr = snList.getJSONObject(j).getString("SerialId");
							if(curSnStr.equals(snStr)){//老串号仍在新串号中,则不从全局串号中移除
								removeSn = false;
								break;
							}
						}
					}
					if(removeSn)
					{
						SaleAddActivity.removeSnFromAllSnMap(productId,snStr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 删除这一行之后，把该商品涉及到的串号从allSnMap中删除
	 * */
	private void removeSnsInList(){
		// Removes from allSnMap only those snapshot serials whose SerialId still appears in
		// snList. With no snapshot, or a null snList, nothing is removed.
		if(snListCopy != null){
			for(int i=0;i< snListCopy.length();i++){
				try {
					String snStr = snListCopy.getJSONObject(i).getString("SerialId");
					boolean removeSn = false;
					if(snList != null){
						for(int j=0;j<snList.length();j++){
							String curSnStr = snList.getJSONObject(j).getString("SerialId");
							if(curSnStr.equals(snStr)){
								removeSn = true;
								break;
							}
						}
					}
					if(removeSn)
					{
						SaleAddActivity.removeSnFromAllSnMap(productId,snStr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	/**
	 * 输入页面传入的串号对象应该在所有选中串号的集合中包含
	 * */
	private void addSnToAllSnMap(JSONArray snList)
	{
		// Returns without change when there is nothing to add or allSnMap is null. Otherwise it
		// appends to the product's existing list or creates a new one; an entry that is not a JSON
		// object is skipped.
		if(snList == null || snList.length() == 0 || allSnMap == null)
			return;
			
		if(allSnMap.containsKey(productId)){
			List<JSONObject> listSerialNums = allSnMap.get(productId);
			for(int i=0;i< snList.length();i++){
				try {
					listSerialNums.add(snList.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, listSerialNums);
		}else{
			List<JSONObject> listSerialNums = new ArrayList<JSONObject>();
			for(int i=0;i< snList.length();i++){
				try {
					listSerialNums.add(snList.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, listSerialNums);
		}
		
	}
	
	/**
	 * A failed reply of any kind is shown as a dialog. Of the successful replies, only the product
	 * query is acted on; all others are ignored.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof BusinessData){
				BusinessData busiData = (BusinessData)data;
				if(!busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}else{
					if("ACT_QueryMerchandiseById".equals(busiData.getActionName()))
						handleProductDetail(busiData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recomputes both button states from the current count. Minus is off at counts of 1 or less.
	 * Plus is on only while at least 1 more stays under both noReturnCount and alreadyIOCount:
	 * with 5 and 3, a count of 2 leaves 3 and 1, so plus is on, but at 3 it turns off.
	 */
	private void refreshButtonStates()
	{
		double count = StringUtil.strToDouble(countInput.getText().toString());
//		可用数量
		double canReturnCount = StringUtil.sub(noReturnCount,count);
		double alreadyBackCount = StringUtil.sub(alreadyIOCount,count);

		if(count <= 1)
		{
			shortButton.setBackgroundResource(R.drawable.short_btn_false);
			canDecrease = false;
		}
		else
		{
			canDecrease = true;
			shortButton.setBackgroundResource(R.drawable.short_btn_true);
		}
		if(canReturnCount >= 1 && alreadyBackCount >= 1){
			plusButton.setBackgroundResource(R.drawable.plus_btn_true);
			canIncrease = true;
		}else{
			plusButton.setBackgroundResource(R.drawable.plus_btn_false);
			canIncrease = false;
		}
	}
	
	/**
	 * Product fields are read from the "Data" object of the reply; a missing required key throws,
	 * and the rest of the form is then left unfilled.
	 */
	private void handleProductDetail(BusinessData data) {
		try {
			JSONObject dataStr = data.getData().getJSONObject("Data");
			if(dataStr.has(PurchasedModifyDataAdapter.PARAM_SNManage)){
				snManageType = dataStr.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);
			}
			
			if(snManageType != 0 && isOpenSn){
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			
			// In serial mode the count can't be typed or stepped; it changes only through the
			// serial picker opened by mustAddSnButton.
			if(snManageType != 0 && isOpenSn && IsOpenIO == 0){
				shortButton.setVisibility(View.GONE);
				plusButton.setVisibility(View.GONE);
				mustAddSnButton.setVisibility(View.VISIBLE);
				countInput.setEnabled(false);
				mustAddSnButton.setOnClickListener(this::onSelectSnClick);
			}else{
				shortButton.setVisibility(View.VISIBLE);
				plusButton.setVisibility(View.VISIBLE);
				mustAddSnButton.setVisibility(View.GONE);
				countInput.setEnabled(true);
				shortButton.setOnClickListener(this::onMinusClick);
				plusButton.setOnClickListener(this::onPlusClick);

			}
			
			stockCountView = ((TextView)findViewById(R.id.product_stockCount));


			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				((TextView)findViewById(R.id.tv_stock_count)).setText("可用库存：");
			}

			costPriceView = ((TextView)findViewById(R.id.cost_price));
			
			// The remark text passed in by the caller is restored here.
			remarkEdit.setText(returnRemark);
			
			String productName = dataStr.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
			((TextView)findViewById(R.id.product_name)).setText(productName);
			
			String productForm = dataStr.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
			((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
			
			if(BusiUtil.getProductType() == 2)
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			else{
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				String propertyStr = "";
				
				if(dataStr.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
					propertyStr = BusiUtil.formatPropertyList(dataStr.getString(PurchasedModifyDataAdapter.PARAM_PropertyList));
				
				((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(propertyStr));
			}
			
			// The stock string is in main units and is formatted with the user's count decimal
			// digits.
			stockCountStr = StringUtil.getCountByUnit(dataStr.getString(PurchasedModifyDataAdapter.PARAM_StockCount),
					isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			
			String mainUnitPrice = "";
			String mainUnitId = "";

			JSONArray unitListTmp;
			if(null != unitList && unitList.length()>0)
				unitListTmp = unitList;
			else unitListTmp = dataStr.getJSONArray("UnitList");

			//查找主计量单位
			for(int i=0,length = unitListTmp.length();i<length;i++)
			{
				if(unitListTmp.getJSONObject(i).getInt("IsMainUnit") == 1)
				{
					mainUnitName = unitListTmp.getJSONObject(i).getString("UnitName");
					mainUnitId = unitListTmp.getJSONObject(i).getString("UnitId");
					mainUnitPrice  = unitListTmp.getJSONObject(i).getString("BuyPrice");
					break;
				}
			}


			//根据配置的计量单位重置单位说明
			for(int i=0,length = unitListTmp.length();i<length;i++){
				if(unitListTmp.getJSONObject(i).getString("UnitId").toLowerCase().equals(unitId.toLowerCase())){
					if(unitListTmp.getJSONObject(i).getInt("IsMainUnit") == 0) {
						unitRatio = unitListTmp.getJSONObject(i).getString("UnitRatio");
						updateStockText(unitRatio, unitName);
						costPriceView.setText(StringUtil.parseMoneySplitView(unitListTmp.getJSONObject(i).getString("BuyPrice"),
								BaseActivity.MoneyDecimalDigits)
								+ "/" + unitName);
						break;
					}
				}
			}

			//当前单位为主计量单位时，按主计量单位显示库存和进货价
			if(mainUnitId.toLowerCase().equals(unitId.toLowerCase())){
				stockCountView.setText(stockCountStr + "" + mainUnitName);
				costPriceView.setText(StringUtil.parseMoneySplitView(mainUnitPrice,BaseActivity.MoneyDecimalDigits)+"/"+mainUnitName);
			}

			unitNameDropDown.setText(unitName);
			// The unit can be changed only when there is more than one unit and the line is not
			// tied to a purchase detail (no "BuyDetailId"); otherwise tapping the drop-down does
			// nothing.
			if(unitListTmp.length() > 1 && !StringUtil.isStringNotEmpty(getIntent().getStringExtra("BuyDetailId")))
			{
				unitNameDropDown.setOnClickListener((v) -> {
					onUnitClick(unitListTmp,v);
				});
			}else{
				unitNameDropDown.setDisable(false);
				unitNameDropDown.setOnClickListener(null);
			}

			// The inputs are filled before bindTextWatchers runs, so these setText calls trigger
			// no recomputation. The total is count times price, for example 3 * 12.5 = 37.50.
			priceInput.setText(StringUtil.parseMoneyEdit(priceText,BaseActivity.MoneyDecimalDigits));
			countInput.setText(StringUtil.getCountByUnit(countText,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
			totalAmtInput.setText(StringUtil.parseMoneyEdit("" +
					(StringUtil.strToDouble(countText) * StringUtil.strToDouble(priceText)),BaseActivity.MoneyDecimalDigits));

			taxRateInput.setText(taxRateText);
			taxAmtInput.setText(StringUtil.parseMoneyEdit(taxAmtText,BaseActivity.MoneyDecimalDigits));
			
			if(dataStr.has(PurchasedModifyDataAdapter.PARAM_ProductImg))
				productImageUrl = dataStr.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
			
			ImageView productImgView = (ImageView)findViewById(R.id.product_image);
			if(StringUtil.isStringNotEmpty(productImageUrl)){
				AsyncImageLoader loader = new AsyncImageLoader(this,isHidePicture);
				loader.loadDrawableByPicasso(productImgView, productImageUrl,R.drawable.no_photo);
			}

			// The buttons are refreshed once here, because the count watcher that normally does it
			// is not bound yet.
			refreshButtonStates();
			
			bindTextWatchers();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the serial picker with request code 2 and passes the current selection plus filterSn's
	 * other-selected serials. "BuyDetailId" is added only when the return is linked to a purchase.
	 */
	private void onSelectSnClick(View v) {
		Intent it = new Intent();
		it.setAction(WiseActions.SelectSn_Action);
		it.putExtra("ProductId",productId);
		it.putExtra("classType", "addBuyReturn");
		it.putExtra("WarehouseId", warehouseId);
		if(snList != null)
			it.putExtra("SNList", snList.toString());
		if(PurchasedReturnAddActivity.relateBuy){
			it.putExtra("BuyDetailId",getIntent()
					.getStringExtra("BuyDetailId"));//关联采购增加此参数
		}
		JSONArray otherSelectedSn = filterSn(productId, snList);
		if(otherSelectedSn != null)
			it.putExtra("OtherSelectedSn",otherSelectedSn.toString());
		startActivityForResult(it, 2);
	}

	/**
	 * Steps down by 1 only above 1. A count containing '.' is parsed as a double and reformatted
	 * ("2.5" gives "1.5"); any other count is parsed as an int. Empty input, or any parse failure,
	 * sets "0".
	 */
	private void onMinusClick(View v) {

		if(canDecrease){
			String countStr = countInput.getText().toString();
			try{
				if(StringUtil.isStringEmpty(countStr))
					countInput.setText("0");
				else {
					if(StringUtil.strToDouble(countStr) > 1){
						if(countStr.indexOf(".") > -1){
							countInput.setText(StringUtil.formatCount((Double.parseDouble(countStr ) - 1),
									UserLoginInfo.getInstances().getCountDecimalDigits()));
						}else
							countInput.setText((Integer.parseInt(countStr) - 1) + "");
					}
				}
			}catch(Exception e){
				countInput.setText("0");
			}
			refreshButtonStates();
		}
	
	}

	/**
	 * Adds 1, for example "3" becomes "4" and "2.5" becomes "3.5". Empty input, or a count that
	 * Integer.parseInt rejects, sets "1". The new text fires the count watcher, which recomputes
	 * total and tax.
	 */
	private void onPlusClick(View v) {
		if(canIncrease){
			String countStr = countInput.getText().toString();
			try{
				if(StringUtil.isStringEmpty(countStr))
					countInput.setText("1");
				else{
					if(countStr.indexOf(".") > -1){
						countInput.setText(StringUtil.formatCount((Double.parseDouble(countStr ) + 1),
								UserLoginInfo.getInstances().getCountDecimalDigits()));
					}else{
						countInput.setText((Integer.parseInt(countStr) + 1) + "");
					}
				}
			}catch(Exception e){
				countInput.setText("1");
			}
			refreshButtonStates();
		}
	}

	/**
	 * Opens the unit picker with request code 1, marking the current unit as the selection.
	 */
	private void onUnitClick(JSONArray unitListTmp, View v) {
		Intent it = new Intent();
		it.setAction(WiseActions.BillProductUnitSelect_Action);
		it.putExtra("UnitList", unitListTmp.toString());
		it.putExtra("UnitId", unitId);
		startActivityForResult(it, 1);
	}

	/**
	 * Splits main-unit stock into whole chosen units plus a remainder in main units. With stock 25
	 * and ratio 12, the whole part is (int)(25/12) = 2 and the remainder is 25 - 24 = 1, so both
	 * parts are shown; with no remainder only the whole part is shown. A ratio of 0 skips the
	 * division.
	 */
	private void updateStockText(String unitRatio,String unitName)
	{
		double unitRatioDouble = StringUtil.strToDouble(unitRatio);
		double currentCountIntDouble = StringUtil.strToDouble(stockCountStr);
		double currentCount = StringUtil.strToDouble(stockCountStr);

		currentCountIntDouble = unitRatioDouble != 0 ? ((int) (currentCountIntDouble / unitRatioDouble))
				: ((int) currentCountIntDouble);
		currentCount = currentCount - unitRatioDouble * currentCountIntDouble;
		if (0 < currentCount) {
			stockCountView.setText(StringUtil.getCountByUnit(currentCountIntDouble, isDecimal,
					UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName
					+
					StringUtil.getCountByUnit(currentCount, isDecimal,
							UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnitName);
		} else {
			stockCountView.setText(StringUtil.getCountByUnit(currentCountIntDouble, isDecimal,
					UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName);
		}
	}

	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	/**
	 * Null data is ignored for every request. Request codes 1 and 2 do not check the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			if(1 == requestCode){//选择单位之后的处理
				unitId = data.getStringExtra("UnitId");
				unitName = data.getStringExtra("UnitName");
				isDecimal = data.getStringExtra("IsDecimal");
				// The suggested price prefers "NearPrice" over "BuyPrice". It reaches the price
				// input only with Perm_JHPrice, and that setText fires the price watcher, which
				// recomputes total and tax.
				String buyPrice = data.hasExtra("NearPrice") ?
						data.getStringExtra("NearPrice") :
						data.getStringExtra("BuyPrice");
				String costPrice = data.getStringExtra("BuyPrice");
				if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
					priceInput.setText(StringUtil.parseMoneyEdit(buyPrice,BaseActivity.MoneyDecimalDigits));
				}
				unitNameDropDown.setText(unitName, true);
				costPriceView.setText(StringUtil.parseMoneySplitView(costPrice,BaseActivity.MoneyDecimalDigits)+"/"+unitName);
				
				// A non-main unit takes its ratio and the split stock text; the main unit resets
				// the ratio to "1" and shows the unsplit stock.
				if(!"1".equals(data.getStringExtra("IsMainUnit"))){
					unitRatio = data.getStringExtra("UnitRatio");
					updateStockText(unitRatio,unitName);
					
				}else{
					unitRatio = "1";
					stockCountView.setText(stockCountStr + unitName);
				}
			}else if(requestCode == 2){
				if(data != null && data.hasExtra("SNList")){
					String snStr = data.getStringExtra("SNList");
					try {
						// If the returned list does not parse, snList keeps its previous value.
						// The count is then set to the list length, which fires the count watcher.
						snList = new JSONArray(snStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(snList != null)
						countInput.setText(snList.length() + "");
				}
			}
			else if(requestCode == 102 && resultCode == 3){//价格选择之后的页面回执
				// Only result code 3 is accepted. The local priceInput refers to the same view as
				// the field.
				priceType = data.getStringExtra("SelectedId");
				String priceStr = data.getStringExtra("Price");
				FormEditText priceInput = (FormEditText)findViewById(R.id.price);
				priceInput.setText(priceStr);
			}
		}
		
	}
	
	/**
	 * 绑定各个文本输入框的联动效果,单价修改,导致总金额和税额的变化;
	 * 数量的修改也是同 单价一样的
	 * 总金额修改,单价和税额响应变化
	 * 税率修改，税额响应变化
	 * */
	private void bindTextWatchers(){
		
		// Recomputes total = count * price and tax = total * rate / 100, using the stored
		// countText and taxRateText. For example, 4 * 2.5 = 10.00, and at 13% the tax is 1.30. An
		// empty price changes nothing, and an invalid one shows a toast while the old priceText is
		// still used.
		priceInput.setOnTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdating){
					isUpdating = true;
					if(StringUtil.isStringEmpty(priceInput.getText()))
					{
						isUpdating = false;
						return;
					}
					
					if(!StringUtil.isInputNumberAllowNegative(priceInput.getText()))
					{
						AndroidUtil.showToastMessage(PurchasedReturnProductEditActivity.this, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", 1);
					}else{
					priceText = priceInput.getText();
					}
					if(StringUtil.isStringNotEmpty(countText))
					{
						double amt = StringUtil.strToDouble(countText) * StringUtil.strToDouble(priceText);
						totalAmtInput.setText(StringUtil.parseMoneyEdit(""+amt,BaseActivity.MoneyDecimalDigits));
						taxAmtInput.setText(StringUtil.parseMoneyEdit(""+amt*StringUtil.strToDouble(taxRateText)/100,BaseActivity.MoneyDecimalDigits));
					}else{
						totalAmtInput.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
						taxAmtInput.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
					}
					
					isUpdating = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
		countInput.addTextChangedListener(new TextWatcher() {
			// Holds the text from before each change, so the watcher can put it back when a
			// decimal point is typed for a whole-count unit.
			String previousText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdating){
					isUpdating = true;

					if(isDecimal.equals("0") && s.toString().contains("."))
					{
						countInput.setText(previousText);
						//光标定位
						Selection.setSelection(countInput.getText(), countInput.getText().toString().length());
						AndroidUtil.showToastMessage(baseAct,"单位为 "+unitName+" 时，商品数量不能为小数。",1);
						isUpdating = false;
						return;
					}

					if(StringUtil.isStringEmpty(countInput.getText().toString()))
					{
						isUpdating = false;
						return;
					}

					// Input with more decimal digits than the setting allows is cut back to the
					// allowed digits, and the cursor is moved to the end. countText is not updated
					// in this branch.
					if(StringUtil.isCountDecimalDigitsOverSetting(countInput.getText().toString(),
							UserLoginInfo.getInstances().getCountDecimalDigits()))
					{
						String countStr = countInput.getText().toString();
						alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，" +
								"无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");

						countInput.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countStr,
								UserLoginInfo.getInstances().getCountDecimalDigits()));
						Selection.setSelection(countInput.getText(), countInput.getText().toString().length());
					}
					else if(!StringUtil.isInputNumberAllowNegative(countInput.getText().toString()))
					{
						AndroidUtil.showToastMessage(PurchasedReturnProductEditActivity.this, "请输入正确的数量，如2.00或2，" +
								"必须小于10亿（不含）", 1);
					}else{
						countText = countInput.getText().toString();
					}
					// The price is read fresh from its input, because while isUpdating was set the
					// price watcher may not have stored it.
					priceText = priceInput.getText();
					if(StringUtil.isStringNotEmpty(priceText))
					{
						double amt = StringUtil.strToDouble(countText) * StringUtil.strToDouble(priceText);
						totalAmtInput.setText(StringUtil.parseMoneyEdit(""+amt,BaseActivity.MoneyDecimalDigits));
						taxAmtInput.setText(StringUtil.parseMoneyEdit(""+amt*StringUtil.strToDouble(taxRateText)/100,BaseActivity.MoneyDecimalDigits));
					}else{
						totalAmtInput.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
						taxAmtInput.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
					}

					isUpdating = false;
				}
				// Runs on every count change, even while another watcher holds isUpdating, so the
				// plus and minus buttons always follow the count.
				refreshButtonStates();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				this.previousText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		
		// Works backwards from the total: price = total / count and tax = total * rate / 100. For
		// example, a total of 30 with a count of 4 gives a price of 7.50. A count that is empty or
		// 0 sets price and tax to 0.00 instead of dividing.
		totalAmtInput.setOnTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdating){
					isUpdating = true;
					String totalAmt = "0";
					if(StringUtil.isStringEmpty(totalAmtInput.getText().toString()))
					{
						isUpdating = false;
						return;
					}
					
					if(!StringUtil.isInputNumberAllowNegative(totalAmtInput.getText().toString()))
					{
						// Because isUpdating is set, this reset fires no watcher, and totalAmt
						// stays "0" for the computation below.
						totalAmtInput.setText("0");
					}else{
						totalAmt = totalAmtInput.getText().toString();
					}
					
					if(StringUtil.isStringNotEmpty(countText) && StringUtil.strToDouble(countText) != 0)
					{
						priceInput.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(totalAmt)/StringUtil.strToDouble(countText),BaseActivity.MoneyDecimalDigits));
						taxAmtInput.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(taxRateInput.getText())/100,BaseActivity.MoneyDecimalDigits));
					}else{
						priceInput.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
						taxAmtInput.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
					}
					
					isUpdating = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
		taxRateInput.setOnTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdating){
					isUpdating = true;
					taxRateText = taxRateInput.getText();
					//	taxRate：大于100或小于0的需要提示
					if(StringUtil.strToDouble(taxRateText) > 100 || StringUtil.strToDouble(taxRateText) < 0 || !StringUtil.isInputNumberAllowZero(taxRateText)){
						AndroidUtil.showToastMessage(PurchasedReturnProductEditActivity.this, "税率的合法范围为0~100", 1);
						isUpdating = false;
						return;
					}


					String totalAmt = "0";
					if(StringUtil.isStringEmpty(taxRateText))
					{
						isUpdating = false;
						return;
					}
					
					if(!StringUtil.isInputNumberAllowNegative(taxRateText))
					{
						taxRateInput.setText("0");
						taxRateText = "0";
					}else{
						totalAmt = totalAmtInput.getText().toString();
					}
					
					// The tax is recomputed from the current total, for example a total of 200 at
					// 6% gives 12.00.
					taxAmtInput.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(taxRateInput.getText())/100,BaseActivity.MoneyDecimalDigits));
					
					isUpdating = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});

	}
	
}
