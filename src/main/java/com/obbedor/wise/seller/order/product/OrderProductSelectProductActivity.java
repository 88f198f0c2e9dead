/*
 * Shows a searchable, sortable product list from which the user picks products to link, and
 * returns the picks to the caller. The caller's existing picks arrive in the "ProductList" extra
 * and seed selectedDataList and selectedProductIds. The list adapter shares those two collections,
 * so ticks in the list change them directly. Each search, sort, filter or title-menu action
 * updates the filter fields and calls reLoad; query then sends them to SaleAndStorageBusiness, and
 * handle receives the replies. In offline mode a product-count request comes first, and a large
 * catalogue waits for a keyword search before any list is loaded. The save button wraps the picks
 * back into "ProductList" under result code 1.
 */
package com.obbedor.wise.seller.order.product;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.adapter.OrderProductSelectProductAdapter;
import com.obbedor.wise.seller.order.product.entity.RelativeProductEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择关联商品界面
 * 
 */
public class OrderProductSelectProductActivity extends BaseListActivity {

	/**
	 * Filled only by setBillNoByType from the "BillNo" field of a bill-number reply.
	 */
	public String billCodeSave = "";//生成保存
	/**
	 * Raw sort state from the rank view: index 0 feeds createDateOrder, index 1 productCodeOrder
	 * and index 2 productNameOrder (see rankBy).
	 */
	private String[] rankState;// 需要传入Service 的搜索条件
	private String productNameOrder;
	private String productCodeOrder;
	private LinearLayout searchLayout;
	private SelectRank rankView;
	private SearchDropDownView classDropDown;
	public String product_state = "";
	/**
	 * Row maps of the picked products. The same instance goes to the adapter, so its size is the
	 * count shown on the save button, and its order is the order confirmSelection returns.
	 */
	public List<Map<String,Object>> selectedDataList = new ArrayList<>();//选中的数据
	/**
	 * Product ids parallel to selectedDataList, so the adapter can test a row's checkbox state by
	 * id without scanning the map list.
	 */
	public Set<String> selectedProductIds = new HashSet<>(); //用于设置CheckBox状态，判断用
	public Button saveBtn = null;
	public String productId = "";
	public TitleBarView tilteBar = null;
	public String showZero = "1";

	SaleAndStorageBusiness saleStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	SettingBusiness settingBusiness = null;
	List<String> titleMenuTexts = new LinkedList<>();
	List<View.OnClickListener> titleMenuListeners = new LinkedList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// SearchKey is static and outlives earlier instances of this screen, so it is cleared
		// before any query can read a leftover keyword.
		super.onCreate(savedInstanceState);
		SearchKey = "";
		// initViews must run first: it creates saleStorageBusiness, tilteBar, et_key and
		// slidingMenu, which initTitleMenu and the count query below depend on.
		initViews();
		initTitleMenu();
		// In offline mode only the product count is requested; handle decides from that count
		// whether to load the list or wait for a keyword.
		if(!BusiUtil.isOnlinePattern()){
			try {
				saleStorageBusiness.queryProductCount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			// Without needReload set, query would send no request, so the first page would never
			// load.
			needReload = true;
			reLoad();
		}
		isRunReloadOnce = false;
	}

	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Builds the business helpers, the search bar, the rank view, the sliding filter menu, the
	 * save and scan buttons, and the initial selection from the intent. Most controls end by
	 * changing a filter field and calling reLoad.
	 */
	private void initViews() {
		// Pages use the small page size, the same APPConstants.PageMinSize that query passes as
		// the page length.
		nowPageSize = APPConstants.PageMinSize;
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		settingBusiness = new SettingBusiness(this);

		tilteBar = (TitleBarView) findViewById(R.id.titleBar);
		tilteBar.setTitle("选择关联的商品");
		slidingMenu = this.initSlidingMenu(R.layout.merchandise_list_menu);
		menuroot = slidingMenu.getMenu();
		et_key = (EditText) findViewById(R.id.search_key);
		
		//标签商品 分类
		if (BusiUtil.getProductType() == 51){
			// For this product type the filter menu offers three label toggles and a class picker,
			// and hides the state, stop/start and serial-state filters.
			final ImageView newLabelView = (ImageView)menuroot.findViewById(R.id.iv_label_new);
			final ImageView recommendLabelView = (ImageView)menuroot.findViewById(R.id.iv_label_recommendation);
			final ImageView hotLabelView = (ImageView)menuroot.findViewById(R.id.iv_label_hot);
			classDropDown = (SearchDropDownView) menuroot.findViewById(R.id.product_class);
			// Opens the class list under request code 105. onActivityResult stores the chosen id
			// and name but does not reload, so the new class applies on the next finish-button
			// reload.
			classDropDown.findViewById(R.id.ll_main).setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					intent.putExtra("ClassId", classId);
					intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
					intent.setAction(WiseActions.ProductClassList_Action);
					startActivityForResult(intent, 105);
				}
			});

			menuroot.findViewById(R.id.sddv_product_state).setVisibility(View.GONE);
			menuroot.findViewById(R.id.product_stop_search).setVisibility(View.GONE);//去掉停用/启用
            menuroot.findViewById(R.id.serial_state).setVisibility(View.GONE);
			
			// Each label image toggles its own filter between empty and its label text, and swaps
			// the icon to match. For example, one tap on the "new" image sets newLabelFilter to
			// "新品", and a second tap clears it. Nothing reloads here; query joins the three
			// filters later.
			View.OnClickListener labelClickListener = new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					switch (v.getId()){
						case R.id.iv_label_new:
							if (newLabelFilter.equals("新品")){
								newLabelView.setImageResource(R.drawable.order_product_label_new_n);
								newLabelFilter ="";
							}else{
								newLabelFilter = "新品";
								newLabelView.setImageResource(R.drawable.order_product_label_new_s);
							}
							break;
						case R.id.iv_label_recommendation:
							if (recommendLabelFilter.equals("推荐")){
								recommendLabelView.setImageResource(R.drawable.order_product_label_recommendation_n);
								recommendLabelFilter ="";
							}else {
								recommendLabelFilter = "推荐";
								recommendLabelView.setImageResource(R.drawable.order_product_label_recommendation_s);
							}
							break;
						case R.id.iv_label_hot:
							if(hotLabelFilter.equals("热销")){
								hotLabelFilter = "";
								hotLabelView.setImageResource(R.drawable.order_product_label_hot_n);
							}else {
								hotLabelFilter = "热销";
								hotLabelView.setImageResource(R.drawable.order_product_label_hot_s);
							}
							break;
						default:
							break;
					}
				}
			};
			newLabelView.setOnClickListener(labelClickListener);
			recommendLabelView.setOnClickListener(labelClickListener);
			hotLabelView.setOnClickListener(labelClickListener);
			
			menuroot.findViewById(R.id.ll_label).setVisibility(View.VISIBLE);
			menuroot.findViewById(R.id.product_class).setVisibility(View.VISIBLE);
		}
		
		// Fixed to "1" here and changed nowhere else in this class.
		product_state = "1";
		
		if(2 == BusiUtil.getProductType()){
			et_key.setHint("商品名称、编号、条形码、规格、备注");
		}
		/*
		 * 获取控件
		 */
		searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		// 让linearlayout中的子控件都嵌入view的状态，即点击linearlayout中的子控件linearlayout的state也会改变
		searchLayout.setAddStatesFromChildren(true);
		// The rank view always hides option 3, and in offline mode option 2 as well.
		rankView = (SelectRank) findViewById(R.id.select_rank);
		rankView.setViewGone(3);
		if(!BusiUtil.isOnlinePattern()){
			rankView.setViewGone(2);
		}
		// Copies the rank view's state into the three sort fields and reloads at once. query uses
		// the first non-empty of create date, name, then code.
		rankView.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				rankState = rankView.getstate();
				createDateOrder = rankState[0];
				productNameOrder = rankState[2];
				productCodeOrder = rankState[1];
				needReload = true;
				reLoad();
			}
		});

		// Tapping the search area swaps the rank bar for the search box and opens the keyboard on
		// it.
		findViewById(R.id.ll_search_rank).setOnClickListener(
				new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						rankView.setVisibility(View.GONE);
						searchLayout.setVisibility(View.VISIBLE);
						et_key.setFocusable(true);
						et_key.setFocusableInTouchMode(true);
						et_key.requestFocus();
						AndroidUtil
								.showSoftInputFromWindow(OrderProductSelectProductActivity.this);

					}
				});

		// Swaps back to the rank bar, hides the keyboard and reloads, so the list matches the
		// current filters again.
		findViewById(R.id.iv_rank).setOnClickListener(
				new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						rankView.setVisibility(View.VISIBLE);
						searchLayout.setVisibility(View.GONE);
						needReload = true;
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
						reLoad();
					}
				});
		// Emptying the box clears SearchKey at once, but the list does not reload until the next
		// search or filter action.
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (StringUtil.isStringEmpty(et_key.getText().toString())) {
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					SearchKey = "";
				} else {
					findViewById(R.id.btn_clear_search).setVisibility(
							View.VISIBLE);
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

		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// isSearching blocks a second search while one is pending. It is cleared when a
				// QueryMerchandiseList reply succeeds and on every failure. Returning false leaves
				// the IME's own handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||actionId  == EditorInfo.IME_ACTION_UNSPECIFIED  ||actionId  == EditorInfo.IME_ACTION_GO) {
					if (!isSearching) {
						isSearching = true;
						
						SearchKey = et_key.getText().toString();
						needReload = true;
						reLoad();
					}
				}
				return false;
			}
		});


		// The finish row and its button in the filter menu both apply the menu filters by
		// reloading.
		LinearLayout ll_finish_btn = (LinearLayout) menuroot
				.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(reloadListener);
		ll_finish_btn.setAddStatesFromChildren(true);
		Button finish_btn = (Button)menuroot.findViewById(R.id.finish_btn);
		finish_btn.setOnClickListener(reloadListener);

		// 保存按钮
		saveBtn = (Button)this.findViewById(R.id.btnSave);
		saveBtn.setVisibility(View.VISIBLE);
		// Pressing save returns the current selection, or shows a toast if nothing is selected.
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				confirmSelection();
			}
		});
		
		// Clears the keyword and reloads. This relies on needReload already being true from an
		// earlier path, because it does not set that flag itself.
		findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				//清空搜索条件
				et_key.setText("");
				SearchKey = "";
				reLoad();
			}
		});

		// Starts the scanner under request code 0. onActivityResult puts the scanned text into the
		// search box and reloads.
		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				intent.putExtra("Searchkey", true);
				startActivityForResult(intent, 0);
			}
		});
		
		// Resets only the menu widgets and filter fields; the list changes when the finish button
		// reloads.
		View clear_btn = menuroot.findViewById(R.id.clear_btn);
		clear_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				resetFilters();
			}
		});

		//从Intent中获取数值，判断已选中的数据(selectedDataList/selectedProductIds)
		List<RelativeProductEntity> existsList = (List<RelativeProductEntity>) getIntent().getSerializableExtra("ProductList");
		// Seeds the selection with the products the caller already linked. Each entity adds both a
		// row map and its id, which keeps the two collections in step, and the save button then
		// shows that count.
		for(RelativeProductEntity productItem : existsList){
			this.selectedDataList.add(productItem.toMap());
			this.selectedProductIds.add(productItem.getProductId());
		}
		
		//通知界面修改“确认选择”个数显示
		notifyBottomButton(selectedDataList.size());
	}

	/**
	 * Shared by the filter menu's finish row and button, which both just rerun the query with the
	 * current filters.
	 */
	private View.OnClickListener reloadListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			reLoad();
		}
	};


	/**
	 * Rebuilds the title bar's "more" menu. Its label list and listener list are filled in the
	 * same order, so each label runs the listener at its index. The "筛选" entry, which opens the
	 * filter menu, is added to both lists only while isDefaultList is true.
	 */
	private void initTitleMenu() {
		List<View.OnClickListener> listeners = new LinkedList<View.OnClickListener>();
		// "All products": clears the hot and unsalable modes, every filter and the keyword,
		// reloads, then rebuilds the menu so the filter entry returns.
		listeners.add(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				isDefaultList = true;
				unsalableState = "0";
				hotState = "0";
				resetFilters();
				et_key.setText("");
				SearchKey = "";
				reLoad();
				// Called again because isDefaultList may have changed, and the menu's entries
				// depend on it.
				initTitleMenu();
				tilteBar.popupWindow.dismiss();
			}
		});
		// "Hot products": switches to hot mode with filters cleared, and the rebuilt menu drops
		// the filter entry.
		listeners.add(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				unsalableState = "0";
				hotState = "1";
				isDefaultList = false;
				resetFilters();
				initTitleMenu();
				final SharedPreferences prefs = getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
				// The first time per contact id, an explanatory alert is shown and reloading waits
				// for its button, which also stores the flag so the alert is not repeated. Later
				// taps reload immediately.
				if(!prefs.getBoolean(suffix + UserLoginInfo.getInstances().getContactId() + "IsShowHot",false)){
					alert("热销商品是按商品销量排序，与“热销”商品标签不同","温馨提示","知道了",new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							prefs.edit().putBoolean(suffix + UserLoginInfo.getInstances().getContactId() + "IsShowHot",true).commit();
							tilteBar.popupWindow.dismiss();
							reLoad();
						}
					},true);
				}else{
					reLoad();
					tilteBar.popupWindow.dismiss();
				}
			}
		});
		// "Unsalable products": the same flow as hot mode, with unsalableState "1" and a separate
		// shown-once flag.
		listeners.add(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				isDefaultList = false;
				unsalableState = "1";
				hotState = "0";
				resetFilters();
				initTitleMenu();
				final SharedPreferences prefs = getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
				if(!prefs.getBoolean(suffix + UserLoginInfo.getInstances().getContactId() + "IsShowUnsalable",false)){
					alert("我们定义30天前创建且未售出一件的商品和超过库存最高预警的商品为滞销商品。","温馨提示","知道了",new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							prefs.edit().putBoolean(suffix + UserLoginInfo.getInstances().getContactId() + "IsShowUnsalable",true).commit();
							tilteBar.popupWindow.dismiss();
							reLoad();
						}
					},true);
				}else{
					reLoad();
					tilteBar.popupWindow.dismiss();
				}
			}
		});
		// This listener and the "筛选" label further down use the same condition, which keeps the
		// two lists the same length.
		if(isDefaultList)
		listeners.add(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				tilteBar.popupWindow.dismiss();
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(),0);
				slidingMenu.showMenu();
			}
		});
		
		List<String> list = new LinkedList<String>();
		list.add("全部商品");
		list.add("热销商品");
		list.add("滞销商品");
		if(isDefaultList)
		list.add("筛选");
		
		// Hands both lists to the title bar's third right button and hides the first right button.
		tilteBar.setBtnRightThird(R.drawable.title_more_btn, listeners, list,"更多");
		tilteBar.setBtnRightFirstIsShow(false);

		// Leaving by the title's back button clears the static serial selections in BaseActivity
		// before finishing, so they do not carry into the next screen.
		tilteBar.btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				BaseActivity.perSelectedSerialIds = null;
				BaseActivity.snJSONArrayPerMerchandise = null;
				finish();
			}
		});
	}

	/**
	 * Handles results from the class picker (105), the scanner (0) and the class list (2). A
	 * resultCode of 222 with data is taken as a barcode result before the request code is checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null && requestCode == 1
				|| (data != null && !data.hasExtra("SNList")
						&& requestCode == 1)) {
			if (listData.size() != 0 && StringUtil.isStringNotEmpty(productId)) {

			}

		} else if(requestCode == 105 && data != null){
			// Stores the picked class and shows its name. The list does not reload until the user
			// applies the filters.
			classId = data.getStringExtra("ClassId");
			String className = data.getStringExtra("ClassName");
			classDropDown.setText(className);

		}else {
			if (data != null) {
				
				 // Returned barcodes go into the search box and SearchKey, then the list reloads.
				 if(resultCode == 222)
				 {
					 String barcode = data.getStringExtra("Barcode");
					 et_key.setText(barcode);
					 SearchKey = et_key.getText().toString();
					 reLoad();
				 }
				 else
				{
					// A scan result is used only when the scanner returned RESULT_OK.
					if (requestCode == 0) {
						if (resultCode == RESULT_OK) {
							String contents = data.getStringExtra("SCAN_RESULT");
							et_key.setText(contents);
							SearchKey = et_key.getText().toString();
							reLoad();
						}
					} else if(requestCode == 2){
						// Unlike request 105, this path reloads straight after changing the class.
						classId = data.getStringExtra("ClassId");
						reLoad();
					}
				}
			}
		}
	}

	//重置筛选条件
	private void resetFilters(){
		((SearchDropDownView) menuroot.findViewById(R.id.product_stop_search)).setText("0");
        ((SearchDropDownView) menuroot.findViewById(R.id.serial_state)).setText("");
		((SearchDropDownView) menuroot.findViewById(R.id.product_class)).setText("");
		// The class filter is always cleared. The label icons and label filters below are reset
		// only for product type 51, the only case where they are shown.
		classId = "";
		
		if (BusiUtil.getProductType() == 51){
			((ImageView)menuroot.findViewById(R.id.iv_label_new)).setImageResource(R.drawable.order_product_label_new_n);
			((ImageView)menuroot.findViewById(R.id.iv_label_recommendation)).setImageResource(R.drawable.order_product_label_recommendation_n);
			((ImageView)menuroot.findViewById(R.id.iv_label_hot)).setImageResource(R.drawable.order_product_label_hot_n);
			((SearchDropDownView) menuroot.findViewById(R.id.sddv_product_state)).setText("");
			labelFilter ="";
			newLabelFilter = "";
			recommendLabelFilter = "";
			hotLabelFilter = "";
		}
	}
	
	/**
	 * Defaults to descending create date, and because query checks this field first, it decides
	 * the sort until the rank view empties it.
	 */
	private String createDateOrder = "desc";
	private String labelFilter = ""; //商品标签筛选条件
	private String newLabelFilter = ""; //新品标签
	private String recommendLabelFilter = ""; //推荐标签
	private String hotLabelFilter = ""; //热销标签
	private String classId = "";
	/**
	 * query sends a request only while this is true. This class never sets it back to false, so
	 * once any path sets it, every later reLoad queries.
	 */
	private boolean needReload = false;
	private String unsalableState = "0";
	private String hotState = "0";
	/**
	 * True only while showing the plain "all products" list. It controls whether the title menu
	 * offers the filter entry.
	 */
	private boolean isDefaultList = true;//是否默认加载的全部商品列表

	/**
	 * Builds one list request from the current keyword, class, sort, labels and hot/unsalable mode
	 * for curPageIndex, then lets the base class continue its own query.
	 */
	@Override
	public void query() {
		if (needReload) {
			try {
				UserLoginInfo.getInstances().getContactId();
				UserLoginInfo.getInstances().getSobId();
				String orderField = "";
				String order = "";
				// Only one sort column is sent. For example, rank state {"", "asc", ""} leaves
				// createDateOrder and productNameOrder empty, so ProductCode asc is chosen.
				if (StringUtil.isStringNotEmpty(createDateOrder)) {
					orderField = "CreateDate";
					order = createDateOrder;
				} else if (StringUtil.isStringNotEmpty(productNameOrder)) {
					orderField = "ProductName";
					order = productNameOrder;
				} else if (StringUtil.isStringNotEmpty(productCodeOrder)) {
					orderField = "ProductCode";
					order = productCodeOrder;
				}

				// Joins the non-empty label filters, each followed by a comma, and then drops the
				// final comma. For example, "新品" and "热销" become "新品,热销,", then "新品,热销". With all
				// three empty it stays "".
				labelFilter = new StringBuilder()
								.append(StringUtil.isStringEmpty(newLabelFilter)? "" : newLabelFilter+",")
								.append(StringUtil.isStringEmpty(recommendLabelFilter)? "" : recommendLabelFilter+",")
								.append(StringUtil.isStringEmpty(hotLabelFilter)? "" : hotLabelFilter+",")
								.toString();
				if (StringUtil.isStringNotEmpty(labelFilter))
					labelFilter = labelFilter.substring(0, labelFilter.length()-1);

				// SearchKey is trimmed here, so a keyword made only of spaces searches with an
				// empty string.
				this.saleStorageBusiness.queryMerchandiseListForRelate("1", "0", "", SearchKey.trim(), classId,
						curPageIndex, APPConstants.PageMinSize, orderField,
						order, "1", labelFilter,unsalableState,hotState,"");

			} catch (JSONException e) {
				e.printStackTrace();
			}
            // Runs even when the request above throws JSONException, but never while needReload is
            // false.
            super.query();
		}
			}

	@Override
	public int getLayout() {
		return R.layout.merchandise_list;
	}

	/**
	 * 选择编号
	 */
	public void setBillNoByType(BusinessData data) throws JSONException {
		// Reads the bill number from the "Data" object of the reply. getString throws if "BillNo"
		// is absent.
		JSONObject dataObj = data.getData().getJSONObject("Data");
		billCodeSave = dataObj.getString("BillNo");
	}
	
	/**
	 * 获取业务帐套状态
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		// Stores the account-set state reported by the reply into the inherited state field.
		state = data.getData().getInt(BusinessData.PARAM_DATA);
	}

	/**
	 * Routes business replies by action name. On success the list page is appended or a side reply
	 * is applied. On failure isSearching is cleared and the server message is shown, except that a
	 * timeout on the query-product action asks whether to retry.
	 */
	@Override
	public void handle(Object dataObj, MessageType tag) {
		if (dataObj instanceof BusinessData) {
			BusinessData datas = (BusinessData) dataObj;
			try {
				if (datas.getData().getBoolean(BusinessData.RP_IsSuccess)) {

					if ("QueryMerchandiseList"
							.equals(datas.getActionName())) {

						// After appending the page, the search lock is released, focus moves off
						// the search box to a placeholder view, and an open filter menu is closed.
						addData(datas, "");
						isSearching = false;
						findViewById(R.id.request_focus).requestFocus();

						if (slidingMenu.isMenuShowing()) {
							slidingMenu.toggle();
						}
						
					}else if (CommonBusiness.ACT_QueryBillNoByType
							.equals(datas.getActionName())) {
						this.setBillNoByType(datas);
					}
					else if ("ACT_RemoveMerchandise".equals(datas
							.getActionName())) {
						
						this.sendMessageToActivity(
								datas.getData().getString(
										BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
						reLoad();
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(datas.getActionName())){
						getSOBState(datas);
					}else if("ACT_Bill_QueryProductCount".equals(datas.getActionName())){
						int count = datas.getData().getInt("Data");
						// Above the limit, the list is not loaded. A tip is shown and the search
						// box is opened, and the user must search before any reload.
						if(count > APPConstants.maxProductCount){
							findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
							et_key.requestFocus();
							// The keyboard is requested after a 600 ms delay, once the search box
							// has focus.
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									InputMethodManager inputManager = (InputMethodManager) et_key.getContext().
											getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.showSoftInput(et_key, 0);
								}
							}, 600);
							searchLayout.setVisibility(View.VISIBLE);
							rankView.setVisibility(View.GONE);
						}
						else{
							// Small catalogues load the full list straight away, as online mode
							// does.
							needReload = true;
							reLoad();
						}
					}
				} else {
					// Every failed reply frees the search lock, so the user can retry.
					isSearching = false;
					// Compares against this exact literal text, not a constant, so only replies
					// whose action name equals that string get the retry dialog.
					if ("SaleAndStorageBusiness.ACT_QueryProduct"
							.equals(datas.getActionName())) {
						if (BusinessData.TimeOutCode.equals(datas.getData().getString(
								BusinessData.RequstState))) {
							String msg = this.getResources().getString(
									R.string.time_out_tip);
							confirm(msg, "确定", "取消",
									new DialogInterface.OnClickListener() {
										@Override
										@Instrumented
										public void onClick(
												DialogInterface dialog,
												int which) {
											VdsAgent.onClick(this, dialog, which);

											mPullDownView.setVisibility(View.VISIBLE);
											llNoDataRoot
													.setVisibility(View.GONE);

											// Retrying shows the list view again, hides the empty
											// view and refreshes.
											onRefresh();
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										@Instrumented
										public void onClick(
												DialogInterface dialog,
												int which) {
											VdsAgent.onClick(this, dialog, which);
										}
									});
							// Returning here stops the generic error dialog from appearing as well
							// as the retry prompt.
							return;
							
						}
					}
					// The server's message is shown for every other failure.
					this.sendMessageToActivity(
							datas.getData().getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The adapter gets the same selectedDataList and selectedProductIds instances. Selections
		// made in the list are therefore what confirmSelection returns and what notifyBottomButton
		// counts.
		return new OrderProductSelectProductAdapter(this, listData,isOpenSn,selectedDataList,this.getIntent().getStringExtra("ProductId"),selectedProductIds);

	}

	@Override
	public void initListItemKey() {
		// Lists the field names kept for each product row, in the order the adapter expects them.
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductId);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductCode);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductName);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductUnit);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductUnitName);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_CurStoreCount);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductCostPrice);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductSalePrice);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_StoreWarnning);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_SN_MANAGE);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ProductForm);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_ClassName);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_StrPropertyValue);
		listItemKey
		        .add(OrderProductSelectProductAdapter.PARAM_AvgCostPriceStr);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_InitStockAmt);
		listItemKey
        		.add(OrderProductSelectProductAdapter.PARAM_InitStockCount);
		listItemKey
				.add(OrderProductSelectProductAdapter.PARAM_IsDecimal);
		listItemKey
		        .add(OrderProductSelectProductAdapter.PARAM_LowSalePrice);
		listItemKey
		        .add(OrderProductSelectProductAdapter.PARAM_LowStockCount);
		listItemKey
		        .add(OrderProductSelectProductAdapter.PARAM_HighStockCount);
        listItemKey
        		.add(OrderProductSelectProductAdapter.PARAM_PropertyList);
        listItemKey
        .add(OrderProductSelectProductAdapter.PARAM_ProductImg);
        listItemKey
        .add(OrderProductSelectProductAdapter.PARAM_BarCode);
        listItemKey
        .add(OrderProductSelectProductAdapter.PARAM_ProductRemark);
        listItemKey
        .add(OrderProductSelectProductAdapter.PARAM_LowerStock);
        listItemKey
        .add(OrderProductSelectProductAdapter.PARAM_HighStock);
        // These last keys are plain strings, with no matching adapter constants.
        listItemKey.add("PFPrice");
        listItemKey.add("IsShelf");//是否可见
        listItemKey.add("MaxPFPrice");
        listItemKey.add("MaxProductUnitName");
        listItemKey.add("ProductLabel"); //标签值，英文逗号分隔
	}

	/**
	 * The back key first closes an open filter menu and consumes the event. Only when no menu is
	 * open does it clear the serial selections and fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {

			slidingMenu.toggle();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			perSelectedSerialIds = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static int position;
	public static String buyCount;
	/**
	 * Static, so it keeps its value across instances; onCreate clears it for that reason.
	 */
	public static String SearchKey = "";
	public EditText et_key;

	/**
	 * Switches between the list and the no-data image, and always hides the large-catalogue tip
	 * once results or an empty result arrive.
	 */
	@Override
	public void setNoData(boolean noData) {
		if (noData) {
			llNoDataRoot.setImageResource(R.drawable.no_data_img);
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
		if(findViewById(R.id.large_tip) != null){
			findViewById(R.id.large_tip).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the picks in selection order, each row map wrapped in a RelativeProductEntity, under
	 * "ProductList" with result code 1. That is the same key the caller supplies on start.
	 */
	private void confirmSelection() {
		// An empty selection keeps the screen open and shows a toast instead of returning.
		if(selectedDataList != null && selectedDataList.size() > 0){
			Intent intent = new Intent();
			List<RelativeProductEntity> dataList = new ArrayList<>();
			RelativeProductEntity productEntity = new RelativeProductEntity();
			productEntity.setData(selectedDataList.get(0));
			dataList.add(productEntity);
			// Each deeper level adds the next index only when the list is longer. At most the
			// first eight entries are returned, so a list of ten yields eight.
			if(selectedDataList.size() > 1){
				RelativeProductEntity productEntity2 = new RelativeProductEntity();
				productEntity2.setData(selectedDataList.get(1));
				dataList.add(productEntity2);
				if(selectedDataList.size() > 2){
					RelativeProductEntity productEntity3 = new RelativeProductEntity();
					productEntity3.setData(selectedDataList.get(2));
					dataList.add(productEntity3);
					if(selectedDataList.size() > 3){
						RelativeProductEntity productEntity4 = new RelativeProductEntity();
						productEntity4.setData(selectedDataList.get(3));
						dataList.add(productEntity4);
						if(selectedDataList.size() > 4){
							RelativeProductEntity productEntity5 = new RelativeProductEntity();
							productEntity5.setData(selectedDataList.get(4));
							dataList.add(productEntity5);
							if(selectedDataList.size() > 5){
								RelativeProductEntity productEntity6 = new RelativeProductEntity();
								productEntity6.setData(selectedDataList.get(5));
								dataList.add(productEntity6);
								if(selectedDataList.size() > 6){
									RelativeProductEntity productEntity7 = new RelativeProductEntity();
									productEntity7.setData(selectedDataList.get(6));
									dataList.add(productEntity7);
									if(selectedDataList.size() > 7){
										RelativeProductEntity productEntity8 = new RelativeProductEntity();
										productEntity8.setData(selectedDataList.get(7));
										dataList.add(productEntity8);
									}
								}

							}
						}
					}
				}
			}

			// The list is sent as Serializable, matching how onCreate reads "ProductList".
			intent.putExtra("ProductList",(java.io.Serializable)dataList);
			setResult(1,intent);
			finish();
		}else{
			AndroidUtil.showToastMessage(baseContext,"请选择商品",Toast.LENGTH_LONG);
		}
	}
	/**
	 * Called with the current selection size. A count of 0 shows the plain label, and a count of 3
	 * shows "确认选择（3种）".
	 */
	public void notifyBottomButton(int count){
		if(count == 0){
			this.saveBtn.setText("确认选择");
		}else{
			this.saveBtn.setText("确认选择（"+count+"种）");
		}
	}
}
