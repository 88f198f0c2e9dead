/*
 * Runs the add-sale form. The user picks a client, branch, warehouse, salesman and settlement
 * account, then adds products. The activity totals the lines, applies discount, tax, odd-amount
 * rounding and deposit deduction, validates, submits the sale, and may then start mobile payment,
 * printing or a finished page. Product lines live in the static listData list of maps, and every
 * total is recomputed from it. Server replies reach handle(), which dispatches by action name, so
 * most flows are split between a request method and a handle branch. A typical chain is
 * saveService, then querySOBState, getSOBState, saveSale, the save branch of handle, and finally
 * backReload or startPayment.
 */
package com.obbedor.wise.seller.salemodule.sale;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.common.DialogShowContextPad;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.Selection;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.activity.goods.select.util.SaleTranslateUtil;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import java.util.Date;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.CustomBusiness;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.views.RoundBackgroundColorSpan;
import android.view.WindowManager;
import android.view.KeyEvent;
import android.widget.ScrollView;
import com.obbedor.wise.seller.activity.goods.select.list.ProductSelectActivity;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import com.obbedor.wise.seller.activity.common.EditSendDialog;
import com.obbedor.wise.seller.activity.goods.select.selected.ProductSelectedListActivity;
import com.obbedor.wise.seller.repository.AccountRepository;
import com.obbedor.wise.seller.repository.BranchRepository;
import com.obbedor.wise.seller.repository.WarehouseRepository;
import com.obbedor.app.core.common.net.SuccessCallBack;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.event.ScanEvent;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.goods.select.simple.SelectSingleProductSimpleDialog;
import com.obbedor.wise.seller.activity.goods.select.simple.base.SelectSingleProductBaseContract;
import com.obbedor.wise.seller.activity.goods.select.simple.scan.ScanProductPresenter;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.billcommon.TipActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each product selection, scan or loaded bill ends in listData, and refreshProductView then
 * calculateMoney rebuild every amount field from it.
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {

    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final String IS_FIRST_HASINPUT_KEY = "IsFirstHasFocus";
    public static final int PHOTORESOULT = 13;
    /**
     * Shared tax rate in percent. findListDataIndex compares lines against it, and the add methods
     * reset it to defaultSaleTaxRate before computing a line's tax. It is static so the static
     * helpers can read it.
     */
    public static String taxRateStr = "";
    /**
     * Line items of the bill being built, one map per product or package line. It is static, so it
     * outlives an instance; initViews, goBack, backReload and the exit paths clear it so the next
     * sale starts empty.
     */
    public static List<Map<String, Object>> listData = new ArrayList<>();

    private SelectPaymentPopup selectPaymentPopup;
    private double totalAmount;
    private double totalPackageCount;
    /**
     * Sum of the order's SaleCount values, filled by loadSaleDetails. updateShouldPayAmt and
     * initOrderFormData compare the current line count against it to decide whether the order
     * discount must be spread again.
     */
    private int originalProductCount;
    private List<Double> amountList;
    private String createDate;
    private DialogShowContextPad contextPad;
    /**
     * Tax-inclusive total of all lines, as a money string written by calculateMoney.
     * updateShouldPayAmt uses it as the base the discount is applied to.
     */
    private String pendingAccountType;
    private TextView sendAddressView;
    private TextView clientTelView;
    private TextView clientLinkView;
    private TextView receDateView;
    /**
     * Warehouse list from the last warehouse drop-down reply. It is passed on to product selection
     * and the scan presenter.
     */
    private JSONArray itemsArray;
    private String receAddress;
    /**
     * Whole-bill discount amount of the source order, read in initOrderFormData. It caps the
     * discount that updateShouldPayAmt spreads back over changed lines.
     */
    private double maxDiscountAmt;
    private CommonSelectDialog selectDialog;
    /**
     * Order JSON from the SaleDetail extra when the screen converts an order into a sale; null
     * otherwise.
     */
    private JSONObject billData;//由订单转销售传来的数据
    private String afterTaxAmt;
    private final String openSendKey = "IsOpenSendKey";

    SaleAndStorageBusiness saleStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    boolean hasSavedState = true;
    String branchId = "";
    /**
     * Becomes true once the client's overdue query returns. handlePrintSetting then sends the
     * client's total receivable to the print screen.
     */
    boolean isEditMode = false;
    /**
     * Holds the client's previous receivable from the overdue reply ("0" until then). refreshDebt
     * and handlePrintSetting add this bill's debt to it. setBranch also assigns the chosen branch
     * value to it.
     */
    String branchName = "0";
    AutoCompleteTextView clientNameView = null;
    /**
     * Source bill JSON for copy mode and for order conversion; initFormData reads every header
     * field from it.
     */
    JSONObject saleDetailJson = null;

    // 定时检查网络状态
    Timer timer = new Timer();
    /**
     * Runs every 5000 ms, as scheduled in onCreate, and starts a CheckNetTask on the UI thread.
     * The timer is cancelled in finish and onDestroy, so the check stops with the screen.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(() -> new CheckNetTask().execute(""));
        }
    };
    /**
     * Shared slot for the current reminder dialog (zero price, credit limit, overdue). Its button
     * callbacks dismiss it through this field, so a newer dialog replaces the reference.
     */
    Dialog dialog = null;

    private String saleTypeSaveKey = "saletypesavekey";
    private String discountTypeSaveKey = "discounttypesavekey";
    /**
     * Menu id checked for the add/edit permission before a save is allowed to create a new client.
     */
    private String menuId = "120101";
    /**
     * Guards against double submission. It is set just before saveSale, reset by handle when the
     * save or settings action fails, and while it is true saveService skips the empty client and
     * empty list checks.
     */
    private boolean isSaleSubmitting = false;
    /**
     * Despite its name this is the payable total field (sale_shouldPayAmt). updateShouldPayAmt
     * writes it, and refreshDebt and updateDepositAndReceived read it.
     */
    private FormEditText discountEdit = null;
    private FormEditText otherAmtEdit = null;
    /**
     * Actual received amount. It is auto-filled from the payable amount unless the user has typed
     * in it, and locked for mobile-payment accounts.
     */
    private FormEditText actualPayEdit = null;
    private DropDownView warehouseDropDown = null;//仓库下拉框
    private DropDownView branchDropDown = null;
    private DropDownView salesmanDropDown = null;
    private DropDownView accountDropDown = null;
    private FormCanEditSaleSpinner clientSpinner = null;//客户下拉框
    private TitleBarView titleBar = null;//标题栏
    private FormEditText remarkEdit = null;
    /**
     * Pre-tax sum of all line SaleAmt values as a display string, written by calculateMoney.
     * Discount rate and amount conversions treat it as the sale amount.
     */
    private String dataType = "";
    private String warehouseId = "";
    private String warehouseName = "";
    private JSONArray productArray = null;
    private String accountPeriodDate = "";
    private JSONObject detailJson = null;
    private String clientId = "";
    private String clientName = "";
    private String clientKey = "";
    private String clientRank = "";
    private String clientTel = "";
    /**
     * True: the discount field holds a percentage where 100 means no discount. False: it holds a
     * money amount taken off the sale amount.
     */
    private boolean isDiscountByRate = true;
    /**
     * Chooses retail prices (true) or wholesale prices (false) for new lines. It is sent to
     * product selection as sale type 0 or 1.
     */
    private boolean isRetail = false;
    private int editIndex = 0;
    /**
     * ConfigValue of the system config reply. When it is 0, saveService checks stock before
     * saving.
     */
    private int currentMode = 0;
    private boolean hasOverdue = false;
    private JSONObject clientJson = null;
    private String clientAddress = "";

    /**
     * Receives messages from the sensor listener. Message 10 opens the help page through
     * shakeAction unless IsOpenHelpPage is set.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    if (!IsOpenHelpPage)
                        shakeAction();
                    break;
            }
        }
    };

    private String sendDate = "";
    /**
     * Value picked in the send dialog's sync selector. getSOBState sends "0" as an empty string.
     */
    private String memberCardNo = "0";
    /**
     * Once true, updateDepositAndReceived keeps whatever the user typed in the actual-pay field
     * instead of overwriting it. It is set by the actual-pay afterTextChanged after that field has
     * had focus.
     */
    private boolean isPhotoUploaded = false;
    /**
     * Set when the actual-pay field gains focus; it arms the flag above on the next text change.
     */
    private boolean isPhotoDeleted = false;
    private boolean isEditable = true;
    private String creditLimit = "";
    private boolean isBarPay = false;
    private BusiContinueScanProductDialog continueScanDialog = null;
    private boolean isEmployee = true;
    /**
     * Config flag. When true, actual pay is filled with the payable amount; when false it is left
     * empty for the user.
     */
    private boolean isAutoCompleteReceAmt = true;
    /**
     * Whether the delivery section is in use. getSOBState blanks all delivery fields before saving
     * when it is false.
     */
    private boolean hasSendInfo = false;
    /**
     * Config value; 1 makes addOrUpdateProduct warn when a price is below LowerPrice, and it is
     * passed to product selection and scanning.
     */
    private int isCheckSalePrice = 0;
    /**
     * Id of the source order, taken from the SaleOrderId extra; non-empty puts the screen in
     * order-conversion mode.
     */
    private String orderId = "";
    private String originProductInfo = "";
    /**
     * Written into the chosen warehouse row's IsLocked by the lock-state reply. setWarehouse sets
     * it false before offering the unlock.
     */
    private boolean isLockChecked = false;
    /**
     * Stores HasPayRecore and PayRecordType, so a remembered choice of QR code (1) or barcode
     * scanning (2) skips the payment popup next time.
     */
    private SharedPreferences payPreferences = null;
    private SalePayBusiness salePayBusiness = null;
    /**
     * True while a barcode payment reply is pending. The back key then asks for confirmation
     * before leaving.
     */
    private boolean isLoaded = false;
    /**
     * Set when PayEndState is 3. The account query then receives false for its flag, which is
     * passed as the negation of this field.
     */
    private boolean isAllAccountQuery = false;
    private String accountId = "";
    private String accountType = "";
    /**
     * Client's remaining deposit passed in with an order. When it is positive,
     * updateDepositAndReceived deducts it from the payable amount.
     */
    private double customerDeposit = 0;//客户余额
    private boolean isFirstHasInput = true;
    private boolean isPhotoSet = false;
    private String photoPath = "";
    private String sendAttach = "";
    /**
     * Remote path of the attached paper bill image; an empty value means no attachment. It is
     * saved with the sale.
     */
    private String busiFilePath = "";
    private String busiFileName = "";
    private Uri photoUri = null; //图片URI
    private Bitmap photoBitmap = null; // 图片
    private boolean isPhotoChanged = false;
    private boolean isClientChanged = false;
    /**
     * Base-unit quantities of the order's own lines per ProductId+WarehouseId, from
     * accumulatePendingStock. buildStoreCountMap adds them to the server stock so those lines are
     * not counted as shortage.
     */
    private Map<String, Double> pendingStockMap = new HashMap<>();
    /**
     * Per-product totals built by checkProductStock; rebuilt on every call.
     */
    private JSONArray aggregatedProducts = null;
    /**
     * Toggled by the "do not remind" checkbox of the credit-limit dialog. After a successful save
     * it suppresses that dialog for this client and period.
     */
    private boolean hasBillPreference = false;
    private boolean hasOverdueFlag = false;
    /**
     * Set while loading a copied bill or order when lines are skipped. refreshProductView shows
     * one toast for them and then clears all three flags.
     */
    private boolean hasStoppedProduct = false;
    private boolean hasStoppedPackage = false;
    private boolean hasDeletedProduct = false;
    private JSONObject accountJson = null;
    /**
     * Turns on the spreading of the order discount over lines in updateShouldPayAmt. It is set
     * only when order quantities changed and the order had a discount amount.
     */
    private boolean isOriginalCountTracked = false;
    /**
     * True only while the discount field is between beforeTextChanged and afterTextChanged, so
     * updateShouldPayAmt does not overwrite text the user is typing.
     */
    private boolean isDiscountEditing = false;
    /**
     * Cleared when switching to a money discount, so the next updateShouldPayAmt skips the
     * order-discount spreading once and then sets it back to true.
     */
    private boolean hasDiscount = true;
    private boolean isDiscountTextSetting = true;
    /**
     * Line-level discount setting. When on, lines carry DiscountRate and calcTotalAmount converts
     * prices back to undiscounted ones before saving.
     */
    private boolean isDiscountEnabled = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
    private ClientBusiUserUtil clientBusiUserUtil = new ClientBusiUserUtil(this);//客户业务员工具类
    private String clientLink = "";
    /**
     * Default client contact, phone and address from the client detail reply or the default
     * client. showSendDialog offers them when the typed delivery fields are all empty.
     */
    private String clientLink2 = "";
    private String currentTotalTaxRate = "";
    private String taxRateText = "";
    private String branchText = "";
    private String accountPeriodIds = "";
    private String isGoodSale = "0";
    /**
     * State of the deposit toggle; when off, the deduction field is hidden and set to 0.
     */
    private boolean isDeductDepositEnabled = true;
    private boolean hasCalculated = false;
    private JSONObject requestParams = new JSONObject();
    private JSONObject payData = new JSONObject();
    private JSONObject extendData = new JSONObject();
    private boolean isFromOrder = false;
    private boolean isSubmitted = false;
    private volatile int pendingTaskCount = 0;
    /**
     * Handles the image pick and upload flow and the delete pad; its results come back through
     * setPendingValues.
     */
    private BillAddUploadImageUtil uploadImageUtil = new BillAddUploadImageUtil(this, 99, "3");

    /**
     * Adds a product map to listData, or merges it into a line with the same product, unit,
     * formatted price and tax rate. For a merge, count is added and amounts rebuilt: an existing 2
     * plus a new 3 at price 10.00 and 13% gives SaleCount 5, SaleAmt 50.00, TaxAmt 6.50,
     * AfterTaxAmt 56.50. Serial lists are appended only when both maps carry SNList.
     */
    public static void addProductInforToListData(Map<String, Object> product) {
        if (listData == null)
            listData = new ArrayList<Map<String, Object>>();

        // A missing price becomes "0.00" so that the lookup and the multiplication below have a
        // number.
        String salePrice = product.get("SalePrice").toString();
        double saleCount = StringUtil.strToDouble(product.get("SaleCount").toString());
        if (StringUtil.isStringEmpty(salePrice)) {
            salePrice = "0.00";
        }
        // The match uses the taxRateStr value current at this point; it is replaced with
        // defaultSaleTaxRate only after a match is found.
        int listIndex = findListDataIndex(product.get("ProductId").toString(), product.get("ProductUnit").toString(), salePrice);
        if (listIndex != -1) {
            Map<String, Object> map = listData.get(listIndex);
            double productCountResult = StringUtil.add(StringUtil.strToDouble(map.get("SaleCount").toString()), saleCount);//更新数量

            map.put("SaleCount", StringUtil.doubleToStringForCount(productCountResult, UserLoginInfo.getInstances().getCountDecimalDigits()));

            // Line amount is the total count times the new price, not the sum of the old and new
            // amounts.
            double productAmountResult = StringUtil.mul(productCountResult, StringUtil.strToDouble(salePrice));//更新总价

            taxRateStr = defaultSaleTaxRate;

            double productTaxAmount = StringUtil.mul(productAmountResult, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
            map.put("TaxAmt", StringUtil.parseMoneyEdit(productTaxAmount + "", MoneyDecimalDigits));
            map.put("AfterTaxAmt", StringUtil.parseMoneyEdit((productTaxAmount + productAmountResult) + "", MoneyDecimalDigits));
            map.put("SaleAmt", StringUtil.parseMoneyEdit((productAmountResult) + "", MoneyDecimalDigits));
            // The existing line decides serial handling; new serials are appended onto the
            // existing JSONArray in place.
            if (map.get("SNManage").toString().equals("1")) {
                if (map.containsKey("SNList") && product.containsKey("SNList")) {
                    JSONArray newSnList = (JSONArray) product.get("SNList");
                    JSONArray oldSnList = (JSONArray) map.get("SNList");
                    for (int i = 0; i < newSnList.length(); i++) {
                        try {
                            oldSnList.put(newSnList.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return;
        }

        // No matching line, so the map itself is added and the caller's object becomes the list
        // entry.
        listData.add(product);
    }

    /**
     * Linear search over listData for the first line equal on product, unit, price and tax rate;
     * returns -1 when none matches.
     */
    private static int findListDataIndex(String productId, String productUnit, String productPrice) {
        for (int position = 0; position < listData.size(); position++) {
            Map<String, Object> map = listData.get(position);
            String productIdObj = map.get("ProductId").toString();
            String unitIdObj = BusiUtil.getValueFromMap(map, "ProductUnit");
            // Package lines store the package id in PTId and have no comparable unit, so for them
            // the caller's unit is treated as equal.
            if (map.containsKey("PTId")) {
                productIdObj = map.get("PTId").toString();
                unitIdObj = productUnit;
            }

            // 同一商品、同一单位、同一单价且同一税率才合并
            if (productId.equals(productIdObj) && productUnit.equals(unitIdObj)
                    && StringUtil.parseMoneyEdit(productPrice, BaseActivity.MoneyDecimalDigits)
                    .equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "SalePrice"), BaseActivity.MoneyDecimalDigits))
                    && StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits)
                    .equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate"), BaseActivity.MoneyDecimalDigits))) {
                return position;
            }
        }

        // No line matched; the caller appends a new line.
        return -1;
    }

    /**
     * Drops the serial entries whose SerialId equals the given code from that product's list in
     * allSnMap. It does nothing when the map or the product's list is missing.
     */
    public static void removeSnFromAllSnMap(String productId, String SerialCode) {
        if (allSnMap == null)
            return;
        List<JSONObject> productSnList = allSnMap.get(productId);
        if (productSnList != null) {
            for (int i = 0; i < productSnList.size(); i++) {
                JSONObject jsonObject = productSnList.get(i);
                try {
                    if (jsonObject.getString("SerialId").equals(SerialCode))
                        productSnList.remove(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Encodes a bitmap as a JPEG at quality 70 and returns it as Base64. With Base64.DEFAULT the
     * output contains line breaks.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        String stringBase64 = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);

        byte[] bitmapBytes = output.toByteArray();
        stringBase64 = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
        return stringBase64;
    }

    /**
     * Sets up the form skeleton and sends the configuration queries. initViews is not called here:
     * the real-time IO reply calls querySOBState, and its reply with isSaving false reaches
     * initViews. The order branch loads the order lines and opens the selected-products screen
     * right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration is needed for onNotifyProduct and showProductDialog, and is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        // The listener posts to handler. Message 10 runs shakeAction unless the help page is open.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);

        // The first network check runs at once, then every 5 seconds.
        timer.schedule(timerTask, 0, 5000);

        setContentView(R.layout.sale_save);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        clientSpinner = (FormCanEditSaleSpinner) findViewById(R.id.clientId);
        clientSpinner.setSaleContactSearch();
        // Mode 0 is private mode; the same store is used for the remembered payment type and other
        // keys.
        payPreferences = getSharedPreferences(APPConstants.SharedPreferences_URL, 0);
        clientSpinner.setBtnEnabled(true);
        salePayBusiness = new SalePayBusiness(this);
        commonBusiness = new CommonBusiness(this);

        findViewById(R.id.selected_product).setOnClickListener(this);

        // The auto-complete text view inside the client spinner; focus, click and item listeners
        // are attached to it in initViews.
        clientNameView = clientSpinner.getValueView();
        Intent intent = getIntent();
        // SaleDetail carries the source bill JSON for both copy mode and order mode; SaleOrderId
        // is present only for order conversion.
        String saleDetail = intent.getStringExtra("SaleDetail");
        orderId = intent.getStringExtra("SaleOrderId");

        // Only product type 2 asks for the pay end date; the reply sets payEndState and may set
        // isAllAccountQuery.
        if (BusiUtil.getProductType() == 2) {
            try {
                salePayBusiness.getPayEndDate(JoyinWiseApplication.sale_pay_url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //如果销售订单参数orderId不为空,表示是从订单进来的。
        if (StringUtil.isStringNotEmpty(orderId)) {
            // RestDeposit is formatted to MoneyDecimalDigits and parsed back, so the deposit
            // compares at the precision shown to the user.
            try {
                customerDeposit = getIntent().getDoubleExtra("RestDeposit", 0);
                customerDeposit = StringUtil.strToDouble(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(customerDeposit, MoneyDecimalDigits), MoneyDecimalDigits));
                TextView productTxt = (TextView) findViewById(R.id.product_txt);
                productTxt.setText("待转商品");

                // Two separate objects are parsed from one string, so changes to billData do not
                // reach saleDetailJson.
                billData = new JSONObject(saleDetail);
                saleDetailJson = new JSONObject(saleDetail);
                String clientId = getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_ClientId);
                branchId = getJsonStringOrEmpty(billData, "BranchId");
                clientSpinner.setText(clientId, getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_ClientName));
                // Fills listData from the order and stores its translated form in lastSaleId
                // before the selection screen opens.
                loadSaleDetails();
                isFromOrder = true;
                String billType = getJsonStringOrEmpty(billData, "BillType");
                isRetail = billType.equals("0");
                //进入货品列表
                findViewById(R.id.selected_product).performClick();
                // The selection screen receives the lines through lastSaleId, so the local list
                // can be emptied. The chosen lines come back in onNotifyProduct.
                listData.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Product type 2 hides the warehouse and delivery rows and renames the remark button;
        // other types may show the expiry dialog.
        if (2 == BusiUtil.getProductType()) {
            //微掌柜不显示仓库
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            findViewById(R.id.warehouse_line).setVisibility(View.GONE);
            clientSpinner.showLine(false);

            //去掉发往
            findViewById(R.id.main_send_ll).setVisibility(View.GONE);
            findViewById(R.id.send_msg_btn).setVisibility(View.GONE);

            TextView remarkBtn = (TextView) findViewById(R.id.remark_btn);
            remarkBtn.setText("整单备注");

        } else {
            if (UserLoginInfo.getInstances().getIsDeadLine()) {
                showTimeoutDialog();
            }
        }

        // With multi-warehouse on, each line carries its own WarehouseId, so the single warehouse
        // row is hidden.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            findViewById(R.id.warehouse_line).setVisibility(View.GONE);
        }

        // When the client list is loaded, the typed name is mapped to a client id and stored as
        // the spinner's related id and name.
        clientSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (clientSpinner.getDataArray() != null && clientSpinner.getDataArray().length() > 0) {
                    String newClientName = text.toString();
                    clientSpinner.setRelateId(clientSpinner.getClientIdByClientName(newClientName, clientBusiUserUtil));
                    clientSpinner.setRelateName(newClientName);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // These business objects post their replies to handle(); commonBusiness is recreated here,
        // replacing the one made above.
        this.saleStorageBusiness = new SaleAndStorageBusiness(this);
        this.commonBusiness = new CommonBusiness(this);
        SettingBusiness sb = new SettingBusiness(this);
        try {
            // Replies arrive as SystemConfig.SysConfig, SysConfigValue and
            // SysConfigValueAutoCompleteSaleReceAmt and set currentMode, isCheckSalePrice and
            // isAutoCompleteReceAmt.
            sb.querySysConfig(UserLoginInfo.getInstances().getContactId());
            sb.querySysConfigValue("IsCheckSalePrice");
            sb.querySysConfigValueForAutoCompleteSaleReceAmt("AutoCompleteSaleReceAmt");

            // Loads the warehouses of the user's branch with one page of Integer.MAX_VALUE rows,
            // in effect all of them; the reply picks a default warehouse.
            this.saleStorageBusiness.queryWareHouseDropDownList("1",
                    UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE,
                    UserLoginInfo.getInstances().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 查询SN是否打开
        queryIsOpenSn();
        // Tax config sets defaultSaleTaxRate; the IO reply then calls querySOBState, which leads
        // to initViews.
        querySaleTaxRateIsOpenAndValue();
        queryRealTimeIo();
        UserLoginInfo.getInstances().queryUserWarehousePerm();
    }

    /**
     * Binds the paper-bill image row. It is called again after each upload or load, so the
     * listeners are reattached each time. Product type 2 has no image support and returns at once.
     */
    private void initPhotoView() {
        if (BusiUtil.getProductType() == 2)
            return;
        TextView tvTipPic = (TextView) findViewById(R.id.tv_pic);
        ImageView aaPhoto = (ImageView) findViewById(R.id.aa_photo);
        final View ll_image_remark = findViewById(R.id.ll_image_remark);

        ll_image_remark.setOnClickListener(v -> {
            // Viewing or uploading needs online mode.
            if (!BusiUtil.isOnlinePattern()) {
                AndroidUtil.showToast(getString(R.string.notOnline_pattern));
                return;
            }
            // With an attachment, a tap previews it with download enabled; without one it opens
            // the upload pad.
            if (StringUtil.isStringNotEmpty(busiFilePath)) {
                Intent intent = new Intent(SaleAddActivity.this, PreviewImageActivity.class);
                intent.putExtra("ImageUrl", busiFilePath);
                intent.putExtra("CanDownload", true);
                startActivity(intent);
            } else {
                uploadImageUtil.showContextPad(0);
            }
        });

        // Long press offers the delete pad only when an attachment exists; returning true consumes
        // the event.
        ll_image_remark.setOnLongClickListener(v -> {
            if (StringUtil.isStringNotEmpty(busiFilePath))
                uploadImageUtil.showContextPad(1);
            return true;
        });

        // After deletion the path and name are cleared, so the save sends no attachment, and the
        // remark button is recomputed.
        uploadImageUtil.setOnCloseImageCallBack(() -> {
            //清除
            busiFilePath = "";
            busiFileName = "";
            aaPhoto.setImageResource(R.drawable.order_add_photo_btn);
            ll_image_remark.setVisibility(View.GONE);

            tvTipPic.setText("上传纸质单据");
            AndroidUtil.showToast("删除成功");

            refreshRemarkButton();
        });

        // An existing attachment is shown with a fallback image while loading, and the remark
        // button is updated for it.
        if (StringUtil.isStringNotEmpty(busiFilePath)) {
            ll_image_remark.setVisibility(View.VISIBLE);
            AsyncImageLoader.loadImageByPicasso(aaPhoto, busiFilePath, R.drawable.no_photo, this);

            tvTipPic.setText("查看详情");
            refreshRemarkButton();
        } else {
            aaPhoto.setImageResource(R.drawable.no_photo);
            tvTipPic.setText("上传纸质单据");
        }

    }

    /**
     * The reply carries the IsOpenIO config; its handle branch ends by calling querySOBState.
     */
    private void queryRealTimeIo() {
        try {
            saleStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	private String baseTitle;
	/**
	 * Aliases of branchDropDown, salesmanDropDown, warehouseDropDown and accountDropDown, assigned
	 * in the same statements in initViews.
	 */
	private DropDownView branch, saleUser, warehouse, account;
	/**
	 * Bill number field (R.id.BillNo), despite its name.
	 */
	private FormEditText amountEdit;
	private String customerCode;

	/**
	 * Set whenever the client name text changes. When the client field loses focus it triggers one
	 * overdue query and is cleared again.
	 */
	private boolean isAmountCalculated;



	/**
	 * Id of the chosen salesman (handler). Several permission checks clear it when the user lacks
	 * warehouse rights.
	 */
	private String salesmanId;
	/**
	 * Source bill id in copy mode, then the id of the saved sale returned by the save reply;
	 * payment and printing use the latter.
	 */
	private String saleId;
	/**
	 * Total quantity over all lines (sum of SaleCount) from calculateMoney, despite its name;
	 * shown as "共N件".
	 */
	private double paidAmount;

	/**
	 * Set by saveService so that the SOB state reply submits the sale instead of initializing the
	 * view.
	 */
	private boolean isSaving;
	private SelectPaymentPopup paymentPopup;

	/**
	 * Builds the form: resets listData, wires every listener, sets the default salesman, then
	 * loads copy data or new-sale defaults. It runs after the SOB state check, so any lines
	 * already in listData are discarded here.
	 */
	private void initViews()
	{
		listData.clear();
		// Only ClientName is read here; the full copy is parsed again further down.
		if (getIntent().hasExtra("SaleDetail"))
		{
			try
			{
				String SaleDetail = getIntent().getStringExtra("SaleDetail");
				JSONObject oldSaleObj = new JSONObject(SaleDetail);
				clientName = oldSaleObj.getString("ClientName");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		if (getIntent().hasExtra("SaleId"))
			saleId = getIntent().getStringExtra("SaleId");
		// For product types other than 2 and outside order mode, the client is validated first by
		// validateClientBeforeSave; otherwise saveService runs directly.
		findViewById(R.id.finish_btn).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					@Instrumented
					public void onClick(View v)
					{
						VdsAgent.onClick(this, v);
						if (BusiUtil.getProductType() != 2
								&& !getIntent().hasExtra("SaleOrderId"))
						{
							validateClientBeforeSave(clientSpinner.getText());
						}
						else
						{
							saveService();
						}
					}
				}
		);

		titleBar.setBtnLeftOnClickListener(v -> {onBackClick(v); });

		// The payable field is named discountEdit; both fields feed refreshDebt.
		discountEdit = (FormEditText) findViewById(R.id.sale_shouldPayAmt);
		actualPayEdit = (FormEditText) findViewById(R.id.realPayAmt);

		// Focusing actual pay sets isPhotoDeleted, and the next text change then marks the field
		// as user-entered.
		actualPayEdit.setOnFocusChangeListener((v, hasFocus) -> {onRealPayFocusChanged(v, hasFocus); });
		warehouseDropDown = warehouse = (DropDownView) findViewById(R.id.warehouse);
		warehouse.setOnClickListener(SaleAddActivity.this);

		branchDropDown = branch = (DropDownView) findViewById(R.id.branch);

		// Only admins and system-branch users can change the branch; others see no arrow and no
		// click handler.
		if (UserLoginInfo.getInstances().getIsAdmin()
				|| UserLoginInfo.getInstances().getIsSysBranch()) {
			branch.setOnClickListener(SaleAddActivity.this);
		} else {
			branch.setArrawVisible(false);
			branch.setOnClickListener(null);
		}
		accountDropDown = account = (DropDownView) findViewById(R.id.account);
		account.initLabel(1.4f);
		account.setOnClickListener(SaleAddActivity.this);

		salesmanDropDown = saleUser = (DropDownView) findViewById(R.id.saleUser);
		saleUser.setOnClickListener(this);
		findViewById(R.id.ll_saleRemark).setOnClickListener(SaleAddActivity.this);
		findViewById(R.id.main_send_ll).setOnClickListener(SaleAddActivity.this);
		findViewById(R.id.discount_btn).setOnClickListener(this);

		findViewById(R.id.send_msg_btn).setOnClickListener(this);
		findViewById(R.id.remark_btn).setOnClickListener(this);
		findViewById(R.id.ll_saleRemark).setOnLongClickListener(v -> onRemarkLongClick(v));
		clientSpinner.setOnClickListener(this);
		findViewById(R.id.code_btn).setOnClickListener(SaleAddActivity.this);

		// BillNo field, shown as an arrow field and later locked in showBaseInfo.
		amountEdit = (FormEditText) findViewById(R.id.BillNo);
		// 添加商品
		findViewById(R.id.add_product).setOnClickListener(SaleAddActivity.this);
		if (BusiUtil.getProductType() == 1)
			branch.setVisibility(View.VISIBLE);
		otherAmtEdit = (FormEditText)findViewById(R.id.otherAmt);
		// Any change to the other amount re-runs calculate, because it is added to the payable
		// amount.
		otherAmtEdit.addTextChangedListener(
				new TextWatcher()
				{

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						calculate();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {}

					@Override
					public void afterTextChanged(Editable s) {}
				}
		);
		// Debt display follows each keystroke in actual pay.
		actualPayEdit.addTextChangedListener(
				new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						refreshDebt();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {}

					@Override
					public void afterTextChanged(Editable s)
					{
						// After the field has had focus, any edit freezes auto-fill of actual pay
						// in updateDepositAndReceived.
						if (isPhotoDeleted) isPhotoUploaded = true;
					}
				}
		);
		// Keeps the discount input in range and updates the sale-amount display. When a discount
		// applies, total_product_count shows the original amount struck through; otherwise it
		// shows the item count. It then recalculates totals and tax.
		final FormEditText discountRateView = (FormEditText) findViewById(R.id.discountRate);
		discountRateView.addTextChangedListener(new TextWatcher()
		{
			// Previous accepted text, used by validateAndAmendDiscountRate to restore the field.
			String lastText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Parsed every time, so an empty field counts as 0.
				double rateNum = StringUtil.strToDouble(discountRateView.getText());
				final TextView saleAmt = (TextView) findViewById(R.id.saleAmt);
				final TextView totalProductCount = (TextView) findViewById(R.id.total_product_count);
				dataType = StringUtil.filterYJF(dataType);
				if (isDiscountByRate)
				{
					// A rate outside 0 to 100 is replaced with 100. That setText fires this
					// watcher again with a valid value, so this pass returns.
					if (rateNum > 100 || rateNum < 0) {
						discountRateView.setText("100");
						return;
					}

					if (!ProductUtils.validateAndAmendDiscountRate((EditText) discountRateView
							.findViewById(R.id.txtValue), s.toString(), this.lastText))
					{
						return;
					}

					// Example: dataType 200.00 and rate 90 give saleAmt 180.00 with 200.00 struck
					// through.
					if (rateNum != 100)
					{
						double sale = StringUtil
								.strToDouble(dataType);
						double saleAmtNum = rateNum * sale / 100;

						saleAmt.setText(StringUtil.parseMoneyView(StringUtil
								.doubleToString(saleAmtNum), MoneyDecimalDigits));
						totalProductCount
								.setText(StringUtil.parseMoneyView(dataType,
										MoneyDecimalDigits));
						totalProductCount.getPaint().setFlags(
								Paint.STRIKE_THRU_TEXT_FLAG); // 前为删除线
					} else
					{
						saleAmt.setText(StringUtil.parseMoneyView(dataType,
								MoneyDecimalDigits));
						totalProductCount.setText("共"
								+ StringUtil.formatCount(paidAmount, UserLoginInfo.getInstances().getCountDecimalDigits()) + "件");
						totalProductCount.getPaint().setFlags(0); // 消除删除线
					}
				} else
				{
					// A money discount larger than the sale amount, or negative, is reset to 0.00
					// with a toast.
					if (rateNum > StringUtil.strToDouble(dataType) || rateNum < 0) {
						discountRateView.setText("0.00");
						showToastMessage(getString(R.string.discount_too_larger));
						return;
					}
					if (rateNum != 0)
					{
						double sale = StringUtil.strToDouble(dataType);
						// Example: sale amount 200.00 minus discount 15 shows 185.00.
						double saleAmtNum =   StringUtil.sub(sale, rateNum);
						saleAmt.setText(StringUtil.parseMoneyView(StringUtil
								.doubleToString(saleAmtNum), MoneyDecimalDigits));
						totalProductCount
								.setText(StringUtil.parseMoneyView(dataType,
										MoneyDecimalDigits));
						totalProductCount.getPaint().setFlags(
								Paint.STRIKE_THRU_TEXT_FLAG); // 前为删除线
					} else
					{
						saleAmt.setText(StringUtil.parseMoneyView(dataType,
								MoneyDecimalDigits));
						totalProductCount.setText("共"
								+ StringUtil.formatCount(paidAmount, UserLoginInfo.getInstances().getCountDecimalDigits())
								+ "件");
						totalProductCount.getPaint().setFlags(0); // 消除删除线
					}
				}
				// Stored before calculate so the next edit validates against this text.
				this.lastText = s.toString();
				calculate();
				refreshDiscountAmt();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after)
			{
				// Marks the span of a user edit so updateShouldPayAmt does not rewrite the field
				// mid-edit.
				isDiscountEditing = true;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				isDiscountEditing = false;
			}
		});

		// Sets dates, requests the bill number and loads the client list.
		initField();

		// Default handler is the logged-in user; outside product type 2 the name carries the
		// "（员工）" suffix.
		String salesmanName =UserLoginInfo.getInstances().getUserName();
		if(2!=BusiUtil.getProductType())
		{
			salesmanName += "（员工）";
			saleUser.setText(UserLoginInfo.getInstances()
					.getUserId(), salesmanName);
		}
		else
		{
			saleUser.setText(UserLoginInfo.getInstances()
					.getUserId(), salesmanName);
		}
		findViewById(R.id.show_base_data).setOnClickListener(this);

		findViewById(R.id.discount_type_img).setOnClickListener(this);
		findViewById(R.id.ll_sale_type).setOnClickListener(this);

		clientLinkView = (TextView) findViewById(R.id.link_man);
		clientTelView = (TextView) findViewById(R.id.link_tel);
		sendAddressView = (TextView) findViewById(R.id.send_address);
		receDateView = (TextView) findViewById(R.id.send_date);

		findViewById(R.id.deposit_image).setOnClickListener(this);
		// Product type 1 blocks client entry until a branch is chosen; setBranch makes the field
		// usable again.
		if(BusiUtil.getProductType()==1)
		{
			clientNameView.setClickable(false);
			clientNameView.setFocusableInTouchMode(false);
			clientSpinner.setClickable(false);
			clientSpinner.setTip("请先选择门店");
			clientSpinner.setShowTip(true);
			clientSpinner.showLine(true);
		}
		clientNameView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				isAmountCalculated = true;
			}
		});
		// Overlay shown once for large contact lists. Tapping it restores text input (type 1 is a
		// text class) and opens the keyboard.
		findViewById(R.id.select_client_leader).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					@Instrumented
					public void onClick(View v)
					{
						VdsAgent.onClick(this, v);
						findViewById(R.id.select_client_leader).setVisibility(View.GONE);
						clientNameView.setInputType(1);
						clientNameView.requestFocus();
						clientNameView.setFocusable(true);
						clientNameView.hasFocusable();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(clientNameView, 0);
					}
				}
		);
		// Focus loss triggers client lookups; a tap without a branch warns for product type 1.
		clientNameView.setOnFocusChangeListener((v, hasFocus) -> {onClientFocusChanged(v, hasFocus); });
		clientNameView.setOnClickListener(v -> {warnSelectBranch(v); });
		clientNameView.setOnItemClickListener((parent, view, position, id) -> {onClientItemClick(parent, view, position, id); });

		// 送货信息 长按取消送货
		findViewById(R.id.main_send_ll).setOnLongClickListener(v -> onSendLongClick(v));

		// Copy mode: with SaleId present the lines and header come from the SaleDetail JSON.
		if (StringUtil.isStringNotEmpty(saleId))
		{// 要求复制的情况，加载复制的数据
			titleBar.setTitle("复制新增销售");
			if (getIntent().hasExtra("SaleDetail"))
			{
				String SaleDetail = getIntent().getStringExtra("SaleDetail");
				if (StringUtil.isStringNotEmpty(SaleDetail))
				{
					try
					{
						saleDetailJson = new JSONObject(SaleDetail);
						initFormData();

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		} else if (!getIntent().hasExtra("SaleOrderId"))
		{
			// New sale outside order mode: system defaults are requested for the branch, and the
			// reply fills warehouse, client and account.
			titleBar.setTitle("新增销售");
			try
			{
				// For product type 1 opened from a client, the BranchId extra selects which
				// branch's defaults to load.
				if (BusiUtil.getProductType() == 1 && getIntent().hasExtra("CustomId"))
				{
					String CustomId = getIntent().getStringExtra("BranchId");
					saleStorageBusiness.querySystemAllDefault(CustomId);
				} else
				{
					saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Per-user key part: the user id plus SOB id, hashed with MD5. It is combined with the
			// branch to remember the discount mode.
			clientKey = UserLoginInfo.getInstances().getUserId()
					+ UserLoginInfo.getInstances().getSobId();
			try
			{
				clientKey = MD5.md5(clientKey);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			SharedPreferences settings = getSharedPreferences(
					APPConstants.SharedPreferences_URL, MODE_PRIVATE);

			settings = getSharedPreferences(APPConstants.SharedPreferences_URL,
					MODE_PRIVATE);
			FormEditText discountRateText = (FormEditText) findViewById(R.id.discountRate);
			discountRateText.initLabel(1.4f);

			// A remembered discount mode for this user and branch overrides the default and resets
			// the field to 100 or 0.00.
			if (settings.contains(customerCode + clientKey+branchId))
			{
				isDiscountByRate = settings.getBoolean(customerCode + clientKey+branchId, true);
				ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
				if (isDiscountByRate)
				{
					discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
					discountRateText.setText("100");
				} else
				{
					discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
					discountRateText.setText("0.00");
				}
			}

			settings = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);

			// Restores whether the delivery section was used on this contact's last save, as
			// recorded by getSOBState.
			if (settings.contains("IsOpenSendKey" + UserLoginInfo.getInstances().getContactId()))
			{
				hasSendInfo = settings.getBoolean("IsOpenSendKey"
						+ UserLoginInfo.getInstances().getContactId(), false);
			}

			if (hasSendInfo)
			{
				findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
				((TextView) findViewById(R.id.send_date)).setText(CommonUtil
						.getNowDateStr());
			} else findViewById(R.id.main_send_ll).setVisibility(View.GONE);
		}

		// Three lines give the address field room to show a full address.
		sendAddressView.setMinLines(3);

		// The reply sets printIp and printDeviceName for later printing.
		queryDefaultPrintDevice();

		// Moves focus to an empty view so no input opens the keyboard on start.
		findViewById(R.id.et_empty).requestFocus();

		amountEdit.setArrow();
		amountEdit.initLabel(1.5f);

		// Tapping the bill number row collapses the base info again.
		findViewById(R.id.ll_bill_no).setOnClickListener(v -> {hideBaseInfo(v); });

		// Shows the attachment state of a copied bill or the upload prompt.
		initPhotoView();

	}
	private void onBackClick(View v)
	{ confirmExit(false); }


	/**
	 * Arms isPhotoDeleted so the next text change is treated as user input.
	 */
	private void onRealPayFocusChanged(View v, boolean hasFocus) { if (hasFocus) isPhotoDeleted = true; }
	/**
	 * Returning false leaves the long press unconsumed.
	 */
	private boolean onRemarkLongClick(View v)
	{ confirm("确定要关闭备注吗？","确定","取消", (d,w)-> clearRemark(d,w), (d,w)-> dismissRemarkDialog(d,w)); return false; }

	/**
	 * Clears and hides the remark, then updates the remark button label.
	 */
	private void clearRemark(DialogInterface d, int w)
	{
		((TextView)findViewById(R.id.saleRemark)).setText("");
		findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);

		refreshRemarkButton();
	}

	private static void dismissRemarkDialog(DialogInterface d, int w) {d.dismiss(); }

	/**
	 * On first focus with a large contact list (once per contact), text input is disabled and the
	 * overlay shown. On focus loss the client is looked up, and the overdue query runs only if the
	 * name changed.
	 */
	private void onClientFocusChanged(View v, boolean hasFocus)
	{
		if(clientSpinner.getIsOver300Contacts()
				&&hasFocus
				&& BusiUtil.getSharedPreferencesValue(SaleAddActivity.this, UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus", true))
		{
			clientNameView.setInputType(0);
			findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
			BusiUtil.setSharedPreferencesValue(SaleAddActivity.this, UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus", false);
		}
		else if (!hasFocus)
		{ // 失去焦点
			// queryClientOnChange receives the current client name on every focus loss, even when
			// the name did not change.
			queryClientOnChange(clientSpinner.getText());
			if(isAmountCalculated)
			{
				isAmountCalculated = false;
				String clientNameStr = clientSpinner.getText();
				if(StringUtil.isStringNotEmpty(clientNameStr))
				{
					try
					{
						commonBusiness.queryIsOverdueByClientName(clientNameStr);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Product type 1 needs a branch before a client can be chosen.
	 */
	private void warnSelectBranch(View v)
	{

		if (StringUtil.isStringEmpty(branchId)
				&& BusiUtil.getProductType() == 1)
		{
			Toast toast = Toast.makeText(baseContext, getString(R.string.select_branch), Toast.LENGTH_LONG);
			toast.show();
			// The toast is also reported to VdsAgent when the class check passes.
			if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast"))
			{
				VdsAgent.showToast(toast);
			}
		}
	}
	/**
	 * Handles a pick from the client drop-down: fills name and contacts, binds the client's
	 * salesman, checks that salesman's warehouse rights if lines exist, and asks for the client's
	 * usual sale type when the list is empty.
	 */
	private void onClientItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		JSONObject     obj        = (JSONObject) parent.getItemAtPosition(position);
		try
		{
            String text = obj.getString("ClientName");
            clientNameView.setText(text);
            Selection.setSelection(clientNameView.getText(),text.length());

            // Contact, phone, address and rank from the picked row become the delivery defaults.
            clientLink = BusiUtil.getValue(obj, "ClientLink");
            clientTel = BusiUtil.getValue(obj, "ClientTel");
            receAddress = BusiUtil.getValue(obj, "ReceAddress");
            clientRank = BusiUtil.getValue(obj, "ClientRank");
            clientLinkView.setText(clientLink);
            clientTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
            if (BusiUtil.getProductType() != 2)
            {
                // 设置关联业务员
                clientBusiUserUtil.setData(obj);
                refreshSaleUser();
                // The warehouse right is checked only for a related salesman other than the
                // current user, and only once lines name warehouses.
                if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && listData.size() > 0)
                {
                    // 校验业务员的仓库权限
                    AsyncRequestUtil.getInstance(SaleAddActivity.this)
                            .request(result -> checkRelatedUser(result), buildUserWarehouseParams(), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                }
            }
            // With no lines yet the sale type can still change, so the client's last sale type is
            // requested.
            if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId()))
            {
                // 客户变更后，设置客户相关的销售类型默认值
                try
                {
                    saleStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            AndroidUtil.hideSoftInput(baseAct, clientNameView);
        }catch(JSONException e){
            e.printStackTrace();
        }
	}
	// 客户选择变化时校验业务员的关联仓库
	private void checkRelatedUser(JSONObject result) throws JSONException
	{
		// Reply of the warehouse-right check: false clears the handler.
		boolean hasRight  = result.getBoolean("Data");
		if (!hasRight)
		{
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			saleUser.setText(salesmanId,"");
		}
	}
	private boolean onSendLongClick(View v)
	{ confirm("确定要取消送货吗？","确定","取消", (d,w)-> clearSendInfo(d,w), (d,w)-> dismissSendDialog(d,w)); return false; }

	/**
	 * Clears every delivery field and hides the section; the save then sends empty delivery data.
	 */
	private void clearSendInfo(DialogInterface d, int w)
	{
		findViewById(R.id.main_send_ll).setVisibility(View.GONE);
		findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);

		sendDate = "";
		clientLink = "";
		clientTel = "";
		receAddress = "";
		receDateView.setText("");
		clientLinkView.setText("");
		clientTelView.setText("");
		sendAddressView.setText("");
		hasSendInfo = false;
	}
	private static void dismissSendDialog(DialogInterface d, int w) {d.dismiss(); }

	private void hideBaseInfo(View v)
	{
	   		findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.GONE);
	}
	/**
	 * Debt this time = payable - received - deposit deduction; history adds the client's previous
	 * receivable. Example: payable 100, received 60, deduction 10 gives 30; with 50 previous the
	 * history shows 80.
	 */
	private void refreshDebt()
	{
		// 合计
		double total = StringUtil.strToDouble(discountEdit.getText());
		// 押金抵扣
		double deduction = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
		// 实收
		double received = StringUtil.strToDouble(actualPayEdit.getText());
		TextView debtThisTime = (TextView) findViewById(R.id.debt_this_time);
		TextView debtHistory = (TextView) findViewById(R.id.debt_history);
		// 历史欠款
		double historyDebit = StringUtil.strToDouble(branchName);
		double debitThisTime = total - received - deduction;
		debtThisTime.setText(StringUtil.parseMoneyView(debitThisTime + "", MoneyDecimalDigits));
		debtHistory.setText(StringUtil.parseMoneyView((historyDebit + debitThisTime ) + "", MoneyDecimalDigits));


	}

	/**
	 * Shows the QR/barcode choice at the bottom and dims the window to 0.5; every close path
	 * restores alpha 1.0.
	 */
	private void showPaymentPopup()
	{
		// Any reminder dialog is dismissed first so it does not stay behind the popup.
		if(dialog != null)
		{
			dialog.dismiss();
		}
		paymentPopup = new SelectPaymentPopup(baseAct, v -> {onPaymentPopupClick(v); },
												accountType, actualPayEdit.getText());
		View mainView = findViewById(R.id.rl_main);
		paymentPopup.showAtLocation(mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		if (VdsAgent.isRightClass("com/obbedor/app/core/views/SelectPaymentPopup", "showAtLocation",
				"(Landroid/view/View;III)V", "android/widget/PopupWindow"))
		{
			VdsAgent.showAtLocation((PopupWindow) paymentPopup, mainView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		}
		setBackgroundAlpha(0.5f);
	}



    /**
     * Cleared by onActivityResult and some clicks; onRestart refreshes the product view only when
     * it is true and otherwise sets it.
     */
    private boolean isDialogShowing;
    private BusiContinueScanProductDialog scanDialog;
    boolean stateFlag;
    String stateValue;
    private String extraText;
    private String typeValue;
    private String clientValue;


    /**
     * JSON of the selected products in the selection module's format. It is passed to product
     * selection and scanning so they start with the current lines.
     */
    private String lastSaleId;



    /**
     * QR (ll_qr) and barcode (ll_bar) both need a server connection, set isBarPay, and continue
     * the save through querySOBState, since isSaving is still set. With "remember" on, the choice
     * is stored as PayRecordType 1 (QR) or 2 (barcode).
     */
    private void onPaymentPopupClick(View view) {
        if (view.getId() == R.id.ll_qr) {
            if (!JoyinWiseApplication.isServer_can_connection()) {
                alert(getString(R.string.internet_error_mobile_payment));
                return;
            }
            isBarPay = false;
            querySOBState();
            paymentPopup.dismiss();
            setBackgroundAlpha(1.0f);
            if (paymentPopup.getIsRemember()) {
                payPreferences.edit().putBoolean("HasPayRecore", true).commit();
                payPreferences.edit().putInt("PayRecordType", isBarPay ? 2 : 1).commit();
            }
        } else if (view.getId() == R.id.ll_bar) {
            if (!JoyinWiseApplication.isServer_can_connection()) {
                alert(getString(R.string.internet_error_mobile_payment));
                return;
            }
            isBarPay = true;
            querySOBState();
            paymentPopup.dismiss();
            setBackgroundAlpha(1.0f);
            if (paymentPopup.getIsRemember()) {
                payPreferences.edit().putBoolean("HasPayRecore", true).commit();
                payPreferences.edit().putInt("PayRecordType", isBarPay ? 2 : 1).commit();
            }

        } else if (view.getId() == R.id.iv_close) {
            paymentPopup.dismiss();
            setBackgroundAlpha(1.0f);
        } else if (view.getId() == R.id.ll_remember) {
            paymentPopup.rememberToggle();
        }
    }

    /**
     * The reply sets printIp and printDeviceName.
     */
    private void queryDefaultPrintDevice() {
        try {
            saleStorageBusiness.getDefaultPrintDeviceByUserId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Distinct non-empty WarehouseId values of all lines joined with commas, e.g. lines in A, A, B
     * give "A,B". Order follows HashSet iteration and is not fixed.
     */
    private String getWarehouseIds() {
        String warehouseIds = "";
        Set<String> warehouseIdSet = new HashSet<String>();
        for (Map<String, Object> map : listData) {
            String warehouseId = map.get("WarehouseId").toString();
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                warehouseIdSet.add(map.get("WarehouseId").toString());//去重
            }
        }
        Iterator it = warehouseIdSet.iterator();
        while (it.hasNext()) {
            String curWarehouseId = (String) it.next();
            if (it.hasNext()) {
                warehouseIds += curWarehouseId + ",";
            } else {
                warehouseIds += curWarehouseId;
            }
        }
        return warehouseIds;
    }

    /**
     * Clears the lines and opens the sale list screen.
     */
    private void openSaleList() {
        //清空产品列表
        listData.clear();
        Intent intent = new Intent();
        intent.setAction(WiseActions.SaleList_Action);
        startActivity(intent);
    }

    /**
     * Routes results from payment, product selection, client, account, warehouse, salesman and
     * serial screens by request and result code. Several plain if statements follow the first
     * chain, so one result can match two blocks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets onRestart mark the next restart.
        isDialogShowing = false;

        // The upload helper handles its own codes and reports path and name through
        // setPendingValues.
        uploadImageUtil.onActivityResult(requestCode, resultCode, data, this::setPendingValues);

        // A scanned payment code arrives here. The amount is converted by parsePayAmountToIntStr,
        // and account type "1" selects "alipay", any other "wxpay".
        if (requestCode == 9 && resultCode == 999) {//扫码完成
            String authCode = data.getStringExtra("SCAN_RESULT");
            if (StringUtil.isStringNotEmpty(authCode)) {
                try {
                    isLoaded = true;
                    this.findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);
                    String orderAmount = StringUtil.parsePayAmountToIntStr(actualPayEdit.getText());
                    String type = "1".equals(accountType) ? "alipay" : "wxpay";
                    salePayBusiness.barCodeSign(JoyinWiseApplication.sale_pay_url, orderAmount, saleId, type, "1", authCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
                backReload(false);
            }
        } else if (requestCode == 44 && resultCode == 88) {
            // Returning from product selection with nothing chosen closes the screen.
            if (listData.size() == 0) {
                finish();
            }
        } else if (requestCode == 90) {
            // The print screen was started with 90, so the sale is finished.
            this.finish();
        } else if (resultCode == 1002) {// 刷新产品界面
            // Result 1002 from any screen only refreshes the list.
            refreshProductView();
            return;
        } else if (9 == requestCode && 99 == resultCode) {
            int codeType = data.getIntExtra("CodeType", 0);
            // CodeType 2 opens barcode scanning, 1 opens the QR page, and both return with request
            // 9 again. Any other value carries the payment result.
            if (2 == codeType) {
                Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", accountType);
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            } else if (1 == codeType) {// 展示二维码
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType);// 1:支付宝 //2:微信
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount", actualPayEdit.getText());
                startActivityForResult(intent, 9);
            } else {
                // Without IsPaySuccess the payment counts as failed.
                boolean isSuccess = false;
                if (data.hasExtra("IsPaySuccess")) {
                    isSuccess = data.getBooleanExtra("IsPaySuccess", false);
                }
                if (isSuccess) {
                    try {
                        saleStorageBusiness.updateSalePayState(saleId, data.getStringExtra("TradeNo"), data.getStringExtra("TradeTime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AndroidUtil.showToastMessage(baseContext, "支付成功", 1);
                    // The remembered payment type is stored when remember was on or no popup was
                    // used.
                    if ((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null) {
                        payPreferences.edit().putBoolean("HasPayRecore", true).commit();
                        payPreferences.edit().putInt("PayRecordType", isBarPay ? 2 : 1).commit();
                    }
                } else {
                    AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
                }
                // Success goes to the finished page or print settings; failure opens the sale
                // detail.
                backReload(isSuccess);
            }
        }

        // Product edits from these screens refresh the list; a 150 result other than 1 counts as
        // an edit.
        if ((4 == requestCode && resultCode == 1) || (requestCode == 150 && resultCode != 1)) {
            refreshProductView();
            return;
        }

        if ((requestCode == 1000 && resultCode == 1)) {
            refreshProductView();
            return;
        }

        // Result 221 rebuilds lastSaleId from listData before refreshing.
        if (resultCode == 221) {
            lastSaleId = SaleTranslateUtil.translateToBeanList(listData);
            refreshProductView();
            return;
        }

        // 150 with result 1 closes the screen; 151 closes on result 2 and refreshes otherwise.
        if (requestCode == 150 && resultCode == 1) {
            finish();
            timer.cancel();
        } else if (requestCode == 151) {
            if (resultCode == 2) {
                this.finish();
            } else {
                refreshProductView();
            }
        }

        if (data != null) {
            // Serial products picked in scanning are added one by one through addSerialProducts.
            if (requestCode == 12 && resultCode == 21) {//返回选择完的序列号产品
                try {
                    String productListStr = data.getStringExtra("HasSelectedProductBySerialList");
                    if (StringUtil.isStringNotEmpty(productListStr)) {
                        addSerialProducts(new JSONArray(productListStr));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (10 == requestCode) {
                // Result 2 means the client search was used without a pick; focus returns to the
                // field after 100 ms.
                if (2 == resultCode) {
                    boolean isFromSearch = data.getBooleanExtra("IsFromSearchButton", false);//是否是搜索过来的
                    if (isFromSearch) {
                        clientSpinner.postDelayed(this::focusClientAndSelect, 100);
                    }
                } else {
                    // A chosen client fills the spinner and the delivery contacts and starts the
                    // overdue query.
                    if (data.hasExtra("RelateId")) {
                        clientSpinner.setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
                        String clientName = clientSpinner.getText();
                        try {
                            commonBusiness.queryIsOverdueByClientName(clientName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        clientLink = data.getStringExtra("ClientLink");
                        clientTel = data.getStringExtra("ClientTel");
                        receAddress = data.getStringExtra("ReceAddress");
                        if (data.hasExtra("ClientRank")) {
                            clientRank = data.getStringExtra("ClientRank");
                        }
                        // Views are looked up again if they are not bound yet.
                        if (clientLinkView == null || clientTelView == null || sendAddressView == null) {
                            clientLinkView = (TextView) findViewById(R.id.link_man);
                            clientTelView = (TextView) findViewById(R.id.link_tel);
                            sendAddressView = (TextView) findViewById(R.id.send_address);
                        }

                        clientLinkView.setText(clientLink);
                        clientTelView.setText(clientTel);
                        sendAddressView.setText(receAddress);

                        boolean isFromSearch = data.getBooleanExtra("IsFromSearchButton", false);//是否是搜索过来的
                        if (isFromSearch) {
                            clientSpinner.postDelayed(this::focusClientInput, 100);
                        }

                        // A related salesman other than the current user is checked, but only with
                        // multi-warehouse off.
                        if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                            verifyRelatedUser();
                        }

                    }
                }
                // Outside product type 2 the handler follows the client's bound salesman, and
                // warehouse rights are checked again if lines exist.
                if (BusiUtil.getProductType() != 2) {
                    clientBusiUserUtil.setData(data);
                    refreshSaleUser();
                    if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && listData.size() > 0) {//如果添加商品完在更换客户，重新判断仓库权限
                        AsyncRequestUtil.getInstance(this).request(this::onUserWarehousePermResult, buildUserWarehouseParams(), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }
                }
                // With no lines the client's usual sale type is applied.
                if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())) {// 切换完客户后从销项类型中获取默认销项类型设置到销售单上
                    try {
                        saleStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (2 == requestCode) {// 选择了结算账户返回
                // Account types "1" and "2" lock actual pay to the payable amount; other types
                // leave it editable.
                accountId = data.getStringExtra("Id");
                accountType = data.getStringExtra("AccountType");
                accountDropDown.setText(accountId, data.getStringExtra("Name"));

                if ("1".equals(accountType) || "2".equals(accountType)) {// 选择微信/支付宝账户
                    updateDepositAndReceived();
                } else {
                    actualPayEdit.setState(true, true);
                }
            } else if (1 == requestCode) {// 选择了仓库返回
                String oldWarehouseId = warehouseId;
                // Only the id is stored here; setWarehouse handles the drop-down selection.
                warehouseId = data.getStringExtra("Id");
            } else if (3 == requestCode) {// 销售员选择返回
                // Non-employee handlers outside product type 2 get the "（导购员）" suffix.
                salesmanId = data.getStringExtra("Id");
                isEmployee = data.getBooleanExtra("IsEmployee", true);
                String salesManName = data.getStringExtra("Name");
                if (2 != BusiUtil.getProductType() && !isEmployee) {
                    salesManName += "（导购员）";
                }
                salesmanDropDown.setText(salesmanId, salesManName);
            } else if (21 == requestCode && resultCode == 1) {
                // Serial numbers for the product in currentProduct; the scan dialog shows their
                // count.
                if (data != null && data.hasExtra("SNList")) {
                    String snList = data.getStringExtra("SNList");
                    JSONArray dataDetailArr = null;
                    if (StringUtil.isStringNotEmpty(snList)) {
                        try {
                            dataDetailArr = new JSONArray(snList);
                            currentProduct.put("SNList", dataDetailArr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty or unparsable list leaves the dialog count unchanged.
                    if (dataDetailArr == null || dataDetailArr.length() == 0) {
                        return;
                    }
                    scanDialog.setCount(dataDetailArr.length() + "");
                }
            }
        }
    }

    /**
     * Called by the upload helper after a pick; stores the remote path and name and redraws the
     * image row.
     */
    private void setPendingValues(String busiFilePath, String busiFileName) {
        this.busiFilePath = busiFilePath;
        this.busiFileName = busiFileName;
        initPhotoView();
    }

    //定位到客户编辑框并将光标移至末尾
    private void focusClientAndSelect() {
        // Posted 100 ms after returning from client search. It focuses the client text with the
        // cursor at the end and opens the keyboard.
        clientSpinner.getValueView().requestFocus();
        int pos = clientSpinner.getValueView().getText().toString().length();
        Selection.setSelection(clientSpinner.getValueView().getText(), pos);
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_IMPLICIT);
        // setText resets the selection, so the cursor is moved to the end again afterwards.
        clientSpinner.setText(clientSpinner.getText());
        pos = clientSpinner.getText().length();
        Selection.setSelection(clientSpinner.getValueView().getText(), pos);
    }

    //定位到客户编辑框
    private void focusClientInput() {
        // Same as above but without rewriting the text.
        clientSpinner.getValueView().requestFocus();
        int pos = clientSpinner.getText().length();
        Selection.setSelection(clientSpinner.getValueView().getText(), pos);
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Reply of the warehouse-right check after a client change; false clears the handler with a
     * toast.
     */
    private void onUserWarehousePermResult(JSONObject response) throws JSONException {
        boolean hasPerm = response.getBoolean("Data");
        if (!hasPerm) {
            showToastMessage(getString(R.string.relate_busi_user_tip));
            salesmanId = "";
            salesmanDropDown.setText(salesmanId, "");
        }
    }

    /**
     * Callback of the account dialog. Types "1" and "2" force actual pay to the payable amount and
     * lock it; others unlock it.
     */
    public void setAccount(String id, String name, String accountType) {
        this.accountId = id;
        this.accountType = accountType;
        accountDropDown.setText(accountId, name);
        if ("1".equals(accountType) || "2".equals(accountType)) {// 选择微信/支付宝账户
            updateDepositAndReceived();
        } else {
            actualPayEdit.setState(true, true);
        }
    }

    /**
     * Callback of the warehouse dialog. A locked warehouse ("1") is not taken: the user is offered
     * an unlock and the old selection stays. Otherwise the warehouse is set, stock is requeried in
     * order mode, and rights are checked when it changed.
     */
    public void setWarehouse(String id, String name, String isLock) {
        if (isLock.equals("1")) {
            confirm("该仓库正在盘点，解锁后才能进行出入库类业务操作！", "快捷解锁", "取消", this::unlockWarehouseLock, null);
            isLockChecked = false;
            selectDialog.setSelectId(warehouseId);
            return;
        }
        // Kept to detect a real change before the permission check.
        String oldWarehouseId = warehouseId;
        warehouseId = id;
        warehouseDropDown.setText(warehouseId, name);
        warehouseName = name;
        selectDialog.dismiss();
        // In order mode the line stock is reloaded for the new warehouse through detailJson.
        if (StringUtil.isStringNotEmpty(orderId)) {
            try {
                detailJson.put("WarehouseId", warehouseId);
                saleStorageBusiness.queryProductStockByWarehouseId(detailJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        warehouseDropDown.setText(warehouseName, true);
        salesmanId = salesmanDropDown.getSelectValue();
        // Rights are checked only for an actual change, with the handler currently shown.
        if (!oldWarehouseId.equals(warehouseId)) {
            try {
                checkWarehousePerm(salesmanId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quick unlock needs the add/edit right on inventory counting. The reply marks the row
     * unlocked and selects it again through setWarehouse.
     */
    private void unlockWarehouseLock(DialogInterface dialog, int which) {
        try {
            boolean isSetPerm = BusiUtil.getPermByMenuId(BaseActivity.invMenuId, BusiUtil.PERM_ADD_EDIT);
            if (!isSetPerm) {
                alert("没有库存盘点的新增权限，无法快捷解锁！");
                return;
            }
            new SaleAndStorageBusiness(this).updateWarehouseLockState(warehouseId, warehouseName, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查销售人员的仓库使用权限
     */
    private void checkWarehousePerm(String operateUserId) throws JSONException {
        // Product type 2 does not check warehouse rights.
        if (BusiUtil.getProductType() == 2) return;
        // Without a handler the client's bound salesman is checked instead.
        if (clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(operateUserId)) {
            operateUserId = clientBusiUserUtil.getClientBusiUserId();
        }
        // Nothing is checked without a user or a client name.
        boolean canHttpCheck = !StringUtil.isStringEmpty(operateUserId) && !StringUtil.isStringEmpty(clientSpinner.getText());
        if (!canHttpCheck) {
            return;
        }
        // Guide (non-employee) handlers skip the check.
        if (!isEmployee) return;
        // Multi-warehouse sends every distinct warehouse of the lines; with no lines nothing is
        // sent. The reply is handled by applySalesmanPerm.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            //都统一从数据中获取仓库信息
            Set<String> warehouseIdSet = new HashSet<String>();
            if (listData.size() > 0) {
                for (Map<String, Object> map : listData) {
                    String warehouseIdStr = map.get("WarehouseId").toString();
                    if (StringUtil.isStringNotEmpty(warehouseIdStr))
                        warehouseIdSet.add(warehouseIdStr);//去重
                }
            } else {
                return;//产品为0的情况直接不检测。
            }

            Iterator it = warehouseIdSet.iterator();
            JSONArray warehouseIdStr = new JSONArray();
            while (it.hasNext()) {
                warehouseIdStr.put(new JSONObject().put("WarehouseId", it.next()));
            }
            if (warehouseIdStr.length() > 0) {
                if (StringUtil.isStringNotEmpty(operateUserId)) {
                    new SaleOrderBusiness(this).isUserHasWarehousePerm(operateUserId, warehouseIdStr);
                }
            }
        } else {
            // Single warehouse: the check uses the salesmanId field and the chosen warehouse.
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                new SaleOrderBusiness(this).isUserHasWarehousePerm(salesmanId, warehouseId);//未开启多仓库
            }
        }
    }

    /**
     * Branch dialog callback; it re-enables client entry. A changed branch reloads warehouses,
     * customers (system-branch users of product type 1), the client source and branch defaults.
     */
    public void setBranch(String key, String value) {
        // The previous value is read before the drop-down is overwritten, to detect a change.
        String reloadBranchId = branchDropDown.getSelectValue();
        branchId = key;
        branchDropDown.setText(branchId, value);
        branchName = value;
        clientNameView.setFocusable(true);
        clientNameView.setFocusableInTouchMode(true);
        clientNameView.setClickable(true);

        if (!reloadBranchId.equals(branchId)) {//切换了门店

            try {
                String ownerId = UserLoginInfo.getInstances().getUserId();
                saleStorageBusiness.queryWareHouseDropDownList("1", branchId, 1, Integer.MAX_VALUE, ownerId);// 选择门店后，加载对应的仓库信息
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()) {
                try {
                    saleStorageBusiness.queryCustomerList(branchId, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The client spinner then searches contacts of the new branch.
            clientSpinner.setBranchId(branchId);//根据门店请求客户列表
            clientSpinner.setIsSelectContact(true);
            // 门店选择完后，重新加载门店对应的默认设置
            try {
                // The defaults reply may set warehouse, client and account for the new branch.
                saleStorageBusiness.querySystemAllDefault(branchId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The serial product being added. The request-21 result writes its SNList here, and it is set
     * back to null after each add.
     */
    private JSONObject currentProduct;

    /**
     * Adds each scanned serial product with a count equal to its serial count. The price is
     * SalePrice for retail or PFPrice for wholesale, and a SpecialPrice overrides both with price
     * type "7". Example: 3 serials at wholesale price 25 add a line of count 3 and amount 75.
     */
    private void addSerialProducts(JSONArray snProductList) throws JSONException {
        for (int index = 0, len = snProductList.length(); index < len; index++) {
            currentProduct = snProductList.getJSONObject(index);
            int count = currentProduct.getJSONArray("SNList").length();
            String salePriceTxt = "0";
            if (currentProduct.has(isRetail ? "SalePrice" : "PFPrice")) {
                salePriceTxt = currentProduct.getString(isRetail ? "SalePrice" : "PFPrice");
            }
            String specialPriceTxt = BusiUtil.getValue(currentProduct, "SpecialPrice");

            double salePriceNum = 0;
            String priceFlag = "";

            if (StringUtil.isStringNotEmpty(specialPriceTxt)) {
                priceFlag = "7";
                salePriceTxt = specialPriceTxt;
            }

            salePriceNum = StringUtil.strToDouble(salePriceTxt);
            // addOrUpdateProduct merges into an existing identical line or appends one, then the
            // view is refreshed for each product.
            addOrUpdateProduct(currentProduct, count, salePriceTxt, salePriceNum, priceFlag);
            refreshProductView();
            currentProduct = null;
        }
    }


    /**
     * Fills today's date and time, requests the bill number and loads the client list. The replies
     * go to initSaleNo and initClient through handle.
     */
    public void initField() {
        try {
            ((DropDownView) this.findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView) this.findViewById(R.id.saleDate)).setShowHMS(true);
            ((TextView) this.findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());

            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();

            saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_Sale, contactId, sobId);

            String branchId = "";
            // Product type 1 limits the client list to the user's branch; others pass an empty
            // branch.
            if (1 == BusiUtil.getProductType()) {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }
            saleStorageBusiness.queryCustomerList(branchId, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server bill number in both the summary text and the editable field.
     */
    public void initSaleNo(BusinessData data) throws JSONException {
        String inBillNo = data.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView) this.findViewById(R.id.billNo_txt)).setText(inBillNo);
        ((FormEditText) this.findViewById(R.id.BillNo)).setText(inBillNo);

    }

    /**
     * Hands the client list to the spinner for auto-complete and name-to-id lookup.
     */
    public void initClient(BusinessData data) throws JSONException {
        JSONArray ja = data.getData().getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(ja);
    }

    /**
     * Closes without saving: the scan dialog is dismissed and the shared lines cleared.
     */
    public void goBack() {
        if (scanDialog != null) {
            scanDialog.dismiss();
        }
        listData.clear();
        finish();
        timer.cancel();
    }

    /**
     * Leaves the screen after a save or payment and asks list screens to reload once. Success
     * without the close preference opens the finished page. Success with it loads print settings,
     * whose reply decides printing or closing. Failure opens the sale detail with payment allowed.
     */
    public void backReload(boolean isSuccess) {
        listData.clear();
        BaseListActivity.isRunReloadOnce = true;
        // 未设置关闭开单完成页且支付成功时，进入完成页
        if (!BusiUtil.getSharedPreferencesValue(SaleAddActivity.this,
                UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleActivity", false) && isSuccess) {

            Intent intent = new Intent();
            intent.setClass(this, CommonFinishedActivity.class);
            intent.putExtra("SaleId", saleId);
            intent.putExtra("BusiType", 1);// 1 代表销售
            intent.putExtra("SaleNo", ((FormEditText) SaleAddActivity.this.findViewById(R.id.BillNo)).getText());
            intent.putExtra("OrderId", orderId);
            startActivity(intent);
            this.finish();
            timer.cancel();
        } else {
            // The reply is handled by handlePrintSetting.
            if (isSuccess) {
                try {
                    saleStorageBusiness.getSettingByUserIdAndType("1");//查询开单结束之后的设置项
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (scanDialog != null) {
                    scanDialog.dismiss();
                }
                // A failed payment leaves a saved sale that can still be paid from its detail
                // screen.
                Intent intent = new Intent();
                intent.setAction(WiseActions.SaleDetail_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("CanPay", true);
                startActivity(intent);
                this.finish();
                timer.cancel();
            }
        }
    }

    /**
     * Lines as a JSONArray for the multi-warehouse stock query. A package line is replaced by its
     * detail rows, each given the package's warehouse, so stock is checked per component.
     */
    private JSONArray buildProductJsonArray() {
        JSONArray productArray = new JSONArray();
        for (Map<String, Object> product : SaleAddActivity.listData) {
            if (product.containsKey("PTId") && product.containsKey("PackageDetail")) {// 组合产品，拆分项转换为普通产品
                try {
                    JSONArray detailArray = new JSONArray(product.get("PackageDetail").toString());
                    for (int i = 0; i < detailArray.length(); i++) {
                        JSONObject detailProduct = detailArray.getJSONObject(i);
                        detailProduct.put("WarehouseId", BusiUtil.getValueFromMap(product, "WarehouseId"));// 组合产品拆分项的仓库设置为原组合产品的仓库
                        productArray.put(detailProduct);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Plain lines are copied field by field into a JSON object.
            productArray.put(new JSONObject(product));
        }

        return productArray;
    }


    private String printIp;
    private String printDeviceName;    
    String textValue;
    private String customerId;
    private boolean statusFlag;
	/**
	 * Reads the user's print preferences after a save. NowPrint "1" with print rights launches
	 * printing, with request 90 so the result closes the screen; otherwise the screen closes at
	 * once.
	 */
	private void handlePrintSetting(BusinessData busiData) throws JSONException{
    	String nowPrint = "0"; 
    	String widthType = "";
    	String topTitle = "";
    	String bottomTitle = "";
    	String enlargeFont = "0";

    	//加载打印首选项设置
		if (busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData")){
    		JSONObject settingData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONObject("SettingData");
			nowPrint = settingData.getString("NowPrint");
			widthType = BusiUtil.getValue(settingData, "WidthType");
			// Titles store line breaks as "%&&*" and are converted back here.
			topTitle = BusiUtil.getValue(settingData, "TopTitle").replace("%&&*", "\n");
			bottomTitle = BusiUtil.getValue(settingData, "BottomTitle").replace("%&&*", "\n");
			enlargeFont = BusiUtil.getValue(settingData, "IsEnlargeFont");
		}
		
		if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_PRINT)){
			Intent intent = null; 
			// Quick print goes to the saved network printer when an IP is known, or else to
			// Bluetooth selection.
			if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
            	if(StringUtil.isStringNotEmpty(printIp)){
                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", printDeviceName);
            	}
            	else
            	{
            		intent = new Intent(WiseActions.Bluetooth_Action);
            	}
			}
			else{
                // Width type "4" uses the other preview and passes header and footer.
                if(widthType.equals("4")){
                	intent = new Intent(baseContext,PrintPreviewAFActivity.class); 
                	intent.putExtra("header", topTitle); 
                	intent.putExtra("footer", bottomTitle); 
                }else {
                	intent = new Intent(baseContext,PrintPreviewActivity.class);
                }
                intent.putExtra("PrintIP", printIp);
                intent.putExtra("DeviceName", printDeviceName);
			}
			intent.putExtra("classType", "SaleDetailActivity");
			intent.putExtra("BusiId",saleId);
			intent.putExtra("Type", "1");
			intent.putExtra("FontSizeEnlarge", enlargeFont);
            intent.putExtra("IsMultiWarehouse", "0");
            
            // After the overdue reply, the total receivable = previous + (payable - received -
            // deduction). Example: 50 + (100 - 60 - 10) = 80.
            if(isEditMode){

            	double totalRate = StringUtil.strToDouble(discountEdit.getText());
            	
            	double deductDeposit = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
    			double actualPay = StringUtil.strToDouble(actualPayEdit.getText());
    			double oldReceiveAmt = StringUtil.strToDouble(branchName);
    			
    			double userReceiveAmt = oldReceiveAmt + (totalRate - actualPay - deductDeposit);
    			
            	intent.putExtra(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, userReceiveAmt+"");
            	
            }
            
			intent.putExtra("AccountType", accountType);
			startActivityForResult(intent, 90);
    	}
    	else{
    		// Printing not requested or not allowed: the screen closes and the timer stops.
    		finish();  
    		timer.cancel();
    	}
    }
	/**
	 * Validates the form in a fixed order and then goes on to the save. Any failed check shows a
	 * message and returns without saving. Exceptions are printed and swallowed, so the user gets
	 * no message for them.
	 */
	public void saveService() {
		// Marks the flow as a save, so the SOB state reply submits instead of reinitializing.
		isSaving = true;
		try {
			String actualPay = actualPayEdit.getText();
            String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();;
            // Selected account id, checked below as a required field.
            String payId = accountDropDown.getSelectValue();
            String saleDate =((DropDownView)findViewById(R.id.saleDate)).getText();
            //业务单位
            if(StringUtil.isStringEmpty(clientSpinner.getText()) && !isSaleSubmitting)
            {
            	AndroidUtil.showToastMessage(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
            	return;
            }
            // While a submission is running, the empty checks are skipped so a repeated tap
            // reaches the duplicate guard.
            if(listData.size() == 0 && !isSaleSubmitting)
            {
            	alert("请选择商品");
            	return;
            }
            JSONArray array = new JSONArray(); 
            // The bill number is required only offline.
            if(!BusiUtil.isOnlinePattern()){
                array.put(new JSONObject()
                .put(Validator.Param_Tip, "单号")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, billNo)
                .put(Validator.Param_FieldType, 4));
            }
            
            // Outside product type 2 a warehouse is required: a single selection, or one per line
            // with multi-warehouse on.
            if(2 != BusiUtil.getProductType()){
                if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                    array.put(new JSONObject()
                    .put(Validator.Param_Tip, "出库仓库")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, warehouseId)
                    .put(Validator.Param_FieldType, 2)
                    );
                }
                else//开通多仓库
                {
                	// Order conversion gives a toast and a new sale gives an alert; both stop the
                	// save.
                	if(StringUtil.isStringNotEmpty(orderId))//订单转销售
                	{
                		boolean flag = hasUnassignedWarehouse();//判断是否选择了仓库
                		if(flag)
                		{
                			AndroidUtil.showToastMessage(this, "请选择出库仓库", Toast.LENGTH_LONG);
                			return;
                		}
                	}
                	else
                	{
                		boolean flag = hasUnassignedWarehouse();
                		if(flag)
                		{
                			alert("请给所有商品指定仓库。");
                			return;
                		}
                	}
                }
            }
            
            // The Validator entries are checked in insertion order and the first failure is shown.
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "客户")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, clientSpinner.getText())
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "其他费用")
            .put(Validator.Param_MustInput, false)
            .put(Validator.Param_Value, otherAmtEdit.getText())
            .put(Validator.Param_Type, 10)
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "业务时间")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, saleDate)
            .put(Validator.Param_FieldType, 2)
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "结算账户")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, payId)
            .put(Validator.Param_FieldType, 2)
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "经手人")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, salesmanDropDown.getSelectValue())
            .put(Validator.Param_FieldType, 2));
            
            // Actual pay is checked here directly, before the Validator runs.
            if(StringUtil.isStringNotEmpty(actualPay))
            {
                double actualPayDbl = StringUtil.strToDouble(actualPay);
                if(actualPayDbl < 0)
                {
                	AndroidUtil.showToast("实收金额不能小于0");
                	return;
                }
            }

            String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();;

            // The discount field is validated as a rate or as a money amount, following the
            // current mode.
            if(isDiscountByRate){
                array.put(new JSONObject()
                .put(Validator.Param_Tip, "折扣率")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, discountRate)
                .put(Validator.Param_Type, 15));
            }else{
                array.put(new JSONObject()
                .put(Validator.Param_Tip, "折扣额")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, discountRate)
                .put(Validator.Param_Type, 4));
            }

            JSONObject jsonobj = Validator.validatorData(array);
            if(!jsonobj.getBoolean(Validator.Param_CanExecute)){
            	alert(jsonobj.getString(Validator.Param_ErrorMsg));
            	return;
            }
            
            // With serial numbers required, each serial-managed line needs exactly as many serials
            // as its count.
            if(!isSnCountValid()){
    			alert(getString(R.string.sn_count_tip));  
            	return;
            }
            
            // Payable after discount, other amount and odd rounding.
            double shouldPayAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText().toString());
           
            // An order deposit cannot exceed the deposit left nor the payable amount.
            if(StringUtil.isStringNotEmpty(orderId) && customerDeposit > 0 && isDeductDepositEnabled){
            	double deductDeposit = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
            	if(customerDeposit < deductDeposit){
            		alert(getString(R.string.deduction_deposit_larger));  
            		return;
            	}
            	
            	if(deductDeposit > shouldPayAmt){
            		alert(getString(R.string.deduction_deposit_larger_tip1));  
            		return;
            	}
            }
            
			// With mode 0, stock is checked before saving. Multi-warehouse asks the server and
			// continues in handleStockCheckResult; otherwise checkProductStock checks locally.
			if(currentMode == 0){
				if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                	saleStorageBusiness.queryProductListStock(buildProductJsonArray());
                	return;
                }else{
                    if(!checkProductStock()) //有商品库存不足
                    {
                    	return;
                    }
                }
    		}
			
        	// Zero-amount lines need confirmation unless the user switched the tip off.
        	if(hasZeroSalePrice() && isZeroTipShown()){
        		
        		dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", 
        				"下次不再提醒","取消","确定",false,
                        view -> dismissZeroTipDialog(view),
                        view -> onZeroTipConfirm(actualPay, shouldPayAmt, view),
                        view -> toggleZeroTipPreference(view));
        		dialog.show();
        		if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
        			VdsAgent.showDialog(dialog);
        		}
        		// The dialog buttons continue the flow.
        		return; 
        	}
            
            // When actual pay exceeds the amount payable, the save goes on only after the user
            // confirms.
            if(StringUtil.strToDouble(actualPay) > shouldPayAmt){
                confirm(getString(R.string.actual_amt_larger), (di, which) -> onOverpayConfirm(di, which));
            }else{
                checkAccountPeriodAndPay();
            }

			
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Cancel of the zero-price tip; the save stops.
	 */
	private void dismissZeroTipDialog(View view) {
		dialog.dismiss();
	}

	/**
	 * Confirming continues the same checks as saveService: overpay confirmation, then account
	 * period and payment.
	 */
	private void onZeroTipConfirm(String actualPay, double shouldPayAmt, View view) {
		if(StringUtil.strToDouble(actualPay) > shouldPayAmt){
			confirm(getString(R.string.actual_amt_larger), (di, which) -> onZeroTipOverpayConfirm(di, which));
		}else{
			checkAccountPeriodAndPay();
		}
	}

	private void onZeroTipOverpayConfirm(DialogInterface di, int which) {
		checkAccountPeriodAndPay();
	}

	/**
	 * Each tap flips the stored preference, so the checkbox state and the preference stay in step.
	 */
	private void toggleZeroTipPreference(View view) {
		BusiUtil.setSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", !isZeroTipShown());
	}

	/**
	 * The user accepted actual pay above the payable amount.
	 */
	private void onOverpayConfirm(DialogInterface di, int which) {
		checkAccountPeriodAndPay();
	}
	
	/**
	 * Returns true if any product line has no "WarehouseId" key or an empty value. With
	 * multi-warehouse off, it returns false at once.
	 */
	private boolean hasUnassignedWarehouse() {
		if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
			return false;
		}
		boolean flag = false;
		Iterator<Map<String,Object>> iterator = listData.iterator (); 
		while (iterator.hasNext ()) 
		{ 
			Map<String, Object> temp = iterator.next();
			if(!temp.containsKey("WarehouseId") || 
					StringUtil.isStringEmpty(temp.get("WarehouseId").toString()))
			{
				flag = true;
			}
			
		} 
		
		return flag;
	}
	
	/**
	 * True when any line's SaleAmt parses to 0, empty text included.
	 */
	private boolean hasZeroSalePrice() {
		Iterator<Map<String,Object>> iterator = listData.iterator (); 
		while (iterator.hasNext ()) 
		{ 
			if(StringUtil.strToDouble(iterator.next().get("SaleAmt").toString()) == 0)
				return true;
		} 
		
		return false;
	}
	
	/**
	 * Per-user preference, key built from the lower-cased user id; the tip shows by default.
	 */
	private boolean isZeroTipShown(){	
		return BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", true);
	}
	/**
	 * Local stock check for a single warehouse. It sums base-unit quantities per lower-cased
	 * product id over plain lines and package components, compares each sum with CurStoreCount,
	 * and lists short items in an alert. Returns false when anything is short. An exception is
	 * printed and treated as enough stock.
	 */
	private boolean checkProductStock(){
    	try {
            // Rebuilt on each call so earlier checks do not add up.
            aggregatedProducts = new JSONArray();
            int size = listData.size();
            for(int i=0; i<size;i++){
                Map<String,Object> salesProduct = listData.get(i);
                String productId;
                String unitRatio;
                String productName;
                Double saleCount = StringUtil.strToDouble(salesProduct.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                // Plain line: base quantity = SaleCount × UnitRatio, e.g. 2 boxes of 12 count 24.
                if(!salesProduct.containsKey("PackageDetail")){
                    productId = salesProduct.get(SaleModifyDataAdapter.PARAM_ProductId).toString().toLowerCase();
                    unitRatio = BusiUtil.getValueFromMap(salesProduct, "UnitRatio").toString();
                    productName = salesProduct.get("ProductName").toString();
                    Double currentSockCount = StringUtil.strToDouble(salesProduct.get("CurStoreCount").toString());
                    Double saleCountTemp = StringUtil.strToDouble(unitRatio) * saleCount;
                    int aggregatedProductSize = aggregatedProducts.length();
                    boolean exist = false;
                    // Lines with the same product are added together; the stock figure of the
                    // first line is kept.
                    for(int j=0; j<aggregatedProductSize;j++){
                        JSONObject aggregatedProduct = aggregatedProducts.getJSONObject(j); 
                        if(!aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase().equals(productId)) continue;
                        Double temp = StringUtil.strToDouble(aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_SaleCount));
                        aggregatedProducts.getJSONObject(j).put(SaleModifyDataAdapter.PARAM_SaleCount, temp + saleCountTemp);
                        exist = true;
                        break;
                    }
                    if(!exist){
                        JSONObject aggregatedProduct = new JSONObject();
                        aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductName, productName);
                        aggregatedProduct.put(SaleModifyDataAdapter.PARAM_SaleCount, saleCountTemp);
                        aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductId, productId);
                        aggregatedProduct.put("CurStoreCount", currentSockCount);
                        aggregatedProducts.put(aggregatedProduct);
                    }
                }else{
                    // Package line: each component counts SaleCount × PTCount × its unit ratio.
                    // Example: 3 sets holding 2 pieces of ratio 1 count 6 of that product.
                    JSONArray packageDetail = new JSONArray(salesProduct.get("PackageDetail").toString());
                    int detailSize = packageDetail.length();
                    for(int k=0; k<detailSize; k++){
                        JSONObject productDetail = packageDetail.getJSONObject(k);
                        productId = productDetail.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
                        String productUnitId = productDetail.getString(SaleModifyDataAdapter.PARAM_ProductUnit).toLowerCase();
                        String ptCount = productDetail.getString("PTCount");
                        unitRatio = "1";
                        // The component's unit ratio comes from its UnitList row matching
                        // ProductUnit, case-insensitive, or 1 when none matches.
                        int unitListSize = productDetail.getJSONArray("UnitList").length();
                        for(int n=0; n<unitListSize; n++){
                            JSONObject unit = productDetail.getJSONArray("UnitList").getJSONObject(n); 
                            if(productUnitId.equals(unit.getString(UnitListAdapter.PARAM_UnitId).toLowerCase())){
                                unitRatio = unit.getString("UnitRatio"); 
                                break;
                            }
                        }
                        productName = productDetail.getString("ProductName");
                        Double currentSockCount = StringUtil.strToDouble(productDetail.getString("CurStoreCount"));
                        Double saleCountTemp = StringUtil.strToDouble(unitRatio) * saleCount * StringUtil.strToDouble(ptCount);
                        int aggregatedProductSize = aggregatedProducts.length();
                        boolean exist = false;
                        for(int j=0; j<aggregatedProductSize;j++){
                            JSONObject aggregatedProduct = aggregatedProducts.getJSONObject(j); 
                            if(!aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase().equals(productId)) continue;
                            Double temp = StringUtil.strToDouble(aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_SaleCount));
                            aggregatedProducts.getJSONObject(j).put(SaleModifyDataAdapter.PARAM_SaleCount, temp + saleCountTemp);
                            exist = true;
                            break;
                        }
                        if(!exist){
                            JSONObject aggregatedProduct = new JSONObject();
                            aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductName, productName);
                            aggregatedProduct.put(SaleModifyDataAdapter.PARAM_SaleCount, saleCountTemp);
                            aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductId, productId);
                            aggregatedProduct.put("CurStoreCount", currentSockCount);
                            aggregatedProducts.put(aggregatedProduct);
                        }
                    }
                }
            }
            // Product ids whose total sale quantity exceeds stock. Example: 24 from a plain line
            // plus 6 from packages against 28 in stock is short.
            Set<String> idSet = new HashSet<String>();
            int size2 = aggregatedProducts.length();
            for(int m=0; m<size2;m++){
                JSONObject productItem = aggregatedProducts.getJSONObject(m);
                Double currentSockCount = StringUtil.strToDouble(productItem.getString("CurStoreCount"));
                Double saleCount = StringUtil.strToDouble(productItem.getString(SaleModifyDataAdapter.PARAM_SaleCount)); 
                if(saleCount > currentSockCount){
                    idSet.add(productItem.getString("ProductId"));
                }
            }
            if(idSet.size() != 0){
			    List<String> productList = new ArrayList<String>();
			    List<String> pTList = new ArrayList<String>();
			    String productName = "";
			    String pTName = "";
                //商品列表
                Iterator<Map<String,Object>> iterator = listData.iterator (); 
                // Short products are reported by line name; packages are listed when any of their
                // components is short.
                while (iterator.hasNext ()) 
                { 
                    Map<String, Object> temp = iterator.next();
                    String name = temp.get("ProductName").toString();
                    if(temp.containsKey("PackageDetail")){
                        boolean exist = false;
                        JSONArray packageDetail = new JSONArray(temp.get("PackageDetail").toString());
                        for(int n=0; n<packageDetail.length(); n++){
                            JSONObject productDetail = packageDetail.getJSONObject(n);
                            String productId = productDetail.getString("ProductId").toLowerCase();
                            if(idSet.contains(productId)){
                                exist = true;
                                break;
                            }
                        }
						if(exist) pTList.add(name);
                    }else{
                        String productId = temp.get("ProductId").toString().toLowerCase();
                        if(idSet.contains(productId)){
                        	productList.add(name);
                        }
                    }
                } 
                for(String tmp: productList)
                {
                    if(StringUtil.isStringEmpty(productName)){
                    	productName = tmp;
                    }else{
                    	productName += "," + tmp;
                    }
                }
                for(String tmp: pTList)
                {
                    if(StringUtil.isStringEmpty(pTName)){
                    	pTName = tmp;
                    }else{
                    	pTName += "," + tmp;
                    }
                }
                // The message names packages and plain products separately and lists both when
                // both are short.
                if(StringUtil.isStringNotEmpty(productName) && StringUtil.isStringNotEmpty(pTName)){
                	alert("新增销售失败，{" + pTName + "}" + "中部分商品库存不足，{" + productName+ "}" + "库存不足；");
                }else if(StringUtil.isStringNotEmpty(productName)){
                	alert("新增销售失败,{" + productName+ "}" + "库存不足");
                }else if(StringUtil.isStringNotEmpty(pTName)){
                	alert("新增销售失败,{" + pTName+ "}" + "中部分商品库存不足");
                }
                return false;
            }else{
                return true;
            }
            
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		// Reached only after an exception; the save is not blocked.
		return true;
	}
	
    /**
     * Continues saveService for multi-warehouse stock. It compares base-unit sale quantities with
     * server stock per ProductId+WarehouseId and alerts on any shortage, colouring the product
     * label red. Otherwise it runs the same zero-price, overpay and account-period steps as
     * saveService.
     */
    private void handleStockCheckResult(BusinessData busiData) throws JSONException {    	
   		JSONArray array =  busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
        // Server stock plus the quantities of this order's own lines, as recorded in
        // pendingStockMap.
        Map<String, Double> storeCountMap = buildStoreCountMap(array);
        Map<String, Double> saleCountMap = buildSaleQuantityMap();
        // True where the sale quantity exceeds the stock for that key.
        Map<String, Boolean> overStockMap = compareStoreCounts(saleCountMap, storeCountMap);
        boolean hasOverStock = false;
        boolean pTOverStock = false;
        for (Map<String, Object> map : listData) {
            // A package is short when any component is short; the loop stops at the first one.
            if(map.containsKey("PTId") && map.containsKey("PackageDetail")){
                JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
                map.put("IsOverStock", false);
                for(int n=0; n<packageDetail.length(); n++){
                    JSONObject detail = packageDetail.getJSONObject(n);
                    // Keys join product id and warehouse id directly, the same way the maps were
                    // built.
                    String detailKey = detail.getString("ProductId") + map.get("WarehouseId").toString();
                    boolean isOverStock = overStockMap.get(detailKey);
                    if( isOverStock){
                        pTOverStock = true;
                        break;
                   }
                }
            }else{
                String skLey = map.get("ProductId").toString() + map.get("WarehouseId").toString();
                if(overStockMap.get(skLey)){
                    hasOverStock = true;
                }
            }
        }
    	// Both flags stop the save at this point.
    	if(hasOverStock || pTOverStock){
            alert("已选商品标红，商品库存不足，无法继续结算"); 
    		((TextView)findViewById(R.id.product_txt)).setTextColor(getResources().getColor(R.color.red));
    	} else {
    		String actualPay = actualPayEdit.getText();
            
            double shouldPayAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText().toString());
            
        	// This part follows saveService after stock has passed.
        	if(hasZeroSalePrice() && isZeroTipShown()){
        		
        		dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", 
        				"下次不再提醒","取消","确定",false,
                        view -> dismissStockZeroTipDialog(view),
                        view -> onStockZeroTipConfirm(actualPay, shouldPayAmt, view),
                        view -> saveZeroTipPreference(view));
        		dialog.show();
        		if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
        			VdsAgent.showDialog(dialog);
        		}
        		return;  
        	}
            
            if(StringUtil.strToDouble(actualPay) > shouldPayAmt){
                confirm(getString(R.string.actual_amt_larger), (di, which) -> proceedPaymentCheck(di, which));
            }else{
                checkAccountPeriodAndPay();
            }
    	} 
    }


    
    
	
	/**
	 * Client debt read as a number in checkAccountPeriodAndPay.
	 */
	String clientDebtAmt;
	JSONObject saleJson;
	private FormEditText shouldAmtEdit;
	
	
	


	private void dismissCreditDialog(View v) {this.dialog.dismiss();}

	/**
	 * Asks for confirmation when actual pay t exceeds the payable amount f, otherwise continues to
	 * the account-period step.
	 */
	private void checkActualAmount(String t,double f,View v)
	{
		if(StringUtil.strToDouble(t) > f){
			confirm(getString(R.string.actual_amt_larger), (dialogInterface, i) -> onActualAmtConfirmed(dialogInterface, i));
		}else
		{
			checkAccountPeriodAndPay();
		}
	}

	private void onActualAmtConfirmed(DialogInterface dialogInterface, int i) {
		checkAccountPeriodAndPay();
	}

	/**
	 * Flips the stored zero-price tip preference on each tap.
	 */
	private void saveZeroTipPreference(View v) {BusiUtil.setSharedPreferencesValue(this,UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip",!isZeroTipShown());}

	private void onProceedConfirmed(DialogInterface dialogInterface, int i) {
		checkAccountPeriodAndPay();
	}

	/**
	 * For each key of the second map, stores whether the first map's value is greater.
	 * handleStockCheckResult passes sale quantities first and stock second, so true means the sale
	 * exceeds stock.
	 */
	private Map<String,Boolean> compareStoreCounts(Map<String, Double> currentCounts, Map<String, Double> pendingCounts) {
		Map<String,Boolean> result = new HashMap<>();
		for(String key : pendingCounts.keySet()){
			double c = pendingCounts.get(key);
			result.put(key, currentCounts.get(key) > c);
		}
		return result;
	}

	/**
	 * Maps ProductId+WarehouseId to CurStoreCount, plus the quantity recorded in pendingStockMap
	 * for that key. Example: stock 5 and 3 recorded gives 8.
	 */
	private Map<String,Double> buildStoreCountMap(JSONArray storeCountJson) throws JSONException {
		Map<String, Double> currentCounts = new HashMap<>();
		for(int i = 0; i < storeCountJson.length(); i++){
			JSONObject obj = storeCountJson.getJSONObject(i);
			String storeKey = obj.getString("ProductId")+obj.getString("WarehouseId");
			double count = StringUtil.strToDouble(obj.getString("CurStoreCount"));
			if(pendingStockMap.containsKey(storeKey))
				count += pendingStockMap.get(storeKey);
			currentCounts.put(storeKey, count);
		}
		return currentCounts;
	}

	/**
	 * Records the base-unit quantities held by the loaded order lines, keyed by
	 * ProductId+WarehouseId. It is called once from initOrderFormData. Lines without a warehouse
	 * are skipped.
	 */
	private void accumulatePendingStock() {
		for(Map<String, Object> sd : listData){
			if(sd.containsKey("PTId") && sd.containsKey("PackageDetail")){
				// Package lines use their original order count. Example: 3 sets with a component
				// of PTCount 2 in a unit of ratio 5 record 3 × 10 = 30.
				double saleCount = StringUtil.strToDouble(sd.get("OriginalCount").toString());
				String warehouseId = sd.get("WarehouseId").toString();
				// Lines without a warehouse are not recorded.
				if(StringUtil.isStringEmpty(warehouseId))
					continue;
				JSONArray detailArray = (JSONArray) sd.get("PackageDetail");
				for(int j = 0; j < detailArray.length(); j++){
					try {
						JSONObject detail = detailArray.getJSONObject(j);
						String productId = detail.getString("ProductId");
						double count =  detail.getDouble("PTCount");
						String productUnit = BusiUtil.getValue(detail,"ProductUnit");
						JSONArray productList = detail.getJSONArray("UnitList");
						count = convertToBaseUnit(productUnit, count, productList);
						String storeKey = productId + warehouseId;
						// Quantities for the same key are added together.
						if(pendingStockMap.containsKey(storeKey)){
							double v = pendingStockMap.get(storeKey);
							pendingStockMap.put(storeKey, StringUtil.add(v, StringUtil.mul(saleCount, count)));
						}else{
							pendingStockMap.put(storeKey,StringUtil.mul(saleCount, count));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else{
				String productId = sd.get("ProductId").toString();
				String warehouseId = sd.get("WarehouseId").toString();
				// Plain lines use the current SaleCount × UnitRatio, e.g. 2 × 6 = 12.
				double saleCount = StringUtil.strToDouble(sd.get("SaleCount").toString());
				if(StringUtil.isStringEmpty(warehouseId))
					continue;
				double ratio = Double.parseDouble(sd.get("UnitRatio").toString());
				saleCount = DoubleUtil.mul(saleCount, ratio);
				String storeKey = productId + warehouseId;
				if(pendingStockMap.containsKey(storeKey)){
					double v = pendingStockMap.get(storeKey);
					pendingStockMap.put(storeKey, StringUtil.add(v, saleCount));
				}else{
					pendingStockMap.put(storeKey,saleCount);
				}
			}
		}
	}
	
	/**
	 * Current sale quantities in base units per ProductId+WarehouseId, summed over plain lines and
	 * package components.
	 */
	private Map<String,Double> buildSaleQuantityMap() throws JSONException {
		Map<String,Double> countData = new HashMap<>();
		for(Map<String, Object> sd : listData){
			String storeKey;
			double saleCount;
			if(sd.containsKey("PTId") && sd.containsKey("PackageDetail")){
				JSONArray detailArray = new JSONArray(sd.get("PackageDetail").toString());
				for(int j = 0; j < detailArray.length(); j++){
					JSONObject jsonData = detailArray.getJSONObject(j);
					storeKey = jsonData.getString("ProductId") + sd.get("WarehouseId").toString();	
					// Component quantity = line SaleCount × PTCount, then converted by its unit
					// ratio. Example: 2 sets × PTCount 3 with ratio 4 gives 24.
					double a = StringUtil.strToDouble(sd.get("SaleCount").toString());
            		double b = StringUtil.strToDouble(jsonData.getString("PTCount"));
            		saleCount = a * b;
            		String productUnit = BusiUtil.getValue(jsonData,"ProductUnit");
            		JSONArray productList = jsonData.getJSONArray("UnitList");
					saleCount = convertToBaseUnit(productUnit, saleCount, productList);
				    if(countData.containsKey(storeKey))
				    	countData.put(storeKey, countData.get(storeKey)+saleCount);
				    else
				    	countData.put(storeKey, saleCount);

				}
			}
			else{
				// Plain line: SaleCount × UnitRatio under the line's own warehouse.
				storeKey = sd.get("ProductId").toString() + sd.get("WarehouseId").toString();
				saleCount = StringUtil.strToDouble(sd.get("SaleCount").toString());
				
				double a = saleCount;
				double b = StringUtil.strToDouble(sd.get("UnitRatio").toString());
				saleCount = StringUtil.mul(a, b);
				
				if(countData.containsKey(storeKey))
					countData.put(storeKey, countData.get(storeKey)+saleCount);
				else
					countData.put(storeKey, saleCount);
			}
		}
		return countData;
	}

	// Converts a count in the given unit to the base unit using the matching UnitRatio
	private double convertToBaseUnit(String productUnit, double count, JSONArray productList) throws JSONException {
		// A missing or empty unit list returns the count unchanged. Unit ids match
		// case-insensitively, an unmatched unit keeps ratio 1, and 4 units of ratio 12 give 48.
		if(productList == null || productList.length() == 0)
			return count;
		double ratio = 1;
		for(int k = 0; k < productList.length(); k++){
			 JSONObject unit = productList.getJSONObject(k);
			 if(BusiUtil.getValue(unit,"UnitId").toLowerCase().equals(productUnit.toLowerCase())){
				 ratio = BusiUtil.getValue(unit,"UnitRatio",1d);
				 break;
			}
		}
		return DoubleUtil.mul(count, ratio);
	}

	/**
	 * Final checks before submission: the credit-limit reminder, then the overdue reminder, then
	 * mobile-payment checks. When none of them stops it, querySOBState is called, and its reply
	 * submits because isSaving is set.
	 */
	private void checkAccountPeriodAndPay(){
		// The "do not remind" choices start unchecked for each attempt.
		hasBillPreference = false;
		hasOverdueFlag = false;
		//判断是否账期，仅用于账期操作
		String actualAmt = actualPayEdit.getText();
		double shouldAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText().toString());
        // Debt after this bill = current debt + payable - actual pay. Example: 500 + 300 - 100 =
        // 700, which exceeds a limit of 600.
        double needDebtAmt = StringUtil.strToDouble(clientDebtAmt) + shouldAmt - StringUtil.strToDouble(actualAmt);
		// Shown only with account periods on, a known limit and period, and no stored suppression
		// for this SOB, client and period.
		if(StringUtil.isStringNotEmpty(creditLimit) && StringUtil.isStringNotEmpty(accountPeriodDate) &&
			    UserLoginInfo.getInstances().getIsOpenAccountPeriod() &&
			    !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate, false)
				&& needDebtAmt > 0 && needDebtAmt > StringUtil.strToDouble(creditLimit))
		{
		    this.dialog = initDialogLocation("友情提醒","客户\""+clientSpinner.getText()+"\"欠款已超出其信用额度，是否继续开单？","当前账期不再提醒","取消","继续开单",false, v->dismissOverdueDialog(v), v->confirmMobilePayAndDismiss(v),v->toggleCheckboxOne(v));
		    Dialog shownDialog = this.dialog;
		    shownDialog.show();
		    if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
		        VdsAgent.showDialog(shownDialog);
		    }
		}else{

			// The overdue reminder has its own suppression key ending in "_HasOverdue".
			if(hasOverdue && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
					&& StringUtil.isStringNotEmpty(accountPeriodDate)
					&& !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate+"_HasOverdue", false)
					)
			{
                this.dialog = initDialogLocation("友情提醒","客户\""+clientSpinner.getText()+"\"往期欠款逾期未还，是否继续开单？？","当前账期不再提醒","取消","继续开单",false, v->dismissPromptDialog(v), v->confirmMobilePayOverdue(v),v->toggleCheckboxTwo(v));
                Dialog shownDialog = this.dialog;
                shownDialog.show();
                if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog(shownDialog);
                }
			}else{
				// Mobile accounts need a connection, a positive amount, and an amount that does
				// not start with "0.00". Each failure clears isSaving.
				if((accountType.equals("1") || accountType.equals("2"))){
					if(!JoyinWiseApplication.isServer_can_connection()){
						alert(getString(R.string.internet_error_mobile_payment));
						isSaving = false;
						return;
					}
					if(StringUtil.strToDouble(actualPayEdit.getText()) <= 0){
						AndroidUtil.showToastMessage(baseContext,getString(R.string.actual_amt_tip), 1);
						this.dialog.dismiss();
						isSaving = false;
						return;
					}
					if(actualPayEdit.getText().startsWith("0.00")){
						 alert(getString(R.string.can_not_use_mobile_pay));
						 isSaving = false;
						 return;
					}
					// A remembered payment type skips the popup.
					if(payPreferences.getBoolean("HasPayRecore", false)){
						querySOBState();
					}else{
						showPaymentPopup();
					}
				}else{
					
                querySOBState();//验证帐套是否锁定，并执行提交操作
				}
					}
		}
	}

	private void dismissOverdueDialog(View v) {this.dialog.dismiss();}

	/**
	 * "Continue" on the credit dialog runs the same mobile-payment checks and then closes the
	 * dialog.
	 */
	private void confirmMobilePayAndDismiss(View v) {
		if((accountType.equals("1") || accountType.equals("2"))){
			if(!JoyinWiseApplication.isServer_can_connection()){
				alert(getString(R.string.internet_error_mobile_payment));
				isSaving = false;
				return;
			}
			if(StringUtil.strToDouble(actualPayEdit.getText()) <= 0){
				AndroidUtil.showToastMessage(baseContext,getString(R.string.actual_amt_tip), 1);
				isSaving = false;
				return;
			}
			if(actualPayEdit.getText().startsWith("0.00")){
				alert(getString(R.string.can_not_use_mobile_pay));
				isSaving = false;
				return;
			}
			if(payPreferences.getBoolean("HasPayRecore", false)){
				querySOBState();
			}else{
				showPaymentPopup();
			}
		}else{
			querySOBState();//验证帐套是否锁定，并执行提交操作
		}
		this.dialog.dismiss();
	}

	/**
	 * Tracks the checkbox; handle stores the suppression only after a successful save.
	 */
	private void toggleCheckboxOne(View v) {this.hasBillPreference = !this.hasBillPreference;}

	private void dismissPromptDialog(View v) {this.dialog.dismiss();}

	/**
	 * "Continue" on the overdue dialog; same steps as the credit one.
	 */
	private void confirmMobilePayOverdue(View v) {
		if((accountType.equals("1") || accountType.equals("2"))){
			if(!JoyinWiseApplication.isServer_can_connection()){
				alert(getString(R.string.internet_error_mobile_payment));
				isSaving = false;
				return;
			}
			if(StringUtil.strToDouble(actualPayEdit.getText()) <= 0){
				AndroidUtil.showToastMessage(baseContext,getString(R.string.actual_amt_tip), 1);
				isSaving = false;
				return;
			}
			if(actualPayEdit.getText().startsWith("0.00")){
				alert(getString(R.string.can_not_use_mobile_pay));
				isSaving = false;
				return;
			}
			if(payPreferences.getBoolean("HasPayRecore", false)){
				querySOBState();
			}else{
				showPaymentPopup();
			}
		}else{
			querySOBState();//验证帐套是否锁定，并执行提交操作
		}
		this.dialog.dismiss();
	}

	/**
	 * Tracks the overdue checkbox.
	 */
	private void toggleCheckboxTwo(View v) {this.hasOverdueFlag = !this.hasOverdueFlag;}

	/**
	 * Reply of the SOB state query. During a save it collects every form value and calls saveSale,
	 * asking first when actual pay is empty and debt remains. Otherwise it starts the screen:
	 * initViews for normal states, an exit for state 2, and an unlock offer or exit for state 3.
	 */
	public void getSOBState(BusinessData businessData) throws JSONException {
		// The state field is read by canChangeStore.
		state = businessData.getData().getInt(BusinessData.PARAM_DATA);
		if(isSaving){
			// canChangeStore(this, true) decides whether the save may go on; when it returns false
			// nothing is submitted.
			if(canChangeStore(this,true)){
				String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
				String clientName = clientSpinner.getText();
				String saleDate = ((DropDownView)findViewById(R.id.saleDate)).getText();
				String dataType = this.dataType;
				// Rate, discount amount and discounted total are derived from the discount field
				// and dataType.
				String rawDiscountRate = computeDiscountRate();
				String discountedPrice = computeDiscountedPrice();
				String discountAmt = computeDiscountDeduction();
				String actualAmt = actualPayEdit.getText();
				String busiDesc = ((TextView)findViewById(R.id.saleRemark)).getText().toString();
				String linkMan = salesmanDropDown.getSelectValue();
				String shouldAmt = ((FormEditText)findViewById(R.id.sale_shouldPayAmt)).getText();
				String fRecGid = accountDropDown.getSelectValue();
				String otherAmt = otherAmtEdit.getText();
				String fraction_amt = ((TextView) findViewById(R.id.fet_fraction_amt)).getText().toString();
				// The tax amount is sent only when sale tax is on.
				String ra = isOpenSaleTaxRate == 1 ? ((FormEditText)findViewById(R.id.rateAmt)).getText() : "0";
				String discountRate = rawDiscountRate.equals("") ? "100" : rawDiscountRate;
				// A deposit deduction is sent only for an order with deposit and the toggle on.
				String deductDepositAmt = StringUtil.isStringNotEmpty(orderId) && this.customerDeposit > 0 && isDeductDepositEnabled
						? ((FormEditText)findViewById(R.id.fet_deductDeposit)).getText() : "";
				//memberCardNo 等于0 传空字符串
				if("0".equals(memberCardNo)){
					// A card number of "0" is sent as an empty string.
					memberCardNo = "";
				}
				
				// 1 marks a sale made from a copy or an order.
				int saleMode = 0;
        		if(StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(orderId)){
        			saleMode = 1;
				}

        		SharedPreferences sp_url = this.getSharedPreferences(APPConstants.SharedPreferences_URL,0);
				
				final int saleMode2 = saleMode;
				//是否暂存本地判断
	        	if(!StringUtil.isStringNotEmpty(sendDate) && !StringUtil.isStringNotEmpty(clientLink) && !StringUtil.isStringNotEmpty(clientTel) &&
	        		!StringUtil.isStringNotEmpty(receAddress))
	        	{
	        		// Records whether any delivery field was filled, so the next new sale for this
	        		// contact opens with the delivery section shown or hidden.
	        		sp_url.edit().putBoolean("IsOpenSendKey"+UserLoginInfo.getInstances().getContactId(), false).commit();
	        	}else{
	        		sp_url.edit().putBoolean("IsOpenSendKey"+UserLoginInfo.getInstances().getContactId(), true).commit();
	        	}
				
				// The delivery date is re-read from the view, because the summary can differ from
				// the stored field.
				sendDate = ((TextView)findViewById(R.id.send_date)).getText().toString();
				//没有勾选是否填写客户配送信息，其值设为""
				if(!hasSendInfo){
					// Delivery data is dropped when the section is off.
					sendDate  = "";
					clientLink = "";
					clientTel = "";
					receAddress = "";
				}

				// Empty actual pay with a positive debt asks first; confirming submits through
				// submitSaleRecord.
				if(StringUtil.isStringEmpty(actualPayEdit.getText()) && StringUtil.strToDouble(StringUtil.filterYJF(((TextView)findViewById(R.id.debt_this_time)).getText().toString()))>0){
					confirm("未填写实收金额，本单产生欠款，是否确认保存？","确认","取消",(dialogInterface, i) -> submitSaleRecord(discountedPrice, ra, billNo, clientName, saleDate, dataType, discountRate, discountAmt, actualAmt, busiDesc, linkMan, otherAmt, fRecGid, shouldAmt, saleMode2, deductDepositAmt, fraction_amt, dialogInterface, i) ,(dialogInterface, i) -> onEmptyDialogClick(dialogInterface, i));
				}else {
					// isSaleSubmitting prevents a second saveSale until the reply clears it.
					if(!isSaleSubmitting){
						isSaleSubmitting = true;
						// Also rewrites line prices when line discounts are on; see
						// calcTotalAmount.
						double pendingPayment = calcTotalAmount(discountedPrice);
						try {
							saleStorageBusiness.saveSale(orderId,ra,branchId,isOpenSaleTaxRate+"",billNo, clientName, warehouseId, IsOpenIO+"", saleDate, dataType, discountRate, discountAmt, actualAmt, busiDesc, linkMan,isRetail,isDiscountByRate,discountedPrice,otherAmt,fRecGid,shouldAmt,listData,sendDate,memberCardNo,clientLink,clientTel,receAddress,saleMode,accountType,deductDepositAmt,(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())?"1":"0",fraction_amt,busiFilePath, busiFileName,pendingPayment);
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// A repeated tap while saving only shows a toast.
						AndroidUtil.showToastMessage(this,getResources().getString(R.string.same_submit_tip),1);
					}
				}
			}
			// The save path never falls through to the initialization below.
			return;
		}
		// State 0 initializes only when canChangeStore() is false.
		if(state == 0) {
			if(!canChangeStore()){
				initViews();
			}
		} else if(state == 2) {
			// State 2 blocks editing; confirming closes the screen.
			alert(getString(R.string.sob_can_not_edit),(dialog, which) -> exitOnEditBlocked(dialog,which));
		} else if(3 == state) {
			// State 3 offers inventory counting to users with the inventory right; others can only
			// leave.
			if(BusiUtil.getInventoryPerm()){
				confirm(getString(R.string.sob_lock_tip_unlock), "去解锁", "取消",(dialog, which) -> openInventoryCountsAndExit(dialog,which),(dialog, which) -> exitSale(dialog,which));
			}else{ 
				alert(getString(R.string.sob_lock_tip),(dialog, which) -> exitSaleAfterLock(dialog,which));
			}
		}
		else
			initViews();
	}

	/**
	 * Confirmed save with debt: same call as the direct path, with the same duplicate guard.
	 */
	private void submitSaleRecord(String discountedPrice, String ra, String billNo, String clientName, String saleDate, String dataType, String discountRate, String discountAmt, String actualAmt, String busiDesc, String linkMan, String otherAmt, String fRecGid, String shouldAmt, int saleMode2, String deductDepositAmt, String fraction_amt, DialogInterface dialog, int which) {
		if (!isSaleSubmitting) {
			isSaleSubmitting = true;
			double pendingPayment = calcTotalAmount(discountedPrice);
			try {
				saleStorageBusiness.saveSale(orderId, ra, branchId, isOpenSaleTaxRate + "", billNo, clientName, warehouseId, IsOpenIO + "", saleDate, dataType, discountRate, discountAmt, actualAmt, busiDesc, linkMan, isRetail, isDiscountByRate, discountedPrice, otherAmt, fRecGid, shouldAmt, listData, sendDate, memberCardNo, clientLink, clientTel, receAddress, saleMode2, accountType, deductDepositAmt, (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) ? "1" : "0", fraction_amt, busiFilePath, busiFileName,pendingPayment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), 1);
		}
	}

	/**
	 * Leaves when the SOB cannot be edited.
	 */
	private void exitOnEditBlocked(DialogInterface dialog, int which) {
		finish();
		this.timer.cancel();
	}

	private void openInventoryCountsAndExit(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryCountsList_Action);
		startActivity(intent);
		finish();
		this.timer.cancel();
	}

	private void exitSale(DialogInterface dialog, int which) {
		finish();
		this.timer.cancel();
	}

	private void exitSaleAfterLock(DialogInterface dialog, int which) {
		finish();
		this.timer.cancel();
	}

	/**
	 * Discount rate in percent for saving. In rate mode it is the field text without "%" ("100"
	 * when empty). In money mode it is (sale - discount) / sale × 100, e.g. 200 and 15 give 92.5.
	 * A zero sale gives "100", and an empty money field gives "", which getSOBState maps to "100".
	 */
	private String computeDiscountRate()
	{
		String discountRate = "";
		String saleAmt = StringUtil.filterYJF(dataType);
		if(isDiscountByRate)		
		{
			discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(discountRate.contains("%"))
				discountRate = discountRate.replace("%", "");
			if(StringUtil.isStringEmpty(discountRate)){
				discountRate = "100";
			}
		}else{
			String discountAmt = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountAmt)){
				double a = StringUtil.strToDouble(saleAmt);
				double b = StringUtil.strToDouble(discountAmt);
				// Guards the division; a zero sale amount counts as no discount.
				if(a!=0)
					discountRate = StringUtil.doubleToString4((a-b)/a*100);
				else
					discountRate = "100";
			}
		}
		return discountRate;
	}

	/**
	 * Amount taken off by the discount. In rate mode it is sale × (1 - rate/100), e.g. 200 at 90
	 * gives 20. In money mode it is the field text. It falls back to "0".
	 */
	private String computeDiscountedPrice()
	{
		String discountRate = "";
		String dataType = this.dataType;
		if(isDiscountByRate)
		{
			String ds = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(ds))
				discountRate = StringUtil.doubleToString4(StringUtil.strToDouble(dataType) * (1 - StringUtil.strToDouble(ds)/100));
		}else
			discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
		if(StringUtil.isStringEmpty(discountRate))
			discountRate = "0";
		return discountRate;
	}

	/**
	 * Sale amount after discount, formatted to money digits. Examples: 200 at 90% gives 180.00,
	 * and 200 minus 15 gives 185.00. getSOBState sends it as the discount amount.
	 */
	private String computeDiscountDeduction()
	{
		String discountedPrice = dataType;
		double dataTypeDouble = StringUtil.strToDouble(discountedPrice);
		if(isDiscountByRate)
		{
			String d = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(d))
				discountedPrice = StringUtil.parseMoneyEdit(dataTypeDouble * (StringUtil.strToDouble(d)/100)+"",BaseActivity.MoneyDecimalDigits);
		}else
			discountedPrice = StringUtil.parseMoneyEdit((dataTypeDouble  - StringUtil.strToDouble(((FormEditText)findViewById(R.id.discountRate)).getText().toString()))+"",BaseActivity.MoneyDecimalDigits);
		
		// With an empty rate field the undiscounted dataType is returned.
		return discountedPrice;
	}




	
	
	/**
	 * Read from the overdue reply when present.
	 */
	private String lastAccountPeriodAmt;

	
	
	// 零售还是批发
	
	private String billNo;
	
	// 客户下拉对象
	// 选择付款方式弹出框


	@Override
	public void handle(Object result, MessageType msgType) {
		// Single entry point for business replies, dispatched by action name. On success each
		// branch updates state or continues a flow. On failure the submit guard is reset for save
		// and settings actions, a failed barcode payment leads to backReload(false), and most
		// other failures show the server message. JSON errors are printed and ignored.
		try {
			if (result instanceof BusinessData) {
				BusinessData bData = (BusinessData) result;
				// The success flag decides the branch for every action.
				boolean isSuccess = bData.getData().getBoolean(BusinessData.RP_IsSuccess);
				if (isSuccess) {			
					// The SOB state drives both the start-up and the save path.
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName())){
						getSOBState(bData);
					}else if("URL_QueryNearSaleTypeByClientId".equals(bData.getActionName())){
						// Without an earlier sale the sale defaults to wholesale; BillType "0"
						// means retail. Prices are then reapplied.
						JSONObject jsonObject = bData.getData();
						if(jsonObject.getJSONObject("Data").getBoolean("HasSale"))
							isRetail = (jsonObject.getJSONObject("Data").getString("BillType").equals("0"));
						else
							isRetail = false;
						applySaleTypeAndPrices();
					}else if(SalePayBusiness.ACT_GetPayEndDate.equals(bData.getActionName())){
						// PayEndState 3 widens the account query; the state is also stored per
						// SOB.
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						payEndDate = jsonObject.getString("PayEndDate");
						payEndState = jsonObject.getInt("PayEndState");
						if(payEndState == 3) {
							isAllAccountQuery = true;
						}
						BusiUtil.setSharedPreferencesValue(this, UserLoginInfo.getInstances().getSobId()+"PayEndDate", payEndState);
					}else if("CustomBusiness.QueryCustomDetail".equals(bData.getActionName())){
						// Default delivery contacts offered by showSendDialog.
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						clientLink2 = BusiUtil.getValue(jsonObject, "ClientLink");
						branchText = BusiUtil.getValue(jsonObject, "ClientTel");
						clientAddress = BusiUtil.getValue(jsonObject, "ClientAddress");
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(bData.getActionName())){
						// After an unlock the row's IsLocked follows isLockChecked and the row is
						// clicked again, so setWarehouse runs for it.
						Map infoMap = (Map) selectDialog.getListData().get(selectDialog.getRecPosition());
						infoMap.put("IsLocked", isLockChecked?"1":"0");
						selectDialog.getListView().performItemClick(null, selectDialog.getRecPosition(), 0L);
					}else if("SystemConfig.SysConfig".equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData();
						// ConfigValue 0 turns on the stock check in saveService, and 1 allows
						// negative inventory.
						this.currentMode = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						UserLoginInfo.getInstances().setIsAllowNegativeInventory(jsonObject.getJSONObject("Data").getInt("ConfigValue") == 1);
					}else if("SystemConfig.SysConfigValue".equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData();
						// 1 turns on low-price warnings.
						this.isCheckSalePrice = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						UserLoginInfo.getInstances().setIsCheckSalePrice(isCheckSalePrice==1);
					}else if("ACT_queryProductStock".equals(bData.getActionName())){
						// Multi-warehouse stock reply; the save continues from there.
						handleStockCheckResult(bData);
					}else if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(bData.getActionName())){
						initClient(bData);
					}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(bData.getActionName())){
						initSaleNo(bData);
					}else if("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(bData.getActionName())){
						//是否自动补全销售单收款金额（1是，0否）
						isAutoCompleteReceAmt = 1==bData.getData().getJSONObject("Data")
								.getInt("ConfigValue");
								
					}else if("ACT_querySystemAllDefault".equals(bData.getActionName())){		
						JSONObject data = bData.getData();
						initDefaultConfig(data.getJSONObject("Data")) ;
					}else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(bData.getActionName())){
						// Warehouse list reply, kept for product selection and scanning.
						itemsArray = bData.getData().getJSONArray(BusinessData.PARAM_DATA);
						if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){	
							// Multi-warehouse with no warehouse at all: the screen closes after
							// the alert.
							if(itemsArray.length()==0){
								//如果没有仓库，直接终止
								alert("您无任何仓库的权限，请配置权限后继续该操作", "确认", (d,w)-> {
									closeActivity(d, w);
								});
							}
							
							// Inside this branch the condition holds only when the list has
							// exactly one entry.
							if ((!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || itemsArray.length() == 1) 
									&& itemsArray.getJSONObject(0).has("DefaultWarehouse")) {
								warehouseId = itemsArray.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
								warehouseName = itemsArray.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
							}

							// Names of locked warehouses joined with commas; the trailing comma is
							// cut off for the message.
							String lockedWarehouses = "";
							for (int i = 0; i < itemsArray.length(); i++) {
								JSONObject jsonObject = itemsArray.getJSONObject(i);
								if(BusiUtil.getValue(jsonObject, "IsLocked").equals("1")){
									lockedWarehouses = lockedWarehouses.concat(jsonObject.getString("WarehouseName") + ",");
								}
							}

							if (StringUtil.isStringNotEmpty(lockedWarehouses)) {
								// In order mode a locked warehouse closes the screen without a
								// message.
								if (StringUtil.isStringNotEmpty(orderId)) {
									finish();
								} else {
									alert("仓库" + lockedWarehouses.substring(0,
											lockedWarehouses.length() - 1)
											+ "正在盘点，请解锁仓库后再进行此操作", "知道了", new DialogInterface.OnClickListener() {

										@Override
										@Instrumented
										public void onClick(DialogInterface dialog,int which) {
											VdsAgent.onClick(this, dialog, which);
											finish();
										}
									});
								}
							}
						}else{
							//修改下单状态不查询所有仓库
							if (StringUtil.isStringNotEmpty(saleId)) {
								return;
							}
							// Single warehouse: only the first entry is considered. It is used
							// when it is unlocked and is either marked default or the only one.
							if(itemsArray.length()==0){
								warehouseId = "";
								warehouseName = "";
							}else{						
								JSONObject jsonObject = itemsArray.getJSONObject(0);
								if(jsonObject.getInt("IsLocked") ==1){
									//已锁定的仓库不应该作为当前选择的仓库
									warehouseId = "";
									warehouseName = "";
								}else{
									if(jsonObject.getString("DefaultOption").equals("1")){
										warehouseId = jsonObject.getString("WarehouseId");
										warehouseName = jsonObject.getString("WarehouseName");
									}else{
										//没有设置默认仓库且只有一个仓库时，默认选这个仓库
										if(itemsArray.length() == 1){
											warehouseId = jsonObject.getString("WarehouseId");
											warehouseName = jsonObject.getString("WarehouseName");
										}else{
											warehouseId = "";
											warehouseName = "";
										}
										
									}
								}
							}
							// Looked up again before showing the chosen warehouse.
							warehouseDropDown = (DropDownView) findViewById(R.id.warehouse);
							warehouseDropDown.setText(warehouseId, warehouseName);
						}
					}else if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(bData.getActionName())){
						// A new sale (no copy id) records a usage event with the page entry time.
						if(StringUtil.isStringEmpty(saleId))
							commonBusiness.saveBuriedPointRecord(1012,inPageTime,DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1012));
						JSONObject jsonObject = bData.getData();
						String message = jsonObject.getString(BusinessData.RP_Message);
						// A stopped-client message clears the client field.
						if(message.equals(getString(R.string.client_stop_tip))){
							clientSpinner.setText("", "");
						}
						Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show();
						
						// Stores the "do not remind" choices only now that the save succeeded.
						if(hasBillPreference){
							BusiUtil.setSharedPreferencesValue(baseContext, 
									UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate, true);
						}
						if(hasOverdueFlag){
							BusiUtil.setSharedPreferencesValue(baseContext, 
									UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+
									accountPeriodDate+"_HasOverdue", true);
						}
						// Serials of this sale no longer need tracking.
						if(allSnMap!=null)
							allSnMap.clear();
						
						// The reply's Data is the new sale id, used for payment and printing.
						saleId = jsonObject.getString("Data");
						savePreferenceFlag();	
						SharedPreferences sp = this.getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
						LogUtil.d("保存时的", branchId);
						// Remembers the discount mode for this user and branch.
						sp.edit().putBoolean(customerCode+clientKey+branchId, isDiscountByRate).commit();
						// Mobile accounts create a payment order and open the pay screen; others
						// go to backReload(true).
						if("1".equals(accountType) || "2".equals(accountType)){
							salePayBusiness.newOrder(JoyinWiseApplication.sale_pay_url, actualPayEdit.getText(), saleId, "1", "1".equals(accountType) ? "alipay":"wxpay");
							startPayment();
						}else{
							backReload(true);
						}
						// Marks that the money records need reloading.
						MainWithFragmentsActivity.needQueryLastMoneyRecord = true;
					}else if("ACT_Config_TaxRate_Sale".equals(bData.getActionName())){
						// Sale tax config; when on, the default rate also becomes the shared
						// taxRateStr.
						JSONObject jsonObject = bData.getData();
						isOpenSaleTaxRate = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						if(isOpenSaleTaxRate == 1){
							defaultSaleTaxRate = jsonObject.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						}
						else {
							defaultSaleTaxRate = "0";
						}
					}else if("ACT_Config_Sn".equals(bData.getActionName())){
						//获取是否开启序列号
						int SnFlag = bData.getData().getJSONObject("Data").getInt("ConfigValue");
						// 0 turns serial checking off and 1 on; other values leave isOpenSn as it
						// was.
						if(SnFlag == 0 )
						{
							isOpenSn = false;
						}else if(SnFlag == 1)
						{
							isOpenSn = true;
						}	
					}else if("ACT_RealTime_IO".equals(bData.getActionName())){
						// Reads IsOpenIO from the config rows.
						JSONArray paramArray = bData.getData().getJSONArray("Data");	
						if(paramArray.length()> 0)
						{
							int length = paramArray.length();
							for (int i = 0; i < length; i++){
								JSONObject jsonObject = paramArray.getJSONObject(i);
								if(jsonObject.getString("ConfigCode").equals("IsOpenIO"))
								{
									IsOpenIO = jsonObject.getInt("ConfigValue");
								}
							}
							
						}
						
						// This is the step that starts the SOB check and with it initViews.
						querySOBState();
					}else if("ACT_getSettingByUserIdAndType".equals(bData.getActionName())){
						// Print settings after a successful save.
						handlePrintSetting(bData);
					}else if("ACT_SaleOder_isUserHasWarehousePerm".equals(bData.getActionName())){
						// Warehouse-right reply of checkWarehousePerm.
						applySalesmanPerm(bData);
					}else if("ACT_getDefaultPrintDeviceByUserId".equals(bData.getActionName())){
						// Without a saved device printIp is cleared, so quick print falls back to
						// Bluetooth.
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						if(jsonObject.getBoolean("HasData")){
							this.printIp = jsonObject.getString("PrintIP");
							this.printDeviceName = jsonObject.getString("PrintName");
						}else{
							this.printIp = "";
						}
					}else if(SalePayBusiness.ACT_BarCodeSalePay.equals(bData.getActionName())){
						// Barcode payment reply; the waiting overlay is removed.
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						isLoaded = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
						// A TradeStatus present and not 2 is final: -1 is a failure and anything
						// else a success. Both call backReload(true).
						if(jsonObject.has("TradeStatus") && 2 != jsonObject.getInt("TradeStatus")){
							if(-1 != jsonObject.getInt("TradeStatus")){
								//支付成功
								saleStorageBusiness.updateSalePayState(saleId, jsonObject.getString("TradeNo"), jsonObject.getString("TradeTime"));
								AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);
								if(paymentPopup != null && paymentPopup.getIsRemember() || paymentPopup == null){
									payPreferences.edit().putBoolean("HasPayRecore", true).commit();
									payPreferences.edit().putInt("PayRecordType", 2).commit();
								}
							}else{
								AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
							}
							backReload(true);
						}else{
							//查询支付状态（当查询不是成功或者失败的时候）
							String waitUrl = jsonObject.getString("WaitUrl");
							// No final status: the wait page polls WaitUrl and returns with
							// request 9.
							Intent intent = new Intent();
							intent.setAction(WiseActions.SalePayCode_Action);
							intent.putExtra("WaitUrl", waitUrl);
							startActivityForResult(intent, 9);
						}
					}else if(CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(bData.getActionName())){
						// Overdue reply: previous receivable, period, overdue flag and credit
						// limit, each read only when present.
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						if(jsonObject.has("ReceiveAmt")){
							this.branchName = jsonObject.getString("ReceiveAmt");
						}
						// From now on printing includes the total receivable.
						this.isEditMode=true;
						if(jsonObject.has("AccountPeriodDate"))
							this.accountPeriodDate = jsonObject.getString("AccountPeriodDate");
						if(jsonObject.has("HasOverdue"))
							this.hasOverdue = jsonObject.getBoolean("HasOverdue");
						if(jsonObject.has("CreditLimit"))
							this.creditLimit = jsonObject.getString("CreditLimit");
						if(jsonObject.has("LastAccountPeriodAmt"))
							this.lastAccountPeriodAmt = jsonObject.getString("LastAccountPeriodAmt");
						TextView receAmtText = (TextView)findViewById(R.id.debt_history);
						// With a numeric actual pay, history debt = previous + payable - actual -
						// deduction; otherwise just the previous amount.
						if(StringUtil.isInputNumberAllowNegative(actualPayEdit.getText())) {
							double amountOfTheSale = StringUtil.strToDouble(discountEdit.getText());
							double wiiCurrentUsedAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
							double actualReceAmt = StringUtil.strToDouble(actualPayEdit.getText());
							double debt = StringUtil.strToDouble(branchName) + (amountOfTheSale - actualReceAmt - wiiCurrentUsedAmt) ;
							receAmtText.setText(StringUtil.parseMoneyView(debt+"", MoneyDecimalDigits));
						} else {
							receAmtText.setText(StringUtil.parseMoneyView(branchName+"", MoneyDecimalDigits));
						}
						
						// Clears the name-change marker so the next blur does not query again.
						isAmountCalculated = false;
						clientNameView.clearFocus();
						actualPayEdit.requestLayout();
					}else if("ACT_queryProductStockByWarehouseId".equals(bData.getActionName())) {
						// Stock of the order products in the newly chosen warehouse.
						JSONArray paramArray = bData.getData().getJSONArray(BusinessData.PARAM_DATA);
						Map<String, String> storeMap = parseStoreCountMap(paramArray);
						for (Map<String, Object> map : listData) {
							// Package lines update each component's stock; plain lines their own.
							if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PTId"))){
								//套餐中每个组合商品的库存
								JSONArray otherArray = (JSONArray)map.get("PackageDetail");
								for(int j=0;j<otherArray.length();j++){
									JSONObject otherJson = otherArray.getJSONObject(j);
									String otherProductId = BusiUtil.getValue(otherJson, "ProductId");
									if(storeMap.containsKey(otherProductId)){
										//更新商品的库存信息
										otherJson.put("CurStoreCount", storeMap.get(otherProductId));
									}
								}
							}else{
								String productId = BusiUtil.getValueFromMap(map, "ProductId");
								if(storeMap.containsKey(productId)){
									//更新商品的库存信息
									map.put("CurStoreCount", storeMap.get(productId));
								}
							}
						}
					}
				} else {
					// Failed save or settings reply: the submit guard is released so the user can
					// try again.
					if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(bData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(bData.getActionName())){
						isSaleSubmitting = false;
					}
					// A failed barcode payment shows the message, then opens the sale detail.
					if(SalePayBusiness.ACT_BarCodeSalePay.equals(bData.getActionName())){
						isLoaded = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
						alert(bData.getData().getString(BusinessData.RP_Message), (d,w) -> {
							reloadOnCancel(d,w);
						});
						return;
					}

					// These lookups fail silently; others show the server message in a dialog.
					if (!SaleAndStorageBusiness.ACT_QueryCustomerList.equals(bData.getActionName()) && !CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(bData.getActionName())
							&& !"ACT_queryProductStockByWarehouseId".equals(bData.getActionName())
								&& !CommonBusiness.ACT_SaveBuriedPointRecord.equals(bData.getActionName())){
						sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes when the user has no warehouse.
	 */
	private void closeActivity(DialogInterface d, int w) {
		finish();
	}

	/**
	 * After a failed barcode payment the saved sale is opened for later payment.
	 */
	private void reloadOnCancel(DialogInterface d, int w){
		backReload(false);
	}
	
	/**
	 * 构造商品ID到库存数量的map
	 * @param paramArray
	 * @return
	 * @throws JSONException
	 */
	private Map<String, String> parseStoreCountMap(JSONArray paramArray) throws JSONException {
		// Later rows with the same ProductId overwrite earlier ones.
		Map<String,String> storeMap = new HashMap<String, String>();
		for (int i = 0; i < paramArray.length(); i++) {
			JSONObject jsonObject = paramArray.getJSONObject(i);
			storeMap.put(jsonObject.getString("ProductId"), BusiUtil.getValue(jsonObject, "CurStoreCount"));
		}
		return storeMap;
	}

	/**
	 * Opens the payment screen with request 9. A remembered type 1 or a QR choice opens the QR
	 * page with the amount; type 2 or a barcode choice opens scanning.
	 */
	private void startPayment() {
		if(payPreferences.getBoolean("HasPayRecore", false)){
			if(1 == payPreferences.getInt("PayRecordType", 1)){
				Intent intent = new Intent();
				intent.setAction(WiseActions.SalePayCode_Action);
				intent.putExtra("SaleId", saleId);
				intent.putExtra("AccountType", accountType);
				intent.putExtra("BusinessType", "1");
				intent.putExtra("Amount", actualPayEdit.getText());
				startActivityForResult(intent, 9);
			}else{
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent, 9);
			}
		}else{
			if(isBarPay){
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent, 9);
			}else{
				Intent intent = new Intent();
				intent.setAction(WiseActions.SalePayCode_Action);
				intent.putExtra("SaleId", saleId);
				intent.putExtra("AccountType", accountType);
				intent.putExtra("BusinessType", "1");
				intent.putExtra("Amount", actualPayEdit.getText());
				startActivityForResult(intent, 9);
			}
		}
	}
	
	//检测业务员
	private void applySalesmanPerm(BusinessData bData) throws JSONException {
		// Reply of checkWarehousePerm. Without the right the handler is cleared or replaced by the
		// current user. With it, an empty handler takes the client's bound salesman.
		JSONObject jsonObject = bData.getData();
		
		boolean hasPerm = false;
		// Multi-warehouse returns one row per warehouse, and all must allow.
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
			hasPerm = hasAllPerm(bData.getData().getJSONArray("Data"));
		} else {	
			hasPerm = jsonObject.getBoolean("Data");
		}
		if(!hasPerm){
			// Product type 2 clears the handler.
			if(BusiUtil.getProductType() == 2){
				salesmanDropDown.setText("", "");
				salesmanId = "";
			}else{
				// Users who may see other clients' data get a toast and an empty handler; others
				// fall back to themselves.
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){
					showToastMessage("该客户关联的业务员不可作为本单经手人");
					salesmanDropDown.setText("", "");
					salesmanId = "";
				}else{
					salesmanId = UserLoginInfo.getInstances().getUserId();
					salesmanDropDown.setText(salesmanId, UserLoginInfo.getInstances().getUserName());
				}
			} 
		}else if(clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(salesmanDropDown.getText())){
			// The right is granted and the handler is empty, so the client's salesman is used.
			salesmanId = clientBusiUserUtil.getClientBusiUserId();
			salesmanDropDown.setText(salesmanId, clientBusiUserUtil.getClientBusiUserName());
		}
	}
	
	//判断用户是否拥有全部所选仓库权限
	private boolean hasAllPerm(JSONArray paramArray) throws JSONException {
		// True when every row's Perm is true, including an empty array.
		for (int i = 0; i < paramArray.length(); i++) {
			JSONObject jsonObject = paramArray.getJSONObject(i);
			if (!jsonObject.getBoolean("Perm")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stores the retail/wholesale choice under customerId+clientKey.
	 */
	private void savePreferenceFlag() {
		SharedPreferences sp = this.getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
		sp.edit().putBoolean(customerId+clientKey, isRetail).commit();
	}

	
	SaleAndStorageBusiness saleAndStorageBusiness;
	private String extraValue;
	
	/**
	 * SaleCount of each order line in order, compared later to detect changed quantities.
	 */
	private List<Double> priceList;
	
	/**
	 * 加载单据明细
	 */
	private void loadSaleDetails(){
		// Loads order lines from billData into listData. Stopped or deleted products are flagged
		// and left out, as are lines with nothing left to sell. Each kept line gets its
		// NoReturnCount as SaleCount and a tax that fits the current setting. The result is stored
		// in lastSaleId.
		Set<String> noTaxProIdSet = new HashSet<String>();
		detailJson = new JSONObject();
		// Reset here because it sums over all order lines, skipped ones included.
		originalProductCount = 0;
		priceList = new ArrayList<Double>();
		try {
			JSONArray spJarrays = billData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
			String isOpenTaxRate = "";
			if(billData.has("IsOpenTaxRate")){
				isOpenTaxRate = billData.getString("IsOpenTaxRate");
			}
			for(int i =0;i<spJarrays.length();i++){
				JSONObject productJson = spJarrays.getJSONObject(i);
				// Every order line counts toward the original total and the count list, even lines
				// skipped below.
				originalProductCount += Double.parseDouble(productJson.getString("SaleCount"));
				priceList.add(Double.parseDouble(productJson.getString("SaleCount")));
				// Package ids contribute their components, plain lines their own id.
				if(StringUtil.isStringNotEmpty(BusiUtil.getValue(productJson, "PTId")))
				{
					JSONArray packageDetailJson = productJson.getJSONArray("PackageDetail");
					for(int j = 0; j < packageDetailJson.length(); j++){
						noTaxProIdSet.add(packageDetailJson.getJSONObject(j).getString("ProductId"));
					}
				}
				else
				{
					noTaxProIdSet.add(productJson.getString("ProductId"));
				}
				// A ProductState other than 1 marks the line stopped; the flags feed one toast in
				// refreshProductView.
				if(1 != StringUtil.StringToInt(productJson.getString("ProductState")) && StringUtil.isStringNotEmpty(productJson.getString("ProductState")))
				{
					if(StringUtil.isStringEmpty(productJson.getString("PTId")))
					{
						hasStoppedProduct = true;
					}
					else
					{
						hasStoppedPackage = true;
					}
				}else if(productJson.has("ProductIsDel") && 1 == StringUtil.StringToInt(productJson.getString("ProductIsDel"))){
					hasDeletedProduct = true;
				}
				else
				{
					// Only the part not yet converted is offered; nothing left means the line is
					// skipped.
					double nrc = StringUtil.strToDouble(productJson.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
					if(nrc <= 0){
						continue;
					}
					// Copies every field except SNList; PackageDetail gets a new array holding the
					// same component objects.
					Map temp = new HashMap();
					Iterator sListItor = productJson.keys();
					while(sListItor.hasNext()){
						String d = (String)sListItor.next();
						if(d.equals("PackageDetail")){
							JSONArray arr = new JSONArray(BusiUtil.getValue(productJson, "PackageDetail"));
							JSONArray newArr = new JSONArray();
							for(int i1=0;i1<arr.length();i1++){
								newArr.put(arr.getJSONObject(i1));
							}
							temp.put(d,newArr);
						} 
						else if(!d.equals("SNList")){
							// LowerPrice is renamed LowSalePrice, the key the line editor reads.
							if(d.equals("LowerPrice"))
								temp.put("LowSalePrice", StringUtil.objectToDoubleString(productJson.get(d)));
							else
								temp.put(d,StringUtil.objectToDoubleString(productJson.get(d)));
						}
					}
					// SaleCount becomes the count still open on the order.
					temp.put("SaleCount", nrc);
					// The bill had tax but the system has none now: tax is zeroed and the
					// after-tax amount equals SaleAmt.
					if("1".equals(isOpenTaxRate) && isOpenSaleTaxRate == 0){
						//单据开启税率,系统关闭税率，税率为0
						temp.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
						temp.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
						temp.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, temp.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
					}else if ("0".equals(isOpenTaxRate) && isOpenSaleTaxRate == 1) {
						//单据关闭税率，系统开启税率，传当前系统税率
						Double taxRateDouble = StringUtil.strToDouble(taxRateStr);
						// Bill without tax while the system has tax: it is added at taxRateStr,
						// e.g. SaleAmt 100 at 13 gives TaxAmt 13 and AfterTaxAmt 113.
						Double saleAmt = StringUtil.strToDouble(temp.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
						temp.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
						temp.put(SaleModifyDataAdapter.PARAM_TaxAmt, (StringUtil.mul(saleAmt, taxRateDouble) / 100) + "");
						temp.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ((StringUtil.mul(saleAmt, taxRateDouble) / 100) + saleAmt) + "");
					}
					
					// Rebuilds DiscountRate from SalePrice and RefPrice when the line has one.
					calcDiscountRate(temp);
					listData.add(temp);
				}
			} 
			JSONArray proArray = new JSONArray();
			for (String productId : noTaxProIdSet)
			{
			    JSONObject jo = new JSONObject();
			    jo.put("ProductId", productId);
			    proArray.put(jo);
			}
			// The selection screen starts from these lines.
			lastSaleId = SaleTranslateUtil.translateToBeanList(listData);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	

	
	/**
	 * Fills the form for copy mode from saleDetailJson: lines (stopped and deleted skipped),
	 * warehouse, branch, sale type, tax, other amount, account, date, salesman, client, remark,
	 * discount, attachment and delivery. Permission and branch rules may leave salesman or client
	 * empty.
	 */
	public void initFormData() throws JSONException{
		
		// The same copying rules as loadSaleDetails, but the original SaleCount is kept.
		JSONArray spJarrays = saleDetailJson.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		String isOpenTaxRate = "";
		if(saleDetailJson.has("IsOpenTaxRate")){
			isOpenTaxRate = saleDetailJson.getString("IsOpenTaxRate");
		}
		for(int i =0;i<spJarrays.length();i++){
			JSONObject temp = spJarrays.getJSONObject(i);
			if(1 != StringUtil.StringToInt(temp.getString("ProductState")) && StringUtil.isStringNotEmpty(temp.getString("ProductState")))
			{
				if(StringUtil.isStringEmpty(temp.getString("PTId")))
				{
					hasStoppedProduct = true;
				}
				else
				{
					hasStoppedPackage = true;
				}
				// Stopped products are skipped; the flags only drive a later toast.
				continue;
			}else if (temp.has("ProductIsDel") && 1 == StringUtil.StringToInt(temp.getString("ProductIsDel"))) {
				hasDeletedProduct = true;
				continue;
			}
			Map map = new HashMap();
			Iterator sListItor = temp.keys();
			while(sListItor.hasNext()){
				String d = (String)sListItor.next();
				if(d.equals("PackageDetail")){
					JSONArray arr = new JSONArray(BusiUtil.getValue(temp, "PackageDetail"));
					JSONArray newArr = new JSONArray();
					for(int i1=0;i1<arr.length();i1++){
						newArr.put(arr.getJSONObject(i1));
					}
					map.put(d,newArr);
				} 
				else if(!d.equals("SNList")){
					if(d.equals("LowerPrice"))
						map.put("LowSalePrice", StringUtil.objectToDoubleString(temp.get(d)));
					else
						map.put(d,StringUtil.objectToDoubleString(temp.get(d)));
				}
			}
			
			if("1".equals(isOpenTaxRate) && isOpenSaleTaxRate == 0){
				//单据开启税率,系统关闭税率，税率为0
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
			}else if ("0".equals(isOpenTaxRate) && isOpenSaleTaxRate == 1) {
				//单据关闭税率，系统开启税率，传当前系统税率
				Double taxRateDouble = StringUtil.strToDouble(taxRateStr);
				Double saleAmt = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, (saleAmt * taxRateDouble / 100) + "");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ((saleAmt * taxRateDouble / 100) + saleAmt) + "");
			}
			
			// Rebuilds DiscountRate from the copied prices.
			calcDiscountRate(map);
			listData.add(map);
		} 
		
		warehouseId = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseId);
		
		branchId = getJsonStringOrEmpty(saleDetailJson, "BranchId");
		clientSpinner.setBranchId(branchId);
		String branchName = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_BranchName);
		// setBranch also requests warehouses, clients and defaults for that branch.
		this.setBranch(branchId, branchName);
		
		warehouseName = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseName);
		warehouseDropDown.setText(warehouseId, warehouseName);
		// Multi-warehouse bills keep the warehouse field active.
		if(BusiUtil.getValue(saleDetailJson, "IsMultiWarehouse", 0) == 1){
			warehouseDropDown.setState(true,true);
		}
		branchDropDown.setText(branchId, branchName);
		
		clientNameView.setFocusable(true);
		clientNameView.setFocusableInTouchMode(true);
		
		int billType = 0;
		// Bill type 2 is treated like 0; only 1 is wholesale.
		if(saleDetailJson.has(SaleModifyDataAdapter.PARAM_BillType) && (billType = saleDetailJson.getInt(SaleModifyDataAdapter.PARAM_BillType)) == 2){
			billType = 0;
		}
		((TextView)findViewById(R.id.sale_type_str)).setText(1 == billType?"批发":"零售");
		if(billType != 1){
			isRetail = true;
		}else{
			isRetail = false;
		}
		((TextView)findViewById(R.id.saleAmt)).
		setText(StringUtil.parseMoneySplitView(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleAmt), 
				UserLoginInfo.getInstances().getPriceDecimalDigits()));
		
		// The tax field shows only with sale tax on.
		if(1 == isOpenSaleTaxRate){
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt));
		}else{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		otherAmtEdit.setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_OtherAmt));
		accountType = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountType);
		
		// Mobile accounts after the pay end state 3 on product type 2 fall back to type "0" with
		// an alert.
		if (("1".equals(accountType) || "2".equals(accountType)) && BusiUtil.getProductType() == 2 && 3 == payEndState) {
			this.alert(getString(R.string.moblie_payment_expired));
			accountType = "0";
		}else if( "0".equals(getJsonStringOrEmpty(saleDetailJson, "AccountIsStop"))){
			// The account is copied only when it is not stopped.
			accountId = this.getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountId);
			accountType = this.getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountType);
			accountDropDown.setText(accountId,
			this.getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountName));
		}
		
		// Dates compare as strings. A sale dated on or before the last balance date gets an empty
		// date the user must fill.
		if(LoginActivity.LastBalanceDate.compareTo(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleDate)) >= 0) {
			((DropDownView) findViewById(R.id.saleDate)).setText("");
		} else {
			((DropDownView) findViewById(R.id.saleDate)).setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleDate));
		}
		String isUserDel = getJsonStringOrEmpty(saleDetailJson, "SaleUserDel");
		String isUserState = getJsonStringOrEmpty(saleDetailJson, "SaleUserState");
		String userName = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleUserName);
		String isShared = getJsonStringOrEmpty(saleDetailJson, "ClientIsShared");
		// The client's bound salesman, if any, replaces the bill's salesman state and name.
		clientBusiUserUtil.setClientData(saleDetailJson);
		if (clientBusiUserUtil.hasUser()) {
			if(clientBusiUserUtil.isUserDel())
				isUserDel = "1";
			else
				isUserDel = "0";
			if(clientBusiUserUtil.isUserLock())
				isUserState = "1";
			else
				isUserState = "0";
			userName = clientBusiUserUtil.getClientBusiUserName();
		}
		
		// Non-admins copying a bill from another branch of a non-shared client get no handler.
		if(!UserLoginInfo.getInstances().getIsAdmin() && !branchId.toLowerCase().equals(UserLoginInfo.getInstances().getBranchId().toLowerCase()) && !isShared.equals("1")){
			salesmanId = "";
			salesmanDropDown.setText("", "");
		}else{
			// Only an active, undeleted salesman is copied.
			if("0".equals(isUserDel) && isUserState.equals("0")){
				// For product type 1, a salesman from a different branch (case-insensitive) is
				// dropped.
				if((1 == BusiUtil.getProductType() && (1 != BusiUtil.getProductType() || !BusiUtil.getValue(saleDetailJson, "SaleUserBranchId").toLowerCase().equals(branchId.toLowerCase())))){
					((DropDownView) findViewById(R.id.saleUser)).setText("");
				}else{
					salesmanId = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleUser);
					if(BusiUtil.getProductType() != 2){
						// Empty or "0" type is an employee, whose warehouse rights are checked;
						// "1" is a guide.
						String saleUserType = getJsonStringOrEmpty(saleDetailJson, "SaleUserType");
						if (StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)) {
							isEmployee = true;
							checkWarehousePerm(salesmanId);
						} else if ("1".equals(saleUserType)) {
							userName = userName + "（导购员）";
							isEmployee = false;
						}
					}
					((DropDownView) findViewById(R.id.saleUser)).setText(salesmanId, userName);
				}
			}else if(isUserDel.equals("1")){
				salesmanId = "";
				salesmanDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip), 1);
			}else if(isUserState.equals("1")){
				salesmanId = "";
				salesmanDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip), 1);
			}
		}
		
		// Stopped clients and clients of other branches are cleared. Clients bound to another
		// salesman are cleared for users without the see-other-clients right.
		String isStop = saleDetailJson.getString("ClientIsStop");
		String clientId = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientId);
		// The detail reply supplies default delivery contacts.
		CustomBusiness bu = new CustomBusiness(this);
		bu.queryCustomDetail(clientId);
		
		String branchId = getJsonStringOrEmpty(saleDetailJson, "ClientBranchId");
		if(isStop.equals("1")){
			clientSpinner.setText("", "");
			AndroidUtil.showToastMessage(baseContext, getString(R.string.client_stop_tip), 0);
		}else{
			if(!UserLoginInfo.getInstances().getIsAdmin() && !branchId.toLowerCase().equals(this.branchId.toLowerCase()) && !isShared.equals("1")){
				clientSpinner.setText("", "");
			}else{
				// The handler then falls back to the current user when the bill's branch is the
				// user's own, or to nothing otherwise.
				if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){
					clientSpinner.setText("", "");
					clientBusiUserUtil.reset();
					if(UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(this.branchId.toLowerCase())){
						salesmanId = UserLoginInfo.getInstances().getUserId();
						userName = UserLoginInfo.getInstances().getUserName();
					}else{
						salesmanId = "";
						userName = "";
					}
					salesmanDropDown.setText(salesmanId, userName);
				}else{
					// A kept client also gets the overdue query.
					clientSpinner.setText(clientId, getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientName));
					commonBusiness.queryIsOverdueByClientName(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientName));
				}
			}
		}
		
		((TextView)findViewById(R.id.saleRemark)).setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleRemark));
		// A non-empty remark shows the remark row.
		if(StringUtil.isStringNotEmpty(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleRemark))){
			findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
		}
		
		FormEditText discountRateView = (FormEditText) findViewById(R.id.discountRate);
		ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
		refreshProductView();
		// Refreshes totals before the discount field is set, so the watcher works on current
		// amounts.
		int discountType = 0;
		if(saleDetailJson.has(SaleModifyDataAdapter.PARAM_DiscountType)){
			discountType = saleDetailJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		}
		// DiscountType 0 is a rate; anything else is a money amount.
		if(0 == discountType){
			isDiscountByRate = true;
			((TextView)findViewById(R.id.discount_type_txt)).setText("%");
		}else{
			((TextView)findViewById(R.id.discount_type_txt)).setText("元");
			isDiscountByRate = false;
		}
		if(isDiscountByRate){
			discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
			discountRateView.setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else
		{			
			discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
			discountRateView.setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DisAmt));//优惠金额			
		}
		//附件信息
		busiFilePath = BusiUtil.getValue(saleDetailJson, "BusiFilePath");
		busiFileName = BusiUtil.getValue(saleDetailJson, "BusiFileName");
		refreshRemarkButton();
		// Delivery data is shown only when at least one field is filled.
		sendDate = BusiUtil.getValue(saleDetailJson,"ReceDate");
		clientLink = BusiUtil.getValue(saleDetailJson,"ClientLink");
		clientTel = BusiUtil.getValue(saleDetailJson,"ClientTel");
		receAddress = BusiUtil.getValue(saleDetailJson,"ReceAddress");
		//显示
		if (StringUtil.isStringEmpty(sendDate)&&StringUtil.isStringEmpty(clientLink)
				&&StringUtil.isStringEmpty(clientTel)&&StringUtil.isStringEmpty(receAddress)) {
			hasSendInfo = false;
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
		}else{
			hasSendInfo = true;
			findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
			//取消保存按钮
			findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
			receDateView.setText(sendDate);
			clientLinkView.setText(clientLink);
			clientTelView.setText(clientTel);
			sendAddressView.setText(receAddress);
		}

		// Product selection later starts from these copied lines.
		lastSaleId = SaleTranslateUtil.translateToBeanList(listData);

		this.initPhotoView();

	}
	
	/**
	 * Sets the handler from the client binding and the branch. A bound salesman from another
	 * branch is cleared. A bound salesman from this branch is used with an employee or guide
	 * suffix. Without a binding, the current user is used in their own branch, or nothing
	 * elsewhere.
	 */
	private void refreshSaleUser(){
		if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.getClientBranchId().toLowerCase().equals(branchId.toLowerCase())) {
			salesmanId = "";
			salesmanDropDown.setText("", "");
		}else{
			if(clientBusiUserUtil.hasUser()){
				salesmanId = clientBusiUserUtil.getClientBusiUserId();
				// Type "1" is a guide; anything else is an employee.
				isEmployee = !clientBusiUserUtil.getClientBusiUserType().equals("1");
				String name = clientBusiUserUtil.getClientBusiUserName();
				if(isEmployee){
					name = name + "（员工）";
				}else{
					name = name + "（导购员）";
				}
				salesmanDropDown.setText(salesmanId, name);
			}else{
				// Branch ids are compared case-insensitively.
				if(!UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(branchId.toLowerCase())){
					salesmanId = "";
					salesmanDropDown.setText("", "");
				}else {
					salesmanId = UserLoginInfo.getInstances().getUserId();
					String name = UserLoginInfo.getInstances().getUserName() + "（员工）";
					isEmployee = true;
					salesmanDropDown.setText(salesmanId, name);
				}
			}
			
		}
	}

	/**
	 * 计算折扣率
	 */
	private void calcDiscountRate(Map<String, Object> map){
		// Sets DiscountRate = SalePrice / RefPrice × 100 with 2 decimals, but only when the key
		// exists. Example: 45 over 50 gives 90.00; a zero RefPrice gives "100". Errors leave the
		// map unchanged.
		try{
			if(map.containsKey("DiscountRate")){
				String price = map.get("SalePrice").toString();
				String refPrice = map.get("RefPrice").toString();
				String saleRate = "100";
				if(StringUtil.strToDouble(refPrice) != 0)
					saleRate = DoubleUtil.getPriceStr(
					DoubleUtil.mul(DoubleUtil.div(price, refPrice), 100), 2);
				map.put("DiscountRate", saleRate);
			}
			
		}catch (Exception e) {
		}
	}
	

    /**
     * Order SaleAmt, read only for money-discount orders. It is the denominator when the order
     * discount is spread over lines.
     */
    private double totalTax;
    /**
     * Completes order conversion once the chosen lines are back. It fixes tax per line, stores the
     * original values and each line's share of the order discount, then fills branch, client,
     * salesman, discount and delivery and locks fields that come from the order. Changed
     * quantities show the "recalculated" tip and recompute. It ends by recording the order's own
     * stock.
     */
    public void initOrderFormData() throws JSONException {
        //根据salebill 初始化页面
        Set<String> productids = new HashSet<String>();
        String isOpenTaxRateSaleBill = "";
        if (billData.has("IsOpenTaxRate")) {
            isOpenTaxRateSaleBill = billData.getString("IsOpenTaxRate");
        }
        // A money-discount order keeps its total and discount amount for spreading.
        if (billData.getInt(SaleModifyDataAdapter.PARAM_DiscountType) == 1) {
            totalTax = BusiUtil.getValue(billData, "SaleAmt", 0d);
            ((TextView) (findViewById(R.id.discount_type_txt))).setText("元");
            //订单整单优惠
            maxDiscountAmt = StringUtil.strToDouble(this.getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_DisAmt));

        }

        ((FormEditText) findViewById(R.id.Order_BillNo)).setVisibility(View.VISIBLE);
        ((FormEditText) findViewById(R.id.Order_BillNo)).setText(billData.getString("SaleNo"));

        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> objMap = listData.get(i);
            // The values read here are stored under the Original* keys later, for
            // updateShouldPayAmt.
            Double noReturnCount = StringUtil.strToDouble(objMap.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
            Double originalPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(objMap, "OriginalPrice"));
            double billTax = StringUtil.strToDouble(BusiUtil.getValueFromMap(objMap, SaleModifyDataAdapter.PARAM_TaxRate).toString());
            // Same tax rules as loadSaleDetails: zero when the system has tax off, and the shared
            // rate when the bill had none.
            if ("1".equals(isOpenTaxRateSaleBill) && isOpenSaleTaxRate == 0) {
                objMap.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
                objMap.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
                objMap.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, objMap.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
            } else if ("0".equals(isOpenTaxRateSaleBill) && isOpenSaleTaxRate == 1) {
                // Example: SaleAmt 100 at 13 gives TaxAmt 13 and AfterTaxAmt 113.
                Double taxRate = (Double) StringUtil.strToDouble(SaleAddActivity.taxRateStr);
                Double saleAmt = (Double) StringUtil.strToDouble(objMap.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                Double taxAmt = 0d;
                Double afterTaxAmt = 0d;
                taxAmt = StringUtil.div(taxRate, 100d) * saleAmt;
                afterTaxAmt = saleAmt + saleAmt * taxRate / 100;
                objMap.put(SaleModifyDataAdapter.PARAM_TaxRate, SaleAddActivity.taxRateStr);
                objMap.put(SaleModifyDataAdapter.PARAM_TaxAmt, taxAmt + "");
                objMap.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, afterTaxAmt + "");
            }
            // Stored as Double objects; updateShouldPayAmt casts these values directly.
            double originalCount = BusiUtil.getValueFromMap(objMap, "OriginalCount", 0d);
            objMap.put("OriginalCount", originalCount);
            objMap.put("OriginalNoReturnCount", noReturnCount);
            objMap.put("OriginalPrice", originalPrice);
            // Keeps the order detail id on the line.
            objMap.put("OrderDetailId", objMap.get("Id"));// 销售订单详情Id
            objMap.put("LowSalePrice", objMap.get("LowerPrice"));//保存限制最低售价
            /**
             * 整单优惠通过公式计算出 每行商品优惠多少元，然后再折算到每个单品 优惠多少元
             */
            //该商品的总金额 （原始）
            double productAmt = BusiUtil.getValueFromMap(objMap, "OriginalAmt", 0d);
            // Share = line amount / order total × discount, and per unit = share / original count.
            // Example: total 1000, discount 50, a line of 200 with 4 units gets 10.00, or 2.50
            // each.
            if(maxDiscountAmt != 0 && productAmt != 0){

                //每个商品的优惠金额 = (该商品总金额 / 订单总金额) * 订单总优惠
                double productDiscAmt = StringUtil.mul(StringUtil.div(productAmt,totalTax),maxDiscountAmt);
                objMap.put("DisAmt", productDiscAmt);

                //每个商品的单品优惠 = 该商品的优惠金额 / 数量
                double singleProductDiscAmt = StringUtil.div(productDiscAmt,originalCount);
                objMap.put("SingleDisAmt", singleProductDiscAmt);
            }else {
                objMap.put("DisAmt", 0d);
                objMap.put("SingleDisAmt", 0d);
            }
            // For special prices (PriceType "7") the current price is kept as OldSpecialPrice.
            if (BusiUtil.getValueFromMap(objMap, "PriceType").equals("7")) {//特价重算
                objMap.put("OldSpecialPrice", BusiUtil.getValueFromMap(objMap, "SalePrice"));// 原特价
            }
        }

        // True when any current count differs from the order count at the same index.
        boolean isSameCountSameSBCount = false;
        for (int i = 0; i < listData.size(); i++) {
            double singaleCount = StringUtil.strToDouble(listData.get(i).get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            if(priceList!=null&&priceList.size()>=listData.size()) {
                if (singaleCount != priceList.get(i)) {
                    isSameCountSameSBCount = true;
                }
            }
        }

        // The branch comes from the order and its defaults are requested.
        branchId = getJsonStringOrEmpty(billData,"BranchId");
        // billNo receives the branch name here.
        billNo = getJsonStringOrEmpty(billData,"BranchName");
        if(StringUtil.isStringNotEmpty(branchId))
            saleStorageBusiness.querySystemAllDefault(branchId);
        branchDropDown.setText(branchId, billNo);


        // Client details, the client itself and the overdue status come from the order.
        String clientId = getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_ClientId);

        new CustomBusiness(this).queryCustomDetail(clientId);
        clientSpinner.setText(clientId, getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_ClientName));
        commonBusiness.queryIsOverdueByClientName(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_ClientName));
        clientNameView.setFocusable(true);
        clientNameView.setFocusableInTouchMode(true);


        // Unlike copy mode, only BillType 1 is wholesale here, and 2 is not remapped.
        int billType = 0;
        if (billData.has(SaleModifyDataAdapter.PARAM_BillType))
            billType = billData.getInt(SaleModifyDataAdapter.PARAM_BillType);
        ((TextView) findViewById(R.id.sale_type_str)).setText(1 == billType ? "批发" : "零售");
        if (billType != 1) {
            isRetail = true;
        } else {
            isRetail = false;
        }
        ((TextView) findViewById(R.id.saleAmt)).setText(getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_SaleAmt));
        if (1 == isOpenSaleTaxRate) {
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_TaxAmt));
        } else {
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
        }
        otherAmtEdit.setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_OtherAmt));
        ((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());


        // The bound salesman of the client overrides the order's salesman.
        String saleUserDel = getJsonStringOrEmpty(billData,"SaleUserDel");
        String saleUserState = getJsonStringOrEmpty(billData,"SaleUserState");
        String saleUserName = getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleUserName);



        clientBusiUserUtil.setClientData(billData);
        if (clientBusiUserUtil.hasUser()) {
            saleUserDel = clientBusiUserUtil.isUserDel()?"1":"0";
            saleUserState = clientBusiUserUtil.isUserLock()?"1":"0";
            saleUserName = clientBusiUserUtil.getClientBusiUserName();
            salesmanId = clientBusiUserUtil.getClientBusiUserId();
        } else {
            salesmanId = getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleUser);
        }

        // A deleted or locked salesman is cleared with a toast.
        if (!"0".equals(saleUserDel) || !saleUserState.equals("0")) {
            if (saleUserDel.equals("1")) {
                salesmanId = "";
                salesmanDropDown.setText("", "");
                AndroidUtil.showToastMessage(SaleAddActivity.this, getString(R.string.busiuser_stop_tip), 1);
            } else if (saleUserState.equals("1")) {
                salesmanId = "";
                salesmanDropDown.setText("", "");
                AndroidUtil.showToastMessage(SaleAddActivity.this, getString(R.string.busiuser_locked_tip), 1);
            }
        } else {
            // For product type 1, a salesman from another branch is cleared.
            if(1==BusiUtil.getProductType() && (1!=BusiUtil.getProductType()||!BusiUtil.getValue(billData, "SaleUserBranchId").equals(branchId))) {
                salesmanId = "";
                ((DropDownView) findViewById(R.id.saleUser)).setText("");
            }else {
                if (BusiUtil.getProductType() != 2) {
                    String saleUserType = getJsonStringOrEmpty(billData,"SaleUserType");
                    if (StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)) {
                        saleUserName = saleUserName + "（员工）";
                        isEmployee = true;
                    } else if ("1".equals(saleUserType)) {
                        saleUserName = saleUserName + "（导购员）";
                        isEmployee = false;
                    }
                }
                ((DropDownView) findViewById(R.id.saleUser)).setText(salesmanId,saleUserName);
            }
        }


        if(StringUtil.isStringNotEmpty(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleRemark))) {
            findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saleRemark)).setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleRemark));
        }
        // Totals are rebuilt before the discount field is set.
        refreshProductView();

        //初始化订单整单优惠
        FormEditText discountRateAmt = (FormEditText) findViewById(R.id.discountRate);
        ImageView discountType =  (ImageView) findViewById(R.id.discount_type_img);
        int discountTypeInt = 0;
        if(billData.has(SaleModifyDataAdapter.PARAM_DiscountType))
            discountTypeInt = billData.getInt(SaleModifyDataAdapter.PARAM_DiscountType) ;

        if(discountTypeInt == 0){
            isDiscountByRate = true;
        }else {
            isDiscountByRate = false;
        }

        if(isDiscountByRate){
            discountType.setImageResource(R.drawable.icon_discount_rate);
            discountRateAmt.setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_DiscountRate));
        }else {
            discountType.setImageResource(R.drawable.icon_discount_amt);
            discountRateAmt.setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_DisAmt));
        }

        // Without delivery data on the order the section stays hidden, but the old client contacts
        // are placed in the fields.
        sendDate =  BusiUtil.getValue(billData,"ReceDate");
        clientLink = BusiUtil.getValue(billData,"ClientLink");
        clientTel = BusiUtil.getValue(billData,"ClientTel");
        receAddress = BusiUtil.getValue(billData,"ReceAddress");
        if(StringUtil.isStringEmpty(sendDate)&&StringUtil.isStringEmpty(clientLink)&&StringUtil.isStringEmpty(clientTel)&&StringUtil.isStringEmpty(receAddress)){
            hasSendInfo = false;
            findViewById(R.id.main_send_ll).setVisibility(View.GONE);
            String OldClientLink = BusiUtil.getValue(billData,"OldClientLink");
            String OldClientTel = BusiUtil.getValue(billData,"OldClientTel");
            String OldClientAddress = BusiUtil.getValue(billData,"OldClientAddress");
            receDateView.setText(CommonUtil.getNowDateStr());
            clientLinkView.setText(OldClientLink);
            clientTelView.setText(OldClientTel);
            sendAddressView.setText(OldClientAddress);
        }else {
            hasSendInfo = true;
            findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
            receDateView.setText(sendDate);
            clientLinkView.setText(clientLink);
            clientTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
        }

        refreshRemarkButton();

        // The client is fixed by the order; the warehouse stays selectable only for
        // multi-warehouse orders.
        clientSpinner.setState(false, false);
        if (BusiUtil.getValue(billData, "IsMultiWarehouse",0) == 1) {
            warehouseDropDown.setState(true, true);
        } else {
            warehouseDropDown.setState(true, false);
        }
        findViewById(R.id.show_base_data).setVisibility(View.GONE);
        amountEdit.setState(false, false);
        amountEdit.setVisibility(View.VISIBLE);
        findViewById(R.id.base_info).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
        TextView saleTypeStrDetail = (TextView) findViewById(R.id.sale_type_str_detail);
        warehouseDropDown.setFirstLineVisiable(true);
        if (isRetail) {
            saleTypeStrDetail.setText("零售");
        } else {
            saleTypeStrDetail.setText("批发");
        }

        //商品数量有变化且订单金额不为0时 显示已重算提示并重新计算
        if((isSameCountSameSBCount || paidAmount < originalProductCount) && totalTax != 0){
            // Turns on the spreading of the order discount in updateShouldPayAmt.
            isOriginalCountTracked = true;
            TextView tvTip = (TextView) findViewById(R.id.tv_back_calculation_tip);
            tvTip.setVisibility(View.VISIBLE);
            findViewById(R.id.view_back_calculation_filler).setVisibility(View.GONE);
            String url = "http://help.example/pages/viewpage.action?pageId=2819667";
            if(BusiUtil.getProductType() == 51){
                url = "http://help.example/pages/viewpage.action?pageId=2819671";
            }
            String detailTip = "本单折扣额为各行商品在原始订单中所平摊折扣额的总和 ";
            SpannableString detailUrl = new SpannableString("已重算"+detailTip+"了解更多");
            // The first characters get a rounded background as a badge, and the trailing part
            // becomes a link whose target depends on product type.
            detailUrl.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#7A798A"), Color.WHITE), 0, "已重算".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailUrl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, "已重算".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailUrl.setSpan(new URLSpan(url), detailTip.length() + "已重算".length(), detailUrl.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(detailUrl);
            tvTip.setMovementMethod(LinkMovementMethod.getInstance());
            // Recomputes with the spread discount.
            calculate();
        }

        // Records the order lines' quantities so stock checks do not count them as missing.
        accumulatePendingStock();
    }


    /**
     * 申请单或者单据填充之后, 填充其他数据
     */
    private void applyDefaultValues(JSONObject bean) {
        // Applies the default branch, warehouse, client and account after a bill or request is
        // loaded, filling only what is still empty. In order mode a default warehouse triggers
        // rights and stock queries. It returns early before the account when opened from a sale
        // detail.
        try {
            // Without a branch the user's own is used and client entry is enabled.
            if (StringUtil.isStringEmpty(branchId)) {
                branchId = UserLoginInfo.getInstances().getBranchId();
                billNo = UserLoginInfo.getInstances().getBranchName();
                branchDropDown.setText(branchId, billNo);
                clientSpinner.setClickable(true);
                clientNameView.setFocusable(true);
                clientNameView.setFocusableInTouchMode(true);
                clientSpinner.setBranchId(branchId);
                clientSpinner.setIsSelectContact(true);
            }
            // The first default warehouse is applied only when none is chosen; it also sets the
            // branch.
            if (bean.has("DefaulstWarehouseList")) {
                JSONArray json = bean.getJSONArray("DefaulstWarehouseList");
                if (json.length() > 0) {
                    if (StringUtil.isStringEmpty(warehouseId)) {
                        warehouseId = BusiUtil.getValue(json.getJSONObject(0), "WarehouseId");
                        warehouseName = BusiUtil.getValue(json.getJSONObject(0),"WarehouseName");
                        billNo = BusiUtil.getValue(json.getJSONObject(0),"BranchName");
                        branchId = BusiUtil.getValue(json.getJSONObject(0),"BranchId");

                        warehouseDropDown.setText(warehouseId, warehouseName);
                        branchDropDown.setText(branchId, billNo);
                        clientSpinner.setClickable(true);
                        clientNameView.setFocusable(true);
                        clientNameView.setFocusableInTouchMode(true);
                        clientSpinner.setBranchId(branchId);
                        salesmanId = salesmanDropDown.getSelectValue();

                        //设置默认仓库之后 商品的可用库存需要重新计算。
                        if(StringUtil.isStringNotEmpty(orderId)){
                            // The new warehouse needs a rights check and fresh stock for the order
                            // lines.
                            if(StringUtil.isStringNotEmpty(salesmanId))
                                checkWarehousePerm(salesmanId);

                            detailJson.put("WarehouseId",warehouseId);
                            saleStorageBusiness.queryProductStockByWarehouseId(detailJson);
                        }



                    }
                }
            }
            // Only a new sale takes a default client.
            if(StringUtil.isStringEmpty(orderId)&&StringUtil.isStringEmpty(saleId)) {
                // Opened from a client: that client and its contacts are used and the list screen
                // reloads once.
                if(getIntent().hasExtra("CustomId")){

                    BaseTabListActivity.isRunReloadOnce = true;
                    String cust_id = getIntent().getStringExtra("CustomId");
                    String cust_name = getIntent().getStringExtra("CustomName");
                    String clientLinkStr = getIntent().getStringExtra("ClientLink");
                    String clientTelStr  = getIntent().getStringExtra("ClientTel");
                    String clientAddressStr = getIntent().getStringExtra("ClientAddress");
                    taxRateText = getIntent().getStringExtra("BranchId");
                    if (getIntent().hasExtra("ClientRank")) {
                        clientRank = getIntent().getStringExtra("ClientRank");
                    }
                    isPhotoSet = getIntent().getBooleanExtra("IsShare", false);
                    clientLinkView.setText(clientLinkStr);
                    clientTelView.setText(clientTelStr);
                    sendAddressView.setText(clientAddressStr);
                    clientSpinner.setText(cust_id,cust_name);
                    commonBusiness.queryIsOverdueByClientName(cust_name);
                    // isFirstHasInput is cleared except for product type 1 with sharing or a
                    // system-branch user.
                    if ((BusiUtil.getProductType() != 1)
                            || ((BusiUtil.getProductType() == 1) && (!isPhotoSet && !UserLoginInfo.getInstances().getIsSysBranch())))
                        isFirstHasInput = false;


                    // A system-branch user on product type 1 with an unshared client from another
                    // branch gets an empty client.
                    if (BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(warehouseDropDown.getText())&& !isPhotoSet && UserLoginInfo.getInstances().getIsSysBranch() && !branchId.equals(taxRateText)) {
                        clientSpinner.setText("", "");
                    }

                }else if (bean.has("DefaulstClientList")) {
                    // Otherwise the first default client is used and its overdue status queried.
                    JSONArray json = bean.getJSONArray("DefaulstClientList");
                    if (json.length() > 0) {
                        clientSpinner.setText(json.getJSONObject(0).getString("ClientId"), json.getJSONObject(0).getString("ClientName"));
                        commonBusiness.queryIsOverdueByClientName(json.getJSONObject(0).getString("ClientName"));
                        clientRank = BusiUtil.getValue(json.getJSONObject(0),"ClientRank"); //客户等级
                        clientLink2 = BusiUtil.getValue(json.getJSONObject(0),"ClientLink");
                        branchText = BusiUtil.getValue(json.getJSONObject(0),"ClientTel");
                        clientAddress = BusiUtil.getValue(json.getJSONObject(0),"ClientAddress");
                        clientLinkView.setText(clientLink);
                        clientTelView.setText(clientTel);
                        sendAddressView.setText(receAddress);
                    } else {
                        clientSpinner.setText("", "");
                    }
                } else {
                    clientSpinner.setText("", "");
                }
            }


            // A known client outside order mode sets the sale type.
            if (StringUtil.isStringNotEmpty(clientSpinner.getSelectedId()) && StringUtil.isStringEmpty(orderId))
                saleStorageBusiness.querySaleTypeByClient(clientSpinner
                        .getSelectedId());

            /**
             * 从销售单详情跳转过来的 默认不设置账户
             */
            if(isFromSaleDetail() ) return;


            // The account default also sets the branch id from its row.
            if (StringUtil.isStringNotEmpty(branchId)) {
                if (bean.has("DefaulstAccountList")) {
                    JSONArray json = bean.getJSONArray("DefaulstAccountList");
                    if (json.length() > 0) {
                        accountId = json.getJSONObject(0).getString("AccountId");
                        accountType = json.getJSONObject(0).getString("AccountType");
                        accountDropDown.setText(accountId, json.getJSONObject(0).getString("AccountName"));
                        branchId = json.getJSONObject(0).getString("BranchId");

                        SharedPreferences discountPref = getSharedPreferences(APPConstants.SharedPreferences_URL, 0);
                        FormEditText discountRateAmt = (FormEditText) findViewById(R.id.discountRate);
                        // The stored discount mode for this branch is restored, except in order
                        // mode.
                        if(discountPref.contains(customerCode+clientKey+branchId) && !getIntent().hasExtra("SaleOrderId")){
                            isDiscountByRate = discountPref.getBoolean(customerCode + clientKey+branchId,true);
                            ImageView discountType =  (ImageView) findViewById(R.id.discount_type_img);
                            if(isDiscountByRate){
                                discountType.setImageResource(R.drawable.icon_discount_rate);
                                discountRateAmt.setText("100");
                            }else {
                                discountType.setImageResource(R.drawable.icon_discount_amt);
                                discountRateAmt.setText("0.00");
                            }
                        }
                    } else {
                        accountId = "";
                        accountDropDown.setText(accountId,"");
                    }
                } else {
                    accountId = "";
                    accountDropDown.setText(accountId,"");
                }
            } else {
                accountId = "";
                accountDropDown.setText(accountId,"");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a SaleDetail extra was passed, which covers both copy and order mode.
     */
    private boolean isFromSaleDetail(){
        return getIntent().hasExtra("SaleDetail");
    }




    /**
     * 添加或更新商品进列表
     */
    private void addOrUpdateProduct(JSONObject productObj, double count, String salePrice, double yongjin, String priceType) {
        // Adds a product to listData or merges it, as the static helper does. A new line gets
        // codes, unit, prices, tax from defaultSaleTaxRate, stock, serials and a reference price.
        // Example: count 2 at 10.00 with 13% gives SaleAmt 20.00, TaxAmt 2.60, AfterTaxAmt 22.60.
        if (listData == null)//初始化数据
            listData = new ArrayList<Map<String, Object>>();
        try {
            // An empty price counts as 0.00.
            if (StringUtil.isStringEmpty(salePrice))
                salePrice = "0.00";
            String productid = productObj.getString("ProductId");
            String unitId = productObj.getString("UnitId");
            // Finds a line with the same product, unit and formatted price.
            int mapIndex = findListDataIndex(productid, unitId, salePrice);//查找商品、单位、价格相同的行

            //当前该商品,商品属性,商品价格 在列表中已存在,则更新数量
            if (mapIndex != -1) {

                Map<String, Object> exitsMap = listData.get(mapIndex);
                // Counts add up and amounts are rebuilt from the total count.
                double tCount = StringUtil.strToDouble(exitsMap.get("SaleCount").toString());
                tCount = StringUtil.add(tCount, count);
                exitsMap.put("SaleCount", StringUtil.doubleToStringForCount(tCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
                double saleAmt = StringUtil.mul(tCount, StringUtil.strToDouble(salePrice));//销售额

                // Tax uses the system default rate, replacing the shared rate.
                taxRateStr = defaultSaleTaxRate;//销售税率
                double taxAmt = StringUtil.mul(saleAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));//税额
                clientId = StringUtil.parseMoneyEdit(taxAmt + "", BaseActivity.MoneyDecimalDigits);//格式化

                exitsMap.put("TaxAmt", clientId);
                afterTaxAmt = StringUtil.parseMoneyEdit(taxAmt + saleAmt + "", BaseActivity.MoneyDecimalDigits);
                exitsMap.put("AfterTaxAmt", afterTaxAmt);

                //销售额
                exitsMap.put("SaleAmt", StringUtil.parseMoneyEdit(saleAmt + "", BaseActivity.MoneyDecimalDigits));
                //销售序列号
                if (exitsMap.get("SNManage").toString().equals("1") && exitsMap.containsKey("SNList")) {
                    JSONArray snListResult = productObj.getJSONArray("SNList");
                    JSONArray oldSnList = (JSONArray) exitsMap.get("SNList");
                    for (int i = 0; i < snListResult.length(); i++) {
                        oldSnList.put(snListResult.get(i));
                    }
                    // Merged serials are also tracked per product in allSnMap.
                    addSnListToMap(snListResult, productid);
                }
            }
            //否则，新增进列表
            else {
                // No matching line: a new line is built from the product JSON.
                Map<String, Object> customMap = new HashMap<String, Object>();

                double saleAmt = StringUtil.mul(count, StringUtil.strToDouble(salePrice));//销售额

                int snManage = productObj.getInt("SNManage");
                String productCode = productObj.getString("ProductCode");
                String productName = productObj.getString("ProductName");
                String lowSalePrice = productObj.getString("LowerPrice");
                double db = StringUtil.strToDouble(lowSalePrice);

                String pfPrice = productObj.getString("PFPrice");
                String productform = productObj.getString("ProductForm");
                String specialPrice = BusiUtil.getValue(productObj, "SpecialPrice");
                String ioUnitName, ioUnitRatio, barCode;
                // IsMain "0" means the product was picked in a non-main unit, so the cur* fields
                // give the barcode, unit and ratio.
                if ("0".equals(BusiUtil.getValue(productObj, "IsMain"))) {
                    barCode = productObj.getString("curBarCode");
                    ioUnitName = productObj.getString("curUnitName");
                    ioUnitRatio = productObj.getString("curUnitRatio");
                    unitId = productObj.getString("curUnitId");
                } else {
                    barCode = productObj.getString("BarCode");
                    ioUnitName = productObj.getString("UnitName");
                    ioUnitRatio = productObj.getString("UnitRatio");
                }

                if (StringUtil.isStringEmpty(salePrice)) {
                    salePrice = "0.00";
                }

                String isDecimal = productObj.getString("IsDecimal");
                String contactId = UserLoginInfo.getInstances().getContactId();
                String sobId = UserLoginInfo.getInstances().getSobId();
                String curStoreCount = productObj.getString("CurStoreCount");

                double s = StringUtil.strToDouble(salePrice);
                taxRateStr = defaultSaleTaxRate;//销售税率
                double taxAmt = StringUtil.strToDouble(taxRateStr) * saleAmt / 100;
                clientId = StringUtil.parseMoneyEdit(taxAmt + "", BaseActivity.MoneyDecimalDigits);
                afterTaxAmt = StringUtil.parseMoneyEdit(taxAmt + saleAmt + "", BaseActivity.MoneyDecimalDigits);

                customMap.put("SNManage", snManage + "");
                customMap.put("TaxRate", taxRateStr);
                customMap.put("TaxAmt", clientId);
                customMap.put("AfterTaxAmt", afterTaxAmt);
                customMap.put("ProductCode", productCode + "");
                customMap.put("ProductUnit", unitId + "");//ID
                customMap.put("BarCode", barCode + "");
                customMap.put("PFPrice", pfPrice + "");
                customMap.put("ProductName", productName + "");

                if (StringUtil.isStringNotEmpty(priceType))
                    customMap.put("PriceType", priceType + "");

                customMap.put("ProductForm", productform + "");
                customMap.put("ProductUnitName", ioUnitName + "");
                customMap.put("UnitRatio", ioUnitRatio + "");
                customMap.put("ProductId", productid + "");

                //销售额
                customMap.put("SaleAmt", StringUtil.parseMoneyEdit(saleAmt + "", BaseActivity.MoneyDecimalDigits));
                customMap.put("SalePrice", StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits));
                customMap.put("SaleCount", StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));

                customMap.put("ContactId", contactId);
                customMap.put("IsDecimal", isDecimal + "");
                customMap.put("CurStoreCount", curStoreCount + "");
                customMap.put("LowSalePrice", lowSalePrice + "");

                if (StringUtil.isStringNotEmpty(specialPrice))
                    customMap.put("SpecialPrice", specialPrice + "");


                // With line discounts on, the rate is computed against LSPrice for retail or
                // NormalPFPrice for wholesale.
                if (isDiscountEnabled) {
                    if (isRetail) {
                        customMap.put("DiscountRate", ProductUtils.computeDiscountRate(productObj.getString("LSPrice"), salePrice));
                    } else {
                        customMap.put("DiscountRate", ProductUtils.computeDiscountRate(productObj.getString("NormalPFPrice"), salePrice));
                    }

                }

                // Serials chosen with the product go into the line and into allSnMap.
                if (productObj.has("SNList")) {
                    customMap.put("SNList", productObj.getJSONArray("SNList"));
                    addSnListToMap(productObj.getJSONArray("SNList"), productid);
                }

                customMap.put("SOBId", sobId);

                // The reference price follows the sale type.
                if (isRetail) {
                    customMap.put("RefPrice", productObj.getString("LSPrice"));
                } else {
                    customMap.put("RefPrice", productObj.getString("NormalPFPrice"));
                }

                // A price below LowerPrice only warns; the line is still added.
                if (isCheckSalePrice == 1 && s < db) {
                    AndroidUtil.showToastMessage(baseContext, getString(R.string.sale_price_too_low), Toast.LENGTH_LONG);
                }

                listData.add(customMap);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes the list on restart when isDialogShowing is set; otherwise it sets the flag so the
     * following restart refreshes.
     */
    @Override
    protected void onRestart() {

        if (isDialogShowing) {
            refreshProductView();
        } else {
            isDialogShowing = true;
        }
        super.onRestart();
    }


    /**
     * Set after the base info has been collapsed once, so later refreshes do not collapse it
     * again.
     */
    private boolean isBaseDataShown;


    private FormEditText saleRemarkEdit;

    /**
     * 刷新商品列表视图
     */
    private void refreshProductView() {

        // With lines: summary visible, warehouse field hidden, base info collapsed once, totals
        // recomputed, branch locked. Without lines the same layout shows the add button and skips
        // the totals.
        if (listData.size() > 0) {
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.selected_product).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
            findViewById(R.id.ll_sale_type_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_client_top).setVisibility(View.VISIBLE);
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
            findViewById(R.id.warehouse_line).setVisibility(View.GONE);
            // Single-warehouse mode outside product type 2 shows the warehouse name, or a
            // placeholder when none is chosen.
            if (!(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) && BusiUtil.getProductType() != 2) {
                if (StringUtil.isStringNotEmpty(warehouseId)) {
                    ((TextView) findViewById(R.id.warehouse_name)).setText(warehouseName);
                } else {
                    warehouseName = "";
                    ((TextView) findViewById(R.id.warehouse_name)).setText("无出库仓库");
                }
            } else {
                ((TextView) findViewById(R.id.warehouse_name)).setVisibility(View.GONE);
            }

            if (isRetail) {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
            } else {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
            }
            // Outside order mode the tip shows how many lines are selected.
            if (StringUtil.isStringEmpty(orderId)) {
                ((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() + "种");

                if (!isBaseDataShown) {
                    findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                    if (warehouseDropDown != null) {
                        warehouseDropDown.setFirstLineVisiable(true);
                    }
                    findViewById(R.id.base_info).setVisibility(View.GONE);
                    isBaseDataShown = true;

                }
            }
            // Keeps the keyboard hidden when returning to the form.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Rebuilds all amounts from listData.
            calculateMoney();
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            // Once lines exist the branch cannot change.
            if (branchDropDown != null) {
                branchDropDown.setOnClickListener(null);
                branchDropDown.setArrawVisible(false);
            }
        } else {
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            findViewById(R.id.selected_product).setVisibility(View.GONE);
            findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
            findViewById(R.id.ll_sale_type_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_client_top).setVisibility(View.VISIBLE);
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            findViewById(R.id.add_product_btn_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.warehouse_line).setVisibility(View.GONE);

            if (!(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) && BusiUtil.getProductType() != 2)
                ((TextView) findViewById(R.id.warehouse_name)).setText(warehouseName);
            else
                ((TextView) findViewById(R.id.warehouse_name)).setVisibility(View.GONE);

            if (isRetail) {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
            } else {
                ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
            }
            if (StringUtil.isStringEmpty(orderId) && !isBaseDataShown) {
                findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                if (warehouseDropDown != null) {
                    warehouseDropDown.setFirstLineVisiable(true);
                }
                findViewById(R.id.base_info).setVisibility(View.GONE);
                isBaseDataShown = true;
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            if (branchDropDown != null) {
                branchDropDown.setOnClickListener(null);
                branchDropDown.setArrawVisible(false);
            }

        }
        // For a copy or an order, one toast reports filtered stopped or deleted items, and the
        // flags are then cleared.
        if (StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(orderId)) {
            if (hasStoppedProduct || hasDeletedProduct) {
                if (hasStoppedPackage) {
                    AndroidUtil.showToastMessage(baseContext, getString(R.string.filter_stop_product_tip), Toast.LENGTH_LONG);
                } else {
                    AndroidUtil.showToastMessage(baseContext, getString(R.string.filter_stop_product_tip1), Toast.LENGTH_LONG);
                }
            } else if (hasStoppedPackage) {
                if (BusiUtil.getProductType() == 51) {
                    AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip_for_order), Toast.LENGTH_LONG);
                } else {
                    AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip), Toast.LENGTH_LONG);
                }
            }
            hasStoppedProduct = false;
            hasDeletedProduct = false;
            hasStoppedPackage = false;
        }
    }

    /**
     * 计算税额
     */
    private void refreshDiscountAmt() {

        // With sale tax on, tax is shown after the discount. Each line's tax is SaleAmt × TaxRate
        // / 100, then scaled by rate/100 or by (sale - discount) / sale. Example: 100 at 13% with
        // rate 90 gives 11.70. With money mode on a 200 sale and discount 20 the 13 becomes 11.70.
        if (1 == isOpenSaleTaxRate) {
            String discount = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();

            int productLength = listData.size();

            double rateAmt = 0;

            for (int i = 0; i < productLength; i++) {
                Map<String, Object> map = listData.get(i);
                String saleAmt = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
                String taxRate = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
                double tempTaxRate = StringUtil.strToDouble(saleAmt) * StringUtil.strToDouble(taxRate) / 100;
                // A non-numeric discount keeps the full tax.
                if (isDiscountByRate) {
                    if (StringUtil.isInputNumberAllowZero(discount)) {
                        rateAmt += tempTaxRate * StringUtil.strToDouble(discount) / 100;
                    } else {
                        rateAmt += tempTaxRate;
                    }
                } else {
                    if (StringUtil.isInputNumberAllowZero(discount)) {
                        double saleAmt1 = StringUtil.strToDouble(dataType);
                        if (saleAmt1 != 0) {
                            // Money mode scales by the share left after the discount; a zero sale
                            // amount adds nothing.
                            rateAmt += (saleAmt1 - StringUtil.strToDouble(discount)) / saleAmt1 * tempTaxRate;
                        }
                    } else {
                        if (StringUtil.strToDouble(dataType) != 0) {
                            rateAmt += tempTaxRate;
                        }
                    }
                }
            }
            // With tax off the tax row is hidden.
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(rateAmt + "", BaseActivity.MoneyDecimalDigits));
        } else {
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
            findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
        }
    }

    /**
     * 重新计算金额
     */
    public void calculateMoney() {

        // Sums over lines: the tax-inclusive total, the pre-tax total and the item count. Example:
        // 100 at 13% plus 50 at 0% give 163.00, 150.00 and 2 lines' counts.
        Double sumSalePrice = new Double(0);
        paidAmount = 0;
        Double sumSaleAmt = new Double(0);

        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> map = listData.get(i);
            String saleAmt = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
            String taxRate = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
            double newCount = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            // The tax-inclusive amount is recomputed from SaleAmt and TaxRate, not read from
            // AfterTaxAmt.
            sumSaleAmt += StringUtil.strToDouble(saleAmt) + ((StringUtil.strToDouble(saleAmt)) * (StringUtil.strToDouble(taxRate)) / 100);
            sumSalePrice += StringUtil.strToDouble(saleAmt);
            paidAmount = DoubleUtil.add(paidAmount, newCount);
        }
        String productNum = StringUtil.formatCount(paidAmount, UserLoginInfo.getInstances().getCountDecimalDigits());

        ((TextView) findViewById(R.id.total_product_count)).setText("共" + productNum + "件");

        // Tax-inclusive base for the discount.
        pendingAccountType = StringUtil.parseMoneyEdit(sumSaleAmt + "", BaseActivity.MoneyDecimalDigits);

        // Pre-tax amount shown and used by the discount conversions.
        dataType = StringUtil
                .parseMoneyView(sumSalePrice + "", BaseActivity.MoneyDecimalDigits);
        ((TextView) findViewById(R.id.saleAmt)).setText(dataType);

        // After tax and totals, the discount field is set to its own text to rerun its watcher,
        // which refreshes the sale-amount display.
        refreshDiscountAmt();
        calculate();

        ((FormEditText) findViewById(R.id.discountRate)).setText(((FormEditText) findViewById(R.id.discountRate))
                .getText());

    }

    /**
     * 计算合计
     */
    public void calculate() {
        // Order matters: updateDepositAndReceived reads discountEdit, which updateShouldPayAmt has
        // just written.
        updateShouldPayAmt();
        updateDepositAndReceived();
    }

    /**
     * Cleared around the programmatic discount update.
     */
    private boolean isDiscountTextChangable;

    /**
     * 更新应收金额
     */
    private void updateShouldPayAmt() {
        // Payable amount from the tax-inclusive total and the discount, plus the other amount,
        // with odd rounding applied. In order mode with changed counts the money discount is first
        // recomputed from the per-line shares.
        String discount = ((FormEditText) findViewById(R.id.discountRate)).getText();
        double saleAmt;
        double discountDecimal;
        double shouldPayAmt;
        if (isDiscountByRate) {
            // Rate mode: e.g. rate 90 on 113.00 gives 101.70.
            shouldPayAmt = StringUtil.strToDouble(discount) * StringUtil.strToDouble(pendingAccountType) / 100;
        } else {
            // Money mode needs a non-zero sale amount; otherwise the fraction is 1.
            if (StringUtil.strToDouble(dataType) != 0) {
                // The first call after switching to money mode skips the recomputation.
                if (!isDiscountEditing && !hasDiscount) {
                    hasDiscount = true;
                } else {
                    if (!isDiscountEditing && isOriginalCountTracked) {
                        int newProductCount = 0;
                        boolean hasReturnProduct = false;
                        double sumDisAmt = 0;
                        // Per line: an unchanged count keeps its DisAmt, a lower count gets
                        // SingleDisAmt × min(count, still-open count), a higher count keeps
                        // DisAmt. Example: 2.50 per unit cut from 4 to 2 units gives 5.00.
                        for (Map<String, Object> map : listData) {
                            double newCount = Double.parseDouble(map.get("SaleCount").toString());
                            newProductCount += newCount;
                            Double originProductCount = (Double) map.get("OriginalCount");
                            if (newCount != originProductCount) {
                                if (newCount < originProductCount) {
                                    Double originNoRetCount = (Double) map.get("OriginalNoReturnCount");//原单最大可退数
                                    Double originDiscountSingle = (Double) map.get("SingleDisAmt");//原折扣单价
                                    sumDisAmt = StringUtil.add(sumDisAmt, StringUtil.mul(originDiscountSingle, Math.min(newCount, originNoRetCount)));

                                } else {
                                    sumDisAmt = StringUtil.add(sumDisAmt, (Double) map.get("DisAmt"));
                                }
                                hasReturnProduct = true;
                            } else {
                                sumDisAmt = StringUtil.add(sumDisAmt, (Double) map.get("DisAmt"));
                            }
                        }
                        // With no changed line and the same total count the full order discount is
                        // used.
                        if (hasReturnProduct == false && originalProductCount == newProductCount) {
                            sumDisAmt = maxDiscountAmt;
                        }
                        // Never more than the order discount.
                        sumDisAmt = Math.min(sumDisAmt, maxDiscountAmt);
                        discount = DoubleUtil.getPriceStr(sumDisAmt, UserLoginInfo.getInstances().getPriceDecimalDigits());
                        isDiscountTextChangable = false;
                        ((FormEditText) findViewById(R.id.discountRate)).setText(discount);
                        isDiscountTextChangable = true;
                    }

                }
                saleAmt = StringUtil.strToDouble(dataType);
                // Fraction kept = (sale - discount) / sale, e.g. (100 - 10) / 100 = 0.9.
                discountDecimal = StringUtil.div(StringUtil.sub(saleAmt, StringUtil.strToDouble(discount)), saleAmt);

            } else {
                discountDecimal = 1;
            }
            // A discount above the sale amount or below zero resets to 0.00 with a toast.
            if (discountDecimal > 1 || discountDecimal < 0) {
                discountDecimal = 1;
                ((FormEditText) findViewById(R.id.discountRate)).setText("0.00");
                showToastMessage(getString(R.string.discount_too_larger));
            }
            // The fraction applies to the tax-inclusive total, e.g. 0.9 × 113 = 101.70.
            shouldPayAmt = StringUtil.mul(StringUtil.strToDouble(pendingAccountType), discountDecimal);
        }
        // The other amount is added after the discount.
        String actuallyShouldPayAmt = StringUtil.parseMoneyEdit(shouldPayAmt + StringUtil.strToDouble(otherAmtEdit.getText()) + "",
                BaseActivity.MoneyDecimalDigits);

        // With odd-amount processing on, the payable amount and the odd amount are shown apart,
        // and discountEdit gets the reduced amount.
        if (UserLoginInfo.getInstances().getOddProcess() != 0) {//有抹零才展示抹零金额
            String[] shouldPayStr = splitOddAmount(actuallyShouldPayAmt);
            ((TextView) findViewById(R.id.fet_fraction_amt)).setText(shouldPayStr[1]);
            findViewById(R.id.ll_fet_fraction_amt).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(shouldPayStr[0]);
            discountEdit.setText(shouldPayStr[0]);
            discountEdit.setIntBold();
        } else {
            // Without odd processing both fields get the full payable amount.
            discountEdit.setText(actuallyShouldPayAmt);
            discountEdit.setIntBold();
            ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(actuallyShouldPayAmt);
        }

    }

    /**
     * 更新抵扣金额和实收
     */
    private void updateDepositAndReceived() {
        // Splits the payable amount into deposit deduction and the rest, then fills actual pay.
        // Example: payable 300 with deposit 100 deducts 100 and leaves 200; payable 80 with
        // deposit 100 deducts 80 and leaves 0.00.
        String actuallyShouldPayAmt = discountEdit.getText();
        if (customerDeposit > 0) {//定金>0，比较定金和单据总额
            double diff = StringUtil.strToDouble(actuallyShouldPayAmt) - customerDeposit;
            // A negative payable also takes this branch, deducting the whole deposit.
            if (diff >= 0 || StringUtil.strToDouble(actuallyShouldPayAmt) < 0) {//包括零
                actuallyShouldPayAmt = StringUtil.parseMoneyEdit(StringUtil.doubleToString(diff),
                        BaseActivity.MoneyDecimalDigits);
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText(StringUtil
                        .parseMoneyEdit(StringUtil.doubleToString(customerDeposit),
                                BaseActivity.MoneyDecimalDigits));
            } else {
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText(actuallyShouldPayAmt);
                actuallyShouldPayAmt = StringUtil.parseMoneyEdit("0", BaseActivity.MoneyDecimalDigits);
            }
        }

        // Mobile accounts must collect exactly the remaining amount, so the field is filled and
        // locked.
        if ("1".equals(accountType) || "2".equals(accountType)) {
            actualPayEdit.setText(actuallyShouldPayAmt);
            actualPayEdit.setState(false, true);
        } else {
            // Before any user input actual pay follows the payable amount, or stays empty when
            // auto-complete is off. After input the typed value is kept.
            if (!isPhotoUploaded) {
                if (isAutoCompleteReceAmt) {
                    actualPayEdit.setText(actuallyShouldPayAmt);
                } else {
                    actualPayEdit.setText("");
                }
            } else {
                actualPayEdit.setText(actualPayEdit.getText());
            }
            actualPayEdit.setState(true, true);
        }
        actualPayEdit.getText();
    }


    /**
     * 拆分零头金额
     */
    private String[] splitOddAmount(String amount) {
        // Returns the payable amount and the odd amount removed, both with the price digits.
        // Following the mode comments, 123.46 gives 123.40/0.06 (mode 1), 123.00/0.46 (mode 2),
        // 123.50/-0.04 (mode 3) and 123.00/0.46 (mode 4).
        String[] shouldPayStr = new String[2];//0是应收，1是零头额
        int process = UserLoginInfo.getInstances().getOddProcess();
        if (process == 0) {//不抹零
            shouldPayStr[0] = amount;
            shouldPayStr[1] = DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits());
        } else {
            if (process == 1) {//向下抹零到角
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (process == 2) {//向下抹零到元
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (process == 3) {//四舍五入到角
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
            } else if (process == 4) {//四舍五入到元
                shouldPayStr[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
            }
            // The odd amount is the original minus the rounded value, so rounding up gives a
            // negative odd amount.
            shouldPayStr[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(amount, shouldPayStr[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
        }
        return shouldPayStr;
    }

	/**
	 * 销售商品列表数据
	 */

	private void showBaseInfo(){
		// Shows base info with the warehouse and bill number locked.
		this.findViewById(R.id.show_base_data).setVisibility(View.GONE);
		warehouseDropDown.setDisable(false);
		warehouseDropDown.setClickable(false);
		amountEdit.setState(false,false);
		amountEdit.setVisibility(View.VISIBLE);
		this.findViewById(R.id.base_info).setVisibility(View.VISIBLE);
	}

	/**
	 * Continues after a client check: 1 opens product selection, 2 scanning, 3 reapplies the sale
	 * type and prices.
	 */
	private void next(int type){
		if (type == 1) {
			launchProductSelect(ProductSelectActivity.class);
		}
		else if(type == 2){
			startScanActivity();
		}else if(type == 3){
			applySaleTypeAndPrices();
		}
	}

	/**
	 * Looks up the client by name, then continues with the requested action.
	 */
	private void checkClientThenNext(final String name, final int type) {
		clientBusiUserUtil.queryClientInfoByName(name, result -> onClientQueriedThenNext(type, result)); //查找客户
	}

	/**
	 * An unknown client proceeds with no binding. A known client fills contacts and must fit the
	 * branch; if it is bound to another salesman, the user needs the see-other-clients right.
	 */
	private void onClientQueriedThenNext(int type, JSONObject result) throws JSONException {
		boolean isExist = result.getJSONObject("Data").getBoolean("ClientIsExist");
		if (!isExist) {
			checkUserWarehouseThenNext(type);
			clientBusiUserUtil.reset();//没有此客户，则清除客户业务员，在保存时会判断是否新增客户
			return;
		}
		JSONObject data = result.getJSONObject("Data");
		clientBusiUserUtil.setData(data);
		fillClientInfo(data);
		// A client that does not fit this branch stops the action with a toast.
		if (!clientBusiUserUtil.isBranchOK(branchId)) {
			showToastMessage(getString(R.string.client_repeat_tip));
			return;
		}
		if (!BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient) && clientBusiUserUtil
				.hasUser() && !clientBusiUserUtil.isNowUser()) {
			alert(getString(R.string.no_perm_sale_tip));
			clientBusiUserUtil.reset();
		} else {
			refreshSaleUser();
			checkUserWarehouseThenNext(type);
		}
	}

	private void checkUserWarehouseThenNext(final int type) {
		// Only a client bound to another salesman with a single warehouse chosen needs the server
		// check; otherwise the action goes on at once.
		if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser()) {
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
				next(type);
				return;
			}else if (!StringUtil.isStringNotEmpty(warehouseId)) {
				next(type);
				return;
			}
			JSONObject jo = new JSONObject();
			try {
				jo.put("UserId", clientBusiUserUtil.getClientBusiUserId());
				jo.put("WarehouseId", warehouseId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AsyncRequestUtil.getInstance(this)
					.request(obj -> onWarehousePermCheckedThenNext(type, obj), jo, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		} else {
			next(type);
		}
	}

	/**
	 * The action goes on even without the right, but the handler is cleared.
	 */
	private void onWarehousePermCheckedThenNext(int type, JSONObject obj) throws JSONException {
		boolean isOK = obj.getBoolean("Data");
		if (isOK) {
			next(type);
		} else {
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			salesmanDropDown.setText("");
			next(type);
		}
	}

	/**
	 * The client's contact, phone and address become the delivery fields.
	 */
	private void fillClientInfo(JSONObject data) {
		clientLink = BusiUtil.getValue(data, "ClientLink");
		clientTel = BusiUtil.getValue(data, "ClientTel");
		receAddress = BusiUtil.getValue(data, "ClientAddress");

		clientLinkView.setText(clientLink);
		clientTelView.setText(clientTel);
		sendAddressView.setText(receAddress);
	}

	/**
	 * Save path with a client check: a handler and a client name are required, then the client is
	 * looked up.
	 */
	private void checkClientThenSave(String name) {
		if (StringUtil.isStringEmpty(salesmanDropDown.getText())) {
			showToastMessage("请选择经手人");
			findViewById(R.id.show_base_data).performClick();
			((ScrollView) findViewById(R.id.scroll_view)).fullScroll(View.FOCUS_UP);
			return;
		}
		if (StringUtil.isStringEmpty(name)) {
			showToastMessage("请选择客户");
			return;
		}
		clientBusiUserUtil.queryClientInfoByName(name, result -> onClientQueriedForSave(result));
	}

	/**
	 * New client: saving creates it and needs the add right. Known client: it must fit the branch.
	 * Unbound or self-bound clients save at once; clients bound to another salesman are allowed
	 * only with the right and after a warehouse check.
	 */
	private void onClientQueriedForSave(JSONObject result) throws JSONException {
		if (!result.getJSONObject("Data").getBoolean("ClientIsExist")) {
			// 客户不存在时，保存会新增客户，需要新增客户的权限
			if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)) {
				alert("对不起，您暂无新增客户的权限");
				return;
			}
			clientBusiUserUtil.reset();
			saveService();
			return;
		}
		clientBusiUserUtil.setData(result.getJSONObject("Data"));
		if (!clientBusiUserUtil.isBranchOK(branchId)) {
			showToastMessage(getString(R.string.client_repeat_tip));
			return;
		}
		if (!clientBusiUserUtil.hasUser()) {
			clientBusiUserUtil.reset();
			saveService();
		} else if (clientBusiUserUtil.isNowUser()) {
			refreshSaleUser();
			saveService();
		} else if (BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)) {
			// The binding's salesman must have rights for the bill's warehouses.
			AsyncRequestUtil.getInstance(this).request(obj -> onSaveWarehousePermChecked(obj),
					UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? buildMultiWarehousePermParams() : buildWarehousePermParams(),
					APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		} else {
			alert(getString(R.string.no_perm_sale_tip));
		}
	}

	private void onSaveWarehousePermChecked(JSONObject result) throws JSONException {
		// Without rights the save stops and the handler is reset to the binding.
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? !hasAllPerm(result.getJSONArray("Data"))
				: !result.getBoolean("Data")) {
			alert(String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，该员工无对应出库仓库权限，不可开单。",
					clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName()));
			refreshSaleUser();
			return;
		}
		// If the handler already is the bound salesman the save continues; otherwise the user is
		// told it changed and confirms.
		if (clientBusiUserUtil.isSameUser(salesmanDropDown.getSelectValue())) {
			saveService();
		} else {
			refreshSaleUser();
			confirm(String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，不可更改",
					clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName()), (dialog, which) -> onConfirmSave(dialog, which));
		}
	}

	private void onConfirmSave(DialogInterface dialog, int which) {
		saveService();
	}

	/**
	 * Updates the handler from the client's binding when a name is given.
	 */
	private void queryClientBusiUser(String name) {
		if (StringUtil.isStringEmpty(name)) {
			return;
		}
		clientBusiUserUtil.queryClientInfoByName(name, result -> onClientBusiUserQueried(result));
	}

	private void onClientBusiUserQueried(JSONObject result) throws JSONException {
		if (!result.getJSONObject("Data").getBoolean("ClientIsExist")) {
			clientBusiUserUtil.reset();
			refreshSaleUser();
			return;
		}
		clientBusiUserUtil.setData(result.getJSONObject("Data"));
		if (!clientBusiUserUtil.hasUser()) {
			clientBusiUserUtil.reset();
		}
		refreshSaleUser();
		// With lines and a warehouse, a binding to another salesman is checked for warehouse
		// rights.
		if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && listData.size() > 0
				&& StringUtil.isStringNotEmpty(warehouseId)) {
			AsyncRequestUtil.getInstance(this).request(obj -> onBusiUserWarehousePermChecked(obj),
					UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? buildMultiWarehousePermParams() : buildWarehousePermParams(),
					APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		}
	}

	private void onBusiUserWarehousePermChecked(JSONObject result) throws JSONException {
		if (!result.getBoolean("Data")) {
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			salesmanDropDown.setText(salesmanId, "");
		}
	}

	/**
	 * 业务员仓库权限查询参数，多仓时带上已选商品的所有仓库
	 */
	private JSONObject buildWarehousePermParams() {
		// The multi-warehouse branch mirrors buildMultiWarehousePermParams; single mode sends the
		// chosen warehouse.
		JSONObject params = new JSONObject();
		try {
			params.put("UserId", clientBusiUserUtil.getClientBusiUserId());
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				Set<String> warehouseIds = new HashSet<>();
				for (Map<String, Object> item : listData) {
					String id = item.get("WarehouseId").toString();
					if (StringUtil.isStringNotEmpty(id)) {
						warehouseIds.add(id);
					}
				}
				Iterator<String> iterator = warehouseIds.iterator();
				try {
					JSONArray array = new JSONArray();
					while (iterator.hasNext()) {
						array.put(new JSONObject().put("WarehouseId", iterator.next()));
					}
					params.put("WarehouseIds", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				params.put("WarehouseId", warehouseId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * 多仓时业务员仓库权限查询参数
	 */
	private JSONObject buildMultiWarehousePermParams() {
		// Distinct non-empty warehouses of the lines.
		Set<String> warehouseIds = new HashSet<>();
		for (Map<String, Object> item : listData) {
			String id = item.get("WarehouseId").toString();
			if (StringUtil.isStringNotEmpty(id)) {
				warehouseIds.add(id);
			}
		}
		Iterator<String> iterator = warehouseIds.iterator();
		JSONObject params = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			while (iterator.hasNext()) {
				array.put(new JSONObject().put("WarehouseId", iterator.next()));
			}
			params.put("UserId", clientBusiUserUtil.getClientBusiUserId());
			params.put("WarehouseIds", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Checks the bound salesman's rights when a warehouse is chosen.
	 */
	private void checkBusiUserWarehousePerm() {
		if (StringUtil.isStringNotEmpty(warehouseId)) {
			AsyncRequestUtil.getInstance(this)
					.request(obj -> onWarehousePermChecked(obj), buildWarehousePermParams(), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		}
	}

	private void onWarehousePermChecked(JSONObject result) throws JSONException {
		if (!result.getBoolean("Data")) {
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			salesmanDropDown.setText(salesmanId, "");
		}
	}

  /**
   * True when a warehouse is set or not needed. Multi-warehouse needs none, and product type 2
   * takes the user's default warehouse. Otherwise a toast asks for one and false is returned.
   */
  private boolean checkWarehouseSelected() {
    // 判断仓库是否存在，若不存在，停止执行
    if (!StringUtil.isStringNotEmpty(warehouseId)) {
      if (StringUtil.isStringEmpty(warehouseId)) {
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
          return true;
        }
        if (BusiUtil.getProductType() == 2) {
          warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
          return true;
        } else {
          //若没有设置默认出库仓库，则提示
          Toast.makeText(baseAct, getString(R.string.select_warehouse_tip), Toast.LENGTH_LONG).show();
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

	/**
	 * The remark button offers what is still missing. onClick reads its text to decide the action,
	 * so the labels here and there must stay the same.
	 */
	private void refreshRemarkButton() {
		if (BusiUtil.getProductType() == 2) {
			if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE) {
				findViewById(R.id.remark_btn).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.remark_btn)).setText("整单备注");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			}
		} else {
			// Both remark and image shown: no button. Remark only: offer image. Image only: offer
			// remark. Neither: "更多功能" opens a menu with both.
			if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE
					&& findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
				findViewById(R.id.remark_btn).setVisibility(View.GONE);
			} else if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE) {
				((TextView) findViewById(R.id.remark_btn)).setText("图片附件");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			} else if (findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
				((TextView) findViewById(R.id.remark_btn)).setText("整单备注");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.remark_btn)).setText("更多功能");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Back closes the payment popup first. While a barcode payment is pending it asks before
	 * leaving; otherwise it goes through confirmExit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(paymentPopup != null && paymentPopup.isShowing()){
				setBackgroundAlpha(1.0f);
				paymentPopup.dismiss();
			}else{
				if(isLoaded){
					confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？", (dialog, which) -> finishAfterConfirm(dialog, which));
				}else{
					confirmExit(false);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishAfterConfirm(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * With no lines the screen closes at once. Otherwise the user can keep going or leave, and
	 * leaving clears the lines and serials and asks list screens to reload.
	 */
	private void confirmExit(boolean saleToList) {
		// 未选择商品时直接退出，无需提示
		if (listData.size() <= 0) {
			this.finish();
			listData.clear();
			return;
		}
        String tips = getString(R.string.no_save_sale_tip);
        if (!StringUtil.isStringEmpty(orderId))
          tips = getString(R.string.no_save_order_sale_tip);
		Dialog dialog = AndroidUtil.initSureDialog(0, this, tips, "继续结算", "确认退出",
            (dialog1, which) -> dismissDialog(dialog1, which),
            (dialog2, which) -> onExitConfirmed(saleToList, dialog2, which), false);
		dialog.show();
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * saleToList opens the sale list; otherwise the screen is closed.
	 */
	private void onExitConfirmed(boolean saleToList, DialogInterface dialog, int which) {
		if (saleToList) {
			openSaleList();
		} else {
			listData.clear();
			allSnMap = null;
			finish();
			BaseListActivity.isRunReloadOnce = true;
		}
	}

	/**
	 * Opens product selection (request 44) with the current lines, client, warehouse, branch, sale
	 * type and order data. Sale type 0 is retail, 1 wholesale.
	 */
	private void launchProductSelect(Class c){
		// Serial selections and the shared tax rate are reset for the new selection.
		snJSONArrayPerMerchandise = null;
		taxRateStr = defaultSaleTaxRate;
		ProductSelectLaunchUtil.launchActivityForSale(this
		,c
		,44
		,isRetail ? 0 :1
		,clientSpinner.getText(),clientRank,warehouseName, warehouseId
		,billNo,branchId,UserLoginInfo.getInstances().getIsAllowNegativeInventory()
		, isDiscountEnabled, isCheckSalePrice==1,
		UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
		,lastSaleId,itemsArray
		, orderId
		,null == billData ? "" : billData.toString()
		,UserLoginInfo.getInstances().getIsOpenIO(), UserLoginInfo.getInstances().getIsOpenSaleTaxRate()
		,UserLoginInfo.getInstances().getSaleTaxRate(), isFromOrder, false
		, true
		, clientSpinner.getSelectedId());
	}

	/**
	 * Reprices every plain line after the sale type or client prices change. Priority: special
	 * price (7), then recent price (3), then the tier price for clientRank 1 to 3 (99), then the
	 * retail (1) or wholesale (2) price, falling back to RefPrice. Amounts, tax and discount rate
	 * are rebuilt.
	 */
	private void recalculateProductPrices() {
		if (listData != null && listData.size() > 0) {
			for(int i=0, len = listData.size(); i< len; i++) {
				Map<String,Object> item = listData.get(i);

				// 带有 PTId 的明细不重新计算价格
				if (!item.containsKey("PTId") || !StringUtil.isStringNotEmpty(item.get("PTId").toString())) {
					// Package lines keep their prices.
					double saleCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "SaleCount"));
					int priceType;
					String dealPrice = "";//参考价
					double saleAfterPrice = 0.00;
					if(item.containsKey("SpecialPrice")){//直接价
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "SpecialPrice"));
						priceType = 7;
					}else if(item.containsKey("NearPrice")){//近期价
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "NearPrice"));
						priceType = 3;
					}else if(clientRank.equals("1") && item.containsKey("PFPrice1") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "PFPrice1"))){//阶梯价1
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice1"));
						priceType = 99;
					}else if(clientRank.equals("2") && item.containsKey("PFPrice2") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "PFPrice2"))){//阶梯价2
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice2"));
						priceType = 99;
					}else if(clientRank.equals("3") && item.containsKey("PFPrice3") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "PFPrice3"))){//阶梯价3
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice3"));
						priceType = 99;
					}else{
						priceType = 2;//批发价
						if (isRetail) {
							priceType =1;
							if(item.containsKey("ProductSalePrice"))//零售价
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "ProductSalePrice"));
							else
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "RefPrice"));
						}else{
							if(item.containsKey("PFPrice"))
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice"));
							else
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "RefPrice"));
						}
					}

					// 零售价或批发价作为参考价
					if (isRetail)
						dealPrice = BusiUtil.getValueFromMap(item, "ProductSalePrice");
					else
						dealPrice = BusiUtil.getValueFromMap(item, "PFPrice");

					// Example: count 3 at 12 with 13% gives 36, tax 4.68, 40.68.
					double afterTaxAmt = StringUtil.mul(saleCount, saleAfterPrice);

                    double taxRate = StringUtil.strToDouble(BusiUtil.getValueFromMap(item,"TaxRate"));

                    double taxAmt = StringUtil.mul(afterTaxAmt, StringUtil.div(taxRate,100));

                    double aftAmt=StringUtil.add(afterTaxAmt, taxAmt);

					item.put("PriceType",priceType+"");
                    // Discount rate = price / reference × 100; a zero reference gives 100.00.
                    if (isDiscountEnabled){
                      if(StringUtil.strToDouble(dealPrice) == 0){
                        item.put("DiscountRate","100.00");

                      }else{
                        item.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(saleAfterPrice
                            , StringUtil.strToDouble(dealPrice)), 100), 2));

                      }
                    }
					item.put("SalePrice",saleAfterPrice+"");
					item.put("RefPrice",dealPrice+"");
					item.put("SaleAmt",afterTaxAmt+"");
                    item.put("TaxAmt",taxAmt+"");
					item.put("AfterTaxAmt",aftAmt+"");

				}
			}
		}
	}


    // 暂存商品数据
    boolean isDataLoaded;
    /**
     * Cached drop-down replies; an empty object means not loaded yet.
     */
    private JSONObject warehouseData = new JSONObject();
    private JSONObject branchData = new JSONObject();
    private JSONObject accountData = new JSONObject();

    /**
     * Dispatches every click on the form by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_product) {
            onAddProductClick();
        } else if (id == R.id.selected_product) {
            launchProductSelect(ProductSelectedListActivity.class);
        } else if (id == R.id.code_btn) {
            onScanClick();
        } else if (id == R.id.more_btn) {
            Button btn = (Button) findViewById(R.id.more_btn);
            LinearLayout moreLayout = (LinearLayout) findViewById(R.id.more_info);

            moreLayout.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);
        } else if (id == R.id.warehouse) {

            // Product type 1 always reloads warehouses, because the branch can change.
            isDialogShowing = false;

            // 数据未加载时先查询，否则直接弹出选择框
            if (warehouseData.length() == 0 || BusiUtil.getProductType() == 1) {
                WarehouseRepository.queryWareHouseDropDownList(jsonObject -> showWarehouseDialog(jsonObject), branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0", "1");
            } else {
                try {
                    if (warehouseData.getJSONArray("Data").length() == 0)
                        AndroidUtil.showToast("您无可选的仓库");
                    else {
                        selectDialog = new CommonSelectDialog(this, 1, 2, branchId, warehouseData,
                                new CommonSelectDialog.ICallBack() {
                                    public void setBranch(String branchId, String branchName) {
                                        SaleAddActivity.this.setBranch(branchId, branchName);
                                    }

                                    public void setAccount(String accountId, String accountName, String branchId) {
                                        SaleAddActivity.this.setAccount(accountId, accountName, branchId);
                                    }

                                    public void setWarehouse(String warehouseId, String warehouseName, String branchId) {
                                        SaleAddActivity.this.setWarehouse(warehouseId, warehouseName, branchId);
                                    }
                                });
                        selectDialog.setSelectId(warehouseId);
                        selectDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.branch) {

            // 数据未加载时先查询，否则直接弹出选择框
            if (branchData.length() == 0) {
                BranchRepository.queryBranchList(jsonObject -> showBranchDialog(jsonObject));
            } else {
                selectDialog = new CommonSelectDialog(this, 1, 3, branchId, branchData, new CommonSelectDialog.ICallBack() {
                    public void setBranch(String branchId, String branchName) {
                        SaleAddActivity.this.setBranch(branchId, branchName);
                    }

                    public void setAccount(String accountId, String accountName, String branchId) {
                        SaleAddActivity.this.setAccount(accountId, accountName, branchId);
                    }

                    public void setWarehouse(String warehouseId, String warehouseName, String branchId) {
                        SaleAddActivity.this.setWarehouse(warehouseId, warehouseName, branchId);
                    }
                });
                selectDialog.setSelectId(branchId);
                selectDialog.show();
            }
        } else if (id == R.id.account) {
            // 数据未加载时先查询，否则直接弹出选择框
            if (accountData.length() == 0) {
                AccountRepository.queryAccountDropDownList(jsonObject -> showAccountDialog(jsonObject), branchId, 1, Integer.MAX_VALUE, !isAllAccountQuery, false, false);
            } else {
                try {
                    if (accountData.getJSONArray("Data").length() == 0) {
                        AndroidUtil.showToast("您无可选的结算账户");
                    } else {
                        selectDialog = new CommonSelectDialog(this, 1, 1, branchId, accountData,
                                new CommonSelectDialog.ICallBack() {
                                    public void setBranch(String branchId, String branchName) {
                                        SaleAddActivity.this.setBranch(branchId, branchName);
                                    }

                                    public void setAccount(String accountId, String accountName, String branchId) {
                                        SaleAddActivity.this.setAccount(accountId, accountName, branchId);
                                    }

                                    public void setWarehouse(String warehouseId, String warehouseName, String branchId) {
                                        SaleAddActivity.this.setWarehouse(warehouseId, warehouseName, branchId);
                                    }
                                });
                        selectDialog.setSelectId(accountId);
                        selectDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.saleUser) {
            // A client-bound salesman cannot be changed here; an empty one triggers a rights check
            // that may restore it.
            if (clientBusiUserUtil.hasUser()) {
                if (StringUtil.isStringEmpty(salesmanId)) {
                    checkUserWarehousePerm();
                }
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("SelectedId", salesmanDropDown.getSelectValue());
            intent.putExtra("ActionType", "3");
            intent.putExtra("SelectType", "1");
            intent.putExtra("BranchId", branchId);
            // Multi-warehouse passes all line warehouses so the salesman list can check rights.
            intent.putExtra("WarehouseId", UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? getWarehouseIds() : warehouseId);
            intent.putExtra("IsEmployee", isEmployee);
            intent.putExtra("VerifyWarehousePerm", salesmanDropDown.getVerifyWarehousePerm());
            intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
            intent.putExtra("ShowLookOther", true);
            if (2 == BusiUtil.getProductType()) {
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
            } else {
                intent.setAction(WiseActions.SelectOperaterList_Action);
            }
            startActivityForResult(intent, 3);

            isDialogShowing = false;
        } else if (id == R.id.show_base_data) {
            showBaseInfo();
        } else if (id == R.id.ll_sale_type) {

            // The sale type cannot change once lines exist, except in order mode.
            if (listData.size() > 0 && StringUtil.isStringEmpty(orderId))
                return;

            ArrayList<String> arrDialog = new ArrayList<String>();
            arrDialog.add("零售");
            arrDialog.add("批发");
            // The third entry has no action.
            contextPad = new DialogShowContextPad(this, getString(R.string.select_saleType_tip), arrDialog, new View.OnClickListener[]{clickedView -> onRetailSelected(clickedView), clickedView -> onWholesaleSelected(clickedView), null});
            contextPad.show();
        } else if (id == R.id.discount_btn) {
            final TextView discountType = (TextView) findViewById(R.id.discount_type_txt);
            final FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);

            ArrayList<String> arrDialog = new ArrayList<String>();
            arrDialog.add("折扣率(%)");
            arrDialog.add("折扣额(元)");

            // Picking a mode resets the discount field.
            contextPad = new DialogShowContextPad(this, getString(R.string.select_discount_type), arrDialog, new View.OnClickListener[]{clickedView -> switchToPercentDiscount(discountType, discountRate, clickedView), clickedView -> switchToMoneyDiscount(discountType, discountRate, clickedView), null});
            contextPad.show();
        } else if (id == R.id.send_msg_btn) {
            showSendDialog();
        } else if (id == R.id.remark_btn) {

            // The action follows the button's label from refreshRemarkButton.
            if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("更多功能")) {
                List<String> arrDialog = new ArrayList<String>();
                arrDialog.add("上传纸质单据");
                arrDialog.add("整单备注");

                contextPad = new DialogShowContextPad(this, "", arrDialog, new View.OnClickListener[]{clickedView -> onImageUploadClick(clickedView), clickedView -> showRemarkDialog(clickedView), null});
                contextPad.show();
            } else if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("图片附件")) {
                uploadImageUtil.showContextPad(0);
            } else {
                // Remark dialog; saving hides the button because the remark row now shows.
                final EditSendDialog dialog = new EditSendDialog(SaleAddActivity.this, true);

                // 点击整单备注弹窗中的取消
                dialog.getBtn_cancel_remark().setOnClickListener(clickedView -> {
                    onRemarkClear(dialog, clickedView);
                });

                dialog.getBtn_save_remark().setOnClickListener(clickedView -> {
                    onRemarkSaveAndShow(dialog, clickedView);
                });
                dialog.show();
            }
        } else if (id == R.id.ll_saleRemark) {
            // Edits the existing remark; cancelling clears and hides it.
            final EditSendDialog dialog = new EditSendDialog(this, true);

            dialog.getSaleRemark().setText(((TextView) findViewById(R.id.saleRemark)).getText().toString());

            // 点击整单备注弹窗中的取消
            dialog.getBtn_cancel_remark().setOnClickListener(clickedView -> {
                onRemarkClearAndHide(dialog, clickedView);
            });

            dialog.getBtn_save_remark().setOnClickListener(clickedView -> onRemarkSaveAndRefresh(dialog, clickedView));
            dialog.show();
        } else if (id == R.id.main_send_ll) {
            showSendDialog();
        } else if (id == R.id.deposit_image) {
            // Toggles the deposit deduction; turning it on fills the full deposit again.
            if (isDeductDepositEnabled) {
                ((ImageView) findViewById(R.id.deposit_image)).setImageResource(R.drawable.unable);
                findViewById(R.id.fet_deductDeposit).setVisibility(View.GONE);
                findViewById(R.id.fet_deductDeposit_line).setVisibility(View.GONE);
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText("0");
                isDeductDepositEnabled = false;
            } else {
                ((ImageView) findViewById(R.id.deposit_image)).setImageResource(R.drawable.able);
                findViewById(R.id.fet_deductDeposit).setVisibility(View.VISIBLE);
                findViewById(R.id.fet_deductDeposit_line).setVisibility(View.VISIBLE);
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText(StringUtil.doubleToStr(customerDeposit, MoneyDecimalDigits));
                isDeductDepositEnabled = true;
            }
        }
    }







    boolean isShowWarehouse;

    //已返回最近成交价的商品数
    private volatile int priceIndex = 0;




    /**
     * Caches the warehouse reply and shows the picker, or a toast when it is empty.
     */
    private void showWarehouseDialog(JSONObject wareHouseData) throws JSONException {
        this.warehouseData = wareHouseData;
        if(warehouseData.getJSONArray("Data").length()==0){
            AndroidUtil.showToast("您无可选的仓库");
            return;
        }
        CommonSelectDialog dialog = selectDialog = new CommonSelectDialog(SaleAddActivity.this, 1, 2, branchId, wareHouseData, new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String branchId, String branchName) {
                SaleAddActivity.this.setBranch(branchId, branchName);
            }

            @Override
            public void setAccount(String id, String account,String interestRates) {
                SaleAddActivity.this.setAccount(id, account,interestRates);
            }

            @Override
            public void setWarehouse(String id, String warehouse,String warehouseType) {
                SaleAddActivity.this.setWarehouse(id, warehouse,warehouseType);
            }
        });
        dialog.setSelectId(warehouseId);
        dialog.show();
        VdsAgent.showDialog(dialog);
    }

    /**
     * Caches the branch list and shows the picker with the current branch marked.
     */
    private void showBranchDialog(JSONObject jsonBets) {
        this.branchData = jsonBets;
        CommonSelectDialog branchDialog =  selectDialog = new CommonSelectDialog(SaleAddActivity.this, 1, 3, branchId, jsonBets, new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String id, String branchName) {
                SaleAddActivity.this.setBranch(id, branchName);
            }

            @Override
            public void setAccount(String id, String account,String interestRates) {
                SaleAddActivity.this.setAccount(id, account,interestRates);
            }

            @Override
            public void setWarehouse(String id, String warehouse,String warehouseType) {
                SaleAddActivity.this.setWarehouse(id, warehouse,warehouseType);
            }
        });
        branchDialog.setSelectId(branchId);
        branchDialog.show();
        VdsAgent.showDialog(branchDialog);
    }

    /**
     * Caches the account list and shows the picker, or a toast when it is empty.
     */
    private void showAccountDialog(JSONObject accountData) throws JSONException {
        this.accountData = accountData;
        if(accountData.getJSONArray("Data").length()==0){
            AndroidUtil.showToast("您无可选的结算账户");
            return;
        }
        CommonSelectDialog dialog = selectDialog = new CommonSelectDialog(SaleAddActivity.this, 1, 1, branchId, accountData, new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String branchId, String branchName) {
                SaleAddActivity.this.setBranch(branchId, branchName);
            }

            @Override
            public void setAccount(String accountId, String accountName,String accountType) {
                SaleAddActivity.this.setAccount(accountId, accountName,accountType);
            }

            @Override
            public void setWarehouse(String warehouseId, String warehouseName,String warehouseType) {
                SaleAddActivity.this.setWarehouse(warehouseId, warehouseName,warehouseType);
            }
        });
        dialog.setSelectId(accountId);
        dialog.show();
        VdsAgent.showDialog(dialog);
    }



    /**
     * Retail: prices are reloaded through the client check when needed.
     */
    private void onRetailSelected(View view) {
        isRetail = true;
        reloadPrices();

        contextPad.dismiss();
        contextPad.dismiss();
    }

    private void onWholesaleSelected(View view) {
        isRetail = false;
        reloadPrices();

        contextPad.dismiss();
    }

    /**
     * Switching to a rate starts at 100 (no discount) and recomputes.
     */
    private void switchToPercentDiscount(TextView saleTypeView, FormEditText discountRateEdit, View view) {
        //切换为折扣
        saleTypeView.setText("%");
        isDiscountByRate = true;
        discountRateEdit.setText("100");
        discountRateEdit.setIsInputMoney(false);
        discountRateEdit.setText("100");
        calculate();

        refreshDiscountAmt();
        contextPad.dismiss();
    }

    /**
     * Switching to money starts at 0.00; hasDiscount false skips one spreading pass in
     * updateShouldPayAmt.
     */
    private void switchToMoneyDiscount(TextView saleTypeView, FormEditText discountAmtEdit, View view) {

        saleTypeView.setText("元");
        discountAmtEdit.setIsInputMoney(true);
        isDiscountByRate = false;
        discountAmtEdit.setText("0.00");

        hasDiscount = false;
        calculate();

        refreshDiscountAmt();
        contextPad.dismiss();
    }

    /**
     * Opens the upload pad from the "more" menu.
     */
    private void onImageUploadClick(View view) {
        uploadImageUtil.showContextPad(0);
        contextPad.dismiss();
    }

    //备注
    private void showRemarkDialog(View view){
        // Opens the remark dialog from the "more" menu.
        EditSendDialog dialog = new EditSendDialog(this,true);
        dialog.getBtn_cancel_remark().setOnClickListener(v -> onRemarkCancel( dialog,v));
        dialog.getBtn_save_remark().setOnClickListener(v -> onRemarkSave( dialog, v));
        dialog.show();
        VdsAgent.showDialog(dialog);
        contextPad.dismiss();
    }
    /*
     * 取消备注
     */
    private void onRemarkCancel(EditSendDialog dialog,View v){
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        dialog.dismiss();

    }
    /*
     * 保存备注
     */
    private void onRemarkSave(EditSendDialog dialog,View v){
        // An empty remark is rejected.
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }
        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        ((TextView)findViewById(R.id.remark_btn)).setText("图片附件");
        dialog.dismiss();
    }

    /**
     * Cancel clears the remark text but leaves the row as it is.
     */
    private void onRemarkClear(EditSendDialog dialog, View view) {
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        dialog.dismiss();
    }

    /**
     * Saving shows the remark and hides the button.
     */
    private void onRemarkSaveAndShow(EditSendDialog dialog, View view) {
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }
        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        findViewById(R.id.remark_btn).setVisibility(View.GONE);
        dialog.dismiss();
    }

    /**
     * Cancel on an existing remark removes it completely.
     */
    private void onRemarkClearAndHide(EditSendDialog dialog, View view) {
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);
        refreshRemarkButton();
        dialog.dismiss();
    }

    /**
     * Updates the remark text and the button label.
     */
    private void onRemarkSaveAndRefresh(EditSendDialog dialog, View view) {
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        refreshRemarkButton();
        dialog.dismiss();
    }

    /**
     * 发货信息 弹窗
     */
    private void showSendDialog() {
        // Delivery dialog. The date defaults to today. When no delivery contact was entered, the
        // client's default contact, phone and address are offered.
        EditSendDialog dialog = new EditSendDialog(this,false);
        if(StringUtil.isStringEmpty(sendDate)) sendDate = CommonUtil.getNowDateStr();

        if(StringUtil.isStringEmpty(clientLink)&&
                StringUtil.isStringEmpty(clientTel)&&
                StringUtil.isStringEmpty(receAddress)){
            dialog.getSendLink().setText(clientLink2);
            dialog.getSendTel().setText(branchText);
            dialog.getSendRemark().setText(clientAddress);
        }else {
            dialog.getSendLink().setText(clientLink);
            dialog.getSendTel().setText(clientTel);
            dialog.getSendRemark().setText(receAddress);
        }
        dialog.getSendDate().setText(sendDate);

        // Shows the stored card selection.
        dialog.getSync_to_client_info().setText(memberCardNo);

        dialog.getBtn_cancel().setOnClickListener(view -> onSendCancel(dialog,view));
        dialog.getBtn_save().setOnClickListener(view -> onSendSave(dialog,view));
        dialog.show();
        VdsAgent.showDialog(dialog);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput( clientNameView, 0);
    }

    /**
     * Cancel clears all delivery data and hides the section.
     */
    private void onSendCancel(EditSendDialog dialog,View view){
        sendDate = "";
        clientLink = "";
        clientTel = "";
        receAddress = "";

        receDateView.setText(sendDate);
        clientLinkView.setText(clientLink);
        clientTelView.setText(clientTel);
        sendAddressView.setText(receAddress);

        findViewById(R.id.main_send_ll).setVisibility(View.GONE);
        findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);
        dialog.dismiss();
        hasSendInfo = false;
    }

    /**
     * Save copies the dialog values into the fields and views and turns the section on.
     */
    private void onSendSave(EditSendDialog dialog,View view){
        findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);

        sendDate=dialog.getSendDate().getText();
        clientLink=dialog.getSendLink().getText();
        clientTel=dialog.getSendTel().getText();
        receAddress=dialog.getSendRemark().getText().toString();
        memberCardNo=dialog.getSync_to_client_info().getSelectValue();

        receDateView.setText(sendDate);
        clientLinkView.setText(clientLink);
        clientTelView.setText(clientTel);
        sendAddressView.setText(receAddress);

        dialog.dismiss();

        findViewById(R.id.send_msg_btn).setVisibility(View.GONE);

        hasSendInfo = true;
    }

    /**
     * The local value is isRetailMode(), not the sale type. When it is true the client is checked
     * first (action 3); otherwise prices apply directly.
     */
    private void reloadPrices() {
        boolean isRetail = isRetailMode();
        if (isRetail)
            checkClientThenNext(clientSpinner.getText(), 3);
        else
            applySaleTypeAndPrices();
    }

    /**
     * Shows the sale type and, when the user may see prices for it, reprices. In order mode each
     * line's recent prices are requested, and the list is repriced after the last reply. Otherwise
     * the totals are recomputed.
     */
    private void applySaleTypeAndPrices() {
        boolean isRetail = this.isRetail;
        if(isRetail){
            ((TextView)findViewById(R.id.sale_type_str)).setText("零售");
        }else{
            ((TextView)findViewById(R.id.sale_type_str)).setText("批发");
        }

        // Without the right to see the chosen price type nothing is repriced.
        if(!(isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) || (!isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)))){
            return;
        }

        if(StringUtil.isStringNotEmpty(orderId)){
            // The reply counter restarts for this round.
            priceIndex = 0;
            for(Map map : listData){
                requestNearPrice(map,(object) -> onNearPriceResponse(map,object));
            }
        }else{
            calculate();
        }
    }

    /**
     * Stores the price levels on the line; the list is repriced once the number of replies equals
     * the number of lines.
     */
    private void onNearPriceResponse(Map map ,JSONObject object) throws JSONException {
        applyPriceLevels(map, object.getJSONArray("Data"));
        priceIndex++;
        //所有商品的价格都返回后再刷新
        if(listData.size()==priceIndex){
            recalculateProductPrices();
            refreshProductView();
        }
    }

    /**
     * Reads reply prices: type 7 is the special price, 6 the recent price, 99 the client tier
     * price with its rank. Missing prices are removed from the line so repricing falls through to
     * the next level.
     */
    private void applyPriceLevels(Map<String, Object> product, JSONArray data) {
        int size = data.length();
        String nearPrice = "";
        String specicalPrice = "";
        String clientPrice = "";
        String clientRank = "";
        // 定义返回来的价格
        for(int i = 0; i < size; i++) {
            try {
                JSONObject json = data.getJSONObject(i);
                if(json.getInt("Type") == 7) {
                    specicalPrice = BusiUtil.getValue(json, "Price");
                } else if(json.getInt("Type") == 6) {
                    nearPrice = BusiUtil.getValue(json, "Price");
                } else if(json.getInt("Type") == 99) {
                    clientRank = BusiUtil.getValue(json, "ClientRank");
                    clientPrice = BusiUtil.getValue(json, "Price");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 设置各种价格到product中
        if(StringUtil.isStringNotEmpty(nearPrice))
            product.put("NearPrice", nearPrice);// 最近成交价
        else
            product.remove("NearPrice");
        if(StringUtil.isStringNotEmpty(specicalPrice))
            product.put("SpecialPrice", specicalPrice);// 特价
        else
            product.remove("SpecialPrice");
        // 按客户等级设置对应的批发价
        this.clientRank = clientRank;
        // Rank 1, 2 or 3 stores the tier price under PFPrice1 to PFPrice3; empty or "0" stores
        // none.
        if(StringUtil.isStringNotEmpty(clientRank) && !clientRank.equals("0")) {
            switch(clientRank) {
                case "1":
                    product.put("PFPrice1", clientPrice);
                    break;
                case "2":
                    product.put("PFPrice2", clientPrice);
                    break;
                case "3":
                    product.put("PFPrice3", clientPrice);
                    break;
            }
        }
    }

    /**
     * Asks the server for a line's recent prices for this client name and branch.
     */
    private void requestNearPrice(Map<String, Object> m, SuccessCallBack callBack) {
        JSONObject object = new JSONObject();
        try {
            object.put("Type", "1");
            object.put("ProductUnit", m.get("ProductUnit"));
            object.put("ProductId", m.get("ProductId"));
            object.put("CSName", clientSpinner.getText());
            object.put("BranchId", branchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance(SaleAddActivity.this).request(callBack, object, APPUrl.URL_queryProductNearPrice);
    }

    /**
     * 添加商品
     */
    private void onAddProductClick() {
        // Needs a warehouse first. isRetailMode then decides whether the client is checked before
        // selection.
        if(!checkWarehouseSelected())
            return;

        if(isRetailMode())
            checkClientThenNext(clientSpinner.getText(), 1);
        else
            launchProductSelect(ProductSelectActivity.class);
    }

    /**
     * True outside product type 2 when the client is not bound to the current user.
     */
    private boolean isRetailMode() {
        return BusiUtil.getProductType() != 2 && !clientBusiUserUtil.isNowUser();
    }

    /**
     * Scanning needs a warehouse; isDialogShowing is set so the next restart refreshes.
     */
    private void onScanClick() {
        if(checkWarehouseSelected()) {
            if(isRetailMode())
                checkClientThenNext(clientSpinner.getText(), 2);
            else
                startScanActivity();
        }

        isDialogShowing =true;
    }

    private void startScanActivity() {
        // IsOpenIO 0 uses the scan screen for sales without warehouse IO; both screens return with
        // request 12.
        boolean noWarehouse = IsOpenIO == 0;
        if(!noWarehouse){
            Intent intent = new Intent (WiseActions.Scan_Action);
            intent.putExtra("IsBusiContinuousScan",true);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("BillType",1);
            intent.putExtra("class","SaleAddActivity");
            intent.putExtra("SaleType", isRetail?0:1);
            intent.putExtra("ContactName", clientSpinner.getText());
            intent.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
            intent.putExtra("ClientRank", clientRank);
            startActivityForResult(intent,12);
        }else{
            Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
            intent.putExtra("IsBusiContinuousScan",true);
            intent.putExtra("IsNoWarehouseScan",true);
            intent.putExtra("isSaleType",isRetail); //是否为零售 true为零售
            intent.putExtra("class","SaleAddActivity");
            intent.putExtra("IsCheckSalePrice", isCheckSalePrice);
            intent.putExtra("WarehouseId",warehouseId);
            intent.putExtra("IsSale",isRetail);
            intent.putExtra("BillType",1);
            intent.putExtra("SaleType", isRetail?0:1);
            intent.putExtra("ContactName", clientSpinner.getText());
            intent.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
            intent.putExtra("ClientRank", clientRank);
            startActivityForResult(intent, 12);
        }

    }



    /**
     * 把SNlist添加至所有SN map的对应key中(原value+此时SNlist)
     * @param analysisSNs
     * @param productId
     */
    private void addSnListToMap(JSONArray analysisSNs, String productId){
        // Appends serials to the product's list in allSnMap, creating the map and the list when
        // needed. An empty array adds nothing.
        if (allSnMap == null){
            allSnMap = new HashMap<String,List<JSONObject>>();
        }
        if (analysisSNs.length() == 0) return;

        if (allSnMap.containsKey(productId)){
            List<JSONObject> list = allSnMap.get(productId);
            for (int i = 0; i < analysisSNs.length(); i++){
                try {
                    list.add(analysisSNs.getJSONObject(i));
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,list);
        }else{
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < analysisSNs.length(); i++){
                try {
                    list.add(analysisSNs.getJSONObject(i));
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,list);
        }
    }

    /**
     * 判断sn计数是否一致
     * @return
     */
    private boolean isSnCountValid(){
        // Valid when serials are off or IO is on. Otherwise every serial-managed line needs an
        // SNList whose length equals its SaleCount, e.g. count 3 with 2 serials fails.
        if (listData != null && listData.size() != 0){
            for (int i = 0; i < listData.size(); i++){
                Map singleMap = listData.get(i);
                String isSNManaged = singleMap.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
                double saleCount = StringUtil.strToDouble(singleMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                if (isOpenSn) {
                    if (IsOpenIO == 0) {
                        if (!"0".equals(isSNManaged) && !StringUtil.isStringEmpty(isSNManaged)) {
                            if (singleMap.containsKey("SNList")) {
                                JSONArray psnListArr = (JSONArray) singleMap.get("SNList");
                                int size = (psnListArr != null) ? psnListArr.length() : 0;
                                if (size != saleCount) {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }else{
            return true;
        }
    }

    /**
     * Returns the key's value as a string, or "" when it is missing or unreadable.
     */
    private String getJsonStringOrEmpty(JSONObject obj, String key)
    {
        if(obj.has(key)){
            try
            {
                return obj.getString(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return "";
            }
        }else
            return "";
    }
    /**
     * Shake detection for the help page runs only while the screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 注册监听器函数
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * The accelerometer listener is released when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 取消监听器
        if (sensorManager != null) {
           sensorManager.unregisterListener(sensorEventListener);
        }
    }
    /**
     * Undoes the EventBus registration from onCreate and stops the network timer.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        timer.cancel();
    }

    /**
     * Opens help for copy mode or new sale, depending on saleId.
     */
    public void shakeAction() {
        Intent i = new Intent();
        i.setClass(baseContext, HelpPageActivity.class);
        if(StringUtil.isStringNotEmpty(saleId))
            i.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Copy);
        else
            i.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Add);
        startActivity(i);
    }

    /**
     * Every exit stops the network timer.
     */
    @Override
    public void finish()
    {
        super.finish();
        if(timer != null)
            timer.cancel();
    }

    /**
     * Shown once the order lines are back. A positive deposit shows the deposit row, whose watcher
     * caps the deduction. The title is set, the order form filled and the date set to now.
     */
    private void initDepositView()
    {
        if(customerDeposit > 0)
        {
            final FormEditText deductDepositEdit = (FormEditText)findViewById(R.id.fet_deductDeposit);
            findViewById(R.id.ll_deposit).setVisibility(View.VISIBLE);
            TextView sale_order_deposit = (TextView)findViewById(R.id.sale_order_deposit);
            sale_order_deposit.setText("剩余订金："+ StringUtil.parseMoneySplitView(StringUtil.doubleToString(customerDeposit),BaseActivity.MoneyDecimalDigits));
            // For mobile accounts actual pay = payable - deduction. Example: 100 - 30 = 70; a
            // deduction above the payable amount gives 0.00 and is trimmed to the payable amount.
            deductDepositEdit.addOnTextChangeListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence sequence, int i, int j, int k)
                {
                    double di = StringUtil.strToDouble(sequence.toString());
                    // A deduction above the deposit is reset to the deposit with a toast.
                    if (di > customerDeposit)
                    {
                        deductDepositEdit.setText(StringUtil.doubleToStr(customerDeposit, BaseActivity.MoneyDecimalDigits));
                        AndroidUtil.showToastMessage(baseContext, getString(R.string.deduction_deposit_larger), 1);
                    }else{
                        refreshDebt();
                        if ("1".equals(accountType) || "2".equals(accountType))
                        {
                            double deductDepositAmount = StringUtil.strToDouble(deductDepositEdit.getText());
                            double actAmount = StringUtil.strToDouble(discountEdit.getText()) - deductDepositAmount;
                            if (actAmount >= 0)
                                actualPayEdit.setText(StringUtil.doubleToString(actAmount));
                            else {
                                actualPayEdit.setText("0.00");
                                deductDepositEdit.setText(StringUtil.doubleToString(actAmount+deductDepositAmount));
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int i, int j, int k)
                {
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                }
            });
        }
        titleBar.setTitle("新增订单转销售");
        findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
        // Fills the order header from billData.
        if(StringUtil.isStringNotEmpty(billData.toString())){
           try {
               initOrderFormData();
           }catch(JSONException e){
               e.printStackTrace();
           }
        }
        DropDownView formatDate = (DropDownView)findViewById(R.id.saleDate);
        formatDate.setText(CommonUtil.getNowTimeStr());
    }

    /**
     * 计算总金额
     * */
    private double calcTotalAmount(String otherAmt)
    {
        // With line discounts on, each SalePrice becomes the undiscounted price SalePrice / (rate
        // / 100), and the discounted one is kept in DiscountPrice. The method returns
        // Σ(undiscounted - discounted) × count plus the value passed in. Example: 45 at rate 90
        // becomes 50.00, and count 2 adds 10. This changes listData just before saveSale sends it.
        double totalAmount = 0.0d;
        for(Map<String, Object> map : listData)
        {
            if(isDiscountEnabled)
            {
                double salePrice = BusiUtil.getValueFromMap(map,"SalePrice",0.0);
                double discountRate = BusiUtil.getValueFromMap(map, "DiscountRate", 100.0);
                map.put("DiscountPrice",map.get("SalePrice"));
                // A rate of 0 makes the price 0.
                if (discountRate == 0){
                    map.put("SalePrice",StringUtil.parseMoneyEdit("0",MoneyDecimalDigits));
                }else{
                    map.put("SalePrice",DoubleUtil.getPriceStr(DoubleUtil.div(salePrice,DoubleUtil.div(discountRate, 100)), BaseActivity.MoneyDecimalDigits));
                }
                totalAmount += DoubleUtil.mul(Double.toString(DoubleUtil.sub(map.get("SalePrice").toString(),map.get("DiscountPrice").toString())),
                                                        map.get("SaleCount").toString());
            }else{
                // With line discounts off the discount keys are removed.
                map.remove("DiscountPrice");
                map.remove("DiscountRate");
            }
        }
        return DoubleUtil.add(Double.toString(totalAmount), otherAmt);
    }


    /**
     * Checks whether the client's bound salesman may use the bill's warehouses before putting them
     * back as handler.
     */
    private void checkUserWarehousePerm()
    {
        JSONObject reqData = new  JSONObject();

        try {
            reqData.put("UserId",clientBusiUserUtil.getClientBusiUserId());
            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                Set<String> warehouseIdList = new HashSet<>();
                // Without lines only the view is refreshed and an empty list is sent.
                if (listData.size() <= 0){
                    refreshProductView();
                }else{
                    for (Map<String, Object> single:listData){
                        String singleId = single.get("WarehouseId").toString();
                        if (StringUtil.isStringNotEmpty(singleId))
                            warehouseIdList.add(singleId);
                    }

                }
                Iterator iterator = warehouseIdList.iterator();
                JSONArray jsonArray = new JSONArray();
                while(iterator.hasNext()){
                    JSONObject item = new JSONObject();
                    item.put("WarehouseId", iterator.next());
                    jsonArray.put(item);
                }
                reqData.put("WarehouseIds",jsonArray);
            }else{
                reqData.put("WarehouseId",warehouseId);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance(this).request(response -> {
            onWarehousePermResult(response);
        },reqData, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);



    }

    /**
     * With rights the bound salesman becomes the handler; otherwise a tip screen explains what to
     * check.
     */
    private void onWarehousePermResult(JSONObject json) throws JSONException {
        boolean isHavePerm = false;
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            JSONArray jsonArray = json.getJSONArray("Data");
            isHavePerm = hasAllPerm(jsonArray);
        } else {
            isHavePerm = json.getBoolean("Data");
        }
        if (isHavePerm) {
            salesmanDropDown.setText(clientBusiUserUtil.getClientBusiUserId(), clientBusiUserUtil.getClientBusiUserName());
            salesmanId = clientBusiUserUtil.getClientBusiUserId();
        } else {
            TipActivity.launchActivity(this,
                    String.format("该客户【%s】关联的业务员【%s】无当前出库仓库权限，请做以下检查：",clientSpinner.getText(),clientBusiUserUtil.getClientBusiUserName()),
                    "1、仓库或客户是否选择正确；\n2、该业务员是否具备当前选择的出库仓库权限；",
                    "*请前往网页端“员工管理”菜单中检查",
                    "请选择经手人");
        }
    }

    //选中商品后显示的结果
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyProduct(ShowSelectedProductEvent event){
        // EventBus delivers the chosen products on the main thread. The lines are rebuilt from the
        // selection JSON, and the chosen warehouse is taken over if given. Orders with no lines
        // close; otherwise orders go to initDepositView and new sales refresh the view. Warehouse
        // rights are checked in both cases.
        isFromOrder = false;
        LogUtil.d("selectedProductJson",event.getSelectedProductJson());
        try {
            lastSaleId = event.getSelectedProductJson();
            // listData is replaced by a new list built from the selection, not merged.
            listData = SaleTranslateUtil.translateToList(lastSaleId,UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),isRetail?0:1,UserLoginInfo.getInstances().getIsOpenIO(),billData );
        }catch (Exception e){
            e.printStackTrace();
        }

        if (StringUtil.isStringNotEmpty(event.getWarehouseId())){
            warehouseId = event.getWarehouseId();
            warehouseName = event.getWarehouseName();
        }
        try {
            // In order mode an empty selection ends the conversion.
            if (StringUtil.isStringNotEmpty(orderId)) {
                if (listData.size() == 0) {
                    finish();
                    return;
                } else {
                    initDepositView();
                }
            } else {
                refreshProductView();
            }
            //检查仓库权限
            checkWarehousePerm(salesmanDropDown.getSelectValue());
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the posting thread. It builds a presenter for the scanned product with the same sale
     * settings as product selection and shows the single-product dialog.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void showProductDialog(ScanEvent event){
        ProductBean product = ProductBean.objectFromData(event.getProductInfo());

        ScanProductPresenter mPrensenter;
        SelectSingleProductBaseContract.View v = new SelectSingleProductSimpleDialog(this);
        mPrensenter = new ScanProductPresenter(v, ProductSelectLaunchUtil.putIntentDataToProductSelectBean(ProductSelectLaunchUtil.getSaleIntent(isRetail?0:1,clientNameView.getText().toString(),clientRank,warehouseName,
                warehouseId,billNo,branchId,UserLoginInfo.getInstances().getIsAllowNegativeInventory(),isDiscountEnabled,isCheckSalePrice ==1,
                UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),lastSaleId,itemsArray,orderId,billData==null?"":billData.toString(),UserLoginInfo.getInstances().getIsOpenIO(),
                UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),UserLoginInfo.getInstances().getSaleTaxRate(),false)),
                product,1,event.getSnList(),event.isBarcode());
        mPrensenter.start();
        ((Dialog)v).show();
        if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) v);
        }
    }

    /**
     * Cancel of the debt confirmation does nothing, so the form stays open.
     */
    private static void onEmptyDialogClick(DialogInterface dialog, int which)
    {

    }
}
