/*
 * Runs the screen that creates a purchase bill. The bill can be new, copied from an existing bill
 * (BuyId extra), or converted from an order (IsFromOrder, with the order in a BuyDetail JSON
 * extra). Startup is a chain of async replies routed through handle(): onCreate sends the tax-rate
 * and real-time-IO queries, the IO reply asks for the SOB state, and getSOBState calls initViews,
 * which loads the bill number, the suppliers, and either the source bill or the branch defaults.
 * Product lines live in the static listData, which showListView renders and totals. Saving
 * validates the form, re-checks the SOB state, submits once, then loads the print setting before
 * finishing.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedAddActivity extends BaseActivity implements OnClickListener {
    /**
     * Shared product lines of the bill being built, one map per line, keyed by names such as
     * ProductId, ProductUnit, BuyPrice, BuyCount, BuyAmt, TaxRate, TaxAmt and AfterTaxAmt. It is
     * static so the public static addProductInforToListData can append to it without an instance.
     * Because it outlives the activity, it is cleared in initViews, goToBuyList, goBack,
     * backReload and confirmExit.
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

    private String decimalOverride;
    private String unitRatioOverride;

    SaleAndStorageBusiness saleStorageBusiness = null;
    BankAccountBusiness bankAccountBusiness = null;
    CommonBusiness commonBusiness = null;
    String lastInput = "";

    /**
     * Set by the title-bar save button before saveService runs. getSOBState reads it to choose
     * between submitting the bill and the first-time screen setup. Nothing in this class sets it
     * back to false.
     */
    boolean saveRequested = false;
    boolean isNewBill = true;
    JSONObject detailJson = null;
    AutoCompleteTextView supplierEditText = null ;
    private String tag = "PurchasedAddActivity";

    private String menuId = "120102";

    private FormEditText shouldPayAmtView = null;
    private FormEditText otherAmtView = null;
    private FormEditText realPayAmtView = null;
    private FormEditText buyAmtView = null;
    /**
     * Sum of the after-tax amounts of all lines, written by calculateMoney and added to the other
     * fee to get the amount payable.
     */
    private String totalWithTaxStr = "";
    /**
     * When true, choosing a new warehouse re-queries the system defaults for that warehouse's
     * branch. applyDefaultData sets it to false for some cases where a supplier was passed in by
     * intent.
     */
    private boolean isBranchDefault = true;

    /**
     * 最近计算的商品税额
     */
    private String taxAmtStr="";
    /**
     * 最近计算的商品价税合计
     */
    private String afterTaxAmtStr="";

    /**
     * Pre-tax total of all lines, written by calculateMoney, shown in buyAmtView and sent to
     * saveBuyBill.
     */
    private String totalBuyAmtStr = "";

    private String warehouseId = "";
    private DropDownView warehouseView = null;

    private String accountId = "";
    private DropDownView accountView = null;

    private String buyUserId = "";
    private DropDownView buyUserView = null;

    private FormEditText billNoView = null;
    private FormCanEditSpinner supplierSpinner = null;

    /**
     * Makes showListView swap the base-info block for the show_base_data toggle only the first
     * time lines appear, so a user who reopened base info is not collapsed again.
     */
    private boolean isBaseDataShown = false;

    private TitleBarView titleBar = null;

    private String branchName = ""; //当前分店

    private String buyId = "";

    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    if(!IsOpenHelpPage)
                    {
                        shakeAction();
                    }
                    break;
                default:
                    break;
            }
        };
    };
    private String branchId = "";

    private String warehouseName = "";

    /**
     * The account and handler selectors set this to false before they open. The next onRestart
     * then skips re-rendering the list, and the flag resets to true for later restarts.
     */
    private boolean shouldReloadOnRestart = true; //是否在onRestart时重新渲染商品列

    /**
     * Guards saveBuyBill against double submission. handle() clears it only when the save reply or
     * the print-setting reply fails; on success the activity goes on to finish.
     */
    private boolean isSubmitting = false;//是否正在提交

    /**
     * Read once from the IsFromOrder extra. It switches the title, the default-data path, the
     * order-detail loading in applyDefaultData, and the rule that deleting the last line leaves
     * the screen.
     */
    private boolean isFromOrder = false;

    /**
     * Parsed from the BuyDetail intent extra in applyDefaultData and consumed by
     * fillFromBuyDetail.
     */
    private JSONObject buyDetailJson = new JSONObject();

    /**
     * BuyId of the source order, sent to saveBuyBill. It stays empty unless fillFromBuyDetail ran.
     */
    private String orderBuyId = "";
    
    private BusiContinueScanProductDialog scanDialog = null;
    /**
     * Product JSON of the barcode currently shown in scanDialog. Unit and serial-number results
     * are written into it until addScannedProduct consumes it and sets it to null.
     */
    private JSONObject currentScanProduct = null;

    /**
     * BranchId of a supplier passed in by intent. It is compared with the warehouse's branch to
     * decide whether that supplier can stay selected.
     */
    private String supplierBranchId = "";

    private boolean isDefaultFlag = true;

    /**
     * "1" when the passed-in supplier is shared, from either a boolean or a string IsShare extra,
     * otherwise "0".
     */
    private String isShareFlag = "";

    private String lastAmtStr = "";
    private String extraStr = "";
    private boolean isRealPayEdited = false; // 标识实付金额是否被修改
    private boolean isRealPayFocused = false; // 标识实付金额是否获得过焦点
    private boolean isDetailLoaded = false; //标识单据是否已被加载
    private boolean hasDisabledProduct = false; //标识商品是否存在停用的商品
    /**
     * Tax rate currently applied to new or merged lines. It is static because the static merge
     * path and findProductIndex both read it; most writers copy it from defaultPurchaseTaxRate.
     */
    public static String taxRateStr = "";
    /**
     * Lets only the first system-defaults reply fill the settlement account, so a later warehouse
     * change does not overwrite an account the user already picked.
     */
    private boolean isFirstAccountLoad = true;

    /**
     * Adds a product line built elsewhere. If a line with the same product, unit, price and
     * current tax rate exists, it is merged into that line; otherwise the map itself is appended.
     */
    public static void addProductInforToListData(Map<String, Object> map)
    {
        if(listData == null) {
            listData = new ArrayList<Map<String, Object>> ();
        }
        String buyPrice = map.get("BuyPrice").toString();
        double count = StringUtil.strToDouble((String)map.get("BuyCount"));
        if(StringUtil.isStringEmpty(buyPrice)) {
            buyPrice = "0.00";
        }
        // An empty price is treated as "0.00" before matching, so a price-less line merges with an
        // existing zero-price line of the same product and unit.
        int findproductIndex = findProductIndex((String)map.get("ProductId"), (String)map.get("ProductUnit"), buyPrice);
        if(findproductIndex != -1) {
            Map<String, Object> info = listData.get(findproductIndex);
            double nowCount = StringUtil.add(StringUtil.strToDouble((String)info.get("BuyCount")), count);
            info.put("BuyCount", StringUtil.doubleToStringForCount(nowCount, UserLoginInfo.getInstances().getCountDecimalDigits()));

            // Merging recomputes the money fields from the new total count. For example, an
            // existing BuyCount 2 plus 3 at price 10.00 with rate 13 gives count 5, BuyAmt 50.00,
            // TaxAmt 6.50 and AfterTaxAmt 56.50, with two money digits.
            double buyAmt = StringUtil.mul(nowCount, StringUtil.strToDouble(buyPrice));
            taxRateStr = defaultPurchaseTaxRate;
            double taxAmt = StringUtil.mul(buyAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0));
            info.put("TaxAmt", StringUtil.parseMoneyEdit(""+taxAmt, MoneyDecimalDigits));
            info.put("AfterTaxAmt", StringUtil.parseMoneyEdit(""+(taxAmt + buyAmt), MoneyDecimalDigits));
            info.put("BuyAmt", StringUtil.parseMoneyEdit(""+buyAmt, MoneyDecimalDigits));
            // Serial numbers of the incoming line are appended to the existing line's JSONArray in
            // place. This happens only when the line is serial-managed ("1") and both maps carry
            // an SNList.
            if(info.get("SNManage").equals("1")&&info.containsKey("SNList")&&map.containsKey("SNList")) {
                JSONArray SNList = (JSONArray) map.get("SNList");
                JSONArray snListInfo = (JSONArray) info.get("SNList");
                for(int i = 0; i < SNList.length(); i++)
                {
                    try {
                        snListInfo.put(SNList.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else {
            listData.add(map);
        }
    }

    /**
     * Linear search for a line to merge into. Price and tax rate are compared after the same money
     * formatting, so "10" and "10.00" match. The rate compared is the static taxRateStr, not a
     * parameter. Returns -1 when nothing matches.
     */
    private static int findProductIndex(String productId ,String productUnit, String buyPrice)
    {
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> product = listData.get(i);
            if (productId.equals(product.get("ProductId"))
                    && productUnit.equals(product.get("ProductUnit"))
                    && StringUtil.parseMoneyEdit(buyPrice, MoneyDecimalDigits)
                    .equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(product, "BuyPrice").toString(), MoneyDecimalDigits))
                    && StringUtil.parseMoneyEdit(taxRateStr, MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(product, "TaxRate").toString(), MoneyDecimalDigits))
                    ) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener posts message 10 to the handler. The handler calls shakeAction unless the
        // help page is already open.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.purchased_save);
        supplierSpinner = (FormCanEditSpinner)findViewById(R.id.supplierId);
        supplierSpinner.setShowTip(true);
        supplierSpinner.setContactSearch();
        supplierSpinner.setTip("请先选择入库仓库");
        supplierSpinner.setBtnEnabled(true);
        supplierSpinner.setIsSelectContact(true);
        isFromOrder = this.getIntent().getBooleanExtra("IsFromOrder", false);

        // Product type 2 hides the warehouse selector, and save validation no longer requires a
        // warehouse. Other types first check whether the account's subscription has lapsed.
        if(2!=BusiUtil.getProductType()){
            if(UserLoginInfo.getInstances().getIsDeadLine())
            {
                this.showTimeoutDialog();
            }
        }else {
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            supplierSpinner.showLine(false);
        }
        supplierEditText = supplierSpinner.getValueView();
        // Without add/edit permission for this menu, the supplier field stays read-only.
        if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT))
        {
            supplierSpinner.setCanEdit(false);
        }
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        bankAccountBusiness = new BankAccountBusiness(this);
        commonBusiness =  new CommonBusiness(this);
        snJSONArrayPerMerchandise = null;
        // The tax-rate and real-time-IO queries are only sent here. Their replies arrive in
        // handle(), and the IO reply continues startup by asking for the SOB state.
        getDefaultTaxRate();
        queryIOConfig();
    }
    /**
     * Sends the real-time-IO config query. Its reply sets IsOpenIO, which decides whether serial
     * counts are checked on save, and then calls querySOBState.
     */
    private void queryIOConfig() {
        try {
            saleStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 初始化界面
     */
    private void initViews()
    {
        // Runs when getSOBState allows work on the SOB. It empties the shared list first, so lines
        // left by an earlier screen do not leak into this bill.
        listData.clear();
        otherAmtView = (FormEditText) findViewById(R.id.otherAmt);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        buyId = this.getIntent().getStringExtra("BuyId");
        // Title: order conversion, plain new bill (no BuyId), or copy of an existing bill.
        if(isFromOrder) {
            titleBar.setTitle("新增订单转进货");
        }else {
            if(StringUtil.isStringEmpty(buyId)) {
                titleBar.setTitle("新增进货");
            } else {
                titleBar.setTitle("复制新增进货");
            }
        }
        // The save button sets saveRequested before validating, so the SOB-state reply that
        // saveService triggers takes the submit branch.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveRequested = true;
                saveService();
            }

        }, "保存");
        // The save button stays hidden until showListView finds at least one line.
        titleBar.setBtnRightFirst(false);
        warehouseView = (DropDownView) findViewById(R.id.warehouse);
        warehouseView.setOnClickListener(this);
        accountView = (DropDownView) findViewById(R.id.account);
        accountView.setOnClickListener(this);
        buyUserView = (DropDownView) findViewById(R.id.buyUser);
        buyUserView.setOnClickListener(this);
        queryIsOpenSn();
        titleBar.setBtnLeftOnClickListener( new OnClickListener() {
            public void onClick(View v) {
                confirmExit(false);
            }
        });
        LinearLayout add_product = (LinearLayout) findViewById(R.id.add_product);
        add_product.setOnClickListener(this);
        buyAmtView = (FormEditText) findViewById(R.id.buyAmt);
        // Recomputes the amount payable whenever the other fee changes. With purchase tax on it
        // adds the fee to the after-tax total, otherwise to the pre-tax total in buyAmtView. For
        // example, a total of 163.00 plus a fee of 7 gives 170.00.
        otherAmtView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                String sPayAmt = "";
                if(isOpenPurchaseTaxRate==1){
                    sPayAmt = StringUtil.parseMoneyEdit("" + StringUtil.add(StringUtil.strToDouble(totalWithTaxStr), StringUtil.strToDouble(otherAmtView.getText())), MoneyDecimalDigits);
                }else{
                    sPayAmt = StringUtil.parseMoneyEdit("" + StringUtil.add(StringUtil.strToDouble(buyAmtView.getText()), StringUtil.strToDouble(otherAmtView.getText())), MoneyDecimalDigits);
                }
                shouldPayAmtView.setText(sPayAmt);
                FormEditText txt_shouldPayAmt = (FormEditText) findViewById(R.id.txt_shouldPayAmt);
                txt_shouldPayAmt.setText(sPayAmt);
                // The real-pay field follows the payable amount only until the user edits it. If
                // auto-complete is off it is blanked instead.
                if (!isRealPayEdited) {
                    if (UserLoginInfo.getInstances().getIsOpenAutoCompleteBuyReceiveAmt()) {
                        realPayAmtView.setText(sPayAmt);
                    } else {
                        realPayAmtView.setText("");
                    }
                } else {
                    realPayAmtView.setText(realPayAmtView.getText());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

        });
        // Tapping the supplier with no warehouse chosen only shows a "choose the inbound warehouse
        // first" toast. Product type 2 is exempt because it has no warehouse.
        supplierEditText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (StringUtil.isStringEmpty(warehouseId) && BusiUtil.getProductType() != 2) {
                    Toast toast = Toast.makeText(PurchasedAddActivity.this, "请先选择入库仓库", Toast.LENGTH_LONG);
                    if(!(toast instanceof Toast))
                        toast.show();
                    else
                        VdsAgent.showToast(toast);
                }
            }
        });
        LinearLayout ll_code_btn = (LinearLayout) findViewById(R.id.ll_code_btn);
        ll_code_btn.setOnClickListener(this);
        initField();
        String username=UserLoginInfo.getInstances().getUserName();
        buyUserView.setText(UserLoginInfo.getInstances().getUserId(),username);
        findViewById(R.id.show_base_data).setOnClickListener(this);
        billNoView = (FormEditText) findViewById(R.id.BillNo);
        shouldPayAmtView = (FormEditText) findViewById(R.id.purchased_shouldPayAmt);
        realPayAmtView = (FormEditText) findViewById(R.id.realPayAmt);
        
        // Any text change to real pay counts as a user edit once the field has had focus at least
        // once. Changes made by code before the first focus do not stop later auto-fill.
        realPayAmtView.addOnTextChangeListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isRealPayFocused) {
					isRealPayEdited = true;
				}
			}
		});
        
        realPayAmtView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isRealPayFocused = true;
				}
			}
		});
        
        otherAmtView = (FormEditText) findViewById(R.id.otherAmt);

        if(StringUtil.isStringNotEmpty(buyId)) { // 复制新增和通过单据编号新增
            // A copy loads the source bill by id. An order conversion instead loads defaults, and
            // applyDefaultData then fills the lines from the BuyDetail extra.
            if(isFromOrder) {
                try {
                    saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    saleStorageBusiness.queryBuyById(buyId, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else { // 新增
            try {
                // For product type 1 with a supplier passed in, defaults come from the branch in
                // the intent, not from the user's own branch.
                if(BusiUtil.getProductType() == 1 && this.getIntent().hasExtra("SupplierId")) {
                    saleStorageBusiness.querySystemAllDefault(getIntent().getStringExtra("BranchId"));
                } else {
                    saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Moves focus to an empty placeholder view so that no input field takes focus when the
        // screen opens.
        findViewById(R.id.et_empty).requestFocus();
        initResizeLayout();
    }

    /**
     * Gives the resizing root layout the line list, the two amount views it must keep visible, and
     * the button bar it may hide.
     */
    private void initResizeLayout() {
        ResizeRelativeLayout rl_main = (ResizeRelativeLayout) findViewById(R.id.rl_main);
        rl_main.setListData(listData);
        List<View> list = new ArrayList<View>();
        list.add(findViewById(R.id.txt_shouldPayAmt));
        list.add(findViewById(R.id.realPayAmt));
        rl_main.setDoNotHideViewList(list);
        rl_main.setViewNeedToHide(findViewById(R.id.llBtn));
    }

    //加载采购单的详情信息
    private void fillFromBuyDetail() {
        // Builds the lines from the source order. Adding products is hidden, so the lines stay
        // limited to the order's remaining items.
        try {
            isDetailLoaded = true;
            orderBuyId = buyDetailJson.getString("BuyId");
            findViewById(R.id.add_product_top_line).setVisibility(View.GONE);
            findViewById(R.id.add_product).setVisibility(View.GONE);
            findViewById(R.id.BillNo).setVisibility(View.VISIBLE);
            JSONArray orderDetails = buyDetailJson.getJSONArray("BuyDetails");
            String isOpenTaxRate = "";
            if(buyDetailJson.has("IsOpenTaxRate")){
                isOpenTaxRate = buyDetailJson.getString("IsOpenTaxRate");
            }
            for(int i = 0; i < orderDetails.length(); i++) {
                JSONObject detail = orderDetails.getJSONObject(i);
                // Products with ProductState 0 are skipped and flagged, so showListView can warn
                // that disabled items were filtered out.
                if(detail.getInt("ProductState") == 0) {
                    hasDisabledProduct = true;
                    continue;
                }
                Map<String, Object> info = new HashMap<String, Object>();
                Iterator<String> it = detail.keys();
                double buyCount = 0.00;
                // Every key is copied as its double-string form. The order's id is also kept as
                // OrderDetailId, and NoReturnCount becomes the line's BuyCount.
                while (it.hasNext()) {
                    String key = it.next();
                    if(key.toLowerCase().equals("id")){
                        info.put("OrderDetailId", detail.get(key));
                    }
                    if(key.toLowerCase().equals("noreturncount")){
                        buyCount = StringUtil.strToDouble(detail.getString("NoReturnCount"));
                    }
                    info.put(key, StringUtil.objectToDoubleString(detail.get(key)));
                }
                // If the order had tax on but purchase tax is now off, tax is zeroed and the
                // order's BuyAmt is kept. Otherwise BuyAmt is recomputed from price times
                // remaining count, with the current rate when tax is on. For example, 12.5 × 4 =
                // 50, and at rate 13 gives TaxAmt 6.5 and AfterTaxAmt 56.5.
                if ("1".equals(isOpenTaxRate) && isOpenPurchaseTaxRate == 0) {
                    info.put(PurchasedModifyDataAdapter.PARAM_TaxRate, "0");
                    info.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "0");
                    info.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, info.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
                } else if (("0".equals(isOpenTaxRate) && isOpenPurchaseTaxRate == 1 )|| isOpenPurchaseTaxRate == 1) {
                    //当前为开启税率，使用当前配置的进项税率
                    Double buyAmt = StringUtil.strToDouble(info.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString()) * buyCount;
                    info.put(PurchasedModifyDataAdapter.PARAM_BuyAmt,  buyAmt);
                    info.put(PurchasedModifyDataAdapter.PARAM_TaxRate,  taxRateStr);
                    info.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, ""+(buyAmt *  StringUtil.strToDouble(taxRateStr) / 100));
                    info.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt,  ""+StringUtil.add(buyAmt *  StringUtil.strToDouble(taxRateStr) / 100,buyAmt));
                } else {
                    Double buyAmt = StringUtil.strToDouble(info.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString()) * buyCount;
                    info.put(PurchasedModifyDataAdapter.PARAM_BuyAmt, buyAmt );
                }
                info.put(PurchasedModifyDataAdapter.PARAM_BuyCount, buyCount);
                // Lines with nothing left to receive (count 0 or less) are dropped.
                if(buyCount > 0) {
                    listData.add(info);
                }
            }
            supplierSpinner.setText(buyDetailJson.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
            ((DropDownView)findViewById(R.id.buyDate)).setText(CommonUtil.getNowTimeStr());
            ((FormEditText)findViewById(R.id.otherAmt)).setText(buyDetailJson.getString(PurchasedModifyDataAdapter.PARAM_OtherFee));
            String buyUserIsDel = buyDetailJson.getString("BuyUserIsDel");
            String buyUserState = buyDetailJson.getString("BuyUserState");
            // The handler is kept only if not deleted and not locked. Otherwise it is cleared, and
            // a toast asks the user to pick another.
            if("0".equals(buyUserIsDel)&&("0".equals(buyUserState))){
                buyUserId = buyDetailJson.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
                buyUserView.setText(buyUserId, buyDetailJson.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
            }else if(buyUserIsDel.equals("1")){
                buyUserId = "";
                buyUserView.setText(buyUserId, "");
                AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
            } else if(buyUserState.equals("1")){
                buyUserId = "";
                buyUserView.setText(buyUserId, "");
                AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
            }
            ((FormRemarkEditText)findViewById(R.id.buyRemark)).setText(buyDetailJson.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark));
            showListView(); // 渲染商品列表并显示金额
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(realPayAmtView.getWindowToken(), 0); // 隐藏软键盘
            // The supplier is locked to the order's supplier.
            supplierSpinner.setState(false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves to the purchase list and empties the shared lines first.
     */
    private void goToBuyList() {
        listData.clear();
        Intent intent = new Intent();
        intent.setAction(WiseActions.BuyList_Action);
        this.startActivity(intent);
    }

    /**
     * Handles the results of the selectors and sub-screens started here. Request 1 is the
     * warehouse, 2 the account, 3 the handler, 10 the scanner, 21 serial numbers and 150 the line
     * editor; request codes 11 and 29 carry supplier and unit results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 29 && resultCode == 1 && data.hasExtra("nounit"))
        {
            scanDialog.show();
        } else if (requestCode == 150 && resultCode == 1)
        {
            finish();
        } else if(resultCode==221)
        {
            // Result 221 re-renders the lines after any sub-screen, whatever the request code.
            showListView();
        } else if(data != null) {
            if (requestCode == 10 && resultCode == 20) {
                String proInfo = data.getStringExtra("ProInfo");
                String barCode = data.getStringExtra("BarCode");
                if (StringUtil.isStringNotEmpty(proInfo)) {
                    // The scan dialog is created once and reused. Its three button listeners are
                    // bound again on every scan so they act on the latest product.
                    if (scanDialog == null) {
                        scanDialog = BusiContinueScanProductDialog.createDialog(this);
                        scanDialog.initAllViews(0,false,false);
                    }
                    try {
                        currentScanProduct = new JSONObject(proInfo);
                        scanDialog.setAllTextForBuy(currentScanProduct,barCode,"","");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Button btn_continue_scan = (Button) scanDialog.findViewById(R.id.btn_continue_scan);
                    btn_continue_scan.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Continue checks the warehouse and supplier and validates the dialog.
                            // It then adds the line, closes the dialog and reopens the scanner
                            // with request 10, so scanning repeats until Done is used.
                            if (checkSupplierAndWarehouse()) {
                                if(validateScanInput())
                                {
                                    addScannedProduct();
                                    scanDialog.dismiss();
                                    snJSONArrayPerMerchandise = null;
                                    Intent intent = new Intent(WiseActions.Scan_Action);
                                    intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                                    intent.putExtra("IsBusiContinuousScan", true);
                                    intent.putExtra("WarehouseId", warehouseId);
                                    startActivityForResult(intent, 10);
                                }
                            }
                        }
                    });

                    // Done validates and adds the line but skips the warehouse and supplier check.
                    Button btn_done = (Button) scanDialog.findViewById(R.id.btn_done);
                    btn_done.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(validateScanInput())
                            {
                                addScannedProduct();
                                scanDialog.dismiss();
                            }
                        }
                    });
                    Button btn_sn_manage = (Button) scanDialog.findViewById(R.id.sn_btn);
                    btn_sn_manage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            String productId = BusiUtil.getValue(currentScanProduct, MerchandiseListAdapter.PARAM_ProductId);
                            intent.putExtra("ClassType", "addPurchaseMerchandise");
                            intent.putExtra("ProductId", productId);
                            intent.putExtra("WarehouseId", warehouseId);
                            intent.putExtra("WarehouseName", warehouseName);
                            // Position -1 marks the serial screen as working on the scanned
                            // product rather than on an existing line. Any serials already
                            // captured are passed in so they can be edited.
                            intent.putExtra("Position", -1);
                            intent.putExtra("BranchName", branchName);
                            String snJsonData = "";
                            try {
                                if(currentScanProduct.has("SNList"))
                                    snJsonData = currentScanProduct.getJSONArray("SNList").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("SnList", snJsonData);
                            intent.setAction(WiseActions.AddSn_Action);
                            startActivityForResult(intent, 21);
                        }
                    });
                    scanDialog.show();
                }
            } else if(requestCode == 29 && resultCode == 1) {
                // Unit chosen for the scanned product. The ratio stays "1" for the main unit and
                // comes from the extra otherwise; the price falls back to BuyPrice when no
                // NearPrice is sent.
                String unitId = "";
                String unitName = "";
                String isDecimal = "";
                String price = "";
                String isMainUnit = "";
                String mainUnitName = "";
                String nearPrice = "";
                String unitRatio = "1";

                if(data.hasExtra("UnitId")) {
                    unitId = data.getStringExtra("UnitId");
                }
                if(data.hasExtra("UnitName")) {
                    unitName = data.getStringExtra("UnitName");
                }
                if(data.hasExtra("IsDecimal")) {
                    isDecimal = data.getStringExtra("IsDecimal");
                }
                if(data.hasExtra("BuyPrice")) {
                    price = data.getStringExtra("BuyPrice");
                }
                if(data.hasExtra("IsMainUnit")) {
                    isMainUnit = data.getStringExtra("IsMainUnit");
                }
                if(data.hasExtra("mainUnitName")) {
                    mainUnitName = data.getStringExtra("mainUnitName");
                }
                if(data.hasExtra("NearPrice")) {
                    nearPrice = data.getStringExtra("NearPrice");
                } else {
                    nearPrice = price;
                }
                if(!"1".equals(isMainUnit)) {
                    unitRatio = data.getStringExtra("UnitRatio");
                }
                scanDialog.show();
                scanDialog.setSelectUnit(unitId, isMainUnit, isDecimal, unitRatio, unitName, mainUnitName);
                scanDialog.setPrice(nearPrice);
                try {
                    // A non-main unit goes into the cur* keys, which addProductToList reads when
                    // IsMain is "0". A main unit overwrites the base keys. UnitId is updated in
                    // both cases so merging matches on the chosen unit.
                    if(!"1".equals(isMainUnit)){
                        currentScanProduct.put("curUnitName", unitName);
                        currentScanProduct.put("curUnitId", unitId);
                        currentScanProduct.put("IsDecimal", isDecimal);
                        currentScanProduct.put("curUnitRatio", unitRatio);
                        currentScanProduct.put("IsMain", isMainUnit);
                        currentScanProduct.put("UnitId", unitId);
                    } else {
                        currentScanProduct.put("UnitName", unitName);
                        currentScanProduct.put("UnitId", unitId);
                        currentScanProduct.put("IsDecimal", isDecimal);
                        currentScanProduct.put("UnitRatio", unitRatio);
                        currentScanProduct.put("IsMain", isMainUnit);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(1 == requestCode)
            {
                // The old id is kept so that an order conversion re-checks the handler's warehouse
                // permission only when the warehouse really changed.
                String OldWarehouseId = warehouseId;
                warehouseId = data.getStringExtra("Id");
                branchName = data.getStringExtra("BranchName");
                warehouseName = data.getStringExtra("Name");
                warehouseView.setText(BusiUtil.getNowVersionStr(branchName, warehouseName),true);
                supplierEditText.setFocusable(true);
                supplierEditText.setFocusableInTouchMode(true);
                branchId = data.getStringExtra("BranchId");
                supplierSpinner.setWarehouseId(warehouseId);
                // The branch id comes from the chosen warehouse. When isBranchDefault is false,
                // the defaults of that branch are not reloaded.
                if(isBranchDefault) {
                    // 按所选仓库的分店重新查询默认数据
                    try {
                        saleStorageBusiness.querySystemAllDefault(branchId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The handler is read back from the view because the field may be stale;
                // handleWarehousePerm clears it when the permission check fails.
                buyUserId = buyUserView.getSelectValue();
                if(isFromOrder && !OldWarehouseId.equals(warehouseId) && StringUtil.isStringNotEmpty(buyUserId)){
                    SaleOrderBusiness orderBusiness = new SaleOrderBusiness(this);
                    try {
                        orderBusiness.isUserHasWarehousePerm(buyUserId, warehouseId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if(11 == requestCode) {
                // Result 2 returns from search without a pick. The text is refocused after 100 ms
                // with the caret at the end and the keyboard forced open.
                if(resultCode == 2) {
                    if(data.getBooleanExtra("IsFromSearchButton", false)){
                        supplierSpinner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                supplierSpinner.getValueView().requestFocus();
                                Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getValueView().getText().toString().length());
                                InputMethodManager im = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                                im.showSoftInput(supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
                                supplierSpinner.setText(supplierSpinner.getText());
                                Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getText().length());
                            }
                        }, 100);
                    }
                }else {
                    // The supplier field is made non-focusable while the picked supplier is
                    // written, then made focusable again. A supplier change resets every line's
                    // price type to "1".
                    if(data.hasExtra("RelateId")) {
                        supplierEditText.setFocusable(false);
                        supplierEditText.setFocusableInTouchMode(false);
                        ((FormCanEditSpinner)findViewById(R.id.supplierId)).setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
                        setPriceTypeToDefault();
                        supplierEditText.setFocusableInTouchMode(true);
                        supplierEditText.setFocusable(true);
                    }
                    if(data.getBooleanExtra("IsFromSearchButton", false)){
                        supplierSpinner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                supplierSpinner.getValueView().requestFocus();
                                Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getText().toString().length());
                                InputMethodManager im = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                                im.showSoftInput(supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
                            }
                        }, 100);
                    }
                }
            } else if(2 == requestCode){
                // The account and handler selectors return only Id and Name, which are stored and
                // shown.
                accountId = data.getStringExtra("Id");
                accountView.setText(accountId,data.getStringExtra("Name"));
            } else if(3 == requestCode){
                buyUserId = data.getStringExtra("Id");
                buyUserView.setText(buyUserId,data.getStringExtra("Name"));
            } else if(requestCode == 21 && resultCode == 1) {
                if (data != null) {
                    if (data.hasExtra("SNList")){
                        JSONArray snList = null;
                        String snListStr = data.getStringExtra("SNList");
                        if(StringUtil.isStringNotEmpty(snListStr)) {
                            try {
                                snList = new JSONArray(snListStr);
                                currentScanProduct.put("SNList", snList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // When serials were returned, the dialog count becomes the number of
                        // serials. For example, 3 serials set the count to "3".
                        if(snList != null && snList.length() != 0)
                            scanDialog.setCount(""+snList.length());
                    }
                }
            }
        }
    }

    /**
     * 供应商改变时，将所有商品的价格类型重置为"1"
     */
    private void setPriceTypeToDefault() {
        // Sets PriceType to "1" on every line in listData.
        for(Map<String, Object> product : listData) {
            product.put("PriceType", "1");
        }
    }

    /**
     * 添加收到的扫描商品
     */
    private void addScannedProduct() {
        // Uses the dialog's price and count, then clears the scanned product so its extras cannot
        // be added twice.
        if(currentScanProduct != null) {
            String price = scanDialog.getPrice();
            double count = StringUtil.strToDouble(scanDialog.getCount());
            addProductToList(currentScanProduct, count, price);
            showListView();
            currentScanProduct = null;
        }
    }

    /**
     * 验证扫描输入
     */
    private boolean validateScanInput() {
        // Checks price, count and total with the shared Validator, then adds two rules of its own.
        // The count must be above 0, and it must be a whole number when the product's IsDecimal is
        // "0". Returns false after alerting the first error; a JSON error still returns true.
        boolean canExecute = true;
        try {
            String count = scanDialog.getCount();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "单价").put(Validator.Param_MustInput, true).put(Validator.Param_Value, scanDialog.getPrice()).put(Validator.Param_Type, 4));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true).put(Validator.Param_Value, count).put(Validator.Param_Type, 16));
            jsonArray.put(new JSONObject().put(Validator.Param_Tip, "总价").put(Validator.Param_MustInput, true).put(Validator.Param_Value, scanDialog.getTotalAmt()).put(Validator.Param_Type, 4));
            JSONObject validate = Validator.validatorData(jsonArray);
            if(!validate.getBoolean(Validator.Param_CanExecute)) {
                alert(validate.getString(Validator.Param_ErrorMsg));
                canExecute = false;
            } else {
                if(StringUtil.strToDouble(count) <= 0) {
                    alert("数量必须大于0。");
                    canExecute = false;
                } else {
                    String isDecimal = BusiUtil.getValue(currentScanProduct, "IsDecimal");
                    String unitName = BusiUtil.getValue(currentScanProduct, "UnitName");
                    // For example, a count of 1.5 for a unit that is not decimal is rejected, and
                    // the unit name appears in the message.
                    if("0".equals(isDecimal) && !CommonUtil.checkInt(scanDialog.getCount())) {
                        alert("单位为 "+unitName+" 时，商品数量不能为小数。");
                        canExecute = false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return canExecute;
    }

    /**
     * Fills the date with the current time, then asks for a new purchase bill number and the
     * supplier list; both replies arrive in handle().
     */
    public void initField(){
        try {
            ((DropDownView)findViewById(R.id.buyDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_Purchased,contactId,sobId);
            saleStorageBusiness.querySupplier();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the bill number from the reply both in the read-only text and in the editable BillNo
     * field.
     */
    public void initBuyNo(BusinessData businessData) throws JSONException
    {
        JSONObject jsonObject = businessData.getData();
        JSONObject dataObj = jsonObject.getJSONObject(BusinessData.PARAM_DATA);
        String resultData = dataObj.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        TextView txt = (TextView) findViewById(R.id.billNo_txt);
        txt.setText(resultData);
        FormEditText formEditText = (FormEditText) findViewById(R.id.BillNo);
        formEditText.setText(resultData);
    }

    /**
     * Converts the supplier reply into rows of [SupplierId, SupplierName] for the spinner's
     * choices.
     */
    public void initSupplier(BusinessData businessData) throws JSONException
    {
        JSONObject jsonObject = businessData.getData();
        JSONArray dataArr = jsonObject.getJSONArray(BusinessData.PARAM_DATA);
        String[][] resultData = new String[dataArr.length()][2];
        for (int i = 0; i < dataArr.length(); i++) {
            JSONObject data = dataArr.getJSONObject(i);
            String[] valAndText = new String[2];
            valAndText[0] =  data.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
            valAndText[1] =  data.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
            resultData[i] =   valAndText;
        }
        FormCanEditSpinner supplierSpinner = (FormCanEditSpinner)findViewById(R.id.supplierId);
        supplierSpinner.setDataArray(resultData);
    }

    /**
     * Clears the shared lines and closes the screen.
     */
    public void goBack(){
        listData.clear();
        finish();
    }
    /**
     * 返回重载
     */
    public void backReload()
    {
        // Runs after a successful save. It clears the lines, flags the list screens to reload
        // once, and asks for the print settings, whose reply ends in handlePrintSetting.
        listData.clear();
        BaseListActivity.isRunReloadOnce = true;
        try {
            saleStorageBusiness.getSettingByUserIdAndType("3");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Ends the save flow. The user is offered an immediate print only when the NowPrint setting is
     * "1" and print permission exists. Every path finishes this activity; printing first opens the
     * preview for the new buyId.
     */
    private void handlePrintSetting(BusinessData businessData)
            throws JSONException {
        JSONObject jsonObject = businessData.getData();
        JSONObject resultData = jsonObject
                .getJSONObject(BusinessData.PARAM_DATA);
        String isNowPrint = "0";

        boolean hasData = resultData.getBoolean("HasData");
        if(hasData)
        {
            JSONObject settingData = resultData.getJSONObject("SettingData");
            isNowPrint = settingData.getString("NowPrint");
        }

        if ("1".equals(isNowPrint)
                && BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_PRINT)) {

            confirm("立即打印该单据吗？", "确定", "取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent printIntent = new Intent(PurchasedAddActivity.this, PrintPreviewActivity.class);
                    printIntent.putExtra("classType",
                            PurchasedDetailActivity.class.getName());
                    printIntent.putExtra("BusiId", buyId);
                    printIntent.putExtra("Type", "3");
                    startActivity(printIntent);
                    finish();
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Validates the form. It stops at the first failing rule with an alert, or with a toast for
     * the serial check. On success it asks for the SOB state, and getSOBState does the actual
     * submit.
     */
    public void saveService(){
        try {
            String date = ((DropDownView)findViewById(R.id.buyDate)).getText();
            String supplierId = ((FormCanEditSpinner)findViewById(R.id.supplierId)).getText();
            String realPayAmt = realPayAmtView.getText().toString();
            String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
            String accountId =  accountView.getSelectValue();

            // Order of rules: bill number, supplier, warehouse (not for product type 2), date,
            // supplier id, account, real pay, other fee (optional), handler.
            JSONArray valArray = new JSONArray();
            valArray.put(new JSONObject().put(Validator.Param_Tip, "进货编号").put(Validator.Param_MustInput, true).put(Validator.Param_Value, billNo).put(Validator.Param_FieldType, 4));
            valArray.put(new JSONObject().put(Validator.Param_Tip, "供应商").put(Validator.Param_MustInput, true).put(Validator.Param_Value, supplierSpinner.getText()));
            if(2!=BusiUtil.getProductType()){
                valArray.put(new JSONObject().put(Validator.Param_Tip, "入库仓库").put(Validator.Param_MustInput, true).put(Validator.Param_Value, warehouseId).put(Validator.Param_FieldType, 2));
            }
            valArray.put(new JSONObject().put(Validator.Param_Tip, "进货日期").put(Validator.Param_MustInput, true).put(Validator.Param_Value, date).put(Validator.Param_FieldType, 2));
            valArray.put(new JSONObject().put(Validator.Param_Tip,"供应商").put(Validator.Param_MustInput, true).put(Validator.Param_Value, supplierId).put(Validator.Param_FieldType, 3));
            valArray.put(new JSONObject().put(Validator.Param_Tip,"结算账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2));
            valArray.put(new JSONObject().put(Validator.Param_Tip,"实付金额").put(Validator.Param_MustInput, true).put(Validator.Param_Value, realPayAmt).put(Validator.Param_Type, 4));
            valArray.put(new JSONObject().put(Validator.Param_Tip,"其他费用").put(Validator.Param_MustInput, false).put(Validator.Param_Value, otherAmtView.getText()).put(Validator.Param_Type, 10));
            valArray.put(new JSONObject().put(Validator.Param_Tip,"经手人").put(Validator.Param_MustInput, true).put(Validator.Param_Value, buyUserView.getSelectValue()).put(Validator.Param_FieldType, 2));

            JSONObject validate = Validator.validatorData(valArray);
            boolean flag = validate.getBoolean(Validator.Param_CanExecute);

            if(!flag)
            {
                alert(validate.getString(Validator.Param_ErrorMsg));
                return;
            } else {
                if(BaseActivity.isOpenSn && IsOpenIO == 0) {
                    int listSize = listData.size();
                    for(int i = 0; i < listSize; i++) {
                            int SNManage = StringUtil.StringToInt(listData.get(i).get(PurchasedModifyDataAdapter.PARAM_SNManage).toString());
                            if(SNManage != 0) {
                                String productName = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ProductName).toString();
                                String count = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString();
                                boolean snValidate;
                                JSONArray SNList = null;
                                // Serial counts are checked only when serials are on and IsOpenIO
                                // is 0. A serial-managed line needs exactly as many serials as its
                                // count; for example, count 3 with 2 serials fails, and count 0
                                // with none passes.
                                if (listData.get(i).containsKey("SNList")) {
                                    SNList = new JSONArray(listData.get(i).get("SNList").toString());
                                }
                                //若商品未填写序列号
                                if (SNList == null && StringUtil.StringToInt(count) != 0) {
                                    snValidate = false;
                                } else if (SNList != null && StringUtil.StringToInt(count) != SNList.length()) {
                                    snValidate = false;
                                } else {
                                    snValidate = true;
                                }
                                //进货数量和序列号数量必须一致！
                                if (!snValidate) {
                                    AndroidUtil.showToastMessage(this, "商品[" + productName + "]进货数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
                                    return;
                                }
                        }
                    }
                }

                // Paying more than the amount payable needs an extra confirmation before
                // continuing.
                double shouldPayAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString());
                if(StringUtil.strToDouble(realPayAmt) > shouldPayAmt)
                {
                    confirm("实付金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            querySOBState();
                        }
                    });
                } else {
                    querySOBState();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the SOB-state reply, stored in the inherited state. With saveRequested it gathers
     * every form value and submits once. Otherwise it runs the first-time setup: state 2 (closed)
     * and 3 (locked) end the screen, and other states call initViews.
     */
    public void getSOBState(BusinessData businessData) throws JSONException {
        JSONObject dataObj = businessData.getData();
        state = dataObj.getInt(BusinessData.PARAM_DATA);
        // canChangeStore(this, true) can stop the save; the form values are read only after it
        // passes.
        if(saveRequested) {
            if(!canChangeStore(PurchasedAddActivity.this, true))
                return;
            String date = ((DropDownView)findViewById(R.id.buyDate)).getText();
            String buyUserId = buyUserView.getSelectValue();
            String supplierId = ((FormCanEditSpinner)findViewById(R.id.supplierId)).getText();
            String accountIdStr =  accountView.getSelectValue(); // 结算账户Id
            String realPayAmt = ((FormEditText)findViewById(R.id.realPayAmt)).getText().toString();
            String otherFee = ((FormEditText)findViewById(R.id.otherAmt)).getText();
            String buyRemark = ((FormRemarkEditText)findViewById(R.id.buyRemark)).getText().toString();
            String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
            String shouldPayAmt = shouldPayAmtView.getText();
            UserLoginInfo sobInfo= UserLoginInfo.getInstances();
            String userId = sobInfo.getUserId();
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();//帐套ID
            String rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
            // A second tap while a save is in progress only shows the same-submit tip.
            if(isSubmitting == false){
                isSubmitting = true;
                saleStorageBusiness.saveBuyBill(orderBuyId,warehouseId,accountIdStr,shouldPayAmt,otherFee,billNo, date, supplierId, buyUserId, userId,totalBuyAmtStr,realPayAmt,buyRemark,contactId,sobId,listData,"",IsOpenIO+"",isOpenPurchaseTaxRate,rateAmt);
                snJSONArrayPerMerchandise = null;
            } else {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
            }
        } else {
            if (state == 0) {
                // In state 0, initViews runs only when canChangeStore() returns false.
                if(!canChangeStore())
                    initViews();

            } else if (state == 2) {
                alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
            } else if (3 == state){
                // A user with inventory permission can jump to the inventory list to unlock.
                // Everyone else only gets an alert that closes the screen.
                if(BusiUtil.getInventoryPerm()){
                    confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。","去解锁","取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(WiseActions.InventoryCountsList_Action);
                                    startActivity(intent);
                                    finish();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }else {
                    alert("当前账套为锁定状态，不能进行该操作",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            baseAct.finish();
                        }
                    });
                }
            } else {
                initViews();
            }
        }
    }

    /**
     * Fills the form from the bill being copied. Disabled products are left out, serials are not
     * copied, and stopped suppliers, accounts and handlers are not carried over.
     */
    public void initFormData(BusinessData businessData) throws JSONException {
        JSONObject jsonObject = businessData.getData();
        JSONObject JsonDetailData = jsonObject.getJSONObject(BusinessData.PARAM_DATA);
        JSONArray JsonArray = JsonDetailData.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
        String isTaxRate = "";
        if(JsonDetailData.has("IsOpenTaxRate")){
            isTaxRate = JsonDetailData.getString("IsOpenTaxRate");
        }
        // The quick-unlock button uses warehouseId and warehouseName. They are assigned further
        // down in this method, before the user can tap, so it unlocks the source bill's warehouse.
        if (JsonDetailData.has("IsLocked")
                && JsonDetailData.getString("IsLocked").equals("1")) {
            confirm("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                saleStorageBusiness.updateWarehouseLockState(
                                        warehouseId, warehouseName, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

        }
        for (int i = 0; i < JsonArray.length(); i++) {
            JSONObject JsonDetail = JsonArray.getJSONObject(i);
            if(JsonDetail.getInt("ProductState") == 0) {
                hasDisabledProduct = true;
                continue;
            }
            Map<String, Object> info = new HashMap<String, Object>();
            Iterator<String> it = JsonDetail.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Serials are left out so the copy starts with none.
                if (!key.equals("SNList")) {
                    info.put(key, StringUtil.objectToDoubleString(JsonDetail.get(key)));
                }
            }
            // If the source had tax but tax is now off, tax is zeroed. If the source had none but
            // tax is now on, tax is added from BuyAmt at the current rate; for example, BuyAmt 100
            // at 13 gives 13 and 113. Otherwise the copied values stay.
            if ("1".equals(isTaxRate) && isOpenPurchaseTaxRate == 0) {
                info.put(PurchasedModifyDataAdapter.PARAM_TaxRate, "0");
                info.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "0");
                info.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, info.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
            } else if ("0".equals(isTaxRate) && isOpenPurchaseTaxRate == 1) {
                //当前为开启税率，使用当前配置的进项税率
                Double rate = StringUtil.strToDouble(taxRateStr);
                Double importBuyAmt = StringUtil.strToDouble(info.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
                info.put(PurchasedModifyDataAdapter.PARAM_TaxRate, taxRateStr);
                info.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "" + (importBuyAmt * rate / 100));
                info.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, "" + StringUtil.add(importBuyAmt * rate / 100, importBuyAmt));
            }
            listData.add(info);
        }
        warehouseId = JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_WareHouseId);
        warehouseName = JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_WarehouseName);
        branchId = JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_BranchId);
        branchName = JsonDetailData.getString(PurchasedModifyDataAdapter.Param_WarehouseBranchName);
        warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(branchName, warehouseName));
        supplierSpinner.setWarehouseId(warehouseId);
        if(JsonDetailData.getString("SupplierIsStop").equals("1")){
            //若编辑该单据时供应商已经停用
            supplierSpinner.setText("");
            AndroidUtil.showToastMessage(PurchasedAddActivity.this,"当前供应商已经停用，请重新维护供应商信息",Toast.LENGTH_SHORT);
        }else {
            supplierSpinner.setText(JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
        }
        // Dates are compared as strings. A source date on or before the last balance date is
        // cleared so the user must pick a new one. This assumes both strings share one format.
        String reloadDateStr = LoginActivity.LastBalanceDate;
        if(reloadDateStr.compareTo(JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_BuyDate)) >= 0)
            ((DropDownView)findViewById(R.id.buyDate)).setText("");
        else
            ((DropDownView)findViewById(R.id.buyDate)).setText(JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_BuyDate));
        if(JsonDetailData.has(PurchasedModifyDataAdapter.PARAM_OtherFee))
            ((FormEditText)findViewById(R.id.otherAmt)).setText(JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_OtherFee));
        // The account is copied only when it is not stopped; otherwise the default account stays.
        if("0".equals(BusiUtil.getValue(JsonDetailData, "AccountIsStop"))) {
            accountId = JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_AccountId);
            accountView.setText(accountId,JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_AccountName));
        }
        String buyUserIsDel = JsonDetailData.getString("BuyUserIsDel");
        String buyUserState = JsonDetailData.getString("BuyUserState");
        if("0".equals(buyUserIsDel)&&("0".equals(buyUserState))){
            buyUserId = JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
            buyUserView.setText(buyUserId, JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
        }else if(buyUserIsDel.equals("1")){
            buyUserId = "";
            buyUserView.setText(buyUserId, "");
            AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
        } else if(buyUserState.equals("1")){
            buyUserId = "";
            buyUserView.setText(buyUserId, "");
            AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
        }
        ((FormRemarkEditText)findViewById(R.id.buyRemark)).setText(JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark));
        ((FormEditText)findViewById(R.id.realPayAmt)).setText(JsonDetailData.getString(PurchasedModifyDataAdapter.PARAM_RealPayAmt));
        showListView(); // 渲染商品列表并显示金额
        InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(realPayAmtView.getWindowToken(), 0); // 隐藏软键盘
    }

    /**
     * Single entry point for async replies. It routes each successful reply by action name; on
     * failure it shows the message and releases isSubmitting if the save or print-setting call
     * failed.
     */
    @Override
    public void handle(Object msgObj, MessageType msgType) {
        try{
            if(msgObj instanceof BusinessData)
            {
                BusinessData businessData = (BusinessData)msgObj;
                JSONObject jsonObject = businessData.getData();
                boolean success = jsonObject.getBoolean(BusinessData.RP_IsSuccess);
                if(success)
                {
                    // The first two checks are separate ifs. The else-if chain starts at the
                    // bill-number check, so each reply reaches at most one handler below it.
                    if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())){
                        getSOBState(businessData);
                    }

                    if(SaleAndStorageBusiness.ACT_QuerySupplier.equals(businessData.getActionName())){
                        initSupplier(businessData);
                    }

                    if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(businessData.getActionName())){
                        initBuyNo(businessData);
                    }

                    else if(("SaleAndStorageBusiness.saveBuyBill").equals(businessData.getActionName()))
                    {
                        JSONObject data = businessData.getData();
                        String message = data.getString(BusinessData.RP_Message);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        if(!(toast instanceof Toast))
                            toast.show();
                        else
                            VdsAgent.showToast(toast);
                        if (message.equals("当前供应商已经停用，请重新维护供应商信息")) {
                            supplierSpinner.setText("");
                        }
                        // The new bill's id replaces buyId so the print preview opens the saved
                        // bill.
                        buyId = data.getString("Data");
                        backReload();
                        setResult(1);
                    } else if(("ACT_Config_TaxRate_Buy").equals(businessData.getActionName())) {
                        JSONObject data = businessData.getData();
                        JSONObject buyTaxRateObj = data.getJSONObject("Data");
                        // With purchase tax on, the configured rate becomes both the default and
                        // the current rate. With it off, the default becomes "0" but taxRateStr
                        // keeps its value.
                        isOpenPurchaseTaxRate = buyTaxRateObj.getInt("ConfigValue");
                        if(isOpenPurchaseTaxRate ==1){
                            defaultPurchaseTaxRate = data.getJSONObject("Data").getString("TaxRate");
                            taxRateStr = defaultPurchaseTaxRate;
                        }else{
                            defaultPurchaseTaxRate = "0";
                        }
                    } else if(("ACT_Config_Sn").equals(businessData.getActionName())) {
                        JSONObject data = businessData.getData();
                        JSONObject snObj = data.getJSONObject("Data");
                        int configValue = snObj.getInt("ConfigValue");
                        // Only the values 0 and 1 change the serial flag; any other value leaves
                        // it as it was.
                        if(configValue == 0) {
                            isOpenSn = false;
                        } else if(configValue == 1) {
                            isOpenSn = true;
                        }
                    } else if(("SaleAndStorageBusiness.queryBuyById").equals(businessData.getActionName()))
                    {
                        initFormData(businessData);
                    }
                    else if(("ACT_querySystemAllDefault").equals(businessData.getActionName()))
                    {
                        JSONObject dataObj = businessData.getData();
                        applyDefaultData(dataObj.getJSONObject("Data"));
                    }
                    else if ("ACT_RealTime_IO".equals(businessData.getActionName())) {
                        JSONObject data = businessData.getData();
                        JSONArray dataArr = data.getJSONArray("Data");
                        if (dataArr.length() > 0) {
                            for (int i = 0, leng = dataArr.length(); i < leng; i++) {
                                JSONObject jo = dataArr.getJSONObject(i);
                                // Only the IsOpenIO entry is read. querySOBState runs even when
                                // the list is empty.
                                if (jo.getString("ConfigCode").equals("IsOpenIO")) {
                                    IsOpenIO = jo.getInt("ConfigValue");
                                }
                            }
                        }
                        querySOBState();
                    }else if(("ACT_getSettingByUserIdAndType").equals(businessData.getActionName()))
                    {
                        handlePrintSetting(businessData);
                    } else if(("ACT_SaleOder_isUserHasWarehousePerm").equals(businessData.getActionName())) {
                        handleWarehousePerm(businessData);
                    }

                }else{
                    // Resetting on both failures lets the user retry a save.
                    if("SaleAndStorageBusiness.saveBuyBill".equals(businessData.getActionName())||"ACT_getSettingByUserIdAndType".equals(businessData.getActionName()))
                    {
                        isSubmitting = false;
                    }
                    sendMessageToActivity(businessData.getData().getString(
                            BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * When the handler lacks permission on the chosen warehouse, the handler is cleared.
     */
    private void handleWarehousePerm(BusinessData businessData) throws JSONException {
        JSONObject resultData = businessData.getData();
        if(!resultData.getBoolean("Data")){
            buyUserId = "";
            buyUserView.setText(buyUserId, "");
        }
    }

    /**
     * Applies branch defaults. The warehouse is filled only while none is chosen, and the account
     * only on the first reply. The supplier comes from the intent or from the defaults. For order
     * conversions, the lines are loaded from the order detail the first time.
     */
    private void applyDefaultData(JSONObject dataObj) {
        JSONArray warehouseArr;
        try {
            // With no branch from a warehouse yet, the user's own branch is used.
            if(StringUtil.isStringEmpty(branchId)) {
                branchId = UserLoginInfo.getInstances().getBranchId();
                branchName = UserLoginInfo.getInstances().getBranchName();
            }
            if(dataObj.has("DefaulstWarehouseList")) { // 仓库
                warehouseArr = dataObj.getJSONArray("DefaulstWarehouseList");
                if(warehouseArr.length() > 0 && StringUtil.isStringEmpty(warehouseId)) {
                    warehouseId = warehouseArr.getJSONObject(0).getString("WarehouseId");
                    warehouseName = warehouseArr.getJSONObject(0).getString("WarehouseName");
                    warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(branchName, warehouseName));
                    supplierSpinner.setWarehouseId(warehouseId);
                    branchId = warehouseArr.getJSONObject(0).getString("BranchId");
                    // A default warehouse may not suit the order's handler, so the permission is
                    // checked again.
                    if(isFromOrder) {
                        buyUserId = buyUserView.getSelectValue();
                        if(StringUtil.isStringNotEmpty(buyUserId)){
                            SaleOrderBusiness orderBusiness = new SaleOrderBusiness(this);
                            try {
                                orderBusiness.isUserHasWarehousePerm(buyUserId, warehouseId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            if(!isFromOrder) {
                if(getIntent().hasExtra("SupplierId")) { // 已传入供应商
                    BaseTabListActivity.isRunReloadOnce = true;
                    String oldId = getIntent().getStringExtra("SupplierId");
                    String oldName = getIntent().getStringExtra("SupplierName");
                    supplierBranchId = getIntent().getStringExtra("BranchId");
                    // For example, IsShare passed as true or as "1" gives "1"; missing or anything
                    // else gives "0".
                    isShareFlag = getIntent().getBooleanExtra("IsShare",false)||"1".equals(getIntent().getStringExtra("IsShare"))?"1":"0";
                    supplierSpinner.setText(oldId, oldName);
                    // Outside product type 1, or in type 1 for a non-system branch with an
                    // unshared supplier, a warehouse change no longer reloads defaults.
                    if(BusiUtil.getProductType()!=1||(BusiUtil.getProductType()==1&&!UserLoginInfo.getInstances().getIsSysBranch()&&!isShareFlag.equals("1"))){
                        isBranchDefault = false;
                    }
                    // A system-branch user in type 1 loses an unshared passed-in supplier when the
                    // default warehouse belongs to another branch.
                    if(BusiUtil.getProductType()==1&&StringUtil.isStringNotEmpty(warehouseView.getText())&& !isShareFlag.equals("1") && UserLoginInfo.getInstances().getIsSysBranch() && !branchId.equals(supplierBranchId)){
                        supplierSpinner.setText("", "");
                    }
                } else if(StringUtil.isStringNotEmpty(warehouseId)){
                    supplierSpinner.setClickable(true);
                    supplierEditText.setFocusable(true);
                    supplierEditText.setFocusableInTouchMode(true);
                    // With a warehouse but no supplier, the first default supplier is used. With
                    // no warehouse, the supplier is cleared and made unfocusable.
                    if(StringUtil.isStringEmpty(supplierSpinner.getText()) && dataObj.has("DefaulstSupplierList")) { // 供应商
                        JSONArray  supplierArr = dataObj.getJSONArray("DefaulstSupplierList");
                        if(supplierArr.length() > 0) {
                            supplierSpinner.setText(supplierArr.getJSONObject(0).getString("SupplierId"),supplierArr.getJSONObject(0).getString("SupplierName"));
                        }
                    }
                }else {
                    supplierSpinner.setText("", "");
                    supplierEditText.setFocusable(false);
                    supplierEditText.setFocusableInTouchMode(false);
                }
            }
            // isFirstAccountLoad is cleared even when the JSON had no account list.
            if(dataObj.has("DefaulstAccountList") && isFirstAccountLoad) { // 账户
                JSONArray accountArr = dataObj.getJSONArray("DefaulstAccountList");
                if(accountArr.length() > 0) {
                    accountId = accountArr.getJSONObject(0).getString("AccountId");
                    accountView.setText(accountId, accountArr.getJSONObject(0).getString("AccountName"));
                }
            }
            isFirstAccountLoad = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // isDetailLoaded stops a later defaults reply, such as one after a warehouse change, from
        // loading the order lines twice.
        if(isFromOrder && !isDetailLoaded) {
            try {
                buyDetailJson = new JSONObject(getIntent().getStringExtra("BuyDetail"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fillFromBuyDetail();
        }
    }

    /**
     * Adds a scanned product as a line, or merges it into a line with the same product, unit,
     * price and rate, using the same money formulas as the static merge path.
     */
    private void addProductToList(JSONObject product, double count, String buyPrice){
        if(listData == null) {
            listData = new ArrayList<Map<String, Object>> ();
        }
        try {
            if(StringUtil.isStringEmpty(buyPrice)) {
                buyPrice = "0.00";
            }
            // UnitId is matched against the lines' ProductUnit. The unit result sets UnitId to the
            // chosen unit, so different units of one product stay separate lines.
            int findproductIndex = findProductIndex(product.getString("ProductId"), product.getString("UnitId"),buyPrice);
            if(findproductIndex != -1) {
                Map<String, Object> info = listData.get(findproductIndex);
                double nowCount = StringUtil.add(StringUtil.strToDouble(String.valueOf(info.get("BuyCount"))), count);
                info.put("BuyCount", StringUtil.doubleToStringForCount(nowCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
                double buyAmt = StringUtil.mul(nowCount, StringUtil.strToDouble(buyPrice));
                taxRateStr = defaultPurchaseTaxRate;
                double taxAmt = StringUtil.mul(buyAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0));
                taxAmtStr = StringUtil.parseMoneyEdit(""+taxAmt, MoneyDecimalDigits);
                info.put("TaxAmt", taxAmtStr);
                afterTaxAmtStr = StringUtil.parseMoneyEdit(""+(taxAmt + buyAmt), MoneyDecimalDigits);
                info.put("AfterTaxAmt", afterTaxAmtStr);
                info.put("BuyAmt", StringUtil.parseMoneyEdit(""+buyAmt, MoneyDecimalDigits));
                if(info.get("SNManage").equals("1")&&info.containsKey("SNList")) {
                    JSONArray SNList = product.getJSONArray("SNList");
                    JSONArray snListInfo = (JSONArray) info.get("SNList");
                    for(int i = 0; i < SNList.length(); i++) {
                        snListInfo.put(SNList.get(i));
                    }
                }
                // An existing unit list is replaced with the product's list only when the line
                // already has a non-empty one.
                if(info.get("UnitList") != null && StringUtil.isStringNotEmpty(info.get("UnitList").toString())) {
                    info.put("UnitList", product.getJSONArray("UnitList"));
                }
            }else {
                Map<String, Object> info = new HashMap<String, Object>();

                double buyAmt = StringUtil.mul(count, StringUtil.strToDouble(buyPrice));
                int SNManage = product.getInt("SNManage");
                String productCode = product.getString("ProductCode");
                String UnitId = product.getString("UnitId");
                String ProductName = product.getString("ProductName");
                String productId = product.getString("ProductId");
                String lowSalePrice = product.getString("LowerPrice");
                String productForm = product.getString("ProductForm");
                String barCode = "";
                String ProductUnitName = "";
                String UnitRatio = "";

                // When IsMain is "0", the bar code, unit name, ratio and unit id come from the
                // cur* keys written by the unit result.
                if ("0".equals(BusiUtil.getValue(product, "IsMain"))) {
                    barCode = product.getString("curBarCode");
                    ProductUnitName = product.getString("curUnitName");
                    UnitRatio = product.getString("curUnitRatio");
                    UnitId = product.getString("curUnitId");
                } else {
                    barCode = product.getString("BarCode");
                    ProductUnitName = product.getString("UnitName");
                    UnitRatio = product.getString("UnitRatio");
                }

                String IsDecimal = product.getString("IsDecimal");
                String ContactId = UserLoginInfo.getInstances().getContactId();
                String SOBId = UserLoginInfo.getInstances().getSobId();
                String curStoreCount = product.getString("CurStoreCount");

                // A new line always takes the current default rate; for example, 5 × 10.00 at 13
                // gives BuyAmt 50.00, TaxAmt 6.50 and AfterTaxAmt 56.50.
                taxRateStr = defaultPurchaseTaxRate;
                double taxAmt = StringUtil.mul(buyAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0));
                taxAmtStr = StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits);
                afterTaxAmtStr = StringUtil.parseMoneyEdit("" + (taxAmt + buyAmt), MoneyDecimalDigits);
                info.put("SNManage", SNManage+"");
                info.put("TaxRate", taxRateStr);
                info.put("TaxAmt", taxAmtStr);
                info.put("AfterTaxAmt", afterTaxAmtStr);
                info.put("ProductCode", productCode);
                info.put("ProductUnit", UnitId);
                info.put("BarCode", barCode);
                info.put("ProductName", ProductName);
                info.put("ProductForm", productForm);
                info.put("ProductUnitName", ProductUnitName);
                info.put("UnitRatio", UnitRatio);
                info.put("ProductId", productId);
                info.put("BuyAmt", StringUtil.parseMoneyEdit(""+buyAmt, MoneyDecimalDigits));
                info.put("BuyPrice", StringUtil.parseMoneyEdit(buyPrice, MoneyDecimalDigits));
                info.put("BuyCount", StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));
                info.put("ContactId", ContactId);
                info.put("IsDecimal", IsDecimal);
                info.put("CurStoreCount", curStoreCount);
                info.put("LowSalePrice", lowSalePrice);
                info.put("SOBId", SOBId);
                if(product.has("SNList"))
                    info.put("SNList", product.getJSONArray("SNList"));
                // The product's own BuyPrice is kept as a reference price next to the entered
                // price.
                info.put("RefPrice", BusiUtil.getValue(product, "BuyPrice"));
                if(product.has("UnitList") && StringUtil.isStringNotEmpty(product.getString("UnitList"))) {
                    info.put("UnitList", product.getJSONArray("UnitList"));
                }
                listData.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        // Returning from most sub-screens rebuilds the list, so edits made elsewhere to listData
        // show up. The account and handler selectors skip this once.
        if(shouldReloadOnRestart) {
            ((LinearLayout)findViewById(R.id.listView)).removeAllViews();
            showListView();
        } else {
            shouldReloadOnRestart = true;
        }
        super.onRestart();
    }

    /**
     * Starts the tax-config query; handle() stores the on/off flag and the default rate.
     */
    public void getDefaultTaxRate() {
        try {
            saleStorageBusiness.queryBuyTaxRateIsOpenAndValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the list area based on whether lines exist. Totals are recalculated in both
     * cases, and the save button is shown only when lines exist.
     */
    public void showListView()
    {
        if (listData.size() > 0) {
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            if (!isFromOrder) {
                TextView txt_product_tip = (TextView) findViewById(R.id.txt_product_tip);
                txt_product_tip.setText("已选" + listData.size() + "种");
                // The product-count tip and the base-info swap are only for bills not converted
                // from an order.
                if(!isBaseDataShown) {
                    findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.base_info).setVisibility(View.GONE);
                    isBaseDataShown = true;
                }
            }

            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            calculateMoney();

            renderProductList();
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            titleBar.setBtnRightFirst(true);
        } else {
            findViewById(R.id.listView).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            calculateMoney();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            TextView txt_product_tip = (TextView) findViewById(R.id.txt_product_tip);
            txt_product_tip.setText("");
            findViewById(R.id.has_product_line).setVisibility(View.GONE);
            titleBar.setBtnRightFirst(false);
        }
        // The filtered-products warning shows on every refresh of a copied or converted bill while
        // the flag is set.
        if(StringUtil.isStringNotEmpty(buyId) && hasDisabledProduct){
            AndroidUtil.showToastMessage(this, "已为您过滤原单据中停用的商品。", Toast.LENGTH_LONG);
        }
    }

    /**
     * Rebuilds one row view per line. Each row's tap opens the line editor and its long press
     * deletes by position, so the list must be rebuilt after any removal.
     */
    private void renderProductList() {
        LinearLayout listView = (LinearLayout)findViewById(R.id.listView);
        listView.removeAllViews();
        int len = listData.size();
        for (int i = 0; i < len; i++) {
            View view = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
            final Map<String, Object> buyDetail = listData.get(i);
            // The first row hides its top divider.
            if (i == 0) {
                view.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            String productForm = "";
            String productPropertys = "";
            if(buyDetail.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
                productForm = String.valueOf(buyDetail.get(SaleModifyDataAdapter.PARAM_ProductForm));
            if(buyDetail.containsKey("PropertyList"))
                productPropertys = BusiUtil.formatPropertyList(buyDetail.get("PropertyList").toString());
            ((TextView) view.findViewById(R.id.productName)).setText(String.valueOf(buyDetail.get(SaleModifyDataAdapter.PARAM_ProductName)) +
                    (StringUtil.isStringEmpty(productForm)?"":"/"+productForm) + (StringUtil.isStringEmpty(productPropertys)?"":"/"+productPropertys));
            final String productId = buyDetail.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
            TextView price = ((TextView) view.findViewById(R.id.price));
            if(StringUtil.isStringNotEmpty(String.valueOf(buyDetail.get("BuyRemark")))){
                view.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
            }
            // The row total is recomputed as count × price from the display values, not read from
            // BuyAmt; for example, 5 × 10.00 shows 50.00.
            price.setText(StringUtil.parseMoneySplitView(buyDetail.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString(), MoneyDecimalDigits));
            String productCount = StringUtil.getCountByUnit(buyDetail.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString(), buyDetail.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).equals("1"), UserLoginInfo.getInstances().getCountDecimalDigits());
            ((TextView) view.findViewById(R.id.count)).setText(productCount + StringUtil.replaceNullStr((String)buyDetail.get(SaleModifyDataAdapter.PARAM_ProductUnitName)));
            ((TextView) view.findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneyView(StringUtil.doubleToStr(StringUtil.mul(StringUtil.strToDouble(productCount), StringUtil.strToDouble(buyDetail.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString())), MoneyDecimalDigits),MoneyDecimalDigits));
            // Each row's listeners capture its own index in c.
            final int c = i;
            LogUtil.d("1234567899",buyDetail+"");

            view.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("BranchName", branchName);
                    intent.putExtra("WarehouseName", warehouseName);
                    intent.putExtra("BuyCount", buyDetail.get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString());
                    intent.putExtra("BuyPrice", buyDetail.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString());
                    intent.putExtra("TaxRate", BusiUtil.getValueFromMap(buyDetail, PurchasedModifyDataAdapter.PARAM_TaxRate).toString());
                    intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(buyDetail, PurchasedModifyDataAdapter.PARAM_TaxAmt).toString());
                    intent.putExtra("UnitId", buyDetail.get(PurchasedModifyDataAdapter.PARAM_ProductUnit).toString());
                    intent.putExtra("UnitName", buyDetail.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString());
                    // A line without UnitRatio falls back to BusiUtil.getValueFromMap's default.
                    // An empty price type becomes "1".
                    intent.putExtra("IsDecimal", StringUtil.isStringEmpty(decimalOverride) ? buyDetail.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString() : decimalOverride);
                    intent.putExtra("UnitRatio", StringUtil.isStringEmpty(unitRatioOverride) ?BusiUtil.getValueFromMap(buyDetail, "UnitRatio") : unitRatioOverride);
                    intent.putExtra("ActionType", WiseActions.BuyAdd_Action);
                    intent.putExtra("Position", c);
                    if(buyDetail.containsKey("UnitList")) {
                        intent.putExtra("UnitList", buyDetail.get("UnitList").toString());
                    }
                    if(buyDetail.containsKey("BuyRemark")) {
                        intent.putExtra("BuyRemark", buyDetail.get("BuyRemark").toString());
                    }
                    intent.putExtra("IsFromOrder", isFromOrder);
                    snJSONArrayPerMerchandise = null;
                    if(buyDetail.containsKey("SNList") && buyDetail.get("SNList") != null) {
                        intent.putExtra("SNList", buyDetail.get("SNList").toString());
                    }
                    intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(buyDetail, "PriceType"), "1"));
                    intent.putExtra("ContactName", supplierSpinner.getText());
                    intent.putExtra("ContactId", supplierSpinner.getSelectedId());
                    intent.setAction(WiseActions.BuyProductEdit_Action);
                    // The editor is started with request 150; a result of 1 ends this screen.
                    startActivityForResult(intent, 150);
                }
            });
            view.findViewById(R.id.item_main).setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    int size = listData.size();
                    // In an order conversion, deleting the only line closes the screen instead of
                    // leaving an empty bill.
                    if(isFromOrder && size == 1) {
                        confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else {
                        confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the captured index, then rebuilds so the remaining
                                // rows get fresh indices.
                                listData.remove(c);
                                showListView();
                            }
                        });
                    }
                    return true;
                }
            });
            listView.addView(view);
        }
    }

    //显示总计金额
    public void calculateMoney() {
        // Totals the lines. The pre-tax sum adds every BuyAmt; the after-tax sum adds BuyAmt × (1
        // + TaxRate/100). For example, lines of 100 at 13 and 50 at 0 give 150, 163 and a tax of
        // 13.
        Double buyAmtSum = 0d;
        Double afterAmtSum = 0d;
        for(int i = 0; i<listData.size(); i++)
        {
            Map<String, Object> product = listData.get(i);
            String buyAmt = String.valueOf(product.get(PurchasedModifyDataAdapter.PARAM_BuyAmt));
            String taxRate = String.valueOf(product.get(PurchasedModifyDataAdapter.PARAM_TaxRate));
            afterAmtSum=StringUtil.add(afterAmtSum,StringUtil.add(StringUtil.strToDouble(buyAmt),StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate) / 100));
            buyAmtSum = buyAmtSum + StringUtil.strToDouble(buyAmt);
        }
        totalWithTaxStr = StringUtil.parseMoneyEdit(""+afterAmtSum,MoneyDecimalDigits);
        totalBuyAmtStr = StringUtil.parseMoneyEdit(""+buyAmtSum,MoneyDecimalDigits);
        buyAmtView.setText(totalBuyAmtStr);
        // The tax total field appears only with purchase tax on; it shows after-tax minus pre-tax.
        if(1 == isOpenPurchaseTaxRate){
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            ((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit("" + (afterAmtSum-buyAmtSum),MoneyDecimalDigits));
        }else{
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
        }
        calculate();
    }

    //显示总计金额时的计算
    public void calculate(){
        // Sets the amount payable to the after-tax total plus the other fee, in both amount views.
        // Real pay gets the same value unless the user edited it.
        String sPayAmt = StringUtil.parseMoneyEdit(""+  StringUtil.add(StringUtil.strToDouble(totalWithTaxStr), StringUtil.strToDouble(otherAmtView.getText())),MoneyDecimalDigits);
        shouldPayAmtView.setText(sPayAmt);
        if (!isRealPayEdited) {
            if (UserLoginInfo.getInstances().getIsOpenAutoCompleteBuyReceiveAmt()) {
                realPayAmtView.setText(sPayAmt);
            } else {
                realPayAmtView.setText("");
            }
        } else {
            realPayAmtView.setText(realPayAmtView.getText());
        }
        FormEditText txt_shouldPayAmt = (FormEditText) findViewById(R.id.txt_shouldPayAmt);
        txt_shouldPayAmt.setText(sPayAmt);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the unsaved-data confirmation can run; other keys go to the base
        // class.
        boolean isCatch = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit(false);
            isCatch = true;
        } else {
            isCatch = super.onKeyDown(keyCode, event);
        }
        return isCatch;
    }

    /**
     * With lines present, leaving needs confirmation. isButtonClick true goes to the purchase
     * list, false clears the lines, flags list reload and finishes.
     */
    private void confirmExit(final boolean isButtonClick){
        if(listData.size() > 0){
            confirm("您的数据未保存，确定离开?","确定", "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            snJSONArrayPerMerchandise = null;
                            if(isButtonClick) {
                                goToBuyList();
                            } else {
                                listData.clear();
                                BaseListActivity.isRunReloadOnce = true;
                                finish();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            // With no lines, the screen closes without asking.
            finish();
            listData.clear();
        }
    }

    /**
     * Checks that both a warehouse and a supplier are chosen, toasting the first one missing.
     * Product type 2 instead takes the user's default warehouse and passes even when no supplier
     * is set.
     */
    private boolean checkSupplierAndWarehouse() {
        boolean confirmed = true;
        if(!StringUtil.isStringNotEmpty(warehouseId) || !StringUtil.isStringNotEmpty(supplierSpinner.getText())) {
            if(StringUtil.isStringEmpty(warehouseId)) {
                if(2!=BusiUtil.getProductType()){
                    Toast toast = Toast.makeText(PurchasedAddActivity.baseAct, "请先选择入库仓库", Toast.LENGTH_LONG);
                    if(!(toast instanceof Toast))
                        toast.show();
                    else
                        VdsAgent.showToast(toast);
                    confirmed = false;
                } else {
                    warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
                }
            }else {
                Toast toast = Toast.makeText(PurchasedAddActivity.baseAct, "请先输入/选择供应商信息", Toast.LENGTH_LONG);
                if(!(toast instanceof Toast))
                    toast.show();
                else
                    VdsAgent.showToast(toast);
                confirmed = false;
            }
        }
        return confirmed;
    }

    @Override
	public void onClick(View view) {
	// Click handler for the form's selectors and buttons, dispatched on the view id.
	VdsAgent.onClick(this, view);

            switch (view.getId()) {
	            case R.id.add_product:
		            // Adding products passes the current rate. The selection screen is started
		            // without a result; its lines are expected to arrive through the static
		            // listData and appear at onRestart.
		            if (checkSupplierAndWarehouse()) {
		            	snJSONArrayPerMerchandise = null;
		            	taxRateStr = defaultPurchaseTaxRate;
		                Intent intent = new Intent();
					    intent.setAction(WiseActions.BuySelectProduct_Action);
					    intent.putExtra("product_state", "1");
					    intent.putExtra("class", PurchasedAddActivity.class.getName());
					    intent.putExtra("WarehouseId", warehouseId);
		                intent.putExtra("WarehouseName", warehouseName);
		                intent.putExtra("BranchName", branchName);
		                intent.putExtra("taxRateStr", taxRateStr);
		                intent.putExtra("ContactName", supplierSpinner.getText());
		                intent.putExtra("BranchId",UserLoginInfo.getInstances().getBranchId());
					    baseAct.startActivity(intent);
		            }
		            break;
	            case R.id.account://结算账户
	            {
	                Intent intent = new Intent();
	                intent.putExtra("SelectedId",accountId);
	                intent.putExtra("ActionType","2");
	                intent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
	                intent.putExtra("ClassType", WiseActions.BuyAdd_Action);
	                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
	                intent.putExtra("ShowPayAccount",false);
	                intent.putExtra("SelectType", "1");
	                this.startActivityForResult(intent, 2);
	                // Skips the onRestart re-render on return from the account selector.
	                shouldReloadOnRestart = false;
	                break ;
	            }
	            case R.id.warehouse://入库仓库
	            {
	                Intent intent = new Intent();
	                intent.putExtra("SelectedId",warehouseId);
	                intent.putExtra("ActionType","1");
	                intent.putExtra("ClassType", WiseActions.BuyAdd_Action);
	                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
	                this.startActivityForResult(intent, 1);
	                break ;
	            }
	            case R.id.more_btn:
	                Button moreBtn = (Button)findViewById(R.id.more_btn);
	                LinearLayout more_info = (LinearLayout)findViewById(R.id.more_info);
	                more_info.setVisibility(View.VISIBLE);
	                moreBtn.setVisibility(View.GONE);
	                break;
	            case R.id.show_base_data:
	                findViewById(R.id.show_base_data).setVisibility(View.GONE);
	                // Opening base info also locks the warehouse: its click listener is removed.
	                warehouseView.setDisable(false);
	                warehouseView.setOnClickListener(null);
	                billNoView.setState(false, false);
	                supplierSpinner.showLine(true);
	                billNoView.setVisibility(View.VISIBLE);
	                findViewById(R.id.base_info).setVisibility(View.VISIBLE);
	                break;
	            case R.id.ll_code_btn:
	                if (checkSupplierAndWarehouse()) {
	                	snJSONArrayPerMerchandise = null;
		            	Intent intent = new Intent(WiseActions.Scan_Action);
	                    intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
	                    intent.putExtra("class", PurchasedAddActivity.class.getName());
	                    intent.putExtra("IsBusiContinuousScan", true);
	                    intent.putExtra("WarehouseId", warehouseId);
	                    intent.putExtra("WarehouseName", warehouseName);
	                    intent.putExtra("BranchName", branchName);
	                    intent.putExtra("ContactName", supplierSpinner.getText());
	                    intent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
	                    intent.putExtra("BillType", 4);
			            // The scanner result comes back with request 10 and opens the scan dialog.
			            startActivityForResult(intent, 10);
	                }
                break;
                case R.id.buyUser://经手人
                {
                    Intent intent = new Intent();
                    // The handler selector preselects the current user when no handler is set, and
                    // gets the warehouse so it can check warehouse permission.
                    intent.putExtra("SelectedId", StringUtil.isStringEmpty(buyUserId)?UserLoginInfo.getInstances().getUserId():buyUserId);
                    intent.putExtra("ActionType", "3");
                    intent.putExtra("SelectType", "1");
                    intent.putExtra("ClassType", WiseActions.BuyAdd_Action);
                    intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                    intent.putExtra("VerifyWarehousePerm", buyUserView.getVerifyWarehousePerm());
                    intent.putExtra("WarehouseId", warehouseId);
                    this.startActivityForResult(intent, 3);
                    shouldReloadOnRestart = false;
                    break ;
                }
                default:
                    break ;
            }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shake listener listens to the accelerometer only while the screen is visible; onStop
        // removes it.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens help for copying a bill when a BuyId is set, otherwise help for adding one.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if(StringUtil.isStringNotEmpty(buyId)) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_Copy);
        } else {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_Add);
        }
        startActivity(intent);
    }
}
