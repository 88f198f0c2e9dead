/*
 * Shows a paged, filterable product list and runs per-product actions: pinning, shelving,
 * enabling, deleting, promotion sharing and label printing. Search text, scans, sort choices,
 * sliding-menu filters and picker results set static SearchKey and the sort and filter fields;
 * reLoad and query then send a paged request, and handle routes each server reply by its action
 * name. Label printing runs in steps: a stock-detail query, a copy-count dialog, then
 * prepareAndPrintLabel. That method sends the model to a Bluetooth screen, prints through
 * IDzPrinter for a device named with B11, or connects a PrinterInstance on a worker thread and
 * starts LabelPrintService. Shaking the device opens a help page.
 */
package com.obbedor.wise.seller.activity.basedata;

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
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.service.LabelPrintService;
import com.obbedor.app.core.views.ConfirmLabelPrintDialog;
import com.obbedor.app.core.views.NumberAddMinusInputView;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.BluetoothActivity;
import com.obbedor.wise.seller.activity.print.JCPrinter;
import com.obbedor.wise.seller.activity.print.LabelPrintSettingActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.labelprint.LabelPrint60;
import com.obbedor.wise.seller.labelprint.LabelPrintConfirmActivity;
import com.obbedor.wise.seller.labelprint.LabelPrintModel;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.product.OrderShareProduct9ImagesToWeCommentActivity;
import com.obbedor.wise.seller.order.product.OrderShareProductImagesToWeCommentActivity;
import com.obbedor.wise.seller.order.product.OrderShareProductWithWatermarkToWeCommentActivity;
import com.obbedor.wise.seller.views.ContentPad;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many members used below come from BaseListActivity or its parents and are not declared here:
 * listData, listView, adapter, curPageIndex, nowPageSize, slidingMenu, isSearching,
 * reloadAtCurPage, mPullDownView, llNoDataRoot, suffix, MoneyDecimalDigits, sensorManager and the
 * account-set state read by the delete flow.
 */
public class MerchandiseListActivity extends BaseListActivity{

    /**
     * Static, so the search text belongs to the class rather than to one screen instance. The
     * clear actions, the class-picker buttons and onDestroy reset it to empty, and query trims it
     * before sending, so surrounding spaces never reach the server.
     */
    public static String SearchKey = "";
    private final int pageLimit = 1000;
    public EditText et_key;//搜索key
    /**
     * Stays hidden, because it is set to GONE right after lookup. Only the result of request 105
     * writes text into it, while classId is what query actually sends.
     */
    private SearchDropDownView classSearchView; //使用商品分类时，保存分类下拉框对象

    /**
     * Set from the class picker result (request 1, which also reloads, or request 105) and sent
     * with every query. The sliding-menu clear button resets it to empty together with the class
     * dropdown.
     */
    private String classId = ""; //保存分类搜索Id
    //        降序是倒序排列 "desc";
    //        升序是正序排列 "asc";
    private String sortOrder = "desc"; //排序方式
    /**
     * Only one sort field reaches the server. query tests sortOrder first, then name, code and
     * price. Because sortOrder starts as "desc", the list sorts by creation date descending until
     * a rank selection empties it. For example, state {"", "asc", "", ""} sends ProductCode asc.
     */
    private String sortByName = null; //商品名称排序方式
    private String sortByCode = null; //商品编号排序方式
    private String sortByPrice = null; //商品价格排序方式
    /**
     * Copied from SelectRank.getstate() on each rank change. Index 0 feeds sortOrder (time), 1
     * feeds sortByCode, 2 feeds sortByName and 3 feeds sortByPrice. These index positions must
     * stay in step with the order SelectRank uses.
     */
    private String[] rankStates;
    private View slidingMenuView = null;

    /**
     * Request code for LabelPrintSettingActivity. Its OK result reloads the field flags and the
     * color and size choices, then reopens the copy-count dialog with the saved stockCount.
     */
    public static final int LABEL_REQUEST_CODE = 1002;

    /**
     * Permission key for the view, add/edit and delete checks below. A few checks pass the literal
     * "140101" with string permission names instead of this field, so changing one does not change
     * the other.
     */
    private String menuId = "140101";

    public String billCodeSave = "";

    /**
     * Both helpers are created in initMenuAndViews and take this activity, and their server
     * replies arrive in handle keyed by action name. They are null before onCreate runs, so
     * nothing here may call query earlier.
     */
    SaleAndStorageBusiness saleStorageBusiness = null;
    CommonBusiness commonBusiness = null;

    /**
     * Holds the StockCount string from the last stock-detail reply, so the reminder dialog's print
     * option and the return from label settings can reopen the count dialog with the same stock
     * value.
     */
    private String stockCount = "";
    /**
     * Sent as the last query argument. The three tag filters below are toggled by the tag icons in
     * the sliding menu and drawn as selected or unselected; the clear button resets all four.
     */
    private String labelFilter = "";
    private String newLabelFilter = "";
    private String recommendationLabelFilter = "";
    private String hotLabelFilter = "";
    /**
     * Created while the activity is constructed on the main thread. The printer callback posts UI
     * work here, so toasts from printer events run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /*打印机回调对象，连接状态和打印进度的回调处理均在此进行*/
    private final LPAPI.Callback jobCallback = new LPAPI.Callback() {
        // Connected and Connected2 both count as a successful connection, and Disconnected reports
        // failure. Any other state, such as connecting, is ignored. Each toast is posted to
        // uiHandler rather than shown in the callback itself.
        @Override
        public void onStateChange(final IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState printerState) {
            switch (printerState) {
                case Connected:
                case Connected2:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrinterConnected(printerAddress);
                        }
                    });
                    break;
                case Disconnected:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrinterDisconnected();
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        // Progress info and discovery events are ignored. The printer is chosen from the bonded
        // Bluetooth devices and from the address saved by the Bluetooth screen.
        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {
        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterInfo printerInfo) {
        }

        // Only Success and Failed produce feedback, each posted to the main thread as a toast. The
        // same callback is passed to JCPrinter.printResources, so template prints report here as
        // well.
        @Override
        public void onPrintProgress(IDzPrinter.PrinterAddress printerAddress, Object printData,
                                    IDzPrinter.PrintProgress printProgress, Object addiInfo) {
            switch (printProgress) {
                case Success:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPrintSuccess();
                        }
                    });
                    break;
                case Failed:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPrintFailed();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 标签打印数据
     */
    private ArrayList<LabelPrintModel> labelPrintModels = new ArrayList<LabelPrintModel>();
    /**
     * Four flags filled from the label settings result. They stay null until that screen returns
     * OK, and prepareAndPrintLabel copies them into the model only when exactly four are present;
     * otherwise the model keeps its own defaults.
     */
    private ArrayList<Boolean> labelPrintFields;
    /**
     * Template type. printLabels rejects 1 and 2, treats 3 to 6 as resource templates filled
     * through a key map, and prints 7 as text with a 1D barcode. It starts at 2 until
     * applyLabelSetting copies WidthType from the server.
     */
    private int labelPrintSize = 2;
    /**
     * Values 1 to 5 choose which PropertyText supplies the color and size text on a label. The
     * server stores these 0-based, so applyLabelSetting adds 1, and the settings screen's result
     * reads them back from preferences instead.
     */
    private int labelColorId = 2;
    private int labelSizeId = 1;

    /**
     * Shown while a printer connection is attempted. printStatusHandler dismisses it for every
     * status code it handles, and the B11 path dismisses it right after printing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Resolved once in onCreate from the bonded devices by the saved address. null means no match,
     * and then prepareAndPrintLabel opens the Bluetooth screen. showConnectFailure also sets it
     * back to null, so the next print after a failure goes through that screen too.
     */
    private BluetoothDevice labelPrinterDevice;
    private ArrayList<BluetoothDevice> bluetoothDeviceList = new ArrayList<BluetoothDevice>();
    /**
     * Created lazily in connectPrinter and reused for later prints. showConnectFailure closes and
     * nulls it, and onDestroy closes it.
     */
    private PrinterInstance labelPrinterInstance;//打印机
    /**
     * Static, so the flag outlives this instance. It is read and written from both
     * PrinterConnectThread and the main-thread handler. onDestroy and showConnectFailure clear it
     * whenever they close a connection.
     */
    public static boolean isConnected = false;//打印机是否连接中


    private Handler printStatusHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtil.i("MerchandiseListActivity","msg.what:"+msg.what);
            // Codes come from getCurrentStatus via PrinterConnectThread. 0 and 101 mark the
            // printer connected. -2 always reports failure and tears the connection down. -1 does
            // so only when there is no instance or the flag is off. -3 reports an open cover.
            // Codes outside these five leave the progress dialog showing.
            switch (msg.what) {
                case 0:
                    isConnected = true;
                    progressDialog.dismiss();
                    break;
                case -2:
                    showConnectFailure();
                    progressDialog.dismiss();
                    // 断开连接
                    break;
                case -1:
                    if (labelPrinterInstance == null) {
                        showConnectFailure();
                    }else if (!isConnected){
                        showConnectFailure();
                    }
                    progressDialog.dismiss();
                    break;
                case -3:
                    AndroidUtil.showToast("打印机开盖!");
                    progressDialog.dismiss();
                    break;
                case 101:
                    isConnected = true;
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };


    /*程序初始化相关接口*/
    @Override
    public void onCreate(android.os.Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // shakeHandler is a field initialiser, so it already exists here; message 10 from this
        // listener opens the help page.
        sensorEventListener = new JoyinWiseSensorEventListener(
                shakeHandler);
        // The printer factory is given jobCallback before anything can print, so later connect and
        // print calls made by printLabels report their state and progress through it.
        IDzPrinter.Factory.getInstance().init(this, jobCallback);
        // Must run before any query, because query reads its filters from views inside the sliding
        // menu that this call builds, and it also creates the business helpers query uses.
        initMenuAndViews();
        // The reply, ACT_getSettingByUserIdAndType, is handled in handle, which applies the
        // template values only when the user has a saved label template.
        querySettingLabelPrint();//查询是否设置了打印模板
        // The reply, ACT_Config_Sn, hides the serial-number filter when the feature is off and
        // then calls query. This is where the list gets its query once the setting is known.
        queryIsOpenSn();
        querySOBState();
        setImmersion();
        // Runs once per creation. A printer paired later, while this screen stays open, is not
        // picked up until the activity is created again.
        loadBondedDevices();
    }
    //初始化菜单和各内容选项。
    private void initMenuAndViews(){

        // Matches the page size query sends, so the row-count arithmetic in reLoad lines up with
        // server pages.
        nowPageSize = APPConstants.PageMinSize;

        // Without view permission the user sees a toast and the activity finishes. finish() only
        // schedules the close, so the setup below still runs first.
        if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
            AndroidUtil.showToastMessage(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        }
        slidingMenu = initSlidingMenu(R.layout.merchandise_list_menu);
        slidingMenuView = slidingMenu.getMenu();
        //商品模块才有的
        if(BusiUtil.getProductType() == 51){
            final ImageView newLabelView = (ImageView) slidingMenuView.findViewById(R.id.iv_label_new);
            final ImageView recommendationLabelView = (ImageView) slidingMenuView.findViewById(R.id.iv_label_recommendation);
            final ImageView hotLabelView = (ImageView) slidingMenuView.findViewById(R.id.iv_label_hot);
            // One listener serves all three tag icons. Each tap flips its filter between empty and
            // the tag text and swaps the icon between its _n and _s drawables. The filter only
            // affects the list at the next reload.
            View.OnClickListener labelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.iv_label_new:
                            if(newLabelFilter.equals("新品")){
                                newLabelView.setImageResource(R.drawable.order_product_label_new_n);
                                newLabelFilter = "";
                            }else{
                                newLabelFilter = "新品";
                                newLabelView.setImageResource(R.drawable.order_product_label_new_s);
                            }
                            break;
                        case R.id.iv_label_recommendation:
                            if(recommendationLabelFilter.equals("推荐")){
                                recommendationLabelView.setImageResource(R.drawable.order_product_label_recommendation_n);
                                recommendationLabelFilter = "";
                            }else{
                                recommendationLabelFilter = "推荐";
                                recommendationLabelView.setImageResource(R.drawable.order_product_label_recommendation_s);
                            }
                            break;
                        case R.id.iv_label_hot:
                            if(hotLabelFilter.equals("热销")){
                                hotLabelFilter = "";
                                hotLabelView.setImageResource(R.drawable.order_product_label_hot_n);
                            }else{
                                hotLabelFilter = "热销";
                                hotLabelView.setImageResource(R.drawable.order_product_label_hot_s);
                            }
                            break;
                    }
                }
            };
            newLabelView.setOnClickListener(labelClickListener);
            recommendationLabelView.setOnClickListener(labelClickListener);
            hotLabelView.setOnClickListener(labelClickListener);

            slidingMenuView.findViewById(R.id.ll_label).setVisibility(View.VISIBLE);
            slidingMenuView.findViewById(R.id.sddv_product_state).setVisibility(View.VISIBLE);

        }
        // 单据分类 下拉框
        classSearchView = (SearchDropDownView) slidingMenuView
                .findViewById(R.id.product_class);
        // Hidden on every product type. The class filter is set instead through the class list
        // screens launched with request code 1.
        classSearchView.setVisibility(View.GONE);

        saleStorageBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
        // Created once here and reused for each connection attempt in prepareAndPrintLabel.
        progressDialog = new ProgressDialog(this);

        //设置标题信息
        final TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
        titleBarView.setTitle("商品列表");

        if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){

            //添加二级菜单
            titleBarView.setBtnRightSecond(R.drawable.title_add_btn,new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failed business check returns silently. A closed account set
                    // (IsCanEditData false) shows a toast saying no changes are allowed, and no
                    // editor opens.
                    if(!BusiUtil.getBusiCanExcu()){
                        return;
                    }
                    if(!LoginActivity.IsCanEditData){
                        AndroidUtil.showToastMessage(MerchandiseListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
                        return;
                    }

                    // Type 51 opens OrderCommodityInfoActivity in add mode. Other types open
                    // MerchandiseSaveActivity, with extras that tell it this is an add not started
                    // from product entry.
                    if(BusiUtil.getProductType() == 51){
                        OrderCommodityInfoActivity.startActivityForAdd(MerchandiseListActivity.this);
                    }else{
                        Intent intent = new Intent(MerchandiseListActivity.this,MerchandiseSaveActivity.class);
                        intent.putExtra("classType", "AddMerchandise");
                        intent.putExtra("FromType", "NotFromAddProduct");
                        startActivity(intent);
                    }
                }
            },"新增商品");
        }

        //添加一级菜单（图标）
        titleBarView.setBtnRightFirst(R.drawable.classes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_key.setText("");
                SearchKey = "";
                Intent in = new Intent();
                in.putExtra("ClassId", classId);
                in.putExtra("ClassType", WiseActions.MerchandiseList_Action);
                in.setAction(WiseActions.ProductClassList_Action);
                startActivityForResult(in, 1);
            }
        },"商品分类搜索");

        // Listeners and titles are parallel lists: the i-th title runs the i-th listener. The two
        // shelf entries are therefore added to both lists under the same type and permission
        // condition, and any new entry must be added at the same position in both.
        List<View.OnClickListener> list = new LinkedList<View.OnClickListener>();
        if(BusiUtil.getProductType() == 51 && BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")){
            list.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In compatible (offline) mode, shelving is refused with a toast before the
                    // popup closes.
                    if(!BusiUtil.isOnlinePattern()){
                        AndroidUtil.showToastMessage(MerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
                        return;
                    }
                    titleBarView.popupWindow.dismiss();
                    Intent intent = new Intent(MerchandiseListActivity.this, ShelfProductActivity.class);
                    // IsShelf "1" opens the shelve screen and "0" the unshelve screen. Both use
                    // request code 220.
                    intent.putExtra("IsShelf", "1");
                    startActivityForResult(intent, 220);
                }
            });

            list.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!BusiUtil.isOnlinePattern()){
                        AndroidUtil.showToastMessage(MerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
                        return;
                    }
                    titleBarView.popupWindow.dismiss();
                    Intent intent = new Intent(MerchandiseListActivity.this, ShelfProductActivity.class);
                    intent.putExtra("IsShelf", "0");
                    startActivityForResult(intent, 220);
                }
            });
        }
        list.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the class icon above: the search is cleared first, so the class
                // filter is applied to an unsearched list.
                titleBarView.popupWindow.dismiss();
                et_key.setText("");
                SearchKey = "";

                Intent in = new Intent();
                in.putExtra("ClassId", classId);
                in.putExtra("ClassType", WiseActions.MerchandiseList_Action);
                in.setAction(WiseActions.ProductClassList_Action);
                startActivityForResult(in, 1);
            }
        });
        list.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBarView.popupWindow.dismiss();
                // Focus is cleared and the keyboard hidden before the sliding filter menu opens,
                // so the keyboard does not cover the menu.
                et_key.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0); //强制隐藏键盘

                slidingMenu.showMenu();
            }
        });
        list.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBarView.popupWindow.dismiss();
                // Opens MultiLabelPrintActivity without extras. The single-product printing path
                // below is reached from the long-press pad instead.
                Intent intent = new Intent(MerchandiseListActivity.this, MultiLabelPrintActivity.class);
                startActivity(intent);
            }
        });

        List<String> titles = new LinkedList<String>();
        if(BusiUtil.getProductType() == 51 && BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")){
            titles.add("上架");
            titles.add("下架");
        }
        titles.add("按分类查看");
        titles.add("筛选");
        titles.add("打印标签");
        //添加更多按钮（图标下拉列表）
        titleBarView.setBtnRightThird(R.drawable.title_more_btn, list, titles,"更多");

        // Hides the first icon set above, leaving class browsing to the More menu.
        titleBarView.setBtnRightFirstIsShow(false); //隐藏搜索按钮（图标）

        //商品列表搜索功能
        final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchLayout.setAddStatesFromChildren(true);
        et_key = (EditText) findViewById(R.id.search_key);
        // Type 51 and all other types except 2 get their own hints. Type 2 keeps whatever hint the
        // layout gives.
        if(BusiUtil.getProductType() == 51){
            et_key.setHint("商品编号、名称、条形码");
        } else if (2 != BusiUtil.getProductType()) {
            et_key.setHint("商品名称、编号、条形码、规格、备注");
        }

        final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);

        // Option 3 of the rank bar is always hidden, and option 2 as well in compatible mode.
        // rankStates still has four entries either way.
        selectRank.setViewGone(3);
        if(!BusiUtil.isOnlinePattern()){
            selectRank.setViewGone(2);
        }

        selectRank.setrank(new SelectRank.Rank() {

            @Override
            public void rankBy() {
                // Called on each rank change. All four sort fields are overwritten from the new
                // state and the list reloads from page 1.
                rankStates = selectRank.getstate();
                sortOrder = rankStates[0];
                sortByCode = rankStates[1];
                sortByName = rankStates[2];
                sortByPrice = rankStates[3];
                reLoad();
            }
        });

        findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the rank bar for the search box and brings up the keyboard. The iv_rank
                // listener below does the reverse.
                selectRank.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                et_key.setFocusable(true);
                et_key.setFocusableInTouchMode(true);
                et_key.requestFocus();
                AndroidUtil.showSoftInputFromWindow(MerchandiseListActivity.this);
            }
        });

        findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectRank.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                AndroidUtil.hideSoftInputFromWindow(MerchandiseListActivity.this);
            }
        });

        et_key.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty text shows the barcode button and resets SearchKey, but no reload happens.
                // The old results stay on screen until the user searches again or taps clear.
                if(StringUtil.isStringEmpty(et_key.getText().toString())){
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                    findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
                    SearchKey = "";
                }else{
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_bar).setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Go and the unspecified action (for example Enter on some keyboards) all
                // trigger a search. isSearching blocks repeat requests until handle clears it on
                // the list reply or on any failure.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == EditorInfo.IME_ACTION_GO)
                        && isSearching == false) {

                    SearchKey = et_key.getText().toString();
                    reLoad();
                    isSearching = true;
                }
                // Returning false leaves the key to the default IME handling as well.
                return false;
            }
        });

        findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike emptying the field by typing, this button also reloads, so the unfiltered
                // list comes back at once.
                et_key.setText("");
                SearchKey = "";
                reLoad();
            }
        });

        // 搜索功能中的扫条形码
        findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans are launched with request code 0. onActivityResult puts a returned
                // SCAN_RESULT, or a Barcode with result code 222, into the search box and reloads.
                Intent intent1 = new Intent(WiseActions.Scan_Action);
                intent1.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                intent1.putExtra("class", MerchandiseListActivity.class.getName());
                intent1.putExtra("Searchkey", true);
                startActivityForResult(intent1, 0);
            }
        });

        // Both the finish button and its wrapping layout reload. setAddStatesFromChildren lets the
        // layout show the button's pressed state.
        LinearLayout ll_finish_btn = (LinearLayout)slidingMenuView.findViewById(R.id.ll_finish_btn);
        ll_finish_btn.setOnClickListener(reloadClickListener);
        ll_finish_btn.setAddStatesFromChildren(true);
        Button finish_btn = (Button)slidingMenuView.findViewById(R.id.finish_btn);
        finish_btn.setOnClickListener(reloadClickListener);

        slidingMenuView.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((SearchDropDownView) slidingMenuView.findViewById(R.id.product_stop_search)).setText("0");
                ((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).setText("");
                // Clearing only resets the widgets and fields; nothing reloads until the finish
                // button is tapped. The stop filter goes back to "0" rather than empty.
                classSearchView.setText("");
                classId = "";
                if(BusiUtil.getProductType() == 51){
                    ((ImageView) slidingMenuView.findViewById(R.id.iv_label_new)).setImageResource(R.drawable.order_product_label_new_n);
                    ((ImageView) slidingMenuView.findViewById(R.id.iv_label_recommendation)).setImageResource(R.drawable.order_product_label_recommendation_n);
                    ((ImageView) slidingMenuView.findViewById(R.id.iv_label_hot)).setImageResource(R.drawable.order_product_label_hot_n);
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.sddv_product_state)).setText("");
                    // The tag filters and labelFilter are reset only for type 51, matching the
                    // branch that made those views visible.
                    labelFilter = "";
                    newLabelFilter = "";
                    recommendationLabelFilter = "";
                    hotLabelFilter = "";
                }
            }
        });
    }

    @Override
    public void setNoData(boolean wantNoData) {
        // The pull-down list and the no-data panel are mutually exclusive: exactly one is visible
        // after either branch.
        if(wantNoData){
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        }else{
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    /** 搜索条件完成后的重新加载 */
    @Override
    public void reLoad() {
        // A fresh search goes back to page 1 with a new adapter and empty data; when
        // reloadAtCurPage is set, the rows of the earlier pages are kept and the current page is
        // queried again in place of its rows.
        if (!reloadAtCurPage) {
            curPageIndex = 1;
            adapter = getListDataAdapter();
            listView.setAdapter(adapter);
            listData.clear();
            AndroidUtil.hideSoftInputFromWindow(MerchandiseListActivity.this);
            query();
        } else {
            // For example, with curPageIndex 3, nowPageSize 20 and 55 rows, rows 40 to 54 are
            // removed and 40 remain. Math.min keeps the start inside the list when fewer rows
            // exist than the earlier pages would hold.
            listData.subList(Math.min(listData.size(), (curPageIndex - 1) * nowPageSize), listData.size()).clear();
            query();
        }
    }

    public void getSOBState(BusinessData busiData) throws JSONException{
        // Stores the account-set state as an int. The delete confirmation reads it later: 3 leads
        // to the locked-account branch, and any other value is sent with the remove request.
        state = busiData.getData().getInt(BusinessData.PARAM_DATA);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Asks for the account-set state again whenever the screen returns from the background, so
        // a lock set in another screen is seen before a delete.
        querySOBState();
    }

    /** 查询 */
    @Override
    public void query(){
        // All filters are read from the sliding-menu views at request time, so edits in the menu
        // take effect at the next query even if the menu is still open.
        String productNo = ((EditText)slidingMenuView.findViewById(R.id.no)).getText().toString();
        String name = ((EditText)slidingMenuView.findViewById(R.id.name)).getText().toString();
        String form = ((EditText)slidingMenuView.findViewById(R.id.form)).getText().toString();
        String property = ((EditText)slidingMenuView.findViewById(R.id.property)).getText().toString();
        String isStop = ((SearchDropDownView) slidingMenuView.findViewById(R.id.product_stop_search)).getText();
        String isSn = ((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).getSelectValue();
        String tempSortField = "";
        String tempSortOrder = "";
        String productState = ((SearchDropDownView) slidingMenuView.findViewById(R.id.sddv_product_state)).getSelectValue();

        // 当排序方式变换后就会改变tempSortField的值
        if(StringUtil.isStringNotEmpty(sortOrder)){// 按时间排序,升序降序只选其一
            tempSortField = "CreateDate";
            tempSortOrder = sortOrder;
        } else if(StringUtil.isStringNotEmpty(sortByName)){// 按商品名称排序
            tempSortField = "ProductName";
            tempSortOrder = sortByName;
        } else if(StringUtil.isStringNotEmpty(sortByCode)){// 按商品编号排序
            tempSortField = "ProductCode";
            tempSortOrder = sortByCode;
        } else if(StringUtil.isStringNotEmpty(sortByPrice)){// 按商品价格排序
            tempSortField = "SalePrice";
            tempSortOrder = sortByPrice;
        }

        // The first argument is always "1". isStop is the dropdown's display text, while isSn and
        // productState are its selected values. The page size is the fixed PageMinSize, and the
        // page number comes from curPageIndex.
        try {
            saleStorageBusiness.queryMerchandiseListToLabelPrint("1",isStop,isSn,
                    SearchKey.trim(),classId,curPageIndex,APPConstants.PageMinSize,tempSortField, tempSortOrder,productState,labelFilter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.query();
    }

    @Override
    public int getLayout() {
        return R.layout.merchandise_list;
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if(data instanceof BusinessData){
                BusinessData busiData = (BusinessData)data;

                // Replies are split first on RP_IsSuccess and then on action name. An action name
                // with no branch here is ignored.
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if("QueryMerchandiseList".equals(busiData.getActionName())){
                        // The list reply appends rows via addData, re-enables searching and closes
                        // the filter menu if it is open, so finishing a filter lands on the
                        // results.
                        addData(busiData,"");
                        LogUtil.d("MerchandiseListActivity", "Json--->" + busiData.getData().toString());
                        isSearching = false;
                        if(slidingMenu.isMenuShowing()){
                            slidingMenu.toggle();
                        }
                    }else if("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())){
                        // The template values are applied only when the user has saved a label
                        // template. Otherwise the defaults stay and the print flow shows the
                        // reminder dialog instead.
                        JSONObject dataObj = busiData.getData().getJSONObject("Data");
                        //判断当前用户是否设置过打印模板
                        if (UserLoginInfo.getInstances().checkUserIsSettingLabelPrint()) {
                            applyLabelSetting(dataObj.getJSONObject("SettingData"));
                        }
                    }else if("ACT_RemoveMerchandise".equals(busiData.getActionName())){
                        AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        // Removal, pinning, unpinning, enabling and batch shelving each show the
                        // server message and reload from page 1, so the changed row shows its new
                        // state or position.
                        reLoad();
                    }else if("ACT_TopMerchandise".equals(busiData.getActionName())
                            ||"ACT_CancleTopMerchandise".equals(busiData.getActionName())){
                        AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        reLoad();
                    }else if("ACT_UpdateProductState".equals(busiData.getActionName())){
                        AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        reLoad();

                    }else if("ACT_Config_Sn".equals(busiData.getActionName())){
                        JSONObject dataObj = busiData.getData().getJSONObject("Data");
                        int isOpen = dataObj.getInt("ConfigValue");
                        // ConfigValue 0 turns the serial-number feature off and 1 turns it on. Any
                        // other value keeps the earlier setting, and the query below runs in every
                        // case.
                        if (isOpen == 0) {
                            isOpenSn = false;
                        } else if (isOpen == 1) {
                            isOpenSn = true;
                        }
                        if(!isOpenSn){
                            ((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).setVisibility(View.GONE);
                        }
                        query();

                    }else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())) {
                        getSOBState(busiData);
                    }
                    else if(SalesProfitBusiness.ACT_InventoryStockDetail.equals(busiData.getActionName())){//查询库存详情后保存库存数量，用于打印标签的份数
                        JSONObject dataObj = busiData.getData().getJSONObject("Data");
                        // The stock count is kept in a field so that later dialogs can reuse it.
                        // Users with a saved template go straight to the copy-count dialog; others
                        // get a reminder that offers settings or direct printing.
                        stockCount = dataObj.getString("StockCount");
                        //判断当前用户是否设置过打印模板
                        if (UserLoginInfo.getInstances().checkUserIsSettingLabelPrint()) {
                            showConfirmLabelPrintDialog(stockCount);
                        }else{//没有设置提示设置
                            showLabelPrintRemindDialog();
                        }
                    }
                    else if("ACT_PRODUCT_BATCH_SHELF".equals(busiData.getActionName())){
                        AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        reLoad();
                    }
                }else{
                    // isSearching is cleared on any failure so that the next search is not
                    // blocked.
                    isSearching = false;
                    // A timed-out list query offers a retry. Confirming shows the list again and
                    // calls onRefresh; cancelling does nothing.
                    if("QueryMerchandiseList".equals(busiData.getActionName()) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){//超时提示让重发请求
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPullDownView.setVisibility(View.VISIBLE);
                                llNoDataRoot.setVisibility(View.GONE);

                                onRefresh();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }else{
                        String resultMessage = busiData.getData().getString(BusinessData.RP_Message);
                        // A failed removal whose message contains 锁 ("lock") is shown as a toast.
                        // All other failures, including other removal errors, go to a dialog
                        // through sendMessageToActivity.
                        if("ACT_RemoveMerchandise".equals(busiData.getActionName()) && resultMessage.contains("锁")){
                            AndroidUtil.showToastMessage(this, resultMessage, Toast.LENGTH_LONG);
                        }else{
                            sendMessageToActivity(resultMessage, MessageType.SHOW_DIALOG);
                        }
                    }
                }

            }

        } catch (JSONException e) {
            // A JSON parse error anywhere in a reply is only logged. The user sees no message, and
            // for a list reply isSearching keeps its current value.
            e.printStackTrace();
            LogUtil.e("MerchandiseListActivity","外层Json解析异常"+e.toString());
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // The adapter is built on the same listData list that reLoad clears and addData fills, so
        // every page of rows comes from this one list.
        return new MerchandiseListAdapter(this, listData);
    }

    private void applyLabelSetting(JSONObject settingJson) {
        try {
            // Example: WidthType 5, Field8 0 and Field9 1 give template 5, size from PropertyText1
            // and color from PropertyText2. If a later key is missing, the fields read before it
            // keep their new values.
            labelPrintSize = settingJson.getInt("WidthType");
            labelSizeId = settingJson.getInt("Field8") + 1;
            labelColorId = settingJson.getInt("Field9") + 1;
        } catch (Exception e) {
            LogUtil.e("MerchandiseListActivity", e.toString());
        }
    }

    @Override
    public void initListItemKey() {
        // Names the fields each row map carries. The item handlers, the context pad, sharing and
        // label printing all read rows by these keys from listData.
        listItemKey.add(MerchandiseListAdapter.PARAM_CurCount);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductId);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductCode);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductName);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductUnit);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductUnitName);
        listItemKey.add(MerchandiseListAdapter.PARAM_CurStoreCount);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductCostPrice);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductSalePrice);
        listItemKey.add(MerchandiseListAdapter.PARAM_StoreWarnning);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductForm);
        listItemKey.add(MerchandiseListAdapter.PARAM_ClassName);
        listItemKey.add(MerchandiseListAdapter.PARAM_StrPropertyValue);
        listItemKey.add(MerchandiseListAdapter.PARAM_AvgCostPriceStr);
        listItemKey.add(MerchandiseListAdapter.PARAM_InitStockAmt);
        listItemKey.add(MerchandiseListAdapter.PARAM_InitStockCount);
        listItemKey.add(MerchandiseListAdapter.PARAM_LowStockCount);
        listItemKey.add(MerchandiseListAdapter.PARAM_HighStockCount);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductState);
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyList);
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyList1);
        listItemKey.add(MerchandiseListAdapter.PARAM_BarCode);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductRemark);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductImg);
        listItemKey.add(MerchandiseListAdapter.PARAM_SNManage);
        listItemKey.add(MerchandiseListAdapter.PARAM_IsSys);
        listItemKey.add(MerchandiseListAdapter.PARAM_Ext1);

        listItemKey.add(MerchandiseListAdapter.PARAM_PFPrice);
        listItemKey.add(MerchandiseListAdapter.PARAM_IsShelf);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductLabel);
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyText1);
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyText2);
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyText3);
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyText4);
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyText5);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Clicks during a refresh and positions past the data, such as a footer row, are ignored.
        if(getIsRefreshing() || position >= listData.size()){//如果刷新中点击item则无效
            return ;
        }

        String productId = listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString();
        Intent intent = new Intent();
        // Type 51 opens the order product detail screen. Other types open the merchandise editor
        // through an action intent in view-detail mode.
        if(BusiUtil.getProductType() == 51){
            OrderCommodityInfoActivity.startActivityForDetail(this, productId);
        }else{
            intent.setAction(WiseActions.AddMerchandise_Action);
            intent.putExtra("ProductId", productId);
            intent.putExtra("classType", "ViewMerchandiseDetail");
            intent.putExtra("FromType", "NotFromAddProduct");
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Returning true consumes the long press in every branch, so no normal click follows it.
        if(getIsRefreshing() || position >= listData.size()){//如果刷新中点击item则无效
            return true;
        }

        if(!LoginActivity.IsCanEditData){
            AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
            return true;
        }

        // Ext1 is passed as the pin marker and ProductState as the enabled flag. The pad's buttons
        // depend on both.
        showContextPad(position, BusiUtil.getValueFromMap(listData.get(position), MerchandiseListAdapter.PARAM_Ext1),
                BusiUtil.getValueFromMap(listData.get(position), MerchandiseListAdapter.PARAM_ProductState));
        return true;
    }

    /**
     * The pad and its view are rebuilt on every long press. contextPosition holds the last
     * long-pressed row and is read later by the enable and shelf buttons and by
     * prepareAndPrintLabel. contextPadShowing tells onKeyDown whether to close the pad.
     */
    private ContentPad contextPad=null;
    private int contextPosition;
    private boolean contextPadShowing = false;
    private View contextPadView;
    /**
     * Adds the buttons first and then attaches the pad to the window. Button order: pin or unpin,
     * promote, shelf toggle, enable, print label, delete, cancel. Each depends on product type,
     * state, shelf flag and permissions.
     */
    public void showContextPad(final int position, String extId,String productState) {
        contextPad = new ContentPad(this);

        contextPosition = position;
        if(("1".equals(productState))){
            String buttonLabel;
            final boolean flag;
            // An empty or "0" marker means the product is unpinned, so the button offers to pin
            // and calls topMerchandise. Any other value, such as "1", offers to unpin.
            if(StringUtil.isStringEmpty(extId) || extId.equals("0")){
                buttonLabel = "置顶";
                flag=true;
            }else {
                buttonLabel = "取消置顶";
                flag=false;
            }
            // && binds tighter than ||, so this reads as (type 51 and shelved) or any other type.
            // For type 51, unshelved products get their pin button further down instead, after the
            // shelf toggle.
            if(BusiUtil.getProductType() == 51 && listData.get(position).get("IsShelf").toString().equals("1")
                    || BusiUtil.getProductType() != 51){
                contextPad.addButton(buttonLabel, R.drawable.btn_select_photo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(flag){
                                saleStorageBusiness.topMerchandise(listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
                            }else{
                                saleStorageBusiness.cancleTopMerchandise(listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        contextPad.hidden();
                        contextPadShowing = false;
                    }
                }, R.color.white);
            }
        }

        if(BusiUtil.getProductType() == 51){
            if(productState.equals("1")){
                if(listData.get(position).get("IsShelf").toString().equals("1")){
                    // Promotion exists only for shelved, enabled type-51 products and needs online
                    // mode. It opens the share pad for this row's map, and the long-press pad then
                    // closes.
                    contextPad.addButton("推广", R.drawable.btn_select_photo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!BusiUtil.isOnlinePattern()){
                                AndroidUtil.showToastMessage(MerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
                                return;
                            }
                            showContextPad(listData.get(position));

                            contextPad.hidden();
                            contextPadShowing = false;
                        }
                    }, R.color.white);
                }
                if(BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")){
                    // Label and target flip together. A shelved row (IsShelf "1") shows "下架" and
                    // sends "0", and an unshelved row shows "上架" and sends "1". Code, name and id
                    // come from contextPosition, which equals position while this pad is current.
                    contextPad.addButton(
                            (listData.get(position).get("IsShelf").toString().equals("1")) ?
                                    "下架" : "上架", R.drawable.btn_select_photo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(!BusiUtil.isOnlinePattern()){
                                        AndroidUtil.showToastMessage(MerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
                                        return;
                                    }

                                    try {
                                        saleStorageBusiness.productBatchShelf(listData.get(contextPosition).get("ProductCode").toString(),
                                                listData.get(contextPosition).get("ProductName").toString(),
                                                listData.get(contextPosition).get("ProductId").toString(),
                                                (listData.get(position).get("IsShelf").toString().equals("1")) ? "0" : "1");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    contextPad.hidden();
                                    contextPadShowing = false;
                                }
                            }, R.color.white);
                }
                // Gives unshelved, enabled type-51 products the pin button that the first block
                // skips for them. The pin rule is the same: empty or "0" means pin.
                if(listData.get(position).get("IsShelf").toString().equals("0") && "1".equals(productState)){
                    String topButtonLabel;
                    final boolean topFlag;
                    if(StringUtil.isStringEmpty(extId) || "0".equals(extId)){
                        topButtonLabel = "置顶";
                        topFlag=true;
                    }else {
                        topButtonLabel = "取消置顶";
                        topFlag=false;
                    }
                    contextPad.addButton(topButtonLabel, R.drawable.btn_select_photo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if(topFlag){
                                    saleStorageBusiness.topMerchandise(listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
                                }else{
                                    saleStorageBusiness.cancleTopMerchandise(listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            contextPad.hidden();
                            contextPadShowing = false;
                        }
                    }, R.color.white);
                }
            }else{
                // Rows whose state is not "1" get only an enable button. It sends the product id
                // from contextPosition and relies on the reply to reload.
                contextPad.addButton("启用", R.drawable.btn_select_photo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            saleStorageBusiness.updateProductState(listData.get(contextPosition).get("ProductId").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        contextPad.hidden();
                        contextPadShowing = false;
                    }
                }, R.color.white);
            }
        }

        if(BusiUtil.getProductType() != 51){
            // Printing does not start here. It asks for stock detail, and the
            // ACT_InventoryStockDetail reply in handle opens the count or reminder dialog. This is
            // the only button here that leaves the pad open.
            contextPad.addButton("打印标签", R.drawable.btn_select_photo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {//查询库存详情，在库存详情查询成功回调中打印标签
                    SalesProfitBusiness salesProfitBusiness = new SalesProfitBusiness(MerchandiseListActivity.this);
                    try {
                        salesProfitBusiness.queryMerchandiseStockDetail("", "", listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
                        LogUtil.d("MerchandiseListActivity", "商品id：" + listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
                    } catch (Exception e) {
                        LogUtil.e("MerchandiseListActivity", "queryMerchandiseStockDetail异常" + e.toString());
                    }
                }
            }, R.color.white);
        }

        if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)){
            contextPad.addButton("删除", R.drawable.btn_select_delete, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!BusiUtil.isOnlinePattern()){
                        showToastMessage("当前为兼容模式，该功能暂不可用");
                        return;
                    }
                    confirm("确定要删除选中的商品吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {//state:账套状态
                            // State 3 is the case the messages describe as a locked account set.
                            // Users without inventory permission get an alert. Users with it are
                            // offered to jump to the inventory count list, and this screen
                            // finishes.
                            if(3 == BaseActivity.state) {
                                if(!BusiUtil.getInventoryPerm()){
                                    alert("当前账套为锁定状态，不能进行该操作");
                                }else{
                                    confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。",
                                            "去解锁", "取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent in = new Intent();
                                                    in.setAction(WiseActions.InventoryCountsList_Action);
                                                    startActivity(in);//跳去盘点单列表
                                                    finish();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                }
                            } else{
                                try {
                                    // Otherwise the current account-set state is sent as a string
                                    // along with the product id. The reply toasts the result and
                                    // reloads.
                                    saleStorageBusiness.removeMerchandise(BaseActivity.state+"",
                                            listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // The pad closes right after the confirm dialog appears. The dialog's
                    // callbacks captured position, so they still act on the right row.
                    contextPad.hidden();
                    contextPadShowing = false;
                }
            }, R.color.red);
        }

        contextPad.addButton("取消", R.drawable.btn_cancel,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contextPad.hidden();
                contextPadShowing = false;
            }
        }, R.color.text_color_two);

        contextPadView = contextPad.setup();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager mWindowManager = (WindowManager)MerchandiseListActivity.this.getSystemService(Context.WINDOW_SERVICE);
                // The pad is attached as a full-width sub-window at the bottom that cannot take
                // focus, so keys still reach this activity's onKeyDown. The panel background is
                // set to alpha 140 of 255 to dim what lies behind it.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT
                        ,WindowManager.LayoutParams.FIRST_SUB_WINDOW,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                contextPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
                mWindowManager.addView(contextPadView, layoutParams);

            }
        });
        contextPadShowing = true;
        contextPad.setOutsideTouchEnable(true);
    }

    /**
     * 商品推广时，可分享的几种类型
     * @param product
     */
    public void showContextPad(final Map<String, Object> product){
        // Builds the share pad for one row: main image with watermark, main image cut into nine
        // tiles, multiple images, share link, and cancel. All options use the same share URL.
        sharePadContextPad = new ContentPad(this);
        // The URL is built from the login namespace, user id, app id and product id. The inner
        // query mark is percent-encoded as %3F, so the product id stays part of the rqurl
        // parameter rather than becoming a top-level one.
        final String shareUrl = UserLoginInfo.getInstances().getNameSpace() + "/UCenter-webapp/orderPlus/shop/login/init.htm?View=2&UserId=" +
                UserLoginInfo.getInstances().getUserId() + "&AppId=" + BusiUtil.getAppId() + "&rqurl=/orderPlus/shop/product/detail.htm%3FProductId=" + product.get(MerchandiseListAdapter.PARAM_ProductId).toString();

        sharePadContextPad.addButton("推广主图至朋友圈", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderShareProductWithWatermarkToWeCommentActivity.launchActivity(MerchandiseListActivity.this, shareUrl,
                        BusiUtil.getValueFromMap(product, "ProductName"),
                        BusiUtil.getValueFromMap(product, "ProductForm"),
                        BusiUtil.formatPropertyList(BusiUtil.getValueFromMap(product, "PropertyList"), "/"),
                        product.get("ProductImg").toString());
                sharePadContextPad.hidden();
            }
        }, R.color.white);

        sharePadContextPad.addButton("推广主图（九宫切图）至朋友圈", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderShareProduct9ImagesToWeCommentActivity.launchActivity(MerchandiseListActivity.this, shareUrl,
                        BusiUtil.getValueFromMap(product, "ProductName"),
                        BusiUtil.getValueFromMap(product, "ProductForm"),
                        BusiUtil.formatPropertyList(BusiUtil.getValueFromMap(product, "PropertyList"), "/"),
                        product.get("ProductImg").toString());
                sharePadContextPad.hidden();
            }
        }, R.color.white);

        sharePadContextPad.addButton("推广多图至朋友圈", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject param = new JSONObject();
                try {
                    param.put("ProductId", product.get(MerchandiseListAdapter.PARAM_ProductId).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The multi-image option first fetches the product's image list from the server.
                // The share screen opens, and the pad closes, only in the success callback, so a
                // failed request leaves the pad open.
                AsyncRequestUtil.getInstance(MerchandiseListActivity.this).request(APPUrl.URL_GET_PRODUCT_IMAGES, param, new SuccessCallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        JSONArray imageList = jsonObject.getJSONObject("Data").getJSONArray("ImageList");
                        OrderShareProductImagesToWeCommentActivity.launchActivity(MerchandiseListActivity.this, imageList,
                                BusiUtil.getValueFromMap(product, "ProductName"),
                                BusiUtil.getValueFromMap(product, "ProductForm"),
                                BusiUtil.formatPropertyList(BusiUtil.getValueFromMap(product, "PropertyList"), "/"),
                                shareUrl);
                        sharePadContextPad.hidden();
                    }
                });

            }
        }, R.color.white);

        sharePadContextPad.addButton("推广链接", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens InviteCustomOpenInternetShopDialog with the product name, image URL and
                // share URL as extras.
                Intent intent = new Intent();
                intent.putExtra("ProductName", product.get(MerchandiseListAdapter.PARAM_ProductName).toString());
                intent.putExtra("ImageUrl", product.get(MerchandiseListAdapter.PARAM_ProductImg).toString());
                intent.putExtra("ShareUrl", shareUrl);
                intent.setClass(MerchandiseListActivity.this, InviteCustomOpenInternetShopDialog.class);
                startActivity(intent);
                sharePadContextPad.hidden();
            }
        }, R.color.white);

        sharePadContextPad.addButton("取消", R.drawable.btn_cancel,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePadContextPad.hidden();
            }
        }, R.color.text_color_two);

        // Attached the same way as the context pad. No showing flag is kept here; onKeyDown checks
        // sharePadView.isShown() instead.
        sharePadView = sharePadContextPad.setup();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager mWindowManager = (WindowManager)MerchandiseListActivity.this.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT
                        ,WindowManager.LayoutParams.FIRST_SUB_WINDOW,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                sharePadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
                mWindowManager.addView(sharePadView, layoutParams);

            }
        });
        sharePadContextPad.setOutsideTouchEnable(true);
    }

    private View sharePadView;
    private ContentPad sharePadContextPad = null;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the filter menu first, then the share pad if it is showing.
        if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
            slidingMenu.toggle();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && sharePadView != null && sharePadView.isShown()) {
            sharePadContextPad.hidden();
            return true;
        }

        // This check does not test keyCode, so any key closes an open context pad and is consumed.
        // Only when nothing is open does the key reach the base class.
        if (contextPadShowing) {
            contextPad.hidden();
            contextPadShowing = false;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 222 is tested before the request code, so a Barcode returned by any launched
        // screen fills the search box and reloads.
        if (resultCode == 222) {
            String barcode = data.getStringExtra("Barcode");
            et_key.setText(barcode);
            SearchKey = et_key.getText().toString();
            reLoad();
        } else if(requestCode == 0){
            if (resultCode == RESULT_OK) {
                String barcode = data.getStringExtra("SCAN_RESULT");
                et_key.setText(barcode);
                SearchKey = et_key.getText().toString();
                reLoad();
            }
        } else if (requestCode == 1) {
            // The class list returns result code 1, not RESULT_OK. Its ClassId replaces the class
            // filter and the list reloads from page 1.
            if (resultCode == 1) {
                classId = data.getStringExtra("ClassId");
                reLoad();
            }
        } else if (requestCode == 101) {
            // Request 101 fills the serial-number dropdown with the chosen id and display name.
            // The list does not reload until the filter menu is finished.
            if (data != null) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).setText(data.getStringExtra("Id"),
                            data.getStringExtra("Name"));
                }
            }
        } else if (requestCode == LABEL_REQUEST_CODE){
            LogUtil.i("MerchandiseListActivity", "收到打印设置页面回调");
            /**
             * fieldArrayList:存放的是设置的字段。
             * [0]商品名称，[1]商品规格，[2]商品属性，[3]标签价格
             */
            if (resultCode == RESULT_OK) {
                // Field flags come from the result bundle, while color and size come from
                // preferences keyed with the user suffix. The copy-count dialog then reopens with
                // the stock from the last stock-detail reply.
                Bundle bundle = data.getBundleExtra("BUNDLE_LABEL_SETTING");
                labelPrintFields = (ArrayList<Boolean>) bundle.getSerializable("labelPrintField");
                labelColorId = PreferenceUtils.getInt(suffix + "colorId", 2);
                labelSizeId = PreferenceUtils.getInt(suffix + "sizeId", 1);
                showConfirmLabelPrintDialog(stockCount);
            }
        } else if (requestCode == 105) {
            // Request 105 sets the class filter and the hidden dropdown's text without reloading.
            classId = data.getStringExtra("ClassId");

            String ClassName = data.getStringExtra("ClassName");
            LogUtil.d("MerchandiseListActivity", "ClassId= " + classId);
            LogUtil.d("MerchandiseListActivity", "ClassName= " + ClassName);
            classSearchView.setText(data.getStringExtra("ClassName"));
        } else if(requestCode == 41){
            // Request 41 returns result code 1 with the product state's id and display text for
            // the state dropdown.
            if(resultCode == 1){
                ((SearchDropDownView) slidingMenuView.findViewById(R.id.sddv_product_state)).setText(data.getStringExtra("Type"),
                        data.getStringExtra("TypeStr"));
            }
        }
    }

    @Override
    public void onDestroy() {
        // The static search text is reset here so that a new instance starts unfiltered. A
        // PrinterInstance connection opened by this screen is closed before the base teardown.
        SearchKey = "";
        if (labelPrinterInstance != null) {
            labelPrinterInstance.closeConnection();
            isConnected = false;
        }
        super.onDestroy();
    }


    /**
     * 准备标签打印需要的model
     * isPrintName 是否打印商品名称
     * isPrintForm 是否打印商品规格
     * isPrintAttr 是否打印商品属性
     * isPrintSalePrice 是否打印商品零售价
     */
    private void prepareAndPrintLabel() {
        // Builds exactly one model, for the row in contextPosition, and clears the list first so
        // earlier models are not printed again.
        labelPrintModels.clear();
        LabelPrintModel labelPrintModel = new LabelPrintModel();
        // Only a four-flag list is applied: name, form, attribute and sale price, in that order.
        if (labelPrintFields != null && labelPrintFields.size() == 4) {
            labelPrintModel.setIsPrintName(labelPrintFields.get(0));
            labelPrintModel.setIsPrintForm(labelPrintFields.get(1));
            labelPrintModel.setIsPrintAttr(labelPrintFields.get(2));
            labelPrintModel.setIsPrintSalePrice(labelPrintFields.get(3));
            LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(0)：" + labelPrintFields.get(0));
            LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(1)：" + labelPrintFields.get(1));
            LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(2)：" + labelPrintFields.get(2));
            LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(3)：" + labelPrintFields.get(3));
        }

        labelPrintModel.setProductName(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_ProductName).toString());
        labelPrintModel.setProductCode(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_ProductCode).toString());
        labelPrintModel.setBarCodeStr(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_BarCode).toString());
        labelPrintModel.setProductForm(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_ProductForm).toString());
        labelPrintModel.setProductProperty1(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_PropertyText1).toString());
        labelPrintModel.setProductProperty2(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_PropertyText2).toString());
        labelPrintModel.setProductProperty3(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_PropertyText3).toString());
        labelPrintModel.setProductProperty4(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_PropertyText4).toString());
        labelPrintModel.setProductProperty5(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_PropertyText5).toString());
        labelPrintModel.setProductAttr(BusiUtil.formatPropertyList(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_PropertyList).toString(),","));

        // The preference defaults to 1, which prints the barcode first. Any other stored value
        // prints it after the text.
        if(PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1){
            labelPrintModel.setPrintBarCodeFirst(true);
        }else{
            labelPrintModel.setPrintBarCodeFirst(false);
        }

        // The sale price is formatted with the app's money digits. printLabels later reads it back
        // as a formatted string.
        labelPrintModel.setSalePrice(StringUtil.parseMoneyView(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_ProductSalePrice).toString(), MoneyDecimalDigits));
        try {
            labelPrintModel.setProductCount(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_CurStoreCount).toString());
        } catch (Exception e) {
            LogUtil.e("MerchandiseListActivity", "setProductCount()异常");
        }

        labelPrintModel.setProductUnitName(listData.get(contextPosition).get(MerchandiseListAdapter.PARAM_ProductUnitName).toString());
        // printCount comes from the copy-count dialog, which sets it from settings, stock or user
        // input before this method runs.
        labelPrintModel.setPrintCount(printCount);
        if(PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1){
            labelPrintModel.setPrintBarCodeFirst(true);
        }else{
            labelPrintModel.setPrintBarCodeFirst(false);
        }
        labelPrintModels.add(labelPrintModel);

        // With no saved bonded printer, the model, color, size and template type go to the
        // Bluetooth screen, which connects and prints from there.
        if(labelPrinterDevice == null){
            Intent in = new Intent();
            in.setAction(WiseActions.Bluetooth_Action);//跳转到蓝牙设置界面
            Bundle bundle = new Bundle();
            in.putExtra("printType",1);
            bundle.putSerializable("printModelArrayList", labelPrintModels);
            in.putExtra("BUNDLE_LABEL_PRINT", bundle);

            in.putExtra("ColorId",labelColorId);
            in.putExtra("SizeId",labelSizeId);
            in.putExtra("printSize", labelPrintSize);
            startActivity(in);
        }else {
            progressDialog.setMessage("正在连接打印机...");
            progressDialog.show();
            // A device whose name contains B11 prints through printLabels and the IDzPrinter
            // route, and the dialog closes right away. Other devices connect through
            // PrinterInstance on a worker thread, and printStatusHandler closes the dialog.
            if(labelPrinterDevice.getName().contains("B11")){
                printLabels(labelPrinterDevice);
                progressDialog.dismiss();
            }else{//连接打印机
                connectPrinter(labelPrinterDevice);
            }
        }
    }

    /**
     * 查询是否设置了打印模板
     */
    private void querySettingLabelPrint() {
        try {
            SaleAndStorageBusiness saleStorageBusiness = new SaleAndStorageBusiness(this);
            // Type "15" picks the label template setting for this user. The reply is applied in
            // handle.
            saleStorageBusiness.getSettingByUserIdAndType("15");
        } catch (Exception e) {
            LogUtil.e("MerchandiseListActivity", e.toString());
        }
    }
    private int printCount;
    /**
     * 使用标签打印机打印已准备好的标签
     */
    private void printLabels(BluetoothDevice printerDevice) {
        // Template types 1 and 2 are refused with a toast, and nothing prints. Types 3 to 7 need
        // the printer address kept by BluetoothActivity and a successful IDzPrinter connect.
        if (labelPrintSize == 1 || labelPrintSize == 2){
            AndroidUtil.showToastMessage(this, "该模板暂不支持此类型打印机", Toast.LENGTH_SHORT);
        }else {
            if (BluetoothActivity.LasePrinterForLabel != null) {
                boolean printerConnected = IDzPrinter.Factory.getInstance().connect(String.valueOf(BluetoothActivity.LasePrinterForLabel));
                if (printerConnected) {
                    // One map serves the whole loop. Each model overwrites the keys its template
                    // uses, so with several models a key left from an earlier one can remain.
                    Map<String, String> map = new HashMap<String, String>();  //模板打印用的资源
                    for (int i = 0; i < labelPrintModels.size(); i++) {
                        String colorName = "";//打印的颜色名称
                        String sizeName = "";//打印的尺码名称
                        // colorId and sizeId 1 to 5 pick PropertyText1 to 5. Example: colorId 2
                        // and sizeId 1 read color from property 2 and size from property 1. Other
                        // values leave the names empty.
                        if (labelColorId == 1) {
                            colorName = labelPrintModels.get(i).getProductProperty1();
                        } else if (labelColorId == 2) {
                            colorName = labelPrintModels.get(i).getProductProperty2();
                        } else if (labelColorId == 3) {
                            colorName = labelPrintModels.get(i).getProductProperty3();
                        } else if (labelColorId == 4) {
                            colorName = labelPrintModels.get(i).getProductProperty4();
                        } else if (labelColorId == 5) {
                            colorName = labelPrintModels.get(i).getProductProperty5();
                        }

                        if (labelSizeId == 1) {
                            sizeName = labelPrintModels.get(i).getProductProperty1();
                        } else if (labelSizeId == 2) {
                            sizeName = labelPrintModels.get(i).getProductProperty2();
                        } else if (labelSizeId == 3) {
                            sizeName = labelPrintModels.get(i).getProductProperty3();
                        } else if (labelSizeId == 4) {
                            sizeName = labelPrintModels.get(i).getProductProperty4();
                        } else if (labelSizeId == 5) {
                            sizeName = labelPrintModels.get(i).getProductProperty5();
                        }

                        String productName = labelPrintModels.get(i).getProductName();
                        // Names are cut to fit the template. A 25-character name becomes its first
                        // 20 characters on types 5 and 6, and its first 10 on types 3 and 4. Type
                        // 7 keeps the full name.
                        if ((labelPrintSize == 6 || labelPrintSize == 5) && productName.length() > 20) {
                            productName = productName.substring(0, 20);
                        }

                        if ((labelPrintSize == 3 || labelPrintSize == 4) && productName.length() > 10) {
                            productName = productName.substring(0, 10);
                        }

                        String header = "";
                        String footer = "";

                        // Templates 3 to 6 fill the map keys their layouts use, from NAME and DATE
                        // on type 3 up to NAME, NO, PRICE, SIZE and COLOR on type 5. productName
                        // is also rebuilt as multi-line text, though only type 7 passes
                        // productName to the printer.
                        if (labelPrintSize == 3) {
                            map.put("NAME", "品名：" + productName);
                            map.put("DATE", "日期：");
                            productName = "品名：" + productName + "\n" + "日期：";
                        } else if (labelPrintSize == 4) {
                            map.put("NAME", productName);
                            map.put("PRICE", labelPrintModels.get(i).getSalePrice() + "/" + labelPrintModels.get(i).getProductUnitName());
                            productName = "品名：" + productName + "\n" + "价格："
                                    + labelPrintModels.get(i).getSalePrice() + "/" + labelPrintModels.get(i).getProductUnitName();
                        } else if (labelPrintSize == 5) {
                            map.put("NAME", "品名：" + productName);
                            map.put("NO", "货号：" + labelPrintModels.get(i).getProductCode());
                            map.put("PRICE", "价格：" + labelPrintModels.get(i).getSalePrice() + "/" + labelPrintModels.get(i).getProductUnitName());
                            map.put("SIZE", "尺码：" + sizeName);
                            map.put("COLOR", "颜色：" + colorName);
                            productName = "品名：" + productName + "\n" + "货号:" + labelPrintModels.get(i).getProductCode() + "\n尺码：" + sizeName + "\n颜色："
                                    + colorName + "\n价格：" + labelPrintModels.get(i).getSalePrice() + "/" + labelPrintModels.get(i).getProductUnitName();
                        } else if (labelPrintSize == 6) {
                            map.put("NAME", "品名：" + productName);
                            map.put("NO", "货号：" + labelPrintModels.get(i).getProductCode());
                            map.put("PRICE", "价格：" + labelPrintModels.get(i).getSalePrice() + "/" + labelPrintModels.get(i).getProductUnitName());
                            map.put("SIZE", "尺码：" + sizeName);
                            productName = "品名：" + productName + "\n" + "货号:" + labelPrintModels.get(i).getProductCode() + "\n尺码："
                                    + sizeName + "\n价格：" + labelPrintModels.get(i).getSalePrice() + "/" + labelPrintModels.get(i).getProductUnitName();
                        } else if(labelPrintSize == 7){//打印字符
                            if(StringUtil.isStringNotEmpty(labelPrintModels.get(i).getProductForm())){
                                header += "\n" + labelPrintModels.get(i).getProductForm();
                            }
                            // Type 7 puts the form above the barcode when it is non-empty. The
                            // footer drops the first character of the formatted price and prefixes
                            // "$", then appends "/" and the unit, between line breaks.
                            footer += "\n$" + labelPrintModels.get(i).getSalePrice().substring(1, labelPrintModels.get(i).getSalePrice().length()) + "/" + labelPrintModels.get(i).getProductUnitName() + "\n";
                        }
                        LabelPrint60 labelPrint = new LabelPrint60(labelPrintModels.get(i));

                        // Type 7 prints text plus a 1D barcode built by LabelPrint60. Other types
                        // print a resource template with jobCallback, using the model's print
                        // count as copies.
                        if(labelPrintSize == 7){//打印字符
                            printText(productName, header, footer, labelPrint.getBarCodeStr(labelPrintModels.get(i)), labelPrintModels.get(i).getPrintCount());
                        }else {
                            JCPrinter.printResources(labelPrintSize, map, labelPrintModels.get(i).getPrintCount(), jobCallback);
                        }
                    }
                } else {
                    AndroidUtil.showToastMessage(MerchandiseListActivity.this, "连接打印机失败", Toast.LENGTH_SHORT);
                }
            } else {
                // With no address remembered by BluetoothActivity, the settings screen opens with
                // the models and template values and takes over printing.
                Intent intent = new Intent();
                intent.setAction(WiseActions.Bluetooth_Action);//跳转到蓝牙设置界面
                intent.putExtra("ColorId", labelColorId);
                intent.putExtra("SizeId", labelSizeId);
                intent.putExtra("printSize", labelPrintSize);
                Bundle bundle = new Bundle();
                intent.putExtra("printType", 1);
                bundle.putSerializable("printModelArrayList", labelPrintModels);
                intent.putExtra("printType", 1);
                intent.putExtra("BUNDLE_LABEL_PRINT", bundle);
                startActivity(intent);
            }
        }
    }

    public void printText(String productName, String header, String footer, String barCodeStr, int printCount){
        // Nothing prints unless the IDzPrinter state shows it ready. The printer's direction is
        // passed as 0, so no direction key is added.
        if(!isPrinterReady())
            return ;
        // Example: a printCount of 3 adds PRINT_COPIES 3, while 1 or 0 adds no copies key.
        Bundle data = buildPrintBundle(printCount, 0);

        boolean isSuccess = LabelPrintConfirmActivity.printText1DBarcode(productName, header, footer, barCodeStr, data, labelPrintSize);
        if (isSuccess) {
            showPrinting();
        } else {
            showPrintFailed();
        }
    }

    private void showPrintFailed() {
        AndroidUtil.showToastMessage(this,"打印失败", Toast.LENGTH_SHORT);
    }

    private void showPrintSuccess() {
        AndroidUtil.showToastMessage(this, "打印成功", Toast.LENGTH_SHORT);
    }

    private void showPrinting() {
        AndroidUtil.showToastMessage(this, "正在打印......", Toast.LENGTH_SHORT);
    }

    //小于0时不设置该参数，见buildPrintBundle()方法
    private int printDirection= -1;//打印方向
    private int printDensity =-1;//打印浓度。
    private int printSpeed=-1;//打印速度
    private int gapType= -1;//标签间隔方式

    // 组装打印参数
    private Bundle buildPrintBundle(int pageCount, int direction){
        // Each setting is added only when set: density, speed and gap type when non-negative,
        // direction when non-zero, and copies when above 1. Missing keys leave those values to the
        // printer side.
        Bundle data = new Bundle();
        if (printDensity >= 0)
            data.putInt("PRINT_DENSITY", printDensity);
        if (printSpeed >= 0)
            data.putInt("PRINT_SPEED", printSpeed);
        if (gapType >= 0)
            data.putInt("GAP_TYPE", gapType);
        if (direction != 0)
            data.putInt("PRINT_DIRECTION", direction);

        if (pageCount > 1)
            data.putInt("PRINT_COPIES", pageCount);
        return data;
    }

    /**
     * 判断打印机是否已连接
     * @return
     */
    private boolean isPrinterReady() {
        IDzPrinter.PrinterState state = IDzPrinter.Factory.getInstance().getPrinterState();
        // A missing state or Disconnected shows "printer not connected", and Connecting shows
        // "connecting". Every other state, including Connected, counts as ready.
        if (state == null || state.equals(IDzPrinter.PrinterState.Disconnected)) {
            AndroidUtil.showToastMessage(this, "打印机未连接", Toast.LENGTH_SHORT);
            return false;
        }
        if (state.equals(IDzPrinter.PrinterState.Connecting)) {
            AndroidUtil.showToastMessage(this, "打印机正在连接", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * 显示提示框，提示前往标签打印设置页面
     */
    private void showLabelPrintRemindDialog() {
        // Offered when the user has no saved template. "去设置" opens label settings for a result,
        // and "直接打印" reopens the count dialog with default template values.
        Dialog dialog = AndroidUtil.initDialog(this, getResources().getString(R.string.labelPrintRemind), getResources().getString(R.string.labelPrintRemind_tig),
                "友情提示", "去设置", "直接打印", new LabelSettingListener(),
                new ReopenLabelCountListener(), false, 1);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    //创建弹框对象并添加相应属性
    private void showConfirmLabelPrintDialog(String productCurrentCount){
        final ConfirmLabelPrintDialog dialog = new ConfirmLabelPrintDialog(this);

        //获取打印次数显示在文本框中
        LogUtil.w("MerchandiseListActivity", "productCurrentCount:" + productCurrentCount);

        // A saved copy count above 0 wins. Otherwise the stock string is truncated to an int:
        // "12.7" gives 12, "-3" gives 1, and unparsable text gives 1. A stock of 0.5 truncates to
        // 0, which is kept, since only negatives are replaced.
        int labelPrintCount = PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0);
        if(labelPrintCount > 0){
            printCount = labelPrintCount;
        }else{
            try{
                double count = Double.parseDouble(productCurrentCount);
                printCount = (int) count;
                if(printCount < 0){
                    printCount = 1;
                }
                LogUtil.i("MerchandiseListActivity", "count=" + count);
            }catch (Exception e){
                LogUtil.e("MerchandiseListActivity", "强转异常:" + e.toString());
                printCount = 1;
            }
        }

        dialog.setPrintCount(printCount);

        // The dialog's 1000-copy limit is set only when a saved count exists. doConfirm enforces
        // the same 1000 cap for every path.
        if(PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0) > 0){
            dialog.setMaxPrintSize(1000);
            dialog.setOutRangeListener(new NumberAddMinusInputView.
                    OnDataOutRangeListener() {
                public void onDataOutRange() {
                    AndroidUtil.showToast(getResources().
                            getString(R.string.outOfRange));
                }
            });
        }

        dialog.setConfirmLabelPrintListener(new ConfirmLabelPrintDialog.ConfirmLabelPrintCallBack() {
            @Override
            public void doConfirm(ConfirmLabelPrintDialog dialog, NumberAddMinusInputView numberAddMinusInputView) {
                try{
                    // Text that is not an integer shows "请输入打印份数" (enter a copy count) and keeps
                    // the dialog open. A value above 1000 shows the out-of-range message and also
                    // keeps it open.
                    printCount = Integer.parseInt(numberAddMinusInputView.getCount());
                }catch (Exception e){
                    AndroidUtil.showToast("请输入打印份数");
                    return;
                }

                if(printCount > 1000){
                    AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
                }else{
                    // The row is read from contextPosition, so the context pad must not be rebuilt
                    // for another row before confirming.
                    prepareAndPrintLabel();
                    contextPad.hidden();
                    contextPadShowing = false;
                    dialog.dismiss();
                }
            }

            @Override
            public void doCancel(ConfirmLabelPrintDialog dialog) {
                dialog.dismiss();
                contextPad.hidden();
                contextPadShowing = false;
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setIsShowMiddleContent(false);
        dialog.show();
    }

    /**
     * 弹出提示框后去设置监听器
     */
    private class LabelSettingListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the label settings screen for a result. The LABEL_REQUEST_CODE branch of
            // onActivityResult then reopens the count dialog.
            Intent intent = new Intent(MerchandiseListActivity.this, LabelPrintSettingActivity.class);
            startActivityForResult(intent, LABEL_REQUEST_CODE);
            dialog.dismiss();
        }
    }

    /**
     * 弹出提示框后点击直接打印时重新弹出打印份数设置框的监听器
     */
    private class ReopenLabelCountListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reopens the count dialog with the stock saved from the last stock-detail reply,
            // skipping template setup.
            showConfirmLabelPrintDialog(stockCount);
            dialog.dismiss();
        }
    }

    /**
     * 重新加载
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shared by the filter menu's finish button and its layout. Filters apply only when
            // one of them is tapped.
            reLoad();
        }
    };


    //初始化打印机 设置信息
    private void loadBondedDevices() {
        // Rebuilds the device list from the adapter's bonded devices, skipping duplicates, then
        // picks the one matching the saved address.
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter()
                .getBondedDevices();
        bluetoothDeviceList.clear();
        for (BluetoothDevice device : bondedDevices) {
            if (!bluetoothDeviceList.contains(device))
                bluetoothDeviceList.add(device);
        }
        LogUtil.d("MerchandiseListActivity", "bluetoothDeviceArrayList:" + bluetoothDeviceList.size());
        labelPrinterDevice = findSavedDevice(bluetoothDeviceList);
    }


    /**
     * The device being connected. mHandler reads its bond state while pairing is in progress.
     */
    BluetoothDevice bondingDevice = null;

    /**
     * 获取已保存地址对应的打印机
     * @param bluetoothDeviceList
     * @return
     */
    private BluetoothDevice findSavedDevice(ArrayList<BluetoothDevice> bluetoothDeviceList) {
        // Matches the saved address exactly against each bonded device's address. An empty saved
        // address or no match returns null.
        String labelPrintAddress = PreferenceUtils.getString(suffix + "LabelPrintIpAddress", "");
        if (!TextUtils.isEmpty(labelPrintAddress)) {
            for (int j = 0; j < bluetoothDeviceList.size(); j++) {
                if (bluetoothDeviceList.get(j).getAddress().equals(labelPrintAddress))
                    return bluetoothDeviceList.get(j);
            }
            return null;
        }
        return null;
    }
    /**
     * Passed to PrinterInstance. Message 1 re-checks the bond state and posts itself again every
     * 50 ms while the state is BOND_BONDING. Any other state ends the polling.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        LogUtil.w("MerchandiseListActivity","bondingDevice.getBondState()" + bondingDevice.getBondState());
                        switch (bondingDevice.getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                mHandler.sendEmptyMessageDelayed(1, 50);
                                break;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void connectPrinter(BluetoothDevice selectDevice) {
        bondingDevice = selectDevice;
        // The instance is created once and then reused, even if a later call passes another
        // device.
        if (labelPrinterInstance == null) {
            labelPrinterInstance = PrinterInstance.getPrinterInstance(selectDevice, mHandler);
        }
        // A device with bond state BOND_NONE starts no connect thread.
        if (selectDevice.getBondState() != BluetoothDevice.BOND_NONE) {
            new PrinterConnectThread().start();
        }
    }

    /**
     * 连接打印机并启动打印服务的子线程
     */
    private class PrinterConnectThread extends Thread {
        @Override
        public void run() {
            // Starts at -1, so if openConnection fails, the handler still gets a status and
            // reports the failure.
            int currentStatus = -1;
            if (labelPrinterInstance != null) {
                // If already connected, the current status is reported and the print service
                // starts at once, whatever that status is. A fresh connection starts the service
                // only on status 0.
                if (isConnected) {
                    currentStatus = labelPrinterInstance.getCurrentStatus();
                    printStatusHandler.sendEmptyMessage(currentStatus);
                    LogUtil.d("MerchandiseListActivity", "打印机连接状态：" + currentStatus + "isConnected = " + isConnected);
                    startLabelPrintService(labelPrintModels);
                    labelPrintModels.clear();
                }else {
                    try {
                        // A thrown exception is treated as a failed connection. The status query
                        // below still runs, so printStatusHandler can report the failure.
                        isConnected = labelPrinterInstance.openConnection();
                    } catch (Exception e) {
                        isConnected = false;
                        LogUtil.e("MerchandiseListActivity", "openConnection异常：" + e.toString());
                    }
                    if (labelPrinterInstance != null) {
                        currentStatus = labelPrinterInstance.getCurrentStatus();
                        printStatusHandler.sendEmptyMessage(currentStatus);
                        LogUtil.w("MerchandiseListActivity", "打印机连接状态：" + currentStatus);
                    } else {
                        LogUtil.e("MerchandiseListActivity", "mLabelPrinterInstance为null");
                    }

                    if (currentStatus == 0) {
                        AndroidUtil.showToast("执行打印服务");
                        startLabelPrintService(labelPrintModels);
                        // The model list is cleared after the service starts. prepareAndPrintLabel
                        // rebuilds it before each print.
                        labelPrintModels.clear();
                    }
                }
            } else {
                AndroidUtil.showToast("");
            }
        }
    }

    private void showConnectFailure() {
        // Besides the alert, the instance and the saved device are dropped. The next print then
        // goes through the Bluetooth screen to pick a printer again.
        alert("设备连接失败！\n1.若打印设备被占用，请稍候再试\n2.若打印设备未占用，请重启打印设备");
        if (labelPrinterInstance != null) {
            labelPrinterInstance.closeConnection();
            isConnected = false;
            labelPrinterInstance = null;
            labelPrinterDevice = null;
            LogUtil.w("MerchandiseListActivity","closeConnection已执行");
        }
    }

    private void onPrinterConnected(IDzPrinter.PrinterAddress printerAddress) {
        // Reached from jobCallback through uiHandler for the IDzPrinter route. The toast says
        // "connected" (连接成功) or, on disconnect, "connection failed" (连接失败).
        AndroidUtil.showToastMessage(this, "连接成功", Toast.LENGTH_SHORT);
    }

    private void onPrinterDisconnected() {
        AndroidUtil.showToastMessage(this, "连接失败", Toast.LENGTH_SHORT);
    }

    /**
     * 开启打印服务
     * @param labelPrintModels
     */
    private void startLabelPrintService(ArrayList<LabelPrintModel> labelPrintModels) {
        Intent intent = new Intent();
        // The models go into a bundle under printModelArrayList. LabelPrintService reads them from
        // BUNDLE_LABEL_PRINT with the same keys the Bluetooth screen uses.
        intent.setAction("com.obbedor.wise.seller.order.action.Bluetooth_LabelPrint");
        intent.setClass(this, LabelPrintService.class);
        Bundle bundle=new Bundle();
        bundle.putSerializable("printModelArrayList", labelPrintModels);
        intent.putExtra("BUNDLE_LABEL_PRINT", bundle);
        startService(intent);
    }


    Handler shakeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    // Opens help only when IsOpenHelpPage is false, so a shake while help is
                    // already open doesn't open it again.
                    if(!IsOpenHelpPage)
                        shakeAction();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // register this listener
        if (sensorManager != null) {
            // The shake listener stays registered from onResume to onStop, so shaking works only
            // while the screen is in the foreground.
            sensorManager.registerListener(sensorEventListener,
                    sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregister listener
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    public void shakeAction() {
        Intent intent = new Intent();
        // Opens the help page at the product-list module id.
        intent.setClass(baseContext,HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_List);
        startActivity(intent);
    }

    public String getSearchKey(){
        // Returns the static search text, which reflects the last submitted search or scan rather
        // than the text being typed.
        return SearchKey;
    }
}
