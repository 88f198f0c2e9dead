/*
 * Shows one outbound document's detail on three pager tabs and lets the user pick unfilled lines
 * and start an outbound entry for them. Every tab switch, from a button or a swipe, sets
 * currentMode (1 all lines, 2 outbound records already made, 3 lines still to go out), blanks that
 * tab and re-queries the detail with the mode. The reply comes back through handle, which fills
 * the header fields and renders the tab for the current mode. In mode 3 the rows of
 * productListData and the views in ProductViewList share indexes, and hidden text views in each
 * row hold its selected and button-enabled flags. Submitting validates the selected rows, may ask
 * the server to confirm the document state, and then opens the add screen with the assembled JSON.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies the members used here without a declaration in this class:
 * slidingMenu, sensorManager, sensorEventListener, baseContext, baseAct, outMenuId, isOpenSn,
 * state, and helpers such as confirm, alert, querySOBState and queryIsOpenSn.
 */
public class IONotOutDetailActivity extends BaseActivity{

	//存放tab页
	public List<View> tabList = new ArrayList<View>();
	//当前Tab的索引 默认为2
	public int curentTabIndex = 2;
	/**
	 * These static fields are shared by every instance; ProductViewList is released at destroy and
	 * the others outlive this activity. productListData
	 * is cleared and refilled on each mode 1 or mode 3 response; mode 2 leaves it as it was.
	 */
	public static List<View> ProductViewList = null;

	/**
	 * Each row is a map limited to the keys in listItemKey, with JSON nulls stored as empty
	 * strings; submitOutRequest also writes the entered IOCount into the matching row before
	 * sending.
	 */
	public static List<Map<String, Object>> productListData = new ArrayList<Map<String, Object>>();
	/**
	 * When true at onRestart, the detail is reloaded, the selection count is cleared and the flag
	 * is reset to false.
	 */
	public static boolean must_reload = false;

	/**
	 * Whitelist of detail keys copied into each productListData row; filled once by
	 * initListItemKey, so a key absent from this list never reaches the rows or the submitted
	 * JSON.
	 */
	public List<String> listItemKey = new ArrayList<String>();

	IOBusiness ioBusiness = null;
	CommonBusiness commonBusiness = null;
	AsyncImageLoader imageLoader = null;
	private String ioId;
	private ViewPager viewPager;
	private String onlineOrderId;

	/**
	 * Rebuilt by initSnSetMap after each mode 3 reply: null when every detail row has a distinct
	 * ProductId, otherwise a map from ProductId to a map of row index to an empty set.
	 */
	public static Map<String,Map<Integer, Set<String>>> snSetMapMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The handler field is initialised before onCreate runs, so the listener receives a live
		// handler; its message 10 leads to shakeAction.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		
		setContentView(R.layout.io_not_out_detail);
		// Runs after setContentView because initViews looks up views in this layout.
		initViews();
	
	}

	private ImageView allSelectIcon;
	private ImageView inSelectIcon;
	private ImageView notInSelectIcon;
	private View menuView = null;
    

	private void initViews() {

		// finish only schedules closing the screen; the method does not return here, so the rest
		// of the setup below still runs.
		if(!BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(IONotOutDetailActivity.this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}

		SettingBusiness sb = new SettingBusiness(this);
		sb.querySysConfigValue("IsAllowOfflineIO");

		querySOBState();

		// The pager and its three pages must exist before refreshTabVisibility at the end of this
		// method, which looks up views inside tabList.
		InitViewPager();

		slidingMenu  = initSlidingMenu(R.layout.io_out_detail_menu);

		menuView = slidingMenu.getMenu();

		// Must be filled before any detail reply arrives, since setDetailPageInfo copies only
		// these keys into productListData.
		initListItemKey();

		imageLoader = new AsyncImageLoader(IONotOutDetailActivity.this,isHidePicture);

		// The document id from the launching intent is used by every detail, write-back and state
		// query below.
		ioId = getIntent().getStringExtra("IOId");

		// Must exist before the first refreshTabVisibility call at the end of this method, because
		// that call sends the detail query through it.
		ioBusiness = new IOBusiness(IONotOutDetailActivity.this);

		commonBusiness = new CommonBusiness(this);

		header = (LinearLayout)findViewById(R.id.header);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// The prefix from getIODesc builds the title bar text, the sliding menu label and the
		// detail label, each followed by 单.
		String titlePre = BusiUtil.getIODesc("1",getIntent().getStringExtra("BusiType"));
		titleBar.setTitle(titlePre+"单");
		titleBar.setBtnRightFirst(R.drawable.title_info_btn,new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu();
			}
		},titlePre+"单");


		TextView deteilLabelTv = ((TextView) findViewById(R.id.detail_label));
		deteilLabelTv.setText(titlePre + "单详细");

        allSelectIcon = (ImageView)findViewById(R.id.all_select);
        inSelectIcon = (ImageView)findViewById(R.id.in_select);
        notInSelectIcon = (ImageView)findViewById(R.id.not_in_select);

        Button all = (Button)findViewById(R.id.all_btn);

        all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Sets mode 1 and reloads through refreshTabVisibility; if the pager then
					// moves to page 0, onPageSelected repeats the same steps and a second detail
					// query is sent.
					currentMode = 1;
					allSelectIcon.setVisibility(View.VISIBLE);
					inSelectIcon.setVisibility(View.GONE);
					notInSelectIcon.setVisibility(View.GONE);
					refreshTabVisibility();
					updateTabColors();
					viewPager.setCurrentItem(0);
			}
		});
        
        Button in = (Button)findViewById(R.id.in_btn);		
        in.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentMode = 2;

				allSelectIcon.setVisibility(View.GONE);
				notInSelectIcon.setVisibility(View.GONE);
				inSelectIcon.setVisibility(View.VISIBLE);

				refreshTabVisibility();
				updateTabColors();
				viewPager.setCurrentItem(1);
			} 
		});
        
        Button notIn = (Button)findViewById(R.id.not_in_btn);
        notIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentMode = 3;
				// Cleared because the mode 3 rows are rebuilt unselected when the reply arrives.
				selectedCount = 0;
				allSelectIcon.setVisibility(View.GONE);
				notInSelectIcon.setVisibility(View.VISIBLE);
				inSelectIcon.setVisibility(View.GONE);
				refreshTabVisibility();
				updateTabColors();
				viewPager.setCurrentItem(2);
			}
		});

		// Initial load for the default mode 3; the page listener is attached after the first
		// setCurrentItem, so no page event fires before this call.
		refreshTabVisibility();
		updateTabColors();
	}
	
    /**
     * Keeps currentMode, the tab index, the check icons and the button colours in step when the
     * user swipes; each selected page blanks its content and re-queries the detail for the new
     * mode.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		public void onPageSelected(int position) {
			switch (position)
			{
				case 0:
					currentMode = 1;
					setCurrentTabIndex(0);
					allSelectIcon.setVisibility(View.VISIBLE);
					inSelectIcon.setVisibility(View.GONE);
					notInSelectIcon.setVisibility(View.GONE);
					refreshTabVisibility();
					updateTabColors();
					break;
				case 1:
					currentMode = 2;
					setCurrentTabIndex(1);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.VISIBLE);
					notInSelectIcon.setVisibility(View.GONE);
					updateTabColors();
					refreshTabVisibility();
					break;
				case 2:
					currentMode = 3;
					selectedCount = 0;//置空选中数量
					setCurrentTabIndex(2);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.GONE);
					notInSelectIcon.setVisibility(View.VISIBLE);
					updateTabColors();
					refreshTabVisibility();
					break;
			}
		}
		
    	public void onPageScrollStateChanged(int index)
    	{    		
    	}
    	
    	public void onPageScrolled(int page, float w, int size)
    	{    		
    	}
    } 
    
	public void InitViewPager()
	{
		viewPager = (ViewPager) findViewById(R.id.vPager);
	    LayoutInflater mLi = getLayoutInflater();
	    
	    // The three pages are inflated once and kept for the activity's life; the adapter adds and
	    // removes these same view objects instead of inflating new ones.
	    View view1 = mLi.inflate(R.layout.io_out_detail_inner_one, null);
	    View view2 = mLi.inflate(R.layout.io_out_detail_inner_two, null);
	    View view3 = mLi.inflate(R.layout.io_out_detail_inner_three, null);
	    
	    tabList.add(view1);
	    tabList.add(view2);
	    tabList.add(view3);
		viewPager.setAdapter(new TabPagerAdapter(tabList));
		viewPager.setCurrentItem(curentTabIndex);
		// Attached after the initial setCurrentItem, so that call cannot run onPageSelected and
		// send a detail query before ioBusiness is created.
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	//设置当前tabIndex
	public void setCurrentTabIndex(int tabIndex){curentTabIndex = tabIndex;}
	
	/**
	 * Serves a fixed list of prebuilt views: instantiateItem adds the view at the position to the
	 * pager and returns that view as the page key, and isViewFromObject compares by identity, so
	 * each page key is the view itself.
	 */
	public class TabPagerAdapter extends PagerAdapter{

		public List<View> mListViews;
		
		public TabPagerAdapter(List<View> mListView){
			this.mListViews = mListView;
		}
		
		/**
		 * Removes the page from the pager but keeps it in the list, so instantiateItem can add the
		 * same view again later.
		 */
		public void destroyItem(View arg0, int arg1, Object arg2)
		{
	         ((ViewPager)arg0).removeView(mListViews.get(arg1)); 
		}

		public void finishUpdate(View arg0)
		{
		}
		
		public int getCount()
		{
			return mListViews.size();
		}

		public Object instantiateItem(View arg0, int arg1)
		{
	         ((ViewPager)arg0).addView(mListViews.get(arg1), 0);
	         return mListViews.get(arg1);
		}

		public boolean isViewFromObject(View arg0, Object arg1)
		{
	         return arg0==(arg1);
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		public Parcelable saveState()
		{
			// No pager state is saved; the pages always come from tabList.
			return null;
		}

		public void startUpdate(View arg0) {}
      
    }  
	
	/**
	 * Paints the button matching currentMode with tab_select_line and the other two black; a mode
	 * outside 1 to 3 leaves the colours as they are.
	 */
	private void updateTabColors(){
		if(1 == currentMode){
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if(2 == currentMode){
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if(3 == currentMode){			
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	//根据选中的模式，调整sv的显示与隐藏
	private void refreshTabVisibility(){
		// Hides the current tab's scroll content and shows its empty view until the reply arrives;
		// setDetailPageInfo reverses this when the returned list is not empty.
		if(1 == currentMode){
			tabList.get(0).findViewById(R.id.sv_one).setVisibility(View.GONE);
			tabList.get(0).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if(2 == currentMode){
			tabList.get(1).findViewById(R.id.sv_two).setVisibility(View.GONE);
			tabList.get(1).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if(3 == currentMode){			
			tabList.get(2).findViewById(R.id.sv_three).setVisibility(View.GONE);
			tabList.get(2).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}
		
		// Called for every mode, so each tab switch sends a fresh detail query.
		loadDetail();
	}
	
	/**
	 * Default 3 matches curentTabIndex 2, so the not-out page is both shown and queried first. The
	 * value is sent to the server as text, for example "3", and picks the render branch in
	 * setDetailPageInfo.
	 */
	private int currentMode = 3;
	private TitleBarView titleBar = null;
	private LinearLayout header = null;

	@Override
	protected void onRestart() {

		boolean reload = true;
		// Cleared on every return to this screen so a later submit can open the add screen again.
		isAddStarted = false;

		if(must_reload){
			loadDetail();
			reload = false;
			// The reply rebuilds the rows unselected, so the count restarts at zero.
			selectedCount = 0;
			must_reload = false;
		}
		
		if(reload && 3 == currentMode){
		}

		super.onRestart();
	}

	/**
	 * Sends two requests in turn: the serial-number switch query and the detail query for
	 * currentMode; replies arrive through handle. A JSONException while building them is only
	 * printed.
	 */
	private void loadDetail(){
		try {
			queryIsOpenSn();

			ioBusiness.queryIOOutDetail(""+currentMode,ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders mode 2: one card per outbound record already made against this document, each
	 * listing its products and outbound counts. The caller clears the container first, so this
	 * method only appends.
	 */
	private void renderInTab(JSONArray ioInDetailList)
	{
		LinearLayout two = (LinearLayout)tabList.get(1).findViewById(R.id.two);
		try {
			int detailListLen = ioInDetailList.length();
			for(int i = 0;i<detailListLen;i++)
			{
				final JSONObject ioObj = ioInDetailList.getJSONObject(i);
				// These finals are captured by the listeners below; each card keeps its own record
				// id, business type and WriteBack flag.
				final String ioIdValue = ioObj.getString(IOInListDataAdapter.PARAM_IOId);
				final String busiTypeValue = ioObj.getString(IOInListDataAdapter.PARAM_BusiType);
				View ion = getLayoutInflater().inflate(R.layout.io_not_out_detail_io_in_item, null);
				final String writeBack = ioObj.getString(IOInListDataAdapter.PARAM_WriteBack);

				// Voiding is offered only when the user may write off this record (judged from its
				// creator and business user) and WriteBack is "0". In that case true is returned
				// even if canChangeStore refuses, which consumes the touch so the click listener
				// below does not also open the record. Without permission a toast is shown and
				// false is returned, so the click still fires.
				ion.findViewById(R.id.listView).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						boolean handled = false;
						if(BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValue(ioObj,"CreateUserId"),BusiUtil.getValue(ioObj,"BusiUserId")))
						{
							if("0".equals(writeBack)){
								if(canChangeStore()){
									confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											try {
												// A successful reply makes handle show the server
												// message and reload the detail, which rebuilds this
												// tab.
												ioBusiness.iOOutWriteBack(ioIdValue,onlineOrderId);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
								}
								//返回true，否则长按后会执行点击事件
								handled = true;
							}
						}else{
							AndroidUtil.showToastMessage(IONotOutDetailActivity.this,"您没有作废该单据的权限",Toast.LENGTH_SHORT);
						}
						return handled;
					}
				});

				// A plain tap opens the detail screen for this outbound record with its id and
				// business type.
				ion.findViewById(R.id.listView).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra(IOInListDataAdapter.PARAM_IOId, ioIdValue);
						intent.putExtra(IOInListDataAdapter.PARAM_BusiType, busiTypeValue);
						intent.setAction(WiseActions.IOOutDetail_Action);
						baseAct.startActivity(intent);
					}
				});

				((TextView)ion.findViewById(R.id.ioNo)).setText("出库单号："+ioObj.getString(IOInListDataAdapter.PARAM_IONo));
				LinearLayout listView = (LinearLayout)ion.findViewById(R.id.listView);
				final JSONArray pList = ioObj.getJSONArray(IOInListDataAdapter.PARAM_ProductList);
				int pListL = pList.length();
				for(int m = 0;m<pListL;m++)
				{
					View product = getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_two, null);
					JSONObject p = pList.getJSONObject(m);
					// The first product row of each card hides its top divider.
					if(m==0)
						product.findViewById(R.id.top_line).setVisibility(View.GONE);
					//加载图片，进行处理
					ImageView product_image = (ImageView)product.findViewById(R.id.product_image);
					final String imageUrl = BusiUtil.getValue(p, "ProductImg");
                    // Falls back to no_photo when the image cannot be loaded; tapping the image
                    // shows it enlarged through showProductImage.
                    imageLoader.loadDrawableByPicasso(product_image, imageUrl, R.drawable.no_photo);

					product_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showProductImage(imageUrl);
						}
					});
					// The serial icon shows only when SNManage is present and parses to a non-zero
					// number; a missing key hides it.
					if(p.has(IOInListDataAdapter.PARAM_SNManage)){
						String ifSnManage = p.getString(IOInListDataAdapter.PARAM_SNManage);
						boolean snManage = StringUtil.StringToInt(ifSnManage + "") != 0;
						if(snManage){
							//显示图标
							product.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
						}else{
							//隐藏图标
							product.findViewById(R.id.sn_icon).setVisibility(View.GONE);
						}
					}else{
						//隐藏图标
						product.findViewById(R.id.sn_icon).setVisibility(View.GONE);
					}
					TextView product_name = (TextView)product.findViewById(R.id.product_name);
					product_name.setText(BusiUtil.formatProductNameWithPropertyAndForm(BusiUtil.getValue(p,IOInListDataAdapter.PARAM_ProductName),BusiUtil.getValue(p,IOInListDataAdapter.PARAM_ProductForm),BusiUtil.getValue(p,IOInListDataAdapter.PARAM_PropertyList)));
					TextView count_label = (TextView)product.findViewById(R.id.count_label);
					count_label.setText("已出库数量：");
					// Formats the outbound count by the unit's decimal flag and the user's
					// count-decimal setting, and the unit name is appended for display.
					String amount  = StringUtil.getCountByUnit(p.getString(IOInListDataAdapter.PARAM_IOCount),p.getString(IOInListDataAdapter.PARAM_IsDecimal),UserLoginInfo.getInstances().getCountDecimalDigits());
					TextView IoYCount = (TextView)product.findViewById(R.id.IoYCount);
					IoYCount.setText(amount+StringUtil.replaceNullStr(p.getString(IOInListDataAdapter.PARAM_UnitName)));
					listView.addView(product);
				}
				two.addView(ion);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Guards startIOOutAdd so the add screen opens at most once per visit, even if both the direct
	 * path and the server-check path reach it; onRestart clears it.
	 */
	private boolean isAddStarted = false;
	private String tag = "IONotOutDetailActivity";

	/**
	 * Gathers the serial entries already chosen on other rows (index not pos) with the same
	 * ProductId, so a serial picker can exclude them. Example: rows 0 and 2 hold product P and row
	 * 0 has SNList [a, b]; calling with pos 2 returns [a, b]. A row whose SNList fails to parse
	 * adds nothing from the failing point on.
	 */
	private JSONArray getOtherSelectedSn(int pos,String productId){
		JSONArray comeStore = new JSONArray();

		for(int j = 0;j < productListData.size();j++){

			String otherProductId = productListData.get(j).get("ProductId").toString();

			if(j != pos && productId.equals(otherProductId) && productListData.get(j).containsKey("SNList")){
				try {
					JSONArray snListJSONArray = new JSONArray(productListData.get(j).get("SNList").toString());
					for(int k = 0;k< snListJSONArray.length();k++){
						comeStore.put(snListJSONArray.getJSONObject(k));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return  comeStore;
	}

	/**
	 * Renders mode 3: one selectable row per unfilled line, with either an editable count and
	 * plus/minus buttons or, for serial-managed products, serial picking and scanning.
	 * ProductViewList is rebuilt here in the same order as productListData.
	 */
	private void renderOutTabProducts()
	{
		LinearLayout three = (LinearLayout)tabList.get(2).findViewById(R.id.three);
		
		// A fresh list per render; index i here is always the view for productListData row i,
		// which submitOutRequest and toggleSelectAll rely on.
		ProductViewList = new LinkedList<View>();
		
		for(int i = 0;i < productListData.size();i++){

			// Row index passed to the serial screens as Position so their results can be matched
			// back to this row.
			final int position = i;

			final Map product = productListData.get(i);
			View itemView = getLayoutInflater().inflate(R.layout.io_out_detail_merchandise_list_item_three, null);
			if(i == 0)
				itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			// Non-zero means the product is serial-managed; combined with isOpenSn it decides
			// which controls the row gets.
			int ifSnManage = StringUtil.StringToInt(product.get(IOInListDataAdapter.PARAM_SNManage).toString());

			if(product.containsKey(IOInListDataAdapter.PARAM_SNManage)){
				if(ifSnManage != 0){
					//显示图标
					itemView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				}else{
					//隐藏图标
					itemView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
			}else{
				//隐藏图标
				itemView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}

			// Hidden text views used as per-row flags: can_plus and can_short hold "1" when the
			// button may act, is_open holds "0" for unselected and "1" for selected.
			final TextView canPlus = ((TextView)itemView.findViewById(R.id.can_plus));
			final TextView canShort = ((TextView)itemView.findViewById(R.id.can_short));
			final TextView isOpenView = (TextView)itemView.findViewById(R.id.is_open);//是否勾选了
			((TextView)itemView.findViewById(R.id.detail_id)).setText(product.get(IOInListDataAdapter.PARAM_Id).toString());
			final String busiDetailId = product.get(IOInListDataAdapter.PARAM_BusiDetailId).toString();
			TextView product_name = (TextView)itemView.findViewById(R.id.product_name);
			String productForm = "";
			if(product.containsKey(IOInListDataAdapter.PARAM_ProductForm)){
				productForm = product.get(IOInListDataAdapter.PARAM_ProductForm).toString();
			}
			String propertyList_str = "";
			if(product.containsKey(IOInListDataAdapter.PARAM_PropertyList)){
				propertyList_str = BusiUtil.formatPropertyList(product.get(IOInListDataAdapter.PARAM_PropertyList).toString());
			}
			// Product type 2 drops the property text, so the name shows only name and form.
			if(BusiUtil.getProductType() == 2) propertyList_str = "";
			product_name.setText(StringUtil.replaceNullStr(product.get(IOInListDataAdapter.PARAM_ProductName).toString())+(StringUtil.isStringEmpty(productForm)?"":("/"+productForm))+(StringUtil.isStringEmpty(propertyList_str)?"":("/"+propertyList_str)));
			//加载图片，进行处理
			ImageView product_image = (ImageView)itemView.findViewById(R.id.product_image);
			final String productImg = BusiUtil.getValueFromMap(product, "ProductImg");
            imageLoader.loadDrawableByPicasso(product_image, productImg, R.drawable.no_photo);

			product_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProductImage(productImg);
				}
			});


			final String isDecimal = (String) product.get(IOInListDataAdapter.PARAM_IsDecimal);
			// The unfilled count, formatted for the unit; it is both the row's starting amount
			// and, through ioCount, the row's upper limit.
			String amount = StringUtil.getCountByUnit(product.get(IOInListDataAdapter.PARAM_IONCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			final String unitName = product.get(IOInListDataAdapter.PARAM_UnitName).toString();

			((TextView)itemView.findViewById(R.id.IoNCount)).setText(amount+unitName);

			final String productId = product.get(IOInListDataAdapter.PARAM_ProductId).toString();
			
			final ImageView checkIcon = (ImageView)itemView.findViewById(R.id.check_icon);
			final LinearLayout moreInfo = (LinearLayout)itemView.findViewById(R.id.more_info);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each tap flips the row between selected and unselected, shows or hides its
					// extra panel and adjusts selectedCount by one.
					if("0".equals(isOpenView.getText().toString())){
						moreInfo.setVisibility(View.VISIBLE);
						selectedCount ++;
						checkIcon.setImageResource(R.drawable.class_check);
						isOpenView.setText("1");
					}else{
						moreInfo.setVisibility(View.GONE);
						checkIcon.setImageResource(R.drawable.class_uncheck);
						selectedCount --;
						isOpenView.setText("0");
					}
					
					// Example: with 3 rows, selecting the third makes 3 equal to 3, so the button
					// offers deselect-all; any other count offers select-all.
					if(selectedCount == IONotOutDetailActivity.ProductViewList.size()){
						selectAllButton.setText("全不选");
					}else{
						selectAllButton.setText("全选");
					}
				}
			});

			final Button shortBtn = (Button)itemView.findViewById(R.id.short_btn);
			final Button plusBtn = (Button)itemView.findViewById(R.id.plus_btn);
			final EditText amountEdit = (EditText)itemView.findViewById(R.id.amount);
			amountEdit.setSelectAllOnFocus(true); 	
			final LinearLayout codeBtnLayout =  (LinearLayout) itemView.findViewById(R.id.io_in_detail_ll_code_btn);
			// Upper limit for the row's amount, parsed from the formatted unfilled count.
			final double ioCount = StringUtil.strToDouble(amount);
			Button mustAddSnBtn = (Button)itemView.findViewById(R.id.must_add_sn_btn);	
			
			//商品序列号
			if(isOpenSn && ifSnManage != 0){				
				mustAddSnBtn.setVisibility(View.VISIBLE);	
				// The scan button appears only for business type 3.
				if(3 == StringUtil.StringToInt(busiType))
					codeBtnLayout.setVisibility(View.VISIBLE);
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				amountEdit.setEnabled(false);
				
				// Opens the serial picker for this product and warehouse; OtherSelectedSn lists
				// serials already taken by other rows of the same product, and SNList carries this
				// row's current choice.
				mustAddSnBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(WiseActions.SelectSn_Action);
						intent.putExtra("classType", "IOOut");
						intent.putExtra("ProductId", productId);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("BranchName", branchName);
						intent.putExtra("WarehouseName", warehouseName);
						intent.putExtra("BusiDetailId", busiDetailId);
						intent.putExtra("BusiType", busiType);
						intent.putExtra("IsBuyReturn", isBuyReturn);
						intent.putExtra("IONCount", ioCount+"");
						intent.putExtra("Position", position);

						JSONArray comeStore = getOtherSelectedSn(position,productId);

						if(comeStore.length()>0){
							intent.putExtra("OtherSelectedSn", comeStore.toString());
						}

						if(product.containsKey("SNList"))
							intent.putExtra("SNList", product.get("SNList").toString());
						baseContext.startActivity(intent);
					}
				});
				
				codeBtnLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String nowCountStr = amountEdit.getText().toString();
						// Refuses to scan once the amount shown equals the unfilled count, for
						// example 4 of 4.
						if(ioCount ==StringUtil.strToDouble(nowCountStr))
							alert("序列号数量已满");
						else{
							// The whole row map is passed as JSON so the scanner has the product
							// details; CurStoreCount must be present in the row.
							JSONObject productObj = new JSONObject(product);
							
							Intent intent = new Intent(WiseActions.SaleAddandIOoutScanSNCapture_Action);
							intent.putExtra("ClassType","IOOut");
							intent.putExtra("ScanHint","请扫描商品 序列号");

							JSONArray comeStore = getOtherSelectedSn(position,productId);

							if(comeStore.length()>0){
								intent.putExtra("OtherSelectedSn", comeStore.toString());
							}

							if(product.containsKey("SNList"))
								intent.putExtra("SNList", product.get("SNList").toString());
							intent.putExtra("IsBusiContinuousScan", true);
							intent.putExtra("IsScanSaleSN", true);
							intent.putExtra("Position", position);
							intent.putExtra("IONCount", ioCount+"");
							intent.putExtra("ProductObj", productObj.toString());
							intent.putExtra("CurStoreCount", product.get(IOInListDataAdapter.PARAM_CurStoreCount).toString());
							intent.putExtra("ProductId", productId);
							intent.putExtra("WarehouseId", warehouseId);
							baseContext.startActivity(intent);	
						}
					}
				});
			}else{
				mustAddSnBtn.setVisibility(View.GONE);
				codeBtnLayout.setVisibility(View.GONE);
				shortBtn.setVisibility(View.VISIBLE);
				plusBtn.setVisibility(View.VISIBLE);
				amountEdit.setEnabled(true);
				
				plusBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Acts only while can_plus is "1". An empty field becomes 0, otherwise one
						// is added, for example 2 becomes 3; any parse failure resets the field to
						// 0.
						if("1".equals(canPlus.getText().toString())){
							String nowCountStr = amountEdit.getText().toString();
							try {
								if(StringUtil.isStringEmpty(nowCountStr)){
									amountEdit.setText("0");
								}else{
									String sumStr = ""+StringUtil.add(StringUtil.strToDouble(nowCountStr), 1);
									sumStr = StringUtil.parseCountView(sumStr);
									amountEdit.setText(sumStr);
								}
							} catch (Exception e) {
								amountEdit.setText("0");
							}
						}
					}
				});
				
				shortBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Acts only while can_short is "1" and lowers the value by one only when
						// it is above 1: 3 becomes 2 and 1.5 becomes 0.5, while 1 stays 1.
						if("1".equals(canShort.getText().toString())){
							String nowCountStr = amountEdit.getText().toString();
							try {
								if(StringUtil.isStringEmpty(nowCountStr)){
									amountEdit.setText("0");
								}else if(Double.parseDouble(nowCountStr) > 1){
									String sumStr = ""+StringUtil.sub(StringUtil.strToDouble(nowCountStr), 1);
									sumStr = StringUtil.parseCountView(sumStr);
									amountEdit.setText(sumStr);
								}
							} catch (Exception e) {
								amountEdit.setText("0");
							}
						}
					}
				});
			}
			
			// Validates every edit and recomputes the plus/minus state; attached before the
			// initial setText below, so the buttons start in the right state.
			amountEdit.addTextChangedListener(new TextWatcher() {
				// Text before the current edit, saved in beforeTextChanged so a rejected edit can
				// be restored.
				String str = "";
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (isDecimal.equals("0") && (s.toString()).contains("."))
					{
						// setText here runs onTextChanged again with the restored text, which then
						// takes the else branch.
						amountEdit.setText(StringUtil.formatCount(str,UserLoginInfo.getInstances().getCountDecimalDigits()));
						Selection.setSelection(amountEdit.getText(), amountEdit.getText().toString().length());
						AndroidUtil.showToastMessage(baseAct, "单位为 "+unitName+" 时，不允许输入小数",Toast.LENGTH_LONG);
					}else{
						// Both buttons are enabled first and then narrowed by the checks below.
						shortBtn.setBackgroundResource(R.drawable.short_btn_true);
						plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
						canPlus.setText("1");
						canShort.setText("1");
						
						String countStr = amountEdit.getText().toString();
						// Too many decimal places are reported and cut back to the setting, with
						// the cursor moved to the end.
						if(StringUtil.isCountDecimalDigitsOverSetting(countStr,UserLoginInfo.getInstances().getCountDecimalDigits())){
							alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							amountEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countStr,UserLoginInfo.getInstances().getCountDecimalDigits()));
							Selection.setSelection(amountEdit.getText(), amountEdit.getText().toString().length());
						}
						
						double amountInt = StringUtil.strToDouble(amountEdit.getText().toString());
						// Example with an unfilled count of 5: at 4 plus stays enabled because 4 +
						// 1 is not above 5, while at 4.5 or 5 it is disabled.
						if(amountInt == ioCount || StringUtil.add(amountInt, 1) > ioCount){
							plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
							canPlus.setText("0");
						}
						// Minus is disabled at 1 or below, matching the above-1 rule of the minus
						// click.
						if(amountInt <= 1){
							shortBtn.setBackgroundResource(R.drawable.short_btn_false);
							canShort.setText("0");
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					str = s.toString();
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			// For business type 3 a serial-managed row starts at 0 because its count comes from
			// scanning; every other row starts at the full unfilled count.
			if(3 == StringUtil.StringToInt(busiType)){
				if(isOpenSn && ifSnManage != 0)
					amountEdit.setText("0");
				else
					amountEdit.setText(StringUtil.parseCountView(amount));
			}else
				amountEdit.setText(StringUtil.parseCountView(amount));
			three.addView(itemView);
			
			ProductViewList.add(itemView);
		}
		
		// This is the only place selectAllButton is assigned; setDetailPageInfo sets its label
		// after each detail response once it exists.
		selectAllButton = (Button)tabList.get(2).findViewById(R.id.selectAllBtn);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSelectAll();
			}
		});
				
		Button ioIn = (Button)tabList.get(2).findViewById(R.id.ioInBtn);		
		ioIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitIOOut();				
			}
		});
		
	}
	
	/**
	 * Selects every row unless all are already selected, in which case it clears them all. With no
	 * rows both counts are 0, so the clear branch runs and does nothing but set the label.
	 */
	private void toggleSelectAll(){		
		//已全选时取消全选，否则全选
		if(selectedCount == ProductViewList.size()){
			// Equals the list size in this branch, so every row is cleared.
			int selectCount = selectedCount;

			for(int i = 0;i<selectCount;i++){
				View v = ProductViewList.get(i);
				((TextView)v.findViewById(R.id.is_open)).setText("0");
				((ImageView)v.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_uncheck);
				((LinearLayout)v.findViewById(R.id.more_info)).setVisibility(View.GONE);
			}
			selectedCount = 0;
			selectAllButton.setText("全选");
		}else{
			int proCount = ProductViewList.size();

			for(int i = 0;i<proCount;i++){
				View v = ProductViewList.get(i);
				((TextView)v.findViewById(R.id.is_open)).setText("1");
				((ImageView)v.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_check);
				((LinearLayout)v.findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			}
			selectedCount = ProductViewList.size();
			selectAllButton.setText("全不选");
		}
	}
	
	/**
	 * Number of mode 3 rows whose is_open flag is "1"; kept in step by the row click handler and
	 * toggleSelectAll and reset to 0 whenever the rows are rebuilt or mode 3 is chosen.
	 */
	private int selectedCount = 0;
	private Button selectAllButton = null;
	/**
	 * Header values filled by setDetailPageInfo and copied unchanged into the outbound request.
	 */
	private String crId = "",crName = "",crType = "";
	private String warehouseName = "",warehouseId = "";
	private String branchId = "",branchName = "";
	private String busiNo = "",busiType = "";
	private String ioRemark = "";
	private boolean isBuyReturn = false;
	
	/**
	 * Runs the checks in order (editable ledger, outbound permission, at least one selected row,
	 * warehouse lock, online-order rule) and stops at the first that fails before building the
	 * request.
	 */
	private void submitIOOut() {

		try
		{
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(IONotOutDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				return;
			}

			if(!BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_WAREHOUSE_OUT)){
				AndroidUtil.showToastMessage(IONotOutDetailActivity.this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				return;
			}

			if(selectedCount == 0){
				AndroidUtil.showToastMessage(IONotOutDetailActivity.this,"请选择出库商品。",Toast.LENGTH_LONG);
				return;
			}

			// A locked warehouse offers a quick unlock or closing the screen instead of
			// submitting.
			if(isLocked.equals("1")){
				confirm("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！","快速解锁", "知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								//快速解锁
								try {
									// A successful unlock reply reaches handle, which sets
									// isLocked to "0" and calls submitOutRequest directly, so the
									// earlier checks here are not run again.
									new SaleAndStorageBusiness(IONotOutDetailActivity.this).updateWarehouseLockState(warehouseId,warehouseName,false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								//知道了
								finish();
							}
						});
				return;
			}

			// An online-shop order cannot be sent out while not in online mode.
			if(BusiUtil.isOnlinePattern() == false && StringUtil.isStringNotEmpty(onlineOrderId)){
				showToastMessage("原单为网店订单，兼容模式下不支持该操作！");
				return;
			}

			submitOutRequest();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kept as a field because the server state check replies later, and handle then sends this
	 * same JSON to the add screen.
	 */
	private JSONObject requestJson = null;

	/**
	 * Builds the request from the header fields and each selected row, validating rows in view
	 * order and returning on the first failure with a toast and no request. Rows checked before a
	 * failure have already had IOCount written into their maps.
	 */
	private void submitOutRequest() throws JSONException {
		requestJson = new JSONObject();
		requestJson.put(IOInListDataAdapter.PARAM_CRId, crId);
		requestJson.put(IOInListDataAdapter.PARAM_CRName, crName);
		requestJson.put(IOInListDataAdapter.PARAM_CRType, crType);
		requestJson.put(IOInListDataAdapter.PARAM_WarehouseId,warehouseId);
		requestJson.put(IOInListDataAdapter.PARAM_WarehouseName,warehouseName);
		requestJson.put(IOInListDataAdapter.PARAM_BranchId, branchId);
		requestJson.put(IOInListDataAdapter.PARAM_BranchName,branchName);
		requestJson.put(IOInListDataAdapter.PARAM_BusiNo, busiNo);
		requestJson.put(IOInListDataAdapter.PARAM_IOId, ioId);
		requestJson.put(IOInListDataAdapter.PARAM_BusiType,busiType);
		requestJson.put(IOInListDataAdapter.PARAM_IsBuyReturn, isBuyReturn);
		requestJson.put(IOInListDataAdapter.PARAM_ReceDate, receDate);
		requestJson.put(IOInListDataAdapter.PARAM_ReceAddress, receAddress);
		requestJson.put(IOInListDataAdapter.PARAM_ClientLink, clientLink);
		requestJson.put(IOInListDataAdapter.PARAM_ClientTel, clientTel);
		requestJson.put(IOInListDataAdapter.PARAM_IORemark, ioRemark);

		JSONArray pLists = new JSONArray();
		int proCount = ProductViewList.size();
		for(int i = 0;i<proCount;i++){
			View v = ProductViewList.get(i);
			if("1".equals(((TextView)v.findViewById(R.id.is_open)).getText().toString())){
				String id = ( (TextView) v.findViewById(R.id.detail_id) ).getText().toString();
				String amount = ((EditText) v.findViewById(R.id.amount)).getText().toString();
				String productName = ( (TextView) v.findViewById(R.id.product_name) ).getText().toString();

				// Any selected row with amount 0 blocks the whole submit.
				if (StringUtil.strToDouble(amount) == 0) {
					AndroidUtil.showToastMessage(baseContext, "商品[" + productName + "]的出库数量必须大于0。", Toast.LENGTH_LONG);
					return;
				}

				// Uses row i of productListData, relying on ProductViewList and productListData
				// sharing indexes.
				if (productListData.get(i).containsKey(IOInListDataAdapter.PARAM_IsDecimal)) {
					if ("0".equals(productListData.get(i).get(IOInListDataAdapter.PARAM_IsDecimal).toString())
							&& StringUtil.isStringNotEmpty(amount) && !CommonUtil.checkInt(amount)) {
						AndroidUtil.showToastMessage(baseContext, "商品[" + productName + "]的出库数量必须输入整数。", Toast.LENGTH_LONG);
						return;
					}
				}

				// Finds the map with this detail Id, stores the amount as IOCount and converts the
				// map to JSON; SNList text is parsed into a real array so the server gets a list,
				// not a string.
				int sizeConter = productListData.size();
				for(int p = 0;p < sizeConter;p++){
					Map product = productListData.get(p);
					if(id.equals(product.get(IOInListDataAdapter.PARAM_Id).toString())){
						product.put("IOCount", amount);
						JSONObject productJson = new JSONObject();
						Iterator iter = product.keySet().iterator();
	           			while(iter.hasNext()){
	           				String key = iter.next().toString();
	           				if("SNList".equals(key) && product.get(key)!=null && StringUtil.isStringNotEmpty(product.get(key).toString())){
	           					productJson.put(key, new JSONArray(product.get(key).toString()));	
	           				}else
		           				productJson.put(key, product.get(key));
	           			}
						pLists.put(productJson);
					}
				}

				//序列号 Check
				if (StringUtil.StringToInt(pLists.getJSONObject(pLists.length() - 1).getString(IOInListDataAdapter.PARAM_SNManage)) != 0 && isOpenSn) {
					String productNameSn = pLists.getJSONObject(pLists.length() - 1).getString(IOInListDataAdapter.PARAM_ProductName);
					String ioOutCount = pLists.getJSONObject(pLists.length() - 1).getString(IOInListDataAdapter.PARAM_IOCount);
					JSONArray snList = null;
					if (pLists.getJSONObject(pLists.length() - 1).has("SNList")) {
						snList = pLists.getJSONObject(pLists.length() - 1).getJSONArray("SNList");
					}
					boolean isSnOk = true;
					if (snList == null && StringUtil.StringToInt(ioOutCount) != 0) {
						isSnOk = false;
					}else if (snList != null && StringUtil.StringToInt(ioOutCount) != snList.length()) {
						isSnOk = false;
					}
					if (!isSnOk) {
						AndroidUtil.showToastMessage(baseContext, "商品[" + productNameSn + "]出库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
						return;
					}
				} else {
					// Other rows may not exceed the unfilled count: 6 against IONCount 5 is
					// rejected, 5 passes.
					String productNameCommon = pLists.getJSONObject(pLists.length() - 1).getString(IOInListDataAdapter.PARAM_ProductName);
					String IONCountCommon = pLists.getJSONObject(pLists.length() - 1).getString(IOInListDataAdapter.PARAM_IONCount);

					if (StringUtil.strToDouble(amount) > StringUtil.strToDouble(IONCountCommon)) {
						AndroidUtil.showToastMessage(baseContext, "商品[" + productNameCommon + "]出库数量已大于未出库数量！", Toast.LENGTH_LONG);
						return;
					}
				}

			}
		}

		requestJson.put(IOInListDataAdapter.PARAM_DetailList, pLists);

		// The server check is skipped when login_flag is set, when the user's online-pattern
		// preference is on (default true), or when the server cannot be reached; exactly one of
		// the two branches below runs.
		boolean needCheckServerState = true;

		if (LoginActivity.login_flag || BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true)) {
			needCheckServerState = false;
		}else if (!JoyinWiseApplication.isServer_can_connection()) {
			needCheckServerState = false;
		}

		if (needCheckServerState) {
			checkServerIOState(pLists);
		}

		if (!needCheckServerState) {
			startIOOutAdd(requestJson.toString());
		}

	}

	/**
	 * Sends only each selected detail's Id and IOCount for a state check of type 1; the
	 * ACT_IO_CheckIOState reply in handle decides whether the add screen opens.
	 */
	private void checkServerIOState(JSONArray pLists) {

		if (!JoyinWiseApplication.isServer_can_connection()) {
			return;
		}

		try {
			JSONArray ioDetailList = new JSONArray();

			if(pLists != null) {
				int pListLen = pLists.length();
				for(int i = 0; i < pListLen; i++) {
					JSONObject item = pLists.getJSONObject(i);
					JSONObject det = new JSONObject();
					det.put("IODetailId", BusiUtil.getValue(item,"Id"));
					det.put("IOCount", BusiUtil.getValue(item,IOInListDataAdapter.PARAM_IOCount));
					ioDetailList.put(det);
				}

				ioBusiness.checkIOState(ioId,1,ioDetailList);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the outbound add screen with the request JSON and the online order id; later calls do
	 * nothing until onRestart clears isAddStarted.
	 */
	private void startIOOutAdd(String ioObjStr) {
		if(!isAddStarted){
			isAddStarted = true;

		    Intent intent = new Intent();
			intent.setAction(WiseActions.IOOutAdd_Action);
			intent.putExtra("IOObj", ioObjStr);
			intent.putExtra("OnlineOrderId",onlineOrderId);
			startActivity(intent);
		}
	}

	/**
	 * Renders mode 1: every line of the document with its planned count, outbound status, outbound
	 * count and remark; the list is emptied first so repeated replies do not duplicate rows.
	 */
	private void renderProductsOne()
	{
		LinearLayout listView = (LinearLayout)tabList.get(0).findViewById(R.id.listView);
		listView.removeAllViews();
		for(int i = 0;i<productListData.size();i++)
		{
			View p = getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_one, null);
			final Map ionIs = productListData.get(i);

			if(i==0)
				p.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			//加载图片，进行处理
			ImageView product_image = (ImageView)p.findViewById(R.id.product_image);
			final String productImg = BusiUtil.getValueFromMap(ionIs, "ProductImg");
		    imageLoader.loadDrawableByPicasso(product_image, productImg, R.drawable.no_photo);

			product_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProductImage(productImg);
				}
			});

			if(ionIs.containsKey(IOInListDataAdapter.PARAM_SNManage)){
				String ifSnManage = "" +ionIs.get(IOInListDataAdapter.PARAM_SNManage);
				boolean snManage = StringUtil.StringToInt(ifSnManage) != 0;
				if(snManage){
					//显示图标
					p.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				}else{
					//隐藏图标
					p.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
			}else{
				//隐藏图标
				p.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}

			TextView product_name = (TextView)p.findViewById(R.id.product_name);
			// ProductForm and PropertyList must be present in the row here, unlike mode 3, which
			// checks for them first.
			String productForm = ionIs.get(IOInListDataAdapter.PARAM_ProductForm).toString();
			String propertyList_str = BusiUtil.formatPropertyList(ionIs.get(IOInListDataAdapter.PARAM_PropertyList).toString());
			if(BusiUtil.getProductType() == 2) propertyList_str = "";
			product_name.setText(String.valueOf(ionIs.get(IOInListDataAdapter.PARAM_ProductName))+(StringUtil.isStringEmpty(productForm)?"":("/"+productForm))+(StringUtil.isStringEmpty(propertyList_str)?"":("/"+propertyList_str)));
			TextView state_label = (TextView)p.findViewById(R.id.state_label);
			state_label.setText("出库状态：");
			//出库状态
			TextView state = (TextView)p.findViewById(R.id.state);
			String isDecimal = ionIs.get(IOInListDataAdapter.PARAM_IsDecimal).toString();
			String AIOYCount = StringUtil.getCountByUnit(ionIs.get(IOInListDataAdapter.PARAM_IOYCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			String AIONCount = StringUtil.getCountByUnit(ionIs.get(IOInListDataAdapter.PARAM_IONCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			String Count = StringUtil.getCountByUnit(ionIs.get(IOInListDataAdapter.PARAM_IOCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			TextView IoCount = (TextView)p.findViewById(R.id.IoCount);
			IoCount.setText(Count+StringUtil.replaceNullStr((String)ionIs.get(IOInListDataAdapter.PARAM_UnitName)));
			
			//已出库数量为0时，不显示出库状态
			if(0.0 != StringUtil.strToDouble(AIOYCount)){
				p.findViewById(R.id.state_ll).setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				//全部出库
				if(StringUtil.strToDouble(AIONCount) == 0){
					state.setText("全部出库");
				//部分出库
				}else{
					state.setText("部分出库");
				}
			}else{
				p.findViewById(R.id.state_ll).setVisibility(View.GONE);
				state.setVisibility(View.GONE);
			}
			
			//已出库数量不为0时显示已出库数量
			if(0.0 != StringUtil.strToDouble(AIOYCount)){
				p.findViewById(R.id.ll_IOYCount).setVisibility(View.VISIBLE);
				TextView count_label = (TextView)p.findViewById(R.id.count_label);
				count_label.setText("已出库数量：");
				TextView IoYCount = (TextView)p.findViewById(R.id.IoYCount);
				IoYCount.setText(AIOYCount+StringUtil.replaceNullStr((String)ionIs.get(IOInListDataAdapter.PARAM_UnitName)));
			}
		    
			//备注
			if(ionIs.containsKey(IOInListDataAdapter.PARAM_IORemark)){
				String remarkStr = ionIs.get(IOInListDataAdapter.PARAM_IORemark).toString();
				if(StringUtil.isStringNotEmpty(remarkStr)){
					p.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);
					TextView remark = (TextView)p.findViewById(R.id.remark);
					remark.setText(remarkStr);
				}else{
					p.findViewById(R.id.remark_ll).setVisibility(View.GONE);
				}
			}
			
			listView.addView(p);
		}
	}
	
	/**
	 * Server's IsLocked text for the document; "1" makes submitIOOut offer an unlock instead of
	 * submitting.
	 */
	private String isLocked = "0";
	public void goBack(){
		finish();
	}
	/**
	 * Sets the list screen's reload-once flag before closing, so that screen reloads when shown
	 * again.
	 */
	public void backReload(){
		BaseListActivity.isRunReloadOnce = true;
		finish();
	}
	/**
	 * Delivery details from the last detail reply, shown in the send-goods panel and copied into
	 * the request.
	 */
	private String receDate ="";
	private String receAddress ="";
	private String clientTel ="";
	private String clientLink ="";
	/**
	 * Dispatches successful replies by action name; any failed reply shows its server message in a
	 * dialog. Replies whose action matches no branch are ignored.
	 */
	@Override
	public void handle(Object data, MessageType what) {
		try {
			if(data instanceof BusinessData)
			{
				final BusinessData bData = (BusinessData)data;
				if(bData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(IOBusiness.ACT_IO_OUT_Detail.equals(bData.getActionName())){
						setDetailPageInfo(bData);
					}else if(IOBusiness.ACT_IO_OUT_WriteBack.equals(bData.getActionName())) {
						// After a successful write-back the message is shown and the current tab
						// is reloaded.
						sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
						loadDetail();
					}else if(IOBusiness.ACT_IO_CheckIOState.equals(bData.getActionName())) {
						JSONObject dataJson = bData.getData().getJSONObject("Data");

						boolean resultOk = false;

						if(dataJson.has("IOState")){
							// A missing IOState counts as a failed check, so the add screen stays
							// closed.
							resultOk = dataJson.getBoolean("IOState");
						}

						if(resultOk) {
							startIOOutAdd(requestJson.toString());
						}else{
							AndroidUtil.showToastMessage(IONotOutDetailActivity.this,bData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						}

					}else if("ACT_Config_Sn".equals(bData.getActionName())) {
						// ConfigValue 0 turns serial handling off and 1 turns it on; any other
						// value leaves isOpenSn unchanged.
						JSONObject json = bData.getData().getJSONObject("Data");
						int isOpen = json.getInt("ConfigValue");
						if(isOpen == 0) isOpenSn = false;
						else if(isOpen == 1) isOpenSn = true;
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName())) {
						// Stores the reply's data value in the inherited state field.
						state = bData.getData().getInt(BusinessData.PARAM_DATA);
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(bData.getActionName())) {
						isLocked = "0";
						submitOutRequest();
					}
				}else{
					sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the header fields and page header from the detail reply, then renders the tab for
	 * currentMode from its DetailList. The selection button label is reset at the end whenever
	 * that button exists.
	 */
	public void setDetailPageInfo(BusinessData bData) throws JSONException {
			JSONObject json = bData.getData().getJSONObject(BusinessData.PARAM_DATA);
			isLocked = json.getString("IsLocked");
			warehouseId = json.getString(IOInListDataAdapter.PARAM_WarehouseId);
			warehouseName = json.getString(IOInListDataAdapter.PARAM_WarehouseName);
			branchId = json.getString(IOInListDataAdapter.PARAM_BranchId);
			branchName = json.getString(IOInListDataAdapter.PARAM_BranchName);
			busiNo = json.getString(IOInListDataAdapter.PARAM_BusiNo);
			ioRemark = json.getString(IOInListDataAdapter.PARAM_IORemark);
			busiType = json.getString(IOInListDataAdapter.PARAM_BusiType);

			// These keys are optional; when absent the field keeps its earlier value.
			if(json.has(IOInListDataAdapter.PARAM_IsBuyReturn))
				isBuyReturn = json.getBoolean(IOInListDataAdapter.PARAM_IsBuyReturn);

			if(json.has(IOInListDataAdapter.PARAM_CRId))
				crId = json.getString(IOInListDataAdapter.PARAM_CRId);

			if(json.has(IOInListDataAdapter.PARAM_CRName))
				crName = json.getString(IOInListDataAdapter.PARAM_CRName);

			if(json.has(IOInListDataAdapter.PARAM_CRType))
				crType = json.getString(IOInListDataAdapter.PARAM_CRType);

			json.getInt(IOInListDataAdapter.PARAM_WriteBack);

			((SearchDropDownView)findViewById(R.id.io_in_warehouse)).setText(BusiUtil.getNowVersionStr(json.getString(IOInListDataAdapter.PARAM_BranchName),json.getString(IOInListDataAdapter.PARAM_WarehouseName)));
			//设置网店订单信息
			if(BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(json.getString("OnlineOrderId"))){
				onlineOrderId = json.getString("OnlineOrderId");
				findViewById(R.id.internet_shop).setVisibility(View.VISIBLE);
			}

			((SearchDropDownView)findViewById(R.id.busiNo)).setText(busiNo);
			((SearchDropDownView)findViewById(R.id.io_user)).setText(json.getString(IOInListDataAdapter.PARAM_IOUserName));
			((SearchDropDownView)findViewById(R.id.io_date)).setText(json.getString(IOInListDataAdapter.PARAM_BusiDate));
			((SearchDropDownView)findViewById(R.id.create_user)).setText(json.getString(IOInListDataAdapter.PARAM_CreateUserName));
			((SearchDropDownView)findViewById(R.id.create_date)).setText(json.getString(IOInListDataAdapter.PARAM_CreateDate));
			receDate =  json.getString(IOInListDataAdapter.PARAM_ReceDate);
			receAddress =  json.getString(IOInListDataAdapter.PARAM_ReceAddress);
			clientTel =  json.getString(IOInListDataAdapter.PARAM_ClientTel);
			clientLink =  json.getString(IOInListDataAdapter.PARAM_ClientLink);
			// The delivery panel shows when any one of the four delivery fields is non-empty.
			if(StringUtil.isStringNotEmpty(receAddress)||StringUtil.isStringNotEmpty(clientLink)||StringUtil.isStringNotEmpty(clientTel)||StringUtil.isStringNotEmpty(receDate)){
				findViewById(R.id.sendGoodsInfo).setVisibility(View.VISIBLE);
				((SearchDropDownView)findViewById(R.id.sendTime)).setText(receDate);
				((SearchDropDownView)findViewById(R.id.linkMan)).setText(clientLink);
				((SearchDropDownView)findViewById(R.id.linkTel)).setText(clientTel);
				((TextView)findViewById(R.id.sendAddress)).setText(receAddress);
			}else{
				findViewById(R.id.sendGoodsInfo).setVisibility(View.GONE);
			}

			((TextView)findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(json.getString(IOInListDataAdapter.PARAM_IORemark)));
		JSONArray detailList = json.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
		if(1 == currentMode){
			// An empty list leaves productListData as it was and shows the empty view.
			if(detailList.length()>0)
			{
				productListData.clear();
				for(int i=0;i<detailList.length();i++)
				{
					Map mapValue = new HashMap<String, Object>();
					for(String key:listItemKey)
					{
						if(detailList.getJSONObject(i).has(key))
						{
							Object value = detailList.getJSONObject(i).get(key);
							// JSON null prints as "null", so both null and the text "null" are
							// stored as an empty string.
							if(value == null || "null".equals(value.toString()))
							{
								value = "";
								mapValue.put(key, value);
							}
							else
							{
								mapValue.put(key, value);
							}
						}
					}
					productListData.add(mapValue);
				}
				renderProductsOne();
				tabList.get(0).findViewById(R.id.sv_one).setVisibility(View.VISIBLE);
				tabList.get(0).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
			}
			else
			{
		       tabList.get(0).findViewById(R.id.sv_one).setVisibility(View.GONE);
		       tabList.get(0).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
		       findViewById(R.id.llBtn).setVisibility(View.GONE);
			}
		}else if(2 == currentMode){
			// Mode 2 renders straight from the JSON and does not touch productListData.
			if(detailList.length()>0)
			{
		        tabList.get(1).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);

				tabList.get(1).findViewById(R.id.sv_two).setVisibility(View.VISIBLE);
				((LinearLayout)tabList.get(1).findViewById(R.id.two)).removeAllViews();
				//在已出库标签中显示出库单信息
				renderInTab(detailList);
			}
			else
			{
		       tabList.get(1).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
		       tabList.get(1).findViewById(R.id.sv_two).setVisibility(View.GONE);
			}
		}else if(3 == currentMode){
			if(detailList.length()>0)
			{
				productListData.clear();
				for(int i=0;i<detailList.length();i++)
				{
					Map mapValue = new HashMap<String, Object>();
					for(String key:listItemKey)
					{
						if(detailList.getJSONObject(i).has(key))
						{
							Object value = detailList.getJSONObject(i).get(key);
							if(value == null || "null".equals(value.toString()))
							{
								value = "";
								mapValue.put(key, value);
							}
							else
							{
								mapValue.put(key, value);
							}
						}
					}
					productListData.add(mapValue);
				}

		        tabList.get(2).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				tabList.get(2).findViewById(R.id.sv_three).setVisibility(View.VISIBLE);
				((LinearLayout)tabList.get(2).findViewById(R.id.three)).removeAllViews();
				// Reset before the rows are rebuilt, since every new row starts unselected.
				selectedCount = 0;
				renderOutTabProducts();
				tabList.get(2).findViewById(R.id.bottom_menu).setVisibility(View.VISIBLE);
			}
			else
			{
		       tabList.get(2).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
		       tabList.get(2).findViewById(R.id.sv_three).setVisibility(View.GONE);
		       tabList.get(2).findViewById(R.id.bottom_menu).setVisibility(View.GONE);
			}
			// Runs after every mode 3 reply, including an empty list, which sets snSetMapMap to
			// null.
			initSnSetMap(detailList);
		}

		//全选按钮默认显示全选
		if(selectAllButton != null)
			selectAllButton.setText("全选");
	}

	/**
	 * Leaves snSetMapMap null when every row has a different ProductId. Otherwise each row index
	 * gets an empty set under its ProductId. Example: ProductIds [P, Q, P] give {P: {0: {}, 2:
	 * {}}, Q: {1: {}}}.
	 */
	private void initSnSetMap(JSONArray detailList) throws JSONException {
		Set<String> productIdSet = new HashSet<>();

		for(int i = 0;i < detailList.length();i++){
			JSONObject detailItem = detailList.getJSONObject(i);
			productIdSet.add(detailItem.getString("ProductId"));
		}

		if(productIdSet.size() == detailList.length()){
			IONotOutDetailActivity.snSetMapMap = null;
		}else{
			IONotOutDetailActivity.snSetMapMap = new HashMap<>();

			for(String productId : productIdSet){
				Map<Integer,Set<String>> snSetMap = new HashMap<>();
				IONotOutDetailActivity.snSetMapMap.put(productId,snSetMap);
			}

			for(int i = 0;i < detailList.length();i++){
				JSONObject detailItem = detailList.getJSONObject(i);
				IONotOutDetailActivity.snSetMapMap.get(detailItem.getString("ProductId")).put(i,new HashSet<String>());
			}
		}

	}

	/**
	 * Order is irrelevant; setDetailPageInfo copies each listed key that the detail object
	 * contains.
	 */
	public void initListItemKey(){
		listItemKey.add(IOInListDataAdapter.PARAM_ProductForm);
		listItemKey.add(IOInListDataAdapter.PARAM_IOYCount);
		listItemKey.add(IOInListDataAdapter.PARAM_IONCount);
		listItemKey.add(IOInListDataAdapter.PARAM_IsDecimal);
		listItemKey.add(IOInListDataAdapter.PARAM_IOCount);
		listItemKey.add(IOInListDataAdapter.PARAM_UnitName);
		listItemKey.add(IOInListDataAdapter.PARAM_UnitId);
		listItemKey.add(IOInListDataAdapter.PARAM_Id);
		listItemKey.add(IOInListDataAdapter.PARAM_ProductName);
		listItemKey.add(IOInListDataAdapter.PARAM_ProductImg);
		listItemKey.add(IOInListDataAdapter.PARAM_SNList);

		listItemKey.add(IOInListDataAdapter.PARAM_ProductId);
		listItemKey.add(IOInListDataAdapter.PARAM_BusiDetailId);

		listItemKey.add(IOInListDataAdapter.PARAM_SNManage);
		listItemKey.add(IOInListDataAdapter.PARAM_IORemark);

		listItemKey.add(IOInListDataAdapter.PARAM_PropertyList);
		listItemKey.add(IOInListDataAdapter.PARAM_CurStoreCount);

		listItemKey.add("PTId");
		listItemKey.add("PackageDetail");
	}


	/**
	 * Back closes the sliding menu when it is open, and the event is still passed to super
	 * afterward.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing())
			slidingMenu.toggle();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers the accelerometer listener only while the screen is in front; onStop
		// unregisters it.
		if(sensorManager != null)
		{
			//注册它,参数1:SensorEventListener对象其方法会在Sensor值改变时被触发,参数2:Sensor
			//参数3:获取数据的频率
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the static row views so they do not outlive this activity.
		ProductViewList = null;
	}

	/**
	 * Receives messages from the sensor listener built in onCreate; message 10 opens help unless a
	 * help page is already open.
	 */
	private Handler handler = new Handler(){
		@Override public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case 10:
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();//摇一摇后执行的代码
					break;
			}
		}
	};

	/**
	 * Opens the help page for the not-out detail module.
	 */
	public void shakeAction()
	{
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Out_Not_Detail);
		startActivity(intent);
	}
}
