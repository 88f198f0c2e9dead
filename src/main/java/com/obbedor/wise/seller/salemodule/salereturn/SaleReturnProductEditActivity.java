/*
 * Edits one returned-product row of the sale return list: the row at the Position extra in
 * SaleReturnAddActivity.listData is rewritten in place on save, or removed on delete. Start-up
 * reads the row's values from the launching intent and asks the business layer for product details
 * by warehouse and product. The reply arrives in handle, which fills the form and then requests
 * per-unit near and special prices that are merged into unitList. Price, count, total, tax rate
 * and tax amount recompute each other through text watchers that share one re-entrancy flag, and
 * an optional discount field stays in step with the price against refPrice. For serial-managed
 * products the count follows the number of chosen serials, and saving also updates the shared
 * serial map.
 */
package com.obbedor.wise.seller.salemodule.salereturn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.salemodule.sale.SaleAddActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleReturnProductEditActivity extends BaseActivity {

    /**
     * Business helper built with this activity; its replies are handled in handle under the action
     * names checked there.
     */
    SaleAndStorageBusiness business = null;
    String productId = "";
    /**
     * Price type code written back with the row. It starts as the intent's PriceType and is
     * replaced by a unit choice ("1", "2", "3", "7" or "99") or by the price picker's SelectedId.
     */
    String priceType = "1";//价格类型
    /**
     * Base of the discount rate. When it parses to zero, the discount and price watchers stop
     * before syncing, so neither divides by it.
     */
    String refPrice = "";//参考价

    String productImageUrl = "";
    private String sourceActivityName = "PurchasedDetailProductActivity";
    private TitleBarView titleBar = null;
    private String returnPrice = "";
    private String returnCount = "";
    private String taxRate = "";
    private String taxAmt = "";
    private String clientRank = "";
    /**
     * Largest count the user may return. The count watcher clamps to it, and the plus button needs
     * at least 1 of headroom below it.
     */
    private double needReturnCount = 0;

    private String stockCount = "";
    /**
     * Index of the edited row in SaleReturnAddActivity.listData, used by both save and delete.
     */
    private int position = 0;
    private DropDownView unitDropView = null;
    private FormEditText priceEdit = null;
    private EditText countEdit = null;
    private FormEditText totalAmtEdit = null;
    private FormEditText taxRateEdit = null;
    private FormEditText taxAmtEdit = null;

    /**
     * Shared guard for the price, count, total and tax-rate watchers. Each watcher clears it
     * before writing to other fields and sets it back afterwards, so those writes do not set off
     * the other three. Every early return inside a watcher has to restore it, or all four fields
     * stop recalculating.
     */
    private boolean textChangeEnabled = true;
    /**
     * Serial management flag from the product data. A non-zero value, together with isOpenSn and
     * an IsOpenIO of zero, switches the count to serial-driven mode.
     */
    private int snManagedFlag = 0;

    private Button shortBtn = null;
    private Button plusBtn = null;
    private Button mustAddSnBtn = null;

    /**
     * Intent ActionType; save writes back only for the SaleReturnAdd action or the warehouse
     * return action.
     */
    private String actionType = "";
    private String unitId = "";
    private String unitName = "";
    /**
     * "0" marks a unit that accepts only whole counts; it is checked both while typing and on
     * save.
     */
    private String isDecimal = "";

    private String mainUnitName = "";
    private String warehouseId = "";
    private String warehouseName = "";    
    private String branchName = "";
    private String specialPrice;

    /**
     * Serials currently attached to the row. A result from the serial screen replaces this array.
     */
    private JSONArray snList = null;
    /**
     * Snapshot of snList taken on entry. On save, serials found here but missing from snList are
     * removed from the shared serial map.
     */
    private JSONArray snListCopy = null;
    /**
     * Sale type from the intent. A value of 1 selects wholesale prices and the wholesale price
     * permission; any other value selects retail.
     */
    private int saleType = 0;
    private boolean hasSn = false;
    private TextView stockCountView = null;
    private TextView costPriceView = null;

    private FormRemarkEditText remarkEdit = null;
    /**
     * Lets the warehouse drop-down setup run on the first bind only, although bindProductData also
     * runs after each warehouse change.
     */
    private boolean firstLoad = true;
    private DropDownView warehouseDropView;
    private boolean isWarehouseAction = false;
    private String returnRemark = "";

    /**
     * Enable flags for the plus and minus buttons, recomputed by refreshCountButtons. The click
     * handlers ignore taps while a flag is false.
     */
    private boolean plusEnabled = true;
    private boolean shortEnabled = true;
    private EditText discountEdit;
    /**
     * Units from the merchandise reply. They are later enriched with SpecialPrice and NearPrice
     * and passed to the unit picker.
     */
    private JSONArray unitList;
    /**
     * Each flag is set while its watcher pushes a value into the other field (discount into price,
     * price into discount) and is cleared in that watcher's afterTextChanged.
     */
    private boolean discountSyncing = false;
    private boolean priceSyncing = false;

    /**
     * Only inflates the layout; everything else happens in initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchased_return_product_edit);

        initViews();
    }

    /**
     * Reads the row's values from the intent, wires views and listeners, then starts two lookups
     * whose results come back later: product details (through handle, which fills the form) and
     * the client's rank. Anything that depends on the product, such as the unit list, stock and
     * serial mode, is set only after the first reply.
     */
    private void initViews(){
        business = new SaleAndStorageBusiness(this);
        titleBar = findViewById(R.id.titleBar);
        productId = getIntent().getStringExtra("ProductId");
        returnCount = getIntent().getStringExtra("ReturnCount");
        returnPrice = getIntent().getStringExtra("ReturnPrice");
        taxRate = getIntent().getStringExtra("TaxRate");
        position = getIntent().getIntExtra("Position", 0);
        actionType = getIntent().getStringExtra("ActionType");
        if(getIntent().hasExtra("ReturnRemark"))//备注
            returnRemark = getIntent().getStringExtra("ReturnRemark");

        if(getIntent().hasExtra("ClientRank"))
            clientRank = getIntent().getStringExtra("ClientRank");

        remarkEdit = findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);

        // Product type 2 hides the remark field; bindProductData hides the attribute row for the
        // same type.
        if(BusiUtil.getProductType() == 2){
            remarkEdit.setVisibility(View.GONE);
        }

        // The warehouse return action adds the warehouse picker and writes WarehouseId and
        // WarehouseName back on save.
        isWarehouseAction = actionType.equals(WiseActions.SaleReturnAddForWarehouse_Action);

        saleType = getIntent().getIntExtra("SaleType",0);//进货或者是销售类型
        priceType = getIntent().getStringExtra("PriceType");//价格类型

        // The cost price row follows the permission that matches the sale type: the wholesale
        // price permission for type 1, the retail price permission otherwise.
        if (saleType != 1){
            if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
                findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
            }
        }else{
            if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){
                findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
            }
        }

        refPrice = BusiUtil.getValueFromIntent(getIntent(), "RefPrice");//参考价

        // A missing extra means no limit: Double.MAX_VALUE keeps both the count clamp and the
        // plus-button check from ever applying.
        if(getIntent().hasExtra("NeedReturnCount"))
            needReturnCount = StringUtil.strToDouble(getIntent().getStringExtra("NeedReturnCount"));
        else
            needReturnCount = Double.MAX_VALUE;
        unitId = getIntent().getStringExtra("UnitId");
        unitName = getIntent().getStringExtra("UnitName");
        isDecimal = getIntent().getStringExtra("IsDecimal");
        warehouseId = getIntent().getStringExtra("WarehouseId");
        warehouseName = getIntent().getStringExtra("WarehouseName");
        branchName = getIntent().getStringExtra("BranchName");
        // SNList arrives as a JSON array string. An empty string leaves snList null, and a parse
        // failure is only printed.
        if(getIntent().hasExtra("SNList")){
            try {
                if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
                    snList = new JSONArray(getIntent().getStringExtra("SNList"));
                // The copy is a separate array holding the same element objects. It keeps the
                // entry set even after snList is replaced by a new array from the serial screen.
                if(snList != null){
                    snListCopy = new JSONArray();
                    for (int i = 0; i < snList.length(); i++) {//保留进入时的序列号副本
                        snListCopy.put(snList.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        hasSn = getIntent().getBooleanExtra("IsHasSN", false);

        // An empty tax rate becomes "0", so the tax field and the tax arithmetic start from a
        // number.
        if(StringUtil.isStringEmpty(taxRate)){
            taxRate = "0";
        }

        taxAmt = getIntent().getStringExtra("TaxAmt");


        unitDropView = findViewById(R.id.unitName);
        priceEdit = findViewById(R.id.price);
        priceEdit.initLabel(1.5f);
        countEdit = findViewById(R.id.count);
        totalAmtEdit = findViewById(R.id.totalAmt);
        taxRateEdit = findViewById(R.id.taxRate);
        taxAmtEdit = findViewById(R.id.taxAmt);
        shortBtn = findViewById(R.id.short_btn);
        plusBtn = findViewById(R.id.plus_btn);
        discountEdit = findViewById(R.id.et_discount);
        mustAddSnBtn = findViewById(R.id.must_add_sn_btn);

        // The tax rate row shows only when isOpenSaleTaxRate is 1, and save validates the rate
        // only in that case.
        if(1 == isOpenSaleTaxRate)
            findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ll_rate).setVisibility(View.GONE);

        // Product details are requested for the row's warehouse. The success reply reaches handle,
        // which binds the form and then requests unit prices.
        try {
            business.queryMerchandiseById(warehouseId, productId);//根据仓库和商品id查询
        } catch (JSONException e) {
            e.printStackTrace();
        }

        titleBar.setTitle("退货商品");
        ((TextView)findViewById(R.id.title)).setText("退货信息");
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, v -> onSaveClick(v), "保存");

        findViewById(R.id.delete_product).setOnClickListener(v -> confirmDelete(v));

        // The contact name drives both the client rank lookup and the price picker.
        final String contactName = getIntent().getStringExtra("ContactName");

        queryClientRank(contactName);

        // Tapping this area opens the price selector with request code 102; onActivityResult
        // accepts its result only with result code 3.
        LinearLayout ll = findViewById(R.id.btn);
        ll.setVisibility(View.VISIBLE);
        ll.setOnClickListener(v -> openPriceSelect(contactName, v));

        findViewById(R.id.product_image).setOnClickListener(v -> onProductImageClick(v));
    }

    private void onSaveClick(View v) {
        saveReturnProduct();
    }

    /**
     * Asks for confirmation before the row is removed.
     */
    private void confirmDelete(View v) {
        confirm("确定删除该退货商品吗？", (dialog, which) -> onDeleteConfirmed(dialog, which));
    }

    /**
     * Removes the row at position from the shared list and closes without writing any of the edits
     * back.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        SaleReturnAddActivity.listData.remove(position);

        baseAct.finish();
    }

    /**
     * Starts the price selector with the current unit, product, price type and typed price so it
     * can show the current choice. BranchId is forwarded only when the launching intent had it.
     */
    private void openPriceSelect(String contactName, View v) {//控制了价格类型

        Intent intent ;
        intent = new Intent();
        intent.setAction(WiseActions.PriceSelect_Action);
        intent.putExtra("Type","1");
        intent.putExtra("ContactName",contactName);
        intent.putExtra("ProductUnit",unitId);//计量单位，销售单位
        intent.putExtra("ProductId",productId);
        if(getIntent().hasExtra("BranchId"))
            intent.putExtra("BranchId",getIntent().getStringExtra("BranchId"));
        intent.putExtra("IsOrder",true);
        intent.putExtra("SelectedId", priceType);
        intent.putExtra("Price", priceEdit.getText());
        startActivityForResult(intent, 102);
    }

    private void onProductImageClick(View v) {
        showProductImage(productImageUrl);
    }

    /**
     * Looks up the client by name. The reply updates clientRank, which the unit picker later
     * receives; until it arrives, clientRank holds the intent's ClientRank or an empty string.
     */
    private void queryClientRank(String contactName) {
        JSONObject queryParams = new JSONObject();
        try {
            queryParams.put("ClientName", contactName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncRequestUtil.getInstance(this).request(data -> parseClientRank(data), queryParams, APPUrl.URL_SaleAndStorage_QueryClientByName);
    }

    /**
     * Unknown clients get rank "0", and known ones take ClientRank from the Data object. A missing
     * Data key throws JSONException to the caller.
     */
    private void parseClientRank(JSONObject data) throws JSONException {
        boolean clientExist = data.getJSONObject("Data").getBoolean("ClientIsExist");
        if(!clientExist){
            clientRank="0";//不存在
        }else{
            clientRank = data.getJSONObject("Data").getString("ClientRank");
        }
    }

    /**
     * Save is refused when the count text is exactly "0", and the message shown then depends on
     * whether serials are attached.
     */
    private void saveReturnProduct() {
        try {
            if(!countEdit.getText().toString().equals("0") ){
                // The SaleReturnAdd_Action and warehouse return paths validate, write the row back
                // and close the screen.
                if(actionType.equals(WiseActions.SaleReturnAdd_Action) || isWarehouseAction){//销售退货
                    // Each rule is a JSON object holding a tip label, a required flag, the value
                    // and a type code. All rules go to Validator.validatorData in one array.
                    JSONArray validateDataList = new JSONArray();

                    // The fields are read into the member variables first, so validation and the
                    // write-back use the same values.
                    returnPrice = priceEdit.getText();
                    returnCount = countEdit.getText().toString();
                    taxRate = taxRateEdit.getText();
                    returnRemark = remarkEdit.getText().toString();

                    validateDataList.put(new JSONObject().put(Validator.Param_Tip,"单价")
                            .put(Validator.Param_MustInput, true)//是否必填
                            .put(Validator.Param_Value,returnPrice)
                            .put(Validator.Param_Type,4));

                    validateDataList.put(new JSONObject().put(Validator.Param_Tip,"数量")
                            .put(Validator.Param_MustInput, true)//是否必填
                            .put(Validator.Param_Value,returnCount)
                            .put(Validator.Param_Type,16));

                    validateDataList.put(new JSONObject().put(Validator.Param_Tip,"总价")
                            .put(Validator.Param_MustInput, true)//是否必填
                            .put(Validator.Param_Value,totalAmtEdit.getText())
                            .put(Validator.Param_Type,4));

                    // The tax rate rule is added only when the tax row is shown.
                    if(1 == isOpenSaleTaxRate){
                        validateDataList.put(new JSONObject().put(Validator.Param_Tip,"税率")
                                .put(Validator.Param_MustInput, true)//是否必填
                                .put(Validator.Param_Value,taxRate)
                                .put(Validator.Param_Type,15));
                    }

                    JSONObject result = Validator.validatorData(validateDataList);

                    // On failure the validator's message is shown and nothing is written.
                    if(!result.getBoolean(Validator.Param_CanExecute)){
                        alert(result.getString(Validator.Param_ErrorMsg));
                        return;
                    }

                    // A whole-number unit (isDecimal "0") rejects any count that fails
                    // CommonUtil.checkInt, and the row stays unchanged.
                    if("0".equals(isDecimal) && !CommonUtil.checkInt(returnCount)){
                        alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                        return;
                    }

                    // The map is the list's own entry, so the puts below change the row in place
                    // for the list screen.
                    Map<String, Object> data = SaleReturnAddActivity.listData.get(position);
                    data.put("TaxRate",taxRate);

                    taxAmt = taxAmtEdit.getText();
                    data.put("TaxAmt",taxAmt);
                    // AfterTaxAmt is the total plus the tax amount as a number; for example, total
                    // 100.00 and tax 13.00 give 113.0.
                    data.put("AfterTaxAmt",StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(taxAmt));//含税金额
                    data.put("ProductUnitName",unitName);
                    data.put("ProductUnit",unitId);
                    data.put("IsDecimal",isDecimal);

                    // ReturnAmt is copied from the total field rather than recomputed from price
                    // times count, so a total edited by hand is kept.
                    data.put("ReturnAmt",totalAmtEdit.getText());
                    data.put("ReturnPrice",returnPrice);
                    data.put("ReturnCount",returnCount);
                    data.put("PriceType",priceType);
                    data.put("RefPrice",refPrice);
                    data.put("ReturnRemark",returnRemark);
                    data.put("DiscountRate",discountEdit.getText().toString());
                    // Only the warehouse return path writes the warehouse choice back.
                    if(isWarehouseAction){
                        data.put("WarehouseId",warehouseId);
                        data.put("WarehouseName",warehouseName);
                    }

                    // SpecialPrice is written only when the unit picker supplied one; otherwise
                    // the row's existing value is left as it is.
                    if(StringUtil.isStringNotEmpty(specialPrice))
                        data.put("SpecialPrice",specialPrice);



                    // Serial data is written only in serial-driven mode. The row gets the current
                    // list, serials dropped since entry leave the shared map, and the current ones
                    // are merged into it.
                    if(isOpenSn && snManagedFlag != 0 && IsOpenIO == 0) {
                        data.put("SNList",snList);

                        //遍历
                        removeDeletedSn();
                        saveSnMap(snList);
                    }

                    finish();
                }
            }else{ // 数量为0
                // A zero count with attached serials points the user to the serial button;
                // otherwise a plain count error is shown.
                if(snList != null && snList.length()>0){
                    AndroidUtil.showToastMessage(this,"请新增商品序列号/请选择商品序列号",Toast.LENGTH_LONG);
                }else{
                    alert("数量必须大于0");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each serial in the entry snapshot, searches snList by SerialId and removes from the
     * shared map, for this product, every serial no longer present. Nothing happens without a
     * snapshot, and a null snList removes every snapshot serial.
     */
    private void removeDeletedSn() {

        if (snListCopy != null) {

            for (int i = 0; i < snListCopy.length(); i++) {

                try {
                    String serialId = snListCopy.getJSONObject(i).getString("SerialId");

                    boolean isNeedRemove = true;
                    if (snList != null) {
                        for (int j = 0; j < snList.length(); j++) {
                            if (snList.getJSONObject(j).getString("SerialId").equals(serialId)) {
                                isNeedRemove = false;
                                break;
                            }
                        }
                    }

                    if (isNeedRemove) {
                        SaleAddActivity.removeSnFromAllSnMap(productId, serialId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * 保存退货商品的sn到全局的map中
     *
     * @param snList
     */
    private void saveSnMap(JSONArray snList) {
        // An empty or null list, or a null shared map, leaves the map untouched. For an existing
        // product entry, only serials whose SerialId is not already listed are appended, so saving
        // twice adds no duplicates; a new entry takes every element.
        if (snList != null && snList.length() != 0) {
            if (allSnMap == null)
                return;

            if (allSnMap.containsKey(productId)) {
                List<JSONObject> list = allSnMap.get(productId);
                for (int i = 0; i < snList.length(); i++) {
                    try {
                        if (!containsSerial(list, snList.getJSONObject(i).getString("SerialId")))
                            list.add(snList.getJSONObject((i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                allSnMap.put(productId, list);
            } else {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (int i = 0; i < snList.length(); i++) {
                    try {
                        list.add(snList.getJSONObject((i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                allSnMap.put(productId, list);
            }
        }
    }

    /**
     * Linear search by SerialId. Items without that key read as empty strings through optString.
     */
    private boolean containsSerial(List<JSONObject> list, String serialId) {
        for (JSONObject item : list) {
            if (serialId.equals(item.optString("SerialId")))
                return true;
        }
        return false;
    }

    /**
     * Receives business replies. A successful product reply fills the form and then asks for near
     * and special prices per unit, and the price reply is merged into unitList. Any unsuccessful
     * reply shows its message in a dialog.
     */
    @Override
    public void handle(Object data, MessageType msgType) {
        try {
            if(data instanceof BusinessData){
                BusinessData businessData = (BusinessData) data;

                if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if("ACT_QueryMerchandiseById".equals(businessData.getActionName())){

                        bindProductData(businessData);
                        // This request has to follow bindProductData, because the handler for its
                        // reply reads unitList, which is set there.
                        business.queryUnitListForProductNearPrice("2",productId,getIntent().getStringExtra("ContactName"), UserLoginInfo.getInstances().getBranchId());

                    } else if("ACT_queryUnitListForProductNearPrice".equals(businessData.getActionName())){
                        // For each unit, the first reply entry with the same UnitId (ignoring
                        // case) copies over its SpecialPrice and NearPrice when present. Units
                        // without a match keep their fields.
                        JSONArray unitNearPriceList = businessData.getData().getJSONArray("Data");
                        int count = unitList.length();
                        for (int i = 0; i < count; i++) {
                            String unitId = unitList.getJSONObject(i).getString("UnitId");

                            int countNearPrice = unitNearPriceList.length();
                            for (int j = 0; j < countNearPrice; j++) {
                                String unitIdData = unitNearPriceList.getJSONObject(j).getString("UnitId");

                                if(unitId.toLowerCase().equals(unitIdData.toLowerCase())){
                                    if(unitNearPriceList.getJSONObject(j).has("SpecialPrice"))
                                        unitList.getJSONObject(i).put("SpecialPrice",unitNearPriceList.getJSONObject(j).getString("SpecialPrice"));//新增特殊价字段

                                    if(unitNearPriceList.getJSONObject(j).has("NearPrice"))
                                        unitList.getJSONObject(i).put("NearPrice",unitNearPriceList.getJSONObject(j).getString("NearPrice"));//新增最近一次价格

                                    break;
                                }
                            }
                        }
                    }
                } else {
                    sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Minus is enabled only above 1, so the buttons never step the count below 1. Plus needs at
     * least 1 of headroom under needReturnCount. Example: with 5 allowed, a count of 4.5 leaves
     * 0.5, so plus turns off; a count of 1 turns minus off.
     */
    private void refreshCountButtons(){

        double countValue = StringUtil.strToDouble(countEdit.getText().toString());
        if (countValue <= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
            shortEnabled = false;
        } else{
            shortEnabled = true;
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }

        if(StringUtil.sub(needReturnCount,countValue) >= 1){
            plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
            plusEnabled = true;
        }else {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            plusEnabled = false;
        }
    }

    /**
     * Fills the form from the merchandise reply: serial mode, names, stock, unit prices, price and
     * count from the intent, totals and image, then attaches the watchers. It runs on the first
     * reply and again after each warehouse change.
     */
    private void bindProductData(BusinessData data) {
        try {
            JSONObject productData = data.getData().getJSONObject("Data");

            if(productData.has(PurchasedModifyDataAdapter.PARAM_SNManage))
                snManagedFlag=productData.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);

            // The serial icon shows whenever the product is serial managed and serials are on,
            // even when IsOpenIO keeps the serial button hidden.
            if(snManagedFlag != 0 && isOpenSn){
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }

            // Serial-driven mode makes the count read-only, so it changes only through the serial
            // screen's result. A related sale with existing serials selects from that sale; every
            // other case adds new serials.
            if(snManagedFlag != 0 && isOpenSn  && IsOpenIO == 0){

                if(SaleReturnAddActivity.relateSale && hasSn)
                    mustAddSnBtn.setText("选择序列号");
                else
                    mustAddSnBtn.setText("新增序列号");

                shortBtn.setVisibility(View.GONE);
                plusBtn.setVisibility(View.GONE);
                mustAddSnBtn.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);//不可写

                mustAddSnBtn.setOnClickListener(v -> openSnSelect(v));
            }else{
                // Manual mode shows the plus and minus buttons and makes the count writable.
                shortBtn.setVisibility(View.VISIBLE);
                plusBtn.setVisibility(View.VISIBLE);
                mustAddSnBtn.setVisibility(View.GONE);
                countEdit.setEnabled(true);//可写

                shortBtn.setOnClickListener(v -> decreaseCount(v));

                plusBtn.setOnClickListener(v -> increaseCount(v));
            }

            String productName = BusiUtil.getValue(productData, PurchasedModifyDataAdapter.PARAM_ProductName);

            ((TextView)findViewById(R.id.product_name)).setText(productName);
            remarkEdit.setText(returnRemark);
            String productForm = BusiUtil.getValue(productData, PurchasedModifyDataAdapter.PARAM_ProductForm);

            ((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
            if(BusiUtil.getProductType() == 2){
                findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            }else{
                findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
                String attribute = "";
                if(productData.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
                    attribute = productData.getString(PurchasedModifyDataAdapter.PARAM_PropertyList);

                ((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(BusiUtil.formatPropertyList(attribute)));
            }

            stockCountView = findViewById(R.id.product_stockCount);
            costPriceView = findViewById(R.id.cost_price);

            // Stock is formatted to the unit's decimal rule first, and showStockCount then splits
            // this value.
            stockCount = StringUtil.getCountByUnit(BusiUtil.getValue(productData, PurchasedModifyDataAdapter.PARAM_StockCount), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());

            // Read as IsOpenIO == 1 || (IsOpenIO == 0 && multi-warehouse), because && binds
            // tighter than ||.
            if(IsOpenIO == 1 || IsOpenIO == 0 && UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
                ((TextView) findViewById(R.id.tv_stock_count)).setText("可用库存：");

            // Takes the first unit with IsMainUnit 1, and from it the name, the id and the retail
            // or wholesale price chosen by saleType.
            unitList = productData.getJSONArray("UnitList");
            String mainUnitId = "";
            String mainUnitPrice = "";
            int count = unitList.length();
            for (int i = 0; i < count; i++) {
                if(unitList.getJSONObject(i).getInt("IsMainUnit") == 1){
                    mainUnitName = unitList.getJSONObject(i).getString("UnitName");//主单位
                    mainUnitId = unitList.getJSONObject(i).getString("UnitId");
                    if(saleType != 1)
                        mainUnitPrice = unitList.getJSONObject(i).getString("SalePrice");
                    else
                        mainUnitPrice = unitList.getJSONObject(i).getString("PFPrice");

                    break;
                }
            }

            //设置默认的价格
            int count1 = unitList.length();
            // For the row's unit, matched by UnitId ignoring case, shows the stock split into that
            // unit plus a main-unit remainder, and shows that unit's price.
            for (int k = 0; k < count1; k++) {
                if(unitList.getJSONObject(k).getString("UnitId").toLowerCase().equals(unitId.toLowerCase())){
                    showStockCount(unitList.getJSONObject(k).getString("UnitRatio"), unitName);

                    String unitPrice = "";
                    if(saleType != 1)
                        unitPrice = unitList.getJSONObject(k).getString("SalePrice");//零售价
                    else
                        unitPrice = unitList.getJSONObject(k).getString("PFPrice");//批发价
                    costPriceView.setText(StringUtil.parseMoneySplitView(unitPrice,MoneyDecimalDigits) + "/" + unitName);

                    break;
                }
            }

            // When the row already uses the main unit, the split is replaced by the plain stock
            // and the main unit's price.
            if (mainUnitId.toLowerCase().equals(unitId.toLowerCase())) {
                stockCountView.setText(stockCount + mainUnitName);
                costPriceView.setText(StringUtil.parseMoneySplitView(mainUnitPrice,MoneyDecimalDigits) + "/" + mainUnitName);
            }

            //销售单位设置
            unitDropView.setText(unitName);
            // The unit is fixed when the product has one unit or the return relates to a sale;
            // otherwise a tap opens the unit picker with request code 1.
            boolean relateSale = SaleReturnAddActivity.relateSale;
            if (unitList.length() == 1 || relateSale) {
                unitDropView.setDisable(false);
            } else {
                unitDropView.setOnClickListener(v -> openUnitSelect(v));
            }

            TextView referPriceLabel = findViewById(R.id.refer_price_label);
            if (saleType == 0 || saleType == 2)
                referPriceLabel.setText("零售价：");
            else if (saleType == 1)
                referPriceLabel.setText("批发价：");

            // On the first bind these values are set before bindTextWatchers runs, so the total is
            // computed directly below. Example: count 3 at price 2.50 gives 7.50.
            priceEdit.setText(StringUtil.parseMoneyEdit(returnPrice,MoneyDecimalDigits));
            countEdit.setText(StringUtil.getCountByUnit(returnCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));

            // The discount row appears only when the intent carries DiscountRate, and its watchers
            // are attached only then.
            if(getIntent().hasExtra("DiscountRate")){
                initDiscountWatchers(getIntent().getStringExtra("DiscountRate"));
            }

            // The total is count times price taken from the intent strings, formatted to
            // MoneyDecimalDigits.
            totalAmtEdit.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(returnCount)*StringUtil.strToDouble(returnPrice),MoneyDecimalDigits));
            taxRateEdit.setText(taxRate);
            taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmt,MoneyDecimalDigits));
            productImageUrl = BusiUtil.getValue(productData,PurchasedModifyDataAdapter.PARAM_ProductImg);
            ImageView productImage = findViewById(R.id.product_image);

            // Without an image URL, the image view keeps its layout default.
            if(StringUtil.isStringNotEmpty(productImageUrl)){
                AsyncImageLoader imageLoader = new AsyncImageLoader(this, isHidePicture);
                imageLoader.loadDrawableByPicasso(productImage, productImageUrl, R.drawable.no_photo);
            }

            // The buttons reflect the initial count before the watchers take over updating them.
            refreshCountButtons();

            bindTextWatchers();

            // On the warehouse return path, the warehouse picker is shown once with the row's
            // warehouse. A ReturnState of "1" locks it by removing the click handler and the
            // arrow.
            if (firstLoad) {
                if (actionType.equals(WiseActions.SaleReturnAddForWarehouse_Action)) {
                    firstLoad = false;

                    warehouseDropView = findViewById(R.id.ddv_warehouse);
                    warehouseDropView.setVisibility(View.VISIBLE);
                    warehouseDropView.setText(warehouseId, warehouseName);

                    warehouseDropView.setOnClickListener(v -> openWarehouseSelect(v));

                    if (getIntent().hasExtra("ReturnState") && getIntent().getStringExtra("ReturnState").equals("1")){

                        warehouseDropView.setOnClickListener(null);
                        warehouseDropView.setArrawVisible(false);
                    }
                } else {
                    unitDropView.setFirstLineVisiable(false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the serial screen with request code 2. A related-sale row with serials goes to the
     * select screen with the sale detail id and the current list under SNList. Other rows go to
     * the add screen, which receives the list under the key SnList. NeedReturnCount is passed only
     * for related sales.
     */
    private void openSnSelect(View v) {
        Intent intent = new Intent();
        intent.putExtra("ProductId", productId);
        intent.putExtra("WarehouseId", warehouseId);
        boolean relateSale = SaleReturnAddActivity.relateSale;
        if(relateSale && hasSn){
            intent.putExtra("NeedReturnCount",needReturnCount);
            intent.setAction(WiseActions.SelectSn_Action);
            intent.putExtra("classType","addSaleReturn");//销售退货选择序列号
            intent.putExtra("SaleDetailId",getIntent().getStringExtra("SaleDetailId"));
            intent.putExtra("SNList", snList.toString());

        }else{
            if(relateSale)
                intent.putExtra("NeedReturnCount",needReturnCount);
            intent.setAction(WiseActions.AddSn_Action);
            intent.putExtra("ClassType", "addSaleReturnProductEdit");
            intent.putExtra("Position", position);
            intent.putExtra("WarehouseName", warehouseName);
            intent.putExtra("ProductId", productId);
            intent.putExtra("BranchName", branchName);
            if (snList != null)
                intent.putExtra("SnList", snList.toString());
        }
        startActivityForResult(intent, 2);
    }

    /**
     * Steps the count down by 1 when it is above 1; empty text, or an exception while parsing,
     * sets "0". The setText also runs the count watcher, which recomputes the totals.
     */
    private void decreaseCount(View v) {
        if(!shortEnabled)
            return;

        String text = countEdit.getText().toString();

        try {
            if (StringUtil.isStringEmpty(text)) {
                countEdit.setText("0");
            } else if (StringUtil.strToDouble(text) > 1) {
                countEdit.setText(StringUtil.formatCount((StringUtil.strToDouble(text) - 1),UserLoginInfo.getInstances().getCountDecimalDigits()));
            }
        } catch (Exception e) {
            countEdit.setText("0");
        }

        refreshCountButtons();
    }

    /**
     * Steps the count up by 1, or sets "1" when the field is empty. The count watcher then clamps
     * the value to needReturnCount and recomputes the total.
     */
    private void increaseCount(View v) {
        if(!plusEnabled)
            return;

        String text = countEdit.getText().toString();
        try {
            if (StringUtil.isStringEmpty(text)) {
                countEdit.setText("1");
            } else
                countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(text) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
        } catch (Exception e) {
            countEdit.setText("1");
        }

        refreshCountButtons();
    }

    /**
     * Sends the unit picker the enriched unit list, the current unit and the client rank, with
     * request code 1.
     */
    private void openUnitSelect(View v) {
        Intent intent = new Intent();
        intent.setAction(WiseActions.BillProductUnitSelect_Action);
        intent.putExtra("UnitList", unitList.toString());
        intent.putExtra("UnitId", unitId);
        intent.putExtra("ClientRank",clientRank);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the warehouse picker with request code 3. Its result triggers a new product-detail
     * query for the chosen warehouse.
     */
    private void openWarehouseSelect(View v) {
        Intent intent = new Intent();
        intent.putExtra("SelectedId", warehouseDropView.getSelectValue());
        intent.putExtra("ActionType", "1");

        intent.setAction(WiseActions.CommonHasHeadSelect_Action);

        startActivityForResult(intent, 3);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Dispatches on request code: 1 is a unit choice, 2 returns serials (result code 2), 102 is
     * the price picker (result code 3) and 3 is a warehouse (result code 1). A null data intent
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requstCode, int resultCode, Intent data) {
        if (data != null) {
            if (1 == requstCode) {
                // On a unit change, the base price is the retail or wholesale price the user has
                // permission for. The first non-empty of near price (type "3"), special price
                // (type "7") and client price (type "99") then overrides it, while refPrice keeps
                // only the base price. Example: sale price 10 and near price 9 give price 9, type
                // "3" and refPrice 10.
                unitId = data.getStringExtra("UnitId");
                unitName = data.getStringExtra("UnitName");
                isDecimal = data.getStringExtra("IsDecimal");

                String price = "";
                String clientPrice = data.getStringExtra("ClientPrice");//客户价
                String specialPrice = data.getStringExtra("SpecialPrice");//特殊价
                String salePrice = data.getStringExtra("SalePrice");//零售价
                String pfPrice = data.getStringExtra("PFPrice");//批发价

                String nearPrice = data.getStringExtra("NearPrice");//最近价


                if(saleType != 1){
                    if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                        priceType = "1";
                        refPrice = salePrice;
                        costPriceView.setText(String.format("%s/%s",
                                StringUtil.parseMoneySplitView(salePrice, MoneyDecimalDigits),
                                unitName));
                        price = salePrice;
                    }
                }else{
                    if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                        priceType = "2";
                        refPrice = pfPrice;
                        costPriceView.setText(String.format("%s/%s",
                                StringUtil.parseMoneySplitView(pfPrice, MoneyDecimalDigits),
                                unitName));
                        price = pfPrice;
                    }
                }

                if(StringUtil.isStringNotEmpty(nearPrice)){
                    priceType = "3";
                    price = nearPrice;
                } else if(StringUtil.isStringNotEmpty(specialPrice)){
                    this.specialPrice = specialPrice;
                    priceType = "7";
                    price = specialPrice;
                } else if(StringUtil.isStringNotEmpty(clientPrice)){
                    priceType = "99";
                    price = clientPrice;
                }

                // An empty chosen price leaves the current price field unchanged.
                if(StringUtil.isStringNotEmpty(price))
                    priceEdit.setText(StringUtil.parseMoneyEdit(price,MoneyDecimalDigits));

                unitDropView.setText(unitName, true);
                // A non-main unit shows the stock split by UnitRatio; the main unit shows the
                // whole stock.
                if (!"1".equals(data.getStringExtra("IsMainUnit"))) {
                    showStockCount(data.getStringExtra("UnitRatio"), unitName);
                } else {
                    stockCountView.setText(stockCount + unitName);
                }
            } else if (requstCode == 2 && resultCode == 2) {
                // For a serial result, the count becomes the number of serials, so three serials
                // set "3", and the count watcher then recomputes the total.
                if(data.hasExtra("SNList")){
                    String sn = data.getStringExtra("SNList");
                    try {
                        snList = new JSONArray(sn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (snList != null) {//新增的snList
                        countEdit.setText(String.format("%d", snList.length()));
                    }
                }
            } else if (requstCode == 102 && resultCode ==3){

                // The chosen type and price replace the current ones, and the price setText runs
                // the price watchers.
                priceType = data.getStringExtra("SelectedId");
                FormEditText price = findViewById(R.id.price);
                price.setText(data.getStringExtra("Price"));

            } else if (requstCode == 3 && resultCode == 1) {

                // On a warehouse change the new id and name are shown, then product details are
                // fetched again so stock and prices follow the new warehouse.
                warehouseId = data.getStringExtra("Id");
                warehouseName = data.getStringExtra("Name");

                warehouseDropView.setText(warehouseId, warehouseName);

                try {
                    business.queryMerchandiseById(warehouseId, productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Splits the stock into whole units of the chosen unit plus a remainder in the main unit.
     * Example: stock 30 at ratio 12 gives 2 whole units (the cast truncates) and a remainder of 30
     * - 24 = 6, shown as 2 of the unit and 6 of the main unit; stock 24 shows only 2 of the unit.
     * A ratio of zero is never divided by.
     */
    private void showStockCount(String unitRatio, String unitName) {
        double ratio = StringUtil.strToDouble(unitRatio);
        double stockCountValue = StringUtil.strToDouble(stockCount);
        double stock = StringUtil.strToDouble(stockCount);
        double count = 0;
        if (ratio == 0)
            count = (int) (stockCountValue);
        else
            count = (int) (stockCountValue / ratio);

        stock = stock - count * ratio;

        // This local stockCount hides the field of the same name; the field is read only above.
        String stockCount = "";
        if (0 < stock)
            stockCount = StringUtil.getCountByUnit(count,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName + StringUtil.getCountByUnit(stock,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits())
                    + mainUnitName;
        else
            stockCount = StringUtil.getCountByUnit(count,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName;

        stockCountView.setText(stockCount);
    }

    /**
     * Attaches the four watchers that keep price, count, total and tax amount consistent. Each one
     * acts only while textChangeEnabled is set and clears it while writing.
     */
    private void bindTextWatchers() {

        priceEdit.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textChangeEnabled) {
                    textChangeEnabled = false;

                    // An emptied price leaves the total and tax as they were.
                    if(StringUtil.isStringEmpty(priceEdit.getText())){
                        textChangeEnabled = true;
                        return;
                    }

                    // An invalid price only shows a toast. returnPrice keeps its last valid value,
                    // and the totals below are recomputed from it.
                    if (!StringUtil.isInputNumberAllowNegative(priceEdit.getText().toString())) {
                        AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    }else{
                        returnPrice = priceEdit.getText();
                    }

                    // Total is count times price, and tax is total times rate / 100. Example:
                    // count 3, price 2.50 and rate 13 give 7.50 and 0.975 before formatting.
                    if (StringUtil.isStringNotEmpty(returnCount)) {
                        double total = StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice);
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("" + total,MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(""+total*StringUtil.strToDouble(taxRate)/100,MoneyDecimalDigits));
                    } else {
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
                    }

                    textChangeEnabled = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 数量
        countEdit.addTextChangedListener(new TextWatcher() {
            // Text before the current edit, restored when a decimal point is typed for a
            // whole-number unit.
            String frontStr = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textChangeEnabled) {
                    textChangeEnabled = false;

                    //如果是不支持小数
                    if (isDecimal.equals("0") && s.toString().contains(".")) {
                        // For whole-number units, a typed point puts the previous text back and
                        // moves the cursor to the end.
                        countEdit.setText(frontStr);
                        Selection.setSelection(countEdit.getText(),
                                countEdit.getText().toString().length());//设置光标位置在最后

                        AndroidUtil.showToastMessage(baseAct,"单位为 " + unitName + " 时，商品数量不能为小数。",Toast.LENGTH_LONG);
                        textChangeEnabled = true;
                        return;
                    }

                    // An empty count leaves the totals and buttons unchanged.
                    if (StringUtil.isStringEmpty(countEdit.getText().toString())) {
                        textChangeEnabled = true;
                        return;
                    }

                    //判断数量小数位数是否超过系统设置位数
                    if (StringUtil.isCountDecimalDigitsOverSetting(countEdit.getText().toString(),
                            UserLoginInfo.getInstances().getCountDecimalDigits())) {
                        // Too many decimal places: after the alert, the text is cut to the
                        // configured number of digits.
                        String countTemp = countEdit.getText().toString();
                        alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
                        countEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countTemp, UserLoginInfo.getInstances().getCountDecimalDigits()));
                        Selection.setSelection(countEdit.getText(),
                                countEdit.getText().toString().length());//设置光标位置在最后
                    }else {

                        if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())) {
                            AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this,"请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                        }else {

                            // A valid count becomes returnCount and is clamped to needReturnCount.
                            // With 5 allowed, typing 8 puts the string form of the double 5.0 back
                            // into the field.
                            returnCount = countEdit.getText().toString();

                            // 退货数量不能大于可退数量
                            if (StringUtil.strToDouble(returnCount) > needReturnCount) {
                                countEdit.setText("" + needReturnCount);
                                returnCount = "" + needReturnCount;
                            }
                        }
                    }

                    // The price is read from the field again before each recomputation of the
                    // total.
                    returnPrice = priceEdit.getText();

                    if (StringUtil.isStringNotEmpty(returnPrice)) {
                        double total = StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice);
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("" + total,MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(""+total*StringUtil.strToDouble(taxRate)/100,MoneyDecimalDigits));
                    } else {
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
                    }

                    // The buttons follow every accepted count change, clamping included.
                    refreshCountButtons();

                    textChangeEnabled = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                frontStr = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Editing the total works back to the unit price as total / count and to the tax from the
        // total. Example: total 10.00 over count 4 gives 2.50. A missing or zero count sets price
        // and tax to 0.00 instead of dividing.
        totalAmtEdit.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textChangeEnabled) {
                    textChangeEnabled = false;

                    if(StringUtil.isStringEmpty(totalAmtEdit.getText().toString())){
                        textChangeEnabled = true;
                        return;
                    }

                    String totalAmt = totalAmtEdit.getText().toString();
                    if (StringUtil.isStringNotEmpty(returnCount) && StringUtil.strToDouble(returnCount) != 0){
                        double total = StringUtil.strToDouble(totalAmt) / StringUtil.strToDouble(returnCount);
                        priceEdit.setText(StringUtil.parseMoneyEdit("" + total,MoneyDecimalDigits));
                        // The guard keeps the price watcher from bindTextWatchers quiet here, but
                        // the discount watchers do not check it and still react to this price
                        // write.
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(taxRateEdit.getText())/100,MoneyDecimalDigits));
                    }

                    else {
                        priceEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
                    }
                    textChangeEnabled = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The tax rate watcher recomputes only the tax amount; the price, count and total stay as
        // they are.
        taxRateEdit.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textChangeEnabled) {
                    textChangeEnabled = false;

                    taxRate = taxRateEdit.getText();

                    String totalAmt = "0";

                    // An emptied rate zeroes the tax amount.
                    if(StringUtil.isStringEmpty(taxRate)){
                        taxAmtEdit.setText("0.00");
                        textChangeEnabled = true;
                        return;
                    }

                    // Text that is not a number resets the rate to "0"; totalAmt stays "0" on this
                    // path, so the tax amount becomes zero.
                    if(!StringUtil.isInputNumberAllowNegative(taxRate)) {
                        taxRateEdit.setText("0");
                        taxRate = "0";
                    }else {

                        if(taxRate.contains("+") || taxRate.contains("-")){

                            AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "请输入正确的数字", Toast.LENGTH_LONG);
                            textChangeEnabled = true;
                            return;
                        }

                        // A sign, or a rate outside 0–100, only shows a toast and keeps the
                        // previous tax amount.
                        if(StringUtil.strToDouble(taxRate) > 100 || StringUtil.strToDouble(taxRate) < 0 || !StringUtil.isInputNumberAllowZero(taxRate)){
                            AndroidUtil.showToastMessage(SaleReturnProductEditActivity.this, "税率的合法范围为0~100", Toast.LENGTH_LONG);
                            textChangeEnabled = true;
                            return;
                        }
                        totalAmt = totalAmtEdit.getText().toString();
                    }

                    // Tax is total times rate / 100; for example, 200.00 at 6 gives 12.00.
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(taxRateEdit.getText())/100,MoneyDecimalDigits));

                    textChangeEnabled = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the discount row, fills it with the intent's rate and relabels the price as the
     * discounted unit price, then links discount and price through refPrice. The rate is set
     * before its listener is attached, so it does not rewrite the price.
     */
    private void initDiscountWatchers(String discountRate){

        findViewById(R.id.ll_discount).setVisibility(View.VISIBLE);

        discountEdit.setText(discountRate);
        priceEdit.setLabel("折后单价(元)");

        discountEdit.addTextChangedListener(new TextWatcher() {
            String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = s.toString();

                //验证并调整折扣率
                if (!ProductUtils.validateAndAmendDiscountRate(discountEdit, currentText, previousText)) {
                    // When ProductUtils.validateAndAmendDiscountRate returns false the watcher
                    // stops here, and previousText keeps the last accepted text.
                    return;
                }

                // A zero refPrice leaves the price alone.
                if(StringUtil.strToDouble(refPrice) == 0)
                    return;

                if (!discountSyncing) {
                    discountSyncing = true;
                    if (StringUtil.isStringNotEmpty(currentText)) {
                        // The discounted price is rate × refPrice / 100 at the price digit
                        // setting; rate 80 on refPrice 50 gives 40. The price is not overwritten
                        // while the price field has focus, so the user's own typing wins.
                        String newPrice = DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(currentText, refPrice), 100.0),
                                UserLoginInfo.getInstances().getPriceDecimalDigits());
                        View currentFocus = SaleReturnProductEditActivity.this.getWindow().getCurrentFocus();
                        if (currentFocus != priceEdit) {
                            priceEdit.setText(newPrice);
                        }
                    } else {
                        // A cleared discount sets the price to zero.
                        priceEdit.setText(DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits()));
                    }
                }

                previousText = currentText;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared here so the next discount edit can sync again.
                discountSyncing = false;
            }

        });

        // The reverse direction is rate = 100 × price / refPrice, so price 40 on refPrice 50 gives
        // 80.
        priceEdit.addTextChangedListener(new TextWatcher() {
            String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = s.toString();

                if(StringUtil.strToDouble(refPrice) == 0)
                    return;

                if (!priceSyncing) {
                    priceSyncing = true;
                    if (StringUtil.isStringNotEmpty(currentText)) {
                        String newDiscountRate = StringUtil.doubleToString(DoubleUtil.mul(100.0, DoubleUtil.div(currentText, refPrice)));
                        View currentFocus = SaleReturnProductEditActivity.this.getWindow().getCurrentFocus();
                        // The rate field is left alone while it has focus. With the matching check
                        // in the discount watcher, this keeps the two watchers from rewriting the
                        // field the user is typing in.
                        if (currentFocus != discountEdit) {
                            discountEdit.setText(newDiscountRate);
                        }
                    }
                }

                previousText = currentText;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reset after each price change, so the next one syncs the rate again.
                priceSyncing = false;
            }

        });

    }
}
