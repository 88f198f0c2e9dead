/*
 * Shows the product lines of an online sale order, which arrive as a JSON string extra, and lets
 * the user review them, attach serial numbers, open package contents and hand the list back.
 * initData reads the intent, fills the totals and the ProductAdapter, and in multi-warehouse mode
 * 2 asks SaleOrderBusiness which warehouses the user may use. Replies arrive in handle, which
 * either clears warehouses the user may not use or, for stock replies, flags short lines through
 * checkStockEnough. productArray and the adapter's items hold the same JSONObject instances, so
 * values that onSnResult and onWarehouseResult write into productArray appear after
 * notifyDataSetChanged. Each of the three exit paths returns the possibly modified list under
 * "ProductList" with result code 1.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.CrossImageView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.goods.select.selected.ProductSelectedListActivity;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.goods.select.util.SaleTranslateUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleDetailEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOnlineSaleProductActivity extends BaseActivity {
    /**
     * Read from the IsMultiWarehouse extra; it turns on the warehouse label in each row, the
     * permission query at startup and the stock comparison in checkStockEnough.
     */
    private boolean isMultiWarehouse;
    /**
     * Defaults to 1; the value 2, which the comments call edit mode, enables the title buttons,
     * the permission query, serial-number highlighting and serial validation.
     */
    private int mode;
    /**
     * Available stock keyed by ProductId followed by WarehouseId, built from the stock reply; it
     * stays null until that reply arrives, and checkStockEnough skips its check while it is null.
     */
    private Map<String, Double> stockMap;
    /**
     * 商品列表
     */
    private JSONArray productArray;
    /**
     * 停用商品是否标红
     */
    private boolean isRedStopProduct = false;
    /**
     * Read from the PayWay extra; the values 1, 2 and 4 make the order read-only by clearing
     * isEditable, and any other value leaves it editable.
     */
    private int payWay = 0;
    private OrderOnlineSaleDetailEntity saleDetailEntity = new OrderOnlineSaleDetailEntity(this);
    /**
     * 是否可编辑
     */
    private boolean isEditable = true;
    /**
     * The selection JSON handed to the product picker in onEditClick; it starts from the
     * SelectedProductList extra and is replaced by each ShowSelectedProductEvent.
     */
    private String selectedProductJson = "";
    /**
     * Recomputed from scratch only by refreshTotals; initData shows its amount from a local string
     * instead, so these stay 0 until the first selection event.
     */
    private double totalAmount = 0;
    private double totalCount = 0;
    /**
     * 对应销售单Id
     */
    private String saleId;
    /**
     * 当前点击位置
     */
    private int clickedPosition;

    /**
     * Replaced by a new adapter in onNotifyProduct; handle and the result callbacks use whichever
     * instance is current when they run.
     */
    private ProductAdapter productAdapter;
    /**
     * 是否待确认
     */
    private boolean isWaitForConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration happens before initData so events can reach this subscriber for the whole
        // lifetime of the screen; onDestroy undoes it.
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_order_online_sale_product);
        initData();
    }

    /**
     * Reads every setting from the launching intent, so it must run after setContentView and
     * before any callback uses productArray or productAdapter.
     */
    private void initData() {
        isMultiWarehouse = getIntent().getBooleanExtra("IsMultiWarehouse", false);
        mode = getIntent().getIntExtra("Mode", 1);
        isRedStopProduct = getIntent().getBooleanExtra("RedStopProduct", false);
        payWay = getIntent().getIntExtra("PayWay", 0);
        // Any of these three pay ways locks the order; the flag then decides whether the edit
        // button appears and whether the serial-number controls show in rows.
        if(payWay == 1||payWay == 2||payWay==4)
        {
            isEditable = false;
        }
        selectedProductJson = getIntent().getStringExtra("SelectedProductList");
        saleId = getIntent().getStringExtra("SaleId");
        isWaitForConfirm = getIntent().getBooleanExtra("IsWaitForConfirm", false);
        TitleBarView mTitle = findViewById(R.id.title);
        mTitle.setTitle("订购商品");
        // In mode 2 the edit button wins when multi-warehouse is on or the order is editable; only
        // a locked order with the isHasSn extra gets the finish button, which validates serials
        // before leaving. Example: mode 2, payWay 1, multi-warehouse off and isHasSn true give the
        // finish button.
        if (mode == 2 && (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || isEditable)) {
            //显示单据修改按钮
            mTitle.setBtnRightFirst(R.drawable.title_edit_btn, v -> onEditClick(v), "编辑");
        }
        else if (getIntent().getBooleanExtra("isHasSn", false) && !isEditable && mode == 2) {
            mTitle.setBtnRightFirst(R.drawable.title_finish_btn, v -> onFinishClick(v), "完成");
        }
        // The left title button returns the list without any serial check, the same as the
        // hardware back key.
        mTitle.setBtnLeftOnClickListener(v -> finishWithProductList(v));
        try {
            // The ProductList extra must be a JSON array string, because the loops below read
            // productArray directly.
            productArray = new JSONArray(getIntent().getStringExtra("ProductList"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This local string shadows the totalAmount field and is shown through parseMoneyView; the
        // field itself is not touched here.
        String totalAmount = (getIntent().getStringExtra("SaleAmt"));
        //订单中的总商品数（去重）
        Set<String> sizeProduct = new HashSet<>();
        // Product ids are lowercased before going into the set, so "AbC" and "abc" count as one
        // distinct product; a line without ProductId throws, is logged and is not counted.
        for (int i = 0; i < productArray.length(); i++) {
            try {
                sizeProduct.add(productArray.getJSONObject(i).getString("ProductId").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The quantity total comes from ProductUtils over the raw array, while refreshTotals later
        // sums SaleCount itself.
        double totalNum = ProductUtils.getProductTotalCount(productArray);
        ((TextView) findViewById(R.id.tv_product_total_num)).setText(StringUtil
                .formatCount(totalNum, UserLoginInfo.getInstances().getCountDecimalDigits()));
        ((TextView) findViewById(R.id.tv_product_total)).setText(sizeProduct.size() + "");
        ((TextView) findViewById(R.id.tv_product_total_value)).setText(StringUtil.parseMoneyView(totalAmount, MoneyDecimalDigits));
        // The adapter gets its own list but the same JSONObject instances as productArray, which
        // is what lets later in-place edits reach the rows.
        List<JSONObject> jsonObjectList= new ArrayList<>();
        for (int i = 0; i < productArray.length(); i++) {
            try {
                jsonObjectList.add(productArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
         productAdapter = new ProductAdapter(jsonObjectList);
        ListView productList = findViewById(R.id.lv_product_list);
        productList.setAdapter(productAdapter);
        productAdapter.notifyDataSetChanged();
        //多仓修改模式下需要查询用户仓库权限
        if (isMultiWarehouse && mode == 2) {
            // Only warehouses already set on lines are checked; the reply is handled in handle
            // under ACT_SaleOder_isUserHasWarehousePerm.
            checkUserWarehousePerm(UserLoginInfo.getInstances().getUserId());
        }
    }

    //编辑商品
    private void onEditClick(View view) {
        // 仓库Id为空，且没有开启多仓
        if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() &&
                StringUtil.isStringEmpty(getIntent().getStringExtra("warehouseId"))) {
            // Without multi-warehouse the order depends on the single warehouseId extra, so the
            // picker is not opened until that extra is non-empty; with multi-warehouse this check
            // is skipped.
            AndroidUtil.showToast("请返回选择仓库");
            return;
        }
        // The picker gets the client, the warehouse, the current selection JSON and the login
        // switches for negative stock, line discounts, price checks, multi-warehouse, IO and sale
        // tax; isEditable and ClientId close the argument list.
        ProductSelectLaunchUtil.launchActivityForSale(OrderOnlineSaleProductActivity.this, ProductSelectedListActivity.class,
                44, 1, getIntent().getStringExtra("ClientName"),
                getIntent().getStringExtra("ClientRank"),
                getIntent().getStringExtra("warehouseName"), getIntent().getStringExtra("warehouseId"),
                "", "",
                UserLoginInfo.getInstances().getIsAllowNegativeInventory(),
                UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount(),
                UserLoginInfo.getInstances().getIsCheckSalePrice(),
                UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),
                selectedProductJson, null, "", "",
                UserLoginInfo.getInstances().getIsOpenIO(),
                UserLoginInfo.getInstances().getIsOpenSaleTaxRate(), UserLoginInfo.getInstances().getSaleTaxRate(),
                false, true,isEditable,getIntent().getStringExtra("ClientId"));
    }

    private void onFinishClick(View view) {
        // The finish button only exists in mode 2, where validateSnAndFinish really checks before
        // closing.
        validateSnAndFinish();
    }

    /**
     * Returns without validation; the caller reads the list back from the ProductList extra with
     * result code 1.
     */
    private void finishWithProductList(View view) {
        Intent intent = new Intent();
        intent.putExtra("ProductList", productArray.toString());
        setResult(1, intent);
        finish();
    }

    /**
     * 校验序列号
     */
    private void validateSnAndFinish() {
        // Outside mode 2 the method returns without finishing, so the screen stays open.
        if (mode != 2) {
            // 非修改模式不校验序列号
            return;
        }
        // Only lines with SNManage "1" are checked, and only while IO is off; the first failing
        // line shows the toast and stops, leaving the screen open.
        for (int i = 0; i < productArray.length(); i++) {
            try {
                JSONObject productObj = productArray.getJSONObject(i);
                // get throws when SNManage is absent; the catch below logs it and the loop moves
                // on to the next line.
                if (productObj.get("SNManage").toString().equals("1")
                        && !UserLoginInfo.getInstances().getIsOpenIO()) {
                    if (!StringUtil.isStringNotEmpty(BusiUtil.getValue(productObj, "SNList"))) {
                        // 序列号为空
                        AndroidUtil.showToast("标红的序列号商品数量与序列号数量不一致");
                        return;
                    }
                    JSONArray snList = null;
                    try {
                        snList = new JSONArray(BusiUtil.getValue(productObj, "SNList"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // SaleCount is parsed as an int and compared with the number of serials.
                    // Example: SaleCount "3" with two serials in SNList fails and keeps the user
                    // here, while three serials pass.
                    if (snList.length() != StringUtil.StringToInt(BusiUtil.getValue(productObj, "SaleCount"))) {
                        // 序列号与数量不一致
                        AndroidUtil.showToast("标红的序列号商品数量与序列号数量不一致");
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // result set
        Intent intent = new Intent();
        // Reached only when every checked line matched; it returns the same result as the other
        // exit paths.
        intent.putExtra("ProductList", productArray.toString());
        setResult(1, intent);
        finish();
    }

    /**
     * 检查商品中有无权限仓库
     */
    private void checkUserWarehousePerm(String userId) {
        try {
            // A set keeps each warehouse once even when many lines share it; empty ids are skipped
            // so lines without a warehouse are not queried.
            Set<String> warehouseIds = new HashSet<>();
            String wid;
            for (int i = 0; i < productArray.length(); i++) {
                wid = productArray.getJSONObject(i).getString("WarehouseId");
                if (StringUtil.isStringNotEmpty(wid)) {
                    warehouseIds.add(wid);
                }
            }
            Iterator<String> mIterator = warehouseIds.iterator();
            JSONArray ptArray = new JSONArray();
            while (mIterator.hasNext()) {
                // The request body is an array of {"WarehouseId": id} objects, one per distinct
                // warehouse.
                ptArray.put(new JSONObject().put("WarehouseId", mIterator.next()));
            }
            // No request is sent when no line carries a warehouse, so handle gets no permission
            // reply in that case.
            if (ptArray.length() > 0) {
                SaleOrderBusiness bus = new SaleOrderBusiness(this);
                bus.isUserHasWarehousePerm(userId, ptArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 打开套餐详情
     */
    private void openPackageDetail(JSONObject jsonObject) {
        try {
            // The package screen opens in detail mode with the package's name, price and PTId, and
            // each PackageDetail entry is converted to a map with the keys that screen reads.
            Intent packageAddIntent = new Intent(WiseActions.AddPT_Action);
            packageAddIntent.putExtra("IsFromOrderLine", true);
            packageAddIntent.putExtra("isFromBill", true);
            packageAddIntent.putExtra("ptname", jsonObject.getString("ProductName"));
            packageAddIntent.putExtra("ptprice", jsonObject.getString("SalePrice"));
            packageAddIntent.putExtra("showDetail", true);
            packageAddIntent.putExtra("PTId", jsonObject.getString("PTId"));
            JSONArray array = jsonObject.getJSONArray("PackageDetail");
            List<Map<String, Object>> list = new ArrayList<>();
            for (int j = 0; j < array.length(); j++) {
                Map<String, Object> item = new HashMap<>();
                item.put("UnitName", BusiUtil.getValue(array.getJSONObject(j), "UnitName"));
                item.put("ProductUnitName", BusiUtil.getValue(array.getJSONObject(j), "UnitName"));
                item.put("ProductCode", BusiUtil.getValue(array.getJSONObject(j), "ProductCode"));
                item.put("ProductForm", BusiUtil.getValue(array.getJSONObject(j), "ProductForm"));
                item.put("ProductId", BusiUtil.getValue(array.getJSONObject(j), "ProductId"));
                // Component fields are renamed on the way: PTCount becomes SaleCount, PTPrice
                // becomes SalePrice, UnitName fills both UnitName and ProductUnitName, and
                // IsDecimal1 becomes IsDecimal.
                item.put("SaleCount", BusiUtil.getValue(array.getJSONObject(j), "PTCount"));
                item.put("SalePrice", BusiUtil.getValue(array.getJSONObject(j), "PTPrice"));
                item.put("PropertyList", BusiUtil.getValue(array.getJSONObject(j), "PropertyList"));
                item.put("ProductName", BusiUtil.getValue(array.getJSONObject(j), "ProductName"));
                item.put("ProductUnit", BusiUtil.getValue(array.getJSONObject(j), "ProductUnit"));
                item.put("ProductImg", BusiUtil.getValue(array.getJSONObject(j), "ProductImg"));
                item.put("IsDecimal", BusiUtil.getValue(array.getJSONObject(j), "IsDecimal1"));
                item.put("ProductState", BusiUtil.getValue(array.getJSONObject(j), "ProductState"));
                list.add(item);
            }
            // The list is passed as a Serializable ArrayList of HashMaps.
            packageAddIntent.putExtra("list", (ArrayList) list);
            startActivity(packageAddIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 商品列表适配器
     */
    private class ProductAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Kept as a field so handle can walk the same row objects the adapter shows.
         */
        List<JSONObject> items= new ArrayList<>();
        ProductAdapter(List<JSONObject> items){
            // Resource id 0 is passed because getView inflates its own layout and never uses a
            // default one.
            super(OrderOnlineSaleProductActivity.this, 0,items);
            this.items=items;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater layoutInflater = getLayoutInflater();
            // Each call inflates a new row with no parent and ignores convertView, so every
            // visibility and colour below starts from the layout defaults and nothing carries over
            // between rows.
            View itemView = layoutInflater.inflate(R.layout.item_order_online_sale_product,null);
            JSONObject productObj = items.get(position);
            try {
                ((TextView) itemView.findViewById(R.id.tv_product_name)).setText(ProductUtils.getProductNameWithSpecificationProperty(productObj));
                // Stopped products are those with ProductState "0"; they are tinted red only when
                // the RedStopProduct extra asked for it.
                if (isRedStopProduct && BusiUtil.getValue(productObj, "ProductState").equals("0")) {
                    ((TextView) itemView.findViewById(R.id.tv_product_name)).setTextColor(getResources().getColor(R.color.red));
                }
                Button sn_btn = (Button) itemView.findViewById(R.id.must_add_sn_btn);
                LinearLayout code_btn_ll = (LinearLayout) itemView.findViewById(R.id.io_in_detail_ll_code_btn);
                // The quantity field is display-only; it holds the serial count, the sale count or
                // 0, never user input.
                EditText amount_et = itemView.findViewById(R.id.amount);
                //默认禁用数量项
                amount_et.setEnabled(false);
                //含序列号商品
                if (BusiUtil.getValue(productObj, "SNManage").equals("1")) {
                    //给图片添加序列号角标
                    ((CrossImageView) itemView.findViewById(R.id.miv_package)).setSnVisible();
                    // In mode 2 with IO off the count of a serial-managed line is red, matching
                    // the toast in validateSnAndFinish that refers to the red lines.
                    if (!UserLoginInfo.getInstances().getIsOpenIO() && mode == 2) {
                        ((TextView) itemView.findViewById(R.id.tv_count)).setTextColor(getResources().getColor(R.color.red));
                    }
                    // The select and scan controls appear only when IO and multi-warehouse are
                    // both off, the order is locked and the screen is in mode 2; any one of the
                    // four conditions failing hides them.
                    if (UserLoginInfo.getInstances().getIsOpenIO() || UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
                            || isEditable || mode != 2) {
                        //未开启进销存且修改模式才显示
                        itemView.findViewById(R.id.ll_sn_info).setVisibility(View.GONE);
                    } else {
                        itemView.findViewById(R.id.ll_sn_info).setVisibility(View.VISIBLE);
                        sn_btn.setVisibility(View.VISIBLE);
                        code_btn_ll.setVisibility(View.VISIBLE);
                    }
                }
                amount_et.setEnabled(false);
                // 序列号不为空为序列号商品，
                if (StringUtil.isStringNotEmpty(BusiUtil.getValue(productObj, "SNList"))) {//更新序列号
                    JSONArray snList = null;
                    try {
                        snList = new JSONArray(BusiUtil.getValue(productObj, "SNList"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    amount_et.setText(StringUtil.intToString(snList.length()));
                }
                // 否则普通商品从JSONObject中获取
                // 待确认时数量显示为0
                else if (!isWaitForConfirm) {
                    // Without serials the field shows SaleCount, unless the order is waiting for
                    // confirmation, where it shows 0.
                    amount_et.setText(BusiUtil.getValue(productObj, "SaleCount"));
                } else {
                    amount_et.setText("0");
                }
                //点击事件
                sn_btn.setOnClickListener(v -> openSnSelect(position, productObj, v));
                // Both listeners capture position, which openSnSelect and openSnScan store in
                // clickedPosition for the result callback.
                code_btn_ll.setOnClickListener(v -> openSnScan(amount_et,position, productObj, v));

                TextView priceTV = (TextView) itemView.findViewById(R.id.tv_price);
                String price = productObj.getString("SalePrice");
                TextView countTV = (TextView) itemView.findViewById(R.id.tv_count);
                // tv_count always shows the raw SaleCount, independent of the quantity field
                // above.
                countTV.setText(productObj.getString("SaleCount"));
                String unit = BusiUtil.getValue(productObj, "ProductUnitName");
                ((TextView) itemView.findViewById(R.id.tv_unit)).setText(unit);
                // 单价格式化
                price = StringUtil.parseMoneyView(StringUtil.parseMoneyEdit(price, MoneyDecimalDigits), MoneyDecimalDigits) + "*";
                // The price is normalised through parseMoneyEdit then parseMoneyView with
                // MoneyDecimalDigits, and gets a trailing * before the count.
                priceTV.setText(price);
                //需要红色标红提示
                if (BusiUtil.getValue(productObj, "ShowRed", false)) {
                    // ShowRed is written by checkStockEnough when stock for the line's product and
                    // warehouse is short.
                    countTV.setTextColor(getResources().getColor(R.color.red));
                }
                //设置商品标签
                TextView tv_products_label = (TextView) itemView.findViewById(R.id.tv_product);
                ProductUtils.setLabelDataToView(tv_products_label, BusiUtil.getValue(productObj, "ProductLabel"));
                //符合条件的显示仓库名称
                //仓库名称
                if (isMultiWarehouse) {
                    // getString throws when WarehouseName is absent, and the catch below then
                    // skips the rest of this row's setup.
                    String warehouseName = productObj.getString("WarehouseName");
                    TextView warehouse = itemView.findViewById(R.id.tv_warehouse);
                    // An empty name, for example after handle cleared a warehouse the user may not
                    // use, is shown in red as no shipping warehouse.
                    if (StringUtil.isStringEmpty(warehouseName)) {
                        warehouse.setText("无发货仓库");
                        warehouse.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        warehouse.setText("发货仓库：" + warehouseName);
                    }
                    warehouse.setVisibility(View.VISIBLE);
                }
                //左下角图片显示逻辑
                ImageView tv_order_product_spec_extra = itemView.findViewById(R.id.iv_extra);
                CrossImageView miv_package = (CrossImageView) itemView.findViewById(R.id.miv_package);
                // Package lines get the package badge, a click that opens openPackageDetail and a
                // composite image from the component list; other lines show their own image and a
                // second badge when Ext3 is "1".
                if (productObj.has("PackageDetail")) {
                    tv_order_product_spec_extra.setImageResource(R.drawable.order_product_tc);
                    tv_order_product_spec_extra.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.rl_product).setOnClickListener(v -> onPackageClick(productObj, v));
                    miv_package.setImages(productObj.getJSONArray("PackageDetail"));
                } else {
                    miv_package.setSingleImage(BusiUtil.getValue(productObj, "ProductImg"));//显示图片
                    if (productObj.has("Ext3") && productObj.getString("Ext3").equals("1")) {
                        tv_order_product_spec_extra.setImageResource(R.drawable.order_product_tj);
                        tv_order_product_spec_extra.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return itemView;
        }

        private void openSnSelect(int position, JSONObject productObj, View view) {
            // 检验当前订单仓库选择
            if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && StringUtil.isStringEmpty(getIntent().getStringExtra("warehouseId"))) {
                AndroidUtil.showToast("请返回选择仓库");
                return;
            }
            // clickedPosition is the only link between this click and onSnResult, so it must be
            // set before the activity starts.
            clickedPosition = position;
            Intent selectSnIntent = new Intent();
            selectSnIntent.setAction(WiseActions.SelectSn_Action);
            selectSnIntent.putExtra("classType", "OnlineOrder");
            // 商品ID
            selectSnIntent.putExtra("ProductId", BusiUtil.getValue(productObj, "ProductId"));
            // 仓库ID
            selectSnIntent.putExtra("WarehouseId", BusiUtil.getValue(productObj, "WarehouseId"));
            // 机构名称
            selectSnIntent.putExtra("BranchName", UserLoginInfo.getInstances().getBranchName());
            // 仓库名称
            selectSnIntent.putExtra("WarehouseName", BusiUtil.getValue(productObj, "WarehouseName"));
            // 当前点击的位置
            selectSnIntent.putExtra("Position", position);
            // 需要的序列号数量
            selectSnIntent.putExtra("IONCount", BusiUtil.getValue(productObj, "NeedReturnCount"));
            // NeedReturnCount is sent both as the required and as the maximum number of serials.
            selectSnIntent.putExtra("maxSnCount", BusiUtil.getValue(productObj, "NeedReturnCount"));

            if (StringUtil.isStringNotEmpty(BusiUtil.getValue(productObj, "SNList"))) {
                // 已经选择过序列号时传入序列号
                selectSnIntent.putExtra("SNList", BusiUtil.getValue(productObj, "SNList").toString());
            }
            // Request code 12 routes the result to onSnResult, which stores the returned SNList on
            // the clicked line.
            startActivityForResult(selectSnIntent, 12);
        }

        private void openSnScan(EditText amount_et,int position, final JSONObject productObj, View v) {
            // The current serial count is read from the row's quantity field, which getView filled
            // from the SNList length when serials exist.
            String curSnCount = amount_et.getText().toString();
            if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && StringUtil.isStringEmpty(getIntent().getStringExtra("warehouseId"))) {
                AndroidUtil.showToast("请返回选择仓库");
                return;
            }
            clickedPosition = position;
            // When the shown count already equals NeedReturnCount the scanner is not opened.
            // Example: NeedReturnCount "2" and a field showing 2 compare as 2.0 and 2.0 and show
            // the alert.
            if (StringUtil.strToDouble(BusiUtil.getValue(productObj, "NeedReturnCount")).equals(StringUtil.strToDouble(curSnCount))) {
                alert("序列号数量已满");
            } else {
                // The scanner runs in continuous sale-serial mode and receives the whole line as
                // JSON plus any serials already attached.
                Intent scanIntent = new Intent(WiseActions.SaleAddandIOoutScanSNCapture_Action);
                scanIntent.putExtra("ClassType", "OnlineOrder");
                scanIntent.putExtra("ScanHint", "请扫描商品 序列号");
                scanIntent.putExtra("IsBusiContinuousScan", true);
                scanIntent.putExtra("IsScanSaleSN", true);
                scanIntent.putExtra("Position", position);
                scanIntent.putExtra("ProductObj", productObj.toString());
                scanIntent.putExtra("IONCount", BusiUtil.getValue(productObj, "NeedReturnCount"));
                scanIntent.putExtra("ProductId", BusiUtil.getValue(productObj, "ProductId"));
                scanIntent.putExtra("WarehouseId", BusiUtil.getValue(productObj, "WarehouseId"));
                if (StringUtil.isStringNotEmpty(BusiUtil.getValue(productObj, "SNList"))) {
                    scanIntent.putExtra("SNList", BusiUtil.getValue(productObj, "SNList").toString());
                }
                // Same request code as the selection screen, so both return through onSnResult.
                startActivityForResult(scanIntent, 12);
            }
        }

        // 展示套餐内部
        private void onPackageClick(JSONObject productObj,View v) {
            openPackageDetail(productObj);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 updates the clicked line's warehouse and 12 its serials; results that
        // come back without data are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        //更新仓库数据,对应序列号选择请求结果
        if (requestCode == 2 && data != null) {
            onWarehouseResult(data);
        } else if (requestCode == 12 && data != null) {
            onSnResult(data);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering events to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);//注销监听
    }

    private void onWarehouseResult(Intent data){
        try {
            // The line at clickedPosition gets the returned warehouse id and name; for packages
            // the id is also copied to every component, whose own WarehouseId the stock query
            // uses.
            JSONObject jsonObject = productArray.getJSONObject(clickedPosition);
            jsonObject.put("WarehouseId", data.getStringExtra("Id"));
            jsonObject.put("WarehouseName", data.getStringExtra("Name"));
            if (StringUtil.isStringNotEmpty(BusiUtil.getValue(jsonObject, "PTId"))) {
                JSONArray array = jsonObject.getJSONArray("PackageDetail");
                for (int i = 0; i < array.length(); i++) {
                    array.getJSONObject(i).put("WarehouseId", data.getStringExtra("Id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is redrawn first, then stock is queried again because the warehouse changed.
        productAdapter.notifyDataSetChanged();
        queryStock();
    }

    private void onSnResult(Intent data){
        try {
            JSONObject jsonObject = productArray.getJSONObject(clickedPosition);
            // SNList is stored as a JSONArray; getView reads it back as text through
            // BusiUtil.getValue and parses it again to count the entries.
            jsonObject.put("SNList", new JSONArray(data.getStringExtra("SNList")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        productAdapter.notifyDataSetChanged();
    }

    private void queryStock() {
        try {
            // handle processes the stock reply under ACT_queryProductStock.
            JSONArray array = buildStockQueryArray();
            saleAndstorageBusiness.queryProductListStock(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 构建库存查询数组，主要处理套餐明细
     *
     * @return JSONArray
     * @throws JSONException JSON异常
     */
    private JSONArray buildStockQueryArray() throws JSONException {
        JSONArray array = new JSONArray();
        // Package lines are replaced by their components, so stock is asked for each component
        // product rather than for the package itself; ordinary lines go in as they are.
        for (int i = 0; i < productArray.length(); i++) {
            // 套餐商品单独处理
            JSONObject jsonObject = productArray.getJSONObject(i);
            if (StringUtil.isStringNotEmpty(BusiUtil.getValue(jsonObject, "PTId"))) {
                try {
                    JSONArray packageArray = jsonObject.getJSONArray("PackageDetail");
                    for (int j = 0; j < packageArray.length(); j++) {
                        JSONObject jsonObject1 = packageArray.getJSONObject(j);
                        // Writes onto the same component object held inside productArray, so this
                        // edits the order data in place rather than a copy.
                        jsonObject1.put("WarehouseId", BusiUtil.getValue(jsonObject1, "WarehouseId"));
                        array.put(jsonObject1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                array.put(jsonObject);
            }
        }
        return array;
    }

    /**
     * Business replies for this activity are processed here and told apart by action name.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handle(Object data, MessageType what) {
        if (data instanceof BusinessData) {
            BusinessData mBusinessData = (BusinessData) data;
            try {
                // Any unsuccessful reply, whatever its action, shows its RP_Message in a dialog.
                if (mBusinessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_SaleOder_isUserHasWarehousePerm".equals(mBusinessData.getActionName())) {
                        Object dataObj = mBusinessData.getData().get("Data");
                        // The permission result is used only when Data is an array; each element
                        // carries a WarehouseId and a Perm flag.
                        if (dataObj instanceof JSONArray) {
                            JSONArray permArr = mBusinessData.getData().getJSONArray("Data");
                            // Each warehouse answered without permission is cleared on every line
                            // that uses it and on those lines' package components, so getView shows
                            // "无发货仓库" in red.
                            for (int p = 0; p < permArr.length(); p++) {
                                for (JSONObject jsonObject : productAdapter.items) {
                                    if (!permArr.getJSONObject(p).getBoolean("Perm")
                                            && permArr.getJSONObject(p).getString("WarehouseId").equals(BusiUtil.getValue(jsonObject, "WarehouseId"))) {
                                        //发货仓库置空
                                        jsonObject.put("WarehouseId", "");
                                        jsonObject.put("WarehouseName", "");
                                        if (StringUtil.isStringNotEmpty(BusiUtil.getValue(jsonObject, "PTId"))) {
                                            JSONArray array = jsonObject.getJSONArray("PackageDetail");
                                            for (int i = 0; i < array.length(); i++) {
                                                array.getJSONObject(i).put("WarehouseId", "");
                                            }
                                        }
                                    }
                                }
                            }
                            // One redraw after all elements have been applied.
                            productAdapter.notifyDataSetChanged();
                        }
                    } else if ("ACT_queryProductStock".equals(mBusinessData.getActionName())) {
                        //商品库存
                        JSONArray dataSet = mBusinessData.getData().getJSONArray(BusinessData.PARAM_DATA);
                        // The LockStockMap extra is passed along with the stock data; the keys of
                        // stockMap follow the ProductId plus WarehouseId form that
                        // checkStockEnough looks up.
                        stockMap = ProductUtils.constructProductStockMapForMultiWarehouse(dataSet, (Map) getIntent().getSerializableExtra("LockStockMap"));
                        // The toast wording depends on whether negative inventory is allowed; in
                        // both cases rows are only flagged and nothing is blocked here.
                        if (!checkStockEnough()) {
                            if (UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                showToastMessage("标红商品（数量）库存不足，继续将导致负库存");
                            } else {
                                showToastMessage("标红商品（数量）库存不足，无法销售");
                            }
                        }
                        //刷新列表
                        productAdapter.notifyDataSetChanged();
                    }
                } else {
                    sendMessageToActivity(mBusinessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkStockEnough() {
        // Returns true without checking unless multi-warehouse is on and a stock reply has
        // arrived.
        if (isMultiWarehouse && stockMap != null) {
            try {
                // Ordered quantities are built with the same key scheme as stockMap.
                Map<String, Double> countMap = ProductUtils.constructProductCountMapForMultiWarehouse(productArray);
                Map<String, Boolean> stockEnough = new HashMap<>();
                boolean res = true;
                for (String key : stockMap.keySet()) {
                    // Every stock key is compared with the ordered quantity under the same key,
                    // and one short key makes the whole result false. Example: stock 3 under
                    // "P1W1" with 5 ordered marks P1W1 as not enough.
                    boolean hasEnough = stockMap.get(key) >= countMap.get(key);
                    if (!hasEnough) {
                        res = false;
                    }
                    stockEnough.put(key, hasEnough);
                }
                if (!res) {
                    // 余量不足，对定位的商品进行标红
                    for (int i = 0; i < productArray.length(); i++) {
                        JSONObject jsonObject = productArray.getJSONObject(i);
                        // 先检查是否有套餐明细
                        if (StringUtil.isStringNotEmpty(BusiUtil.getValue(jsonObject, "PTId"))) {
                            JSONArray array = jsonObject.getJSONArray("PackageDetail");
                            boolean showRed = false;
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject object = array.getJSONObject(j);
                                // Components are looked up with the package line's WarehouseId,
                                // not their own, and one short component marks the whole package
                                // line red.
                                String key = object.getString("ProductId") + jsonObject.getString("WarehouseId");
                                if (stockEnough.containsKey(key)) {
                                    if (!stockEnough.get(key)) {
                                        // 对当前商品标红
                                        showRed = true;
                                    }
                                }
                            }
                            jsonObject.put("ShowRed", showRed);
                        } else {
                            // Boolean.FALSE.equals treats keys missing from stockEnough as enough,
                            // so lines without stock data are not marked.
                            if(Boolean.FALSE.equals(stockEnough.get(jsonObject.getString("ProductId") + jsonObject.getString("WarehouseId")))){
                                // 对当前商品标红
                                jsonObject.put("ShowRed", true);
                            } else {
                                jsonObject.put("ShowRed", false);
                            }
                        }
                    }
                } else {
                    // 均够，清除标记
                    for (int i = 0; i < productArray.length(); i++) {
                        // When every key has enough stock, each line's ShowRed is reset, which
                        // removes marks left by an earlier check.
                        JSONObject jsonObject = productArray.getJSONObject(i);
                        jsonObject.put("ShowRed", false);
                    }
                }
                if (!res) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Also reached after a JSON error in the check, which then counts as enough.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // The back key returns the list the same way as the title's left button and consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("ProductList", productArray.toString());
            setResult(1, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }
    
    /**
     * 订阅所选商品
     *
     * @param event 订阅事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyProduct(ShowSelectedProductEvent event) {
        LogUtil.d("selectedProductJson", event.getSelectedProductJson());
        try {
            selectedProductJson = event.getSelectedProductJson();
            // The SaleOrderId extra must hold a JSON object string; SaleTranslateUtil gets it
            // together with the multi-warehouse and IO switches to turn the selection into order
            // lines.
            JSONObject jsonData = new JSONObject(getIntent().getStringExtra("SaleOrderId"));
            List<Map<String, Object>> maps = SaleTranslateUtil.translateToList(selectedProductJson, UserLoginInfo.getInstances().getIsOpenMultiWarehouse(), 1, UserLoginInfo.getInstances().getIsOpenIO(), jsonData);
            // productArray is replaced by the translated lines, so in-place edits made to the old
            // line objects no longer apply.
            productArray = StringUtil.mapListToJsonArray(maps);
            List<JSONObject> jsonObjectList= new ArrayList<>();
            for (int i = 0; i < productArray.length(); i++) {
                try {
                    jsonObjectList.add(productArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A new adapter is built over the new objects so the shared-instance link with
            // productArray holds again.
            productAdapter = new ProductAdapter(jsonObjectList);
            ListView productList = findViewById(R.id.lv_product_list);
            productList.setAdapter(productAdapter);
            productAdapter.notifyDataSetChanged();
            refreshTotals();
        } catch (Exception e) {
            // Any exception is only logged; if it happens before productArray is reassigned, the
            // previous list stays on screen.
            e.printStackTrace();
        }
    }

    private void refreshTotals() {
        totalCount = 0;
        totalAmount = 0;
        Set<String> sizeProduct = new HashSet<>();
        for (int i = 0; i < productArray.length(); i++) {
            try {
                // SaleCount and SaleAmt are summed per line and ids are lowercased as in initData;
                // a line missing one of these keys stops adding at that key, is logged and the
                // loop continues.
                totalCount += StringUtil.strToDouble(productArray.getJSONObject(i).getString("SaleCount"));
                totalAmount += StringUtil.strToDouble(productArray.getJSONObject(i).getString("SaleAmt"));
                sizeProduct.add(productArray.getJSONObject(i).getString("ProductId").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.tv_product_total_num)).setText(StringUtil.formatCount(totalCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
        ((TextView) findViewById(R.id.tv_product_total)).setText(sizeProduct.size() + "");
        ((TextView) findViewById(R.id.tv_product_total_value)).setText(StringUtil.doubleToStr(Double.valueOf(totalAmount), MoneyDecimalDigits));
    }
}
