/*
 * Renders the product rows of ProductLabelMainActivity and, while that activity is in remove
 * state, lets the user tick rows for removal. getView builds each row from the item map plus
 * shared static flags. Permission checks decide which prices appear, and product type 51 switches
 * the second price from cost to wholesale. The hide-picture and serial-number settings choose
 * between an image with a badge and a badge in the status slot. A non-empty
 * MerchandiseListActivity.SearchKey reveals code, barcode and remark lines. Ticked rows are kept
 * as ProductId strings in the activity's own set, which the click handler edits directly.
 */
package com.obbedor.wise.seller.order.marketing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.basedata.MerchandiseListActivity;
import com.obbedor.wise.seller.order.R;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductLabelMainAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Keys for reading fields from each product map. getView uses the name, form, property list,
     * prices, SNManage, ProductState, IsShelf, code, barcode, remark, image and id keys.
     */
    public static String PARAM_CurCount = "CurCount";
    public static String PARAM_ProductId = "ProductId";
    public static String PARAM_ProductState = "ProductState";
    public static String PARAM_ProductCode = "ProductCode";
    public static String PARAM_ProductName = "ProductName";
    public static String PARAM_ProductUnit = "ProductUnit";
    public static String PARAM_ProductUnitName = "ProductUnitName";
    public static String PARAM_CurStoreCount = "CurStoreCount";
    public static String PARAM_CurCountMobile = "CurCountMobile";
    public static String PARAM_ProductCostPrice = "ProductCostPrice";
    public static String PARAM_ProductSalePrice = "ProductSalePrice";
    public static String PARAM_StoreWarnning = "StoreWarnning";
    public static String PARAM_ProductForm = "ProductForm";
    public static String PARAM_ProductAttribute = "ProductAttibute";
    public static String PARAM_ClassName = "ClassName";
    public static String PARAM_StrPropertyValue = "StrPropertyValue";
    public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
    public static String PARAM_InitStockCount = "InitStockCount";
    public static String PARAM_InitStockAmt = "InitStockAmt";
    public static String PARAM_LowStockCount = "LowStockCount";
    public static String PARAM_HighStockCount = "HighStockCount";
    public static String PARAM_PropertyList = "PropertyList";
    public static String PARAM_PropertyList1 = "Property1";
    public static String PARAM_BarCode = "BarCode";
    public static String PARAM_ProductRemark = "ProductRemark";
    public static String PARAM_ProductImg = "ProductImg";
    public static String PARAM_SNManage = "SNManage";
    public static String PARAM_IsSys = "IsSys";
    public static String PARAM_Ext1 = "Ext1";
    public static String PARAM_PFPrice = "PFPrice";
    public static String PARAM_IsShelf = "IsShelf";
    public static String PARAM_ProductLabel = "ProductLabel";

    /**
     * Supplies colour resources, the remove-state flag and the removal set. The constructor
     * accepts only this activity type, so no cast is needed.
     */
    ProductLabelMainActivity labelActivity = null;
    AsyncImageLoader imageLoader = null;


    public ProductLabelMainAdapter(ProductLabelMainActivity ctx, List<Map<String, Object>> list) {
        super(ctx, 0, list);
        this.labelActivity = ctx;
        imageLoader = new AsyncImageLoader(ctx, BaseActivity.isHidePicture);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared outside the try so it can still be returned after a failure; if inflation
        // itself throws, the method returns null.
        View itemView = null;
        TextView buyPriceView = null;
        try {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            itemView = inflater.inflate(R.layout.item_product_label_main, null);

            final Map<String, Object> item = (Map) getItem(position);

            TextView productNameView = itemView.findViewById(R.id.product_name);

            productNameView.setText(item.get(ProductLabelMainAdapter.PARAM_ProductName).toString());
            // The shown name joins the name, specification form and property list through
            // ProductUtils, replacing the plain name written on the previous line.
            productNameView.setText(ProductUtils.getProductNameWithSpecificationProperty(BusiUtil.getValueFromMap(item, PARAM_ProductName), BusiUtil.getValueFromMap(item, PARAM_ProductForm), BusiUtil.getValueFromMap(item, PARAM_PropertyList)));
            ProductUtils.getProductNameWithSpecificationProperty(BusiUtil.getValueFromMap(item, PARAM_ProductName), BusiUtil.getValueFromMap(item, PARAM_ProductForm), BusiUtil.getValueFromMap(item, PARAM_PropertyList));
            // The retail price label and value appear only with Perm_LSPrice. The value is
            // ProductSalePrice formatted to BaseActivity.MoneyDecimalDigits places.
            TextView referPriceLabelView = itemView.findViewById(R.id.refer_price_label);
            TextView referPriceView = itemView.findViewById(R.id.refer_price);
            // 查看零售价权限
            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                referPriceLabelView.setVisibility(View.VISIBLE);
                referPriceView.setVisibility(View.VISIBLE);
                referPriceView.setText(StringUtil.parseMoneySplitView(item.get(PARAM_ProductSalePrice) + "", BaseActivity.MoneyDecimalDigits));
            } else {
                referPriceLabelView.setVisibility(View.GONE);
                referPriceView.setVisibility(View.GONE);
            }

            // Product type 51 shows PFPrice under a wholesale caption and needs Perm_PFPrice. Any
            // other type shows ProductCostPrice with the layout's own caption and needs
            // Perm_JHPrice. Without the matching permission the whole buy_price_ll row is hidden.
            if (BusiUtil.getProductType() == 51) {
                buyPriceView = itemView.findViewById(R.id.buy_price);
                // 查看批发价权限
                if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                    itemView.findViewById(R.id.buy_price_ll).setVisibility(View.VISIBLE);
                    TextView tvBuy = itemView.findViewById(R.id.tv_buy_price_label);
                    tvBuy.setText("批发价：");
                    buyPriceView.setText(StringUtil.parseMoneySplitView(item.get(PARAM_PFPrice) + "", BaseActivity.MoneyDecimalDigits));
                } else {
                    itemView.findViewById(R.id.buy_price_ll).setVisibility(View.GONE);
                }
            } else {
                // 查看进货价权限
                buyPriceView = itemView.findViewById(R.id.buy_price);
                if (BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
                    itemView.findViewById(R.id.buy_price_ll).setVisibility(View.VISIBLE);
                    buyPriceView.setText(StringUtil.parseMoneySplitView(item.get(PARAM_ProductCostPrice) + "", BaseActivity.MoneyDecimalDigits));
                } else {
                    itemView.findViewById(R.id.buy_price_ll).setVisibility(View.GONE);
                }
            }
            ImageView disableImageView = itemView.findViewById(R.id.disable_img);
            // A non-zero value marks a product managed by serial number. It feeds two badges:
            // sn_icon beside the image when pictures show, and the status slot when pictures are
            // hidden.
            int snManage = StringUtil.StringToInt(item.get(PARAM_SNManage).toString());

            // When pictures are hidden, neither the image nor sn_icon is set up here.
            if (BaseActivity.isHidePicture) {
                itemView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
                ImageView productImageView = itemView.findViewById(R.id.product_image);
                final String imageUrl = item.get(ProductLabelMainAdapter.PARAM_ProductImg).toString();
                // The tap listener is attached even for an empty URL; only the image load is
                // skipped in that case.
                productImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        BaseActivity.baseAct.showProductImage(imageUrl);
                    }
                });
                if (StringUtil.isStringNotEmpty(imageUrl)) {
                    imageLoader.loadDrawableByPicasso(productImageView, imageUrl, R.drawable.no_photo);
                }

                // 开启序列号标识
                ImageView snIconView = itemView.findViewById(R.id.sn_icon);
                // The badge needs both the global serial-number switch and a non-zero SNManage on
                // the product.
                if (BaseActivity.isOpenSn && (snManage != 0)) {
                    snIconView.setVisibility(View.VISIBLE);
                } else {
                    snIconView.setVisibility(View.GONE);
                }
            }


            //商品状态 0：停用
            int productState = Integer.parseInt(item.get(ProductLabelMainAdapter.PARAM_ProductState) + "");

            // productState comes from Integer.parseInt on the ProductState value. A non-numeric
            // value throws NumberFormatException, which the outer catch absorbs, so the row comes
            // back with name, prices and image already set but nothing below.
            TextView productNoView = itemView.findViewById(R.id.product_no);
            TextView barCodeView = itemView.findViewById(R.id.bar_code);
            TextView remarkView = itemView.findViewById(R.id.remark);
            TextView productNoLabelView = itemView.findViewById(R.id.product_no_label);
            TextView barCodeLabelView = itemView.findViewById(R.id.bar_code_label);
            TextView remarkLabelView = itemView.findViewById(R.id.remark_label);

            // A stopped product (state 0) shows the disabled icon and greys every text with
            // text_color_eight. The off-shelf and serial-number badges are never checked for it.
            if (productState == 0) {//停用
                disableImageView.setImageResource(R.drawable.disabled_icon);
                disableImageView.setVisibility(View.VISIBLE);
                referPriceLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                referPriceView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                productNameView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                productNoView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                barCodeView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                remarkView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                productNoLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                barCodeLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
                remarkLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_eight));
            } else {//启用
                // An enabled product starts with an invisible status slot, which the checks below
                // may then fill.
                disableImageView.setVisibility(View.INVISIBLE);

                productNameView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_two));

                referPriceLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_three));
                referPriceView.setTextColor(labelActivity.getResources().getColor(R.color.green));
                productNoView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_three));
                barCodeView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_three));
                remarkView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_three));
                productNoLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_three));
                barCodeLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_three));
                remarkLabelView.setTextColor(labelActivity.getResources().getColor(R.color.text_color_three));

                // With pictures hidden, the status slot doubles as the serial-number badge, since
                // sn_icon was not set up.
                if (BaseActivity.isHidePicture && (BaseActivity.isOpenSn && (snManage != 0))) {
                    disableImageView.setVisibility(View.VISIBLE);
                    disableImageView.setImageResource(R.drawable.product_sn_icon);
                } else {
                    disableImageView.setVisibility(View.INVISIBLE);
                }

                // This runs after the badge check, so for type 51 the off-shelf mark wins. For
                // example, pictures hidden, serial numbers on, SNManage 1 and IsShelf "0" end with
                // bg_not_shelf visible. An empty IsShelf also counts as off shelf.
                String isShelf = item.get(PARAM_IsShelf).toString();
                if ((!StringUtil.isStringNotEmpty(isShelf) || !isShelf.equals("1")) && BusiUtil.getProductType() == 51) {
                    disableImageView.setVisibility(View.VISIBLE);
                    disableImageView.setImageResource(R.drawable.bg_not_shelf);
                }
            }

            //是否有搜索关键字
            if (StringUtil.isStringNotEmpty(MerchandiseListActivity.SearchKey)) {
                // This reads another screen's static search key, so these three lines show
                // whenever that key is non-empty. Each value passes through
                // StringUtil.replaceNullStr before display.
                itemView.findViewById(R.id.product_no_ll).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.bar_code_ll).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);

                productNoView.setText(StringUtil.replaceNullStr(item.get(ProductLabelMainAdapter.PARAM_ProductCode).toString()));
                barCodeView.setText(StringUtil.replaceNullStr(item.get(ProductLabelMainAdapter.PARAM_BarCode).toString()));
                remarkView.setText(StringUtil.replaceNullStr(item.get(ProductLabelMainAdapter.PARAM_ProductRemark).toString()));

            } else {
                itemView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
                itemView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
                itemView.findViewById(R.id.remark_ll).setVisibility(View.GONE);
            }

            final ImageView selectStateView = itemView.findViewById(R.id.iv_select_state);
            final String productId = item.get(ProductLabelMainAdapter.PARAM_ProductId).toString();
            // The set is fetched once per bind and captured by the click handler, so taps edit the
            // activity's set itself. On the next bind the icon is recomputed from contains, which
            // keeps ticks across scrolling.
            final Set<String> selectedRemoveSet = this.labelActivity.getSelectedToRemoveProductSet();
            // The check icon is shown only in remove state.
            if (this.labelActivity.isRemoveState()) {
                selectStateView.setVisibility(View.VISIBLE);
                if (selectedRemoveSet.contains(productId)) {
                    selectStateView.setImageResource(R.drawable.class_check);
                } else {
                    selectStateView.setImageResource(R.drawable.class_uncheck);
                }
            } else {
                selectStateView.setVisibility(View.GONE);
            }

            itemView.findViewById(R.id.rl_main).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // Taps outside remove state do nothing. In remove state a tap flips
                    // membership: a set holding "7", tapped on the row with ProductId "7", becomes
                    // empty and shows the unchecked icon.
                    if (labelActivity.isRemoveState()) {
                        if (selectedRemoveSet.contains(productId)) {
                            selectedRemoveSet.remove(productId);
                            selectStateView.setImageResource(R.drawable.class_uncheck);
                        } else {
                            selectedRemoveSet.add(productId);
                            selectStateView.setImageResource(R.drawable.class_check);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Failures are only printed; the caller still gets whatever row was built.
            e.printStackTrace();
        }

        return itemView;
    }
}
