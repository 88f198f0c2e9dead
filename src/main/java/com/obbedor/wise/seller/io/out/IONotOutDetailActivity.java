/*
 * Shows one outbound stock document in three pager tabs (every detail line, the outbound bills
 * already made from it, and the lines not yet sent out) and lets the user pick not-yet-out lines,
 * set their counts or serial numbers and go on to create an outbound bill. Each tab change sets
 * tabType and calls updateTabVisibility, which blanks that tab and calls reloadDetail to send
 * ioBusiness.queryIOOutDetail with tabType as the query type. Replies come back through handle,
 * which dispatches on the action name, and setDetailPageInfo copies the header fields and rebuilds
 * the rows of the active tab. For tab 3, productListData and ProductViewList are filled in the
 * same loop order, so row index i means the same detail line in both. Submitting runs trySubmitIO,
 * then submitIO, then either checkIOState, whose reply reaches handle, or openOutAdd directly. A
 * shake posts message 10 to the handler, which opens the matching help page.
 */
package com.obbedor.wise.seller.io.out;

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
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies fields that are used here but not declared here, such as
 * outMenuId, slidingMenu, isOpenSn, isHidePicture, sensorManager, sensorEventListener, state,
 * baseAct and baseContext.
 */
public class IONotOutDetailActivity extends BaseActivity{
	private ImageView allSelectIcon;
	private ImageView inSelectIcon;
	private ImageView notInSelectIcon;
	private ViewPager viewPager;
	private String onlineOrderId;

	/**
	 * Holds the three inflated page views in pager order: 0 for all details, 1 for outbound bills,
	 * 2 for not-yet-out details. Code elsewhere reaches each page's widgets by indexing this list.
	 */
	public List<View> tabList = new ArrayList<>();
	/**
	 * Starts at 2, so the pager opens on the not-yet-out page, which matches the starting tabType
	 * of 3.
	 */
	public int curentTabIndex = 2;
	/**
	 * The only keys that setDetailPageInfo copies from each detail JSON object into
	 * productListData, so a key missing here never reaches the row maps or the submitted
	 * DetailList.
	 */
	public List<String> listItemKey = new ArrayList<>();

	IOBusiness ioBusiness = null;
	CommonBusiness commonBusiness = null;
	AsyncImageLoader imageLoader = null;
	/**
	 * receDate, receAddress, clientTel and clientLink are copied from the detail reply and later
	 * written into submitJson.
	 */
	String receDate = "";
	String receAddress = "";
	String clientTel = "";
	String clientLink = "";

	/**
	 * Built by submitIO and kept as a field because the CheckIOState reply in handle reads it
	 * later to open the add screen.
	 */
	JSONObject submitJson = null;
	/**
	 * Stops openOutAdd from starting the add screen twice in one visit; onRestart sets it back to
	 * false.
	 */
	boolean isOutAddOpened = false;

	/**
	 * Receives message 10 from the JoyinWiseSensorEventListener that onCreate builds with this
	 * handler; IsOpenHelpPage is inherited and stops a second help page from opening.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//摇一摇且当前没有打开帮助页面时，打开对应的帮助页面
			if(msg.what == 10 && !IsOpenHelpPage ){
				shakeAction();
			}
		}
	};
	/**
	 * One map per detail line from the latest tab 1 or tab 3 reply. It is static, so it outlives
	 * the activity instance. On tab 3, index i matches the row at index i of ProductViewList.
	 */
	public static List<Map<String, Object>> productListData = new ArrayList<>();

	/**
	 * Row views of the not-yet-out tab, rebuilt by fillProductListView in the same order as
	 * productListData.
	 */
	public static List<View> ProductViewList;

	/**
	 * When this is true at onRestart, the details are reloaded, checkedCount is reset and the flag
	 * is cleared.
	 */
	public static boolean must_reload = false;

	//存储每条商品 下面选择的序列号
	public static Map<String, Map<Integer,Set<String>>> snSetMapMap;

	/**
	 * The Data object of the latest tab 3 reply; the print button does nothing while it is null.
	 */
	private JSONObject printData = null;
	private String className = "IONotOutDetailActivity";
	private String ioId = "";
	/**
	 * 1 means all details, 2 means outbound bills, 3 means not-yet-out details. The value also
	 * goes to queryIOOutDetail as the query type and picks the branch in setDetailPageInfo.
	 */
	private int tabType = 3;
	private TitleBarView titleBar = null;
	private LinearLayout headerLayout = null;
	private View slidingMenuView = null;

	/**
	 * Set from the reply's IsLocked; "1" makes trySubmitIO offer an unlock instead of submitting.
	 */
	private String isLocked = "0";

	/**
	 * Number of checked rows on tab 3. It is compared with ProductViewList.size() to choose the
	 * select-all label, and a value of 0 blocks submitting.
	 */
	private int checkedCount = 0;
	/**
	 * Stays null until fillProductListView first runs, which is why setDetailPageInfo checks it
	 * before setting its text.
	 */
	private Button selectAllBtn = null;
	private String crId = "",crName = "",crType = "",warehouseName = "",inWarehouseName = "",inBranchName = "";
	private String warehouseId = "",branchId = "",branchName = "",busiNo = "",busiType = "",ioRemark="";
	private String onlineOrderNo = "";
	private boolean isBuyReturn = false;
	private boolean isFromBillAdd = false;
	/**
	 * widthType, bottomTitle and topTitle come from the print setting of type "666"; a widthType
	 * of "4" picks the preview with header and footer.
	 */
	private String widthType = "";
	private String bottomTitle = "";
	private String topTitle = "";
	private SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is created here so that onResume can register it with the accelerometer.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.io_not_out_detail);
		initView();
	}
	
	/**
	 * 初始化界面必要元素
	 */
	private void initView(){
		// Without view permission a toast is shown and the activity is asked to finish.
		if(!BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm), 1);
			finish();
		}
		SettingBusiness settingBusiness = new SettingBusiness(this);
        settingBusiness.querySysConfigValue("IsAllowOfflineIO");
		// Both queries answer through handle; the order matters only in that InitViewPager must
		// run before updateTabVisibility, because that method indexes tabList.
		querySOBState();
		InitViewPager();
		slidingMenu = initSlidingMenu(R.layout.io_out_detail_menu);
		slidingMenuView = slidingMenu.getMenu();
		
		// Must run before any detail reply is parsed, because setDetailPageInfo copies only these
		// keys.
		initListItemKey();
		imageLoader = new AsyncImageLoader(this,isHidePicture);
		// The document id that every detail query, state check and submission uses.
		ioId = this.getIntent().getStringExtra("IOId");
		isFromBillAdd = this.getIntent().getBooleanExtra("isFromBillAdd",false);
		ioBusiness = new IOBusiness(this);
		commonBusiness = new CommonBusiness(this);
		
		headerLayout = (LinearLayout)this.findViewById(R.id.header);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		// The title prefix comes from the IO description for direction "1" and the BusiType passed
		// in the intent.
		String ioText = BusiUtil.getIODesc("1",getIntent().getStringExtra("BusiType"));
		titleBar.setTitle(ioText + "单");
        try {
            // Asks for the print setting of type "666"; the ACT_getSettingByUserIdAndType branch
            // of handle stores widthType and the header and footer titles.
            saleAndStorageBusiness.getSettingByUserIdAndType("666");
        }catch (JSONException e){
            e.printStackTrace();
        }
		// The print button is added only when the user has print permission on this menu.
		if(BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_PRINT)){
			titleBar.setBtnRightFirst(R.drawable.title_preview_btn, new View.OnClickListener() {
				public void onClick(View v) {
					onPrintClick(v);
				}
			},"打印");
		}
		titleBar.setBtnRightSecond(R.drawable.title_info_btn, new View.OnClickListener() {
			public void onClick(View v) {
				onMenuClick(v);
			}
		},ioText + "单");
		
		((TextView)this.findViewById(R.id.detail_label)).setText(ioText + "单详细");

		allSelectIcon = (ImageView) this.findViewById(R.id.all_select);
		inSelectIcon = (ImageView) this.findViewById(R.id.in_select);
		notInSelectIcon = (ImageView) this.findViewById(R.id.not_in_select);

		Button allBtn = (Button) this.findViewById(R.id.all_btn);
        allBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onAllTabClick(v);
            }

        });
        Button inBtn = (Button) this.findViewById(R.id.in_btn);
        inBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onInTabClick(v);
            }

        });
        Button notInBtn = (Button) this.findViewById(R.id.not_in_btn);
        notInBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onNotInTabClick(v);
            }

        });


		// Makes the first detail request; tabType is still 3, so the not-yet-out details are
		// loaded.
		updateTabVisibility();
		updateTabColors();
	}

    /**
     * Works only after a tab 3 reply has set printData. The preview screen gets the whole document
     * JSON plus Type "666", which matches the setting type queried in initView.
     */
    private void onPrintClick( View v){
        if(printData != null){
            Intent intent;
            //宽度类型为4时带页眉页脚预览
            if(widthType.equals("4")) {
                intent = new Intent(IONotOutDetailActivity.this,PrintPreviewAFActivity.class);
                intent.putExtra("header",topTitle);
                intent.putExtra("footer",bottomTitle);
            }else{
                intent = new Intent(IONotOutDetailActivity.this,PrintPreviewActivity.class);
            }
            intent.putExtra("classType","IONotOutDetailActivity");
            intent.putExtra("PrintData",printData.toString());
            intent.putExtra("IsIO",true);
            intent.putExtra("Type","666");
            startActivity(intent);
        }
    }

    private void onMenuClick(View v){
        slidingMenu.showMenu();
    }

    /**
     * Setting tabType before updateTabVisibility matters, because that call hides this tab's
     * content and reloads using tabType as the query type.
     */
    private void onAllTabClick(View v){
        tabType = 1;
        allSelectIcon.setVisibility(View.VISIBLE);
        inSelectIcon.setVisibility(View.GONE);
        notInSelectIcon.setVisibility(View.GONE);
        updateTabVisibility();
        updateTabColors();
        viewPager.setCurrentItem(0);
    }

    /**
     * 已出库单据
     * @param v 控件
     */
    private void onInTabClick(View v){
        tabType = 2;
        allSelectIcon.setVisibility(View.GONE);
        notInSelectIcon.setVisibility(View.GONE);
        inSelectIcon.setVisibility(View.VISIBLE);
        updateTabVisibility();
        updateTabColors();
        viewPager.setCurrentItem(1);
    }

    /**
     * 未出库明细
     * @param v 控件
     */
    private void onNotInTabClick(View v){
        tabType = 3;
        // Resets the count because the tab 3 rows are rebuilt unchecked after the reload.
        checkedCount = 0;
        allSelectIcon.setVisibility(View.GONE);
        notInSelectIcon.setVisibility(View.VISIBLE);
        inSelectIcon.setVisibility(View.GONE);
        updateTabVisibility();
        updateTabColors();
        viewPager.setCurrentItem(2);
    }
	/**
	 * The three pages are inflated once and reused; the adapter only attaches them to and detaches
	 * them from the pager.
	 */
	public void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mInflater = getLayoutInflater();
		tabList.add(mInflater.inflate(R.layout.io_out_detail_inner_one, null));
		tabList.add(mInflater.inflate(R.layout.io_out_detail_inner_two, null));
		tabList.add(mInflater.inflate(R.layout.io_out_detail_inner_three, null));
		viewPager.setAdapter(new TabPagerAdapter(tabList));
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Serves the fixed views of tabList; each page object is the view itself.
	 */
	public class TabPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public TabPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是我们的页卡，这样比较方便。
		}

		/**
		 * Removes the view so that instantiateItem can attach the same instance again later.
		 */
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));// 删除页卡
		}

		public void finishUpdate(View arg0) {
		}

		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);// 添加页卡

			return mListViews.get(position);
		}

		/**
		 * An identity comparison is correct because instantiateItem returns the view itself as the
		 * page key.
		 */
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

	}
	// 设置当前的tab索引
	public void setCurrentTabIndex(int index) {
		curentTabIndex = index;
	}

	/**
	 * Keeps tabType, the tab markers, the colours and the data in step when the user swipes
	 * instead of tapping a tab button.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int arg0) {
			// 当前的tab索引
			switch (arg0) {
				case 0:
					tabType = 1;
					setCurrentTabIndex(0);
					allSelectIcon.setVisibility(View.VISIBLE);
					inSelectIcon.setVisibility(View.GONE);
					notInSelectIcon.setVisibility(View.GONE);
					updateTabVisibility();
					updateTabColors();
					break;
				case 1:
					tabType = 2;
					setCurrentTabIndex(1);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.VISIBLE);
					notInSelectIcon.setVisibility(View.GONE);
					updateTabColors();
					updateTabVisibility();
					break;
				case 2:
					tabType = 3;
					// Entering tab 3 clears the selection count, as onNotInTabClick does, because
					// its rows are rebuilt unchecked.
					checkedCount = 0;
					setCurrentTabIndex(2);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.GONE);
					notInSelectIcon.setVisibility(View.VISIBLE);
					updateTabColors();
					updateTabVisibility();
					break;

			}

		}

	}

	/**
	 * Colours the selected tab's button with tab_select_line and the other two black; any tabType
	 * outside 1 to 3 changes nothing.
	 */
	private void updateTabColors(){
		if (1 == tabType) {
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button) findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
		} else if (2 == tabType) {
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));

		} else if (3 == tabType) {
			((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button) findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}

	}

	/**
	 * Shows the no-data view and hides the scroll content and the llBtn bar for the current tab,
	 * then reloads. setDetailPageInfo shows the content again once rows arrive, so an empty reply
	 * leaves the no-data view visible.
	 */
	private void updateTabVisibility(){
		if (1 == tabType) {
			tabList.get(0).findViewById(R.id.sv_one).setVisibility(View.GONE);
			tabList.get(0).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if (2 == tabType) {
			tabList.get(1).findViewById(R.id.sv_two).setVisibility(View.GONE);
			tabList.get(1).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if (3 == tabType) {
			tabList.get(2).findViewById(R.id.sv_three).setVisibility(View.GONE);
			tabList.get(2).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn).setVisibility(View.GONE);
		}
		reloadDetail();
	}

	@Override
	protected void onRestart() {
		boolean flag = true;
		// Returning from the add screen allows it to be opened again.
		isOutAddOpened = false;
		// Reloads only when must_reload is set, then clears both the flag and the selection count.
		if(must_reload){
			reloadDetail();
			checkedCount = 0;
			must_reload = false;
			flag = false;
		}
		if(flag){
			switch (tabType){
				case 2:
				case 3:
					break;
				default:
					break;
			}
		}
		super.onRestart();
	}
	
	/**
	 * 刷新详情页
	 */
	private void reloadDetail(){
		try {
            queryIsOpenSn();
			ioBusiness.queryIOOutDetail(tabType + "",ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each element of the tab 2 reply is one outbound bill with its own ProductList. For each bill
	 * the method builds a card holding one row per product and showing the outbound count and
	 * unit.
	 */
	private void fillInTabList(JSONArray JsonData){
		LinearLayout container = (LinearLayout) tabList.get(1).findViewById(R.id.two);
		try{
			int length = JsonData.length();
			for(int i = 0;i < length ; i++){
				JSONObject json = JsonData.getJSONObject(i);
				// This local ioId hides the field, so the click and void handlers use this bill's
				// id and not the document's.
				final String ioId = json.getString("IOId");
				final String  type = json.getString("BusiType");
				View listItem = getLayoutInflater().inflate(R.layout.io_not_out_detail_io_in_item, null);
				// Only a bill whose WriteBack is "0" can be voided from the long-press.
				final String writeBack = json.getString("WriteBack");
				listItem.findViewById(R.id.listView).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The checks run in order (permission to void another user's bill, then
						// the WriteBack state, then canChangeStore), and only then is confirmation
						// asked. The long-press returns true once the write-back check passes,
						// even when canChangeStore stops the dialog.
						if(!BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValue(json, "CreateUserId")
								,BusiUtil.getValue(json, "BusiUserId"))){
							AndroidUtil.showToastMessage(IONotOutDetailActivity.this,"您没有作废该单据的权限",0);
							return false;
						}
						if(!"0".equals(writeBack)){
							return false;
						}
						if(canChangeStore()){
							confirm("确定要作废这条单据么？", (dialog, which) -> {
								try {
									// The IOOUTWriteBack reply in handle shows the server message
									// and reloads the current tab.
									ioBusiness.iOOutWriteBack(ioId,onlineOrderId);
								}catch (JSONException e){
									e.printStackTrace();
								}
							});
						}
						return true;
					}
				});
				// Tapping a bill card opens that outbound bill's own detail screen through the
				// IOOutDetail action.
				listItem.findViewById(R.id.listView).setOnClickListener(v -> {
						Intent intent = new Intent();
						intent.putExtra("IOId",ioId);
						intent.putExtra("BusiType",type);
						intent.setAction(WiseActions.IOOutDetail_Action);
						baseAct.startActivity(intent);
				});
				((TextView)listItem.findViewById(R.id.ioNo)).setText("出库单号：" + json.getString("IONo"));
				LinearLayout inContainer = (LinearLayout) listItem.findViewById(R.id.listView);
				JSONArray productList = json.getJSONArray(IOInListDataAdapter.PARAM_ProductList);
				int size = productList.length();
				for(int j = 0;j < size ;j++){
					View inItem = getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_two, null);
					JSONObject product = productList.getJSONObject(j);

					// The first product row of each card hides its top divider.
					if (j == 0)
						inItem.findViewById(R.id.top_line).setVisibility(View.GONE);

					ImageView product_image = (ImageView) inItem.findViewById(R.id.product_image);
					final String ImgUrl = BusiUtil.getValue(product, "ProductImg");
					imageLoader.loadDrawableByPicasso(product_image, ImgUrl, R.drawable.no_photo);
					product_image.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							onInItemImageClick(ImgUrl,v);
						}
					});

					// The serial-number icon is shown only when SNManage is present and parses to
					// a nonzero value.
					if(product.has(IOInListDataAdapter.PARAM_SNManage)){
						int snManage = StringUtil.StringToInt(""+product.getString(IOInListDataAdapter.PARAM_SNManage));
						if(snManage != 0){
							inItem.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
						}else{
							inItem.findViewById(R.id.sn_icon).setVisibility(View.GONE);
						}
					}else{
						inItem.findViewById(R.id.sn_icon).setVisibility(View.GONE);
					}


					TextView tv = (TextView) inItem.findViewById(R.id.product_name);
					tv.setText(BusiUtil.formatProductNameWithPropertyAndForm(BusiUtil.getValue(product, "ProductName")
							,BusiUtil.getValue(product,IOInListDataAdapter.PARAM_ProductForm)
							,BusiUtil.getValue(product,IOInListDataAdapter.PARAM_PropertyList)));

					TextView temp = (TextView) inItem.findViewById(R.id.count_label);
					temp.setText("已出库数量：");
					// The count is formatted using the product's IsDecimal flag and the user's
					// decimal-digit setting before the unit name is added.
					String count = StringUtil.getCountByUnit(product.getString("IOCount"), product.getString("IsDecimal"), UserLoginInfo.getInstances().getCountDecimalDigits());
					((TextView) inItem.findViewById(R.id.IoYCount)).setText(count + StringUtil.replaceNullStr(product.getString("UnitName")));
					inContainer.addView(inItem);
				}
				container.addView(listItem);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	private void onInItemImageClick(String ImgUrl, View v) {
		showProductImage(ImgUrl);
	}

	/**
	 * Gathers the serial-number objects already chosen on other detail lines of the same product,
	 * leaving out the line at notIncludeProductPosition. For example, if rows 0 and 2 are both
	 * product P and row 0 holds SNList [a,b], collectOtherSn(2,"P") returns [a,b]. Each SNList is
	 * parsed from its toString, so it works whether it is stored as a JSON string or as a
	 * JSONArray.
	 */
	private JSONArray collectOtherSn(int notIncludeProductPosition,String productId){
		JSONArray ret = new JSONArray();
		int size = productListData.size();
		String pId;
		for(int i=0;i<size;i++){
			pId = productListData.get(i).get("ProductId").toString();
			if(i!=notIncludeProductPosition && productId.equals(pId)){
				//同一商品其他明细已选的序列号
				if (productListData.get(i).containsKey("SNList"))
					try {
						JSONArray tempSNarry = new JSONArray(productListData.get(i).get("SNList").toString());
						int temp_length = tempSNarry.length();
						for(int j =0;j < temp_length;j++){
							ret.put(tempSNarry.getJSONObject(j));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		}
		return ret;
	}
	
	/**
	 * Builds the tab 3 rows from productListData and keeps per-row state in hidden TextViews:
	 * is_open ("0" or "1" for unchecked or checked), can_plus and can_short ("1" means enabled),
	 * and detail_id, which submitIO uses to find the row's map again. The caller clears the
	 * container first.
	 */
	private void fillProductListView(){
		LinearLayout container = (LinearLayout) tabList.get(2).findViewById(R.id.three);
		// A new list on each rebuild, so its index stays in step with the productListData index.
		ProductViewList = new LinkedList<View>();
		int length = productListData.size();
		for(int i = 0;i < length ; i++){
			int position = i;
			Map<String,Object> map = productListData.get(i);
			View item_linear = getLayoutInflater().inflate(R.layout.io_out_detail_merchandise_list_item_three, null);
				if (i == 0)
					item_linear.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
				final int snManage = StringUtil.StringToInt(map.get(IOInListDataAdapter.PARAM_SNManage).toString());
				if(map.containsKey(IOInListDataAdapter.PARAM_SNManage)){
					if(snManage != 0){
						item_linear.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
					}else{
						item_linear.findViewById(R.id.sn_icon).setVisibility(View.GONE);
					}
				}else{
					item_linear.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
				//标记加减按钮是否可用
				TextView canPlus=(TextView) item_linear.findViewById(R.id.can_plus);
				TextView canShort=(TextView) item_linear.findViewById(R.id.can_short);
				//商品详情id
				((TextView) item_linear.findViewById(R.id.detail_id)).setText(map.get(IOInListDataAdapter.PARAM_Id).toString());
				final String busiDetailId = map.get(IOInListDataAdapter.PARAM_BusiDetailId).toString();
				//商品名
				TextView tv = (TextView) item_linear.findViewById(R.id.product_name);
				String FromName = "";
				if(map.containsKey(IOInListDataAdapter.PARAM_ProductForm))
					FromName = map.get(IOInListDataAdapter.PARAM_ProductForm).toString();
				String PropertyList = "";
				if(map.containsKey(IOInListDataAdapter.PARAM_PropertyList))
					PropertyList = BusiUtil.formatPropertyList(map.get(IOInListDataAdapter.PARAM_PropertyList).toString());
				// For product type 2 the property list is left out of the displayed name.
				if(BusiUtil.getProductType() == 2) PropertyList = "";
				// Builds "name/form/properties", skipping empty parts; for example, name "Cup"
				// with form "Large" and no properties shows "Cup/Large".
				tv.setText(StringUtil.replaceNullStr(map.get("ProductName").toString()) + (StringUtil.isStringEmpty(FromName) ? "" :  ("/" + FromName))
						+ (StringUtil.isStringEmpty(PropertyList) ? "" :  ("/" + PropertyList)));
				//商品图片
				ImageView product_image = (ImageView) item_linear.findViewById(R.id.product_image);
				final String ImgUrl = BusiUtil.getValueFromMap(map, "ProductImg");
				this.imageLoader.loadDrawableByPicasso(product_image, ImgUrl, R.drawable.no_photo);
				product_image.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						onOutItemImageClick(ImgUrl,v);
					}
				});
				//小数支持
				final String isDecimal = (String) map.get("IsDecimal");
				// The not-yet-out count, formatted for display; ioNCount below is parsed back from
				// this string and is the upper bound for this row.
				String count = StringUtil.getCountByUnit(map.get(IOInListDataAdapter.PARAM_IONCount).toString(), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
				final String UnitName = map.get("UnitName").toString();
				((TextView) item_linear.findViewById(R.id.IoNCount)).setText(count + UnitName);
				final String productId = map.get(IOInListDataAdapter.PARAM_ProductId).toString();
				//选中 蓝色√
				final TextView isOpen = (TextView) item_linear.findViewById(R.id.is_open);//0
				final  ImageView itemCheck = (ImageView) item_linear.findViewById(R.id.check_icon);
				final LinearLayout more_info = (LinearLayout) item_linear.findViewById(R.id.more_info);
				// Toggles the row between checked and unchecked, shows or hides more_info and
				// updates checkedCount. When every row is checked, the select-all button offers to
				// uncheck them all.
				item_linear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if("0".equals(isOpen.getText().toString())){
							more_info.setVisibility(View.VISIBLE);
							checkedCount ++;
							itemCheck.setImageResource(R.drawable.class_check);
							isOpen.setText("1");
						}else{
							//1
							more_info.setVisibility(View.GONE);
							itemCheck.setImageResource(R.drawable.class_uncheck);
							checkedCount --;
							isOpen.setText("0");
						}
						if(checkedCount == ProductViewList.size()){
							selectAllBtn.setText("全不选");
						}else{
							selectAllBtn.setText("全选");
						}
					}
				});
				//加减按钮
				final Button short_btn = (Button) item_linear.findViewById(R.id.short_btn);
				final Button plus_btn = (Button) item_linear.findViewById(R.id.plus_btn);
				//出库数量
				final EditText amount = (EditText) item_linear.findViewById(R.id.amount);
				amount.setSelectAllOnFocus(true);
				//如果开启序列号，不能手写数量
				LinearLayout ll_code_btn = (LinearLayout) item_linear.findViewById(R.id.io_in_detail_ll_code_btn);
				// The maximum outbound count for this row; the plus button, the scan-full check
				// and the Select SN screen all use it.
				final double ioNCount = StringUtil.strToDouble(count);
				Button must_add_sn_btn = (Button) item_linear.findViewById(R.id.must_add_sn_btn);
				//isOpenSn 为开启序列号  商品 snManage 不为0 为 需要序列号
				if(isOpenSn && snManage != 0){
					must_add_sn_btn.setVisibility(View.VISIBLE);
					//BusiType为3时可扫码录入序列号
					if(3 == StringUtil.StringToInt(busiType)){
						ll_code_btn.setVisibility(View.VISIBLE);
					}
					//序列号商品数量不可手动编辑
					short_btn.setVisibility(View.GONE);
					plus_btn .setVisibility(View.GONE);

					amount.setEnabled(false);
					//保证lambda 只接收只能赋值一次后的常量
					final int delPosition = position;
					final double delIONCount = ioNCount;
					final EditText delAmount= amount;

					//选择序列号
					must_add_sn_btn.setOnClickListener(v -> {
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.SelectSn_Action);
                        intent.putExtra("classType","IOOut");
                        intent.putExtra("ProductId",productId);
                        intent.putExtra("WarehouseId",warehouseId);
                        intent.putExtra("BranchName",branchName);
                        intent.putExtra("WarehouseName",warehouseName);
                        intent.putExtra("BusiDetailId",busiDetailId);
                        intent.putExtra("BusiType",busiType);
                        intent.putExtra("IsBuyReturn",isBuyReturn);
                        // ioNCount is a double, so a bound of 3 is sent as "3.0".
                        intent.putExtra("IONCount",delIONCount + "");
                        intent.putExtra("Position",delPosition);
                        //当前商品所有序列号包括其他相同商品，需要防重
						if(collectOtherSn(delPosition,productId).length() > 0){
							intent.putExtra("OtherSelectedSn",collectOtherSn(delPosition,productId).toString());
						}
                        if (map.containsKey("SNList"))
                            intent.putExtra("SNList",map.get("SNList").toString());
                        baseContext.startActivity(intent);
                    });
					//扫码录入序列号
					ll_code_btn.setOnClickListener(v -> {
						//判断商品 选择的序列号数量是否等于 商品数量 如果是 提示 序列号数量已满
						if(delIONCount == StringUtil.strToDouble(delAmount.getText().toString())){
							alert("序列号数量已满");
						}else{
							// Copies the row map into JSON so the scan screen gets all of the
							// row's whitelisted fields.
							final JSONObject productObj = new JSONObject(map);
							Intent intent = new Intent(WiseActions.SaleAddandIOoutScanSNCapture_Action);
							intent.putExtra("ClassType", "IOOut");
							intent.putExtra("ScanHint","请扫描商品 序列号");
							if(collectOtherSn(delPosition,productId).length() > 0){
								intent.putExtra("OtherSelectedSn",collectOtherSn(delPosition,productId).toString());
							}
							if (map.containsKey("SNList"))
								intent.putExtra("SNList",map.get("SNList").toString());
							intent.putExtra("IsBusiContinuousScan",true);
							intent.putExtra("IsScanSaleSN",true);
							intent.putExtra("Position",delPosition);
							intent.putExtra("IONCount",delIONCount + "");
							intent.putExtra("ProductObj",productObj.toString());
							intent.putExtra("CurStoreCount",map.get(IOInListDataAdapter.PARAM_CurStoreCount).toString());
							intent.putExtra("ProductId",productId);
							intent.putExtra("WarehouseId",warehouseId);
							// Request code 222 is answered in onActivityResult, which stores the
							// returned serial list and count on this row.
							startActivityForResult(intent, 222);
						}
					});
				}else{
					//不用填序列号  不用扫码
					must_add_sn_btn.setVisibility(View.GONE);
					ll_code_btn.setVisibility(View.GONE);

					short_btn.setVisibility(View.VISIBLE);
					plus_btn .setVisibility(View.VISIBLE);
					amount.setEnabled(true);

					// Acts only while can_plus is "1", which the text watcher keeps up to date. An
					// empty field becomes 0, any other value goes up by 1 (for example "2" becomes
					// 3), and a parse error resets the field to "0".
					plus_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if ("1".equals(canPlus.getText().toString())) {
								String Count = amount.getText().toString();
								try {
									if (StringUtil.isStringEmpty(Count)) {
										amount.setText("0");
									} else {
										//小数支持
										double ioCount = StringUtil.strToDouble(Count);
										amount.setText(StringUtil.parseCountView(StringUtil.add(ioCount, 1.0) + ""));
									}
								} catch (Exception e) {
									amount.setText("0");
								}
							}
						}
					});
					short_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Goes down by 1 only when the value is above 1 (for example "2.5"
							// becomes 1.5), so the minus button never takes the count below 1. An
							// empty or unparseable field becomes "0".
							if ("1".equals(canShort.getText().toString())) {
								String Count = amount.getText().toString();
								try {
									if (StringUtil.isStringEmpty(Count)) {
										amount.setText("0");
									} else if(Double.parseDouble(Count) > 1) {
										//小数支持
										double ioCount = StringUtil.strToDouble(Count);
										amount.setText(StringUtil.parseCountView(StringUtil.sub(ioCount, 1.0) + ""));
									}
								} catch (Exception e) {
									amount.setText("0");
								}
							}
						}
					});
				}
				// On every edit the watcher rejects a decimal point for whole-number units, trims
				// extra decimal digits, and then recomputes whether plus and minus are enabled
				// from the new value.
				amount.addTextChangedListener(new TextWatcher() {
					// Holds the text from before the edit so that a rejected decimal point can be
					// undone.
					String temp = "";
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						// Restores the earlier text when a "." is typed for a unit whose IsDecimal
						// is "0"; that setText runs the watcher again with the restored text.
						if(isDecimal.equals("0") && s.toString().contains(".")){
							amount.setText(StringUtil.formatCount(temp, UserLoginInfo.getInstances().getCountDecimalDigits()));
							Selection.setSelection(amount.getText(), amount.getText().toString().length());
							AndroidUtil.showToastMessage(baseAct,"单位为 "+UnitName+" 时，不允许输入小数",1);
							return;
						}

						// Both buttons are first enabled and then disabled again according to the
						// bounds below.
						short_btn.setBackgroundResource(R.drawable.short_btn_true);
						plus_btn.setBackgroundResource(R.drawable.plus_btn_true);
						canPlus.setText("1");
						canShort.setText("1");
						String countStr = amount.getText().toString();

						// When more decimal digits are typed than the user setting allows, an
						// alert is shown and the value is cut back to the allowed digits.
						if (StringUtil.isCountDecimalDigitsOverSetting(countStr, UserLoginInfo.getInstances().getCountDecimalDigits()))
						{
							alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							amount.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countStr,  UserLoginInfo.getInstances().getCountDecimalDigits()));
							Selection.setSelection(amount.getText(), amount.getText().toString().length());
						}

						double count2 = StringUtil.strToDouble(amount.getText().toString());
						// Plus is disabled when adding 1 would exceed the bound: with 5 not yet
						// out, a field of 4.5 gives 5.5 > 5, so plus is disabled, while 4 gives 5,
						// so plus stays enabled.
						if(count2 == ioNCount || StringUtil.add(count2,1.0) > ioNCount ){
							plus_btn.setBackgroundResource(R.drawable.plus_btn_false);
							canPlus.setText("0");
						}
						// Minus is disabled at 1 or below, matching the rule in the minus button's
						// handler.
						if (count2 <= 1) {
							short_btn.setBackgroundResource(R.drawable.short_btn_false);
							canShort.setText("0");
						}
					}
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
						temp = s.toString();
					}
					public void afterTextChanged(Editable s) {

					}
				});
				// Serial-tracked rows of busiType 3 start at 0, so their count comes only from
				// serials; every other row starts at its full not-yet-out count. The text is set
				// after the watcher is attached, so the button states are computed for the
				// starting value.
				if(3 == StringUtil.StringToInt(busiType)){
					if(isOpenSn && snManage != 0){
						amount.setText("0");
					}else{
						amount.setText(StringUtil.parseCountView(count));
					}
				}else{
					amount.setText(StringUtil.parseCountView(count));
				}
				container.addView(item_linear);
				ProductViewList.add(item_linear);
			}
		selectAllBtn = (Button) tabList.get(2).findViewById(R.id.selectAllBtn);
		selectAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll();
			}
		});
		// The ioInBtn button on the third page is the submit button for this outbound flow.
		Button IOOutBtn = (Button) tabList.get(2).findViewById(R.id.ioInBtn);
		IOOutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trySubmitIO();
			}
		});
	}

	private void onOutItemImageClick(String ImgUrl, View v) {
		showProductImage(ImgUrl);
	}
	
	/**
	 * When every row is checked, this unchecks them all and resets the count to 0; otherwise it
	 * checks them all. For example, with 3 rows and 2 checked, one tap checks all 3 and sets the
	 * count to 3.
	 */
	private void selectAll(){
		if (checkedCount == ProductViewList.size()) {
			checkedCount = ProductViewList.size();
			for(int i = 0;i < checkedCount; i++){
				View view = ProductViewList.get(i);
				((TextView) view.findViewById(R.id.is_open)).setText("0");
				((ImageView)view.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_uncheck);
				((LinearLayout)view.findViewById(R.id.more_info)).setVisibility(View.GONE);
			}
			checkedCount = 0;
			selectAllBtn.setText("全选");
        }else {
			int size = ProductViewList.size();
			for(int i = 0;i < size; i++){
				View view = ProductViewList.get(i);
				((TextView) view.findViewById(R.id.is_open)).setText("1");
				((ImageView)view.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_check);
				((LinearLayout)view.findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			}
			checkedCount = ProductViewList.size();
			selectAllBtn.setText("全不选");
		}
	}

	/**
	 * 出库前检查权限、选中情况及仓库锁定状态
	 */
	private void trySubmitIO(){
		// The checks run in order: data may be edited, the user has outbound permission, at least
		// one row is checked, the warehouse is not locked, and no online-shop order is used in
		// compatibility mode. Only then is submitIO called.
		try {
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
				return;
			}
			if(!BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WAREHOUSE_OUT)){
				AndroidUtil.showToastMessage(this, this.getResources().getString(R.string.no_perm), 1);
				return;
			}
			if(checkedCount == 0){
				AndroidUtil.showToastMessage(this, "请选择出库商品。", 1);
				return;
			}
			if(isLocked.equals("1")){
				// "快速解锁" sends the unlock; its ACT_WareHouse_UpdateWarehouseLockState reply sets
				// isLocked to "0" and calls submitIO again. "知道了" closes the activity.
				confirm("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了", (dialog, which) -> {
					try {
						new SaleAndStorageBusiness(this).updateWarehouseLockState(warehouseId, warehouseName, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}, (dialog, which) -> finish());
				return;
			}
			// onlineOrderId is set only when setDetailPageInfo sees product type 51 with a
			// non-empty OnlineOrderId.
			if(!BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(onlineOrderId)){
				showToastMessage("原单为网店订单，兼容模式下不支持该操作！");
				return;
			}
			submitIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 组装出库数据并校验选中商品的出库数量
	 */
	private void submitIO() throws JSONException {
		// Copies the header fields kept from the last detail reply; details are added only for
		// checked rows, and the first row that fails a check stops the submission with a toast.
		submitJson = new JSONObject();
		submitJson.put(IOInListDataAdapter.PARAM_CRId, crId);
		submitJson.put("CRName", crName);
		submitJson.put("CRType", crType);
		submitJson.put(IOInListDataAdapter.PARAM_WarehouseId, warehouseId);
		submitJson.put("WarehouseName", warehouseName);
		submitJson.put("InWarehouseName", inWarehouseName);
		submitJson.put("InBranchName", inBranchName);
		submitJson.put(IOInListDataAdapter.PARAM_BranchId, branchId);
		submitJson.put("BranchName", branchName);
		submitJson.put("BusiNo", busiNo);
		submitJson.put("IOId", ioId);
		submitJson.put("BusiType", busiType);
		submitJson.put(IOInListDataAdapter.PARAM_IsBuyReturn, isBuyReturn);
		submitJson.put(IOInListDataAdapter.PARAM_ReceDate, receDate);
		submitJson.put(IOInListDataAdapter.PARAM_ReceAddress, receAddress);
		submitJson.put(IOInListDataAdapter.PARAM_ClientLink, clientLink);
		submitJson.put(IOInListDataAdapter.PARAM_ClientTel, clientTel);
		submitJson.put("IORemark", ioRemark);
		submitJson.put("OnlineOrderNo", onlineOrderNo);
		JSONArray detailList = new JSONArray();
		int size = ProductViewList.size();
		for(int i = 0; i < size; i++){
			View view = ProductViewList.get(i);
			if(!"1".equals(((TextView) view.findViewById(R.id.is_open)).getText().toString())){
				continue;
			}
			String detailId = ((TextView) view.findViewById(R.id.detail_id)).getText().toString();
			String ioCount = ((EditText) view.findViewById(R.id.amount)).getText().toString();
			String productName = ((TextView) view.findViewById(R.id.product_name)).getText().toString();
			// A checked row whose count parses to 0 is rejected.
			if(StringUtil.strToDouble(ioCount).doubleValue() == 0.0){
				AndroidUtil.showToastMessage(baseContext, "商品[" + productName + "]的出库数量必须大于0。", 1);
				return;
			}
			// Indexing productListData with row index i relies on rows and maps having been built
			// in the same order.
			if(productListData.get(i).containsKey("IsDecimal")
					&& "0".equals(productListData.get(i).get("IsDecimal").toString())
					&& StringUtil.isStringNotEmpty(ioCount) && !CommonUtil.checkInt(ioCount)){
				AndroidUtil.showToastMessage(baseContext, "商品[" + productName + "]的出库数量必须输入整数。", 1);
				return;
			}
			int dataSize = productListData.size();
			// Finds the map by detail Id, writes the entered count into it as IOCount (which
			// changes productListData), and copies every key into a JSON detail, turning a
			// non-empty SNList into a JSONArray.
			for(int j = 0; j < dataSize; j++){
				Map<String, Object> map = productListData.get(j);
				if(detailId.equals(map.get(IOInListDataAdapter.PARAM_Id).toString())){
					map.put("IOCount", ioCount);
					JSONObject detail = new JSONObject();
					for(String key : map.keySet()){
						if("SNList".equals(key) && map.get(key) != null && StringUtil.isStringNotEmpty(map.get(key).toString())){
							detail.put(key, new JSONArray(map.get(key).toString()));
							continue;
						}
						detail.put(key, map.get(key));
					}
					detailList.put(detail);
				}
			}
			// The detail just added for this row is the last one in detailList.
			JSONObject lastDetail = detailList.getJSONObject(detailList.length() - 1);
			// For serial-tracked lines, the whole-number count must equal the number of serials.
			// For example, "2" with two serials passes, and "0" with no SNList passes, but "2"
			// with one serial is rejected.
			if(StringUtil.StringToInt(lastDetail.getString(IOInListDataAdapter.PARAM_SNManage)) != 0 && isOpenSn){
				String name = lastDetail.getString("ProductName");
				String count = lastDetail.getString("IOCount");
				JSONArray snList = null;
				if(lastDetail.has("SNList")){
					snList = lastDetail.getJSONArray("SNList");
				}
				//出库数量需与已选序列号数量一致
				if((snList == null && StringUtil.StringToInt(count) != 0)
						|| (snList != null && StringUtil.StringToInt(count) != snList.length())){
					AndroidUtil.showToastMessage(baseContext, "商品[" + name + "]出库数量与序列号数量不一致，请维护序列号！", 1);
					return;
				}
			}else{
				String name = lastDetail.getString("ProductName");
				String notOutCount = lastDetail.getString(IOInListDataAdapter.PARAM_IONCount);
				if(StringUtil.strToDouble(ioCount) > StringUtil.strToDouble(notOutCount)){
					AndroidUtil.showToastMessage(baseContext, "商品[" + name + "]出库数量已大于未出库数量！", 1);
					return;
				}
			}
		}
		submitJson.put("DetailList", detailList);
		//在线模式下先向服务端校验单据状态
		if(!LoginActivity.login_flag && !BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)
				&& JoyinWiseApplication.isServer_can_connection()){
			checkIOState(detailList);
		}else{
			openOutAdd(submitJson.toString());
		}
	}

	/**
	 * Sends one IODetailId and IOCount pair per detail line; the CheckIOState reply in handle
	 * opens the add screen when IOState is true and otherwise shows the server message.
	 */
	private void checkIOState(JSONArray detailList){
		if(JoyinWiseApplication.isServer_can_connection()){
			try {
				JSONArray checkList = new JSONArray();
				if(detailList != null){
					int length = detailList.length();
					for(int i = 0; i < length; i++){
						JSONObject detail = detailList.getJSONObject(i);
						JSONObject item = new JSONObject();
						item.put("IODetailId", BusiUtil.getValue(detail, "Id"));
						item.put("IOCount", BusiUtil.getValue(detail, "IOCount"));
						checkList.put(item);
					}
					ioBusiness.checkIOState(ioId, 1, checkList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes the assembled document JSON to the add screen with request code 12. The
	 * isOutAddOpened flag stops a second launch until onRestart clears it.
	 */
	private void openOutAdd(String ioObj){
		if(!isOutAddOpened){
			isOutAddOpened = true;
			Intent intent = new Intent();
			intent.setAction(WiseActions.IOOutAdd_Action);
			intent.putExtra("IOObj", ioObj);
			intent.putExtra("isFromBillAdd", isFromBillAdd);
			intent.putExtra("OnlineOrderId", onlineOrderId);
			startActivityForResult(intent, 12);
		}
	}

	/**
	 * Rebuilds the tab 1 rows. The state shows "全部出库" when some quantity is out and nothing
	 * remains, "部分出库" when some is out and some remains, and nothing when nothing is out yet. For
	 * example, IOYCount 2 with IONCount 3 gives "部分出库".
	 */
	private void fillDetailListView(){
		LinearLayout container = (LinearLayout) tabList.get(0).findViewById(R.id.listView);
		container.removeAllViews();
		int size = productListData.size();
		for(int i = 0; i < size; i++){
			View item = getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_one, null);
			Map<String, Object> map = productListData.get(i);
			if(i == 0)
				item.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			ImageView product_image = (ImageView) item.findViewById(R.id.product_image);
			final String ImgUrl = BusiUtil.getValueFromMap(map, "ProductImg");
			imageLoader.loadDrawableByPicasso(product_image, ImgUrl, R.drawable.no_photo);
			product_image.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					onAllItemImageClick(ImgUrl,v);
				}
			});
			if(map.containsKey(IOInListDataAdapter.PARAM_SNManage)){
				if(StringUtil.StringToInt("" + map.get(IOInListDataAdapter.PARAM_SNManage)) != 0){
					item.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				}else{
					item.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
			}else{
				item.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}
			TextView tv = (TextView) item.findViewById(R.id.product_name);
			String FromName = map.get(IOInListDataAdapter.PARAM_ProductForm).toString();
			String PropertyList = BusiUtil.formatPropertyList(map.get(IOInListDataAdapter.PARAM_PropertyList).toString());
			if(BusiUtil.getProductType() == 2) PropertyList = "";
			tv.setText(String.valueOf(map.get("ProductName")) + (StringUtil.isStringEmpty(FromName) ? "" : ("/" + FromName))
					+ (StringUtil.isStringEmpty(PropertyList) ? "" : ("/" + PropertyList)));
			((TextView) item.findViewById(R.id.state_label)).setText("出库状态：");
			TextView state = (TextView) item.findViewById(R.id.state);
			String isDecimal = map.get("IsDecimal").toString();
			String outCount = StringUtil.getCountByUnit(map.get(IOInListDataAdapter.PARAM_IOYCount).toString(), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			String notOutCount = StringUtil.getCountByUnit(map.get(IOInListDataAdapter.PARAM_IONCount).toString(), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			String totalCount = StringUtil.getCountByUnit(map.get("IOCount").toString(), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			((TextView) item.findViewById(R.id.IoCount)).setText(totalCount + StringUtil.replaceNullStr((String) map.get("UnitName")));
			if(0.0 != StringUtil.strToDouble(outCount).doubleValue()){
				item.findViewById(R.id.state_ll).setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				if(StringUtil.strToDouble(notOutCount).doubleValue() == 0.0){
					state.setText("全部出库");
				}else{
					state.setText("部分出库");
				}
			}else{
				item.findViewById(R.id.state_ll).setVisibility(View.GONE);
				state.setVisibility(View.GONE);
			}
			// The outbound count row is shown only once some quantity has left the warehouse.
			if(0.0 != StringUtil.strToDouble(outCount).doubleValue()){
				item.findViewById(R.id.ll_IOYCount).setVisibility(View.VISIBLE);
				((TextView) item.findViewById(R.id.count_label)).setText("已出库数量：");
				((TextView) item.findViewById(R.id.IoYCount)).setText(outCount + StringUtil.replaceNullStr((String) map.get("UnitName")));
			}
			// A remark row appears only when the line has a non-empty IORemark.
			if(map.containsKey("IORemark")){
				String remark = map.get("IORemark").toString();
				if(StringUtil.isStringNotEmpty(remark)){
					item.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);
					((TextView) item.findViewById(R.id.remark)).setText(remark);
				}else{
					item.findViewById(R.id.remark_ll).setVisibility(View.GONE);
				}
			}
			container.addView(item);
		}
	}

	private void onAllItemImageClick(String ImgUrl, View v) {
		showProductImage(ImgUrl);
	}

	public void goBack(){
		finish();
	}

	/**
	 * Sets BaseListActivity.isRunReloadOnce before closing so that the list screen reloads.
	 */
	public void backReload(){
		BaseListActivity.isRunReloadOnce = true;
		finish();
	}


	/**
	 * Dispatches successful replies by action name; any unsuccessful reply shows its message in a
	 * dialog. A JSONException in any branch is only printed.
	 */
	@Override
	public void handle(Object baseData, MessageType resultHandler) {
		try {
			if (baseData instanceof BusinessData) {
				BusinessData data = (BusinessData) baseData;
				if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("IOBusiness.QueryIOOUTDetail".equals(data.getActionName())) {
						setDetailPageInfo(data);
					}else if ("IOBusiness.IOOUTWriteBack".equals(data.getActionName())) {
						sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);

						// After a void, the current tab is reloaded so that the bill list and
						// counts reflect it.
						this.reloadDetail();
					}else if ("IOBusiness.CheckIOState".equals(data.getActionName())) {
						JSONObject jsonData = data.getData().getJSONObject("Data");
						boolean result = false;
						if(jsonData.has("IOState"))
							result = jsonData.getBoolean("IOState");

						if (result) {
							// Uses the submitJson built by the submitIO call that started this
							// check.
							this.openOutAdd(submitJson.toString());
						}else{
							AndroidUtil.showToastMessage(this, data.getData().getString(BusinessData.RP_Message), 1);
						}
					}else if("ACT_Config_Sn".equals(data.getActionName())){
						// A ConfigValue of 0 turns serial handling off and 1 turns it on; any
						// other value leaves isOpenSn unchanged.
						int isOpen = data.getData().getJSONObject("Data").getInt("ConfigValue");
						if(isOpen == 0){
							isOpenSn = false;
						}else if(isOpen == 1) {
							isOpenSn = true;
						}
					}else  if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())){
						state = data.getData().getInt(BusinessData.PARAM_DATA);
					}else if ("ACT_getSettingByUserIdAndType".equals(data.getActionName())){
                        JSONObject Data = data.getData().getJSONObject("Data");

                        if (Data.getBoolean("HasData")) {
                            JSONObject detailObj = Data.getJSONObject("SettingData");
							widthType = BusiUtil.getValue(detailObj,"WidthType");
							topTitle = BusiUtil.getValue(detailObj,"TopTitle");
							// Header and footer texts store line breaks as the marker "%&&*",
							// which is turned back into "\n" for the preview.
							topTitle = topTitle.replace("%&&*","\n");
							bottomTitle = BusiUtil.getValue(detailObj,"BottomTitle");
							bottomTitle = bottomTitle.replace("%&&*","\n");
						}
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(data.getActionName())){
						isLocked = "0";
						// Once the unlock succeeds, the submission that was blocked by the lock is
						// run again.
						submitIO();
					}
				}else{
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Stores the header fields needed for submitting and fills the header widgets on every reply,
	 * then rebuilds only the rows of the current tabType. For tab 2 the reply's DetailList holds
	 * outbound bills and not product lines.
	 */
	public void setDetailPageInfo(BusinessData data) throws JSONException {
		JSONObject JsonData = data.getData().getJSONObject(BusinessData.PARAM_DATA);

		isLocked = JsonData.getString("IsLocked");
		warehouseId = JsonData.getString(IOInListDataAdapter.PARAM_WarehouseId);
		warehouseName = JsonData.getString("WarehouseName");
		if(JsonData.has("InWarehouseName")){
			inWarehouseName = JsonData.getString("InWarehouseName");
		}
		if(JsonData.has("InBranchName")){
			inBranchName = JsonData.getString("InBranchName");
		}
		branchId = JsonData.getString(IOInListDataAdapter.PARAM_BranchId);
		branchName = JsonData.getString("BranchName");
		busiNo = JsonData.getString("BusiNo");
		ioRemark = JsonData.getString("IORemark");
		busiType = JsonData.getString("BusiType");

		if(JsonData.has(IOInListDataAdapter.PARAM_IsBuyReturn)){
			isBuyReturn = JsonData.getBoolean(IOInListDataAdapter.PARAM_IsBuyReturn);
		}
		if(JsonData.has(IOInListDataAdapter.PARAM_CRId)){
			crId = JsonData.getString(IOInListDataAdapter.PARAM_CRId);
		}
		if(JsonData.has("CRName")){
			crName = JsonData.getString("CRName");
		}
		if (JsonData.has("CRType")){
			crType = JsonData.getString("CRType");
		}
		JsonData.getInt("WriteBack");

		((SearchDropDownView)findViewById(R.id.io_in_warehouse)).setText(BusiUtil.getNowVersionStr(JsonData.getString("BranchName"),JsonData.getString("WarehouseName")));
		if(StringUtil.isStringNotEmpty(inWarehouseName)){
			((SearchDropDownView)findViewById(R.id.io_out_warehouse)).setVisibility(View.VISIBLE);
			((SearchDropDownView)findViewById(R.id.io_out_warehouse)).setText(BusiUtil.getNowVersionStr(BusiUtil.getValue(JsonData,"InBranchName"),inWarehouseName));
		}
		// Online-order fields and the linked-order row are set only for product type 51 with a
		// non-empty OnlineOrderId.
		if (BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(JsonData.getString("OnlineOrderId"))){
			onlineOrderId= JsonData.getString("OnlineOrderId");
			onlineOrderNo= JsonData.getString("OnlineOrderNo");
			findViewById(R.id.internet_shop).setVisibility(View.VISIBLE);
			((SearchDropDownView)findViewById(R.id.busiNo)).setLabel("关联销售单号");
			findViewById(R.id.orderbusiNo).setVisibility(View.VISIBLE);
			((SearchDropDownView)findViewById(R.id.orderbusiNo)).setText(onlineOrderNo);
		}

		((SearchDropDownView)findViewById(R.id.busiNo)).setText(busiNo);
		((SearchDropDownView)findViewById(R.id.io_user)).setText(JsonData.getString("IOUserName"));
		((SearchDropDownView)findViewById(R.id.io_date)).setText(JsonData.getString("BusiDate"));
		((SearchDropDownView)findViewById(R.id.create_user)).setText(JsonData.getString(IOInListDataAdapter.PARAM_CreateUserName));
		((SearchDropDownView)findViewById(R.id.create_date)).setText(JsonData.getString(IOInListDataAdapter.PARAM_CreateDate));

		receDate = JsonData.getString(IOInListDataAdapter.PARAM_ReceDate);
		receAddress = JsonData.getString(IOInListDataAdapter.PARAM_ReceAddress);
		clientTel = JsonData.getString(IOInListDataAdapter.PARAM_ClientTel);
		clientLink = JsonData.getString(IOInListDataAdapter.PARAM_ClientLink);
		// The delivery section is shown when at least one of date, address, contact or phone is
		// non-empty.
		if(StringUtil.isStringNotEmpty(receAddress)
				|| StringUtil.isStringNotEmpty(clientLink)
				||StringUtil.isStringNotEmpty(clientTel)
				||StringUtil.isStringNotEmpty(receDate)){
			findViewById(R.id.sendGoodsInfo).setVisibility(View.VISIBLE);
			((SearchDropDownView)findViewById(R.id.sendTime)).setText(receDate);
			((SearchDropDownView)findViewById(R.id.linkMan)).setText(clientLink);
			((SearchDropDownView)findViewById(R.id.linkTel)).setText(clientTel);
			((TextView)findViewById(R.id.sendAddress)).setText(receAddress);
		}else{
			findViewById(R.id.sendGoodsInfo).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(JsonData.getString("IORemark")));


		JSONArray productList = JsonData.getJSONArray("DetailList");
		// For tab 1 the rows are rebuilt only when the list is non-empty; an empty reply keeps the
		// earlier productListData and shows the no-data view. Whitelisted keys whose value is JSON
		// null or the text "null" are stored as "".
		if (1 == tabType) {
			if (productList.length() > 0) {
				productListData.clear();
				for (int i = 0; i < productList.length(); i++) {
					Map<String, Object> tempListData = new HashMap<String, Object>();
					for (String key : listItemKey) {
						if (productList.getJSONObject(i).has(key)) {
							Object object = productList.getJSONObject(i).get(key);
							if (object != null && !"null".equals(object.toString())) {
								tempListData.put(key, object);
							} else {
								tempListData.put(key, "");
							}
						}
					}
					productListData.add(tempListData);
				}

				fillDetailListView();
				tabList.get(0).findViewById(R.id.sv_one).setVisibility(View.VISIBLE);
				tabList.get(0).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
			} else {
				tabList.get(0).findViewById(R.id.sv_one).setVisibility(View.GONE);
				tabList.get(0).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				(this.findViewById(R.id.llBtn)).setVisibility(View.GONE);
			}
		} else if (2 == tabType) {
			if (productList.length() > 0) {
				tabList.get(1).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				tabList.get(1).findViewById(R.id.sv_two).setVisibility(View.VISIBLE);
				((LinearLayout) tabList.get(1).findViewById(R.id.two)).removeAllViews();
				fillInTabList(productList);
			} else {
				tabList.get(1).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				tabList.get(1).findViewById(R.id.sv_two).setVisibility(View.GONE);
			}
		} else if (3 == tabType) {
			// printData is updated for tab 3 even when the list is empty, so printing uses the
			// latest reply.
			printData = JsonData;
			if (productList.length() > 0) {
				productListData.clear();
				for (int i = 0; i < productList.length(); i++) {
					Map<String, Object> tempListData = new HashMap<String, Object>();
					for (String key : listItemKey) {
						if (productList.getJSONObject(i).has(key)) {
							Object object = productList.getJSONObject(i).get(key);
							if (object != null && !"null".equals(object.toString())) {
								tempListData.put(key, object);
							} else {
								tempListData.put(key, "");
							}
						}
					}
					productListData.add(tempListData);
				}
				tabList.get(2).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				tabList.get(2).findViewById(R.id.sv_three).setVisibility(View.VISIBLE);
				((LinearLayout) tabList.get(2).findViewById(R.id.three)).removeAllViews();
				fillProductListView();
				tabList.get(2).findViewById(R.id.bottom_menu).setVisibility(View.VISIBLE);
			} else {
				tabList.get(2).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				tabList.get(2).findViewById(R.id.sv_three).setVisibility(View.GONE);
				tabList.get(2).findViewById(R.id.bottom_menu).setVisibility(View.GONE);
			}
			// Runs for every tab 3 reply; an empty list gives 0 products and 0 lines, so
			// snSetMapMap becomes null.
			buildSnSetMap(productList);
		}
		if (selectAllBtn != null)
			selectAllBtn.setText("全选");
	}

	/**
	 * Example: product ids [A,B,A] give a set of size 2, not 3, so the map becomes A mapped to
	 * {0:empty, 2:empty} and B mapped to {1:empty}. When every id is distinct, the map is set to
	 * null.
	 */
	private void buildSnSetMap(JSONArray productList) throws JSONException{
		//先检测是否有同一个商品出现多个明细
		Set<String> productSet =  new HashSet<String>();
		for(int i=0;i<productList.length();i++){
			productSet.add(productList.getJSONObject(i).getString("ProductId"));
		}
		if(productSet.size() == productList.length()){
			snSetMapMap = null;
			//说明没有同一个商品出现多个明细 不需要
			return;
		}
		snSetMapMap = new HashMap<String, Map<Integer, Set<String>>>();

		//初始化map
		for(String productId : productSet){
			Map<Integer, Set<String>> snSetMap = new HashMap<Integer, Set<String>>();
			snSetMapMap.put(productId,snSetMap);
		}

		for(int i=0;i<productList.length();i++){
			JSONObject temp = productList.getJSONObject(i);
			Map<Integer, Set<String>> tempMap = snSetMapMap.get(temp.getString("ProductId"));
			Set<String> snSet = new HashSet<String>();
			tempMap.put(i, snSet);
		}
	}

	/**
	 * Adds the keys once per activity instance, from initView, so they are not duplicated.
	 */
	public void initListItemKey(){
		listItemKey.add(IOInListDataAdapter.PARAM_ProductForm);
		listItemKey.add(IOInListDataAdapter.PARAM_IOYCount);
		listItemKey.add(IOInListDataAdapter.PARAM_IONCount);
		listItemKey.add("IsDecimal");
		listItemKey.add("IOCount");
		listItemKey.add("UnitName");
		listItemKey.add(IOInListDataAdapter.PARAM_UnitId);
		listItemKey.add(IOInListDataAdapter.PARAM_Id);
		listItemKey.add("ProductName");
		listItemKey.add(IOInListDataAdapter.PARAM_ProductImg);
		listItemKey.add(IOInListDataAdapter.PARAM_SNList);
		listItemKey.add(IOInListDataAdapter.PARAM_ProductId);
		listItemKey.add(IOInListDataAdapter.PARAM_BusiDetailId);
		listItemKey.add(IOInListDataAdapter.PARAM_SNManage);
		listItemKey.add("IORemark");
		listItemKey.add(IOInListDataAdapter.PARAM_PropertyList);
		listItemKey.add(IOInListDataAdapter.PARAM_CurStoreCount);
		listItemKey.add("PTId");
		listItemKey.add("PackageDetail");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the sliding menu if it is open; the event is still passed to super in
        // every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.slidingMenu.isMenuShowing()) {
                this.slidingMenu.toggle();
            }
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the add screen answers with 12 and this screen was opened from bill add, the 12 is
		// passed on and this screen closes.
		if (requestCode == 12 && resultCode == 12 && isFromBillAdd) {
			setResult(12);
			finish();
		} else if (requestCode == 222 && resultCode == 1 && data != null) {
            // The row position comes from the "position" extra and defaults to 0 when it is
            // missing.
            int position = data.getIntExtra("position",0);
			try {
				JSONArray sns = new JSONArray(data.getStringExtra("snList"));
				// The row count becomes the number of serials returned; setting the field runs the
				// row's text watcher, which recomputes the button states.
				int newIoCount = sns.length();
                productListData.get(position).put("SNList",sns);
                productListData.get(position).put("IOCount",newIoCount + "");
                ((EditText)ProductViewList.get(position).findViewById(R.id.amount)).setText(String.format(Locale.CHINA,"%d",newIoCount));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Registers the shake listener on the accelerometer while the screen is visible; onStop
        // removes it.
        if(sensorManager != null){
            sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
        }
	}

	@Override
	protected void onStop() {
        super.onStop();
        if(sensorManager != null){
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

	/**
	 * Opens the help page for the not-yet-out detail module; the handler calls this only when no
	 * help page is already open.
	 */
	public void shakeAction() {
		//打开当前页面对应的帮助页面
		final Intent intent = new Intent();
		intent.setClass(this.baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Out_Not_Detail);
		startActivity(intent);
	}
}
