/*
 * Lists sale orders, or online orders when SaleType is 2, and lets the user filter them from a
 * sliding side menu, search by keyword or scan, sort them, and run batch turn-to-sale or batch
 * close operations. Requests go out through SaleOrderBusiness and the inherited business helpers,
 * and handle dispatches the replies by action name to fill the list, cache warehouse and account
 * lists, finish a batch or open the add page. Batch work is driven by batchOperateType ("0"
 * normal, "1" turn to sale, "2" close). Entering a mode reshapes the title bar and filters, and
 * the selection sets fill from row callbacks or select-all. The bottom button then walks through
 * warehouse and account dialogs before executeBatchOperate sends the joined ids. Picker screens
 * report back through onActivityResult by request code and write into the same selection fields.
 */
package com.obbedor.wise.seller.salemodule.saleorder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.BatchTurnSaleSelectAccountDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.NoAccountSelectDialog;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.common.CommonAssignSelectActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillListUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;
import com.obbedor.wise.seller.repository.WarehouseRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售订单列表
 *
 */
public class SaleOrderList extends BaseListActivity implements AsyncImageLoader.ImageCallback{
	
	/**
	 * Static, so it is shared by every instance and reset from the launching intent in initViews.
	 * The code treats 1 as sale orders and 2 as online orders, which hide the add button, the
	 * batch menu and some filters.
	 */
	public static int SaleType = 1;  //默认销售订单

	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int PHOTORESOULT = 13;// 结果

	/**
	 * Filled from the warehouse drop-down reply in handle. onTurnSaleClick refuses a batch
	 * turn-to-sale while this is null or empty.
	 */
	private JSONArray warehouseList;
	/**
	 * Filled from the account list reply in handle. It is checked in the same way as warehouseList
	 * before a batch turn-to-sale can start.
	 */
	private JSONArray accountList;
	/**
	 * Holds whichever batch dialog is open, warehouse or account. onActivityResult writes picker
	 * results into it, so it must already be set when request codes 11, 12 or 48 come back.
	 */
	private BatchTurnSaleSelectAccountDialog batchDialog;
	private ProgressBar progressBar;
	/**
	 * Created per batch run in executeBatchOperate and cancelled when the batch result or failure
	 * arrives in handle.
	 */
	private Timer progressTimer;
	private BankAccountBusiness bankAccountBusiness;
	private String[] rankStates;
	/**
	 * The four sort fields are checked in query in a fixed order: date, number, client, amount.
	 * The first non-empty one wins, so the "desc" default makes a fresh list sort by sale date
	 * descending.
	 */
	private String sortOrder = "desc";  //按单据日期的排序方式
	private String saleNoSort;
	private String clientNameSort;
	private String receAmtSort;
	public EditText searchKeyView;
	private TitleBarView titleBar;

	SaleOrderBusiness saleOrderBusiness = null;
	
	/**
	 * 摇一摇帮助
	 */
	Handler shakeHandler = new Handler(){  
        // Only message code 10 is acted on, and only while no help page is open, so repeated
        // shakes do not stack help screens.
        public void handleMessage(Message msg) {   
            super.handleMessage(msg);
            if(msg.what == 10){
            	if(BaseActivity.IsOpenHelpPage == false)
            		shakeAction();
            }
        }
    };
    
	private String searchKeyword = "";
	
	/*
	 * 侧边栏里的views
	 */
	private View menuView = null;
	
	/**
	 * Becomes "1" for keyword searches and a cleared search box, and "2" for the side-menu finish
	 * button and the first push-driven query.
	 */
	private String queryType = "1";//查询方式  1 不做受限查询 2受限查询
	
	/**
	 * When set, the next non-null image delivered to imageLoaded is turned into photoBitmap and
	 * written to the cache under imageUrl. The flag is then cleared.
	 */
	private boolean waitingForImage = false;
	private String imageUrl = "";
	private Uri photoUri = null;
	private Bitmap photoBitmap = null;
	
	private boolean pendingSobCheck = false;//从新增按钮触发查询账套状态，结果返回后再打开新增页面

	static Dialog progressDialog;
    
    private String historyTypeName = "销售";
    
    //从推送进入时，首次查询只查未审核的订单
    private boolean pendingUnauditedFilter = false;
    
    /**
     * A one-shot flag. setNoData shows the "no data" toast once when it is true, then clears it.
     */
    private boolean showNoDataToast = false;

    /**
     * Ids are stored lower-cased so that the select-all path and the per-row add and remove calls
     * collide on the same key. The set is capped at 50 by onSelectAllClick and onTurnSaleClick.
     */
    private Set<String> selectedSaleOrderIds = new HashSet<>();
    /**
     * Selected orders that have a detail line without a warehouse and with units still to turn.
     * Their count decides whether the warehouse dialog is shown before the account dialog.
     */
    private Set<String> noWarehouseSaleIds = new HashSet<>();
    /**
     * Branches of the selected orders. For product type 1, a batch turn-to-sale is refused when
     * this holds more than one entry.
     */
    private Set<String> selectedBranchIds =new HashSet<>();

	private String batchOperateType = "0";//0：默认；1：批量转销售；2：批量关闭

	/**
	 * Only the turn-to-sale entry sets this. query passes it through to querySaleOrderList, so
	 * batch close queries go out with it false.
	 */
	private boolean isBatchMode = false;

    /**
     * These selection values are written by the batch dialogs and picker results and read by
     * executeBatchOperate. clearSelection resets the ids and the joined text, but not the names or
     * settleType.
     */
    private String selectedAccountId = "";
    private String selectedAccountName = "";
    private String selectedWarehouseId = "";
    private String selectedWarehouseName = "";
    private String selectedBranchId = "";
    private String settleType = "";
    private String selectedSaleIdsText = "";

    /**
     * Defaults chosen from the warehouse and account lists: exactly one usable entry, otherwise
     * the first marked DefaultOption "1". They pre-fill the batch dialogs.
     */
    private String warehouseNameDefault = "";
	private String accountName = "";
	private String accountId = "";
	private String warehouseId = "";
	private boolean pendingFlag = false;
	/**
	 * Has two uses: the batch progress bar value, which the timer raises, and the account-set
	 * state stored from the SOB state reply. reLoad resets it to 0.
	 */
	private int progressValue = 0;

	// 新版本本地图片上传工具类
    private BillListUploadImageUtil uploadImageUtil = new BillListUploadImageUtil(this, 99, "31");
	
	/**
	 * Compresses the bitmap as JPEG at quality 70 and Base64-encodes it with DEFAULT flags, which
	 * wrap the output into lines.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {  
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();  
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bStream);  
        byte[] bytes = bStream.toByteArray();  
        return Base64.encodeToString(bytes, Base64.DEFAULT);  
    }  
	
	/**
	 * The view permission is checked before any UI is built. The shake listener is created here
	 * but is only registered in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // 没有查看权限时提示并关闭页面
        if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
            finish();
        }

        // 摇一摇打开帮助
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);

        // 初始化标题栏、侧边栏和搜索栏
        initViews();

        // 首次加载相关数据
        loadInitialData();
	}
	
	/**
	 * Before delegating to the base reload, the bottom counter is refreshed and the three from/to
	 * date pairs are checked. The dates are compared as strings, so a start text that sorts after
	 * its end text gives compareTo >= 1. An alert is then shown and no query is sent.
	 */
	@Override
	public void reLoad() {
		progressValue = 0;
		((TextView)findViewById(R.id.btn_count)).setText("共" + selectedSaleOrderIds.size() + "单");
		if (selectedSaleOrderIds.size() == 0)
			((TextView)findViewById(R.id.btn_turnSale)).setTextColor(getResources().getColor(R.color.about_value));
		String strStartDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
		String strEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
		// Both ends must be non-empty for the check to apply. A single open-ended bound passes
		// through.
		if (StringUtil.isStringNotEmpty(strStartDate)
				&& StringUtil.isStringNotEmpty(strEndDate)
				&& strStartDate.compareTo(strEndDate) >= 1) {
			alert(getResources().getString(R.string.create_date_tip));
			return;
		}
		
		String strStartDate2 = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
		String strEndDate2 = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
		if (StringUtil.isStringNotEmpty(strStartDate2)
				&& StringUtil.isStringNotEmpty(strEndDate2)
				&& strStartDate2.compareTo(strEndDate2) >= 1) {
			alert(getResources().getString(R.string.busi_date_tip));
			return;
		}

		String strStartDate3 = ((SearchDropDownView) menuView.findViewById(R.id.deliver_startDate)).getText();
		String strEndDate3 = ((SearchDropDownView) menuView.findViewById(R.id.deliver_endDate)).getText();
		if (StringUtil.isStringNotEmpty(strStartDate3)
				&& StringUtil.isStringNotEmpty(strEndDate3)
				&& strStartDate3.compareTo(strEndDate3) >= 1) {
			alert(getResources().getString(R.string.delivery_date_tip));
			return;
		}
		
		// Runs only when all three date ranges are consistent.
		super.reLoad();
	}
	/**
	 * Reads SaleType, starts the warehouse and account list requests, applies push-entry rules,
	 * then configures the side menu, title bar, search bar and sort bar according to product type
	 * and SaleType.
	 */
	private void initViews(){
        SaleType = getIntent().hasExtra("SaleType") ? getIntent().getIntExtra("SaleType", 1) : 1;
        // Both lists are requested with Integer.MAX_VALUE as the page size so the whole list comes
        // back at once. The replies land in handle and fill warehouseList and accountList.
        try {
			bankAccountBusiness = new BankAccountBusiness(this);
        	saleAndstorageBusiness.queryWareHouseDropDownList("", curPageIndex, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0");
            bankAccountBusiness.accountList(2, curPageIndex, Integer.MAX_VALUE, "", false, false,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
            // Applies only when the activity was opened from a push. For sale orders it arms the
            // one-shot unaudited filter used by the first query. When offline, online orders close
            // the page and sale orders only show a tip.
            if (getIntent().hasExtra("PushType")) {
                if(SaleType == 1)
                    pendingUnauditedFilter = true;
                if (!BusiUtil.isOnlinePattern()) {
                    if(SaleType == 2) {
                        AndroidUtil.showToast(getResources().getString(R.string.can_not_see_message_not_online));
                        finish();
                    }else{
                        AndroidUtil.showToast(getResources().getString(R.string.not_online_data_tip));
                    }
                    showNoDataToast = false;
                }else
                {
                    showNoDataToast = true;
                }

                // This assignment runs after the online check and always sets showNoDataToast, so
                // the final value of the flag depends only on IsCanEditData.
                if (!LoginActivity.IsCanEditData) {
                    alert(getResources().getString(R.string.not_online_data_tip1),
                            getResources().getString(R.string.change_new_sob), "友情提醒", "确认",
                            null, 1);
                    showNoDataToast = false;
                } else {
                    showNoDataToast = true;
                }
            }
        
        // Posted sticky so that a subscriber that registers later still receives the request to
        // hide this screen's red dot.
        EventBus.getDefault().postSticky(
                new ShowRedDotEvent(
                        ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT,
                        "SaleOrderList"));
        
        // menuView is the root of all filter views. Many later lookups use menuView.findViewById,
        // so it must be set before anything reads filters.
        slidingMenu = initSlidingMenu(R.layout.sale_order_list_menu);
        menuView = slidingMenu.getMenu();
        
        //分店选择仅在总店账号下显示
        SearchDropDownView sdd_branch = (SearchDropDownView)menuView.findViewById(R.id.branch);
        // For product type 1, head-office users get a visible branch filter. Other users, and all
        // other product types, get the branch fixed to their own and hidden, so queries still send
        // a branch id.
        if(1 == BusiUtil.getProductType())
        {
            if(!UserLoginInfo.getInstances().getIsSysBranch())
            {
                sdd_branch.setVisibility(View.GONE);
                sdd_branch.setText(UserLoginInfo.getInstances().getBranchId(), UserLoginInfo.getInstances().getBranchName());
                ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).showLine(false);
            }else{
            	sdd_branch.setVisibility(View.VISIBLE);
                ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).showLine(true);
            }
        }else{
        	sdd_branch.setText(UserLoginInfo.getInstances().getBranchId(), UserLoginInfo.getInstances().getBranchName());
            sdd_branch.setVisibility(View.GONE);
            ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).showLine(false);
        }

        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            menuView.findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
            ((SearchDropDownView) menuView.findViewById(R.id.warehouse)).showLine(true);
        }
        // The image-remark filter is hidden for product type 2 and when offline. resetFilterFields
        // still clears it either way.
        if(BusiUtil.getProductType() == 2 || !BusiUtil.isOnlinePattern())
        {
            menuView.findViewById(R.id.sddv_image_remark).setVisibility(View.GONE);
        }

        titleBar = (TitleBarView)findViewById(R.id.titleBar);

        /**
         * 标题栏
         */
        String titleStr = "销售订单历史";
        // The default title covers sale orders. Product type 51 relabels them as store orders, and
        // SaleType 2 relabels the page as online orders and hides the creator filter.
        if(SaleType == 1) {
            //销售订单
            if(BusiUtil.getProductType() == 51)
            {
                titleStr = "门店订单历史";
                ((TextView)menuView.findViewById(R.id.title)).setText("筛选门店订单");
                historyTypeName = "门店";
            }
        } else {
            //线上订单
            ((TextView)menuView.findViewById(R.id.title)).setText("筛选线上订单");
            menuView.findViewById(R.id.create_user).setVisibility(View.GONE);
            titleStr = "线上订单历史";
            historyTypeName  = "线上";
        }
        
        titleBar.setBtnLeftOnClickListener(v-> onBackClick(v));

		// The two lists are paired by position: the first listener belongs to the first label, and
		// so on. Reordering one list without the other attaches actions to the wrong menu entries.
		if(SaleType == 1){
            List<View.OnClickListener> listener = new LinkedList<>();
            listener.add (v -> onOpenFilterMenuClick(v));
            listener.add (v -> onBatchTurnSaleClick(v));
            listener.add (v -> onBatchCloseClick(v));
            List<String> listem = new LinkedList<>();
            listem.add("筛选");
            listem.add("批量转销售");
            listem.add("批量关闭");
            titleBar.setBtnRightThird( R.drawable.title_more_btn,  listener, listem ,"更多");
        }else{
            titleBar.setBtnRightSecond(R.drawable.title_filter_btn, v -> onFilterMenuClick(v), "筛选");
        }

        // The add button appears only with add permission and only for sale orders. Product type
        // 51 labels it differently.
        if(BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD)){
        	if(SaleType == 1){
            	String str = BusiUtil.getProductType() == 51 ? "网店订单" : "新增销售订单";
                titleBar.setBtnRightFirst(R.drawable.title_add_btn, v -> onAddClick(v), str);
            }
        }
		findViewById(R.id.btn_all).setOnClickListener(v -> onSelectAllClick(v));
		titleBar.setTitle(titleStr);
		
        // The finish row and its inner button share one listener, and the row takes pressed states
        // from its children so both look pressed together.
        menuView.findViewById(R.id.ll_finish_btn).setOnClickListener(finishClickListener);
        ((LinearLayout)menuView.findViewById(R.id.ll_finish_btn)).setAddStatesFromChildren(true);
        ((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(finishClickListener);
        searchKeyView = (EditText)findViewById(R.id.search_key);
		if(SaleType == 2)
			searchKeyView.setHint("单据编号、下单人姓名、商品名称、备注");
		else
			searchKeyView.setHint("单据编号、客户名称、商品名称、备注");
        LinearLayout ll_search = (LinearLayout)findViewById(R.id.ll_search);
        ll_search.setAddStatesFromChildren(true);
        
        //排序
        final SelectRank selectRank = (SelectRank)findViewById(R.id.select_rank);
        // Sorting by the third field is hidden when offline and for online orders. onRankChanged
        // then only sees the remaining states.
        selectRank.setSaleTxt();
        if(!BusiUtil.isOnlinePattern() || SaleType == 2)
            selectRank.setViewGone(2);
        selectRank.setrank(()-> onRankChanged(selectRank));
		findViewById(R.id.ll_search_rank).setOnClickListener(v -> onSearchRankClick(selectRank, ll_search, v));
        
		findViewById(R.id.iv_rank).setOnClickListener(v -> onRankIconClick(selectRank, ll_search, v));
        
        /*
         * 搜索关键字监听
         */
        searchKeyView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Emptying the box restores the scan icon, clears the keyword, resets queryType to "1"
			// and reloads at once. Typing only swaps the scan icon for the clear icon and does not
			// query.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//如果输入框没有内容，则显示原来的样式并重新查询
				if(StringUtil.isStringEmpty(searchKeyView.getText().toString()))
				{
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_clear).setVisibility(View.GONE);
                    
                    searchKeyword = "";
                    queryType = "1";
                    reLoad();
				}else{
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
		            findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
				}
			}
		});

        //软键盘的搜素响应
		searchKeyView.setOnEditorActionListener((v, actionId, event1) -> onSearchEditorAction(v, actionId, event1));
		findViewById(R.id.btn_clear).setOnClickListener(v -> onClearSearchClick(v));   //清除搜索框文字
		findViewById(R.id.btn_bar).setOnClickListener(v -> onScanClick(v));  //搜索栏的扫描图标点击
        
        /*
         * 侧边栏里的views
         */
		
        //清除筛选条件 
		menuView.findViewById(R.id.clear_btn).setOnClickListener(v -> onResetFilterClick(v));
        
		// This view is looked up on the activity rather than on menuView. Its state icon runs its
		// own click first and then re-syncs the audit-state filter in onWriteBackStateClick.
		SearchDropDownView write_back_search = (SearchDropDownView)findViewById(R.id.write_back_search);
        write_back_search.findViewById(R.id.state_img).setOnClickListener(v -> onWriteBackStateClick(write_back_search, v));
        write_back_search.setVisibility(View.VISIBLE);
        //分店用户只能按本分店的制单人和经办人筛选
        if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch())
        {
        	((SearchDropDownView) menuView.findViewById(R.id.create_user)).setSelectType("1");
        	
        	((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
			((SearchDropDownView) menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
        }
        
        // For product type 2 the operator picker is switched to view type "4", which is passed on
        // to the picker as is.
        if(2 == BusiUtil.getProductType())
        {
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
        }
        // One bottom button serves both batch modes. onTurnSaleClick branches on batchOperateType.
        findViewById(R.id.btn_turnSale).setOnClickListener(v -> onTurnSaleClick(v));

    }

    /**
     * The title back button leaves batch mode when one is active, and otherwise finishes the
     * activity.
     */
    private void onBackClick(View v) {
	    exitBatchMode();
    }

    /**
     * The popup is dismissed and the keyboard hidden before the menu slides in, so the soft
     * keyboard does not cover the filters.
     */
    private void onOpenFilterMenuClick(View v) {
        titleBar.popupWindow.dismiss();
        searchKeyView.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchKeyView.getWindowToken(), 0);
        slidingMenu.showMenu();
    }

    /**
     * Enters batch turn-to-sale mode after three gates: the account set is editable, the app is
     * online, and the user has add permission on the sale menu rather than the sale order menu.
     */
    private void onBatchTurnSaleClick(View v) {
	    if(!LoginActivity.IsCanEditData){
            AndroidUtil.showToastMessage(this,
                    getResources().getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }

        if(!BusiUtil.isOnlinePattern())
        {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
            return;
        }
	    if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)){
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            return;
        }
	    
	    titleBar.popupWindow.dismiss();
        // The write-back filter is forced to "0" and hidden before reLoad runs, so the batch list
        // shows only orders that are not closed.
        isBatchMode = true;
        batchOperateType = "1";
        findViewById(R.id.select_rank).setVisibility(View.GONE);
        findViewById(R.id.bottom_btn).setVisibility(View.VISIBLE);
        titleBar.setBtnRightSecond(R.drawable.title_filter_btn, v1 -> onBatchFilterClick(v1), "筛选");
        titleBar.setBtnRightFirst(false);
        titleBar.setBtnRightThird(false);
        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0"); //批量操作时只查询未关闭的订单
        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setVisibility(View.GONE);//隐藏单据状态的筛选条件
        ((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setVisibility(View.GONE);//隐藏审核状态
        titleBar.setTitle("批量转销售");
        ((TextView)findViewById(R.id.btn_turnSale)).setText("转销售");
        ((TextView)findViewById(R.id.btn_all)).setText("全选");
        ((TextView)findViewById(R.id.btn_turnSale)).setTextColor(getResources().getColor(R.color.about_value));
        // If multi-warehouse is on, a separate warehouse query follows the reload. When any
        // warehouse is locked by a stock count, an alert is shown and confirming it leaves batch
        // mode.
        reLoad(); //按批量操作的条件重新加载列表
        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            WarehouseRepository.queryWarehouseDropDownList(jsonObj -> checkLockedWarehouses(jsonObj)
            );
        }
    }

    private void onBatchFilterClick(View v) {
	    searchKeyView.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchKeyView.getWindowToken(), 0);
        slidingMenu.showMenu();
    }

    /**
     * Joins the names of all warehouses with IsLocked == 1 using commas, and drops the trailing
     * comma when alerting. For example, locked "A" and "B" give "A,B,", which is shown as "A,B".
     */
    private void checkLockedWarehouses(JSONObject jsonObj) throws JSONException {
        JSONArray warehouesList = jsonObj.getJSONArray("Data");
        String warehouseNames = "";
        for (int i = 0; i < warehouesList.length(); i++) {
            JSONObject warehouse = warehouesList.getJSONObject(i);
            if(BusiUtil.getValue(warehouse, "IsLocked", 0) == 1)//被盘点锁定
            {
                warehouseNames = warehouseNames.concat(BusiUtil.getValue(warehouse,"WarehouseName") + ",");
            }
        }

        if(StringUtil.isStringNotEmpty(warehouseNames)) {
            //存在被锁定的仓库
            alert("仓库" + warehouseNames.substring(0, warehouseNames.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了",
                    (dialog, which) -> onLockedAlertOk(dialog, which));
        }
    }

    /**
     * Locked warehouses block batch turn-to-sale, so confirming the alert undoes the mode change.
     */
    private void onLockedAlertOk(DialogInterface dialog, int which) {
	    exitBatchMode();
    }

    /**
     * Enters batch close mode after checking editability, online mode and write-back permission on
     * the sale order menu. Unlike turn-to-sale, it leaves the audit filter visible and does not
     * set isBatchMode.
     */
    private void onBatchCloseClick(View v) {
	    if(!LoginActivity.IsCanEditData){
            AndroidUtil.showToastMessage(this,
                    getResources().getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }

        if(!BusiUtil.isOnlinePattern())
        {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
            return;
        }
	    
	    if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB))
        {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_SHORT);
            return;
        }
	    
	  //进入批量操作模式
        findViewById(R.id.select_rank).setVisibility(View.GONE);  //隐藏排序条件
        titleBar.popupWindow.dismiss();
        findViewById(R.id.bottom_btn).setVisibility(View.VISIBLE);
        batchOperateType = "2";
        titleBar.setBtnRightSecond(R.drawable.title_filter_btn, v1 -> onBatchCloseFilterClick(v1), "筛选");
        titleBar.setBtnRightFirst(false);
        titleBar.setBtnRightThird(false);
        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");//批量操作时只查询未关闭的订单
        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setVisibility(View.GONE);//隐藏单据状态的筛选条件
        
        titleBar.setTitle("批量关闭");
        ((TextView)findViewById(R.id.btn_all)).setText("全选");
        ((TextView)findViewById(R.id.btn_turnSale)).setText("关闭");
        ((TextView)findViewById(R.id.btn_turnSale)).setTextColor(getResources().getColor(R.color.about_value));
        reLoad();
    }

    private void onBatchCloseFilterClick(View v) {
	    searchKeyView.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchKeyView.getWindowToken(), 0);
        slidingMenu.showMenu();
    }

    private void onFilterMenuClick(View v) {
        searchKeyView.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchKeyView.getWindowToken(), 0);
        slidingMenu.showMenu();
    }

    /**
     * The add page is not opened here. querySOBState replies later, and pendingSobCheck tells
     * handle to route that reply to getSOBState.
     */
    private void onAddClick(View v) {
	    if(!LoginActivity.IsCanEditData){
            AndroidUtil.showToastMessage(this,getResources().getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
        } else {
            //先查询账套状态，结果返回后再打开新增页面
            querySOBState();
            pendingSobCheck = true;
        }
    }

    /**
     * The toggle is driven by the button text: "全选" selects and anything else clears. Only rows
     * that carry a SaleId are considered.
     */
    private void onSelectAllClick(View v) {
	    if(((TextView)findViewById(R.id.btn_all)).getText().equals("全选")){
            List<Map<String, Object>> saleData = new ArrayList<>();
            for (int i = 0; i < listData.size(); i++) {
                if (listData.get(i).containsKey("SaleId")) {
                    saleData.add(listData.get(i));
                }
            }
            for (int i = 0; i < saleData.size(); i++) {
                // Index 50 stops the loop with a size toast, so at most the first 50 orders
                // (indices 0 to 49) are selected. This matches the limit of 50 in onTurnSaleClick.
                if (i != 50) {
                    JSONArray strDetails = new JSONArray();
                    strDetails = (JSONArray) saleData.get(i).get("SaleDetails");
                    for (int j = 0; j < strDetails.length(); j++) {
                        try {
                            // An order lands in noWarehouseSaleIds if a detail line has an empty
                            // WarehouseId, or the order's WarehouseId equals the constant compared
                            // here, and that line still has NoReturnCount > 0. A line with nothing
                            // left to turn never triggers it.
                            if ((StringUtil.isStringEmpty(strDetails.getJSONObject(j).getString("WarehouseId")) || saleData.get(i).get("WarehouseId").toString().equals("00000000-0000-0000-0000-000000000000"))
                                    && strDetails.getJSONObject(j).getInt("NoReturnCount") > 0) { // 记录缺少仓库且还有未转数量的单据
                                noWarehouseSaleIds.add(saleData.get(i).get(SaleOrderListDataAdapter.PARAM_SaleId).toString().toLowerCase());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Branch and order ids are lower-cased to match the casing used by the other
                    // selection paths.
                    selectedBranchIds.add(saleData.get(i).get("BranchId").toString().toLowerCase());
                    selectedSaleOrderIds.add(saleData.get(i).get("SaleId").toString().toLowerCase());
                } else {
                    if (batchOperateType.equals("1"))
                        AndroidUtil.showToast(getResources().getString(R.string.turnsale_data_larger));
                    else
                        AndroidUtil.showToast(getResources().getString(R.string.close_data_larger));
                    break;
                }
            }
            ((TextView)findViewById(R.id.btn_all)).setText("全不选");
        }else{
            clearSelection();
            ((TextView)findViewById(R.id.btn_all)).setText("全选");
        }
        adapter.notifyDataSetChanged();
        refreshSelectionCount();
    }

    /**
     * getstate returns four states in the order date, number, client, amount. query picks the
     * first non-empty one, so only one sort is sent.
     */
    private void onRankChanged(SelectRank selectRank) {
	    rankStates =selectRank.getstate();
        sortOrder = rankStates[0];
        saleNoSort = rankStates[1];
        clientNameSort = rankStates[2];
        receAmtSort = rankStates[3];
        reLoad();
    }

    /**
     * Tapping the sort bar swaps it for the search box and forces focus and the keyboard onto the
     * search field.
     */
    private void onSearchRankClick(SelectRank selectRank, LinearLayout ll_search, View v2) {
	    selectRank.setVisibility(View.GONE);
        ll_search.setVisibility(View.VISIBLE);
        searchKeyView.setFocusable(true);
        searchKeyView.setFocusableInTouchMode(true);
        searchKeyView.requestFocus();
        AndroidUtil.showSoftInputFromWindow(this);
    }

    /**
     * Switching back to the sort bar marks search red while a keyword is still typed, so a hidden
     * active search stays visible.
     */
    private void onRankIconClick(SelectRank selectRank, LinearLayout ll_search, View v2) {
	    selectRank.setVisibility(View.VISIBLE);
        ll_search.setVisibility(View.GONE);
        if(StringUtil.isStringEmpty(searchKeyView.getText().toString()))
        	selectRank.showSearchRed(false);
        else
        	selectRank.showSearchRed(true);
        AndroidUtil.hideSoftInputFromWindow(this);
    }

    /*
     * 搜索栏的软键盘搜素监听
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event1) {
	    // Search, Go or a null action (hardware Enter) starts a search. isSearching blocks repeats
	    // until handle clears it on a reply.
	    if ((actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_NULL
                || actionId == EditorInfo.IME_ACTION_GO)
        		&& !isSearching) {
        	
        	searchKeyword = searchKeyView.getText().toString();
        	
        	queryType = "1";
        	isSearching = true;
        	
        	reLoad();
      }
        // Returning false lets the IME carry on with its default handling after the query starts.
        return false;
    }

    /*
     * 搜索栏的清除X点击事件
     */
    private void onClearSearchClick(View v) {
	    searchKeyView.setText("");
    }

    /**
     * The scanner result comes back under request code 0 as SCAN_RESULT and becomes the search
     * keyword.
     */
    private void onScanClick(View v) {
        Intent openCameraIntent = new Intent(WiseActions.Scan_Action);
        openCameraIntent.putExtra("ScanHint", "请扫描 单据编号");
        openCameraIntent.putExtra("Searchkey", true);
        startActivityForResult(openCameraIntent, 0);
    }

    private void onResetFilterClick(View v) {
	    resetFilterFields();
    }

    /**
     * Keeps the two status filters consistent. Audit value "3" is dropped when only orders that
     * are not closed are shown, and the picker is told through hasSelectShowClosedButton whether
     * to offer it.
     */
    private void onWriteBackStateClick(SearchDropDownView write_back_search, View v1) {
        write_back_search.onClick(v1);
        SearchDropDownView audit_state = (SearchDropDownView)menuView.findViewById(R.id.audit_state);
        Intent paramIntent = new Intent();
        if(write_back_search.getText().equals("0")){
            if(audit_state.getSelectValue().equals("3")){
                audit_state.setText("");
            }
            paramIntent.putExtra("hasSelectShowClosedButton", false);
            audit_state.setExtraIntent(paramIntent);
        }else{
            paramIntent.putExtra("hasSelectShowClosedButton", true);
            audit_state.setExtraIntent(paramIntent);
        }
    }

    /**
     * Checks run in a fixed order: more than 50 selected, none selected, no warehouses loaded, no
     * accounts loaded, then the branch rules. The first check that fails shows its toast and
     * stops.
     */
    private void onTurnSaleClick(View v) {
        if(selectedSaleOrderIds.size() > 50) {
            if(batchOperateType.equals("1"))
                AndroidUtil.showToast(getResources().getString(R.string.turnsale_data_larger));
            else
                AndroidUtil.showToast(getResources().getString(R.string.close_data_larger));
            return;
        }

        if(selectedSaleOrderIds.size()<=0){
            AndroidUtil.showToast(getResources().getString(R.string.select_bill));
            return;
        }
        //验证是否存在仓库
        if(warehouseList == null || warehouseList.length() <= 0){
            AndroidUtil.showToast(getString(R.string.no_warehouse_select));
            return;
        }
        // With no accounts, a WeChat or Alipay setup gets a dialog instead of a plain toast.
        // Otherwise the next check shows the no-account toast.
        if(accountList == null || accountList.length() <= 0){
            //没有账户时，若开通了微信或支付宝支付，提示去新增账户
            if(UserLoginInfo.getInstances().getOpenWXPay() || UserLoginInfo.getInstances().getOpenAliPay()){
                NoAccountSelectDialog alertDialog = new NoAccountSelectDialog(this);
                alertDialog.show();
                return;
            }
        }
        //验证是否存在账户
        if(accountList == null || accountList.length() <= 0){
            AndroidUtil.showToast(getResources().getString(R.string.no_account_select));
            return;
        }

        // Only turn-to-sale needs warehouse and account choices. Batch close goes straight to
        // executeBatchOperate.
        if(batchOperateType.equals("1"))
        {
            //分店只能同时操作一个分店的数据 这里需要验证用户选择的单据是否属于同一分店
            if(BusiUtil.getProductType() == 1 && selectedBranchIds.size() > 1)
            {
                AndroidUtil.showToast(getResources().getString(R.string.only_one_branch));
                return;
            }else{
                // Keeps the last id the iterator yields. For product type 1 the check above
                // guarantees at most one. An empty set falls back to the user's own branch.
                Iterator<String> iterator = selectedBranchIds.iterator();
                //获取单据中的分店编号，仅一个分店时有效
                while (iterator.hasNext()) {
                    selectedBranchId = iterator.next();
                }

                if(StringUtil.isStringEmpty(selectedBranchId))
                    selectedBranchId = UserLoginInfo.getInstances().getBranchId();
            }
            //所选单据都有仓库且不是分店版时，直接选择结算账户
            if(noWarehouseSaleIds.size() <= 0 && BusiUtil.getProductType() != 1)
            {
                showBatchAccountDialog();
            }
            else if(BusiUtil.getProductType() == 1)
            {
                // Starts from empty defaults so that values from a previous branch are not carried
                // into this one.
                JSONArray warehouseItems = new JSONArray();
                try {
                    warehouseNameDefault = "";
                    selectedWarehouseId = "";
                    accountName = "";
                    selectedAccountId = "";
                    warehouseId = "";
                    accountId = "";

                    // Branch ids are compared lower-cased, matching how selectedBranchIds stores
                    // them.
                    for (int i = 0; i < warehouseList.length(); i++) {
                        if (warehouseList.getJSONObject(i).getString("BranchId").
                                toLowerCase().equals(selectedBranchId.toLowerCase())) {
                            warehouseItems.put(warehouseList.getJSONObject(i));
                        }
                    }

                    // Uses the same default rule as the warehouse reply in handle, applied to this
                    // branch's warehouses. For example, [A default but locked, B default and
                    // unlocked] yields B, and a single locked warehouse falls into the loop and
                    // yields nothing.
                    if (warehouseItems.length() != 1 || !warehouseItems.getJSONObject(0).getString("IsLocked").equals("0")) {
                        for (int i = 0; i < warehouseItems.length(); i++) {
                            // 取默认且未锁定的仓库
                            if (warehouseItems.getJSONObject(i).getString("DefaultOption").equals("1") && warehouseItems.getJSONObject(i).getString("IsLocked").equals("0")) {
                                warehouseNameDefault = warehouseItems.getJSONObject(i).getString("WarehouseName");
                                warehouseId = warehouseItems.getJSONObject(i).getString("WarehouseId");
                                break;
                            }
                        }
                    } else { // 只有一个未锁定的仓库时直接选中
                        warehouseNameDefault = warehouseItems.getJSONObject(0).getString("WarehouseName");
                        warehouseId = warehouseItems.getJSONObject(0).getString("WarehouseId");
                    }

                    JSONArray accountItems = new JSONArray();
                    for (int i = 0; i < accountList.length(); i++) {
                        if (accountList.getJSONObject(i).getString("BranchId").
                                toLowerCase().equals(selectedBranchId.toLowerCase())) {
                            accountItems.put(accountList.getJSONObject(i));
                        }
                    }

                    // A single account is taken as is. Otherwise the first with DefaultOption "1"
                    // is used, and accountId stays empty if none is marked.
                    if (accountItems.length() != 1) {
                        for (int i = 0; i < accountItems.length(); i++) {
                            // 取默认账户
                            if (accountItems.getJSONObject(i).getString("DefaultOption").equals("1")) {
                                accountName = accountItems.getJSONObject(i).getString("AccountName");
                                accountId = accountItems.getJSONObject(i).getString("AccountId");
                                break;
                            }
                        }
                    } else {
                        accountName = accountItems.getJSONObject(0).getString("AccountName");
                        accountId = accountItems.getJSONObject(0).getString("AccountId");
                    }

                    // The defaults are copied into the selection fields before the empty checks,
                    // so a return for no warehouse or account still leaves them set.
                    this.selectedWarehouseId = this.warehouseId;
                    this.selectedAccountId = this.accountId;
                    if (warehouseItems.length() <= 0) {
                        AndroidUtil.showToast(getResources().getString(R.string.no_warehouse_select));
                        return;
                    }
                    //验证是否存在账户
                    if (accountItems.length() <= 0) {
                        AndroidUtil.showToast(getResources().getString(R.string.no_account_select));
                        return;
                    }
                    showBatchTurnSaleDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                showBatchTurnSaleDialog();
            }
        }else{
            executeBatchOperate();
        }
    }

    /**
     * Mode 2 of the shared dialog is the warehouse step, and it is given the count of orders
     * without a warehouse.
     */
    private void showBatchTurnSaleDialog() {
        batchDialog = BatchTurnSaleSelectAccountDialog.createDialog(SaleOrderList.this);
        batchDialog.initAllViews(2, noWarehouseSaleIds.size());

        // When every selected order lacks a warehouse, the cancel button and tip change, because
        // skipping them would leave nothing to process.
        if(noWarehouseSaleIds.size() == selectedSaleOrderIds.size()){
            ((Button)batchDialog.findViewById(R.id.btn_cancel)).setText("取消");
            ((TextView)batchDialog.findViewById(R.id.tip)).setText(getResources().getString(R.string.select_one_warehouse));
        }

        // The warehouse picker reuses the dialog's R.id.account drop-down, and
        // onWarehouseDoneClick reads the chosen warehouse back from that same view.
        if(StringUtil.isStringNotEmpty(accountId))
            ((DropDownView)batchDialog.findViewById(R.id.account)).setText(warehouseId, warehouseNameDefault);
        else
            ((DropDownView)batchDialog.findViewById(R.id.account)).setText(selectedWarehouseId, warehouseNameDefault);
        batchDialog.show();
        batchDialog.findViewById(R.id.account).setOnClickListener(v->onDialogAccountClick(v));
        batchDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> onWarehouseCancelClick(v));
        batchDialog.findViewById(R.id.btn_done).setOnClickListener(v -> onWarehouseDoneClick(v));
    }

    /**
     * Opens the warehouse picker limited to the selected branch. The choice returns under request
     * code 12.
     */
    private void onDialogAccountClick(View v) {
        Intent paramIntent = new Intent();
        paramIntent.putExtra("SelectedId", selectedWarehouseId);
        paramIntent.putExtra("ActionType", "1");
        paramIntent.putExtra("isMultiWarehouse", "1");
        paramIntent.putExtra("BranchId", selectedBranchId);
        paramIntent.putExtra("IsToast", true);
        paramIntent.putExtra("ClassType", WiseActions.SaleAdd_Action);
        paramIntent.setAction(WiseActions.CommonHasHeadSelect_Action);
        startActivityForResult(paramIntent, 12);
    }

    /**
     * Cancelling the warehouse step removes the orders without a warehouse from the selection. For
     * example, 5 selected with 2 lacking a warehouse continue with 3. If none remain, the
     * selection is cleared and the list reloaded.
     */
    private void onWarehouseCancelClick(View v) {
        Iterator<String> it = noWarehouseSaleIds.iterator();
        while (it.hasNext()) {
            selectedSaleOrderIds.remove(it.next());
        }

        if(selectedSaleOrderIds.size() == 0){
            batchDialog.dismiss();
            selectedWarehouseId = "";
            clearSelection();
            reLoad();
        }else{
            batchDialog.dismiss();
            showBatchAccountDialog();
        }
    }

    /**
     * An empty choice keeps the dialog open with a toast. Otherwise the flow moves on to the
     * account step.
     */
    private void onWarehouseDoneClick(View v) {
        selectedWarehouseId = ((DropDownView) batchDialog.findViewById(R.id.account)).getSelectValue();
        if (StringUtil.isStringEmpty(selectedWarehouseId)) {
            AndroidUtil.showToast(getResources().getString(R.string.select_warehouse));
            return;
        }
        batchDialog.dismiss();
        showBatchAccountDialog();
    }

    /**
     * Resets the selection sets, the joined id text and the chosen warehouse and account ids, and
     * sets the select-all label back. Names and settleType are kept.
     */
    private void clearSelection() {
        selectedSaleOrderIds.clear();
        noWarehouseSaleIds.clear();
        selectedSaleIdsText = "";
        selectedWarehouseId = "";
        selectedAccountId = "";
        selectedBranchIds.clear();
        ((TextView)findViewById(R.id.btn_all)).setText("全选");
    }

     /**
      * Mode 1 of the shared dialog is the account step. Settlement type defaults to "1" (batch
      * collection) each time the dialog opens, and a picker result can change it under request
      * code 48.
      */
     private void showBatchAccountDialog() {
         batchDialog = BatchTurnSaleSelectAccountDialog.createDialog(SaleOrderList.this);
         batchDialog.show();
         settleType="1";
        batchDialog.initAllViews(1,0);
        if(StringUtil.isStringNotEmpty(accountId))
            ((DropDownView)batchDialog.findViewById(R.id.account)).setText(accountId, accountName);
        else
            ((DropDownView)batchDialog.findViewById(R.id.account)).setText(selectedAccountId, accountName);

        ((DropDownView)batchDialog.findViewById(R.id.accountType)).setText(settleType, "批量收款结算");
        batchDialog.findViewById(R.id.account).setOnClickListener(v -> onSettleAccountClick(v));
        batchDialog.findViewById(R.id.accountType).setOnClickListener(v -> onSettleTypeClick(v));
        batchDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> onDialogCancelClick(v));
        batchDialog.findViewById(R.id.btn_done).setOnClickListener(v -> onDialogDoneClick(v));
     }

    /**
     * The account picker is limited to the selected branch and returns under request code 11.
     * IsPayEndDate is true only when payEndState is 3.
     */
    private void onSettleAccountClick(View v6) {
        Intent paramIntent = new Intent();
        paramIntent.putExtra("SelectedId", selectedAccountId);
        paramIntent.putExtra("SelectType", "1");
        paramIntent.putExtra("BranchId",selectedBranchId);
        paramIntent.putExtra("ActionType", "2");
        paramIntent.putExtra("IsPayEndDate", payEndState == 3);
        paramIntent.putExtra("ShowPayAccount", false);
        paramIntent.putExtra("ClassType", WiseActions.SaleAdd_Action);
        paramIntent.setAction(WiseActions.CommonHasHeadSelect_Action);
        startActivityForResult(paramIntent, 11);
    }

    /**
     * Offers the two settlement codes "0" and "1" with the current one preselected. The result
     * returns under request code 48 as Type and TypeStr.
     */
    private void onSettleTypeClick(View v) {
        JSONArray type = new JSONArray();
        type.put(CommonAssignSelectActivity.buildJSONObjectForLaunch("0", "欠款结算"));
        type.put(CommonAssignSelectActivity.buildJSONObjectForLaunch("1", "批量收款结算"));
        CommonAssignSelectActivity.launchActivityForResult(this, 48,
                "选择结算方式", type, settleType);
    }

    /**
     * Cancelling the account step abandons the whole batch: the selection is cleared and the list
     * reloaded.
     */
    private void onDialogCancelClick(View v3) {
	    batchDialog.dismiss();
        clearSelection();
        reLoad();
    }

    /**
     * Both values are read back from the dialog views, not from the fields, so whatever the
     * drop-downs currently show is what gets sent.
     */
    private void onDialogDoneClick(View v2) {
	    settleType = ((DropDownView)batchDialog.findViewById(R.id.accountType)).getSelectValue();
        selectedAccountId = ((DropDownView)batchDialog.findViewById(R.id.account)).getSelectValue();

        if (StringUtil.isStringEmpty(settleType)) {
            AndroidUtil.showToast(getResources().getString(R.string.select_account_type));
            return;
        }

        if (StringUtil.isStringEmpty(selectedAccountId)) {
            AndroidUtil.showToast(getResources().getString(R.string.select_account));
            return;
        }
        batchDialog.dismiss();
        executeBatchOperate();
    }

    /**
     * Joins the selected ids with commas and trims the last comma. For example, {a, b} gives
     * "a,b,", which becomes "a,b".
     */
    private void executeBatchOperate() {
        Iterator<String> it = selectedSaleOrderIds.iterator();
         while (it.hasNext()) {
             selectedSaleIdsText += it.next() + ",";
         }

         if(selectedSaleIdsText.length() > 0){
             selectedSaleIdsText = selectedSaleIdsText.substring(0,selectedSaleIdsText.length()-1);
         }
        // The progress dialog is shown before the request. handle dismisses it and cancels the
        // timer on success and on failure of either batch action.
        createProgressDialog();
        progressDialog.show();
        // Ticks every 500 ms starting at once, adding 10 each time and stopping at 80. The eighth
        // tick, at 3.5 s, reaches 80 and it stays there until the result arrives.
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
                public void run() {
                    progressValue+=10;
                    // 操作完成前进度最多到80
                    if (progressValue >= 80)
                        progressValue = 80;
                    progressBar.setProgress(progressValue);
                    }
                }, 0, 500);
        // The reply arrives as ACT_SaleOder_BatchOperate, which triggers getBatchState. Its own
        // reply, ACT_SaleOrder_GetBatchOperate, reports per-order errors.
        try {
            saleOrderBusiness.batchOperateSaleOrder(batchOperateType, selectedSaleIdsText,selectedBranchId, selectedWarehouseId, selectedAccountId, settleType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so only the batch result handling can close it. The bar
     * starts from the current progressValue out of 100.
     */
    private void createProgressDialog() {
        LayoutInflater inflate = getLayoutInflater();
        View view = inflate.inflate(R.layout.batch_out_dialog, null);
        progressBar = (ProgressBar)view.findViewById(R.id.synProgressBar);
        ((TextView)view.findViewById(R.id.alert_title)).setText(batchOperateType.equals("1") ? "正在批量转销售" : "正在批量关闭");
        progressDialog = new Dialog(SaleOrderList.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(view);
        progressBar.setProgress(progressValue);
        progressBar.setMax(100);
        progressDialog.setCancelable(false);
    }
	
	/**
	 * Restores the normal title bar, sort bar and status filters, then clears filters and the
	 * selection before reloading. Outside batch mode the same call closes the activity.
	 */
	private void exitBatchMode() {
        if (batchOperateType.equals("1") || batchOperateType.equals("2")) {
            titleBar.setBtnRightFirst(true);
            titleBar.setBtnRightThird(true);
            titleBar.setBtnRightSecond(false);
            findViewById(R.id.select_rank).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_btn).setVisibility(View.GONE);
            ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setVisibility(View.VISIBLE);//显示单据状态的筛选条件
            ((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setVisibility(View.VISIBLE);//显示单据审核状态的筛选条件
            isBatchMode = false;
            batchOperateType = "0";
            if (BusiUtil.getProductType() == 51)
                titleBar.setTitle("门店订单历史");
            else
                titleBar.setTitle("销售订单历史");
            resetFilterFields();
            clearSelection();
            reLoad();
        } else {
            finish();
        }
    }
	
	/**
	 * Exposes the batch mode code ("0", "1" or "2") to callers outside this class.
	 */
	public String getEditType(){
		return batchOperateType;
	}
	
	/**
	 * The page size is set before the first query, and saleOrderBusiness is created here, so query
	 * must not run before this method.
	 */
	private void loadInitialData() {
	    // 首次加载

        // 每页显示最小条数
        nowPageSize = APPConstants.PageMinSize;

        saleOrderBusiness = new SaleOrderBusiness(this);
        query();
    }

    /**
     * Clears every side-menu filter. The write-back filter goes back to "0" rather than empty, so
     * the default list excludes closed orders.
     */
    private void resetFilterFields() {
	    ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
        
        ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");

        ((SearchDropDownView)menuView.findViewById(R.id.deliver_startDate)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.deliver_endDate)).setText("");
        
        ((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");

        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
        ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.bill_type)).setText("");
        
        ((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setText("");
        
        ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
        
        ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setText("");

		((SearchDropDownView) menuView.findViewById(R.id.sddv_image_remark)).setText("");
    }
	
	/**
	 * The side-menu finish button runs a restricted query (queryType "2") with no keyword and
	 * drops any batch selection first.
	 */
	private View.OnClickListener finishClickListener = v -> {
		clearSelection();
		searchKeyword = "";
		queryType = "2";
		reLoad();
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The upload helper sees every result first, and the request codes below handle the rest.
        uploadImageUtil.onActivityResult(requestCode, resultCode, data);
		// Code 130 is the add page started from getSOBState. A result of 1 reloads the list to
		// show the new order.
		if(requestCode == 130 && resultCode == 1)
		{
			reLoad();
		}
		if(data!=null){
        	// Checked before the request code, so a 222 result from any screen is taken as a
        	// scanned barcode and searched.
        	if(resultCode == 222) {
        	String barcode = data.getStringExtra("Barcode");
            searchKeyView.setText(barcode);
            searchKeyword = searchKeyView.getText().toString();
        	reLoad();
			
			} else if (11 == requestCode && null != data) {
				// An empty picker result does not wipe an account that is already chosen. The same
				// rule applies to the warehouse under code 12.
				if(StringUtil.isStringEmpty(data.getStringExtra("Id")) && StringUtil.isStringNotEmpty(selectedAccountId)){
					return;
				}
				selectedAccountId = data.getStringExtra("Id");
				((DropDownView) batchDialog.findViewById(R.id.account)).setText(selectedAccountId, data.getStringExtra("Name"));
				selectedAccountName = data.getStringExtra("Name");
			} else if(12 == requestCode && null != data){
				if(StringUtil.isStringEmpty(data.getStringExtra("Id")) && StringUtil.isStringNotEmpty(selectedWarehouseId)){
					return;
				}
				selectedWarehouseId = data.getStringExtra("Id");
				((DropDownView) batchDialog.findViewById(R.id.account)).setText(selectedWarehouseId, data.getStringExtra("Name"));
				selectedWarehouseName = data.getStringExtra("Name");
			}else if(requestCode == 0){
	        		if (resultCode == RESULT_OK) {  
	                 String contents = data.getStringExtra("SCAN_RESULT");  
	                 searchKeyView.setText(contents);
	                 searchKeyword = searchKeyView.getText().toString();
	          	   	reLoad();
	                }
	        	} else if(10 == requestCode){
	        		if(data.hasExtra("Id")){
	        			((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
	        		}
	        	} else if(4 == requestCode){
	        		if(data.hasExtra("Id")){
	        			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
	        		}
	        	} else if(5 == requestCode){
	        		if(data.hasExtra("Id")){
	        			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
	        		}
	        	}
	    		else if(3 == requestCode){
	        		if(data.hasExtra("Id")){
	        			((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
	        		}
	        	}
				else if(48 == requestCode){
				if(data.hasExtra("Type")){
					((DropDownView) batchDialog.findViewById(R.id.accountType)).setText(data.getStringExtra("Type"), data.getStringExtra("TypeStr"));
					settleType = data.getStringExtra("Type");
				}
				}else if(103 == requestCode && data != null && data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.bill_type)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}else if(107 == requestCode && data != null && data.hasExtra("Id")){
					// Picking audit state "3" also switches the write-back filter to "1". This is
					// the reverse of the rule in onWriteBackStateClick.
					if(data.getStringExtra("Id").equals("3")){
						((SearchDropDownView)findViewById(R.id.write_back_search)).setText("1");
					}
					((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}else if(2 == requestCode){
	        		if(data.hasExtra("Id")){
	        			((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
	        			// A branch picked in the filter is also added to selectedBranchIds in
	        			// lower case.
	        			selectedBranchIds.add(data.getStringExtra("Id").toLowerCase());
	        		}
	        	} else if(50 == requestCode){
					if(data.hasExtra("Type")){
						((SearchDropDownView)menuView.findViewById(R.id.sddv_image_remark)).setText(data.getStringExtra("Type"),data.getStringExtra("TypeStr"));
					}
				}
        }
    }
	
	@Override
	public int getLayout() {
		return R.layout.sale_list_order;
	}
	
	/**
	 * 账套状态返回后，可以进行业务操作时打开新增销售订单页面
	 * @param businessData
	 * @throws JSONException
	 */
	public void getSOBState(BusinessData businessData) throws JSONException {
		// The state value is kept in progressValue before isCanDoBusi decides whether the add page
		// may open.
		progressValue = businessData.getData().getInt(BusinessData.PARAM_DATA);
		
		// The add page is started for a result under code 130, so its return can refresh this
		// list.
		if (isCanDoBusi()) {
			Intent intent = new Intent();
			intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
			startActivityForResult(intent, 130);
		}
	}
	
	/**
	 * Reads every filter from the side menu, works out the sort, applies the one-shot push filter,
	 * sends the list request, and then lets the base class continue its query.
	 */
	@Override
	public void query(){
		try {

            // The write-back filter value is passed in the request under the name pageindex;
            // curPageIndex is passed separately.
            String pageindex = ((SearchDropDownView) menuView
                    .findViewById(R.id.write_back_search)).getText();
            String strStartDate = ((SearchDropDownView) menuView
                    .findViewById(R.id.createStartDate)).getText();
            String strEndDate = ((SearchDropDownView) menuView
                    .findViewById(R.id.createEndDate)).getText();
            String strStartDate2 = ((SearchDropDownView) menuView
                    .findViewById(R.id.saleStartDate)).getText();
            String strEndDate2 = ((SearchDropDownView) menuView
                    .findViewById(R.id.saleEndDate)).getText();
            String createUserId = ((SearchDropDownView) menuView
                    .findViewById(R.id.create_user)).getSelectValue();
            String operateUserId = ((SearchDropDownView) menuView
                    .findViewById(R.id.operator_user)).getSelectValue();
            String remark = ((SearchRemarkEditText) menuView
                    .findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
            String relateId = ((SearchDropDownView) menuView
                    .findViewById(R.id.contacts_search)).getSelectValue();
            String billType = ((SearchDropDownView) menuView
                    .findViewById(R.id.bill_type)).getSelectValue();
            String stateType = ((SearchDropDownView) menuView
                    .findViewById(R.id.audit_state)).getSelectValue();
            String branchId = ((SearchDropDownView) menuView
                    .findViewById(R.id.branch)).getSelectValue();
            
            String warehouseId = ((SearchDropDownView) menuView
                    .findViewById(R.id.warehouse)).getSelectValue();
		    String hasImageRemark = ((SearchDropDownView) menuView
                    .findViewById(R.id.sddv_image_remark)).getSelectValue();
            
            String sortField = "";
            String sortType = ""; 
            // The first non-empty sort state wins in this order. With the default sortOrder
            // "desc", the list sorts by SaleDate descending until a different sort is chosen.
            if(StringUtil.isStringNotEmpty(sortOrder)){
            	sortField = "SaleDate";
            	sortType = sortOrder;
            }
            else if(StringUtil.isStringNotEmpty(saleNoSort)){
            	sortField = "SaleNo";
            	sortType = saleNoSort;
            }
            else if(StringUtil.isStringNotEmpty(clientNameSort)){
            	sortField = "ClientName";
            	sortType = clientNameSort;
            }
            else if(StringUtil.isStringNotEmpty(receAmtSort)){
            	sortField = "FAReceAmt";
            	sortType = receAmtSort;
            }
            
			//从推送进入时，首次查询限定为未审核的订单
			if(pendingUnauditedFilter)
			{
				// Forces the audit state to "0" with a restricted query and shows "未审核" in the
				// filter. The flag is cleared so later queries use the user's own filters.
				stateType = "0";
				queryType = "2";
				
				((SearchDropDownView)menuView
	                    .findViewById(R.id.audit_state)).setText("未审核");
				((SearchDropDownView)menuView
	                    .findViewById(R.id.audit_state)).setRelateId("0");
				
				pendingUnauditedFilter = false;
			}
			
			searchKeyword = searchKeyword.trim();
            String deliver_startDate = ((SearchDropDownView) menuView
                    .findViewById(R.id.deliver_startDate)).getText();
            String deliver_endDate = ((SearchDropDownView) menuView
                    .findViewById(R.id.deliver_endDate)).getText();
            // The argument order must match querySaleOrderList. Note that the page size comes from
            // the constant, not from nowPageSize.
            saleOrderBusiness.querySaleOrderList(billType, stateType, relateId, branchId,
                    queryType, remark, "1", pageindex,
                    searchKeyword.trim(), strStartDate, strEndDate,
                    strStartDate2, strEndDate2, createUserId, operateUserId, "0",
                    curPageIndex, APPConstants.PageMinSize,
                    deliver_startDate, deliver_endDate,warehouseId,sortField,sortType, SaleType, isBatchMode, hasImageRemark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		// The base query runs even if building the request threw a JSONException.
		super.query();
	}
	
	/**
	 * Central reply dispatcher. Successful replies are routed by action name; failures reset the
	 * search and SOB flags and show the server message, with special handling for timeouts and
	 * batch actions.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if(result instanceof BusinessData){
				BusinessData businessData = (BusinessData)result;
				
				if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// When sorting by date, rows are added with the sale-date key, which the base
					// addData uses for grouping. Other sorts pass an empty key.
					if ("ACT_SaleOrder_QuerySaleOrderList".equals(businessData.getActionName())) {
						if(StringUtil.isStringNotEmpty(sortOrder)){
		            		addData(businessData, SaleOrderListDataAdapter.PARAM_StrSaleDate);
		            	}
		            	else{
		            		addData(businessData, "");
		            	}
						
						// Moving focus to a hidden view pulls it off the search box after results
						// arrive.
						findViewById(R.id.request_focus).requestFocus();

						//查询成功后隐藏侧边栏
                        if(slidingMenu.isMenuShowing())
                        	slidingMenu.toggle();
                        
                        isSearching = false;
					} else if ("ACT_WareHouse_QueryWareHouseDropDownList".equals(businessData.getActionName())) {
					    // Picks the default warehouse: a single unlocked warehouse, otherwise the
					    // first that is both default and unlocked. It stays at the previous value
					    // if none matches.
					    warehouseList = businessData.getData().getJSONArray("Data");
                        if(warehouseList.length()==1&&warehouseList.getJSONObject(0).getString("IsLocked").equals("0")) {//只有一个未锁定的仓库时直接选中
                            warehouseNameDefault = warehouseList.getJSONObject(0).getString("WarehouseName");
                            warehouseId = warehouseList.getJSONObject(0).getString("WarehouseId");
                        } else {
                            // 取默认且未锁定的仓库
                            for (int i = 0; i < warehouseList.length(); i++) {
                                if (warehouseList.getJSONObject(i).getString("DefaultOption").equals("1")&& warehouseList.getJSONObject(i).getString("IsLocked").equals("0")) {
                                    warehouseNameDefault = warehouseList.getJSONObject(i).getString("WarehouseName");
                                    warehouseId = warehouseList.getJSONObject(i).getString("WarehouseId");
                                    break;
                                }
                            }
                        }
                        this.selectedWarehouseId = this.warehouseId;
					} else if ("LoadBusiness.AccountLis".equals(businessData.getActionName())) {
					    // Same default rule for accounts but without a lock check. A single
					    // account is taken; otherwise the first with DefaultOption "1".
					    accountList = businessData.getData().getJSONArray("Data");
                        if(accountList.length()!=1) {
                            for (int i = 0; i < accountList.length(); i++) {
                                if (accountList.getJSONObject(i).getString("DefaultOption").equals("1")) {
                                    accountName = accountList.getJSONObject(i).getString("AccountName");
                                    accountId = accountList.getJSONObject(i).getString("AccountId");
                                    break;
                                }
                            }
                        } else {
                            accountName = accountList.getJSONObject(0).getString("AccountName");
                            accountId = accountList.getJSONObject(0).getString("AccountId");
                        }
                        this.selectedAccountId = this.accountId;
					} else if ("ACT_SaleOder_BatchOperate".equals(businessData.getActionName())) {
                        // The batch request only starts the job, so its outcome is fetched with a
                        // second call.
                        saleOrderBusiness.getBatchState();
                    } else if ("ACT_SaleOrder_GetBatchOperate".equals(businessData.getActionName())) {
                        // A missing ErrorList counts as no errors. When All is "1" every order
                        // failed and only the first reason is shown. Otherwise the success alert
                        // lists each failed OrderNo on its own line.
                        JSONObject data = businessData.getData().getJSONObject("Data");
                        JSONArray errorData = new JSONArray();
                        if(data.has("ErrorList"))
                            errorData = data.getJSONArray("ErrorList");

                        if (errorData.length() > 0) {
                            if(data.getString("All").equals("1"))
                            {
                                alert(errorData.getJSONObject(0).getString("Reason"));
                            }else{
                                //部分错误
                                String errorMsg = "";
                                for (int i = 0; i < errorData.length(); i++) {
                                    errorMsg += errorData.getJSONObject(i).getString("OrderNo") + "\n";
                                }

                                if (batchOperateType.equals("1"))
                                    alert("批量转销售成功，以下单据不允许转销售操作\n" + errorMsg);
                                else
                                    alert("批量关闭成功，以下单据不允许关闭操作\n" + errorMsg);
                            }
                        } else{
                            AndroidUtil.showToast(batchOperateType.equals("1") ? "批量转销售成功" : "批量关闭成功");
                        }
                        ((TextView)findViewById(R.id.btn_all)).setText("全选");
                        // The selection is cleared and the progress UI closed before reloading, so
                        // the list comes back without checked rows.
                        clearSelection();
                        progressDialog.dismiss();
                        progressTimer.cancel();
                        reLoad();
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())) {
                        // Only a SOB reply requested by the add button opens the add page. Other
                        // replies just store the state in progressValue.
                        if(pendingSobCheck)
                        {
                            getSOBState(businessData);
                            pendingSobCheck = false;
                        }else{
                            progressValue = businessData.getData().getInt(BusinessData.PARAM_DATA);
                        }
                    } else if ("ACT_SaleOrder_WriteBackSaleOrder".equals(businessData.getActionName())) {
						final String message = businessData.getData().getString(BusinessData.RP_Message);
						final String finalMessage;
						// For product type 51, the server message is reworded from sale order to
						// store order before it is shown.
						if(BusiUtil.getProductType()==51) {
							finalMessage = message.replace("销售订单","门店订单");
						}else{
							finalMessage = message;
						}
						AndroidUtil.showToastMessage(this, finalMessage, Toast.LENGTH_LONG);
						reLoad();
					} 
				} else {
					// Both flags are reset on any failure, so a failed reply does not leave search
					// blocked or a stale add request pending.
					pendingSobCheck = false;
					isSearching = false;
					// A list query timeout offers a retry. Cancelling does nothing.
					if("ACT_SaleOrder_QuerySaleOrderList".equals(businessData.getActionName()) && BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip),"确定","取消", (dialog, which)-> onTimeOutRetry(dialog, which),(dialog, which)-> onNoopClick(dialog, which));
					}
					else if("ACT_SaleOder_BatchOperate".equals(businessData.getActionName())
							|| "ACT_SaleOrder_GetBatchOperate".equals(businessData.getActionName())){
					    // A failed batch action must close the progress dialog and stop the timer,
					    // because the dialog cannot be cancelled by the user.
					    progressDialog.dismiss();
                        progressTimer.cancel();
                        clearSelection();
                        sendMessageToActivity(businessData.getData().getString(
                                BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }else {
						sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * The retry shows the list view again in place of the empty view before refreshing.
     */
    private void onTimeOutRetry(DialogInterface dialog, int which) {
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    /**
     * Each call builds a fresh adapter over the shared listData.
     */
    @Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new SaleOrderListDataAdapter(this, listData);
	}

	/**
	 * Registers the field keys for list rows. Other methods here read rows through the same
	 * adapter constants, such as SaleId, WriteBack, BillState and SaleDetails.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleNo);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleId);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_ClientName);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_ClientLink);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_ClientId);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrDiscountAmt);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrDiscountRate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrSaleDate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleDate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrCreateDate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrReceAmt);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleUserName);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrSaleAmt);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_WriteBack);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_BillState);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrProductName);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_FAReceAmt);
        listItemKey.add(SaleOrderListDataAdapter.PARAM_AuditState);
        listItemKey.add(SaleOrderListDataAdapter.PARAM_NoTurnCount);
        listItemKey.add(SaleModifyDataAdapter.PARAM_IsDecimal);
        listItemKey.add(BusinessData.PARAM_UserName);
        listItemKey.add("CreateDate");
        listItemKey.add(SaleModifyDataAdapter.PARAM_BusiUserId);
        listItemKey.add(SaleModifyDataAdapter.PARAM_CreateUserId);
        listItemKey.add(SaleOrderListDataAdapter.PARAM_WAREHOUSEID);
        listItemKey.add(SaleOrderListDataAdapter.PARAM_SALEDETAILS);
        listItemKey.add(SaleOrderListDataAdapter.PARAM_BRANCHID);

        listItemKey.add(SaleOrderListDataAdapter.PARAM_BUSIFILEPATH);

    }

	/**
	 * Clicks are ignored while refreshing and for positions past the data, such as a footer row.
	 * Only normal mode opens details; in batch modes a tap does nothing here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int id, long position) {
		if (getIsRefreshing())
			return;
		
		if(id >= listData.size())
			return;
		// Rows without a SaleId are not orders and are skipped.
		if(batchOperateType.equals("0"))
        {
            if (listData.get(id).containsKey(SaleOrderListDataAdapter.PARAM_SaleId)) {
                Object nnoticeid = listData.get(id).get(
                        SaleOrderListDataAdapter.PARAM_SaleId);

                Intent intent = new Intent();
                intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
                if (SaleType == 2) {
                    intent.putExtra("SaleType", 2);
                }

                intent.putExtra(SaleOrderListDataAdapter.PARAM_SaleId,
                        nnoticeid.toString());
                intent.putExtra(SaleOrderListDataAdapter.PARAM_WriteBack, listData.get(id).get(SaleOrderListDataAdapter.PARAM_WriteBack).toString());
                intent.putExtra(SaleOrderListDataAdapter.PARAM_SaleNo, listData.get(id).get(SaleOrderListDataAdapter.PARAM_SaleNo).toString());
                
                startActivity(intent);
            }
        }
	}
	
	/**
	 * Returns the live set rather than a copy, so changes made by the caller alter the batch
	 * selection directly.
	 */
	public Set<String> getAlreadySelectSaleOrderSet(){
        return selectedSaleOrderIds;
    }
	
	public Set<String> getNoWarehouseSet(){
        return noWarehouseSaleIds;
    }

    public Set<String> getBranchIdSet(){
        return selectedBranchIds;
    }

	
	/**
	 * Callers are expected to pass lower-cased ids to match the other entries. The counter and
	 * button colour refresh each time.
	 */
	public void addSaleOrder(String item){
        selectedSaleOrderIds.add(item);
        refreshSelectionCount();
    }
    
    public void removeSaleOrder(String item){
        selectedSaleOrderIds.remove(item);
        refreshSelectionCount();
    }
    
    /**
     * The bottom button turns red once at least one order is selected and greys out at zero. The
     * counter shows the set size.
     */
    private void refreshSelectionCount(){
        TextView btnCount = ((TextView)findViewById(R.id.btn_count));
        TextView btnTrunSale = ((TextView)findViewById(R.id.btn_turnSale));
        if(selectedSaleOrderIds.size() > 0)
        	btnTrunSale.setTextColor(getResources().getColor(R.color.red_lq));
        else
        	btnTrunSale.setTextColor(getResources().getColor(R.color.about_value));
        btnCount.setText("共" + selectedSaleOrderIds.size() + "单");
    }
	
	/**
	 * Long clicks are consumed (true) even when ignored, so no normal click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int id, long position) {
		if (getIsRefreshing())
			return true;
		
		if(id >= listData.size())
			return true;

        Map<String, Object> item = listData.get(id);

        // 单据的文件路径
		String busiFilePath = BusiUtil.getValueFromMap(item, "BusiFilePath");
		// 单据的关闭状态
		String strWriteBack = String.valueOf(item.get("WriteBack"));
		// The image pad is offered only for orders without an attached file, outside product type
		// 2, and when canWriteBack accepts the WriteBack value. The pad can then fall back to the
		// close flow through the callback.
		if (StringUtil.isStringEmpty(busiFilePath) && BusiUtil.getProductType() != 2 && canWriteBack(strWriteBack)) {
			BusiInfo busiInfo = new BusiInfo(BusiUtil.getValueFromMap(item, "SaleId"),
					BusiUtil.getValueFromMap(item, "SaleNo"),
					BusiUtil.getValueFromMap(item, "CreateUserId"),
					BusiUtil.getValueFromMap(item, "BranchId"));
			uploadImageUtil.setBusiInfo(busiInfo);
			uploadImageUtil.setOnWriteBackCallBack(this::checkWriteBackPermission);
			uploadImageUtil.showContextPad(item, 1, id);
		} else {
			checkWriteBackPermission(item);
		}
        return true;
	}

	/**
	 * Checks run in a fixed order: batch mode, permission on the menu and on another user's order,
	 * isCanDoBusi, already closed, editability. Then it asks for confirmation. It returns false in
	 * batch mode and for a read-only account set, and true otherwise.
	 */
	private boolean checkWriteBackPermission(Map<String, Object> item) {
        if (batchOperateType.equals("1") || batchOperateType.equals("2"))
            return false;
        
        if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPermForCloseOrder(BusiUtil.getValueFromMap(item, "CreateUserId"), BusiUtil.getValueFromMap(item, "BusiUserId")))
        {
    		AndroidUtil.showToastMessage(this ,"您没有" + "关闭" + "该单据的权限" , Toast.LENGTH_SHORT);
    		return true;
    	}
        
        if(!isCanDoBusi())
        	return true;
		
        // An order counts as closed when WriteBack is "1" or BillState is "2". Such orders only
        // get the closed toast.
        if (!(item.get(SaleOrderListDataAdapter.PARAM_WriteBack).toString().equals("1") || item.get(SaleOrderListDataAdapter.PARAM_BillState).toString().equals("2"))) {
        	if(!LoginActivity.IsCanEditData){
                AndroidUtil.showToastMessage(this,
                        getResources().getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
                return false;
            }
            
        	// BillState "1" gets the confirmation text about turning to sale. Both confirmations
        	// send the same write-back request.
        	if (item.get(SaleOrderListDataAdapter.PARAM_BillState).toString().equals("1")) {
        		confirm(getResources().getString(R.string.close_tip_turnsale), (dialog, which) -> onWriteBackConfirm(item, dialog, which));
        	} else {
        		confirm(getResources().getString(R.string.sure_close_tip), (dialog, which) -> onCloseConfirm(item, dialog, which));
        		
        	}
        } else {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.closed_tip), Toast.LENGTH_LONG);
        }
        return true;
    }

    /**
     * The reply comes back as ACT_SaleOrder_WriteBackSaleOrder, which shows the message and
     * reloads.
     */
    private void onWriteBackConfirm(Map item, DialogInterface dialog, int which) {
        try {
            String saleId = String.valueOf(item.get(SaleOrderListDataAdapter.PARAM_SaleId));
            saleOrderBusiness.writeBackSaleOrder(saleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onCloseConfirm(Map item, DialogInterface dialog, int mwhich) {
        try {
            String saleId = String.valueOf(item.get(SaleOrderListDataAdapter.PARAM_SaleId));
            saleOrderBusiness.writeBackSaleOrder(saleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Back closes an open side menu first, then leaves batch mode, and only then falls through to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu != null
                && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK
                && (batchOperateType.equals("1") || batchOperateType.equals("2"))) {
            exitBatchMode();
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used as the cancel action of the timeout dialog, so cancelling just closes it.
	 */
	private static void onNoopClick(DialogInterface dialog, int which) {
    }

	/**
	 * True here means the list is empty: the list is hidden and the empty view shown. The
	 * empty-view background differs between normal and batch modes.
	 */
	@Override
	public void setNoData(boolean hasData){
		if(hasData){
			if (! batchOperateType.equals("0")) {
                llNoDataRoot.setBackground(getResources().getDrawable(R.drawable.no_data_img));
            }
            else {
                llNoDataRoot.setBackground(getResources().getDrawable(R.drawable.no_data_img_left));
                
            }
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
			
			if(showNoDataToast)
            {
            	AndroidUtil.showToast(getResources().getString(R.string.no_data_tip));
            	showNoDataToast = false;
            }
		}else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Registers the shake listener only while visible. isRunReloadOnce triggers a single reload
	 * and is then cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if(sensorManager != null)
        	sensorManager.registerListener(sensorEventListener,
			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			SensorManager.SENSOR_DELAY_NORMAL);
		if(isRunReloadOnce)
		{
			reLoad();
			isRunReloadOnce = false;
		}
        initOfflineView();
	}
	
	/**
	 * Unregisters the shake listener to match the registration in onResume.
	 */
	@Override
	protected void onStop() {
        super.onStop();
        if(sensorManager != null)
        	sensorManager.unregisterListener(sensorEventListener);
    }
	
	/**
	 * Opens the help page with this list's module id. It is triggered by the shake handler.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_List);
        startActivity(intent);
	}
	
	/**
	 * Writes photoBitmap as a JPEG at quality 70 into the photo cache folder under the MD5 of the
	 * URL plus its extension. An existing file is replaced. It returns false only when creating,
	 * opening, flushing or closing the file throws.
	 */
	private boolean saveBitmapToCache(String url) {
		File file;
		FileOutputStream fos;
    	
		String fileName;
		try {
			// A URL without a dot makes substring throw, and the name falls back to empty.
			fileName = MD5.md5(url) + url.substring(url.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
			fileName = "";
		}
			
		file = new File(getProductPhotoCachePath());
		try{
			if(!file.exists())
				file.mkdirs();
		}catch(Exception e){
			e.printStackTrace();
		}

		// The old file is deleted first, so createNewFile normally returns true. If it returns
		// false, nothing is written and the method still returns true.
		file = new File(getProductPhotoCachePath() + fileName);
		if(file.exists())
			file.delete();
		boolean created;
		try {
			created = file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if(created){
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false; 
			} 

			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets every non-null loaded image on its view. When waitingForImage is set, the first such
	 * image is also cached, and the flag is cleared so later images are not.
	 */
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		if(imageDrawable != null){
			// Requires photoBitmap to be set before saveBitmapToCache runs, which is why the
			// bitmap conversion comes first.
			if(waitingForImage){
				waitingForImage = false;
				
				photoBitmap = AndroidUtil.drawableToBitamp(imageDrawable);
				saveBitmapToCache(this.imageUrl);
			}
			imageView.setImageDrawable(imageDrawable);
		}
	}

}
