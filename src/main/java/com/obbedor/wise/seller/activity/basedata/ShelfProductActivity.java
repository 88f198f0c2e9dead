/*
 * Shelves or unshelves products in batch, chosen by the IsShelf intent extra: "1" means shelving,
 * and any other value means unshelving. The title, the button labels and the query flags all
 * follow that choice. query() collects the search key, the filter panel's serial-state and class
 * selections and the toggled product labels, then asks SaleAndStorageBusiness for one page of
 * products. handle() receives the reply, appends the rows to listData and records each row in
 * loadedRows by ProductId. selectedIds, filled by selectAll and exposed through public getters,
 * drives performShelf, which sends the chosen ids with their codes and names after a confirmation
 * and closes the screen on success.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ShelfProductAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ShelfProductActivity extends BaseListActivity {
    private SaleAndStorageBusiness business;
    private Button shelfButton;
    private Button selectAllButton;
    /**
     * The empty default is replaced in onCreate by the IsShelf extra before any view reads it. The
     * starting Intent must carry that extra, since initViews calls equals on the value and a null
     * would throw.
     */
    private String shelfFlag = ""; // 1 - 上架，其余 - 下架
    /**
     * Rebuilt from the three label fields at the start of every query(), so a value assigned
     * elsewhere only lasts until the next query.
     */
    private String labelFilter = "";
    /**
     * Each label field holds either "" or its own label text. The filter icons flip it between the
     * two, and query() sends the text itself.
     */
    private String newLabel = "";
    private String recommendLabel = "";
    private String hotLabel = "";
    /**
     * Set from the box only when a search action fires, and reset to "" when the box becomes empty
     * or the clear button is pressed; query() sends it trimmed.
     */
    private String searchKey="";
    public ShelfProductActivity() {
        // Built in the constructor, before onCreate, so the query() call at the end of onCreate
        // can use it.
        business = new SaleAndStorageBusiness(this);
    }

    /**
     * Shared by the filter panel's finish button and the layout around it, so tapping either one
     * applies the panel's current filters through reLoad.
     */
    private View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            ShelfProductActivity.this.reLoad();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, which uses shelfFlag for the title and the action button text.
        this.shelfFlag = getIntent().getStringExtra("IsShelf");
        initViews();
        // Runs after initViews because query() looks up the filter dropdowns through menuroot,
        // which initViews assigns.
        query();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_shelf_product;
    }


    private void initViews() {
        TitleBarView mTitleBar = (TitleBarView) findViewById(R.id.titleBar);
        mTitleBar.setTitle(this.shelfFlag.equals("1") ? "商品上架" : "商品下架");
        // Matches the APPConstants.PageMinSize page size that query() passes with each request.
        nowPageSize = APPConstants.PageMinSize;

        //条件查询面板
        slidingMenu = initSlidingMenu(R.layout.merchandise_list_menu);
        // menuroot must be set here before query() or clearFilters run, since both find the
        // serial-state, class and label views through it.
        menuroot = slidingMenu.getMenu();

        menuroot.findViewById(R.id.product_stop_search).setVisibility(View.GONE);
        mTitleBar.setBtnRightSecond(R.drawable.title_filter_btn, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                slidingMenu.showMenu();
            }
        }, "筛选");

        final EditText searchEdit = (EditText) this.findViewById(R.id.search_key);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Emptying the box by hand clears searchKey but does not reload, so the current
                // list stays until the next search or filter action.
                if (StringUtil.isStringEmpty(searchEdit.getText().toString())) {
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                    searchKey = "";
                } else {
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_GO) {
                    // Ignores further search actions until handle() receives the list reply and
                    // clears isSearching. Returning false leaves the editor's default action in
                    // place.
                    if (!isSearching) {
                        searchKey = searchEdit.getText().toString();
                        isSearching = true;
                        reLoad();
                    }
                }
                return false;
            }
        });


        findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Unlike emptying the box by hand, this button reloads at once with no search key.
                searchEdit.setText("");
                searchKey = "";
                reLoad();
            }
        });
        //增加商品标签的 单独处理
        final ImageView newIcon = (ImageView) menuroot.findViewById(R.id.iv_label_new);
        final ImageView recommendIcon = (ImageView) menuroot.findViewById(R.id.iv_label_recommendation);
        final ImageView hotIcon = (ImageView) menuroot.findViewById(R.id.iv_label_hot);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Each icon toggles only its own label and swaps between its _n and _s drawables.
                // Example: a first tap on the hot icon sets hotLabel to "热销", and a second tap
                // sets it back to "". Nothing reloads until the finish button is pressed.
                switch (view.getId()) {
                    case R.id.iv_label_new:
                        if (newLabel.equals("新品")) {
                            newIcon.setImageResource(R.drawable.order_product_label_new_n);
                            newLabel = "";
                        } else {
                            newLabel = "新品";
                            newIcon.setImageResource(R.drawable.order_product_label_new_s);
                        }
                        break;
                    case R.id.iv_label_recommendation:
                        if (recommendLabel.equals("推荐")) {
                            recommendIcon.setImageResource(R.drawable.order_product_label_recommendation_n);
                            recommendLabel = "";
                        } else {
                            recommendLabel = "推荐";
                            recommendIcon.setImageResource(R.drawable.order_product_label_recommendation_s);
                        }
                        break;
                    case R.id.iv_label_hot:
                        if (hotLabel.equals("热销")) {
                            hotLabel = "";
                            hotIcon.setImageResource(R.drawable.order_product_label_hot_n);
                        } else {
                            hotLabel = "热销";
                            hotIcon.setImageResource(R.drawable.order_product_label_hot_s);
                        }
                        break;
                }
            }
        };

        newIcon.setOnClickListener(onClickListener);
        recommendIcon.setOnClickListener(onClickListener);
        hotIcon.setOnClickListener(onClickListener);
        menuroot.findViewById(R.id.ll_label).setVisibility(View.VISIBLE);
        this.shelfButton = (Button) findViewById(R.id.btn_shelf);
        this.shelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                performShelf(view);
            }
        });
        // Starts without a count; updateBtn later rewrites the label with the number of selected
        // products.
        this.shelfButton.setText(this.shelfFlag.equals("1") ? "上架" : "下架");

        this.selectAllButton = (Button) findViewById(R.id.btn_select_all);
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                selectAll(view);
            }
        });

        //筛选界面按钮
        LinearLayout ll_finish_btn = (LinearLayout) menuroot.findViewById(R.id.ll_finish_btn);
        ll_finish_btn.setOnClickListener(reloadListener);
        // Lets the layout show the pressed state of its child button, so the whole row looks
        // pressed.
        ll_finish_btn.setAddStatesFromChildren(true);
        Button finishbtn = (Button) menuroot.findViewById(R.id.finish_btn);
        finishbtn.setOnClickListener(reloadListener);

        // When the logged-in user has SN turned off, the serial-state dropdown is hidden, but
        // query() still reads its selected value.
        if (!UserLoginInfo.getInstances().getIsOpenSN())
            findViewById(R.id.serial_state).setVisibility(View.GONE);

        menuroot.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                clearFilters();
            }
        });
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter()
    {
        // The adapter is built over the same listData that handle() appends to.
        return new ShelfProductAdapter(this, listData);
    }

    /**
     * Resets the panel's dropdowns, icons and labels but sends no query; the cleared filters apply
     * only when the finish button triggers reLoad.
     */
    private void clearFilters() {
        ((SearchDropDownView) menuroot.findViewById(R.id.serial_state)).setText("", "");
        ((SearchDropDownView) menuroot.findViewById(R.id.product_class)).setText("", "");
        final ImageView newIcon = (ImageView) menuroot.findViewById(R.id.iv_label_new);
        final ImageView recommendIcon = (ImageView) menuroot.findViewById(R.id.iv_label_recommendation);
        final ImageView hotIcon = (ImageView) menuroot.findViewById(R.id.iv_label_hot);
        newIcon.setImageResource(R.drawable.order_product_label_new_n);
        recommendIcon.setImageResource(R.drawable.order_product_label_recommendation_n);
        hotIcon.setImageResource(R.drawable.order_product_label_hot_n);
        labelFilter = "";
        newLabel = "";
        recommendLabel = "";
        hotLabel = "";
    }

    /**
     * 提交查询
     */
    @Override
    public void query() {

        String serial_state = ((SearchDropDownView) menuroot.findViewById(R.id.serial_state)).getSelectValue();
        String classId = ((SearchDropDownView) menuroot.findViewById(R.id.product_class)).getSelectValue();
        // Joins the non-empty labels, each followed by a comma. Example: with newLabel "新品" and
        // hotLabel "热销" it builds "新品,热销,", and the next step trims it to "新品,热销".
        labelFilter =(StringUtil.isStringEmpty(newLabel)?"":newLabel+",")
                +(StringUtil.isStringEmpty(recommendLabel)?"":recommendLabel+",")
                +(StringUtil.isStringEmpty(hotLabel)?"":hotLabel+",");
        // The trim runs only when at least one label is set; with no labels the filter stays "".
        if(StringUtil.isStringNotEmpty(labelFilter))
            labelFilter = labelFilter.substring(0,labelFilter.length()-1);

        try {
            // When shelving ("1"), both of the flipped flag arguments are "0"; otherwise both are
            // "1". The list is always sorted by CreateDate descending and fetched from page
            // curPageIndex.
            business.queryMerchandiseListToLabelPrint("1",
                    shelfFlag.equals("1") ? "0" : "1", serial_state,
                    searchKey.trim(), classId, curPageIndex, APPConstants.PageMinSize,
                    "CreateDate", "desc", shelfFlag.equals("1") ? "0" : "1",labelFilter);
        } catch (JSONException e) {
            // If the request cannot be built, isSearching is reset so that another search action
            // is accepted; super.query() still runs afterwards.
            isSearching = false;
            e.printStackTrace();
        }

        super.query();
    }

    /**
     * 初始化列表信息源
     */
    @Override
    public void initListItemKey() {
        // Registers the row fields in listItemKey: mostly ShelfProductAdapter constants, plus the
        // three literal keys PFPrice, ProductLabel and IsShelf.
        listItemKey.add(ShelfProductAdapter.PARAM_CurCount);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductId);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductCode);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductName);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductUnit);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductUnitName);
        listItemKey.add(ShelfProductAdapter.PARAM_CurStoreCount);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductCostPrice);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductSalePrice);
        listItemKey.add(ShelfProductAdapter.PARAM_StoreWarnning);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductForm);
        listItemKey.add(ShelfProductAdapter.PARAM_ClassName);

        listItemKey.add(ShelfProductAdapter.PARAM_StrPropertyValue);
        listItemKey.add(ShelfProductAdapter.PARAM_AvgCostPriceStr);
        listItemKey.add(ShelfProductAdapter.PARAM_InitStockAmt);
        listItemKey.add(ShelfProductAdapter.PARAM_InitStockCount);
        listItemKey.add(ShelfProductAdapter.PARAM_LowStockCount);
        listItemKey.add(ShelfProductAdapter.PARAM_HighStockCount);

        listItemKey.add(ShelfProductAdapter.PARAM_ProductState);

        listItemKey.add(ShelfProductAdapter.PARAM_PropertyList);
        listItemKey.add(ShelfProductAdapter.PARAM_PropertyList1);
        listItemKey.add(ShelfProductAdapter.PARAM_BarCode);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductRemark);
        listItemKey.add(ShelfProductAdapter.PARAM_ProductImg);

        listItemKey.add(ShelfProductAdapter.PARAM_SNManage);
        listItemKey.add(ShelfProductAdapter.PARAM_IsSys);
        listItemKey.add(ShelfProductAdapter.PARAM_Ext1);
        listItemKey.add("PFPrice");
        listItemKey.add("ProductLabel");
        listItemKey.add("IsShelf");
    }

    @Override
    public void handle(Object data, MessageType type) {
        try {
            if (data instanceof BusinessData) {
                BusinessData bdata = (BusinessData) data;
                // A reply whose success flag is false, for either action, resets isSearching and
                // shows the server's message in a dialog.
                if (bdata.getData().getBoolean(BusinessData.RP_IsSuccess)) {

                    if ("QueryMerchandiseList".equals(bdata.getActionName())) {
                        addData(bdata, "");
                        // Walks the whole listData on every reply, so rows from earlier pages and
                        // earlier searches stay in loadedRows. A ProductId seen again is
                        // overwritten with the newest row, and each row must carry a ProductId or
                        // toString throws.
                        for (Map<String, Object> row : listData)
                            loadedRows.put(row.get("ProductId").toString(), row);
                        isSearching=false;
                        // Closes the filter panel when the reload came from it, so the new list is
                        // visible.
                        if (slidingMenu.isMenuShowing())
                            slidingMenu.toggle();

                    } else if ("ACT_PRODUCT_BATCH_SHELF".equals(bdata.getActionName())) {
                        // A successful batch shows the server message and finishes the activity
                        // instead of refreshing the list.
                        AndroidUtil.showToastMessage(ShelfProductActivity.this, bdata.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        finish();
                    }
                } else {
                    isSearching = false;
                    sendMessageToActivity(bdata.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            // JSON errors are only printed, and isSearching keeps its value, so a pending search
            // can keep later search actions ignored.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 105 fills the class dropdown with ClassId and ClassName. Code
        // 101 fills the serial-state dropdown, but only when the result carries an Id extra.
        if (requestCode == 105) {
            if (data != null) {
                ((SearchDropDownView) menuroot.findViewById(R.id.product_class)).setText(
                        data.getStringExtra("ClassId"), data.getStringExtra("ClassName"));
            }
        } else if (requestCode == 101) {
            if (data != null && data.hasExtra("Id")) {
                ((SearchDropDownView) menuroot.findViewById(R.id.serial_state)).setText(
                        data.getStringExtra("Id"), data.getStringExtra("Name"));
            }
        }
    }

    /**
     * These three sets are the selection state that updateBtn and performShelf read; performShelf
     * builds its request only from selectedIds and loadedRows.
     */
    private Set<String> selectedIds = new HashSet<>();
    private Set<String> selectedCodes = new HashSet<>();
    private Set<String> selectedNames = new HashSet<>();
    // Every row loaded so far by ProductId, so a selected product's code and name come from its own
    // row, also after a new search.
    private Map<String, Map<String, Object>> loadedRows = new HashMap<>();

    /**
     * Each getter returns the live set. Clearing in selectAll replaces the sets with new ones, so
     * a set fetched earlier keeps its old contents.
     */
    public Set<String> getSelectedSet() {
        return selectedIds;
    }

    public Set<String> getSelectedCode() {
        return selectedCodes;
    }

    public Set<String> getSelectedName() {
        return selectedNames;
    }

    /**
     * Flipped on every press of the select-all button, starting with select.
     */
    private boolean selectAllNext = true;

    /**
     * Toggles between selecting every loaded row and clearing the selection. selectAllNext being
     * true means the next press selects. Only rows already in listData are added, not unloaded
     * pages.
     */
    public void selectAll(View view) {
        if (selectAllNext) {
            Iterator iterator = listData.iterator();
            Map map = null;
            while (iterator.hasNext()) {
                map = (Map) iterator.next();
                // Every row in listData must carry ProductId, ProductCode and ProductName, or the
                // toString call throws. Because the sets hold unique values, ids already selected
                // are not doubled.
                selectedIds.add(map.get("ProductId").toString());
                selectedCodes.add(map.get("ProductCode").toString());
                selectedNames.add(map.get("ProductName").toString());
            }
            // The button now offers to clear, so its label changes to match the next action.
            this.selectAllButton.setText("反选");
        } else {
            // Assigns fresh empty sets rather than clearing the old ones; see the getters.
            selectedIds = new HashSet<>();
            selectedCodes = new HashSet<>();
            selectedNames = new HashSet<>();
            this.selectAllButton.setText("全选");
        }
        selectAllNext = !selectAllNext;
        // Redraws the list so the rows reflect the new selection, then updateBtn refreshes the
        // count and colour.
        adapter.notifyDataSetChanged();
        updateBtn();
    }

    public void updateBtn() {
        // The button text turns to the active colour when at least one product is selected, and to
        // the dimmer colour when none are.
        if (selectedIds.size() >= 1) {
            this.shelfButton.setTextColor(getResources().getColor(R.color.text_color_six));
        } else {
            this.shelfButton.setTextColor(getResources().getColor(R.color.about_value));
        }
        // Example: unshelving with two products selected shows "下架（2）". Locale.CHINA fixes how the
        // count is formatted.
        this.shelfButton.setText(String.format(Locale.CHINA, "%s（%d）", shelfFlag.equals("1") ? "上架" : "下架", selectedIds.size()));
    }

    public void performShelf(View view) {
        // With nothing selected the press does nothing, and no message is shown.
        if (selectedIds.size() > 0) {
            confirm("确认要" + (shelfFlag.equals("1") ? "上架" : "下架") + "这些商品吗？", new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    String ids = "";
                    String codes = "";
                    String names = "";
                    // Joined id by id, each code and name from that id's row, so the same
                    // position in ids, codes and names refers to the same product.
                    Iterator iterator = selectedIds.iterator();
                    while (iterator.hasNext()) {
                        String id = iterator.next().toString();
                        // Every selected id must have a row in loadedRows, which handle() fills
                        // from each loaded page; a missing id would give a null row here.
                        Map<String, Object> row = loadedRows.get(id);
                        ids += id + ",";
                        codes += row.get("ProductCode").toString() + ",";
                        names += row.get("ProductName").toString() + ",";
                    }
                    // Drops the trailing comma, which needs at least one id. Example: ids 12 and
                    // 15 build "12,15," and become "12,15".
                    ids = ids.substring(0, ids.length() - 1);
                    codes = codes.substring(0, codes.length() - 1);
                    names = names.substring(0, names.length() - 1);
                    try {
                        // The argument order is codes, names, ids and then the raw shelfFlag, not
                        // the flipped value that query() sends. The reply arrives in handle() as
                        // ACT_PRODUCT_BATCH_SHELF.
                        business.productBatchShelf(codes,
                                names,
                                ids,
                                shelfFlag);
                    } catch (JSONException e) {
                        // A request-building failure is only printed, so the selection stays and
                        // the user can confirm again.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
