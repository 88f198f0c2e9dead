/*
 * Lists products so the seller can shelve or unshelve them in one batch. The "IsShelf" intent
 * extra sets the mode: "1" means shelving and any other value means unshelving. onCreate builds
 * the views and runs the first query. The search box, label toggles and sliding filter menu only
 * change state, and the list reloads through reLoad when a search is submitted, the search is
 * cleared or the menu's finish control is pressed. Query replies reach handle, which appends rows
 * to listData and indexes them by ProductId. The shelf button confirms and sends the selected ids,
 * codes and names together, and the activity finishes once that succeeds.
 */
package com.obbedor.wise.seller.product;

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

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ShelfProductActivity extends BaseListActivity {

    /**
     * Created in the constructor, before onCreate, so it is ready for the first query; it issues
     * both the list query and the batch shelf request.
     */
    private SaleAndStorageBusiness business;
    /**
     * Read from the "IsShelf" extra in onCreate; the title, button text, confirmation message and
     * the query's two state arguments all depend on whether it equals "1".
     */
    private String shelfFlag = "";
    /**
     * Comma-joined label filter, rebuilt from the three label fields on every query.
     */
    private String labelQuery = "";
    /**
     * Each of these three holds either its fixed label text or "", toggled by onLabelClick; they
     * only reach the server when the next query runs.
     */
    private String newLabel = "";
    private String recommendLabel = "";
    private String hotLabel = "";
    private Button btnShelf;
    private View.OnClickListener reloadListener = v -> onReloadClick(v);
    /**
     * Selected ProductIds; this is the only set the shelf request reads, and its size drives the
     * button in updateBtn.
     */
    private Set<String> selectedSet=new HashSet<>();
    private Set<String> selectedCode=new HashSet<>();
    private Set<String> selectedName=new HashSet<>();
    // Every row loaded so far by ProductId, so a selected product's code and name come from its own
    // row, also after a new search.
    private Map<String,Map<String,Object>> loadedRows=new HashMap<>();
    private Button btnSelectAll;
    /**
     * True when the next press of the select-all button selects every loaded row; flipped on each
     * press.
     */
    private boolean selectAllNext = true;
    /**
     * Search text actually sent in queries; it is set only when a search action is submitted, not
     * while typing, and reset to "" when the box empties.
     */
    private String searchKey = "";

    private void onReloadClick(View v){
        reLoad();
    }

    public ShelfProductActivity(){
        business = new SaleAndStorageBusiness(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before initViews, which uses it for the title and button text.
        shelfFlag = getIntent().getStringExtra("IsShelf");

        initViews();

        // Loads the first page with an empty search and no filters.
        query();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_shelf_product;
    }

    private void initViews() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);

        titleBarView.setTitle(shelfFlag.equals("1")?"商品上架":"商品下架");

        // Uses the same page size that query passes to the business call.
        nowPageSize = APPConstants.PageMinSize;
        slidingMenu = initSlidingMenu(R.layout.merchandise_list_menu);
        menuroot = slidingMenu.getMenu();

        menuroot.findViewById(R.id.product_stop_search).setVisibility(View.GONE);

        titleBarView.setBtnRightSecond(R.drawable.title_filter_btn,
                v -> showFilterMenu(v),"筛选");

        EditText searchEdit = (EditText) findViewById(R.id.search_key);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box hides the clear button and drops the search key but does not
                // reload; the empty key takes effect on the next query.
                if(StringUtil.isStringEmpty(searchEdit.getText().toString())){
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                    searchKey = "";
                }
                else{
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener((v, actionId, event) -> onSearchAction(searchEdit,v,actionId,event));
        findViewById(R.id.btn_clear_search).setOnClickListener(v -> clearSearch(searchEdit,v));

        ImageView iv_label_new = (ImageView)menuroot.findViewById(R.id.iv_label_new);
        ImageView iv_label_recommendation = (ImageView)menuroot.findViewById(R.id.iv_label_recommendation);
        ImageView iv_label_hot = (ImageView)menuroot.findViewById(R.id.iv_label_hot);
        // One listener serves all three label images; onLabelClick tells them apart by view id.
        View.OnClickListener clickListener = v -> onLabelClick(iv_label_new,iv_label_recommendation,iv_label_hot,v);
        iv_label_new.setOnClickListener(clickListener);
        iv_label_recommendation.setOnClickListener(clickListener);
        iv_label_hot.setOnClickListener(clickListener);

        menuroot.findViewById(R.id.ll_label).setVisibility(View.VISIBLE);//新品、推荐、热销

        btnShelf = (Button)findViewById(R.id.btn_shelf);
        btnShelf.setOnClickListener(v -> onShelfClick(v));
        btnShelf.setText(shelfFlag.equals("1")?"上架":"下架");

        btnSelectAll = (Button)findViewById(R.id.btn_select_all);
        btnSelectAll.setOnClickListener(v -> onSelectAllClick(v));

        LinearLayout finish_btn_layout = (LinearLayout) menuroot.findViewById(R.id.ll_finish_btn);

        // Both the finish row and its button reload, so filters chosen in the menu apply only from
        // here; handle closes the menu when results arrive.
        finish_btn_layout.setOnClickListener(reloadListener);

        // Lets the row show the pressed state of its children.
        finish_btn_layout.setAddStatesFromChildren(true);

        ((Button)menuroot.findViewById(R.id.finish_btn)).setOnClickListener(reloadListener);

        // Hides the serial-number filter when serial numbers are off for the logged-in user; query
        // still reads that view's selected value.
        if(!UserLoginInfo.getInstances().getIsOpenSN())
            findViewById(R.id.serial_state).setVisibility(View.GONE);

        //重置
        menuroot.findViewById(com.obbedor.wise.seller.R.id.clear_btn).setOnClickListener(v -> onClearClick(v));
    }

    private void showFilterMenu(View v) {
        slidingMenu.showMenu();
    }

    private boolean onSearchAction(EditText searchEdit, TextView v, int actionId, KeyEvent event){

        // IME_NULL covers the Enter key; the isSearching guard blocks a second search until a
        // reply in handle or a failed query releases it.
        if((actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_NULL
                || actionId == EditorInfo.IME_ACTION_GO)
                && !isSearching) {
            searchKey = searchEdit.getText().toString();
            isSearching = true;
            reLoad();
        }

        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
    }

    private void clearSearch(EditText searchEdit,View v){
        // setText("") also fires the text watcher, which hides the clear button.
        searchEdit.setText("");
        searchKey = "";
        reLoad();
    }

    private void onLabelClick(ImageView iv_new,ImageView iv_re,ImageView iv_hot,View v){
        int vId = v.getId();

        // Each label flips between its text and "" with the matching selected or normal image,
        // e.g. a first tap on the new label sets newLabel to "新品" and a second clears it.
        if(vId == R.id.iv_label_new){
            if(newLabel.equals("新品")){
                iv_new.setImageResource(R.drawable.order_product_label_new_n);
                newLabel = "";
            }
            else{
                newLabel = "新品";
                iv_new.setImageResource(R.drawable.order_product_label_new_s);
            }
        }
        else if(vId == R.id.iv_label_recommendation){
            if(recommendLabel.equals("推荐")){
                iv_re.setImageResource(R.drawable.order_product_label_recommendation_n);
                recommendLabel = "";
            }
            else{
                recommendLabel = "推荐";
                iv_re.setImageResource(R.drawable.order_product_label_recommendation_s);
            }
        }
        else if(vId == R.id.iv_label_hot){
            if(hotLabel.equals("热销")){
                hotLabel = "";
                iv_hot.setImageResource(R.drawable.order_product_label_hot_n);
            }
            else{
                hotLabel = "热销";
                iv_hot.setImageResource(R.drawable.order_product_label_hot_s);
            }
        }
    }

    private void onShelfClick(View v){
        performShelf(v);
    }

    private void onSelectAllClick(View v){
        selectAll(v);
    }

    private  void onClearClick(View v) {
        resetFilters();
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new ShelfProductAdapter(this,listData);
    }

    /**
     * Clears the menu's filters without reloading; they apply once the finish control is pressed.
     */
    private void resetFilters() {
        ((SearchDropDownView)menuroot.findViewById(R.id.serial_state)).setText("", "");
        ((SearchDropDownView)menuroot.findViewById(R.id.product_class)).setText("", "");

        ImageView iv_new = (ImageView)menuroot.findViewById(R.id.iv_label_new);
        ImageView iv_re = (ImageView)menuroot.findViewById(R.id.iv_label_recommendation);
        ImageView iv_hot = (ImageView)menuroot.findViewById(R.id.iv_label_hot);
        iv_new.setImageResource(R.drawable.order_product_label_new_n);
        iv_re.setImageResource(R.drawable.order_product_label_recommendation_n);
        iv_hot.setImageResource(R.drawable.order_product_label_hot_n);

        labelQuery = "";
        newLabel = "";
        recommendLabel = "";
        hotLabel = "";
    }

    @Override
    public void query() {
        String SN = ((SearchDropDownView) menuroot.findViewById(R.id.serial_state)).getSelectValue();
        String curProductClass = ((SearchDropDownView) menuroot.findViewById(R.id.product_class)).getSelectValue();

        // Joins only the labels that are set, each followed by a comma, then drops the final
        // comma: new and hot set give "新品,热销," and then "新品,热销"; with none set it stays "".
        labelQuery = (StringUtil.isStringEmpty(newLabel)?"":(newLabel+","))
                + (StringUtil.isStringEmpty(recommendLabel)?"":(recommendLabel+","))
                + (StringUtil.isStringEmpty(hotLabel)?"":(hotLabel+","));
        if(StringUtil.isStringNotEmpty(labelQuery))
            labelQuery = labelQuery.substring(0,labelQuery.length()-1);

        try {
            // The second and tenth arguments are both the opposite of shelfFlag, e.g. "0" when
            // shelving; the page index comes from the base class and results are sorted by
            // CreateDate descending.
            business.queryMerchandiseListToLabelPrint("1", shelfFlag.equals("1")?"0":"1",SN,
                    searchKey.trim(),
                    curProductClass,
                    curPageIndex,
                    APPConstants.PageMinSize,
                    "CreateDate",
                    "desc",
                    shelfFlag.equals("1")?"0":"1",
                    labelQuery);
        } catch (JSONException e) {
            // Releases the search guard so a later search can still run.
            isSearching = false;
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public void initListItemKey() {
        // Keys kept for each row; besides the adapter's constants it adds PFPrice, ProductLabel
        // and IsShelf, and selectAll, handle and onShelfConfirm read ProductId, ProductCode and
        // ProductName from rows.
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
    public void handle(Object result, MessageType type) {
        try {
            if (result instanceof BusinessData) {
                BusinessData businessData = (BusinessData) result;
                if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("QueryMerchandiseList".equals(businessData.getActionName())) {
                        // addData appends the new page to listData, then every row in listData is
                        // indexed again; a row with a ProductId already present replaces the
                        // earlier entry.
                        addData(businessData,"");
                        for(Map<String,Object> data : listData)
                            loadedRows.put(data.get("ProductId").toString(), data);
                        isSearching = false;

                        // Closes the filter menu if the reload came from it.
                        if(slidingMenu.isMenuShowing()) {
                            slidingMenu.toggle();
                        }
                    } else if ("ACT_PRODUCT_BATCH_SHELF".equals(businessData.getActionName())) {
                        // After a successful batch shelf the server message is shown and the
                        // screen closes.
                        AndroidUtil.showToastMessage(this,businessData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
                        finish();
                    }

                } else {
                    // Any failed reply, whether query or shelf, releases the search guard and
                    // shows the server message in a dialog.
                    isSearching = false;
                    sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 105 fills the product class dropdown with ClassId and ClassName; a null
        // intent leaves it unchanged.
        if (requestCode == 105) {
            if (data != null) {
                ((SearchDropDownView) menuroot.findViewById(R.id.product_class)).setText(
                        data.getStringExtra("ClassId"),
                        data.getStringExtra("ClassName")
                );
            }
        } else if (requestCode == 101) {// 商品SN管理
            // The serial filter changes only when the result carries an Id.
            if (data != null && data.hasExtra("Id")) {
                ((SearchDropDownView) menuroot.findViewById(R.id.serial_state)).setText(
                        data.getStringExtra("Id"),
                        data.getStringExtra("Name")
                );
            }
        }
    }

    /**
     * Exposed for row-level changes; selectAll replaces the sets with new instances on deselect,
     * so holders should fetch them again through these getters rather than keep a reference.
     */
    public Set<String> getSelectedSet() {
        return selectedSet;
    }
    public Set<String> getSelectedCode() {
        return selectedCode;
    }
    public Set<String> getSelectedName() {
        return selectedName;
    }

    /**
     * selectAllNext true means this press selects everything; each press flips it.
     */
    public void selectAll(View v){
        // Selecting adds every loaded row to the three sets while keeping ids already chosen;
        // deselecting discards all selections, including ones made under earlier searches.
        if(selectAllNext){
            for(Map<String,Object> data : listData){
                selectedSet.add(data.get("ProductId").toString());
                selectedCode.add(data.get("ProductCode").toString());
                selectedName.add(data.get("ProductName").toString());
            }

            btnSelectAll.setText("反选");

        }else{
            selectedSet = new HashSet<>();
            selectedCode = new HashSet<>();
            selectedName = new HashSet<>();

            btnSelectAll.setText("全选");
        }
        selectAllNext = !selectAllNext;
        // Redraws rows so their selection state matches the sets.
        adapter.notifyDataSetChanged();

        updateBtn();
    }

    public void updateBtn(){
        // Colour and count follow selectedSet only.
        if(selectedSet.size() >= 1){
            btnShelf.setTextColor(getResources().getColor(R.color.text_color_six));
        }else{
            btnShelf.setTextColor(getResources().getColor(R.color.about_value));
        }

        // Shows the action and count in full-width brackets, e.g. three selected while shelving
        // gives "上架（3）".
        btnShelf.setText(String.format(Locale.CHINA,"%s（%d）",shelfFlag.equals("1")?"上架":"下架",selectedSet.size()));
    }

    public void performShelf(View v){
        // With nothing selected the press does nothing, so onShelfConfirm never trims an empty
        // string.
        if(selectedSet.size() > 0) {
            String msg = "确认要"+(shelfFlag.equals("1")?"上架":"下架")+"这些商品吗？";
            confirm(msg, (d,w) -> onShelfConfirm(d,w));
        }
    }

    private void onShelfConfirm(DialogInterface d, int w){
        String _selectedSet = "";
        String _selectedCode = "";
        String _selectedName = "";

        // The three strings are joined id by id, each code and name from that id's row, so the
        // same position in each refers to the same product, for example ids {"A","B"} give "A,B,".
        for(String id : selectedSet){
            // Every selected id is expected in loadedRows, since selections are made from loaded
            // rows.
            Map<String,Object> data = loadedRows.get(id);
            _selectedSet += id+",";
            _selectedCode += data.get("ProductCode").toString()+",";
            _selectedName += data.get("ProductName").toString()+",";
        }

        // Drops the trailing comma; at least one id was appended because the confirm dialog only
        // opens with a non-empty selection.
        _selectedSet = _selectedSet.substring(0,_selectedSet.length()-1);
        _selectedCode = _selectedCode.substring(0,_selectedCode.length()-1);
        _selectedName = _selectedName.substring(0,_selectedName.length()-1);

        try {
            // shelfFlag is passed as is, unlike the query, which sends its opposite.
            business.productBatchShelf(_selectedCode,_selectedName,_selectedSet,shelfFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the submitted search text, not what is currently typed in the box.
     */
    public String getSearchKey() {
        return searchKey;
    }
}
