/*
 * Lists up to four related products of a product. It has two modes: editing the list, or viewing
 * it and jumping to one product's detail. initData picks the source: in edit mode with a
 * "ProductId" extra, and always in detail mode, it sends a server query whose reply reaches
 * handle. Otherwise it takes the "ProductList" extra. refreshRelativeList rebuilds every row from
 * productList and switches between the list, the empty view and the picker entry. In edit mode,
 * the picker's result replaces the list, a confirmed long press removes a row, and finish always
 * hands the list back. In detail mode, tapping a row opens that product's detail.
 */
package com.obbedor.wise.seller.order.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.RelativeProductEntity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProductRelativeActivity extends BaseActivity {
    private LinearLayout selectProductLayout, relativeListLayout;
    private RelativeLayout noRelativeLayout;
    private TextView selectHintText;
    // 0: edit the related products, 1: show the related products of a product
    private int launchType;
    /**
     * The current related products, in display order. Replaced by the picker result or the extra,
     * or filled from the server reply. In edit mode finish returns it.
     */
    private ArrayList<RelativeProductEntity> productList = new ArrayList<RelativeProductEntity>();
    private AsyncImageLoader imageLoader = new AsyncImageLoader(this,isHidePicture);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_product_relative);

        // This must run before initViews: the title and picker entry read launchType, and the
        // first refresh reads productList.
        initData();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is selectProduct's picker, and result 1 carries its whole selection. The
        // selection replaces the current list rather than being merged into it.
        if (requestCode == 1 && resultCode == 1){
            productList = (ArrayList<RelativeProductEntity>) data.getSerializableExtra("ProductList");
            refreshRelativeList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews(){
        initTitleBar();
        // This must come before initRelativeList, whose refresh writes to selectHintText and
        // selectProductLayout.
        initSelectProductView();
        initRelativeList();
    }

    private void initSelectProductView() {
        selectHintText = (TextView) findViewById(R.id.tv_select_product);
        selectProductLayout = (LinearLayout) findViewById(R.id.ll_select_product);
        if(launchType == 1){
            selectProductLayout.setVisibility(View.GONE);
        }
    }

    private void initRelativeList() {
        noRelativeLayout = (RelativeLayout) findViewById(R.id.rl_no_relative);
        relativeListLayout = (LinearLayout) findViewById(R.id.ll_relative_list);
        refreshRelativeList();
    }

    private void initData() {
        launchType = getIntent().getIntExtra("LaunchType", 0);
        // Detail mode queries the server even without a "ProductId" extra. The list is emptied
        // first because parseRelateProducts appends to it.
        if ((launchType == 0 && getIntent().hasExtra("ProductId")) || launchType == 1) {
            productList = new ArrayList<>();
            SaleAndStorageBusiness mBusiness = new SaleAndStorageBusiness(this);
            mBusiness.queryCommodityRelate(getIntent().getStringExtra("ProductId"));
        } else {
            // Edit mode without an id shows the caller's list as given. This is the path taken by
            // the Activity overload of launchActivityForEdit.
            productList = (ArrayList<RelativeProductEntity>) getIntent().getSerializableExtra("ProductList");
        }
    }

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        if (launchType == 1) {
            titleBar.setTitle("关联商品");
        } else {
            titleBar.setTitle("选择关联商品");
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("ProductList", productList);
        // Result code 1 and the "ProductList" key are the same pair this screen expects from its
        // own picker.
        setResult(1, intent);
    }

    @Override
    public void finish() {
        // This runs on every close in edit mode, including back, so the caller always receives the
        // current list. Detail mode keeps any code set earlier, such as 99.
        if (launchType == 0) {
            returnResult();
        }
        super.finish();
    }

    private void refreshRelativeList() {
        // Every call rebuilds all rows from scratch. This keeps the position captured by each
        // row's listener equal to its index after a removal.
        relativeListLayout.removeAllViews();
        for (int i = 0; i < productList.size(); i++) {
            final RelativeProductEntity product = productList.get(i);
            final int position = i;
            View view = getLayoutInflater().inflate(R.layout.view_order_product_relative_item, null);
            ((TextView) view.findViewById(R.id.tv_product_name)).setText(ProductUtils.getProductNameWithSpecificationProperty(product.getProductName()
                    , product.getProductForm(), product.getPropertyList()));
            ((TextView) view.findViewById(R.id.tv_price)).setText(String.format(Locale.CHINA, "%s/%s", StringUtil.parseMoneyView(product.getMaxPFPrice(), MoneyDecimalDigits)
                    , product.getProductUnitName()));
            imageLoader.loadDrawableByPicasso((ImageView) view.findViewById(R.id.iv_product_image), product.getProductImageUrl(),
                    R.drawable.no_photo);
            view.findViewById(R.id.iv_product_image).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    BaseActivity.baseAct.showProductImage(product.getProductImageUrl());
                }
            });

            // A stopped product (state 0) gets only the stopped badge, even when it is also off
            // the shelf. A row that is neither keeps the badge's layout default.
            if(product.getProductState() == 0){
                view.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
                ((ImageView)view.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.stopped);
            } else if(!product.isShelf()){
                view.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
                ((ImageView)view.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.not_shelf);
            }

            // Removal by long press exists only in edit mode. It always asks for confirmation
            // first.
            if (launchType == 0) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirm("是否取消关联", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                // The index is valid because the list is rebuilt after each
                                // removal, which re-captures every position.
                                productList.remove(position);
                                refreshRelativeList();
                            }
                        });
                        return false;
                    }
                });
            }
            if (launchType == 1) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        OrderCommodityInfoActivity.startActivityForDetail(OrderProductRelativeActivity.this,product.getProductId());
                        // In detail mode finish does not call returnResult, so 99 is the code the
                        // caller receives.
                        setResult(99);
                        finish();
                    }
                });
            }
            relativeListLayout.addView(view);
        }

        // The list holds at most four. For example, one product gives a hint with 4 − 1 = 3
        // remaining. A size above four matches no branch and leaves the two layouts as they were.
        if (productList.size() == 0) {
            relativeListLayout.setVisibility(View.GONE);
            noRelativeLayout.setVisibility(View.VISIBLE);
            selectHintText.setText("选择关联的商品");
        } else if (productList.size() > 0 && productList.size() < 4) {
            relativeListLayout.setVisibility(View.VISIBLE);
            noRelativeLayout.setVisibility(View.GONE);
            selectHintText.setText(String.format(Locale.CHINA, "还可以选择%d个商品", 4 - productList.size()));
        } else if (productList.size() == 4) {
            relativeListLayout.setVisibility(View.VISIBLE);
            noRelativeLayout.setVisibility(View.GONE);
        }
        // The picker entry shows only in edit mode below the cap. For example, four selected hides
        // it, and so does detail mode with none.
        if (launchType != 1 && productList.size() != 4) {
            selectProductLayout.setVisibility(View.VISIBLE);
        } else {
            selectProductLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the current selection and the product id to the picker under request code 1, which
     * onActivityResult matches.
     */
    public void selectProduct(View view) {
        Intent intent = new Intent(this, OrderProductSelectProductActivity.class);
        intent.putExtra("ProductList", productList);
        intent.putExtra("ProductId",getIntent().getStringExtra("ProductId"));
        startActivityForResult(intent, 1);
    }

    /**
     * This overload never passes a product id, so initData always uses the given list.
     */
    public static void launchActivityForEdit(Activity activity, int requestCode, ArrayList<RelativeProductEntity> products) {
        Intent intent = new Intent(activity, OrderProductRelativeActivity.class);
        intent.putExtra("LaunchType", 0);
        intent.putExtra("ProductList", products);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A non-empty productId makes the screen load its list from the server and ignore products.
     * The list is sent only when the id is empty.
     */
    public static void launchActivityForEdit(Fragment fragment, int requestCode, ArrayList<RelativeProductEntity> products, String productId) {
        Intent intent = new Intent(fragment.getActivity(), OrderProductRelativeActivity.class);
        intent.putExtra("LaunchType", 0);
        if (StringUtil.isStringNotEmpty(productId)) {
            intent.putExtra("ProductId", productId);
        } else {
            intent.putExtra("ProductList", products);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Detail mode: the list always comes from the server query, and the picker entry and removal
     * are unavailable.
     */
    public static void launchActivityForDetail(Fragment fragment, String productId, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), OrderProductRelativeActivity.class);
        intent.putExtra("LaunchType", 1);
        intent.putExtra("ProductId", productId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void handle(Object obj, MessageType type) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData data = (BusinessData) obj;
                if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // Only the related-products query is handled; other successful replies are
                    // ignored. A failed reply of any kind shows the server's message in a dialog.
                    if ("ACT_QUERY_COMMODITY_RELATE".equals(data.getActionName())){
                        parseRelateProducts(data.getData().getJSONObject("Data").getJSONArray("RelateProductList"));
                        refreshRelativeList();
                    }
                } else {
                    sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array element becomes one entity, which reads its fields from the JSON in setData.
     * Entries are appended, so the caller relies on initData having emptied the list. A malformed
     * element throws, leaving the entries added so far.
     */
    private void parseRelateProducts(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject data = jsonArray.getJSONObject(i);
            RelativeProductEntity relativeProduct = new RelativeProductEntity();
            relativeProduct.setData(data);
            productList.add(relativeProduct);
        }
        refreshRelativeList();
    }
}
