/*
 * Binds each product row of the sale-order product picker and keeps the row's choices in sync with
 * the static selection held by MerchandiseSaleOrderSelectList. A row shows the name, reference
 * price, stock, image and unit, and lets the user tick the product and set its amount, unit price,
 * special price and discount rate. Every click, focus loss or text change sends the row's current
 * amount, price and special price back through submitDataPerProduct, updatePerProductFor or
 * removePerProductFor, or checks them with submitDataCheck. The row's item map and static fields
 * such as selectedDataList and position are shared with the activity and change as the user acts.
 * When showDiscount is on, bindDiscountWatchers links the rate field and the discounted-price
 * field through the reference price kept in the rate field's tag.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.MerchandiseSaleSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.MerchandiseSaleOrderSelectList;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售订单 商品选择页面适配器
 */
public class MerchandiseSaleOrderSelectListAdapter extends
        BaseContainsSubViewListAdapter<Map<String, Object>> {
    public ImageView arrow_icon = null;

    /**
     * Keys into each product map of the list. getView reads these entries, and the unit button
     * writes PARAM_ProductUnit, PARAM_IsDecimal and PARAM_LowSalePrice back into the same map, so
     * a later rebind shows the changed unit.
     */
    public static final String PARAM_SALE_DETAIL_ID = "Id";
    public static final String PARAM_ProductId = "ProductId";
    public static final String PARAM_ProductName = "ProductName";
    public static final String PARAM_ProductForm = "ProductForm";
    public static final String PARAM_ProductUnitName = "ProductUnitName";
    public static final String PARAM_PropertyList = "PropertyList";
    public static final String PARAM_ProductSalePrice = "ProductSalePrice";
    public static final String PARAM_PFPrice = "PFPrice";
    public static final String PARAM_ProductUnit = "ProductUnit";
    public static final String PARAM_ProductImg = "ProductImg";
    public static final String PARAM_ProductCode = "ProductCode";
    public static final String PARAM_CurStoreCount = "CurStoreCount";
    public static final String PARAM_BarCode = "BarCode";
    public static final String PARAM_ProductRemark = "ProductRemark";
    public static final String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
    public static final String PARAM_InitStockAmt = "InitStockAmt";
    public static final String PARAM_LowSalePrice = "LowSalePrice";
    public static final String PARAM_LowStockCount = "LowStockCount";
    public static final String PARAM_ProductCostPrice = "ProductCostPrice";
    public static final String PARAM_StrPropertyValue = "StrPropertyValue";
    public static final String PARAM_InitStockCount = "InitStockCount";
    public static final String PARAM_IsDecimal = "IsDecimal";
    public static final String PARAM_SNManage = "SNManage";

    /**
     * Key for the unit name the row currently sells in. It is written when the unit button
     * switches units. When present, it is shown instead of PARAM_ProductUnitName. Unlike the keys
     * above, it is not final.
     */
    public static String PARAM_OldSaleUnitName = "OldSaleUnitName";
    /**
     * One field shared by all rows. Most handlers reload it from their own row's bargin_price
     * field just before passing it to updatePerProductFor, so it holds only the most recent read.
     */
    private String lastBarginPrice;

    /**
     * The hosting activity, cast once in the constructor. The adapter works only inside a
     * MerchandiseSaleOrderSelectList; any other Activity fails that cast with a
     * ClassCastException.
     */
    private MerchandiseSaleOrderSelectList selectListActivity = null;
    private AsyncImageLoader imageLoader = null;

    private String contactName = ""; //销售订单所选择的客户名称
    /**
     * Client rank code of the chosen contact. Empty or "0" turns off rank pricing in the unit
     * button. "1" to "3" pick PFPrice1 to PFPrice3, and any other value picks PFPrice.
     */
    private String clientRank = "";

    /**
     * Percent value that is put into the item under "DiscountRate" for rows that have none yet;
     * 100.0 means the full reference price.
     */
    private double defaultDiscountRate = 100.0;
    /**
     * Gates the whole discount block. When false, the rate field is never shown or watched,
     * although the unit button still retags it.
     */
    private boolean showDiscount = false;
    /**
     * Two-way sync gates shared by every row. Each is raised in its own watcher's onTextChanged
     * and lowered in afterTextChanged.
     */
    private boolean discountSyncing = false;
    private boolean priceSyncing = false;

    public MerchandiseSaleOrderSelectListAdapter(Activity activity,
                                                 List<Map<String, Object>> list, String contactName,
                                                 String clientRank, double defaultDiscountRate, boolean showDiscount) {
        // Layout resource 0 goes to the superclass because getView inflates its own row layout.
        super(activity, 0, list);
        selectListActivity = (MerchandiseSaleOrderSelectList) activity;
        // The loader takes BaseActivity.isHidePicture as it stands at construction. getView reads
        // the same flag again on each bind to hide or show the image area.
        imageLoader = new AsyncImageLoader(activity,BaseActivity.isHidePicture);
        this.contactName = contactName;
        this.clientRank = clientRank;
        this.defaultDiscountRate = defaultDiscountRate;
        this.showDiscount = showDiscount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored. Every widget value and
        // listener below is set anew from the item map and the static selection state.
        View itemView = ((Activity) getContext()).getLayoutInflater().inflate(
                R.layout.merchandise_sale_order_select_list_item, null);
        // ProductForm, PropertyList, ProductName, ProductId and ProductUnitName are read with
        // toString(), so each must be present and non-null in the map.
        final Map item = (Map) getItem(position);

        TextView tv = (TextView) itemView.findViewById(R.id.product_name);
        String productForm = item.get(PARAM_ProductForm).toString();
        String propertyValue = BusiUtil.formatPropertyList(item.get(PARAM_PropertyList).toString());

        // Product type 2 drops the property values from the title.
        if (BusiUtil.getProductType() == 2)
            propertyValue = "";

        // In bargain-price mode the reference price row is hidden.
        if (selectListActivity.getIsBarginPrice()) {
            itemView.findViewById(R.id.refer_price_ll).setVisibility(View.GONE);
        }
        // The title is the name, then "/form" and "/properties" only when each is non-empty. For
        // example, name "Shirt", form "L" and no properties gives "Shirt/L".
        tv.setText(StringUtil.replaceNullStr(item.get(PARAM_ProductName).toString())
                + (StringUtil.isStringEmpty(productForm) ? "" : ("/" + productForm))
                + (StringUtil.isStringEmpty(propertyValue) ? "" : ("/" + propertyValue)));

        TextView refer_price = (TextView) itemView.findViewById(R.id.refer_price);
        TextView refer_price_label = (TextView) itemView.findViewById(R.id.refer_price_label);
        EditText et_price = (EditText) itemView.findViewById(R.id.price);
        EditText bargin_price = (EditText) itemView.findViewById(R.id.bargin_price);
        // In bargain-price mode old_price takes the role of the unit price field, so et_price (and
        // et_price2 below) point at it, while bargin_price holds the special price.
        if (selectListActivity.getIsBarginPrice()) {
            et_price = (EditText) itemView.findViewById(R.id.old_price);
        }
        // bargin_price2 is the same view as bargin_price. It is prefilled with ProductSalePrice at
        // the money decimal digits, and SpecialPrice overwrites it later for an already selected
        // product.
        EditText bargin_price2 = (EditText) itemView.findViewById(R.id.bargin_price);
        bargin_price2.setText(StringUtil.parseMoneySplitEdit(item.get("ProductSalePrice") + "", BaseActivity.MoneyDecimalDigits));

        // price starts as zero at the price decimal digits. It becomes the retail or wholesale
        // price only when the matching permission is held. It is also stored as the rate field's
        // tag, the reference price for the discount watchers. The static isSaleType picks retail
        // (ProductSalePrice, Perm_LSPrice) over wholesale (PFPrice, Perm_PFPrice).
        String price = DoubleUtil.getPriceStr(0.00, UserLoginInfo.getInstances().getPriceDecimalDigits());
        //销售时
        if (MerchandiseSaleOrderSelectList.isSaleType) {
            // Without the permission, the label and value are hidden and the price field is not
            // filled here.
            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                refer_price.setVisibility(View.VISIBLE);
                price = item.get(PARAM_ProductSalePrice).toString();
                refer_price.setText(StringUtil.parseMoneySplitView(price, BaseActivity.MoneyDecimalDigits));
                et_price.setText(price);
                refer_price_label.setText("零售价：");
            } else {
                refer_price_label.setVisibility(View.GONE);
                refer_price.setVisibility(View.GONE);
            }
        } else {
            //有录入批发价权限
            if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                price = item.get(PARAM_PFPrice).toString();
                refer_price.setText(StringUtil.parseMoneySplitView(price, BaseActivity.MoneyDecimalDigits));
                et_price.setText(price);
                refer_price_label.setText("批发价：");
            } else {
                refer_price_label.setVisibility(View.GONE);
                refer_price.setVisibility(View.GONE);
            }

        }

        // 折扣开关
        EditText discountRate = (EditText) itemView.findViewById(R.id.et_discount);
        // The price is put in the tag as a String because the discount watchers cast the tag back
        // to String. DiscountRate is written into the item only when absent, so a rebind keeps
        // whatever rate the map already holds.
        if (showDiscount) {
            String productId = item.get(PARAM_ProductId).toString();
            discountRate.setTag(price);
            if (!item.containsKey("DiscountRate")){
                item.put("DiscountRate", defaultDiscountRate);
            }
            // This runs before the selected price is restored below. Because the discount price
            // watcher is already attached then, restoring SalePrice makes that watcher recompute
            // the rate from it.
            bindDiscountWatchers(itemView, discountRate, et_price, productId,
                    StringUtil.doubleStrToStr(item.get("DiscountRate").toString()));
        }

        // The serial-number icon shows only when serial numbers are on globally and the product's
        // SNManage value is not "0".
        String SNManage = BusiUtil.getValueFromMap(item, PARAM_SNManage);
        if (BaseActivity.isOpenSn && !"0".equals(SNManage)) {
            itemView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
        }

        if (BaseActivity.isHidePicture) {
            //隐藏图片功能
            itemView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
        } else {
            //商品图片
            itemView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.product_image);
            String pImageURL = "";
            // A missing or empty ProductImg sets no click handler and starts no load. The click
            // handler reads the URL from the item again when tapped.
            if (item.containsKey(PARAM_ProductImg)){
                pImageURL = item.get(PARAM_ProductImg).toString();
            }
            if (StringUtil.isStringNotEmpty(pImageURL)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        BaseActivity.baseAct.showProductImage(item.get(PARAM_ProductImg).toString());
                    }
                });
                imageLoader.loadDrawableByPicasso(imageView, pImageURL,
                        R.drawable.no_photo);
            }
        }

        //隐藏货号、条码、商品备注
        itemView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
        // Product code, barcode and remark lines are always hidden in this picker.
        itemView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
        itemView.findViewById(R.id.remark_ll).setVisibility(View.GONE);

        // The unit labels and unit buttons are made visible only when the static
        // productHasMoreUnit map holds true for this ProductId. A missing entry or false leaves
        // their visibility as inflated.
        if(MerchandiseSaleOrderSelectList.productHasMoreUnit.containsKey(item.get(PARAM_ProductId).toString()) &&
                MerchandiseSaleOrderSelectList.productHasMoreUnit.get(item.get(PARAM_ProductId).toString()).booleanValue()) {
            itemView.findViewById(R.id.unitName).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.bargin_unitName).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.select_unit_btn).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.bargin_select_unit_btn).setVisibility(View.VISIBLE);
        }
        // The unit name comes from OldSaleUnitName after a unit switch, otherwise from the base
        // unit name. A selected entry's ProductUnitName overrides both below.
        if(item.containsKey(PARAM_OldSaleUnitName)){
            ((TextView) itemView.findViewById(R.id.unitName)).setText(item.get(PARAM_OldSaleUnitName).toString());
            ((TextView) itemView.findViewById(R.id.bargin_unitName)).setText(item.get(PARAM_OldSaleUnitName).toString());
        }else{
            ((TextView) itemView.findViewById(R.id.unitName)).setText(item.get(PARAM_ProductUnitName).toString());
            ((TextView) itemView.findViewById(R.id.bargin_unitName)).setText(item.get(PARAM_ProductUnitName).toString());
        }
        final EditText amount = (EditText) itemView.findViewById(R.id.amount);
        final ImageView checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
        // The panel's visibility doubles as the row's selected flag: the list_main click reads it
        // to decide whether to deselect or select. Bargain mode uses bargin_price_info instead of
        // more_info.
        LinearLayout view = (LinearLayout) itemView
                .findViewById(R.id.more_info);
        if(selectListActivity.getIsBarginPrice()){
            view = (LinearLayout) itemView
                    .findViewById(R.id.bargin_price_info);
        }
        final LinearLayout moreInfoLayout = view;

        //回填选择信息
        if (item != null) {
            // isProductChecked gives the stored selection map or null. A selected row is expanded
            // and refilled from its SaleCount, SalePrice, SpecialPrice and chosen unit. An
            // unselected row collapses, and its amount is set to "1".
            Map<String, Object> seletedInfoMap = MerchandiseSaleOrderSelectList
                    .isProductChecked(item.get(PARAM_ProductId).toString());
            if (seletedInfoMap != null) {
                moreInfoLayout.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.class_check);

                amount.setText(StringUtil.formatCount(seletedInfoMap.get("SaleCount").toString(),
                        UserLoginInfo.getInstances().getCountDecimalDigits()));

                // The selection's SalePrice replaces the retail or wholesale price written above,
                // formatted to the price decimal digits.
                et_price.setText(StringUtil.parseMoneyEdit(seletedInfoMap.get("SalePrice").toString(), UserLoginInfo.getInstances().getPriceDecimalDigits()));
                bargin_price.setText(StringUtil.parseMoneyEdit(seletedInfoMap.get("SpecialPrice").toString(), UserLoginInfo.getInstances().getPriceDecimalDigits()));

                if(seletedInfoMap.containsKey("ProductUnitName")){
                    ((TextView) itemView.findViewById(R.id.unitName)).setText(seletedInfoMap.get("ProductUnitName").toString());
                    ((TextView) itemView.findViewById(R.id.bargin_unitName)).setText(seletedInfoMap.get("ProductUnitName").toString());
                }

            } else {
                moreInfoLayout.setVisibility(View.GONE);
                checkIcon.setImageResource(R.drawable.class_uncheck);
                amount.setText("1");
            }
        }

        // The price-pick button is old_price_btn in bargain mode and btn otherwise, matching the
        // field et_price points at.
        ImageButton selectBtn = (ImageButton) itemView
                .findViewById(R.id.btn);
        if(selectListActivity.getIsBarginPrice()){
            selectBtn = (ImageButton) itemView
                    .findViewById(R.id.old_price_btn);
        }
        selectBtn.setVisibility(View.VISIBLE);
        final EditText et_price2 = et_price;
        // Bargain or add mode sends BusiType "2"; otherwise IsOrder is true. Type, ContactName,
        // ProductUnit, ProductId and BranchId are always added.
        selectBtn.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         @Instrumented
                                         public void onClick(View view) {
                                             VdsAgent.onClick(this, view);
                                             Intent intent = new Intent();
                                             intent.setAction(WiseActions.PriceSelect_Action);
                                             if(selectListActivity.getIsBarginPrice() ||
                                                     selectListActivity.getIsAddPt()){
                                                 intent.putExtra("BusiType", "2");
                                             }else{
                                                 intent.putExtra("IsOrder", true);
                                             }
                                             intent.putExtra("Type", "1");
                                             intent.putExtra("ContactName", contactName);
                                             intent.putExtra("ProductUnit", BusiUtil.getValueFromMap(item, "ProductUnit"));
                                             intent.putExtra("ProductId", BusiUtil.getValueFromMap(item, "ProductId"));
                                             // SeletcedId and the current Price are added only
                                             // when this product is already in selectedDataList,
                                             // and the search stops at the first match.
                                             for (Map<String, Object> data : MerchandiseSaleOrderSelectList.selectedDataList) {
                                                 if (data.get("ProductId").toString().equals(item.get("ProductId").toString())) {
                                                     intent.putExtra("SeletcedId", data.get("PriceType").toString());//之前选择的二次价格ID
                                                     intent.putExtra("Price", et_price2.getText().toString());
                                                     break;
                                                 }
                                             }
                                             intent.putExtra("BranchId", MerchandiseSaleOrderSelectList.branchId);
                                             // This row's view and position are stored in static
                                             // fields of MerchandiseSaleOrderSelectList before the
                                             // activity starts for request code 101.
                                             MerchandiseSaleOrderSelectList.priceEditingView = itemView;
                                             MerchandiseSaleOrderSelectList.position = position;
                                             selectListActivity.startActivityForResult(intent, 101);
                                         }
                                     }
        );

        //选择单位按钮
        itemView.findViewById(R.id.select_unit_btn).setOnClickListener(new View.OnClickListener(){
            // Switches the row to the unit after its current one in the selected entry's UnitList,
            // wrapping from the last to the first. With units [box, pack, piece] and current unit
            // pack, the row moves to piece; from piece it moves back to box. Nothing happens
            // unless the product is in selectedDataList and its current ProductUnit appears in
            // UnitList. Both matches ignore case.
            @Override
            @Instrumented
            public void onClick(View view){
                VdsAgent.onClick(this, view);
                MerchandiseSaleOrderSelectList.position = position;
                //先找出商品的UnitList，再从UnitList中取多计量单位求出原单位的下一个多计量单位
                int size = MerchandiseSaleOrderSelectList.selectedDataList.size();
                for(int i = 0; i < size; i++){
                    Map<String, Object> data = MerchandiseSaleOrderSelectList.selectedDataList.get(i);
                    if(data.get("ProductId").toString().toLowerCase().equals(item.get("ProductId").toString().toLowerCase())){
                        MerchandiseSaleSelectListActivity.position = position;
                        try{
                            // UnitList is stored as JSON text in the selected entry. Parse errors
                            // and missing keys throw a JSONException, which is caught at the end
                            // and only printed.
                            JSONArray unitList = new JSONArray(data.get("UnitList").toString());
                            for(int j=0;j<unitList.length();j++){
                                if(item.get("ProductUnit").toString().toLowerCase().equals(unitList.getJSONObject(j).get("UnitId").toString().toLowerCase())){
                                    JSONObject newUnit = new JSONObject();
                                    if(j < unitList.length() - 1){//不是最后一个多计量单位则选择下一个
                                        newUnit = unitList.getJSONObject(j+1);
                                    }else if(j == unitList.length() - 1){//最后一个就选第一个多计量单位
                                        newUnit = unitList.getJSONObject(0);
                                    }else{
                                        newUnit = unitList.getJSONObject(j-1);
                                    }
                                    String unitId = newUnit.getString("UnitId");
                                    String unitName = newUnit.getString("UnitName");
                                    String isDecimal = newUnit.getString("IsDecimal");
                                    String lowerPrice = newUnit.getString("LowerPrice");
                                    String isMainUnit = newUnit.getString("IsMainUnit");
                                    // The main unit always gets ratio "1"; other units read their
                                    // UnitRatio.
                                    String unitRatio = "1";
                                    if("1".equals(isMainUnit))
                                       unitRatio = "1";
                                    else
                                        unitRatio = newUnit.getString("UnitRatio");
                                    // The new unit is written into the item, so a rebind shows it
                                    // and the amount watcher checks decimals against the new
                                    // IsDecimal.
                                    item.put(PARAM_OldSaleUnitName, unitName);
                                    item.put(PARAM_ProductUnit, unitId);
                                    item.put(PARAM_IsDecimal, isDecimal);
                                    item.put(PARAM_LowSalePrice, lowerPrice);
                                    item.put(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio,unitRatio);
                                    // priceType codes assigned here: "1" by default, "3" when the
                                    // unit carries NearPrice, "2" for wholesale with permission,
                                    // and "99" for client rank price. With no permission newPrice
                                    // stays "", so the price field is cleared.
                                    String priceType = "1";
                                    String newPrice = "";
                                    String refPrice = "";
                                    // A NearPrice on the unit takes precedence over both the list
                                    // price and the client rank price.
                                    if(newUnit.has("NearPrice")){//如果单位中带有NearPrice字段值，则中而是最近成交价，需要特殊处理
                                        newPrice = newUnit.getString("NearPrice");
                                        priceType = "3";
                                    }else{
                                        //销售时
                                        if (MerchandiseSaleOrderSelectList.isSaleType) {
                                            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                                                newPrice = newUnit.getString("SalePrice");
                                            }
                                        } else {
                                            if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                                                newPrice = newUnit.getString("PFPrice");//有录入批发价权限
                                                priceType = "2";
                                            }
                                        }
                                        //开启了等级价，用户有等级价权限，并且当前单据选择了联系人，并且联系人的客户等级不能是"不参与客户等级", 就显示客户等级价
                                        if(UserLoginInfo.getInstances().isOpenClientRankPrice()
                                                && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)
                                                && StringUtil.isStringNotEmpty(clientRank)
                                                && !clientRank.equals("0")){
                                            // Rank "1" to "3" pick PFPrice1 to PFPrice3. Any other
                                            // non-empty rank except "0" picks PFPrice.
                                            switch (clientRank){
                                                case "1":
                                                    newPrice = newUnit.get("PFPrice1").toString();
                                                    break;
                                                case "2":
                                                    newPrice = newUnit.getString("PFPrice2");
                                                    break;
                                                case "3":
                                                    newPrice = newUnit.get("PFPrice3").toString();
                                                    break;
                                                default:
                                                    newPrice = newUnit.get("PFPrice").toString();
                                                    break;
                                            }
                                            priceType = "99";
                                        }
                                    }

                                    //销售时
                                    if (MerchandiseSaleOrderSelectList.isSaleType) {
                                        // The reference price is always the unit's SalePrice or
                                        // PFPrice, whatever price was chosen above. It becomes the
                                        // shown reference, the item's price and the rate field's
                                        // tag.
                                        refPrice = newUnit.getString("SalePrice");
                                    } else {
                                        refPrice = newUnit.getString("PFPrice");
                                    }
                                    // The chosen price type goes to a static field, and the
                                    // selected entry gets the new unit id, name, RefPrice and
                                    // IsDecimal.
                                    MerchandiseSaleOrderSelectList.selectedPriceId = priceType;
                                    MerchandiseSaleOrderSelectList.selectedDataList.get(i).put(PARAM_ProductUnit, unitId);
                                    MerchandiseSaleOrderSelectList.selectedDataList.get(i).put(PARAM_ProductUnitName, unitName);
                                    MerchandiseSaleOrderSelectList.selectedDataList.get(i).put("RefPrice", refPrice);
                                    MerchandiseSaleOrderSelectList.selectedDataList.get(i).put(PARAM_IsDecimal, isDecimal);
                                    String saleCount = data.get("SaleCount").toString();
                                    // The item's retail or wholesale price is replaced so a rebind
                                    // shows the new unit's price.
                                    if (MerchandiseSaleOrderSelectList.isSaleType) {
                                        item.put(PARAM_ProductSalePrice, refPrice);
                                    } else {
                                        item.put(PARAM_PFPrice, refPrice);
                                    }
                                    refer_price.setText(StringUtil.parseMoneySplitView(refPrice, BaseActivity.MoneyDecimalDigits));
                                    discountRate.setTag(refPrice);
                                    // Setting the price text fires the price watchers, which
                                    // already push an update. The explicit call below then passes
                                    // true as its fifth argument, while every other
                                    // updatePerProductFor call here passes false.
                                    et_price2.setText(StringUtil.parseMoneyEdit(newPrice, BaseActivity.MoneyDecimalDigits));
                                    ((TextView) itemView.findViewById(R.id.unitName)).setText(unitName);
                                    ((TextView) itemView.findViewById(R.id.bargin_unitName)).setText(unitName);
                                    ((TextView) itemView.findViewById(R.id.tv_stock)).setText(StringUtil.getMultiUnitCount(unitRatio,
                                            BusiUtil.getValueFromMap(item, PARAM_ProductUnitName), unitName, BusiUtil.getValueFromMap(item, PARAM_CurStoreCount),
                                            isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
                                    lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                    MerchandiseSaleOrderSelectList.updatePerProductFor(item.get(PARAM_ProductId).toString(), et_price2.getText().toString(),
                                            amount.getText().toString(), 1, true,"", lastBarginPrice);
                                    break;
                                }
                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        });

        // The bargain layout's unit button just clicks select_unit_btn, so both share the one
        // unit-switch handler.
        itemView.findViewById(R.id.bargin_select_unit_btn).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    @Instrumented
                    public void onClick(View view){
                        VdsAgent.onClick(this, view);
                        itemView.findViewById(R.id.select_unit_btn).performClick();
                    }
                }
        );


        // 点击列表项切换选中状态
        LinearLayout listMain = (LinearLayout) itemView
                .findViewById(R.id.list_main);
        // Tapping the row toggles its selection. Deselecting collapses it, removes the product
        // from the static selection and relabels the save button with the selectedDataList size, 0
        // when the list is null.
        listMain.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        @Instrumented
                                        public void onClick(View tv) {
                                            VdsAgent.onClick(this, tv);
                                            if (moreInfoLayout.getVisibility() == View.VISIBLE) {
                                                // 当前商品项如果被选择，将其取消，并保存选择项状态，放在静态类中
                                                moreInfoLayout.setVisibility(View.GONE);
                                                checkIcon.setImageResource(R.drawable.class_uncheck);
                                                MerchandiseSaleOrderSelectList.removePerProductFor(item.get(PARAM_ProductId).toString());
                                                int lenth = MerchandiseSaleOrderSelectList.selectedDataList == null ? 0 : MerchandiseSaleOrderSelectList.selectedDataList.size();
                                                MerchandiseSaleOrderSelectList.saveBtn.setText("确认选择(" + lenth + "种)");
                                            } else {
                                                //判断库存是否足够，当<=0的时候给出未支持允许负库存的提示
                                                if (item.containsKey("SingleWarehouseStoreCount")) {
                                                    // The stock check runs only when
                                                    // SingleWarehouseStoreCount is present. At zero or
                                                    // below, selection stops with a toast unless
                                                    // negative inventory is allowed; if it is allowed, a
                                                    // warning is shown and selection goes on.
                                                    if (StringUtil.strToDouble(item.get("SingleWarehouseStoreCount").toString()) <= 0) {
                                                        if (!BaseActivity.isAllowNegativeInventory){
                                                            AndroidUtil.showToastMessage(selectListActivity, "商品库存不足，请选择预订", Toast.LENGTH_LONG);
                                                            return;
                                                        }else{
                                                            AndroidUtil.showToastMessage(selectListActivity, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
                                                        }
                                                    }
                                                }

                                                moreInfoLayout.setVisibility(View.VISIBLE);
                                                checkIcon
                                                        .setImageResource(R.drawable.class_check);
                                                lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                                // The row is submitted with its current amount,
                                                // price, item map, special price and discount text.
                                                // The save button then shows the new count.
                                                MerchandiseSaleOrderSelectList.submitDataPerProduct(
                                                        position, amount.getText().toString(),
                                                        et_price2.getText().toString(), item,lastBarginPrice,discountRate.getText().toString());
                                                int lenth = MerchandiseSaleOrderSelectList.selectedDataList == null ? 0 : MerchandiseSaleOrderSelectList.selectedDataList.size();
                                                MerchandiseSaleOrderSelectList.saveBtn.setText("确认选择(" + lenth + "种)");
                                                MerchandiseSaleOrderSelectList.position = position;
                                                //计量单位允许小数时，数量重置为1
                                                if("1".equals(item.get("IsDecimal"))){
                                                    // Reached only when the item's IsDecimal value
                                                    // equals the String "1". This setText fires the
                                                    // amount watcher, which pushes the new count.
                                                    amount.setText("1");
                                                }
                                                try {
                                                    //查询二次价格
                                                    if(selectListActivity.getIsBarginPrice()){
                                                        // Bargain mode asks for the latest special price.
                                                        // Otherwise it asks for the latest price and unit
                                                        // for this contact, with "0" for sale and "1" for
                                                        // wholesale. Both pass this row's position.
                                                        MerchandiseSaleOrderSelectList.saleAndStorageBusiness.queryNearSpecialPriceByProductId(BusiUtil.getValueFromMap(item, "ProductId"), position);
                                                    }else{
                                                        MerchandiseSaleOrderSelectList.saleAndStorageBusiness.queryProductNearPriceAndUnitByClient("5", position,
                                                                BusiUtil.getValueFromMap(item, "ProductId"),
                                                                contactName, MerchandiseSaleOrderSelectList.isSaleType ? "0": "1", MerchandiseSaleOrderSelectList.branchId);
                                                    }
                                                }catch(JSONException e){
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }
        );

        // 减少、增加键
        final ImageView btnShort = (ImageView) itemView
                .findViewById(R.id.short_btn);
        ImageView btnPlus = (ImageView) itemView
                .findViewById(R.id.plus_btn);

        // A TextView holding "1" or "0" acts as the minus button's enabled flag. updateShortButton
        // refreshes it after each change.
        final TextView canShort = (TextView) itemView
                .findViewById(R.id.can_short);
        canShort.setText(updateShortButton(amount, btnShort) ? "1"
                : "0");

        btnShort.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        @Instrumented
                                        public void onClick(View view) {
                                            VdsAgent.onClick(this, view);
                                            // The minus button acts only when the amount is above
                                            // 1.
                                            if ("1".equals(canShort.getText().toString())) {
                                                String q = amount.getText().toString();
                                                try {

                                                    if (StringUtil.isStringEmpty(q))
                                                        amount.setText("0");
                                                    else if (StringUtil.strToDouble(q) > 1  && item != null){
                                                            // The check uses the amount minus one with type 1.
                                                            // On "true" the amount drops by one in its own
                                                            // format; any other result is shown as a toast and
                                                            // the amount stays.
                                                            String res = MerchandiseSaleOrderSelectList
                                                                    .submitDataCheck(item
                                                                            .get("ProductId").toString(), position, et_price2.getText().toString(), (StringUtil.strToDouble(q) - 1) + "", 1,itemView,item);
                                                            if (res.equals("true")) {
                                                                amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                                                                // *判断是否为数量小数位
                                                                if(q.indexOf(".")>-1 ){
                                                                    // A value with a decimal point goes through double
                                                                    // math, so "2.5" becomes "1.5". Otherwise integer
                                                                    // math is used, so "3" becomes "2".
                                                                    double num = Double.parseDouble(q) - 1;
                                                                    amount.setText(StringUtil.doubleToStringForCount(num,UserLoginInfo.getInstances().getCountDecimalDigits()));
                                                                }else{
                                                                    int num = Integer.parseInt(q) - 1;
                                                                    amount.setText(num + "");
                                                                }
                                                            } else {
                                                                AndroidUtil.showToastMessage(selectListActivity, res, Toast.LENGTH_LONG);
                                                            }

                                                        }

                                                    // The update runs whether or not the check passed,
                                                    // using the amount as it now stands.
                                                    lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                                        MerchandiseSaleOrderSelectList
                                                                .updatePerProductFor(
                                                                        item.get(PARAM_ProductId)
                                                                                .toString(), et_price2.getText()
                                                                                .toString(),
                                                                        amount.getText().toString(), 1, false,"",lastBarginPrice);

                                                }catch(Exception e){
                                                    // Any exception, such as a failed parse, sets the
                                                    // amount to "0" and pushes that. The update here
                                                    // reuses lastBarginPrice without reading the field
                                                    // again.
                                                    amount.setText("0");
                                                    MerchandiseSaleOrderSelectList
                                                            .updatePerProductFor(
                                                                    item.get(PARAM_ProductId)
                                                                            .toString(), et_price2.getText()
                                                                            .toString(),
                                                                    amount.getText().toString(), 1, false,"",lastBarginPrice);
                                                }


                                                canShort.setText(updateShortButton(amount,
                                                        btnShort) ? "1" : "0");

                                            }
                                        }
                                    }
        );

        // The plus button has no enabled flag. An empty amount becomes "0"; otherwise the amount
        // plus one is checked the same way the minus button checks its value.
        btnPlus.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       @Instrumented
                                       public void onClick(View arg0) {
                                           VdsAgent.onClick(this, arg0);
                                           String q = amount.getText().toString();
                                           try {
                                               if (StringUtil.isStringEmpty(q))
                                                   amount.setText("0");
                                               else if (item != null) {
                                                   String res = MerchandiseSaleOrderSelectList
                                                           .submitDataCheck(item
                                                                   .get("ProductId").toString(), position,et_price2.getText().toString(), (StringUtil.strToDouble(q) + 1) + "", 1,itemView,item);
                                                   if (res.equals("true")) {
                                                       amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                                                       // *判断是否为数量的小数位
                                                       if(q.indexOf(".")>-1 ){
                                                           // "2.5" becomes "3.5" through double math; "3"
                                                           // becomes "4" through integer math. Either setText
                                                           // also fires the amount watcher.
                                                           double num = Double.parseDouble(q) + 1;
                                                           amount.setText(StringUtil.doubleToStringForCount(num,UserLoginInfo.getInstances().getCountDecimalDigits()));
                                                       }else{
                                                           int num = Integer.parseInt(q) + 1;
                                                           amount.setText(num + "");
                                                       }
                                                   } else {
                                                       AndroidUtil.showToastMessage(selectListActivity, res, Toast.LENGTH_LONG);
                                                   }

                                               }


                                               lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                               MerchandiseSaleOrderSelectList.updatePerProductFor(
                                                                       item.get(PARAM_ProductId)
                                                                               .toString(), et_price2.getText()
                                                                               .toString(),
                                                               amount.getText().toString(), 1,false,"",lastBarginPrice);


                                           }catch(Exception e){
                                               // On any exception the amount becomes "0" and that
                                               // value is pushed.
                                               lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                               amount.setText("0");
                                               MerchandiseSaleOrderSelectList.updatePerProductFor(
                                                               item.get(PARAM_ProductId)
                                                                       .toString(), et_price2.getText()
                                                                       .toString(),
                                                       amount.getText().toString(), 1,false,"",lastBarginPrice);
                                           }

                                           // Refreshing after the increase enables the minus
                                           // button once the amount is above 1.
                                           canShort.setText(updateShortButton(amount,
                                                   btnShort) ? "1" : "0");
                                       }
                                   }
        );
        // isDecimal and productUnitName hold this item's values, read once at bind time; the
        // amount watcher reads IsDecimal from the item on each change, so a later unit change is
        // seen there.
        final String isDecimal = BusiUtil.getValueFromMap(item,"IsDecimal");
        final String productUnitName = BusiUtil.getValueFromMap(item,"ProductUnitName");
        /**
         * 数量变化监听事件
         */
        final Map amountItem = item;
        // Validates the amount as it is typed. Each setText inside re-enters this watcher, and
        // beforeTextChanged then records the text being replaced as lastValue.
        amount.addTextChangedListener(new TextWatcher() {

            String lastValue = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // When the unit's IsDecimal is "0", a decimal point is rejected. "3." reverts to
                // "3" (formatted), and a lone "." is cleared. Otherwise any digits past the count
                // decimal setting are trimmed after an alert, and the caret is moved to the end.
                if(amount.getText().toString().contains(".") ){
                    //校验输入小数的正确性
                    if("0".equals(BusiUtil.getValueFromMap(amountItem, "IsDecimal"))){
                        AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 "+ productUnitName + " 时，商品数量不能为小数", Toast.LENGTH_SHORT);
                        // 将上次修正过的值付给文本框,只有输入的内容大于1位时才重置为lastValue
                        if (amount.getText().toString().length() > 1){
                            amount.setText(StringUtil.formatCount(lastValue, UserLoginInfo.getInstances().getCountDecimalDigits()));
                            int textLength = amount.getText().length();
                            if (textLength > 0) {
                                Selection.setSelection(amount.getText(), textLength);
                            }
                        }else {
                            amount.setText("");
                        }
                    }else{
                        //校验输入小数的正确性
                        String inputStr = amount.getText().toString();
                        if (StringUtil.isCountDecimalDigitsOverSetting(inputStr, UserLoginInfo.getInstances().getCountDecimalDigits())){
                            selectListActivity.alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
                            inputStr = StringUtil.formatCountWhichDecimalDigitsOverSetting(inputStr, UserLoginInfo.getInstances().getCountDecimalDigits());
                            amount.setText(inputStr);
                            //将光标移动到末尾
                            Selection.setSelection(amount.getText(), amount.getText().toString().length());
                        }
                    }
                }
                //输入数量时根据多计量单位换算
                String countStr = amount.getText().toString();
                // The amount is capped at stock divided by UnitRatio. For example, 25 in stock
                // with ratio 12 allows about 2.08. Typing 3 then sets the text to that limit,
                // trimmed to the count decimal setting, and returns; that setText re-enters this
                // watcher with the capped value. If negative inventory is allowed, only a warning
                // is shown.
                if(amountItem.containsKey("SingleWarehouseStoreCount")){
                    double unitRatio = 1;
                    if(amountItem.containsKey("UnitRatio"))
                        unitRatio = StringUtil.strToDouble(amountItem.get("UnitRatio").toString());
                    //修改最大可销售数量
                    double canSaleCount = StringUtil.div(StringUtil.strToDouble(amountItem.get("SingleWarehouseStoreCount").toString()),unitRatio);
                    if(StringUtil.strToDouble(countStr)>canSaleCount){
                        if (!BaseActivity.isAllowNegativeInventory){
                            AndroidUtil.showToastMessage(selectListActivity, "商品库存不足，请选择预订", Toast.LENGTH_LONG);
                            //修正最大销售数量
                            amount.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting("" + canSaleCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
                            return;
                        }else{
                            AndroidUtil.showToastMessage(selectListActivity, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
                        }
                    }
                }

                // A non-empty amount in a bad format becomes "0" in red and "0" is pushed. An
                // empty or valid amount is pushed as typed, and the minus button is refreshed.
                if (StringUtil.isStringNotEmpty(countStr)
                        && !StringUtil.isInputNumberAllowZeroTwoDecimal(countStr)) {
                    amount.setText("0");
                    amount.setTextColor(selectListActivity.getResources()
                            .getColor(R.color.red));
                    AndroidUtil.showToastMessage(selectListActivity,
                            "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    Selection.setSelection(amount.getText(), amount.getText().toString().length());
                    lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                    MerchandiseSaleOrderSelectList.updatePerProductFor(
                                    amountItem.get(PARAM_ProductId).toString(), et_price2.getText()
                                            .toString(), amount.getText().toString(), 1, false, "", lastBarginPrice);
                } else {
                    lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                    amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                    MerchandiseSaleOrderSelectList.updatePerProductFor(
                                    amountItem.get(PARAM_ProductId).toString(), et_price2.getText()
                                            .toString(), amount.getText().toString(), 1, false, "", lastBarginPrice);

                    canShort.setText(updateShortButton(amount,
                            btnShort) ? "1" : "0");
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // This keeps the text from before each change, the value the decimal check reverts
                // to.
                lastValue = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss with items present, an amount other than "0" is checked with type
                // 1, while "0" is simply pushed.
                if (!v.hasFocus() && item != null) {
                    if (getCount() == 0) {
                        return;
                    }
                    if (!amount.getText().toString().equals("0")) {
                        String res = MerchandiseSaleOrderSelectList
                                .submitDataCheck(item
                                        .get("ProductId").toString(), position, et_price2.getText().toString(), amount.getText().toString(), 1,itemView, item);
                        if (res.equals("true")) {
                            // 校验成功
                            lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                            amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                            MerchandiseSaleOrderSelectList
                                    .updatePerProductFor(
                                            item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 1, false,"",lastBarginPrice);

                        } else {

                            String maxAmount = "0";
                            // A serial-number failure comes as "message:max". It is split on ':'
                            // into the toast text and the highest allowed amount, which replaces
                            // the amount.
                            if(res.contains("序列号数量不能超过商品数量")){//当用户输入的流水号数量大于商品数量时提示序列号数量不能超过商品数量，且支持把商品数量自动修改为最大可用数量
                                String[] arr = res.split(":");
                                res = arr[0];
                                maxAmount = arr[1];
                                amount.setText(maxAmount);//将输入的数量置为最大可用数量
                            }else if(res.equals("库存不足，无法继续销售")){
                                // A stock failure sets the amount to CurStoreCount. Any other
                                // failure sets it to "0". In every failure case the toast shows
                                // and the amount turns red before the push.
                                maxAmount = StringUtil.objectToDoubleString(item
                                        .get(PARAM_CurStoreCount));//自动修改为库存可用数量
                                amount.setText(maxAmount);
                            }else{
                                amount.setText("0");
                            }

                            AndroidUtil.showToastMessage(selectListActivity, res, Toast.LENGTH_LONG);
                            amount.setTextColor(selectListActivity.getResources().getColor(R.color.red));
                            lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                            MerchandiseSaleOrderSelectList
                                    .updatePerProductFor(
                                            item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 1, false,"",lastBarginPrice);

                        }

                    } else {
                        if (!v.hasFocus()) {
                            if (amount.getText().toString().equals("0")) {
                                lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                MerchandiseSaleOrderSelectList
                                        .updatePerProductFor(
                                                item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 1, false, "", lastBarginPrice);
                            }
                        }
                    }
                }
            }
        });


        et_price2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Acts only after a price or special-price edit, because priceEdited is set only
                // by those watchers. The flag is cleared on focus loss before the check, so the
                // next focus loss needs a new edit.
                if(priceEdited) {//当内容变动才做处理

                    if (!hasFocus) {//如果失去焦点
                        if (item != null) {
                            if (getCount() == 0) {
                                return;
                            }
                            priceEdited = false;//设置为未编辑状态
                            if (!et_price2.getText().toString().equals("0")) {
                                // The check uses type 0, unlike the amount's type 1.
                                String res = MerchandiseSaleOrderSelectList
                                        .submitDataCheck(item
                                                .get("ProductId").toString(), position, et_price2.getText().toString(), amount.getText().toString(), 0,itemView,item);
                                if (res.equals("true")) {
                                    // 校验成功
                                    et_price2.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                                    lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                    MerchandiseSaleOrderSelectList
                                            .updatePerProductFor(
                                                    item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 0, false, "", lastBarginPrice);

                                } else {
                                    // A price below the lowest sale price is accepted with a
                                    // warning and pushed unchanged. Any other failure resets the
                                    // price to "0" in red.
                                    if (("当前售价低于最低销售价").equals(res)) {
                                        AndroidUtil.showToastMessage(selectListActivity, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
                                        et_price2.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                                        lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                        MerchandiseSaleOrderSelectList
                                                .updatePerProductFor(
                                                        item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 0, false, "", lastBarginPrice);

                                    } else {
                                        et_price2.setText("0");
                                        lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                        et_price2.setTextColor(selectListActivity.getResources().getColor(R.color.red));
                                        AndroidUtil.showToastMessage(selectListActivity, res, Toast.LENGTH_LONG);
                                        MerchandiseSaleOrderSelectList
                                                .updatePerProductFor(
                                                        item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 0, false, "", lastBarginPrice);

                                    }

                                }

                            } else {
                                if (!view.hasFocus()) {
                                    if (et_price2.getText().toString().equals("0")) {
                                        lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                                        MerchandiseSaleOrderSelectList
                                                .updatePerProductFor(
                                                        item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 0, false, "", lastBarginPrice);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
        final Map priceItem = item;
        // Validates the unit price as it is typed. lastValue is updated only on the valid path and
        // starts as "", so the first invalid entry clears the field.
        et_price2.addTextChangedListener(new TextWatcher() {
            String lastValue = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String price = et_price2.getText().toString();
                if (StringUtil.isStringNotEmpty(price) && !StringUtil.isInputNumberAllowZero(price)) {

                    et_price2.setTextColor(selectListActivity.getResources().getColor(R.color.red));

                    // Setting the text to lastValue re-enters this watcher, which now takes the
                    // valid path and pushes that value.
                    et_price2.setText(lastValue);
                    AndroidUtil.showToastMessage(selectListActivity, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                    Selection.setSelection(et_price2.getText(),et_price2.getText().toString().length());
                    MerchandiseSaleOrderSelectList.updatePerProductFor(priceItem.get(PARAM_ProductId).toString(), et_price2.getText().toString(),
                            amount.getText().toString(), 0, false, "",lastBarginPrice);

                } else {
                    et_price2.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                    if (et_price2.getText().toString().indexOf(".") > -1){
                        String value = et_price2.getText().toString();
                        final int decimalDigits = BaseActivity.MoneyDecimalDigits;
                        // Digits past MoneyDecimalDigits are cut, not rounded. With 2 digits,
                        // "12.345" becomes "12.34".
                        if (value.length()-value.indexOf(".")-1 > decimalDigits){
                            value = value.substring(0,value.indexOf(".")+1+decimalDigits);
                            et_price2.setText(value);
                        }
                    }
                    if (et_price2.getText().toString().indexOf(".") > -1) {
                        int textLength = et_price2.getText().length();
                        if (textLength > 0) {
                            Selection.setSelection(et_price2.getText(), textLength);
                        }
                    }
                    // The push is skipped when the adapter has no items.
                    if (priceItem != null && getCount() != 0) {
                        lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                        MerchandiseSaleOrderSelectList.updatePerProductFor(priceItem.get(PARAM_ProductId).toString(), et_price2.getText().toString(),
                                amount.getText().toString(), 0, false, "", lastBarginPrice);

                    }
                    lastValue = et_price2.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This marks the price as edited for the focus listener. It is one shared field,
                // so an edit in any row sets it.
                priceEdited = true;
            }
        });
        final EditText barginPrice = bargin_price;
        // Validates the special price. Unlike the unit price, a bad value becomes "0" instead of
        // the last value.
        barginPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //检查特价只能是数字
                String special = barginPrice.getText().toString();
                if (StringUtil.isStringNotEmpty(special) && !StringUtil.isInputNumberAllowZero(special)) {
                    barginPrice.setText("0");
                    barginPrice.setTextColor(selectListActivity.getResources().getColor(R.color.red));
                    AndroidUtil.showToastMessage(selectListActivity, "请输入正确的价格，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                    Selection.setSelection(barginPrice.getText(), barginPrice.getText().toString().length());
                    MerchandiseSaleOrderSelectList
                            .updatePerProductFor(
                                    item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 0, false,"",lastBarginPrice);

                } else {
                    barginPrice.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                    if (barginPrice.getText().toString().indexOf(".") > -1) {
                        String value = barginPrice.getText().toString();
                        final int decimalDigits = BaseActivity.MoneyDecimalDigits;
                        if (value.length()-value.indexOf(".")-1 > decimalDigits) {
                            value = value.substring(0,value.indexOf(".")+1+decimalDigits);
                            // Truncated the same way as the unit price, then reformatted with
                            // parseMoneyEdit.
                            barginPrice.setText(StringUtil.parseMoneyEdit(value, BaseActivity.MoneyDecimalDigits));
                        }
                    }
                    if (barginPrice.getText().toString().indexOf(".") > -1) {
                        int textLength = barginPrice.getText().length();
                        if (textLength > 0) {
                            Selection.setSelection(barginPrice.getText(), textLength);
                        }
                    }
                    // The push carries this row's unit price and amount with the special price
                    // just read back from the field.
                    if (item != null) {
                        if (getCount() == 0)
                            return;
                        lastBarginPrice = ((EditText) itemView.findViewById(R.id.bargin_price)).getText().toString();
                        MerchandiseSaleOrderSelectList
                                .updatePerProductFor(
                                        item.get(PARAM_ProductId).toString(), et_price2.getText().toString(), amount.getText().toString(), 0, false, "", lastBarginPrice);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                priceEdited = true;
            }
        });

        // The stock line shows only when SingleWarehouseStoreCount is present.
        if(item.containsKey("SingleWarehouseStoreCount")) {
            itemView.findViewById(R.id.stock_line).setVisibility(View.VISIBLE);
            TextView tvStock = (TextView) itemView.findViewById(R.id.tv_stock);
            final String SingleWarehouseStoreCount = BusiUtil.getValueFromMap(item,"SingleWarehouseStoreCount");
            String OldSaleUnitName = BusiUtil.getValueFromMap(item,PARAM_OldSaleUnitName);
            String ProductUnitName = BusiUtil.getValueFromMap(item,"ProductUnitName");
            String UnitRatio = "1";
            if(item.containsKey("UnitRatio"))
                 UnitRatio = BusiUtil.getValueFromMap(item,"UnitRatio");
            // The stock count is shown in the base unit. When UnitRatio is not "1",
            // getMultiUnitCount formats it with the ratio, the base unit name and the current unit
            // name.
            String stock = StringUtil.getCountByUnit(SingleWarehouseStoreCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + ProductUnitName;
            stock = UnitRatio.equals("1") ? stock : StringUtil.getMultiUnitCount(UnitRatio,ProductUnitName,OldSaleUnitName,
                    SingleWarehouseStoreCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
            tvStock.setText(stock);
            //当单个低库存值大于单个库存时标红字
            if(item.containsKey("LowerStock") && StringUtil.isStringNotEmpty(item.get("LowerStock").toString())){
                // Stock below LowerStock turns red and stock above HighStock turns orange. If both
                // hold, orange is set last and stays.
                double lowerStock = StringUtil.strToDouble(BusiUtil.getValueFromMap(item,"LowerStock"));
                if(StringUtil.strToDouble(SingleWarehouseStoreCount) < lowerStock){
                    tvStock.setTextColor(selectListActivity.getResources().getColor(R.color.red));
                }
            }
            //当单个高库存值小于单个库存时标橙色
            if(item.containsKey("HighStock") && StringUtil.isStringNotEmpty(item.get("HighStock").toString())){
                double highStock = StringUtil.strToDouble(BusiUtil.getValueFromMap(item,"HighStock"));
                if(StringUtil.strToDouble(SingleWarehouseStoreCount) > highStock){
                    tvStock.setTextColor(selectListActivity.getResources().getColor(R.color.orange));
                }
            }
        }else{
            itemView.findViewById(R.id.stock_line).setVisibility(View.GONE);
        }
        // UpdateAmount must be a Boolean when present. Setting the amount text to itself fires the
        // amount watcher once, so its checks and push run for this row. The flag is then cleared
        // so this happens only once.
        if(item.containsKey("UpdateAmount") && (Boolean)item.get("UpdateAmount")){
            amount.setText(amount.getText().toString());
            item.put("UpdateAmount",false);
        }
        return itemView;
    }
    /**
     * 更新数量加减按钮状态
     *
     * @param amount
     * @param btn
     * @return
     */
    private boolean updateShortButton(EditText amount, ImageView btn) {
        // Amounts of 1 or less disable the minus image and return false. "1.5" returns true and
        // "1" returns false.
        double q = StringUtil.strToDouble(amount.getText().toString());

        if (q <= 1) {
            btn.setImageResource(R.drawable.short_btn_false);
            return false;
        } else {
            btn.setImageResource(R.drawable.short_btn_true);
            return true;
        }

    }

    /**
     * One flag for the whole adapter. It is set by any row's price or special-price watcher, and
     * read and cleared by the unit-price focus listener.
     */
    boolean priceEdited = false;

    /**
     * 绑定折扣率，优惠后单价，和单价监听
     * @param itemView
     * @param rateEdit
     * @param priceEdit
     * @param productId
     * @param defaultDiscountRate
     */
    private void bindDiscountWatchers(View itemView, EditText rateEdit, EditText priceEdit,
                                      String productId, String defaultDiscountRate){
        // This shows the discount block and relabels the price field as the discounted unit price.
        itemView.findViewById(R.id.include_discount).setVisibility(View.VISIBLE);
        //把‘单价’标题改为‘优惠后单价’
        TextView tv_price_label = (TextView) itemView.findViewById(R.id.tv_price_label);
        tv_price_label.setText("折后单价(元)");
        // The rate text is set before its watcher is attached, so this first value does not
        // trigger a recalculation.
        rateEdit.setText(defaultDiscountRate);

        //折扣率监听
        rateEdit.addTextChangedListener(new TextWatcher() {
            // Last accepted rate. It is given to the validator and updated only after a rate that
            // passes validation and has a non-zero reference price.
            String lastRate = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String rate = s.toString();
                //如果不是合法的数字，就不往下走了
                if (!ProductUtils.validateAndAmendDiscountRate(rateEdit, rate, lastRate)){
                    // When validation fails, nothing else runs and lastRate keeps its old value.
                    return;
                }

                // The reference price is the tag set at bind time or by the unit button, cast back
                // to String.
                String refPriceStr = (String) rateEdit.getTag();//参考价
                double refPrice = StringUtil.strToDouble(refPriceStr);
                //参考价为0时只更新折扣率
                if (refPrice == 0){
                    // With a zero reference price, only the rate is passed to the activity and the
                    // price is left alone.
                    selectListActivity.updateDiscountDate(productId, rate);
                    return;
                }
                // The discountSyncing gate and the priceSyncing check below keep the rate and
                // price watchers from rewriting each other endlessly.
                if (!discountSyncing){
                    discountSyncing = true;
                    if (StringUtil.isStringNotEmpty(rate)) {
                        // The discounted price is rate times reference divided by 100. Rate 85
                        // with reference "200" gives 170, formatted to the price decimal digits.
                        double discountedPrice = DoubleUtil.div(DoubleUtil.mul(rate, refPriceStr), 100);
                        String discountedPriceStr = DoubleUtil.getPriceStr(discountedPrice, UserLoginInfo.getInstances().getPriceDecimalDigits());

                        //如果当前页面是优惠后单价输入中状态，就不去给该元素写值.
                        if (selectListActivity.getWindow().getCurrentFocus() != priceEdit){
                            //防止优惠后单编辑时死循环
                            if(!priceSyncing){
                                // The price is written only when the price field does not have
                                // focus and no price-driven sync is running, so typing in the
                                // price field is not overwritten.
                                priceEdit.setText(discountedPriceStr);
                            }
                        }
                    }else{
                        // An empty rate sets the price to zero at the price decimal digits.
                        priceEdit.setText(DoubleUtil.getPriceStr(0.00, UserLoginInfo.getInstances().getPriceDecimalDigits()));
                    }
                }

                lastRate = rate;
                // Every rate that passes validation is reported to the activity under this product
                // id.
                selectListActivity.updateDiscountDate(productId, rate);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the gate here lets the next user edit recalculate again.
                discountSyncing = false;
            }
        });

        //优惠后单价监听
        priceEdit.addTextChangedListener(new TextWatcher() {
            String lastValue = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String priceAfterDiscount = s.toString();
                String refPriceStr = (String) rateEdit.getTag();
                double refPrice = StringUtil.strToDouble(refPriceStr);
                //参考价为0时不处理
                if (refPrice == 0){
                    // A zero reference price makes the ratio meaningless, so price edits then
                    // leave the rate untouched.
                    return;
                }
                // Two-way sync gate. Writing the rate below fires the rate watcher at once,
                // inside this call. That watcher sees priceSyncing still true and does not write
                // the price back. The flag clears in afterTextChanged. Without it, each watcher
                // would keep rewriting the other field.
                if (!priceSyncing) {
                    //防止计算死循环的闸
                    priceSyncing = true;
                    // The rate is 100 times price divided by reference. Price "170" with reference
                    // "200" gives 85.
                    if (StringUtil.isStringNotEmpty(priceAfterDiscount)) {
                        //单价不为空，单价也可以由价格变折扣率
                        double doubleDiscountRate = DoubleUtil.mul(100.0, DoubleUtil.div(priceAfterDiscount, refPriceStr));
                        String discountRate = StringUtil.doubleToString(doubleDiscountRate);
                        //折扣率输入中时不给折扣率写值
                        if (selectListActivity.getWindow().getCurrentFocus() != rateEdit) {
                            // The rate is written only when the rate field does not have focus, so
                            // a rate being typed is not overwritten.
                            rateEdit.setText(discountRate);
                        }
                    }

                }
                lastValue = priceAfterDiscount;
            }

            @Override
            public void afterTextChanged(Editable s) {
                priceSyncing = false;
            }
        });
    }

}
