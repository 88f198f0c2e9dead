/*
 * Shows one promotion activity, either special-price or combo, and offers a "more" menu to
 * promote, edit, enable/disable or copy it. onCreate reads the intent extras and checks view
 * permission. It then builds the menu listeners and their labels in matching order and asks
 * promotionBusiness for the activity detail. The reply arrives in handle, which fills the header
 * views, appends rows to the static listData and renders them with showProductItems or
 * showComboItems. A state-change reply either opens the edit screen or clears listData and queries
 * again. A shake reported through messageHandler opens the help page.
 */
package com.obbedor.wise.seller.order.promotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PromotionDetail extends BaseActivity {
	/**
	 * Static, so its rows outlive any one instance. onCreate clears it and the refresh path clears
	 * it before re-querying, because handle only appends; without the clear, each reply would add
	 * its rows again.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();

	private TextView promotionName,promotionPeriod,promotionDescription;
	private ImageView promotionImage;
	private com.obbedor.wise.seller.business.FinanacialManagementBusiness promotionBusiness;
	private AsyncImageLoader imageLoader;
	/**
	 * Stays empty until the detail reply sets it, so a menu action taken before then sends an
	 * empty id.
	 */
	private String activityId = "";
	private String activityNo;
	/**
	 * activityState starts as "1" (treated as enabled). It is replaced first by the intent extra
	 * and then by the detail reply; the edit and enable/disable actions read whatever value it
	 * holds when they run.
	 */
	private String activityImage = ""; private String activityState = "1";
	/**
	 * These two ids are the menu keys passed to BusiUtil.getPermByMenuId, selected by
	 * activityType.
	 */
	private String comboMenuId="160101";
	private String specialPriceMenuId="160301";

	/**
	 * Set to true only by the edit dialog's confirm button, just before it sends the state update.
	 * handle reads it to choose between opening the editor and refreshing, then resets it.
	 */
	private boolean reopenAfterUpdate = false; //是否停用改活动后重新打开修改页面，停用成功后重新打开页面

	/**
	 * The title, permission key and help module test for "1", while handle renders combo rows only
	 * for "2". Any other value therefore gets combo titles but product rows.
	 */
	private String activityType = "1";	// 1. 特价  2: 套餐
	/**
	 * The handler is passed to the sensor listener in onCreate. Message what 10 runs shakeAction;
	 * other codes are ignored.
	 */
	Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                	// While BaseActivity.IsOpenHelpPage is set, the shake is dropped, so no second
                	// help page is started.
                	if(!BaseActivity.IsOpenHelpPage) {
	                     shakeAction();
                	}
                	break;
            }
        }
   };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Built before onResume runs, so the registration there has a listener to add.
		 sensorEventListener=new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.promotion_detail_xml);

		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		if(getIntent().hasExtra("activityType")){
			activityType = getIntent().getStringExtra("activityType");
		}
		
		// activityType "1" maps to the special-price menu; every other value maps to the combo
		// menu. The same rule repeats in each listener and in shakeAction.
		String menuId=activityType.equals("1") ? specialPriceMenuId:comboMenuId;
		// finish() only schedules the close: the rest of onCreate still runs, including the detail
		// query.
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
		}
		
		if(getIntent().hasExtra("activityState")){
			activityState = getIntent().getStringExtra("activityState");
		}
		
		// Read with a default of 0. Only 0 or 1 lets the promote entry appear, together with an
		// enabled state.
		if(getIntent().hasExtra("selectType")){
			selectType = getIntent().getIntExtra("selectType",0);
		}
		if(activityType.equals("1")){
			titleBar.setTitle("特价活动详情");
		}else{
			titleBar.setTitle("套餐活动详情");
		}
		// Removes rows a previous instance may have left in the shared static list.
		listData.clear();
		promotionBusiness = new FinanacialManagementBusiness(this);
		
		promotionName = (TextView)this.findViewById(R.id.promotion_name);
		promotionPeriod = (TextView)this.findViewById(R.id.promotion_peroid);
		promotionDescription = (TextView)this.findViewById(R.id.promotion_decrible);
		promotionImage = (ImageView)this.findViewById(R.id.promotion_img);;
		
		// morenames below is built with the same condition and in the same order, so each label
		// sits at the same index as its listener. Any change to one list must be made to both.
		List<View.OnClickListener> morelistener = new LinkedList<>();
		// Uses activityState as known at creation (intent extra or default), not the state from
		// the reply.
		if(activityState.equals("1")&&(selectType==1||selectType==0))
			morelistener.add(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					titleBar.popupWindow.dismiss();
					
					// Compatibility-mode gate, repeated in every menu action. The preference key
					// is the lower-cased user id plus IsOnlinePatternKey, defaulting to true. When
					// it reads false, a toast is shown and the action stops.
					if(!BusiUtil.getSharedPreferencesValue(baseContext,
	    					UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
		      			AndroidUtil.showToastMessage(PromotionDetail.this,
		      					"当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
		      			return;
					}
					
					Intent intent = new Intent();
					intent.putExtra("IsFromPromotion", true);
                    intent.putExtra("IsFromPromotion", true);
					intent.putExtra("ActivityImage", activityImage);
					// promotionName holds the name from the detail reply once it has arrived.
					intent.putExtra("ActivityName", promotionName.getText());
					intent.putExtra("ActivityId", activityId);
					intent.putExtra("ActivityType", activityType);
					intent.setClass(PromotionDetail.this, InviteCustomOpenInternetShopDialog.class);
					startActivity(intent);
				}
			});

		morelistener.add(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				titleBar.popupWindow.dismiss();
				
				if(!BusiUtil.getSharedPreferencesValue(baseContext,
    					UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
	      			AndroidUtil.showToastMessage(PromotionDetail.this,
	      					"当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
	      			return;
				}
				String menuId=activityType.equals("1") ? specialPriceMenuId:comboMenuId;
				if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
			    	AndroidUtil.showToastMessage(PromotionDetail.this, PromotionDetail.this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				}else{
					// An enabled activity cannot be edited directly. The dialog offers to disable
					// it first, and the reply to that update then opens the editor from handle.
					if(activityState.equals("1")){
						confirm("活动在启用状态下不可编辑，是否停用改活动","确认","取消",new DialogInterface.OnClickListener() {
		                    
		                    @Override
		                    @Instrumented
		                    public void onClick(DialogInterface dialog, int which) {
		                    	VdsAgent.onClick(this, dialog, which);
		                    	String menuId=activityType.equals("1") ? specialPriceMenuId:comboMenuId;
		        				// Disabling needs PERM_STOP in addition to the PERM_ADD_EDIT
		        				// already checked for editing.
		        				if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_STOP)){
		        			    	AndroidUtil.showToastMessage(PromotionDetail.this, PromotionDetail.this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		        				}else{
		        					try {
		        						// Set before the request so handle takes the reopen path.
		        						// If updatePromotionState throws, the flag stays set until
		        						// the next state reply.
		        						reopenAfterUpdate = true;										
										 // Here activityState is "1", so the computed new state is
										 // "0".
										 promotionBusiness.updatePromotionState(activityId
					        					, activityType, activityNo, activityState.equals("0") ? "1":"0");
									} catch (JSONException e) {
										e.printStackTrace();
									}
		        				}
		                    }
		                }, new DialogInterface.OnClickListener(){

							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								dialog.dismiss();
							}
		                });
					}else{
						// A disabled activity opens the editor straight away with its type and id.
						Intent intent = new Intent();
						intent.setClass(PromotionDetail.this, BarginPriceAddOrderActivity.class);
						intent.putExtra("activityType", activityType);
						intent.putExtra("ActivityId", activityId);
						startActivity(intent);
					}
				}
			}
		});
		
		morelistener.add(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				titleBar.popupWindow.dismiss();
				if(!BusiUtil.getSharedPreferencesValue(baseContext,
    					UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
	      			AndroidUtil.showToastMessage(PromotionDetail.this,
	      					"当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
	      			return;
				}
				String menuId=activityType.equals("1") ? specialPriceMenuId:comboMenuId;
				// Enable/disable only needs PERM_STOP. Toggle rule: state "0" sends "1", and "1"
				// or any other value sends "0".
				if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_STOP)){
			    	AndroidUtil.showToastMessage(PromotionDetail.this, PromotionDetail.this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				}else{
					try {										
						 promotionBusiness.updatePromotionState(activityId
	        					, activityType, activityNo,activityState.equals("0") ? "1" : "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		morelistener.add(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				titleBar.popupWindow.dismiss();
				
				if(!BusiUtil.getSharedPreferencesValue(baseContext,
    					UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
	      			AndroidUtil.showToastMessage(PromotionDetail.this,
	      					"当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
	      			return;
				}
				String menuId=activityType.equals("1") ? specialPriceMenuId:comboMenuId;
				if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
			    	AndroidUtil.showToastMessage(PromotionDetail.this, PromotionDetail.this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				}else{
					// Copying uses the same target as editing plus IsCope=true. It needs no state
					// change and no PERM_STOP.
					Intent intent = new Intent();
					intent.setClass(PromotionDetail.this, BarginPriceAddOrderActivity.class);
					intent.putExtra("ActivityId", activityId);
					intent.putExtra("activityType", activityType);
					intent.putExtra("IsCope", true);
					startActivity(intent);
				}
			}
		});
		
		List<String> morenames = new LinkedList<>();
		// The if has no braces, so it guards only the promote label. The other three labels are
		// always added, matching the three unconditional listeners.
		if(activityState.equals("1")&&(selectType==0||selectType==1))
		  morenames.add("推广");
		  morenames.add("编辑");
		  morenames.add("启用/停用");
		  morenames.add("复制新增");
	
		titleBar.setBtnRightThird(R.drawable.title_more_btn, morelistener, morenames,"更多");
		try {
			// The reply arrives later in handle. The ActivityId extra is required: without it,
			// getStringExtra returns null and toString throws.
			promotionBusiness.queryPromotionDetail(getIntent().getStringExtra("ActivityId").toString(), activityType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Rebuilds the special-price rows from listData in the listView container. Each row has a
	 * struck-through old price, the special price per unit, and a tap that opens product detail.
	 */
	private void showProductItems(){
		LinearLayout itemlist = (LinearLayout)this.findViewById(R.id.listView);
		// Clears earlier rows so a refresh does not stack rows under the old ones.
		itemlist.removeAllViews();
		
		LogUtil.d("123456799",listData+"");
		for(int i = 0;i<listData.size();i++){
			View productItem = getLayoutInflater().inflate(R.layout.promotion_product_list_item, null);	
			Map<String,Object> itemData = listData.get(i);
			
			// Every key read with toString here must be present and non-null. handle puts IsDel,
			// ProductState, ProductImg, OldPrice and the unit name for each product row.
			if(itemData.get("IsDel").toString().equals("1"))
				continue;
			// A stopped product shows stop_img. If IsShelf is "0", the same view is shown with the
			// not-shelf drawable, which replaces the stop image.
			if(itemData.get("ProductState").toString().equals("0"))
				productItem.findViewById(R.id.stop_img).setVisibility(View.VISIBLE);
			if(itemData.containsKey("IsShelf")){
                if(itemData.get("IsShelf").toString().equals("0"))
                {
                    productItem.findViewById(R.id.stop_img).setVisibility(View.VISIBLE);
                    ((ImageView)productItem.findViewById(R.id.stop_img)).setImageResource(R.drawable.bg_not_shelf);
                }
			}
			// Uses the listData index, so if row 0 is skipped as deleted, the first visible row
			// still shows its top line.
			if(i == 0){
				productItem.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				productItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			TextView cashView = (TextView)productItem.findViewById(R.id.price_lable);
			cashView.setText("特价：");
			
			
			TextView productName = (TextView)productItem.findViewById(R.id.product_name);
			// Caps the name at three quarters of the screen width; for example, 1080 px gives 810
			// px.
			productName.setMaxWidth((int)(AndroidUtil.getScreenWidth(this)*0.75));
			ImageView productImg = (ImageView)productItem.findViewById(R.id.product_img);    		
			if(StringUtil.isStringNotEmpty(itemData.get("ProductImg").toString())){
				imageLoader = new AsyncImageLoader(this,isHidePicture);		
				imageLoader.loadDrawableByPicasso(productImg, itemData.get("ProductImg").toString(), R.drawable.no_photo_order);

			}else
				productImg.setImageResource(R.drawable.no_photo_order);
			
			
			productItem.findViewById(R.id.count_ll).setVisibility(View.GONE);
			productItem.findViewById(R.id.bargin_price_ll).setVisibility(View.VISIBLE);
			String productForm = "";
            if(itemData.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
            {
                productForm = String.valueOf(itemData.get(SaleModifyDataAdapter.PARAM_ProductForm));
            }
			String propertyList = "";
			if(itemData.containsKey("PropertyList")){
				propertyList = String.valueOf(BusiUtil.formatPropertyList(itemData.get("PropertyList")
                        .toString()));
			}
			
			// Product type 2 drops the property list from the name.
			if(BusiUtil.getProductType()==2)
				propertyList = "";
			
			String SpecialPrice = "";
			if(itemData.containsKey("SpecialPrice")){
				SpecialPrice = itemData.get("SpecialPrice").toString();
			}
			
			TextView barginPrice = (TextView)productItem.findViewById(R.id.bargin_price);			
			// Shows the formatted SpecialPrice, a slash, then the unit name. A missing
			// SpecialPrice formats an empty string.
			barginPrice.setText(StringUtil.parseMoneySplitView(SpecialPrice,
                    BaseActivity.MoneyDecimalDigits)+
					"/"+itemData.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());

			
			// For example, name "Tea", form "500g" and an empty property list give "Tea/500g";
			// each empty part adds no slash.
			productName.setText(String.valueOf(itemData.get(SaleModifyDataAdapter.PARAM_ProductName))+
                    (StringUtil.isStringEmpty(productForm)?"":"/"+ productForm)+
					(StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList));
			
			
			TextView productPrice = (TextView)productItem.findViewById(R.id.product_price);
			productPrice.setText(StringUtil.parseMoneySplitView(itemData.get("OldPrice").toString(),
					BaseActivity.MoneyDecimalDigits));
			productPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG ); //中划线 
			BusiUtil.getValueFromMap(itemData, SaleModifyDataAdapter.PARAM_ProductUnitName);
			// Copied to a final local for the click listener. It is the listData index, which
			// counts skipped deleted rows.
			final int position = i;

			productItem.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent();
						// Opens product detail through an implicit action rather than a class. The
						// result comes back under request code 151.
						intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetailProduct");
						intent.putExtra("ActionType", "com.obbedor.wise.seller.order.action.saleOrderAdd");
						intent.putExtra("ProductId", itemData.get(SaleModifyDataAdapter.PARAM_ProductId).toString());
						intent.putExtra("Position", position);
						intent.putExtra("SaleType", 4);
						intent.putExtra("ProductForm", itemData.get("ProductForm").toString());
						intent.putExtra("UnitId", itemData.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
						intent.putExtra("UnitName", itemData.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
						intent.putExtra("ProductUnitName", itemData.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
                        intent.putExtra("classname",BarginPriceAddOrderActivity.class.getName());
						intent.putExtra("IsDecimal", itemData.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
						intent.putExtra("ProductName", itemData.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("PropertyList", itemData.get("PropertyList").toString());
						intent.putExtra("SpecialPrice", itemData.get("SpecialPrice").toString());
						intent.putExtra("OldPrice", itemData.get("OldPrice").toString());
						intent.putExtra("ProductImg", itemData.get("ProductImg").toString());

						startActivityForResult(intent, 151);
						}
					});
		
			
			itemlist.addView(productItem);
		}
	}
	
	/**
	 * Rebuilds combo rows from listData. Each row shows name, code and price per piece, and a tap
	 * opens AddPTActivity in detail mode for that combo.
	 */
	private void showComboItems(){
		LinearLayout itemlist = (LinearLayout)this.findViewById(R.id.listView);
		itemlist.removeAllViews();
		for(int i = 0;i<listData.size();i++){
			View productItem = getLayoutInflater().inflate(R.layout.pt_add_list_item, null);	
			final Map<String,Object> itemData = listData.get(i);
			
			// PTState "0" marks a stopped combo with stop_img.
			if(itemData.get("PTState").toString().equals("0"))
				productItem.findViewById(R.id.stop_img).setVisibility(View.VISIBLE);
			TextView ptName = (TextView)productItem.findViewById(R.id.PtName);
			TextView ptNo = (TextView)productItem.findViewById(R.id.PtNo);
			TextView ptPrice = (TextView)productItem.findViewById(R.id.PtPrice);
			ptName.setText(itemData.get("PTName").toString());
			ptNo.setText(itemData.get("PTCode").toString());
			ptPrice.setText(itemData.get("PTPrice").toString()+"/个");
			
			final int position = i;
			
			productItem.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					intent.setClass(PromotionDetail.this, AddPTActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("ptname", itemData.get("PTName").toString());
					intent.putExtra("ptno", itemData.get("PTCode").toString());
					intent.putExtra("ptprice", itemData.get("PTPrice").toString());
					intent.putExtra("showDetail", true);		
					intent.putExtra("PTId", itemData.get("PTId").toString());
					// PTDetailList is the raw JSONArray kept by handle. Each element becomes a map
					// using the keys AddPTActivity reads: PTCount becomes SaleCount, PTPrice
					// becomes SalePrice, IsDecimal1 becomes IsDecimal, and UnitName fills both
					// unit-name keys.
					JSONArray detailArray = (JSONArray)itemData.get("PTDetailList");
					//转换json数据为Map数组
					List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
					for(int i=0;i<detailArray.length();i++){
						Map<String,Object> map = new HashMap<String,Object>();
						try {
							map.put("UnitName", detailArray.getJSONObject(i).get("UnitName"));
							map.put("ProductUnitName", detailArray.getJSONObject(i).get("UnitName"));
							map.put("ProductCode", detailArray.getJSONObject(i).get("ProductCode"));
							map.put("ProductForm", detailArray.getJSONObject(i).get("ProductForm"));
							map.put("ProductId", detailArray.getJSONObject(i).get("ProductId"));					
							map.put("SaleCount", detailArray.getJSONObject(i).get("PTCount"));
							map.put("SalePrice", detailArray.getJSONObject(i).get("PTPrice"));
							map.put("PropertyList", detailArray.getJSONObject(i).get("PropertyList"));												
							map.put("ProductName", detailArray.getJSONObject(i).get("ProductName"));
							map.put("ProductUnit", detailArray.getJSONObject(i).get("ProductUnit"));
							map.put("ProductImg", detailArray.getJSONObject(i).get("ProductImg"));
							map.put("IsDecimal", detailArray.getJSONObject(i).get("IsDecimal1"));
							map.put("ProductState", detailArray.getJSONObject(i).get("ProductState"));
							// IsShelf defaults to "1" when absent. An element missing any other
							// key throws JSONException and is left out of listMap.
							map.put("IsShelf", detailArray.getJSONObject(i).has("IsShelf")?detailArray.getJSONObject(i).get("IsShelf"):"1");
							listMap.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// AddPTActivity reads its rows from this static list, so it must be assigned
					// before the activity starts.
					AddPTActivity.listData = listMap;	
					startActivityForResult(intent, 12);
				}
			});
			
			itemlist.addView(productItem);
		}
	}

	/**
	 * Callback for business replies. On success it branches on the action name; on failure it
	 * shows the reply message as a dialog. Any exception is logged and leaves the screen partly
	 * filled.
	 */
	@Override
	public void handle(Object data,MessageType type){
		try{
		if(data instanceof BusinessData){
			BusinessData busiData = (BusinessData)data;
			
			if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
				
				if(promotionBusiness.ACT_QueryProductActivityById.equals(busiData.getActionName())){
					
					// activityId and activityNo come from the reply, so the later update and edit
					// actions use the server's values rather than the intent's.
					activityId = busiData.getData().getJSONObject("Data").get("ActivityId").toString();
					activityNo = busiData.getData().getJSONObject("Data").get("ActivityNo").toString();
					
					promotionName.setText(busiData.getData().getJSONObject("Data").get("ActivityName").toString());
					// parse reads a leading yyyy-MM-dd and ignores trailing text, so a value with
					// a time part displays only its date. If either date fails to parse,
					// format(null) throws, the outer catch logs it, and the remaining fields stay
					// unset.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date sdate = null,edate = null;
					try {
						sdate = sdf.parse(busiData.getData().getJSONObject("Data").get("StartDate").toString());
						edate = sdf.parse(busiData.getData().getJSONObject("Data").get("EndDate").toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					promotionPeriod.setText(sdf.format(sdate)+"~"+sdf.format(edate));
					promotionDescription.setText(busiData.getData().getJSONObject("Data").get("ActivityRemark").toString());
					// Refreshes the state that the edit and enable/disable actions read. The menu
					// labels built in onCreate are not rebuilt.
					activityState = busiData.getData().getJSONObject("Data").get("ActivityState").toString();
					imageLoader = new AsyncImageLoader(this,isHidePicture);		
					
					activityImage = busiData.getData().getJSONObject("Data").get("ActivityImage").toString();
					imageLoader.loadDrawableByPicasso(promotionImage, activityImage, R.drawable.no_photo);

					
					// The rows are appended to listData, which relies on it having been cleared
					// before this query.
					JSONArray billDetails = busiData.getData().getJSONObject("Data").getJSONArray("BillDetails");
					// Combo rows keep PTDetailList as a JSONArray, which showComboItems converts
					// when a row is tapped.
					if(activityType.equals("2")){
						for(int i=0;i<billDetails.length();i++){
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("PTName", billDetails.getJSONObject(i).get("PTName").toString());
							map.put("PTCode",billDetails.getJSONObject(i).get("PTCode").toString());
							map.put("PTPrice", billDetails.getJSONObject(i).get("SalePrice").toString());	
							map.put("PTDetailList", billDetails.getJSONObject(i).get("PTDetailList"));	
							map.put("PTId", billDetails.getJSONObject(i).get("PTId"));	
							map.put("PTState", billDetails.getJSONObject(i).get("PTState"));	

							listData.add(map);
						}
						
						this.showComboItems();						
					}else{
						
						for(int i=0;i<billDetails.length();i++){
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("ProductId", billDetails.getJSONObject(i).get(SaleModifyDataAdapter.PARAM_ProductId).toString());
							map.put("ProductForm", billDetails.getJSONObject(i).get("ProductForm").toString());
							map.put("ProductUnit", billDetails.getJSONObject(i).get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
							map.put("ProductUnitName", billDetails.getJSONObject(i).get("UnitName").toString());
							map.put("IsDecimal", billDetails.getJSONObject(i).get("IsDecimal1").toString());
							map.put("ProductName", billDetails.getJSONObject(i).get(SaleModifyDataAdapter.PARAM_ProductName).toString());
							map.put("PropertyList", billDetails.getJSONObject(i).get("PropertyList").toString());												
							map.put("SpecialPrice", billDetails.getJSONObject(i).get("SpecialPrice").toString());
							map.put("OldPrice", billDetails.getJSONObject(i).get("OldPrice").toString());
							map.put("ProductImg", billDetails.getJSONObject(i).get("ProductImg"));
							map.put("IsDel", billDetails.getJSONObject(i).get("IsDel"));
							map.put("ProductState", billDetails.getJSONObject(i).get("ProductState"));
                            // IsShelf defaults to "1" when absent, so a missing flag never shows
                            // the not-shelf mark.
                            map.put("IsShelf", billDetails.getJSONObject(i).has("IsShelf")?billDetails.getJSONObject(i).get("IsShelf"):"1");
							listData.add(map);
						}
						
						this.showProductItems();						
					}
				}else if(promotionBusiness.ACT_QueryProductActivityById.equals(busiData.getActionName())){
					AndroidUtil.showToastMessage(this,
							busiData.getData().getString(busiData.RP_Message),Toast.LENGTH_SHORT);
				}else if(promotionBusiness.ACT_UpdatePromotionState.equals(busiData.getActionName())){
					// Reopen path after the edit dialog disabled the activity. The flag is reset
					// before the editor starts, so the next state reply refreshes instead.
					if(reopenAfterUpdate){
						Intent intent = new Intent();
						intent.setClass(this, BarginPriceAddOrderActivity.class);
						intent.putExtra("ActivityId", activityId);
						intent.putExtra("activityType", activityType);
						reopenAfterUpdate = false;
						startActivity(intent);
					}else{
						// activityState still holds the state from before the toggle, so "1" means
						// the activity has just been disabled.
						if(activityState.equals("1"))
							AndroidUtil.showToastMessage(this,"已停用该活动",Toast.LENGTH_SHORT);
						else
							AndroidUtil.showToastMessage(this,"已启用该活动",Toast.LENGTH_SHORT);
						// Cleared before the re-query because handle appends rows.
						listData.clear();
				    	//启用/停用操作成功， 重新刷新页面
				    	try {
							promotionBusiness.queryPromotionDetail(activityId, activityType);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	// Raises the shared BaseTabListActivity.isRunReloadOnce flag after a
				    	// successful toggle.
				    	BaseTabListActivity.isRunReloadOnce = true;
					}
				}
				
			}else{
			   	   // A failed reply of any action shows its message through sendMessageToActivity
			   	   // as a dialog.
			   	   sendMessageToActivity(busiData.getData().getString(busiData.RP_Message), MessageType.SHOW_DIALOG);
			}
		   }	
		}catch(Exception ex){
			// Missing JSON keys, null values and date failures all end here, logged only.
			LogUtil.d("123456",ex+"");
		}
	}
	/**
	 * Registers the shake listener for the accelerometer at normal delay, paired with the
	 * unregister in onStop. Both calls are skipped when sensorManager is null.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        // 注册加速度感应器，在 onStop() 中反注册
        if(sensorManager != null) {
           sensorManager.registerListener(sensorEventListener,
                 sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                     SensorManager.SENSOR_DELAY_NORMAL);
        }
  }

	 // 反注册传感器监听
    @Override
    protected void onStop() {
        super.onStop();
        if(sensorManager != null) {   
           sensorManager.unregisterListener(sensorEventListener);
        }
    }
    
    
    /**
     * Opens the help page for the detail module that matches activityType: "1" picks the
     * special-price module, and every other value picks the combo module.
     */
    public void shakeAction(){
  	    	Intent intent = new Intent();
  	    	intent.setClass(baseContext, HelpPageActivity.class);
  	    	if(activityType.equals("1")){
  		    	intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_TJ_Detail);
  	    	}else{
  		    	intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_PT_Detail);  	    		
  	    	}
  			startActivity(intent);
   }
	/**
	 * Declared here but read in onCreate. It is set only from the selectType extra and gates the
	 * promote entry together with activityState.
	 */
	private int selectType=0;
}
