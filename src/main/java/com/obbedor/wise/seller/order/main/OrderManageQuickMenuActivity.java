/*
 * Shows the order-management quick functions and marks the ones the current user has already
 * added. onCreate inflates the layout, hides, shows or relabels items by product type and login
 * flags, and gathers the QuickMenuItemView items into quickMenuItems. It then reads the user's
 * saved menu ids from the local database and marks matching items. Section headers fold their
 * groups open or shut, keeping each state as text in a TextView. handle reacts to the IO-state
 * business result by revealing two more items.
 */
package com.obbedor.wise.seller.order.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.db.LoginUserDBHelper;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.views.QuickMenuItemView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 订单管理快捷菜单选择
 */
public class OrderManageQuickMenuActivity extends BaseActivity {
	
	/**
	 * Items that loadSelectedMenus searches when it marks saved menus; an item missing from this
	 * list is never marked, even if the user saved it.
	 */
	List<QuickMenuItemView> quickMenuItems = new LinkedList<QuickMenuItemView>();
	/**
	 * Hidden state holders for the foldable sections: text "0" means folded, and any other text
	 * counts as open.
	 */
	private TextView isOpenText1 = null;
	private TextView isOpenText2 = null;
	private TextView isOpenText3 = null;
	private TextView isOpenText4 = null;
	private TextView isOpenText5 = null;
	private TextView isOpenText6 = null;
	private TextView isOpenText8 = null;
	
	private TitleBarView titleBar = null;
	/**
	 * Order matters here: every visibility rule and every list add must run before
	 * loadSelectedMenus, because marking only searches quickMenuItems as it stands at that moment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_manage_quick_menu);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("添加快捷功能");
		// The back button goes through onBackClick, so the caller gets a result code.
		titleBar.setBtnLeftOnClickListener(v -> OrderManageQuickMenuActivity.this.onBackClick(v));
		
		// Product type 1 shows item_506; item_701 is also hidden there unless the user's
		// getIsSysBranch flag is set.
		if(1 == BusiUtil.getProductType()) {
			findViewById(R.id.item_506).setVisibility(View.VISIBLE);
			//总部的用户才能新增内部订货
			if(!UserLoginInfo.getInstances().getIsSysBranch())
				findViewById(R.id.item_701).setVisibility(View.GONE);
		}
		
		// Type 51 only relabels item_700; item_908 is made visible for the same type further down.
		if(BusiUtil.getProductType() == 51){
			((QuickMenuItemView)findViewById(R.id.item_700)).setLabel("门店订单");
		}

		// Type 2 hides six items and rewrites item_403's text; for every other type, only item_207
		// depends on the write-off flag.
		if(2 == BusiUtil.getProductType()){
			findViewById(R.id.item_700).setVisibility(View.GONE);
			findViewById(R.id.item_701).setVisibility(View.GONE);
			findViewById(R.id.item_110).setVisibility(View.GONE);
			findViewById(R.id.item_106).setVisibility(View.GONE);
			findViewById(R.id.item_507).setVisibility(View.GONE);
			findViewById(R.id.item_207).setVisibility(View.GONE);
			((QuickMenuItemView)findViewById(R.id.item_403)).setContent("商品的库存状况");
		}else{
			if(!UserLoginInfo.getInstances().getIsOpenWriteOff()){
				findViewById(R.id.item_207).setVisibility(View.GONE);
			}
		}

		// These views must be found before any header click, because onMenuHeadClick reads their
		// text without a null check.
		isOpenText1 = (TextView)findViewById(R.id.is_open_1);
		isOpenText2 = (TextView)findViewById(R.id.is_open_2);
		isOpenText3 = (TextView)findViewById(R.id.is_open_3);
		isOpenText4 = (TextView)findViewById(R.id.is_open_4);
		isOpenText5 = (TextView)findViewById(R.id.is_open_5);
		isOpenText6 = (TextView)findViewById(R.id.is_open_6);
		isOpenText8 = (TextView)findViewById(R.id.is_open_8);
		
		// All seven headers share one listener, which tells them apart by view id; there is no
		// header 7 in the code.
		findViewById(R.id.menu_head_1).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_2).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_3).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_4).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_5).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_6).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_8).setOnClickListener(menuHeadClickListener);
		
		// Items are added whether or not they are visible, so a hidden item that matches a saved
		// id is still marked.
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_700));
		// item_907 and item_908 join the list only under the same conditions that make them
		// visible, so otherwise they can never be marked.
		if(UserLoginInfo.getInstances().getShowOnlineOrder() && BusiUtil.isOnlinePattern()){
			quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_907));
			findViewById(R.id.item_907).setVisibility(View.VISIBLE);
		}
		if(BusiUtil.getProductType() == 51){
			quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_908));
			findViewById(R.id.item_908).setVisibility(View.VISIBLE);
		}
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_101));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_102));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_701));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_103));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_104));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_105));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_106));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_107));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_108));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_109));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_110));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_111));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_112));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_201));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_202));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_203));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_204));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_205));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_206));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_207));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_301));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_302));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_401));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_402));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_403));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_404));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_405));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_406));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_407));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_409));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_408));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_501));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_504));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_505));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_506));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_507));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_508));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_601));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_805));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_802));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_803));
		quickMenuItems.add((QuickMenuItemView)findViewById(R.id.item_804));
		
		// Marks saved menus first, then starts the IO-state request whose reply handle processes.
		loadSelectedMenus();

		queryIOState();
	}
	
	/**
	 * Always reports result code 1 before closing, whatever was changed on this screen.
	 */
	private void onBackClick(View v) {
		setResult(1);
		finish();
	}
	
	/**
	 * Matches each stored MenuId against the items in quickMenuItems and calls setIsAdd on the
	 * first match. If the query throws a JSONException, the stack trace is printed and items
	 * marked so far stay marked.
	 */
	private void loadSelectedMenus(){
		JSONArray menus;
		try {
			// The user id is lower-cased and its single quotes are doubled so it stays one SQL
			// string literal. For example, o'neil becomes o''neil and is compared against
			// lower(userId); rows with a null MenuId are left out.
			menus = LoginUserDBHelper.queryJSONArray("select MenuId from Local_User_QuickMenu where lower(userId) ='" 
					+ UserLoginInfo.getInstances().getUserId().toLowerCase().replace("'", "''") + "' and MenuId notnull", null);
			
			// With no saved rows nothing is marked, and every item keeps its default state from
			// the layout.
			if(menus.length() > 0){
				int len = menus.length();
				int len1; 
				QuickMenuItemView view;
				String menuId = "";
				// Nested scan over saved ids × items: for 5 saved ids and 45 items, at most 225
				// comparisons. The break stops at the first item with that id, and a duplicate id
				// just marks the same item again.
				for(int i = 0 ; i < len ; i++){
					menuId = menus.getJSONObject(i).getString("MenuId");
					len1 = quickMenuItems.size();
					for(int j = 0 ; j < len1 ; j++){
						view = quickMenuItems.get(j);
						if(menuId.equals(view.getMenuId())){
							view.setIsAdd();
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			// A failing JSON read only prints the trace, leaving the screen partly marked instead
			// of closing it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Each header branch toggles its own section the same way. For example, if is_open_1 shows
	 * "1", a click sets it to "0", shows the right arrow and hides menu_top1. A second click sets
	 * it to "1", shows the down arrow and shows menu_top1 again.
	 */
	private void onMenuHeadClick(View v){
		int id = v.getId(); 
		
		if(id == R.id.menu_head_1){
			// Anything other than "0", including the layout's first text, is treated as open, so
			// the first click on a header folds its section.
			if(!isOpenText1.getText().toString().equals("0")){
				isOpenText1.setText("0");
				 ((ImageView)findViewById(R.id.arrow_icon_1)).setImageResource(R.drawable.quick_select_right_arrow);
				 findViewById(R.id.menu_top1).setVisibility(View.GONE);
			}else{
				isOpenText1.setText("1");
				((ImageView)findViewById(R.id.arrow_icon_1)).setImageResource(R.drawable.quick_select_down_arrow);
				findViewById(R.id.menu_top1).setVisibility(View.VISIBLE);
			}
		}else if(id == R.id.menu_head_2){
			if(!isOpenText2.getText().toString().equals("0")){
				isOpenText2.setText("0");
				 ((ImageView)findViewById(R.id.arrow_icon_2)).setImageResource(R.drawable.quick_select_right_arrow);
				 findViewById(R.id.menu_top2).setVisibility(View.GONE);
			}else{
				isOpenText2.setText("1");
				 ((ImageView)findViewById(R.id.arrow_icon_2)).setImageResource(R.drawable.quick_select_down_arrow);
				 findViewById(R.id.menu_top2).setVisibility(View.VISIBLE);
			}
		}else if(id == R.id.menu_head_3){
			if(!isOpenText3.getText().toString().equals("0")){
				isOpenText3.setText("0");
				 ((ImageView)findViewById(R.id.arrow_icon_3)).setImageResource(R.drawable.quick_select_right_arrow);
				 findViewById(R.id.menu_top3).setVisibility(View.GONE);
			}else{
				isOpenText3.setText("1");
				 ((ImageView)findViewById(R.id.arrow_icon_3)).setImageResource(R.drawable.quick_select_down_arrow);
				 findViewById(R.id.menu_top3).setVisibility(View.VISIBLE);
			}
		}else if(id == R.id.menu_head_4){
			if(!isOpenText4.getText().toString().equals("0")){
				isOpenText4.setText("0");
				 ((ImageView)findViewById(R.id.arrow_icon_4)).setImageResource(R.drawable.quick_select_right_arrow);
				 findViewById(R.id.menu_top4).setVisibility(View.GONE);
			}else{
				isOpenText4.setText("1");
				 ((ImageView)findViewById(R.id.arrow_icon_4)).setImageResource(R.drawable.quick_select_down_arrow);
				 findViewById(R.id.menu_top4).setVisibility(View.VISIBLE);
			}
		}else if(id == R.id.menu_head_5){
			if(!isOpenText5.getText().toString().equals("0")){
				isOpenText5.setText("0");
				 ((ImageView)findViewById(R.id.arrow_icon_5)).setImageResource(R.drawable.quick_select_right_arrow);
				 findViewById(R.id.menu_top5).setVisibility(View.GONE);
			}else{
				isOpenText5.setText("1");
				 ((ImageView)findViewById(R.id.arrow_icon_5)).setImageResource(R.drawable.quick_select_down_arrow);
				 findViewById(R.id.menu_top5).setVisibility(View.VISIBLE);
			}
		}else if(id == R.id.menu_head_6){
			if(!isOpenText6.getText().toString().equals("0")){
				isOpenText6.setText("0");
				 ((ImageView)findViewById(R.id.arrow_icon_6)).setImageResource(R.drawable.quick_select_right_arrow);
				 findViewById(R.id.menu_top6).setVisibility(View.GONE);
			}else{
				isOpenText6.setText("1");
				 ((ImageView)findViewById(R.id.arrow_icon_6)).setImageResource(R.drawable.quick_select_down_arrow);
				 findViewById(R.id.menu_top6).setVisibility(View.VISIBLE);
			}
		}else if(id == R.id.menu_head_8){
			if(!isOpenText8.getText().toString().equals("0")){
				isOpenText8.setText("0");
				((ImageView)findViewById(R.id.arrow_icon_8)).setImageResource(R.drawable.quick_select_right_arrow);
				findViewById(R.id.menu_top8).setVisibility(View.GONE);
			}else{
				isOpenText8.setText("1");
				((ImageView)findViewById(R.id.arrow_icon_8)).setImageResource(R.drawable.quick_select_down_arrow);
				findViewById(R.id.menu_top8).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Field initialisers run before onCreate, so this listener already exists when onCreate
	 * assigns it to the headers.
	 */
	private View.OnClickListener menuHeadClickListener = v -> OrderManageQuickMenuActivity.this.onMenuHeadClick(v);

	/**
	 * Only a successful BusinessData whose action is ACT_Query_IO_State is handled here; any other
	 * data falls straight through to super.handle.
	 */
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof BusinessData){
				BusinessData obj = (BusinessData)data;
				// A result with RP_IsSuccess false is skipped, and items 111 and 112 keep their
				// visibility from the layout.
				if(obj.getData().getBoolean(BusinessData.RP_IsSuccess)){
					String actionName = obj.getActionName();
					if(CommonBusiness.ACT_Query_IO_State.equals(actionName)){
						try{
							// Stored in the inherited IsOpenIO field. A missing PARAM_DATA object
							// or IsOpenIO key throws, and the inner catch swallows it, so the
							// items stay as they were.
							IsOpenIO = obj.getData().getJSONObject(BusinessData.PARAM_DATA).getInt("IsOpenIO");
							// Only the value 1 reveals the two items; 0 or any other value never
							// hides them here.
							if(1 == IsOpenIO){
								findViewById(R.id.item_111).setVisibility(View.VISIBLE);
								findViewById(R.id.item_112).setVisibility(View.VISIBLE);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		} catch (JSONException e) {
			// A JSONException from reading RP_IsSuccess is only printed, so the base handler still
			// runs afterwards.
			e.printStackTrace();
		}
		// Always reached after the local handling, whether or not an exception was caught, so the
		// base activity processes every message as well.
		super.handle(data, type);
	}
}
