/*
 * Shows a paged product list with search, sort and filters, and runs per-item actions: pinning,
 * shelving, enabling, deleting, promoting through share panels, and printing one item's label over
 * Bluetooth. The search key, the sort selector, the sliding-menu dropdowns and the three tag
 * toggles all feed query(), which sends one request through SaleAndStorageBusiness. Responses come
 * back into handle(), which picks a branch by action name and usually ends in reLoad(). Label
 * printing runs as a chain: stock lookup, then the count dialog, then printLabel(). printLabel()
 * either passes the models to the Bluetooth page when no saved printer is paired, or connects on a
 * worker thread and starts LabelPrintService. onCreate builds the views before firing the setting,
 * serial-number and lock-state requests, because handle() touches menuView when their answers
 * arrive.
 */
package com.obbedor.wise.seller.product;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.service.LabelPrintService;
import com.obbedor.app.core.views.ConfirmLabelPrintDialog;
import com.obbedor.app.core.views.NumberAddMinusInputView;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.BluetoothActivity;
import com.obbedor.wise.seller.activity.print.LabelPrintSettingActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.labelprint.LabelPrintConfirmActivity;
import com.obbedor.wise.seller.labelprint.LabelPrintModel;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;
import com.obbedor.wise.seller.marketing.share.OrderShareProduct9ImagesToWeCommentActivity;
import com.obbedor.wise.seller.marketing.share.OrderShareProductImagesToWeCommentActivity;
import com.obbedor.wise.seller.marketing.share.OrderShareProductWithWatermarkToWeCommentActivity;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.views.ContentPad;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as listData, adapter, curPageIndex, slidingMenu, isSearching, state, suffix and
 * sensorManager are not declared here and come from the base classes, which also call query(),
 * handle() and the list callbacks.
 */
public class MerchandiseListActivity extends BaseListActivity {
	private SearchDropDownView productClassView;
	/**
	 * Filled from SelectRank.getstate() in the order date, code, name, price, as onRankSelected
	 * reads it.
	 */
	private String[] rankState=null;
	/**
	 * dateSort starts as "desc", so the first query sorts by CreateDate descending. The other
	 * three stay null until the user picks a rank.
	 */
	private String dateSort="desc",nameSort,codeSort,priceSort;
	/**
	 * An empty value means no class filter. It is set by the class picker result (request 1 or
	 * 105) and cleared by clearFilterFields.
	 */
	private String classId="";
	/**
	 * Row index of the last long-pressed item. The enable, shelf and print flows read it after the
	 * pad has closed, so listData must not change under it before those flows finish.
	 */
	private int selectedPosition;
	private View menuView=null;
	private View contentPadView;
	private View sharePadView;
	/**
	 * Permission key passed to BusiUtil.getPermByMenuId for the view, add/edit and delete checks.
	 */
	private String menuId = "140101";
	/**
	 * The committed search text. It changes only on a keyboard search, a scan result, a clear, or
	 * when the box is emptied, so typing alone does not alter paging queries.
	 */
	private String searchKey = "";
	private String stockCount = "";	// 最近一次查询到的库存数量
	private String labelTags = "";	// 商品标签筛选条件，逗号分隔
	/**
	 * Each tag field holds either "" or its tag text. updateLabelImages flips it, and query joins
	 * the non-empty ones into labelTags.
	 */
	private String labelNewTag = "";
	private String labelRecommendTag = "";
	private String labelHotTag = "";
	/**
	 * Four flags from the label setting page, in the order name, form, attributes, sale price.
	 * printLabel uses them only when the list has exactly four entries.
	 */
	private ArrayList<Boolean> labelPrintFields;
	private final int maxPrintCount = 1000;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	
	public EditText et_key;
	
	public static final int LABEL_REQUEST_CODE = 1002;	// 设置打印方式Activity请求编号
	private BluetoothDevice printerDevice;					//专用打印机蓝牙
	private PrinterInstance printerInstance;			//标签打印机实例
	/**
	 * Static, so it is shared with PrinterConnectThread and survives this instance.
	 * printStatusHandler sets it to true on status 0 or 101, and closing or a connection error
	 * sets it back to false.
	 */
	public static boolean isConnected = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// shakeHandler receives the listener's messages. A message with what == 10 opens the help
		// page.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);

		/*================================
		 *设备开启进行初始化操作
		================================*/
		IDzPrinter.Factory.getInstance().init(this, printerCallback);

		// initViews may call finish() when the user lacks view permission, but onCreate still runs
		// the calls below.
		initViews();

		// The reply arrives in handle() as ACT_getSettingByUserIdAndType and goes to
		// applyLabelSettings.
		loadLabelSetting();

		// handle() answers ACT_Config_Sn by hiding the serial filter when the feature is off and
		// then calling query().
		queryIsOpenSn();
		// The reply is stored in state by getSOBState. removeProduct reads it to decide whether
		// deletion is blocked by a lock.
		querySOBState();
		setImmersion();
		// Sets printerDevice from the saved address. When it stays null, printLabel sends the user
		// to the Bluetooth page instead of connecting.
		loadBondedPrinter();
	}
	

	private void initViews() {
		// removeRemovedData uses nowPageSize to turn a row on the current page into an absolute
		// index.
		nowPageSize = APPConstants.PageMinSize;
		
		// Without view permission a toast is shown and finish() is requested, but initViews keeps
		// going, so every view below is still set up.
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(
					baseContext,
					getResources().getString(R.string.no_perm),
					1);
			finish();
		}
		
		slidingMenu = initSlidingMenu(R.layout.merchandise_list_menu);
		menuView = slidingMenu.getMenu();
		// Only product type 51 gets the three tag toggles and the product-state dropdown in the
		// sliding menu.
		if(BusiUtil.getProductType() == 51){
			ImageView iv_label_new = (ImageView) menuView.findViewById(R.id.iv_label_new);
			ImageView iv_label_recommendation = (ImageView) menuView.findViewById(R.id.iv_label_recommendation);
			ImageView iv_label_hot = (ImageView) menuView.findViewById(R.id.iv_label_hot);
			
			// One listener serves all three toggles and dispatches on the clicked view's id. The
			// final copies let the lambda swap the right image.
			final ImageView finalIvLabelNew = iv_label_new;
			final ImageView finalIvLabelRecommendation = iv_label_recommendation;
			final ImageView finalIvLabelHot = iv_label_hot;
			View.OnClickListener onClickListener = v -> updateLabelImages(finalIvLabelNew, finalIvLabelRecommendation, finalIvLabelHot, v);
			iv_label_new.setOnClickListener(onClickListener);
			iv_label_recommendation.setOnClickListener(onClickListener);
			iv_label_hot.setOnClickListener(onClickListener);
			
			menuView.findViewById(R.id.ll_label).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.sddv_product_state).setVisibility(View.VISIBLE);
		}

		productClassView = (SearchDropDownView) menuView.findViewById(com.obbedor.wise.seller.R.id.product_class);
		// Hidden, yet still written by the request 105 result and cleared by clearFilterFields.
		productClassView.setVisibility(View.GONE);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		// Shown by printLabel while connecting. It is dismissed by printStatusHandler, or straight
		// away on the B11 path.
		connectProgressDialog = new ProgressDialog(this);
		
		final TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("商品列表");
		// The add button is added only when the user has add/edit permission.
		if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT))
			titleBarView.setBtnRightSecond(R.drawable.title_add_btn,
					 v -> onAddMerchandiseClick(v),"新增商品");
		titleBarView.setBtnRightFirst(R.drawable.title_class_btn,
				 v -> onClassSearchClick(v),"商品分类搜索");
		// Type 51 with edit permission gets an overflow menu. The listener list and the label list
		// are matched by index, so an entry added to one must be added at the same spot in the
		// other.
		if(BusiUtil.getProductType() == 51
				&& BusiUtil.getPermByMenuId("140101","PERM_ADD_EDIT")){//商品上下架权限
			List<View.OnClickListener> fs = new LinkedList<View.OnClickListener>();
			fs.add(v -> onShelfOnClick(titleBarView, v));
			fs.add(v -> onShelfOffClick(titleBarView, v));
			fs.add(v -> onClassFilterMenuClick(titleBarView, v));
			fs.add(v -> onOpenSlidingMenuClick(titleBarView, v));
			fs.add(v -> onMultiLabelMenuClick(titleBarView, v));
			List<String> showText = new LinkedList<String>();
			showText.add("上架");
			showText.add("下架");
			showText.add("按分类查看");
			showText.add("筛选");
			showText.add("打印标签");
			titleBarView.setBtnRightThird(R.drawable.title_more_btn,
					fs, showText, "更多");
		}else{
			// Otherwise the third button opens the filter menu directly, the first button is
			// hidden, and the bottom print button and class strip are shown instead of overflow
			// entries.
			titleBarView.setBtnRightThird(R.drawable.title_filter_btn, new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Drops focus and hides the keyboard first so the soft input does not stay
					// over the opened menu.
					et_key.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_key.getWindowToken(),0);
					slidingMenu.showMenu();
				}
			}, "筛选");
			titleBarView.setBtnRightFirstIsShow(false);
			
			findViewById(R.id.btnPrintLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.btnPrintLabel).setOnClickListener(v -> onMultiLabelPrintClick(v));
			findViewById(R.id.ll_slide_class).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_slide_class).setOnClickListener(v -> onSlideClassClick(v));
		}
		
		final LinearLayout ll_search = (LinearLayout) findViewById(R.id.ll_search);
		// Lets the search container draw the pressed and focused state of the edit box inside it.
		ll_search.setAddStatesFromChildren(true);
        et_key = (EditText) findViewById(R.id.search_key);
        // Type 2 keeps the hint from the layout. Types 51 and the rest get their own hint text.
        if(BusiUtil.getProductType() == 51)
        	et_key.setHint("商品编号、名称、条形码");
        else if(2 != BusiUtil.getProductType())
        	et_key.setHint("商品名称、编号、条形码、规格、备注");
        
        final SelectRank selectRank = (SelectRank)this.findViewById(R.id.select_rank);
        // Option 3 of SelectRank is always hidden, and option 2 is hidden too when the app is not
        // in online mode.
        selectRank.setViewGone(3);
        if(!BusiUtil.isOnlinePattern()){
        	selectRank.setViewGone(2);
        }
		// Each sort change copies the new directions and reloads from page 1.
		selectRank.setrank(() -> onRankSelected(selectRank));
       
		// The rank area swaps to the search bar and opens the keyboard. iv_rank swaps back.
		this.findViewById(R.id.ll_search_rank).setOnClickListener(v -> onShowSearchClick(selectRank, ll_search, v));
		this.findViewById(R.id.iv_rank).setOnClickListener(v -> onHideSearchClick(selectRank, ll_search, v));
		
		et_key.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only an empty box resets searchKey. Typed text is not committed until a search
				// action, so loading more pages keeps using the last committed key.
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					searchKey = ""; //搜索关键字已清空时，searchKey也清空,否则影响后续筛选条件
					}else{
					findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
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
		
		// Keyboard search and Enter both go through onSearchEditorAction.
		et_key.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
		findViewById(R.id.btn_clear_search).setOnClickListener(v -> onClearSearchClick(v));
		findViewById(R.id.btn_bar).setOnClickListener(v -> onScanClick(v));
		
		// Both the finish container and its button reload the list, applying whatever is set in
		// the menu at that moment.
		final LinearLayout finishView = ((LinearLayout) menuView.findViewById(R.id.ll_finish_btn));
		finishView.setOnClickListener(reloadClickListener);
		finishView.setAddStatesFromChildren(true);
		final Button finishBtn=(Button) menuView.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(reloadClickListener);
	    
		menuView.findViewById(com.obbedor.wise.seller.R.id.clear_btn)
					.setOnClickListener(v -> onClearFilterClick(v));
	} 

	/**
	 * Field initializer, so it already exists when initViews runs inside onCreate.
	 */
	private View.OnClickListener reloadClickListener = this::onReloadClick;

	private void onReloadClick(View view) {
		reLoad();
	}

	private void updateLabelImages(final ImageView finalIvLabelNew, final ImageView finalIvLabelRecommendation, final ImageView finalIvLabelHot, final View v) {
		// A second tap on a tag clears it and shows the _n image. A first tap sets the tag text
		// and shows the _s image. Nothing is queried until the menu's finish button reloads.
		int id = v.getId();
		if (id == R.id.iv_label_new) {
                if(labelNewTag.equals("新品")){
                    finalIvLabelNew.setImageResource(R.drawable.order_product_label_new_n);
                    labelNewTag = "";
                }else{
                    labelNewTag = "新品";
                    finalIvLabelNew.setImageResource(R.drawable.order_product_label_new_s);
                }
		} else if (id == R.id.iv_label_recommendation) {
                if(labelRecommendTag.equals("推荐")){
                    finalIvLabelRecommendation.setImageResource(R.drawable.order_product_label_recommendation_n);
                    labelRecommendTag = "";
                }else{
                    labelRecommendTag = "推荐";
                    finalIvLabelRecommendation.setImageResource(R.drawable.order_product_label_recommendation_s);
                }
		} else if (id == R.id.iv_label_hot) {
                if(labelHotTag.equals("热销")){
                    labelHotTag = "";
                    finalIvLabelHot.setImageResource(R.drawable.order_product_label_hot_n);
                }else{
                    labelHotTag = "热销";
                    finalIvLabelHot.setImageResource(R.drawable.order_product_label_hot_s);
                }
		}
	}

	private void onAddMerchandiseClick(View v) {
		// Gated first by BusiUtil.getBusiCanExcu, then by LoginActivity.IsCanEditData, which shows
		// a toast when editing is not allowed.
		if(!BusiUtil.getBusiCanExcu())
			return;
		if(!LoginActivity.IsCanEditData){
			AndroidUtil.showToastMessage(MerchandiseListActivity.this,
					getResources().getString(R.string.balance_sob_no_edit),
					Toast.LENGTH_SHORT);
			return;
		}
		// Type 51 opens the commodity page by action. Other types open MerchandiseSaveActivity in
		// add mode.
		if(BusiUtil.getProductType() == 51){
			startActivity(new Intent(WiseActions.OrderCommodityInfo_Action));
		}else{
			Intent intent = new Intent(this, MerchandiseSaveActivity.class);
			intent.putExtra("classType", "AddMerchandise");
			intent.putExtra("FromType", "NotFromAddProduct");
			startActivity(intent);
		}
	}
	
	
	/**
	  * onClassSearchClick:(商品分类搜索选择)
	  */
	private void onClassSearchClick(View v) {
		// The key is cleared because the picker's result reloads the list, and an old key would
		// narrow the class results. A result code of 1 under request 1 stores classId.
		et_key.setText("");
		searchKey="";
		Intent intent = new Intent();
		intent.putExtra("ClassId", classId);
		intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
		intent.setAction(WiseActions.ProductClassList_Action);
		startActivityForResult(intent, 1);
	}
	
	/**
	  * onShelfOnClick:(上架)
	  */
	private void onShelfOnClick(TitleBarView view, View clickView) {
		// Shelving needs online mode. On failure the popup is left open, because it is dismissed
		// only after the check passes.
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(MerchandiseListActivity.this,
					getResources().getString(R.string.notOnline_pattern),
					Toast.LENGTH_SHORT);
			return;
		}
		view.popupWindow.dismiss();
		Intent intent = new Intent(WiseActions.ShelfProduct_Action);
		// IsShelf "1" opens the shelf page for putting items on the shelf. onShelfOffClick sends
		// "0".
		intent.putExtra("IsShelf", "1");
		startActivityForResult(intent, 220);
	}
	
	/**
	  * onShelfOffClick:(下架)
	  */
	private void onShelfOffClick(TitleBarView view, View clickView) {
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(MerchandiseListActivity.this,
					getResources().getString(R.string.notOnline_pattern),
					Toast.LENGTH_SHORT);
			return;
		}
		view.popupWindow.dismiss();
		Intent intent = new Intent(WiseActions.ShelfProduct_Action);
		intent.putExtra("IsShelf", "0");
		startActivityForResult(intent, 220);
	}
	
	/**
	  * onClassFilterMenuClick:(按分类查看)
	  */
	private void onClassFilterMenuClick(TitleBarView view, View clickView) {
		// Same flow as onClassSearchClick, plus dismissing the overflow popup.
		view.popupWindow.dismiss();
		et_key.setText("");
		searchKey="";
		Intent intent = new Intent();
		intent.putExtra("ClassId", classId);
		intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
		intent.setAction(WiseActions.ProductClassList_Action);
		startActivityForResult(intent, 1);
	}
	
	/**
	  * onOpenSlidingMenuClick:(显示右侧筛选菜单)
	  */
	private void onOpenSlidingMenuClick(TitleBarView view, View clickView) {
		// Hides the keyboard before opening the filter menu, as in the plain filter button.
		view.popupWindow.dismiss();
		et_key.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_key.getWindowToken(),0);
		slidingMenu.showMenu();
	}
	
	/**
	  * onMultiLabelMenuClick:(批量打印标签菜单)
	  */
	private void onMultiLabelMenuClick(TitleBarView view, View clickView) {
		view.popupWindow.dismiss();
		// Opens the same batch label page as the bottom print button.
		startActivity(new Intent(MerchandiseListActivity.this, MultiLabelPrintActivity.class));
	}
	
	/**
	  * onMultiLabelPrintClick:(批量打印标签按钮)
	  */
	private void onMultiLabelPrintClick(View v) {
		// Used when the overflow menu is absent.
		startActivity(new Intent(MerchandiseListActivity.this, MultiLabelPrintActivity.class));
	}
	
	/**
	  * onSlideClassClick:(侧导航按分类查看搜索)
	  */
	private void onSlideClassClick(View v){
		et_key.setText("");
		searchKey="";
		Intent intent = new Intent();
		intent.putExtra("ClassId", classId);
		intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
		intent.setAction(WiseActions.ProductClassList_Action);
		startActivityForResult(intent, 1);
	}
	
	/**
	  * onRankSelected:(排序功能)
	  */
	private void onRankSelected(SelectRank selectRank) {
		// getstate() gives date, code, name, price, but query checks date, name, code, price. For
		// {"", "asc", "desc", ""}, codeSort is "asc" and nameSort is "desc", and query sorts by
		// ProductName desc because name is checked before code.
		rankState=selectRank.getstate();
		dateSort=rankState[0];
		codeSort=rankState[1];
		nameSort=rankState[2];
		priceSort=rankState[3];
		reLoad();
	}

	/**
	  * onShowSearchClick:(显示搜索按钮)
	  */
	private void onShowSearchClick(SelectRank selectRank, LinearLayout ll_search,
			View v) {
		// Switches the header from the sort bar to the search bar and gives the box focus for
		// typing.
		selectRank.setVisibility(View.GONE);
		ll_search.setVisibility(View.VISIBLE);
		et_key.setFocusable(true);
		et_key.setFocusableInTouchMode(true);
		et_key.requestFocus();
		AndroidUtil.showSoftInputFromWindow(MerchandiseListActivity.this);
	}

	/**
	  * onHideSearchClick:(隐藏搜索)
	  */
	private void onHideSearchClick(SelectRank selectRank, LinearLayout ll_search,
			View v) {
		selectRank.setVisibility(View.VISIBLE);
		ll_search.setVisibility(View.GONE);
		// The red mark on the sort bar shows that the box still holds text while search is hidden.
		if(StringUtil.isStringEmpty(et_key.getText().toString()))
			selectRank.showSearchRed(false);
		else
			selectRank.showSearchRed(true);
		AndroidUtil.hideSoftInputFromWindow(MerchandiseListActivity.this);
	}

	/**
	  * OnEditorAction:(键盘搜索)
	  */
	private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL covers a hardware Enter. isSearching blocks repeat submits until handle()
		// clears it, on a list reply or on any failure. Returning false leaves the event to the
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH  || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {  
			if(!isSearching){
		    searchKey = et_key.getText().toString();
			reLoad();
			isSearching = true;
			}
		}
        return false;
	}

	/**
	  * onClearSearchClick:(清空搜索)
	  */
	private void onClearSearchClick(View v) {
		// setText("") also makes the watcher clear searchKey. The explicit reset keeps this
		// independent of that listener.
		et_key.setText("");
		searchKey = "";
		reLoad();
	}

	/**
	  * onScanClick:(扫码)
	  */
	private void onScanClick(View v) {
		// The result comes back under request 0 with SCAN_RESULT, or with result code 222 and a
		// Barcode extra.
		Intent intent = new Intent(WiseActions.Scan_Action);
		intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
		intent.putExtra("class", MerchandiseListActivity.class.getName());
		intent.putExtra("Searchkey", true);
		startActivityForResult(intent,0);
	}

	/**
	  * onClearFilterClick:(清空筛选)
	  */
	private void onClearFilterClick(View v) {
		clearFilterFields();
	}
	
	/**
	 * Resets the stop filter to "0", clears the serial filter and the class, and for type 51 also
	 * the tag images, tag fields and state dropdown. The code, name, form and property boxes are
	 * left as they are, and nothing reloads until finish is pressed.
	 */
	private void clearFilterFields(){
		SearchDropDownView product_stop_search = (SearchDropDownView) menuView.findViewById(R.id.product_stop_search);
		product_stop_search.setText("0");
		
		((SearchDropDownView) menuView.findViewById(R.id.serial_state)).setText("");
		productClassView.setText("");
		
		classId = "";
		if(BusiUtil.getProductType() == 51){
			((ImageView) menuView.findViewById(R.id.iv_label_new)).setImageResource(R.drawable.order_product_label_new_n);
			((ImageView) menuView.findViewById(R.id.iv_label_recommendation)).setImageResource(R.drawable.order_product_label_recommendation_n);
			((ImageView) menuView.findViewById(R.id.iv_label_hot)).setImageResource(R.drawable.order_product_label_hot_n);
			((SearchDropDownView) menuView.findViewById(R.id.sddv_product_state)).setText("");
            
            labelTags = ""; 
            labelNewTag = "";
            labelRecommendTag = "";
            labelHotTag = "";
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 222 is checked before the request code, so any screen returning 222 with a
		// Barcode extra fills the search key and reloads.
		if (resultCode == 222) {
			String barCode = data.getStringExtra("Barcode");
			et_key.setText(barCode);
			searchKey = et_key.getText().toString();
			reLoad();
		} else if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				/*================================
				 * 扫描确定录入条码处理
				================================*/
				String code = data.getStringExtra("SCAN_RESULT");
				et_key.setText(code);
				searchKey = et_key.getText().toString();
				reLoad();
			}
		} else if (requestCode == 1) {
			// The class choice applies only when the picker returns result code 1.
			if (resultCode == 1) {
				classId = data.getStringExtra("ClassId");
				
				reLoad();
			}
		} else if (requestCode == 101) {
			// Fills the serial dropdown with the returned Id and Name. The list is not reloaded
			// here.
			if (data != null) {
				if (data.hasExtra("Id")) {
					SearchDropDownView tempSearchDropDownView = (SearchDropDownView) menuView.findViewById(R.id.serial_state);
					tempSearchDropDownView.setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}
		} else if (requestCode == LABEL_REQUEST_CODE) {	// 收到打印设置页面打印指令
			LogUtil.i("MerchandiseListActivity", "收到打印设置页面回调");
			// Reads the four field flags from the setting page. It then reloads colorId and sizeId
			// from preferences (defaults 2 and 1), replacing any values applyLabelSettings set,
			// and reopens the count dialog with the last stockCount.
			if (resultCode == RESULT_OK) {
				labelPrintFields = (ArrayList<Boolean>) data.getBundleExtra("BUNDLE_LABEL_SETTING")
						.getSerializable("labelPrintField");
                
                colorId = PreferenceUtils.getInt(suffix + "colorId",2);
                sizeId = PreferenceUtils.getInt(suffix + "sizeId",1);
                   
                showLabelCountDialog(stockCount);
			}
		} else if (requestCode == 105) {
			// Stores the class and shows its name without reloading, so the choice takes effect on
			// the next query. No result code is checked here.
			classId = data.getStringExtra("ClassId");
			String className = data.getStringExtra("ClassName");
			LogUtil.d("MerchandiseListActivity", "ClassId= "+classId);
			LogUtil.d("MerchandiseListActivity", "ClassName= "+className);
			productClassView.setText(data.getStringExtra("ClassName"));
	    } else if (requestCode == 41) {
	    	// Applies the chosen product state to the dropdown only when result code 1 comes back.
	    	if (resultCode == 1) {
	    		SearchDropDownView select_product_state=((SearchDropDownView) menuView.findViewById(R.id.sddv_product_state));
	    		select_product_state.setText(data.getStringExtra("Type"),data.getStringExtra("TypeStr"));
	    	}
	    }
	}

	@Override
	public void reLoad() {
		// When reloadAtCurPage is false, it restarts at page 1 with a fresh adapter and an empty
		// list before querying. When it is true, only the current page is fetched again.
		if(!reloadAtCurPage){
			curPageIndex = 1;
			
			adapter = getListDataAdapter();
			listView.setAdapter(adapter);
			listData.clear();
			AndroidUtil.hideSoftInputFromWindow(this);
			query();
		}else{
			query();
		}
	}
	
	@Override
	public void query(){
		
		// Reads the current sliding-menu values on every call, so edits in the menu count on the
		// next page load too.
		String productCode=((EditText)menuView.findViewById(R.id.no)).getText().toString();
		String productName=((EditText)menuView.findViewById(R.id.name)).getText().toString();
		String productform=((EditText)menuView.findViewById(R.id.form)).getText().toString();
		String productAttr=((EditText)menuView.findViewById(R.id.property)).getText().toString();
		String productState = ((SearchDropDownView) menuView.findViewById(R.id.product_stop_search)).getText();
		String isSnProduct = ((SearchDropDownView) menuView.findViewById(R.id.serial_state)).getSelectValue();
		String productLabel = ((SearchDropDownView) menuView.findViewById(R.id.sddv_product_state)).getSelectValue();
		
		//排序字段及方式
		String sortFiled="", sortType="";
		// Only one sort field is sent, the first non-empty one in the order date, name, code,
		// price.
		if(StringUtil.isStringNotEmpty(dateSort)){
			sortFiled = "CreateDate";
			sortType = dateSort;
		}else if(StringUtil.isStringNotEmpty(nameSort)){
			sortFiled = "ProductName";
			sortType = nameSort;
		}else if(StringUtil.isStringNotEmpty(codeSort)){
			sortFiled = "ProductCode";
			sortType = codeSort;
		}else if(StringUtil.isStringNotEmpty(priceSort)){
			sortFiled = "SalePrice";
			sortType = priceSort;
		}
        // Joins the chosen tags with commas and strips the trailing comma. With the new and hot
        // tags chosen, "新品,热销," becomes "新品,热销". With none chosen, labelTags stays "".
        labelTags = (StringUtil.isStringEmpty(labelNewTag)?"":(labelNewTag+",")) + 
        				(StringUtil.isStringEmpty(labelRecommendTag)?"":(labelRecommendTag+",")) + 
        				(StringUtil.isStringEmpty(labelHotTag)?"":(labelHotTag+","));
        if(StringUtil.isStringNotEmpty(labelTags)){
            labelTags=labelTags.substring(0, labelTags.length()-1);
        }
        
		try {
			// Page size is always APPConstants.PageMinSize and the key is trimmed. A JSONException
			// is only printed, and super.query() still runs.
			saleAndStorageBusiness.queryMerchandiseListToLabelPrint("1", productState, isSnProduct,searchKey.trim(),classId,
					curPageIndex,APPConstants.PageMinSize,sortFiled,sortType,productLabel,labelTags);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.merchandise_list;
	}
	
	public void getSOBState(BusinessData busiData) throws JSONException{
		// removeProduct treats a value of 3 as the case that needs the unlock prompt.
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		// Refreshed on return from other screens, such as the inventory count page, so a lock
		// change is seen before the next delete.
		querySOBState();
	}
	
	@Override
	public void handle(Object busiData,MessageType type){
		try {
			if(busiData instanceof BusinessData){
				BusinessData busiData2 = (BusinessData)busiData;
				// The branches below run only for successful replies. Failures fall to the else
				// branch further down.
				if(busiData2.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("QueryMerchandiseList".equals(busiData2.getActionName())){
						// Appends the page to listData, clears isSearching and closes the filter
						// menu so the results are visible.
						addData(busiData2, "");
						LogUtil.d("MerchandiseListActivity", "Json--->"+busiData2.getData().toString());
						isSearching = false;
						
						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
					}else if("ACT_getSettingByUserIdAndType".equals(busiData2.getActionName())){
			        	JSONObject jData = busiData2.getData().getJSONObject("Data");
			        	// Server label settings apply only when the user has set up label
			        	// printing.
			        	if(UserLoginInfo.getInstances().checkUserIsSettingLabelPrint())
			        		applyLabelSettings(jData.getJSONObject("SettingData"));
			        } 
			        else if("ACT_RemoveMerchandise".equals(busiData2.getActionName())){
			        	AndroidUtil.showToastMessage(
								MerchandiseListActivity.this,
								busiData2.getData().getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
			        	reLoad();
			        }
					else if("ACT_TopMerchandise".equals(busiData2.getActionName()) || "ACT_CancleTopMerchandise".equals(busiData2.getActionName())){
			        	AndroidUtil.showToastMessage(
								MerchandiseListActivity.this,
								busiData2.getData().getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
			        	reLoad();
			        }
			        else if("ACT_UpdateProductState".equals(busiData2.getActionName())){
			        	AndroidUtil.showToastMessage(
								MerchandiseListActivity.this,
								busiData2.getData().getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
			        	reLoad();
			        }
			        else if("ACT_Config_Sn".equals(busiData2.getActionName())){
			        	JSONObject jData = busiData2.getData().getJSONObject("Data");
						int sn = jData.getInt("ConfigValue");
						// Only 0 or 1 change isOpenSn. Any other value keeps the previous setting.
						if(sn == 0)
							isOpenSn = false; 
						else if(sn == 1)
							isOpenSn = true;
						
						if(!isOpenSn)
							((SearchDropDownView) menuView.findViewById(R.id.serial_state)).setVisibility(View.GONE);
						query();
			        }
					else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData2.getActionName()))
					{
						getSOBState(busiData2);
					}else if(SalesProfitBusiness.ACT_InventoryStockDetail.equals(busiData2.getActionName())){	// 查询某个物品的详细信息，需要返回最新库存数量
						JSONObject jData = busiData2.getData().getJSONObject("Data");
						// StockCount is kept as text for the count dialog. Without a saved label
						// setup, the user first gets the go-set or print-directly prompt.
						stockCount = jData.getString("StockCount");
                        if(UserLoginInfo.getInstances().checkUserIsSettingLabelPrint())
                        	showLabelCountDialog(stockCount);
                        else
                        	showLabelPrintRemind();
					}else if("ACT_PRODUCT_BATCH_SHELF".equals(busiData2.getActionName())) {
						AndroidUtil.showToastMessage(
								MerchandiseListActivity.this,
								busiData2.getData().getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
			        	reLoad();
					}
				}else{
					// Any failure clears isSearching so search can be sent again. A timeout on the
					// list query offers a retry that shows the list view again and refreshes.
					isSearching = false;
					if("QueryMerchandiseList".equals(busiData2.getActionName()) &&
							BusinessData.TimeOutCode.equals(busiData2.getData().getString(BusinessData.RequstState)))
					{
						confirm(
								getResources().getString(R.string.time_out_tip), "确定","取消",
								(dd,i) -> {
									mPullDownView.setVisibility(View.VISIBLE);
									llNoDataRoot.setVisibility(View.GONE);
									onRefresh();
								}, (dd,i) -> {});
					}else{
						String msg = busiData2.getData().getString(BusinessData.RP_Message);
						// A delete failure whose message contains 锁 (lock) is shown as a toast.
						// Other failures open a message dialog.
						if("ACT_RemoveMerchandise".equals(busiData2.getActionName()) && msg.contains("锁")){
							AndroidUtil.showToastMessage(MerchandiseListActivity.this, msg, Toast.LENGTH_LONG);
						}else
							sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
					}
				}
			}
		}catch (JSONException e) {
			// A parse error anywhere in a reply is only logged, and the screen is left as it was.
			e.printStackTrace();
			LogUtil.e("MerchandiseListActivity", "外层Json解析异常"+e.toString());
		}
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new MerchandiseListAdapter(MerchandiseListActivity.this, listData);
	}
	
	/**
	 * Print settings passed to the Bluetooth page and the B11 connect. Each is filled from server
	 * settings and, after the setting page, from preferences.
	 */
	private int printSize = 2;
	private int colorId = 2;
	private int sizeId = 1;
	private void applyLabelSettings(JSONObject jSetting) {
		try {
			// Field8 and Field9 are stored zero-based and turned into one-based ids, so Field8 = 0
			// gives sizeId 1. If a later read throws, the earlier fields keep their new values and
			// the rest keep their old ones.
			printSize = jSetting.getInt("WidthType");
			sizeId = jSetting.getInt("Field8") + 1;
			colorId = jSetting.getInt("Field9") + 1;
		} catch (Exception e2) {
			LogUtil.e("MerchandiseListActivity", e2.toString());
		}
	}
	
	@Override
	public void initListItemKey() {
		// Keys kept from each record. printLabel, the context pad and the share pad read
		// ProductName, ProductCode, BarCode, Property1–5, PropertyList, ProductSalePrice,
		// CurStoreCount, ProductUnitName, IsShelf, Ext1, ProductState and ProductImg by name.
		listItemKey.add("CurCount");
		listItemKey.add("ProductId");
		listItemKey.add("ProductCode");
		listItemKey.add("ProductName");
		listItemKey.add("ProductUnit");
		listItemKey.add("ProductUnitName");
		listItemKey.add("CurStoreCount");
		listItemKey.add("ProductCostPrice");
		listItemKey.add("ProductSalePrice");
		listItemKey.add("StoreWarnning");
		listItemKey.add("ProductForm");
		listItemKey.add("ClassName");
		listItemKey.add("StrPropertyValue");
		listItemKey.add("AvgCostPriceStr");
		listItemKey.add("InitStockAmt");
		listItemKey.add("InitStockCount");
		listItemKey.add("LowStockCount");
		listItemKey.add("HighStockCount");
		listItemKey.add("ProductState");
		listItemKey.add("PropertyList");
		listItemKey.add("Property1");
		listItemKey.add("BarCode");
		listItemKey.add("ProductRemark");
		listItemKey.add("ProductImg");
		listItemKey.add("SNManage");
		listItemKey.add("IsSys");
		listItemKey.add("Ext1");
		listItemKey.add("PFPrice");
		listItemKey.add("IsShelf");
		listItemKey.add("ProductLabel");
		//多属性
		listItemKey.add("Property1");
		listItemKey.add("Property2");
		listItemKey.add("Property3");
		listItemKey.add("Property4");
		listItemKey.add("Property5");
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Clicks during a refresh are ignored, as are positions past the data, such as a footer
		// row.
		if(!getIsRefreshing()) {
			if(position>=listData.size())
				return;
			String ProductId = listData.get(position).get("ProductId").toString();
			
			Intent intent = new Intent();
			if(BusiUtil.getProductType() == 51){
				Intent intent1 = new Intent(WiseActions.OrderCommodityInfo_Action);
				intent1.putExtra("Mode", 2);
				intent1.putExtra("ProductId",ProductId);
				startActivity(intent1);
			}else{
				intent.setAction(WiseActions.AddMerchandise_Action);
				intent.putExtra("ProductId", ProductId);
				intent.putExtra("classType", "ViewMerchandiseDetail");
				intent.putExtra("FromType", "NotFromAddProduct");
				startActivity(intent);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Always returns true, so a long press never also fires the normal click.
		if(!getIsRefreshing()) {
			if(position>=listData.size())
				return true;
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(MerchandiseListActivity.this,
						getResources().getString(R.string.balance_sob_no_edit),
						Toast.LENGTH_SHORT);
				return true;
			}
			
			// Ext1 is the pin marker: empty or "0" means not pinned.
			showContextPad(position,BusiUtil.getValueFromMap(listData.get(position), "Ext1"),BusiUtil.getValueFromMap(listData.get(position), "ProductState"));
			
		}
		return true;
	}
	
	private boolean contextPadShowing = false;
	private ContentPad contextPad = null;
	/**
	 * Builds the action pad for one row. For type 51, an enabled on-shelf item gets its pin entry
	 * from the first block and an enabled off-shelf item from the second, so each enabled item
	 * shows exactly one pin entry. A disabled type 51 item gets only enable, delete and cancel.
	 */
	public void showContextPad(int position,String uid,String productState) {
		contextPad = new ContentPad(MerchandiseListActivity.this);
		selectedPosition=position;
		//置顶（启用的商品能够置顶）
		if ("1".equals(productState)) {
			String topText = "";
			boolean isTop = false;
			// Not pinned means pin. Otherwise the entry offers to unpin.
			if (StringUtil.isStringEmpty(uid) || uid.equals("0")) {
				topText = "置顶";
				isTop = true;
			} else {
				topText = "取消置顶";
				isTop = false;
			}
			
			final boolean finalIsTop = isTop;
			if(BusiUtil.getProductType() == 51){
				// Type 51 offers pinning in this block only for items on the shelf.
				if((listData.get(position).get("IsShelf").toString().equals("1") && "1".equals(productState))){
					contextPad.addButton(topText, R.drawable.btn_select_photo
							, v1 -> setTopMerchandiseFromPad(finalIsTop, position, v1), R.color.white);
				}
				
			}else{
				contextPad.addButton(topText, R.drawable.btn_select_photo
					, v1 -> setTopMerchandiseFromPad(finalIsTop, position, v1), R.color.white);
			}
		}
		//分销平台商品推广，只有上架的商品可以进行【推广】操作
		if(BusiUtil.getProductType() == 51){
			//启用的商品可以【推广】、【上架】、【置顶】/【取消置顶】
			if(productState.equals("1")){
				// Only on-shelf items can be promoted.
				if(listData.get(position).get("IsShelf").toString().equals("1"))
					contextPad.addButton("推广", R.drawable.btn_select_photo
							, v -> onPromoteClick(position, v), R.color.white);

				//可以【上架】或者【下架】商品 “上架”/“下架”
				if(BusiUtil.getPermByMenuId("140101","PERM_ADD_EDIT"))
					contextPad.addButton(listData.get(position).get("IsShelf").toString().equals("1") ? "下架" : "上架", R.drawable.btn_select_photo
							, v -> onBatchShelfClick(position, v), R.color.white);
				// Off-shelf enabled items get their pin entry here, with the same pinned test on
				// uid.
				if(listData.get(position).get("IsShelf").toString().equals("0") && "1".equals(productState)){//启用状态商品可以置顶
					String topTextShelf = "";
					boolean isTopShelf = false;
					if (StringUtil.isStringEmpty(uid) || uid.equals("0")){
						topTextShelf = "置顶";
						isTopShelf = true;
					}else{
						topTextShelf = "取消置顶";
						isTopShelf = false;
					}
					final boolean finalIsTopShelf = isTopShelf;
					contextPad.addButton(topTextShelf, R.drawable.btn_select_photo
							, v -> setTopMerchandise(finalIsTopShelf, position, v), R.color.white);
				}
			}
			//禁用状态的商品可以【启用】
			else{
				// Enabling reads selectedPosition, which was set when this pad was built.
				contextPad.addButton("启用", R.drawable.btn_select_photo
						, this::onEnableProductClick, R.color.white);
			}
			
		}
		
		// Single-item label printing is offered only for types other than 51.
		if(BusiUtil.getProductType() != 51){
			contextPad.addButton("打印标签", R.drawable.btn_select_photo
					, v -> showStockDetail(position, v), R.color.white);
		}
		
		if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE))
			contextPad.addButton("删除", R.drawable.btn_select_delete,
					 v -> onDeleteClick(position, v), R.color.red);
		
		contextPad.addButton("取消", R.drawable.btn_cancel,
				this::onCancelPadClick, 
				R.color.text_color_two);
		
		// The pad view is added on the UI thread. contextPadShowing lets onKeyDown close it.
		contentPadView = contextPad.setup();
		
		runOnUiThread(() -> addContextPadToWindow());
		
		contextPadShowing = true;
		
		contextPad.setOutsideTouchEnable(true);
	}
	
	/**
	  * setTopMerchandiseFromPad:(设置/取消置顶)
	  */
	private void setTopMerchandiseFromPad(boolean finalIsTop, int position, View v1) {
		// The reply (ACT_TopMerchandise or ACT_CancleTopMerchandise) shows a toast and reloads in
		// handle().
		try {
			if(finalIsTop){
				saleAndStorageBusiness.topMerchandise(listData.get(position).get("ProductId").toString());
			}else{
				saleAndStorageBusiness.cancleTopMerchandise(listData.get(position).get("ProductId").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		contextPad.hidden();
		contextPadShowing = false;
	}
	
	/**
	  * onPromoteClick:(推广)
	  */
	private void onPromoteClick(int position, View v) {
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(MerchandiseListActivity.this,
					getResources().getString(R.string.notOnline_pattern),
					Toast.LENGTH_SHORT);
			return;
		}
		// Opens the share pad for this row, then hides the action pad.
		showContextPad(listData.get(position));
		contextPad.hidden();
		contextPadShowing = false;
	}
	
	/**
	  * onBatchShelfClick:(上下架)
	  */
	private void onBatchShelfClick(int position, View v) {
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(MerchandiseListActivity.this,
					getResources().getString(R.string.notOnline_pattern),
					Toast.LENGTH_SHORT);
			return;
		}
		try {
			// The target shelf state is the opposite of the current one, so IsShelf "1" sends "0".
			// Code, name and id come from selectedPosition, which equals position for the pad
			// being shown.
			saleAndStorageBusiness.productBatchShelf(listData.get(selectedPosition).get("ProductCode").toString(), 
				listData.get(selectedPosition).get("ProductName").toString(), listData.get(selectedPosition).get("ProductId").toString(),
					listData.get(position).get("IsShelf").toString().equals("1")? "0":"1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		contextPad.hidden();
		contextPadShowing = false;
	}
	
	/**
	  * setTopMerchandise:(设为置顶或取消置顶)
	  */
	private void setTopMerchandise(boolean finalIsTop, int position, View v1) {
		// Same requests as setTopMerchandiseFromPad, used for the off-shelf pin entry.
		try {
			if(finalIsTop){
				saleAndStorageBusiness.topMerchandise(listData.get(position).get("ProductId").toString());
			}else{
				saleAndStorageBusiness.cancleTopMerchandise(listData.get(position).get("ProductId").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		contextPad.hidden();
		contextPadShowing = false;
	}
	
	/**
	  * onEnableProductClick:(启用)
	  */
	private void onEnableProductClick(View v) {
		// The reply ACT_UpdateProductState shows a toast and reloads.
		try {
			saleAndStorageBusiness.updateProductState(listData.get(selectedPosition).get("ProductId").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		contextPad.hidden();
		contextPadShowing = false;
	}
	
	/**
	  * showStockDetail:(标签打印:查询库存数量)
	  */
	private void showStockDetail(int position, View v) {
		// The reply comes back to handle() as ACT_InventoryStockDetail. The pad stays open until
		// the count dialog is confirmed or cancelled.
		SalesProfitBusiness business = new SalesProfitBusiness(MerchandiseListActivity.this);
		try {
			business.queryMerchandiseStockDetail("", "", listData.get(position).get("ProductId").toString());
		} catch (Exception e) {
			LogUtil.e("MerchandiseListActivity", "queryMerchandiseStockDetail异常" + e.toString());
		}
	}
	
	/**
	  * onDeleteClick:(删除商品)
	  */
	private void onDeleteClick(final int position, View v) {
		// Deletion needs online mode and a confirmation before removeProduct runs.
		if(!BusiUtil.isOnlinePattern()){
			showToastMessage(getResources().getString(R.string.notOnline_pattern));
			return;
		}
		confirm("确定要删除选中的商品吗？",
				(dd,i) -> removeProduct(position, dd, i));
		contextPad.hidden();
		contextPadShowing = false;
	}
	
	/**
	  * removeProduct:(删除商品,接口)
	  */
	private void removeProduct(int position, DialogInterface d, int i) {
		// While state is 3, the delete is not sent. Users with inventory permission are offered
		// the count page, and others only get a notice.
		if (3 == state){
			if (BusiUtil.getInventoryPerm()) {
				confirm(
						getString(R.string.sob_lock_tip_unlock), "去解锁", "取消",
						(dialog, which) -> openInventoryCounts(dialog, which), (dd,ii) -> {});
			} else {
				alert(getResources().getString(R.string.sob_lock_tip));
			}
		}else{
			try {
				// Sends state as text together with the product id. The reply shows a toast and
				// reloads.
				saleAndStorageBusiness.removeMerchandise(state+"", listData.get(position).get("ProductId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	  * openInventoryCounts:(去解锁)
	  */
	private void openInventoryCounts(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryCountsList_Action);
		startActivity(intent);
		// Finishes this screen after opening the inventory count list.
		finish();
	}
	
	/**
	  * onCancelPadClick:(取消)
	  */
	private void onCancelPadClick(View v) {
		contextPad.hidden();
		contextPadShowing = false;
	}
	
	private void addContextPadToWindow() {
		// The pad is its own application panel window. FLAG_NOT_FOCUSABLE keeps key focus on the
		// activity, so onKeyDown can still close it.
		WindowManager mWindowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		//创建contentpad布局的参数
		WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL ,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ,
				PixelFormat.RGBA_8888);
		
		mWindowParams.gravity = Gravity.BOTTOM;
		mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		// 140 out of 255 leaves the pad background a little over half opaque.
		contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);			//0~255透明度值
		mWindowManager.addView(contentPadView, mWindowParams);
	}
	
	//新增contextPdd分享面板
	private ContentPad sharePad = null;
		/**
		 * 商品推广分享面板
		 * @param info 商品信息
		 */
		public void showContextPad(Map<String,Object> info) {
			sharePad = new ContentPad(MerchandiseListActivity.this);
			// The share link is the shop share URL with View=2 and UserId, plus an Rqurl pointing
			// to the product detail page with IsShare=1, UserId and ProductId.
			String shatredUrl = UserLoginInfo.getInstances().getOrderShopShareUrl()+
					"?View=2&UserId="+UserLoginInfo.getInstances().getUserId()
					+"&Rqurl=goods/productdetail?IsShare=1&UserId="+UserLoginInfo.getInstances().getUserId()
					+"&ProductId="+info.get("ProductId").toString();
			
			 
			sharePad.addButton("推广主图至朋友圈", R.drawable.btn_select_photo
					, v -> onShareWatermarkClick(shatredUrl, info, v), R.color.white);
			
			sharePad.addButton("推广主图（九宫切图）至朋友圈", R.drawable.btn_select_photo
					, v -> onShareNineImagesClick(shatredUrl, info, v), R.color.white);
			
			sharePad.addButton("推广多图至朋友圈", R.drawable.btn_select_photo
					, v -> onShareMultiImagesClick(info, shatredUrl, v), R.color.white);
				
			sharePad.addButton("推广链接", R.drawable.btn_select_photo
					, v -> onShareLinkClick(info, shatredUrl, v), R.color.white);
				
				sharePad.addButton("取消", R.drawable.btn_cancel,
						v -> onCancelShareClick(v), 
						R.color.text_color_two);
			
			sharePadView = sharePad.setup();
			
			runOnUiThread(() -> addSharePadToWindow());
			
			sharePad.setOutsideTouchEnable(true);
		}
		
		/**
		  * onShareWatermarkClick:(推广主图至朋友圈)
		  */
		private void onShareWatermarkClick(String shatredUrl, Map<String, Object> info, View v) {
			// Launches the watermarked main-image share with the product name, form, attributes
			// joined by "/" and main image.
			OrderShareProductWithWatermarkToWeCommentActivity.launchActivity(
					MerchandiseListActivity.this, shatredUrl, BusiUtil.getValueFromMap(info, "ProductName"), 
					BusiUtil.getValueFromMap(info, "ProductForm"),  BusiUtil.formatPropertyList(BusiUtil.getValueFromMap(info,
							"PropertyList"),"/"), info.get("ProductImg").toString());
			sharePad.hidden();
		}
		

		/**
		  * onShareNineImagesClick:(九宫格多图分享)
		  */
		private void onShareNineImagesClick(String shatredUrl, Map<String, Object> info, View v) {
			// Same data as the watermark share, but for the nine-tile split of the main image.
			OrderShareProduct9ImagesToWeCommentActivity.launchActivity(
					MerchandiseListActivity.this, shatredUrl, BusiUtil.getValueFromMap(info, "ProductName"), 
					BusiUtil.getValueFromMap(info, "ProductForm"),  BusiUtil.formatPropertyList(BusiUtil.getValueFromMap(info,
							"PropertyList"),"/"), info.get("ProductImg").toString());
			sharePad.hidden();
		}

		/**
		  * onShareMultiImagesClick:(多图分享)
		  */
		private void onShareMultiImagesClick(Map<String, Object> info, String shatredUrl, View v) {
			// The multi-image share needs the image list from the server, so it requests it by
			// ProductId and shares in the callback.
			JSONObject jData = new JSONObject();
			try {
				jData.put("ProductId", info.get("ProductId").toString());
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			final Map<String, Object> finalInfo = info;
			final String finalShatredUrl = shatredUrl;
			AsyncRequestUtil.getInstance(MerchandiseListActivity.this).request(
					jResult -> onProductImagesLoaded(finalInfo, finalShatredUrl, jResult), jData, APPUrl.URL_GET_PRODUCT_IMAGES);
		}
		
		/**
		  * onProductImagesLoaded:(分享多图响应)
		  * @throws JSONException
		  */
		private void onProductImagesLoaded(Map<String, Object> info, String shatredUrl, JSONObject jResult) throws JSONException {
			// Passes the returned Data.ImageList together with the share URL. The share pad closes
			// only when the reply arrives.
			OrderShareProductImagesToWeCommentActivity.launchActivity(
					MerchandiseListActivity.this, jResult.getJSONObject("Data").getJSONArray("ImageList"), 
					BusiUtil.getValueFromMap(info, "ProductName"),
					BusiUtil.getValueFromMap(info, "ProductForm"),  BusiUtil.formatPropertyList(BusiUtil.getValueFromMap(info,
					"PropertyList"),"/"), shatredUrl);
			sharePad.hidden();
		}
		
		/**
		  * onShareLinkClick:(推广链接功能)
		  */
		private void onShareLinkClick(Map<String, Object> info, String shatredUrl, View v) {
			// Opens InviteCustomOpenInternetShopDialog with the name, image and share URL for
			// sharing a link.
			Intent intent = new Intent();
			intent.putExtra("ProductName", info.get("ProductName").toString());
			intent.putExtra("ImageUrl", info.get("ProductImg").toString());
			intent.putExtra("ShareUrl", shatredUrl);
			intent.setClass(MerchandiseListActivity.this, InviteCustomOpenInternetShopDialog.class);
			startActivity(intent);
			sharePad.hidden();
		}
		
		/**
		  * onCancelShareClick:(取消)
		  */
		private void onCancelShareClick(View v) {
			sharePad.hidden();
		}
		
		/**
		 * Same window setup as addContextPadToWindow, for the share pad.
		 */
		private void addSharePadToWindow() {
			WindowManager mWindowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			//创建contentpad布局的参数
			WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL ,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ,
					PixelFormat.RGBA_8888);
			
			mWindowParams.gravity = Gravity.BOTTOM;
			mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			sharePadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);			//0~255透明度值
			mWindowManager.addView(sharePadView, mWindowParams);
		}
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
			// Back closes the sliding menu first, then the share pad. Only after those does the
			// context pad step run.
			if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
    			slidingMenu.toggle();
    			return true;
			}
			
			if(keyCode == KeyEvent.KEYCODE_BACK && sharePadView != null && sharePadView.isShown()) {
				sharePad.hidden();
				return true;
			}

			// While the long-press pad is showing, any key, not only back, closes it and is
			// consumed.
			if(contextPadShowing){
				contextPad.hidden();
				contextPadShowing = false;
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		@Override
		public void onDestroy() {
			// Clears the key and closes a direct printer connection, resetting the shared
			// isConnected flag.
			searchKey="";

			if(printerInstance != null){
				printerInstance.closeConnection();
				isConnected = false;
			}
			
			
			super.onDestroy();
		}

	    
	    @Override
	    public void setNoData(boolean b) {
	    	// true shows the empty view in place of the pull-down list.
	    	if(b){
		   		mPullDownView.setVisibility(View.GONE);
				llNoDataRoot.setVisibility(View.VISIBLE);
			}else{
				mPullDownView.setVisibility(View.VISIBLE);
				llNoDataRoot.setVisibility(View.GONE);
			}
	    }

		/**
		 * 重写OnResume()方法，加入监听器
		 */
		@Override
		protected void onResume() {
			super.onResume();
			// Shake detection runs only while the screen is in front: it is registered here and
			// removed in onStop.
			if (sensorManager != null) {// 注册监听器
				sensorManager.registerListener(sensorEventListener, sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		/**
		 * 重写onStop()方法，取消监听器
		 */
		@Override
		protected void onStop() {
			super.onStop();
			if (sensorManager != null) {// 取消监听器
				sensorManager.unregisterListener(sensorEventListener);
			}
		}

		/**
		 * Opens the help page with the module id that matches the product type.
		 */
		public void shakeAction() {
			Intent temp = new Intent();
			temp.setClass(baseContext, HelpPageActivity.class);
			if(BusiUtil.getProductType()==51){
				temp.putExtra("ModuleId",
						HelpCenterModuleIdConstantForOrderPlus.Product_List);
			}else{
				temp.putExtra("ModuleId",
						HelpCenterModuleIdConstant.Product_List);
			}
			startActivity(temp);

		}
		
		Handler shakeHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Ignored while a help page is already open.
				if (msg.what == 10) {
					if(BaseActivity.IsOpenHelpPage)
						return;
					shakeAction();
				}
			}
		};
		
		private void printLabel() {
			// Builds one print model from the row at selectedPosition, replacing any earlier
			// models.
			labelPrintModels.clear();
			LabelPrintModel printModel = new LabelPrintModel();		// 打印对象内容实体
			// A list of any other size leaves the model's default field flags in place.
			if (labelPrintFields != null && labelPrintFields.size() == 4) {		// 遍历自定义打印内容
				printModel.setIsPrintName(labelPrintFields.get(0));	// 商品名称
				printModel.setIsPrintForm(labelPrintFields.get(1));	// 商品规格
				printModel.setIsPrintAttr(labelPrintFields.get(2));	// 商品属性
				printModel.setIsPrintSalePrice(labelPrintFields.get(3));	// 销售价
			} 
			printModel.setProductName(listData.get(selectedPosition).get("ProductName").toString());
			printModel.setProductCode(listData.get(selectedPosition).get("ProductCode").toString());
			printModel.setBarCodeStr(listData.get(selectedPosition).get("BarCode").toString());
			printModel.setProductForm(listData.get(selectedPosition).get("ProductForm").toString());
			printModel.setProductProperty1(listData.get(selectedPosition).get("Property1").toString());
			printModel.setProductProperty2(listData.get(selectedPosition).get("Property2").toString());
			printModel.setProductProperty3(listData.get(selectedPosition).get("Property3").toString());
			printModel.setProductProperty4(listData.get(selectedPosition).get("Property4").toString());
			printModel.setProductProperty5(listData.get(selectedPosition).get("Property5").toString());
			printModel.setProductAttr(BusiUtil.formatPropertyList(listData.get(selectedPosition).get("PropertyList").toString(),","));
			// LABEL_PRINT_FIRST defaults to 1, which prints the barcode first.
			if (PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1)
				printModel.setPrintBarCodeFirst(true);
			else
				printModel.setPrintBarCodeFirst(false);
			// The sale price is formatted with MoneyDecimalDigits decimal places.
			printModel.setSalePrice(StringUtil.parseMoneyView(listData.get(selectedPosition).get("ProductSalePrice").toString(), 
					MoneyDecimalDigits));
			try{
				// A missing CurStoreCount is only logged, and the label is still printed.
				printModel.setProductCount(listData.get(selectedPosition).get("CurStoreCount").toString());
			} catch (Exception e) {
				LogUtil.e("MerchandiseListActivity", "setProductCount()异常");
			}
			printModel.setProductUnitName(listData.get(selectedPosition).get("ProductUnitName").toString());
			// printCount was set by the count dialog just before printLabel was called.
			printModel.setPrintCount(printCount);
			
			//用于判断打印字段顺序
			if(PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1)==1)
				printModel.setPrintBarCodeFirst(true);
			else
				printModel.setPrintBarCodeFirst(false);
			labelPrintModels.add(printModel);
	            
		        
			// With no saved paired printer, the models and print settings are handed to the
			// Bluetooth page with printType 1.
			if(printerDevice == null){				//没有已保存的标签打印机时进入蓝牙页面
				Intent intent = new Intent();
				intent.setAction(WiseActions.Bluetooth_Action);
				Bundle bundle=new Bundle();
				intent.putExtra("printType", 1);		//标签打印入口
				bundle.putSerializable("printModelArrayList", labelPrintModels);		// 载入打印实体数据
				intent.putExtra("BUNDLE_LABEL_PRINT", bundle);
				intent.putExtra("ColorId", colorId);
				intent.putExtra("SizeId", sizeId);
				intent.putExtra("printSize", printSize);// 将参数带给蓝牙页面
				startActivity(intent);
			}else{			// 连接打印机-蓝牙
				connectProgressDialog.setMessage("正在连接打印机...");
				connectProgressDialog.show();
				
				
				// Printers whose name contains B11 are connected through BluetoothActivity with
				// the SDK callback. All others use PrinterInstance in connectLabelPrinter.
				if(printerDevice.getName().contains("B11") || printerDevice.getName().contains("B11")){	// 连接B11打印机
					BluetoothActivity.conectPrintDevice(MerchandiseListActivity.this,
							printerDevice, printSize, colorId, sizeId,labelPrintModels,printerCallback);
					connectProgressDialog.dismiss();
				}else{
					connectLabelPrinter(printerDevice);
				}
					
			}
	            
		}
		
		
		/**
		 * 载入标签打印设置
		 */
		private void loadLabelSetting() {
			try {
				SaleAndStorageBusiness business = new SaleAndStorageBusiness(
						this);
		        // Asks for settings of type "15". The reply is handled in handle().
		        business.getSettingByUserIdAndType("15");
			} catch (Exception e) {
				LogUtil.e("MerchandiseListActivity", e.toString());
			}
		}
		
		
		/**
		 * 提示去设置标签打印
		 */
		private void showLabelPrintRemind() {
			// Asks whether to set up label printing first or print with the defaults.
			Dialog dialog = AndroidUtil.initDialog(this, getResources().getString(R.string.labelPrintRemind), 
					getResources().getString(R.string.labelPrintRemind_tig), "友情提示", 
						"去设置", "直接打印", new GoSettingClickListener(), new PrintDirectClickListener(), false, 1);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		
		/**
		 * 去设置标签打印 [按钮监听]
		 */
		private class GoSettingClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MerchandiseListActivity.this, LabelPrintSettingActivity.class);
				// The result returns under LABEL_REQUEST_CODE and reopens the count dialog.
				startActivityForResult(intent, LABEL_REQUEST_CODE);
				dialog.dismiss();
			}
		}
	    
		/**
		 * 直接打印 [按钮监听]
		 */
		private class PrintDirectClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Prints with the current field flags and the last known stock count.
				showLabelCountDialog(stockCount);
				dialog.dismiss();
			}
		}
	    
		/**
		 * 弹出标签打印数量提示窗口
		 * 
		 * @param productCurrentCount 库存数量
		 */
		private void showLabelCountDialog(String productCurrentCount) {
			ConfirmLabelPrintDialog countDialog = new ConfirmLabelPrintDialog(MerchandiseListActivity.this);
	        
	        LogUtil.w("MerchandiseListActivity", "productCurrentCount:" + productCurrentCount);
	        // A saved custom count above 0 wins. Otherwise the stock count is cut to an int:
	        // "12.7" gives 12, "-3" gives 1, an unparsable value gives 1, and "0" stays 0.
	        int customCount = PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0); 
	        if (customCount > 0 ) 
	        	printCount = customCount;
	        else {
	        	try {
					double count = Double.parseDouble(productCurrentCount);
					printCount = (int) count;
					if (printCount < 0) 
						printCount = 1;
					LogUtil.i("MerchandiseListActivity", "count=" + count);
				} catch (Exception e) {
					LogUtil.e("MerchandiseListActivity", "强转异常:" + e.toString());
					printCount = 1;
				}
	        }
	        countDialog.setPrintCount(printCount);
	        // The 1000 cap and the out-of-range toast are set on the dialog only when a custom
	        // count is saved.
	        if (PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0) > 0) {
	        	countDialog.setMaxPrintSize(1000);
	        	countDialog.setOutRangeListener(() -> showOutOfRangeToast());
	        }
	        countDialog.setConfirmLabelPrintListener(new ConfirmLabelPrintDialog.ConfirmLabelPrintCallBack() {
				@Override
				public void doConfirm(ConfirmLabelPrintDialog dialog,
						NumberAddMinusInputView countInput) {
					try {
						// Non-numeric input or a count above 1000 shows a toast and keeps the
						// dialog open.
						printCount = Integer.parseInt(countInput.getCount());	// 打印数量
					} catch (Exception e) {
						AndroidUtil.showToast("请输入打印份数");
						return;
					}
					if (printCount > 1000) {
						AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
					    return;
						
					}
					// Print first, then close the long-press pad that started the flow.
					printLabel();
					contextPad.hidden();
					contextPadShowing = false;
					dialog.dismiss();
				}
				
				@Override
				public void doCancel(ConfirmLabelPrintDialog dialog) {
					// Cancelling also closes the long-press pad.
					dialog.dismiss();
					contextPad.hidden();
					contextPadShowing = false;
				}
			});
	        countDialog.setCanceledOnTouchOutside(true);
	        countDialog.setIsShowMiddleContent(false);
	        countDialog.show();
		}
		
		/**
		 * 打印数量超出范围提示
		 */
		private void showOutOfRangeToast() {
			AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
		}
	    
	    public String billCodeSave = "";
	    
	    private int printCount;
	    /**
	     * Created during construction on the main thread. SDK callbacks are posted through it so
	     * their toasts run there.
	     */
	    private final Handler uiHandler = new Handler();

	    private final LPAPI.Callback printerCallback = new LPAPI.Callback() {
	        @Override
	        public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
	            // Connected and Connected2 are both treated as connected. Every other state except
	            // Disconnected is ignored.
	            switch (state) {
	                case Connected:
	                case Connected2:
	                    uiHandler.post(() -> onPrinterConnected(address));
	                    break;
	                case Disconnected:
	                    uiHandler.post(MerchandiseListActivity.this::showPrinterConnectFailed);
	                    break;
	            }
	        }
	        
	        @Override
	        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
	        }
	        
	        @Override
	        public void onPrintProgress(IDzPrinter.PrinterAddress address, Object tag, IDzPrinter.PrintProgress progress, Object addInfo) {	// 打印进度
	        	switch (progress) {
	                case Success:
	                    // The static handlers show toasts through baseAct.
	                    uiHandler.post(MerchandiseListActivity::onPrintSuccess);
	                    break;
	                case Failed:
	                    uiHandler.post(MerchandiseListActivity::onPrintFailed);
	                    break;
	            }
	        }
	        
	        @Override
	        public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {
	        }
	    };
	    
	    /**
	     * 打印结果：失败
	     */
	    public static void onPrintFailed() {
	    	// Shared by printerCallback and printText.
	    	AndroidUtil.showToastMessage(baseAct, "打印失败", Toast.LENGTH_SHORT);
	    }
	    
	    /**
	     *  打印结果：成功
	     */
	    public static void onPrintSuccess() {
	    	AndroidUtil.showToastMessage(baseAct, "打印成功", Toast.LENGTH_SHORT);
	    }
	    
	    /**
	     *  打印结果：正在打印
	     */
	    public static void onPrintStart() {
	    	AndroidUtil.showToastMessage(baseAct, "正在打印......", Toast.LENGTH_SHORT);
	    }
	    
	    
	    /**
	     * 打印字段设置
	     * 
	     * @param copies 打印份数
	     * @param direction 打印方向
	     * @return Bundle 打印字段
	     */
	    public static Bundle getPrintParam(int copies, int direction) {
	        // Keys are added only when they differ from the defaults. copies 3 with direction 0
	        // gives a bundle with PRINT_COPIES = 3 only.
	        Bundle param = new Bundle();
	        if (direction != 0) {
	            param.putInt("PRINT_DIRECTION", direction);
	        }
	        if (copies > 1) {
	            param.putInt("PRINT_COPIES", copies);
	        }
	        return param;
	    }

	    /**
	     * 打印初始化：检测蓝牙状态
	     * @param copies 打印数量
	     * @param direction 方向
	     */
	    public static void printText(String codeContentStr, String productName, String productForm, 
	    		String productAttr, int copies, int direction) {
	        // This local checks the SDK printer state and shows a toast itself when it is not
	        // usable. It is separate from the static isConnected field.
	        boolean isConnected = isPrinterConnected() ;
	        if (!isConnected) {	// 蓝牙未连接
	            return;
	        }
	        // Direction is passed to printText1DBarcode on its own, not inside the bundle.
	        Bundle param = getPrintParam(copies, 0);
	        if (LabelPrintConfirmActivity.printText1DBarcode(codeContentStr, productName, productForm, productAttr, param, direction)) {
	            onPrintStart();
	        } else {
	            onPrintFailed();
	        }
	    }
	    
	    /**
	     * 蓝牙状态检测
	     * 
	     * @return 是否连接
	     */
	    public static boolean isPrinterConnected() {
	        // A null state is treated as disconnected. Connecting is refused too.
	        IDzPrinter.PrinterState state = IDzPrinter.Factory.getInstance().getPrinterState();
	        // 没有连接打印机
	        if (state == null || state.equals(IDzPrinter.PrinterState.Disconnected)) {
	        	AndroidUtil.showToastMessage(baseAct, "打印机未连接", Toast.LENGTH_SHORT);
	            return false;
	        }
	        // 打印机正在连接中
	        if (state.equals(IDzPrinter.PrinterState.Connecting)) {
	        	AndroidUtil.showToastMessage(baseAct, "打印机正在连接", Toast.LENGTH_SHORT);
	            return false;
	        }
	        return true;
	    }
	    
		BluetoothDevice bondingDevice = null;
		@SuppressLint("HandlerLeak")
		public Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					if (1 == msg.what) {
						// While the device is bonding, this checks again every 50 ms. Any other
						// bond state stops the checks.
						LogUtil.w("MerchandiseListActivity", "bondingDevice.getBondState()" + bondingDevice.getBondState());
						switch (bondingDevice.getBondState()) {
						case BluetoothDevice.BOND_BONDING:
							mHandler.sendEmptyMessageDelayed(1, 50);
							break;
	
						case BluetoothDevice.BOND_BONDED:
							break;
	
						case BluetoothDevice.BOND_NONE:
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			};
		};		
		
		private int previousSelectedIndex = -1;
		private int lastSelectedIndex = -1;
		private ArrayList<BluetoothDevice> bluetoothDeviceList = new ArrayList<BluetoothDevice>();
	    private ProgressDialog connectProgressDialog = null;
	    private ArrayList<LabelPrintModel> labelPrintModels = new ArrayList<LabelPrintModel>();
	    
	    /**
	     * 查询已配对蓝牙列表
	     */
	    private void loadBondedPrinter() {
	        // Collects paired devices without repeats, then looks for the saved label printer
	        // among them.
	        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	        bluetoothDeviceList.clear();
	        for (BluetoothDevice device : pairedDevices) {
	        	if(!bluetoothDeviceList.contains(device))
	        		bluetoothDeviceList.add(device);
	        }
	        LogUtil.d("MerchandiseListActivity", "bluetoothDeviceArrayList:" + bluetoothDeviceList.size());
	        printerDevice = findSavedPrinter(bluetoothDeviceList);
	    }
	    
	    /**
	     * 匹配本机缓存蓝牙设备
	     * @param bluetoothDeviceArrayList 已配对设备列表
	     * @return 匹配到的设备，没有则为null
	     */
	    private BluetoothDevice findSavedPrinter(ArrayList<BluetoothDevice> bluetoothDeviceArrayList) {
	        // Compares the saved address under suffix + "LabelPrintIpAddress" with each paired
	        // device's address. An empty preference or no match gives null.
	        String deviceIp = PreferenceUtils.getString(suffix + "LabelPrintIpAddress", "");
	        if (!TextUtils.isEmpty(deviceIp)) {
	            for (int i = 0; i < bluetoothDeviceArrayList.size(); i++) {
	                if (bluetoothDeviceArrayList.get(i).getAddress().equals(deviceIp)) {
	                   return bluetoothDeviceArrayList.get(i);
	                }
	            }
	        }  
	        return null;
	    }
	    
	    private void connectLabelPrinter(BluetoothDevice printerDevice) {
	        // bondingDevice lets mHandler check the bond state. The PrinterInstance is created
	        // once and reused.
	        bondingDevice = printerDevice;
	        if (printerInstance == null) {
	            printerInstance = PrinterInstance.getPrinterInstance(printerDevice, mHandler);		// get printer instance
	        }
	        // The connect thread starts only for a device that is bonded or bonding.
	        if (printerDevice.getBondState() != BluetoothDevice.BOND_NONE) {
	            (new PrinterConnectThread()).start();
	        } 
	    }
	    
	    /*
	     * 打印线程
	     */
	    private class PrinterConnectThread extends Thread {
	        @Override
	        public void run() {
	            // If already connected, it reports status and prints at once. Otherwise it opens
	            // the connection, reports the status, and prints only when the status is 0.
	            if (printerInstance != null) {
	                if (isConnected) {		// 蓝牙连接成功时
	                    int printerState = printerInstance.getCurrentStatus();
	                    printStatusHandler.sendEmptyMessage(printerState);
	                    LogUtil.d("MerchandiseListActivity", "打印机连接状态：" + printerState + "isConnected = " + isConnected);
                        startLabelPrintService(labelPrintModels);
                        labelPrintModels.clear();
	                } else {
	                	try {
	                		isConnected = printerInstance.openConnection();		// open bluetooth connection
						} catch (Exception e) {
							isConnected = false;
							LogUtil.e("MerchandiseListActivity", "openConnection异常：" + e.toString());
						}
						// -1 is reported when no status can be read, and printStatusHandler shows
						// the error for it.
						int printerState = -1;			//-1,Error
						if (printerInstance != null) {
							printerState = printerInstance.getCurrentStatus();
							printStatusHandler.sendEmptyMessage(printerState);
							LogUtil.w("MerchandiseListActivity", "打印机连接状态：" + printerState);
                        } else {
                        	LogUtil.e("MerchandiseListActivity", "mLabelPrinterInstance为null");
                        }
						
						if (printerState == 0) {		// 打开成功
                            AndroidUtil.showToast("执行打印服务");
                            startLabelPrintService(labelPrintModels);
	                        labelPrintModels.clear();
						}
	                }
	            } else {
	                AndroidUtil.showToast("");
	            }
	        }
	    }
		
	    /**
	     * Built on the main thread, so statuses sent from PrinterConnectThread are handled there,
	     * where the dialog and isConnected are updated.
	     */
	    private Handler printStatusHandler = new Handler() {
	        public void handleMessage(Message msg) {
                LogUtil.i("MerchandiseListActivity", "msg.what:" + msg.what);
	            switch (msg.what) {
	                // On -1 the error is shown only when there is no instance or no connection.
	                // The dialog is dismissed in every case.
	                case -1:
	                    if (printerInstance == null) {	// 打印机未连接
	                        showPrinterConnectError();
	                    } else if (!isConnected) {
	                        showPrinterConnectError();
	                    }
	                    connectProgressDialog.dismiss();
	                    break;
	                case -2:
	                    showPrinterConnectError();
	                    connectProgressDialog.dismiss();
	                    break;
	                case 101:
                        // 101 and 0 both mark the printer as connected.
                        isConnected = true;
	                    connectProgressDialog.dismiss();
	                    break;
                    case 0:
                        isConnected = true;
                        connectProgressDialog.dismiss();
                        break;
	                case -3:		//打印机开盖 
                        AndroidUtil.showToast("打印机开盖!");
	                	connectProgressDialog.dismiss();
	                    break;
	            }
	        }
	    };
	    
	    private void onPrinterConnected(IDzPrinter.PrinterAddress address) {
	    	AndroidUtil.showToastMessage(this, "连接成功", Toast.LENGTH_SHORT);
	    }
	    
	    private void showPrinterConnectFailed() {
	    	AndroidUtil.showToastMessage(this, "连接失败", Toast.LENGTH_SHORT);
	    }
	    
	    
	    private void startLabelPrintService(ArrayList<LabelPrintModel> labelPrintModels) {
	    	Intent labelPrintIntent = new Intent();
	    	// The bundle key BUNDLE_LABEL_PRINT and the list key match what printLabel sends to
	    	// the Bluetooth page.
	    	labelPrintIntent.setAction("com.obbedor.wise.seller.order.action.Bluetooth_LabelPrint");
	    	labelPrintIntent.setClass(this, LabelPrintService.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putSerializable("printModelArrayList", labelPrintModels);
	    	labelPrintIntent.putExtra("BUNDLE_LABEL_PRINT", bundle);
	    	this.startService(labelPrintIntent);
	    }
	    
	    private void showPrinterConnectError() {
	        // Closes and drops the instance and the device, so the next printLabel goes to the
	        // Bluetooth page.
	        alert("设备连接失败！\n1.若打印设备被占用，请稍候再试\n2.若打印设备未占用，请重启打印设备");
	        if (printerInstance != null) {
	            printerInstance.closeConnection();
	            isConnected = false;
	            printerInstance = null;
	            printerDevice = null;
	            LogUtil.w("MerchandiseListActivity", "closeConnection已执行");
	        }
	    }

	    @Override
	    protected void removeRemovedData(int position) {
	    	// Turns a row on the current page into a listData index and removes it and every row
	    	// after it. With page 3, nowPageSize 20 and position 5, rows 45 to the end are
	    	// removed.
	    	int recordPosition = ((curPageIndex - 1) * nowPageSize + position);
	    	if (listData.size() > recordPosition) {
				for (int i = listData.size() - 1; i >= recordPosition; i--) {
					listData.remove(i);
				}
			}
	    }
	    
	    public String getSearchKey(){
	    	// Returns the committed key, not the text currently in the box.
	    	return searchKey;
	    }

}
