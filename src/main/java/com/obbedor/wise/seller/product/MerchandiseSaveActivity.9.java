package com.obbedor.wise.seller.product;
import android.view.View;
import android.widget.ImageView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.wise.seller.basedata.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,
		AsyncImageLoader.ImageCallback {
	
	AsyncImageLoader imageLoader;
	
	String imageUrl;
	
	private int pageMode;
	
	JSONArray classList;
	JSONArray detailArray;
	JSONArray warehouseStockWarnArray;
	JSONArray defaultInitStockArray;

	private DropDownView initStockView;
	private DropDownView initCostView;
	
	private DropDownView firstPropertyDropDown;//一级分类属性下拉
	private DropDownView categoryView;//所属类别下拉
	private DropDownView brandView;//品牌下拉
	private ImageView multiPropertyStateImage;//多属性状态
	
	private boolean allStockWarnSame;
	
	private void refreshInitStockView(){
		/**
		 * 累加存货期初库存，没有明细时使用默认存货期初库存
		 */
		JSONArray array = detailArray != null && detailArray.length()>0?detailArray:defaultInitStockArray;
		// Detail rows are preferred when present. The default array is used only when there are
		// none.
		double totalInitStockCount = 0.00d;
		boolean hasInitStock = false;
		if(array !=null && array.length() != 0){
			int arrayLength = array.length();
			for(int i=0; i< arrayLength; i++){
				JSONObject obj;
				try {
					obj = array.getJSONObject(i);
					StringUtil.getValueFromJSON(obj, "IsStop");
					String inGoodsStateDesc = StringUtil
							.getValueFromJSON(obj, "InitStock");
					double initStockCount = StringUtil.strToDouble(inGoodsStateDesc);
					totalInitStockCount = DoubleUtil.add(totalInitStockCount, initStockCount);
					double initPrice = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "InitPrice"));
					double initAmt = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "InitAmt"));
					// A row counts as filled if any of count, price or amount is nonzero, so zero
					// stock with a price still counts.
					if(initStockCount != 0.0 || initPrice != 0.0 || initAmt != 0.0)
						hasInitStock = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String initStockStr = "";
		// The total is formatted to the user's count decimal digits. For example, rows of 2 and
		// 3.5 give 5.5.
		if(totalInitStockCount != 0.00d){
			initStockStr = StringUtil.formatCount(totalInitStockCount+"", UserLoginInfo.getInstances().getCountDecimalDigits());
		}else{
			if(pageMode != 3){ 
				//新增模式下，默认为不启用
				initStockView.setDisable(true);
				initStockView.setClickable(true);
			}else{ 
				if(hasInitStock){
					
				}else{
				initStockStr = StringUtil.replaceNullStr(initStockStr);
				initStockView.setDisable(false);
				initStockView.setClickable(false);
				}
			}
		}
		initStockView.setText(initStockStr);
		// The serial-number menu label follows the stock text. It shows "无" when that text is
		// empty or "无".
		if(!StringUtil.isStringEmpty(initStockStr) && !initStockStr.equals("无")){
			((MenuView)findViewById(R.id.sn_manage)).setText("已填写");
		}else{
			((MenuView)findViewById(R.id.sn_manage)).setText("无");
		}
		initStockView.setHint("启用软件前已有库存");
	}
	
	private void refreshStockAlertView(){
		String stockContent = "";
		int type = 0;//0表示库存不足提醒默认为不启用，1表示启用并且填写了低高，2表示部分开启（显示已填写）
		if(warehouseStockWarnArray!=null && warehouseStockWarnArray.length()>0){
			//修改模式下，判断各仓库库存预警是否一致
			if(pageMode == 3)
				allStockWarnSame = isStockAlertUniform();
			
			// Outside mode 3 this flag is not recomputed here and keeps its earlier value, which
			// is false unless set elsewhere.
			if(allStockWarnSame){
				type = 0;
				try {
					// When all warehouses agree, the first row stands for all of them.
					JSONObject obj = warehouseStockWarnArray.getJSONObject(0);
					String LowerStock = "0";
					String HighStock = "0";
					double lowerStock = 0d;
					double highStock = 0d;
					
					if(StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(obj, "LowerStock"))){
						LowerStock = StringUtil.formatCount(StringUtil.getValueFromJSON(obj, "LowerStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
						lowerStock = StringUtil.strToDouble(LowerStock);
					} else{
						LowerStock ="";
						LowerStock = StringUtil.replaceNullStr(LowerStock);
					}
					
					if(StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(obj, "HighStock"))){
						HighStock = StringUtil.formatCount(StringUtil.getValueFromJSON(obj, "HighStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
						highStock = StringUtil.strToDouble(HighStock);
					} else{
						HighStock ="";
						HighStock = StringUtil.replaceNullStr(HighStock);
					}
	
					// Blank bounds count as 0, so type 1 needs at least one nonzero bound. For
					// example, lower "5" and blank high shows "5~" followed by the replaced blank
					// text.
					if(lowerStock != 0 || highStock != 0){
						type = 1;
						stockContent = LowerStock + "~" + HighStock;
					}else{
						type = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				// When warehouses differ, type 2 is set only if some warehouse has a nonzero
				// bound; otherwise type stays 0.
				if(hasStockAlert())
					type = 2;
			}
			
		}
		
		if(pageMode == 3){
			initCostView.setHint("");
			if(type == 0){
				stockContent = StringUtil.replaceNullStr("");
				initCostView.setDisable(false);
				initCostView.setClickable(false);
			}
			else{
				initCostView.setDisable(true);
				initCostView.setClickable(true);
				// In mode 3, a partial setup shows empty text. Other modes show "已填写" instead.
				if(type == 2){
					stockContent = "";
				}
			}
		}else{
			initCostView.setHint("库存不足/积压时提醒");
			initCostView.setDisable(true);
			initCostView.setClickable(true);
			if(type == 0)
				stockContent = "";
			else if(type == 2)
				stockContent = "已填写"; 
		}
		initCostView.setText(stockContent);
	}
	
	/**
	 * 如果没有【仓库库存表】 默认返回true
	 * 都一样返回true，否则返回false
	 */
	private boolean isStockAlertUniform(){
		
		if(warehouseStockWarnArray!=null && warehouseStockWarnArray.length()>0){
		    int arrayLength = warehouseStockWarnArray.length();
		    double lowerStockOld = 0.0d;
		    double highStockOld = 0.0d;
		    for(int i=0; i<arrayLength; i++){
		    	try {
		    		double lowerStockNew = 0.0d;
			        double highStockNew = 0.0d;
					JSONObject obj = warehouseStockWarnArray.getJSONObject(i);
					lowerStockNew = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "LowerStock"));
					highStockNew = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "HighStock"));
					
					// Every later row is compared with the first row's bounds using exact double
					// equality, so 5 and 5.0 match but 5 and 5.0001 do not.
					if(i == 0){
						 lowerStockOld = lowerStockNew;
				         highStockOld = highStockNew;
					}else{ 
						if(lowerStockOld==lowerStockNew){ 
				            if(highStockOld!=highStockNew){
				            	return false;
				            }
				        }else{
				            return false;
				        }
				    }
					
				 } catch (JSONException e) {
				    e.printStackTrace();
			 	}
		    }
	    }
		
		return true;
	}
	
	private boolean hasStockAlert(){
		
		if(warehouseStockWarnArray!=null && warehouseStockWarnArray.length()>0){
		    int arrayLength = warehouseStockWarnArray.length();
		    double lowerStock = 0.0d;
		    double highStock = 0.0d;
		    for(int i=0; i<arrayLength; i++){
		    	
		    	try {
		    		JSONObject obj = warehouseStockWarnArray.getJSONObject(i);
		    		lowerStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "LowerStock"));
		    		// Stops at the first warehouse with any nonzero bound. Unparseable rows are
		    		// skipped.
		    		if(lowerStock != 0)
		    			return true;
					
		    		highStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "HighStock"));
		    		if(highStock != 0)
		    			return true;
					
				 } catch (JSONException e) {
				    e.printStackTrace();
			 	}
		    }
	    }
		
		return false;
	}

}
