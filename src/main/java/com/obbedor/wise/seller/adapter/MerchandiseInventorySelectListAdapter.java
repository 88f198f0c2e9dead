/*
 * Builds and caches the rows of a product picker, where each row is a map of product fields, and
 * feeds the user's choices back into static state on MerchandiseInventorySelectListActivity.
 * getView inflates a row only the first time a position is requested and stores it in subViewList.
 * After that it returns the stored view, so each row's listeners keep the map and position
 * captured when the row was built. Tapping a row toggles its selection: selecting submits the
 * current quantity, deselecting removes the product, and both refresh the activity's save button
 * count. When serial numbers are managed, selecting or pressing the serial button first records
 * position, productId and editingView on the activity, then starts the serial-number screen with
 * request code 1. The minus and plus buttons, typing, and losing focus all push the quantity text
 * through updatePerProductFor.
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
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.inventory.InventorySNManageActivity;
import com.obbedor.wise.seller.activity.goods.inventory.MerchandiseInventorySelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MerchandiseInventorySelectListAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>> {

    /**
     * Unlike the other PARAM_ strings, this one holds a value, not a map key. It starts empty and
     * is overwritten with a row's quantity text whenever that row's field loses focus. Because it
     * is static and shared by all rows and adapters, it holds the text of the most recently
     * blurred row.
     */
    public static String PARAM_RealCount = "";
    /**
     * Keys used to read fields out of each product map in the data list. The ProductId value is
     * also what identifies the product in every selection and quantity call on the activity.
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
    public static String PARAM_ProductForm = "ProductForm";// 规格型号
    public static String PARAM_ClassName = "ClassName";// 类别
    public static String PARAM_StrPropertyValue = "StrPropertyValue";
    public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
    public static String PARAM_InitStockCount = "InitStockCount";// 期初数量
    public static String PARAM_InitStockAmt = "InitStockAmt";// 期初金额
    public static String PARAM_IsDecimal = "IsDecimal";
    public static String PARAM_LowSalePrice = "LowSalePrice";

    public static String PARAM_LowStockCount = "LowStockCount";
    public static String PARAM_HighStockCount = "HighStockCount";
    public static String PARAM_SN_MANAGE = "SNManage";
    public static String PARAM_PropertyList = "PropertyList";
    public static String PARAM_ProductImg = "ProductImg";
    public static String PARAM_ProductRemark = "ProductRemark";
    public static String PARAM_BarCode = "BarCode";
    public static String PARAM_LowerStock = "LowerStock";//下限库存
    public static String PARAM_HighStock = "HighStock";//上限库存
    /**
     * The constructor casts the context to MerchandiseInventorySelectListActivity, so building
     * this adapter from any other activity type throws ClassCastException.
     */
    MerchandiseInventorySelectListActivity activity = null;
    public ImageView arrow_icon = null;
    public View rowView = null;
    /**
     * When false, the serial-number button is hidden and selecting a serial-managed product does
     * not open the serial-number screen.
     */
    private boolean manageSn = false;
    /**
     * These three values are only passed through as intent extras to the serial-number screen.
     */
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    AsyncImageLoader imageLoader = null;

    public MerchandiseInventorySelectListAdapter(Activity context,
                                                 List<Map<String, Object>> data,boolean manageSn, String warehouseId,
                                                 String warehouseName,String branchName) {
        super(context, 0, data);
        activity = (MerchandiseInventorySelectListActivity) context;
        this.manageSn = manageSn;
        this.warehouseId = warehouseId;
        this.warehouseName = warehouseName;
        this.branchName = branchName;
        // The image loader is given BaseActivity.isHidePicture as it stands at construction.
        // getView reads the same flag again for each new row to decide whether the image area is
        // shown at all.
        imageLoader = new AsyncImageLoader(context,BaseActivity.isHidePicture);
    }

    /**
     * 获取实际数量
     * @return String
     */
    public static String getPARAM_RealCount() {
        // Reads the shared static field rather than any instance state. It returns the quantity
        // text of whichever row last lost focus, or the initial empty string if none has.
        String PARAM_RealCount = MerchandiseInventorySelectListAdapter.PARAM_RealCount;
        return PARAM_RealCount;
    }

    /**
     * convertView is not used; rows come only from the adapter's own cache in subViewList. Once a
     * position has a row, the whole setup below is skipped for it, so labels, colours and
     * listeners reflect the data and static flags as they were when that row was first built.
     */
    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        View rowView;
        if (position < subViewList.size()) {
            // 已创建过的行直接复用
            rowView = subViewList.get(position).getView();
        } else {
            // 自定义了一个adapter的布局
            rowView = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.merchandise_transfer_select_list_item, null);
            final BaseContainsSubViewListAdapterItemView viewHolder = new BaseContainsSubViewListAdapterItemView();
            viewHolder.setView(rowView);
            try {
                // Inserting at an index beyond the current cache size throws, and the exception is
                // ignored. The row is still shown but not cached, so the next request for that
                // position builds it again.
                subViewList.add(position, viewHolder);
            } catch (Exception ex) {
            }

            final Map<String, Object> m = getItem(position);
            ImageView product_image = null;

            // Product type 2 hides the property line, and the code below also drops the formatted
            // property text for that type.
            if(2 == BusiUtil.getProductType()){
                rowView.findViewById(R.id.property_line).setVisibility(View.GONE);
            }
            TextView product_name = (TextView) rowView.findViewById(R.id.product_name);
            // ProductForm and PropertyList must be present and non-null in every map, because
            // toString is called on them directly.
            String prductForm = m.get(PARAM_ProductForm).toString();// 规格型号
            String prductPropertyFormat = BusiUtil.formatPropertyList(m.get(PARAM_PropertyList).toString());
            if(BusiUtil.getProductType() == 2){//没有多属性就不用格式化
                prductPropertyFormat = "";
            }
            // Parts are joined with "/" and empty parts are skipped together with their slash. For
            // example, name "Cup", form "500ml" and properties "Red" give "Cup/500ml/Red", while
            // an empty form gives "Cup/Red".
            product_name.setText(StringUtil.replaceNullStr(m.get(PARAM_ProductName).toString())
                    + (StringUtil.isStringEmpty(prductForm) ? "" : "/" + prductForm)
                    + (StringUtil.isStringEmpty(prductPropertyFormat) ? "" : "/" + prductPropertyFormat)

            );

            final TextView stockCount_label = (TextView) rowView.findViewById(R.id.stockCount_label);
            TextView stockCount_real = (TextView) rowView.findViewById(R.id.stockCount_real);
            // With IsOpenIO other than 1 and multi-warehouse off, the label reads as a plain stock
            // count. Otherwise it reads as a book count and the second column is labelled as the
            // actual count.
            if (BaseActivity.IsOpenIO!=1&&!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                stockCount_label.setText("库存数量：");
            } else {
                stockCount_label.setText("账面数量：");
                stockCount_real.setText("实际数量");
            }
            final EditText amount = (EditText) rowView.findViewById(R.id.amount);
            final TextView stockCount = (TextView) rowView.findViewById(R.id.stockCount);
            final TextView unitName = (TextView) rowView.findViewById(R.id.unit_name);
            unitName.setText(m.containsKey(PARAM_ProductUnitName)?m.get(PARAM_ProductUnitName).toString():"");
            final String valueFromMap = BusiUtil.getValueFromMap(m, PARAM_IsDecimal);
            final String valueFromMap1 = BusiUtil.getValueFromMap(m, PARAM_ProductUnitName);
            // The current stock is formatted using the unit's IsDecimal flag and the configured
            // count decimal digits. The same text is written into both the stock display and the
            // quantity field, so the entered quantity starts equal to the stock.
            double curStockCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, PARAM_CurStoreCount));
            String BuyCountStr = StringUtil.getCountByUnit(curStockCount,valueFromMap,UserLoginInfo.getInstances().getCountDecimalDigits());
            stockCount.setText(BuyCountStr);
            amount.setText(BuyCountStr);

            // The stock text turns red when the stock is strictly below LowerStock and orange when
            // it is strictly above HighStock. For example, with LowerStock 5 and stock 3 it is
            // red, and with stock 5 the colour is unchanged. Each check runs only when its key is
            // present with a non-empty value.
            if(m.containsKey(PARAM_LowerStock)&&StringUtil.isStringNotEmpty(m.get(PARAM_LowerStock).toString())){
                if(curStockCount < StringUtil.strToDouble(BusiUtil.getValueFromMap(m, PARAM_LowerStock))){
                    stockCount.setTextColor(activity.getResources().getColor(R.color.red));
                }
            }
            if(m.containsKey(PARAM_HighStock)&&StringUtil.isStringNotEmpty(m.get(PARAM_HighStock).toString())){
                if(curStockCount > StringUtil.strToDouble(BusiUtil.getValueFromMap(m, PARAM_HighStock))){
                    stockCount.setTextColor(activity.getResources().getColor(R.color.orange));
                }
            }

            // The serial icon shows only when SNManage parses to a non-zero integer. A missing key
            // or a zero value hides it.
            if(m.containsKey(PARAM_SN_MANAGE)){
                if(StringUtil.StringToInt(""+m.get(PARAM_SN_MANAGE))!=0){
                    rowView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
                }else{
                    rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
                }
            }else{
                rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
            }

            if(BaseActivity.isHidePicture){
                rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
            }else{
                rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
                product_image = (ImageView) rowView.findViewById(R.id.product_image);

                String imgUrl = "";
                if(m.containsKey(PARAM_ProductImg))
                    imgUrl = m.get(PARAM_ProductImg).toString();
                // A tap handler and image load are attached only for a non-empty URL. The handler
                // reads ProductImg from the map again when it is tapped.
                if(StringUtil.isStringNotEmpty(imgUrl)){
                    product_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            BaseActivity.baseAct.showProductImage(m.get(PARAM_ProductImg).toString());
                        }
                    });
                    // Hands the URL and the no_photo drawable to the image loader for this row's
                    // image view.
                    imageLoader.loadDrawableByPicasso(product_image, imgUrl,R.drawable.no_photo);
                }
            }

            // SearchKey is a static on the activity that is read once, when the row is built. Rows
            // created while a search was active keep showing code, barcode and remark until they
            // are rebuilt.
            if(StringUtil.isStringNotEmpty(MerchandiseInventorySelectListActivity.SearchKey)) {
                rowView.findViewById(R.id.product_no_ll).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.bar_code_ll).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);

                TextView product_no = (TextView) rowView.findViewById(R.id.product_no);
                TextView bar_code = (TextView) rowView.findViewById(R.id.bar_code);
                TextView remark = (TextView) rowView.findViewById(R.id.remark);

                // ProductCode is dereferenced without a containsKey check, unlike BarCode and
                // ProductRemark, so it must be present whenever a search key is set.
                product_no.setText(StringUtil.replaceNullStr(m.get(PARAM_ProductCode).toString()));
                bar_code.setText(StringUtil.replaceNullStr(m.containsKey(PARAM_BarCode)?m.get(PARAM_BarCode).toString():""));
                remark.setText(StringUtil.replaceNullStr(m.containsKey(PARAM_ProductRemark)?m.get(PARAM_ProductRemark).toString():""));
            } else {
                rowView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
                rowView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
                rowView.findViewById(R.id.remark_ll).setVisibility(View.GONE);
            }

            final ImageView check_icon = (ImageView) rowView.findViewById(R.id.check_icon);
            final LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.more_info);
            // 已选中的商品展开更多信息并显示勾选状态
            final BaseContainsSubViewListAdapterItemView holder = viewHolder;
            if (m != null) {
                String existingId = m.get(PARAM_ProductId).toString();
                // A product already in the activity's selection is shown expanded and checked as
                // soon as its row is created. The visibility of the more_info layout is what the
                // click handler below treats as the selected state.
                if(MerchandiseInventorySelectListActivity.isProductChecked(existingId) != null){
                    layout.setVisibility(View.VISIBLE);
                    holder.setVisibility(View.VISIBLE);
                    check_icon.setImageResource(R.drawable.class_check);
                }
            }

            final View rowV = rowView;
            // Each tap toggles between selected and unselected, using the expanded state of
            // more_info to decide which way to go.
            rowView.findViewById(R.id.list_main).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if (layout.getVisibility() != View.VISIBLE) {
                                layout.setVisibility(View.VISIBLE);
                                holder.setVisibility(View.VISIBLE);

                                check_icon.setImageResource(R.drawable.class_check);

                                if(m != null){
                                    // 当前的数据选中
                                    MerchandiseInventorySelectListActivity.productId = m.get(PARAM_ProductId)
                                            .toString();
                                    String SNManage = ((Map<String, Object>) getItem(position))
                                            .get(PARAM_SN_MANAGE).toString();
                                    JSONArray SnList = null;
                                    if(getItem(position).containsKey("SNList")){
                                        SnList = (JSONArray) getItem(position).get("SNList");
                                    }

                                    // Records the product with the quantity currently in the
                                    // field. The count that follows is taken from selectedDataList
                                    // after this call, so the button label includes the product
                                    // just added.
                                    MerchandiseInventorySelectListActivity.submitDataPerProduct(position,
                                            amount.getText().toString(),m);

                                    int count = 0;
                                    if(MerchandiseInventorySelectListActivity.selectedDataList != null){
                                        count = MerchandiseInventorySelectListActivity.selectedDataList.size();
                                    }

                                    // Shows the number of distinct selected products, for example
                                    // "(3种)" after the third product is chosen, or "(0种)" when
                                    // selectedDataList is null.
                                    MerchandiseInventorySelectListActivity.saveBtn.setText("确认选择("+count+"种)");



                                    // SNManage is parsed again as an integer. The serial-number
                                    // screen opens only when it is non-zero and this adapter was
                                    // created with manageSn true.
                                    int PARAM_SN_MANAGE_INT = StringUtil.StringToInt(""
                                            + getItem(position).get(PARAM_SN_MANAGE));
                                    // position and editingView are stored on the activity before
                                    // startActivityForResult is called, so they identify this row
                                    // while the serial-number screen is open.
                                    MerchandiseInventorySelectListActivity.position = position;
                                    if (PARAM_SN_MANAGE_INT != 0 && manageSn) {//启用序列号：依据配置
                                        {
                                            Intent it = new Intent();
                                            // The screen is started by action string rather than
                                            // by class, with request code 1 and "addSale" as the
                                            // class type.
                                            it.setAction(WiseActions.InventorySNManage_Action);
                                            it.putExtra(PARAM_CurStoreCount, "" + m.get(PARAM_CurStoreCount));
                                            it.putExtra(PARAM_ProductId, "" + m.get(PARAM_ProductId));
                                            it.putExtra("classType", "addSale");
                                            it.putExtra("WarehouseId", warehouseId);
                                            it.putExtra("WarehouseName", warehouseName);
                                            it.putExtra("BranchName", branchName);
                                            JSONArray curSNJsonArray = MerchandiseInventorySelectListActivity
                                                    .getCurSelectedProductSn();
                                            // The product's current serial list is sent only when
                                            // the activity returns one.
                                            if (curSNJsonArray != null)
                                                it.putExtra("SNList", curSNJsonArray.toString());
                                            // 其他已选中的序列号
                                            JSONArray curFilterSNJsonArray = SaleAddActivity.filterSn(
                                                        m.get(PARAM_ProductId).toString(),curSNJsonArray);
                                            // Whatever SaleAddActivity.filterSn returns for this
                                            // product and its current serial list is sent as
                                            // OtherSelectedSn, and it is logged when non-null.
                                            if (curFilterSNJsonArray != null){
                                                it.putExtra("OtherSelectedSn", curFilterSNJsonArray.toString());
                                                LogUtil.e("OtherSelectedSn", curFilterSNJsonArray.toString());
                                            }
                                            MerchandiseInventorySelectListActivity.editingView = rowV;// 传入view
                                            activity.startActivityForResult(it, 1);
                                        }
                                    }


                                }
                            } else {
                                // Deselecting collapses the row, removes the product by its id,
                                // and recounts selectedDataList for the button label in the same
                                // way as selecting does.
                                check_icon.setImageResource(R.drawable.class_uncheck);
                                layout.setVisibility(View.GONE);
                                holder.setVisibility(View.GONE);
                                if(m != null){
                                    // 取消选中当前数据
                                    MerchandiseInventorySelectListActivity.removePerProductFor(m.get(PARAM_ProductId)
                                            .toString());

                                    int count = 0;
                                    if(MerchandiseInventorySelectListActivity.selectedDataList != null){
                                        count = MerchandiseInventorySelectListActivity.selectedDataList.size();
                                    }

                                    MerchandiseInventorySelectListActivity.saveBtn.setText("确认选择("+count+"种)");
                                }
                            }
                        }
                    });


            // 减
            final Button shortBtn = (Button) rowView.findViewById(R.id.short_btn);
            // 加
            final Button plusBtn = (Button) rowView.findViewById(R.id.plus_btn);
            // The serial button label is fixed here for every row, but whether it is visible
            // depends on manageSn and the product's SNManage value.
            Button InventorySNManageBtn = (Button) rowView.findViewById(R.id.must_add_sn_btn);
            InventorySNManageBtn.setText("管理序列号");
            // When manageSn is false, only the serial button is hidden. The minus and plus buttons
            // and the field's focusability are left as the layout defines them.
            if (!manageSn) {
                InventorySNManageBtn.setVisibility(View.GONE);
            } else {
                int PARAM_SN_MANAGE_INT = StringUtil.StringToInt("" + m.get(PARAM_SN_MANAGE));
                if (PARAM_SN_MANAGE_INT == 0) {
                    InventorySNManageBtn.setVisibility(View.GONE);
                    shortBtn.setVisibility(View.VISIBLE);
                    amount.setFocusable(true);
                    plusBtn.setVisibility(View.VISIBLE);
                } else if (PARAM_SN_MANAGE_INT == 1) {
                    InventorySNManageBtn.setVisibility(View.VISIBLE);
                    amount.setFocusable(false);
                    shortBtn.setVisibility(View.GONE);
                    plusBtn.setVisibility(View.GONE);
                } else {
                    InventorySNManageBtn.setVisibility(View.GONE);
                    shortBtn.setVisibility(View.VISIBLE);
                    amount.setFocusable(true);
                    plusBtn.setVisibility(View.VISIBLE);
                }
                // The handler copies productId, position and the current quantity into activity
                // statics, then opens InventorySNManageActivity directly with request code 1.
                InventorySNManageBtn.setOnClickListener(new View.OnClickListener() {// 序列号管理
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        MerchandiseInventorySelectListActivity.productId = m.get(PARAM_ProductId).toString();
                        MerchandiseInventorySelectListActivity.position = position;
                        MerchandiseInventorySelectListActivity.buyCount = amount.getText().toString();

                        Intent it = new Intent(activity, InventorySNManageActivity.class);
                        it.putExtra("SNList", MerchandiseInventorySelectListActivity.getCurSelectedProductSn()
                                .toString());
                        it.putExtra("ProductId", MerchandiseInventorySelectListActivity.productId);
                        it.putExtra("classType", "addSale");
                        it.putExtra("WarehouseId", warehouseId);
                        it.putExtra("WarehouseName", warehouseName);
                        it.putExtra("BranchName", branchName);
                        MerchandiseInventorySelectListActivity.editingView = rowV;
                        activity.startActivityForResult(it, 1);
                    }
                });
            }

            // Minus decreases by 1 and never goes below 0. Text with a decimal point is handled as
            // a double and reformatted to the configured decimal digits, so "2.5" becomes "1.5"
            // and "0.4" becomes "0". Whole numbers go through Integer.parseInt, so "3" becomes "2"
            // and "0" stays "0".
            shortBtn.setOnClickListener(new View.OnClickListener() {// 减
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    String text = amount.getText().toString();
                    String SNManage = "";
                    JSONArray SnList = null;
                    try {
                        // An empty field is set to "0" without being decremented. The update call
                        // after this branch still runs, so the product's quantity becomes "0".
                        if (StringUtil.isStringEmpty(text)) {
                            text = "0";
                            amount.setText(text);
                        } else if (m != null) {
                            SNManage = ((Map<String, Object>) getItem(position))
                                    .get(PARAM_SN_MANAGE).toString();
                            if(getItem(position).containsKey("SNList")){
                                SnList = (JSONArray) getItem(position).get("SNList");
                            }

                            String checkRe = "true";

                            if("true".equals(checkRe)){
                                amount.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                if(text.indexOf(".")>-1){
                                    text = StringUtil.doubleToStringForCount(Double.valueOf(Math.max(0, Double.parseDouble(text) - 1)), UserLoginInfo.getInstances().getCountDecimalDigits());
                                    amount.setText(text);

                                }else{
                                    text = Math.max(0, Integer.parseInt(text) - 1) + "";
                                    amount.setText(text);
                                }

                            }else{
                                AndroidUtil.showToastMessage(activity, checkRe,Toast.LENGTH_LONG);
                            }


                        }
                        // setText above already triggers the text watcher, which also calls
                        // updatePerProductFor. Each press therefore reports the quantity twice,
                        // both times with the same text.
                        MerchandiseInventorySelectListActivity
                                .updatePerProductFor(m.get(PARAM_ProductId)
                                        .toString(), amount.getText().toString());
                    } catch (Exception ex) {
                        // Text that does not parse, such as "abc" or a whole number outside the
                        // int range, lands here. The field is reset to "0" and that value is
                        // reported.
                        text = "0";
                        amount.setText(text);
                        MerchandiseInventorySelectListActivity
                                .updatePerProductFor(m.get(PARAM_ProductId)
                                        .toString(), amount.getText().toString());
                    }

                }
            });

            // Plus mirrors minus but has no upper bound: "9" becomes "10" and "1.5" becomes "2.5".
            // Empty or unparsable text is reset to "0" in the same way.
            plusBtn.setOnClickListener(new View.OnClickListener() {// 加

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    String text = amount.getText().toString();
                    String SNManage = "";
                    JSONArray SnList = null;
                    try {
                        if (StringUtil.isStringEmpty(text)) {
                            text = "0";
                            amount.setText(text);
                        } else if (m != null) {
                            SNManage = ((Map<String, Object>) getItem(position))
                                    .get(PARAM_SN_MANAGE).toString();
                            if(getItem(position).containsKey("SNList")){
                                SnList = (JSONArray) getItem(position).get("SNList");
                            }

                            String checkRe = "true";

                            if("true".equals(checkRe)){
                                amount.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                if(text.indexOf(".") > -1){
                                    text = StringUtil.doubleToStringForCount(Double.valueOf(Double.parseDouble(text) + 1), UserLoginInfo.getInstances().getCountDecimalDigits());
                                    amount.setText(text);
                                }else{
                                    text = (Integer.parseInt(text) + 1) + "";
                                    amount.setText(text);
                                }

                            }else{
                                AndroidUtil.showToastMessage(activity, checkRe,Toast.LENGTH_LONG);
                            }

                        }
                        MerchandiseInventorySelectListActivity
                                .updatePerProductFor(m.get(PARAM_ProductId)
                                        .toString(), amount.getText().toString());
                    } catch (Exception ex) {
                        text = "0";
                        amount.setText(text);
                        MerchandiseInventorySelectListActivity
                                .updatePerProductFor(m.get(PARAM_ProductId)
                                        .toString(), amount.getText().toString());
                    }
                }
            });

            // The watcher is attached after the field has been prefilled with the stock count, so
            // that initial text is not reported. Every later change, whether typed or set by code,
            // ends in an updatePerProductFor call.
            amount.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if(amount.getText().toString().indexOf(".")>-1){
                        // IsDecimal "0" means the unit takes whole numbers only. A decimal point
                        // makes the code show a toast and cut the text at the point, so "12.5"
                        // becomes "12" with the cursor at the end, and a lone "." clears the
                        // field. The setText call re-enters this watcher, but the new text has no
                        // point, so the second pass only reports the quantity.
                        if("0".equals(valueFromMap)){
                            AndroidUtil.showToastMessage(BaseActivity.baseAct,
                                    "单位为 "+valueFromMap1 +" 时，商品数量不能为小数",Toast.LENGTH_SHORT);
                            String Count = amount.getText().toString();
                            if(Count.length()>1){
                                amount.setText(Count.substring(0,Count.indexOf(".")));
                                int position = amount.getText().length();
                                if (position > 0) {
                                    Selection.setSelection(amount.getText(), position);
                                }
                            }else{
                                amount.setText("");
                            }
                        }else{
                            String Count  = amount.getText().toString();
                            // For units that allow decimals, input with more fractional digits
                            // than the configured setting raises an alert. The text is then
                            // replaced by the formatted value, and the cursor is moved to the end.
                            if(StringUtil.isCountDecimalDigitsOverSetting(Count,UserLoginInfo.getInstances().getCountDecimalDigits())) {
                                activity.alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
                                amount.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(Count, UserLoginInfo.getInstances().getCountDecimalDigits()));
                                Selection.setSelection(amount.getText(), amount.getText().toString().length());
                            }
                        }

                    }
                    MerchandiseInventorySelectListActivity
                            .updatePerProductFor(m.get(PARAM_ProductId)
                                    .toString(), amount.getText().toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {


                }
            });

            // When the field loses focus, the row's text is copied into the shared PARAM_RealCount
            // and reported for this product.
            amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // 失去焦点时保存数量
                    if (!v.hasFocus()) {
                        if(m != null){
                            // The list may shrink before a row loses focus, and then
                            // getItem(position) would fail, so nothing is saved.
                            if(position >= getCount()) return;
                            String SNManage = "";
                            JSONArray SnList = null;

                            SNManage = ((Map<String, Object>) getItem(position))
                                    .get(PARAM_SN_MANAGE).toString();
                            if(getItem(position).containsKey("SNList")){
                                SnList = (JSONArray) getItem(position).get("SNList");
                            }

                            String checkRe = "true";

                            if("true".equals(checkRe)){
                                // Restores the normal content colour before the quantity text is
                                // saved and reported.
                                amount.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                MerchandiseInventorySelectListAdapter.PARAM_RealCount = amount.getText().toString();
                                MerchandiseInventorySelectListActivity
                                        .updatePerProductFor(m.get(PARAM_ProductId)
                                                .toString(), amount.getText().toString());
                            }else{

                                if(checkRe.contains("序列号数量不能超过商品数量")){
                                    String[] split = checkRe.split(":");
                                    String errorCount = split[1];
                                    amount.setText(errorCount);
                                }else if (checkRe.equals("库存不足，无法继续")){
                                    String str = StringUtil.objectToDoubleString(m.get(PARAM_CurStoreCount));
                                    amount.setText(str);
                                }else {
                                    amount.setText("0");
                                }
                                MerchandiseInventorySelectListActivity
                                        .updatePerProductFor(m.get(PARAM_ProductId)
                                                .toString(), amount.getText().toString());
                            }

                        }

                    }
                }
            });
        }
        // The returned view is either the cached row or the one built above, which is added to
        // subViewList if insertion at this position succeeded.
        return rowView;
    }

}
