package com.obbedor.wise.seller.product;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,
        AsyncImageLoader.ImageCallback {
    // 变量声明
    public final static int PROPERTY1 = 0;// 选择属性1
    public final static int PROPERTY2 = 1;// 选择属性2
    public final static int PROPERTY3 = 2;// 选择属性3
    public final static int PROPERTY4 = 3;// 选择属性4
    public final static int PROPERTY5 = 4;// 选择属性5

    public final static int INTENT_TO_SELECT_WAREHOUSE = 15;// 跳转到仓库选择界面
    public final static int INTENT_TO_INPUT_INIT_VALUE = 16;// 跳转到期初值输入界面

    public final static int INTENT_TO_INPUT_BARCODE = 17;

    public final static int SPECIFICATION_REQUEST_CODE = 18;// 规格设置
    public final static int STOCKWARN_REQUEST_CODE = 19;// 库存预警


    /**
     * Static, so the property names are shared by every instance of this page.
     */
    public static JSONArray propertyNameArray = null;// 保存属性与属性项名称的JSON数组
    private final String firstClickPropertyKey = "IsFirstClickProperty";//第一次打开属性设置界面
    public static boolean isAdd;// 如果为修改，标记为false
    public static String PARAM_IsOpenProperty = "IsOpenProperty";

    private String barCode = "";// 存储商品条形码

    private String menuId = "140101";

    private boolean isBarCodeChanged = true;

    private boolean hasChanged = false;

    // 页面控件声明
    private TitleBarView titleBar = null;
    private FormEditText nameEdit = null;
    private FormEditText formEdit;
    private EditText barCodeEditText = null;
    private ImageView photoView = null;
    private ImageView serialNoStopStateImage = null;
    /**
     * Set to 0 before each save started from the title bar.
     */
    int saveMode = 0;

    private DropDownView classDropDown = null;
    private DropDownView unitDropDown = null;
    JSONArray classList = null;

    private DropDownView barCodeDropDown = null;
    private DropDownView categoryDropDown = null;
    private DropDownView initStockView = null;
    /**
     * Bound to the stock_warn view in getAllViews, where it gets the low-stock/overstock reminder
     * hint.
     */
    private DropDownView initCostView = null;// 库存不足报警/积压报警
    private DropDownView firstPropertyDropDown = null;
    private DropDownView propertyTwoView = null;
    private DropDownView customProperty1View = null;
    private DropDownView customProperty2View = null;
    private DropDownView customProperty3View = null;
    private ImageView multiPropertyStateImage = null;

    private DropDownView specificationView;// 规格

    private LinearLayout deleteLayout = null;
    private LinearLayout propertyLayout = null;

    private LinearLayout notMultiUnitPriceLayout = null;
    private LinearLayout barcodeLayout = null;
    private LinearLayout managePriceLayout = null;
    private LinearLayout multiUnitBarCodeLayout = null;
    private ImageView stopStateImage = null;

    private boolean isInitialized = false;

    /**
     * Request codes 7 to 14. They must not clash with the property codes or with 15 to 19.
     */
    public final static int NONE = 7;
    public final static int PHOTOHRAPH = 8;// 拍照
    public final static int PHOTOZOOM = 9; // 缩放
    public final static int PHOTORESOULT = 10;// 结果
    public final static int SELECT_CLASS = 11;// 选择类别
    public final static int SELECT_UNIT = 12;// 选择单位
    public final static int SCAN_BAR_CODE = 13;// 扫描条形码
    public final static int PICPASSWORDSTATE = 14;
    public final static String IMAGE_UNSPECIFIED = "image/*";

    private ContentPad contentPad = null;
    private boolean isPriceLocked = false;

    private String baseInfoText = "";

    private boolean hasNoUnit = false;
    private String barCodeHotFlag = "";

    private JSONArray newUnitArray = null;

    int currentTabIndex = 0;

    private View contentPadView;

    private Bitmap productBitmap = null;

    private String classId = "";
    private String className = "";// 存货类别名称

    private boolean multiUnit = false;// 商品是否多单位,默认关闭

    // 页面显示的字段
    private String mainUnitId = "";// 计量单位ID
    private String productForm = "";
    private String lowestPriceText = "";
    private String productNo = "";// 商品编号
    private String unitName = "";// 计量单位名称
    private String viceUnitName1 = "";
    private String viceUnitName2 = "";
    private String viceUnitName3 = "";
    private double purchasePrice = 0;
    private double wholesalePrice = 0;
    private double lowestSalePrice = 0;// 最低售价
    private int productState = 1;// 运营状态

    private String customPropertyName = "";
    private String propertyValue2 = "";
    private String propertyValue3 = "";
    private String fourthPropertyId = "";
    private String fifthPropertyId = "";

    private String productId = "";
    private String copiedProductId = "";

    private int snManageState = 0;

    private String productKey = "";

    private Uri cropImageUri = null;

    private String billNo = ""; //商品编码
    private TextView productNoView = null; //商品编码

    private String defaultBillNo = "";

    private boolean isCopyMode = false;

    // 图片下载器引用
    AsyncImageLoader imageLoader = null;
    Drawable productDrawable = null;
    String imageUrl = "";

    private boolean isPendingImage = false;

    private boolean isPropertyChanged = false;
    private boolean isReferenced = false;
    List<DropDownView> dropDownViews = null;

    JSONArray defaultInitStockArray = null;
    /**
     * Static. Cleared on creation and when copying.
     */
    public static boolean hasEditedInitStock;
    private boolean hasPendingIo = false;
    private boolean isSnManaged = false;

    private boolean isSpecChanged = false;
    private JSONArray stockArray;
    private JSONArray originalStockArray;
    private OrderProductSpecificationEntity specificationEntity = new OrderProductSpecificationEntity();
    public static JSONArray unitJSONArray;// 计量单位

    /**
     * Static. Cleared on creation and when copying.
     */
    public static boolean hasStartWarehouseSelectActivity;

    /**
     * initData sets this to 3 for view; the edit and copy buttons later change it to 2 and 4.
     */
    private int pageMode = 1; // 页面模式　１：添加　２：编辑　３：查看　４：复制新增

    JSONArray detailArray = null;
    JSONArray resultArray = null;
    int selectedIndex = 0;

    SaleAndStorageBusiness saleAndStorageBusiness = null;

    private boolean isFirstLoad = true;
    private String inputText = "";
    private boolean isEditable = true;

    private UnitEntity mainUnitEntity = new UnitEntity();
    private UnitEntity viceUnitEntity1 = new UnitEntity();
    private UnitEntity viceUnitEntity2 = new UnitEntity();
    private UnitEntity viceUnitEntity3 = new UnitEntity();

    private double salePrice = 0.0;

    /**
     * Compresses to JPEG at quality 70 before Base64 encoding. With Base64.DEFAULT the output has
     * line breaks, so the string spans several lines.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bStream);
        byte[] bytes = bStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if (!IsOpenHelpPage) {
                    sharkAction();//摇一摇
                }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener posts to handler. Only message 10 leads to sharkAction, and only while the
        // help page is closed.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.merchandise_save);
        // isAdd is static, so it is shared by every instance of this page. It is reset here and
        // set again from the intent in initData.
        isAdd = false;
        // getAllViews must run before initData, which uses titleBar, nameEdit, barCodeEditText and
        // the other views looked up there.
        getAllViews();
        initData();
    }

    private boolean isFirstPropertyClick = true;

    public void getAllViews() {
        deleteLayout = (LinearLayout) findViewById(R.id.delete_merchandise);
        // The delete row is hidden without delete permission. Edit mode checks this again before
        // showing it.
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
            deleteLayout.setVisibility(View.GONE);
        }
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        serialNoStopStateImage = (ImageView) findViewById(R.id.serial_no_stop_state_img);
        photoView = (ImageView) findViewById(R.id.upload_image);
        classDropDown = (DropDownView) findViewById(R.id.product_class);
        unitDropDown = (DropDownView) findViewById(R.id.unit);
        barCodeEditText = (EditText) findViewById(R.id.bar_code_text);
        nameEdit = (FormEditText) findViewById(R.id.product_name);
        productFormEdit = (FormEditText) findViewById(R.id.product_form);//商品型号

        salePriceEdit = (FormEditText) findViewById(R.id.sale_price);

        // The cursor stays hidden until the field is touched.
        barCodeEditText.setCursorVisible(false);
        barCodeEditText.setOnTouchListener((view, event) -> onBarCodeTouch(view, event));

        notMultiUnitPriceLayout = (LinearLayout) findViewById(R.id.not_multi_unit_price_ll);
        barcodeLayout = (LinearLayout) findViewById(R.id.not_multi_unit_bar_code_ll);
        multiUnitBarCodeLayout = (LinearLayout) findViewById(R.id.multi_unit_bar_code_ll);
        managePriceLayout = (LinearLayout) findViewById(R.id.manage_price_ll);
        stopStateImage = (ImageView) findViewById(R.id.stop_state_img);

        initStockView = (DropDownView) findViewById(R.id.init_value);
        initCostView = (DropDownView) findViewById(R.id.stock_warn);
        initCostView.setHint("库存不足/积压时提醒");

        multiPropertyStateImage = (ImageView) findViewById(R.id.multi_property_state_img);
        propertyLayout = (LinearLayout) findViewById(R.id.multi_property_ll);
        firstPropertyDropDown = (DropDownView) findViewById(R.id.property_1);
        propertyTwoView = (DropDownView) findViewById(R.id.property_2);

        customProperty1View = (DropDownView) findViewById(R.id.custom_property_1);// 自定义属性
        customProperty2View = (DropDownView) findViewById(R.id.custom_property_2);// 自定义属性
        customProperty3View = (DropDownView) findViewById(R.id.custom_property_3);// 自定义属性
        productNoView = (TextView) findViewById(R.id.product_no);//商品编码

        findViewById(R.id.serial_no_stop_state_img).setOnClickListener(this);

        findViewById(R.id.sn_manage).setOnClickListener(this);
        ((MenuView) findViewById(R.id.sn_manage)).setTipsLeftVisible();
        ((MenuView) findViewById(R.id.sn_manage)).initLabel((float) 2.1);

        barCodeDropDown = (DropDownView) findViewById(R.id.manage_bar_code);
        barCodeDropDown.setOnClickListener(this);
        findViewById(R.id.manage_bar_code).setOnClickListener(this);

        multiPropertyStateImage.setOnClickListener(this);
        stopStateImage.setOnClickListener(this);

        categoryDropDown = (DropDownView) findViewById(R.id.manage_price);
        categoryDropDown.setOnClickListener(this);

        specificationView = (DropDownView) findViewById(R.id.sv_specification);
        specificationView.setOnClickListener(this);

        photoView.setOnClickListener(this);
        classDropDown.setOnClickListener(this);
        unitDropDown.setOnClickListener(this);
        findViewById(R.id.bar_code_btn).setOnClickListener(this);

        initStockView.setOnClickListener(this);
        initCostView.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);

        managePriceLayout.setVisibility(View.VISIBLE);
        notMultiUnitPriceLayout.setVisibility(View.GONE);

        // Product type 2 has no property lines or specification; it uses the model field instead.
        if (2 == BusiUtil.getProductType()) {
            findViewById(R.id.all_property_line).setVisibility(View.GONE);
            productFormEdit.setVisibility(View.VISIBLE);
            specificationView.setVisibility(View.GONE);
        }

        titleBar.setBtnLeftOnClickListener(view -> handleBackClick(view));
    }

    private FormEditText salePriceEdit = null;
    private FormEditText productFormEdit = null;

    // 触摸条码输入框时显示光标
    private boolean onBarCodeTouch(View view, MotionEvent event) {
        barCodeEditText.setCursorVisible(true);
        return false;
    }

    private void handleBackClick(View view) {
        // The view-only page closes at once; any other mode asks before discarding input.
        if (subclassType.equals("ViewMerchandiseDetail")) {
            finish();
        } else {
            confirm(getResources().getString(R.string.data_no_save_tip), "确认", "取消", (di,
                                                                                      i) -> finishActivity(di, i), (di,
                                                                                                                i) -> dismissConfirmDialog(di, i));
        }
    }

    private static void dismissConfirmDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    private void finishActivity(DialogInterface di, int i) {
        finish();
    }

    public void initData() {
        // The key is user id followed by set-of-books id, hashed with MD5. If hashing throws, the
        // unhashed text stays as the key.
        productKey = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
        try {
            productKey = MD5.md5(productKey);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // With no classType extra the page opens as a new product.
        if ((getIntent().hasExtra("classType"))) {
            subclassType = getIntent().getStringExtra("classType");
            isAdd = subclassType.equals("AddMerchandise");
        } else {
            subclassType = "AddMerchandise";
            isAdd = true;
        }
        boolean canOperate = true;

        // 适应拍照后图片存储路径
        File cameraFile = new File(Environment.getExternalStorageDirectory().toString()
                + File.separator + "camera");
        if (!cameraFile.exists()) {
            cameraFile.mkdir();
        }
        cropImageUri = Uri.fromFile(new File(cameraFile, "crop.jpg"));

        // unitJSONArray is static and is emptied on every creation, so units from an earlier
        // instance do not carry over.
        unitJSONArray = new JSONArray();

        initDropDownList();

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);

        querySOBState();//检查状态（账套）
        // A missing CanOperate extra counts as true.
        if (getIntent().hasExtra("CanOperate")) {
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }

        if (subclassType.equals("ViewMerchandiseDetail")) {
            // finish() does not return from this method, so the rest of setup still runs before
            // the page closes.
            if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)) {
                AndroidUtil.showToastMessage(baseContext,
                        getResources().getString(R.string.no_perm), 1);
                finish();
            }

            // View mode. The edit and copy buttons below can move this page into mode 2 or 4.
            pageMode = 3;
            titleBar.setTitle("商品详细");

            // The edit button needs both add/edit permission and CanOperate. The copy button below
            // uses the same check.
            if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && canOperate) {
                titleBar.setBtnRightFirst(R.drawable.title_edit_btn, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // When the set of books allows no edits, the page stays read-only.
                        if (!LoginActivity.IsCanEditData) {
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources()
                                    .getString(R.string.balance_sob_no_edit), 0);
                            return;
                        }
                        Log.d("MerchandiseSaveActivity", "onClick: " + detailArray + "");
                        confirmUnlock();
                        // The page switches to edit mode in place. Changing subclassType also
                        // makes the back button ask before discarding changes.
                        subclassType = "EditMerchandise";
                        deleteLayout.setVisibility(View.VISIBLE);
                        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
                            deleteLayout.setVisibility(View.GONE);
                        }
                        titleBar.setTitle("编辑商品");
                        pageMode = 2;
                        // Hides the copy button so the page cannot switch to copy mode during an
                        // edit.
                        titleBar.setBtnRightSecond(false);
                        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                                new View.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        VdsAgent.onClick(this, v);
                                        saveMode = 0;
                                        saveMerchandise();
                                    }
                                }, "保存");
                        initSaveMenu();

                        updateInitValueVisibility();
                        try {
                            new SalesProfitBusiness(MerchandiseSaveActivity.this)
                                    .queryProductStockSpreadList(productId, "", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        enableEditing();
                        refreshStockAlertView();
                        refreshPriceText();
                        refreshBarCodeText();
                        refreshInitStockView();
                        Log.d("MerchandiseSaveActivity", "onClick: " + detailArray + "");

                        focusAndShowKeyboard(nameEdit);
                    }
                }, "编辑商品");
            }

            if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && canOperate) {
                titleBar.setBtnRightSecond(R.drawable.copy, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if (!LoginActivity.IsCanEditData) {
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources()
                                    .getString(R.string.balance_sob_no_edit), 0);
                            return;
                        }
                        // 记下被复制商品的ID
                        if (snManageState == 0) {
                            copiedProductId = productId;
                            copyEditInitStock();
                        }
                        // Clears the source product's identity and per-product state so the next
                        // save creates a new record instead of updating the viewed one.
                        detailArray = null;
                        productId = "";
                        hasPendingIo = false;
                        hasStartWarehouseSelectActivity = false;
                        hasEditedInitStock = false;
                        isReferenced = false;
                        defaultInitStockArray = null;
                        classList = null;
                        snJSONArray = null;
                        isCopyMode = true;
                        productState = 1;
                        // Fetches a new product code for the copy.
                        queryBillNo();
                        subclassType = "AddMerchandise";
                        isAdd = true;
                        enableEditing();
                        titleBar.setTitle("复制新增商品");
                        findViewById(R.id.stop_product_line).setVisibility(View.GONE);
                        findViewById(R.id.stop_line).setVisibility(View.GONE);
                        // Shows the expiry warning only when the merchant is past the deadline and
                        // the product type is not 2.
                        if (UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2) {
                            // 如果商户过期
                            showTimeoutDialog();
                        }

                        pageMode = 4;
                        deleteLayout.setVisibility(View.GONE);
                        titleBar.setBtnRightSecond(false);
                        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                                new View.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        VdsAgent.onClick(this, v);
                                        saveMode = 0;
                                        saveMerchandise();
                                    }
                                }, "保存");
                        // The photo is not copied; the copy starts with the default upload image.
                        imageUrl = "";// 图片重置
                        photoView.setImageResource(R.drawable.default_upload_photo);
                        initSaveMenu();
                        try {
                            new SalesProfitBusiness(MerchandiseSaveActivity.this)
                                    .queryProductStockSpreadList(copiedProductId, "", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Without initial-stock permission, both the initial value row and
                        // serial-number management are hidden.
                        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_STOCK)) {
                            findViewById(R.id.init_value).setVisibility(View.GONE);
                            findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
                        }

                        refreshStockAlertView();
                        refreshPriceText();
                        refreshBarCodeText();
                        refreshInitStockView();
                        focusAndShowKeyboard(nameEdit);
                    }
                }, "复制新增");
            }
            queryPropertyList();
            queryIsOpenSn();
        }
        // 业务类型为添加
        else if (subclassType.equals("AddMerchandise")) {
            // Add mode. Fetches a new product code, as copy mode does.
            pageMode = 1;
            titleBar.setTitle("新增商品");
            findViewById(R.id.stop_product_line).setVisibility(View.GONE);
            findViewById(R.id.stop_line).setVisibility(View.GONE);
            // Same expiry check as in copy mode.
            if (UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2) {
                // 如果商户过期
                showTimeoutDialog();
            }
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                    view -> onSaveClick(view), "保存");
            initSaveMenu();
            queryPropertyList();
            queryIsOpenSn();

            queryBillNo();
            updatePriceVisibility();
        }

        nameEdit.setTxtSizeBold();

        // 文本输入过滤，如果输过50位，自动清除超过字样
        barCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (barCodeEditText.isEnabled()) {
                    if (barCodeEditText.isFocused()) {
                        isBarCodeChanged = true;
                        LogUtil.d("addTextChangedListener", "" + isBarCodeChanged);
                        Editable editable = barCodeEditText.getText();
                        if (barCodeEditText.getText().length() > 50) {
                            Toast toast = Toast.makeText(MerchandiseSaveActivity.this, "你输入的字数已经超过了限制！",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
                                VdsAgent.showToast((Toast) toast);
                            }
                            int selEndIndex = Selection.getSelectionEnd(editable);
                            String str = editable.toString();
                            // 截取新字符串
                            String newStr = str.substring(0, 50);
                            // setText calls onTextChanged again. That second pass sees exactly 50
                            // characters and stops, so this cannot loop.
                            barCodeEditText.setText(newStr);
                            editable = barCodeEditText.getText();

                            // 新字符串的长度
                            int newLen = editable.length();
                            // 旧光标位置超过字符串长度
                            if (selEndIndex > newLen) {
                                selEndIndex = editable.length();
                            }
                            // 设置新光标所在的位置
                            Selection.setSelection(editable, selEndIndex);

                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // These statics are shared between instances, so each new page clears them after setup.
        updateInitValueVisibility();
        hasStartWarehouseSelectActivity = false;
        hasEditedInitStock = false;

        // Focus changes on the barcode field go to onBarcodeFocusChanged.
        barCodeEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> onBarcodeFocusChanged(v, hasFocus));
    }

}
