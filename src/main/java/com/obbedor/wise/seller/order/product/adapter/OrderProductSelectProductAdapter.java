/*
 * Lists products for picking, each row showing a check mark for whether it is selected. Each
 * product is a map keyed by the PARAM_ names and by a few literal keys. A row is drawn as an empty
 * null_item when its ProductId is in excludedProductIds or equals excludedProductId. Tapping a row
 * toggles its map in the shared selectedList, refuses additions once 8 are held, and reports the
 * new count through notifyBottomButton. Selection is matched by ProductId through
 * locateProductInSelectedList, so a selected map need not be the same instance as the row's map.
 */
package com.obbedor.wise.seller.order.product.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapter;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.OrderProductSelectProductActivity;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class OrderProductSelectProductAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>> {

    public static String PARAM_RealCount = "";
    /**
     * This adapter reads only PARAM_ProductId and PARAM_ProductImg directly, plus the literal keys
     * MaxPFPrice, MaxProductUnitName and UnitList.
     */
    public static String PARAM_ProductId = "ProductId";
    public static String PARAM_ProductCode = "ProductCode";
    public static String PARAM_ProductName = "ProductName";
    public static String PARAM_ProductUnit = "ProductUnit";
    public static String PARAM_ProductUnitName = "ProductUnitName";
    public static String PARAM_CurStoreCount="CurStoreCount";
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

    public ImageView arrow_icon = null;
    public View rowView = null;

    /**
     * Cast from the context in the constructor, so only an OrderProductSelectProductActivity can
     * host this adapter.
     */
    OrderProductSelectProductActivity activity = null;
    private boolean multiSelect = false;
    /**
     * Shared with the caller and changed in place by row taps; locateProductInSelectedList treats
     * null as an empty list.
     */
    private final List<Map<String, Object>> selectedList;
    private String excludedProductId;
    private AsyncImageLoader imageLoader = null;

    /**
     * Must not be null, since getView calls contains on it for every row.
     */
    private Set<String> excludedProductIds;

    public static String getPARAM_RealCount() {
        return PARAM_RealCount;
    }

    public OrderProductSelectProductAdapter(Activity context, List<Map<String, Object>> list, boolean multiSelect, List<Map<String, Object>> selectedList, String excludedProductId, Set<String> excludedProductIds) {
        super(context, 0, list);
        this.activity = (OrderProductSelectProductActivity) context;
        this.multiSelect = multiSelect;
        this.selectedList = selectedList;
        imageLoader = new AsyncImageLoader(context, BaseActivity.isHidePicture);
        this.excludedProductId = excludedProductId;
        this.excludedProductIds = excludedProductIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity. A fresh row is inflated on each call and convertView is
        // never reused.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        final Map<String, Object> item = getItem(position);
        // Read with toString, so a map without ProductId throws NullPointerException. This string
        // is what both exclusion and selection compare against.
        String productId = item.get(PARAM_ProductId).toString();
        View rowView;
        if (excludedProductIds.contains(productId) || productId.equals(excludedProductId)) {
            // Excluded products still hold a position in the list but render as null_item with no
            // bindings.
            rowView = inflater.inflate(R.layout.null_item, null);
        } else {
            rowView = inflater.inflate(R.layout.view_order_product_relative_item, null);
            rowView.findViewById(R.id.iv_select_state).setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.iv_product_image);
            // When BaseActivity.isHidePicture is set, the image view is removed from the layout
            // and gets no load and no click handler.
            if (BaseActivity.isHidePicture) {
                imageView.setVisibility(View.GONE);
            } else {
                final String imgUrl = item.get(PARAM_ProductImg).toString();
                imageLoader.loadDrawableByPicasso(imageView, imgUrl, R.drawable.no_photo);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Opens the full image through the static BaseActivity.baseAct rather than
                        // the hosting activity.
                        BaseActivity.baseAct.showProductImage(imgUrl);
                    }
                });
            }

            TextView textView = (TextView) rowView.findViewById(R.id.tv_product_name);
            textView.setText(ProductUtils.getProductNameWithSpecificationProperty(item));

            TextView priceView = (TextView) rowView.findViewById(R.id.tv_price);
            // Renders as price, slash, unit name, with the price formatted to
            // BaseActivity.MoneyDecimalDigits places. A missing MaxPFPrice or MaxProductUnitName
            // throws on toString, and UnitList must be a JSONArray or null for the cast.
            priceView.setText(String.format(Locale.CHINA, "%s/%s", StringUtil.parseMoneyView(item.get("MaxPFPrice").toString(), BaseActivity.MoneyDecimalDigits), formatUnitName(item.get("MaxProductUnitName").toString(), (JSONArray) item.get("UnitList"))));
            rowView.findViewById(R.id.view_bottom_line).setVisibility(View.GONE);

            // The check icon reflects membership by ProductId, so a different map with the same id
            // still counts as selected.
            int i = locateProductInSelectedList(item.get(PARAM_ProductId).toString());
            if (i != -1) {
                ((ImageView) rowView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_check);
            } else {
                ((ImageView) rowView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_uncheck);
            }

            rowView.findViewById(R.id.rl_product).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // Looked up again at tap time, because selectedList may have changed since
                    // this row was bound.
                    int i = locateProductInSelectedList(item.get(PARAM_ProductId).toString());
                    if (i == -1) {
                        // The cap of 8 only blocks adding. A selected row can still be cleared
                        // when the list is full, and a refused add shows a long toast without
                        // notifying the activity.
                        if (selectedList.size() >= 8) {
                            AndroidUtil.showToastMessage(activity, "\u4ec5\u652f\u6301\u5173\u80548\u79cd\u5546\u54c1", Toast.LENGTH_LONG);
                            return;
                        }
                        // The row's own map instance is stored, not a copy.
                        selectedList.add(item);
                        ((ImageView) rowView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_check);
                    } else {
                        selectedList.remove(i);
                        ((ImageView) rowView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_uncheck);
                    }
                    // Called after every successful toggle with the new size, for example 3 after
                    // adding to a list of 2.
                    activity.notifyBottomButton(selectedList.size());
                }
            });
        }
        return rowView;
    }

    /**
     * Linear search that compares each selected map's ProductId to the string with Object.equals.
     * A stored id that is not a String therefore never matches. Returns the first matching index,
     * or -1.
     */
    public int locateProductInSelectedList(String productId) {
        if (selectedList != null) {
            for (int i = 0; i < selectedList.size(); i++) {
                if (selectedList.get(i).get(PARAM_ProductId).equals(productId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private String formatUnitName(String unitName, JSONArray UnitList) {
        return unitName;
    }
}
