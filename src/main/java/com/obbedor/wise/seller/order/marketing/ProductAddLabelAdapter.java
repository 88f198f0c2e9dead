/*
 * Binds product maps to selectable rows for adding products to a label. Each row shows the image,
 * the name with its specification and properties, the sale price, PFPrice, an off-shelf marker and
 * a check icon. Selection lives in the selectedProducts list that the caller passes in, and this
 * adapter edits it in place. A row counts as selected when some map in that list has the same
 * ProductId. Each tap toggles membership through locateProductInSelectedList, then reports the new
 * count to ProductAddLabelActivity.notifyBottomButton.
 */
package com.obbedor.wise.seller.order.marketing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapter;
import com.obbedor.wise.seller.order.R;

import java.util.List;
import java.util.Map;

public class ProductAddLabelAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>> {
	public static String PARAM_RealCount = "";
    /**
     * Keys for reading fields out of each product map; getView reads ProductId, ProductImg and
     * ProductSalePrice through these, while PFPrice and IsShelf are read by literal string.
     */
    public static String PARAM_ProductId = "ProductId"; //          商品id
    public static String PARAM_ProductCode = "ProductCode"; //    商品编码
    public static String PARAM_ProductName = "ProductName"; //    商品名称
    public static String PARAM_ProductUnit = "ProductUnit"; //    商品单位
    public static String PARAM_ProductUnitName = "ProductUnitName"; //    商品单位名称
    public static String PARAM_CurStoreCount = "CurStoreCount"; //    商品当前库存数量
    public static String PARAM_ProductCostPrice = "ProductCostPrice"; //    商品成本价
    public static String PARAM_ProductSalePrice = "ProductSalePrice"; //    商品售价
    public static String PARAM_StoreWarnning = "StoreWarnning"; //    库存预警
    public static String PARAM_ProductForm = "ProductForm"; //    规格
    public static String PARAM_ClassName = "ClassName"; //    分类名称
    public static String PARAM_StrPropertyValue = "StrPropertyValue"; //    属性值
    public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr"; //  当前平均成本
    public static String PARAM_InitStockCount = "InitStockCount"; //  期初数量
    public static String PARAM_InitStockAmt = "InitStockAmt"; //  期初金额
    public static String PARAM_IsDecimal = "IsDecimal"; //  是否支持小数
    public static String PARAM_LowSalePrice="LowSalePrice";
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
     * Set from the constructor's context by cast; it receives the selection count after every
     * toggle.
     */
    ProductAddLabelActivity labelActivity = null;
    

    public ImageView arrow_icon = null;
    public View rowView = null;
    private boolean multiSelect = false;
    private AsyncImageLoader imageLoader = null;
    /**
     * Shared with the caller: the adds and removes made here are what the activity sees as the
     * chosen products. It must be non-null before any row is tapped, because the click handler
     * calls add, remove and size on it.
     */
    private final List<Map<String, Object>> selectedProducts;



    /**
     * Casting ctx throws ClassCastException unless it is a ProductAddLabelActivity. The image
     * loader is built with the hide-picture flag as it stands at construction.
     */
    public ProductAddLabelAdapter(Activity ctx, List<Map<String, Object>> list, boolean multiSelect,List<Map<String, Object>> selectedProducts) {
        super(ctx, 0, list);
        this.labelActivity = (ProductAddLabelActivity)ctx;
        this.multiSelect = multiSelect;
        this.selectedProducts = selectedProducts;
        imageLoader = new AsyncImageLoader(ctx, BaseActivity.isHidePicture);

    }



	public static String getPARAM_RealCount(){
		return PARAM_RealCount;
	}


    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        // A fresh row is inflated on every call and convertView is not used, so each listener
        // below closes over this row's own item and views.
        View itemView = inflater.inflate(R.layout.item_product_add_label, null);

        final Map<String, Object> item = (Map) getItem(position);
        // The check icon is always visible on this screen; only its image changes.
        itemView.findViewById(R.id.iv_select_state).setVisibility(View.VISIBLE);

        ImageView productImage = itemView.findViewById(R.id.iv_product_image);
        // When pictures are hidden, the image leaves the layout and gets no listener. Otherwise
        // ProductImg must be present, since toString on a missing value throws
        // NullPointerException.
        if(BaseActivity.isHidePicture) {
            productImage.setVisibility(View.GONE);
        } else {
            final String imageUrl = item.get(ProductAddLabelAdapter.PARAM_ProductImg).toString();
            imageLoader.loadDrawableByPicasso(productImage, imageUrl, R.drawable.no_photo);
            productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    BaseActivity.baseAct.showProductImage(imageUrl);
                }
            });
        }

        final String productId = item.get(ProductAddLabelAdapter.PARAM_ProductId).toString();

        TextView productName = itemView.findViewById(R.id.tv_product_name);
        productName.setText(ProductUtils.getProductNameWithSpecificationProperty(item));

        TextView tv_price1 = itemView.findViewById(R.id.tv_price_1);
        tv_price1.setText(StringUtil.parseMoneyView(BusiUtil.getValueFromMap(item,ProductAddLabelAdapter.PARAM_ProductSalePrice),BaseActivity.MoneyDecimalDigits));
        TextView tv_price2 = itemView.findViewById(R.id.tv_price_2);
        tv_price2.setText(StringUtil.parseMoneyView(BusiUtil.getValueFromMap(item,"PFPrice"),BaseActivity.MoneyDecimalDigits));

        View disableIMG = itemView.findViewById(R.id.disable_img);

        // Any IsShelf value other than "1" shows the disabled overlay. Nothing here hides it
        // again, because each row starts from a newly inflated layout.
        if(!BusiUtil.getValueFromMap(item,"IsShelf").equals("1")) {
            disableIMG.setVisibility(View.VISIBLE);
        }

        itemView.findViewById(R.id.view_bottom_line).setVisibility(View.GONE);

        // The starting icon reflects whether this ProductId is already in the shared list, so a
        // row scrolled back into view keeps its state.
        if(locateProductInSelectedList(item.get(ProductAddLabelAdapter.PARAM_ProductId).toString()) != -1) {
            ((ImageView)itemView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_check);
        } else {
            ((ImageView)itemView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_uncheck);
        }

        itemView.findViewById(R.id.rl_product).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                int index = locateProductInSelectedList(item.get(ProductAddLabelAdapter.PARAM_ProductId).toString());
                // For example, with two products selected, tapping an unselected row appends its
                // map and reports 3. Tapping it again removes the entry at the found index and
                // reports 2.
                if(index == -1) {
                    selectedProducts.add(item);
                    ((ImageView)itemView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_check);
                } else {
                    selectedProducts.remove(index);
                    ((ImageView)itemView.findViewById(R.id.iv_select_state)).setImageResource(R.drawable.class_uncheck);
                }
                labelActivity.notifyBottomButton(selectedProducts.size());
            }
        });

        return itemView;
    }

    /**
     * Linear scan that returns the index of the first selected map whose ProductId equals
     * productId. It returns -1 when the list is null or holds no match. equals is called on the
     * stored value, so an Integer 5 would not match "5".
     */
    public int locateProductInSelectedList(String productId) {
        if (selectedProducts != null) {
            for (int i = 0; i < selectedProducts.size(); i++) {
                if (selectedProducts.get(i).get(PARAM_ProductId).equals(productId)) {
                    return i;
                }
            }
        }

        return -1;
    }

}
