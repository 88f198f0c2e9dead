/*
 * Edits one line of a purchase order that lives in PurchasedAddActivity.listData, at the index
 * given by the Position extra. initView copies the line's values from the launching intent and
 * asks the business layer for the product. handle passes a successful reply to
 * applyMerchandiseData, which fills the product views and chooses between counting buttons and
 * serial-number entry. It then installs the text watchers that keep price, count, total and tax
 * consistent with each other. Unit, price-type and serial-number screens report back through
 * onActivityResult and onRestart; save validates the fields and writes them into the list entry,
 * while delete removes the entry instead.
 */
package com.obbedor.wise.seller.activity.goods.buy;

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
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采购商品界面
 *
 */
public class PurchasedProductEditActivity extends BaseActivity {

    /**
     * Serial numbers for this line. initView replaces it each time, from the SNList extra or with
     * an empty array. save stores it into the line map, onRestart copies its length into the count
     * field, and both serial-number screens receive it as a string extra.
     */
    public static JSONArray snList = null;
    SaleAndStorageBusiness business = null;
    private String activityTag = "PurchasedDetailProductActivity";
    private TitleBarView titleBar = null;
    String productId = "";
    private String buyPrice = "";
    private String buyCount = "";
    private String taxRate = "";
    private String taxAmt = "";
    /**
     * Index of the edited entry in PurchasedAddActivity.listData. save and delete both use it, and
     * it is passed on to the serial-number screens.
     */
    private int position = 0;
    private DropDownView unitNameView = null;
    private FormEditText priceEdit = null;
    private EditText countEdit = null;
    private FormEditText totalAmtEdit = null;
    private FormEditText taxRateEdit = null;
    private FormEditText taxAmtEdit = null;
    /**
     * Each watcher sets this flag before it writes to other fields and clears it on every exit
     * path. Any path that returned with it still true would stop all later edits from
     * recalculating.
     */
    private boolean textUpdating = false;//防止TextChange事件的死循环
    /**
     * Serial-number mode read from the product data. 0 keeps the plus and minus buttons. Any other
     * value makes the count follow the serial list, but only when serial numbers are switched on
     * and IsOpenIO is 0.
     */
    private int snManageType = 0;
    private Button shortButton = null;
    private Button plusButton = null;
    private Button mustAddSnButton = null;
    private LinearLayout codeLayout = null;

    private String actionType = "";

    private String unitId = "";
    private String unitName = "";
    /**
     * "0" forbids fractional counts; both the count watcher and save check it. It comes from the
     * intent and is replaced when another unit is picked.
     */
    private String isDecimal = "";
    /**
     * Name of the unit marked IsMainUnit 1 in the unit list. updateUnitRatioView appends it to the
     * leftover part of the stock text.
     */
    private String mainUnitName = "";
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    /**
     * Price type id. It is sent to the price selection screen as SeletcedId, replaced by that
     * screen's answer, and stored with the line on save.
     */
    String priceType = "1";

    /**
     * Number of main units in one of the current unit. It is 1 for the main unit and is stored
     * with the line on save.
     */
    private String unitRatio = "1";  //换算比例
    private boolean isFromOrder = false;
    private String buyRemark = "";
    private FormRemarkEditText remarkEditText = null;

    private JSONArray unitList = new JSONArray();
    /**
     * Set when a serial-number screen is opened. onRestart consumes it once to copy the serial
     * count into the count field.
     */
    boolean waitingForSn = false;
    private boolean minusEnabled = true;

    private TextView stockCountView = null;
    /**
     * Product stock in main units, formatted with isDecimal and the count decimal setting. It is
     * reused whenever the unit changes, to rebuild the stock text.
     */
    String stockCount = "";
    String productImageUrl = "";

    private TextView costPriceView = null;

    /**
     * Only the layout and the intent values are set up here. Views that depend on the product stay
     * empty until the merchandise query answers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_product_edit);
        initView();
    }

    /**
     * Missing string extras give null here. BuyRemark, UnitList and IsFromOrder are read only when
     * present, so their field defaults survive when those extras are absent.
     */
    private void initView() {
        business = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        productId = getIntent().getStringExtra("ProductId");
        buyCount = getIntent().getStringExtra("BuyCount");
        buyPrice = getIntent().getStringExtra("BuyPrice");
        taxRate = getIntent().getStringExtra("TaxRate");
        position = getIntent().getIntExtra("Position", 0);
        actionType = getIntent().getStringExtra("ActionType");
        unitId = getIntent().getStringExtra("UnitId");
        unitName = getIntent().getStringExtra("UnitName");
        isDecimal = getIntent().getStringExtra("IsDecimal");
        warehouseId = getIntent().getStringExtra("WarehouseId");
        warehouseName = getIntent().getStringExtra("WarehouseName");
        branchName = getIntent().getStringExtra("BranchName");
        priceType = getIntent().getStringExtra("PriceType");
        unitRatio = BusiUtil.getValueFromIntent(getIntent(), "UnitRatio");
        if (getIntent().hasExtra("BuyRemark")) {
            buyRemark = getIntent().getStringExtra("BuyRemark");
        }
        remarkEditText = (FormRemarkEditText)findViewById(R.id.remark);
        remarkEditText.setMaxLength(100);
        // A UnitList extra replaces the empty default list. On malformed JSON the empty list
        // stays, and applyMerchandiseData then uses the product's own unit list.
        if(getIntent().hasExtra("UnitList")) {
            try {
                unitList = new JSONArray(getIntent().getStringExtra("UnitList"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Product type 2 hides the remark row; applyMerchandiseData hides the attribute row for
        // the same type.
        if(BusiUtil.getProductType() == 2){
            remarkEditText.setVisibility(View.GONE);
        }

        if(getIntent().hasExtra("IsFromOrder"))
            isFromOrder = getIntent().getBooleanExtra("IsFromOrder",false);

        //如果是从订单生成进货信息，且未选择仓库的，那么不显示库存
        if(isFromOrder && StringUtil.isStringEmpty(warehouseId))
            findViewById(R.id.stock_count_ll).setVisibility(View.GONE);

        // An empty or missing SNList gives an empty array. On malformed JSON the static field
        // keeps whatever an earlier instance of this screen stored in it.
        if(getIntent().hasExtra("SNList")) {
            try {
                if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
                    snList = new JSONArray(getIntent().getStringExtra("SNList"));
                else
                    snList = new JSONArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
            snList = new JSONArray();


        // A missing rate becomes "0", so the watchers and the initial tax field always have a
        // number to parse.
        if(StringUtil.isStringEmpty(taxRate))
            taxRate = "0";
        taxAmt = getIntent().getStringExtra("TaxAmt");
        unitNameView = (DropDownView) findViewById(R.id.unitName);
        priceEdit = (FormEditText) findViewById(R.id.price);
        priceEdit.initLabel(1.5f);
        countEdit = (EditText) findViewById(R.id.count);
        totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
        taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
        taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);

        shortButton = (Button) findViewById(R.id.short_btn);
        plusButton = (Button) findViewById(R.id.plus_btn);
        mustAddSnButton = (Button) findViewById(R.id.must_add_sn_btn);
        codeLayout = (LinearLayout) findViewById(R.id.ll_code_btn);

        // The rate row is shown only when the purchase tax-rate setting is 1. save validates the
        // rate under the same condition.
        if(1 == isOpenPurchaseTaxRate)
            findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ll_rate).setVisibility(View.GONE);

        // The reply to this query reaches handle. Until then no unit, count button or serial
        // listener is installed, and the text watchers are not active.
        try {
            business.queryMerchandiseById( warehouseId, productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        titleBar.setTitle("进货商品");
        ((TextView) findViewById(R.id.title)).setText("进货信息");

        // The save action writes back only when ActionType is the BuyAdd action.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        save();
                    }
                }, "保存");

        findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // If the purchase came from an order and this is its last line, the list is left
                // untouched: the screen returns result 1 and the caller handles the rest. In every
                // other case the entry at position is removed before closing.
                int size = PurchasedAddActivity.listData.size();
                if(isFromOrder && size==1){
                    confirm("哎呀！\n" +
                            "已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Result 1 tells the launching screen that the last line of an
                            // order-derived purchase was deleted.
                            setResult(1);
                            finish();
                        }
                    });
                }else {
                    confirm("确认要从进货单中删除该商品吗?", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // The list is shared by reference, so removing here is seen by
                            // PurchasedAddActivity without any result being sent.
                            PurchasedAddActivity.listData.remove(position);
                            finish();
                        }
                    });
                }
            }
        });

        final String contactName = getIntent().getStringExtra("ContactName");

        // Opens the price selection screen with request 102 and passes the current unit, product,
        // price type and price. onActivityResult accepts the answer only with result code 3, then
        // sets the price text, and the price watcher turns that into a new total and tax.
        LinearLayout priceSelect = (LinearLayout)findViewById(R.id.btn);
        priceSelect.setVisibility(View.VISIBLE);
        priceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setAction(WiseActions.PriceSelect_Action);
                intent.putExtra("Type", "3");
                intent.putExtra("ContactName", contactName);
                intent.putExtra("ProductUnit", unitId);
                intent.putExtra("ProductId", productId);
                intent.putExtra("SeletcedId", priceType);
                intent.putExtra("Price",priceEdit.getText().toString());
                startActivityForResult(intent, 102);
            }
        });

        // productImageUrl stays empty until the product data supplies a ProductImg value.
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
     * Acts only when actionType equals the BuyAdd action; for any other action nothing is stored
     * and the screen stays open. It copies the fields into members first, so the validator and the
     * map see the same values.
     */
    private void save() {
        try {
            if (this.actionType.equals(WiseActions.BuyAdd_Action)) {
                this.taxAmt = this.taxAmtEdit.getText();
                this.taxRate = this.taxRateEdit.getText();
                this.buyPrice = this.priceEdit.getText();
                this.buyCount = this.countEdit.getText().toString();
                this.buyRemark = remarkEditText.getText().toString();

                // Each rule carries a label, a required flag, the value and a type code.
                // Validator.validatorData answers whether saving may go on and, if not, a message
                // to show.
                JSONArray validatorData = new JSONArray();
                JSONObject validatorParms = new JSONObject();
                validatorParms.put(Validator.Param_Tip, "单价")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, this.buyPrice)
                    .put(Validator.Param_Type, 4);
                validatorData.put(validatorParms);

                validatorParms = new JSONObject();
                validatorParms.put(Validator.Param_Tip, "数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, this.buyCount)
                    .put(Validator.Param_Type, 16);
                validatorData.put(validatorParms);

                validatorParms = new JSONObject();
                validatorParms.put(Validator.Param_Tip, "总金额").put(
                    Validator.Param_MustInput, true).put(
                    Validator.Param_Value, totalAmtEdit.getText())
                    .put(Validator.Param_Type, 4);
                validatorData.put(validatorParms);

                // The rate is validated only when its row is shown; otherwise the value from the
                // intent, or "0", is stored unchecked.
                if(1 == isOpenPurchaseTaxRate) {
                    validatorParms = new JSONObject();
                    validatorParms.put(Validator.Param_Tip, "税率").put(
                        Validator.Param_MustInput, true).put(
                        Validator.Param_Value, taxRate)
                        .put(Validator.Param_Type, 15);
                    validatorData.put(validatorParms);
                }

                JSONObject validateObj = Validator.validatorData(validatorData);
                if (!validateObj.getBoolean(Validator.Param_CanExecute)) {
                    this.alert(validateObj.getString(Validator.Param_ErrorMsg));
                }else if (StringUtil.strToDouble(this.buyCount) <= 0) {
                    this.alert("数量必须大于0。");
                }else if("0".equals(isDecimal) && !CommonUtil.checkInt(buyCount)){
                    this.alert("单位为 "+unitName+" 时，商品数量不能为小数。");
                }else {

                    // get returns the map held in the shared list, so these puts change
                    // PurchasedAddActivity's data directly. AfterTaxAmt is total plus tax: a total
                    // of 200.00 with tax of 26.00 gives 226.00, formatted to MoneyDecimalDigits.
                    Map<String ,Object> map = PurchasedAddActivity.listData.get(position);
                    map.put("TaxRate",taxRate);
                    map.put("TaxAmt",taxAmt);
                    map.put("AfterTaxAmt",""+StringUtil.parseMoneyEdit(""+ (StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(taxAmt)),MoneyDecimalDigits));
                    map.put("ProductUnitName",unitName);
                    map.put("ProductUnit",unitId);
                    map.put("IsDecimal",isDecimal);
                    map.put("BuyAmt", this.totalAmtEdit.getText());
                    map.put("BuyPrice", this.buyPrice);
                    map.put("BuyCount", this.buyCount);
                    map.put("PriceType",priceType);
                    map.put("UnitRatio",unitRatio);
                    map.put("BuyRemark",buyRemark);

                    PurchasedAddActivity.listData.get(position).put("SNList",snList);

                    // The serial check runs after the map is written. A mismatch therefore keeps
                    // the screen open, but the entered values are already in the list entry.
                    boolean canExecuteSave = true;

                    // When serial management applies, the count read as an integer must equal the
                    // number of serials. A count of "3" with 2 serials shows the toast and stays
                    // open. With a null list, only a count of 0 passes.
                    if (snManageType != 0 && isOpenSn && (BaseActivity.IsOpenIO == 0)) {
                        if (snList == null && (StringUtil.StringToInt(buyCount) != 0)) {
                            canExecuteSave = false;
                        } else if (snList != null && (StringUtil.StringToInt(buyCount) != snList.length())) {
                            canExecuteSave = false;
                        }

                        if (!canExecuteSave) {
                          AndroidUtil.showToastMessage(this, "该商品进货数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
                        }
                    }

                    if(canExecuteSave)
                        finish();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a successful reply to ACT_QueryMerchandiseById is applied; other successful actions are
     * ignored. Any failed reply shows its server message as a dialog.
     */
    @Override
    public void handle(Object msg_what, MessageType msgWhat) {
        try {
            if (msg_what instanceof BusinessData) {
                BusinessData object = (BusinessData) msg_what;
                if (object.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if("ACT_QueryMerchandiseById".equals(object.getActionName())){
                        applyMerchandiseData(object);
                    }
                } else {
                    this.sendMessageToActivity(object.getData().getString(
                            BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The minus button looks disabled, and minusEnabled is false, at counts of 1 or less. This
     * matches the minus handler, which only lowers counts above 1.
     */
    private void refreshShortButton(){
        if(StringUtil.strToDouble(countEdit.getText().toString()) <=  1) {
            shortButton.setBackgroundResource(R.drawable.short_btn_false);
            minusEnabled = false;
        }
        else{
            minusEnabled = true;
            shortButton.setBackgroundResource(R.drawable.short_btn_true);
        }
    }

    /**
     * Reads the Data object of the reply and fills every product-dependent view. initTextWatchers
     * is called last, after the initial price, count, total and tax have been set. Because of that
     * order, those setText calls cause no recalculation and the values taken from the intent stay
     * as given.
     */
    private void applyMerchandiseData(final BusinessData object) {
        try{
            final JSONObject dataObj = object.getData().getJSONObject("Data");

            if(dataObj.has(PurchasedModifyDataAdapter.PARAM_SNManage))
                snManageType = dataObj.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);

            // The serial icon depends only on the product mode and the serial switch. It therefore
            // still shows when a nonzero IsOpenIO brings back the plus and minus buttons.
            if((snManageType !=0) && isOpenSn)
                this.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);

            // Buttons are used when the product is not serial-managed, when serial numbers are
            // off, or when IsOpenIO is nonzero. Otherwise the count field is disabled, and only
            // the serial-number screens change the count.
            if (snManageType == 0 || !isOpenSn || (BaseActivity.IsOpenIO != 0)) {
                shortButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.VISIBLE);
                mustAddSnButton.setVisibility(View.GONE);
                codeLayout.setVisibility(View.GONE);
                countEdit.setEnabled(true);

                shortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Empty text becomes "0". Counts above 1 drop by one: decimal text goes
                        // through doubleToStringForCount, so "2.5" becomes 1.5, and whole text is
                        // parsed as an int, so "5" becomes "4". Counts of 1 or less are left
                        // alone, and unparsable text becomes "0".
                        String countStr = countEdit.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(countStr)) {
                                countEdit.setText("0");
                            } else if (StringUtil.strToDouble(countStr) > 1) {
                                if (countStr.indexOf(".") > -1) {
                                    countEdit.setText(StringUtil.doubleToStringForCount((Double.parseDouble(countStr) - 1),
                                            UserLoginInfo.getInstances().getCountDecimalDigits()));
                                } else {
                                    int oldvalue = Integer.parseInt(countStr);
                                    countEdit.setText("" + (oldvalue - 1));
                                }
                            }
                        } catch (Exception e) {
                            countEdit.setText("0");
                        }
                        refreshShortButton();
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Empty or unparsable text becomes "1". Otherwise "3" becomes "4", and
                        // "2.5" becomes 3.5 formatted to the count decimal setting. Each setText
                        // runs the count watcher, which updates the total and tax.
                        String countStr = countEdit.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(countStr)) {
                                countEdit.setText("1");
                            } else if (countStr.indexOf(".") > -1) {
                                countEdit.setText(StringUtil.doubleToStringForCount((Double.parseDouble(countStr) + 1),
                                        UserLoginInfo.getInstances().getCountDecimalDigits()));
                            } else {
                                int oldvalue = Integer.parseInt(countStr);
                                countEdit.setText("" + (oldvalue + 1));
                            }
                        } catch (Exception e) {
                            countEdit.setText("1");
                        }
                        refreshShortButton();
                    }
                });
            }else {
                shortButton.setVisibility(View.GONE);
                plusButton.setVisibility(View.GONE);
                mustAddSnButton.setVisibility(View.VISIBLE);
                codeLayout.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);

                mustAddSnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Both serial entries need a warehouse. This screen is started without
                        // waiting for a result. Setting waitingForSn is what makes onRestart copy
                        // the serial count when this activity comes back to the front.
                        if(StringUtil.isStringNotEmpty(warehouseId)) {
                            waitingForSn = true;
                            Intent intent = new Intent();
                            intent.putExtra("ClassType", "PurchaseMerchandiseEdit");
                            intent.putExtra("ProductId", productId);
                            intent.putExtra("WarehouseId", warehouseId);
                            intent.putExtra("WarehouseName", warehouseName);
                            intent.putExtra("BranchName", branchName);
                            intent.putExtra("Position", position);
                            if (snList != null)
                                intent.putExtra("SnList", snList.toString());
                            intent.setAction(WiseActions.AddSn_Action);
                            BaseActivity.baseAct.startActivity(intent);
                        }else
                            alert("未选择仓库，请至上一界面选择入库仓库。");
                    }
                });

                codeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        if(StringUtil.isStringNotEmpty(warehouseId)) {

                            // The scan screen is opened with request 2 and gets the full product
                            // JSON and the current price. Its result code 12 makes
                            // onActivityResult run the same count sync that onRestart does.
                            waitingForSn = true;
                            Intent intent = new Intent();
                            buyPrice = priceEdit.getText();

                            intent.setAction(WiseActions.PurchasedAddScanSerialNumber_Action);
                            intent.putExtra("ClassType","PurchaseMerchandiseEdit");
                            intent.putExtra("ProductId", productId);
                            intent.putExtra("ProductObj", dataObj.toString());
                            intent.putExtra("WarehouseId", warehouseId);
                            intent.putExtra("BuyPrice", buyPrice);
                            intent.putExtra("Position", position);
                            intent.putExtra("IsScanSN", true);
                            intent.putExtra("IsBusiContinuousScan", true);
                            intent.putExtra("NotOpenIO", true);
                            if (snList != null)
                                intent.putExtra("SnList", snList.toString());
                            PurchasedProductEditActivity.this.startActivityForResult(intent, 2);
                        }else
                            alert("未选择仓库，请至上一界面选择入库仓库。");
                    }
                });
            }

            // The remark comes from the BuyRemark extra, or stays empty when that extra is absent.
            remarkEditText.setText(buyRemark);

            String productName = dataObj.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
            TextView productNameView = ((TextView) findViewById(R.id.product_name));
            productNameView.setText(productName);

            String productForm = dataObj.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
            TextView productFormView = ((TextView) findViewById(R.id.product_form));
            productFormView.setText(StringUtil.replaceNullStr(productForm));

            if(BusiUtil.getProductType() == 2) {
                findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            } else {
                findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
                String attribute = "";
                TextView attributeView = ((TextView) findViewById(R.id.attribute));
                if (dataObj.has(PurchasedModifyDataAdapter.PARAM_PropertyList)) {
                    attribute = BusiUtil.formatPropertyList(dataObj.getString(PurchasedModifyDataAdapter.PARAM_PropertyList));
                }
                attributeView.setText(StringUtil.replaceNullStr(attribute));
            }

            // Stock is formatted per the unit's decimal flag. For a non-main unit,
            // updateUnitRatioView later splits it into that unit plus main units.
            stockCount = StringUtil.getCountByUnit(dataObj.getString(PurchasedModifyDataAdapter.PARAM_StockCount), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());

            // With IsOpenIO 1 or multiple warehouses, the label changes to available stock.
            if (IsOpenIO == 1 || UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                TextView stockLabel = ((TextView) findViewById(R.id.tv_stock_label));
                stockLabel.setText("可用库存：");
            }

            // The cost price row is shown only with the Perm_JHPrice permission.
            if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
                findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
            }

            costPriceView = (TextView) findViewById(R.id.cost_price);
            stockCountView = (TextView)findViewById(R.id.product_stockCount);

            String mainUnitId = "";
            String mainBuyPrice = "";
            // The unit list from the intent wins; the product's own list is used only when that
            // one is empty. The fallback sits in a local copy, so the field is not changed.
            JSONArray unitList = this.unitList;
            if(unitList == null || unitList.length() <= 0 )
                unitList = dataObj.getJSONArray("UnitList");

            int unitListLength = unitList.length();

            // Finds the first unit with IsMainUnit 1. If there is none, mainUnitId stays "" and
            // the main-unit block below does not match a non-empty unitId.
            for (int i = 0; i < unitListLength; i++) {
                if(unitList.getJSONObject(i).getInt("IsMainUnit") == 1) {
                    mainUnitName = unitList.getJSONObject(i).getString("UnitName");
                    mainUnitId = unitList.getJSONObject(i).getString("UnitId");
                    mainBuyPrice = unitList.getJSONObject(i).getString("BuyPrice");
                    break;
                }
            }

            int length = unitList.length();
            // Matches the current unit among the non-main units without regard to case, so "ABC"
            // matches "abc". The match supplies the ratio, the split stock text and the per-unit
            // cost price.
            for (int i = 0; i < length; i++) {
                if(unitList.getJSONObject(i).getString("UnitId").toLowerCase().equals(unitId.toLowerCase())
                        && unitList.getJSONObject(i).getInt("IsMainUnit") == 0){
                    unitRatio = unitList.getJSONObject(i).getString("UnitRatio");
                    updateUnitRatioView(unitRatio,unitName);
                    costPriceView.setText(StringUtil.parseMoneySplitView(unitList.getJSONObject(i).getString("BuyPrice"), MoneyDecimalDigits)
                            +"/"+unitName);
                    break;
                }
            }

            // For the main unit, stock is shown unconverted, and the cost price uses the main
            // unit's BuyPrice with its name.
            if(mainUnitId.toLowerCase().equals(unitId.toLowerCase())) {
                stockCountView.setText(stockCount+mainUnitName);
                costPriceView.setText(StringUtil.parseMoneySplitView(mainBuyPrice, MoneyDecimalDigits)
                        + "/" + mainUnitName);
            }

            // The second setText argument is false for a single-unit product, the same case that
            // gets no picker below.
            if(unitList.length() > 1)
                unitNameView.setText(unitName);
            else
            unitNameView.setText(unitName,false);


            //如果单位大于1，且来自订单则商品单位不提供选择
            if (unitList.length() <= 1){
                // One unit: no picker. Several units on a line from an order: no click listener is
                // set. Several units otherwise: the picker opens with request 1.
                unitNameView.setOnClickListener(null);
            } else if(unitList.length() > 1 && !isFromOrder) {
                // A final copy is needed for the listener. The picker gets the list and the
                // current unit and answers through onActivityResult with request code 1.
                final JSONArray unitList1 = unitList;
                unitNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.BillProductUnitSelect_Action);
                        intent.putExtra("UnitList", unitList1.toString());
                        intent.putExtra("UnitId", unitId);
                        startActivityForResult(intent, 1);
                    }
                });
            }else{
                unitNameView.setDisable(false); //允许选择，但是报不弹出单位选择框
            }

            // Serial-managed products show the count as a whole number via StringToInt; others are
            // formatted per isDecimal. The total is count times price, so 3 at 2.50 gives 7.50.
            // The rate and tax amount are shown as passed in and are not recalculated.
            this.priceEdit.setText(StringUtil.parseMoneyEdit(this.buyPrice,
                    MoneyDecimalDigits));

            if((snManageType !=0) && isOpenSn)
                this.countEdit.setText(""+ StringUtil.StringToInt(buyCount));
            else
            this.countEdit.setText(StringUtil.getCountByUnit(
                    this.buyCount, this.isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));

            this.totalAmtEdit.setText(StringUtil.parseMoneyEdit(""
                    + (StringUtil.strToDouble(this.buyCount) * StringUtil
                    .strToDouble(this.buyPrice)), MoneyDecimalDigits));

            this.taxRateEdit.setText(taxRate);

            this.taxAmtEdit.setText(StringUtil.parseMoneyEdit(
                    this.taxAmt, MoneyDecimalDigits));

            // The image loads only when the product data has a non-empty ProductImg; otherwise the
            // view keeps its layout image.
            if(dataObj.has(PurchasedModifyDataAdapter.PARAM_ProductImg))
                productImageUrl = dataObj.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);

            ImageView productImage = (ImageView)findViewById(R.id.product_image);

            if(StringUtil.isStringNotEmpty(productImageUrl)) {
                if (StringUtil.isStringNotEmpty(productImageUrl)) {
                    AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this, isHidePicture);
                    asyncImageLoader.loadDrawableByPicasso(productImage, productImageUrl, R.drawable.no_photo);
                }
            }

            refreshShortButton();

            initTextWatchers();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * When a serial-number screen was opened for a serial-managed product, the count text becomes
     * the number of serials. The count watcher, already installed, then recomputes the total and
     * tax. The flag is cleared either way, so the sync happens once per opening.
     */
    @Override
    protected void onRestart() {
        if(waitingForSn) {
            if((snList != null) && (snManageType !=0))
                countEdit.setText("" + snList.length());
            waitingForSn = false;
        }

        super.onRestart();
    }

    /**
     * Results that come without data are ignored entirely, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (1 == requestCode) {
                this.unitId = data.getStringExtra("UnitId");
                this.unitName = data.getStringExtra("UnitName");
                this.isDecimal = data.getStringExtra("IsDecimal");
                // NearPrice, when present, is used instead of BuyPrice.
                String buyPrice = "";
                if(data.hasExtra("NearPrice"))
                    buyPrice = data.getStringExtra("NearPrice");
                    else
                    buyPrice = data.getStringExtra("BuyPrice");

                // Without Perm_JHPrice the price field keeps its value, but the cost label still
                // shows the picked unit's price.
                if (BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
                    this.priceEdit.setText(StringUtil.parseMoneyEdit(buyPrice,
                            MoneyDecimalDigits));

                this.unitNameView.setText(this.unitName,true);

                costPriceView.setText(StringUtil.parseMoneySplitView(buyPrice, MoneyDecimalDigits)
                        +"/"+unitName);

                // A non-main unit takes its ratio and the split stock text. The main unit resets
                // the ratio to "1" and shows the stock as a plain number with the unit name.
                if(!"1".equals(data.getStringExtra("IsMainUnit"))){
                    unitRatio = data.getStringExtra("UnitRatio");
                    updateUnitRatioView(unitRatio,this.unitName);
                }else{
                    unitRatio = "1";
                    stockCountView.setText(stockCount+unitName);
                }

            }else if (requestCode == 102 && resultCode == 3) {
                // Only result code 3 from the price screen is accepted. Setting the price fires
                // the price watcher, which recomputes the total and tax.
                priceType = data.getStringExtra("SeletcedId");
                String price = data.getStringExtra("Price");

                FormEditText priceET = ((FormEditText) findViewById(R.id.price));
                priceET.setText(price);
            }
            else if (2 ==requestCode && resultCode == 12){
                // Result 12 from the scan screen runs the count sync by calling onRestart
                // directly.
                onRestart();
            }
        }
    }

    /**
     * Splits stock, held in main units, into whole current units plus a leftover in main units.
     * With stock 25.5 and ratio 12, unitCount is 2 and the leftover is 1.5, so the text is 2, the
     * unit name, 1.5, then the main unit name. An empty ratio counts as 1.
     */
    private void updateUnitRatioView(String unitRatio,String unitName){

        double unitRatioFloat = 1;

        if(StringUtil.isStringNotEmpty(unitRatio))
            unitRatioFloat = StringUtil.strToDouble(unitRatio);

        double stockCountFloat = StringUtil.strToDouble(stockCount);
        double leaveCount = StringUtil.strToDouble(stockCount);

        int unitCount =  (int)stockCountFloat;

        if(unitRatioFloat != 0)
            unitCount =  (int)(stockCountFloat / unitRatioFloat);

        leaveCount = leaveCount - unitRatioFloat*unitCount;

        // With no leftover, only the whole count and the current unit name are shown.
        if(0 < leaveCount) {
            stockCountView.setText(StringUtil.getCountByUnit(unitCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits())
                    + unitName
                    + StringUtil.getCountByUnit(leaveCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits())
                    + mainUnitName);
        }
        else
            stockCountView.setText(StringUtil.getCountByUnit(unitCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits())
                    + unitName);
    }

    /**
     * Four watchers share textUpdating. Price or count changes update total and tax, a total
     * change updates price and tax, and a rate change updates tax. Fields set inside a watcher
     * fire their own watchers, which return at once because the flag is set.
     */
    private void initTextWatchers(){
        this.priceEdit.setOnTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!textUpdating) {
                    textUpdating = true;

                    // Empty price text changes nothing. Invalid text shows a toast, and buyPrice
                    // keeps the last valid value, so the totals below use that older price.
                    if (StringUtil.isStringEmpty(priceEdit.getText())) {
                        textUpdating = false;
                        return;
                    } else if (!StringUtil.isInputNumberAllowNegative(priceEdit.getText())) {
                        AndroidUtil.showToastMessage(PurchasedProductEditActivity.this, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    } else {
                        buyPrice = priceEdit.getText();
                    }
                    // Uses buyCount, the last accepted count, rather than the field text. A count
                    // of 4 at 2.50 with rate 13 gives a total of 10.00 and tax of 1.30. Without a
                    // count, both are set to 0 in money format.
                    if (StringUtil.isStringNotEmpty(buyCount)) {
                        double buyTotalAmt = StringUtil.strToDouble(buyCount) * StringUtil.strToDouble(buyPrice);
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("" + buyTotalAmt, MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(""
                                + buyTotalAmt * StringUtil.strToDouble(taxRate) / 100,MoneyDecimalDigits));
                    } else {
                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmtEdit.getText().toString(), MoneyDecimalDigits));
                    }

                    textUpdating = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This watcher is added to the plain EditText. previousText holds the text from just
        // before each change, so a rejected change can be undone.
        this.countEdit.addTextChangedListener(new TextWatcher() {
            String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!textUpdating) {
                    textUpdating = true;

                    // For a non-decimal unit, typing "." restores the previous text, moves the
                    // cursor to the end and shows a toast. Totals are not touched.
                    if(isDecimal.equals("0")) { //不支持小数时
                        if( s.toString().contains(".")){
                            countEdit.setText(previousText);
                            Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
                            AndroidUtil.showToastMessage(baseAct, "单位为 "+unitName+" 时，商品数量不能为小数。", Toast.LENGTH_LONG);
                            textUpdating = false;
                            return;
                        }
                    }

                    if (StringUtil.isStringEmpty(countEdit.getText().toString())) {
                        textUpdating = false;
                        return;
                    } else if (StringUtil.isCountDecimalDigitsOverSetting(countEdit.getText().toString(),
                            UserLoginInfo.getInstances().getCountDecimalDigits())) {
                        // A count with more decimals than the setting allows is reformatted by
                        // formatCountWhichDecimalDigitsOverSetting and then accepted as buyCount.
                        String countStr = countEdit.getText().toString();
                        alertForCountDecimalDigits("抱歉，系统设置数量小数位为" +
                                UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
                        countEdit.setText(
                                StringUtil.formatCountWhichDecimalDigitsOverSetting(countStr, UserLoginInfo.getInstances().getCountDecimalDigits()));
                        Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
                        buyCount = countEdit.getText().toString();
                    }else if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())) {
                        // An invalid count only shows a toast. buyCount keeps the last accepted
                        // value, and the totals below use it.
                        AndroidUtil.showToastMessage(PurchasedProductEditActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    }else{
                        buyCount = countEdit.getText().toString();
                    }

                    // The price is re-read from the field on every count change.
                    buyPrice = priceEdit.getText();

                    if(StringUtil.isStringNotEmpty(buyPrice)) {
                        double buyTotalAmt = StringUtil.strToDouble(buyCount) * StringUtil.strToDouble(buyPrice);

                        totalAmtEdit.setText(StringUtil.parseMoneyEdit("" + buyTotalAmt, MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(""
                                + buyTotalAmt * StringUtil.strToDouble(taxRate) / 100,MoneyDecimalDigits));
                    }else {
                        // With no price, total and tax become "0.00" without money formatting.
                        totalAmtEdit.setText("0.00");
                        taxAmtEdit.setText(totalAmtEdit.getText().toString());
                    }
                    textUpdating = false;
                }
                // Runs on every change, including changes made by other watchers while the flag is
                // set, so the minus button always follows the field.
                refreshShortButton();

            }

            @Override
            public void beforeTextChanged(CharSequence s,int start, int count, int after) {
                previousText = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Works backwards from the total. A total of 100 with count 4 gives a price of 25.00, and
        // with rate 13 the tax is 13.00. A count that is empty or 0 sets price and tax to 0, which
        // avoids dividing by zero.
        this.totalAmtEdit.setOnTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!textUpdating) {
                    textUpdating = true;
                    String totalAmt = "0";
                    if (StringUtil.isStringEmpty(totalAmtEdit.getText().toString())) {
                        textUpdating = false;
                        return;
                    } else if (!StringUtil.isInputNumberAllowNegative(totalAmtEdit.getText().toString())) {
                        // Invalid total text resets the field to "0" while the flag blocks
                        // re-entry. totalAmt stays "0", so the price becomes 0 when the count is
                        // nonzero.
                        totalAmtEdit.setText("0");
                    } else
                        totalAmt = totalAmtEdit.getText().toString();
                    if (StringUtil.isStringNotEmpty(buyCount) && StringUtil.strToDouble(buyCount) != 0) {
                        priceEdit.setText(StringUtil.parseMoneyEdit("" + (StringUtil.strToDouble(totalAmt) / StringUtil.strToDouble(buyCount))
                                        + "",
                                MoneyDecimalDigits));

                        // The tax here is taken from the rate field's text, not from the taxRate
                        // member.
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit(
                                "" + StringUtil.strToDouble(totalAmt) * StringUtil.strToDouble(taxRateEdit.getText()) / 100 ,MoneyDecimalDigits));
                    } else {
                        priceEdit.setText(StringUtil.parseMoneyEdit("0.00", MoneyDecimalDigits));
                        taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", MoneyDecimalDigits));
                    }

                    textUpdating = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // The member takes the typed rate before any check. A rate outside 0 to 100, such as
        // "120", or one isInputNumberAllowZero rejects, shows a toast and leaves the tax amount
        // unchanged.
        this.taxRateEdit.setOnTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!textUpdating) {
                    textUpdating = true;

                    taxRate = taxRateEdit.getText();

                    if(StringUtil.isStringNotEmpty(taxRate) && (StringUtil.strToDouble(taxRate)>100 || StringUtil.strToDouble(taxRate)<0 || !StringUtil.isInputNumberAllowZero(taxRate))) {
                        AndroidUtil.showToastMessage(PurchasedProductEditActivity.this, "税率的合法范围为0~100", Toast.LENGTH_LONG);
                        textUpdating = false;
                        return;
                    }

                    String totalAmt = "0";
                    // Empty rate text changes nothing. Text that isInputNumberAllowNegative
                    // rejects resets the rate to "0", and with totalAmt still "0" the tax becomes
                    // 0.
                    if (StringUtil.isStringEmpty(taxRate)) {
                        textUpdating = false;
                        return;
                    } else if (!StringUtil.isInputNumberAllowNegative(taxRate)) {
                        taxRateEdit.setText("0");
                        taxRate = "0";
                    } else
                        totalAmt = totalAmtEdit.getText().toString();

                    // Tax is total times rate over 100, so 200 at rate 13 gives 26.00, formatted
                    // to MoneyDecimalDigits.
                    taxAmtEdit.setText(StringUtil.parseMoneyEdit(
                            "" + StringUtil.strToDouble(totalAmt) * StringUtil.strToDouble(taxRateEdit.getText()) / 100 ,MoneyDecimalDigits));

                    textUpdating = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
