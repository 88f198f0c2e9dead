/*
 * Shows products for one tag label per tab, across three tabs. Each tab asks the server for the
 * products that carry its label, and a user with edit permission can add products to that label or
 * remove it from selected ones. The inherited per-tab fields ending in _one, _two and _three (list
 * data, adapter, page index, pull-down view, empty view and item keys) are picked by
 * currentTabType, so any method that touches them must run after that field is set. A page change
 * resets the filters, sets the tab type and label, and calls initData, which clears the tab's rows
 * and runs query. Server replies arrive in handle, which appends rows on success or shows a dialog
 * on failure. Remove mode collects selected product ids in a set, sends them as one comma-joined
 * string, and reloads the current tab after a successful removal.
 */
package com.obbedor.wise.seller.order.marketing;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.order.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Extends BaseTabListActivity, which supplies the tab list, paging counters, sliding menu and
 * business object used here without being declared in this class.
 */
public class ProductLabelMainActivity extends BaseTabListActivity {
    /**
     * 标签类别
     */
    private String labelName = "推荐";
    /**
     * 当前Tab类别:0-->最新商品；1-->热销商品；2-->推荐商品
     */
    private int currentTabType = 0;
    /**
     * 是否处于删除状态
     */
    private boolean removeMode;

    //选中要删除的商品
    private Set<String> selectedRemoveProducts = new HashSet<>();

    /**
     * Sent with every query after trimming; only performSearch sets it and resetFilter clears it.
     */
    private String searchKeyword = "";
    private String searchPageNo = "1";

    /**
     * Holds the three tab pages; onChangeTab moves it, and its page listener switches all tab
     * state.
     */
    private ViewPager viewPager;

    /**
     * One indicator per tab; after each page change exactly one is visible, matching
     * currentTabType.
     */
    private ImageView newIndicator;
    private ImageView hotIndicator;
    private ImageView recommendIndicator;

    /**
     * Tab buttons whose text color is set by updateTabColors; onChangeTab matches their ids.
     */
    private Button newTabButton;
    private Button hotTabButton;
    private Button recommendTabButton;

    /**
     * Its text is changed to match the tab's label on each page change.
     */
    private Button addButton;
    /**
     * Tapped from code on every page change so that switching tabs leaves remove mode.
     */
    private Button cancelRemoveButton;

    /**
     * These two layouts are shown one at a time: removeLayout in remove mode and modifyLayout
     * otherwise.
     */
    private LinearLayout removeLayout;
    private LinearLayout modifyLayout;

    /**
     * Hosts the search box and the search and filter buttons set up in initTitleBar.
     */
    private TitleBarView titleBar;

    //侧滑菜单View
    private View slidingMenuView = null;

    //侧拉菜单中的相关筛选控件
    private SearchDropDownView productStopSearch;
    /**
     * Filter controls in the sliding menu; query reads them and resetFilter clears them.
     */
    private SearchDropDownView serialStateSearch;
    private SearchDropDownView productStateSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void InitViewPager() {
        // The index is set before the pager exists so that setCurrentItem below opens on the first
        // page.
        setCurrentTabIndex(0);
        viewPager = (ViewPager) findViewById(R.id.vPager);

        LayoutInflater mLi = getLayoutInflater();

        // All three pages inflate the same list layout, so the pages differ only in the data they
        // show.
        tabList.add(mLi.inflate(R.layout.layout_product_label_main_list, null));
        tabList.add(mLi.inflate(R.layout.layout_product_label_main_list, null));
        tabList.add(mLi.inflate(R.layout.layout_product_label_main_list, null));

        viewPager.setAdapter(new TabPagerAdapter(tabList));
        viewPager.setCurrentItem(curentTabIndex);
        // Page selection goes through this listener whether it comes from a swipe or from
        // onChangeTab.
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    public void setCurrentTabIndex(int index) {
        this.curentTabIndex = index;
    }

    private void initViews() {
        // initData comes last because its query reads the filter views that initSlidingMenuView
        // looks up.
        initTitleBar();
        initSlidingMenuView();
        initBottomBar();
        initTabIndicators();
        initData();
    }

    private void initData(){
        // initCurrentTabList and then reLoad both act on the tab named by currentTabType, so
        // callers must set that field first.
        initCurrentTabList();
        reLoad();
    }

    @Override
    public void query() {
        String stop = productStopSearch.getText();
        String isSN = serialStateSearch.getSelectValue();
        String productType = productStateSearch.getSelectValue();
        // Takes the page counter of the current tab. For example, with currentTabType 1 and
        // curPageIndex_two at 3, page 3 is requested; any other tab value leaves pageNo at 0.
        int pageNo = 0;
        switch (currentTabType) {
            case 0:
                pageNo = curPageIndex_one;
                break;
            case 1:
                pageNo = curPageIndex_two;
                break;
            case 2:
                pageNo = curPageIndex_three;
                break;
        }
        try {
            // The fixed arguments ask for results sorted by UpdateDate in descending order, with
            // APPConstants.PageMinSize rows per page, filtered by the current tab's labelName.
            saleAndstorageBusiness.queryMerchandiseListToLabelPrint("1", stop, isSN,
                    searchKeyword.trim(), "", pageNo, APPConstants.PageMinSize, "UpdateDate",
                    "desc", productType, labelName);
        } catch (JSONException e) {
            // A failure to build the JSON request is only logged, and super.query still runs
            // below.
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_product_label_main;
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            // Only BusinessData replies are handled; other message objects are ignored.
            if (data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // A successful list reply is appended to the current tab's rows, the searching
                    // flag is cleared and an open filter menu is closed. Tapping the menu's finish
                    // button therefore ends with the menu shut once results arrive.
                    if ("QueryMerchandiseList".equals(busiData.getActionName())) {
                        addData(busiData, "");
                        isSearching = false;
                        if (slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                    }else if("ACT_BatchRemoveProductLabel".equals(busiData.getActionName())){
                        // A successful batch removal reloads the current tab from page 1, so the
                        // products that lost the label drop out of the list.
                        reLoad();
                    }
                } else {
                    // Among failures, only a timeout of the product list gets a retry dialog. Every
                    // other failure shows the server message in a dialog.
                    if ("QueryMerchandiseList".equals(busiData.getActionName())) {
                        if (BusinessData.TimeOutCode.equals(busiData.getData()
                                .getString(BusinessData.RequstState))) {
                            confirm(getResources().getString(
                                    R.string.time_out_tip), "确定", "取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // On retry, the current tab's list view replaces its
                                            // empty view before onRefresh asks again.
                                            if (currentTabType == 0) {
                                                mPullDownView_one.setVisibility(View.VISIBLE);
                                                llNoDataRoot_one.setVisibility(View.GONE);
                                            } else if (1 == currentTabType) {
                                                mPullDownView_two.setVisibility(View.VISIBLE);
                                                llNoDataRoot_two.setVisibility(View.GONE);
                                            } else {
                                                mPullDownView_three.setVisibility(View.VISIBLE);
                                                llNoDataRoot_three.setVisibility(View.GONE);
                                            }
                                            onRefresh();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        // Cancel only dismisses the dialog; the tab keeps whatever
                                        // it was showing.
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                        } else
                            sendMessageToActivity(busiData.getData().getString(
                                    BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    } else
                        sendMessageToActivity(busiData.getData().getString(
                                BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            // A reply whose fields can't be read as expected is only logged here, and nothing on
            // screen changes.
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // Builds a new adapter over the current tab's list, so it must be called after
        // currentTabType is set; any value other than 0 or 1 maps to the third list.
        return currentTabType == 0 ? new ProductLabelMainAdapter(
                this, listData_one) : 1 == currentTabType ? new ProductLabelMainAdapter(this,
                listData_two) : new ProductLabelMainAdapter(this, listData_three);
    }

    @Override
    public void initListItemKey() {
        // Appends the same 30 row keys to the key list of the current tab only; the other two
        // tabs' key lists are left as they are.
        if (currentTabType == 0) {
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_CurCount);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductId);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductCode);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductName);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductUnit);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductUnitName);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_CurStoreCount);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductCostPrice);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductSalePrice);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_StoreWarnning);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductForm);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ClassName);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_StrPropertyValue);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_AvgCostPriceStr);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_InitStockAmt);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_InitStockCount);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_LowStockCount);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_HighStockCount);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductState);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_PropertyList);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_PropertyList1);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_BarCode);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductRemark);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductImg);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_SNManage);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_IsSys);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_Ext1);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_PFPrice);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_IsShelf);
            listItemKey_one.add(ProductLabelMainAdapter.PARAM_ProductLabel);
        } else if (1 == currentTabType) {
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_CurCount);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductId);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductCode);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductName);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductUnit);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductUnitName);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_CurStoreCount);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductCostPrice);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductSalePrice);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_StoreWarnning);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductForm);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ClassName);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_StrPropertyValue);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_AvgCostPriceStr);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_InitStockAmt);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_InitStockCount);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_LowStockCount);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_HighStockCount);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductState);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_PropertyList);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_PropertyList1);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_BarCode);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductRemark);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductImg);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_SNManage);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_IsSys);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_Ext1);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_PFPrice);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_IsShelf);
            listItemKey_two.add(ProductLabelMainAdapter.PARAM_ProductLabel);
        } else {
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_CurCount);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductId);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductCode);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductName);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductUnit);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductUnitName);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_CurStoreCount);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductCostPrice);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductSalePrice);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_StoreWarnning);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductForm);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ClassName);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_StrPropertyValue);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_AvgCostPriceStr);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_InitStockAmt);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_InitStockCount);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_LowStockCount);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_HighStockCount);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductState);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_PropertyList);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_PropertyList1);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_BarCode);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductRemark);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductImg);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_SNManage);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_IsSys);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_Ext1);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_PFPrice);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_IsShelf);
            listItemKey_three.add(ProductLabelMainAdapter.PARAM_ProductLabel);
        }
    }

    @Override
    public void reLoad() {
        // Each case resets the tab's page counter to 1 and empties its rows. The adapter is
        // notified only if the base class has already created it, so a reload starts from a blank
        // first page.
        switch (currentTabType) {
            case 0:
                curPageIndex_one = 1;
                listData_one.clear();
                if (adapter_one != null)
                    adapter_one.notifyDataSetChanged();
                break;
            case 1:
                curPageIndex_two = 1;
                listData_two.clear();
                if (adapter_two != null)
                    adapter_two.notifyDataSetChanged();
                break;
            case 2:
                curPageIndex_three = 1;
                listData_three.clear();
                if (adapter_three != null)
                    adapter_three.notifyDataSetChanged();
                break;
        }
        // The soft keyboard is hidden before the query so it does not cover the refreshed list
        // after a search.
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // query reads the counter that was just reset, so a tab that had loaded page 3 asks for
        // page 1 here.
        query();
    }

    private void initBottomBar() {
        //没有编辑权限，没有底部控件
        if(!BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_ADD_EDIT))
            findViewById(R.id.rl_bottom).setVisibility(View.GONE);
        // The buttons and layouts are looked up even when the bar is hidden, because page changes
        // and remove mode use them whatever the permission.
        addButton = (Button) findViewById(R.id.btn_add);
        cancelRemoveButton = (Button) findViewById(R.id.btn_cancel_remove);
        removeLayout = (LinearLayout) findViewById(R.id.ll_remove);
        modifyLayout = (LinearLayout) findViewById(R.id.ll_modify);
    }

    private void initTabIndicators() {
        // nowPageSize gets the same APPConstants.PageMinSize that query sends as its page size.
        nowPageSize = APPConstants.PageMinSize;
        newIndicator = (ImageView) findViewById(R.id.iv_new_indicator);
        hotIndicator = (ImageView) findViewById(R.id.iv_hot_indicator);
        recommendIndicator = (ImageView) findViewById(R.id.iv_recommend_indicator);

        newTabButton = (Button) findViewById(R.id.btn_new);
        hotTabButton = (Button) findViewById(R.id.btn_hot);
        recommendTabButton = (Button) findViewById(R.id.btn_recommend);

        // The screen starts on the first tab, matching the initial currentTabType of 0.
        newIndicator.setVisibility(View.VISIBLE);
        hotIndicator.setVisibility(View.GONE);
        recommendIndicator.setVisibility(View.GONE);
        updateTabColors();
    }

    private void initTitleBar(){
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("商品标签");
        // The first tap on the search button opens the search box; once the box is open, a tap
        // runs the search (see performSearch).
        titleBar.setBtnRightFirst(R.drawable.title_search_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performSearch();
                    }
                }, "搜索商品");
        titleBar.setBtnRightThird(R.drawable.title_filter_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.showMenu();
            }
        }, "商品筛选");
        // The keyboard's action key runs the same search and returns true so the event is
        // consumed.
        titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                performSearch();
                return true;
            }
        });

        // The first-visit flag is kept per user: its key joins suffix, the contact id and a fixed
        // name, so each logged-in contact sees the tip once.
        final SharedPreferences preferences = getSharedPreferences(
                APPConstants.SharedPreferences_URL, BaseActivity.MODE_PRIVATE);
        boolean isExistShowAlertForLabel = preferences.getBoolean(suffix + UserLoginInfo.getInstances().getContactId() + "IsShowAlertForLabel", false);
        if (!isExistShowAlertForLabel)//首次进入本页面，弹出提示框
            alert("添加商品标签后，该商品会在您的网店首页显示该标签商品；建议您维护这类商品的图文信息，增加商品的曝光率和提升店铺销售额。", "关联商品介绍", "知道了",
                    new DialogInterface.OnClickListener() {
                        // The flag is written only when the dialog button is tapped, so leaving
                        // without tapping shows the tip again next time.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putBoolean(suffix + UserLoginInfo.getInstances().getContactId()
                                    + "IsShowAlertForLabel", true).commit();
                            dialog.dismiss();
                        }
                    }, true);
    }

    //初始化侧滑菜单View
    private void initSlidingMenuView(){
        // The menu is kept in the inherited slidingMenu field, which handle and onKeyDown use to
        // close it.
        slidingMenu = initSlidingMenu(R.layout.layout_product_label_main_sliding);
        slidingMenuView = slidingMenu.getMenu();

        productStopSearch = (SearchDropDownView) slidingMenuView.findViewById(R.id.product_stop_search);
        serialStateSearch = (SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state);
        // The serial number filter is shown only when serial numbers are turned on for the
        // logged-in user.
        if(!UserLoginInfo.getInstances().getIsOpenSN())
            serialStateSearch.setVisibility(View.GONE);
        productStateSearch = (SearchDropDownView) slidingMenuView.findViewById(R.id.sddv_product_state);
        productStateSearch.setVisibility(View.VISIBLE);
        // The label and class filters are hidden; query takes the label from the current tab
        // instead.
        slidingMenuView.findViewById(R.id.ll_label).setVisibility(View.GONE);
        slidingMenuView.findViewById(R.id.product_class).setVisibility(View.GONE);

        // Clear only resets the filters; nothing is reloaded until finish is tapped.
        slidingMenuView.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilter();
            }
        });

        // Finish reloads the current tab with the chosen filters, and handle closes the menu once
        // the list reply succeeds.
        slidingMenuView.findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reLoad();
            }
        });
    }

    //编辑框中，搜索按钮事件方法
    private void performSearch() {
        // Search takes two steps. While the box is hidden, a tap only shows it with a hint; a
        // later tap or keyboard action reads its value and reloads from page 1.
        if (titleBar.getSearchIsShow()) {
            searchKeyword = titleBar.getSearchValue();
            searchPageNo = "1";
            reLoad();
        } else {
            titleBar.showSearchCondition(
                    true,
                    "商品名称、编号、条形码、规格、属性、备注");
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Filters and the keyword are cleared first so the new tab's query runs unfiltered.
            resetFilter();
            switch (position) {
                case 0:
                    // Each case sets currentTabType before initData, since the list, adapter and
                    // query all depend on it. It then shows the matching indicator, label and
                    // add-button text.
                    currentTabType = 0;
                    setCurrentTabIndex(0);
                    newIndicator.setVisibility(View.VISIBLE);
                    hotIndicator.setVisibility(View.GONE);
                    recommendIndicator.setVisibility(View.GONE);
                    // Position 0 queries with label "推荐", position 1 with "新品" and position 2 with
                    // "热销"; the same label is passed to the add screen.
                    labelName = "推荐";
                    addButton.setText("添加推荐");
                    initData();
                    updateTabColors();
                    // Tapping cancel here leaves remove mode and drops any selection made on the
                    // previous tab.
                    cancelRemoveButton.performClick();
                    break;
                case 1:
                    currentTabType = 1;
                    setCurrentTabIndex(1);
                    newIndicator.setVisibility(View.GONE);
                    hotIndicator.setVisibility(View.VISIBLE);
                    recommendIndicator.setVisibility(View.GONE);
                    labelName = "新品";
                    addButton.setText("添加新品");
                    cancelRemoveButton.performClick();
                    initData();
                    updateTabColors();
                    break;
                case 2:
                    currentTabType = 2;
                    setCurrentTabIndex(2);
                    newIndicator.setVisibility(View.GONE);
                    hotIndicator.setVisibility(View.GONE);
                    recommendIndicator.setVisibility(View.VISIBLE);
                    cancelRemoveButton.performClick();
                    labelName = "热销";
                    addButton.setText("添加热销");
                    initData();
                    updateTabColors();
                    break;
            }
        }
    }

    //重置筛选框
    private void resetFilter(){
        // Restores every filter to its starting value: empty state and serial filters, "0" in the
        // stop filter, and a hidden, empty search box.
        searchPageNo = "1";
        productStateSearch.setText("");
        serialStateSearch.setText("");
        productStopSearch.setText("0");
        titleBar.showSearchCondition(false, "");
        titleBar.setSercherValue("");
        searchKeyword = "";
    }

    private void updateTabColors() {
        // Colors the current tab's button with tab_select_line and the other two black.
        switch (currentTabType) {
            case 0:
                newTabButton.setTextColor(getResources().getColor(R.color.tab_select_line));
                hotTabButton.setTextColor(getResources().getColor(R.color.black));
                recommendTabButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case 1:
                newTabButton.setTextColor(getResources().getColor(R.color.black));
                hotTabButton.setTextColor(getResources().getColor(R.color.tab_select_line));
                recommendTabButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case 2:
                newTabButton.setTextColor(getResources().getColor(R.color.black));
                hotTabButton.setTextColor(getResources().getColor(R.color.black));
                recommendTabButton.setTextColor(getResources().getColor(R.color.tab_select_line));
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSlidingMenuShowing = false;
        // Back closes an open filter menu and is consumed there; otherwise the default back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            isSlidingMenuShowing = true;
        }
        return isSlidingMenuShowing || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the add screen started by onClickAdd; a result code of 1 reloads the tab.
        if(requestCode == 1 && resultCode == 1){
            reLoad();
        } else if (requestCode == 101 && resultCode == 30) {
            //选择序列号状态回调
            String serialStateId = data.getStringExtra("Id");
            String serialStateName = data.getStringExtra("Name");
            serialStateSearch.setText(serialStateId,
                    serialStateName);
        } else if (requestCode == 41 && resultCode == 1) {
            // Product state picks arrive as Type and TypeStr extras and become the state filter's
            // value and text.
            String stateId = data.getStringExtra("Type");
            String stateName = data.getStringExtra("TypeStr");
            productStateSearch.setText(stateId, stateName);
        }
    }

    /**
     * Public so other classes can ask whether remove mode is on; in this class only onClickRemove
     * and onClickCancelRemove change it.
     */
    public boolean isRemoveState(){
        return removeMode;
    }

    /**
     * Returns the activity's own set rather than a copy, so ids added through it are the ones
     * onClickConfirmRemove sends.
     */
    public Set<String> getSelectedToRemoveProductSet(){
        return selectedRemoveProducts;
    }

    public void onClickRemove(View view){
        // Enters remove mode, swaps the bottom layouts and redraws the current list so its rows
        // reflect the mode.
        removeMode = true;
        removeLayout.setVisibility(View.VISIBLE);
        modifyLayout.setVisibility(View.GONE);
        getCurrentAdapter().notifyDataSetChanged();
    }

    public void onClickAdd(View view){
        // The tab's label goes along as the Label extra, and request code 1 lets onActivityResult
        // reload after a result of 1.
        Intent intent = new Intent(this, ProductAddLabelActivity.class);
        intent.putExtra("Label", labelName);
        startActivityForResult(intent, 1);
    }

    public void onClickConfirmRemove(View view){
        // With nothing selected, only a toast is shown and no request is sent.
        if(selectedRemoveProducts.size() == 0){
            showToastMessage("请选中商品");
        } else {
            // The ids are joined with a leading comma that substring then drops. For example, a
            // set holding "12" and "7" builds ",12,7" and sends "12,7"; the order follows the
            // set's iteration, not the order of selection.
            Iterator iterator = selectedRemoveProducts.iterator();
            String productIdStr = "";
            while(iterator.hasNext()){
                productIdStr += "," + iterator.next();
            }

            // handle reloads the tab when a successful ACT_BatchRemoveProductLabel reply arrives.
            saleAndstorageBusiness.batchRemoveProductLabel(productIdStr.substring(1, productIdStr.length()));
        }
    }

    public void onClickCancelRemove(View view){
        // Leaves remove mode and empties the selection so that no ids carry over into a later
        // removal.
        removeMode = false;
        selectedRemoveProducts.clear();
        removeLayout.setVisibility(View.GONE);
        modifyLayout.setVisibility(View.VISIBLE);
        // The adapter may not exist yet, and in that case the redraw is skipped.
        if (getCurrentAdapter() != null) {
            getCurrentAdapter().notifyDataSetChanged();
        }
    }

    public void onChangeTab(View view){
        // Only moves the pager; the page listener then switches the tab type, label, filters and
        // data.
        switch (view.getId()){
            case R.id.btn_new:
                viewPager.setCurrentItem(0);
                break;
            case R.id.btn_hot:
                viewPager.setCurrentItem(1);
                break;
            case R.id.btn_recommend:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    private ArrayAdapter<Map<String, Object>> getCurrentAdapter(){
        // Returns null for a tab whose adapter the base class has not created yet.
        return currentTabType == 0 ? adapter_one : currentTabType == 1 ? adapter_two : adapter_three;
    }

    @Override
    public void setNoData(boolean noData) {
        // Swaps the current tab's list view and empty view; for a tab value outside 0 to 2 nothing
        // changes.
        if (noData) {
            if (currentTabType == 0){
                mPullDownView_one.setVisibility(View.GONE);
                llNoDataRoot_one.setVisibility(View.VISIBLE);
            }else if (currentTabType == 1) {
                mPullDownView_two.setVisibility(View.GONE);
                llNoDataRoot_two.setVisibility(View.VISIBLE);
            }else if (currentTabType == 2) {
                mPullDownView_three.setVisibility(View.GONE);
                llNoDataRoot_three.setVisibility(View.VISIBLE);
            }

        } else {
            if (currentTabType == 0) {
                mPullDownView_one.setVisibility(View.VISIBLE);
                llNoDataRoot_one.setVisibility(View.GONE);
            } else if (currentTabType == 1) {
                mPullDownView_two.setVisibility(View.VISIBLE);
                llNoDataRoot_two.setVisibility(View.GONE);
            } else if (currentTabType == 2) {
                mPullDownView_three.setVisibility(View.VISIBLE);
                llNoDataRoot_three.setVisibility(View.GONE);
            }
        }
    }
}
