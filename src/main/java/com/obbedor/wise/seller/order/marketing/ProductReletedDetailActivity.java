/*
 * Lists the products related to one product (the ProductId extra) and lets the user add or remove
 * relations. onCreate sends queryCommodityRelate, and replies arrive asynchronously in handle,
 * chosen by action name: a query reply rebuilds the list and rows, while clear and add replies
 * trigger a fresh query. New picks come from OrderProductSelectProductActivity through
 * onActivityResult and are sent as comma-joined ids to addProductRelation. A long press on a row
 * asks for confirmation and clears that relation, and the title bar's right button opens
 * ProductPreviewActivity for the same product.
 */
package com.obbedor.wise.seller.order.marketing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.OrderProductSelectProductActivity;
import com.obbedor.wise.seller.order.product.entity.RelativeProductEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductReletedDetailActivity extends BaseActivity {
    /**
     * Rebuilt from each query reply; it drives the rows and is passed to the selector so existing
     * picks are known.
     */
    private ArrayList<RelativeProductEntity> relativeProducts = new ArrayList<>();

    private SaleAndStorageBusiness saleAndStorageBusiness;

    private LinearLayout llRelativeList;
    private Button selectButton;

    private AsyncImageLoader imageLoader = new AsyncImageLoader(this, isHidePicture);
    private String productId = "";
    /**
     * Filled alongside relativeProducts with the id of each related product.
     */
    private Set<String> productIds = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        setContentView(R.layout.product_releted_detail_list);

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        productId = getIntent().getStringExtra("ProductId");
        // The reply comes back through handle as ACT_QUERY_COMMODITY_RELATE.
        saleAndStorageBusiness.queryCommodityRelate(productId);

        llRelativeList = (LinearLayout) findViewById(R.id.ll_relative_list);

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);

        selectButton = (Button) findViewById(R.id.btn_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductReletedDetailActivity.this, OrderProductSelectProductActivity.class);
                intent.putExtra("ProductList", relativeProducts);
                intent.putExtra("ProductId", productId);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(intent, 1);
            }
        });

        titleBarView.setTitle("关联商品明细");
        titleBarView.setBtnRightFirst(R.drawable.review, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("ProductId",productId);
                intent.setClass(ProductReletedDetailActivity.this,ProductPreviewActivity.class);
                ProductReletedDetailActivity.this.startActivity(intent);
            }
        }, "预览");
    }

    @Override
    public void handle(Object msgObj, MessageType type) {
        try {
            if (msgObj instanceof BusinessData) {
                BusinessData bd = (BusinessData) msgObj;
                if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if (bd.getActionName().equals("ACT_QUERY_COMMODITY_RELATE")) {
                        JSONObject data = bd.getData().getJSONObject("Data");
                        loadRelateProducts(data.getJSONArray("RelateProductList"));
                        refreshProductViews();
                    } else if (bd.getActionName().equals("ACT_ClearProductRelation")) {
                        AndroidUtil.showToastMessage(this, "取消关联商品成功", Toast.LENGTH_SHORT);
                        // Re-query so the removed row disappears.
                        saleAndStorageBusiness.queryCommodityRelate(productId);
                    }else if("ACT_AddProductRelation".equals(bd.getActionName())){
                        saleAndStorageBusiness.queryCommodityRelate(productId);
                        BaseListActivity.isRunReloadOnce = true;
                    }
                }
            }
        } catch (Exception e) {
            AndroidUtil.showToastMessage(this, "数据解析失败", Toast.LENGTH_SHORT);
        }
    }

    private void loadRelateProducts(JSONArray data) throws JSONException {
        // Both collections are cleared first so each reply replaces the list rather than appending
        // to it.
        productIds.clear();
        relativeProducts.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            RelativeProductEntity relativeProductEntity = new RelativeProductEntity();
            relativeProductEntity.setData(item);
            productIds.add(relativeProductEntity.getProductId());
            relativeProducts.add(relativeProductEntity);
        }
        // The label counts free slots out of 8: with 3 related products it reads "还可选择5种商品"; with
        // none it shows the plain selection label.
        if (data.length() > 0) {
            selectButton.setText("还可选择"+(8-data.length())+"种商品");
        } else {
            selectButton.setText("选择关联商品");
        }

        refreshProductViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1 with result code 1 is handled; a back press returns RESULT_CANCELED (0)
        // and is ignored.
        if (requestCode == 1 && resultCode == 1) {
            ArrayList<RelativeProductEntity> mylist = (ArrayList<RelativeProductEntity>) data.getSerializableExtra("ProductList");
            // Ids are joined with a leading comma and the first character is dropped: A and B give
            // ",A,B" and then "A,B"; an empty list leaves "" and addProductRelation is still
            // called.
            String itemCodes = "";
            for (RelativeProductEntity product : mylist) {
                itemCodes += "," + product.getProductId();
            }
            if(!itemCodes.isEmpty()) {
                itemCodes = itemCodes.substring(1, itemCodes.length());
            }
            saleAndStorageBusiness.addProductRelation(productId, itemCodes);
        }
    }

    private void refreshProductViews() {
        llRelativeList.removeAllViews();
        // The select button is hidden at 8 or more rows, matching the 8 in the label.
        if (relativeProducts.size() >= 8) {
            selectButton.setVisibility(View.GONE);
        }else{
            selectButton.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < relativeProducts.size(); i++) {
            final RelativeProductEntity entity = relativeProducts.get(i);
            // Rows are inflated fresh on every refresh, after removeAllViews above dropped the old
            // ones.
            View view = getLayoutInflater().inflate(R.layout.view_order_product_relative_item, null);
            ((TextView) view.findViewById(R.id.tv_product_name)).setText(ProductUtils.getProductNameWithSpecificationProperty(entity.getProductName(), entity.getProductForm(),
                    entity.getPropertyList()));
            ((TextView) view.findViewById(R.id.tv_price)).setText(String.format(Locale.CHINA, "%s/%s", StringUtil.parseMoneyView(entity.getMaxPFPrice(), MoneyDecimalDigits),
                    entity.getProductUnitName()));
            imageLoader.loadDrawableByPicasso((ImageView) view.findViewById(R.id.iv_product_image), entity.getProductImageUrl(), R.drawable.no_photo);

            ((ImageView) view.findViewById(R.id.iv_product_image)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseAct.showProductImage(entity.getProductImageUrl());
                }
            });
            // State 0 shows the stopped badge; otherwise the not-shelved badge appears only when
            // isShelf is false, and a shelved product keeps the badge's layout default.
            if (entity.getProductState() == 0) {
                view.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.stopped);
            } else {
                if (!entity.isShelf()) {
                    view.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.not_shelf);
                }
            }

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Confirming clears the relation by reletedId; the ACT_ClearProductRelation
                    // reply then re-queries the list. Returning false leaves the long click
                    // unconsumed.
                    confirm("确认取消关联吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saleAndStorageBusiness.clearProductRelation(entity.getReletedId());
                        }
                    });
                    return false;
                }
            });

            llRelativeList.addView(view);
        }

        // The empty-state view is shown only when no related products remain.
        if (relativeProducts.size() <= 0) {
            findViewById(R.id.no_data).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_data).setVisibility(View.GONE);
        }
    }
}
