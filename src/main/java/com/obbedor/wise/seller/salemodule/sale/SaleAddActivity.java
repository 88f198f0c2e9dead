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

public class SaleAddActivity extends BaseActivity implements View.OnClickListener {

    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final String IS_FIRST_HASINPUT_KEY = "IsFirstHasFocus";
    public static final int PHOTORESOULT = 13;
    public static String taxRateStr = "";
    public static List<Map<String, Object>> listData = new ArrayList<>();

    private SelectPaymentPopup selectPaymentPopup;
    private double totalAmount;
    private double totalPackageCount;
    private int originalProductCount;
    private List<Double> amountList;
    private String createDate;
    private DialogShowContextPad contextPad;
    private String pendingAccountType;
    private TextView sendAddressView;
    private TextView clientTelView;
    private TextView clientLinkView;
    private TextView receDateView;
    private JSONArray itemsArray;
    private String receAddress;
    private double maxDiscountAmt;
    private CommonSelectDialog selectDialog;
    private JSONObject billData;//由订单转销售传来的数据
    private String afterTaxAmt;
    private final String openSendKey = "IsOpenSendKey";

    SaleAndStorageBusiness saleStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    boolean hasSavedState = true;
    String branchId = "";
    boolean isEditMode = false;
    String branchName = "0";
    AutoCompleteTextView clientNameView = null;
    JSONObject saleDetailJson = null;

    // 定时检查网络状态
    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the network check is posted to the UI
            // thread.
            runOnUiThread(() -> new CheckNetTask().execute(""));
        }
    };
    Dialog dialog = null;

    private String saleTypeSaveKey = "saletypesavekey";
    private String discountTypeSaveKey = "discounttypesavekey";
    private String menuId = "120101";
    private boolean isSaleSubmitting = false;
    private FormEditText discountEdit = null;
    private FormEditText otherAmtEdit = null;
    private FormEditText actualPayEdit = null;
    private DropDownView warehouseDropDown = null;//仓库下拉框
    private DropDownView branchDropDown = null;
    private DropDownView salesmanDropDown = null;
    private DropDownView accountDropDown = null;
    private FormCanEditSaleSpinner clientSpinner = null;//客户下拉框
    private TitleBarView titleBar = null;//标题栏
    private FormEditText remarkEdit = null;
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
    private boolean isDiscountByRate = true;
    private boolean isRetail = false;
    private int editIndex = 0;
    private int currentMode = 0;
    private boolean hasOverdue = false;
    private JSONObject clientJson = null;
    private String clientAddress = "";

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    if (!IsOpenHelpPage)
                        sharkAction();
                    break;
            }
        }
    };

    private String sendDate = "";
    private String memberCardNo = "0";
    private boolean isPhotoUploaded = false;
    private boolean isPhotoDeleted = false;
    private boolean isEditable = true;
    private String creditLimit = "";
    private boolean isBarPay = false;
    private BusiContinueScanProductDialog continueScanDialog = null;
    private boolean isEmployee = true;
    private boolean isAutoCompleteReceAmt = true;
    private boolean hasSendInfo = false;
    private int isCheckSalePrice = 0;
    private String orderId = "";
    private String originProductInfo = "";
    private boolean isLockChecked = false;
    private SharedPreferences payPreferences = null;
    private SalePayBusiness salePayBusiness = null;
    private boolean isLoaded = false;
    private boolean isAllAccountQuery = false;
    private String accountId = "";
    private String accountType = "";
    private double customerDeposit = 0;//客户余额
    private boolean isFirstHasInput = true;
    private boolean isPhotoSet = false;
    private String photoPath = "";
    private String sendAttach = "";
    private String busiFilePath = "";
    private String busiFileName = "";
    private Uri photoUri = null; //图片URI
    private Bitmap photoBitmap = null; // 图片
    private boolean isPhotoChanged = false;
    private boolean isClientChanged = false;
    private Map<String, Double> pendingStockMap = new HashMap<>();
    private JSONArray aggregatedProducts = null;
    private boolean hasBillPreference = false;
    private boolean hasOverdueFlag = false;
    private boolean hasStoppedProduct = false;
    private boolean hasStoppedPackage = false;
    private boolean hasDeletedProduct = false;
    private JSONObject accountJson = null;
    private boolean isOriginalCountTracked = false;
    private boolean isDiscountEditing = false;
    private boolean hasDiscount = true;
    private boolean isDiscountTextSetting = true;
    private boolean isDiscountEnabled = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
    private ClientBusiUserUtil clientBusiUserUtil = new ClientBusiUserUtil(this);//客户业务员工具类
    private String clientLink = "";
    private String clientLink2 = "";
    private String currentTotalTaxRate = "";
    private String taxRateText = "";
    private String branchText = "";
    private String accountPeriodIds = "";
    private String isGoodSale = "0";
    private boolean isDeductDepositEnabled = true;
    private boolean hasCalculated = false;
    private JSONObject requestParams = new JSONObject();
    private JSONObject payData = new JSONObject();
    private JSONObject extendData = new JSONObject();
    private boolean isFromOrder = false;
    private boolean isSubmitted = false;
    private volatile int pendingTaskCount = 0;
    private BillAddUploadImageUtil uploadImageUtil = new BillAddUploadImageUtil(this, 99, "3");

    /**
     * Merges a product into the shared static listData. A row with the same product, unit, price
     * and tax rate gets its count added to; otherwise the map is appended as a new row. The map
     * must carry SalePrice, SaleCount, ProductId and ProductUnit, because each is read with
     * toString.
     */
    public static void addProductInforToListData(Map<String, Object> product) {
        if (listData == null)
            listData = new ArrayList<Map<String, Object>>();

        String salePrice = product.get("SalePrice").toString();
        double saleCount = StringUtil.strToDouble(product.get("SaleCount").toString());
        // An empty price is treated as "0.00", so matching and the amount math still get a number.
        if (StringUtil.isStringEmpty(salePrice)) {
            salePrice = "0.00";
        }
        int listIndex = findListDataIndex(product.get("ProductId").toString(), product.get("ProductUnit").toString(), salePrice);
        if (listIndex != -1) {
            Map<String, Object> map = listData.get(listIndex);
            // Worked example: an existing count of 2 plus 3 more at price 10.00 gives count 5 and
            // SaleAmt 50.00. With a tax rate of 13, TaxAmt is 6.50 and AfterTaxAmt is 56.50.
            double productCountResult = StringUtil.add(StringUtil.strToDouble(map.get("SaleCount").toString()), saleCount);//更新数量

            map.put("SaleCount", StringUtil.doubleToStringForCount(productCountResult, UserLoginInfo.getInstances().getCountDecimalDigits()));

            double productAmountResult = StringUtil.mul(productCountResult, StringUtil.strToDouble(salePrice));//更新总价

            // taxRateStr is static, so this assignment also sets the rate that later
            // findListDataIndex calls compare against.
            taxRateStr = defaultSaleTaxRate;

            // The rate is held as a percentage, so it is divided by 100 before multiplying.
            double productTaxAmount = StringUtil.mul(productAmountResult, StringUtil.div(StringUtil.strToDouble(taxRateStr).doubleValue(), 100.0));
            map.put("TaxAmt", StringUtil.parseMoneyEdit(productTaxAmount + "", MoneyDecimalDigits));
            map.put("AfterTaxAmt", StringUtil.parseMoneyEdit((productTaxAmount + productAmountResult) + "", MoneyDecimalDigits));
            map.put("SaleAmt", StringUtil.parseMoneyEdit((productAmountResult) + "", MoneyDecimalDigits));
            // For serial-managed rows, incoming serial numbers are appended in place to the
            // existing row's SNList. This happens only when both maps carry an SNList.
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
            // Returns here so a merged product is not also appended as a new row.
            return;
        }

        listData.add(product);
    }

    /**
     * Returns the index of the first row that can take the merge, or -1. A row with PTId is
     * matched on PTId in place of ProductId, and any unit counts as matching for it. Price and tax
     * rate are compared after formatting to MoneyDecimalDigits, so "10" and "10.00" match. The tax
     * rate compared is the static taxRateStr, not a parameter.
     */
    private static int findListDataIndex(String productId, String productUnit, String productPrice) {
        for (int position = 0; position < listData.size(); position++) {
            Map<String, Object> map = listData.get(position);
            String productIdObj = map.get("ProductId").toString();
            String unitIdObj = BusiUtil.getValueFromMap(map, "ProductUnit");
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

        return -1;
    }

    /**
     * Removes the entries whose SerialId equals the given code from that product's list in
     * allSnMap. Nothing happens if the map or the product entry is absent. A JSON error on one
     * entry is logged and the loop continues.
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
     * Encodes as JPEG at quality 70. Base64.DEFAULT inserts line breaks into the output string.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        String stringBase64 = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);

        byte[] bitmapBytes = output.toByteArray();
        stringBase64 = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
        return stringBase64;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        // The listener posts to handler. Message 10 runs sharkAction unless the help page is open.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);

        // Runs the network check immediately and then every 5000 ms.
        timer.schedule(timerTask, 0, 5000);

        setContentView(R.layout.sale_save);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        clientSpinner = (FormCanEditSaleSpinner) findViewById(R.id.clientId);
        clientSpinner.setSaleContactSearch();
        payPreferences = getSharedPreferences(APPConstants.SharedPreferences_URL, 0);
        clientSpinner.setBtnEnabled(true);
        salePayBusiness = new SalePayBusiness(this);
        commonBusiness = new CommonBusiness(this);

        findViewById(R.id.selected_product).setOnClickListener(this);

        clientNameView = clientSpinner.getValueView();
        Intent intent = getIntent();
        String saleDetail = intent.getStringExtra("SaleDetail");
        orderId = intent.getStringExtra("SaleOrderId");

        // Product type 2 also fetches the pay end date before the form is set up.
        if (BusiUtil.getProductType() == 2) {
            try {
                salePayBusiness.getPayEndDate(JoyinWiseApplication.sale_pay_url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //如果销售订单参数orderId不为空,表示是从订单进来的。
        if (StringUtil.isStringNotEmpty(orderId)) {
            try {
                customerDeposit = getIntent().getDoubleExtra("RestDeposit", 0);
                // The deposit is passed through money formatting at MoneyDecimalDigits, so it
                // carries the same precision as entered amounts.
                customerDeposit = StringUtil.strToDouble(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(customerDeposit, MoneyDecimalDigits), MoneyDecimalDigits));
                TextView productTxt = (TextView) findViewById(R.id.product_txt);
                productTxt.setText("待转商品");

                // SaleDetail must be valid JSON. Any failure in this block is only logged, and the
                // rest of onCreate still runs with whatever fields were already set.
                billData = new JSONObject(saleDetail);
                saleDetailJson = new JSONObject(saleDetail);
                String clientId = getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_ClientId);
                branchId = getJsonStringOrEmpty(billData, "BranchId");
                clientSpinner.setText(clientId, getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_ClientName));
                loadSaleDetails();
                isFromOrder = true;
                String billType = getJsonStringOrEmpty(billData, "BillType");
                // BillType "0" marks a retail bill.
                isRetail = billType.equals("0");
                //进入货品列表
                findViewById(R.id.selected_product).performClick();
                listData.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Product type 2 hides the warehouse row, the send-to section and its button, and relabels
        // the remark button.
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
            // The deadline dialog is shown only for product types other than 2.
            if (UserLoginInfo.getInstances().getIsDeadLine()) {
                showTimeoutDialog();
            }
        }

        // With multiple warehouses enabled, the single warehouse row is hidden whatever the
        // product type.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            findViewById(R.id.warehouse).setVisibility(View.GONE);
            findViewById(R.id.warehouse_line).setVisibility(View.GONE);
        }

        clientSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The typed name is resolved to a client id only once the spinner has client data
                // loaded. Before that, typing leaves the related id and name unchanged.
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

        this.saleStorageBusiness = new SaleAndStorageBusiness(this);
        this.commonBusiness = new CommonBusiness(this);
        SettingBusiness sb = new SettingBusiness(this);
        // All four queries share one try block, so a JSONException in an earlier query skips the
        // later ones.
        try {
            sb.querySysConfig(UserLoginInfo.getInstances().getContactId());
            sb.querySysConfigValue("IsCheckSalePrice");
            sb.querySysConfigValueForAutoCompleteSaleReceAmt("AutoCompleteSaleReceAmt");

            // Page 1 with size Integer.MAX_VALUE fetches every warehouse in a single page.
            this.saleStorageBusiness.queryWareHouseDropDownList("1",
                    UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE,
                    UserLoginInfo.getInstances().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 查询SN是否打开
        queryIsOpenSn();
        querySaleTaxRateIsOpenAndValue();
        queryRealTimeIo();
        UserLoginInfo.getInstances().queryUserWarehousePerm();
    }

    /**
     * Sets up the paper-bill image row; product type 2 has none. Tapping requires online mode.
     * With an image it opens a preview that allows download; without one it opens the upload pad
     * in mode 0.
     */
    private void initPhotoView() {
        if (BusiUtil.getProductType() == 2)
            return;
        TextView tvTipPic = (TextView) findViewById(R.id.tv_pic);
        ImageView aaPhoto = (ImageView) findViewById(R.id.aa_photo);
        final View ll_image_remark = findViewById(R.id.ll_image_remark);

        ll_image_remark.setOnClickListener(v -> {
            if (!BusiUtil.isOnlinePattern()) {
                AndroidUtil.showToast(getString(R.string.notOnline_pattern));
                return;
            }
            if (StringUtil.isStringNotEmpty(busiFilePath)) {
                Intent intent = new Intent(SaleAddActivity.this, PreviewImageActivity.class);
                intent.putExtra("ImageUrl", busiFilePath);
                intent.putExtra("CanDownload", true);
                startActivity(intent);
            } else {
                uploadImageUtil.showContextPad(0);
            }
        });

        // Long-press opens the pad in mode 1, and only when an image is present. Returning true
        // consumes the event, so no tap follows.
        ll_image_remark.setOnLongClickListener(v -> {
            if (StringUtil.isStringNotEmpty(busiFilePath))
                uploadImageUtil.showContextPad(1);
            return true;
        });

        // Clearing the path and name makes the next tap open the upload pad again instead of the
        // preview.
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

        // An existing image path, for example from an edited bill, shows the row with that image
        // loaded.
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

    private void queryRealTimeIo() {
        try {
            saleStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
