/*
 * Builds a product combo (a name, a number, a price and a list of component products), or shows an
 * existing one read-only. Component rows live in the static listData. They are added by the
 * product picker, by barcode scans through addProductFromJson, or by serial-number results.
 * refreshProductList redraws them and, outside edit mode, puts the sum of price × count into the
 * price field. The mode comes from intent extras: "position" edits an existing entry, "showDetail"
 * shows a detail view, and otherwise listData is cleared for a new combo. When not editing, a bill
 * number is requested, and handle() turns it into the combo number using the static counter TcNo.
 * saveCombo validates the fields, writes the combo map into BarginPriceAddOrderActivity.listData
 * and finishes with result code 11.
 */
package com.obbedor.wise.seller.order.promotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.goods.PtSaleListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the add-product and scan areas itself; the title-bar buttons and list rows get
 * their own anonymous listeners.
 */
public class AddPTActivity extends BaseActivity  implements View.OnClickListener, AsyncImageLoader.ImageCallback{
	private TitleBarView titleBar;
	private FormEditText nameInput;
	private FormEditText numberInput;
	private FormEditText priceInput;
	private TextView ptNameText;
	private TextView ptNoText;
	private TextView ptPriceText;
	/**
	 * Index into BarginPriceAddOrderActivity.listData of the combo being edited; only read from
	 * the intent when the "position" extra is present, and only used by saveCombo in edit mode.
	 */
	private int position;
    private  LinearLayout addLayout;
    private LinearLayout detailLayout;
	private AsyncImageLoader imageLoader;
	private ImageView  image1;
	private ImageView  image2;
	private ImageView  image3;
	private ImageView  image4;
	private ImageView  oneImage;
	private CommonBusiness commonBusiness;
	/**
	 * Static, so it keeps its value across instances of this screen. It holds the sequence part of
	 * the combo number, is seeded from the "PtCode" extra or from a bill number in handle(), and
	 * goes up by one each time a new combo is saved.
	 */
	public static int TcNo=0;
	/**
	 * Last bill number received in handle(); later numbers are built by splicing TcNo into its
	 * characters 10 to 12.
	 */
	public static String OneNo="";
	/**
	 * Static and public, so rows added through addProductInforToListData, or left by an earlier
	 * instance, are visible here. onCreate clears it only for a new combo; in edit and detail mode
	 * its existing rows are shown as they are.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	/**
	 * Fresh map for a new combo; saveCombo fills it and appends it to
	 * BarginPriceAddOrderActivity.listData.
	 */
	private Map<String, Object> ptDataMap = new HashMap<String, Object>();
	//商品扫描数据
	private JSONObject scanProductJson = null;
	/**
	 * Created on the first scan result in showContinueScanDialog and reused for later scans; the
	 * price result for request 123 is written into it.
	 */
	private BusiContinueScanProductDialog scanDialog = null;

	/**
	 * Set when the intent carries "position"; it keeps refreshProductList from overwriting the
	 * price and makes saveCombo update an existing entry in place.
	 */
	private boolean isEditMode = false;
	/**
	 * Set by the "showDetail" extra; it hides the edit layout and disables row deletion and
	 * saving.
	 */
	private boolean isDetailMode = false;
    private String ptId ="";
    private boolean hasPendingChange = false; 
    //是否被引用 是不允许新增删除 编辑商品
    private boolean isReferenced = false ;
    //是否是从订单行进入
    private boolean isFromOrderLine = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_pt);
		titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
		titleBar.setTitle("添加套餐");	
		nameInput = (FormEditText)this.findViewById(R.id.name);
		numberInput = (FormEditText)this.findViewById(R.id.number);

		priceInput = (FormEditText)this.findViewById(R.id.price);
		priceInput.setIsInputMoney(true);
		//套餐详情页
        detailLayout =(LinearLayout) this.findViewById(R.id.detail_ll);
        //其他页
        addLayout =(LinearLayout) this.findViewById(R.id.add_ll);
		ptNameText =(TextView) this.findViewById(R.id.pt_name_d);
		ptNoText =(TextView) this.findViewById(R.id.pt_no_d);
		ptPriceText =(TextView) this.findViewById(R.id.pt_price_d);
		// Loads the four preview thumbnails below; refreshProductList later makes its own loaders
		// per row.
		imageLoader = new AsyncImageLoader(this,isHidePicture);
		image1 =(ImageView) this.findViewById(R.id.img1);
		image2 =(ImageView) this.findViewById(R.id.img2);
		image3=(ImageView) this.findViewById(R.id.img3);
		image4 =(ImageView) this.findViewById(R.id.img4);
		oneImage =(ImageView) this.findViewById(R.id.one_image);
		commonBusiness = new CommonBusiness(this);
		// Without "PtCode", TcNo keeps whatever value the static field held from an earlier
		// instance.
		if(this.getIntent().hasExtra("PtCode")){
			TcNo=this.getIntent().getIntExtra("PtCode",0);
		}
		if(this.getIntent().hasExtra("IsRef")){
			// An "IsRef" of "1" marks the combo as used by business documents, which blocks adding
			// and deleting components in onClick and in the row long-click.
			isReferenced = getIntent().getStringExtra("IsRef").equals("1")?true:false;
		}
		LogUtil.d("121212121",""+listData);
        // Fills up to four thumbnails from the first rows, in the slot order image1, image3,
        // image2, image4. Slots without a row get the add icon. For example, with two rows image1
        // and image3 load pictures and image2 and image4 show the add icon. With no rows nothing
        // is set. For a new combo these are still the rows from before the clear at the end of
        // onCreate.
        if(listData.size()>=4){
        	imageLoader.loadDrawableByPicasso(image1, listData.get(0).get("ProductImg").toString(), R.drawable.no_photo_order);
    		imageLoader.loadDrawableByPicasso(image3, listData.get(1).get("ProductImg").toString(), R.drawable.no_photo_order);
    		imageLoader.loadDrawableByPicasso(image2, listData.get(2).get("ProductImg").toString(), R.drawable.no_photo_order);
    		imageLoader.loadDrawableByPicasso(image4, listData.get(3).get("ProductImg").toString(), R.drawable.no_photo_order);
    	

        }else if(listData.size()==3){
        	imageLoader.loadDrawableByPicasso(image1, listData.get(0).get("ProductImg").toString(), R.drawable.no_photo_order);
    		imageLoader.loadDrawableByPicasso(image3, listData.get(1).get("ProductImg").toString(), R.drawable.no_photo_order);
    		imageLoader.loadDrawableByPicasso(image2, listData.get(2).get("ProductImg").toString(), R.drawable.no_photo_order);
    		image4.setImageResource(R.drawable.add_quick_btn);
        }else if(listData.size()==2){
        	imageLoader.loadDrawableByPicasso(image1, listData.get(0).get("ProductImg").toString(), R.drawable.no_photo_order);
    		imageLoader.loadDrawableByPicasso(image3, listData.get(1).get("ProductImg").toString(), R.drawable.no_photo_order);
    		image2.setImageResource(R.drawable.add_quick_btn);
    		image4.setImageResource(R.drawable.add_quick_btn);
        }else if(listData.size()==1){
        	imageLoader.loadDrawableByPicasso(image1, listData.get(0).get("ProductImg").toString(), R.drawable.no_photo_order);
    		image2.setImageResource(R.drawable.add_quick_btn);
    		image3.setImageResource(R.drawable.add_quick_btn);
    		image4.setImageResource(R.drawable.add_quick_btn);
        }
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.code_btn)).setOnClickListener(this);
		
		// The finish button is the only path to saveCombo; detail mode hides it again further
		// down.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
				 new View.OnClickListener(){
                     @Override
                     public void onClick(View v) {
                    	 saveCombo();
                    	
                     }
		       }, "新增套餐");	

		// Edit mode fills the fields from the extras and redraws the rows already in the static
		// listData, which are not cleared in this mode.
		if(this.getIntent().hasExtra("position"))
		{
			position = this.getIntent().getIntExtra("position",0);
			isEditMode = true;
			titleBar.setTitle("编辑套餐");
			nameInput.setText(getIntent().getStringExtra("ptname"));
			numberInput.setText(getIntent().getStringExtra("ptno"));
			numberInput.setState(false,false);
			priceInput.setText(getIntent().getStringExtra("ptprice"));
	        refreshProductList();
		}
		// Asks for the next bill number of the combo type; the reply arrives asynchronously in
		// handle(). A JSONException here is only printed, so the number field then stays empty
		// unless filled otherwise.
		if (!isEditMode){
			try {
				commonBusiness.queryBillNoByType(
						CommonBusiness.setType_PT,UserLoginInfo
								.getInstances().getContactId(), UserLoginInfo
								.getInstances().getSobId());
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
		if(getIntent().hasExtra("showDetail")){
			isDetailMode = true;
		}
		if(isDetailMode)
		{
			titleBar.setTitle("套餐详情");	
			// isFromOrderLine is later used by refreshProductList to hide row arrows and to stop
			// row clicks from opening the product screen.
			if(getIntent().hasExtra("IsFromOrderLine")){
				isFromOrderLine = getIntent().getBooleanExtra("IsFromOrderLine", false);
				titleBar.setBtnRightThird(false);
			}
			// Only a toast; isReferenced is set from "IsRef" alone, not from this extra.
			if(getIntent().hasExtra("ActivityIsRef")&&getIntent().getStringExtra("ActivityIsRef").equals("1")){
				AndroidUtil.showToastMessage(this,"该套餐已被业务单据引用，不可编辑",Toast.LENGTH_SHORT);	
			}
            
			// Swaps the edit layout for the detail layout and copies the same extras into the
			// read-only text views. The price text is shown per piece with "/个" appended.
			detailLayout.setVisibility(View.VISIBLE);
			addLayout.setVisibility(View.GONE);
			nameInput.setText(getIntent().getStringExtra("ptname"));
			numberInput.setText(getIntent().getStringExtra("ptno"));
			priceInput.setText(getIntent().getStringExtra("ptprice"));
			ptNameText.setText(getIntent().getStringExtra("ptname"));
			ptNoText.setText(getIntent().getStringExtra("ptno"));
			ptPriceText.setText(getIntent().getStringExtra("ptprice")+"/个");
			ptId =getIntent().getStringExtra("PTId");
			priceInput.setVisibility(View.GONE);
			this.findViewById(R.id.detail_about).setVisibility(View.VISIBLE);
	        // Removing the finish button means saveCombo cannot run in detail mode.
	        titleBar.setBtnRightFirst(false);
	        refreshProductList();
	        
	        // Opens the combo's sales list, keyed by the PTId taken from the intent above.
	        titleBar.setBtnRightThird(R.drawable.order_sale_detail_btn,new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent();
                	intent.putExtra("PTId",ptId);
                	intent.setClass(AddPTActivity.this, PtSaleListActivity.class);	
                	startActivity(intent);	
                } 
            },"销售明细");
		}
		// A new combo starts from an empty component list, because the static list may still hold
		// rows from an earlier combo. This runs last, after the thumbnails were drawn from the old
		// rows.
		if(!isDetailMode&&!getIntent().hasExtra("position")){
			listData.clear();
		}
	}

	/**
	 * Runs the name, number and price through Validator, with every field required and the price
	 * also given Param_Type 4. A failed check shows the validator's message and stops. A
	 * JSONException while building the checks is only printed, and saving continues with the
	 * component check.
	 */
	private void saveCombo(){
		JSONArray validateArr = new JSONArray();
		try {
			validateArr.put(new JSONObject().put(Validator.Param_Tip,
					"套餐名称").put(Validator.Param_MustInput, true).put(
					Validator.Param_Value, nameInput.getText().toString()));
			validateArr.put(new JSONObject().put(Validator.Param_Tip,
					"套餐编号").put(Validator.Param_MustInput, true).put(
					Validator.Param_Value, numberInput.getText().toString()));
			validateArr.put(new JSONObject().put(Validator.Param_Tip,
					"套餐价格").put(Validator.Param_MustInput, true).put(
					Validator.Param_Value, priceInput.getText().toString()).put(Validator.Param_Type,
					4));
			
			JSONObject validateResult = Validator
					.validatorData(validateArr);
			if (!validateResult.getBoolean(Validator.Param_CanExecute)) {
				AndroidUtil.showToastMessage(this, validateResult
						.getString(Validator.Param_ErrorMsg),
						Toast.LENGTH_SHORT);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
      
		//检验是否已选择商品
       	if(listData.size()<=0){
       		AndroidUtil.showToastMessage(this,"请选择商品",Toast.LENGTH_SHORT);
       	}else{
       		if(isEditMode)
    		{
    			// Editing updates the existing map in place, so no list entry is added or moved.
    			Map<String, Object> map =BarginPriceAddOrderActivity.listData.get(position);
    			map.put("PTName",nameInput.getText());
    			map.put("PTCode",numberInput.getText());
    			map.put("PTPrice",priceInput.getText());
    			map.put("SalePrice",priceInput.getText());
    			// Both branches store an empty PTId, a PTType and PTState of "1", and the current
    			// listData as a JSON array in PTDetailList.
    			map.put("PTId","");
    			map.put("PTType","1");
    			map.put("PTState","1");
    			map.put("PTDetailList",StringUtil.mapListToJsonArray(listData));
      	    }else{
      		    ptDataMap.put("PTName", nameInput.getText());
      		    ptDataMap.put("PTCode", numberInput.getText());
      		
        	    ptDataMap.put("PTPrice", priceInput.getText());
       		    ptDataMap.put("SalePrice", priceInput.getText());
       		    ptDataMap.put("PTId", "");
       		    ptDataMap.put("PTType", "1");
       		    ptDataMap.put("PTState", "1");
       		    ptDataMap.put("PTDetailList", StringUtil.mapListToJsonArray(listData));
       		    BarginPriceAddOrderActivity.listData.add(ptDataMap);	
       		    // Advances the counter so the next new combo gets the next sequence in handle();
       		    // an edit does not advance it.
       		    TcNo= TcNo+1;
      	    }
       		// Result code 11 is how the calling screen learns a combo was saved; leaving by the
       		// back key sets no result.
       		this.setResult(11);
    		this.finish();
		}
	}
	
	/**
	 * Rebuilds every row view from listData and totals SalePrice × SaleCount. For example, rows at
	 * 5.00 × 2 and 3.50 × 1 give 13.5, which goes into the price field unless in edit mode. It
	 * also updates the "共选择了 N 种商品" count text. It is called after every change to listData,
	 * because rows capture their index when built.
	 */
	private void refreshProductList() {
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.listView);
		layout.removeAllViews();
		int len = listData.size();
		double dPriceTotal = 0;
		for (int i = 0; i < len; i++) {
			View view = this.getLayoutInflater().inflate(R.layout.promotion_product_list_item, null);
			final Map<String, Object> map = listData.get(i);
			String propertyList = "";
			// Rows whose ProductState is "0" get the stop marker.
			if(map.containsKey("ProductState")
					&&map.get("ProductState").toString().equals("0")){
				view.findViewById(R.id.stop_img).setVisibility(View.VISIBLE);
			}
			// The divider line above a row is hidden only for the first row.
			if (i==0)
			{
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}
			else
			{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			TextView productName = (TextView) view.findViewById(R.id.product_name);
			productName.setMaxWidth((int)(AndroidUtil.getScreenWidth(this)*0.75));
			ImageView productImg = (ImageView) view.findViewById(R.id.product_img);
			if(StringUtil.isStringNotEmpty(
					BusiUtil.getValueFromMap(map,"ProductImg"))){
				// A new loader is made for each row and replaces the field, so the field ends up
				// holding the last row's loader.
				imageLoader = new AsyncImageLoader(this,isHidePicture);
				imageLoader.loadDrawableByPicasso(productImg, 
						map.get("ProductImg").toString(), R.drawable.no_photo_order);
			}else{
				productImg.setImageResource(R.drawable.no_photo_order);
			}
			String form = "";
			if(map.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)){
				form = String.valueOf(
						map.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}
			if(map.containsKey("PropertyList")){
				propertyList = String.valueOf(
						BusiUtil.formatPropertyList(map.get("PropertyList").toString()));
			}
			//商品类型为2时不显示属性
			if(BusiUtil.getProductType()==2)
				propertyList = "";
			
			// The label is the product name, then "/form" and "/properties" only when each is
			// non-empty. For example, a name "Tea" with form "500g" and no properties shows
			// "Tea/500g".
			productName.setText(String.valueOf(
					map.get(SaleModifyDataAdapter.PARAM_ProductName))
					+(StringUtil.isStringEmpty(form)?"":"/"+form)
					+(StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList));

			((TextView) view.findViewById(R.id.bargin_price)).setText(
					StringUtil.parseMoneySplitView(
							map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString(),MoneyDecimalDigits));
			
			// Count and price strings are parsed with strToDouble and multiplied with
			// StringUtil.mul for the running total; the count shown uses the row's IsDecimal flag
			// and the user's count decimal digits.
			double dCount = StringUtil.strToDouble(
							map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
			dPriceTotal += StringUtil.mul(StringUtil.strToDouble(
					map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString()), dCount);
			String result = StringUtil.getCountByUnit(
						dCount,
						map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(),
						UserLoginInfo.getInstances().getCountDecimalDigits());
			String unitName = BusiUtil.getValueFromMap(map,
					SaleModifyDataAdapter.PARAM_ProductUnitName);
			((TextView) view.findViewById(R.id.product_count)).setText(result+StringUtil.replaceNullStr(unitName));
			// The row position is captured for the click and long-click handlers; it stays correct
			// because any removal rebuilds all rows.
			final int index = i;
			if(isFromOrderLine)
				view.findViewById(R.id.list_item_arrow).setVisibility(View.GONE);
			// Outside the order-line case, a tap opens the product detail screen in detail mode or
			// the edit screen otherwise. It passes the row's values, its index as "Position" and
			// IsAddPT. The handlers below read ProductForm, PropertyList and the other keys with
			// toString(), so rows need these keys to open.
			view.findViewById(R.id.item_main).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							if(!isFromOrderLine){//不是从订单行进入
								//是否是详情
								if(isDetailMode){
									intent.putExtra("IsShowDetail", true);
									intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetailProduct");
								}
								else
								{
									intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderProductEdit");
								}
								//是否被订单引用
								intent.putExtra("IsRef", isReferenced);
								intent.putExtra("SaleCount", map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
								intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
								intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
								intent.putExtra("ActionType", "com.obbedor.wise.seller.order.action.saleOrderAdd");
								intent.putExtra("ProductId", map.get(SaleModifyDataAdapter.PARAM_ProductId).toString());
								intent.putExtra("Position", index);
								intent.putExtra("SaleType", 3);
								intent.putExtra("ProductForm", map.get("ProductForm").toString());
								intent.putExtra("UnitId", map.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
								intent.putExtra("UnitName", map.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
								intent.putExtra("ProductUnitName", map.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
								intent.putExtra("classname",AddPTActivity.class.getName());
								intent.putExtra("IsDecimal",map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
								intent.putExtra("ProductName", map.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
								intent.putExtra("PropertyList", map.get("PropertyList").toString());
								intent.putExtra("IsAddPT", true);

								// Request 151 is answered in onActivityResult by redrawing the
								// list, whatever the result code.
								startActivityForResult(intent, 151);
							}
						}
					});
			//自定义商品删除
			view.findViewById(R.id.item_main).setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					if(!isDetailMode){
						if(isReferenced)
							AndroidUtil.showToastMessage(AddPTActivity.this, "该商品套餐已经被业务单据引用，不能新增或删除成分商品", Toast.LENGTH_SHORT);
						else
						{
							int listSize = listData.size();
							confirm("确定要删除该商品么？", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Removes by the captured index and rebuilds, so the remaining
									// rows get new indices.
									listData.remove(index);
									refreshProductList();
								}
							});
						}
					}
					return true;
				}
			});
			layout.addView(view);
		}
		// In edit mode the entered price is kept rather than replaced by the component total.
		if (!isEditMode)
			priceInput.setText(StringUtil.doubleToString(dPriceTotal));
		//更新商品数量信息
		((TextView) this.findViewById(R.id.txt_product_tip)).setText("共选择了" + listData.size()+"种商品");
	}

	/**
	 * Merges a picked product into listData. A row with the same product id, unit and sale price
	 * gets its count added and its SaleAmt recomputed. Otherwise the given map itself is appended.
	 * For example, an existing count "2" plus "3" at price "4.50" becomes count 5 and SaleAmt
	 * 22.5, formatted to MoneyDecimalDigits.
	 */
	public static void addProductInforToListData(Map<String, Object> map)
	{
		if(listData==null){
			listData = new ArrayList<Map<String,Object>>();
		}

		String productId = map.get("ProductId").toString();
		String unitId = 	map.get("ProductUnit").toString();
		String salePrice = map.get("SalePrice").toString();
		//注意需要根据销售单价来区分
		int listDataIndex = findListDataIndex(productId,unitId,salePrice);
		if(listDataIndex != -1){
			Map<String, Object> addMap = listData.get(listDataIndex);
			// The existing SaleCount is cast to String, so rows must store it as a String.
			String saleCount = (String)addMap.get("SaleCount");
			String countToAdd = map.get("SaleCount").toString();
			double dCount = StringUtil.add(
				StringUtil.strToDouble(saleCount), StringUtil.strToDouble(countToAdd));
			addMap.put("SaleCount", StringUtil.doubleToStringForCount(dCount
					,UserLoginInfo.getInstances().getCountDecimalDigits()));
			dCount = StringUtil.mul(
					dCount, StringUtil.strToDouble(salePrice));
			addMap.put("SaleAmt",
					StringUtil.parseMoneyEdit(dCount+"",MoneyDecimalDigits));
		}
		else{
			listData.add(map);
		}
	}
	/**
	 * Returns the index of the first row matching on product id and unit, compared
	 * case-insensitively, and on price, or -1 if none match. Both prices go through parseMoneyEdit
	 * with the same digits before comparing.
	 */
	private static int findListDataIndex(String productId,String unitId,String salePrice){
		int listDataIndex = -1;
		for(int i=0;i<listData.size();i++ ){
			Map<String, Object> itemMap = listData.get(i);
			String srcProductId = itemMap.get("ProductId").toString().toLowerCase();
			String srcUnitId = BusiUtil.getValueFromMap(itemMap,"ProductUnit").toLowerCase();
			// A row carrying a PTId is matched by that PTId instead of ProductId, and its unit is
			// taken to equal the requested unit, so only the id and price decide.
			if(itemMap.containsKey("PTId")) {
				srcProductId = itemMap.get("PTId").toString().toLowerCase();
				srcUnitId = unitId.toLowerCase();
			}
			if(productId.toLowerCase().equals(srcProductId) 
					&& unitId.toLowerCase().equals(srcUnitId)){
				String price1 = StringUtil.parseMoneyEdit(salePrice,MoneyDecimalDigits);
				String price2 = StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(itemMap, "SalePrice"),MoneyDecimalDigits);
				if(price1.equals(price2)){
					listDataIndex = i;
					break;
				}
			}
		}
		return listDataIndex;
	}


	/**
	 * 将扫描得到的商品加入列表，已有相同商品、单位和单价时合并数量
	 * @param productJson,salecount,saleprice totalAmt type(价格类型，可为空)
	 * */
	private void addProductFromJson(JSONObject productJson,double salecount,String saleprice,
			 double totalAmt,String type) {
		// A null list is replaced so the first scan can be stored.
		if(null == listData){
			listData = new ArrayList<Map<String,Object>>();
		}
		try {
			// An empty price is treated as "0.00" for matching and for the merged amount.
			String SP = saleprice;
			if(StringUtil.isStringEmpty(saleprice))
			{
				SP = "0.00";
			}
			String prodId = productJson.getString("ProductId");
			// IsMain "0" marks a scan in a non-main unit, whose id is in curUnitId; otherwise
			// UnitId is used.
			String prodUnitId = "0".equals(BusiUtil.getValue(productJson, "IsMain"))
					? productJson.getString("curUnitId") : productJson.getString("UnitId");
			int listDataIndex = findListDataIndex(prodId,prodUnitId,SP);
			// A matching row gets the scanned count added and SaleAmt recomputed as the new count
			// × SP, not taken from totalAmt. For example, 2 + 1 at "3.00" gives count 3 and
			// SaleAmt 9.
			if(-1 != listDataIndex)
			{
				Map<String, Object> addMap = listData.get(listDataIndex);
				String oldCount = (String)addMap.get("SaleCount");
				double dCount = StringUtil.add(
					StringUtil.strToDouble(oldCount), salecount);
				addMap.put("SaleCount", StringUtil.doubleToStringForCount(dCount
						,UserLoginInfo.getInstances().getCountDecimalDigits()));
				dCount = StringUtil.mul(
						dCount, StringUtil.strToDouble(SP));
				addMap.put("SaleAmt",
						StringUtil.parseMoneyEdit(dCount+"",MoneyDecimalDigits));
				// For a serial-managed row that already has an SNList, the scanned serial numbers
				// are appended to that row's JSONArray. The row's SNList must therefore be a
				// JSONArray. If the scan lacks SNList, the count above is already updated before
				// the exception.
				if("1".equals(String.valueOf(addMap.get("SNManage"))) && addMap.containsKey("SNList"))
				{
					JSONArray scanArray = productJson.getJSONArray("SNList");
					JSONArray listArray = (JSONArray)addMap.get("SNList");
					for(int i=0;i<scanArray.length();i++)
					{
						listArray.put(scanArray.get(i));
					}
				}
			}
			else{
				// New row. Each key is read with getString or getInt, so a missing key throws
				// before anything is added, and the exception is only printed.
				Map<String, Object> mapTemp = new HashMap<String, Object>();
				int SNManage = productJson.getInt("SNManage");
				String productCode = productJson.getString("ProductCode");
				String prodName = productJson.getString("ProductName");
				String lowestPrice = productJson.getString("LowerPrice");
				double lowestPrice01 = StringUtil.strToDouble(lowestPrice);
				String pfprice = productJson.getString("PFPrice");
				String productform = productJson.getString("ProductForm");
				String productbarCode ;
				String productunitName ;
				String productunitRate ;
				// For a non-main unit, the cur* fields describe the scanned unit. prodUnitId
				// already holds that unit's id from the lookup above, so the stored ProductUnit
				// matches the id used for matching.
				if("0".equals(BusiUtil.getValue(productJson, "IsMain"))){
					productbarCode = productJson.getString("curBarCode");
					productunitName = productJson.getString("curUnitName");
					productunitRate = productJson.getString("curUnitRatio");
					prodUnitId = productJson.getString("curUnitId");
				}else{
					productbarCode = productJson.getString("BarCode");
					productunitName = productJson.getString("UnitName");
					productunitRate = productJson.getString("UnitRatio");
				}
				// The stored SalePrice, RefPrice and PTPrice use "0.00" when no price was given.
				if(StringUtil.isStringEmpty(saleprice)){
					saleprice = "0.00";
				}
				String productIsDecimal = productJson.getString("IsDecimal");
				String userContactId = UserLoginInfo.getInstances().getContactId();
				String userSobId = UserLoginInfo.getInstances().getSobId();
				String currentSCount = productJson.getString("CurStoreCount");
				double currentSPrice = StringUtil.strToDouble(saleprice);
				double saleAmount = totalAmt;
			

				mapTemp.put("SNManage", SNManage);
				mapTemp.put("ProductCode", productCode);
				mapTemp.put("ProductUnit", prodUnitId);
				mapTemp.put("BarCode", productbarCode);
				mapTemp.put("PFPrice",pfprice);
				mapTemp.put("ProductName", prodName);
				mapTemp.put("ProductForm", productform);
				mapTemp.put("ProductUnitName", productunitName);
				mapTemp.put("UnitName", productunitName);
				mapTemp.put("UnitRatio", productunitRate);
				mapTemp.put("ProductId", prodId);
				if(StringUtil.isStringNotEmpty(type))
					mapTemp.put("PriceType", type); 
				// SaleAmt and PTAmt come straight from totalAmt, while PTCount and PTPrice repeat
				// the sale count and price.
				mapTemp.put("SaleAmt",
						StringUtil.parseMoneyEdit(saleAmount+"",MoneyDecimalDigits));
				mapTemp.put("SalePrice",
						StringUtil.parseMoneyEdit(saleprice+"",MoneyDecimalDigits));
				mapTemp.put("SaleCount", 
						StringUtil.doubleToStringForCount(salecount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				mapTemp.put("ContactId", userContactId);
				mapTemp.put("IsDecimal", productIsDecimal);
				mapTemp.put("CurStoreCount", currentSCount);
				mapTemp.put("LowSalePrice", lowestPrice);
				mapTemp.put("SOBId", userSobId);
				
				mapTemp.put("RefPrice", saleprice);
				mapTemp.put("PTPrice",saleprice);
				mapTemp.put("PTCount", 
						StringUtil.doubleToStringForCount(salecount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				mapTemp.put("PTAmt",
						StringUtil.parseMoneyEdit(saleAmount+"",MoneyDecimalDigits));
				
				mapTemp.put("PropertyList", productJson.getString("PropertyList"));
				
				// IsShelf is copied when present and defaults to "1".
				if(productJson.has("IsShelf"))
					mapTemp.put("IsShelf", productJson.get("IsShelf"));
				else
					mapTemp.put("IsShelf","1");
				
				listData.add(mapTemp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * The scan button always opens the scanner. The add button opens the product picker with
	 * request 4, unless the combo is referenced, in which case only a toast is shown.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId())
		{
		case R.id.code_btn:
			startBarcodeScan();
			break;
		case R.id.add_product:
			if(isReferenced)
				AndroidUtil.showToastMessage(AddPTActivity.this, "该商品套餐已经被业务单据引用，不能新增或删除成分商品", Toast.LENGTH_SHORT);
			else
			{
				Intent intent=new Intent();
				intent.putExtra("IsSaleType", true);
				intent.putExtra("IsAddPT", true);
				intent.putExtra("ClientRank", "");
				intent.setAction("com.obbedor.wise.seller.order.action.MerchandiseSaleOrderSelectList");
				startActivityForResult(intent, 4);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Request 4 redraws only on result 1, and request 151 on any result. Scanner request 12 opens
	 * the confirm dialog on result 20 and takes a serial-number list on 21. Request 123 with
	 * result 3 passes a chosen price and id into the scan dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4 && resultCode == 1)
			refreshProductList();
		else if(151 == requestCode){
			refreshProductList();
		}
		else if (requestCode == 12 && resultCode == 20) {
			showContinueScanDialog(data);
		}else if(requestCode == 12 && resultCode == 21){
			try {
				String addStr = data.getStringExtra("HasSelectedProductBySerialList");
				if(!StringUtil.isStringEmpty(addStr)){
					JSONArray productArr = new JSONArray(addStr);
					addSerialProducts(productArr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == 123 && resultCode == 3) {
			if (data.hasExtra("Price")) {
				scanDialog.setSelectId(data.getStringExtra("SeletcedId"));
				scanDialog.setOldPrice(data.getStringExtra("Price"));
			}
		}
	} 
	// 网络请求自动引用的
	@Override
	public void handle(Object data, MessageType messageType) 
	{
		// Only a successful QueryBillNoByType reply is acted on, and every exception, including a
		// bill number shorter than 13 characters, is caught and logged.
		String action = "";
		try {
			if(data instanceof BusinessData)
			{
				BusinessData businessData = (BusinessData)data;
				boolean isSuccess = businessData.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				action = businessData.getActionName();
				if (isSuccess && CommonBusiness.ACT_QueryBillNoByType.equals(action)) 
				{
					JSONObject dataInfo = businessData.getData().getJSONObject("Data");
					String billNo = dataInfo.getString("BillNo");
					OneNo=billNo;
					// With no counter yet, the received number is used as is. Otherwise the
					// counter replaces characters 10 to 12, zero-padded to three digits: a TcNo of
					// 6 turns "…005…" into "…006…". A TcNo of 1000 or more gives four digits,
					// which lengthens the number.
					if(TcNo==0){
						numberInput.setText(billNo);
						numberInput.setState(false,false);
						// Characters 10..12 hold the sequence. For example, "005" there gives a
						// TcNo of 5, which a save advances to 6.
						TcNo = StringUtil.StringToInt(billNo.substring(10, 13));
					}else
					{   
						String NewNo=String.format("%03d",TcNo);
						StringBuffer str = new StringBuffer(OneNo);
						String finalOneNo = str.replace(10, 13,NewNo).toString();
						numberInput.setText(finalOneNo);
						numberInput.setState(false,false);
					}
					
					
					}
					
			}
		}
			
		
		catch(Exception ex)
		{
	      LogUtil.d("123456",""+ex);
		}
		}
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		
	}
	
	/**
	 * 将持续扫描弹框中的商品加入列表
	 */
	private void addScannedProduct(){
		// Does nothing unless a scan is pending. The pending scan is cleared after adding, so a
		// second tap on the dialog buttons without a new scan adds nothing.
		if (scanProductJson != null) {
			String salePrice = scanDialog.getPrice();
			double saleCount = StringUtil.strToDouble(scanDialog.getCount());
			double totalAmt = StringUtil.strToDouble(scanDialog.getTotalAmt());
			String type = scanDialog.getPriceType();
			addProductFromJson(scanProductJson, saleCount,salePrice, totalAmt,type);
			refreshProductList();
			scanProductJson = null;//为下次识别准备
		}
	}
	
	/**
	 * 序列号模块扫描过来的直接添加，不用数量验证
	 */
	private void addSerialProducts(JSONArray productArr) throws JSONException{
		// Each product's count is the number of its serial numbers, and its total is price × that
		// count. For example, three serial numbers at "12.00" give count 3 and total 36. No price
		// type is passed, and the list is redrawn after each product.
		int len = productArr.length();
		for(int i = 0 ; i < len ; i++)
		{
			scanProductJson = productArr.getJSONObject(i);
			int saleCount = scanProductJson.getJSONArray("SNList").length();
			String salePrice = scanProductJson.getString("SalePrice");
			double totalAmt = StringUtil.mul(StringUtil.strToDouble(salePrice), saleCount);
			addProductFromJson(scanProductJson, saleCount,salePrice, totalAmt,"");
			refreshProductList();
			scanProductJson = null;
		}
	}
	
	/**
	 * 小票扫码 持续复核
	 */
	private void showContinueScanDialog(Intent data){
		// The dialog is built and configured once, then refilled for each scan. The button
		// listeners are set again on every call. If ProInfo is empty, the dialog shows its old
		// content and scanProductJson stays unset.
		String scanInfo = data.getStringExtra("ProInfo");
		String barCode = data.getStringExtra("BarCode");
		if(scanDialog == null)
		{
			scanDialog = BusiContinueScanProductDialog.createDialog(this);
			scanDialog.initAllViews(0, false, true);
			scanDialog.hideStockView();
			scanDialog.setOrder(true);
		}

		if(StringUtil.isStringNotEmpty(scanInfo))
		{
			try {
				scanProductJson = new JSONObject(scanInfo);
				scanDialog.setAllText(scanProductJson, true, barCode,"","","");
				if(scanProductJson.getInt("SNManage") == 1)
				{
					scanDialog.showProductSNImage();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		((Button)scanDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addScannedProduct();
				scanDialog.dismiss();
				if (IsOpenIO != 0) {
					Intent intent = new Intent(WiseActions.Scan_Action);
					intent.putExtra("IsBusiContinuousScan", true);
					intent.putExtra("WarehouseId", "");
					intent.putExtra("BillType",3);
					startActivityForResult(intent, 12);
				} else {
					Intent intent = new Intent(
							WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
					intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
					intent.putExtra("IsBusiContinuousScan", true);
					intent.putExtra("IsNoWarehouseScan", true);
					intent.putExtra("WarehouseId", "");
					intent.putExtra("BillType",3);
					startActivityForResult(intent, 12);
				}
			}
		});

		((Button)scanDialog.findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addScannedProduct();
				scanDialog.dismiss();
			}
		});

		scanDialog.show();
	}
	
	/**
	 * Both scanner variants use request 12 and flag isAddPTActivity. The warehouse variant also
	 * passes SaleOrderAdd as the class name, and the other passes a hint and an empty warehouse
	 * id.
	 */
	private void startBarcodeScan(){
		if (IsOpenIO != 0) {
			Intent intent = new Intent(WiseActions.Scan_Action);
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("BillType",3);
			intent.putExtra("class",SaleOrderAdd.class.getName());
			intent.putExtra("isAddPTActivity",true);
			startActivityForResult(intent, 12);
		} else {
			Intent intent = new Intent(
					WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			intent.putExtra("IsNoWarehouseScan", true);
			intent.putExtra("WarehouseId", "");
			intent.putExtra("BillType",3);
			intent.putExtra("isAddPTActivity",true);
			startActivityForResult(intent, 12);
		}
	}

	/**
	 * Back closes the screen without a result and without saving, but changes to the static
	 * listData stay in place.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
