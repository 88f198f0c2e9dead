/*
 * Lets the user edit one line of a purchase-return bill, held as the JSONObject at index position
 * of PurchasedReturnAddActivity.listData. initViews reads the line's values from the launching
 * Intent and asks SaleAndStorageBusiness for the product's details. When handle receives the
 * ACT_QueryMerchandiseById reply, onQueryMerchandiseResult fills the screen, chooses between
 * serial-number selection and plus/minus count controls, and only then binds the text watchers.
 * The watchers share the isUpdatingText flag so that price, count, total and tax stay in step
 * without re-triggering one another. saveReturnProduct validates the fields, writes them back into
 * the listData entry and keeps the shared allSnMap of serials in line with the edit.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedReturnProductEditActivity extends BaseActivity{
    /**
     * Created in initViews; queryMerchandiseById on it starts the product lookup that
     * onQueryMerchandiseResult consumes.
     */
    SaleAndStorageBusiness business = null;
    String productId = "";
    /**
     * Overwritten from the "PriceType" extra in initViews and from the price picker's "SeletcedId"
     * result; saved back as "PriceType".
     */
    String priceType = "1";
    /**
     * Stays "1" while the main unit is selected; onQueryMerchandiseResult and the unit picker
     * result replace it with the UnitRatio of a non-main unit, and saveReturnProduct stores it as
     * "UnitRatio".
     */
    String unitRatio = "1";						//单位比率
    String productImageUrl = "";				//图片路径;
    private String TAG = "PurchasedReturnProductEditActivity";
    private TitleBarView titleBar = null;
    private String returnPrice = "";
    private String returnCount = "";
    private String taxRate = "";
    private String taxAmt = "";

    /**
     * Upper bound on the return count; set to Double.MAX_VALUE when no "NoReturnCount" extra is
     * given, so that limit then never rejects anything.
     */
    private double noReturnCount = 0.0;
    /**
     * Together with alreadyReturnCount it forms the second limit in saveReturnProduct: count must
     * not exceed alreadyInCount minus alreadyReturnCount.
     */
    private double alreadyInCount = 0.0;
    private double alreadyReturnCount =0.0;
    /**
     * Stock already formatted by getCountByUnit; updateStockDisplay parses it back to a number for
     * the per-unit split.
     */
    private String stockCount = "";
    /**
     * Index of the edited entry in PurchasedReturnAddActivity.listData; both save and delete
     * address the entry by this index.
     */
    private int position = 0;

    private DropDownView unitNameView = null;
    private FormEditText priceEdit = null;
    private EditText countEdit = null;
    private FormEditText totalAmtEdit = null;
    private FormEditText taxRateEdit = null;
    private FormEditText taxAmtEdit = null;
    /**
     * Re-entrancy guard shared by all four text watchers: a watcher that writes into another field
     * sets it first, so the other field's watcher skips its own recalculation.
     */
    private boolean isUpdatingText = false;
    /**
     * Read from the product data; any non-zero value, combined with isOpenSn, switches the count
     * to serial-number selection.
     */
    private int snManageType = 0;//商品是否启用序列号
    private Button shortBtn = null;
    private Button plusBtn = null;
    private Button mustAddSnBtn = null;

    private String actionType = "";
    private String unitId = "";
    private String unitName = "";
    private String isDecimal = "";
    private String mainUnitName = "";
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    /**
     * Current serial selection; replaced by the serial picker's result, and in serial mode its
     * length becomes the saved return count.
     */
    private JSONArray snList = null;
    private double amount = 0.0;
    /**
     * Separate copy of the serials passed in, compared against snList to tell which serials to
     * drop from allSnMap on save or delete.
     */
    private JSONArray originalSnList = null;//修改前的序列号列表
    private String returnRemark = "";

    private FormRemarkEditText remarkEdit = null;//备注

    /**
     * These two flags mirror the enabled look of the plus and minus buttons set by
     * updateAdjustButtons; the click handlers do nothing while they are false.
     */
    private boolean canPlus = true;
    private boolean canShort = true;
    private TextView stockCountView = null;
    private TextView costPriceView = null;//商品的进货价

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, since initViews looks up its views immediately.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_return_product_edit);
        initViews();
    }

    private void initViews() {
		// The cost-price row is shown only with the Perm_JHPrice permission; the same permission
		// decides whether a unit change writes the unit's buy price into the price field.
		if (BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
			findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		}
        business = new SaleAndStorageBusiness(PurchasedReturnProductEditActivity.this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // These extras describe the bill line being edited; returnCount, returnPrice and taxRate
        // become the starting field values once the product data arrives.
        productId = getIntent().getStringExtra("ProductId");
        returnCount = getIntent().getStringExtra("ReturnCount");
        returnPrice = getIntent().getStringExtra("ReturnPrice");
        taxRate = getIntent().getStringExtra("TaxRate");
        position = getIntent().getIntExtra("Position",0);

        actionType = getIntent().getStringExtra("ActionType");

        if(getIntent().hasExtra("ReturnRemark")){
            returnRemark = getIntent().getStringExtra("ReturnRemark");
        }

        remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
        // Remarks are capped at 100 characters, and the field is hidden when getProductType
        // returns 2.
        remarkEdit.setMaxLength(100);
        if(BusiUtil.getProductType() == 2){
            remarkEdit.setVisibility(View.GONE);
        }

        // Without this extra the count has no "not yet returned" ceiling; for example
        // updateAdjustButtons then gets sub(MAX_VALUE, count) >= 1, so only alreadyInCount limits
        // the plus button.
        if(getIntent().hasExtra("NoReturnCount")){
            noReturnCount = StringUtil.strToDouble(getIntent().getStringExtra("NoReturnCount"));
        }
        else{
            noReturnCount = Double.MAX_VALUE;
        }

        // Without the extra, alreadyInCount falls back to noReturnCount and alreadyReturnCount
        // stays 0, so the stock-in check in saveReturnProduct repeats the not-returned check.
        if(getIntent().hasExtra("AlreadyIOCount")){
            alreadyInCount = StringUtil.strToDouble(getIntent().getStringExtra("AlreadyIOCount"));
            alreadyReturnCount = getIntent().getDoubleExtra("AlreadyReturnCount", 0);
        }
        else{
            alreadyInCount = noReturnCount;
        }

        unitId = getIntent().getStringExtra("UnitId");
        unitName = getIntent().getStringExtra("UnitName");
        isDecimal = getIntent().getStringExtra("IsDecimal");
        warehouseId = getIntent().getStringExtra("WarehouseId");
        warehouseName = getIntent().getStringExtra("WarehouseName");
        branchName = getIntent().getStringExtra("BranchName");
        priceType = getIntent().getStringExtra("PriceType");

        // If "SNList" is present but empty, snList and originalSnList both stay null; if the extra
        // is absent, snList starts as an empty array and originalSnList stays null.
        if(getIntent().hasExtra("SNList")){
            try {
                if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
                    snList = new JSONArray(getIntent().getStringExtra("SNList"));
                //记录下开始传过来的原始序列号列表（目的是区别出修改后需要移除的序列号）
                if(snList != null){
                    // Filled element by element into a new array, so assigning a new array to
                    // snList later leaves this original list as it was.
                    originalSnList = new JSONArray();
                    for(int index=0;index<snList.length();index++){
                        originalSnList.put(snList.get(index));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            snList = new JSONArray();
        }
        // An empty tax rate is replaced with "0" so the tax field shows a number and tax
        // arithmetic has a rate to use.
        if(StringUtil.isStringEmpty(taxRate)){
            taxRate = "0";
        }
        taxAmt = getIntent().getStringExtra("TaxAmt");

        unitNameView = ((DropDownView) findViewById(R.id.unitName));
        priceEdit = ((FormEditText) findViewById(R.id.price));
        priceEdit.initLabel(1.5f);
        countEdit = ((EditText) findViewById(R.id.count));
        totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
        taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
        taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);

        shortBtn = (Button) findViewById(R.id.short_btn);
        plusBtn = (Button) findViewById(R.id.plus_btn);
        mustAddSnBtn = (Button) findViewById(R.id.must_add_sn_btn);

        //判断是否启用了采购税率
        if (1 == isOpenPurchaseTaxRate) {
            // The tax-rate row is visible only when isOpenPurchaseTaxRate is 1; the same flag adds
            // the tax-rate check in saveReturnProduct.
            findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ll_rate).setVisibility(View.GONE);
        }
        try {
            // Views that depend on the product (name, units, stock, count controls, watchers) are
            // filled only once handle receives this request's reply.
            business.queryMerchandiseById(warehouseId,productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        titleBar.setTitle("退货商品");

        ((TextView) findViewById(R.id.title)).setText("退货信息");
        // The title bar's save button runs the validation and write-back in saveReturnProduct.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                PurchasedReturnProductEditActivity.this.saveReturnProduct();
            }
        },"保存");
        //删除当前商品
        findViewById(R.id.delete_product).setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Confirmation before removing this line from the return bill.
                confirm("确认要从进货退货单中删除该商品吗?", new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // The same three-part condition as in saveReturnProduct: only in serial
                        // mode are this line's serials taken out of allSnMap before the line is
                        // dropped.
                        if(BaseActivity.isOpenSn && snManageType !=0 && BaseActivity.IsOpenIO == 0){
                            removeKeptSnFromAllMap();
                        }
                        // Removes the entry at position from listData, shifting any later entries
                        // down by one.
                        PurchasedReturnAddActivity.listData.remove(position);
                        BaseActivity.baseAct.finish();
                    }
                });
            }
        });

        final String contactName = getIntent().getStringExtra("ContactName");
        LinearLayout priceSelectBtn = (LinearLayout) findViewById(R.id.btn);
        priceSelectBtn.setVisibility(View.VISIBLE);
        // Opens the price picker with request code 102; onActivityResult accepts its answer only
        // when resultCode is 3.
        priceSelectBtn.setOnClickListener(new OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setAction(WiseActions.PriceSelect_Action);
                intent.putExtra("Type", "3");
                intent.putExtra("ContactName", contactName);
                intent.putExtra("ProductUnit",unitId);
                intent.putExtra("ProductId",productId);
                intent.putExtra("SeletcedId", priceType);
                intent.putExtra("Price",priceEdit.getText().toString());
                // The current price text and priceType are passed so the picker can show the
                // present selection.
                startActivityForResult(intent, 102);
            }
        });

        findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                showProductImage(productImageUrl);
            }
        });
    }

    /**
     * Validates the edited line and copies it into listData, then finishes; nothing happens unless
     * actionType equals BuyReturnAdd_Action.
     */
    private void saveReturnProduct(){
        try {
            if(actionType.equals(WiseActions.BuyReturnAdd_Action)){
                JSONArray plist = new JSONArray();
                // Field values are reread here because the watchers may have left returnPrice or
                // returnCount holding an earlier valid value.
                returnPrice = priceEdit.getText().toString();
                returnCount = countEdit.getText().toString();
                taxRate = taxRateEdit.getText().toString();
                taxAmt = taxAmtEdit.getText();
                returnRemark = remarkEdit.getText().toString();
                // Each JSONObject describes one field for Validator.validatorData: label,
                // mandatory flag, value and a type code; the tax-rate entry is added only when
                // purchase tax rates are on.
                plist.put(new JSONObject().put(Validator.Param_Tip, "单价")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, returnPrice)
                        .put(Validator.Param_Type, 4));
                plist.put(new JSONObject().put(Validator.Param_Tip, "数量")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, returnCount)
                        .put(Validator.Param_Type, 16));
                plist.put(new JSONObject().put(Validator.Param_Tip, "总金额")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, totalAmtEdit.getText())
                        .put(Validator.Param_Type, 4));
                if (1 == isOpenPurchaseTaxRate) {
                    plist.put(new JSONObject().put(Validator.Param_Tip, "税率")
                            .put(Validator.Param_MustInput, true)
                            .put(Validator.Param_Value, taxRate)
                            .put(Validator.Param_Type, 15));
                }
                // Checks run in order and the first failure shows its alert: validator result,
                // count above zero, count within noReturnCount, count within alreadyInCount minus
                // alreadyReturnCount, and whole numbers when isDecimal is "0". For example,
                // alreadyInCount 10, alreadyReturnCount 4 and a count of 7 fails the third check,
                // because 7 > 6.
                JSONObject validatorResult = Validator.validatorData(plist);
                if (!validatorResult.getBoolean(Validator.Param_CanExecute)) {
                    alert(validatorResult.getString(Validator.Param_ErrorMsg));
                }else if(StringUtil.strToDouble(returnCount) <= 0){

                    alert("退货数量必须大于0。");

                }
                else if(StringUtil.strToDouble(returnCount) > noReturnCount){

                    alert("退货数量不能大于未退货数量。");

                }
                else if(StringUtil.strToDouble(returnCount) > (alreadyInCount-alreadyReturnCount)){

                    alert("退货数量不能大于已入库数量。");

                }
                else if("0".equals(isDecimal) && !CommonUtil.checkInt(returnCount)){

                    alert("单位为 "+ unitName +" 时，商品数量不能为小数。");

                }else{

                    // Every write goes into the shared JSONObject, so the list screen sees the new
                    // values once this activity finishes.
                    PurchasedReturnAddActivity.listData.get(this.position).put("TaxRate",taxRate);
                    PurchasedReturnAddActivity.listData.get(this.position).put("TaxAmt",taxAmt);
                    // After-tax amount is total plus tax, turned into a string and parsed back to
                    // a double; for example a total of 100 and tax of 13 give 113.0.
                    PurchasedReturnAddActivity.listData.get(this.position).put("AfterTaxAmt", StringUtil.strToDouble(StringUtil.strToDouble(totalAmtEdit.getText())+StringUtil.strToDouble(taxAmt)+""));
                    PurchasedReturnAddActivity.listData.get(this.position).put("ProductUnitName",unitName);
                    PurchasedReturnAddActivity.listData.get(this.position).put("ProductUnit",unitId);
                    PurchasedReturnAddActivity.listData.get(this.position).put("IsDecimal",isDecimal);
                    PurchasedReturnAddActivity.listData.get(this.position).put("ReturnAmt",totalAmtEdit.getText());
                    PurchasedReturnAddActivity.listData.get(this.position).put("ReturnPrice",returnPrice);
                    PurchasedReturnAddActivity.listData.get(this.position).put("ReturnCount",returnCount);
                    PurchasedReturnAddActivity.listData.get(this.position).put("PriceType",priceType);
                    PurchasedReturnAddActivity.listData.get(this.position).put("UnitRatio",unitRatio);
                    PurchasedReturnAddActivity.listData.get(this.position).put("ReturnRemark",returnRemark);
                    // In serial mode the saved count is the number of selected serials, which
                    // replaces the typed count written just above.
                    if(isOpenSn && snManageType !=0 && BaseActivity.IsOpenIO == 0){
                        PurchasedReturnAddActivity.listData.get(this.position).put("SNList",snList);
                        PurchasedReturnAddActivity.listData.get(this.position).put("ReturnCount", snList.length()+"");
                        //更改map中的序列号
                        removeUnkeptSnFromAllMap();
                        addSnListToAllMap(snList);
                    }

                    finish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 去除修改后被移除的序列号
     */
    private void removeUnkeptSnFromAllMap(){
        if(originalSnList != null){
            for(int index=0;index<originalSnList.length();index++){
                try {
                    JSONObject snJson = originalSnList.getJSONObject(index);
                    String snId = snJson.getString("SerialId");
                    boolean hasRemove = true;
                    if(snList != null){
                        for(int i=0;i<snList.length();i++){
                            JSONObject json = snList.getJSONObject(i);
                            if(json.getString("SerialId").equals(snId)){
                                hasRemove = false;
                                break;
                            }
                        }
                    }
                    // A failed JSON read on one entry is logged, and the loop continues with the
                    // next one.
                    if(hasRemove){
                        SaleAddActivity.removeSnFromAllSnMap(productId,snId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除商品时要去除已选择的序列号
     */
    private void removeKeptSnFromAllMap(){
        if(originalSnList != null){
            for(int index=0;index<originalSnList.length();index++){
                try {
                    JSONObject snJson = originalSnList.getJSONObject(index);
                    String snId = snJson.getString("SerialId");
                    boolean hasRemove = false;
                    if(snList != null){
                        for(int i=0;i<snList.length();i++){
                            JSONObject json = snList.getJSONObject(i);
                            if(json.getString("SerialId").equals(snId)){
                                hasRemove = true;
                                break;
                            }
                        }
                    }
                    if(hasRemove){
                        SaleAddActivity.removeSnFromAllSnMap(productId,snId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 向allSnMap中添加序列号
     */
    private void addSnListToAllMap(JSONArray snList){
        // Returns without changes for a null or empty list, or when allSnMap is null.
        if(snList == null || snList.length() == 0 || allSnMap == null){
            return;
        }
        List<JSONObject> productSnList;
        if(allSnMap.containsKey(productId)){
            // The existing list object is extended in place, and then put back under the same key.
            productSnList = allSnMap.get(productId);
            for(int i=0;i<snList.length();i++){
                try {
                    productSnList.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,productSnList);
        }else{
            productSnList = new ArrayList<JSONObject>();
            for(int i=0;i<snList.length();i++){
                try {
                    productSnList.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,productSnList);
        }
    }

    @Override
    public void handle(Object data, MessageType type) {
        try {
            if (data instanceof BusinessData) {
                BusinessData bData = (BusinessData) data;
                if (bData.getData().getBoolean(BusinessData.RP_IsSuccess)) { //成功
                    String actionName = bData.getActionName();
                    if ("ACT_QueryMerchandiseById".equals(actionName)) {
                        onQueryMerchandiseResult(bData);
                    }
                } else {
                    String errMsg = bData.getData().getString(BusinessData.RP_Message);
                    sendMessageToActivity(errMsg, MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据数量updateButton
     */
    private void updateAdjustButtons(){
        // An empty or unparsable count is passed to strToDouble, and the result then drives both
        // button states.
        double count = StringUtil.strToDouble(countEdit.getText().toString());

        if(count<=1){
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
            canShort = false;
        }else{
            canShort = true;
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }

        double notReturnValue = StringUtil.sub(noReturnCount,count);
        double alreadyInValue = StringUtil.sub(alreadyInCount,count);
        if(notReturnValue>=1 && alreadyInValue >= 1){
            plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
            canPlus = true;
        }else{
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            canPlus = false;
        }
    }

    /**
     * 查询单个商品返回
     * @param data
     */
    private void onQueryMerchandiseResult(BusinessData data){
        try {
            // Every later read comes from this "Data" object; a missing key throws JSONException
            // and stops the rest of the method.
            JSONObject dataJson = data.getData().getJSONObject("Data");
            if(dataJson.has(PurchasedModifyDataAdapter.PARAM_SNManage)){
                this.snManageType = dataJson.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);
            }
            // The serial icon only marks the product; the count editor is locked only when
            // IsOpenIO is also 0.
            if(snManageType !=0 && isOpenSn){
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }
            // Serial mode: the typed count and plus/minus are replaced by a button that opens the
            // serial picker with request code 2, whose result sets the count.
            if(snManageType != 0 && isOpenSn && BaseActivity.IsOpenIO == 0){
                shortBtn.setVisibility(View.GONE);
                plusBtn.setVisibility(View.GONE);
                mustAddSnBtn.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);
                mustAddSnBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.SelectSn_Action);
                        intent.putExtra("ProductId", productId);
                        intent.putExtra("classType", "addBuyReturn");
                        intent.putExtra("WarehouseId", warehouseId);
                        // The current selection goes to the picker as JSON text so it can show
                        // those serials as chosen.
                        if(snList != null){
                            intent.putExtra("SNList",snList.toString());
                        }
                        //因为是根据进货明细id进行采购退货，需要传进货明细id
                        if( PurchasedReturnAddActivity.relateBuy){
                            intent.putExtra("BuyDetailId",getIntent().getStringExtra("BuyDetailId"));
                        }
                        // Serials returned by SaleAddActivity.filterSn for this product and
                        // selection are passed separately as OtherSelectedSn.
                        JSONArray otherList = SaleAddActivity.filterSn(productId, snList);
                        if(otherList != null){
                            intent.putExtra("OtherSelectedSn",otherList.toString());
                        }
                        PurchasedReturnProductEditActivity.this.startActivityForResult(
                                intent, 2);
                    }
                });
            }else{
                shortBtn.setVisibility(View.VISIBLE);
                plusBtn.setVisibility(View.VISIBLE);
                mustAddSnBtn.setVisibility(View.GONE);
                this.countEdit.setEnabled(true);
                shortBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Decrements only counts above 1: text with a decimal point goes through
                        // Double and formatCount, other text through Integer. Example: "2.5"
                        // becomes 1.5 formatted to the configured digits. Empty text becomes "0",
                        // and a parse failure also sets "0".
                        if(canShort) {
                            String countStr = countEdit.getText().toString();
                            try {
                                if (StringUtil.isStringEmpty(countStr)) {
                                    countEdit.setText("0");
                                } else {
                                    if (StringUtil.strToDouble(countStr) > 1) {
                                        if (countStr.indexOf(".") > -1) {
                                            countEdit.setText(StringUtil.formatCount(Double.parseDouble(countStr) - 1,
                                                    UserLoginInfo.getInstances().getCountDecimalDigits()));
                                        } else {
                                            countEdit.setText((Integer.parseInt(countStr) - 1) + "");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                countEdit.setText("0");
                            }
                            // Setting the text also runs the count watcher; this call refreshes
                            // the button states straight away as well.
                            updateAdjustButtons();
                        }
                    }
                });

                plusBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Increments the same way as the minus button: empty text becomes "1",
                        // "2.5" becomes 3.5 formatted, "4" becomes "5", and a parse failure sets
                        // "1".
                        if(canPlus) {
                            String countStr = countEdit.getText().toString();

                            try {
                                if (StringUtil.isStringEmpty(countStr)) {
                                    countEdit.setText("1");
                                } else {
                                    if (countStr.indexOf(".") > -1) {
                                        countEdit.setText(StringUtil.formatCount(Double.parseDouble(countStr) + 1,
                                                UserLoginInfo.getInstances().getCountDecimalDigits()));
                                    } else {
                                        countEdit.setText((Integer.parseInt(countStr) + 1) + "");
                                    }
                                }
                            } catch (Exception e) {
                                countEdit.setText("1");
                            }
                            updateAdjustButtons();
                        }
                    }
                });
            }
            stockCountView = ((TextView) findViewById(R.id.product_stockCount));
            // With multiple warehouses on, the stock label reads as available stock.
            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
                ((TextView) findViewById(R.id.tv_stock_count)).setText("可用库存：");//开启多仓库时，库存展示为可用库存
            costPriceView = ((TextView) findViewById(R.id.cost_price));
            remarkEdit.setText(returnRemark);
            String productName = dataJson.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
            ((TextView) findViewById(R.id.product_name)).setText(productName);

            String productForm = dataJson.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
            ((TextView) findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));

            if(BusiUtil.getProductType() == 2){
                findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            }
            else{
                findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
                String propertyList = "";
                if(dataJson.has(PurchasedModifyDataAdapter.PARAM_PropertyList)){
                    propertyList = dataJson.getString(PurchasedModifyDataAdapter.PARAM_PropertyList);
                    propertyList = BusiUtil.formatPropertyList(propertyList);
                }
                ((TextView) findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(propertyList));
            }
            //库存数量
            String sCount = dataJson.getString(PurchasedModifyDataAdapter.PARAM_StockCount);
            // Stock is formatted according to the unit's isDecimal flag and the configured count
            // decimal digits before it is shown.
            stockCount = StringUtil.getCountByUnit(sCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());

            final JSONArray jsonArray = dataJson.getJSONArray("UnitList");

            //查找主单位
            int jsonArraySize = jsonArray.length();
            String mainUnitIdT="";
            String mainUnitPrice="";
            // Takes the first entry with IsMainUnit 1 for the main unit's name, id and buy price;
            // if none has it, all three stay empty.
            for(int i = 0;i < jsonArraySize;i++){
                if(jsonArray.getJSONObject(i).getInt("IsMainUnit") == 1) {
                    mainUnitName = jsonArray.getJSONObject(i).getString("UnitName");
                    mainUnitIdT =jsonArray.getJSONObject(i).getString("UnitId");
                    mainUnitPrice=jsonArray.getJSONObject(i).getString("BuyPrice");
                    break;
                }
            }

            //当前单位不是主单位时，按比率显示库存和进货价
            int jsonArraySize2 = jsonArray.length();
            // If the line's unit is a non-main unit (ids compared case-insensitively), its ratio
            // drives the stock split and its own buy price is shown per unit.
            for(int i = 0;i < jsonArraySize2;i++){
                if(jsonArray.getJSONObject(i).getString("UnitId").toLowerCase().equals(unitId.toLowerCase())
                        &&jsonArray.getJSONObject(i).getInt("IsMainUnit") == 0) {
                    unitRatio = jsonArray.getJSONObject(i).getString("UnitRatio");
                    updateStockDisplay(unitRatio, unitName);
                    //显示单价+规格名称
                    costPriceView.setText(StringUtil.parseMoneySplitView(jsonArray.getJSONObject(i).getString("BuyPrice"),
                            BaseActivity.MoneyDecimalDigits)+"/"+unitName);
                    break;
                }
            }

            // This main-unit match is case-sensitive; if unitId matches neither loop, the stock
            // and cost-price texts are not set here.
            if(mainUnitIdT.equals(unitId)){
                stockCountView.setText(stockCount+mainUnitName);
                costPriceView.setText(StringUtil.parseMoneySplitView(mainUnitPrice,BaseActivity.MoneyDecimalDigits)+"/"+mainUnitName);
            }

            unitNameView.setText(unitName);
            // Unit switching through request code 1 is offered only when the product has more than
            // one unit and the line has no BuyDetailId; otherwise setDisable(false) is called and
            // no click listener is attached.
            if(jsonArray.length() != 1 && !StringUtil.isStringNotEmpty(getIntent().getStringExtra("BuyDetailId"))) {
                unitNameView.setOnClickListener(new OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.BillProductUnitSelect_Action);
                        intent.putExtra("UnitList", jsonArray.toString());
                        intent.putExtra("UnitId", unitId);
                        startActivityForResult(intent, 1);
                    }
                });
            }else{
                unitNameView.setDisable(false);
            }

            // Starting values are written before bindInputListeners, so none of these setText
            // calls runs a watcher; the total is count times price, while the tax amount comes
            // from the Intent and is not recomputed.
            priceEdit.setText(StringUtil.parseMoneyEdit(returnPrice, BaseActivity.MoneyDecimalDigits));
            countEdit.setText(StringUtil.getCountByUnit(returnCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
            // Example: count "3" and price "2.5" give 7.5, formatted to MoneyDecimalDigits.
            double totalAmt = StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice);
            totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt + "", BaseActivity.MoneyDecimalDigits));
            taxRateEdit.setText(taxRate);
            taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmt, BaseActivity.MoneyDecimalDigits));

            if(dataJson.has(PurchasedModifyDataAdapter.PARAM_ProductImg))
                productImageUrl = dataJson.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
            ImageView iv = ((ImageView) findViewById(R.id.product_image));

            // The image is loaded only when a URL was provided; no_photo is passed as the
            // placeholder, and isHidePicture is handed to the loader.
            if(StringUtil.isStringNotEmpty(productImageUrl)){
                AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this, isHidePicture);
                asyncImageLoader.loadDrawableByPicasso(iv, productImageUrl,
                        R.drawable.no_photo);
            }

            //更新按钮状态
            updateAdjustButtons();
            // Binding last means the watchers react only to edits made after the screen is filled.
            bindInputListeners();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows stock as whole units of the selected unit plus any remainder in main units. Example:
     * stock 25 and ratio 12 give quotient 2 and remainder 1, shown as "2" + unitName + "1" +
     * mainUnitName. A ratio of 0 skips the division, so the quotient is the stock truncated.
     */
    private void updateStockDisplay(String unitRatio,String unitName){
        double ratio = StringUtil.strToDouble(unitRatio);
        double stock=StringUtil.strToDouble(stockCount);//获取库存
        double stockForRemainder=StringUtil.strToDouble(stockCount);//根据库存算规格数量
        int quotient=(int)stock;
        if(ratio!=0){
            quotient=(int)(stock/ratio);//将系数取整
        }
        double remainder=stockForRemainder-ratio*quotient;//取余
        // When nothing is left over, only the quotient and the selected unit's name are shown.
        if(0<remainder){
            stockCountView.setText(StringUtil.getCountByUnit(quotient, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName + StringUtil.getCountByUnit(remainder, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnitName);//显示库存+单位
        }else{
            stockCountView.setText(StringUtil.getCountByUnit(quotient, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName);//显示不是主单位时的库存，不是主单位时一般没有小数点后数据
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Any result without an Intent is ignored, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null == data){
            return;
        }

        // Unit picker result: updates the unit fields and the cost-price text; the price field is
        // overwritten only with the cost-price permission, and that setText runs the price
        // watcher, which recalculates total and tax.
        if (1 == requestCode) {
            unitId = data.getStringExtra("UnitId");
            unitName = data.getStringExtra("UnitName");
            isDecimal = data.getStringExtra("IsDecimal");
            String buyPrice = data.getStringExtra("BuyPrice");
            if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
                priceEdit.setText(StringUtil.parseMoneyEdit(buyPrice, BaseActivity.MoneyDecimalDigits));
            }
            unitNameView.setText(unitName, true);
            //显示价格+单位
            costPriceView.setText(StringUtil.parseMoneySplitView(buyPrice, BaseActivity.MoneyDecimalDigits)+"/"+unitName);
            //重新设置商品的转换比率
            String isMainUnit = data.getStringExtra("IsMainUnit"); //是否为主单位
            // A main unit resets the ratio to "1" and shows the stock as it is; any other unit
            // divides the stock by its ratio.
            if(!"1".equals(isMainUnit)) {//如果不是主单位
                unitRatio = data.getStringExtra("UnitRatio");
                updateStockDisplay(unitRatio,unitName);
            } else {//主单位不需要除
                unitRatio = "1";
                stockCountView.setText(stockCount+unitName);
            }
        }
        else if(requestCode == 2){
            //返回的序列号列表
            if (null != data && data.hasExtra("SNList")) {
                String snListStr = data.getStringExtra("SNList");
                try {
                    snList = new JSONArray(snListStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(snList != null){
                    countEdit.setText(""+snList.length());
                }
            }
        }else if(requestCode == 102 && resultCode == 3){
            priceType = data.getStringExtra("SeletcedId");
            String price = data.getStringExtra("Price");
            FormEditText priceEdit = (FormEditText) findViewById(R.id.price);
            priceEdit.setText(price);
        }
    }

    /**
     * Each watcher sets isUpdatingText, writes derived values into the other fields, then clears
     * it; every early return clears it too, or all four watchers would stop recalculating.
     */
    private void bindInputListeners(){

        priceEdit.setOnTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Price change: total = returnCount × returnPrice and tax = total × taxRate / 100.
                // Example: count 3, price 2.5 and rate 13 give 7.5 and 0.975, each formatted to
                // MoneyDecimalDigits.
                if(!isUpdatingText) {
                    isUpdatingText = true;
                    if(StringUtil.isStringEmpty(priceEdit.getText())){
                        isUpdatingText = false;
                        return;
                    }
                    // An invalid price shows a toast and leaves returnPrice at its last valid
                    // value, which the totals below then use.
                    if(!StringUtil.isInputNumberAllowNegative(priceEdit.getText())){
                        AndroidUtil.showToastMessage(PurchasedReturnProductEditActivity.this,"请输入正确的单价，如2.00或2，必须小于10亿（不含）",Toast.LENGTH_LONG);
                    }else{
                        returnPrice = priceEdit.getText();
                    }

                    if(StringUtil.isStringNotEmpty(returnCount)){
                        double totalAmt = StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice);
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt + "", BaseActivity.MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt*StringUtil.strToDouble(taxRate)/100 +"", BaseActivity.MoneyDecimalDigits));
                    }
                    else{
                        // Without a count, total and tax are reset to zero.
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
                    }
                    isUpdatingText = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        countEdit.addTextChangedListener(new TextWatcher() {
            // Set in beforeTextChanged, so it holds the text as it was before the current edit.
            String previousText = ""; //定义原始输入值
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!isUpdatingText) {
                    isUpdatingText = true;
                    // A decimal typed for a whole-number unit restores the previous text and moves
                    // the cursor to the end; the flag is already set, so that setText does not
                    // re-enter this watcher.
                    if(isDecimal.equals("0") && s.toString().contains(".")) {//数量不允许输入小数状态下输入了小数
                        countEdit.setText(previousText); //数量返回原始值
                        Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());//重新设置光标
                        AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 " + unitName + " 时，商品数量不能为小数。", Toast.LENGTH_LONG);
                        isUpdatingText = false;
                        return;
                    }
                    // Clearing the field leaves returnCount and the totals unchanged.
                    if(StringUtil.isStringEmpty(countEdit.getText().toString())) {
                        isUpdatingText = false;
                        return;
                    }
                    // Too many decimal places: the text is trimmed to the configured digits, but
                    // returnCount is not updated in this branch, so the totals below use the
                    // earlier count.
                    if(StringUtil.isCountDecimalDigitsOverSetting(countEdit.getText().toString(), UserLoginInfo.getInstances().getCountDecimalDigits())) {
                        String oldStr = countEdit.getText().toString();
                        alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
                        countEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(oldStr, UserLoginInfo.getInstances().getCountDecimalDigits()));
                        Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
                    }else if(!StringUtil.isInputNumberAllowNegative(countEdit.getText().toString())){

                        AndroidUtil.showToastMessage(PurchasedReturnProductEditActivity.this,"请输入正确的数量，如2.00或2，必须小于10亿（不含）",Toast.LENGTH_LONG);
                    }else{
                        returnCount = countEdit.getText().toString();
                    }
                    // The price is reread from its field because the total watcher changes the
                    // price field without updating returnPrice.
                    returnPrice = priceEdit.getText();
                    if(StringUtil.isStringNotEmpty(returnPrice)){
                        double totalAmt = StringUtil.strToDouble(returnCount) * StringUtil.strToDouble(returnPrice);
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt + "", BaseActivity.MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt*StringUtil.strToDouble(taxRate)/100 +"", BaseActivity.MoneyDecimalDigits));
                    }else{
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
                    }
                    isUpdatingText = false;
                }
                // Runs on every change, outside the guard, so the button states also follow counts
                // written by the plus/minus buttons and the serial picker.
                updateAdjustButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        totalAmtEdit.setOnTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Total change works backwards: price = total / count and tax = total × rate /
                // 100. Example: total 10, count 4 and rate 6 give price 2.5 and tax 0.6.
                if(!isUpdatingText){
                    isUpdatingText = true;
                    String totalAmtStr = "0";
                    if(StringUtil.isStringEmpty(totalAmtEdit.getText().toString())){
                        isUpdatingText = false;
                        return;
                    }
                    // Invalid text is replaced with "0", and the price and tax are then derived
                    // from a zero total.
                    if(!StringUtil.isInputNumberAllowNegative(totalAmtEdit.getText().toString())){

                        totalAmtEdit.setText("0");
                    }else{
                        totalAmtStr = totalAmtEdit.getText().toString();
                    }

                    // A zero or empty count cannot divide the total, so price and tax are set to
                    // zero instead.
                    if(StringUtil.isStringNotEmpty(returnCount) && StringUtil.strToDouble(returnCount) !=0){
                        priceEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmtStr) / StringUtil.strToDouble(returnCount) + "", BaseActivity.MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmtStr)*StringUtil.strToDouble(taxRateEdit.getText())/100 +"", BaseActivity.MoneyDecimalDigits));
                    }
                    else{
                        priceEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",BaseActivity.MoneyDecimalDigits));
                    }
                    isUpdatingText = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tax rate change: rates outside 0 to 100, or text rejected by isInputNumberAllowZero,
        // show a toast and leave the tax amount as it was.
        taxRateEdit.setOnTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                if(!isUpdatingText){
                    isUpdatingText = true;
                    taxRate = taxRateEdit.getText();
                    if(StringUtil.strToDouble(taxRate)>100 || StringUtil.strToDouble(taxRate)<0 || !StringUtil.isInputNumberAllowZero(taxRate)){
                        AndroidUtil.showToastMessage(PurchasedReturnProductEditActivity.this,"税率的合法范围为0~100",Toast.LENGTH_LONG);
                        isUpdatingText = false;
                        return;
                    }
                    String totalAmtStr = "0";
                    if(StringUtil.isStringEmpty(taxRate)){
                        isUpdatingText = false;
                        return;
                    }
                    if(!StringUtil.isInputNumberAllowNegative(taxRate)){

                        taxRateEdit.setText("0");
                        taxRate = "0";
                    }else{
                        totalAmtStr = totalAmtEdit.getText().toString();
                    }
                    // Tax amount = total × rate / 100. Example: total 200 and rate 6 give 12,
                    // formatted to MoneyDecimalDigits.
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmtStr)*StringUtil.strToDouble(taxRateEdit.getText())/100 +"", BaseActivity.MoneyDecimalDigits));
                    isUpdatingText = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}
