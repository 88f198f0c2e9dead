/*
 * Shows the order lines passed in as a JSON string, with their totals, and in mode 2 lets the user
 * set a warehouse and serial numbers on each line before sending the edited list back. initView
 * parses the ProductList extra into productList and hands the same JSONObject instances to the
 * adapter, so edits made through either one appear in both. In multi-warehouse mode 2 it asks for
 * warehouse permission, and handle clears each warehouse the user lacks. Picking a warehouse sends
 * a stock query, and its answer fills productStockMap, which isStockEnough uses to set the ShowRed
 * flags that rows draw. Row clicks store selectedPosition before starting a picker, and
 * onActivityResult writes the picked value into that line.
 */
package com.obbedor.wise.seller.order.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.CrossImageView;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.promotion.AddPTActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.obbedor.app.core.common.BusiUtil.getValue;

public class OrderOnlineSaleProductActivity extends BaseActivity {
    /**
     * Sends the stock queries; handle branches on the action name of each answer.
     */
    SaleOrderBusiness saleAndstorageBusiness = new SaleOrderBusiness(this);
    private ProductListAdapter adapter;
    /**
     * Index into productList of the row whose warehouse or serial picker was opened last. It is
     * set in the row click listeners and read when the picker returns.
     */
    private int selectedPosition; //选中仓库的项目
    /**
     * Stays null until the first stock answer arrives, and isStockEnough reports enough stock
     * while it is null. Lookups use keys built as ProductId followed by WarehouseId.
     */
    private Map<String, Double> productStockMap; //商品库存仓库
    private boolean isMultiWarehouse;

    /**
     * Holds the same JSONObjects as the adapter's items, so a field put here shows on the next
     * redraw.
     */
    private JSONArray productList;
    /**
     * Defaults to 1, which is read-only with a serial detail link. Mode 2 adds the save button,
     * warehouse pickers and serial buttons.
     */
    private int mode;
    private String saleId;
    /**
     * In mode 1 a line without SNList hides its serial block when this is true, and shows
     * SaleCount when it is false.
     */
    private boolean isWaitForConfirm;
    /**
     * When true, the name of any row whose ProductState is "0" is drawn red.
     */
    private boolean isRedStopProduct = false;
    /**
     * Locked items whose preset warehouse has already been cleared, so a warehouse picked later is
     * kept on redraw.
     */
    private Set<JSONObject> lockedWarehouseCleared = new HashSet<JSONObject>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_online_sale_product);
        initView();
    }

    private void initView() {
        isMultiWarehouse = getIntent().getBooleanExtra("IsMultiWarehouse", false);
        mode = getIntent().getIntExtra("Mode", 1);
        isRedStopProduct = getIntent().getBooleanExtra("RedStopProduct",false);
        saleId = getIntent().getStringExtra("SaleId");
        isWaitForConfirm = getIntent().getBooleanExtra("IsWaitForConfirm",false);
        TitleBarView tb = (TitleBarView)findViewById(R.id.title);
        tb.setTitle("订购商品");
        // Only mode 2 gets a save button; confirmAndReturn does nothing in any other mode.
        if (mode == 2){
            tb.setBtnRightFour("保存", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmAndReturn();
                }
            }, "保存");
        }

        try {
            String productListStr = getIntent().getStringExtra("ProductList");
            productList = new JSONArray(productListStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The total amount is shown as passed in and is not recomputed from the lines, while the
        // total count is derived from productList.
        String SaleAmt = getIntent().getStringExtra("SaleAmt");
        TextView tv_product_total_num = findViewById(R.id.tv_product_total_num);
        double totalCount = ProductUtils.getProductTotalCount(productList);
        tv_product_total_num.setText(StringUtil.formatCount(totalCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
        TextView tv_product_total_value = findViewById(R.id.tv_product_total_value);
        tv_product_total_value.setText(StringUtil.parseMoneyView(SaleAmt,MoneyDecimalDigits));

        // Copies references, not clones, so the adapter edits the very objects that are later
        // serialised into the result.
        List<JSONObject> lst = new ArrayList<>();
        for (int i=0; i< productList.length(); i++){
            try {
                lst.add(productList.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter = new ProductListAdapter(lst);
        ListView lv_product_list = findViewById(R.id.lv_product_list);
        lv_product_list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Permission is checked only when warehouses can be edited, which means multi-warehouse
        // mode 2.
        if (this.isMultiWarehouse && (mode == 2)) {
            checkWarehousePerm(UserLoginInfo.getInstances().getUserId());
        }
    }

    /**
     * Checks each line in order and stops at the first failure: a warehouse must be set, and for
     * SNManage "1" lines with IO off, the SNList length must equal SaleCount. Only then is stock
     * checked. Example: SaleCount "3" with a two-entry SNList raises the mismatch alert.
     */
    private void confirmAndReturn(){
        if (mode == 2){
            for(int i=0; i<productList.length(); i++) {
                try {
                    JSONObject product = productList.getJSONObject(i);
                    // getString throws when the WarehouseId key is absent, and the catch below
                    // logs it and moves on to the next line.
                    if(StringUtil.isStringEmpty(product.getString("WarehouseId"))) {
                        showToastMessage("请选择仓库");
                        return ;
                    }
                    if(product.get("SNManage").toString().equals("1")) {
                        // Serial counts are compared only when getIsOpenIO is false; with IO open
                        // this screen does not ask for serials.
                        if(!UserLoginInfo.getInstances().getIsOpenIO()) {
                            if(!StringUtil.isStringNotEmpty(getValue(product,"SNList"))) {
                                alert("序列号商品数量和序列号数量不一致，请选择序列号");
                                return;
                            } else {
                                JSONArray snList;
                                try {
                                    snList = new JSONArray(getValue(product, "SNList"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    snList = null;
                                }

                                // SaleCount is read as an int, so a line is accepted only when its
                                // serial array has exactly that many entries.
                                if(snList.length() != StringUtil.StringToInt(getValue(product, "SaleCount"))){
                                    alert("序列号商品数量和序列号数量不一致，请选择序列号");
                                    return;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // isStockEnough returns false only in multi-warehouse mode after stock data has
            // arrived, and it also refreshes every ShowRed flag.
            if (!isStockEnough()) { //判断库存是否足够
                // With negative inventory allowed, the user can confirm and save anyway; otherwise
                // saving is blocked.
                if(UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                    confirm("标红商品（数量）库存不足，继续将导致负库存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("ProductList",productList.toString());
                            // Result code 1 carries the whole edited list, including warehouses,
                            // SNList and ShowRed flags, as a JSON string.
                            setResult(1,intent);
                            finish();
                        }
                    });
                }else
                    showToastMessage("标红商品（数量）库存不足，无法销售");
            }else{
                Intent intent = new Intent();
                intent.putExtra("ProductList",productList.toString());
                setResult(1,intent);
                finish();
            }
        }
    }


    /**
     * Collects the distinct non-empty WarehouseIds into a set and sends them as objects of the
     * form {"WarehouseId": id}. Example: lines in W1, W1 and W2 send two entries, in HashSet
     * order. Nothing is sent when no line has a warehouse.
     */
    private void checkWarehousePerm(String userId) {
        try {

            Set<String> warehouseSet = new HashSet<String>();
            for(int i=0; i<productList.length(); i++) {
                JSONObject product = productList.getJSONObject(i);
                String warehouseId = product.getString("WarehouseId");
                if(StringUtil.isStringNotEmpty(warehouseId)) {
                    warehouseSet.add(warehouseId);
                }
            }

            Iterator<String> iterator = warehouseSet.iterator();

            JSONArray warehouseList = new JSONArray();

            while(iterator.hasNext()) {
                String warehouseId = iterator.next();
                JSONObject warehouseJO = new JSONObject();
                warehouseJO.put("WarehouseId",warehouseId);
                warehouseList.put(warehouseJO);
            }

            if(warehouseList.length() > 0) {
                SaleOrderBusiness saleAndstorageBusiness = new SaleOrderBusiness(this);
                saleAndstorageBusiness.isUserHasWarehousePerm(userId, warehouseList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts each PackageDetail part into a map with the key names AddPTActivity reads. PTCount
     * becomes SaleCount, PTPrice becomes SalePrice, IsDecimal1 becomes IsDecimal, and UnitName
     * fills both UnitName and ProductUnitName. It is wired to the row click only in mode 1.
     */
    private void openPackageActivity(JSONObject object){
        try {
            Intent i = new Intent();
            i.setClass(OrderOnlineSaleProductActivity.this, AddPTActivity.class);
            i.putExtra("IsFromOrderLine",true);
            i.putExtra("ptname",object.getString("ProductName"));
            i.putExtra("ptprice",object.getString("SalePrice"));
            i.putExtra("showDetail",true);
            i.putExtra("PTId",object.getString("PTId"));

            JSONArray packageDetailList = object.getJSONArray("PackageDetail");

            List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
            for (int j = 0; j < packageDetailList.length(); j++){
                Map<String, Object> newdata = new HashMap<String, Object>();
                newdata.put("UnitName", getValue(packageDetailList.getJSONObject(j),"UnitName"));
                newdata.put("ProductUnitName", getValue(packageDetailList.getJSONObject(j),"UnitName"));
                newdata.put("ProductCode", getValue(packageDetailList.getJSONObject(j),"ProductCode"));
                newdata.put("ProductForm", getValue(packageDetailList.getJSONObject(j),"ProductForm"));
                newdata.put("ProductId", getValue(packageDetailList.getJSONObject(j),"ProductId"));
                newdata.put("SaleCount", getValue(packageDetailList.getJSONObject(j),"PTCount"));
                newdata.put("SalePrice", getValue(packageDetailList.getJSONObject(j),"PTPrice"));
                newdata.put("PropertyList", getValue(packageDetailList.getJSONObject(j),"PropertyList"));
                newdata.put("ProductName", getValue(packageDetailList.getJSONObject(j),"ProductName"));
                newdata.put("ProductUnit", getValue(packageDetailList.getJSONObject(j),"ProductUnit"));
                newdata.put("ProductImg", getValue(packageDetailList.getJSONObject(j),"ProductImg"));
                newdata.put("IsDecimal",getValue(packageDetailList.getJSONObject(j),"IsDecimal1"));
                newdata.put("ProductState",getValue(packageDetailList.getJSONObject(j),"ProductState"));
                listData.add(newdata);
            }
            // The part list goes through this static field rather than the intent, so it must be
            // set before startActivity.
            AddPTActivity.listData = listData;
            startActivity(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the shared select screen by action with the current id as SelectedId. Request code 2
     * routes the answer to onWarehouseSelected.
     */
    private void selectWarehouse(String id) {
        Intent i1 = new Intent();
        i1.putExtra("SelectedId", id);
        i1.putExtra("ActionType", "1");
        i1.putExtra("ClassType", WiseActions.SaleAdd_Action);
        i1.setAction(WiseActions.CommonHasHeadSelect_Action);
        startActivityForResult(i1, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Code 2 is the warehouse picker and 12 is used by both serial buttons. A null data intent
        // is ignored, and resultCode is not checked.
        if(requestCode == 2 && data != null) { //仓库选择
            onWarehouseSelected(data);
        }else if(requestCode == 12 && data != null){
            onSnSelected(data);
        }
    }

    /**
     * Writes the picked Id and Name into the line at selectedPosition. For a package it also sets
     * each part's WarehouseId, because the stock query sends the parts rather than the package.
     */
    private void onWarehouseSelected(Intent data) {
        try {
            JSONObject product = productList.getJSONObject(selectedPosition);
            //把选中的仓库信息填充到选中位置的订单项中
            product.put("WarehouseId",data.getStringExtra("Id"));
            product.put("WarehouseName",data.getStringExtra("Name"));

            if(StringUtil.isStringNotEmpty(getValue(product,"PTId"))) {
                JSONArray packageProductList = product.getJSONArray("PackageDetail");
                for(int i2 = 0; i2<packageProductList.length(); i2++) {
                    JSONObject packProduct = packageProductList.getJSONObject(i2);
                    packProduct.put("WarehouseId",data.getStringExtra("Id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        // The whole list is sent again, so every line's stock is refreshed on each change.
        queryProductStock(); //仓库变更则再次查询库存
    }

    /**
     * Stores SNList as the string the picker returned; the row's amount field shows its length on
     * redraw.
     */
    private void onSnSelected(Intent data) {
        try {
            JSONObject product = productList.getJSONObject(selectedPosition);
            //把选中的序列号填充到选中位置的订单项中
            product.put("SNList",data.getStringExtra("SNList"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 查询商品库存
     */
    private void queryProductStock() {
        try {
            saleAndstorageBusiness.queryProductListStock(buildStockQueryArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens the lines for the stock query: a package contributes each of its PackageDetail
     * parts, and any other line contributes itself. Example: one plain line plus a two-part
     * package gives three entries. The parts are the same objects, not copies.
     */
    private JSONArray buildStockQueryArray() throws JSONException {
        JSONArray productCountList = new JSONArray();
        for(int i=0; i<productList.length(); i++) {
            JSONObject product = productList.getJSONObject(i);
            if(StringUtil.isStringNotEmpty(getValue(product, "PTId"))) { //套餐
                try {
                    JSONArray packageProductList = product.getJSONArray("PackageDetail");
                    for(int j = 0; j<packageProductList.length(); j++) {
                        JSONObject packProduct = packageProductList.getJSONObject(j);

                        packProduct.put("WarehouseId", getValue(packProduct, "WarehouseId"));
                        productCountList.put(packProduct);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                productCountList.put(product);
            }
        }
        return productCountList;
    }

    @Override
    public void handle(Object response, MessageType msgType) {
        try {
            if(response instanceof BusinessData) {
                BusinessData data = (BusinessData)response;
                if(data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // Each warehouse answered without permission is cleared from every row that
                    // uses it and from those rows' package parts, and confirmAndReturn then blocks
                    // saving until one is chosen.
                    if ("ACT_SaleOder_isUserHasWarehousePerm".equals(data.getActionName())) {
                        // Each entry carries WarehouseId and Perm, and an entry with Perm false
                        // clears every line using that warehouse.
                        if(data.getData().get("Data") instanceof JSONArray) {
                            JSONArray permList = data.getData().getJSONArray("Data");
                            for(int p = 0; p < permList.length(); p++) {
                                // adapter.items are the same objects as productList, so clearing
                                // here also makes confirmAndReturn demand a new warehouse.
                                for(JSONObject product : adapter.items) {
                                    if(!permList.getJSONObject(p).getBoolean("Perm")
                                            && permList.getJSONObject(p).getString("WarehouseId").equals(getValue(product,"WarehouseId"))) {
                                        product.put("WarehouseId","");
                                        product.put("WarehouseName","");
                                        if(StringUtil.isStringNotEmpty(getValue(product,"PTId"))) {
                                            JSONArray packageProductList = product.getJSONArray("PackageDetail");
                                            for(int i2 = 0; i2<packageProductList.length(); i2++) {
                                                JSONObject packProduct = packageProductList.getJSONObject(i2);
                                                packProduct.put("WarehouseId","");
                                            }
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }else if ("ACT_queryProductStock".equals(data.getActionName())) {
                        //商品库存数据
                        //构建商品ID-仓库ID和库存底表的键值对
                        JSONArray prodStockList = data.getData().getJSONArray(BusinessData.PARAM_DATA);
                        // The LockStockMap extra goes to the map builder together with the server
                        // stock, and may be null when the caller did not pass it.
                        Map<String,Double> lockStockMap = (Map<String,Double>)getIntent().getSerializableExtra("LockStockMap");
                        // Replaced on each answer, so it always reflects the latest warehouse
                        // choices.
                        productStockMap = ProductUtils.constructProductStockMapForMultiWarehouse(prodStockList,lockStockMap);
                        // isStockEnough has already set ShowRed by this point; the toast only
                        // informs, and the redraw below paints the names red.
                        if (!isStockEnough()){ //标红了相应的商品信息
                            if(UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
                                showToastMessage("标红商品（数量）库存不足，继续将导致负库存"); //提示用户
                            }else {
                                showToastMessage("标红商品（数量）库存不足，无法销售");
                            }


                        }
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares stock with the ordered count for each key of ProductId followed by WarehouseId.
     * Example: key P1W1 with stock 5 and 6 ordered gives false, and the lines with P1 in W1 turn
     * red. It returns true when not in multi-warehouse mode, when no stock answer has come yet, or
     * after a logged JSONException.
     */
    private boolean isStockEnough() {
        //构建订单项商品id和数量
        if (isMultiWarehouse){
            if(productStockMap != null) {
                try {
                    Map<String, Double> prodCountMap = ProductUtils.constructProductCountMapForMultiWarehouse(productList);
                    Map<String,Boolean> prodIsStockEnough = new HashMap<String, Boolean>();
                    Iterator<String> keysIte = productStockMap.keySet().iterator();
                    boolean hasEnough = true;
                    String key;
                    while(keysIte.hasNext()) {
                        key = keysIte.next();
                        // Every key in the stock map is looked up in the count map, and the
                        // comparison unboxes both values.
                        boolean tempHasEnough = productStockMap.get(key) >= prodCountMap.get(key);
                        // Works as hasEnough && tempHasEnough, so one short key keeps the result
                        // false.
                        hasEnough = tempHasEnough ? hasEnough : tempHasEnough;
                        prodIsStockEnough.put(key,tempHasEnough);
                    }

                    if(!hasEnough) {
                        for(int i=0; i<productList.length(); i++) {
                            JSONObject product = productList.getJSONObject(i);
                            if(StringUtil.isStringNotEmpty(getValue(product,"PTId"))) { //套餐
                                JSONArray packProductList = product.getJSONArray("PackageDetail");
                                boolean packShort = false;
                                for(int j=0; j<packProductList.length(); j++) {
                                    JSONObject packProduct = packProductList.getJSONObject(j);
                                    // A part is keyed with its own ProductId and the package
                                    // line's WarehouseId.
                                    key = packProduct.getString("ProductId") + product.getString("WarehouseId");
                                    // Keys with no stock entry count as enough.
                                    if(prodIsStockEnough.containsKey(key)) {
                                        if(!prodIsStockEnough.get(key)) {
                                            // A package with a short part is marked red.
                                            packShort = true;
                                            break;
                                        }
                                    }
                                }
                                product.put("ShowRed",packShort);

                            }else {
                                key = product.getString("ProductId") + product.getString("WarehouseId");
                                if(prodIsStockEnough.containsKey(key) && !prodIsStockEnough.get(key)) {
                                    product.put("ShowRed",true);
                                }else {
                                    product.put("ShowRed",false);
                                }
                            }
                        }
                        return false;
                    }else { //清除标红
                        // When nothing is short, every flag is cleared so that earlier red marks
                        // disappear.
                        for(int j=0; j<productList.length(); j++) {
                            JSONObject product = productList.getJSONObject(j);
                            product.put("ShowRed",false);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 订购商品列表适配器
     */
    private class ProductListAdapter extends ArrayAdapter<JSONObject> {
        List<JSONObject> items = new ArrayList<>();
        ProductListAdapter(List<JSONObject> list) {
            super(OrderOnlineSaleProductActivity.this, 0, list);
            this.items = list;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.item_order_online_sale_product, null);
            final JSONObject product = items.get(position);

            try {
                TextView tv_product_name = view.findViewById(R.id.tv_product_name);
                tv_product_name.setText(ProductUtils.getProductNameWithSpecificationProperty(product));

                if(isRedStopProduct  && getValue(product,"ProductState").equals("0")) //停用商品标红
                    ((TextView)view.findViewById(R.id.tv_product_name)).setTextColor(getResources().getColor(R.color.red));

                // The serial block is shown for SNManage "1" and hidden in mode 2 when IO is open.
                if(getValue(product,"SNManage").equals("1")) {
                    if(mode == 2 && UserLoginInfo.getInstances().getIsOpenIO())
                        view.findViewById(R.id.ll_sn_info).setVisibility(View.GONE);
                    else
                        view.findViewById(R.id.ll_sn_info).setVisibility(View.VISIBLE);
                }

                final Button must_add_sn_btn = (Button) view.findViewById(R.id.must_add_sn_btn);
                LinearLayout io_in_detail_ll_code_btn = (LinearLayout) view.findViewById(R.id.io_in_detail_ll_code_btn);
                final EditText amount = (EditText) view.findViewById(R.id.amount);
                // The amount field is read-only and shows how many serials are attached.
                amount.setEnabled(false);

                // The first matching case wins: the SNList length, then mode 1 waiting (serial
                // block hidden), then mode 1 showing SaleCount, then "0" in mode 2.
                if (StringUtil.isStringNotEmpty(getValue(product, "SNList"))) {
                    JSONArray snList;
                    try {
                        snList = new JSONArray(getValue(product, "SNList"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        snList = null;
                    }

                    amount.setText(StringUtil.intToString(snList.length()));
                } else if(mode == 1 && isWaitForConfirm){
                    view.findViewById(R.id.ll_sn_info).setVisibility(View.GONE);

                }else if(mode == 1 && !isWaitForConfirm) {
                    amount.setText(getValue(product,"SaleCount"));
                }else if(mode == 2){
                    amount.setText("0");
                }


                // selectedPosition must be set before the picker starts so that onSnSelected
                // writes to this line.
                must_add_sn_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedPosition = position;
                        Intent i = new Intent();
                        i.setAction(WiseActions.SelectSn_Action);
                        i.putExtra("classType", "OnlineOrder");
                        i.putExtra("ProductId", getValue(product, "ProductId"));
                        i.putExtra("WarehouseId", getValue(product, "WarehouseId"));
                        i.putExtra("BranchName",UserLoginInfo.getInstances().getBranchName());
                        i.putExtra("WarehouseName", getValue(product, "WarehouseName"));
                        i.putExtra("Position", position);

                        // NeedReturnCount is sent as IONCount, the number of serials expected.
                        i.putExtra("IONCount", getValue(product, "NeedReturnCount"));
                        if (StringUtil.isStringNotEmpty(getValue(product, "SNList"))) {
                            i.putExtra("SNList", getValue(product, "SNList"));
                        }

                        startActivityForResult(i, 12);
                    }
                });
                io_in_detail_ll_code_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedPosition = position;
                        String scanCount = amount.getText().toString();
                        // Both counts are compared as doubles, so "2" and "2.0" count as full, and
                        // scanning is then refused.
                        if (StringUtil.strToDouble(getValue(product, "NeedReturnCount")) == StringUtil.strToDouble(scanCount)) {
                            alert("序列号数量已满");
                            return;
                        }
                        Intent i = new Intent(WiseActions.SaleAddandIOoutScanSNCapture_Action);
                        i.putExtra("ClassType", "OnlineOrder");
                        i.putExtra("ScanHint", "请扫描商品 序列号");
                        i.putExtra("IsBusiContinuousScan",true);
                        i.putExtra("IsScanSaleSN",true);
                        i.putExtra("Position",position);
                        i.putExtra("ProductObj", product.toString());
                        i.putExtra("IONCount", getValue(product, "NeedReturnCount"));
                        i.putExtra("ProductId", getValue(product, "ProductId"));
                        i.putExtra("WarehouseId", getValue(product, "WarehouseId"));
                        if(StringUtil.isStringNotEmpty(getValue(product, "SNList"))){
                            i.putExtra("SNList", getValue(product, "SNList"));
                        }
                        startActivityForResult(i,12);
                    }
                });

                // Mode 1 hides both serial entry buttons and shows the detail link instead.
                if (mode == 1){
                    must_add_sn_btn.setVisibility(View.GONE);
                    io_in_detail_ll_code_btn.setVisibility(View.GONE);
                    view.findViewById(R.id.sn_detail).setVisibility(View.VISIBLE);
                }

                // The detail screen is looked up by saleId and the line's RelateSaleDetailId.
                view.findViewById(R.id.sn_detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        i.setAction(WiseActions.SNDisplayActivity_Action);
                        i.putExtra("ProductId",getValue(product, "ProductId"));
                        i.putExtra("BusiDetailId",getValue(product, "RelateSaleDetailId"));
                        i.putExtra("BusiId",saleId);
                        i.putExtra("IsIO",false);
                        i.putExtra("ProductName", getValue(product, "ProductName"));
                        baseAct.startActivity(i);
                    }
                });

                // ShowRed is set by isStockEnough and is read here with a default of false when
                // absent.
                if(getValue(product, "ShowRed", false)) {
                    tv_product_name.setTextColor(getResources().getColor(R.color.red));
                }

                TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
                // Example text: a SalePrice formatted to 12.50 with SaleCount 3 shows "12.50*3"
                // followed by ProductUnitName.
                tv_price.setText(StringUtil.parseMoneyView(StringUtil.parseMoneyEdit(product.getString("SalePrice"), MoneyDecimalDigits), MoneyDecimalDigits) + "*" + product.getString("SaleCount") + product.getString("ProductUnitName"));

                //标签
                String labelData = getValue(product, "ProductLabel");
                TextView labelText = (TextView) view.findViewById(R.id.tv_product);
                ProductUtils.setLabelDataToView(labelText,labelData);


                // Warehouse widgets exist only in multi-warehouse mode: a plain label in mode 1
                // and a picker in mode 2.
                if (isMultiWarehouse) {
                    String warehouseName = product.getString("WarehouseName");

                    if(mode == 1){
                        TextView tv_warehouse = (TextView) view.findViewById(R.id.tv_warehouse);
                        tv_warehouse.setText(warehouseName);
                        tv_warehouse.setVisibility(View.VISIBLE);
                    }else{
                        String id = product.getString("WarehouseId");

                        SelectView sv_warehouse = (SelectView) view.findViewById(R.id.sv_warehouse);
                        sv_warehouse.setText(warehouseName);
                        sv_warehouse.setVisibility(View.VISIBLE);
                        // A locked item loses its warehouse both on screen and in productList
                        // the first time the row is drawn, so the user has to pick another one.
                        if(getValue(product,"IsLocked").equals("1") && lockedWarehouseCleared.add(product)) {
                            sv_warehouse.setText("");
                            id = "";
                            // product is the same object as this productList entry, so the clear
                            // also reaches the saved result.
                            productList.getJSONObject(position).put("WarehouseId","");
                            productList.getJSONObject(position).put("WarehouseName","");
                        }
                        sv_warehouse.setViewState(true);
                        // Captured for the click, so a cleared locked line opens the picker with
                        // no preselection.
                        final String finalId = id;
                        sv_warehouse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedPosition = position;
                                selectWarehouse(finalId); //点击选择仓库
                            }
                        });
                    }
                }else {
                    // With no warehouse column, the price is moved to the left edge.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tv_price.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    tv_price.setLayoutParams(layoutParams);
                }

                ImageView iv_extra = view.findViewById(R.id.iv_extra);
                CrossImageView miv_package = view.findViewById(R.id.miv_package);
                // A package gets the package badge and combined part images, and in mode 1 tapping
                // the row opens its detail.
                if (product.has("PackageDetail")) {
                    iv_extra.setImageResource(R.drawable.order_product_tc);
                    iv_extra.setVisibility(View.VISIBLE);
                    if(mode == 1) {
                        view.findViewById(R.id.rl_product).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openPackageActivity(product);
                            }
                        });
                    }
                    miv_package.setImages(product.getJSONArray("PackageDetail"));
                } else {
                    miv_package.setSingleImage(product.getString("ProductImg"));
                    // A non-package line with Ext3 "1" gets the other badge.
                    if (product.has("Ext3") && product.getString("Ext3").equals("1")) {
                        iv_extra.setImageResource(R.drawable.order_product_tj);
                        iv_extra.setVisibility(View.VISIBLE);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }
}
