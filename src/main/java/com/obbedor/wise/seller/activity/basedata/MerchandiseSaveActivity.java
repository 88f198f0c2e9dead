package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;

public class MerchandiseSaveActivity extends BaseActivity
        implements View.OnClickListener, AsyncImageLoader.ImageCallback {
    /**
     * These indices run from 0 to 4, and currentIndex starts at PROPERTY1. The request codes below
     * start at 8, so the two sets never share a value.
     */
    public static final int PROPERTY1 = 0;
    public static final int PROPERTY2 = 1;
    public static final int PROPERTY3 = 2;
    public static final int PROPERTY4 = 3;
    public static final int PROPERTY5 = 4;

    /**
     * Request codes 8–19, together with NONE at 7, are all distinct. Keep any new code distinct as
     * well, so that a result can be matched to its request.
     */
    public static final int PHOTOHRAPH = 8;
    public static final int PHOTOZOOM = 9;
    public static final int PHOTORESOULT = 10;
    public static final int SELECT_CLASS = 11;
    public static final int SELECT_UNIT = 12;
    public static final int SCAN_BAR_CODE = 13;
    public static final int PICPASSWORDSTATE = 14;

    /**
     * These statics belong to the class, not to an instance, so they outlive this activity and are
     * shared with any other instance.
     */
    public static JSONArray propertyNameArray = null;
    public static boolean hasStartWarehouseSelectActivity = false;
    public static boolean hasEditedInitStock = false;
    public static boolean isAdd = false;
    public static JSONArray unitJSONArray = null;
    public static String PARAM_IsOpenProperty = "IsOpenProperty";
    private final String firstClickPropertyKey = "IsFirstClickProperty";
    private TextView productCodeView = null;
    SaleAndStorageBusiness saleAndStorageBusiness = null;

    List<DropDownView> dropDownViews = null;
    int currentIndex = PROPERTY1;
    String imagePath = "";
    JSONArray columnArray = null;
    JSONArray baseInitStockArray = null;
    int pageMode = 0;
    Drawable defaultImage = null;
    AsyncImageLoader imageLoader = null;
    JSONArray warehouseInitStockArray = null;
    JSONArray warehouseStockWarnArray = null;
    int pageState = 0;
    private View rootView;
    private JSONArray originalPropertyArray;
    private JSONArray originalSpecArray;
    private FormEditText productNameEdit;
    private DropDownView specDropDown;
    private String barCode = "";
    /**
     * This menu id is the key for the permission lookup in getAllViews.
     */
    private String menuId = "140101";
    private boolean isSaved = true;
    private boolean hasSerialNumber = false;
    private TitleBarView titleBar = null;
    private ImageView photoImageView = null;
    private ImageView barcodeImageView = null;
    private DropDownView classDropDown = null;
    private DropDownView unitDropDown = null;
    private MenuView barcodeMenu = null;
    private MenuView priceMenu = null;
    private MenuView initStockMenu = null;
    private MenuView stockWarnMenu = null;
    private ImageView multiPropertyIcon = null;
    private DropDownView brandDropDown = null;
    private DropDownView brandDropDown2 = null;
    private DropDownView customProperty1View = null;
    private DropDownView customProperty2View = null;
    private DropDownView colorDropDown = null;
    private LinearLayout deleteLayout = null;
    private LinearLayout propertyLayout = null;
    private EditText barCodeEdit = null;
    private LinearLayout notMultiUnitPriceLayout = null;
    private LinearLayout barcodeLayout = null;
    private LinearLayout managePriceLayout = null;
    private LinearLayout multiUnitBarCodeLayout = null;
    private ImageView stopIcon = null;
    private boolean hasChanged = false;
    private ContentPad contentPad = null;
    private boolean isImageChanged = false;
    private String lastQueriedBarcode = "";
    private boolean isBarcodeMatched = false;

    private String barcodeHotFlag = "";

    private JSONArray newUnitArray = null;

    private Bitmap productBitmap = null;
    private String classId = "";
    private String className = "";
    private boolean isMultiUnit = false;
    private boolean isPropertyOpen = true;
    private String mainUnitId = "";
    private String brandId = "";
    private String productCodeText = "";
    private String brandText = "";
    private String unitName = "";
    private String viceUnitName1 = "";
    private String viceUnitName2 = "";
    private String viceUnitName3 = "";
    private double purchasePrice = 0d;
    private double pfPriceValue = 0d;
    private double lowPriceValue = 0d;

    private int productState = 1;

    private String firstSelectedId = "";
    private String productAttr2 = "";
    private String productAttr3 = "";
    private String fourthSelectedId = "";
    private String fifthSelectedId = "";

    private String productId = "";
    private String lastBarCode = "";
    private int snManageState = 0;

    private String propertyKeySuffix = "";

    private Uri photoUri = null;
    private String billNo = "";
    private String defaultPhotoName = "";
    private boolean isBarCodeScanned = false;

    private boolean isFirstImageLoad = false;

    private boolean isSaving = false;

    private boolean hasEditedSn = false;
    private boolean hasPendingInbound = false;

    private boolean isClassSelected = false;

    private boolean isPropertyEnabled = false;

    /**
     * The entity is created at construction, so this field starts out non-null.
     */
    private OrderProductSpecificationEntity specificationEntity = new OrderProductSpecificationEntity();
    private int operationType = 1;

    // Message 10 comes from the sensor listener and triggers the shake action
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 10:
                    // A shake is ignored while the help page is open.
                    if (!BaseActivity.IsOpenHelpPage) {
                        sharkAction();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private boolean isFirstClickProperty = true;

    public static final int NONE = 7;

    private String barcodeId = "";
    public static final int INTENT_TO_SELECT_WAREHOUSE = 15;
    public static final int INTENT_TO_INPUT_INIT_VALUE = 16;
    public static final int INTENT_TO_INPUT_BARCODE = 17;
    public static final int SPECIFICATION_REQUEST_CODE = 18;
    public static final int STOCKWARN_REQUEST_CODE = 19;

    private boolean allStockWarnSame = true;

    /**
     * The wildcard subtype accepts any image format.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";

    private UnitEntity baseUnitEntity = new UnitEntity();
    private UnitEntity secondUnitEntity = new UnitEntity();
    private UnitEntity thirdUnitEntity = new UnitEntity();
    private UnitEntity fourthUnitEntity = new UnitEntity();

    /**
     * Compresses to JPEG at quality 70, so the result is lossy and any alpha is dropped.
     * Base64.DEFAULT inserts a line break every 76 output characters, so the string contains
     * newlines. The bitmap must not be null.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor listener is given the handler above, which runs on the thread that built the
        // activity, normally the main thread. Its message 10 therefore reaches handleMessage
        // there.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.merchandise_save);

        // isAdd is static and shared by every instance, so it is reset here to stop a value left
        // by an earlier instance from carrying over. The other static fields are not reset here
        // and keep their last values.
        isAdd = false;
        // getAllViews must run before initData because the view fields stay null until getAllViews
        // assigns them.
        getAllViews();
        initData();
    }

    public void getAllViews() {
        deleteLayout = (LinearLayout) findViewById(R.id.delete_merchandise);
        // The delete row is hidden when the user lacks delete permission on menuId. Its click
        // listener is still set further down.
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
            deleteLayout.setVisibility(View.GONE);
        }

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        barcodeImageView = (ImageView) findViewById(R.id.serial_no_stop_state_img);
        photoImageView = (ImageView) findViewById(R.id.upload_image);
        classDropDown = (DropDownView) findViewById(R.id.product_class);
        unitDropDown = (DropDownView) findViewById(R.id.unit);
        barCodeEdit = (EditText) findViewById(R.id.bar_code_text);
        barCodeEdit.setCursorVisible(false);

        // The cursor stays hidden until the field is first touched. Returning false leaves the
        // touch unconsumed, so the EditText still takes focus and opens the keyboard as usual.
        barCodeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                barCodeEdit.setCursorVisible(true);
                return false;
            }
        });
        notMultiUnitPriceLayout = (LinearLayout) findViewById(R.id.not_multi_unit_price_ll);
        barcodeLayout = (LinearLayout) findViewById(R.id.not_multi_unit_bar_code_ll);
        multiUnitBarCodeLayout = (LinearLayout) findViewById(R.id.multi_unit_bar_code_ll);
        managePriceLayout = (LinearLayout) findViewById(R.id.manage_price_ll);
        stopIcon = (ImageView) findViewById(R.id.stop_state_img);

        initStockMenu = (MenuView) findViewById(R.id.init_value);
        stockWarnMenu = (MenuView) findViewById(R.id.stock_warn);
        multiPropertyIcon = (ImageView) findViewById(R.id.multi_property_state_img);
        propertyLayout = (LinearLayout) findViewById(R.id.multi_property_ll);

        brandDropDown = (DropDownView) findViewById(R.id.property_1);
        brandDropDown2 = (DropDownView) findViewById(R.id.property_2);
        customProperty1View = (DropDownView) findViewById(R.id.custom_property_1);
        customProperty2View = (DropDownView) findViewById(R.id.custom_property_2);
        colorDropDown = (DropDownView) findViewById(R.id.custom_property_3);

        productCodeView = (TextView) findViewById(R.id.product_no);

        // The same serial_no_stop_state_img view is held as barcodeImageView, and this activity
        // receives its clicks.
        findViewById(R.id.serial_no_stop_state_img).setOnClickListener(this);
        findViewById(R.id.sn_manage).setOnClickListener(this);
        barcodeMenu = (MenuView) findViewById(R.id.manage_bar_code);
        barcodeMenu.setOnClickListener(this);
        findViewById(R.id.manage_bar_code).setOnClickListener(this);
        multiPropertyIcon.setOnClickListener(this);
        stopIcon.setOnClickListener(this);

        priceMenu = (MenuView) findViewById(R.id.manage_price);
        priceMenu.setOnClickListener(this);

        specDropDown = (DropDownView) findViewById(R.id.sv_specification);
        specDropDown.setOnClickListener(this);

        photoImageView.setOnClickListener(this);
        classDropDown.setOnClickListener(this);
        unitDropDown.setOnClickListener(this);
        findViewById(R.id.bar_code_btn).setOnClickListener(this);
        initStockMenu.setOnClickListener(this);
        stockWarnMenu.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);

        // With client rank pricing on, the price-management block replaces the single-price block.
        if (UserLoginInfo.getInstances().isOpenClientRankPrice()) {
            managePriceLayout.setVisibility(View.VISIBLE);
            notMultiUnitPriceLayout.setVisibility(View.GONE);
        }

        // Product type 2 hides the property line and the specification dropdown and shows the
        // product form instead. This runs after the default visibilities, so it wins for these
        // views.
        if (2 == BusiUtil.getProductType()) {
            findViewById(R.id.all_property_line).setVisibility(View.GONE);
            findViewById(R.id.product_form).setVisibility(View.VISIBLE);
            specDropDown.setVisibility(View.GONE);
        }

        // In the read-only detail screen the back button closes at once. In every other mode it
        // asks first, because leaving discards unsaved input. The cancel button only dismisses the
        // dialog and stays on the page.
        titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (subclassType.equals("ViewMerchandiseDetail")) {
                    finish();
                } else {
                    confirm("当前数据尚未保存，确认返回吗？", "确认", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface arg0, int arg1) {
                            VdsAgent.onClick(this, arg0, arg1);
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface arg0, int arg1) {
                            VdsAgent.onClick(this, arg0, arg1);
                            arg0.dismiss();
                        }
                    });
                }
            }
        });

    }

}
