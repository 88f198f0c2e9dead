/*
 * Lets the user pick products for label printing, or open purchase bills to print from, across two
 * ViewPager tabs: tab 0 lists products and tab 1 lists purchase bills or inbound receipts. Tapping
 * product rows fills selectProduct and printCounts, and their summed counts in allEnableCount
 * drive the footer's print button. Printing packs the selected rows into LabelPrintModel objects
 * and starts LabelPrintConfirmActivity. A right-side SlidingMenu holds each tab's filters;
 * switching tabs swaps its layout and rebinds the shared view field, which the query methods read
 * filter values from. List requests go out through SaleAndStorageBusiness or IOBusiness, and
 * handle takes a reply only when its action matches the current tab, while the two permission
 * flags read in onCreate gate tab 1.
 */
package com.obbedor.wise.seller.labelprint;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.MultiLabelPrintPurchasedAdapter;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 通过商品和进货单打印标签的共用界面
 */
public class MultiLabelPrintActivity extends BaseTabListActivity implements View.OnClickListener {
    private SearchDropDownView product_class;
    private SearchDropDownView serialState;
    private SearchDropDownView stopSearch;
    private SearchDropDownView createStartDate;
    private SearchDropDownView createEndDate;
    private SearchDropDownView saleStartDate;
    private SearchDropDownView saleEndDate;
    private SearchDropDownView create_user;
    private SearchDropDownView branch;
    private SearchDropDownView operator_user;
    private SearchDropDownView warehouse_search;
    private SearchDropDownView write_back_search;
    private SearchDropDownView io_state;
    private SearchDropDownView bill_state;
    private ViewPager viewPager;
    private Button btnByProduct;
    private Button btnByStock;
    private TextView tvSelect;
    private ImageView ivByProduct;
    private ImageView ivByStock;
    private Button clear_btn;
    private TextView tvSelectAll;
    private TitleBarView titleBar;

    /**
     * Caps the total number of labels, which is the sum of per-product counts, not the number of
     * rows. printSelected refuses anything above it: two products at 600 each give 1200 and show
     * the out-of-range toast.
     */
    private final int maxPrintCount = 1000;//最多打印的条数
    private final String defaultBillType="进货入库单";
    private HashMap<String, Boolean> flagMap = new HashMap<String, Boolean>();
    private String stop = "", serialStateId = "";
    /**
     * Root of the menu layout currently set on slidingMenu. initProductMenu and initStockMenu
     * reassign it, so findViewById on it finds only the filters of the tab whose menu was set
     * last.
     */
    private View view = null;

    /**
     * Product id to label count. Entries are kept when a product is deselected, so selecting it
     * again restores the earlier count, and setSelectedProductCount may also store counts for
     * products that are not selected.
     */
    private Map<String, Integer> printCounts = new HashMap<String, Integer>(); // 需要打印标签的商品
    /**
     * Product id to its list row map; its key set is the selection. Every total iterates these
     * keys and unboxes printCounts.get(key), so each selected id must have a printCounts entry
     * before a total is computed.
     */
    private Map<String, Map<String, Object>> selectProduct = new HashMap<String, Map<String, Object>>();
    /**
     * Product ids mapped to true are left out of the labels built in startLabelPrint.
     * getIsSelectedProductEditTextEmptyMap returns this map itself, so entries can be added
     * through that getter.
     */
    private Map<String, Boolean> isSelectProductEditTextEmptyMap = new HashMap<String, Boolean>();

    private String class_id = "", actionName = "", search = "";
    private int tabIndex = 0; // 当前标签页
    /**
     * Chooses between the inbound-receipt list (true) and the purchase-bill list (false) on tab 1.
     * It decides which request loadBuyList sends, which adapter getListDataAdapter builds and
     * which id onBuyItemClick passes on. It starts from IsOpenIO, and onBillTypeResult and
     * resetSearchFilters change it later.
     */
    private boolean isShowIOList = IsOpenIO == 1; // 默认显示入库单列表
    private SaleAndStorageBusiness saleBusiness = new SaleAndStorageBusiness(this);
    private IOBusiness ioBiz = new IOBusiness(this);

    /**
     * loadPermission fills both flags during onCreate, and nothing shown here changes them after
     * that.
     */
    private boolean stockPermission;//进货单列表查询权限
    private boolean inStockPermission;//进货入库单列表查询权限

    /**
     * Sum of printCounts over the selected products, recomputed after each selection change;
     * printSelected compares it with maxPrintCount.
     */
    private int allEnableCount = 0;
    /**
     * Bill type name passed to MultiLabelPrintForBuyActivity when a receipt row is opened;
     * initStockMenu and onBillTypeResult set it.
     */
    private String selectBillStr = "";

    private LinearLayout footer;
    private boolean flag_serach_viewtwo=false;
    private boolean flag_serach=false;
    private String regeneratePrint_productState = "";//商品状态

    /**
     * Read once when the activity object is built, using the suffix value at that moment. A value
     * above 0 replaces the stock-based default for new print counts, and 0 makes
     * getSelectedProductCount report -1.
     */
    private int labelCountSetting = PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0);//默认打印份数
    /**
     * Order matters here. The views and the title's sliding menu must exist before anything reads
     * them, and loadPermission fills stockPermission and inStockPermission before loadData starts
     * the first reLoad, so the tab 1 checks see real values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        setImmersion();
        loadPermission();
        queryProductCount();
        loadData();
        hideHeaderForBranch();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_multilabel_print;
    }

    /**
     * Sets the product tab as the starting state. Its indicator is shown and the stock indicator
     * hidden, and the print button is made unclickable and grey until something is selected.
     */
    private void initView()
    {
        setImmersion();
        initTitle();

        ivByProduct = (ImageView)findViewById(R.id.ivByProduct);
        ivByStock = (ImageView)findViewById(R.id.ivByStock);
        ivByProduct.setVisibility(View.VISIBLE);
        ivByStock.setVisibility(View.GONE);

        initByTagetColor();

        btnByProduct = (Button)findViewById(R.id.btnByProduct);
        btnByStock = (Button)findViewById(R.id.btnByStock);
        btnByStock.setOnClickListener(this);
        btnByProduct.setOnClickListener(this);

        footer = (LinearLayout)findViewById(R.id.footer);
        tvSelect = (TextView)findViewById(R.id.tvSelect);
        tvSelectAll = (TextView)findViewById(R.id.tvSelectAll);
        tvSelect.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        tvSelect.setClickable(false);
        tvSelect.setTextColor(ContextCompat.getColor(MultiLabelPrintActivity.this,R.color.bottom_bar_top_line));

    }

    /**
     * Builds the title bar. The first tap on the search button opens the search box with the
     * current tab's hint; a tap while the box is showing stores its text in search and reloads.
     * The filter button opens slidingMenu, which is created further down; the lambda reads that
     * field only when tapped.
     */
    private void initTitle() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("打印标签");
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, v -> {
            if (titleBar.getSearchIsShow()) {
                search = titleBar.getSearchValue();
                reLoad();
            } else {
                if (tabIndex == 0) {
                    titleBar.showSearchCondition(true, "商品编号、名称、条形码");
                    flag_serach = true;
                } else {
                    titleBar.showSearchCondition(true, "单据编号、供应商名称、商品名称");
                    flag_serach_viewtwo = true;
                }
            }
        }, "搜索"); // 搜索

        // The keyboard's search, go and plain enter (IME_NULL) actions take the same path as a
        // second tap on the search button.
        titleBar.getEt_search().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
                search = titleBar.getSearchValue();
                reLoad();
                return true;
            }
            return false;
        });

        titleBar.setBtnRightSecond(R.drawable.title_filter_btn, v -> {
            slidingMenu.showMenu();
        }, "筛选"); // 筛选

        // Must run before initProductMenu, which sets its layout on slidingMenu.
        slidingMenu = createSlidingMenu();
        initProductMenu();
    }

    // 初始化菜单
    private void initProductMenu() {
        // Sets the product filter layout on the menu and rebinds view and the product filter
        // fields to it. The serial-number state filter is hidden for product type 2 or when serial
        // numbers are off for the login. Finish only reloads; handle closes the menu once the
        // product list arrives.
        slidingMenu.setMenu(R.layout.merchandise_list_menu);
        view = slidingMenu.getMenu();

        product_class = (SearchDropDownView) view.findViewById(R.id.product_class); // 商品分类
        serialState = (SearchDropDownView) view.findViewById(R.id.serial_state); // 序列号状态
        if(BusiUtil.getProductType() == 2
                || !(UserLoginInfo.getInstances().getIsOpenSN()))
            serialState.setVisibility(View.GONE);

        stopSearch = (SearchDropDownView) view.findViewById(R.id.product_stop_search); // 商品停用
        // 重置
        clear_btn = (Button) view.findViewById(R.id.clear_btn);
        clear_btn.setOnClickListener(v -> {
            resetProductFilters();
        });
        View btnFinish = view.findViewById(R.id.finish_btn);
        btnFinish.setOnClickListener(v -> {
            reLoad();
        });

    }


    // 初始化菜单
    private void initStockMenu() {
        // Sets the bill filter layout on the menu and rebinds view and the bill filter fields to
        // it. The bill type selector is shown when IsOpenIO is 1 or the product type is 51,
        // labelled as receipts or purchase bills according to isShowIOList. Otherwise it is
        // labelled as purchase bills.
        slidingMenu.setMenu(R.layout.label_print_select_sliding_menu);

        view = slidingMenu.getMenu();

        // 创建时间－开始
        createStartDate = (SearchDropDownView) view.findViewById(R.id.createStartDate);

        // 创建时间－截止
        createEndDate = (SearchDropDownView) view.findViewById(R.id.createEndDate);
        saleEndDate=(SearchDropDownView)view.findViewById(R.id.saleEndDate);
        // 进货时间-开始
        saleStartDate = (SearchDropDownView) view.findViewById(R.id.saleStartDate);

        create_user = (SearchDropDownView) view.findViewById(R.id.create_user); // 制单人员
        branch = (SearchDropDownView) view.findViewById(R.id.branch); // 单据门店


        bill_state = (SearchDropDownView) view.findViewById(R.id.bill_states); // 单据状态
        write_back_search=(SearchDropDownView)view.findViewById(R.id.write_back_search);
        bill_state.setIntentTag("MultiLabelPrintActivity");
        operator_user = (SearchDropDownView) view.findViewById(R.id.operator_user);
        warehouse_search = (SearchDropDownView) view.findViewById(R.id.warehouse_search);
        write_back_search.setVisibility(View.GONE);
        branch.setLabel("门店");
        if (BusiUtil.getProductType() == 2) {
            warehouse_search.setVisibility(View.GONE);// 仓库
        }
        if(BusiUtil.getProductType() == 1){
            branch.setVisibility(View.VISIBLE);
        }
        write_back_search = (SearchDropDownView) view.findViewById(R.id.write_back_search);

        io_state = (SearchDropDownView) view.findViewById(R.id.io_state);
        if (IsOpenIO == 1 || BusiUtil.getProductType() == 51) {
            if(isShowIOList)
                bill_state.setText("1", "进货入库单");
            else
                bill_state.setText("0", "进货单");
            selectBillStr = "进货入库单";
            bill_state.setVisibility(View.VISIBLE);
            view.findViewById(R.id.bill_state_line).setVisibility(View.VISIBLE);
        } else {
            bill_state.setText("0", "进货单");

            selectBillStr = "进货单";
        }
        // The finish button compares the start and end texts as strings, so the order is right
        // only when both use the same zero-padded, year-first layout. A start that sorts after its
        // end shows an alert and stops. Equal dates, or an empty side, go straight to reLoad.
        View btnFinish = view.findViewById(R.id.finish_btn);
        btnFinish.setOnClickListener(v -> {
            String startCreateDate=createStartDate.getText();
            String endCreateDate=createEndDate.getText();
            if(StringUtil.isStringNotEmpty(startCreateDate) && StringUtil.isStringNotEmpty(endCreateDate)) {
                if (startCreateDate.compareTo(endCreateDate) >= 1) {
                    alert("制单开始日期不能大于制单结束日期");
                    return;
                }
            }
            String startSaleDate=saleStartDate.getText();
            String endSaleDate=saleEndDate.getText();
            if(StringUtil.isStringNotEmpty(startSaleDate) && StringUtil.isStringNotEmpty(endSaleDate)) {
                if (startSaleDate.compareTo(endSaleDate) >= 1) {
                    alert("业务开始日期不能大于业务结束日期");
                    return;
                }
            }
            reLoad();
        });

        view.findViewById(R.id.clear_btn).setOnClickListener(v -> resetSearchFilters());
    }

    /**
     * 创建SlidingMenu
     *
     * @return SlidingMenu
     */
    private SlidingMenu createSlidingMenu() {
        // Builds a right-side menu that opens only by touches at the screen margin
        // (TOUCHMODE_MARGIN). It fades the content by 0.35 while sliding and attaches to the whole
        // window, and closing it hides the soft keyboard.
        SlidingMenu menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeEnabled(true);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menu.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        menu.setOnClosedListener(this::hideSoftInput);

        return menu;
    }

    private void hideSoftInput() {
        AndroidUtil.hideSoftInputFromWindow(MultiLabelPrintActivity.this);
    }

    /**
     * On the product tab the page size is set to APPConstants.PageMinSize before the count
     * request. A JSONException is only printed, so onCreate goes on to load the lists.
     */
    private void queryProductCount() {
        if (curentTabIndex == 0)
            nowPageSize = APPConstants.PageMinSize;
        try {
            saleBusiness.queryProductCount();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 前台页面的数据加载
     */
    private void loadData() {
        initListView();
        reLoad();
    }

    @Override
    public void InitViewPager() {
        setCurrentTabIndex(0);
        viewPager = (ViewPager) findViewById(R.id.vPager);// 找到ViewPager
        LayoutInflater mLi = getLayoutInflater();
        tabList.add(mLi.inflate(R.layout.io_in_inner_list, null));
        tabList.add(mLi.inflate(R.layout.io_in_inner_list, null));
        viewPager.setAdapter(new TabPagerAdapter(tabList));// 设置适配器
        viewPager.setCurrentItem(curentTabIndex);// 默认显示首页
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());// 设置ViewPager页面改变的事件
    }

    public void setCurrentTabIndex(int index) {
        curentTabIndex = index;
    }
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btnByProduct: // 按商品
                viewPager.setCurrentItem(0);
                break;
            case R.id.btnByStock: // 按进货单
                // The empty view appears when the bill view permission is missing, or when the
                // receipt type is chosen without inStockPermission. The page still moves to 1,
                // where onPageSelected repeats the check.
                if (!stockPermission) {
                    AndroidUtil.showToast("对不起，您没有操作权限");
                    setNoData(true);
                } else if (bill_state != null && "进货入库单".equals(bill_state.getText()) && !inStockPermission) {
                    setNoData(true);
                }
                viewPager.setCurrentItem(1);
                break;
            case R.id.tvSelect:
                printSelected();
                break;
            case R.id.tvSelectAll: // 全选、反选
                // Any listed row not yet selected means select all; otherwise everything is deselected.
                // Deselecting swaps in a new map but keeps printCounts, so earlier counts survive.
                if (!allListedSelected()) // 全选
                {
                    tvSelectAll.setText("全不选");
                    for (Map<String, Object> map : listData_one) {
                        String productId = map.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductId).toString();

                        if (!selectProduct.containsKey(productId)) { // 没选
                            selectProduct.put(productId, map);

                            suffix = UserLoginInfo.getInstances().getContactId();

                            if (!printCounts.containsKey(productId)) {
                                // Default count for a newly selected product: labelCountSetting
                                // when above 0, otherwise the truncated AvailableStockCount when
                                // above 0, otherwise StockCount truncated with a floor of 1. For
                                // example, 3.7 available gives 3; 0 available with StockCount 2.5
                                // gives 2; StockCount 0 gives 1.
                                if (labelCountSetting > 0) {
                                    printCounts.put(productId, labelCountSetting);
                                } else {

                                    int total = 0;
                                    if (map.containsKey("AvailableStockCount")) {
                                        total = (int) Double
                                                .valueOf(map.get("AvailableStockCount").toString()).doubleValue();
                                    }

                                    if (total > 0)
                                        printCounts.put(productId, total);
                                    else {
                                         double count = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, "StockCount"));
                                        printCounts.put(productId, Math.max(1, (int) count));
                                    }
                                }
                            }
                        }
                    }
                    tvSelect.setClickable(true);
                    tvSelect.setTextColor(ContextCompat.getColor(MultiLabelPrintActivity.this,R.color.form_button_text));
                    // Sums every id in selectProduct, not only the rows just added, so products
                    // chosen earlier stay counted.
                    int selectedCount = 0;
                    for (String key : selectProduct.keySet()) {
                        selectedCount += printCounts.get(key);
                    }
                    allEnableCount = selectedCount;
                    tvSelect.setText("打印（" + selectedCount + "）");
                } else { // 全不选
                    selectProduct = new HashMap<String, Map<String, Object>>();
                    tvSelectAll.setText("全选");
                    tvSelect.setClickable(false);
                    tvSelect.setText("打印（0）");
                    allEnableCount = 0;
                    tvSelect.setTextColor(ContextCompat.getColor(MultiLabelPrintActivity.this,R.color.bottom_bar_top_line));
                }
                adapter_one.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * An empty list counts as fully selected, so with no rows the select-all button takes the
     * deselect branch.
     */
    private boolean allListedSelected() {
        for (Map<String, Object> map : listData_one) {
            if (!selectProduct.containsKey(map.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductId).toString()))
                return false;
        }
        return true;
    }

    /**
     * Blocks printing only when the label total is above maxPrintCount, so a total of exactly 1000
     * still prints.
     */
    private void printSelected() {// 打印选中的商品
        if (allEnableCount > maxPrintCount) {
            AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
        } else {
            startLabelPrint();
        }
    }

    /**
     * Builds one LabelPrintModel for each selected product not flagged true in
     * isSelectProductEditTextEmptyMap. It copies name, code, barcode, form, formatted attributes,
     * price and stock count from the row map, and the count from printCounts. The list goes to
     * LabelPrintConfirmActivity with printType 1 inside the BUNDLE_LABEL_PRINT bundle, and the
     * activity starts even when every product was skipped and the list is empty.
     */
    private void startLabelPrint() {
        ArrayList<LabelPrintModel> printModelArrayList = new ArrayList<LabelPrintModel>();
        for (String productId : selectProduct.keySet()) {
            if (selectProduct.containsKey(productId)) {
                if (!isSelectProductEditTextEmptyMap.containsKey(productId)
                        || !isSelectProductEditTextEmptyMap.get(productId)) {
                    Map<String, Object> map = selectProduct.get(productId);

                    LabelPrintModel labelPrintModel = new LabelPrintModel();
                    labelPrintModel.setProductName(map.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductName).toString());
                    labelPrintModel.setProductCode(map.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductCode).toString());
                    labelPrintModel.setBarCodeStr(map.get(MultiPrintByMerchandiseListAdapter.PARAM_BarCode).toString());
                    labelPrintModel.setProductForm(map.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductForm).toString());
                    labelPrintModel.setProductAttr(BusiUtil.formatPropertyList(map.get(MultiPrintByMerchandiseListAdapter.PARAM_PropertyList).toString(), ","));
                    // Only rows that carry PARAM_PropertyText1 get the five property texts; other
                    // rows leave them unset.
                    if (map.containsKey(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText1)) {
                        labelPrintModel.setProductProperty1(map.get(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText1).toString());
                        labelPrintModel.setProductProperty2(map.get(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText2).toString());
                        labelPrintModel.setProductProperty3(map.get(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText3).toString());
                        labelPrintModel.setProductProperty4(map.get(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText4).toString());
                        labelPrintModel.setProductProperty5(map.get(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText5).toString());
                    }
                    // The price text is formatted to BaseActivity.MoneyDecimalDigits decimal
                    // places before it goes on the label.
                    labelPrintModel.setSalePrice(StringUtil.parseMoneyView(map.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductSalePrice).toString(), BaseActivity.MoneyDecimalDigits));
                    labelPrintModel.setProductCount(map.get(MultiPrintByMerchandiseListAdapter.PARAM_CurStoreCount).toString());
                    labelPrintModel.setProductUnitName(map.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductUnitName).toString());
                    labelPrintModel.setPrintCount(printCounts.get(productId));
                    // The barcode-first preference defaults to 1, so if it was never stored the
                    // barcode is printed first.
                    if (PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1)
                        labelPrintModel.setPrintBarCodeFirst(true);
                    else
                        labelPrintModel.setPrintBarCodeFirst(false);
                    printModelArrayList.add(labelPrintModel);
                }
            }
        }
        Intent intent = new Intent();
        intent.setClass(MultiLabelPrintActivity.this, LabelPrintConfirmActivity.class);
        Bundle labelPrintbundle = new Bundle();
        intent.putExtra("printType", 1);
        labelPrintbundle.putSerializable("printModelArrayList", printModelArrayList);
        intent.putExtra("BUNDLE_LABEL_PRINT", labelPrintbundle);
        startActivity(intent);
    }

    /**
     * Highlights the button of the tab in tabIndex and paints the other one black. Any other index
     * leaves both colors unchanged.
     */
    private void initByTagetColor() {
        switch (tabIndex) {
            case 0:
                ((Button) findViewById(R.id.btnByProduct)).setTextColor(getResources().getColor(R.color.tab_select_line));
                ((Button) findViewById(R.id.btnByStock)).setTextColor(getResources().getColor(R.color.black));
                break;
            case 1:
                ((Button) findViewById(R.id.btnByProduct)).setTextColor(getResources().getColor(R.color.black));
                ((Button) findViewById(R.id.btnByStock)).setTextColor(getResources().getColor(R.color.tab_select_line));
                break;
        }
    }

    /**
     * Keeps tabIndex, the footer, the indicators, the filter menu and the search hint in step with
     * the page the user moves to.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public MyOnPageChangeListener() {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageSelected(int index) {
            switch (index) {
                case 0:
                    // The print footer appears only on the product tab. On the bill tab rows open
                    // MultiLabelPrintForBuyActivity instead.
                    footer.setVisibility(View.VISIBLE);
                    tabIndex = 0;
                    setCurrentTabIndex(0);
                    initByTagetColor();
                    ivByProduct.setVisibility(View.VISIBLE);
                    ivByStock.setVisibility(View.GONE);
                    // Setting the menu layout again on each switch rebinds view, which
                    // loadProductList and loadBuyList read filters from.
                    initProductMenu();// 初始化菜单
                    // 之前没有加载过，加载
                    if (!already_load_tab_one) {
                        // loadProductList sets already_load_tab_one, so coming back to this tab
                        // keeps the list and sends no new request.
                        loadData();
                    }
                    // The search box closes on every switch and takes the new tab's hint, but the
                    // search text in the field stays for the next query.
                    titleBar.setSearchHint("商品编号、名称、条形码");
                    if(flag_serach) {
                        titleBar.showSearchCondition(false, "商品编号、名称、条形码");
                    }else{
                        titleBar.showSearchCondition(false, "商品编号、名称、条形码");
                    }
                    break;
                case 1:
                    footer.setVisibility(View.GONE);
                    tabIndex = 1;
                    ivByStock.setVisibility(View.VISIBLE);
                    ivByProduct.setVisibility(View.GONE);
                    setCurrentTabIndex(1);
                    initByTagetColor();
                    initStockMenu();// 初始化菜单
                    // 之前没有加载过，加载
                    if (!already_load_tab_two) {
                        loadData();
                    }
                    titleBar.setSearchHint("单据编号、供应商名称、商品名称");
                    if(flag_serach_viewtwo){
                        titleBar.showSearchCondition(false, "单据编号、供应商名称、商品名称");
                    }else{
                        titleBar.showSearchCondition(false, "单据编号、供应商名称、商品名称");
                    }
                    // Runs after initStockMenu, so bill_state exists by the time its label is
                    // tested.
                    if (!stockPermission) {
                        setNoData(true);
                        AndroidUtil.showToast("对不起，您没有操作权限");
                    } else if (bill_state != null && "进货入库单".equals(bill_state.getText()) && !inStockPermission)
                        setNoData(true);

                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void setNoData(boolean tag) {
        if (tag) {
            if (tabIndex == 0) {
                mPullDownView_one.setVisibility(View.GONE);
                llNoDataRoot_one.setVisibility(View.VISIBLE);
            } else if (tabIndex == 1) {
                mPullDownView_two.setVisibility(View.GONE);
                llNoDataRoot_two.setVisibility(View.VISIBLE);
            }
        } else {
            if (tabIndex == 0) {
                mPullDownView_one.setVisibility(View.VISIBLE);
                llNoDataRoot_one.setVisibility(View.GONE);
            } else {
                if (bill_state == null) return;
                if (!stockPermission) {
                    mPullDownView_two.setVisibility(View.GONE);
                    llNoDataRoot_two.setVisibility(View.VISIBLE);
                    return;
                }
                if ("进货入库单".equals(bill_state.getText())) {
                    if (inStockPermission) {
                        mPullDownView_two.setVisibility(View.VISIBLE);
                        llNoDataRoot_two.setVisibility(View.GONE);
                    } else {
                        mPullDownView_two.setVisibility(View.GONE);
                        llNoDataRoot_two.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (stockPermission) {
                        mPullDownView_two.setVisibility(View.VISIBLE);
                        llNoDataRoot_two.setVisibility(View.GONE);
                    } else {
                        mPullDownView_two.setVisibility(View.GONE);
                        llNoDataRoot_two.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    @Override
    public void handle(Object obj, MessageType msgType) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData retData = (BusinessData) obj;
                if (retData.getActionName().equals("SaleAndStorageBusiness.ACT_QueryInventory") && tabIndex == 0)//请求商品列表返回
                {
                    addData(retData, "");
                    LogUtil.i("MultiLabelPrintActivity", "ACT_QueryInventory:" + retData.getData().toString());
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.toggle();
                    }
                } else if (retData.getActionName().equals("SaleAndStorageBusiness.queryBuyList") && tabIndex == 1) {
                    addData(retData, "StrBuyDate");
                    LogUtil.w("MultiLabelPrintActivity", "ACT_queryBuyList:" + retData.getData().toString());
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.toggle();
                    }
                } else if (retData.getActionName().equals("IOBusiness.QueryIOINList") && tabIndex == 1) {
                    addData(retData, "IODate");
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.toggle();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void query() {
        switch (tabIndex) {
            case 0:// 商品列表
                loadProductList();
                break;
            case 1:// 进货单列表
                // 权限判断
                LogUtil.d("MultiLabelPrintActivity","是否有权限："+ BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_VIEW));
                if (!stockPermission || (isShowIOList && !inStockPermission)) {
                    setNoData(true);
                } else {
                    loadBuyList();
                }
                break;
        }
    }

    /**
     * Reads each bill filter from view by id, so it must run while the bill menu is the one set.
     * query calls it only on tab 1, which is reached through onPageSelected setting that menu.
     * already_load_tab_two is set before the request, so switching back does not send it again
     * even if it failed. Both requests page with curPageIndex_two and APPConstants.PageMinSize.
     */
    private void loadBuyList() {
        try {
            SearchDropDownView write_back_search = (SearchDropDownView) view.findViewById(R.id.write_back_search);
            String writeBackState = write_back_search.getText();
            String startCreateDate = ((SearchDropDownView) (view.findViewById(R.id.createStartDate))).getText();
            String endCreateDate = ((SearchDropDownView) (view.findViewById(R.id.createEndDate))).getText();
            String saleStartDate = ((SearchDropDownView) (view.findViewById(R.id.saleStartDate))).getText();
            String saleEndDate = ((SearchDropDownView) (view.findViewById(R.id.saleEndDate))).getText();
            String createUserId = ((SearchDropDownView) (view.findViewById(R.id.create_user))).getSelectValue();
            String operatorUserId = ((SearchDropDownView) (view.findViewById(R.id.operator_user))).getSelectValue();
            String warehouseId = ((SearchDropDownView) (view.findViewById(R.id.warehouse_search))).getSelectValue();
            String branchId = ((SearchDropDownView) (view.findViewById(R.id.branch))).getSelectValue();
            String ioState = ((SearchDropDownView) (view.findViewById(R.id.io_state))).getSelectValue();// 入库状态
            String isIO = "0";
            String billState = "";
            // isIO and billState become "1" only when actionName equals
            // WiseActions.BuyReturnAdd_Action. Otherwise the purchase-bill request sends "0" and
            // an empty state.
            if (WiseActions.BuyReturnAdd_Action.equals(actionName)) {// 从采购退货入口进入
                isIO = "1";
                billState = "1";
            }
            already_load_tab_two = true;
            if (isShowIOList) {
                ioBiz.queryIOInList("", "1", branchId, "", "1", writeBackState, warehouseId, search,
                        startCreateDate, endCreateDate, saleStartDate, saleEndDate, createUserId,
                        operatorUserId, curPageIndex_two, APPConstants.PageMinSize);
            } else {
                saleBusiness.queryBuyList(billState, ioState, isIO, branchId, false, writeBackState, warehouseId,
                        search.trim(), startCreateDate, endCreateDate, saleStartDate, saleEndDate, createUserId, operatorUserId, "",
                        curPageIndex_two, APPConstants.PageMinSize, "", "", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the stop switch text read now, plus serialStateId and class_id kept from
     * onActivityResult. already_load_tab_one is set before the request, so returning to the tab
     * does not send it again.
     */
    private void loadProductList() {
        stop = ((SearchDropDownView) (view.findViewById(R.id.product_stop_search))).getText();
        LogUtil.d("MultiLabelPrintActivity", "productStop:" + stop);
        LogUtil.d("MultiLabelPrintActivity", "serialState:" + serialStateId);
        already_load_tab_one = true;
        try {
            saleBusiness.queryInventory(
                    serialStateId,
                    "",
                    stop,
                    "",
                    "",
                    search.trim(),
                    class_id,
                    curPageIndex_one,
                    APPConstants.PageMinSize, "1", "", "", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initListItemKey() {
        switch (tabIndex) {
            case 0:
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductId);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductForm);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductName);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductCode);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_PropertyList);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_BarCode);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductImg);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductRemark);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductSalePrice);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_SN_MANAGE);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ClassName);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_StrPropertyValue);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_Ext1);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_IsSys);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_SNManage);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductState);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_CurStoreCount);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_ProductUnitName);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_StockCount);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_AvailableStockCount);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_PropertyList1);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText1);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText2);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText3);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText4);
                listItemKey_one.add(MultiPrintByMerchandiseListAdapter.PARAM_PropertyText5);
                break;
            case 1:
                listItemKey_two.add("IOId");
                listItemKey_two.add("IONo");
                listItemKey_two.add("IOState");
                listItemKey_two.add("IODate");
                listItemKey_two.add("BusiNo");
                listItemKey_two.add("CRName");
                listItemKey_two.add("CRType");
                listItemKey_two.add("WarehouseName");
                listItemKey_two.add("BranchName");
                listItemKey_two.add("BusiType");
                listItemKey_two.add("WriteBack");
                listItemKey_two.add("IOType");
                listItemKey_two.add("CreateUserId");
                listItemKey_two.add("BusiUserId");
                listItemKey_two.add("BuyNo");
                listItemKey_two.add("OtherFee");
                listItemKey_two.add("BuyId");
                listItemKey_two.add("BuyAmtStr");
                listItemKey_two.add("SupplierName");
                listItemKey_two.add("DisCountAmtStr");
                listItemKey_two.add("DiscountRateStr");
                listItemKey_two.add("StrBuyDate");
                listItemKey_two.add("RealPayAmtStr");
                listItemKey_two.add("StrStatrDate");
                listItemKey_two.add("BuyUserName");
                listItemKey_two.add("BuyUserName");
                listItemKey_two.add("WriteBack");
                listItemKey_two.add("CreateUserName");
                listItemKey_two.add("StrProductName");
                listItemKey_two.add("BillState");
                listItemKey_two.add("FAReceAmt");
                listItemKey_two.add("IOState");
                listItemKey_two.add("TotalAmt");
                listItemKey_two.add("CreateUserName");
                listItemKey_two.add("CreateDate");
                listItemKey_two.add("IsRealTimeIO");
                listItemKey_two.add("SupplierIsStop");
                listItemKey_two.add("BuyUser");
                listItemKey_two.add("CreateUserId");
                listItemKey_two.add("StrProductName");
                break;
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        if (tabIndex == 0)
            return new MultiPrintByMerchandiseListAdapter(MultiLabelPrintActivity.this, listData_one);
        else if (isShowIOList)
            return new IOInListDataAdapter(MultiLabelPrintActivity.this, listData_two);
        else
            return new MultiLabelPrintPurchasedAdapter(MultiLabelPrintActivity.this, listData_two);
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        if (tabIndex == 0) {
            onProductItemClick(position);
        } else {
            onBuyItemClick(parent, view, position, id);
        }
        super.onItemClick(parent, view, position, id);
    }

    /**
     * Ignores taps while the list is refreshing and positions past the data. A tap toggles the
     * product. A product with no stored count gets labelCountSetting when above 0, otherwise
     * StockCount truncated, with a floor of 1 in both cases; unlike select-all it does not look at
     * AvailableStockCount. For example, StockCount 0.5 gives 1 and 7.9 gives 7.
     */
    public void onProductItemClick(int position) {
        if (getIsRefreshing()) return;

        if (position >= listData_one.size()) return;

        Map<String, Object> theMap = listData_one.get(position);
        String productId = theMap.get(MultiPrintByMerchandiseListAdapter.PARAM_ProductId).toString();// 商品Id

        if (selectProduct.keySet().contains(productId))
            selectProduct.remove(productId);
        else {
            if (!printCounts.containsKey(productId)) {

                double count = StringUtil.strToDouble(theMap.get("StockCount").toString());
                if (labelCountSetting > 0) {
                    count = labelCountSetting;
                }
                if (count < 1)
                    count = 1;
                printCounts.put(productId, (int) count);
            }
            selectProduct.put(productId, theMap);
        }
        adapter_one.notifyDataSetChanged();// 数据改变

        // The select-all label reads 反选 only when every listed row is selected. The select-all
        // handler checks the listed rows, so either label toggles correctly.
        if (selectProduct.size() > 0) {// 有选中
            if (listData_one.size() == selectProduct.size())
                tvSelectAll.setText("反选");
            else
                tvSelectAll.setText("全选");

            int selectedCount = 0;
            for (String key : selectProduct.keySet()) {
                selectedCount += printCounts.get(key);
            }
            allEnableCount = selectedCount;
            tvSelect.setText("打印（" + selectedCount + "）");
            tvSelect.setTextColor(ContextCompat.getColor(MultiLabelPrintActivity.this,R.color.form_button_text));

            // Print stays unclickable when the selected counts add up to 0, for example a single
            // product whose count was set to 0.
            if(selectedCount > 0){
                tvSelect.setClickable(true);
            }else{
                tvSelect.setClickable(false);
            }
        } else {
            tvSelect.setText("打印（0）");
            tvSelect.setTextColor(ContextCompat.getColor(MultiLabelPrintActivity.this,R.color.bottom_bar_top_line));
            tvSelect.setClickable(false);
        }
    }

    /**
     * Opens the chosen bill's own print screen, passing IsIO and BusiId taken from IOId for
     * receipts or BuyId for purchase bills. selectBillStr is passed only for receipts.
     */
    private void onBuyItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getIsRefreshing()) return;

        if (position >= listData_two.size()) return;

        Intent detailAct = new Intent(MultiLabelPrintActivity.this, MultiLabelPrintForBuyActivity.class);
        if (isShowIOList)
        {
            detailAct.putExtra("BusiId", listData_two.get(position).get("IOId").toString());
            detailAct.putExtra("selectBillStr", selectBillStr);
        }
        else {
            detailAct.putExtra("BusiId", listData_two.get(position).get("BuyId").toString());
        }
        detailAct.putExtra("IsIO", isShowIOList);
        startActivity(detailAct);
    }

    public boolean hasSelectedProduct(String productId){
        return selectProduct.containsKey(productId);
    }

    /**
     * Returns the stored count if there is one. Otherwise it returns labelCountSetting when above
     * 0, -1 when it is 0 (no default set), and 1 only for a negative setting. For example, with no
     * stored count and a setting of 5 it returns 5.
     */
    public int getSelectedProductCount(String productId){
        if(printCounts.containsKey(productId))
            return printCounts.get(productId);
        if(labelCountSetting > 0)
            return labelCountSetting;
        else if(labelCountSetting==0) // 未设置默认份数
        {
            return -1;
        }
        return 1;
    }

    /**
     * Stores the count whether or not the product is selected, then recomputes the total over
     * selected products only. With A=3 and B=2 selected, setting C to 5 leaves the total at 5
     * until C is selected. Print is enabled only when the total is above 0.
     */
    public void setSelectedProductCount(String productId, int count){
        printCounts.put(productId, count);// 只管储存即可，选中的时候，不做是否选中的判断
        int selectedCount = 0;
        for (String key : selectProduct.keySet()) {
            selectedCount += printCounts.get(key);
        }
        allEnableCount = selectedCount;
        tvSelect.setText("打印（" + selectedCount + "）");
        if(selectedCount > 0) {//打印大于0的条数，才可点击
            tvSelect.setClickable(true);
            tvSelect.setTextColor(ContextCompat.getColor(MultiLabelPrintActivity.this,R.color.form_button_text));
        } else {//不大于0
            tvSelect.setClickable(false);
            tvSelect.setTextColor(ContextCompat.getColor(MultiLabelPrintActivity.this,R.color.bottom_bar_top_line));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("MultiLabelPrintActivity", "requestCode" + requestCode);
        if (curentTabIndex == 0) {
            if (requestCode == 105) {
                if (product_class != null && data != null) {
                    class_id = data.getStringExtra("ClassId");// 商品分类
                    String class_name = data.getStringExtra("ClassName");
                    LogUtil.d("MultiLabelPrintActivity", "ClassId= " + class_id);
                    LogUtil.d("MultiLabelPrintActivity", "ClassName= " + class_name);
                    product_class.setText(data.getStringExtra("ClassName"));
                }
            } else if (requestCode == 101 && resultCode == 30) {
                serialState.setText(data.getStringExtra("Name"));
                serialState.setRelateId(data.getStringExtra("Id"));
                serialStateId = data.getStringExtra("Id");// 序列号状态
                LogUtil.d("MultiLabelPrintActivity", "serialState:" + serialStateId);
                LogUtil.d("MultiLabelPrintActivity", "Name" + data.getStringExtra("Name"));
            }
        } else if (curentTabIndex == 1) {
            if (requestCode == 34)// 选择单据类型
            {
                onBillTypeResult(resultCode, data);
            } else if (requestCode == 3)// 选择仓库
            {
                onWarehouseResult(resultCode, data);
            } else if (requestCode == 5)// 选择制单人员
            {
                onCreateUserResult(resultCode, data);
            } else if (requestCode == 4)// 选择经办人
            {
                onOperatorResult(resultCode, data);
            } else if (requestCode == 2)// 选择门店
            {
                onBranchResult(resultCode, data);
            }
        }
    }

    private void onCreateUserResult(int resultCode, Intent data) {
        // Acts only when data carries an Id extra, writing the id and name into the create-user
        // filter. resultCode is not checked.
        if (data != null && data.hasExtra("Id"))
            ((SearchDropDownView) (view.findViewById(R.id.create_user))).setText(data.getStringExtra("Id"),
                    data.getStringExtra("Name"));
    }

    private void onOperatorResult(int resultCode, Intent data) {
        // Same rule as the create-user handler, writing into the operator filter.
        if (data != null && data.hasExtra("Id"))
            ((SearchDropDownView) (view.findViewById(R.id.operator_user))).setText(data.getStringExtra("Id"),
                    data.getStringExtra("Name"));
    }

    private void onBillTypeResult(int resultCode, Intent data) {
        // Updates the bill label, selectBillStr and the empty view, then sets isShowIOList from
        // the selected value "1". Missing bill permission gives the empty view and a toast, and
        // the receipt type also needs inStockPermission. The list is not fetched again here, so
        // the new type loads on the next reload.
        if (data != null && data.hasExtra("Id")) {
            String name = data.getStringExtra("Name");
            bill_state.setText(data.getStringExtra("Id"), name);
            selectBillStr = name;
            if(!stockPermission){
                setNoData(true);
                AndroidUtil.showToast("对不起，您没有操作权限");
            }else if (name.equals("进货入库单")) {
                if(inStockPermission)
                    setNoData(false);
                else
                    setNoData(true);
            } else {
                LogUtil.d("MultiLabelPrintActivity", " onSelectBillTypeResult（） setNoData(false)");
                setNoData(false);
            }

            isShowIOList = bill_state.getSelectValue().equals("1") ? true : false;

            LogUtil.d("MultiLabelPrintActivity", "isShowIOList:" + isShowIOList);
            LogUtil.d("MultiLabelPrintActivity", "bill_state.getSelectValue():" + bill_state.getSelectValue());
        }
    }

    private void onWarehouseResult(int resultCode, Intent data) {
        // Same Id-only rule, writing into the warehouse filter found through view.
        if (data != null && data.hasExtra("Id"))
            ((SearchDropDownView) (view.findViewById(R.id.warehouse_search))).setText(data.getStringExtra("Id"),
                    data.getStringExtra("Name"));
    }

    private void onBranchResult(int resultCode, Intent data) {
        // Same Id-only rule, using the branch field bound by initStockMenu.
        if (data != null && data.hasExtra("Id"))
            branch.setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
    }

    // 处理返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open filter menu and consumes the key; otherwise the activity handles
        // back as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK)// 监控/拦截／屏蔽返回键
        {
            // 如果菜单打开了，关闭菜单
            if (slidingMenu != null) {
                if (slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * 重置商品筛选
     */
    private void resetProductFilters() {

        // Clears the product filters both in the fields and in the menu widgets. Nothing reloads
        // until finish is pressed. For product type 51 it also resets the label icons and the
        // product state filter.
        class_id = "";
        stop = "";
        serialStateId = "";

        product_class.setText("");
        serialState.setText("");
        stopSearch.closeSwitch();

        if (BusiUtil.getProductType() == 51) {
            ((ImageView) view.findViewById(R.id.iv_label_new)).setImageResource(R.drawable.order_product_label_new_n);
            ((ImageView) view.findViewById(R.id.iv_label_recommendation)).setImageResource(R.drawable.order_product_label_recommendation_n);
            ((ImageView) view.findViewById(R.id.iv_label_hot)).setImageResource(R.drawable.order_product_label_hot_n);
            ((SearchDropDownView) view.findViewById(R.id.sddv_product_state)).setText("");
            regeneratePrint_productState = "";
        }
    }

    /**
     * 重置搜索条件
     */
    private void resetSearchFilters() {
        // Returns when no menu has been set. Otherwise it clears the bill filters held by the
        // fields initStockMenu bound, sets the write-back filter to "0" and resets the bill type.
        if (view == null) return;

        createStartDate.setText("");
        createEndDate.setText("");
        saleStartDate.setText("");
        createStartDate.setText("");
        createEndDate.setText("");
        saleEndDate.setText("");
        create_user.setText("");
        branch.setText("");
        operator_user.setText("");
        warehouse_search.setText("");
        warehouse_search.setBranchId("");
        write_back_search.setText("0");
        io_state.setText("");
        // Resets the bill type and the list together, so the label and the
        // queried list agree.
        if (IsOpenIO == 1 && inStockPermission) {
            bill_state.setText("1", "进货入库单");
            isShowIOList = true;// 默认显示入库单列表
        } else {
            bill_state.setText("0", "进货单");
            isShowIOList = false;
        }
    }

    // 门店隐藏
    private void hideHeaderForBranch() {
        // Hides the header only for product type 1 when the login is not on the system branch.
        if (BusiUtil.getProductType() == 1
                && !UserLoginInfo.getInstances().getIsSysBranch()) {
            findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    // 加载权限
    private void loadPermission() {
        // Reads view permission for the purchase-bill menu and the receipt menu. query, setNoData,
        // onClick, onBillTypeResult and the page listener all test these values.
        stockPermission = BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_VIEW);
        inStockPermission = BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_VIEW);
        LogUtil.d("MultiLabelPrintActivity", "进货单查询权限:stockPermission:" + stockPermission);
        LogUtil.d("MultiLabelPrintActivity", "进货入库单查询权限:inStockPermission:" + inStockPermission);
    }

    public Map<String, Boolean> getIsSelectedProductEditTextEmptyMap() {
        return isSelectProductEditTextEmptyMap;
    }

    @Override
    public void onDestroy() {
        // Closes the static printer connection, clears LabelPrintConfirmActivity.isConnected and
        // drops the instance, so both static fields agree that no printer is connected. All of
        // this happens before super.onDestroy.
        if (PrinterInstance.mPrinter != null) {
            PrinterInstance.mPrinter.closeConnection();
            LabelPrintConfirmActivity.isConnected = false;
            PrinterInstance.mPrinter = null;
            LogUtil.d("MultiLabelPrintActivity", "蓝牙已断开连接");
        }
        super.onDestroy();
    }
}
