/*
 * Binds product rows for a multi-select stock list, where each row shows the product name, its
 * stock count and an editable quantity field. getView builds each row once and caches it in
 * subViewList. Row taps, the +/- buttons, text edits and focus loss all write the row's quantity
 * into static selection state on MerchandiseInventorySelectListActivity through
 * updatePerProductFor, submitDataPerProduct and removePerProductFor. For serial-number-managed
 * products, selecting a row or pressing the serial button stores productId, position and
 * editingView on that activity, then starts the serial screen with request code 1. The adapter
 * must be built with a MerchandiseInventorySelectListActivity, because the constructor casts the
 * activity to that type.
 */
package com.obbedor.wise.seller.inventory;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapter;
import com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapterItemView;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Each list item is a Map keyed by the PARAM_ names below; getView and the handlers read values
 * from it and call toString on some of them, so those keys must be present and non-null.
 */
public class MerchandiseInventorySelectListAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>>{
    /**
     * Keys into each row map. They are public static so other code can look up the same entries.
     */
    public static String PARAM_ProductId = "ProductId";
    public static String PARAM_ProductCode = "ProductCode";
    public static String PARAM_ProductName = "ProductName";
    public static String PARAM_ProductForm = "ProductForm";
    public static String PARAM_BarCode = "BarCode";
    public static String PARAM_ProductImg = "ProductImg";
    public static String PARAM_ProductRemark = "ProductRemark";
    public static String PARAM_ClassName = "ClassName";
    public static String PARAM_StrPropertyValue = "StrPropertyValue";
    public static String PARAM_ProductUnit = "ProductUnit";
    public static String PARAM_CurStoreCount = "CurStoreCount";
    public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
    public static String PARAM_ProductCostPrice = "ProductCostPrice";
    public static String PARAM_ProductSalePrice = "ProductSalePrice";
    public static String PARAM_ProductUnitName = "ProductUnitName";
    public static String PARAM_StoreWarnning = "StoreWarnning";
    public static String PARAM_HighStock = "HighStock";
    public static String PARAM_LowerStock = "LowerStock";
    public static String PARAM_SN_MANAGE = "SNManage";
    public static String PARAM_PropertyList = "PropertyList";
    public static String PARAM_LowSalePrice = "LowSalePrice";
    public static String PARAM_InitStockCount = "InitStockCount";
    public static String PARAM_InitStockAmt = "InitStockAmt";
    public static String PARAM_LowStockCount = "LowStockCount";
    public static String PARAM_HighStockCount = "HighStockCount";
    /**
     * When this entry is "0", the quantity watcher strips a typed dot and everything after it.
     */
    public static String PARAM_IsDecimal = "IsDecimal";	//是否允许小数

    public ImageView arrow_icon = null;
    public View rowView = null;
    /**
     * Hosting activity, cast once in the constructor; the row handlers call its instance methods
     * such as isNotCheckProduct, saveSn and startActivityForResult.
     */
    MerchandiseInventorySelectListActivity listActivity = null;
    /**
     * Created once per adapter with the BaseActivity.isHidePicture value that holds at
     * construction time.
     */
    AsyncImageLoader imageLoader = null;

    /**
     * The warehouse ID, warehouse name and branch name are copied as extras into every intent that
     * opens the serial-number screen.
     */
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    /**
     * Gates the "管理序列号" button and the serial-number flow that runs when a row is selected; when
     * false, serial-managed products behave like plain ones apart from the sn_icon marker.
     */
    private boolean snManageEnabled = false;//是否开启SN码管理


    /**
     * Passes 0 as the resource to super because getView inflates its own row layout instead of
     * using one from the base adapter.
     */
    public MerchandiseInventorySelectListAdapter(Activity activity, List<Map<String, Object>> objects,boolean snManage,
                                                 String warehouseId, String warehouseName, String branchName) {
        super(activity, 0, objects);
        listActivity = (MerchandiseInventorySelectListActivity)activity;
        this.snManageEnabled = snManage;
        this.warehouseId = warehouseId;
        this.warehouseName = warehouseName;
        this.branchName = branchName;
        imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);
    }
    /**
     * Unlike the other PARAM_ fields this holds a value, not a key: onCountFocusChanged sets it to
     * the text left in a quantity field when that field loses focus. It starts as "".
     */
    public static String PARAM_RealCount = "";
    public static String getPARAM_RealCount() {
        return PARAM_RealCount;
    }
    /**
     * The row state set here, meaning expanded or collapsed, the check icon and the quantity,
     * lives in the cached view. The toggle and count handlers then change that view in place.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is built only on its first request. Positions already in subViewList return the
        // stored view without rebinding, so later changes to that row's map do not reach the
        // screen by this path.
        if(position < subViewList.size()){
            return subViewList.get(position).getView();
        }
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        // Inflates with a null parent, so the layout's root layout parameters are not applied
        // against the list.
        View contentView = inflater.inflate(R.layout.merchandise_transfer_select_list_item, null);
        BaseContainsSubViewListAdapterItemView subView = new BaseContainsSubViewListAdapterItemView();
        subView.setView(contentView);
        // add(position, …) throws IndexOutOfBoundsException when position is larger than the
        // current list size. The exception is swallowed, so the row is still returned but is not
        // cached, and it will be rebuilt next time.
        try{
            subViewList.add(position, subView);
        } catch (Exception e) {
        }

        // Final so that the click, focus and text listeners below can capture this row's map.
        final Map<String,Object> map = getItem(position);
        TextView productName = (TextView)contentView.findViewById(R.id.product_name);

        // ProductForm and PropertyList are read with toString, so a missing key throws
        // NullPointerException here.
        String productForm = map.get(PARAM_ProductForm).toString();
        String propertyStr = BusiUtil.formatPropertyList(map.get(PARAM_PropertyList).toString());//商品属性组装
        // When BusiUtil.getProductType() returns 2, the property text is left out of the title.
        if(BusiUtil.getProductType() == 2){
            propertyStr = "";
        }
        // The title joins its non-empty parts with "/". Example: name "Cola", form "500ml" and
        // property "Red" give "Cola/500ml/Red"; with an empty form the result is "Cola/Red".
        productName.setText(StringUtil.replaceNullStr(map.get(PARAM_ProductName).toString()) +
                (StringUtil.isStringEmpty(productForm)?"":("/" + productForm)) + (StringUtil.isStringEmpty(propertyStr)?"":("/" + propertyStr)));

        TextView stockCountTitle = (TextView)contentView.findViewById(R.id.stockCount_label);
        TextView stockCountTakReal = (TextView)contentView.findViewById(R.id.stockCount_real);

        // With IsOpenIO equal to 1 or multi-warehouse enabled, the row shows "账面数量" (book count)
        // and "实际数量" (actual count). Otherwise only the count label changes, and stockCount_real
        // keeps its layout text.
        if(BaseActivity.IsOpenIO == 1 || UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
            stockCountTitle.setText("账面数量：");
            stockCountTakReal.setText("实际数量");
        }  else{
            stockCountTitle.setText("库存数量：");
        }
        EditText amount = (EditText)contentView.findViewById(R.id.amount);	//实际数量
        final TextView stockCount = (TextView)contentView.findViewById(R.id.stockCount);	//库存数量
        TextView unitName = (TextView)contentView.findViewById(R.id.unit_name);
        unitName.setText(map.containsKey(PARAM_ProductUnitName) ? map.get(PARAM_ProductUnitName).toString() : "");

        String IsDecimal = BusiUtil.getValueFromMap(map, PARAM_IsDecimal);

        // The formatted stock count fills both the read-only count and the editable amount, so the
        // actual count starts equal to the book count. This and the setText at 204 run before the
        // TextWatcher is attached, so they do not call updatePerProductFor.
        double curStoreCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, PARAM_CurStoreCount));
        String strCount = StringUtil.getCountByUnit(curStoreCount,IsDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
        stockCount.setText(strCount);
        amount.setText(strCount);

        // The color checks only run when the threshold is present and non-empty. Example: with
        // LowerStock 10 and a count of 5 the count turns red, and a count above HighStock turns
        // orange. If both checks match, orange wins because it is applied second.
        if(map.containsKey(PARAM_LowerStock) && StringUtil.isStringNotEmpty(map.get(PARAM_LowerStock).toString())
                && curStoreCount < StringUtil.strToDouble(BusiUtil.getValueFromMap(map, PARAM_LowerStock))){
            stockCount.setTextColor(listActivity.getResources().getColor(R.color.red));
        }
        if(map.containsKey(PARAM_HighStock) && StringUtil.isStringNotEmpty(map.get(PARAM_HighStock).toString())
                && curStoreCount > StringUtil.strToDouble(BusiUtil.getValueFromMap(map, PARAM_HighStock))){
            stockCount.setTextColor(listActivity.getResources().getColor(R.color.orange));
        }

        // Any non-zero SNManage value shows the serial marker; zero, a missing key or text that
        // parses to 0 hides it.
        if(map.containsKey(PARAM_SN_MANAGE)){
            int snManageType = StringUtil.StringToInt(""+map.get(PARAM_SN_MANAGE));
            if(snManageType != 0)
                contentView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            else
                contentView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
        }else
            contentView.findViewById(R.id.sn_icon).setVisibility(View.GONE);

        // The image container is hidden or shown from the same global flag that was given to the
        // loader.
        if(BaseActivity.isHidePicture){
            contentView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
            ImageView productImage = (ImageView)contentView.findViewById(R.id.product_image);//商品主图

            String productImg = "";
            if(map.containsKey(PARAM_ProductImg)){
                productImg = map.get(PARAM_ProductImg).toString();
            }

            // An image load and a tap-to-enlarge listener are set only when the ProductImg entry
            // is non-empty; rows without an image keep the layout's default drawable.
            if(StringUtil.isStringNotEmpty(productImg)){
                productImage.setOnClickListener((v)->{
                    showProductImage(map, v);
                });
                imageLoader.loadDrawableByPicasso(productImage, productImg, R.drawable.no_photo);
            }
        }

        // Product code, barcode and remark appear only in check mode (isNotCheckProduct false) and
        // only while the activity's static SearchKey is non-empty; every other case hides all
        // three.
        if(!listActivity.isNotCheckProduct()){
            if(StringUtil.isStringNotEmpty(MerchandiseInventorySelectListActivity.SearchKey)){
                contentView.findViewById(R.id.product_no_ll).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.bar_code_ll).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);
                TextView productNo = (TextView)contentView.findViewById(R.id.product_no);
                TextView barCode = (TextView)contentView.findViewById(R.id.bar_code);
                TextView remark = (TextView)contentView.findViewById(R.id.remark);

                productNo.setText(StringUtil.replaceNullStr(map.get(PARAM_ProductCode).toString()));
                barCode.setText(StringUtil.replaceNullStr(map.containsKey(PARAM_BarCode)?map.get(PARAM_BarCode).toString():""));
                remark.setText(StringUtil.replaceNullStr(map.containsKey(PARAM_ProductRemark)?map.get(PARAM_ProductRemark).toString():""));
            }else{
                contentView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
                contentView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
                contentView.findViewById(R.id.remark_ll).setVisibility(View.GONE);
            }
        }else{
            contentView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
            contentView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
            contentView.findViewById(R.id.remark_ll).setVisibility(View.GONE);
        }

        final ImageView check = (ImageView)contentView.findViewById(R.id.check_icon);
        final LinearLayout more = (LinearLayout)contentView.findViewById(R.id.more_info);
        // If the product is already in the activity's selection, the row is drawn checked and
        // expanded, and the amount shows the stored TakRealCount instead of the stock count.
        if(map != null){
            Map<String,Object> selected_map = MerchandiseInventorySelectListActivity.isProductChecked(map.get(PARAM_ProductId).toString());
            if(selected_map != null){
                more.setVisibility(View.VISIBLE);
                subView.setVisibility(View.VISIBLE);
                check.setImageResource(R.drawable.class_check);

                amount.setText(selected_map.get("TakRealCount").toString());
            }

        }
        ((LinearLayout)contentView.findViewById(R.id.list_main)).setOnClickListener((v)->{
            toggleProductChecked(more, check, subView, map, position, amount, contentView, v);
        });

        final Button btnMinus = (Button)contentView.findViewById(R.id.short_btn);
        final Button btnAdd = (Button)contentView.findViewById(R.id.plus_btn);
        final Button mustAddSn = (Button)contentView.findViewById(R.id.must_add_sn_btn);

        // With serial management on, SNManage 1 makes the quantity follow the serial screen: the
        // field is not focusable and the +/- buttons are hidden. Other values keep manual editing.
        // With the feature off, the buttons keep their layout visibility.
        mustAddSn.setText("管理序列号");
        if(!snManageEnabled){
            mustAddSn.setVisibility(View.GONE);
        }else{
            int snManageType = StringUtil.StringToInt(""+map.get(PARAM_SN_MANAGE));
            if(snManageType == 0){
                mustAddSn.setVisibility(View.GONE);
                btnMinus.setVisibility(View.VISIBLE);
                amount.setFocusable(true);
                btnAdd.setVisibility(View.VISIBLE);
            }else if(snManageType == 1){
                mustAddSn.setVisibility(View.VISIBLE);
                amount.setFocusable(false);
                btnMinus.setVisibility(View.GONE);
                btnAdd.setVisibility(View.GONE);
            }else{
                mustAddSn.setVisibility(View.GONE);
                btnMinus.setVisibility(View.VISIBLE);
                amount.setFocusable(true);
                btnAdd.setVisibility(View.VISIBLE);
            }
            mustAddSn.setOnClickListener((v)->{
                openSnManage(map, position, amount, contentView, v);
            });
        }
        /**
         *   “-”键
         */
        btnMinus.setOnClickListener((v)->{
            // The new count from decreaseCount is also pushed back to the activity.
            decreaseCount(amount, map, position, v);
        });

        /**
         *   "+"键
         */
        btnAdd.setOnClickListener((v) ->{
            increaseCount(amount, map, position, v);
        });

        // Read once per row for the toast shown when a decimal is rejected.
        String productUnitName = BusiUtil.getValueFromMap(map, PARAM_ProductUnitName);

        amount.addTextChangedListener(new TextWatcher() {

            // Last accepted text of this field, restored when an entry goes out of range; "0"
            // until the first accepted edit.
            private String lastValidText = "0";

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (amount.getText().toString().contains(".")) {//只要一有 “.” 就这么判断：如果为0则内容不可输入小数点

                    // Integer-only unit: the text is cut at the first dot. Example: "12." becomes
                    // "12" with the cursor at the end, and a lone "." becomes "". The setText call
                    // runs this callback again; that nested pass finds no dot and goes on to the
                    // range check.
                    if("0".equals(IsDecimal)){
                        AndroidUtil.showToastMessage(BaseActivity.baseAct,
                                "单位为 " +  productUnitName + " 时，商品数量不能为小数", Toast.LENGTH_SHORT);
                        String curText =  amount.getText().toString();//获取该EditView当前值

                        if(curText.length() > 1){
                            int dotIndex = curText.indexOf(".");//取“.”的位置

                            //只截取"."之前的数据
                            curText = curText.substring(0, dotIndex);
                            //设置截取内容给该EditView
                            amount.setText(curText);

                            int len = amount.getText().length();//取得字符串自身的长度

                            if (len > 0) {//只要字符串自身的长度大于0，游标就在其自身末尾
                                Selection.setSelection(amount.getText(), len);
                            }
                        }
                        else {
                            amount.setText("");
                        }
                    }
                    else{
                        // Decimals are allowed here. When the fraction has more digits than the
                        // configured count precision, the activity shows an alert and the text is
                        // reformatted to the allowed digits, with the cursor moved to the end.
                        String curText =  amount.getText().toString();//获取该EditView当前值
                        if(StringUtil.isCountDecimalDigitsOverSetting(curText,UserLoginInfo.getInstances().getCountDecimalDigits())){

                            String msg = "抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。";

                            listActivity.alertForCountDecimalDigits(msg);

                            curText = StringUtil.formatCountWhichDecimalDigitsOverSetting(curText, UserLoginInfo.getInstances().getCountDecimalDigits());
                            amount.setText(curText);
                            int len = amount.getText().toString().length();//取得字符串自身的长度
                            Selection.setSelection(amount.getText(), len);
                        }

                    }
                }
                // Values with magnitude of 1,000,000,000 or more revert to lastValidText. Example:
                // adding a tenth digit to "999999999" restores "999999999". Every other value,
                // including intermediate text such as "", becomes the new lastValidText and is
                // written to the activity.
                if (StringUtil.strToDouble(amount.getText().toString()) >= 1000000000 ||
                        StringUtil.strToDouble(amount.getText().toString()) <= -1000000000) {
                    amount.setText(lastValidText);
                    amount.setSelection(lastValidText.length());
                } else {
                    lastValidText = amount.getText().toString();
                    MerchandiseInventorySelectListActivity.updatePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString(), amount.getText().toString());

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

        // The handler receives the focus flag but checks v.hasFocus() itself.
        amount.setOnFocusChangeListener((v,hasFoucs)->{
            onCountFocusChanged(map, position, amount, v,hasFoucs);
        });
        return contentView;
    }

    /**
     * Static and reached through BaseActivity.baseAct. It is only attached when ProductImg is
     * non-empty, so the toString call always has a value to work on.
     */
    private static void showProductImage(Map<String,Object>map,View v){
        BaseActivity.baseAct.showProductImage(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductImg).toString());
    }

    /**
     * 切换商品选中状态
     */
    private void toggleProductChecked(LinearLayout more,ImageView check,BaseContainsSubViewListAdapterItemView subView,final Map<String,Object>map,int position,EditText amount,final View contentView,View v){
        // Deselect: collapse the row, drop the product from the activity's selection and relabel
        // the save button with the remaining count, as in "确认选择(3种)".
        if(more.getVisibility() == View.VISIBLE){
            more.setVisibility(View.GONE);
            check.setImageResource(R.drawable.class_uncheck);
            subView.setVisibility(View.GONE);

            if(map != null){
                MerchandiseInventorySelectListActivity.removePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString());
                int selectedCount = 0;
                if(MerchandiseInventorySelectListActivity.selectedDataList != null)
                    selectedCount = MerchandiseInventorySelectListActivity.selectedDataList.size();

                MerchandiseInventorySelectListActivity.saveBtn.setText("确认选择("+selectedCount + "种)");
            }
        }else{
            // When isNotCheckProduct is true the selection is capped at 200 products. Reaching the
            // cap shows a toast and returns before updateConfirmButton.
            if(listActivity.isNotCheckProduct()){
                if(MerchandiseInventorySelectListActivity.selectedDataList != null
                        && MerchandiseInventorySelectListActivity.selectedDataList.size() >= 200){
                    AndroidUtil.showToast("每次最多可选择200种商品");
                    return ;
                }
            }

            more.setVisibility(View.VISIBLE);
            subView.setVisibility(View.VISIBLE);

            check.setImageResource(R.drawable.class_check);

            if(map != null){
                MerchandiseInventorySelectListActivity.productId = map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString();
                String snManage = ""+getItem(position).get(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE);
                int snCount=0;
                if(getItem(position).containsKey("SNList")){
                    JSONArray snList = (JSONArray)getItem(position).get("SNList");
                    if(snList != null)
                        snCount = snList.length();
                }

                // In this mode a newly selected product starts at "0". The setText fires the
                // watcher, so updatePerProductFor runs before submitDataPerProduct adds the entry.
                if(listActivity.isNotCheckProduct()){
                    amount.setText("0");
                }
                // Adds the product to the activity's selection with the current amount text; the
                // save button label is refreshed afterwards from selectedDataList.
                MerchandiseInventorySelectListActivity.submitDataPerProduct(position,amount.getText().toString(),map);

                int selectedCount = 0;
                if(MerchandiseInventorySelectListActivity.selectedDataList != null)
                    selectedCount = MerchandiseInventorySelectListActivity.selectedDataList.size();
                MerchandiseInventorySelectListActivity.saveBtn.setText("确认选择("+selectedCount + "种)");
                int snManageType = StringUtil.StringToInt(""+getItem(position).get(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE));
                // The position is kept on the activity, next to productId, before any serial
                // screen is started.
                MerchandiseInventorySelectListActivity.position = position;

                // The serial flow only runs when the product's SNManage is non-zero and the
                // feature is enabled. When isNotCheckProduct is true, it queries the serial list
                // and clears both this map's SNList and the saved serials to empty JSON arrays.
                if(snManageType != 0 && snManageEnabled){
                    String productId = map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString();
                    if(listActivity.isNotCheckProduct()){
                        listActivity.querySNListAndSetLoss(productId);
                        map.put("SNList",new JSONArray());
                        listActivity.saveSn(new JSONArray());
                    }
                    else{
                        // The implicit intent carries CurStoreCount, ProductId, classType
                        // "addSale" and the warehouse extras.
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.InventorySNManage_Action);
                        intent.putExtra("CurStoreCount",""+map.get(PARAM_CurStoreCount));
                        intent.putExtra("ProductId",productId);
                        intent.putExtra("classType", "addSale");
                        intent.putExtra("WarehouseId", warehouseId);
                        intent.putExtra("WarehouseName", warehouseName);
                        intent.putExtra("BranchName", branchName);
                        // A stock count of zero saves an empty serial list and returns without
                        // opening the screen or refreshing the confirm button. Double.parseDouble
                        // throws NumberFormatException if CurStoreCount is not numeric.
                        if(Double.parseDouble(map.get(PARAM_CurStoreCount).toString()) == 0){
                            listActivity.saveSn(new JSONArray());
                            return;
                        }
                        // The serials already chosen for this product are sent only when there are
                        // some. Serials chosen for other products, from BaseActivity.filterSn, go
                        // as OtherSelectedSn.
                        JSONArray selectedSns = MerchandiseInventorySelectListActivity.getCurSelectedProductSn(productId);
                        if(selectedSns != null){

                            intent.putExtra("SNList",selectedSns.toString());
                        }

                        JSONArray otherSelectedSn = BaseActivity.filterSn(productId,selectedSns);
                        if(otherSelectedSn != null){
                            intent.putExtra("OtherSelectedSn",otherSelectedSn.toString());
                            LogUtil.e("OtherSelectedSn",otherSelectedSn.toString());
                        }

                        // The row view is stored before the screen starts, so the activity holds
                        // the row that the result belongs to.
                        MerchandiseInventorySelectListActivity.editingView = contentView;
                        listActivity.startActivityForResult(intent ,1);
                    }
                }
            }
        }
        // Runs after select, deselect and the serial flow alike.
        listActivity.updateConfirmButton();
    }

    /**
     * Opens the serial screen directly through an explicit intent for the product's "管理序列号"
     * button. It first records productId, position and the typed count as buyCount on the
     * activity. The SNList extra calls toString on getCurSelectedProductSn, which must not return
     * null here.
     */
    private void openSnManage(Map<String,Object>map,int position,EditText amount,View contentView,View v){
        MerchandiseInventorySelectListActivity.productId = map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString();
        MerchandiseInventorySelectListActivity.position = position;
        MerchandiseInventorySelectListActivity.buyCount = amount.getText().toString();
        Intent intent = new Intent(listActivity,InventorySNManageActivity.class);
        intent.putExtra("SNList",MerchandiseInventorySelectListActivity.getCurSelectedProductSn(MerchandiseInventorySelectListActivity.productId).toString());
        intent.putExtra("ProductId",map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString());
        intent.putExtra("classType", "addSale");
        intent.putExtra("WarehouseId", warehouseId);
        intent.putExtra("WarehouseName", warehouseName);
        intent.putExtra("BranchName", branchName);

        MerchandiseInventorySelectListActivity.editingView = contentView;
        listActivity.startActivityForResult(intent, 1);
    }

    /**
     * 减少数量
     * @param amount
     * @param map
     * @param position
     * @param v
     */
    private void decreaseCount(EditText amount,Map<String,Object> map,int position,View v){
        // Empty text becomes "0". Every path, including the catch, ends with updatePerProductFor,
        // and the setText has usually already written the same value once through the watcher.
        String curCount = amount.getText().toString();
        try{
            if(StringUtil.isStringEmpty(curCount)){
                amount.setText("0");
            } else {
                if(map != null){
                    String snManage = ""+getItem(position).get(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE);
                    int snCount=0;
                    if(getItem(position).containsKey("SNList")){
                        JSONArray snList = (JSONArray)getItem(position).get("SNList");
                        if(snList != null)
                            snCount = snList.length();
                    }

                    String tip = "true";

                    if("true".equals(tip)){
                        amount.setTextColor(listActivity.getResources().getColor(R.color.detail_content));
                        // Text with a dot uses double arithmetic formatted to the configured
                        // digits: "2.5" becomes "1.5". Integer text uses int: "3" becomes "2".
                        // It stops at zero: "0" stays "0". Text that fails to parse,
                        // such as "-", falls into the catch and becomes "0".
                        if(curCount.indexOf(".") > -1)
                            amount.setText(""+(StringUtil.doubleToStringForCount(Math.max(0, Double.parseDouble(curCount)-1),UserLoginInfo.getInstances().getCountDecimalDigits())));
                        else
                            amount.setText(""+Math.max(0, Integer.parseInt(curCount)-1));
                    } else {
                        AndroidUtil.showToastMessage(listActivity, tip, Toast.LENGTH_LONG);
                    }
                }

            }
            MerchandiseInventorySelectListActivity.updatePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString(), amount.getText().toString());
        } catch (Exception e) {
            amount.setText("0");
            MerchandiseInventorySelectListActivity.updatePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString(), amount.getText().toString());
        }
    }

    /**
     * 增加数量
     * @param amount
     * @param map
     * @param position
     * @param v
     */
    private void increaseCount(EditText amount,Map<String,Object> map,int position,View v){
        // Adds 1: "2.5" becomes "3.5" and "3" becomes "4". Unparseable text such as "-" falls into
        // the catch and becomes "0". There is no upper clamp here, but the watcher reverts a
        // result such as "1000000000" to its last valid text.
        String curCount = amount.getText().toString();
        try{
            if(StringUtil.isStringEmpty(curCount)){
                amount.setText("0");

            } else {
                if(map != null){
                    String snManage = ""+getItem(position).get(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE);
                    int snCount=0;
                    if(getItem(position).containsKey("SNList")){
                        JSONArray snList = (JSONArray)getItem(position).get("SNList");
                        if(snList != null)
                            snCount = snList.length();
                    }

                    String tip = "true";

                    if("true".equals(tip)){
                        amount.setTextColor(listActivity.getResources().getColor(R.color.detail_content));
                        if(curCount.indexOf(".") > -1){
                            amount.setText(""+(StringUtil.doubleToStringForCount(Double.parseDouble(curCount)+1,UserLoginInfo.getInstances().getCountDecimalDigits())));
                        }else{
                            amount.setText(""+(Integer.parseInt(curCount)+1));
                        }
                    } else {
                        AndroidUtil.showToastMessage(listActivity, tip, Toast.LENGTH_LONG);
                    }
                }

            }
            MerchandiseInventorySelectListActivity.updatePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString(), amount.getText().toString());
        } catch (Exception e) {
            amount.setText("0");
            MerchandiseInventorySelectListActivity.updatePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString(), amount.getText().toString());
        }
    }

    /**
     * 失去焦点时保存数量
     */
    private void onCountFocusChanged(Map<String,Object> map,int position,EditText amount,View v,boolean hasFocus){
        // This only acts when focus is leaving. It stores the text in PARAM_RealCount and writes
        // it to the activity, so a typed count is kept even when no later edit follows.
        if(!v.hasFocus() && map != null){
            // The list may already be cleared or shortened while focus is leaving. getItem(position)
            // would then be out of range.
            if(position >= getCount()){
                return; //已经清空列表的情况下
            }
            String snManage = ""+getItem(position).get(MerchandiseInventorySelectListAdapter.PARAM_SN_MANAGE);
            int snCount=0;
            if(getItem(position).containsKey("SNList")){
                JSONArray snList = (JSONArray)getItem(position).get("SNList");
                if(snList != null)
                    snCount = snList.length();
            }

            String tip = "true";

            if("true".equals(tip)){
                amount.setTextColor(listActivity.getResources().getColor(R.color.detail_content));
                PARAM_RealCount = amount.getText().toString();
                MerchandiseInventorySelectListActivity.updatePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString(), amount.getText().toString());
            }
            else{
                // Message handling: a tip containing the serial-over-count text sets the count to
                // the part after the first ':'. The out-of-stock tip resets it to CurStoreCount,
                // any other tip sets "0", and the result is then written to the activity.
                String[] strs = tip.split(":");
                if(tip.contains("序列号数量不能超过商品数量")){
                    amount.setText(strs[1]);
                } else if("库存不足，无法继续".equals(tip)){
                    amount.setText(StringUtil.objectToDoubleString(map.get(PARAM_CurStoreCount)));
                } else
                    amount.setText("0");
                MerchandiseInventorySelectListActivity.updatePerProductFor(map.get(MerchandiseInventorySelectListAdapter.PARAM_ProductId).toString(), amount.getText().toString());
            }
        }
    }

}
