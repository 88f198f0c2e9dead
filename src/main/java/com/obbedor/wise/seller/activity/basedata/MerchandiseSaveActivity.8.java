package com.obbedor.wise.seller.activity.basedata;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements
		View.OnClickListener,AsyncImageLoader.ImageCallback{
 	/**
 	 * Static, so these values are shared by all instances and outlive one screen. resetFormState
 	 * clears them.
 	 */
 	public static boolean hasStartWarehouseSelectActivity = false;
 	
 	public static boolean hasEditedInitStock = false;
 	
 	public static JSONArray unitJSONArray = null;
 	
 	private JSONArray originalPropertyArray;
 	
 	private JSONArray originalSpecArray;
 	
	private FormEditText productNameEdit;
	
 	private final String firstClickPropertyKey;
 	
	SaleAndStorageBusiness saleAndStorageBusiness;
	
	 // 选择view集合
	List<DropDownView> dropDownViews;

	// 选择的是哪个
	int currentIndex;
	
	String imagePath;
	
	JSONArray columnArray;
	
	JSONArray baseInitStockArray;
	
	int pageMode;
	
	AsyncImageLoader imgLoader;
	
	JSONArray warehouseInitStockArray;
	
	JSONArray warehouseStockWarnArray;
	
	private String barCode;
	
	/**
	 * 菜单Id
	 */
	private String menuId;
	
	private boolean isSaved;
	
	private boolean hasSerialNumber;
	
	private TitleBarView titleBar;
	
	/**商品图片控件*/
	private ImageView photoImageView;
	
	private ImageView barcodeImageView;
	
	private EditText barCodeEdit;
	
	private boolean isBarcodeMatched;
	
	private JSONArray newUnitArray;
	
 	/**商品图片对象*/
	private Bitmap productBitmap;
	
	private String classId;
	
	private boolean isMultiUnit;
	
	private boolean isPropertyOpen;
	
	private String mainUnitId;
	private String brandId;
	private String productCodeText;
	private String brandText;
	private String unitName;
	private String viceUnitName1,viceUnitName2,viceUnitName3;
	 
	private double purchasePrice, pfPriceValue, lowPriceValue;
	
	private int productState;
	
	private String firstSelectedId, productAttr2, productAttr3, fourthSelectedId, fifthSelectedId;
	
	private String productId;
	
 	private int snManageState;
 	
 	private TextView productCodeView;
 	
 	private boolean isSaving;
 	  
 	private boolean hasEditedSn;
 	
 	private boolean hasPendingInbound;
 	
	private OrderProductSpecificationEntity specificationEntity;
	
	Handler handler;
 
	/**
	 * 商品信息的提交
	 */
	private void submitMerchandise(){
		String name 	= ((FormEditText)findViewById(R.id.product_name)).getText().toString();
		String code		= productCodeView.getText().toString();
		String spec		= specificationEntity.getProductSpecification();
		String remark	= ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
	  	String barcode	= ((EditText)findViewById(R.id.bar_code_text)).getText().toString(); 
		String pfPrice	= "";
		String salePrice = "";
		String lowerPrice = "";
		String buyPrice = "";
		
		// Prices are read only for a single unit with client rank pricing off. Otherwise they stay
		// empty and price validation sees empty values.
		if(!isMultiUnit && ! UserLoginInfo.getInstances().isOpenClientRankPrice()){
			pfPrice		= ((FormEditText)findViewById(R.id.pf_price)).getText().toString();
			salePrice	= ((FormEditText)findViewById(R.id.sale_price)).getText().toString();
			lowerPrice	= ((FormEditText)findViewById(R.id.low_sale_price)).getText().toString();
			buyPrice	= ((FormEditText)findViewById(R.id.cost_price)).getText().toString();
		}
  
		if (validateInput(name, code, salePrice,  pfPrice,  lowerPrice,buyPrice,barcode)){
			
			// Needs unitJSONArray to hold at least one unit, because index 0 is written directly.
			if(!isMultiUnit && !isBarcodeMatched){
				try{
					//就一个商品信息  所以是 0
					JSONObject firstUnitJsonObject = unitJSONArray.getJSONObject(0);
					if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
						firstUnitJsonObject.put("SalePrice", salePrice);
						firstUnitJsonObject.put("PFPrice", pfPrice);
						firstUnitJsonObject.put("LowerPrice", lowerPrice);
						firstUnitJsonObject.put("BuyPrice", buyPrice);
					}
	
					firstUnitJsonObject.put("BarCode", ((EditText) findViewById(R.id.bar_code_text)).getText().toString());
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			//根据输入的条码要有一个反映
			if(isBarcodeMatched){
				JSONObject object = new JSONObject();
				try {
					newUnitArray = new JSONArray();
					// Prices here may be empty strings. Because the keys then exist,
					// fillUnitDefaults keeps them empty instead of writing "0.00".
					object.put("SalePrice", salePrice);
					object.put("PFPrice", pfPrice);
					object.put("LowerPrice", lowerPrice);
					object.put("BuyPrice", buyPrice);
					object.put("UnitName",unitName);
					object.put("UnitId","");
					object.put("BarCode", barCodeEdit.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				newUnitArray.put(object);
				unitJSONArray = newUnitArray;
			}
			
			// These three steps must run before addMerchandise, because it sends the arrays they
			// build or fill in.
			buildSnJSONArray();
			
			buildInitStockArray();

			LogUtil.d("12343311",""+unitJSONArray);
			
			fillUnitDefaults();
			
			// 添加新商品
			if (!isSaving) {
				isSaving = true;
				try {
						saleAndStorageBusiness.addMerchandise(productId,
							state, code, name,
							classId, spec,
							remark, productState,
							snManageState, firstSelectedId, productAttr2, productAttr3, fourthSelectedId,
							fifthSelectedId, imagePath,
							unitJSONArray, snJSONArray, warehouseInitStockArray, warehouseStockWarnArray);
				} catch (JSONException e) {
				e.printStackTrace();
				 }
			 }
		   } 
	  }
 	

	private void updateInitStockVisibility() {
		// The detail view always shows initial stock. Elsewhere it needs the permission, and
		// hiding it hides SN management as well.
		if (subclassType.equals("ViewMerchandiseDetail") || BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_INIT_STOCK)) {
			findViewById(R.id.init_value).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.init_value).setVisibility(View.GONE);
			findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 创建snJSONArray 用于编辑和添加商品时保存数据
	 */
	private void buildSnJSONArray(){
		// With SN management off, no serial list is sent at all.
		if(snManageState==0){
			snJSONArray = null;
 		}else{
			if(this.columnArray != null && this.columnArray.length()!=0){
				//添加的数据设置
				snJSONArray = new JSONArray();
				for(int j=0;j<this.columnArray.length();j++){
					// One bad serial entry abandons the rest of that warehouse's serials. The loop
					// then goes on with the next warehouse.
					try {
						JSONObject warehouseObject = this.columnArray.getJSONObject(j);
						String warehouseId = warehouseObject.getString("WarehouseId");
						JSONArray array = warehouseObject.getJSONArray("SnList");
						if(array==null || array.length()==0){
							continue;
						}
						for(int i=0;i<array.length();i++){
							JSONObject object = new JSONObject();
							object.put("BranchId", warehouseObject.getString("BranchId"));
							// SerialId is copied only when present. Serials without one are sent
							// without the key.
							if (array.getJSONObject(i).has("SerialId")) {
								object.put("SerialId", array.getJSONObject(i).getString("SerialId"));
							}
							object.put("WarehouseId", warehouseId);
							object.put("SerialNo", array.getJSONObject(i).getString("SerialNo"));
							object.put("SerialState", array.getJSONObject(i).getInt("SerialState"));
							object.put("SerialRemark", array.getJSONObject(i).getString("SerialRemark"));
							object.put("IsDel", array.getJSONObject(i).getInt("IsDel"));
							snJSONArray.put(object);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
 			}
		}
	}
	
	/**
	 * 判断各仓库的序列号数量与库存数量是否一致
	 */
	private boolean isInitStockConsistent() throws JSONException{
		boolean isConsistent = false;
		
		// Three cases. Neither initial stock edited nor warehouse selection opened: compare SN
		// counts with the loaded StockCount. Stock edited but SN untouched: compare with the
		// edited initial stock. SN edited: compare with the loaded StockCount again.
		if(!hasEditedInitStock && !hasStartWarehouseSelectActivity){
			isConsistent = isSnCountMatchingStock();
		}else if(!hasEditedSn){
			if((columnArray == null || warehouseInitStockArray==null)){
				// With one side missing, it counts as consistent only if the other side is also
				// missing or empty.
				if((columnArray == null && warehouseInitStockArray==null) ||
						(columnArray == null && warehouseInitStockArray.length()==0) ||
						(warehouseInitStockArray == null && columnArray.length()==0)	){
					isConsistent = true;
				}
				return isConsistent;
			}
			
			int length = columnArray.length();
			//仓库数与初始库存条数不一致时，不再逐项对比
			if(length != warehouseInitStockArray.length()){
				return isConsistent;
			}
			for(int i=0; i<length; i++){
				JSONObject snCountObj = columnArray.getJSONObject(i);
				String warehouseId = snCountObj.getString("WarehouseId");
				int index = findInitStockIndex(warehouseId);
				if(-1==index){
					return isConsistent;
				}
				
				JSONObject stockObj = warehouseInitStockArray.getJSONObject(index);
				int stock = stockObj.getInt("InitStock");
				int snCount = snCountObj.getInt("SNCount");
				if(stock!=snCount){
					// Side effect of this check: the first warehouse whose InitStock differs from
					// its SNCount gets InitStock overwritten with SNCount before false is
					// returned, so a second check on the same data can pass.
					stockObj.put("InitStock", snCountObj.getInt("SNCount"));
					return isConsistent;
				}
			}
			
			isConsistent = true;
		}else{   //手动修改过SN时，与原库存数量对比
			if(columnArray==null || originalSpecArray==null){
				return isConsistent;
			}
			
			int length = columnArray.length();
			// columnArray may cover fewer warehouses than the loaded stock, but not more. Each of
			// its warehouses must be found in originalSpecArray.
			if(length > originalSpecArray.length()){
				return isConsistent;
			}
			for(int i=0; i<length; i++){
				JSONObject snCountObj = columnArray.getJSONObject(i);
				String warehouseId = snCountObj.getString("WarehouseId");
				int stockIndex = findStockIndex(warehouseId);
				if(-1 == stockIndex){
					return isConsistent;
				}
				JSONObject stockObj = originalSpecArray.getJSONObject(stockIndex);
				if(stockObj.getInt("StockCount") != snCountObj.getInt("SNCount")){
					return isConsistent;
				}
			}
			isConsistent = true;
		}

		
		return isConsistent;
	}
	
	private boolean isSnCountMatchingStock() throws JSONException{
		if(originalSpecArray==null || columnArray==null){
			return false;
		}
		
		// Only warehouses present in both arrays are compared. A warehouse found in just one of
		// them never causes a mismatch.
		for(int i=0; i<originalSpecArray.length(); i++){
			JSONObject stockObj = originalSpecArray.getJSONObject(i);
			for(int j=0; j<columnArray.length(); j++){
				JSONObject snCountObj = columnArray.getJSONObject(j);
				if(snCountObj.getString("WarehouseId").equals(stockObj.getString("WarehouseId"))){
					if(snCountObj.getInt("SNCount") != stockObj.getInt("StockCount")){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the first row with that WarehouseId, or -1. The caller must have checked
	 * warehouseInitStockArray for null.
	 */
	private int findInitStockIndex(String warehouseId) throws JSONException{
		for(int i=0; i<warehouseInitStockArray.length(); i++){
			JSONObject obj = warehouseInitStockArray.getJSONObject(i);
			if(obj.getString("WarehouseId").equals(warehouseId)){
				return i;
			}
		}
		return -1;
	}
	
	private int findStockIndex(String warehouseId) throws JSONException{
		for(int i=0; i<originalSpecArray.length(); i++){
			JSONObject obj = originalSpecArray.getJSONObject(i);
			if(obj.getString("WarehouseId").equals(warehouseId)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first matching InitStock. If no row matches, the SN count is used instead. A row
	 * that fails to parse is skipped.
	 */
	private int getInitStockByWarehouse(String warehouseId){
		for (int i = 0; i < originalPropertyArray.length(); i++) {
			try {
				JSONObject obj = originalPropertyArray.getJSONObject(i);
				if(obj.getString("WarehouseId").equals(warehouseId)){
					return originalPropertyArray.getJSONObject(i).getInt("InitStock");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//如果未初始化库存, 那么到SN值中查找记录
		return getSnCountByWarehouse(warehouseId);
	}
	
	//保存时根据序列号数量生成各仓库的初始库存数据
	private void buildInitStockArray(){
		if(warehouseInitStockArray != null){
			if(warehouseInitStockArray.length()!=0){
				for(int i=0; i<warehouseInitStockArray.length(); i++){
					try {
						JSONObject jsonObject = warehouseInitStockArray.getJSONObject(i);
				    	// Existing rows are rewritten only when SN is enabled and managed.
				    	// InitStock is stored here as a string, but as an int when the array is
				    	// built new.
				    	if(isOpenSn && snManageState!=0){
				    		String initStock = "";
							String price = "";
							String initAmt = "";
					    	String warehouseId = jsonObject.getString("WarehouseId");
					    	int sncount = 0;
					    	// After SN edits, the stock recorded in originalPropertyArray wins.
					    	// Warehouses it lacks fall back to the current SN count.
					    	if(hasEditedSn && originalPropertyArray != null ){
					    		sncount = getInitStockByWarehouse(warehouseId);
					    	}else{
					    		sncount = getSnCountByWarehouse(warehouseId);
					    	}
				    		price = jsonObject.getString("InitPrice");
					    	initAmt = calcInitAmount(sncount, price);
					    	initStock = StringUtil.intToString(sncount);
							
							jsonObject.put("InitStock", initStock);
							jsonObject.put("InitAmt", initAmt);
				    	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}else{
			// A new array is built only when serial numbers apply and SN data exists. Otherwise
			// warehouseInitStockArray stays null.
			if(!isOpenSn || snManageState==0||columnArray==null){
		    	return ;
			}
			//表示初次添加的商品
			warehouseInitStockArray = new JSONArray();
			for(int i=0; i<columnArray.length(); i++){
				JSONObject object = new JSONObject();
				try {
			  		String warehouseId = columnArray.getJSONObject(i).getString("WarehouseId");
			  		String branchId = columnArray.getJSONObject(i).getString("BranchId");
					object.put("WarehouseId", warehouseId);
					object.put("BranchId", branchId);
					int sncount = 0;
					if(hasEditedSn && originalPropertyArray != null ){
			    		sncount = getInitStockByWarehouse(warehouseId);
			    	}else{
			    		sncount = getSnCountByWarehouse(warehouseId);
			    	}
					object.put("InitStock", sncount);
		    		if(columnArray.getJSONObject(i).has("WarehouseName")){
		    			object.put("WarehouseName",columnArray.getJSONObject(i).getString("WarehouseName"));
		    		}
					if(columnArray.getJSONObject(i).has("BranchName")){
			    		object.put("BranchName",columnArray.getJSONObject(i).getString("BranchName"));
			    	}
					// When editing, the price comes from the loaded initial stock ("0.00" if the
					// warehouse is absent). New products always get "0.00" price and amount.
					if(subclassType.equals("EditMerchandise")){
				  		String price = getInitPriceByWarehouse(warehouseId);
				    	String initAmt ="";
				    	initAmt = calcInitAmount(getSnCountByWarehouse(warehouseId), price);
				    	object.put("InitPrice", price);
						object.put("InitAmt", initAmt);
					}else{
						object.put("InitPrice", "0.00");
						object.put("InitAmt", "0.00");
					}
			  	} catch (JSONException e) {
					e.printStackTrace();
				}
		    	warehouseInitStockArray.put(object);
			}
		}
	}
	//根据各仓库已有的初始库存或序列号数量生成初始库存数据，并带上商品数量
	private void buildInitStockArrayWithCount(){
		if(warehouseInitStockArray != null){
			if(warehouseInitStockArray.length()!=0){
				for(int i=0; i<warehouseInitStockArray.length(); i++){
					try {
						JSONObject jsonObject = warehouseInitStockArray.getJSONObject(i);
						if(isOpenSn && snManageState!=0){
				    		String initStock = "";
							String price = "";
							String initAmt = "";
					    	String warehouseId = jsonObject.getString("WarehouseId");
					    	int sncount = 0;
					    	// Unlike buildInitStockArray, an InitStock already present in the SN
					    	// data wins over the SN count.
					    	if(hasWarehouseField(warehouseId, "InitStock")){
					    		sncount = getWarehouseIntField(warehouseId, "InitStock");
					    	}else{
					    		sncount = getSnCountByWarehouse(warehouseId);
					    	}
				    		price = jsonObject.getString("InitPrice");
					    	initAmt = calcInitAmount(sncount, price);
					    	initStock = StringUtil.intToString(sncount);
							
							jsonObject.put("InitStock", initStock);
							jsonObject.put("InitAmt", initAmt);
							// ProductCount is 0 when the warehouse has no SN entry or that entry
							// has no readable ProductCount.
							jsonObject.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
				    	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}else{
			if(!isOpenSn || snManageState==0||columnArray==null){
		    	return ;
			}
			//表示初次添加的商品
			warehouseInitStockArray = new JSONArray();
			for(int i=0; i<columnArray.length(); i++){
				JSONObject object = new JSONObject();
				try {
					String warehouseId = columnArray.getJSONObject(i).getString("WarehouseId");
					String branchId = columnArray.getJSONObject(i).getString("BranchId");
					object.put("WarehouseId", warehouseId);
					object.put("BranchId", branchId);
					int sncount = 0;
					if(hasWarehouseField(warehouseId, "InitStock")){
						sncount = getWarehouseIntField(warehouseId, "InitStock");
					}else{
						sncount = getSnCountByWarehouse(warehouseId);
					}
					object.put("InitStock", sncount);
					if(columnArray.getJSONObject(i).has("WarehouseName")){
						object.put("WarehouseName",columnArray.getJSONObject(i).getString("WarehouseName"));
					}
					if(columnArray.getJSONObject(i).has("BranchName")){
						object.put("BranchName",columnArray.getJSONObject(i).getString("BranchName"));
					}
					if(subclassType.equals("EditMerchandise")){
						String price = getInitPriceByWarehouse(warehouseId);
						String initAmt ="";
						initAmt = calcInitAmount(sncount, price);
						object.put("InitPrice", price);
						object.put("InitAmt", initAmt);
						object.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
					}else{
						object.put("InitPrice", "0.00");
						object.put("InitAmt", "0.00");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				warehouseInitStockArray.put(object);
			}
		}
	}

	/**
	 * Appends to any existing rows rather than replacing them, so a second call duplicates every
	 * warehouse. Missing fields are taken through BusiUtil.getValue.
	 */
	private void copyOriginalInitStock(){
	  	if(baseInitStockArray == null || baseInitStockArray.length()==0){
	  		return;
	  	}
	  	if(warehouseInitStockArray == null){
	  		warehouseInitStockArray = new JSONArray();
	  	}
	  	for(int i=0; i<baseInitStockArray.length(); i++){
	  		try {
				JSONObject jsonObject = baseInitStockArray.getJSONObject(i);
			
			  	JSONObject object = new JSONObject();
				object.put("InitStock", BusiUtil.getValue(jsonObject,"InitStock"));
				object.put("InitPrice", BusiUtil.getValue(jsonObject,"InitPrice"));
				object.put("InitAmt", BusiUtil.getValue(jsonObject,"InitAmt"));
				object.put("WarehouseId", BusiUtil.getValue(jsonObject,"WarehouseId"));
				object.put("BranchId", BusiUtil.getValue(jsonObject,"BranchId"));
				warehouseInitStockArray.put(object);
	  		} catch (JSONException e) {
				e.printStackTrace();
			}
	  	}
	}
	
	private String getInitPriceByWarehouse(String warehouseId){
		if(baseInitStockArray != null){
			for(int i=0; i<baseInitStockArray.length(); i++){
		  		try {
					JSONObject object = baseInitStockArray.getJSONObject(i);
			  		if(warehouseId.equals(object.getString("WarehouseId"))){
			  			return object.getString("InitPrice");
			  		}
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return "0.00";
	}
	/**
	 * Returns 0 when no SN data exists or no entry matches. This cannot be told apart from a real
	 * count of zero.
	 */
	private int getSnCountByWarehouse(String warehouseId){
		int sncount = 0;
		if(columnArray != null){
			for(int i=0; i<columnArray.length(); i++){
		  		try {
					JSONObject object = columnArray.getJSONObject(i);
			    	if(warehouseId.equals(object.getString("WarehouseId"))){
			    		sncount = columnArray.getJSONObject(i).getInt("SNCount");
				    	return sncount;
				    }
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return sncount;
	}
	
	/**
	 * Only the first entry with the warehouse id is checked, so a later duplicate entry is
	 * ignored.
	 */
	private boolean hasWarehouseField(String warehouseId,String filed){
		if(columnArray != null){
			for(int i=0; i<columnArray.length(); i++){
		  		try {
					JSONObject object = columnArray.getJSONObject(i);
			    	if(warehouseId.equals(object.getString("WarehouseId"))){
			    		return columnArray.getJSONObject(i).has(filed);
				    }
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return false;
	}
	/**
	 * Returns 0 when nothing matches. If the matching entry lacks the field, the search goes on
	 * and may match a later entry with the same id.
	 */
	private  int getWarehouseIntField(String warehouseId,String filed){
		    int filedVal = 0;
		if(columnArray != null){
			for(int i=0; i<columnArray.length(); i++){
		  		try {
					JSONObject object = columnArray.getJSONObject(i);
			    	if(warehouseId.equals(object.getString("WarehouseId"))){
			    		filedVal = columnArray.getJSONObject(i).getInt(filed);
				    	return filedVal;
				    }
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return filedVal;
	}
	
	/**
	 * Amount is price times count. For example, "12.50" with 4 serials gives 50.0 before
	 * doubleToString formats it. An unparsable price goes through strToDouble unchanged.
	 */
	private String calcInitAmount(int sncount, String price){
		String initAmt = "";
		initAmt = StringUtil.doubleToString(StringUtil.strToDouble(price)*sncount);
		return initAmt;
	}
	/**
	 * 为各单位补全默认价格、条码及主单位、排序字段
	 */
	private void fillUnitDefaults(){
		// A null or empty unit list is sent unchanged.
		if(unitJSONArray==null || unitJSONArray.length()==0){
			return;
		}
		for(int k=0;k<unitJSONArray.length();k++){
			try {
				if(!unitJSONArray.getJSONObject(k).has("SalePrice")){
					unitJSONArray.getJSONObject(k).put("SalePrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("PFPrice")){
					unitJSONArray.getJSONObject(k).put("PFPrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("LowerPrice")){
					unitJSONArray.getJSONObject(k).put("LowerPrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("BuyPrice")){
					unitJSONArray.getJSONObject(k).put("BuyPrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("BarCode")){
					unitJSONArray.getJSONObject(k).put("BarCode", "");
				}
				//主单位的IsMainUnit需要为1，UnitRatio需要为1，其他单位的IsMainUnit需要为0
				if(k==0){
					unitJSONArray.getJSONObject(k).put("IsMainUnit", 1);
					unitJSONArray.getJSONObject(k).put("UnitRatio", 1);
				}else{
					unitJSONArray.getJSONObject(k).put("IsMainUnit", 0);
				}
				//ShowSort为从0开始编号
				unitJSONArray.getJSONObject(k).put("ShowSort", k);

				//UnitValue 与 UnitId 保持一致
				if(unitJSONArray.getJSONObject(k).has(UnitListAdapter.PARAM_UnitId)){
					unitJSONArray.getJSONObject(k).put(UnitListAdapter.PARAM_UnitValue,unitJSONArray.getJSONObject(k).getString(UnitListAdapter.PARAM_UnitId));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 重置表单状态
	 */
	private void resetFormState(){
		productId="";
		hasPendingInbound = false;
		hasStartWarehouseSelectActivity = false;
		hasEditedInitStock = false;
		hasEditedSn = false;
		productBitmap = null;
		classId ="";
		isMultiUnit = false;
		isPropertyOpen = false;
		mainUnitId = "";
		brandId = "";
		productCodeText ="";
		brandText = "";
		unitName="";
		viceUnitName1="";
		viceUnitName2="";
		viceUnitName3="";
		purchasePrice=0;
		pfPriceValue=0;
		lowPriceValue=0;
		// A reset product starts enabled (state 1).
		productState=1;
		warehouseArray = null;
		
		imagePath ="";
		unitJSONArray = null;
		snJSONArray = null;
		columnArray = null;
		warehouseInitStockArray = null;
		warehouseStockWarnArray = null;
		baseInitStockArray = null;
		snManageState = 0;

		// The layout is inflated again, so views must be rebound before initData fills them.
		setContentView(R.layout.merchandise_save);
		getAllViews();
		initData();
	}

	private boolean validateInput(String name, String code, String salePrice, String pfPrice, String lowerPrice,String buyPrice,String barcode)
	{
		try{
			JSONArray array = new JSONArray();
			array.put(new JSONObject()
					.put(Validator.Param_Tip, "商品名称")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, name)
					);
			array.put(new JSONObject()
					.put(Validator.Param_Tip, "商品编号")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, code)
					);
			array.put(new JSONObject()
					.put(Validator.Param_Tip, "单位")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, unitName)
					.put(Validator.Param_FieldType, 2)//选择类型
			);
			
			// Prices are validated only for a single unit. They are optional but must fit type 4.
			if(!isMultiUnit) {
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "零售价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, salePrice)
						.put(Validator.Param_Type, 4)
						);
				
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "批发价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, pfPrice)
						.put(Validator.Param_Type, 4)
						);
				
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "最低销售价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, lowerPrice)
						.put(Validator.Param_Type, 4)
						);
				
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "参考进货价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, buyPrice)
						.put(Validator.Param_Type, 4)
						);
			}
			
			JSONObject validateResult = Validator.validatorData(array);
			
			if(!validateResult.getBoolean(Validator.Param_CanExecute))
			{
				alert(validateResult.getString(Validator.Param_ErrorMsg));
				return false;
			}
			
			// An empty barcode is allowed. Multi-unit products skip the format check.
			if (!isMultiUnit&&StringUtil.isStringNotEmpty(barcode)
					&& !StringUtil.isBarcodeFormat(barcode)) {
				alert("请输入正确的条形码，如：字母,数字,下划线,横线");
				return false;
			}

            // The serial/stock consistency check runs only when SN is enabled and snManageState is
            // 1. Each case shows its own message.
            if(isOpenSn && snManageState == 1 && !isInitStockConsistent()){
            	if(!hasSerialNumber){
					AndroidUtil.showToastMessage(this, "库存数量与序列号数量不一致", Toast.LENGTH_LONG);
					return false;
				}else{
					AndroidUtil.showToastMessage(this, "序列号启用后，每个商品都必须录入序列号，请录入相应序列号", Toast.LENGTH_LONG);
					return false;
				}
            }
            
            // Disabling a product (state 0) is refused while it has pending inbound or outbound
            // documents.
            if(productState == 0 && hasPendingInbound){
            	AndroidUtil.showToastMessage(this, "该商品存在未处理完成的待出入库\n单据，无法停用商品", Toast.LENGTH_LONG);
            	return false;
            }
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return true;
	}
}
