/*
 * Builds each row of a product-picking list for a stock transfer. Each row is drawn from one Map
 * per product and shows name, stock, unit, image and serial-number (SN) state, and its controls
 * are wired back into the hosting MerchandiseTransferSelectListActivity. getView inflates a new
 * row on every call, records it in subViewList, and attaches listeners whose closures capture that
 * row's item map, position and views. Tapping the row toggles selection: selecting calls the
 * activity's check and submit methods and may open SN selection, while deselecting removes the
 * product from the activity's selection. The minus and plus buttons, the count field's text
 * watcher and its focus-loss handler all check the count through activity.submitDataCheck and pass
 * it on through activity.updatePerProductFor.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;
import com.obbedor.wise.seller.activity.goods.transfer.MerchandiseTransferSelectListActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseTransferSelectListAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>> {
    /**
     * Keys into each row's Map. getView reads most of them, and the unit button writes
     * ProductUnit, IsDecimal, UnitRatio and OldSaleUnitName back into the same map.
     */
    public static String PARAM_ProductId = "ProductId";
    public static String PARAM_ProductCode = "ProductCode";
    public static String PARAM_ProductName = "ProductName";
    public static String PARAM_ProductUnit = "ProductUnit";
    public static String PARAM_ProductUnitName = "ProductUnitName";
    public static String PARAM_CurStoreCount = "CurStoreCount";
    public static String PARAM_ProductCostPrice = "ProductCostPrice";
    public static String PARAM_ProductSalePrice = "ProductSalePrice";
    public static String PARAM_StoreWarnning = "StoreWarnning";
    public static String PARAM_ProductForm = "ProductForm";
    public static String PARAM_ClassName = "ClassName";
    public static String PARAM_StrPropertyValue = "StrPropertyValue";
    public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
    public static String PARAM_InitStockCount = "InitStockCount";
    public static String PARAM_InitStockAmt = "InitStockAmt";
    public static String PARAM_IsDecimal = "IsDecimal";

    public static String PARAM_LowSalePrice = "LowSalePrice";
    public static String PARAM_LowStockCount = "LowStockCount";
    public static String PARAM_HighStockCount = "HighStockCount";

    public static String PARAM_SN_MANAGE = "SNManage";
    public static String PARAM_PropertyList = "PropertyList";

    public static String PARAM_ProductImg = "ProductImg";
    public static String PARAM_ProductRemark = "ProductRemark";
    public static String PARAM_BarCode = "BarCode";

    public static String PARAM_LowerStock = "LowerStock";
    public static String PARAM_HighStock = "HighStock";

    /**
     * getView treats the presence of OldSaleUnitName as the sign that stock should be shown in a
     * switched unit; UnitRatio falls back to "1" when absent.
     */
    public static String PARAM_UnitRatio = "UnitRatio";
    public static String PARAM_OldSaleUnitName = "OldSaleUnitName";

    public ImageView arrow_icon = null;
    public View rowView = null;
    
    /**
     * The host activity, cast in the constructor. The listeners read and write its shared state:
     * selectedDataList, position, productId, buyCount, editingView and saveBtn.
     */
    MerchandiseTransferSelectListActivity activity = null;
    AsyncImageLoader imageLoader = null;

    /**
     * snEnabled gates the SN button and the SN picker that opens on row selection; warehouseId is
     * only passed through to those picker intents.
     */
    private boolean snEnabled = false;
    private String warehouseId = "";

    /**
     * The Activity passed in must be a MerchandiseTransferSelectListActivity or the cast throws
     * ClassCastException. The image loader receives the BaseActivity.isHidePicture value current
     * at construction.
     */
    public MerchandiseTransferSelectListAdapter(Activity activity, List<Map<String, Object>> objects, boolean sn_enabled,String warehouseId) {
        super(activity, 0, objects);
        this.activity = (MerchandiseTransferSelectListActivity)activity;
        snEnabled = sn_enabled;
        this.warehouseId = warehouseId;
        imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);
    }

    @Override 
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is not reused, so each call builds a fresh row whose listeners bind only to
        // this row's views and this position's item, and no text color set on an earlier row
        // carries over.
        final View rowView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_merchandise_transfer_select, null);
        // itemView wraps the row; its visibility is switched together with more_info when the row
        // is selected or deselected below.
        final BaseContainsSubViewListAdapterItemView itemView = new BaseContainsSubViewListAdapterItemView();
        itemView.setView(rowView);

        try {
            // An existing entry at position is replaced, otherwise the view is added. If position
            // is past the current list size, the exception is swallowed and this item view is not
            // recorded.
            if (position < subViewList.size()) {
                subViewList.set(position, itemView);
            } else {
                subViewList.add(position, itemView);
            }
        } catch (Exception e) {

        };
        
        // item is read directly through get(...).toString() for several keys below, so
        // ProductForm, PropertyList, ProductName, IsDecimal, ProductId and ProductCode must be
        // present or a NullPointerException is thrown.
        final Map<String, Object> item = getItem(position);

        // Product type 2 hides the property line; the check at the property text below also blanks
        // strPropertyList for the same type so it is not appended to the name.
        if(2 == BusiUtil.getProductType()){
            rowView.findViewById(R.id.property_line).setVisibility(View.GONE);
        }
        TextView product_name = (TextView)rowView.findViewById(R.id.product_name);
        String ProductForm = item.get(PARAM_ProductForm).toString();
        String strPropertyList = BusiUtil.formatPropertyList(item.get(PARAM_PropertyList).toString());
        
        rowView.findViewById(R.id.refer_price_ll).setVisibility(View.GONE);

        if(BusiUtil.getProductType() == 2){
            strPropertyList = "";
        }

        // Empty parts are dropped along with their slash, e.g. name "Pen", form "Blue", properties
        // "" gives "Pen/Blue".
        product_name.setText(StringUtil.replaceNullStr(item.get(PARAM_ProductName).toString())
                + (StringUtil.isStringEmpty(ProductForm)?"":"/"+ ProductForm)
                + (StringUtil.isStringEmpty(strPropertyList)?"":"/"+ strPropertyList));
        
        TextView stockCount_label = (TextView)rowView.findViewById(R.id.stockCount_label);
        // The label reads as available stock when IO mode or multi-warehouse is on, and as plain
        // stock quantity otherwise.
        if(BaseActivity.IsOpenIO == 1 ||UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
            stockCount_label.setText("可用库存：");
        }else{
            stockCount_label.setText("库存数量：");
        }
        
        final TextView stockCount = (TextView)rowView.findViewById(R.id.stockCount);

        String IsDecimal = item.get(PARAM_IsDecimal).toString();

        TextView unitName = (TextView)rowView.findViewById(R.id.unit_name);
        unitName.setText(item.containsKey(PARAM_ProductUnitName)?item.get(PARAM_ProductUnitName).toString():"");
        // stock_count is parsed once and used both for the displayed text and for the low and high
        // stock thresholds.
        double stock_count = StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_CurStoreCount));

        stockCount.setText(StringUtil.getCountByUnit(stock_count,BusiUtil.getValueFromMap(item,PARAM_IsDecimal)
                ,UserLoginInfo.getInstances().getCountDecimalDigits()));
        // A count below LowerStock turns red and one above HighStock turns orange. Each check is
        // skipped when its key is missing or its value is empty.
        if(item.containsKey(PARAM_LowerStock) && StringUtil.isStringNotEmpty(item.get(PARAM_LowerStock).toString())
                && stock_count < StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_LowerStock))){
            stockCount.setTextColor(activity.getResources().getColor(R.color.red));
        }
        if(item.containsKey(PARAM_HighStock) && StringUtil.isStringNotEmpty(item.get(PARAM_HighStock).toString())
                && stock_count > StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_HighStock))){
            stockCount.setTextColor(activity.getResources().getColor(R.color.orange));
        }

        // When a unit has been switched, stock is shown through getMultiUnitCount. It converts
        // from the base ProductUnitName to OldSaleUnitName using UnitRatio, or "1" when absent,
        // and the separate unit label is hidden.
        if (item.containsKey(PARAM_OldSaleUnitName)) {

            String fromCount = BusiUtil.getValueFromMap(item,PARAM_CurStoreCount);
            String toUnitName = BusiUtil.getValueFromMap(item,PARAM_OldSaleUnitName);
            String fromUnitName = BusiUtil.getValueFromMap(item,PARAM_ProductUnitName);
            stockCount.setText(StringUtil.getMultiUnitCount(item.containsKey(PARAM_UnitRatio)?BusiUtil.getValueFromMap(item,PARAM_UnitRatio):"1",
                    fromUnitName,toUnitName,fromCount,IsDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));

            unitName.setVisibility(View.GONE);
        }else{
            unitName.setVisibility(View.VISIBLE);
            stockCount.setText(StringUtil.getCountByUnit(stock_count,item.get(PARAM_IsDecimal).toString()
                    ,UserLoginInfo.getInstances().getCountDecimalDigits()));

            if(item.containsKey(PARAM_LowerStock) && StringUtil.isStringNotEmpty(item.get(PARAM_LowerStock).toString())
                    && stock_count < StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_LowerStock))){
                stockCount.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if(item.containsKey(PARAM_HighStock) && StringUtil.isStringNotEmpty(item.get(PARAM_HighStock).toString())
                    && stock_count > StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_HighStock))){
                stockCount.setTextColor(activity.getResources().getColor(R.color.orange));
            }
        }
        
        // The unit button finds the selectedDataList entry with the same ProductId and locates the
        // item's current ProductUnit in that entry's UnitList JSON, comparing case-insensitively.
        // It then moves to the next unit. If the row's product is not in selectedDataList, nothing
        // but activity.position changes.
        rowView.findViewById(R.id.select_unit_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                int size = activity.selectedDataList.size();
                // position is stored before the search, so the activity sees this row as current
                // even when no matching entry is found.
                activity.position = position;
                for(int i =0 ;i<size;i++){
                    Map<String, Object> selectedData = activity.selectedDataList.get(i);
                    boolean isFind = selectedData.get(PARAM_ProductId).toString().equals(item.get(PARAM_ProductId).toString());
                    try {
                        if (isFind) {
                            // UnitList is kept as a JSON string in the selected entry. A
                            // JSONException from parsing it or reading a unit field is logged, and
                            // that entry is left unchanged, because every getString runs before
                            // the first put.
                            JSONArray unitList = new JSONArray(selectedData.get("UnitList").toString());
                            for (int ii = 0; ii < unitList.length(); ii++) {
                                boolean isFindTo = item.get(PARAM_ProductUnit)
                                        .toString().toLowerCase()
                                        .equals(unitList.getJSONObject(ii).get("UnitId")
                                                .toString().toLowerCase());
                                if (isFindTo) {
                                    JSONObject nextUnit = new JSONObject();
                                    // Takes the unit after the match and wraps from the last back
                                    // to index 0, e.g. with [box, piece, pack], piece moves to
                                    // pack and pack moves to box.
                                    if (ii < unitList.length() - 1) {
                                        nextUnit = unitList.getJSONObject(ii + 1);
                                    } else if (ii == unitList.length() - 1) {
                                        nextUnit = unitList.getJSONObject(0);
                                    } else {
                                        nextUnit = unitList.getJSONObject(ii - 1);
                                    }

                                    String ProductUnit = nextUnit.getString("UnitId");
                                    String toUnitName = nextUnit.getString("UnitName");
                                    String nextUnitIsDecimal = nextUnit.getString("IsDecimal");
                                    String IsMainUnit = nextUnit.getString("IsMainUnit");
                                    // The main unit always uses ratio "1"; any other unit takes
                                    // its UnitRatio from the JSON.
                                    String UnitRatio = "1";
                                    if (!"1".equals(IsMainUnit)) {
                                        UnitRatio = nextUnit.getString("UnitRatio");
                                    }
                                    // Writing the new unit into the item makes later renders of
                                    // this row take the OldSaleUnitName branch. UpdateAmount is
                                    // set true alongside.
                                    item.put(PARAM_OldSaleUnitName, toUnitName);

                                    item.put(PARAM_ProductUnit, ProductUnit);
                                    item.put(PARAM_IsDecimal, nextUnitIsDecimal);
                                    item.put(PARAM_UnitRatio, UnitRatio);
                                    item.put("UpdateAmount", true);

                                    // The selected entry stores the new unit as
                                    // ProductUnit/ProductUnitName, while the row item keeps the
                                    // base unit in ProductUnitName and the new name in
                                    // OldSaleUnitName.
                                    activity.selectedDataList.get(i).put("ProductUnit",ProductUnit);
                                    activity.selectedDataList.get(i).put("ProductUnitName",toUnitName);

                                    EditText spcount = (EditText)rowView.findViewById(R.id.amount);

                                    // Stock is converted from the base unit to the new unit with
                                    // the new ratio and decimal flag, and written straight into
                                    // this row's stock view.
                                    String multiUnitCountStr = StringUtil.getMultiUnitCount(UnitRatio,
                                            BusiUtil.getValueFromMap(item,PARAM_ProductUnitName),toUnitName,
                                            BusiUtil.getValueFromMap(item,PARAM_CurStoreCount),nextUnitIsDecimal
                                            , UserLoginInfo.getInstances().getCountDecimalDigits());

                                    stockCount.setText(multiUnitCountStr);

                                    // The typed count is sent again so the activity recomputes
                                    // this product under the new unit.
                                    activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());

                                    // Stops at the first matching unit so each tap advances
                                    // exactly one step.
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The SN icon shows when SNManage parses to a non-zero int; a missing key hides it.
        if (item.containsKey(PARAM_SN_MANAGE)) {
            if (StringUtil.StringToInt(""+item.get(PARAM_SN_MANAGE)) != 0) {
                rowView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            } else {
                rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
            }
        }else{
            rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
        }

        // When pictures are not hidden, an image loads with no_photo as placeholder, and a tap
        // opens the full image. Both happen only when ProductImg is non-empty.
        if(BaseActivity.isHidePicture){
            rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
        }else {
            rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
            ImageView productImage = (ImageView) rowView.findViewById(R.id.product_image);
            String ProductImg = "";
            if(item.containsKey(PARAM_ProductImg)){
                ProductImg = item.get(PARAM_ProductImg).toString();
            }

            if(StringUtil.isStringNotEmpty(ProductImg)) {
                productImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        BaseActivity.baseAct.showProductImage(item.get(PARAM_ProductImg).toString());
                    }
                });
                imageLoader.loadDrawableByPicasso(productImage, ProductImg, R.drawable.no_photo);
            }
        }

        // The code, barcode and remark rows are shown only while the activity has a non-empty
        // SearchKey; BarCode and ProductRemark may be absent and then show empty.
        if (StringUtil.isStringNotEmpty(activity.SearchKey)) {
            rowView.findViewById(R.id.product_no_ll).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.bar_code_ll).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);
            TextView product_no = (TextView) rowView.findViewById(R.id.product_no);
            TextView bar_code = (TextView) rowView.findViewById(R.id.bar_code);
            TextView remark = (TextView) rowView.findViewById(R.id.remark);

            product_no.setText(StringUtil.replaceNullStr(item.get(PARAM_ProductCode).toString()));

            bar_code.setText(StringUtil.replaceNullStr(item.containsKey(PARAM_BarCode) ? item
                    .get(PARAM_BarCode).toString() : ""));

            remark.setText(StringUtil.replaceNullStr(item.containsKey(PARAM_ProductRemark) ? item
                    .get(PARAM_ProductRemark).toString()
                    : ""));
        } else {
            rowView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
            rowView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
            
            rowView.findViewById(R.id.remark_ll).setVisibility(View.GONE);
        }
        
        final EditText spcount = (EditText)rowView.findViewById(R.id.amount);
        final ImageView checkIcon = (ImageView) rowView.findViewById(R.id.check_icon);
        final LinearLayout more_info = (LinearLayout) rowView.findViewById(R.id.more_info);

        
        // Restores selection on re-render. If the activity reports the product as selected, the
        // row is expanded and checked, and the count is filled from that entry's TranCount,
        // formatted to the configured decimal digits.
        if(null!=item){
            Map<String, Object> selectedItem = activity.isProductChecked(item.get(PARAM_ProductId).toString());
            if ( null != selectedItem ) {
                more_info.setVisibility(View.VISIBLE);
                itemView.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.class_check);

                spcount.setText(StringUtil.formatCount(selectedItem.get("TranCount").toString(),UserLoginInfo.getInstances().getCountDecimalDigits()));
            }
        }
        
        ((LinearLayout)rowView.findViewById(R.id.list_main)).setOnClickListener(new View.OnClickListener(){

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // more_info visibility is the row's selection state: visible means selected, so a
                // tap deselects it, and otherwise the tap selects it.
                if (more_info.getVisibility() == View.VISIBLE) {
                    more_info.setVisibility(View.GONE);
                    checkIcon.setImageResource(R.drawable.class_uncheck);
                    itemView.setVisibility(View.GONE);

                    if(null!=item){
                        // On deselect, the product is removed from the selection, the save
                        // button's count is refreshed, and the product's multi-unit flag is
                        // dropped under the lowercased ProductId, the same key the unit_ll check
                        // reads.
                        activity.removePerProductFor(item.get(PARAM_ProductId).toString());
                        int amount = activity.selectedDataList == null?0:activity.selectedDataList.size();
                        activity.saveBtn.setText("确认选择("+amount+"种)");

                        activity.getProductHasMoreUnit().remove(item.get(PARAM_ProductId).toString().toLowerCase());
                    }
                } else {
                    more_info.setVisibility(View.VISIBLE);
                    itemView.setVisibility(View.VISIBLE);
                    checkIcon.setImageResource(R.drawable.class_check);

                    if(null!=item){
                        // On select, productId and position are recorded on the activity before
                        // the unit query is issued; a JSONException there is logged and selection
                        // continues.
                        activity.productId = item.get(PARAM_ProductId).toString();
                        String ProductSN_MANAGE = ""+getItem(position).get(PARAM_SN_MANAGE);
                        try {
                            activity.position = position;
                            activity.getSaleAndStorageBusiness().queryProductgetTranNearUnit(BusiUtil.getValueFromMap(item,"ProductId") ,position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // dataLen counts the SNs already attached to this item; SNList must hold a
                        // JSONArray or the cast throws ClassCastException.
                        int dataLen = 0;
                        if(getItem(position).containsKey("SNList")){
                            JSONArray snList = (JSONArray) getItem(position).get("SNList");
                            if(null != snList){
                                dataLen = snList.length();
                            }
                        }

                        double unitRatio = 1d;
                        if(item.containsKey(PARAM_UnitRatio)) {
                            unitRatio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
                        }

                        // Only the insufficient-stock result is reported here, with a long toast
                        // and a red count. Any other result is not shown, and submitDataPerProduct
                        // runs either way.
                        String result = activity.submitDataCheck(item.get(PARAM_ProductId).toString(),
                                position,""+StringUtil.StringToInt(spcount.getText().toString()),rowView,
                                StringUtil.StringToInt(ProductSN_MANAGE), item, dataLen,unitRatio);

                        if(result.equals("库存不足，无法继续调拨")){
                            AndroidUtil.showToastMessage(activity,result,Toast.LENGTH_LONG);
                            spcount.setTextColor(activity.getResources().getColor(R.color.red));
                        }

                        activity.submitDataPerProduct(position,spcount.getText().toString(),item);

                        // The save button shows how many products are selected, counting 0 when
                        // selectedDataList is null.
                        int amount = activity.selectedDataList == null?0:activity.selectedDataList.size();

                        activity.saveBtn.setText("确认选择("+amount+"种)");
                        
                        int sn_manage = StringUtil.StringToInt(""+getItem(position).get(PARAM_SN_MANAGE));
                        activity.position = position;
                        // The SN picker opens at once only when SNManage is non-zero, snEnabled is
                        // true and IsOpenIO is 0. It starts with request code 1 after rowView is
                        // stored as activity.editingView.
                        if(sn_manage != 0 && snEnabled){
                            if(BaseActivity.IsOpenIO == 0){
                                //有序列号
                                Intent intent = new Intent();
                                intent.setAction(WiseActions.SelectSn_Action);
                                intent.putExtra("CurStoreCount",""+item.get(PARAM_CurStoreCount));
                                intent.putExtra("ProductId",""+item.get(PARAM_ProductId));
                                intent.putExtra("classType", "addSale");
                                intent.putExtra("WarehouseId", warehouseId);
                                
                                JSONArray snList = activity.getCurSelectedProductSn();
                                if(null != snList) {
                                    intent.putExtra("SNList", snList.toString());
                                }
                                
                                // OtherSelectedSn is what SaleAddActivity.filterSn returns for
                                // this ProductId and the current SN list, and it is sent only when
                                // non-null.
                                JSONArray otherSelectedSn = SaleAddActivity.filterSn(item.get(PARAM_ProductId).toString(),snList);

                                if(null != otherSelectedSn) {
                                    intent.putExtra("OtherSelectedSn", otherSelectedSn.toString());
                                }

                                activity.editingView = rowView;
                                activity.startActivityForResult(intent,1);
                            }
                        }else{
                            // A decimal-unit product without SN handling starts at "1.00". That
                            // setText fires the text watcher below, which passes the count to
                            // updatePerProductFor.
                            if ("1".equals(item.get(PARAM_IsDecimal))){
                                spcount.setText("1.00");
                            }
                        }
                    }
                }
            }
        });
        
        // The unit row is shown only when the activity's map holds true under the lowercased
        // ProductId; the value must be a Boolean or the cast throws.
        if(activity.getProductHasMoreUnit().containsKey(item.get(PARAM_ProductId).toString().toLowerCase())
                && (Boolean) activity.getProductHasMoreUnit().get(item.get(PARAM_ProductId).toString().toLowerCase()) ){
            rowView.findViewById(R.id.unit_ll).setVisibility(View.VISIBLE);
        }else{
            rowView.findViewById(R.id.unit_ll).setVisibility(View.GONE);
        }

        // The unit label shows the switched unit name when there is one, otherwise the base
        // ProductUnitName.
        if(item.containsKey(PARAM_OldSaleUnitName)) {
            ((TextView) rowView.findViewById(R.id.unitName)).setText(item.get(PARAM_OldSaleUnitName).toString());
        }else{
            ((TextView) rowView.findViewById(R.id.unitName)).setText(item.get(PARAM_ProductUnitName).toString());
        }
        Button shortBtn = (Button) rowView.findViewById(R.id.short_btn);
        Button plusBtn = (Button) rowView.findViewById(R.id.plus_btn);
        Button mustAddSnBtn = (Button) rowView.findViewById(R.id.must_add_sn_btn);

        // With SN handling enabled, SNManage 0 keeps the steppers and an editable count. SNManage
        // 1 with IsOpenIO 0 hides the steppers and locks the count so it changes only through SN
        // picking. Any other value keeps the steppers. When snEnabled is false, the SN button is
        // hidden and the steppers stay as laid out.
        mustAddSnBtn.setText("选择序列号");
        if(!snEnabled){
            mustAddSnBtn.setVisibility(View.GONE);
        }else{
            int sn_manage = StringUtil.StringToInt(""+item.get(PARAM_SN_MANAGE));
            if(sn_manage == 0){
                mustAddSnBtn.setVisibility(View.GONE);

                shortBtn.setVisibility(View.VISIBLE);
                spcount.setFocusable(true);
                plusBtn.setVisibility(View.VISIBLE);
            }else if(sn_manage == 1 && BaseActivity.IsOpenIO == 0){
                mustAddSnBtn.setVisibility(View.VISIBLE);
                spcount.setFocusable(false);

                shortBtn.setVisibility(View.GONE);
                plusBtn.setVisibility(View.GONE);
            }else{
                mustAddSnBtn.setVisibility(View.GONE);

                shortBtn.setVisibility(View.VISIBLE);
                spcount.setFocusable(true);
                plusBtn.setVisibility(View.VISIBLE);
            }

            mustAddSnBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Before opening SNSelectListActivity with request code 1, the product,
                    // position and current count are stored on the activity and rowView becomes
                    // activity.editingView.
                    activity.productId = item.get(PARAM_ProductId).toString();
                    activity.position = position;
                    activity.buyCount = spcount.getText().toString();
                    Intent intent = new Intent(activity,SNSelectListActivity.class);
                    JSONArray snList = activity.getCurSelectedProductSn();
                    if(null != snList) {
                        intent.putExtra("SNList", snList.toString());
                    }

                    JSONArray otherSelectedSn = SaleAddActivity.filterSn(activity.productId,snList);

                    if(null != otherSelectedSn) {
                        intent.putExtra("OtherSelectedSn", otherSelectedSn.toString());
                    }

                    intent.putExtra("ProductId", activity.productId);
                    intent.putExtra("classType", "addSale");
                    intent.putExtra("WarehouseId", warehouseId);
                    activity.editingView = rowView;
                    activity.startActivityForResult(intent,1);
                }
            });
        }
        
        // A final copy of shortBtn so the inner listeners below can capture it.
        final Button shortBtn_t = shortBtn;
        
        // can_short holds "1" or "0" as the minus button's enable flag and is refreshed after
        // every count change, e.g. count "3" gives "1" and count "1" gives "0".
        final TextView can_short = (TextView) rowView.findViewById(R.id.can_short);
        can_short.setText(updateShortButton(spcount,shortBtn_t)?"1":"0");
        shortBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The minus button acts only when the flag is "1". An empty count becomes "0". A
                // count above 1 is checked at one less, and on "true" it is decremented, e.g. "3"
                // to "2" or "3.50" to "2.50". A count of 1 or less stays as is.
                if("1".equals(can_short.getText().toString())){
                    String count = spcount.getText().toString();
                    try {
                        if(StringUtil.isStringEmpty(count)){
                            spcount.setText("0");
                        }else if(StringUtil.strToDouble(count) > 1){
                            if(null!=item){
                                String ProductSN_MANAGE = ""+getItem(position).get(PARAM_SN_MANAGE);

                                int dataLen = 0;
                                if(getItem(position).containsKey("SNList")){
                                    JSONArray snList = (JSONArray) getItem(position).get("SNList");
                                    if(null != snList){
                                        dataLen = snList.length();
                                    }
                                }

                                double unitRatio = 1d;
                                if(item.containsKey(PARAM_UnitRatio)) {
                                    unitRatio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
                                }

                                String result = activity.submitDataCheck(item.get(PARAM_ProductId).toString(),
                                        position,""+(StringUtil.StringToInt(spcount.getText().toString()) - 1),rowView,
                                        StringUtil.StringToInt(ProductSN_MANAGE), item, dataLen,unitRatio);

                                if(result.equals("true")){
                                    spcount.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                    if(count.indexOf(".")>-1){//小数
                                        spcount.setText(StringUtil.doubleToStringForCount(Double.parseDouble(count)-1,
                                                UserLoginInfo.getInstances().getCountDecimalDigits()));
                                    }else{//整数
                                        spcount.setText(""+(Integer.parseInt(count)-1));
                                    }
                                }else{
                                    AndroidUtil.showToastMessage(activity,result,Toast.LENGTH_LONG);
                                }
                            }
                        }
                        // The current text is passed on whether or not the decrement happened; any
                        // exception, such as parseInt on a malformed count, resets the field to
                        // "0" and passes that on instead.
                        activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                    } catch (Exception e) {
                        spcount.setText("0");
                        activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                    }
                    can_short.setText(updateShortButton(spcount,shortBtn_t)?"1":"0");
                }
            }
        });
        
        plusBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String count = spcount.getText().toString();
                
                try {
                    // The plus button has no lower bound: an empty count becomes "0", and any
                    // other count is checked at one more, with the decimal path used when the text
                    // has a dot. On "true" it is incremented, e.g. "0" to "1" or "2.5" to "3.5"
                    // after formatting.
                    if(StringUtil.isStringEmpty(count)){
                        spcount.setText("0");
                    }else{
                        if(null!=item){
                            String ProductSN_MANAGE = ""+getItem(position).get(PARAM_SN_MANAGE);

                            int dataLen = 0;
                            if(getItem(position).containsKey("SNList")){
                                JSONArray snList = (JSONArray) getItem(position).get("SNList");
                                if(null != snList){
                                    dataLen = snList.length();
                                }
                            }

                            double unitRatio = 1d;
                            if(item.containsKey(PARAM_UnitRatio)) {
                                unitRatio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
                            }

                            String result = activity.submitDataCheck(item.get(PARAM_ProductId).toString(),
                                    position,(count.indexOf(".")>-1 ? StringUtil.doubleToStringForCount(Double.parseDouble(count)+1,
                                            UserLoginInfo.getInstances().getCountDecimalDigits()) : ""+(StringUtil.StringToInt(spcount.getText().toString()) + 1)),rowView,
                                    StringUtil.StringToInt(ProductSN_MANAGE), item, dataLen,unitRatio);

                            if(result.equals("true")){
                                spcount.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                if(count.indexOf(".")>-1){
                                    spcount.setText(StringUtil.doubleToStringForCount(Double.parseDouble(count)+1,
                                            UserLoginInfo.getInstances().getCountDecimalDigits()));
                                }else{
                                    spcount.setText(""+(Integer.parseInt(count)+1));
                                }
                            }else{
                                AndroidUtil.showToastMessage(activity,result,Toast.LENGTH_LONG);
                            }
                        }
                    }
                    // As with minus, the count is always passed on, and an exception resets it to
                    // "0" before the minus flag is refreshed.
                    activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                } catch (Exception e) {
                    spcount.setText("0");
                    activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                }
                can_short.setText(updateShortButton(spcount,shortBtn_t)?"1":"0");
            }
            
        });

        // Both values are captured when the row is drawn, so after a unit switch the watcher keeps
        // the old decimal flag and unit name until the row is drawn again.
        final String productUnitName = BusiUtil.getValueFromMap(item,PARAM_ProductUnitName);
        final String IsDecimal_T = IsDecimal;
        // Runs on every text change, including the setText calls made by the buttons and by this
        // watcher itself. Each such call enters onTextChanged again and sees the replaced text.
        spcount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int changedCount) {
                // A dot in an integer unit triggers a toast and truncation at the dot, e.g. "12.5"
                // becomes "12". For a decimal unit, digits beyond the configured count are trimmed
                // after an alert.
                if(spcount.getText().toString().indexOf(".")>-1){
                    if("0".equals(IsDecimal_T)){
                        AndroidUtil.showToastMessage(BaseActivity.baseAct,"单位为 " + productUnitName+" 时，商品数量不能为小数",Toast.LENGTH_SHORT);
                        String amount = spcount.getText().toString();
                        // A one-character text can only be "." and is cleared. Longer texts keep
                        // what precedes the dot, so ".5" becomes "", and the cursor is not moved
                        // because the new length is 0.
                        if(amount.length()>1) {
                            amount = amount.substring(0, amount.indexOf("."));
                            spcount.setText(amount);

                            int s_len = spcount.getText().length();
                            if (s_len > 0) {
                                Selection.setSelection(spcount.getText(), s_len);
                            }
                        }else{
                            spcount.setText("");
                        }
                    }else{
                        String count = spcount.getText().toString();
                        if(StringUtil.isCountDecimalDigitsOverSetting(count,UserLoginInfo.getInstances().getCountDecimalDigits())){

                            activity.alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+ UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
                            spcount.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(count
                                    ,UserLoginInfo.getInstances().getCountDecimalDigits()));
                            Selection.setSelection(spcount.getText(), spcount.getText().toString().length());
                        }
                    }
                }
                // The text is read again because the branches above may have replaced it.
                String count = spcount.getText().toString();
                // Non-empty text that fails isInputNumberAllowZeroTwoDecimal becomes "0" in red
                // with a toast. Valid or empty text restores the normal color and refreshes the
                // minus flag, and either way the result goes to updatePerProductFor.
                if(StringUtil.isStringNotEmpty(count) && !StringUtil.isInputNumberAllowZeroTwoDecimal(count)){
                    spcount.setText("0");
                    spcount.setTextColor(activity.getResources().getColor(R.color.red));
                    AndroidUtil.showToastMessage(activity,"请输入正确的数量，如2.00或2，必须小于10亿（不含）",Toast.LENGTH_LONG);
                    Selection.setSelection(spcount.getText(), spcount.getText().toString().length());

                    activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                }else{
                    spcount.setTextColor(activity.getResources().getColor(R.color.detail_content));
                    activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                    can_short.setText(updateShortButton(spcount,shortBtn_t)?"1":"0");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        
        // Losing focus runs the full check on the raw text. On "true" the normal color is
        // restored; on failure the result is toasted and the count turns red. The count is passed
        // on in every case.
        spcount.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Skipped while the adapter is empty, since getItem(position) would then have no
                // entry to read.
                if (!v.hasFocus() && null!=item && getCount() != 0) {

                    if(!spcount.getText().toString().equals("0")) {
                        String ProductSN_MANAGE = getItem(position).get(PARAM_SN_MANAGE).toString();

                        int dataLen = 0;
                        if(getItem(position).containsKey("SNList")){
                            JSONArray snList = (JSONArray) getItem(position).get("SNList");
                            if(null != snList){
                                dataLen = snList.length();
                            }
                        }

                        double unitRatio = 1d;
                        if(item.containsKey(PARAM_UnitRatio)) {
                            unitRatio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
                        }

                        String result = activity.submitDataCheck(item.get(PARAM_ProductId).toString(),
                                position, spcount.getText().toString(), rowView,
                                StringUtil.StringToInt(ProductSN_MANAGE), item, dataLen,unitRatio);

                        if (result.equals("true")) {
                            spcount.setTextColor(activity.getResources().getColor(R.color.detail_content));

                            activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                        } else {

                            if (result.contains("序列号数量不能超过商品数量")) {
                                // This failure comes as "message:count". The field is reset to the
                                // count after the colon, e.g. "message:3" shows the toast
                                // "message" and sets the count to "3".
                                String[] split = result.split(":");
                                result = split[0];
                                spcount.setText(split[1]);
                            }

                            AndroidUtil.showToastMessage(activity, result, Toast.LENGTH_LONG);
                            spcount.setTextColor(activity.getResources().getColor(R.color.red));

                            activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                        }
                    }else if (!v.hasFocus() && spcount.getText().toString().equals("0")) {
                        activity.updatePerProductFor(item.get(PARAM_ProductId).toString(),spcount.getText().toString());
                    }
                }
            }

        });
        
        return rowView;
    }
    
    /**
     * Counts of 1 or less give the disabled drawable and false, and larger counts give the enabled
     * drawable and true, e.g. "1.5" gives true and "1" gives false. The button stays clickable,
     * and callers store the result in can_short, which gates the minus action.
     */
    private boolean updateShortButton(EditText spcount,Button shortBtn_t){
        boolean shortAble = false;
        if(StringUtil.strToDouble(spcount.getText().toString()) <= 1){// 不可减
            shortBtn_t.setBackgroundResource(R.drawable.short_btn_false);
            shortAble = false;
        }else {//可减
            shortBtn_t.setBackgroundResource(R.drawable.short_btn_true);
            shortAble = true;
        }
        return shortAble;
    }
}
